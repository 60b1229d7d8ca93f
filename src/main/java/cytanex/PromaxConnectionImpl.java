/*
 * Bridges one accepted socket to a unit that speaks a length-prefixed binary protocol, turning its
 * incoming messages into text Msg entries for the caller. The constructor starts an input thread
 * and an output thread that share the socket, the terminate flag and the close-once flag. The
 * input thread parses frames into the input queue, and the output thread drains the send queue
 * onto the socket. Callers poll getMessages for the translated text and isAlive for liveness.
 * Whichever of the threads or closeConnection ends first closes the socket and queues one
 * connection-closed message.
 */
package cytanex;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

import knet.KNetClient;
import knet.KNetMessage;
import knet.KNetMessageParserException;

import org.apache.log4j.Logger;

import garrerex.Msg;
import garrerex.MsgFactory;
import garrerex.MsgQueue;
import garrerex.ServerUnitConnection;
import garrerex.Unit;

public class PromaxConnectionImpl extends ServerUnitConnection {
	private final static Logger logger = Logger.getLogger(PromaxConnectionImpl.class);

	private Socket m_socket;

	/**
	 * Set by either thread when it ends or by closeConnection; both thread loops check it on each
	 * pass.
	 */
	private boolean m_terminate;
	/**
	 * Set on each parsed incoming message and cleared by isAlive, so it tells whether anything
	 * arrived since the previous isAlive call.
	 */
	private boolean m_heartBeatFlag;
	private MsgQueue m_inputQueue;
	private MsgQueue m_sendQueue;
	private PrintWriter m_writer = null;
	/**
	 * Keeps the connection-closed notice to one entry, whichever path ends the connection first.
	 */
	private boolean m_closeMsgAdded = false;

	private KNetClient m_knetClient = null;

	/**
	 * With a null socket no threads start and no requests are queued, so the object only reports
	 * itself unconnected; isAutoConnectReply is not read.
	 */
	public PromaxConnectionImpl(Socket socket, boolean isAutoConnectReply) {
		m_socket = socket;

		m_inputQueue = new MsgQueue();

		m_sendQueue = new MsgQueue();

		m_knetClient = new KNetClient();

		if (m_socket != null) {
			try {
				// A zero timeout makes blocking reads never time out; the input thread polls
				// available() rather than relying on a timeout.
				m_socket.setSoTimeout(0);
			} catch (SocketException ex) {
				logger.warn("PromaxConnection: setSoTimeout Exception:", ex);
			}

			m_terminate = false;
			m_heartBeatFlag = false;

			Thread t = new InputThread("PromaxConnInput" + socket.hashCode());
			t.start();

			Thread out = new OutputThread("PromaxConnOutput" + socket.hashCode());
			out.start();

			// initial requests to the unit
			KNetMessage configMsg = new KNetMessage(1073741569);
			// These requests only enter the send queue; the output thread writes them once it
			// runs.
			sendMessage(configMsg);

			KNetMessage clientHelloMsg = new KNetMessage(1073741570, "Romexis");
			sendMessage(clientHelloMsg);

		}

	}

	/********************************************************************************
	 * 
	 * Input message thread
	 * 
	 *******************************************************************************/
	private class InputThread extends Thread {

		public InputThread(String name) {
			super(name);

			logger.debug("InputThread created.");
		}

