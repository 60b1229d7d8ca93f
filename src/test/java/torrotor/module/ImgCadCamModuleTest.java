package torrotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static torrotor.panoramic.PanoramicUITest.field;
import static torrotor.panoramic.PanoramicUITest.onEdt;
import static torrotor.module.Img3DModuleTest.waitUntil;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;
import javax.vecmath.Point3f;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import belsatec.client.ClientSession;
import belsatec.ui.PseudoButtonPanel;
import ralradex.typesg.LaunchTarget;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ImportModel;
import torrotor.surfacescan.ProFaceImageWriter;
import torrotor.ui.CadCamImportDlg;
import torrotor.ui.CadCamLauncher;
import torrotor.ui.CadCamMassImportDlg;

/**
 * The CAD/CAM module in the client for the open patient: the external CAD/CAM program (its stand-in
 * stubs/cadcamsim) launched on a new and an existing case, a case folder imported, a case's scan
 * exported as STL.
 */
public class ImgCadCamModuleTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static Timeout timeout = Timeout.seconds(300);

	static final File PROGRAM = new File("stubs/cadcamsim/CadCamSim.java").getAbsoluteFile();

	static ClientSession session;
	static CPatient patient;
	static ImgCadCamModule cadcam;
	static IImagingProxy proxy;

	@BeforeClass
	public static void logIn() throws Exception {
		session = ClientSession.get();
		patient = session.app.getCurrentPatient();
		proxy = session.app.getImagingProxy();
		cadcam = (ImgCadCamModule) session.app.getServiceProvider(ICadCamServices.class);
		// the module's start found the client's own 3D module
		assertSame(session.app.getServiceProvider(I3DImagingServices.class), cadcam.m_3DModule);
		onEdt(() -> cadcam.setPatient(patient));
	}

	static LinkedList<ImageInfo> images(int type, int subType) throws Exception {
		ImageInfo query = new ImageInfo();
		query.setPatientID(patient.getPersonID());
		query.setImageType(type);
		query.setImageSubType(subType);
		return proxy.getImageInfos(query);
	}

	/** The bytes of the case file's entry whose name ends with the given path. */
	static byte[] entry(byte[] zip, String path) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), zip);
		try (ZipFile in = new ZipFile(file)) {
			for (ZipEntry e : java.util.Collections.list(in.entries()))
				if (e.getName().replace('\\', '/').endsWith(path))
					return in.getInputStream(e).readAllBytes();
		}
		throw new AssertionError("no " + path + " in the case file");
	}

	/** Runs the launch as the module does once the CAD/CAM licences are reserved, until the program's case is imported. */
	static void launch(Consumer<CadCamLauncher> job) throws Exception {
		cadcam.setCadcamProcessRunning(true);
		onEdt(() -> job.accept(new CadCamLauncher(cadcam, cadcam.m_3DModule, session.app.getBaseProxy(), patient, true, true)));
		waitUntil(() -> !cadcam.m_processRunning);
		assertTrue("the launch ended", !cadcam.m_processRunning);
	}

	/**
	 * The program gets the patient's folder, writes a case there, and the module stores it as a case with
	 * its scans and its design; opened again, the program works on the case and its new design replaces the
	 * stored one.
	 */
	@Test
	public void theProgramsCaseIsImportedAndOpenedAgain() throws Exception {
		File data = tmp.newFolder("cadcam");
		LaunchTarget target = new LaunchTarget();
		target.setName("PRESET_PLANCAD");
		target.setPath(System.getProperty("java.home") + "/bin/java");
		target.setCommandLine(PROGRAM + " -pdpath=" + data);
		session.store.insert("LaunchTarget", "setLtID", target);
		int cases = images(9, 130).size(), scans = images(8, 0).size();

		launch(launcher -> launcher.onRunCadCam());
		assertEquals(cases + 1, images(9, 130).size());
		assertEquals("crown, prep and opposing", scans + 3, images(8, 0).size());
		CImage kase = proxy.getCImage(images(9, 130).getLast(), false, false);
		// the program names the tooth in ADA numbers (3), the module in FDI numbers
		assertEquals("Crown 16", kase.getStringAttrib(1101));
		int underCase = 0;
		for (ImageInfo scan : images(8, 0))
			if (proxy.getCImage(scan, false, false).getAttrib(625) != null
					&& proxy.getCImage(scan, false, false).getAttrib(625).getIntValue() == kase.getImageID())
				underCase++;
		assertEquals("the scans hang under their case", 3, underCase);
		byte[] design = entry(proxy.getOrigImageData(kase), "stl/crown_3.stl");

		launch(launcher -> launcher.onOpenRestoration(kase, new ArrayList<CImage>()));
		assertEquals(cases + 1, images(9, 130).size());
		byte[] redesign = entry(proxy.getOrigImageData(kase), "stl/crown_3.stl");
		assertNotEquals(new String(design, 0, 80), new String(redesign, 0, 80));
	}

	/** The import dialog, reached through the mass import's single-case choice, stores a case folder for the open patient. */
	@Test
	public void aCaseFolderIsImportedForTheOpenPatient() throws Exception {
		File data = tmp.newFolder("othersite");
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", PROGRAM.getPath(),
				"-patientname='EK EVA'", "-datapath='" + data + "'", "-startupmode='new'").inheritIO().start();
		assertEquals(0, program.waitFor());
		File caseDir = new File(data, "EK EVA/restorations").listFiles()[0];
		int cases = images(9, 130).size();

		Img3DModuleTest.answer(() -> new CadCamMassImportDlg(session.app.getMainFrame(), null, session.app.getCurrentUser(),
				patient, null, session.app, proxy, session.app.getResourceProxy(), session.app.getBaseProxy(), "", 0)
						.setVisible(true),
				CadCamMassImportDlg.class, Img3DModuleTest::pressOK);
		waitUntil(() -> ClientSession.showingWindow(CadCamImportDlg.class) != null);
		CadCamImportDlg dlg = ClientSession.showingWindow(CadCamImportDlg.class);
		AbstractButton browse = (AbstractButton) field(dlg, CadCamImportDlg.class, "m_browseButton");
		choose(browse::doClick, caseDir);
		onEdt(() -> { });
		answer(() -> Img3DModuleTest.pressOK(dlg), JOptionPane.class, box -> box.setValue(JOptionPane.OK_OPTION));
		assertEquals(cases + 1, images(9, 130).size());
		CImage kase = proxy.getCImage(images(9, 130).getLast(), false, false);
		assertEquals(caseDir.getName(), kase.getStringAttrib(1103));
		entry(proxy.getOrigImageData(kase), "stl/crown_3.stl");
	}

	/** Runs the job on the EDT and answers the first dialog it opens that holds a component of the type. */
	static <T> void answer(Runnable job, Class<T> type, Consumer<T> handler) throws Exception {
		javax.swing.SwingUtilities.invokeLater(job);
		for (int i = 0; i < 300; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				T part = w instanceof JDialog && w.isShowing() ? ClientSession.find(((JDialog) w).getContentPane(), type) : null;
				if (part != null) {
					onEdt(() -> handler.accept(part));
					return;
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Runs the job on the EDT and picks the file in the file chooser it opens. */
	static void choose(Runnable job, File file) throws Exception {
		answer(job, JFileChooser.class, chooser -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** A case's scan, stored as the program's surface-scan data, is written out as an STL file of its triangles. */
	@Test
	public void theCasesScanIsExportedAsSTL() throws Exception {
		Point3f[] mesh = { new Point3f(0, 0, 0), new Point3f(4, 0, 0), new Point3f(0, 3, 1), new Point3f(4, 0, 0),
				new Point3f(4, 3, 1), new Point3f(0, 3, 1) };
		byte[] pro = ProFaceImageWriter.getImageAsByteArray(new ImportModel(3, 0, 0, "", 0, 0, null, mesh, null,
				new boolean[2], new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), null, null));
		ImageInfo caseInfo = new ImageInfo();
		caseInfo.setImageType(9);
		caseInfo.setImageSubType(130);
		CImage kase = new CImage(caseInfo, null);
		kase.replaceAttribute(1101, "Bridge 24-26");
		kase = proxy.insertImage(patient, null, kase, new byte[1], 0, false);
		int caseId = kase.getImageID();
		ImageInfo info = new ImageInfo();
		info.setImageType(8);
		info.setImageSubType(111);
		CImage scan = new CImage(info, null);
		scan.replaceAttribute(2, "Lower jaw");
		scan.replaceAttribute(625, caseId);
		proxy.insertImage(patient, null, scan, pro, 0, false);
		onEdt(() -> cadcam.updateCaseList());
		waitUntil(() -> cadcam.m_root.getChildCount() > 0
				&& ((ImgCadCamModule.CadCamCaseTreeNode) cadcam.m_root.getLastChild()).getCImage().getImageID() == caseId
				&& cadcam.m_root.getLastChild().getChildCount() > 0);
		onEdt(() -> cadcam.m_ttcr.setSelectionPath(new TreePath(new Object[] { cadcam.m_root, cadcam.m_root.getLastChild() })));

		File folder = tmp.newFolder("export");
		PseudoButtonPanel export = ClientSession.findAll(cadcam, PseudoButtonPanel.class).stream()
				.filter(p -> ClientSession.findAll(p, JLabel.class).stream()
						.anyMatch(l -> ResImg3D.L_3D_MODEL_EXPORT.equals(l.getText())))
				.findFirst().get();
		choose(() -> export.dispatchEvent(new MouseEvent(export, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				5, 5, 1, false, MouseEvent.BUTTON1)), folder);
		File stl = new File(folder, "Lower jaw.stl");
		waitUntil(() -> stl.length() == 84 + 2 * 50);
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(stl.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(2, bytes.getInt(80));
		// the second triangle's second corner
		assertEquals(4f, bytes.getFloat(84 + 50 + 24), 1e-6);
		assertEquals(3f, bytes.getFloat(84 + 50 + 28), 1e-6);
		assertEquals(1f, bytes.getFloat(84 + 50 + 32), 1e-6);
	}

	/** The cloud export of a scan writes the scan's STL; sending STLs only leaves the case out, as the module's cloud button asks. */
	@Test
	public void theCloudExportWritesTheGivenScansAsSTL() throws Exception {
		Point3f[] mesh = { new Point3f(0, 0, 0), new Point3f(4, 0, 0), new Point3f(0, 3, 1) };
		ImageInfo info = new ImageInfo();
		info.setImageType(8);
		info.setImageSubType(111);
		int scanId = proxy.insertImage(patient, null, new CImage(info, null), ProFaceImageWriter.getImageAsByteArray(new ImportModel(3, 0, 0, "",
				0, 0, null, mesh, null, new boolean[1], new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), null, null)), 0, false).getImageID();
		ImageInfo caseInfo = new ImageInfo();
		caseInfo.setImageType(9);
		caseInfo.setImageSubType(130);
		CImage kase = proxy.insertImage(patient, null, new CImage(caseInfo, null), new byte[1], 0, false);
		File folder = tmp.newFolder("cloud");
		choose(() -> cadcam.m_3DModule.onCloudExport(true, kase, java.util.Arrays.asList(scanId)), folder);
		File stl = new File(folder, "stl_" + scanId + ".stl");
		waitUntil(() -> stl.length() == 84 + 50);
		assertEquals(84 + 50, stl.length());
		assertEquals(1, folder.list().length);
	}
}
