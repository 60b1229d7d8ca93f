/*
 * Shows one axial slice of a voxel cube inside a panoramic module and draws overlays on it:
 * panoramic curves, sagittal positions, the panoramic contour and autofocus data. The user can
 * also draw or edit the panoramic curve with the mouse. A SliceControllerPan feeds state through
 * generate and sliceChangePerformed, which copy positions into fields, convert millimetre
 * distances to voxels by dividing by m_PixelSize_mm, and then regenerate or repaint; while
 * m_GenerationState is false they only set m_SliceGenerationNeeded. Mouse handlers turn screen
 * points into voxel coordinates using the offsets and scale from setScale, then dispatch on
 * m_CurrentActionMode. Curve edits go from m_SplineCtrlPoints to a SplineModel, its 2D projection,
 * and the controller, in that order.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import cyrerex.RomexisLookAndFeel;

import sellemex.spline.SplineFactory;
import sellemex.tools.ImageTools;

/**
 * Receives both action-mode and slice-change events. Only the panel at m_Position 0 enters curve
 * drawing or editing; the other panels switch to mode 0 while those modes are on.
 */
public class AxialSlicePanel
    extends AbstractSlicePanel
    implements ActionModeChangeListener, SliceChangeListener, IPrintablePanel, IScrollablePanel
{
    
    /**
     * Distance in voxel units. A curve whose control polygon is not longer than this is never sent
     * to the controller, and a new point within this distance of its insertion neighbour is not
     * added.
     */
    private final double SPLINE_CONTROL_POINTS_MINDIST = 5.0;
    
    /**
     * Voxel x position of the focused sagittal slice; paintSagittals draws its line at this x
     * times the scale plus the x offset.
     */
    private int m_SagittalSlice;
    /**
     * Number of sagittal panels shown and the index of the focused one. They are filled from the
     * "PS" grid, and paintSagittals uses them to number the secondary sagittal lines.
     */
    protected int m_VisibleSagittalCnt;
    protected int m_FocusSagittal;
    /**
     * Sagittal spacing in voxels: the controller's millimetre distance divided by the pixel size,
     * then rounded when the secondary lines are placed.
     */
    protected double m_SagittalDistance;
    protected boolean m_ShowPanContour = true;
    protected boolean m_ShowPanoramic = true;
    protected boolean m_ShowPanoramicAutofocus = true;
    protected boolean m_ShowPanoramicAutofocusLayers = true;
    protected boolean m_ShowAllPanoramic = true;
    private boolean m_ShowSagittal = true;
    private boolean m_ShowAllSagittal = true;
    /**
     * Set when a right click leaves drawing or editing mode during a press. The matching release
     * handler then switches the mode off at the controller again, clears this flag and sets
     * m_DontPop, so no popup follows the same click.
     */
    protected boolean m_MouseModeChange = false;
    /**
     * Starts as an empty array, so the contour branch of paintPanoramas, which checks the length,
     * draws nothing before the first generate.
     */
    protected Point2d[] m_PanContourPnts  = new Point2d[0]; // in units of local coo sys. of Volume
    /**
     * Both fields are rebuilt by calcPanIntersections3D and are left null whenever autofocus is
     * off or its data is incomplete.
     */
    protected Point2d[] m_PanAutofocusPnts = null; // in units of local coo sys. of Volume
    protected Point2d[][] m_PanLayersPnts = null; // in units of local coo sys. of Volume
    /**
     * One spline per secondary panoramic. Each spline is a list of Vec3 arrays, and only element 0
     * of each array is read as the curve point.
     */
    protected ArrayList<ArrayList<Vec3[]>> m_SecondaryVec3Splines = null;
    protected ArrayList<Vec3[]> m_FocusVec3Spline = null;
    /**
     * Autofocus layers and plane as delivered by the controller. They stay null while autofocus is
     * off; see updatePanoramicAutofocus.
     */
    protected ArrayList<ArrayList<Vec3[]>> m_PanAutofocusLayers = null;
    protected ArrayList<ArrayList<Vec3[]>> m_PanAutofocusPlane = null;
    protected int m_CurrentPanoramic;
    protected int m_FocusPanoramic;
    protected int m_VisiblePanoramicCnt;
    protected double m_PanoramicDistance;
    /**
     * Data range from the controller. calcPanIntersections3D shifts the slice by m_Min to match
     * the z values of the autofocus plane.
     */
    protected int m_Min = 0;
    protected int m_Max = 0;
    protected boolean m_DataAvailable = false;
    /**
     * Control points of the curve being drawn or edited, in voxel coordinates and in curve order.
     * The list is created when drawing or editing mode starts, and editControlPoint may replace it
     * with a new list instance.
     */
    protected LinkedList<Point> m_SplineCtrlPoints;
    protected PanActionController m_Controller;
    /**
     * Catmull-Rom samples stored as x, y, z triples. paint refreshes them on each drawing-mode
     * repaint and plots them one pixel at a time.
     */
    private double[] splineCatmullPoints;
    
    
    /**
     * Pen cursors for curve modes, each with its hotspot at (1, 30) inside the image. The minus
     * variant is shown when the pointer is over a control point that may be removed.
     */
    protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));
    protected static final Cursor penMinusCursor = ResImg3D.getCursor("pencil_minus.png", new Point(1, 30));
    
    /**
     * A value of -1 means nothing is highlighted. Otherwise the value is compared with
     * focus-relative indices when choosing white for a highlighted line.
     */
    protected int m_HighlightedPanorama = -1;
    protected int m_HighlightedSagittal = -1;
    /**
     * Hit radius in millimetres. getMinDistThreshold turns it into voxels for the current zoom.
     */
    protected double m_PanoramaEditpointMinDist = 1;
    
    
    
    public static final boolean bDebug = false;
    /**
     * True only while editCurrentPanoramicCurve runs with autofocus on. Mouse handlers then skip
     * all curve work, and setCursor forces the wait cursor.
     */
    private boolean m_UpdateInProgress = false;
    
    
    /**
     * The controller is passed to the superclass and also kept in m_Controller for the panoramic
     * calls. The panel looks along DIR_Z and starts with m_GenerationState false, so slice events
     * only set m_SliceGenerationNeeded until generation becomes true.
     */
    public AxialSlicePanel(VoxelCube cube, CubeOrientation orient, AbstractUI container, PanActionController controller,
            int position, String moduleKey, Color color) {
        super(controller, moduleKey, container, position, cube, orient, true);

        m_Controller = controller;
        m_Dir = CubeOrientation.DIR_Z;
        m_Color = color;
        BORDER = 1;
        // paint fills the whole component black before drawing, so this background colour does not
        // show through normal painting.
        setBackground(Color.RED);
        m_GenerationState = false;
        m_PanAutofocusLayers = null;
        m_PanAutofocusPlane = null;
        
    }

    /**
     * Reads width and height from the two axes perpendicular to Z and depth from Z itself, then
     * centres the slice and resets zoom. For example, a depth of 401 gives slice 200. setScale
     * then fits the result to the current panel size.
     */
    public void setDefaultSize() {
        m_Width  = m_Orientation.getSize(m_Orientation.getWidthDir (m_Dir));
        m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        m_Depth  = m_Orientation.getSize(m_Dir);
        m_Slice = m_Depth / 2;
        m_ZoomFactor = 1.0;

        setScale();
    }

    /**
     * Fits the slice into the panel while keeping its aspect ratio and centres it. Example: panel
     * 600x400, zoom 1, BORDER 1, data 300x250. Then wscale = 598/300 ≈ 1.99 and hscale = 398/250 =
     * 1.592, so 1.592 is taken. The x offset is (int)(598 − 477.6) / 2 + 1 = 61 and the y offset
     * is 0 / 2 + 1 = 1. The method returns true only when the factor actually changed, which
     * callers use to decide between regenerating and a plain repaint.
     */
    public boolean setScale() {
        boolean scaleChanged = false;
        Dimension size    = getSize();
        double    wscale = (size.width  * m_ZoomFactor - (2 * BORDER)) / m_Width;
        double    hscale = (size.height * m_ZoomFactor - (2 * BORDER)) / m_Height;

        if (wscale >= hscale) { // choose smallest

            if (m_ScaleFactor != hscale) {
                m_ScaleFactor = hscale;
                scaleChanged = true;
            }
        } else {
            if (m_ScaleFactor != wscale) {
                m_ScaleFactor = wscale;
                scaleChanged = true;
            }
        }

        // The cast truncates before the integer division. When zoom makes the scaled image larger
        // than the panel, both offsets turn negative; scaleImage and generateScaleCopy then crop
        // instead of shifting.
        m_Xoffset = (int) (size.width - (2 * BORDER) - (m_Width * m_ScaleFactor)) / 2 + BORDER;
        m_Yoffset = (int) (size.height - (2 * BORDER) - (m_Height * m_ScaleFactor)) / 2 + BORDER;
        return scaleChanged;
    }

    /**
     * Copies all controller state into fields. The source must be a SliceControllerPan, otherwise
     * the cast throws. Pixel size is read first because every distance below is divided by it.
     */
    protected void generate(Object source, boolean regen) {
        SliceControllerPan sc = (SliceControllerPan)source;
        m_PixelSize_mm       = sc.getPixelSize();
        m_PanContourPnts      = sc.getContourPoints();
        m_FocusVec3Spline      = sc.getCurrentVec3Spline();
        // Every "A" in the module key is replaced by "P" to obtain the key under which the
        // panoramic panels keep their secondary splines.
        m_SecondaryVec3Splines = sc.getSecondaryVec3Splines(m_ModuleKey.replace("A", "P"));
        m_CurrentPanoramic   = sc.getCurrentPanoramic();
        m_PanoramicDistance  = (sc.getPanoramicDistance() / m_PixelSize_mm);
        // The grid for this module key gives the focused panel index and the number of visible
        // panels; m_Focus + m_Position is the number this panel reports.
        SliceController.Grid g = sc.getPanelGrid(m_ModuleKey);
        m_Focus = g.getFocus();
        m_VisibleCnt = g.getPanelCnt();

        m_FocusSlice = sc.getCurrentAxial();
        // The panel's slice is the current axial slice plus its position times the rounded voxel
        // distance. Example: axial 100, distance 2.0 mm, pixel 0.4 mm gives (int)(5.0 + 0.5) = 5,
        // so position -1 shows slice 95.
        setSlice(sc.getCurrentAxial() + (m_Position * (int) ((sc.getAxialDistance() / m_PixelSize_mm) + 0.5)));
        setScale();
        m_SagittalSlice    = sc.getCurrentSagittal();
        m_SagittalDistance = (sc.getSagittalDistance() / m_PixelSize_mm);
        m_Thickness        = sc.getAxialThickness(m_ModuleKey);
        m_Min                = sc.getDataRangeMin();
        m_Max                = sc.getDataRangeMax();

        SliceViewOptions opts = sc.getSliceImageOptions(m_Position, m_ModuleKey);
        setSliceViewOptions(opts);
        // Runs after m_Slice, m_Min and m_Max are set, because the autofocus intersections are
        // computed against them.
        updatePanoramicAutofocus();
        if (regen)
            regenerate(true);

        // Cleared last so that a deferred change is marked as handled only after the whole reload,
        // including the optional regenerate.
        m_SliceGenerationNeeded = false;
    }

    @Override
    public void handlePopUp(MouseEvent me) {
        // no popup while editing (14) or drawing (13) the panoramic curve
        if ((m_CurrentActionMode != 14) &&
            (m_CurrentActionMode != 13) &&
             m_AllowToolPop) {
            // The point is converted in place from panel to screen coordinates before the
            // container shows the popup there.
            Point p = me.getPoint();
            SwingUtilities.convertPointToScreen(p, this);
            m_CubeContainer.showPopup(p, this);
        }
    }

    @Override
    public void handleMouseEntering() {
        // Highlights this panel's global index, focus plus position, in the other views; leaving
        // sends -1 to clear it.
        m_MouseOn = true;
        m_Controller.setHighlitedAxial(m_Position + m_Focus);
    }
    
    @Override
    public void handleMouseExiting() {
       m_MouseOn = false;
       m_Controller.setHighlitedAxial(-1);
       repaint();
    }
    
    @Override
    public void handleMouseMove(UserActionAdapter e) {
    	// m_Cube is null before data exists, and nothing is sampled then.
    	if (m_Cube != null) {
	        Point pnt = e.getPoint();
	        // Screen to voxel conversion: (px − offset) / scale, truncated toward zero. With
	        // offset 61 and scale 2, px 161 gives 50. Px 60 gives −0.5, which truncates to 0, so a
	        // pixel just left of the image still maps to column 0.
	        int x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor);
	        int y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor);
	
	        // The in-plane point with the current slice as z is rotated into cube coordinates
	        // before sampling. The sampled m_HU is what paintCursors prints while the mouse is
	        // over the panel.
	        Point3d rotatedPnt = m_Controller.rotatePoint(new Point3d(x, y, m_Slice));
	        m_HU = m_Cube.getHU3x3(rotatedPnt, m_Dir);
	        handleCursorUpdate(e);
	        repaint();
    	}
    }

    /**
     * Dispatches a press by action mode and returns true when the press was handled. Mode 1 only
     * sets a cursor for the following drag. Modes 13 and 14 edit the panoramic curve. Modes 3 and
     * 2 build lengths and angles, 4 and 5 add text, and 6 and 7 build 2D ROIs, all at the voxel
     * point.
     */
    @Override
    public boolean handleMousePress(UserActionAdapter e) {

        boolean inGear = false;
        // Kept in screen coordinates because handleMouseDrag measures rotation angles and pan
        // deltas in screen pixels.
        m_LastMousePoint = e.getPoint();

        // The copy in voxel coordinates is what every mode except 1 works with.
        Point pnt = e.getPoint();
        pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

        // 1: cube editing, 13: panoramic drawing, 14: panoramic editing
        if (m_CurrentActionMode == 1) {
            if (e.isRightDown()) {
                if (rotateCursor != null) setCursor(rotateCursor);
                m_LastMousePoint = e.getPoint();
            } else if (e.isLeftDown()) {
                if (handCursor != null) setCursor(handCursor);
            }
            inGear = true;
        } else if (m_CurrentActionMode == 13) {
        	// While the controller is recomputing after a curve change, curve presses are ignored
        	// and the method returns false.
        	if (!m_UpdateInProgress) {
        		inGear = handleMousePressPanoramaDrawing(e, pnt);
        	}
        } 
        else if (m_CurrentActionMode == 14) {
        	if (!m_UpdateInProgress) {
        		inGear = handleMousePressPanoramaEditing(e, pnt);
    		}
        } 
        else if (m_CurrentActionMode == 3) {
            if (m_MeasuringOn) {
              // We may also double click!
                if (!(e.isRightDown()) && e.getClickCount() <= 1) {
                    m_CurrentLength.addPoint(pnt);
                } else {
                    m_Controller.storeLength();
                    m_MeasuringOn = false;
                }
            } else {
                // A new length is bound to this module and slice. m_PolyLength decides whether the
                // release handler stores it after two points or waits for an explicit finish.
                m_CurrentLength = m_Controller.newLength(m_ModuleKey, m_Slice, m_PolyLength);
                m_CurrentLength.setDataDimensions(m_Width, m_Height, -1);
                m_CurrentLength.addPoint(pnt);
                m_Lengths.add(m_CurrentLength);
                m_MeasuringOn = true;
            }

            repaint();
            inGear = true;
        } else if (m_CurrentActionMode == 2) {
            if (m_MeasuringOn) {
                m_CurrentAngle.addPoint(pnt);
            } else {
                m_CurrentAngle = m_Controller.newAngle(m_ModuleKey, m_Slice);
                m_CurrentAngle.setDataDimensions(m_Width, m_Height, -1);
                m_CurrentAngle.addPoint(pnt);
                m_Angles.add(m_CurrentAngle);
                m_MeasuringOn = true;
            }

            repaint();
            inGear = true;
        } else if ((m_CurrentActionMode == 4) ||
                   (m_CurrentActionMode == 5)) {
            // Text is placed only when the click lands inside the image; outside clicks are still
            // reported as handled.
            if ((pnt.x >= 0) && (pnt.x < m_Width) && (pnt.y >= 0) && (pnt.y < m_Height)) {
                String[] vals       = null;
                String   inputs     = new String();
                String   input      = (String) JOptionPane.showInputDialog(this, null, ImagingLabels.L_AnnotationText,
                                                                        JOptionPane.INFORMATION_MESSAGE, null, vals, inputs);
                // A cancelled dialog returns null, and blank text is also rejected, so nothing is
                // created or stored in either case.
                if ((input != null) && (!input.trim().equals(""))) {
                    // The text type passed to the controller depends on the mode, 4 or 5, and
                    // storeText receives the same distinction as a flag.
                    m_CurrentText = m_Controller.newText(m_ModuleKey, m_Slice,
                                                         (m_CurrentActionMode == 4) ? 5 : 6);
                    m_CurrentText.setValue(input);
                    m_CurrentText.setDataDimensions(m_Width, m_Height, -1);
                    m_CurrentText.addPoint(pnt);
                    m_Controller.storeText(m_CurrentActionMode == 4);
                }

                repaint();
            }

            inGear = true;
        } else if ((m_CurrentActionMode == 6) ||
                   (m_CurrentActionMode == 7)) {
            if (m_MeasuringOn) {
                // ROI points also take m_WDir and m_HDir, the axis signs that the cube-editing pan
                // applies to its deltas.
                m_Current2DROI.addPoint(pnt, m_WDir, m_HDir);
            } else {
                m_Current2DROI = m_Controller.new2DROI(m_ModuleKey, m_Slice,
                                                       (m_CurrentActionMode == 6) ? 7 : 8);
                m_Current2DROI.setDataDimensions(m_Width, m_Height, -1);
                m_Current2DROI.addPoint(pnt, m_WDir, m_HDir);
                m_2DROIs.add(m_Current2DROI);
                m_MeasuringOn = true;
            }

            repaint();
            inGear = true;
        }

        return inGear;
    }

    /**
     * Same cursor logic as the mode 1 branch of handleMousePress: right sets the rotate cursor and
     * resets the drag start, left sets the hand cursor.
     */
    public boolean handleMousePressCubeEditing(UserActionAdapter e) {
        if (e.isRightDown()) {
            if (rotateCursor != null) setCursor(rotateCursor);
            m_LastMousePoint = e.getPoint();
        } else if (e.isLeftDown()) {
            if (handCursor != null) setCursor(handCursor);
        }
        return true;
    }
    
    /**
     * Left single clicks inside the image add or remove control points, or with Shift attach the
     * curve under the pointer for dragging. A right click or double click instead leaves drawing
     * mode. Returns true only when the click was used for the curve.
     */
    public boolean handleMousePressPanoramaDrawing(UserActionAdapter e, Point pnt) {
        boolean inGear = false;
        if (!(e.isRightDown()) && e.getClickCount() <= 1) {
        	if (!((pnt.x >= 0) && (pnt.x < m_Width) && (pnt.y >= 0) && (pnt.y < m_Height)))
        		return false;
        	
        	// With 50 points the warning is shown and the click is dropped. This check comes
        	// before editControlPoint, so a click that would have removed a point is also
        	// rejected.
        	if (m_SplineCtrlPoints.size() >= 50) {
        		// limit the number of control points
        	    JOptionPane.showMessageDialog(
        	            this, 
        	    		ResImg3D.MSG_TOO_MANY_CTRL_POINTS, 
        	    		ResImg3D.L_PANORAMIC_CONTOUR,
        	    		JOptionPane.WARNING_MESSAGE);
        	    return false;
        	}
        	
        	if (!e.isShiftDown()) {
        		// Order matters here. The point is inserted or removed, the list is turned to run
        		// left to right, the model and its projection are rebuilt from the list, and only
        		// then is the controller updated. With exactly two points a new curve is created;
        		// with more, the current one is changed. A single point or a curve of 5 voxels or
        		// less is never sent.
        		editControlPoint(pnt);
        		flipPanoramicCurve(m_SplineCtrlPoints);
        		updateSplineModel(true);
        		// extend the curve 
                if (m_SplineCtrlPoints.size() == 2 && // created first 3D curve
                	getCurveLen(m_SplineCtrlPoints) > SPLINE_CONTROL_POINTS_MINDIST)
                {
                	m_Controller.createNewPanoramicCurve(m_SplineCtrlPoints);
                }
                else if (m_SplineCtrlPoints.size() > 2 && // create another editing curve
                	getCurveLen(m_SplineCtrlPoints) > SPLINE_CONTROL_POINTS_MINDIST)
                {
                	updateCurrentPanoramicCurve(m_SplineCtrlPoints);
                }
                repaint();
        	} 
        	
            // Shift-clicks do not edit points; they attach the projected curve if the voxel point
            // hits it, so the following drag moves a control point.
            if (e.isShiftDown() && 
            	m_PanCurve2D != null &&
                m_PanCurve2D.contains(pnt, 1, 0)) {
                m_AttachedObject = m_PanCurve2D;
                m_Attached       = true;
                repaint();
            }
            inGear = true;
        } else {
            // Leaving drawing mode here also sets m_MouseModeChange, so the release handler
            // repeats the switch-off at the controller and suppresses the popup.
            m_MouseModeChange = true;
            setCursor(DEFAULT_CURSOR);
            m_Controller.setPanoramicDrawingMode(false);
            m_DontPop = true;
        }
        return inGear;
    }
    
    /**
     * In editing mode a right click leaves the mode. A Ctrl-click inserts or removes a control
     * point, sends the new curve to the controller and rebuilds the model. Any click that hits the
     * projection then attaches it for dragging. m_PanCurve2D is set by updateSplineModel when
     * editing starts, so it is expected to be non-null here.
     */
    public boolean handleMousePressPanoramaEditing(UserActionAdapter e, Point pnt) {
        boolean inGear = false;
        if (e.isRightDown()) {
            m_Controller.setPanoramicEditMode(false);
            m_MouseModeChange = true;
            setCursor(DEFAULT_CURSOR);
            m_DontPop = true;
            return false;
        }
        
        if (e.isControlDown()) {
        	editControlPoint(pnt);
    		flipPanoramicCurve(m_SplineCtrlPoints);
        	updateCurrentPanoramicCurve(m_SplineCtrlPoints);
        	updateSplineModel(true);
		} 
        if (m_PanCurve2D.contains(pnt, 1, 0)) {
            m_AttachedObject = m_PanCurve2D;
            m_Attached       = true;
        }
        repaint();
        return true;
    }

    /**
     * While dragging, only the 2D projection moves. The model and controller are updated from the
     * recorded movement on release.
     */
    public void handleMouseDragPanoramaEditing(UserActionAdapter e, Point pnt) {
        if (m_Attached) {
            m_Drag = true;
            m_PanCurve2D.move(pnt, true);
        }
        repaint();
    }
    
    public void handleMouseDragPanoramaDrawing(UserActionAdapter e, Point pnt) {
        if (m_Attached) {
            m_Drag = true;
            m_PanCurve2D.move(pnt, true);
        }
        repaint();
    }

    @Override
    public boolean handleMouseDrag(UserActionAdapter e) {
        boolean inGear = false;
        Point   pnt    = e.getPoint();
        pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

        if (m_CurrentActionMode == 1) {
            if (e.isRightDown()) {
                m_ShowAnnotations = false;

                // Rotation uses the change in angle between the last and the current point,
                // normalised into [−π, π]. Example: from 170° to −170° the raw delta is −340°,
                // which is below −180°, so 360° is added and the rotation is 20°.
                double startAngle = getAngle(m_LastMousePoint);
                double endAngle   = getAngle(e.getPoint());
                double delta      = endAngle - startAngle;

                while (delta > (2 * Math.PI)) delta -= (2 * Math.PI);

                while (delta < -(2 * Math.PI)) delta += (2 * Math.PI);

                if (delta > Math.PI) delta = -(2 * Math.PI) + delta;

                if (delta < -Math.PI) delta = (2 * Math.PI) + delta;

                // The rotation sign is reversed for every direction except Y. This panel's
                // direction is Z, so −delta is applied.
                if (m_Dir != CubeOrientation.DIR_Y) {
                    m_Orientation.rotate(m_Dir, -delta);
                    m_Orientation.cubeExplored();
                } else {
                    m_Orientation.rotate(m_Dir, delta);
                    m_Orientation.cubeExplored();
                }

                m_LastMousePoint = e.getPoint();
                inGear           = true;
            }   // end IF
            else if (e.isLeftDown()) {
                m_ShowAnnotations = false;

                // The pan delta is in screen pixels, with each axis flipped by m_WDir or m_HDir
                // before the orientation is translated.
                int dx = (e.getPoint().x - m_LastMousePoint.x) * m_WDir;
                int dy = (e.getPoint().y - m_LastMousePoint.y) * m_HDir;

                if ((dx != 0) || (dy != 0)) {
                    m_Orientation.translate(m_Dir, dx, dy);
                    m_Orientation.cubeExplored();
                }

                m_LastMousePoint = e.getPoint();
                inGear           = true;
            }   // end ELSE_IF
        } else if (m_CurrentActionMode == 13) {
        	if (!m_UpdateInProgress) {
        		handleMouseDragPanoramaDrawing(e, pnt);
            	inGear = true;
        	}
        } else if (m_CurrentActionMode == 14) {
        	if (!m_UpdateInProgress) {
        		handleMouseDragPanoramaEditing(e, pnt);
        		inGear = true;
        	}
        } else if (m_CurrentActionMode == 3) {
            // Dragging replaces the last point, so a length, angle or ROI segment follows the
            // pointer until it is fixed by the next press.
            m_CurrentLength.replaceLastPnt(pnt);
            repaint();
            inGear = true;
        } else if (m_CurrentActionMode == 2) {
            m_CurrentAngle.replaceLastPnt(pnt);
            repaint();
            inGear = true;
        } else if ((m_CurrentActionMode == 6) ||
                   (m_CurrentActionMode == 7)) {
            m_Current2DROI.replaceLastPnt(pnt);
            repaint();
            inGear = true;
        } else if (m_Attached && (!e.isShiftDown())) {
            m_Drag = true;
            m_AttachedObject.move(pnt);
            repaint();
            inGear = true;
        }

        return inGear;
    }
    
    /**
     * Finishes the current gesture for the active mode. It always clears m_Attached and m_Drag at
     * the end, whatever the mode.
     */
    @Override
    public void handleMouseRelease(UserActionAdapter e) {
        m_ShowAnnotations = true;

        Point pnt = e.getPoint();
        pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

        if (m_CurrentActionMode == 1) {
            // The orientation is told the cube has turned only if the drag actually changed it.
            if (m_Orientation.inExploredState()) {
                m_Orientation.cubeTurned();
            }
            setCursor(DEFAULT_CURSOR);
        } else if (m_CurrentActionMode == 14) {
        	if (!m_UpdateInProgress) {
        		handleMouseReleasePanoramaEditing(e, pnt);
        	}
        } else if (m_CurrentActionMode == 13) {
        	if (!m_UpdateInProgress) {
        		handleMouseReleasePanoramaDrawing(e, pnt);
        	}
        } else if (m_CurrentActionMode == 2) {
            if (m_CurrentAngle.done()) {
                m_Controller.storeAngle();
                m_MeasuringOn = false;
            }
        } else if ((m_CurrentActionMode == 3) && !m_PolyLength) {
            if (m_CurrentLength.getCtrlCnt() == 2) {
                m_Controller.storeLength();
                m_MeasuringOn = false;
            }
        } else if ((m_CurrentActionMode == 6) ||
                   (m_CurrentActionMode == 7)) {
            // When the ROI is complete, its statistics are calculated before it is stored, so the
            // stored ROI carries them.
            if (m_Current2DROI.done()) {
                calculate2DHUStatistics(m_Current2DROI);
                m_Controller.storeROI(m_CurrentActionMode == 6);
                m_MeasuringOn = false;
            }
        } else if ((m_CurrentActionMode != 1) && m_Attached) {
            if ((m_AttachedObject != null) && m_AttachedObject.moved()) {
                handleMouseReleaseAttachedMovement();
            }

            m_AttachedObject.setAttached(false);
            setCursor(DEFAULT_CURSOR);
            repaint();
        }

        m_Attached = false;
        m_Drag     = false;
    }

    /**
     * If a control point was attached, its drag is applied to the model: with Shift through
     * moveFlexy, otherwise through move. The control points are then read back from the model and
     * the curve is sent to the controller. Without an attached point, only the cursor is
     * refreshed.
     */
    public void handleMouseReleasePanoramaEditing(UserActionAdapter e, Point pnt) {
    	if (m_Attached) {
    		m_AttachedPoint = m_PanCurve2D.getAttachedPoint();
        	Point3d ctrlPnt = new Point3d(m_AttachedPoint.m_X, m_AttachedPoint.m_Y, m_AttachedPoint.m_Z);
        	if (m_Drag) {
                if (e.isShiftDown()) {
                	m_PanCurveModel.moveFlexy(ctrlPnt, m_AttachedPoint.getIndex(), m_PanCurve2D.getMovement());
                	int index = m_AttachedPoint.getIndex();
                	m_PanCurveModel.moveFlexy(ctrlPnt, index, m_PanCurve2D.getMovement());
                }
                else {
                	// apply movement to model
                	m_PanCurveModel.move(ctrlPnt, m_AttachedPoint.getIndex(), m_PanCurve2D.getMovement());
                }
        	}
        	
        	// updateSplineModel(false) keeps the existing model and only refreshes its projection.
        	// So the left-to-right flip affects m_SplineCtrlPoints and what the controller
        	// receives.
        	m_SplineCtrlPoints = getPanCurveModelControlPoints();
    		flipPanoramicCurve(m_SplineCtrlPoints);
        	updateSplineModel(false);
			updateCurrentPanoramicCurve(m_SplineCtrlPoints);
    		
        	m_PanCurve2D.setAttached(false);
            m_Attached = false;
            m_Drag     = false;
            handleCursorUpdatePanoramaEditing(e, true);
            repaint();
        } else {
            handleCursorUpdatePanoramaEditing(e, false);
        }
        // A right click during the press already left editing mode. The switch is repeated here
        // and the popup suppressed for this click.
        if (m_MouseModeChange) {
        	// The user may already changed the mouse mode
        	m_Controller.setPanoramicEditMode(false);
        	m_MouseModeChange = false;
        	m_DontPop = true;
        }
    }
    
    /**
     * Same sequence as the editing release, except that the drag is always applied with move. The
     * attachment itself is cleared afterwards by handleMouseRelease.
     */
    public void handleMouseReleasePanoramaDrawing(UserActionAdapter e, Point pnt) {
   		if (m_Attached) {
   			m_AttachedPoint = m_PanCurve2D.getAttachedPoint();
        	Point3d ctrlPnt = new Point3d(m_AttachedPoint.m_X, m_AttachedPoint.m_Y, m_AttachedPoint.m_Z);
        	// apply movement to model
        	m_PanCurveModel.move(ctrlPnt, m_AttachedPoint.getIndex(), m_PanCurve2D.getMovement()); 
        	
        	m_SplineCtrlPoints = getPanCurveModelControlPoints();
    		flipPanoramicCurve(m_SplineCtrlPoints);
    		updateSplineModel(false);
			updateCurrentPanoramicCurve(m_SplineCtrlPoints);
			handleCursorUpdatePanoramaDrawing(e, true);
			
   		} else {
   			handleCursorUpdatePanoramaDrawing(e, false);
   		}
   		if (m_MouseModeChange) {
   			// The user may already changed the mouse mode
   			m_Controller.setPanoramicDrawingMode(false);
   			m_MouseModeChange = false;
   			m_DontPop = true;
   		}
    }

    /**
     * In any mode other than 1: a double click on the attached object opens its dialog, and a
     * right click on an activated object whose type is not 2 changes its colour. Otherwise the
     * object under the point is activated, and if that attaches it the crosshair cursor is shown.
     */
    @Override
    public boolean handleModelessPress(UserActionAdapter e) {
        boolean inGear   = false;

        if (m_CurrentActionMode != 1) {

            // Only the offsets are removed here, not the scale; the object's contains test
            // receives m_ScaleFactor to do the rest.
            Point pnt = e.getPoint();
            pnt.x -= m_Xoffset;
            pnt.y -= m_Yoffset;


            if ((m_AttachedObject != null) && m_AttachedObject.contains(pnt, m_ScaleFactor, 0) && (e.getClickCount() > 1)) {
                m_AttachedObject.setAttached(false);
                repaint();
                openDialog();
                inGear = true;
            }   // end IF

            if (e.isRightDown() && (m_AttachedObject != null) && m_AttachedObject.activated()) {
                if (m_AttachedObject.getType() != 2) {
                    inGear = true;
                    colorChangeAction(m_Controller);
                }   // end IF
            }   // end IF
            else {
                activateObject(pnt, e.isShiftDown());

                if (m_Attached) {
                    setCursor(crossHairCursor);
                    inGear = true;
                }   // end IF
            }   // end ELSE

        }

        return inGear;
    }
    
    /**
     * Chooses the cursor in curve modes depending on whether the pointer is over an existing
     * control point. It does nothing while a controller update is running.
     */
    public void handleCursorUpdate(UserActionAdapter e) {
    	if (m_UpdateInProgress) return;
    	
    	if (m_CurrentActionMode == 14 || 
    		m_CurrentActionMode == 13) {
    		Point pnt = e.getPoint();
            pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
            pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
	        boolean bExistingPoint = containsControlPoint(pnt);
	        switch (m_CurrentActionMode) {
	        case 13:
	        	handleCursorUpdatePanoramaDrawing(e, bExistingPoint);
	        	break;
	        case 14:
	        	handleCursorUpdatePanoramaEditing(e, bExistingPoint);
	        	break;
	        default:
	        	break;
    		}
    	}
    }
    /**
     * Builds a synthetic MOUSE_MOVED event at the current pointer position with no modifiers, so
     * Shift and Ctrl read as up. Nothing happens when the pointer is outside the panel and
     * getMousePosition returns null.
     */
    public void handleCursorUpdate() {
    	if (m_UpdateInProgress) return;
    	if (m_CurrentActionMode == 14 || 
    		m_CurrentActionMode == 13) {
	        Point pnt = getMousePosition();
	        if (pnt != null) {
                MouseEvent event = new MouseEvent(this, MouseEvent.MOUSE_MOVED, System.currentTimeMillis() + 10, 0, pnt.x, pnt.y, 0, false);
                UserActionAdapter userAct = new UserActionAdapter(event);
                handleCursorUpdate(userAct);
	        }
    	}
    }
    
	/**
	 * Shift selects the crosshair and, as a side effect, attaches the curve when the pointer is
	 * over it. Without Shift, the minus pen marks a removable control point and the plain pen is
	 * shown elsewhere.
	 */
	public void handleCursorUpdatePanoramaDrawing(UserActionAdapter e, boolean bExistingPoint) {
		boolean bIsMovement = e.isShiftDown();
		boolean bIsEdit = !bIsMovement && e.isControlDown();
		Point pnt = e.getPoint();
        pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
        if (bIsMovement) {
        	if (m_PanCurve2D != null && 
                m_PanCurve2D.contains(pnt, 1, 0)) {
        		m_AttachedObject = m_PanCurve2D;
                m_Attached       = true;
                bExistingPoint = true;
            }
        	setCursor(crossHairCursor);
        }
        else 
		if (bExistingPoint && canDeletePoint()) {
			setCursor(penMinusCursor);
		}
		else {
			setCursor(penCursor);
		}
	}
    
	/**
	 * The curve always keeps at least two control points: only with three or more may one be
	 * removed.
	 */
	public boolean canDeletePoint() {
		return m_SplineCtrlPoints.size() > 2;
	}
	
	/**
	 * With Ctrl, and Shift not held, the pen cursors show whether a click would remove or add a
	 * point. Any other state shows the crosshair used for dragging.
	 */
	public void handleCursorUpdatePanoramaEditing(UserActionAdapter e, boolean bExistingPoint) {
		boolean bIsMovement = e.isShiftDown();
		boolean bIsEdit = !bIsMovement && e.isControlDown();
		if (bIsEdit) {
			if (bExistingPoint && canDeletePoint()) {
				setCursor(penMinusCursor);
			}
			else {
				setCursor(penCursor);
			}
		}
		else {
			setCursor(crossHairCursor);
		}
	}
	
	/**
	 * Converts the millimetre hit radius into voxels for the current zoom. Example: 1 mm at zoom 2
	 * with 0.25 mm pixels gives 1 / 2 / 0.25 = 2 voxels, so the radius stays the same on screen as
	 * zoom changes.
	 */
	double getMinDistThreshold() {
		return (m_PanoramaEditpointMinDist / m_ZoomFactor / m_PixelSize_mm);
	}
	
	/** Returns true if pnt lies close to one of the spline control points */
	public boolean containsControlPoint(Point pnt) {
		// A null point, a null list, or a point with x or y of 1 or less never counts as a hit.
		if (m_SplineCtrlPoints != null && 
			pnt != null && 
			pnt.x > 1 && 
			pnt.y > 1) {
			double minDist = getMinDistThreshold();
			for (Point p : m_SplineCtrlPoints) {
				if (pnt.distance(p) < minDist)
					return true;
			}
		}
		return false;
	}
	
	@Override
	public void setCursor(Cursor newCursor) {
		// While an update runs, every request becomes the wait cursor. Otherwise null requests and
		// requests for the cursor already shown are ignored.
		if (m_UpdateInProgress) {
			super.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		else if (newCursor != null && getCursor() != newCursor) {
			super.setCursor(newCursor);
		}
	}

	/**
	 * edits the control point of the pan. curve
	 * @param pnt - position of the control point to edit
	 * @return true if something changed
	 */
	public boolean editControlPointOld(Point pnt) {
		int MIN_DIST = 10;
		int minDistIndex = -1;
		LinkedList<Point> sortedByDistancePoints = new LinkedList<Point>();
		sortedByDistancePoints.addAll(m_SplineCtrlPoints);
		PanoramicFit.sortByDistance(sortedByDistancePoints, pnt);
		// the control points are sorted ascending by distance to pnt
		if (!sortedByDistancePoints.isEmpty()) {
			// pnt has a control point
			Point p = sortedByDistancePoints.getFirst();
			if (p.distance(pnt) < MIN_DIST) {
				if (m_SplineCtrlPoints.size() > 2)
					m_SplineCtrlPoints.remove(p);
				else 
					System.out.println("Can't remove point, only 2 points in the curve");
				return true;
			}
		}
		m_SplineCtrlPoints.add(pnt);
		PanoramicFit.sortByX(m_SplineCtrlPoints);
		return true;
	}
	
	/**
	 * Inserts or removes a control point at pnt, in voxel coordinates. Any point within the hit
	 * radius is removed if one can be spared, and the method returns true. Otherwise the segment
	 * nearest pnt is found and pnt is inserted into it, or appended when the list is empty or pnt
	 * lies past the end. The insertion path returns false even when a point was added.
	 */
	public boolean editControlPoint(Point pnt) {
		int minDistIndex = -1;
		double dist = Double.MAX_VALUE; double d2l = 0;
		double minDist = getMinDistThreshold();

		for (int i = 0; i < m_SplineCtrlPoints.size(); i++) {
			Point p1 = m_SplineCtrlPoints.get(i);
			// For the last point the segment collapses to the point itself, so the end of the
			// curve takes part in the nearest-segment search.
			Point p2 = (i + 1 < m_SplineCtrlPoints.size()) ? 
					m_SplineCtrlPoints.get(i + 1) : p1;
			
			// check to see if it's close to an existing point 
			// (within the minimum distance)
			d2l = PanoramicFit.Point2LineDist(p1, p2, pnt);
			// Removal is checked point by point during the scan, so the first point within the
			// radius in list order is the one removed.
			if (pnt.distance(p1) < minDist && canDeletePoint()) {
				m_SplineCtrlPoints.remove(p1);
				return true;
			}
			
			// see which line is the closest to the new point 
			// to determine which line to break
			if (d2l <= dist) 
			{
				dist = d2l;
				minDistIndex = i;
			}
		}
		
		// Decides whether pnt goes before or after the point at the nearest index by comparing its
		// distance to the segments on either side. With three points and index 1, d2 <= d1 moves
		// the insertion to index 2, between the second and third points; otherwise pnt goes in at
		// index 1.
		if ((minDistIndex > -1) && (minDistIndex < m_SplineCtrlPoints.size())) {
			// its better to add the point to a line before the point if it's 
			// nearer to the line before which btw depends on the previous & 
			// next line
			Point p2 = m_SplineCtrlPoints.get(minDistIndex);
			Point p1 = (minDistIndex > 0) ? m_SplineCtrlPoints.get(minDistIndex - 1) : p2;
			Point p3 = (minDistIndex + 1 < m_SplineCtrlPoints.size()) ? 
					m_SplineCtrlPoints.get(minDistIndex + 1) : p2;
					
			double d1 = PanoramicFit.Point2LineDist(p1, p2, pnt);
			double d2 = PanoramicFit.Point2LineDist(p2, p3, pnt);
			// At index 0 the previous segment collapses to the first point. An exact tie there
			// keeps index 0, so pnt becomes the new start of the curve.
			if ((d2 != d1 || minDistIndex > 0) && d2 <= d1) {
				minDistIndex++;
			}
		}
		
		if ((minDistIndex > -1) && (minDistIndex < m_SplineCtrlPoints.size())) {
			// break the line that's closest to the new point
			// we still have to check if the point is really close to the point
			if (m_SplineCtrlPoints.get(minDistIndex).distance(pnt) > SPLINE_CONTROL_POINTS_MINDIST) {
				LinkedList<Point> points = new LinkedList<Point>();
			
				points.addAll(m_SplineCtrlPoints.subList(0, minDistIndex));
				points.add(pnt);
				points.addAll(m_SplineCtrlPoints.subList(minDistIndex, m_SplineCtrlPoints.size()));
				// The list is replaced by a new instance, so any reference taken before this call
				// still sees the old points.
				m_SplineCtrlPoints = (LinkedList<Point>) points.clone();
			}
		}
		else {
			// add new point at the end (we still have to check 
			// if it's close to an already existing point)
			if (m_SplineCtrlPoints.isEmpty() || 
				m_SplineCtrlPoints.getLast().distance(pnt) > SPLINE_CONTROL_POINTS_MINDIST) {
				m_SplineCtrlPoints.add(pnt);
			}
		}
		return false;
	}
	
	/**
	 * With true, or when no model exists yet, a new SplineModel is built from the control points
	 * at z = 0, sized to the cube, and its coordinates are computed. In every case the axial
	 * projection is refreshed and activated, since that projection is what hit tests and drags
	 * use.
	 */
	public void updateSplineModel(boolean bCreateNewModel) {
		if (bCreateNewModel || m_PanCurveModel == null) {
			m_PanCurveModel = new SplineModel(0, 
				0.5f, Color.GREEN, m_PixelSize_mm, false, 3);
			m_PanCurveModel.setDataDimensions(m_Cube.getSizeX(), m_Cube.getSizeY(), m_Cube.getSizeZ());
			for (int i = 0; i < m_SplineCtrlPoints.size(); i++) {
				Point ctrlPnt1 = m_SplineCtrlPoints.get(i);
				m_PanCurveModel.add(new Point3d(ctrlPnt1.x, ctrlPnt1.y, 0));
			}
			m_PanCurveModel.calculateCoordinates();
		}
		m_PanCurve2D = m_PanCurveModel.getAxial2DProjection(0);
		m_PanCurve2D.setActivated(true);
	}
	
	/**
	 * Reads the model's control points back as integer points. The cast truncates, so a control
	 * point at 12.7 returns as 12.
	 */
	public LinkedList<Point> getPanCurveModelControlPoints() {
		LinkedList<Point3d> points3d = m_PanCurveModel.getCtrlPoints();
		LinkedList<Point> points = new LinkedList<Point>();
		for (int i = 0; i < points3d.size(); i++) {
			Point3d ctrlPnt = points3d.get(i);
			points.add(new Point((int)ctrlPnt.x, (int)ctrlPnt.y));
		}
		return points;
	}
    
    // ActionModeChangeListener implementation
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
    	super.actionModeChangePerformed(event);
        int id = event.getID();
        boolean on = event.on();
        m_ResetScaleCopy = true;
        m_GrayScaleCopy = null;
        
        if (id == 8) {
        	m_ShowPanContour = on;
        } else if (id == 11) {
        	m_ShowSagittal = on;
        } else if (id == 34) {
        	m_ShowAllSagittal = on;
        } else if (id == 12) {
        	m_ShowPanoramic = on;
        } else if (id == 36) {
        	m_ShowAllPanoramic = on;
        } else if (id == 72) {
            m_ShowPanoramicAutofocus = on;
        } else if (id == 73) {
            m_ShowPanoramicAutofocusLayers = on;
        } else if (id == 6) {
            // panoramic curve drawing
	         if (m_Position == 0) {
		         if (on) {
		        	 m_CurrentActionMode = 13;
		        	 m_MouseModeChange = false;
		        	 // Drawing starts with no control points and a new empty model, so the first
		        	 // clicks build the curve from scratch.
		        	 m_SplineCtrlPoints = new LinkedList<Point>();
		        	 updateSplineModel(true);
		        	 setCursor(penCursor);
		          }
		          else {
		        	  // On leaving a curve mode the previous action mode is restored.
		        	  m_CurrentActionMode = m_PreviousActionMode;
			          m_MouseModeChange = false;
		        	  setCursor(DEFAULT_CURSOR);
		          }
	      	  }
	     	 else {
		         if (on) {
		           m_CurrentActionMode = 0;
		         }
		         else {
		           m_CurrentActionMode = m_PreviousActionMode;
		         }
	     	 }
        } else if (id == 7) {
            // panoramic curve editing
            if (m_Position == 0) {
                if (on) {
                	m_CurrentActionMode = 14;
                    m_MouseModeChange = false;
                    // Editing starts from the controller's current control points, and the model
                    // is rebuilt from them.
                    m_SplineCtrlPoints = m_Controller.getPanoramicCtrlPoints();
                    updateSplineModel(true);
                    setCursor(crossHairCursor);
                }
                else {
                    m_CurrentActionMode = m_PreviousActionMode;
                    m_MouseModeChange = false;
                    // On leaving editing, the model's control points are compared with the list.
                    // Only if any point differs, or the counts differ, is the curve flipped to run
                    // left to right and sent to the controller.
                    LinkedList<Point> newPnts = new LinkedList<Point>();
                    boolean different = false;
                    LinkedList<Point3d> ctrlPnts = m_PanCurveModel.getCtrlPoints();
                    for (int i = 0; i < ctrlPnts.size(); i++) {
                    	Point3d ctrlPnt = ctrlPnts.get(i);
                    	Point pnt = new Point((int)ctrlPnt.x, (int)ctrlPnt.y);
                    	newPnts.add(pnt);
                    	if (!pnt.equals(m_SplineCtrlPoints.get(i))) {
                    		different = true;
                    	}
                    }
                    // update the modified curve!
                    if (different || ctrlPnts.size() != m_SplineCtrlPoints.size()) {
                    	flipPanoramicCurve(newPnts);
                    	updateCurrentPanoramicCurve(newPnts);
                    }
                }
            }
            else {
                if (on) {
                    m_CurrentActionMode = 0;
                }
                else {
                    m_CurrentActionMode = m_PreviousActionMode;
                }
            }
        } else if ((id == 27) || 
        		   (id == 32)) {
            // Ids 27 and 32 push the current work to the controller: in drawing mode the points
            // become a new curve, and in editing mode changed model points replace the current
            // curve.
            if (m_Position == 0) {
                if (m_CurrentActionMode == 13) {
                    	m_MouseModeChange = false;
                    	m_Controller.createNewPanoramicCurve(m_SplineCtrlPoints);
                }
                else
                if (m_CurrentActionMode == 14) {
                	m_MouseModeChange = false;
                	LinkedList<Point> newPnts = new LinkedList<Point>();
                    boolean different = false;
                    LinkedList<Point3d> ctrlPnts = m_PanCurveModel.getCtrlPoints();
                    for (int i = 0; i < ctrlPnts.size(); i++) {
                    	Point3d ctrlPnt = ctrlPnts.get(i);
                    	Point pnt = new Point((int)ctrlPnt.x, (int)ctrlPnt.y);
                    	newPnts.add(pnt);
                    	if (!pnt.equals(m_SplineCtrlPoints.get(i))) {
                    		different = true;
                    	}
                    }
                    if (different || ctrlPnts.size() != m_SplineCtrlPoints.size()) {
                    	updateCurrentPanoramicCurve(newPnts);
                    }
                }
            }
        }
        // Runs for every action event; it returns early unless slices are being generated.
        handlePanoramicKeyEvent(event);
        repaint();
    }
        
    /**
     * Updates the curve-mode cursor when a modifier key is pressed (id 74) or released (id 75).
     * The mouse position is converted to voxels first; when the pointer is outside, the position
     * is null and no control point is considered hit.
     */
    public void handlePanoramicKeyEvent(ActionModeChangeEvent event) {
    	int id = event.getID();
    	if (!m_GenerationState) {
    		return;
    	}
        // 74: key pressed, 75: key released
	    if (id == 74 ||
		    id == 75) {
		    int key = event.getValue();
		    Point pnt = getMousePosition();
		    if (pnt != null) {
		    	pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
		        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
		    }
		    boolean bOnControlPoint = containsControlPoint(pnt);
		    if (id == 74) {
		    	// Editing: pressing Ctrl shows a pen, with the minus variant over a control point.
		    	// Pressing any other key shows the crosshair.
		    	if (m_CurrentActionMode == 14) {
		    		if (key == KeyEvent.VK_CONTROL) {
		    			if (bOnControlPoint) {
		    				setCursor(penMinusCursor);
		    			}
		    			else {
		    				setCursor(penCursor);
		    			}
		    		} 
		    		else {
		    			setCursor(crossHairCursor);
		    		}
		    	} 
			    else if (m_CurrentActionMode == 13) {
			    	if (key == KeyEvent.VK_SHIFT) {
			    		setCursor(crossHairCursor);
			    	} else {
			    		setCursor(penCursor);
			    	}
			    }
	    	} 
		    else
		    if (id == 75) {
		    	// On release, editing mode falls back to the crosshair, and drawing mode to the
		    	// plain or minus pen depending on the pointer position.
		    	if (m_CurrentActionMode == 14) {
		    		setCursor(crossHairCursor);
		    	} 
		    	else if (m_CurrentActionMode == 13) {
		    		if (bOnControlPoint) {
			            setCursor(penMinusCursor);
		    		}
		            else {
		            	setCursor(penCursor);
		            }
		    	}
		    }
	    }
    }
    
    /**
     * The curve is reversed in place whenever its first point has a larger x than its last.
     * Example: x values 30, 20, 10 become 10, 20, 30. The array copy lets the loop read the old
     * order while it overwrites the list.
     */
    public void flipPanoramicCurve(LinkedList<Point> ctrlPnts) {
		int last = ctrlPnts.size()-1;
		// we assume a translated voxel cube with its 
		// x dimension from left to right
		// we want the panoramic curve to start from 
		// left to the right thats why we check to
		// flip the curve if necessary
		if (ctrlPnts.get(0).getX() > ctrlPnts.get(last).getX()) {
		    System.out.println("Flipping panoramic curve");
			Object[] ctrlArray = ctrlPnts.toArray();
			for (int i = 0; i < ctrlArray.length; i++) {
				ctrlPnts.set(i, (Point)ctrlArray[last-i]);
			}
		}
	}

	/**
	 * Length of the straight-line control polygon, not of the spline. Example: (0,0), (3,4),
	 * (3,10) gives 5 + 6 = 11. With fewer than two points it returns 0.
	 */
	public double getCurveLen(LinkedList<Point> ctrlPnts) {
		if (ctrlPnts.size() < 2) return 0;
		double len = 0;
		Point pp = ctrlPnts.get(0);
		for (int i = 1; i < ctrlPnts.size(); i++) {
			Point p = ctrlPnts.get(i);
			len += pp.distance(p);
			pp = p;
		}
		return len;
	}
	
    /**
     * Sends the points to the controller only when the control polygon is longer than 5 voxels.
     * When autofocus is on, the call is bracketed with m_UpdateInProgress and a wait cursor, and
     * the previous cursor is put back afterwards. super.setCursor bypasses this class's override
     * so the cursor is set directly.
     */
    public void updateCurrentPanoramicCurve(LinkedList<Point> ctrlPnts) {
    	if (getCurveLen(ctrlPnts) > SPLINE_CONTROL_POINTS_MINDIST) {
	    	Cursor cursor = super.getCursor();
	    	boolean setInProgress = m_Controller.getPanoramicAutofocus();
	        if (setInProgress) { 
	        	m_UpdateInProgress = true;
	        	super.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	        }
	        m_Controller.editCurrentPanoramicCurve(ctrlPnts);
	        if (setInProgress) {
	        	m_UpdateInProgress = false;
	        	super.setCursor(cursor);
	        }
    	}
    }
    
    /**
     * Fetches or clears the autofocus layers and plane, then recomputes what lies on this slice.
     * Callers must have set m_Slice and m_Min first.
     */
    public void updatePanoramicAutofocus() {
        if (m_Controller.getPanoramicAutofocus())
        {
            m_PanAutofocusLayers = m_Controller.getPanoramicAutofocusSlices();
            m_PanAutofocusPlane = m_Controller.getPanoramicAutofocusCurve();
        }
        else
        {
            m_PanAutofocusLayers = null;
            m_PanAutofocusPlane = null;
        }
        calcPanIntersections3D();
        repaint();
    }


    // SliceChangeListener implementation
    public void sliceChangePerformed(SliceChangeEvent event) {
    	int id = event.getID();
    	boolean changeOn = event.getChangeState();
    	// A full reload runs only when generation is active and an earlier change was deferred.
    	if (id == 38) {
            if (m_GenerationState && m_SliceGenerationNeeded) {
            	generate((SliceControllerPan)event.getSource(), true);
            }
        }
    	else if (id == 40) {
            if (m_GenerationState) {
            	updatePanoramicAutofocus();
            }
            else
                m_SliceGenerationNeeded = true;
        }
	    else if ((id == 5) || 
	    		 (id == 0) || 
	    		 (id == 16) || 
	    		 (id == 6)) {
	    	if (m_GenerationState) {
	    	    SliceControllerPan sc = (SliceControllerPan)event.getSource();
	        	m_PanContourPnts      = sc.getContourPoints();
	        	m_FocusVec3Spline      = sc.getCurrentVec3Spline();
	            m_SecondaryVec3Splines = sc.getSecondaryVec3Splines(m_ModuleKey.replace("A", "P"));
	        	m_CurrentPanoramic    = sc.getCurrentPanoramic();
	        	m_PanoramicDistance   = (sc.getPanoramicDistance() / m_PixelSize_mm);
	        	setSlice(sc.getCurrentAxial() + (m_Position * (int) ((sc.getAxialDistance() / m_PixelSize_mm) + 0.5)));
	        	if (m_ShowPanoramicAutofocusLayers &&
	        	    sc.getPanoramicAutofocus()) {
	                if (changeOn) {
	                    m_PanAutofocusLayers = m_Controller.getVec3Spline3D();
	                    calcPanIntersections3D();
	                }
	                else {
	                    updatePanoramicAutofocus();
	                }
	        	}
	        	repaint();
	    	} else {
	          m_SliceGenerationNeeded = true;
	      	}
	    } else if (id == 2) {
	        // A cached view is dropped. While changeOn is set, only the panel at position 0
	        // follows; the others catch up when changeOn turns false, and then regenerate with
	        // true.
	        m_LastView = null;

	        if (m_Position == 0 || !changeOn) {
	            SliceControllerPan sc = (SliceControllerPan)event.getSource();

	            if (m_GenerationState) {
	                m_FocusSlice = sc.getCurrentAxial();
	                m_Thickness  = sc.getThickness(m_ModuleKey);
	                m_Distance   = (sc.getAxialDistance() / m_PixelSize_mm);
	                setSlice(sc.getCurrentAxial() + (m_Position * (int) (m_Distance + 0.5)));
	                updatePanoramicAutofocus();
	                regenerate(!changeOn);
	            } else {
	                m_SliceGenerationNeeded = true;
	            }
	        }
	    } else if (id == 17) {
	        SliceControllerPan sc = (SliceControllerPan)event.getSource();

	        if (m_GenerationState) {
	            m_FocusSlice = sc.getCurrentAxial();
	            m_Min        = sc.getDataRangeMin();
	            m_Max        = sc.getDataRangeMax();
	            m_Distance   = (sc.getAxialDistance() / m_PixelSize_mm);
	            setSlice(sc.getCurrentAxial() + (m_Position * (int) (m_Distance + 0.5)));
	            regenerate(!changeOn);
	            updatePanoramicAutofocus();
	        } else {
	            m_SliceGenerationNeeded = true;
	        }
	    } else if (id == 3) {
	        if (m_GenerationState) {
	            SliceControllerPan sc = (SliceControllerPan)event.getSource();
	            m_SagittalSlice    = sc.getCurrentSagittal();
	            m_SagittalDistance = (sc.getSagittalDistance() / m_PixelSize_mm);
	            repaint();
	        } else {
	            m_SliceGenerationNeeded = true;
	        }
	    } else if (id == 15) {
	        m_ResetScaleCopy = true;
	        m_GrayScaleCopy = null;

	        if (m_GenerationState) {
	            SliceControllerPan sc = (SliceControllerPan)event.getSource();
	            m_SagittalDistance = (sc.getSagittalDistance() / m_PixelSize_mm);
	            repaint();
	        } else {
	            m_SliceGenerationNeeded = true;
	        }
	    } else if (id == 18) {
	      // Marks data as present and resets size and centre slice before reloading everything.
	      // setSlice below then replaces the centre slice with the controller's.
	      m_DataAvailable = true;
	      setDefaultSize();

	      if (m_GenerationState) {
	    	  SliceControllerPan sc = (SliceControllerPan)event.getSource();
	          m_PixelSize_mm       = sc.getPixelSize();
	          m_PanContourPnts      = sc.getContourPoints();
	          m_CurrentPanoramic   = sc.getCurrentPanoramic();
	          m_PanoramicDistance  = (sc.getPanoramicDistance() / m_PixelSize_mm);
	          m_FocusVec3Spline      = sc.getCurrentVec3Spline();
	          m_SecondaryVec3Splines = sc.getSecondaryVec3Splines(m_ModuleKey.replace("A", "P"));
	          m_FocusSlice         = sc.getCurrentAxial();
	          m_Distance           = (sc.getAxialDistance() / m_PixelSize_mm);
	          setSlice(sc.getCurrentAxial() + (m_Position * (int) (m_Distance + 0.5)));
	          m_SagittalSlice      = sc.getCurrentSagittal();
	          m_SagittalDistance   = (sc.getSagittalDistance() / m_PixelSize_mm);
	          m_Thickness          = sc.getThickness(m_ModuleKey);
	          updatePanoramicAutofocus();
	          regenerate(true);

	       } else {
	    	   m_SliceGenerationNeeded = true;
	       }
	    } else if (id == 12) {
	        SliceControllerPan sc = (SliceControllerPan)event.getSource();
	        m_Thickness = sc.getThickness(m_ModuleKey);
	        if (m_GenerationState) {
	            regenerate(true);
	        }
	        else {
	            m_SliceGenerationNeeded = true;
	        }
	    } else if (id == 7) {
	        SliceControllerPan sc = (SliceControllerPan) event.getSource();

	        // Only events whose key matches this module change its thickness and view options.
	        if (m_ModuleKey.equals(event.getKey())) {
	            m_Thickness =  sc.getAxialThickness(m_ModuleKey);
	            setSliceViewOptions(event);

	            if (m_GenerationState)
	                regenerate(true);
	            else
	                m_SliceGenerationNeeded = true;
	        }

	    } else if (id == 21) {
	        if (m_GenerationState)
	            regenerate(true);
	        else
	            m_SliceGenerationNeeded = true;

	    } else if (id == 19) {
	        if (m_GenerationState)
	            regenerate(true);
	        else
	            m_SliceGenerationNeeded = true;

	    } else if (id == 22) {
	        // Annotations are cleared only on the panel under the mouse or on the panel at
	        // position 0.
	        if (m_MouseOn || (m_Position == 0)) {
	            m_Lengths   = new Vector<Length2D>();
	            m_Angles    = new Vector<Angle2D>();
	            m_Texts     = new Vector<Text2D>();
	            m_I2d       = null;
	            m_N2d       = null;

	            if (m_GenerationState)
	                regenerate(false);
	            else
	                m_SliceGenerationNeeded = true;
	        }
	    } else if (id == 20) {
	        // Generation stops, and both spline references are dropped so paintPanoramas returns
	        // early until new data arrives.
	        resetImage();
	        m_GenerationState = false;
	        m_SecondaryVec3Splines = null;
	        m_FocusVec3Spline = null;
	    } else if (id == 27) {
	        SliceControllerPan sc = (SliceControllerPan)event.getSource();
	        // Axis signs go back to 1 and the default size is restored, with the slice recentred.
	        m_WDir = 1;
	        m_HDir = 1;
	        setDefaultSize();

	        if (m_GenerationState) {
	            m_SagittalSlice    = sc.getCurrentSagittal();
	            m_SagittalDistance = (sc.getSagittalDistance() / m_PixelSize_mm);
	            regenerate(true);
	        } else {
	            m_SliceGenerationNeeded = true;
	        }
	    } else if (id == 28) {
	        m_ResetScaleCopy = true;
	        m_GrayScaleCopy = null;

	        // A regenerate is needed only when setScale reports a new factor; otherwise a repaint
	        // is enough.
	        if (setScale()) {
	            if (m_GenerationState)
	                regenerate(true);
	            else
	                m_SliceGenerationNeeded = true;
	        } else if (m_GenerationState)
	        	repaint();
	    } else if (id == 29) {
	        m_ResetScaleCopy = true;
	        m_GrayScaleCopy = null;
	        SliceControllerPan sc = (SliceControllerPan)event.getSource();
	        String moduleKey = event.getKey();

	        // Grid changes are routed by key. This module's own key moves its slice and scale. The
	        // matching panoramic key, with "A" replaced by "P", updates the panoramic count, focus
	        // and secondary splines. The "PS" key updates the sagittal count and focus.
	        if (m_ModuleKey.equals(moduleKey)) {
	            if (m_GenerationState) {
	                SliceController.Grid g = sc.getPanelGrid(moduleKey);
	                m_Focus              = g.getFocus();
	                m_VisibleCnt       = g.getPanelCnt();
	                m_FocusSlice         = sc.getCurrentAxial();
	                setSlice(sc.getCurrentAxial() + (m_Position * (int)((sc.getAxialDistance() / m_PixelSize_mm) + 0.5)));
	                setScale();
	                regenerate(true);
	            } else {
	                m_SliceGenerationNeeded = true;
	            }
	        } else if (moduleKey.equals(m_ModuleKey.replace("A", "P"))) {
	            // m_ModuleKey = "A"...PanoramicSlice , moduleKey = "P"..PanoramicSlice
	            SliceController.Grid g = sc.getPanelGrid(moduleKey);
	            m_VisiblePanoramicCnt = g.getPanelCnt();
	            m_FocusPanoramic = g.getFocus();
	            m_SecondaryVec3Splines = sc.getSecondaryVec3Splines(m_ModuleKey.replace("A", "P")); // updt the m_SecondaryVec3Splines
	            if (m_GenerationState) {
	            	repaint();
	            }
	        } else if (moduleKey.equals("PS")) {
	            SliceController.Grid g = sc.getPanelGrid(moduleKey);
	            m_VisibleSagittalCnt = g.getPanelCnt();
	            m_FocusSagittal = g.getFocus();
	            if (m_GenerationState) {
	            	repaint();
	            }
	        }
	    } else if (id == 13) {
	        SliceControllerPan sc = (SliceControllerPan)event.getSource();
	        // Immediate changes are deferred through m_SliceGenerationNeeded; only a non-immediate
	        // change moves the slice and regenerates.
	        boolean immediate   = event.getChangeState();
	        m_LastView           = null;

	        if (m_GenerationState && !immediate) {
	            m_FocusSlice = sc.getCurrentAxial();
	            m_Distance   = (sc.getAxialDistance() / m_PixelSize_mm);
	            setSlice(sc.getCurrentAxial() + (m_Position * (int) (m_Distance + 0.5)));
	            regenerate(true);
	        } else {
	            m_SliceGenerationNeeded = true;
	        }
	    } else if (id == 37) {
	        if (m_GenerationState) {
	            SliceControllerPan sc = (SliceControllerPan)event.getSource();
                boolean paint = false;
	        	// Highlights are tracked only when more than one panoramic or sagittal is visible,
	        	// and a repaint is issued only if either was updated.
	        	if (m_VisiblePanoramicCnt > 1) {
	        	    m_HighlightedPanorama = sc.getHighlitedPanorama();
	        	    paint = true;
	        	}
                
                if (m_VisibleSagittalCnt > 1) {
                    m_HighlightedSagittal = sc.getHighlitedSagittal();
                    paint = true;
                }
	            if (paint) {
	            	repaint();
	            }
	        }
	    }
        else
        if (id == 42 &&
        	m_GenerationState &&
        	isEventForMe(event)) {

            // debugPanel has an empty body here, so this call does nothing.
            debugPanel(" SLICE_SUB_CHANGE ");
            setSliceViewOptions(event);
            if (m_GenerationState) {
                // changeOn selects regenerate(false), and its end selects regenerate(true).
                if (changeOn)
                    regenerate(false);
                else
                    regenerate(true);
            } else
                m_SliceGenerationNeeded = true;
        }
}

