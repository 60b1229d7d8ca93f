package drabero;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

public class ChessBoardDetector {
	static int CB_POINT_COUNT_X = 8;
	static int CB_POINT_COUNT_Y = 17;

	private static final boolean m_Debug = false;
   
	public static void setXPointCount(int xCount){
		CB_POINT_COUNT_X = xCount;
	}
	public static void setYPointCount(int yCount){
		CB_POINT_COUNT_Y = yCount;
	}
	public static int getXPointCount(){
		return CB_POINT_COUNT_X;
	}
	public static int getYPointCount(){
		return CB_POINT_COUNT_Y;
	}
	
 // Parameters used for finding local maximas from an edge profile of a
	// control point
	static final int CB_PEAK_SEPARATION = 3; // peaks should be separated by at
												// least 3(0.05235 = 3 degrees)

	// Used for edge profile determination for checking if control point
	static final int CB_RADIAL_STEP_CNT = 5;
	static final int CB_RADIUS = 10;
	static final int CB_VARIANCE_THRESHOLD = 55; // a control point should not
													// have less than this
													// variance value in its
													// neighborhood
	static final double CB_INTENSITY_MARK_RATIO = 0.5;
	static final double CB_THETA_DIFF_THRESHOLD = 35;
	static final int CB_WINDOW_WIDTH = 7;
	static final double CB_RADIAL_INC = 0.2;

	static final int CB_DELTA_ANGLE = 3;

	// Minimum (normalized) value of an edge profile peak to be accepted as a
	// local maxima
	static final double CB_MIN_NORMALIZED_PEAK_VALUE = 0.3;

	static final int CB_MIN_POINT_LOCAL_MEAN = 20; // lower bound for the local
												// mean intensity around a
												// control point

	static final int CB_MAX_POINT_LOCAL_MEAN = 180; // upper bound for the local
													// mean intensity around a
													// control point
	 // Number of point samples to be taken on an edge profile
	static final int CB_ANGLE_COUNT = 120;
	static final double CB_THETA_INC = 2.0 * Math.PI / CB_ANGLE_COUNT; // angle
																		// increment
																		// for
																		// edge
																		// profile
																		// sampling

	private static int sign(double x) {
		return x < 0 ? -1 : (x > 0 ? 1 : 0);
	}

	private static int sqr(int x) {
		return x * x;
	}

	private static int abs(int x) {
		return x < 0 ? -x : x;
	}

	private int mean(int[] v) {
		int n = v.length;

		int s = 0;
		for (int i = 0; i < n; ++i)
			s += v[i];
		return s / n;
	}

	private int stddev(int mean, int[] v) {
		int n = v.length;

		int s = 0;
		for (int i = 0; i < n; ++i)
			s += sqr(v[i] - mean);
		return (int) Math.sqrt(s / n);
	}

	private int sample(BufferedImage image, Point2d p) {
		// The point is rounded to the nearest pixel, and only the low byte of the RGB value is
		// used. Off-image points give -1.
		int ix = (int) (p.x + 0.5);
		int iy = (int) (p.y + 0.5);

		if (ix >= 0 && ix < image.getWidth() && iy >= 0 && iy < image.getHeight())
			return image.getRGB(ix, iy) & 0xFF;
		else
			return -1;
	}

	private boolean isEdge(BufferedImage image, Point2d bp, Point2d p) {
		Vector2d s = new Vector2d(p);
		s.sub(bp);

		Vector2d os1 = new Vector2d(s.y, -s.x);
		os1.scale(0.25);

		Vector2d os2 = new Vector2d(-s.y, s.x);
		os2.scale(0.25);

		int n = 100;

		int[] v1 = new int[n];
		int[] v2 = new int[n];

		for (int i = 0; i < n; ++i) {
			Vector2d d = new Vector2d(s);
			// The scale runs from 1/3 to 2/3, so the samples cover the middle third of the segment
			// from bp to p. The two offsets place two parallel strips a quarter of the segment
			// length on either side of it.
			d.scale((1.0 + 1.0 * i / (n - 1)) / (1.0 + 2.0));

			Point2d sp1 = new Point2d(bp);
			sp1.add(d);
			sp1.add(os1);

			Point2d sp2 = new Point2d(bp);
			sp2.add(d);
			sp2.add(os2);

			v1[i] = sample(image, sp1);
			// A sample off the image rejects the segment outright.
			if (v1[i] < 0)
				return false;

			v2[i] = sample(image, sp2);
			if (v2[i] < 0)
				return false;
		}

		int m1 = mean(v1);
		int m2 = mean(v2);

		int sd1 = stddev(m1, v1);
		int sd2 = stddev(m2, v2);

		// The segment counts as a board edge only if the two strips differ in mean by more than
		// three times the sum of their deviations. This is true for one dark side and one bright
		// side.
		return abs(m1 - m2) > 3 * (sd1 + sd2);
	}

	private Point2d inlist(LinkedList<Point2d> corners, Point2d p, double threshold) {
		for (Point2d c : corners)
			if (c.distance(p) < threshold)
				return c;
		return null;
	}

	private Point2d nearest(LinkedList<Point2d> L, Point2d mp) {
		Point2d nrst = null;
		double dist = Double.MAX_VALUE;

		for (Point2d p : L) {
			double d;
			if ((d = mp.distance(p)) < dist) {
				nrst = p;
				dist = d;
			}
		}

		return nrst;
	}

