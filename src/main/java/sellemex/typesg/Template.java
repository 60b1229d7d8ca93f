/*
 * Holds one template record with identifiers, an update stamp, a layout type and a description,
 * and gives each field a getter and a setter. Every setter sets the dirty flag, and only setClean
 * clears it. The copy constructor and isEqual cover the eight data fields but not that flag. The
 * IDX_ constants give positions 0 to 7, and NUM_FIELDS gives the count of 8.
 */
package sellemex.typesg;

import java.io.Serializable;

public class Template implements Serializable {

	
	/**
	 * Neither copied by the copy constructor nor compared by isEqual, so a copied template starts
	 * clean.
	 */
	private boolean m_bIsDirty = false; 

		
	protected int m_nTemplateID;
	protected int m_nHistoryID;
	/**
	 * Starts at 1, so a freshly constructed template reports status 1 rather than 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nLayoutType;
	protected String m_strDescription;

	/**
	 * setDescription does not check strings against this length.
	 */
	public static final short LEN_Description = 64;

	/**
	 * Indices 0 through 7 follow the field declaration order, and NUM_FIELDS stays one past the
	 * last index.
	 */
	public static final short IDX_TemplateID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UpdatedBy = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_LayoutType = 6;
	public static final short IDX_Description = 7;

	public static final short NUM_FIELDS = 8;
	
	
	public Template() {};
		
	
	// copy constructor  
	public Template(Template  oTemplate) {

		// Copies each field and leaves the new object clean; a null argument throws
		// NullPointerException at this line.
		this.m_nTemplateID = oTemplate.m_nTemplateID;
		this.m_nHistoryID = oTemplate.m_nHistoryID;
		this.m_nStatus = oTemplate.m_nStatus;
		this.m_nUpdatedBy = oTemplate.m_nUpdatedBy;
		this.m_nUpdatedDate = oTemplate.m_nUpdatedDate;
		this.m_nUpdatedTime = oTemplate.m_nUpdatedTime;
		this.m_nLayoutType = oTemplate.m_nLayoutType;
		// A null description stays null; otherwise the copy holds a separate String with equal
		// contents.
		if (oTemplate.m_strDescription!= null)			
			this.m_strDescription = new String(oTemplate.m_strDescription);
		 
	}
	
	
	/**
	 * Returns false at the first differing field and throws NullPointerException on a null
	 * argument; every field here is an int or a String, so floating-point cases such as NaN do not
	 * arise.
	 */
	public boolean isEqual(Template oTemplate) {
		if (oTemplate.m_nTemplateID != m_nTemplateID)
			return false;
		if (oTemplate.m_nHistoryID != m_nHistoryID)
			return false;
		if (oTemplate.m_nStatus != m_nStatus)
			return false;
		if (oTemplate.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if (oTemplate.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (oTemplate.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if (oTemplate.m_nLayoutType != m_nLayoutType)
			return false;
		// Returns false when only one description is null, so the equals call below only runs when
		// both are non-null.
		if ((oTemplate.m_strDescription != null && m_strDescription == null) ||
		    (oTemplate.m_strDescription == null && m_strDescription != null))
			return false;
		if (oTemplate.m_strDescription != null) { 
			if (!(oTemplate.m_strDescription.equals(m_strDescription)))
				return false;
		}
		
		return true;			
	}

	
	public boolean isDirty() {
		return m_bIsDirty;
	}
	
	public void setClean() {
		m_bIsDirty= false;
	}
	
	
	public int getTemplateID() {
		return m_nTemplateID;
	}
	
	public void setTemplateID(int nTemplateID) {
		m_nTemplateID = nTemplateID ;
		m_bIsDirty = true;
	}
	
	/**
	 * Unboxes its argument, so a null Integer throws NullPointerException and leaves the field and
	 * the flag unchanged; every Integer overload in this class does the same.
	 */
	public void setTemplateID(Integer nTemplateID) {
		m_nTemplateID = nTemplateID ;
		m_bIsDirty = true;
	}
	
	public int getHistoryID() {
		return m_nHistoryID;
	}
	
	public void setHistoryID(int nHistoryID) {
		m_nHistoryID = nHistoryID ;
		m_bIsDirty = true;
	}
	
	public void setHistoryID(Integer nHistoryID) {
		m_nHistoryID = nHistoryID ;
		m_bIsDirty = true;
	}
	
	public int getStatus() {
		return m_nStatus;
	}
	
	public void setStatus(int nStatus) {
		m_nStatus = nStatus ;
		m_bIsDirty = true;
	}
	
	public void setStatus(Integer nStatus) {
		m_nStatus = nStatus ;
		m_bIsDirty = true;
	}
	
	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}
	
	public void setUpdatedBy(int nUpdatedBy) {
		m_nUpdatedBy = nUpdatedBy ;
		m_bIsDirty = true;
	}
	
	public void setUpdatedBy(Integer nUpdatedBy) {
		m_nUpdatedBy = nUpdatedBy ;
		m_bIsDirty = true;
	}
	
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}
	
	public void setUpdatedDate(int nUpdatedDate) {
		m_nUpdatedDate = nUpdatedDate ;
		m_bIsDirty = true;
	}
	
	public void setUpdatedDate(Integer nUpdatedDate) {
		m_nUpdatedDate = nUpdatedDate ;
		m_bIsDirty = true;
	}
	
	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}
	
	public void setUpdatedTime(int nUpdatedTime) {
		m_nUpdatedTime = nUpdatedTime ;
		m_bIsDirty = true;
	}
	
	public void setUpdatedTime(Integer nUpdatedTime) {
		m_nUpdatedTime = nUpdatedTime ;
		m_bIsDirty = true;
	}
	
	public int getLayoutType() {
		return m_nLayoutType;
	}
	
	public void setLayoutType(int nLayoutType) {
		m_nLayoutType = nLayoutType ;
		m_bIsDirty = true;
	}
	
	public void setLayoutType(Integer nLayoutType) {
		m_nLayoutType = nLayoutType ;
		m_bIsDirty = true;
	}
	
	public String getDescription() {
		return m_strDescription;
	}
	
	/**
	 * Stores the reference directly, null included, and marks the object dirty even if the text is
	 * unchanged.
	 */
	public void setDescription(String strDescription) {
		m_strDescription = strDescription ;
		m_bIsDirty = true;
	}
	

}
