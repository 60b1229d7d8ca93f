/*
 * Holds one serializable diagnostic record of nine values with a dirty flag: event, device, person
 * and entry ids, an event type, a date, a time, a diagnostic code and a status. Each setter stores
 * its value and raises the flag; setClean lowers it and isDirty reads it. The copy constructor and
 * isEqual both cover the nine values and skip the flag, so a copy starts clean and equality
 * ignores whether either side was changed. The IDX constants number the nine values 0 to 8 in
 * declaration order.
 */
package solmetra.typesg;

import java.io.Serializable;

import garrerex.DentalUnitEvent;

public class DiagnosticEvent
	implements Serializable
{

	/**
	 * Sets the event type to DentalUnitEvent.Types.NOTHING so a fresh record does not hold a null
	 * type. The int values start at 0, status starts at 1, and the dirty flag starts false.
	 */
	public DiagnosticEvent()
	{
        m_nEventType = DentalUnitEvent.Types.NOTHING;
	}

	/**
	 * Copies the nine values from entry, which must not be null. The event type reference is
	 * assigned, so both records refer to the same object, and the dirty flag stays false.
	 */
	public DiagnosticEvent(DiagnosticEvent entry)
	{
        m_nEventID = entry.m_nEventID;
        m_nDeviceID = entry.m_nDeviceID;
        m_nEventType = entry.m_nEventType;
        m_nEventDate = entry.m_nEventDate;
        m_nEventTime = entry.m_nEventTime;
        m_nDiagnosticCode = entry.m_nDiagnosticCode;
        m_nPersonID = entry.m_nPersonID;
        m_nEntryID = entry.m_nEntryID;
        m_nStatus = entry.m_nStatus;

    }

    /**
     * Compares all nine values in declaration order and stops at the first difference. The event
     * type is compared with !=, which is by reference, so two types count as equal only when they
     * are the same object. A null entry throws NullPointerException.
     */
    public boolean isEqual(DiagnosticEvent entry)
    {
        if (entry.m_nEventID != m_nEventID)
        {
            return false;
        }
        if (entry.m_nDeviceID != m_nDeviceID)
        {
            return false;
        }
        if (entry.m_nEventType != m_nEventType)
        {
            return false;
        }
        if (entry.m_nEventDate != m_nEventDate)
        {
            return false;
        }
        if (entry.m_nEventTime != m_nEventTime)
        {
            return false;
        }
        if (entry.m_nDiagnosticCode != m_nDiagnosticCode)
        {
            return false;
        }
        if (entry.m_nPersonID != m_nPersonID)
        {
            return false;
        }
        if (entry.m_nEntryID != m_nEntryID)
        {
            return false;
        }
        if (entry.m_nStatus != m_nStatus)
        {
            return false;
        }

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

	
	
//	 ----------------------------------------
//	| EventID
// -----------------------------------------
	public int getEventID()
	{
		return m_nEventID;
	}
	
	public void setEventID(int nEventID)
	{
		m_nEventID = nEventID;
        m_bIsDirty = true;
	}
	
	/**
	 * Unboxes the Integer, so a null argument throws NullPointerException and leaves the record
	 * unchanged, dirty flag included.
	 */
	public void setEventID(Integer nEventID)
	{
		m_nEventID = nEventID;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| DeviceID
// -----------------------------------------
	public int getDeviceID()
	{
		return m_nDeviceID;
	}
	
	public void setDeviceID(int nDeviceID)
	{
		m_nDeviceID = nDeviceID;
        m_bIsDirty = true;
	}
	
	public void setDeviceID(Integer nDeviceID)
	{
		m_nDeviceID = nDeviceID;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| EventType
// -----------------------------------------
	public DentalUnitEvent.Types getEventType()
	{
		return m_nEventType;
	}
	
	/**
	 * Accepts null, unlike the constructor's default. isEqual still works with a null type because
	 * it compares references and calls no method on the type.
	 */
	public void setEventType(DentalUnitEvent.Types nEventType)
	{
		m_nEventType = nEventType;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| EventDate
// -----------------------------------------
	public int getEventDate()
	{
		return m_nEventDate;
	}
	
	public void setEventDate(int nEventDate)
	{
		m_nEventDate = nEventDate;
        m_bIsDirty = true;
	}
	
	public void setEventDate(Integer nEventDate)
	{
		m_nEventDate = nEventDate;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| EventTime
// -----------------------------------------
	public int getEventTime()
	{
		return m_nEventTime;
	}
	
	public void setEventTime(int nEventTime)
	{
		m_nEventTime = nEventTime;
        m_bIsDirty = true;
	}
	
	public void setEventTime(Integer nEventTime)
	{
		m_nEventTime = nEventTime;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| DiagnosticCode
// -----------------------------------------
	public int getDiagnosticCode()
	{
		return m_nDiagnosticCode;
	}
	
	public void setDiagnosticCode(int nDiagnosticCode)
	{
		m_nDiagnosticCode = nDiagnosticCode;
        m_bIsDirty = true;
	}
	
	public void setDiagnosticCode(Integer nDiagnosticCode)
	{
		m_nDiagnosticCode = nDiagnosticCode;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| PersonID
// -----------------------------------------
	public int getPersonID()
	{
		return m_nPersonID;
	}
	
	public void setPersonID(int nPersonID)
	{
		m_nPersonID = nPersonID;
        m_bIsDirty = true;
	}
	
	public void setPersonID(Integer nPersonID)
	{
		m_nPersonID = nPersonID;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| EntryID
// -----------------------------------------
	public int getEntryID()
	{
		return m_nEntryID;
	}
	
	public void setEntryID(int nEntryID)
	{
		m_nEntryID = nEntryID;
        m_bIsDirty = true;
	}
	
	public void setEntryID(Integer nEntryID)
	{
		m_nEntryID = nEntryID;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| Status
// -----------------------------------------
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
	

	protected int m_nEventID;
	protected int m_nDeviceID;
	protected DentalUnitEvent.Types m_nEventType;
	protected int m_nEventDate;
	protected int m_nEventTime;
	protected int m_nDiagnosticCode;
	protected int m_nPersonID;
	protected int m_nEntryID;
	/**
	 * Status starts at 1, and the copy constructor carries it over along with the other values.
	 */
	protected int m_nStatus = 1;
	
	/**
	 * Positions 0 to 8 follow the field declaration order, and NUM_FIELDS gives the count of 9.
	 */
	public static final short IDX_EventID = 0;
	public static final short IDX_DeviceID = 1;
	public static final short IDX_EventType = 2;
	public static final short IDX_EventDate = 3;
	public static final short IDX_EventTime = 4;
	public static final short IDX_DiagnosticCode = 5;
	public static final short IDX_PersonID = 6;
	public static final short IDX_EntryID = 7;
	public static final short IDX_Status = 8;
	public static final short NUM_FIELDS = 9;

	private boolean m_bIsDirty = false;

	/**
	 * Fixed serialization version: a serialized record can be read back only by a class declaring
	 * the same value, so changing it stops older serialized records from being read.
	 */
	private static final long serialVersionUID = 6687902260695039817L;
}
