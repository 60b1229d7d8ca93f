/*
 * Holds one license record as seventeen serializable fields (IDs, status, update stamp, expiry,
 * user count, seven strings, software ID and version) together with a private dirty flag. Every
 * setter writes its field and raises the flag, and only setClean lowers it, so a caller can check
 * isDirty after a round of setter calls and then reset it. The copy constructor and isEqual both
 * walk the fields in the same order as the IDX_ constants. Nothing ties these three lists together
 * except that order, so adding a field means updating all of them and NUM_FIELDS.
 */
package obrera.typesg;

import java.io.Serializable;

public class License implements Serializable
{
    // Local to this class
    private boolean m_bIsDirty = false;

    // Data fields
    protected int m_nLicenseID;
    protected int m_nHistoryID;
    /**
     * Defaults to 1 rather than the int default of 0, so both a new License and a copy of an
     * untouched one carry status 1; every other int field starts at 0.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nExpiryDate;
    protected int m_nNumberUsers;
    /**
     * String fields start null, and both the copy constructor and isEqual treat null as a legal
     * value rather than an error.
     */
    protected String m_strName;
    protected String m_strEmail;
    protected String m_strDealer;
    protected String m_strComments;
    protected String m_strOrderNumber;
    protected String m_strSerialNumber;
    protected String m_strCountry;
    protected int m_nSoftwareID;
    protected int m_nVersion;

    // CONSTRUCTOR(S)
    public License()
    {
    }

    /**
     * Copies every data field but leaves m_bIsDirty at false, so the copy starts clean even when
     * source is dirty; a null source throws NullPointerException on the first read.
     */
    public License(License source)
    {
        m_nLicenseID = source.m_nLicenseID;
        m_nHistoryID = source.m_nHistoryID;
        m_nStatus = source.m_nStatus;
        m_nUpdatedBy = source.m_nUpdatedBy;
        m_nUpdatedDate = source.m_nUpdatedDate;
        m_nUpdatedTime = source.m_nUpdatedTime;
        m_nExpiryDate = source.m_nExpiryDate;
        m_nNumberUsers = source.m_nNumberUsers;
        // A null string stays null in the copy; a non-null one becomes a new String object with
        // equal content, so the copy never shares a String instance with source.
        if (source.m_strName != null)
            m_strName = new String(source.m_strName);
        if (source.m_strEmail != null)
            m_strEmail = new String(source.m_strEmail);
        if (source.m_strDealer != null)
            m_strDealer = new String(source.m_strDealer);
        if (source.m_strComments != null)
            m_strComments = new String(source.m_strComments);
        if (source.m_strOrderNumber != null)
            m_strOrderNumber = new String(source.m_strOrderNumber);
        if (source.m_strSerialNumber != null)
            m_strSerialNumber = new String(source.m_strSerialNumber);
        if (source.m_strCountry != null)
            m_strCountry = new String(source.m_strCountry);
        m_nSoftwareID = source.m_nSoftwareID;
        m_nVersion = source.m_nVersion;
    }

    // PUBLIC METHODS
    public boolean isEqual(License source)
    {
        // Compares fields in IDX order and returns false at the first difference; a null source
        // throws NullPointerException here, and the dirty flag plays no part, so a dirty and a
        // clean object holding the same data are equal.
        if (source.m_nLicenseID != m_nLicenseID)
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
        if (source.m_nExpiryDate != m_nExpiryDate)
            return false;
        if (source.m_nNumberUsers != m_nNumberUsers)
            return false;
        // For each string, this first test rejects a pair where exactly one side is null. The next
        // test calls equals only when source is non-null, which by then means both are, so two
        // nulls count as equal. Example: source name null and this name "A" returns false here.
        if ((source.m_strName != null && m_strName == null) || (source.m_strName == null && m_strName != null))
            return false;
        if (source.m_strName != null && source.m_strName.equals(m_strName) == false)
            return false;
        if ((source.m_strEmail != null && m_strEmail == null) || (source.m_strEmail == null && m_strEmail != null))
            return false;
        if (source.m_strEmail != null && source.m_strEmail.equals(m_strEmail) == false)
            return false;
        if ((source.m_strDealer != null && m_strDealer == null) || (source.m_strDealer == null && m_strDealer != null))
            return false;
        if (source.m_strDealer != null && source.m_strDealer.equals(m_strDealer) == false)
            return false;
        if ((source.m_strComments != null && m_strComments == null) || (source.m_strComments == null && m_strComments != null))
            return false;
        if (source.m_strComments != null && source.m_strComments.equals(m_strComments) == false)
            return false;
        if ((source.m_strOrderNumber != null && m_strOrderNumber == null) || (source.m_strOrderNumber == null && m_strOrderNumber != null))
            return false;
        if (source.m_strOrderNumber != null && source.m_strOrderNumber.equals(m_strOrderNumber) == false)
            return false;
        if ((source.m_strSerialNumber != null && m_strSerialNumber == null) || (source.m_strSerialNumber == null && m_strSerialNumber != null))
            return false;
        if (source.m_strSerialNumber != null && source.m_strSerialNumber.equals(m_strSerialNumber) == false)
            return false;
        if ((source.m_strCountry != null && m_strCountry == null) || (source.m_strCountry == null && m_strCountry != null))
            return false;
        if (source.m_strCountry != null && source.m_strCountry.equals(m_strCountry) == false)
            return false;
        if (source.m_nSoftwareID != m_nSoftwareID)
            return false;
        if (source.m_nVersion != m_nVersion)
            return false;

        // Reached only when all seventeen fields match, int by int and string by string.
        return true;
    }

