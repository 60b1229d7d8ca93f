package drabero;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import tallelio.MAT;

/**
 * Camera calibration from views of a planar grid (pinhole model with radial and tangential
 * distortion, the same parameters and names as the MATLAB camera calibration toolbox: fc, cc, kc,
 * alpha_c, Rc_i, Tc_i), and the geometry helpers that the face scanner uses with it.
 * Points are 3xN (or 2xN) column matrices; a plane is [N; p] with N.X + p = 0.
 */
public final class CalibrationToolkit
{
	/**
	 * Upper bound on Levenberg-Marquardt iterations in refine.
	 */
	private static final int MAX_ITERATIONS = 30;

	private CalibrationToolkit()
	{
	}

	// ------------------------------------------------------------------ calibration

	/**
	 * Calibrates one camera.
	 *
	 * @param n number of views
	 * @param x image points of each view (pixels)
	 * @param X grid points of each view (grid plane z = 0)
	 * @param Ino image numbers of the views, stored as is
	 * @param width image width
	 * @param height image height
	 * @return fc, cc, kc, alpha_c, n_ima, the image size nx, ny, Ino and Rc_i, Tc_i (grid to camera) of each view i = 1..n
	 */
	public static Map<String, MAT> calibrate(int n, LinkedList<LinkedList<Point2d>> x, LinkedList<LinkedList<Point3d>> X, MAT Ino, int width, int height)
	{
		// Point k of x.get(i) must match point k of X.get(i). The grid list must be at least as
		// long as the image list.
		double[][][] img = new double[n][][];
		double[][][] obj = new double[n][][];
		for (int i = 0; i < n; i++)
		{
			LinkedList<Point2d> xi = x.get(i);
			LinkedList<Point3d> Xi = X.get(i);
			img[i] = new double[xi.size()][];
			obj[i] = new double[xi.size()][];
			for (int k = 0; k < xi.size(); k++)
			{
				img[i][k] = new double[] { xi.get(k).x, xi.get(k).y };
				obj[i][k] = new double[] { Xi.get(k).x, Xi.get(k).y, Xi.get(k).z };
			}
		}

		// initial intrinsics: principal point at the image centre, focal lengths from the
		// orthogonality of the grid axes in each homography
		double cx = (width - 1) / 2.0, cy = (height - 1) / 2.0;
		double[][] H = new double[n][];
		double[][] A = new double[2 * n][2];
		double[] b = new double[2 * n];
		for (int i = 0; i < n; i++)
		{
			H[i] = homography(obj[i], img[i]);
			double[] h = H[i];
			// shift the principal point to the origin
			double[] g = new double[9];
			for (int c = 0; c < 3; c++)
			{
				// Subtracting cx and cy times the third row equals left-multiplying H by the shift
				// that moves the principal point to the origin.
				g[c] = h[c] - cx * h[6 + c];
				g[3 + c] = h[3 + c] - cy * h[6 + c];
				g[6 + c] = h[6 + c];
			}
			// h1' B h2 = 0 and h1' B h1 = h2' B h2 with B = diag(1/fx^2, 1/fy^2, 1)
			A[2 * i][0] = g[0] * g[1];
			A[2 * i][1] = g[3] * g[4];
			b[2 * i] = -g[6] * g[7];
			A[2 * i + 1][0] = g[0] * g[0] - g[1] * g[1];
			A[2 * i + 1][1] = g[3] * g[3] - g[4] * g[4];
			b[2 * i + 1] = -(g[6] * g[6] - g[7] * g[7]);
		}
		double[] invf2 = solveLeastSquares(A, b);
		// If the estimate is not positive, the image width is used as the focal length.
		double fx = invf2[0] > 0 ? 1 / Math.sqrt(invf2[0]) : width;
		double fy = invf2[1] > 0 ? 1 / Math.sqrt(invf2[1]) : width;

		// parameters: fx fy cx cy k1 k2 p1 p2, then om (3) and T (3) of each view
		double[] p = new double[8 + 6 * n];
		p[0] = fx;
		p[1] = fy;
		p[2] = cx;
		p[3] = cy;
		for (int i = 0; i < n; i++)
		{
			double[][] RT = extrinsics(H[i], fx, fy, cx, cy);
			double[] om = rodrigues(RT[0]);
			System.arraycopy(om, 0, p, 8 + 6 * i, 3);
			System.arraycopy(RT[1], 0, p, 11 + 6 * i, 3);
		}
		p = refine(p, obj, img);

		Map<String, MAT> cal = new HashMap<String, MAT>();
		cal.put("fc", column(p[0], p[1]));
		cal.put("cc", column(p[2], p[3]));
		// Only k1, k2, p1 and p2 are estimated, so the fifth coefficient and alpha_c are always 0.
		cal.put("kc", column(p[4], p[5], p[6], p[7], 0));
		cal.put("alpha_c", MAT.MAT(0.0));
		cal.put("n_ima", MAT.MAT((double)n));
		cal.put("nx", MAT.MAT((double)width));
		cal.put("ny", MAT.MAT((double)height));
		cal.put("Ino", Ino);
		for (int i = 0; i < n; i++)
		{
			double[] om = { p[8 + 6 * i], p[9 + 6 * i], p[10 + 6 * i] };
			// Keys are numbered from 1, so view i = 0 is stored as Rc_1 and Tc_1.
			cal.put("Rc_" + (i + 1), fromArray(rodriguesMatrix(om)));
			cal.put("Tc_" + (i + 1), column(p[11 + 6 * i], p[12 + 6 * i], p[13 + 6 * i]));
		}
		return cal;
	}

