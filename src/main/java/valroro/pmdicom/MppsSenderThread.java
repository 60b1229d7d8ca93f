/*
 * Builds an MPPS performed procedure step and sends it to a configured DICOM AE on a background
 * daemon thread, retrying on failure. The constructor fills in the given PerformedProcedureStep
 * for the chosen message type. For an N-CREATE that means a new UID, station data, the start time
 * and IN PROGRESS; otherwise it sets COMPLETED or DISCONTINUED plus the end time. startThread then
 * runs runMppsSender, which passes that step, the worklist entry, study and series to DcmMppsScu.
 * Success is recorded in flags that the caller reads with getCreateOK and getSetOK, and
 * interruptThread stops the retry loop between attempts.
 */
package valroro.pmdicom;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;

import sellemex.tools.DicomTools;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;

import solmetra.types.CPatient;

/**
 * MPPS sender (N-CREATE and N-SET).
 *
 */
public class MppsSenderThread 
{
    /**
     * Stop flag set by interruptThread; the send loop checks it only before each attempt.
     */
    private boolean m_Terminate;
    /**
     * Kept so that startThread creates at most one thread per instance.
     */
    private Thread m_Thread;
    private CDicomAe m_MppsAE;
    /**
     * Calling AE title from local settings for this workstation; stays null when the constructor
     * gets no settings.
     */
    private String m_CallingAeTitle;
    private PerformedProcedureStep m_PerformedProcedureStep;
    /**
     * Total number of send attempts, not extra retries; at least 1 once settings were read.
     */
    private int m_MaxNumRetries;
    private int m_RetryIntervalS;
    private int m_MessageType;
    private String m_DiscontinuationCode;

    protected CDicomAe m_CAe   = null;

    /** Set to true if MPPS N-CREATE message was sent successfully */
    protected boolean m_MppsCreateOk = false;

    /** Set to true if MPPS N-SET message was sent successfully */
    protected boolean m_MppsSetOk = false;

    protected CStudy  m_CStudy;
    protected CSeries m_CSeries;

    CLocalSettings m_CLocalSettings = null;

    /** Patient related information */
    CWorklistEntry m_WorklistEntry = null;
    CPatient       m_CPatient      = null;

    protected final int m_ClientWsID;
    
    
    //
    //CONSTRUCTOR
    //

    public MppsSenderThread(
            int messageType,
            String discontinuationCode,
            PerformedProcedureStep performedProcedureStep,
            CPatient patient,
            CWorklistEntry worklistEntry,
            CStudy cStudy,
            CSeries cSeries,
            int clientWsID,
            CDicomAe mppsAE,
            CLocalSettings cLocalSettings
    ) {
        m_MessageType = messageType;
        m_DiscontinuationCode = discontinuationCode;
        m_PerformedProcedureStep = performedProcedureStep;
        m_MppsAE = m_CAe;
        m_CPatient = patient;
        m_WorklistEntry = worklistEntry;
        m_CStudy = cStudy;
        m_CSeries = cSeries;
        m_ClientWsID = clientWsID;

        m_MppsAE = mppsAE;
        m_CLocalSettings = cLocalSettings;
        
        // Defaults used when no local settings are given: one attempt and a 3 s wait.
        m_MaxNumRetries = 1;
        m_RetryIntervalS = 3;

        // Without local settings the PPS is left unprepared
        if (m_CLocalSettings == null)
            return;

        // Read before createPps runs, because createPps copies it into the step as the performed
        // station AE title.
        m_CallingAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWsID);
        
        // The dummy entry is stored in m_WorklistEntry, and that entry is what runMppsSender
        // passes on.
        CWorklistEntry wle = m_WorklistEntry;
        
        if (wle == null) {
        
            // Create dummy worklist entry when none was given
            wle = new CWorklistEntry();
            
            if (m_CStudy != null)
                wle.setStudyInstanceUID(m_CStudy.getStudy().getStudyInstanceUID());
            
            // The dummy entry's modality comes from the series, so this path expects a series to
            // be present.
            Series series = m_CSeries.getSeries();
            wle.setModality(series.getModality());
            m_WorklistEntry = wle;
        }

        // Retry parameters
        m_MaxNumRetries   = RxSettings.getGN(193,      1);
        // Values below 1 fall back to a single attempt.
        if (m_MaxNumRetries < 1)
            m_MaxNumRetries = 1;
        
        m_RetryIntervalS = RxSettings.getGN(194, 3);
        // Values below 1 fall back to the 3 s default, not to 1; a setting of 0 gives a 3 s wait.
        if (m_RetryIntervalS < 1)
            m_RetryIntervalS = 3;

