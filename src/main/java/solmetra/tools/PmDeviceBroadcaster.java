package solmetra.tools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import ralradex.tools.RxLogWriter;

/**
 * Base class to find devices by UDP broadcast.
 *
 * A query starting with QUERY_HEADER is broadcast, and every reply starting
 * with RESPONSE_HEADER is passed to deviceFound().
 */
public abstract class PmDeviceBroadcaster {
	public static final int			DEVICE_LISTEN_PORT = 30718;
	public static final int			PACKET_LENGTH = 64;

	public static final byte[]		QUERY_HEADER = "pmquery".getBytes();
	public static final byte[]		RESPONSE_HEADER = "pmdevice".getBytes();

	protected static final String	BROADCAST_ADDR = "255.255.255.255";
	protected static final int		DEFAULT_TIMEOUT_MS = 10000;

											// Command timeout, in milliseconds
	protected int					m_timeout = DEFAULT_TIMEOUT_MS;

											// Device port the query is sent to
	protected int					m_port = DEVICE_LISTEN_PORT;

											// Socket used for the broadcast
	protected DatagramSocket		m_socket;



	/**
	 * Create default broadcaster with default device port and default timeout.
	 */
	protected PmDeviceBroadcaster() {
	}







	/**
	 * Sends the query broadcast and handles replies until the timeout elapses.
	 * To change what happens after a device is found or on timeout, override the abstract methods.
	 */
	public void broadcast() {

		try {
									// Find broadcast address and allocate outgoing message and reply placeholders
			InetAddress address = InetAddress.getByName(BROADCAST_ADDR);
			DatagramPacket packet = new DatagramPacket(QUERY_HEADER, QUERY_HEADER.length, address, m_port);
			m_socket = new DatagramSocket();

									// Send message broadcast
			m_socket.send(packet);

			// Without a positive timeout receive() blocks forever and the loop never ends.
			if (m_timeout > 0)
				m_socket.setSoTimeout(m_timeout);

            /*
             * Wait for responses
             */
			boolean reading = true;
			while (reading) {

				try {
					// A fresh buffer per receive, since deviceFound() may keep the previous array;
					// replies longer than 64 bytes are truncated.
					byte[] buf = new byte[PACKET_LENGTH];
					packet = new DatagramPacket(buf, buf.length);
					m_socket.receive(packet);

					byte[] received = packet.getData();

					printMsg(received);					// This for debug

					boolean isQuery = checkHeader(received);
					if (isQuery){
						deviceFound(packet, received);
					}
				}
			    catch (IOException ex1) {			// Timeout - all devices received
					reading = false;
				}
			}
									// Timed out
			timeoutElapsed();

									// Cleanup
			if (m_socket != null) {
				m_socket.close();
				m_socket = null;
			}
		}

		catch(Exception ex) {
			RxLogWriter.writeLogMsg("PmDeviceBroadcaster: broadcast:" ,ex);
			handleException(ex);
		}
	}






	/**
	 * True only when the reply starts with every byte of RESPONSE_HEADER; shorter buffers never
	 * match.
	 */
	protected boolean checkHeader(byte[] received) {
		boolean isQuery = false;

		if (received.length >= RESPONSE_HEADER.length) {
			boolean	allMatch = true;
			for (int i = 0; i < RESPONSE_HEADER.length; i++) {
				if (received[i] != RESPONSE_HEADER[i]) {
					allMatch = false;
					break;
				}
			}
			isQuery = allMatch;
		}

		return isQuery;
	}



	/**
	 * Device discovered, do something with reply.
	 */
	protected abstract void deviceFound(DatagramPacket packet, byte[] received);


	/**
	 * Handle exception here.
	 */
	protected abstract void handleException(Exception ex);


	/**
	 * Called when timeout has elapsed.
	 */
	protected abstract void timeoutElapsed();



	protected String getSenderIp(DatagramPacket packet){
		InetAddress sender = packet.getAddress();
		String host = sender.getHostAddress();
		return host;
	}




	/**
	 * Returns 0 for an index past the end, so callers cannot tell a missing byte from a real zero.
	 */
	protected byte getByteAt(int index, byte[] data) {

		if (index < data.length)
			return (byte)(data[index] & 0xff);

		return (byte)0;
	}



	protected void printMsg(byte[] intData){
		printMsg("Print", intData);
	}

	protected void printMsg(String info, byte[] intData){
		String str = this.msgToHexString(intData);
		System.out.println(info + " : " + str);
	}

	/**
	 * Each byte becomes two uppercase hex digits plus "x", e.g. {0x0A, 0xFF} gives "0Ax" + "FFx" =
	 * "0AxFFx".
	 */
	protected String msgToHexString(byte[] intData) {

		if (intData ==null)
		{
			return null;
		}

		StringBuffer str = new StringBuffer();

		for(int i = 0; i < intData.length; i++) {
			String hex = Integer.toHexString(intData[i] & 0xff).toUpperCase();
			while (hex.length() < 2) {
				hex = '0' + hex;
			}
			str.append(hex + "x");
		}
		return str.toString();
	}
}