    /**
     * True once any setter has run since construction or the last setClean, even if the value
     * written equals the old one.
     */
    public boolean isDirty()
    {
        return m_bIsDirty;
    }

    /**
     * The only place that lowers the flag.
     */
    public void setClean()
    {
        m_bIsDirty = false;
    }

    // Data field Setters/Getters
    public int getLicenseID()
    {
        return m_nLicenseID;
    }

    /**
     * Each int field has an int setter and an Integer overload; both write the field and set the
     * flag in one statement.
     */
    public void setLicenseID(int nID)
    {
        m_nLicenseID = nID; m_bIsDirty = true;
    }

    /**
     * Auto-unboxes nID before the assignment, so a null argument throws NullPointerException and
     * neither the field nor the flag changes.
     */
    public void setLicenseID(Integer nID)
    {
        m_nLicenseID = nID; m_bIsDirty = true;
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

    public int getExpiryDate()
    {
        return m_nExpiryDate;
    }

    public void setExpiryDate(int nDate)
    {
        m_nExpiryDate = nDate; m_bIsDirty = true;
    }

    public void setExpiryDate(Integer nDate)
    {
        m_nExpiryDate = nDate; m_bIsDirty = true;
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

    public String getName()
    {
        return m_strName;
    }

    /**
     * String setters store the reference as given, null included, and do not check its length
     * against LEN_Name or any other LEN_ value.
     */
    public void setName(String strName)
    {
        m_strName = strName; m_bIsDirty = true;
    }

    public String getEmail()
    {
        return m_strEmail;
    }

    public void setEmail(String strEmail)
    {
        m_strEmail = strEmail; m_bIsDirty = true;
    }

    public String getDealer()
    {
        return m_strDealer;
    }

    public void setDealer(String strDealer)
    {
        m_strDealer = strDealer; m_bIsDirty = true;
    }

    public String getComments()
    {
        return m_strComments;
    }

    public void setComments(String strComments)
    {
        m_strComments = strComments; m_bIsDirty = true;
    }
    
    public String getOrderNumber()
    {
        return m_strOrderNumber;
    }

    public void setOrderNumber(String strOrderNumber)
    {
        m_strOrderNumber = strOrderNumber; m_bIsDirty = true;
    }

    public String getSerialNumber()
    {
        return m_strSerialNumber;
    }

    public void setSerialNumber(String strSerialNumber)
    {
        m_strSerialNumber = strSerialNumber; m_bIsDirty = true;
    }

    public String getCountry()
    {
        return m_strCountry;
    }

    public void setCountry(String strCountry)
    {
        m_strCountry = strCountry; m_bIsDirty = true;
    }
    
    public int getSoftwareID()
    {
        return m_nSoftwareID;
    }

    public void setSoftwareID(int nID)
    {
        m_nSoftwareID = nID; m_bIsDirty = true;
    }

    public void setSoftwareID(Integer nID)
    {
        m_nSoftwareID = nID; m_bIsDirty = true;
    }

    public int getVersion()
    {
        return m_nVersion;
    }

    public void setVersion(int nVersion)
    {
        m_nVersion = nVersion; m_bIsDirty = true;
    }

    public void setVersion(Integer nVersion)
    {
        m_nVersion = nVersion; m_bIsDirty = true;
    }

    // Constants
    public static final short LEN_Name = 100;
    public static final short LEN_Email = 100;
    public static final short LEN_Dealer = 100;
    public static final short LEN_Comments = 100;
    public static final short LEN_OrderNumber = 20;
    public static final short LEN_SerialNumber = 20;
    /**
     * LEN_Country is 3, the shortest of the LEN_ values. Like the others it is only exposed as a
     * constant and is not applied by setCountry.
     */
    public static final short LEN_Country = 3;

    /**
     * The positions run from 0 to 16 and follow the order in which fields are declared, copied and
     * compared.
     */
    public static final short IDX_LicenseID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_ExpiryDate = 6;
    public static final short IDX_NumberUsers = 7;
    public static final short IDX_Name = 8;
    public static final short IDX_Email = 9;
    public static final short IDX_Dealer = 10;
    public static final short IDX_Comments = 11;
    public static final short IDX_OrderNumber = 12;
    public static final short IDX_SerialNumber = 13;
    public static final short IDX_Country = 14;
    public static final short IDX_SoftwareID = 15;
    public static final short IDX_Version = 16;
	/**
	 * One past the last index, which equals the count of data fields, 17; m_bIsDirty is not
	 * counted.
	 */
	public static final short NUM_FIELDS = 17;
}
