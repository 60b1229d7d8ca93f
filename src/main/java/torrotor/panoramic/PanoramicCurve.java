package torrotor.panoramic;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.vecmath.Point2d;

import torrotor.ui.Vec3;

import ralradex.tools.RxDebug;

import sellemex.spline.SplineFactory;

/**
 * Class that is used for creating and storing panoramic curves.
 * It consists of several curves, stored in 2D data field structure with
 * rows representing curves translated parallel to each other
 * and columns containing the points belonging to each curve.
 * The line passing through the mid-point of the structure is the
 * real panoramic curve.
 *
 * So <code>PanoramicCurve</code> stores actually center curve
 * and plane's parameters:
 * <ul>
 *   <li>ID of the curve</li>
 *   <li>Control points of the center curve</li>
 *   <li>The currently active selected curve</li>
 *   <li>Curve thickness - the thickness of the panoramic slice in mm</li>
 *   <li>Section distance and width</li>
 *   <li>Count of the parallel splines - the center is the panoramic spline</li>
 * </ul>
 */
public class PanoramicCurve {

    /** The storage for the Vec3 points of the parallel spline curves. */
    protected ArrayList[] m_Vec3CurveStorage;

    /** This is used for drawing the guide curve, i.e. the Vec3 version
     * of the curve from the control points. */
    protected ArrayList<Vec3[]> m_MiddleVec3Curve;

    /** The storage for the control points of the parallel spline curves. */
    protected LinkedList[] m_CtrlPntStorage;

    /** Control points of the middle curve. */
    protected LinkedList<Point> m_MiddleCtrlPnts = new LinkedList<Point>();

    /** The storage for the pixel-scale points of the spline curve.
     * This is used to prevent recalculation of the contour information
     * if the curve has not been modified. */
    private Hashtable<Integer, Point2d[]> m_CurveContourStorage = new Hashtable<Integer, Point2d[]>();

    /** Our so called "guide curve". Basis for the other parallel lines. */
    private double[] m_MiddleSpline;

    /** Number of sample points across the slice thickness. */
    private int pointsPerVoxel;

    /** Number of depth steps on each side of the curve.
     * Recalculated whenever the thickness changes. */
    private int m_DepthSteps = 0;

    /** Amount of points in catmull rom generation. */
    private int catmullDivision = 400;

    /** Number of curves stored in the curve stack. */
    protected int m_ParallelCurveCnt = 100;

    /** Active state of the 2D curve data stack.
     * Default is the center row. */
    protected int m_Current = (int) Math.floor(m_ParallelCurveCnt / 2);

    /** ID of this curve. */
    private String m_Id;

    /** Sets if the spline line metod is standard or lingual-labial. */
    private boolean m_StandardSpline = false;

    /** Sets if sharpen is on. */
    private boolean m_Sharpen = false;

    /** Sets if auto level is on. */
    private boolean m_AutoLevels = false;

    /** Sets if noise reduction is on. */
    private boolean m_NoiseReduction = false;

    /** If we want a panoramic radiograph as a result, this defines the
     * distance of the planes that are evaluated on the normals of the
     * panoramic curve (in millimeters). */
    private double m_SectionDistance;

    /** If we want a panoramic radiograph as a result, this defines the
     * width of the slice. */
    private double m_SectionWidth;

    /** Thickness of the panorama slice (in mm). Related to m_DepthSteps. */
    private double m_Thickness = 0.0;

    /** Pixel size in mm. */
    protected double m_PixelSize = 0.16;

    /**
     * Parameter for spline calculation, i.e. maximal distance between
     * two points */
    protected double m_SplineDistance = 2.0;

    /** Holds the received autofocus slice points for one PanoramicCurve. */
    private ArrayList<ArrayList<Vec3[]>> m_PanoramicAutofocusSlices = null;

    private ArrayList<ArrayList<Vec3[]>> m_PanoramicAutofocusCurve = null;

