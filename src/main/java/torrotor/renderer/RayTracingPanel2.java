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

/**
 * Panel that renders volume data by ray tracing.
 */
public class RayTracingPanel2 extends JPanel
{
    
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
    public static int m_VoxelTraceCount = 6;
    public static final double SURFACE_SCAN_SPACE_DIAGNOAL_DIV2 = 175.0;

    public static int m_RendQual = 1;
    public static int m_Divisor = 2;


    private Timer m_Timer;


    // initial data
    protected short[][] m_Data;
    short[][] m_InterpData;
    short[][] m_InterpData2;

    int[] m_SmallData;
    int[] m_SmallData2;
    int[] m_SSmallData;
    int[] m_SSmallData2;
    int m_DataLength;


    // matrixes needed to draw 3D image
    private Vector4d m_EYEinit;
    private Vector4d m_EYE;
    private Vector4d m_COI;
    private Matrix4d m_ImagePlane;
    private static final double m_DEFAULT_IMG_PLANE_SIZE = 110.0;
    private double m_ImgPlaneWidth = m_DEFAULT_IMG_PLANE_SIZE;
    private double m_ImgPlaneHeight = m_DEFAULT_IMG_PLANE_SIZE;


    public int m_Threshold = 1250;
    protected int m_Threshold2 = 600;
    protected int m_ThresholdColor = 0xffaaaa;
    protected double m_ThresholdTransparency = 0.5;
    protected boolean m_ThresholdFaint = false;


    private int m_VoxelSizeX;
    private int m_VoxelSizeY;
    private int m_VoxelSizeZ;
    private int m_VoxelSizeXm1;
    private int m_VoxelSizeYm1;
    private int m_VoxelSizeZm1;
    private int m_VoxelSizeXS;
    private int m_VoxelSizeYS;
    private int m_VoxelSizeZS;
    private int m_VoxelSizeXSS;
    private int m_VoxelSizeYSS;
    private int m_VoxelSizeZSS;
    private int m_VoxelSizeXMin;
    private int m_VoxelSizeYMin;
    private int m_VoxelSizeZMin;
    private int m_VoxelSizeXMax;
    private int m_VoxelSizeYMax;
    private int m_VoxelSizeZMax;

    private int m_VoxelSizeXMinS;
    private int m_VoxelSizeYMinS;
    private int m_VoxelSizeZMinS;
    private int m_VoxelSizeXMaxS;
    private int m_VoxelSizeYMaxS;
    private int m_VoxelSizeZMaxS;

    private int m_VoxelSizeXMinSS;
    private int m_VoxelSizeYMinSS;
    private int m_VoxelSizeZMinSS;
    private int m_VoxelSizeXMaxSS;
    private int m_VoxelSizeYMaxSS;
    private int m_VoxelSizeZMaxSS;

    private int m_VoxelSizeZSm1; 
    private int m_VoxelSizeZSSm1;

    private double m_VoxelSizeXMind;
    private double m_VoxelSizeYMind;
    private double m_VoxelSizeZMind;
    private double m_VoxelSizeXMaxd;
    private double m_VoxelSizeYMaxd;
    private double m_VoxelSizeZMaxd;
    private double m_Cutter = 0.0;

    public boolean m_NeedToDrawSurface = true;
    public boolean m_NeedToTrace = true;
    boolean m_NeedToUpdateGeometry = true;
    boolean m_NeedToUpdateJava3D = true;
    public boolean m_DoPreview = true;

    int m_Smoothing = 0;

    public int m_RendMode = 2;
    int m_LightMode = 0;

    Vector3f m_Light = new Vector3f(-1.0f, 0.0f, 0.0f);

    Vector3d m_LightH = new Vector3d(-1.0, 0.1, 0.2);


    public double m_TraceStepX;
    public double m_TraceStepY;
    public double m_TraceStepZ;
    public static double m_TraceStepLen;
    double m_TraceStepLenInVoxels;

    private double m_RealSizeX;
    private double m_RealSizeY;
    private double m_RealSizeZ;
    private double m_MaxRealSize;

