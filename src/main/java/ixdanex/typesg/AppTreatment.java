/*
 * Holds one record of eight int fields linking an appointment ID to a treatment ID, along with
 * history, status and update-stamp values, and tracks whether any of them has been written. Each
 * setter stores its value and raises the private dirty flag. Only setClean lowers the flag, and
 * neither constructor sets it, so a new or copied object starts clean. isEqual compares the eight
 * values but not the flag. The IDX constants number the fields 0 to 7 in declaration order.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class AppTreatment implements Serializable
{
    /**
     * Not transient, so Java serialization carries this flag along with the field values.
     */
    private boolean m_bIsDirty = false;
     
    protected int m_nAppTreatmentID;
    protected int m_nHistoryID;
    /**
     * Defaults to 1 rather than 0, so a freshly built object differs in isEqual from one whose
     * status was set to zero.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nAppointmentID;
    protected int m_nTreatmentID;


    /**
     * Indices follow the field declaration order from 0, and NUM_FIELDS equals the field count
     * (8). A new field would take index 8 and raise NUM_FIELDS to 9.
     */
    public static final short IDX_AppTreatmentID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_AppointmentID = 6;
    public static final short IDX_TreatmentID = 7;
    public static final short NUM_FIELDS = 8;

    public AppTreatment() {}

    /**
     * Copies every value field but not the dirty flag, so the copy starts clean even when src is
     * dirty. A null src throws NullPointerException on the first read.
     */
    public AppTreatment(AppTreatment src)
    {
        m_nAppTreatmentID = src.m_nAppTreatmentID;
        m_nHistoryID = src.m_nHistoryID;
        m_nStatus = src.m_nStatus;
        m_nUpdatedBy = src.m_nUpdatedBy;
        m_nUpdatedDate = src.m_nUpdatedDate;
        m_nUpdatedTime = src.m_nUpdatedTime;
        m_nAppointmentID = src.m_nAppointmentID;
        m_nTreatmentID = src.m_nTreatmentID;

    }

    /**
     * Returns false at the first int that differs and true only when all eight match. The dirty
     * flag is not compared, so an object whose setter rewrote an unchanged value still equals its
     * clean copy.
     */
    public boolean isEqual(AppTreatment src)
    {
        if (src.m_nAppTreatmentID != m_nAppTreatmentID)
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
        if (src.m_nAppointmentID != m_nAppointmentID)
            return false;
        if (src.m_nTreatmentID != m_nTreatmentID)
            return false;

        return true;
    }

    public boolean isDirty()
    {
        return m_bIsDirty;
    }

    /**
     * This is the only way back to clean. Any later setter call, even one writing the same value,
     * raises the flag again.
     */
    public void setClean()
    {
        m_bIsDirty = false;
    }

    public int getAppTreatmentID()
    {
        return m_nAppTreatmentID;
    }
    public void setAppTreatmentID(int val)
    {
        m_nAppTreatmentID = val;
        m_bIsDirty = true;
    }
    /**
     * Unboxing val means a null Integer throws NullPointerException before the field or the flag
     * changes; the same holds for every Integer overload below.
     */
    public void setAppTreatmentID(Integer val)
    {
        m_nAppTreatmentID = val;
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

    public int getAppointmentID()
    {
        return m_nAppointmentID;
    }
    public void setAppointmentID(int val)
    {
        m_nAppointmentID = val;
        m_bIsDirty = true;
    }
    public void setAppointmentID(Integer val)
    {
        m_nAppointmentID = val;
        m_bIsDirty = true;
    }    

    public int getTreatmentID()
    {
        return m_nTreatmentID;
    }
    public void setTreatmentID(int val)
    {
        m_nTreatmentID = val;
        m_bIsDirty = true;
    }
    public void setTreatmentID(Integer val)
    {
        m_nTreatmentID = val;
        m_bIsDirty = true;
    }    

}