	/** Levenberg-Marquardt on the reprojection error of all views. */
	private static double[] refine(double[] p, double[][][] obj, double[][][] img)
	{
		// Two residuals, u and v, per grid point.
		int m = 0;
		for (double[][] view : img)
			m += 2 * view.length;
		double lambda = 1e-3;
		double[] r = residuals(p, obj, img, m);
		double cost = dot(r, r);
		for (int iter = 0; iter < MAX_ITERATIONS; iter++)
		{
			double[][] J = new double[m][p.length];
			for (int j = 0; j < p.length; j++)
			{
				// This is a forward-difference step relative to the parameter, never below 1e-6.
				// For example, fx = 800 gives a step of 8e-4.
				double step = 1e-6 * Math.max(1, Math.abs(p[j]));
				double[] q = p.clone();
				q[j] += step;
				double[] rq = residuals(q, obj, img, m);
				for (int k = 0; k < m; k++)
					J[k][j] = (rq[k] - r[k]) / step;
			}
			double[][] JtJ = new double[p.length][p.length];
			double[] Jtr = new double[p.length];
			for (int k = 0; k < m; k++)
			{
				double[] Jk = J[k];
				for (int a = 0; a < p.length; a++)
				{
					// Each point depends only on the intrinsics and its own view's six parameters,
					// so most entries of J are 0 and are skipped.
					if (Jk[a] == 0)
						continue;
					Jtr[a] += Jk[a] * r[k];
					for (int c = 0; c < p.length; c++)
						JtJ[a][c] += Jk[a] * Jk[c];
				}
			}
			boolean improved = false;
			// Each rejected step multiplies lambda by 10. Once it reaches 1e10 without a lower
			// cost, the search ends.
			while (!improved && lambda < 1e10)
			{
				double[][] M = new double[p.length][];
				for (int a = 0; a < p.length; a++)
				{
					M[a] = JtJ[a].clone();
					// Marquardt scaling by the diagonal. The 1e-12 keeps the damped diagonal
					// nonzero when a column of J is all zero.
					M[a][a] += lambda * (JtJ[a][a] + 1e-12);
				}
				// A singular system leaves delta null; it counts as a rejected step and raises
				// lambda.
				double[] delta = solve(M, negate(Jtr));
				double[] q = p.clone();
				for (int a = 0; a < p.length; a++)
					q[a] += delta == null ? 0 : delta[a];
				double[] rq = residuals(q, obj, img, m);
				double c = dot(rq, rq);
				if (delta != null && c < cost)
				{
					// Relative cost decrease; below 1e-10 the result is treated as converged.
					double gain = (cost - c) / cost;
					p = q;
					r = rq;
					cost = c;
					lambda /= 10;
					improved = true;
					if (gain < 1e-10)
						return p;
				}
				else
					lambda *= 10;
			}
			if (!improved)
				break;
		}
		return p;
	}

