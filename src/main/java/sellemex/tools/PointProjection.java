package sellemex.tools;

import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;

/**
 * The PointProjection class contains basic information about a single point
 * which can be drawn on the display area.
 */
public class PointProjection {
	static public int RECTANGLE = 1;
	static public int CIRCLE = 2;

	public double m_X = 0; // X position of the point
	public double m_Y = 0; // Y position of the point
	public double m_Z = 0; 
	protected double m_PlaneDist = 0; // distance to projection plane
	protected int m_Index = 0; // index of the point
	protected int m_Size = 1; // 1 pixel by default
	protected int m_GrabSize;
	protected boolean m_Visible = false;
	protected int m_Type; // Rectangle or Circle
	protected Area m_Shape = new Area(); // Shape fore visualisation
	protected AffineTransform m_TranslationTransform = new AffineTransform();
	protected BasicStroke m_Stroke;

	/**
	 * Constructor
	 * 
	 * @param index
	 *            Index of the point
	 * @param size
	 *            Size of the point
	 * @param type
	 *            RECTANGLE or CIRCLE
	 * @param grabSize
	 *            Distance within which the point can be grabbed
	 */
	public PointProjection(int index, int size, int type, int grabSize) {
		m_Index = index;
		m_Size = size;
		m_GrabSize = grabSize;
		m_Type = type;
	}

	/**
	 * Set point's X and Y coordinates.
	 * 
	 * @param newX
	 *            New X position of the point
	 * @param newY
	 *            New Y position of the point
	 */
	public void set(double newX, double newY) {
		m_X = newX;
		m_Y = newY;

		// Size is halved with integer division, so an odd size such as 5 puts the shape 2 units
		// left and above and leaves it one unit off centre.
		Shape shape;
		if (m_Type == CIRCLE) {
			shape = new Ellipse2D.Double(newX - (m_Size / 2), newY
					- (m_Size / 2), m_Size, m_Size);
			m_Stroke = new BasicStroke(2);
		} else {
			shape = new Rectangle2D.Double(newX - (m_Size / 2), newY
					- (m_Size / 2), m_Size, m_Size);
			// The rectangle gets a 2-unit dash pattern while the circle is solid.
			m_Stroke = new BasicStroke(1.5f, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER,
					10.0f, new float[] { 2.0f }, 0.0f);
		}
		m_Shape = new Area(shape);
	}

	/**
	 * Same as the two-argument form; Z is stored but takes no part in the 2D shape.
	 */
	public void set(double newX, double newY, double newZ) {
		m_X = newX;
		m_Y = newY;
		m_Z = newZ;						 

		Shape shape;
		if (m_Type == CIRCLE) {
			shape = new Ellipse2D.Double(newX - (m_Size / 2), newY
					- (m_Size / 2), m_Size, m_Size);
			m_Stroke = new BasicStroke(2);
		} else {
			shape = new Rectangle2D.Double(newX - (m_Size / 2), newY
					- (m_Size / 2), m_Size, m_Size);
			m_Stroke = new BasicStroke(1.5f, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER,
					10.0f, new float[] { 2.0f }, 0.0f);
		}
		m_Shape = new Area(shape);
	}



	
	/**
	 * Returns X and Y position of the point
	 * 
	 * @return Position of the point
	 */
	public Point2d getPositionPnt() {
		return new Point2d(m_X, m_Y);
	}

	/**
	 * Saves distance from the point and projection plane
	 * 
	 * @param distance
	 *            Distance between point and projection plane
	 */
	public void setDistance(double distance) {
		m_PlaneDist = distance;
	}

	/**
	 * Toggle visibility of the point
	 * 
	 * @param visible
	 *            Flag indicating wether the point is visible on the current
	 *            projection
	 */
	public void setVisible(boolean visible) {
		m_Visible = visible;
	}

	/**
	 * Returns visibility of the point
	 * 
	 * @return True if point's visible
	 */
	public boolean isVisible() {
		return m_Visible;
	}

	/**
	 * Returns the distance between point and the projection plane
	 * 
	 * @return Distance between point and projection plane
	 */
	public double getPlaneDistance() {
		return m_PlaneDist;
	}

	/**
	 * Returns point's index.
	 * 
	 * @return Index of the point
	 */
	public int getIndex() {
		return m_Index;
	}

	/**
	 * Always builds a rectangle at the given position, whatever the point's type, and leaves the
	 * stored shape unchanged.
	 */
	public Shape getShape(double x, double y) {
		Shape shape;
		
		shape = new Rectangle2D.Double(x - (m_Size / 2), y
				- (m_Size / 2), m_Size, m_Size);
		
		return shape;
	}

	public Shape getShape() {
		return m_Shape;
	}



	/**
	 * Maps model coordinates to screen by removing minY and scaling with rounding; a point counts
	 * as hit within m_GrabSize + 1 pixels.
	 */
	public boolean contains(Point pnt, double scale, int minY) {
		Point tmp = new Point((int) (m_X * scale + 0.5),
				(int) ((m_Y - minY) * scale + 0.5));
		double dist = tmp.distance(pnt);

		if (dist < m_GrabSize + 1) {
			return true;
		}
		return false;
	}

	public void transform(AffineTransform aff) {
		// The position is taken from the centre of the transformed shape's bounds, so X and Y
		// follow the shape and not the reverse.
		m_Shape = m_Shape.createTransformedArea(aff);
		Rectangle2D bounds = m_Shape.getBounds2D();
		m_X = bounds.getCenterX();
		m_Y = bounds.getCenterY();

		// NaN never equals anything, so this test is always false.
		if (m_Y == Double.NaN) {
		}
	}
	
	/**
	 * Returns distance between 2 points
	 * @return Euclidean distance in the XY plane
	 */
	public double distance(	PointProjection pnt ) {
		
		double dif_X = m_X - pnt.m_X;
		double dif_Y = m_Y - pnt.m_Y;
		
		return  Math.sqrt( dif_X*dif_X + dif_Y*dif_Y);
	}
}
