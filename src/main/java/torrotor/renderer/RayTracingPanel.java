package torrotor.renderer;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import javax.media.j3d.IndexedTriangleArray;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import sellemex.tools.Lut;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.BitSet;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Switch;
import sellemex.tools.ImageTools;
import sellemex.typesg.Overlay;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.Image;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.PickRay;
import javax.media.j3d.Transform3D;
import belsatec.uikit.RenderInit;
import torrotor.surfacescan.ProFaceImage;
import ralradex.tools.RxTimeTools;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Vector;
import javax.swing.SwingUtilities;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Random;
import javax.swing.JFrame;

/**
 * Panel that renders volume data by ray tracing.
 */
public class RayTracingPanel extends JPanel
{
    
    /**
     * Grown inside updateMask whenever the unused tail of m_TriangleIndices is longer than it. Its
     * elements are never assigned, and its leading entries are copied over that tail so stale
     * indices from an earlier frame are reset.
     */
    int[] m_IntClearBuffer;
    
    // variables for keeping mouse buttons
    private static final int RIGHT = 0;
    private static final int LEFT = 1;
    private static final int MIDDLE = 2;

    // some important constants
    public static final double dPI = Math.PI;
    public static final double dPI_2 = Math.PI / 2.0;
    public static final double dPI_2_POW2 = dPI_2*dPI_2;
    public static final double dSCALE_LIGHT = 0.009676082746166038;
    public static final double dDEG2RAD = Math.PI / 180.0;
    public static final double dRAD2DEG = 180.0 / Math.PI;
    /**
     * Static, so every panel shares it. simpletrace maps it to the number of extra surfaces
     * followed past the first, trace averages three times this many samples behind a hit, and xray
     * chooses its weight loss from it.
     */
    public static int m_VoxelTraceCount = 6;
    public static final double SURFACE_SCAN_SPACE_DIAGNOAL_DIV2 = 175.0;

    /**
     * Static quality level that paint uses to cap the longer side of the render buffers: 1 caps it
     * at 512 pixels, 2 at 1024 and 3 at 9999, and any other value caps it at 256.
     */
    public static int m_RendQual = 1;
    /**
     * paint turns fast rendering off whenever this is 1 or less, so this value decides whether the
     * half-resolution preview is allowed at all.
     */
    public static int m_Divisor = 2;


    /**
     * Created once in init with a one-second delay. Its handler stops it before doing anything
     * else, so each restart from an input handler gives at most one full-quality repaint after the
     * input stops.
     */
    private Timer m_Timer;


    // initial data
    protected short[][] m_Data;
    /**
     * m_Data holds one short[] per z slice, indexed y*m_VoxelSizeX+x. m_InterpData has the same
     * layout, and markThreshold sets each entry to the largest of the eight samples of the 2x2x2
     * cell whose lowest corner it is. Trilinear interpolation never exceeds its corners, so a cell
     * whose entry is at or below the threshold cannot contain a crossing; the tracers rely on this
     * to skip cells.
     */
    short[][] m_InterpData;
    short[][] m_InterpData2;

    /**
     * One entry per block of 3x3x3 voxels, with size/3+1 blocks per axis. Each entry is the
     * largest raw sample within one voxel of the block centre (3k, 3k, 3k). m_SmallData2 is
     * allocated only while m_Threshold2 is positive.
     */
    int[] m_SmallData;
    int[] m_SmallData2;
    /**
     * Same dimensions as m_SmallData. Each entry is the maximum over the 3x3x3 blocks around it,
     * so it bounds every raw sample within four voxels of the block centre on each axis.
     * quicktrace reads it at (Z/3, Y/3, X/3) during its five-voxel strides.
     */
    int[] m_SSmallData;
    int[] m_SSmallData2;
    int m_DataLength;


    // matrixes needed to draw 3D image
    private Vector4d m_EYEinit;
    /**
     * World-space eye position. paint rebuilds it each frame from m_EYEinit, the pan and the tilt,
     * and then offsets it by m_COI. Lighting vectors and perspective rays start from it.
     */
    private Vector4d m_EYE;
    /**
     * Centre of interest, the pivot of all rotations, in world units centred on the middle of the
     * volume; initPositions sets it to 0,0,0. getCOI and setCOI exchange it with callers as the
     * negated value divided by m_MaxRealSize.
     */
    private Vector4d m_COI;
    /**
     * Only its translation column is used. showPerspective puts the centre of the image plane 300
     * units along x from the COI, between the COI and the unrotated eye at 600.
     */
    private Matrix4d m_ImagePlane;
    private static final double m_DEFAULT_IMG_PLANE_SIZE = 110.0;
    /**
     * Width of the image plane in world units. The pixel size is this width divided by the pixel
     * count, so a smaller value zooms in. The wheel changes it by 4, and setZoom sets it to
     * zoom*m_MaxRealSize*1.75.
     */
    private double m_ImgPlaneWidth = m_DEFAULT_IMG_PLANE_SIZE;
    private double m_ImgPlaneHeight = m_DEFAULT_IMG_PLANE_SIZE;


    /**
     * The value interpolated samples are compared with; the first crossing above it along a ray is
     * the rendered surface. The arrow keys change it in steps of 50 and never raise it past 4095
     * or lower it below 0.
     */
    public int m_Threshold = 1250;
    /**
     * Level of a second surface. While it is positive, paint allocates m_HitBuffer2 and
     * m_DepthBuffer2, and drawSurface blends that surface with the primary one.
     */
    protected int m_Threshold2 = 600;
    /**
     * Packed as 0xRRGGBB; for example, 0xffaaaa unpacks to red 255, green 170, blue 170.
     * drawSurface unpacks it as the second surface's starting colour, and per-pixel colours from
     * image2 then replace it.
     */
    protected int m_ThresholdColor = 0xffaaaa;
    /**
     * Weight of the primary surface where both surfaces are hit. drawSurface weights the second
     * surface by one minus this value, so 0.5 gives an even mix.
     */
    protected double m_ThresholdTransparency = 0.5;
    /**
     * When true, drawSurface flips the normals of the second surface and gives the primary surface
     * full weight.
     */
    protected boolean m_ThresholdFaint = false;


    /**
     * Volume dimensions in voxels, set in init.
     */
    private int m_VoxelSizeX;
    private int m_VoxelSizeY;
    private int m_VoxelSizeZ;
    /**
     * Largest valid index on each axis, which is size - 1.
     */
    private int m_VoxelSizeXm1;
    private int m_VoxelSizeYm1;
    private int m_VoxelSizeZm1;
    /**
     * Block counts of m_SmallData per axis: size/3 + 1, for example 86 for 256 voxels or 171 for
     * 512.
     */
    private int m_VoxelSizeXS;
    private int m_VoxelSizeYS;
    private int m_VoxelSizeZS;
    /**
     * Block counts of m_SSmallData, equal to those of m_SmallData.
     */
    private int m_VoxelSizeXSS;
    private int m_VoxelSizeYSS;
    private int m_VoxelSizeZSS;
    /**
     * Crop box in voxel indices, set by markThreshold and setCrop and clamped to 0..size-1. The
     * fixed-point stepping loops end a ray at these planes.
     */
    private int m_VoxelSizeXMin;
    private int m_VoxelSizeYMin;
    private int m_VoxelSizeZMin;
    private int m_VoxelSizeXMax;
    private int m_VoxelSizeYMax;
    private int m_VoxelSizeZMax;

    /**
     * Crop bounds halved, written together with the other bounds in markThreshold and setCrop.
     */
    private int m_VoxelSizeXMinS;
    private int m_VoxelSizeYMinS;
    private int m_VoxelSizeZMinS;
    private int m_VoxelSizeXMaxS;
    private int m_VoxelSizeYMaxS;
    private int m_VoxelSizeZMaxS;

    /**
     * Crop bounds quartered, written together with the halved ones.
     */
    private int m_VoxelSizeXMinSS;
    private int m_VoxelSizeYMinSS;
    private int m_VoxelSizeZMinSS;
    private int m_VoxelSizeXMaxSS;
    private int m_VoxelSizeYMaxSS;
    private int m_VoxelSizeZMaxSS;

    private int m_VoxelSizeZSm1; 
    private int m_VoxelSizeZSSm1;

    /**
     * The crop bounds as doubles, compared directly with the floating-point voxel positions in
     * simpletrace and xray.
     */
    private double m_VoxelSizeXMind;
    private double m_VoxelSizeYMind;
    private double m_VoxelSizeZMind;
    private double m_VoxelSizeXMaxd;
    private double m_VoxelSizeYMaxd;
    private double m_VoxelSizeZMaxd;
    /**
     * Signed cut depth. simpletrace moves a ray's entry point forward by -m_Cutter - (m_EYEinit.x
     * - m_VolumeRay_2) whenever that amount is positive, so more negative values cut deeper.
     * showPerspective resets it to the value that removes nothing.
     */
    private double m_Cutter = 0.0;

    /**
     * Set whenever the image must be recomputed. paint runs both worker passes only while it is
     * true and clears it after the shading pass.
     */
    public boolean m_NeedToDrawSurface = true;
    /**
     * When true, traceLines casts rays; when false, it recolours the values stored in
     * m_GrayBuffer. This is how LUT changes and light rotation avoid a full trace.
     */
    public boolean m_NeedToTrace = true;
    /**
     * Asks paint to rebuild the triangle indices of the Java 3D mask mesh from the hit buffer. It
     * is set after a trace pass and cleared by updateMask.
     */
    boolean m_NeedToUpdateGeometry = true;
    /**
     * Asks paint to render the Java 3D overlays again; paint clears it when the scene has nothing
     * to show.
     */
    boolean m_NeedToUpdateJava3D = true;
    /**
     * Gates the fast preview. Input handlers switch on m_FastRendering only while this is true,
     * and mouseReleased schedules the full pass only while it is true.
     */
    public boolean m_DoPreview = true;

    /**
     * 0 turns normal smoothing off; 1 and 2 choose the neighbour windows in smoothNormals. Only
     * the second-surface normals are smoothed, and only in full-quality passes.
     */
    int m_Smoothing = 0;

    /**
     * Modes 0 and 1 copy the traced colours into imageLight without lighting. Modes 2, 4, 5 and
     * any other value choose Phong constants in drawSurface. Mode 5 also replaces the colours with
     * a flat 220 grey and makes simpletrace return 4095.
     */
    public int m_RendMode = 2;
    /**
     * 0 lights each hit from the eye, 1 keeps the stored m_LightH for the specular term, and 2
     * takes the light direction from m_LightPan and m_LightTilt and re-shades without tracing.
     */
    int m_LightMode = 0;

    /**
     * Written by drawSurface as the negated first column of the light rotation. paint passes it to
     * Java 3D as the light direction, with its axes reordered.
     */
    Vector3f m_Light = new Vector3f(-1.0f, 0.0f, 0.0f);

    /**
     * Highlight vector of the specular term (n·H)^40. drawSurface and traceLines rotate the
     * normalised vector (-1, 0.1, 0.2) by the current angles and store the result here.
     */
    Vector3d m_LightH = new Vector3d(-1.0, 0.1, 0.2);


    public double m_TraceStepX;
    public double m_TraceStepY;
    public double m_TraceStepZ;
    /**
     * Static world length of one window pixel (m_ImgPlaneWidth / trueWidth), set by traceLines.
     */
    public static double m_TraceStepLen;
    double m_TraceStepLenInVoxels;

    private double m_RealSizeX;
    private double m_RealSizeY;
    private double m_RealSizeZ;
    /**
     * Largest real extent of the volume. setCOI, getCOI, setZoom, getZoom and the controller
     * translation all normalise by it.
     */
    private double m_MaxRealSize;

    /**
     * Target passed to the Java 3D canvas snapshots. It is ARGB on the OpenGL path so that
     * setTransparency can clear black pixels.
     */
    protected BufferedImage m_BufSTL;
    /**
     * Backs image, the unlit colours that traceLines writes at buffer resolution.
     */
    protected BufferedImage m_BufImg;
    /**
     * Backs image2, which drawSurface reads as the second surface's colours.
     */
    protected BufferedImage m_BufImg2;
    /**
     * Backs imageLight, the shaded result that paint scales into m_BufImgDbl.
     */
    protected BufferedImage m_BufImgLight;
    /**
     * Window-sized ARGB image that paint shows. When nothing is pending, paint just draws it
     * again.
     */
    protected BufferedImage m_BufImgDbl;


    /**
     * Buffers of the previous buffer size. paint swaps them back in when the size returns to it,
     * instead of allocating new ones.
     */
    protected BufferedImage m_LastBufSTL;
    protected BufferedImage m_LastBufImg;
    protected BufferedImage m_LastBufImg2;
    protected BufferedImage m_LastBufImgLight;
    protected BufferedImage m_LastBufImgDbl;


    /**
     * Per-pixel flag, cleared by traceLines and imageInterpol. drawSurface switches its
     * second-surface constants when it is set.
     */
    protected boolean[] m_AlphaImg;
    /**
     * Per-pixel flag that colours a traced value through m_SliceLUT instead of m_LUT and
     * m_PseudoLUT.
     */
    protected boolean[] m_CutImg;
    protected boolean[] m_LastAlphaImg;
    protected boolean[] m_LastCutImg;


    /**
     * Render buffer size, which paint may make smaller than the window depending on m_RendQual.
     */
    private int m_BufImgWidth;
    private int m_BufImgHeight;

    /**
     * Row-major RGB pixels of m_BufImg, m_BufImg2 and m_BufImgLight, m_BufImgWidth per row. They
     * are fetched with ImageTools.getArray24 whenever the images are replaced.
     */
    public int[] image;
    public int[] image2;
    public int[] imageLight;
    
    /**
     * Three doubles per pixel giving the hit in world units measured from the volume corner,
     * stored as (y, z, x): index 2 is x, 0 is y and 1 is z. paint fills it with NaN before a
     * trace, so NaN means no hit. The same array is handed to Java 3D as mesh coordinates in that
     * axis order.
     */
    protected volatile double[] m_HitBuffer;
    protected volatile double[] m_HitBuffer2;
    protected volatile double[] m_HitBufferAvg;
    /**
     * Per-pixel depth of the hit: m_VolumeRay_2 minus the centred hit projected on the first row
     * of m_COItoWorld. drawSurface divides it by maxDistance to darken farther hits.
     */
    protected volatile double[] m_DepthBuffer;
    protected volatile double[] m_DepthBuffer2;
    
    protected volatile double[] m_LastHitBuffer;
    protected volatile double[] m_LastHitBuffer2;
    protected volatile double[] m_LastHitBufferAvg;
    protected volatile double[] m_LastDepthBuffer;
    protected volatile double[] m_LastDepthBuffer2;
    
    public volatile short[] m_GrayBuffer;
    public volatile short[] m_GrayBuffer2;

    private volatile short[] m_LastGrayBuffer;
    private volatile short[] m_LastGrayBuffer2;

    private volatile double m_Tilt = 0.0;
    private volatile double m_Pan = -Math.PI/2.0;


    private volatile double m_CameraRoll = 0.0;

    private double m_CurPan;
    private double m_CurTilt;

    private double m_LightPan;
    private double m_LightTilt;

    private double m_CurLightPan;
    private double m_CurLightTilt;

    private double[][] kernelWeights = new double[3][3];
    private double m_VolumeRay_2;

    private int m_Sizex;
    private int m_Sizexy;
    private int m_SizexS;
    private int m_SizexyS;
    private int m_SizexSS;
    private int m_SizexySS;
    private double m_XLimit;
    private double m_YLimit;
    private double m_ZLimit;
    private double m_XLimitMin;
    private double m_YLimitMin;
    private double m_ZLimitMin;
    private double m_XLimitMax;
    private double m_YLimitMax;
    private double m_ZLimitMax;
    private double m_CenterX;
    private double m_CenterY;
    private double m_CenterZ;

    private double m_ScaleX;
    private double m_ScaleY;
    private double m_ScaleZ;

    public boolean m_FastRendering = false;
    private boolean m_CurRendering = false;

    private double m_VoxelSize;
    
    

    double u[] = new double[2];
    double v[] = new double[2];
    double w[] = new double[2];


    protected int[] m_PseudoLUT = new int[256];

    private Color[] m_Colors;
    private Point2D[] m_Points;

    public short[] m_LUT = new short[4096];

    protected int[] m_SliceLUT = new int[4096];

    private byte[] m_LightLUT = new byte[256];

    public static int[] m_RenderedHistogram = new int[256];

    private int frameCount = 0;


    private int m_CPUcount = 1;

    private Thread[] m_Threads;
    private volatile boolean[] m_StartRendering;
    private volatile boolean[] m_RenderingDone;

    private volatile double maxDistance;

    private int trueWidth;
    private int trueHeight;

    private Runnable graphUpdate;

    private double[][] m_Vertices;
    private short[][] m_VerticesShort;

    private double[][] m_Origin;
    private double[][] m_Dir;

    private double[][] m_Coord;
    private int[][] m_Quadrant;

    private double[][] m_MaxT;
    private double[][] m_CandidatePlane;


    private Vector3d[] m_Orig;
    private Vector3d[] m_Tmp;

    private Vector3d[] m_T0;
    private Vector3d[] m_T0s;
    private Vector3d[] m_T1s;
    private double[][] m_MinB;
    private double[][] m_MaxB;

    private double[] m_tfPosX;
    private double[] m_tfPosY;
    private double[] m_tfPosZ;
    private Vector3d[] m_RayNeg;


    private double[][] m_U;
    private double[][] m_V;
    private double[][] m_W;

    static private long startTime = 0;

    private Vector3d[] m_Px = new Vector3d[4];
    private Vector3d[] m_Py = new Vector3d[4];
    private Vector3d[] m_Pz = new Vector3d[4];

    private double[] m_ZBuf;

    private boolean m_ShowPlanes = true;

    protected static boolean m_ShowSagittal = false;
    protected static boolean m_ShowCoronal = false;
    protected static boolean m_ShowAxial = false;
    
    protected static boolean m_ShowBoundingBox = false;

    public boolean m_ThresholdMarked = false;
    
    
    // Java3D panel
    private J3DPanelRT m_J3DPanel;
    private double m_FOV;
    private Vector3d m_Up = new Vector3d(0.0, 1.0, 0.0);
    private IndexedTriangleArray m_TriangleArray;

    private int[] m_TriangleIndices;
    private float[] m_VertexColors;
    private QuadMask m_QuadMask;
    private float[] m_Normals;

    
    private boolean m_NeedToUpdateVOIShape = true;
    private Point3d m_J3D_COI = new Point3d();
    private Point3d m_J3D_EYE = new Point3d();
    private Vector3d m_J3D_UP = new Vector3d();


    private ImageController m_Controller;

    private CubeRenderer m_CubeRenderer;

    public boolean m_UseJ3DRendering = true;
    
    private boolean m_OpenGLRendering = true;

    private int m_CropMinX;
    private int m_CropMaxX;
    private int m_CropMinY;
    private int m_CropMaxY;
    private int m_CropMinZ;
    private int m_CropMaxZ;
    private int m_MarkedThreshold = m_Threshold;
    
    public PanelMouseListener m_PanelMouseListener;
    public PanelKeyListener m_PanelKeyListener;
    
    private boolean m_InitDone = false;
    
    private int m_VolumeCount = 0;
    
    private boolean m_ParallelProjection = true;
    
    private double m_PixelSize = 1.0;
    
    private double m_MinCut;
    
    private double m_MaxCut;
    
    private boolean m_Wheeled = false;
    
    private boolean m_AllowControlling = true;
    
    private ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
    
    private ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;

    private boolean m_Quickshot = false; 

    Vector3d[] m_NormalBuf;
    Vector3d[] m_NormalBuf2;
    Vector3d[] m_AveNormalBuf;
    double[] m_Angles;

    
    /**
     * Constructor
     *
     * @param img3DModule
     * @param controller
     * @param cubeRenderer
     */
    public RayTracingPanel(Img3DModule img3DModule, ImageController controller, CubeRenderer cubeRenderer)
    {   this(img3DModule, controller, cubeRenderer, false, null);
    }

    /**
     * The panel without implant controls is the ceph dialog's: it needs its own off-screen canvas and the
     * profile plane, which the 3D panel sets up as soon as it is made.
     */
    public RayTracingPanel(Img3DModule img3DModule, ImageController controller, CubeRenderer cubeRenderer,
            boolean withoutImplantControls, RendererPanelRT rendererPanel)
    {   m_IsCephDialog = withoutImplantControls;
        m_Controller = controller;
        m_CubeRenderer = cubeRenderer;
        if (m_CubeRenderer != null) {
            m_J3DPanel = new J3DPanelRT(m_CubeRenderer, this);
        }
        
        this.setBackground(Color.BLACK);

        if (m_J3DPanel != null) {
            String renderer = System.getProperty("j3d.rend");
            if (renderer != null && renderer.toLowerCase().equals("d3d")) {
                System.out.println("RayTracingPanel:init:turning opengl off");
                m_OpenGLRendering = false;
                m_J3DPanel.setDrawMask(false);
            } else {
                m_J3DPanel.setDrawMask(true);
            }
        }
    }

    
    @Override
    public Point getToolTipLocation(MouseEvent me) 
    {
        return new Point(0, getHeight());
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // The worker pools end with the panel's display; paint creates them again when needed.
        waitThreadsToFinish();
        for (Thread[] pool : new Thread[][] { workerThreads, workerThreads2 }) {
            if (pool != null) {
                for (Thread t : pool) {
                    if (t != null) {
                        t.interrupt();
                    }
                }
            }
        }
        workers = null;
        workerThreads = null;
        workers2 = null;
        workerThreads2 = null;
    }
    

