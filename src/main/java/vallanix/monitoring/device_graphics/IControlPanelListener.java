package vallanix.monitoring.device_graphics;

import java.util.LinkedList;

import garrerex.DentalUnitSettings;

import solmetra.types.CUnitSett;

/**
 * Callback used by ControlPanelExtSettings to store, list and delete user settings. The panel
 * ignores it when it is null.
 */
public interface IControlPanelListener {

	/**
	 * Saves the given user settings
	 * 
	 * @param userSettings
	 *            User settings
	 * @param confSettings
	 *            Configuration settings
	 */
	public void saveUserSettings(DentalUnitSettings userSettings,
			DentalUnitSettings confSettings);

	/**
	 * Returns the available user settings
	 * 
	 * @return Available settings
	 */
	public LinkedList<CUnitSett> getUserSettings();

	/**
	 * Deletes the given unit setting
	 * 
	 * @param setting
	 *            Setting, which will be deleted
	 * @throws Exception
	 *             If the setting couldn't be deleted
	 */
	public void deleteUserSetting(CUnitSett setting) throws Exception;

}
