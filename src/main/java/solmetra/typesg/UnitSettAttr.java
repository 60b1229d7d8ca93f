package solmetra.typesg;

import java.io.Serializable;

/**
 * Serializable value holder for one attribute of a unit setting, linked through SettingID. It
 * carries an int, a double and a string value side by side; nothing here ties which one is used to
 * AttrType.
 */
public class UnitSettAttr implements Serializable {

	private boolean m_bIsDirty = false;
	protected int m_nAttrID;
	protected int m_nHistoryID;
	/**
	 * Defaults to 1, like the other types in this package.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nSettingID;
	protected int m_nAttrType;
	protected int m_nIntValue;
	protected double m_dDoubleValue;
	protected String m_strStringValue;

	// Length definitions
	public final static short LEN_StringValue = 2000;

	// Orderable fields
	public final static short IDX_AttrID = 0;
	public final static short IDX_HistoryID = 1;
	public final static short IDX_Status = 2;
	public final static short IDX_UpdatedBy = 3;
	public final static short IDX_UpdatedDate = 4;
	public final static short IDX_UpdatedTime = 5;
	public final static short IDX_SettingID = 6;
	public final static short IDX_AttrType = 7;
	public final static short IDX_IntValue = 8;
	public final static short IDX_DoubleValue = 9;
	public final static short IDX_StringValue = 10;
	/**
	 * Equals the count of IDX_ constants, 0 through 10.
	 */
	public final static short NUM_FIELDS = 11;

	/**
	 * UnitSettAttr::UnitSettAttr - Constructor.
	 */
	public UnitSettAttr() {

	}

	/**
	 * UnitSettAttr::UnitSettAttr - Copy Constructor.
	 * @param other - the object to copy.
	 */
	public UnitSettAttr(UnitSettAttr other) {

		m_nAttrID = other.m_nAttrID;
		m_nHistoryID = other.m_nHistoryID;
		m_nStatus = other.m_nStatus;
		m_nUpdatedBy = other.m_nUpdatedBy;
		m_nUpdatedDate = other.m_nUpdatedDate;
		m_nUpdatedTime = other.m_nUpdatedTime;
		m_nSettingID = other.m_nSettingID;
		m_nAttrType = other.m_nAttrType;
		m_nIntValue = other.m_nIntValue;
		m_dDoubleValue = other.m_dDoubleValue;
		// A null string value stays null; otherwise the copy holds a distinct String with equal
		// content.
		if (other.m_strStringValue != null)
			m_strStringValue = new String(other.m_strStringValue);
    }

    /**
	 * UnitSettAttr::isEqual - Tests if objects are equal.
	 * @param other - the object to compare to.
	 */
	public boolean isEqual(UnitSettAttr other) {

		// Compares all fields but the dirty flag; a null other throws NullPointerException here.
		if (other.m_nAttrID != m_nAttrID) {
			return false;
		}
		if (other.m_nHistoryID != m_nHistoryID) {
			return false;
		}
		if (other.m_nStatus != m_nStatus) {
			return false;
		}
		if (other.m_nUpdatedBy != m_nUpdatedBy) {
			return false;
		}
		if (other.m_nUpdatedDate != m_nUpdatedDate) {
			return false;
		}
		if (other.m_nUpdatedTime != m_nUpdatedTime) {
			return false;
		}
		if (other.m_nSettingID != m_nSettingID) {
			return false;
		}
		if (other.m_nAttrType != m_nAttrType) {
			return false;
		}
		if (other.m_nIntValue != m_nIntValue) {
			return false;
		}
		// Primitive double comparison: NaN never equals itself, so two objects holding NaN are
		// unequal, while 0.0 and -0.0 count as equal.
		if (other.m_dDoubleValue != m_dDoubleValue) {
			return false;
		}
		// Exactly one null string value means unequal; both null passes.
		if ((other.m_strStringValue != null && m_strStringValue == null)
				|| (other.m_strStringValue == null && m_strStringValue != null)) {
			return false;
		}
		// Reached only with both null or both non-null, so equals runs only on two strings.
		if (other.m_strStringValue != null && !other.m_strStringValue.equals(m_strStringValue)) {
			return false;
		}
       // Objects match
		return true;
	}

	/**
	 * UnitSettAttr::isDirty - Determine if the object is dirty.
	 */
	public boolean isDirty() {

		return m_bIsDirty;
	}

	/**
	 * UnitSettAttr::setClean - Set the object to be clean.
	 */
	public void setClean() {

		m_bIsDirty = false;
	}

	/**
	 * UnitSettAttr::getAttrID - Get the contents of AttrID.
	 */
	public int getAttrID() {

		return m_nAttrID;
	}