@Override
public BufferedImage scaleImage(BufferedImage bi, boolean interpolate, boolean crop) {
	if ((m_ScaleFactor > 0)) {
	      BufferedImage buff = bi;
	      
	      if (((m_Xoffset < 0) || (m_Yoffset < 0)) && crop) {
	          int xoff = (int) ((Math.abs(m_Xoffset) - BORDER) / m_ScaleFactor);
	          int yoff = (int) ((Math.abs(m_Yoffset) - BORDER) / m_ScaleFactor);

	          // Only an axis with a negative offset is cropped; the other keeps its full extent.
	          if (m_Xoffset >= 0)
	              xoff = 0;

	          if (m_Yoffset >= 0)
	              yoff = 0;

	          buff = bi.getSubimage(xoff, yoff, bi.getWidth() - (2 * xoff), bi.getHeight() - (2 * yoff));
	      }

	      return ImageTools.scaleImage(buff, m_ScaleFactor, (interpolate ? 2 : 1));
	}
	else
		return bi;
}

 
    @Override
    public void setLayerAdjMode() {
        for (MouseWheelListener lsn : getMouseWheelListeners()) {
            removeMouseWheelListener(lsn);
        }

        if (m_LayerMouseWheelListener == null) {
            m_LayerMouseWheelListener = new MouseWheelListener() {
                public void mouseWheelMoved(MouseWheelEvent mwe) {
                    if (mwe.getWheelRotation() > 0) {
                        int slice = (int) (m_FocusSlice - 4);
                        if (slice >= 0)
                            m_Controller.setAxialSlice(slice, false);
                    } else {
                        int slice = (int) (m_FocusSlice + 4);
                        if (slice < m_Depth)
                            m_Controller.setAxialSlice(slice, false);
                    }
                }
            };
        }

        m_MouseWheelListener = m_LayerMouseWheelListener;
        addMouseWheelListener(m_MouseWheelListener);
    }

