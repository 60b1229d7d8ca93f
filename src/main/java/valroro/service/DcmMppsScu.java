/*
 * Sends one Modality Performed Procedure Step request, either N-CREATE or N-SET, to a remote DICOM
 * application entity over a PixelMed association and reports whether the response status counts as
 * success. sendMppsMessage copies its arguments into fields, opens the association through
 * initAssociation, runs one request method, then releases the association. The request methods
 * read the association, presentation context ID, transfer syntax and response handler that
 * initAssociation stores, so they only work after it. The inner handler records the response's
 * status and data set type for the request methods to check.
 */
package valroro.service;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.Association;
import com.pixelmed.network.AssociationFactory;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.PresentationContext;
import com.pixelmed.network.PMPresentationContextListFactory;
import com.pixelmed.network.PresentationContextListFactory;
import com.pixelmed.utils.CopyStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import ralradex.tools.RxLogWriter;

import valroro.pmdicom.MppsMsg;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;

import sellemex.types.CDicomAe;
import sellemex.types.CStudy;
import sellemex.typesg.DicomAe;

public class DcmMppsScu {
    /**
     * Selectors for sendMppsMessage; any messageType other than N_CREATE takes the N-SET path.
     */
    public static int N_CREATE = 1;
    public static int N_SET = 2;
    /**
     * Passed to both the association and the response handler.
     */
    private int m_DebugLevel = 0;
    private Association m_Association;
    /**
     * Filled by initAssociation from the negotiated association and used to encode and send every
     * message.
     */
    private byte m_PresentationContextID;
    private String m_TransferSyntaxUID;
    private MppsMsgResponseHandler m_ReceivedDataHandler;
    /**
     * Set on each sendMppsMessage call and passed to MppsMsg to build the request data set, so a
     * later call overwrites them.
     */
    CWorklistEntry m_WorklistEntry;
    CStudy m_CStudy;
    PerformedProcedureStep m_PerformedProcedureStep;
    CDicomAe m_cae;
    CSeries m_CSeries;

    /**
     * Returns the handler's success flag, or false for N-SET without a procedure step. If opening
     * the association or running the request throws, the association is aborted and the exception
     * is rethrown.
     */
    public boolean sendMppsMessage(CDicomAe cae, String callingAETitle, CWorklistEntry worklistEntry, CStudy cstudy, PerformedProcedureStep pps, int messageType, CSeries cseries) throws Throwable {
        this.m_cae = cae;
        this.m_CSeries = cseries;
        DicomAe ae = cae.getAe();
        String calledAETitle = ae.getAeTitle();
        String hostName = ae.getHostName();
        int port = ae.getPortNumber();
        boolean success = true;
        this.m_WorklistEntry = worklistEntry;
        this.m_CStudy = cstudy;
        this.m_PerformedProcedureStep = pps;
        try {
            this.initAssociation(callingAETitle, calledAETitle, hostName, port, cae);
        } catch (Throwable e) {
            success = false;
            String forService = messageType == N_CREATE ? " for N-CREATE " : " for N-SET";
            RxLogWriter.writeLogMsg("Failed to open association with " + calledAETitle + " host: " + hostName + " port: " + port + forService, e);
            if (this.m_Association != null) {
                this.m_Association.abort();
            }
            throw e;
        }

        try {
            if (messageType == N_CREATE) {
                success = this.mpps_N_CREATE();
            } else {
                success = this.mpps_N_SET();
            }
        } catch (Throwable e) {
            String cmd = messageType == N_CREATE ? "N_CREATE" : "N_SET";
            RxLogWriter.writeLogMsg("DICOM Modality Performed Prosedure Set " + cmd + " failed", e);
            if (this.m_Association != null) {
                this.m_Association.abort();
            }
            throw e;
        }

        // Errors during release are ignored, so the request's result is still returned.
        try {
            if (this.m_Association != null) {
                this.m_Association.release();
            }
        } catch (Throwable e) {
        }

        return success;
    }

