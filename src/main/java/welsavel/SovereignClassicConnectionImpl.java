/*
 * Bridges one Sovereign Classic unit socket to any number of local client sockets. The constructor
 * starts the parent's input and output threads for the unit. It also starts a listener thread that
 * accepts clients, sends each new client a configuration snapshot, and starts a per-client thread
 * that forwards the client's text lines or "BIN <length>" binary payloads to the unit through
 * sendMessage. Unit messages reach handleMsg, which writes string messages to each open client.
 * The client list is shared by these threads, and every access to it locks on the list itself;
 * setting m_terminate in closeConnection stops all the loops.
 */
package welsavel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.log4j.Logger;

import garrerex.Msg;
import garrerex.MsgQueue;
import garrerex.GARREREX;
import garrerex.ParameterInfo;
import garrerex.Unit;

import fenririo.SovereignConnectionImpl;

/**
 * Represents a connection to Sovereign Classic Unit. 
 * Sockets and MsgQueues are implemented in the parent class.
 * <p>
 * A local Server-Socket accepts connections from Clients (e.g. ROMEXIS).
 * More than one Client can be connected at the same time; messages from the unit
 * are forwarded to every connected Client.
 */
public class SovereignClassicConnectionImpl extends SovereignConnectionImpl 
{
	private static final Logger logger = Logger.getLogger(SovereignClassicConnectionImpl.class);
	// accepts the Client connections
	private ServerSocket m_serverSocket = null;
	/**
	 * Created in the constructor; sendConfig reads the unit's name, versions, consoles and
	 * parameters from it, and getUnit returns it.
	 */
	private SovereignClassic m_unit;
	
	/**
	 * Holds one reader thread per accepted client; entries leave the list once their socket is
	 * closed (checkClientConnections) or all at once on shutdown (closeClientConnections).
	 */
	private LinkedList<InputThreadFromClient> m_connectedClients = new LinkedList<InputThreadFromClient>();

	/**
	 * Constructor. 
	 * @param socket socket to the Classic unit
	 * @param server server socket for the Client connections
	 * @param isAutoConnectReply whether an autoconnect reply is sent to the unit
	 */
	public SovereignClassicConnectionImpl( Socket socket, ServerSocket server, boolean isAutoConnectReply )
	{
		// Rejects missing sockets before any queue or thread is created.
		if( socket == null || server == null ) {
			throw new IllegalArgumentException( "Both Sockets need to be defined (Classic-Unit socket and Server socket)");
		}

		m_socket = socket;
		m_serverSocket = server;
		m_unit = new SovereignClassic();
		
		// create input/output queues/threads
		m_inputQueue = new MsgQueue();
		m_sendQueue = new MsgQueue();
		m_terminate = false;
		m_heartBeatFlag = false;
		
		// A timeout of 0 makes reads on the unit socket block without limit; a failure here is
		// only logged and construction goes on.
		try { m_socket.setSoTimeout(0); } catch( SocketException ex ) { logger.warn( "SovereignConnectionImpl: setSoTimeout Exception:", ex ); }

		Thread t = new SovereignConnectionImpl.InputThread("SovereignClassicConnInput ["+getUnitAddress()+"] ");
		t.start();

		Thread out = new SovereignConnectionImpl.OutputThread("SovereignClassicConnOutput ["+getUnitAddress()+"] ");
		out.start();
		
		
		// Queued through sendMessage only after the output thread is running.
		if( isAutoConnectReply ) {	   		
	   		// send reply to the sender
	   		sendMessage( Msg.MSG_AUTOCONNECT );
		}
		
		// Thread for the listener...
		new Thread(null, new Runnable() {

			@Override
			public void run() {
				try {
					// The 5 second limit wakes a blocked accept regularly, so the loop can notice
					// m_terminate and prune closed clients even when nobody connects.
					m_serverSocket.setSoTimeout( 5000 );
					
					logger.trace("Accepting connections from Romexis Clients" );
					// new Connection Accepted
					while( m_terminate == false && m_serverSocket != null) {

						try {
							// A timeout only leaves the accept early; it is traced and the loop
							// continues.
							addClientConnection( m_serverSocket.accept() );	
						} catch( SocketTimeoutException ex ) {
							logger.trace(ex.getMessage(), ex);
						}
						
						checkClientConnections();
					}
				}
				catch( Exception e ) {
					// Any other failure, such as accept failing after closeSocket closed the
					// server socket, ends the listener; the finally block then closes all clients.
					logger.trace( e.getMessage(), e );
					logger.warn("Client connections are not possible" );
				}
				finally {
					logger.debug("Accepter closing");
					closeClientConnections();
				}
			}
		}, "Client connection accepter (Sovereign Classic) [" +getUnitAddress() +"]" ).start();
	}

