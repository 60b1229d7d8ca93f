/*
 * Describes a box-shaped region from a `ROI3D` and turns it into 2D slice overlays. The
 * constructor takes the box's corner, edge lengths and a rotation from control points 0, 1, 3 and
 * 5. A separately supplied voxel bitmask and optional per-slice colors are handed, together with a
 * plane-to-box transform, to a new `Region2D` in `get2DProjection`. That transform comes from the
 * orientation's box and plane transforms, and `calculateBoundingBox` finds the box's extent on the
 * plane. `changed` compares a `ROI3D` against the stored thresholds, filter options and truncated
 * sizes.
 */
package torrotor.panoramic;

import java.awt.Color;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

public class RegionModel {
	/**
	 * Edge lengths of the box; get2DProjection rounds them to get the voxel grid dimensions.
	 */
	private double m_SizeX, m_SizeY, m_SizeZ;
	/**
	 * Packed voxel bitmask passed unchanged to Region2D; while it is null, get2DProjection returns
	 * null.
	 */
	private byte[] m_Blob;
	private short[][] m_RendBlob;
	private Matrix4d m_wTb;
	private int m_Id;
	private Color m_Color;
	private Vec3 m_Corner;
	private int m_GlobalThreshold;
	private int m_LocalThreshold;
	private int m_FilterOptions;
	private Matrix4d m_DebugMatrix = new Matrix4d();
	Point3d[] m_Region;
	private Matrix3d m_RendRotation = new Matrix3d();
	private ROI3D m_ROI3D;
	private int[] m_Colors;

	/**
	 * Requires at least six control points. Each edge is normalised by dividing by its length, so
	 * a zero-length edge yields non-finite components.
	 */
	public RegionModel(ROI3D roi) {
		Point3d[] pnts = roi.getCtrlPoints();
		m_Color = roi.getRegionColor();
		m_GlobalThreshold = roi.getGlobalThreshold();
		m_LocalThreshold = roi.getLocalThreshold();
		m_FilterOptions = roi.getFilterOptions();
		m_ROI3D = roi;

		m_Region = new Point3d[pnts.length];
		for(int i=0; i < pnts.length; i++)
			m_Region[i] = pnts[i];

		Point3d tmp = m_Region[0];
		Vec3 ux = new Vec3(tmp.x, tmp.y, tmp.z);
		m_Corner = ux;
		tmp = m_Region[1];
		ux = new Vec3(tmp.x, tmp.y, tmp.z);
		ux = ux.sub(m_Corner);
		m_SizeX = ux.len();
		ux = ux.scale(1/m_SizeX);
		tmp = m_Region[3];
		Vec3 uy = new Vec3(tmp.x, tmp.y, tmp.z);
		uy = uy.sub(m_Corner);
		m_SizeY = uy.len();
		uy = uy.scale(1/m_SizeY);
		tmp = m_Region[5];
		Vec3 uz = new Vec3(tmp.x, tmp.y, tmp.z);
		uz = uz.sub(m_Corner);
		m_SizeZ = uz.len();
		uz = uz.scale(1/m_SizeZ); // is normalized now
		// The z axis is reversed after normalising.
		uz = uz.scale(-1);

		Matrix3d f1 = new Matrix3d(1,0,0,0,1,0,0,0,1);
		// Columns are the x, y and z unit axes, with their z components negated. f1 is the
		// identity, so its inverse is too, and the product equals f3.
		Matrix3d f3 = new Matrix3d(ux.x, uy.x, uz.x, ux.y, uy.y, uz.y, -ux.z, -uy.z, -uz.z);
		f1.invert();
		m_RendRotation.mul(f3, f1);

		// Now set the corner to the point 5 of the region
		tmp = m_Region[5];
		m_Corner = new Vec3(tmp.x, tmp.y, tmp.z);
	}

	public Matrix3d getRendRotationMatrix() {
		return m_RendRotation;
	}

	/**
	 * Reports a change when a threshold or the filter options differ, or when any dimension's
	 * integer part differs. Example: a stored size of 10.2 against 10.9 gives no change.
	 */
	public boolean changed(ROI3D roi) {
		if (roi.getGlobalThreshold() != m_GlobalThreshold ||
				roi.getLocalThreshold() != m_LocalThreshold ||
				roi.getFilterOptions() != m_FilterOptions) {
			return true;
		}

		if ((int)m_SizeX != (int)roi.getXDim() || (int)m_SizeY != (int)roi.getYDim() || (int)m_SizeZ != (int)roi.getZDim()) {
			return true;
		}

		return false;
	}

