/*
 * Holds one row of unit settings as a serializable bean, with field positions and text widths
 * given by the LEN_ and IDX_ constants. The getters return fields as stored. Every setter stores
 * its value and marks the object dirty. isDirty reports that flag and setClean clears it, so
 * callers can tell whether anything was set since creation or the last setClean. The copy
 * constructor and isEqual walk the same 17 data fields.
 */
package solmetra.typesg;

import java.io.Serializable;

import garrerex.Unit;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure, and adding,
 * removing or retyping a field changes it for serialized instances.
 */
public class UnitSettings implements Serializable {

	//
	// fields
	//
	private boolean		m_bIsDirty;
	/**
	 * Numeric fields start at 0 unless a constructor or setter assigns them.
	 */
	protected int		m_nSettingsID;
	protected int		m_nHistoryID;
	protected int		m_nStatus;
	protected int		m_nPersonID;
	protected int		m_nSettingIndex;
	/**
	 * Holds UNIT_TYPE_NOT_AVAILABLE after the no-arg constructor, and becomes null only if null is
	 * set or copied in.
	 */
	protected Unit.UnitTypes	m_nUnitType;
	/**
	 * Text fields start as null, and isEqual treats null as a distinct value.
	 */
	protected String	m_strFirmwareVer;
	protected String	m_strCupMiscParams;
	protected String	m_strInstrParams;
	protected String	m_strInstrPositions;
	protected String	m_strChairPositions;
	protected String	m_strBamxParams;
	protected String	m_strOpLightParams;
	/**
	 * Plain ints whose encoding is not fixed by this class; isEqual compares them numerically.
	 */
	protected int		m_nUpdatedDate;
	protected int		m_nUpdatedTime;
	protected int		m_nUpdatedBy;
	protected String	m_strSettingName;

	//
	// constants and indices of fields
	//

	// maximum length of selected fields

	public final static short	LEN_FirmwareVer		= 20;
	public final static short	LEN_CupMiscParams	= 600;
	public final static short	LEN_InstrParams		= 600;
	public final static short	LEN_InstrPositions	= 100;
	public final static short	LEN_ChairPositions	= 600;
	public final static short	LEN_BamxParams		= 600;
	public final static short	LEN_OpLightParams	= 100;
	public final static short	LEN_SettingName		= 100;

	// indices of fields in the physical table

	public final static short IDX_SettingsID		= 0;
	public final static short IDX_HistoryID			= 1;
	public final static short IDX_Status			= 2;
	public final static short IDX_PersonID			= 3;
	public final static short IDX_SettingIndex		= 4;
	public final static short IDX_UnitType			= 5;
	public final static short IDX_FirmwareVer		= 6;
	public final static short IDX_CupMiscParams		= 7;
	public final static short IDX_InstrParams		= 8;
	public final static short IDX_InstrPositions	= 9;
	public final static short IDX_ChairPositions	= 10;
	public final static short IDX_BamxParams		= 11;
	public final static short IDX_OpLightParams		= 12;
	public final static short IDX_UpdatedDate		= 13;
	public final static short IDX_UpdatedTime		= 14;
	public final static short IDX_UpdatedBy			= 15;
	public final static short IDX_SettingName		= 16;
	/**
	 * One more than the highest index, IDX_SettingName = 16, giving 17; a new column needs its own
	 * IDX_ value and a raised count.
	 */
	public final static short NUM_FIELDS			= 17;	// tot. number of fields in the physical tbl

	//
	// functions
	//

	public UnitSettings() {
		super();

		// initialize data fields
		m_bIsDirty		= false;
		// Only Status gets a non-zero default, so a new object and a zero-filled row differ in
		// isEqual, for example Status 1 against 0.
		m_nStatus		= 1;	// default
		m_nUnitType		= Unit.UnitTypes.UNIT_TYPE_NOT_AVAILABLE;
	}