    private void initAssociation(String callingAETitle, String calledAETitle, String hostName, int port, CDicomAe cae) throws Throwable {
        new PresentationContextListFactory();
        int compressLevel = 0;
        Set<String> setOfSOPClassUIDs = new HashSet<>();
        // Modality Performed Procedure Step SOP class
        setOfSOPClassUIDs.add("1.2.840.10008.3.1.2.3.3");
        // The offered presentation contexts are limited to the transfer syntaxes configured for
        // this AE.
        String[] allowedTSforAE = cae.getTransferSyntaxes();
        LinkedList<PresentationContext> presentationContexts = PMPresentationContextListFactory.createNewPresentationContextList(setOfSOPClassUIDs, 0, false, true, false, allowedTSforAE);
        this.m_Association = AssociationFactory.createNewAssociation(hostName, port, calledAETitle, callingAETitle, presentationContexts, null, false, this.m_DebugLevel);
        // Picks the accepted context for the MPPS SOP class. Its transfer syntax then decides how
        // MppsMsg encodes the data set.
        this.m_PresentationContextID = this.m_Association.getSuitablePresentationContextID("1.2.840.10008.3.1.2.3.3");
        this.m_TransferSyntaxUID = this.m_Association.getTransferSyntaxForPresentationContextID(this.m_PresentationContextID);
        // A new handler for each association keeps success and data set flags from leaking between
        // calls.
        this.m_ReceivedDataHandler = new MppsMsgResponseHandler(this.m_DebugLevel);
        this.m_Association.setReceivedDataHandler(this.m_ReceivedDataHandler);
    }

    private boolean mpps_N_CREATE() throws Throwable {
        boolean success = false;
        String affectedSOPClassUID = "1.2.840.10008.3.1.2.3.3";
        String affectedSOPInstanceUID = this.m_PerformedProcedureStep.getPpsInstanceUID();
        // Any Command Data Set Type other than 257 tells the peer that a data set follows the
        // command.
        int dataSetType = 1;
        byte[] cmdMsgBytes = PMDcmTools.getNCreateRqCommandMessageBytes(affectedSOPClassUID, affectedSOPInstanceUID, dataSetType);
        // The numeric argument differs by request: 320 here and 288 for N-SET.
        byte[] msgDataSet = MppsMsg.getAttributeListBytes(this.m_TransferSyntaxUID, 320, this.m_WorklistEntry, this.m_CStudy, this.m_PerformedProcedureStep, this.m_cae, this.m_CSeries);
        this.m_Association.send(this.m_PresentationContextID, cmdMsgBytes, msgDataSet);
        // Blocks until the response command arrives; the handler's evaluateStatusAndSetSuccess
        // sets the success flag during this wait.
        this.m_Association.waitForCommandPDataPDUs(); // wait for the N-CREATE response

        // A failing status throws instead of returning false. By the time success is read below,
        // wasSuccessful is already true, so this method either returns true or throws.
        if (!this.m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get command data for MPPS N-CREATE");
        } else {
            // Data PDUs are awaited only when the response command declares a data set, otherwise
            // this call would block.
            if (this.m_ReceivedDataHandler.hasDataSet()) {
                this.m_Association.waitForDataPDataPDUs();
                AttributeList list = this.m_ReceivedDataHandler.getAttributeList();
                if (list == null) {
                    throw new Exception("Failed to get data for MPPS N-CREATE");
                }

                this.processMppsResponse(list);
            }

            success = this.m_ReceivedDataHandler.wasSuccessful();
            return success;
        }
    }

