/*
 * Holds one clinic record: nine data fields, numbered 0 to 8 by the IDX constants, each with a
 * getter and setter. Every setter stores its value and sets a private dirty flag that only
 * setClean clears. The copy constructor and isEqual go over the same nine fields and leave the
 * flag out, so a copy starts clean.
 */
package solmetra.typesg;

import java.io.Serializable;

public class Clinic implements Serializable
{
	/**
	 * Stays true after any setter call until setClean runs, even if the value set equals the old
	 * one.
	 */
	private boolean m_bIsDirty = false;

	protected int m_nClinicID;
	protected int m_nHistoryID;
	protected String m_strExternalID;
	protected String m_strSystemID;
	/**
	 * New clinics begin with status 1 instead of 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected String m_strClinicName;

	/**
	 * Length limits for the string fields; nothing in this class enforces them.
	 */
	public static final short LEN_ExternalID = 64;
	public static final short LEN_SystemID = 32;
	public static final short LEN_ClinicName = 100;

	/**
	 * Indexes follow the field declaration order with no gaps, and NUM_FIELDS is one more than the
	 * highest index.
	 */
	public static final short IDX_ClinicID			= 0;
	public static final short IDX_HistoryID			= 1;
	public static final short IDX_ExternalID		= 2;
	public static final short IDX_SystemID			= 3;
	public static final short IDX_Status			= 4;
	public static final short IDX_UpdatedBy			= 5;
	public static final short IDX_UpdatedDate		= 6;
	public static final short IDX_UpdatedTime		= 7;
	public static final short IDX_ClinicName		= 8;

	public static final short NUM_FIELDS = 9;

	public Clinic()
	{
	}

	/**
	 * v must be non-null. Each string is copied only when set, so null fields stay null, and the
	 * dirty flag keeps its initial false.
	 */
	public Clinic(Clinic v)
	{
		m_nClinicID = v.m_nClinicID;
		m_nHistoryID = v.m_nHistoryID;
		if(v.m_strExternalID != null)
			m_strExternalID = new String(v.m_strExternalID);
		if(v.m_strSystemID != null)
			m_strSystemID = new String(v.m_strSystemID);
		m_nStatus = v.m_nStatus;
		m_nUpdatedBy = v.m_nUpdatedBy;
		m_nUpdatedDate = v.m_nUpdatedDate;
		m_nUpdatedTime = v.m_nUpdatedTime;
		if(v.m_strClinicName != null)
			m_strClinicName = new String(v.m_strClinicName);
	}

	/**
	 * Compares the data fields in declaration order and returns false at the first mismatch. Two
	 * null strings count as equal, but a null and a non-null string do not. A null v throws
	 * NullPointerException.
	 */
	public boolean isEqual(Clinic v)
	{
		if(v.m_nClinicID != m_nClinicID)
			return false;
		if(v.m_nHistoryID != m_nHistoryID)
			return false;
		// True when exactly one ExternalID is null, which rules out equality before equals is ever
		// called.
		if(((v.m_strExternalID != null) && (m_strExternalID == null)) || ((v.m_strExternalID == null) && (m_strExternalID != null)))
			return false;
		if(v.m_strExternalID != null)
			if(!v.m_strExternalID.equals(m_strExternalID))
				return false;
		if(((v.m_strSystemID != null) && (m_strSystemID == null)) || ((v.m_strSystemID == null) && (m_strSystemID != null)))
			return false;
		if(v.m_strSystemID != null)
			if(!v.m_strSystemID.equals(m_strSystemID))
				return false;
		if(v.m_nStatus != m_nStatus)
			return false;
		if(v.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if(v.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if(v.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if(((v.m_strClinicName != null) && (m_strClinicName == null)) || ((v.m_strClinicName == null) && (m_strClinicName != null)))
			return false;
		if(v.m_strClinicName != null)
			if(!v.m_strClinicName.equals(m_strClinicName))
				return false;

		return true;
	}

	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	public void setClean()
	{
		m_bIsDirty = false;
	}

	public int getClinicID()
	{
		return m_nClinicID;
	}

	public void setClinicID(int v)
	{
		m_nClinicID = v;
		m_bIsDirty = true;
	}

	/**
	 * Auto-unboxing means a null argument throws NullPointerException and leaves the object
	 * unchanged; the same holds for each Integer overload.
	 */
	public void setClinicID(Integer v)
	{
		m_nClinicID = v;
		m_bIsDirty = true;
	}

	public int getHistoryID()
	{
		return m_nHistoryID;
	}

	public void setHistoryID(int v)
	{
		m_nHistoryID = v;
		m_bIsDirty = true;
	}

	public void setHistoryID(Integer v)
	{
		m_nHistoryID = v;
		m_bIsDirty = true;
	}

	public String getExternalID()
	{
		return m_strExternalID;
	}

	public void setExternalID(String v)
	{
		m_strExternalID = v;
		m_bIsDirty = true;
	}

	public String getSystemID()
	{
		return m_strSystemID;
	}

	public void setSystemID(String v)
	{
		m_strSystemID = v;
		m_bIsDirty = true;
	}

	public int getStatus()
	{
		return m_nStatus;
	}

	public void setStatus(int v)
	{
		m_nStatus = v;
		m_bIsDirty = true;
	}

	public void setStatus(Integer v)
	{
		m_nStatus = v;
		m_bIsDirty = true;
	}

	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int v)
	{
		m_nUpdatedBy = v;
		m_bIsDirty = true;
	}

	public void setUpdatedBy(Integer v)
	{
		m_nUpdatedBy = v;
		m_bIsDirty = true;
	}

	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int v)
	{
		m_nUpdatedDate = v;
		m_bIsDirty = true;
	}

	public void setUpdatedDate(Integer v)
	{
		m_nUpdatedDate = v;
		m_bIsDirty = true;
	}

	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int v)
	{
		m_nUpdatedTime = v;
		m_bIsDirty = true;
	}

	public void setUpdatedTime(Integer v)
	{
		m_nUpdatedTime = v;
		m_bIsDirty = true;
	}

	public String getClinicName()
	{
		return m_strClinicName;
	}

	/**
	 * Accepts null and strings of any length; isEqual treats a null name as different from any
	 * non-null one.
	 */
	public void setClinicName(String v)
	{
		m_strClinicName = v;
		m_bIsDirty = true;
	}

}