    private ArrayList<ArrayList<Vec3[]>> m_PanoramicAutofocusCurveRendRotated = null;

    /**
     * Public constructor. Set parameters using the <code>setThickness()</code>
     * and other methods.
     *
     * @param id Name ID of this curve.
     * @param standardSpline True if this uses the standard algorithm
     * for line generation.
     * @param pixelSize Pixel size in mm.
     */
    public PanoramicCurve(String id, boolean standardSpline, double pixelSize) {
        m_Id = id;
        m_StandardSpline = standardSpline;
        m_PixelSize = pixelSize;
    }

    /**
     * Returns the ID of this curve.
     *
     * @return Panoramic ID.
     */
    public String getId() {
        return m_Id;
    }

    /**
     * What type of spline calculation are we using?
     *
     * @return True if we are using the standard spline calculation,
     * false if we are doing some other method.
     */
    public boolean isStandardSpline() {
        return m_StandardSpline;
    }

    /**
     * Call this to set the type of spline calculation to standard.
     */
    public void setAsStandard() {
        this.m_StandardSpline = true;
    }

    /**
     * Sets the thickness of the panoramic curve series (in millimeters).
     *
     * @param thickness Thickness (in mm units), at least 0.1 is used.
     */
    public void setThickness(double thickness) {
        // Anything below 0.1 mm, including zero and negative values, is clamped.
        if (thickness < 0.1) {
            thickness = 0.1;
        }
        this.m_Thickness = thickness;
        // m_DepthSteps is the number of whole pixels on each side. For example, 1.0 mm at 0.16 mm
        // per pixel gives floor(3.125) = 3, so pointsPerVoxel is 7.
        this.m_DepthSteps = (int) Math.floor(m_Thickness / (2.0 * m_PixelSize));
        pointsPerVoxel = 2 * m_DepthSteps + 1;

        // Clean up all data calculated with the old parameters
        this.m_CurveContourStorage = new Hashtable<Integer, Point2d[]>();
    }

    /**
     * Sets parameter for spline calculation, i.e. catmull division
     * (amount of points in catmull rom generation).
     *
     * @param division
     */
    public void setCatmullDivision(int division) {
        this.catmullDivision = division;
    }

    /**
     * Sets the section parameters: section distance and section width on
     * the line perpendicular to the panoramic curve.
     * 
     * @param distance The section distance in millimeters.
     * @param width The section width in millimeters. 
     */
    public void setSectionParameters(double distance, double width) {
        this.m_SectionDistance = distance;
        this.m_SectionWidth = width;
    }

    /**
     * @param sharpen True to turn sharpen on.
     */
    public void setSharpen(boolean sharpen) {
        this.m_Sharpen = sharpen;
    }

    /**
     * @param nr True to turn noise reduction on.
     */
    public void setNoiseReduction(boolean nr) {
        this.m_NoiseReduction = nr;
    }

    /**
     * @param autoLevels True to turn auto levels on.
     */
    public void setAutoLevels(boolean autoLevels) {
        this.m_AutoLevels = autoLevels;
    }

    /**
     * Set parameter for spline calculation, i.e. maximal distance between
     * two points.
     *
     * @param distance
     */
    public void setSplineDistance(double distance) {
        this.m_SplineDistance = distance;
    }