    private boolean mpps_N_SET() throws Throwable {
        boolean success = false;
        String requestedSOPClassUID = "1.2.840.10008.3.1.2.3.3";
        // A missing procedure step returns false before anything is sent; the caller still
        // releases the association.
        if (this.m_PerformedProcedureStep == null) {
            System.out.println("mpps_N_SET: performed procedure step == null");
            return false;
        } else {
            String requestedSOPInstanceUID = this.m_PerformedProcedureStep.getPpsInstanceUID();
            int dataSetType = 1;
            byte[] cmdMsgBytes = PMDcmTools.getNSetRqCommandMessageBytes(requestedSOPClassUID, requestedSOPInstanceUID, dataSetType);
            // Unlike N-CREATE, the command goes out alone and the data set is streamed afterwards
            // through the association output stream.
            this.m_Association.send(this.m_PresentationContextID, cmdMsgBytes, null);
            byte[] msgDataSet = MppsMsg.getAttributeListBytes(this.m_TransferSyntaxUID, 288, this.m_WorklistEntry, this.m_CStudy, this.m_PerformedProcedureStep, this.m_cae, this.m_CSeries);
            InputStream ins = new ByteArrayInputStream(msgDataSet);
            // The bytes are a bare data set in the negotiated transfer syntax with no file meta
            // header, so meta reading is off.
            boolean tryMeta = false;
            DicomInputStream din = new DicomInputStream(ins, this.m_TransferSyntaxUID, tryMeta);
            OutputStream out = this.m_Association.getAssociationOutputStream(this.m_PresentationContextID);
            CopyStream.copy(din, out);
            // The stream is closed before waiting, so the data set has been sent in full before
            // the response is read.
            out.close();
            this.m_Association.waitForCommandPDataPDUs();
            if (!this.m_ReceivedDataHandler.wasSuccessful()) {
                throw new Exception("Failed to get response message for MPPS N_SET");
            } else {
                // The response data set is received but not examined; only the status decides the
                // result.
                if (this.m_ReceivedDataHandler.hasDataSet()) {
                    this.m_Association.waitForDataPDataPDUs();
                }

                success = this.m_ReceivedDataHandler.wasSuccessful();
                return success;
            }
        }
    }

    /**
     * Records the Command Data Set Type, Status and latest attribute list of the response for the
     * request methods to read after each wait.
     */
    private class MppsMsgResponseHandler extends CompositeResponseHandler {
        private boolean m_Done = false;
        private AttributeList m_AttributeList;
        private boolean m_HasDataSet;
        private int m_Status = 0;


        MppsMsgResponseHandler(int debugLevel) {
            super(debugLevel);
            // Lets the handler accept a data set that follows the response command.
            this.allowData = true;
        }

        @Override
        protected void evaluateStatusAndSetSuccess(AttributeList list) {
            this.m_AttributeList = list;
            int dataSetType = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.CommandDataSetType, -1);
            // Only 257 marks a response without a data set; any other value, including the default
            // -1 when the attribute is missing, sets m_HasDataSet.
            if (dataSetType == 257) {
                this.m_HasDataSet = false;
            } else {
                this.m_HasDataSet = true;
            }

            // A missing Status defaults to 65535, which fails the check below.
            this.m_Status = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 65535);
            if (this.m_Status != 0) {
                RxLogWriter.writeLogMsg("MppsMsgResponseHandler(): status = " + this.m_Status);
            }

            // Only statuses 0, 263 and 278 count as success. Non-zero ones are still logged above;
            // for example, status 263 is logged yet success becomes true.
            this.success = this.m_Status == 0 || this.m_Status == 263 || this.m_Status == 278;
        }

        @Override
        protected void makeUseOfDataSet(AttributeList list) {
            this.m_AttributeList = list;
        }

        /**
         * m_Done becomes true whatever value is passed in.
         */
        @Override
        public void setDone(boolean done) {
            super.setDone(done);
            this.m_Done = true;
        }

        public boolean done() {
            return this.m_Done;
        }

        public boolean hasDataSet() {
            return this.m_HasDataSet;
        }

        public AttributeList getAttributeList() {
            return this.m_AttributeList;
        }
    }

    private void processMppsResponse(AttributeList list) {
    }
}
