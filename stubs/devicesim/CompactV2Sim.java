package devicesim;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a Compact V2 (Compact i) dental unit, which is hardware that can't be had here.
 * It announces itself to the device server ("conn.establish source=CompactV2 host= port= name="),
 * accepts the server's connection on its own port, and answers each poll of the server (a binary
 * message, header byte 0x80 | (frames - 1)) with a unit status message: 161 bytes (unit type 2 at byte 3,
 * at byte 4 every other time indexed set 2, the seat height in 0.1 mm at bytes 23-24, moving up and down) whose bytes add up
 * to 0xFF, packed 7 bits to a byte in 23 frames of 8 behind the header 0xC0 | (frames - 1).
 * Its firmware version is 7.02.0.000.R (bytes 130-135), its keypad the I type (byte 123). From the first frame of each poll it keeps
 * the key codes pressed (byte 6) and the indexed settings sets sent to it (byte 4, 1..6).
 * On the server's text line "system:update" it drops the link and announces itself again for a firmware
 * update ("update=miu version="); it then takes the image that the server's updater uploads
 * (upload:init, file size, blocks of 1024 bytes each checked by its CRC-32, upload:end), keeps it and
 * announces itself again as in use.
 */
public class CompactV2Sim
{
	private static final int FRAMES = 23;
	private static final int LENGTH = FRAMES * 7;

	private final String m_name;
	private final ServerSocket m_server;
	private volatile boolean m_running = true;
	private int m_seatMm = 400;
	private final List<Integer> m_keys = Collections.synchronizedList(new ArrayList<Integer>());
	private final List<Integer> m_sets = Collections.synchronizedList(new ArrayList<Integer>());
	private String m_serverHost;
	private int m_serverPort;
	private volatile boolean m_updating = false;
	private final ByteArrayOutputStream m_firmware = new ByteArrayOutputStream();
	private volatile boolean m_firmwareDone = false;

