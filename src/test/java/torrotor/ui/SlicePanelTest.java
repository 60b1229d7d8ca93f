package torrotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;

import torrotor.panoramic.ROI2D;
import torrotor.panoramic.tools.UserActionAdapter;

public class SlicePanelTest {

	private static final int n = 16;

	/** A volume whose left half (x < n/2) is 2500 and right half 200, with an axial panel on it. */
	private static SlicePanel axialPanel() {
		short[][] data = new short[n][n * n];
		for (int z = 0; z < n; z++)
			for (int i = 0; i < n * n; i++)
				data[z][i] = (short) (i % n < n / 2 ? 2500 : 200);
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setPixelSize(300);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(new RawImage(n, n, n, data, null));
		VoxelCube cube = new VoxelCube();
		cube.setCImage(cimage);
		CrossCubeOrientation orient = new CrossCubeOrientation(cube);
		orient.resetView();
		SlicePanel panel = new SlicePanel(cube, orient, null, null, 0, "Z", "Z", CubeOrientation.DIR_Z, Color.BLUE, true);
		panel.setDefaultSize();
		return panel;
	}

	/** An axial slice panel shows the volume's slice, and mirroring its width swaps the sides. */
	@Test
	public void slicePanelShowsTheSliceAndMirrorsIt() {
		SlicePanel panel = axialPanel();

		panel.regenerate(false);
		BufferedImage image = panel.getImage(false);
		assertEquals(n, image.getWidth());
		assertEquals(n, image.getHeight());
		int left = image.getRGB(2, n / 2) & 0xff;
		int right = image.getRGB(n - 3, n / 2) & 0xff;
		assertTrue(left != right);

		panel.mirrorWidthDir(true);
		image = panel.getImage(false);
		assertEquals(right, image.getRGB(2, n / 2) & 0xff);
		assertEquals(left, image.getRGB(n - 3, n / 2) & 0xff);
	}

	/** A slab of three layers on the last slice is averaged over its layers inside the volume only. */
	@Test
	public void aThickSlabOnTheLastSliceKeepsItsBrightness() {
		SlicePanel panel = axialPanel();
		panel.m_Thickness = 3 * panel.m_PixelSize_mm;
		panel.regenerate(false);
		BufferedImage middle = panel.getImage(false);
		panel.setSlice(n - 1);
		panel.regenerate(false);
		BufferedImage last = panel.getImage(false);
		assertEquals(middle.getRGB(2, n / 2) & 0xff, last.getRGB(2, n / 2) & 0xff);
		assertEquals(middle.getRGB(n - 3, n / 2) & 0xff, last.getRGB(n - 3, n / 2) & 0xff);
	}

	/** A rectangle ROI drawn on the bright half gets that half's HU (stored value - 1000). */
	@Test
	public void rectangleROIGetsTheHUOfItsArea() {
		SlicePanel panel = axialPanel();
		ROI2D roi = new ROI2D(new BasicStroke(), Color.RED, false, 0.3, "Z", 7);
		roi.setDataDimensions(n, n, -1);
		roi.addPoint(new Point(1, 2), 1, 1);
		roi.addPoint(new Point(6, 10), 1, 1);

		panel.calculate2DHUStatistics(roi);

		assertEquals(1500.0, roi.getMean(), 0.001);
	}

	/** A box of three voxels along x from the last bright column gets its voxels' mean, minimum and maximum. */
	@Test
	public void aBoxAcrossTheEdgeGetsTheHUOfItsVoxels() {
		VoxelCube cube = axialPanel().m_Cube;
		double[] res = cube.getCubicalHU(new Point3d(n / 2 - 1, 5, 5), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0),
				new Vector3d(0, 0, 1), 3, 1, 1, false);
		assertEquals((1500 - 800 - 800) / 3.0, res[0], 0.001);
		assertEquals(-800.0, res[1], 0.001);
		assertEquals(1500.0, res[2], 0.001);
	}

	/** A volume that is not a cube, with values above 4095, is stored as a cube scaled to 12 bits. */
	@Test
	public void aNonCubicVolumeAbove12BitsIsScaled() {
		short[][] data = new short[n][n * (n - 4)];
		for (short[] frame : data)
			Arrays.fill(frame, (short) 8000);
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setPixelSize(300);
		CImage cimage = new CImage(info, null);
		RawImage raw = new RawImage(n, n - 4, n, data, null);
		cimage.setRawImage(raw);
		// as after a DICOM import, the range is that of the data
		raw.setMaxValue(0);
		VoxelCube cube = new VoxelCube();
		cube.setCImage(cimage);
		for (short[] frame : cube.getData())
			for (short v : frame)
				assertTrue(v >= 0 && v <= 4095);
	}

	/** Slices that each raise more than 32767 pixels above the slices below count as data, not as empty. */
	@Test
	public void fullLargeSlicesAreInTheDataRange() {
		int m = 200;
		short[][] data = new short[m][m * m];
		for (int z = 0; z < m; z++)
			Arrays.fill(data[z], (short) (600 + 10 * z));
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setPixelSize(300);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(new RawImage(m, m, m, data, null));
		VoxelCube cube = new VoxelCube();
		cube.setCImage(cimage);
		int[] range = cube.getVolumeDataRange();
		assertEquals(1, range[0]);
		assertEquals(m - 1, range[1]);
	}

	/** A panel with no rulers of its own gets the base rulers: lines along the image's top and left edges, a tick every mm. */
	@Test
	public void theBaseRulersAreDrawnAlongTheImage() {
		AbstractSlicePanel panel = new AbstractSlicePanel(null, "Z", null, 0, null, null, false) {
			protected void generateScaleCopy() { }
			public boolean handleMousePress(UserActionAdapter e) { return false; }
			public boolean handleMouseDrag(UserActionAdapter e) { return false; }
			public void handleMouseRelease(UserActionAdapter e) { }
			public void handleMouseMove(UserActionAdapter e) { }
			public void handleMouseEntering() { }
			public void handleMouseExiting() { }
			public void handlePopUp(MouseEvent me) { }
			public void paintCursors(Graphics2D g, double s, int x, int y, boolean p, boolean c, boolean[] h) { }
			public boolean setScale() { return false; }
		};
		panel.m_Width = panel.m_Height = n;
		panel.m_Xoffset = panel.m_Yoffset = 20;
		BufferedImage image = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
		panel.paintScale(image.createGraphics(), 2.0, false, false);
		assertEquals(0xffffff, image.getRGB(20 + n, 20) & 0xffffff);
		assertEquals(0xffffff, image.getRGB(20 + 2 * n, 17) & 0xffffff);
		assertEquals(0xffffff, image.getRGB(20, 20 + n) & 0xffffff);
	}
}
