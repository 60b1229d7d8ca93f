/*
 * Holds the path bytes and settings-file bytes for a Sovereign unit, passing the unit type and
 * firmware version to the superclass.
 */
package fenririo;

import garrerex.AbstractConfigurationSettings;
import garrerex.Unit;

public class SovereignConfigurationSettings extends AbstractConfigurationSettings {
    private byte[] absolutePathToSettingsFile;
    private byte[] settingsFile;
    
    /**
     * Both arrays are kept as given, not copied.
     */
    protected SovereignConfigurationSettings(byte[] absolutePathToSettingsFile, String firmwareVer, byte[] settingsFile) {
        super(Unit.UnitTypes.PLANMECA_SOVEREIGN, firmwareVer);
        this.absolutePathToSettingsFile = absolutePathToSettingsFile;
        setSettingsFile(settingsFile);
    }
    
    /**
     * Returns the path bytes given to the constructor, not the settings content; getSettingsFile
     * returns that.
     */
    public byte[] getSettings() {
        return absolutePathToSettingsFile;
    }

    @Override
    public byte[] getSettingsFile() {
        return settingsFile;
    }

    @Override
    public void setSettingsFile(byte[] settingsFile) {
        this.settingsFile = settingsFile;
    }
}
