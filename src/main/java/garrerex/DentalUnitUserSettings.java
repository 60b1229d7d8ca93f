package garrerex;

import java.io.Serializable;

import garrerex.exceptions.ParameterException;

/**
 * A class containing a part of the V4 CUP EEPROM settings. 
 * Supports importing, exporting to byte array.
 *
 */
public class DentalUnitUserSettings implements Serializable {

    /**
     * Stays UNIT_TYPE_NOT_AVAILABLE when the no-argument constructor is used.
     */
    private Unit.UnitTypes m_unitType = Unit.UnitTypes.UNIT_TYPE_NOT_AVAILABLE;

    /**
     * Every buffer has a fixed length. The setters below accept only input of exactly that length.
     */
    private byte[] m_cupMiscParamsEepromData = new byte[84];
    
    private byte[] m_InstrEEPROMSettings = new byte[80];
    private byte[] m_instrPositionData = new byte[8];
    private byte[] m_UBC_ChairPositionData = new byte[108];
    private byte[] m_ChairPositionData = new byte[36];
    private byte[] m_BienAirPreset = new byte[60];
    private byte[] m_opLightData = new byte[6];
    /**
     * A placeholder until a version is set. A null argument leaves it unchanged.
     */
    private String m_MainboardSwVersion = "?.?.?.?.?";
    private int m_personID = 0;
    private int m_settingIndex = 0;
        
    public DentalUnitUserSettings(){
    }
    
    public DentalUnitUserSettings(Unit.UnitTypes unitTypes) {
    	m_unitType = unitTypes;
    }

    /** 
     * @return The UnitType for these settings. 
     */
    public Unit.UnitTypes getUnitType() {
        return m_unitType;
    }

    /** 
     * @param personID Id of the person in the software.
     */
    public void setPersonID(final int personID) {
        this.m_personID = personID;
    }
    
    /** 
     * @return Id of the person in the software.
     */
    public int getPersonID(){
        return this.m_personID;
    }

    /** 
     * @param settingsIndex Index of user settings in eeprom.
     */
    public void setSettingIndex(final int settingsIndex) {
        this.m_settingIndex = settingsIndex;
    }
    
    /** 
     * @return Index of user settings in eeprom.
     */
    public int getSettingIndex(){
        return this.m_settingIndex;
    }

    /** 
     * @param mainboardSWVersion The MainboardSWVersion stored in the EEPROM. 
     */
    public void setMainboardSWVersion(final String mainboardSWVersion) {
      // A null is ignored, so the previous value, or the placeholder, is kept.
      if(mainboardSWVersion != null){  
        this.m_MainboardSwVersion = mainboardSWVersion;
      }
    }
    
    /** 
     * @return The MainboardSWVersion stored in the EEPROM. 
     */
    public String getMainboardSWVersion(){
        return this.m_MainboardSwVersion;
    }
    
    /** 
     * @param ChairPositionSettings The ChairPositionSettings to be stored in the EEPROM. 
     * @throws ParameterException 
     */
    public void setChairPositionSettings(final byte[] ChairPositionSettings ) throws ParameterException{
        // Recreates the buffer if the field is null, for example after deserialization, so
        // copyData has a destination of the expected size.
        if(this.m_ChairPositionData == null) {
            this.m_ChairPositionData = new byte[36];
        }
        // Copies into the existing array, so the array returned by the getter keeps its identity
        // and sees the new bytes.
        DentalUnitUserSettings.copyData(this.m_ChairPositionData, ChairPositionSettings);
    }
    
    /** 
     * @return The ChairPositionSettings stored in the EEPROM. 
     */
    public byte[] getChairPositionSettings(){
        // Returns the internal array itself. Writes by the caller change these settings directly.
        return this.m_ChairPositionData;
    }
    
    /** 
     * @param UBC_ChairPositionSettings The ChairPosition, Inst Pos, Program Settings to be stored in the EEPROM. 
     * @throws ParameterException 
     */
    public void set_UBC_ChairPositionSettings(final byte[] UBC_ChairPositionSettings) throws ParameterException{
        if(this.m_UBC_ChairPositionData == null) {
            this.m_UBC_ChairPositionData = new byte[108];
        }
        DentalUnitUserSettings.copyData(this.m_UBC_ChairPositionData, UBC_ChairPositionSettings);
    }
    
