/*
 * Holds one record of eight int fields (clinic and resource IDs plus history, status and update
 * stamps) and a flag noting whether any field was changed through a setter. Both constructors
 * start the object clean with status 1. Each setter stores its value and raises the flag, and
 * setClean lowers it again, so callers can read isDirty after edits and reset it once the changes
 * are handled. isEqual compares all eight fields and ignores the flag.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class ClinicResource
        implements Serializable
{
    /**
     * Raised by every setter and cleared only by the constructors and setClean; it is not
     * transient, so it is serialized along with the data fields.
     */
    private boolean m_bIsDirty;
    /**
     * The data fields are protected, so a subclass can assign them directly without raising the
     * dirty flag.
     */
    protected int m_nClinicResourceID;
    protected int m_nHistoryID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nClinicID;
    protected int m_nResourceID;
    /**
     * These indexes number the fields 0 to 7 in declaration order, and NUM_FIELDS matches that
     * count of eight, so adding a field means extending both.
     */
    public static final short IDX_ClinicResourceID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_ClinicID = 6;
    public static final short IDX_ResourceID = 7;
    public static final short NUM_FIELDS = 8;

    public ClinicResource()
    {
        m_bIsDirty = false;
        m_nStatus = 1;
    }

    /**
     * Copies all eight data fields but leaves the new object clean whatever the source's flag; the
     * status default of 1 is then replaced by the source's status. A null source throws
     * NullPointerException at the first field read.
     */
    public ClinicResource(ClinicResource ClinicResourceObj)
    {
        m_bIsDirty = false;
        m_nStatus = 1;
        m_nClinicResourceID = ClinicResourceObj.m_nClinicResourceID;
        m_nHistoryID = ClinicResourceObj.m_nHistoryID;
        m_nStatus = ClinicResourceObj.m_nStatus;
        m_nUpdatedBy = ClinicResourceObj.m_nUpdatedBy;
        m_nUpdatedDate = ClinicResourceObj.m_nUpdatedDate;
        m_nUpdatedTime = ClinicResourceObj.m_nUpdatedTime;
        m_nClinicID = ClinicResourceObj.m_nClinicID;
        m_nResourceID = ClinicResourceObj.m_nResourceID;
    }

    /**
     * Returns false at the first differing field, checked in declaration order. Records differing
     * only in UpdatedTime count as unequal. This is not an override of equals, so hash-based
     * collections still compare these objects by identity; a null argument throws
     * NullPointerException.
     */
    public boolean isEqual(ClinicResource ClinicResourceObj)
    {
        if(ClinicResourceObj.m_nClinicResourceID != m_nClinicResourceID)
            return false;
        if(ClinicResourceObj.m_nHistoryID != m_nHistoryID)
            return false;
        if(ClinicResourceObj.m_nStatus != m_nStatus)
            return false;
        if(ClinicResourceObj.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if(ClinicResourceObj.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if(ClinicResourceObj.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if(ClinicResourceObj.m_nClinicID != m_nClinicID)
            return false;
        if(ClinicResourceObj.m_nResourceID != m_nResourceID)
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

    public int getClinicResourceID()
    {
        return m_nClinicResourceID;
    }

    /**
     * No comparison with the old value is made: calling setClinicResourceID(5) on an object
     * already holding 5 still makes isDirty return true.
     */
    public void setClinicResourceID(int nClinicResourceID)
    {
        m_nClinicResourceID = nClinicResourceID;
        m_bIsDirty = true;
    }

    /**
     * Unboxing with intValue makes a null argument throw NullPointerException before the field or
     * the flag changes; every Integer overload in this class behaves the same way.
     */
    public void setClinicResourceID(Integer ClinicResourceIDObj)
    {
        m_nClinicResourceID = ClinicResourceIDObj.intValue();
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
}
