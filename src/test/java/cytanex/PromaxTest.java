/*
 * Connects to a simulated x-ray unit the way an announcement does. A socket opened to a local
 * listening port carries the "conn.establish" line, which names the simulator's port. After
 * initialize, the test reads the type, firmware and sensor strings. It then drains events until a
 * diagnostic-asserted event with the expected code appears.
 */
package cytanex;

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
import garrerex.UnitConnection;

import devicesim.PromaxSim;

/** A ProMax that announces itself gives its type, versions, sensors and error codes. */
public class PromaxTest
{
	@Test
	public void xrayUnitStatus() throws Exception
	{
		// Port 0 lets the simulator choose its port, which is read back with getPort.
		PromaxSim sim = new PromaxSim(0);
		ServerSocket announcePort = new ServerSocket(0);
		// The connection is never accepted on announcePort; it only has to be open.
		Socket announce = new Socket("127.0.0.1", announcePort.getLocalPort());
		UnitConnection connection = GARREREX.createUnitConnection(announce,
				"conn.establish source=promax host=127.0.0.1 port=" + sim.getPort());
		final BlockingQueue<DentalUnitEvent> events = new LinkedBlockingQueue<DentalUnitEvent>();
		XrayUnit unit = (XrayUnit)connection.getUnit();
		// The listener is added before initialize, so events sent during initialization are queued
		// rather than missed.
		unit.addEventListener(new DentalUnitEventListener() {
			public void eventReceived(DentalUnitEvent event)
			{
				events.add(event);
			}
		});
		unit.initialize(connection);
		assertEquals("3D s", unit.getPromaxType());
		assertEquals("V1.26", unit.getFirmwareVersion());
		assertEquals("2;1;1", unit.getPromaxSensors());
		boolean error = false;
		// Each poll waits up to 5 s. The loop ends at the first matching event or when 5 s pass
		// with no event at all.
		for (DentalUnitEvent e; !error && (e = events.poll(5, TimeUnit.SECONDS)) != null;)
			error = e.getType() == DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED && e.getValue() == 0x1234;
		assertTrue("no error code from the unit", error);
		unit.closeConnection();
		sim.stop();
		announcePort.close();
	}
}