    protected BufferedImage m_BufSTL;
    protected BufferedImage m_BufImg;
    protected BufferedImage m_BufImg2;
    protected BufferedImage m_BufImgLight;
    protected BufferedImage m_BufImgDbl;


    protected BufferedImage m_LastBufSTL;
    protected BufferedImage m_LastBufImg;
    protected BufferedImage m_LastBufImg2;
    protected BufferedImage m_LastBufImgLight;
    protected BufferedImage m_LastBufImgDbl;


    protected boolean[] m_AlphaImg;
    protected boolean[] m_CutImg;
    protected boolean[] m_LastAlphaImg;
    protected boolean[] m_LastCutImg;


    private int m_BufImgWidth;
    private int m_BufImgHeight;

    public int[] image;
    public int[] image2;
    public int[] imageLight;
    
    protected volatile double[] m_HitBuffer;
    protected volatile double[] m_HitBuffer2;
    protected volatile double[] m_HitBufferAvg;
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

    private boolean m_ThresholdMarked = false;
    
    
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
    public RayTracingPanel2(Img3DModule img3DModule, ImageController controller, CubeRenderer cubeRenderer)
    {   m_Controller = controller;
        m_CubeRenderer = cubeRenderer;
        if (m_CubeRenderer != null) {
            m_J3DPanel = new J3DPanelRT(m_CubeRenderer, null);
        }
        
        this.setBackground(Color.BLACK);

        if (m_J3DPanel != null) {
            // The Java3D renderer property is checked: when Direct3D is selected, OpenGL rendering
            // and the draw mask are turned off, and any other value or no value keeps them on.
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
        // Tooltips are placed at the panel's bottom-left corner instead of at the cursor.
        return new Point(0, getHeight());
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
        // Cleared while the new volume is set up and set back to true only at the very end. An
        // early return from a markThreshold failure leaves it false.
        m_InitDone = false;
        m_VolumeCount++;
        m_ThresholdMarked = false;

        // m_Px, m_Py and m_Pz hold four points each and are refilled with new vectors on every
        // init.
        for(int i=0; i<4; i++){
            m_Px[i] = new Vector3d();
            m_Py[i] = new Vector3d();
            m_Pz[i] = new Vector3d();
        }
        // The per-thread arrays are sized from this count. initThreadVariables allocates them only
        // once, so a later change in the processor count is not reflected in them.
        m_CPUcount = Runtime.getRuntime().availableProcessors();
        initThreadVariables();
        m_Data = data;
        m_VoxelSizeX = voxelSizeX;
        m_VoxelSizeY = voxelSizeY;
        m_VoxelSizeZ = voxelSizeZ;


        m_RealSizeX = realSizeX;
        m_RealSizeY = realSizeY;
        m_RealSizeZ = realSizeZ;
        // Radius of the sphere around the volume, using only realSizeX, so the volume is treated
        // as a cube. Example: realSizeX 100 gives sqrt(3*100*100)/2 = 86.6.
        double diac = Math.sqrt(3.0*m_RealSizeX*m_RealSizeX)/2.0;
        // Both cut limits are shifted by -600; with diac 86.6 this gives m_MinCut -513.4 and
        // m_MaxCut -686.6, so m_MinCut is the larger of the two.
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

        // Sizes of the reduced grid, one cell per 3 voxels along each axis. The +1 covers sizes
        // not divisible by 3: a size of 100 gives 34 cells, and voxel 99 falls in cell 33.
        m_VoxelSizeZS = m_VoxelSizeZ/3+1;
        m_VoxelSizeYS = m_VoxelSizeY/3+1;
        m_VoxelSizeXS = m_VoxelSizeX/3+1;
        
        // The second reduced grid divides by 1, so it always has the same size as the first
        // reduced grid.
        m_VoxelSizeZSS = m_VoxelSizeZS/1;
        m_VoxelSizeYSS = m_VoxelSizeYS/1;
        m_VoxelSizeXSS = m_VoxelSizeXS/1;

        // This uses m_VoxelSizeZ/3 - 1, while the next line gives m_VoxelSizeZS - 1, which is one
        // more. For Z = 100 the two are 32 and 33.
        m_VoxelSizeZSm1 = m_VoxelSizeZ/3 - 1;
        m_VoxelSizeZSSm1 = m_VoxelSizeZS/1 - 1;

        // Sized from the reduced dimensions; it is recreated on every init because the volume size
        // may change.
        m_SSmallData = new int[m_VoxelSizeXSS*m_VoxelSizeYSS*m_VoxelSizeZSS];

        // Half of the cube's space diagonal in real units. maxDistance is the full diagonal, the
        // longest path a ray can take through the volume.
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

        // Voxels per real unit along each axis. m_VoxelSize below is the inverse along X only.
        // Example: 400 voxels over 80 units gives a scale of 5.0 and a voxel size of 0.2.
        m_ScaleX = m_VoxelSizeX/m_RealSizeX;
        m_ScaleY = m_VoxelSizeY/m_RealSizeY;
        m_ScaleZ = m_VoxelSizeZ/m_RealSizeZ;

        m_VoxelSize = m_RealSizeX/m_VoxelSizeX;
        // Index of the last slice start: with data.length slices of m_Sizexy each, subtracting one
        // slice keeps a lookup of index plus one slice inside the array.
        m_DataLength = data.length-m_Sizexy;

        // The gray and light LUTs are built only for the first volume, so window and level
        // settings changed later are kept across later init calls. The default window 2032 at
        // level 2032 maps 1016..3048 onto the 4096-entry table.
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
        
        
        // On failure the method returns before positions, the timer, listeners and focus are set
        // up, and m_InitDone stays false.
        try {
            markThreshold();
        } catch (Exception e) {
            System.out.println("RayTracingPanel:init:exception during markThreshold(), exitting...");
            e.printStackTrace(System.out);
            return;
        }

        initPositions();

        m_NeedToUpdateVOIShape = true;

        // Created only once. The timer stops itself on the first tick, so it acts as a one-second
        // delay after interaction before a full quality trace.
        if (m_Timer == null) {
            m_Timer = new Timer(1000, new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Stop first so the timer fires only once. Rendering threads are waited for
                    // before the fast-rendering flag is cleared, so a frame already in progress is
                    // not mixed with the full-quality settings.
                    m_Timer.stop();
                    waitThreadsToFinish();
                    m_FastRendering = false;
                    m_NeedToTrace = true;
                    m_Wheeled = false;
                    // A marked threshold of zero means marking was deferred during interaction. It
                    // is redone here with the current threshold.
                    if (m_MarkedThreshold == 0) {
                        m_MarkedThreshold = m_Threshold;
                        markThreshold();
                    }
                    repaint();
                }
            });
        }
        
