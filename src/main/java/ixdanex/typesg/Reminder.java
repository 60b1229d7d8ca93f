/*
 * Holds one reminder record as five int fields, with a copy constructor, an ordered equality
 * check, and int and Integer setters that set a dirty flag. Only setClean clears the flag, and the
 * flag is neither copied nor compared. The IDX_ constants number the fields from 0 in declaration
 * order, and NUM_FIELDS gives the count.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Reminder implements Serializable
{
	protected int	m_nReminderID;
	protected int	m_nResourceID;
	protected int	m_nAppointmentID;
	protected int	m_nMedia;
	protected int	m_nWhenDate;

	public Reminder()
	{
	}

	/**
	 * The copy's dirty flag stays false whatever Old's flag is.
	 */
	public Reminder(Reminder Old)
	{
		m_nReminderID = Old.m_nReminderID;
		m_nResourceID = Old.m_nResourceID;
		m_nAppointmentID = Old.m_nAppointmentID;
		m_nMedia = Old.m_nMedia;
		m_nWhenDate = Old.m_nWhenDate;
	}

	/**
	 * Checks each field in declaration order, stopping at the first difference; Other must not be
	 * null.
	 */
	public boolean isEqual(Reminder Other)
	{
		if (Other.m_nReminderID != m_nReminderID)
			return false;
		if (Other.m_nResourceID != m_nResourceID)
			return false;
		if (Other.m_nAppointmentID != m_nAppointmentID)
			return false;
		if (Other.m_nMedia != m_nMedia)
			return false;
		if (Other.m_nWhenDate != m_nWhenDate)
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

	public void setClean()
	{
		m_bIsDirty = false;
	}

	//
	// Get/Set methods
	//

	public int getReminderID()
	{
		return m_nReminderID;
	}

	public void setReminderID(int nReminderID)
	{
		m_nReminderID = nReminderID;
		m_bIsDirty = true;
	}

	/**
	 * The Integer overloads unbox their argument, so passing null throws NullPointerException
	 * before the flag is set.
	 */
	public void setReminderID(Integer nReminderID)
	{
		m_nReminderID = nReminderID;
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

	public int getMedia()
	{
		return m_nMedia;
	}

	public void setMedia(int nMedia)
	{
		m_nMedia = nMedia;
		m_bIsDirty = true;
	}

	public void setMedia(Integer nMedia)
	{
		m_nMedia = nMedia;
		m_bIsDirty = true;
	}

	public int getWhenDate()
	{
		return m_nWhenDate;
	}

	/**
	 * Marks the record dirty even when the new value equals the old one, because no comparison is
	 * made.
	 */
	public void setWhenDate(int nWhenDate)
	{
		m_nWhenDate = nWhenDate;
		m_bIsDirty = true;
	}

	public void setWhenDate(Integer nWhenDate)
	{
		m_nWhenDate = nWhenDate;
		m_bIsDirty = true;
	}

	//
	// Constant Definitions
	//

	public final static short IDX_ReminderID		=  0;
	public final static short IDX_ResourceID		=  1;
	public final static short IDX_AppointmentID		=  2;
	public final static short IDX_Media				=  3;
	public final static short IDX_WhenDate			=  4;

	/**
	 * One past IDX_WhenDate, matching the five declared fields.
	 */
	public final static short NUM_FIELDS			=  5;
}
