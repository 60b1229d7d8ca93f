/*
 * Builds the two parts of a DICOM N-Create request for a Basic Film Box. The constructor encodes
 * the command set once, with a new message ID, and stores it for getBytes. getAttributeListBytes
 * separately encodes the data set that goes with that command. The data set takes film settings
 * from a CDicomAe, adds fixed display and density values, and refers to the film session whose SOP
 * class and instance UIDs the caller passes in.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.ShortTextAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.pixelmed.network.PMIdentifierMessage;
import com.pixelmed.network.PMRequestCommandMessage;

import sellemex.types.CDicomAe;

public class PMFilmBoxRequestCommandMessage extends PMRequestCommandMessage
{
	/**
	 * Fixed values written into the command set; the getters report these same values.
	 */
	private String affectedSOPClassUID = "1.2.840.10008.5.1.1.2";    // Basic Film Box SOP Class
	private int commandField = 0x0140;    // N-Create-RQ
	private int messageID;
	private int priority;
	private byte[] bytes;

	public PMFilmBoxRequestCommandMessage() throws Exception
	{
	    // Taken once per instance, so the ID inside the encoded bytes and the one from
	    // getMessageID always agree.
	    messageID = PMRequestCommandMessage.getNextAvailableMessageID();
		// Any value other than 0x0101 says a data set follows the command; here that is the one
		// built by getAttributeListBytes.
		int dataSetType = 1;

		AttributeList list = new AttributeList();
		AttributeTag t;
		Attribute a;

		// The command group length is written as 0 here; this class never computes it.
		t = new AttributeTag(0x0000,0x0000);
		a = new UnsignedLongAttribute(t);
		a.addValue(0);
		list.put(t, a);

		t = TagFromName.AffectedSOPClassUID;
		a = new UniqueIdentifierAttribute(t);
		a.addValue(affectedSOPClassUID);
        list.put(t, a);

		t = TagFromName.CommandField;
		a = new UnsignedShortAttribute(t);
		a.addValue(commandField);
        list.put(t, a);

		t = TagFromName.MessageID;
		a = new UnsignedShortAttribute(t);
        a.addValue(messageID);
        list.put(t, a);

		t = TagFromName.CommandDataSetType;
		a = new UnsignedShortAttribute(t);
        a.addValue(dataSetType);
        list.put(t, a);

		// Encoded once here; getBytes returns this same array on every call.
		bytes = PMDcmTools.getCommandMessageBytes(list);
	}
	
	public String getAffectedSOPClassUID() {return affectedSOPClassUID;}
	public int getCommandField() {return commandField;}
	public int getMessageID() {return messageID;}
	public int getPriority() {return priority;}
	public byte[] getBytes() {return bytes;}

	/**
	 * Builds a new data set on each call. Film size, magnification and smoothing are added only
	 * when cae returns a non-null string, so a setting left unset is not sent at all.
	 */
	public byte[] getAttributeListBytes(
		String				referencedFilmSessionSOP,
		String				referencedFilmSessionUID,
		String				transferSyntaxUID,
		CDicomAe			cae,
		String				filmOrientation) throws Exception
	{
		AttributeList list = new AttributeList();
		AttributeTag t;
		Attribute a;

		// The Java literal yields STANDARD\1,1, a layout of one column by one row, so the film box
		// holds a single image box.
		String imageDisplayFormat = "STANDARD\\1,1";
		t = new AttributeTag(0x2010,0x0010);
		a = new ShortTextAttribute(t);
		a.addValue(imageDisplayFormat);
		list.put(a);

		t = new AttributeTag(0x2010,0x0040);	// PORTRAIT or LANDSCAPE
		a = new CodeStringAttribute(t);
		// Written as given, with no check that it is PORTRAIT or LANDSCAPE.
		a.addValue(filmOrientation);
		list.put(a);
		
		String filmSizeID = cae.getStringAttrib(CDicomAe.ATP_FILM_SIZE_ID);
		if (filmSizeID != null)
		{
			t = new AttributeTag(0x2010,0x0050);
			a = new CodeStringAttribute(t);
			a.addValue(filmSizeID);
			list.put(a);
		}
		
		String magnificationType = cae.getStringAttrib(CDicomAe.ATP_MAGNIFICATION_TYPE);
		if (magnificationType != null)
		{
			t = new AttributeTag(0x2010,0x0060);
			a = new CodeStringAttribute(t);
			a.addValue(magnificationType);
			list.put(a);
		}
		
		// smoothing type is only sent for CUBIC magnification
		if (magnificationType != null && magnificationType.equals("CUBIC")) { 
			// For any other magnification, a null one included, the smoothing setting is never
			// read.
			String smoothingType = cae.getStringAttrib(CDicomAe.ATP_SMOOTHING_TYPE);
			if (smoothingType != null)
			{
				t = new AttributeTag(0x2010,0x0080);
				a = new CodeStringAttribute(t);
				a.addValue(smoothingType);
				list.put(a);
			}
		}
		
		// BorderDensity     : BLACK
		// EmptyImageDensity : BLACK
		t = new AttributeTag(0x2010,0x0100);
		a = new CodeStringAttribute(t);
		a.addValue("BLACK");
		list.put(a);
		t = new AttributeTag(0x2010,0x0110);
		a = new CodeStringAttribute(t);
		a.addValue("BLACK");
		list.put(a);
		
		// Referenced Film Session Sequence with exactly one item, which ties this box to its film
		// session.
		t = new AttributeTag(0x2010,0x0500);
		SequenceAttribute sa = new SequenceAttribute(t);
		
		AttributeList sqaList = new AttributeList();

		t = TagFromName.ReferencedSOPClassUID;
		a = new UniqueIdentifierAttribute(t);
		a.addValue(referencedFilmSessionSOP);
		sqaList.put(a);
		
		t = TagFromName.ReferencedSOPInstanceUID;
		a = new UniqueIdentifierAttribute(t);
		a.addValue(referencedFilmSessionUID);
		sqaList.put(a);

		sa.addItem(sqaList);
		list.put(sa);
		
		// get bytes

		PMIdentifierMessage id = new PMIdentifierMessage(list, transferSyntaxUID);
		// Encoded in the transfer syntax the caller gives, not in a fixed one.
		return id.getBytes();
	}
}
