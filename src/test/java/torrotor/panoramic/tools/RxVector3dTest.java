package torrotor.panoramic.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The vector arithmetic of the panoramic tools. */
public class RxVector3dTest {

	/** The normal of two edges of a 2 x 3 rectangle is as long as the rectangle's area. */
	@Test
	public void theCrossProductOfTwoEdgesHasTheirArea() {
		RxVector3d n = RxVector3d.crossProduct(new RxVector3d(2, 0, 0), new RxVector3d(0, 3, 0));
		assertEquals(0.0, n.m_X, 1e-9);
		assertEquals(0.0, n.m_Y, 1e-9);
		assertEquals(6.0, n.m_Z, 1e-9);
	}
}
