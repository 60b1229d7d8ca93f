/*
 * Holds one implant attribute record as a mutable, serializable bean: ID, history and implant
 * numbers, a status, last-update stamps, an attribute type, and an int, a string and a double
 * payload. Each setter stores its value and raises a private dirty flag that only setClean lowers,
 * so callers can tell whether a record was touched since they last cleaned it. The copy
 * constructor and isEqual work over the same eleven value fields, which the IDX constants number
 * from 0 to 10 in declaration order. Neither of them touches the dirty flag.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImplantAttrib implements Serializable
{
	
	//------------------------------------------------------------------
	//	IsDirty
	//------------------------------------------------------------------
	private boolean m_bIsDirty = false;

	//======================================================================
	//	Members
	//======================================================================
	protected int		m_nAttribID;
	protected int		m_nHistoryID;
	protected int		m_nImplantID;
	/**
	 * New records start with status 1 without being marked dirty; the default constructor sets
	 * nothing else, so the other ints and the double start at 0 and the string at null.
	 */
	protected int		m_nStatus           = 1;
	protected int		m_nUpdatedBy;
	protected int		m_nUpdatedDate;
	protected int		m_nUpdatedTime;
	protected int		m_nAttribType;
	protected int		m_nIntValue;
	/**
	 * LEN_StringValue gives 260 for this field, but setStringValue stores a string of any length,
	 * so a caller that must respect the limit checks it first.
	 */
	protected String	m_strStringValue;
	protected double	m_dDoubleValue;

	//======================================================================
	//	Field attributes
	//======================================================================
	public static final short  LEN_StringValue     = 260;

	//======================================================================
	//	Table attributes
	//======================================================================
	public static final short IDX_AttribID         = 0;
	public static final short IDX_HistoryID        = 1;
	public static final short IDX_ImplantID        = 2;
	public static final short IDX_Status           = 3;
	public static final short IDX_UpdatedBy        = 4;
	public static final short IDX_UpdatedDate      = 5;
	public static final short IDX_UpdatedTime      = 6;
	public static final short IDX_AttribType       = 7;
	public static final short IDX_IntValue         = 8;
	public static final short IDX_StringValue      = 9;
	public static final short IDX_DoubleValue      = 10;

	/**
	 * One past the highest index, 10 + 1 = 11, so it also counts the value fields; the dirty flag
	 * has no index.
	 */
	public static final short NUM_FIELDS           = 11;

	//======================================================================
	//	Constructors
	//======================================================================
	public ImplantAttrib() {}

	/**
	 * Copies every value field but not the dirty flag, so the copy starts clean even when rec is
	 * dirty; a null rec throws NullPointerException on the first read.
	 */
	public ImplantAttrib(ImplantAttrib rec)
	{
		m_nAttribID = rec.m_nAttribID;
		m_nHistoryID = rec.m_nHistoryID;
		m_nImplantID = rec.m_nImplantID;
		m_nStatus = rec.m_nStatus;
		m_nUpdatedBy = rec.m_nUpdatedBy;
		m_nUpdatedDate = rec.m_nUpdatedDate;
		m_nUpdatedTime = rec.m_nUpdatedTime;
		m_nAttribType = rec.m_nAttribType;
		m_nIntValue = rec.m_nIntValue;
		// A null string stays null; otherwise the copy gets its own String object with the same
		// characters.
		if (rec.m_strStringValue != null)
			m_strStringValue = new String(rec.m_strStringValue);
		m_dDoubleValue = rec.m_dDoubleValue;
	}

	//======================================================================
	//	isEqual
	//	Compares all of the record's attributes
	//======================================================================
	public boolean isEqual(ImplantAttrib rec)
	{
		// A null rec throws NullPointerException here. Fields are checked in declaration order,
		// and the first mismatch returns false; the dirty flag is never compared, so a dirty
		// record can equal a clean one.
		if (rec.m_nAttribID != m_nAttribID)
			return false;
		if (rec.m_nHistoryID != m_nHistoryID)
			return false;
		if (rec.m_nImplantID != m_nImplantID)
			return false;
		if (rec.m_nStatus != m_nStatus)
			return false;
		if (rec.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if (rec.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (rec.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if (rec.m_nAttribType != m_nAttribType)
			return false;
		if (rec.m_nIntValue != m_nIntValue)
			return false;
		// Two nulls match, null against non-null does not, and two non-null strings match only by
		// equals; for example, rec "ab" against this "ab" passes, while rec null against this "ab"
		// fails on the second clause.
		if ((rec.m_strStringValue != null && m_strStringValue == null) ||
			(rec.m_strStringValue == null && m_strStringValue != null) ||
			(rec.m_strStringValue != null && !rec.m_strStringValue.equals(m_strStringValue)))
			return false;
		// Compared with !=, so 0.0 and -0.0 count as equal, while a NaN value makes the record
		// unequal even to itself.
		if (rec.m_dDoubleValue != m_dDoubleValue)
			return false;

		return true;

	}

	//======================================================================
	//	isDirty
	//======================================================================
	public boolean isDirty()
	{
		// Stays true after any setter call until setClean, even when the call stored the value
		// already held: setStatus(1) on a new record makes it dirty though it still isEqual a
		// fresh one.
		return m_bIsDirty;
	}

	//======================================================================
	//	setClean
	//======================================================================
	public void setClean()
	{
		// Lowers only the flag without touching any value; no method in this class calls it.
		m_bIsDirty = false;
	}

	//======================================================================
	//	AttribID
	//======================================================================
	public int getAttribID()
	{
		return m_nAttribID;
	}

	public void setAttribID(int nAttribID)
	{
		m_nAttribID = nAttribID;
		m_bIsDirty = true;
	}

	/**
	 * The Integer overloads unbox their argument, so passing null throws NullPointerException
	 * before anything is stored or the flag is raised.
	 */
	public void setAttribID(Integer nAttribID)
	{
		m_nAttribID = nAttribID;
		m_bIsDirty = true;
	}


	//======================================================================
	//	HistoryID
	//======================================================================
	public int getHistoryID()
	{
		return m_nHistoryID;
	}

	public void setHistoryID(int nHistoryID)
	{
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public void setHistoryID(Integer nHistoryID)
	{
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}


	//======================================================================
	//	ImplantID
	//======================================================================
	public int getImplantID()
	{
		return m_nImplantID;
	}

	public void setImplantID(int nImplantID)
	{
		m_nImplantID = nImplantID;
		m_bIsDirty = true;
	}

	public void setImplantID(Integer nImplantID)
	{
		m_nImplantID = nImplantID;
		m_bIsDirty = true;
	}


	//======================================================================
	//	Status
	//======================================================================
	public int getStatus()
	{
		return m_nStatus;
	}

	public void setStatus(int nStatus)
	{
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public void setStatus(Integer nStatus)
	{
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}


	//======================================================================
	//	UpdatedBy
	//======================================================================
	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public void setUpdatedBy(Integer nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}


	//======================================================================
	//	UpdatedDate
	//======================================================================
	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nUpdatedDate)
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	public void setUpdatedDate(Integer nUpdatedDate)
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}


	//======================================================================
	//	UpdatedTime
	//======================================================================
	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nUpdatedTime)
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public void setUpdatedTime(Integer nUpdatedTime)
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}


	//======================================================================
	//	AttribType
	//======================================================================
	public int getAttribType()
	{
		return m_nAttribType;
	}

	public void setAttribType(int nAttribType)
	{
		m_nAttribType = nAttribType;
		m_bIsDirty = true;
	}

	public void setAttribType(Integer nAttribType)
	{
		m_nAttribType = nAttribType;
		m_bIsDirty = true;
	}


	//======================================================================
	//	IntValue
	//======================================================================
	public int getIntValue()
	{
		return m_nIntValue;
	}

	public void setIntValue(int nIntValue)
	{
		m_nIntValue = nIntValue;
		m_bIsDirty = true;
	}

	public void setIntValue(Integer nIntValue)
	{
		m_nIntValue = nIntValue;
		m_bIsDirty = true;
	}


	//======================================================================
	//	StringValue
	//======================================================================
	public String getStringValue()
	{
		// Returns the stored reference as is, which is null when no string was ever set or copied.
		return m_strStringValue;
	}

	public void setStringValue(String strStringValue)
	{
		m_strStringValue = strStringValue;
		m_bIsDirty = true;
	}


	//======================================================================
	//	DoubleValue
	//======================================================================
	public double getDoubleValue()
	{
		return m_dDoubleValue;
	}

	public void setDoubleValue(double dDoubleValue)
	{
		m_dDoubleValue = dDoubleValue;
		m_bIsDirty = true;
	}

}
