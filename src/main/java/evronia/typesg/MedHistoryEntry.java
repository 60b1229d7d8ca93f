package evronia.typesg;

import java.io.Serializable;

// Class MedHistoryEntry
//////////////////////////////////////////////////////////////////////////////////////////////

public class MedHistoryEntry implements Serializable
{
	/***
     * Default constructor
     */
	public MedHistoryEntry()
	{
	}

	/***
	 * Copy constructor
	 * @param srcMedHistoryEntry Source to copy from
	 */
	public MedHistoryEntry(MedHistoryEntry srcMedHistoryEntry)
	{
		// Only table fields are copied; the copy begins with isDirty() false.
		this.m_nMheID = srcMedHistoryEntry.m_nMheID;
		this.m_nPatientID = srcMedHistoryEntry.m_nPatientID;
		this.m_nUpdatedDate = srcMedHistoryEntry.m_nUpdatedDate;
		this.m_nUpdatedTime = srcMedHistoryEntry.m_nUpdatedTime;
		this.m_nUpdatedBy = srcMedHistoryEntry.m_nUpdatedBy;
		this.m_nConditionCode = srcMedHistoryEntry.m_nConditionCode;
		this.m_nConditionStatus = srcMedHistoryEntry.m_nConditionStatus;
		this.m_nIsAlert = srcMedHistoryEntry.m_nIsAlert;
		// The four medication and comment strings are copied into new String instances when
		// non-null and left null otherwise.
		if (srcMedHistoryEntry.m_strMedicationType != null) this.m_strMedicationType = new String(srcMedHistoryEntry.m_strMedicationType);
		if (srcMedHistoryEntry.m_strMedicationName != null) this.m_strMedicationName = new String(srcMedHistoryEntry.m_strMedicationName);
		if (srcMedHistoryEntry.m_strMedicationDose != null) this.m_strMedicationDose = new String(srcMedHistoryEntry.m_strMedicationDose);
		if (srcMedHistoryEntry.m_strComments != null) this.m_strComments = new String(srcMedHistoryEntry.m_strComments);
	}

	/***
	 * Compares this MedHistoryEntry object with the MedHistoryEntry given in the parameter.
	 * @param  srcMedHistoryEntry MedHistoryEntry object to compare with.
	 * @return true if equal, otherwise false.
	 */
	public boolean isEqual(MedHistoryEntry srcMedHistoryEntry)
	{
		// Passing null throws NullPointerException at the first comparison. The check order
		// follows the IDX constants, in which UpdatedBy comes after UpdatedTime, unlike in
		// Material. The dirty flag is not compared.
		if (srcMedHistoryEntry.m_nMheID != this.m_nMheID) return false;
		if (srcMedHistoryEntry.m_nPatientID != this.m_nPatientID) return false;
		if (srcMedHistoryEntry.m_nUpdatedDate != this.m_nUpdatedDate) return false;
		if (srcMedHistoryEntry.m_nUpdatedTime != this.m_nUpdatedTime) return false;
		if (srcMedHistoryEntry.m_nUpdatedBy != this.m_nUpdatedBy) return false;
		if (srcMedHistoryEntry.m_nConditionCode != this.m_nConditionCode) return false;
		if (srcMedHistoryEntry.m_nConditionStatus != this.m_nConditionStatus) return false;
		if (srcMedHistoryEntry.m_nIsAlert != this.m_nIsAlert) return false;
		// For each string, null matches only null. Non-null values are compared case-sensitively
		// with String.equals.
		if ( (srcMedHistoryEntry.m_strMedicationType != null) && (this.m_strMedicationType == null) ) return false;
		if ( (srcMedHistoryEntry.m_strMedicationType == null) && (this.m_strMedicationType != null) ) return false;
		if (srcMedHistoryEntry.m_strMedicationType != null && !srcMedHistoryEntry.m_strMedicationType.equals(this.m_strMedicationType)) return false;
		if ( (srcMedHistoryEntry.m_strMedicationName != null) && (this.m_strMedicationName == null) ) return false;
		if ( (srcMedHistoryEntry.m_strMedicationName == null) && (this.m_strMedicationName != null) ) return false;
		if (srcMedHistoryEntry.m_strMedicationName != null && !srcMedHistoryEntry.m_strMedicationName.equals(this.m_strMedicationName)) return false;
		if ( (srcMedHistoryEntry.m_strMedicationDose != null) && (this.m_strMedicationDose == null) ) return false;
		if ( (srcMedHistoryEntry.m_strMedicationDose == null) && (this.m_strMedicationDose != null) ) return false;
		if (srcMedHistoryEntry.m_strMedicationDose != null && !srcMedHistoryEntry.m_strMedicationDose.equals(this.m_strMedicationDose)) return false;
		if ( (srcMedHistoryEntry.m_strComments != null) && (this.m_strComments == null) ) return false;
		if ( (srcMedHistoryEntry.m_strComments == null) && (this.m_strComments != null) ) return false;
		if (srcMedHistoryEntry.m_strComments != null && !srcMedHistoryEntry.m_strComments.equals(this.m_strComments)) return false;
		return true;
	}