	private static double[] residuals(double[] p, double[][][] obj, double[][][] img, int m)
	{
		double[] r = new double[m];
		int k = 0;
		// The fifth coefficient stays 0, matching kc in calibrate.
		double[] kc = { p[4], p[5], p[6], p[7], 0 };
		for (int i = 0; i < obj.length; i++)
		{
			double[][] R = rodriguesMatrix(new double[] { p[8 + 6 * i], p[9 + 6 * i], p[10 + 6 * i] });
			double[] T = { p[11 + 6 * i], p[12 + 6 * i], p[13 + 6 * i] };
			for (int j = 0; j < obj[i].length; j++)
			{
				double[] uv = project(obj[i][j], R, T, p[0], p[1], p[2], p[3], kc, 0);
				r[k++] = uv[0] - img[i][j][0];
				r[k++] = uv[1] - img[i][j][1];
			}
		}
		return r;
	}

	private static double[] project(double[] P, double[][] R, double[] T, double fx, double fy, double cx, double cy, double[] kc, double alpha)
	{
		double[] Xc = new double[3];
		for (int a = 0; a < 3; a++)
			Xc[a] = R[a][0] * P[0] + R[a][1] * P[1] + R[a][2] * P[2] + T[a];
		// Pinhole division by depth; the distortion applies to these normalised coordinates.
		double x = Xc[0] / Xc[2], y = Xc[1] / Xc[2];
		double[] d = distort(x, y, kc);
		// alpha (skew) mixes the distorted y into u before scaling by fx.
		return new double[] { fx * (d[0] + alpha * d[1]) + cx, fy * d[1] + cy };
	}

	private static double[] distort(double x, double y, double[] kc)
	{
		double r2 = x * x + y * y;
		// radial = 1 + k1 r^2 + k2 r^4 + k5 r^6. For example, k1 = 0.1 and r2 = 0.25 give 1.025.
		// dx and dy are the tangential terms with p1 = kc[2] and p2 = kc[3].
		double radial = 1 + kc[0] * r2 + kc[1] * r2 * r2 + kc[4] * r2 * r2 * r2;
		double dx = 2 * kc[2] * x * y + kc[3] * (r2 + 2 * x * x);
		double dy = kc[2] * (r2 + 2 * y * y) + 2 * kc[3] * x * y;
		return new double[] { x * radial + dx, y * radial + dy };
	}

	/** Normalised homography from grid (x, y) to image, h33 = 1, row-major. */
	private static double[] homography(double[][] obj, double[][] img)
	{
		// Direct linear transform on grid x and y only, so z is ignored. It needs at least four
		// points, not all on one line.
		int n = obj.length;
		// Both point sets are centred and scaled so that the entries of A have similar size.
		double[] no = normalization(obj), ni = normalization(img);
		double[][] A = new double[2 * n][9];
		for (int k = 0; k < n; k++)
		{
			double X = (obj[k][0] - no[0]) * no[2], Y = (obj[k][1] - no[1]) * no[2];
			double u = (img[k][0] - ni[0]) * ni[2], v = (img[k][1] - ni[1]) * ni[2];
			A[2 * k] = new double[] { X, Y, 1, 0, 0, 0, -u * X, -u * Y, -u };
			A[2 * k + 1] = new double[] { 0, 0, 0, X, Y, 1, -v * X, -v * Y, -v };
		}
		double[][] AtA = new double[9][9];
		for (double[] row : A)
			for (int a = 0; a < 9; a++)
				for (int c = 0; c < 9; c++)
					AtA[a][c] += row[a] * row[c];
		// The eigenvector of the smallest eigenvalue of A'A minimises |A h| with |h| = 1.
		double[] h = smallestEigenvector(AtA);
		// undo the normalisations: H = Ti^-1 * Hn * To
		double[][] Hn = { { h[0], h[1], h[2] }, { h[3], h[4], h[5] }, { h[6], h[7], h[8] } };
		double[][] To = { { no[2], 0, -no[2] * no[0] }, { 0, no[2], -no[2] * no[1] }, { 0, 0, 1 } };
		double[][] Tiinv = { { 1 / ni[2], 0, ni[0] }, { 0, 1 / ni[2], ni[1] }, { 0, 0, 1 } };
		double[][] Hm = mul(Tiinv, mul(Hn, To));
		double[] out = new double[9];
		for (int a = 0; a < 9; a++)
			out[a] = Hm[a / 3][a % 3] / Hm[2][2];
		return out;
	}