@Override
protected void generateScaleCopy() {
	  Graphics2D sg2 = null;
	  int width  = getWidth();
	  int height = getHeight();

	  if ((m_ScaleCopy != null) && (m_ScaleCopy.getWidth() == width)
	      && (m_ScaleCopy.getHeight() == height)) {
	      sg2 = m_ScaleCopy.createGraphics();
	      sg2.setColor(Color.BLACK);
	      sg2.fillRect(0, 0, getWidth(), getHeight());
	  } else
	      m_ScaleCopy = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

	  if (sg2 == null)
	      sg2 = m_ScaleCopy.createGraphics();

	  m_ResetScaleCopy = false;

	  // A negative offset on an axis places the image at BORDER on that axis instead of shifting
	  // it off the panel.
	  if ((m_Xoffset >= 0) && (m_Yoffset >= 0))
	      sg2.drawImage(m_Image, BORDER + m_Xoffset, BORDER + m_Yoffset, m_Image.getWidth(),
	                    m_Image.getHeight(), null);
	  else if ((m_Yoffset < 0) && (m_Xoffset > 0))
	      sg2.drawImage(m_Image, BORDER + m_Xoffset, BORDER, m_Image.getWidth(),
	                    m_Image.getHeight(), null);
	  else if ((m_Yoffset > 0) && (m_Xoffset < 0))
	      sg2.drawImage(m_Image, BORDER, BORDER + m_Yoffset, m_Image.getWidth(),
	                    m_Image.getHeight(), null);
	  else
	      sg2.drawImage(m_Image, BORDER, BORDER, m_Image.getWidth(), m_Image.getHeight(), null);

	  paintScale(sg2, m_ScaleFactor, false, true);
	  sg2.dispose();
	}

    /** Paint the slice image. */
    @Override
    public void paint(Graphics g) {
        // Fills black and draws nothing more unless an image exists, data is available and
        // generation is on. Otherwise it draws the cached scaled copy, inverted for quick shot,
        // and then either the drawing preview, the normal overlays, or the projected curve in
        // editing and drawing modes.
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());

        g2.setColor(Color.BLACK);
        g2.fillRect(0, 0, getWidth(), getHeight());

        if (m_Image != null && m_DataAvailable && m_GenerationState) {
	          if ((m_ScaleCopy == null) || m_ResetScaleCopy) { // regenerate copy
	              generateScaleCopy();
	          }
	
	          // Quick shot inverse test
	          g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy, 0, 0, null);
	
	          // Preview used in drawing mode when no projection exists. The control points are
	          // packed as x, y, 0 triples, sampled as a Catmull-Rom spline with 400 as the
	          // sampling argument, and each sample is drawn as a single screen pixel.
	          if (m_CurrentActionMode == 13 &&
	        	  m_PanCurve2D == null) {
	            g.setColor(Color.GREEN);
	            g2.setStroke(new BasicStroke(2));
	            if (m_SplineCtrlPoints.size() > 1) {
	            	double[] ctrlPnts = new double[m_SplineCtrlPoints.size()*3];
	            	for (int i = 0; i < m_SplineCtrlPoints.size(); i++) {
	            		Point pnt = m_SplineCtrlPoints.get(i);
	            		ctrlPnts[i*3] = pnt.x;
	            		ctrlPnts[i*3 + 1] = pnt.y;
	            	}
		            splineCatmullPoints = SplineFactory.createCatmullRom(ctrlPnts, 200 * 2);
		            for (int i = 0; i < splineCatmullPoints.length; i += 3) {
		            	double x = (int)(splineCatmullPoints[i] * m_ScaleFactor + 0.5) + m_Xoffset;
		            	double y = (int)(splineCatmullPoints[i+1] * m_ScaleFactor + 0.5) + m_Yoffset;
		            	g2.drawLine((int)x, (int)y, (int)x, (int)y);
		            }
	            }
	            for (int i = 0; i < m_SplineCtrlPoints.size(); i++) {
	        		Point pnt = m_SplineCtrlPoints.get(i);
	                // Each control point is marked by an 8-pixel circle whose corner is placed 3
	                // pixels up and left of the scaled point.
	                int x = (int)(pnt.x * m_ScaleFactor + 0.5 - 3) + m_Xoffset;
	                int y = (int)(pnt.y * m_ScaleFactor + 0.5 - 3) + m_Yoffset;
	                g.setColor(Color.BLACK);
	                g.drawOval(x, y, 8, 8);
	                g.setColor(Color.WHITE);
	                g.fillOval(x, y, 8, 8);
	            }
	          }
	          else
	          if (m_CurrentActionMode != 14 &&
	        	  m_CurrentActionMode != 13)
	          {
	        	  paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
	              paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
	              
	              // show the scale numbers
	              if (m_ShowNumbers)
	                  CubeOrientation.paintScaleText(g, m_ScaleFactor, 10, 17);
	
	              paintOrientationLabels(g2, getWidth(), getHeight(), 0, 1, 1);
	          }
	          else
	          {
	        	// In curve modes the projection is drawn onto a transparent data-sized image,
	        	// scaled without cropping, and placed at the image offsets so it lines up with the
	        	// slice underneath.
	        	BufferedImage bi = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB);
	  	  		bi = scaleImage(bi, true, false);
	        	  
	        	if (m_PanCurve2D != null) {
	        	      m_PanCurve2D.drawOnImage(bi, m_Drag, false, true, m_ScaleFactor);
	        	}
	        	else {
	        		System.out.println(" m_PanCurve2D.drawOnImage - is null");
	        	}
	        	  
	  	  		// the curve image is already scaled, draw it at the image offset
	        	g2.drawImage(bi, m_Xoffset, m_Yoffset, 
		  				  bi.getWidth(), 
		  				  bi.getHeight(), 
		  				  null);
	          }
	            
	        super.paint(g);
	        
        }
    }

    /**
     * Left empty so that Swing's component painting adds nothing; everything comes from paint.
     */
    @Override
    public void paintComponent(Graphics g) {}

    //
    // Called in generateScaleCopy()
    @Override
    public void paintScale(Graphics2D g, double scale, boolean print, boolean color) {
        // Nothing is drawn while the view is cleared or rulers are off. Printing draws a frame
        // around the cube's x-y extent instead of the panel border.
        if (m_ClearView || !m_ShowRulers) {
        } else {
            if (color)
                g.setColor(getColor());
            else
                g.setColor(Color.WHITE);

            int x1;
            int x2;
            int y1;
            int y2;

            if (print) {
                int height = m_Cube.getSizeY();
                int width  = m_Cube.getSizeX();

                y1 = 0;
                y2 = height - 1;
                x1 = 0;
                x2 = width - 1;
                g.drawLine(x1, y1, x1, y2);
                g.drawLine(x1, y1, x2, y1);
                g.drawLine(x2, y1, x2, y2);
                g.drawLine(x1, y2, x2, y2);
            } else {
                int height = getHeight();
                int width  = getWidth();

                y1 = BORDER;
                y2 = height - BORDER;
                x1 = BORDER;
                x2 = width - BORDER;
            }

            double mmUnit    = -1;

            // mmUnit is screen pixels per millimetre. Example: scale 2 with 0.25 mm pixels gives
            // 8.
            if (m_PixelSize_mm > 0.000001)
                mmUnit = scale * (1 / m_PixelSize_mm);

            if ((mmUnit > 0) && (m_Image != null)) {
                int w = m_Image.getWidth();
                int h = m_Image.getHeight();

                if (m_Xoffset < 0) {
                    // When the image is cropped, the ruler starts at the millimetre hidden past
                    // the left edge. The first tick is moved by the pixel part of that value.
                    double xv        = (((-1) * (m_Xoffset)) / mmUnit);
                    int    xValPos   = (int) (xv + 0.5);
                    int    firstTick = (int) ((xValPos - xv) * mmUnit);
                    paintScaleX(g, xValPos, firstTick, getHeight() - (2 * BORDER), w, 1.0, color, mmUnit, print);
                } else {
                    paintScaleX(g, 0, m_Xoffset, getHeight() - (2 * BORDER), w, 1.0, color, mmUnit, false);
                }

                // The vertical ruler starts from the slice height in millimetres. Example: 250 ×
                // 0.25 = 62.5. With a y offset of −16 and 8 pixels per mm, yv becomes 60.5, the
                // first label is 61, and the first tick is (int)(−0.5 × 8) = −4.
                double yv = (m_Height * m_PixelSize_mm);

                if (m_Yoffset < 0) {
                    yv      += (m_Yoffset / mmUnit);

                    int yValPos   = (int) (yv + 0.5);
                    int firstTick = (int) ((yv - yValPos) * mmUnit);
                    paintScaleY(g, yValPos, BORDER, firstTick, getHeight() - (2 * BORDER), 1.0, color, mmUnit, print);
                } else {
                    int yValPos   = (int) (yv + 0.5);
                    paintScaleY(g, yValPos, BORDER, m_Yoffset, h, 1.0, color, mmUnit, false);
                }
            }
        }
    }
    
    /** Paint color sagittal slices. */
    protected void paintSagittals(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorPaint) {
        // Draws the focused sagittal position and its neighbours as vertical lines, or as end
        // ticks when lines are hidden. Nothing is drawn during a full-range print. Example:
        // sagittal 200, spacing 10.4 rounded to 10, focus 2, 5 visible. That gives lines at 190
        // and 180 before, 210 and 220 after, labelled 2, 1, 4 and 5 around the focused 3.
        if (m_FullRangePrint) {
            return;
        }

        int prevX = -1;
        Color color;
        Color labelColor;
        if (colorPaint) {
        	color = CubeOrientation.SAGITTAL;
            labelColor = CubeOrientation.SAGITTAL;
        }
        else {
        	color = Color.WHITE;
            labelColor = Color.DARK_GRAY;
        }

        g.setStroke(new BasicStroke(1)); 
        if (m_HighlightedSagittal == m_FocusSagittal)
         	g.setColor(Color.WHITE);
        else
        	g.setColor(color);
        // Ticks are 30 pixels on screen; in print they are 1/16 of the scaled image height,
        // rounded.
        int tickLen = 30;
        int y1, y2;
        if (print) 
        {
        	y1 = yOffset;
        	y2 = (int)(m_Height * scale) + yOffset;                
            tickLen = (int)(m_Height * scale / 16. + 0.5);
        }
        else 
        {
        	y1 = 2;
        	y2 = getHeight() - 2;
        }
        int x2, x1 = x2 = (int)(m_SagittalSlice * scale) + xOffset;
        
        if (m_ShowSagittal) { // paint the line
        	g.drawLine(x1, y1, x2, y2);
        }
        else { // paint the ticks
        	g.drawLine(x1, y1, x2, y1 + tickLen);
        	g.drawLine(x1, y2 - tickLen, x2, y2);
        }

        if (m_ShowNumbers && m_VisibleSagittalCnt > 1) {
            if (paintSagittalLabel(g, m_FocusSagittal + 1, x1, y1, prevX, labelColor)) 
                prevX = x1 + 4;
        }

        // Secondary sagittals.
        if (colorPaint) {
        	// With colour printing the secondary lines keep the primary sagittal colour; only on
        	// screen do they switch to the secondary one.
        	if (!print)
        		color = CubeOrientation.SECONDARY_SAGITTAL;
        }
        else {
        	color = Color.LIGHT_GRAY;
        }
        
        for (int i = 1; i < m_FocusSagittal + 1; i++) {
            int slice;

            slice = m_SagittalSlice - i * (int) (m_SagittalDistance + 0.5);
            // Slice 0 is excluded on this side; the lines after the focus check only the upper
            // bound.
            if (slice > 0 && slice < m_Cube.getSizeX()) {
            	if (m_HighlightedSagittal == m_FocusSagittal - i)
                 	g.setColor(Color.WHITE);
                else
                	g.setColor(color);
                x1 = x2 = (int)(slice * scale) + xOffset; // calc the x in the draw coo sys.
                if (m_ShowAllSagittal && m_ShowSagittal) {
                	g.drawLine(x1, y1, x2, y2);
                }
                else {
	            	g.drawLine(x1, y1, x2, y1 + tickLen);
	            	g.drawLine(x1, y2 - tickLen, x2, y2);
                }
                if (m_ShowNumbers)
                    if (paintSagittalLabel(g, m_FocusSagittal - i + 1, x1, y1, prevX, labelColor)) 
                        prevX = x1 + 4;
            }
        }
        // The loop runs while i is below the number of panels after the focus, so the focused
        // panel itself is not counted again.
        int nextCnt = m_VisibleSagittalCnt - m_FocusSagittal;
        for (int i = 1; i < nextCnt; i++) {
            int slice;

            slice = m_SagittalSlice + (i * (int) (m_SagittalDistance + 0.5));

            if (slice < m_Cube.getSizeX()) {
            	if (m_HighlightedSagittal == m_FocusSagittal + i)
                 	g.setColor(Color.WHITE);
                else
                	g.setColor(color);
                x1 = x2 = (int)(slice * scale) + xOffset; // calc the x in the draw coo sys.
                if (m_ShowAllSagittal && m_ShowSagittal) {
                	g.drawLine(x1, y1, x2, y2);
                }
                else {
	            	g.drawLine(x1, y1, x2, y1 + tickLen);
	            	g.drawLine(x1, y2 - tickLen, x2, y2);
                }
                if (m_ShowNumbers)
                    if (paintSagittalLabel(g, m_FocusSagittal + i + 1, x1, y1, prevX, labelColor)) 
                        prevX = x1 + 4;
            }
        }
    }
    
    /**
     * A label is drawn unless it would fall within 9 pixels of the previous one; the caller stores
     * x + 4 as the new previous position. Example: after a label at 100 the stored value is 104,
     * so a line at 110 (distance 6) gets no label and one at 115 (distance 11) does.
     */
    private boolean paintSagittalLabel(Graphics2D g, int cross, int x, int y, int prevX, Color color) {
        boolean paint = false;
        String  str = "" + cross;

        if (prevX < 0) {
            paint = true;
        } else {
            int dist = Math.abs(prevX - x);

            if (dist > 9)
                paint = true;
        }

        if (paint) {
        	CubeOrientation.paintOrdinalText(g, str, x - 3, y + 15, color);
        }
        return paint;
    }
    
    /** Paint color coded panoramics. */
    protected void paintPanoramas(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg) {
        if ((m_FocusVec3Spline == null) || m_FullRangePrint) {
            return;
        }
     
        Color color;
        Color labelColor;
        
        if (!colorImg) {
        	color = Color.WHITE;
            labelColor = Color.DARK_GRAY;
        }
        else {
        	color = CubeOrientation.PANORAMA;
            labelColor = CubeOrientation.PANORAMA;
        }
        
        // paint the current panoramic
	    if (m_ShowPanoramic && !m_FullRangePrint) {
	        g.setStroke(new BasicStroke(1));
	        if (m_HighlightedPanorama == m_FocusPanoramic)
	         	g.setColor(Color.WHITE);
            else
            	g.setColor(color);
	        GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
	
	        if ((m_FocusVec3Spline != null) && (!m_FocusVec3Spline.isEmpty())) {
	            // The path starts at the first point and is then extended through every point; the
	            // label goes at the last point reached.
	            Vec3[] first = m_FocusVec3Spline.get(0);   // get first element from vector
	            float x = 0, y = 0, prevX = -1, prevY = -1;
	            gp.moveTo((float)(first[0].x * scale + xOffset),
	                      (float)(first[0].y * scale + yOffset));
	
	            for (Vec3[] p : m_FocusVec3Spline) {
	                x = (float)(p[0].x * scale) + xOffset;
	                y = (float)(p[0].y * scale) + yOffset;
                    gp.lineTo(x, y);
	            }
	
	            g.draw(gp);
	
	            if (m_ShowNumbers && m_VisiblePanoramicCnt > 1) {
	                if (paintPanoramaLabel(g, m_FocusPanoramic + 1, x, y, -1, -1, labelColor)) {
	                    prevX = x;
	                    prevY = y;
	                }
	            }
	        }
	        
		    // Secondary panoramics.
	        if (m_ShowAllPanoramic && !m_FullRangePrint) {
	            if (!colorImg) {
		        	color = Color.LIGHT_GRAY;
		            labelColor = Color.DARK_GRAY;
		        }
		        else {
		            if (!print) {
		            	color = CubeOrientation.SECONDARY_PANORAMA;
			            labelColor = CubeOrientation.SECONDARY_PANORAMA;
		            }
		        }
	            
	        	// generate the previous panoramics
	        	// painted in a secondary color
	            for (int i = 1; i < m_FocusPanoramic + 1; i++) {
	                // Curves before the focus are read from index focus − i of the secondary list,
	                // and those after it from focus + i − 1, because the list leaves out the
	                // focused curve. Example: focus 2, 5 visible, 4 secondaries. Indices 1 and 0
	                // get labels 2 and 1; indices 2 and 3 get labels 4 and 5.
	                int index = m_FocusPanoramic - i;
	                if (index > -1 && index < m_SecondaryVec3Splines.size()) {
	                    ArrayList<Vec3[]> vec3Spline = m_SecondaryVec3Splines.get(index);
	    	            float x = 0; float y = 0; float prevX = -1; float prevY = -1;
	                    if (vec3Spline != null && !vec3Spline.isEmpty()) {
		                    Vec3[] first = vec3Spline.get(0);   // get first element from vector
		        	        gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD); // reset gp
		                    gp.moveTo((float)(first[0].x * scale + xOffset),
		                              (float)(first[0].y * scale + yOffset));
		
		        	        for (Vec3[] p : vec3Spline) {
		                        x = (float)(p[0].x * scale) + xOffset;
		                        y = (float)(p[0].y * scale) + yOffset;
		                        gp.lineTo(x, y);
		                    }
		                    if (m_HighlightedPanorama == m_FocusPanoramic - i)
		                     	g.setColor(Color.WHITE);
		                    else
		                    	g.setColor(color);
		                    g.draw(gp);
		
		                    if (m_ShowNumbers) {
		                        if (paintPanoramaLabel(g, m_FocusPanoramic - i + 1, x, y, prevX, prevY, labelColor)) {
		                            prevX = x;
		                            prevY = y;
		                        }
		                    }
	                    }
	                }
	            }
	       
	            // generate the next panoramics
	        	// painted in a secondary color
	            int nextCnt = m_VisiblePanoramicCnt - m_FocusPanoramic;
	            for (int i = 1; i < nextCnt; i++) {
	                int index = m_FocusPanoramic + i - 1;
	                if (index < m_SecondaryVec3Splines.size()) {
	                    ArrayList<Vec3[]> vec3Spline = m_SecondaryVec3Splines.get(index);
	                    float x = 0, y = 0, prevX = -1, prevY = -1;
	                    if (vec3Spline != null && !vec3Spline.isEmpty()) {
		                    Vec3[] first = vec3Spline.get(0);   // get first element from vector
		        	        gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD); // reset gp
		                    gp.moveTo((float)(first[0].x * scale + xOffset),
		                              (float)(first[0].y * scale + yOffset));
		
		                    for (Vec3[] p : vec3Spline) {
		                        x = (float)(p[0].x * scale) + xOffset;
		                        y = (float)(p[0].y * scale) + yOffset;
		                        gp.lineTo(x, y);
		                    }
		                    if (m_HighlightedPanorama == m_FocusPanoramic + i)
		                     	g.setColor(Color.WHITE);
		                    else
		                    	g.setColor(color);
		                    g.draw(gp);
		
		                    if (m_ShowNumbers) {
		                        if (paintPanoramaLabel(g, m_FocusPanoramic + i + 1, x, y, prevX, prevY, labelColor)) {
		                            prevX = x;
		                            prevY = y;
		                        }
		                    }
	                    }
	                }
	            }
	         }
	    }
        // Contour of panoramic slice
        if (m_ShowPanContour && m_PanContourPnts != null && m_PanContourPnts.length > 0) {
        	if (!colorImg) {
	            g.setColor(Color.LIGHT_GRAY);
	        }
	        else {
	            g.setColor(CubeOrientation.PANORAMA_CONTOUR_TR);
	        }
            g.setStroke(new BasicStroke(1));
            // The contour is closed by a final line back to its first point.
            GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, m_PanContourPnts.length);
            Point2d pnt    = m_PanContourPnts[0];
            float firstX    = (float)(pnt.x * scale + xOffset);
            float firstY    = (float)(pnt.y * scale + yOffset);
            gp.moveTo(firstX, firstY);

            for (int i = 1; i < m_PanContourPnts.length; i++) {
                pnt = m_PanContourPnts[i];
                gp.lineTo((float)(pnt.x * scale + xOffset), (float)(pnt.y * scale + yOffset));
            }

            gp.lineTo(firstX, firstY);
            g.draw(gp);
        }
        // Autofocus layers
        if (m_ShowPanoramicAutofocusLayers && m_PanLayersPnts != null && m_PanLayersPnts.length > 1) {
        	if (!colorImg) {
	            g.setColor(Color.LIGHT_GRAY);
	        }
	        else {
	            g.setColor(Color.CYAN.brighter());
	        }
            int prevX = -1;
            int prevY = -1;
            // All layers share one path, drawn once after the loop. The second constructor
            // argument is only an initial capacity hint.
            GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, m_PanLayersPnts.length * m_PanContourPnts.length);
            for (int j = 0; j < m_PanLayersPnts.length; j++)
            {
                if (m_PanLayersPnts[j] != null && m_PanLayersPnts[j].length >= 2)
                {
                    Point2d pnt = m_PanLayersPnts[j][0];
                    float firstX = (float)(pnt.x * scale + xOffset);
                    float firstY = (float)(pnt.y * scale + yOffset);
                    gp.moveTo(firstX, firstY);
    
                    for (int i = 1; i < m_PanLayersPnts[j].length; i++)
                    {
                        pnt = m_PanLayersPnts[j][i];
                        gp.lineTo((float)(pnt.x * scale + xOffset), (float)(pnt.y * scale + yOffset));
                    }
                    // Labels go at the end of each layer. The first and last layer always get one.
                    // Layers from index 2 on are compared with the end of the layer before them,
                    // while layer 1 is compared with layer 0's label position if layer 0 drew one.
                    if (j == 0 || j == m_PanLayersPnts.length - 1)
                    {
                        prevX = -1;
                        prevY = -1;
                    }
                    else
                    if (j > 1)
                    {
                        Point2d pntCur = m_PanLayersPnts[j-1][m_PanLayersPnts[j-1].length - 1];
                        prevX = (int)(pntCur.x * scale + xOffset + 0.5);
                        prevY = (int)(pntCur.y * scale + yOffset + 0.5);
                    }
                    Point2d pntCur = m_PanLayersPnts[j][m_PanLayersPnts[j].length - 1];
                    int x = (int)(pntCur.x * scale + xOffset + 0.5);
                    int y = (int)(pntCur.y * scale + yOffset + 0.5);
                    if (m_ShowNumbers) 
		            {
		                if (paintPanoramaLabel(g, m_FocusPanoramic + j + 1, x, y, prevX, prevY, labelColor))
		                {
		                    prevX = x;
		                    prevY = y;
		                }
		            }
                }
            }
            g.draw(gp);
        }
        
        // Autofocus intersection points on this slice
        if (m_ShowPanoramicAutofocus && m_PanAutofocusPnts != null && m_PanAutofocusPnts.length > 1) {
            if (!colorImg) {
                g.setColor(Color.LIGHT_GRAY);
            }
            else {
                g.setColor(Color.MAGENTA.brighter());
            }
            g.setStroke(new BasicStroke(2));
            GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, m_PanAutofocusPnts.length);
            Point2d pnt = m_PanAutofocusPnts[0];
            float firstX = (float)(pnt.x * scale + xOffset);
            float firstY = (float)(pnt.y * scale + yOffset);
            gp.moveTo(firstX, firstY);
            for (int i = 1; i < m_PanAutofocusPnts.length; i++)
            {
                Point2d pnt1 = m_PanAutofocusPnts[i];
                int x = (int)(pnt.x * scale + xOffset + 0.5);
                int y = (int)(pnt.y * scale + yOffset + 0.5);
                gp.lineTo((float)(pnt1.x * scale + xOffset), (float)(pnt1.y * scale + yOffset));
            }
            g.draw(gp);
        }
        
        

    }

    /**
     * The label is drawn when there is no previous label (negative prevX) or when the truncated
     * straight-line distance exceeds 10 pixels. Example: from (100,50) to (106,58) the distance is
     * 10, so no label is drawn.
     */
    protected boolean paintPanoramaLabel(Graphics2D g, int panorama, float x, float y, float prevX, float prevY, Color color) {
        boolean paint = false;
        String  str = "" + panorama;


        if (prevX < 0) {
            paint = true;
        } else {
            float dx = prevX - x;
            float dy = prevY - y;
            int   dist = (int) Math.sqrt((dx * dx) + (dy * dy));

            if (dist > 10) {
                paint = true;
            }
        }

        if (paint) {
        	CubeOrientation.paintOrdinalText(g, str, (int)x, (int)y + 5, color);
        }

        return paint;
    }

    @Override
    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList) {
        // Nothing is drawn in clear view. Panoramics are painted before sagittals, so sagittal
        // lines end up on top.
        if (!m_ClearView) {

        	paintPanoramas(g, scale, xOffset, yOffset, print, color);
            paintSagittals(g, scale, xOffset, yOffset, print, color);
            
            if (m_ShowNumbers) {
                // The panel number shows only when several axial panels are visible or during a
                // full-range print, right-aligned 8 pixels from the right edge of the image or the
                // panel.
                if ((m_VisibleCnt > 1) || m_FullRangePrint) {
                    String str;

                    if (m_FullRangePrint)
                        str = "" + m_FullRangePrintPosition;
                    else
                        str = "" + (m_Focus + m_Position + 1);

                    int strw = g.getFontMetrics().stringWidth(str);
                    Color labelColor = (color) ? CubeOrientation.AXIAL : Color.DARK_GRAY;
                    int x, y;

                    if (print) {
                        x = (int) ((m_Width * scale) + 0.5) + xOffset - 8;
                        y = yOffset + 15;
                    } else {
                        x = getWidth() - 8;
                        y = 15;
                    }


                    CubeOrientation.paintOrdinalText(g, str, x - strw, y, labelColor);
                } 

                // m_HU is shown only on screen and only while the mouse is over this panel.
                if (m_MouseOn && (!print)) {
                    CubeOrientation.paintHUText(g, m_HU, getWidth() - 61, getHeight() - 31);
                }

            } 
        } 
    }
    
    /**
     * Draws all annotations onto m_PlanImage at the current scale. Completed ROIs have their
     * statistics recalculated on every call.
     */
    protected void paintAnnotations(boolean print, boolean color) {
        if (m_ShowAnnotations) {
            for (int i = 0; i < m_Lengths.size(); i++) {
                Length2D length2d = m_Lengths.get(i);
                length2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
            }

            for (int i = 0; i < m_Angles.size(); i++) {
                Angle2D angle2d = m_Angles.get(i);
                angle2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
            }

            for (int i = 0; i < m_Texts.size(); i++) {
                Text2D text2d = m_Texts.get(i);
                text2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
            }

            for (int i = 0; i < m_2DROIs.size(); i++) {
                ROI2D roi2d = m_2DROIs.get(i);

                if (roi2d.done()) calculate2DHUStatistics(roi2d);

                roi2d.drawOnImage(m_PlanImage, m_WDir, m_HDir, print, m_ScaleFactor, color, false);
            }
        }
    }

    @Override
    public double getFullRangeInMM() {
        // Depth along Z times the pixel size. Example: 400 slices at 0.2 mm gives 80 mm.
        return m_Orientation.getSize(m_Dir) * m_PixelSize_mm;
    }
    
