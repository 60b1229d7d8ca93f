package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import com.planmeca.jicp.JICP;
import java.awt.Component;
import java.awt.Cursor;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.LinkedList;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Locale;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.vecmath.Vector3d;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;
import sellemex.types.CImage;

@SuppressWarnings("serial")
public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter {


    /**
     * NONE means neither fitting group is chosen; A and B name the two surfaces that are fitted
     * against each other.
     */
    public static enum FITGroup {
        NONE,
        A,
        B,
    }

    /**
     * The calibration model file names below are relative names inside this folder.
     */
    private final String CALIBRATION_MODEL_FOLDER = "tools/proface/";

    private final String CALIBRATION_MODEL_FILE_PROFACE_STL = "phantom_proface.stl";
    private final String CALIBRATION_MODEL_FILE_PROFACE_XYZ = "phantom_proface.xyz";

    private final String CALIBRATION_MODEL_FILE_CBVT_STL = "phantom_cbvt.stl";
    private final String CALIBRATION_MODEL_FILE_CBVT_XYZ = "phantom_cbvt.xyz";

    private final String CALIBRATION_MODEL_FILE_PROFACE_PRO = "phantom_proface.pro";
    private final String CALIBRATION_MODEL_FILE_CBVT_PRO = "phantom_cbvt.pro";
    
    SurfaceScanActionController m_Controller;
    
    private JPanel m_ControlPanel;
    
    protected JPanel m_BufferPanelLeft;
    protected JPanel m_BufferPanelRight;
    protected JSplitPane m_CenterPanel;
    protected JPanel m_UpperPanel;
    protected JSplitPane m_LowerPanel;
    protected JPanel m_LowerLeftPanel;
    protected JPanel m_LowerRightPanel;

    protected JPanel m_RendControlsPanel;
    protected JPanel m_RendLabelPanel;
    
    protected PanelFiFo m_PanelFiFo;
    
    protected AbstractRenderingPanel m_RendererPanel;    

    
    protected FittingSettingsDlg m_FittingSettingsDlg;
    protected FittingDialog m_FittingDialog = null;
    protected PropertyChangeListener m_LowerPanelListener;
    protected ProFaceImageControl m_ProfaceImageControl = null;
    /**
     * Image adjustments start at zero, and m_ImageChanged stays false until one of them is
     * changed.
     */
    private int m_Contrast = 0;
    private int m_Brightness = 0;
    private int m_Sharpen = 0;
    private boolean m_ImageChanged = false;
    
    private boolean m_DoSnap;
    
    protected JPanel m_GeneralControlsPanel;
    protected JPanel m_GeneralControlsLabelPanel;

    protected JPanel m_AdjustPanel;
    protected JPanel m_AdjustLabelPanel;

    protected JPanel m_ROIControlsPanel;
    protected JPanel m_ROIControlsLabelPanel;
    protected JPanel m_TrimControlsPanel;
    protected JPanel m_TrimControlsLabelPanel;
    protected JPanel m_RendModeControlsPanel;
    protected JPanel m_RendModeControlsLabelPanel;
    protected JPanel m_MeasurementControlsPanel;
    protected JPanel m_MeasurementControlsLabelPanel;
    protected JPanel m_FittingControlsPanel;
    protected JPanel m_FittingControlsLabelPanel;

    /**
     * Starts in view mode so there is always a previous GUI mode to return to, even before the
     * user changes mode.
     */
    protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;
    
    protected JToggleButton m_MoveButton, m_ROIButton;
    protected JToggleButton m_WireframeButton, m_SurfaceButton;
    protected JToggleButton m_ShowMeasButton, m_MeasureButton, m_2SurfaceMeasButton, m_SelectMeasButton;    
    protected JToggleButton m_ShowGridButton;
    protected JToggleButton m_DeviationButton, m_BeforePaintbrush, m_AfterPaintbrush;
    protected JToggleButton m_EraserPaintbrush, m_TrimPaintbrush;

    /**
     * Holds buttons as plain objects, so whoever reads it must check the type of each entry.
     */
    protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();

    /**
     * Shared by every instance because the fields are static; they are created once when the class
     * loads.
     */
    protected static final PhysicalBody physBody = new PhysicalBody();
    protected static final PhysicalEnvironment physEnv = new PhysicalEnvironment();
    
//---------------------3D------------------------    
    private VirtualUniverse m_Universe = null;
    private Locale m_Locale;
    private PMCanvas3D m_Canvas;
    private View m_View;
    private ViewPlatform m_ViewPlatform;                           
    private Transform3D m_T3d;
    private Transform3D m_Translation = new Transform3D();
    private TransformGroup m_RootTG;                                       
    
    private DirectionalLight m_Light1;
                                            
    private BranchGroup m_Scene;
    private Background m_Background;
    
    private Switch m_ControlWidgetSwitch;                                   
    
    private TransformGroup m_ControlInWorldTfxGrp = null;                    

    private boolean m_calibrating = false;

//--ObjectBrowser

    private JTree m_OBTree;
    private ObjectBrowserModel m_OBModel;
    public RootNode m_ROOT = new RootNode();    
    private Runnable m_OBTreeUpdater;

  
    JPanel m_ChkBoxPanel;
    JLabel m_ChkBoxLabel;

    CImage m_CurrentScan;
    /**
     * Both image ids start at zero until an image is loaded or selected.
     */
    int m_MainImageId = 0;
    int m_SelectedImageId = 0;

    Vector3d m_EulerAngles = new Vector3d();

    JToggleButton[] m_ModeButtons = null;

    /**
     * Fitting results show three decimals, so 0.12345 is shown as 0.123.
     */
    DecimalFormat m_FitDecFormat = new DecimalFormat("0.000");
    /**
     * Areas show one decimal, so 12.34 is shown as 12.3.
     */
    DecimalFormat m_AreaDecFormat = new DecimalFormat("0.0");
    Cursor m_OldCursor = null;

    JICP m_JICP = null;

    Component m_OldGlassPane = null;

    ProgressMonitor m_ProgressMonitor = null;
    int m_Progress = 0;

    private ControllableShape3D m_GroupA = null;
    private ControllableShape3D m_GroupB = null;
    private CImage m_CImageA;
    private CImage m_CImageB;

    private ControllableShape3D m_DeviationControlCS = null;

    private ControllableShape3D m_CALIB_ProFaceCS = null;
    private ControllableShape3D m_CALIB_STLProFaceCS = null;
    private ControllableShape3D m_CALIB_CBVTCS = null;
    private ControllableShape3D m_CALIB_STLCBVTCS = null;
    
    /**
     * The calibrator gets this view as a constructor argument while the view is itself still being
     * built.
     */
    private ProFaceOverlayCalibrator pfOLCalibrator = new ProFaceOverlayCalibrator(this);
    
    private int m_xDim;
    private int m_yDim;
    private int m_zDim;
    private TransformGroup m_VpTG;
    
    private CameraView m_MainCamera = null;
    private CameraView m_Camera1 = null;
    private CameraView m_Camera2 = null;
    private CameraView m_Camera3 = null;
    private CameraView m_Camera4 = null;

    private boolean m_OverlayAlreadyAdjusted = false;

    private CubeOrientation m_Orientation;

    private ImageComponent2D m_BlackBackground;

    private ImageComponent2D m_GradientBackground;

    private boolean m_SaveOverlayOffset = false;

    private boolean m_ShowDeviationMap = false;

    DeviationMapAdjustmentPanel m_AdjustmentPanel = null;

    SurfaceDeviationCalculatorF m_SdcF = null;
    SurfaceDeviationCalculator m_Sdc = null;
    SurfaceModel m_SmDeviationA = null;
    SurfaceModel m_SmDeviationB = null;

    public SurfaceScanUI(JFrame owner, 
    		             VoxelCube cube,
    		             CubeOrientation orient,
    		             boolean enableRenderer,
    		             AbstractRenderingPanel rendererPanel,
    		             Img3DModule img3DModule,
    		             ImageController imageController,
    		             PlanController planController,
    		             SliceControllerSurfaceScan sliceController)
    {
        // The superclass is given the same cube, orientation and controllers before any field
        // below is set, so anything it calls back during construction sees this class's fields
        // still at their declared defaults.
        super(owner, cube, orient, enableRenderer, rendererPanel, img3DModule, imageController);

        // The controller gets the slice, image and plan controllers plus the same cube and
        // orientation this view uses, so both work in one voxel space; the final argument is
        // passed through unchanged.
        m_Controller = new SurfaceScanActionController(sliceController, imageController, planController, cube, orient, "S"); 

        m_PanelFiFo = new PanelFiFo();
        
        // The renderer panel is kept in this class's own field as well as being handed to the
        // superclass.
        m_RendererPanel = rendererPanel;
        // Created once per view with the owner frame as parent, so the same fitting settings
        // dialog is reused for every open.
        m_FittingSettingsDlg = new FittingSettingsDlg(owner);

        // The cube size is copied once here, so these values do not follow later changes to the
        // cube.
        m_xDim = cube.getSizeX();
        m_yDim = cube.getSizeY();
        m_zDim = cube.getSizeZ();
        m_Orientation = orient;
        
        // Runs last because building the GUI can read the controller, the FIFO, the fitting
        // settings dialog, the cube dimensions and the orientation, all of which must be assigned
        // first; moving it earlier would leave them null or zero.
        createGUI();
    }
}
