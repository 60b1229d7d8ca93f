/*
 * Builds the command set of a DICOM N-Action request for whatever SOP class and instance the
 * caller names, for example a print action. Every value comes from the constructor arguments
 * except the command field and a new message ID. The encoded bytes are kept for getBytes.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.pixelmed.network.PMRequestCommandMessage;

public class PMNActionRequestCommandMessage extends PMRequestCommandMessage {
	
	private byte[] bytes;

	/**
	 * dataSetType is written as given, so the caller decides whether a data set follows.
	 * actionTypeID selects the action, with 1 being print as the note below says.
	 */
	public PMNActionRequestCommandMessage(String requestedSOPClassUID,
											int dataSetType,
											String requestedSOPInstanceUID,
											short actionTypeID)	throws Exception
	{
		int commandField = 0x0130;    // N-Action-RQ
	    // The ID is not stored in a field, so it can't be read back after construction.
	    int messageID = PMRequestCommandMessage.getNextAvailableMessageID();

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

		t = TagFromName.RequestedSOPInstanceUID;
		a = new UniqueIdentifierAttribute(t);
		a.addValue(requestedSOPInstanceUID);
        list.put(t, a);

		// Action Type ID in the command group, addressed by its raw tag.
		t = new AttributeTag(0x0000,0x1008);
		a = new UnsignedShortAttribute(t);
        a.addValue(actionTypeID);	// N-PRINT: 1
        list.put(t, a);


		// Encoded once; getBytes returns this array every time.
		bytes = PMDcmTools.getCommandMessageBytes(list);
	}
		
	public byte[] getBytes() {return bytes;}
}
