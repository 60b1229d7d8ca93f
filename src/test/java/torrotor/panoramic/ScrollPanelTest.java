package torrotor.panoramic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static torrotor.panoramic.PanoramicUITest.field;
import static torrotor.panoramic.PanoramicUITest.onEdt;

import java.awt.image.BufferedImage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import torrotor.module.Img3DModule;
import torrotor.ui.AbstractSlicePanel;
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
}
