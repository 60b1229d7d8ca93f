/*
 * Holds one record of ints and two strings, a description and a code, with the same getter,
 * setter, copy, isEqual and dirty-flag pattern as the other records here. The string setters turn
 * null into an empty string. The string fields themselves start as null, so a fresh object and one
 * given null differ under isEqual. toString yields the description. The IDX constants number the
 * ten fields in declaration order.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Treatment implements Serializable {
    private boolean m_bIsDirty = false;
    protected int m_nTreatmentID;
    protected int m_nHistoryID;
    /**
     * Starts at 1, so a new record has status 1 and is not dirty.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    /**
     * These fields stay null until their setters run. The setters never store null, but the copy
     * constructor copies null through as null.
     */
    protected String m_strDescription;
    protected String m_strCode;
    protected int m_nLength;
    protected int m_nColor;

    // field description data
    public static final short LEN_Description = 64;
    /**
     * These are declared lengths for the two strings, 64 and 150. No code in this class reads
     * them, and the setters store strings of any length.
     */
    public static final short LEN_Code = 150;
    public static final short IDX_TreatmentID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_Description = 6;
    public static final short IDX_Code = 7;
    public static final short IDX_Length = 8;
    public static final short IDX_Color = 9;
    /**
     * Ten fields, indexed 0 to 9, with the two strings at 6 and 7.
     */
    public static final short NUM_FIELDS = 10;

    // constructor
    public Treatment() {
    }

    // copy constructor
    public Treatment(Treatment treatment) {
        m_nTreatmentID = treatment.m_nTreatmentID;
        m_nHistoryID = treatment.m_nHistoryID;
        m_nStatus = treatment.m_nStatus;
        m_nUpdatedBy = treatment.m_nUpdatedBy;
        m_nUpdatedDate = treatment.m_nUpdatedDate;
        m_nUpdatedTime = treatment.m_nUpdatedTime;
        // A null source string is skipped, so the copy's field keeps its default null. A non-null
        // one is copied into a new String with the same characters.
        if (treatment.m_strDescription != null) {
            m_strDescription = new String(treatment.m_strDescription);
        }
        if (treatment.m_strCode != null) {
            m_strCode = new String(treatment.m_strCode);
        }
        m_nLength = treatment.m_nLength;
        m_nColor = treatment.m_nColor;
    }

    /**
     * Ints are compared with != and strings by content. The checks stop at the first difference,
     * and the dirty flag is ignored. A null argument throws NullPointerException.
     */
    public boolean isEqual(Treatment treatment) {
        if (treatment.m_nTreatmentID != m_nTreatmentID) {
            return false;
        }
        if (treatment.m_nHistoryID != m_nHistoryID) {
            return false;
        }
        if (treatment.m_nStatus != m_nStatus) {
            return false;
        }
        if (treatment.m_nUpdatedBy != m_nUpdatedBy) {
            return false;
        }
        if (treatment.m_nUpdatedDate != m_nUpdatedDate) {
            return false;
        }
        if (treatment.m_nUpdatedTime != m_nUpdatedTime) {
            return false;
        }
        // Returns false when exactly one side is null. Both null counts as equal. A null
        // description and an empty one differ: a fresh object compared with one given
        // setDescription(null) fails here.
        if (((treatment.m_strDescription != null) && (m_strDescription == null))
             || ((treatment.m_strDescription == null) && (m_strDescription != null))) {
            return false;
        }
        // Reached only when both sides are null or both are non-null, so equals is called only
        // when the other side is non-null too.
        if (treatment.m_strDescription != null) {
            if (!treatment.m_strDescription.equals(m_strDescription)) {
                return false;
            }
        }
        if (((treatment.m_strCode != null) && (m_strCode == null)) || ((treatment.m_strCode == null) && (m_strCode != null))) {
            return false;
        }
        if (treatment.m_strCode != null) {
            if (!treatment.m_strCode.equals(m_strCode)) {
                return false;
            }
        }
        if (treatment.m_nLength != m_nLength) {
            return false;
        }
        if (treatment.m_nColor != m_nColor) {
            return false;
        }
        return true;
    }

    public boolean isDirty() {
        return m_bIsDirty;
    }

    public void setClean() {
        m_bIsDirty = false;
    }

    // field access
    public int getTreatmentID() {
        return m_nTreatmentID;
    }

    public void setTreatmentID(int nTreatmentID) {
        m_nTreatmentID = nTreatmentID;
        m_bIsDirty = true;
    }

    public void setTreatmentID(Integer nTreatmentID) {
        m_nTreatmentID = nTreatmentID;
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

    public String getDescription() {
        return m_strDescription;
    }

    /**
     * Null becomes an empty string, so after this call getDescription never returns null. The flag
     * is set either way.
     */
    public void setDescription(String strDescription) {
        if (strDescription != null) {
            m_strDescription = strDescription;
        } else {
            m_strDescription = "";
        }
        m_bIsDirty = true;
    }

    public String getCode() {
        return m_strCode;
    }

    /**
     * Like setDescription, this maps null to an empty string and always marks the object dirty.
     */
    public void setCode(String strCode) {
        if (strCode != null) {
            m_strCode = strCode;
        } else {
            m_strCode = "";
        }
        m_bIsDirty = true;
    }

    public int getLength() {
        return m_nLength;
    }

    public void setLength(int nLength) {
        m_nLength = nLength;
        m_bIsDirty = true;
    }

    /**
     * Unboxing a null Integer throws NullPointerException before the assignment, so neither the
     * field nor the flag changes.
     */
    public void setLength(Integer nLength) {
        m_nLength = nLength;
        m_bIsDirty = true;
    }

    public int getColor() {
        return m_nColor;
    }

    public void setColor(int nColor) {
        m_nColor = nColor;
        m_bIsDirty = true;
    }

    public void setColor(Integer nColor) {
        m_nColor = nColor;
        m_bIsDirty = true;
    }

    /**
     * Returns the description as is. That is null on a fresh object or copy and empty after
     * setDescription(null).
     */
    @Override
    public String toString() {
        return m_strDescription;
    }
}