		@Override
		public void run() {
			try {

				DataInputStream inputStream = new DataInputStream(m_socket.getInputStream());

				byte messageLength;
				// Sleeps 500 ms whenever nothing is buffered, so the terminate flag is noticed
				// within about half a second even while the unit is silent.
				while (!m_terminate) {
					if (inputStream.available() > 0) {

						messageLength = inputStream.readByte();
						// The first byte is the unsigned payload length, so masking turns byte -1
						// into 255. The parser gets the length byte at index 0 followed by the
						// payload, so a length of 3 gives a 4-byte array.
						int length = messageLength & 0xFF;
						byte[] data = new byte[length + 1];
						data[0] = messageLength;
						// Blocks until all payload bytes arrive, or throws EOFException if the
						// stream ends first, which leaves the loop.
						inputStream.readFully(data, 1, length);

						try {
							KNetMessage message = m_knetClient.parseKnetMessage(data);
							handleKNetMessage(message);
						} catch (KNetMessageParserException e) {
							// A frame that fails to parse is logged and skipped; reading resumes
							// at the next length byte.
							logger.debug(e.toString(), e);
						}
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							logger.debug(e.toString(), e);
						}
					}
				}
			} catch (EOFException ex) {
				logger.debug(ex.toString(), ex);
			} catch (IOException ex) {
				logger.debug(ex.toString(), ex);

			} finally {
				try {
					// Runs on every exit path; closeSocket nulls the socket, so whichever path
					// comes second finds nothing to close.
					closeSocket();
				} catch (IOException ex) {
					logger.debug("Exception closing socket.", ex);
				}

				if (!m_closeMsgAdded) {
					m_closeMsgAdded = true;
					m_inputQueue.addToQueue(Msg.MSG_CONN_CLOSED);
				}

				m_terminate = true;
			}
		}