	private double angle(LinkedList<Point2d> l1, LinkedList<Point2d> l2) {
		Vector2d v1 = new Vector2d(l1.get(1));
		v1.sub(l1.get(0));

		Vector2d v2 = new Vector2d(l2.get(1));
		v2.sub(l2.get(0));

		return (v1.dot(v2)) / (v1.length() * v2.length());
	}

	private double angle2(LinkedList<Point2d> l1, LinkedList<Point2d> l2) {
		Vector2d v1 = new Vector2d(l1.get(1));
		v1.sub(l1.get(0));

		Vector2d v2 = new Vector2d(l2.get(1));
		v2.sub(l2.get(0));

		return v1.angle(v2);
	}

	private boolean side(LinkedList<Point2d> l1, LinkedList<Point2d> l2) {
		Vector2d v1 = new Vector2d(l1.get(1));
		v1.sub(l1.get(0));

		v1.angle(v1);

		return false;
	}

	private boolean xxx(LinkedList<Point2d> l1, LinkedList<Point2d> l2, double threshold) {
		if (l1.get(0) != l2.get(0))
			return false;

		double angle = angle2(l1, l2);

		if (angle > 0 && angle < 3)
			return false;
		else
			return true;
	}

	private double lineAngle(LinkedList<Point2d> l1, LinkedList<Point2d> l2) {
		if (l1.get(0) != l2.get(0))
			return -1;

		return angle2(l1, l2);
	}

	private void trackline(int cnt, BufferedImage image, LinkedList<Point2d> corners, Point2d base, Vector2d dir, LinkedList<Point2d> line) {
		Point2d est = new Point2d(dir);
		est.add(base);

		// corners must be non-empty, or nearest returns null and the next line throws. A candidate
		// is accepted only within half a step of the predicted position.
		Point2d tru = nearest(corners, est);
		if (tru.distance(est) > 0.5 * dir.length())
			tru = null;

		if (tru != null && isEdge(image, base, tru)) {
			line.add(tru);
			// A hit resets the miss counter. Starting from 1, a single missed step is bridged by
			// extrapolating dir, and a second consecutive miss ends the line.
			cnt = 0;
		}

		if (cnt < 2) {
			if (tru != null) {
				// After a hit, the step vector becomes the measured displacement, so perspective
				// shrinkage along the line is followed.
				dir = new Vector2d(tru);
				dir.sub(base);
			}
			base = new Point2d(base);
			base.add(dir);
			trackline(cnt + 1, image, corners, base, dir, line);
		}
	}

	private LinkedList<Point2d> trackline(BufferedImage image, LinkedList<Point2d> corners, Point2d base, Vector2d dir) {
		LinkedList<Point2d> line = new LinkedList<Point2d>();
		line.add(base);

		trackline(1, image, corners, base, dir, line);

		return line;
	}

	private void removeOutliers(LinkedList<LinkedList<Point2d>> lst1, LinkedList<LinkedList<Point2d>> lst2) {
		LinkedList<Point2d> outl1 = new LinkedList<Point2d>();
		for (LinkedList<Point2d> l : lst1)
			for (Point2d p : l)
				outl1.add(p);

		LinkedList<Point2d> outl2 = new LinkedList<Point2d>();
		for (LinkedList<Point2d> l : lst2)
			for (Point2d p : l)
				outl2.add(p);

		LinkedList<Point2d> outl = new LinkedList<Point2d>();
		for (Point2d p : outl1)
			if (!outl2.contains(p))
				outl.add(p);

		for (Point2d p : outl2)
			if (!outl1.contains(p))
				outl.add(p);

		remove: for (;;) {
			for (LinkedList<Point2d> l : lst1)
				for (Point2d p : outl) {
					l.remove(p);
					if (l.size() < 2) {
						lst1.remove(l);
						continue remove;
					}
				}
			break;
		}

		remove2: for (;;) {
			for (LinkedList<Point2d> l : lst2)
				for (Point2d p : outl) {
					l.remove(p);
					if (l.size() < 2) {
						lst2.remove(l);
						continue remove2;
					}
				}
			break;
		}
	}

