/*
 * Checks the explorer's slice settings and the module's STL import on an arch volume that
 * PanoramicUITest opens once for the class in a viewer with 3D on. Each test changes shared module
 * state (the pseudo-colour toggle, the selected image and tab) and sets it back in a finally
 * block, so the other tests see the volume as it was opened.
 */
package torrotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static torrotor.panoramic.PanoramicUITest.field;
import static torrotor.panoramic.PanoramicUITest.onEdt;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import sellemex.tools.PseudoColors;
import sellemex.types.CImage;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicUITest;
import torrotor.panoramic.ScrollPanel;
import torrotor.surfacescan.ProFaceImageReader;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.VoxelCubeUI;

/** The explorer's slices and the module's scan import, in the viewer with 3D on the arch volume of PanoramicUITest. */
public class Img3DSlicesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static Timeout timeout = Timeout.seconds(200);

	static Img3DModule module;

	@BeforeClass
	public static void open() throws Exception {
		// The folder rule's root is passed as the place for the volume's files.
		module = PanoramicUITest.openArchVolume(tmp.getRoot(), "E");
	}

	@AfterClass
	public static void close() {
		PanoramicUITest.close();
	}

	/** The pseudo-colour button colours the 3D slices with the volume's pseudo colours. */
	@Test
	public void thePseudoButtonColoursTheSlices() throws Exception {
		CImage volume = module.m_VoxelCube.getCImage();
		// The volume gets the default 3D pseudo points and colours first, so that pressing the
		// button has a table to show.
		volume.setPseudoPoints(PseudoColors.getDefaultPseudoPointsFor3D());
		volume.setPseudoColors(PseudoColors.getDefaultPseudoColors());
		AbstractButton pseudo = (AbstractButton) field(module.m_VoxelCubeUI, AbstractUI.class, "m_PseudoButton");
		onEdt(() -> pseudo.doClick());
		try {
			assertTrue(module.m_VoxelCubeUI.getRenderingPanel().getShowPseudo());
			int[] lut = module.m_CubeRenderer.getContext().getColorLookupTable();
			int rgb = lut[200];
			// An entry whose red and blue channels differ is not grey.
			assertNotEquals(rgb & 0xff, (rgb >> 16) & 0xff);
		} finally {
			// Pressing again toggles pseudo colours off for the other tests.
			onEdt(() -> pseudo.doClick());
		}
	}

	/** The thickness and distance set for the axial slices reach the panels of its grid. */
	@Test
	public void thicknessAndDistanceReachTheAxialGrid() throws Exception {
		ScrollPanel axial = (ScrollPanel) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_PanelZ");
		ActionController controller = module.m_VoxelCubeUI.getController();
		// A 1 by 2 grid gives two visible panels, which the check of their slice spacing needs.
		onEdt(() -> axial.setGridSize(1, 2));
		onEdt(() -> {
			controller.adjustThickness(3.6, false, "Z");
			controller.adjustDistance(6.0, false, "Z");
		});
		IPrintablePanel[] panels = axial.getVisiblePanels();
		for (IPrintablePanel panel : panels)
			assertEquals(3.6, (Double) field(panel, AbstractSlicePanel.class, "m_Thickness"), 1e-9);
		// 6 mm at 1.2 mm a voxel
		assertEquals(5, (Integer) field(panels[1], AbstractSlicePanel.class, "m_Slice")
				- (Integer) field(panels[0], AbstractSlicePanel.class, "m_Slice"));
	}

	/** An imported STL is stored as a scan that the scan readers read; opened, it is the current scan of the scan view. */
	@Test
	public void anImportedSTLOpensAsTheCurrentScan() throws Exception {
		// Binary STL with one triangle: an 80-byte header, a 4-byte little-endian count, then 12
		// floats (normal and three corners, 48 bytes) and 2 attribute bytes left zero, so 80 + 4 +
		// 50 = 134 bytes.
		ByteBuffer stl = ByteBuffer.allocate(134).order(ByteOrder.LITTLE_ENDIAN);
		stl.position(80);
		stl.putInt(1);
		for (float f : new float[] { 0, 0, 1, 0, 0, 0, 10, 0, 0, 0, 10, 0 })
			stl.putFloat(f);
		File file = tmp.newFile("jaw.stl");
		Files.write(file.toPath(), stl.array());
		int volume = module.m_VoxelCube.getCImage().getImageID();
		CImage[] scan = new CImage[1];
		onEdt(() -> scan[0] = module.importSTLFile(file, null, null, null));
		assertEquals(1, new ProFaceImageReader(scan[0].getSurfaceScanImage()).getImportModel().getDisabledTriangleArray().length);
		try {
			// The image list is rebuilt so that it holds the new scan before that scan is
			// selected.
			onEdt(() -> module.updateImageList(false));
			onEdt(() -> module.setSelectedWithImage(scan[0].getImageID()));
			CImage current = (CImage) field(module.m_SurfaceScanUI, SurfaceScanUI.class, "m_CurrentScan");
			assertEquals(scan[0].getImageID(), current.getImageID());
		} finally {
			onEdt(() -> module.setSelectedWithImage(volume));
			onEdt(() -> ((JTabbedPane) module.m_VoxelCubeUI.getParent()).setSelectedComponent(module.m_VoxelCubeUI));
		}
		// The finally block has to have brought the volume back into the cube.
		assertEquals(volume, module.m_VoxelCube.getCImage().getImageID());
	}
}
