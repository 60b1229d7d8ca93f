/*
 * Builds the command set of a DICOM N-Event-Report response, the reply to an event the peer
 * reports. Unlike the request builders, it implements PMCommandMessage directly and takes no new
 * message ID. The caller supplies the ID, status and data set type from the report being answered.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.pixelmed.network.PMCommandMessage;

public class PMNEventReportResponseCommandMessage implements PMCommandMessage
{
	private byte[] bytes;

	public PMNEventReportResponseCommandMessage(
		String		affectedSOPClassUID,
		String		affectedSOPInstanceUID,
		int			messageID,
		int			dataSetType,
		int			status)		throws Exception
	{
		// 0x8100 is the response bit 0x8000 added to the N-Event-Report command 0x0100.
		int commandField = 0x8100;    		// N-Event-Report-RSP
		               
		AttributeList list = new AttributeList();
		AttributeTag t;
		Attribute a;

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

		// Echoes the caller's messageID so the peer can match this reply to its report.
		t = TagFromName.MessageIDBeingRespondedTo;	
		a = new UnsignedShortAttribute(t);
        a.addValue(messageID);
        list.put(t, a);
        
		t = TagFromName.CommandDataSetType;
		a = new UnsignedShortAttribute(t);
        a.addValue(dataSetType);
        list.put(t, a);

		t = TagFromName.Status;
		a = new UnsignedShortAttribute(t);
        // Status is written as given; a value of 0 reports success.
        a.addValue(status);
        list.put(t, a);

		t = TagFromName.AffectedSOPInstanceUID;	
		a = new UniqueIdentifierAttribute(t);
		a.addValue(affectedSOPInstanceUID);
        list.put(t, a);
        
		// Encoded once in the constructor and returned unchanged by getBytes.
		bytes = PMDcmTools.getCommandMessageBytes(list);
	}
	
	public byte[] getBytes() {return bytes;}
}