	@Override
	public Unit getUnit() throws IOException {
		return m_unit;
	}
	
	@Override
	protected void handleMsg( Msg msg )
	{
		// The base class handles the message first; then only string messages are copied to
		// clients, and binary ones are not. An exception from one client is logged so the
		// remaining clients still receive the line.
		super.handleMsg(msg);
		if( m_connectedClients != null ) {
			synchronized( m_connectedClients ) {
			Iterator<InputThreadFromClient> iter = m_connectedClients.iterator();
			while( iter.hasNext() ) {
				InputThreadFromClient clientEntry = iter.next();
				try {
					if( clientEntry != null && clientEntry.isClosed() == false ) {
						PrintWriter writer = clientEntry.getWriter();
						if( msg.isString() ) {
							writer.println( msg.getStringData() );
						}
					}
				}
				catch( Exception e ) {
					logger.debug(e.getMessage(), e);
				}
			}
			}
		}
	}
	
	/**
	 * Sends config lines ending with "rep.config.eof: true", then the known chair values, then the
	 * light intensity. Assistant and virtual slot numbers are reported minus the console's slot
	 * offset, while the instrument code is looked up with the raw slot: with offset 10, stored
	 * slot 12 is sent as "slot=2". Dentist slots are sent unchanged.
	 */
	private void sendConfig( Socket socket ) throws IOException {
		PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
		Vector<String> config = new Vector<String>();
		config.add( "rep.config.unit.name: "+ m_unit.getUnitName() );
		config.add( "rep.config.unit: info=protocol version="+ m_unit.getProtocol() );
		config.add( "rep.config.unit: info=mainboard version="+ m_unit.getFirmwareVersion() );
		InstrConsoleStateClassic dentist = m_unit.getDentistConsole();
		config.add( "rep.config.unit: info=console type=dentist slots="+dentist.getSlotCount()+" min="+dentist.getMinSlotIndex()+" max="+dentist.getMaxSlotIndex() );
		for( int slot : dentist.getSlotIds() ) {
			config.add( "rep.config.unit: info=console type=dentist slot="+slot+" id="+dentist.getInstrCodeForSlot(slot)+" instrOrigin=romexis" );
		}
		
		InstrConsoleStateClassic assistant = m_unit.getAssistantConsole();
		config.add( "rep.config.unit: info=console type=assistant slots="+assistant.getSlotCount()+" min="+(assistant.getMinSlotIndex() - assistant.getSlotOffset()) +" max="+(assistant.getMaxSlotIndex() - assistant.getSlotOffset()) );
		for( int slot : assistant.getSlotIds() ) {
			int slotWithoutOffset = slot - assistant.getSlotOffset();
			config.add( "rep.config.unit: info=console type=assistant slot="+slotWithoutOffset+" id="+assistant.getInstrCodeForSlot(slot)+" instrOrigin=romexis" );
		}

		InstrConsoleStateClassic virtual = m_unit.getVirtualConsole();
		config.add( "rep.config.unit: info=console type=virtual slots="+virtual.getSlotCount()+" min="+(virtual.getMinSlotIndex() - virtual.getSlotOffset()) +" max="+(virtual.getMaxSlotIndex() - virtual.getSlotOffset()) );
		for( int slot : virtual.getSlotIds() ) {
			int slotWithoutOffset = slot - virtual.getSlotOffset();
			config.add( "rep.config.unit: info=console type=virtual slot="+slotWithoutOffset+" id="+virtual.getInstrCodeForSlot(slot)+" instrOrigin=romexis" );
		}
		
		// lights...
		if( m_unit.isValidParameter(19) )
		{
			ParameterInfo info = m_unit.getParameterInfo( 19 );
			config.add( "rep.config.light: min="+ info.getMin() +" max="+ info.getMax() +" units="+ info.getUnit() );
		}
		
		if( m_unit.isValidParameter(21) ) {
			ParameterInfo info = m_unit.getParameterInfo( 21 );
			config.add( "rep.config.chair: source=chairlift min="+ info.getMin() +" max="+ info.getMax() +" units="+ info.getUnit() );
		}
		
		if( m_unit.isValidParameter(22) ) {
			ParameterInfo info = m_unit.getParameterInfo( 22 );
			config.add( "rep.config.chair: source=backrestangle min="+ info.getMin() +" max="+ info.getMax() +" units="+ info.getUnit() );
		}
		
		if( m_unit.isValidParameter(53) ) {
			ParameterInfo info = m_unit.getParameterInfo( 53 );
			config.add( "rep.config.chair: source=chairswivel min="+ info.getMin() +" max="+ info.getMax() +" units="+ info.getUnit() );
		}
		
		if( m_unit.isValidParameter(54) ) {
			ParameterInfo info = m_unit.getParameterInfo( 54 );
			config.add( "rep.config.chair: source=bowlhome min="+ info.getMin() +" max="+ info.getMax() +" units="+ info.getUnit() );
		}
		
		config.add( "rep.config.eof: true" );
		
		for( String conf : config ) {
			writer.println( conf );
		}
		logger.debug("Config message count to client: "+config.size() );
		
		Vector<String> chairStatus = new Vector<String>();
		// A value of -1 means no current value, and that status line is skipped.
		int value = m_unit.getParamValue( 21 );
		if( value != -1 ) {
			chairStatus.add( "event.status.chair: source=chairlift val="+value );
		}
		
		value = m_unit.getParamValue( 22 );
		if( value != -1 ) {
			chairStatus.add( "event.status.chair: source=backrestangle val="+value );
		}
		
		value = m_unit.getParamValue( 53 );
		if( value != -1 ) {
			chairStatus.add( "event.status.chair: source=chairswivel val="+value );
		}
		
		value = m_unit.getParamValue( 54 );
		if( value != -1 ) {
			chairStatus.add( "event.status.chair: source=bowlhome val="+value );
		}
		for( String stat : chairStatus ) {
			writer.println( stat );
		}
		logger.debug("Chair message count to client: "+chairStatus.size() );
		

		if( m_unit.isValidParameter(19) ) {
			writer.println( "event.status.light: intensity=" +m_unit.getParameter( 19 ) );
		}
	}
	
