package fenririo;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import garrerex.Msg;
import garrerex.MsgFactory;
import garrerex.MsgQueue;
import garrerex.ServerUnitConnection;
import garrerex.Unit;

/**
 * This class provides an API for connecting to a single Sovereign unit through a single socket connection.
 * The socket can be closed.  When a unit is disconnected, the owner of the Unit object must remove
 * the Unit object and reset the UnitManager so they can be notified when a new unit connects. 
 * 
 */
public class SovereignConnectionImpl extends ServerUnitConnection {
	private static final Logger logger = Logger.getLogger(SovereignConnectionImpl.class);
	/** Socket connection to unit. */
	protected Socket m_socket;
	/** Terminate thread running this class. */
	protected boolean m_terminate = false;
	/** If a close-connection message has already been queued, don't queue another one. */
	protected boolean m_closeMsgAdded = false;
	/** Holder for when a heart beat message is received. */
	protected boolean m_heartBeatFlag = false;
	/** MessageQueue for input messages to this Unit. */
	protected MsgQueue m_inputQueue;
	/** MessageQueue for message to be sent to the this unit. */
	protected MsgQueue m_sendQueue;
	
	private PrintWriter m_writer = null;
	
	private static final String RECORD_FILE = System.getProperty("garrerex.sovereign.recordfile");
	private BufferedWriter m_recorder = null;

	public SovereignConnectionImpl(){
		super();
	}
	
	/**
	 * Creates a Unit that is connected through the given socket and starts
	 * up the listener for input and processing thread.
	 * @param socket socket for unit connection
	 * @param isAutoConnectReply If true then will send an autoconnect message to the client.
	 */
	public SovereignConnectionImpl(Socket socket, boolean isAutoConnectReply) {
		super();
		m_socket = socket;
		m_inputQueue = new MsgQueue();
		m_sendQueue = new MsgQueue();
		if (m_socket != null) {
			Msg request;
			
			//Disable socket timeout time so that reads should block until data is received.
			try {
				// A timeout of 0 makes reads block with no limit, so the input thread waits for
				// data instead of failing on idle links.
				m_socket.setSoTimeout(0);
			} catch ( SocketException ex ) {
				logger.warn("SovereignConnectionImpl: setSoTimeout Exception:", ex);
			}
			
			if( RECORD_FILE != null ) {
				// this property is defined, start recording
				openRecorder();
			}
			
			m_terminate = false;
			m_heartBeatFlag = false;
			// Both threads start before the first messages are queued; the output thread sends
			// them from m_sendQueue once it has its writer.
			Thread t = new InputThread("SovereignConnInput [" + this.getUnitAddress() + "] ");
			t.start();
			
			Thread out = new OutputThread("SovereignConnOutput [" + this.getUnitAddress() + "] ");
			out.start();
			
			// need to send unit an auto connect message first thing when connected
			if(isAutoConnectReply) {
				// The autoconnect reply is queued before the config request, and the send queue
				// keeps that order.
				this.sendMessage(Msg.MSG_AUTOCONNECT);
			} 
			//end if autoconnect
			
			//Request system settings from unit we are connecting to.
			request = MsgFactory.getMessage("req.config.unit");
			sendMessage(request);	
		}
		//end if we have a valid socket
	}//end constructor
	
	/** Factory method to create a unit. */
	public Unit getUnit() throws IOException {
		return new Sovereign();
	}
	
	/**
	 * When input is received from the given socket, a message is parsed and added
	 * the to receive queue.
	 */
	public class InputThread extends Thread {
		public InputThread(String name) {
			super(name);
		}//end constructor
		