	/**
	 * UnitSettAttr::setAttrID - Set the contents of AttrID.
	 */
	public void setAttrID(int nAttrID) {

		m_nAttrID = nAttrID;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setAttrID( int nAttrID );
	 * UnitSettAttr::setAttrID - Set the contents of AttrID.
	 */
	public void setAttrID(Integer oAttrID) {

		m_nAttrID = oAttrID;
		m_bIsDirty = true;
	}

	/**
	 * UnitSettAttr::getHistoryID - Get the contents of HistoryID.
	 */
	public int getHistoryID() {

		return m_nHistoryID;
	}

	/**
	 * UnitSettAttr::setHistoryID - Set the contents of HistoryID.
	 */
	public void setHistoryID(int nHistoryID) {

		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setHistoryID( int nHistoryID );
	 * UnitSettAttr::setHistoryID - Set the contents of HistoryID.
	 */
	public void setHistoryID(Integer oHistoryID) {

		m_nHistoryID = oHistoryID;
		m_bIsDirty = true;
	}

	/**
	 * UnitSettAttr::getStatus - Get the contents of Status.
	 */
	public int getStatus() {

		return m_nStatus;
	}

	/**
	 * UnitSettAttr::setStatus - Set the contents of Status.
	 */
	public void setStatus(int nStatus) {

		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setStatus( int nStatus );
	 * UnitSettAttr::setStatus - Set the contents of Status.
	 */
	public void setStatus(Integer oStatus) {

		m_nStatus = oStatus;
		m_bIsDirty = true;
	}

	/**
	 * UnitSettAttr::getUpdatedBy - Get the contents of UpdatedBy.
	 */
	public int getUpdatedBy() {

		return m_nUpdatedBy;
	}

	/**
	 * UnitSettAttr::setUpdatedBy - Set the contents of UpdatedBy.
	 */
	public void setUpdatedBy(int nUpdatedBy) {

		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setUpdatedBy( int nUpdatedBy );
	 * UnitSettAttr::setUpdatedBy - Set the contents of UpdatedBy.
	 */
	public void setUpdatedBy(Integer oUpdatedBy) {

		m_nUpdatedBy = oUpdatedBy;
		m_bIsDirty = true;
	}

	/**
	 * UnitSettAttr::getUpdatedDate - Get the contents of UpdatedDate.
	 */
	public int getUpdatedDate() {

		return m_nUpdatedDate;
	}

	/**
	 * UnitSettAttr::setUpdatedDate - Set the contents of UpdatedDate.
	 */
	public void setUpdatedDate(int nUpdatedDate) {

		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setUpdatedDate( int nUpdatedDate );
	 * UnitSettAttr::setUpdatedDate - Set the contents of UpdatedDate.
	 */
	public void setUpdatedDate(Integer oUpdatedDate) {

		m_nUpdatedDate = oUpdatedDate;
		m_bIsDirty = true;
	}

	/**
	 * UnitSettAttr::getUpdatedTime - Get the contents of UpdatedTime.
	 */
	public int getUpdatedTime() {

		return m_nUpdatedTime;
	}

	/**
	 * UnitSettAttr::setUpdatedTime - Set the contents of UpdatedTime.
	 */
	public void setUpdatedTime(int nUpdatedTime) {

		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setUpdatedTime( int nUpdatedTime );
	 * UnitSettAttr::setUpdatedTime - Set the contents of UpdatedTime.
	 */
	public void setUpdatedTime(Integer oUpdatedTime) {

		m_nUpdatedTime = oUpdatedTime;
		m_bIsDirty = true;
	}

	/**
	 * UnitSettAttr::getSettingID - Get the contents of SettingID.
	 */
	public int getSettingID() {

		return m_nSettingID;
	}

	/**
	 * UnitSettAttr::setSettingID - Set the contents of SettingID.
	 */
	public void setSettingID(int nSettingID) {

		m_nSettingID = nSettingID;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setSettingID( int nSettingID );
	 * UnitSettAttr::setSettingID - Set the contents of SettingID.
	 */
	public void setSettingID(Integer oSettingID) {

		m_nSettingID = oSettingID;
		m_bIsDirty = true;
	}

	/**
	 * UnitSettAttr::getAttrType - Get the contents of AttrType.
	 */
	public int getAttrType() {

		return m_nAttrType;
	}

	/**
	 * UnitSettAttr::setAttrType - Set the contents of AttrType.
	 */
	public void setAttrType(int nAttrType) {

		m_nAttrType = nAttrType;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setAttrType( int nAttrType );
	 * UnitSettAttr::setAttrType - Set the contents of AttrType.
	 */
	public void setAttrType(Integer oAttrType) {

		m_nAttrType = oAttrType;
		m_bIsDirty = true;
	}

	/**
	 * UnitSettAttr::getIntValue - Get the contents of IntValue.
	 */
	public int getIntValue() {

		return m_nIntValue;
	}

	/**
	 * UnitSettAttr::setIntValue - Set the contents of IntValue.
	 */
	public void setIntValue(int nIntValue) {

		m_nIntValue = nIntValue;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setIntValue( int nIntValue );
	 * UnitSettAttr::setIntValue - Set the contents of IntValue.
	 */
	public void setIntValue(Integer oIntValue) {

		// Unboxing a null Integer throws NullPointerException before the dirty flag is set, as in
		// every Integer overload here.
		m_nIntValue = oIntValue;
		m_bIsDirty = true;
	}

	/**
	 * UnitSettAttr::getDoubleValue - Get the contents of DoubleValue.
	 */
	public double getDoubleValue() {

		return m_dDoubleValue;
	}

	/**
	 * UnitSettAttr::setDoubleValue - Set the contents of DoubleValue.
	 */
	public void setDoubleValue(double dDoubleValue) {

		// Only a primitive overload exists for this field, unlike the int fields.
		m_dDoubleValue = dDoubleValue;
		m_bIsDirty = true;
	}

	/**
	 * UnitSettAttr::getStringValue - Get the contents of StringValue.
	 */
	public String getStringValue()	{

		return m_strStringValue;
	}

	/**
	 * UnitSettAttr::setStringValue - Set the contents of StringValue.
	 */
	public void setStringValue(String strStringValue) {

		// No check against LEN_StringValue of 2000; longer strings or null are stored as given.
		m_strStringValue = strStringValue;
		m_bIsDirty = true;
	}
}
