/*
 * Wraps an accepted socket to a unit. A background input thread reads text lines and, after a "BIN
 * n" header line, reads n raw bytes from the same stream. Each resulting message goes through
 * handleMsg, which raises the heartbeat flag and queues any non-heartbeat message for getMessages.
 * isAlive reads and clears that flag, so each call reports only what arrived since the previous
 * call. The stream ending or failing, or a call to closeConnection, closes the socket and queues
 * one connection-closed message, guarded by m_closeMsgAdded.
 */
package welsavel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import garrerex.Msg;
import garrerex.MsgQueue;
import garrerex.ServerUnitConnection;
import garrerex.Unit;

/**
 * Implements sovereign classic connection over ethernet.
 * <p>
 */
public class ClientConnectionImpl extends ServerUnitConnection
{
	private final static Logger logger = Logger.getLogger(ClientConnectionImpl.class);

	private Socket m_socket;
	private boolean m_terminate = false;
	private boolean m_closeMsgAdded = false;
	private boolean m_heartBeatFlag = false;
	private MsgQueue m_inputQueue;
	private SovereignClassic m_unit = null;
	
	private String m_unitIpAddress = "";
	private int m_unitPort = -1;

	/**
	 * @param socket
	 *            Socket for the connection
	 * @param unitHost
	 *            Unit hostname
	 * @param unitPort
	 * 			Unit port
	 * @param isAutoConnectReply
	 * 			not used
	 */
	public ClientConnectionImpl(Socket socket, String unitHost, int unitPort, boolean isAutoConnectReply)
	{
		m_socket = socket;

		m_inputQueue = new MsgQueue();
		m_unit = new SovereignClassic();
		
		this.m_unitIpAddress = unitHost;
		this.m_unitPort = unitPort;

		if (m_socket != null)
		{
			try
			{
				// A timeout of 0 makes reads block indefinitely, so a silent peer is detected
				// through isAlive rather than a read timeout.
				m_socket.setSoTimeout(0);
			}
			catch (SocketException ex)
			{
				logger.warn("ClientConnectionImpl: setSoTimeout Exception:", ex);
			}

			m_terminate = false;
			m_heartBeatFlag = false;
			// The reader thread starts only for a non-null socket; without one, no input is read
			// and the thread queues no close message.
			Thread t = new InputThread("ClientConnInput [" + getUnitAddress() + "] ");
			t.start();
		}
	}
	
	public Unit getUnit() throws IOException
	{
		return m_unit;
	}

	private class InputThread extends Thread
	{
		public InputThread(String name)
		{
			super(name);
		}

		public void run()
		{
			try
			{
				// readLine and the binary payload reads share this one buffered stream, so payload
				// bytes already buffered while reading the header line are not lost. The buffered
				// stream also supplies the mark/reset that readLine uses.
				InputStream binaryIn = new BufferedInputStream(m_socket.getInputStream()); 

				while (!m_terminate)
				{

					String line = readLine(binaryIn); // Blocks until a line arrives

					if (line == null)
					{
						// End of stream: the peer closed the connection
						break;
					}

					if (line != null && line.length() > 0)
					{
						logger.trace("Client received: " + line);
						Msg msg = null;
						
						if (line.startsWith("BIN"))
						{
							logger.info("Received binary msg!");
							int bytesToRead = 0;
							String[] splitted = line.split(" ");
							if (splitted.length > 1)
							{
								try
								{
									bytesToRead = Integer.parseInt(splitted[1]);
								}
								catch (NumberFormatException nfe)
								{
									ClientConnectionImpl.logger.trace("Received binary msg with invalid length parameter!: " + line);
								}
							}
							// A missing, unparsable or non-positive length leaves msg null, and
							// handleMsg then ignores the line.
							if (bytesToRead > 0)
							{
								int readBytes = 0;
								ByteArrayOutputStream received = new ByteArrayOutputStream();
								// Chunks are capped at 8192 bytes; a 20000-byte payload is read as
								// 8192, 8192 and 3616.
								byte[] chunk = new byte[Math.min(bytesToRead, 8192)];
								while (readBytes < bytesToRead)
								{
									int count = binaryIn.read(chunk, 0, Math.min(chunk.length, bytesToRead - readBytes));
									// At end of stream the loop stops early, and the partial
									// payload still becomes a message.
									if (count < 0)
										break;
									received.write(chunk, 0, count);
									readBytes += count;
								}
								if (readBytes != bytesToRead)
									ClientConnectionImpl.logger.trace("Read bytecount is different than in header! header = "+bytesToRead+", received = "+readBytes);
								msg = new Msg(received.toByteArray());
							}
						}
						else
						{
							msg = new Msg(line);
						}
						handleMsg(msg);
					}
				}
				binaryIn.close();
			}
			catch (IOException ex)
			{				
				logger.info(ex.toString(), ex);
			}
			finally
			{
				try
				{					
					closeSocket();
				}
				catch (IOException ex1)
				{
					logger.debug("Exception closing socket.", ex1);
				}

				// This runs after a normal end of stream and after an IOException; the flag keeps
				// it from queuing a second close message if closeConnection already queued one.
				if (!m_closeMsgAdded)
				{
					m_closeMsgAdded = true;
					m_inputQueue.addToQueue(Msg.MSG_CONN_CLOSED);
				}
				m_terminate = true;
			}
		}
	}

