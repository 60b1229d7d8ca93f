package torrotor.panoramic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import belsatec.uikit.RenderInit;
import sellemex.iclient.I3DImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import telravex.ui.RxViewer;
import telravex.ui.RxViewerTest;
import torrotor.module.Img3DModule;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;

/** The panoramic view of the 3D module, run in the standalone viewer on a volume holding a bright arch. */
public class PanoramicUITest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static Timeout timeout = Timeout.seconds(150);

	static final int N = 64;
	static RxViewer viewer;
	static Img3DModule module;

	/** Inside the arch: a half ring of radius 20 voxels about (32, 44), 6 voxels wide, in every slice. */
	static boolean inArch(int x, int y) {
		double r = Math.hypot(x - 32, y - 44);
		return y <= 44 && Math.abs(r - 20) < 3;
	}

	/** Opens the viewer on a N-voxel cube of 1.2 mm voxels, teeth in the arch and soft tissue elsewhere. */
	public static Img3DModule openArchVolume(File folder, String view) throws Exception {
		short[][] data = new short[N][N * N];
		for (int z = 0; z < N; z++)
			for (int i = 0; i < N * N; i++)
				data[z][i] = (short) (inArch(i % N, i / N) ? 3800 : 200);
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setPixelSize(1200);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(new RawImage(N, N, N, data, null));
		Person person = new Person();
		person.setLastName("Arch");
		valroro.service.DcmImage.saveImage("TEST", new CPatient(person, null), new CDecodedImage(cimage), true, true,
				null, new File(folder, "arch.dcm").getPath(), null, false, false, 1, true, null, null);
		assertTrue(new RenderInit().init(0));
		viewer = RxViewerTest.start(new String[] { "searchfolder=" + folder.getPath() });
		Img3DModule m = (Img3DModule) viewer.getServiceProvider(I3DImagingServices.class);
		for (int i = 0; i < 200 && m.m_CTImages.isEmpty(); i++)
			Thread.sleep(50);
		onEdt(() -> m.onViewImage());
		onEdt(() -> {
			JTabbedPane tabs = (JTabbedPane) m.m_VoxelCubeUI.getParent();
			for (int i = 0; i < tabs.getTabCount(); i++)
				if (((AbstractUI) tabs.getComponentAt(i)).getUIKey().equals(view))
					tabs.setSelectedIndex(i);
		});
		return m;
	}

	@BeforeClass
	public static void open() throws Exception {
		module = openArchVolume(tmp.getRoot(), "P");
	}

	@AfterClass
	public static void close() {
		viewer.getMainFrame().dispose();
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Runs the job on a thread of its own, closing each message box it opens until it ends. */
	public static void answerMessages(Runnable job) throws Exception {
		Thread worker = new Thread(job);
		worker.start();
		while (worker.isAlive()) {
			worker.join(50);
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isDisplayable()
						&& ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof javax.swing.JOptionPane) {
					javax.swing.JOptionPane pane = (javax.swing.JOptionPane) ((javax.swing.JDialog) w).getContentPane().getComponent(0);
					// a box shown from the job's thread can be hidden before its wait begins: hiding it again ends the wait
					if (!w.isShowing())
						onEdt(() -> w.setVisible(false));
					// a progress monitor's pane has its own cancel option: left open
					else if (pane.getOptions() == null)
						onEdt(() -> pane.setValue(javax.swing.JOptionPane.OK_OPTION));
				}
		}
	}

	/** A left click at the given slice point on a slice panel, as its mouse listener hands it on. */
	public static void click(AbstractSlicePanel panel, int x, int y) throws Exception {
		onEdt(() -> {
			try {
				double scale = (Double) field(panel, AbstractSlicePanel.class, "m_ScaleFactor");
				int xo = ((Number) field(panel, AbstractSlicePanel.class, "m_Xoffset")).intValue();
				int yo = ((Number) field(panel, AbstractSlicePanel.class, "m_Yoffset")).intValue();
				Point p = new Point((int) (xo + (x + 0.5) * scale), (int) (yo + (y + 0.5) * scale));
				UserActionAdapter e = new UserActionAdapter(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0,
						MouseEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
				if (!panel.handleMousePress(e))
					panel.handleModelessPress(e);
				panel.handleMouseRelease(e);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	static PanoramicUI ui() {
		return module.m_PanoramicUI;
	}

	static PanActionController controller() throws Exception {
		return (PanActionController) field(ui(), PanoramicUI.class, "m_Controller");
	}

	static AbstractButton editorButton(String name) throws Exception {
		return (AbstractButton) field(field(ui(), PanoramicUI.class, "m_PanoramaEditor"), PanoramaEditor.class, name);
	}

	/** The shown image of the focus panoramic panel. */
	static BufferedImage panoramic() throws Exception {
		PanoramicScrollPanel pan = (PanoramicScrollPanel) field(ui(), PanoramicUI.class, "m_PanelPS");
		return (BufferedImage) field(pan.getVisiblePanels()[0], AbstractSlicePanel.class, "m_Image");
	}

	/** The panoramic follows the arch: bone grey across its whole length at mid height. */
	static void assertArchAcross(BufferedImage image) {
		for (int x = image.getWidth() / 8; x < image.getWidth() * 7 / 8; x += image.getWidth() / 8)
			assertTrue("x " + x, (image.getRGB(x, image.getHeight() / 2) & 0xff) > 64);
	}

	@Test
	public void aCurveDrawnAlongTheArchShowsItAndIsDeletedAgain() throws Exception {
		PanActionController controller = controller();
		AbstractSlicePanel axial = (AbstractSlicePanel) ((AxialScrollPanel) field(ui(), PanoramicUI.class, "m_PanelAS")).getVisiblePanels()[0];
		int curves = controller.getPanoramicCurves().size();

		AbstractButton draw = editorButton("m_DrawButton");
		onEdt(() -> draw.doClick());
		for (double a = 0; a <= Math.PI + 1e-9; a += Math.PI / 4)
			click(axial, (int) Math.round(32 + 20 * Math.cos(a)), (int) Math.round(44 - 20 * Math.sin(a)));
		onEdt(() -> draw.doClick());

		assertEquals(curves + 1, controller.getPanoramicCurves().size());
		assertEquals(5, controller.getPanoramicCtrlPoints().size());
		assertArchAcross(panoramic());

		// the delete button removes the drawn curve; a preset becomes current again
		onEdt(() -> controller.setCurrentPanoramic(controller.getPanoramicCurves().getLast().getId()));
		AbstractButton delete = (AbstractButton) ((java.util.LinkedList<?>) field(field(ui(), PanoramicUI.class, "m_PanoramaEditor"), PanoramaEditor.class, "m_ButtonList")).get(1);
		onEdt(() -> delete.doClick());
		assertEquals(curves, controller.getPanoramicCurves().size());
	}

	/** A volume whose only stored curve is a drawn one opens on it, as a curve of the user's own, and keeps it on delete as its last. */
	@Test
	public void aVolumeWithOneStoredDrawnCurveOpensOnItAndKeepsIt() throws Exception {
		PanActionController controller = controller();
		LinkedList<PanoramicCurve> curves = new LinkedList<PanoramicCurve>(controller.getPanoramicCurves());
		PanoramicCurve drawn = new PanoramicCurve("Drawn", false, 1.2);
		drawn.setThickness(1.0);
		drawn.createPanoramicCurve(controller.getPanoramicCtrlPoints());
		module.m_ImageController.setPanoramicCurves(new LinkedList<PanoramicCurve>(List.of(drawn)));
		try {
			onEdt(() -> controller.resetData());
			assertEquals(1, controller.getPanoramicCurves().size());
			assertEquals("Drawn", controller.getCurrentPanoramicId());
			assertFalse(controller.m_SliceController.standardCurve());
			onEdt(() -> controller.deleteCurrentPanoramic());
			assertEquals("Drawn", controller.getCurrentPanoramicId());
		} finally {
			module.m_ImageController.setPanoramicCurves(curves);
			onEdt(() -> controller.resetData());
		}
	}

	/** The autofit button fits a curve to the bone of a projection: its control points lie on the arch. */
	@Test
	public void autofitFindsTheArch() throws Exception {
		PanActionController controller = controller();
		int curves = controller.getPanoramicCurves().size();
		AbstractButton autofit = editorButton("m_PanoramicAutofitButton");
		onEdt(() -> autofit.doClick());

		assertEquals(curves + 1, controller.getPanoramicCurves().size());
		assertTrue(controller.getCurrentPanoramicId().startsWith("Autofit_"));
		// within the arch's ends the curve keeps to the teeth
		int onArch = 0;
		for (Point p : controller.getPanoramicCtrlPoints())
			if (p.y <= 44) {
				assertEquals(p.toString(), 20, Math.hypot(p.x - 32, p.y - 44), 4);
				onArch++;
			}
		assertTrue(onArch >= 4);
	}

	/** Autofocus takes each pixel from its sharpest layer around the curve: the arch stays in the image. */
	@Test
	public void autofocusBuildsItsSurfaceAndImage() throws Exception {
		PanActionController controller = controller();
		AbstractButton autofocus = editorButton("m_PanoramicAutofocusButton");
		onEdt(() -> autofocus.doClick());

		assertTrue(controller.getPanoramicAutofocus());
		assertTrue(controller.getPanoramicAutofocusCurve() != null);
		assertArchAcross(panoramic());
		onEdt(() -> autofocus.doClick());
	}

	/** A rectangle drawn with two clicks on the axial slice gets the HU statistics of what it covers. */
	@Test
	public void aRectangleOnTheArchGetsItsStatistics() throws Exception {
		AbstractSlicePanel axial = (AbstractSlicePanel) ((AxialScrollPanel) field(ui(), PanoramicUI.class, "m_PanelAS")).getVisiblePanels()[0];
		ROI2D[] rois = new ROI2D[2];
		int[][] corners = { { 29, 22, 35, 26 }, { 26, 34, 38, 40 } };
		for (int r = 0; r < 2; r++) {
			onEdt(() -> ui().onMeasureMode(true, 6));
			click(axial, corners[r][0], corners[r][1]);
			click(axial, corners[r][2], corners[r][3]);
			rois[r] = (ROI2D) field(axial, AbstractSlicePanel.class, "m_Current2DROI");
			onEdt(() -> ui().onMeasureMode(false, 6));
		}
		// the first lies on the teeth of the arch, the second inside it on soft tissue
		assertEquals(6, rois[0].getWidth(), 1);
		assertTrue(rois[0].getMin() > rois[1].getMax());
		assertTrue(rois[0].getMean() > rois[1].getMean() + 3000);
	}

	/** A large rectangle over the arch and the soft tissue around it gets the deviation of its two values. */
	@Test
	public void aLargeRectangleGetsTheDeviationOfTeethAndSoftTissue() throws Exception {
		AbstractSlicePanel axial = (AbstractSlicePanel) ((AxialScrollPanel) field(ui(), PanoramicUI.class, "m_PanelAS")).getVisiblePanels()[0];
		onEdt(() -> ui().onMeasureMode(true, 6));
		click(axial, 4, 4);
		click(axial, 60, 60);
		ROI2D roi = (ROI2D) field(axial, AbstractSlicePanel.class, "m_Current2DROI");
		onEdt(() -> ui().onMeasureMode(false, 6));
		// each voxel is teeth (2800 HU) or soft tissue (-800 HU), so the mean gives the share p of teeth
		double p = (roi.getMean() + 800) / 3600;
		double n = Math.ceil(roi.getWidth()) * Math.ceil(roi.getHeight());
		assertTrue(n > 2500 && p > 0.05 && p < 0.5);
		assertEquals(3600 * Math.sqrt(p * (1 - p) * n / (n - 1)), roi.getStd(), 1);
	}
}
