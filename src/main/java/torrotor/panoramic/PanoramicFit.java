/*
 * Fits a smooth curve to the bright pixels of a 16-bit grayscale slice and then reshapes the
 * resulting point lists. The image is a row-major short[] indexed xs*y+x. The curve fits fill a
 * least-squares system with powers of normalized x, using reservoir sampling, and solve it through
 * the normal equations with Jama; they then evaluate the polynomial at each column and return
 * points sorted by x. The remaining methods work on LinkedList<Point> curves: they find the
 * lowest-y index, which splits a curve into two arms, and prune, thin, smooth and merge around it,
 * or clip and extend control polylines against a rectangle using line intersection and
 * extrapolation helpers. The two static flags are the only shared state, and they gate tracing,
 * marker pixels and a preview window. Some list methods reorder or add to the caller's list
 * instead of returning a copy: sortByX, splitCurve, cutControlPoints with a width, and the list
 * overloads of extendControlPoints.
 */
package torrotor.panoramic;

import Jama.Matrix;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import ralradex.tools.RxDebug;

import sellemex.tools.ImageTools;
import sellemex.tools.KMeans;

public class PanoramicFit {

	/**
	 * Gates console tracing. In generateCurve and generateCurve2 it also gates writing marker
	 * values into the image array at sampled and fitted pixels.
	 */
	private static boolean Debug = false;
	/**
	 * Gates a Swing window that shows the image array, with any Debug markings, after each
	 * polynomial fit.
	 */
	private static boolean DebugImage = false;

	public static void main(String[] args) {
		testCutControlPoints();
	}

	/**
	 * Builds two tight 2x2 squares far apart, eight points in all, so sparseOut passes its
	 * five-point minimum; distance 32 gives a squared-distance threshold of 2048.
	 */
	public static void test() {

		LinkedList<Point> points = new LinkedList<Point>();
		points.add(new Point(1, 1));
		points.add(new Point(1, 2));
		points.add(new Point(2, 1));
		points.add(new Point(2, 2));

		points.add(new Point(40, 40));
		points.add(new Point(40, 50));
		points.add(new Point(50, 40));
		points.add(new Point(50, 50));

		LinkedList<Point> pointsCut = sparseOut(points, 32);

		return;

	}

