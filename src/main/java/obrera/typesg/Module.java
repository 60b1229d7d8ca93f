/*
 * Holds one module record as ten serializable int fields, using the same dirty-flag scheme as
 * License: every setter sets the flag, setClean clears it, and neither the copy constructor nor
 * isEqual touches it. Fields are declared, copied and compared in the order of the IDX_ constants,
 * which run from 0 to 9, with NUM_FIELDS one past the end.
 */
package obrera.typesg;

import java.io.Serializable;

public class Module implements Serializable
{
    // Local to this class
    private boolean m_bIsDirty = false;

    // Data fields
    protected int m_nModuleID;
    protected int m_nHistoryID;
    /**
     * Defaults to 1; every other field starts at 0.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nLicenseID;
    protected int m_nModuleCode;
    protected int m_nNumberUsers;
    protected int m_nExpiryDate;

    // CONSTRUCTOR(S)
    public Module()
    {
    }

    /**
     * Copies all ten fields but not the dirty flag, so the new object starts clean; with only ints
     * there are no null cases to guard, apart from a null source, which throws.
     */
    public Module(Module source)
    {
        m_nModuleID = source.m_nModuleID;
        m_nHistoryID = source.m_nHistoryID;
        m_nStatus = source.m_nStatus;
        m_nUpdatedBy = source.m_nUpdatedBy;
        m_nUpdatedDate = source.m_nUpdatedDate;
        m_nUpdatedTime = source.m_nUpdatedTime;
        m_nLicenseID = source.m_nLicenseID;
        m_nModuleCode = source.m_nModuleCode;
        m_nNumberUsers = source.m_nNumberUsers;
        m_nExpiryDate = source.m_nExpiryDate;
    }

    // PUBLIC METHODS
    public boolean isEqual(Module source)
    {
        // Plain int comparisons in IDX order, returning false at the first mismatch; a null source
        // throws NullPointerException here.
        if (source.m_nModuleID != m_nModuleID)
            return false;
        if (source.m_nHistoryID != m_nHistoryID)
            return false;
        if (source.m_nStatus != m_nStatus)
            return false;
        if (source.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if (source.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if (source.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if (source.m_nLicenseID != m_nLicenseID)
            return false;
        if (source.m_nModuleCode != m_nModuleCode)
            return false;
        if (source.m_nNumberUsers != m_nNumberUsers)
            return false;
        if (source.m_nExpiryDate != m_nExpiryDate)
            return false;
        // Reached only when all ten fields match; the dirty flag is never compared.
        return true;
    }

    /**
     * True after any setter call since construction or the last setClean, even one that wrote the
     * same value.
     */
    public boolean isDirty()
    {
        return m_bIsDirty;
    }

    public void setClean()
    {
        m_bIsDirty = false;
    }

    // Data field Setters/Getters
    public int getModuleID()
    {
        return m_nModuleID;
    }

    public void setModuleID(int nID)
    {
        m_nModuleID = nID; m_bIsDirty = true;
    }

    /**
     * Auto-unboxes nID, so a null argument throws NullPointerException before the field or the
     * flag changes.
     */
    public void setModuleID(Integer nID)
    {
        m_nModuleID = nID; m_bIsDirty = true;
    }

    public int getHistoryID()
    {
        return m_nHistoryID;
    }

    public void setHistoryID(int nID)
    {
        m_nHistoryID = nID; m_bIsDirty = true;
    }

    public void setHistoryID(Integer nID)
    {
        m_nHistoryID = nID; m_bIsDirty = true;
    }

    public int getStatus()
    {
        return m_nStatus;
    }

    public void setStatus(int nStatus)
    {
        m_nStatus = nStatus; m_bIsDirty = true;
    }

    public void setStatus(Integer nStatus)
    {
        m_nStatus = nStatus; m_bIsDirty = true;
    }

    public int getUpdatedBy()
    {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy(int nUpdatedBy)
    {
        m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true;
    }

    public void setUpdatedBy(Integer nUpdatedBy)
    {
        m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true;
    }

    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate(int nDate)
    {
        m_nUpdatedDate = nDate; m_bIsDirty = true;
    }

    public void setUpdatedDate(Integer nDate)
    {
        m_nUpdatedDate = nDate; m_bIsDirty = true;
    }

    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int nTime)
    {
        m_nUpdatedTime = nTime; m_bIsDirty = true;
    }

    public void setUpdatedTime(Integer nTime)
    {
        m_nUpdatedTime = nTime; m_bIsDirty = true;
    }

    public int getLicenseID()
    {
        return m_nLicenseID;
    }

    public void setLicenseID(int nID)
    {
        m_nLicenseID = nID; m_bIsDirty = true;
    }

    public void setLicenseID(Integer nID)
    {
        m_nLicenseID = nID; m_bIsDirty = true;
    }

    public int getModuleCode()
    {
        return m_nModuleCode;
    }

    public void setModuleCode(int nCode)
    {
        m_nModuleCode = nCode; m_bIsDirty = true;
    }

    public void setModuleCode(Integer nCode)
    {
        m_nModuleCode = nCode; m_bIsDirty = true;
    }

    public int getNumberUsers()
    {
        return m_nNumberUsers;
    }

    public void setNumberUsers(int nNumber)
    {
        m_nNumberUsers = nNumber; m_bIsDirty = true;
    }

    public void setNumberUsers(Integer nNumber)
    {
        m_nNumberUsers = nNumber; m_bIsDirty = true;
    }

    /**
     * The expiry date has only an int setter, unlike the other fields. An Integer argument is
     * therefore unboxed at the call site, and a null one throws there rather than inside this
     * method.
     */
    public void setExpiryDate(int expiryDate) {
    	m_nExpiryDate = expiryDate; m_bIsDirty = true;
    }
    
    public int getExpiryDate() {
    	return m_nExpiryDate;
    }
    
    // Constants
    public static final short IDX_ModuleID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_LicenseID = 6;
    public static final short IDX_ModuleCode = 7;
    public static final short IDX_NumberUsers = 8;
    /**
     * IDX_ExpiryDate is 9, matching expiry's last place among the fields and in the copy and
     * compare order.
     */
    public static final short IDX_ExpiryDate = 9;
	/**
	 * One past the last index, equal to the ten data fields; the dirty flag is not counted.
	 */
	public static final short NUM_FIELDS = 10;
}
