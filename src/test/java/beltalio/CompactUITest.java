/*
 * Starts the device server on a free diagnostic port and lets a simulated unit announce itself to
 * it. It then retries for a client connection until the server has registered the unit. The unit's
 * Swing UI is built on the event thread and a point on the keypad is clicked. The test polls the
 * simulator until that key arrives, then waits for at least six seat-height events and checks that
 * no value repeats its predecessor.
 */
package beltalio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import org.junit.Test;
import devicesim.CompactV2Sim;
import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.GARREREX;
import garrerex.Unit;
import garrerex.UnitConnection;
import belsatec.client.ClientSession;

/** A Compact unit on screen as the monitoring opens it (client route through the device server): chair, tray
 *  and keypad are built, a key clicked on the keypad reaches the unit, and each event reaches a listener once. */
public class CompactUITest
{
	@Test
	public void keypadClickReachesTheUnit() throws Exception
	{
		// Port 0 lets the system pick a free port. The socket is closed at once so that the server
		// can bind that number itself.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort(); free.close();
		GARREREX.setDiagnosticPort(port);
		Thread server = new Thread(() -> GARREREX.main(new String[0]));
		server.setDaemon(true); server.start();
		CompactV2Sim sim = new CompactV2Sim("Compact-UI", 10002);
		ClientSession.whenListening(() -> sim.announce("localhost", port));
		UnitConnection connection = null;
		// Up to 20 tries, 200 ms apart, about 4 s in all. getConnection throws IOException until
		// the server knows the unit, so connection stays null if every try fails.
		for (int i = 0; i < 20 && connection == null; i++, Thread.sleep(200))
			try { connection = GARREREX.getConnection(Unit.UnitTypes.PLANMECA_COMPACT_UNIT, "127.0.0.1", 10002, 5); }
			catch (IOException notYetKnown) { }
		// The diagnostic port is a static setting of GARREREX, so it is put back to the default
		// for whatever runs next in the same JVM.
		GARREREX.setDiagnosticPort(GARREREX.DEFAULT_AUTOCONNECT_IP_PORT);
		DentalUnit unit = (DentalUnit)GARREREX.createDentalUnit(connection);
		// A copy-on-write list is used because the listener adds from the connection's thread
		// while the test thread reads the list.
		List<Integer> seat = new CopyOnWriteArrayList<>(); // the stand-in moves the seat on every status message
		unit.addEventListener(e -> { if (e.getType() == DentalUnitEvent.Types.CHAIR_SEAT_HEIGHT) seat.add(e.getValue()); });
		UIFactory ui = unit.getUIFactory();
		SwingUtilities.invokeAndWait(() -> ui.createUI(ui.getConfiguration(), null));
		assertNotNull(ui.getChairUI());
		assertNotNull(ui.getInstrConsoleUI());
		JComponent keypad = ui.getControlPanelUI();
		SwingUtilities.invokeAndWait(() -> {
			// Press and release go in one invokeAndWait, so they run in that order on the event
			// thread before the test starts polling.
			keypad.dispatchEvent(new MouseEvent(keypad, MouseEvent.MOUSE_PRESSED, 0, 0, 170, 45, 1, false, MouseEvent.BUTTON1));
			keypad.dispatchEvent(new MouseEvent(keypad, MouseEvent.MOUSE_RELEASED, 0, 0, 170, 45, 1, false, MouseEvent.BUTTON1));
		});
		// Waits up to 300 × 100 ms = 30 s for any key.
		for (int i = 0; i < 300 && sim.getKeys().isEmpty(); i++) Thread.sleep(100);
		assertTrue("no key at the unit", sim.getKeys().contains(16));
		for (int i = 0; i < 300 && seat.size() < 6; i++) Thread.sleep(100);
		assertTrue("no seat events: " + seat, seat.size() >= 6);
		// Compares neighbours: an event delivered twice would show up as the same height twice in
		// a row.
		for (int i = 1; i < seat.size(); i++)
			assertTrue("seat event delivered twice: " + seat, !seat.get(i).equals(seat.get(i - 1)));
		unit.closeConnection();
		sim.stop();
	}
}
