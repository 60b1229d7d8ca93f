/*
 * Builds the command set of a DICOM N-Get request to the well-known Printer SOP instance. The
 * request lists the printer attributes the peer should return. The constructor takes a new message
 * ID, encodes the whole command including that attribute list, and keeps the bytes for getBytes.
 * The getters expose the fixed class UID, command field, message ID and priority.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.AttributeTagAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.pixelmed.network.PMRequestCommandMessage;

public class PMPrinterRequestCommandMessage extends PMRequestCommandMessage
{
	private static final AttributeTag groupLengthTag = new AttributeTag(0,0);
	
	private int groupLength;
	private String requestedSOPClassUID = "1.2.840.10008.5.1.1.16";    // Printer SOP Class
	
	private int commandField = 0x0110;    // N-Get-RQ
	private int messageID;
	private int priority = 0;
	
	private byte bytes[];
	
	public String getRequestedSOPClassUID() {return requestedSOPClassUID;}
	public int getCommandField() {return commandField;}
	public int getMessageID() {return messageID;}
	public int getPriority() {return priority;}
	
	public byte[] getBytes() {return bytes;}
	
	// Constructor
	public PMPrinterRequestCommandMessage() throws Exception
	{
	    messageID = PMRequestCommandMessage.getNextAvailableMessageID();
		
		// 0x0101 means no data set follows, since N-Get lists what it wants inside the command
		// itself.
		int dataSetType = 257;		// 0x0101

		// The printer instance UID is fixed and well known, so no earlier request is needed to
		// learn it. printerUID repeats the value of requestedSOPClassUID.
		String printerSopInstUID = "1.2.840.10008.5.1.1.17";	// SOP Instance UID for printer
		String printerUID = "1.2.840.10008.5.1.1.16";		// SOP Class UID for printer

		// The order here is the order written into the identifier list: printer status, status
		// info and name from group 2110, then the device identity and calibration fields.
		AttributeTag[] tags =
		{
			new AttributeTag(0x2110,0x0010),					// options : NORMAL, WARNING, FAILURE
			new AttributeTag(0x2110,0x0020),
			new AttributeTag(0x2110,0x0030),
			TagFromName.Manufacturer,
			TagFromName.ManufacturerModelName,
			TagFromName.DeviceSerialNumber,
			TagFromName.SoftwareVersions,
			TagFromName.DateOfLastCalibration,
			TagFromName.TimeOfLastCalibration
		};

		AttributeList list = new AttributeList();
		AttributeTag t;
		Attribute a;

		// Group length is written as 0, as in the other builders.
		t = groupLengthTag;
		a = new UnsignedLongAttribute(t);
		a.addValue(0);
		list.put(t,a);

		t = TagFromName.RequestedSOPClassUID;
		a = new UniqueIdentifierAttribute(t);
		a.addValue(printerUID);
		// put(a) files the attribute under its own tag, the same as put(t, a) used elsewhere.
		list.put(a);
		
		t = TagFromName.CommandField;
		a = new UnsignedShortAttribute(t);
		a.addValue(commandField);
		list.put(t,a);

		t = TagFromName.MessageID;
		a = new UnsignedShortAttribute(t);
		a.addValue(messageID);
		list.put(t,a);

		t = TagFromName.CommandDataSetType;
		a = new UnsignedShortAttribute(t);
		a.addValue(dataSetType);
		list.put(t,a);

		t = TagFromName.RequestedSOPInstanceUID;
		a = new UniqueIdentifierAttribute(t);
		a.addValue(printerSopInstUID);
		list.put(a);

		// the tags needed for printer 

		AttributeTagAttribute ata = new AttributeTagAttribute(new AttributeTag(0x0000,0x1005)); // (0000,1005)
	
		// All tags go, in array order, into one multi-valued Attribute Identifier List element
		// (0000,1005).
		for (int i=0; i<tags.length; i++) 
			ata.addValue(tags[i]);
		
		list.put(ata);
		
		// Encoded once; getBytes returns this same array.
		bytes = PMDcmTools.getCommandMessageBytes(list);

	}

}
