package garrerex;

import java.io.Serializable;

/**
 * An abstract container for the settings for a specific dentalUnit.
 * 
 */
public interface DentalUnitSettings extends Serializable {

	/** This object contains User Settings for a Software Configuration. */
	public static final int TYPE_USER_SETTINGS = 1;
	/** This object contains Calibration data for the Dental Unit. */
	public static final int TYPE_CALIBRATION_SETTINGS = 2;
	/** This object contains Configuration data for the Dental Unit. */
	public static final int TYPE_CONFIGURATION_SETTINGS = 3;

	/**
	 * @return The UnitType. 
	 */
	public abstract Unit.UnitTypes getUnitType();

	/** 
	 * @return Returns the type of settings this object represents. 
	 */
	public abstract int getSettingsType();
	
	/** 
	 * @return Returns the settings of a settings file.
	 */
	public abstract byte[] getSettings();

	/**
	 * @return The byte array containing the settings file for the Proface panel. 
	 */
	public abstract byte[] getSettingsFile();	

	/** 
	 * @param settingsFile The byte array containing the settings file for the Proface panel. 
	 */
	public abstract void setSettingsFile(byte[] settingsFile);
	
	/** Returns the firmware version. */
	public abstract String getFirmwareVersion();
}