	/** mean x, mean y and the scale that gives a mean distance of sqrt(2) */
	private static double[] normalization(double[][] pts)
	{
		double mx = 0, my = 0;
		for (double[] q : pts)
		{
			mx += q[0];
			my += q[1];
		}
		mx /= pts.length;
		my /= pts.length;
		double d = 0;
		for (double[] q : pts)
			d += Math.hypot(q[0] - mx, q[1] - my);
		d /= pts.length;
		// For example, points at mean distance 2 get a scale of sqrt(2) / 2 ≈ 0.707. Points that
		// all coincide get scale 1.
		return new double[] { mx, my, d > 0 ? Math.sqrt(2) / d : 1 };
	}

	/** R (row-major 3x3) and T of a view from its homography and the intrinsics. */
	private static double[][] extrinsics(double[] h, double fx, double fy, double cx, double cy)
	{
		double[][] c = new double[3][3];
		for (int col = 0; col < 3; col++)
		{
			// c[col] holds column col of K^-1 H, with K built from fx, fy, cx and cy.
			c[col][0] = (h[col] - cx * h[6 + col]) / fx;
			c[col][1] = (h[3 + col] - cy * h[6 + col]) / fy;
			c[col][2] = h[6 + col];
		}
		// The first rotation column must have unit length, which fixes the scale of the whole
		// matrix.
		double lambda = 1 / norm(c[0]);
		// The sign is chosen so that the translation has positive z.
		if (c[2][2] * lambda < 0)
			lambda = -lambda; // grid in front of the camera
		double[] r1 = scale(c[0], lambda), r2 = scale(c[1], lambda), t = scale(c[2], lambda);
		// r1 and r2 from a noisy homography are not exactly orthonormal; orthonormalize replaces R
		// with the nearest rotation.
		double[] r3 = cross(r1, r2);
		double[][] R = { { r1[0], r2[0], r3[0] }, { r1[1], r2[1], r3[1] }, { r1[2], r2[2], r3[2] } };
		// R is flattened row-major, the layout rodrigues(double[]) reads.
		return new double[][] { flatten(orthonormalize(R)), t };
	}

	// ------------------------------------------------------------------ geometry

	/** Grid (calibration) coordinates of camera points: R' * (P - T). */
	public static MAT toCalib(MAT P, MAT R, MAT T)
	{
		double[][] p = toArray(P), r = toArray(R);
		double[] t = vector(T);
		double[][] out = new double[3][p[0].length];
		for (int k = 0; k < p[0].length; k++)
			for (int a = 0; a < 3; a++)
				for (int b = 0; b < 3; b++)
					out[a][k] += r[b][a] * (p[b][k] - t[b]);
		return fromArray(out);
	}

	/** Camera coordinates of grid points: R * P + T. */
	public static MAT toCamera(MAT P, MAT R, MAT T)
	{
		double[][] p = toArray(P), r = toArray(R);
		double[] t = vector(T);
		double[][] out = new double[3][p[0].length];
		for (int k = 0; k < p[0].length; k++)
			for (int a = 0; a < 3; a++)
			{
				out[a][k] = t[a];
				for (int b = 0; b < 3; b++)
					out[a][k] += r[a][b] * p[b][k];
			}
		return fromArray(out);
	}

	/** Intersection of the line through points a and b with the plane N.X + p = 0. */
	public static MAT linePlaneIntersection(MAT a, MAT b, MAT N, double p)
	{
		double[] A = vector(a), B = vector(b), n = vector(N);
		double[] d = { A[0] - B[0], A[1] - B[1], A[2] - B[2] };
		// t = 0 gives B and t = 1 gives A. A line parallel to the plane makes dot(n, d) zero, so
		// the coordinates come out infinite or NaN.
		double t = -(dot(n, B) + p) / dot(n, d);
		return column(B[0] + t * d[0], B[1] + t * d[1], B[2] + t * d[2]);
	}

	/** Least-squares plane [a; b; c; d] (aX + bY + cZ + d = 0, |(a,b,c)| = 1) through 3xN points. */
	public static MAT planeFit(MAT P)
	{
		double[][] p = toArray(P);
		int n = p[0].length;
		double[] mean = new double[3];
		for (int a = 0; a < 3; a++)
		{
			for (int k = 0; k < n; k++)
				mean[a] += p[a][k];
			mean[a] /= n;
		}
		double[][] C = new double[3][3];
		for (int k = 0; k < n; k++)
			for (int a = 0; a < 3; a++)
				for (int b = 0; b < 3; b++)
					C[a][b] += (p[a][k] - mean[a]) * (p[b][k] - mean[b]);
		// The normal is the direction of least spread. The offset -N.mean makes the plane pass
		// through the centroid.
		double[] N = smallestEigenvector(C);
		return column(N[0], N[1], N[2], -dot(N, mean));
	}

