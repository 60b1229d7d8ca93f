/*
 * Builds the command set of a DICOM N-Delete request, which asks the peer to remove the named SOP
 * instance of the named class. The constructor encodes everything at once with a new message ID,
 * and getBytes returns the stored result.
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

public class PMNDeleteRequestCommandMessage extends PMRequestCommandMessage {
	
	private byte[] bytes;

	public PMNDeleteRequestCommandMessage(String requestedSOPClassUID, String requestedSOPInstanceUID)	throws Exception
	{
		int commandField = 0x0150;    // N-Delete-RQ
	    // The message ID is used only inside the encoded bytes; no getter exposes it.
	    int messageID = PMRequestCommandMessage.getNextAvailableMessageID();
		// N-Delete carries nothing beyond the command, so unlike the create builders no data set
		// goes with it.
		int dataSetType = 0x0101;	// 0x0101: No Data Set Present
		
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

		// Encoded once; every call to getBytes returns this array.
		bytes = PMDcmTools.getCommandMessageBytes(list);
	}
		
	public byte[] getBytes() {return bytes;}

}