    /***
     * Returns TRUE if any data in this object was modifed since last setClean() call, otherwise - false.
     */
    public boolean isDirty()
    {
        // The flag is set by any setter call, whether or not the value changed, and stays set
        // until setClean().
        return m_bIsDirty;
    }

    /***
     * Resets modification flag, so that isDirty() would return FALSE.
     */
    public void setClean()
    {
        m_bIsDirty = false;
    }

    /*** 
	Property "MheID".
	PK. ID of medical history record. Elements of medical history are specified in MedHistAttr table. */
	public int getMheID()
	{
		return m_nMheID;
	}

	/***
	 * Sets property "MheID".
	 * PK. ID of medical history record. Elements of medical history are specified in MedHistAttr table. 
	 * @param nMheID int 
	 */
	public void setMheID(int nMheID)
	{
		m_bIsDirty = true;
		m_nMheID = nMheID;
	}

    /***
     * Sets property "MheID".
     * PK. ID of medical history record. Elements of medical history are specified in MedHistAttr table. 
     * @param nMheID Integer
     */
	public void setMheID(Integer nMheID)
	{
		// A null Integer throws NullPointerException during unboxing, before the field or the
		// dirty flag is touched.
		m_nMheID = nMheID;
        m_bIsDirty = true;
	}

    /*** 
	Property "PatientID".
	Id of patient with or without registration in Hospital administration system (may not be knowm). Mh record may be ganeraled for a record not having PatientID and not being registered. </para><para>to FK to Patients table. Mayme deleted */
	public int getPatientID()
	{
		return m_nPatientID;
	}

	/***
	 * Sets property "PatientID".
	 * Id of patient with or without registration in Hospital administration system (may not be knowm). Mh record may be ganeraled for a record not having PatientID and not being registered. </para><para>to FK to Patients table. Mayme deleted 
	 * @param nPatientID int 
	 */
	public void setPatientID(int nPatientID)
	{
		// An int field cannot hold null, so a record with no patient can only carry some agreed
		// int value here. The setter checks nothing.
		m_bIsDirty = true;
		m_nPatientID = nPatientID;
	}

    /***
     * Sets property "PatientID".
     * Id of patient with or without registration in Hospital administration system (may not be knowm). Mh record may be ganeraled for a record not having PatientID and not being registered. </para><para>to FK to Patients table. Mayme deleted 
     * @param nPatientID Integer
     */
	public void setPatientID(Integer nPatientID)
	{
		m_nPatientID = nPatientID;
        m_bIsDirty = true;
	}

    /*** 
	Property "UpdatedDate".
	The date in the internal format when the table row was updated/changed = Common Data
	<remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks> */
	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	/***
	 * Sets property "UpdatedDate".
	 * The date in the internal format when the table row was updated/changed = Common Data
	<remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks>
	 * @param nUpdatedDate int 
	 */
	public void setUpdatedDate(int nUpdatedDate)
	{
		m_bIsDirty = true;
		m_nUpdatedDate = nUpdatedDate;
	}

