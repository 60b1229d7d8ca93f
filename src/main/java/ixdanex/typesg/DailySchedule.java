/*
 * Holds one schedule record of thirteen int fields (schedule, resource, clinic and history IDs,
 * status, update stamps, a day, start and end times, a type and a recurrence ID) plus a flag
 * noting whether any field was changed through a setter. Both constructors start clean with status
 * 1. Each setter stores its value and raises the flag, and setClean lowers it, so callers can
 * edit, check isDirty, and reset once the changes are handled. isEqual compares all thirteen
 * fields and ignores the flag.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class DailySchedule
        implements Serializable
{
    /**
     * Raised by every setter and cleared only by the constructors and setClean; not transient, so
     * a serialized copy keeps its dirty state.
     */
    private boolean m_bIsDirty;
    /**
     * Protected fields let a subclass write values directly, bypassing the setters and so leaving
     * the dirty flag unchanged.
     */
    protected int m_nScheduleID;
    protected int m_nResourceID;
    protected int m_nClinicID;
    protected int m_nHistoryID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nDay;
    protected int m_nStartTime;
    protected int m_nEndTime;
    protected int m_nType;
    protected int m_nRecurrenceID;
    /**
     * Indexes run 0 to 12 in declaration order and NUM_FIELDS is 13, one past the last index; a
     * new field needs both a new index and a larger count.
     */
    public static final short IDX_ScheduleID = 0;
    public static final short IDX_ResourceID = 1;
    public static final short IDX_ClinicID = 2;
    public static final short IDX_HistoryID = 3;
    public static final short IDX_Status = 4;
    public static final short IDX_UpdatedBy = 5;
    public static final short IDX_UpdatedDate = 6;
    public static final short IDX_UpdatedTime = 7;
    public static final short IDX_Day = 8;
    public static final short IDX_StartTime = 9;
    public static final short IDX_EndTime = 10;
    public static final short IDX_Type = 11;
    public static final short IDX_RecurrenceID = 12;
    public static final short NUM_FIELDS = 13;

    /**
     * Every field other than status starts at the int default of 0, and the object starts clean.
     */
    public DailySchedule()
    {
        m_bIsDirty = false;
        m_nStatus = 1;
    }

    /**
     * Copies all thirteen data fields, but the copy is clean even when the source is dirty,
     * because the flag is set here rather than copied. The status of 1 assigned first is
     * overwritten by the source's status. A null source throws NullPointerException.
     */
    public DailySchedule(DailySchedule DailyScheduleObj)
    {
        m_bIsDirty = false;
        m_nStatus = 1;
        m_nScheduleID = DailyScheduleObj.m_nScheduleID;
        m_nResourceID = DailyScheduleObj.m_nResourceID;
        m_nClinicID = DailyScheduleObj.m_nClinicID;
        m_nHistoryID = DailyScheduleObj.m_nHistoryID;
        m_nStatus = DailyScheduleObj.m_nStatus;
        m_nUpdatedBy = DailyScheduleObj.m_nUpdatedBy;
        m_nUpdatedDate = DailyScheduleObj.m_nUpdatedDate;
        m_nUpdatedTime = DailyScheduleObj.m_nUpdatedTime;
        m_nDay = DailyScheduleObj.m_nDay;
        m_nStartTime = DailyScheduleObj.m_nStartTime;
        m_nEndTime = DailyScheduleObj.m_nEndTime;
        m_nType = DailyScheduleObj.m_nType;
        m_nRecurrenceID = DailyScheduleObj.m_nRecurrenceID;
    }

    /**
     * Stops at the first field that differs, in declaration order, so two schedules with equal
     * times but different UpdatedBy values compare unequal. The dirty flag plays no part. Being
     * separate from equals, it is not used by collections; a null argument throws
     * NullPointerException.
     */
    public boolean isEqual(DailySchedule DailyScheduleObj)
    {
        if(DailyScheduleObj.m_nScheduleID != m_nScheduleID)
            return false;
        if(DailyScheduleObj.m_nResourceID != m_nResourceID)
            return false;
        if(DailyScheduleObj.m_nClinicID != m_nClinicID)
            return false;
        if(DailyScheduleObj.m_nHistoryID != m_nHistoryID)
            return false;
        if(DailyScheduleObj.m_nStatus != m_nStatus)
            return false;
        if(DailyScheduleObj.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if(DailyScheduleObj.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if(DailyScheduleObj.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if(DailyScheduleObj.m_nDay != m_nDay)
            return false;
        if(DailyScheduleObj.m_nStartTime != m_nStartTime)
            return false;
        if(DailyScheduleObj.m_nEndTime != m_nEndTime)
            return false;
        if(DailyScheduleObj.m_nType != m_nType)
            return false;
        if(DailyScheduleObj.m_nRecurrenceID != m_nRecurrenceID)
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

    public int getScheduleID()
    {
        return m_nScheduleID;
    }

    /**
     * Raises the flag even if the value is unchanged: setScheduleID(3) on a schedule already
     * holding 3 still makes isDirty return true.
     */
    public void setScheduleID(int nScheduleID)
    {
        m_nScheduleID = nScheduleID;
        m_bIsDirty = true;
    }

    /**
     * intValue unboxes the argument, so null throws NullPointerException and neither the field nor
     * the flag changes; the same holds for each Integer overload below.
     */
    public void setScheduleID(Integer ScheduleIDObj)
    {
        m_nScheduleID = ScheduleIDObj.intValue();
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

    public void setResourceID(Integer ResourceIDObj)
    {
        m_nResourceID = ResourceIDObj.intValue();
        m_bIsDirty = true;
    }

    public int getClinicID()
    {
        return m_nClinicID;
    }

    public void setClinicID(int nClinicID)
    {
        m_nClinicID = nClinicID;
        m_bIsDirty = true;
    }

    public void setClinicID(Integer ClinicIDObj)
    {
        m_nClinicID = ClinicIDObj.intValue();
        m_bIsDirty = true;
    }

    public int getHistoryID()
    {
        return m_nHistoryID;
    }

    public void setHistoryID(int nHistoryID)
    {
        m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
    }

    public void setHistoryID(Integer HistoryIDObj)
    {
        m_nHistoryID = HistoryIDObj.intValue();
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

    public void setStatus(Integer StatusObj)
    {
        m_nStatus = StatusObj.intValue();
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

    public void setUpdatedBy(Integer UpdatedByObj)
    {
        m_nUpdatedBy = UpdatedByObj.intValue();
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

    public void setUpdatedDate(Integer UpdatedDateObj)
    {
        m_nUpdatedDate = UpdatedDateObj.intValue();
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

    public void setUpdatedTime(Integer UpdatedTimeObj)
    {
        m_nUpdatedTime = UpdatedTimeObj.intValue();
        m_bIsDirty = true;
    }

    public int getDay()
    {
        return m_nDay;
    }

    /**
     * Any int is stored unchanged, and the flag is raised.
     */
    public void setDay(int nDay)
    {
        m_nDay = nDay;
        m_bIsDirty = true;
    }

    public void setDay(Integer DayObj)
    {
        m_nDay = DayObj.intValue();
        m_bIsDirty = true;
    }

    public int getStartTime()
    {
        return m_nStartTime;
    }

    /**
     * Start and end are set independently, each raising the flag on its own call, so isEqual and
     * isDirty see each change separately.
     */
    public void setStartTime(int nStartTime)
    {
        m_nStartTime = nStartTime;
        m_bIsDirty = true;
    }

    public void setStartTime(Integer StartTimeObj)
    {
        m_nStartTime = StartTimeObj.intValue();
        m_bIsDirty = true;
    }

    public int getEndTime()
    {
        return m_nEndTime;
    }

    public void setEndTime(int nEndTime)
    {
        m_nEndTime = nEndTime;
        m_bIsDirty = true;
    }

    public void setEndTime(Integer EndTimeObj)
    {
        m_nEndTime = EndTimeObj.intValue();
        m_bIsDirty = true;
    }

    public int getType()
    {
        return m_nType;
    }

    public void setType(int nType)
    {
        m_nType = nType;
        m_bIsDirty = true;
    }

    public void setType(Integer TypeObj)
    {
        m_nType = TypeObj.intValue();
        m_bIsDirty = true;
    }

    public int getRecurrenceID()
    {
        return m_nRecurrenceID;
    }

    /**
     * As with every setter, the value is stored as given and the record is marked dirty until
     * setClean is called.
     */
    public void setRecurrenceID(int nRecurrenceID)
    {
        m_nRecurrenceID = nRecurrenceID;
        m_bIsDirty = true;
    }

    public void setRecurrenceID(Integer RecurrenceIDObj)
    {
        m_nRecurrenceID = RecurrenceIDObj.intValue();
        m_bIsDirty = true;
    }
}
