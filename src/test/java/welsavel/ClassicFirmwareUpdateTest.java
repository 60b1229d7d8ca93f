package welsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import garrerex.FirmwareUpdateListener;
import garrerex.GARREREX;
import garrerex.Unit;

import devicesim.TextUnitSim;

/** A firmware update asks the unit first; a unit that refuses the upload fails the update. */
public class ClassicFirmwareUpdateTest
{
	@Test
	public void refusedUploadFailsTheUpdate() throws Exception
	{
		TextUnitSim sim = new TextUnitSim("classic", "Classic-F", 0);
		ServerSocket announcePort = new ServerSocket(0);
		Socket announce = new Socket("127.0.0.1", announcePort.getLocalPort());
		Unit unit = GARREREX.createDentalUnit(GARREREX.createUnitConnection(announce,
				"conn.establish source=classic host=127.0.0.1 port=" + sim.getPort()));
		File firmware = File.createTempFile("unit", ".img");
		firmware.deleteOnExit();
		assertTrue(unit.isFirmwareCompatible(firmware));

		final BlockingQueue<String> progress = new LinkedBlockingQueue<String>();
		unit.updateUnitFirmware(firmware, new FirmwareUpdateListener() {
			public boolean updateProgressed(int at, int max, String message, boolean busy, boolean ok)
			{
				progress.add(message);
				return true;
			}

			public int getProgressValue()
			{
				return 0;
			}
		});
		assertEquals("Firmware File Upload In Progress", progress.poll(5, TimeUnit.SECONDS));
		assertEquals("Firmware File Upload Failed", progress.poll(5, TimeUnit.SECONDS));
		assertTrue(sim.getReceived().contains("req.firmware.upload"));
		unit.closeConnection();
		sim.stop();
		announcePort.close();
	}
}
