package vallanix.tools;

import garrerex.DentalUnitUserSettings;
import garrerex.Unit;

import solmetra.typesg.UnitSettings;

/**
 * UnitSettingsConverter class to convert dental unit user settings between garrerex.DentalUnitUserSettings and solmetra.typesg.UnitSettings
 *
 */
public class UnitSettingsConverter {
	/**
	 * Constructor
	 */
	private UnitSettingsConverter(){
	}
	
	/**
	 * Converts from garrerex dental unit user settings to solmetra.typesg.UnitSettings
	 * 
	 * @param garrerexSettings Dental unit User Settings from garrerex
	 * @return UnitSettings instance based on garrerexSettings
	 * @throws Exception
	 */
	public static UnitSettings fromGarrerexToRxLibSettings(DentalUnitUserSettings garrerexSettings) throws Exception{
		
		UnitSettings dbSettings = new UnitSettings();
		
		Unit.UnitTypes unitType = garrerexSettings.getUnitType();
		dbSettings.setUnitType(unitType);
		dbSettings.setPersonID(garrerexSettings.getPersonID());
		dbSettings.setSettingIndex(garrerexSettings.getSettingIndex());
		dbSettings.setFirmwareVer(garrerexSettings.getMainboardSWVersion());
		
		// Chair positions and BAMX are only stored for these two unit types. Every other type
		// stores "" for both fields.
		if(unitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT){
			byte[] chairpos = garrerexSettings.getChairPositionSettings();
			dbSettings.setChairPositions(byteArrayToString(chairpos));
			byte[] bamx = garrerexSettings.getBAMXSettings();
			dbSettings.setBamxParams(byteArrayToString(bamx));
			
		}else if(unitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC){
			byte[] chairposUBC = garrerexSettings.get_UBC_ChairPositionSettings();
			dbSettings.setChairPositions(byteArrayToString(chairposUBC));
			dbSettings.setBamxParams("");
		}else{
			dbSettings.setChairPositions("");
			dbSettings.setBamxParams("");
		}
		
		byte[] cupMisc = garrerexSettings.getCupMiscParams();
		dbSettings.setCupMiscParams(byteArrayToString(cupMisc));
		
		byte[] instrParams = garrerexSettings.getInstrumentSettings();
		dbSettings.setInstrParams(byteArrayToString(instrParams));
		
		byte[] instrPos = garrerexSettings.getInstrumentPositionSettings();
		dbSettings.setInstrPositions(byteArrayToString(instrPos));
		
		byte[] opLight = garrerexSettings.getOpLightSettings();
		dbSettings.setOpLightParams(byteArrayToString(opLight));
									
		return dbSettings;
	}
	

	/**
	 * Converts from UnitSettings to DentalUnitUserSettings instance
	 * @param dbSettings UnitSettings stored in the database
	 * @return DentalUnitUserSettings instance based on dbSettings
	 * @throws Exception
	 */
	public static DentalUnitUserSettings fromRxLibToGarrerexSettings(UnitSettings dbSettings) throws Exception{
		
		Unit.UnitTypes unitType = dbSettings.getUnitType();
		// On the way back, "" in the common fields gives an empty byte array, which leaves that
		// field at its default. BAMX is only read for the compact unit type.
		DentalUnitUserSettings pmuSettings = new DentalUnitUserSettings(unitType);
		pmuSettings.setPersonID(dbSettings.getPersonID());
		pmuSettings.setSettingIndex(dbSettings.getSettingIndex());
		pmuSettings.setMainboardSWVersion(dbSettings.getFirmwareVer());
	
		if(unitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT){
			byte[] chairpos = stringToByteArray(dbSettings.getChairPositions());
			pmuSettings.setChairPositionSettings(chairpos);
			byte[] bamx = stringToByteArray(dbSettings.getBamxParams());
			pmuSettings.setBAMXSettings(bamx);
			
		}else if(unitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC){
			byte[] chairposUBC = stringToByteArray(dbSettings.getChairPositions());
			pmuSettings.set_UBC_ChairPositionSettings(chairposUBC);
		}
		
		byte[] cupMisc = stringToByteArray(dbSettings.getCupMiscParams());
		if(cupMisc == null || cupMisc.length > 0)
			pmuSettings.setCupMiscParams(cupMisc);
		
		byte[] instrParams = stringToByteArray(dbSettings.getInstrParams());
		if(instrParams == null || instrParams.length > 0)
			pmuSettings.setInstrumentSettings(instrParams);
		
		byte[] instrPos = stringToByteArray(dbSettings.getInstrPositions());
		if(instrPos == null || instrPos.length > 0)
			pmuSettings.setInstrumentPositionSettings(instrPos);
		
		byte[] opLight = stringToByteArray(dbSettings.getOpLightParams());
		if(opLight == null || opLight.length > 0)
			pmuSettings.setOpLightSettings(opLight);
		
																      
		return pmuSettings;
	}

	
//	--------------------------------------------------------------------
//	                              PRIVATE
//	--------------------------------------------------------------------
	private static String byteArrayToString(byte[] data){
		String strData = "";
		if(data != null){
			for(int i = 0; i < data.length; i++){
				Byte b = data[i];
				strData += Byte.toString(b) + ";";
			}
		}
		return strData;
	}

	/**
	 * split drops the trailing empty field, so "1;-2;" gives {1,-2}. An empty string gives an
	 * empty array, so "" from byteArrayToString converts back. A null input gives null.
	 */
	private static byte[] stringToByteArray(String strData){
		if(strData == null)
			return null;
		if(strData.isEmpty())
			return new byte[0];
		String[] strDataArray = strData.split(";");

		int dataSize = strDataArray.length;
		byte[] data = new byte[dataSize];
		for(int i=0; i < dataSize; i++){
			String value = strDataArray[i];
			data[i] = Byte.parseByte(value);
		}
		return data;
	}
}
