/*
 * Holds one schedule record of eleven int fields (schedule, resource, clinic and history IDs,
 * status, update stamps, a weekday and start and end times) plus a flag noting whether any field
 * was changed through a setter. Both constructors start clean with status 1. Each setter stores
 * its value and raises the flag, and setClean lowers it, so callers can edit, test isDirty, and
 * reset once the changes are handled. isEqual compares all eleven fields and ignores the flag.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class DefaultSchedule
        implements Serializable
{
    /**
     * Only the setters raise this flag and only the constructors and setClean clear it; as a
     * non-transient field it is serialized with the record.
     */
    private boolean m_bIsDirty;
    /**
     * Protected access lets subclasses assign these fields without going through the setters, so
     * such writes leave the dirty flag as it was.
     */
    protected int m_nScheduleID;
    protected int m_nResourceID;
    protected int m_nClinicID;
    protected int m_nHistoryID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nWeekDay;
    protected int m_nStartTime;
    protected int m_nEndTime;
    /**
     * Indexes run 0 to 10 in declaration order, and NUM_FIELDS is 11, the count of data fields
     * excluding the dirty flag.
     */
    public static final short IDX_ScheduleID = 0;
    public static final short IDX_ResourceID = 1;
    public static final short IDX_ClinicID = 2;
    public static final short IDX_HistoryID = 3;
    public static final short IDX_Status = 4;
    public static final short IDX_UpdatedBy = 5;
    public static final short IDX_UpdatedDate = 6;
    public static final short IDX_UpdatedTime = 7;
    public static final short IDX_WeekDay = 8;
    public static final short IDX_StartTime = 9;
    public static final short IDX_EndTime = 10;
    public static final short NUM_FIELDS = 11;

    /**
     * All fields except status begin at the int default of 0, and the record begins clean.
     */
    public DefaultSchedule()
    {
        m_bIsDirty = false;
        m_nStatus = 1;
    }

    /**
     * Copies all eleven data fields, but the new record is clean regardless of the source's flag.
     * Status is first set to 1 and then replaced by the source's value. Passing null throws
     * NullPointerException.
     */
    public DefaultSchedule(DefaultSchedule DefaultScheduleObj)
    {
        m_bIsDirty = false;
        m_nStatus = 1;
        m_nScheduleID = DefaultScheduleObj.m_nScheduleID;
        m_nResourceID = DefaultScheduleObj.m_nResourceID;
        m_nClinicID = DefaultScheduleObj.m_nClinicID;
        m_nHistoryID = DefaultScheduleObj.m_nHistoryID;
        m_nStatus = DefaultScheduleObj.m_nStatus;
        m_nUpdatedBy = DefaultScheduleObj.m_nUpdatedBy;
        m_nUpdatedDate = DefaultScheduleObj.m_nUpdatedDate;
        m_nUpdatedTime = DefaultScheduleObj.m_nUpdatedTime;
        m_nWeekDay = DefaultScheduleObj.m_nWeekDay;
        m_nStartTime = DefaultScheduleObj.m_nStartTime;
        m_nEndTime = DefaultScheduleObj.m_nEndTime;
    }

    /**
     * Checks fields in declaration order and returns false at the first mismatch, so records with
     * the same weekday and times but different UpdatedDate values compare unequal. The dirty flag
     * is not compared, equals is not overridden, and a null argument throws NullPointerException.
     */
    public boolean isEqual(DefaultSchedule DefaultScheduleObj)
    {
        if(DefaultScheduleObj.m_nScheduleID != m_nScheduleID)
            return false;
        if(DefaultScheduleObj.m_nResourceID != m_nResourceID)
            return false;
        if(DefaultScheduleObj.m_nClinicID != m_nClinicID)
            return false;
        if(DefaultScheduleObj.m_nHistoryID != m_nHistoryID)
            return false;
        if(DefaultScheduleObj.m_nStatus != m_nStatus)
            return false;
        if(DefaultScheduleObj.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if(DefaultScheduleObj.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if(DefaultScheduleObj.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if(DefaultScheduleObj.m_nWeekDay != m_nWeekDay)
            return false;
        if(DefaultScheduleObj.m_nStartTime != m_nStartTime)
            return false;
        if(DefaultScheduleObj.m_nEndTime != m_nEndTime)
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
     * No old-value comparison is made: setScheduleID(4) on a record already holding 4 still makes
     * isDirty true.
     */
    public void setScheduleID(int nScheduleID)
    {
        m_nScheduleID = nScheduleID;
        m_bIsDirty = true;
    }

    /**
     * The argument is unboxed with intValue, so null throws NullPointerException and leaves the
     * field and the flag untouched; each Integer overload in this class does the same.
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

    public int getWeekDay()
    {
        return m_nWeekDay;
    }

    /**
     * The weekday is stored as given with no range applied, and the flag is raised.
     */
    public void setWeekDay(int nWeekDay)
    {
        m_nWeekDay = nWeekDay;
        m_bIsDirty = true;
    }

    public void setWeekDay(Integer WeekDayObj)
    {
        m_nWeekDay = WeekDayObj.intValue();
        m_bIsDirty = true;
    }

    public int getStartTime()
    {
        return m_nStartTime;
    }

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

    /**
     * Start and end are stored by separate calls, each raising the flag on its own.
     */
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
}