	/**
	 * Prints clipping results for segments that cross one or two rectangle edges, then extends the
	 * ends of a six-point arc to a 401x401 frame. Case 1 hits the lines x=0 and x=10 at y=2,
	 * giving (0,2) and (10,2).
	 */
	public static void testCutControlPoints() {
		LinkedList<Point> points = new LinkedList<Point>();
		LinkedList<Point> pointsCut;

		System.out.println("testCutControlPoints - 1");
		points.clear();
		points.add(new Point(-3, 2));
		points.add(new Point(13, 2));
		pointsCut = cutControlPoints(points, new Rectangle(0, 0, 10, 10));
		System.out.println(pointsCut.toString() + "\n");

		pointsCut = cutControlPoints(points, new Rectangle(0, 0, 5, 5));
		System.out.println(pointsCut.toString() + "\n");

		System.out.println("testCutControlPoints - 2");
		points.clear();
		points.add(new Point(5, -1));
		points.add(new Point(5, 12));
		pointsCut = cutControlPoints(points, new Rectangle(0, 0, 10, 10));
		System.out.println(pointsCut.toString() + "\n");

		System.out.println("testCutControlPoints - 3");
		points.clear();
		points.add(new Point(2, -1));
		points.add(new Point(11, 4));
		pointsCut = cutControlPoints(points, new Rectangle(0, 0, 10, 10));
		System.out.println(pointsCut.toString() + "\n");

		System.out.println("testCutControlPoints - 4");
		points.clear();
		points.add(new Point(1, 5));
		points.add(new Point(7, 12));
		pointsCut = cutControlPoints(points, new Rectangle(0, 0, 10, 10));
		System.out.println(pointsCut.toString() + "\n");

		System.out.println("testCutControlPoints - 5");
		points.clear();
		Point p1 = new Point(2, 2);
		Point p2 = new Point(4, 4);
		// On the line through (2,2) and (4,4) the slope is 1 and the intercept 0, so extrapolateX
		// returns the given y and p3 to p6 become (6,6), (8,8), (10,10) and (12,12).
		Point p3 = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, 6), 6);
		Point p4 = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, 8), 8);
		Point p5 = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, 10), 10);
		Point p6 = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, 12), 12);
		points.add(p1);
		points.add(p2);
		points.add(p3);
		points.add(p4);
		points.add(p5);
		points.add(p6);
		pointsCut = cutControlPoints(points, new Rectangle(0, 0, 4, 4));
		System.out.println(pointsCut.toString() + "\n");

		Point pe4 = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, 6), 6);
		System.out.println(pe4.toString() + "\n");

		Point pe5 = new Point(p4.x, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, p4.x));
		System.out.println(pe5.toString() + "\n");
		pointsCut = cutControlPoints(points, new Rectangle(0, 0, 6, 6));
		System.out.println(pointsCut.toString() + "\n");

		System.out.println("testCutControlPoints - 7");
		points.clear();
		points.add(new Point(48, 210));
		points.add(new Point(95, 104));
		points.add(new Point(189, 68));
		points.add(new Point(274, 107));
		points.add(new Point(320, 211));
		points.add(new Point(358, 339));

		System.out.println(points.toString() + "\n");
		pointsCut = extendControlPoints(points, new Rectangle(0, 0, 401, 401));
		System.out.println(pointsCut.toString() + "\n");

	}

	/**
	 * Collects every pixel whose value lies strictly between threshold[0] and threshold[1]. The
	 * scan is row-major, so points come out ordered by y, then x. threshold needs at least two
	 * entries.
	 */
	public static LinkedList<Point> getOccurences(short[] image, int xs, int ys, int[] threshold) {
		LinkedList<Point> points = new LinkedList<Point>();

		for (int y = 0; y < ys; y++) {
			for (int x = 0; x < xs; x++) {
				if (image[xs * y + x] > threshold[0] && image[xs * y + x] < threshold[1]) {
					points.add(new Point(x, y));
				}
			}
		}
		return points;
	}

	/**
	 * Counts pixels strictly above threshold over the same row-major layout; no positions are
	 * kept.
	 */
	public static int calcOccurences(short[] image, int xs, int ys, int threshold) {
		int nOccurences = 0;
		for (int y = 0; y < ys; y++) {
			for (int x = 0; x < xs; x++) {
				if (image[xs * y + x] > threshold) {
					nOccurences++;
				}
			}
		}
		return nOccurences;
	}

	// degree - number of coefficients of the fitting polynomial
	public static LinkedList<Point> generateCurve(short[] image, int xs, int ys, int threshold, int degree) {
		// Fits y as a polynomial in x with degree coefficients to the pixels above threshold, then
		// samples it at every column. Coordinates are divided by xs and ys, so every power of x
		// stays in [0,1) and the fitted y is a fraction of the height.
		System.out.println("PanoramicFit::generateCurve t=" + threshold);

		// At most this many pixels become equations. When fewer pixels pass, the untouched rows
		// stay all zero and add nothing to A^T·A or A^T·b, so they do not change the fit.
		int numberOfSamples = 3000;

		if (numberOfSamples > xs * ys) {
			numberOfSamples = xs * ys;
		}

		Matrix m = new Matrix(numberOfSamples, degree);
		Matrix b = new Matrix(numberOfSamples, 1);

		Random r = new Random();
		int nOccurences = 0;

		ArrayList<Point> debug = new ArrayList<Point>();

		Point boxLeftCorner = new Point(xs, ys);
		Point boxRightCorner = new Point(0, 0);

		System.out.println("Scanning for samples");

		for (int y = 0; y < ys; y++) {
			for (int x = 0; x < xs; x++) {
				if (image[xs * y + x] > threshold) {

					double xNorm = (double) x / (double) xs;
					double yNorm = (double) y / (double) ys;

					if (nOccurences < numberOfSamples) {

						// The row layout is 1, xNorm, xNorm², and so on up to degree terms, so
						// coefficient k multiplies xNorm^k.
						double coeff = 1.0;
						for (int deg = 0; deg < degree; deg++) {

							m.set(nOccurences, deg, coeff);
							coeff *= xNorm;
						}
						b.set(nOccurences, 0, yNorm);
						debug.add(new Point(x, y));
					}

					else {
						// Reservoir sampling gives every hit the same final chance of being in the
						// matrix. With 3000 rows, the 6000th hit (nOccurences 5999) draws from
						// 0..5999 and lands in a row with probability 3000/6000 = 0.5.
						int index = r.nextInt(nOccurences + 1);

						if (index < numberOfSamples) {

							double coeff = 1.0;

							for (int deg = 0; deg < degree; deg++) {

								m.set(index, deg, coeff);
								coeff *= xNorm;
							}
							b.set(index, 0, yNorm);
							// debug is replaced at the same index, so it keeps matching the matrix
							// rows.
							debug.set(index, new Point(x, y));
						}
					}

					nOccurences++;
				}

			}
		}

		System.out.println("Scanning for samples - done");

		if (Debug) {
			System.out.println("Occurencies: " + nOccurences);
			System.out.println(
					"CurveFit BOX: (" + boxLeftCorner.x + "," + boxLeftCorner.y + ")-" + "(" + boxRightCorner.x + "," + boxRightCorner.y + ")");
		}

		// Returns an empty list rather than solving a system with no data.
		if (nOccurences == 0) {
			System.out.println("-------> PanoramicFit::generateCurve - WRONG THRESHOLD, NO POINTS FOUND!!! <--------");
			return new LinkedList<Point>();
		}

		// A * x = b => x = inv(tr(A)*A)*tr(A)*b
		System.out.println("Solving equation");
		// Normal equations: A^T·A is degree×degree. With fewer distinct sampled x values than
		// degree it is singular, and Jama's inverse throws instead of returning coefficients.
		Matrix mt = m.transpose();
		Matrix mtm = mt.times(m);
		Matrix mtminvmt = mtm.inverse().times(mt);
		Matrix coeffs = mtminvmt.times(b);
		System.out.println("Solving equation - done");

		LinkedList<Point> curve = new LinkedList<Point>();

		for (int i = 0; i < debug.size(); i++) {
			Point p = debug.get(i);
			if (Debug) image[xs * p.y + p.x] = 2000;
		}

		if (Debug) {
			System.out.print("Curve Fit Begin:\n");
		}
		int xStep = 1;
		// Evaluates the polynomial at each column by accumulating powers in foo, then scales the
		// fraction back to a row, truncating toward zero. Rows outside 0..ys-1 are skipped, so the
		// curve can have fewer than xs points and gaps where it leaves the image. Example:
		// coefficients 0.5 then zeros, with ys 400, put every point on row 200.
		for (int x = 0; x < xs; x += xStep) {

			double y = 0;
			double foo = 1.0;
			double xNorm = (double) x / (double) xs;

			for (int deg = 0; deg < degree; deg++) {
				y += foo * coeffs.get(deg, 0);
				foo *= xNorm;
			}

			int y_int = (int) (y * (double) ys);

			if (Debug) {
				if (y_int >= 0 && y_int < ys) {
					image[xs * y_int + x] = 1000;
				}
			}

			if (Debug) System.out.print("(" + x + "," + y_int + ") ");

			if (y_int >= 0 && y_int < ys) {
				curve.add(new Point(x, y_int));
				if (Debug) image[xs * y_int + x] = 4095;
			}

			if ((x + xStep > xs) && (x + xStep < (x + 2 * xStep))) {
				x = xs - xStep - 1;
			}
		}

		// The preview shows the image array after Debug marking, scaled from 16 to 8 bits. The
		// frame is disposed on close, and showing it does not block the return.
		if (DebugImage) {
			System.out.print("Curve Fit End:\n");

			BufferedImage img = ImageTools.createGrayscaleImage16(xs, ys, image);
			img = ImageTools.scale16to8(img);

			JFrame frame = new JFrame();

			frame.getContentPane().setLayout(new FlowLayout());
			frame.getContentPane().add(new JLabel("PanoramicCurve Fit debug"));
			frame.getContentPane().add(new JLabel(new ImageIcon(img)));

			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			frame.setSize(img.getWidth() + 10, img.getHeight() + 50);
			frame.setLocation(200, 200);
			frame.setBackground(Color.WHITE);

			frame.setVisible(true);
		}

		// Collections.sort is stable, and the points were already added in increasing x.
		sortByX(curve);

		System.out.println("generateCurve - end");

		return curve;
	}

	// aDegree - number of polynomial coefficients, used when between 2 and 4, otherwise 5
	public static LinkedList<Point> generateCurve2(short[] image, int xs, int ys, int[] threshold, int aDegree) {
		// Variant of the fit that takes a value band instead of a single threshold, collects
		// candidates through getOccurences and feeds them to the matrix in x order.
		System.out.println("PanoramicFit::generateCurve2 t=" + threshold);

		// From here on, image refers to the array returned by ImageTools.maxFiltering;
		// thresholding and Debug marking both use that array.
		image = ImageTools.maxFiltering(image, 10, xs, ys);

		int numberOfSamples = 8192;
		int degree = 5;

		// degree therefore stays at least 2, which the column-1 scan for xMin and xMax relies on.
		if (aDegree > 1 && aDegree < 5) {
			degree = aDegree;
		}

		System.out.println("generateCurve degree " + degree);

		if (numberOfSamples > xs * ys) {
			numberOfSamples = xs * ys;
		}

		Matrix m = new Matrix(numberOfSamples, degree);
		Matrix b = new Matrix(numberOfSamples, 1);

		Random r = new Random();
		int nOccurences = 0;

		ArrayList<Point> debug = new ArrayList<Point>();

		Point boxLeftCorner = new Point(xs, ys);
		Point boxRightCorner = new Point(0, 0);

		System.out.println("Scanning for samples");

		short[] samplesArray = new short[xs * ys];

		// The list is sorted by x, and stably, so y order within a column is kept. The first
		// numberOfSamples rows are therefore filled from the leftmost columns before random
		// replacement starts.
		LinkedList<Point> data = getOccurences(image, xs, ys, threshold);
		sortByX(data);

		for (Point p : data) {

			int x = p.x;
			int y = p.y;
			double xNorm = (double) x / (double) xs;
			double yNorm = (double) y / (double) ys;

			if (nOccurences < numberOfSamples) {

				double coeff = 1.0;
				for (int deg = 0; deg < degree; deg++) {
					m.set(nOccurences, deg, coeff);
					coeff *= xNorm;
				}
				b.set(nOccurences, 0, yNorm);
				// debug records only the first numberOfSamples hits; the replacements below do not
				// update it.
				debug.add(new Point(x, y));
			}

			else {
				// Once the rows are full, the k-th hit, counted from 0, replaces a random row
				// with probability numberOfSamples/(k+1).
				int index = r.nextInt(nOccurences + 1);
				if (index < numberOfSamples) {
					double coeff = 1.0;

					for (int deg = 0; deg < degree; deg++) {

						m.set(index, deg, coeff);
						coeff *= xNorm;
					}
					b.set(index, 0, yNorm);
				}
			}

			nOccurences++;

			// Tracks the bounding box of all hits, which is printed only when Debug is on.
			if (x < boxLeftCorner.x) boxLeftCorner.x = x;
			if (y < boxLeftCorner.y) boxLeftCorner.y = y;
			if (x > boxRightCorner.x) boxRightCorner.x = x;
			if (y > boxRightCorner.y) boxRightCorner.y = y;

		}

		if (Debug) {
			System.out.println("Occurencies: " + nOccurences);
			System.out.println(
					"CurveFit BOX: (" + boxLeftCorner.x + "," + boxLeftCorner.y + ")-" + "(" + boxRightCorner.x + "," + boxRightCorner.y + ")");
		}

		if (nOccurences == 0) {
			System.out.println("-------> PanoramicFit::generateCurve - WRONG THRESHOLD, NO POINTS FOUND!!! <--------");
			return new LinkedList<Point>();
		}

		// Add anchor points at both ends to start and exit curve at upper
		// positions

		double xMin = 1.0;
		double xMax = 0.0;

		// Column 1 holds xNorm for each row. Rows left unfilled still hold 0, which pulls xMin to
		// 0 whenever there are fewer hits than rows.
		for (int i = 0; i < numberOfSamples; i++) {

			if (m.get(i, 1) < xMin) xMin = m.get(i, 1);
			if (m.get(i, 1) > xMax) xMax = m.get(i, 1);
		}

		int nAnchors = 0;

		// Each pass writes row i with powers of xMin and row nAnchors+i with powers of xMax, both
		// with target 1.0, which maps to row ys after scaling. With nAnchors at 0, no row is
		// touched.
		for (int i = 0; i < nAnchors; i++) {

			// Anchors for straight end parts

			double coeff = 1.0;
			for (int deg = 0; deg < degree; deg++) {
				m.set(i, deg, coeff);
				coeff *= xMin;
			}
			b.set(i, 0, 1.0);

			double coeff1 = 1.0;
			for (int deg = 0; deg < degree; deg++) {
				m.set(nAnchors + i, deg, coeff1);
				coeff1 *= xMax;
			}
			b.set(nAnchors + i, 0, 1.0);

		}

		// A * x = b => x = inv(tr(A)*A)*tr(A)*b
		System.out.println("Solving equation");
		Matrix mt = m.transpose();
		Matrix mtm = mt.times(m);
		Matrix mtminvmt = mtm.inverse().times(mt);
		Matrix coeffs = mtminvmt.times(b);
		System.out.println("Solving equation - done");

		LinkedList<Point> curve = new LinkedList<Point>();

		for (int i = 0; i < debug.size(); i++) {
			Point p = debug.get(i);
			if (Debug) image[xs * p.y + p.x] = 4095;
		}

		if (Debug) {
			System.out.print("Curve Fit Begin:\n");
		}
		int xStep = 1;
		// Same evaluation as generateCurve: the fraction is multiplied by ys and truncated, and
		// off-image rows are dropped.
		for (int x = 0; x < xs; x += xStep) {

			double y = 0;
			double foo = 1.0;
			double xNorm = (double) x / (double) xs;

			for (int deg = 0; deg < degree; deg++) {
				y += foo * coeffs.get(deg, 0);
				foo *= xNorm;
			}

			int y_int = (int) (y * (double) ys);

			if (y_int >= 0 && y_int < ys) {
				if (Debug) image[xs * y_int + x] = 2500;
				curve.add(new Point(x, y_int));
			}
		}

		if (DebugImage) {
			System.out.print("Curve Fit End:\n");

			BufferedImage img = ImageTools.createGrayscaleImage16(xs, ys, image);
			img = ImageTools.scale16to8(img);

			JFrame frame = new JFrame();

			frame.getContentPane().setLayout(new FlowLayout());
			frame.getContentPane().add(new JLabel("PanoramicCurve Fit debug"));
			frame.getContentPane().add(new JLabel(new ImageIcon(img)));

			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			frame.setSize(img.getWidth() + 10, img.getHeight() + 50);
			frame.setLocation(200, 200);
			frame.setBackground(Color.WHITE);

			frame.setVisible(true);
		}

		sortByX(curve);

		System.out.println("generateCurve - end");

		return curve;
	}

	/**
	 * Keeps a stretch of points in list order. It starts at the end of the first run where y does
	 * not decrease, continues through the following run where y does not increase, and stops
	 * before the last point of the next non-decreasing run. Example: y values 5,6,7,4,2,3,8,9,1
	 * give leftIndex 2, midIndex 4 and rightIndex 7, so the points at 2..6 (y 7,4,2,3,8) are
	 * returned as copies.
	 */
	public static LinkedList<Point> cutBoundaries(LinkedList<Point> points) {
		System.out.println("cutBoundaries");

		// 1. Search for curve ends anomalities

		LinkedList<Point> curve = new LinkedList<Point>();

		// Empty input yields a new empty list.
		if (points.isEmpty()) {
			return curve;
		}

		Point maxLeft, maxRight;
		int leftIndex = 0, rightIndex = 0, midIndex = 0;
		int maxCount = 0, width = 0;

		maxLeft = new Point(0, 0);
		maxRight = new Point(0, 0);
		Point pp = (Point) points.getFirst().clone();

		// pp always holds the previously accepted point. Each loop stops at the first step that
		// breaks its direction, and the next loop restarts at the index where the last one ended.
		for (int i = 0; i < points.size(); i++) {
			Point p = points.get(i);
			if (p.y < pp.y) {
				break;
			}
			pp = (Point) p.clone();
			leftIndex = i;
		}
		midIndex = leftIndex;
		for (int i = leftIndex; i < points.size(); i++) {
			Point p = points.get(i);
			if (p.y > pp.y) {
				break;
			}
			pp = (Point) p.clone();
			midIndex = i;
		}
		rightIndex = midIndex;
		for (int i = midIndex; i < points.size(); i++) {
			Point p = points.get(i);
			if (p.y < pp.y) {
				break;
			}
			pp = (Point) p.clone();
			rightIndex = i;
		}

		maxLeft = points.get(leftIndex);
		maxRight = points.get(rightIndex);
		Point midPoint = points.get(midIndex);

		curve.addAll(points.subList(leftIndex, rightIndex));

		System.out.println("\n leftIndex=" + leftIndex + "  midIndex=" + midIndex + " rightIndex=" + rightIndex);
		int indexMinY = getIndexMinY(curve) + leftIndex;

		// When all three indices coincide, the caller's own list is returned, not a copy.
		if (leftIndex == rightIndex) {
			System.out.println("Can't find boundaries!");
			return points;
		}
		curve.clear();
		// Copies are made so that later edits of the result do not touch the caller's points.
		for (Point p : points.subList(leftIndex, rightIndex)) {
			curve.add((Point) p.clone());
		}
		if (Debug) {
			System.out.println("\nCutBoundaries: Curve :");
			RxDebug.print(curve);
			System.out.println();
		}
		return curve;
	}

	/**
	 * Prints, for diagnosis only, calcAngle from the lowest point to each point on its left (down
	 * to index 1) and on its right. The list is returned unchanged.
	 */
	public static LinkedList<Point> cutBoundaries2(LinkedList<Point> curve) {
		System.out.println("cutBoundaries");

		// 1. Search for curve ends anomalities

		int minIndex = getIndexMinY(curve);

		if (curve.isEmpty() || minIndex < 0 || minIndex > curve.size()) {
			return curve;
		}

		// toArray drops null entries. getIndexMinY also skips nulls when counting, so minIndex
		// indexes the compacted array.
		Point[] array = toArray(curve);

		double a = 0;
		System.out.println(" cutBoundaries2  left");
		for (int index = minIndex; index > 0; index--) {

			a = calcAngle(array[minIndex], array[index]);
			System.out.format(" %.2f,  ", a);
		}
		System.out.println(" cutBoundaries2  right");
		for (int index = minIndex; index < array.length; index++) {

			a = calcAngle(array[minIndex], array[index]);
			System.out.format(" %.2f,  ", a);
		}

		return curve;
	}

	/**
	 * Treats each point as a two-attribute record (x, y) and runs KMeans with K clusters and the
	 * KEEP_ENDPOINTS option. Each returned non-empty record becomes a Point, with coordinates
	 * truncated by intValue.
	 */
	public static LinkedList<Point> getClusters(LinkedList<Point> points, int K) {
		System.out.println("PanoramicFit::getClusters(points:" + points.size() + " clusters:" + K + ")");

		ArrayList<KMeans.Record> dataset = new ArrayList<KMeans.Record>();

		LinkedList<Point> centers = new LinkedList<Point>();

		// Generating sample points
		for (Point p : points) {

			ArrayList<Double> attributes = new ArrayList<Double>();
			attributes.add(Double.valueOf(p.x));
			attributes.add(Double.valueOf(p.y));
			dataset.add(new KMeans.Record(attributes));
		}

		KMeans.Options ops = KMeans.Options.KEEP_ENDPOINTS;

		ArrayList<KMeans.Record> clusters = new KMeans().doClustering(dataset, K, ops);

		if (!clusters.isEmpty()) {
			for (KMeans.Record r : clusters) {
				if ((r != null) & (!r.getAttributes().isEmpty())) {
					centers.add(new Point(r.getAttributes().get(0).intValue(),
							r.getAttributes().get(1).intValue()));
				}
			}
		}
		return centers;
	}

	/**
	 * Same scan as calcOccurences, but returns the positions, in row-major order, of pixels
	 * strictly above threshold.
	 */
	public static LinkedList<Point> generatePoints(short[] image, int xs, int ys, int threshold) {
		System.out.println("PanoramicFit::generatePoints t=" + threshold);

		LinkedList<Point> points = new LinkedList<Point>();

		Point boxLeftCorner = new Point(xs, ys);
		Point boxRightCorner = new Point(0, 0);

		for (int y = 0; y < ys; y++) {
			for (int x = 0; x < xs; x++) {
				if (image[xs * y + x] > threshold) {

					points.add(new Point(x, y));
				}
			}
		}
		return points;
	}

	/**
	 * Joins two curves around their lowest points. First curveEst is trimmed where its arms pass
	 * the heights of curveStd's ends. The result is then the start of curveStd down to est's first
	 * height, all of curveEst, and the points of std's right arm lying lower than est's last
	 * point. Both lists must be non-empty, because getFirst throws on an empty list. The merged
	 * list holds the same Point objects as the inputs, and curveEst itself is modified when
	 * trimmed.
	 */
	public static LinkedList<Point> mergeCurvePoints(LinkedList<Point> curveEst, LinkedList<Point> curveStd) {

		Point leftPointStd = new Point(curveStd.getFirst());
		Point rightPointStd = new Point(curveStd.getLast());

		Point leftPointEst = new Point(curveEst.getFirst());
		Point rightPointEst = new Point(curveEst.getLast());

		if (Debug) {
			System.out.println();
			System.out.println("leftPointStd:  (" + leftPointStd.x + "," + leftPointStd.y + ")");
			System.out.println("rightPointStd:  (" + rightPointStd.x + "," + rightPointStd.y + ")");
			System.out.println("leftPointEst:  (" + leftPointEst.x + "," + leftPointEst.y + ")");
			System.out.println("rightPointEst:  (" + rightPointEst.x + "," + rightPointEst.y + ")");
		}

		boolean bCutLeft = (leftPointStd.x > leftPointEst.x) && (leftPointStd.y < leftPointEst.y);
		boolean bCutRight = (rightPointStd.x < rightPointEst.x) && (rightPointStd.y > rightPointEst.y);

		int leftIndex = 0;
		int rightIndex = 0;

		// The lowest point of the estimated curve splits it into a left arm, before this index,
		// and a right arm.
		int minEstPointIndex = getIndexMinY(curveEst);
		Point minEstPoint = (Point) curveEst.get(minEstPointIndex).clone();

		// leftIndex is the first point on est's left arm that is higher than std's first point,
		// meaning it has a smaller y. A match at index 0 leaves leftIndex at 0, the same as no
		// match at all.
		for (int index = 0; index < minEstPointIndex; index++) {
			Point p = curveEst.get(index);
			if (p.y < leftPointStd.y) { // swap curve start place
				leftIndex = index;
				System.out.format(
						" leftIndex: %d, point (%d,%d) ",
						leftIndex,
						p.x,
						p.y);
				break;
			}
		}

		// rightIndex is the first point at or right of est's minimum whose y is larger than that
		// of std's last point.
		for (int index = minEstPointIndex; index < curveEst.size(); index++) {
			Point p = curveEst.get(index);
			if (p.y > rightPointStd.y) { // swap curve end place
				rightIndex = index;
				System.out.format(
						" rightIndex: %d, point (%d,%d) ",
						rightIndex,
						p.x,
						p.y);
				break;
			}
		}

		// Trimming needs both cut points. The sublist excludes rightIndex, and curveEst is
		// rewritten in place, so the caller sees the trimmed list.
		if (leftIndex > 0 && rightIndex > 0) {
			LinkedList<Point> curveEst2 = new LinkedList<Point>();
			curveEst2.addAll(curveEst.subList(leftIndex, rightIndex));

			curveEst.clear();
			curveEst.addAll(curveEst2);
			curveEst2.clear();
		}

		leftPointEst = new Point(curveEst.getFirst());
		rightPointEst = new Point(curveEst.getLast());

		// left part of the standard curve, the estimated curve, then the right part of the standard curve
		LinkedList<Point> mergedList = new LinkedList<Point>();

		int minStdPointIndex = getIndexMinY(curveStd);
		Point minCurvePoint = (Point) curveStd.get(minStdPointIndex).clone();
		System.out.println("minCurvePoint:  (" + minCurvePoint.x + "," + minCurvePoint.y + ") index=" + minStdPointIndex);
		System.out.println();

		// Std points are taken from the start until one reaches est's first height or higher (y
		// not larger), so the joined line descends without overlap.
		for (int index = 0; index < minStdPointIndex; index++) {
			Point p = curveStd.get(index);
			if (p.y <= leftPointEst.y) { // start to extend left edge
				break;
			}
			mergedList.add(p);
		}

		mergedList.addAll(curveEst);

		// This loop does not stop at the first match. Every std point at or after its minimum with
		// a larger y than est's last point is appended, in order.
		for (int index = minStdPointIndex; index < curveStd.size(); index++) {
			Point p = curveStd.get(index);
			if (p.y > rightPointEst.y) { // start to extend right edge
				mergedList.add(p);
			}
		}

		if (Debug) System.out.println("\nMergeCurvePoints: CurveMerged after right added: ");

		return mergedList;
	}

	/**
	 * Works on a copy and removes points whose step angle drops, walking outward from the lowest
	 * point: first toward the start of the list, then toward the end. The angle is atan2 of the
	 * squared dy and dx, in degrees, so it lies in 0..90; steps with no vertical change keep the
	 * previous angle. An empty list is returned as is.
	 */
	public static LinkedList<Point> filterOutSpikes(LinkedList<Point> points) {
		System.out.println("\nfilterOutSpikes\n");

		int dD = 0;

		if (points.isEmpty()) {
			return points;
		}

		LinkedList<Point> curve = new LinkedList<Point>();
		curve.addAll(points);

		int minPointIndex = getIndexMinY(curve);
		Point minCurvePoint = new Point(curve.get(minPointIndex));
		System.out.println("minCurvePoint:  (" + minCurvePoint.x + "," + minCurvePoint.y + ") index=" + minPointIndex);

		double angle = 0, anglePrev = 0;
		double dx = 1, dy = 1;

		// 1. Left
		Iterator<Point> it = curve.descendingIterator();
		Point prevPoint = new Point(minCurvePoint);

		int itIndex = 0;
		// Descending iteration yields indices from size-1 downward. After size-minPointIndex
		// steps, prevPoint is a copy of the lowest point and the iterator continues from
		// minPointIndex-1 toward index 0.
		while (it.hasNext() && itIndex < (curve.size() - minPointIndex)) {
			prevPoint = new Point(it.next());
			itIndex++;
		}

		while (it.hasNext()) {
			Point cur = it.next();

			dx = (cur.x - prevPoint.x) * (cur.x - prevPoint.x);
			dy = (cur.y - prevPoint.y) * (cur.y - prevPoint.y);

			if (dy != 0) {
				angle = Math.atan2(dy, dx) * 180.0 / Math.PI;
			}

			// A point is dropped when its step from the previous point is flatter than the step
			// before it, for example 30° after 45°.
			if (angle < anglePrev) {
			
				System.out.println(
						"   curve.remove left point (" + cur.x + "," + cur.y + ")    refPoint (" + prevPoint.x + "," + prevPoint.y + ")");

				it.remove();
			}

			// prevPoint moves to cur even when cur was removed, so the next step is measured from
			// the removed position.
			prevPoint.x = cur.x;
			prevPoint.y = cur.y;
			anglePrev = angle;

		}

		// 2. Right

		minPointIndex = getIndexMinY(curve);
		// The lowest index is recomputed because the left pass can shift indices.
		minCurvePoint = new Point(curve.get(minPointIndex));
		System.out.println("minCurvePoint:  (" + minCurvePoint.x + "," + minCurvePoint.y + ") index=" + minPointIndex);

		it = curve.iterator();

		itIndex = 0;
		// Stops with prevPoint at index minPointIndex-1, so the first step examined goes into the
		// lowest point. When minPointIndex is 0, prevPoint keeps its last left-pass value.
		// anglePrev carries over from the left pass and is not reset.
		while (it.hasNext() && itIndex < minPointIndex) {
			prevPoint = (Point) it.next().clone();
			itIndex++;
		}

		while (it.hasNext()) {
			Point cur = it.next();

			dx = (cur.x - prevPoint.x) * (cur.x - prevPoint.x);
			dy = (cur.y - prevPoint.y) * (cur.y - prevPoint.y);

			if (dy != 0) {
				angle = Math.atan2(dy, dx) * 180.0 / Math.PI;
			}

			if (angle < anglePrev) {
				System.out.println(
						"   curve.remove right point (" + cur.x + "," + cur.y + ")    refPoint (" + prevPoint.x + ","
								+ prevPoint.y + ")");
				it.remove();
			}

			prevPoint.x = cur.x;
			prevPoint.y = cur.y;
			anglePrev = angle;

		}

		// isCurveNice only prints where an arm breaks monotonic order.
		isCurveNice(curve);
		return curve;
	}

	/**
	 * For two or more points, returns the stored Point at getIndexMinY, not a copy. A list of zero
	 * or one point yields a new (0,0).
	 */
	static Point getMinYPoint(LinkedList<Point> points) {
		if (points.size() > 1) { return points.get(getIndexMinY(points)); }
		return new Point(0, 0);
	}

	/**
	 * Finds the lowest point (smallest y) as the first minimum plus half the number of points that
	 * share that y at or after it, so a flat bottom reports its middle. Example: y 5,3,3,3,7 gives
	 * first minimum 1 and three ties, so 1+1 = 2. Ties need not be adjacent: y 3,5,3 gives 0+1 =
	 * 1, which is the point with y 5. Empty lists give 0.
	 */
	static int getIndexMinY(LinkedList<Point> points) {
		int minPointIndex = 0;
		int curIndex = 0;
		int minWidth = 0;

		if (points.isEmpty()) {
			return 0;
		}

		// The first point counts itself as a tie on the first pass, which is why minWidth begins
		// at 0.
		Point minCurvePoint = new Point(points.getFirst());

		for (Point p : points) {
			if (p != null && minCurvePoint != null) {
				if (p.y < minCurvePoint.y) {
					minCurvePoint = new Point(p);
					minPointIndex = curIndex;
					minWidth = 1;
				} else {
					if (p.y == minCurvePoint.y) {
						minWidth++;
					}
				}
				curIndex++;
			} else {
				// Null entries are reported and skipped without advancing curIndex, so the index
				// matches toArray's compacted array.
				System.out.println(" --------------------->            getIndexMinY - null point!          <---------------------");
			}
		}
		minPointIndex += minWidth / 2;

		return minPointIndex;
	}

	/**
	 * Same as getIndexMinY, except that null entries are skipped silently.
	 */
	static int getIndexMinY2(LinkedList<Point> points) {
		int minPointIndex = 0;
		int curIndex = 0;
		int minWidth = 0;

		if (points.isEmpty()) {
			return 0;
		}

		Point minCurvePoint = new Point(points.getFirst());

		for (Point p : points) {
			if (p != null && minCurvePoint != null) {
				if (p.y < minCurvePoint.y) {
					minCurvePoint = new Point(p);
					minPointIndex = curIndex;
					minWidth = 1;
				} else {
					if (p.y == minCurvePoint.y) {
						minWidth++;
					}
				}
				curIndex++;
			}
		}
		minPointIndex += minWidth / 2;

		return minPointIndex;
	}

	/**
	 * Checks that before the lowest point each step keeps x non-decreasing and y non-increasing,
	 * and that from the lowest point on x and y are both non-decreasing. It prints the first break
	 * in each arm. The returned flag is the outcome of the last comparison in the second loop. An
	 * empty list throws from curve.get.
	 */
	static boolean isCurveNice(LinkedList<Point> curve) {
		boolean bNice = false;

		int minPointIndex = getIndexMinY(curve);
		Point minCurvePoint = new Point(curve.get(minPointIndex));

		Point pp = new Point(curve.getFirst());

		// The first comparison is the first point against itself, which always passes.
		for (int i = 0; i < minPointIndex; i++) {
			Point p = curve.get(i);

			bNice = (p.x >= pp.x) && (p.y <= pp.y);

			if (!bNice) {
				System.out.println(
						"   curve not nice !(" + p.x + "," + p.y + ") refPoint (" + pp.x + "," + pp.y + ")  index:"
								+ i);
				break;
			}

			pp.x = p.x;
			pp.y = p.y;
		}

		pp = new Point(curve.get(minPointIndex));

		for (int i = minPointIndex; i < curve.size(); i++) {
			Point p = curve.get(i);

			bNice = (p.x >= pp.x) && (p.y >= pp.y);

			if (!bNice) {
				System.out.println(
						"   curve not nice !(" + p.x + "," + p.y + ") refPoint (" + pp.x + "," + pp.y + ")  index:"
								+ i);
				break;
			}

			pp.x = p.x;
			pp.y = p.y;
		}

		return bNice;
	}

	/**
	 * Walks the list in order and drops points closer than sqrt(2·distance²) to the last kept
	 * point; the first and last points are kept. Example: distance 32 gives dD 2048, so neighbours
	 * under about 45.25 pixels apart are removed. Lists under three points are returned as is;
	 * other inputs are copied first.
	 */
	public static LinkedList<Point> sparseOutOld(LinkedList<Point> points, int distance) {
		int dD = distance * distance * 2;

		if (points.size() < 3) {
			return points;
		}

		LinkedList<Point> curve = new LinkedList<Point>();
		curve.addAll(points);

		int minIndex = getIndexMinY(curve);

		Iterator<Point> it = curve.iterator();

		Point prevPoint = new Point(it.next());

		int curIndex = 0;
		while (it.hasNext()) {
			Point cur = it.next();

			double angle = 0, anglePrev = 0;
			double dx, dy;
			dx = dy = 1;

			if (curIndex < minIndex) {

				dx = (cur.x - prevPoint.x) * (cur.x - prevPoint.x);
				dy = (cur.y - prevPoint.y) * (cur.y - prevPoint.y);

			} else {
				dx = (prevPoint.x - cur.x) * (prevPoint.x - cur.x);
				dy = (prevPoint.y - cur.y) * (prevPoint.y - cur.y);

			}

			if (dy != 0) {
				angle = Math.atan2(dy, dx) * 180.0 / Math.PI;

			}

			int d = (cur.x - prevPoint.x) * (cur.x - prevPoint.x) + (cur.y - prevPoint.y) * (cur.y - prevPoint.y);

			System.out.println("             d=" + d + ", dD=" + dD + "  angle= " + angle + " atan= " + Math.atan(angle));

			// the last point is always kept
			if (((d < dD) || (angle < anglePrev)) && it.hasNext()) {
				System.out.println(
						"   remove sparse point (" + cur.x + "," + cur.y + ") refPoint (" + prevPoint.x + ","
								+ prevPoint.y + ")");
				it.remove();
			} else {
				// The reference moves only to kept points, so runs of close points collapse onto
				// the first of them.
				prevPoint.x = cur.x;
				prevPoint.y = cur.y;
			}
			curIndex++;
			anglePrev = angle;

		}

		isCurveNice(curve);
		System.out.println("SparseOut was " + points.size() + " now " + curve.size());

		return curve;
	}

	/**
	 * Diagnostic only: prints calcAngle between neighbours and half the central differences around
	 * each interior point. Lists under three points print nothing.
	 */
	public static void calcAngles(LinkedList<Point> points) {

		int minIndex = getIndexMinY(points);

		if (points.size() < 3 || minIndex < 0 || minIndex > points.size()) {
			return;
		}

		Point[] array = toArray(points);

		double a = 0;
		System.out.println(" calcAngles  All");
		for (int index = 0; index < array.length - 1; index++) {

			a = calcAngle(array[index], array[index + 1]);
			System.out.format(" [%d] %.2f,  ", index, a);
		}

		System.out.println("\n calc Dx  All:");
		for (int index = 1; index < array.length - 1; index++) {
			// dX holds half the y change and dY half the x change across the two neighbours,
			// truncated by integer division, so y going from 10 to 15 gives dX 2. The tiny addend
			// keeps the printed ratio finite when dY is 0.
			int dX = (array[index + 1].y - array[index - 1].y) / 2;
			int dY = (array[index + 1].x - array[index - 1].x) / 2;
			System.out.format(" dX=%d,  \t dY=%d dX/dY=%.3f\n", dX, dY, dX / (dY + 0.000000001));
		}
		System.out.println();

	}

	/**
	 * Returns new Point copies of the non-null entries in list order. The first pass sizes the
	 * array, so each null shifts the later indices down by one.
	 */
	public static Point[] toArray(LinkedList<Point> points) {

		int count = 0;
		int size = 0;

		for (Point p : points) {
			if (p != null) {
				size++;
			}
		}

		Point[] array = new Point[size];

		for (Point p : points) {
			if (p != null && count < array.length) {
				array[count++] = new Point(p.x, p.y);
			}
		}

		return array;
	}

	/**
	 * Thins both arms of the curve outward from its lowest point and smooths the lowest point
	 * itself, returning new Point copies. dD is 2·distance², e.g. 2048 for distance 32 (about
	 * 45.25 pixels). Lists under five points are returned unchanged and uncopied.
	 */
	public static LinkedList<Point> sparseOut(LinkedList<Point> points, int distance) {
		int dD = distance * distance * 2;

		if (points.size() < 5) {
			return points;
		}

		// Math.max keeps minIndex-1 a valid index when the lowest point is first.
		int minIndex = Math.max(getIndexMinY(points), 1);

		if (points.isEmpty() || minIndex < 0 || minIndex > points.size()) {
			return points;
		}

		Point[] array = toArray(points);

		double dx = 1, dy = 1;
		double dA = 0;
		double angle = 0, anglePrev = 0;

		// down right
		Point p2 = array[minIndex - 1];
		// Left arm, walking from minIndex-2 down to index 2: array[i] is nulled when array[i-1],
		// the point beyond it, lies within sqrt(dD) of the last kept reference p2. Otherwise
		// array[i] becomes the reference. Indices 0, 1 and minIndex-1 are never nulled here.
		for (int i = minIndex - 2; i > 1; i--) {

			Point p3 = array[i - 1];

			if ((p2 != null) && (p3 != null)) {
				int d = (p2.x - p3.x) * (p2.x - p3.x) + (p2.y - p3.y) * (p2.y - p3.y);

				if (d < dD) {
					array[i] = null;
				} else {
					p2 = array[i];
				}

			}
		}

		// down left
		if (minIndex < array.length - 1) {
			// The right arm and the apex run only when a point follows the minimum. The right arm
			// mirrors the left from minIndex+2 up to length-2, comparing against array[i+1];
			// minIndex+1 and the last index stay.
			p2 = array[minIndex + 1];
			for (int i = minIndex + 2; i < array.length - 1; i++) {

				Point p3 = array[i + 1];

				if ((p2 != null) && (p3 != null)) {
					int d = (p2.x - p3.x) * (p2.x - p3.x) + (p2.y - p3.y) * (p2.y - p3.y);

					if (d < dD) {
						array[i] = null;
					} else {
						p2 = array[i];
					}

				}
			}

			// Neither neighbour of the minimum is nulled above, so the smoothing sees real points:
			// x stays and y becomes the average of the three.
			array[minIndex] = triangleSmooth(array[minIndex - 1], array[minIndex], array[minIndex + 1]);

			p2 = array[minIndex];
			// On the first pass, p3 is the smoothed minimum itself, so d is 0 and
			// array[minIndex-1] is nulled whenever dD/2 is positive. On the second pass, the
			// minimum is nulled when array[minIndex+1] lies within distance of it, since dD/2
			// equals distance².
			for (int i = minIndex - 1; i < minIndex + 1; i++) {

				Point p3 = array[i + 1];

				if ((p2 != null) && (p3 != null)) {
					int d = (p2.x - p3.x) * (p2.x - p3.x) + (p2.y - p3.y) * (p2.y - p3.y);

					if (d < dD / 2) {
						array[i] = null;
					} else {
						p2 = array[i];
					}

				}
			}
		}

		LinkedList<Point> curve = new LinkedList<Point>();

		// Surviving entries are copied in their original order, with nulls skipped.
		for (Point p : array) {
			if (p != null) {
				curve.add(new Point(p.x, p.y));
			}
		}

		return curve;
	}

	/**
	 * Replaces each point's y with the integer average of its own and its neighbours' y, keeping
	 * x. It walks each arm outward from the lowest point, then smooths the lowest point last. It
	 * returns new copies, or the input list itself when empty.
	 */
	public static LinkedList<Point> triangleSmooth2Way(LinkedList<Point> points, int nRounds) {

		int minIndex = getIndexMinY(points);

		if (points.isEmpty() || minIndex < 0 || minIndex > points.size()) {
			return points;
		}

		Point[] array = toArray(points);

		// down right
		for (int i = minIndex - 2; i > 0; i--) {

			// Going downward, array[i+1] was already smoothed on the previous step, so each new
			// value mixes a smoothed right neighbour with an original left one. Index 0 and
			// minIndex-1 are not replaced.
			array[i] = triangleSmooth(array[i - 1], array[i], array[i + 1]);
		}

		// down left
		for (int i = minIndex + 2; i < array.length - 1; i++) {

			// Going upward on the right arm, the left neighbour is already smoothed; minIndex+1
			// and the last index stay original.
			array[i] = triangleSmooth(array[i - 1], array[i], array[i + 1]);
		}

		// Skipped when the minimum is the first or last point, which has only one neighbour.
		if (minIndex > 0 && minIndex < array.length - 1) {
			array[minIndex] = triangleSmooth(array[minIndex - 1], array[minIndex], array[minIndex + 1]);
		}

		LinkedList<Point> curve = new LinkedList<Point>();

		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				curve.add(new Point(array[i].x, array[i].y));
			}
		}

		return curve;
	}

	/**
	 * Keeps the first and last original points and smooths the interior from index 2 to length-3
	 * into a new list. Each further round smooths the result of the previous round again.
	 */
	public static LinkedList<Point> triangleSmooth(LinkedList<Point> curve, int nRounds) {

		Point[] array = toArray(curve);

		// With fewer than five non-null points, the input list itself is returned.
		if (array.length < 5) {
			return curve;
		}

		LinkedList<Point> points = new LinkedList<Point>();
		points.add(curve.getFirst());

		// Each round shortens the list by two, because array indices 1 and length-2 are left out.
		// Seven points give first, three smoothed points and last after one round, then three
		// points after a second. With nRounds 0 or less the loop is skipped and only the first and
		// last points are returned.
		while (nRounds > 0) {

			points.clear();
			points.add(curve.getFirst());
			for (int i = 2; i < array.length - 2; i++) {
				points.add(triangleSmooth(array[i - 1], array[i], array[i + 1]));
			}
			points.add(curve.getLast());
			array = toArray(points);
			// The last point is removed again so that the append after the loop leaves a single
			// copy of it.
			points.removeLast();
			nRounds--;
		}

		points.add(curve.getLast());

		return points;
	}

	/**
	 * Sorts curve in place by x, then appends copies of the points up to and including the lowest
	 * one to left and the rest to right. Neither output list is cleared first.
	 */
	public static void splitCurve(LinkedList<Point> curve, LinkedList<Point> left, LinkedList<Point> right) {

		Iterator<Point> it;
		sortByX(curve);

		int minIndex = getIndexMinY(curve);
		int curIndex = 0;

		it = curve.iterator();

		while (it.hasNext() && curIndex <= minIndex) {
			Point p = it.next();

			left.add(new Point(p.x, p.y));
			curIndex++;
		}

		while (it.hasNext()) {
			Point p = it.next();
			right.add(new Point(p.x, p.y));
			curIndex++;
		}

	}

	/**
	 * Finds the distance from pnt to the segment p1–p2. u is the projection parameter along the
	 * segment, clamped so that points beyond an end are measured to that end. Example: p1 (0,0),
	 * p2 (10,0) and pnt (5,3) give u 0.5 and distance 3; pnt (-4,3) gives u -0.4, so p1 is used
	 * and the distance is 5.
	 */
	public static double Point2LineDist(Point p1, Point p2, Point pnt) {
		double x, y;
		double dist = 0;

		double pd2 = (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);

		// Coincident endpoints leave u undefined; p1.x with p2.y is then the single point itself.
		if (pd2 == 0) {
			x = p1.x;
			y = p2.y;
		} else {
			double u = ((pnt.x - p1.x) * (p2.x - p1.x) + (pnt.y - p1.y) * (p2.y - p1.y)) / pd2;

			if (u < 0) {
				x = p1.x;
				y = p1.y;
			} else if (u > 1) {
				x = p2.x;
				y = p2.y;
			} else {
				x = p1.x + u * (p2.x - p1.x);
				y = p1.y + u * (p2.y - p1.y);
			}
		}
		dist = Math.sqrt((x - pnt.x) * (x - pnt.x) + (y - pnt.y) * (y - pnt.y));
		return dist;
	}

	/**
	 * Returns an angle in degrees from atan2 of the squared y and x differences, so it lies in
	 * 0..90 and differs from the geometric angle. A step of 2 in x and 1 in y gives atan2(1,4) ≈
	 * 14.04°, not 26.57°. Null input or equal y gives 0.
	 */
	public static double calcAngle(Point p1, Point p2) {
		double angle = 0;

		if (p1 == null || p2 == null) {
			return angle;
		}

		double dx = (p1.x - p2.x) * (p1.x - p2.x);
		double dy = (p1.y - p2.y) * (p1.y - p2.y);

		if (dy != 0) {
			angle = Math.atan2(dy, dx) * 180.0 / Math.PI;
		}

		return angle;
	}

	/**
	 * Returns p2 itself when any point is null. Otherwise it returns a new point with p2's x and
	 * the three y values averaged by integer division, so y 4, 5 and 7 give 5.
	 */
	public static Point triangleSmooth(Point p1, Point p2, Point p3) {

		if (p1 == null || p2 == null || p3 == null) {
			return p2;
		}

		Point p = new Point(0, 0);

		p.x = p2.x;
		p.y = (p1.y + p2.y + p3.y) / 3;

		return p;

	}

	/**
	 * Collections.sort is stable, so points with equal x keep their relative order.
	 */
	public static void sortByX(LinkedList<Point> curve) {
		Collections.sort(curve, new Comparator<Point>() {
			public int compare(Point p1, Point p2) {
				return p1.x - p2.x;
			}
		});
	}

	/**
	 * Same stable ordering, by y.
	 */
	public static void sortByY(LinkedList<Point> curve) {
		Collections.sort(curve, new Comparator<Point>() {
			public int compare(Point p1, Point p2) {
				return p1.y - p2.y;
			}
		});
	}

	/**
	 * Orders by ascending Euclidean distance to pnt; equal distances keep their order.
	 */
	public static void sortByDistance(LinkedList<Point> curve, final Point pnt) {
		Collections.sort(curve, new Comparator<Point>() {
			public int compare(Point p1, Point p2) {
				// Distances are compared as doubles.
				return Double.compare(p1.distance(pnt), p2.distance(pnt));
			}
		});
	}

	/**
	 * Sorts the caller's list by x, then keeps the points whose x lies within width/2-2 of the
	 * lowest point's x, exclusive. The kept entries are the same Point objects. Example: width 100
	 * gives max 48, keeping x from offset-47 to offset+47. With fewer than two points the offset
	 * is 0.
	 */
	public static LinkedList<Point> cutControlPoints(LinkedList<Point> points, int width) {

		LinkedList<Point> cut = new LinkedList<Point>();

		sortByX(points);

		int offset = getMinYPoint(points).x;
		int max = width / 2 - 2;

		for (Point p : points) {
			if (Math.abs(p.x - offset) < max) {
				cut.add(p);
			}
		}
		return cut;
	}

	/**
	 * Sums the distances between consecutive points. The first step measures the first point
	 * against itself and adds 0. An empty list throws from getFirst.
	 */
	public static double segLength(LinkedList<Point> points) {
		double dist = 0;

		Point prev = points.getFirst();

		for (Point p : points) {
			dist += p.distance(prev.x, prev.y);
			prev = p;

		}

		return dist;
	}

	public static LinkedList<Point> sparseMinDist(LinkedList<Point> points, int minDist) {

		LinkedList<Point> sparsed = new LinkedList<Point>();
		sparsed.addAll(points);

		for (int i = 1; i < points.size(); i++) {

			Point p1 = new Point(points.get(i).x, points.get(i).y);

			for (int j = 1; j < points.size(); j++) {
				Point p2 = new Point(points.get(j).x, points.get(j).y);
				double d = p1.distance(p2.x, p2.y);

				if (d < 5) {

					LinkedList<Point> sp1 = new LinkedList<Point>();
					LinkedList<Point> sp2 = new LinkedList<Point>();

					sp1.addAll(sparsed);
					sp2.addAll(sparsed);

				}

			}
		}

		return sparsed;
	}

	/**
	 * A point counts as present when any list entry is strictly nearer than 5 pixels, so (3,4)
	 * against (0,0) is exactly 5 away and is not a match.
	 */
	public static boolean containsControlPoint(Point pnt, LinkedList<Point> points) {
		double minDist = 5;

		for (Point p : points) {
			if (pnt.distance(p) < minDist) {
				return true;
			}

		}

		return false;
	}

	// cut control points list to correspond boundaries
	public static LinkedList<Point> cutControlPoints(LinkedList<Point> points, Rectangle rect) {
		// Clips a polyline to the box. For each consecutive pair it keeps the first point if
		// inside and adds the intersection with each side that either end lies beyond; the final
		// point is added if inside. Intersections are between the whole infinite line and the
		// whole side line, truncated to int, and are not checked against the box. Points within 5
		// pixels of one already added are skipped. Fewer than two points give an empty list.
		int cornerX = rect.x;
		int cornerY = rect.y;
		int width = rect.width;
		int height = rect.height;

		// Containment uses a box anchored at the origin with rect's size, while the left and top
		// edge lines use rect.x and rect.y.
		Rectangle bounds = new Rectangle(0, 0, width, height);
		LinkedList<Point> cut = new LinkedList<Point>();

		for (int i = 1; i < points.size(); i++) {
			Point prevP = new Point(points.get(i - 1).x, points.get(i - 1).y);
			Point p = new Point(points.get(i).x, points.get(i).y);

			if (bounds.contains(prevP)) {
				if (!containsControlPoint(prevP, cut)) cut.add(prevP);
			}

			// left edge
			if (prevP.x < cornerX || p.x < cornerX) {
				Point pi = getLineIntersection(prevP.x, prevP.y, p.x, p.y, cornerX, 0, cornerX, height);
				if (pi != null && !containsControlPoint(pi, cut)) {
					cut.add(pi);
				}
			}

			// right
			if ((prevP.x > width) || (p.x > width)) {
				// Example: (2,-1) to (11,4) in a 10x10 box. The right check fires first and adds
				// (10,3), from y 3.44 truncated; the top check then adds (3,0), from x 3.8. So the
				// output order follows the edge checks, not the path.
				Point pi = getLineIntersection(prevP.x, prevP.y, p.x, p.y, width, 0, width, height);
				if (pi != null && !containsControlPoint(pi, cut)) {
					cut.add(pi);
				}
			}

			// top
			if (prevP.y < cornerY || p.y < cornerY) {
				Point pi = getLineIntersection(prevP.x, prevP.y, p.x, p.y, 0, cornerY, width, cornerY);
				if (pi != null && !containsControlPoint(pi, cut)) {
					cut.add(pi);
				}
			}

			// bottom
			if (prevP.y > height || p.y > height) {
				Point pi = getLineIntersection(prevP.x, prevP.y, p.x, p.y, 0, height, width, height);
				if (pi != null && !containsControlPoint(pi, cut)) {
					cut.add(pi);
				}
			}

			// The last point is only examined here, since every other point is examined as prevP.
			if ((i == points.size() - 1) && (bounds.contains(p))) {
				if (!containsControlPoint(p, cut)) cut.add(p);
			}

			if (Debug) System.out.format("cutControlPoints - added  (%d,%d)\n", p.x, p.y);
		}

		LinkedList<Point> cutFiltered = new LinkedList<Point>();

		// A second pass keeps the first point of any cluster closer than 5 pixels, in insertion
		// order.
		for (Point p : cut) {
			if (!containsControlPoint(p, cutFiltered)) {
				cutFiltered.add(p);
			}
		}
		return cutFiltered;
	}

	/**
	 * Walks the line through p1 and p2 from the smaller x up to, but not including, the larger x,
	 * rounding y to the nearest row. It returns the first pixel of slice, indexed y*size.width+x,
	 * whose value is below 100, or null if none. Equal x values give an empty range and so null.
	 * Only the upper end of offset is checked, so the scanned rows must not be negative.
	 */
	public static Point getSliceIntersection(Point p1, Point p2, Rectangle size, short[] slice) {

		double m = (double) (p1.y - p2.y) / (p1.x - p2.x);
		double b = p1.y - (m * p1.x);

		int state = 0;
		Point pnt = null;

		int x1 = (p1.x < p2.x ? p1.x : p2.x);
		int x2 = (p1.x > p2.x ? p1.x : p2.x);

		for (int x = x1; x < x2 && state == 0; x++) {

			int y = (int) (m * x + b + 0.5);
			int offset = y * size.width + x;

			if ((offset < slice.length) && slice[offset] < 100) {
				state = 1;
				pnt = new Point(x, y);
			}
		}

		return pnt;
	}

	/**
	 * Works like the two-point extension without slice, except that an edge hit inside the box is
	 * not returned itself. The line between p2 and the hit is scanned by increasing x, and the
	 * first pixel below 100 on it is returned instead. The edge lines sit at x = rect.x+1, x =
	 * width-1 and y = height-1.
	 */
	public static LinkedList<Point> extendControlPoints(Point p1, Point p2, Rectangle rectBoundaries, short[] slice) {

		LinkedList<Point> ext = new LinkedList<Point>();

		int cornerX = rectBoundaries.x + 1;
		int cornerY = rectBoundaries.y + 1;
		int width = rectBoundaries.width - 1;
		int height = rectBoundaries.height - 1;

		double m = (p1.x == p2.x ? Double.MAX_VALUE : (double) (p1.y - p2.y) / (p1.x - p2.x));

		// A horizontal pair makes extrapolateX return Double.MAX_VALUE, whose int cast lies
		// outside the box, so no bottom hit is kept. A vertical pair gives MAX_VALUE as m and
		// takes the else branch.
		if (m < 0) {

			// bottom

			Point pi = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, height), height);

			if (rectBoundaries.contains(pi)) {

				// getSliceIntersection scans by increasing x between p2 and the hit, whichever of
				// them lies further left.
				Point pi2 = getSliceIntersection(p2, pi, rectBoundaries, slice);
				if (pi2 != null) ext.add((Point) pi2.clone());
				if (Debug && pi2 != null) {
					System.out.println("  bottom  PI: " + pi.x + ", " + pi.y);
					System.out.println("  bottom  PI2: " + pi2.x + ", " + pi2.y);
				}
			}

			// left

			pi = new Point(cornerX, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, cornerX));

			if (rectBoundaries.contains(pi)) {

				Point pi2 = getSliceIntersection(p2, pi, rectBoundaries, slice);
				if (pi2 != null) ext.add((Point) pi2.clone());

				if (Debug && pi2 != null) {
					System.out.println("  bottom  PI: " + pi.x + ", " + pi.y);
					System.out.println("  bottom  PI2: " + pi2.x + ", " + pi2.y);
				}
			}

		} else {
			// bottom

			Point pi = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, height), height);

			if (rectBoundaries.contains(pi)) {

				Point pi2 = getSliceIntersection(p2, pi, rectBoundaries, slice);
				if (pi2 != null) ext.add((Point) pi2.clone());

				if (Debug && pi2 != null) {
					System.out.println("  bottom  PI: " + pi.x + ", " + pi.y);
					System.out.println("  bottom  PI2: " + pi2.x + ", " + pi2.y);
				}
			}

			// right

			pi = new Point(width, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, width));

			if (rectBoundaries.contains(pi)) {

				Point pi2 = getSliceIntersection(p2, pi, rectBoundaries, slice);
				if (pi2 != null) ext.add((Point) pi2.clone());

				if (Debug && pi2 != null) {
					System.out.println("  bottom  PI: " + pi.x + ", " + pi.y);
					System.out.println("  bottom  PI2: " + pi2.x + ", " + pi2.y);
				}
			}
		}

		return ext;
	}

	/**
	 * Extends the line through p1 and p2 to the bottom edge and to the left edge when the
	 * slope is negative, otherwise to the bottom and right edges. Only hits inside rectBoundaries
	 * are returned. Equal x values give Double.MAX_VALUE as the slope, which takes the else
	 * branch.
	 */
	public static LinkedList<Point> extendControlPoints(Point p1, Point p2, Rectangle rectBoundaries) {

		LinkedList<Point> ext = new LinkedList<Point>();

		int cornerX = rectBoundaries.x + 1;
		int cornerY = rectBoundaries.y + 1;
		int width = rectBoundaries.width - 1;
		int height = rectBoundaries.height - 1;

		double m = (p1.x == p2.x ? Double.MAX_VALUE : (double) (p1.y - p2.y) / (p1.x - p2.x));
		Point pi = null;

		// Example from the right end of the test arc: (320,211) and (358,339) have a slope of
		// about 3.37, so the else branch runs. The bottom hit x 376.1 truncates to (376,400),
		// which a 401x401 box contains; the right edge gives y of about 480 and is dropped.
		if (m < 0) {

			// bottom
			pi = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, height), height);
			if (rectBoundaries.contains(pi)) {
				ext.add((Point) pi.clone());

				if (Debug) {
					System.out.println("  bottom  PI: " + pi.x + ", " + pi.y);
				}
			}

			// left
			pi = new Point(cornerX, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, cornerX));
			if (rectBoundaries.contains(pi)) {
				ext.add((Point) pi.clone());

				if (Debug) {
					System.out.println("  left  PI: " + pi.x + ", " + pi.y);
				}
			}

		} else {

			// bottom
			pi = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, height), height);
			if (rectBoundaries.contains(pi)) {
				ext.add((Point) pi.clone());

				if (Debug) {
					System.out.println("  bottom  PI: " + pi.x + ", " + pi.y);
				}
			}
			// right
			pi = new Point(width, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, width));
			if (rectBoundaries.contains(pi)) {
				ext.add((Point) pi.clone());

				if (Debug) {
					System.out.println("  right  PI: " + pi.x + ", " + pi.y);
				}
			}

		}

		return ext;
	}

	/**
	 * Variant without the one-pixel inset. It tries three edges for a negative slope (bottom,
	 * left, right) and all four otherwise, adding every hit the box contains, so one pair can
	 * yield hits on both sides of itself.
	 */
	public static LinkedList<Point> extendControlPoints1(Point p1, Point p2, Rectangle rectBoundaries) {

		LinkedList<Point> ext = new LinkedList<Point>();

		int cornerX = rectBoundaries.x;
		int cornerY = rectBoundaries.y;
		int width = rectBoundaries.width;
		int height = rectBoundaries.height;

		double m = (p1.x == p2.x ? Double.MAX_VALUE : (double) (p1.y - p2.y) / (p1.x - p2.x));
		Point pi = null;

		if (m < 0) {

			// bottom
			pi = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, height), height);
			if (rectBoundaries.contains(pi)) {
				ext.add((Point) pi.clone());

				if (Debug) {
					System.out.println("    PI: " + pi.x + ", " + pi.y);
				}
			}

			// left
			pi = new Point(cornerX, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, cornerX));
			if (rectBoundaries.contains(pi)) {
				ext.add((Point) pi.clone());

				if (Debug) {
					System.out.println("    PI: " + pi.x + ", " + pi.y);
				}
			}

			// right
			pi = new Point(width, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, width));
			if (rectBoundaries.contains(pi)) {
				ext.add((Point) pi.clone());

				if (Debug) {
					System.out.println("    PI: " + pi.x + ", " + pi.y);
				}
			}

		} else {

			// top
			pi = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, cornerY), cornerY);
			if (rectBoundaries.contains(pi)) {
				ext.add((Point) pi.clone());

				if (Debug) {
					System.out.println("    PI: " + pi.x + ", " + pi.y);
				}

			}

			// bottom
			pi = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, height), height);
			if (rectBoundaries.contains(pi)) {
				ext.add((Point) pi.clone());

				if (Debug) {
					System.out.println("    PI: " + pi.x + ", " + pi.y);
				}
			}

			// left
			pi = new Point(cornerX, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, cornerX));
			if (rectBoundaries.contains(pi)) {
				ext.add((Point) pi.clone());

				if (Debug) {
					System.out.println("    PI: " + pi.x + ", " + pi.y);
				}
			}

			// right
			pi = new Point(width, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, width));
			if (rectBoundaries.contains(pi)) {
				ext.add((Point) pi.clone());

				if (Debug) {
					System.out.println("    PI: " + pi.x + ", " + pi.y);
				}
			}

		}

		return ext;
	}

	/**
	 * Adds to the caller's list, not to a copy. Hits found by slice scanning from the first two
	 * and the last two points are appended unless within 5 pixels of an existing point. The first
	 * end's hits are appended before the last end's are checked, so that check sees them too. The
	 * list is then sorted by x and returned. It needs at least two points.
	 */
	public static LinkedList<Point> extendControlPoints(LinkedList<Point> points , Rectangle boundaries, short[] slice) {

		LinkedList<Point> ext = new LinkedList<>();
		LinkedList<Point> ext2 = new LinkedList<>();

		LinkedList<Point> points1 = extendControlPoints(points.get(0), points.get(1), boundaries, slice);
		LinkedList<Point> points2 = extendControlPoints(points.get(points.size() - 2), points.get(points.size() - 1), boundaries, slice);

		for (Point p : points1) {
			if(!containsControlPoint(p, points)) {points.add(p);}
		}
		
		for (Point p : points2) {
			if(!containsControlPoint(p, points) && !containsControlPoint(p, ext2)) {points.add(p);}
		}

		sortByX(points);

		return points;
	}

	/**
	 * Gathers the edge hits for both ends first, then appends those not within 5 pixels of an
	 * existing point or an earlier accepted hit. It sorts the caller's list by x and returns the
	 * argument itself. In the arc test the right end contributes (376,400).
	 */
	public static LinkedList<Point> extendControlPoints(LinkedList<Point> points, Rectangle boundaries) {

		LinkedList<Point> ext = new LinkedList<>();
		ext.addAll(extendControlPoints(points.get(0), points.get(1), boundaries));
		ext.addAll(extendControlPoints(points.get(points.size() - 2), points.get(points.size() - 1), boundaries));
		LinkedList<Point> ext2 = new LinkedList<>();

		for (Point p : ext) {
			if(!containsControlPoint(p, points) && !containsControlPoint(p, ext2)) {
				ext2.add(p);
			}
		}

		points.addAll(ext2);
		sortByX(points);

		return points;
	}

	/**
	 * Intersects the two infinite lines through (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) using the
	 * determinant formula. d is 0 for parallel or coincident lines, which give null. Coordinates
	 * are truncated toward zero. Example: (-3,2)-(13,2) against (0,0)-(0,10) gives d 160 and
	 * (0,2).
	 */
	public static Point getLineIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {

		double xi, yi;
		double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);

		if (d == 0) {
			return null;
		}

		xi = ((x3 - x4) * (x1 * y2 - y1 * x2) - (x1 - x2) * (x3 * y4 - y3 * x4)) / d;
		yi = ((y3 - y4) * (x1 * y2 - y1 * x2) - (y1 - y2) * (x3 * y4 - y3 * x4)) / d;

		if (Debug) System.out.format("getLineIntersection of (%d,%d)-(%d,%d) and (%d,%d)-(%d,%d), cross at (%d,%d)\n", (int) x1,
				(int) y1, (int) x2, (int) y2, (int) x3, (int) y3, (int) x4, (int) y4, (int) xi, (int) yi);

		return new Point((int) xi, (int) yi);

	}

	/**
	 * Returns y at x3 on the line through the two points. A horizontal pair returns y2 for any x3;
	 * a vertical pair returns Double.MAX_VALUE. Example: (2,2) and (4,4) give y 8 at x3 8.
	 */
	public static double extrapolateY(double x1, double y1, double x2, double y2, double x3) {

		double m, b, b2;
		double y3;

		if (y1 == y2) {
			return y2;
		} else if (x1 == x2) {
			return Double.MAX_VALUE;
		}

		m = (x1 == x2 ? 1.0 : (y1 - y2) / (x1 - x2));

		b = y1 - m * x1;
		b2 = y2 - m * x2;

		y3 = m * x3 + b;

		if (Debug) {
			System.out.format(
					"extrapolateY (%f,%f)-(%f,%f) to (%f,%f): m=%f, b=%f\n",
					x1,
					y1,
					x2,
					y2,
					x3,
					y3,
					m,
					b);
		}

		return y3;
	}

	/**
	 * Returns x at height y3 on the line as (y3 - b)/m. A vertical pair returns x2; a horizontal
	 * pair returns Double.MAX_VALUE. Example: (48,210) and (95,104) give m ≈ -2.255 and b ≈
	 * 318.26, so y3 400 yields x ≈ -36.2.
	 */
	public static double extrapolateX(double x1, double y1, double x2, double y2, double y3) {

		double m, b, b2, x3;

		if (x1 == x2) {
			return x2;
		} else if (y1 == y2) {
			return Double.MAX_VALUE;
		}

		m = (x1 == x2 ? 1 : (y1 - y2) / (x1 - x2));

		b = y1 - m * x1;
		b2 = y2 - m * x2;

		x3 = (y3 - b) / m;

		if (Debug) {
			System.out.format(
					"extrapolateX (%f,%f)-(%f,%f) to (%f,%f): m=%f, b=%f\n",
					x1,
					y1,
					x2,
					y2,
					x3,
					y3,
					m,
					b);
		}

		return x3;
	}
}
