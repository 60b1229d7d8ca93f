package fenririo;

import garrerex.AbstractUserSettings;
import garrerex.Unit;

public class SovereignUserSettings extends AbstractUserSettings
{

    /**
     * Holds the path exactly as passed in, as raw bytes, and it is never changed after
     * construction.
     */
    private byte[] absolutePathToSettingsFile;
    private byte[] settingsFile;
    
    protected SovereignUserSettings(byte[] absolutePathToSettingsFile, String firmwareVer, byte[] settingsFile)
    {
        // The unit type is always PLANMECA_SOVEREIGN, whatever the factory was given.
        super(Unit.UnitTypes.PLANMECA_SOVEREIGN, firmwareVer);
        this.absolutePathToSettingsFile = absolutePathToSettingsFile;
        // Uses the overridable setter during construction, so a subclass override would run before
        // that subclass's own fields are initialized.
        setSettingsFile(settingsFile);
    }
    
    
    public byte[] getSettings()
    {
        // Despite its name, this returns the stored path bytes, not the settings content held in
        // settingsFile.
        return this.absolutePathToSettingsFile;
    }


    /**
     * Get settings file as byte array.
     *
     * @return settings file content.
     */
    @Override
    public byte[] getSettingsFile()
    {
        return this.settingsFile;
    }

    /**
     * Set settings file for unit.
     *
     * @param settingsFile Settings file content.
     */
    @Override
    public void setSettingsFile(byte[] settingsFile)
    {
         this.settingsFile = settingsFile;
    }
    
    
    
}