	/**
	 * Reads one text line from the stream, byte by byte, so that following binary data stays unread.
	 */
	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		// Tracing "OK\r\nBIN" returns "OK" and leaves "BIN" unread. After a lone '\r', reset puts
		// the next byte back. An unterminated final line is still returned; null means end of
		// stream with nothing read.
		while ((b = in.read()) != -1)
		{
			if (b == '\n')
				return buf.toString();
			if (b == '\r')
			{
				in.mark(1);
				if (in.read() != '\n')
					in.reset();
				return buf.toString();
			}
			buf.write(b);
		}
		return buf.size() > 0 ? buf.toString() : null;
	}

	/**
	 * close socket
	 */
	private synchronized boolean closeSocket() throws IOException
	{
		// Because m_socket is set to null, a second call finds nothing to close and returns false.
		boolean closed = false;
		logger.debug("Closing socket.");
		Thread.dumpStack();// Shows who closed the socket
		if (m_socket != null)
		{
			m_socket.close();
			m_socket = null;
			closed = true;
		}
		return closed;
	}

	private void handleMsg(Msg msg)
	{
		if (msg == null)
		{
			return;
		}

		if (msg.isHeartBeat())
		{
			m_heartBeatFlag = true;
		}
		else
		{
			// Any message, heartbeat or not, counts as a sign of life for isAlive.
			m_heartBeatFlag = true;
			m_inputQueue.addToQueue(msg);
		}
	}

	@Override
	public void closeConnection() throws IOException
	{
		m_terminate = true;
		if (!m_closeMsgAdded)
		{
			m_closeMsgAdded = true;
			// The close message is sent before closeSocket, because sendMessage writes only while
			// isConnected is true.
			this.sendMessage(Msg.MSG_CONN_CLOSED);
			m_inputQueue.addToQueue(Msg.MSG_CONN_CLOSED);
		}
		closeSocket();
	}

	@Override
	public boolean isAlive()
	{
		boolean alive = m_heartBeatFlag;
		// Clearing the flag means two isAlive calls with no input in between return true and then
		// false.
		m_heartBeatFlag = false; // New heartbeat needed
		return alive;
	}

	@Override
	public boolean isConnected()
	{
		boolean isConnected = false;		
		// After closeSocket sets m_socket to null, this returns false.
		if (m_socket != null && m_socket.isBound() && m_socket.isConnected())
			isConnected = true;		
		return isConnected;
	}

	@Override
	public LinkedList<Msg> getMessages()
	{	
		return m_inputQueue.getMsgs();		
		
	}

	@Override
	public String getUnitAddress(boolean includePort)
	{		
		if (includePort)
			return m_unitIpAddress + ":" + m_unitPort;
		else
			return m_unitIpAddress;
	}

	@Override
	public String getUnitAddress()
	{
		return getUnitAddress(true);
	}
	@Override
	public int getPort()
	{
		int port = 0;
		// Returns 0 once the socket has been closed.
		if (m_socket != null)
			port = m_socket.getPort();
		return port;
	}

	public String getConnectionSource() throws IOException
	{
		return "unit";
	}

	@Override
	public void sendMessage(Msg msg)
	{		
		try
		{
			if (isConnected())
			{
				// The writer is not closed, because closing it would also close the socket's
				// output stream.
				PrintWriter writer = new PrintWriter(m_socket.getOutputStream(), true);
				writer.println(msg.getStringData());
				writer.flush();
				logger.debug("MSG send to Server: " + msg.toString());
			}
			else
			{
				logger.warn("Socket NOT connected, MSG was NOT send: " + msg.getStringData());
			}
		}
		catch (IOException e)
		{
			// Send failures are only logged, so the caller is not told that the message was lost.
			logger.debug(e.getMessage(), e);
		}
	}
}
