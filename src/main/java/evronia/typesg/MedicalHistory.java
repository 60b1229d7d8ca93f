/*
 * Holds one medical history record: a record ID, a patient ID, an update date, time and user, five
 * text fields and three integer codes. Each setter stores its value and raises a dirty flag that
 * only setClean lowers, so callers can detect edits made since they last cleared it. The copy
 * constructor and isEqual walk the same thirteen fields. The text fields may be null, and both
 * methods carry a null through rather than failing on it. Length and index constants describe the
 * fields, but nothing in the class reads them.
 */
package evronia.typesg;

import java.io.Serializable;

public class MedicalHistory implements Serializable
{

  public MedicalHistory()
  {
    }

  /**
   * Copies all thirteen data fields but not m_bIsDirty, so the new object starts clean. A null
   * text field stays null, and a non-null one is copied into a new String with the same
   * characters.
   */
  public MedicalHistory(MedicalHistory it)
  {
    this.m_nMhID = it.m_nMhID;
    this.m_nPatientID = it.m_nPatientID;
    this.m_nUpdatedDate = it.m_nUpdatedDate;
    this.m_nUpdatedTime = it.m_nUpdatedTime;
    this.m_nUpdatedBy = it.m_nUpdatedBy;
    if (it.m_strChiefConcern != null)
    	this.m_strChiefConcern = new String(it.m_strChiefConcern);
    if (it.m_strLastDentalTreatment != null)
    	this.m_strLastDentalTreatment = new String(it.m_strLastDentalTreatment);
    if (it.m_strMedicalTreatmentInfo != null)
    	this.m_strMedicalTreatmentInfo = new String(it.m_strMedicalTreatmentInfo);
    if (it.m_strMedicationRegimen != null)
    	this.m_strMedicationRegimen = new String(it.m_strMedicationRegimen);
    if (it.m_strComments != null)
    	this.m_strComments = new String(it.m_strComments);
    this.m_nIsPregnant = it.m_nIsPregnant;
    this.m_nDelivery = it.m_nDelivery;
    this.m_nEvaluation = it.m_nEvaluation;
    }

  /**
   * Compares field by field and stops at the first difference, ignoring the dirty flag. A null
   * argument throws NullPointerException. Each text field fails when exactly one side is null and
   * is compared with equals only when the argument's side is non-null, so two nulls count as
   * equal; for example, a null ChiefConcern here against "x" in the argument returns false at the
   * null test.
   */
  public boolean isEqual(MedicalHistory it)
  {
    if (it.m_nMhID != m_nMhID)
    	return false;
    if (it.m_nPatientID != m_nPatientID)
    	return false;
    if (it.m_nUpdatedDate != m_nUpdatedDate)
    	return false;
    if (it.m_nUpdatedTime != m_nUpdatedTime)
    	return false;
    if (it.m_nUpdatedBy != m_nUpdatedBy)
    	return false;
    // Without this test, a null on the argument's side with a non-null value here would skip the
    // equals check below and count as a match.
    if (	(it.m_strChiefConcern != null && this.m_strChiefConcern == null) 
			|| (it.m_strChiefConcern == null && this.m_strChiefConcern != null))
    	return false;
    // Only the argument's value is checked here. After the test above passes, a non-null value on
    // that side means this side is non-null too.
    if (it.m_strChiefConcern != null )
	    if(!it.m_strChiefConcern.equals(m_strChiefConcern))
    		return false;
    if (	(it.m_strLastDentalTreatment != null && this.m_strLastDentalTreatment == null) 
			|| (it.m_strLastDentalTreatment == null && this.m_strLastDentalTreatment != null))
    	return false;
    if (it.m_strLastDentalTreatment != null )
	    if(!it.m_strLastDentalTreatment.equals(m_strLastDentalTreatment))
    		return false;
    if (	(it.m_strMedicalTreatmentInfo != null && this.m_strMedicalTreatmentInfo == null) 
			|| (it.m_strMedicalTreatmentInfo == null && this.m_strMedicalTreatmentInfo != null))
    	return false;
    if (it.m_strMedicalTreatmentInfo != null )
	    if(!it.m_strMedicalTreatmentInfo.equals(m_strMedicalTreatmentInfo))
    		return false;
    if (	(it.m_strMedicationRegimen != null && this.m_strMedicationRegimen == null) 
			|| (it.m_strMedicationRegimen == null && this.m_strMedicationRegimen != null))
    	return false;
    if (it.m_strMedicationRegimen != null )
	    if(!it.m_strMedicationRegimen.equals(m_strMedicationRegimen))
    		return false;
    if (	(it.m_strComments != null && this.m_strComments == null) 
			|| (it.m_strComments == null && this.m_strComments != null))
    	return false;
    if (it.m_strComments != null )
	    if(!it.m_strComments.equals(m_strComments))
    		return false;
    if (it.m_nIsPregnant != m_nIsPregnant)
    	return false;
    if (it.m_nDelivery != m_nDelivery)
    	return false;
    if (it.m_nEvaluation != m_nEvaluation)
    	return false;
		return true;
    }

	public boolean isDirty() {return m_bIsDirty;}
	public void setClean()  {m_bIsDirty = false;}

