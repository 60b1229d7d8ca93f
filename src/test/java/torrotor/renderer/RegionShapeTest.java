/*
 * Checks that the surface built for a region takes the region's colour as its material's ambient
 * colour and follows a colour change. The ROI passes its red through a RegionModel, createShape
 * builds the surface from a separate voxel array, and the material is read again after
 * changeColor.
 */
package torrotor.renderer;

import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import org.junit.Test;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import torrotor.implant.RotationMatrix;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.RegionModel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

/** The 3D surface of a grown region. */
public class RegionShapeTest {

	/** A red region is lit red, and blue once its colour is changed. */
	@Test
	public void aRegionIsLitInItsColour() {
		int n = 8;
		VoxelCube cube = new VoxelCube();
		CImage cimage = new CImage(new ImageInfo(), null);
		// The cube's voxels stay zero; the surface comes from the blob array given to createShape.
		cimage.setRawImage(new RawImage(n, n, n, new short[n][n * n], null));
		cube.setCImage(cimage);
		ROI3D roi = new ROI3D(new BasicStroke(), Color.RED, false, 1.0, "E", 11, new CubeOrientation(cube));
		Point3d[] corners = new Point3d[8];
		for (int i = 0; i < 8; i++)
			corners[i] = new Point3d(i == 1 || i == 2 ? n : 0, i == 3 || i == 2 ? n : 0, i >= 4 ? n : 0);
		roi.setCtrlPoints(corners);
		roi.setRegionColor(Color.RED);
		short[][] blob = new short[n][n * n];
		// Slices 2 to 5 get 10000 where x = i % n and y = i / n both lie in 2..5, a 4 x 4 x 4
		// block; i = 18 gives x = 2, y = 2 and lies inside.
		for (int z = 2; z < 6; z++)
			for (int i = 0; i < n * n; i++)
				blob[z][i] = (short) (i % n > 1 && i % n < 6 && i / n > 1 && i / n < 6 ? 10000 : 0);
		RegionShape shape = new RegionShape(0, 1f, new RegionModel(roi));
		shape.createShape(blob, 1f, new RotationMatrix());

		Color3f ambient = new Color3f();
		// getAmbientColor fills the passed Color3f, which is reused for the second read.
		shape.getShape().getAppearance().getMaterial().getAmbientColor(ambient);
		assertTrue(ambient.toString(), ambient.x > 0.2f && ambient.y == 0f && ambient.z == 0f);
		shape.changeColor(Color.BLUE);
		shape.getShape().getAppearance().getMaterial().getAmbientColor(ambient);
		assertTrue(ambient.toString(), ambient.x == 0f && ambient.y == 0f && ambient.z > 0.2f);
	}
}