    /**
     * Creates a Catmull Rom spline from the control points and
     * stores it to the <code>m_Vec3CurveStorage</code> in the middle
     * of the parallel curve stack.
     *
     * @param ctrlPoints The control points for this spline.
     */
    public void createPanoramicCurve(LinkedList<Point> ctrlPoints) {
        // Fewer than two points leaves every previous curve and cache unchanged.
        if (ctrlPoints.size() <= 1) {
            return;
        }

        // We should reverse the controlpoints if they are
        // in wrong order.
        int last = ctrlPoints.size() - 1;
        // Orders the points so the first has the smaller x. Without this the buccal and lingual
        // offsets computed later from the curve direction would swap sides. The caller's list is
        // modified in place, and an equal x on both ends is left as it is.
        if (ctrlPoints.get(0).getX() > ctrlPoints.get(last).getX()) {
            // A snapshot is needed because the list is overwritten while it is being read. Element
            // last - i must come from the original order, not from slots that were already
            // replaced.
            Object[] ctrlArray = ctrlPoints.toArray();
            for (int i = 0; i < ctrlArray.length; i++) {
                ctrlPoints.set(i, (Point) ctrlArray[last - i]);
            }
        }

        // generate catmull levels according to the distance
        // of the control points
        double[] ctrlPnts = new double[ctrlPoints.size() * 3];
        Point prevPnt = null;
        double distance = 1.0;
        int i = 0;
        int j = 0;
        while (i < ctrlPoints.size()) {
            Point ctrlPnt = ctrlPoints.get(i);
            ctrlPnts[j] = ctrlPnt.x;
            ctrlPnts[j + 1] = ctrlPnt.y;
            // Tracks the longest gap between consecutive control points, starting from 1.0. Each
            // point fills x and y in a stride of three, and the third slot stays 0.0.
            if (i > 0 && (distance < prevPnt.distance(ctrlPnt))) {
                distance = prevPnt.distance(ctrlPnt);
            }
            prevPnt = ctrlPnt;
            i++;
            j += 3;
        }
        // The division grows with the longest gap. For example, a longest gap of 50.7 truncates to
        // 50, which gives 150 points per segment. A gap below 1 still gives 3, because distance
        // starts at 1.0. This overwrites any value set through setCatmullDivision.
        this.catmullDivision = 3 * (int) distance;

        // Calculate the normal spline, levels are tied to the
        // largest distance between control points
        m_MiddleSpline = SplineFactory.createCatmullRom(ctrlPnts, catmullDivision);

        ArrayList<Vec3[]> vec3Curve;
        vec3Curve = convertSplineToVec3Curve(m_MiddleSpline);
        m_MiddleVec3Curve = vec3Curve;

        // Set the current to the center of the series and clean up
        // all the calculated curves because the parameters have changed
        m_Current = (int) Math.floor(m_ParallelCurveCnt / 2);
        // Both stacks get m_ParallelCurveCnt + 1 slots, so indices 0..100 are valid and the center
        // is symmetric. Every other row stays null until calculatePanoramicCurve fills it lazily.
        this.m_Vec3CurveStorage = new ArrayList[m_ParallelCurveCnt + 1];
        this.m_Vec3CurveStorage[m_Current] = vec3Curve;

        // The caller's list is stored without copying, so later changes to that list by the caller
        // alter the middle curve.
        m_MiddleCtrlPnts = ctrlPoints;
        this.m_CtrlPntStorage = new LinkedList[m_ParallelCurveCnt + 1];
        this.m_CtrlPntStorage[m_Current] = ctrlPoints;

        // Cached contours belong to the old curve and must be rebuilt.
        this.m_CurveContourStorage = new Hashtable<Integer, Point2d[]>();
    }

