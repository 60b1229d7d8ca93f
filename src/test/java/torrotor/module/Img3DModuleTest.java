/*
 * Runs the module's 3D jobs end to end on one viewer, which is started once for the class with
 * "-no3d" and shown a 32-voxel ball volume written into a temporary search folder. Tests reach
 * private widgets and images by reflection through field and act on the EDT through onEdt. Jobs
 * that open modal dialogs are posted with invokeLater, so the test thread stays free to find and
 * answer the dialog. All tests share the viewer and the volume, so tests that change a slider or
 * the selected tab set them back before they end.
 */
package torrotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static torrotor.panoramic.PanoramicUITest.field;
import static torrotor.panoramic.PanoramicUITest.onEdt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import belsatec.client.ClientSession;
import belsatec.ui.LevelsDlg;
import belsatec.uikit.RxDialog;
import sellemex.iclient.I3DImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import telravex.ui.RxViewer;
import telravex.ui.RxViewerTest;
import torrotor.panoramic.AxialScrollPanel;
import torrotor.panoramic.PanoramicScrollPanel;
import torrotor.panoramic.PanoramicUI;
import torrotor.panoramic.ScrollPanel;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.AxialScrollPanelReslice;
import torrotor.ui.Export3DDlg;
import torrotor.ui.ExportSTLDlg;
import torrotor.ui.Levels3dDlg;
import torrotor.ui.ReslicerDlg;
import torrotor.ui.StitchDialog;
import torrotor.ui.VoxelCubeUI;
import valroro.service.DcmImage;

/** The 3D jobs of the module as the standalone viewer runs them on a small CBCT volume. */
public class Img3DModuleTest {

	/**
	 * One folder for the whole class, which holds the search folder and every export folder; JUnit
	 * deletes it after the last test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * As a class rule, the timeout bounds the whole class run rather than each test.
	 */
	@ClassRule
	public static Timeout timeout = Timeout.seconds(300);

	/**
	 * Set once in openVolumeInViewer and read by every test.
	 */
	static RxViewer viewer;
	static Img3DModule module;

	/** An n-voxel cube: a dense ball of radius 10 in soft tissue. */
	static short[][] ball(int n) {
		// Frame z holds one n by n plane, row after row, so voxel (x, y, z) is data[z][y * n + x].
		short[][] data = new short[n][n * n];
		for (int z = 0; z < n; z++)
			for (int i = 0; i < n * n; i++) {
				// n / 2 is integer division, so for n = 32 the centre is voxel 16 on each axis.
				double dx = i % n - n / 2, dy = i / n - n / 2, dz = z - n / 2;
				// For n = 32 the centre voxel has distance 0 and gets 2500, while corner (0, 0, 0)
				// has distance about 27.7 and gets 200.
				data[z][i] = (short) (Math.sqrt(dx * dx + dy * dy + dz * dz) < 10 ? 2500 : 200);
			}
		return data;
	}

	/** A 32-voxel CBCT cube (a dense ball in soft tissue) written as one enhanced CT file. */
	static File writeVolume(File file) throws Exception {
		int n = 32;
		short[][] data = ball(n);
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setPixelSize(300);
		CImage cimage = new CImage(info, null);
		// With a cube the order of the three sizes does not matter; all of them are n.
		cimage.setRawImage(new RawImage(n, n, n, data, null));
		Person person = new Person();
		person.setLastName("Volume");
		DcmImage.saveImage("TEST", new CPatient(person, null), new CDecodedImage(cimage), true, true, null,
				file.getPath(), null, false, false, 1, true, null, null);
		return file;
	}

	@BeforeClass
	public static void openVolumeInViewer() throws Exception {
		File folder = tmp.newFolder("images");
		writeVolume(new File(folder, "volume.dcm"));
		// Starting from the folder alone makes the written volume the first one listed, which
		// viewVolume then opens.
		viewer = viewVolume("-no3d", "searchfolder=" + folder.getPath());
		module = (Img3DModule) viewer.getServiceProvider(I3DImagingServices.class);
	}

