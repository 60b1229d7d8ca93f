package sellemex.spline;

import java.util.Vector;

import javax.vecmath.Point3d;

/**
 * Catmull-Rom splines through a row of control points. The curve passes through every control
 * point; the first and last points stand in for their own missing outer neighbours.
 */
public class SplineFactory {

	private SplineFactory() {
	}

	/**
	 * @param controlPoints x,y,z triples of the control points
	 * @param nParts samples per segment between two control points
	 * @return x,y,z triples of the curve: nParts samples for each segment, starting at its first
	 *         control point, and the last control point at the end
	 */
	public static double[] createCatmullRom(double[] controlPoints, int nParts) {
		// Trailing values that do not make a full x,y,z triple are ignored.
		int nPoints = controlPoints.length / 3;
		if (nPoints == 0)
			return new double[0];
		// A single point gives no segments, and the result is just that point.
		int nSegments = nPoints - 1;
		// A negative nParts counts as 0, and only the last control point is returned.
		int parts = Math.max(nParts, 0);
		// Example: 4 points and nParts 10 give 3 * 10 + 1 = 31 points, that is 93 doubles.
		double[] spline = new double[(nSegments * parts + 1) * 3];
		int n = 0;
		for (int seg = 0; seg < nSegments; seg++) {
			// At the ends the neighbour index is clamped: the first segment uses its own start as
			// p0, and the last segment uses the final point as p3.
			int i0 = Math.max(seg - 1, 0) * 3;
			int i1 = seg * 3;
			int i2 = (seg + 1) * 3;
			int i3 = Math.min(seg + 2, nPoints - 1) * 3;
			for (int j = 0; j < parts; j++) {
				// t runs from 0 up to but not including 1, so no segment repeats the start of the
				// next one.
				double t = (double) j / parts;
				double t2 = t * t;
				double t3 = t2 * t;
				for (int c = 0; c < 3; c++) {
					double p0 = controlPoints[i0 + c];
					double p1 = controlPoints[i1 + c];
					double p2 = controlPoints[i2 + c];
					double p3 = controlPoints[i3 + c];
					spline[n++] = 0.5 * (2.0 * p1 + (p2 - p0) * t
							+ (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t2
							+ (3.0 * p1 - p0 - 3.0 * p2 + p3) * t3);
				}
			}
		}
		// The curve ends exactly on the last control point, which the loop never reaches.
		System.arraycopy(controlPoints, nSegments * 3, spline, n, 3);
		return spline;
	}

	/**
	 * The same curve for a list of points.
	 */
	public static Vector<Point3d> createCatmullRom(Vector<Point3d> controlPoints, int nParts) {
		double[] ctrl = new double[controlPoints.size() * 3];
		int n = 0;
		for (Point3d p : controlPoints) {
			ctrl[n++] = p.x;
			ctrl[n++] = p.y;
			ctrl[n++] = p.z;
		}
		double[] spline = createCatmullRom(ctrl, nParts);
		Vector<Point3d> points = new Vector<Point3d>();
		// The guard keeps the loop from reading past the array, so the empty result gives an empty
		// list.
		for (int i = 0; i + 2 < spline.length; i += 3) {
			points.add(new Point3d(spline[i], spline[i + 1], spline[i + 2]));
		}
		return points;
	}
}
