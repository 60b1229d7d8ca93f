package garrerex;

/**
 * Base class for all unit configuration settings classes.
 */
public abstract class AbstractConfigurationSettings implements DentalUnitSettings {

	/**
	 * The field default applies only until the constructor runs, which always overwrites it with
	 * the argument, null included.
	 */
	protected Unit.UnitTypes m_unitType = Unit.UnitTypes.UNIT_TYPE_NOT_AVAILABLE;
	protected String m_firmwareVer;

	/**
	 * Both values are stored as given, with no null or format check, so the getters can return
	 * null.
	 */
	protected AbstractConfigurationSettings(Unit.UnitTypes unitType, String firmwareVer) {
		m_firmwareVer = firmwareVer;
		m_unitType = unitType;
	}

	/*
	 * 
	 * @see garrerex.DentalUnitSettings#getSettingsType()
	 */
	@Override
	public int getSettingsType() {
		// settings type of configuration settings
		return 3;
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
		// Returns null, not an empty array; callers must handle null unless a subclass overrides
		// this.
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
