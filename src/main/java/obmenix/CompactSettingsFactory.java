/*
 * Implements the settings factory for compact units by wrapping raw settings bytes in the matching
 * compact settings class. User and configuration bytes are passed straight to the constructors,
 * which validate them and throw ParameterException on bad input.
 */
package obmenix;

import garrerex.DentalUnitSettings;
import garrerex.SettingsFactory;
import garrerex.Unit;
import garrerex.exceptions.ParameterException;

public class CompactSettingsFactory implements SettingsFactory {
	
    public DentalUnitSettings createUserSettings(byte[] settings, Unit.UnitTypes unitType, String firmwareVer) throws ParameterException {
    	return new CompactUserSettings(settings, unitType, firmwareVer);
    }
	
    public DentalUnitSettings createCalibrationSettings(byte[] settings, Unit.UnitTypes unitType, String firmwareVersion) {
        // Calibration settings are not supported for this unit family, so this always throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    public DentalUnitSettings createConfigurationSettings(byte[] settings, Unit.UnitTypes unitType, String firmwareVersion) throws ParameterException {
    	return new CompactConfigurationSettings(settings, unitType, firmwareVersion);
    }
}