    /**
     * Converts a "Catmull Rom"-spline array of double coordinates into a
     * more usefull Vec3-point array list.
     *
     * @param splinePnts	Double array of spline points.
     *
     * @return Spline as a Vec3[] array list.
     */
    private ArrayList<Vec3[]> convertSplineToVec3Curve(double[] splinePnts) {
        // A spline with fewer than two points, or one shorter than one unit, yields an empty list.
        ArrayList<Vec3[]> spline = new ArrayList<Vec3[]>();
        Point2d prevPoint = new Point2d(splinePnts[0], splinePnts[1]);
        Point2d currPoint = new Point2d();
        double distSum = 0.0;

        // Starts at the second spline point, in a stride of three with the third value ignored.
        // Points are resampled to unit arc length, so the output size is roughly the curve length
        // in pixels.
        for (int i = 3; i < splinePnts.length; i += 3) {
            currPoint.set(splinePnts[i], splinePnts[i + 1]);

            // Emit a point whenever the accumulated length reaches one unit
            double dist = prevPoint.distance(currPoint);
            distSum += dist;

            if (distSum >= 1.0) {
                Point2d newPoint = new Point2d();
                // Places the point exactly one unit past the previous emission. For example, if
                // the previous remainder was 0.4 and dist is 1.0, distSum is 1.4 and the point
                // lies at 1 - 0.4 / 1.0 = 0.6 along the segment.
                newPoint.interpolate(prevPoint, currPoint,
                        1.0 - (distSum - 1.0) / dist);
                // Keeps the overshoot so spacing stays even across segments. Only one point is
                // emitted per input segment, so segments longer than one unit fall behind and the
                // spacing is not exact there.
                distSum -= 1.0;

                Vec3[] pnt = new Vec3[3];
                // The stored corner is the start of the segment, not the interpolated point.
                // newPoint only sets the direction.
                pnt[0] = new Vec3(prevPoint.x, prevPoint.y, 0.0);
                // Adds the direction rotated 90 degrees, (-dy, dx), to the corner to form the
                // normal. The normal's length equals the segment fraction, and callers normalize
                // it before use.
                pnt[1] = new Vec3(
                        prevPoint.x - (newPoint.y - prevPoint.y),
                        prevPoint.y + (newPoint.x - prevPoint.x),
                        0.0);
                // The third entry is the corner raised by one unit in z.
                pnt[2] = new Vec3(prevPoint.x, prevPoint.y, 1.0);
                spline.add(pnt);
            }
            prevPoint.set(currPoint);
        }
        return spline;
    }

    /**
     * Calculates the parallel spline of the middle curve and stores
     * it in the <code>m_Vec3CurveStorage</code>, together with its mirror
     * on the other side of the middle curve.
     *
     * @param index The index of the spline curve
     * (0..<code>m_ParallelCurveCnt</code>).
     */
    private void calculatePanoramicCurve(int index) {

        // Calculate the shift value of this parallel spline.
        double shift = Math.abs(index - (m_ParallelCurveCnt / 2));

        // Array for new ctrlPoints
        double[] buccalCtrlsForSpline = new double[m_MiddleCtrlPnts.size() * 3];
        double[] lingualCtrlsForSpline = new double[m_MiddleCtrlPnts.size() * 3];

        LinkedList<Point> buccalCtrls = new LinkedList<Point>();
        LinkedList<Point> lingualCtrls = new LinkedList<Point>();

        ListIterator<Point> iter = m_MiddleCtrlPnts.listIterator();
        for (int i = 0; i < m_MiddleCtrlPnts.size(); i++) {

            int i3 = (3 * i);
            // Calculate the direction of the midspline at the location i
            Point ctrlPoint = iter.next();
            double x = ctrlPoint.x;
            double y = ctrlPoint.y;
            double dx;
            double dy;
            // The first control point takes its direction from the next spline sample. The others
            // take it from the sample just before their own position, which assumes the spline
            // holds catmullDivision points per segment in stride 3. A zero length here gives NaN
            // coordinates.
            if (i == 0) {
                dx = m_MiddleSpline[3] - x;
                dy = m_MiddleSpline[4] - y;
            } else {
                // Get the previous catmull rom point of this control point
                dx = x - m_MiddleSpline[i3 * catmullDivision - 3];
                dy = y - m_MiddleSpline[(i3 * catmullDivision - 2)];
            }

            // Calculate the direction length
            double length = Math.sqrt(dx * dx + dy * dy);

            dx = dx / length * shift;
            dy = dy / length * shift;

            // Fill the buccal points
            buccalCtrlsForSpline[i3] = x + dy;
            buccalCtrlsForSpline[i3 + 1] = y - dx;
            ctrlPoint = new Point((int) (x + dy), (int) (y - dx));
            buccalCtrls.add(ctrlPoint);

            // Fill the lingual points
            lingualCtrlsForSpline[i3] = x - dy;
            lingualCtrlsForSpline[i3 + 1] = y + dx;
            ctrlPoint = new Point((int) (x - dy), (int) (y + dx));
            lingualCtrls.add(ctrlPoint);
        }

        boolean buccPos = false;
        // Rows below the center get the buccal curve and their mirror rows get the lingual curve.
        // For any other index the two are swapped. Either way, one call fills both index and
        // m_ParallelCurveCnt - index.
        if (m_ParallelCurveCnt / 2 > index) {
            buccPos = true;
        }

        // Calculate also a spline for all the new points and store it in the spline storage
        ArrayList<Vec3[]> parallelVec3Curve = convertSplineToVec3Curve(
                SplineFactory.createCatmullRom(
                buccalCtrlsForSpline,
                catmullDivision));

        if (buccPos) {
            m_Vec3CurveStorage[index] = parallelVec3Curve;
        } else {
            // For indices above the center this mirror slot is below the center, so the buccal
            // curve always sits in the lower half.
            m_Vec3CurveStorage[m_ParallelCurveCnt - index] = parallelVec3Curve;
        }

        parallelVec3Curve = convertSplineToVec3Curve(
                SplineFactory.createCatmullRom(
                lingualCtrlsForSpline,
                catmullDivision));
        if (buccPos) {
            m_Vec3CurveStorage[m_ParallelCurveCnt - index] = parallelVec3Curve;
        } else {
            m_Vec3CurveStorage[index] = parallelVec3Curve;
        }

        // Store the new ctrlPoints
        if (buccPos) {
            m_CtrlPntStorage[index] = buccalCtrls;
            m_CtrlPntStorage[m_ParallelCurveCnt - index] = lingualCtrls;
        } else {
            m_CtrlPntStorage[m_ParallelCurveCnt - index] = buccalCtrls;
            m_CtrlPntStorage[index] = lingualCtrls;
        }
    }

