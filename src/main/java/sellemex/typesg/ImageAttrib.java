/*
 * Holds one typed attribute of an image in eleven fields: an attribute identifier, a history
 * identifier, an image identifier, a status, the updater and update date and time, a type code,
 * and three value slots (int, string and double). Every setter marks the object dirty, setClean
 * clears the mark, and neither constructor sets it. The copy constructor, isEqual and the IDX_
 * constants share one field order, in which the history identifier comes before the image
 * identifier. NUM_FIELDS is the field count.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImageAttrib implements Serializable  {


	
	public ImageAttrib() {
	
		
	} // end constructor
	
	
	/**
	 * Copies all eleven values, duplicating the string only when it is non-null. The dirty flag is
	 * left at false, so the copy starts clean whatever the source's state.
	 */
	public ImageAttrib(ImageAttrib dataObj) {
	
        m_nAttribID = dataObj.m_nAttribID;
        m_nHistoryID = dataObj.m_nHistoryID;
        m_nImageID = dataObj.m_nImageID;
        m_nStatus = dataObj.m_nStatus;
        m_nUpdatedBy = dataObj.m_nUpdatedBy;
        m_nUpdatedDate = dataObj.m_nUpdatedDate;
        m_nUpdatedTime = dataObj.m_nUpdatedTime;
        m_nAttribType = dataObj.m_nAttribType;
        m_nIntValue = dataObj.m_nIntValue;
        if (dataObj.m_strStringValue != null) m_strStringValue = new String(dataObj.m_strStringValue);
        m_dDoubleValue = dataObj.m_dDoubleValue;
		
	} // end constructor
	

	/**
	 * Returns false at the first differing field. The string uses the null-safe rule: null on both
	 * sides is equal, and null on only one side is unequal. The double is compared with !=, so a
	 * NaN value never equals anything, not even a copy of the same object, while 0.0 and -0.0
	 * compare equal. A null argument throws NullPointerException.
	 */
	public boolean isEqual(ImageAttrib dataObj) {
	
		if (dataObj.m_nAttribID != m_nAttribID) return false;
		if (dataObj.m_nHistoryID != m_nHistoryID) return false;
		if (dataObj.m_nImageID != m_nImageID) return false;
		if (dataObj.m_nStatus != m_nStatus) return false;
		if (dataObj.m_nUpdatedBy != m_nUpdatedBy) return false;
		if (dataObj.m_nUpdatedDate != m_nUpdatedDate) return false;
		if (dataObj.m_nUpdatedTime != m_nUpdatedTime) return false;
		if (dataObj.m_nAttribType != m_nAttribType) return false;
		if (dataObj.m_nIntValue != m_nIntValue) return false;
		if ((dataObj.m_strStringValue != null && m_strStringValue == null) || 
			(dataObj.m_strStringValue == null && m_strStringValue != null)) return false;
		else if (dataObj.m_strStringValue != null && !dataObj.m_strStringValue.equals(m_strStringValue)) return false;
		if (dataObj.m_dDoubleValue != m_dDoubleValue) return false;
		return true;
		
	} // end isEqual

    
    /**
     * Not transient, so the dirty state is kept through serialization.
     */
    private boolean m_bIsDirty = false;
    public boolean isDirty() { return m_bIsDirty; }
    public void setClean() { m_bIsDirty = false; }
    
        
    
	protected int m_nAttribID;
	protected int m_nHistoryID;
	protected int m_nImageID;
	/**
	 * A new object starts with status 1 rather than 0, while a copy takes the source's status.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	/**
	 * Stored as given. All three value slots hold their values independently of the type code, and
	 * isEqual compares every slot.
	 */
	protected int m_nAttribType;
	protected int m_nIntValue;
	protected String m_strStringValue;
	protected double m_dDoubleValue;
	
	
	

	public int getAttribID() { return m_nAttribID; }
	public void setAttribID(int objVal) { m_nAttribID = objVal; m_bIsDirty = true; }
	public void setAttribID(Integer objVal) { m_nAttribID = objVal.intValue(); m_bIsDirty = true; }
	
	public int getHistoryID() { return m_nHistoryID; }
	public void setHistoryID(int objVal) { m_nHistoryID = objVal; m_bIsDirty = true; }
	public void setHistoryID(Integer objVal) { m_nHistoryID = objVal.intValue(); m_bIsDirty = true; }
	
	public int getImageID() { return m_nImageID; }
	public void setImageID(int objVal) { m_nImageID = objVal; m_bIsDirty = true; }
	/**
	 * The Integer overloads unbox their argument, so a null Integer throws NullPointerException
	 * and leaves both the field and the flag unchanged.
	 */
	public void setImageID(Integer objVal) { m_nImageID = objVal.intValue(); m_bIsDirty = true; }
	
	public int getStatus() { return m_nStatus; }
	public void setStatus(int objVal) { m_nStatus = objVal; m_bIsDirty = true; }
	public void setStatus(Integer objVal) { m_nStatus = objVal.intValue(); m_bIsDirty = true; }
	
	public int getUpdatedBy() { return m_nUpdatedBy; }
	public void setUpdatedBy(int objVal) { m_nUpdatedBy = objVal; m_bIsDirty = true; }
	public void setUpdatedBy(Integer objVal) { m_nUpdatedBy = objVal.intValue(); m_bIsDirty = true; }
	
	public int getUpdatedDate() { return m_nUpdatedDate; }
	public void setUpdatedDate(int objVal) { m_nUpdatedDate = objVal; m_bIsDirty = true; }
	public void setUpdatedDate(Integer objVal) { m_nUpdatedDate = objVal.intValue(); m_bIsDirty = true; }
	
	public int getUpdatedTime() { return m_nUpdatedTime; }
	public void setUpdatedTime(int objVal) { m_nUpdatedTime = objVal; m_bIsDirty = true; }
	public void setUpdatedTime(Integer objVal) { m_nUpdatedTime = objVal.intValue(); m_bIsDirty = true; }
	
	public int getAttribType() { return m_nAttribType; }
	public void setAttribType(int objVal) { m_nAttribType = objVal; m_bIsDirty = true; }
	public void setAttribType(Integer objVal) { m_nAttribType = objVal.intValue(); m_bIsDirty = true; }
	
	public int getIntValue() { return m_nIntValue; }
	public void setIntValue(int objVal) { m_nIntValue = objVal; m_bIsDirty = true; }
	public void setIntValue(Integer objVal) { m_nIntValue = objVal.intValue(); m_bIsDirty = true; }
	
	public String getStringValue() { return m_strStringValue; }
	/**
	 * Accepts null and strings longer than LEN_StringValue, because no length check happens here.
	 */
	public void setStringValue(String objVal) { m_strStringValue = objVal; m_bIsDirty = true; }
	
	public double getDoubleValue() { return m_dDoubleValue; }
	/**
	 * Has only a primitive overload, unlike the int fields, which also accept an Integer.
	 */
	public void setDoubleValue(double objVal) { m_dDoubleValue = objVal; m_bIsDirty = true; }
	
	
	/**
	 * Maximum string value length, which no method in this class enforces.
	 */
	public final static short LEN_StringValue = 260;
	

	/**
	 * Indexes 0 to 10 follow the declaration order, so IDX_HistoryID is 1 and IDX_ImageID is 2.
	 */
	public final static short IDX_AttribID = 0;
	public final static short IDX_HistoryID = 1;
	public final static short IDX_ImageID = 2;
	public final static short IDX_Status = 3;
	public final static short IDX_UpdatedBy = 4;
	public final static short IDX_UpdatedDate = 5;
	public final static short IDX_UpdatedTime = 6;
	public final static short IDX_AttribType = 7;
	public final static short IDX_IntValue = 8;
	public final static short IDX_StringValue = 9;
	public final static short IDX_DoubleValue = 10;

    /**
     * Must stay equal to the number of IDX_ constants, which here is 11.
     */
    public final static short NUM_FIELDS = 11;

    




} // end class
