package garrerex.compactV2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.Msg;
import garrerex.Unit;

import obmenix.CompactConfigurationSettings;
import obmenix.CompactUserSettings;

/**
 * Client side DentalUnitConnection implementation.
 * 
 */
public class ClientConnectionImpl implements DentalUnitConnection {

	/** Logger. */
	private static final Logger logger = Logger.getLogger(ClientConnectionImpl.class);

	/** Connection socket. */
	private Socket m_socket;

	/** Local copy of unit (source) id. Id is the address:port where the unit is in the server side. */
	private String m_clientId;

	/** Variable that handles output to and input from server. */
	private OutputInputMsgHandler m_msgHandlerThread = null;

	/**
	 * Starts as an empty message so the first outgoing binary frame never matches it and is always
	 * sent.
	 */
	private Msg m_lastMsgToCompact = new Msg("");

	private CompactV2 m_CompactV2 = null;

	private String m_unitIp = "";

	private int m_unitPort = -1;

	private String m_unitName = null;

	private boolean m_terminate = false;

	/** Compact message handler, included only to Client DentalUnitConnection implementation. */
	private CompactV2MsgHandler m_CompactV2MsgHandler = null;

	/**
	 * Create client connection to server.
	 * 
	 * @param socket Socket that is used for communication with Server
	 * @param unitIp unit ip
	 * @param unitPort unit port number
	 * @param unitName unit name from service
	 * @param clientId id from server
	 * @param isAutoConnectReply boolean identifying a new connection done when auto connect
	 */
	public ClientConnectionImpl(final Socket socket, final String unitIp, final int unitPort, final String unitName, final String clientId,
			final boolean isAutoConnectReply) {
		m_socket = socket;
		m_unitIp = unitIp;
		m_unitPort = unitPort;
		m_clientId = clientId;
		m_unitName = unitName;

		logger.debug("Creating CompactV2.ClientConnectionImpl");

		m_CompactV2 = new CompactV2();

		// The thread constructor creates m_CompactV2MsgHandler, so setSettings, pressKey and
		// releaseKey work only after this line.
		m_msgHandlerThread = new OutputInputMsgHandler("OutputInputMsgHandler" + socket.hashCode());
		m_msgHandlerThread.start();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void closeConnection() {
		logger.trace("CompactV2.ClientConnection: closing connection ");
		if (m_socket != null) {
			try {
				// m_terminate is set only when close succeeds; if close throws, the handler thread
				// keeps looping until a read fails on the socket.
				m_socket.close();
				m_terminate = true;
			} catch (IOException e) {
				logger.debug(e.getMessage(), e);
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isConnected() {
		boolean isConnected = false;
		if (m_socket.isClosed()) {
			return false;
		}
		// Bound and connected stay true after the peer drops, so this detects only a local close,
		// not a lost link.
		if (m_socket != null && m_socket.isBound() && m_socket.isConnected()) {
			isConnected = true;
		}
		return isConnected;
	}

	/**
	 * @return Compact Unit IP
	 */
	@Override
	public String getUnitAddress() {
		return getUnitAddress(true);
	}

	/**
	 * @param includePort Should port be included in string, when true "192.168.1.147:6001" will be returned , else only IP.
	 * @return Compact Unit IP
	 */
	@Override
	public String getUnitAddress(final boolean includePort) {
		// An empty IP or the -1 port default means the unit address is unknown, and "?" is
		// returned.
		if (!"".equals(m_unitIp) && m_unitPort != -1) {
			if (includePort) {
				return m_unitIp + ":" + m_unitPort;
			}
			return m_unitIp;

		}
		return "?";
	}

	/**
	 * @return Compact Unit port number
	 */
	@Override
	public int getPort() {
		int port = 0;
		if (m_socket != null) {
			// This is the remote port of the socket, which can differ from m_unitPort given at
			// construction.
			port = m_socket.getPort();
		}
		return port;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUnitName() {
		return m_unitName;
	}

	/**
	 * Thread handling input from and output to server.
	 * 
	 */
	public class OutputInputMsgHandler extends Thread {


		/**
		 * @param name name of the thread (for debugging)
		 */
		public OutputInputMsgHandler(final String name) {
			super(name);
			m_CompactV2MsgHandler = new CompactV2MsgHandler();
		}

		/**
		 * Runs on the caller's thread; it only hands the settings to the message handler, which
		 * the loop later turns into outgoing frames.
		 */
		public void setSettings(CompactUserSettings userSettings, CompactConfigurationSettings confSettings) {
			m_CompactV2MsgHandler.sendUserSettingsToUnit(userSettings, confSettings);

		}

		public boolean pressKey(int key, int time) {
			return m_CompactV2MsgHandler.pressKey(getUnitAddress(true), key, time);
		}

		public void releaseKey() {
			m_CompactV2MsgHandler.releaseKey(getUnitAddress(true));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			logger.debug("Starting InputThreadFromServer...");

			try {
				boolean autoFlush = false;
				// Autoflush is off because each outgoing line is flushed by hand right after it is
				// printed.
				PrintWriter stringWriter = new PrintWriter(m_socket.getOutputStream(), autoFlush); // feed manually
				BufferedReader reader = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));

				// Taken from the same stream that the reader wraps; the loop reads nothing from it
				// and only closes it on exit.
				InputStream binaryIn = m_socket.getInputStream();

				// A read that waits 5000 ms throws SocketTimeoutException, which is a
				// SocketException, so a quiet server ends the thread and closes the unit
				// connection.
				m_socket.setSoTimeout(5000);

				// Counts down per received binary line; at zero it logs a trace and resets, so the
				// log shows one line per 101 messages.
				int max_bin_msgs = 100;

				while (!m_terminate) {

					// //////////////////////////////////
					// check for outgoing messages
					byte[] transmitBinaryData = new byte[255];
					// Fills at most 255 bytes; the return value is the number of valid bytes, and
					// zero gives "BIN 0 []".
					int length = m_CompactV2MsgHandler.getBinaryMsgToDevice(transmitBinaryData);

					if (isConnected()) {

						byte[] outputBytes = new byte[length];
						for (int i = 0; i < (length); i++) {
							outputBytes[i] = transmitBinaryData[i];
						}

						// Line format is "BIN <n> [b0, b1, ...]", with the bytes printed by
						// Arrays.toString, for example "BIN 2 [5, -3]".
						String msgOut = "BIN " + String.valueOf(length);
						msgOut += " " + Arrays.toString(outputBytes);

						// A frame equal to the last one sent is skipped, so the handler may return
						// the same frame each pass without flooding the server.
						if (!m_lastMsgToCompact.toString().equals(msgOut)) {
							m_lastMsgToCompact = new Msg(msgOut);
							stringWriter.print("source=" + m_clientId + " " + m_lastMsgToCompact.getStringData() + "\n");
							stringWriter.flush();
							logger.debug("source=" + m_clientId + " " + m_lastMsgToCompact.getStringData());
						} else {
							logger.trace("Client last message equals, no message send to Compact !");
						}

					}

					// /////////////////////////////////
					// check for incoming messages
					byte[] inputLine = null;
					// Blocks until a line arrives or the 5 s timeout; null means the server closed
					// the stream.
					String line = reader.readLine();
					if (line == null) {
						break;
					}

					if (line != null && line.length() > 0) {

						// /////////////
						// binary message
						if (line.contains("BIN")) {

							if (max_bin_msgs > 0) {
								--max_bin_msgs;
							} else {
								max_bin_msgs = 100;
								logger.trace("Received 100 binary messages!");
							}
							// Drops any prefix such as "source=..." so splitted[1] is the byte
							// count.
							line = line.substring(line.indexOf("BIN"));

							int bytesToRead = 0;
							String[] splitted = line.split(" ");
							if (splitted.length > 1) {
								try {
									bytesToRead = Integer.parseInt(splitted[1]);
								} catch (NumberFormatException nfe) {
									logger.debug("Received binary msg with invalid length parameter!: " + line);
								}
							}

							// A missing or unparsable count stays 0, and the line is dropped
							// without being handled.
							if (bytesToRead > 0) {
								logger.trace("Client received message, " + line);
								inputLine = Msg.formatByteArrayFromBrackets(line);
								// The frame is used only when the count in the header matches the
								// number of bytes parsed from the brackets.
								if (inputLine != null && bytesToRead == inputLine.length) {
									// Both handlers get a fixed 255-byte buffer, the same size as
									// outgoing frames.
									inputLine = Msg.addTrailingZeros(inputLine, 255); // pad to 255 bytes
									try {
										// give data to the message handler
										m_CompactV2MsgHandler.handleMessage(inputLine);
										// give data to Compact UnitImpl
										m_CompactV2.handleInput(inputLine);
									} catch (NullPointerException e) {
										logger.debug(e.getMessage(), e);
									}

								}
							}
						} else if (line.startsWith("event.internal.conn.closed")) {
							logger.info("Closing message received from server, closing connection");
							m_terminate = true;
						} else {
							logger.warn("Client received unidentified message: " + line);
						}
					}

					// //////////////////////////////////
					// DentalUnitEvents (Compact)
					while (!m_CompactV2.m_EventQueue.isEmpty()) {
						DentalUnitEvent event = m_CompactV2.m_EventQueue.removeFirst();

						try {
							// Runs from the end so a listener that removes itself during
							// eventReceived does not shift entries still to be called.
							for (int i = m_CompactV2.m_Listeners.size() - 1; i >= 0; i--) {
								DentalUnitEventListener el = m_CompactV2.m_Listeners.get(i);
								if (el != null) {
									el.eventReceived(event);
								}
							}
						} catch (NullPointerException e) {
							logger.debug(e.toString(), e);
						}
					}

				}
				binaryIn.close();

			} catch (SocketException e) {
				logger.trace(e.toString(), e);
				logger.debug("InputThreadFromServer: Socket closed between server and client " + e.toString());

			} catch (IOException e) {
				logger.debug(e.toString());
				logger.trace(e.toString(), e);
			} catch (Exception e) {
				logger.warn(e.toString());
				logger.debug(e.toString(), e);
			}

			// Reached on every exit path, whether from the server close message or an exception,
			// so the unit always sees the loss.
			logger.info("Closing OutputInputMsgHandler, closing connection");
			m_CompactV2.closeConnection();
			m_CompactV2.connectionLost();
		}

	}

	/**
	 * Send 'start update' message to service.
	 * 
	 * @param filename name of file used for update
	 * @throws IOException if error happened during sendind the (start update) message to service.
	 */
	public void sendStartUpdateMessage(final String filename) throws IOException {
		boolean autoFlush = true;
		// A new writer on the shared socket stream, which the handler thread also writes to from
		// its own writer.
		PrintWriter stringWriter = new PrintWriter(m_socket.getOutputStream(), autoFlush);
		stringWriter.print("source=" + m_clientId + " " + "UPDATE" + " " + filename + "\n");
		stringWriter.flush();
	}

	/**
	 * Passes the settings to the message handler thread.
	 * 
	 * @param userSettings user settings
	 * @param confSettings configuration settings
	 */
	@Override
	public void setSettings(CompactUserSettings userSettings, CompactConfigurationSettings confSettings) {
		m_msgHandlerThread.setSettings(userSettings, confSettings);

	}

	@Override
	public boolean pressKey(int key, int time) {
		return m_msgHandlerThread.pressKey(key, time);

	}

	@Override
	public void releaseKey() {
		m_msgHandlerThread.releaseKey();

	}

	@Override
	public String getClientAddress() {
		return m_socket.getLocalAddress().getHostAddress();

	}

	@Override
	public String getConnectionSource() throws IOException {
		// Fixed identifier of this connection type.
		return "compactV2";
	}

	@Override
	public Unit getUnit() throws IOException {
		return m_CompactV2;
	}

}
