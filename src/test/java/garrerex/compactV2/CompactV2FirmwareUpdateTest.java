package garrerex.compactV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.Test;

import garrerex.FirmwareUpdateListener;
import garrerex.GARREREX;
import garrerex.Unit;
import garrerex.UnitConnection;

import devicesim.CompactV2Sim;
import belsatec.client.ClientSession;

/**
 * A client starts a Compact V2's firmware update through the device server: the unit drops the link,
 * comes back for the update, and the server's updater uploads the image section of the firmware file.
 */
public class CompactV2FirmwareUpdateTest
{
	/** A Compact V2 firmware file compact.img in the folder: its header, then the image, filled with random bytes. */
	public static File firmwareFile(File folder, byte[] image) throws IOException
	{
		// The fixed seed gives the same image on every run.
		new Random(7).nextBytes(image);
		CRC32 crc = new CRC32();
		crc.update(image);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The header fields end in NUL. SIZE is the image length in decimal, and CRC32 is
		// lowercase hex with no leading zeros.
		file.write(("NAME:miu\0TYPE:bin\0SIZE:" + image.length + "\0CRC32:" + Long.toHexString(crc.getValue())
				+ "\0VERSION:7.03\0END\0").getBytes());
		// Zero padding brings the header to a multiple of 16 bytes, so the image starts on a
		// 16-byte boundary.
		while (file.size() % 16 != 0)
			file.write(0);
		file.write(image);
		File firmware = new File(folder, "compact.img");
		Files.write(firmware.toPath(), file.toByteArray());
		return firmware;
	}

	@Test(timeout = 60000)
	public void clientUpdateUploadsTheImageToTheUnit() throws Exception
	{
		// 2500 is not a multiple of 16 (2500 = 156 × 16 + 4).
		byte[] image = new byte[2500];
		File storage = Files.createTempDirectory("firmware").toFile();
		File firmware = firmwareFile(storage, image);
		GARREREX.setFirmwareStoragePath(storage.getPath() + File.separator);

		Thread server = new Thread(() -> GARREREX.main(new String[0]));
		server.setDaemon(true);
		server.start();
		CompactV2Sim sim = new CompactV2Sim("Compact-U", 10002); // the port that clients name for a Compact V2
		ClientSession.whenListening(() -> sim.announce("localhost", GARREREX.DEFAULT_AUTOCONNECT_IP_PORT));
		UnitConnection connection = null;
		// The sleep runs after each failed attempt, for up to 50 attempts.
		for (int i = 0; i < 50 && connection == null; i++, Thread.sleep(200))
			try { connection = GARREREX.getConnection(Unit.UnitTypes.PLANMECA_COMPACT_UNIT, "127.0.0.1", 10002, 0); }
			catch (IOException notYetKnown) { } // the server is still taking the unit's announcement
		Unit unit = GARREREX.createDentalUnit(connection);

		// This is an array because the anonymous listener cannot assign a local variable. It holds
		// the ok flag of the last progress report.
		final boolean[] ready = new boolean[1];
		unit.updateUnitFirmware(firmware, new FirmwareUpdateListener() {
			public boolean updateProgressed(int at, int max, String message, boolean busy, boolean ok)
			{
				ready[0] = ok;
				return true;
			}

			public int getProgressValue()
			{
				return 0;
			}
		});
		// This is read right after updateUnitFirmware returns, so it reflects the reports made
		// during that call.
		assertTrue("the unit did not leave for the update", ready[0]);
		// The upload goes on after the call returns. The test timeout of 60 s bounds this wait.
		while (sim.getFirmware() == null)
			Thread.sleep(200);
		assertArrayEquals(image, sim.getFirmware());
		sim.stop();
	}
}