    /**
     * Init various data, which concerning current volume
     *
     * @param data
     * @param voxelSizeX
     * @param voxelSizeY
     * @param voxelSizeZ
     * @param realSizeX
     * @param realSizeY
     * @param realSizeZ
     */
    public void init(short[][] data, int voxelSizeX, int voxelSizeY, int voxelSizeZ, double realSizeX,
                     double realSizeY, double realSizeZ, Point2D[] pseudoPoints, Color[] pseudoColors)
    {   
        m_InitDone = false;
        m_VolumeCount++;
        m_ThresholdMarked = false;

        for(int i=0; i<4; i++){
            m_Px[i] = new Vector3d();
            m_Py[i] = new Vector3d();
            m_Pz[i] = new Vector3d();
        }
        m_CPUcount = Runtime.getRuntime().availableProcessors();
        initThreadVariables();
        m_Data = data;
        m_VoxelSizeX = voxelSizeX;
        m_VoxelSizeY = voxelSizeY;
        m_VoxelSizeZ = voxelSizeZ;


        m_RealSizeX = realSizeX;
        m_RealSizeY = realSizeY;
        m_RealSizeZ = realSizeZ;
        double diac = Math.sqrt(3.0*m_RealSizeX*m_RealSizeX)/2.0;
        m_MinCut = diac-600.0;
        m_MaxCut = -diac-600.0;


        m_CropMinX = 0;
        m_CropMinY = 0;
        m_CropMinZ = 0;
        m_CropMaxX = voxelSizeX;
        m_CropMaxY = voxelSizeY;
        m_CropMaxZ = voxelSizeZ;

        m_VoxelSizeXm1 = voxelSizeX-1;
        m_VoxelSizeYm1 = voxelSizeY-1;
        m_VoxelSizeZm1 = voxelSizeZ-1;

        m_VoxelSizeZS = m_VoxelSizeZ/3+1;
        m_VoxelSizeYS = m_VoxelSizeY/3+1;
        m_VoxelSizeXS = m_VoxelSizeX/3+1;
        
        m_VoxelSizeZSS = m_VoxelSizeZS/1;
        m_VoxelSizeYSS = m_VoxelSizeYS/1;
        m_VoxelSizeXSS = m_VoxelSizeXS/1;

        m_VoxelSizeZSm1 = m_VoxelSizeZ/3 - 1;
        m_VoxelSizeZSSm1 = m_VoxelSizeZS/1 - 1;

        m_SSmallData = new int[m_VoxelSizeXSS*m_VoxelSizeYSS*m_VoxelSizeZSS];

        m_VolumeRay_2 = Math.sqrt(3.0)*realSizeX/2.0;
        maxDistance = 2.0*m_VolumeRay_2;
        m_Sizex = m_VoxelSizeX;
        m_Sizexy = m_VoxelSizeX*m_VoxelSizeY;
        m_SizexS = m_VoxelSizeXS;
        m_SizexyS = m_VoxelSizeXS*m_VoxelSizeYS;
        m_SizexSS = m_VoxelSizeXSS;
        m_SizexySS = m_VoxelSizeXSS*m_VoxelSizeYSS;
        m_XLimit = m_RealSizeX/2.0;
        m_YLimit = m_RealSizeY/2.0;
        m_ZLimit = m_RealSizeZ/2.0;
        m_CenterX = m_VoxelSizeX/2.0;
        m_CenterY = m_VoxelSizeY/2.0;
        m_CenterZ = m_VoxelSizeZ/2.0;

        m_ScaleX = m_VoxelSizeX/m_RealSizeX;
        m_ScaleY = m_VoxelSizeY/m_RealSizeY;
        m_ScaleZ = m_VoxelSizeZ/m_RealSizeZ;

        m_VoxelSize = m_RealSizeX/m_VoxelSizeX;
        m_DataLength = data.length-m_Sizexy;

        if (m_VolumeCount == 1) {
            double gamma = 1.0;
            int level = 2032;
            int window = 2032;
            int minval = level - window/2;
            int maxval = level + window/2;
            Lut.calcLut16(m_LUT, 4095, true, minval, maxval, gamma);
            Lut.calcLut8(m_LightLUT, true, 0, 255, 1.0);
        }
        
        m_Points = pseudoPoints;
        m_Colors = pseudoColors;
        Lut.calculatePseudoLUT(m_PseudoLUT, m_Points, m_Colors);

        m_Tilt = 0.0;

        m_Pan = -Math.PI/2.0;
        m_MarkedThreshold = m_Threshold;
        
        
        try {
            markThreshold();
        } catch (Exception e) {
            System.out.println("RayTracingPanel:init:exception during markThreshold(), exitting...");
            e.printStackTrace(System.out);
            return;
        }

        initPositions();

        m_NeedToUpdateVOIShape = true;

        if (m_Timer == null) {
            m_Timer = new Timer(1000, new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    m_Timer.stop();
                    waitThreadsToFinish();
                    m_FastRendering = false;
                    m_NeedToTrace = true;
                    m_Wheeled = false;
                    if (m_MarkedThreshold == 0) {
                        m_MarkedThreshold = m_Threshold;
                        markThreshold();
                    }
                    repaint();
                }
            });
        }
        
        if (m_PanelMouseListener == null) {
            m_PanelMouseListener = new PanelMouseListener();
            addMouseListener(m_PanelMouseListener);
            addMouseMotionListener(m_PanelMouseListener);
            addMouseWheelListener(m_PanelMouseListener);
            m_PanelKeyListener = new PanelKeyListener();
            addKeyListener(m_PanelKeyListener);
        }
        
        setFocusable(true);
        m_NeedToTrace = true;
        m_InitDone = true;
        repaint();
    }
    
    
    /**
     * Method to clear buffers
     */
    public void clearBuffers(){
        
        m_Data = null;

        m_SmallData = null;
        m_SmallData2 = null;
        m_SSmallData = null;
        m_SSmallData2 = null;



        m_NormalBuf = null;
        m_NormalBuf2 = null;
        m_AveNormalBuf = null;
        m_Angles = null;

        m_HitBuffer = null;
        m_HitBuffer2 = null;
        m_HitBufferAvg = null;
        m_DepthBuffer = null;
        m_DepthBuffer2 = null;

        m_LastHitBuffer = null;
        m_LastHitBuffer2 = null;

        m_LastDepthBuffer = null;
        m_LastDepthBuffer2 = null;

        m_BufSTL = null;
        m_BufImg = null;

        m_BufImgLight = null;
        m_BufImgDbl = null;


        m_LastBufSTL = null;
        m_LastBufImg = null;

        m_LastBufImgLight = null;
        m_LastBufImgDbl = null;



        m_AlphaImg = null;
        m_CutImg = null;
        m_LastAlphaImg = null;
        m_LastCutImg = null;

        image = null;
        imageLight = null;

        m_TriangleIndices = null;
        
        m_IntClearBuffer = null;
    }
    
    
    /**
     * Initialize arrays, used in parallel execution
     */
    private void initThreadVariables()
    {   if(m_Threads == null){
            m_Threads = new Thread[m_CPUcount];
            m_RenderingDone = new boolean[m_CPUcount];
            m_Vertices = new double[m_CPUcount][8];
            m_VerticesShort = new short[m_CPUcount][8];
            m_Origin = new double[m_CPUcount][3];
            m_Dir = new double[m_CPUcount][3];
            m_Coord = new double[m_CPUcount][3];
            m_Quadrant = new int[m_CPUcount][3];
            m_MaxT = new double[m_CPUcount][3];
            m_CandidatePlane = new double[m_CPUcount][3];
            m_Orig = new Vector3d[m_CPUcount];
            m_Tmp = new Vector3d[m_CPUcount];
            m_T0 = new Vector3d[m_CPUcount];
            m_T0s = new Vector3d[m_CPUcount];
            m_T1s = new Vector3d[m_CPUcount];
            m_MinB = new double[m_CPUcount][3];
            m_MaxB = new double[m_CPUcount][3];
            m_RayNeg = new Vector3d[m_CPUcount];
            m_U = new double[m_CPUcount][2];
            m_V = new double[m_CPUcount][2];
            m_W = new double[m_CPUcount][2];
            m_tfPosX = new double[m_CPUcount];
            m_tfPosY = new double[m_CPUcount];
            m_tfPosZ = new double[m_CPUcount];
            for (int i = 0; i<m_CPUcount; i++) {
                m_RenderingDone[i] = true;
                m_Orig[i] = new Vector3d();
                m_Tmp[i] = new Vector3d();
                m_T0[i] = new Vector3d();
                m_T0s[i] = new Vector3d();
                m_T1s[i] = new Vector3d();
                m_RayNeg[i] = new Vector3d();
            }

            m_StartRendering = new boolean[m_CPUcount];
            // the interpolation caches hold one cell a render thread
            li_cache = new double[m_CPUcount][8];
            bc_cache = new double[m_CPUcount][64];
            li_cache_x = new int[m_CPUcount];
            java.util.Arrays.fill(li_cache_x, -1);
            li_cache_y = li_cache_x.clone();
            li_cache_z = li_cache_x.clone();
            bc_cache_x = li_cache_x.clone();
            bc_cache_y = li_cache_x.clone();
            bc_cache_z = li_cache_x.clone();
        }
    }

  public void drawSurface(int thread) {
    int fnbl = m_BufImgHeight * m_BufImgWidth,
            height = m_BufImgHeight - 1,
            width = m_BufImgWidth - 1,
            batch = height / m_CPUcount,
            starth = thread == 0 ? 1 : 1 + thread * batch,
            stoph = (starth + batch) > height ? height : starth + batch,
            nbl0 = starth * m_BufImgWidth,
            nbl = stoph * m_BufImgWidth;

    boolean nonormals = false;
    if (m_RendMode == 0 || m_RendMode == 1) {
      for (int i = nbl0; i < nbl; i++) {
        imageLight[i] = image[i];
      }
      return;
    }
    for (int i = nbl0 + m_BufImgWidth; i < nbl; i++) {
      imageLight[i] = 0;//CLEAR
    }

    double dX = 0.0D,
             dY = 0.0D,
             dZ = 0.0D;
    Matrix4d tmpMat = new Matrix4d();
    tmpMat.setIdentity();
    Vector3d H = new Vector3d( -1.0D, 0.1D, 0.2D);
    H.normalize();
    Matrix4d rotZ2 = null,
            rotY2 = null;
    if (m_LightMode == 2) {
      rotZ2 = MatrixOp.rotateZ(m_CurLightPan, null);
      rotY2 = MatrixOp.rotateY(m_CurLightTilt, null);
    } else {
      rotZ2 = MatrixOp.rotateZ(m_CurPan, null);
      rotY2 = MatrixOp.rotateY(m_CurTilt, null);
    }

    tmpMat.mul(rotZ2, rotY2);

    m_Light.x = -(float) tmpMat.m00;
    m_Light.y = -(float) tmpMat.m10;
    m_Light.z = -(float) tmpMat.m20;
    dX = tmpMat.m00 * H.x + tmpMat.m01 * H.y + tmpMat.m02 * H.z;
    dY = tmpMat.m10 * H.x + tmpMat.m11 * H.y + tmpMat.m12 * H.z;
    dZ = tmpMat.m20 * H.x + tmpMat.m21 * H.y + tmpMat.m22 * H.z;
    H.x = dX;
    H.y = dY;
    H.z = dZ;
    if (m_LightMode == 1) {
      H = m_LightH;
    }
    m_LightH.x = H.x;
    m_LightH.y = H.y;
    m_LightH.z = H.z;

    Vector3d normal = new Vector3d(),
            p1 = new Vector3d(),
            p2 = new Vector3d(),
            p3 = new Vector3d(),
            p4 = new Vector3d(),
            p5 = new Vector3d();
    Vector3d differenceVector1 = new Vector3d(),
            differenceVector2 = new Vector3d(),
            differenceVector3 = new Vector3d(),
            differenceVector4 = new Vector3d();
    double d1 = 0.0D,
            d2 = 0.0D,
            d3 = 0.0D,
            d4 = 0.0D,
            d5 = 0.0D,
            d6 = 0.0D,
            d7 = 0.0D,
            d8 = 0.0D,
            d9 = 0.0D,
            d01 = 0.0D,
            d02 = 0.0D,
            d03 = 0.0D,
            d04 = 0.0D,
            d05 = 0.0D,
            d06 = 0.0D,
            d07 = 0.0D,
            d08 = 0.0D,
            d09 = 0.0D,
            phong = 0.0D;
    double Ka,
            Kd,
            Ks,
            K1,
            K2;
    switch (m_RendMode) {
      case 5:
        Ka = 0.1D;
        Kd = 1.0D;
        Ks = 0.3D;
        K1 = 0.6D;
        K2 = 1.45D;
        break;
      case 2:
        Ka = 0.33D;
        Kd = 0.55D;
        Ks = 0.12D;
        K1 = 0.22D;
        K2 = 1.15D;
        break;
      case 4:
        Ka = 0.33D;
        Kd = 0.55D;
        Ks = 0.82D;
        K1 = 0.22D;
        K2 = 1.15D;
        break;
      default:
        Ka = 0.6D;
        Kd = 0.65D;
        Ks = 0.35D;
        K1 = 0.32D;
        K2 = 1.35D;
    }
    double Ka2,
            Kd2,
            Ks2,
            K12,
            K22;
    if (m_ThresholdFaint) {
      Ka2 = 0.6D;
      Kd2 = 0.65D;
      Ks2 = 0.35D;
      K12 = 0.32D;
      K22 = 1.35D;
    } else {
      Ka2 = 0.13D;
      Kd2 = 0.45D;
      Ks2 = 0.65D;
      K12 = 0.32D;
      K22 = 1.35D;
    }
    double Dx = 0.0D,
            diffusePart = 0.0D,
            specularPart = 0.0D,
            difPlusSpec = 0.0D,
            depthPart = 0.0D,
            greenphong,
            bluephong,
            redphong,
            greenphong2,
            bluephong2,
            redphong2;
    redphong = greenphong = bluephong = redphong2 = greenphong2 = bluephong2 = 0.0D;

    int phongpos = -1,
            phongpos2 = -1;
    Vector3d L = new Vector3d(m_Light);
    double red;
    double blue;
    double green;
    boolean st = false, rt = false;

    double rtred, rtblue, rtgreen;
    double mixst = 1.0D - m_ThresholdTransparency,
            mixrt = 1.0D - mixst,
            imixst,
            imixrt;
    if (mixst == 0) {
      mixst = 0.01D;
    }
    if (mixrt == 0) {
      mixrt = 0.01D;
    }
    if (m_ThresholdFaint) {
      mixrt = 1.0f;
    }
    imixst = 1.0D / mixst;
    imixrt = 1.0D / mixrt;
    double stblue, stgreen, stred;
    stred = (m_ThresholdColor & 0x00FF0000) >> 16;
    stgreen = (m_ThresholdColor & 0x0000FF00) >> 8;
    stblue = (m_ThresholdColor & 0x000000FF) >> 0;

    //Render smooth surface
    if (m_NeedToTrace) {
      if (m_Threshold2 > 0 && m_HitBuffer2 != null) {
        for (int i = starth; i < stoph; i++) {
          for (int j = 1; j < width; j++) {
            int ioffset = i * m_BufImgWidth + j,
                    offset3 = 3 * ioffset;
            if (!(m_HitBuffer2[offset3 + 2] >= 0.0D)) {
              continue;
            }
            p1.x = m_HitBuffer2[offset3 + 2];
            p1.y = m_HitBuffer2[offset3 + 0];
            p1.z = m_HitBuffer2[offset3 + 1];
            p2.x = m_HitBuffer2[offset3 - 3 * m_BufImgWidth + 2];
            p2.y = m_HitBuffer2[offset3 - 3 * m_BufImgWidth + 0];
            p2.z = m_HitBuffer2[offset3 - 3 * m_BufImgWidth + 1];

            p3.x = m_HitBuffer2[offset3 + 3 + 2];
            p3.y = m_HitBuffer2[offset3 + 3 + 0];
            p3.z = m_HitBuffer2[offset3 + 3 + 1];

            p4.x = m_HitBuffer2[offset3 + 3 * m_BufImgWidth + 2];
            p4.y = m_HitBuffer2[offset3 + 3 * m_BufImgWidth + 0];
            p4.z = m_HitBuffer2[offset3 + 3 * m_BufImgWidth + 1];

            p5.x = m_HitBuffer2[offset3 - 3 + 2];
            p5.y = m_HitBuffer2[offset3 - 3 + 0];
            p5.z = m_HitBuffer2[offset3 - 3 + 1];
            //determine quadrangle edges
            d1 = ((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y) + (p1.z - p2.z) * (p1.z - p2.z));
            d2 = ((p3.x - p2.x) * (p3.x - p2.x) + (p3.y - p2.y) * (p3.y - p2.y) + (p3.z - p2.z) * (p3.z - p2.z));
            d3 = ((p4.x - p2.x) * (p4.x - p2.x) + (p4.y - p2.y) * (p4.y - p2.y) + (p4.z - p2.z) * (p4.z - p2.z));
            d4 = ((p5.x - p2.x) * (p5.x - p2.x) + (p5.y - p2.y) * (p5.y - p2.y) + (p5.z - p2.z) * (p5.z - p2.z));
            if ((d1 + d2) - (d3 + d4) > 0.0D) {
              p2.x = p4.x;
              p2.y = p4.y;
              p2.z = p4.z;
              p3.x = p5.x;
              p3.y = p5.y;
              p3.z = p5.z;
            }
            p2.x -= p1.x;
            p2.y -= p1.y;
            p2.z -= p1.z;
            p3.x -= p1.x;
            p3.y -= p1.y;
            p3.z -= p1.z;
            normal.cross(p3, p2);
            normal.normalize();

            if (m_ThresholdFaint) {
              normal.negate();
            }
            m_NormalBuf2[ioffset].x = normal.x;
            m_NormalBuf2[ioffset].y = normal.y;
            m_NormalBuf2[ioffset].z = normal.z;
          }
        }
      }
      if (m_Threshold2 > 0 && !m_FastRendering && m_Smoothing > 0) {
        if (m_AveNormalBuf == null
                || m_AveNormalBuf.length < fnbl) {
          m_AveNormalBuf = new Vector3d[fnbl];
          for (int i = 0; i < fnbl; i++) {
            m_AveNormalBuf[i] = new Vector3d();
          }
        }
        if (m_Angles == null
                || m_Angles.length < m_NormalBuf2.length) {
          m_Angles = new double[m_NormalBuf2.length];
        }

        for (int i = starth; i < stoph; i++) {
          for (int j = 1; j < width; j++) {
            int ioffset = i * m_BufImgWidth + j;
            m_Angles[ioffset] = Math.acos(m_NormalBuf2[ioffset].x);
          }
        }

        for (int i = starth; i < stoph; i++) {
          for (int j = 1; j < width; j++) {
            int ioffset = i * m_BufImgWidth + j;
            normal.x = m_NormalBuf2[ioffset].x;
            normal.y = m_NormalBuf2[ioffset].y;
            normal.z = m_NormalBuf2[ioffset].z;
            smoothNormals(ioffset, i, j, m_DepthBuffer2[ioffset], normal, m_DepthBuffer2, m_NormalBuf2, m_Angles);
            m_AveNormalBuf[ioffset].x = normal.x;
            m_AveNormalBuf[ioffset].y = normal.y;
            m_AveNormalBuf[ioffset].z = normal.z;
          }
        }
        //assign
        for (int i = nbl0; i < nbl; i++) {
          m_NormalBuf2[i].x = m_AveNormalBuf[i].x;
          m_NormalBuf2[i].y = m_AveNormalBuf[i].y;
          m_NormalBuf2[i].z = m_AveNormalBuf[i].z;
        }
      }
    }
    //Shade the threshold surface and the ray-traced image
    for (int i = starth; i < stoph; i++) {
      greenphong = bluephong = redphong = greenphong2 = bluephong2 = redphong2 = 0.0D;
      phongpos = phongpos2 = -1;
      for (int j = 1; j < width; j++) {
        int ioffset = i * m_BufImgWidth + j;
        int offset3 = 3 * ioffset;
        //Threshold surface
        if (m_HitBuffer2 == null || !(m_HitBuffer2[offset3] >= 0.0D)) {
          //RT//
          if (!(m_HitBuffer[offset3] >= 0.0D)) {
            if (!nonormals) {
              imageLight[ioffset] = 0;
            }
            continue;
          }
        }
        red = blue = green = 0.0D;
        st = rt = false;
        if (m_HitBuffer2 != null && m_HitBuffer2[offset3 + 2] >= 0.0D) {
          stblue = m_RendMode == 5 ? 220 : (image2[ioffset] & 0x000000FF);
          stgreen = m_RendMode == 5 ? 220 : (image2[ioffset] >> 8) & 0xFF;
          stred = m_RendMode == 5 ? 220 : (image2[ioffset] >> 16) & 0xFF;
          st = true;
          normal.x = m_NormalBuf2[ioffset].x;
          normal.y = m_NormalBuf2[ioffset].y;
          normal.z = m_NormalBuf2[ioffset].z;

          if (m_LightMode != 2) {
            L.x = m_EYE.x - (m_HitBuffer2[offset3 + 2] - m_XLimit);
            L.y = m_EYE.y - (m_HitBuffer2[offset3 + 0] - m_YLimit);
            L.z = m_EYE.z - (m_HitBuffer2[offset3 + 1] - m_ZLimit);
            L.normalize();
          }
          if (m_AlphaImg[ioffset]) {
            Ka2 = 0.4D;
            Kd2 = 0.45D;
            Ks2 = 0.55D;
            K12 = 0.32D;
            K22 = 1.35D;
          }
          diffusePart = Kd * normal.dot(L);
          specularPart = Ks * Math.pow(normal.dot(H), 40.0D);
          difPlusSpec = diffusePart + specularPart;
          Dx = m_DepthBuffer2[ioffset] / maxDistance;
          depthPart = K1 + K2 * Dx;

          phong = stblue * Ka + stblue / depthPart * difPlusSpec;
          if (phong >= 0) {
            blue = mixst * phong;
            bluephong2 = phong;
            phongpos2 = j;
          } else if ((j - phongpos2) == 1) {
            blue = mixst * bluephong2;
          }

          phong = stgreen * Ka + stgreen / depthPart * difPlusSpec;
          if (phong >= 0) {
            green = mixst * phong;
            greenphong2 = phong;
          } else if ((j - phongpos2) == 1) {
            green = mixst * greenphong2;
          }

          phong = stred * Ka + stred / depthPart * difPlusSpec;
          if (phong >= 0) {
            red = mixst * phong;
            redphong2 = phong;
          } else if ((j - phongpos2) == 1) {
            red = mixst * redphong2;
          }
          if (m_AlphaImg[ioffset]) {
            if (m_ThresholdFaint) {
              Ka2 = 0.6D;
              Kd2 = 0.65D;
              Ks2 = 0.35D;
              K12 = 0.32D;
              K22 = 1.35D;
            } else {
              Ka2 = 0.13D;
              Kd2 = 0.45D;
              Ks2 = 0.65D;
              K12 = 0.32D;
              K22 = 1.35D;
            }
          }
        }
        //Ray-traced image
        if (nonormals || !(m_HitBuffer[offset3 + 2] >= 0.0D)) {
        } else {
          //Ray tracing image color
          rtblue = (m_RendMode == 5) ? 220 : (image[ioffset] & 0x000000FF);
          rtgreen = (m_RendMode == 5) ? 220 : (image[ioffset] >> 8) & 0xFF;
          rtred = (m_RendMode == 5) ? 220 : (image[ioffset] >> 16) & 0xFF;
          if (rtblue <= 0.0D && rtgreen <= 0.0D && rtred <= 0.0D) {
          } else {
            rt = true;
            normal.x = m_NormalBuf[ioffset].x;
            normal.y = m_NormalBuf[ioffset].y;
            normal.z = m_NormalBuf[ioffset].z;
            if (m_LightMode != 2) {
              L.x = m_EYE.x - (m_HitBuffer[offset3 + 2] - m_XLimit);
              L.y = m_EYE.y - (m_HitBuffer[offset3 + 0] - m_YLimit);
              L.z = m_EYE.z - (m_HitBuffer[offset3 + 1] - m_ZLimit);
              L.normalize();
            }
            diffusePart = Kd * normal.dot(L);
            specularPart = Ks * Math.pow(normal.dot(H), 40.0D);
            difPlusSpec = diffusePart + specularPart;
            Dx = m_DepthBuffer[ioffset] / maxDistance;
            depthPart = K1 + K2 * Dx;
            phong = rtblue * Ka + rtblue / depthPart * difPlusSpec;
            if (phong >= 0) {
              blue += mixrt * phong;
              bluephong = phong;
              phongpos = j;
            } else if ((j - phongpos) == 1) {
              blue += mixrt * bluephong;
            }
            phong = rtgreen * Ka + rtgreen / depthPart * difPlusSpec;
            if (phong >= 0) {
              green += mixrt * phong;
              greenphong = phong;
            } else if ((j - phongpos) == 1) {
              green += mixrt * greenphong;
            }
            phong = rtred * Ka + rtred / depthPart * difPlusSpec;
            if (phong >= 0) {
              red += mixrt * phong;
              redphong = phong;
            } else if ((j - phongpos) == 1) {
              red += mixrt * redphong;
            }
          }
        }
        if (!st) {
          red *= imixrt;
          green *= imixrt;
          blue *= imixrt;
        }
        if (nonormals) {
          double ir = (image[ioffset] >> 16) & 0xFF;
          double ig = (image[ioffset] >> 8) & 0xFF;
          double ib = image[ioffset] & 0xFF;
          if (ir != 0.0D || ig != 0.0D || ib != 0.0D) {
            rt = true;
          }
          if (m_Threshold2 > 0 && st) {
            red += mixrt * ir;
            green += mixrt * ig;
            blue += mixrt * ib;
          } else {
            red += ir;
            green += ig;
            blue += ib;
          }
        }
        if (!rt) {
          red *= imixst;
          green *= imixst;
          blue *= imixst;
        }
        if (!st && !rt) {
        } else {
          if (red > 255.0D) {
            red = 255.0D;
          }
          if (green > 255.0D) {
            green = 255.0D;
          }
          if (blue > 255.0D) {
            blue = 255.0D;
          }
          imageLight[ioffset] = ((int) red) << 16 | ((int) green) << 8 | ((int) blue);
        }
      }
    }
  }

  final double hpi = Math.PI;

  /**
   * <p>
   * Calculates average normal to current point according to neighbouring
   * points. Takes into account only those points whose depth difference to
   * central is small enough, and whose normal angle difference is below PI.
   * The central normal is weighted by PI, each accepted neighbour by PI minus
   * its angle difference.</p>
   *
   * @param offset offset of the central pixel
   * @param i i coordinate of the pixel we look around
   * @param j j coordinate
   * @param zd1 central pixel depth
   * @param normal variable to store the result
   * @param depthBuffer depths of the pixels
   * @param normalBuffer normals of the pixels
   * @param angles normal angles of the pixels
   * @return true if the normal has been averaged, and false otherwise
   */
  private boolean smoothNormals(final int offset, final int i, final int j,
          final double zd1, final Vector3d normal, final double[] depthBuffer, final Vector3d[] normalBuffer, final double[] angles) {
    Vector3d avenormal = new Vector3d();
    double angle2, angle1 = angles[offset], zd2, adiff, zdiff, avec = 1.0D, w;
    int nj, ni, k, l, ioffsetn;

    avenormal.x = hpi * normal.x;//central normal has higher authority
    avenormal.y = hpi * normal.y;
    avenormal.z = hpi * normal.z;

    int xlimitl = m_Smoothing == 2 ? -2 : -1,
            xlimith = m_Smoothing == 2 ? 2 : 2,
            ylimitl = m_Smoothing == 2 ? -2 : -1,
            ylimith = m_Smoothing == 2 ? 2 : 1;

    for (k = ylimitl; k < ylimith; k++) {
      ni = i + k;
      if (ni < 0 || ni >= m_BufImgHeight) {
        continue;
      }
      // finds normal in current square - if depth has acceptable difference and angle also
      for (l = xlimitl; l < xlimith; l++) {
        if (k == 0 || l == 0) {
          continue;
        }
        nj = j + l;
        if (nj < 0 || nj >= m_BufImgWidth) {
          continue;
        }
        ioffsetn = ni * m_BufImgWidth + nj;
        if (ioffsetn < 0 || ioffsetn >= m_DepthBuffer.length) {
          continue;
        }
        zd2 = depthBuffer[ioffsetn];
        if (!(zd1 >= 0.0D && zd2 >= 0.0D)) {
          continue;
        }
        zdiff = zd1 - zd2;
        if (!(zdiff > -30.0D && zdiff < 30.0D)) {
          continue;
        }
        angle2 = angles[ioffsetn];
        adiff = angle1 - angle2;
        if (adiff < 0.0D) {
          adiff = -adiff;
        }
        if (!(adiff < hpi)) {
          continue;
        }

        w = hpi - adiff;
        avenormal.x += w * normalBuffer[ioffsetn].x;
        avenormal.y += w * normalBuffer[ioffsetn].y;
        avenormal.z += w * normalBuffer[ioffsetn].z;
        avec += w;
      }
    }

    if (avec > 1.0D) {
      normal.x = avenormal.x / avec;
      normal.y = avenormal.y / avec;
      normal.z = avenormal.z / avec;
      normal.normalize();
      return true;
    }
    return false;
  }
    
    
    private void updateMask(int width, int height) {
        int offset = 0;
        
        m_NeedToUpdateGeometry = false;
        
        
        if (m_UseJ3DRendering && m_OpenGLRendering && m_TriangleIndices != null) {
            if (m_TriangleIndices.length != (m_BufImgWidth - 1) * (m_BufImgHeight - 1) * 6 ) {
                refreshJava3DBuffers();
            }
            if (Double.isNaN(m_HitBuffer[0])) {
                m_HitBuffer[0] = 0;
                m_HitBuffer[1] = 0;
                m_HitBuffer[2] = 0;
            }
            int quads = 0;
            int bufiw3 = m_BufImgWidth * 3;
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    offset = i*(m_BufImgWidth) + j;
                    int offset3 = 3 * offset;
                    // get neighboring depths
                    // build mostly up/down pointing diagonals
                    if (!Double.isNaN(m_HitBuffer[1 + offset3])  && !Double.isNaN(m_HitBuffer[4 + offset3 + bufiw3]) ) {
                        if (!Double.isNaN(m_HitBuffer[1 + offset3 + bufiw3])) {
                            int qoff = 3 * quads;
                            m_TriangleIndices[qoff] = offset + m_BufImgWidth;
                            m_TriangleIndices[qoff + 1] = offset + m_BufImgWidth + 1;
                            m_TriangleIndices[qoff + 2] = offset;
                            quads++;
                        }
                        if (!Double.isNaN(m_HitBuffer[4 + offset3])) {
                            int qoff = 3 * quads;
                            m_TriangleIndices[qoff] = offset + m_BufImgWidth + 1;
                            m_TriangleIndices[qoff + 1] = offset + 1;
                            m_TriangleIndices[qoff + 2] = offset;
                            quads++;
                        }
                    }
                }
            }
            
            int toclear = m_TriangleIndices.length - 3 * quads;
            if (toclear < 1) return;
            if ( m_IntClearBuffer == null || m_IntClearBuffer.length < toclear) {
                m_IntClearBuffer = new int[toclear];
            }
            //stupid api, setCoordIndexRef when the length of the provided buffer differs from what has been declared with maxcoord index etc.
            // throws an illegalargumentexception. Of course during rotation number of coords/quads is changing, so this has to be kept in sync
            // just cleanup crap from previous faces. At least the index array is pretty much valid this way, so not all faces needs to rerendered.
            // at some point this could be even left out, problem occurs at huge long lasting (oom) resizing
            //in which case shape automatically grows but does not calculate the length itself
            System.arraycopy(m_IntClearBuffer, 0, m_TriangleIndices, 3 * quads, toclear);
        }
    }

    /**
     * Converts from set distance and angle do actual camera positions and vectors
     */
    public void calculateCameraParams(Vector3d pos, Vector3d ray, Matrix4d m_ViewingOp) {
        double pixelW = m_ImgPlaneWidth / (double) trueWidth;
        double pixelH = m_ImgPlaneHeight / (double) trueHeight;
        //TODO pri rozdielnej velkosti okna bude zly pixel
        
        double pixelSize = pixelW;
        int centerX = trueWidth / 2;
        int centerY = trueHeight / 2;
        
        //last pixel of the middle row of the viewing plane
        int i = centerY;
        int j = trueWidth - 1;
        
        m_PixelSize = pixelSize;

        pos.x = m_ImagePlane.m03 + m_COI.x;
        pos.y = m_ImagePlane.m13 + (j - centerX) * pixelSize + m_COI.y;
        pos.z = m_ImagePlane.m23 + (centerY - i) * pixelSize + m_COI.z;
        
        pos.x -=m_COI.x;
        pos.y -=m_COI.y;
        pos.z -=m_COI.z;
        
        double x = m_ViewingOp.m00 * pos.x + m_ViewingOp.m01 * pos.y + m_ViewingOp.m02 * pos.z;
        double y = m_ViewingOp.m10 * pos.x + m_ViewingOp.m11 * pos.y + m_ViewingOp.m12 * pos.z;
        double z = m_ViewingOp.m20 * pos.x + m_ViewingOp.m21 * pos.y + m_ViewingOp.m22 * pos.z;

        pos.x = x;
        pos.y = y;
        pos.z = z;
        
      

        //inverse should be correct, at least quick test with mirror showed so
        pos.x +=m_COI.x;
        pos.y +=m_COI.y;
        pos.z +=m_COI.z;

        ray.x = pos.x - m_EYE.x;
        ray.y = pos.y - m_EYE.y;
        ray.z = pos.z - m_EYE.z;

        Vector3d s = new Vector3d(m_COI.x - m_EYE.x, m_COI.y - m_EYE.y, m_COI.z - m_EYE.z);
        double ang = s.angle(ray);
        s.cross(ray, s);
        m_Up.x = s.y;
        m_Up.y = s.z;
        m_Up.z = s.x;
        
        //TODO vlastny vektor pre FOV
        m_FOV = ang * (180.0 / Math.PI) * 2;
        
    }

    private void updateGeometry() {
        final GeometryArray geometryArray = (GeometryArray) (m_QuadMask.getShape().getGeometry());


        geometryArray.updateData(new GeometryUpdater() {

            public void updateData(Geometry geometry) {

                long startt = System.nanoTime();
                if (m_OpenGLRendering && m_NeedToUpdateGeometry) {

                    updateMask(m_BufImgWidth - 1, m_BufImgHeight - 1);
                }
                startt = System.nanoTime();

                if (geometry != null) {
                    if (geometry instanceof IndexedTriangleArray) {
                        ((IndexedTriangleArray) geometry).setCoordRefDouble(m_HitBuffer);

                    }
                }

                ((IndexedTriangleArray) geometry).setCoordIndicesRef(m_TriangleIndices);
                ((IndexedTriangleArray) geometry).setNormalRefFloat(m_Normals);
                
                
            }
        });
    }

    /**
     * If no pixel has been hit(black) set alpha = 0
     *
     * @param image 
     */
    public void setTransparency(BufferedImage image) {
        WritableRaster raster = image.getRaster();
        DataBufferInt dbi = (DataBufferInt) raster.getDataBuffer();
        int[] buffer = dbi.getData();
        for (int i = 0; i < buffer.length; i++) {
            if ((buffer[i] & 0x00FFFFFF) != 0) {
                buffer[i] |= 0xFF000000;
                continue;
            }
            buffer[i] &= 0x00FFFFFF;

        }
    }

    private void waitThreadsToFinish() {
        // Each worker returns from waitUntilFinished only when it is idle, so after both pools
        // no render pass still reads the buffers, thresholds or camera.
        for (Worker[] pool : new Worker[][] { workers, workers2 }) {
            if (pool == null) {
                continue;
            }
            for (Worker worker : pool) {
                try {
                    if (worker != null) {
                        worker.waitUntilFinished();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    
    int catcher = 0;
    
    int catcher2 = 0;
    
     public class Worker implements Runnable {

        private volatile boolean doit = false;
        private int m_Thread;
        private java.lang.management.ThreadMXBean m_MXBean;
        private long m_CPUTime;
        Method m_Work;
        
        public Worker(int thread, Method work) {
            m_Thread = thread;
            m_Work=work;
        }

        /**
         * Tells worker to start doing his part.
         */
        synchronized void startWork() {
            doit = true;
            notify();
        }
        
        public long getUsedCPUTime() {
            return m_CPUTime;
        }
        
        public void resetUsedCPUTime() {
            m_CPUTime = 0;
        }
    /**
     * Invokes the work method for this worker's thread index.
     */

        private void doWork() {

        try {
                    m_Work.invoke(RayTracingPanel.this,m_Thread);
                } catch (Exception ie) {
                   ie.printStackTrace();
                }

        }

        /**
         * Waits untill worker has finished.
         * 
         * @throws java.lang.InterruptedException
         */
        public synchronized void waitUntilFinished() throws InterruptedException {
            while (doit == true) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                    // TODO zavolaj v main threade doWork();
                    throw ie;
                } catch (Throwable te) {
                    te.printStackTrace();
                }

            }
        }

        public synchronized void run() {

            for (;;) {
                try {
                    while (doit == false) {
                        wait();
                    }
                    doWork();
                    doit = false;
                    notify();
                } catch (InterruptedException ie) {
                    break;
                } catch (Throwable te) {
                    te.printStackTrace();
                }
            }
        }
    }
    
    double[] alphas;
    
        
    
    short[][] min_steps = new short[360][360];
    
     
  
    /**
     * Zero-filled buffer used to clear unused triangle indices.
     */

    
    Matrix4d m_COItoWorld;
        
 
    
    int[] suspects;
    
    public Thread[] workerThreads;
    public Worker[] workers;
    Thread[] workerThreads2;
    Worker[] workers2;
    public int m_ForcedWidth;
    public int m_ForcedHeight;
    boolean cubic = false;
    
    public void traceLines(int thread) {
		int offset = 0;

		if (m_FastRendering) {
			cubic = false;
		} else {
			cubic = false;
		}
		Matrix4d tmpMat, rotOp, rotZ, rotX, rotY;

        
        System.out.println("m_Cutter:" + m_Cutter);

		if (m_NeedToTrace) {
			tmpMat = new Matrix4d();
			tmpMat.setIdentity();

			Vector3d H = new Vector3d(-1.0D, 0.1D, 0.2D);
			H.normalize();
			Matrix4d rotZ2 = MatrixOp.rotateZ(m_CurPan, null);
			Matrix4d rotY2 = MatrixOp.rotateY(m_CurTilt, null);
			tmpMat.mul(rotZ2, rotY2);

			double dX = tmpMat.m00 * H.x + tmpMat.m01 * H.y + tmpMat.m02 * H.z;
			double dY = tmpMat.m10 * H.x + tmpMat.m11 * H.y + tmpMat.m12 * H.z;
			double dZ = tmpMat.m20 * H.x + tmpMat.m21 * H.y + tmpMat.m22 * H.z;

			H.x = dX;
			H.y = dY;
			H.z = dZ;
			m_LightH.x = H.x;
			m_LightH.y = H.y;
			m_LightH.z = H.z;
		}

		int tValue = thread;
		double pixelW = m_ImgPlaneWidth / m_BufImgWidth;
		double pixelSize = pixelW;
        double centerX = (m_BufImgWidth / 2);
        double centerY = (m_BufImgHeight / 2);
        
		Vector4d pos4 = new Vector4d();
		Vector3d pos3 = new Vector3d();
		Vector3d ray = new Vector3d();

		tmpMat = new Matrix4d();
		tmpMat.setIdentity();

		rotX = new Matrix4d();
		rotY = new Matrix4d();
		rotZ = new Matrix4d();

        rotZ = MatrixOp.rotateZ(m_Pan, null);
		rotY = MatrixOp.rotateY(m_Tilt, null);
		rotX.rotX(m_CameraRoll);

		rotOp = new Matrix4d();
		rotOp.mul(rotZ, rotY);
		rotOp.mul(rotX);

		Matrix4d worldToCOI = new Matrix4d();
		worldToCOI.setIdentity();
		worldToCOI.setColumn(3, m_COI.x, m_COI.y, m_COI.z, 1.0);

		worldToCOI.mul(rotOp);

        m_COItoWorld = new Matrix4d(worldToCOI);
        MatrixOp.invert(m_COItoWorld);
        
		if (m_UseJ3DRendering) {
			calculateCameraParams(pos3, ray, rotOp);
		}

		short gray = 0;
        short gray2 = 0;

		int i = tValue;
		int j = 0;

		double x = 0.0D;
		double y = 0.0D;
		double z = 0.0D;
        catcher = 0;
        catcher2 = 0;

		double coix = m_COI.x;
        double coiy = m_COI.y;
        double coiz = m_COI.z;
        if (m_ParallelProjection) {
            ray.x = coix - m_EYE.x;
            ray.y = coiy - m_EYE.y;
            ray.z = coiz - m_EYE.z;
            ray.normalize();
        }

		int panid = (int) (m_Pan * 57.29577951308232D) % 360;
		int tiltid = (int) (m_Tilt * 57.29577951308232D) % 360;

		if (panid < 0) {
			panid += 360;
		}
		if (tiltid < 0) {
			tiltid += 360;
		}
		panid /= 15;
		tiltid /= 15;

        m_TraceStepLen = m_ImgPlaneWidth / trueWidth;
        
		m_TraceStepLenInVoxels = m_TraceStepLen / m_VoxelSize;

		
        final int susw = m_BufImgWidth;
        final int sush = m_BufImgHeight;
        int susw2 = susw / 4;
        susw2 *= 4;
        int susw3 = susw;
        if (susw - susw2 > 0) {
            susw3+= susw - susw2;
        }
        int sush2 = sush / 4;
        sush2 *= 4;
        int sush3 = sush;
        if (sush - sush2 > 0) {
            sush3+= sush - sush2;
        }
        susw3++;
        sush3++;

        int thread_step = m_BufImgHeight / m_CPUcount;
        
        long pre_trace_time = 0;  
        long trace_time = 0;
        
        int yoff, xoff;
        
        if ((m_FastRendering || suspects == null) && m_NeedToTrace) {
            long t1 = System.nanoTime();
            final int starth = tValue == 0 ? 0 : tValue * thread_step;
            final int stoph = tValue == m_CPUcount-1 ? sush3 : (tValue * thread_step) + thread_step;
            int sus;
            if (suspects == null || suspects.length < sush3*susw3) {
                suspects= new int[sush3*susw3];
            }
            int istep = m_CPUcount + m_CPUcount;
            for (i = starth ; i < stoph; i += 2) {
                yoff = i * susw3;
                for (j = 0; j < susw3; j += 2) {
                    xoff = yoff + j;

                    pos4.x = m_ImagePlane.m03;
                    pos4.y = m_ImagePlane.m13 - ((-j + centerX) * pixelSize);
                    pos4.z = m_ImagePlane.m23 - ((i - centerY) * pixelSize);

                    x = rotOp.m00 * pos4.x + rotOp.m01 * pos4.y + rotOp.m02 * pos4.z;
                    y = rotOp.m10 * pos4.x + rotOp.m11 * pos4.y + rotOp.m12 * pos4.z;
                    z = rotOp.m20 * pos4.x + rotOp.m21 * pos4.y + rotOp.m22 * pos4.z;

                    pos4.x = x;
                    pos4.y = y;
                    pos4.z = z;

                    pos4.x += coix;
                    pos4.y += coiy;
                    pos4.z += coiz;

                    if (!m_ParallelProjection) {
                        ray.x = pos4.x - m_EYE.x;
                        ray.y = pos4.y - m_EYE.y;
                        ray.z = pos4.z - m_EYE.z;
                        ray.normalize();
                    }

                    pos3.x = pos4.x;
                    pos3.y = pos4.y;
                    pos3.z = pos4.z;

                    sus = quicktrace(tValue, pos3, ray);
                    suspects[xoff] = sus;
                    if (j > 1) {
                        suspects[xoff-1] = (suspects[xoff-2] + suspects[xoff])/2;
                    }
                }
            }

            int sushistop = stoph - 2;
            int tuple = susw3 + susw3;
            for (i = starth ; i < sushistop; i += 2) {
                yoff = i * susw3;
                for(j = 0; j < susw3; j++) {
                    xoff = yoff + j;
                    suspects[xoff+susw3] = (suspects[xoff] + suspects[xoff + tuple])/2;
                }
            }
            pre_trace_time = System.nanoTime() - t1;
        }
        
        int xadder = m_FastRendering ? 2 : 1;
        
        final int starth = tValue == 0 ? 0 : tValue * thread_step;
        final int stoph = tValue == m_CPUcount-1 ? m_BufImgHeight : (tValue * thread_step) + thread_step;
                    
        // clean image
        for (i = starth; i < stoph; i++) {
            for (j = 0; j < m_BufImgWidth; j++) {
                image[i * m_BufImgWidth + j] = 0;
            }
        }
        
        int traced = 0;
        long t2 = System.nanoTime();
        for (i = starth; i < stoph; i += xadder) {
            try {
                for (j = 0; j < m_BufImgWidth; j += xadder) {
                    offset = i * m_BufImgWidth + j;
                    
					pos4.x = m_ImagePlane.m03;
					pos4.y = m_ImagePlane.m13 + ((j-centerX) * pixelSize);
					pos4.z = m_ImagePlane.m23 + ((centerY -i) * pixelSize);

					x = rotOp.m00 * pos4.x + rotOp.m01 * pos4.y + rotOp.m02 * pos4.z;
					y = rotOp.m10 * pos4.x + rotOp.m11 * pos4.y + rotOp.m12 * pos4.z;
            		z = rotOp.m20 * pos4.x + rotOp.m21 * pos4.y + rotOp.m22 * pos4.z;

                    pos4.x = x + coix;
                    pos4.y = y + coiy;
                    pos4.z = z + coiz;

                    if (!m_ParallelProjection) {
						ray.x = pos4.x - m_EYE.x;
						ray.y = pos4.y - m_EYE.y;
						ray.z = pos4.z - m_EYE.z;
                        ray.normalize();
                    }
                    
					if (m_NeedToTrace) {
						m_AlphaImg[offset] = false;
                            try {
                                gray = simpletrace(tValue, pos4, ray, i, j, 10);
                            }catch (Exception ee) {
                                ee.printStackTrace(System.out);
                            }                     
                        m_GrayBuffer[offset] = gray;
                        
                    } else {
                        gray = m_GrayBuffer[offset];
                    }
                    if (gray > 0) {
                        if (m_CutImg[offset]) {
                            image[offset] = m_SliceLUT[gray & 0xffff];
                        } else {
                            if (gray < 0) {
                                gray = 0;
                            } else if (gray < m_LUT.length) {
                                gray = m_LUT[gray & 0xffff];
                            } else {
                                gray = m_LUT[m_LUT.length - 1];
                            }
                            image[offset] = m_PseudoLUT[(gray >> 4) & 0xFF];
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

        long t3 = System.nanoTime();
        trace_time = t3 - t2;
        
        long inter_time = 0; 
        int inters = 0;
        int traced2 = 0;
        double interlimit = m_VoxelSize;
        if (m_FastRendering && m_NeedToTrace) {
    
        for (i = starth; i < stoph; i += 2) {
            yoff = i * m_BufImgWidth;
            for (j = 0; j < m_BufImgWidth - 1; j+= 2) {
                xoff = yoff + j;
                final int xoff13 = xoff * 3;
                final int xoff2 = xoff + 2;
                final int xoff23 = xoff13 + 3+3;
                boolean hit1ok, hit2ok, tracexone,traceyone,traceyxone, hit3ok;
                if (xoff23+2 < m_HitBuffer.length) {
                    hit1ok = m_HitBuffer[xoff13+2] > -10000 && m_HitBuffer[xoff13+2] < 10000; 
                    hit2ok = m_HitBuffer[xoff23+2] > -10000 && m_HitBuffer[xoff23+2] < 10000;
                    tracexone = true;
                    if (hit1ok && hit2ok) {
                        double d1 = m_HitBuffer[xoff13+2] - m_HitBuffer[xoff23+2];
                        double d2 = m_HitBuffer[xoff13+1] - m_HitBuffer[xoff23+1];
                        double d3 = m_HitBuffer[xoff13+0] - m_HitBuffer[xoff23+0];

                        double dist = d1*d1 + d2*d2 + d3*d3;
                        if (dist < interlimit) {
                            // inter
                            imageInterpol(xoff+1,xoff,xoff2);
                            inters++;
                            tracexone = false;
                        }
                    } else if (!hit1ok && !hit2ok) {
                        tracexone = false;
                    } else {
                        tracexone = true;
                    }

                    // x interpol?
                    if (tracexone) {
                        traced2++;
                        offset = i * m_BufImgWidth + j + 1;

                        pos4.x = m_ImagePlane.m03;
                        pos4.y = m_ImagePlane.m13 + (((j + 1) - centerX) * pixelSize);
                        pos4.z = m_ImagePlane.m23 + ((centerY - i) * pixelSize);

                        x = rotOp.m00 * pos4.x + rotOp.m01 * pos4.y + rotOp.m02 * pos4.z;
                        y = rotOp.m10 * pos4.x + rotOp.m11 * pos4.y + rotOp.m12 * pos4.z;
                        z = rotOp.m20 * pos4.x + rotOp.m21 * pos4.y + rotOp.m22 * pos4.z;

                        pos4.x = x + coix;
                        pos4.y = y + coiy;
                        pos4.z = z + coiz;

                        if (!m_ParallelProjection) {
                            ray.x = pos4.x - m_EYE.x;
                            ray.y = pos4.y - m_EYE.y;
                            ray.z = pos4.z - m_EYE.z;
                            ray.normalize();
                        }

						if (suspects[i * susw3 + j + 1] > 0) {
							gray = simpletrace(tValue, pos4, ray, i, j + 1, suspects[i * susw3 + j + 1]);
                        } else {
                            gray = 0;
                        }
                        m_GrayBuffer[offset] = gray;
                        if (gray > 0) {
                            if (m_CutImg[offset]) {
                                image[offset] = m_SliceLUT[gray & 0xffff];
                            } else {
                                if (gray < 0) {
                                    gray = 0;
                                } else if (gray < m_LUT.length) {
                                    gray = m_LUT[gray & 0xffff];
                                } else {
                                    gray = m_LUT[m_LUT.length - 1];
                                }
                                image[offset] = m_PseudoLUT[(gray >> 4) & 0xFF];
                            }
                        }
                    }
                    if (i < stoph - 2) {
                        final int xoff3 = xoff + m_BufImgWidth + m_BufImgWidth;  // two rows down
                        final int xoff33 = xoff3 * 3; // hit buffer index
                        traceyone = true;

                        hit3ok = (m_HitBuffer[xoff33+2] > -10000) && (m_HitBuffer[xoff33+2] < 10000);

                        if (hit1ok && hit3ok) {
                            double d1 = m_HitBuffer[xoff13+2] - m_HitBuffer[xoff33+2];
                            double d2 = m_HitBuffer[xoff13+1] - m_HitBuffer[xoff33+1];
                            double d3 = m_HitBuffer[xoff13+0] - m_HitBuffer[xoff33+0];
                            double dist = d1*d1 + d2*d2 + d3*d3;
                            if (dist < interlimit) {
                                //inter
                                imageInterpol(xoff+m_BufImgWidth,xoff,xoff+m_BufImgWidth+m_BufImgWidth);
                                inters++;
                                traceyone = false;
                            }
                        } else if (!hit1ok && !hit3ok) {
                            traceyone = false;
                        } else {
                            // trace
                            traceyone = true;
                        }

                        // y interpol?
                        if (traceyone) {
                            traced2++;
                            offset = i * m_BufImgWidth + j + m_BufImgWidth;

                            pos4.x = m_ImagePlane.m03;
                            pos4.y = m_ImagePlane.m13 + ((j- centerX) * pixelSize);
                            pos4.z = m_ImagePlane.m23 + (((centerY - (i + 1)) * pixelSize));

                            x = rotOp.m00 * pos4.x + rotOp.m01 * pos4.y + rotOp.m02 * pos4.z;
                            y = rotOp.m10 * pos4.x + rotOp.m11 * pos4.y + rotOp.m12 * pos4.z;
                            z = rotOp.m20 * pos4.x + rotOp.m21 * pos4.y + rotOp.m22 * pos4.z;

                            pos4.x = x + coix;
                            pos4.y = y + coiy;
                            pos4.z = z + coiz;

                            if (!m_ParallelProjection) {
                                ray.x = pos4.x - m_EYE.x;
                                ray.y = pos4.y - m_EYE.y;
                                ray.z = pos4.z - m_EYE.z;
                                ray.normalize();
                            }

                            if (suspects[i * susw3 + j + susw3] > 0) {
                                gray = simpletrace(tValue, pos4, ray, i + 1, j, suspects[i * susw3 + j + susw3]);
                            } else {
                                gray = 0;
                            }
                            m_GrayBuffer[offset] = gray;
                            if (gray > 0) {
                                if (m_CutImg[offset]) {
                                    image[offset] = m_SliceLUT[gray & 0xffff];
                                } else {
                                    if (gray < 0) {
                                        gray = 0;
                                    } else if (gray < m_LUT.length) {
                                        gray = m_LUT[gray & 0xffff];
                                    } else {
                                        gray = m_LUT[m_LUT.length - 1];
                                    }

                                    image[offset] = m_PseudoLUT[(gray >> 4) & 0xFF];
                                }
                            }

                        }

                        // xy Interpol?
                        traceyxone = true;
                        if (hit1ok && hit2ok && hit3ok) {
                            double d1 = m_HitBuffer[xoff13+2] - m_HitBuffer[xoff33+2];
                            double d2 = m_HitBuffer[xoff13+1] - m_HitBuffer[xoff33+1];
                            double d3 = m_HitBuffer[xoff13+0] - m_HitBuffer[xoff33+0];
                            double dist = d1*d1 + d2*d2 + d3*d3;
                            if (dist < interlimit) {
                                d1 = m_HitBuffer[xoff13+2] - m_HitBuffer[xoff23+2];
                                d2 = m_HitBuffer[xoff13+1] - m_HitBuffer[xoff23+1];
                                d3 = m_HitBuffer[xoff13+0] - m_HitBuffer[xoff23+0];
                                dist = d1*d1 + d2*d2 + d3*d3;
                                if (dist < interlimit) {                            
                                    //inter
                                    imageInterpol(xoff+m_BufImgWidth+1,xoff+1,xoff+m_BufImgWidth);
                                    inters++;
                                    traceyxone = false;
                                }
                            }
                        } else if (!hit1ok && !hit2ok && !hit3ok) {
                            traceyxone = false;
                        } else {
                            traceyxone = true;
                        }

                        if (traceyxone) {
                            traced2++;
                            offset = i * m_BufImgWidth + j + m_BufImgWidth + 1;

                            pos4.x = m_ImagePlane.m03;
                            pos4.y = m_ImagePlane.m13 + (((j+1)- centerX) * pixelSize);
                            pos4.z = m_ImagePlane.m23 + (((centerY - (i + 1)) * pixelSize));

                            x = rotOp.m00 * pos4.x + rotOp.m01 * pos4.y + rotOp.m02 * pos4.z;
                            y = rotOp.m10 * pos4.x + rotOp.m11 * pos4.y + rotOp.m12 * pos4.z;
                            z = rotOp.m20 * pos4.x + rotOp.m21 * pos4.y + rotOp.m22 * pos4.z;

                            pos4.x = x + coix;
                            pos4.y = y + coiy;
                            pos4.z = z + coiz;

                            if (!m_ParallelProjection) {
                                ray.x = pos4.x - m_EYE.x;
                                ray.y = pos4.y - m_EYE.y;
                                ray.z = pos4.z - m_EYE.z;
                                ray.normalize();
                            }

                            if (suspects[i * susw3 + j + susw3 + 1] > 0) {
                                gray = simpletrace(tValue, pos4, ray, i + 1, j + 1, 
                                    suspects[i * susw3 + j + susw3 + 1]);
                            } else {
                                gray = 0;
                            }

                            m_GrayBuffer[offset] = gray;

                            if (gray > 0) {
                                if (m_CutImg[offset]) {
                                    image[offset] = m_SliceLUT[gray & 0xffff];
                                } else {
                                    if (gray < 0) {
                                            gray = 0;
                                    } else if (gray < m_LUT.length) {
                                            gray = m_LUT[gray & 0xffff];
                                    } else {
                                            gray = m_LUT[m_LUT.length - 1];
                                    }
                                    image[offset] = m_PseudoLUT[(gray >> 4) & 0xFF];
                                }
                            }
                        }
                    }
                }
            }
        }
            inter_time = System.nanoTime() - t3;
        }
        
         if (catcher > 0) {
            System.out.println("catcher:"+catcher + ":catcher2:"+catcher2+":"+(catcher+catcher2)+"/"+((m_BufImgHeight) * (m_BufImgWidth))+":tracestep:"+m_TraceStepLen+":voxels:"+m_TraceStepLenInVoxels);
        }
    }
    
    
    
    double[] execTimes = new double[100];
    int execTimesCount = 0;
    
    volatile boolean m_MarkingThreshold = false;
      
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        
        if (!m_InitDone) {
            return;
        }
        
        /*
         * If no real lighting is needed we dont need to always redraw
         */
        if (m_NeedToTrace) {
            m_NeedToDrawSurface = true;
        }
        if (m_NeedToDrawSurface) {
            m_NeedToUpdateJava3D = true;
        }
      

        if (m_BufImgDbl!=null) {
        // If surface vis Java3D and we dont have VOI and or implant or measurements and where done painting
        // then no need to check Java3d
        if (m_NeedToUpdateJava3D && m_CubeRenderer!=null) {
            boolean nochildren = true;
            checkChildren: {
                if (m_CubeRenderer.voiBoxSwitch.getWhichChild() != -1) {
                    nochildren = false;
                } else if (!m_CubeRenderer.m_ExplorerPlaneSwitch.getChildMask().isEmpty()) {
                    nochildren = false;
                } else if (!m_CubeRenderer.m_PanoramicPlaneSwitch.getChildMask().isEmpty()) {
                    nochildren = false;
                } else if (!m_CubeRenderer.m_TMJPlaneSwitch.getChildMask().isEmpty()) {
                    nochildren = false;
                } else {
                
                    if (m_CubeRenderer.m_MeasurementSwitch.numChildren() > 0) {
                        int cc = m_CubeRenderer.m_MeasurementSwitch.numChildren();
                        for (int j = 0; j < cc; j++) {
                            Node n = m_CubeRenderer.m_MeasurementSwitch.getChild(j);
                            if (n instanceof BranchGroup) {
                                BranchGroup bg = (BranchGroup) n;
                                if (bg.numChildren() > 0) {
                                    nochildren = false;
                                    break checkChildren;
                                }
                            }
                        }
                    }
                    if (m_CubeRenderer.m_NerveSwitch.numChildren() > 0) {
                        int cc = m_CubeRenderer.m_NerveSwitch.numChildren();
                        for (int j = 0; j < cc; j++) {
                            Node n = m_CubeRenderer.m_NerveSwitch.getChild(j);
                            if (n instanceof BranchGroup) {
                                BranchGroup bg = (BranchGroup) n;
                                if (bg.numChildren() > 0) {
                                    nochildren = false;
                                    break checkChildren;
                                }
                            }
                        }
                    }
                    if (m_CubeRenderer.m_ImplantSwitch.numChildren() > 0) {
                        int cc = m_CubeRenderer.m_ImplantSwitch.numChildren();
                        for (int j = 0; j < cc; j++) {
                            Node n = m_CubeRenderer.m_ImplantSwitch.getChild(j);
                            if (n instanceof BranchGroup) {
                                BranchGroup bg = (BranchGroup) n;
                                if (bg.numChildren() > 0) {
                                    nochildren = false;
                                    break checkChildren;
                                }
                            }
                        }
                    }
                    if (m_CubeRenderer.showOverlaysAttr.getValue()) {
                        nochildren = false;
                    }
                }
            }
                
            if (nochildren) {
                m_NeedToUpdateJava3D = false;
            }
        }
        if (!m_OpenGLRendering) {
            m_NeedToUpdateGeometry = false;
        }
        if (!m_NeedToTrace && !m_NeedToUpdateVOIShape && !m_NeedToUpdateGeometry && !m_NeedToUpdateJava3D &&
                !m_NeedToDrawSurface) {
            g.drawImage(m_Quickshot?ImageTools.invertImage(m_BufImgDbl):m_BufImgDbl, 0, 0, null);
            return;
        }
        }
        if (m_ForcedWidth>10 && m_ForcedHeight>10) {
            trueWidth = m_ForcedWidth;
            trueHeight = m_ForcedHeight;
          
        } else {
            trueWidth = getWidth() + 2;
            trueHeight = getHeight() + 2;
        }
        if (m_Data == null || m_SSmallData == null || m_EYE == null) {
            g.setColor(Color.BLACK);
            g.fillRect(-1, -1, trueWidth, trueHeight);
            return;
        }
        if (m_MarkingThreshold) {
            return;
        }
                
        int maxd = 256;
        if (m_RendQual==1) maxd = 512;
        if (m_RendQual==2) maxd = 1024;
        if (m_RendQual==3) maxd = 9999;
       
        
        m_BufImgWidth = trueWidth;
        m_BufImgHeight = trueHeight;
       
        if (m_BufImgWidth > maxd) {
            double scale = (double) maxd / (double) trueWidth;
            m_BufImgWidth = maxd;
            m_BufImgHeight = (int) (scale * trueHeight);
        }
        if (m_BufImgHeight > maxd) {
            double scale = (double) maxd / (double) trueHeight;
            m_BufImgHeight = maxd;
            m_BufImgWidth = (int) (scale * trueWidth);
        }
        
        if (!m_FastRendering || m_Divisor<=1) {
            m_FastRendering = false;
        }
        
        boolean uselast=false;
        
        // If we need to allocate buffers for rendering
        if (m_BufImg == null || (m_BufImg.getWidth() != m_BufImgWidth || m_BufImg.getHeight() != m_BufImgHeight)) {
            if (m_LastBufImg!=null && m_LastBufImg.getWidth() == m_BufImgWidth &&
                    m_LastBufImg.getHeight() == m_BufImgHeight){
                BufferedImage t = m_BufImg;
                m_BufImg = m_LastBufImg;
                m_LastBufImg = t;
                 
                t = m_BufImg2;
                m_BufImg2 = m_LastBufImg2;
                m_LastBufImg2 = t;
                
                t = m_BufImgLight;
                m_BufImgLight = m_LastBufImgLight;
                m_LastBufImgLight = t;
                
                
                boolean [] tb = m_CutImg;
                m_CutImg = m_LastCutImg;
                m_LastCutImg = tb;
                
                tb = m_AlphaImg;
                m_AlphaImg = m_LastAlphaImg;
                m_LastAlphaImg = tb;
         
                
                double [] td =  m_HitBuffer;
                m_HitBuffer = m_LastHitBuffer;
                m_LastHitBuffer = td;
                
                td =  m_DepthBuffer;
                m_DepthBuffer = m_LastDepthBuffer;
                m_LastDepthBuffer = td;
                
                short[] ts =  m_GrayBuffer;
                m_GrayBuffer = m_LastGrayBuffer;
                m_LastGrayBuffer = ts;
                
                ts =  m_GrayBuffer2;
                m_GrayBuffer2 = m_LastGrayBuffer2;
                m_LastGrayBuffer2 = ts;
            
                if (m_Threshold2 > 0) {
                    if (m_HitBuffer2!=null && m_DepthBuffer2!=null &&  m_HitBuffer2.length >= m_BufImgWidth * m_BufImgHeight *3) {
                    td =  m_HitBuffer2;
                    m_HitBuffer2 = m_LastHitBuffer2;
                    m_LastHitBuffer2 = td;
                    
                    td =  m_DepthBuffer2;
                    m_DepthBuffer2 = m_LastDepthBuffer2;
                    m_LastDepthBuffer2 = td;
                       
                    } else {
                        System.out.println("RayTracingPanel:allocating m_HitBuffer2");
                        m_HitBuffer2 = new double[m_BufImgWidth * m_BufImgHeight * 3];
                        m_DepthBuffer2 = new double[m_BufImgWidth * m_BufImgHeight];
                        markThreshold();
                        
                    }
                }
                
                if (m_Threshold2 > 0 && m_HitBuffer2 == null) {
                    uselast = false;
                } else {
                    uselast = true;
                
                }
            }
            
            if (!uselast) {
                if (m_BufImg!=null) {
                    m_LastBufImg =  m_BufImg;
                    m_LastBufImg2 =  m_BufImg2;
                    m_LastBufImgLight = m_BufImgLight;
                    
                
                    m_LastCutImg  = m_CutImg;
                    m_LastAlphaImg = m_AlphaImg;
                
                    m_LastHitBuffer = m_HitBuffer;
                    m_LastHitBuffer2 = m_HitBuffer2;
                
                    m_LastDepthBuffer = m_DepthBuffer;
                    m_LastDepthBuffer2 = m_DepthBuffer2;
                
                    m_LastGrayBuffer = m_GrayBuffer;
                    m_LastGrayBuffer2 = m_GrayBuffer2;
                }
            
                m_BufImg = new BufferedImage(m_BufImgWidth, m_BufImgHeight, java.awt.image.BufferedImage.TYPE_INT_RGB);
                m_BufImg2 = new BufferedImage(m_BufImgWidth, m_BufImgHeight, java.awt.image.BufferedImage.TYPE_INT_RGB);
                m_BufImgLight = new BufferedImage(m_BufImgWidth, m_BufImgHeight, java.awt.image.BufferedImage.TYPE_INT_RGB);
            
                m_CutImg = new boolean[m_BufImgWidth * m_BufImgHeight];
                m_AlphaImg = new boolean[m_BufImgWidth * m_BufImgHeight];
            
                m_HitBuffer = new double[m_BufImgWidth * m_BufImgHeight*3];
                m_DepthBuffer = new double[m_BufImgWidth * m_BufImgHeight];
            
                if (m_Threshold2 > 0) {
                    System.out.println("RayTracingPanel:allocating m_HitBuffer2");
                    m_HitBuffer2 = new double[m_BufImgWidth * m_BufImgHeight*3];
                    m_DepthBuffer2 = new double[m_BufImgWidth * m_BufImgHeight];
                    markThreshold();
                } else {
                    m_HitBuffer2 = null;
                    m_DepthBuffer2 = null;
                    m_LastHitBuffer2 = null;
                    m_LastDepthBuffer2 = null;
                }
                m_GrayBuffer = new short[m_BufImgWidth * m_BufImgHeight];
                m_GrayBuffer2 = new short[m_BufImgWidth * m_BufImgHeight];
            }

            
            image = ImageTools.getArray24(m_BufImg);
            image2 = ImageTools.getArray24(m_BufImg2);
            imageLight = ImageTools.getArray24(m_BufImgLight);
            if (m_UseJ3DRendering) {
            	refreshJava3DBuffers();
            }
            m_NeedToTrace = true;
        }
        /*
         * User may resize panel and then we simply scale with AWT.
         */
        if (m_BufImgDbl == null || m_BufImgDbl.getWidth() != trueWidth||
        m_BufImgDbl.getHeight() != trueHeight) {
            m_BufImgDbl = new BufferedImage(trueWidth, trueHeight, BufferedImage.TYPE_INT_ARGB);
            if (m_OpenGLRendering) {
                m_BufSTL = new BufferedImage(trueWidth, trueHeight, BufferedImage.TYPE_INT_ARGB);
            } else {
                m_BufSTL = new BufferedImage(trueWidth, trueHeight, BufferedImage.TYPE_INT_RGB);
            }
        }
        if (m_NeedToUpdateVOIShape) {
            if (m_J3DPanel!=null) {
                Shape3D shape = m_J3DPanel.getVOIShape();
                shape.removeAllGeometries();
                shape.addGeometry(getVOIShapeGeometry());
            }
            m_NeedToUpdateVOIShape = false;
        }
        if (m_NeedToTrace) {
            if (m_HitBuffer2!=null) {
                for (int i=0;i<m_HitBuffer.length;i++) {
                m_HitBuffer[i]=Double.NaN;
                }
                for (int i=0;i<m_HitBuffer2.length;i++) {
                m_HitBuffer2[i]=Double.NaN;
                }
            } else {
                for (int i=0;i<m_HitBuffer.length;i++) {
                    m_HitBuffer[i]=Double.NaN;
                }
            }
        }
        
        if (m_NeedToDrawSurface) {
             int fnbl = m_BufImgHeight * m_BufImgWidth;
            if (m_NormalBuf == null || m_NormalBuf.length < fnbl || 
                    (m_DepthBuffer2!=null && m_NormalBuf2==null)) {
            
                System.out.println("RayTracingPanel:drawSurface:allocating normal bufs:" + (m_BufImgHeight * m_BufImgWidth));
                m_NormalBuf= new Vector3d[fnbl];
                if (m_DepthBuffer2!=null) {
                    m_NormalBuf2= new Vector3d[fnbl];
                }
                for (int i=0;i<fnbl;i++){
                    m_NormalBuf[i] = new Vector3d();
                    if (m_DepthBuffer2!=null) {
                        m_NormalBuf2[i] = new Vector3d();
                    }
                }
            }
        }
        Matrix4d rotK = new Matrix4d();
        rotK.setIdentity();
        Matrix4d rotZ = new Matrix4d();
        rotZ.setIdentity();
      
        m_EYE.x = m_EYEinit.x + m_COI.x;
        m_EYE.y = m_EYEinit.y + m_COI.y;
        m_EYE.z = m_EYEinit.z + m_COI.z;
        m_EYE.x -= m_COI.x;
        m_EYE.y -= m_COI.y;
        m_EYE.z -= m_COI.z;
        MatrixOp.rotateY(m_Tilt, rotK, m_EYE);
        MatrixOp.rotateZ(m_Pan, rotZ, m_EYE);
        m_EYE.x += m_COI.x;
        m_EYE.y += m_COI.y;
        m_EYE.z += m_COI.z;
        startTime = System.nanoTime();
        if (workers == null) {
            workers = new Worker[m_CPUcount];
            workerThreads = new Thread[m_CPUcount];
            
            workers2 = new Worker[m_CPUcount];
            workerThreads2 = new Thread[m_CPUcount];

            for (int i = 0; i < workers.length; i++) {
            	Method work = null;
            	try {
					work = this.getClass().getMethod("traceLines", int.class);
				} catch (SecurityException ex1) {
				} catch (NoSuchMethodException ex1) {
				}
                Worker worker = new Worker(i, work);
                Thread thread = new Thread(worker);
                thread.start();
                workers[i] = worker;
                workerThreads[i] = thread;
                
                work = null;
            	try {
					work = this.getClass().getMethod("drawSurface", int.class);
				} catch (SecurityException ex1) {
				} catch (NoSuchMethodException ex1) {
				}
            	
				worker = new Worker(i, work);
				 thread = new Thread(worker);
                thread.start();
                workers2[i] = worker;
                workerThreads2[i] = thread;
            }
        }              
        if (m_NeedToDrawSurface) {
        	long startt = System.nanoTime();
            for (int i = 0; i < workers.length; i++) {
                Worker worker = workers[i];
                worker.startWork();
            }
            for (int i = 0; i < workers.length; i++) {
                Worker worker = workers[i];
                try {
                    worker.waitUntilFinished();
                } catch (Throwable ex) {
                    System.out.println("ret");
                    return;
                }
            }
        }
       
        m_CurPan = m_Pan;
        m_CurTilt = m_Tilt;
        
        m_CurLightPan = m_LightPan;
        m_CurLightTilt = m_LightTilt;
        
        if (m_NeedToDrawSurface) {
        	long startt = System.nanoTime();
            try {
                for (int i = 0; i < workers.length; i++) {
                	Worker worker = workers2[i];
                	worker.startWork();
              }
              for (int i = 0; i < workers.length; i++) {
                  Worker worker = workers2[i];
                  try {
                      worker.waitUntilFinished();
                  } catch (Throwable ex) {
                        System.out.println("ret");
                        return;
                   }
              }
         	             
                m_NeedToDrawSurface=false;
                if (m_LightMode!=2) {
                    // Continue from Trace
                    m_NeedToTrace = false;
                     m_NeedToUpdateGeometry = true;
                } else {
                    m_NeedToUpdateGeometry = false;
                }
               } catch (Exception e) {
            	    e.printStackTrace(System.out);
               }
        }
       
        if (m_BufImgDbl==null) {
            return;
        }
        Graphics2D g2d = (Graphics2D) m_BufImgDbl.getGraphics();
        
         if (trueWidth != m_BufImgWidth || trueHeight != m_BufImgHeight) {
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        if (!m_FastRendering) {
            g2d.scale(1, -1);
            g2d.drawImage(m_BufImgLight, 0, -trueHeight, trueWidth, trueHeight, null);
            g2d.scale(1, -1);
        } else {
           g2d.scale(1, -1);
            g2d.drawImage(m_BufImgLight, 0, -trueHeight, trueWidth, trueHeight, null);
            g2d.scale(1, -1);
           
        }
       
       
        if (m_NeedToUpdateJava3D && m_UseJ3DRendering && m_J3DPanel!=null) {
            m_NeedToUpdateJava3D=false;
            if (m_CubeRenderer.measurementAttr.getValue() ||
                    m_CubeRenderer.nerveAttr.getValue() ||
                    m_CubeRenderer.implantAttr.getValue()) {
                if (m_LightMode!=2) {
                    m_J3D_UP.set(m_Up);
                    m_J3D_EYE.set(m_EYE.y + m_YLimit, m_EYE.z +m_ZLimit, m_EYE.x + m_XLimit);
                    m_J3D_COI.set(m_COI.y + m_YLimit, m_COI.z + m_ZLimit, m_COI.x + m_XLimit);

                    m_J3DPanel.setEye(m_J3D_EYE);
                    m_J3DPanel.setCOI(m_J3D_COI);
                    m_J3DPanel.setUp(m_J3D_UP);
                    m_J3DPanel.setFOV(m_FOV);

                    m_J3DPanel.setLightDirection(m_Light.y, m_Light.z, m_Light.x);
                } else {
                    m_J3DPanel.setLightDirection(-m_Light.y, -m_Light.z, -m_Light.x);
                }
                m_J3DPanel.updateView();
                
            

                refreshControlledShapes();

                BitSet coordState = null;

                BitSet explorerStateBS = null;
                BitSet panoramicStateBS = null;
                BitSet overlayStateBS = null;

                int explorerStateN = 0;
                int panoramicStateN = 0;
                int overlayStateN = 0;

                boolean showVoiBox = false;
                // If Surface is rendered with OpenGL
                if (m_OpenGLRendering) {
                    if (m_NeedToUpdateGeometry) {
                        updateGeometry();
                    }

                    coordState = m_CubeRenderer.getCoordSwitch().getChildMask();
                    m_CubeRenderer.getCoordSwitch().setWhichChild(Switch.CHILD_NONE);
                    showVoiBox = m_J3DPanel.getShowVBox();
                    m_J3DPanel.setShowVBox(false);

                    explorerStateN = m_CubeRenderer.getExplorerSwitch().getWhichChild();
                    explorerStateBS = m_CubeRenderer.getExplorerSwitch().getChildMask();

                    if (explorerStateN == Switch.CHILD_MASK) {
                        m_CubeRenderer.getExplorerSwitch().setChildMask(new BitSet());
                    } else {
                        m_CubeRenderer.getExplorerSwitch().setWhichChild(Switch.CHILD_NONE);
                    }

                    panoramicStateN = m_CubeRenderer.getPanoramicSwitch().getWhichChild();
                    panoramicStateBS = m_CubeRenderer.getPanoramicSwitch().getChildMask();

                    if (panoramicStateN == Switch.CHILD_MASK) {
                        m_CubeRenderer.getPanoramicSwitch().setChildMask(new BitSet());
                    } else {
                        m_CubeRenderer.getPanoramicSwitch().setWhichChild(Switch.CHILD_NONE);
                    }

                    if (m_CubeRenderer.getOverlaySwitch() != null) {
                        overlayStateN = m_CubeRenderer.getOverlaySwitch().getWhichChild();
                        overlayStateBS = m_CubeRenderer.getOverlaySwitch().getChildMask();
                        if (overlayStateN == Switch.CHILD_MASK) {
                            m_CubeRenderer.getOverlaySwitch().setChildMask(new BitSet());
                        } else {
                            m_CubeRenderer.getOverlaySwitch().setWhichChild(Switch.CHILD_NONE);
                        }
                    }

                    m_J3DPanel.setDrawMask(false);
                    long startt = System.nanoTime();
                    BufferedImage stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL, m_PixelSize);
                    startt = System.nanoTime();
                    Composite c = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.35f);
                    g2d.setComposite(c);
                    setTransparency(stlBuf);
                    g2d.drawImage(stlBuf, 0, 0, trueWidth, trueHeight, null);
                    m_CubeRenderer.getCoordSwitch().setChildMask(coordState);

                    if (explorerStateN == Switch.CHILD_MASK) {
                        m_CubeRenderer.getExplorerSwitch().setChildMask(explorerStateBS);
                    } else {
                        m_CubeRenderer.getExplorerSwitch().setWhichChild(explorerStateN);
                    }

                    if (panoramicStateN == Switch.CHILD_MASK) {
                        m_CubeRenderer.getPanoramicSwitch().setChildMask(panoramicStateBS);
                    } else {
                        m_CubeRenderer.getPanoramicSwitch().setWhichChild(panoramicStateN);
                    }

                    
                    m_J3DPanel.setShowVBox(showVoiBox);
                    m_J3DPanel.setDrawMask(true);
                      startt = System.nanoTime();
                    stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL, m_PixelSize);
                    c = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, (float)(1.0));
                    g2d.setComposite(c);
                    startt = System.nanoTime();
                    setTransparency(stlBuf);
                    g2d.drawImage(stlBuf, 0, 0, trueWidth, trueHeight, null);

                    if (m_CubeRenderer.getOverlaySwitch() != null) {
                        if (overlayStateN == Switch.CHILD_MASK) {
                            m_CubeRenderer.getOverlaySwitch().setChildMask(overlayStateBS);
                        } else {
                            m_CubeRenderer.getOverlaySwitch().setWhichChild(overlayStateN);
                        }
                    }
                    
                        Overlay overlay = 
                            m_CubeRenderer.getSurfaceScanOverlay();
                        double diac = Math.sqrt(3*m_RealSizeX*m_RealSizeX)/2;
                        if (overlay != null && overlay.getEnabled() > 0) {
                        
                            diac = 175;
                            stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL, m_PixelSize);
                            c = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1.0f - (float) overlay.getTransparency());
                            g2d.setComposite(c);
                            setTransparency(stlBuf);
                            g2d.drawImage(stlBuf, 0, 0, trueWidth, trueHeight, null);
                        }
                        m_MinCut = diac -600;
                        m_MaxCut = -diac -600;
                  
                } // End Surface render with OPenGL
                else {
                        m_NeedToUpdateGeometry = false;
                        // Just render J3D to memory
                        BufferedImage stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL, m_PixelSize);
                        paintTransparency(stlBuf, m_BufImgDbl);
                }
            }
        }  
        g.drawImage(m_Quickshot ? ImageTools.invertImage(m_BufImgDbl) : m_BufImgDbl, 0, 0, null);
        double execTime =((System.nanoTime() - startTime) / 1000000.0); 
        double ave =0;
        double avec = 0;
        if (m_FastRendering){
            execTimes[execTimesCount++] = execTime;
            if (execTimesCount>=execTimes.length) {
                execTimesCount=0;
            }
        }
        for (int i = 0;i<execTimes.length;i++) {
            if (execTimes[i]>0) {
                ave += execTimes[i];
                avec ++;
            }
        }
        
          Color oldColor = g.getColor();
          g.setColor(Color.WHITE);
          String execTimeStr = String.valueOf(execTime);
          if (execTimeStr.length() > 5) {
              execTimeStr = execTimeStr.substring(0,5);
          }
          g.drawString(execTimeStr + " us", 5, trueHeight - 7);
          String execTimeStr2 = String.valueOf(ave/avec);
          if (execTimeStr2.length() > 5) {
              execTimeStr2 = execTimeStr2.substring(0,5);
          }
          g.drawString(execTimeStr + " us " + execTimeStr2 , 5, trueHeight - 7);
          g.setColor(oldColor); 
    }


  public void onQuickshot(boolean quickshot) {
    m_Quickshot = quickshot;

  }
  private void paintTransparency(BufferedImage image, BufferedImage buffer) {
    DataBuffer bufBuf = image.getRaster().getDataBuffer();
    DataBuffer slcBuf = buffer.getRaster().getDataBuffer();
    if ((bufBuf instanceof DataBufferByte) && (slcBuf instanceof DataBufferInt)) {
      byte bufData[] = ((DataBufferByte) bufBuf).getData();
      int slcData[] = ((DataBufferInt) slcBuf).getData();
      for (int i = 0; i < slcData.length; i++) {
        int slcPix = slcData[i];
        int bufPix = (bufData[i * 4 + 3] & 0xFF);
        bufPix <<= 8;
        bufPix |= (bufData[i * 4 + 2] & 0xFF);
        bufPix <<= 8;
        bufPix |= (bufData[i * 4 + 1] & 0xFF);
        bufPix |= 0xFF000000;
        if (slcPix == 0xFF000000) {
          slcData[i] = bufPix;
        } else if (bufPix != 0xFF000000) {
          int sr = ((slcPix & 0xFF0000) >> 16) + ((bufPix & 0xFF0000) >> 16);
          int sg = ((slcPix & 0xFF00) >> 8) + ((bufPix & 0xFF00) >> 8);
          int sb = ((slcPix & 0xFF) >> 0) + ((bufPix & 0xFF) >> 0);
          if (sr > 0xFF) {
            sr = 0xFF;
          }
          if (sg > 0xFF) {
            sg = 0xFF;
          }
          if (sb > 0xFF) {
            sb = 0xFF;
          }
          slcData[i] = 0xFF000000 | (sr << 16) | (sg << 8) | sb;
        }

      }
    }
  }

  // Calculates and returns a matrix to transform the axis in the eye reference
  // frame into the same axis values in the world reference frame.
  private Matrix4d calculateEyeToWorldFrame(Matrix4d eyeToWorld) {
    if (eyeToWorld == null)
      eyeToWorld = new Matrix4d();
    Matrix4d worldToCenter = new Matrix4d();
    Matrix4d worldToEye = new Matrix4d();
    Matrix4d centerToEye = new Matrix4d();

    worldToCenter.setIdentity();
    worldToCenter.setColumn(3, m_COI.x, m_COI.y, m_COI.z, 1);

    centerToEye.setIdentity();
    centerToEye.setColumn(3, m_EYEinit.x, m_EYEinit.y, m_EYEinit.z, 1);

    Matrix4d rotZ = MatrixOp.rotateZ(m_Pan, null);
    Matrix4d rotY = MatrixOp.rotateY(m_Tilt, null);
    Matrix4d rotOp = new Matrix4d();
    rotOp.mul(rotZ, rotY);

    centerToEye.mul(rotOp, centerToEye);

    worldToEye.setIdentity();
    worldToEye.mul(worldToCenter, centerToEye);

    eyeToWorld.set(worldToEye);
    MatrixOp.invert(eyeToWorld);
    return eyeToWorld;
  }

  // For a line represented by: P(t) = o + td
  // and a plane represented by: n dot P + D = 0
  // the intersection of the line and the plane is:
  // t = -(o dot n + D)/(d dot n)
  // Returns true if the line is not parallel to the plane.
  //   Else returns false.
  private boolean rayPlaneIntersection(Vector3d posOrig, Vector3d ray, Vector3d normal, double d, double[] t) {
    double nominator = ray.dot(normal);
    if (nominator == 0)
      return false;

    t[0] = -(posOrig.dot(normal) + d) / nominator;
    return true;
  }

  // Returns true if the point is inside the volume
  private boolean isPointInsideVolume(double x, double y, double z) {
    if (x > m_XLimitMin && x < m_XLimitMax && y > m_YLimitMin && y < m_YLimitMax && z > m_ZLimitMin && z < m_ZLimitMax)
      return true;
    return false;
  }


  int maxer(double x, double y, double z){
	int	 ix,iy,iz;
	int xoff,yoff,zoff;
        
	iz=(int)(z+0.5);
	iy=(int)(y+0.5);
	ix=(int)(x+0.5);
	xoff=ix;
	yoff=iy;
	zoff=m_VoxelSizeZm1-iz;

	int v1,v2,v3,v4,v5,v6,v7;
                    v1=m_Data[zoff][yoff*m_Sizex+xoff];
                    v2=m_Data[zoff-1][yoff*m_Sizex+xoff];
                    v3=m_Data[zoff+1][yoff*m_Sizex+xoff];
                    v4=m_Data[zoff][yoff*m_Sizex+xoff+1];
                    v5=m_Data[zoff][yoff*m_Sizex+xoff-1];
                    v6=m_Data[zoff][(yoff-1)*m_Sizex+xoff];
                    v7=m_Data[zoff][(yoff+1)*m_Sizex+xoff];

	if ((v1>v2) &&
                        (v1>v3) &&
                        (v1>v4) &&
                        (v1>v5) &&
                        (v1>v6) &&
                        (v1>v7)) return(v1);
	if ((v2>v1) &&
                        (v2>v3) &&
                        (v2>v4) &&                    
                        (v2>v5) &&
                        (v2>v6) &&
                        (v2>v7)) return(v2);
	if ((v3>v1) &&
                        (v3>v2) &&
                        (v3>v4) &&
                        (v3>v5) &&
                        (v3>v6) &&
                        (v3>v7)) return(v3);
	if ((v4>v1) &&
                        (v4>v2) &&
                        (v4>v3) &&
                        (v4>v5) &&
                        (v4>v6) &&
                        (v4>v7)) return(v4);
	if ((v5>v1) &&
                        (v5>v2) &&
                        (v5>v3) &&
                        (v5>v4) &&
                        (v5>v6) &&
                        (v5>v7)) return(v5);
	if ((v6>v1) &&
                        (v6>v2) &&
                        (v6>v3) &&
                        (v6>v4) &&
                        (v6>v5) &&
                        (v6>v7)) return(v6);
	return(v7);


}

  // Searches the ray segment for the parameter t where the interpolated
  // value crosses the threshold (false position iteration).
  double lini(int th, double curthres, double lowValue, double highValue, double Xd, double Yd, double Zd, double rayx,
			double rayy, double rayz)
    {
        double opx = Xd, opy = Yd, opz = Zd, t = 0.0;
        int iteration;
        double x1, x2;

        // initial estimates of parameters
        x1 = 0;
        x2 = 1;

        double tmpValue = lowValue;
        double diff1,diff2=0;
        for (iteration = 0; iteration < 4; iteration++)
        {
            // stop once the bracketing values have collapsed
            if (highValue - lowValue < 0.01)
                break;
             diff1 =  curthres - lowValue;

            t = x1 + (x2 - x1) * (diff1 / (highValue - lowValue));

            Xd = opx + t * rayx;
            Yd = opy + t * rayy;
            Zd = opz + t * rayz;

            tmpValue = interpB(th,Xd, Yd, Zd,m_Data);
            diff2 = tmpValue - curthres;

            if ((diff2 > -0.01) && (diff2 < 0.01))
                break;
             if (((diff2<=0.0) && (diff1 > 0.0)) ||
                 ((diff2>0.0) && (diff1<=0.0)))
             {
                 x1 = t;
                 lowValue = tmpValue;
             }
                else
               {
               x2 = t;
               highValue = tmpValue;
               }
        }
         if ((diff2 < -0.01) || (diff2 > 0.01))
         {
             t = x1 + (x2 - x1) *
                     ((curthres - lowValue) / (highValue - lowValue));
         }
        return ((t));
    }


  int histo[]=new int[512];
   int grads[][]=new int[512][512];

// Coarse search for the first voxel above the threshold; positions are
// fixed point values with 21 fractional bits.
private int quicktrace(int thread,Vector3d posOrig,Vector3d ray) {
          Vector3d t0=m_T0[thread];
            double posox = posOrig.x;
            double posoy = posOrig.y;
            double posoz = posOrig.z;

             int steppers;
             int X,Y,Z;
           if (!hitBoundingBox(thread,m_MinB[thread], m_MaxB[thread], posOrig, ray, t0))
                         return (-1);
                        steppers=(int)(Math.sqrt( (posox-t0.x) * (posox-t0.x) +
                                      (posoy-t0.y) * (posoy-t0.y) + (posoz-t0.z) * (posoz-t0.z))*m_ScaleX ) ;

			double rayx = ray.x;
                        double rayy = ray.y;
                        double rayz = ray.z;
                        
                        boolean negxi = (rayx < 0.0);
                        boolean negyi = (rayy < 0.0);
                        boolean negzi = (rayz < 0.0);
                        double Xd = posox * m_ScaleX + m_CenterX;
                        double Yd = posoy * m_ScaleY + m_CenterY;
                        double Zd = posoz * m_ScaleZ + m_CenterZ;
                        int rayx5i = (int) ((rayx*5.0 ) * (1024.0 * 2048.0));
                        int rayy5i = (int) ((rayy*5.0 ) * (1024.0 * 2048.0));
                        int rayz5i = (int) ((rayz*5.0 ) * (1024.0 * 2048.0));               
                        int rayxi =			(int)(rayx*(1024.0*2048.0));
                        int rayyi =			(int)(rayy*(1024.0*2048.0));
                        int rayzi =			(int)(rayz*(1024.0*2048.0));
                        int xdi =				(int)(Xd*(1024.0*2048.0));
                        int ydi =				(int)(Yd*(1024.0*2048.0));
                        int zdi =				(int)(Zd*(1024.0*2048.0));
                        xdi+=steppers*rayxi;
                        ydi+=steppers*rayyi;
                        zdi+=steppers*rayzi;
                        X=(xdi>>21);
                        Y=(ydi>>21);
                        Z=(zdi>>21);
                        int steps=0;

			while(1==1)
			{
				if (		(X>=m_VoxelSizeXMin) && (X<=m_VoxelSizeXMax) &&
						(Y>=m_VoxelSizeYMin) && (Y<=m_VoxelSizeYMax) &&
						(Z>=m_VoxelSizeZMin) && (Z<=m_VoxelSizeZMax) &&
						(m_SSmallData[(Z/3)*m_SizexySS+(Y/3)*m_SizexSS+(X/3)] > m_Threshold) )
				{
					if (steps>=5)
					{
						xdi-=rayx5i;
						ydi-=rayy5i;
						zdi-=rayz5i;
						steps-=5;
						steppers-=5;
					}

					X=(xdi>>21);
					Y=(ydi>>21);
					Z=(zdi>>21);

					// Fine search in single steps
					while ((X<m_VoxelSizeXMin) || (X>=m_VoxelSizeXMax) ||
						(Y<m_VoxelSizeYMin) || (Y>=m_VoxelSizeYMax) ||
						(Z<m_VoxelSizeZMin) || (Z>=m_VoxelSizeZMax) ||
						(m_InterpData[Z][Y*m_Sizex+X] <= m_Threshold))
					{
						xdi+=rayxi;
						X=(xdi>>21);
						if (negxi)
						{
							if (X<m_VoxelSizeXMin)
								return(-3);
						}
						else if (X>=m_VoxelSizeXMax)
							return(-3);

						ydi+=rayyi;
						Y=(ydi>>21);
						if (negyi)
						{
							if (Y<m_VoxelSizeYMin)
								return(-3);
						}
						else if (Y>=m_VoxelSizeYMax)
							return(-3);


						zdi+=rayzi;
						Z=(zdi>>21);
						if (negzi)
						{
							if (Z<m_VoxelSizeZMin)
								return(-3);
						}
						else if (Z>=m_VoxelSizeZMax)
							return(-3);
						steppers++;
					}
					return(steppers);
				}

				xdi+=rayx5i;
                                X=(xdi>>21);
				if (negxi)
				{
					if (X<m_VoxelSizeXMin)
						return(-2);
				}
				else if (X>m_VoxelSizeXMax)
					return(-2);

				ydi+=rayy5i;
                                 Y=(ydi>>21);
				if (negyi)
				{
					if (Y<m_VoxelSizeYMin)
						return(-2);
				}
				else if (Y>m_VoxelSizeYMax)
					return(-2);


				zdi+=rayz5i;
                                Z=(zdi>>21);
				if (negzi)
				{
					if (Z<m_VoxelSizeZMin)
					return(-2);
				}
				else
					if (Z>m_VoxelSizeZMax)
					return(-2);
				steppers+=5;
				steps+=5;

			}

}                        
  private short simpletrace(int thread, Vector4d posOrig, Vector3d ray, int i, int j, int minsteps) {
    double posox = posOrig.x;
    double posoy = posOrig.y;
    double posoz = posOrig.z;

    int offset = (i * m_BufImgWidth + j) * 3;

    double rayx = ray.x;
    double rayy = ray.y;
    double rayz = ray.z;
    boolean negxi = (rayx < 0.0);
    boolean negyi = (rayy < 0.0);
    boolean negzi = (rayz < 0.0);
    Vector3d t0x = new Vector3d();
    t0x.x = posOrig.x;
    t0x.y = posOrig.y;
    t0x.z = posOrig.z;
    Vector3d t0=m_T0[thread];
    if (!hitBoundingBox(thread,m_MinB[thread], m_MaxB[thread], t0x, ray, t0))
      return (0);
    // Skip the part of the ray in front of the cutting depth, counted from the volume's front
    double front = m_EYEinit.x - m_VolumeRay_2;
    if (m_Cutter < -front) {
      t0.x += (-m_Cutter - front) * rayx;
      t0.y += (-m_Cutter - front) * rayy;
      t0.z += (-m_Cutter - front) * rayz;
    }  
    double Xd = t0.x * m_ScaleX + m_CenterX;
    double Yd = t0.y * m_ScaleY + m_CenterY;
    double Zd = t0.z * m_ScaleZ + m_CenterZ;

      int c=0;

      do {

      if ((Xd >= m_VoxelSizeXMind) && (Xd < m_VoxelSizeXMaxd) &&
          (Yd >= m_VoxelSizeYMind) && (Yd < m_VoxelSizeYMaxd) &&
          (Zd >= m_VoxelSizeZMind) && (Zd < m_VoxelSizeZMaxd))
      {
      // Positions are stepped as fixed point values with 21 fractional bits
      int rayxi =			(int)(rayx*(1024.0*2048.0));
                        int rayyi =			(int)(rayy*(1024.0*2048.0));
                        int rayzi =			(int)(rayz*(1024.0*2048.0));
         int	xdi =				(int)(Xd*(1024.0*2048.0));
           int	ydi =				(int)(Yd*(1024.0*2048.0));
            int	zdi =				(int)(Zd*(1024.0*2048.0));
                        int X=(xdi>>21);
                        int Y=(ydi>>21);
                        int Z=(zdi>>21);
      double tmpValue = 0;
          double curthres=m_Threshold;
     double  summer=0,valler=0,alpher=0;

      double fader=1000.0;
      int counter=0;
      while(1==1)
      {
          if (m_InterpData[Z][Y*m_Sizex+X] > m_Threshold)
        {
          Xd = xdi / (1024.0 * 2048.0);
          Yd = ydi / (1024.0 * 2048.0);
          Zd = zdi / (1024.0 * 2048.0);

          double entry = interpB(Xd, Yd, Zd, m_Data);
          if (entry > curthres) {
            double Xdm = Xd - rayx;
            double Ydm = Yd - rayy;
            double Zdm = Zd - rayz;

            double t;
                if (tmpValue < 0)
                    tmpValue = interpB(thread, Xdm, Ydm, Zdm, m_Data);

            t = lini(thread, curthres, tmpValue,
                        entry, Xdm, Ydm, Zdm, rayx, rayy, rayz);

            Xd=Xdm+t*ray.x;
            Yd=Ydm+t*ray.y;
            Zd=Zdm+t*ray.z;

                if (!(Xd >0.0) || !(Xd <m_VoxelSizeXm1-1) || !(Yd > 0.0) || !(Yd < m_VoxelSizeYm1-1) || !(Zd > 0.0) ||
                        !(Zd < m_VoxelSizeZm1-1))
                    return(0);
			m_HitBuffer[offset+2] = Xd/m_ScaleX;
			m_HitBuffer[offset+0] = Yd/m_ScaleY;
			m_HitBuffer[offset+1] = Zd/m_ScaleZ;
                m_DepthBuffer[offset/3]=m_VolumeRay_2-
                        (m_COItoWorld.m00*(m_HitBuffer[offset+2] -(m_XLimit))+
                        m_COItoWorld.m01*(m_HitBuffer[offset+0] - (m_YLimit))+
                        m_COItoWorld.m02*(m_HitBuffer[offset+1] - (m_ZLimit)));

            double gx = 0;
            double gy = 0;
            double gz = 0;
             {
             double v1=interpB(Xd-1.0,Yd,Zd,m_Data);
            double v2=interpB(Xd+1.0,Yd,Zd,m_Data);
            gx=v1-v2;

            v1=interpB(Xd,Yd-1.0,Zd,m_Data);
            v2=interpB(Xd,Yd+1.0,Zd,m_Data);
            gy=v1-v2;

            v1=interpB(Xd,Yd,Zd-1.0,m_Data);
            v2=interpB(Xd,Yd,Zd+1.0,m_Data);

            gz=v1-v2;}


            Vector3d nb = m_NormalBuf[offset/3];

            nb.x =gx;
            nb.y = gy;
            nb.z = gz;
            nb.normalize();


            if (m_RendMode == 5)
              return ((short)4095);

            if (gx < 0)
              gx = -gx;
            if (gy < 0)
              gy = -gy;
            if (gx < 0)
              gz = -gz;
            double gradmag = (gx + gy + gz) / 3.0;

              Vector3d L=new Vector3d();
            L.x = (m_EYE.x - (m_HitBuffer[offset + 2] - m_XLimit));
            L.y = (m_EYE.y - (m_HitBuffer[offset + 0] - m_YLimit));
            L.z = (m_EYE.z - (m_HitBuffer[offset + 1] - m_ZLimit));

            L.normalize();

            double diffusePart = nb.dot(L);
            double specularPart = 0.3 * Math.pow(nb.dot(m_LightH), 40.0);
            double difPlusSpec = diffusePart + specularPart;

            if (difPlusSpec > 0.0)
            {
                if (diffusePart > 0.999)
                    catcher++;
                double vv=2048.0*(difPlusSpec+0.5);
                if (vv>4095)
                    vv=4095;
              interpB(thread,Xd, Yd, Zd,m_Data);
              summer+=vv;
              valler++;
              alpher+=10.0;
            }
int maxcounter=1;
if  (m_VoxelTraceCount==0) maxcounter=0;
else
  if  (m_VoxelTraceCount==3) maxcounter=1;
  else
    if  (m_VoxelTraceCount==6) maxcounter=2;
    else
      if  (m_VoxelTraceCount==9) maxcounter=3;
      else
        if  (m_VoxelTraceCount==12) maxcounter=4;
        else
          if  (m_VoxelTraceCount==15) maxcounter=5;
          else
            if  (m_VoxelTraceCount==18) maxcounter=6;
            else
              if  (m_VoxelTraceCount==21) maxcounter=7;
              else
                if  (m_VoxelTraceCount==24) maxcounter=8;
                else
                    if  (m_VoxelTraceCount==27) maxcounter=9;
                else
                        if  (m_VoxelTraceCount==28) maxcounter=10;
            if  (counter<maxcounter)
            {
                counter++;
                // Step on until the ray leaves the current surface
                do
                {
                    xdi+=rayxi;
                    X=(xdi>>21);
                    if (negxi)
                        {if (X <= m_VoxelSizeXMin)
                                  return ((short) (int)(summer / valler));}
                            else
                            if (X >= m_VoxelSizeXMax)
                                    return ((short) (int)(summer / valler));
                    ydi+=rayyi;
                     Y=(ydi>>21);
                    if (negyi)
                        {if (Y <= m_VoxelSizeYMin)
                                     return ((short) (int)(summer / valler));}
                            else
                            if (Y >= m_VoxelSizeYMax)
                                       return ((short) (int)(summer / valler));
                    zdi+=rayzi;
                    Z=(zdi>>21);
                    if (negzi) {
                        if (Z <= m_VoxelSizeZMin)
                            return ((short) (int)(summer / valler));
                    } else if (Z >= m_VoxelSizeZMax)
                        return ((short) (int)(summer / valler));
                    
                    fader-=5.0;

                    Xd = xdi / (1024.0 * 2048.0);
                    Yd = ydi / (1024.0 * 2048.0);
                    Zd = zdi / (1024.0 * 2048.0);
                    entry = interpB(Xd, Yd, Zd, m_Data);
                }
                while(!(entry<m_Threshold));
                tmpValue=entry;
            }
            else
            {

              double tmpval=summer/valler;
              return ((short) tmpval);
            }
          }
            else
              { tmpValue=entry;
            }
        }
        else tmpValue=-1.0;
        xdi+=rayxi;
                    X=(xdi>>21);
                    if (negxi)
                        {if (X <= m_VoxelSizeXMin)
                                  return ((short) (int)(summer / valler));}
                            else
                            if (X >= m_VoxelSizeXMax)
                                    return ((short) (int)(summer / valler));
                    ydi+=rayyi;
                     Y=(ydi>>21);
                    if (negyi)
                        {if (Y <= m_VoxelSizeYMin)
                                     return ((short) (int)(summer / valler));}
                            else
                            if (Y >= m_VoxelSizeYMax)
                                       return ((short) (int)(summer / valler));
                    zdi+=rayzi;
                    Z=(zdi>>21);
                    if (negzi) {
                        if (Z <= m_VoxelSizeZMin)
                            return ((short) (int)(summer / valler));
                    } else if (Z >= m_VoxelSizeZMax)
                        return ((short) (int)(summer / valler));
                    
                    fader-=5.0;
      }
      }
      Xd += rayx;
      Yd += rayy;
      Zd += rayz;

    } while (++c != 2000);
     catcher++;
    return (0);
  }





    /**
     * Calculates the color moving the ray through the 3d array
     */
    private short trace(int thread, Vector3d posOrig, Vector3d ray, int i, int j, Matrix4d eyeToWorld, int minsteps) {
        if (minsteps < 0) {
            catcher++;
            return 0;
        }

        Vector3d t0 = m_T0[thread];
        double steps = 0;
        double posox = posOrig.x, posoy = posOrig.y, posoz = posOrig.z;

        int offset = ((i) * m_BufImgWidth + j) * 3;

        double rayx = ray.x;
        double rayy = ray.y;
        double rayz = ray.z;

        boolean negxi = rayx < 0;
        boolean negyi = rayy < 0;
        boolean negzi = rayz < 0;

        double Xd = posox * m_ScaleX + m_CenterX;
        double Yd = posoy * m_ScaleY + m_CenterY;
        double Zd = posoz * m_ScaleZ + m_CenterZ;

        Xd += (minsteps - 1) * rayx;
        Yd += (minsteps - 1) * rayy;
        Zd += (minsteps - 1) * rayz;

        double tmpValue = 0;

        int rayx9i = (int) (rayx * 6 * (1 << 21));
        int rayy9i = (int) (rayy * 6 * (1 << 21));
        int rayz9i = (int) (rayz * 6 * (1 << 21));

        int rayx4i = (int) (rayx * 4 * (1 << 21));
        int rayy4i = (int) (rayy * 4 * (1 << 21));
        int rayz4i = (int) (rayz * 4 * (1 << 21));

        int rayx3i = (int) (rayx * 3 * (1 << 21));
        int rayy3i = (int) (rayy * 3 * (1 << 21));
        int rayz3i = (int) (rayz * 3 * (1 << 21));

        // Fixed point with 21 fractional bits
        int rayxi = (int) (rayx * (1 << 21));
        int rayyi = (int) (rayy * (1 << 21));
        int rayzi = (int) (rayz * (1 << 21));


        int xdi = (int) (Xd * (1 << 21));
        int ydi = (int) (Yd * (1 << 21));
        int zdi = (int) (Zd * (1 << 21));

        int X = xdi >> 21;
        int Y = ydi >> 21;
        int Z = zdi >> 21;


        double curthres = m_Threshold;


        int jump0;
        X = xdi >> 21;
        Y = ydi >> 21;
        Z = zdi >> 21;
        while (true) { // Coarse search through the pre-filtered volume
            jump0 = Y * m_Sizex + X;


            if (Z > 0 && Z < m_VoxelSizeZm1 && Y > 0 && Y < m_VoxelSizeYm1 && X > 0 && X < m_VoxelSizeXm1 &&
                    m_InterpData[Z][jump0] > m_Threshold) {

                Xd = xdi / (double) (1 << 21);
                Yd = ydi / (double) (1 << 21);
                Zd = zdi / (double) (1 << 21);

                double entry = interpB(Xd, Yd, Zd, m_Data);
                if (entry > curthres) {
                    // Step back one sample
                    double Xdm = Xd - rayx;
                    double Ydm = Yd - rayy;
                    double Zdm = Zd - rayz;
                    if (tmpValue < 0) {
                        tmpValue = interpB(thread, Xdm, Ydm, Zdm, m_Data);
                    }


                    double t = lini(thread, curthres, tmpValue, entry, Xdm, Ydm, Zdm, rayx, rayy, rayz);
                    Xd = Xdm + t * ray.x;
                    Yd = Ydm + t * ray.y;
                    Zd = Zdm + t * ray.z;
                    if (Xd > 0 && Xd < m_VoxelSizeXm1 - 1 && Yd > 0 &&
                            Yd < m_VoxelSizeYm1 - 1 && Zd > 0 && Zd < m_VoxelSizeZm1 - 1) {
                        m_HitBuffer[offset + 2] = Xd / m_ScaleX;
                        m_HitBuffer[offset + 0] = Yd / m_ScaleY;
                        m_HitBuffer[offset + 1] = Zd / m_ScaleZ;

                        m_DepthBuffer[offset / 3] = m_VolumeRay_2 -
                                (m_COItoWorld.m00 * (m_HitBuffer[offset + 2] - m_XLimit) +
                                        m_COItoWorld.m01 * (m_HitBuffer[offset + 0] - m_YLimit) +
                                        m_COItoWorld.m02 * (m_HitBuffer[offset + 1] - m_ZLimit));

                        double gx = 0, gy = 0, gz = 0;
                        if (Xd > 0 && Xd < m_VoxelSizeXm1 - 1 && Yd > 0 && Yd < m_VoxelSizeYm1 - 1 &&
                                Zd > 0 && Zd < m_VoxelSizeZm1 - 1) {
                            gx = interpB(Xd - 1, Yd, Zd, m_Data) - interpB(Xd + 1, Yd, Zd, m_Data);
                            gy = interpB(Xd, Yd - 1, Zd, m_Data) - interpB(Xd, Yd + 1, Zd, m_Data);
                            gz = interpB(Xd, Yd, Zd - 1, m_Data) - interpB(Xd, Yd, Zd + 1, m_Data);
                        }
                        m_NormalBuf[offset / 3].x = gx;
                        m_NormalBuf[offset / 3].y = gy;
                        m_NormalBuf[offset / 3].z = gz;
                        double puiju = m_NormalBuf[offset / 3].lengthSquared();
                        puiju /= 1.0;
                        //Normalize
                        m_NormalBuf[offset / 3].normalize();

                        if (m_RendMode == 5) {
                            return 4095;
                        }

                        // Gradient-weighted average along the ray
                        double su = 0;
                        double we = 1.0;
                        Vector3d po = new Vector3d();
                        tmpValue = interp(Xd, Yd, Zd);
                        su = tmpValue * puiju;
                        we = puiju;

                        for (int p = 0; p < m_VoxelTraceCount * 3; p++) {

                            Xd += rayx;
                            Yd += rayy;
                            Zd += rayz;

                            if (Xd > 0 && Xd < m_VoxelSizeXm1 - 1 && Yd > 0 &&
                                    Yd < m_VoxelSizeYm1 - 1 && Zd > 0 && Zd < m_VoxelSizeZm1 - 1) {

                                gx = interpB(Xd - 1, Yd, Zd, m_Data) - interpB(Xd + 1, Yd, Zd, m_Data);
                                gy = interpB(Xd, Yd - 1, Zd, m_Data) - interpB(Xd, Yd + 1, Zd, m_Data);
                                gz = interpB(Xd, Yd, Zd - 1, m_Data) - interpB(Xd, Yd, Zd + 1, m_Data);

                                po.x = gx;
                                po.y = gy;
                                po.z = gz;
                                puiju = po.lengthSquared();
                                puiju /= 1.0;
                                double enTmp = interpB(Xd, Yd, Zd, m_Data);
                                enTmp *= puiju;
                                su += enTmp;
                                we += puiju;

                            } else {
                                break;
                            }
                        }

                        return (short) (su / we);
                    } else {
                        return 0;
                    }
                }
                tmpValue = entry;
            }
            tmpValue = -1;

            xdi += rayxi;
            X = xdi >> 21;
            if (negxi) {
                if (X <= m_VoxelSizeXMin) {
                    return 0;
                }
            } else {
                if (X >= m_VoxelSizeXMax) {
                    return 0;
                }
            }


            ydi += rayyi;
            Y = ydi >> 21;
            if (negyi) {
                if (Y <= m_VoxelSizeYMin) {
                    return 0;
                }
            } else {
                if (Y >= m_VoxelSizeYMax) {
                    return 0;
                }
            }


            zdi += rayzi;
            Z = zdi >> 21;
            if (negzi) {
                if (Z <= m_VoxelSizeZMin) {
                    return 0;
                }
            } else {
                if (Z >= m_VoxelSizeZMax) {
                    return 0;
                }
            }
        }
    }


    private int edgeFinder2(int tok, double rayx, double rayy, double rayz, int curthres, int thread, double steps) {
        boolean ok = true;
        double lowValue = 0;
        double highValue = 0;
        boolean findedge = false;

        double tfPosX = m_tfPosX[thread];
        double tfPosY = m_tfPosY[thread];
        double tfPosZ = m_tfPosZ[thread];

        double tmpValue = interp(tfPosX, tfPosY, tfPosZ);


        if (tmpValue >= 0) {
            if (tok == 1) {
                if (tmpValue < curthres) {
                    double preTmpValue;
                    int c = 0;
                    do {
                        tfPosX -= rayx;
                        tfPosY -= rayy;
                        tfPosZ -= rayz;
                        preTmpValue = tmpValue;
                        if (tfPosX < m_VoxelSizeXMin || tfPosX > m_VoxelSizeXMax || tfPosY < m_VoxelSizeYMin || tfPosY >
                                m_VoxelSizeYMax || tfPosZ < m_VoxelSizeZMin || tfPosZ > m_VoxelSizeZMax) {
                            tmpValue = -1;
                        } else {
                            tmpValue = interp(tfPosX, tfPosY, tfPosZ);
                        }
                        if (tmpValue < 0) {
                            if (preTmpValue > 0) {
                                findedge = true;
                                highValue = preTmpValue;
                                lowValue = preTmpValue;
                            } else { //We are completely inside the image
                                findedge = false;
                                ok = false;
                            }
                            break;
                        }

                        c++;
                    } while (
                            tmpValue < curthres && c < (8) && c < steps);
                    if (ok && !findedge) {
                        highValue = tmpValue;
                        lowValue = preTmpValue;
                        findedge = true;
                        tfPosX += rayx;
                        tfPosY += rayy;
                        tfPosZ += rayz;
                    }
                } else {
                    //Go to the dark to find the edge ...
                    double preTmpValue;
                    int c = 0;
                    do {
                        tfPosX += rayx;
                        tfPosY += rayy;
                        tfPosZ += rayz;
                        preTmpValue = tmpValue;
                        if (tfPosX < m_VoxelSizeXMin || tfPosX > m_VoxelSizeXMax || tfPosY < m_VoxelSizeYMin || tfPosY >
                                m_VoxelSizeYMax || tfPosZ < m_VoxelSizeZMin || tfPosZ > m_VoxelSizeZMax) {
                            break;
                        }
                        tmpValue = interp(tfPosX, tfPosY, tfPosZ);
                        c++;
                    } while (
                            tmpValue > curthres && c < (16));
                    if (tmpValue < curthres) {
                        highValue = preTmpValue;
                        lowValue = tmpValue;
                        findedge = true;
                    }
                }
            } else {
                if (tmpValue > curthres) {
                    double preTmpValue;
                    int c = 0;
                    do {
                        tfPosX -= rayx;
                        tfPosY -= rayy;
                        tfPosZ -= rayz;
                        preTmpValue = tmpValue;
                        if (tfPosX < m_VoxelSizeXMin || tfPosX > m_VoxelSizeXMax || tfPosY < m_VoxelSizeYMin || tfPosY >
                                m_VoxelSizeYMax || tfPosZ < m_VoxelSizeZMin || tfPosZ > m_VoxelSizeZMax) {
                            tmpValue = -1;
                        } else {
                            tmpValue = interp(tfPosX, tfPosY, tfPosZ);
                        }
                        if (tmpValue < 0) {
                            if (preTmpValue > 0) { //We are inside of the image
                                lowValue = preTmpValue;
                                highValue = preTmpValue;
                                findedge = true;
                            } else { //We are completely inside the image
                                findedge = false;
                                ok = false;
                            }
                            break;
                        }
                        c++;
                    } while (
                            tmpValue > curthres && c < (8) && c < steps);

                    if (ok && !findedge) {
                        lowValue = tmpValue;
                        highValue = preTmpValue;
                        findedge = true;
                    }
                } else {
                    //Go to the white to find the edge ...
                    int c = 0;
                    double preTmpValue;
                    do {
                        tfPosX += rayx;
                        tfPosY += rayy;
                        tfPosZ += rayz;
                        preTmpValue = tmpValue;
                        if (tfPosX < m_VoxelSizeXMin || tfPosX > m_VoxelSizeXMax || tfPosY < m_VoxelSizeYMin || tfPosY >
                                m_VoxelSizeYMax || tfPosZ < m_VoxelSizeZMin || tfPosZ > m_VoxelSizeZMax) {
                            break;
                        }
                        tmpValue = interp(tfPosX, tfPosY, tfPosZ);
                        c++;
                    } while (
                            tmpValue < curthres && c < (16));
                    if (tmpValue > curthres) {
                        highValue = tmpValue;
                        lowValue = preTmpValue;
                        tfPosX -= rayx;
                        tfPosY -= rayy;
                        tfPosZ -= rayz;
                        findedge = true;
                    }
                }
            }
        }
        if (ok && findedge) {
            // edge found
            if (tok == 2) {
                return 2;
            }
            double stepm = 1;
            // Linear interpolation
            double opx = tfPosX;
            double opy = tfPosY;
            double opz = tfPosZ;
            double t = 0.0;
            double x1 = 0;
            double x2 = +stepm;
            double diff2;
            for (int r = 0; r < 3; r++) {
                if (highValue - lowValue < 0.1) {
                    break;
                }
                double diff1 = curthres - lowValue;
                if (tok == 1) {
                    t = x1 + (x2 - x1) * (diff1 / (lowValue - highValue));
                } else {
                    t = x1 + (x2 - x1) * (diff1 / (highValue - lowValue));
                }
                tfPosX = (opx + t * rayx);
                tfPosY = (opy + t * rayy);
                tfPosZ = (opz + t * rayz);
                tmpValue = interp(tfPosX, tfPosY, tfPosZ);
                diff2 = tmpValue - curthres;
                if ((diff2 <= 0 && diff1 > 0) || (diff2 > 0 && diff1 <= 0)) {
                    x1 = t;
                    lowValue = tmpValue;
                } else {
                    x2 = t;
                    highValue = tmpValue;
                }
            }
            if (highValue - lowValue > 0.1) {
                t = x1 + (x2 - x1) * ((curthres - lowValue) / (highValue - lowValue));
                tfPosX = (opx + t * rayx);
                tfPosY = (opy + t * rayy);
                tfPosZ = (opz + t * rayz);
            }

            m_tfPosX[thread] = (tfPosX);
            m_tfPosY[thread] = (tfPosY);
            m_tfPosZ[thread] = (tfPosZ);
            return 1;
        }
        return 0;
    }


    private short mip(double Xd, double Yd, double Zd, double rayx, double rayy, double rayz, double tmpValue) {
        boolean negxi = rayx < 0;
        boolean negyi = rayy < 0;
        boolean negzi = rayz < 0;

        double maxvd = tmpValue;
        do {
            if (m_FastRendering) {
                Xd += rayx * 2.0;
                Yd += rayy * 2.0;
                Zd += rayz * 2.0;
            } else {
                Xd += rayx;
                Yd += rayy;
                Zd += rayz;
            }
            if (negxi) {
                if (Xd < m_VoxelSizeXMin) {
                    return (short) maxvd;
                }
            } else {
                if (Xd > m_VoxelSizeXMax) {
                    return (short) maxvd;
                }
            }
            if (negyi) {
                if (Yd < m_VoxelSizeYMin) {
                    return (short) maxvd;
                }
            } else if (Yd > m_VoxelSizeYMax) {
                return (short) maxvd;
            }

            if (negzi) {
                if (Zd < m_VoxelSizeZMin) {
                    return (short) maxvd;
                }
            } else if (Zd > m_VoxelSizeZMax) {
                return (short) maxvd;
            }
            tmpValue = interp(Xd, Yd, Zd);
            if (tmpValue > maxvd) {
                maxvd = tmpValue;
            }
        } while (true);
    }


    private short xray(double Xd, double Yd, double Zd, double rayx, double rayy, double rayz, int offset) {

        boolean negxi = rayx < 0;
        boolean negyi = rayy < 0;
        boolean negzi = rayz < 0;

        double maxvd = 0;
        double count = 0;
        double tmp = 0;
        double weight = 1;
        double preTmp = 0;

        double curthres = m_Threshold;

        double weightloss = 1;
        if (m_VoxelTraceCount == 0) {
            weightloss = 0.8;
        }
        if (m_VoxelTraceCount == 3) {
            weightloss = 0.64;
        }
        if (m_VoxelTraceCount == 6) {
            weightloss = 0.4096;
        }
        if (m_VoxelTraceCount == 9) {
            weightloss = 0.262144;
        }
        if (m_VoxelTraceCount == 12) {
            weightloss = 0.16777216;
        }
        if (m_VoxelTraceCount == 15) {
            weightloss = 0.1073741824;
        }
        if (m_VoxelTraceCount == 18) {
            weightloss = 0.068719476736;
        }
        if (m_VoxelTraceCount == 21) {
            weightloss = 0.04398046511104;
        }
        if (m_VoxelTraceCount == 24) {
            weightloss = 0.0281474976710656;
        }
        if (m_VoxelTraceCount == 27) {
            weightloss = 0.018014398509481985;
        }
        if (m_VoxelTraceCount == 28) {
            weightloss = 0;
        }

        double maxtw = 4095 - m_Threshold;
        if (maxtw < 1) {
            maxtw = 1;
        }

        boolean surf = false;

        double rayx2 = rayx * 2;
        double rayy2 = rayy * 2;
        double rayz2 = rayz * 2;
        boolean faster = m_VoxelTraceCount >= 15 && m_FastRendering && m_RendMode == 1;
        int tracecount = 0;
        do {
            preTmp = maxvd;
            tmp = interp(Xd, Yd, Zd);
            if (tmp < 0 && tracecount > 10) {
                return (short) (maxvd / count);
            }

            tracecount++;
            double td = tmp - m_Threshold;
            if (td > 0) {
                double tw = td / maxtw;
                tw += tw;
                double wtw = weight * tw;
                maxvd += tmp * wtw;
                count += (wtw);
                if (faster) {
                    weight -= weightloss * tw * 2;
                } else {
                    weight -= weightloss * tw;
                }
            }

            if (weight <= 0.01) {// Stop ray tracing
                if (!surf) {
                    m_HitBuffer[offset + 2] = Xd / m_ScaleX;
                    m_HitBuffer[offset + 0] = Yd / m_ScaleY;
                    m_HitBuffer[offset + 1] = Zd / m_ScaleZ;
                }
                return (short) (maxvd / count);
            } else {

                if (surf == false && maxvd > curthres) {
                    double tfPosX = Xd;
                    double tfPosY = Yd;
                    double tfPosZ = Zd;
                    m_HitBuffer[offset + 2] = tfPosX / m_ScaleX;
                    m_HitBuffer[offset + 0] = tfPosY / m_ScaleY;
                    m_HitBuffer[offset + 1] = tfPosZ / m_ScaleZ;


                    // Normals from a 7-tap derivative filter
                    double weights[] = {0.1086, -0.3167, 0.8964, 0, -0.8964, 0.3167, -0.1086};
                    int xwp = 0;
                    double gx = 0;
                    for (double xx = tfPosX - 3; xx <= tfPosX + 3; xx++) {
                        if (xx < 1 || xx >= m_VoxelSizeXm1 || xx == tfPosX) {
                            xwp++;
                            continue;
                        }

                        gx += weights[xwp] * interpB(xx, tfPosY, tfPosZ, m_Data);
                        xwp++;
                    }

                    int ywp = 0;
                    double gy = 0;
                    for (double yy = tfPosY - 3; yy <= tfPosY + 3; yy++) {
                        if (yy < 1 || yy >= m_VoxelSizeYm1 || yy == tfPosY) {
                            ywp++;
                            continue;
                        }

                        gy += weights[ywp] * interpB(tfPosX, yy, tfPosZ, m_Data);
                        ywp++;
                    }

                    int zwp = 0;
                    double gz = 0;
                    for (double zz = tfPosZ - 3; zz <= tfPosZ + 3; zz++) {
                        if (zz < 1 || zz >= m_VoxelSizeZm1 || zz == tfPosZ) {
                            zwp++;
                            continue;
                        }

                        gz += weights[zwp] * interpB(tfPosX, tfPosY, zz, m_Data);
                        zwp++;
                    }

                    m_NormalBuf[offset / 3].x = gx;
                    m_NormalBuf[offset / 3].y = gy;
                    m_NormalBuf[offset / 3].z = gz;
                    //Normalize
                    m_NormalBuf[offset / 3].normalize();


                    surf = true;
                }
            }

            if (faster) {
                Xd += rayx2;
                Yd += rayy2;
                Zd += rayz2;
            } else {
                Xd += rayx;
                Yd += rayy;
                Zd += rayz;
            }

            if (negxi) {
                if (Xd < m_VoxelSizeXMind) {
                    return (short) (maxvd / count);
                }
            } else {
                if (Xd > m_VoxelSizeXMaxd) {
                    return (short) (maxvd / count);
                }
            }
            if (negyi) {
                if (Yd < m_VoxelSizeYMind) {
                    return (short) (maxvd / count);
                }
            } else if (Yd > m_VoxelSizeYMaxd) {
                return (short) (maxvd / count);
            }
            if (negzi) {
                if (Zd < m_VoxelSizeZMind) {
                    return (short) (maxvd / count);
                }
            } else if (Zd > m_VoxelSizeZMaxd) {
                return (short) (maxvd / count);
            }


        } while (true);
    }
 
 
   
   private double interp(int xdi, int ydi, int zdi, int X, int Y, int Z)
   {
      int nozif = m_VoxelSizeZm1 - Z;
      double xd = xdi/2097152. - X;
      double yd =  ydi/2097152. - Y;
      double zd = (nozif) - (m_VoxelSizeZm1 - zdi/2097152.); 
      int offs1 = m_Sizex*Y + X;
      int offs3 = offs1 + m_Sizex + 1;
     
	  nozif--;
      if(nozif<0 || nozif+1>=m_Data.length || offs1<0 || offs3>=m_Data[nozif+1].length)
		  return 0d;
      
	  double omzd = 1. - zd;
      double omyd = 1. - yd;
      
      double v2=m_Data[nozif][offs1];
	  double v21=m_Data[nozif][offs1+1];
	  
	  double v4=m_Data[nozif][offs3 - 1];
      double v41=m_Data[nozif][offs3];
      double v1=m_Data[nozif+1][offs1];
      double v11=m_Data[nozif+1][offs1 + 1];
      double v3=m_Data[nozif+1][offs3 - 1];
      double v31=m_Data[nozif+1][offs3];
      return ((v1*omzd + v2*zd)*omyd +  (v3*omzd + v4*zd) *yd)*(1.-xd) +
             ((v11*omzd + v21*zd)*omyd +  (v31*omzd + v41*zd) *yd)*xd;
   }     

   // Cubic B-spline weight scaled by 6; over three axes this gives the divisor 216.
   private double BiCubicKernel(double x)
   {
      if (x < -1.0) { double t = 2+x; return t*t*t; }
      if (x <  0.0) return 4+x*x*(-6-3*x);
      if (x <  1.0) return 4+x*x*(-6+3*x);
      double t = 2-x;
      return t*t*t;
   }
      

   final double kernel_max =  2.;
   final double kernel_min = -2.;
   final double kernel_divisor = 216.;
   
   // Per thread: the 64 neighbour samples of the last cell and that cell's position
   double bc_cache[][] = new double[2][64];
   int bc_cache_x[] = new int[]{-1,-1};
   int bc_cache_y[] = new int[]{-1,-1};
   int bc_cache_z[] = new int[]{-1,-1};
   int bc_offsets[] = new int[64];
  

   private double interpB(int thread, double rxx, double ryy, double rzz, short [][]data)
   {
       if(!cubic) return interp(thread, rxx, ryy, rzz, data);
       int ix = (int)rzz;
       double delz = rzz-ix;
       int iy = (int)ryy;
       double dely = ryy-iy;
       int iz = (int)rxx;
       double delx = rxx-iz;
       if (ix<1 || iy<1 || iz<1 || ix>=m_VoxelSizeZm1-1 || iy>=m_VoxelSizeYm1-1 || iz>=m_VoxelSizeXm1-1) return -1d;
       
       boolean usecache = false;
       int cachep = 0;
       if( bc_cache_x[thread]==iz && bc_cache_y[thread]==iy && bc_cache_z[thread]==ix ) {
           usecache = true;
       }else{
           bc_cache_x[thread] = iz;
           bc_cache_y[thread] = iy;
           bc_cache_z[thread] = ix;
       }
        
       double p_g = 0d;
       double x;
       double y;
       double z = delz + 1;
       for (int l = -1; l < 3; l++, z -= 1)
       {
           int _z = ix + l;
           double kz;
           if (z < -1.0) { double t = 2+z; kz = t*t*t; }
           else
              if (z <  0.0) kz=(4+z*z*(-6-3*z));
              else
                 if (z <  1.0) kz=(4+z*z*(-6+3*z));
                 else { double t = 2-z; kz = t*t*t; }
        
           y = dely + 1;
           for (int n = -1; n < 3; n++, y -= 1)
           {
               double ky;
               if (y < -1.0) { double t = 2+y; ky = kz*t*t*t; }
               else
                  if (y <  0.0) ky = kz*(4+y*y*(-6-3*y));
                  else
                     if (y <  1.0) ky = kz*(4+y*y*(-6+3*y));
                     else { double t = 2-y; ky = kz*t*t*t; }

               x = delx + 1;
               if(usecache){
                   double kx;
                   if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                   else
                      if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                      else
                         if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                         else { double t = 2-x; kx = ky*t*t*t; }
                   p_g += kx * bc_cache[thread][cachep] / kernel_divisor;
                   cachep++;
                  
                   x -= 1;
                   if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                   else
                      if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                      else
                         if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                         else { double t = 2-x; kx = ky*t*t*t; }
                   p_g += kx * bc_cache[thread][cachep] / kernel_divisor;    
                   cachep++;
              
                   x -= 1;
                   if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                   else
                   if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                   else
                      if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                      else { double t = 2-x; kx = ky*t*t*t; }
                   p_g += kx * bc_cache[thread][cachep] / kernel_divisor;
                   cachep++;

                   x -= 1;
                   if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                   else
                      if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                      else
                         if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                         else { double t = 2-x; kx = ky*t*t*t; }
                   p_g += kx * bc_cache[thread][cachep] / kernel_divisor;
                   cachep++;
                  
               }else{
                  int xyoffset = m_InterpOffsets[iy + n][iz-1];
                  double v0 = data[_z][xyoffset];
                  bc_cache[thread][cachep] = v0;
                  double kx;
                  if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                  else
                     if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                     else
                        if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                        else { double t = 2-x; kx = ky*t*t*t; }
                  p_g += kx * v0 / kernel_divisor;
                  cachep++;
           
                  x -= 1;
                  xyoffset++;
                  double v1 = data[_z][xyoffset];
                  bc_cache[thread][cachep] = v1;
                  if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                  else
                     if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                     else
                        if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                        else { double t = 2-x; kx = ky*t*t*t; }
                  p_g += kx * v1 / kernel_divisor;
                  cachep++;
           
                  x -= 1;
                  xyoffset++;
                  double v2 = data[_z][xyoffset];
                  bc_cache[thread][cachep] = v2;
                  if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                  else
                     if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                     else
                        if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                        else { double t = 2-x; kx = ky*t*t*t; }
                  p_g += kx * v2 / kernel_divisor;
                  cachep++;
           
                  x -= 1;
                  xyoffset++;
                  double v3 = data[_z][xyoffset];
                  bc_cache[thread][cachep] = v3;
                  if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                  else
                     if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                     else
                        if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                        else { double t = 2-x; kx = ky*t*t*t; }
                  p_g += kx * v3 / kernel_divisor;
                  cachep++;
              }
           }
       }
       return p_g;
   }
   private double interpB(double rxx, double ryy, double rzz, short [][]data)
   {
       if(!cubic) return interpx(rxx, ryy, rzz,data); 
       int ix = (int)rzz;
       double delz = rzz-ix;
       int iy = (int)ryy;
       double dely = ryy-iy;
       int iz = (int)rxx;
       double delx = rxx-iz;
       if (ix<1 || iy<1 || iz<1 || ix>=m_VoxelSizeZm1-1 || iy>=m_VoxelSizeYm1-1 || iz>=m_VoxelSizeXm1-1) return -1d;
       double p_g = 0d;
       double x;
       double y;
       double z = delz + 1;
       for (int l = -1; l < 3; l++, z -= 1)
       {
           int _z = ix + l;
           double kz;
           if (z < -1.0) { double t = 2+z; kz = t*t*t; }
           else
              if (z <  0.0) kz=(4+z*z*(-6-3*z));
              else
                 if (z <  1.0) kz=(4+z*z*(-6+3*z));
                 else { double t = 2-z; kz = t*t*t; }
        
           y = dely + 1;
           for (int n = -1; n < 3; n++, y -= 1)
           {
               double ky;
               if (y < -1.0) { double t = 2+y; ky = kz*t*t*t; }
               else
                  if (y <  0.0) ky = kz*(4+y*y*(-6-3*y));
                  else
                     if (y <  1.0) ky = kz*(4+y*y*(-6+3*y));
                     else { double t = 2-y; ky = kz*t*t*t; }

               x = delx + 1;
               int xyoffset = m_InterpOffsets[iy + n][iz-1];
               double kx;
               if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
               else
                  if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                  else
                     if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                     else { double t = 2-x; kx = ky*t*t*t; }
               p_g += kx * data[_z][xyoffset] / kernel_divisor;
        
               x -= 1;
               xyoffset++;
               if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
               else
                  if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                  else
                     if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                     else { double t = 2-x; kx = ky*t*t*t; }
               p_g += kx * data[_z][xyoffset] / kernel_divisor;
        
               x -= 1;
               xyoffset++;
               if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
               else
               if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
               else
                  if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                  else { double t = 2-x; kx = ky*t*t*t; }
               p_g += kx * data[_z][xyoffset] / kernel_divisor;
        
               x -= 1;
               xyoffset++;
               if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
               else
                  if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                  else
                     if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                     else { double t = 2-x; kx = ky*t*t*t; }
               p_g += kx * data[_z][xyoffset] / kernel_divisor;
           }
       }
       return p_g;
   }


   double li_cache[][] = new double[2][8];
   int li_cache_x[] = new int[]{-1,-1};
   int li_cache_y[] = new int[]{-1,-1};
   int li_cache_z[] = new int[]{-1,-1};
   private double interp(int thread, double xdd, double ydd, double zdd, short[][] data)
   {
       int noxif = (int) xdd;
       int noyif = (int) ydd;
       int nozif = (int) zdd;
       
       if(!(noxif>=0 && noyif>=0 && nozif>=0) || !(noxif<m_VoxelSizeXm1 && noyif<m_VoxelSizeYm1 && nozif<m_VoxelSizeZm1))
           return -1;

       boolean usecache = false;
       if(noxif==li_cache_x[thread] && noyif==li_cache_y[thread] && nozif==li_cache_z[thread]){
           usecache = true;
       }else{
           li_cache_x[thread]=noxif;
           li_cache_y[thread]=noyif;
           li_cache_z[thread]=nozif;
       }
       
       double xd = xdd - noxif;
       double yd = ydd - noyif;
       double zd = zdd - nozif;
    
       double omzd = 1. - zd;
       double omyd = 1. - yd;
       
       if(!usecache){
           int offs1 = m_InterpOffsets[noyif][noxif];
           int offs2 = m_InterpOffsets[noyif][noxif + 1];
           int offs3 = m_InterpOffsets[noyif + 1][noxif + 1];
           int offs4 = m_InterpOffsets[noyif + 1][noxif];
           li_cache[thread][0]=data[nozif][offs1];
           li_cache[thread][4]=data[nozif][offs2];
           li_cache[thread][6]=data[nozif][offs3];
           li_cache[thread][2]=data[nozif][offs4];
           nozif++;
           li_cache[thread][3]=data[nozif][offs4];
           li_cache[thread][7]=data[nozif][offs3];
           li_cache[thread][5]=data[nozif][offs2];
           li_cache[thread][1]=data[nozif][offs1];
       }
     
       return  ((li_cache[thread][0]*omzd + li_cache[thread][1]*zd)*omyd +  (li_cache[thread][2]*omzd + li_cache[thread][3]*zd) *yd)*(1.-xd) +
               ((li_cache[thread][4]*omzd + li_cache[thread][5]*zd)*omyd +  (li_cache[thread][6]*omzd + li_cache[thread][7]*zd) *yd)*xd;
               
   }     
     
      
   private double interpx(double rx, double ry, double rz, short data[][])
   {
      int xif = (int) rx;
      int yif = (int) ry;
      int zif = (int) rz;
      int zic = zif + 1;
      double yd = ry - yif;
      double zd = rz - zif;
      int dataOffset = m_Sizex*yif + xif;
      double omzd = 1. - zd;
      double omyd = 1. - yd;

      double w1 = (data[zif][dataOffset]*omzd + data[zic][dataOffset]*zd)*omyd;
      dataOffset++;
      double w2 = (data[zif][dataOffset]*omzd + data[zic][dataOffset]*zd)*omyd;
      dataOffset += m_Sizex;
      w2 += (data[zif][dataOffset]*omzd + data[zic][dataOffset]*zd)*yd;
      dataOffset--;
      w1 += (data[zif][dataOffset]*omzd + data[zic][dataOffset]*zd)*yd;
      return w1 + (rx-xif)*(w2-w1);
   }     
   
   private double interp(double xdd, double ydd, double zdd)
   {
      int noxif = (int) xdd;
      int noyif = (int) ydd;
      int nozif = (int) zdd;
      double xd = xdd - noxif;
      double yd =  ydd - noyif;
      double zd = zdd - nozif; 
      int offs1 = m_InterpOffsets[noyif][noxif];
      int offs3 = offs1 + m_Sizex + 1;
      int nozifm1 = nozif + 1;

      double omzd = 1. - zd;
      double omyd = 1. - yd;
      return ((m_Data[nozif][offs1  ]*omzd + m_Data[nozifm1][offs1]*zd)*omyd +  (m_Data[nozif][offs3-1]*omzd + m_Data[nozifm1][offs3-1] *zd) *yd)*(1.-xd) +
             ((m_Data[nozif][offs1+1]*omzd + m_Data[nozifm1][offs1+1]*zd)*omyd +  (m_Data[nozif][offs3  ]*omzd + m_Data[nozifm1][offs3]    *zd) *yd)*xd;
   } 
   

   int m_InterpOffsets[][];
   int vals[][];
   int voffs[][];
  protected void markThreshold() {
    if(m_Data == null) return;

    if(m_InterpData == null || m_InterpData.length != m_VoxelSizeZ
        || (m_VoxelSizeZ > 0 && m_InterpData[0].length != m_VoxelSizeY * m_VoxelSizeX)) {
      System.out.println("markThreshold:alloc1:bytes:" + (m_VoxelSizeZ * m_VoxelSizeY * m_VoxelSizeX * 2));
      // Buffers are reallocated when the volume dimensions change and reused otherwise.
      m_InterpData = new short[m_VoxelSizeZ][m_VoxelSizeY * m_VoxelSizeX];
    }

    if(m_SmallData == null || m_SmallData.length != m_VoxelSizeXS * m_VoxelSizeYS * m_VoxelSizeZS) {
      System.out.println("markThreshold:alloc3:bytes:" + (m_VoxelSizeZS * m_VoxelSizeYS * m_VoxelSizeXS * 4));
      m_SmallData = new int[m_VoxelSizeXS * m_VoxelSizeYS * m_VoxelSizeZS];
    }
    if((m_SmallData2 == null || m_SmallData2.length != m_SmallData.length) && m_Threshold2 > 0) {
      m_ThresholdMarked = false;
      m_SmallData2 = new int[m_VoxelSizeXS * m_VoxelSizeYS * m_VoxelSizeZS];
      m_SSmallData2 = new int[m_VoxelSizeXSS * m_VoxelSizeYSS * m_VoxelSizeZSS];
    }
    m_MarkingThreshold = true;
    for(int i = 0; i < 360; i++) {
      for(int j = 0; j < 360; j++) min_steps[i][j] = -1;
    }
    if(m_InterpOffsets == null || m_InterpOffsets.length != m_VoxelSizeY || m_InterpOffsets[0].length != m_VoxelSizeX) {
      m_InterpOffsets = new int[m_VoxelSizeY][m_VoxelSizeX];
      for(int y = 0; y < m_VoxelSizeY; y++) {
	int  yoff=y*m_Sizex;
	for(int x = 0; x < m_VoxelSizeX; x++) {
	  m_InterpOffsets[y][x]=yoff+x;
	}
      }
    }
    long timer = System.currentTimeMillis();
    int  marks = 0;
    int  offset = 0;
    int  zstart = Math.max(m_CropMinZ, 0);
    int  ystart = Math.max(m_CropMinY, 0);
    int  xstart = Math.max(m_CropMinX, 0);
    int  zsize = Math.min(m_CropMaxZ, m_VoxelSizeZ);
    int  ysize = Math.min(m_CropMaxY, m_VoxelSizeY);
    int  xsize = Math.min(m_CropMaxX, m_VoxelSizeX);
    int  minx = xsize;
    int  maxx = xstart;
    int  miny = ysize;
    int  maxy = ystart;
    int  minz = zsize;
    int  maxz = zstart;

    minx = xstart;
    miny = ystart;
    minz = zstart;
    maxx = xsize;
    maxy = ysize;
    maxz = zsize;
    
    m_VoxelSizeXMin = Math.max(minx, 0);
    m_VoxelSizeXMax = Math.min(maxx, m_VoxelSizeX - 1);
    m_VoxelSizeYMin = Math.max(miny, 0);
    m_VoxelSizeYMax = Math.min(maxy, m_VoxelSizeY - 1);
    m_VoxelSizeZMin = Math.max(minz, 0);
    m_VoxelSizeZMax = Math.min(maxz, m_VoxelSizeZ - 1);
    System.out.println("minx:" + m_VoxelSizeXMin + ":maxx:" + m_VoxelSizeXMax + 
		       "miny:" + m_VoxelSizeYMin + ":maxy:" + m_VoxelSizeYMax + 
		       "minz:" + m_VoxelSizeZMin + ":maxz:" + m_VoxelSizeZMax);
    if(m_ThresholdMarked == false) {
      System.out.println("markThreshold:deltas");

      //copy the original volume into the interpolation buffer
      for(int z = 0; z<m_VoxelSizeZ; z++) {
	for(int y = 0; y < m_VoxelSizeY; y++) {
	  int  yoff = y * m_Sizex;
	  for(int x = 0; x < m_VoxelSizeX; x++) m_InterpData[z][yoff+x] = m_Data[z][yoff+x];
	}
      }

      //interpolate maximum to neighbours
      System.out.println("markThreshold:marking lin int maximums");
      int  v0,v1,v2,v3,v4,v5,v6,v7;
      for(int z = 0; z<m_VoxelSizeZ; z++) {
	for(int y = 0; y < m_VoxelSizeY; y++) {
	  
	  for(int x = 0; x < m_VoxelSizeX; x++) {
	    
	    v0 = m_Data[z][y * m_Sizex + x];

	    v1 = 0;
	    if(x < m_VoxelSizeXm1) {
	      v1 = m_Data[z][y * m_Sizex + x + 1];
	    }
	    
	    v2 = 0; v3 = 0;
	    if(y < m_VoxelSizeYm1) {
	      v2 = m_Data[z][y * m_Sizex + x + m_Sizex];
	      if(x < m_VoxelSizeXm1) {
		v3 = m_Data[z][y * m_Sizex + x + m_Sizex + 1];
	      }
	    }

	    v4 = 0; v5 = 0; v6 = 0; v7 = 0;
	    if(z < m_VoxelSizeZm1) {
	      v4 = m_Data[z + 1][y * m_Sizex + x];
	      if(x < m_VoxelSizeXm1) {
		v5 = m_Data[z + 1][y * m_Sizex + x + 1];
	      }
	      if(y < m_VoxelSizeYm1) {
		v6 = m_Data[z + 1][y * m_Sizex + x + m_Sizex];
		if(x < m_VoxelSizeXm1) {
		  v7 = m_Data[z + 1][y * m_Sizex + x + m_Sizex + 1];
		}
	      }
	    }
	    if(v0>v1 && v0>v2 && v0>v3 && v0>v4 &&v0>v5 && v0>v6 &&v0>v7) m_InterpData[z][y * m_Sizex + x] =(short)v0;
	    else if(v1>v2 && v1>v3 && v1>v4 && v1>v5 && v1>v6 && v1>v7) m_InterpData[z][y * m_Sizex + x] =(short)v1;
	    else if(v2>v3 && v2>v4 && v2>v5 && v2>v6 && v2>v7) m_InterpData[z][y * m_Sizex + x] =(short)v2;
	    else if(v3>v4 && v3>v5 && v3>v6 && v3>v7) m_InterpData[z][y * m_Sizex + x] =(short)v3;
	    else if(v4>v5 && v4>v6 && v4>v7) m_InterpData[z][y * m_Sizex + x] =(short)v4;
	    else if(v5>v6 && v5>v7) m_InterpData[z][y * m_Sizex + x] =(short)v5;
	    else if(v6>v7) m_InterpData[z][y * m_Sizex + x] =(short)v6;
	    else m_InterpData[z][y * m_Sizex + x] =(short)v7;
	  }
	}
      }
      int	smallz = m_VoxelSizeZS;
      int	smally = m_VoxelSizeYS;
      int	smallx = m_VoxelSizeXS;
      int	ssmallz = smallz / 1;
      int	ssmally = smally / 1;
      int	ssmallx = smallx / 1;

      Thread[] threads = new Thread[m_CPUcount];
      vals = new int[m_CPUcount][];
      voffs = new int[m_CPUcount][];
      for(int thread = 0; thread < m_CPUcount; thread++) {
	vals[thread] = new int[27];
	voffs[thread] = new int[27];
	final int  highz1 = smallz - (smallz /  m_CPUcount) * thread;
	final int  lowz1  = (thread == m_CPUcount - 1) ? 0 : highz1 - smallz /  m_CPUcount;
	final int  t = thread;
	threads[thread] = new Thread(new Runnable() {public void run() {
	  try{
	    int z0p;
	    int Z,y0p,Y,Ym1m_Sizex,Ym_Sizex,Yp1m_Sizex;
	    int x0p,X,offsetX0;
	    int offsetZ0,offsetY0;
	    for(z0p = highz1; --z0p >= lowz1; ) {
	      offsetZ0 =  m_SizexyS *z0p;
	      Z=z0p*2;
	      for(y0p = smally; --y0p >= 0; ) {
		offsetY0 = offsetZ0 + m_SizexS * y0p;
		Y=y0p*2;
		Ym1m_Sizex=(Y-1)*m_Sizex;
		Ym_Sizex=Y*m_Sizex;
		Yp1m_Sizex=(Y+1)*m_Sizex;
		for(x0p = smallx; --x0p >= 0; ) {
		  offsetX0 = offsetY0 + x0p;
		  X=x0p*2;
		  m_SmallData[offsetX0] = sorter(Ym1m_Sizex,Ym_Sizex,Yp1m_Sizex,X,Z,t);
		  if(m_Threshold2 > 0) m_SmallData2[offsetX0] = sorter2(Z,t);
		}
	      }
	    }
	  }
	  catch(Exception e) {
	    e.printStackTrace(System.out);
	  }
	}});
      }
      for(int z0p = 0; z0p < smallz; z0p++) {
	for(int y0p = 0; y0p < smally; y0p++) {
	  for(int x0p = 0; x0p < smallx; x0p++) {
	    int zc = 3 * z0p;
	    int yc = 3 * y0p;
	    int xc = 3 * x0p;
	    int yxoff = yc * m_Sizex + xc;
	    if(zc < m_Data.length && yxoff < m_Data[zc].length) {
	      int max = m_Data[zc][yc * m_Sizex + xc];
	      for(int z = zc - 1; z <= zc + 1; z++) {
		if(z < 0 || z >= m_Data.length) continue;
		for(int y = yc - 1; y <= yc + 1; y++) {
		  if(y < 0 || y >= m_VoxelSizeY) continue;
		  for(int x = xc - 1; x <= xc + 1; x++) {
		    if(x < 0 || x >= m_VoxelSizeX) continue;
		    int v = m_Data[z][y * m_Sizex + x];
		    if(v > max) max = v;
		  }
		}
	      }
	      m_SmallData[z0p* smally * smallx + y0p* smallx + x0p] = max;
	    }
	  }
	}
      }
      for(int z0p = 0; z0p < ssmallz; z0p++) {
	for(int y0p = 0; y0p < ssmally; y0p++) {
	  for(int x0p = 0; x0p < ssmallx; x0p++) {
	    int zc = 1 * z0p;
	    int yc = 1 * y0p;
	    int xc = 1 * x0p;
	    int max = m_SmallData[zc * smally * smallx + yc* smallx + xc];
	    for(int z = zc - 1; z <= zc + 1; z++) {
	      if(z < 0 || z >= m_VoxelSizeZS) continue;
	      for(int y = yc - 1; y <= yc + 1; y++) {
		if(y < 0 || y >= m_VoxelSizeYS) continue;
		for(int x = xc - 1; x <= xc + 1; x++) {
		  if(x < 0 || x >= m_VoxelSizeXS) continue;
		  int v = m_SmallData[z * smally * smallx + y * smallx + x];
		  if(v > max) max = v;
		}
	      }
	    }
	    m_SSmallData[z0p* ssmally * ssmallx + y0p* ssmallx + x0p] = max;
	  }
	}
      }
      for(int thread = 0; thread < m_CPUcount; thread++) {
	vals[thread] = new int[27];
	voffs[thread] = new int[27];
	final int  shighz1 = ssmallz - (ssmallz /  m_CPUcount) * thread;
	final int  slowz1  = (thread == m_CPUcount - 1) ? 0 : shighz1 - ssmallz /  m_CPUcount;
	final int  t = thread;
	threads[thread] = new Thread(new Runnable() {public void run() {
	  try{
	    int z0p;
	    int Z,Zm1m_Sizexy,Zm_Sizexy,Zp1m_Sizexy,y0p,Y,Ym1m_Sizex,Ym_Sizex,Yp1m_Sizex;
	    int x0p,X,offsetX0;
	    int offsetZ0,offsetY0;

	    for(z0p = shighz1; --z0p >= slowz1; ) {
	      offsetZ0 =  m_SizexySS *z0p;
	      Z=z0p*2;
	      Zm1m_Sizexy=(Z-1)* m_SizexyS;
	      Zm_Sizexy=Z* m_SizexyS;
	      Zp1m_Sizexy=(Z+1)* m_SizexyS;
	      for(y0p = ssmally; --y0p >= 0; ) {
		offsetY0 = offsetZ0 + m_SizexSS * y0p;
		Y=y0p*2;
		Ym1m_Sizex=(Y-1)*m_SizexS;
		Ym_Sizex=Y*m_SizexS;
		Yp1m_Sizex=(Y+1)*m_SizexS;
		for(x0p = ssmallx; --x0p >= 0; ) {
		  offsetX0 = offsetY0 + x0p;
		  X=x0p*2;
		  m_SSmallData[offsetX0] = ssorter(Zm1m_Sizexy,Zm_Sizexy,Zp1m_Sizexy,Ym1m_Sizex,Ym_Sizex,Yp1m_Sizex,X,Z,t);
		  if(m_Threshold2 > 0) m_SSmallData2[offsetX0] = ssorter2(t);
		}
	      }
	    }
	  }
	  catch(Exception e) {
	    e.printStackTrace(System.out);
	  }
	}});
      }
      m_ThresholdMarked = true;
      System.out.println("markThreshold:" + m_Threshold + ":time:" + (double)(System.currentTimeMillis()-timer)/1000 + ":marked:" + marks);
    }
    m_VoxelSizeXMinS = m_VoxelSizeXMin / 2;
    m_VoxelSizeXMaxS = m_VoxelSizeXMax / 2;
    m_VoxelSizeYMinS = m_VoxelSizeYMin / 2;
    m_VoxelSizeYMaxS = m_VoxelSizeYMax / 2;
    m_VoxelSizeZMinS = m_VoxelSizeZMin / 2;
    m_VoxelSizeZMaxS = m_VoxelSizeZMax / 2;
    m_VoxelSizeXMinSS = m_VoxelSizeXMin / 4;
    m_VoxelSizeXMaxSS = m_VoxelSizeXMax / 4;
    m_VoxelSizeYMinSS = m_VoxelSizeYMin / 4;
    m_VoxelSizeYMaxSS = m_VoxelSizeYMax / 4;
    m_VoxelSizeZMinSS = m_VoxelSizeZMin / 4;
    m_VoxelSizeZMaxSS = m_VoxelSizeZMax / 4;
    m_ZLimitMin = Math.max(m_VoxelSize * (m_VoxelSizeZMin - m_CenterZ), -m_ZLimit);
    m_ZLimitMax = Math.min(m_VoxelSize * (m_VoxelSizeZMax - m_CenterZ), m_ZLimit);
    m_XLimitMin = Math.max(m_VoxelSize * (m_VoxelSizeXMin - m_CenterX), -m_XLimit);
    m_XLimitMax = Math.min(m_VoxelSize * (m_VoxelSizeXMax - m_CenterX), m_XLimit);
    m_YLimitMin = Math.max(m_VoxelSize * (m_VoxelSizeYMin - m_CenterY), -m_YLimit);
    m_YLimitMax = Math.min(m_VoxelSize * (m_VoxelSizeYMax - m_CenterY), m_YLimit);
    for(int i = 0; i < m_CPUcount; i++) {
      double[] minB = m_MinB[i];
      double[] maxB = m_MaxB[i];
      minB[0] = m_XLimitMin;
      maxB[0] = m_XLimitMax;
      minB[1] = m_YLimitMin;
      maxB[1] = m_YLimitMax;
      minB[2] = m_ZLimitMin;
      maxB[2] = m_ZLimitMax;
    }
    m_VoxelSizeXMaxd = m_VoxelSizeXMax;
    m_VoxelSizeXMind = m_VoxelSizeXMin;
    m_VoxelSizeYMaxd = m_VoxelSizeYMax;
    m_VoxelSizeYMind = m_VoxelSizeYMin;
    m_VoxelSizeZMaxd = m_VoxelSizeZMax;
    m_VoxelSizeZMind = m_VoxelSizeZMin;
    m_MarkingThreshold = false;
  }
  // maximum of the 27 neighbouring small-volume samples; the offsets are kept for ssorter2
  private int ssorter(int Zm1m_Sizexy,int Zm_Sizexy,int Zp1m_Sizexy,
		      int Ym1m_Sizex,int Ym_Sizex,int Yp1m_Sizex,
		      int X, int Z, int t) {
    this.voffs[t][0]  = Zm1m_Sizexy + Ym1m_Sizex + (X - 1);
    this.voffs[t][1]  = this.voffs[t][0] + 1;
    this.voffs[t][2]  = this.voffs[t][1] + 1;
    this.voffs[t][3]  = Zm1m_Sizexy + Ym_Sizex + (X - 1);
    this.voffs[t][4]  = this.voffs[t][3] + 1;
    this.voffs[t][5]  = this.voffs[t][4] + 1;
    this.voffs[t][6]  = Zm1m_Sizexy + Yp1m_Sizex + (X - 1);
    this.voffs[t][7]  = this.voffs[t][6] + 1;
    this.voffs[t][8]  = this.voffs[t][7] + 1;

    this.voffs[t][9]  = Zm_Sizexy + Ym1m_Sizex + (X - 1);
    this.voffs[t][10] = this.voffs[t][9] + 1;
    this.voffs[t][11] = this.voffs[t][10] + 1;
    this.voffs[t][12] = Zm_Sizexy + Ym_Sizex + (X - 1);
    this.voffs[t][13] = this.voffs[t][12] + 1;
    this.voffs[t][14] = this.voffs[t][13] + 1;
    this.voffs[t][15] = Zm_Sizexy + Yp1m_Sizex + (X - 1);
    this.voffs[t][16] = this.voffs[t][15] + 1;
    this.voffs[t][17] = this.voffs[t][16] + 1;

    this.voffs[t][18] = Zp1m_Sizexy + Ym1m_Sizex + (X - 1);
    this.voffs[t][19] = this.voffs[t][18] + 1;
    this.voffs[t][20] = this.voffs[t][19] + 1;
    this.voffs[t][21] = Zp1m_Sizexy + Ym_Sizex + (X - 1);
    this.voffs[t][22] = this.voffs[t][21] + 1;
    this.voffs[t][23] = this.voffs[t][22] + 1;
    this.voffs[t][24] = Zp1m_Sizexy + Yp1m_Sizex + (X - 1);
    this.voffs[t][25] = this.voffs[t][24] + 1;
    this.voffs[t][26] = this.voffs[t][25] + 1;
    int v = -1;
    int v0;
    for(int i = 0; i < 27; i++) {
      if(this.voffs[t][i] < 0 || this.voffs[t][i] >= m_SmallData.length) continue;
      v0 = m_SmallData[this.voffs[t][i]];
      if(v < 0 || v0 > v) v = v0;
    }
    return v;
  }
  // minimum of m_SmallData2 at the offsets last computed by ssorter for this thread
  private int ssorter2( int t) {
    int v = -1;
    int v0;
    for(int i = 0; i < 27; i++) {
      if(this.voffs[t][i] < 0 || this.voffs[t][i] >= m_SmallData.length) continue;
      v0 = m_SmallData2[this.voffs[t][i]];
      if(v < 0 || v0 < v) v = v0;
    }
    return v;
  }
    
    /**
     * per-thread offsets of the 3x3 neighbourhood used by the sorters
     */

    /**
     * sorter for the multithread - 3x3x3
     * MAX
     */
    private int sorter(int Ym1m_Sizex, int Ym_Sizex, int Yp1m_Sizex, int X, int Z, int t){
      int 
          v=-1;
      int of1 = (Ym1m_Sizex+X); 
      voffs[t][0]=of1-1;voffs[t][1]=of1;voffs[t][2]=of1+1;


      int of2 = (Ym_Sizex +X);
      voffs[t][3]=of2-1;voffs[t][4]=of2;voffs[t][5]=of2+1;

      int of3 = (Yp1m_Sizex+X); 
      voffs[t][6]=of3-1;voffs[t][7]=of3;voffs[t][8]=of3+1;
          int zof1 = Z-1;
          for (int i=0; i<9; i++){
              if ((zof1>=0) && (zof1<m_Data.length) && (voffs[t][i]>=0) && (voffs[t][i]<m_Data[zof1].length)){
                  int v0 = (int)(m_Data[zof1][voffs[t][i]]);
                  if ((v<0) || (v0>v)) v=v0;
              }
        
          }
          for (int i=0; i<9; i++){
              if ((Z>=0) && (Z<m_Data.length) && (voffs[t][i]>=0) && (voffs[t][i]<m_Data[Z].length)){
                  int v0 = (int)m_Data[Z][voffs[t][i]];
                  if ((v<0) || (v0>v)) v=v0;
              }
        
          }
          int zof2 = Z+1;
          for (int i=0; i<9; i++){
              if ((zof2>=0) && (zof2<m_Data.length) && (voffs[t][i]>=0) && (voffs[t][i]<m_Data[zof2].length)){
                  int v0 = (int)m_Data[zof2][voffs[t][i]];
                  if ((v<0) || (v0>v)) v=v0;
              }
        
          }
          return v;
    }
    
    /**
     * sorter for the multithread - 3x3x3
     * MIN, reuses the offsets last stored in voffs[t]
     */
    private int sorter2(int Z, int t){
      int 
          v=-1;
          int zof1 = Z-1;
          for (int i=0; i<9; i++){
              if ((zof1>=0) && (zof1<m_Data.length) && (voffs[t][i]>=0) && (voffs[t][i]<m_Data[zof1].length)){
                  int v0 = (int)(m_Data[zof1][voffs[t][i]]);
                  if ((v<0) || (v0<v)) v=v0;
              }
        
          }
          for (int i=0; i<9; i++){
              if ((Z>=0) && (Z<m_Data.length) && (voffs[t][i]>=0) && (voffs[t][i]<m_Data[Z].length)){
                  int v0 = (int)m_Data[Z][voffs[t][i]];
                  if ((v<0) || (v0<v)) v=v0;
              }
        
          }
          int zof2 = Z+1;
          for (int i=0; i<9; i++){
              if ((zof2>=0) && (zof2<m_Data.length) && (voffs[t][i]>=0) && (voffs[t][i]<m_Data[zof2].length)){
                  int v0 = (int)m_Data[zof2][voffs[t][i]];
                  if ((v<0) || (v0<v)) v=v0;
              }
        
          }
          return v;
    }
    
    /**
     * get the byte data of a data buffer
     * @param buffer
     * @return the bytes, or null if the buffer does not hold bytes
     */
    public static byte[] getArray8(DataBuffer buffer) {
    		byte[] data = null;
        if (buffer.getDataType() == DataBuffer.TYPE_BYTE) {
            data = ((DataBufferByte) buffer).getData();
        }
        return data;
    }

    public static byte[] getArray8(BufferedImage image) {
        WritableRaster raster = image.getRaster();
        DataBuffer buffer = raster.getDataBuffer();
        return getArray8(buffer);
    }
    
    
    public void updateThreshold(int threshold, boolean isAdjusting) {
    		// wait for the raytracer threads
        waitThreadsToFinish();
        // the previous threshold must stop marking
        if (m_MarkedThreshold > 0) {
            m_MarkedThreshold = 0;
            markThreshold();
        }
        if(m_Timer!=null)
        {
        		m_Timer.stop();
        };
        if(isAdjusting && m_Timer!=null){
            m_FastRendering = true;
        }
        m_NeedToTrace = true;
        m_Threshold = threshold;
        repaint();
        if(isAdjusting && m_Timer!=null){
            m_Timer.restart();
        }
    }
    
    public void updateThreshold2(int threshold)
    {
        // wait for the raytracer threads
        waitThreadsToFinish();
        m_Timer.stop();
        m_FastRendering = true;
        m_NeedToTrace = true;
        m_Threshold2 = threshold;
        repaint();
        m_Timer.restart();
    }
    
     private PickRay createPickRay(Canvas3D canvas, int x, int y)
     {
         Point3d eyePos=new Point3d(); 
         Point3d mousePos=new Point3d(); 
         
         Vector3d direction=null;
         canvas.getCenterEyeInImagePlate(eyePos);
         canvas.getPixelLocationInImagePlate(x, y, mousePos);
         
         if (m_ParallelProjection)
         {
             double width=canvas.getScreen3D().getPhysicalScreenWidth();
             double pixelSize=width/canvas.getSize().getWidth();
             
             // first the transform of the view platform has to be
             // determined. This is a Transform3D determining all
             // transformations of the ViewPlatform.
             Transform3D viewTransform=new Transform3D();
               RenderInit.u.getViewingPlatform().getViewPlatformTransform().getTransform(viewTransform);
             
             // the pick vector can be read out directly.
             // it is the inverse Z axis of the rotation part
             Matrix4d matrix=new Matrix4d();
             viewTransform.get(matrix);    
             //we set up the pick point on the front plane
             double xpos=x-canvas.getSize().getWidth()/2.0;
             double ypos=canvas.getSize().getHeight()/2.0-y;
             eyePos.x=xpos*pixelSize;
             eyePos.y=ypos*pixelSize;
             eyePos.z=0.0;
             
             // the view transformatioin will turn this point to its
             // correct view position
             viewTransform.transform(eyePos);
             
             // the direction vector is the negative z-axis 
             // of the viewTransform
             direction=new Vector3d(-matrix.m02,-matrix.m12,-matrix.m22);
         
         }
         // in case of persective projection, a vector from the eye
         // through the cursor position is made.
         else
         {
             // now only one matrix transformation is needed
             // to transform eye and mouse position.
             Transform3D motion=new Transform3D();
             canvas.getImagePlateToVworld(motion);
             motion.transform(eyePos);
             motion.transform(mousePos);
             direction=new Vector3d(mousePos);
             direction.sub(eyePos);
         
         }
         
         return new PickRay(eyePos,direction);
     }

     public void setAllowControlling(boolean val)
     {
         m_AllowControlling=val;
     }
     
     public boolean getAllowControlling()
     {
         return m_AllowControlling;
     }
  
     /** returns the current rendering as a ProFaceImage, or null if there is none */
     public ProFaceImage getRenderingSnapshot(){
         
         // both buffers must exist
         if(m_BufImgLight==null || m_BufImgDbl==null){
             return null;
         }
        
         Image pretex = m_BufImgLight;

         BufferedImage biPreTex = new BufferedImage(m_BufImgDbl.getWidth(), m_BufImgDbl.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
         Graphics2D g2dTex = (Graphics2D)biPreTex.getGraphics();
         g2dTex.drawImage(pretex,0,0, trueWidth,trueHeight,null);
         g2dTex.dispose();
         
         // one vertex per hit buffer pixel, null where no valid hit exists
         Point3d[] vertices = new Point3d[m_BufImgWidth*m_BufImgHeight];
         for (int i=0; i<m_BufImgHeight; i++) {
             for (int j=0; j<m_BufImgWidth; j++) {
                 int ioffset = ((i*m_BufImgWidth)+j);
                 int offset3=3*ioffset;
                 if ((isNotANumber(m_HitBuffer[offset3+2]) || (isNotANumber(m_HitBuffer[offset3+0])) || (isNotANumber(m_HitBuffer[offset3+1]))))
                     vertices[i*m_BufImgWidth + j] = null;
                 else
                     vertices[i*m_BufImgWidth + j] = new Point3d(m_HitBuffer[offset3+2], m_HitBuffer[offset3+0], m_HitBuffer[offset3+1]);
             }
         }
         
         boolean[] disabledTriangleArray = new boolean[(m_BufImgWidth-1)*(m_BufImgHeight-1)*2]; // two triangles per grid cell
         
         // disable triangles with overly long edges
         for (int i=0; i<m_BufImgHeight-1; i++) {
             for (int j=0; j<m_BufImgWidth-1; j++) {
                 // only triangles whose vertices are all valid are considered
                 if ((vertices[i*m_BufImgWidth + j]!=null) && (vertices[i*m_BufImgWidth + j+1]!=null) && (vertices[(i+1)*m_BufImgWidth + j]!=null)) {
                     if ((vertices[i*m_BufImgWidth + j].distanceSquared(vertices[i*m_BufImgWidth + j+1])>400.0) || // edge longer than 20
                         (vertices[i*m_BufImgWidth + j].distanceSquared(vertices[(i+1)*m_BufImgWidth + j])>400.0)) {
                         disabledTriangleArray[2*(i*(m_BufImgWidth-1) + j)] = true;
                     }
                 }
                 if ((vertices[(i+1)*m_BufImgWidth + j+1]!=null) && (vertices[i*m_BufImgWidth + j+1]!=null) && (vertices[(i+1)*m_BufImgWidth + j]!=null)) {
                     if ((vertices[(i+1)*m_BufImgWidth + j+1].distanceSquared(vertices[i*m_BufImgWidth + j+1])>400.0) || // edge longer than 20
                         (vertices[(i+1)*m_BufImgWidth + j+1].distanceSquared(vertices[(i+1)*m_BufImgWidth + j])>400.0)) {
                         disabledTriangleArray[2*(i*(m_BufImgWidth-1) + j) + 1] = true;
                     }
                 }
             }
         }
         
         // identity offset
         Matrix4d offset = new Matrix4d();
         offset.setIdentity();
         
         // calculate bounding box of the hits in the image
         int minX=m_BufImgWidth-1, maxX=0, minY=m_BufImgHeight-1, maxY=0;
         for (int i=0; i<m_BufImgHeight; i++) {	// y coordinate (comes first)
             for (int j=0; j<m_BufImgWidth; j++) {	// x coordinate
                 int ioffset = ((i*m_BufImgWidth)+j);
                 int offset3=3*ioffset;
                 if ((offset3!=0) && (!isNotANumber(m_HitBuffer[offset3+2]))) { // Z coordinate is a number
                     if (j<minX)
                         minX=j;
                     if (i<minY)
                         minY=i;
                     if (j>maxX)
                         maxX=j;
                     if (i>maxY)
                         maxY=i;
                 }
             }
         }
         int xl=maxX-minX, yl=maxY-minY;
         int side=Math.max(xl,yl);
         int padding=(int)(0.10*side);
         side=side+(2*padding);
         // the thumb image is 300x300
         double scale = 300.0/side;
         BufferedImage biThumb = new BufferedImage(300, 300, BufferedImage.TYPE_3BYTE_BGR);
         
         // if the texture size differs from the hit buffer grid, the texture is rescaled to match it
         BufferedImage biTexture = biPreTex;
         if ((biPreTex.getWidth()!=m_BufImgWidth) || (biPreTex.getHeight()!=m_BufImgHeight)) {
             biTexture = new BufferedImage(m_BufImgWidth, m_BufImgHeight, BufferedImage.TYPE_3BYTE_BGR);
             Graphics2D g2d = (Graphics2D)biTexture.getGraphics();
             g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
             g2d.drawImage(biPreTex,0,0,biTexture.getWidth()-1,biTexture.getHeight()-1,0,0,biPreTex.getWidth()-1,biPreTex.getHeight()-1,null);
             g2d.dispose();
         }
         
         Graphics2D g2d = (Graphics2D)biThumb.getGraphics();
         g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
         if (xl>yl) {
             g2d.drawImage(biTexture, (int)(0.5+(scale*padding)),(int)(0.5+scale*(padding+((xl-yl)/2))),(int)(0.5+scale*(padding+xl)),(int)(0.5+scale*(padding+((xl-yl)/2)+yl)),minX,minY,maxX,maxY,null);
         }
         else {
             g2d.drawImage(biTexture, (int)(0.5+(scale*(padding+((yl-xl)/2)))),(int)(0.5+scale*padding),(int)(0.5+scale*(padding+((yl-xl)/2)+xl)),(int)(0.5+scale*(padding+yl)),minX,minY,maxX,maxY,null);
         }
         g2d.dispose();

         
         ProFaceImage pfi = new ProFaceImage(3, 
                                             RxTimeTools.getDateInt(), RxTimeTools.getTimeInt(), 
                                             "ROMEXIS", m_BufImgWidth, m_BufImgHeight, vertices, null, null, disabledTriangleArray, biTexture, biThumb, offset, false);
    	 
    	 return pfi;
     } // or software Ray Tracing!!



    private class PanelMouseListener extends MouseAdapter implements MouseMotionListener, MouseWheelListener {

        private final Point m_Anchor = new Point(-1, -1);
        private boolean m_Dragged = false;
        private boolean m_Controlled = false;
        private boolean m_IsInMoveMode = true;

        @Override
        public void mousePressed(MouseEvent me) {

            if (!RayTracingPanel.this.m_UseJ3DRendering) {
                m_Timer.stop();
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
                m_Dragged = false;
                return;
            }
            if (RayTracingPanel.this.m_AllowControlling && RayTracingPanel.this.m_CubeRenderer != null) {
                ControlledShape3D.setAdjustmentDone(false);
                Vector<ControlledShape3D> controlledShapes = RayTracingPanel.this.m_CubeRenderer.getControlledShapes();
                PickRay pickRay = RayTracingPanel.this.createPickRay(RenderInit.offScreenCanvas3D, me.getX(), me.getY());
                Point3d eyepos = new Point3d();
                Vector3d ray = new Vector3d();
                pickRay.get(eyepos, ray);
                double[] dist = new double[1];
                double dMinDist = Double.MAX_VALUE;
                double curDist = 0.0;
                ControlledShape3D closestGroup = null;
                boolean hitControl = false;
                if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
                    boolean pass = false;
                    for (int i = 0; i < controlledShapes.size(); i++) {

                        if (m_IsInMoveMode) {
                            if (controlledShapes.get(i).isSelected()) {
                                m_SwingDragPoint = controlledShapes.get(i).isSwingControlPicked(eyepos, ray);
                                if (m_SwingDragPoint != ControlledShape3D.PickedControl.NONE) {
                                    controlledShapes.get(i).setControlPointReference(m_SwingDragPoint, me.getX(), me.getY());
                                    hitControl = true;
                                }
                            }
                        }
                        curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                        if (curDist >= 0.0) {
                            if (curDist < dMinDist) {
                                if (controlledShapes.get(i).getName().startsWith("Implant")) {
                                    if (((ControlledImplant3D) controlledShapes.get(i)).isSelectable()) {
                                        pass = true;
                                    }
                                }
                                if (pass) {
                                    dMinDist = curDist;
                                    closestGroup = controlledShapes.get(i);
                                }
                                pass = false;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        if (m_IsInMoveMode) {
                            if (controlledShapes.get(i).isSelected()) {
                                ControlledShape3D.PickedAxis axis = controlledShapes.get(i).isAxisPicked(eyepos, ray, dist);
                                if (dist[0] >= 0.0) {
                                    dMinDist = dist[0];
                                    hitControl = true;
                                }

                                m_AxisDragDirection = axis;
                            }
                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            if (curDist >= 0.0) {
                                if (curDist < dMinDist) {

                                    dMinDist = curDist;
                                    closestGroup = controlledShapes.get(i);
                                }
                            }
                        } else {

                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            if (curDist >= 0.0) {
                                if (curDist < dMinDist) {
                                    dMinDist = curDist;
                                    closestGroup = controlledShapes.get(i);
                                }
                            }
                        }
                    }
                }
                if ((closestGroup != null) && !hitControl) {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected(false);
                    }
                    closestGroup.setSelected(true);
                    if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
                        RayTracingPanel.this.m_CubeRenderer.showSwingControl();
                    } else {
                        RayTracingPanel.this.m_CubeRenderer.showAxisControl();
                    }

                } else if (!m_IsInMoveMode && closestGroup == null) {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected(false);
                    }
                }
            }
            m_Timer.stop();
            m_Anchor.x = me.getX();
            m_Anchor.y = me.getY();
            m_Dragged = false;
        }

        @Override
        public void mouseClicked(MouseEvent me) {
            m_Dragged = false;

        }

        @Override
        public void mouseReleased(MouseEvent me) {

            if (RayTracingPanel.this.m_AllowControlling && RayTracingPanel.this.m_CubeRenderer != null && m_Controlled) {
                Vector<ControlledShape3D> controlledShapes = RayTracingPanel.this.m_CubeRenderer.getControlledShapes();
                for (int i = 0; i < controlledShapes.size(); i++) {
                    if (controlledShapes.get(i).isSelected()) {
                        if (controlledShapes.get(i) instanceof ControlledImplant3D) {
                            ((ControlledImplant3D) controlledShapes.get(i)).updateSlices();
                        }
                    }
                }
                m_Controlled = false;
            }
            ControlledShape3D.setAdjustmentDone(true);

            if (me.isShiftDown() && me.isControlDown()) {
                return;
            }
            waitThreadsToFinish();
            if (m_LightMode != 2)
            {
                if (m_DoPreview) {
                    if (m_Dragged || m_Wheeled) {
                        m_NeedToTrace = true;
                        m_Wheeled = false;
                    } else {
                        m_NeedToTrace = false;
                    }
                    m_NeedToUpdateJava3D = true;
                    m_FastRendering = false;
                }

            } else {
                m_NeedToTrace = false;
                return;
            }

            if (!m_Dragged) {
                if (SwingUtilities.isRightMouseButton(me))//check if rt mouse button is pushed
                {
                    if (trueWidth == 0 || trueHeight == 0) {
                        return;
                    }
                    double scaleX = (double) (m_BufImgWidth) / trueWidth;
                    double scaleY = (double) (m_BufImgHeight) / trueHeight;

                    int x = (int) (scaleX * m_Anchor.x + 0.5);
                    int y = (int) (scaleY * (trueHeight - 1 - m_Anchor.y) + 0.5);
                    if (x < 0 || x >= m_BufImgWidth) {
                        return;
                    }
                    if (y < 0 || y >= m_BufImgHeight) {
                        return;
                    }

                    int offs = 3 * ((y * m_BufImgWidth) + x) + 1;
                    if (offs >= 0 && offs < m_HitBuffer.length) {
                        double z = m_HitBuffer[offs];
                        if (Double.isNaN(z)) {
                            if (me.isShiftDown()) {
                                m_COI.x = 0.0;
                                m_COI.y = 0.0;
                                m_COI.z = 0.0;
                            }

                        } else {
                            m_COI.x = m_HitBuffer[3 * ((y * m_BufImgWidth) + x) + 2] - m_XLimit;
                            m_COI.y = m_HitBuffer[3 * ((y * m_BufImgWidth) + x) + 0] - m_YLimit;
                            m_COI.z = m_HitBuffer[3 * ((y * m_BufImgWidth) + x) + 1] - m_ZLimit;
                        }
                        m_NeedToTrace = true;
                    }
                }
            }
            if (m_DoPreview) {
                repaint(); // see you in paint method
            }

        }

        @Override
        public void mouseDragged(MouseEvent me) {
            if (RayTracingPanel.this.m_CubeRenderer != null && me.isShiftDown() && me.isControlDown()) {
                if (m_Wheeled) {
                    m_FastRendering = false;
                    m_NeedToUpdateJava3D = true;
                    m_NeedToTrace = true;
                    m_Timer.stop();
                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                    repaint();
                    m_Wheeled = false;
                    return;
                }

                waitThreadsToFinish();
                m_Timer.stop();
                m_NeedToTrace = false;
                m_NeedToDrawSurface = false;
                m_NeedToUpdateJava3D = true;
                m_FastRendering = false;

                if (RayTracingPanel.this.m_AllowControlling) {
                    m_Controlled = true;
                    Vector<ControlledShape3D> controlledShapes = RayTracingPanel.this.m_CubeRenderer.getControlledShapes();
                    int dx = m_Anchor.x - me.getX();
                    int dy = -1 * (m_Anchor.y - me.getY());
                    if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
                        for (int i = 0; i < controlledShapes.size(); i++) {
                            if (controlledShapes.get(i) != null) {
                                if (controlledShapes.get(i).isSelected()) {
                                    if (m_SwingDragPoint == ControlledShape3D.PickedControl.BCP) {

                                        controlledShapes.get(i).rotateBottomControlPoint(me.getX(), me.getY());
                                    } else if (m_SwingDragPoint == ControlledShape3D.PickedControl.TCP) {
                                        controlledShapes.get(i).rotateTopControlPoint(me.getX(), me.getY());
                                    } else if (m_SwingDragPoint == ControlledShape3D.PickedControl.BOUNDING_BOX) {
                                        controlledShapes.get(i).translateCP(dx, dy);
                                    }

                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < controlledShapes.size(); i++) {
                            if (controlledShapes.get(i) != null) {
                                if (controlledShapes.get(i).isSelected()) {
                                    if (SwingUtilities.isLeftMouseButton(me)) {//translation

                                        controlledShapes.get(i).translatePixels(dx, dy, m_AxisDragDirection);
                                    } else {//rotate
                                        controlledShapes.get(i).rotatePixels(dx, dy, m_AxisDragDirection);
                                    }
                                }
                            }
                        }
                    }
                }
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
                repaint();
                return;
            }

            if (SwingUtilities.isLeftMouseButton(me) == false && SwingUtilities.isRightMouseButton(me) && me.isControlDown()) {
                //Rotation
                waitThreadsToFinish();
                m_Timer.stop();
                double Ux = (short) (m_Anchor.x - me.getX()) * 0.22;
                m_CameraRoll -= Ux * (Math.PI / 180.0);

                if (m_LightMode != 2 && m_DoPreview) {
                    m_FastRendering = true;
                }

                repaint();
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
            }
            m_Dragged = true;

            if (m_LightMode == 2) {
                m_NeedToTrace = false;
                m_NeedToDrawSurface = true;
                if (SwingUtilities.isLeftMouseButton(me) == false || SwingUtilities.isRightMouseButton(me)) {
                    return;
                }

                m_Timer.stop();
                double Ux = (short) (m_Anchor.x - me.getX()) * 0.22;
                double Uy = (short) (m_Anchor.y - me.getY()) * 0.22;
                m_LightPan -= Ux * (Math.PI / 180.0);
                m_LightTilt += Uy * (Math.PI / 180.0);

                repaint(); // draw image_panel without recalculating
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
                return;

            }

            m_NeedToTrace = true; // do update image_panel
            if ((SwingUtilities.isLeftMouseButton(me) == false && SwingUtilities.isRightMouseButton(me)) || (SwingUtilities.isLeftMouseButton(me) && me.isShiftDown())) {
                if (m_LightMode != 2) {
                    m_NeedToTrace = true;
                    if (m_DoPreview) {
                        m_FastRendering = true;
                    }
                    waitThreadsToFinish();
                    m_Timer.stop();
                    m_Cutter += 0.1 * (me.getY() - m_Anchor.y);

                    if (m_Cutter > m_MinCut) {
                        m_Cutter = m_MinCut;
                    }
                    if (m_Cutter < m_MaxCut) {
                        m_Cutter = m_MaxCut;
                    }

                    if (m_UseJ3DRendering && m_J3DPanel != null) {
                        //Clipping for J3D
                        if (m_Cutter >= -1.0) {
                            m_J3DPanel.setFrontClipDistance((1.0));
                        } else {
                            m_J3DPanel.setFrontClipDistance((-m_Cutter - 0.1));
                        }

                    }
                    if (m_Controller != null) {
                        m_Controller.setRendCut(m_Cutter);
                    }
                    repaint();

                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                }
            }

            if ((SwingUtilities.isMiddleMouseButton(me) || (SwingUtilities.isLeftMouseButton(me) && me.isAltDown()) || (SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)))) {
                waitThreadsToFinish();
                m_Timer.stop();
                double scale = 0.3 * (m_ImgPlaneWidth / 100.0);
                double Tx = m_Anchor.x - me.getX();
                double Ty = m_Anchor.y - me.getY();
                Tx *= scale;
                Ty *= scale;

                Matrix4d worldToCOI = new Matrix4d();
                worldToCOI.setIdentity();
                worldToCOI.setColumn(3, m_COI.x, m_COI.y, m_COI.z, 1);
                worldToCOI.mul(MatrixOp.rotateZ(m_Pan, null));
                worldToCOI.mul(MatrixOp.rotateY(m_Tilt, null));

                m_COI.x += worldToCOI.m01 * Tx + worldToCOI.m02 * Ty;
                m_COI.y += worldToCOI.m11 * Tx + worldToCOI.m12 * Ty;
                m_COI.z += worldToCOI.m21 * Tx + worldToCOI.m22 * Ty;

                if (m_DoPreview) {
                    m_FastRendering = true;
                }

                if (m_Controller != null) {

                    Vector3d translation = m_Controller.getRendTranslation();
                    translation.x = -m_COI.x / m_MaxRealSize;
                    translation.y = -m_COI.y / m_MaxRealSize;
                    translation.z = -m_COI.z / m_MaxRealSize;
                    m_Controller.setRendTranslation(translation);

                }

                repaint();
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();

            }

            if (SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me) == false && ((!me.isControlDown()))) {
                waitThreadsToFinish();
                m_Timer.stop();
                double Ux = (short) (m_Anchor.x - me.getX()) * 0.22;
                double Uy = (short) (m_Anchor.y - me.getY()) * 0.22;
                m_Pan += Ux * (Math.PI / 180.0);
                m_Tilt -= Uy * (Math.PI / 180.0);
                if (m_LightMode != 2 && m_DoPreview) {
                    m_FastRendering = true;
                }

                if (m_Controller != null) {

                    m_Controller.setRendRotation(m_Pan);
                    m_Controller.setRendTilt(m_Tilt);

                }

                repaint();
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();

            }

        }

        @Override
        public void mouseMoved(MouseEvent me) {
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent mwe) {
            if (m_LightMode == 2) {
                return;
            }

            m_Wheeled = true;

            waitThreadsToFinish();

            final int clicks = mwe.getWheelRotation();

            m_Timer.stop();
            if (m_DoPreview) {
                m_FastRendering = true;
            }
            m_NeedToTrace = true;

            if (clicks < 0) {
                if (m_ImgPlaneWidth > 5) {
                    m_ImgPlaneWidth -= 4.0;
                    m_ImgPlaneHeight -= 4.0;
                }
            } else if (clicks > 0) {
                m_ImgPlaneWidth += 4.0;
                m_ImgPlaneHeight += 4.0;
            }
            if (m_Controller != null) {
                final double zoom = getZoom();

                m_Controller.setRendScale(zoom);

            }

            repaint();

            m_Timer.restart();

        }

    }


	private class PanelKeyListener extends KeyAdapter
	{
		/*
		 * The timer is stopped before re-rendering and restarted every time
		 * the UP/DOWN key is hit, before the complete re-rendering of the picture.
		 */
		public void keyPressed( KeyEvent ke ) 
		{
			waitThreadsToFinish();
			
			m_Timer.stop();
			
			m_FastRendering = true;
			
			if (ke.getKeyCode() == 38)
			{
				if (m_Threshold <= 4045) m_Threshold += 50;
				markThreshold();
				repaint();
				m_Timer.restart();
			}
			else if (ke.getKeyCode() == 40)
			{
				if (m_Threshold >= 50) m_Threshold -= 50;
				markThreshold();
				repaint();
				m_Timer.restart();
			}
			else if (ke.getKeyCode() == 83)
			{
				m_FastRendering = false;
				m_ShowSagittal = !m_ShowSagittal;
				repaint();
			}
			else if (ke.getKeyCode() == 67)
			{
				m_FastRendering = false;
				m_ShowCoronal  = !m_ShowCoronal;
				repaint();
			}
			else if (ke.getKeyCode() == 65)
			{
				m_FastRendering = false;
				m_ShowAxial  = !m_ShowAxial;
				repaint();
			}
			else if (ke.getKeyCode() == 66)
			{
				m_FastRendering = false;
				m_ShowBoundingBox = !m_ShowBoundingBox;
				repaint();
			}
			
		}
	}
			
	// refreshes all the selected controlled shapes so they do not render incorrectly after PAN and ZOOM
	private void refreshControlledShapes()
	{
		if (m_CubeRenderer != null) {
		
			int i;
			Vector<ControlledShape3D> controlledShapes = m_CubeRenderer.getControlledShapes();
			for (i = 0; i < controlledShapes.size(); i++) {
				
				if (controlledShapes.get(i) != null && controlledShapes.get(i).isSelected() == true) {
					try {
						controlledShapes.get(i).refresh();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void setSwingControlMode() {
		int i;
		Vector<ControlledShape3D> controlledShapes = m_CubeRenderer.getControlledShapes();
		for (i = 0; i < controlledShapes.size(); i++) {
			if (controlledShapes.get(i) != null) {
				controlledShapes.get(i).setSwingControlMode(ControlledShape3D.SwingControlMode.BCP);
			}
		}
	}
	
	public void setObjectControlMode() {
		int i;
		Vector<ControlledShape3D> controlledShapes = m_CubeRenderer.getControlledShapes();
		for (i = 0; i < controlledShapes.size(); i++) {
			if (controlledShapes.get(i) != null) {
				controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.OBJECT);
			}
		}
	}
	
	public void setWorldControlMode() {
		int i;
		Vector<ControlledShape3D> controlledShapes = m_CubeRenderer.getControlledShapes();
		for (i = 0; i < controlledShapes.size(); i++) {
			if (controlledShapes.get(i) != null) {
				controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.WORLD);
			}
		}
	}

	public void setCameraControlMode() {
		int i;
		Vector<ControlledShape3D> controlledShapes = m_CubeRenderer.getControlledShapes();
		for (i = 0; i < controlledShapes.size(); i++) {
			if (controlledShapes.get(i) != null) {
				controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.CAMERA);
			}
		}
	}

	
	/**
	 * Intersects a ray with an axis aligned box.
	 * @param thread index of the per-thread temporary buffers
	 * @param minB minimum corner of the box
	 * @param maxB maximum corner of the box
	 * @param orig ray origin
	 * @param d ray direction
	 * @param c receives the hit point
	 * @return true if the ray hits the box
	 */
	private boolean hitBoundingBox(int thread, double[] minB, double[] maxB, Vector3d orig, Vector3d d, Vector3d c) 
	{
		double[] origin = m_Origin[thread];
		double[] dir = m_Dir[thread];
		double[] coord = m_Coord[thread];
		boolean inside = true;
		int[] quadrant = m_Quadrant[thread];
		double[] maxT = m_MaxT[thread];
		double[] candidatePlane = m_CandidatePlane[thread];

		dir[0] = d.x;
		dir[1] = d.y;
		dir[2] = d.z;
		
		origin[0] = orig.x;
		origin[1] = orig.y;
		origin[2] = orig.z;
		
		int whichPlane, i;

		/* Find candidate planes */
		for (i = 0; i < 3; i++)
		{
			if (origin[i] < minB[i]) 
			{
				quadrant[i] = 1;
				candidatePlane[i] = minB[i];
				inside = false;
			} 
			else if (origin[i] > maxB[i]) 
			{
				quadrant[i] = 0;
				candidatePlane[i] = maxB[i];
				inside = false;
			} 
			else 
			{
				quadrant[i] = 2;
			}
		}

		/* Ray origin inside bounding box */
		if (inside)
		{
			c.x = origin[0];
			c.y = origin[1];
			c.z = origin[2];

			return true;
		} 

		/* Calculate T distances to candidate planes */
		for (i = 0; i < 3; i++) 
		{
			if (quadrant[i] != 2 && dir[i] != 0d)
			{
				maxT[i] = (candidatePlane[i]-origin[i]) / dir[i];
			}
			else
			{
				maxT[i] = -1d;
			}
		}

		/* Get largest of the maxT's for final choice of intersection */
		whichPlane = 0;

		for (i = 1; i < 3; i++)
		{
			if (maxT[whichPlane] < maxT[i]) 
			{
				whichPlane = i;
			}
		}

		/* Check final candidate actually inside box */
		if (maxT[whichPlane] < 0.0d) 
		{
			return false;
		}

		for (i = 0; i < 3; i++)
		{
			if (whichPlane != i) 
			{
				coord[i] = origin[i] + maxT[whichPlane] * dir[i];

				if (coord[i] < minB[i] || coord[i] > maxB[i]) 
				{
					return false;
				}
			} 
			else 
			{
				coord[i] = candidatePlane[i];
			}
		}

		/* Ray hits box */
		c.x = coord[0];
		c.y = coord[1];
		c.z = coord[2];
		
		return true;
	}

	/**
	 * Trilinearly interpolates the density value for (dX, dY, dZ) between the eight vertices
	 * of the cube given by minB and maxB:
	 * 
	 *   7----3
	 *  /	 /|
	 * 6----2 1
	 * |	| /
	 * 4----0
	 * 
	 * @param dX
	 * @param dY
	 * @param dZ
	 * @return interpolated density value
	 */
	private double interpolateDensity(int thread, double dX, double dY, double dZ, double[] minB, double[] maxB, double[] vertices) 
	{
		double dValue, u0v0, u0v1, u1v0, u1v1, dR;
		double[] u = m_U[thread];
		double[] v = m_V[thread];
		double[] w = m_W[thread];

		dR = m_VoxelSize;
		u[0] = (maxB[0] - dX) / dR;
		u[1] = (dX - minB[0]) / dR;
		v[0] = (maxB[1] - dY) / dR;
		v[1] = (dY - minB[1]) / dR;
		w[0] = (maxB[2] - dZ) / dR;
		w[1] = (dZ - minB[2]) / dR;

		dValue = 0d;

		u0v0 = u[0] * v[0];
		u0v1 = u[0] * v[1];
		u1v0 = u[1] * v[0];
		u1v1 = u[1] * v[1];

		dValue += u0v0 * w[0] * vertices[0];
		dValue += u0v0 * w[1] * vertices[1];

		dValue += u0v1 * w[0] * vertices[2];
		dValue += u0v1 * w[1] * vertices[3];

		dValue += u1v0 * w[0] * vertices[4];
		dValue += u1v0 * w[1] * vertices[5];

		dValue += u1v1 * w[0] * vertices[6];
		dValue += u1v1 * w[1] * vertices[7];

		return dValue;

	}
	private double getDensity3(int thread, double dX, double dY, double dZ)
	{
		int x0p, y0p, z0p ,offsetZ0, offsetY0;
		double offsetx = m_CenterX;
		double offsety = m_CenterY;
		double offsetz = m_CenterZ;		

		x0p = (int) (dX * m_ScaleX + offsetx);

		y0p = (int) (dY * m_ScaleY + offsety);

		z0p = (int) (dZ * m_ScaleZ + offsetz);

		if (x0p < 0 || x0p >= m_VoxelSizeX || y0p < 0 || y0p >= m_VoxelSizeY || z0p < 0 || z0p >= m_VoxelSizeZ) 
		{
			return (0);
		}

		// recalc the position according to the size of the image, 
		// then take the volume data from the right position		
		z0p = m_VoxelSizeZ - 1 - z0p;

		offsetZ0 = m_Sizexy * z0p;
		offsetY0 = m_Sizex  * y0p;
		
		return (double)m_Data[z0p][offsetY0 + x0p];			
		
	}
	
	private double interpolateDensity3(int thread, double dX, double dY, double dZ) 
	{
		int x0p, x1p, y0p, y1p, z0p, z1p ,offsetZ0, offsetZ1, offsetY0, offsetY1;
		double x0, x1, y0, y1, z0, z1, dR;
		double offsetx = m_CenterX;
		double offsety = m_CenterY;
		double offsetz = m_CenterZ; 		

		x0p = (int) (dX * m_ScaleX + offsetx);
		x1p = x0p + 1;

		y0p = (int) (dY * m_ScaleY + offsety);
		y1p = y0p + 1;

		z0p = (int) (dZ * m_ScaleZ + offsetz);
		z1p = z0p + 1;

		if (x0p < 0 || x1p >= m_VoxelSizeX || y0p < 0 || y1p >= m_VoxelSizeY ||z0p < 0 || z1p >= m_VoxelSizeZ) 
		{
			return (-1);
		}

		x0 = (x0p - offsetx) / m_ScaleX;
		x1 = x0 + m_VoxelSize;

		y0 = (y0p - offsety) / m_ScaleY;
		y1 = y0 + m_VoxelSize;

		z0 = (z0p - offsetz) / m_ScaleZ;
		z1 = z0 + m_VoxelSize;


		// recalc the position according to the size of the image, 
		// then take the volume data from the right position		
		z0p = m_VoxelSizeZ - 1 - z0p;

		offsetZ0 = m_Sizexy * z0p;
		offsetZ1 = offsetZ0 - m_Sizexy;
		offsetY0 = m_Sizex  * y0p;
		offsetY1 = m_Sizex  + offsetY0;

		double[] vertices = m_Vertices[thread];

		vertices[0] = (double)m_Data[z0p][offsetY0 + x0p];
		vertices[1] = (double)m_Data[z0p - 1][offsetY0 + x0p];
		vertices[2] = (double)m_Data[z0p][offsetY1 + x0p];
		vertices[3] = (double)m_Data[z0p - 1][offsetY1 + x0p];
		vertices[4] = (double)m_Data[z0p][offsetY0 + x1p];
		vertices[5] = (double)m_Data[z0p - 1][offsetY0 + x1p];
		vertices[6] = (double)m_Data[z0p][offsetY1 + x1p]  ;
		vertices[7] = (double)m_Data[z0p - 1][offsetY1 + x1p];

		double dXd = dX - x0;
		double dYd = dY - y0;
		double dZd = dZ - z0;

		double[] u = m_U[thread];
		double[] v = m_V[thread];
		double[] w = m_W[thread];

		dR = m_VoxelSize;

		u[0] = (x1 - dX) / dR;
		u[1] = (dXd ) / dR;

		v[0] = (y1 - dY) / dR;
		v[1] = (dYd) / dR;

		w[0] = (z1 - dZ) / dR;
		w[1] = (dZd ) / dR;

		double dValue = 0.0;

		dValue += u[0] * v[0] * w[0] * vertices[0];
		dValue += u[0] * v[0] * w[1] * vertices[1];

		dValue += u[0] * v[1] * w[0] * vertices[2];
		dValue += u[0] * v[1] * w[1] * vertices[3];

		dValue += u[1] * v[0] * w[0] * vertices[4];
		dValue += u[1] * v[0] * w[1] * vertices[5];

		dValue += u[1] * v[1] * w[0] * vertices[6];
		dValue += u[1] * v[1] * w[1] * vertices[7];

		return dValue; 
	}

	private double interpolatePosition(int thread, Vector3d p, Vector3d d, int m_x0, int m_y0, int m_z0, double [] minB, double [] maxB, 
			Vector3d T0, Vector3d T1, boolean force)
	{
		double dX = 0.0d, dY = 0.0d, dZ = 0.0d, pin, pout, t, t0, t1, pt;
		int threshold = m_Threshold;
		int m_x1 = m_x0 + 1;

		// recalc the position according to the size of the image, 
		// then take the volume data from the right position		
		int z0p = m_VoxelSizeZ - 1 - m_z0;
		int offsetZ0 = m_Sizexy * z0p;
		int offsetZ1 = offsetZ0 - m_Sizexy;
		int offsetY0 = m_Sizex  * m_y0;
		int offsetY1 = m_Sizex  + offsetY0;

		double[] vertices = m_Vertices[thread];

		//              0 -> 4
		vertices[0] = (double)m_Data[z0p][offsetY0 + m_x0];
		vertices[4] = (double)m_Data[z0p][offsetY0 + m_x1];
		//              1 -> 5
		vertices[1] = (double)m_Data[z0p - 1][offsetY0 + m_x0];
		vertices[5] = (double)m_Data[z0p - 1][offsetY0 + m_x1];
		//              2 -> 6
		vertices[2] = (double)m_Data[z0p][offsetY1 + m_x0];
		vertices[6] = (double)m_Data[z0p][offsetY1 + m_x1]  ;
		//              3 -> 7
		vertices[3] = (double)m_Data[z0p - 1][offsetY1 + m_x0];
		vertices[7] = (double)m_Data[z0p - 1][offsetY1 + m_x1];

		pin  = interpolateDensity(thread, T0.x,T0.y, T0.z, minB, maxB, vertices);
		pout = interpolateDensity(thread, T1.x,T1.y,T1.z, minB, maxB, vertices);

		dX = T0.x - p.x;
		dY = T0.y - p.y;
		dZ = T0.z - p.z;
		t0 = Math.sqrt(dX*dX+dY*dY+dZ*dZ);

		dX = T1.x - p.x;
		dY = T1.y - p.y;
		dZ = T1.z - p.z;
		t1 = Math.sqrt(dX*dX+dY*dY+dZ*dZ);

		if ((pin - threshold <= 0) && (pout - threshold <= 0) || (pin - threshold > 0) && (pout - threshold > 0))
		{
			return(t0+(t1-t0)*((threshold - pin)/(pout - pin)));

		}
		else 			
		{ 
			// bisection between the entry and exit points
			for (int i = 0; i < 2; i++)
			{
				t = t0+(t1-t0)*((threshold - pin)/(pout - pin));

				dX = p.x + t*d.x;
				dY = p.y + t*d.y;
				dZ = p.z + t*d.z;

				pt = interpolateDensity(thread, dX,dY,dZ,minB, maxB, vertices);

				if ((pt - threshold <= 0) && (pin - threshold <= 0) || (pt - threshold > 0) && (pin - threshold > 0))
				{
					t0 = t;
					pin = pt;
				} 
				else 
				{
					t1 = t;
					pout = pt;
				}
			}
			return(t0+(t1-t0)*((threshold - pin)/(pout - pin)));
		}
	}

	/**
	 * Intersects a ray with a triangle.
	 * @param orig ray origin
	 * @param dir ray direction
	 * @param vert0 first triangle vertex
	 * @param vert1 second triangle vertex
	 * @param vert2 third triangle vertex
	 * @param t receives the distance along the ray in t[0]
	 * @return true if the ray hits the triangle
	 */
	private boolean rayTriangleIntersect(Vector3d orig, Vector3d dir, Vector3d vert0,
			Vector3d vert1, Vector3d vert2, double[] t)
	{
		double epsilon = 0.000001d;

		Vector3d edge1 = new Vector3d();
		Vector3d edge2 = new Vector3d();
		Vector3d tvec = new Vector3d();
		Vector3d pvec = new Vector3d();
		Vector3d qvec = new Vector3d();

		/* find vectors for two edges sharing vert0 */
		edge1.sub(vert1, vert0);
		edge2.sub(vert2, vert0);

		/* begin calculating determinant - also used to calculate U parameter */
		pvec.cross(dir, edge2);

		/* if determinant is near zero, ray lies in plane of triangle */
		double det = edge1.dot(pvec);

		if (det > -epsilon && det < epsilon)
		{
			return false;
		}

		double inv_det = 1.0d / det;

		/* calculate distance from vert0 to ray origin */
		tvec.sub(orig, vert0);

		/* calculate U parameter and test bound */
		double u = tvec.dot(pvec) * inv_det;

		if (u < 0.0d || u > 1.0d)
		{
			return false;
		}

		/* prepare to test V parameter */
		qvec.cross(tvec,edge1);

		/* calculate V parameter and test bound */
		double v = dir.dot(qvec) * inv_det;

		if (v < 0.0d || u + v > 1.0d)
		{
			return false;
		}

		/* calculate t */
		t[0] = edge2.dot(qvec) * inv_det;

		return true;
	}

	/**
	 * sets the desired pan to be used for rotating the volume along the Y axis
	 * @param panInRads the desired panning angle in radians
	 */
	public void setPan(double panInRads)
	{
		m_Pan = panInRads;
	}
	
	/**
	 * gets the current pan value in radians for rotating the volume along the Y axis
	 * @return panInRads the current panning angle in radians
	 */
	public double getPan()
	{
		return m_Pan;
	}
	
	/**
	 * sets the desired tilt vector in radians
	 * @param tiltInRads the desired tilt angle to the xz-plane in radians 
	 */
	public void setTilt(double tiltInRads)
	{
		m_Tilt = tiltInRads;
	}
	
	/**
	 * gets the current tilt vector in radians
 	 * @return the current tilt angle to the xz-plane in radians 
	 */
	public double getTilt()
	{
		return m_Tilt;
	}
	
	/**
	 * sets the desired cutter plane distance 
	 * @param distance the desired cutter plane distance 
	 */
	public void setCutterPlaneDist(double distance)
	{
		m_Cutter = distance;
	}

	/**
	 * gets the current cutter plane distance 
 	 * @return the current cutter plane distance 
	 */
	public double getCutterPlaneDist()
	{
		return m_Cutter;
	}

	/**
	 * sets the desired center of interest (center of rotation)
	 * @param COI the desired center of interest in Cartesian World Coordinates relative to a cube with edgelengths 1.0
	 */
	public void setCOI(Vector3d COI)
	{
		// do nothing if the center of interest has not been initialized yet
		if (m_COI == null)
		{
			return;
		}
		
		// negate and scale from relative to absolute Cartesian World Coordinates 
		m_COI.x = -COI.x * m_MaxRealSize;
		m_COI.y = -COI.y * m_MaxRealSize;
		m_COI.z = -COI.z * m_MaxRealSize;
	}

	public Vector3d getCOI()
	{
		// return relative Cartesian Coordinates (edgelength 1.0)
		return new Vector3d(-m_COI.x / m_MaxRealSize, -m_COI.y / m_MaxRealSize, -m_COI.z / m_MaxRealSize);
	}

	public void setZoom(double zoom)
	{
		m_ImgPlaneWidth = zoom * m_MaxRealSize * 1.75;
		m_ImgPlaneHeight = zoom * m_MaxRealSize * 1.75;
	}

	public double getZoom()
	{
		return m_ImgPlaneWidth/( m_MaxRealSize * 1.75);
	}

	static int allframes = 0;
	static int curframe = 0;
	static float framespersec = 0.0F;



    /** frame counters and frame rate shown by the benchmark window */

    /**
     * Benchmark: renders a synthetic sphere volume while rotating the view and prints frame and trace timings.
     */
    public static void main(String[] args) {
        int xs = 256;
        int ys = 256;
        int zs = 256;
        short[][] testdata = new short[zs][];
        for (int i = 0; i < zs; i++) {
            testdata[i] = new short[ys * xs];
        }
        RayTracingPanel panel = new RayTracingPanel(null, null, null);
        Point2D[] points = new Point2D[4];
        Color[] colors = new Color[4];
        points[0] = new Point2D.Double(0.0, 10.0);
        points[1] = new Point2D.Double(0.2, 10.0);
        points[2] = new Point2D.Double(0.5, 10.0);
        points[3] = new Point2D.Double(0.8, 10.0);
        colors[0] = new Color(23, 10, 0);
        colors[1] = new Color(107, 89, 56);
        colors[2] = new Color(191, 179, 138);
        colors[3] = new Color(255, 250, 250);
        panel.m_Threshold = 2048;
        panel.setSize(512, 512);
        System.out.println("Generating random data");
        Random r = new Random(666L);
        for (int i = 0; i < testdata.length; i++) {
            for (int j = 0; j < testdata[i].length; j++) {
                testdata[i][j] = 0;
            }
        }
        // a sphere: left half solid, right half random noise
        double hx = xs / 2.0;
        double hy = ys / 2.0;
        double hz = zs / 2.0;
        for (int z = 0; z < zs; z++) {
            for (int y = 0; y < ys; y++) {
                for (int x = 0; x < xs; x++) {
                    double dist = Math.sqrt((hx - x) * (hx - x) + (hy - y) * (hy - y) + (hz - z) * (hz - z));
                    if (dist < hx) {
                        if (x < hx) {
                            testdata[z][y * xs + x] = 4000;
                        } else {
                            testdata[z][y * xs + x] = (short) (int) (r.nextDouble() * 4095.0);
                        }
                    }
                }
            }
        }
        panel.init(testdata, xs, ys, zs, 0.16 * xs, 0.16 * ys, 0.16 * zs, points, colors);
        BufferedImage b = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = b.createGraphics();
        int loops = 10;
        int frames = 36;
        allframes = loops * frames;
        long cumul = 0L;
        long cpucumul = 0L;
        int paints = 0;
        panel.m_FastRendering = false;
        panel.m_NeedToTrace = true;
        m_RendQual = 2;
        panel.m_RendMode = 2;
        m_VoxelTraceCount = 1;
        panel.m_OpenGLRendering = false;
        panel.m_UseJ3DRendering = false;
        panel.paint(g2);
        JFrame frame = null;
        frame = new JFrame() {
            @Override
            public void paint(Graphics g) {
                g.drawImage(b, 0, 0, null);
                g.setColor(Color.WHITE);
                g.setFont(new Font("SansSerif", Font.BOLD, 12));
                g.drawString(RayTracingPanel.curframe + "/" + RayTracingPanel.allframes, 10, 20);
                g.drawString("FPS:" + RayTracingPanel.framespersec, 400, 20);
            }
        };
        frame.setSize(new Dimension(512, 512));
        JFrame frame1 = frame;
        JFrame.setDefaultLookAndFeelDecorated(false);
        frame.setUndecorated(true);
        frame.setVisible(true);
        long mindif = -1L;
        long maxdif = -1L;
        long mintra = -1L;
        long maxtra = -1L;
        for (int j = 0; j < loops; j++) {
            for (int i = 0; i < frames; i++) {
                panel.m_FastRendering = false;
                panel.m_NeedToTrace = true;
                m_RendQual = 2;
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        panel.paint(g2);
                    }
                });
                long time = System.nanoTime();
                t.start();
                try {
                    t.join();
                } catch (InterruptedException ex) {}
                long stop = System.nanoTime();
                long sdif = stop - time;
                if (mindif < 0L) {
                    mindif = sdif;
                }
                if (sdif < mindif) {
                    mindif = sdif;
                }
                if (maxdif < 0L) {
                    maxdif = sdif;
                }
                if (sdif > maxdif) {
                    maxdif = sdif;
                }
                cumul += sdif;
                paints++;
                curframe++;
                if (frame != null) {
                    frame.repaint();
                }
                // rotate one degree per frame and zoom in and out
                panel.m_Pan += 0.017453292519943295;
                if (curframe % 360 < 180) {
                    panel.m_ImgPlaneWidth -= 0.1;
                    panel.m_ImgPlaneHeight -= 0.1;
                } else {
                    panel.m_ImgPlaneWidth += 0.1;
                    panel.m_ImgPlaneHeight += 0.1;
                }
            }
            long lastcumul = cpucumul;
            cpucumul = 0L;
            for (int i = 0; i < panel.workers.length; i++) {
                cpucumul = (long) (cpucumul + panel.workers[i].getUsedCPUTime() / 1E06);
            }
            if (lastcumul > 0L) {
                long dif = (cpucumul - lastcumul) / frames;
                if (mintra < 0L) {
                    mintra = dif;
                }
                if (dif < mintra) {
                    mintra = dif;
                }
                if (maxtra < 0L) {
                    maxtra = dif;
                }
                if (dif > maxtra) {
                    maxtra = dif;
                }
                framespersec = 1000.0F / dif;
            }
            // discard the warm-up loops from the statistics
            if (j == 2) {
                paints = 0;
                cumul = 0L;
                cpucumul = 0L;
                maxdif = -1L;
                for (int i = 0; i < panel.workers.length; i++) {
                    panel.workers[i].resetUsedCPUTime();
                }
            }
        }
        System.out.println("---");
        System.out.println("Fastest frame:" + mindif / 1000000L + "\tFPS:" + 1000.0F / (mindif / 1000000L));
        System.out.println("Average frame:" + (float) ((double) (cumul / 1000000L) / paints) + "\tFPS:"
                + (float) (1000.0 / ((double) (cumul / 1000000L) / paints)));
        System.out.println("Slowest frame:" + maxdif / 1000000L + "\tFPS:" + 1000.0F / (maxdif / 1000000L));
        System.out.println("---");
        System.out.println("Fastest trace:" + mintra + "\tFPS:" + 1000.0F / mintra);
        System.out.println("Average trace:" + (float) ((double) cpucumul / paints) + "\tFPS:"
                + (float) (1000.0 / ((double) cpucumul / paints)));
        System.out.println("Slowest trace:" + maxtra + "\tFPS:" + 1000.0F / maxtra);
        System.exit(0);
    }














    // Crop (ROI) Values, in the order setCrop takes them
    public int[] getCrop() {
        return new int[] { m_CropMinX, m_CropMaxX, m_CropMinY, m_CropMaxY, m_CropMinZ, m_CropMaxZ };
    }

    // Crop (ROI) Values
    public boolean setCrop(int CropMinX, int CropMaxX, int CropMinY,
            int CropMaxY, int CropMinZ, int CropMaxZ) {
        if ((CropMinX == -1) && (CropMaxX == -1) && (CropMinY == -1)
                && (CropMaxY == -1) && (CropMinZ == -1) && (CropMaxZ == -1)) {
            return false;
        }
        if (CropMinX < 0) {
            CropMinX = 0;
        }
        if (CropMinY < 0) {
            CropMinY = 0;
        }
        if (CropMinZ < 0) {
            CropMinZ = 0;
        }
        if (CropMaxX > m_VoxelSizeX) {
            CropMaxX = m_VoxelSizeX;
        }
        if (CropMaxY > m_VoxelSizeY) {
            CropMaxY = m_VoxelSizeY;
        }
        if (CropMaxZ > m_VoxelSizeZ) {
            CropMaxZ = m_VoxelSizeZ;
        }
        boolean cropchanged = false;
        if (m_CropMinX != CropMinX) {
            cropchanged = true;
        }
        if (m_CropMinY != CropMinY) {
            cropchanged = true;
        }
        if (m_CropMinZ != CropMinZ) {
            cropchanged = true;
        }
        if (m_CropMaxX != CropMaxX) {
            cropchanged = true;
        }
        if (m_CropMaxY != CropMaxY) {
            cropchanged = true;
        }
        if (m_CropMaxZ != CropMaxZ) {
            cropchanged = true;
        }

        m_CropMinX = CropMinX;
        m_CropMinY = CropMinY;
        m_CropMinZ = CropMinZ;
        m_CropMaxX = CropMaxX;
        m_CropMaxY = CropMaxY;
        m_CropMaxZ = CropMaxZ;

        if (cropchanged) {
            m_ThresholdMarked = true;
            int zstart = (m_CropMinZ > 0) ? (m_CropMinZ) : 0;
            int ystart = (m_CropMinY > 0) ? (m_CropMinY) : 0;
            int xstart = (m_CropMinX > 0) ? (m_CropMinX) : 0;
            int zsize = (m_CropMaxZ < m_VoxelSizeZ) ? (m_CropMaxZ) : m_VoxelSizeZ;
            int ysize = (m_CropMaxY < m_VoxelSizeY) ? (m_CropMaxY) : m_VoxelSizeY;
            int xsize = (m_CropMaxX < m_VoxelSizeX) ? (m_CropMaxX) : m_VoxelSizeX;

            int minx, maxx, miny, maxy, minz, maxz;
            // Only Crop Orientation
            minx = xstart;
            miny = ystart;
            minz = zstart;
            maxx = xsize;
            maxy = ysize;
            maxz = zsize;
            m_VoxelSizeXMin = (minx > 0) ? minx : 0;
            m_VoxelSizeXMax = (maxx < m_VoxelSizeX) ? (maxx) : m_VoxelSizeX - 1;
            m_VoxelSizeYMin = (miny > 0) ? miny : 0;
            m_VoxelSizeYMax = (maxy < m_VoxelSizeY) ? (maxy) : m_VoxelSizeY - 1;
            m_VoxelSizeZMin = (minz > 0) ? minz : 0;
            m_VoxelSizeZMax = (maxz < m_VoxelSizeZ) ? (maxz) : m_VoxelSizeZ - 1;
            m_VoxelSizeXMinS = m_VoxelSizeXMin / 2;
            m_VoxelSizeXMaxS = m_VoxelSizeXMax / 2;
            m_VoxelSizeYMinS = m_VoxelSizeYMin / 2;
            m_VoxelSizeYMaxS = m_VoxelSizeYMax / 2;
            m_VoxelSizeZMinS = m_VoxelSizeZMin / 2;
            m_VoxelSizeZMaxS = m_VoxelSizeZMax / 2;

            m_VoxelSizeXMinSS = m_VoxelSizeXMin / 4;
            m_VoxelSizeXMaxSS = m_VoxelSizeXMax / 4;
            m_VoxelSizeYMinSS = m_VoxelSizeYMin / 4;
            m_VoxelSizeYMaxSS = m_VoxelSizeYMax / 4;
            m_VoxelSizeZMinSS = m_VoxelSizeZMin / 4;
            m_VoxelSizeZMaxSS = m_VoxelSizeZMax / 4;

            m_ZLimitMin = Math.max((m_VoxelSizeZMin - m_CenterZ) * m_VoxelSize,
                -m_ZLimit);
            m_ZLimitMax = Math.min((m_VoxelSizeZMax - m_CenterZ) * m_VoxelSize,
                m_ZLimit);
            m_XLimitMin = Math.max((m_VoxelSizeXMin - m_CenterX) * m_VoxelSize,
                -m_XLimit);
            m_XLimitMax = Math.min((m_VoxelSizeXMax - m_CenterX) * m_VoxelSize,
                m_XLimit);
            m_YLimitMin = Math.max((m_VoxelSizeYMin - m_CenterY) * m_VoxelSize,
                -m_YLimit);
            m_YLimitMax = Math.min((m_VoxelSizeYMax - m_CenterY) * m_VoxelSize,
                m_YLimit);

            for (int i = 0; i < m_CPUcount; i++) {
                m_MinB[i][0] = m_XLimitMin;
                m_MaxB[i][0] = m_XLimitMax;
                m_MinB[i][1] = m_YLimitMin;
                m_MaxB[i][1] = m_YLimitMax;
                m_MinB[i][2] = m_ZLimitMin;
                m_MaxB[i][2] = m_ZLimitMax;
            }

            m_COI.x = (m_XLimitMin + m_XLimitMax) / 2;
            m_COI.y = (m_YLimitMin + m_YLimitMax) / 2;
            m_COI.z = (m_ZLimitMin + m_ZLimitMax) / 2;

            m_VoxelSizeXMaxd = m_VoxelSizeXMax;
            m_VoxelSizeXMind = m_VoxelSizeXMin;
            m_VoxelSizeYMaxd = m_VoxelSizeYMax;
            m_VoxelSizeYMind = m_VoxelSizeYMin;
            m_VoxelSizeZMaxd = m_VoxelSizeZMax;
            m_VoxelSizeZMind = m_VoxelSizeZMin;

            return true;
        }
        return false;
    }

    private void initPositions() {
        if (m_COI == null) {
            m_COI = new Vector4d();
        }
        if (m_EYE == null) {
            m_EYE = new Vector4d();
        }
        if (m_EYEinit == null) {
            m_EYEinit = new Vector4d();
        }
        if (m_ImagePlane == null) {
            m_ImagePlane = new Matrix4d();
        }

        m_ImagePlane.setIdentity();
        m_COI.set(0, 0, 0, 1);

        m_MaxRealSize = Math.max(m_RealSizeX, Math.max(m_RealSizeY, m_RealSizeZ));
        m_ImgPlaneWidth = 1.15 * m_MaxRealSize;
        m_ImgPlaneHeight = m_ImgPlaneWidth;

        showPerspective(m_CubeRenderer != null ? m_CubeRenderer.perspectiveAttr.getValue() : false, true);
    }

    public void showPerspective(boolean show) {
        showPerspective(show, false);
    }

    public void showPerspective(boolean show, boolean init) {
        if (show) {
            m_EYEinit.set(600, 0, 0, 1);
            m_ImagePlane.setColumn(3, 300, 0, 0, 1);
            if (init || m_ParallelProjection) {
                m_ImgPlaneWidth /= 2;
                m_ImgPlaneHeight /= 2;
            }
        } else {
            m_EYEinit.set(600, 0, 0, 1);
            m_ImagePlane.setColumn(3, 300, 0, 0, 1);
            if (!m_ParallelProjection) {
                m_ImgPlaneWidth *= 2;
                m_ImgPlaneHeight *= 2;
            }
        }

        m_Cutter = m_VolumeRay_2 - m_EYEinit.x;
        if (m_UseJ3DRendering && m_J3DPanel != null) {
            m_J3DPanel.setProjection(!show);
            if (m_Cutter >= -1) {  //Eye inside volume
                m_J3DPanel.setFrontClipDistance(1);
            } else {
                m_J3DPanel.setFrontClipDistance(-m_Cutter - 0.1);
            }
        }

        m_ParallelProjection = !show;
    }

    public void setShowVBox(boolean show) {
        if (m_J3DPanel != null) {
            m_J3DPanel.setShowVBox(show);
        }
    }

    public void setLightMode(boolean rotate) {
        m_LightPan = m_CurPan + Math.PI;
        m_LightTilt = m_CurTilt;
        m_LightMode = rotate ? 2 : 0;
        m_NeedToTrace = !rotate;
    }

    private boolean isNotANumber(double n) {
        if (Double.isNaN(n)) {
            return true;
        } else if (Double.isInfinite(n)) {
            return true;
        }
        return false;
    }

  private void imageInterpol(int doffset, int soffset1, int soffset2) {
    int off1 = soffset1 * 3;
    int off2 = soffset2 * 3;
    int off3 = doffset * 3;
    m_HitBuffer[off3 + 2] = (m_HitBuffer[off1 + 2] + m_HitBuffer[off2 + 2]) / 2;
    m_HitBuffer[off3 + 1] = (m_HitBuffer[off1 + 1] + m_HitBuffer[off2 + 1]) / 2;
    m_HitBuffer[off3 + 0] = (m_HitBuffer[off1 + 0] + m_HitBuffer[off2 + 0]) / 2;

    m_NormalBuf[doffset].x = (m_NormalBuf[soffset1].x + m_NormalBuf[soffset2].x) / 2;
    m_NormalBuf[doffset].y = (m_NormalBuf[soffset1].y + m_NormalBuf[soffset2].y) / 2;
    m_NormalBuf[doffset].z = (m_NormalBuf[soffset1].z + m_NormalBuf[soffset2].z) / 2;
    m_NormalBuf[doffset].normalize();

    m_DepthBuffer[doffset] = m_VolumeRay_2
      - (m_COItoWorld.m00 * (m_HitBuffer[off3 + 2] - m_XLimit)
        + m_COItoWorld.m01 * (m_HitBuffer[off3 + 0] - m_YLimit)
        + m_COItoWorld.m02 * (m_HitBuffer[off3 + 1] - m_ZLimit)
      );
    short gray = (short) ((m_GrayBuffer[soffset1] + m_GrayBuffer[soffset2]) / 2);
    if (gray < 0)
      gray = 0;
    m_GrayBuffer[doffset] = gray;
    if(gray < m_LUT.length)
      gray = m_LUT[gray & 0xffff];
    else
      gray = m_LUT[m_LUT.length-1];
    image[doffset] = m_PseudoLUT[(gray >> 4) & 0xff];
    m_AlphaImg[doffset] = false;
  }

  private LineArray getVOIShapeGeometry() {
    Point3d plaPts[] = new Point3d[24];
    plaPts[0] = new Point3d(m_RealSizeX, 0, m_RealSizeZ);
    plaPts[1] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);
    plaPts[2] = new Point3d(m_RealSizeX, m_RealSizeY, 0);
    plaPts[3] = new Point3d(m_RealSizeX, 0, 0);
    plaPts[4] = new Point3d(0, 0, m_RealSizeZ);
    plaPts[5] = new Point3d(0, m_RealSizeY, m_RealSizeZ);
    plaPts[6] = new Point3d(0, m_RealSizeY, 0);
    plaPts[7] = new Point3d(0, 0, 0);

    plaPts[8] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);
    plaPts[9] = new Point3d(0, m_RealSizeY, m_RealSizeZ);
    plaPts[10] = new Point3d(m_RealSizeX, m_RealSizeY, 0);
    plaPts[11] = new Point3d(0, m_RealSizeY, 0);
    plaPts[12] = new Point3d(m_RealSizeX, 0, m_RealSizeZ);
    plaPts[13] = new Point3d(0, 0, m_RealSizeZ);
    plaPts[14] = new Point3d(m_RealSizeX, 0, 0);
    plaPts[15] = new Point3d(0, 0, 0);

    plaPts[16] = new Point3d(m_RealSizeX, m_RealSizeY, 0);
    plaPts[17] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);
    plaPts[18] = new Point3d(m_RealSizeX, 0, 0);
    plaPts[19] = new Point3d(m_RealSizeX, 0, m_RealSizeZ);
    plaPts[20] = new Point3d(0, m_RealSizeY, 0);
    plaPts[21] = new Point3d(0, m_RealSizeY, m_RealSizeZ);
    plaPts[22] = new Point3d(0, 0, 0);
    plaPts[23] = new Point3d(0, 0, m_RealSizeZ);

    LineArray pla = new LineArray(24, LineArray.COORDINATES);
    pla.setCoordinates(0, plaPts);
    return pla;
  }

  private void refreshJava3DBuffers() {
    if (!m_UseJ3DRendering || !m_OpenGLRendering)
      return;
    int size = (m_BufImgWidth - 1) * (m_BufImgHeight - 1) * 6;
    int triangleCount = (m_BufImgWidth - 1) * (m_BufImgHeight - 1) * 2;
    int trueSize = m_BufImgWidth * m_BufImgHeight;
    if (m_TriangleArray == null || m_TriangleArray.getVertexCount() != trueSize) {
      // by-reference coordinates and normals with by-reference coordinate indices
      m_TriangleArray = new IndexedTriangleArray(trueSize, 8835, size);
      m_TriangleArray.setCapability(19);
    }// if

    //
    // Setup the coordinate indices
    //
    if (m_TriangleIndices == null || m_TriangleIndices.length != size) {
      m_TriangleIndices = new int[size];
    }

    m_TriangleArray.setCoordRefDouble(m_HitBuffer);
    m_TriangleArray.setCoordIndicesRef(m_TriangleIndices);

    //Allocate the normal array
    if (m_Normals == null || m_Normals.length != trueSize * 3) {
      m_Normals = new float[trueSize * 3];
    }//if

    m_TriangleArray.setNormalRefFloat(m_Normals);

    m_QuadMask = new QuadMask(m_TriangleArray);

    if (m_J3DPanel != null) {

      Shape3D shape = m_J3DPanel.getMaskShape();
      shape.removeAllGeometries();
      shape.addGeometry(m_TriangleArray);

    }//if

  }//refreshJava3DBuffers

    private String m_InstanceId = "";
    public boolean m_IsCephDialog = false;
    // Set by the ceph dialog to ask for the rulers to be redrawn after a full-quality render.
    public boolean m_NeedToUpdateRulers = false;
    // Rendering brightness, contrast and gamma as set on the renderer panel.
    public int m_RendBrightness;
    public int m_RendContrast;
    public double m_RendGamma = 1.0;

    /**
     * Constructor used by the renderer panels; the renderer panel hosts this tracer.
     */

    public J3DPanelRT get3DPanel() {
        return m_J3DPanel;
    }

    public void setInstanceId(String id) {
        m_InstanceId = id;
    }

    public void setIsCephDialog(boolean isCephDialog) {
        m_IsCephDialog = isCephDialog;
    }

    public void setRoll(double rollInRads) {
        m_CameraRoll = rollInRads;
    }

    public void setShowProfile(boolean show) {
        if (m_J3DPanel != null) {
            m_J3DPanel.setShowProfile(show);
        }
        m_NeedToUpdateJava3D = true;
    }

    /** Smoothing of the surface normals: on averages the normals of the neighbouring pixels. */
    public void setSmoothing(boolean on) {
        m_Smoothing = on ? 1 : 0;
        m_NeedToDrawSurface = true;
    }

    public void setThreshold2(int threshold) {
        waitThreadsToFinish();
        m_Threshold2 = threshold;
        m_NeedToTrace = true;
    }

    public void setUpdateJava3D(boolean update) {
        m_UseJ3DRendering = update;
    }

    public void updateJava3D() {
        m_NeedToUpdateJava3D = true;
        repaint();
    }

    public void setUpdateRulers(boolean update) {
        m_NeedToUpdateRulers = update;
    }

    public void updatePseudoLUT(Point2D[] points, Color[] colors) {
        m_Points = points;
        m_Colors = colors;
        Lut.calculatePseudoLUT(m_PseudoLUT, m_Points, m_Colors);
        m_NeedToDrawSurface = true;
        repaint();
    }
}