    /***
     * Sets property "UpdatedDate".
     * The date in the internal format when the table row was updated/changed = Common Data
     <remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks>
     * @param nUpdatedDate Integer
     */
	public void setUpdatedDate(Integer nUpdatedDate)
	{
		m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
	}

    /*** 
	Property "UpdatedTime".
	The time when the table row was updated/changed in the internal format = Common Data. ( just in case two persons have same user name/date)
	<remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks> */
	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	/***
	 * Sets property "UpdatedTime".
	 * The time when the table row was updated/changed in the internal format = Common Data. ( just in case two persons have same user name/date)
	<remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks>
	 * @param nUpdatedTime int 
	 */
	public void setUpdatedTime(int nUpdatedTime)
	{
		m_bIsDirty = true;
		m_nUpdatedTime = nUpdatedTime;
	}

    /***
     * Sets property "UpdatedTime".
     * The time when the table row was updated/changed in the internal format = Common Data. ( just in case two persons have same user name/date)
     <remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks>
     * @param nUpdatedTime Integer
     */
	public void setUpdatedTime(Integer nUpdatedTime)
	{
		m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
	}

    /*** 
	Property "UpdatedBy".
	The PersonId of the person who updated/changed data in a table = Common Data</para><para>(see Persons.Name field)</para></summary> */
	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	/***
	 * Sets property "UpdatedBy".
	 * The PersonId of the person who updated/changed data in a table = Common Data</para><para>(see Persons.Name field)</para></summary>
	 * @param nUpdatedBy int 
	 */
	public void setUpdatedBy(int nUpdatedBy)
	{
		m_bIsDirty = true;
		m_nUpdatedBy = nUpdatedBy;
	}

    /***
     * Sets property "UpdatedBy".
     * The PersonId of the person who updated/changed data in a table = Common Data</para><para>(see Persons.Name field)</para></summary>
     * @param nUpdatedBy Integer
     */
	public void setUpdatedBy(Integer nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty = true;
	}

    /*** 
	Property "ConditionCode".
	arms, intoxication, diabetes, pregnancy,etc , - SNOMED code of condition being a feature of disease or phenomena effecting health care management (or diagnosis, perhaps). However this column may contain entry falling out of SNOMED and meaning not a condition, but other useful or medical feature - like smoking, allergic to..., etc... Keeping this point palce as SNOMED code allows to make it extendible rather easily.. so that medconditions database could be held in SNOMED server or separately. */
	public int getConditionCode()
	{
		return m_nConditionCode;
	}

	/***
	 * Sets property "ConditionCode".
	 * arms, intoxication, diabetes, pregnancy,etc , - SNOMED code of condition being a feature of disease or phenomena effecting health care management (or diagnosis, perhaps). However this column may contain entry falling out of SNOMED and meaning not a condition, but other useful or medical feature - like smoking, allergic to..., etc... Keeping this point palce as SNOMED code allows to make it extendible rather easily.. so that medconditions database could be held in SNOMED server or separately. 
	 * @param nConditionCode int 
	 */
	public void setConditionCode(int nConditionCode)
	{
		m_bIsDirty = true;
		// The setter stores the code as a 32-bit int with no check.
		m_nConditionCode = nConditionCode;
	}

    /***
     * Sets property "ConditionCode".
     * arms, intoxication, diabetes, pregnancy,etc , - SNOMED code of condition being a feature of disease or phenomena effecting health care management (or diagnosis, perhaps). However this column may contain entry falling out of SNOMED and meaning not a condition, but other useful or medical feature - like smoking, allergic to..., etc... Keeping this point palce as SNOMED code allows to make it extendible rather easily.. so that medconditions database could be held in SNOMED server or separately. 
     * @param nConditionCode Integer
     */
	public void setConditionCode(Integer nConditionCode)
	{
		m_nConditionCode = nConditionCode;
        m_bIsDirty = true;
	}