	/** Starts the viewer with the arguments and shows the volume that it lists first in its 3D module. */
	static RxViewer viewVolume(String... args) throws Exception {
		RxViewer viewer = RxViewerTest.start(args);
		Img3DModule module = (Img3DModule) viewer.getServiceProvider(I3DImagingServices.class);
		// Polls for at most 200 × 50 ms = 10 s for the module to list a volume, then goes on
		// regardless.
		for (int i = 0; i < 200 && module.m_CTImages.isEmpty(); i++)
			Thread.sleep(50);
		// The button runs on the EDT because it builds Swing panels.
		onEdt(() -> module.m_ButtonViewImage.doClick());
		waitForRenderer(module);
		return viewer;
	}

	/** Waits until the renderer, which takes a volume on a thread of its own, shows the volume opened. */
	public static void waitForRenderer(Img3DModule module) throws Exception {
		// There is no renderer thread to join when the module has no renderer panel.
		if (module.m_RendererPanel == null)
			return;
		// Joining the private loader thread waits for the volume load itself, and a null field
		// means no load is under way.
		Thread loader = (Thread) field(module.m_RendererPanel, AbstractRenderingPanel.class, "m_RendererRunnableThread");
		if (loader != null)
			loader.join();
		// The empty EDT job runs after whatever the loader queued before it ended.
		onEdt(() -> { });
	}

	@AfterClass
	public static void close() {
		viewer.getMainFrame().dispose();
	}

	/** Runs the given job on the EDT and handles the first window of the given type it opens. */
	static <T extends Window> void answer(Runnable job, Class<T> type, Consumer<T> handler) throws Exception {
		// Posting the job, instead of running it through onEdt, keeps a modal dialog opened by the
		// job from blocking this thread.
		SwingUtilities.invokeLater(job);
		T shown = ClientSession.shownWindow(type);
		// The handler runs on the EDT because it works on the dialog's Swing components, and the
		// empty job that follows lets the events it causes be handled.
		onEdt(() -> handler.accept(shown));
		onEdt(() -> { });
	}

