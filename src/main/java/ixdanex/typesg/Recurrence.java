/*
 * Holds one recurrence record as six int fields, with a copy constructor, an ordered field
 * comparison, and paired int and Integer setters. Each setter marks the object dirty until
 * setClean is called. The no-argument constructor leaves every field at 0 and the flag false. The
 * IDX_ constants index the fields from 0 in declaration order, and NUM_FIELDS is six.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Recurrence implements Serializable
{
	protected int	m_nRecurrenceID;
	protected int	m_nUnitRule;
	protected int	m_nEvery;
	protected int	m_nWeekdays;
	protected int	m_nStartDate;
	protected int	m_nEndDate;

	public Recurrence()
	{
	}

	/**
	 * Copies the six fields only, so the new object starts clean whatever Old's flag is.
	 */
	public Recurrence(Recurrence Old)
	{
		m_nRecurrenceID = Old.m_nRecurrenceID;
		m_nUnitRule = Old.m_nUnitRule;
		m_nEvery = Old.m_nEvery;
		m_nWeekdays = Old.m_nWeekdays;
		m_nStartDate = Old.m_nStartDate;
		m_nEndDate = Old.m_nEndDate;
	}

	/**
	 * Checks the fields in declaration order and returns false at the first difference; the dirty
	 * flag is ignored.
	 */
	public boolean isEqual(Recurrence Other)
	{
		if (Other.m_nRecurrenceID != m_nRecurrenceID)
			return false;
		if (Other.m_nUnitRule != m_nUnitRule)
			return false;
		if (Other.m_nEvery != m_nEvery)
			return false;
		if (Other.m_nWeekdays != m_nWeekdays)
			return false;
		if (Other.m_nStartDate != m_nStartDate)
			return false;
		if (Other.m_nEndDate != m_nEndDate)
			return false;
		return true;
	}

	//
	// Members dealing with the dirty state
	//

	private boolean m_bIsDirty = false;

	/**
	 * Returns true once any setter has run since construction or the last setClean call, even if
	 * that setter stored the value already held.
	 */
	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	public void setClean()
	{
		m_bIsDirty = false;
	}

	//
	// Get/Set methods
	//

	public int getRecurrenceID()
	{
		return m_nRecurrenceID;
	}

	public void setRecurrenceID(int nRecurrenceID)
	{
		m_nRecurrenceID = nRecurrenceID;
		m_bIsDirty = true;
	}

	/**
	 * A null argument throws NullPointerException on unboxing, which leaves both the field and the
	 * flag unchanged.
	 */
	public void setRecurrenceID(Integer nRecurrenceID)
	{
		m_nRecurrenceID = nRecurrenceID;
		m_bIsDirty = true;
	}

	public int getUnitRule()
	{
		return m_nUnitRule;
	}

	public void setUnitRule(int nUnitRule)
	{
		m_nUnitRule = nUnitRule;
		m_bIsDirty = true;
	}

	public void setUnitRule(Integer nUnitRule)
	{
		m_nUnitRule = nUnitRule;
		m_bIsDirty = true;
	}

	public int getEvery()
	{
		return m_nEvery;
	}

	public void setEvery(int nEvery)
	{
		m_nEvery = nEvery;
		m_bIsDirty = true;
	}

	public void setEvery(Integer nEvery)
	{
		m_nEvery = nEvery;
		m_bIsDirty = true;
	}

	public int getWeekdays()
	{
		return m_nWeekdays;
	}

	public void setWeekdays(int nWeekdays)
	{
		m_nWeekdays = nWeekdays;
		m_bIsDirty = true;
	}

	public void setWeekdays(Integer nWeekdays)
	{
		m_nWeekdays = nWeekdays;
		m_bIsDirty = true;
	}

	public int getStartDate()
	{
		return m_nStartDate;
	}

	public void setStartDate(int nStartDate)
	{
		m_nStartDate = nStartDate;
		m_bIsDirty = true;
	}

	public void setStartDate(Integer nStartDate)
	{
		m_nStartDate = nStartDate;
		m_bIsDirty = true;
	}

	public int getEndDate()
	{
		return m_nEndDate;
	}

	public void setEndDate(int nEndDate)
	{
		m_nEndDate = nEndDate;
		m_bIsDirty = true;
	}

	public void setEndDate(Integer nEndDate)
	{
		m_nEndDate = nEndDate;
		m_bIsDirty = true;
	}

	//
	// Constant Definitions
	//

	public final static short IDX_RecurrenceID	=  0;
	public final static short IDX_UnitRule		=  1;
	public final static short IDX_Every			=  2;
	public final static short IDX_Weekdays		=  3;
	public final static short IDX_StartDate		=  4;
	public final static short IDX_EndDate		=  5;

	/**
	 * Count of the IDX_ entries, one past IDX_EndDate.
	 */
	public final static short NUM_FIELDS		=  6;
}
