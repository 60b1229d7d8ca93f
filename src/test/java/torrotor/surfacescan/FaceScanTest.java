/*
 * Stores a generated face scan for the arch volume's patient, opens it in the surface-scan view
 * and drives that view through its sliders, reset button, scan-picking dialog, OBJ export and
 * saving as a new image. The class setup builds the viewer once, and all tests share module, ui
 * and face. Tests run in name order, so the scan picked in aScanIsPickedFromTheThumbnailTable is
 * already an extra shape in the scene when the later tests run. Dialogs are opened with
 * invokeLater and found with ClientSession.shownWindow; the other steps run and wait on the event
 * thread.
 */
package torrotor.surfacescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static torrotor.panoramic.PanoramicUITest.field;
import static torrotor.panoramic.PanoramicUITest.onEdt;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.media.j3d.Group;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JSlider;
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

import belsatec.client.ClientSession;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import torrotor.module.Img3DModule;
import torrotor.panoramic.PanoramicUITest;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.ExportSurfaceScanDlg;

/** A face scan (a textured dome on a 32 x 32 grid, 5 mm apart) stored for the arch volume's patient and opened in the surface-scan view of the viewer's 3D module. */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class FaceScanTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static Timeout timeout = Timeout.seconds(150);

	/**
	 * With W points per side the mesh has 32 x 32 = 1024 points and 31 x 31 = 961 cells, the
	 * counts the OBJ test checks.
	 */
	static final int W = 32;
	static Img3DModule module;
	static SurfaceScanUI ui;
	static CImage face;

	/** A .pro face scan: a dome of radius 120 mm, a skin-coloured texture with a fine check, and a green thumbnail. */
	static byte[] faceScan() {
		Point3d[] mesh = new Point3d[W * W];
		for (int i = 0; i < W * W; i++) {
			// Points lie 5 mm apart, from -80 to 75 mm on each axis, and z puts them on a sphere
			// of radius 120 (14400 = 120 squared): the corner (-80, -80) gets sqrt(14400 - 12800)
			// = 40.
			int x = 5 * (i % W - W / 2), y = 5 * (i / W - W / 2);
			mesh[i] = new Point3d(x, y, Math.sqrt(14400 - x * x - y * y));
		}
		BufferedImage texture = new BufferedImage(64, 64, BufferedImage.TYPE_3BYTE_BGR);
		// Neighbouring pixels alternate colour, so the blue channel steps between 0x64 and 0x3c:
		// the fine check that the softness slider is expected to smooth.
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				texture.setRGB(x, y, (x + y) % 2 == 0 ? 0xb48264 : 0x8c5a3c);
		BufferedImage thumb = new BufferedImage(40, 30, BufferedImage.TYPE_3BYTE_BGR);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				thumb.setRGB(x, y, 0x00c000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The zero array holds 2 x 31 x 31 = 1922 bits rounded up to 241 bytes, the same 2 (W - 1)
		// squared count as the faces the export test expects.
		ProFaceImageWriter.writeToStream(out, texture, thumb, W, W, mesh, null, new byte[((W - 1) * (W - 1) * 2 + 7) / 8], 0, 0, 0,
				0, 0, 0, 0, 0, "", 0, 0, 0, 0, 0, 0);
		return out.toByteArray();
	}

	/** Stores the scan as the capture does (insert, then its thumbnail) and opens it from the module's image list. */
	@BeforeClass
	public static void open() throws Exception {
		module = PanoramicUITest.openArchVolume(tmp.getRoot(), "S");
		ui = module.m_SurfaceScanUI;
		ImageInfo info = new ImageInfo();
		info.setPatientID(module.m_CPatient.getPersonID());
		info.setImageType(8);
		info.setImageSubType(100);
		info.setImageFormat("pro");
		CImage cimage = new CImage(info, null);
		cimage.setSurfaceScanImage(faceScan());
		onEdt(() -> {
			face = module.insertImage(cimage);
			// The thumbnail is read back from the inserted image's stored bytes before the image
			// list is refreshed and the new image is selected by its ID.
			module.updateProFaceThumbnail(face, new ProFaceImageReader(face.getSurfaceScanImage()).getProFaceImage().getThumbnail());
			module.updateImageList(false);
			module.setSelectedWithImage(face.getImageID());
		});
	}

	@AfterClass
	public static void close() {
		PanoramicUITest.close();
	}

	static List<ControllableShape3D> shapes() throws Exception {
		LinkedList<ControllableShape3D> shapes = new LinkedList<>();
		// Collects every controlled shape under the UI's scene group; the tests read each one's
		// user data as a SurfaceModel and tell them apart by image ID.
		ControllableShape3D.recurseAllControlledShapes((Group) field(ui, SurfaceScanUI.class, "m_Scene"), shapes, false);
		return shapes;
	}

	static ControllableShape3D shown() throws Exception {
		return shapes().stream().filter(c -> ((SurfaceModel) c.getUserData()).m_ImageID == face.getImageID()).findFirst().get();
	}

	static AbstractButton button(String tip) {
		return ClientSession.findAll(ui, AbstractButton.class).stream().filter(b -> tip.equals(b.getToolTipText())).findFirst().get();
	}

	/** The brightness, contrast and softness sliders change the shown face texture; the reset button puts a moved face back. */
	@Test
	public void theSlidersAdjustTheTextureAndTheResetButtonPutsTheFaceBack() throws Exception {
		ControllableShape3D cs = shown();
		List<ControllableShape3D> all = shapes();
		// Only the face's shape is selected, so the sliders and the reset button act on it alone.
		onEdt(() -> all.forEach(c -> c.setSelected(c == cs)));
		BufferedImage texture = ((SurfaceModel) cs.getUserData()).getTexture();
		// The texture is read in place before and after each change, so the checks rely on the
		// sliders rewriting this same image; check is the blue gap between two neighbouring check
		// pixels.
		int before = texture.getRGB(10, 10) & 0xff, check = Math.abs((texture.getRGB(10, 10) & 0xff) - (texture.getRGB(11, 10) & 0xff));
		JSlider brightness = (JSlider) field(ui, AbstractUI.class, "m_LevelSlider"), contrast = (JSlider) field(ui, AbstractUI.class, "m_WindowSlider"),
				softness = (JSlider) field(ui, AbstractUI.class, "m_SharpenSlider");
		onEdt(() -> {
			brightness.setValue(40);
			contrast.setValue(20);
		});
		int brighter = texture.getRGB(10, 10) & 0xff;
		assertTrue(before + " -> " + brighter, brighter > before + 20);
		// the softness slider smooths the texture's fine check
		onEdt(() -> softness.setValue(-30));
		int softer = Math.abs((texture.getRGB(10, 10) & 0xff) - (texture.getRGB(11, 10) & 0xff));
		assertTrue(check + " -> " + softer, softer < check);

		Matrix4d moved = new Matrix4d();
		moved.setIdentity();
		// A 12 mm shift in the matrix's x translation; reset must bring both the matrix and the
		// surface params' x back to 0.
		moved.m03 = 12;
		onEdt(() -> cs.setMatrix(moved));
		onEdt(() -> button(ResImg3D.TIP_RESET_OFFSET).doClick());
		assertEquals(0, cs.getMatrix().m03, 1e-9);
		assertEquals(0, ((SurfaceModel) cs.getUserData()).getSurfaceParams().getX(), 1e-9);
	}

	/** The add-image button lists the patient's scans in a table with their thumbnails; the one picked and confirmed joins the view. */
	@Test
	public void aScanIsPickedFromTheThumbnailTable() throws Exception {
		int shown = shapes().size();
		// The click is queued with invokeLater so this thread stays free while the dialog is up;
		// shownWindow then waits for it to appear.
		SwingUtilities.invokeLater(() -> button(ResImg3D.TIP_ADD_PROFACE_IMAGE).doClick());
		SurfaceScanSelectionDlg dlg = ClientSession.shownWindow(SurfaceScanSelectionDlg.class);
		RxTable table = (RxTable) field(dlg, SurfaceScanSelectionDlg.class, "m_ImageTable");
		int[] color = new int[1];
		onEdt(() -> {
			JLabel preview = (JLabel) table.prepareRenderer(table.getCellRenderer(0, 2), 0, 2);
			// Column 2 of row 0 renders the thumbnail; pixel (75, 75) of its icon must show the
			// written green: green above 150, red below 60.
			color[0] = ((BufferedImage) ((ImageIcon) preview.getIcon()).getImage()).getRGB(75, 75);
			table.setRowSelectionInterval(0, 0);
		});
		assertEquals(face.getImageID(), dlg.m_SurfaceScanList.get(0).getImageID());
		// the green thumbnail
		assertTrue(Integer.toHexString(color[0]), (color[0] >> 8 & 0xff) > 150 && (color[0] >> 16 & 0xff) < 60);
		AbstractButton ok = (AbstractButton) field(dlg, RxDialog.class, "m_ButtonOK");
		onEdt(() -> ok.doClick());
		// The empty task returns only after the events queued by OK have run, so the new shape is
		// in the scene before it is counted.
		onEdt(() -> { });
		List<ControllableShape3D> now = shapes();
		assertEquals(shown + 1, now.size());
		assertEquals(face.getImageID(), ((SurfaceModel) now.get(now.size() - 1).getUserData()).m_ImageID);
	}

	/** The module's export button writes the face scan as a textured OBJ: its grid points, two triangles a cell, the material and the texture. */
	@Test
	public void theFaceIsExportedAsObj() throws Exception {
		File folder = tmp.newFolder("obj");
		AbstractButton export = (AbstractButton) field(module, Img3DModule.class, "m_ButtonExportSurfaceScan");
		SwingUtilities.invokeLater(() -> export.doClick());
		ExportSurfaceScanDlg dlg = ClientSession.shownWindow(ExportSurfaceScanDlg.class);
		// Folder, name and OBJ type are set and OK is clicked in one event-thread task; the files
		// then carry the suffix _1 and upper-case extensions.
		onEdt(() -> {
			try {
				((JTextField) field(dlg, ExportSurfaceScanDlg.class, "m_FolderField")).setText(folder.getPath());
				((JTextField) field(dlg, ExportSurfaceScanDlg.class, "m_NameField")).setText("face");
				((AbstractButton[]) field(dlg, ExportSurfaceScanDlg.class, "m_ExportTypeButtons"))[ExportSurfaceScanDlg.TYPE_WAVEFRONT_OBJECT].doClick();
				((AbstractButton) field(dlg, RxDialog.class, "m_ButtonOK")).doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		onEdt(() -> { });
		List<String> obj = Files.readAllLines(new File(folder, "face_1.OBJ").toPath());
		// A 32 x 32 grid gives 1024 v and vt lines and 2 x 31 x 31 = 1922 faces.
		assertEquals(W * W, obj.stream().filter(l -> l.startsWith("v ")).count());
		assertEquals(W * W, obj.stream().filter(l -> l.startsWith("vt ")).count());
		assertEquals(2 * (W - 1) * (W - 1), obj.stream().filter(l -> l.startsWith("f ")).count());
		assertTrue(Files.readAllLines(new File(folder, "face_1.MTL").toPath()).contains("map_Kd face_1.PNG"));
		assertEquals(64, ImageIO.read(new File(folder, "face_1.PNG")).getWidth());
	}

	/** The shown face saved as a new image is stored as a face scan of the patient, with its thumbnail, and shown. */
	@Test
	public void theFaceIsSavedAsANewImageWithItsThumbnail() throws Exception {
		ProFaceImage pfi = (ProFaceImage) shown().getUserData();
		CImage[] saved = new CImage[1];
		// The result leaves the lambda through a one-element array, since a lambda cannot assign a
		// local variable.
		onEdt(() -> saved[0] = ui.saveNewProFaceImage(pfi, null, face, true, null, "edited", null, 0));
		ImageInfo info = saved[0].getImageInfo();
		assertTrue(info.getImageID() != face.getImageID());
		assertEquals(110, info.getImageSubType());
		// The image is read back twice: first its scan data, checked for grid width and text
		// attribute 2, then its thumbnail, whose pixel (20, 15) lies inside the 40 x 30 green
		// thumbnail.
		CImage stored = module.m_ImagingProxy.getCImage(info, true, false);
		assertEquals(W, new ProFaceImageReader(stored.getSurfaceScanImage()).getProFaceImage().getGridWidth());
		assertEquals("edited", stored.getStringAttrib(2));
		CDecodedImage thumb = new CDecodedImage(module.m_ImagingProxy.getCImage(info, false, true));
		thumb.decode();
		int rgb = thumb.getDisplayImage(false).getRGB(20, 15);
		assertTrue(Integer.toHexString(rgb), (rgb >> 8 & 0xff) > 150 && (rgb >> 16 & 0xff) < 60);
		assertTrue(shapes().stream().anyMatch(c -> ((SurfaceModel) c.getUserData()).m_ImageID == info.getImageID()));
	}
}
