/*
 * Runs a firmware upgrade of one unit over a FirmwareUpdateConnectionImpl and reports every step
 * as DentalUnitEvents. initialize starts a dispatcher thread that passes queued events to
 * listeners, then an update thread that loops. Whenever an image type is pending, that thread
 * finds the image's header in the firmware file and streams the image to the unit, either in
 * CRC-checked blocks or in raw buffers. Between sends it reads protocol lines that report
 * sub-device progress, end the session, or name the next image and file. Overall progress lives in
 * shared fields (m_mainProgress, m_totalProgress), and per-sub-item maps keep sub-device events
 * from firing on every small change. Name, address and connection calls go through m_connection,
 * so they need initialize to have run first.
 */
package garrerex.compactV2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.DentalUnitSettings;
import garrerex.FirmwareUpdateListener;
import garrerex.Unit;
import garrerex.UnitConnection;
import garrerex.UnitDebugMessage;
import garrerex.compactV2.FirmwareUpdateConnectionImpl.FirmwareCompatibility;
import garrerex.exceptions.GARREREXException;

import obmenix.EventQueuedUnit;

import beltalio.UIFactory;

public class UpgradeUnit extends EventQueuedUnit implements Unit {
	private static final long serialVersionUID = 6192435989057766491L;
	private static final Logger logger = Logger.getLogger(UpgradeUnit.class);

	/**
	 * Image type waiting to be sent. The constructor or an "update=" line sets it, and it is reset
	 * to null after each send attempt, so the loop then only reads input until the next request.
	 */
	private String m_updateType = null;
	/**
	 * Overall percent carried by progress events: m_mainProgress plus the part of the current
	 * image already acknowledged.
	 */
	private int m_totalProgress = 0;
	/**
	 * Percent taken by all image types that come before the current one in the fixed order, from
	 * getTotalProgress.
	 */
	private int m_mainProgress = 0;
	/**
	 * Last posted progress and status text for each sub item, keyed by update type;
	 * updateSubItemProgress compares against them to decide whether to post.
	 */
	private HashMap<String, Integer> m_subItemProgress = new HashMap<String, Integer>();
	private HashMap<String, String> m_subItemStatusText = new HashMap<String, String>();
	/**
	 * Version before the update, keyed by type, and version read from image headers, keyed by
	 * header filename; getVersionInfo reports both.
	 */
	private HashMap<String, String> m_oldVersions = new HashMap<String, String>();
	private HashMap<String, String> m_newSWVersions = new HashMap<String, String>();

	/**
	 * Share of the overall bar for each image type, in the order refcoal, retu, refcob, sled,
	 * herco, mau, cp3/cp4, miu. The shares sum to 100: 7+2+3+3+3+10+50+22.
	 */
	private final int PROGRESSPERCENT_REFCOAL = 7;
	private final int PROGRESSPERCENT_RETU = 2;
	private final int PROGRESSPERCENT_REFCOB = 3;
	private final int PROGRESSPERCENT_SLED = 3;
	private final int PROGRESSPERCENT_HERCO = 3;
	private final int PROGRESSPERCENT_MAU = 10;
	private final int PROGRESSPERCENT_CP3 = 50;
	private final int PROGRESSPERCENT_MIU = 22;

	private FirmwareUpdateConnectionImpl m_connection = null;
	private File m_firmwareFile = null;
	/**
	 * A header tag longer than 64 characters with no zero terminator is cut at 64 and read as two
	 * tags.
	 */
	private final int MAX_TAG_LENGTH = 64;
	/**
	 * Number of unrecognised tags findNextHeader accepts before it gives up and returns null.
	 */
	private final int MAX_PARSING_ERROR_COUNT = 64;

	/**
	 * Stores the first image type, its current version (kept as the old version) and the firmware
	 * path; no I/O happens until initialize.
	 */
	public UpgradeUnit(String updateType, String firmwareVersion, String updateFile) {
		m_updateType = updateType;
		m_oldVersions.put(updateType, firmwareVersion);
		m_firmwareFile = new File(updateFile);
	}

	@Override
	public void initialize(UnitConnection connection) throws IOException {
		// The connection must really be a FirmwareUpdateConnectionImpl, otherwise the cast throws
		// ClassCastException.
		m_connection = (FirmwareUpdateConnectionImpl) connection;
		m_DispatchAlive = true;
		m_Listeners = new ArrayList<garrerex.DentalUnitEventListener>();
		// run is synchronized on the Runnable, so wait(500) releases that monitor and wakes at
		// least every 500 ms to poll the queue. The loop ends only when m_KillDispatch is set and
		// the queue is empty, so queued events are still delivered before it stops. With no
		// listeners, events stay queued.
		new Thread(new Runnable() {
			@Override
			public synchronized void run() {
				while (!m_KillDispatch || !m_EventQueue.isEmpty()) {
					try {
						wait(500);
					} catch (InterruptedException e) {
						logger.debug(e);
					}
					if (m_Listeners.size() > 0) {
						// new event arrived sent them to listeners
						while (!m_EventQueue.isEmpty()) {
							DentalUnitEvent event = null;
							// take the first event --
							synchronized (m_EventQueue) {
								// The queue is locked only while its head is removed; listener
								// calls happen outside that lock.
								event = m_EventQueue.removeFirst();
							}
							if (event == null) {
								continue;
							}
							notifyAll();
							// Listeners are called from the last in the list to the first, by
							// index.
							for (int i = m_Listeners.size() - 1; i >= 0; i--) {
								DentalUnitEventListener el = m_Listeners.get(i);
								if (el != null) {
									el.eventReceived(event);
								}
							}
						}
					}
				}
			}
		}, "MsgHandler " + getUnitAddress()).start();

		// Starts the update thread and returns without waiting for the upgrade to finish.
		updateUnitFirmware();

		logger.debug("UpgradedUnit initialization ready");
	}

