/*
 * Holds one stored attribute record that points to a view through m_nViewID and is keyed by a
 * module key string. It carries an integer, a string and a double value side by side. Each setter
 * writes its field and marks the record dirty, while the constructors and setClean leave the flag
 * false, so isDirty reports whether any setter has run since. The copy constructor and isEqual
 * cover all thirteen stored fields and ignore the dirty flag, and the IDX_ constants number those
 * fields in declaration order up to NUM_FIELDS.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ViewAttrib implements Serializable {
    
    /**
     * Raised by every setter, even one that writes an unchanged value, and cleared only by
     * setClean or construction; it is excluded from isEqual.
     */
    private boolean m_bIsDirty;
    protected int m_nAttribID;
    protected int m_nHistoryID;
    protected int m_nViewID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected String m_strModuleKey;
    protected int m_nAttribType;
    protected int m_nIntValue;
    protected String m_strStringValue;
    protected double m_dDoubleValue;
    protected int m_nViewPosition;
    
    /**
     * Length bounds for the two string fields; their setters store strings as given and do not
     * check these limits.
     */
    public static final short LEN_ModuleKey = 100;
    public static final short LEN_StringValue = 260;
    
    /**
     * One position per stored field, in declaration order, from 0 for m_nAttribID to 12 for
     * m_nViewPosition, so NUM_FIELDS is 13.
     */
    public static final short IDX_AttribID       = 0;
    public static final short IDX_HistoryID      = 1;
    public static final short IDX_ViewID         = 2;
    public static final short IDX_Status         = 3;
    public static final short IDX_UpdatedBy      = 4;
    public static final short IDX_UpdatedDate    = 5;
    public static final short IDX_UpdatedTime    = 6;
    public static final short IDX_ModuleKey      = 7;
    public static final short IDX_AttribType     = 8;
    public static final short IDX_IntValue       = 9;
    public static final short IDX_StringValue    = 10;
    public static final short IDX_DoubleValue    = 11;
    public static final short IDX_ViewPosition   = 12;
    public static final short NUM_FIELDS         = 13;

    /**
     * Starts with status 1, all other numbers 0 and both strings null, with the dirty flag clear.
     */
    public ViewAttrib()
    {
        m_bIsDirty     = false;
        m_nStatus      = 1;
    }
    
    /**
     * Copies all stored fields from source, giving each set string its own String object. The new
     * record is clean whatever the state of source's flag, and a null source throws
     * NullPointerException.
     */
    public ViewAttrib(ViewAttrib source)
    {
        m_bIsDirty     = false;
        m_nAttribID    = source.m_nAttribID;
        m_nHistoryID   = source.m_nHistoryID;
        m_nViewID      = source.m_nViewID;
        m_nStatus      = source.m_nStatus;
        m_nUpdatedBy   = source.m_nUpdatedBy;
        m_nUpdatedDate = source.m_nUpdatedDate;
        m_nUpdatedTime = source.m_nUpdatedTime;
        if(source.m_strModuleKey != null)
            m_strModuleKey = new String(source.m_strModuleKey);        
        m_nAttribType  = source.m_nAttribType;
        m_nIntValue    = source.m_nIntValue;
        if(source.m_strStringValue != null)
            m_strStringValue = new String(source.m_strStringValue);        
        m_dDoubleValue = source.m_dDoubleValue;
        m_nViewPosition = source.m_nViewPosition;
    }
    
    /**
     * True only when all thirteen stored fields match, returning false at the first difference.
     * All three value fields are compared whatever m_nAttribType holds, so a leftover int or
     * string value makes two otherwise equal attributes differ. A null source throws
     * NullPointerException.
     */
    public boolean isEqual(ViewAttrib source)
    {
        if(source.m_nAttribID           != m_nAttribID)
            return false;
        if(source.m_nHistoryID          != m_nHistoryID)
            return false;
        if(source.m_nViewID             != m_nViewID)
            return false;
        if(source.m_nStatus             != m_nStatus)
            return false;
        if(source.m_nUpdatedBy          != m_nUpdatedBy)
            return false;
        if(source.m_nUpdatedDate        != m_nUpdatedDate)
            return false;
        if(source.m_nUpdatedTime        != m_nUpdatedTime)
            return false;
        // Unequal when exactly one module key is null. The equals check below is skipped for a
        // null source key, so this line is what catches a null source key against a set local key.
        if((source.m_strModuleKey != null) && (m_strModuleKey == null) ||
            (source.m_strModuleKey == null) && (m_strModuleKey != null))
            return false;
        if((source.m_strModuleKey != null) && (source.m_strModuleKey.equals(m_strModuleKey) == false))
            return false;
        if(source.m_nAttribType         != m_nAttribType)
            return false;
        if(source.m_nIntValue           != m_nIntValue)
            return false;
        // The same null pairing rule applies to the string value: two nulls match, one null does
        // not, and two set strings are compared case-sensitively below.
        if((source.m_strStringValue != null) && (m_strStringValue == null) ||
            (source.m_strStringValue == null) && (m_strStringValue != null))
            return false;
        if((source.m_strStringValue != null) && (source.m_strStringValue.equals(m_strStringValue) == false))
            return false;
        // Exact double comparison, so a NaN value never matches, and a record holding NaN is
        // unequal to its own copy.
        if(source.m_dDoubleValue        != m_dDoubleValue)
            return false;
        if(source.m_nViewPosition       != m_nViewPosition)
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
    
    public int getAttribID()
    {
        return m_nAttribID;
    }
    
    public void setAttribID(int nValue)
    {
        m_nAttribID = nValue;
        m_bIsDirty = true;
    }
    
    public void setAttribID(Integer nValue)
    {
        m_nAttribID = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getHistoryID()
    {
        return m_nHistoryID;
    }
    
    public void setHistoryID(int nValue)
    {
        m_nHistoryID = nValue;
        m_bIsDirty = true;
    }
    
    public void setHistoryID(Integer nValue)
    {
        m_nHistoryID = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getViewID()
    {
        return m_nViewID;
    }
    
    public void setViewID(int nValue)
    {
        m_nViewID = nValue;
        m_bIsDirty = true;
    }
    
    public void setViewID(Integer nValue)
    {
        m_nViewID = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getStatus()
    {
        return m_nStatus;
    }
    
    public void setStatus(int nValue)
    {
        m_nStatus = nValue;
        m_bIsDirty = true;
    }
    
    public void setStatus(Integer nValue)
    {
        m_nStatus = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getUpdatedBy()
    {
        return m_nUpdatedBy;
    }
    
    public void setUpdatedBy(int nValue)
    {
        m_nUpdatedBy = nValue;
        m_bIsDirty = true;
    }
    
    public void setUpdatedBy(Integer nValue)
    {
        m_nUpdatedBy = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }
    
    public void setUpdatedDate(int nValue)
    {
        m_nUpdatedDate = nValue;
        m_bIsDirty = true;
    }
    
    public void setUpdatedDate(Integer nValue)
    {
        m_nUpdatedDate = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }
    
    public void setUpdatedTime(int nValue)
    {
        m_nUpdatedTime = nValue;
        m_bIsDirty = true;
    }
    
    public void setUpdatedTime(Integer nValue)
    {
        m_nUpdatedTime = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public String getModuleKey()
    {
        return m_strModuleKey;
    }
    
    public void setModuleKey(String strValue)
    {
        m_strModuleKey = strValue;
        m_bIsDirty = true;
    }
    
    public int getAttribType()
    {
        return m_nAttribType;
    }
    
    /**
     * Stores the type without validation; it does not clear or convert the three value fields.
     */
    public void setAttribType(int nValue)
    {
        m_nAttribType = nValue;
        m_bIsDirty = true;
    }
    
    public void setAttribType(Integer nValue)
    {
        m_nAttribType = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getIntValue()
    {
        return m_nIntValue;
    }
    
    public void setIntValue(int nValue)
    {
        m_nIntValue = nValue;
        m_bIsDirty = true;
    }
    
    /**
     * The argument is unboxed before any write, so null throws NullPointerException and leaves
     * both the record and its dirty flag unchanged.
     */
    public void setIntValue(Integer nValue)
    {
        m_nIntValue = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public String getStringValue()
    {
        return m_strStringValue;
    }
    
    public void setStringValue(String strValue)
    {
        m_strStringValue = strValue;
        m_bIsDirty = true;
    }
    
    public double getDoubleValue()
    {
        return m_dDoubleValue;
    }
    
    public void setDoubleValue(double dValue)
    {
        m_dDoubleValue = dValue;
        m_bIsDirty = true;
    }
    
    public int getViewPosition()
    {
        return m_nViewPosition;
    }
    
    /**
     * Only an int overload exists here, unlike the other integer fields; a null Integer passed in
     * is unboxed at the call and throws NullPointerException.
     */
    public void setViewPosition(int nValue)
    {
        m_nViewPosition = nValue;
        m_bIsDirty = true;
    }
    
}
