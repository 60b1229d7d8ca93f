/*
 * Two tests start a simulated mill that speaks text on a free port and connect a socket to a local
 * server socket. They hand that socket to GARREREX together with an announce line carrying the
 * mill's host, port and name, which yields a unit connection. Each test registers listeners on the
 * connection's unit before calling initialize, so events raised from the start reach a blocking
 * queue. Each test then closes the unit, stops the simulator and closes the server socket.
 */
package valvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.GARREREX;
import garrerex.Unit;
import garrerex.UnitConnection;

import devicesim.TextUnitSim;

/** A mill that announces itself is connected by the device server and reports its job. */
public class PlanMillTest
{
	@Test
	public void millJobStatusBecomesOperationEvent() throws Exception
	{
		// Port 0 lets the simulator take any free port; getPort then supplies the real one to the
		// announce line.
		TextUnitSim mill = new TextUnitSim("planmill", "PM40-T", 0);
		ServerSocket announcePort = new ServerSocket(0);
		// The server socket never accepts, so this socket only connects; createUnitConnection
		// reads the mill's address from the announce line.
		Socket announce = new Socket("127.0.0.1", announcePort.getLocalPort());
		UnitConnection connection = GARREREX.createUnitConnection(announce,
				"conn.establish source=planmill host=127.0.0.1 port=" + mill.getPort() + " name=PM40-T");
		final BlockingQueue<DentalUnitEvent> events = new LinkedBlockingQueue<DentalUnitEvent>();
		Unit unit = connection.getUnit();
		// The listener is added before initialize, so no event raised during initialization is
		// lost.
		unit.addEventListener(new DentalUnitEventListener() {
			public void eventReceived(DentalUnitEvent event)
			{
				events.add(event);
			}
		});
		unit.initialize(connection);
		boolean seen = false;
		// Each poll waits up to 5 seconds; the loop ends on the first matching event or on the
		// first poll that times out and returns null.
		for (DentalUnitEvent e; !seen && (e = events.poll(5, TimeUnit.SECONDS)) != null;)
			seen = e.getType() == DentalUnitEvent.Types.DEVICE_OPERATION_CHANGED && "Milling:crown".equals(e.getStatusText());
		assertTrue("no milling job event", seen);
		unit.closeConnection();
		mill.stop();
		announcePort.close();
	}

	@Test
	public void listenerThatRemovesAllListenersLeavesTheOthersTheEvent() throws Exception
	{
		TextUnitSim mill = new TextUnitSim("planmill", "PM40-R", 0);
		ServerSocket announcePort = new ServerSocket(0);
		Socket announce = new Socket("127.0.0.1", announcePort.getLocalPort());
		UnitConnection connection = GARREREX.createUnitConnection(announce,
				"conn.establish source=planmill host=127.0.0.1 port=" + mill.getPort() + " name=PM40-R");
		final BlockingQueue<DentalUnitEvent> events = new LinkedBlockingQueue<DentalUnitEvent>();
		// The unit is final because the second anonymous listener captures it.
		final Unit unit = connection.getUnit();
		unit.addEventListener(new DentalUnitEventListener() {
			public void eventReceived(DentalUnitEvent event)
			{
				events.add(event);
			}
		});
		// added last, so called first
		unit.addEventListener(new DentalUnitEventListener() {
			public void eventReceived(DentalUnitEvent event)
			{
				unit.removeAllEventListeners();
			}
		});
		unit.initialize(connection);
		DentalUnitEvent first = events.poll(5, TimeUnit.SECONDS);
		// poll returns null on timeout, so this checks that the first event reached the queue even
		// though another listener cleared every listener.
		assertTrue("no event after the listeners were removed", first != null);
		assertEquals(DentalUnitEvent.Types.CONNECTION_ESTABLISHED, first.getType());
		unit.closeConnection();
		mill.stop();
		announcePort.close();
	}
}
