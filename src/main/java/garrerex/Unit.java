package garrerex;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import garrerex.exceptions.GARREREXException;

import beltalio.UIFactory;

/**
 * A connected unit as seen by clients; it is attached to a connection through initialize before
 * use.
 */
public interface Unit extends Serializable
{
	/**
	 * Lock levels for a unit: none or everything.
	 */
	int LOCK_NONE = 0;
	int LOCK_ALL = 1;
	
	enum UnitTypes
	{
		UNIT_TYPE_NOT_AVAILABLE			(0, "UNIT_TYPE_NOT_AVAILABLE", UnitMainTypes.MAIN_TYPE_NOT_AVAILABLE),
		PLANMECA_COMPACT_UNIT			(1, "PLANMECA_COMPACT_UNIT", UnitMainTypes.DENTAL_UNIT),
		PLANMECA_COMPACT_UNIT_UBC		(2, "PLANMECA_COMPACT_UNIT_UBC", UnitMainTypes.DENTAL_UNIT),
		PLANMECA_SOVEREIGN				(3, "PLANMECA_SOVEREIGN", UnitMainTypes.DENTAL_UNIT),
		PLANMECA_PROMAX					(4, "PLANMECA_PROMAX", UnitMainTypes.X_RAY_UNIT),
		PLANMECA_SOVEREIGN_CLASSIC		(5, "PLANMECA_SOVEREIGN_CLASSIC", UnitMainTypes.DENTAL_UNIT),
		PLANMECA_PLANMILL_40			(6, "PLANMECA_PLANMILL_40", UnitMainTypes.MILL_UNIT);
		
		private final int code;
		private final String message;
		private final UnitMainTypes mainType;
		
		/**
		 * Filled once from values() when the enum loads, so lookups cost one map access.
		 */
		private static Map<Integer, UnitTypes> unitTypesByCode;
		
		static
	    {
			unitTypesByCode = new HashMap<Integer, UnitTypes>();
	        for (UnitTypes type : UnitTypes.values())
	        {
	        	// Codes must be unique; a duplicate would silently replace the earlier entry.
	        	unitTypesByCode.put(type.getCode(), type);
	        }
	    }
		
		private UnitTypes(int code, String message, UnitMainTypes mainType)
		{
			this.code = code;
			this.message = message;
			this.mainType = mainType;
		}
		
		public enum UnitMainTypes
		{
			MAIN_TYPE_NOT_AVAILABLE, DENTAL_UNIT, X_RAY_UNIT, MILL_UNIT
		}
		
		public int getCode()
		{
			return code;
		}

		public String getMessage()
		{
			return message;
		}

		public UnitMainTypes getMainType()
		{
			return mainType;
		}
		
		/**
		 * Unknown codes map to UNIT_TYPE_NOT_AVAILABLE instead of null, so callers need no null
		 * check; works for every main type, not just dental units.
		 */
		public static UnitTypes getDentalUnitTypeByCode(int code)
		{
			UnitTypes type = unitTypesByCode.get(code);
			if (type != null)
			{
				return type;
			}
			else
			{
				return UNIT_TYPE_NOT_AVAILABLE;
			}
		}
	};
	
	public String getClientVersion();
	public String getBootloaderVersion();
	
	/**
	 * Must be called with a live connection before other methods are used.
	 */
	public void initialize(UnitConnection unitConnection) throws IOException;
	
	/**
	 * Gets the type of the unit.
	 * @return unit type
	 */
	public Unit.UnitTypes getUnitType();
	
	/**
	 * Return if this unit is still connected. This method returns the status of the network connection.
	 * @return <code>true</code> if this unit is still connected or <code>false</code> if not.
	 */
	public boolean isConnected();
	
	/** Closes the connection to the terminated thread. Class won't be destroyed. 
	 * @throws IOException 
	 */
	public void closeConnection() throws IOException;
	
	/**
	 * Method to notify server where pressed key is located at and behavior (pressed or released).
	 * @param key
	 * Key press may not be propagated at split second, so integer param is used
	 * to notify the key press behavior (time).
	 */
	public boolean pressKey(int key, int time);

	/**
	 * Pairs with pressKey; no key is given, so it releases whatever key was pressed.
	 */
	public void releaseKey();
	
	/**
	 * Forces the server-component of this class to send updated information 
	 */
	public void postUpdateEvents();
	
	/** Starts firmware updating */
	public void updateUnitFirmware(File firmwareFile, FirmwareUpdateListener listener) throws IOException;
	
	public String getFirmwareVersion();
	
	public boolean isFirmwareCompatible(File firmwareFile);
	
	/**
	 * Adds an event listener to the object list
	 */
	public void addEventListener(DentalUnitEventListener listener);
	
	/**
	 * Removes an event listener from the list 
	 */
	public void removeEventListener(DentalUnitEventListener listener);

	public void removeAllEventListeners();
	
	public boolean setUserSettings(DentalUnitSettings newSettings) throws GARREREXException, RemoteException;
	
	public boolean setConfigurationSettings(DentalUnitSettings newSettings) throws GARREREXException, RemoteException;
	
	/**
	 * Applies both setting kinds in one call.
	 */
	public boolean setSettings(DentalUnitSettings userSettings, DentalUnitSettings configurationSettings)  throws GARREREXException, RemoteException;
	
	public String getUnitName();
	
	public String getUnitAddress();
	
	/**
	 * With includePort set, the port is appended to the address.
	 */
	public String getUnitAddress(boolean includePort);

	public UIFactory getUIFactory();
	
	public UnitDebugMessage getDebugMessage();
	
	public int getControlPanelType();
}