	public CompactV2Sim(String name, int port) throws IOException
	{
		m_name = name;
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
								if (m_updating)
									serveUpdate(socket);
								else
									serve(socket);
							}
						}, "Compact V2 stand-in session").start();
					}
					catch (IOException e)
					{
						return;
					}
				}
			}
		}, "Compact V2 stand-in " + name);
		t.setDaemon(true);
		t.start();
	}

	public int getPort()
	{
		return m_server.getLocalPort();
	}

	/** Key codes the unit got, in order (a release, code 0, is not kept). */
	public List<Integer> getKeys()
	{
		return m_keys;
	}

	/** Indexed settings set numbers the unit got, each run of equal numbers kept once. */
	public List<Integer> getIndexedSets()
	{
		return m_sets;
	}

	/** The firmware image uploaded to the unit, once the upload has ended; else null. */
	public byte[] getFirmware()
	{
		return m_firmwareDone ? m_firmware.toByteArray() : null;
	}

	public void announce(String serverHost, int serverPort) throws IOException
	{
		m_serverHost = serverHost;
		m_serverPort = serverPort;
		Socket socket = new Socket(serverHost, serverPort);
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		out.print("conn.establish source=CompactV2 host=127.0.0.1 port=" + getPort() + " name=" + m_name
				+ (m_updating ? " update=miu version=7.02.0.000.R" : "") + "\n");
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
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			byte[] b = new byte[1024];
			byte[] frame = new byte[8];
			int framePos = 8;
			int step = 10;
			int replies = 0;
			StringBuilder text = new StringBuilder();
			int n;
			while (m_running && (n = in.read(b)) >= 0)
			{
				for (int i = 0; i < n; i++)
				{
					// only the header byte of a poll has bit 7 set; the time line is plain text
					if ((b[i] & 0x80) == 0)
					{
						text.append((char)b[i]);
						if (b[i] == '\n' && text.toString().endsWith("system:update\n"))
						{
							startUpdate();
							return;
						}
						if (framePos < 8)
						{
							frame[framePos++] = b[i];
							if (framePos == 8)
								readFirstFrame(frame);
						}
						continue;
					}
					framePos = 0;
					text.setLength(0);
					if (m_seatMm >= 700 || m_seatMm <= 350)
						step = -step;
					m_seatMm += step;
					out.write(pack(statusMessage(m_seatMm * 10, (++replies & 1) * 2)));
					out.flush();
				}
			}
		}
		catch (Exception e)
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

	/** Drops the link (the caller closes the socket) and announces the update once the server has seen the drop. */
	private void startUpdate()
	{
		m_updating = true;
		new Thread(new Runnable() {
			public void run()
			{
				try
				{
					Thread.sleep(500);
					announce(m_serverHost, m_serverPort);
				}
				catch (Exception e)
				{
					// no device server
				}
			}
		}, "Compact V2 stand-in update").start();
	}

	/** The unit's side of the updater's upload (garrerex.compactV2.UpgradeUnit.sendFileToUnit). */
	private void serveUpdate(Socket socket)
	{
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String size;
			while (!(size = readLine(in)).startsWith("filesize="))
				;
			int fileSize = Integer.parseInt(size.split(" ")[0].substring("filesize=".length()));
			out.write(("updateFile=ok updateStatus=receiving updateType=miu \n"
					+ "bufsize=1460 sockettimeout=10000 blocksize=1024 blocknumber=0\ninit=ok\n").getBytes());
			out.flush();
			for (String line; !(line = readLine(in)).equals("upload:end");)
			{
				if (!line.startsWith("blocknumber="))
					continue;
				long crc = Long.parseLong(line.split(" ")[1].substring("blockcrc=".length()));
				byte[] block = new byte[Integer.parseInt(line.split(" ")[2].substring("blocksize=".length()))];
				out.write("block=ready\n".getBytes());
				in.readFully(block);
				java.util.zip.CRC32 crc32 = new java.util.zip.CRC32();
				crc32.update(block);
				if (crc32.getValue() == crc)
					m_firmware.write(block);
				out.write((crc32.getValue() == crc ? "crc=ok progressBar=" + m_firmware.size() * 100 / fileSize + "\n" : "crc=fail\n").getBytes());
				out.flush();
			}
			m_firmwareDone = true;
			out.write("updateStatus=success updateType=miu progressBar=100\n".getBytes());
			out.flush();
			System.out.println("Firmware image received: " + m_firmware.size() + " bytes");
			m_updating = false; // restarts and announces itself again
			Thread.sleep(1000);
			announce(m_serverHost, m_serverPort);
		}
		catch (Exception e)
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

	private static String readLine(DataInputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != '\n'; line.append((char)c))
			if (c < 0)
				throw new IOException("link closed");
		return line.toString().trim();
	}

	/** The first 7 bytes of a poll: byte 4 the indexed set number, byte 6 the key code. */
	private void readFirstFrame(byte[] frame)
	{
		int set = (frame[4] << 1) | ((frame[7] >> 2) & 1);
		int key = ((frame[6] << 1) | (frame[7] & 1)) & 0xff;
		if (key != 0)
			m_keys.add(key);
		if (set != 0 && (m_sets.isEmpty() || m_sets.get(m_sets.size() - 1) != set))
			m_sets.add(set);
	}

	private static byte[] statusMessage(int seatTenthMm, int indexedSet)
	{
		byte[] b = new byte[LENGTH];
		b[3] = 2; // Compact unit
		b[4] = (byte)indexedSet; // none, or set 2 with the firmware version
		b[123] = 5; // keypad I
		b[130] = 7; // firmware 7.02.0.000.R
		b[131] = 2;
		b[22] = 1; // seat moved
		b[23] = (byte)(seatTenthMm >> 8);
		b[24] = (byte)seatTenthMm;
		int sum = 0;
		for (byte x : b)
			sum += x & 0xff;
		b[5] = (byte)(0xff - sum);
		return b;
	}

	/** 8-bit bytes to 7-bit frames: 7 bytes' upper bits, then their low bits (first at bit 6). */
	private static byte[] pack(byte[] b)
	{
		byte[] out = new byte[1 + FRAMES * 8];
		out[0] = (byte)(0xC0 | (FRAMES - 1));
		for (int f = 0; f < FRAMES; f++)
		{
			int low = 0;
			for (int i = 0; i < 7; i++)
			{
				int v = b[f * 7 + i] & 0xff;
				out[1 + f * 8 + i] = (byte)(v >> 1);
				low |= (v & 1) << (6 - i);
			}
			out[1 + f * 8 + 7] = (byte)low;
		}
		return out;
	}

	/** Arguments: NAME [deviceServerPort] [unitPort, 10002: the port clients name for a Compact V2] */
	public static void main(String[] args) throws Exception
	{
		CompactV2Sim sim = new CompactV2Sim(args.length > 0 ? args[0] : "Compact-1", args.length > 2 ? Integer.parseInt(args[2]) : 10002);
		System.out.println("Compact V2 stand-in listening on port " + sim.getPort());
		sim.announce("localhost", args.length > 1 ? Integer.parseInt(args[1]) : 6812);
		Thread.sleep(Long.MAX_VALUE);
	}
}
