/*
 * Starts, once for the class, a private sshd and the GARREREX server on free loopback ports, then
 * drives a firmware update from UpdatableUnit to a simulated unit and waits for its outcome event.
 * stopServers puts the shared diagnostic port and the SSH port property back and stops sshd.
 */
package welsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import garrerex.DentalUnitEvent;
import garrerex.GARREREX;
import garrerex.Unit;

import vallanix.monitoring.UpdatableUnit;

import devicesim.TextUnitSim;

/**
 * A Sovereign Classic takes a firmware update from the client's Update (UpdatableUnit, as the software
 * update panel starts it) through the device server: the unit accepts the upload, the client copies the
 * file with the machine's scp to the unit's SSH side (a loopback OpenSSH server with its own config, host
 * key and the client's key, for the user that SovereignClassic signs in as), the unit checks the file's
 * CRC32 and reports its update.
 */
public class ClassicFirmwareUpdateTest
{
	private static final String UNIT_USER = "romexis"; // fixed in SovereignClassic.uploadFirmwareFile
	private static Process s_sshd;
	private static int s_serverPort;

	@BeforeClass
	public static void startServers() throws Exception
	{
		File dir = Files.createTempDirectory("unitssh").toFile();
		// Creates the unit's user only when id does not find it, with no home directory and a
		// locked password, so only the key set up below lets it in; useradd needs root.
		run("sh", "-c", "id " + UNIT_USER + " || useradd -M -s /bin/sh -p '*' " + UNIT_USER);
		File key = new File(System.getProperty("user.home"), ".ssh/id_ed25519");
		// scp signs in with the current user's default key, so an existing ed25519 or RSA key is
		// kept and only a missing one is made, without a passphrase.
		if (!key.exists() && !new File(key.getParent(), "id_rsa").exists())
		{
			key.getParentFile().mkdirs();
			run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", key.getPath());
		}
		File pub = new File(key.exists() ? key.getPath() + ".pub" : key.getParent() + "/id_rsa.pub");
		Files.copy(pub.toPath(), new File(dir, "authorized_keys").toPath());
		dir.setExecutable(true, false); // for sshd reading the keys as the unit's user
		new File(dir, "authorized_keys").setReadable(true, false);
		run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + "/host_key");
		new File("/run/sshd").mkdirs();
		int sshPort = freePort();
		// Loopback only, key logins only, and just the unit's user; StrictModes no keeps sshd from
		// rejecting the temporary directory's permissions.
		Files.write(new File(dir, "sshd_config").toPath(), ("ListenAddress 127.0.0.1\nPort " + sshPort + "\nHostKey " + dir
				+ "/host_key\nAuthorizedKeysFile " + dir + "/authorized_keys\nPidFile " + dir + "/sshd.pid\n"
				+ "PasswordAuthentication no\nKbdInteractiveAuthentication no\nUsePAM no\nStrictModes no\n"
				+ "AllowUsers " + UNIT_USER + "\nSubsystem sftp internal-sftp\n").getBytes());
		// -D keeps sshd in the foreground, so the Process is sshd itself and destroy stops it; -e
		// sends its log to stderr, shown through inheritIO.
		s_sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir + "/sshd_config").inheritIO().start();
		// Waits up to 300 times 100 ms, 30 s, for sshd to accept connections; the loop ends
		// quietly if it never does.
		for (int i = 0; i < 300 && !listening(sshPort); i++)
			Thread.sleep(100);
		System.setProperty("garrerex.classic.sshport", String.valueOf(sshPort));

		s_serverPort = freePort();
		GARREREX.setDiagnosticPort(s_serverPort);
		Thread server = new Thread(() -> GARREREX.main(new String[0]));
		server.setDaemon(true);
		server.start();
		for (int i = 0; i < 300 && !listening(s_serverPort); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stopServers()
	{
		GARREREX.setDiagnosticPort(GARREREX.DEFAULT_AUTOCONNECT_IP_PORT);
		System.clearProperty("garrerex.classic.sshport");
		s_sshd.destroy();
	}

	@Test(timeout = 120000)
	public void updateFromTheClientReachesTheUnit() throws Exception
	{
		TextUnitSim sim = new TextUnitSim("classic", "Classic-F", 0);
		sim.announce("localhost", s_serverPort);
		// The nanoTime in the name keeps each run's copy in /tmp apart; seed 3 makes the 70000
		// bytes the same on every run.
		File firmware = new File(Files.createTempDirectory("firmware").toFile(), "classic-" + System.nanoTime() + ".img");
		byte[] image = new byte[70000];
		new Random(3).nextBytes(image);
		Files.write(firmware.toPath(), image);
		// Where the test expects the copy on the unit's side: /tmp, under the same file name.
		File copied = new File("/tmp", firmware.getName());

		UpdatableUnit unit = new UpdatableUnit(1, "Classic-F", "127.0.0.1", sim.getPort(), "1.4.2", 0, true,
				Unit.UnitTypes.PLANMECA_SOVEREIGN_CLASSIC);
		unit.getProgressBar();
		for (int i = 0; i < 100 && !unit.acceptFile(firmware); i++)
			Thread.sleep(200); // the server is still taking the unit's announcement
		final BlockingQueue<DentalUnitEvent> events = new LinkedBlockingQueue<DentalUnitEvent>();
		unit.getDentalUnit().addEventListener(e -> events.add(e));
		// The completion callback queues a FAILED event whatever ok says, so the loop below ends
		// as a failure unless the unit's SUCCESS event arrives first.
		unit.update(firmware, (u, ok) -> events.add(new DentalUnitEvent(null, DentalUnitEvent.Types.FIRMWARE_UPGRADE_FAILED, 0, false)));
		DentalUnitEvent event;
		do
			event = events.poll(30, TimeUnit.SECONDS);
		while (event != null && event.getType() != DentalUnitEvent.Types.FIRMWARE_UPGRADE_SUCCESS
				&& event.getType() != DentalUnitEvent.Types.FIRMWARE_UPGRADE_FAILED);
		assertEquals(DentalUnitEvent.Types.FIRMWARE_UPGRADE_SUCCESS, event == null ? null : event.getType());
		// crc gives the CRC32 as a non-negative long, so it appears in decimal without a sign, at
		// most 4294967295.
		assertTrue(sim.getReceived().contains("req.firmware.update: file=" + copied + " crc32=" + crc(image)));
		copied.delete();
		sim.stop();
	}

	private static long crc(byte[] bytes)
	{
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(bytes);
		return crc.getValue();
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	private static boolean listening(int port)
	{
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static void run(String... command) throws Exception
	{
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}
