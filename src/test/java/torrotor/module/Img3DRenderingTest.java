package torrotor.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static torrotor.module.Img3DModuleTest.answer;
import static torrotor.module.Img3DModuleTest.imageCount;
import static torrotor.module.Img3DModuleTest.waitUntil;
import static torrotor.panoramic.PanoramicUITest.field;
import static torrotor.panoramic.PanoramicUITest.onEdt;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JSlider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import belsatec.client.ClientSession;
import belsatec.uikit.RenderInit;
import sellemex.iclient.I3DImagingServices;
import sellemex.typesg.Overlay;
import telravex.ui.RxViewer;
import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CephDialog;
import torrotor.ui.CubeOrientation;
import torrotor.ui.OverlayList;
import torrotor.ui.OverlayListElement;
import torrotor.ui.SegDialog;
import torrotor.ui.VoxelCubeUI;

/** The module's 3D view with Java3D on, as the viewer starts it, on the ball volume of Img3DModuleTest. */
public class Img3DRenderingTest {

	/**
	 * One folder serves the whole class and is deleted only after the last test, so the volume
	 * stays readable while the viewer is open.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	// Java3D's choice of a graphics configuration can hang on a software GL
	@ClassRule
	public static Timeout timeout = Timeout.seconds(300);

	static RxViewer viewer;
	static Img3DModule module;

	@BeforeClass
	public static void openVolumeWith3D() throws Exception {
		File folder = tmp.newFolder("images");
		Img3DModuleTest.writeVolume(new File(folder, "volume.dcm"));
		// The class stops here if rendering cannot be set up, before any viewer is started.
		assertTrue(new RenderInit().init(0));
		viewer = Img3DModuleTest.viewVolume("searchfolder=" + folder.getPath());
		module = (Img3DModule) viewer.getServiceProvider(I3DImagingServices.class);
	}

	@AfterClass
	public static void close() {
		viewer.getMainFrame().dispose();
	}

	/** The ray-traced view shows the ball lit in its centre on a black background. */
	@Test
	public void theRayTracedViewShowsTheBall() throws Exception {
		RayTracingPanel panel = module.getRayTracingPanel();
		BufferedImage view = null;
		// The ray-traced image appears asynchronously; this polls up to 300 × 100 ms = 30 s for
		// its centre to turn non-black.
		for (int i = 0; i < 300; i++) {
			Thread.sleep(100);
			view = (BufferedImage) field(panel, RayTracingPanel.class, "m_BufImgDbl");
			// Only the low byte, the blue channel, is tested; a grey ball lights all three
			// channels alike.
			if (view != null && (view.getRGB(view.getWidth() / 2, view.getHeight() / 2) & 0xff) > 0)
				break;
		}
		int centre = view.getRGB(view.getWidth() / 2, view.getHeight() / 2);
		assertTrue((centre & 0xff) > 100);
		// The alpha byte is masked off, so only the colour of the corner pixel must be black.
		assertTrue((view.getRGB(2, 2) & 0xffffff) == 0);
	}

	/** Switching the soft-tissue overlay on in 3D stores it switched on with the volume. */
	@Test
	public void theSoftTissueOverlayIsSwitchedOnIn3D() throws Exception {
		OverlayList list = (OverlayList) field(module.m_VoxelCubeUI, AbstractUI.class, "m_OverlayList");
		OverlayListElement softTissue = ClientSession.find(list, OverlayListElement.class);
		JCheckBox in3D = (JCheckBox) field(softTissue, OverlayListElement.class, "m_ChkBox3D");
		onEdt(() -> in3D.doClick());
		Overlay stored = module.m_ImagingProxy.getOverlays(module.m_VoxelCube.getCImage().getImageID()).getFirst();
		// Only the FLAG3D bit is compared; other bits of the enabled mask may be set either way.
		assertEquals(OverlayListElement.FLAG3D, stored.getEnabled() & OverlayListElement.FLAG3D);
	}

	/** The synthetic ceph renders the volume from the side into a new 2D image of the patient. */
	@Test
	public void theCephIsStoredAsA2DImage() throws Exception {
		// The count is taken before the click, so cephs stored by other tests do not count.
		int before = imageCount(module, 2, 2);
		answer(() -> module.m_ButtonCeph.doClick(), CephDialog.class, Img3DModuleTest::pressOK);
		waitUntil(() -> imageCount(module, 2, 2) > before);
		// Exactly one new image: a second store from one click would fail here.
		assertEquals(before + 1, imageCount(module, 2, 2));
	}

	/** A turned volume comes back upright with the reset button. */
	@Test
	public void theResetButtonUndoesTheRotation() throws Exception {
		CubeOrientation orientation = module.m_VoxelCubeUI.getOrientation();
		AbstractButton reset = (AbstractButton) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_SoftResetButton");
		onEdt(() -> orientation.rotate(CubeOrientation.DIR_Z, 0.4));
		assertTrue(orientation.rotationSet());
		onEdt(() -> reset.doClick());
		assertFalse(orientation.rotationSet());
	}