	/**
	 * Runs the whole upgrade session on a new thread. The loop continues while updateRunning is
	 * true and the connection reports connected, and every exit path ends in closeConnection.
	 */
	public void updateUnitFirmware() {
		new Thread(null, new Runnable() {
			public void run() {
				String line = "";
				String oldFirmwareVersion = "N/A";
				try {
					boolean updateRunning = true;
					// Number of consecutive empty reads allowed; any non-empty line resets it to
					// 5. Five empty reads in a row take it from 5 to 0, and at 0 the session ends
					// as failed.
					int errorCounter = 5;
					while (updateRunning && isConnected()) {
						if (m_updateType != null) {
							// Update firmware
							m_mainProgress = getTotalProgress(m_updateType);
							m_totalProgress = m_mainProgress;
							// tell which version miu is (client does not know it
							// without telling it)
							String statusText = "update_running " + getVersionInfo("miu");
							postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
									DentalUnitEvent.Types.FIRMWARE_UPGRADE_IN_PROGRESS, m_totalProgress,
									statusText, false));
							try {
								// A missing image is reported to the unit as "update:imgnotfound"
								// without sending anything. Opening a file that does not exist
								// throws FileNotFoundException, which is caught below.
								ImageHeader header = findRightHeader(m_firmwareFile, m_updateType);
								if (header != null) {
									logger.debug("---------------------------------------------------------------");
									logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&///////\\\\\\\\\\\\\\\\&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
									logger.debug("---------------------------------------------------------------");
									statusText = m_updateType + " update_starting " + getVersionInfo("miu");
									postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
											DentalUnitEvent.Types.FIRMWARE_UPGRADE_IN_PROGRESS, m_totalProgress,
											statusText, false));
									boolean success = sendFileToUnit(m_updateType, m_firmwareFile);
									if (success) {
										System.out.println("Current update: " + m_updateType);
										// miu is last in the order, so a successful miu upload
										// ends the session with a 100 % success event.
										if (m_updateType.equals("miu")) {
											updateRunning = false;
											logger.info("miu update successfull, closing update");
											// update total progress
											statusText = "update_finished_successfully " + getVersionInfo("miu");
											postDentalUnitEvent(new DentalUnitEvent(
													UpgradeUnit.this,
													DentalUnitEvent.Types.FIRMWARE_UPGRADE_SUCCESS,
													100, statusText, false));
											// continue goes back to the loop test, which now
											// fails, so no more input is read and finally closes
											// the connection.
											continue;
										} else {
											statusText = m_updateType + " success " + getVersionInfo("miu");
											postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
													DentalUnitEvent.Types.FIRMWARE_UPGRADE_IN_PROGRESS,
													m_totalProgress, statusText, false));
										}
									} else {
										logger.warn(m_updateType + " Update failed");
									}
									logger.debug("---------------------------------------------------------------");
									logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&\\\\\\\\\\\\\\\\///////&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
									logger.debug("---------------------------------------------------------------");
								} else {
									m_connection.sendToCompact("update:imgnotfound");
									updateSubItemProgress(m_updateType, 0,
											"suitable_update_image_not_found", true);
									statusText = m_updateType +
											" suitable_update_image_not_found " + getVersionInfo("miu");
									postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
											DentalUnitEvent.Types.FIRMWARE_UPGRADE_IN_PROGRESS,
											m_totalProgress, statusText, false));
									logger.debug("update:imgnotfound");
								}
							} catch (FileNotFoundException e) {
								logger.trace(e.getMessage(), e);
								logger.warn(m_firmwareFile.toString() + " could not be found");
								m_connection.sendToCompact("update:filenotfound");
								logger.debug("update:filenotfound");
								statusText = "update_file_not_found " + getVersionInfo("miu");
								postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
										DentalUnitEvent.Types.FIRMWARE_UPGRADE_FAILED, m_totalProgress,
										statusText, false));
							}
							// Cleared whatever the outcome, so the same type is not sent again;
							// the next type arrives in an "update=" line.
							m_updateType = null;
						}

						// An empty string here counts as a missed message for errorCounter.
						line = m_connection.readInput();
						// A "wait=" line is passed to doWait, and the line it returns is processed
						// in its place.
						if (line.contains("wait=")) {
							line = m_connection.doWait(line);
						}
						if (line.contains("updateStatus=")) {
							String[] params = line.split(" ");
							String updateType = "";
							String updateStatus = "";
							int progressBar = -1;
							for (String param : params) {
								if (param.startsWith("updateType=")) {
									// substring(11) drops the 11-character prefix "updateType=";
									// the 12 and 13 below drop "progressBar=" and "updateStatus=".
									updateType = param.substring(11);
								} else if (param.startsWith("progressBar=")) {
									try {
										progressBar = Integer.parseInt(param.substring(12));
									} catch (NumberFormatException e) {
										logger.debug(e.getMessage(), e);
									}
								} else if (param.startsWith("updateStatus=")) {
									updateStatus = param.substring(13);
								}
							}
							// Progress is forwarded only when the line names a type and carries a
							// progress value that parsed.
							if (!updateType.equals("") && progressBar > -1) {
								updateSubItemProgress(updateType, progressBar, updateStatus);
							}
						}
						// The trailing space in "updateType=miu " requires another parameter after
						// miu, so the check does not match "updateType=miubl".
						if (line.contains("updateStatus=" + "success") && line.contains("updateType=miu ")) {
							String statusText;
							logger.debug("Updated succesfully, closing update");
							// update total progress
							statusText = "update_finished_successfully " + getVersionInfo("miu");
							postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
									DentalUnitEvent.Types.FIRMWARE_UPGRADE_SUCCESS, 100,
									statusText, false));

							updateRunning = false;
						} else if (line.contains("updateStatus=error:fatal")) {
							String statusText;
							logger.debug("Update failed, closing update");
							statusText = "update_failed " + getVersionInfo("miu");
							postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
									DentalUnitEvent.Types.FIRMWARE_UPGRADE_FAILED, m_totalProgress,
									statusText, false));
							updateRunning = false;
						} else if (line.contains("update=")) {
							oldFirmwareVersion = "N/A";
							String[] params = line.split(" ");
							for (String param : params) {
								if (param.startsWith("update=")) {
									m_updateType = param.substring(7);
								} else if (param.startsWith("updateFile=")) {
									m_firmwareFile = new File(param.substring(11));
								} else if (param.startsWith("version=")) {
									oldFirmwareVersion = param.substring(8);
								}
							}
							m_oldVersions.put(m_updateType, oldFirmwareVersion);
						}
						// Only an exactly empty line counts as missed; any other line, even an
						// unrecognised one, resets the counter.
						if (line.equals("")) {
							errorCounter--;
							if (errorCounter < 1) {
								// reading input failed, too many missed messages
								logger.info("Too many missed messages, closing socket");
								updateRunning = false;
								String statusText;
								statusText = "update_failed " + getVersionInfo("miu");
								postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
										DentalUnitEvent.Types.FIRMWARE_UPGRADE_FAILED,
										m_totalProgress, statusText, false));
							}
						} else {
							errorCounter = 5;
						}
					}
				} catch (ConnectException ex) {
					logger.debug("Could not connect to server");
					String statusText;
					// something failed
					statusText = "server_connection_failed " + getVersionInfo("miu");
					postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
							DentalUnitEvent.Types.FIRMWARE_UPGRADE_FAILED, m_totalProgress,
							statusText, false));
				} catch (IOException ex) {
					logger.debug(ex.getMessage(), ex);
					String statusText;
					statusText = "server_connection_failed " + getVersionInfo("miu");
					postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
							DentalUnitEvent.Types.FIRMWARE_UPGRADE_FAILED, m_totalProgress,
							statusText, false));
				} catch (Exception ex) {
					logger.debug(ex.getMessage(), ex);
					String statusText;
					statusText = "unidentified_error " + getVersionInfo("miu");
					postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
							DentalUnitEvent.Types.FIRMWARE_UPGRADE_FAILED, m_totalProgress,
							statusText, false));
				} finally {
					logger.debug("Update finished, closing connections");
					closeConnection();
				}
			}
		}, getUnitName() + "'s Update thread (" + getUnitAddress() + ")").start();
	}

	@Override
	public String getFirmwareVersion() {
		return "N/A";
	}

	@Override
	public UnitTypes getUnitType() {
		return UnitTypes.PLANMECA_COMPACT_UNIT;
	}

	/**
	 * Always false; the upload path checks the file with getFirmwareCompatibility instead.
	 */
	@Override
	public boolean isFirmwareCompatible(File software) {
		return false;
	}

	/**
	 * Needs initialize to have set m_connection.
	 */
	@Override
	public boolean isConnected() {
		return m_connection.isConnected();
	}

	@Override
	public void postUpdateEvents() {
		postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
				DentalUnitEvent.Types.CONNECTION_ESTABLISHED, 0, false));
	}

	@Override
	public UIFactory getUIFactory() {
		return null;
	}

	@Override
	public boolean pressKey(int key, int time) {
		return false;
	}

	@Override
	public void releaseKey() {
	}

	@Override
	public UnitDebugMessage getDebugMessage() {
		return null;
	}

	/**
	 * Does nothing; uploads run through the no-argument updateUnitFirmware.
	 */
	@Override
	public void updateUnitFirmware(File firmwareFile, FirmwareUpdateListener listener)
			throws IOException {
	}

	@Override
	public boolean setUserSettings(DentalUnitSettings settings) throws GARREREXException,
			RemoteException {
		return false;
	}

	@Override
	public boolean setConfigurationSettings(DentalUnitSettings settings)
			throws GARREREXException, RemoteException {
		return false;
	}

	@Override
	public String getUnitName() {
		return m_connection.getUnitName();
	}

	@Override
	public String getUnitAddress() {
		return m_connection.getUnitAddress();
	}

	@Override
	public String getUnitAddress(boolean includePort) {
		return m_connection.getUnitAddress(includePort);
	}

	/**
	 * Closes the connection if there is one, then reports the loss through connectionLost. An
	 * IOException from closing is logged and skips connectionLost.
	 */
	@Override
	public void closeConnection() {
		try {
			if (m_connection != null) {
				m_connection.closeConnection();
			}
			connectionLost(this);
		} catch (IOException e) {
			logger.debug(e.getMessage(), e);
		}
	}

	@Override
	public boolean setSettings(DentalUnitSettings userSettings,
			DentalUnitSettings configurationSettings) throws GARREREXException, RemoteException {
		return false;
	}

	@Override
	public int getControlPanelType() {
		return 0;
	}

	@Override
	public String getClientVersion() {
		return null;
	}

	@Override
	public String getBootloaderVersion() {
		return null;
	}

	/**
	 * Returns the summed shares of all types before the given one. For "mau" that is 7+2+3+3+3 =
	 * 18, and for "miu" or "miubl" it is 78. The first type and unknown types start at 0.
	 */
	private int getTotalProgress(String updateType) {
		if (updateType.equals("refcoal")) {
			return 0;
		} else if (updateType.equals("retu")) {
			return PROGRESSPERCENT_REFCOAL;
		} else if (updateType.equals("refcob")) {
			return PROGRESSPERCENT_REFCOAL + PROGRESSPERCENT_RETU;
		} else if (updateType.equals("sled")) {
			return PROGRESSPERCENT_REFCOAL + PROGRESSPERCENT_RETU + PROGRESSPERCENT_REFCOB;
		} else if (updateType.equals("herco")) {
			return PROGRESSPERCENT_REFCOAL + PROGRESSPERCENT_RETU + PROGRESSPERCENT_REFCOB
					+ PROGRESSPERCENT_SLED;
		} else if (updateType.equals("mau")) {
			return PROGRESSPERCENT_REFCOAL + PROGRESSPERCENT_RETU + PROGRESSPERCENT_REFCOB
					+ PROGRESSPERCENT_SLED + PROGRESSPERCENT_HERCO;
		} else if (updateType.equals("cp3") || updateType.equals("cp4")) {
			return PROGRESSPERCENT_REFCOAL + PROGRESSPERCENT_RETU + PROGRESSPERCENT_REFCOB
					+ PROGRESSPERCENT_SLED + PROGRESSPERCENT_HERCO + PROGRESSPERCENT_MAU;
		} else if (updateType.equals("miu") || updateType.equals("miubl")) {
			return PROGRESSPERCENT_REFCOAL + PROGRESSPERCENT_RETU + PROGRESSPERCENT_REFCOB
					+ PROGRESSPERCENT_SLED + PROGRESSPERCENT_HERCO + PROGRESSPERCENT_MAU
					+ PROGRESSPERCENT_CP3;
		} else {
			return 0;
		}
	}

	/**
	 * Header fields parsed from "KEY:value" tags. begin is the offset where the header starts in
	 * the file. headerSize counts every character read for the header, zero terminators included.
	 */
	private class ImageHeader {
		public String filename = "";
		public String filetype = "";
		public int filesize = 0;
		public int begin = 0;
		public String crc32 = "";
		public String version = "";
		public String time = "";
		public int headerSize = 0;

		public ImageHeader(int databegin) {
			this.begin = databegin;
		}
	}

	/**
	 * Reads zero-terminated tags into a new header until a BRK or END tag completes it, and
	 * returns that header. It returns null if the input ends first or if MAX_PARSING_ERROR_COUNT
	 * unrecognised tags are seen. Keywords are tested in a fixed order, so a tag containing more
	 * than one keyword matches the first test it passes.
	 */
	private ImageHeader findNextHeader(Reader input, int databegin) throws IOException {
		boolean endTagFound = false;
		boolean errorFound = false;
		ImageHeader imageHeader = null;
		char[] oneChar = new char[1];
		String line = new String();
		ImageHeader tempHeader = new ImageHeader(databegin);
		int currentErrorCount = 0;
		while (!endTagFound && !errorFound) {
			line = "";
			for (int index = 0; index < MAX_TAG_LENGTH; index++) {
				// At end of input the partial tag is still parsed below; unless it is a BRK or END
				// tag the loop then stops with null.
				if (input.read(oneChar, 0, 1) <= 0) {
					endTagFound = true;
					break;
				}
				// Counted before the terminator check, so the zero byte is part of headerSize,
				// which the binary offset depends on.
				tempHeader.headerSize++;
				if (oneChar[0] == 0) {
					break;
				}
				line = line + Character.toString(oneChar[0]);
			}

			if (line.contains("NAME")) {
				// The value is whatever follows the first colon; a tag with no colon gives indexOf
				// -1 and keeps the whole tag.
				tempHeader.filename = line.substring(line.indexOf(":") + 1);
			} else if (line.contains("TYPE")) {
				tempHeader.filetype = line.substring(line.indexOf(":") + 1);
			} else if (line.contains("SIZE")) {
				String size = line.substring(line.indexOf(":") + 1);
				// A SIZE value that is not a number throws NumberFormatException out of this
				// method.
				tempHeader.filesize = Integer.parseInt(size);
			} else if (line.contains("CRC32")) {
				tempHeader.crc32 = line.substring(line.indexOf(":") + 1);
			} else if (line.contains("VERSION")) {
				tempHeader.version = line.substring(line.indexOf(":") + 1);
			} else if (line.contains("TIME")) {
				tempHeader.time = line.substring(line.indexOf(":") + 1);
			} else if (line.contains("BRK") || line.contains("END")) {
				imageHeader = tempHeader;
				logger.trace("Header found, filename=" + imageHeader.filename + " begin="
						+ imageHeader.begin + " size=" + imageHeader.filesize + " filetype="
						+ imageHeader.filetype + " crc=" + imageHeader.crc32 + " version="
						+ imageHeader.version + " time=" + imageHeader.time);
				endTagFound = true;
				// Stores the new version for getVersionInfo. A filename such as "cp3_micro" is
				// also stored under the part before its first underscore, "cp3".
				m_newSWVersions.put(imageHeader.filename, imageHeader.version);
				if (imageHeader.filename.contains("_micro")) {
					m_newSWVersions.put(imageHeader.filename.substring(0,
							imageHeader.filename.indexOf("_")), imageHeader.version);
				}
			} else {
				logger.trace("Parsing error " + currentErrorCount + " / " + MAX_PARSING_ERROR_COUNT
						+ ": " + line);
				currentErrorCount++;
				if (currentErrorCount >= MAX_PARSING_ERROR_COUNT) {
					logger.warn("Maximum number of errors reached, stopping file reading");
					errorFound = true;
					return imageHeader;
				}
			}
		}
		return imageHeader;
	}

	/**
	 * Finds the image header matching the update type in the firmware file.
	 *
	 * @param firmwareFile
	 * @param updateType
	 * @return the matching header, or null if none was found
	 * @throws IOException
	 */
	private ImageHeader findRightHeader(File firmwareFile, String updateType) throws IOException {
		logger.debug("Lets try to find " + updateType + " from file " + firmwareFile.getName());
		logger.debug("updateStatus=Checking_file");
		ImageHeader header = null;
		int readOffset = 0;
		int databegin = 0;
		FileInputStream ins = new FileInputStream(firmwareFile);
		Charset encoding = Charset.forName("ISO-8859-1");
		Reader input = new InputStreamReader(ins, encoding);

		do {
			if (header != null) {
				// calculate padding
				int headerPadding = header.headerSize % 16;
				int binaryPadding = header.filesize % 16;
				if (headerPadding != 0) {
					headerPadding = 16 - headerPadding;
				}
				if (binaryPadding != 0) {
					binaryPadding = 16 - binaryPadding;
				}
				readOffset = headerPadding + binaryPadding + header.filesize;
				logger.trace("readOffset=" + readOffset + " hPadding=" + headerPadding
						+ " bPadding=" + binaryPadding + " headerSize=" + header.headerSize
						+ " fileSize=" + header.filesize);
			}
			logger.trace("Skipping file until offset=" + readOffset);
			long actualSkip = input.skip(readOffset);
			// A short skip means the file ended before another header could start, so the search
			// ends with null.
			if (actualSkip != readOffset) {
				input.close();
				ins.close();
				return null;
			}
			// The next header starts at previous begin + headerSize + padding + data + padding; in
			// the example that is begin + 70 + 1018.
			databegin += readOffset;
			if (header != null) {
				databegin += header.headerSize;
			}
			header = findNextHeader(input, databegin);
		} while (header != null && !updateType.equals(header.filename)
				&& !(updateType + "_micro").equals(header.filename));

		input.close();
		ins.close();
		return header;
	}

	/**
	 * Used to upload the binary file to unit.
	 *
	 * @param updateType
	 * @param firmwareFile
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private synchronized boolean sendFileToUnit(String updateType, File firmwareFile)
			throws IOException, FileNotFoundException {
		byte[] data = null;
		ImageHeader header = null;
		String line = "";

		FirmwareCompatibility cmp = UpgradeUnit.this.getFirmwareCompatibility(firmwareFile);
		// Only files whose first tag is "NAME:miu" are accepted; anything else posts a failure
		// event at 0 %.
		if (cmp != FirmwareCompatibility.COMPACT_FL4_AND_CP3) {
			logger.warn("Firmwarefile not compatible with FL4_AND_CP3");
			postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
					DentalUnitEvent.Types.FIRMWARE_UPGRADE_FAILED, 0, "file_not_compatible", false));
			return false;
		}

		header = findRightHeader(firmwareFile, updateType);
		if (header == null) {
			postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
					DentalUnitEvent.Types.FIRMWARE_UPGRADE_FAILED, 0, updateType + " update_failed",
					false));
			updateSubItemProgress(updateType, 0, updateType +
					" suitable_update_image_not_found: " + firmwareFile.getName(), true);
			return false;
		}
		logger.debug("Right header found, filename=" + header.filename + " begin=" + header.begin
				+ " size=" + header.filesize + " filetype=" + header.filetype + " crc="
				+ header.crc32 + " version=" + header.version);
		logger.debug("updateStatus=STARTING_UPDATE updateMessage=Starting...");
		// calculate padding
		int headerPadding = header.headerSize % 16;
		if (headerPadding != 0) {
			headerPadding = 16 - headerPadding;
		}
		// Byte offset of the image data: the header start plus the header padded to 16. For begin
		// 0 and headerSize 70 that is 0+70+10 = 80.
		int binaryStart = header.begin + header.headerSize + headerPadding;

		int progressBar = 0;
		logger.debug("progressBar=" + progressBar + " progressBarMax=" + header.filesize);
		m_connection.sendToCompact("upload:init");
		try {Thread.sleep(500);} catch (InterruptedException e) {logger.debug(e.getMessage(), e);}
		m_connection.sendToCompact("filesize=" + header.filesize + " " + "filecrc" + "="
				+ header.crc32 + " " + "version=" + header.version);
		try {Thread.sleep(500);} catch (InterruptedException e) {logger.debug(e.getMessage(), e);}

		line = m_connection.readInput();
		// Forced, so the status the unit reported is posted even if it has not changed.
		this.updateSubItemProgress(updateType, 0, this.parseStatus(line), true);

		if (line.contains("updateFile=ok")) {
			// notify listeners that the upload is starting
			String statusText;
			statusText = updateType + " update_in_progress";
			postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
					DentalUnitEvent.Types.FIRMWARE_UPGRADE_IN_PROGRESS, m_totalProgress, statusText, false));
		} else if (line.contains("updateStatus=alreadyupdated")
				&& line.contains("updateType=miu ")) {
			String statusText;
			logger.debug("Updated succesfully, closing update");
			// update total progress
			statusText = "update_finished_succesfully";
			postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
					DentalUnitEvent.Types.FIRMWARE_UPGRADE_SUCCESS, 100, statusText, false));
			// An already-updated miu counts as success without any data being sent.
			return true;
		} else {
			return false;
		}


		// The parameter line can set bufsize, sockettimeout, blocksize and blocknumber. Values
		// that fail to parse keep their defaults; bufsize 0 means the 1460-byte default chunk.
		line = m_connection.readInput();
		int bufferSize = 0;
		String[] params = line.split(" ");
		int blockSize = 0;
		int socketTimeout = 10000; // default value
		// Block to resume from: earlier blocks are read from the file but not sent.
		int startBlockNumber = 0;
		for (String param : params) {
			if (param.contains("bufsize=")) {
				try {
					bufferSize = Integer.parseInt(param.substring("bufsize=".length()));
				} catch (NumberFormatException e) {
					logger.debug(e.getMessage(), e);
					bufferSize = 0;
				}
			} else if (param.contains("sockettimeout=")) {
				try {
					socketTimeout = Integer.parseInt(param.substring("sockettimeout=".length()));
				} catch (NumberFormatException e) {
					logger.debug(e.getMessage(), e);
				}
			} else if (param.contains("blocksize=")) {
				try {
					blockSize = Integer.parseInt(param.substring("blocksize=".length()));
				} catch (NumberFormatException e) {
					logger.debug(e.getMessage(), e);
				}
			} else if (param.contains("blocknumber=")) {
				try {
					startBlockNumber = Integer.parseInt(param.substring("blocknumber=".length()));
				} catch (NumberFormatException e) {
					logger.debug(e.getMessage(), e);
				}
			}
		}
		line = m_connection.readInput();
		updateSubItemProgress(updateType, 0, parseStatus(line), true);

		// The timeout the unit asked for is applied only after "init=ok"; any other reply aborts
		// the upload.
		if (line.contains("init=ok")) {
			m_connection.setSocketTimeout(socketTimeout);
			logger.debug("updateStatus=UPDATE:" + "RUNNING" + " updateMessage=" + "Update_running");
		} else {
			return false;
		}

		data = null;
		int currentBufferSize = -1;
		long inputDataLeft = header.filesize;
		FileInputStream ins = new FileInputStream(firmwareFile);
		BufferedInputStream input = new BufferedInputStream(ins);
		logger.debug("Skipping to find binary start: " + binaryStart);
		// A non-zero blocksize selects CRC-checked blocks; otherwise the data is streamed in
		// buffers.
		if (blockSize != 0) {
			// blocksCount rounds up. For filesize 10000 and blockSize 4096: 2 full blocks,
			// remainder 1808, so 3 blocks. With startBlockNumber 1 the unit is told blockcount=2.
			long blocksCount = header.filesize / blockSize;
			long remainder = header.filesize - (blockSize * blocksCount);
			logger.debug("Calculated remainder: " + remainder);
			if (remainder != 0) {
				blocksCount++;
			}
			m_connection.sendToCompact("blockcount=" + (blocksCount - startBlockNumber));
			try {Thread.sleep(100);} catch (InterruptedException e) {logger.debug(e.getMessage(), e);}
			boolean resendBlock = false;
			byte[] dataBlock = null;
			// The byte stream is skipped to binaryStart, which equals the character offset found
			// with ISO-8859-1.
			input.skip(binaryStart);
			blocks: for (long blockNbr = 0; blockNbr < blocksCount; blockNbr++) {
				long currentBlockSize = blockSize;
				if (inputDataLeft < blockSize) {
					currentBlockSize = inputDataLeft;
				}
				logger.debug("Block number: " + blockNbr + " Data left: " + inputDataLeft);
				// When a block is resent, the same dataBlock is kept and nothing is read, so the
				// file position stays at the start of the next block.
				if (!resendBlock) {
					dataBlock = new byte[(int) currentBlockSize];
					int readBytes = input.read(dataBlock, 0, dataBlock.length);
					if (readBytes != currentBlockSize) {
						logger.debug("File read failed, something wrong with binary ?!");
						input.close();
						return false;
					}
				}
				if (startBlockNumber > blockNbr) {
					logger.debug("Skipping block " + blockNbr);
					inputDataLeft -= currentBlockSize;
				} else {
					// The block header carries the block's CRC32 and size, and the unit replies
					// with crc=ok or not after the data.
					CRC32 crc32 = new CRC32();
					crc32.update(dataBlock);
					m_connection.sendToCompact("blocknumber=" + blockNbr + " " + "blockcrc=" + crc32.getValue() + " " + "blocksize=" + currentBlockSize);
					long debugTimeStamp = System.currentTimeMillis();

					// set shorter timeout for data sending
					m_connection.setSocketTimeout(500);
					line = m_connection.readInput();
					if (line.contains("update=error") || line.contains("update=reconnect")) {
						input.close();
						ins.close();
						logger.debug("Upload stopped : " + line);
						return false;
					} else {
						logger.trace("Upload continues : " + line);
					}
					int index = 0;
					long writeDuration = 0L;
					// Declared inside the block loop, so every block starts from the full chunk
					// size. A 4096-byte block with 1460-byte chunks is sent as 1460, 1460 and
					// 1176.
					int BUF_SIZE = 1460;
					if (bufferSize != 0) {
						BUF_SIZE = bufferSize;
					}
					long dataSend = 0L;
					while (currentBlockSize > 0) {
						if (currentBlockSize < BUF_SIZE) {
							BUF_SIZE = (int) currentBlockSize;
							data = new byte[BUF_SIZE];
						} else {
							data = new byte[BUF_SIZE];
						}
						System.arraycopy(dataBlock, index, data, 0, data.length);
						index += BUF_SIZE;

						long time = System.currentTimeMillis();
						m_connection.sendToCompact(data);
						time = (System.currentTimeMillis() - time);
						// Pacing: after a write longer than 100 ms the thread sleeps twice the
						// slowest write in this block; otherwise it sleeps 100 ms.
						if (time > 100) {
							if (writeDuration < time) {
								writeDuration = time;
							}
							try {
								logger.debug("Write took too long time lets wait: "
										+ writeDuration + " ms");
								Thread.sleep(2 * writeDuration);
							} catch (InterruptedException e) {
								logger.debug(e.getMessage(), e);
							}
						} else {
							try {Thread.sleep(100);} catch (InterruptedException e) {logger.debug(e.getMessage(), e);}
						}
						currentBlockSize -= BUF_SIZE;
						dataSend += BUF_SIZE;
					}
					logger.debug("Data ("
							+ dataSend
							+ ") was send in "
							+ ((System.currentTimeMillis() - debugTimeStamp) / 1000L)
							+ " seconds...waiting respond for CRC");
					// The CRC reply gets 15 s. If nothing arrives, doWait is asked to wait 120000
					// ms, and then the negotiated timeout is restored.
					m_connection.setSocketTimeout(15000);
					line = m_connection.readInput();
					if (line.equals("")) {
						logger.debug("Wait 120 seconds, in last 15 seconds none messages received from the unit.");
						line = m_connection.doWait("wait=120000");
					}
					m_connection.setSocketTimeout(socketTimeout);
					params = line.split(" ");
					String crcStatus = null;
					int progressBar2 = 0;
					for (String param : params) {
						if (param.contains("crc=")) {
							crcStatus = param.substring("crc=".length());
						} else if (param.contains("progressBar=")) {
							try {
								progressBar2 = Integer.parseInt(param.substring("progressBar=".length()));
							} catch (NumberFormatException e) {
								logger.info(e.getMessage(), e);
							}
						}
					}
					// Only after crc=ok is the sent size taken from the remaining data and
					// progress advanced by one block.
					if (crcStatus != null && crcStatus.equals("ok")) {
						logger.debug("CRC was ok, lets continue to next block");
						resendBlock = false;
						inputDataLeft = inputDataLeft - dataSend;
						logger.debug("Duration for the " + blockNbr + " block: " + ((System.currentTimeMillis() - debugTimeStamp) / 1000L) + " s");
						this.calculateMainUpdateProgress(updateType, blockNbr, blocksCount);
						this.updateSubItemProgress(updateType, progressBar2, parseStatus(line));
					} else if (line.contains("update=reconnect")) {
						input.close();
						ins.close();
						logger.debug("Upload paused : reason ?!");
						return false;
					} else if (line.contentEquals("")) {
						// no response from Unit, upload probably failed
						logger.debug("None message received from the unit, stop update");
						this.updateSubItemProgress(updateType, progressBar2, this.parseStatus("updateStatus=error"));
						input.close();
						ins.close();
						return false;
					} else {
						// Decrementing before continue undoes the loop's increment, so the same
						// block number is sent again from the kept dataBlock.
						logger.debug("CRC was NOT ok, try to send again");
						resendBlock = true;
						blockNbr--;
						continue blocks;
					}
				}
			}
		} else {
			// Stream mode: after each buffer one reply is read. A reply carrying bufsize or
			// sockettimeout applies the value and reads a further line, and
			// "updateStatus=error:fail" aborts the upload.
			currentBufferSize = 1460; // default value
			if (bufferSize != 0) {
				currentBufferSize = bufferSize;
			}
			input.skip(binaryStart);

			while (input.available() > 0 && inputDataLeft > 0) {
				if (inputDataLeft < currentBufferSize) {
					currentBufferSize = (int) inputDataLeft;
					data = new byte[currentBufferSize];
				} else {
					data = new byte[currentBufferSize];
				}
				input.read(data, 0, currentBufferSize);
				m_connection.sendToCompact(data);
				inputDataLeft -= currentBufferSize;
				logger.debug("Sending data to Compact : " + inputDataLeft);

				line = m_connection.readInput();
				if (!line.equals("")) {
					String updateStatus = "";
					int sTimeout = -1;
					int bufSize = -1;
					int progressbar = -1;
					String[] msgs = line.split(" ");
					for (String m : msgs) {
						if (m.startsWith("updateStatus=")) {
							updateStatus = m.substring(m.indexOf("=") + 1);
						} else if (m.startsWith("sockettimeout=")) {
							sTimeout = Integer.parseInt(m.substring("sockettimeout=".length()));
						} else if (m.startsWith("bufsize=")) {
							bufSize = Integer.parseInt(m.substring("bufsize=".length()));
						}
					}
					if (progressbar > -1) {
						this.updateSubItemProgress(updateType, progressbar, updateStatus);
					}
					if (bufSize > -1) {
						try {
							currentBufferSize = bufSize;
						} catch (NumberFormatException e) {
							logger.debug(e.getMessage(), e);
							currentBufferSize = 1460;
						}
						line = m_connection.readInput();
					}
					if (sTimeout > -1) {
						try {
							m_connection.setSocketTimeout(sTimeout);
						} catch (NumberFormatException e) {
							logger.debug(e.getMessage(), e);
						}
						line = m_connection.readInput();
					}
					if (line.contains("updateStatus=error:fail")) {
						input.close();
						return false;
					}
				}
			}
		}
		input.close();
		ins.close();

		// Flushes the binary output and restores a 10 s timeout before "upload:end". A forced 100
		// % sub-item event follows.
		m_connection.flushBinaryOut();
		try {Thread.sleep(100);} catch (InterruptedException e) {logger.debug(e.getMessage(), e);}
		m_connection.setSocketTimeout(10000);
		m_connection.sendToCompact("upload:end");
		this.updateSubItemProgress(m_updateType, 100, updateType + " update_finished_successfully", true);
		return true;
	}

	/**
	 * Returns the value of the first updateStatus= token, or "" if there is none; "updateStatus=ok
	 * progressBar=40" gives "ok".
	 */
	private String parseStatus(String line) {
		String status = "";
		if (line.contains("updateStatus=")) {
			String[] msgs = line.split(" ");
			for (String m : msgs) {
				if (m.startsWith("updateStatus=")) {
					status = m.substring(m.indexOf("=") + 1);
					break;
				}
			}
		}
		return status;
	}

	/**
	 * Adds the fraction blockNbr/blocksCount of this type's share to m_mainProgress, truncated.
	 * For cp3 at block 10 of 40, 0.25*50 = 12.5 becomes 12, and 28+12 = 40. An event is posted
	 * only when the total changes. Types not listed, such as miubl, add nothing.
	 */
	private void calculateMainUpdateProgress(String updateType, double blockNbr, double blocksCount) {
		double updatePartPercent = 0.0d;
		if (updateType.equals("refcoal")) {
			updatePartPercent = PROGRESSPERCENT_REFCOAL;
		} else if (updateType.equals("retu")) {
			updatePartPercent = PROGRESSPERCENT_RETU;
		} else if (updateType.equals("refcob")) {
			updatePartPercent = PROGRESSPERCENT_REFCOB;
		} else if (updateType.equals("sled")) {
			updatePartPercent = PROGRESSPERCENT_SLED;
		} else if (updateType.equals("herco")) {
			updatePartPercent = PROGRESSPERCENT_HERCO;
		} else if (updateType.equals("mau")) {
			updatePartPercent = PROGRESSPERCENT_MAU;
		} else if (updateType.equals("cp3") || m_updateType.equals("cp4")) {
			updatePartPercent = PROGRESSPERCENT_CP3;
		} else if (updateType.equals("miu")) {
			updatePartPercent = PROGRESSPERCENT_MIU;
		}
		// update total progress, calculate new percent
		updatePartPercent = (blockNbr / blocksCount) * updatePartPercent;
		int newTotal = m_mainProgress + (int) updatePartPercent;
		logger.debug("Progress: " + updatePartPercent);
		if (newTotal != m_totalProgress) {
			m_totalProgress = newTotal;
			String statusText;
			statusText = updateType + " update_in_progress " + this.getVersionInfo(updateType);
			postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
					DentalUnitEvent.Types.FIRMWARE_UPGRADE_IN_PROGRESS, m_totalProgress, statusText, false));
		}
	}

	private void updateSubItemProgress(String updateType, int updatePartPercent, String statusText) {
		this.updateSubItemProgress(updateType, updatePartPercent, statusText, false);
	}

	/**
	 * Posts a sub-device event when the type or its text is new, when progress is more than 5
	 * above the last posted value, when it reaches 100, when the text changes, or when the caller
	 * forces it. With 20 last posted, 25 is skipped and 26 is posted. Only posted values are
	 * stored.
	 */
	private void updateSubItemProgress(String updateType, int updatePartPercent,
			String statusText, boolean forceUpdate) {
		// let's decide when we want sub progress updates
		int oldProgress = 0;
		if (m_subItemProgress.containsKey(updateType)) {
			oldProgress = m_subItemProgress.get(updateType);
		} else {
			forceUpdate = true;
		}
		// update progress bar only when it has changed more than 5%
		if ((oldProgress + 5) < updatePartPercent) {
			forceUpdate = true;
		} else if (updatePartPercent == 100) {
			// always send it when reaching 100 %
			forceUpdate = true;
		}
		// always send an update when the status text of a sub item changes
		String oldStatusText = "";
		if (m_subItemStatusText.containsKey(updateType)) {
			oldStatusText = m_subItemStatusText.get(updateType);
		} else {
			forceUpdate = true;
		}
		if (!oldStatusText.equals(statusText)) {
			forceUpdate = true;
		}
		if (forceUpdate) {
			m_subItemProgress.put(updateType, updatePartPercent);
			m_subItemStatusText.put(updateType, statusText);

			// Version info goes into the event text only; the stored text is kept without it, so
			// later comparisons use the plain status.
			statusText = statusText + this.getVersionInfo(updateType);
			logger.debug("Posting FIRMWARE_UPDATE_IN_PROGRESS_SUB_DEVICE: " + updateType + " progressbar: " + updatePartPercent + " statusText: " + statusText);
			postDentalUnitEvent(new DentalUnitEvent(UpgradeUnit.this,
					DentalUnitEvent.Types.FIRMWARE_UPGRADE_STATUS_SUB_DEVICE, updatePartPercent, updateType,
					statusText, false));
		}
	}

	/**
	 * Builds " newversion=A oldversion=B" from whichever versions are known for the type, or ""
	 * when neither is.
	 */
	private String getVersionInfo(String updateType) {
		String statusText = "";
		if (m_newSWVersions.containsKey(updateType)) {
			statusText += " " + "newversion" + "=" + m_newSWVersions.get(updateType);
		}
		if (m_oldVersions.containsKey(updateType)) {
			statusText += " " + "oldversion" + "=" + m_oldVersions.get(updateType);
		}
		return statusText;
	}

	/**
	 * Get firmware compatibility from firmware File. Function checks if the file
	 * starts with CP2 or S2 and returns matching compatibility. If there is not
	 * any wanted word then NOT_COMPATIBLE is returned.
	 *
	 * @param firmwareFile
	 * @return FirmwareCompatibility
	 * @throws IOException
	 */
	public static FirmwareCompatibility getFirmwareCompatibility(File firmwareFile) throws IOException {
		FileInputStream ins = new FileInputStream(firmwareFile);
		BufferedInputStream input = new BufferedInputStream(ins);
		// mark(128) allows reset after the 3-byte read, since fewer than 128 bytes are read before
		// reset.
		input.mark(128);
		FirmwareCompatibility compatibility = FirmwareUpdateConnectionImpl.FirmwareCompatibility.NOT_COMPATIBLE;
		int BUF_SIZE = 3;
		byte[] readBuffer = new byte[BUF_SIZE];
		try {
			int bytesRead = input.read(readBuffer, 0, BUF_SIZE);
			// A file shorter than 3 bytes stays NOT_COMPATIBLE and goes on to the name check.
			if (bytesRead == BUF_SIZE) {
				if (readBuffer[0] == 'C' && readBuffer[1] == 'P' && readBuffer[2] == '2') {
					compatibility = FirmwareCompatibility.CP2_AND_COMPACT_FLASH;
				} else if (readBuffer[0] == 'S' && readBuffer[1] == '2') {
					compatibility = FirmwareCompatibility.COMPACT_FLASH;
				} else {
					compatibility = FirmwareCompatibility.NOT_COMPATIBLE;
				}
			}
			if (compatibility == FirmwareCompatibility.NOT_COMPATIBLE) {
				// Checking if file is compatible with FL4-CP3
				// First tag of the file should be "NAME:miu"
				input.reset();
				// Reads the first tag up to a zero byte or end of file; the exact tag "NAME:miu"
				// marks the FL4/CP3 format.
				int tmp = input.read();
				String name = "";
				while (tmp != 0 && tmp != -1) {
					name += (char) tmp;
					tmp = input.read();
				}
				if (name.equals("NAME:miu")) {
					compatibility = FirmwareCompatibility.COMPACT_FL4_AND_CP3;
				}
			}
		} catch (IOException ex) {
			logger.debug(ex.toString(), ex);
		}
		input.close();
		ins.close();
		return compatibility;
	}
}
