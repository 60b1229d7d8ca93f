/*
 * Checks RotationMatrix on nested lists of Vec3 arrays: a turn with the center moved and z
 * mirrored, and a round trip of rotateVecPoints and unrotateVecPoints.
 */
package torrotor.implant;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.vecmath.Vector3d;

import org.junit.Test;

import torrotor.ui.Vec3;

public class RotationMatrixTest {

	/** The panoramic splines are turned set by set for the renderer (SliceControllerPan), each point's z mirrored. */
	@Test
	public void rotateVecPoints3DTurnsEverySetAndMirrorsZ() {
		RotationMatrix matrix = new RotationMatrix(new Vector3d(0, 0, 5));
		matrix.setCenter(new Vector3d(1, 0, 5));
		ArrayList<Vec3[]> set = new ArrayList<Vec3[]>();
		set.add(new Vec3[] { new Vec3(0, 0, 3), new Vec3(2, 0, 5), new Vec3(0, 4, 9) });
		ArrayList<ArrayList<Vec3[]>> sets = new ArrayList<ArrayList<Vec3[]>>();
		sets.add(set);

		// The expected values amount to x moved by 1, the center's shift from x 0 to x 1, and z
		// mirrored about 5: z 3 becomes 7 and z 9 becomes 1, while y 4 is kept.
		Vec3[] turned = matrix.rotateVecPoints3D(sets, RotationMatrix.Operation.ROTATE).get(0).get(0);

		assertEquals(1.0, turned[0].x, 1e-12);
		assertEquals(7.0, turned[0].z, 1e-12);
		assertEquals(3.0, turned[1].x, 1e-12);
		assertEquals(4.0, turned[2].y, 1e-12);
		assertEquals(1.0, turned[2].z, 1e-12);
	}

	/** Sections turned for the panels come back where they were once the center has moved. */
	@Test
	public void unrotateVecPointsUndoesRotateVecPointsAfterCenterMoved() {
		RotationMatrix matrix = new RotationMatrix(new Vector3d(0, 0, 5));
		// These axes make a quarter turn about z, and the center is moved to (1, 0, 5).
		matrix.setRotation(new Vector3d(0, 1, 0), new Vector3d(-1, 0, 0), new Vector3d(0, 0, 1), new Vector3d(1, 0, 5));
		ArrayList<Vec3[]> set = new ArrayList<Vec3[]>();
		set.add(new Vec3[] { new Vec3(2, 0, 3), new Vec3(0, 4, 5), new Vec3(1, 1, 9) });

		// After the round trip every point should return to its starting coordinates.
		Vec3[] back = matrix.unrotateVecPoints(matrix.rotateVecPoints(set)).get(0);

		assertEquals(2.0, back[0].x, 1e-12);
		assertEquals(0.0, back[0].y, 1e-12);
		assertEquals(4.0, back[1].y, 1e-12);
		assertEquals(9.0, back[2].z, 1e-12);
		// The single-array rotateVecPoint and unrotateVecPoint pair must round-trip as well.
		assertEquals(2.0, matrix.unrotateVecPoint(matrix.rotateVecPoint(set.get(0)))[0].x, 1e-12);
	}
}
