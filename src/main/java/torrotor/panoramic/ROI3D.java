package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import belsatec.res.ResBase;

import torrotor.implant.RotationMatrix;
import torrotor.panoramic.tools.CalculationTools3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;

import sellemex.tools.PointProjection;

/**
 * Box or ellipsoid region of interest kept as eight 3D corner points and shown as a 2D cut on the
 * axial, coronal and sagittal slices. Corner 0 is the reference corner: 0→1 spans x, 0→3 spans y
 * and 0→5 spans z, and the dimensions, unit vectors and parallel tests all rely on that layout.
 */
public class ROI3D extends ROI2D {

	public static final int POINT_TRANSLATION_X = 6;
	public static final int POINT_TRANSLATION_Y = 7;
	public static final int POINT_TRANSLATION_Z = 8;
	public static final int AXIAL = 9;
	public static final int SAGITTAL = 10;
	public static final int CORONAL = 11;
	
	public Label2D m_LabelS, m_LabelC, m_LabelA;

	// Scaling parameters
	private AffineTransform m_ScaleTrans = new AffineTransform();

	protected DecimalFormat m_VolumeFormat = new DecimalFormat("0.000");

	protected double m_XDim, m_YDim, m_ZDim;

	private String m_StrVol;

	private int m_MaxZ, m_ZSize;

	/* 2D projections on top of axial, sagittal and coronal slices */
	protected Vector<PointProjection> m_CtrlPntProjectionA = new Vector<PointProjection>();
	protected Vector<PointProjection> m_CtrlPntProjectionC = new Vector<PointProjection>();
	protected Vector<PointProjection> m_CtrlPntProjectionS = new Vector<PointProjection>();

	/* 3D corner points in volume coordinates */
	private Point3d[] m_CtrlPnts3D = new Point3d[8];

	/*
	 * 3D corner points unrotated into axial, coronal and sagittal view coordinates.
	 * Used for the projections on slices
	 */
	private Point3d[] m_CtrlPnts3DA = null, m_CtrlPnts3DC = null, m_CtrlPnts3DS = null;

	private boolean m_FirstX = true;

	private boolean m_FirstY = true;

	private boolean m_FirstZ = true;

	/* Minimum depth of ROI */
	private double m_MinDepth = 5.0;

	private boolean m_BigMode = false;

	private Point3d m_SeedPoint;
	private Point2d m_SeedPointA, m_SeedPointC, m_SeedPointS;

	private Color m_RegionColor;
	private String m_StrRegionVol;
	private int m_RegionVol;
	private int m_GlobalThreshold;
	private int m_LocalThreshold;
	private int m_FilterOptions;
	
	private double m_LabelShiftAX, m_LabelShiftSX, m_LabelShiftCX;

	private CubeOrientation m_CO;

	private boolean m_IsParallelA, m_IsParallelS, m_IsParallelC;

	private Stroke m_DotStroke;

	private Hashtable<String, Vector<Point2d> > m_CutLineCache = new Hashtable<String, Vector<Point2d> >();



