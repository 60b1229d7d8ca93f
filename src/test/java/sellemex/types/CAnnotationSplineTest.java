/*
 * Checks that a spline annotation through (0,0), (100,0) and (100,100) is returned by getShapes as
 * line segments that start and end at the outer vertices, pass through the middle one and bend
 * past x = 100 as a curve does.
 */
package sellemex.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Shape;
import java.awt.geom.Line2D;

import org.junit.Test;

public class CAnnotationSplineTest {

	/** A spline annotation is drawn as a Catmull-Rom curve through its vertices. */
	@Test
	public void splineShapesPassThroughVerticesAndCurve() {
		CAnnotation spline = new CAnnotation(0, CAnnotation.TYPE_SPLINE);
		spline.setPoint1(0, 0);
		spline.addVertex(100, 0);
		spline.addVertex(100, 100);

		Shape[] shapes = spline.getShapes(1.0, -1);

		// distances from the first vertex: 100 + 141 -> 24 parts per segment, two segments
		assertEquals(48, shapes.length);
		Line2D first = (Line2D) shapes[0];
		// The first segment has 24 parts, so shape 24 starts the second segment at the middle
		// vertex.
		Line2D middle = (Line2D) shapes[24];
		Line2D last = (Line2D) shapes[47];
		assertEquals(0.0, first.getX1(), 1e-9);
		assertEquals(0.0, first.getY1(), 1e-9);
		assertEquals(100.0, middle.getX1(), 1e-9);
		assertEquals(0.0, middle.getY1(), 1e-9);
		assertEquals(100.0, last.getX2(), 1e-9);
		assertEquals(100.0, last.getY2(), 1e-9);
		double maxX = 0;
		for (Shape s : shapes)
			maxX = Math.max(maxX, ((Line2D) s).getX2());
		// A straight polyline would never exceed x = 100; only a curve rounding the corner
		// overshoots it.
		assertTrue("curve bends outside the corner", maxX > 101.0);
	}
}