/*
 * Apply a simple optimization to find intersection points for the autofocus
 * trying to avoid multiple points just a few pixel distance on y-axes
 */
	private Vector<Point2d> optimizeLines(Vector<Point2d> lines) {
	
		// Walks the points in order and groups consecutive ones whose y lies within 3 of the
		// previous point. From each group, the point whose x is nearest m_Slice is kept. An empty
		// vector gives an empty result, and a single point returns the input vector itself.
		Vector<Point2d> optimalLines = new Vector<Point2d>();
		if (lines.size() == 0 || lines == null) {return optimalLines;}
		if (lines.size() == 1){return lines;}
		Point2d previous = null;
		double minDist = 0.;
		Point2d selected = null;
		
		for (int i = 0; i < lines.size(); i++)
		{
			if (previous == null)
			{
				previous = lines.get(i);
				minDist = Math.abs(previous.x - m_Slice);
				selected = previous;
			}
			else
			{
				Point2d current = lines.get(i);
				double dist = Math.abs(current.x - m_Slice);
				double yDist = Math.abs(previous.y - current.y);
				
				if (yDist < 3.)
				{
					if (dist < minDist)
					{
						selected = current;
						minDist = dist;
					}
					
					previous = current;
				}
				else
				{
					optimalLines.add(selected);
					previous = null;
				}
			}
		}
		
		if (selected != null)
			optimalLines.add(selected);
		
		return optimalLines;
   }
   
