package torrotor.panoramic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static torrotor.panoramic.PanoramicUITest.field;
import static torrotor.panoramic.PanoramicUITest.onEdt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import sellemex.typesg.ViewAttrib;
import torrotor.module.Img3DModule;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.VoxelCubeUI;

/** The explorer's orthogonal slice grids, on the arch volume of PanoramicUITest. */
public class ScrollPanelTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static Timeout timeout = Timeout.seconds(150);

	static Img3DModule module;

	@BeforeClass
	public static void open() throws Exception {
		// Opened once for the whole class. The tests share this module, so a grid size or a drawn
		// ROI left by one test is still there for the next.
		module = PanoramicUITest.openArchVolume(tmp.getRoot(), "E");
	}

	@AfterClass
	public static void close() {
		PanoramicUITest.close();
	}

	/** A 2 x 2 grid of the axial slices shows four neighbouring slices, each with its image. */
	@Test
	public void aGridShowsNeighbouringSlices() throws Exception {
		ScrollPanel axial = (ScrollPanel) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_PanelZ");
		onEdt(() -> axial.setGridSize(2, 2));

		IPrintablePanel[] panels = axial.getVisiblePanels();
		assertEquals(4, panels.length);
		// Slices must rise strictly from panel to panel. Starting at MIN_VALUE lets the first
		// panel pass whatever its slice.
		int previous = Integer.MIN_VALUE;
		for (IPrintablePanel panel : panels) {
			int slice = (Integer) field(panel, AbstractSlicePanel.class, "m_Slice");
			assertTrue(slice > previous);
			previous = slice;
			BufferedImage image = (BufferedImage) field(panel, AbstractSlicePanel.class, "m_Image");
			// the arch crosses every axial slice
			assertTrue(image != null && (image.getRGB(32, 24) & 0xff) > (image.getRGB(32, 40) & 0xff));
		}
	}

	/** A cube drawn over the arch's front, then a seed clicked on the arch with the region tool: the region is bone of the cube, shown on the slice. */
	@Test
	public void aSeedInACubeGrowsTheBoneRegion() throws Exception {
		AbstractSlicePanel axial = (AbstractSlicePanel) ((ScrollPanel) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_PanelZ")).getVisiblePanels()[0];
		AbstractButton cube = (AbstractButton) field(module.m_VoxelCubeUI, AbstractUI.class, "m_DrawCubeButton");
		onEdt(() -> cube.doClick());
		PanoramicUITest.click(axial, 20, 14);
		PanoramicUITest.click(axial, 44, 34);
		// The cube just drawn is the last of the panel's 3D ROIs.
		ROI3D roi = ((Vector<ROI3D>) field(axial, AbstractSlicePanel.class, "m_3DROIs")).lastElement();

		AbstractButton grow = (AbstractButton) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_RegionGrowButton");
		// The first click turns the region tool on, the click at (32, 24) seeds it on the arch,
		// and the second click turns the tool off.
		onEdt(() -> grow.doClick());
		PanoramicUITest.click(axial, 32, 24);
		onEdt(() -> grow.doClick());

		// the cube spans x 20..43, y 14..33 and 20 slices
		int bone = 0;
		// Each arch pixel in the cube's 24 x 20 footprint counts 20 voxels, one per slice, as the
		// arch crosses every slice alike. This is the most bone the region can hold.
		for (int x = 20; x < 44; x++)
			for (int y = 14; y < 34; y++)
				bone += PanoramicUITest.inArch(x, y) ? 20 : 0;
		assertTrue(roi.regionROI());
		// The region must hold more than half of that bone and never more than all of it, so the
		// growth stays inside the cube.
		assertTrue(roi.getRegionVolume() > bone / 2 && roi.getRegionVolume() <= bone);
		assertEquals(1, ((Vector<?>) field(axial, AbstractSlicePanel.class, "m_Regions")).size());
	}

	/** A region whose options match a preset still shows its own colour and local threshold when the region dialog takes it up again. */
	@Test
	public void theRegionDialogShowsTheRegionsOwnSettings() throws Exception {
		RegionGrowDlg dialog = (RegionGrowDlg) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_RegionGrowDlg");
		ROI3D roi = new ROI3D(new BasicStroke(), Color.RED, false, 1.2, "Z", 11, null);
		// These options are set the way a preset has them, so the dialog could show the preset's
		// colour and threshold instead of the region's own.
		roi.setFilterOptions(3);
		roi.setGlobalThreshold(300);
		roi.setLocalThreshold(50);
		roi.setRegionColor(Color.GREEN);
		onEdt(() -> dialog.setCurrentROI(roi));

		assertEquals(Color.GREEN, ((JTextField) field(dialog, RegionGrowDlg.class, "m_ColorField")).getBackground());
		assertEquals(50, ((JSlider) field(dialog, RegionGrowDlg.class, "m_LocalThresholdSlider")).getValue());
	}

	/** A view of the explorer keeps the sagittal grid's own slice distance, not the axial one. */
	@Test
	public void aViewKeepsTheSagittalSliceDistance() throws Exception {
		ActionController controller = module.m_VoxelCubeUI.getController();
		onEdt(() -> {
			// The two distances differ, 1.2 on Z and 3.6 on X, so a view that took the axial value
			// for X would report 1.2 and fail.
			controller.adjustDistance(1.2, false, "Z");
			controller.adjustDistance(3.6, false, "X");
		});
		int found = 0;
		for (ViewAttrib attrib : module.m_VoxelCubeUI.getViewAttributes(0, false))
			if (attrib.getAttribType() == 5 && "X".equals(attrib.getModuleKey())) {
				assertEquals(3.6, attrib.getDoubleValue(), 1e-9);
				found++;
			}
		assertEquals(1, found);
	}
}
