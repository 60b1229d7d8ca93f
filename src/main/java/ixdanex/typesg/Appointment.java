/*
 * Holds one record of eleven int fields plus a notes string, and tracks whether any of them has
 * been written since the last setClean. Every setter stores its value and raises the private dirty
 * flag, while both constructors leave it false, so new and copied objects start clean. isEqual
 * checks all twelve values but not the flag, and it treats a null notes string as different from
 * any non-null one, the empty string included. The IDX constants number the fields 0 to 11 in
 * declaration order, with NUM_FIELDS giving the count.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Appointment implements Serializable
{
    /**
     * Not transient, so serialization keeps the flag; isDirty reads it and setClean is its only
     * reset.
     */
    private boolean m_bIsDirty = false;
     
    protected int m_nAppointmentID;
    protected int m_nAppDate;
    protected int m_nStartTime;
    protected int m_nEndTime;
    protected int m_nHistoryID;
    /**
     * Defaults to 1, not 0, which isEqual sees when compared with an object whose status was set
     * to zero.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nPatientID;
    protected int m_nAppStatus;
    /**
     * Starts null and stays null until setNotes runs, which never stores null. A copy made from an
     * object with null notes also keeps null.
     */
    protected String m_strNotes;

    /**
     * setNotes stores its argument whatever its length, so no method in this class applies this
     * 255 limit.
     */
    public static final short LEN_Notes = 255;

    /**
     * Indices run 0 to 11 in the order the fields are declared, and NUM_FIELDS (12) is one past
     * the last.
     */
    public static final short IDX_AppointmentID = 0;
    public static final short IDX_AppDate = 1;
    public static final short IDX_StartTime = 2;
    public static final short IDX_EndTime = 3;
    public static final short IDX_HistoryID = 4;
    public static final short IDX_Status = 5;
    public static final short IDX_UpdatedBy = 6;
    public static final short IDX_UpdatedDate = 7;
    public static final short IDX_UpdatedTime = 8;
    public static final short IDX_PatientID = 9;
    public static final short IDX_AppStatus = 10;
    public static final short IDX_Notes = 11;
    public static final short NUM_FIELDS = 12;

    public Appointment() {}

    /**
     * Copies each field except the dirty flag. Notes are copied only when non-null, so a null
     * stays null here rather than becoming "" as setNotes would make it.
     */
    public Appointment(Appointment src)
    {
        m_nAppointmentID = src.m_nAppointmentID;
        m_nAppDate = src.m_nAppDate;
        m_nStartTime = src.m_nStartTime;
        m_nEndTime = src.m_nEndTime;
        m_nHistoryID = src.m_nHistoryID;
        m_nStatus = src.m_nStatus;
        m_nUpdatedBy = src.m_nUpdatedBy;
        m_nUpdatedDate = src.m_nUpdatedDate;
        m_nUpdatedTime = src.m_nUpdatedTime;
        m_nPatientID = src.m_nPatientID;
        m_nAppStatus = src.m_nAppStatus;
        if (src.m_strNotes != null)
            m_strNotes = new String(src.m_strNotes);
    }

    /**
     * Stops at the first differing field; a null src throws NullPointerException on the first
     * comparison.
     */
    public boolean isEqual(Appointment src)
    {
        if (src.m_nAppointmentID != m_nAppointmentID)
            return false;
        if (src.m_nAppDate != m_nAppDate)
            return false;
        if (src.m_nStartTime != m_nStartTime)
            return false;
        if (src.m_nEndTime != m_nEndTime)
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
        if (src.m_nPatientID != m_nPatientID)
            return false;
        if (src.m_nAppStatus != m_nAppStatus)
            return false;
        // Both null passes on, while exactly one null fails. For example, a fresh object (notes
        // null) compared with one after setNotes(null) (notes "") returns false here.
        if ((src.m_strNotes != null && m_strNotes == null) ||
            (src.m_strNotes == null && m_strNotes != null))
            return false;
        // Reached only when both strings are null or both are non-null, so equals runs on a
        // non-null receiver and compares case-sensitively.
        if (src.m_strNotes != null && !src.m_strNotes.equals(m_strNotes))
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

    public int getAppointmentID()
    {
        return m_nAppointmentID;
    }
    public void setAppointmentID(int val)
    {
        m_nAppointmentID = val;
        m_bIsDirty = true;
    }
    /**
     * Unboxing val means a null Integer throws NullPointerException before the field or the flag
     * changes; every Integer overload below behaves this way.
     */
    public void setAppointmentID(Integer val)
    {
        m_nAppointmentID = val;
        m_bIsDirty = true;
    }    

    public int getAppDate()
    {
        return m_nAppDate;
    }
    public void setAppDate(int val)
    {
        m_nAppDate = val;
        m_bIsDirty = true;
    }
    public void setAppDate(Integer val)
    {
        m_nAppDate = val;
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

    public int getPatientID()
    {
        return m_nPatientID;
    }
    public void setPatientID(int val)
    {
        m_nPatientID = val;
        m_bIsDirty = true;
    }
    public void setPatientID(Integer val)
    {
        m_nPatientID = val;
        m_bIsDirty = true;
    }    

    public int getAppStatus()
    {
        return m_nAppStatus;
    }
    public void setAppStatus(int val)
    {
        m_nAppStatus = val;
        m_bIsDirty = true;
    }
    public void setAppStatus(Integer val)
    {
        m_nAppStatus = val;
        m_bIsDirty = true;
    }    

    public String getNotes()
    {
        return m_strNotes;
    }

    /**
     * Maps null to the empty string, so after any call getNotes never returns null. The flag is
     * raised in both branches.
     */
    public void setNotes(final String val)
    {
        if (val != null)
            m_strNotes = val;
        else
            m_strNotes = "";
        m_bIsDirty = true;
    }

}
