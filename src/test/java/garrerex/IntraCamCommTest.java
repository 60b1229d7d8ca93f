package garrerex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The camera's buttons over a serial line: socat makes a pty pair, the client's side opens one end
 * through the serial library, the camera writes its 4-byte messages into the other.
 */
public class IntraCamCommTest {

	@Test
	public void buttonsArriveOverPty() throws Exception {
		File dir = Files.createTempDirectory("camcomm").toFile();
		File client = new File(dir, "client"), camera = new File(dir, "camera");
		// socat must be installed. It creates both links after it has started, not at once.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + client, "pty,raw,echo=0,link=" + camera)
				.redirectErrorStream(true).start();
		try {
			// This waits up to 30 s (300 × 100 ms) for socat to create both links.
			for (int i = 0; i < 300 && !(client.exists() && camera.exists()); i++) {
				Thread.sleep(100);
			}
			// When this property is set, RXTX lists only the ports it names, so the pty link has
			// to be named here to be found.
			System.setProperty("gnu.io.rxtx.SerialPorts", client.getPath());
			IntraCamComm comm = IntraCamComm.getInstance(client.getPath());
			LinkedBlockingQueue<DentalUnitEvent.Types> events = new LinkedBlockingQueue<DentalUnitEvent.Types>();
			// The listener is added before anything is written so that no button event is lost.
			comm.addListener(e -> events.add(e.getType()));
			try (FileOutputStream out = new FileOutputStream(camera)) {
				// a stray byte before a message, and two messages in one write
				out.write("x*AT\177*AS~".getBytes("ISO-8859-1"));
				out.flush();
				assertEquals(DentalUnitEvent.Types.CAMERA_ACTIVATED, events.poll(30, TimeUnit.SECONDS));
				assertEquals(DentalUnitEvent.Types.IMAGE_SAVE_REQUEST, events.poll(30, TimeUnit.SECONDS));
				// These messages arrive after the earlier ones have been read, so the parsing must
				// keep working across separate writes.
				out.write("*AFq*AR}".getBytes("ISO-8859-1"));
				out.flush();
				assertEquals(DentalUnitEvent.Types.IMAGE_FREEZE_TOGGLE_REQUEST, events.poll(30, TimeUnit.SECONDS));
				assertEquals(DentalUnitEvent.Types.CAMERA_DEACTIVATED, events.poll(30, TimeUnit.SECONDS));
			}
			// Closing the port reports CONNECTION_LOST to the listeners.
			comm.close();
			assertEquals(DentalUnitEvent.Types.CONNECTION_LOST, events.poll(30, TimeUnit.SECONDS));
		} finally {
			// socat is stopped in finally so that it does not outlive a failed test.
			socat.destroy();
		}
	}
}
