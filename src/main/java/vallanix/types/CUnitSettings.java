package vallanix.types;

import garrerex.DentalUnitUserSettings;

import vallanix.tools.UnitSettingsConverter;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import solmetra.typesg.UnitSettings;

/**
 * Class CUnitSettings wraps UnitSettings object and has some wrapper methods
 * to get attributes
 * 
 */
public class CUnitSettings
{
	/** The Constant INDEX_USER_SETTING means that index is user defined one. */
	public static final int INDEX_USER_SETTING = 0;
	
	/** The Constant INDEX_GLOBAL_SETTING meaning that index is defining unit globals. */
	public static final int INDEX_GLOBAL_SETTING = 9999;
	
	/** The m_unitSettings wrapped instance. */
	private UnitSettings m_unitSettings;

	/**
	 * Instantiates a new c settings.
	 * 
	 * @param settings
	 *            the settings to be wrapped.
	 */
	public CUnitSettings(UnitSettings settings)
	{
		// Wrap the settings without making a copy
		m_unitSettings = settings;
	}

	/**
	 * Wrapped settings converted to GARREREX user settings.
	 * 
	 * @return the garrerex settings
	 */
	public DentalUnitUserSettings getGarrerexSettings()
	{
		// Stays null when nothing is wrapped or when conversion throws, so callers must handle a
		// null result in both cases.
		DentalUnitUserSettings userSettings = null;
		try
		{
			if (m_unitSettings != null)
				userSettings = UnitSettingsConverter.fromRxLibToGarrerexSettings(m_unitSettings);
		}
		catch (Exception e)
		{
			// A conversion failure is logged and swallowed rather than rethrown.
			RxLogWriter.writeLogMsg("CUnitSettings: getGarrerexSettings: Failed to convert settings to pmuapisettings", e);
		}
		return userSettings;
	}

	/**
	 * Gets unit settings wrapped by CUnitsettings
	 * 
	 * @return the UnitSettings
	 */
	public UnitSettings getUnitSettings()
	{
		return m_unitSettings;
	}

	/**
	 * Get userId.
	 * 
	 * @return userId
	 */
	public int getUserId()
	{
		// -1 is returned when no settings are wrapped, so it can be told apart from a real person
		// id.
		int iVal = -1;

		if (m_unitSettings != null)
			iVal = m_unitSettings.getPersonID();

		return iVal;
	}

	/**
	 * Get settings name.
	 * 
	 * @return settingName
	 */
	public String getName()
	{
		// Unlike getUserId, this does not check for wrapped null settings and throws if none are
		// wrapped.
		String name = m_unitSettings.getSettingName();
		if (name == null)
			name = "Not Named";
		return name;
	}

	/**
	 * Get updated date and time.
	 * 
	 * @return updateDtTime
	 */
	public String getUpdatedDateTime()
	{
		// Date and time are stored as two ints and combined into one long before formatting.
		int iDate = m_unitSettings.getUpdatedDate();
		int iTime = m_unitSettings.getUpdatedTime();
		long lDataTime = RxTimeTools.dateTimeToLong(iDate, iTime);
		return RxTimeTools.formatDateTime(lDataTime, " ");
	}

	/**
	 * Get firmware version.
	 * 
	 * @return firmwareVer
	 */
	public String getFirmwareVer()
	{
		String firmwareVer = m_unitSettings.getFirmwareVer();
		if (firmwareVer == null)
			firmwareVer = "?.?.?.?";
		return firmwareVer;
	}

	/**
	 * Indicates if settings are defining global settings of the unit
	 * 
	 * @return true if settings index is global
	 */
	public boolean isGlobal()
	{
		// Only the exact value INDEX_GLOBAL_SETTING counts as global; any other index, not just
		// INDEX_USER_SETTING, reads as user settings.
		if (m_unitSettings.getSettingIndex() == INDEX_GLOBAL_SETTING)
			return true;
		else
			return false;
	}

	/**
	 * Flags if settings are those of unit settings
	 * 
	 * @param isGlobal
	 *            set settings to be globals
	 */
	public void setToGlobal(boolean isGlobal)
	{
		// Clearing the global flag always resets the index to INDEX_USER_SETTING, so any earlier
		// non-global index is lost.
		if (isGlobal)
			m_unitSettings.setSettingIndex(INDEX_GLOBAL_SETTING);
		else
			m_unitSettings.setSettingIndex(INDEX_USER_SETTING);
	}
}
