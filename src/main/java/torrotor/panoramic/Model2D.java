/*
 * Contract shared by the 2D models drawn over a view: implementations are hit-tested and moved
 * with screen points, get control points and data dimensions, and report their type, displayed
 * value, color and state flags. The int constants are implicitly public, static and final.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Point;
import java.util.Vector;

import javax.vecmath.Point2f;

import sellemex.tools.PointProjection;

public interface Model2D
{
	/**
	 * Kinds of movement numbered 0 to 3; POINT_TRANSLATION shares the value 1 with IMPLANT, so
	 * these numbers must not be mixed with the type numbers below.
	 */
	public static int	TRANSLATION			= 0;
	public static int	POINT_TRANSLATION	= 1;
	public static int	VALUE_TRANSLATION	= 2;
	public static int	RESIZING			= 3;

	/**
	 * Model type numbers; LENGTH, ANGLE and TEXT are 3, 4 and 5 here, not the 1, 2 and 3 that
	 * Label2D uses for the same names.
	 */
	public static int	NONE				= -1;
	public static int	IMPLANT				= 1;
	public static int	SPLINE				= 2;
	public static int	LENGTH				= 3;
	public static int	ANGLE				= 4;
	public static int	TEXT				= 5;
	public static int	ARROW				= 6;
	public static int	SQUARE_ROI			= 7;	// 2D ROI (square)
	public static int	CIRCLE_ROI			= 8;	// 2D ROI (circle)
	public static int	CUBE_ROI			= 9;	// 3D ROI (Cube)
	public static int	SPHERE_ROI			= 10;	// 3D ROI (Sphere)
	public static int	CUBE_REGION_ROI		= 11;
	public static int	SPHERE_REGION_ROI	= 12;
	public static int	STL_IMPORT			= 13;
	public static int	FREE_REGION_ROI		= 14;	// 2D ROI (region growing)

	int getId();

	boolean moved();

	public boolean contains(Point pnt, double scale, int minY);

	public void move(Point pnt);

	public PointProjection getAttachedPoint();

	public Point2f getTranslation();

	public int getMovement();

	public void setActivated(boolean activated);

	public void setAttached(boolean attached);

	public boolean ctrlPntsSet();

	public void setCtrlPoints(Vector<PointProjection> ctrlPnts);

	public void setDataDimensions(int dimX, int dimY, int dimZ);

	public int getType();

	public boolean viewType();

	public String getValue();

	public int getMinFrameDistance();

	public int getAnnotationNumber();

	public boolean activated();
	
	public void setColor(Color color);
	
	public Color getColor();

	public boolean canScale();

	boolean isROI3D();

}
