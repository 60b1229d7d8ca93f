/*
 * Two tests of the Sovereign Classic connection. The first runs the whole GARREREX server on a
 * free diagnostic port with a simulated unit, asks for the unit's client port by a conn.establish
 * line, connects there and hangs up, then watches thread names. The second wires a
 * SovereignClassicConnectionImpl straight to loopback sockets for the unit and its clients and
 * reads what reaches the unit.
 */
package welsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

import devicesim.TextUnitSim;
import garrerex.GARREREX;
import garrerex.Unit;
import belsatec.client.ClientSession;

/**
 * A client that leaves a Sovereign Classic's per-unit port without the close line ends its server thread;
 * a client's binary message is read whole, so its next line still reaches the unit.
 */
public class ClassicClientLeavesTest
{
	@Test
	public void serverThreadEndsWhenTheClientGoes() throws Exception
	{
		ServerSocket free = new ServerSocket(0);
		// Port 0 lets the system pick a free port; it is closed at once so the server can bind it.
		int port = free.getLocalPort(); free.close();
		GARREREX.setDiagnosticPort(port);
		Thread server = new Thread(() -> GARREREX.main(new String[0]));
		server.setDaemon(true); server.start();
		TextUnitSim sim = new TextUnitSim("classic", "Classic-L", 0);
		ClientSession.whenListening(() -> sim.announce("localhost", port));
		String reply = null;
		// The unit may not be registered yet, so the request is tried up to 20 times, 200 ms
		// apart; if no line ever comes, reply stays null and the parse below fails the test.
		for (int i = 0; i < 20 && reply == null; i++, Thread.sleep(200)) {
			Socket ask = new Socket("localhost", port);
			PrintWriter out = new PrintWriter(ask.getOutputStream(), true);
			out.print("conn.establish source=romexisClient host=127.0.0.1 port=" + sim.getPort()
					+ " unitType=" + Unit.UnitTypes.PLANMECA_SOVEREIGN_CLASSIC.getCode() + "\n");
			out.flush();
			ask.setSoTimeout(2000);
			try { reply = new BufferedReader(new InputStreamReader(ask.getInputStream())).readLine(); }
			catch (SocketTimeoutException unitNotReady) { }
		}
		GARREREX.setDiagnosticPort(GARREREX.DEFAULT_AUTOCONNECT_IP_PORT);
		// The reply's first word holds the port after '=', so a reply starting "a=40123 " gives
		// 40123; connecting and closing without the close line is the case under test.
		new Socket("localhost", Integer.parseInt(reply.split(" ")[0].split("=")[1])).close();
		Thread.sleep(500);
		boolean alive = true;
		for (int i = 0; i < 30 && alive; i++, Thread.sleep(100)) {
			alive = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				alive |= t.getName().startsWith("Classic-L client connection");
		}
		assertTrue("client thread still running after the client left", !alive);
		sim.stop();
	}

	@Test(timeout = 30000)
	public void lineAfterABinaryMessageReachesTheUnit() throws Exception
	{
		ServerSocket unitSide = new ServerSocket(0);
		Socket toUnit = new Socket("localhost", unitSide.getLocalPort());
		Socket unit = unitSide.accept();
		ServerSocket clients = new ServerSocket(0);
		SovereignClassicConnectionImpl conn = new SovereignClassicConnectionImpl(toUnit, clients, false);
		java.lang.reflect.Method init = SovereignClassic.class.getDeclaredMethod("initVariables");
		init.setAccessible(true);
		init.invoke(conn.getUnit()); // the unit's state that the config sent to each client reads
		Socket client = new Socket("localhost", clients.getLocalPort());
		// "BIN 3" announces three binary bytes, "abc"; the line right after them must still reach
		// the unit as a line of its own.
		client.getOutputStream().write("BIN 3\nabcreq.test: val=1\n".getBytes());
		client.getOutputStream().flush();
		unit.setSoTimeout(5000);
		BufferedReader in = new BufferedReader(new InputStreamReader(unit.getInputStream()));
		String line;
		do line = in.readLine(); while (line != null && !line.equals("req.test: val=1"));
		assertEquals("req.test: val=1", line);
		conn.closeConnection();
		client.close();
		unitSide.close();
	}
}
