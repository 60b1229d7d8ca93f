package torrotor.panoramic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static torrotor.panoramic.PanoramicUITest.controller;
import static torrotor.panoramic.PanoramicUITest.editorButton;
import static torrotor.panoramic.PanoramicUITest.field;
import static torrotor.panoramic.PanoramicUITest.onEdt;
import static torrotor.panoramic.PanoramicUITest.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import belsatec.client.ClientSession;
import belsatec.printing.PFDocument;
import belsatec.printing.PFImage;
import belsatec.printing.PFPage;
import belsatec.printing.PFPrintObject;
import belsatec.printing.PFPrintPreview;
import belsatec.uikit.RxDialog;
import sellemex.tools.CImageContent;
import sellemex.types.CImage;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;
import sellemex.typesg.ImageInfo;
import torrotor.implant.ImplantModel;
import torrotor.implant.PlanController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.ControlledImplant3D;
import torrotor.renderer.CubeRenderer;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;

/** Curve editing and presets, quickshot and print, and the scan lock of the panoramic view, on the arch volume of PanoramicUITest. */
public class PanoramicToolsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static Timeout timeout = Timeout.seconds(200);

	/** The volume comes as a case with an intra-oral scan: its content file names the scan's STL. */
	@BeforeClass
	public static void open() throws Exception {
		// The scan is held in the content as an implant entry whose source file is the STL written
		// below.
		Implant scan = new Implant();
		scan.setName("Upper jaw");
		scan.setModel("Surface scan");
		scan.setSourceFile("arch_1.stl");
		scan.setStatus(1);
		CImageContent content = new CImageContent();
		HashMap<Implant, Abutment> implants = new HashMap<Implant, Abutment>();
		// A scan has no abutment.
		implants.put(scan, null);
		content.setImplants(implants);
		// Closing the encoder finishes the XML; arch.xml sits beside the STL in the folder the
		// volume opens from.
		try (XMLEncoder xml = new XMLEncoder(new FileOutputStream(new File(tmp.getRoot(), "arch.xml")))) {
			xml.writeObject(content);
		}
		// a binary STL of one triangle (mm) over the front teeth
		ByteBuffer stl = ByteBuffer.allocate(134).order(ByteOrder.LITTLE_ENDIAN);
		stl.position(80);
		stl.putInt(1);
		// The normal (0,0,1), then three corners at a height of 40.
		for (float f : new float[] { 0, 0, 1, 30, 25, 40, 45, 25, 40, 38, 35, 40 })
			stl.putFloat(f);
		Files.write(new File(tmp.getRoot(), "arch_1.stl").toPath(), stl.array());
		// Set on PanoramicUITest, whose helpers this class uses.
		PanoramicUITest.module = PanoramicUITest.openArchVolume(tmp.getRoot(), "P");
	}

	@AfterClass
	public static void close() {
		PanoramicUITest.close();
	}

	/** A mouse event at the given slice point on a slice panel, as its mouse listener hands it on. */
	static void mouse(AbstractSlicePanel panel, int id, int x, int y) throws Exception {
		onEdt(() -> {
			try {
				double scale = (Double) field(panel, AbstractSlicePanel.class, "m_ScaleFactor");
				int xo = ((Number) field(panel, AbstractSlicePanel.class, "m_Xoffset")).intValue();
				int yo = ((Number) field(panel, AbstractSlicePanel.class, "m_Yoffset")).intValue();
				// Slice point to panel pixel: the offset plus the voxel's centre times the scale.
				// At scale 2 and offset 10, x 3 gives 17.
				UserActionAdapter e = new UserActionAdapter(new MouseEvent(panel, id, 0, MouseEvent.BUTTON1_DOWN_MASK,
						(int) (xo + (x + 0.5) * scale), (int) (yo + (y + 0.5) * scale), 1, false, MouseEvent.BUTTON1));
				// The handlers are called directly, as the panel's mouse listener would call them.
				if (id == MouseEvent.MOUSE_PRESSED)
					panel.handleMousePress(e);
				else if (id == MouseEvent.MOUSE_DRAGGED)
					panel.handleMouseDrag(e);
				else
					panel.handleMouseRelease(e);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	/** Drags a control point of the current curve in edit mode from one slice point to another. */
	static void dragPoint(AbstractSlicePanel axial, Point from, Point to) throws Exception {
		mouse(axial, MouseEvent.MOUSE_PRESSED, from.x, from.y);
		// A midway drag, so the point moves in more than one step.
		mouse(axial, MouseEvent.MOUSE_DRAGGED, (from.x + to.x) / 2, (from.y + to.y) / 2);
		mouse(axial, MouseEvent.MOUSE_DRAGGED, to.x, to.y);
		mouse(axial, MouseEvent.MOUSE_RELEASED, to.x, to.y);
	}

	/** A preset picked from the curve list becomes current; moving one of its points makes a new curve, which a second move changes in place. */
	@Test
	public void aPresetIsPickedAndItsPointMovedIntoANewCurve() throws Exception {
		PanActionController controller = controller();
		PanoramaEditor editor = (PanoramaEditor) field(ui(), PanoramicUI.class, "m_PanoramaEditor");
		// the panoramic tools open under their label; the list button shows the curves
		Component label = (Component) field(ui(), PanoramicUI.class, "m_PanLabelPanel");
		// A press on the label opens the panoramic tools.
		onEdt(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		// The fourth button of the editor is the list button.
		AbstractButton list = (AbstractButton) ((LinkedList<?>) field(editor, PanoramaEditor.class, "m_ButtonList")).get(3);
		onEdt(() -> list.doClick());
		JPopupMenu menu = (JPopupMenu) field(editor, PanoramaEditor.class, "m_PanCurveList");
		onEdt(() -> {
			for (Component item : menu.getComponents())
				if (((JMenuItem) item).getText().equals("Standard V"))
					((JMenuItem) item).doClick();
			menu.setVisible(false);
		});
		assertEquals("Standard V", controller.getCurrentPanoramicId());
		// The number of curves before the edit.
		int curves = controller.getPanoramicCurves().size();

		AbstractSlicePanel axial = (AbstractSlicePanel) ((AxialScrollPanel) field(ui(), PanoramicUI.class, "m_PanelAS")).getVisiblePanels()[0];
		AbstractButton edit = editorButton("m_EditButton");
		onEdt(() -> edit.doClick());
		Point p = controller.getPanoramicCtrlPoints().get(2);
		dragPoint(axial, p, new Point(p.x + 4, p.y + 3));
		String moved = controller.getCurrentPanoramicId();
		// Moving a point of a preset adds a new curve and leaves the preset as it was.
		assertEquals(curves + 1, controller.getPanoramicCurves().size());
		assertEquals(new Point(p.x + 4, p.y + 3), controller.getPanoramicCtrlPoints().get(2));

		dragPoint(axial, new Point(p.x + 4, p.y + 3), new Point(p.x + 6, p.y + 5));
		onEdt(() -> edit.doClick());
		// The second move changed the new curve and made no third one.
		assertEquals(moved, controller.getCurrentPanoramicId());
		assertEquals(curves + 1, controller.getPanoramicCurves().size());
		assertEquals(new Point(p.x + 6, p.y + 5), controller.getPanoramicCtrlPoints().get(2));
	}

	/** The newest image of the volume's patient, with its data. */
	static CImage newestImage() throws Exception {
		ImageInfo query = new ImageInfo();
		query.setPatientID(module().m_CPatient.getPersonID());
		// The highest image ID is taken as the newest.
		ImageInfo newest = module().m_ImagingProxy.getImageInfos(query).stream().max(Comparator.comparingInt(ImageInfo::getImageID)).get();
		return module().m_ImagingProxy.getCImage(newest, true, false);
	}

	static Img3DModule module() {
		return PanoramicUITest.module;
	}

	/** The image shows the shown panoramic: same shape, and a quarter down brighter where the panoramic is bright. */
	static void assertShowsThePanoramic(BufferedImage image) throws Exception {
		BufferedImage shown = PanoramicUITest.panoramic();
		// The same aspect ratio, within 0.05.
		assertEquals((double) shown.getWidth() / shown.getHeight(), (double) image.getWidth() / image.getHeight(), 0.05);
		double[] sum = new double[2], count = new double[2];
		for (int x = 0; x < image.getWidth(); x++) {
			// The panoramic's column at the same share of the width, a quarter down; blue above
			// 128 counts as bright.
			int bright = (shown.getRGB(x * shown.getWidth() / image.getWidth(), shown.getHeight() / 4) & 0xff) > 128 ? 1 : 0;
			sum[bright] += image.getRGB(x, image.getHeight() / 4) & 0xff;
			count[bright]++;
		}
		// Bright columns must average more than 80 above dark ones.
		assertTrue(sum[1] / count[1] > sum[0] / count[0] + 80);
	}

	/**
	 * The quickshot button of the panoramic stores the shown panoramic as a new 2D image of the patient at once; print
	 * (behind its licensed button), with only the panoramic ticked in the dialog, shows it in grey in the print preview.
	 */
	@Test
	public void quickshotStoresAndPrintPreviewsThePanoramic() throws Exception {
		int volume = module().m_VoxelCube.getCImage().getImageID();
		// The newest image before the shot; the shot comes after it.
		int before = newestImage().getImageID();
		PanoramicScrollPanel pan = (PanoramicScrollPanel) field(ui(), PanoramicUI.class, "m_PanelPS");
		AbstractButton quickshot = (AbstractButton) field(pan, PanoramicScrollPanel.class, "m_QuickshotButton");
		onEdt(() -> quickshot.doClick());
		// the panoramic flashes inverted (mode 60) as the shot is taken
		boolean flashed = false;
		// The flash is short, so the flag is polled every 10 ms for up to 1 s.
		for (int i = 0; i < 100 && !flashed; i++, Thread.sleep(10))
			flashed = (Boolean) field(pan.getVisiblePanels()[0], AbstractSlicePanel.class, "m_Quickshot");
		assertTrue(flashed);
		// Waits up to 10 s for an image newer than the one before the shot.
		for (int i = 0; i < 100 && newestImage().getImageID() == before; i++)
			Thread.sleep(100);
		CImage shot = newestImage();
		assertEquals(2, shot.getImageInfo().getImageSubType());
		assertEquals(6, shot.getIntAttrib(190));
		// Attribute 8 holds the ID of the volume the shot was taken from.
		assertEquals(volume, shot.getIntAttrib(8));
		assertShowsThePanoramic(shot.getTransferImage().getAsBufferedImage());

		// invokeLater, because the dialog this opens is modal and would block an onEdt call.
		SwingUtilities.invokeLater(() -> module().m_CurrentUI.onSave2D(module().getImagingServices(), true, false, true));
		ViewSaveDlg dlg = ClientSession.shownWindow(ViewSaveDlg.class);
		onEdt(() -> {
			try {
				// Only the panoramic group is ticked.
				for (JCheckBox group : (List<JCheckBox>) field(dlg, ViewSaveDlg.class, "m_GroupCBs"))
					group.setSelected(group.getText().equals(ResImg3D.L_PANORAMIC));
				((AbstractButton) field(dlg, RxDialog.class, "m_ButtonOK")).doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		PFPrintPreview preview = ClientSession.shownWindow(PFPrintPreview.class);
		PFPage page = ((PFDocument) field(preview, PFPrintPreview.class, "document")).getPage(0);
		Object printed = ((List<?>) field(field(page, PFPage.class, "body"), PFPrintObject.class, "children")).stream()
				.filter(o -> o instanceof PFImage).findFirst().get();
		BufferedImage image = (BufferedImage) field(printed, PFImage.class, "image");
		// The preview is closed before the checks, so a failing check leaves no window open.
		onEdt(() -> preview.dispose());
		// One colour component means a grey image.
		assertEquals(1, image.getColorModel().getNumComponents());
		assertShowsThePanoramic(image);
	}

	/** The scan starts locked to the volume; the lock button frees it for moving in 3D and locks it again, kept in local setting 505. */
	@Test
	public void theLockButtonLocksTheScanToTheVolume() throws Exception {
		// The scan's shape in 3D, found by the scan's ID.
		ImplantModel scan = ((PlanController) field(module(), Img3DModule.class, "m_PlanController")).getLastSTLImplant();
		ControlledImplant3D shape = (ControlledImplant3D) ((CubeRenderer) field(module(), Img3DModule.class, "m_CubeRenderer")).getControlledShapes().stream()
				.filter(s -> s instanceof ControlledImplant3D && ((ControlledImplant3D) s).getImplantID() == scan.getId()).findFirst().get();
		AbstractButton lock = (AbstractButton) field(ui(), AbstractUI.class, "m_LockIOSButton");
		assertTrue(lock.isSelected());
		assertFalse(scan.isSelectable() || shape.isSelectable());

		onEdt(() -> lock.doClick());
		assertTrue(scan.isSelectable() && shape.isSelectable());
		// Setting 505 holds 0 when unlocked and 1 when locked; -1 would show that it is unset.
		assertEquals(0, module().m_CLocalSettings.getIntVal(505, -1));
		onEdt(() -> lock.doClick());
		assertFalse(scan.isSelectable() || shape.isSelectable());
		assertEquals(1, module().m_CLocalSettings.getIntVal(505, -1));
	}
}
