/*
 * Holds one assignment record as plain fields, with a getter and setter for each, plus a dirty
 * flag that tracks unsaved edits. Every setter stores its value and marks the object dirty. Only
 * setClean clears the flag, so a caller edits, reads isDirty, handles the changes, then calls
 * setClean. The copy constructor and isEqual both walk the same fifteen data fields that the IDX
 * constants number 0 to 14, and neither looks at the dirty flag.
 */
package solmetra.typesg;

import java.io.Serializable;

public class Assignment implements Serializable
{
	/**
	 * Starts false and is not copied by the copy constructor, so a new or copied object reports
	 * clean until a setter runs. As a non-transient field it is written out with the rest when the
	 * object is serialized.
	 */
	private boolean m_bIsDirty = false;

	protected int m_nAssignmentID;
	protected int m_nHistoryID;
	protected String m_strExternalID;
	protected String m_strSystemID;
	protected int m_nPatientID;
	protected int m_nProviderID;
	/**
	 * New assignments begin with status 1 instead of the int default 0; the setters accept any
	 * int.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nStartDate;
	protected int m_nEndDate;
	protected int m_nAssignmentType;
	protected int m_nIsPrimary;
	protected String m_strComments;

	/**
	 * Maximum lengths for the string fields; the setters store strings as given and never check
	 * them against these values.
	 */
	public static final short LEN_ExternalID = 64;
	public static final short LEN_SystemID = 32;
	public static final short LEN_Comments = 2000;

	/**
	 * Each field's position in a fixed order running 0 to 14 with no gaps, and NUM_FIELDS equals
	 * that count. A new field needs the next index and NUM_FIELDS raised by one.
	 */
	public static final short IDX_AssignmentID			= 0;
	public static final short IDX_HistoryID					= 1;
	public static final short IDX_ExternalID				= 2;
	public static final short IDX_SystemID					= 3;
	public static final short IDX_PatientID					= 4;
	public static final short IDX_ProviderID				= 5;
	public static final short IDX_Status						= 6;
	public static final short IDX_UpdatedBy					= 7;
	public static final short IDX_UpdatedDate				= 8;
	public static final short IDX_UpdatedTime				= 9;
	public static final short IDX_StartDate					= 10;
	public static final short IDX_EndDate						= 11;
	public static final short IDX_AssignmentType		= 12;
	public static final short IDX_IsPrimary					= 13;
	public static final short IDX_Comments					= 14;

	public static final short NUM_FIELDS = 15;

	public Assignment()
	{
	}

	/**
	 * Copies all fifteen data fields from v, which must not be null; a null string in v stays null
	 * in the copy. The dirty flag is not copied, so the copy reports clean even when v is dirty.
	 */
	public Assignment(Assignment v)
	{
		m_nAssignmentID = v.m_nAssignmentID;
		m_nHistoryID = v.m_nHistoryID;
		if(v.m_strExternalID != null)
			m_strExternalID = new String(v.m_strExternalID);
		if(v.m_strSystemID != null)
			m_strSystemID = new String(v.m_strSystemID);
		m_nPatientID = v.m_nPatientID;
		m_nProviderID = v.m_nProviderID;
		m_nStatus = v.m_nStatus;
		m_nUpdatedBy = v.m_nUpdatedBy;
		m_nUpdatedDate = v.m_nUpdatedDate;
		m_nUpdatedTime = v.m_nUpdatedTime;
		m_nStartDate = v.m_nStartDate;
		m_nEndDate = v.m_nEndDate;
		m_nAssignmentType = v.m_nAssignmentType;
		m_nIsPrimary = v.m_nIsPrimary;
		if(v.m_strComments != null)
			m_strComments = new String(v.m_strComments);
	}