		/**
		 * Maps one parsed message by its ID to text entries in the input queue; unknown IDs are
		 * ignored. Any non-null message counts as a sign of life for isAlive.
		 */
		private void handleKNetMessage(KNetMessage knetMsg) {
			if (knetMsg == null) {
				return;
			}

			m_heartBeatFlag = true;

			String data = null;

			byte[] bytes = null;
			switch (knetMsg.getMessageID()) {
			case 1:
				m_heartBeatFlag = true;
				// A heartbeat request is answered at once with a reply frame through the send
				// queue.
				KNetMessage heartbeatMsg = new KNetMessage(2);
				sendMessage(heartbeatMsg);
				break;

			case 1056964609:
				String name = knetMsg.getDataString();
				String type;
				String devNumber = null;
				int typeVal = -1;

				// Any other name is split at the first underscore, so "3ds_12" gives type "3ds"
				// and device number "12", which become name "3D_s" and type value 2. An unknown
				// type keeps the raw name and gets type value 0.
				if (!name.equals("ProMax")) {
					int separator = name.indexOf("_");
					if (separator >= 0) {
						type = name.substring(0, separator);
						devNumber = name.substring(separator + 1, name.length());
					} else {
						type = name;
					}

					logger.debug("KNET_CONFIG_UNIT_TYPE: " + name + "\ttype: " + type + "\tdevNumber: " + devNumber);

					if (type.equals("3d")) {
						name = "3D_Classic";
						typeVal = 1;
					} else if (type.equals("3ds")) {
						name = "3D_s";
						typeVal = 2;
					} else if (type.equals("mid")) {
						name = "3D_Mid";
						typeVal = 3;
					} else if (type.equals("3dmax")) {
						name = "3D_Max";
						typeVal = 4;
					} else if (type.equals("2dscara2")) {
						name = "2D_S2";
						typeVal = 5;
					} else if (type.equals("2dscara3")) {
						name = "2D_S3";
						typeVal = 6;
					} else if (type.equals("3dplus")) {
						name = "3D_Plus";
						typeVal = 7;
					} else {
						typeVal = 0;
					}
				} else {
					typeVal = 0;
				}

				if (devNumber != null) {
					data = "rep.config.unit.name" + ":" + "ProMax" + "_" + name + "_" + devNumber;
				} else {
					data = "rep.config.unit.name" + ":" + "Promax" + "_" + name;
				}

				m_inputQueue.addToQueue(new Msg(data));

				// Every branch above sets typeVal to 0 or more, so the type entry follows the name
				// entry in each case.
				if (typeVal != -1) {
					data = "rep.config.unit.type" + ":" + typeVal;
					m_inputQueue.addToQueue(new Msg(data));
				}

				break;

			case 1056964610:
				String promaxVer = knetMsg.getDataString();
				logger.debug("KNET_CONFIG_UNIT_PROMAX_VERSION: " + promaxVer);
				data = "rep.config.unit.versions" + ": " + "promax=" + promaxVer;
				m_inputQueue.addToQueue(new Msg(data));
				break;

			case 1056964611:
				String guiVer = knetMsg.getDataString();
				logger.debug("KNET_CONFIG_UNIT_GUI_VERSION: " + guiVer);
				data = "rep.config.unit.versions" + ": " + "gui=" + guiVer;
				m_inputQueue.addToQueue(new Msg(data));
				break;

			case 1056964612:
				logger.debug("KNET_CONFIG_END");
				data = "rep.config.eof" + ":";
				m_inputQueue.addToQueue(new Msg(data));
				break;

			case 1056964613:

				bytes = knetMsg.getDataBytes();
				// Needs the length byte plus two code bytes; shorter data is logged and dropped.
				if (bytes == null || bytes.length < 3) {
					logger.debug("KNET_ERROR_EVENT: invalid data length");
					break;
				}
				// bytes[0] is the data length (as getDataString skips it); then two bytes
				// little-endian, e.g. {2, 0x34, 0x12} give 0x1234 = 4660.
				int errCode = ((bytes[2] & 0x00FF) << 8) | (bytes[1] & 0x00FF);

				logger.debug("KNET_ERROR_EVENT: " + errCode);

				data = "event.error.on" + ":" + errCode;
				m_inputQueue.addToQueue(new Msg(data));

				break;

			case 1056964614:
				String imgEvent = knetMsg.getDataString();
				logger.debug("KNET_IMAGING_EVENT: " + imgEvent);
				data = "event.imaging" + ":" + imgEvent;
				m_inputQueue.addToQueue(new Msg(data));
				break;

			case 1056964615:
				bytes = knetMsg.getDataBytes();
				// Needs the length byte plus three 16-bit values, seven bytes in all.
				if (bytes == null || bytes.length < 7) {
					logger.debug("KNET_CONFIG_UNIT_SENSORS: invalid data length");
					break;
				}
				// After the data length byte, three little-endian 16-bit values in order cbct,
				// ceph, pan; extra bytes are ignored.
				int cbct = ((bytes[2] & 0x00FF) << 8) | (bytes[1] & 0x00FF);
				int ceph = ((bytes[4] & 0x00FF) << 8) | (bytes[3] & 0x00FF);
				int pan = ((bytes[6] & 0x00FF) << 8) | (bytes[5] & 0x00FF);

				logger.debug("KNET_CONFIG_UNIT_SENSORS: cbct = " + cbct + "\tceph = " + ceph + "\tpan= " + pan);

				// For example, bytes {6, 1, 0, 0, 0, 2, 0} produce "rep.config.unit.sensors:
				// cbct=1 ceph=0 pan=2".
				data = "rep.config.unit.sensors" + ":" + " cbct=" + cbct + " ceph=" + ceph + " pan=" + pan;
				m_inputQueue.addToQueue(new Msg(data));
				break;

			case 1056964616:
				logger.debug("KNET_CLOSE_CONNECTION");
				// Only a text notice for the caller; the socket stays open and both threads keep
				// running until something else ends them.
				data = "event.internal.conn.closed";
				m_inputQueue.addToQueue(new Msg(data));

				break;
			default:
				break;
			}
		}
	}

	/*--------------------------------------------------------------------------
	 * OutputThread
	 *--------------------------------------------------------------------------*/
	private class OutputThread extends Thread {
		public OutputThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			// The PrintWriter and the raw stream wrap the same socket output stream. Flushing both
			// after each message makes text and binary frames leave in queue order.
			try {
				boolean autoFlush = false;
				PrintWriter writer = new PrintWriter(m_socket.getOutputStream(), autoFlush);
				m_writer = writer;
				OutputStream binaryOut = m_socket.getOutputStream();

				// Loops without sleeping, taking whatever getMsgs returns on each pass. Text gets
				// a newline appended, binary data is written as is, and other kinds are skipped.
				while (!m_terminate) {
					LinkedList<Msg> msgs = m_sendQueue.getMsgs();
					if (msgs.size() > 0) {

						for (Msg msg : msgs) {
							if (msg.isString()) {
								m_writer.print(msg.getStringData() + "\n");
							} else if (msg.isBinary()) {
								binaryOut.write(msg.getBinaryData());
							}

							m_writer.flush();
							binaryOut.flush();
						}
					}
				}

			} catch (IOException ex) {
				logger.debug(ex.toString(), ex);
			} finally {
				try {
					closeSocket();
				} catch (IOException ex) {
					logger.debug("Exception closing socket.", ex);
				}

				if (!m_closeMsgAdded) {
					m_closeMsgAdded = true;
					m_inputQueue.addToQueue(Msg.MSG_CONN_CLOSED);
				}

				m_terminate = true;
			}
		}
	}

	/*--------------------------------------------------------------------------
	 * Implemented methods from garrerex.ServerUnitConnection
	 *--------------------------------------------------------------------------*/
	@Override
	public void closeConnection() throws IOException {
		// Setting the flag lets both threads leave their loops. Closing the socket here means
		// their own closeSocket calls find it null.
		m_terminate = true;

		if (!m_closeMsgAdded) {
			m_closeMsgAdded = true;
			m_inputQueue.addToQueue(Msg.MSG_CONN_CLOSED);
		}

		closeSocket();
	}

	@Override
	public boolean isAlive() {

		// Read-and-clear: a caller polling at an interval sees false when nothing arrived in
		// between, while heartbeat requests from the unit keep it true.
		boolean alive = m_heartBeatFlag;
		m_heartBeatFlag = false;

		return alive;
	}

	@Override
	public boolean isConnected() {
		boolean isConnected = false;

		// closeSocket sets the socket to null, so this reports false after any close.
		if (m_socket != null && m_socket.isBound() && m_socket.isConnected()) {
			isConnected = true;
		}

		return isConnected;
	}

	@Override
	public LinkedList<Msg> getMessages() {
		LinkedList<Msg> msgs = null;
		msgs = m_inputQueue.getMsgs();
		return msgs;
	}

	@Override
	public void sendMessage(Msg msg) {
		if (msg != null) {

			// Only the debug test request is forwarded to the unit
			if (msg.getStringData().equals("req.debugtest")) {
				// The request becomes an ID-only frame, queued like the initial requests.
				KNetMessage debugMsg = new KNetMessage(1056964617);
				sendMessage(debugMsg);
			}
		}

	}

	private void sendMessage(KNetMessage msg) {
		if (msg != null) {
			// Serializes the frame and wraps it as a binary Msg, which the output thread writes
			// raw; nothing is written from the calling thread.
			Msg data = MsgFactory.getMessage(msg.toBytes());
			m_sendQueue.addToQueue(data);
		}
	}

	@Override
	public String getUnitAddress() {
		return getUnitAddress(true);
	}

	@Override
	public String getUnitAddress(boolean includePort) {
		StringBuilder addr = new StringBuilder();

		if (m_socket != null) {

			InetAddress iaddr = m_socket.getInetAddress();
			if (iaddr != null) {
				addr.append(iaddr.getHostAddress());

				if (includePort) {
					int port = m_socket.getPort();
					addr.append(":" + Integer.toString(port));
				}
			} else {
				return "?";
			}
		} else {
			return "?";
		}

		return addr.toString();
	}

	@Override
	public int getPort() {
		// Stays 0 when the socket is null, which is also the case after a close.
		int port = 0;

		if (m_socket != null) {
			port = m_socket.getPort();
		}

		return port;
	}

	/*--------------------------------------------------------------------------
	 * Private utility methods
	 *--------------------------------------------------------------------------*/
	private synchronized boolean closeSocket() throws IOException {
		// Synchronized so the threads and closeConnection cannot close and null the socket at the
		// same time; the result tells whether this call did the closing.
		boolean closed = false;

		logger.debug("Closing socket.");

		if (m_socket != null) {
			m_socket.close();
			m_socket = null;
			closed = true;
		}

		return closed;
	}

	public Unit getUnit() throws IOException {
		// Returns a new unit object on each call.
		return new Promax();
	}

	public String getConnectionSource() throws IOException {
		return "promax";
	}

}
