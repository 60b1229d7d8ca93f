package renvitec.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.client.ClientSession;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import renvitec.ui.IntraNavigatorPanel;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import valroro.service.DcmImage;

/** The 2D module's overview: the intraoral images of the dates ticked and of the teeth chosen in the tooth navigator. */
public class XRayModuleBrowseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The browser's heading: category, dates and count of the images shown. */
	static String shown(XRayModule m) {
		// String.valueOf turns a null label text into "null", so labels without text are skipped
		// rather than failing.
		for (JLabel label : ClientSession.findAll(m.m_OverviewPanel, JLabel.class))
			if (String.valueOf(label.getText()).startsWith("<html>"))
				return label.getText();
		return null;
	}

	/** Clicks the first button whose text starts with the given text, or whose tip it is. */
	static void press(Container c, String text) {
		// Only the first match is clicked. With no match nothing happens, and the assertions that
		// follow show it.
		for (AbstractButton b : ClientSession.findAll(c, AbstractButton.class))
			if (String.valueOf(b.getText()).startsWith(text) || text.equals(b.getToolTipText())) {
				b.doClick();
				return;
			}
	}

	@Test(timeout = 60000)
	public void showsTheIntraoralImagesOfTheTickedDatesAndChosenTeeth() throws Exception {
		XRayModule m = XRayModuleTest.module();
		int old = XRayModuleImagesTest.importPng(m, tmp.getRoot(), "old.png", 3);
		int now = XRayModuleImagesTest.importPng(m, tmp.getRoot(), "now.png", 3);
		for (int id : new int[] { old, now }) { // tooth 11 taken in 2019, tooth 46 today
			ImageInfo info = new ImageInfo(m.m_ImgContext.findImage(id).getImageInfo());
			// Bit 7 is the tooth chosen later through the eighth navigator toggle (index 7). Bit
			// 29 is a tooth left unchosen.
			info.setToothMask(id == old ? 1 << 7 : 1 << 29);
			// Dates are yyyymmdd numbers; the new image keeps today's date.
			info.setImageDate(id == old ? 20190315 : info.getImageDate());
			m.m_ImagingProxy.updateImageInfo(m.m_ImgContext.findImage(id).getImageInfo(), info);
		}
		String then = RxTimeTools.formatDate(20190315);
		String today = RxTimeTools.formatDate(m.m_ImgContext.findImage(now).getImageInfo().getImageDate());
		SwingUtilities.invokeAndWait(() -> {
			m.refreshImageListInCurrentThread(true, false);
			press(m.m_OverviewPanel, RxText.L_INTRA);
			// The date buttons toggle: this click leaves 2019 unticked, so only today's image may
			// be counted.
			press(m.m_OverviewPanel, "2019");
		});
		assertTrue(shown(m), !shown(m).contains(then) && shown(m).contains(today));
		SwingUtilities.invokeAndWait(() -> {
			// Ticks 2019 again. With tooth 11 chosen only the old image fits, so the heading shows
			// its date with count 1.
			press(m.m_OverviewPanel, "2019");
			IntraNavigatorPanel navigator = ClientSession.find(m.m_OverviewPanel, IntraNavigatorPanel.class);
			ClientSession.findAll(navigator, JToggleButton.class).get(7).doClick(); // tooth 11
		});
		assertTrue(shown(m), shown(m).contains(then + ", 1 "));
		// The filter must survive the switch to the filmstrip view.
		SwingUtilities.invokeAndWait(() -> press(m.m_OverviewPanel, ResImg.L_BROWSER_FILMSTRIP));
		assertTrue("the filmstrip keeps the intraoral images: " + shown(m), shown(m).contains(then + ", 1 "));
	}

	/** The overview that the first log-in set up comes back at the next one, as in a later client: its defaults were saved with a category mask that read back as the intraoral grid (no thumbnails, tooth numbers). */
	@Test(timeout = 60000)
	public void theOverviewComesBackAtTheNextLogIn() throws Exception {
		XRayModule m = XRayModuleTest.module();
		XRayModuleImagesTest.importPng(m, tmp.getRoot(), "pano.png", 1);
		ClientSession session = ClientSession.get();
		CPatient patient = session.app.getCurrentPatient();
		String[] before = new String[1], after = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			m.refreshImageListInCurrentThread(true, false);
			press(m.m_OverviewPanel, ResImg.L_BROWSER_CATEGORIES);
			before[0] = shown(m);
			// Logs out through the main frame's button, as a user would. The patient and module
			// must then be chosen again after the new log-in.
			ClientSession.click(session.app.getMainFrame().getContentPane(), ResApp.T_LOGOUT);
			session.logIn();
			session.app.setActivePatient(patient);
			session.app.selectModule(m, true);
		});
		SwingUtilities.invokeAndWait(() -> {}); // the image loader is started from the event thread
		// The heading is only final once the image loader threads have ended.
		ClientSession.joinThreadsIn("renvitec.module.XRayModule$ImageLoaderThread");
		SwingUtilities.invokeAndWait(() -> after[0] = shown(m));
		assertEquals(before[0], after[0]);
	}

	/** A CBCT volume made by the converter and imported through the DICOM import shows a slice of it in the browser. */
	@Test(timeout = 60000)
	public void showsAnImportedVolumeByASlice() throws Exception {
		XRayModule m = XRayModuleTest.module();
		// 16 × 16 × 8 voxels of 2 bytes = 4096 bytes.
		ByteBuffer voxels = ByteBuffer.allocate(16 * 16 * 8 * 2); // big-endian: a dense core in soft tissue
		for (int i = 0; i < 16 * 16 * 8; i++)
			voxels.putShort((short) (Math.abs(i % 16 - 7.5) < 3 && Math.abs(i % 256 / 16 - 7.5) < 3 ? 2500 : 100));
		File rec = tmp.newFile("volume.rec"), dcm = new File(tmp.getRoot(), "volume.dcm");
		Files.write(rec.toPath(), voxels.array());
		DcmImage.main(new String[] { rec.getPath(), dcm.getPath(), "16", "16", "8", "200" });
		SwingUtilities.invokeAndWait(() -> m.importImage("dcm", dcm, true, new ImageInfo(), true, -1, null, 0, false, false, false, null));
		ImageInfo query = new ImageInfo();
		query.setPatientID(m.m_CPatient.getPersonID());
		// The newest entry in the patient's list is taken to be the volume just imported.
		CDecodedImage volume = m.m_ImgContext.findImage(m.m_ImagingProxy.getImageInfos(query).getLast().getImageID());
		assertTrue(volume.getCImage().is3dVolume());
		// Falls back to the display image when the volume has no thumbnail.
		BufferedImage shown = volume.getImageThumbnail() != null ? volume.getImageThumbnail() : volume.getDisplayImage(true);
		assertTrue("the browser has a slice to show", shown != null);
		// (8, 8) lies inside the 5 to 10 core, (1, 1) outside it, so a true slice is brighter at
		// the centre.
		assertTrue(shown.getRaster().getSample(8, 8, 0) + " " + shown.getRaster().getSample(1, 1, 0),
				shown.getRaster().getSample(8, 8, 0) > shown.getRaster().getSample(1, 1, 0));
	}
}
