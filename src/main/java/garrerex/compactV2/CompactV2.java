/*
 * Models a Compact V2 dental unit on top of a DentalUnitConnection; the reader thread in
 * ClientConnectionImpl feeds it input and calls closeConnection and connectionLost when that
 * thread's loop ends. initialize binds the connection, waits for the inherited
 * m_ConnectionEstablished flag to be set from elsewhere, and then registers the unit as its own
 * event listener. Key presses, names, addresses and settings are passed through to the connection
 * once settings have passed version, type and cup data checks. A firmware update sends a
 * start-update request, waits for the link to drop, and uses help code 85 events recorded by
 * eventReceived to tell a denied update from an unexplained failure.
 */
package garrerex.compactV2;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.DentalUnitSettings;
import garrerex.FirmwareUpdateListener;
import garrerex.Unit;
import garrerex.UnitConnection;
import garrerex.exceptions.GARREREXException;
import garrerex.exceptions.WrongSettingFormatException;
import garrerex.exceptions.WrongUnitTypeException;

import obmenix.CompactConfigurationSettings;
import obmenix.CompactUserSettings;
import obmenix.GenericCompactUnit;
import obmenix.SettingsTransferMonitor;

import beltalio.CompactUI;
import beltalio.UIFactory;
import beltalio.res.UIResource;

/**
 * Compact V2 dental unit.
 * 
 */
public class CompactV2 extends GenericCompactUnit implements DentalUnitEventListener {

	/** Version. */
	private static final long serialVersionUID = 2013134270610514662L;

	/** Logger. */
	private static final Logger logger = Logger.getLogger(CompactV2.class);

	/** Timeout for connection establishing, otherwise disconnect. */
	private static final long CONN_ESTABLISHED_TIMEOUT = 15000;

	/** Connection used to communicate with the DentalUnit, in this case it is of type UnitConnection. */
	private transient DentalUnitConnection m_conn = null;

	/**
	 * Set by eventReceived when help code 85 arrives; updateUnitFirmware reads it to report a
	 * denied update and clears it only on that branch.
	 */
	private boolean m_HelpCode85Active = false;

	public static final String MSG_SYSTEM_UPDATE = "system:update";

	public static final String MSG_SYSTEM_TIME = "SYSTEM:TIME";

	/**
	 * Proxy and bootloader versions are fixed at N/A for this unit model.
	 */
	public String getProxyVersion() {
		return "N/A";
	}

	public String getBootloaderVersion() {
		return "N/A";
	}

	/**
	 * A constructor.
	 * 
	 */
	public CompactV2() {
		super();

	}

	/**
	 * Makes initialize run once per instance; any later call returns at once, without a second
	 * wait and without adding the listener again.
	 */
	private boolean m_initializedAlready = false;

	/**
	 * @see garrerex.Unit#initialize(garrerex.UnitConnection)
	 * 
	 * @param connection connection
	 */
	@Override
	public void initialize(final UnitConnection connection) {
		if (m_initializedAlready) {
			return;
		}
		m_initializedAlready = true;

		logger.debug("Compact V2 initialization started ");
		m_conn = (DentalUnitConnection) connection;

		// if initialized a second time, this needs to be false
		m_ConnectionEstablished = false;

		initializeInternalValues();

		try {
			m_UnitName = m_conn.getUnitName();

			// The loop sleeps 100 ms per pass and breaks once counter drops below zero, so it
			// gives up after about 151 passes, roughly 15 s. It also ends early when another
			// thread sets m_ConnectionEstablished or when updateUnitFirmware sets
			// m_stopInitialization; an interrupt is only logged and the wait goes on.
			int counter = 150;
			long startTime = System.nanoTime();
			while (!m_ConnectionEstablished) {
				try {
					Thread.sleep(100);
					if (--counter < 0) {
						break;
					}
					if (m_stopInitialization) {
						logger.info("Initialization interrupted");
						break;
					}
					logger.trace("Initialization running " + counter);

				} catch (InterruptedException e) {
					logger.warn(e);
				}
			}

			// If the wait ran out or was stopped, the connection is torn down so isConnected
			// reports false.
			if (!m_ConnectionEstablished) {
				closeConnection();
				connectionLost();
			}

			long elapsed = (System.nanoTime() - startTime) / 1000000;
			logger.debug("Compact V2 initialization ended in " + elapsed + " ms. Connection established: " + m_ConnectionEstablished);
		} catch (Exception e) {
			logger.debug(e.toString(), e);
		}
		// Registration happens even when the wait failed or threw, so HELP_CODE_CHANGED events
		// still reach eventReceived.
		addEventListener(this);
	}

