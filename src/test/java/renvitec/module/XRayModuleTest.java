/*
 * End-to-end tests of the 2D module in the running client session, plus static helpers that
 * sibling tests reuse: generated PNG and DICOM files, module selection, dialog-confirming timers,
 * global settings and DICOM nodes. Each test gets the module through module(), which closes all
 * open images, and counts the patient's stored images before acting, because stored images persist
 * from test to test. Work that opens modal dialogs runs through invokeAndWait, while Swing Timers
 * started first answer those dialogs and are stopped in finally. Background threads of the
 * exporter and print editor are awaited by polling output files and then joining the named
 * threads.
 */
package renvitec.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pixelmed.dicom.ImageToDicom;

import belsatec.client.ClientSession;
import dicompeer.DicomPeer;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import renvitec.dicom.DicomPrintDlg;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;
import branovo.DidapiWrapper;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageParamDlg;
import ralradex.typesg.LaunchTarget;
import renvitec.capture.DidapiCaptureIntraDlg;
import renvitec.ui.ExportDlg;
import renvitec.tools.ImgExporter;
import renvitec.ui.ImgPrintEditor;
import belsatec.res.img.ResImg;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/** The 2D module in the full client: import files, browse them by category, open one, measure on it and save. */
public class XRayModuleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static File png(File dir, String name) throws Exception {
		// A 120x80 single-band gradient with sample (2x+y) mod 256. At (0,0) it is 0, and at
		// (119,79) it is 317 mod 256 = 61. The bottom-right pixel is therefore non-zero, which
		// showsEachInTheBrowserAndScaled relies on.
		BufferedImage bi = new BufferedImage(120, 80, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 80; y++)
			for (int x = 0; x < 120; x++)
				bi.getRaster().setSample(x, y, 0, (x * 2 + y) % 256);
		File file = new File(dir, name);
		ImageIO.write(bi, "png", file);
		return file;
	}

	/** Runs a program of dcmtk's and waits for it. */
	static void dcmtk(String... command) throws Exception {
		// The joined command is the assertion message, so a non-zero exit names the failing
		// command. inheritIO sends the tool's output to the test console.
		assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	/**
	 * Two greyscale DICOM files made by dcmtk: 8 bits through img2dcm from a JPEG, and 16 bits
	 * allocated (12 stored, MONOCHROME2) through dump2dcm.
	 */
	public static File[] dicomFilesOfOtherTools(File dir) throws Exception {
		File jpg = new File(dir, "grey.jpg");
		// The JPEG is re-encoded from a freshly written PNG because img2dcm is given a JPEG here.
		ImageIO.write(ImageIO.read(png(dir, "grey.png")), "jpg", jpg);
		File grey8 = new File(dir, "grey8.dcm");
		dcmtk("img2dcm", "-k", "PatientName=Ek^Eva", "-k", "PatientID=P-7", jpg.getPath(), grey8.getPath());
		// 120*80 little-endian 16-bit samples take 19200 bytes. i mod 4096 keeps each value within
		// 0..4095, the 12 stored bits. The last sample is 9599 mod 4096 = 1407, which is non-zero.
		java.nio.ByteBuffer pixels = java.nio.ByteBuffer.allocate(120 * 80 * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 120 * 80; i++)
			pixels.putShort((short) (i % 4096));
		File raw = new File(dir, "grey16.raw");
		Files.write(raw.toPath(), pixels.array());
		File dump = new File(dir, "grey16.dump");
		// The dump names the raw file by path for the pixel data, so the raw file must be written
		// first.
		Files.write(dump.toPath(), ("(0008,0016) UI =DigitalIntraOralXRayImageStorageForPresentation\n"
				+ "(0008,0018) UI [1.2.826.0.1.3680043.2.1143.7.1]\n(0008,0060) CS [IO]\n(0010,0010) PN [Ek^Eva]\n"
				+ "(0010,0020) LO [P-7]\n(0020,000d) UI [1.2.826.0.1.3680043.2.1143.7.2]\n(0020,000e) UI [1.2.826.0.1.3680043.2.1143.7.3]\n"
				+ "(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 80\n(0028,0011) US 120\n(0028,0100) US 16\n"
				+ "(0028,0101) US 12\n(0028,0102) US 11\n(0028,0103) US 0\n(7fe0,0010) OW =" + raw.getPath() + "\n").getBytes());
		File grey16 = new File(dir, "grey16.dcm");
		dcmtk("dump2dcm", "+te", dump.getPath(), grey16.getPath());
		return new File[] { grey8, grey16 };
	}

	public static XRayModule module() throws Exception {
		ClientSession session = ClientSession.get();
		SwingUtilities.invokeAndWait(() -> {
			// selectModule and closeAllImages run on the event thread, on the single static
			// instance. Each test therefore starts with no image in view.
			session.app.selectModule(XRayModule.m_Instance, true);
			XRayModule.m_Instance.closeAllImages();
		});
		return XRayModule.m_Instance;
	}

	/** Presses OK in a shown dialog of the given class as soon as it is enabled. */
	public static Timer confirm(Class<?> dialog) {
		// Every 200 ms, each showing dialog of the class has each enabled button labelled OK
		// clicked; doClick(0) presses without a visible delay. The timer keeps firing until the
		// caller stops it, so it answers repeated dialogs too.
		Timer confirm = new Timer(200, e -> {
			for (Window w : Window.getWindows())
				if (dialog.isInstance(w) && w.isShowing())
					for (JButton b : ClientSession.findAll((Container) w, JButton.class))
						if (b.isEnabled() && "OK".equals(b.getText()))
							b.doClick(0);
		});
		confirm.start();
		return confirm;
	}

	/**
	 * The texts of the overview panel's buttons, in LinkedList.toString form, give a fingerprint
	 * of what the browser lists, so any change in categories or counts changes the string.
	 */
	static String labels(XRayModule m) {
		LinkedList<String> labels = new LinkedList<String>();
		for (AbstractButton b : ClientSession.findAll(m.m_OverviewPanel, AbstractButton.class))
			labels.add(b.getText());
		return labels.toString();
	}

	@Test
	public void importsBrowsesOpensAndSavesAMeasurement() throws Exception {
		XRayModule m = module();
		ImageInfo query = new ImageInfo();
		query.setPatientID(m.m_CPatient.getPersonID());
		// The count taken before lets images left by earlier tests stay. The code treats
		// stored.get(before) as the first of the new images.
		int before = m.m_ImagingProxy.getImageInfos(query).size();
		String browsed = labels(m);
		File png = png(tmp.getRoot(), "pan.png");
		File dcm = new File(tmp.getRoot(), "intra.dcm");
		new ImageToDicom(png.getPath(), dcm.getPath(), "Ek^Eva", "P-7", "1", "1", "1");
		SwingUtilities.invokeAndWait(() -> {
			// After the two imports and a refresh, the labels must differ from before and contain
			// both a "Pano(" and an "Intra(" entry.
			m.importImage("png", png, false, null, true, 1, null, 0, false, false, false, null);
			m.importImage("dcm", dcm, true, null, true, 3, null, 0, false, false, false, null);
			m.refreshImageListInCurrentThread(true, false);
		});
		LinkedList<ImageInfo> stored = m.m_ImagingProxy.getImageInfos(query);
		assertEquals(before + 2, stored.size());
		String labels = labels(m);
		assertTrue(labels, !labels.equals(browsed) && labels.contains("Pano(") && labels.contains("Intra("));

		SwingUtilities.invokeAndWait(() -> {
			m.addImageToView(stored.get(before).getImageID(), true);
			ImageControl ctrl = m.m_ImageFrame.m_ImageControls.getFirst();
			// The control is sized, laid out and painted off-screen by hand, so that the image
			// panel has a layout for the mouse events below.
			ctrl.setSize(240, 160);
			ctrl.doLayout();
			ctrl.setMeasureLengthMode(true);
			JPanel panel = ctrl.getImagePanel();
			panel.paint(new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB).getGraphics());
			// At y=30: press and release at x=20, move to x=90, then press and release at x=90.
			// These two clicks mark the ends of the single length measurement counted below.
			for (int[] p : new int[][] { { MouseEvent.MOUSE_PRESSED, 20 }, { MouseEvent.MOUSE_RELEASED, 20 }, { MouseEvent.MOUSE_MOVED, 90 },
					{ MouseEvent.MOUSE_PRESSED, 90 }, { MouseEvent.MOUSE_RELEASED, 90 } })
				panel.dispatchEvent(new MouseEvent(panel, p[0], 0, MouseEvent.BUTTON1_DOWN_MASK, p[1], 30, 1, false, MouseEvent.BUTTON1));
			// Writes the new annotation to the server, where getCImage reads it back.
			m.m_ImageFrame.saveModified();
		});
		CImage saved = m.m_ImagingProxy.getCImage(stored.get(before), false, false);
		assertTrue("the measurement is saved with the image", saved.getCAnnotations() != null);
		// Only TYPE_MEASURE_LENGTH annotations are counted, so annotations of other kinds do not
		// change the result.
		int lengths = 0;
		for (CAnnotation cann : saved.getCAnnotations())
			if (cann.getType() == CAnnotation.TYPE_MEASURE_LENGTH)
				lengths++;
		assertEquals(1, lengths);
	}

	/**
	 * DICOM files of other tools, imported through the module's button: each is shown scaled to its
	 * frame, and each stays in the browser when the images are loaded again from the server.
	 */
	@Test(timeout = 120000)
	public void importsAndShowsDicomFilesOfOtherTools() throws Exception {
		XRayModule m = module();
		File[] files = dicomFilesOfOtherTools(tmp.getRoot());
		ImageInfo query = new ImageInfo();
		query.setPatientID(m.m_CPatient.getPersonID());
		int before = m.m_ImagingProxy.getImageInfos(query).size();
		// Every 300 ms, each JFileChooser in a showing window gets both generated files selected
		// and approved.
		Timer choose = new Timer(300, e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					for (JFileChooser chooser : ClientSession.findAll(w, JFileChooser.class)) {
						chooser.setSelectedFiles(files);
						chooser.approveSelection();
					}
		});
		choose.start();
		LinkedList<String> messages = new LinkedList<String>();
		// Messages from the dialogs are collected so that a wrong count below reports them as the
		// failure text.
		Timer yes = XRayModuleImagesTest.answerYes(messages);
		Timer ok = confirm(ImageParamDlg.class);
		try {
			SwingUtilities.invokeAndWait(() -> {
				// The import button is found by its tooltip among the module's buttons. The click
				// blocks the event thread until the timers have answered its dialogs.
				for (AbstractButton b : m.m_Buttons)
					if (ResImg.TIP_IMPORT_DICOM.equals(b.getToolTipText()))
						b.doClick();
			});
		} finally {
			choose.stop();
			yes.stop();
			ok.stop();
		}
		LinkedList<ImageInfo> stored = m.m_ImagingProxy.getImageInfos(query);
		assertEquals(messages.toString(), before + 2, stored.size());
		// The reload from the server comes before the check, so each new image must still be
		// listed in the browser afterwards.
		SwingUtilities.invokeAndWait(() -> m.refreshImageListInCurrentThread(true, false));
		showsEachInTheBrowserAndScaled(m, stored.subList(before, before + 2));
	}

	/** Each image is in the module's browser, and opened it is shown scaled down to a small frame. */
	public static void showsEachInTheBrowserAndScaled(XRayModule m, java.util.List<ImageInfo> images) throws Exception {
		for (ImageInfo image : images) {
			int id = image.getImageID();
			SwingUtilities.invokeAndWait(() -> {
				assertTrue("image " + id + " is in the browser", m.m_ImgContext.findImage(id) != null);
				m.closeAllImages();
				m.addImageToView(id, true);
				ImageControl ctrl = m.m_ImageFrame.m_ImageControls.getFirst();
				// A 90x60 frame is narrower than the 120-pixel source, so the screen image must be
				// scaled down. Its bottom-right sample must be above zero, and both generated
				// sources are non-zero there (61 and 1407), so a blank view fails.
				ctrl.setSize(90, 60);
				ctrl.doLayout();
				ctrl.getImagePanel().paint(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB).getGraphics());
				BufferedImage shown = ctrl.getImageView().getScreenImage();
				assertTrue(shown != null && shown.getWidth() < 120);
				assertTrue(shown.getRaster().getSample(shown.getWidth() - 1, shown.getHeight() - 1, 0) > 0);
			});
		}
	}

	@Test
	public void launchesTheProgramWithTheViewedImageAndPatient() throws Exception {
		XRayModule m = module();
		File out = new File(tmp.getRoot(), "args.txt");
		File script = new File(tmp.getRoot(), "viewer.sh");
		// The script writes all its arguments, space-separated, into args.txt.
		Files.write(script.toPath(), ("#!/bin/sh\necho \"$@\" > " + out + "\n").getBytes());
		script.setExecutable(true);
		File png = png(tmp.getRoot(), "photo.png");
		LaunchTarget target = new LaunchTarget();
		target.setPath(script.getPath());
		// The launcher is expected to replace these placeholders: the first argument must read Ek,
		// and the second must name a file whose image is 120 pixels wide.
		target.setCommandLine("%L %O");
		SwingUtilities.invokeAndWait(() -> {
			m.importImage("png", png, false, null, true, 4, null, 0, false, false, false, null);
			m.m_ImageFrame.launchApplication(target, m, m.m_CPatient);
		});
		// The script runs as its own process, so args.txt is polled for up to 300 x 100 ms = 30 s.
		for (int n = 0; n < 300 && out.length() == 0; n++)
			Thread.sleep(100);
		String[] args = new String(Files.readAllBytes(out.toPath())).trim().split(" ");
		assertEquals("Ek", args[0]);
		assertEquals(120, ImageIO.read(new File(args[1])).getWidth());
	}

	@Test
	public void capturesAnIntraoralImageFromTheSensor() throws Exception {
		XRayModule m = module();
		DidapiWrapper wrapper = XRayModule.m_DidapiWrapper;
		// A fresh wrapper replaces the static one only for this capture. finally restores the
		// previous one so that later tests see it.
		XRayModule.m_DidapiWrapper = new DidapiWrapper();
		ImageInfo query = new ImageInfo();
		query.setPatientID(m.m_CPatient.getPersonID());
		int before = m.m_ImagingProxy.getImageInfos(query).size();
		Timer confirm = confirm(DidapiCaptureIntraDlg.class);
		try {
			SwingUtilities.invokeAndWait(() -> m.onCaptureIntra(false, true));
		} finally {
			confirm.stop();
			XRayModule.m_DidapiWrapper = wrapper;
		}
		LinkedList<ImageInfo> images = m.m_ImagingProxy.getImageInfos(query);
		assertEquals(before + 1, images.size());
		// The captured image is taken to be the last one the query returns, and it must be of type
		// 3.
		assertEquals(3, images.getLast().getImageType());
	}

	@Test(timeout = 120000)
	public void mailsTheOpenImageThroughTheMailProgram() throws Exception {
		XRayModule m = module();
		File outbox = tmp.newFolder("outbox");
		// The system property points the mail program's outbox at the temporary folder, where the
		// message is counted.
		System.setProperty("cemail.outbox", outbox.getPath());
		File png = png(tmp.getRoot(), "ceph.png");
		Timer confirm = confirm(ExportDlg.class);
		try {
			SwingUtilities.invokeAndWait(() -> {
				m.importImage("png", png, false, null, true, 2, null, 0, false, false, false, null);
				// the application's File menu, E-mail
				ClientSession.click(m.m_App.getMainFrame().getJMenuBar().getMenu(0).getPopupMenu(), belsatec.res.app.ResApp.L_MENU_EMAIL);
			});
		} finally {
			confirm.stop();
		}
		// the exporter's mail thread writes the message into the outbox: once it has begun, wait for its end
		for (int n = 0; n < 300 && outbox.list().length == 0; n++)
			Thread.sleep(100);
		// Joining the named mail thread makes sure the message file is complete before it is read.
		ClientSession.joinThreadsIn(ImgExporter.class.getName() + ".onSendEmailThread");
		assertEquals(1, outbox.list().length);
		// The base64 transfer encoding shows that the message carries encoded content, not only
		// text.
		assertTrue(new String(Files.readAllBytes(outbox.listFiles()[0].toPath())).contains("Content-Transfer-Encoding: base64"));
	}

	/** The module's Export with "Create info file" ticked writes the open image and its info file. */
	@Test(timeout = 120000)
	public void exportWritesTheInfoFileThatTheBoxAsksFor() throws Exception {
		XRayModule m = module();
		File png = png(tmp.getRoot(), "export.png");
		File dir = tmp.newFolder("export");
		SwingUtilities.invokeAndWait(() -> m.importImage("png", png, false, null, true, 1, null, 0, false, false, false, null));
		// invokeLater is used instead of invokeAndWait because the click opens a modal dialog.
		// shownWindow waits for that dialog from the test thread.
		SwingUtilities.invokeLater(() -> {
			for (AbstractButton b : m.m_Buttons)
				if (ResImg.TIP_EXPORT.equals(b.getToolTipText()))
					b.doClick();
		});
		ExportDlg dialog = ClientSession.shownWindow(ExportDlg.class);
		SwingUtilities.invokeAndWait(() -> {
			LinkedList<JTextField> fields = ClientSession.findAll(dialog, JTextField.class);
			// The text fields are taken by component order: the first is the target folder, the
			// second the file name.
			fields.get(0).setText(dir.getPath());
			fields.get(1).setText("image");
			for (JCheckBox box : ClientSession.findAll(dialog, JCheckBox.class))
				if (ResImg.L_CREATE_INFO_FILE.equals(box.getText()))
					box.setSelected(true);
			ClientSession.click(dialog, "OK");
		});
		// the export runs on the event thread once the dialog has closed
		SwingUtilities.invokeAndWait(() -> { });
		// The TreeSet sorts the names, so the order of dir.list does not matter. The image is
		// written as JPEG although a PNG was imported.
		assertEquals("[image.jpg, image.txt]", new java.util.TreeSet<String>(java.util.Arrays.asList(dir.list())).toString());
	}

	@Test
	public void printEditorExportsAPageWithTheOpenImage() throws Exception {
		XRayModule m = module();
		File png = png(tmp.getRoot(), "print.png");
		File dir = tmp.newFolder("pages");
		// A one-element array works as a mutable flag that the timer's lambda can set.
		boolean[] answered = new boolean[1];
		Timer export = new Timer(200, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof ExportDlg && w.isShowing()) {
					LinkedList<JTextField> fields = ClientSession.findAll(w, JTextField.class);
					fields.get(0).setText(dir.getPath());
					fields.get(1).setText("page");
					ClientSession.click((Container) w, "OK");
					answered[0] = true;
				}
		});
		export.start();
		try {
			SwingUtilities.invokeAndWait(() -> {
				m.importImage("png", png, false, null, true, 1, null, 0, false, false, false, null);
				// The editor is built directly from the module's collaborators instead of through
				// a module handler.
				ImgPrintEditor editor = new ImgPrintEditor(m.m_MainFrame, m.m_ImageFrame.getMainPanel(), m.m_App.getClientWorkstation(), m.m_App.getBaseProxy(),
						m.m_ImagingProxy, m.m_DentalRecordServices, m.m_CLocalSettings, false, m.m_App, m.m_IntraNavigatorState, m.m_ImgContext,
						m.m_ImageFrame, m, m.m_CPatient, m.m_CUser, null, m.m_ImageFrame.getSTLSplitter());
				for (AbstractButton b : ClientSession.findAll(editor.getContentPane(), AbstractButton.class))
					if (ResImg.T_EXPORT_IMAGES.equals(b.getToolTipText()))
						b.doClick();
			});
			// the editor's export thread asks for the folder, then writes the page: wait for its end
			for (int n = 0; n < 300 && !answered[0]; n++)
				Thread.sleep(100);
			ClientSession.joinThreadsIn(ImgPrintEditor.class.getName() + ".onExport");
		} finally {
			export.stop();
		}
		assertEquals(1, dir.list().length);
		// A width above 1000 shows a whole page was written, not just the 120-pixel image.
		assertTrue(ImageIO.read(dir.listFiles()[0]).getWidth() > 1000);
	}

	/** Stores a global setting and reloads the client's settings. */
	public static void setting(XRayModule m, int key, int value) throws Exception {
		GlobalSetting gs = new GlobalSetting();
		gs.setSKey(key);
		gs.setIntValue(value);
		m.m_App.getBaseProxy().insertGlobalSettingValue(gs);
		// The settings are read back from the server into RxSettings, so the new value applies
		// without a restart.
		RxSettings.setGlobalSettings(m.m_App.getBaseProxy().selectGlobalSettings());
	}

	/** A node of this machine, stored. */
	public static CDicomAe node(XRayModule m, String aeTitle, int port) throws Exception {
		DicomAe ae = new DicomAe();
		ae.setAeTitle(aeTitle);
		ae.setHostName("localhost");
		ae.setPortNumber(port);
		return m.m_ImagingProxy.insertDicomAe(new CDicomAe(ae, null));
	}

	/** The print editor in DICOM mode (behind licence 7) prints its page on the DICOM printer, which gets the page as an image. */
	@Test(timeout = 120000)
	public void printEditorPrintsAPageOnTheDicomPrinter() throws Exception {
		XRayModule m = module();
		File films = tmp.newFolder("films");
		// The peer writes what it receives into films. The port it uses is read back through
		// getPort for the node below.
		DicomPeer printer = new DicomPeer(0, films, "PRINTSCP");
		printer.start();
		Timer ok = confirm(DicomPrintDlg.class);
		try {
			// The node for the peer is stored first, and its id becomes the value of global
			// setting 171.
			setting(m, 171, node(m, "PRINTSCP", printer.getPort()).getAeID());
			File png = png(tmp.getRoot(), "film.png");
			// onPrintEditor is private and takes a boolean, so it is looked up reflectively and
			// invoked with true.
			Method open = XRayModule.class.getDeclaredMethod("onPrintEditor", boolean.class);
			open.setAccessible(true);
			SwingUtilities.invokeAndWait(() -> {
				m.importImage("png", png, false, null, true, 1, null, 0, false, false, false, null);
				try {
					open.invoke(m, true);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			ImgPrintEditor editor = ClientSession.shownWindow(ImgPrintEditor.class);
			// The print button is a private field, read reflectively, and clicked on the event
			// thread.
			Field print = ImgPrintEditor.class.getDeclaredField("m_ButtonPrint");
			print.setAccessible(true);
			SwingUtilities.invokeAndWait(() -> {
				try {
					((AbstractButton) print.get(editor)).doClick();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			// This loop has no bound of its own; the test's 120 s timeout ends it if no page
			// arrives.
			while (films.list((d, n) -> n.endsWith(".png")).length == 0)
				Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> editor.dispose());
		} finally {
			ok.stop();
			printer.close();
		}
		File[] printed = films.listFiles((d, n) -> n.endsWith(".png"));
		assertEquals(1, printed.length);
		BufferedImage film = ImageIO.read(printed[0]);
		assertTrue(film.getWidth() > 1000);
		// the page holds the image's gradient, not only the blank page
		java.util.Set<Integer> greys = new java.util.HashSet<Integer>();
		// Every 7th pixel in both directions is sampled. More than 50 distinct greys is expected
		// only if the source image's gradient is on the page.
		for (int y = 0; y < film.getHeight(); y += 7)
			for (int x = 0; x < film.getWidth(); x += 7)
				greys.add(film.getRaster().getSample(x, y, 0));
		assertTrue(greys.size() > 50);
	}
}
