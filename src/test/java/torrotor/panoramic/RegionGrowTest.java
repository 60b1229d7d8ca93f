/*
 * Checks that growing a region from a seed gives the same volume whether or not likelihoods are
 * returned. Both runs share one uniform cube and its orientation; each builds a fresh ROI with the
 * same control points, seed and threshold, grows it with a new RegionGrow and reads the volume
 * from the ROI.
 */
package torrotor.panoramic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Arrays;

import javax.vecmath.Point3d;

import org.junit.Test;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

/** Growing a region from a seed point in a cube. */
public class RegionGrowTest {

	/** Without likelihoods the grown region has the same volume as with them. */
	@Test
	public void aRegionGrownWithoutLikelihoodsKeepsItsVolume() {
		int n = 8;
		short[][] data = new short[n][n * n];
		// Every voxel holds 1000, above the global threshold of 100 set on each ROI.
		for (short[] slice : data)
			Arrays.fill(slice, (short) 1000);
		VoxelCube cube = new VoxelCube();
		CImage cimage = new CImage(new ImageInfo(), null);
		cimage.setRawImage(new RawImage(n, n, n, data, null));
		cube.setCImage(cimage);
		CubeOrientation orientation = new CubeOrientation(cube);
		int[] volumes = new int[2];
		for (int run = 0; run < 2; run++) {
			ROI3D roi = new ROI3D(new BasicStroke(), Color.RED, false, 1.0, "E", 11, orientation);
			Point3d[] corners = new Point3d[8];
			// The x coordinate is n for indices 1 and 2, y is n for indices 2 and 3, and z is n
			// from index 4 on.
			for (int i = 0; i < 8; i++)
				corners[i] = new Point3d(i == 1 || i == 2 ? n : 0, i == 3 || i == 2 ? n : 0, i >= 4 ? n : 0);
			roi.setCtrlPoints(corners);
			roi.setSeedPoint(new Point3d(4, 4, 4));
			roi.setGlobalThreshold(100);
			RegionGrow grow = new RegionGrow(cube);
			grow.m_ReturnLikelyhoods = run == 0;
			grow.growFromSeedPoint(new RegionModel(roi), roi, orientation);
			volumes[run] = roi.getRegionVolume();
		}
		// A positive volume stops the equality below from passing on two empty regions.
		assertTrue(volumes[0] > 0);
		assertEquals(volumes[0], volumes[1]);
	}
}
