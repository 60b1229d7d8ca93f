package torrotor.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Vec3Test {

	/** The TMJ PA axes are turned about their Z axis with transform (SliceControllerTMJ.rotateRight). */
	@Test
	public void transformTurnsAboutThisAxis() {
		// A quarter turn of (1,0,0) about +z gives (0,1,0), counter-clockwise seen from +z; the
		// axis's length of 2 does not scale the result.
		Vec3 turned = new Vec3(0, 0, 2).transform(new Vec3(1, 0, 0), Math.PI / 2);
		assertEquals(0.0, turned.x, 1e-12);
		assertEquals(1.0, turned.y, 1e-12);
		assertEquals(0.0, turned.z, 1e-12);
	}
}