	/** Least-squares plane z = aX + bY + c through 3xN points, as [a; b; -1; c]. */
	public static MAT planeFitZ(MAT P)
	{
		double[][] p = toArray(P);
		int n = p[0].length;
		double[][] A = new double[n][];
		double[] z = new double[n];
		for (int k = 0; k < n; k++)
		{
			A[k] = new double[] { p[0][k], p[1][k], 1 };
			z[k] = p[2][k];
		}
		double[] s = solveLeastSquares(A, z);
		// z = aX + bY + c is rewritten as aX + bY - Z + c = 0. N is not unit length;
		// toHessianNormalForm scales it.
		return column(s[0], s[1], -1, s[2]);
	}

	/** Scales a plane [N; p] so that |N| = 1. */
	public static MAT toHessianNormalForm(MAT plane)
	{
		double[] v = vector(plane);
		double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		// For example, [0; 0; 2; 4] becomes [0; 0; 1; 2].
		return column(v[0] / l, v[1] / l, v[2] / l, v[3] / l);
	}

	/**
	 * Circle through 3xN points: the plane fit gives the normal, a least-squares circle in that
	 * plane gives centre and radius.
	 *
	 * @return centre (3x1), radius (1x1), unit normal (3x1)
	 */
	public static MAT[] circleFit3D(MAT P)
	{
		double[][] p = toArray(P);
		int n = p[0].length;
		double[] plane = vector(planeFit(P));
		double[] N = { plane[0], plane[1], plane[2] };
		double[] mean = new double[3];
		for (int a = 0; a < 3; a++)
		{
			for (int k = 0; k < n; k++)
				mean[a] += p[a][k];
			mean[a] /= n;
		}
		// The helper axis is chosen far from parallel to N, so the cross product never comes out
		// near zero.
		double[] u = cross(N, Math.abs(N[0]) < 0.9 ? new double[] { 1, 0, 0 } : new double[] { 0, 1, 0 });
		u = scale(u, 1 / norm(u));
		// N and u are unit length and orthogonal, so v is unit length as well.
		double[] v = cross(N, u);
		// x^2 + y^2 + D x + E y + F = 0 in plane coordinates
		double[][] A = new double[n][];
		double[] b = new double[n];
		for (int k = 0; k < n; k++)
		{
			double[] q = { p[0][k] - mean[0], p[1][k] - mean[1], p[2][k] - mean[2] };
			double x = dot(q, u), y = dot(q, v);
			A[k] = new double[] { x, y, 1 };
			b[k] = -(x * x + y * y);
		}
		double[] s = solveLeastSquares(A, b);
		// Completing the square gives the centre (-D/2, -E/2) and r^2 = x0^2 + y0^2 - F. For
		// example, D = E = 0 and F = -4 give r = 2.
		double x0 = -s[0] / 2, y0 = -s[1] / 2;
		double r = Math.sqrt(x0 * x0 + y0 * y0 - s[2]);
		MAT centre = column(mean[0] + x0 * u[0] + y0 * v[0], mean[1] + x0 * u[1] + y0 * v[1], mean[2] + x0 * u[2] + y0 * v[2]);
		return new MAT[] { centre, MAT.MAT(r), column(N[0], N[1], N[2]) };
	}

	/** Normalised (undistorted) image coordinates of 2xN pixel points. */
	public static MAT normalize_pixel(MAT x_kk, MAT fc, MAT cc, MAT kc, MAT alpha_c)
	{
		return normalize(x_kk, fc, cc, kc, MAT.scalar(alpha_c), 20, 0);
	}

	/**
	 * As normalize_pixel, but the undistortion is iterated until it moves a point by less than
	 * 1e-12 (at most 100 times).
	 */
	public static MAT normalize_pixel2(MAT x_kk, MAT fc, MAT cc, MAT kc, MAT alpha_c)
	{
		return normalize(x_kk, fc, cc, kc, MAT.scalar(alpha_c), 100, 1e-12);
	}