	/**
	 * Reverses the order, so m_Colors[i] comes from entry length-1-i. Components in 0..1 are
	 * scaled to 0..255 and given alpha 0x40; Region2D indexes the result by voxel z.
	 */
	public void setColors(float m_VoxelColors[][]) {
		m_Colors = new int[m_VoxelColors.length];
		int j = m_VoxelColors.length-1;
		for (int i=0; i < m_VoxelColors.length; i++) {
			m_Colors[i] = (0x40 << 24) | (((int)(m_VoxelColors[j][0]*255)) << 16) |
					(((int)(m_VoxelColors[j][1]*255)) << 8) | ((int)(m_VoxelColors[j][2]*255));
			j--;
		}
	}

	/**
	 * Returns null when no blob is set, when the box transform is missing or when any exception
	 * occurs.
	 */
	public Region2D get2DProjection(CubeOrientation orientation, Object dir, int slice) {
		if (m_Blob == null)
			return (null);

		try {
			int w = orientation.getWidth(dir);
			int h = orientation.getHeight(dir);
			orientation.getSize(CubeOrientation.DIR_Z);

			m_wTb = orientation.getBoxInWorldTf(m_Region);

			if (m_wTb == null)
				return null;

			Region2D region2d = new Region2D(m_Color, w, h);

			Matrix4d wTp = orientation.getPlaneInWorldTfx(dir, slice);
			Matrix4d bTw = new Matrix4d(m_wTb);
			bTw.invert();
			Matrix4d bTp = new Matrix4d();
			// bTp = inverse(wTb) * wTp maps plane coordinates into box coordinates.
			bTp.mul(bTw, wTp);

			double[] minB = new double[3];
			double[] maxB = new double[3];

			calculateBoundingBox(bTp, minB, maxB);

			// Sizes are rounded to the nearest integer to give the voxel grid dimensions.
			region2d.setRealisticParameters(m_Blob, minB, maxB, bTp, (int)Math.rint(m_SizeX), (int)Math.rint(m_SizeY), (int)Math.rint(m_SizeZ), m_ROI3D, this.m_Colors);
			return region2d;

		} catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * Maps the eight box corners into plane coordinates through the inverse of AInIv, then keeps
	 * the per-axis minimum and maximum.
	 */
	private void calculateBoundingBox(Matrix4d AInIv, double[] minB, double[] maxB) {
		Matrix4d IvInA = new Matrix4d(AInIv);
		IvInA.invert();

		Transform3D implantInAxialTfx = new Transform3D();
		implantInAxialTfx.set(IvInA);

        Point3d bb000 = new Point3d(0.0, 0.0, 0.0);
        Point3d bb001 = new Point3d(0.0, 0.0, m_SizeZ);
        Point3d bb010 = new Point3d(0.0, m_SizeY, 0.0);
        Point3d bb011 = new Point3d(0.0, m_SizeY, m_SizeZ);
        Point3d bb100 = new Point3d(m_SizeX, 0.0, 0.0);
        Point3d bb101 = new Point3d(m_SizeX, 0.0, m_SizeZ);
        Point3d bb110 = new Point3d(m_SizeX, m_SizeY, 0.0);
        Point3d bb111 = new Point3d(m_SizeX, m_SizeY, m_SizeZ);
        Point3d[] points = new Point3d[]{bb000, bb001, bb010, bb011, bb100, bb101, bb110, bb111};
        for (int i=0; i < points.length; i++)
            implantInAxialTfx.transform(points[i]);

        for (int i=0; i < 3; i++) {
            minB[i] = 9.999999E06;
            maxB[i] = 0.0;
        }
        for (int i=0; i < points.length; i++) {
            if (points[i].x <= minB[0]) minB[0] = points[i].x;
            if (points[i].y <= minB[1]) minB[1] = points[i].y;
            if (points[i].z <= minB[2]) minB[2] = points[i].z;
            if (points[i].x >= maxB[0]) maxB[0] = points[i].x;
            if (points[i].y >= maxB[1]) maxB[1] = points[i].y;
            if (points[i].z >= maxB[2]) maxB[2] = points[i].z;
        }
	}

	public double getSizeX() {
		return m_SizeX;
	}

	public double getSizeY() {
		return m_SizeY;
	}

	public double getSizeZ() {
		return m_SizeZ;
	}

	public void setRegionBlob(byte[] blob) {
		m_Blob = blob;
	}

	public void setRendRegionBlob(short[][] blob) {
		m_RendBlob = blob;
	}

	public short[][] getRendRegionBlob() {
		return m_RendBlob;
	}

	public void setId(int id) {
		m_Id = id;
	}

	public int getId() {
		return m_Id;
	}

	public void setColor(Color color) {
		m_Color = color;
	}

	public Color getColor() {
		return m_Color;
	}

	public int getGlobalThreshold() {
		return m_GlobalThreshold;
	}

	public int getLocalThreshold() {
		return m_LocalThreshold;
	}

	public int getFilterOptions() {
		return m_FilterOptions;
	}

	public Vec3 getCorner() {
		return m_Corner;
	}
}