    /** 
     * @return The ChairPosition, Inst Pos, Program Settings stored in the EEPROM. 
     */
    public byte[] get_UBC_ChairPositionSettings(){
        return this.m_UBC_ChairPositionData;
    }
    
    /** 
     * @param InstSettings the V4 CUP EEPROM InstrSettings
     * @throws ParameterException 
     */
    public void setInstrumentSettings(final byte[] InstSettings) throws ParameterException{
        if(this.m_InstrEEPROMSettings == null) {
            this.m_InstrEEPROMSettings = new byte[80];
        }
        DentalUnitUserSettings.copyData(this.m_InstrEEPROMSettings, InstSettings);
    }
    
    /** 
     * @return The V4 CUP EEPROM InstrSettings
     */
    public byte[] getInstrumentSettings(){
        return this.m_InstrEEPROMSettings;
    }

    /** 
     * @param OpLightSettings the OpLight Settings stored in the OpLight Module EEPROM
     * @throws ParameterException 
     */
    public void setOpLightSettings(final byte[] OpLightSettings) throws ParameterException{
        if(this.m_opLightData == null) {
            this.m_opLightData = new byte[80];
        }
        DentalUnitUserSettings.copyData(this.m_opLightData, OpLightSettings);
    }
    
    /** 
     * @return The OpLight Settings stored in the OpLight Module EEPROM. 
     */
    public byte[] getOpLightSettings(){
            return this.m_opLightData;
    }

    /** 
     * @param InstrPositionSettings Instrument Position list
     * @throws ParameterException 
     */
    public void setInstrumentPositionSettings(final byte[] InstrPositionSettings) throws ParameterException{
        if(this.m_instrPositionData == null) {
            this.m_instrPositionData = new byte[8];
        }
        DentalUnitUserSettings.copyData(this.m_instrPositionData, InstrPositionSettings);
    }

    /** 
     * @return Instrument Position list
     */
    public byte[] getInstrumentPositionSettings(){
            return this.m_instrPositionData;
    }

    /**
     * @param BienAirPreset the BienAirPreset stored in the EEPROM 
     * @throws ParameterException 
     */
    public void setBAMXSettings(final byte[] BienAirPreset) throws ParameterException {
        if(this.m_BienAirPreset == null) {
            this.m_BienAirPreset = new byte[60];
        }
        DentalUnitUserSettings.copyData(this.m_BienAirPreset, BienAirPreset);
    }

    /**
     * @return the BienAirPreset stored in the EEPROM 
     */
    public byte[] getBAMXSettings() {
            return this.m_BienAirPreset;
    }
   
    /**
     * @param CupMiscParamsEepromData the V4 CUP EEPROM CupMiscParams
     * @throws ParameterException 
     */
    public void setCupMiscParams(final byte[] CupMiscParamsEepromData) throws ParameterException{
        if(this.m_cupMiscParamsEepromData == null) {
            this.m_cupMiscParamsEepromData = new byte[84];
        }
        DentalUnitUserSettings.copyData(this.m_cupMiscParamsEepromData, CupMiscParamsEepromData);
    }
    /**
     * @return the V4 CUP EEPROM CupMiscParams
     */
    public byte[] getCupMiscParams(){
        return this.m_cupMiscParamsEepromData;
    }
    
    /**
     * Checks null first, then exact length equality. Nothing is copied unless all checks pass, so
     * a failed call leaves the destination untouched.
     */
    private static void copyData(final byte[] destination, final byte[] originalData) throws ParameterException{
        if(originalData == null) {
            throw new ParameterException("Source array is null");
        }
        if (destination==null){
            throw new ParameterException("Destination array is null! Bug in GARREREX?");
        }
        // An input that is shorter or longer is rejected rather than padded or truncated. The
        // message reports the required length.
        if(originalData.length != destination.length) {
            throw new ParameterException("Array size wrong. correct size is " + destination.length);
        }
        for(int i = 0; i < destination.length ; i++){
            destination[i] = originalData[i];
        }
    }
}