    /**
     * Calculates the upper and lower contour points of the panoramic curve.
     * This does not cache the data.
     *
     * @param index The spline slice number
     * (from 0 to <code>m_ParallelCurveCnt</code>).
     *
     * @see #getContourPoints()
     * @see #getContourPoints(int)
     *
     * @return List of pixel-scale contour points: the points on one side
     * in order, followed by the points on the other side in reverse order.
     */
    public Point2d[] calculateContourPoints(int index) {

        // Index of the point being filled
        int k = 0;

        // The source data
        ArrayList<Vec3[]> spline = getVec3Spline(index);

        // The size of the set
        double halfDepth = m_Thickness / (2.0 * m_PixelSize);

        // Calculate all points
        Point2d[] contourPnts = new Point2d[spline.size() * 2];
        // One side is written forward and the other backward, so the array traces a closed outline
        // around the band.
        for (Vec3[] p : spline) {

            // Calculate the vector of the ray
            Vec3 corner = p[0];
            Vec3 uw = p[1];
            uw = uw.sub(corner);
            // Normalizes the normal so that halfDepth is measured in pixels. A zero-length normal
            // would produce NaN.
            uw = uw.scale(1.0 / uw.len());

            Vec3 tmp = corner.add(uw.scale(-halfDepth));
            Point2d pnt = new Point2d(tmp.x, tmp.y);
            contourPnts[k] = pnt;

            tmp = corner.add(uw.scale(halfDepth));
            pnt = new Point2d(tmp.x, tmp.y);
            contourPnts[contourPnts.length - k - 1] = pnt;

            k++;
        }
        return contourPnts;
    }