/*
 * Collects the spline points lying on the current slice.
 */
    private Vector<Point2d> calcPanIntersections(ArrayList<Vec3[]> vec3Spline) {
        // Collects the distinct x-y positions of spline points whose z lies within 1.5 of the
        // current slice; Point2d equality removes duplicates. The result is then thinned by
        // optimizeLines.
        Vector<Point2d> intersectionPoints = new Vector<Point2d>();
        for (int i = 0; i < vec3Spline.size(); i++) {
            Vec3[] p = vec3Spline.get(i);
            if (Math.abs(p[0].z - m_Slice)< 1.5) {
                Point2d pnt = new Point2d(p[0].x, p[0].y);
                if (!intersectionPoints.contains(pnt))
                    intersectionPoints.add(pnt);
            }         
        }
        
        // apply some optimization
        intersectionPoints = optimizeLines(intersectionPoints);
        return intersectionPoints;
    }
    
    /**
     * Rebuilds both autofocus arrays from scratch, leaving them null when autofocus is off or its
     * layers are missing or empty. Every layer point is projected to x-y with no slice filter.
     * Plane points are kept only when their z lies within 1 of t = slice − m_Min + 1. Example:
     * slice 120 and m_Min 20 give t = 101, so z = 100.5 is kept and z = 102 is not.
     */
    private void calcPanIntersections3D() {
        m_PanAutofocusPnts  = null;
        m_PanLayersPnts     = null;

        if (!m_Controller.getPanoramicAutofocus()) {
            return;
        }
	    if (m_PanAutofocusLayers == null
	       || m_PanAutofocusPlane == null
	       || m_PanAutofocusLayers.isEmpty()
	       || m_PanAutofocusLayers.get(0).isEmpty()) {
	    	return; 
	    }
	    
        m_PanLayersPnts = new Point2d[m_PanAutofocusLayers.size()][];
        for (int j = 0; j < m_PanAutofocusLayers.size(); j++)
        {
            ArrayList<Vec3[]> vec3Spline2 = m_PanAutofocusLayers.get(j);
            m_PanLayersPnts[j] = new Point2d[vec3Spline2.size()];
            for (int i = 0; i < vec3Spline2.size(); i++)
            {
                Vec3[] p = vec3Spline2.get(i);
                m_PanLayersPnts[j][i] = new Point2d(p[0].x, p[0].y);
            }
        }
        ArrayList<Point2d> list = new ArrayList<Point2d>();
        for (ArrayList<Vec3[]> vec3Spline2 : m_PanAutofocusPlane)
        {
            int t = m_Slice - m_Min + 1;
            for (int i = 0; i < vec3Spline2.size(); i++)
            {
                if (Math.abs(vec3Spline2.get(i)[0].z - t) < 1.)
                {
                    Vec3[] p = vec3Spline2.get(i);
                    list.add(new Point2d(p[0].x, p[0].y));
                }
            }
        }
        m_PanAutofocusPnts = new Point2d[list.size()];
        for (int i = 0; i < list.size(); i++)
            m_PanAutofocusPnts[i] = list.get(i);
    }

    @Override
    public void debugPanel(String str) {
    }

}