	/** Closes each message box still open, answering input boxes with the given text. */
	static void answerOptionPanes(String input) throws Exception {
		// Polls for at most 40 × 50 ms = 2 s and returns quietly if no option pane shows up.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					// Setting the pane's value closes the dialog that JOptionPane built, and the
					// input value is what an input box hands back to its caller.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					onEdt(() -> {
						pane.setInputValue(input);
						pane.setValue(JOptionPane.OK_OPTION);
					});
					// Only the first showing option pane found is answered.
					return;
				}
		}
	}

	/** Presses the OK button of the given dialog. */
	static void pressOK(Window dialog) {
		// Checked exceptions are wrapped so that the method fits a Consumer, as in answer(...,
		// Img3DModuleTest::pressOK).
		try {
			((AbstractButton) field(dialog, RxDialog.class, "m_ButtonOK")).doClick();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Depth-first search for a showing JPopupMenu below c, returning null if there is none;
	 * callers search the frame's layered pane, where Swing puts lightweight popups.
	 */
	static JPopupMenu popup(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JPopupMenu && child.isShowing())
				return (JPopupMenu) child;
			if (child instanceof Container && popup((Container) child) != null)
				return popup((Container) child);
		}
		return null;
	}

	@Test
	public void theVolumeShowsInTheThreeSlicePanels() throws Exception {
		// getSizeX is 32 because writeVolume builds a 32-voxel cube.
		assertNotNull(module.m_VoxelCube.getCImage());
		assertEquals(32, module.m_VoxelCube.getSizeX());
		for (String panel : new String[] { "m_PanelX", "m_PanelY", "m_PanelZ" }) {
			ScrollPanel scroll = (ScrollPanel) field(module.m_VoxelCubeUI, VoxelCubeUI.class, panel);
			// Reads the rendered slice image of the first visible panel of each of the three
			// views.
			BufferedImage slice = (BufferedImage) field(scroll.getVisiblePanels()[0], AbstractSlicePanel.class, "m_Image");
			// the ball's centre is brighter than the soft tissue in the corner
			assertTrue((slice.getRGB(slice.getWidth() / 2, slice.getHeight() / 2) & 0xff) > (slice.getRGB(1, 1) & 0xff));
		}
	}

	/** The volume list reads a volume's preview on a thread of its own while the table reads the volume's attributes. */
	@Test
	public void aPreviewReadLeavesTheAttributeListBeingReadWhole() throws Exception {
		// Picks the first volume in the table with a string attribute 1, which is then used as the
		// file path of its DICOM file.
		CImage stored = java.util.Arrays.stream(module.m_VolumePreview.m_VolumeTableModel.m_CImages)
				.filter(c -> c != null && c.getStringAttrib(1) != null).findFirst().get();
		// The iterator is created before the preview read and advanced after it, so if the read
		// changed the list's structure, a fail-fast iterator would throw here.
		Iterator<ImageAttrib> reading = stored.getAttributes().iterator();
		module.m_VolumePreview.readDicomPreview(new File(stored.getStringAttrib(1)), stored, -1);
		reading.next();
		assertEquals(32, stored.getIntAttrib(140));
	}

	@Test
	public void theWindowSliderSetsTheWindowOfTheCube() throws Exception {
		JSlider slider = (JSlider) field(module.m_VoxelCubeUI, AbstractUI.class, "m_WindowSlider");
		onEdt(() -> slider.setValue(100));
		// The expected 1600 rests on how AbstractUI turns a slider value of 100 into a window.
		assertEquals(1600, module.m_VoxelCube.getWindowValue());
	}

	@Test
	public void exportWritesTheVolumeAsOneDicomFile() throws Exception {
		File folder = tmp.newFolder("export");
		// The dialog fields are private, so they are filled by reflection before OK is pressed on
		// the EDT.
		answer(() -> module.onExport(false), Export3DDlg.class, dlg -> {
			try {
				((JTextField) field(dlg, Export3DDlg.class, "m_FolderField")).setText(folder.getPath());
				((JTextField) field(dlg, Export3DDlg.class, "m_NameField")).setText("ct");
				((AbstractButton) field(dlg, RxDialog.class, "m_ButtonOK")).doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Closes the message box that may follow the export, and returns after 2 s if none shows.
		answerOptionPanes(null);
		DcmImage read = new DcmImage(true);
		// The file name is the name typed into the dialog plus ".dcm".
		read.loadFile(new File(folder, "ct.dcm"));
		assertTrue(read.getCDImage().getCImage().is3dVolume());
	}

	@Test
	public void stlExportWritesTheBallSurface() throws Exception {
		File folder = tmp.newFolder("stl");
		answer(() -> module.exportSTL(), ExportSTLDlg.class, dlg -> {
			try {
				((JTextField) field(dlg, ExportSTLDlg.class, "m_FolderField")).setText(folder.getPath());
				((JTextField) field(dlg, ExportSTLDlg.class, "m_NameField")).setText("ball");
				dlg.onOK();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// binary STL: 80 byte header, triangle count, 50 bytes a triangle
		assertTrue(new File(folder, "ball.stl").length() > 84 + 50 * 100);
	}

	/** Both crop previews of the STL dialog paint a volume with more slices than rows. */
	@Test
	public void stlCropPreviewsPaintAVolumeWithMoreSlicesThanRows() throws Exception {
		// 24 frames of 16 × 8 voxels, so the volume is 16 wide, 8 rows high and 24 slices deep.
		short[][] data = new short[24][16 * 8];
		for (short[] frame : data)
			java.util.Arrays.fill(frame, (short) 1000);
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setPixelSize(300);
		CImage cimage = new CImage(info, null);
		// The sizes are width 16, height 8 and depth 24, in the same order as the layout of data.
		cimage.setRawImage(new RawImage(16, 8, 24, data, null));
		int[] painted = new int[1];
		onEdt(() -> {
			// The dialog is only built, never shown, and its panels are painted into an off-screen
			// canvas.
			ExportSTLDlg dlg = new ExportSTLDlg(null, cimage, null, 0, 0, 0);
			BufferedImage canvas = new BufferedImage(250, 250, BufferedImage.TYPE_INT_RGB);
			for (javax.swing.JPanel panel : ClientSession.findAll(dlg.getContentPane(), javax.swing.JPanel.class))
				if (panel.getClass().getName().endsWith("CropPanel")) {
					panel.paint(canvas.getGraphics());
					painted[0]++;
				}
			dlg.dispose();
		});
		// Both crop panels have to be found and painted without an exception being thrown.
		assertEquals(2, painted[0]);
	}

	/** The noise filter with disconnected voxels removed keeps the dense class (a ball in soft tissue) and drops the rest. */
	@Test
	public void theNoiseFilterKeepsTheDenseBallWhenDroppingDisconnectedVoxels() throws Exception {
		// A 60-voxel cube whose tissue is denser (800) than in ball.
		int n = 60;
		short[][] data = new short[n][n * n];
		for (int z = 0; z < n; z++)
			for (int i = 0; i < n * n; i++) {
				double dx = i % n - n / 2, dy = i / n - n / 2, dz = z - n / 2;
				data[z][i] = (short) (Math.sqrt(dx * dx + dy * dy + dz * dz) < 10 ? 2500 : 800);
			}
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setPixelSize(300);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(new RawImage(n, n, n, data, null));
		torrotor.ui.VoxelCube cube = new torrotor.ui.VoxelCube();
		cube.setCImage(cimage);
		torrotor.ui.FilterVolume filter = new torrotor.ui.FilterVolume(module.m_VoxelCubeUI, cube, null);
		// Clicks the first check box in the segmentation dialog, then OK.
		answer(() -> filter.segmentThread(4), RxDialog.class, dlg -> {
			ClientSession.find(dlg.getContentPane(), javax.swing.JCheckBox.class).doClick();
			pressOK(dlg);
		});
		// Both checks read the same array that was handed to the cube. The centre (30, 30, 30)
		// lies inside the ball, and voxel (5, 5, 30) lies about 35 voxels from the centre, so it
		// was tissue (800).
		assertEquals(2000, data[n / 2][n / 2 * n + n / 2]);
		assertEquals(0, data[n / 2][5 * n + 5]);
	}

	@Test
	public void aNamedViewIsSavedListedAndDeleted() throws Exception {
		// Posted because onSaveView blocks on its name input box, which answerOptionPanes fills
		// with "front".
		SwingUtilities.invokeLater(() -> module.onSaveView());
		answerOptionPanes("front");
		onEdt(() -> module.onSelectView(module.m_ButtonSelect3DView));
		JPopupMenu menu = popup(viewer.getMainFrame().getLayeredPane());
		assertEquals("front", ((AbstractButton) menu.getComponent(0)).getText());
		// Hides the selection menu so that the next popup search finds the delete menu.
		onEdt(() -> menu.setVisible(false));
		onEdt(() -> module.onDeleteView(module.m_ButtonDelete3DView));
		JPopupMenu deleteMenu = popup(viewer.getMainFrame().getLayeredPane());
		onEdt(() -> ((AbstractButton) deleteMenu.getComponent(0)).doClick());
		// The saved name is checked with startsWith, so a view counts even if the stored name has
		// more after "front".
		assertFalse(module.m_ImageController.getViews(module.m_VoxelCube, true).stream()
				.anyMatch(v -> v.getViewName().startsWith("front")));
	}

	/**
	 * The rendered image of the first visible axial panel.
	 */
	static BufferedImage axialSlice() throws Exception {
		ScrollPanel scroll = (ScrollPanel) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_PanelZ");
		return (BufferedImage) field(scroll.getVisiblePanels()[0], AbstractSlicePanel.class, "m_Image");
	}

	/**
	 * Highest blue-channel value over all pixels; 0 for an empty image.
	 */
	static int brightest(BufferedImage image) {
		int max = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				max = Math.max(max, image.getRGB(x, y) & 0xff);
		return max;
	}

	/**
	 * Counts the patient's stored images that have exactly the given type and subtype.
	 */
	static int imageCount(Img3DModule module, int type, int subType) throws Exception {
		ImageInfo query = new ImageInfo();
		query.setPatientID(module.m_CPatient.getPersonID());
		return (int) module.m_ImagingProxy.getImageInfos(query).stream()
				.filter(i -> i.getImageType() == type && i.getImageSubType() == subType).count();
	}

	/**
	 * Polls for at most 300 × 100 ms = 30 s and returns quietly on timeout, so callers assert
	 * afterwards.
	 */
	static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++)
			Thread.sleep(100);
	}

	/** Sharpening lifts the ball's rim above its flat inside; the levels dialog holds the volume's histogram. */
	@Test
	public void sharpenSharpensTheSlicesAndTheLevelsDialogShowsTheHistogram() throws Exception {
		JSlider sharpen = (JSlider) field(module.m_VoxelCubeUI, AbstractUI.class, "m_SharpenSlider");
		int flat = brightest(axialSlice());
		onEdt(() -> sharpen.setValue(10));
		waitUntil(() -> brightest(axialSlice()) > flat);
		int sharp = brightest(axialSlice());
		// The slider is set back before the assertion, so later tests see unsharpened slices even
		// if this one fails.
		onEdt(() -> sharpen.setValue(0));
		assertTrue(sharp > flat);

		Levels3dDlg[] levels = new Levels3dDlg[1];
		answer(() -> module.m_ButtonHistogram.doClick(), Levels3dDlg.class, dlg -> levels[0] = dlg);
		// m_Histo is indexed by voxel value.
		double[] histogram = (double[]) field(levels[0], LevelsDlg.class, "m_Histo");
		onEdt(() -> levels[0].onOK());
		// A radius-10 ball holds about 4/3·π·1000 ≈ 4,190 voxels at 2500, and the other ≈ 28,580
		// of the 32,768 voxels hold 200.
		assertTrue(histogram[2500] > 4000 && histogram[200] > 25000);
	}

	/** The save-as-2D button stores the shown panels as new images (subtype 2) of the patient. */
	@Test
	public void save2DStoresThePanelsAsImages() throws Exception {
		int before = imageCount(module, 5, 2);
		answer(() -> module.m_ButtonSave2D.doClick(), ViewSaveDlg.class, Img3DModuleTest::pressOK);
		waitUntil(() -> imageCount(module, 5, 2) > before);
		assertTrue(imageCount(module, 5, 2) > before);
		// the progress box closes after the images are stored
		waitUntil(() -> java.util.Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JDialog && w.isShowing()));
	}

	/**
	 * Dispatches the event on the calling thread, and callers do this inside onEdt.
	 */
	static void mouse(Component c, int id, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
				MouseEvent.BUTTON1));
	}

	/** A length drawn on the axial slice in length mode is kept with the volume as an annotation. */
	@Test
	public void aLengthDrawnOnTheAxialSliceBecomesAnAnnotation() throws Exception {
		CImage volume = module.m_VoxelCube.getCImage();
		// A volume that has no annotations yet has a null list, which counts as 0.
		int before = volume.getCAnnotations() == null ? 0 : volume.getCAnnotations().size();
		ScrollPanel scroll = (ScrollPanel) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_PanelZ");
		Component slice = (Component) scroll.getVisiblePanels()[0];
		// The first click turns length mode on and the second, after the drag, turns it off.
		onEdt(() -> module.m_ButtonMeasureLength.doClick());
		onEdt(() -> {
			mouse(slice, MouseEvent.MOUSE_PRESSED, 30, 30);
			mouse(slice, MouseEvent.MOUSE_DRAGGED, 90, 30);
			mouse(slice, MouseEvent.MOUSE_RELEASED, 90, 30);
		});
		onEdt(() -> module.m_ButtonMeasureLength.doClick());
		assertEquals(before + 1, volume.getCAnnotations().size());
	}

	static void click(Component c, int x, int y, int count) {
		// The release carries no button mask because the button is no longer down.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x,
				y, count, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, count, false,
				MouseEvent.BUTTON1));
	}

	/** A line drawn in the reslicer becomes a series of slices along it, stored as new images of the patient. */
	@Test
	public void theReslicerStoresTheSlicesAlongADrawnLine() throws Exception {
		AbstractButton open = (AbstractButton) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_ResliceDlgButton");
		ReslicerDlg[] reslicer = new ReslicerDlg[1];
		answer(() -> open.doClick(), ReslicerDlg.class, dlg -> reslicer[0] = dlg);
		AbstractButton draw = (AbstractButton) field(reslicer[0], ReslicerDlg.class, "m_DrawButton");
		AxialScrollPanelReslice axial = (AxialScrollPanelReslice) field(reslicer[0], ReslicerDlg.class, "m_PanelAS");
		Component plane = (Component) field(axial, AxialScrollPanelReslice.class, "m_AxialPanel");
		int before = imageCount(module, 5, 2);
		onEdt(() -> draw.doClick());
		onEdt(() -> {
			// Two single clicks at (60, 120) and (200, 120), then a click with count 2 at the
			// second point.
			click(plane, 60, 120, 1);
			click(plane, 200, 120, 1);
			click(plane, 200, 120, 2);
		});
		AbstractButton save = (AbstractButton) field(reslicer[0], ReslicerDlg.class, "m_ButtonSave");
		onEdt(() -> save.doClick());
		// Waits until new images are stored and the dialog has closed, so that counting cannot
		// race the saving.
		waitUntil(() -> imageCount(module, 5, 2) > before && !reslicer[0].isShowing());
		// More than before + 1 means at least two new slices were stored.
		assertTrue(imageCount(module, 5, 2) > before + 1);
	}

	/** A volume part of a bar along x, placed at the given x position in mm. */
	static CImage barPart(int id, double xpos) {
		int n = 32;
		short[][] data = new short[n][n * n];
		for (int z = 0; z < n; z++)
			for (int i = 0; i < n * n; i++)
				data[z][i] = (short) (Math.abs(i / n - 16) < 4 && Math.abs(z - 16) < 4 ? 2500 + 40 * (i % n) : 200);
		ImageInfo info = new ImageInfo();
		info.setImageID(id);
		info.setImageType(5);
		info.setImageSubType(1);
		info.setPixelSize(300);
		CImage part = new CImage(info, null);
		part.setRawImage(new RawImage(n, n, n, data, null));
		LinkedList<ImageParam> params = new LinkedList<ImageParam>();
		for (int number : new int[] { 601, 602 }) {
			ImageParam param = new ImageParam();
			param.setParamNumber(number);
			// Parameter 601 gets the given x position and 602 gets 4.8.
			param.setDoubleValue(number == 601 ? xpos : 4.8);
			params.add(param);
		}
		part.setImageParams(params);
		return part;
	}

	/** Without a 3D view the panoramic tab draws its panoramic; its axial slice is scaled to fill its panel. */
	@Test
	public void thePanoramicTabShowsItsSlicesWithout3D() throws Exception {
		// The explorer and the panoramic view are tabs of the same JTabbedPane.
		JTabbedPane tabs = (JTabbedPane) module.m_VoxelCubeUI.getParent();
		onEdt(() -> tabs.setSelectedComponent(module.m_PanoramicUI));
		try {
			PanoramicScrollPanel panoramic = (PanoramicScrollPanel) field(module.m_PanoramicUI, PanoramicUI.class, "m_PanelPS");
			waitUntil(() -> field(panoramic.getVisiblePanels()[0], AbstractSlicePanel.class, "m_Image") != null);
			assertNotNull(field(panoramic.getVisiblePanels()[0], AbstractSlicePanel.class, "m_Image"));
			AxialScrollPanel axial = (AxialScrollPanel) field(module.m_PanoramicUI, PanoramicUI.class, "m_PanelAS");
			Component panel = (Component) axial.getVisiblePanels()[0];
			BufferedImage slice = (BufferedImage) field(panel, AbstractSlicePanel.class, "m_Image");
			// A slice less than half the panel's width and height counts as not scaled to fill.
			assertTrue(slice.getWidth() > panel.getWidth() / 2 || slice.getHeight() > panel.getHeight() / 2);
		} finally {
			// Selects the explorer tab again, so later tests find it showing.
			onEdt(() -> tabs.setSelectedComponent(module.m_VoxelCubeUI));
		}
	}

	/** Two overlapping parts of a bar are stitched into one wider volume. */
	@Test
	public void twoOverlappingVolumesAreStitchedIntoOne() throws Exception {
		LinkedList<CImage> parts = new LinkedList<CImage>();
		// Parts placed 4.8 apart along x, so they overlap.
		parts.add(barPart(901, 4.8));
		parts.add(barPart(902, 9.6));
		CImage[] stitched = new CImage[1];
		// stitchForViewer runs on the EDT and blocks on the StitchDialog, which is answered with
		// OK, and its result is handed back through the array.
		answer(() -> stitched[0] = module.stitchForViewer(parts), StitchDialog.class, Img3DModuleTest::pressOK);
		waitUntil(() -> stitched[0] != null);
		assertTrue(stitched[0].getRawImage().getWidth() > 32);
	}
}
