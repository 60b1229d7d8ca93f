package devicesim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Sovereign / Sovereign Classic dental unit or a PlanMill 40 mill (the real units
 * are hardware that can't be had here). It speaks the units' text-line protocol on loopback:
 * announces itself to the device server ("conn.establish source=classic|sovereign|planmill host=
 * port= name="), accepts the server's connection on its own port, sends its configuration
 * (rep.config.*, rep.config.eof), then chair, light and fault status and a heartbeat every second,
 * moving the chair a little each time; it answers req.config.unit with the configuration, accepts
 * req.firmware.upload (the client then copies the file over SSH to this machine, where a loopback
 * OpenSSH server stands in for the unit's SSH side) and on req.firmware.update checks the copied
 * file's CRC32 and reports the update of its mainboard (dusp) and of the whole unit. As a mill it
 * sends its job status (event.status.mill) instead.
 */
public class TextUnitSim
{
	private final String m_source;
	private final String m_name;
	private final ServerSocket m_server;
	private volatile boolean m_running = true;
	private final List<String> m_received = new ArrayList<String>();
	private int m_chairLift = 300;

	public TextUnitSim(String source, String name, int port) throws IOException
	{
		m_source = source;
		m_name = name;
		m_server = new ServerSocket(port);
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				acceptLoop();
			}
		}, "unit stand-in " + name);
		t.setDaemon(true);
		t.start();
	}

	public int getPort()
	{
		return m_server.getLocalPort();
	}

	/** Lines the unit has received from the server. */
	public synchronized List<String> getReceived()
	{
		return new ArrayList<String>(m_received);
	}

	/** Sends the announce line to the device server. */
	public void announce(String serverHost, int serverPort) throws IOException
	{
		Socket socket = new Socket(serverHost, serverPort);
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		out.print("conn.establish source=" + m_source + " host=127.0.0.1 port=" + getPort() + " name=" + m_name + "\n");
		out.flush();
		socket.close();
	}

	public void stop() throws IOException
	{
		m_running = false;
		m_server.close();
	}

	private void acceptLoop()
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
				}, "unit stand-in session").start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void serve(final Socket socket)
	{
		try
		{
			final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			if (!"planmill".equals(m_source))
				sendConfig(out);
			Thread reader = new Thread(new Runnable() {
				public void run()
				{
					try
					{
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						String line;
						while ((line = in.readLine()) != null)
						{
							synchronized (TextUnitSim.this)
							{
								m_received.add(line);
							}
							if (line.startsWith("req.config.unit"))
								sendConfig(out);
							else if (line.startsWith("req.firmware.upload"))
								send(out, "rep.firmware.upload: status=ok");
							else if (line.startsWith("req.firmware.update: "))
								update(out, line.substring(21));
						}
					}
					catch (IOException e)
					{
						// connection closed
					}
				}
			});
			reader.start();
			send(out, "event.fault.unit.on: code=12");
			while (m_running && !socket.isClosed() && reader.isAlive() && "planmill".equals(m_source))
			{
				m_chairLift = m_chairLift >= 600 ? 300 : m_chairLift + 50;
				send(out, "event.status.mill: notification=" + (m_chairLift < 600 ? "MILLING" : "READY") + " MILL_ID=" + m_name
						+ " JOB_ID=7 JOB_NAME=crown TOTAL_JOB_TIME=" + m_chairLift);
				send(out, "event.heartbeat");
				Thread.sleep(1000);
			}
			while (m_running && !socket.isClosed() && reader.isAlive())
			{
				m_chairLift = m_chairLift >= 600 ? 300 : m_chairLift + 50;
				send(out, "event.status.chair: source=chairlift val=" + m_chairLift);
				send(out, "event.status.chair: source=backrestangle val=" + (m_chairLift / 2));
				send(out, "event.status.light: intensity=" + (m_chairLift / 10));
				send(out, "event.heartbeat");
				Thread.sleep(1000);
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

	private synchronized void send(PrintWriter out, String line)
	{
		out.print(line + "\n");
		out.flush();
	}

	/** params: file=PATH crc32=VALUE; the file is the one copied over SSH to this machine. */
	private void update(PrintWriter out, String params)
	{
		String file = null, crc = null;
		for (String param : params.split(" "))
		{
			if (param.startsWith("file="))
				file = param.substring(5);
			else if (param.startsWith("crc32="))
				crc = param.substring(6);
		}
		java.util.zip.CRC32 crc32 = new java.util.zip.CRC32();
		try
		{
			crc32.update(java.nio.file.Files.readAllBytes(new java.io.File(file).toPath()));
		}
		catch (Exception e)
		{
			crc = null; // no copied file
		}
		if (crc == null || !crc.equals(Long.toString(crc32.getValue())))
		{
			send(out, "rep.firmware.update: status=error");
			return;
		}
		send(out, "rep.firmware.update: status=ok");
		for (int progress = 0; progress <= 100; progress += 50)
		{
			send(out, "event.status.firmware.update: info=dusp progress=" + progress + " status=ok newversion=1.5.0 oldversion=1.4.2");
			send(out, "event.status.firmware.update: info=unit progress=" + progress + " status=ok");
		}
	}

	private void sendConfig(PrintWriter out)
	{
		send(out, "rep.config.unit.name: " + m_name);
		send(out, "rep.config.unit: info=protocol version=2");
		send(out, "rep.config.unit: info=" + ("classic".equals(m_source) ? "dusp" : "mainboard") + " version=1.4.2");
		send(out, "rep.config.unit: info=console type=dentist slots=5 min=1 max=5");
		send(out, "rep.config.unit: info=console type=dentist slot=1 id=3");
		send(out, "rep.config.unit: info=console type=dentist slot=2 id=12");
		send(out, "rep.config.light: min=0 max=100 units=%");
		send(out, "rep.config.chair: source=chairlift min=0 max=800 units=mm");
		send(out, "rep.config.chair: source=backrestangle min=-60 max=800 units=deg");
		send(out, "rep.config.unit: info=language language=english");
		send(out, "rep.config.eof: true");
	}

	/**
	 * Arguments: classic|planmill NAME [deviceServerPort], or sovereign NAME [unitPort]: a Sovereign
	 * announces nothing and is reached directly, by default at the unit port of the workstation's
	 * local setting 50 (6811).
	 */
	public static void main(String[] args) throws Exception
	{
		String source = args.length > 0 ? args[0] : "classic";
		String name = args.length > 1 ? args[1] : "Unit-1";
		int serverPort = args.length > 2 ? Integer.parseInt(args[2]) : 6812;
		TextUnitSim sim = new TextUnitSim(source, name, "sovereign".equals(source) ? (args.length > 2 ? serverPort : 6811) : 0);
		System.out.println(name + " listening on port " + sim.getPort());
		if (!"sovereign".equals(source))
			sim.announce("localhost", serverPort);
		Thread.sleep(Long.MAX_VALUE);
	}
}