	private static MAT normalize(MAT x_kk, MAT fc, MAT cc, MAT kc, double alpha, int iterations, double tolerance)
	{
		double[][] x = toArray(x_kk);
		double[] f = vector(fc), c = vector(cc), k = vector(kc);
		double[] k5 = new double[5];
		// A kc shorter than 5 is padded with zeros; entries past the fifth are ignored.
		System.arraycopy(k, 0, k5, 0, Math.min(5, k.length));
		double[][] out = new double[2][x[0].length];
		for (int j = 0; j < x[0].length; j++)
		{
			double yd = (x[1][j] - c[1]) / f[1];
			// Removes the skew, the inverse of the alpha term in project.
			double xd = (x[0][j] - c[0]) / f[0] - alpha * yd;
			double xu = xd, yu = yd;
			// Fixed-point step: undistorted = (distorted - tangential) / radial, both evaluated at
			// the current estimate. With tolerance 0, all iterations always run.
			for (int it = 0; it < iterations; it++)
			{
				double r2 = xu * xu + yu * yu;
				double radial = 1 + k5[0] * r2 + k5[1] * r2 * r2 + k5[4] * r2 * r2 * r2;
				double dx = 2 * k5[2] * xu * yu + k5[3] * (r2 + 2 * xu * xu);
				double dy = k5[2] * (r2 + 2 * yu * yu) + 2 * k5[3] * xu * yu;
				double nx = (xd - dx) / radial, ny = (yd - dy) / radial;
				double moved = Math.abs(nx - xu) + Math.abs(ny - yu);
				xu = nx;
				yu = ny;
				if (moved < tolerance)
					break;
			}
			out[0][j] = xu;
			out[1][j] = yu;
		}
		return fromArray(out);
	}

	/** Rotation vector (3x1) to rotation matrix (3x3), or rotation matrix to rotation vector. */
	public static MAT rodrigues(MAT V)
	{
		// A 3x3 argument is read as a rotation matrix; anything else is read as a rotation vector.
		if (MAT.rows(V) == 3 && MAT.columns(V) == 3)
			return column(rodrigues(flatten(toArray(V))));
		return fromArray(rodriguesMatrix(vector(V)));
	}

	private static double[][] rodriguesMatrix(double[] om)
	{
		double theta = norm(om);
		double[][] R = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
		// For a near-zero angle the identity is returned, avoiding the division by theta.
		if (theta < 1e-15)
			return R;
		double[] w = scale(om, 1 / theta);
		double c = Math.cos(theta), s = Math.sin(theta), v = 1 - c;
		R[0][0] = c + w[0] * w[0] * v;
		R[0][1] = w[0] * w[1] * v - w[2] * s;
		R[0][2] = w[0] * w[2] * v + w[1] * s;
		R[1][0] = w[1] * w[0] * v + w[2] * s;
		R[1][1] = c + w[1] * w[1] * v;
		R[1][2] = w[1] * w[2] * v - w[0] * s;
		R[2][0] = w[2] * w[0] * v - w[1] * s;
		R[2][1] = w[2] * w[1] * v + w[0] * s;
		R[2][2] = c + w[2] * w[2] * v;
		return R;
	}

	/** Rotation vector of a row-major 3x3 rotation matrix. */
	private static double[] rodrigues(double[] R)
	{
		double tr = (R[0] + R[4] + R[8] - 1) / 2;
		// Clamped because rounding can push the trace term outside [-1, 1], where acos gives NaN.
		double theta = Math.acos(Math.max(-1, Math.min(1, tr)));
		if (theta < 1e-12)
			return new double[] { 0, 0, 0 };
		// Near pi, sin(theta) goes to 0 and the formula below breaks down. The axis signs are
		// taken from R[1] and R[2] relative to a positive w[0].
		if (Math.PI - theta < 1e-6)
		{
			// axis from the diagonal of (R + I) / 2 = w w'
			double[] w = { Math.sqrt(Math.max(0, (R[0] + 1) / 2)), Math.sqrt(Math.max(0, (R[4] + 1) / 2)), Math.sqrt(Math.max(0, (R[8] + 1) / 2)) };
			if (R[1] < 0)
				w[1] = -w[1];
			if (R[2] < 0)
				w[2] = -w[2];
			return scale(w, theta / norm(w));
		}
		double f = theta / (2 * Math.sin(theta));
		return new double[] { f * (R[7] - R[5]), f * (R[2] - R[6]), f * (R[3] - R[1]) };
	}

	// ------------------------------------------------------------------ linear algebra

