/*
 * Holds the control points of a 3D spline with its colour, diameter and drawing stroke, samples a
 * Catmull-Rom curve through them, and cuts that curve into 2D Spline2D outlines for axial slices,
 * arbitrary planes, panoramic strips and cross-sections. The move methods and setCtrlPoints end in
 * calculateCoordinates, which resamples the curve into m_Coordinates, derives the
 * orientation-adjusted copies m_RotatedCoordinates and m_RotatedCtrlPoints, and empties every
 * projection cache; add does not, so the samples lag behind until calculateCoordinates runs. The
 * axial, panoramic and index-based cross-section methods read those derived copies and cache their
 * results, so calculateCoordinates or cubeTurned must have run before them. Colour and diameter
 * changes are pushed into cached projections instead of clearing them.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.implant.RotationMatrix;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import sellemex.spline.SplineFactory;
import sellemex.tools.PointProjection;

/*
	This class is used to store information about the spline, such as control
 	points and color.
 */
public class SplineModel
{
	/**
	 * Targets for emptyCache, ordered so each level also clears the levels below it: ALL clears
	 * axial, panoramic and sectional caches, PANORAMIC clears panoramic and sectional, SECTIONAL
	 * clears only sectional.
	 */
	public static final int ALL = 0;
	public static final int PANORAMIC = 1;
	public static final int SECTIONAL = 2;
	/**
	 * Editable control points in model coordinates; list order is curve order, and getCtrlPoints
	 * and setCtrlPoints share this very list object with callers.
	 */
	private LinkedList<Point3d> m_CtrlPoints = null;
	/**
	 * Null until calculateCoordinates or cubeTurned has run; the axial, panoramic and index
	 * cross-section projections dereference it without a check.
	 */
	private LinkedList<Point3d> m_RotatedCtrlPoints = null;
	/**
	 * Axial results keyed by slice index; only emptyCache(ALL) clears this one.
	 */
	private Hashtable<Integer, Spline2D> m_H2DCache = new Hashtable<Integer, Spline2D> ();
	/**
	 * Panoramic results keyed by makeKey(index, thickness), so the same index with another
	 * thickness is a separate entry.
	 */
	private Hashtable<String, Spline2D> m_P2DCache = new Hashtable<String, Spline2D> ();
	private Hashtable<Integer, Spline2D> m_S2DCache = new Hashtable<Integer, Spline2D> ();
	/**
	 * Deduplicated curve samples in model coordinates; an empty array when fewer than two control
	 * points exist.
	 */
	private Point3d m_Coordinates[];
	/**
	 * The same samples after the orientation's unrotatePnts, or a plain copy when no rotation is
	 * set.
	 */
	private Point3d m_RotatedCoordinates[];
	private BasicStroke m_Stroke;
	private double m_PixelSize;
	private float m_Diameter;
	private Color m_Color;
	private int m_Id;
	private String m_Name;
	/**
	 * Data extent used by pointInLimits and handed to each Spline2D; while all three stay 0, a
	 * limit-checked add accepts only the point (0, 0, 0).
	 */
	private int m_XSize = 0;
	private int m_YSize = 0;
	private int m_ZSize = 0;
	private boolean m_LimitCheck = false;
	private CubeOrientation m_Orientation;

