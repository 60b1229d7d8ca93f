package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DecimalStringAttribute;
import com.pixelmed.dicom.IntegerStringAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.pixelmed.network.PMIdentifierMessage;
import com.pixelmed.network.PMRequestCommandMessage;

import sellemex.types.CDecodedImage;

/**
 * Builds an N-Set for one grayscale image box and its pixel data; sopInstanceUID names the image
 * box to update.
 */
public class PMImageBoxNSetCommandMessage extends PMRequestCommandMessage
{
	private int commandField = 0x0120;    // N-Set-RQ
	private int messageID;
	private byte[] bytes;

	public PMImageBoxNSetCommandMessage(
		String			sopInstanceUID) throws Exception
	{
		String requestedSOPClassUID = "1.2.840.10008.5.1.1.4";    // Basic Grayscale Image Box SOP Class
	    messageID = PMRequestCommandMessage.getNextAvailableMessageID();
		// A value other than 0x0101 announces that the image box data set follows this command.
		int dataSetType = 1;

		AttributeList list = new AttributeList();
		AttributeTag t;
		Attribute a;

		t = new AttributeTag(0x0000,0x0000);
		a = new UnsignedLongAttribute(t);
		a.addValue(0);
		list.put(t, a);

		t = TagFromName.RequestedSOPClassUID;
		a = new UniqueIdentifierAttribute(t);
		a.addValue(requestedSOPClassUID);
        list.put(t, a);
        
		t = TagFromName.RequestedSOPInstanceUID;
		a = new UniqueIdentifierAttribute(t);
		a.addValue(sopInstanceUID);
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
	
	public int getCommandField() {return commandField;}
	public int getMessageID() {return messageID;}
	public byte[] getBytes() {return bytes;}

	public byte[] getAttributeListBytes(
		int				imagePosition,			// Position of the Image Box. The top most left position of the Film Sheet shall be the origin and shall be numbered 1. The Image Boxes shall be ordered from left to right and top to bottom (the Image Box in image position 2 is located to the right of the Image Box in image position 1).
		double			requestedImageSize,		// Expected dimension in millimeters of smallest dimension of the Image displayed in the Image Box. It may be necessary to scale the Image(s) being displayed to fit this dimension, thus the Image(s) may not physically print at this exact size.
		CDecodedImage	cdimage,
		String			transferSyntaxUID) throws Exception
	{
		AttributeList list = new AttributeList();
		AttributeTag t;
		Attribute a;

		t = new AttributeTag(0x2020,0x0010);
		a = new UnsignedShortAttribute(t);
        a.addValue(imagePosition);
		list.put(a);

		// the requested size is only sent when positive
		if (requestedImageSize > 0) {
			t = new AttributeTag(0x2020,0x0030);
			a = new DecimalStringAttribute(t);
			// Decimal String takes text, so for example 150.0 is sent as "150.0".
			a.addValue(Double.toString(requestedImageSize));
			list.put(a);
		}
		
		// BasicGrayscaleImageSequence 		Image Box Type 2
		AttributeTag sqaTag = new AttributeTag(0x2020,0x0110);
		SequenceAttribute sa = new SequenceAttribute(sqaTag);
		
		AttributeList sqaList = new AttributeList();

		int samplesPerPixel = cdimage.getNumBands();
		t = TagFromName.SamplesPerPixel;
		a = new UnsignedShortAttribute(t);
        a.addValue(samplesPerPixel);
		sqaList.put(a);
		
		// The photometric interpretation depends on the band count, so samplesPerPixel must be set
		// before this call.
		StorageMsgOut.setPhotometricInterpretation(samplesPerPixel, sqaList);
		sqaList.remove(TagFromName.PresentationLUTShape);	// not an attribute of the image box sequence
		
		int columns = cdimage.getWidth();
		int rows = cdimage.getHeight();
		
		t = TagFromName.Rows;
		a = new UnsignedShortAttribute(t);
        // Rows and Columns are unsigned 16-bit values; the cast keeps only the low 16 bits, so a
        // dimension above 65535 would wrap.
        a.addValue((short)rows);
		sqaList.put(a);
		t = TagFromName.Columns;
		a = new UnsignedShortAttribute(t);
		a.addValue((short)columns);
		sqaList.put(a);
		
		// A 1:1 ratio declares square pixels.
		t = TagFromName.PixelAspectRatio;
		a = new IntegerStringAttribute(t);
		a.addValue("1");
		a.addValue("1");
		sqaList.put(a);
		
		int bitsPerPixel = cdimage.getBitsPerPixel();
		int maxValue = cdimage.getMaxValue();
		StorageMsgOut.setBitRelatedTags(bitsPerPixel, maxValue, sqaList);

		boolean useProcessedImage = true;
		// With useProcessedImage set, the pixel data is taken from the processed image.
		StorageMsgOut.setPixelData(cdimage, false, useProcessedImage, sqaList, false);

		sa.addItem(sqaList);
		list.put(sa);
		
        System.out.println("PMImageBoxNSetCommandMessage:getAttributeListBytes:\n"+list.toString());	// testCode

		// get bytes

		PMIdentifierMessage id = new PMIdentifierMessage(list, transferSyntaxUID);
		return id.getBytes();

	}
}