	private static double[][] orthonormalize(double[][] R)
	{
		double[][] U = new double[3][3], V = new double[3][3];
		svd3(R, U, V);
		// U V' is the rotation nearest to R.
		return mul(U, transpose(V));
	}

	/** R = U S V' for a 3x3 matrix, through the eigenvectors of R'R. */
	private static void svd3(double[][] R, double[][] U, double[][] V)
	{
		double[][] RtR = mul(transpose(R), R);
		double[][] E = jacobiEigen(RtR, new double[3]);
		for (int a = 0; a < 3; a++)
			for (int b = 0; b < 3; b++)
				V[a][b] = E[a][b];
		// columns of U = R v / |R v|, the last one completes a right-handed frame
		double[][] RV = mul(R, V);
		double[] u0 = col(RV, 0), u1 = col(RV, 1);
		u0 = scale(u0, 1 / norm(u0));
		u1 = scale(u1, 1 / norm(u1));
		// u2 and v2 are rebuilt as cross products, so both frames are right-handed and U V' has
		// determinant +1. This holds even when the third column of R V is near zero.
		double[] u2 = cross(u0, u1);
		double[] v2 = cross(col(V, 0), col(V, 1));
		for (int a = 0; a < 3; a++)
		{
			U[a][0] = u0[a];
			U[a][1] = u1[a];
			U[a][2] = u2[a];
			V[a][2] = v2[a];
		}
	}

	/** Eigenvectors (columns) of a symmetric matrix, sorted by descending eigenvalue. */
	private static double[][] jacobiEigen(double[][] S, double[] values)
	{
		int n = S.length;
		double[][] A = new double[n][];
		for (int a = 0; a < n; a++)
			A[a] = S[a].clone();
		double[][] V = new double[n][n];
		for (int a = 0; a < n; a++)
			V[a][a] = 1;
		// At most 100 sweeps; the loop stops once the off-diagonal sum of squares drops below
		// 1e-30.
		for (int sweep = 0; sweep < 100; sweep++)
		{
			double off = 0;
			for (int a = 0; a < n; a++)
				for (int b = a + 1; b < n; b++)
					off += A[a][b] * A[a][b];
			if (off < 1e-30)
				break;
			for (int p = 0; p < n; p++)
				for (int q = p + 1; q < n; q++)
				{
					if (Math.abs(A[p][q]) < 1e-300)
						continue;
					// Standard Jacobi rotation; t is the smaller root, which keeps the rotation
					// angle at most 45 degrees.
					double theta = (A[q][q] - A[p][p]) / (2 * A[p][q]);
					double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
					// signum(0) would give t = 0; with equal diagonal entries the rotation must be
					// 45 degrees, so t = 1.
					if (theta == 0)
						t = 1;
					double c = 1 / Math.sqrt(t * t + 1), s = t * c;
					for (int k = 0; k < n; k++)
					{
						double akp = A[k][p], akq = A[k][q];
						A[k][p] = c * akp - s * akq;
						A[k][q] = s * akp + c * akq;
					}
					for (int k = 0; k < n; k++)
					{
						double apk = A[p][k], aqk = A[q][k];
						A[p][k] = c * apk - s * aqk;
						A[q][k] = s * apk + c * aqk;
					}
					for (int k = 0; k < n; k++)
					{
						double vkp = V[k][p], vkq = V[k][q];
						V[k][p] = c * vkp - s * vkq;
						V[k][q] = s * vkp + c * vkq;
					}
				}
		}
		Integer[] order = new Integer[n];
		for (int a = 0; a < n; a++)
			order[a] = a;
		final double[][] D = A;
		// Descending order, so smallestEigenvector takes the last column.
		java.util.Arrays.sort(order, (i, j) -> Double.compare(D[j][j], D[i][i]));
		double[][] out = new double[n][n];
		for (int b = 0; b < n; b++)
		{
			values[b] = A[order[b]][order[b]];
			for (int a = 0; a < n; a++)
				out[a][b] = V[a][order[b]];
		}
		return out;
	}

	private static double[] smallestEigenvector(double[][] S)
	{
		double[][] E = jacobiEigen(S, new double[S.length]);
		return col(E, S.length - 1);
	}

