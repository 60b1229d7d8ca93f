/*
 * Holds eight int values tying a resource ID to a booking ID, plus the same ID, history, status
 * and update-stamp fields and the same dirty-flag scheme as the other records here. Any setter
 * call marks the object dirty, and setClean resets it. isEqual compares data only, never the flag.
 * The IDX constants give each field's position, from 0 to 7.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class ResourceBooking implements Serializable {
    /**
     * The copy constructor leaves this flag false, and isEqual does not look at it. It reflects
     * only setter calls made on this instance since its last setClean.
     */
    private boolean m_bIsDirty = false;
    protected int m_nResourceBookingID;
    protected int m_nHistoryID;
    /**
     * Defaults to 1, so status is the only field with a non-zero starting value.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nResourceID;
    protected int m_nBookingID;

    // field description data
    public static final short IDX_ResourceBookingID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_ResourceID = 6;
    public static final short IDX_BookingID = 7;
    /**
     * Eight fields, indexed 0 to 7, with BookingID last.
     */
    public static final short NUM_FIELDS = 8;

    // constructor
    public ResourceBooking() {
    }

    // copy constructor
    public ResourceBooking(ResourceBooking resourcebooking) {
        // The dirty flag is left at its default false, so a copy reads as unchanged even if the
        // source was modified.
        m_nResourceBookingID = resourcebooking.m_nResourceBookingID;
        m_nHistoryID = resourcebooking.m_nHistoryID;
        m_nStatus = resourcebooking.m_nStatus;
        m_nUpdatedBy = resourcebooking.m_nUpdatedBy;
        m_nUpdatedDate = resourcebooking.m_nUpdatedDate;
        m_nUpdatedTime = resourcebooking.m_nUpdatedTime;
        m_nResourceID = resourcebooking.m_nResourceID;
        m_nBookingID = resourcebooking.m_nBookingID;
    }

    /**
     * Returns true only when all eight values match. The checks run in declaration order and stop
     * at the first difference. Calling this with null throws NullPointerException.
     */
    public boolean isEqual(ResourceBooking resourcebooking) {
        if (resourcebooking.m_nResourceBookingID != m_nResourceBookingID) {
            return false;
        }
        if (resourcebooking.m_nHistoryID != m_nHistoryID) {
            return false;
        }
        if (resourcebooking.m_nStatus != m_nStatus) {
            return false;
        }
        if (resourcebooking.m_nUpdatedBy != m_nUpdatedBy) {
            return false;
        }
        if (resourcebooking.m_nUpdatedDate != m_nUpdatedDate) {
            return false;
        }
        if (resourcebooking.m_nUpdatedTime != m_nUpdatedTime) {
            return false;
        }
        if (resourcebooking.m_nResourceID != m_nResourceID) {
            return false;
        }
        if (resourcebooking.m_nBookingID != m_nBookingID) {
            return false;
        }
        return true;
    }

    public boolean isDirty() {
        return m_bIsDirty;
    }

    /**
     * Resets the flag so that a later isDirty reports only setter calls made after this point.
     */
    public void setClean() {
        m_bIsDirty = false;
    }

    // field access
    public int getResourceBookingID() {
        return m_nResourceBookingID;
    }

    public void setResourceBookingID(int nResourceBookingID) {
        m_nResourceBookingID = nResourceBookingID;
        m_bIsDirty = true;
    }

    /**
     * Unboxes the argument, so a null Integer throws NullPointerException and leaves both the
     * field and the flag untouched. Every Integer overload in this class behaves the same way.
     */
    public void setResourceBookingID(Integer nResourceBookingID) {
        m_nResourceBookingID = nResourceBookingID;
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

    public int getBookingID() {
        return m_nBookingID;
    }

    public void setBookingID(int nBookingID) {
        m_nBookingID = nBookingID;
        m_bIsDirty = true;
    }

    public void setBookingID(Integer nBookingID) {
        m_nBookingID = nBookingID;
        m_bIsDirty = true;
    }
}
