package renvitec.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pixelmed.dicom.ImageToDicom;

import belsatec.client.ClientSession;
import branovo.DidapiWrapper;
import belsatec.ui.ImageControl;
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

	static File png(File dir, String name) throws Exception {
		BufferedImage bi = new BufferedImage(120, 80, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 80; y++)
			for (int x = 0; x < 120; x++)
				bi.getRaster().setSample(x, y, 0, (x * 2 + y) % 256);
		File file = new File(dir, name);
		ImageIO.write(bi, "png", file);
		return file;
	}

	static XRayModule module() throws Exception {
		ClientSession session = ClientSession.get();
		SwingUtilities.invokeAndWait(() -> {
			session.app.selectModule(XRayModule.m_Instance, true);
			XRayModule.m_Instance.closeAllImages();
		});
		return XRayModule.m_Instance;
	}

	/** Presses OK in a shown dialog of the given class as soon as it is enabled. */
	static Timer confirm(Class<?> dialog) {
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
		int before = m.m_ImagingProxy.getImageInfos(query).size();
		String browsed = labels(m);
		File png = png(tmp.getRoot(), "pan.png");
		File dcm = new File(tmp.getRoot(), "intra.dcm");
		new ImageToDicom(png.getPath(), dcm.getPath(), "Ek^Eva", "P-7", "1", "1", "1");
		SwingUtilities.invokeAndWait(() -> {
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
			ctrl.setSize(240, 160);
			ctrl.doLayout();
			ctrl.setMeasureLengthMode(true);
			JPanel panel = ctrl.getImagePanel();
			panel.paint(new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB).getGraphics());
			for (int[] p : new int[][] { { MouseEvent.MOUSE_PRESSED, 20 }, { MouseEvent.MOUSE_RELEASED, 20 }, { MouseEvent.MOUSE_MOVED, 90 },
					{ MouseEvent.MOUSE_PRESSED, 90 }, { MouseEvent.MOUSE_RELEASED, 90 } })
				panel.dispatchEvent(new MouseEvent(panel, p[0], 0, MouseEvent.BUTTON1_DOWN_MASK, p[1], 30, 1, false, MouseEvent.BUTTON1));
			m.m_ImageFrame.saveModified();
		});
		CImage saved = m.m_ImagingProxy.getCImage(stored.get(before), false, false);
		assertTrue("the measurement is saved with the image", saved.getCAnnotations() != null);
		int lengths = 0;
		for (CAnnotation cann : saved.getCAnnotations())
			if (cann.getType() == CAnnotation.TYPE_MEASURE_LENGTH)
				lengths++;
		assertEquals(1, lengths);
	}

	@Test
	public void launchesTheProgramWithTheViewedImageAndPatient() throws Exception {
		XRayModule m = module();
		File out = new File(tmp.getRoot(), "args.txt");
		File script = new File(tmp.getRoot(), "viewer.sh");
		Files.write(script.toPath(), ("#!/bin/sh\necho \"$@\" > " + out + "\n").getBytes());
		script.setExecutable(true);
		File png = png(tmp.getRoot(), "photo.png");
		LaunchTarget target = new LaunchTarget();
		target.setPath(script.getPath());
		target.setCommandLine("%L %O");
		SwingUtilities.invokeAndWait(() -> {
			m.importImage("png", png, false, null, true, 4, null, 0, false, false, false, null);
			m.m_ImageFrame.launchApplication(target, m, m.m_CPatient);
		});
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
		assertEquals(3, images.getLast().getImageType());
	}

	@Test
	public void mailsTheOpenImageThroughTheMailProgram() throws Exception {
		XRayModule m = module();
		File outbox = tmp.newFolder("outbox");
		System.setProperty("cemail.outbox", outbox.getPath());
		File png = png(tmp.getRoot(), "ceph.png");
		Timer confirm = confirm(ExportDlg.class);
		try {
			SwingUtilities.invokeAndWait(() -> {
				m.importImage("png", png, false, null, true, 2, null, 0, false, false, false, null);
				m.sendEmail();
			});
		} finally {
			confirm.stop();
		}
		// the exporter's mail thread writes the message into the outbox: once it has begun, wait for its end
		for (int n = 0; n < 300 && outbox.list().length == 0; n++)
			Thread.sleep(100);
		ClientSession.joinThreadsIn(ImgExporter.class.getName() + ".onSendEmailThread");
		assertEquals(1, outbox.list().length);
		assertTrue(new String(Files.readAllBytes(outbox.listFiles()[0].toPath())).contains("Content-Transfer-Encoding: base64"));
	}

	@Test
	public void printEditorExportsAPageWithTheOpenImage() throws Exception {
		XRayModule m = module();
		File png = png(tmp.getRoot(), "print.png");
		File dir = tmp.newFolder("pages");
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
		assertTrue(ImageIO.read(dir.listFiles()[0]).getWidth() > 1000);
	}
}
