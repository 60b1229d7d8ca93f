/*
 * Holds one launch-target record: identifiers, a status, update stamps, two numeric references,
 * and name, path and command-line strings. Each setter marks the object dirty until setClean is
 * called. Copying and isEqual go through every data field but not that mark, and the IDX_ and
 * NUM_FIELDS constants number the data fields in declaration order.
 */
package ralradex.typesg;

import java.io.Serializable;

public class LaunchTarget implements Serializable {
	/**
	 * Set to true by every setter regardless of whether the value changed, and cleared only by
	 * setClean. It is not transient, so it survives serialization.
	 */
	private boolean m_bIsDirty = false;
	protected int m_nLtID;
	protected int m_nHistoryID;
	protected int m_nStatus;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nClientWsID;
	protected int m_nModuleID;
	protected String m_strName;
	protected String m_strPath;
	protected String m_strCommandLine;

	/**
	 * None of these lengths is checked by the setters here; setName, setPath and setCommandLine
	 * store whatever string they receive.
	 */
	public final static short LEN_Name = 50;
	public final static short LEN_Path = 500;
	public final static short LEN_CommandLine = 200;

	/**
	 * Indexes run 0 through 10 in field declaration order, with the dirty flag excluded, so
	 * NUM_FIELDS equals the count of data fields.
	 */
	public final static short IDX_LtID = 0;
	public final static short IDX_HistoryID = 1;
	public final static short IDX_Status = 2;
	public final static short IDX_UpdatedBy = 3;
	public final static short IDX_UpdatedDate = 4;
	public final static short IDX_UpdatedTime = 5;
	public final static short IDX_ClientWsID = 6;
	public final static short IDX_ModuleID = 7;
	public final static short IDX_Name = 8;
	public final static short IDX_Path = 9;
	public final static short IDX_CommandLine = 10;
	public final static short NUM_FIELDS = 11;

	/**
	 * Only status gets a non-default value (1). The ints stay 0, the three strings stay null, and
	 * the flag starts false.
	 */
	public LaunchTarget() {
		m_nStatus = 1;
	}

	/**
	 * The new object is clean even if o was dirty. Each string that is non-null is duplicated with
	 * new String, and a null one is left null.
	 */
	public LaunchTarget(LaunchTarget o) {
		super();
		this.m_nLtID = o.m_nLtID;
		this.m_nHistoryID = o.m_nHistoryID;
		this.m_nStatus = o.m_nStatus;
		this.m_nUpdatedBy = o.m_nUpdatedBy;
		this.m_nUpdatedDate = o.m_nUpdatedDate;
		this.m_nUpdatedTime = o.m_nUpdatedTime;
		this.m_nClientWsID = o.m_nClientWsID;
		this.m_nModuleID = o.m_nModuleID;
		if(o.m_strName != null)
			this.m_strName = new String(o.m_strName);
		if(o.m_strPath != null)
			this.m_strPath = new String(o.m_strPath);
		if(o.m_strCommandLine != null)
			this.m_strCommandLine = new String(o.m_strCommandLine);
	}

	/**
	 * Field-by-field comparison that ignores the dirty flag. Calling it with null throws
	 * NullPointerException on the first field access.
	 */
	public boolean isEqual(LaunchTarget o) {
		if(o.m_nLtID != this.m_nLtID)
			return false;
		if(o.m_nHistoryID != this.m_nHistoryID)
			return false;
		if(o.m_nStatus != this.m_nStatus)
			return false;
		if(o.m_nUpdatedBy != this.m_nUpdatedBy)
			return false;
		if(o.m_nUpdatedDate != this.m_nUpdatedDate)
			return false;
		if(o.m_nUpdatedTime != this.m_nUpdatedTime)
			return false;
		if(o.m_nClientWsID != this.m_nClientWsID)
			return false;
		if(o.m_nModuleID != this.m_nModuleID)
			return false;
		// The same two-step test is repeated for path and command line. The first step rejects a
		// null/non-null mismatch, the second compares contents when o's value is non-null, and two
		// nulls pass both steps.
		if((o.m_strName != null) && (this.m_strName == null) || (o.m_strName == null) && (this.m_strName != null))
			return false;
		if((o.m_strName != null) && (!o.m_strName.equals(this.m_strName)))
			return false;
		if((o.m_strPath != null) && (this.m_strPath == null) || (o.m_strPath == null) && (this.m_strPath != null))
			return false;
		if((o.m_strPath != null) && (!o.m_strPath.equals(this.m_strPath)))
			return false;
		if((o.m_strCommandLine != null) && (this.m_strCommandLine == null) || (o.m_strCommandLine == null) && (this.m_strCommandLine != null))
			return false;
		if((o.m_strCommandLine != null) && (!o.m_strCommandLine.equals(this.m_strCommandLine)))
			return false;
		return true;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}

	public void setClean() {
		m_bIsDirty = false;
	}

	public int getLtID() {
		return m_nLtID;
	}

	public void setLtID(int nLtID) {
		this.m_nLtID = nLtID;
		m_bIsDirty = true;
	}

	/**
	 * Unboxing a null Integer here, or in any other Integer overload in this class, throws
	 * NullPointerException and leaves the object unchanged.
	 */
	public void setLtID(Integer nLtID) {
		this.m_nLtID = nLtID;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int nHistoryID) {
		this.m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public void setHistoryID(Integer nHistoryID) {
		this.m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int nStatus) {
		this.m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public void setStatus(Integer nStatus) {
		this.m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy) {
		this.m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public void setUpdatedBy(Integer nUpdatedBy) {
		this.m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nUpdatedDate) {
		this.m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	public void setUpdatedDate(Integer nUpdatedDate) {
		this.m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nUpdatedTime) {
		this.m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public void setUpdatedTime(Integer nUpdatedTime) {
		this.m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public int getClientWsID() {
		return m_nClientWsID;
	}

	public void setClientWsID(int nClientWsID) {
		this.m_nClientWsID = nClientWsID;
		m_bIsDirty = true;
	}

	public void setClientWsID(Integer nClientWsID) {
		this.m_nClientWsID = nClientWsID;
		m_bIsDirty = true;
	}

	public int getModuleID() {
		return m_nModuleID;
	}

	public void setModuleID(int nModuleID) {
		this.m_nModuleID = nModuleID;
		m_bIsDirty = true;
	}

	public void setModuleID(Integer nModuleID) {
		this.m_nModuleID = nModuleID;
		m_bIsDirty = true;
	}

	public String getName() {
		return m_strName;
	}

	/**
	 * Null is accepted. isEqual then matches this name only against another null name.
	 */
	public void setName(String strName) {
		this.m_strName = strName;
		m_bIsDirty = true;
	}

	public String getPath() {
		return m_strPath;
	}

	public void setPath(String strPath) {
		this.m_strPath = strPath;
		m_bIsDirty = true;
	}

	public String getCommandLine() {
		return m_strCommandLine;
	}

	public void setCommandLine(String strCommandLine) {
		this.m_strCommandLine = strCommandLine;
		m_bIsDirty = true;
	}

}
