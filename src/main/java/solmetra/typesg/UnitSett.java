package solmetra.typesg;

import java.io.Serializable;

import garrerex.Unit;

/**
 * Serializable value holder for one unit setting row. Dirty tracking works as in Room: setters set
 * it, setClean clears it, constructors leave it false.
 */
public class UnitSett implements Serializable {

	private boolean m_bIsDirty = false;
	protected int m_nSettingID;
	protected int m_nHistoryID;
	/**
	 * Defaults to 1, not 0, matching the other types in this package.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nSettingType;
	/**
	 * Starts at UNIT_TYPE_NOT_AVAILABLE rather than null, so getUnitType on a new object never
	 * returns null until setUnitType(null) is called.
	 */
	protected Unit.UnitTypes m_nUnitType = Unit.UnitTypes.UNIT_TYPE_NOT_AVAILABLE;
	protected String m_strFirmwareVer;

	// Length definitions
	public final static short LEN_FirmwareVer = 30;

	// Orderable fields
	public final static short IDX_SettingID = 0;
	public final static short IDX_HistoryID = 1;
	public final static short IDX_Status = 2;
	public final static short IDX_UpdatedBy = 3;
	public final static short IDX_UpdatedDate = 4;
	public final static short IDX_UpdatedTime = 5;
	public final static short IDX_SettingType = 6;
	public final static short IDX_UnitType = 7;
	public final static short IDX_FirmwareVer = 8;
	/**
	 * Equals the count of IDX_ constants, 0 through 8.
	 */
	public final static short NUM_FIELDS = 9;

	/**
	 * UnitSett::UnitSett - Constructor.
	 */
	public UnitSett() {

	}

	/**
	 * UnitSett::UnitSett - Copy Constructor.
	 * @param other - the object to copy.
	 */
	public UnitSett(UnitSett other) {

		m_nSettingID = other.m_nSettingID;
		m_nHistoryID = other.m_nHistoryID;
		m_nStatus = other.m_nStatus;
		m_nUpdatedBy = other.m_nUpdatedBy;
		m_nUpdatedDate = other.m_nUpdatedDate;
		m_nUpdatedTime = other.m_nUpdatedTime;
		m_nSettingType = other.m_nSettingType;
		// Enum constants are shared, so copying the reference is enough.
		m_nUnitType = other.m_nUnitType;
		// A null firmware version stays null; otherwise the copy gets a distinct String of equal
		// content.
		if (other.m_strFirmwareVer != null)
			m_strFirmwareVer = new String(other.m_strFirmwareVer);
    }

