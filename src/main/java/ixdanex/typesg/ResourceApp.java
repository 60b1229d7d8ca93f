/*
 * Holds nine int values (an own ID, history, status, update stamp, resource and appointment
 * references), with getters and setters, a copy constructor, a field-by-field isEqual and a dirty
 * flag. Every setter marks the object dirty and only setClean clears it. A caller can therefore
 * load values, call setClean, and later read isDirty to learn whether any setter ran since then.
 * The IDX constants number the fields in declaration order, and NUM_FIELDS gives their count.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class ResourceApp implements Serializable {
    /**
     * Each setter sets this to true, even when the new value equals the old one, and only setClean
     * clears it. The copy constructor does not copy it and isEqual ignores it, so a copy of a
     * dirty object starts clean and still compares equal.
     */
    private boolean m_bIsDirty = false;
    protected int m_nResourceAppID;
    protected int m_nHistoryID;
    /**
     * Status starts at 1 rather than 0, so a freshly built object reports status 1 without any
     * setter call and still reads as clean.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nResourceID;
    protected int m_nAppointmentID;
    protected int m_nAppointmentDate;

    // field description data
    public static final short IDX_ResourceAppID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_ResourceID = 6;
    public static final short IDX_AppointmentID = 7;
    public static final short IDX_AppointmentDate = 8;
    /**
     * The IDX values run 0 to 8 in the same order as the fields are declared, and this count
     * matches them. Adding a field means adding an index and raising this count.
     */
    public static final short NUM_FIELDS = 9;

    // constructor
    public ResourceApp() {
    }

    // copy constructor
    public ResourceApp(ResourceApp resourceapp) {
        // Copies all nine values but not the dirty flag, so the new object starts clean whatever
        // the source's state was.
        m_nResourceAppID = resourceapp.m_nResourceAppID;
        m_nHistoryID = resourceapp.m_nHistoryID;
        m_nStatus = resourceapp.m_nStatus;
        m_nUpdatedBy = resourceapp.m_nUpdatedBy;
        m_nUpdatedDate = resourceapp.m_nUpdatedDate;
        m_nUpdatedTime = resourceapp.m_nUpdatedTime;
        m_nResourceID = resourceapp.m_nResourceID;
        m_nAppointmentID = resourceapp.m_nAppointmentID;
        m_nAppointmentDate = resourceapp.m_nAppointmentDate;
    }

    /**
     * Checks every data field in declaration order and returns false at the first mismatch. For
     * example, two objects that differ only in HistoryID fail at the second check. A null argument
     * raises NullPointerException on the first field read.
     */
    public boolean isEqual(ResourceApp resourceapp) {
        if (resourceapp.m_nResourceAppID != m_nResourceAppID) {
            return false;
        }
        if (resourceapp.m_nHistoryID != m_nHistoryID) {
            return false;
        }
        if (resourceapp.m_nStatus != m_nStatus) {
            return false;
        }
        if (resourceapp.m_nUpdatedBy != m_nUpdatedBy) {
            return false;
        }
        if (resourceapp.m_nUpdatedDate != m_nUpdatedDate) {
            return false;
        }
        if (resourceapp.m_nUpdatedTime != m_nUpdatedTime) {
            return false;
        }
        if (resourceapp.m_nResourceID != m_nResourceID) {
            return false;
        }
        if (resourceapp.m_nAppointmentID != m_nAppointmentID) {
            return false;
        }
        if (resourceapp.m_nAppointmentDate != m_nAppointmentDate) {
            return false;
        }
        return true;
    }

    public boolean isDirty() {
        return m_bIsDirty;
    }

    /**
     * Only this method clears the flag. Call it after values are stored or loaded, because any
     * later setter sets the flag again.
     */
    public void setClean() {
        m_bIsDirty = false;
    }

    // field access
    public int getResourceAppID() {
        return m_nResourceAppID;
    }

    public void setResourceAppID(int nResourceAppID) {
        m_nResourceAppID = nResourceAppID;
        m_bIsDirty = true;
    }

    /**
     * The Integer overloads unbox their argument, so passing null throws NullPointerException
     * before either the field or the dirty flag changes. The same holds for every Integer setter
     * below.
     */
    public void setResourceAppID(Integer nResourceAppID) {
        m_nResourceAppID = nResourceAppID;
        m_bIsDirty = true;
    }

    public int getHistoryID() {
        return m_nHistoryID;
    }

    public void setHistoryID(int nHistoryID) {
        m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
    }

    public void setHistoryID(Integer nHistoryID) {
        m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
    }

    public int getStatus() {
        return m_nStatus;
    }

    public void setStatus(int nStatus) {
        m_nStatus = nStatus;
        m_bIsDirty = true;
    }

    public void setStatus(Integer nStatus) {
        m_nStatus = nStatus;
        m_bIsDirty = true;
    }

    public int getUpdatedBy() {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy(int nUpdatedBy) {
        m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty = true;
    }

    public void setUpdatedBy(Integer nUpdatedBy) {
        m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty = true;
    }

    public int getUpdatedDate() {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate(int nUpdatedDate) {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }

    public void setUpdatedDate(Integer nUpdatedDate) {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }

    public int getUpdatedTime() {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int nUpdatedTime) {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }

    public void setUpdatedTime(Integer nUpdatedTime) {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }

    public int getResourceID() {
        return m_nResourceID;
    }

    public void setResourceID(int nResourceID) {
        m_nResourceID = nResourceID;
        m_bIsDirty = true;
    }

    public void setResourceID(Integer nResourceID) {
        m_nResourceID = nResourceID;
        m_bIsDirty = true;
    }

    public int getAppointmentID() {
        return m_nAppointmentID;
    }

    public void setAppointmentID(int nAppointmentID) {
        m_nAppointmentID = nAppointmentID;
        m_bIsDirty = true;
    }

    public void setAppointmentID(Integer nAppointmentID) {
        m_nAppointmentID = nAppointmentID;
        m_bIsDirty = true;
    }

    public int getAppointmentDate() {
        return m_nAppointmentDate;
    }

    public void setAppointmentDate(int nAppointmentDate) {
        m_nAppointmentDate = nAppointmentDate;
        m_bIsDirty = true;
    }

    public void setAppointmentDate(Integer nAppointmentDate) {
        m_nAppointmentDate = nAppointmentDate;
        m_bIsDirty = true;
    }
}