	/**
	 * Returns true only when all fifteen data fields match, checking them in declaration order and
	 * returning false at the first mismatch; the dirty flag is ignored. A null v throws
	 * NullPointerException at the first field read.
	 */
	public boolean isEqual(Assignment v)
	{
		if(v.m_nAssignmentID != m_nAssignmentID)
			return false;
		if(v.m_nHistoryID != m_nHistoryID)
			return false;
		// Fails when exactly one side is null: ExternalID "A" against null returns false, while
		// null against null passes to the next check.
		if(((v.m_strExternalID != null) && (m_strExternalID == null)) || ((v.m_strExternalID == null) && (m_strExternalID != null)))
			return false;
		// Reached only with both sides null or both set, so equals runs only when both hold a
		// string.
		if(v.m_strExternalID != null)
			if(!v.m_strExternalID.equals(m_strExternalID))
				return false;
		if(((v.m_strSystemID != null) && (m_strSystemID == null)) || ((v.m_strSystemID == null) && (m_strSystemID != null)))
			return false;
		if(v.m_strSystemID != null)
			if(!v.m_strSystemID.equals(m_strSystemID))
				return false;
		if(v.m_nPatientID != m_nPatientID)
			return false;
		if(v.m_nProviderID != m_nProviderID)
			return false;
		if(v.m_nStatus != m_nStatus)
			return false;
		if(v.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if(v.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if(v.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if(v.m_nStartDate != m_nStartDate)
			return false;
		if(v.m_nEndDate != m_nEndDate)
			return false;
		if(v.m_nAssignmentType != m_nAssignmentType)
			return false;
		if(v.m_nIsPrimary != m_nIsPrimary)
			return false;
		if(((v.m_strComments != null) && (m_strComments == null)) || ((v.m_strComments == null) && (m_strComments != null)))
			return false;
		if(v.m_strComments != null)
			if(!v.m_strComments.equals(m_strComments))
				return false;

		return true;
	}

	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	/**
	 * The only way back to clean; no setter resets the flag, even when the new value equals the
	 * old one.
	 */
	public void setClean()
	{
		m_bIsDirty = false;
	}

	public int getAssignmentID()
	{
		return m_nAssignmentID;
	}

	public void setAssignmentID(int v)
	{
		m_nAssignmentID = v;
		m_bIsDirty = true;
	}

	/**
	 * Unboxes v, so a null Integer throws NullPointerException before the field or the dirty flag
	 * changes; every Integer overload below behaves the same.
	 */
	public void setAssignmentID(Integer v)
	{
		m_nAssignmentID = v;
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

	/**
	 * Stores the reference as given, null included, with no trimming or length check.
	 */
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

	public int getPatientID()
	{
		return m_nPatientID;
	}

	public void setPatientID(int v)
	{
		m_nPatientID = v;
		m_bIsDirty = true;
	}

	public void setPatientID(Integer v)
	{
		m_nPatientID = v;
		m_bIsDirty = true;
	}

	public int getProviderID()
	{
		return m_nProviderID;
	}

	public void setProviderID(int v)
	{
		m_nProviderID = v;
		m_bIsDirty = true;
	}

	public void setProviderID(Integer v)
	{
		m_nProviderID = v;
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

	public int getStartDate()
	{
		return m_nStartDate;
	}

	public void setStartDate(int v)
	{
		m_nStartDate = v;
		m_bIsDirty = true;
	}

	public void setStartDate(Integer v)
	{
		m_nStartDate = v;
		m_bIsDirty = true;
	}

	public int getEndDate()
	{
		return m_nEndDate;
	}

	public void setEndDate(int v)
	{
		m_nEndDate = v;
		m_bIsDirty = true;
	}

	public void setEndDate(Integer v)
	{
		m_nEndDate = v;
		m_bIsDirty = true;
	}

	public int getAssignmentType()
	{
		return m_nAssignmentType;
	}

	public void setAssignmentType(int v)
	{
		m_nAssignmentType = v;
		m_bIsDirty = true;
	}

	public void setAssignmentType(Integer v)
	{
		m_nAssignmentType = v;
		m_bIsDirty = true;
	}

	public int getIsPrimary()
	{
		return m_nIsPrimary;
	}

	public void setIsPrimary(int v)
	{
		m_nIsPrimary = v;
		m_bIsDirty = true;
	}

	public void setIsPrimary(Integer v)
	{
		m_nIsPrimary = v;
		m_bIsDirty = true;
	}

	public String getComments()
	{
		return m_strComments;
	}

	/**
	 * Like the other string setters, accepts null, which isEqual then treats as different from any
	 * non-null comment.
	 */
	public void setComments(String v)
	{
		m_strComments = v;
		m_bIsDirty = true;
	}
}
