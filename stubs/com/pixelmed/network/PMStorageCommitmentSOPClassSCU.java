package com.pixelmed.network;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.UIDGenerator;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.AttributeTag;

import valroro.pmdicom.PMIStorageCommitmentReporter;
import valroro.pmdicom.PMNActionRequestCommandMessage;
import valroro.pmdicom.PMStorageCommitmentReceivedHandler;

/**
 * Stands in for the maker's addition to the DICOM toolkit: a Storage Commitment Push Model SCU.
 * The constructor sends the N-ACTION request for one SOP instance; the peer's N-EVENT-REPORT
 * arrives on the same association, or (two-association mode) on a new association that the peer
 * opens to neventPort. getCommitmentStatus waits for it: 1 committed, 2 or more failed, -1 none.
 */
public class PMStorageCommitmentSOPClassSCU implements PMIStorageCommitmentReporter {

	private static final String STORAGE_COMMITMENT = "1.2.840.10008.1.20.1";
	private static final String STORAGE_COMMITMENT_INSTANCE = "1.2.840.10008.1.20.1.1";

	private final String transactionUID;
	private Integer commitmentStatus;
	private Association association;
	private ServerSocket eventSocket;
	private volatile boolean released;

	public PMStorageCommitmentSOPClassSCU(String hostname, int port, String[] transferSyntaxes, String calledAETitle,
			String callingAETitle, String referencedSOPClassUID, String referencedSOPInstanceUID,
			boolean twoAssociationMode, int neventPort, final int debugLevel) throws Exception {
		Set<String> sopClasses = new HashSet<String>();
		sopClasses.add(STORAGE_COMMITMENT);
		LinkedList presentationContexts = PMPresentationContextListFactory.createNewPresentationContextList(sopClasses, 0, false, true, false, transferSyntaxes);
		if (twoAssociationMode) {
			eventSocket = new ServerSocket(neventPort);
		}
		try {
			association = AssociationFactory.createNewAssociation(hostname, port, calledAETitle, callingAETitle,
					presentationContexts, null, false, debugLevel);
			byte presentationContextID = association.getSuitablePresentationContextID(STORAGE_COMMITMENT);
			String transferSyntaxUID = association.getTransferSyntaxForPresentationContextID(presentationContextID);
			association.setReceivedDataHandler(new PMStorageCommitmentReceivedHandler(debugLevel, association, presentationContextID, this, twoAssociationMode));

			transactionUID = new UIDGenerator().getAnotherNewUID();
			AttributeList list = new AttributeList();
			UniqueIdentifierAttribute transaction = new UniqueIdentifierAttribute(new AttributeTag(0x0008, 0x1195));
			transaction.addValue(transactionUID);
			list.put(transaction);
			AttributeList item = new AttributeList();
			UniqueIdentifierAttribute sopClass = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUID);
			sopClass.addValue(referencedSOPClassUID);
			item.put(sopClass);
			UniqueIdentifierAttribute sopInstance = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUID);
			sopInstance.addValue(referencedSOPInstanceUID);
			item.put(sopInstance);
			SequenceAttribute referenced = new SequenceAttribute(TagFromName.ReferencedSOPSequence);
			referenced.addItem(item);
			list.put(referenced);

			byte[] command = new PMNActionRequestCommandMessage(STORAGE_COMMITMENT, 1, STORAGE_COMMITMENT_INSTANCE, (short) 1).getBytes();
			association.send(presentationContextID, command, new PMIdentifierMessage(list, transferSyntaxUID).getBytes());
		} catch (Exception e) {
			// the request did not go out (a node without commitment refuses its context): the
			// association is ended and the report port given back
			if (eventSocket != null) {
				eventSocket.close();
			}
			if (association != null) {
				association.release();
			}
			throw e;
		}

		Thread receiver = new Thread(new Runnable() {
			public void run() {
				try {
					association.waitForPDataPDUsUntilHandlerReportsDone();
					// in two-association mode the handler has released it at the N-ACTION response
					released = eventSocket != null;
					if (eventSocket != null) {
						Socket socket = eventSocket.accept();
						Association events = AssociationFactory.createNewAssociation(socket, callingAETitle, new EventReportPolicy());
						events.setReceivedDataHandler(new PMStorageCommitmentReceivedHandler(debugLevel, events, (byte) 1, PMStorageCommitmentSOPClassSCU.this, true));
						events.waitForPDataPDUsUntilHandlerReportsDone();
					}
				} catch (Exception e) {
					// the peer released or dropped the association, or the wait was ended
				}
			}
		}, "PMStorageCommitmentSOPClassSCU");
		receiver.setDaemon(true);
		receiver.start();
	}

	public synchronized void setCommitmentStatus(String transactionUID, int status) {
		commitmentStatus = status;
		notifyAll();
	}

	/** Waits up to timeout seconds for the peer's report and then ends the associations. */
	public int getCommitmentStatus(int timeout) {
		synchronized (this) {
			long end = System.currentTimeMillis() + timeout * 1000L;
			while (commitmentStatus == null && System.currentTimeMillis() < end) {
				try {
					wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		try {
			if (!released) {
				association.release();
			}
		} catch (Exception e) {
			// already released by the peer
		}
		try {
			if (eventSocket != null) {
				eventSocket.close();
			}
		} catch (IOException e) {
			// nothing left to close
		}
		return commitmentStatus != null ? commitmentStatus : -1;
	}

	/** Accepts the peer's N-EVENT-REPORT association: Storage Commitment in little endian, the peer as SCU. */
	private static class EventReportPolicy implements PresentationContextSelectionPolicy {

		public LinkedList applyPresentationContextSelectionPolicy(LinkedList presentationContexts, int associationNumber, int debugLevel) {
			return applyPresentationContextSelectionPolicy(presentationContexts, associationNumber);
		}

		public LinkedList applyPresentationContextSelectionPolicy(LinkedList presentationContexts, int associationNumber) {
			Iterator i = presentationContexts.iterator();
			while (i.hasNext()) {
				PresentationContext pc = (PresentationContext) i.next();
				pc.setResultReason((byte) 3);    // abstract syntax not supported
				if (STORAGE_COMMITMENT.equals(pc.getAbstractSyntaxUID())) {
					pc.setResultReason((byte) 4);    // no transfer syntax supported
					for (Object ts : pc.getTransferSyntaxUIDs()) {
						if (TransferSyntax.ExplicitVRLittleEndian.equals(ts) || TransferSyntax.ImplicitVRLittleEndian.equals(ts)) {
							pc.newTransferSyntaxUIDs();
							pc.addTransferSyntaxUID((String) ts);
							pc.setResultReason((byte) 0);
							break;
						}
					}
				}
			}
			return presentationContexts;
		}
	}
}