    /**
     * Calculates the contour points of the panoramic curve shifted by the
     * given distance along the curve normals.
     * This does not cache the data.
     *
     * @param index The spline slice number
     * (from 0 to <code>m_ParallelCurveCnt</code>).
     * @param halfDepth The thickness/2 of the image to calculate.
     * @return List of pixel-scale contour points, one per spline point.
     */
    public Point2d[] calculateContourPoints(int index, double halfDepth) {

        // Index of the point being filled
        int k = 0;

        // The source data
        ArrayList<Vec3[]> spline = getVec3Spline(index);

        // Calculate all points
        Point2d[] contourPnts = new Point2d[spline.size()];
        for (Vec3[] p : spline) {

            // Calculate the vector of the ray
            Vec3 corner = p[0];
            Vec3 uw = p[1];
            uw = uw.sub(corner);
            uw = uw.scale(1.0 / uw.len());

            // A negative halfDepth gives the opposite side.
            Vec3 tmp = corner.add(uw.scale(halfDepth));
            Point2d pnt = new Point2d(tmp.x, tmp.y);
            contourPnts[k] = pnt;

            k++;
        }
        return contourPnts;
    }

    /**
     * Sets the active spline to the given level.
     *
     * @param slice The spline slice index (&lt;0;<code>m_ParallelCurveCnt</code>&gt;).
     *
     * @return True if the operation succeeded, false if the spline was already
     * at the requested level or the index is out of range.
     */
    public boolean setSpline(int slice) {
        // The upper bound is the stack length, m_ParallelCurveCnt + 1. This throws if no curve has
        // been created yet, because the storage is still null.
        if (this.m_Current != slice && slice >= 0 && slice < this.m_Vec3CurveStorage.length) {
            this.m_Current = slice;
            return true;
        }
        return false;
    }

    /**
     * Get the thickness of the panoramic curve series in millimeters.
     *
     * @return Panoramic curve thickness in mm.
     */
    public double getThickness() {
        return this.m_Thickness;
    }

    /**
     * Get the distance between sections of a panoramic curve in mm.
     *
     * @return Distance between sections in mm.
     */
    public double getSectionDistance() {
        return this.m_SectionDistance;
    }

    /**
     * Get the width of a single section in mm.
     *
     * @return Section width in mm.
     */
    public double getSectionWidth() {
        return this.m_SectionWidth;
    }

    /**
     * Returns the active selected spline index of the panoramic curve group.
     *
     * @return Spline index.
     */
    public int getCurrentSplineIndex() {
        return this.m_Current;
    }

    /**
     * Returns all the 2D points of the spline of a certain level.
     * If the spline is not calculated yet, it is done.
     *
     * @param index The index of the spline curve from the stack
     * (from 0 to <code>m_ParallelCurveCnt</code>).
     *
     * @return List of 2D points of the selected spline.
     */
    public ArrayList<Point2d> getSplinePoints(int index) {
        // This accepts 0..length - 1 but does not check for null storage. It returns an empty list
        // when the index is out of range.
        if (index >= 0 && m_Vec3CurveStorage.length >= (index + 1)) {
            // Needs to be calculated
            if (m_Vec3CurveStorage[index] == null) {
                calculatePanoramicCurve(index);
            }

            // Get the selected spline and make it 2D
            ArrayList<Vec3[]> spline = m_Vec3CurveStorage[index];
            ArrayList<Point2d> splinePnts = new ArrayList<Point2d>();
            for (int i = 0; i < spline.size(); i++) {
                Vec3 tmp = spline.get(i)[0];
                splinePnts.add(new Point2d(tmp.x, tmp.y));
            }
            return splinePnts;
        } else {
            return new ArrayList<Point2d>();
        }
    }

    /**
     * Returns the 3D Vec3 points of the middle spline (used for drawing).
     *
     * @return List of Vec3 points of the middle spline.
     */
    public ArrayList<Vec3[]> getMiddleVec3Spline() {
        return this.m_MiddleVec3Curve;
    }

    /**
     * Returns the active the 3D Vec3 points of the spline.
     * If the spline is not calculated yet, it is done.
     *
     * @return List of Vec3 points of the active spline.
     */
    public ArrayList<Vec3[]> getVec3Spline() {
        return getVec3Spline(this.m_Current);
    }

