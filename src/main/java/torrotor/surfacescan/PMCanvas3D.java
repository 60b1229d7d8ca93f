/*
 * Java 3D canvas that shows surface models around an orbiting camera (center of interest, pan,
 * tilt, eye distance) and turns mouse input into camera moves, shape moves, measurements,
 * deviation readouts and 2D regions of interest. Mouse handlers update shared fields and call
 * updateView, which sets the light, projection and view platform transform; postRender then draws
 * the per-frame 2D overlay from the same fields on the render thread. ROI queries project mesh
 * vertices to pixels with the current view and test them against the ROI shape or painted brush
 * circles. Snapshots render the same view through a lazily created off-screen canvas.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.pickfast.PickCanvas;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PickRay;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.VirtualUniverse;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.renderer.MatrixOp;
import obrevex.OffScreenCanvas3D;
import torrotor.renderer.RendererPanelRT;
import torrotor.surfacescan.ControllableShape3D.PickedAxis;
import torrotor.ui.IPrintablePanel;

import sellemex.tools.ImageTools;
import sellemex.tools.Lut;
import sellemex.types.CAnnotation;
import sellemex.typesg.AnnotationVertex;

/**
 * Listens to its own mouse, wheel, key and component events, which both constructors register. The
 * interaction state therefore lives in the fields below: event handlers write it on the event
 * thread, and the Java 3D render thread reads it in postRender.
 */
