/*
 * Runs a DICOM Modality Worklist C-FIND as a service class user and turns each matching response
 * data set into a CWorklistEntry. makeWorklistQuery opens an association through initAssociation;
 * makeQuery then sends one find request and loops over the responses, passing each received data
 * set to processWorklistEntry, which appends to the shared m_WorklistEntries list. The inner
 * WorklistMsgResponseHandler is installed on the association and records the latest command status
 * and attribute list; makeQuery reads and resets it between responses. initAssociation must run
 * before makeQuery, because it sets the presentation context, transfer syntax and handler that
 * makeQuery uses.
 */
package valroro.service;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.Association;
import com.pixelmed.network.AssociationFactory;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.PMPresentationContextListFactory;
import com.pixelmed.network.PresentationContextListFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.pmdicom.PMWorklistFindRequestCommandMessage;
import valroro.pmdicom.StorageMsgIn;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;

import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Per-query state lives in fields, so one instance runs one query at a time. The entry list is
 * never cleared, so repeated queries on the same instance append to earlier results.
 */
public class DcmWorklistScu {
	
    /**
     * The debug level of 10 is handed to both the association and the response handler.
     */
    private int m_DebugLevel = 10;
    private Association m_Association;
    private byte m_PresentationContextID;
    private String m_TransferSyntaxUID;
    private WorklistMsgResponseHandler m_ReceivedDataHandler;
    /**
     * Written by the background waiter thread when waitForDataPDataPDUs throws, and read by the
     * response loop. It is volatile so the loop sees that write.
     */
    volatile boolean m_WaiterException;
    
    /**
     * Created lazily on the first processed data set, so it stays null when a query returns no
     * matches.
     */
    LinkedList<CWorklistEntry> m_WorklistEntries;
    
	/**
	 * Returns the shared entry list, which is null when no response carried a data set. On any
	 * failure while connecting or querying, the association is aborted and the original throwable
	 * is rethrown after logging. On success the association is released, and any error from the
	 * release is ignored so the collected entries are still returned.
	 */
	public LinkedList<CWorklistEntry> 
		makeWorklistQuery(CDicomAe cae, String callingAETitle, int startDateFrom, CWorklistEntry worklistEntry)
		throws Throwable 
    {
		DicomAe ae = cae.getAe();
		       
        String calledAETitle = ae.getAeTitle();
        String hostName = ae.getHostName();
        int port = ae.getPortNumber();
        String[] allowedTSforAE = cae.getTransferSyntaxes();
  
        try {
            initAssociation(callingAETitle, calledAETitle, hostName, port, allowedTSforAE);
            makeQuery(startDateFrom, worklistEntry);
        }
        catch (Throwable e) {
            RxLogWriter.writeLogMsg("DICOM Modality Worklist query failed",true);
            RxLogWriter.writeLogMsg(e.toString(),false);
            e.printStackTrace(System.out);
            // m_Association is still null when the association could not be created, so abort is
            // skipped in that case.
            if (m_Association != null) {
                m_Association.abort();
            }      
            throw e;        	
        }
        
        try {
            if (m_Association != null) {
                m_Association.release();
            }        	
        }
        catch (Throwable e){
       	        	
        }
        
        return m_WorklistEntries;
    }
   
