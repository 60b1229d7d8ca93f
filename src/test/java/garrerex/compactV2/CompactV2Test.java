/*
 * Three checks of the Compact V2 link. In the first, a simulated unit announced to the device
 * server becomes a connected DentalUnit whose events include a seat height. In the second, a
 * ServerConnectionImpl placed between the simulator and a local client port gives one
 * "unidentified message" reply to a single client line. In the third, a raw 255-byte line fed to
 * handleInput yields a motor light position. Each network test starts its simulator on port 0 and
 * stops it at the end.
 */
package garrerex.compactV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.GARREREX;
import garrerex.UnitConnection;

import devicesim.CompactV2Sim;

/** A Compact V2 that announces itself is connected by the device server and its seat is followed. */
public class CompactV2Test
{
	@Test
	public void liveModelOfCompactUnit() throws Exception
	{
		CompactV2Sim sim = new CompactV2Sim("Compact-T", 0);
		// Nothing ever accepts on announcePort; it only gives the announce socket an endpoint, and
		// it is closed last.
		ServerSocket announcePort = new ServerSocket(0);
		Socket announce = new Socket("127.0.0.1", announcePort.getLocalPort());
		// The announce line carries the simulator's own port, so the connection it describes
		// reaches the simulator.
		UnitConnection connection = GARREREX.createUnitConnection(announce,
				"conn.establish source=CompactV2 host=127.0.0.1 port=" + sim.getPort() + " name=Compact-T");
		DentalUnit unit = (DentalUnit)GARREREX.createDentalUnit(connection);
		assertTrue(unit.isConnected());
		// The queue hands events from whichever thread calls the listener to the test thread,
		// which polls it.
		final BlockingQueue<DentalUnitEvent> events = new LinkedBlockingQueue<DentalUnitEvent>();
		unit.addEventListener(new DentalUnitEventListener() {
			public void eventReceived(DentalUnitEvent event)
			{
				events.add(event);
			}
		});
		boolean seat = false;
		// Events other than a seat height from 350 to 700 are skipped, and the loop stops when
		// poll returns null after 5 quiet seconds.
		for (DentalUnitEvent e; !seat && (e = events.poll(5, TimeUnit.SECONDS)) != null;)
			seat = e.getType() == DentalUnitEvent.Types.CHAIR_SEAT_HEIGHT && e.getValue() >= 350 && e.getValue() <= 700;
		assertTrue("no seat height from the unit", seat);
		unit.closeConnection();
		sim.stop();
		announcePort.close();
	}

	/** A client's line is handled once: the server's read timing out after it does not handle it again. */
	@Test(timeout = 20000)
	public void clientLineIsHandledOnce() throws Exception
	{
		CompactV2Sim sim = new CompactV2Sim("Compact-L", 0);
		ServerSocket clientPort = new ServerSocket(0);
		ServerConnectionImpl server = new ServerConnectionImpl("Compact-L", new Socket("127.0.0.1", sim.getPort()), clientPort);
		Socket client = new Socket("127.0.0.1", clientPort.getLocalPort());
		// With a 500 ms timeout, readLine throws SocketTimeoutException. The catch swallows it, so
		// the loop keeps reading for the full 3 seconds and counts a reply that comes late.
		client.setSoTimeout(500);
		client.getOutputStream().write("source=1 note=a b\n".getBytes());
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		int replies = 0;
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;)
			try { replies += in.readLine().contains("unidentified message") ? 1 : 0; }
			catch (SocketTimeoutException quiet) { }
		// A second reply would show that the line was handled again after the server's read timed
		// out.
		assertEquals(1, replies);
		client.close();
		server.closeConnection();
		sim.stop();
	}

	/** A UBC unit sends its motor light length as a high and a low byte: 0x01, 0x90 is 400. */
	@Test
	public void motorLightLengthOfUbcUnit()
	{
		CompactV2 unit = new CompactV2();
		byte[] line = new byte[255];
		line[3] = 0x04; // UBC
		// The high byte 0x01 gives 256 and the low byte 0x90 gives 144, so 256 + 144 = 400.
		line[61] = 0x01;
		line[62] = (byte)0x90;
		unit.handleInput(line);
		assertEquals(400, unit.getMotorLightPosition()[0]);
	}
}