public class PMCanvas3D extends Canvas3D implements IPrintablePanel,
        MouseListener, MouseMotionListener, MouseWheelListener, ComponentListener, KeyListener {

    //Scene objects
    protected BranchGroup m_Scene;
    /**
     * Set only by setUniverse; when both this and m_SimpleUniverse are null, updateView returns
     * without doing anything.
     */
    protected VirtualUniverse m_Universe;
    /**
     * Built only by the second constructor; while it is non-null the snapshot icon is neither
     * drawn by postRender nor answered by mouseClicked.
     */
    protected SimpleUniverse m_SimpleUniverse;
    protected DirectionalLight m_DirectionalLight;
    protected Background m_Background;
    /**
     * Reused buffer for the light direction, which updateView sets to the negated camera position.
     */
    protected Vector3f m_LightDirection = new Vector3f();

    //mouse interactions
    protected final Point m_Anchor = new Point(-1, -1);
    /**
     * Press point for rectangle ROI edits; handle drags are measured from here against m_CacheROI,
     * so they are absolute. m_Anchor above instead moves to the mouse on every drag event, giving
     * incremental deltas.
     */
    protected final Point m_ROIAnchor = new Point(-1, -1);
    /**
     * Starting camera: with pan 180, tilt -90, COI (0, 0, 50) and eye distance 600,
     * getCameraInWorldTfx puts the camera at (0, 600, 50), looking along -y at the COI.
     */
    protected final int INIT_PAN = 180;
    protected final int INIT_TILT = -90;
    protected final int INIT_X = 0;
    protected final int INIT_Y = 0;
    protected final int INIT_Z = 50;
    protected final int INIT_EYE_POS = 600;
    /**
     * Pan and tilt are whole degrees, so fractional changes such as the 0.75 drag factor are
     * truncated on each event.
     */
    protected int m_Pan = INIT_PAN;
    protected int m_Tilt = INIT_TILT;
    protected double m_X = INIT_X;
    protected double m_Y = INIT_Y;
    protected double m_Z = INIT_Z;
    protected double m_EyePos = INIT_EYE_POS;  //camera distance from COI
    /**
     * Perspective field of view in degrees; it is converted to radians whenever it is handed to
     * the View.
     */
    protected int m_FOV = 60;
    protected boolean m_Dragged = false;
    /**
     * Set by a two-button pan drag and cleared at the end of mouseClicked, so the click that ends
     * such a drag does not recenter the camera.
     */
    protected boolean m_ShapeMoved = false;
    /**
     * True while the brush is dragged in ROI mode; postRender then records one brush circle per
     * frame, and mouseReleased fires the ROI or trim action.
     */
    protected boolean m_DraggedAndPaint = false;
    /**
     * Set when a press picks a shape for selection and cleared when a press hits nothing;
     * mouseReleased deselects everything only while it is false.
     */
    protected boolean m_SomethingSelected = false;
    //ROI
    protected volatile Shape m_ROI = new GeneralPath(GeneralPath.WIND_NON_ZERO);
    /**
     * m_ROI is the live ROI in canvas pixels, a Rectangle2D in RECTANGLE mode and a GeneralPath
     * otherwise; postRender reads it on the render thread while the event thread edits or replaces
     * it. This cache is a copy of the rectangle taken on press, from which handle and move drags
     * recompute the rectangle.
     */
    protected Rectangle2D m_CacheROI = new Rectangle2D.Double();
    //temporary variables, to avoid many constructor calls
    protected GraphicsContext3D m_GC3D;
    /**
     * Scratch objects reused by get3DTo2DPointVW and the ROI tests; every call overwrites their
     * contents.
     */
    protected Point2d m_TmpPnt2d = new Point2d();
    protected Point3d m_TmpPnt3d = new Point3d();
    protected Transform3D m_TmpTfx = new Transform3D();
    /**
     * Side in pixels of the rectangle ROI corner handles; its integer half, 3, is both the drawing
     * offset and the hit radius in mousePressed.
     */
    private int m_ControlBoxSide = 7;
    /**
     * Part of the ROI hit by the last press; it steers how drags and shift-releases reshape the
     * ROI.
     */
    ClickedROIControl m_ClickedROIControl;

    /**
     * BASE is the ROI interior, the corner values are the four rectangle handles, and NONE is a
     * press outside the ROI, which starts a new rectangle.
     */
    public enum ClickedROIControl {

        NONE, BASE, UPPER_LEFT, UPPER_RIGHT, LOWER_LEFT, LOWER_RIGHT
    };
    ROIType m_ROIType;

    /**
     * RECTANGLE and GENERAL_PATH select with m_ROI; PAINTBRUSH and TRIM_PAINTBRUSH select with the
     * circles in m_PBPoints and fire m_ROIAction or m_TrimAction on release.
     */
    public enum ROIType {

        NONE, RECTANGLE, GENERAL_PATH, PAINTBRUSH, TRIM_PAINTBRUSH
    };

    /**
     * Decides what presses and drags do; an orbit with the left button is reached in MOVE,
     * MEASURE, MEASURE_2SURF and ROI only with Alt held.
     */
    public enum GUIMode {

        VIEW, MOVE, SHOW_MEASUREMENTS, MEASURE, MEASURE_2SURF, SELECT_MEASUREMENT, ROI, SHOW_DEVIATION
    };
    GUIMode m_GUIMode = GUIMode.VIEW;

    public enum ProjectionMode {

        PERSPECTIVE, PARALLEL
    }
    /**
     * setProjectionMode keeps this in step with m_IsParallelProjection, which is the flag the
     * rendering code reads.
     */
    ProjectionMode m_ProjectionMode = ProjectionMode.PERSPECTIVE;
    /**
     * Vertices clicked for the general-path ROI, in pixels; guarded by its own monitor, since
     * postRender draws them while the mouse handlers add or move them.
     */
    protected LinkedList<Point> m_GP_ROI_Points = new LinkedList();
    /**
     * Set once the path is closed by a right click or double click; after that, presses no longer
     * add vertices and a drag inside the path moves it.
     */
    protected boolean m_GP_ROI_finished = false;
    //temporary variables, to avoid too many constructor calls
    Transform3D m_LocalToVW = new Transform3D();
    /**
     * Scratch transform and points for the measurement drawing in postRender; m_LocalToVW holds
     * the transform of the shape being drawn, and m_GP is replaced by each annotation's cached
     * path.
     */
    Point3d m_P3d = new Point3d();
    Point3d m_P3d_1 = new Point3d();
    Point3d m_P3d_2 = new Point3d();
    Point2d m_P2d_1 = new Point2d();
    Point2d m_P2d_2 = new Point2d();
    GeneralPath m_GP = new GeneralPath();
    Rectangle2D m_Box = new Rectangle2D.Double();
    //picking and triangle filling objects
    protected PickCanvas m_PickCanvas;
    /**
     * Recreated at the canvas size on every resize or show, so its pixel grid has the same
     * getWidth() * getHeight() size as triangleIndexArray in getTrianglesWithinROI.
     */
    protected TriangleRasterizer m_Rasterizer;
    //Measurements
    protected LinkedList<Point3d> m_Measurements = new LinkedList();
    protected boolean m_IsParallelProjection = false;
    /**
     * Guards the one-time physical screen size setup in updateView; later zoom changes come from
     * mouseWheelMoved.
     */
    protected boolean m_ParallelProjectionInitDone = false;
    /**
     * Explicit screen scale for parallel projection; this class never changes it from 1.
     */
    protected double m_Scale = 1;
    /**
     * Pixel size used for the first parallel-projection setup; mouseWheelMoved keeps it equal to
     * m_PixelSize afterwards.
     */
    protected double m_Zoom = 0.6;
    /**
     * Physical screen width divided by canvas pixel width in parallel projection. The grid uses
     * its inverse as pixels per step, and the snapshot click stores it times 1000.
     */
    protected double m_PixelSize = m_Zoom;
    private double m_ScaleFor2DSnapshot = 1.0;
    //Orientation help
    protected boolean m_ArcClicked = false;
    /**
     * m_ArcClicked is set when a press hits a rotation arc of a selected shape; drags then rotate
     * by ray-arc intersection instead of by pixel deltas. The axis is chosen on press and is also
     * shown as X, Y or Z in the readout.
     */
    protected PickedAxis m_AxisDragDirection = PickedAxis.NONE;
    /**
     * Readouts of the current rotation angle (radians, shown in degrees) and translation length,
     * shown only between a move-mode press and the release.
     */
    protected boolean m_ShowRotationAngle = false;
    protected double m_RotationAngle = 0;
    protected boolean m_ShowTranslationLength = false;
    protected double m_TranslationLength = 0;
    /**
     * Toggles the grid overlay drawn in postRender.
     */
    private boolean m_ShowProfaceGrid = false;
    public static final Cursor HAND_CURSOR = new Cursor(Cursor.HAND_CURSOR);
    /**
     * Transparent overlay the size of the canvas; postRender clears it, redraws it each frame and
     * pastes it over the 3D image.
     */
    volatile BufferedImage m_BIOverlay = null;
    /**
     * Graphics for m_BIOverlay, disposed and recreated together with it on resize.
     */
    volatile Graphics2D m_OverlayG2D = null;
    DecimalFormat m_DecFormat = new DecimalFormat("0.0");
    Font m_InfoFont = new Font("Arial", Font.PLAIN, 12);
    //transformation and temporary objects (to avoid too many object constructions during drawing
    Transform3D m_COI = new Transform3D();
    /**
     * Building blocks of the camera transform in getCameraInWorldTfx; m_ViewTransform is the
     * object returned there and set on the view platform.
     */
    Transform3D m_TfxPan = new Transform3D();
    Transform3D m_TfxTilt = new Transform3D();
    Transform3D m_TfxZ = new Transform3D();
    Transform3D m_TfxTemp = new Transform3D();
    Transform3D m_ViewTransform = new Transform3D();
    Transform3D m_TfxTranslate = new Transform3D();
    Transform3D m_NewCaminW = new Transform3D();
    Transform3D m_COIinCam = new Transform3D();
    Transform3D m_NewCOIinW = new Transform3D();
    Vector3d m_COIVector = new Vector3d();
    /**
     * Scratch list that refreshControlledShapes fills and empties on each call.
     */
    LinkedList<ControllableShape3D> m_ControlledShapes = new LinkedList();
    /**
     * Scratch transform, matrix and Euler angles used to copy a moved shape's pose into its
     * SurfaceParams.
     */
    Transform3D m_Tfx3D = new Transform3D();
    Matrix4d m_TfxMatrix = new Matrix4d();
    Vector3d m_EulerAngles = new Vector3d();
    /**
     * m_CurCS is the shape whose SurfaceModel receives new measurements and whose distance
     * annotations show in deviation mode; snapshots need it set. m_HiddenCS below is non-null
     * between the two picks of a two-surface measurement.
     */
    ControllableShape3D m_CurCS;
    //temporary variables for measurements hidden properties
    ControllableShape3D m_HiddenCS;
    //Off-Screen renderer
    OffScreenCanvas3D m_OffScreenCanvas3D;
    BranchGroup m_OffScreenScene;
    /**
     * Last snapshot image, read by getSnapShot, getImage and getImage16; m_OffScreenCanvas3D above
     * is created on the first snapshot and reused after that.
     */
    BufferedImage m_Snapshot;
    //real-time render mode
    private View m_View;
    /**
     * m_View renders this canvas and gets its projection and clip settings from updateView; this
     * transform group receives the camera transform.
     */
    private TransformGroup m_VpTG;
    private boolean m_IsMainView;
    private View m_ExtView;
    /**
     * Holds class/listener pairs of ActionModeChangeListener for fireModeChangeEvent.
     */
    private EventListenerList m_EventListeners = new EventListenerList();
    /**
     * Results of the last getTrianglesWithinROI and getTrimmedSTL calls, read back through the
     * getters.
     */
    private int[] m_TrianglesOutsideROI = null;
    private int m_TriangleCountOutsideROI = 0;
    private boolean[] m_SelectionTriangleArray = null;
    //paint-brush ROI
    protected LinkedList<Ellipse2D> m_PBPoints = new LinkedList();
    /**
     * m_PBPoints above holds brush circles in pixels, appended by postRender on the render thread
     * while painting; a point is inside the painted ROI when any circle contains it.
     */
    private Ellipse2D m_ROIEllipse;
    /**
     * Brush diameter in pixels; the Alt-wheel keeps it within 20 to 100, but setPBSize does not
     * check the range.
     */
    private int m_PBSize = 40;
    /**
     * Top-left corner of the brush circle, kept half a diameter up and left of the mouse so the
     * circle is centered on it; e.g. mouse x 200 with size 40 gives 180.
     */
    private Point m_PBPoint = new Point();
    /**
     * Image that accumulates the painted circles across frames; clearROI and a resize replace it
     * with a blank one.
     */
    volatile BufferedImage m_PBOverlay = null;
    //Surface Deviation
    private Point3d m_P3dDevPrev = new Point3d();
    /**
     * m_P3dDev is the last world point hit on the deviation map and m_P3dDevPrev is where its
     * label is drawn; m_HitFound hands a new hit from mouseMoved to postRender.
     */
    private Point3d m_P3dDev = new Point3d();
    private Point2d m_P2dDev = new Point2d();
    private boolean m_HitFound = false;
    /**
     * m_DrawDistance keeps the deviation label up across frames until a mouse move misses the map,
     * which m_MouseMovingNoHit signals.
     */
    private boolean m_DrawDistance = false;
    private boolean m_MouseMovingNoHit = true;
    /**
     * Shape of the deviation map; only picks on a surface with the same m_ImageID count as
     * deviation hits.
     */
    private ControllableShape3D m_DeviationMapCS = null;
    /**
     * Distance calculators for the deviation readout; when both are set, m_Sdc is used.
     */
    private SurfaceDeviationCalculator m_Sdc = null;
    private SurfaceDeviationCalculatorF m_SdcF = null;
    private DecimalFormat m_DecFormatDev = new DecimalFormat("0.000");
    /**
     * Brush color for the painted ROI circles and the brush cursor.
     */
    private Color m_SelectionColor = Color.RED;
    //Controllers
    private Action m_TrimAction;
    /**
     * Actions fired on release after painting: m_TrimAction for TRIM_PAINTBRUSH and this one for
     * PAINTBRUSH; both are called with a null event.
     */
    private Action m_ROIAction;
    //background gradients
    private ImageComponent2D m_BlackBackground;
    /**
     * Background images swapped during snapshots: the black one while the off-screen render runs,
     * and the gradient restored afterwards.
     */
    private ImageComponent2D m_GradientBackground;

    /**
     * Creates a new instance of PMCanvas3D
     */
    public PMCanvas3D(GraphicsConfiguration gc, boolean isOffScreen, boolean isMainView) {
        // Constructor for a scene built elsewhere: it registers the listeners and makes the
        // background images, but picking, the rasterizer, the ROI type and the view exist only
        // after setUniverse.
        super(gc, isOffScreen);
        m_IsMainView = isMainView;
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        addKeyListener(this);

        //create the background gradients
        BufferedImage blackImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = blackImg.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 200, 200);
        g.dispose();
        blackImg.flush();
        m_BlackBackground = new ImageComponent2D(ImageComponent.FORMAT_RGBA, blackImg);

        // Second image is a vertical gradient from white at the top to dark blue at the bottom,
        // 200 pixels high.
        BufferedImage gradientImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        g = gradientImg.createGraphics();
        GradientPaint paint = new GradientPaint(0, 0,
                Color.WHITE, 0, 200, UITools.DARK_BLUE);
        g.setPaint(paint);
        g.fill(new Rectangle2D.Double(0, 0, 200, 200));
        g.dispose();
        gradientImg.flush();
        m_GradientBackground = new ImageComponent2D(ImageComponent.FORMAT_RGBA, gradientImg);
        addComponentListener(this);

    }

    /**
     * Attaches the externally built scene graph, view and view platform, and configures projection
     * and picking; until this runs, updateView returns at once.
     */
    public void setUniverse(BranchGroup scene,
            DirectionalLight light, Background background, VirtualUniverse universe, View view, Locale locale, TransformGroup vpTG) {
        m_Universe = universe;
        m_View = view;
        m_DirectionalLight = light;
        // Projection follows the current flag; updateView applies it again on every call.
        if (m_IsParallelProjection) {
            m_View.setProjectionPolicy(View.PARALLEL_PROJECTION);
            m_View.setScreenScalePolicy(View.SCALE_EXPLICIT);
            m_View.setScreenScale(m_Scale);
        } else {
            m_View.setFieldOfView(Math.toRadians(m_FOV));
        }
        m_View.setMinimumFrameCycleTime(10); //update every 10 milliseconds
        m_Scene = scene;
        m_VpTG = vpTG;
        m_Background = background;
        // Geometry picking with zero tolerance that reports the hit node and the closest
        // intersection point; the mouse handlers move that point into world coordinates.
        m_PickCanvas = new PickCanvas(this, locale);
        m_PickCanvas.setTolerance(0);
        m_PickCanvas.setMode(PickInfo.PICK_GEOMETRY);
        m_PickCanvas.setFlags(PickInfo.NODE | PickInfo.CLOSEST_INTERSECTION_POINT);
        m_PickCanvas.getPickShape();

        // Sized from the current canvas size; componentResized and componentShown recreate it at
        // the real size.
        m_Rasterizer = new TriangleRasterizer(getWidth(), getHeight());
        m_ROIType = ROIType.GENERAL_PATH;

    }

    /**
     * Self-contained variant that builds its own SimpleUniverse around this canvas, so setUniverse
     * is not needed and updateView works right away.
     */
    public PMCanvas3D(GraphicsConfiguration gc,
            boolean isOffScreen, BranchGroup scene,
            DirectionalLight light, Background background, boolean isParallel) {
        super(gc, isOffScreen);
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        addKeyListener(this);
        addComponentListener(this);
        m_IsParallelProjection = isParallel;
        m_DirectionalLight = light;
        m_SimpleUniverse = new SimpleUniverse(this);
        // The nominal viewing transform is replaced by the camera transform on the first
        // updateView.
        m_SimpleUniverse.getViewingPlatform().setNominalViewingTransform();
        m_VpTG = m_SimpleUniverse.getViewingPlatform().getViewPlatformTransform();
        m_View = m_SimpleUniverse.getViewer().getView();
        if (m_IsParallelProjection) {
            m_View.setProjectionPolicy(View.PARALLEL_PROJECTION);
            m_View.setScreenScalePolicy(View.SCALE_EXPLICIT);
            m_View.setScreenScale(m_Scale);
        } else {
            m_View.setFieldOfView(Math.toRadians(m_FOV));
        }
        m_View.setMinimumFrameCycleTime(10); //update every 10 milliseconds
        m_Scene = scene;
        m_Background = background;
        m_PickCanvas = new PickCanvas(this, m_SimpleUniverse.getLocale());
        m_PickCanvas.setTolerance(0);
        m_PickCanvas.setMode(PickInfo.PICK_GEOMETRY);
        m_PickCanvas.setFlags(PickInfo.NODE | PickInfo.CLOSEST_INTERSECTION_POINT);

        m_Rasterizer = new TriangleRasterizer(getWidth(), getHeight());
        m_ROIType = ROIType.GENERAL_PATH;

        //create the background gradients
        BufferedImage blackImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = blackImg.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 200, 200);
        g.dispose();
        blackImg.flush();
        m_BlackBackground = new ImageComponent2D(ImageComponent.FORMAT_RGBA, blackImg);

        BufferedImage gradientImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        g = gradientImg.createGraphics();
        GradientPaint paint = new GradientPaint(0, 0,
                Color.WHITE, 0, 200, UITools.DARK_BLUE);
        g.setPaint(paint);
        g.fill(new Rectangle2D.Double(0, 0, 200, 200));
        g.dispose();
        gradientImg.flush();
        m_GradientBackground = new ImageComponent2D(ImageComponent.FORMAT_RGBA, gradientImg);
        addComponentListener(this);
    }

    public SimpleUniverse getSimpleUniverse() {
        return m_SimpleUniverse;
    }

    public void setShowProfaceGrid(boolean value) {
        m_ShowProfaceGrid = value;
        updateView();
    }

    /**
     * Clears the ROI shape (a Rectangle2D in RECTANGLE mode, a GeneralPath otherwise) and the
     * painted ROI points
     */
    public void clearROI() {
        // Both the cached rectangle and the live shape are replaced, so a handle drag after
        // clearing starts from an empty rectangle; the new shape's class follows m_ROIType.
        m_CacheROI = new Rectangle2D.Double();
        m_ROI = m_ROIType == ROIType.RECTANGLE ? new Rectangle2D.Double() : new GeneralPath(GeneralPath.WIND_NON_ZERO);
        synchronized (m_GP_ROI_Points) {
            m_GP_ROI_Points.clear();
            m_GP_ROI_finished = false;
        }
        synchronized (m_PBPoints) {
            m_PBPoints.clear();
        }
        // A fresh transparent image erases the painted circles; it is only recreated when one
        // exists, because allocation waits for a non-zero canvas size.
        if (m_PBOverlay != null) {
            m_PBOverlay = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        }

        updateView();
    }
    /**
     * Frame start time stamp, set in preRender and read in postSwap.
     */
    long startTime = 0;

    /**
     * Java 3D calls preRender, postRender and postSwap on its render thread around each frame.
     */
    public void preRender() {
        startTime = System.nanoTime();
    }

    /**
     * Draws the 2D overlay after Java 3D renders the scene. Everything goes into m_BIOverlay,
     * which is cleared first, except the drag readout, which is written straight to the
     * J3DGraphics2D; the paint-brush overlay and then m_BIOverlay are pasted on top at the end.
     */
    public void postRender() {
        J3DGraphics2D j3dg2d = getGraphics2D();
        Graphics2D g2d = m_OverlayG2D;
        // The overlay may not exist yet if no resize or show event has arrived; it is allocated
        // here, and the frame is skipped if the canvas still has no size.
        if (g2d == null) {
            try {
                allocateOverlayAndRasterImages();
            } catch (Exception e) {
                e.printStackTrace();
            }
            g2d = m_OverlayG2D;
            if (g2d == null) {
                return;
            }
        }
        // The Clear composite wipes the previous frame's overlay to full transparency before
        // anything is drawn.
        Composite oldComposite = g2d.getComposite();
        g2d.setComposite(AlphaComposite.Clear);
        g2d.fillRect(0, 0, getWidth(), getHeight()); //clear the overlay buffer
        g2d.setComposite(oldComposite);
        Font j3dOldFont = j3dg2d.getFont();

        boolean isOverlayImageEmpty = true;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // While a move-mode drag runs, only the angle or length readout is drawn, in place of the
        // measurements; e.g. a Z rotation of 0.5236 rad reads "Z: 30.0 deg".
        if (m_ShowRotationAngle || m_ShowTranslationLength) {
            j3dg2d.setColor(Color.WHITE);
            j3dg2d.setFont(m_InfoFont);
            String axis = "";
            if (m_AxisDragDirection == PickedAxis.X_AXIS) {
                axis = "X";
            } else if (m_AxisDragDirection == PickedAxis.Y_AXIS) {
                axis = "Y";
            }
            if (m_AxisDragDirection == PickedAxis.Z_AXIS) {
                axis = "Z";
            }
            if (m_ShowRotationAngle) {
                j3dg2d.drawString(axis + ": " + m_DecFormat.format(Math.toDegrees(m_RotationAngle)) + " deg ", 3, getHeight() - 5);

            } else if (m_ShowTranslationLength) {
                j3dg2d.drawString(axis + ": " + m_DecFormat.format(m_TranslationLength) + " mm ", 3, getHeight() - 5);
            }
            j3dg2d.flush(true);
            j3dg2d.setFont(j3dOldFont);
        } else if (m_GUIMode == GUIMode.SHOW_MEASUREMENTS || m_GUIMode == GUIMode.MEASURE || m_GUIMode == GUIMode.MEASURE_2SURF || m_GUIMode == GUIMode.SELECT_MEASUREMENT) {
            LinkedList<ControllableShape3D> controlledShapes = new LinkedList();
            ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
            for (ControllableShape3D cs : controlledShapes) {
                if (cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
                    SurfaceModel sm = (SurfaceModel) cs.getUserData();
                    cs.getTransform(m_LocalToVW);
                    LinkedList<CAnnotation> measurements = sm.getMeasurements();
                    if (measurements == null) {
                        continue;
                    }
                    synchronized (measurements) {
                        // The last annotation is remembered so that its running total is left out
                        // below.
                        CAnnotation last = null;
                        if (measurements != null && !measurements.isEmpty()) {
                            last = measurements.getLast();
                        }
                        synchronized (measurements) {
                            float labelOffset = 15.0f;
                            GeneralPath gp = new GeneralPath();
                            Rectangle2D box = new Rectangle2D.Double();
                            //render the distance annotations (type 19), if available
                            for (CAnnotation measurement : measurements) {
                                if (measurement == null || measurement.getVertices() == null || measurement.getVertices().size() == 0) {
                                    continue;
                                }
                                //status 1: shown
                                if (measurement.getAnnotation().getStatus() != 1) {
                                    continue;
                                }
                                if (measurement.getType() != 19) {
                                    continue;
                                }
                                String dist = measurement.getText();
                                // Vertex coordinates are integers in thousandths, so 12345 becomes
                                // 12.345. This point is projected as a world point directly,
                                // without m_LocalToVW.
                                int pointX = measurement.getVertices().getFirst().getX();
                                int pointY = measurement.getVertices().getFirst().getY();
                                int pointZ = measurement.getVertices().getFirst().getZ();
                                Point3d point = new Point3d(pointX / 1000.0, pointY / 1000.0, pointZ / 1000.0);
                                // A 15-pixel leader line runs up and right from the point to the
                                // label. The label is drawn twice, one pixel apart, white then
                                // black, which gives black text with a white shadow.
                                gp.reset();
                                get3DTo2DPointVW(point, m_P2dDev);
                                gp.moveTo((float) m_P2dDev.x, (float) m_P2dDev.y);
                                gp.lineTo(((float) m_P2dDev.x) + labelOffset, ((float) m_P2dDev.y) - labelOffset);
                                g2d.setColor(Color.RED);
                                g2d.draw(gp);
                                box.setRect(m_P2dDev.x - 1, m_P2dDev.y - 1, 3, 3);
                                g2d.setColor(Color.WHITE);
                                g2d.fill(box);
                                g2d.setColor(Color.GRAY);
                                g2d.draw(box);
                                g2d.setColor(Color.WHITE);
                                g2d.drawString(dist, ((float) (m_P2dDev.x + 0.5)) + labelOffset + 1, ((float) (m_P2dDev.y + 0.5)) - labelOffset + 1);
                                g2d.setColor(Color.BLACK);
                                g2d.drawString(dist, ((float) (m_P2dDev.x + 0.5)) + labelOffset, ((float) (m_P2dDev.y + 0.5)) - labelOffset);
                            }
                        }
                        // Second pass draws the other shown annotations as polylines, with vertex
                        // boxes and per-segment lengths.
                        for (CAnnotation measurement : measurements) {
                            if (measurement == null || measurement.getVertices() == null || measurement.getVertices().size() == 0) {
                                continue;
                            }
                            if (measurement.getAnnotation().getStatus() != 1) {
                                continue;
                            }
                            if (measurement.getType() == 19) {
                                continue; //skip, were rendered above
                            }
                            if (isOverlayImageEmpty) {
                                isOverlayImageEmpty = false;
                            }
                            int offset = 1;
                            boolean first = true;
                            // The projected polyline is cached in the annotation's first shape,
                            // created on demand; mousePressed hit-tests this cached path in
                            // SELECT_MEASUREMENT mode, so it matches the last rendered view.
                            Shape shapes[] = measurement.getShapes();
                            if (shapes == null) {
                                shapes = new Shape[1];
                                measurement.setShapes(shapes);
                                shapes[0] = new GeneralPath();
                            }
                            m_GP = (GeneralPath) shapes[0];
                            m_GP.reset();
                            LinkedList<AnnotationVertex> vertices = measurement.getVertices();
                            // The path is stroked once per vertex as it grows; the last stroke
                            // covers the whole polyline.
                            for (AnnotationVertex vertex : vertices) {
                                m_P3d.set(vertex.getX() / 1000.0, vertex.getY() / 1000.0, vertex.getZ() / 1000.0);
                                m_LocalToVW.transform(m_P3d, m_TmpPnt3d);
                                get3DTo2DPointVW(m_TmpPnt3d, m_P2d_1);
                                if (first) {
                                    m_GP.moveTo(m_P2d_1.x, m_P2d_1.y);
                                    first = false;
                                } else {
                                    m_GP.lineTo(m_P2d_1.x, m_P2d_1.y);

                                }
                                if (measurement.isSelected()) {
                                    g2d.setColor(Color.BLUE);
                                } else {
                                    g2d.setColor(Color.RED);
                                }
                                g2d.draw(m_GP);
                            }
                            for (AnnotationVertex vertex : vertices) {
                                m_P3d.set(vertex.getX() / 1000.0, vertex.getY() / 1000.0, vertex.getZ() / 1000.0);
                                m_LocalToVW.transform(m_P3d, m_TmpPnt3d);
                                get3DTo2DPointVW(m_TmpPnt3d, m_P2d_1);
                                m_Box.setRect(m_P2d_1.x - offset, m_P2d_1.y - offset, 3, 3);
                                g2d.setColor(Color.WHITE);
                                g2d.fill(m_Box);
                                g2d.setColor(Color.GRAY);
                                g2d.draw(m_Box);
                            }
                            // Segment lengths are taken between the untransformed vertices, in
                            // model units, and labelled at each projected midpoint; e.g. vertices
                            // (0,0,0) and (3000,4000,0) give 5.0.
                            double total = 0;
                            if (vertices.size() > 1) {
                                for (int i = 0; i < vertices.size() - 1; i++) {
                                    m_P3d_1.set(vertices.get(i).getX() / 1000.0, vertices.get(i).getY() / 1000.0, vertices.get(i).getZ() / 1000.0);
                                    m_P3d_2.set(vertices.get(i + 1).getX() / 1000.0, vertices.get(i + 1).getY() / 1000.0, vertices.get(i + 1).getZ() / 1000.0);
                                    m_LocalToVW.transform(m_P3d_1, m_TmpPnt3d);
                                    get3DTo2DPointVW(m_TmpPnt3d, m_P2d_1);
                                    m_LocalToVW.transform(m_P3d_2, m_TmpPnt3d);
                                    get3DTo2DPointVW(m_TmpPnt3d, m_P2d_2);
                                    double length = m_P3d_2.distance(m_P3d_1);
                                    total += length;
                                    g2d.setColor(Color.BLACK);
                                    g2d.drawString(m_DecFormat.format(length), ((float) ((m_P2d_1.x + m_P2d_2.x) / 2 + 0.5)) + 1, ((float) ((m_P2d_1.y + m_P2d_2.y) / 2 + 0.5)) + 1);
                                    g2d.setColor(Color.WHITE);
                                    g2d.drawString(m_DecFormat.format(length), ((float) ((m_P2d_1.x + m_P2d_2.x) / 2 + 0.5)), ((float) ((m_P2d_1.y + m_P2d_2.y) / 2 + 0.5)));
                                    // For polylines with three or more vertices, the running total
                                    // is written after the last vertex, except on the last
                                    // annotation in the list.
                                    if (measurement != last && vertices.size() > 2 && i == vertices.size() - 2) {
                                        g2d.setColor(Color.BLACK);
                                        g2d.drawString("= " + m_DecFormat.format(total), ((float) (m_P2d_2.x + 0.5)) + 1, ((float) (m_P2d_2.y + 0.5)) + 1);
                                        g2d.setColor(Color.WHITE);
                                        g2d.drawString("= " + m_DecFormat.format(total), ((float) (m_P2d_2.x + 0.5)), ((float) (m_P2d_2.y + 0.5)));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Deviation readout: a hit reported by mouseMoved is latched into m_P3dDevPrev and stays
        // drawn until a later move misses the deviation map.
        if (m_GUIMode == GUIMode.SHOW_DEVIATION && (m_Sdc != null || m_SdcF != null)) {
            if (m_HitFound) {
                m_P3dDevPrev.set(m_P3dDev);
                m_DrawDistance = true;
                m_HitFound = false;
            }
            if (m_MouseMovingNoHit) {
                m_DrawDistance = false;
            }
            double distance = 0;
            // The distance is recomputed every frame from m_P3dDev and labelled at the projected
            // hit point with three decimals.
            if (m_DrawDistance) {
                if (m_Sdc != null) {
                    distance = m_Sdc.findClosestDistance(m_P3dDev);
                } else {
                    distance = m_SdcF.findClosestDistance(m_P3dDev);
                }

                get3DTo2DPointVW(m_P3dDevPrev, m_P2dDev);
                g2d.setColor(Color.WHITE);
                g2d.drawString(m_DecFormatDev.format(distance) + " mm", ((float) (m_P2dDev.x + 0.5)) + 1, ((float) (m_P2dDev.y + 0.5)) + 1);
                g2d.setColor(Color.BLACK);
                g2d.drawString(m_DecFormatDev.format(distance) + " mm", ((float) (m_P2dDev.x + 0.5)), ((float) (m_P2dDev.y + 0.5)));

            }
            GeneralPath gp = new GeneralPath();
            Rectangle2D box = new Rectangle2D.Double();
            //render the distance annotations, if available
            if (m_CurCS != null) {
                // Distance annotations of the current shape are drawn here in the same way as in
                // the measurement branch, without the other annotation types.
                if (m_CurCS.getUserData() instanceof SurfaceModel) {
                    SurfaceModel curSM = (SurfaceModel) m_CurCS.getUserData();
                    LinkedList<CAnnotation> measurements = curSM.getMeasurements();
                    if (measurements != null) {
                        synchronized (measurements) {
                            float labelOffset = 15.0f;
                            for (CAnnotation measurement : measurements) {
                                if (measurement == null || measurement.getVertices() == null || measurement.getVertices().size() == 0) {
                                    continue;
                                }
                                if (measurement.getAnnotation().getStatus() != 1) {
                                    continue;
                                }
                                if (measurement.getType() != 19) {
                                    continue;
                                }
                                String dist = measurement.getText();
                                int pointX = measurement.getVertices().getFirst().getX();
                                int pointY = measurement.getVertices().getFirst().getY();
                                int pointZ = measurement.getVertices().getFirst().getZ();
                                Point3d point = new Point3d(pointX / 1000.0, pointY / 1000.0, pointZ / 1000.0);
                                gp.reset();
                                get3DTo2DPointVW(point, m_P2dDev);
                                gp.moveTo((float) m_P2dDev.x, (float) m_P2dDev.y);
                                gp.lineTo(((float) m_P2dDev.x) + labelOffset, ((float) m_P2dDev.y) - labelOffset);
                                g2d.setColor(Color.RED);
                                g2d.draw(gp);
                                box.setRect(m_P2dDev.x - 1, m_P2dDev.y - 1, 3, 3);
                                g2d.setColor(Color.WHITE);
                                g2d.fill(box);
                                g2d.setColor(Color.GRAY);
                                g2d.draw(box);
                                g2d.setColor(Color.WHITE);
                                g2d.drawString(dist, ((float) (m_P2dDev.x + 0.5)) + labelOffset + 1, ((float) (m_P2dDev.y + 0.5)) - labelOffset + 1);
                                g2d.setColor(Color.BLACK);
                                g2d.drawString(dist, ((float) (m_P2dDev.x + 0.5)) + labelOffset, ((float) (m_P2dDev.y + 0.5)) - labelOffset);
                            }
                        }
                    }
                }
            }
        }

        //image acquisition system grid
        if (m_ShowProfaceGrid) {

            // Grid centered on the canvas: each count steps mmUnit pixels. It draws short ticks at
            // every step, longer ticks every 5 and 10, dashed full lines at odd multiples of 25,
            // and solid full lines labelled cnt/10 every 50. Ticks and labels appear only in
            // parallel projection; the lines appear in both projections.
            Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, (float) 0.8);
            g2d.setComposite(c);

            g2d.setColor(Color.RED);
            int w = m_BIOverlay.getWidth();
            int h = m_BIOverlay.getHeight();

            int xPos = w / 2;
            int yPos = h / 2;

            // Pixels per step; with m_PixelSize 0.25 a step is 4 pixels, so the first labelled
            // line, "5", lies 200 pixels from the center.
            double mmUnit = 1.0 / m_PixelSize;
            int valuePos = 0;
            int cnt = 0;
            int xoff = g2d.getFont().getSize() / 4;
            int yoff = g2d.getFont().getSize() + 1;
            int intValPos = 0;
            int intValNeg = 0;
            int lastxPos = xPos;
            int lastxNeg = xPos;
            g2d.drawLine(xPos, yPos, xPos + w / 2, yPos);
            g2d.drawLine(xPos, yPos, xPos - w / 2, yPos);
            // x runs up to half the width, and each step places matching ticks right (intValPos)
            // and left (intValNeg) of the center.
            for (double x = 0.0; x < (w / 2) + 1; x += mmUnit) {
                intValPos = (int) x + xPos;
                intValNeg = (int) -x + xPos;
                if (cnt % 10 == 0) {
                    if (m_IsParallelProjection) {
                        g2d.drawLine(intValPos, yPos - 1, intValPos, yPos - 10);
                        g2d.drawLine(intValNeg, yPos - 1, intValNeg, yPos - 10);
                    }
                    lastxPos = intValPos;
                    lastxNeg = intValNeg;
                    if (cnt % 50 == 0 && cnt != 0) {
                        if (m_IsParallelProjection) {
                            g2d.drawString("" + cnt / 10, intValPos - xoff, yPos - yoff);
                            g2d.drawString("" + (-cnt / 10), intValNeg - xoff, yPos - yoff);
                        }
                        g2d.drawLine(intValPos, h, intValPos, 0);
                        g2d.drawLine(intValNeg, h, intValNeg, 0);
                    }
                } else if (cnt % 5 == 0) {
                    if (m_IsParallelProjection) {
                        g2d.drawLine(intValPos, yPos - 1, intValPos, yPos - 7);
                        g2d.drawLine(intValNeg, yPos - 1, intValNeg, yPos - 7);
                    }

                    lastxPos = intValPos;
                    lastxNeg = intValNeg;
                    if (cnt % 25 == 0) {
                        Stroke oldStroke = g2d.getStroke();
                        g2d.setStroke(new BasicStroke(1.0f,
                                BasicStroke.CAP_ROUND,
                                BasicStroke.JOIN_ROUND,
                                10.0f, new float[]{10, 10}, 0.0f));
                        g2d.drawLine(intValPos, h, intValPos, 0);
                        g2d.drawLine(intValNeg, h, intValNeg, 0);
                        g2d.setStroke(oldStroke);
                    }
                } else {
                    // A plain step is skipped when rounding lands on the pixel of the previous
                    // tick, which happens when a step is smaller than one pixel.
                    if (intValPos != lastxPos) {
                        if (m_IsParallelProjection) {
                            g2d.drawLine(intValPos, yPos - 1, intValPos, yPos - 5);
                            g2d.drawLine(intValNeg, yPos - 1, intValNeg, yPos - 5);
                        }
                        lastxPos = intValPos;
                        lastxNeg = intValNeg;
                    }
                }
                cnt++;
            }
            // Vertical axis: cnt counts down, so labels below the center (larger y) read negative
            // and labels above read positive; e.g. cnt -50 labels "-5" below and "5" above. Java's
            // % keeps -50 % 10 == 0.
            cnt = 0;
            xoff = g2d.getFont().getSize() + 1;
            yoff = g2d.getFont().getSize() / 2 - 1;
            int lastyPos = yPos;
            int lastyNeg = yPos;
            g2d.drawLine(xPos, yPos, xPos, yPos + h / 2);
            g2d.drawLine(xPos, yPos, xPos, yPos - h / 2);
            for (double y = 0.0; y < (h / 2); y += mmUnit) {
                intValPos = (int) y + yPos;
                intValNeg = (int) -y + yPos;
                if (cnt % 10 == 0) {
                    if (m_IsParallelProjection) {
                        g2d.drawLine(xPos + 1, intValPos, xPos + 10, intValPos);
                        g2d.drawLine(xPos + 1, intValNeg, xPos + 10, intValNeg);
                    }
                    lastyPos = intValPos;
                    lastyNeg = intValNeg;
                    if (cnt % 50 == 0 && cnt != 0) {
                        if (m_IsParallelProjection) {
                            g2d.drawString("" + cnt / 10, xPos + xoff, intValPos + yoff);
                            g2d.drawString("" + (-cnt / 10), xPos + xoff, intValNeg + yoff);
                        }
                        g2d.drawLine(0, intValPos, w, intValPos);
                        g2d.drawLine(0, intValNeg, w, intValNeg);
                    }
                } else if (cnt % 5 == 0) {
                    if (m_IsParallelProjection) {
                        g2d.drawLine(xPos + 1, intValPos, xPos + 7, intValPos);
                        g2d.drawLine(xPos + 1, intValNeg, xPos + 7, intValNeg);
                    }

                    lastyPos = intValPos;
                    lastyNeg = intValNeg;
                    if (cnt % 25 == 0) {
                        Stroke oldStroke = g2d.getStroke();
                        g2d.setStroke(new BasicStroke(1.0f,
                                BasicStroke.CAP_ROUND,
                                BasicStroke.JOIN_ROUND,
                                10.0f, new float[]{10, 10}, 0.0f));
                        g2d.drawLine(0, intValPos, w, intValPos);
                        g2d.drawLine(0, intValNeg, w, intValNeg);
                        g2d.setStroke(oldStroke);
                    }
                } else {
                    if (intValPos != lastyPos) {
                        if (m_IsParallelProjection) {
                            g2d.drawLine(xPos + 1, intValPos, xPos + 5, intValPos);
                            g2d.drawLine(xPos + 1, intValNeg, xPos + 5, intValNeg);
                        }
                        lastyPos = intValPos;
                        lastyNeg = intValNeg;
                    }
                }
                cnt--;
            }
            if (isOverlayImageEmpty) {
                isOverlayImageEmpty = false;
            }

        }
        if (m_ROIType == ROIType.RECTANGLE) {

            // setROIType and clearROI keep m_ROI a Rectangle2D while the type is RECTANGLE.
            Rectangle2D roi = (Rectangle2D) m_ROI;
            // Rectangle ROI: translucent fill at 0.35 alpha and a blue outline, then four white
            // handle boxes of m_ControlBoxSide centered on the corners, the same squares
            // mousePressed tests.
            Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, (float) 0.35);
            g2d.setComposite(c);
            g2d.setColor(Color.GRAY);
            g2d.fill(m_ROI);
            g2d.setColor(Color.BLUE);
            g2d.draw(m_ROI);
            int offset = m_ControlBoxSide / 2;

            Rectangle2D box = new Rectangle2D.Double();

            box.setRect(roi.getX() - offset, roi.getY() - offset, m_ControlBoxSide, m_ControlBoxSide);
            g2d.setColor(Color.WHITE);
            g2d.fill(box);

            box.setRect(roi.getX() + roi.getWidth() - offset, roi.getY() - offset, m_ControlBoxSide, m_ControlBoxSide);
            g2d.setColor(Color.WHITE);
            g2d.fill(box);

            box.setRect(roi.getX() + roi.getWidth() - offset, roi.getY() + roi.getHeight() - offset, m_ControlBoxSide, m_ControlBoxSide);
            g2d.setColor(Color.WHITE);
            g2d.fill(box);

            box.setRect(roi.getX() - offset, roi.getY() + roi.getHeight() - offset, m_ControlBoxSide, m_ControlBoxSide);
            g2d.setColor(Color.WHITE);
            g2d.fill(box);
        } else {

            // Other ROI types: the general path is filled translucent and outlined in blue, and
            // each clicked vertex gets a 3-pixel box; in paint modes the path is empty.
            Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, (float) 0.35);
            g2d.setComposite(c);
            g2d.setColor(Color.GRAY);
            g2d.fill(m_ROI);
            g2d.setComposite(oldComposite);
            g2d.setColor(Color.BLUE);
            g2d.draw(m_ROI);
            int offset = 1;
            if (isOverlayImageEmpty) {
                isOverlayImageEmpty = m_GP_ROI_Points.size() == 0;
            }
            synchronized (m_GP_ROI_Points) {
                for (Point p : m_GP_ROI_Points) {
                    Rectangle2D box = new Rectangle2D.Double();
                    box.setRect(p.getX() - offset, p.getY() - offset, 3, 3);
                    g2d.setColor(Color.WHITE);
                    g2d.fill(box);
                    g2d.setColor(Color.GRAY);
                    g2d.draw(box);
                }
            }
            //draw snapshot button
            int w = m_BIOverlay.getWidth();
            if (m_SimpleUniverse == null) {
                g2d.drawImage(ResImg.loadImage("i_snapshot_16.png"), w - 26, 16, null);
            }
        }
        // Paint brush: during a paint drag, each frame appends a circle at m_PBPoint to m_PBPoints
        // and paints it into m_PBOverlay, so the painted area grows per rendered frame, not per
        // mouse event. Otherwise only the brush outline is drawn, as a cursor.
        if ((m_ROIType == ROIType.PAINTBRUSH || m_ROIType == ROIType.TRIM_PAINTBRUSH) && m_GUIMode == GUIMode.ROI) {
            if (m_DraggedAndPaint) {
                Ellipse2D.Double m_ROIEllipse = new Ellipse2D.Double(m_PBPoint.x, m_PBPoint.y, m_PBSize, m_PBSize);
                m_PBPoints.add(m_ROIEllipse);
                Graphics2D g2d_pb = m_PBOverlay.createGraphics();
                Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, (float) 0.35);
                g2d_pb.setComposite(c);

                g2d_pb.setColor(m_SelectionColor);
                g2d_pb.fill(m_ROIEllipse);
                g2d_pb.draw(m_ROIEllipse);

            } else {
                g2d.setColor(m_SelectionColor);
                m_ROIEllipse = new Ellipse2D.Double(m_PBPoint.x, m_PBPoint.y, m_PBSize, m_PBSize);
                g2d.draw(m_ROIEllipse);
            }
            // Painted circles go down before m_BIOverlay, so the cursor and the other overlay
            // items sit above them.
            if(m_PBOverlay != null) {
                j3dg2d.drawAndFlushImage(m_PBOverlay, 0, 0, this);
            }
            
        }

        //Finally, draw the overlay image and flush the Java 3D Graphics2D buffer
        g2d.setComposite(oldComposite);
        j3dg2d.drawAndFlushImage(m_BIOverlay, 0, 0, this);
    }

    /**
     * Frame duration in seconds, measured from preRender.
     */
    @Override
    public void postSwap() {
        long endTime = System.nanoTime();
        double execTime = (endTime - startTime) / 1e9;
    }

    /**
     * Goes through updateView so that overlays tied to the mode change on the next frame.
     */
    public void setGUIMode(GUIMode mode) {
        m_GUIMode = mode;
        updateView();
    }

    public void setROIType(ROIType type) {
        m_ROIType = type;
        // A switch to or from RECTANGLE starts an empty ROI of the shape the new type casts to.
        if ((type == ROIType.RECTANGLE) != (m_ROI instanceof Rectangle2D)) {
            clearROI();
        }
    }

    public ROIType getROIType() {
        return m_ROIType;
    }

    public GUIMode getGUIMode() {
        return m_GUIMode;
    }

    public double getScaleFor2DSnapshot() {
        return m_ScaleFor2DSnapshot;
    }

    public double getPixelSize() {
        return m_PixelSize;
    }

    /**
     * Either calculator may be null; the deviation readout needs at least one and prefers sdc.
     */
    public void setSurfaceDeviationCalculator(SurfaceDeviationCalculator sdc, SurfaceDeviationCalculatorF sdcF) {
        m_Sdc = sdc;
        m_SdcF = sdcF;
    }

    /**
     * Camera pose: translate to the COI, pan about z, tilt about x by -m_Tilt, then back off
     * m_EyePos along the local z; e.g. pan 90 with tilt -90 puts the camera at COI + (600, 0, 0).
     * It returns the shared m_ViewTransform, which the next call overwrites in place.
     */
    public Transform3D getCameraInWorldTfx() {
        //pan around the z-axis
        //tilt around the x-axis
        //center of interest in world space
        m_COI.setTranslation(new Vector3d(m_X, m_Y, m_Z));
        m_TfxPan.rotZ(Math.toRadians(m_Pan));
        m_TfxTilt.rotX(Math.toRadians(-m_Tilt));
        m_TfxZ.setTranslation(new Vector3d(0, 0, m_EyePos));
        m_TfxTemp.mul(m_COI, m_TfxPan);
        m_TfxTemp.mul(m_TfxTemp, m_TfxTilt);
        m_ViewTransform.mul(m_TfxTemp, m_TfxZ);
        return m_ViewTransform;

    }

    /**
     * Same pan/tilt rotation about a COI at the origin, with the camera at -offset along its local
     * z. With doFlip it is first turned 180 degrees about y, which moves it to +offset facing the
     * other way. It builds fresh objects and leaves the shared camera fields untouched.
     */
    public Transform3D getCameraInWorldTfx(double offset, boolean doFlip) {
        //pan around the z-axis
        //tilt around the x-axis
        //center of interest at the origin

        Transform3D tfx = new Transform3D();
        Transform3D tempTfx = new Transform3D();
        Transform3D coiTfx = new Transform3D();
        Transform3D panTfx = new Transform3D();
        Transform3D tiltTfx = new Transform3D();
        Transform3D flipCamTfx = new Transform3D();
        Transform3D offsetTfx = new Transform3D();

        coiTfx.setTranslation(new Vector3d(0.0, 0, 0));
        panTfx.rotZ(Math.toRadians(m_Pan));
        tiltTfx.rotX(Math.toRadians(-m_Tilt));
        flipCamTfx.rotY(Math.PI);
        offsetTfx.setTranslation(new Vector3d(0, 0, -offset));
        tempTfx.mul(coiTfx, panTfx);
        tempTfx.mul(tempTfx, tiltTfx);
        if (doFlip) {
            tempTfx.mul(tempTfx, flipCamTfx);
        }
        tfx.mul(tempTfx, offsetTfx);
        return tfx;

    }

    /**
     * Pose for the current COI and eye distance with pan and tilt offsets added; the tilt offset
     * is added after negation, so rotX uses -m_Tilt + tilt. The result is a new transform, but the
     * shared m_COI, m_TfxPan, m_TfxTilt, m_TfxZ and m_TfxTemp are overwritten.
     */
    public Transform3D getCameraTfx(int pan, int tilt) {
        //pan around the z-axis
        //tilt around the x-axis
        //center of interest in world space

        Transform3D tfx = new Transform3D();
        m_COI.setTranslation(new Vector3d(m_X, m_Y, m_Z));
        m_TfxPan.rotZ(Math.toRadians(m_Pan + pan));
        m_TfxTilt.rotX(Math.toRadians(-m_Tilt + tilt));
        m_TfxZ.setTranslation(new Vector3d(0, 0, m_EyePos));
        m_TfxTemp.mul(m_COI, m_TfxPan);
        m_TfxTemp.mul(m_TfxTemp, m_TfxTilt);
        tfx.mul(m_TfxTemp, m_TfxZ);
        return tfx;

    }

    /**
     * Pushes the current camera state into the scene graph: refreshes the controlled shapes, sets
     * light and projection, then the view platform transform. The interaction handlers end with
     * this call to apply their changes.
     */
    public void updateView() {
        // Before setUniverse (first constructor) there is no view or light to update.
        if (m_Universe == null && m_SimpleUniverse == null) {
            return;
        }
        refreshControlledShapes();

        m_ViewTransform = getCameraInWorldTfx();
        // Transform3D.get(Vector3f) reads the translation, which is the camera position; negated,
        // the light points from the camera toward the world origin, e.g. camera (0, 600, 50) gives
        // (0, -600, -50).
        m_ViewTransform.get(m_LightDirection);
        m_LightDirection.negate();
        m_DirectionalLight.setDirection(m_LightDirection);

        if (m_IsParallelProjection) {
            // First parallel setup fixes the physical screen size from m_Zoom: width is pixel size
            // times pixel width, and height keeps the screen's physical aspect ratio. E.g. 0.6 and
            // 800 pixels give 480, and an aspect of 0.5625 gives 270.
            if (!m_ParallelProjectionInitDone) {
                m_PixelSize = m_Zoom;
                Screen3D screen3D = this.getScreen3D();
                double sw = screen3D.getPhysicalScreenWidth();
                double sh = screen3D.getPhysicalScreenHeight();
                double aspectRatio = 1.0;
                // A zero physical width falls back to a square aspect.
                if (sw > 0) {
                    aspectRatio = sh / sw;
                }

                //Set size of physical screen in meters.
                int width = (int) getSize().getWidth();
                int height = (int) getSize().getHeight();
                screen3D.setPhysicalScreenWidth(m_PixelSize * width);
                screen3D.setPhysicalScreenHeight(m_PixelSize * width * aspectRatio);
                m_ParallelProjectionInitDone = true;
            }

            m_View.setProjectionPolicy(View.PARALLEL_PROJECTION);
            m_View.setScreenScalePolicy(View.SCALE_EXPLICIT);
            m_View.setScreenScale(m_Scale);
        } else {
            m_View.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
            m_View.setFieldOfView(Math.toRadians(m_FOV));
        }

        m_View.setBackClipDistance(10000.0);
        m_VpTG.setTransform(m_ViewTransform);

    }

    public Transform3D getViewTransform() {
        return m_ViewTransform;
    }

    /**
     * Projects a virtual-world point to canvas pixels: world to image plate with the current view,
     * then image plate to pixel. The input is copied into m_TmpPnt3d first, so the input may be
     * m_TmpPnt3d itself, as it is in postRender.
     */
    public Point2d get3DTo2DPointVW(Point3d point3d, Point2d point2d) {
        m_TmpPnt3d.set(point3d);
        getVworldToImagePlate(m_TmpTfx);
        m_TmpTfx.transform(m_TmpPnt3d);

        getPixelLocationFromImagePlate(m_TmpPnt3d, point2d);
        return point2d;
    }

    /**
     * Expects a point already in image-plate coordinates, as the ROI methods produce by
     * transforming the mesh.
     */
    public Point2d get3DTo2DPoint(Point3d point3d, Point2d point2d) {
        getPixelLocationFromImagePlate(point3d, point2d);
        return point2d;

    }

    /**
     * True when any brush circle contains the pixel; an empty list gives false. The list is walked
     * without a lock, so a ConcurrentModificationException from postRender appending circles
     * restarts the walk after 10 ms.
     */
    public boolean isPointInsidePaintedROI(Point2d point) {

        boolean isInside = false;
        if (!m_PBPoints.isEmpty()) {
            while (true) {
                try {
                    for (Iterator iter = m_PBPoints.iterator(); iter.hasNext();) {
                        Ellipse2D pbp = (Ellipse2D) iter.next();
                        if (pbp.contains(point.x, point.y)) {
                            isInside = true;
                            break;
                        }
                    }
                    break;
                } catch (ConcurrentModificationException ex) {
                    System.out.println("PMCanvas3D:isPointInsidePaintedROI:concurrent modification of m_PBPoints, wait...");
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return isInside;
    }

    /**
     * World-point variant: projects the point into m_TmpPnt2d with get3DTo2DPointVW, then tests
     * the circles the same way.
     */
    public boolean isPointInsidePaintedROI(Point3d point) {
        boolean isInside = false;
        get3DTo2DPointVW(point, m_TmpPnt2d);
        if (!m_PBPoints.isEmpty()) {
            while (true) {
                try {
                    for (Iterator iter = m_PBPoints.iterator(); iter.hasNext();) {
                        Ellipse2D pbp = (Ellipse2D) iter.next();
                        if (pbp.contains(m_TmpPnt2d.x, m_TmpPnt2d.y)) {
                            isInside = true;
                            break;
                        }
                    }
                    break;
                } catch (ConcurrentModificationException ex) {
                    System.out.println("PMCanvas3D:isPointInsidePaintedROI:concurrent modification of m_PBPoints, wait...");
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return isInside;
    }

    /**
     * Projects the world point and tests it against m_ROI; an empty path or a zero-size rectangle
     * contains no point.
     */
    public boolean isPointInsideROI(Point3d point) {
        get3DTo2DPointVW(point, m_TmpPnt2d);
        return m_ROI.contains(m_TmpPnt2d.x, m_TmpPnt2d.y);
    }

    /**
     * Turns drag deltas into ROI edits, shape moves, camera pans or orbits, depending on mode,
     * modifiers and buttons; dx and dy are relative to the previous event through m_Anchor.
     */
    public void mouseDragged(MouseEvent me) {
        setCursor(HAND_CURSOR);
        m_Dragged = true;
        final int x = me.getX();
        final int y = me.getY();
        int dx = (short) (x - m_Anchor.x);
        int dy = (short) (y - m_Anchor.y);

        // ROI editing takes the drag unless Alt (orbit) or Control is held.
        if (m_GUIMode == GUIMode.ROI && !me.isAltDown() && !me.isControlDown()) {
            // Handle drags recompute the rectangle from m_CacheROI and the offset from the press
            // point. A handle pulled past the opposite edge flips the rectangle, keeping width and
            // height positive.
            if (m_ROIType == ROIType.RECTANGLE) {
                Rectangle2D roi = (Rectangle2D) m_ROI;
                int dxROI = me.getX() - (int) m_ROIAnchor.getX();
                int dyROI = me.getY() - (int) m_ROIAnchor.getY();

                // Upper-left handle: x and width change together. E.g. cache x 100, width 50, drag
                // +70 gives width -20, which flips to x 150, width 20, spanning from the old right
                // edge to the mouse.
                if (m_ClickedROIControl == ClickedROIControl.UPPER_LEFT) {
                    int roix = (int) m_CacheROI.getX() + dxROI;
                    int w = (int) m_CacheROI.getWidth() - dxROI;
                    if (w < 0) {
                        roix += w;
                        w = -w;
                    }
                    int roiy = (int) m_CacheROI.getY() + dyROI;
                    int h = (int) m_CacheROI.getHeight() - dyROI;
                    if (h < 0) {
                        roiy = (int) m_CacheROI.getY() + (int) m_CacheROI.getHeight();
                        h = -h;
                    }
                    roi.setRect(roix, roiy, w, h);
                } else if (m_ClickedROIControl == ClickedROIControl.UPPER_RIGHT) {
                    int roix = (int) m_CacheROI.getX();
                    int w = (int) m_CacheROI.getWidth() + dxROI;
                    if (w < 0) {
                        roix += w;
                        w = (int) m_CacheROI.getX() - roix;
                    }
                    int roiy = (int) m_CacheROI.getY() + dyROI;
                    int h = (int) m_CacheROI.getHeight() - dyROI;
                    if (h < 0) {
                        roiy = (int) m_CacheROI.getY() + (int) m_CacheROI.getHeight();
                        h = -h;
                    }
                    roi.setRect(roix, roiy, w, h);
                } else if (m_ClickedROIControl == ClickedROIControl.LOWER_RIGHT) {
                    int roix = (int) m_CacheROI.getX();
                    int w = (int) m_CacheROI.getWidth() + dxROI;
                    if (w < 0) {
                        roix += w;
                        w = (int) m_CacheROI.getX() - roix;
                    }
                    int roiy = (int) m_CacheROI.getY();
                    int h = (int) m_CacheROI.getHeight() + dyROI;
                    if (h < 0) {
                        roiy += h;
                        h = (int) m_CacheROI.getY() - roiy;
                    }
                    roi.setRect(roix, roiy, w, h);
                } else if (m_ClickedROIControl == ClickedROIControl.LOWER_LEFT) {
                    int roix = (int) m_CacheROI.getX() + dxROI;
                    int w = (int) m_CacheROI.getWidth() - dxROI;
                    if (w < 0) {
                        roix += w;
                        w = -w;
                    }
                    int roiy = (int) m_CacheROI.getY();
                    int h = (int) m_CacheROI.getHeight() + dyROI;
                    if (h < 0) {
                        roiy += h;
                        h = (int) m_CacheROI.getY() - roiy;
                    }
                    roi.setRect(roix, roiy, w, h);
                } else if (m_ClickedROIControl == ClickedROIControl.BASE) {
                    roi.setRect(m_CacheROI.getX() + dxROI, m_CacheROI.getY() + dyROI, m_CacheROI.getWidth(), m_CacheROI.getHeight());
                    updateView();
                } else {
                    roi.setRect(
                            Math.min(me.getX(), m_ROIAnchor.x), //upper left
                            Math.min(me.getY(), m_ROIAnchor.y),
                            Math.abs(me.getX() - m_ROIAnchor.x), //size
                            Math.abs(me.getY() - m_ROIAnchor.y));
                }
            } else if (m_ROIType == ROIType.GENERAL_PATH) {
                GeneralPath gp = (GeneralPath) m_ROI;
                if (m_GP_ROI_finished) {
                    if (m_ClickedROIControl == ClickedROIControl.BASE) {
                        AffineTransform at = new AffineTransform();
                        at.translate(dx, dy);
                        gp.transform(at);

                        //translate all points
                        synchronized (m_GP_ROI_Points) {
                            for (Point p : m_GP_ROI_Points) {
                                p.x += dx;
                                p.y += dy;

                            }
                        }
                        updateView();
                    }
                }
            } else if (m_ROIType == ROIType.PAINTBRUSH || m_ROIType == ROIType.TRIM_PAINTBRUSH) {
                m_DraggedAndPaint = true;
                m_PBPoint.x = x - m_PBSize / 2;
                m_PBPoint.y = y - m_PBSize / 2;
                updateView();
            }
        } else if (m_GUIMode == GUIMode.MOVE && !me.isAltDown()) {

            LinkedList<ControllableShape3D> controlledShapes = new LinkedList();
            ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
            // Arc drags rotate by intersecting the current pick ray with the arc locked on press,
            // so no pixel deltas are used.
            if (m_ArcClicked) {
                PickRay pickRay = createPickRay(this, me.getX(), me.getY());
                Point3d eyepos = new Point3d();
                Vector3d ray = new Vector3d();
                pickRay.get(eyepos, ray);
                for (int i = 0; i < controlledShapes.size(); i++) {
                    if (controlledShapes.get(i) == null || !controlledShapes.get(i).isSelected()) {
                        continue;
                    }
                    m_RotationAngle = controlledShapes.get(i).calculateArcIntersection(eyepos, ray, m_AxisDragDirection);
                    Object o = controlledShapes.get(i).getUserData();
                    //update internal params as well
                    if (o != null && o instanceof SurfaceModel) {
                        controlledShapes.get(i).getTransform(m_Tfx3D);
                        m_Tfx3D.get(m_TfxMatrix);
                        MatrixOp.getEulerAngles(m_TfxMatrix, m_EulerAngles);

                        SurfaceModel sm = (SurfaceModel) o;
                        if (sm.getSurfaceParams() != null) {
                            sm.getSurfaceParams().setRotX(m_EulerAngles.x);
                            sm.getSurfaceParams().setRotY(m_EulerAngles.y);
                            sm.getSurfaceParams().setRotZ(m_EulerAngles.z);
                        }
                    }
                }
            } else {
                // Otherwise left drags translate and other buttons rotate along
                // m_AxisDragDirection by pixel deltas, with dx negated before it is passed on.
                for (int i = 0; i < controlledShapes.size(); i++) {
                    if (controlledShapes.get(i) == null || !controlledShapes.get(i).isSelected()) {
                        continue;
                    }
                    if (SwingUtilities.isLeftMouseButton(me)) {
                        m_TranslationLength = controlledShapes.get(i).translatePixels(-dx, dy, m_AxisDragDirection);
                    } else {
                        m_RotationAngle = controlledShapes.get(i).rotatePixels(-dx, dy, m_AxisDragDirection);
                    }
                    Object o = controlledShapes.get(i).getUserData();
                    //update internal params as well
                    if (o != null && o instanceof SurfaceModel) {
                        controlledShapes.get(i).getTransform(m_Tfx3D);
                        m_Tfx3D.get(m_TfxMatrix);
                        SurfaceModel sm = (SurfaceModel) o;
                        // The translation column (m03, m13, m23) of the shape transform becomes
                        // the SurfaceParams position.
                        if (sm.getSurfaceParams() != null) {
                            sm.getSurfaceParams().setX(m_TfxMatrix.m03);
                            sm.getSurfaceParams().setY(m_TfxMatrix.m13);
                            sm.getSurfaceParams().setZ(m_TfxMatrix.m23);
                        }
                    }
                }
            }
            refreshControlledShapes(controlledShapes);
        } //translate left and right mouse button together
        else if (SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)) {
            // Pan: the camera shifts by (-dx, dy) world units in its own plane, and the COI is
            // taken as the point m_EyePos in front of the moved camera. E.g. a 10-pixel drag to
            // the right moves camera and COI 10 units along the camera's -x.
            Transform3D CinW = getCameraInWorldTfx();
            m_TfxTranslate.setTranslation(new Vector3d(-dx, dy, 0.0));
            m_NewCaminW.mul(CinW, m_TfxTranslate);
            m_COIinCam.setTranslation(new Vector3d(0, 0, -m_EyePos));
            m_NewCOIinW.mul(m_NewCaminW, m_COIinCam);
            m_NewCOIinW.get(m_COIVector);
            m_X = m_COIVector.x;
            m_Y = m_COIVector.y;
            m_Z = m_COIVector.z;
            // Marks the drag so that the click that follows does not recenter on a picked point.
            m_ShapeMoved = true;
            updateView();
        } else if (!SwingUtilities.isRightMouseButton(me) && (m_GUIMode != GUIMode.MOVE || me.isAltDown())
                && (m_GUIMode != GUIMode.MEASURE || me.isAltDown())
                && (m_GUIMode != GUIMode.MEASURE_2SURF || me.isAltDown())
                && (m_GUIMode != GUIMode.ROI || me.isAltDown())) {
            // The int compound assignment truncates: pan 180 with dx 10 gives 180 - 7.5 = 172.5,
            // stored as 172.
            m_Pan -= 0.75 * dx;
            m_Tilt += 0.75 * dy;
            // Orbiting cancels painting and keeps the brush cursor under the mouse.
            m_DraggedAndPaint = false;
            m_PBPoint.x = x - m_PBSize / 2;
            m_PBPoint.y = y - m_PBSize / 2;
            updateView();
        }
        // The next event's deltas are measured from here.
        m_Anchor.x = me.getX();
        m_Anchor.y = me.getY();
    }

    /**
     * Refreshes every controlled shape in the scene, using m_ControlledShapes as scratch and
     * clearing it afterwards, so the list keeps no references between calls.
     */
    public void refreshControlledShapes() {
        m_ControlledShapes.clear();
        ControllableShape3D.recurseAllControlledShapes(m_Scene, m_ControlledShapes);
        for (int i = 0; i < m_ControlledShapes.size(); i++) {
            m_ControlledShapes.get(i).refresh();
        }
        m_ControlledShapes.clear();
    }

    /**
     * Refreshes a list the caller has already collected, without walking the scene again.
     */
    public void refreshControlledShapes(LinkedList<ControllableShape3D> controlledShapes) {

        for (int i = 0; i < controlledShapes.size(); i++) {
            controlledShapes.get(i).refresh();
        }
    }

    /**
     * Renders the current view off-screen and returns it trimmed of black borders, padded to a
     * square when rectangle is true; it returns null without a current shape or when trimming
     * yields null.
     */
    public BufferedImage generateSnapShot(boolean rectangle) {
        if (m_CurCS == null) {
            return null;
        }
        System.out.println("PMCanvas3D:mouseClicked:snapshot icon");

        if (m_OffScreenCanvas3D == null) {
            System.out.println("PMCanvas3D:mouseClicked:Create OffScreen Canvas 3D");
            // Created once and added to m_View, so it renders from this canvas's viewpoint.
            m_OffScreenCanvas3D = createOffScreenCanvas(this, m_View);
        }
        Point loc = getLocationOnScreen();
        m_OffScreenCanvas3D.setOffScreenLocation(loc);
        Dimension dim = getSize();
        if (dim.width > 0 && dim.height > 0) {
            //off-screen background gradient
            m_Background.setImage(m_BlackBackground);
            // Rendered against the black background set just above; the gradient is put back right
            // after.
            m_Snapshot = m_OffScreenCanvas3D.doRender(dim.width, dim.height);
            m_Background.setImage(m_GradientBackground);

            //trim black edges
            m_Snapshot = RendererPanelRT.trimBlackEdges(m_Snapshot, null);
            if (m_Snapshot == null) {
                return null;
            }

            // Padding centers the image: e.g. 300x200 becomes 300x300 with the image at y 50. The
            // padded copy is returned, but m_Snapshot keeps the unpadded image.
            if (rectangle) {
                //if not a square, create one
                int w = m_Snapshot.getWidth();
                int h = m_Snapshot.getHeight();
                int nw = w;
                int nh = h;
                int xd = 0;
                int yd = 0;
                
                if (w != h) {
                    if (w > h) {
                        nw = w;
                        nh = w;
                        yd = (w-h)/2;
                    } else {
                        nw = h;
                        nh = h;
                        xd = (h-w)/2;
                    }
                    BufferedImage t = new BufferedImage(nw, nh, m_Snapshot.getType());
                    Graphics2D g2 = t.createGraphics();
                    g2.drawImage(m_Snapshot, xd, yd, null);
                    g2.dispose();
                    return t;

                }
            }
        }
        // With a zero-size canvas nothing is rendered and the previous m_Snapshot comes back.
        return m_Snapshot;
    }

    /**
     * Creates a snapshot of the canvas with given parameters
     * @param canvas
     * @param loc
     * @param dim
     * @param view
     * @return 
     */
    public BufferedImage generateSnapShot(PMCanvas3D canvas, Point loc, Dimension dim, View view) {

        // The off-screen canvas joins the view passed on the first call only; later calls reuse it
        // with the view it already belongs to.
        if (m_OffScreenCanvas3D == null) {
            m_OffScreenCanvas3D = createOffScreenCanvas(canvas, view);
        }
        // Parallel projection copies the source screen size and physical size so the off-screen
        // scale matches; perspective takes the source canvas's field of view.
        if (canvas.getProjectionMode() == ProjectionMode.PARALLEL) {
            Screen3D sOn = canvas.getScreen3D();
            Screen3D sOff = m_OffScreenCanvas3D.getScreen3D();
            Dimension screenDim = sOn.getSize();
            sOff.setSize(screenDim);
            sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth());
            sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight());

            view.setProjectionPolicy(View.PARALLEL_PROJECTION);
            view.setScreenScalePolicy(View.SCALE_EXPLICIT);
            view.setScreenScale(canvas.m_Scale);
        } else {
            view.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
            view.setFieldOfView(Math.toRadians(canvas.getCamFOV()));
        }

        view.setBackClipDistance(10000.0);

        m_OffScreenCanvas3D.setOffScreenLocation(loc);
        if (dim.width > 0 && dim.height > 0) {
            m_Snapshot = m_OffScreenCanvas3D.doRender(dim.width, dim.height);
            m_Snapshot = RendererPanelRT.trimBlackEdges(m_Snapshot, null);
        }

        if (m_Snapshot == null) {
            return null;
        }
        return m_Snapshot;
    }

    /**
     * Last image stored by the snapshot paths; the square-padded copy is never stored here.
     */
    public BufferedImage getSnapShot() {
        return m_Snapshot;

    }

    /**
     * Builds a single-buffered off-screen canvas on the default screen device and copies the
     * on-screen Screen3D pixel and physical size so both project alike. Adding it to the view
     * makes it share that view's camera.
     */
    private OffScreenCanvas3D createOffScreenCanvas(Canvas3D onScreenCanvas3D, View view) {
        GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
        template.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);
        OffScreenCanvas3D offScreenCanvas3D = new OffScreenCanvas3D(gc, true);
        System.out.println("Offscreen canvas: " + offScreenCanvas3D);
        //Copy parameters from main screen3D to off-screen
        Screen3D sOn = onScreenCanvas3D.getScreen3D();
        Screen3D sOff = offScreenCanvas3D.getScreen3D();
        Dimension dim = sOn.getSize();
        sOff.setSize(dim);
        sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth());
        sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight());
        view.addCanvas3D(offScreenCanvas3D);
        return offScreenCanvas3D;
    }

    /**
     * Moves the brush cursor and, in deviation mode, picks under the mouse to update the deviation
     * readout.
     */
    public void mouseMoved(MouseEvent me) {
        m_DraggedAndPaint = false;

        if (m_ROIType == ROIType.PAINTBRUSH || m_ROIType == ROIType.TRIM_PAINTBRUSH) {
            m_PBPoint.x = me.getX() - m_PBSize / 2;
            m_PBPoint.y = me.getY() - m_PBSize / 2;
            updateView();
        }
        // A hit counts only on a surface whose SurfaceModel has the deviation map's m_ImageID;
        // anything else leaves m_MouseMovingNoHit true, which turns the label off in the next
        // frame.
        if (m_GUIMode == GUIMode.SHOW_DEVIATION) {
            if (m_DeviationMapCS == null) {
                return;
            }
            m_MouseMovingNoHit = true;
            m_PickCanvas.setShapeLocation(me);
            PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();
            if (pickInfos != null && pickInfos.length > 0) {
                Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
                Node node = pickInfos[0].getNode();
                if (node != null) {
                    // PickInfo gives the point in the node's local coordinates; it is moved to
                    // world coordinates before use.
                    node.getLocalToVworld(m_Tfx3D);
                    m_Tfx3D.transform(intersectionPoint);
                    if (node.getUserData() != null) {
                        if (node.getUserData() instanceof ControllableShape3D) {
                            ControllableShape3D csPicked = (ControllableShape3D) node.getUserData();
                            if (csPicked != null) {
                                if (csPicked.getUserData() instanceof SurfaceModel && m_DeviationMapCS != null && m_DeviationMapCS.getUserData() instanceof SurfaceModel) {
                                    SurfaceModel smPicked = (SurfaceModel) csPicked.getUserData();
                                    SurfaceModel smDev = (SurfaceModel) m_DeviationMapCS.getUserData();
                                    if (smPicked.m_ImageID == smDev.m_ImageID) {
                                        m_HitFound = true;
                                        m_MouseMovingNoHit = false;
                                        m_P3dDev.set(intersectionPoint);
                                        updateView();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the snapshot icon on left clicks and camera recentering on right clicks; Shift
     * clicks and two-button clicks do nothing.
     */
    public void mouseClicked(MouseEvent me) {
        if (me.isShiftDown() && !me.isControlDown()) {
            //shift down: regardless the GUI mode, do nothing
        } else if (me.isShiftDown() && me.isControlDown()) {
            //do nothing
        } else if (SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)) {
            //do nothing
        } else if (!SwingUtilities.isRightMouseButton(me)) {
            if (SwingUtilities.isLeftMouseButton(me)) {
                //check for the 'snapshot' icon click
                int w = m_BIOverlay.getWidth();
                // Icon area is the 16-pixel square that postRender draws at (w-26, 16), active
                // only without an own SimpleUniverse.
                if (me.getX() >= w - 26 && me.getX() <= w - 26 + 16 && m_SimpleUniverse == null) {
                    if (me.getY() >= 16 && me.getY() <= 32) {
                        if (m_CurCS == null) {
                            return;
                        }
                        System.out.println("PMCanvas3D:mouseClicked:snapshot icon");

                        if (m_OffScreenCanvas3D == null) {
                            System.out.println("PMCanvas3D:mouseClicked:Create OffScreen Canvas 3D");
                            m_OffScreenCanvas3D = createOffScreenCanvas(this, m_View);
                        }
                        Point loc = getLocationOnScreen();
                        m_OffScreenCanvas3D.setOffScreenLocation(loc);
                        Dimension dim = getSize();
                        if (dim.width > 0 && dim.height > 0) {
                            // The physical screen size is copied again because the parallel wheel
                            // zoom changes it after the off-screen canvas exists.
                            Screen3D sOn = getScreen3D();
                            Screen3D sOff = m_OffScreenCanvas3D.getScreen3D();
                            //Set size of physical screen in meters.
                            sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth());
                            sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight());

                            //off-screen background gradient
                            m_Background.setImage(m_BlackBackground);
                            m_Snapshot = m_OffScreenCanvas3D.doRender(dim.width, dim.height);
                            m_Background.setImage(m_GradientBackground);

                            //trim black edges
                            m_Snapshot = RendererPanelRT.trimBlackEdges(m_Snapshot, m_BIOverlay);
                            // Trimming here also receives m_BIOverlay; the scale stored for 2D use
                            // is 1000 times the pixel size, e.g. 0.0005 gives 0.5.
                            m_ScaleFor2DSnapshot = 1000.0 * m_PixelSize;
                            if (m_Snapshot == null) {
                                return;
                            }
                            // Listeners are notified only after a non-null snapshot; the type code
                            // 70 is passed on as is.
                            fireModeChangeEvent(70, true);

                        }
                        
                        //make the background white
                        m_Background.setColor(1.0f, 1.0f, 1.0f);
                        updateView();
                        // The white background shows now, and a one-shot Swing timer sets it black
                        // 200 ms later on the event thread.
                        Timer t = new Timer(200, new ActionListener() {
                            public void actionPerformed(ActionEvent ae) {
                                //make the background black
                                m_Background.setColor(0.0f, 0.0f, 0.0f);
                                updateView();
                            }
                        });
                        t.setRepeats(false);
                        t.start();

                    }
                }
            }
        } else if (!m_Dragged && !m_ShapeMoved && SwingUtilities.isRightMouseButton(me) && (m_GUIMode == GUIMode.VIEW || m_GUIMode == GUIMode.SELECT_MEASUREMENT
                || (m_GUIMode == GUIMode.MOVE || m_GUIMode == GUIMode.MEASURE
                || m_GUIMode == GUIMode.MEASURE_2SURF)
                && me.isAltDown())) {
            // A right click without drag or pan recenters: the COI moves to the picked world
            // point, or back to (0, 0, 50) when nothing is hit. In MOVE, MEASURE and MEASURE_2SURF
            // this needs Alt.
            m_PickCanvas.setShapeLocation(me);
            PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();
            if (pickInfos != null && pickInfos.length > 0) {
                Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
                Node node = pickInfos[0].getNode();
                if (node != null) {
                    Transform3D tfx = new Transform3D();
                    node.getLocalToVworld(tfx);
                    tfx.transform(intersectionPoint);
                    m_X = intersectionPoint.x;
                    m_Y = intersectionPoint.y;
                    m_Z = intersectionPoint.z;
                    updateView();
                }
            } else {
                m_X = 0;
                m_Y = 0;
                m_Z = 50;
                updateView();
            }
        }
        // Clears the pan flag, so only the click right after a pan is ignored.
        m_ShapeMoved = false;

    }

    public void mouseEntered(MouseEvent me) {
        //ToDo
    }

    public void mouseExited(MouseEvent me) {
        //ToDo
    }

    /**
     * Starts interactions: selects measurements, grabs ROI handles or adds path vertices, picks
     * move-mode axes or arcs, then picks the scene for measuring or selection, and stores the drag
     * anchor.
     */
    public void mousePressed(MouseEvent me) {
        setCursor(Cursor.getDefaultCursor());
        m_Dragged = false;
        final int x = me.getX();
        final int y = me.getY();

        int offset = m_ControlBoxSide / 2;
        // SELECT_MEASUREMENT: a 5x5 box at the mouse is tested against each shown annotation's
        // cached path. The last hit in list order becomes the only selected annotation, and a miss
        // deselects all of them.
        if (m_GUIMode == GUIMode.SELECT_MEASUREMENT && m_CurCS != null) {
            SurfaceModel sm = (SurfaceModel) m_CurCS.getUserData();
            if (sm != null) {
                LinkedList<CAnnotation> measurements = sm.getMeasurements();
                CAnnotation selectedAnno = null;
                if (measurements != null) synchronized (measurements) {
                    for (CAnnotation cann : measurements) {
                        if (cann.getShapes() != null) {
                            if (cann.getStatus() == 1 && cann.getShapes()[0].intersects(me.getX(), me.getY(), 5, 5)) {
                                selectedAnno = cann;
                            }
                        }
                    }
                    for (CAnnotation cann : measurements) {
                        if (selectedAnno != null && selectedAnno.equals(cann)) {
                            cann.setSelected(true);
                        } else {
                            cann.setSelected(false);
                        }
                    }
                }
            }
        }
        boolean hitControl = false;
        // ROI handling applies in ROI mode or with Shift in any mode, never with Alt.
        if (!me.isAltDown() && (me.isShiftDown() || m_GUIMode == GUIMode.ROI)) {
            //test for hit on the edges of the ROI
            //otherwise create a new ROI
            if (m_ROIType == ROIType.RECTANGLE) {
                Rectangle2D roi = (Rectangle2D) m_ROI;
                m_CacheROI.setRect(roi);
                // Handles are tested before the interior, so a press on a corner edits that corner
                // even though the point lies inside the rectangle. The test is strict: less than 3
                // pixels from the corner on each axis.
                if (x > roi.getX() - offset && x < roi.getX() + offset && y > roi.getY() - offset && y < roi.getY() + offset) {
                    m_ClickedROIControl = ClickedROIControl.UPPER_LEFT;
                } else if (x > roi.getX() + roi.getWidth() - offset && x < roi.getX() + roi.getWidth() + offset && y > roi.getY() - offset && y < roi.getY() + offset) {
                    m_ClickedROIControl = ClickedROIControl.UPPER_RIGHT;
                } else if (x > roi.getX() + roi.getWidth() - offset && x < roi.getX() + roi.getWidth() + offset && y > roi.getY() + roi.getHeight() - offset && y < roi.getY() + roi.getHeight() + offset) {
                    m_ClickedROIControl = ClickedROIControl.LOWER_RIGHT;
                } else if (x > roi.getX() - offset && x < roi.getX() + offset && y > roi.getY() + roi.getHeight() - offset && y < roi.getY() + roi.getHeight() + offset) {
                    m_ClickedROIControl = ClickedROIControl.LOWER_LEFT;
                } else if (roi.contains(x, y)) {
                    m_ClickedROIControl = ClickedROIControl.BASE;
                } else {
                    m_ClickedROIControl = ClickedROIControl.NONE;
                }
                m_ROIAnchor.x = me.getX();
                m_ROIAnchor.y = me.getY();
            } else if (m_ROIType == ROIType.GENERAL_PATH) {
                //mark ROI base clicked
                if (m_ROI.contains(x, y)) {
                    m_ClickedROIControl = ClickedROIControl.BASE;
                } else {
                    m_ClickedROIControl = ClickedROIControl.NONE;
                }

                // Each press on an open path adds a vertex, and the first one starts the path; a
                // right click or double click adds its point and closes the path.
                if (!m_GP_ROI_finished) {
                    GeneralPath gp = (GeneralPath) m_ROI;
                    synchronized (m_GP_ROI_Points) {
                        m_GP_ROI_Points.add(new Point(x, y));
                    }
                    if (m_GP_ROI_Points.size() == 1) {
                        gp.moveTo(x, y);
                    } else {
                        gp.lineTo(x, y);
                    }
                    if (SwingUtilities.isRightMouseButton(me) || me.getClickCount() == 2) {
                        gp.closePath();
                        m_GP_ROI_finished = true;
                    }
                }
            }
        } else if (m_GUIMode == GUIMode.MOVE && !me.isAltDown()) {
            //check all Rotation axes and select one to drag
            //check if the intersection is close to the ring       

            PickRay pickRay = createPickRay(this, me.getX(), me.getY());
            // Move mode: the press ray is cast at each selected shape's axis handles first, then
            // at its rotation arcs.
            Point3d eyepos = new Point3d();
            Vector3d ray = new Vector3d();
            pickRay.get(eyepos, ray);

            double[] dist = new double[1];

            double dMinDist = Double.MAX_VALUE;
            double curDist = 0;
            ControllableShape3D closestGroup = null;
            boolean isInMoveMode = true;
            m_ArcClicked = false;
            LinkedList<ControllableShape3D> controlledShapes = new LinkedList();
            ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
            for (int i = 0; i < controlledShapes.size(); i++) {

                if (controlledShapes.get(i).isSelected()) {

                    Object o = controlledShapes.get(i).getUserData();
                    if (o != null && o instanceof SurfaceModel) {
                        controlledShapes.get(i).getTransform(m_Tfx3D);
                        m_Tfx3D.get(m_TfxMatrix);
                        MatrixOp.getEulerAngles(m_TfxMatrix, m_EulerAngles);
                        System.out.println("");
                        System.out.println(String.valueOf(m_TfxMatrix.m03) + ", " + String.valueOf(m_TfxMatrix.m13) + ", " + String.valueOf(m_TfxMatrix.m23) + ", " + String.valueOf(m_EulerAngles.x) + ", " + String.valueOf(m_EulerAngles.y) + ", " + String.valueOf(m_EulerAngles.z));
                    }

                    SurfaceModel selectedSM = null;
                    if (controlledShapes.get(i) != null) {
                        if (controlledShapes.get(i).getUserData() != null) {
                            if (controlledShapes.get(i).getUserData() instanceof SurfaceModel) {
                                selectedSM = (SurfaceModel) controlledShapes.get(i).getUserData();
                            }
                        }
                    }
                    //hide the distance annotations (type 19) of the current model

                    ControllableShape3D cs = m_CurCS;
                    // Status 3 takes the distance annotations out of postRender's shown set
                    // (status 1) while a selected surface model is manipulated.
                    if (cs != null) {
                        if (cs.getUserData() != null) {
                            if (cs.getUserData() instanceof SurfaceModel) {
                                if (selectedSM != null) {
                                    SurfaceModel curSM = (SurfaceModel) cs.getUserData();
                                    LinkedList<CAnnotation> annotations = curSM.getMeasurements();
                                    if (annotations != null) {
                                        synchronized (annotations) {
                                            for (CAnnotation anno : annotations) {
                                                if (anno.getType() == 19) {
                                                    anno.getAnnotation().setStatus(3);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // dist[0] >= 0 means the ray hit an axis handle: the left button shows the
                    // translation readout, the right button locks the rotation start.
                    // m_AxisDragDirection is set per selected shape, so with several selected the
                    // last one wins.
                    PickedAxis axis = controlledShapes.get(i).isAxisPicked(eyepos, ray, dist);
                    if (dist[0] >= 0) {
                        dMinDist = dist[0];

                        hitControl = true;
                        if (SwingUtilities.isLeftMouseButton(me)) {
                            m_ShowTranslationLength = true;

                        } else if (SwingUtilities.isRightMouseButton(me)) {
                            controlledShapes.get(i).lockRotationStart(eyepos, ray, axis);
                            m_ShowRotationAngle = true;
                        }

                    }
                    m_AxisDragDirection = axis;
                }
            }

            // Arcs are tried only when no axis handle was hit. A hit arc locks the rotation start
            // and returns at once, skipping the scene picking and the anchor update below, since
            // arc drags work from the pick ray rather than anchor deltas.
            if (!hitControl) {
                for (int i = 0; i < controlledShapes.size(); i++) {
                    if (controlledShapes.get(i) == null || !controlledShapes.get(i).isSelected()) {
                        continue;
                    }
                    PickedAxis arcAxis = controlledShapes.get(i).isArcPicked(eyepos, ray, dist);
                    if (arcAxis == PickedAxis.X_AXIS) {
                        m_AxisDragDirection = PickedAxis.X_AXIS;
                        controlledShapes.get(i).lockRotationStart(eyepos, ray, arcAxis);
                        m_ArcClicked = true;

                    } else if (arcAxis == PickedAxis.Y_AXIS) {
                        m_AxisDragDirection = PickedAxis.Y_AXIS;
                        controlledShapes.get(i).lockRotationStart(eyepos, ray, arcAxis);
                        m_ArcClicked = true;

                    } else if (arcAxis == PickedAxis.Z_AXIS) {
                        m_AxisDragDirection = PickedAxis.Z_AXIS;
                        controlledShapes.get(i).lockRotationStart(eyepos, ray, arcAxis);
                        m_ArcClicked = true;

                    }
                }
                if (m_ArcClicked) {
                    m_ShowRotationAngle = true;
                    return;
                }

            }

            if (closestGroup != null && !hitControl) {
                for (int i = 0; i < controlledShapes.size(); i++) {
                    controlledShapes.get(i).setSelected(false);
                }
                closestGroup.setSelected(true);
            } // Intersected with nothing; deselect everything
            else if (!isInMoveMode && closestGroup == null) {
                for (int i = 0; i < controlledShapes.size(); i++) {
                    controlledShapes.get(i).setSelected(false);

                }
            }
            refreshControlledShapes(controlledShapes);

        }
        // Scene picking for measuring and selection is skipped with Shift, and while a closed path
        // ROI is grabbed for moving.
        if (!me.isShiftDown() && !(m_GUIMode == GUIMode.ROI && m_GP_ROI_finished && m_ClickedROIControl == ClickedROIControl.BASE)) {
            //Now picking for all other operation modes
            // Take the current mouse position and determine if we picked any nodes
            m_PickCanvas.setShapeLocation(me);
            PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();
            if (pickInfos != null && pickInfos.length > 0) {
                Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
                Node node = pickInfos[0].getNode();

                if (node != null) {
                    // The intersection is moved to world coordinates here; the measurement
                    // branches then move it into m_CurCS's local frame with the inverted shape
                    // transform.
                    node.getLocalToVworld(m_Tfx3D);
                    m_Tfx3D.transform(intersectionPoint);
                    if (node.getUserData() != null) {
                        if (node.getUserData() instanceof ControllableShape3D) {
                            ControllableShape3D csPicked = (ControllableShape3D) node.getUserData();

                            if (m_GUIMode == GUIMode.MEASURE && !me.isAltDown()) {
                                if (m_CurCS != null) {
                                    if (m_CurCS.getUserData() instanceof SurfaceModel) {

                                        SurfaceModel curSM = (SurfaceModel) m_CurCS.getUserData();
                                        m_CurCS.getTransform(m_Tfx3D);
                                        m_Tfx3D.invert();

                                        m_Tfx3D.transform(intersectionPoint);
                                        // A double click or right click ends the measurement,
                                        // unless the current one is a torso measurement; single
                                        // left clicks add points.
                                        if (me.getClickCount() > 1 || SwingUtilities.isRightMouseButton(me)) {
                                            if (!curSM.isCurrentMeasurementTorso()) {
                                                curSM.finishMeasurement();
                                            }
                                        } else {
                                            curSM.addMeasurementPoint(intersectionPoint);// Transformed point on mesh coordinates
                                        }
                                    }
                                }
                            } else if (m_GUIMode == GUIMode.MEASURE_2SURF && !me.isAltDown()) {
                                if (csPicked != null && m_CurCS != null) {
                                    if (csPicked.getUserData() instanceof SurfaceModel && m_CurCS.getUserData() instanceof SurfaceModel) {

                                        SurfaceModel curSM = (SurfaceModel) m_CurCS.getUserData();
                                        m_CurCS.getTransform(m_Tfx3D);
                                        m_Tfx3D.invert();

                                        m_Tfx3D.transform(intersectionPoint);
                                        // Two-surface measurement: the first point clicks the
                                        // picked surface's panel checkbox (component 2), which
                                        // hides it. The second point finishes the measurement and
                                        // clicks the checkbox again. m_HiddenCS carries the state
                                        // between the two presses.
                                        if (m_HiddenCS == null) {
                                            //first point: hide the picked surface
                                            curSM.addMeasurementPoint(intersectionPoint);
                                            m_HiddenCS = csPicked;
                                            Object object = m_HiddenCS.getAttachedObject();
                                            if (object != null && object instanceof JPanel) {
                                                JPanel panel = (JPanel) object;
                                                JCheckBox cb = (JCheckBox) panel.getComponent(2);
                                                cb.doClick();
                                            }
                                        } else {
                                            //second point: finish and show the hidden surface again
                                            curSM.addMeasurementPoint(intersectionPoint);
                                            curSM.finishMeasurement();
                                            Object object = m_HiddenCS.getAttachedObject();
                                            if (object != null && object instanceof JPanel) {
                                                JPanel panel = (JPanel) object;
                                                JCheckBox cb = (JCheckBox) panel.getComponent(2);
                                                cb.doClick();
                                            }
                                            m_HiddenCS = null;
                                        }
                                    }
                                }

                            } else if (!(m_GUIMode == GUIMode.ROI && !m_GP_ROI_finished)
                                    && !(m_GUIMode == GUIMode.SELECT_MEASUREMENT)
                                    && !(m_GUIMode == GUIMode.MOVE && hitControl)) {
                                //select the picked object and show its coordinate system
                                LinkedList<ControllableShape3D> controlledShapes = new LinkedList();
                                // Any other pick selects only the picked shape and turns
                                // coordinate systems on, except while an open path ROI is drawn,
                                // in SELECT_MEASUREMENT, or after a move-mode axis hit.
                                ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
                                for (ControllableShape3D cs : controlledShapes) {
                                    cs.setSelected(false);
                                }
                                csPicked.setSelected(true);
                                ControllableShape3D.setShowCoordSys(true);
                                m_SomethingSelected = true;
                            }
                        }
                    }
                }
            } else {
                // Missing everything clears the flag, so mouseReleased deselects.
                m_SomethingSelected = false;
            }
        }
        //add a distance measurement at the picked point of the deviation map
        if (m_GUIMode == GUIMode.SHOW_DEVIATION && SwingUtilities.isRightMouseButton(me) && m_DeviationMapCS != null) {
            m_PickCanvas.setShapeLocation(me);
            PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();
            if (pickInfos != null && pickInfos.length > 0) {
                Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
                Node node = pickInfos[0].getNode();

                if (node != null) {
                    node.getLocalToVworld(m_Tfx3D);
                    m_Tfx3D.transform(intersectionPoint);
                    if (node.getUserData() != null) {
                        if (node.getUserData() instanceof ControllableShape3D) {
                            ControllableShape3D csPicked = (ControllableShape3D) node.getUserData();
                            if (csPicked != null) {
                                if (csPicked.getUserData() instanceof SurfaceModel && m_DeviationMapCS != null && m_DeviationMapCS.getUserData() instanceof SurfaceModel) {
                                    SurfaceModel smPicked = (SurfaceModel) csPicked.getUserData();
                                    SurfaceModel smDev = (SurfaceModel) m_DeviationMapCS.getUserData();
                                    if (smPicked.m_ImageID == smDev.m_ImageID) {
                                        if (m_CurCS != null) {
                                            if (m_CurCS.getUserData() instanceof SurfaceModel) {
                                                SurfaceModel curSM = (SurfaceModel) m_CurCS.getUserData();
                                                if (m_Sdc != null) {
                                                    double distance = m_Sdc.findClosestDistance(intersectionPoint);
                                                    curSM.addDistanceMeasurement(smPicked.m_ImageID, intersectionPoint, m_DecFormatDev.format(distance) + " mm");
                                                } else if (m_SdcF != null) {
                                                    double distance = m_SdcF.findClosestDistance(intersectionPoint);
                                                    curSM.addDistanceMeasurement(smPicked.m_ImageID, intersectionPoint, m_DecFormatDev.format(distance) + " mm");
                                                }
                                                updateView();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Store the "starting" drag position
        m_Anchor.x = me.getX();
        m_Anchor.y = me.getY();

    }

    public void setSelectionColor(Color color) {
        m_SelectionColor = color;
    }

    public void setTrimAction(Action trimAction) {
        m_TrimAction = trimAction;
    }

    public void setROIAction(Action roiAction) {
        m_ROIAction = roiAction;
    }

    /**
     * Ends drags: hides the readouts, fires the paint-brush actions, finalizes shift-rectangle
     * edits and deselects after a press on empty space.
     */
    public void mouseReleased(MouseEvent me) {
        m_ShowRotationAngle = false;
        m_ShowTranslationLength = false;
        m_Dragged = false;
        if (m_DraggedAndPaint && m_ROIType == ROIType.PAINTBRUSH && m_GUIMode == GUIMode.ROI) {
            // The stroke ends before the action runs, or the render thread keeps adding brush
            // circles while the action reads them.
            m_DraggedAndPaint = false;
            m_ROIAction.actionPerformed(null);

            //clear after ROI fired
            clearROI();
        }
        if (m_DraggedAndPaint && m_ROIType == ROIType.TRIM_PAINTBRUSH && m_GUIMode == GUIMode.ROI) {
            m_DraggedAndPaint = false;
            m_TrimAction.actionPerformed(null);

            //clear after ROI fired
            clearROI();
        }
        // A shift-release applies the same handle logic as mouseDragged once more from m_CacheROI,
        // then releases the handle.
        if (me.isShiftDown() && m_ROIType == ROIType.RECTANGLE) {
            Rectangle2D roi = (Rectangle2D) m_ROI;

            int dx = me.getX() - (int) m_ROIAnchor.getX();
            int dy = me.getY() - (int) m_ROIAnchor.getY();
            if (m_ClickedROIControl == ClickedROIControl.UPPER_LEFT) {
                int roix = (int) m_CacheROI.getX() + dx;
                int w = (int) m_CacheROI.getWidth() - dx;
                if (w < 0) {
                    roix += w;
                    w = -w;
                }
                int roiy = (int) m_CacheROI.getY() + dy;
                int h = (int) m_CacheROI.getHeight() - dy;
                if (h < 0) {
                    roiy = (int) m_CacheROI.getY() + (int) m_CacheROI.getHeight();
                    h = -h;
                }
                roi.setRect(roix, roiy, w, h);
            } else if (m_ClickedROIControl == ClickedROIControl.UPPER_RIGHT) {
                int roix = (int) m_CacheROI.getX();
                int w = (int) m_CacheROI.getWidth() + dx;
                if (w < 0) {
                    roix += w;
                    w = (int) m_CacheROI.getX() - roix;
                }
                int roiy = (int) m_CacheROI.getY() + dy;
                int h = (int) m_CacheROI.getHeight() - dy;
                if (h < 0) {
                    roiy = (int) m_CacheROI.getY() + (int) m_CacheROI.getHeight();
                    h = -h;
                }
                roi.setRect(roix, roiy, w, h);
            } else if (m_ClickedROIControl == ClickedROIControl.LOWER_RIGHT) {
                int roix = (int) m_CacheROI.getX();
                int w = (int) m_CacheROI.getWidth() + dx;
                if (w < 0) {
                    roix += w;
                    w = (int) m_CacheROI.getX() - roix;
                }
                int roiy = (int) m_CacheROI.getY();
                int h = (int) m_CacheROI.getHeight() + dy;
                if (h < 0) {
                    roiy += h;
                    h = (int) m_CacheROI.getY() - roiy;
                }
                roi.setRect(roix, roiy, w, h);
            } else if (m_ClickedROIControl == ClickedROIControl.LOWER_LEFT) {
                int roix = (int) m_CacheROI.getX() + dx;
                int w = (int) m_CacheROI.getWidth() - dx;
                if (w < 0) {
                    roix += w;
                    w = -w;
                }
                int roiy = (int) m_CacheROI.getY();
                int h = (int) m_CacheROI.getHeight() + dy;
                if (h < 0) {
                    roiy += h;
                    h = (int) m_CacheROI.getY() - roiy;
                }
                roi.setRect(roix, roiy, w, h);
            } else if (m_ClickedROIControl == ClickedROIControl.BASE) {
                roi.setRect(m_CacheROI.getX() + dx, m_CacheROI.getY() + dy, m_CacheROI.getWidth(), m_CacheROI.getHeight());
            } else {
                roi.setRect(
                        Math.min(me.getX(), m_ROIAnchor.x), //upper left
                        Math.min(me.getY(), m_ROIAnchor.y),
                        Math.abs(me.getX() - m_ROIAnchor.x), //size
                        Math.abs(me.getY() - m_ROIAnchor.y));
            }
            m_ClickedROIControl = ClickedROIControl.NONE;
        }
        // Deselects all shapes and hides the coordinate systems, except when the press selected
        // something, in ROI mode, or with PAINTBRUSH.
        if (!m_Dragged && !m_SomethingSelected && m_ROIType != ROIType.PAINTBRUSH && m_GUIMode != GUIMode.ROI) {
            LinkedList<ControllableShape3D> controlledShapes = new LinkedList();
            ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
            for (ControllableShape3D cs : controlledShapes) {
                cs.setSelected(false);
            }
            ControllableShape3D.setShowCoordSys(false);
        }
        updateView();
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Zoom: parallel projection rescales the physical screen size by 1% per click; perspective
     * moves the camera 5 units per click, or 15 with Control. Alt leaves the camera alone and
     * sizes the brush in paint ROI mode.
     */
    public void mouseWheelMoved(MouseWheelEvent mwe) {
        int clicks = mwe.getWheelRotation();
        if (mwe.isAltDown()) {
            //do nothing
        } else if (m_IsParallelProjection) {
            // E.g. 3 clicks give scale 1.03: a physical width of 480 becomes 494.4, and on an
            // 800-pixel canvas the pixel size becomes 0.618, so more world fits on each pixel.
            double scale = 1 + clicks * 0.01;
            Screen3D screen3D = this.getScreen3D();
            double width = screen3D.getPhysicalScreenWidth();
            double height = screen3D.getPhysicalScreenHeight();

            Dimension dc = getSize();

            this.getScreen3D().getSize();

            screen3D.setPhysicalScreenWidth(scale * width);
            screen3D.setPhysicalScreenHeight(scale * height);
            m_PixelSize = scale * width / dc.getWidth();
            m_Zoom = m_PixelSize;
        } else {
            if (mwe.isControlDown()) {
                m_EyePos += 15 * clicks;

            } else {
                m_EyePos += 5 * clicks;
            }
        }
        //adjust paint-brush size
        if ((m_ROIType == ROIType.PAINTBRUSH || m_ROIType == ROIType.TRIM_PAINTBRUSH) && m_GUIMode == GUIMode.ROI && mwe.isAltDown()) {
            // Each click changes the brush diameter by 2, opposite to the wheel sign; a result
            // outside 20..100 is dropped rather than clamped. E.g. 40 with -3 clicks gives 46.
            int newSize = m_PBSize - 2 * clicks;
            if (newSize <= 100 && newSize >= 20) {
                m_PBSize = newSize;
            }
        }
        updateView();
    }

    public void setPBSize(int size) {
        m_PBSize = size;
    }

    public Shape getROI() {
        return m_ROI;
    }

    public int getTriangleCountOutsideROI() {
        return m_TriangleCountOutsideROI;
    }

    /**
     * Flags triangles whose three projected vertices all lie inside the ROI, or all inside painted
     * circles, one flag per triangle, and stores how many fall outside. Vertices are moved by
     * localToVW and the world-to-image-plate transform, then mapped to pixels.
     */
    public boolean[] getTrimmedSTL(int[] indices, Point3f[] meshF, Transform3D localToVW, boolean isPaintedROI) {
        boolean[] bTriangles = new boolean[indices.length / 3];
        Arrays.fill(bTriangles, false);
        m_TriangleCountOutsideROI = 0;

        Point3d p3d1 = new Point3d();
        Point2d p2d1 = new Point2d();
        Point3d p3d2 = new Point3d();
        Point2d p2d2 = new Point2d();
        Point3d p3d3 = new Point3d();
        Point2d p2d3 = new Point2d();
        getVworldToImagePlate(m_TmpTfx);
        // Without localToVW the mesh is taken as already being in world coordinates.
        if (localToVW != null) {
            m_TmpTfx.mul(localToVW);
        }
        Point3f[] meshInCamF = new Point3f[meshF.length];
        for (int i = 0; i < meshF.length; i++) {
            // Null mesh entries stay null here, so the indices must refer only to non-null
            // vertices.
            if (meshF[i] != null) {
                Point3f fTemp = new Point3f(meshF[i]);
                m_TmpTfx.transform(fTemp);
                meshInCamF[i] = fTemp;
            }
        }
        int trueCount = 0;
        for (int i = 0; i < indices.length / 3; i++) {
            p3d1.set(meshInCamF[indices[i * 3]]);
            get3DTo2DPoint(p3d1, p2d1);
            p3d2.set(meshInCamF[indices[i * 3 + 1]]);
            get3DTo2DPoint(p3d2, p2d2);
            p3d3.set(meshInCamF[indices[i * 3 + 2]]);
            get3DTo2DPoint(p3d3, p2d3);
            if (isPaintedROI) {
                // With nothing painted, every triangle is kept.
                if (m_PBPoints.isEmpty()) {
                    bTriangles[i] = true;
                    trueCount++;
                    continue;
                }
                if (isPointInsidePaintedROI(p2d1)
                        && isPointInsidePaintedROI(p2d2)
                        && isPointInsidePaintedROI(p2d3)) {
                    bTriangles[i] = true;
                    trueCount++;
                    continue;
                }
            } else {

                // A null ROI keeps every triangle; an empty shape keeps none, since it contains no
                // point.
                if (m_ROI == null) {
                    bTriangles[i] = true;
                    trueCount++;
                } else if (m_ROI.contains(p2d1.x, p2d1.y)
                        && m_ROI.contains(p2d2.x, p2d2.y)
                        && m_ROI.contains(p2d3.x, p2d3.y)) {
                    bTriangles[i] = true;
                    trueCount++;
                }
            }
        }
        // E.g. 100 triangles with 70 inside leave 30 outside.
        m_TriangleCountOutsideROI = bTriangles.length - trueCount;
        return bTriangles;

    }

    /**
     * Null until getTrianglesWithinROI runs with a double mesh; each call resets it to null first.
     */
    public int[] getTrianglesOutsideROI() {
        return m_TrianglesOutsideROI;
    }

    /**
     * Per-triangle flags from the last getTrianglesWithinROI call, indexed by original triangle
     * number.
     */
    public boolean[] getSelectionTriangleArray() {
        return m_SelectionTriangleArray;
    }

    /**
     * Returns the index triples of the triangles the ROI selects. It records a flag per triangle
     * and, for double meshes, the remaining triples in m_TrianglesOutsideROI; meshF, when given,
     * is used in place of mesh.
     */
    public int[] getTrianglesWithinROI(int[] indices, Point3d[] mesh, Point3f[] meshF, Transform3D localToVW, boolean selectOnlyVisible, boolean paintedROI) {
        //m_TrianglesOutsideROI is calculated only when mesh is given
        boolean isImportModel = false;
        if (meshF != null) {
            isImportModel = true;
        }
        m_TrianglesOutsideROI = null;
        int[] visibleTriangles = null;
        // One triangle index per canvas pixel, -1 for none; the array is handed to the rasterizer
        // with every triangle.
        int[] triangleIndexArray = new int[getWidth() * getHeight()];
        Arrays.fill(triangleIndexArray, -1);
        m_SelectionTriangleArray = null;
        m_SelectionTriangleArray = new boolean[indices.length / 3];
        Arrays.fill(m_SelectionTriangleArray, false);
        Point3d p3d1 = new Point3d();
        Point2d p2d1 = new Point2d();
        Point3d p3d2 = new Point3d();
        Point2d p2d2 = new Point2d();
        Point3d p3d3 = new Point3d();
        Point2d p2d3 = new Point2d();
        getVworldToImagePlate(m_TmpTfx);
        if (localToVW != null) {
            m_TmpTfx.mul(localToVW);
        }

        int[] indexOrder = null;
        Point3d[] meshInCam = null;
        Point3f[] meshInCamF = null;
        if (isImportModel) {
            meshInCamF = new Point3f[meshF.length];
            for (int i = 0; i < meshF.length; i++) {
                if (meshF[i] != null) {
                    Point3f pInCam = new Point3f(meshF[i]);
                    m_TmpTfx.transform(pInCam);
                    meshInCamF[i] = pInCam;
                }
            }
            // Visible-only selection feeds triangles in ascending order of summed image-plate z.
            if (selectOnlyVisible) {
                indexOrder = depthSortTriangles(indices, meshInCamF);
            }
        } else {
            meshInCam = new Point3d[mesh.length];
            for (int i = 0; i < mesh.length; i++) {
                if (mesh[i] != null) {
                    Point3d pInCam = new Point3d(mesh[i]);
                    m_TmpTfx.transform(pInCam);
                    meshInCam[i] = pInCam;
                }
            }
            if (selectOnlyVisible) {
                indexOrder = depthSortTriangles(indices, meshInCam);
            }
        }
        int index = 0;
        for (int i = 0; i < indices.length / 3; i++) {
            if (selectOnlyVisible) {
                index = indexOrder[i];
            } else {
                index = i;
            }
            if (isImportModel) {
                p3d1.set(meshInCamF[indices[index * 3]]);
                p3d2.set(meshInCamF[indices[index * 3 + 1]]);
                p3d3.set(meshInCamF[indices[index * 3 + 2]]);
            } else {
                p3d1.set(meshInCam[indices[index * 3]]);
                p3d2.set(meshInCam[indices[index * 3 + 1]]);
                p3d3.set(meshInCam[indices[index * 3 + 2]]);
            }

            get3DTo2DPoint(p3d1, p2d1);
            get3DTo2DPoint(p3d2, p2d2);
            get3DTo2DPoint(p3d3, p2d3);

            // In visible-only mode the rasterizer gets the painted circles or m_ROI; without
            // visible-only, the result of markTriangle decides each triangle directly.
            boolean marked = false;
            if (selectOnlyVisible) {
                if (paintedROI) {
                    marked = m_Rasterizer.markTriangle(triangleIndexArray, index,
                            (int) (p2d1.x + 0.5), (int) (p2d1.y + 0.5),
                            (int) (p2d2.x + 0.5), (int) (p2d2.y + 0.5),
                            (int) (p2d3.x + 0.5), (int) (p2d3.y + 0.5), m_PBPoints);

                } else {
                    marked = m_Rasterizer.markTriangle(triangleIndexArray, index,
                            (int) (p2d1.x + 0.5), (int) (p2d1.y + 0.5),
                            (int) (p2d2.x + 0.5), (int) (p2d2.y + 0.5),
                            (int) (p2d3.x + 0.5), (int) (p2d3.y + 0.5), m_ROI, selectOnlyVisible);

                }
            } else {

                marked = m_Rasterizer.markTriangle(triangleIndexArray, index,
                        (int) (p2d1.x + 0.5), (int) (p2d1.y + 0.5),
                        (int) (p2d2.x + 0.5), (int) (p2d2.y + 0.5),
                        (int) (p2d3.x + 0.5), (int) (p2d3.y + 0.5), m_ROI, selectOnlyVisible);
            }
            if (!selectOnlyVisible && marked) {
                m_SelectionTriangleArray[i] = true;
            }
        }
        // Visible-only result: a triangle is selected when its index is still present in at least
        // one pixel entry after all triangles are processed.
        if (selectOnlyVisible) {
            for (int i = 0; i < triangleIndexArray.length; i++) {
                if (triangleIndexArray[i] >= 0) {
                    m_SelectionTriangleArray[triangleIndexArray[i]] = true;
                }
            }
        }
        int visibleTriangleCount = 0;
        for (int i = 0; i < m_SelectionTriangleArray.length; i++) {
            if (m_SelectionTriangleArray[i]) {
                visibleTriangleCount++;
            }
        }
        // E.g. 4 triangles with 3 selected give 9 selected indices and, with a double mesh, 3
        // outside indices.
        visibleTriangles = new int[visibleTriangleCount * 3];
        if (mesh != null) {

            m_TrianglesOutsideROI = new int[m_SelectionTriangleArray.length * 3 - visibleTriangleCount * 3];
        }
        int counter1 = 0;
        int counter2 = 0;

        for (int i = 0; i < m_SelectionTriangleArray.length; i++) {
            if (m_SelectionTriangleArray[i]) {
                visibleTriangles[counter1++] = indices[3 * i];
                visibleTriangles[counter1++] = indices[3 * i + 1];
                visibleTriangles[counter1++] = indices[3 * i + 2];
            } else if (mesh != null) {

                m_TrianglesOutsideROI[counter2++] = indices[3 * i];
                m_TrianglesOutsideROI[counter2++] = indices[3 * i + 1];
                m_TrianglesOutsideROI[counter2++] = indices[3 * i + 2];
            }
        }
        return visibleTriangles;
    }


    /**
     * Tests each vertex once against the painted circles after moving it by localToVW, which must
     * not be null, then keeps the triangles whose three vertices are all inside, in their original
     * order.
     */
    public int[] getTrianglesWithinPaintedROI(int[] indices, Point3d[] mesh, Point3f[] meshF, Transform3D localToVW) {

        int[] indicesInsideROI = null;
        boolean[] pointsInsideROI = null;
        if (meshF == null) {
            pointsInsideROI = new boolean[mesh.length];
            Arrays.fill(pointsInsideROI, false);
            for (int i = 0; i < pointsInsideROI.length; i++) {
                if (mesh[i] != null) {
                    Point3d tempPnt = new Point3d(mesh[i]);
                    localToVW.transform(tempPnt);
                    if (isPointInsidePaintedROI(tempPnt)) {
                        pointsInsideROI[i] = true;
                    }
                }
            }
        } else {
            pointsInsideROI = new boolean[meshF.length];
            Arrays.fill(pointsInsideROI, false);
            for (int i = 0; i < pointsInsideROI.length; i++) {
                if (meshF[i] != null) {
                    Point3d tempPnt = new Point3d(meshF[i]);
                    localToVW.transform(tempPnt);
                    if (isPointInsidePaintedROI(tempPnt)) {
                        pointsInsideROI[i] = true;
                    }
                }
            }
        }

        boolean[] trianglesInsideROI = new boolean[indices.length / 3];
        Arrays.fill(trianglesInsideROI, false);
        int count = 0;
        for (int i = 0; i < trianglesInsideROI.length; i++) {
            if (pointsInsideROI[indices[3 * i]] && pointsInsideROI[indices[3 * i + 1]] && pointsInsideROI[indices[3 * i + 2]]) {
                trianglesInsideROI[i] = true;
                count++;
            }
        }
        indicesInsideROI = new int[count * 3];
        count = 0;
        for (int i = 0; i < trianglesInsideROI.length; i++) {
            if (trianglesInsideROI[i]) {
                indicesInsideROI[3 * count] = indices[3 * i];
                indicesInsideROI[3 * count + 1] = indices[3 * i + 1];
                indicesInsideROI[3 * count + 2] = indices[3 * i + 2];
                count++;
            }
        }
        return indicesInsideROI;
    }

    /**
     * Returns vertex indices inside the ROI. Visible-only: the vertices of getTrianglesWithinROI's
     * triangles, each also tested on its own against the painted circles or m_ROI. Otherwise every
     * non-null vertex of the double mesh is tested. localToVW is needed in both cases.
     */
    public int[] getPointsWithinROI(int[] indices, Point3d[] mesh, Point3f[] meshF, Transform3D localToVW, boolean selectOnlyVisible, boolean paintedROI) {
        int[] visiblePoints = null;
        boolean isImportModel = false;
        if (meshF != null) {
            isImportModel = true;
        }

        if (selectOnlyVisible) {
            int[] visibleTriangles = getTrianglesWithinROI(indices, mesh, meshF, localToVW, selectOnlyVisible, paintedROI);
            boolean[] indexFlags = null;
            if (isImportModel) {
                indexFlags = new boolean[meshF.length];
            } else {
                indexFlags = new boolean[mesh.length];
            }
            for (int i = 0; i < visibleTriangles.length; i++) {
                indexFlags[visibleTriangles[i]] = true;
            }
            Point3d tempPnt = new Point3d();
            // A vertex already rejected is not tested again when it recurs in another triangle.
            for (int i = 0; i < visibleTriangles.length; i++) {
                if (indexFlags[visibleTriangles[i]]) {
                    if (isImportModel) {
                        tempPnt.set(meshF[visibleTriangles[i]]);
                    } else {
                        tempPnt.set(mesh[visibleTriangles[i]]);
                    }
                    localToVW.transform(tempPnt);
                    if (paintedROI) {
                        if (!isPointInsidePaintedROI(tempPnt)) {
                            indexFlags[visibleTriangles[i]] = false;
                        }
                    } else {
                        if (!isPointInsideROI(tempPnt)) {
                            indexFlags[visibleTriangles[i]] = false;
                        }
                    }
                }
            }
            int visiblePointCount = 0;
            for (int i = 0; i < indexFlags.length; i++) {
                if (indexFlags[i]) {
                    visiblePointCount++;
                }
            }
            // Indices come out in ascending vertex order, each one once.
            visiblePoints = new int[visiblePointCount];
            int index = 0;
            for (int i = 0; i < indexFlags.length; i++) {
                if (indexFlags[i]) {
                    visiblePoints[index++] = i;
                }
            }
        } else {
            ArrayList<Integer> visiblePointsAL = new ArrayList();
            Point3d[] meshInCam = new Point3d[mesh.length];
            for (int i = 0; i < mesh.length; i++) {
                if (mesh[i] != null) {
                    Point3d pInCam = new Point3d(mesh[i]);
                    localToVW.transform(pInCam);
                    meshInCam[i] = pInCam;
                }
            }
            for (int i = 0; i < meshInCam.length; i++) {
                if (meshInCam[i] != null && isPointInsideROI(meshInCam[i])) {
                    visiblePointsAL.add(new Integer(i));
                }
            }
            visiblePoints = new int[visiblePointsAL.size()];
            for (int i = 0; i < visiblePoints.length; i++) {
                visiblePoints[i] = visiblePointsAL.get(i).intValue();

            }
        }
        return visiblePoints;

    }

    /**
     * Orders DepthWrapper objects by ascending depth; equal depths compare as 0.
     */
    private class DepthComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            DepthWrapper dw1 = (DepthWrapper) o1;
            DepthWrapper dw2 = (DepthWrapper) o2;
            //ascending order of depth
            if (dw1.m_Depth == dw2.m_Depth) {
                return 0;
            }
            if (dw1.m_Depth < dw2.m_Depth) {
                return -1;
            } else {
                return 1;
            }
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }
    }

    /**
     * Pairs a triangle's summed z with its triangle number.
     */
    private class DepthWrapper {

        double m_Depth;
        int m_Index;

        public DepthWrapper(double depth, int index) {
            m_Depth = depth;
            m_Index = index;
        }
    }

    /**
     * Sorts the triangles by the sum of their three vertex z values (three times the centroid z)
     * and writes the triangle numbers in ascending order into the first indices.length / 3
     * entries.
     */
    private int[] depthSortTriangles(int[] indices, Point3d[] mesh) {
        DepthComparator depthComparator = new DepthComparator();
        //get depths of faces to sort
        DepthWrapper[] sortArray = new DepthWrapper[indices.length / 3];
        for (int i = 0; i < indices.length / 3; i++) {
            sortArray[i] = new DepthWrapper((mesh[indices[i * 3]].z
                    + mesh[indices[i * 3 + 1]].z
                    + mesh[indices[i * 3 + 2]].z),
                    i);
        }
        Arrays.sort(sortArray, depthComparator);
        int[] sortedTriangles = new int[indices.length];
        for (int i = 0; i < sortArray.length; i++) {
            sortedTriangles[i] = sortArray[i].m_Index;
        }
        return sortedTriangles;
    }

    private int[] depthSortTriangles(int[] indices, Point3f[] meshF) {
        DepthComparator depthComparator = new DepthComparator();
        //get depths of faces to sort
        DepthWrapper[] sortArray = new DepthWrapper[indices.length / 3];
        for (int i = 0; i < indices.length / 3; i++) {
            sortArray[i] = new DepthWrapper((meshF[indices[i * 3]].z
                    + meshF[indices[i * 3 + 1]].z
                    + meshF[indices[i * 3 + 2]].z),
                    i);
        }
        Arrays.sort(sortArray, depthComparator);
        int[] sortedTriangles = new int[indices.length];
        for (int i = 0; i < sortArray.length; i++) {
            sortedTriangles[i] = sortArray[i].m_Index;
        }
        return sortedTriangles;
    }

    public void componentHidden(ComponentEvent e) {

    }

    public void componentMoved(ComponentEvent e) {

    }

    /**
     * The overlay images and the rasterizer follow the canvas size.
     */
    public void componentResized(ComponentEvent e) {
        allocateOverlayAndRasterImages();
    }

    public void componentShown(ComponentEvent e) {
        allocateOverlayAndRasterImages();
    }

    /**
     * Recreates both overlays and the rasterizer at the current size, which drops the painted
     * circles from m_PBOverlay but not from m_PBPoints; a zero size leaves everything as it is.
     * The peer is then removed and added again, and exceptions are only printed.
     */
    private void allocateOverlayAndRasterImages() {
        if (getWidth() > 0 && getHeight() > 0) {
            m_BIOverlay = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            m_PBOverlay = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            if (m_OverlayG2D != null) {
                m_OverlayG2D.dispose();

            }
            m_OverlayG2D = m_BIOverlay.createGraphics();
            m_Rasterizer = new TriangleRasterizer(getWidth(), getHeight());
            try {
                removeNotify();
                addNotify();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Builds a world-space ray through pixel (x, y). In parallel projection it starts on the view
     * plane at the pixel's offset from the canvas center times the pixel size; in perspective it
     * runs from the eye through the pixel on the image plate.
     */
    private PickRay createPickRay(Canvas3D canvas, int x, int y) {

        boolean isParallelProjection = m_IsParallelProjection;
        Point3d eye_pos = new Point3d();
        Point3d mouse_pos = new Point3d();
        Vector3d direction = null;

        canvas.getCenterEyeInImagePlate(eye_pos);
        canvas.getPixelLocationInImagePlate(x, y, mouse_pos);

        if (isParallelProjection) {
            double width = canvas.getScreen3D().getPhysicalScreenWidth();
            double pixelSize = width / canvas.getSize().getWidth();
            Transform3D viewTransform = new Transform3D();
            m_VpTG.getTransform(viewTransform);
            Matrix4d matrix = new Matrix4d();
            viewTransform.get(matrix);
            // E.g. on an 800x600 canvas, pixel (500, 200) gives offsets of 100 to the right and
            // 100 up.
            double xpos = (x - canvas.getSize().getWidth() / 2);
            //y position relative to the canvas center, upwards
            double ypos = (canvas.getSize().getHeight() / 2 - y);
            eye_pos.x = xpos * pixelSize; //scale down to metric-view-platform space
            eye_pos.y = ypos * pixelSize;
            eye_pos.z = 0;

            // The offset point is moved into the world by the platform transform; the direction is
            // the negated third column, the platform's -z axis.
            viewTransform.transform(eye_pos);
            //view direction: negative z-axis of the view platform
            direction = new Vector3d(-matrix.m02, -matrix.m12, -matrix.m22);
        } //perspective camera
        else {
            Transform3D motion = new Transform3D();
            //image plate coordinates to virtual world
            canvas.getImagePlateToVworld(motion);
            motion.transform(eye_pos);
            motion.transform(mouse_pos);
            direction = new Vector3d(mouse_pos);
            direction.sub(eye_pos);

        }

        return new PickRay(eye_pos, direction);
    }

    /**
     * Software rendering of the input triangles, returns the visible triangles
     */
    public int[] softRenderScene(int[] indices, Point3d[] mesh, Transform3D localToVW) {
        // selectOnlyVisible is fixed true, so triangles go to the debug rasterizer in depth order
        // and the visible set is read back from triangleIndexArray.
        boolean selectOnlyVisible = true;
        int[] visibleTriangles = null;
        TriangleRasterizerDebug rasterizer = new TriangleRasterizerDebug(getWidth(), getHeight());
        int[] triangleIndexArray = new int[getWidth() * getHeight()];
        Arrays.fill(triangleIndexArray, -1);
        boolean[] visibleIndices = new boolean[indices.length / 3];
        Arrays.fill(visibleIndices, false);
        Point3d p3d1 = new Point3d();
        Point2d p2d1 = new Point2d();
        Point3d p3d2 = new Point3d();
        Point2d p2d2 = new Point2d();
        Point3d p3d3 = new Point3d();
        Point2d p2d3 = new Point2d();
        Vector3f v1 = new Vector3f();
        Vector3f v2 = new Vector3f();
        Vector3f normal = new Vector3f();
        // Fixed light vector used for shading.
        Vector3f light = new Vector3f(3.0f, 3.0f, 3.0f);
        getVworldToImagePlate(m_TmpTfx);
        if (localToVW != null) {
            m_TmpTfx.mul(localToVW);
        }
        Point3d[] meshInCam = new Point3d[mesh.length];
        for (int i = 0; i < mesh.length; i++) {
            if (mesh[i] != null) {
                Point3d pInCam = new Point3d(mesh[i]);
                m_TmpTfx.transform(pInCam);
                meshInCam[i] = pInCam;
            }
        }
        int[] indexOrder = null;
        if (selectOnlyVisible) {
            indexOrder = depthSortTriangles(indices, meshInCam);
        }
        int index = 0;
        for (int i = 0; i < indices.length / 3; i++) {
            if (selectOnlyVisible) {
                index = indexOrder[i];
            } else {
                index = i;
            }
            p3d1.set(meshInCam[indices[index * 3]]);
            get3DTo2DPoint(p3d1, p2d1);
            p3d2.set(meshInCam[indices[index * 3 + 1]]);
            get3DTo2DPoint(p3d2, p2d2);
            p3d3.set(meshInCam[indices[index * 3 + 2]]);
            get3DTo2DPoint(p3d3, p2d3);

            v1.set((float) (p3d2.x - p3d1.x),
                    (float) (p3d2.y - p3d1.y),
                    (float) (p3d2.z - p3d1.z));
            v2.set((float) (p3d3.x - p3d1.x),
                    (float) (p3d3.y - p3d1.y),
                    (float) (p3d3.z - p3d1.z));
            normal.cross(v1, v2);
            // Shade from the angle between face normal and light: 0..pi maps to 0..255, then
            // narrows to byte, so angles past about pi/2 wrap to negative bytes; e.g. pi/2 gives
            // 127 and pi gives -1.
            byte shade = (byte) (((int) (normal.angle(light) / Math.PI * 255)));
            boolean marked = false;
            if (selectOnlyVisible) {
                rasterizer.drawTriangle(shade, triangleIndexArray, index,
                        (int) (p2d1.x + 0.5), (int) (p2d1.y + 0.5),
                        (int) (p2d2.x + 0.5), (int) (p2d2.y + 0.5),
                        (int) (p2d3.x + 0.5), (int) (p2d3.y + 0.5));


            } else {
                rasterizer.drawTriangle(shade, triangleIndexArray, index,
                        (int) (p2d1.x + 0.5), (int) (p2d1.y + 0.5),
                        (int) (p2d2.x + 0.5), (int) (p2d2.y + 0.5),
                        (int) (p2d3.x + 0.5), (int) (p2d3.y + 0.5));
            }
            if (!selectOnlyVisible && marked) {
                visibleIndices[i] = true;
            }
        }
        // The shaded image is finished only after every triangle is drawn.
        rasterizer.drawTriangleImage();
        if (selectOnlyVisible) {
            for (int i = 0; i < triangleIndexArray.length; i++) {
                if (triangleIndexArray[i] >= 0) {
                    visibleIndices[triangleIndexArray[i]] = true;
                }
            }
        }
        int visibleTriangleCount = 0;
        for (int i = 0; i < visibleIndices.length; i++) {
            if (visibleIndices[i]) {
                visibleTriangleCount++;
            }
        }
        visibleTriangles = new int[visibleTriangleCount * 3];
        int counter = 0;
        for (int i = 0; i < visibleIndices.length; i++) {
            if (visibleIndices[i]) {
                visibleTriangles[counter++] = indices[3 * i];
                visibleTriangles[counter++] = indices[3 * i + 1];
                visibleTriangles[counter++] = indices[3 * i + 2];
            }
        }
        return visibleTriangles;

    }

    /**
     * Restores COI, pan, tilt and eye distance; the field of view and zoom are kept.
     */
    public void resetCamera() {
        m_Pan = INIT_PAN;
        m_Tilt = INIT_TILT;
        m_X = INIT_X;
        m_Y = INIT_Y;
        m_Z = INIT_Z;
        m_EyePos = INIT_EYE_POS; //camera distance
        updateView();
    }

    /**
     * Pan, tilt and field of view are truncated to int, e.g. 45.9 becomes 45. The zoom only
     * matters if the one-time parallel setup in updateView has not run yet.
     */
    public void setCameraPos(double pan, double tilt, double dist, double fov, double zoom, double coiX, double coiY, double coiZ) {
        m_Pan = (int) pan;
        m_Tilt = (int) tilt;
        m_EyePos = dist; //camera distance
        m_FOV = (int) fov;
        m_Zoom = zoom;
        m_X = coiX;
        m_Y = coiY;
        m_Z = coiZ;
        updateView();
    }

    /**
     * Places the COI and distance with the initial pan and tilt, keeping the field of view and
     * zoom.
     */
    public void setCameraPos(double coiX, double coiY, double coiZ, double dist) {
        m_Pan = INIT_PAN;
        m_Tilt = INIT_TILT;
        m_EyePos = dist; //camera distance
        m_X = coiX;
        m_Y = coiY;
        m_Z = coiZ;
        updateView();
    }

    public double getCamPan() {
        return m_Pan;
    }

    public double getCamTilt() {
        return m_Tilt;
    }

    public double getCamDist() {
        return m_EyePos;
    }

    public double getCamFOV() {
        return m_FOV;
    }

    public double getCamZoom() {
        return m_Zoom;
    }

    public double getCOI_X() {
        return m_X;
    }

    public double getCOI_Y() {
        return m_Y;
    }

    public double getCOI_Z() {
        return m_Z;
    }

    /**
     * Without it, mouseMoved and the right-click deviation measurement do nothing.
     */
    public void setDeviationMapCS(ControllableShape3D cs) {
        m_DeviationMapCS = cs;

    }

    public ControllableShape3D getCurrentCS() {
        return m_CurCS;
    }

    public void setCurrentCS(ControllableShape3D cs) {
        m_CurCS = cs;
    }

    /**
     * Undoes a pending two-surface measurement: shows the hidden surface directly and removes the
     * first point added with it.
     */
    public void resetHiddenCS() {
        if (m_HiddenCS != null) {
            m_HiddenCS.setVisible(true);
            if (m_CurCS != null) {
                if (m_CurCS.getUserData() != null) {
                    if (m_CurCS.getUserData() instanceof SurfaceModel) {
                        SurfaceModel curSM = (SurfaceModel) m_CurCS.getUserData();
                        curSM.removeLastMeasurementPoint();
                    }
                }
            }
            m_HiddenCS = null;
        }
    }

    /**
     * Flag and mode stay in step; updateView switches the View's projection policy.
     */
    public void setProjectionMode(ProjectionMode mode) {
        m_ProjectionMode = mode;
        if (mode == ProjectionMode.PARALLEL) {
            m_IsParallelProjection = true;
        } else {
            m_IsParallelProjection = false;
        }
        updateView();
    }

    public ProjectionMode getProjectionMode() {
        return m_ProjectionMode;
    }

    /**
     * EventListenerList stores class and listener in alternating slots; comparing every slot finds
     * a listener that is already there, so it is not added twice.
     */
    public void addModeChangeListener(ActionModeChangeListener mcl) {
        for (Object o : m_EventListeners.getListenerList()) {
            if (o.equals(mcl)) {
                System.out.println("ActionController:addModeChangeListener:already a listener:" + mcl.getClass().getName());
                return;
            }
        }
        m_EventListeners.add(ActionModeChangeListener.class, mcl);
    }

    /**
     * Calls listeners from last to first over the class/listener pairs; any Throwable is printed,
     * so a failing listener does not reach the calling mouse handler.
     */
    private void fireModeChangeEvent(int type, boolean on) {
        try {
            // Guaranteed to return a non-null array
            ActionModeChangeEvent changeEvent = new ActionModeChangeEvent(this, type, on);
            Object[] listeners = m_EventListeners.getListenerList();
            // Process the listeners last to first, notifying those that are interested in
            // this event
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == ActionModeChangeListener.class) {
                    ((ActionModeChangeListener) listeners[i + 1]).actionModeChangePerformed(changeEvent);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Returns the last snapshot image.
     * @return
     */
    public BufferedImage getImage(boolean wysiwyg) {
        return m_Snapshot;

    }

    /**
     * Generates a 12 bit grayscale image from the snapshot image.
     * @param wysiwyg
     * @return
     */
    public BufferedImage getImage16(boolean wysiwyg) {
        BufferedImage b = null;
        try {
            BufferedImage bi = getImage(wysiwyg);
            if (bi == null) {
                return bi;
            }
            int w = bi.getWidth();
            b = ImageTools.createGrayscaleImage(w, bi.getHeight(), 12);
            short[] des = ImageTools.getArray16(b.getRaster().getDataBuffer());
            int[] src = ImageTools.getArray24(bi);
            double gamma = 1.0; // TODO MAGIC
            int ow = 2000; // TODO MAGIC
            int ol = 1000; // TODO MAGIC

            // A window of 2000 at level 1000 gives 0..2000; the low end is raised to 1 and the
            // high end capped at 4095.
            int olow = ol - ow / 2;
            int ohigh = ol + ow / 2;
            if (olow < 1) {
                olow = 1;
            }
            if (ohigh > 4095) {
                ohigh = 4095;
            }
            short[] oldlut = new short[4096];
            short[] lut = new short[4096];
            Lut.calcLut16(oldlut, 4095, true, olow, ohigh, gamma);
            // build the inverse lut: for each value the index of the closest
            // entry in the window/level lut (12 bit)
            for (int i = 0; i < 4096; i++) {
                // An exact match stops the search early; otherwise the first j with the smallest
                // difference wins. The nested scan costs up to 4096 x 4096 comparisons per call.
                int dist = 99999;
                int oldlutpos = 0;

                for (int j = 0; j < 4096; j++) {
                    int cdist = oldlut[j] - i;
                    if (cdist < 0) {
                        cdist = -cdist;
                    }
                    if (cdist == 0) {
                        oldlutpos = j;
                        break;
                    }
                    if (cdist < dist) {
                        oldlutpos = j;
                        dist = cdist;
                    }
                }
                lut[i] = (short) oldlutpos;
            }

            // average the RGB channels and map the 8 bit gray value (scaled by 16)
            // through the inverse lut
            int y = bi.getHeight();
            while (--y >= 0) {
                int xys = y * w;
                int x = w;
                while (--x >= 0) {
                    int s = src[xys + x];
                    // The masks read the blue, green and red bytes; e.g. 0x804020 gives (32 + 64 +
                    // 128) / 3 = 74, looked up at 74 x 16 = 1184.
                    int d = ((s & 0xff) + ((s & 0xff00) >> 8) + ((s & 0xff0000) >> 16)) / 3;
                    des[xys + x] = lut[d * 16];
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return b;
    }

    //interface methods
    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList) {
        //ToDo
    }

    public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) {
        //ToDo
    }

    public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) {
        //ToDo
    }

    public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
        //ToDo
    }

    public Object[] getOrientationInfo() {
        //ToDo
        return null;
    }

    public void paintOrientationLabels(Graphics2D g2, int width, int height, int postion, int xDim, int yDim) {
        //ToDo
    }

    public void paintScale(Graphics2D g, double scale, int margin, boolean print) {
        //ToDo
    }

    public String getModuleKey() {
        return "R";
    }

    public double getDistance() {
        //ToDo
        return 0;
    }

    public double getThickness() {
        //ToDo
        return 0;
    }

    public double getFullRangeInMM() {
        //ToDo
        return 0;
    }

    public void setFullRangePrintPosition(int position) {
        //ToDo

    }

    public double getPositionInMM() {
        //ToDo
        return 0;
    }

    public double getFocusInMM() {
        //ToDo
        return 0;
    }

    /**
     * Returns a fixed 1.0, not m_Scale.
     */
    public double getScale() {
        //ToDo
        return 1.0;
    }

    public void keyPressed(KeyEvent ke) {
        //ToDo
    }

    public void keyReleased(KeyEvent ke) {
        //ToDo
    }

    public void keyTyped(KeyEvent ke) {
        //ToDo
    }
}