	private void probeLines(Point2d base, BufferedImage image, LinkedList<Point2d> corners, LinkedList<LinkedList<Point2d>> fulls) {
		LinkedList<AuxPoint> L2 = new LinkedList<AuxPoint>();
		for (Point2d p : corners)
			if (p != base)
				L2.add(new AuxPoint(p, base.distance(p)));

		Collections.sort(L2, new Comparator() {
			public int compare(Object o1, Object o2) {
				AuxPoint p1 = (AuxPoint) o1;
				AuxPoint p2 = (AuxPoint) o2;
				return sign(p1.dist - p2.dist);
			}
		});

		// Only the 8 nearest corners are used as seed directions. That covers the four axis and
		// four diagonal neighbours of a grid point.
		while (L2.size() > 8)
			L2.removeLast();

		int pc = 0;
		LinkedList<LinkedList<Point2d>> halves = new LinkedList<LinkedList<Point2d>>();
		for (AuxPoint ap : L2) {
			++pc;

			Vector2d dir = new Vector2d(ap.point);
			dir.sub(base);

			LinkedList<Point2d> l = trackline(image, corners, base, dir);
			if (l.size() > 1)
				halves.add(l);
		}

		// l1 is removed before the inner loop, so each pair of half-lines is tested once. Both
		// halves start at base, which lineAngle requires, and are joined only if they point in
		// nearly opposite directions. More than 3.0 rad is about 172 degrees. Above 2.7 rad, about
		// 155 degrees, is also accepted if the spacing ratios are regular.
		while (halves.size() >= 2) {
			LinkedList<Point2d> l1 = halves.removeFirst();
			for (LinkedList<Point2d> l2 : halves) {
				if (l1 != l2 && l1.size() >= 3 && l2.size() >= 3) {
					// Note that 180 (PI) is within the range of the angles
					// between lines
					if ((lineAngle(l1, l2) > 3.0) || ((lineAngle(l1, l2) > 2.7) && (checkRatios(l1, 0.65, 1.35)) && (checkRatios(l2, 0.65, 1.35)))) {
						LinkedList<Point2d> na = new LinkedList<Point2d>();
						// The result is l1 reversed without its first point (base), followed by
						// all of l2. Base therefore appears once, in the middle of the combined
						// line.
						for (int i = l1.size() - 1; i > 0; --i)
							na.add(l1.get(i));
						for (int i = 0; i < l2.size(); ++i)
							na.add(l2.get(i));

						if (na.size() >= 5)
							fulls.add(na);
					}
				}
			}
		}
	}

	private boolean checkMaxLength(LinkedList<Point2d> line, double maxLength) {
		double maxLengthSquared = maxLength * maxLength;
		for (int i = 0; i < line.size() - 1; i++)// for each length
		{
			Vector2d v = new Vector2d(line.get(i + 1).x - line.get(i).x, line.get(i + 1).y - line.get(i).y);
			if (v.lengthSquared() > maxLengthSquared)
				return false;
		}

		return true;
	}

	private boolean checkRatios(LinkedList<Point2d> line, double minRatio, double maxRatio) {
		// The ratio of each segment length to the previous one must stay inside [min, max]. A line
		// of fewer than 3 points has no ratio to test and passes.
		double[] lengths = new double[line.size() - 1];
		for (int i = 0; i < line.size() - 1; i++) {
			Vector2d v = new Vector2d(line.get(i + 1).x - line.get(i).x, line.get(i + 1).y - line.get(i).y);
			lengths[i] = v.length();
		}

		for (int i = 0; i < lengths.length - 1; i++) {
			double ratio = lengths[i + 1] / lengths[i];
			if (ratio < minRatio || ratio > maxRatio)
				return false;
		}

		return true;
	}

	private boolean combine(LinkedList<Point2d> l1, LinkedList<Point2d> l2) {
		int cnt = 0;
		for (Point2d p : l1)
			if (l2.contains(p))
				++cnt;

		// Lines sharing at least two points are taken to be the same grid line. l2's new points
		// are appended to l1 in place.
		if (cnt >= 2) {
			for (Point2d p : l2)
				if (!l1.contains(p))
					l1.add(p);
			return true;
		} else
			return false;
	}

	private double zerocross(LinkedList<Point2d> l) {
		// The line's mean coordinate across its main direction is used as its sort key: mean y for
		// mostly horizontal lines, mean x otherwise. The first and last points decide which
		// direction is the main one.
		Point2d p0 = l.getFirst();
		Point2d p1 = l.getLast();

		double dx = p1.x - p0.x;
		double dy = p1.y - p0.y;

		Point2d avg = new Point2d();
		for (Point2d p : l)
			avg.add(p);

		if (l.size() > 0)
			avg.scale(1.0 / l.size());

		if (Math.abs(dx) > Math.abs(dy))
			return avg.y;
		else
			return avg.x;
	}

