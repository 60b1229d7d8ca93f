package devicesim;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a ProMax X-ray unit, which is hardware that can't be had here. It speaks KNet frames
 * on loopback: [length][ID: 1 byte, or 4 bytes for 0x3F...... IDs][data length][data]. It announces
 * itself to the device server ("conn.establish source=promax host= port="), accepts the server's
 * connection, answers the configuration request (ID 0x3FFFFF01) with its name, ProMax and GUI
 * versions, sensors and the end of configuration, reports one error (ID 0x3F000005, code 1234)
 * and sends a heartbeat (ID 1) every second.
 */
public class PromaxSim
{
	private static final int CONFIG_REQUEST = 0x3FFFFF01;
	private static final int NAME = 0x3F000001, PROMAX_VERSION = 0x3F000002, GUI_VERSION = 0x3F000003,
			CONFIG_END = 0x3F000004, ERROR = 0x3F000005, SENSORS = 0x3F000007, HEARTBEAT = 1;

	private final ServerSocket m_server;
	private volatile boolean m_running = true;

	public PromaxSim(int port) throws IOException
	{
		m_server = new ServerSocket(port);
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				while (m_running)
				{
					try
					{
						final Socket socket = m_server.accept();
						new Thread(new Runnable() {
							public void run()
							{
								serve(socket);
							}
						}, "ProMax stand-in session").start();
					}
					catch (IOException e)
					{
						return;
					}
				}
			}
		}, "ProMax stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int getPort()
	{
		return m_server.getLocalPort();
	}

	public void announce(String serverHost, int serverPort) throws IOException
	{
		Socket socket = new Socket(serverHost, serverPort);
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		out.print("conn.establish source=promax host=127.0.0.1 port=" + getPort() + "\n");
		out.flush();
		socket.close();
	}

	public void stop() throws IOException
	{
		m_running = false;
		m_server.close();
	}

	private void serve(final Socket socket)
	{
		try
		{
			final OutputStream out = socket.getOutputStream();
			Thread heartbeat = new Thread(new Runnable() {
				public void run()
				{
					try
					{
						while (m_running && !socket.isClosed())
						{
							send(out, HEARTBEAT, null);
							Thread.sleep(1000);
						}
					}
					catch (Exception e)
					{
						// closed
					}
				}
			});
			heartbeat.setDaemon(true);
			heartbeat.start();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (m_running)
			{
				byte[] frame = new byte[in.readUnsignedByte()];
				in.readFully(frame);
				if (frame.length >= 4 && decodeId(frame) == CONFIG_REQUEST)
				{
					send(out, NAME, "3ds_12".getBytes("US-ASCII"));
					send(out, PROMAX_VERSION, "V1.26".getBytes("US-ASCII"));
					send(out, GUI_VERSION, "AP2.03".getBytes("US-ASCII"));
					send(out, SENSORS, new byte[] { 2, 0, 1, 0, 1, 0 });
					send(out, CONFIG_END, null);
					send(out, ERROR, new byte[] { 0x34, 0x12 });
				}
			}
		}
		catch (IOException e)
		{
			// connection closed
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	/** ID of a frame without its length byte (4-byte IDs only). */
	private static int decodeId(byte[] f)
	{
		int low = (f[0] & 0x7f) | (f[1] & 1) << 7;
		int mid = (f[1] & 0x7e) >> 1 | (f[2] & 3) << 6;
		int high1 = (f[2] & 0xfc) >> 2 | (f[3] & 3) << 6;
		int high2 = (f[3] & 0xfc) >> 2;
		return high2 << 24 | high1 << 16 | mid << 8 | low;
	}

	private static synchronized void send(OutputStream out, int id, byte[] data) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (id <= 0x7f)
			body.write(id);
		else
		{
			int low = id & 0xff, mid = (id >> 8) & 0xff, high1 = (id >> 16) & 0xff, high2 = (id >> 24) & 0xff;
			body.write(0x80 | (low & 0x7f));
			body.write(0x80 | (low >> 7) | (mid & 0x3f) << 1);
			body.write((mid >> 6) | (high1 & 0x3f) << 2);
			body.write((high1 >> 6) | (high2 & 0x3f) << 2);
		}
		if (data != null)
		{
			body.write(data.length);
			body.write(data);
		}
		byte[] b = body.toByteArray();
		byte[] frame = new byte[b.length + 1];
		frame[0] = (byte)b.length;
		System.arraycopy(b, 0, frame, 1, b.length);
		out.write(frame);
		out.flush();
	}

	/** Arguments: [deviceServerPort] */
	public static void main(String[] args) throws Exception
	{
		PromaxSim sim = new PromaxSim(0);
		System.out.println("ProMax stand-in listening on port " + sim.getPort());
		sim.announce("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 6812);
		Thread.sleep(Long.MAX_VALUE);
	}
}
