/*
 * Holds one typed attribute linked to an AE through an AE identifier. Besides its own identifier,
 * history identifier, status and update stamps, it carries a type code plus both an int value slot
 * and a string value slot. Every setter marks the object dirty, setClean clears the mark, and
 * neither constructor sets it. The copy constructor, isEqual and the IDX_ constants all follow the
 * same ten-field order.
 */
package sellemex.typesg;

import java.io.Serializable;

public class DicomAeAttrib implements Serializable  {


	
	public DicomAeAttrib() {
	
		
	} // end constructor
	
	
	/**
	 * Copies all ten values, duplicating the string only when it is non-null. The dirty flag is
	 * not carried over, so the copy starts clean.
	 */
	public DicomAeAttrib(DicomAeAttrib dataObj) {
	
        m_nAttribID = dataObj.m_nAttribID;
        m_nAeID = dataObj.m_nAeID;
        m_nHistoryID = dataObj.m_nHistoryID;
        m_nStatus = dataObj.m_nStatus;
        m_nUpdatedBy = dataObj.m_nUpdatedBy;
        m_nUpdatedDate = dataObj.m_nUpdatedDate;
        m_nUpdatedTime = dataObj.m_nUpdatedTime;
        m_nAttribType = dataObj.m_nAttribType;
        m_nIntValue = dataObj.m_nIntValue;
        if (dataObj.m_strStringValue != null) m_strStringValue = new String(dataObj.m_strStringValue);
		
	} // end constructor
	

	/**
	 * Checks the nine ints first, then the string, using the same null-safe rule as elsewhere:
	 * null on one side only is unequal, and null on both sides is equal. Both value slots always
	 * take part, so two attributes with the same type and int value still differ if one holds a
	 * leftover string. A null argument throws NullPointerException.
	 */
	public boolean isEqual(DicomAeAttrib dataObj) {
	
		if (dataObj.m_nAttribID != m_nAttribID) return false;
		if (dataObj.m_nAeID != m_nAeID) return false;
		if (dataObj.m_nHistoryID != m_nHistoryID) return false;
		if (dataObj.m_nStatus != m_nStatus) return false;
		if (dataObj.m_nUpdatedBy != m_nUpdatedBy) return false;
		if (dataObj.m_nUpdatedDate != m_nUpdatedDate) return false;
		if (dataObj.m_nUpdatedTime != m_nUpdatedTime) return false;
		if (dataObj.m_nAttribType != m_nAttribType) return false;
		if (dataObj.m_nIntValue != m_nIntValue) return false;
		if ((dataObj.m_strStringValue != null && m_strStringValue == null) || 
			(dataObj.m_strStringValue == null && m_strStringValue != null)) return false;
		else if (dataObj.m_strStringValue != null && !dataObj.m_strStringValue.equals(m_strStringValue)) return false;
		return true;
		
	} // end isEqual

    
    /**
     * Not transient, so the flag survives serialization along with the data.
     */
    private boolean m_bIsDirty = false;
    public boolean isDirty() { return m_bIsDirty; }
    public void setClean() { m_bIsDirty = false; }
    
        
    
	protected int m_nAttribID;
	protected int m_nAeID;
	protected int m_nHistoryID;
	/**
	 * A new object starts with status 1 rather than 0, while a copy takes the source's value.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	/**
	 * Stored as given. Nothing in this class ties the type code to which value slot is filled, and
	 * the int and string slots keep their values independently.
	 */
	protected int m_nAttribType;
	protected int m_nIntValue;
	protected String m_strStringValue;
	
	
	

	public int getAttribID() { return m_nAttribID; }
	public void setAttribID(int objVal) { m_nAttribID = objVal; m_bIsDirty = true; }
	/**
	 * The Integer overloads unbox their argument, so a null Integer throws NullPointerException
	 * before anything changes.
	 */
	public void setAttribID(Integer objVal) { m_nAttribID = objVal.intValue(); m_bIsDirty = true; }
	
	public int getAeID() { return m_nAeID; }
	public void setAeID(int objVal) { m_nAeID = objVal; m_bIsDirty = true; }
	public void setAeID(Integer objVal) { m_nAeID = objVal.intValue(); m_bIsDirty = true; }
	
	public int getHistoryID() { return m_nHistoryID; }
	public void setHistoryID(int objVal) { m_nHistoryID = objVal; m_bIsDirty = true; }
	public void setHistoryID(Integer objVal) { m_nHistoryID = objVal.intValue(); m_bIsDirty = true; }
	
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
	 * Accepts null and any length. LEN_StringValue is not checked here.
	 */
	public void setStringValue(String objVal) { m_strStringValue = objVal; m_bIsDirty = true; }
	
	
	/**
	 * Maximum string value length, which is declared here but enforced by no method in this class.
	 */
	public final static short LEN_StringValue = 100;
	

	/**
	 * Indexes 0 to 9 follow the declaration order of the ten fields.
	 */
	public final static short IDX_AttribID = 0;
	public final static short IDX_AeID = 1;
	public final static short IDX_HistoryID = 2;
	public final static short IDX_Status = 3;
	public final static short IDX_UpdatedBy = 4;
	public final static short IDX_UpdatedDate = 5;
	public final static short IDX_UpdatedTime = 6;
	public final static short IDX_AttribType = 7;
	public final static short IDX_IntValue = 8;
	public final static short IDX_StringValue = 9;

    /**
     * Must stay equal to the number of IDX_ constants, which here is 10.
     */
    public final static short NUM_FIELDS = 10;

    




} // end class