	private void sort(LinkedList<LinkedList<Point2d>> list) {
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				LinkedList<Point2d> l1 = (LinkedList<Point2d>) o1;
				LinkedList<Point2d> l2 = (LinkedList<Point2d>) o2;
				return sign(zerocross(l1) - zerocross(l2));
			}
		});
	}

	private LinkedList<Point2d> sort2(LinkedList<Point2d> l) {
		double minx = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;

		for (Point2d p : l) {
			minx = Math.min(minx, p.x);
			maxx = Math.max(maxx, p.x);
			miny = Math.min(miny, p.y);
			maxy = Math.max(maxy, p.y);
		}

		// Points are ordered along the larger extent of the line's bounding box.
		if (Math.abs(maxy - miny) > Math.abs(maxx - minx)) {
			Collections.sort(l, new Comparator() {
				public int compare(Object o1, Object o2) {
					Point2d p1 = (Point2d) o1;
					Point2d p2 = (Point2d) o2;
					return (int) Math.signum(p1.y - p2.y);
				}
			});
		} else {
			Collections.sort(l, new Comparator() {
				public int compare(Object o1, Object o2) {
					Point2d p1 = (Point2d) o1;
					Point2d p2 = (Point2d) o2;
					return (int) Math.signum(p1.x - p2.x);
				}
			});
		}

		return l;
	}

	//Removes FALSE line candidates
	private LinkedList<LinkedList<Point2d>> removeDiagonalLines(LinkedList<LinkedList<Point2d>> fulls) {

		LinkedList<LinkedList<Point2d>> newList = new LinkedList<LinkedList<Point2d>>();

		// vector that is on X axis
		LinkedList<Point2d> xAxisLine = new LinkedList<Point2d>();
		Point2d p1 = new Point2d(0.0, 0.0);
		Point2d p2 = new Point2d(1.0, 0.0);
		xAxisLine.add(p1);
		xAxisLine.add(p2);

		for(LinkedList<Point2d> line : fulls) {

			double angle = angle2(line, xAxisLine);

			if(angle > 0)
				angle -= ( Math.PI / 2.0 );	
			else 
				angle += ( Math.PI / 2.0 );

			// keep lines within +/- 32.1 degrees of vertical or horizontal
			if( !((Math.abs(angle) > 1.009797638653862 )  || (Math.abs(angle) < 0.5609986881410345)))
				continue;

			newList.add(line);
		}
		return newList;
	}

    public LinkedList<Point2d>[] findChessBoard(BufferedImage image, LinkedList<Point2d> corners) {
		LinkedList<LinkedList<Point2d>> fulls = new LinkedList<LinkedList<Point2d>>();

		for (Point2d p : corners) {
			probeLines(p, image, corners, fulls);
		}

		// return if there are no detected lines
		if(fulls.isEmpty())
			return null;

		//Remove FALSE line candidates
		fulls = removeDiagonalLines(fulls);

		if(fulls.isEmpty())
			return null;

		// Each round takes the head line, absorbs every line that overlaps it, and moves it to the
		// tail. The duplicates that every base point produces therefore collapse. Only about half
		// as many rounds as lines are run.
		int rounds = fulls.size() / 2 + 1;
		for (int i = 0; i < rounds; ++i) {
			LinkedList<LinkedList<Point2d>> c = new LinkedList<LinkedList<Point2d>>();
			LinkedList<Point2d> l1 = fulls.removeFirst();
			for (LinkedList<Point2d> l2 : fulls)
				if (combine(l1, l2))
					c.add(l2);

			for (LinkedList<Point2d> l : c)
				fulls.remove(l);

			fulls.add(l1);
		}

		for (LinkedList<Point2d> l : fulls) {
			LinkedList<Point2d> ll = new LinkedList<Point2d>();
			ll.add(new Point2d(0.0, 0.0));
			ll.add(new Point2d(1.0, 0.0));

			sort2(l);
		}

		LinkedList<LinkedList<Point2d>> vl = new LinkedList<LinkedList<Point2d>>();
		LinkedList<LinkedList<Point2d>> hl = new LinkedList<LinkedList<Point2d>>();

		for (LinkedList<Point2d> l : fulls) {
			if (vl.size() == 0 && hl.size() == 0)
				vl.add(l);
			else {
				// A line is placed with the first line when its direction is more than 45 degrees
				// away from perpendicular to it. Otherwise it goes to the other family.
				if (Math.abs(Math.PI / 2 - angle2(vl.get(0), l)) > Math.PI / 4)
					vl.add(l);
				else
					hl.add(l);
			}
		}

		// Points that belong to only one family are removed, along with any line left with fewer
		// than 2 points.
		removeOutliers(vl, hl);

		sort(hl);
		sort(vl);

		LinkedList<Point2d> imagepoints = null;
		LinkedList<Point2d> gridpoints = null;

		// The board is accepted only if the line counts match the configured counts in either
		// orientation. These counts are static, so setXPointCount and setYPointCount affect every
		// instance.
		if ((hl.size() == CB_POINT_COUNT_X && vl.size() == CB_POINT_COUNT_Y) || (vl.size() == CB_POINT_COUNT_X && hl.size() == CB_POINT_COUNT_Y)) {

			// if there are more horizontal lines than vertical lines, swap
			// horizontal and vertical lines
			if (hl.size() > vl.size()) {
				LinkedList<LinkedList<Point2d>> t = hl;
				hl = vl;
				vl = t;
			}

			imagepoints = new LinkedList<Point2d>();
			gridpoints = new LinkedList<Point2d>();
			for (Point2d p : corners) {
				int hi = -1;
				for (LinkedList<Point2d> h : hl) {
					if (h.contains(p)) {
						hi = hl.indexOf(h);
						break;
					}
				}

				int vi = -1;
				for (LinkedList<Point2d> v : vl) {
					if (v.contains(p)) {
						vi = vl.indexOf(v);
						break;
					}
				}

				if (hi >= 0 && vi >= 0) {
					imagepoints.add(p);
					// The grid coordinate is (index among hl, index among vl) after the zerocross
					// sort. Corners that are not on one line of each family are left out.
					gridpoints.add(new Point2d(hi, vi));
				}
			}

			// The result has two lists of equal length: index 0 holds image points and index 1
			// holds grid points, in matching order. When no board matches, the method returns
			// null.
			return new LinkedList[] { imagepoints, gridpoints };
		}
		else {
			return null;
		}
	}

	/**
	 * This method takes a buffered image and a point on this image and finds
	 * the most appropriate control point candidate in a neighborhood window of
	 * size neighborWidth X neighborWidth
	 * 
	 * @param bi
	 *            buffered image
	 * @param accPoint
	 *            accurate control point coordinates on the image
	 * @param neighborWidth
	 *            the size of the window
	 * @return the most appropriate control point coordinate
	 */
	public static Point2d getAccurateControlPoint(BufferedImage bi, Point2d accPoint, int neighborWidth) {
		double minTheta = Double.MAX_VALUE;

		int x = (int) (accPoint.x + 0.5);
		int y = (int) (accPoint.y + 0.5);

		// The window covers 2 * neighborWidth pixels per side: from -neighborWidth up to
		// neighborWidth - 1. If no pixel yields exactly four peaks, accPoint keeps its incoming
		// position. accPoint is modified in place and also returned.
		for (int i = y - neighborWidth; i < y + neighborWidth; i++) {
			for (int j = x - neighborWidth; j < x + neighborWidth; j++) {
				double[] profile = getEdgeProfile(bi, j, i);

				LinkedList<double[]> peaks = getLocalMaximas(profile, CB_MIN_NORMALIZED_PEAK_VALUE, 2);

				if (peaks.size() == 4) {
					// Peak positions are sample indices, and each index is 3 degrees. At a true
					// chessboard corner, opposite edges are 60 samples apart, which is 180
					// degrees, so theta_diff is the average deviation from a straight line. For
					// example, peaks at 5, 35, 66 and 94 give |183 - 180| and |177 - 180|, which
					// average to 3.
					double theta_diff1 = (peaks.get(2)[0] - peaks.get(0)[0]) * 3.0 - 180;
					double theta_diff2 = (peaks.get(3)[0] - peaks.get(1)[0]) * 3.0 - 180;

					double theta_diff = (Math.abs(theta_diff1) + Math.abs(theta_diff2)) / 2.0;

					if (theta_diff < minTheta) {
						minTheta = theta_diff;
						accPoint.x = j;
						accPoint.y = i;
					}
				}
			}
		}

		return getSubPixelAccurateControlPoint(bi, accPoint);
	}

	/**
	 * This method takes a buffered image and a point on this image and refines
	 * the control point position by testing half-pixel offsets in a 3X3
	 * window around it
	 * 
	 * @param bi
	 *            buffered image
	 * @param accPoint
	 *            accurate control point coordinates on the image
	 * @return the most appropriate control point coordinate
	 */
	public static Point2d getSubPixelAccurateControlPoint(BufferedImage bi, Point2d accPoint) {
		double minTheta = Double.MAX_VALUE;

		double x = accPoint.x;
		double y = accPoint.y;

		// The search tries the nine offsets of -0.5, 0 and +0.5 pixels in each axis around the
		// current point. Bilinear sampling makes these fractional positions meaningful.
		for (int i = -1; i < 2; i++) {
			for (int j = -1; j < 2; j++) {
				double[] profile = getEdgeProfile(bi, x + j * 0.5, y + i * 0.5);

				LinkedList<double[]> peaks = getLocalMaximas(profile, CB_MIN_NORMALIZED_PEAK_VALUE, 2);

				if (peaks.size() == 4) {
					double theta_diff1 = (peaks.get(2)[0] - peaks.get(0)[0]) * 3.0 - 180;
					double theta_diff2 = (peaks.get(3)[0] - peaks.get(1)[0]) * 3.0 - 180;

					double theta_diff = (Math.abs(theta_diff1) + Math.abs(theta_diff2)) / 2.0;

					if (theta_diff < minTheta) {
						minTheta = theta_diff;
						accPoint.x = x + j * 0.5;
						accPoint.y = y + i * 0.5;
					}
				}
			}
		}

		return accPoint;
	}

	/**
	 * This method checks the particular point on the buffered image
	 * whether this point is a control point candidate or not
	 * 
	 * @param bi
	 *            buffered image
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 * @return whether an appropriate control point candidate is on the pixel
	 *         having coordinates (x, y)
	 */
	public static boolean checkControlPoint(BufferedImage bi, int x, int y) {
		double[] profile = getEdgeProfile(bi, x, y);

		LinkedList<double[]> peaks = getLocalMaximas(profile, CB_MIN_NORMALIZED_PEAK_VALUE, 2);

		double theta_diff1 = 0;
		double theta_diff2 = 0;

		if (peaks.size() == 4) {
			for (int i = 0; i < peaks.size(); i++) {
				if (peaks.get(i)[1] < CB_MIN_NORMALIZED_PEAK_VALUE)
					return false;
			}
		} else {
			return false;
		}

		theta_diff1 = (peaks.get(2)[0] - peaks.get(0)[0]) * 3.0 - 180;
		theta_diff2 = (peaks.get(3)[0] - peaks.get(1)[0]) * 3.0 - 180;

		double theta_diff = (Math.abs(theta_diff1) + Math.abs(theta_diff2)) / 2.0;

		// The mean is rounded to an integer and skips pixels outside the image. The variance below
		// includes them at value -1 and divides by n - 1. With width 7, the window is 14x14, or
		// 196 pixels.
		double mean = getAverageForNeighbourhood(bi, x, y, CB_WINDOW_WIDTH);
		double variance = getVarianceForNeighbourhood(bi, x, y, mean, CB_WINDOW_WIDTH);

		if (variance < CB_VARIANCE_THRESHOLD) {
			return false;
		}

		// Adjacent peaks must be at least 3 samples apart, which is 9 degrees. Otherwise two of
		// the four edges are close to merging.
		if (peaks.get(1)[0] - peaks.get(0)[0] < 3 || peaks.get(3)[0] - peaks.get(2)[0] < 3) {
			return false;
		}

		double[] intensityProfile = getIntensityProfile(bi, x, y);

		// The walk starts at the first peak. The intervals between consecutive peaks are labelled
		// 0..3, with interval 3 wrapping past index 119 back to peak 0. The modulo keeps i inside
		// the profile.
		int i = (int) peaks.get(0)[0];

		int[] polarity = new int[4];

		int interval = 0;
		int sum = 0;
		int cnt = 0;
		int nextPeakIndex = 0;

		// walk once around the circle, classifying each interval between
		// peaks as brighter or darker than the local mean
		for (int visited = 0; visited < CB_ANGLE_COUNT; visited++) {
			// nextPeakIndex is only refreshed for intervals 0..2. The last interval has no
			// following peak and is closed after the loop.
			if (interval <= 2) {
				nextPeakIndex = (int) peaks.get(interval + 1)[0];
			}

			if (interval <= 2 && i % CB_ANGLE_COUNT >= nextPeakIndex) {
				// Each sample votes +1 if brighter than the local mean and -1 otherwise. An
				// interval gets a polarity only if at least half its samples agree. For example,
				// 20 samples with sum 12 give +1, while sum 8 gives 0.
				if (abs(sum) >= CB_INTENSITY_MARK_RATIO * cnt) {
					if (sum > 0) {
						polarity[interval] = 1;
					} else {
						polarity[interval] = -1;
					}
				} else {
					polarity[interval] = 0;
				}

				interval++;
				sum = 0;
				cnt = 0;
			}

			if (intensityProfile[i % CB_ANGLE_COUNT] - mean > 0)
				sum++;
			else
				sum--;

			cnt++;
			i++;
		}

		if (abs(sum) >= CB_INTENSITY_MARK_RATIO * cnt) {
			if (sum > 0) {
				polarity[interval] = 1;
			} else {
				polarity[interval] = -1;
			}
		} else
			polarity[interval] = 0;

		// A corner needs near-straight opposite edges and strictly alternating bright and dark
		// sectors. Either phase is accepted, because the walk may start on a bright or a dark
		// sector.
		if ((theta_diff < CB_THETA_DIFF_THRESHOLD)
				&& ((polarity[0] == 1 && polarity[1] == -1 && polarity[2] == 1 && polarity[3] == -1) || (polarity[0] == -1 && polarity[1] == 1 && polarity[2] == -1 && polarity[3] == 1)))
			return true;
		else
			return false;
	}

	/**
	 * Returns the edge profile of a particular pixel
	 * 
	 * @param bi
	 *            buffered image
	 * @param x
	 *            x coordinate of the pixel
	 * @param y
	 *            y coordinate of the pixel
	 * @return the edge profile
	 */
	private static double[] getEdgeProfile(BufferedImage bi, double x, double y) {
		// Each entry of the profile is overwritten on every radial step, so only the last step
		// survives: with 5 steps of 0.2 * 10 that is a ring of radius 10 pixels around (x, y).
		// Entry i lies at angle i * 3 degrees, since 120 samples span 360 degrees.
		double[] profile = new double[CB_ANGLE_COUNT];

		for (int i = 0; i < CB_ANGLE_COUNT; i++) {
			for (int j = 1; j <= CB_RADIAL_STEP_CNT; j++) {
				double r = j * CB_RADIAL_INC * CB_RADIUS;
				profile[i] = getEdgeValueForPixel(bi, x + r * Math.cos(i * CB_THETA_INC), y + r * Math.sin(i * CB_THETA_INC));
			}
		}

		double maxValue = -1.0;

		for (int i = 0; i < profile.length; i++)
			if (profile[i] > maxValue)
				maxValue = profile[i];

		// Dividing by the maximum scales the strongest edge to 1.0, so the 0.3 peak threshold is
		// relative to this pixel's own profile. An all-zero profile gives 0/0, so every entry
		// becomes NaN.
		for (int i = 0; i < profile.length; i++)
			profile[i] /= maxValue;

		return profile;
	}

	/**
	 * Returns the variance value for a particular neighborhood of a point
	 * 
	 * @param bi
	 *            The buffered image iteself
	 * @param x
	 *            the x coordinate of the point
	 * @param y
	 *            the y coordinate of the point
	 * @param mean
	 *            the mean for the neighborhood
	 * @param neighborWidth
	 *            the half of the width of the neighborhood window
	 * @return the variance of the neighborhood
	 */
	private static double getVarianceForNeighbourhood(BufferedImage bi, int x, int y, double mean, int neighborWidth) {
		double variance = 0;
		int sum = 0;
		int pixelCount = 0;
		double value = 0;

		for (int i = y - neighborWidth; i < y + neighborWidth; i++) {
			for (int j = x - neighborWidth; j < x + neighborWidth; j++) {
				value = getPixelValueInt(bi, j, i) - mean;
				sum += value * value;
				pixelCount++;
			}
		}

		variance = (double) sum / (pixelCount - 1);
		return variance;
	}

	/**
	 * Returns the intensity profile of a particular pixel
	 * 
	 * @param bi
	 *            buffered image
	 * @param x
	 *            x coordinate of the pixel
	 * @param y
	 *            y coordinate of the pixel
	 * @return the intensity profile
	 */
	private static double[] getIntensityProfile(BufferedImage bi, int x, int y) {
		double[] profile = new double[CB_ANGLE_COUNT];

		for (int i = 0; i < CB_ANGLE_COUNT; i++) {
			for (int j = 1; j <= CB_RADIAL_STEP_CNT; j++) {
				double r = j * CB_RADIAL_INC * CB_RADIUS;
				profile[i] = getInterpolatedPixel2(bi, x + r * Math.cos(i * CB_THETA_INC), y + r * Math.sin(i * CB_THETA_INC));
			}
		}

		return profile;
	}

	/**
	 * Returns the average value for a particular neighborhood of a point
	 * 
	 * @param bi
	 *            The buffered image iteself
	 * @param x
	 *            the x coordinate of the point
	 * @param y
	 *            the y coordinate of the point
	 * @param neighborWidth
	 *            the half of the width of the neighborhood window
	 * @return the mean of the neighborhood
	 */
	private static double getAverageForNeighbourhood(BufferedImage bi, int x, int y, int neighborWidth) {
		double avg = 0;
		long sum = 0;
		int pixelCount = 0;
		int value = 0;

		for (int i = y - neighborWidth; i < y + neighborWidth; i++) {
			for (int j = x - neighborWidth; j < x + neighborWidth; j++) {
				value = getPixelValueInt(bi, j, i);
				if (value >= 0) {
					sum += value;
					pixelCount++;
				}
			}
		}

		// If the whole window lies outside the image, pixelCount is 0 and the division gives NaN.
		avg = (int) ((double) sum / pixelCount + 0.5);

		return avg;
	}
	
	/**
	 * Returns the local maximas of an edge profile
	 * 
	 * @param origArray
	 *            edge profile
	 * @param minHeight
	 *            lowest peak value acceptable
	 * @param minDist
	 *            minimum distance between local maximas; currently ignored
	 * @return an LinkedList of double[], containing the angle and value for
	 *         every local maxima
	 */
	private static LinkedList<double[]> getLocalMaximas(double[] origArray, double minHeight, int minDist) {
		LinkedList<double[]> resultList = new LinkedList<double[]>();

		double[] array = origArray;
        
		int i = 0, ri1 = 0, ri2 = 0;
		int peak_pos = 0;
		int cur_state = 0; // -1 if going down; 0 if sth else; 1 if going up

		int peak_width = 0;
		int peaks = 0;
		int len;

		len = array.length;

		int ni_min = 0;

		double min = Double.MAX_VALUE;
		int minIndex = 0;

		for (int k = 0; k < array.length; k++)
			if (array[k] < min) {
				min = array[k];
				minIndex = k;
			}

		i = ni_min = minIndex;

		for (i = minIndex; i < ni_min + array.length; i++) {
			ri1 = (i + 0) % len;
			ri2 = (i + 1) % len;
			if (array[ri1] < array[ri2]) {
				cur_state = 1;
				peak_width = 0;
			} else if (array[ri1] > array[ri2]) {
				if (cur_state > 0) {
					// On a flat top, peak_width counts the equal samples before the fall, and the
					// peak is moved back to the middle of the plateau. For example, a plateau of 3
					// equal values ending at ri1 = 10 gives 10 - 2 = 8. The wrap-around correction
					// below keeps the result inside 0..len-1.
					peak_pos = ri1 - (int) (peak_width / 2.0 + 0.5);
					
					if (peak_pos < 0) { // be careful the peak may not be at array(0) if it is computed as < 0
						peak_pos = array.length + peak_pos;
					}
					if (peak_pos > array.length - 1) {
						peak_pos = peak_pos % array.length;
					}

					if (array[peak_pos] >= minHeight) {
						double[] peakData = new double[2];
						peakData[0] = (double) (peak_pos);
						peakData[1] = array[peak_pos];

						resultList.add(peakData);
						++peaks;
					}
				}

				cur_state = -1;
				peak_width = 0;
			} else
				peak_width++;
		}

		// sorting to keep ascending order
		Collections.sort(resultList, new Comparator<double[]>() {
			@Override
			public int compare(double[] o1, double[] o2) {
				return (int) (o1[0] - o2[0]);
			}
		});

		return resultList;
	}

	/**
	 * Computes the edge detected at a particular pixel location of an image.
	 * The computation is based on a 3X3 Sobel edge kernel
	 * 
	 * @param bi
	 *            Buffered image
	 * @param x
	 *            x coordinate of the pixel
	 * @param y
	 *            y coordinate of the pixel
	 * @return the edge magnitude at the pixel
	 */
	private static double getEdgeValueForPixel(BufferedImage bi, double x, double y) {
		// These are exact equality tests on doubles, so only sample positions that land precisely
		// on the border return 0. Elsewhere near the border, -1 values from interpolation enter
		// the kernel sums.
		if (x == 0 || y == 0 || x == bi.getWidth() - 1 || y == bi.getHeight() - 1)
			return 0;
		else {
			double edge = 0;
			double edgeX = 0;
			double edgeY = 0;

			edgeX += 1 * getInterpolatedPixel2(bi, x - 1, y - 1);
			edgeX += 2 * getInterpolatedPixel2(bi, x - 1, y);
			edgeX += 1 * getInterpolatedPixel2(bi, x - 1, y + 1);
			edgeX += -1 * getInterpolatedPixel2(bi, x + 1, y - 1);
			edgeX += -2 * getInterpolatedPixel2(bi, x + 1, y);
			edgeX += -1 * getInterpolatedPixel2(bi, x + 1, y + 1);

			edgeY += -1 * getInterpolatedPixel2(bi, x - 1, y - 1);
			edgeY += -2 * getInterpolatedPixel2(bi, x, y - 1);
			edgeY += -1 * getInterpolatedPixel2(bi, x + 1, y - 1);
			edgeY += 1 * getInterpolatedPixel2(bi, x - 1, y + 1);
			edgeY += 2 * getInterpolatedPixel2(bi, x, y + 1);
			edgeY += 1 * getInterpolatedPixel2(bi, x + 1, y + 1);

			// The L1 norm |gx| + |gy| is used as the edge magnitude instead of the Euclidean
			// length.
			edge = Math.abs(edgeX) + Math.abs(edgeY);
			
			return edge;
		}
	}

	/**
	 * A helper method to return the pixel value nearest to point x,y
	 * 
	 * @param bi
	 *            buffered image
	 * @param x
	 *            x coordinate of the pixel
	 * @param y
	 *            y coordinate of the pixel
	 * @return the interpolated pixel value
	 */
	private static double getInterpolatedPixel(BufferedImage bi, double x, double y) {
		int u = (int) Math.rint(x);
		int v = (int) Math.rint(y);
		return getPixelValue(bi, u, v);
	}

	/**
	 * Sub-pixel accurate bi linear interpolation method
	 * 
	 * @param bi
	 *            buffered image
	 * @param x
	 *            x coordinate of the pixel
	 * @param y
	 *            y coordinate of the pixel
	 * @return the interpolated pixel value
	 */
	private static double getInterpolatedPixel2(BufferedImage bi, double x, double y) {
		int u = (int) Math.floor(x);
		int v = (int) Math.floor(y);

		double a = x - u;
		double b = y - v;

		int width = bi.getWidth();
		int height = bi.getHeight();

		// The raster must be backed by a DataBufferByte, or the cast throws. Indexing v * width +
		// u assumes one byte per pixel with no row padding.
		byte[] pixels = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();

		double A = getPixelValue(pixels, width, height, u, v);
		double B = getPixelValue(pixels, width, height, u + 1, v);
		double C = getPixelValue(pixels, width, height, u, v + 1);
		double D = getPixelValue(pixels, width, height, u + 1, v + 1);

		// If any of the four neighbours is off the image, the result is -1 instead of a blend, so
		// callers see -1 near the right and bottom borders.
		if (A < 0 || B < 0 || C < 0 || D < 0)
			return -1;

		// This is bilinear interpolation. E and F blend along x, and G blends them along y. For
		// example, A=0, B=100, C=0, D=100 at a=0.25 gives 25.
		double E = A + a * (B - A);
		double F = C + a * (D - C);

		return E + b * (F - E);
	}

	private static int getPixelValueInt(BufferedImage bi, int u, int v) {
		if (u >= bi.getWidth() || v >= bi.getHeight() || u < 0 || v < 0)
			return -1;
		else {
			int index = v * bi.getWidth() + u;
			byte[] pixels = getArray8(bi);
			return pixels[index] & 0xFF;
		}
	}

	/**
	 * A helper method to return the pixel value at point u,v
	 * 
	 * @param bi
	 *            buffered image
	 * @param u
	 *            x coordinate of the pixel
	 * @param v
	 *            y coordinate of the pixel
	 * @return the pixel value
	 */
	private static double getPixelValue(BufferedImage bi, int u, int v) {
		if (u >= bi.getWidth() || v >= bi.getHeight() || u < 0 || v < 0)
			return -1;
		else {
			int index = v * bi.getWidth() + u;
			byte[] pixels = getArray8(bi);
			return pixels[index] & 0xFF;
		}
	}

	/**
	 * A helper method to return the pixel value at point u,v
	 * 
	 * @param pixels
	 *            8bit pixel data
	 * @param u
	 *            x coordinate of the pixel
	 * @param v
	 *            y coordinate of the pixel
	 * @return the pixel value
	 */
	private static double getPixelValue(byte[] pixels, int width, int height, int u, int v) {
		if (u >= width || v >= height || u < 0 || v < 0)
			return -1;
		else {
			int index = v * width + u;
			return pixels[index] & 0xFF;
		}
	}

	/**
	 * Returns 8bit array of an image data buffer
	 * 
	 * @param buffer
	 *            image data buffer
	 * @return the 8bit array
	 */
	private static byte[] getArray8(DataBuffer buffer) {
		byte[] data = null;

		switch (buffer.getDataType()) {
		case DataBuffer.TYPE_BYTE:
			// Any buffer type other than TYPE_BYTE yields null.
			data = ((DataBufferByte) buffer).getData();
			break;
		default:
		}

		return data;
	}

	/**
	 * Returns the 8bit array of an image
	 * 
	 * @param image
	 *            buffered image
	 * @return the 8bit array
	 */
	private static byte[] getArray8(BufferedImage image) {
		WritableRaster raster = image.getRaster();
		DataBuffer buffer = raster.getDataBuffer();
		return getArray8(buffer);
	}

}
