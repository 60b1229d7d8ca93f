/*
 * Holds one setting record that is tied to a client workstation id: identifiers, a status, update
 * stamps, a key, and int, double and string value slots. Setters mark the object dirty until
 * setClean is called. The copy constructor and isEqual cover all data fields but not that mark,
 * and the IDX_ constants fix each field's position.
 */
package ralradex.typesg;

import java.io.Serializable;

public class LocalSetting implements Serializable {
	/**
	 * Every setter raises this flag, including setters called with the current value, and setClean
	 * is the only way to lower it. Being non-transient, it is carried through serialization.
	 */
	private boolean m_bIsDirty = false;
	protected int m_nSettingID;
	protected int m_nHistoryID;
	protected int m_nClientWsID;
	protected int m_nStatus;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nSKey;
	protected int m_nIntValue;
	protected double m_dDoubleValue;
	protected String m_strStringValue;

	/**
	 * This length is not applied anywhere in the class; setStringValue keeps strings of any
	 * length.
	 */
	public final static short LEN_StringValue = 260;

	/**
	 * IDX_ClientWsID sits at 2, so Status and every later index is one higher than in
	 * GlobalSetting's numbering. The indexes end at 10, and NUM_FIELDS is 11.
	 */
	public final static short IDX_SettingID = 0;
	public final static short IDX_HistoryID = 1;
	public final static short IDX_ClientWsID = 2;
	public final static short IDX_Status = 3;
	public final static short IDX_UpdatedBy = 4;
	public final static short IDX_UpdatedDate = 5;
	public final static short IDX_UpdatedTime = 6;
	public final static short IDX_SKey = 7;
	public final static short IDX_IntValue = 8;
	public final static short IDX_DoubleValue = 9;
	public final static short IDX_StringValue = 10;
	public final static short NUM_FIELDS = 11;

	/**
	 * Status defaults to 1 and all other fields to 0, 0.0 or null. The object starts clean.
	 */
	public LocalSetting() {
		m_nStatus = 1;
	}

	/**
	 * The copy is clean regardless of o's flag. A non-null string value is duplicated into a
	 * distinct String, and a null one stays null.
	 */
	public LocalSetting(LocalSetting o) {
		super();
		this.m_nSettingID = o.m_nSettingID;
		this.m_nHistoryID = o.m_nHistoryID;
		this.m_nClientWsID = o.m_nClientWsID;
		this.m_nStatus = o.m_nStatus;
		this.m_nUpdatedBy = o.m_nUpdatedBy;
		this.m_nUpdatedDate = o.m_nUpdatedDate;
		this.m_nUpdatedTime = o.m_nUpdatedTime;
		this.m_nSKey = o.m_nSKey;
		this.m_nIntValue = o.m_nIntValue;
		this.m_dDoubleValue = o.m_dDoubleValue;
		if(o.m_strStringValue != null)
			this.m_strStringValue = new String(o.m_strStringValue);
	}

	/**
	 * Only data fields take part in the comparison, never the dirty flag. A null o throws
	 * NullPointerException.
	 */
	public boolean isEqual(LocalSetting o) {
		if(o.m_nSettingID != this.m_nSettingID)
			return false;
		if(o.m_nHistoryID != this.m_nHistoryID)
			return false;
		if(o.m_nClientWsID != this.m_nClientWsID)
			return false;
		if(o.m_nStatus != this.m_nStatus)
			return false;
		if(o.m_nUpdatedBy != this.m_nUpdatedBy)
			return false;
		if(o.m_nUpdatedDate != this.m_nUpdatedDate)
			return false;
		if(o.m_nUpdatedTime != this.m_nUpdatedTime)
			return false;
		if(o.m_nSKey != this.m_nSKey)
			return false;
		if(o.m_nIntValue != this.m_nIntValue)
			return false;
		// With primitive !=, a NaN double never compares equal, while 0.0 and -0.0 do.
		if(o.m_dDoubleValue != this.m_dDoubleValue)
			return false;
		// Two nulls count as equal. A null on one side only returns false here, before equals
		// could be called on it.
		if((o.m_strStringValue != null) && (this.m_strStringValue == null) || (o.m_strStringValue == null) && (this.m_strStringValue != null))
			return false;
		if((o.m_strStringValue != null) && (!o.m_strStringValue.equals(this.m_strStringValue)))
			return false;
		return true;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}

	public void setClean() {
		m_bIsDirty = false;
	}

	public int getSettingID() {
		return m_nSettingID;
	}

	public void setSettingID(int nSettingID) {
		this.m_nSettingID = nSettingID;
		m_bIsDirty = true;
	}

	/**
	 * Auto-unboxing makes a null argument throw NullPointerException, and the same holds for every
	 * Integer setter in this class.
	 */
	public void setSettingID(Integer nSettingID) {
		this.m_nSettingID = nSettingID;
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

	public int getSKey() {
		return m_nSKey;
	}

	public void setSKey(int nSKey) {
		this.m_nSKey = nSKey;
		m_bIsDirty = true;
	}

	public void setSKey(Integer nSKey) {
		this.m_nSKey = nSKey;
		m_bIsDirty = true;
	}

	public int getIntValue() {
		return m_nIntValue;
	}

	public void setIntValue(int nIntValue) {
		this.m_nIntValue = nIntValue;
		m_bIsDirty = true;
	}

	public void setIntValue(Integer nIntValue) {
		this.m_nIntValue = nIntValue;
		m_bIsDirty = true;
	}

	public double getDoubleValue() {
		return m_dDoubleValue;
	}

	public void setDoubleValue(double dDoubleValue) {
		this.m_dDoubleValue = dDoubleValue;
		m_bIsDirty = true;
	}

	public String getStringValue() {
		return m_strStringValue;
	}

	public void setStringValue(String strStringValue) {
		this.m_strStringValue = strStringValue;
		m_bIsDirty = true;
	}

}