    /**
     * Returns the 3D points of the spline of a certain level.
     * If the spline is not calculated yet, it is done.
     *
     * @param index The index of the spline curve from the stack
     * (from 0 to <code>m_ParallelCurveCnt</code>).
     *
     * @return List of Vec3 points of the selected spline.
     */
    public ArrayList<Vec3[]> getVec3Spline(int index) {
        // Returns an empty list, not null, before createPanoramicCurve or when the index is out of
        // range.
        if (m_Vec3CurveStorage != null && index >= 0 && index < (m_Vec3CurveStorage.length)) {
            // Needs to be calculated
            if (this.m_Vec3CurveStorage[index] == null) {
                calculatePanoramicCurve(index);
            }
            return this.m_Vec3CurveStorage[index];
        } else {
            return new ArrayList<Vec3[]>();
        }
    }

    /**
     * Returns the control points of the middle spline curve.
     * This does not calculate the curve, which is a side effect
     * of the usual <code>getCtrlPoints(int)</code>.
     *
     * @see #getCtrlPoints(int)
     *
     * @return A copy of the list of control points of the middle curve.
     */
    public LinkedList<Point> getMiddleCtrlPoints() {
        return (LinkedList<Point>) this.m_MiddleCtrlPnts.clone();
    }

    /**
     * Returns the control points of the currently set spline curve.
     *
     * @see #getCtrlPoints(int)
     *
     * @return The list of control points. If the index is out of range,
     * the result is empty, not null!
     */
    public LinkedList<Point> getCtrlPoints() {
        return getCtrlPoints(m_Current);
    }

    /**
     * Returns the control points of the spline curve.
     *
     * @param index The spline line index (from 1 to <code>m_ParallelCurveCnt</code>).
     *
     * @return The list of control points. If the index is out of range,
     * the result is empty, not null!
     */
    public LinkedList<Point> getCtrlPoints(int index) {
        // Index 0 is rejected here even though the other getters accept it. Index 0 therefore
        // returns an empty list.
        if (index > 0 && index < m_Vec3CurveStorage.length) {
            // Needs to be calculated
            if (m_CtrlPntStorage[index] == null) {
                calculatePanoramicCurve(index);
            }

            // Returns a copy, so the caller cannot change the stored control points.
            return (LinkedList<Point>) this.m_CtrlPntStorage[index].clone();
        } else {
            return new LinkedList<Point>();
        }
    }

    /**
     * Get the contour points of the active spline. If not available
     * in the hash table of this class, they are calculated.
     *
     * @return List of pixel-scale contour points.
     */
    public Point2d[] getContourPoints() {
        return getContourPoints(this.m_Current);
    }

    /**
     * Get the contour points of the given spline.
     * If not available in the hash table of this class, they are calculated.
     *
     * @param index The spline slice number
     * (from 0 to <code>m_ParallelCurveCnt</code>).
     *
     * @return List of pixel-scale contour points.
     */
    public Point2d[] getContourPoints(int index) {
        // The cache is keyed only by index. It is cleared on thickness changes and on new curves,
        // but a lazily computed row is cached as it is at the time.
        Integer key = new Integer(index);
        if (this.m_CurveContourStorage.containsKey(key)) {
            return this.m_CurveContourStorage.get(key);
        } else {
            Point2d[] contourPnts = calculateContourPoints(index);
            this.m_CurveContourStorage.put(key, contourPnts);
            return contourPnts;
        }
    }

    /**
     * Returns the image width as the number of points
     * of the spline with the given index.
     *
     * @return The width of the finished panoramic image.
     */
    public int getPanoramicWidth(int index) {

        return getVec3Spline(index).size();
    }

    /**
     * Returns the number of parallel lines used to create the
     * panoramic curve group.
     *
     * @return Number of layers of curves.
     */
    public int getSplineCount() {
        return this.m_ParallelCurveCnt;
    }

