/*
 * Holds one AE record in nine fields: an AE identifier, a history identifier, a status, the
 * updater and update date and time as ints, a title and a host name as strings, and a port number.
 * Every setter marks the object dirty, setClean clears the mark, and neither constructor sets it.
 * The copy constructor and isEqual visit the fields in the same order that the IDX_ constants
 * number them. NUM_FIELDS gives their count.
 */
package sellemex.typesg;

import java.io.Serializable;

public class DicomAe implements Serializable  {


	
	public DicomAe() {
	
		
	} // end constructor
	
	
	/**
	 * Each string is copied with new String only when it is non-null, so a null title or host name
	 * stays null in the copy. The dirty flag is not copied, so the copy starts clean.
	 */
	public DicomAe(DicomAe dataObj) {
	
        m_nAeID = dataObj.m_nAeID;
        m_nHistoryID = dataObj.m_nHistoryID;
        m_nStatus = dataObj.m_nStatus;
        m_nUpdatedBy = dataObj.m_nUpdatedBy;
        m_nUpdatedDate = dataObj.m_nUpdatedDate;
        m_nUpdatedTime = dataObj.m_nUpdatedTime;
        if (dataObj.m_strAeTitle != null) m_strAeTitle = new String(dataObj.m_strAeTitle);
        if (dataObj.m_strHostName != null) m_strHostName = new String(dataObj.m_strHostName);
        m_nPortNumber = dataObj.m_nPortNumber;
		
	} // end constructor
	

	/**
	 * Ints are compared with != and the method returns false at the first mismatch. For each
	 * string, null on exactly one side means unequal, and null on both sides passes on to the next
	 * field. Otherwise String.equals decides, so a title of "A" against null returns false and
	 * null against null does not. A null argument throws NullPointerException.
	 */
	public boolean isEqual(DicomAe dataObj) {
	
		if (dataObj.m_nAeID != m_nAeID) return false;
		if (dataObj.m_nHistoryID != m_nHistoryID) return false;
		if (dataObj.m_nStatus != m_nStatus) return false;
		if (dataObj.m_nUpdatedBy != m_nUpdatedBy) return false;
		if (dataObj.m_nUpdatedDate != m_nUpdatedDate) return false;
		if (dataObj.m_nUpdatedTime != m_nUpdatedTime) return false;
		if ((dataObj.m_strAeTitle != null && m_strAeTitle == null) || 
			(dataObj.m_strAeTitle == null && m_strAeTitle != null)) return false;
		else if (dataObj.m_strAeTitle != null && !dataObj.m_strAeTitle.equals(m_strAeTitle)) return false;
		if ((dataObj.m_strHostName != null && m_strHostName == null) || 
			(dataObj.m_strHostName == null && m_strHostName != null)) return false;
		else if (dataObj.m_strHostName != null && !dataObj.m_strHostName.equals(m_strHostName)) return false;
		if (dataObj.m_nPortNumber != m_nPortNumber) return false;
		return true;
		
	} // end isEqual

    
    /**
     * Not transient, so a serialized object keeps its dirty state.
     */
    private boolean m_bIsDirty = false;
    public boolean isDirty() { return m_bIsDirty; }
    public void setClean() { m_bIsDirty = false; }
    
        
    
	protected int m_nAeID;
	protected int m_nHistoryID;
	/**
	 * A new object starts with status 1 rather than 0, while a copy takes the source's status
	 * instead.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected String m_strAeTitle;
	protected String m_strHostName;
	protected int m_nPortNumber;
	
	
	

	public int getAeID() { return m_nAeID; }
	public void setAeID(int objVal) { m_nAeID = objVal; m_bIsDirty = true; }
	/**
	 * The Integer overloads unbox their argument, so a null Integer throws NullPointerException
	 * and leaves both the field and the dirty flag unchanged.
	 */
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
	
	public String getAeTitle() { return m_strAeTitle; }
	/**
	 * Stores the reference as given, including null, with no check against LEN_AeTitle.
	 */
	public void setAeTitle(String objVal) { m_strAeTitle = objVal; m_bIsDirty = true; }
	
	public String getHostName() { return m_strHostName; }
	public void setHostName(String objVal) { m_strHostName = objVal; m_bIsDirty = true; }
	
	public int getPortNumber() { return m_nPortNumber; }
	public void setPortNumber(int objVal) { m_nPortNumber = objVal; m_bIsDirty = true; }
	public void setPortNumber(Integer objVal) { m_nPortNumber = objVal.intValue(); m_bIsDirty = true; }
	
	
	/**
	 * Maximum lengths for the title and host name. Nothing in this class checks them, so callers
	 * must enforce them where it matters.
	 */
	public final static short LEN_AeTitle = 16;
	public final static short LEN_HostName = 64;
	

	/**
	 * Indexes 0 to 8 follow the declaration order of the nine fields.
	 */
	public final static short IDX_AeID = 0;
	public final static short IDX_HistoryID = 1;
	public final static short IDX_Status = 2;
	public final static short IDX_UpdatedBy = 3;
	public final static short IDX_UpdatedDate = 4;
	public final static short IDX_UpdatedTime = 5;
	public final static short IDX_AeTitle = 6;
	public final static short IDX_HostName = 7;
	public final static short IDX_PortNumber = 8;

    /**
     * Must stay equal to the number of IDX_ constants, which here is 9.
     */
    public final static short NUM_FIELDS = 9;

    




} // end class