    /**
     * Proposes only the Modality Worklist find SOP class, with the AE's allowed transfer syntaxes
     * and compression level 0, and opens the association. It then keeps the presentation context
     * the peer accepted for that SOP class, and that context's negotiated transfer syntax, for
     * encoding the request.
     */
    private void initAssociation(String callingAETitle, String calledAETitle, String hostName, int port, String[] allowedTSforAE) throws Throwable {
    	PresentationContextListFactory pcf = new PresentationContextListFactory();
    	
        int compressionLevel = 0;
        Set setOfSOPClassUIDs = new HashSet();
        setOfSOPClassUIDs.add("1.2.840.10008.5.1.4.31"); //Modality Worklist Information Model - FIND
        LinkedList presentationContexts = PMPresentationContextListFactory.createNewPresentationContextList(setOfSOPClassUIDs,compressionLevel,false,true,false,allowedTSforAE);
        
        m_Association = AssociationFactory.createNewAssociation(hostName, port, calledAETitle, callingAETitle, presentationContexts, null, false, m_DebugLevel);
        m_PresentationContextID = m_Association.getSuitablePresentationContextID("1.2.840.10008.5.1.4.31");
        m_TransferSyntaxUID = m_Association.getTransferSyntaxForPresentationContextID(m_PresentationContextID);
        
        // The handler must be installed before anything is sent, because responses are delivered
        // to it during the association's wait calls.
        m_ReceivedDataHandler = new WorklistMsgResponseHandler(m_DebugLevel);
        m_Association.setReceivedDataHandler(m_ReceivedDataHandler);
    }
    
    
    /**
     * Each pass waits for one response command. A pending status (0xff00 or 0xff01) carries a
     * match, status 0x0000 ends the loop, and any other status throws with the text from
     * getErrorString.
     */
    private void makeQuery (int startDateFrom, CWorklistEntry worklistEntry)
    throws Throwable {
    	// Make a MWL Find Request
        PMWorklistFindRequestCommandMessage cmdMsg = new PMWorklistFindRequestCommandMessage();
    	// The identifier is built by the request class from startDateFrom and worklistEntry and is
    	// encoded in the negotiated transfer syntax.
    	byte[] msgDataSet = cmdMsg.getAttributeListBytes(m_TransferSyntaxUID, startDateFrom, worklistEntry);
        // Clears any status and list left in the handler before the first response arrives.
        m_ReceivedDataHandler.reset();
        m_Association.send(m_PresentationContextID, cmdMsg.getBytes(), msgDataSet);

        boolean done = false;
        do{
            m_Association.waitForCommandPDataPDUs();
            // wasSuccessful reflects the status just evaluated for this command, so a failure
            // status such as 0xa700 throws with "REFUSED NO RESOURCES".
            if (!m_ReceivedDataHandler.wasSuccessful()) {
                throw new Exception("Failed to get command data for Worklist Find Request:"+m_ReceivedDataHandler.getErrorString());
            }
            done = m_ReceivedDataHandler.done();
            System.out.println("DcmWorklistScu:after waitForCommandPDataPDUs:m_ReceivedDataHandler.done():"+done);
            
            // Cleared on every pass so that a waiter failure from an earlier response does not end
            // the loop.
            m_WaiterException = false;
            if (!done) {
            	// If the data set arrived together with the command, the handler's list already
            	// holds it and contains a patient name. Otherwise the list is the command itself,
            	// and the data set must still be waited for.
            	if (!isDataSetIncluded(m_ReceivedDataHandler.getAttributeList())) {
                    System.out.println("DcmWorklistScu:starting waitForDataPDataPDUs() thread");
                    // Drops the command list so only a received data set can be processed below.
                    m_ReceivedDataHandler.reset();
                    try {
                        // The data wait runs on its own thread so that it can be bounded by a
                        // timeout.
                        Thread dataWaiter = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    m_Association.waitForDataPDataPDUs();
                                } catch (Exception ex) {
                                	RxLogWriter.writeLogMsg("DcmWorklistScu:makeQuery() - Failed to get PDataPDUs - "+ex.getMessage(),true); 
                                    ex.printStackTrace(System.out);                                 	                                 
                                    m_WaiterException = true;
                                }
                            }
                        });
                        dataWaiter.start();
                        // Polls every 100 ms for at most 600 rounds, so the wait is capped at
                        // about 600 × 100 ms = 60 seconds.
                        for (int i = 0; i < 600; i++) {
                            if (dataWaiter.isAlive()) {
                                Thread.sleep(100);
                            }
                            else {
                                break;
                            }
                        }
                        // On timeout the thread is interrupted and the loop is told to stop after
                        // this pass.
                        if (dataWaiter.isAlive()) {                      	
                            System.out.println("DcmWorklistScu:timed out:interrupting waitForDataPDataPDUs()");
                            dataWaiter.interrupt();
                            done = true;
                        }
                    } catch (Exception e) {
                    	RxLogWriter.writeLogMsg("DcmWorklistScu:makeQuery() - Failed to get PDataPDUs - "+e.getMessage(),true);
                        e.printStackTrace(System.out);
                        done = true;
                    }
                }
            	
            	// A null list, as left by reset when no data set arrived, ends the query with an
            	// exception carrying the last status text.
            	AttributeList list = m_ReceivedDataHandler.getAttributeList();
                if (list == null) {
                    throw new Exception("Failed to get data from Worklist Find Request:"+m_ReceivedDataHandler.getErrorString());
                }
                
                processWorklistEntry(list);
               
            }
            // Reset after each pass so that the next command's status and list are not mixed with
            // this one.
            m_ReceivedDataHandler.reset();
         	
        } while (!done && !m_WaiterException);
        
    }
    
    /**
     * Treats a list as a data set only when it has a PatientName value. A null list, or one
     * without that attribute, counts as a command without data.
     */
    private boolean isDataSetIncluded(AttributeList list) {
        if (list == null) {
            return false;
        }
        String patientName = Attribute.getSingleStringValueOrNull(list,TagFromName.PatientName);
        if (patientName != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Collects the outcome of each response for makeQuery: the last attribute list seen, whether
     * the command announced a data set, the status, and whether the final status arrived. Setting
     * allowData lets it receive data set PDVs as well as commands.
     */
    private class WorklistMsgResponseHandler extends CompositeResponseHandler {
        
        private boolean m_Done = false;
        private AttributeList m_AttributeList;
        private boolean m_HasDataSet;
        private int status;

        WorklistMsgResponseHandler (int debugLevel) {
            super(debugLevel);
            allowData = true;
        }
        
        protected void evaluateStatusAndSetSuccess(AttributeList list) {
            m_AttributeList = list;
            // CommandDataSetType 0x0101 is the DICOM value for no data set present. Any other
            // value, including the -1 default when the attribute is absent, counts as a data set
            // following.
            int dataSetType = Attribute.getSingleIntegerValueOrDefault(list,TagFromName.CommandDataSetType,-1);
            if (dataSetType == 0x0101) {
            	m_HasDataSet = false;
            }
            else {
                m_HasDataSet = true;
            }

            // A missing Status defaults to 0xffff, which is outside the success set and so fails
            // the response.
            status = Attribute.getSingleIntegerValueOrDefault(list,TagFromName.Status,0xffff);                       
        	// success includes pending and completed
            success = ( status == 0xff00 || status == 0xff01 || status == 0x0000);
            
            // Only the final 0x0000 status marks completion; pending statuses keep makeQuery
            // looping.
            m_Done = (status == 0x0000);
            System.out.println("C-FIND Status "+status);
        }

        /**
         * Maps three known failure statuses to text; any other status is shown in decimal, so
         * 0xfe00 yields "ERROR CODE:65024".
         */
        public String getErrorString() {
            if (status == 0xa900) {
                return "INVALID DATASET";
            }
            else if (status == 0xa700) {
                return "REFUSED NO RESOURCES";
            }
            else if (status == 0xc001) {
                return "UNABLE TO PROCESS";
            }
            else {
                return "ERROR CODE:" + status;
            }
        }
        
        /**
         * Overwrites the stored command list with the received data set, which is what makeQuery
         * then reads.
         */
        protected void makeUseOfDataSet(AttributeList list) {
            m_AttributeList = list;
        }

        /**
         * Marks the query finished whatever value is passed.
         */
        public void setDone(boolean done) {
            super.setDone(done);
            m_Done = true;
        }
            
        public boolean done() {
            return m_Done;
        }

        public boolean hasDataSet() {
            return m_HasDataSet;
        }

        public AttributeList getAttributeList() {
            return m_AttributeList;
        }
        
        /**
         * Also clears success, so wasSuccessful reports false until a new status has been
         * evaluated.
         */
        public void reset() {
            m_Done = false;
            m_AttributeList = null;
            m_HasDataSet = false;
            success = false;
        }
    }
    
	/**
	 * Builds one CWorklistEntry from a response data set and appends it to m_WorklistEntries.
	 */
	private void processWorklistEntry(AttributeList list) {
		
		CWorklistEntry worklistEntry = new CWorklistEntry();
		
		// Tag (0040,0100) is the Scheduled Procedure Step Sequence. When it has several items,
		// each item overwrites the same fields, so the last item's values win.
		SequenceAttribute sa = (SequenceAttribute)list.get(new AttributeTag(0x0040,0x0100));
		if (sa != null) {
			Iterator it = sa.iterator();
            while (it.hasNext()) {
                SequenceItem item = (SequenceItem)it.next();
                AttributeList sqalist = item.getAttributeList();
                int startDate = Attribute.getSingleIntegerValueOrDefault(sqalist,TagFromName.ScheduledProcedureStepStartDate, -1);
                // Start date and time are set only when present and positive; the -1 default
                // leaves the entry's value untouched.
                if (startDate > 0) {
                	worklistEntry.setStartDate(startDate);
                }

                int startTime = Attribute.getSingleIntegerValueOrDefault(sqalist,TagFromName.ScheduledProcedureStepStartTime, -1);
                if (startTime > 0) {
                	// The raw integer start time is passed through RxTimeTools.addMilliseconds
                	// before it is stored.
                	worklistEntry.setStartTime(RxTimeTools.addMilliseconds(startTime));
                }
                
                String modality = Attribute.getSingleStringValueOrNull(sqalist,TagFromName.Modality);
                worklistEntry.setModality(modality);
                
                // The scheduled performing physician from the sequence is only a fallback,
                // replaced below by a top-level PerformingPhysicianName.
                String name = Attribute.getSingleStringValueOrNull(sqalist,TagFromName.ScheduledPerformingPhysicianName);
                worklistEntry.setPerformingPhysiciansName(name);
            }
		}
		
		
		String procID = Attribute.getSingleStringValueOrNull(list,TagFromName.RequestedProcedureID);
		worklistEntry.setRequestedProcedureID(procID);
		System.out.println("DcmWorklistScu:processWorklistEntry:RequestedProcedureID:"+procID);

		String procDesc = Attribute.getSingleStringValueOrNull(list,TagFromName.RequestedProcedureDescription);
		worklistEntry.setRequestedProcedureDescription(procDesc);
		System.out.println("DcmWorklistScu:processWorklistEntry:RequestedProcedureDescription:"+procDesc);

		String refPhys = Attribute.getSingleStringValueOrNull(list,TagFromName.ReferringPhysicianName);
		worklistEntry.setReferringPhysiciansName(refPhys);
		System.out.println("DcmWorklistScu:processWorklistEntry:ReferringPhysicianName:"+refPhys);

		String perPhys = Attribute.getSingleStringValueOrNull(list,TagFromName.PerformingPhysicianName);
		// An empty or missing top-level value is skipped, so it does not erase the scheduled
		// physician set from the sequence.
		if (perPhys != null && perPhys.length() > 0) {
			worklistEntry.setPerformingPhysiciansName(perPhys);
			System.out.println("DcmWorklistScu:processWorklistEntry:PerformingPhysicianName:"+perPhys);

		}
		
		String studyInstanceUID = Attribute.getSingleStringValueOrNull(list,TagFromName.StudyInstanceUID);
		worklistEntry.setStudyInstanceUID(studyInstanceUID);
		System.out.println("DcmWorklistScu:processWorklistEntry:StudyInstanceUID:"+studyInstanceUID);

		String studyDescription = Attribute.getSingleStringValueOrNull(list,TagFromName.StudyDescription);
		worklistEntry.setStudyDescription(studyDescription);
		System.out.println("DcmWorklistScu:processWorklistEntry:StudyDescription:"+studyDescription);
		
		String reqPhys = Attribute.getSingleStringValueOrNull(list,TagFromName.RequestingPhysician);
		worklistEntry.setRequestingPhysiciansName(reqPhys);
		System.out.println("DcmWorklistScu:processWorklistEntry:RequestingPhysicianName:"+reqPhys);

		String accessionNumber = Attribute.getSingleStringValueOrNull(list,TagFromName.AccessionNumber);
		worklistEntry.setAccessionNumber(accessionNumber);
		System.out.println("DcmWorklistScu:processWorklistEntry:AccessionNumber:"+accessionNumber);

		// Patient demographics are extracted from the same list by
		// StorageMsgIn.patientFromAttribList.
		CPatient cpatient = StorageMsgIn.patientFromAttribList(list);
		worklistEntry.setCPatient(cpatient);
		System.out.println("DcmWorklistScu:processWorklistEntry:CPatient:"+cpatient.getName(0));

		// Three private attributes are read from group DcmConstants.VGR_PRIVATE_GROUP; each one is
		// null when absent.
		String providerID = Attribute.getSingleStringValueOrNull(list,new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_PROVIDERID_TAG));
		worklistEntry.setProviderID(providerID);
		System.out.println("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_PROVIDERID_TAG:"+providerID);

		String scannerID = Attribute.getSingleStringValueOrNull(list,new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_SCANNERID_TAG));
		worklistEntry.setScannerID(scannerID);
		System.out.println("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_SCANNERID_TAG:"+scannerID);


		String clinicID = Attribute.getSingleStringValueOrNull(list,new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_CLINICID_TAG));
		worklistEntry.setClinicID(clinicID);
		System.out.println("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_CLINICID_TAG:"+clinicID);


		if (m_WorklistEntries == null) {
			m_WorklistEntries = new LinkedList<CWorklistEntry>();
		}
		m_WorklistEntries.add(worklistEntry);
	}
	
    /**
     * Runs a sample query against a worklist provider on localhost port 104. The only key set on
     * the template entry is a patient date of birth, and startDateFrom is -1; failures are only
     * printed.
     */
    public static void main(String[] args) {
    	String callingAETitle = "ROMEXIS";
    	
    	DicomAe ae = new DicomAe();
    	ae.setAeTitle("MERGE_WORK_SCP");
    	ae.setHostName("localhost");
    	ae.setPortNumber(104);
    	CDicomAe cae = new CDicomAe(ae, null);
    	
    	CWorklistEntry worklistEntry = new CWorklistEntry();

    	Person person = new Person();
    	person.setDateOfBirth(19670629);
    	CPatient cpatient = new CPatient(person, null);
    	worklistEntry.setCPatient(cpatient);
    	
    	int startDateFrom = -1;

		DcmWorklistScu wl = new  DcmWorklistScu();
		try {
			wl.makeWorklistQuery(cae, callingAETitle, startDateFrom, worklistEntry);
		} catch (Throwable e) {
			System.out.println("Worklist Query failed\n"+e);
		}
		
    }
	
	
}