        // Create PPS UID based on patient ID information
        if (m_MessageType == DcmMppsScu.N_CREATE)
            createPps();
        // Update (complete or discontinue) existing study
        else
            updatePps();
    }
    
    
    //
    // METHODS
    //

    protected void createPps() {
        
        String uid = null;
   
        // This case should not happen ever
        if (m_CPatient == null) {
            System.out.println("createPp: No patient");
            return;
        }

        // Our own UID based on patient ID
        uid = DicomTools.generateUID(m_CPatient.getPersonID());

        m_PerformedProcedureStep.setPpsInstanceUID(uid);
        
        // Station information
        m_PerformedProcedureStep.setPerformedStationName(CLocalSettings.getDefaultStationName());
        m_PerformedProcedureStep.setPerformedStationAeTitle(m_CallingAeTitle);
        
        m_PerformedProcedureStep.setPerformedLocation(CLocalSettings.getDefaultDepartmentName());

        // Set correct start time
        if (m_CStudy != null) {
            // Study date and time take priority; the study time is stripped of milliseconds, while
            // the series time in the else branch is used unchanged.
            m_PerformedProcedureStep.setStartDate(m_CStudy.getStudy().getStudyDate());
            m_PerformedProcedureStep.setStartTime(RxTimeTools.getTimeWithoutMilliseconds(
                    m_CStudy.getStudy().getStudyTime()));
        } else {
            Series ser = m_CSeries.getSeries();
            m_PerformedProcedureStep.setStartDate(ser.getSeriesDate());
            m_PerformedProcedureStep.setStartTime(ser.getSeriesTime());
        }

        m_PerformedProcedureStep.setStepStatus("IN PROGRESS");
        
        // Numeric step ID taken from the current time
        int time = RxTimeTools.getTimeInt();
        
        // The step ID is the decimal text of RxTimeTools.getTimeInt(), so two steps created at the
        // same reported time get the same ID.
        m_PerformedProcedureStep.setStepID(Integer.toString(time));
    }
    

    //
    //
    //
    protected void updatePps() {

        // updatePps only edits the step passed to the constructor; it never creates one.
        if (m_PerformedProcedureStep == null) {
            System.out.println("updatePps: Performed procedure step out of sync!");
            return;
        }

        // Normal situation (all images were scanned)
        if (m_DiscontinuationCode == null) {
            
            m_PerformedProcedureStep.setStepStatus("COMPLETED");
        }
        
        // Partially scanned
        else {
            
            m_PerformedProcedureStep.setStepStatus("DISCONTINUED");
            m_PerformedProcedureStep.setDiscontinuationReason(m_DiscontinuationCode);
        }
        
        // Set correct ending time
        int date = RxTimeTools.getDateInt();
        // End date and time are taken when the constructor runs, not when the message is finally
        // sent, which can be later after retries.
        m_PerformedProcedureStep.setEndDate(date);
        
        int time = RxTimeTools.getTimeInt();
        m_PerformedProcedureStep.setEndTime(RxTimeTools.getTimeWithoutMilliseconds(time));
    }

    
    /** 
     * Starts data sending thread
     */
    public void startThread() {
        
        // Later calls do nothing, even after the thread has finished, because m_Thread is never
        // cleared.
        if (m_Thread == null) {
            
            // Run at a slightly lowered priority
            final int priority = Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY);
            final Runnable runnable = new Runnable() {
                public void run() {
                    runMppsSender();
                }
            };
            
            m_Thread = new Thread(runnable,"MPPS Sender");
            
            // Priority is one below the caller's, clamped to Thread.MIN_PRIORITY; daemon status
            // keeps the sender from holding the JVM open on exit.
            m_Thread.setPriority(priority);
            m_Thread.setDaemon(true);
            m_Thread.start();
        }
    }

    
    /**
     * Stops data sending thread 
     */
    public void interruptThread() {
    
        // The flag is set before interrupting so that when the interrupt wakes a retry wait (its
        // exception is swallowed), the loop sees the flag and exits.
        m_Terminate = true;
        
        if (m_Thread != null)
            m_Thread.interrupt();
    }

    
    /**
     * Public, so it can also be called directly, in which case it runs on the caller's thread.
     */
    public void runMppsSender() {

        DcmMppsScu mppsScu = new DcmMppsScu();
        boolean success = false;
        int numRetry = 0;
        
        // m_MaxNumRetries counts attempts: with 2 it sends, fails, waits, sends, fails, waits
        // again and then leaves the loop, so a wait also follows the last failure.
        while (!success && !m_Terminate && numRetry < m_MaxNumRetries) {
            
            try {
                // A false return and a thrown exception each count as one failed attempt.
                success = mppsScu.sendMppsMessage(m_MppsAE, m_CallingAeTitle, m_WorklistEntry, m_CStudy, m_PerformedProcedureStep, m_MessageType, m_CSeries);

                // Record which message was sent successfully
                if (success) {
                    
                    // Any type other than N_CREATE is recorded as an N-SET success.
                    if (m_MessageType == DcmMppsScu.N_CREATE)
                        m_MppsCreateOk = true; 
                    else {
                        m_MppsSetOk = true; 
                        CStudy gg = null;
                    }
                }

            } catch (Throwable e) {
                
                // Only the first failure goes to the log with its stack trace; later ones go to
                // standard output.
                if (numRetry == 0)
                    RxLogWriter.writeLogMsg("Failed to send MPPS message", e);
                else
                    System.out.println("Failed to send MPPS message\n" + e);
            }
            
            // Wait the retry interval after failure
            if (!success) {
                
                numRetry++;
                
                try {
                    // An interrupt during the wait is swallowed; the loop then rechecks
                    // m_Terminate.
                    Thread.currentThread().sleep(m_RetryIntervalS * 1000);
                } catch (Exception e) {}
            }
        }

        if (success) {
            
            if (m_MessageType == DcmMppsScu.N_CREATE) {
            }
            
            System.out.println("MPPS message sent successfully");
            
        } else
            System.out.println("Failed to send MPPS message");
    }


    /**
     * False until an N-CREATE sent by runMppsSender succeeds; the flag is written on the sender
     * thread.
     */
    public boolean getCreateOK() {
        return m_MppsCreateOk;
    }

    public boolean getSetOK() {
        return m_MppsSetOk;
    }
        
}