        // Listeners are added only once. Without this check, every call to init would add another
        // set and each mouse or key event would be handled several times.
        if (m_PanelMouseListener == null) {
            m_PanelMouseListener = new PanelMouseListener();
            addMouseListener(m_PanelMouseListener);
            addMouseMotionListener(m_PanelMouseListener);
            addMouseWheelListener(m_PanelMouseListener);
            m_PanelKeyListener = new PanelKeyListener();
            addKeyListener(m_PanelKeyListener);
        }
        
        // Needed so the panel can receive key events for the key listener.
        setFocusable(true);
        m_NeedToTrace = true;
        m_InitDone = true;
        repaint();
    }
    
    
    /**
     * Method to clear buffers
     */
    public void clearBuffers(){
        
        // Drops the references to the volume and the render buffers so their memory can be
        // reclaimed. Arrays not listed here, such as the LUTs, the thread arrays and m_InterpData,
        // are kept.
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
                // Threads start out marked as done, so waiting before the first render does not
                // block.
                m_RenderingDone[i] = true;
                m_Orig[i] = new Vector3d();
                m_Tmp[i] = new Vector3d();
                m_T0[i] = new Vector3d();
                m_T0s[i] = new Vector3d();
                m_T1s[i] = new Vector3d();
                m_RayNeg[i] = new Vector3d();
            }

            m_StartRendering = new boolean[m_CPUcount];
        }
    }
}