	/**
	 * Copies every data field but not m_bIsDirty, which takes Java's default false, so the copy
	 * starts clean even if rhs is dirty; rhs must not be null, or the first access throws
	 * NullPointerException.
	 */
	public UnitSettings(UnitSettings rhs) {
		m_nSettingsID	= rhs.m_nSettingsID;
		m_nHistoryID	= rhs.m_nHistoryID;
		m_nStatus		= rhs.m_nStatus;
		m_nPersonID		= rhs.m_nPersonID;
		m_nSettingIndex	= rhs.m_nSettingIndex;
		m_nUnitType		= rhs.m_nUnitType;

		// here we must check if NULL values are returned; if yes handle them
		if (rhs.m_strFirmwareVer != null)
			m_strFirmwareVer = new String(rhs.m_strFirmwareVer);
		// Each string is copied only when non-null, so a null source stays null instead of
		// reaching new String(null), which would throw.
		if (rhs.m_strCupMiscParams != null)
			m_strCupMiscParams = new String(rhs.m_strCupMiscParams);
		if (rhs.m_strInstrParams != null)
			m_strInstrParams = new String(rhs.m_strInstrParams);
		if (rhs.m_strInstrPositions != null)
			m_strInstrPositions	= new String(rhs.m_strInstrPositions);
		if (rhs.m_strChairPositions != null)
			m_strChairPositions	= new String(rhs.m_strChairPositions);
		if (rhs.m_strBamxParams != null)
			m_strBamxParams	= new String(rhs.m_strBamxParams);
		if (rhs.m_strOpLightParams != null)
			m_strOpLightParams = new String(rhs.m_strOpLightParams);

		// These three ints are copied between the string blocks, in the same order as the IDX_
		// columns.
		m_nUpdatedDate	= rhs.m_nUpdatedDate;
		m_nUpdatedTime	= rhs.m_nUpdatedTime;
		m_nUpdatedBy	= rhs.m_nUpdatedBy;

		// here we must check if NULL values are returned; if yes handle them
		if (rhs.m_strSettingName != null)
			m_strSettingName	= new String(rhs.m_strSettingName);
	}

