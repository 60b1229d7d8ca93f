package garrerex;

/**
 * Base class for all unit user settings classes.
 */
public abstract class AbstractUserSettings implements DentalUnitSettings {

	/**
	 * The field default applies only until the constructor runs, which always overwrites it with
	 * the argument, null included.
	 */
	protected Unit.UnitTypes m_unitType = Unit.UnitTypes.UNIT_TYPE_NOT_AVAILABLE;
	protected String m_firmwareVer;

	/**
	 * Both values are stored as given and not checked, so either getter may return null.
	 */
	protected AbstractUserSettings(Unit.UnitTypes unitType, String firmwareVer) {
		m_firmwareVer = firmwareVer;
		m_unitType = unitType;
	}

	/*
	 * 
	 * @see garrerex.DentalUnitSettings#getSettingsType()
	 */
	@Override
	public int getSettingsType() {
		// settings type of user settings
		return 1;
	}

	/*
	 * 
	 * @see garrerex.DentalUnitSettings#getUnitType()
	 */
	@Override
	public Unit.UnitTypes getUnitType() {
		return m_unitType;
	}

	/*
	 * 
	 * @see garrerex.DentalUnitSettings#getFirmwareVersion()
	 */
	@Override
	public String getFirmwareVersion() {
		return m_firmwareVer;
	}

	/*
	 * 
	 * @see garrerex.DentalUnitSettings#getSettingsFile()
	 */
	@Override
	public byte[] getSettingsFile() {
		// Returns null, not an empty array; setSettingsFile below ignores its argument, so nothing
		// set there is read back here.
		return null;
	}

	/*
	 * 
	 * @see garrerex.DentalUnitSettings#setSettingsFile(byte[])
	 */
	@Override
	public void setSettingsFile(byte[] settingsFile) {
	}

}