    /*** 
	Property "ConditionStatus".
	tm-s separated tm-separated tmlistlist containg string record:</para><para>Condition status</para><para>Condition status data </para><para>Other condition attribute as it makes sense </para><para>.... for given condition may be limited with some properties, e.g. only one occurence of this type under this key.</para><tr><td>23</td><td>	Medications</td><td>					separated string-list of medications physician needs for patient - tm-separated tm-separated string</td><td></td></tr></summary> */
	public int getConditionStatus()
	{
		return m_nConditionStatus;
	}

	/***
	 * Sets property "ConditionStatus".
	 * tm-s separated tm-separated tmlistlist containg string record:</para><para>Condition status</para><para>Condition status data </para><para>Other condition attribute as it makes sense </para><para>.... for given condition may be limited with some properties, e.g. only one occurence of this type under this key.</para><tr><td>23</td><td>	Medications</td><td>					separated string-list of medications physician needs for patient - tm-separated tm-separated string</td><td></td></tr></summary> 
	 * @param nConditionStatus int 
	 */
	public void setConditionStatus(int nConditionStatus)
	{
		m_bIsDirty = true;
		m_nConditionStatus = nConditionStatus;
	}

    /***
     * Sets property "ConditionStatus".
     * tm-s separated tm-separated tmlistlist containg string record:</para><para>Condition status</para><para>Condition status data </para><para>Other condition attribute as it makes sense </para><para>.... for given condition may be limited with some properties, e.g. only one occurence of this type under this key.</para><tr><td>23</td><td>	Medications</td><td>					separated string-list of medications physician needs for patient - tm-separated tm-separated string</td><td></td></tr></summary> 
     * @param nConditionStatus Integer
     */
	public void setConditionStatus(Integer nConditionStatus)
	{
		m_nConditionStatus = nConditionStatus;
        m_bIsDirty = true;
	}

    /*** 
	Property "IsAlert".
	*/
	public int getIsAlert()
	{
		return m_nIsAlert;
	}

	/***
	 * Sets property "IsAlert".
	 * @param nIsAlert int 
	 */
	public void setIsAlert(int nIsAlert)
	{
		// IsAlert is kept as an int rather than a boolean, and any int value is accepted.
		m_bIsDirty = true;
		m_nIsAlert = nIsAlert;
	}

    /***
     * Sets property "IsAlert".
     * @param nIsAlert Integer
     */
	public void setIsAlert(Integer nIsAlert)
	{
		m_nIsAlert = nIsAlert;
        m_bIsDirty = true;
	}

    /*** 
	Property "MedicationType".
	Rry name or short name,  Rry type descr, e.g. taking tablet, physician administering ampula, etc. Rry type </para><para>max 0.5k */
	public String getMedicationType()
	{
		return m_strMedicationType;
	}

	/***
	 * Sets property "MedicationType".
	 * Rry name or short name,  Rry type descr, e.g. taking tablet, physician administering ampula, etc. Rry type </para><para>max 0.5k 
	 * @param strMedicationType String 
	 */
	public void setMedicationType(String strMedicationType)
	{
		// The string is stored without a length check; LEN_MedicationType is 700. Null is
		// accepted.
		m_bIsDirty = true;
		m_strMedicationType = strMedicationType;
	}

    /*** 
	Property "MedicationName".
	Rry name or short name */
	public String getMedicationName()
	{
		return m_strMedicationName;
	}

	/***
	 * Sets property "MedicationName".
	 * Rry name or short name 
	 * @param strMedicationName String 
	 */
	public void setMedicationName(String strMedicationName)
	{
		m_bIsDirty = true;
		m_strMedicationName = strMedicationName;
	}

    /*** 
	Property "MedicationDose".
	maximum ends usually with "For diagnostic use only", "exactly as prescribed"... etc */
	public String getMedicationDose()
	{
		return m_strMedicationDose;
	}

	/***
	 * Sets property "MedicationDose".
	 * maximum ends usually with "For diagnostic use only", "exactly as prescribed"... etc 
	 * @param strMedicationDose String 
	 */
	public void setMedicationDose(String strMedicationDose)
	{
		m_bIsDirty = true;
		m_strMedicationDose = strMedicationDose;
	}