	/**
	 *	Return True if data is equal.
	 */
	public boolean isEqual(UnitSettings rhs) {

		// Returns false at the first differing field, so the order of checks only affects speed;
		// rhs must be non-null, and the dirty flag is not compared.
		if (rhs.m_nSettingsID != m_nSettingsID)
			return false;
		if (rhs.m_nHistoryID != m_nHistoryID)
			return false;
		if (rhs.m_nStatus != m_nStatus)
			return false;
		if (rhs.m_nPersonID != m_nPersonID)
			return false;
		if (rhs.m_nSettingIndex != m_nSettingIndex)
			return false;
		// Compared with != by reference, not with equals.
		if (rhs.m_nUnitType != m_nUnitType)
			return false;

		// here we must check if NULL values are returned; if yes handle them
		if (	(rhs.m_strFirmwareVer != null && m_strFirmwareVer == null) || (rhs.m_strFirmwareVer == null && m_strFirmwareVer != null)	)

			return false;

		// The check just above has already ruled out a null mismatch, so only a non-null pair
		// reaches equals, and two nulls pass both checks as equal: null/null passes, while
		// "A"/null fails above.
		if (	rhs.m_strFirmwareVer != null && !rhs.m_strFirmwareVer.equals(m_strFirmwareVer)	)
			return false;

		if (	(rhs.m_strCupMiscParams != null && m_strCupMiscParams == null) || (rhs.m_strCupMiscParams == null && m_strCupMiscParams != null)	)

			return false;

		if (	rhs.m_strCupMiscParams != null && !rhs.m_strCupMiscParams.equals(m_strCupMiscParams)	)
			return false;

		if (	(rhs.m_strInstrParams != null && m_strInstrParams == null) || (rhs.m_strInstrParams == null && m_strInstrParams != null)	)

			return false;

		if (	rhs.m_strInstrParams != null && !rhs.m_strInstrParams.equals(m_strInstrParams)	)
			return false;

		if (	(rhs.m_strInstrPositions != null && m_strInstrPositions == null) || (rhs.m_strInstrPositions == null && m_strInstrPositions != null)	)

			return false;

		if (	rhs.m_strInstrPositions != null && !rhs.m_strInstrPositions.equals(m_strInstrPositions)	)
			return false;

		if (	(rhs.m_strChairPositions != null && m_strChairPositions == null) || (rhs.m_strChairPositions == null && m_strChairPositions != null)	)

			return false;

		if (	rhs.m_strChairPositions != null && !rhs.m_strChairPositions.equals(m_strChairPositions)	)
			return false;

		if (	(rhs.m_strBamxParams != null && m_strBamxParams == null) || (rhs.m_strBamxParams == null && m_strBamxParams != null)	)

			return false;

		if (	rhs.m_strBamxParams != null && !rhs.m_strBamxParams.equals(m_strBamxParams)	)
			return false;

		if (	(rhs.m_strOpLightParams != null && m_strOpLightParams == null) || (rhs.m_strOpLightParams == null && m_strOpLightParams != null)	)

			return false;

		if (	rhs.m_strOpLightParams != null && !rhs.m_strOpLightParams.equals(m_strOpLightParams)	)
			return false;

		// Compared only after all the text parameter fields, following the IDX_ column order.
		if (rhs.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (rhs.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if (rhs.m_nUpdatedBy != m_nUpdatedBy)
			return false;

		// here we must check if NULL values are returned; if yes handle them
		if (	(rhs.m_strSettingName != null && m_strSettingName == null) || (rhs.m_strSettingName == null && m_strSettingName != null)	)

			return false;

		if (	rhs.m_strSettingName != null && !rhs.m_strSettingName.equals(m_strSettingName)	)
			return false;

		// Reached only when all 17 data fields match, the same count as NUM_FIELDS.
		return true;
	}


	/**
	 * Return True if class data has been modified (is dirty)
	 */
	public boolean isDirty() {
		// True after any setter call since construction or the last setClean, even if the value
		// stored was the same.
		return m_bIsDirty;
	}

	/**
	 * Mark class data as unmodified (clean)
	 */
	public void setClean() {
		// Clears the flag without touching data; the next setter call sets it again.
		m_bIsDirty = false;
	}

	public int getSettingsID() {
		return m_nSettingsID;
	}

	public void  setSettingsID(int nSettingsID) {
		m_nSettingsID = nSettingsID;
		// Marked dirty whether or not the value changed, so calling setSettingsID(5) when it is
		// already 5 still makes isDirty true.
		m_bIsDirty = true;
	}

	public void  setSettingsID(Integer nSettingsID) {
		// Auto-unboxing a null Integer throws NullPointerException before either field changes, so
		// the object stays as it was.
		m_nSettingsID = nSettingsID;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void  setHistoryID(int nHistoryID) {
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public void  setHistoryID(Integer nHistoryID) {
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void  setStatus(int nStatus) {
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public void  setStatus(Integer nStatus) {
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public int getPersonID() {
		return m_nPersonID;
	}

	public void  setPersonID(int nPersonID) {
		m_nPersonID = nPersonID;
		m_bIsDirty = true;
	}

	public void  setPersonID(Integer nPersonID) {
		m_nPersonID = nPersonID;
		m_bIsDirty = true;
	}

	public int getSettingIndex() {
		return m_nSettingIndex;
	}

	public void  setSettingIndex(int nSettingIndex) {
		m_nSettingIndex = nSettingIndex;
		m_bIsDirty = true;
	}

	public void  setSettingIndex(Integer nSettingIndex) {
		m_nSettingIndex = nSettingIndex;
		m_bIsDirty = true;
	}

	public Unit.UnitTypes getUnitType() {
		return m_nUnitType;
	}

	/**
	 * Accepts null, which replaces the NOT_AVAILABLE default and is then compared by reference in
	 * isEqual.
	 */
	public void setUnitType(Unit.UnitTypes nUnitType) {
		m_nUnitType = nUnitType;
		m_bIsDirty = true;
	}

	public String getFirmwareVer() {
		return m_strFirmwareVer;
	}

	/**
	 * Stores the caller's reference as given, and null is allowed and equals only another null in
	 * isEqual.
	 */
	public void  setFirmwareVer(String strFirmwareVer) {
		m_strFirmwareVer = strFirmwareVer;
		m_bIsDirty = true;
	}

	public String getCupMiscParams() {
		return m_strCupMiscParams;
	}

	public void  setCupMiscParams(String strCupMiscParams) {
		m_strCupMiscParams = strCupMiscParams;
		m_bIsDirty = true;
	}

	public String getInstrParams() {
		return m_strInstrParams;
	}

	public void  setInstrParams(String strInstrParams) {
		m_strInstrParams = strInstrParams;
		m_bIsDirty = true;
	}

	public String getInstrPositions() {
		return m_strInstrPositions;
	}

	public void  setInstrPositions(String strInstrPositions) {
		m_strInstrPositions = strInstrPositions;
		m_bIsDirty = true;
	}

	public String getChairPositions() {
		return m_strChairPositions;
	}

	/**
	 * Same pattern as the other text setters: the value is stored as given and the object is
	 * marked dirty.
	 */
	public void  setChairPositions(String strChairPositions) {
		m_strChairPositions = strChairPositions;
		m_bIsDirty = true;
	}

	public String getBamxParams() {
		return m_strBamxParams;
	}

	public void  setBamxParams(String strBamxParams) {
		m_strBamxParams = strBamxParams;
		m_bIsDirty = true;
	}

	public String getOpLightParams() {
		return m_strOpLightParams;
	}

	public void  setOpLightParams(String strOpLightParams) {
		m_strOpLightParams = strOpLightParams;
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void  setUpdatedDate(int nUpdatedDate) {
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	/**
	 * Unboxes like the other Integer overloads, so a null argument throws and leaves both the date
	 * and the dirty flag unchanged.
	 */
	public void  setUpdatedDate(Integer nUpdatedDate) {
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void  setUpdatedTime(int nUpdatedTime) {
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public void  setUpdatedTime(Integer nUpdatedTime) {
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	/**
	 * Both overloads set the same field and the dirty flag, so the only difference is how the
	 * argument is passed.
	 */
	public void  setUpdatedBy(int nUpdatedBy) {
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public void  setUpdatedBy(Integer nUpdatedBy) {
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public String getSettingName() {
		return m_strSettingName;
	}

	/**
	 * The last field in IDX_ order; setting it marks the object dirty like every other setter.
	 */
	public void  setSettingName(String strSettingName) {
		m_strSettingName = strSettingName;
		m_bIsDirty = true;
	}
}
