package torrotor.surfacescan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static torrotor.panoramic.PanoramicUITest.onEdt;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.media.j3d.Group;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import belsatec.uikit.RxDialog;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.SurfaceParams;
import torrotor.module.Img3DModule;
import torrotor.panoramic.PanoramicUITest;
import torrotor.ui.ExportSurfaceScanDlg;

/** The surface-scan view of the 3D module in the viewer, with two STL scans of one bumpy surface. The trim runs first, on the view as opened. */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class SurfaceScanUITest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static Timeout timeout = Timeout.seconds(150);

	static Img3DModule module;
	static SurfaceScanUI ui;
	static CImage before, after;

	static final int N = 48;

	/** A wavy 12 x 12 mm surface on a 0.25 mm grid, moved by (dx, dy, dz), stored as an imported model (three corners a triangle). */
	static byte[] model(double dx, double dy, double dz) {
		Point3d[] mesh = new Point3d[6 * N * N];
		int m = 0;
		for (int i = 0; i < N; i++)
			for (int j = 0; j < N; j++)
				for (int k : new int[] { 0, 1, 3, 0, 3, 2 }) {
					double x = (i + k % 2) * 0.25, y = (j + k / 2) * 0.25;
					mesh[m++] = new Point3d(x + dx, y + dy, 1.5 * Math.sin(0.8 * x) + 1.5 * Math.cos(0.6 * y) + 0.05 * x * y + dz);
				}
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ProFaceImageWriter.writeToStream(out, image, image, 0, 0, mesh, null, new byte[(2 * N * N + 7) / 8], 0, 0, 0, 0, 0, 0,
				0, 0, "", 0, 0, 0, 0, 0, 0);
		return out.toByteArray();
	}

	static CImage scan(int id, byte[] bytes) {
		ImageInfo info = new ImageInfo();
		info.setImageID(id);
		info.setImageType(8);
		info.setImageSubType(111);
		CImage cimage = new CImage(info, null);
		cimage.setSurfaceScanImage(bytes);
		return cimage;
	}

	@BeforeClass
	public static void open() throws Exception {
		module = PanoramicUITest.openArchVolume(tmp.getRoot(), "S");
		ui = module.m_SurfaceScanUI;
		before = scan(901, model(0, 0, 0));
		after = scan(902, model(0, 0, 0));
		showScans();
	}

	static void showScans() throws Exception {
		onEdt(() -> {
			ui.setCImage(before);
			// the same surface, shown moved by (0.6, -0.4, 0.3) mm
			SurfaceParams moved = new SurfaceParams();
			moved.setX(0.6);
			moved.setY(-0.4);
			moved.setZ(0.3);
			ui.addCImage(after, moved, true, null);
		});
	}

	@AfterClass
	public static void close() {
		PanoramicUITest.close();
	}

	static void group() throws Exception {
		onEdt(() -> {
			ui.setCImagesForAfterAndBeforeGroup(before, after);
			ui.addToGroup(Color.BLUE, SurfaceScanUI.FITGroup.B, true, null);
			ui.addToGroup(Color.GREEN, SurfaceScanUI.FITGroup.A, true, null);
		});
	}

	/** The deviation map's distance from a node of the "after" scan to the "before" scan, as the map button computes it. */
	static double deviation() throws Exception {
		AbstractButton map = (AbstractButton) PanoramicUITest.field(ui, SurfaceScanUI.class, "m_DeviationButton");
		double[] d = new double[1];
		PanoramicUITest.answerMessages(() -> {
			try {
				onEdt(() -> map.doClick());
				Point3d node = new Point3d(((ImportModel) ui.getM_GroupA().getUserData()).getNodes()[100]);
				ui.getM_GroupA().getMatrix().transform(node);
				d[0] = ((SurfaceDeviationCalculatorF) PanoramicUITest.field(ui, SurfaceScanUI.class, "m_SdcF")).findClosestDistance(node);
				onEdt(() -> map.doClick());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return d[0];
	}

	/** The deviation map's panel shows its mode buttons, and the before-after button turns its scale to run both sides of nought. */
	@Test
	public void theDeviationMapPanelSwitchesToTheBeforeAfterScale() throws Exception {
		group();
		AbstractButton map = (AbstractButton) PanoramicUITest.field(ui, SurfaceScanUI.class, "m_DeviationButton");
		String[] scale = new String[2];
		PanoramicUITest.answerMessages(() -> {
			try {
				onEdt(() -> map.doClick());
				Object panel = PanoramicUITest.field(ui, SurfaceScanUI.class, "m_AdjustmentPanel");
				AbstractButton beforeAfter = (AbstractButton) PanoramicUITest.field(panel, DeviationMapAdjustmentPanel.class, "m_BeforeAfterButton");
				JLabel min = (JLabel) PanoramicUITest.field(panel, DeviationMapAdjustmentPanel.class, "m_ValueLabelMin");
				onEdt(() -> {
					scale[0] = String.valueOf(beforeAfter.isShowing());
					beforeAfter.doClick();
					scale[1] = min.getText();
				});
				onEdt(() -> map.doClick());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("true", scale[0]);
		assertEquals("-5.0 mm", scale[1]);
	}

	/** The fit moves the "after" scan onto the "before" scan, and the deviation map between them goes from the offset to nought. */
	@Test
	public void icpRegistersTheAfterScanOntoTheBeforeScan() throws Exception {
		group();
		assertTrue(deviation() > 0.2);
		group();
		double[] mse = new double[1];
		PanoramicUITest.answerMessages(() -> mse[0] = ui.onFitAfterToBefore(false));

		assertTrue("mse " + mse[0], mse[0] >= 0 && mse[0] < 0.01);
		// the after scan is moved back onto the before scan
		Matrix4d moved = ui.getM_GroupA().getMatrix(), fixed = ui.getM_GroupB().getMatrix();
		assertEquals(fixed.m03, moved.m03, 0.01);
		assertEquals(fixed.m13, moved.m13, 0.01);
		assertEquals(fixed.m23, moved.m23, 0.01);
		assertEquals(0, deviation(), 0.01);
	}

	/** The module's export button and its dialog write each shown scan as a binary STL; the .pro export reads back as the model. */
	@Test
	public void visibleScansAreExportedAsStlAndPro() throws Exception {
		File folder = tmp.newFolder("export");
		AbstractButton export = (AbstractButton) PanoramicUITest.field(module, Img3DModule.class, "m_ButtonExportSurfaceScan");
		SwingUtilities.invokeLater(() -> export.doClick());
		ExportSurfaceScanDlg shown = belsatec.client.ClientSession.shownWindow(ExportSurfaceScanDlg.class);
		onEdt(() -> {
			try {
				((JTextField) PanoramicUITest.field(shown, ExportSurfaceScanDlg.class, "m_FolderField")).setText(folder.getPath());
				((JTextField) PanoramicUITest.field(shown, ExportSurfaceScanDlg.class, "m_NameField")).setText("scan");
				((AbstractButton[]) PanoramicUITest.field(shown, ExportSurfaceScanDlg.class, "m_ExportTypeButtons"))[ExportSurfaceScanDlg.TYPE_STL].doClick();
				((AbstractButton) PanoramicUITest.field(shown, RxDialog.class, "m_ButtonOK")).doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		onEdt(() -> { });

		for (String name : new String[] { "scan_1.stl", "scan_2.stl" }) {
			ByteBuffer stl = ByteBuffer.wrap(Files.readAllBytes(new File(folder, name).toPath())).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(2 * N * N, stl.getInt(80));
			assertEquals(84 + 50 * 2 * N * N, stl.capacity());
		}
		String[] pro = new String[1];
		onEdt(() -> pro[0] = ui.exportAllVisibleSurfaceScans(folder.getPath(), "scan", ExportSurfaceScanDlg.TYPE_PROFACE, false, false).get(0));
		assertEquals(2 * N * N, new ProFaceImageReader(new File(pro[0])).getImportModel().getDisabledTriangleArray().length);
	}

	/** Erasing with a point given twice takes it out of the selection and keeps the rest; erasing the rest leaves no selection shape. */
	@Test
	public void aPointErasedTwiceLeavesTheRestOfTheSelection() {
		ImportModel model = new ProFaceImageReader(model(0, 0, 0)).getImportModel();
		model.setPointsInSelection(new int[] { 4, 5, 6 }, false);
		model.setPointsInSelection(new int[] { 5, 5 }, true);
		assertArrayEquals(new int[] { 4, 6 }, model.getIndicesInSelection());
		model.setPointsInSelection(new int[] { 4, 6 }, true);
		assertNull(model.getSelectionShape3D(Color.GREEN));
	}

	/** A triangle whose top corner lies above the view is filled where it is in the view. */
	@Test
	public void aTriangleReachingAboveTheViewIsFilled() {
		int[] marks = new int[20 * 20];
		assertTrue(new TriangleRasterizer(20, 20).markTriangle(marks, 7, 10, -10, 0, 15, 19, 15, null, true));
		assertEquals(7, marks[5 * 20 + 10]);
	}

	/** Selects the first shown scan alone and gives its model. */
	static ImportModel selectScan() throws Exception {
		LinkedList<ControllableShape3D> shapes = new LinkedList<>();
		ControllableShape3D.recurseAllControlledShapes((Group) PanoramicUITest.field(ui, SurfaceScanUI.class, "m_Scene"), shapes, false);
		ControllableShape3D scan = shapes.stream().filter(c -> c.getUserData() instanceof ImportModel).findFirst().get();
		onEdt(() -> shapes.forEach(c -> c.setSelected(c == scan)));
		return (ImportModel) scan.getUserData();
	}

	/** A path clicked round the left half of the view and the trim button hide the triangles of the selected scan inside it, and only those. */
	@Test
	public void aDrawnPathTrimsWhatItEnclosesFromTheSelectedScan() throws Exception {
		PMCanvas3D canvas = (PMCanvas3D) PanoramicUITest.field(ui, SurfaceScanUI.class, "m_Canvas");
		ImportModel model = selectScan();
		AbstractButton roi = (AbstractButton) PanoramicUITest.field(ui, SurfaceScanUI.class, "m_ROIButton");
		onEdt(() -> roi.doClick());
		// the scans are shown in the middle of the view; a right click closes the path
		int w = canvas.getWidth() / 2, h = canvas.getHeight() - 1;
		int[][] path = { { 1, 1, 1 }, { w, 1, 1 }, { w, h, 1 }, { 1, h, 3 } };
		for (int[] p : path)
			onEdt(() -> canvas.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, p[0], p[1], 1, false, p[2])));
		PanoramicUITest.answerMessages(() -> {
			try {
				onEdt(() -> ui.onTrim());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		onEdt(() -> roi.doClick());

		int hidden = 0;
		boolean[] disabled = model.getDisabledTriangleArray();
		for (boolean d : disabled)
			if (d)
				hidden++;
		assertTrue(hidden > disabled.length / 10 && hidden < disabled.length * 9 / 10);
		// the other tests take the whole scans
		showScans();
	}

	/** Drags the brush along the middle row of the view from x0 to x1, a frame painted at each step, and lets go. */
	static void stroke(PMCanvas3D canvas, int x0, int x1) throws Exception {
		for (int x = x0; x <= x1; x += 8) {
			int at = x, n = canvas.m_PBPoints.size();
			onEdt(() -> canvas.mouseDragged(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, at, canvas.getHeight() / 2, 0, false, 1)));
			for (int i = 0; i < 100 && canvas.m_PBPoints.size() == n; i++)
				Thread.sleep(10);
		}
		onEdt(() -> canvas.mouseReleased(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, x1, canvas.getHeight() / 2, 1, false, 1)));
	}

	/** The before-group brush paints a band of the selected scan into its selection, the eraser takes part of it out again, and the trim brush hides the triangles it paints over, and only those. */
	@Test
	public void aPaintbrushPaintsErasesAndTrimsABandOfTheScan() throws Exception {
		PMCanvas3D canvas = (PMCanvas3D) PanoramicUITest.field(ui, SurfaceScanUI.class, "m_Canvas");
		ImportModel model = selectScan();
		// the scan fills about a third of the view once the camera is wheeled in from 400 to 40 mm
		int c = canvas.getWidth() / 2;
		onEdt(() -> canvas.mouseWheelMoved(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, MouseEvent.CTRL_DOWN_MASK, c, c, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -24)));
		AbstractButton paint = (AbstractButton) PanoramicUITest.field(ui, SurfaceScanUI.class, "m_BeforePaintbrush");
		AbstractButton erase = (AbstractButton) PanoramicUITest.field(ui, SurfaceScanUI.class, "m_EraserPaintbrush");
		AbstractButton trim = (AbstractButton) PanoramicUITest.field(ui, SurfaceScanUI.class, "m_TrimPaintbrush");
		onEdt(() -> paint.doClick());
		stroke(canvas, c - 200, c + 200);
		int painted = model.getIndicesInSelection().length;
		onEdt(() -> erase.doClick());
		stroke(canvas, c + 20, c + 200);
		int left = model.getIndicesInSelection().length;
		assertTrue(painted + " painted, " + left + " left", left > painted / 4 && left < painted * 3 / 4);

		onEdt(() -> trim.doClick());
		stroke(canvas, c - 200, c + 200);
		onEdt(() -> trim.doClick());
		int hidden = 0;
		for (boolean d : model.getDisabledTriangleArray())
			if (d)
				hidden++;
		assertTrue("hidden " + hidden, hidden > 2 * N && hidden < N * N);
		showScans();
	}

	/** In the rectangle ROI mode a drag in the view spans the ROI from the press point to the mouse. */
	@Test
	public void aDragInRectangleModeSpansTheROI() throws Exception {
		PMCanvas3D canvas = (PMCanvas3D) PanoramicUITest.field(ui, SurfaceScanUI.class, "m_Canvas");
		PMCanvas3D.GUIMode mode = canvas.getGUIMode();
		onEdt(() -> {
			canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
			canvas.setROIType(PMCanvas3D.ROIType.RECTANGLE);
			canvas.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 30, 1, false, 1));
			canvas.mouseDragged(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 120, 80, 0, false, 1));
		});
		assertEquals(new java.awt.geom.Rectangle2D.Double(20, 30, 100, 50), canvas.getROI());
		onEdt(() -> {
			canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
			canvas.setGUIMode(mode);
		});
	}

	/** In the measuring mode two clicks on the shown scan measure between the two surface points they pick. */
	@Test
	public void aDistanceIsMeasuredOnTheSurface() throws Exception {
		PMCanvas3D canvas = (PMCanvas3D) PanoramicUITest.field(ui, SurfaceScanUI.class, "m_Canvas");
		AbstractButton measure = (AbstractButton) PanoramicUITest.field(ui, SurfaceScanUI.class, "m_MeasureButton");
		onEdt(() -> measure.doClick());
		int x = canvas.getWidth() / 2, y = canvas.getHeight() / 2;
		// until the canvas has been laid out on its screen, every pixel picks along the same ray
		com.sun.j3d.utils.pickfast.PickCanvas pick = (com.sun.j3d.utils.pickfast.PickCanvas) PanoramicUITest.field(canvas, PMCanvas3D.class, "m_PickCanvas");
		for (int i = 0; i < 100; i++, Thread.sleep(50)) {
			Point3d[] hit = new Point3d[2];
			for (int k = 0; k < 2; k++) {
				pick.setShapeLocation(x - 4 + 8 * k, y);
				javax.media.j3d.PickInfo[] infos = pick.pickAllSorted();
				hit[k] = infos == null ? null : infos[0].getClosestIntersectionPoint();
			}
			if (hit[0] != null && hit[1] != null && !hit[0].equals(hit[1]))
				break;
		}
		for (int dx : new int[] { -4, 4 })
			onEdt(() -> canvas.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, x + dx, y, 1, false, 1)));
		onEdt(() -> measure.doClick());

		// the picked points lie on a shown scan's surface (a node every 0.25 mm), a few mm apart
		ControllableShape3D current = canvas.getCurrentCS();
		java.util.List<sellemex.typesg.AnnotationVertex> ends = ((SurfaceModel) current.getUserData()).getMeasurements().getFirst().getVertices();
		assertEquals(2, ends.size());
		LinkedList<ControllableShape3D> shapes = new LinkedList<>();
		ControllableShape3D.recurseAllControlledShapes((Group) PanoramicUITest.field(ui, SurfaceScanUI.class, "m_Scene"), shapes, false);
		Point3d[] p = new Point3d[2];
		for (int i = 0; i < 2; i++) {
			p[i] = new Point3d(ends.get(i).getX() / 1000.0, ends.get(i).getY() / 1000.0, ends.get(i).getZ() / 1000.0);
			javax.media.j3d.Transform3D t = new javax.media.j3d.Transform3D();
			current.getTransform(t);
			t.transform(p[i]);
			double nearest = Double.MAX_VALUE;
			for (ControllableShape3D shape : shapes)
				if (shape.getUserData() instanceof ImportModel) {
					shape.getTransform(t);
					t.mul(shape.m_TfxOffset);
					for (javax.vecmath.Point3f node : ((ImportModel) shape.getUserData()).getNodes()) {
						Point3d n = new Point3d(node);
						t.transform(n);
						nearest = Math.min(nearest, p[i].distance(n));
					}
				}
			assertTrue("off the surface by " + nearest, nearest < 0.3);
		}
		assertTrue(p[0] + " to " + p[1], p[0].distance(p[1]) > 1 && p[0].distance(p[1]) < 12);
	}
}
