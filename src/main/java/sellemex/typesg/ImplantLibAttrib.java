/*
 * Holds one attribute record as eleven typed data fields plus a private dirty flag. Every setter
 * raises the flag, and only setClean clears it again; a fresh object, including one built by the
 * copy constructor, starts clean. Callers can clone a record with the copy constructor and compare
 * two records field by field with isEqual. The IDX constants number the data fields 0 to 10 in the
 * order they are declared, and NUM_FIELDS gives their count, so code that addresses fields by
 * index depends on that order staying as declared.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImplantLibAttrib
	implements Serializable
	{
	// ----------------- TABLE DATA FIELDS ------------------
    // ---- dirty flag ----
    private boolean						m_bIsDirty			= false;
    // ---- data fields ----
    protected int						m_nAttribID;
    protected int						m_nHistoryID;
    protected int						m_nImplantLibExternalID;
    /**
     * Starts at 1 rather than 0, so a default-built record carries status 1 until setStatus
     * changes it; the copy constructor takes the source's value instead.
     */
    protected int						m_nStatus			= 1;
    protected int						m_nUpdatedBy;
    protected int						m_nUpdatedDate;
    protected int						m_nUpdatedTime;
    protected int						m_nAttribType;
    protected int						m_nIntValue;
    /**
     * Defaults to null and may be set back to null, which is why isEqual and the copy constructor
     * both test for null before touching it.
     */
    protected String					m_strStringValue;
    protected double					m_dDoubleValue;
	// ----------------- STATIC DATA ------------------

	public static final short			LEN_StringValue					= 260;
	
	// ----------------- FIELD INDICES ------------------
	public static final short			IDX_AttribID					= 0;
	public static final short			IDX_HistoryID					= 1;
	public static final short			IDX_ImplantLibExternalID		= 2;
	public static final short			IDX_Status						= 3;
	public static final short			IDX_UpdatedBy					= 4;
	public static final short			IDX_UpdatedDate					= 5;
	public static final short			IDX_UpdatedTime					= 6;
	public static final short			IDX_AttribType					= 7;
	public static final short			IDX_IntValue					= 8;
	public static final short			IDX_StringValue					= 9;
	public static final short			IDX_DoubleValue					= 10;
	/**
	 * Equals the number of data fields, one more than the highest index 10; a new data field needs
	 * its own index and a higher count here.
	 */
	public static final short			NUM_FIELDS						= 11;

	public ImplantLibAttrib() {
	}

	/**
	 * Copies every data field but not the dirty flag, so the new object starts clean even when obj
	 * is dirty. A non-null string is copied into a new String instance, and a null one leaves this
	 * field null. A null obj throws NullPointerException at the first field read.
	 */
	public ImplantLibAttrib(ImplantLibAttrib obj) {
		m_nAttribID =				obj.m_nAttribID;
		m_nHistoryID =				obj.m_nHistoryID;
		m_nImplantLibExternalID =	obj.m_nImplantLibExternalID;
		m_nStatus =					obj.m_nStatus;
		m_nUpdatedBy =				obj.m_nUpdatedBy;
		m_nUpdatedDate =			obj.m_nUpdatedDate;
		m_nUpdatedTime =			obj.m_nUpdatedTime;
		m_nAttribType =				obj.m_nAttribType;
		m_nIntValue =				obj.m_nIntValue;
		if (obj.m_strStringValue != null)
			m_strStringValue = new String(obj.m_strStringValue);
		m_dDoubleValue =			obj.m_dDoubleValue;
	}

	/**
	 * Compares the fields in declaration order and returns false at the first mismatch. The dirty
	 * flag is ignored, so an edited record and a clean one holding the same values compare equal.
	 * A null obj throws NullPointerException.
	 */
	public boolean isEqual(ImplantLibAttrib obj) {
		if (obj.m_nAttribID !=				m_nAttribID)				return false;
		if (obj.m_nHistoryID !=				m_nHistoryID)				return false;
		if (obj.m_nImplantLibExternalID !=	m_nImplantLibExternalID)	return false;
		if (obj.m_nStatus !=				m_nStatus)					return false;
		if (obj.m_nUpdatedBy !=				m_nUpdatedBy)				return false;
		if (obj.m_nUpdatedDate !=			m_nUpdatedDate)				return false;
		if (obj.m_nUpdatedTime !=			m_nUpdatedTime)				return false;
		if (obj.m_nAttribType !=			m_nAttribType)				return false;
		if (obj.m_nIntValue !=				m_nIntValue)				return false;
		// test null/non-null
		if (obj.m_strStringValue != null && m_strStringValue == null ||
			obj.m_strStringValue == null && m_strStringValue != null)
			return false;

		// Reached only when both strings are null or both are non-null, so checking obj's side
		// alone is enough to guard the equals call; two nulls count as equal.
		if (obj.m_strStringValue != null && obj.m_strStringValue.equals(m_strStringValue) == false)
			return false;
		// Primitive != means a NaN in either record never matches, not even against itself, while
		// 0.0 and -0.0 compare equal.
		if (obj.m_dDoubleValue !=			m_dDoubleValue)				return false;
		return true;
	}


	/**
	 * True after any setter call since construction or the last setClean, even if the value
	 * written equals the one already held.
	 */
	public boolean isDirty()										{ return m_bIsDirty; }
	public void setClean()											{ m_bIsDirty = false; }

	public int getAttribID()										{ return m_nAttribID; }
	public void setAttribID(int nAttribID)							{ m_nAttribID = nAttribID; m_bIsDirty = true; }
	/**
	 * Unboxes the Integer; a null argument throws NullPointerException before the assignment runs,
	 * leaving both the field and the dirty flag unchanged. Every Integer overload below behaves
	 * the same way.
	 */
	public void setAttribID(Integer nAttribID)						{ m_nAttribID = nAttribID; m_bIsDirty = true; }

	public int getHistoryID()										{ return m_nHistoryID; }
	public void setHistoryID(int nHistoryID)						{ m_nHistoryID = nHistoryID; m_bIsDirty = true; }
	public void setHistoryID(Integer nHistoryID)					{ m_nHistoryID = nHistoryID; m_bIsDirty = true; }

	public int getImplantLibExternalID()							{ return m_nImplantLibExternalID; }
	public void setImplantLibExternalID(int nImplantLibExternalID)	{ m_nImplantLibExternalID = nImplantLibExternalID; m_bIsDirty = true; }
	public void setImplantLibExternalID(Integer nImplantLibExternalID)	{ m_nImplantLibExternalID = nImplantLibExternalID; m_bIsDirty = true; }

	public int getStatus()											{ return m_nStatus; }
	public void setStatus(int nStatus)								{ m_nStatus = nStatus; m_bIsDirty = true; }
	public void setStatus(Integer nStatus)							{ m_nStatus = nStatus; m_bIsDirty = true; }

	public int getUpdatedBy()										{ return m_nUpdatedBy; }
	public void setUpdatedBy(int nUpdatedBy)						{ m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true; }
	public void setUpdatedBy(Integer nUpdatedBy)					{ m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true; }

	public int getUpdatedDate()										{ return m_nUpdatedDate; }
	public void setUpdatedDate(int nUpdatedDate)					{ m_nUpdatedDate = nUpdatedDate; m_bIsDirty = true; }
	public void setUpdatedDate(Integer nUpdatedDate)				{ m_nUpdatedDate = nUpdatedDate; m_bIsDirty = true; }

	public int getUpdatedTime()										{ return m_nUpdatedTime; }
	public void setUpdatedTime(int nUpdatedTime)					{ m_nUpdatedTime = nUpdatedTime; m_bIsDirty = true; }
	public void setUpdatedTime(Integer nUpdatedTime)				{ m_nUpdatedTime = nUpdatedTime; m_bIsDirty = true; }

	public int getAttribType()										{ return m_nAttribType; }
	public void setAttribType(int nAttribType)						{ m_nAttribType = nAttribType; m_bIsDirty = true; }
	public void setAttribType(Integer nAttribType)					{ m_nAttribType = nAttribType; m_bIsDirty = true; }

	public int getIntValue()										{ return m_nIntValue; }
	public void setIntValue(int nIntValue)							{ m_nIntValue = nIntValue; m_bIsDirty = true; }
	public void setIntValue(Integer nIntValue)						{ m_nIntValue = nIntValue; m_bIsDirty = true; }

	public String getStringValue()									{ return m_strStringValue; }
	/**
	 * Stores the reference as given, null included, whereas the copy constructor makes a new
	 * String.
	 */
	public void setStringValue(String strStringValue)				{ m_strStringValue = strStringValue; m_bIsDirty = true; }

	public double getDoubleValue()									{ return m_dDoubleValue; }
	public void setDoubleValue(double dDoubleValue)					{ m_dDoubleValue = dDoubleValue; m_bIsDirty = true; }

}