  public int getMhID()
  {
  	return m_nMhID;
  }
  public void setMhID(int i)
  {
  	m_nMhID = i;
	m_bIsDirty = true;
  }
  public void setMhID(Integer i)
  {
  	m_nMhID = i;
	m_bIsDirty = true;
  }
  public int getPatientID()
  {
  	return m_nPatientID;
  }
  public void setPatientID(int i)
  {
  	m_nPatientID = i;
	m_bIsDirty = true;
  }
  public void setPatientID(Integer i)
  {
  	m_nPatientID = i;
	m_bIsDirty = true;
  }
  public int getUpdatedDate()
  {
  	return m_nUpdatedDate;
  }
  public void setUpdatedDate(int i)
  {
  	m_nUpdatedDate = i;
	m_bIsDirty = true;
  }
  public void setUpdatedDate(Integer i)
  {
  	m_nUpdatedDate = i;
	m_bIsDirty = true;
  }
  public int getUpdatedTime()
  {
  	return m_nUpdatedTime;
  }
  public void setUpdatedTime(int i)
  {
  	m_nUpdatedTime = i;
	m_bIsDirty = true;
  }
  public void setUpdatedTime(Integer i)
  {
  	m_nUpdatedTime = i;
	m_bIsDirty = true;
  }
  public int getUpdatedBy()
  {
  	return m_nUpdatedBy;
  }
  public void setUpdatedBy(int i)
  {
  	m_nUpdatedBy = i;
	m_bIsDirty = true;
  }
  public void setUpdatedBy(Integer i)
  {
  	m_nUpdatedBy = i;
	m_bIsDirty = true;
  }
    public String getChiefConcern ()
    {
    	return m_strChiefConcern;
    }
    /**
     * Stores the reference as given, null included, with no length check against LEN_ChiefConcern;
     * the other four text setters work the same way.
     */
    public void setChiefConcern (String str)
    {
    	m_strChiefConcern = str;
    	m_bIsDirty = true;
   }
    public String getLastDentalTreatment ()
    {
    	return m_strLastDentalTreatment;
    }
    public void setLastDentalTreatment (String str)
    {
    	m_strLastDentalTreatment = str;
    	m_bIsDirty = true;
   }
    public String getMedicalTreatmentInfo ()
    {
    	return m_strMedicalTreatmentInfo;
    }
    public void setMedicalTreatmentInfo (String str)
    {
    	m_strMedicalTreatmentInfo = str;
    	m_bIsDirty = true;
   }
    public String getMedicationRegimen ()
    {
    	return m_strMedicationRegimen;
    }
    public void setMedicationRegimen (String str)
    {
    	m_strMedicationRegimen = str;
    	m_bIsDirty = true;
   }
    public String getComments ()
    {
    	return m_strComments;
    }
    public void setComments (String str)
    {
    	m_strComments = str;
    	m_bIsDirty = true;
   }
  public int getIsPregnant()
  {
  	return m_nIsPregnant;
  }
  public void setIsPregnant(int i)
  {
  	m_nIsPregnant = i;
	m_bIsDirty = true;
  }
  /**
   * Unboxing a null Integer throws NullPointerException before the field or the dirty flag
   * changes, and every Integer overload here behaves the same way.
   */
  public void setIsPregnant(Integer i)
  {
  	m_nIsPregnant = i;
	m_bIsDirty = true;
  }
  public int getDelivery()
  {
  	return m_nDelivery;
  }
  public void setDelivery(int i)
  {
  	m_nDelivery = i;
	m_bIsDirty = true;
  }
  public void setDelivery(Integer i)
  {
  	m_nDelivery = i;
	m_bIsDirty = true;
  }
  public int getEvaluation()
  {
  	return m_nEvaluation;
  }
  public void setEvaluation(int i)
  {
  	m_nEvaluation = i;
	m_bIsDirty = true;
  }
  public void setEvaluation(Integer i)
  {
  	m_nEvaluation = i;
	m_bIsDirty = true;
  }

  private boolean m_bIsDirty = false;


  protected int m_nMhID;
  protected int m_nPatientID;
  protected int m_nUpdatedDate;
  protected int m_nUpdatedTime;
  protected int m_nUpdatedBy;
  protected String m_strChiefConcern;
  protected String m_strLastDentalTreatment;
  protected String m_strMedicalTreatmentInfo;
  protected String m_strMedicationRegimen;
  protected String m_strComments;
  protected int m_nIsPregnant;
  protected int m_nDelivery;
  protected int m_nEvaluation;
  
  /**
   * Declares character limits of 700 for each of the five text fields; nothing in this class
   * compares a stored string against them.
   */
  public final static short LEN_ChiefConcern	= 700;
	 public final static short LEN_LastDentalTreatment	= 700;
	 public final static short LEN_MedicalTreatmentInfo	= 700;
	 public final static short LEN_MedicationRegimen	= 700;
	 public final static short LEN_Comments			= 700;

  /**
   * These are zero-based positions of the thirteen data fields in declaration order, with the text
   * fields at 5 through 9. NUM_FIELDS, 13, is the count, one past the last index.
   */
  public final static short IDX_MhID = 0;
  public final static short IDX_PatientID = 1;
  public final static short IDX_UpdatedDate = 2;
  public final static short IDX_UpdatedTime = 3;
  public final static short IDX_UpdatedBy = 4;
  public final static short IDX_ChiefConcern = 5;
  public final static short IDX_LastDentalTreatment = 6;
  public final static short IDX_MedicalTreatmentInfo = 7;
  public final static short IDX_MedicationRegimen = 8;
  public final static short IDX_Comments = 9;
  public final static short IDX_IsPregnant = 10;
  public final static short IDX_Delivery = 11;
  public final static short IDX_Evaluation = 12;
  public final static short NUM_FIELDS			 = 13;


};
