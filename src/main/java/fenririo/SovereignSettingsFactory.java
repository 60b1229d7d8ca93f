/*
 * Implements SettingsFactory for this unit. User and configuration requests build this package's
 * settings objects from the path bytes and firmware version, passing null as the settings content
 * and ignoring unitType. Calibration settings are not supported.
 */
package fenririo;

import garrerex.DentalUnitSettings;
import garrerex.SettingsFactory;
import garrerex.Unit;

public class SovereignSettingsFactory implements SettingsFactory
{

    @Override
    public DentalUnitSettings createUserSettings(byte[] absolutePathToSettingsFile, Unit.UnitTypes unitType, String firmwareVer)
    {
        return new SovereignUserSettings(absolutePathToSettingsFile, firmwareVer, null);
    }

    @Override
    public DentalUnitSettings createCalibrationSettings(byte[] absolutePathToSettingsFile, Unit.UnitTypes unitType, String firmwareVersion)
    {
        // Every call throws, so callers must not request calibration settings from this factory.
        throw new UnsupportedOperationException();
    }

    @Override
    public DentalUnitSettings createConfigurationSettings(byte[] absolutePathToSettingsFile, Unit.UnitTypes unitType,String firmwareVersion)
    {

        return new SovereignConfigurationSettings(absolutePathToSettingsFile, firmwareVersion, null);

    }
}