		public void run() {
			DataInputStream reader = null;
			InputStream binaryIn = null;
			try {
				// One buffered stream serves both the text lines and the BIN payloads.
				reader = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
				binaryIn = reader;
				
				while (!m_terminate) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					if (line != null && line.length() > 0) {
						// Try to parse the message
						Msg msg = null;
						// A binary frame is a text line "BIN <length>" followed by that many raw
						// bytes. A missing, non-numeric or non-positive length leaves msg null,
						// and handleMsg ignores it.
						if (line.startsWith("BIN")) {
							logger.info("Received binary msg!");
							int bytesToRead = 0;
							String[] splitted = line.split(" ");
							if (splitted.length > 1) {
								try {
									bytesToRead = Integer.parseInt(splitted[1]);
								} catch (NumberFormatException nfe) {
									logger.trace("Received binary msg with invalid length parameter!: " + line);
								}					
							}
							if (bytesToRead > 0) {
								// ok, there was something to read...
								int readBytes = 0;
								ByteArrayOutputStream received = new ByteArrayOutputStream();
								// The chunk is capped at 8192 bytes. With a length of 20000, reads
								// take at most 8192, 8192, then 3616.
								byte[] chunk = new byte[Math.min(bytesToRead, 8192)];
								
								while (readBytes < bytesToRead) {
									int count = binaryIn.read(chunk, 0, Math.min(chunk.length, bytesToRead - readBytes));
									// At end of stream the loop stops early; the partial data is
									// still turned into a message.
									if (count < 0) {
										break;
									}
									received.write(chunk, 0, count);
									readBytes += count;
								}
								byte[] data = received.toByteArray();
								
								if (readBytes != bytesToRead) {
									// TODO? read what's available and buffer the rest?
									logger.trace("Read bytecount is different than in header! header = " + bytesToRead + ", received = " + readBytes);
								}
								//end if readBytes != bytesToRead
								
								// create msg of read binary data
								msg = new Msg(data);
							}
							//end if bytesToRead > 0
						} 
						else {
							msg = new Msg(line);
						}
						//end if binary was received
						handleMsg(msg);
					} 
					//end if non-null line was received
				}
				//end while
				
				binaryIn.close();
				
			} 
			catch (IOException ex) {
				// CLOSING CONNECTION CAN CAUSE THIS- DON'T LOG AS ERROR
				logger.trace(ex.toString(), ex);
			} 
			catch (Exception ex) {
				logger.info(ex.toString(), ex);
			} 
			finally {
				// Whichever thread ends first closes the socket, which also ends the other
				// thread's blocking I/O. The close message is queued once through m_closeMsgAdded.
				try {
					closeSocket();
				} 
				catch (IOException ex1) {
					//Ignore exception
					logger.debug("Exception closing socket.", ex1);
				}
				//end try/catch for closing socket
				if (!m_closeMsgAdded) {
					m_closeMsgAdded = true;
					m_inputQueue.addToQueue(Msg.MSG_CONN_CLOSED);
				}
				//end if we haven't already added a close message
				m_terminate = true;
			}
			//end try/finally for reading input
		}//end run
	}//end class

	public class OutputThread extends Thread {
		public OutputThread(String name) {
			super(name);
		}//end constructor
		
		public void run() {
			try {
				boolean autoFlush = false;
				m_writer = new PrintWriter(m_socket.getOutputStream(), autoFlush);
				while(!m_terminate){
					// The loop polls getMsgs with no wait, so it keeps running while the queue is
					// empty.
					LinkedList<Msg> msgs = m_sendQueue.getMsgs();
					if(msgs.size() > 0){
						for(Msg msg : msgs){
							logger.trace("SovereignConnectionImpl: SENDING MSG: " + msg);
							if (msg.isString()) {
								m_writer.print(msg.getStringData() + "\n");
							} else if (msg.isBinary()) {
								// Binary messages are dropped on send; only the flush below
								// happens.
								logger.warn("SovereignConnectionImpl: I should write some binary data but I won't! TODO");
							}
							m_writer.flush(); // make sure to flush after each message
						}
					}
				}
			} catch(IOException ex){
				logger.debug(ex.toString(), ex);
			} finally {
				try {
					closeSocket();
				} catch (IOException ex1) {
					//Ignore exception
					logger.debug("Exception closing socket.", ex1);
				}//end try/catch for closing socket
				if( !m_closeMsgAdded ) {
					m_closeMsgAdded = true;
					m_inputQueue.addToQueue(Msg.MSG_CONN_CLOSED);
				}//end if we haven't already added a close message
				m_terminate = true;
			}//end try/finally for writing output

		}//end run
		
	}//end class
	
	/** Closes the socket if it is open. */
	protected synchronized boolean closeSocket()throws IOException{
		boolean closed = false;
		logger.debug("Closing socket.");
		// Prints a stack trace to stderr on every close call.
		Thread.dumpStack();
		// Synchronized and nulls the socket, so the second of two closing threads does nothing.
		if(m_socket != null){
			m_socket.close();
			m_socket = null;
			closed = true;
		}
		return closed;
	}//end closeSocket()
	
	/**
	 * Close connection with unit.
	 */
	@Override
	public void closeConnection() throws IOException {
		
		m_terminate = true;
		if ( !m_closeMsgAdded ) {
			m_closeMsgAdded = true;
			m_inputQueue.addToQueue(Msg.MSG_CONN_CLOSED);
		}//end if we need to add a message
		closeSocket();
	}//end closeConnection()
	
	/**
	 * Check if connection is still active.
	 * @return true if connection is still active.
	 */
	@Override
	public boolean isAlive() {
		// Reading clears the flag, so true means some message arrived since the last call, not
		// just that the link is connected.
		boolean alive = m_heartBeatFlag;
		m_heartBeatFlag = false;
		
		return alive;
	}//end isAlive()
	
	/**
	 * Check method to determine if the socket associated with this Unit is still connected to the unit.
	 * @return true if connected, false otherwise.
	 */
	@Override
	public boolean isConnected() {
		boolean isConnected = false;
		
		if(m_socket != null && m_socket.isBound() && m_socket.isConnected()){
			isConnected = true;
		}//end if we can try communicating with the unit
		
		return isConnected;
	}//end isConnected()
	
	/**
     * Returns a snapshot of current messages and empties queue.
     */
    @Override
	public LinkedList<Msg> getMessages() {
        return m_inputQueue.getMsgs();
    }//end getMessages()
    
    /**
	 * Queue message to be sent.
	 * @param msg Message to be queued.
	 */
	@Override
	public void sendMessage(Msg msg) {
		if(msg != null){
			m_sendQueue.addToQueue(msg);
		}
	}//end sendMessage()
	
	/**
	 * Handle the msg that was just received from the unit.
	 * @param msg Message recieved from unit.
	 */
	protected void handleMsg(Msg msg) {
		if (msg == null) {
			return;
		}//end if null message
		
		if (m_recorder != null) {
			record(msg);
		}
		
		
		if (msg.isHeartBeat()) {
			m_heartBeatFlag = true;
		}//end if message is a heart beat
		else {
			// Any non-heartbeat message also counts as a sign of life.
			m_heartBeatFlag = true;
			m_inputQueue.addToQueue(msg);
		}
		//end if-else message is normal message or heart beat
	}//end handleMsg()

	private void openRecorder() {
		logger.info("SovereignConnectionImpl: opening recording to file: " + RECORD_FILE);
		try {
			// A failed open leaves m_recorder null, so recording is off and the connection goes on
			// without it.
			m_recorder = new BufferedWriter(new FileWriter(RECORD_FILE));
		} catch (IOException e) {
			logger.warn("SovereignConnectionImpl:  failed to start recording", e);
		}
	}
	
	private void record(Msg msg) {
		if (m_recorder != null) {
			long timestamp = System.currentTimeMillis();
			// Record line format is "<epoch millis>><msg>", for example 1000>text.
			String recout = Long.toString(timestamp) + ">" + msg + "\n";
			try {
				m_recorder.write(recout);
				m_recorder.flush(); // XXX preformance- off or not?
			} catch (IOException ex) {
				logger.warn("SovereignConnectionImpl: Exception while writing to record file: ", ex);
				try {
					// After one write failure the recorder is closed and recording stops for the
					// rest of this connection.
					m_recorder.close();
				} catch (IOException ignore) { }
				m_recorder = null;
			}
		}
	}

	@Override
	public String getUnitAddress(boolean includePort) {
		StringBuilder addr = new StringBuilder();
		if(m_socket != null){
			InetAddress iaddr = m_socket.getInetAddress();
			if(iaddr != null){
				// use simple address without '/' at the beginning
				addr.append(iaddr.getHostAddress());
				if(includePort){
					int port = m_socket.getPort();
					addr.append(":" + Integer.toString(port));
				}
				return addr.toString();
			}
		}
		// "?" is returned once the socket has been closed or was never set.
		return "?";
	}

	@Override
	public String getUnitAddress() {
		return getUnitAddress(true);
	}

	@Override
	public int getPort() {
		// Returns the remote port, or 0 once the socket is closed.
		int port = 0;
		if(m_socket != null){
				port = m_socket.getPort();
			}
		return port;
	}

	public String getConnectionSource() throws IOException {
		return "unit";
	}
}//end class