	/**
	 * Owns one client socket. The writer is built in the constructor so handleMsg can write to the
	 * client as soon as it is in the list, before run has started.
	 */
	private class InputThreadFromClient extends Thread {
		PrintWriter m_writer = null;
		private Socket m_clientSocket;

		public InputThreadFromClient( Socket clientSocket, String name ) throws IOException {
			super( name );
			m_clientSocket = clientSocket;
			m_writer = new PrintWriter( m_clientSocket.getOutputStream(), true);
		}		
		
		@Override
		public void run() {
			try {
				InputStream binaryIn = new BufferedInputStream( m_clientSocket.getInputStream() );
				// The 2 second timeout lets the loop recheck m_terminate. A timeout in the middle
				// of a line loses nothing, because readLine keeps the partial bytes in
				// m_lineBuffer until the next call.
				m_clientSocket.setSoTimeout( 2000 );
				logger.debug("Client Input Thread starting");
				
				
				while( m_terminate == false && m_clientSocket.isConnected() && m_clientSocket.isClosed() == false ) {
					String line = null;
					try {
						line = readLine( binaryIn );
						// Null is end of stream, meaning the client closed its side.
						if( line == null ) {
							break; // the client has gone
						}
					}
					catch( SocketTimeoutException e ) {
						logger.trace(e.getMessage(), e );
					}
					// After a read timeout the line is still null, so nothing is sent; empty lines
					// are also ignored.
					if( line != null && line.length() > 0 ) {
						Msg msg = null;
						// "BIN <length>" header is followed by the binary payload
						if( line.startsWith( "BIN" )) {
							logger.info("Received binary msg!" );
							int bytesToRead = 0;
							// For example, "BIN 20000" gives bytesToRead 20000, an 8192-byte
							// chunk, and reads of at most 8192, 8192 and 3616 bytes. A missing or
							// non-numeric length leaves 0, so no payload is read and nothing is
							// sent.
							String[] splitted = line.split(" ");
							if( splitted.length > 1 ) {
								try {
									bytesToRead = Integer.parseInt( splitted[1] );
								}
								catch( NumberFormatException nfe ) {
									logger.trace("Received binary msg with invalid length parameter!: "+ line );
								}
							}
							
							if( bytesToRead > 0 ) {
								int readBytes = 0;
								ByteArrayOutputStream received = new ByteArrayOutputStream();
								byte[] chunk = new byte[Math.min( bytesToRead, 8192 )];
								while( readBytes < bytesToRead ) {
									int count = binaryIn.read( chunk, 0, Math.min( chunk.length, bytesToRead - readBytes ) );
									// If the stream ends early, the partial data is still sent as
									// a message; the shortfall is only traced.
									if( count < 0 ) {
										break;
									}
									received.write( chunk, 0, count );
									readBytes += count;
								}
								byte[] data = received.toByteArray();
								if( readBytes != bytesToRead ) {
									logger.trace("Read bytecount is different than in header! header = "+bytesToRead +", received = "+readBytes );
								}
								msg = new Msg( data );
							}
						}
						else if( "event.internal.conn.closed".equals( line )) {
							// Closing the socket here makes the loop condition fail on its next
							// check.
							m_clientSocket.close();
						}
						else {
							msg = new Msg( line );
						}

						if( msg != null ) {
							logger.debug("Message from Client to unit: "+ msg.toString() );
							sendMessage( msg );
						}
					}
				}
				
				binaryIn.close();
			}
			catch( IOException ex ) {
				logger.trace(ex.toString(), ex);
			} 
			catch( Exception ex ) 
			{
				logger.warn(ex.toString(), ex);
			}
			finally {
				// Ensures the socket is closed on every exit path, so the listener's
				// checkClientConnections later drops this entry.
				if( m_clientSocket.isClosed() ==  false ) {
					try {  m_clientSocket.close(); } catch( IOException e ) { logger.warn(e.toString(), e); }
				}
				logger.info("Client Connection closed to "+m_clientSocket.getInetAddress().getHostAddress()+":"+m_clientSocket.getPort() );
			}
		}

