package com.pixelmed.network;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;

import valroro.types.IDicomResponseLogger;

/**
 * Stands in for the maker's addition to the DICOM toolkit: a C-ECHO to an AE, offered with the
 * transfer syntaxes the AE is restricted to, whose response status (0 success) goes to the
 * reporter. A failure to connect or to negotiate is thrown.
 */
public class PMVerificationSOPClassSCU {

	public PMVerificationSOPClassSCU(String hostname, int port, String[] transferSyntaxes, String calledAETitle,
			String callingAETitle, int debugLevel, IDicomResponseLogger reporter) throws DicomNetworkException, DicomException, IOException, AReleaseException {
		Set<String> sopClasses = new HashSet<String>();
		sopClasses.add(SOPClass.Verification);
		LinkedList presentationContexts = PMPresentationContextListFactory.createNewPresentationContextList(sopClasses, 0, true, false, false, transferSyntaxes);
		Association association = AssociationFactory.createNewAssociation(hostname, port, calledAETitle, callingAETitle,
				presentationContexts, null, false, debugLevel);
		EchoResponseHandler handler = new EchoResponseHandler(debugLevel);
		try {
			byte presentationContextID = association.getSuitablePresentationContextID(SOPClass.Verification);
			association.setReceivedDataHandler(handler);
			association.send(presentationContextID, new CEchoRequestCommandMessage().getBytes(), null);
			association.waitForCommandPDataPDUs();
			association.release();
		} catch (DicomNetworkException e) {
			association.abort();
			throw e;
		}
		if (reporter != null) {
			reporter.reportStatus(handler.getStatus());
		}
	}

	private static class EchoResponseHandler extends CompositeResponseHandler {

		EchoResponseHandler(int debugLevel) {
			super(debugLevel);
			status = 0xffff;
		}

		protected void evaluateStatusAndSetSuccess(AttributeList list) {
			status = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 0xffff);
			success = status == 0;
		}
	}
}