	public ROI3D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey, int type, CubeOrientation co) {

		super(stroke, color, limitCheck, pixelSize, moduleKey, type);
	
		m_CO = co;
		m_Type = type;
		
		float dash1[] = { 2.0f }; 
		m_DotStroke = new BasicStroke(1.0f,
				BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_BEVEL, 2.0f, dash1, 2.0f);

	}

	
	
	@Override
	public void setDataDimensions(int x, int y, int z) {
		
		m_XSize = x;
		m_YSize = y;
		m_ZSize = z;
		
	}	
	
	

	@Override
	public void setActivated(boolean activate) {

		// Activating an ROI that is already active toggles the large stats label, and deactivating
		// always resets it to small.
		if (activate) {
			m_BigMode = !m_BigMode;
		}
		else {
			m_BigMode = false;
		}
		
		m_Activated = activate;

	}


	
	@Override
	public void addPoint(Point pnt, int wDir, int hDir) {
		;
	}

	
	
	@Override
	public void addPoint(Point pnt) {
		;
	}


	
	@Override
	public void addPoint(double x, double y, Label2D lp) {
		;
	}

	

	/**
	 * 
	 *  Set 3D corner points of the box ROI and create 2D elements
	 *
	 * @param 	ctrlPnts	corner points of box
	 * 
	 */
	public void setCtrlPoints(Point3d[] ctrlPnts) {
			
		// The array is stored as given, so it must hold 8 non-null corners in the index layout
		// described for this class. Later changes by the caller reach the ROI directly.
		m_CtrlPnts3D = ctrlPnts;
		
		updateLimits();
		
		m_Done = true;
	
		update2DElements();
		
	}
	


	public void viewPointChanged() {
		update2DElements();
	}



	/**
	 * 
	 * Get 3D corner points of the box
	 *
	 * @return copy of the array of corner points
	 */
	public Point3d[] getCtrlPoints() {
		
		// The clone is shallow, so the returned Point3d objects are still the ROI's own corners.
		return m_CtrlPnts3D.clone();
		
	}



	/**
	 * addAxialPoint is used to create the ROI from an axial slice.
	 * The first point creates an initial box with depth 2*m_MinDepth in z,
	 * the following points set its width (x) and height (y).
	 */
	public void addAxialPoint(int x, int y, int z, int w, int h, boolean symmetric) {

		// When the view is mirrored (w or h negative), the coordinate is flipped back into volume
		// space before any limit check.
		if (w < 0) x = m_XSize - x;
		if (h < 0) y = m_YSize - y;

		// Clicks outside the volume are ignored, and so is any box that would leave it. The caller
		// sees no error, only that nothing changed.
		if (!pointInLimits(x, y, z)) return;

		RotationMatrix rotMat = m_CO.getRotationMatrix(CubeOrientation.DIR_Z);

		/* Creating initial stage cube for ROI3D. Height is set to be 2*m_MinDepth */
		if (m_First) {

			/* Both faces of the initial box must lie inside the image */
			if (!pointInLimits(x, y, z-m_MinDepth) ||
				!pointInLimits(x, y, z+m_MinDepth)) return;

			if (m_CtrlPnts3DA == null) {

				m_CtrlPnts3DA = new Point3d[8];

			}

			for (int i = 0; i < 4; i++) {
				
				Point3d pnt = new Point3d(x, y, z-m_MinDepth);

				m_CtrlPnts3DA[i] = pnt;
				m_CtrlPnts3D[i] = rotMat.rotatePnt(pnt);
			}

			for (int i = 4; i < 8; i++) {

				Point3d pnt = new Point3d(x, y, z+m_MinDepth);

				m_CtrlPnts3DA[i] = pnt;
				m_CtrlPnts3D[i] = rotMat.rotatePnt(pnt);
			}

			m_First = false;

		}
		/* Move width (x) and height (y) of cube to focus point */
		else {
			
			double width, height, dim, depth, xMin, yMin;
			
			Point3d currPnt = new Point3d(x, y, z);
			
			/* Point0 is left upper corner of the cube */
			Point3d p0 = m_CtrlPnts3DA[0];

			/* The focus point must be at least 2*m_MinDepth away from p0 */
			if (currPnt.distance(p0) < 2*m_MinDepth) return;
	
			xMin = Math.min(p0.x, x);
			yMin = Math.min(p0.y, y);
			
			if (w > 0) {
				
				width = Math.abs(p0.x-x);
				
			}
			else {
				
				// When the width is mirrored it is measured from corner 2 rather than corner 0,
				// matching the flipped direction of the drag.
				width = Math.abs(m_CtrlPnts3DA[2].x-x);
				
			}

			if (h > 0) {
				
				height = Math.abs(p0.y-y);
				
			}
			else {
				
				height = Math.abs(m_CtrlPnts3DA[2].y-y);
				
			}

			if (width < m_MinDepth || height < m_MinDepth) return;
			
			if (symmetric) {
				
				// Symmetric mode forces a cube with side max(width, height), e.g. 30×20 becomes
				// 30×30×30, since the depth is half the side on each side of z.
				dim = width = height = Math.max(width, height);
				
			}
			else {
				
				// In non-symmetric mode only the depth follows the smaller side, e.g. 30×20 gives
				// a depth of 20 (±10 around z).
				dim = Math.min(width, height);
				
			}
			
			depth = 0.5*dim;

			/* Check ready cube points against image limits constraint */
			if (!pointInLimits(xMin+width, yMin+height, z-depth) ||
				!pointInLimits(xMin+width, yMin+height, z+depth)) return;

			// The index order 0,1,2,3 at low z and 5,4,7,6 at high z keeps 5 above 0, 4 above 1, 7
			// above 2 and 6 above 3. The dimension and parallel code relies on that pairing.
			Point3d p0_ = new Point3d(xMin, yMin, z-depth);

			m_CtrlPnts3D[0] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(xMin, yMin, z+depth);

			m_CtrlPnts3D[5] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(xMin+width, yMin, z-depth);

			m_CtrlPnts3D[1] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(xMin+width, yMin, z+depth);

			m_CtrlPnts3D[4] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(xMin+width, yMin+height, z-depth);

			m_CtrlPnts3D[2] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(xMin+width, yMin+height, z+depth);

			m_CtrlPnts3D[7] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(xMin, yMin+height, z-depth);

			m_CtrlPnts3D[3] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(xMin, yMin+height, z+depth);

			m_CtrlPnts3D[6] = rotMat.rotatePnt(p0_);

			m_Done = true;

			updateLimits();

			/* Create 2D elements on top of three data slices */
			update2DElements();

		}

	}



	/***
	 * addSagittalPoint is used to create initial stage sagittal ROI
	 * with defined height (m_MinDepth) in x-axis. y and z coordinates are set through mouse events.
	 */
	public void addSagittalPoint(int x, int y, int z, int w, int h, boolean symmetric) {

		if (w < 0) y = m_YSize - y;
		if (h < 0) z = m_ZSize - z;

		if (!pointInLimits(x, y, z)) return;

		RotationMatrix rotMat = m_CO.getRotationMatrix(CubeOrientation.DIR_X);

		/* Creating initial stage cube for ROI3D. Height is set to be 2*m_MinDepth */
		if (m_First) {

			/* Both faces of the initial box must lie inside the image */
			if (!pointInLimits(x-m_MinDepth, y, z) || 
				!pointInLimits(x+m_MinDepth, y, z)) return;

			if (m_CtrlPnts3DS == null) {

				m_CtrlPnts3DS = new Point3d[8];

			}

			for (int i = 0; i < 8; i++) {

				Point3d pnt;

				// In the sagittal view the corners 0, 3, 6 and 5 sit at x-m_MinDepth, so they form
				// the low box x face that the sagittal handles use.
				if (i == 0 || i == 3 || i == 6 || i == 5) {

					pnt = new Point3d(x-m_MinDepth, y, z);

					m_CtrlPnts3DS[i] = pnt;
					m_CtrlPnts3D[i] = rotMat.rotatePnt(pnt);

				}
				else {

					pnt = new Point3d(x+m_MinDepth, y, z);

					m_CtrlPnts3DS[i] = pnt;
					m_CtrlPnts3D[i] = rotMat.rotatePnt(pnt);

				}

			}

			m_First = false;

		}
		/* Move width (y) and height (z) of cube to focus point */
		else {

			double width, height, dim, depth, yMin, zMin;

			Point3d currPnt = new Point3d(x, y, z);

			/* Point0 is left upper corner of the cube */
			Point3d p0 = m_CtrlPnts3DS[0];

			/* The focus point must be at least 2*m_MinDepth away from p0 */
			if (currPnt.distance(p0) < 2*m_MinDepth) return;
	
			yMin = Math.min(p0.y, y);
			zMin = Math.min(p0.z, z);
			
			if (w > 0) {
				
				width = Math.abs(p0.y-y);
				
			}
			else {
				
				width = Math.abs(m_CtrlPnts3DS[6].y-y);
				
			}

			if (h > 0) {
				
				height = Math.abs(p0.z-z);
				
			}
			else {
				
				height = Math.abs(m_CtrlPnts3DS[6].z-z);
				
			}

			if (width < m_MinDepth || height < m_MinDepth) return;
			
			if (symmetric) {
				
				dim = width = height = Math.max(width, height);
				
			}
			else {
				
				dim = Math.min(width, height);
				
			}
			
			depth = 0.5*dim;

			/* Check ready cube points against image limits constraint */
			if (!pointInLimits(x-depth, yMin+dim, zMin+dim) ||
				!pointInLimits(x+depth, yMin+dim, zMin+dim)) return;

			Point3d p0_ = new Point3d(x-depth, yMin, zMin);

			m_CtrlPnts3D[0] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(x+depth, yMin, zMin);

			m_CtrlPnts3D[1] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(x-depth, yMin+width, zMin);

			m_CtrlPnts3D[3] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(x+depth, yMin+width, zMin);

			m_CtrlPnts3D[2] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(x-depth, yMin+width, zMin+height);

			m_CtrlPnts3D[6] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(x+depth, yMin+width, zMin+height);

			m_CtrlPnts3D[7] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(x-depth, yMin, zMin+height);

			m_CtrlPnts3D[5] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(x+depth, yMin, zMin+height);

			m_CtrlPnts3D[4] = rotMat.rotatePnt(p0_);

			m_Done = true;

			updateLimits();

			/* Create 2D elements on top of three data slices */
			update2DElements();
		}

	}



	/***
	 * addCoronalPoint is used to create initial stage coronal ROI
	 * with defined height (m_MinDepth) in y-axis. x and z coordinates are set through mouse events.
	 */
	public void addCoronalPoint(int x, int y, int z, int w, int h, boolean symmetric) {

		if (w < 0) x = m_XSize - x;
		if (h < 0) z = m_ZSize - z;

		if (!pointInLimits(x, y, z)) return;

		RotationMatrix rotMat = m_CO.getRotationMatrix(CubeOrientation.DIR_Y);

		/* Creating initial stage cube for ROI3D. Height is set to be 2*m_MinDepth */
		if (m_First) {

			/* Both faces of the initial box must lie inside the image */
			if (!pointInLimits(x, y-m_MinDepth, z) || 
				!pointInLimits(x, y+m_MinDepth, z)) return;

			if (m_CtrlPnts3DC == null) { 

				m_CtrlPnts3DC = new Point3d[8];

			}

			for (int i = 0; i < 8; i++) {

				Point3d pnt;

				// In the coronal view the corners 0, 1, 5 and 4 sit at y-m_MinDepth, the low box y
				// face used by the coronal handles.
				if (i == 0 || i == 1 || i == 5 || i == 4) {

					pnt = new Point3d(x, y-m_MinDepth, z);

					m_CtrlPnts3DC[i] = pnt;
					m_CtrlPnts3D[i] = rotMat.rotatePnt(pnt);

				}
				else {

					pnt = new Point3d(x, y+m_MinDepth, z);

					m_CtrlPnts3DC[i] = pnt;
					m_CtrlPnts3D[i] = rotMat.rotatePnt(pnt);

				}

			}
			
			m_First = false;

		}
		/* Move width (x) and height (z) of cube to focus point */
		else {

			double width, height, dim, depth, xMin, zMin;

			Point3d currPnt = new Point3d(x, y, z);

			/* Point0 is left upper corner of the cube */
			Point3d p0 = m_CtrlPnts3DC[0];

			/* The focus point must be at least 2*m_MinDepth away from p0 */
			if (currPnt.distance(p0) < 2*m_MinDepth) return;
	
			xMin = Math.min(p0.x, x);
			zMin = Math.min(p0.z, z);
			
			if (w > 0) {
				
				width = Math.abs(p0.x-x);
				
			}
			else {
				
				// The mirrored coronal drag measures from corner 4, which is the diagonal of
				// corner 0 on that face.
				width = Math.abs(m_CtrlPnts3DC[4].x-x);
				
			}

			if (h > 0) {
				
				height = Math.abs(p0.z-z);
				
			}
			else {
				
				height = Math.abs(m_CtrlPnts3DC[4].z-z);
				
			}

			if (width < m_MinDepth || height < m_MinDepth) return;
			
			if (symmetric) {
				
				dim = width = height = Math.max(width, height);
				
			}
			else {
				
				dim = Math.min(width, height);
				
			}
			
			depth = 0.5*dim;

			/* Check ready cube points against image limits constraint */
			if (!pointInLimits(xMin+dim, y-depth, zMin+dim) ||
				!pointInLimits(xMin+dim, y+depth, zMin+dim)) return;

			Point3d p0_ = new Point3d(xMin, y-depth, zMin);

			m_CtrlPnts3D[0] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(xMin, y+depth, zMin);

			m_CtrlPnts3D[3] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(xMin+width, y-depth, zMin);

			m_CtrlPnts3D[1] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(xMin+width, y+depth, zMin);

			m_CtrlPnts3D[2] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(xMin+width, y-depth, zMin+height);

			m_CtrlPnts3D[4] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(xMin+width, y+depth, zMin+height);

			m_CtrlPnts3D[7] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(xMin, y-depth, zMin+height);

			m_CtrlPnts3D[5] = rotMat.rotatePnt(p0_);

			p0_ = new Point3d(xMin, y+depth, zMin+height);

			m_CtrlPnts3D[6] = rotMat.rotatePnt(p0_);

			m_Done = true;

			updateLimits();

			/* Create 2D elements on top of three data slices */
			update2DElements();

		}

	}



	/***
	 * update2DElements is used to define 2D ROIs on top of
	 * axial, coronal and sagittal slices.
	 * 3D corner points are first unrotated into each view
	 * to be projected on top of axial, coronal and sagittal slices.
	 */
	public void update2DElements() {

		// Corner points are rebuilt in each view from the volume corners m_CtrlPnts3D, which stay
		// the master copy. This also overwrites any view array that a drag has just edited.
		int i = 0;

		/* Unrotate corner points into axial view */
		RotationMatrix rotMatA = m_CO.getRotationMatrix(CubeOrientation.DIR_Z);

		if (m_CtrlPnts3DA == null) {

			m_CtrlPnts3DA = new Point3d[8];

		}

		for (Point3d pnt : m_CtrlPnts3D) {

			m_CtrlPnts3DA[i++] = rotMatA.unrotatePnt(pnt);

		}

		/* Unrotate corner points into coronal view */
		RotationMatrix rotMatC = m_CO.getRotationMatrix(CubeOrientation.DIR_Y);

		i = 0;

		if (m_CtrlPnts3DC == null) {

			m_CtrlPnts3DC = new Point3d[8];

		}

		for (Point3d pnt : m_CtrlPnts3D) {

			m_CtrlPnts3DC[i++] = rotMatC.unrotatePnt(pnt);

		}

		/* Unrotate corner points into sagittal view */
		RotationMatrix rotMatS = m_CO.getRotationMatrix(CubeOrientation.DIR_X);

		i = 0;

		if (m_CtrlPnts3DS == null) {

			m_CtrlPnts3DS = new Point3d[8];

		}

		for (Point3d pnt : m_CtrlPnts3D) {

			m_CtrlPnts3DS[i++] = rotMatS.unrotatePnt(pnt);

		}

		/* Update viewpoint for seed point */
		if (m_SeedPoint != null) {

			Point3d rotSeed = rotMatA.unrotatePnt(m_SeedPoint);

			m_SeedPointA = new Point2d(rotSeed.x, rotSeed.y);

			rotSeed = rotMatC.unrotatePnt(m_SeedPoint);

			m_SeedPointC = new Point2d(rotSeed.x, rotSeed.z);

			rotSeed = rotMatS.unrotatePnt(m_SeedPoint);

			m_SeedPointS = new Point2d(rotSeed.y, rotSeed.z);

		}

		/* Calculate ROI dimensions in 3D */
		m_XDim = m_CtrlPnts3D[0].distance(m_CtrlPnts3D[1]);
		m_YDim = m_CtrlPnts3D[0].distance(m_CtrlPnts3D[3]);
		m_ZDim = m_CtrlPnts3D[0].distance(m_CtrlPnts3D[5]);

		// Any change to the corner points makes every cached cut line stale, so the whole cache is
		// dropped here.
		m_CutLineCache = new Hashtable<String, Vector<Point2d> >();

		/* Create ctrl point projections on top of slices */
		if (m_CtrlPntProjectionA.isEmpty()) {

			PointProjection pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);

			m_CtrlPntProjectionA.add(pp);

			pp = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);

			m_CtrlPntProjectionA.add(pp);

			pp = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);

			m_CtrlPntProjectionA.add(pp);

			pp = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);

			m_CtrlPntProjectionA.add(pp);

			pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);

			m_CtrlPntProjectionS.add(pp);

			pp = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);

			m_CtrlPntProjectionS.add(pp);

			pp = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);

			m_CtrlPntProjectionS.add(pp);

			pp = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);

			m_CtrlPntProjectionS.add(pp);

			pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);

			m_CtrlPntProjectionC.add(pp);

			pp = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);

			m_CtrlPntProjectionC.add(pp);

			pp = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);

			m_CtrlPntProjectionC.add(pp);

			pp = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);

			m_CtrlPntProjectionC.add(pp);

		}

		/* Outline and corner points are shown solid only on slices
		   parallel to a box face, otherwise the outline is dashed */
		Vector3d cubenormal = new Vector3d();

		// Edge 0→5 is the box z direction. The axial outline is drawn solid and its handles are
		// shown only when this edge is parallel to the axial plane normal.
		cubenormal.sub(m_CtrlPnts3D[5], m_CtrlPnts3D[0]);

		Vector3d planenormal = m_CO.getBaseVec(CubeOrientation.DIR_Z);

		m_IsParallelA = CalculationTools3D.parallel(cubenormal, planenormal);

		// The axial handles are corners 0 to 3 as (x, y), the face at low box z.
		m_CtrlPntProjectionA.get(0).set(m_CtrlPnts3DA[0].x, m_CtrlPnts3DA[0].y);
		m_CtrlPntProjectionA.get(1).set(m_CtrlPnts3DA[1].x, m_CtrlPnts3DA[1].y);
		m_CtrlPntProjectionA.get(2).set(m_CtrlPnts3DA[2].x, m_CtrlPnts3DA[2].y);
		m_CtrlPntProjectionA.get(3).set(m_CtrlPnts3DA[3].x, m_CtrlPnts3DA[3].y);

		for (PointProjection pp : m_CtrlPntProjectionA) {

			pp.setVisible(m_IsParallelA);

		}

		// Edge 0→1 is the box x direction and is tested against the sagittal plane normal.
		cubenormal.sub(m_CtrlPnts3D[1], m_CtrlPnts3D[0]);

		planenormal = m_CO.getBaseVec(CubeOrientation.DIR_X);

		m_IsParallelS = CalculationTools3D.parallel(cubenormal, planenormal);

		// The sagittal handles are taken from corners 0, 3, 6 and 5 as (y, z), the face at low box
		// x. Handle index i in the move code refers to this order.
		m_CtrlPntProjectionS.get(0).set(m_CtrlPnts3DS[0].y, m_CtrlPnts3DS[0].z);
		m_CtrlPntProjectionS.get(1).set(m_CtrlPnts3DS[3].y, m_CtrlPnts3DS[3].z);
		m_CtrlPntProjectionS.get(2).set(m_CtrlPnts3DS[6].y, m_CtrlPnts3DS[6].z);
		m_CtrlPntProjectionS.get(3).set(m_CtrlPnts3DS[5].y, m_CtrlPnts3DS[5].z);

		for (PointProjection pp : m_CtrlPntProjectionS) {

			pp.setVisible(m_IsParallelS);

		}

		// Edge 0→3 is the box y direction and is tested against the coronal plane normal.
		cubenormal.sub(m_CtrlPnts3D[3], m_CtrlPnts3D[0]);

		planenormal = m_CO.getBaseVec(CubeOrientation.DIR_Y);

		m_IsParallelC = CalculationTools3D.parallel(cubenormal, planenormal);

		// The coronal handles are taken from corners 0, 1, 4 and 5 as (x, z), the face at low box
		// y.
		m_CtrlPntProjectionC.get(0).set(m_CtrlPnts3DC[0].x, m_CtrlPnts3DC[0].z);
		m_CtrlPntProjectionC.get(1).set(m_CtrlPnts3DC[1].x, m_CtrlPnts3DC[1].z);
		m_CtrlPntProjectionC.get(2).set(m_CtrlPnts3DC[4].x, m_CtrlPnts3DC[4].z);
		m_CtrlPntProjectionC.get(3).set(m_CtrlPnts3DC[5].x, m_CtrlPnts3DC[5].z);

		for (PointProjection pp : m_CtrlPntProjectionC) {

			pp.setVisible(m_IsParallelC);

		}

		/* Create labels on top of three data slices */
		if (m_LabelA == null) {

			m_LabelS = new Label2D(Label2D.TEXT, 0, m_ModuleKey);
			m_LabelC = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
			m_LabelA = new Label2D(Label2D.TEXT, 2, m_ModuleKey);

		}

		m_LabelA.setPoint1(m_CtrlPntProjectionA.firstElement());
		m_LabelS.setPoint1(m_CtrlPntProjectionS.firstElement());
		m_LabelC.setPoint1(m_CtrlPntProjectionC.firstElement());
			
		updateLabel();

	}



	/**
	 * Collect the intersection points of the slice plane and the box
	 * in the 2D coordinates of the slice view.
	 *
	 * @param 	direction	slice view direction
	 * @param	slice		slice position in viewing direction
	 * @return 	2D intersection points
	 */

	private Vector<Point2d> createCubeCutLinePoints(String direction, int slice) {
		
		Vector<Point2d> cutPoints = new Vector<Point2d>();
		Vector<Point3d> interPnts = null;
		Vector3d normal;
		Point3d pointInCuttingPlane;

		if ("Z".equals(direction) && m_CtrlPnts3DA != null) {

			normal = new Vector3d(0.,0.,1.);

			pointInCuttingPlane = new Point3d(m_CO.getCrossPosition());

			pointInCuttingPlane.z = (double)slice;

			interPnts = CalculationTools3D.intersectionOfPlaneAndCube(pointInCuttingPlane, normal, m_CtrlPnts3DA);

			if (interPnts != null) {

				for (Point3d pnt : interPnts) {

					cutPoints.add(new Point2d(pnt.x, pnt.y));

				}

			}

		}

		if ("Y".equals(direction) && m_CtrlPnts3DC != null) {

			normal = new Vector3d(0.,1.,0.);
			
			pointInCuttingPlane = new Point3d(m_CO.getCrossPosition());
			
			pointInCuttingPlane.y = (double)slice;
			
			interPnts = CalculationTools3D.intersectionOfPlaneAndCube(pointInCuttingPlane, normal, m_CtrlPnts3DC);

			if (interPnts != null) {

				for (Point3d pnt : interPnts) {
					
					cutPoints.add(new Point2d(pnt.x, pnt.z));
					
				}
				
			}

		}

		if ("X".equals(direction) && m_CtrlPnts3DS != null) {

			normal = new Vector3d(1.,0.,0.);
			
			pointInCuttingPlane = new Point3d(m_CO.getCrossPosition());
			
			pointInCuttingPlane.x = (double)slice;
			
			interPnts = CalculationTools3D.intersectionOfPlaneAndCube(pointInCuttingPlane, normal, m_CtrlPnts3DS);

			if (interPnts != null) {

				for (Point3d pnt : interPnts) {

					cutPoints.add(new Point2d(pnt.y, pnt.z));
					
				}
				
			}

		}
		
		return cutPoints;
		
	}



	/**
	 * Calculate intersection points of the slice plane and the ellipsoid ROI.
	 * 
	 * @param 	direction	slice view direction
	 * @param	slice		slice position in viewing direction
	 * @return 	2D intersection points, empty if there are none
	 */
	private Vector<Point2d> createEllipsoidCutLinePoints(String direction, int slice) {
		
		Vector<Point2d> cutPoints = null;
		Matrix4d wTb;
		Matrix4d bTw, wTp, bTp;

		if (direction.equals("Z") && m_CtrlPnts3DA != null) {

			wTb = m_CO.getBoxInWorldTf(m_CtrlPnts3D);
			bTw = new Matrix4d(wTb);
			bTw.invert();
			bTp = new Matrix4d();
			wTp = m_CO.getPlaneInWorldTfx(CubeOrientation.DIR_Z, slice);
			bTp.mul(bTw, wTp);
			cutPoints = CalculationTools3D.intersectionOfPlaneAndEllipsoid(bTp, m_CtrlPnts3D);

		}

		if (direction.equals("Y") && m_CtrlPnts3DC != null) {

			wTp = m_CO.getPlaneInWorldTfx(CubeOrientation.DIR_Y, slice);
			wTb = m_CO.getBoxInWorldTf(m_CtrlPnts3D);
			bTw = new Matrix4d(wTb);
		    bTw.invert();
		    bTp = new Matrix4d();
			bTp.mul(bTw, wTp);
		    cutPoints = CalculationTools3D.intersectionOfPlaneAndEllipsoid(bTp, m_CtrlPnts3D);

		}
		
		if (direction.equals("X") && m_CtrlPnts3DS != null) {

			wTp = m_CO.getPlaneInWorldTfx(CubeOrientation.DIR_X, slice);
			wTb = m_CO.getBoxInWorldTf(m_CtrlPnts3D);
			bTw = new Matrix4d(wTb);
		    bTw.invert();
		    bTp = new Matrix4d();
			bTp.mul(bTw, wTp);
		    cutPoints = CalculationTools3D.intersectionOfPlaneAndEllipsoid(bTp, m_CtrlPnts3D);

		}

		if (cutPoints == null)
			cutPoints = new Vector<Point2d>();
		
		return cutPoints;
		
	}



	/***
	 * updateLimits updates m_MinX, m_MaxX, m_MinY, m_MaxY, m_MinZ and m_MaxZ
	 * based on ROI corner points
	 */
	protected void updateLimits() {

		// The bounds are axis-aligned in volume coordinates and rounded to the nearest voxel, e.g.
		// 12.5 becomes 13. For a rotated box they enclose all eight corners.
		for (int i = 0; i < m_CtrlPnts3D.length; i++) {

			Point3d pnt = m_CtrlPnts3D[i];
			// Adding 0.5 before the int cast rounds only non-negative values correctly.
			// Coordinates inside the volume satisfy that.
			int x = (int)(pnt.x + 0.5);
			int y = (int)(pnt.y + 0.5);
			int z = (int)(pnt.z + 0.5);

			if (i == 0) {

				m_MaxX = m_MinX = x;
				m_MaxY = m_MinY = y;
				m_MaxZ = m_MinZ = z;

			}
			else {

				// Using else-if is correct here, because from the second corner on the minimum and
				// maximum started equal, so one value cannot update both.
				if (x < m_MinX) {

					m_MinX = x;

				}
				else if (x > m_MaxX) {

					m_MaxX = x;

				}

				if (y < m_MinY) {

					m_MinY = y;

				}
				else if (y > m_MaxY) {

					m_MaxY = y;

				}

				if (z < m_MinZ) {

					m_MinZ = z;

				}
				else if (z > m_MaxZ) {

					m_MaxZ = z;

				}

			}

		}

	}



	/**
	 * The ROI is visible on a slice only when it has a non-empty cut line there.
	 * Cut lines are cached per view and slice position so that they are
	 * not recalculated for repeated positions.
	 */
	public boolean visibleOnSlice(String view, int pos) {

		boolean visible = false;
		// The key joins the view letter and the slice, e.g. "Z" and 42 give "Z42". The contains
		// and draw methods build the same key to reuse the cached cut line.
		String key = view + pos;
		Vector<Point2d> cutline = null;

		if (!m_Done) return false;

		// A cached key means a non-empty cut line was found earlier. The cache is replaced in
		// update2DElements, so entries never outlive a change of geometry.
		if (m_CutLineCache.containsKey(key)) {

			return true;

		}
		else if (m_Type != CUBE_ROI && m_Type != CUBE_REGION_ROI  && m_Type != FREE_REGION_ROI) {

			cutline = createEllipsoidCutLinePoints(view, pos);

		}
		else {

			cutline = createCubeCutLinePoints(view, pos);

		}

		// Empty cut lines are not cached, so a slice that misses the ROI is computed again on each
		// call.
		if (cutline.isEmpty())return false;

		m_CutLineCache.put(key, cutline);

		return true;

	}



	/**
	 * Return corner point 0 of the ROI
	 */
	public Point3d getCornerPoint() {

		return m_CtrlPnts3D[0];

	}



	/**
	 * Return x dimension of the region of interest
	 */
	public double getXDim() {

		return m_XDim;

	}



	/**
	 * Return y dimension of the region of interest
	 */
	public double getYDim() {

		return m_YDim;

	}


	
	/**
	 * Return z dimension of the region of interest
	 */
	public double getZDim() {

		return m_ZDim;

	}



	/**
	 * Get unit vector for element's x dimension
	 **/
	public Vector3d getXVec() {

		Vector3d vec = new Vector3d(m_CtrlPnts3D[1]);

		vec.sub(m_CtrlPnts3D[0]);
		vec.normalize();

		return vec;

	}


	
	/**
	 * Get unit vector for element's y dimension
	 **/
	public Vector3d getYVec() {

		Vector3d vec = new Vector3d(m_CtrlPnts3D[3]);

		vec.sub(m_CtrlPnts3D[0]);
		vec.normalize();

		return vec;

	}



	/**
	 * Get unit vector for element's z dimension
	 **/
	public Vector3d getZVec() {

		Vector3d vec = new Vector3d(m_CtrlPnts3D[5]);

		vec.sub(m_CtrlPnts3D[0]);
		vec.normalize();

		return vec;

	}



	protected boolean pointInLimits(double x, double y, double z) {

		boolean inLimits = true;

		if (x < 0 || x >= m_XSize) {

			inLimits = false;

		}
		if (y < 0 || y >= m_YSize) {

			inLimits = false;

		}

		if (z < 0 || z >= m_ZSize) {

			inLimits = false;

		}

		return inLimits;

	}



	@Override
	public void setStatistics(double mean, double std, int min, int max) {
		
		m_Mean = mean;
		m_Std = std;
		m_Min = min;
		m_Max = max;
		m_PrintStats = true;
		m_Moved = false;
		
		updateLabel();
		
	}
	


	@Override
	public double getMean() {
		
		return m_Mean;
		
	}
	


	@Override
	public double getStd() {
		
		return m_Std;
		
	}
	


	@Override
	public int getMin() {
		
		return m_Min;
		
	}
	


	@Override
	public int getMax() {
		
		return m_Max;
		
	}


	
	/***
	 * Calculates volume of box or ellipsoid ROI3D from its dimensions and the pixel size
	 */
	private double calculateVolume() {
	
		double vol;
		
		if (m_Type == CUBE_ROI ||
				m_Type == CUBE_REGION_ROI ||
				m_Type == FREE_REGION_ROI) {
		
			// Box volume is the product of the edges in voxels times the voxel size cubed. For
			// 10×20×30 voxels at 0.2 mm this gives 6000×0.008 = 48 mm³.
			vol = m_XDim * m_YDim * m_ZDim * m_PixelSize * m_PixelSize * m_PixelSize;
			
		}
		else {
		
			// Ellipsoid volume with the dimensions as diameters is π/6·a·b·c. For 10×20×30 voxels
			// at 0.2 mm this is about 25.1 mm³.
			vol = (1./6.) * m_XDim * m_YDim * m_ZDim * Math.PI * m_PixelSize * m_PixelSize * m_PixelSize;
			
		}
			
		return vol;

	}



	@Override
	protected String getGeomValue() {

		return m_StrVol;

	}



	/***
	 * Volume of ROI is added into the ROI3D label
	 */
	@Override
	protected void updateLabel() {

		// max starts at 0 for each call, so m_StrLongest ends as the longest of the label lines.
		// drawOnImage sizes the label box from it.
		int len, max = 0;

		// The volume is in mm³ and is divided by 1000 to show cm³, e.g. 48 mm³ shows "Vol 0.048
		// cm³".
		m_StrVol = "Vol " + m_VolumeFormat.format(calculateVolume()/1000.) + " cm³";

		len = m_StrVol.length();

		if (len > max) {

			max = len;
			m_StrLongest = m_StrVol;

		}

		m_StrWH = "w " + m_ValueFormat.format(m_XDim*m_PixelSize) +
				" h " + m_ValueFormat.format(m_YDim*m_PixelSize) +
				" d " + m_ValueFormat.format(m_ZDim*m_PixelSize);

		len = m_StrWH.length();

		if (len > max) {

			max = len;
			m_StrLongest = m_StrWH;

		}

		m_StrMean = ResBase.L_AVERAGE + " " + m_ValueFormat.format(m_Mean);

		len = m_StrMean.length();

		if (len > max) {

			max = len;
			m_StrLongest = m_StrMean;

		}

		m_StrStd = ResBase.L_STD_DEV + " " + m_ValueFormat.format(m_Std);

		len = m_StrStd.length();

		if (len > max) {

			max = len;
			m_StrLongest = m_StrStd;

		}

		m_StrRange = "R [" + m_Min + "," + m_Max + "]";

		len = m_StrRange.length();

		if (len > max) {

			max = len;
			m_StrLongest = m_StrRange;

		}

		/* Add segmentation volume label on ROI3D */
		if (regionROI()) {
			// The region volume is a voxel count times the voxel size cubed, e.g. 1000 voxels at
			// 0.2 mm give 8 mm³, shown as 0.008 cm³.
			m_StrRegionVol = "Region vol " +
					m_VolumeFormat.format(m_RegionVol*m_PixelSize*m_PixelSize*m_PixelSize/1000.) + " cm³";

			len = m_StrRegionVol.length();

			if (len > max) {

				max = len;
				m_StrLongest = m_StrRegionVol;

			}

		}

	}



	protected boolean movementInLimits(double dx, double dy, double dz, boolean pointMove) {

		boolean inLimits = true;

		if (pointMove) {

			inLimits = pointInLimits(dx, dy, dz);

		}
		else {

			// For whole-ROI moves the shifted bounds must stay 2 voxels inside the volume on every
			// side. Point moves instead test the absolute cursor position.
			int minX = (int)(m_MinX + dx + 0.5) - 2;
			int maxX = (int)(m_MaxX + dx + 0.5) + 2;
			int minY = (int)(m_MinY + dy + 0.5) - 2;
			int maxY = (int)(m_MaxY + dy + 0.5) + 2;
			int minZ = (int)(m_MinZ + dz + 0.5) - 2;
			int maxZ = (int)(m_MaxZ + dz + 0.5) + 2;

			if (minX < 0 || maxX >= m_XSize) {

				inLimits = false;

			}
			else if (minY < 0 || maxY >= m_YSize) {

				inLimits = false;

			}
			else if (minZ < 0 || maxZ >= m_ZSize) {

				inLimits = false;

			}

		}

		return inLimits;

	}

	
	
	/**
	 * Check if current cursor position lies within the polygon of the cut points
	 * 
	 * @param	currPnt		current point of the mouse cursor
	 * @param   scale		scale
	 * @param   cutPnts		intersection points of the ROI on the slice
	 * @return	true if the point is inside
	 */
	private boolean bodyContains(Point currPnt, double scale, Vector<Point2d> cutPnts) {

		double x = currPnt.x;
		double y = currPnt.y;
		GeneralPath path = new GeneralPath();

		for (int i = 0; i < cutPnts.size(); i++) { 

			Point2d cpnt = cutPnts.get(i);
			
			if (i == 0) {
				
				path.moveTo(cpnt.x, cpnt.y);
				
			}
			else {
				
				path.lineTo(cpnt.x, cpnt.y);
				
			}

		}

		// The path is closed back to the first point. This throws on an empty list, but callers
		// pass only cached cut lines, which are never empty.
		Point2d cpnt = cutPnts.get(0);

		path.lineTo(cpnt.x, cpnt.y);
		
		if (path.contains(x, y)) {
			
			return true;
			
		}

		return false;

	}



	/**
	 * axialContains() checks if the click point hits the label, a corner point
	 * or the cut area of the ROI on the current axial slice
	 */
	public boolean axialContains(Point pnt, double scale, int wDir, int hDir, int slice, boolean regionMove) {

		String key = "Z" + slice;
		Vector<Point2d> cutPoints = null;

		if (!m_CutLineCache.containsKey(key)) return false;

		cutPoints = m_CutLineCache.get(key);

		boolean contains = false;

		m_Movement = -1;

		// The label is hit-tested in raw screen coordinates. Handles use the mirrored screen point
		// p, and the body uses p scaled down to voxels.
		if (m_LabelA.contains(pnt, scale, 0)) {

			m_AttachedIndex = m_LabelA.getIndex();
			contains = true;
			// Movement code 2 means a label drag and matches the valueIndex check in drawOnImage.
			m_Movement = 2;

		}

		Point p = new Point(pnt.x, pnt.y);

		if (wDir < 0) p.x = (int)(m_XSize*scale) - pnt.x;
		if (hDir < 0) p.y = (int)(m_YSize*scale) - pnt.y;

		if (regionROI()) {

			// Region ROIs let handles be grabbed only when regionMove is set. A body hit on them
			// leaves m_Movement at -1, so the body cannot be dragged.
			if (!contains && regionMove) {

				for (PointProjection pp : m_CtrlPntProjectionA) {

					if (pp.isVisible() && pp.contains(p, scale, 0)) {

						m_AttachedIndex = pp.getIndex();
						contains = true;
						m_Movement =  POINT_TRANSLATION_Z;

					}

				}

			}

			p.x = (int)(p.x/scale);
			p.y = (int)(p.y/scale);

			if (!contains && bodyContains(p, scale, cutPoints)) {

				contains = true;

			}

		}
		else {

			if (!contains) {

				for (PointProjection pp : m_CtrlPntProjectionA) {

					if (pp.isVisible() && pp.contains(p, scale, 0)) {

						m_AttachedIndex = pp.getIndex();
						contains = true;
						m_Movement =  POINT_TRANSLATION_Z;

					}

				}

			}

			p.x = (int)(p.x/scale);
			p.y = (int)(p.y/scale);

			if (!contains && bodyContains(p, scale, cutPoints)) {

				contains = true;
				m_Movement = 0;

			}

		}

		if (contains) {

			// m_PrevPnt is stored in voxel units after a handle or body hit, but in mirrored
			// screen units after a label-only hit. The move methods take differences against it.
			m_PrevPnt = p;
			m_Attached = true;

		}

		return contains;

	}



	/**
	 * sagittalContains() checks if the click point hits the label, a corner point
	 * or the cut area of the ROI on the current sagittal slice
	 */
	public boolean sagittalContains(Point pnt, double scale, int wDir, int hDir, int slice, boolean regionMove) {

		String key = "X" + slice;
		Vector<Point2d> cutPoints = null;

		if (!m_CutLineCache.containsKey(key)) return false;

		cutPoints = m_CutLineCache.get(key);

		boolean contains = false;

		m_Movement = -1;

		if (m_LabelS.contains(pnt, scale, 0)) {

			m_AttachedIndex = m_LabelS.getIndex();
			contains = true;
			m_Movement = 2;

		}

		Point p = new Point(pnt.x, pnt.y);

		if (wDir < 0) p.x = (int)(m_YSize*scale) - pnt.x;
		if (hDir < 0) p.y = (int)(m_ZSize*scale) - pnt.y;

		if (regionROI()) {

			if (!contains && regionMove) {

				for (PointProjection pp : m_CtrlPntProjectionS) {

					if (pp.isVisible() && pp.contains(p, scale, 0)) {

						m_AttachedIndex = pp.getIndex();
						contains = true;
						m_Movement =  POINT_TRANSLATION_X;

					}

				}

			}

			p.x = (int)(p.x/scale);
			p.y = (int)(p.y/scale);

			if (!contains && bodyContains(p, scale, cutPoints)) {

				contains = true;

			}

		}
		else {

			if (!contains) {

				for (PointProjection pp : m_CtrlPntProjectionS) {

					if (pp.isVisible() && pp.contains(p, scale, 0)) {

						m_AttachedIndex = pp.getIndex();
						contains = true;
						m_Movement =  POINT_TRANSLATION_X;

					}

				}

			}

			p.x = (int)(p.x/scale);
			p.y = (int)(p.y/scale);

			if (!contains && bodyContains(p, scale, cutPoints)) {

				contains = true;
				m_Movement = 0;

			}

		}

		if (contains) {

			m_PrevPnt = p;
			m_Attached = true;

		}

		return contains;

	}



	/**
	 * coronalContains() checks if the click point hits the label, a corner point
	 * or the cut area of the ROI on the current coronal slice
	 */
	public boolean coronalContains(Point pnt, double scale, int wDir, int hDir, int slice, boolean regionMove) {

		String key = "Y" + slice;
		Vector<Point2d>  cutPoints = null;

		if (!m_CutLineCache.containsKey(key)) return false;

		cutPoints = m_CutLineCache.get(key);

		boolean contains = false;

		m_Movement = -1;

		if (m_LabelC.contains(pnt, scale, 0)) {

			m_AttachedIndex = m_LabelC.getIndex();
			contains = true;
			m_Movement = 2;

		}

		Point p = new Point(pnt.x, pnt.y);

		if (wDir < 0) p.x = (int)(m_XSize*scale) - pnt.x;
		if (hDir < 0) p.y = (int)(m_ZSize*scale) - pnt.y;


		if (regionROI()) {

			if (!contains && regionMove) {

				for (PointProjection pp : m_CtrlPntProjectionC) {

					if (pp.isVisible() && pp.contains(p, scale, 0)) {

						m_AttachedIndex = pp.getIndex();
						contains = true;
						m_Movement =  POINT_TRANSLATION_Y;

					}

				}

			}

			p.x = (int)(p.x/scale);
			p.y = (int)(p.y/scale);

			if (!contains && bodyContains(p, scale, cutPoints)) {

				contains = true;

			}

		}
		else {

			if (!contains) {

				for (PointProjection pp : m_CtrlPntProjectionC) {

					if (pp.isVisible() && pp.contains(p, scale, 0)) {

						m_AttachedIndex = pp.getIndex();
						contains = true;
						m_Movement =  POINT_TRANSLATION_Y;

					}

				}

			}

			p.x = (int)(p.x/scale);
			p.y = (int)(p.y/scale);

			if (!contains && bodyContains(p, scale, cutPoints)) {

				contains = true;
				m_Movement = 0;

			}

		}

		if (contains) {

			m_PrevPnt = p;
			m_Attached = true;

		}

		return contains;

	}



	/*** 
	 * Check if point (x,y,z) is inside the limits of the region of interest
	 * 
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @param z Z coordinate
	 * @return  True is point lies within ROI limits, otherwise false
	 **/
	public boolean contains(double x, double y, double z) {	
		
		if (m_MinX <= x && m_MaxX >= x &&
			m_MinY <= y && m_MaxY >= y &&
			m_MinZ <= z && m_MaxZ >= z) return true;

		return false;

	}
	
	/**
	 * sagittalMove() moves the whole ROI, one of its corner points or its label
	 * on a sagittal slice. Corner moves are refused when the box would become
	 * too small or, for region ROIs, when the seed point would fall outside.
	 */
	public void sagittalMove(Point currPnt) {

		if (m_Movement == 0) {

			if (!currPnt.equals(m_PrevPnt)) {

				double diffY = currPnt.getX() - m_PrevPnt.getX();
				double diffZ = currPnt.getY() - m_PrevPnt.getY();
				boolean inLimits = true;

				if (m_LimitCheck) {

					/* Parameter 'pointMove' set to false indicates that limit
					   check is done based on cube dimensions. */
					inLimits = movementInLimits(0., diffY, diffZ, false);

				}

				if (inLimits) {

					m_PrintStats = false;

					m_MinY += diffY;
					m_MaxY += diffY;

					m_MinZ += diffZ;
					m_MaxZ += diffZ;

					RotationMatrix rotMat = m_CO.getRotationMatrix(CubeOrientation.DIR_X);

					for (int i = 0; i < 8; i++) {

						m_CtrlPnts3DS[i].y += diffY;
						m_CtrlPnts3DS[i].z += diffZ;

						m_CtrlPnts3D[i] = rotMat.rotatePoint(m_CtrlPnts3DS[i]);

					}

					update2DElements();

					m_Moved = true;

				}

			}

		}
		else if ((m_Movement == POINT_TRANSLATION_X || m_Movement == 2) 
				  && !currPnt.equals(m_PrevPnt))  {

			boolean inLimits = true;

			/* Parameter 'pointMove' set to true indicates that limit
			   check is done based on corner point coordinates. */
			if (m_LimitCheck) {

				inLimits = movementInLimits(0., currPnt.getX(), currPnt.getY(), true);

			}

			if (inLimits) {

				double w, h, diffY, diffZ;

				diffY = currPnt.getX() - m_PrevPnt.getX();
				diffZ = currPnt.getY() - m_PrevPnt.getY();

				if (m_Movement == POINT_TRANSLATION_X) {

					m_PrintStats = false;

					/* Projected corner points of the ROI */
					PointProjection pp0 = m_CtrlPntProjectionS.get(0);
					PointProjection pp1 = m_CtrlPntProjectionS.get(1);
					PointProjection pp3 = m_CtrlPntProjectionS.get(3);

					w = m_CtrlPnts3DS[0].distance(m_CtrlPnts3DS[3]);
					h = m_CtrlPnts3DS[0].distance(m_CtrlPnts3DS[5]);

					/* Check if movement goes over given limit */
					if ((m_AttachedIndex == 0 && ((w - diffY) < 4 || (h - diffZ) < 4)) ||
						(m_AttachedIndex == 1 && ((w + diffY) < 4 || (h - diffZ) < 4)) ||
						(m_AttachedIndex == 2 && ((w + diffY) < 4 || (h + diffZ) < 4)) ||
						(m_AttachedIndex == 3 && ((w - diffY) < 4 || (h + diffZ) < 4))) {

						return;

					}

					/* Check if for region segmentable ROI the seed point stays within
					   corner points of ROI */
					if ((regionROI() && m_SeedPoint != null)) {

						/* Seed point has to be inside corner points 0, 1, 2 and 3 */
						double xs = m_SeedPoint.y;
						double ys = m_SeedPoint.z;

						PointProjection pp2 = m_CtrlPntProjectionS.get(2);

						// For a region ROI the dragged corner must not pass the seed point.
						// Corners 0 and 3 must stay on the low y side and corners 0 and 1 on the
						// low z side.
						if ((m_AttachedIndex == 0 && pp0.m_X + diffY > xs) || 
							(m_AttachedIndex == 0 && pp0.m_Y + diffZ > ys)) {

							return;

						}

						if ((m_AttachedIndex == 1 && pp1.m_X + diffY <= xs) || 
							(m_AttachedIndex == 1 && pp1.m_Y + diffZ > ys)) {

							return;

						}

						if ((m_AttachedIndex == 2 && pp2.m_X + diffY <= xs) || 
							(m_AttachedIndex == 2 && pp2.m_Y + diffZ <= ys)) {

							return;

						}

						if ((m_AttachedIndex == 3 && pp3.m_X + diffY > xs) || 
							(m_AttachedIndex == 3 && pp3.m_Y + diffZ <= ys)) {

							return;

						}

					}

					Vector3d vec0, vec3;
					Vector3d vecMoved = new Vector3d(0., diffY, diffZ);
					double	 a1, a2, b, len = vecMoved.length();

					/* P0 moved */
					if (m_AttachedIndex == 0) {

						vec0 = new Vector3d(m_CtrlPnts3DS[0]);

						vec0.sub(m_CtrlPnts3DS[5]);
						vec0.normalize();

						vec3 = new Vector3d(m_CtrlPnts3DS[0]);

						vec3.sub(m_CtrlPnts3DS[3]);
						vec3.normalize();

						// The drag is split into parts along the two face edges meeting at the
						// dragged corner. Each adjacent corner pair moves only along its own edge,
						// so the face stays rectangular.
						a1 = CalculationTools3D.clockwiseAngle(new Vector2d(vec0.y, vec0.z), new Vector2d(diffY, diffZ));

						a2 = 0.5*Math.PI - a1;

						b = len*Math.cos(a1);
						vec0.scale(b);

						b = len*Math.cos(a2);
						vec3.scale(b);

						// The dragged corner moves with its partner across the depth (0 with 1),
						// so the box depth is unchanged.
						m_CtrlPnts3DS[0].add(vecMoved);
						m_CtrlPnts3DS[1].add(vecMoved);

						m_CtrlPnts3DS[5].add(vec3);
						m_CtrlPnts3DS[4].add(vec3);

						m_CtrlPnts3DS[3].add(vec0);
						m_CtrlPnts3DS[2].add(vec0);

					}
					/* P1 moved */
					else if (m_AttachedIndex == 1) {

						vec0 = new Vector3d(m_CtrlPnts3DS[3]);
						vec0.sub(m_CtrlPnts3DS[0]);
						vec0.normalize();

						vec3 = new Vector3d(m_CtrlPnts3DS[3]);
						vec3.sub(m_CtrlPnts3DS[6]);
						vec3.normalize();

						a1 = CalculationTools3D.clockwiseAngle(new Vector2d(vec0.y, vec0.z), new Vector2d(diffY, diffZ));

						a2 = 0.5*Math.PI - a1;

						b = len*Math.cos(a1);
						vec0.scale(b);

						b = len*Math.cos(a2);
						vec3.scale(b);

						m_CtrlPnts3DS[3].add(vecMoved);
						m_CtrlPnts3DS[2].add(vecMoved);

						m_CtrlPnts3DS[0].add(vec3);
						m_CtrlPnts3DS[1].add(vec3);

						m_CtrlPnts3DS[6].add(vec0);
						m_CtrlPnts3DS[7].add(vec0);

					}
					/* P2 moved */
					else if (m_AttachedIndex == 2) {

						vec0 = new Vector3d(m_CtrlPnts3DS[6]);
						vec0.sub(m_CtrlPnts3DS[3]);
						vec0.normalize();

						vec3 = new Vector3d(m_CtrlPnts3DS[6]);
						vec3.sub(m_CtrlPnts3DS[5]);
						vec3.normalize();

						a1 = CalculationTools3D.clockwiseAngle(new Vector2d(diffY, diffZ), new Vector2d(vec3.y, vec3.z));

						a2 = 0.5*Math.PI - a1;

						b = len*Math.cos(a2);
						vec0.scale(b);

						b = len*Math.cos(a1);
						vec3.scale(b);

						m_CtrlPnts3DS[6].add(vecMoved);
						m_CtrlPnts3DS[7].add(vecMoved);

						m_CtrlPnts3DS[3].add(vec3);
						m_CtrlPnts3DS[2].add(vec3);

						m_CtrlPnts3DS[5].add(vec0);
						m_CtrlPnts3DS[4].add(vec0);

					}
					/* P3 moved */
					else if (m_AttachedIndex == 3) {

						vec0 = new Vector3d(m_CtrlPnts3DS[5]);
						vec0.sub(m_CtrlPnts3DS[0]);
						vec0.normalize();

						vec3 = new Vector3d(m_CtrlPnts3DS[5]);
						vec3.sub(m_CtrlPnts3DS[6]);
						vec3.normalize();

						a1 = CalculationTools3D.clockwiseAngle(new Vector2d(diffY, diffZ), new Vector2d(vec0.y, vec0.z));

						a2 = 0.5*Math.PI - a1;

						b = len*Math.cos(a2);
						vec3.scale(b);

						b = len*Math.cos(a1);
						vec0.scale(b);

						m_CtrlPnts3DS[5].add(vecMoved);
						m_CtrlPnts3DS[4].add(vecMoved);

						m_CtrlPnts3DS[0].add(vec3);
						m_CtrlPnts3DS[1].add(vec3);

						m_CtrlPnts3DS[6].add(vec0);
						m_CtrlPnts3DS[7].add(vec0);

					}

					/* Rotate sagittal view points back into volume coordinates */
					RotationMatrix rotMat = m_CO.getRotationMatrix(CubeOrientation.DIR_X);

					for (int i = 0; i < 8; i++) {

						m_CtrlPnts3D[i] = rotMat.rotatePoint(m_CtrlPnts3DS[i]);

					}

					update2DElements();

					updateLabel();

					m_Moved = true;

				}
				else {

					double x, y;

					// A pending shift set by convertLabelPnt, which flips the label to the other
					// side of the ROI, is used once and then cleared.
					if (m_LabelShiftSX != 0.0) {
				
						x = m_LabelS.m_X + m_LabelShiftSX;
						m_LabelShiftSX = 0.0;
					
					} else {

						x = m_LabelS.m_X + diffY;
					
					}
					
					y = m_LabelS.m_Y + diffZ;

					m_LabelS.set(x, y);

					m_TextMove = true;

				}

			}

		}

		// The previous point is updated even when a move was refused, so the next delta does not
		// build up the rejected motion.
		m_PrevPnt = currPnt;

	}



	/**
	 * coronalMove() moves the whole ROI, one of its corner points or its label
	 * on a coronal slice. Corner moves are refused when the box would become
	 * too small or, for region ROIs, when the seed point would fall outside.
	 */
	public void coronalMove(Point currPnt) {

		if (m_Movement == 0) {

			if (!currPnt.equals(m_PrevPnt)) {

				double diffX = currPnt.getX() - m_PrevPnt.getX();
				double diffZ = currPnt.getY() - m_PrevPnt.getY();
				boolean inLimits = true;

				if (m_LimitCheck) {

					/* Parameter 'pointMove' set to false indicates that limit
					   check is done based on cube dimensions. */
					inLimits = movementInLimits(diffX, 0., diffZ, false);

				}

				if (inLimits) {

					m_PrintStats = false;

					m_MinX += diffX;
					m_MaxX += diffX;

					m_MinZ += diffZ;
					m_MaxZ += diffZ;

					RotationMatrix rotMat = m_CO.getRotationMatrix(CubeOrientation.DIR_Y);

					for (int i = 0; i < 8; i++) {

						m_CtrlPnts3DC[i].x += diffX;
						m_CtrlPnts3DC[i].z += diffZ;

						m_CtrlPnts3D[i] = rotMat.rotatePoint(m_CtrlPnts3DC[i]);

					}

					update2DElements();

					m_Moved = true;

				}

			}

		}
		else if ((m_Movement == POINT_TRANSLATION_Y || m_Movement == 2) 
				  && !currPnt.equals(m_PrevPnt))  {

			boolean inLimits = true;

			/* Parameter 'pointMove' set to true indicates that limit
			   check is done based on corner point coordinates. */
			if (m_LimitCheck) {

				inLimits = movementInLimits(currPnt.getX(), 0., currPnt.getY(), true);

			}

			if (inLimits) {

				double w, h, diffX, diffZ;

				diffX = currPnt.getX() - m_PrevPnt.getX();
				diffZ = currPnt.getY() - m_PrevPnt.getY();

				if (m_Movement == POINT_TRANSLATION_Y) {

					m_PrintStats = false;

					/* Projected corner points of the ROI */
					PointProjection pp0 = m_CtrlPntProjectionC.get(0);
					PointProjection pp1 = m_CtrlPntProjectionC.get(1);
					PointProjection pp3 = m_CtrlPntProjectionC.get(3);

					w = m_CtrlPnts3DC[0].distance(m_CtrlPnts3DC[1]);
					h = m_CtrlPnts3DC[0].distance(m_CtrlPnts3DC[5]);

					/* Check if movement goes over given limit. 
				       Depends on which point is attached */
					if ((m_AttachedIndex == 0 && ((w - diffX) < 4 || (h - diffZ) < 4)) ||
						(m_AttachedIndex == 1 && ((w + diffX) < 4 || (h - diffZ) < 4)) ||
						(m_AttachedIndex == 2 && ((w + diffX) < 4 || (h + diffZ) < 4)) ||
						(m_AttachedIndex == 3 && ((w - diffX) < 4 || (h + diffZ) < 4))) {

						return;

					}

					/* Check if for region segmentable ROI the seed point stays within
					   corner points of ROI. Depends on which point is attached */
					if ((regionROI() && m_SeedPoint != null)) {

						/* Seed point has to be inside corner points 0, 1, 2 and 3 */
						double xs = m_SeedPoint.x;
						double ys = m_SeedPoint.z;

						PointProjection pp2 = m_CtrlPntProjectionC.get(2);

						if ((m_AttachedIndex == 0 && pp0.m_X + diffX > xs) || 
							(m_AttachedIndex == 0 && pp0.m_Y + diffZ > ys)) {

							return;

						}

						if ((m_AttachedIndex == 1 && pp1.m_X + diffX <= xs) || 
							(m_AttachedIndex == 1 && pp1.m_Y + diffZ > ys)) {

							return;

						}

						if ((m_AttachedIndex == 2 && pp2.m_X + diffX <= xs) || 
							(m_AttachedIndex == 2 && pp2.m_Y + diffZ <= ys)) {

							return;

						}

						if ((m_AttachedIndex == 3 && pp3.m_X + diffX > xs) || 
							(m_AttachedIndex == 3 && pp3.m_Y + diffZ <= ys)) {

							return;

						}

					}

					Vector3d vec0, vec3;
					Vector3d vecMoved = new Vector3d(diffX, 0., diffZ);
					double	 a1, a2, b, len = vecMoved.length();

					/* P0 moved */
					if (m_AttachedIndex == 0) {

						vec0 = new Vector3d(m_CtrlPnts3DC[0]);
						vec0.sub(m_CtrlPnts3DC[5]);
						vec0.normalize();

						vec3 = new Vector3d(m_CtrlPnts3DC[0]);
						vec3.sub(m_CtrlPnts3DC[1]);
						vec3.normalize();

						a1 = CalculationTools3D.clockwiseAngle(new Vector2d(vec0.x, vec0.z), new Vector2d(diffX, diffZ));

						a2 = 0.5*Math.PI - a1;

						b = len*Math.cos(a1);
						vec0.scale(b);

						b = len*Math.cos(a2);
						vec3.scale(b);

						m_CtrlPnts3DC[0].add(vecMoved);
						m_CtrlPnts3DC[3].add(vecMoved);

						m_CtrlPnts3DC[5].add(vec3);
						m_CtrlPnts3DC[6].add(vec3);

						m_CtrlPnts3DC[1].add(vec0);
						m_CtrlPnts3DC[2].add(vec0);

					}
					/* P1 moved */
					else if (m_AttachedIndex == 1) {

						vec0 = new Vector3d(m_CtrlPnts3DC[1]);
						vec0.sub(m_CtrlPnts3DC[4]);
						vec0.normalize();

						vec3 = new Vector3d(m_CtrlPnts3DC[1]);
						vec3.sub(m_CtrlPnts3DC[0]);
						vec3.normalize();

						a1 = CalculationTools3D.clockwiseAngle(new Vector2d(vec3.x, vec3.z), new Vector2d(diffX, diffZ));

						a2 = 0.5*Math.PI - a1;

						b = len*Math.cos(a2);
						vec0.scale(b);

						b = len*Math.cos(a1);
						vec3.scale(b);

						m_CtrlPnts3DC[1].add(vecMoved);
						m_CtrlPnts3DC[2].add(vecMoved);

						m_CtrlPnts3DC[0].add(vec0);
						m_CtrlPnts3DC[3].add(vec0);

						m_CtrlPnts3DC[4].add(vec3);
						m_CtrlPnts3DC[7].add(vec3);

					}
					/* P2 moved */
					else if (m_AttachedIndex == 2) {

						vec0 = new Vector3d(m_CtrlPnts3DC[4]);
						vec0.sub(m_CtrlPnts3DC[5]);
						vec0.normalize();

						vec3 = new Vector3d(m_CtrlPnts3DC[4]);
						vec3.sub(m_CtrlPnts3DC[1]);
						vec3.normalize();

						a1 = CalculationTools3D.clockwiseAngle(new Vector2d(diffX, diffZ), new Vector2d(vec0.x, vec0.z));

						a2 = 0.5*Math.PI - a1;

						b = len*Math.cos(a1);
						vec0.scale(b);

						b = len*Math.cos(a2);
						vec3.scale(b);

						m_CtrlPnts3DC[4].add(vecMoved);
						m_CtrlPnts3DC[7].add(vecMoved);

						m_CtrlPnts3DC[5].add(vec3);
						m_CtrlPnts3DC[6].add(vec3);

						m_CtrlPnts3DC[1].add(vec0);
						m_CtrlPnts3DC[2].add(vec0);

					}
					/* P3 moved */
					else if (m_AttachedIndex == 3) {

						vec0 = new Vector3d(m_CtrlPnts3DC[5]);
						vec0.sub(m_CtrlPnts3DC[0]);
						vec0.normalize();

						vec3 = new Vector3d(m_CtrlPnts3DC[5]);
						vec3.sub(m_CtrlPnts3DC[4]);
						vec3.normalize();

						a1 = CalculationTools3D.clockwiseAngle(new Vector2d(diffX, diffZ), new Vector2d(vec0.x, vec0.z));

						a2 = 0.5*Math.PI - a1;

						b = len*Math.cos(a2);
						vec3.scale(b);

						b = len*Math.cos(a1);
						vec0.scale(b);

						m_CtrlPnts3DC[5].add(vecMoved);
						m_CtrlPnts3DC[6].add(vecMoved);

						m_CtrlPnts3DC[0].add(vec3);
						m_CtrlPnts3DC[3].add(vec3);

						m_CtrlPnts3DC[4].add(vec0);
						m_CtrlPnts3DC[7].add(vec0);

					}

					/* Rotate coronal view points back into volume coordinates */
					RotationMatrix rotMat = m_CO.getRotationMatrix(CubeOrientation.DIR_Y);

					for (int i = 0; i < 8; i++) {

						m_CtrlPnts3D[i] = rotMat.rotatePoint(m_CtrlPnts3DC[i]);

					}

				
					update2DElements();

					updateLabel();

					m_Moved = true;

				}
				else {

					double x, y;

					if (m_LabelShiftCX != 0.0) {
				
						x = m_LabelC.m_X + m_LabelShiftCX;
						m_LabelShiftCX = 0.0;
					
					} else {

						x = m_LabelC.m_X + diffX;
					
					}
					
					y = m_LabelC.m_Y + diffZ;

					m_LabelC.set(x, y);

					m_TextMove = true;

				}

			}

		}

		m_PrevPnt = currPnt;

	}



	/**
	 * axialMove() moves the whole ROI, one of its corner points or its label
	 * on an axial slice. Corner moves are refused when the box would become
	 * too small or, for region ROIs, when the seed point would fall outside.
	 */
	public void axialMove(Point currPnt) {

		if (m_Movement == 0) {

			if (!currPnt.equals(m_PrevPnt)) {

				double diffX = currPnt.getX() - m_PrevPnt.getX();
				double diffY = currPnt.getY() - m_PrevPnt.getY();
				boolean inLimits = true;

				if (m_LimitCheck) {

					/* Parameter 'pointMove' set to false indicates that limit
					   check is done based on cube dimensions. */
					inLimits = movementInLimits(diffX, diffY, 0., false);

				}

				if (inLimits) {

					m_PrintStats = false;

					m_MinX += diffX;
					m_MaxX += diffX;

					m_MinY += diffY;
					m_MaxY += diffY;

					RotationMatrix rotMat = m_CO.getRotationMatrix(CubeOrientation.DIR_Z);

					for (int i = 0; i < 8; i++) {

						m_CtrlPnts3DA[i].x += diffX;
						m_CtrlPnts3DA[i].y += diffY;

						m_CtrlPnts3D[i] = rotMat.rotatePoint(m_CtrlPnts3DA[i]);

					}

					update2DElements();

					m_Moved = true;

				}

			}

		}
		else if ((m_Movement == POINT_TRANSLATION_Z || m_Movement == 2) 
				  && !currPnt.equals(m_PrevPnt)) {

			boolean inLimits = true;

			/* Parameter 'pointMove' set to true indicates that limit
			   check is done based on corner point coordinates. */
			if (m_LimitCheck) {

				inLimits = movementInLimits(currPnt.getX(), currPnt.getY(), 0., true);

			}

			if (inLimits) {

				double w, h, diffX, diffY;

				diffX = currPnt.getX() - m_PrevPnt.getX();
				diffY = currPnt.getY() - m_PrevPnt.getY();

				if (m_Movement == POINT_TRANSLATION_Z) {

					m_PrintStats = false;

					/* Projected corner points of the ROI */
					PointProjection pp0 = m_CtrlPntProjectionA.get(0);
					PointProjection pp1 = m_CtrlPntProjectionA.get(1);
					PointProjection pp3 = m_CtrlPntProjectionA.get(3);

					w = m_CtrlPnts3DA[0].distance(m_CtrlPnts3DA[1]);
					h = m_CtrlPnts3DA[0].distance(m_CtrlPnts3DA[3]);

					/* Check if movement goes over given limit. 
					   Depends on which point is attached. */
					if ((m_AttachedIndex == 0 && ((w - diffX) < 4 || (h - diffY) < 4)) ||
						(m_AttachedIndex == 1 && ((w + diffX) < 4 || (h - diffY) < 4)) ||
						(m_AttachedIndex == 2 && ((w + diffX) < 4 || (h + diffY) < 4)) ||
						(m_AttachedIndex == 3 && ((w - diffX) < 4 || (h + diffY) < 4))) {

						return;

					}

					/* Check if for region segmentable ROI the seed point stays within
						corner points of ROI. Depends on which point is attached */
					if ((regionROI() && m_SeedPoint != null)) {

						/* Seed point has to be inside corner points 0, 1, 2 and 3 */
						double xs = m_SeedPoint.x;
						double ys = m_SeedPoint.y;

						PointProjection pp2 = m_CtrlPntProjectionA.get(2);

						if ((m_AttachedIndex == 0 && pp0.m_X + diffX > xs) || 
							(m_AttachedIndex == 0 && pp0.m_Y + diffY > ys)) {

							return;

						}

						if ((m_AttachedIndex == 1 && pp1.m_X + diffX <= xs) || 
							(m_AttachedIndex == 1 && pp1.m_Y + diffY > ys)) {

							return;

						}

						if ((m_AttachedIndex == 2 && pp2.m_X + diffX <= xs) || 
							(m_AttachedIndex == 2 && pp2.m_Y + diffY <= ys)) {

							return;

						}

						if ((m_AttachedIndex == 3 && pp3.m_X + diffX > xs) || 
							(m_AttachedIndex == 3 && pp3.m_Y + diffY <= ys)) {

							return;

						}

					}

					Vector3d vec0, vec3;
					Vector3d vecMoved = new Vector3d(diffX, diffY, 0.);
					double	 a1, a2, b, len = vecMoved.length();

					/* P0 moved */
					if (m_AttachedIndex == 0) {

						// Unlike the sagittal and coronal code, here vec0 runs along edge 1→0 and
						// is added to the corners of edge 0→3. The angle order is reversed to
						// match.
						vec0 = new Vector3d(m_CtrlPnts3DA[0]);
						vec0.sub(m_CtrlPnts3DA[1]);
						vec0.normalize();

						vec3 = new Vector3d(m_CtrlPnts3DA[0]);
						vec3.sub(m_CtrlPnts3DA[3]);
						vec3.normalize();

						a1 = CalculationTools3D.clockwiseAngle(new Vector2d(diffX, diffY), new Vector2d(vec0.x, vec0.y));

						a2 = 0.5*Math.PI - a1;

						b = len*Math.cos(a2);
						vec3.scale(b);

						b = len*Math.cos(a1);
						vec0.scale(b);

						m_CtrlPnts3DA[0].add(vecMoved);
						m_CtrlPnts3DA[5].add(vecMoved);

						m_CtrlPnts3DA[1].add(vec3);
						m_CtrlPnts3DA[4].add(vec3);

						m_CtrlPnts3DA[3].add(vec0);
						m_CtrlPnts3DA[6].add(vec0);

					}
					/* P1 moved */
					else if (m_AttachedIndex == 1) {

						vec0 = new Vector3d(m_CtrlPnts3DA[1]);
						vec0.sub(m_CtrlPnts3DA[0]);
						vec0.normalize();

						vec3 = new Vector3d(m_CtrlPnts3DA[1]);
						vec3.sub(m_CtrlPnts3DA[2]);
						vec3.normalize();

						a1 = CalculationTools3D.clockwiseAngle(new Vector2d(vec0.x, vec0.y), new Vector2d(diffX, diffY));

						a2 = 0.5*Math.PI - a1;

						b = len*Math.cos(a2);
						vec3.scale(b);

						b = len*Math.cos(a1);
						vec0.scale(b);

						m_CtrlPnts3DA[1].add(vecMoved);
						m_CtrlPnts3DA[4].add(vecMoved);

						m_CtrlPnts3DA[0].add(vec3);
						m_CtrlPnts3DA[5].add(vec3);

						m_CtrlPnts3DA[2].add(vec0);
						m_CtrlPnts3DA[7].add(vec0);

					}
					/* P2 moved */
					else if (m_AttachedIndex == 2) {

						vec0 = new Vector3d(m_CtrlPnts3DA[2]);
						vec0.sub(m_CtrlPnts3DA[1]);
						vec0.normalize();

						vec3 = new Vector3d(m_CtrlPnts3DA[2]);
						vec3.sub(m_CtrlPnts3DA[3]);
						vec3.normalize();

						a1 = CalculationTools3D.clockwiseAngle(new Vector2d(vec0.x, vec0.y), new Vector2d(diffX, diffY));

						a2 = 0.5*Math.PI - a1;

						b = len*Math.cos(a1);
						vec0.scale(b);

						b = len*Math.cos(a2);
						vec3.scale(b);

						m_CtrlPnts3DA[2].add(vecMoved);
						m_CtrlPnts3DA[7].add(vecMoved);

						m_CtrlPnts3DA[3].add(vec0);
						m_CtrlPnts3DA[6].add(vec0);

						m_CtrlPnts3DA[1].add(vec3);
						m_CtrlPnts3DA[4].add(vec3);

					}
					/* P3 moved */
					else if (m_AttachedIndex == 3) {

						vec0 = new Vector3d(m_CtrlPnts3DA[3]);
						vec0.sub(m_CtrlPnts3DA[0]);
						vec0.normalize();

						vec3 = new Vector3d(m_CtrlPnts3DA[3]);
						vec3.sub(m_CtrlPnts3DA[2]);
						vec3.normalize();

						a1 = CalculationTools3D.clockwiseAngle(new Vector2d(diffX, diffY), new Vector2d(vec0.x, vec0.y));

						a2 = 0.5*Math.PI - a1;

						b = len*Math.cos(a2);
						vec3.scale(b);

						b = len*Math.cos(a1);
						vec0.scale(b);

						m_CtrlPnts3DA[3].add(vecMoved);
						m_CtrlPnts3DA[6].add(vecMoved);

						m_CtrlPnts3DA[0].add(vec3);
						m_CtrlPnts3DA[5].add(vec3);

						m_CtrlPnts3DA[2].add(vec0);
						m_CtrlPnts3DA[7].add(vec0);

					}

					/* Rotate axial view points back into volume coordinates */
					RotationMatrix rotMat = m_CO.getRotationMatrix(CubeOrientation.DIR_Z);

					for (int i = 0; i < 8; i++) {

						m_CtrlPnts3D[i] = rotMat.rotatePoint(m_CtrlPnts3DA[i]);

					}


					update2DElements();

					updateLabel();

					m_Moved = true;

				}
				else {

					double x, y;

					if (m_LabelShiftAX != 0.0) {
				
						x = m_LabelA.m_X + m_LabelShiftAX;
						m_LabelShiftAX = 0.0;
					
					} else {

						x = m_LabelA.m_X + diffX;
					
					}
					
					y = m_LabelA.m_Y + diffY;

					m_LabelA.set(x, y);

					m_TextMove = true;

				}

			}

		}

		m_PrevPnt = currPnt;

	}



	public Point3d[] getLabelPosArray() {

		Point3d[] labelPos = new Point3d[3];

		Point3d pnt = m_LabelS.getPositionPnt();
		// Each label position stores the box extent along the view axis in place of the missing
		// third coordinate, e.g. sagittal (maxX-minX, x, y).
		labelPos[0] = new Point3d(m_MaxX-m_MinX, pnt.x, pnt.y);

		pnt = m_LabelC.getPositionPnt();
		labelPos[1] = new Point3d(pnt.x, m_MaxY-m_MinY, pnt.y);

		pnt = m_LabelA.getPositionPnt();
		labelPos[2] = new Point3d(pnt.x, pnt.y, m_MaxZ-m_MinZ);

		return labelPos;

	}


	
	public void setLabels(Label2D ls, Label2D lc, Label2D la) {

		m_LabelA = la;
		m_LabelC = lc;
		m_LabelS = ls;

	}


	
	@Override
	public void updateLabelPositions() {
		
		m_LabelA.updatePosition();
		m_LabelS.updatePosition();
		m_LabelC.updatePosition();
		
	}


	
	public void drawOnImage(Graphics2D g2d, int wDir, int hDir, boolean exported, double scale,
			boolean thisAxes, String direction, int pos, double area) {
		
		if (!m_Done) return;
		
		// Exported images use the fixed print scale instead of the screen zoom.
		if (exported) scale = SlicePanel.m_PrintScale;

		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);

		int xSize = 0, ySize = 0;
		GeneralPath roi = null;
		String key = direction + pos;
		Vector<Point2d> cutPoints = null;

		if (!m_CutLineCache.containsKey(key)) return;

		cutPoints = m_CutLineCache.get(key);

		Label2D label = null;
		Vector<PointProjection> ctrlPoints = null;
		
		int	valueIndex = 0;
		boolean roiMove = false;
		boolean parallel = false;
		double planeSize = 1.;
		Point2d point = null;

		if (direction.equals("X")) {

			xSize = m_YSize;
			ySize = m_ZSize;
			label = m_LabelS;
			ctrlPoints = m_CtrlPntProjectionS;
			valueIndex = 0;
			parallel = m_IsParallelS;

			if (m_Movement == POINT_TRANSLATION_X) {

				roiMove = true;

			}

			// For SPHERE_ROI and SPHERE_REGION_ROI, planeSize is the squared offset of the slice from
			// the ellipsoid centre relative to the half-axis, e.g. half-axis 10 with the slice 5 from
			// the centre gives 0.25.
			if (m_Type == SPHERE_ROI || m_Type == SPHERE_REGION_ROI) {

				planeSize = 0.5*m_XDim + m_MinX - pos;
				planeSize = Math.pow(planeSize/(0.5*m_XDim), 2.);

			}

			point = m_SeedPointS;

		}
		else if (direction.equals("Y")) {

			xSize = m_XSize;
			ySize = m_ZSize;
			label = m_LabelC;
			ctrlPoints = m_CtrlPntProjectionC;
			valueIndex = 1;
			parallel = m_IsParallelC;

			if (m_Movement == POINT_TRANSLATION_Y) {

				roiMove = true;

			}

			if (m_Type == SPHERE_ROI || m_Type == SPHERE_REGION_ROI) {

				planeSize = 0.5*m_YDim + m_MinY - pos;
				planeSize = Math.pow(planeSize/(0.5*m_YDim), 2.);

			}

			point = m_SeedPointC;

		}
		else if (direction.equals("Z")) {

			xSize = m_XSize;
			ySize = m_YSize;
			label = m_LabelA;
			ctrlPoints = m_CtrlPntProjectionA;
			valueIndex = 2;
			parallel = m_IsParallelA;

			if (m_Movement == POINT_TRANSLATION_Z) {

				roiMove = true;

			}

			if (m_Type == SPHERE_ROI || m_Type == SPHERE_REGION_ROI) {

				planeSize = 0.5*m_ZDim + m_MinZ - pos;
				planeSize = Math.pow(planeSize/(0.5*m_ZDim), 2.);

			}

			point = m_SeedPointA;
			
		}

		try {

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			Font f = g2d.getFont();

			g2d.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));

			if (!thisAxes) {

				g2d.setColor(Color.WHITE);

			}
			else if (m_Done && !m_Activated) {

				g2d.setColor(m_Color);

			}
			else {

				g2d.setColor(m_EditColor);

			}

			roi = createCutLine(cutPoints, wDir, hDir, scale, xSize, ySize, planeSize);

			// A solid stroke is used only when the box face is parallel to the slice. Oblique cuts
			// are dashed.
			if (parallel) {

				g2d.setStroke(m_Stroke); 

			}
			else {
	
				g2d.setStroke(m_DotStroke);

			}

			g2d.draw(roi);
			g2d.setStroke(m_Stroke);

			Point pnt;
			PointProjection ctrlPnt;
			int pntCnt = ctrlPoints.size(), x1, y1, x2 = 0, y2 = 0;
			Vector2d[] pA = new Vector2d[pntCnt];
			Vector2d[] pB = new Vector2d[pntCnt];

			for (int i = 0; i < pntCnt; i++) {

				ctrlPnt = ctrlPoints.get(i);
				pnt = convertPnt(wDir, hDir, xSize, ySize, scale, ctrlPnt);
				x1 = pnt.x;
				y1 = pnt.y;

				// Hidden handles are skipped when drawn, but their positions still feed the edge
				// segments pA and pB used to place the label leader line.
				if (ctrlPnt.isVisible()) {

					pnt = convertPnt(wDir, hDir, xSize, ySize, scale, ctrlPnt);

					if (m_Activated && !exported) {

						Shape shape = ctrlPnt.getShape(pnt.x, pnt.y);

						g2d.setColor(Color.BLACK);
						g2d.setStroke(new BasicStroke(2.5f));
						g2d.draw(shape);

						if (!m_Attached) {

							g2d.setColor(m_PntColor);

						}
						else if (m_Movement == 0) {

							g2d.setColor(m_AttachedColor);

						}
						else if (!roiMove || i != m_AttachedIndex) {

							g2d.setColor(m_PntColor);

						}
						else {

							g2d.setColor(m_AttachedColor);

						}

						g2d.setStroke(new BasicStroke(1.5f));
						g2d.draw(shape);

					}

				}

				if (i != 0) {

					// Segment i-1 runs from handle i-1 to handle i. The last segment closes from
					// handle 3 back to handle 0.
					pA[i-1] = new Vector2d(x1, y1);
					pB[i-1] = new Vector2d(x2, y2);

				}

				x2 = x1;
				y2 = y1;

			}

			if (m_Activated && !exported && regionROI() && point != null) {

				pnt = convertPnt(wDir, hDir, xSize, ySize, scale, point.x, point.y);

				g2d.setColor(Color.RED);
				g2d.fillOval(pnt.x-2, pnt.y-2, 4, 4);
				g2d.setColor(Color.BLACK);

			}

			// Both arrays have one slot per handle. Slot pntCnt-1 holds the closing edge, so all
			// four are filled before getMinPoints reads them.
			pA[pntCnt-1] = new Vector2d(x2, y2);
			pB[pntCnt-1] = pB[0];

			Rectangle2D r = g2d.getFontMetrics().getStringBounds(m_StrLongest, g2d);
			Point pntL = convertLabelPnt(wDir, hDir, xSize, ySize, scale, label, (int)(r.getWidth()+0.5),
					(int)(r.getHeight()*2+0.5), roi.getBounds(), direction);

			int fontH = g2d.getFontMetrics().getAscent();

			if (regionROI()) {

				// The label box height follows the number of text lines: region ROIs use 7 lines
				// in big mode and 3 otherwise, and other ROIs use 5 with stats in big mode and 2
				// otherwise.
				r.setRect(pntL.x-3, pntL.y + 1, r.getWidth() + 5, r.getHeight()*(m_BigMode ? 7 : 3) - 9);

			}
			else {

				r.setRect(pntL.x-3, pntL.y + 1, r.getWidth() + 5, r.getHeight()*(m_PrintStats ? (m_BigMode ? 5 : 2) : 2) - (m_PrintStats && m_BigMode ? 8 : 2) + 3);

			}

			g2d.setStroke(new BasicStroke(1.0f));

			if (!thisAxes) {

				g2d.setColor(new Color(255, 255, 255, 128));

			}
			else {

				g2d.setColor(new Color(m_Color.getRed(), m_Color.getGreen(), m_Color.getBlue(), 128));

			}

			Point[] minPnts = getMinPoints(r, pA, pB, roi.getBounds(), r);

			if (minPnts != null) {

				Point minpnt = minPnts[0];
				Point minpnt2 = minPnts[1];

				double linelen = 0;

				if (minpnt != null) {

					linelen = Math.sqrt((minpnt.x-minpnt2.x)*(minpnt.x-minpnt2.x)+(minpnt.y-minpnt2.y)*(minpnt.y-minpnt2.y));

				}

				// Leader lines of 10 pixels or less are not drawn, so labels close to the ROI are
				// left unlinked.
				if (linelen > 10.0) {

					g2d.drawLine(minpnt.x, minpnt.y, minpnt2.x, minpnt2.y);

				}

			}

			g2d.drawRoundRect((int)(r.getX()), (int)(r.getY()), (int)(r.getWidth()), (int)(r.getHeight()), 6, 6);

			label.setDrawRect(new Rectangle((int)(r.getX()), (int)(r.getY()), (int)(r.getWidth()), (int)(r.getHeight())));

			pntL.y += 2;

			g2d.setColor(Color.BLACK);
			
			if ((regionROI() && m_BigMode)  || !regionROI()) {

				// Each string is drawn first offset by one pixel in black and then in the text
				// colour, which gives a drop shadow.
				g2d.drawString(getGeomValue(), pntL.x + 1, pntL.y + fontH + 1);
				g2d.drawString(m_StrWH, pntL.x + 1, pntL.y + 2*fontH + 1);

			}

			if (m_PrintStats) {

				if (m_BigMode) {

					g2d.drawString(m_StrMean, pntL.x + 1, pntL.y + 3*fontH + 1);
					g2d.drawString(m_StrStd, pntL.x + 1, pntL.y + 4*fontH + 1);
					g2d.drawString(m_StrRange, pntL.x + 1, pntL.y + 5*fontH + 1);

					if (regionROI() && m_StrRegionVol != null) 
						g2d.drawString(m_StrRegionVol, pntL.x + 1, pntL.y + 6*fontH + 1);

					if (regionROI() && area > 0.0) 
						g2d.drawString(String.format(Locale.US, "Region area %.0f mm\u00B2", area), pntL.x + 1, pntL.y + 7*fontH + 1);

				}
				else {

					if (regionROI() && m_StrRegionVol != null) 
						g2d.drawString(m_StrRegionVol, pntL.x + 1, pntL.y + 1*fontH + 1);

					if (regionROI() && area > 0.0) 
						g2d.drawString(String.format(Locale.US, "Region area %.0f mm\u00B2", area), pntL.x + 1, pntL.y + 2*fontH + 1);
				}

			}

			g2d.setColor(m_Attached && m_Movement == 2 && m_AttachedIndex == valueIndex ? m_AttachedColor : m_TextColor);

			if ((regionROI() && m_BigMode) || !regionROI()) {

				g2d.drawString(getGeomValue(), pntL.x, pntL.y + fontH);
				g2d.drawString(m_StrWH, pntL.x, pntL.y + 2*fontH);

			}

			if (m_PrintStats) {

				if (m_BigMode) {

					g2d.drawString(m_StrMean, pntL.x, pntL.y + 3*fontH);
					g2d.drawString(m_StrStd, pntL.x, pntL.y + 4*fontH);
					g2d.drawString(m_StrRange, pntL.x, pntL.y + 5*fontH);

					if (regionROI() && m_StrRegionVol != null) 
						g2d.drawString(m_StrRegionVol, pntL.x, pntL.y + 6*fontH);

					if (regionROI() && area > 0.0) 
						g2d.drawString(String.format(Locale.US, "Region area %.0f mm\u00B2", area), pntL.x, pntL.y + 7*fontH);

				}
				else {

					if (regionROI() && m_StrRegionVol != null) 
						g2d.drawString(m_StrRegionVol, pntL.x, pntL.y + 1*fontH);

					if (regionROI() && area > 0.0) 
						g2d.drawString(String.format(Locale.US, "Region area %.0f mm\u00B2", area), pntL.x, pntL.y + 2*fontH);

				}


			}

			g2d.setFont(f);

		}
		catch(Exception ex) {

			ex.printStackTrace(System.out);

		}

	}
	

	
	protected Point[] getMinPoints(Rectangle2D r, Vector2d[] pA, Vector2d[] pB, Rectangle2D roi, Rectangle2D label) {

		boolean cubeShape = (m_Type == CUBE_ROI || 
				m_Type == CUBE_REGION_ROI ||  m_Type == FREE_REGION_ROI);

		int secment = 0;
		int outcodeR = 0;
		Point[] minPnts = null;


		if (cubeShape) {

			outcodeR = roi.outcode(label.getCenterX(), label.getCenterY());

		}
		else {

			Rectangle2D.Double eroi = new Rectangle2D.Double(roi.getX(), roi.getY(), roi.getWidth(), roi.getHeight());
			outcodeR = eroi.outcode(label.getCenterX(), label.getCenterY());	

		}

		// Outcode 0 means the label centre lies inside the ROI bounds, and then no leader line is
		// drawn.
		if (outcodeR == 0) {

			return minPnts;

		}

		double angleX = 0.;
		double angleY = 0.;

		if (!cubeShape) {

			double PI = Math.PI;

			Vec3 pntTopnt = new Vec3(label.getCenterX() - roi.getCenterX(),
									 label.getCenterY() - roi.getCenterY(), 0.);

			// The ellipse connection point uses the direction from the ROI centre to the label.
			// Angles past π/2 from the upward axis are mirrored, so the full 0..2π range is kept.
			pntTopnt = pntTopnt.scale(1./pntTopnt.len());

			angleX = pntTopnt.angle(new Vec3(1., 0., 0.));

			angleY = pntTopnt.angle(new Vec3(0., -1., 0.));

			if (angleY > PI/2.) {
			
				angleX = 2.*PI - angleX;
			
			}

			minPnts = new Point[2];

			minPnts[1] = new Point((int)(0.5*roi.getWidth()*Math.cos(angleX) + roi.getCenterX()), 
					(int)(roi.getCenterY() - 0.5*roi.getHeight()*Math.sin(angleX)));

		}

		// The outcode bits follow Rectangle2D: 1 left, 2 top, 4 right, 8 bottom. The edge segment
		// chosen for boxes follows from the side the label is on.
		if ((outcodeR & 2) == 2) {

			secment = 0;

			if (!cubeShape) {

				minPnts[0] = new Point((int)label.getCenterX(), (int)label.getMaxY());

			}

		}
		else if ((outcodeR & 1) == 1) {

			secment = 3;

			if (!cubeShape) {

				minPnts[0] = new Point((int)label.getMaxX(), (int)label.getCenterY());

			}

		}
		else if ((outcodeR & 8) == 8) {

			secment = 2;

			if (!cubeShape) {

				minPnts[0] = new Point((int)label.getCenterX(), (int)label.getMinY());

			}

		}
		else if ((outcodeR & 4) == 4) {

			secment = 1;

			if (!cubeShape) {

				minPnts[0] = new Point((int)label.getMinX(), (int)label.getCenterY());

			}

		}

		if (cubeShape && pA[secment] != null) {

			minPnts = super.getMinPoints(r, pA, pB, secment);

		} 

		return minPnts;

	}



	protected Point convertLabelPnt(int wDir, int hDir, int xSize, int ySize, double scale, 
			Label2D lp, int textLen, int textHeight, RectangularShape recShape, String direction ) {
		
		Point pnt = new Point();
		double x = lp.m_X;
		double y = lp.m_Y;
		int minX = 4;
		int maxX = (int)(xSize*scale + 0.5) - textLen - 4;
		int minY = 4;
		int maxY = (int)(ySize*scale + 0.5) - textHeight - 4;

		// By default the label sits above and to the left of its anchor. If that leaves the image
		// at the top-left, it moves to the right of the ROI, and the shift is stored in voxel
		// units for the next drag.
		x = x*scale - textLen - 16.0;
		y = y*scale - textHeight - 4.0;

		if (lp.defaultPosition()) {

			if (x < minX && y < minY && recShape != null) {

				x = lp.m_X*scale + recShape.getWidth() + 16.;

				if (direction.equals("Z")) {
		
					m_LabelShiftAX = (recShape.getWidth() + textLen + 32.0) / scale;
				
				} else if (direction.equals("X")) {
		
					m_LabelShiftSX = (recShape.getWidth() + textLen + 32.0) / scale;
				
				} else if (direction.equals("Y")) {
		
					m_LabelShiftCX = (recShape.getWidth() + textLen + 32.0) / scale;
				
				}
				
			}

		}

		// Mirroring is applied after the offsets, then the result is clamped 4 pixels inside the
		// image, so the label box stays fully visible.
		if (wDir < 0) x = (xSize - x/scale) * scale;
		if (hDir < 0) y = (ySize - y/scale) * scale;

		if (x < minX) x = minX; 
		if (x > maxX) x = maxX; 

		if (y < minY) y = minY; 
		if (y > maxY) y = maxY; 

		pnt.x = (int)(x + 0.5);
		pnt.y = (int)(y + 0.5);

		return pnt;

	}


	
	@Override
	public int getType() {

		return m_Type;

	}



	public void toRegion() {
		
		// A CUBE_ROI box becomes CUBE_REGION_ROI, which is still a box in the shape checks but now
		// counts as a region ROI. A SPHERE_ROI ellipsoid becomes SPHERE_REGION_ROI, which is still an
		// ellipsoid but segmentable. Any other type is left unchanged.
		if (m_Type == CUBE_ROI) {
			
			m_Type = CUBE_REGION_ROI;
			
		}
		else if (m_Type == SPHERE_ROI) {
			
			m_Type = SPHERE_REGION_ROI;
			
		}
		
	}
	


	public void setRegionColor(Color c) {
	
		m_RegionColor = c;
		
	}
	
	

	public Color getRegionColor() {

		return m_RegionColor;
		
	}
	


	public int getGlobalThreshold() {

		return m_GlobalThreshold;

	}



	public void setGlobalThreshold(int t) {

		m_GlobalThreshold = t;

	}



	public int getLocalThreshold() {

		return m_LocalThreshold;

	}



	public void setLocalThreshold(int t) {

		m_LocalThreshold = t;

	}



	public int getFilterOptions() {

		return m_FilterOptions;

	}



	public void setFilterOptions(int f) {

		m_FilterOptions = f;

	}



	public void setSeedPoint(Point3d seedPoint) {

		m_SeedPoint = seedPoint;

	}



	public Point3d getSeedPoint() {

		return m_SeedPoint;

	}



	public void setRegionVolume(int voxNbr) {

		m_RegionVol = voxNbr;

		updateLabel();

	}



	public int getRegionVolume() {

		return m_RegionVol;

	}

	

	@Override
	public void setValue(String s) {
		; 
	}

	
	
	@Override
	public String getValue() {

		return m_ValueFormat.format(calculateVolume());

	}

	
	
	private GeneralPath createCutLine(Vector<Point2d> cutPnts, int wDir, int hDir, double scale, int xSize, int ySize, double planeSize) {

		GeneralPath p = new GeneralPath();
		
		if (cutPnts.isEmpty()) {

			return p;
		
		}

		double[] x = new double[cutPnts.size()];
		double[] y = new double[cutPnts.size()];

		for (int i = 0; i < cutPnts.size(); i++) {

			Point2d pnt = cutPnts.get(i);

			if (wDir < 0) {

				// Cut points are rounded to whole pixels, mirrored when the view is flipped, and
				// closed back to the first point. An empty list gives an empty path.
				x[i] = (int)((xSize-pnt.x)*scale+0.5);

			}
			else {

				x[i] = (int)(pnt.x*scale+0.5);

			}

			if (hDir < 0) {

				y[i] = (int)((ySize-pnt.y)*scale+0.5);

			}
			else {

				y[i] = (int)(pnt.y*scale+0.5);

			}

			if (i == 0) {

				p.moveTo(x[i], y[i]);

			}
			else {

				p.lineTo(x[i], y[i]);
			}

		}

		p.lineTo(x[0], y[0]);

		return p;

	}



	private Point convertPnt(int wDir, int hDir, int xSize, int ySize, double scale, PointProjection pp) {

		Point pnt = new Point();

		if (wDir < 0) {

			pnt.x = (int)((xSize-pp.m_X)*scale+0.5);

		}
		else {

			pnt.x = (int)(pp.m_X*scale+0.5);

		}

		if (hDir < 0) {

			pnt.y = (int)((ySize-pp.m_Y)*scale+0.5);

		}
		else {

			pnt.y = (int)(pp.m_Y*scale+0.5);

		}

		return pnt;

	}



	private Point convertPnt(int wDir, int hDir, int xSize, int ySize, double scale, double x, double y) {

		Point pnt = new Point();

		if (wDir < 0) {

			pnt.x = (int)((xSize-x)*scale+0.5);

		}
		else {

			pnt.x = (int)(x*scale+0.5);

		}

		if (hDir < 0) {

			pnt.y = (int)((ySize-y)*scale+0.5);

		}
		else {

			pnt.y = (int)(y*scale+0.5);

		}

		return pnt;

	}
	
	

	/***
	 * Segmentable ROIs are specified here
	 ***/
	public boolean regionROI() {
		
		// Types CUBE_REGION_ROI, SPHERE_REGION_ROI and FREE_REGION_ROI are the segmentable kinds.
		// These type codes also decide the box versus ellipsoid handling in visibleOnSlice,
		// calculateVolume and getMinPoints, so a new type has to be added consistently in all of them.
		if (m_Type == CUBE_REGION_ROI || m_Type == SPHERE_REGION_ROI || m_Type == FREE_REGION_ROI) {
			
			return true;
			
		}
		
		return false;
		
	}
	

	
	@Override
	public boolean isROI3D() {
		
		return true;
		
	}

}