	/**
	 * Stroke width is diameter divided by pixel size, e.g. 2.0 / 0.25 gives an 8-unit stroke.
	 */
	public SplineModel(int nrId, float diameter, Color color, double pixelSize, boolean limitCheck)
	{
		m_CtrlPoints = new LinkedList<Point3d> ();
		m_PixelSize = pixelSize;
		m_Diameter = diameter;
		m_LimitCheck = limitCheck;
		m_Stroke = new BasicStroke((float)(diameter / pixelSize), BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
		m_Color = color;
		m_Id = nrId;
		m_Name = "";
	}

	/**
	 * Takes the stroke width as given; a later setDiameter with a new value replaces it with
	 * diameter / pixelSize.
	 */
	public SplineModel(int nrId, float diameter, Color color, double pixelSize, boolean limitCheck, float stroke)
	{
		m_CtrlPoints = new LinkedList<Point3d> ();
		m_PixelSize = pixelSize;
		m_Diameter = diameter;
		m_LimitCheck = limitCheck;
		m_Stroke = new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
		m_Color = color;
		m_Id = nrId;
		m_Name = "";
	}

	public void setOrientation(CubeOrientation orientation)
	{
		m_Orientation = orientation;
	}

	public void setDataDimensions(int xSize, int ySize, int zSize)
	{
		m_XSize = xSize;
		m_YSize = ySize;
		m_ZSize = zSize;
	}

	/**
	 * Flattens the control points to x, y, z triples, e.g. two points give six values;
	 * calculateCoordinates, getSplineAsPoints and pointsEquals use this layout.
	 */
	public double[] ctrlPntsToArray()
	{
		double []nerveCtrlPnts = new double[3 * m_CtrlPoints.size()];
		for(int i = 0; i < m_CtrlPoints.size(); i++)
		{
			Point3d point = m_CtrlPoints.get(i);
			nerveCtrlPnts[i*3] = point.x;
			nerveCtrlPnts[i*3 + 1] = point.y;
			nerveCtrlPnts[i*3 + 2] = point.z;
		}

		return nerveCtrlPnts;
	}

	public LinkedList<Point3d> getCtrlPoints()
	{
		return m_CtrlPoints;
	}

	public LinkedList<Point3d> getRotatedCtrlPoints()
	{
		return m_RotatedCtrlPoints;
	}

	/**
	 * Needs setOrientation to have been called first, as m_Orientation is used without a null
	 * check; the same holds for getRendRotatedCtrlPoints.
	 */
	public LinkedList<Point3d> getUnrotatedCtrlPoints()
	{
		return m_Orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
	}

	public LinkedList<Point3d> getRendRotatedCtrlPoints()
	{
		return m_Orientation.getRotationMatrix().rendRotatePnts(m_CtrlPoints);
	}

	/**
	 * type 1 overwrites the coordinates of control point nrIndex in place; type 0 shifts every
	 * point; any other type changes nothing and skips the recalculation.
	 */
	public void move(Point3d point, int nrIndex, int type)
	{
		if(type == 1) // move a single control point
		{
			m_CtrlPoints.get(nrIndex).x = point.x;
			m_CtrlPoints.get(nrIndex).y = point.y;
			m_CtrlPoints.get(nrIndex).z = point.z;
			calculateCoordinates();
		}
		else if(type == 0) // translate the whole spline
		{
			double diffX = point.x;
			double diffY = point.y;
			double diffZ = point.z;

			// With an index, the shift puts that control point exactly on point: control (5,5,5)
			// and point (7,5,5) give diffX -2, so every x grows by 2. With -1, point itself is
			// subtracted, the opposite sign of move(Point3d).
			if(nrIndex != -1)
			{
				diffX = m_CtrlPoints.get(nrIndex).x - point.x;
				diffY = m_CtrlPoints.get(nrIndex).y - point.y;
				diffZ = m_CtrlPoints.get(nrIndex).z - point.z;
			}

			for(int i = 0; i < m_CtrlPoints.size(); i++)
			{
				m_CtrlPoints.get(i).x -= diffX;
				m_CtrlPoints.get(i).y -= diffY;
				m_CtrlPoints.get(i).z -= diffZ;
			}

			calculateCoordinates();
		}
	}

	/**
	 * Adds the offset to every control point, then resamples and clears the caches.
	 */
	public void move(Point3d point)
	{
		for(int i = 0; i < m_CtrlPoints.size(); i++)
		{
			m_CtrlPoints.get(i).x += point.x;
			m_CtrlPoints.get(i).y += point.y;
			m_CtrlPoints.get(i).z += point.z;
		}

		calculateCoordinates();
	}

	/**
	 * Like move, but a single-point move also drags the direct neighbours by a third of the
	 * displacement, giving a softer local bend.
	 */
	public void moveFlexy(Point3d point, int nrIndex, int type)
	{
		if(type == 1) // move a single control point
		{
			System.out.println("SplineModel::moveFlexy - POINT_TRANSLATE");
			// Displacement is taken before the point is overwritten; moving point 3 by (3,0,0)
			// shifts points 2 and 4 by (1,0,0).
			double dx = point.x - m_CtrlPoints.get(nrIndex).x;
			double dy = point.y - m_CtrlPoints.get(nrIndex).y;
			double dz = point.z - m_CtrlPoints.get(nrIndex).z;

			m_CtrlPoints.get(nrIndex).x = point.x;
			m_CtrlPoints.get(nrIndex).y = point.y;
			m_CtrlPoints.get(nrIndex).z = point.z;

			// The previous neighbour moves only when nrIndex is 2 or more, so control point 0 is
			// never dragged; the next neighbour moves whenever one exists.
			if (nrIndex > 1) {
				m_CtrlPoints.get(nrIndex-1).x += dx/3;
				m_CtrlPoints.get(nrIndex-1).y += dy/3;
				m_CtrlPoints.get(nrIndex-1).z += dz/3;
			}
			if (nrIndex < (m_CtrlPoints.size()-1)) {
				m_CtrlPoints.get(nrIndex+1).x += dx/3;
				m_CtrlPoints.get(nrIndex+1).y += dy/3;
				m_CtrlPoints.get(nrIndex+1).z += dz/3;
			}
			calculateCoordinates();
		}
		else if(type == 0) // translate the whole spline
		{
			System.out.println("SplineModel- TRANSLATION");
			double diffX = point.x;
			double diffY = point.y;
			double diffZ = point.z;

			if(nrIndex != -1)
			{
				diffX = m_CtrlPoints.get(nrIndex).x - point.x;
				diffY = m_CtrlPoints.get(nrIndex).y - point.y;
				diffZ = m_CtrlPoints.get(nrIndex).z - point.z;
			} else {
				System.out.println("Not a control point, nothing to move");
			}

			for(int i = 0; i < m_CtrlPoints.size(); i++)
			{
				m_CtrlPoints.get(i).x -= diffX;
				m_CtrlPoints.get(i).y -= diffY;
				m_CtrlPoints.get(i).z -= diffZ;
			}


			calculateCoordinates();
		}
	}

	/**
	 * Bounds are inclusive on both ends, so x equal to m_XSize still passes.
	 */
	private boolean pointInLimits(Point3d point)
	{
		boolean inLimits = true;

		if((point.x < 0) || (point.x > m_XSize))
			inLimits = false;
		if((point.y < 0) || (point.y > m_YSize))
			inLimits = false;
		if((point.z < 0) || (point.z > m_ZSize))
			inLimits = false;

		return inLimits;
	}

	/**
	 * Rejects a point outside the data extent when limit checking is on, and a point equal in all
	 * three coordinates to an existing one (Point3d.equals compares values); returns true only
	 * when appended.
	 */
	public boolean add(Point3d point)
	{
		if(m_LimitCheck && !pointInLimits(point))
			return false;

		if(!m_CtrlPoints.contains(point))
		{
			m_CtrlPoints.add(point);
			return true;
		}
		else
			return false;
	}

	public int getCtrlPointCnt()
	{
		return m_CtrlPoints.size();
	}

	/**
	 * Rebuilds every derived value from m_CtrlPoints; any code that edits the list returned by
	 * getCtrlPoints must call this afterwards.
	 */
	public void calculateCoordinates()
	{
		if(m_CtrlPoints.size() > 1)
		{
			// The control-point array and 30 go to the factory; the returned array is read back as
			// consecutive x, y, z triples.
			double []nervePoints = SplineFactory.createCatmullRom(ctrlPntsToArray(), 30);
			Vector<Point3d> vec = new Vector<Point3d> ();
			int i, cnt = 0;

			for(i = 0; i < nervePoints.length; i += 3)
			{
				double x = nervePoints[i];
				double y = nervePoints[i + 1];
				double z = nervePoints[i + 2];

				Point3d pnt = new Point3d(x, y, z);

				// Exact repeats are dropped, keeping the first occurrence, so the samples hold no
				// zero-length steps; the contains check scans the whole vector each time.
				if(!vec.contains(pnt))
				{
					vec.add(pnt);
					cnt++;
				}
			}

			m_Coordinates = new Point3d[vec.size()];
			vec.toArray(m_Coordinates);
		}
		else
			m_Coordinates = new Point3d[0];

		// Without a set rotation the copies are fresh objects, so later in-place edits of
		// m_CtrlPoints do not leak into m_RotatedCtrlPoints.
		if((m_Orientation != null) && m_Orientation.rotationSet())
		{
			m_RotatedCoordinates = m_Orientation.getRotationMatrix().unrotatePnts(m_Coordinates);
			m_RotatedCtrlPoints = m_Orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
		}
		else
		{
			m_RotatedCoordinates = m_Coordinates.clone();
			m_RotatedCtrlPoints = copy(m_CtrlPoints);
		}

		// Every projection is built from the samples just replaced, so all three caches are
		// dropped.
		emptyCache(ALL);
	}

	/**
	 * Recomputes only the orientation-adjusted copies from the existing samples, without
	 * resampling; does nothing before the first calculateCoordinates and leaves the caches as they
	 * are, so cached projections keep the earlier rotation until emptyCache is called.
	 */
	public void cubeTurned()
	{
		if(m_Coordinates != null)
		{
			if((m_Orientation != null) && m_Orientation.rotationSet())
			{
				m_RotatedCoordinates = m_Orientation.getRotationMatrix().unrotatePnts(m_Coordinates);
				m_RotatedCtrlPoints = m_Orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
			}
			else
			{
				m_RotatedCoordinates = m_Coordinates.clone();
				m_RotatedCtrlPoints = copy(m_CtrlPoints);
			}
		}
	}

	/**
	 * Samples the curve at a density set by the longest control-point gap instead of the fixed 30
	 * used by calculateCoordinates, and returns a new array not stored in the model. An empty
	 * control list makes getFirst throw NoSuchElementException.
	 */
	public Point3d[] getSplineAsPoints(boolean rotated)
	{
		Point3d prevPnt = m_CtrlPoints.getFirst();
		double maxDist = 0;
		double dist = 0;

		for(int i = 1; i < m_CtrlPoints.size(); i++)
		{
			Point3d pnt = m_CtrlPoints.get(i);
			dist = prevPnt.distance(pnt);
			if(dist > maxDist)
				maxDist = dist;

			prevPnt = pnt;
		}
		// The longest gap is doubled and truncated: gaps of 3.0 and 7.6 give 15; a single control
		// point gives 0.
		double []nervePoints = SplineFactory.createCatmullRom(ctrlPntsToArray(), (int)(maxDist*2));
		Vector<Point3d> vec = new Vector<Point3d> ();
		int i, cnt = 0;

		for(i = 0; i < nervePoints.length; i += 3)
		{
			double x = nervePoints[i];
			double y = nervePoints[i + 1];
			double z = nervePoints[i + 2];

			Point3d pnt = new Point3d(x, y, z);

			if(!vec.contains(pnt))
			{
				vec.add(pnt);
				cnt++;
			}
		}

		Point3d[] coordinates = new Point3d[vec.size()];
		vec.toArray(coordinates);

		// The rotation is applied only when asked for and the orientation has one set; otherwise
		// model coordinates are returned.
		if(rotated && (m_Orientation != null) && m_Orientation.rotationSet())
		{
			coordinates = m_Orientation.getRotationMatrix().unrotatePnts(coordinates);
		}

		return coordinates;
	}

	/**
	 * Replaces the tables instead of clearing them, so Spline2D objects already returned stay
	 * intact for their holders; an unknown target changes nothing.
	 */
	public void emptyCache(int target)
	{
		if(target == ALL)
		{
			m_H2DCache = new Hashtable<Integer, Spline2D> ();
			m_P2DCache = new Hashtable<String, Spline2D> ();
			m_S2DCache = new Hashtable<Integer, Spline2D> ();
		}
		else if(target == PANORAMIC)
		{
			m_P2DCache = new Hashtable<String, Spline2D> ();
			m_S2DCache = new Hashtable<Integer, Spline2D> ();
		}
		else if(target == SECTIONAL)
			m_S2DCache = new Hashtable<Integer, Spline2D> ();
	}

	/**
	 * Panoramic cache key, e.g. index 12 with thickness 5 gives "12-5".
	 */
	public String makeKey(int index, int thickness)
	{
		return String.format("%d-%d", index, thickness);
	}

	/**
	 * Builds the outline of the curve in the axial slice at z = index, from the
	 * orientation-adjusted control points and samples, and caches it by index.
	 */
	public Spline2D getAxial2DProjection(int index)
	{
		Integer key = new Integer(index);
		Spline2D nerveH2D;

		if(m_H2DCache.containsKey(key))
			nerveH2D = m_H2DCache.get(key);
		else
		{
			// Copy control points
			Point3d ctrlPnt;
			Vector<PointProjection> projections = new Vector<PointProjection> ();
			for(int i = 0; i < m_RotatedCtrlPoints.size(); i++)
			{
				ctrlPnt = m_RotatedCtrlPoints.get(i);

				// Every control point becomes a visible circle marker numbered by its position in
				// the list.
				PointProjection projection = new PointProjection(i, 8, PointProjection.CIRCLE, 10);
				projection.set(ctrlPnt.x, ctrlPnt.y, ctrlPnt.z);
				projection.setVisible(true);
				projections.add(projection);
			}

			nerveH2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
			nerveH2D.setDataDimensions(m_XSize, m_YSize, -1);
			nerveH2D.setCtrlPoints(projections);

			// Copy coordinates when enough control points is available
			if(m_RotatedCtrlPoints.size() > 1)
			{
				Point3d pnt;
				// Half the diameter, but at least 1, so thin curves still yield a slab two units
				// thick.
				double maxDistance = m_Diameter / 2.0f;
				if(maxDistance < 1)
					maxDistance = 1;

				int prevIndex = 0;
				boolean snapped = true;

				for(int i = 0; i < m_RotatedCoordinates.length; i++)
				{
					pnt = m_RotatedCoordinates[i];

					// A sample belongs to the slice when its z lies within maxDistance of index:
					// with diameter 4 and index 50, z from 48 to 52 exclusive qualifies; x and y
					// are truncated to int.
					if(Math.abs(pnt.z - index) < maxDistance)
					{
						nerveH2D.addPoint((int)pnt.x, (int)pnt.y);
						snapped = false;
						prevIndex = i;
					}
					else if(!snapped && prevIndex > 0 && (i - prevIndex) > 6)
					{ // Add null, when we change visibility
						// Reached only after a hit at a sample past 0 and more than 6 samples
						// since it, e.g. last hit 12, null at 19; snapped then blocks further
						// nulls until the next hit, so each gap gets one break.
						nerveH2D.addPoint(null);
						snapped = true;
					}
				}
			}

			m_H2DCache.put(key, nerveH2D);
		}


		return nerveH2D;
	}

	/**
	 * Cuts the curve with the plane index along the given axis, without control-point markers or
	 * caching. With orient null the model's own orientation-adjusted samples are used, otherwise
	 * the raw samples are rotated with orient's matrix for that orientation.
	 */
	public Spline2D getUncontrollablePlane2DProjection(CubeOrientation orient, Object orientation, int index)
	{
		Point3d coordinates[];

		if(orient == null)
			coordinates = m_RotatedCoordinates;
		else
			coordinates = orient.getRotationMatrix(orientation).unrotatePnts(m_Coordinates);

		double maxDistance = m_Diameter / 2.0f;
		if(maxDistance < 1)
			maxDistance = 1;

		Spline2D nerve2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
		boolean cutByPlane = false;

		// Compared by reference with the CubeOrientation constants; any other object returns null
		// right away.
		if(orientation == CubeOrientation.DIR_X)
		{
			// Cut the cubes perpendicular to the X axis
			Point3d pnt;
			// X cuts map samples to (y, z), Y cuts to (x, z) and Z cuts to (x, y), with data
			// dimensions set to match.
			nerve2D.setDataDimensions(m_YSize, m_ZSize, -1);

			int prevIndex = 0;
			boolean snapped = true;
			for(int i = 0; i < coordinates.length; i++)
			{
				pnt = coordinates[i];
				if(Math.abs(pnt.x - index) < maxDistance)
				{
					nerve2D.addPoint((int)pnt.y, (int)pnt.z);
					snapped = false;
					prevIndex = i;
					cutByPlane = true;
				}
				else if(!snapped && prevIndex > 0 && (i - prevIndex) > 6)
				{ // Add null, when we change visibility
					nerve2D.addPoint(null);
					snapped = true;
				}
			}
		}
		else if(orientation == CubeOrientation.DIR_Y)
		{
			// Cut the cubes perpendicular to the Y axis
			Point3d pnt;
			nerve2D.setDataDimensions(m_XSize, m_ZSize, -1);

			int prevIndex = 0;
			boolean snapped = true;
			for(int i = 0; i < coordinates.length; i++)
			{
				pnt = coordinates[i];
				if(Math.abs(pnt.y - index) < maxDistance)
				{
					nerve2D.addPoint((int)pnt.x, (int)pnt.z);
					snapped = false;
					prevIndex = i;
					cutByPlane = true;
				}
				else if(!snapped && prevIndex > 0 && (i - prevIndex) > 6)
				{ // Add null, when we change visibility
					nerve2D.addPoint(null);
					snapped = true;
				}
			}
		}
		else if(orientation == CubeOrientation.DIR_Z)
		{
			// Cut the cubes perpendicular to the Z axis
			Point3d pnt;
			nerve2D.setDataDimensions(m_XSize, m_YSize, -1);

			int prevIndex = 0;
			boolean snapped = true;
			for(int i = 0; i < coordinates.length; i++)
			{
				pnt = coordinates[i];
				if(Math.abs(pnt.z - index) < maxDistance)
				{
					nerve2D.addPoint((int)pnt.x, (int)pnt.y);
					snapped = false;
					prevIndex = i;
					cutByPlane = true;
				}
				else if(!snapped && prevIndex > 0 && (i - prevIndex) > 6)
				{ // Add null, when we change visibility
					nerve2D.addPoint(null);
					snapped = true;
				}
			}
		}
		else
			return null;

		// Null is also returned when no sample lies within the slab, so callers can tell a miss
		// from an empty outline.
		if(!cutByPlane)
			nerve2D = null;

		return nerve2D;
	}

	/**
	 * Cuts the curve with a plane given by a corner and three axis vectors, keeping only samples
	 * inside a width by height window centred on the corner; not cached, and empty when fewer than
	 * two control points exist.
	 */
	public Spline2D getPlane2DProjection(Vec3 corner, Vec3 rx, Vec3 ry, Vec3 rz, int width, int height, int index)
	{
		Spline2D nerveH2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
		nerveH2D.setDataDimensions(m_XSize, m_YSize, -1);

		if(m_CtrlPoints.size() > 1)
		{
			RotationMatrix rotMatrix = new RotationMatrix(new Vector3d(corner.x, corner.y, corner.z));
			rotMatrix.setRotation(new Vector3d(rx.x, rx.y, rx.z), new Vector3d(ry.x, ry.y, ry.z), new Vector3d(rz.x, rz.y, rz.z), new Vector3d(corner.x, corner.y, corner.z));
			Point3d[] rotatedCoords = rotMatrix.unrotatePnts(m_Coordinates);

			// Adding 0.5 before truncating rounds the bounds: corner.x 100 with width 40 gives x1
			// 80 and x2 120.
			int x1 = (int)(corner.x - 0.5 * width + 0.5);
			int x2 = (int)(corner.x + 0.5 * width + 0.5);
			int y1 = (int)(corner.y - 0.5 * height + 0.5);
			int y2 = (int)(corner.y + 0.5 * height + 0.5);
			// The cut lies index units above the corner along the rotated z axis.
			int z = (int)corner.z + index;

			Point3d pnt;
			int x, y;
			double maxDistance = m_Diameter / 2.0f;
			if(maxDistance < 1)
				maxDistance = 1;

			int prevIndex = 0;
			boolean snapped = true;

			for(int i = 0; i < rotatedCoords.length; i++)
			{
				pnt = rotatedCoords[i];
				x = (int)pnt.x;
				y = (int)pnt.y;

				// Samples outside the window are skipped entirely, yet their indices still count
				// toward the 6-sample gap.
				if((x < x1) || (x > x2) || (y < y1) || (y > y2))
					continue;
				
				if(Math.abs(pnt.z - z) < maxDistance)
				{
					// Output is relative to the window's low corner: x 95 with x1 80 is drawn at
					// 15.
					nerveH2D.addPoint(x - x1, y - y1);
					snapped = false;
					prevIndex = i;
				}
				else if(!snapped && prevIndex > 0 && (i - prevIndex) > 6)
				{ // Add null, when we change visibility
					nerveH2D.addPoint(null);
					snapped = true;
				}
			}
		}

		return nerveH2D;
	}

	/**
	 * Unrolls the curve onto a panoramic strip: each sample, flattened to z = 0, is matched to the
	 * first panoramic curve entry it lies near or along, and drawn at (entry index, sample z).
	 * Each entry's element 0 is a point on the curve and element 1 gives the direction it is
	 * compared against.
	 */
	public Spline2D getPanoramic2DProjection2(int index, ArrayList<Vec3[]> nonrotPanoramicCurve, int panThickness)
	{
		Spline2D nerveP2D;
		int nerveIndex = 0, panIndex = 0;
		// index only forms part of the cache key; the cut itself depends on the curve and
		// thickness.
		String key = makeKey(index, panThickness);
		double minDistance = 1;
		double diamDistance = m_Diameter / 2.0f;
		// Half of thickness plus diameter, raised to at least half the diameter and at least 1:
		// thickness 10 and diameter 2 give 6.
		double maxDistance = ((double)panThickness + m_Diameter) / 2.0f;
		Vec3 pnt, corner = new Vec3(), uw = new Vec3();
		Vec3 pntVec[], nerveCoords[];

		if(diamDistance > maxDistance)
			maxDistance = diamDistance;
		if(minDistance > maxDistance)
			maxDistance = minDistance;

		if(m_P2DCache.containsKey(key))
			nerveP2D = m_P2DCache.get(key);
		else
		{
			nerveP2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
			nerveP2D.setTranslationEnabled(false);
			// The strip width is the number of panoramic entries and its height the data's z
			// extent.
			nerveP2D.setDataDimensions(nonrotPanoramicCurve.size(), m_ZSize, -1);

			if(m_RotatedCtrlPoints.size() > 1)
			{
				double dist, dot, signedDist;

				nerveCoords = new Vec3[m_RotatedCoordinates.length];
				for(panIndex = 0; panIndex < m_RotatedCoordinates.length; panIndex++)
					nerveCoords[panIndex] = new Vec3(m_RotatedCoordinates[panIndex].x, m_RotatedCoordinates[panIndex].y, 0.0);

				int prevIndex = 0;
				boolean snapped = false;
				for(nerveIndex = 0; nerveIndex < nerveCoords.length; nerveIndex++)
				{
					pnt = nerveCoords[nerveIndex];

					for(panIndex = 0; panIndex < nonrotPanoramicCurve.size(); panIndex++)
					{
						pntVec = nonrotPanoramicCurve.get(panIndex);			
						corner = pntVec[0];

						Vec3 diffVec = pnt.sub(corner);
						dist = diffVec.len();

						// Within 1 unit of an entry's point the sample is taken with its unsigned
						// distance, whatever the direction.
						if(dist < minDistance)
						{
							nerveP2D.addPoint(panIndex, (float)m_RotatedCoordinates[nerveIndex].z);
							prevIndex = nerveIndex;
							snapped = false;

							nerveP2D.addPoint3D(panIndex, (float)m_RotatedCoordinates[nerveIndex].z, (float)dist);
							break;
						}
						else
						{
							uw = pntVec[1];
							uw = uw.sub(corner);
							uw = uw.scale(1.0 / uw.len());
							diffVec = diffVec.scale(1.0/dist);
							dot = diffVec.dot(uw);

							// The sample must lie almost on the line through the entry's
							// direction, within about 5.7 degrees either way, and no farther than
							// maxDistance.
							if(dot > 0.995 || dot < -0.995)
							{
								if(dist <= maxDistance)
								{
									signedDist = dist;
									// Samples on the side the direction points to get a negative
									// distance, the others a positive one.
									if(dot > 0.0)
										signedDist = -dist;
									nerveP2D.addPoint(panIndex, (float)m_RotatedCoordinates[nerveIndex].z);

									nerveP2D.addPoint3D(panIndex, (float)m_RotatedCoordinates[nerveIndex].z, (float)signedDist);
									prevIndex = nerveIndex;
									snapped = false;
									break;
								}
								else if(!snapped && prevIndex > 0 && (nerveIndex - prevIndex) > 6)
								{ // Add null, when we change visibility
									nerveP2D.addPoint(null);
									nerveP2D.addPoint3D(null);
									snapped = true;
								}
							}
						}
					}
				}
			}

			// Runs once the strip is filled, taking the thickness, before the result is cached.
			nerveP2D.getMinDistValues(panThickness);
			m_P2DCache.put(key, nerveP2D);
		}

		return nerveP2D;
	}

	/**
	 * Same matching as getPanoramic2DProjection2 except that the distance test comes first, the
	 * near branch also gets a signed distance, and a null break can come from any entry beyond
	 * maxDistance.
	 */
	public Spline2D getPanoramic2DProjection3(int index, ArrayList<Vec3[]> nonrotPanoramicCurve, int panThickness)
	{
		Spline2D nerveP2D;
		int nerveIndex = 0, panIndex = 0;
		String key = makeKey(index, panThickness);
		double minDistance = 1;
		double diamDistance = m_Diameter / 2.0f;
		double maxDistance = ((double)panThickness + m_Diameter) / 2.0f;
		Vec3 pnt, corner = new Vec3(), uw = new Vec3();
		Vec3 pntVec[], nerveCoords[];

		if(diamDistance > maxDistance)
			maxDistance = diamDistance;
		if(minDistance > maxDistance)
			maxDistance = minDistance;

		if(m_P2DCache.containsKey(key))
			nerveP2D = m_P2DCache.get(key);
		else
		{
			nerveP2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
			nerveP2D.setTranslationEnabled(false);
			nerveP2D.setDataDimensions(nonrotPanoramicCurve.size(), m_ZSize, -1);

			if(m_RotatedCtrlPoints.size() > 1)
			{
				double dist, dot, signedDist;

				nerveCoords = new Vec3[m_RotatedCoordinates.length];
				for(panIndex = 0; panIndex < m_RotatedCoordinates.length; panIndex++)
					nerveCoords[panIndex] = new Vec3(m_RotatedCoordinates[panIndex].x, m_RotatedCoordinates[panIndex].y, 0.0);

				int prevIndex = 0;
				boolean snapped = true;
				for(nerveIndex = 0; nerveIndex < nerveCoords.length; nerveIndex++)
				{
					pnt = nerveCoords[nerveIndex];

					for(panIndex = 0; panIndex < nonrotPanoramicCurve.size(); panIndex++)
					{
						pntVec = nonrotPanoramicCurve.get(panIndex);			
						corner = pntVec[0];

						Vec3 diffVec = pnt.sub(corner);
						dist = diffVec.len();

						// Only entries within maxDistance of the sample are looked at; the first
						// one accepted ends the search for that sample.
						if(dist < maxDistance)
						{
							if(dist < minDistance)
							{
								uw = pntVec[1];
								uw = uw.sub(corner);
								uw = uw.scale(1.0 / uw.len());
								diffVec = diffVec.scale(1.0/dist);
								dot = diffVec.dot(uw);

								signedDist = dist;
								if(dot > 0.0)
									signedDist = -dist;

								nerveP2D.addPoint(panIndex, (float)m_RotatedCoordinates[nerveIndex].z);

								nerveP2D.addPoint3D(panIndex, (float)m_RotatedCoordinates[nerveIndex].z, (float)signedDist);
								prevIndex = nerveIndex;
								snapped = false;
								break;
							}
							else
							{
								uw = pntVec[1];
								uw = uw.sub(corner);
								uw = uw.scale(1.0 / uw.len());
								diffVec = diffVec.scale(1.0/dist);
								dot = diffVec.dot(uw);

								if(dot > 0.995 || dot < -0.995)
								{
									signedDist = dist;
									if(dot > 0.0)
										signedDist = -dist;
									nerveP2D.addPoint(panIndex, (float)m_RotatedCoordinates[nerveIndex].z);

									nerveP2D.addPoint3D(panIndex, (float)m_RotatedCoordinates[nerveIndex].z, (float)signedDist);
									prevIndex = nerveIndex;
									snapped = false;
									break;
								}
							}
						}
						else if(!snapped && prevIndex > 0 && (nerveIndex - prevIndex) > 6)
						{ // Add null, when we change visibility
							// Inside the entry loop, so the first far entry after a long enough
							// gap adds the break and snapped stops the rest.
							nerveP2D.addPoint(null);
							nerveP2D.addPoint3D(null);
							snapped = true;
						}
					}
				}
			}

			nerveP2D.getMinDistValues(panThickness);
			m_P2DCache.put(key, nerveP2D);
		}

		return nerveP2D;
	}

	/**
	 * Same matching as getPanoramic2DProjection3, but the strip is cached without the
	 * getMinDistValues step.
	 */
	public Spline2D getPanoramic2DProjection(int index, ArrayList<Vec3[]> nonrotPanoramicCurve, int panThickness)
	{
		Spline2D nerveP2D;
		int nerveIndex = 0, panIndex = 0;
		String key = makeKey(index, panThickness);
		double minDistance = 1;
		double diamDistance = m_Diameter / 2.0f;
		double maxDistance = ((double)panThickness + m_Diameter) / 2.0f;
		Vec3 pnt, corner = new Vec3(), uw = new Vec3();
		Vec3 pntVec[], nerveCoords[];

		if(diamDistance > maxDistance)
			maxDistance = diamDistance;
		if(minDistance > maxDistance)
			maxDistance = minDistance;

		if(m_P2DCache.containsKey(key))
			nerveP2D = m_P2DCache.get(key);
		else
		{
			nerveP2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
			nerveP2D.setTranslationEnabled(false);
			nerveP2D.setDataDimensions(nonrotPanoramicCurve.size(), m_ZSize, -1);

			if(m_RotatedCtrlPoints.size() > 1)
			{
				double dist, dot, signedDist;

				nerveCoords = new Vec3[m_RotatedCoordinates.length];
				for(panIndex = 0; panIndex < m_RotatedCoordinates.length; panIndex++)
					nerveCoords[panIndex] = new Vec3(m_RotatedCoordinates[panIndex].x, m_RotatedCoordinates[panIndex].y, 0.0);

				int prevIndex = 0;
				boolean snapped = true;
				for(nerveIndex = 0; nerveIndex < nerveCoords.length; nerveIndex++)
				{
					pnt = nerveCoords[nerveIndex];

					for(panIndex = 0; panIndex < nonrotPanoramicCurve.size(); panIndex++)
					{
						pntVec = nonrotPanoramicCurve.get(panIndex);			
						corner = pntVec[0];

						Vec3 diffVec = pnt.sub(corner);
						dist = diffVec.len();

						if(dist < maxDistance)
						{
							if(dist < minDistance)
							{
								nerveP2D.addPoint(panIndex, (float)m_RotatedCoordinates[nerveIndex].z);
								prevIndex = nerveIndex;
								snapped = false;
								uw = pntVec[1];
								uw = uw.sub(corner);
								uw = uw.scale(1.0 / uw.len());
								diffVec = diffVec.scale(1.0/dist);
								// uw here holds the unit vector of this panIndex, so the sign
								// in this branch matches the far branch.
								dot = diffVec.dot(uw);
								
								signedDist = dist;
								if(dot > 0.0)
									signedDist = -dist;

								nerveP2D.addPoint3D(panIndex, (float)m_RotatedCoordinates[nerveIndex].z, (float)signedDist);

								break;
							}
							else
							{
								uw = pntVec[1];
								uw = uw.sub(corner);
								uw = uw.scale(1.0 / uw.len());
								diffVec = diffVec.scale(1.0/dist);
								dot = diffVec.dot(uw);

								if(dot > 0.995 || dot < -0.995)
								{
									nerveP2D.addPoint(panIndex, (float)m_RotatedCoordinates[nerveIndex].z);
									prevIndex = nerveIndex;
									snapped = false;

									signedDist = dist;
									if(dot > 0.0)
										signedDist = -dist;

									nerveP2D.addPoint3D(panIndex, (float)m_RotatedCoordinates[nerveIndex].z, (float)signedDist);

									break;
								}
							}
						}
						else if(!snapped && prevIndex > 0 && (nerveIndex - prevIndex) > 6)
						{ // Add null, when we change visibility
							nerveP2D.addPoint(null);
							snapped = true;
								
							nerveP2D.addPoint3D(null);
						}
					}
				}
			}

			m_P2DCache.put(key, nerveP2D);
		}

		return nerveP2D;
	}

	/**
	 * Intersects the flattened curve with the straight cut from corner to corner + uw * width and
	 * plots each crossing at (distance from corner, sample z). Index -1 builds a fresh result that
	 * is never cached.
	 */
	public Spline2D getCrossSection2DProjection(int index, Vec3 corner, Vec3 uw, int width)
	{
		boolean storeItem = true;
		if(index == -1)
			storeItem = false;

		Integer key = new Integer(index);
		Spline2D nerveS2D = null;

		if(storeItem && m_S2DCache.containsKey(key))
			nerveS2D = m_S2DCache.get(key);

		if(nerveS2D == null)
		{
			nerveS2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
			nerveS2D.setDataDimensions(width, m_ZSize, -1);

			if(m_RotatedCtrlPoints.size() > 1)
			{
				double x1, x2, y1, y2, x, y, dx, dy, dx43, dx13, dx21, dy43, dy13, dy21;
				double nom1, nom2, denom, ua;
				Point3d pnt3, pnt4;
				Vec3 corner2;

				x1 = corner.x;
				y1 = corner.y;

				// The cut's far end; only x and y of both ends take part in the intersection.
				corner2 = corner.add(uw.scale(width));
				x2 = corner2.x;
				y2 = corner2.y;

				dx21 = x2 - x1;
				dy21 = y2 - y1;

				pnt3 = m_RotatedCoordinates[0];
				int prevIndex = 0;

				// Each step tests the segment between consecutive samples. A miss more than 10
				// samples after the last hit, or before any hit, adds a null, and since no flag
				// stops it, every such miss adds another.
				for(int j = 1; j < m_RotatedCoordinates.length; j++)
				{
					pnt4 = m_RotatedCoordinates[j];
					dx43 = pnt4.x - pnt3.x;

					dy43 = pnt4.y - pnt3.y;
					// Two-line intersection: with corner (0,0), uw (1,0), width 10 and segment
					// (3,-1) to (3,1), denom is 2 * 10 - 0 * 0 = 20.
					denom = dy43 * dx21 - dx43 * dy21;

					// Truncation to int counts any denom with magnitude below 1 as parallel, not
					// only exact zero.
					if((int)denom == 0)
					{ // Lines are parallel
						dx13 = x1 - pnt3.x;
						dy13 = y1 - pnt3.y;
						nom1 = dx43 * dy13 - dy43 * dx13;
						nom2 = dx21 * dy13 - dy21 * dx13;
						
						// Both cross terms near zero mean the segment lies on the cut line; it is
						// plotted at the distance from corner to the segment's start.
						if(Math.abs(nom1) < 0.5 && Math.abs(nom2) < 0.5)
						{ // Lines are coincident
							x = Math.sqrt(dx13 * dx13 + dy13 * dy13);
							nerveS2D.addPoint((float)x, (float)pnt4.z);
							nerveS2D.addPoint((float)x, (float)pnt4.z);
							prevIndex = j;
						}
						else if(j - prevIndex > 10) // Add null value when segment ends
							nerveS2D.addPoint(null);
					}
					else
					{
						dx13 = x1 - pnt3.x;
						dy13 = y1 - pnt3.y;
						nom1 = dx43 * dy13 - dy43 * dx13;
						// ua is the fraction along the cut line and ub the fraction along the
						// segment; both must lie in 0..1 for a real crossing. In the example nom1
						// is 6, so ua 0.3, and ub 10 / 20 = 0.5.
						ua = nom1 / denom;

						if(ua >= 0 && ua <= 1)
						{
							nom2 = dx21 * dy13 - dy21 * dx13;
							double ub = nom2 / denom;
							if(ub >= 0 && ub <= 1)
							{
								// The crossing point's distance from the corner is the horizontal
								// coordinate: ua 0.3 on a 10-unit cut gives 3. Each crossing is
								// added twice with the same values.
								x = x1 + ua * (x2 - x1);
								y = y1 + ua * (y2 - y1);

								dx = x1 - x;
								dy = y1 - y;
								x = Math.sqrt(dx * dx + dy * dy);
								nerveS2D.addPoint((float)x, (float)pnt4.z);
								nerveS2D.addPoint((float)x, (float)pnt4.z);
								prevIndex = j;
							}
							else if(j - prevIndex > 10) // Add null value when segment ends
								nerveS2D.addPoint(null);
						}
						else if(j - prevIndex > 10) // Add null value when segment ends
							nerveS2D.addPoint(null);
					}

					// Moves the segment start forward so every consecutive pair of samples is
					// tested once.
					pnt3 = pnt4;
				}
			}

			if(storeItem)
			{
				m_S2DCache.put(key, nerveS2D);
			}
		}

		return nerveS2D;
	}

	/**
	 * Cross-section through a plane given by a corner and three axis vectors: samples are rotated
	 * into that frame, cut along uw within a width by height window, and not cached.
	 */
	public Spline2D getCrossSection2DProjection(Vec3 corner, Vec3 rx, Vec3 ry, Vec3 rz, Vec3 uw, int width, int height)
	{
		Spline2D nerve2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
		nerve2D.setDataDimensions(width, m_ZSize, -1);

		if(m_CtrlPoints.size() > 1)
		{
			RotationMatrix rotMatrix = new RotationMatrix(new Vector3d(corner.x, corner.y, corner.z));
			rotMatrix.setRotation(new Vector3d(rx.x, rx.y, rx.z), new Vector3d(ry.x, ry.y, ry.z), new Vector3d(rz.x, rz.y, rz.z), new Vector3d(corner.x, corner.y, corner.z));
			Point3d[] rotatedCoords = rotMatrix.unrotatePnts(m_Coordinates);

			Vec3 uh = new Vec3(0.0, 0.0, 1.0);
			// The cut starts half the width back along uw and an eighth of the height below the
			// corner: corner.z 40 with height 80 gives a z range of 30 to 110.
			Vec3 scorner = corner.add(uw.scale(-0.5 * width)).add(uh.scale(-0.125 * height));
			double x1, x2, y1, y2, x, y, dx, dy, dx43, dx13, dx21, dy43, dy13, dy21;
			double nom1, nom2, denom, ua;
			Point3d pnt3, pnt4;
			Vec3 corner2;

			x1 = scorner.x;
			y1 = scorner.y;

			corner2 = scorner.add(uw.scale(width));
			x2 = corner2.x;
			y2 = corner2.y;

			dx21 = x2 - x1;
			dy21 = y2 - y1;

			pnt3 = rotatedCoords[0];
			int prevIndex = 0;
			float z;

			for(int j = 1; j < rotatedCoords.length; j++)
			{
				pnt4 = rotatedCoords[j];
				z = (float)pnt4.z;

				// Samples outside the z range are skipped without advancing pnt3, so the next
				// tested segment starts at the last in-range sample.
				if((z < scorner.z) || (z > (scorner.z + height)))
					continue;

				dx43 = pnt4.x - pnt3.x;

				dy43 = pnt4.y - pnt3.y;
				denom = dy43 * dx21 - dx43 * dy21;

				if((int)denom == 0)
				{ // Lines are parallel
					dx13 = x1 - pnt3.x;
					dy13 = y1 - pnt3.y;
					nom1 = dx43 * dy13 - dy43 * dx13;
					nom2 = dx21 * dy13 - dy21 * dx13;
						
					if(Math.abs(nom1) < 0.5 && Math.abs(nom2) < 0.5)
					{ // Lines are coincident
						x = Math.sqrt(dx13 * dx13 + dy13 * dy13);
						// Vertical coordinates are relative to the window's bottom, so z 45 with
						// scorner.z 30 is drawn at 15.
						nerve2D.addPoint((float)x, (float)(pnt4.z - scorner.z));
						nerve2D.addPoint((float)x, (float)(pnt4.z - scorner.z));
						prevIndex = j;
					}
					else if(j - prevIndex > 10) // Add null value when segment ends
						nerve2D.addPoint(null);
				}
				else
				{
					dx13 = x1 - pnt3.x;
					dy13 = y1 - pnt3.y;
					nom1 = dx43 * dy13 - dy43 * dx13;
					ua = nom1 / denom;

					if(ua >= 0 && ua <= 1)
					{
						nom2 = dx21 * dy13 - dy21 * dx13;
						double ub = nom2 / denom;
						if(ub >= 0 && ub <= 1)
						{
							x = x1 + ua * (x2 - x1);
							y = y1 + ua * (y2 - y1);

							dx = x1 - x;
							dy = y1 - y;
							x = Math.sqrt(dx * dx + dy * dy);
							nerve2D.addPoint((float)x, (float)(pnt4.z - scorner.z));
							nerve2D.addPoint((float)x, (float)(pnt4.z - scorner.z));
							prevIndex = j;
						}
						else if(j - prevIndex > 10) // Add null value when segment ends
							nerve2D.addPoint(null);
					}
					else if(j - prevIndex > 10) // Add null value when segment ends
						nerve2D.addPoint(null);
				}

				pnt3 = pnt4;
			}
		}

		return nerve2D;
	}

	public int getId()
	{
		return m_Id;
	}

	public Color getColor()
	{
		return m_Color;
	}

	/**
	 * Stores the given list itself, not a copy, so later edits by the caller reach the model
	 * directly; then resamples.
	 */
	public void setCtrlPoints(LinkedList<Point3d> ctrls)
	{
		m_CtrlPoints = ctrls;
		calculateCoordinates();
	}

	/**
	 * An unchanged colour returns at once; otherwise the new colour is pushed into every cached
	 * projection so cached outlines need no rebuild.
	 */
	public void setColor(Color newColor)
	{
		if(m_Color.equals(newColor))
			return;

		m_Color = newColor;

		Enumeration e = m_H2DCache.elements();
		while(e.hasMoreElements())
		{
			Spline2D item = (Spline2D)e.nextElement();
			item.setColor(newColor);
		}

		e = m_P2DCache.elements();
		while(e.hasMoreElements())
		{
			Spline2D item = (Spline2D)e.nextElement();
			item.setColor(newColor);
		}

		e = m_S2DCache.elements();
		while(e.hasMoreElements())
		{
			Spline2D item = (Spline2D)e.nextElement();
			item.setColor(newColor);
		}
	}

	/**
	 * Exact float comparison decides whether anything changes; a new value rebuilds the stroke as
	 * diameter / pixelSize and hands it to every cached projection. The cut slab widths depend on
	 * the diameter too, but cached outlines keep their earlier cut until the caches are emptied.
	 */
	public void setDiameter(float diameter)
	{
		if(m_Diameter == diameter)
			return;
		
		m_Diameter = diameter;

		m_Stroke = new BasicStroke((float)(diameter / m_PixelSize), BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);

		// Update the stroke of the cached projections
		Enumeration e = m_H2DCache.elements();
		while(e.hasMoreElements())
		{
			Spline2D item = (Spline2D)e.nextElement();
			item.setStroke(m_Stroke);
		}

		e = m_P2DCache.elements();
		while(e.hasMoreElements())
		{
			Spline2D item = (Spline2D)e.nextElement();
			item.setStroke(m_Stroke);
		}

		e = m_S2DCache.elements();
		while(e.hasMoreElements())
		{
			Spline2D item = (Spline2D)e.nextElement();
			item.setStroke(m_Stroke);
		}
	}

	public float getDiameter()
	{
		return m_Diameter;
	}

	/**
	 * Returns true only when the stored name actually changed.
	 */
	public boolean setName(String name)
	{
		if(!m_Name.equals(name))
		{
			m_Name = name;
			return true;
		}
		else
			return false;
	}

	public String getName()
	{
		return m_Name;
	}

	/**
	 * Deep copy: each point is a new Point3d, so edits to one list leave the other as it is.
	 */
	public LinkedList<Point3d> copy(LinkedList<Point3d> points)
	{
		LinkedList<Point3d> cpoints = new LinkedList<Point3d>();

		for(Point3d p: points)
			cpoints.add(new Point3d(p.x, p.y, p.z));

		return cpoints;
	}

	/**
	 * True only for the same count and exactly equal coordinates in the same order; reversed
	 * curves or tiny rounding differences count as different.
	 */
	public boolean pointsEquals(SplineModel model)
	{
		boolean theSame = true;

		if(getCtrlPointCnt() != model.getCtrlPointCnt())
			theSame = false;
		else
		{
			double[] ctrl1 = ctrlPntsToArray();
			double[] ctrl2 = model.ctrlPntsToArray();

			for(int i = 0; i < ctrl1.length; i++)
			{
				if(ctrl1[i] != ctrl2[i])
				{
					theSame = false;
					break;
				}
			}
		}

		return theSame;
	}
}
