/*
 * Holds one scheduled worklist item: start date and time, modality, station, procedure step and
 * requested procedure details, study identifiers, physician names, three extra string IDs and the
 * CPatient it belongs to. It is a plain mutable Serializable bean whose fields are only set and
 * read through accessors. Two getters derive values: getDescription prefers the requested
 * procedure description over the step description, and getPerson reaches through the patient.
 */
package valroro.types;

import java.io.Serializable;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

//******************************************************************************
public class CWorklistEntry implements Serializable
{
  //****************************************************************************
  private int     m_StartDate;
  /**
   * Start date and time are plain ints with no format checks; an entry that was never set reports
   * 0 for both.
   */
  private int     m_StartTime;
  private String  m_Modality;                   // XA, CR, US, OT, MR etc
  private String  m_ScheduledStationAeTitle;    // scheduled station ID
  private String  m_StepID;                     // scheduled procedure step id
  private String  m_StepDesc;                   // scheduled procedure step description
  private String  m_ProcedureID;                // requested procedure id
  private String  m_ProcedureDesc;              // requested procedure description
  private String  m_StudyInstanceUID;           // study instance uid
  private String  m_StudyDescription;           // study description 
  private String  m_AccessionNumber;            // accession number
  private String  m_PerformingPhysiciansName;   // performing physician's name
  /**
   * The referring and requesting names are kept apart from the performing physician and are never
   * merged or defaulted.
   */
  private String  m_ReferringPhysiciansName;
  private String  m_RequestingPhysiciansName;
  //-- Romexis Specific.
  private String  m_ProviderID; 	  //Provider ID
  private String  m_ScannerID; 		  //Scanner ID
  private String  m_ClinicID; 	      //Clinic ID
  
  
  /**
   * Kept by reference; getPerson reads through it on each call, so later changes to this patient
   * object show there.
   */
  private CPatient m_CPatient;

  //Romexis
  public void  setProviderID(String providerID)   { m_ProviderID = providerID;}
  public void  setScannerID(String scannerID)     { m_ScannerID = scannerID;}
  public  void setClinicID(String clinicID)       { m_ClinicID = clinicID;} 
  
  public String  getProviderID()   { return m_ProviderID;}
  public String  getScannerID()    { return m_ScannerID;}
  public  String getClinicID()    { return m_ClinicID;} 
  
  public void   setStartDate(int aDate)         { m_StartDate = aDate; }
  public int    getStartDate()                  { return m_StartDate; }
  public void   setStartTime(int aTime)	        { m_StartTime = aTime; }
  public int    getStartTime()                  { return m_StartTime; }
  public void   setModality(String aModality) 	{ m_Modality = aModality; }
  public String getModality()                   { return m_Modality; }
  public void   setScheduledStationAeTitle(String anAeTitle)
  { m_ScheduledStationAeTitle = anAeTitle; }
  public String getScheduledStationAeTitle()    { return m_ScheduledStationAeTitle; }
  /**
   * Setter names differ from field names here: m_StepID and m_StepDesc back the scheduled
   * procedure step, while m_ProcedureID and m_ProcedureDesc back the requested procedure.
   */
  public void   setScheduledProcedureStepID(String anID)
  { m_StepID = anID; }
  public String getScheduledProcedureStepID()   { return m_StepID; }
  public void   setScheduledProcedureStepDescription(String aDescription)
  { m_StepDesc = aDescription; }
  public String getScheduledProcedureStepDescription() { return m_StepDesc; }
  public void   setRequestedProcedureID(String anID)
  { m_ProcedureID = anID; }
  public String getRequestedProcedureID()       { return m_ProcedureID; }
  public void   setRequestedProcedureDescription(String aDescription)
  { m_ProcedureDesc = aDescription; }
  public String getRequestedProcedureDescription() { return m_ProcedureDesc; }
  public String getDescription()
  {
    // The requested procedure description wins, and the step description fills in only when it is
    // null. For example, procedure "Scan A" with step "Chest" gives "Scan A"; procedure null with
    // step "Chest" gives "Chest"; both null gives null.
    String value = m_ProcedureDesc;

    if (value == null)
    value = m_StepDesc;

    return value;
  }
  public void   setStudyInstanceUID(String anInstanceUID)
  { m_StudyInstanceUID = anInstanceUID; }
  public String getStudyInstanceUID()           { return m_StudyInstanceUID; }
  /**
   * The study description is separate from getDescription, which never reads it.
   */
  public void   setStudyDescription(String aDescription)
  { m_StudyDescription = aDescription; }
  public String getStudyDescription()           { return m_StudyDescription; }
  public void   setAccessionNumber(String anAccessionNumber)
  { m_AccessionNumber = anAccessionNumber; }
  public String getAccessionNumber()            { return m_AccessionNumber; }
  public void   setPerformingPhysiciansName(String aName)
  { m_PerformingPhysiciansName = aName; }
  public String getPerformingPhysiciansName()   { return m_PerformingPhysiciansName; }
  public void   setReferringPhysiciansName(String aName)
  { m_ReferringPhysiciansName = aName; }
  public String getReferringPhysiciansName()    { return m_ReferringPhysiciansName; }
  public void   setRequestingPhysiciansName(String aName)
  { m_RequestingPhysiciansName = aName; }
  public String getRequestingPhysiciansName()   { return m_RequestingPhysiciansName; }
  public void          setCPatient(CPatient aCPatient) { m_CPatient = aCPatient; }
  public CPatient      getCPatient()                   { return m_CPatient; }
  public Person        getPerson()
  {
    // Without a patient set this returns null instead of throwing, so callers must check for null.
    if (m_CPatient != null)
      return m_CPatient.getPerson();

    return null;
  }
}
//******************************************************************************