    /**
     * Returns if sharpen is on.
     *
     * @return True if sharpen is on.
     */
    public boolean getSharpen() {
        return this.m_Sharpen;
    }

    /**
     * Returns if auto levels is on.
     *
     * @return True if auto levels is on.
     */
    public boolean getAutoLevels() {
        return this.m_AutoLevels;
    }

    /**
     * Returns if noise reduction is on.
     *
     * @return True if noise reduction is on.
     */
    public boolean getNoiseReduction() {
        return this.m_NoiseReduction;
    }

    /**
     * Get parameter for spline calculation, i.e. maximal distance between
     * two points.
     */
    public double getSplineDistance() {
        return this.m_SplineDistance;
    }

    /**
     * @return the catmullDivision for panoramic curve generation
     */
    public int getCatmullDivision() {
        return catmullDivision;
    }

    /**
     * @return the pointsPerVoxel for panoramic curve to image translation
     * (derived from the thickness)
     */
    public int getPointsPerVoxel() {
        return pointsPerVoxel;
    }

    /**
     * Saves the received autofocus slice points for this PanoramicCurve.
     *
     * @param points Points structure.
     */
    public void setPanoramicAutofocusSlices(final ArrayList<ArrayList<Vec3[]>> points) {
        this.m_PanoramicAutofocusSlices = points;
    }

    /**
     * Get the saved autofocus slice points for this PanoramicCurve.
     *
     * @return Points structure.
     */
    public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusSlices() {
        return this.m_PanoramicAutofocusSlices;
    }

    public void setPanoramicAutofocusCurve(final ArrayList<ArrayList<Vec3[]>> points) {
        this.m_PanoramicAutofocusCurve = points;
    }

    public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusCurve() {
        return this.m_PanoramicAutofocusCurve;
    }

    public void setPanoramicAutofocusCurveRendRotated(final ArrayList<ArrayList<Vec3[]>> points) {
        this.m_PanoramicAutofocusCurveRendRotated = points;
    }

    public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusCurveRendRotated() {
        return this.m_PanoramicAutofocusCurveRendRotated;
    }

    /**
     * Debug output.
     */
    public void debugDump() {
        RxDebug.print("PanoramicCurve ID:" + this.getId());

        RxDebug.print("Thickness:" + this.getThickness());

        RxDebug.print("SplineCount: " + this.getSplineCount());
        RxDebug.print("SplineDistance: " + this.getSplineDistance());
        RxDebug.print("CatmullDivision: " + this.getCatmullDivision());
        RxDebug.print("SectionDistance: " + this.getSectionDistance());
        RxDebug.print("SectionWidth: " + this.getSectionWidth());

        RxDebug.print("DepthSteps: " + m_DepthSteps);
        RxDebug.print("pixelSize: " + m_PixelSize);
    }

    /**
     * Debug print the 3D array size to the console.
     *
     * @param str Header string to print besides the content.
     * @param array Panoramic slice array.
     */
    public static void printArraySize(final String str,
            final ArrayList<ArrayList<Vec3[]>> array) {
        // Also guards the inner element so that printing never dereferences null. An empty inner
        // list would still throw.
        if (array == null || array.isEmpty() || array.get(0) == null
                || array.get(0).get(0) == null) {
            return;
        }

        System.out.println(str + array.size()
                + "x" + array.get(0).size()
                + "x" + array.get(0).get(0).length + " points");
    }

    /**
     * Debug print the 2D array size to the console.
     *
     * @param str Header string to print besides the content.
     * @param array Panoramic slice array.
     */
    public static void printArraySize2(final String str,
            final ArrayList<Vec3[]> array) {
        if (array == null || array.isEmpty() || array.get(0) == null) {
            return;
        }

        System.out.println(str + array.size()
                + "x" + array.get(0).length + " points");
    }
}
