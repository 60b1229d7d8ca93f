/*
 * Runs a CBCT capture against a simulated reconstruction PC on localhost and checks the volume the
 * dialog saves: its frame size, its frame count and its pixel size.
 */
package torrotor.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import norrevia.NorreVia;
import recopc.RecoPcSim;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/** A CBCT capture on the reconstruction PC, as the standalone viewer starts it (no image server). */
public class CBCTCaptureDlgTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theCapturedVolumeIsKeptWithItsVoxelSize() throws Exception {
		RecoPcSim sim = new RecoPcSim(0, tmp.newFolder("recopc"), 1);
		try {
			Person person = new Person();
			person.setLastName("Capture");
			final CPatient patient = new CPatient(person, null);
			final CBCTCaptureDlg[] dlg = new CBCTCaptureDlg[1];
			// The dialog is built on the event thread with the simulator's port and the patient;
			// nothing else in the test starts the capture.
			SwingUtilities.invokeAndWait(() -> dlg[0] = new CBCTCaptureDlg(null, null, null, new NorreVia(null), null,
					"localhost", sim.getPort(), patient, null, null, 0, false, null, null, false, false));
			CImage saved = null;
			// Polls every 50 ms, at most 300 times (about 15 s); if the image is still null
			// afterwards, the next assert fails.
			for (int i = 0; i < 300 && saved == null; i++) {
				Thread.sleep(50);
				saved = dlg[0].getSavedImage();
			}
			assertNotNull(saved);
			RawImage raw = saved.getRawImage();
			assertEquals(64, raw.getWidth());
			assertEquals(64, raw.getHeight());
			assertEquals(48, raw.getNumFrames());
			assertEquals(400, saved.getImageInfo().getPixelSize());
			SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
		} finally {
			// The simulator is closed in finally, so it is shut down even when an assert fails.
			sim.close();
		}
	}
}