	@Override
	protected void connectionLost() {
		// The flag is cleared before the superclass runs, so isConnected already returns false
		// while the superclass handles the loss.
		m_ConnectionEstablished = false;
		super.connectionLost();
	}

	/** 
	 * @see garrerex.Unit#isConnected()
	 */
	@Override
	public boolean isConnected() {
		// Connected means the socket is up and the unit finished initialization; a bound socket
		// alone returns false.
		if (m_conn != null && m_conn.isConnected()) {
			return m_ConnectionEstablished;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void closeConnection() {
		try {
			// When not yet established, the connection is closed only if its socket is still
			// connected; connectionLost is called on every path that does not throw.
			if (m_ConnectionEstablished) {
				m_ConnectionEstablished = false;
				if (m_conn != null) {
					m_conn.closeConnection();
				}
			} else if (m_conn != null && m_conn.isConnected()) {
				logger.warn("Closing connection before unit connection was initialized.");
				m_conn.closeConnection();
			}
			connectionLost();

		} catch (IOException e) {
			logger.debug(e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean pressKey(int key, int time) {
		// Requires initialize to have set m_conn first.
		return m_conn.pressKey(key, time);

	}

	/** {@inheritDoc} */
	@Override
	public void releaseKey() {
		m_conn.releaseKey();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void lockUnit() {
		logger.warn("Trying to lock Unit, not implemented yet.");
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void releaseUnitLock() {
		logger.warn("Trying release lock from Unit, not implemented yet.");
	}

	/** {@inheritDoc} */
	@Override
	public UIFactory getUIFactory() {
		return new CompactUI(this);
	}

	/**
	 * Set by updateUnitFirmware; once true, the wait loop in initialize breaks at its next check.
	 */
	private boolean m_stopInitialization = false;

	/** {@inheritDoc} */
	@Override
	public void updateUnitFirmware(final File firmwareFile, final FirmwareUpdateListener listener) throws IOException {
		
		// Only ClientConnectionImpl can send the update request; for any other connection type
		// nothing is sent and the listener is never called.
		if (m_conn instanceof garrerex.compactV2.ClientConnectionImpl) {
			
			listener.updateProgressed(0, 100, UIResource.L_INITIALIZING_UPDATE, true, false);
			
			try {
				((ClientConnectionImpl) m_conn).sendStartUpdateMessage(firmwareFile.getName());
				
				listener.updateProgressed(50, 100, UIResource.L_INITIALIZING_UPDATE, true, false);
				
				m_stopInitialization = true;
				
				// Polls every 500 ms for up to 10000 ms; a connection that drops within that time
				// is read as the unit taking the update.
				long startTime = System.currentTimeMillis();
				long MAX_WAIT_TIME = 10000;
				// wait until the connection to the unit drops or the wait time is over
				while (m_conn.isConnected() && startTime + MAX_WAIT_TIME > System.currentTimeMillis()) {
					Thread.sleep(500);
				}
				
				logger.debug("Updater waited " + (System.currentTimeMillis() - startTime) + " milliseconds");
				
			} catch (IOException e1) {
				logger.debug(e1.getMessage(), e1);
			} catch (InterruptedException e) {
				logger.debug(e.getMessage(), e);
			}
			
			// Outcome: disconnected gives 100 of 100 and ready; still connected with help code 85
			// seen gives denied; still connected otherwise gives initialization failed.
			if (!m_conn.isConnected()) {
				listener.updateProgressed(100, 100, UIResource.L_INITIALIZATION_READY, false, true);
			} else {
				if (m_HelpCode85Active) {
					listener.updateProgressed(0, 100, UIResource.L_SOFTWARE_UPDATE_DENIED, false, false);
					m_HelpCode85Active = false;
				} else {
					// update failed for unknown reasons
					listener.updateProgressed(0, 100, UIResource.L_SOFTWARE_UPDATE_INITIALIZATION_FAILED, false, false);
				}
				
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFirmwareCompatible(final File software) {
		// Every file is accepted; no compatibility check is made.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean
			setSettings(final DentalUnitSettings userSettings, final DentalUnitSettings configurationSettings)
					throws GARREREXException, RemoteException {
		// Need this check to tell upper layer we won't send more settings until previous settings command is readied
		if (m_transferMonitor != null && m_transferMonitor.getTransferStatus() == 1) {
			return false;
		}

		// Both arguments null means nothing to send, so false is returned.
		if ((userSettings == null && configurationSettings == null)) {
			return false;
		}

		CompactUserSettings cuSett = null;
		CompactConfigurationSettings cConfigSettings = null;

		// The dialog's answer is ignored; while a flush is active, the transfer is always refused.
		if (isFlushActive()) {
			// this prevents settings transfer
			String info = UIResource.L_SETTINGS_CLEANING_ACTIVE;
			String title = UIResource.L_SETTINGS_TRANSFER_FAILED;

			JOptionPane.showConfirmDialog(null, info, title, JOptionPane.OK_CANCEL_OPTION);

			return false;
		}

		// Each settings object must be the Compact type, report a firmware version starting with
		// "7", and match m_UnitType. A wrong version posts SETTINGS_TRANSFER_FAILED and returns
		// false, while a wrong type or format throws.
		if (userSettings != null) {
			if (!(userSettings instanceof CompactUserSettings)) {
				throw new WrongSettingFormatException("Invalid setting-format");
			}

			// Checking unit versions
			if (!userSettings.getFirmwareVersion().startsWith("7")) {
				// setting settings size,version
				wrongSettingsDialog(userSettings.getFirmwareVersion());
				// reporting failure
				postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.SETTINGS_TRANSFER_FAILED, 0, false));
				return false;
			}

			// Checking unit type matches
			Unit.UnitTypes unitType = userSettings.getUnitType();
			if (m_UnitType != unitType) {
				throw new WrongUnitTypeException("Unit type mismatch, cannot send settings.");
			}

			cuSett = (CompactUserSettings) userSettings;
		}

		if (configurationSettings != null) {

			// Checking unit versions
			if (!configurationSettings.getFirmwareVersion().startsWith("7")) {
				// setting settings size,version
				wrongSettingsDialog(configurationSettings.getFirmwareVersion());
				// reporting failure
				postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.SETTINGS_TRANSFER_FAILED, 0, false));
				return false;
			}

			if (!(configurationSettings instanceof CompactConfigurationSettings)) {
				throw new WrongSettingFormatException("Invalid setting-format");
			}

			// Checking unit type matches
			Unit.UnitTypes configUnitType = configurationSettings.getUnitType();
			if (m_UnitType != configUnitType) {
				throw new WrongUnitTypeException("Unit type mismatch, cannot send settings.");
			}

			cConfigSettings = (CompactConfigurationSettings) configurationSettings;

			// Checking cup version differences
			final int CAR_RAM_EEPROM_DATA_VERSION_NUMBER = 21;
			byte[] sett = cConfigSettings.getSettings();
			logger.debug("Settings Eeprom: " + sett[CAR_RAM_EEPROM_DATA_VERSION_NUMBER] + " Current Eeprom: "
					+ m_cupMiscParamsEepromData[CAR_RAM_EEPROM_DATA_VERSION_NUMBER]);
			// Byte 21 holds the cup EEPROM data version. For example, a settings byte of 3 against
			// a unit byte of 4 opens the dialog. Cancel aborts; any other answer, including
			// closing the dialog, sets the override so the cup miscs get written.
			if (sett[CAR_RAM_EEPROM_DATA_VERSION_NUMBER] != m_cupMiscParamsEepromData[CAR_RAM_EEPROM_DATA_VERSION_NUMBER]) {
				// Asking from user if cup miscs should be overwritten
				String title = UIResource.L_SETTINGS_MISMATCH;
				String info = cConfigSettings.getFirmwareVersion() + " " + UIResource.L_SETTINGS_VERSION_LOADED_IN_UNIT + " "
						+ getFirmwareVersion();

				int respond = JOptionPane.showConfirmDialog(null, info, title, JOptionPane.OK_CANCEL_OPTION);
				if (respond == JOptionPane.CANCEL_OPTION) {
					return false;
				}
				cConfigSettings.setOverrideCupMiscs(true);
			}
		}

		// set settings to live connection
		m_conn.setSettings(cuSett, cConfigSettings);

		// A new monitor replaces the old one; its transfer status gates the next setSettings call.
		// Either settings object may be null here.
		m_transferMonitor = new SettingsTransferMonitor(cuSett, cConfigSettings, m_UnitName);
		postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.SETTINGS_TRANSFER_STARTED, 0, true));
		return true;
	}

	/**
	 * @see garrerex.Unit#getUnitName()
	 * @return unit name
	 */
	@Override
	public String getUnitName() {
		// Reads the name from the connection on every call, not from the m_UnitName copy taken in
		// initialize.
		return m_conn.getUnitName();
	}

	/** {@inheritDoc} */
	@Override
	public String getUnitAddress(final boolean includePort) {
		return m_conn.getUnitAddress(includePort);
	}

	/** {@inheritDoc} */
	@Override
	public void setDefaultLockState(final int lockState) {
	}

	public void eventReceived(DentalUnitEvent event) {
		// Only value 85 changes the flag; other help codes leave it as it was.
		if (event.getType() == DentalUnitEvent.Types.HELP_CODE_CHANGED && event.getValue() == 85) {
			// software update active
			m_HelpCode85Active = true;
		}
	}

}
