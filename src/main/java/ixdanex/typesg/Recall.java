/*
 * Holds one recall record as eight int fields, with a copy constructor, a field-by-field
 * comparison, and getters and setters. Every setter, in both its int and Integer overloads, stores
 * the value and raises a dirty flag that only setClean lowers. Callers can therefore tell whether
 * anything was set since the last setClean call. The IDX_ constants give each field a zero-based
 * position in declaration order, and NUM_FIELDS is their count.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Recall implements Serializable
{
	protected int	m_nRecallID;
	protected int	m_nResourceID;
	protected int	m_nDueDate;
	protected int	m_nStatus;
	protected int	m_nUpdatedBy;
	protected int	m_nUpdatedDate;
	protected int	m_nUpdatedTime;
	protected int	m_nAppointmentID;

	public Recall()
	{
		// Status starts at 1 while every other field starts at 0, and this assignment does not
		// mark the object dirty.
		m_nStatus = 1;
	}

	/**
	 * Copies all eight fields but not the dirty flag, so the copy starts clean even if Old was
	 * dirty; Old must not be null.
	 */
	public Recall(Recall Old)
	{
		m_nRecallID = Old.m_nRecallID;
		m_nResourceID = Old.m_nResourceID;
		m_nDueDate = Old.m_nDueDate;
		m_nStatus = Old.m_nStatus;
		m_nUpdatedBy = Old.m_nUpdatedBy;
		m_nUpdatedDate = Old.m_nUpdatedDate;
		m_nUpdatedTime = Old.m_nUpdatedTime;
		m_nAppointmentID = Old.m_nAppointmentID;
	}

	/**
	 * Compares the fields in declaration order and returns false at the first mismatch. The dirty
	 * flag takes no part, so a dirty record and a clean record with the same values compare equal.
	 */
	public boolean isEqual(Recall Other)
	{
		if (Other.m_nRecallID != m_nRecallID)
			return false;
		if (Other.m_nResourceID != m_nResourceID)
			return false;
		if (Other.m_nDueDate != m_nDueDate)
			return false;
		if (Other.m_nStatus != m_nStatus)
			return false;
		if (Other.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if (Other.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (Other.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if (Other.m_nAppointmentID != m_nAppointmentID)
			return false;
		return true;
	}

	//
	// Members dealing with the dirty state
	//

	private boolean m_bIsDirty = false;

	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	/**
	 * Call this once the current values are the baseline; any later setter call sets the flag
	 * again.
	 */
	public void setClean()
	{
		m_bIsDirty = false;
	}

	//
	// Get/Set methods
	//

	public int getRecallID()
	{
		return m_nRecallID;
	}

	public void setRecallID(int nRecallID)
	{
		m_nRecallID = nRecallID;
		m_bIsDirty = true;
	}

	/**
	 * The argument is unboxed, so a null Integer throws NullPointerException before the field or
	 * the flag changes.
	 */
	public void setRecallID(Integer nRecallID)
	{
		m_nRecallID = nRecallID;
		m_bIsDirty = true;
	}

	public int getResourceID()
	{
		return m_nResourceID;
	}

	public void setResourceID(int nResourceID)
	{
		m_nResourceID = nResourceID;
		m_bIsDirty = true;
	}

	public void setResourceID(Integer nResourceID)
	{
		m_nResourceID = nResourceID;
		m_bIsDirty = true;
	}

	public int getDueDate()
	{
		return m_nDueDate;
	}

	public void setDueDate(int nDueDate)
	{
		m_nDueDate = nDueDate;
		m_bIsDirty = true;
	}

	public void setDueDate(Integer nDueDate)
	{
		m_nDueDate = nDueDate;
		m_bIsDirty = true;
	}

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

	public int getAppointmentID()
	{
		return m_nAppointmentID;
	}

	public void setAppointmentID(int nAppointmentID)
	{
		m_nAppointmentID = nAppointmentID;
		m_bIsDirty = true;
	}

	public void setAppointmentID(Integer nAppointmentID)
	{
		m_nAppointmentID = nAppointmentID;
		m_bIsDirty = true;
	}

	//
	// Constant Definitions
	//

	public final static short IDX_RecallID		=  0;
	public final static short IDX_ResourceID	=  1;
	public final static short IDX_DueDate		=  2;
	public final static short IDX_Status		=  3;
	public final static short IDX_UpdatedBy		=  4;
	public final static short IDX_UpdatedDate	=  5;
	public final static short IDX_UpdatedTime	=  6;
	public final static short IDX_AppointmentID	=  7;

	/**
	 * Equals the highest IDX_ value plus one, so adding a field means updating both.
	 */
	public final static short NUM_FIELDS		=  8;
}
