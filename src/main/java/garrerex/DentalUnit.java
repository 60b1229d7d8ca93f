package garrerex;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

import garrerex.exceptions.GARREREXException;

/**
 * Lock and unlock are a pair: releaseUnitLock undoes lockUnit for the same instance.
 */
public interface DentalUnit extends Unit {

	// ----------------------------- Methods which provide information from the unit
	
	public int[] getHeadrestPosition();

	public int[] getHeadrestJointPosition();

	public int[] getMotorLightPosition();

	public int[] getMotorLightJointPosition();

	public byte[] getDisplayData();

	public Set<Integer> getDisplayIndicators();

	public int getServiceMode();

	public int getActiveInstrumentCode();

	// ----------------------------- Methods to lock/unlock the unit

	/**
	 * Lock the unit for this instance.
	 */
	public void lockUnit();
	
	/**
	 * Explicitly release the lock on the unit.<br>
	 * This is the opposite of lockUnit().
	 */
	public void releaseUnitLock();

	// ---------------------- Lock state / default lock state
	
	/**
	 * @return The lock state set by setDefaultLockState().
	 * 
	 * @see setDefaultLockState(int lockState) 
	 */
	public int getDefaultLockState();

	/**
	 * Set the default lock state.
	 */
	public void setDefaultLockState(int lockState);
	
	// ----------------------------- Settings and parameters

	public Map<Integer, Integer> getConfiguration();

	/**
	 * Parameter codes are plain ints; getParameterInfo and getParameterList describe the codes
	 * that are available.
	 */
	public int getParameter(int parameterCode);

	public void setParameter(int parameterCode, int value);

	/**
	 * The deprecated instrument history and instrument parameter methods are kept beside
	 * getInstrConsoles and getMainInstrConsole.
	 */
	@Deprecated
	public int getInstrumentHistorySize();

	@Deprecated
	public int getInstrumentHistoryByPos(int position);

	public InstrumentConsole[] getInstrConsoles();
	
	public InstrumentConsole getMainInstrConsole();

	@Deprecated
	public int getInstrumentParameter(int instrument, int parameterCode);

	/**
	 * This setter takes a ParameterName, while getInstrumentParameter takes an int code, so the
	 * two calls do not share a key type.
	 */
	@Deprecated
	public void setInstrumentParameter(int instrument, ParameterName parameter, int value);

	public Map<Integer, ParameterInfo> getParameterList();

	public Map<Integer, ParameterInfo> getInstrumentParameterList(int instrument);

	public ParameterInfo getParameterInfo(int parameterCode);

	// ------------

	public String getInstrumentName(int instrument);
	
	// ------------ Unit (configuration) settings interface
	
	public DentalUnitSettings getUserSettings();

	/**
	 * Save user settings.
	 * 
	 * @param userSettings		Settings to be written.
	 * @throws GARREREXException
	 * @throws RemoteException
	 */
	public boolean setUserSettings(DentalUnitSettings userSettings) throws GARREREXException, RemoteException;
	
	
	public DentalUnitSettings getConfigurationSettings();
	
	/**
	 * Only these settings setters declare GARREREXException and RemoteException and return a
	 * boolean; setCalibrationSettings declares neither.
	 */
	public boolean setConfigurationSettings(DentalUnitSettings configurationSettings) throws GARREREXException, RemoteException;

	/**
	 * Accepts user and configuration settings in one call. getSettingsType tells them apart: 1 for
	 * user settings and 3 for configuration settings.
	 */
	public boolean setSettings(DentalUnitSettings userSettings, DentalUnitSettings configurationSettings) throws GARREREXException, RemoteException;

	public DentalUnitSettings getCalibrationSettings();
	
	public void setCalibrationSettings(DentalUnitSettings calibrationSettings);

	// ----------------------------- Methods with information about the proxy and its version

	public String getProxyVersion();

	/**
	 * The return value can be passed to ConfigItemValue.getControlPanelTypeAsString to get a
	 * readable name.
	 */
	public int getControlPanelType();

	public int[] getFirmwareVersionPlain();

	// -----------------------------
	
	public boolean isFlushActive();

	public boolean isInstrumentActive();

	public boolean isUnitReadyForAutoFlush();

	public void initializeInternalValues();
	
}
