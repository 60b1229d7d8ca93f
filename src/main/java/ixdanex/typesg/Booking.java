/*
 * Holds one record of twelve int fields, including start date and times, booking type, category
 * and recurrence ID alongside the shared history, status and update-stamp fields. It also tracks
 * whether any field has been written since the last setClean. Every setter stores its value and
 * raises the private dirty flag, while both constructors leave it false. isEqual compares the
 * twelve values and ignores the flag. The IDX constants number the fields 0 to 11 in declaration
 * order.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Booking implements Serializable
{
    /**
     * Not transient, so serialization carries it with the values; setClean is the only method that
     * lowers it.
     */
    private boolean m_bIsDirty = false;
     
    protected int m_nBookingID;
    protected int m_nStartDate;
    protected int m_nStartTime;
    protected int m_nEndTime;
    protected int m_nBookingType;
    protected int m_nHistoryID;
    /**
     * Defaults to 1, so a new Booking already differs in isEqual from one whose status was set to
     * 0.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nCategory;
    protected int m_nRecurrenceID;


    /**
     * Each index matches the field's position in the declaration order above, and NUM_FIELDS (12)
     * equals the field count. Keep both in step when adding a field.
     */
    public static final short IDX_BookingID = 0;
    public static final short IDX_StartDate = 1;
    public static final short IDX_StartTime = 2;
    public static final short IDX_EndTime = 3;
    public static final short IDX_BookingType = 4;
    public static final short IDX_HistoryID = 5;
    public static final short IDX_Status = 6;
    public static final short IDX_UpdatedBy = 7;
    public static final short IDX_UpdatedDate = 8;
    public static final short IDX_UpdatedTime = 9;
    public static final short IDX_Category = 10;
    public static final short IDX_RecurrenceID = 11;
    public static final short NUM_FIELDS = 12;

    public Booking() {}

    /**
     * Copies all twelve value fields but not the dirty flag, so the copy starts clean regardless
     * of src. A null src throws NullPointerException.
     */
    public Booking(Booking src)
    {
        m_nBookingID = src.m_nBookingID;
        m_nStartDate = src.m_nStartDate;
        m_nStartTime = src.m_nStartTime;
        m_nEndTime = src.m_nEndTime;
        m_nBookingType = src.m_nBookingType;
        m_nHistoryID = src.m_nHistoryID;
        m_nStatus = src.m_nStatus;
        m_nUpdatedBy = src.m_nUpdatedBy;
        m_nUpdatedDate = src.m_nUpdatedDate;
        m_nUpdatedTime = src.m_nUpdatedTime;
        m_nCategory = src.m_nCategory;
        m_nRecurrenceID = src.m_nRecurrenceID;

    }

    /**
     * Returns false at the first differing int and true only when all twelve match. Because the
     * flag is not compared, a dirty object can equal a clean copy.
     */
    public boolean isEqual(Booking src)
    {
        if (src.m_nBookingID != m_nBookingID)
            return false;
        if (src.m_nStartDate != m_nStartDate)
            return false;
        if (src.m_nStartTime != m_nStartTime)
            return false;
        if (src.m_nEndTime != m_nEndTime)
            return false;
        if (src.m_nBookingType != m_nBookingType)
            return false;
        if (src.m_nHistoryID != m_nHistoryID)
            return false;
        if (src.m_nStatus != m_nStatus)
            return false;
        if (src.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if (src.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if (src.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if (src.m_nCategory != m_nCategory)
            return false;
        if (src.m_nRecurrenceID != m_nRecurrenceID)
            return false;

        return true;
    }

    public boolean isDirty()
    {
        return m_bIsDirty;
    }

    /**
     * Any later setter call raises the flag again, even when it writes the value already held.
     */
    public void setClean()
    {
        m_bIsDirty = false;
    }

    public int getBookingID()
    {
        return m_nBookingID;
    }
    public void setBookingID(int val)
    {
        m_nBookingID = val;
        m_bIsDirty = true;
    }
    /**
     * A null Integer throws NullPointerException on unboxing, before the field or flag changes;
     * every Integer overload in this class does the same.
     */
    public void setBookingID(Integer val)
    {
        m_nBookingID = val;
        m_bIsDirty = true;
    }    

    public int getStartDate()
    {
        return m_nStartDate;
    }
    public void setStartDate(int val)
    {
        m_nStartDate = val;
        m_bIsDirty = true;
    }
    public void setStartDate(Integer val)
    {
        m_nStartDate = val;
        m_bIsDirty = true;
    }    

    public int getStartTime()
    {
        return m_nStartTime;
    }
    public void setStartTime(int val)
    {
        m_nStartTime = val;
        m_bIsDirty = true;
    }
    public void setStartTime(Integer val)
    {
        m_nStartTime = val;
        m_bIsDirty = true;
    }    

    public int getEndTime()
    {
        return m_nEndTime;
    }
    /**
     * Nothing ties this to the start time, so any int is stored, including one smaller than
     * m_nStartTime.
     */
    public void setEndTime(int val)
    {
        m_nEndTime = val;
        m_bIsDirty = true;
    }
    public void setEndTime(Integer val)
    {
        m_nEndTime = val;
        m_bIsDirty = true;
    }    

    public int getBookingType()
    {
        return m_nBookingType;
    }
    public void setBookingType(int val)
    {
        m_nBookingType = val;
        m_bIsDirty = true;
    }
    public void setBookingType(Integer val)
    {
        m_nBookingType = val;
        m_bIsDirty = true;
    }    

    public int getHistoryID()
    {
        return m_nHistoryID;
    }
    public void setHistoryID(int val)
    {
        m_nHistoryID = val;
        m_bIsDirty = true;
    }
    public void setHistoryID(Integer val)
    {
        m_nHistoryID = val;
        m_bIsDirty = true;
    }    

    public int getStatus()
    {
        return m_nStatus;
    }
    public void setStatus(int val)
    {
        m_nStatus = val;
        m_bIsDirty = true;
    }
    public void setStatus(Integer val)
    {
        m_nStatus = val;
        m_bIsDirty = true;
    }    

    public int getUpdatedBy()
    {
        return m_nUpdatedBy;
    }
    public void setUpdatedBy(int val)
    {
        m_nUpdatedBy = val;
        m_bIsDirty = true;
    }
    public void setUpdatedBy(Integer val)
    {
        m_nUpdatedBy = val;
        m_bIsDirty = true;
    }    

    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }
    public void setUpdatedDate(int val)
    {
        m_nUpdatedDate = val;
        m_bIsDirty = true;
    }
    public void setUpdatedDate(Integer val)
    {
        m_nUpdatedDate = val;
        m_bIsDirty = true;
    }    

    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }
    public void setUpdatedTime(int val)
    {
        m_nUpdatedTime = val;
        m_bIsDirty = true;
    }
    public void setUpdatedTime(Integer val)
    {
        m_nUpdatedTime = val;
        m_bIsDirty = true;
    }    

    public int getCategory()
    {
        return m_nCategory;
    }
    public void setCategory(int val)
    {
        m_nCategory = val;
        m_bIsDirty = true;
    }
    public void setCategory(Integer val)
    {
        m_nCategory = val;
        m_bIsDirty = true;
    }    

    public int getRecurrenceID()
    {
        return m_nRecurrenceID;
    }
    public void setRecurrenceID(int val)
    {
        m_nRecurrenceID = val;
        m_bIsDirty = true;
    }
    public void setRecurrenceID(Integer val)
    {
        m_nRecurrenceID = val;
        m_bIsDirty = true;
    }    

}
