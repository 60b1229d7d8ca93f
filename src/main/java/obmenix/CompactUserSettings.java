/*
 * Splits a compact unit's flat user-settings byte array into fixed-size blocks and reassembles
 * them. parseSettings and getSettings use the same block order: instrument (80 bytes), instrument
 * position (8) and operating light (6). After these, the non-UBC unit type has chair positions
 * (36) and a preset block (60), while the UBC type has a UBC chair block (108). The setters
 * replace one block at a time and accept only an array of that block's exact length.
 */
package obmenix;

import org.apache.log4j.Logger;

import garrerex.AbstractUserSettings;
import garrerex.Unit;
import garrerex.exceptions.ParameterException;

/**
 * DentalUnitSettings to handle compact unit settings
 * 
 */
public class CompactUserSettings extends AbstractUserSettings {
    private static final Logger logger = Logger.getLogger(CompactUserSettings.class);
    /**
     * Each block array is allocated at its fixed size in initArrays, and parse and assembly rely
     * on those lengths.
     */
    private byte[] m_InstrEEPROMSettings;
    private byte[] m_instrPositionData;
    private byte[] m_UBC_ChairPositionData;
    private byte[] m_ChairPositionData;
    private byte[] m_BienAirPreset;
    private byte[] m_opLightData;
    /**
     * 80 + 8 + 6 + 36 + 60 = 190 bytes for the non-UBC unit type.
     */
    final static int DATASIZE = 190;
    /**
     * 80 + 8 + 6 + 108 = 202 bytes for the UBC unit type.
     */
    final static int DATASIZE_UBC = 202;

    protected CompactUserSettings(byte[] settings, Unit.UnitTypes unitType, String firmwareVer) throws ParameterException {
        this(unitType, firmwareVer);
        // Runs after the delegated constructor has allocated the arrays, because parseSettings
        // reads their lengths to find each block's offset.
        parseSettings(settings);
    }

    public CompactUserSettings(Unit.UnitTypes unitType, String firmwareVer) {
    	super(unitType, firmwareVer);
        initArrays();
    }

    /**
     * Both unit types allocate all six blocks, but each type reads and writes only its own chair
     * and preset blocks. The other type's blocks stay zero-filled.
     */
    private void initArrays() {
    	m_InstrEEPROMSettings = new byte[80];
    	m_instrPositionData = new byte[8];
    	m_UBC_ChairPositionData = new byte[108];
    	m_ChairPositionData = new byte[36];
        m_BienAirPreset = new byte[60];
        m_opLightData = new byte[6];
    }

    /**
     * Returns settings as a byte array.
     * 
     * @return the settings, or null if they could not be assembled
     */
    public byte[] getSettings() {
        byte[] allData = null;
        try {
        	int size = 0;
        	
        	// For any other unit type the size stays 0. The first copy then throws, and the catch
        	// below returns null.
        	if (getUnitType() == Unit.UnitTypes.PLANMECA_COMPACT_UNIT) {
        		size = DATASIZE;
        	} else if (getUnitType() == Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC) {
        		size = DATASIZE_UBC;
        	}
        	// Each copy starts at the running index, so the final index equals the block lengths
        	// added up: 94 after the shared blocks, then 190 or 202.
        	allData = new byte[size];
        	int index = 0;
            int length = m_InstrEEPROMSettings.length;
            System.arraycopy(m_InstrEEPROMSettings, 0, allData, index, length);
            index += length;
            length = m_instrPositionData.length;
            System.arraycopy(m_instrPositionData, 0, allData, index, length);
            index += length;
            length = m_opLightData.length;
            System.arraycopy(m_opLightData, 0, allData, index, length);
            index += length;
            if (getUnitType() == Unit.UnitTypes.PLANMECA_COMPACT_UNIT) {
                length = m_ChairPositionData.length;
                System.arraycopy(m_ChairPositionData, 0, allData, index, length);
                index += length;
	            length = m_BienAirPreset.length;
	            System.arraycopy(m_BienAirPreset, 0, allData, index, length);
	            index += length;
            } else if (getUnitType() == Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC) {
                length = m_UBC_ChairPositionData.length;
                System.arraycopy(m_UBC_ChairPositionData, 0, allData, index, length);
                index += length;
            }
        } catch (Exception ex) {
        	logger.debug(ex.toString(), ex);
            allData = null;
        }
        return allData;
    }

    
    /**
     * Parse data from the byte array.
     * 
     * 
     * @param settings
     * @exception ParameterException
     */
    private void parseSettings(byte[] settings) throws ParameterException {
    	int size = 0;
    	
    	if (getUnitType() == Unit.UnitTypes.PLANMECA_COMPACT_UNIT) {
    		size = DATASIZE;
    	} else if (getUnitType() == Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC) {
    		size = DATASIZE_UBC;
    	}
        // Only a shorter array is rejected. Longer arrays are accepted, and bytes past 190 or 202
        // are ignored.
        if (settings.length < size) throw new ParameterException("Invalid Settings-Array Size");
        // set data
        int index = 0;
        int length = m_InstrEEPROMSettings.length;
        System.arraycopy(settings, index, m_InstrEEPROMSettings, 0, length);
        index += length;
        length = m_instrPositionData.length;
        System.arraycopy(settings, index, m_instrPositionData, 0, length);
        index += length;
        length = m_opLightData.length;
        System.arraycopy(settings, index, m_opLightData, 0, length);
        index += length;
        // Worked example: for the non-UBC type, chair data is read from bytes 94 to 129 and the
        // preset from 130 to 189. For the UBC type, the UBC chair block is read from bytes 94 to
        // 201.
        if (getUnitType() == Unit.UnitTypes.PLANMECA_COMPACT_UNIT) {
            length = m_ChairPositionData.length;
            System.arraycopy(settings, index, m_ChairPositionData, 0, length);
            index += length;
	        length = m_BienAirPreset.length;
	        System.arraycopy(settings, index, m_BienAirPreset, 0, length);
	        index += length;
        } else if (getUnitType() == Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC) {
            length = m_UBC_ChairPositionData.length;
            System.arraycopy(settings, index, m_UBC_ChairPositionData, 0, length);
            index += length;
        }
    }

