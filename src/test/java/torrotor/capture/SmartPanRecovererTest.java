/*
 * Checks that SmartPanRecoverer turns a frameset captured on a RecoPcSim into a new image of the
 * current patient, and that a refused insert makes the recovery return false and open a message
 * box. Both tests go through withCapturedFrameSet, which captures on the simulator, switches local
 * setting 34 on, installs a fresh DidapiWrapper and hands the frameset's image ID to the test
 * body. The two tests differ in the imaging proxy given to the recoverer.
 */
package torrotor.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.client.ClientSession;
import branovo.DidapiWrapper;
import norrevia.NorreVia;
import norrevia.PmCBCTStatus;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;
import recopc.RecoPcSim;
import renvitec.module.XRayModule;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;

/** The SmartPan images of a frameset come back from the reconstruction PC through DIDAPI into the patient's images. */
public class SmartPanRecovererTest {

	/**
	 * The folder is shared by the whole class, so each test names its own subfolder; newFolder
	 * fails on a name that already exists.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theSmartPanImageOfAFramesetIsSavedForThePatient() throws Exception {
		withCapturedFrameSet("recopc", (sim, frameSet, session) -> {
			IImagingServices services = (IImagingServices) session.app.getServiceProvider(IImagingServices.class);
			CPatient patient = session.app.getCurrentPatient();
			ImageInfo query = new ImageInfo();
			query.setPatientID(patient.getPersonID());
			// The image count is taken before the recovery so the assertion below checks for
			// exactly one more image.
			int count = session.app.getImagingProxy().getImageInfos(query).size();
			SmartPanRecoverer recoverer = new SmartPanRecoverer(new NorreVia(null), services,
					session.app.getImagingProxy(), null, "localhost", sim.getPort(), 0);

			assertTrue(recoverer.recover(frameSet, session.app.getCurrentUser().getPersonID(), patient, false));
			LinkedList<ImageInfo> images = session.app.getImagingProxy().getImageInfos(query);
			assertEquals(count + 1, images.size());
			// getImageInfos returns the images in a list, and the assertion takes its last entry
			// to be the recovered one.
			assertEquals(1, images.getLast().getImageType());
		});
	}

	/** When the server refuses the recovered image, the recovery fails and the user is told, instead of reporting success. */
	@Test
	public void aRefusedImageFailsTheRecovery() throws Exception {
		withCapturedFrameSet("recopc2", (sim, frameSet, session) -> {
			final IImagingProxy server = session.app.getImagingProxy();
			// Only insertImage is wrapped to throw; the recoverer's other proxy calls still reach
			// the real server.
			IImagingProxy refusing = ClientSession.failing(IImagingProxy.class, server, "insertImage", new RemoteException("refused"));
			IImagingServices services = (IImagingServices) session.app.getServiceProvider(IImagingServices.class);
			SmartPanRecoverer recoverer = new SmartPanRecoverer(new NorreVia(null), services, refusing, null,
					"localhost", sim.getPort(), 0);

			assertFalse(recoverer.recover(frameSet, session.app.getCurrentUser().getPersonID(),
					session.app.getCurrentPatient(), false));
			JDialog message = null;
			// The message box may open asynchronously after recover returns, so showing dialogs
			// that hold a JOptionPane are polled for up to 100 × 50 ms = 5 s.
			for (int i = 0; i < 100 && message == null; i++) {
				Thread.sleep(50);
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()
							&& ClientSession.find(((JDialog) w).getContentPane(), JOptionPane.class) != null)
						message = (JDialog) w;
			}
			assertNotNull(message);
			final JDialog shown = message;
			// The dialog is disposed on the EDT so no modal box is left open for later tests.
			SwingUtilities.invokeAndWait(() -> shown.dispose());
		});
	}

	interface Recovery {
		void run(RecoPcSim sim, String frameSet, ClientSession session) throws Exception;
	}

	/** Captures a frameset on a reconstruction PC stand-in, then runs the recovery with SmartPan capture on. */
	static void withCapturedFrameSet(String folder, Recovery recovery) throws Exception {
		// Port 0 is passed to the simulator, and the tests reach it only through sim.getPort().
		RecoPcSim sim = new RecoPcSim(0, tmp.newFolder(folder), 1);
		try {
			final CountDownLatch done = new CountDownLatch(1);
			NorreVia capture = new NorreVia(new PmCBCTStatus() {
				public void statusChanged(StatusType type, int value) {}
				public void userActionNeededToProceed(int tag, String reason) {}
				// Either an error or completion releases the latch, so the wait below ends as soon
				// as the capture stops either way.
				public void error(int code, String reason) { done.countDown(); }
				public void done() { done.countDown(); }
				public void setImage(int w, int h, int d, short[] image, int volumeIndex) {}
				public void setScanImage(int index, int w, int h, byte[] image) {}
				public void setColorImage(int w, int h, int orientation, int[] image) {}
			});
			capture.captureNewImageWithArtefact("localhost", sim.getPort(), false, 0.0);
			assertTrue(done.await(30, TimeUnit.SECONDS));

			ClientSession session = ClientSession.get();
			// The previous value of setting 34 and the current wrapper are saved first so that the
			// finally block can put them back.
			LocalSetting before = CLocalSettings.getSetting(34);
			DidapiWrapper wrapper = XRayModule.m_DidapiWrapper;
			LocalSetting captureOn = new LocalSetting();
			captureOn.setSKey(34);
			captureOn.setIntValue(1);
			CLocalSettings.replaceSetting(captureOn);
			XRayModule.m_DidapiWrapper = new DidapiWrapper();
			try {
				recovery.run(sim, capture.getImageID(), session);
			} finally {
				// With no earlier setting there is nothing to restore, so the replacement object's
				// own value is set back to 0.
				if (before != null) {
					CLocalSettings.replaceSetting(before);
				} else {
					captureOn.setIntValue(0);
				}
				XRayModule.m_DidapiWrapper = wrapper;
			}
		} finally {
			// The simulator is closed in the outer finally, so it is released even when the
			// capture or the wait fails.
			sim.close();
		}
	}
}