    /**
	 * UnitSett::isEqual - Tests if objects are equal.
	 * @param other - the object to compare to.
	 */
	public boolean isEqual(UnitSett other) {

		// Compares all fields but the dirty flag; a null other throws NullPointerException here.
		if (other.m_nSettingID != m_nSettingID) {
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
		if (other.m_nSettingType != m_nSettingType) {
			return false;
		}
		// Reference comparison is correct for enum constants, including when both are null.
		if (other.m_nUnitType != m_nUnitType) {
			return false;
		}
		// Exactly one null firmware version means unequal; both null passes.
		if ((other.m_strFirmwareVer != null && m_strFirmwareVer == null)
				|| (other.m_strFirmwareVer == null && m_strFirmwareVer != null)) {
			return false;
		}
		if (other.m_strFirmwareVer != null && !other.m_strFirmwareVer.equals(m_strFirmwareVer)) {
			return false;
		}
       // Objects match
		return true;
	}

	/**
	 * UnitSett::isDirty - Determine if the object is dirty.
	 */
	public boolean isDirty() {

		return m_bIsDirty;
	}

	/**
	 * UnitSett::setClean - Set the object to be clean.
	 */
	public void setClean() {

		m_bIsDirty = false;
	}

	/**
	 * UnitSett::getSettingID - Get the contents of SettingID.
	 */
	public int getSettingID() {

		return m_nSettingID;
	}

	/**
	 * UnitSett::setSettingID - Set the contents of SettingID.
	 */
	public void setSettingID(int nSettingID) {

		m_nSettingID = nSettingID;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setSettingID( int nSettingID );
	 * UnitSett::setSettingID - Set the contents of SettingID.
	 */
	public void setSettingID(Integer oSettingID) {

		m_nSettingID = oSettingID;
		m_bIsDirty = true;
	}

	/**
	 * UnitSett::getHistoryID - Get the contents of HistoryID.
	 */
	public int getHistoryID() {

		return m_nHistoryID;
	}

	/**
	 * UnitSett::setHistoryID - Set the contents of HistoryID.
	 */
	public void setHistoryID(int nHistoryID) {

		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setHistoryID( int nHistoryID );
	 * UnitSett::setHistoryID - Set the contents of HistoryID.
	 */
	public void setHistoryID(Integer oHistoryID) {

		m_nHistoryID = oHistoryID;
		m_bIsDirty = true;
	}

	/**
	 * UnitSett::getStatus - Get the contents of Status.
	 */
	public int getStatus() {

		return m_nStatus;
	}

	/**
	 * UnitSett::setStatus - Set the contents of Status.
	 */
	public void setStatus(int nStatus) {

		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setStatus( int nStatus );
	 * UnitSett::setStatus - Set the contents of Status.
	 */
	public void setStatus(Integer oStatus) {

		m_nStatus = oStatus;
		m_bIsDirty = true;
	}

	/**
	 * UnitSett::getUpdatedBy - Get the contents of UpdatedBy.
	 */
	public int getUpdatedBy() {

		return m_nUpdatedBy;
	}

	/**
	 * UnitSett::setUpdatedBy - Set the contents of UpdatedBy.
	 */
	public void setUpdatedBy(int nUpdatedBy) {

		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setUpdatedBy( int nUpdatedBy );
	 * UnitSett::setUpdatedBy - Set the contents of UpdatedBy.
	 */
	public void setUpdatedBy(Integer oUpdatedBy) {

		m_nUpdatedBy = oUpdatedBy;
		m_bIsDirty = true;
	}

	/**
	 * UnitSett::getUpdatedDate - Get the contents of UpdatedDate.
	 */
	public int getUpdatedDate() {

		return m_nUpdatedDate;
	}

	/**
	 * UnitSett::setUpdatedDate - Set the contents of UpdatedDate.
	 */
	public void setUpdatedDate(int nUpdatedDate) {

		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setUpdatedDate( int nUpdatedDate );
	 * UnitSett::setUpdatedDate - Set the contents of UpdatedDate.
	 */
	public void setUpdatedDate(Integer oUpdatedDate) {

		m_nUpdatedDate = oUpdatedDate;
		m_bIsDirty = true;
	}

	/**
	 * UnitSett::getUpdatedTime - Get the contents of UpdatedTime.
	 */
	public int getUpdatedTime() {

		return m_nUpdatedTime;
	}

	/**
	 * UnitSett::setUpdatedTime - Set the contents of UpdatedTime.
	 */
	public void setUpdatedTime(int nUpdatedTime) {

		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setUpdatedTime( int nUpdatedTime );
	 * UnitSett::setUpdatedTime - Set the contents of UpdatedTime.
	 */
	public void setUpdatedTime(Integer oUpdatedTime) {

		m_nUpdatedTime = oUpdatedTime;
		m_bIsDirty = true;
	}

	/**
	 * UnitSett::getSettingType - Get the contents of SettingType.
	 */
	public int getSettingType() {

		return m_nSettingType;
	}

	/**
	 * UnitSett::setSettingType - Set the contents of SettingType.
	 */
	public void setSettingType(int nSettingType) {

		m_nSettingType = nSettingType;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setSettingType( int nSettingType );
	 * UnitSett::setSettingType - Set the contents of SettingType.
	 */
	public void setSettingType(Integer oSettingType) {

		m_nSettingType = oSettingType;
		m_bIsDirty = true;
	}

	/**
	 * UnitSett::getUnitType - Get the contents of UnitType.
	 */
	public Unit.UnitTypes getUnitType() {

		return m_nUnitType;
	}

	/**
	 * UnitSett::setUnitType - Set the contents of UnitType.
	 */
	public void setUnitType(Unit.UnitTypes nUnitType) {

		// Accepts null, which replaces the non-null default.
		m_nUnitType = nUnitType;
		m_bIsDirty = true;
	}

	/**
	 * UnitSett::getFirmwareVer - Get the contents of FirmwareVer.
	 */
	public String getFirmwareVer()	{

		return m_strFirmwareVer;
	}

	/**
	 * UnitSett::setFirmwareVer - Set the contents of FirmwareVer.
	 */
	public void setFirmwareVer(String strFirmwareVer) {

		// Not checked against LEN_FirmwareVer; longer or null values are stored as given.
		m_strFirmwareVer = strFirmwareVer;
		m_bIsDirty = true;
	}
}