    public void setChairPositionSettings(byte[] data) throws ParameterException {
        if (m_ChairPositionData == null) m_ChairPositionData = new byte[36];
        // Accepts only a 36-byte array, because copyData requires equal lengths.
        copyData(m_ChairPositionData, data);
    }

    /**
     * @return the ChairPositionData
     */
    public byte[] getChairPositionSettings() {
        // Returns the internal array itself, so writes by the caller change the stored settings.
        // The other getters in this class do the same.
        return m_ChairPositionData;
    }
    
    public void set_UBC_ChairPositionSettings(byte[] data) throws ParameterException {
        if (m_UBC_ChairPositionData == null) m_UBC_ChairPositionData = new byte[108];
        // Accepts only a 108-byte array.
        copyData(m_UBC_ChairPositionData, data);
    }
    
    public byte[] get_UBC_ChairPositionSettings() {
    	return m_UBC_ChairPositionData;
    }

    public void setInstrumentSettings(byte[] data) throws ParameterException {
        if (m_InstrEEPROMSettings == null) m_InstrEEPROMSettings = new byte[80];
        // Accepts only an 80-byte array.
        copyData(m_InstrEEPROMSettings, data);
    }

    /**
     * @return the InstrEEPROMSettings
     */
    public byte[] getInstrumentSettings() {
        return m_InstrEEPROMSettings;
    }
    
    public void setOpLightSettings(byte[] data) throws ParameterException {
        if (m_opLightData == null) m_opLightData = new byte[80];
        copyData(m_opLightData, data);
    }

    /**
     * @return the OpLightEEPROMSettings
     */
    public byte[] getOpLightSettings() {
        return m_opLightData;
    }

    public void setInstrumentPositionSettings(byte[] data) throws ParameterException {
        if (m_instrPositionData == null) m_instrPositionData = new byte[8];
        // Accepts only an 8-byte array.
        copyData(m_instrPositionData, data);
    }

    /**
     * @return the InstrPositionData
     */
    public byte[] getInstrumentPositionSettings() {
        return m_instrPositionData;
    }

    public void setBAMXSettings(byte[] data) throws ParameterException {
        if (m_BienAirPreset == null) m_BienAirPreset = new byte[60];
        // Accepts only a 60-byte array.
        copyData(m_BienAirPreset, data);
    }

    /**
     * @return the BienAirPreset
     */
    public byte[] getBAMXSettings() {
        return m_BienAirPreset;
    }
    
    /**
     * Copies byte by byte into the existing destination, so the stored block never refers to the
     * caller's array.
     */
    private static void copyData(byte[] dest, byte[] source) throws ParameterException {
        if (source == null) throw new ParameterException("Source array is null");
        if (dest == null) throw new ParameterException("Destination array is null! Bug in GARREREX?");
        // A length mismatch is rejected before any byte is written, so a failed call leaves the
        // block unchanged.
        if (source.length != dest.length) throw new ParameterException("Array size wrong. correct size is " + dest.length);
        for (int i = 0; i < dest.length; i++) {
            dest[i] = source[i];
        }
    }
}