		public boolean isClosed() {
			return m_clientSocket.isClosed();
		}

		public void close() throws IOException {
			m_clientSocket.close();
		}

		public PrintWriter getWriter() {
			return m_writer;
		}

		private final ByteArrayOutputStream m_lineBuffer = new ByteArrayOutputStream();

		/**
		 * Collects bytes up to '\n' and strips a trailing '\r', so "abc\r\n" yields "abc". Bytes
		 * are decoded with the platform default charset. At end of stream it returns null, and the
		 * bytes of an unterminated last line are never returned.
		 */
		private String readLine( InputStream in ) throws IOException {
			int b;
			while( (b = in.read()) != -1 ) {
				if( b == '\n' ) {
					String s = new String( m_lineBuffer.toByteArray() );
					m_lineBuffer.reset();
					return s.endsWith( "\r" ) ? s.substring( 0, s.length() - 1 ) : s;
				}
				m_lineBuffer.write( b );
			}
			return null;
		}
	}
	
	/**
	 * Deregisters the unit's host and port from GARREREX, sets m_terminate so every loop stops,
	 * and queues MSG_CONN_CLOSED at most once (guarded by m_closeMsgAdded) before closing the
	 * sockets.
	 */
	@Override
	public void closeConnection() throws IOException {
		
		if( m_socket != null ) {
			InetAddress iaddr = m_socket.getInetAddress();
			GARREREX.removeServerSocket( iaddr.getHostAddress(), m_socket.getPort() );
		}
		
		m_terminate = true;
		
		if( m_closeMsgAdded == false )
		{
			m_closeMsgAdded = true;
			m_inputQueue.addToQueue( Msg.MSG_CONN_CLOSED );
		}
		
		logger.debug("Closing connection and soon socket.");
		closeSocket();
	}
	
	@Override
	protected synchronized boolean closeSocket() throws IOException {
		logger.info( getUnitAddress()+" : Closing socket."  );
		if( m_serverSocket != null && m_serverSocket.isClosed() == false ) {
			m_serverSocket.close();
		}
		
		closeClientConnections();
		
		if( m_socket != null ) {
			m_socket.close();
			m_socket = null;
			return true;
		}
		return false;
	}

	private void addClientConnection( Socket client ) throws IOException {
		// The thread starts and the config is sent while the list lock is held. Because handleMsg
		// needs the same lock, live unit messages reach a new client only after its full config
		// snapshot. If sending fails, the client is closed but stays in the list until
		// checkClientConnections removes it.
		synchronized (m_connectedClients) {
			InputThreadFromClient thread = new InputThreadFromClient( client, m_unit.getUnitName()+" client connection from "+client.getInetAddress().getHostAddress() );
			m_connectedClients.add( thread );
			thread.start();
			try {
				sendConfig( client );
			} catch( IOException e ) {
				logger.debug( e.getMessage(), e );
				thread.close();
				return;
			}
			logger.debug("New Client-Server socket accepted and created");
			logger.info("addClientConnetion : currently "+m_connectedClients.size()+ " connected Romexis Clients" );
		}
	}
	
	/**
	 * Closes each open client and removes every entry, leaving the list empty; the client threads
	 * then exit on their next read.
	 */
	private void closeClientConnections() {
		synchronized( m_connectedClients ) {
			Iterator<InputThreadFromClient> iter = m_connectedClients.iterator();
			while( iter.hasNext() ) {
				InputThreadFromClient clientEntry = iter.next();
				if( clientEntry != null && clientEntry.isClosed() ==  false ) {
					try { clientEntry.close(); } catch( IOException e ) { logger.debug( e.getMessage(), e );}
				}
				iter.remove();
			}
		}
	}
	
	/**
	 * Removes only entries whose socket is already closed; open clients stay in the list.
	 */
	private void checkClientConnections() {
		synchronized (m_connectedClients) {
			Iterator<InputThreadFromClient> iter = m_connectedClients.iterator();
			while( iter.hasNext() ) {
				InputThreadFromClient clientEntry = iter.next();
				if( clientEntry != null ) {
					if( clientEntry.isClosed() ) {
						iter.remove();
					}
				}
			}
		}
	}
}
