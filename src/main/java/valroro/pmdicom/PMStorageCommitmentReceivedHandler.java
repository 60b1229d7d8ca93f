/*
 * Handles incoming P-DATA on a storage commitment association, gathering command and data
 * fragments into byte buffers and parsing each into an attribute list once its last fragment
 * arrives. The command field of the latest command decides what happens next. An N-ACTION response
 * may end the association. An N-EVENT-REPORT request records a status from its event type, and the
 * data set that follows is parsed. From that data set a status is reported for the transaction UID
 * to the optional reporter, and an N-EVENT-REPORT response is sent back; the handler is then
 * marked done in single-association mode. The buffers and command live in fields, so one message
 * may span several PDUs.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.network.Association;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.MessageServiceElementCommand;
import com.pixelmed.network.PDataPDU;
import com.pixelmed.network.PresentationDataValue;
import com.pixelmed.network.PMReceivedDataHandler;
import com.pixelmed.utils.ByteArray;
import com.pixelmed.utils.HexDump;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;

import ralradex.tools.RxLogWriter;

public class PMStorageCommitmentReceivedHandler extends PMReceivedDataHandler {
	private Association association;
	/**
	 * Command field of the most recently parsed command; data PDVs are only processed while it
	 * holds N_EVENT_REPORT_RQ, so it must survive across calls.
	 */
	private int command;
	/**
	 * Command fragments are appended here until the last one; it is set back to null after parsing
	 * so the next command starts from an empty buffer.
	 */
	private byte[] commandReceived;
	private AttributeList commandList;
	/**
	 * Overwritten from every PDV received and later used both to decode the data set and to
	 * address the response.
	 */
	private byte presentationContextIDUsed;

	private byte[] dataReceived;
	private AttributeList dataList;
        private PMIStorageCommitmentReporter m_Reporter;
        private boolean m_TwoAssociationMode;
        /**
         * Stays -1 until an event report with type 1 or 2 arrives; it is only passed to the
         * reporter when the data set carries no failure reason.
         */
        private int m_CommitmentStatus;
        
	/**
	 * The reporter may be null; every call on it is guarded.
	 */
	public PMStorageCommitmentReceivedHandler(int debugLevel, Association association,byte presentationContextIDUsed, PMIStorageCommitmentReporter reporter, boolean twoAssociationMode) {
		super(debugLevel);
                m_CommitmentStatus = -1;
		this.association = association;
		this.presentationContextIDUsed = presentationContextIDUsed;
                m_Reporter = reporter;
                m_TwoAssociationMode = twoAssociationMode;
	}

	@Override
	public void sendPDataIndication(PDataPDU pdata,Association association)
			throws DicomNetworkException, DicomException, IOException {

		if (debugLevel > 0) System.err.println("StorageSOPClassSCP.CompositeCommandReceivedPDUHandler.sendPDataIndication(): sendPDataIndication()");
		if (debugLevel > 2) super.dumpPDVList(pdata.getPDVList());

		// commands are expected as complete PDVs; data may arrive in several fragments
		
		if (debugLevel > 2) System.err.println("StorageSOPClassSCP.CompositeCommandReceivedPDUHandler.sendPDataIndication(): finished dumping PDV list from PDU");
		
		// Each PDV in the PDU is either a command fragment or a data fragment; both kinds may
		// appear in one PDU.
		LinkedList pdvList = pdata.getPDVList();
		ListIterator pdvIterator = pdvList.listIterator();
		while (pdvIterator.hasNext()) {
			if (debugLevel > 0) System.err.println("PMStorageCommitmentSOPClassSCU.ReceivedHandler.sendPDataIndication(): have another fragment");

			PresentationDataValue pdv = (PresentationDataValue)pdvIterator.next();
			presentationContextIDUsed = pdv.getPresentationContextID();	// always needed for command or response
			if (pdv.isCommand()) {
				commandReceived=ByteArray.concatenate(commandReceived,pdv.getValue());
				if (pdv.isLastFragment()) {
					if (debugLevel > 0) System.err.println("PMStorageCommitmentSOPClassSCU.ReceivedHandler.sendPDataIndication(): last fragment of data seen");

					if (debugLevel > 0) System.err.println(HexDump.dump(commandReceived));
					commandList = new AttributeList();
					// Commands are decoded as implicit VR little endian whatever transfer syntax
					// was negotiated for the context.
					commandList.read(new DicomInputStream(new ByteArrayInputStream(commandReceived),
						TransferSyntax.ImplicitVRLittleEndian,false));	// TransferSyntax is DEFAULT
					commandReceived = null;
					if (debugLevel > 0) System.err.print(commandList);
					// A missing command field defaults to 0xffff, which matches neither branch
					// below and so raises the exception.
					command=Attribute.getSingleIntegerValueOrDefault(commandList,TagFromName.CommandField,0xffff);
					if(command == MessageServiceElementCommand.N_ACTION_RSP)									// PS3.7 6.1.2.5.1
					{
                                            if (debugLevel > 0)
                                                    System.err.println(
                                                    "PMStorageCommitmentSOPClassSCU.ReceivedHandler.sendPDataIndication(): N_ACTION_RSP");
                                            int status = Attribute.getSingleIntegerValueOrDefault(commandList, 
                                                                                                  TagFromName.Status,
										0xffff);
                                            // In single-association mode only a non-zero status
                                            // ends the exchange here; a zero status keeps the
                                            // handler waiting for the event report.
                                            if (status != 0 && !m_TwoAssociationMode){
                                                setDone(true);
                                                setRelease(true);
                                            }
                                            
                                            // In two-association mode every N-ACTION response ends
                                            // this association at once, whatever its status.
                                            if (m_TwoAssociationMode){
                                                setDone(true);
                                                setRelease(true);
                                                association.release();
                                            }
				}
				else if(command == MessageServiceElementCommand.N_EVENT_REPORT_RQ)									// PS3.7 6.1.2.5.1
				{
                                    if (debugLevel > 0)
                                            System.err.println(
                                            "PMStorageCommitmentSOPClassSCU.ReceivedHandler.sendPDataIndication(): N_EVENT_REPORT_RQ");
                                    // Event type defaults to 2 when absent, so a missing value
                                    // sets the same status as an explicit type 2.
                                    int eventTypeID = Attribute.getSingleIntegerValueOrDefault(commandList, 
                                                                                               new AttributeTag(0x0000,0x1002),
                                                                                               2);
                                    // Event types other than 1 or 2 leave the previous commitment
                                    // status untouched.
                                    if (eventTypeID == 1) {
                                        // 1 - Success
                                        m_CommitmentStatus = 1;
                                    } else if (eventTypeID == 2) {
                                        m_CommitmentStatus = 2;
                                    }                                        

				}
				else {
					// Any other command stops the handling of this PDU with an exception.
					throw new DicomNetworkException("Unexpected command 0x"+Integer.toHexString(command)+" "+MessageServiceElementCommand.toString(command));
				}

				if (debugLevel > 0 && pdvIterator.hasNext()) System.err.println("PMStorageCommitmentSOPClassSCU.ReceivedHandler: Data after command in same PDU");
			}
			}
			else {
				// data
				if (command == MessageServiceElementCommand.N_EVENT_REPORT_RQ)									// PS3.7 6.1.2.5.1
				{
                                    // Data fragments are gathered in both modes.
                                    if (m_TwoAssociationMode)
                                        dataReceived =ByteArray.concatenate(dataReceived,pdv.getValue());
                                    else
                                        dataReceived = ByteArray.concatenate(dataReceived,pdv.getValue());
                                    // The data set is only parsed once all of its fragments have
                                    // been gathered.
                                    if (pdv.isLastFragment()) {
                                            // at this stage, we can interrogate the command and data and do what we need with the parameters
                                            dataList = new AttributeList();
                                            // Unlike the command, the data set is decoded with the
                                            // transfer syntax negotiated for the presentation
                                            // context the PDV arrived on.
                                            dataList.read(new DicomInputStream(
                                                            new ByteArrayInputStream(dataReceived),
                                                            association.getTransferSyntaxForPresentationContextID(presentationContextIDUsed),
                                                            false));
                                            dataReceived = null;
                                            // dataList is sequence, item 1, FailureReason
                                            String transactionUID = Attribute.getSingleStringValueOrNull(dataList, new AttributeTag(0x0008,0x1195));
                                            // The cast assumes the attribute under this tag is a
                                            // sequence.
                                            SequenceAttribute sequence = (SequenceAttribute)dataList.get(new AttributeTag(0x0008,0x1198));
                                            int failureReason = 2;
			
                                            // Looks for the failure-reason attribute in the
                                            // sequence's single item; its presence is what selects
                                            // the failure branch below.
                                            Attribute a = SequenceAttribute.getNamedAttributeFromWithinSequenceWithSingleItem(sequence,new AttributeTag(0x0008,0x1197));
                                            if (a != null) {
                                                    // Values below 2 are raised to 2, so this branch
                                                    // never reports 1; for example a value of 0 or 1 is
                                                    // reported as 2, and 1 can only come from the event
                                                    // type branch.
                                                    failureReason = a.getSingleIntegerValueOrDefault(2);
                                                    if (failureReason < 2) {
                                                        failureReason = 2;
                                                    }
                                                    if (m_Reporter != null)
                                                        m_Reporter.setCommitmentStatus(transactionUID, 
                                                                                       failureReason );
                                                    System.err.println("PMStorageCommitmentSOPClassSCU.ReceivedHandler.sendPDataIndication(): Storage commitment failure reason: " +
                                                                                                           failureReason);
                                            } else {
                                                // report the status taken from the event type
                                                if (m_Reporter != null)
                                                    m_Reporter.setCommitmentStatus(transactionUID,
                                                                                   m_CommitmentStatus);
                                            }
                                            // need to send N Event Report RSP
                                            String matchedSOPClassUID = "1.2.840.10008.1.20.1";
                                            String sopClassUID = "1.2.840.10008.1.20.1.1";
                                            // The response echoes the request's message ID, or -1
                                            // when the request carried none.
                                            int messageID = Attribute.getSingleIntegerValueOrDefault(commandList, 
                                                                                                     TagFromName.MessageID,
                                                                                                     -1);
                                            int status = 0x0000;
                                            try {
                                                byte[] cPMNEventReportResponseCommandMessage = new
                                                                                                PMNEventReportResponseCommandMessage(
                                                                                                matchedSOPClassUID,
                                                                                                sopClassUID,
                                                                                                messageID,
                                                                                                0x0101,		// Command Data Set Type is "true" meaning no dataSet
                                                                                                status).
                                                        getBytes();
                                                // No data set follows the response command, matching
                                                // the data set type given above.
                                                association.send(presentationContextIDUsed,cPMNEventReportResponseCommandMessage,null);
                                            } catch (Exception e) {
                                                // A failed send is only logged; handling continues
                                                // and the handler is still marked done below.
                                                RxLogWriter.writeLogMsg ("PMStorageCommitmentSOPClass" + ":sendPDataIndication - NEvent Report Response failed - " +
						e.getMessage(), true);
                                            }
                                            // Waits 60 ms before changing state; an interrupt
                                            // merely cuts the wait short.
                                            try{Thread.sleep(60);}catch(java.lang.InterruptedException ie)  {}
                                            // In two-association mode the event report does not
                                            // end the handler.
                                            if (!m_TwoAssociationMode) {
                                                setDone(true);
                                                setRelease(true);
                                            }

                                    }
				}
			}
		}
	}
}