    /*** 
	Property "Comments".
	not more than 0.5k */
	public String getComments()
	{
		return m_strComments;
	}

	/***
	 * Sets property "Comments".
	 * not more than 0.5k 
	 * @param strComments String 
	 */
	public void setComments(String strComments)
	{
		m_bIsDirty = true;
		m_strComments = strComments;
	}

	// Table fields
	/* PK. ID of medical history record. Elements of medical history are specified in MedHistAttr table. */
	protected int m_nMheID;
	/* Id of patient with or without registration in Hospital administration system (may not be knowm). Mh record may be ganeraled for a record not having PatientID and not being registered. </para><para>to FK to Patients table. Mayme deleted */
	protected int m_nPatientID;
	/* The date in the internal format when the table row was updated/changed = Common Data
	<remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks> */
	protected int m_nUpdatedDate;
	/* The time when the table row was updated/changed in the internal format = Common Data. ( just in case two persons have same user name/date)
	<remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks> */
	protected int m_nUpdatedTime;
	/* The PersonId of the person who updated/changed data in a table = Common Data</para><para>(see Persons.Name field)</para></summary> */
	protected int m_nUpdatedBy;
	/* arms, intoxication, diabetes, pregnancy,etc , - SNOMED code of condition being a feature of disease or phenomena effecting health care management (or diagnosis, perhaps). However this column may contain entry falling out of SNOMED and meaning not a condition, but other useful or medical feature - like smoking, allergic to..., etc... Keeping this point palce as SNOMED code allows to make it extendible rather easily.. so that medconditions database could be held in SNOMED server or separately. */
	protected int m_nConditionCode;
	/* tm-s separated tm-separated tmlistlist containg string record:</para><para>Condition status</para><para>Condition status data </para><para>Other condition attribute as it makes sense </para><para>.... for given condition may be limited with some properties, e.g. only one occurence of this type under this key.</para><tr><td>23</td><td>	Medications</td><td>					separated string-list of medications physician needs for patient - tm-separated tm-separated string</td><td></td></tr></summary> */
	protected int m_nConditionStatus;
	/**
	 * IsAlert is an int column at index 7. Like the other int fields, it is copied and compared by
	 * value.
	 */
	protected int m_nIsAlert;
	/* Rry name or short name,  Rry type descr, e.g. taking tablet, physician administering ampula, etc. Rry type </para><para>max 0.5k */
	protected String m_strMedicationType;
	/* Rry name or short name */
	protected String m_strMedicationName;
	/* maximum ends usually with "For diagnostic use only", "exactly as prescribed"... etc */
	protected String m_strMedicationDose;
	/* not more than 0.5k */
	protected String m_strComments;

	// Database field lengths
	public final static short LEN_MedicationType = 700;
	/**
	 * The four string columns allow 700 characters each. No setter enforces these limits.
	 */
	public final static short LEN_MedicationName = 700;
	public final static short LEN_MedicationDose = 700;
	public final static short LEN_Comments = 700;

	/**
	 * In this type the order is UpdatedDate, UpdatedTime, UpdatedBy, which differs from
	 * Material's. Use this class's constants instead of sharing index values between types.
	 */
	public final static short IDX_MheID = 0;
	public final static short IDX_PatientID = 1;
	public final static short IDX_UpdatedDate = 2;
	public final static short IDX_UpdatedTime = 3;
	public final static short IDX_UpdatedBy = 4;
	public final static short IDX_ConditionCode = 5;
	public final static short IDX_ConditionStatus = 6;
	public final static short IDX_IsAlert = 7;
	public final static short IDX_MedicationType = 8;
	public final static short IDX_MedicationName = 9;
	public final static short IDX_MedicationDose = 10;
	public final static short IDX_Comments = 11;

	/**
	 * This equals the twelve IDX_ constants, 0 through 11.
	 */
	public final static short NUM_FIELDS = 12;

    /* Flag stating whether any data in this object was modifed since last setClean() call. */
    private boolean m_bIsDirty = false;

}