	/**
	 * Normal equations A'A x = A'b; the result is null when A'A is singular.
	 */
	private static double[] solveLeastSquares(double[][] A, double[] b)
	{
		int n = A[0].length;
		double[][] AtA = new double[n][n];
		double[] Atb = new double[n];
		for (int k = 0; k < A.length; k++)
			for (int a = 0; a < n; a++)
			{
				Atb[a] += A[k][a] * b[k];
				for (int c = 0; c < n; c++)
					AtA[a][c] += A[k][a] * A[k][c];
			}
		return solve(AtA, Atb);
	}

	/** Gaussian elimination with partial pivoting; null if singular. */
	private static double[] solve(double[][] M, double[] y)
	{
		int n = y.length;
		double[][] A = new double[n][];
		for (int a = 0; a < n; a++)
		{
			A[a] = new double[n + 1];
			System.arraycopy(M[a], 0, A[a], 0, n);
			A[a][n] = y[a];
		}
		for (int c = 0; c < n; c++)
		{
			int piv = c;
			for (int a = c + 1; a < n; a++)
				if (Math.abs(A[a][c]) > Math.abs(A[piv][c]))
					piv = a;
			if (Math.abs(A[piv][c]) < 1e-300)
				return null;
			double[] t = A[c];
			A[c] = A[piv];
			A[piv] = t;
			for (int a = c + 1; a < n; a++)
			{
				double f = A[a][c] / A[c][c];
				if (f != 0)
					for (int k = c; k <= n; k++)
						A[a][k] -= f * A[c][k];
			}
		}
		double[] x = new double[n];
		for (int a = n - 1; a >= 0; a--)
		{
			double s = A[a][n];
			for (int k = a + 1; k < n; k++)
				s -= A[a][k] * x[k];
			x[a] = s / A[a][a];
		}
		return x;
	}

	private static double[][] mul(double[][] A, double[][] B)
	{
		double[][] C = new double[A.length][B[0].length];
		for (int a = 0; a < A.length; a++)
			for (int b = 0; b < B[0].length; b++)
				for (int k = 0; k < B.length; k++)
					C[a][b] += A[a][k] * B[k][b];
		return C;
	}

	private static double[][] transpose(double[][] A)
	{
		double[][] T = new double[A[0].length][A.length];
		for (int a = 0; a < A.length; a++)
			for (int b = 0; b < A[0].length; b++)
				T[b][a] = A[a][b];
		return T;
	}

	private static double[] col(double[][] A, int c)
	{
		double[] v = new double[A.length];
		for (int a = 0; a < A.length; a++)
			v[a] = A[a][c];
		return v;
	}

	private static double[] flatten(double[][] A)
	{
		double[] v = new double[A.length * A[0].length];
		for (int a = 0; a < A.length; a++)
			for (int b = 0; b < A[0].length; b++)
				v[a * A[0].length + b] = A[a][b];
		return v;
	}

	private static double[] cross(double[] a, double[] b)
	{
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	private static double dot(double[] a, double[] b)
	{
		double s = 0;
		for (int k = 0; k < a.length; k++)
			s += a[k] * b[k];
		return s;
	}

	private static double norm(double[] a)
	{
		return Math.sqrt(dot(a, a));
	}

	private static double[] scale(double[] a, double f)
	{
		double[] s = new double[a.length];
		for (int k = 0; k < a.length; k++)
			s[k] = a[k] * f;
		return s;
	}

	private static double[] negate(double[] a)
	{
		return scale(a, -1);
	}

	// ------------------------------------------------------------------ MAT conversion

	private static double[][] toArray(MAT M)
	{
		int r = MAT.rows(M), c = MAT.columns(M);
		double[][] A = new double[r][c];
		for (int a = 0; a < r; a++)
			for (int b = 0; b < c; b++)
				A[a][b] = M.gets(a + 1, b + 1);
		return A;
	}

	private static double[] vector(MAT M)
	{
		// Reads by linear index, so a row matrix and a column matrix both work.
		int n = MAT.length(M);
		double[] v = new double[n];
		for (int k = 0; k < n; k++)
			v[k] = M.gets(k + 1);
		return v;
	}

	private static MAT fromArray(double[][] A)
	{
		MAT M = MAT.zeros(A.length, A[0].length);
		for (int a = 0; a < A.length; a++)
			for (int b = 0; b < A[0].length; b++)
				M.set(a + 1, b + 1, A[a][b]);
		return M;
	}

	private static MAT column(double... v)
	{
		MAT M = MAT.zeros(v.length, 1);
		for (int k = 0; k < v.length; k++)
			M.set(k + 1, 1, v[k]);
		return M;
	}
}