	/** The 3D noise filter smooths the volume in place: the ball's rim gets values between ball and tissue. */
	@Test
	public void noiseFilterSmoothsTheVolume() throws Exception {
		AbstractButton filter = (AbstractButton) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_3DFilterButton");
		answer(() -> filter.doClick(), SegDialog.class, dlg -> {
			ClientSession.click(dlg.getContentPane(), "Filter Current Volume without Storing Result to Database");
			Img3DModuleTest.pressOK(dlg);
		});
		// The test holds the slice array itself, so the filter's in-place writes show up in it;
		// the wait covers the filter's own thread.
		short[] middle = module.m_VoxelCube.getData()[16];
		waitUntil(() -> IntStream.range(0, middle.length).anyMatch(i -> middle[i] > 200 && middle[i] < 2500));
		assertTrue(IntStream.range(0, middle.length).anyMatch(i -> middle[i] > 200 && middle[i] < 2500));
	}

	/** At a strength of 5 or below the filter is skipped: without sharpening the volume stays as it was. */
	@Test
	public void aWeakNoiseFilterLeavesTheVolumeAsItWas() throws Exception {
		// Tests run in no fixed order, so a filter started by another test is let finish before
		// the copy is taken.
		joinFilterThreads();
		// Cloning the outer array copies only the slice references; each slice is cloned below to
		// get a snapshot.
		short[][] before = module.m_VoxelCube.getData().clone();
		for (int i = 0; i < before.length; i++)
			before[i] = before[i].clone();
		AbstractButton filter = (AbstractButton) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_3DFilterButton");
		answer(() -> filter.doClick(), SegDialog.class, dlg -> {
			ClientSession.click(dlg.getContentPane(), "Filter Current Volume without Storing Result to Database");
			// Strength 3 lies at or below the skip limit of 5.
			ClientSession.findAll(dlg.getContentPane(), JSlider.class).getFirst().setValue(3);
			Img3DModuleTest.pressOK(dlg);
		});
		joinFilterThreads();
		for (int i = 0; i < before.length; i++)
			assertArrayEquals(before[i], module.m_VoxelCube.getData()[i]);
	}

	/** Waits for the whole-volume filter, which runs on a thread of its own. */
	static void joinFilterThreads() throws InterruptedException {
		// This is a snapshot of live threads: a filter thread started after it is not joined, and
		// an ended one returns at once.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Filter3DThread"))
				t.join();
	}

	/** A crop rectangle drawn on the axial slice and committed with the right button crops the 3D view in x and y. */
	@Test
	public void aCropDrawnOnTheAxialSliceCropsThe3DView() throws Exception {
		AbstractButton crop = (AbstractButton) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_CropButton");
		ScrollPanel scroll = (ScrollPanel) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_PanelZ");
		Component slice = (Component) scroll.getVisiblePanels()[0];
		// The offsets map slice coordinates to panel pixels; the drag is placed relative to them
		// so it lands on the image.
		int x = (int) field(slice, AbstractSlicePanel.class, "m_Xoffset");
		int y = (int) field(slice, AbstractSlicePanel.class, "m_Yoffset");
		onEdt(() -> crop.doClick());
		onEdt(() -> {
			Img3DModuleTest.mouse(slice, MouseEvent.MOUSE_MOVED, x + 40, y + 40);
			Img3DModuleTest.mouse(slice, MouseEvent.MOUSE_PRESSED, x + 40, y + 40);
			Img3DModuleTest.mouse(slice, MouseEvent.MOUSE_DRAGGED, x + 200, y + 200);
			Img3DModuleTest.mouse(slice, MouseEvent.MOUSE_RELEASED, x + 200, y + 200);
			// The right-button press and release commit the drawn rectangle.
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
				slice.dispatchEvent(new MouseEvent(slice, id, 0, InputEvent.BUTTON3_DOWN_MASK, x + 200, y + 200, 1, false,
						MouseEvent.BUTTON3));
		});
		int croppedWidth = (int) field(module.m_RendererPanel, AbstractRenderingPanel.class, "m_CropX");
		// A crop must narrow the view: 0 means no crop, 32 or more means no narrowing.
		assertTrue(croppedWidth > 0 && croppedWidth < 32);
	}

	/** Trimming the black edges of a view keeps the content below an empty row that reaches the bottom. */
	@Test
	public void trimmingKeepsTheContentBelowAnEmptyRow() {
		BufferedImage view = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		// Content fills x 5..14 on rows 4..7 and 10..19; rows 8 and 9 are empty, and the lower
		// block must not be cut off at them.
		for (int y = 4; y < 20; y++)
			for (int x = 5; x < 15; x++)
				if (y != 8 && y != 9)
					view.setRGB(x, y, 0x808080);
		BufferedImage trimmed = RendererPanelRT.trimBlackEdges(view, null);
		// rows 3 to 18: the crop starts at the last empty row and stays one row inside the bottom
		assertEquals(16, trimmed.getHeight());
	}
}
