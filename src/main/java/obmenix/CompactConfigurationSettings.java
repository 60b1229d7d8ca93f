/*
 * Holds one raw configuration byte array for a compact unit, along with the unit type and firmware
 * version passed to the superclass. The constructor checks only the array's length. An override
 * flag is stored and returned but not used anywhere in this class.
 */
package obmenix;

import garrerex.AbstractConfigurationSettings;
import garrerex.Unit;
import garrerex.exceptions.ParameterException;

public class CompactConfigurationSettings extends AbstractConfigurationSettings {
	
	private byte[] m_cupMiscParamsEepromData;
	
	/**
	 * Defaults to false and changes only when setOverrideCupMiscs is called.
	 */
	private boolean m_overrideCupMiscs = false;

	public CompactConfigurationSettings(byte[] serviceModes, Unit.UnitTypes unitType, String firmwareVer) throws ParameterException {
		super(unitType, firmwareVer);
        if (serviceModes == null) {
            throw new ParameterException("Configuration settings array size wrong");
        }
		// Only the two accepted lengths, 84 and 76 bytes, pass. A null array gets the same
		// exception message as a wrong length.
		if (serviceModes.length != 84 && serviceModes.length != 76) {
			throw new ParameterException("Configuration settings array size wrong");
		}
		// Keeps the caller's array itself, so getSettings returns that same array and later
		// changes to it on either side are shared.
		m_cupMiscParamsEepromData = serviceModes;
	}
	
	public byte[] getSettings() {
		return m_cupMiscParamsEepromData;
	}

    public void setOverrideCupMiscs(boolean overrideCupMiscs) {
    	m_overrideCupMiscs = overrideCupMiscs;
    }
    
    public boolean isOverrideCupMiscs() {
    	return m_overrideCupMiscs;
    }
}
