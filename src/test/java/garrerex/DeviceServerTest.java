/*
 * Runs the device server's main loop on a daemon thread and has a simulated unit announce itself
 * to the server's default autoconnect port. A client connection is retried until the server has
 * taken the announcement. The unit is then initialized with a listener already attached. The test
 * checks the unit's name and waits for a seat-height event of at least 300.
 */
package garrerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import devicesim.TextUnitSim;
import belsatec.client.ClientSession;

/**
 * The device server (GARREREX.main) takes a Sovereign Classic stand-in that announces itself, and
 * a client reaches the unit through the server's per-unit port and gets its live state.
 */
public class DeviceServerTest
{
	@Test
	public void classicUnitReachesClientThroughDeviceServer() throws Exception
	{
		// main blocks, so it runs on its own thread. Making it a daemon keeps it from holding the
		// JVM open after the test.
		Thread server = new Thread(new Runnable() {
			public void run()
			{
				GARREREX.main(new String[0]);
			}
		});
		server.setDaemon(true);
		server.start();
		TextUnitSim unitSim = new TextUnitSim("classic", "Classic-T", 0);
		// The unit announces only once the client session is listening.
		ClientSession.whenListening(() -> unitSim.announce("localhost", GARREREX.DEFAULT_AUTOCONNECT_IP_PORT));

		UnitConnection connection = null;
		// Up to 50 tries with a 200 ms sleep before each, about 10 s. connection stays null if all
		// fail, which the assertion reports.
		for (int i = 0; i < 50 && connection == null; i++)
		{
			Thread.sleep(200);
			try { connection = GARREREX.getConnection(Unit.UnitTypes.PLANMECA_SOVEREIGN_CLASSIC, "127.0.0.1", unitSim.getPort()); }
			catch (IOException notYetKnown) { } // the server is still taking the unit's announcement
		}
		assertTrue("server gave no client port", connection != null);

		final BlockingQueue<DentalUnitEvent> events = new LinkedBlockingQueue<DentalUnitEvent>();
		Unit unit = connection.getUnit();
		// The listener is attached before initialize, so no event sent during initialization is
		// missed.
		unit.addEventListener(new DentalUnitEventListener() {
			public void eventReceived(DentalUnitEvent event)
			{
				events.add(event);
			}
		});
		unit.initialize(connection);
		assertEquals("Classic-T", unit.getUnitName());

		boolean chairSeen = false;
		// Each poll waits up to 5 s. The loop stops at the first seat height of at least 300, or
		// once 5 s pass with no event.
		for (DentalUnitEvent e; !chairSeen && (e = events.poll(5, TimeUnit.SECONDS)) != null;)
			chairSeen = e.getType() == DentalUnitEvent.Types.CHAIR_SEAT_HEIGHT && e.getValue() >= 300;
		assertTrue("no chair height from the unit", chairSeen);
		unit.closeConnection();
		unitSim.stop();
	}
}
