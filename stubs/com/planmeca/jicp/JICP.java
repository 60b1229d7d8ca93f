// Stand-in for the maker's ICP fitting library (not served by any registry): a small rigid
// point-to-point ICP. Each iteration pairs every moving point with its nearest fixed point (KD-tree),
// keeps the closest overlap fraction of the pairs, and solves the best rotation and translation
// for them (Kabsch, SVD of the 3x3 covariance).
package com.planmeca.jicp;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import com.harium.storage.kdtree.KDTree;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

public class JICP {

	public static final String END_MAX_ITERATIONS = "maximum iterations reached";
	public static final String END_CONVERGED = "mean squared error change below tolerance";
	public static final String END_MSE_BELOW_EPSILON = "mean squared error below epsilon";
	public static final String END_CANCELLED = "cancelled";

	private final int m_MaxIterations;
	private final double m_Tolerance;
	private final double m_Epsilon;
	private final IFittingReporter m_Reporter;
	private volatile boolean m_Cancelled;
	private double m_MSE = Double.MAX_VALUE;
	private String m_EndReason = "";

	/**
	 * @param maxIterations upper bound of iterations
	 * @param tolerance stop when the relative change of the mean squared error is below this
	 * @param epsilon stop when the mean squared error itself is below this
	 * @param reporter told after each iteration and at the end; may be null
	 */
	public JICP(int maxIterations, double tolerance, double epsilon, IFittingReporter reporter) {
		m_MaxIterations = maxIterations;
		m_Tolerance = tolerance;
		m_Epsilon = epsilon;
		m_Reporter = reporter;
	}

	/**
	 * Fits the moving points (the "after" set) onto the fixed points (the "before" set). init is the
	 * starting transform of the moving points; result receives the transform that maps them onto
	 * the fixed set.
	 *
	 * @param overlap fraction (0..1] of the closest pairs used each iteration
	 */
	public void doICP(Point3d[] moving, Point3d[] fixed, Matrix4d init, Matrix4d result, double overlap)
			throws Exception {
		if (fixed == null || moving == null || fixed.length < 3 || moving.length < 3) {
			throw new IllegalArgumentException("ICP needs at least three points in each set");
		}
		KDTree<Integer> tree = new KDTree<Integer>(3);
		for (int i = 0; i < fixed.length; i++) {
			try {
				tree.insert(new double[] { fixed[i].x, fixed[i].y, fixed[i].z }, i);
			} catch (RuntimeException duplicate) {
				// a repeated point adds nothing to the search
			}
		}
		if (overlap <= 0 || overlap > 1) {
			overlap = 1;
		}
		Matrix4d current = new Matrix4d();
		if (init != null) {
			current.set(init);
		} else {
			current.setIdentity();
		}
		int n = moving.length;
		Point3d[] src = new Point3d[n];
		Point3d[] dst = new Point3d[n];
		double[] dist = new double[n];
		double previous = Double.MAX_VALUE;
		int iteration = 0;
		m_EndReason = END_MAX_ITERATIONS;
		for (iteration = 1; iteration <= m_MaxIterations; iteration++) {
			if (m_Cancelled) {
				m_EndReason = END_CANCELLED;
				break;
			}
			for (int i = 0; i < n; i++) {
				Point3d p = new Point3d(moving[i]);
				current.transform(p);
				src[i] = p;
				dst[i] = fixed[tree.nearest(new double[] { p.x, p.y, p.z })];
				dist[i] = p.distanceSquared(dst[i]);
			}
			int keep = Math.max(3, (int) Math.round(n * overlap));
			double limit = keep >= n ? Double.MAX_VALUE : kthSmallest(dist.clone(), keep - 1);
			Matrix4d step = bestRigid(src, dst, dist, limit, keep);
			current.mul(step, current);
			m_MSE = meanSquaredError(moving, current, fixed, tree, overlap);
			if (m_Reporter != null) {
				m_Reporter.reportIntermediateResult(iteration, m_MSE, new Matrix4d(current));
			}
			if (m_MSE < m_Epsilon) {
				m_EndReason = END_MSE_BELOW_EPSILON;
				break;
			}
			if (previous != Double.MAX_VALUE && Math.abs(previous - m_MSE) <= m_Tolerance * previous) {
				m_EndReason = END_CONVERGED;
				break;
			}
			previous = m_MSE;
		}
		result.set(current);
		if (m_Reporter != null) {
			m_Reporter.reportFinalResult(Math.min(iteration, m_MaxIterations), m_MSE, new Matrix4d(current));
		}
	}

	public void cancel() {
		m_Cancelled = true;
	}

	public double getMSEError() {
		return m_MSE;
	}

	public String getEndReason() {
		return m_EndReason;
	}

	private static double meanSquaredError(Point3d[] moving, Matrix4d transform, Point3d[] fixed, KDTree<Integer> tree,
			double overlap) {
		double[] dist = new double[moving.length];
		for (int i = 0; i < moving.length; i++) {
			Point3d p = new Point3d(moving[i]);
			transform.transform(p);
			dist[i] = p.distanceSquared(fixed[tree.nearest(new double[] { p.x, p.y, p.z })]);
		}
		java.util.Arrays.sort(dist);
		int keep = Math.max(1, Math.min(dist.length, (int) Math.round(dist.length * overlap)));
		double sum = 0;
		for (int i = 0; i < keep; i++) {
			sum += dist[i];
		}
		return sum / keep;
	}

	private static double kthSmallest(double[] values, int k) {
		java.util.Arrays.sort(values);
		return values[k];
	}

	/** Rotation and translation that best map the kept src points onto their dst partners. */
	private static Matrix4d bestRigid(Point3d[] src, Point3d[] dst, double[] dist, double limit, int keep) {
		Point3d cs = new Point3d(), cd = new Point3d();
		int used = 0;
		for (int i = 0; i < src.length && used < keep; i++) {
			if (dist[i] <= limit) {
				cs.add(src[i]);
				cd.add(dst[i]);
				used++;
			}
		}
		cs.scale(1.0 / used);
		cd.scale(1.0 / used);
		double[][] h = new double[3][3];
		used = 0;
		for (int i = 0; i < src.length && used < keep; i++) {
			if (dist[i] <= limit) {
				double[] a = { src[i].x - cs.x, src[i].y - cs.y, src[i].z - cs.z };
				double[] b = { dst[i].x - cd.x, dst[i].y - cd.y, dst[i].z - cd.z };
				for (int r = 0; r < 3; r++) {
					for (int c = 0; c < 3; c++) {
						h[r][c] += a[r] * b[c];
					}
				}
				used++;
			}
		}
		SingularValueDecomposition svd = new Matrix(h).svd();
		Matrix u = svd.getU(), v = svd.getV();
		Matrix r = v.times(u.transpose());
		if (r.det() < 0) {
			Matrix fix = Matrix.identity(3, 3);
			fix.set(2, 2, -1);
			r = v.times(fix).times(u.transpose());
		}
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				m.setElement(row, col, r.get(row, col));
			}
		}
		double tx = cd.x - (r.get(0, 0) * cs.x + r.get(0, 1) * cs.y + r.get(0, 2) * cs.z);
		double ty = cd.y - (r.get(1, 0) * cs.x + r.get(1, 1) * cs.y + r.get(1, 2) * cs.z);
		double tz = cd.z - (r.get(2, 0) * cs.x + r.get(2, 1) * cs.y + r.get(2, 2) * cs.z);
		m.setElement(0, 3, tx);
		m.setElement(1, 3, ty);
		m.setElement(2, 3, tz);
		return m;
	}
}
