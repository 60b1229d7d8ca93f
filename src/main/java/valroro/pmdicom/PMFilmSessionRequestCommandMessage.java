/*
 * Builds a DICOM N-Create request for a Basic Film Session. The constructor encodes the command
 * set with a new message ID and keeps the bytes. getAttributeListBytes encodes the matching data
 * set, which holds the copy count and a fixed print priority. The two byte arrays are produced
 * independently, so either can be fetched without the other.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.IntegerStringAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.pixelmed.network.PMIdentifierMessage;
import com.pixelmed.network.PMRequestCommandMessage;

public class PMFilmSessionRequestCommandMessage extends PMRequestCommandMessage
{
	private static final AttributeTag groupLengthTag = new AttributeTag(0,0);
	
	private String affectedSOPClassUID = "1.2.840.10008.5.1.1.1";    // Basic Film Session SOP Class
	private int commandField = 0x0140;    // N-Create-RQ
	private int messageID;
	private byte[] bytes;

	public PMFilmSessionRequestCommandMessage() throws Exception
	{
	    messageID = PMRequestCommandMessage.getNextAvailableMessageID();
		// 1 rather than 0x0101, so the command announces the data set built by
		// getAttributeListBytes.
		int dataSetType = 1;

		AttributeList list = new AttributeList();
		AttributeTag t;
		Attribute a;

		// Group length is a placeholder of 0, as in the other command builders here.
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

		bytes = PMDcmTools.getCommandMessageBytes(list);
	}
	
	public String getAffectedSOPClassUID() {return affectedSOPClassUID;}
	public int getCommandField() {return commandField;}
	public int getMessageID() {return messageID;}
	public byte[] getBytes() {return bytes;}

	/**
	 * Takes the copy count as a short but stores it as an Integer String, so 3 is sent as the text
	 * 3.
	 */
	public byte[] getAttributeListBytes(
		short				nCopies,		// The number of copies the Printer shall provide of each film sheet.
		String				transferSyntaxUID) throws Exception
	{
		AttributeList list = new AttributeList();
		AttributeTag t;
		Attribute a;

		t = new AttributeTag(0x2000,0x0010);
		a = new IntegerStringAttribute(t);
		a.addValue(nCopies);
		list.put(a);

		t = new AttributeTag(0x2000,0x0020);
		a = new CodeStringAttribute(t);
		// Print priority is always HIGH; no parameter changes it.
		a.addValue("HIGH");
		list.put(a);

		// get bytes

		PMIdentifierMessage id = new PMIdentifierMessage(list, transferSyntaxUID);
		// Encoded with the transfer syntax the caller passes in.
		return id.getBytes();

	}
}
