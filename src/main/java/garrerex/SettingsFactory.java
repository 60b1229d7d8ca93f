/*
 * Turns raw settings bytes into DentalUnitSettings for a given unit type and firmware version,
 * with one method each for user, calibration and configuration data.
 */
package garrerex;

import java.io.Serializable;

import garrerex.exceptions.ParameterException;

public interface SettingsFactory extends Serializable
{
	public DentalUnitSettings createUserSettings(byte[] data, Unit.UnitTypes unitType, String unitFirmwareVersion) 
			throws ParameterException;
	
	/**
	 * Unlike the other two, declares no ParameterException.
	 */
	public DentalUnitSettings createCalibrationSettings(byte[] data, Unit.UnitTypes unitType, String unitFirmwareVersion);

	public DentalUnitSettings createConfigurationSettings(byte[] data, Unit.UnitTypes unitType, String unitFirmwareVersion) 
			throws ParameterException;
}
