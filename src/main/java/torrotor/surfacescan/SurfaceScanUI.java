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
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;
import torrotor.ui.OverlayList;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import javax.media.j3d.Appearance;
import javax.media.j3d.Group;
import javax.media.j3d.Texture2D;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import sellemex.typesg.SurfaceParams;
import javax.vecmath.Matrix4d;
import torrotor.renderer.MatrixOp;
import torrotor.ui.VoxelCubeUI;
import ralradex.tools.RxLogWriter;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import torrotor.surfacescan.PMCanvas3D.GUIMode;
import sellemex.types.CAnnotation;
import javax.vecmath.Vector3f;
import torrotor.renderer.RendererPanelRT;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import torrotor.ui.ExportSTLDlg;
import ralradex.tools.FileTools;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.vecmath.AxisAngle4d;
import javax.media.j3d.BoundingBox;
import sellemex.types.CStudy;
import sellemex.typesg.ImageParam;
import norrevia.NorreVia;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.panoramic.Model2D;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.Levels3dDlg;
import torrotor.ui.SlicePanel;
import sellemex.types.CDecodedImage;
import sellemex.types.CView3d;
import sellemex.typesg.ViewAttrib;

/**
 * Besides the AbstractUI workspace contract, three callback roles are implemented here:
 * actionModeChangePerformed reacts to canvas action events (id 70 takes a quick snapshot),
 * moduleChangePerformed reacts to zoom, overlay and module-switch events, and
 * reportIntermediateResult and reportFinalResult receive progress and the result matrix from the
 * JICP instance that onFitAfterToBefore creates with this object as its reporter.
 */
@SuppressWarnings("serial")
public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter {


    /**
     * Fitting groups for ICP and deviation maps. A SurfaceModel stores the ordinal through
     * setToGroup and reports it through getGroup, and removeGrouping and onRemoveGrouping compare
     * against ordinal(), so NONE=0, A=1 and B=2 act as stored values; reordering the constants
     * changes the meaning of models already tagged. In the buttons, A is the green after group and
     * B the blue before group.
     */
    public static enum FITGroup {
        NONE,
        A,
        B,
    }

    /**
     * Folder and file names of the calibration phantoms; the two calibration loaders below request
     * the same folder and names as string literals.
     */
    private final String CALIBRATION_MODEL_FOLDER = "tools/proface/";

    private final String CALIBRATION_MODEL_FILE_PROFACE_STL = "phantom_proface.stl";
    private final String CALIBRATION_MODEL_FILE_PROFACE_XYZ = "phantom_proface.xyz";

    private final String CALIBRATION_MODEL_FILE_CBVT_STL = "phantom_cbvt.stl";
    private final String CALIBRATION_MODEL_FILE_CBVT_XYZ = "phantom_cbvt.xyz";

    private final String CALIBRATION_MODEL_FILE_PROFACE_PRO = "phantom_proface.pro";
    private final String CALIBRATION_MODEL_FILE_CBVT_PRO = "phantom_cbvt.pro";
    
    /**
     * Action controller for this workspace, created with the key "S" that getUIKey also returns;
     * moduleChangePerformed and deleteCurrentModel2D drive zoom mode, overlay visibility,
     * generation state and views through it.
     */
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
    
    /**
     * Manages the collapsible sections by index: 0 general, 1 image processing, 2 rendering mode,
     * 3 ROI, 4 trim, 5 measurement, 6 fitting and, only with a renderer panel, 7 renderer
     * parameters and 8 overlay list. The indices are fixed by the addElement calls in createGUI
     * and reused by every open and close call.
     */
    protected PanelFiFo m_PanelFiFo;
    
  protected AbstractRenderingPanel m_RendererPanel; // !=null means Renderer supported

    
    /**
     * Holds the ICP settings read by onFitAfterToBefore (maximum iterations, overlap,
     * every-second-point option); the autocalibration loader writes overlap 100 and 500 iterations
     * into it.
     */
    protected FittingSettingsDlg m_FittingSettingsDlg;
    /**
     * Created lazily by initFittingDialog, on the first parallel-projection press or the first
     * fitting-wizard press.
     */
    protected FittingDialog m_FittingDialog = null;
    protected PropertyChangeListener m_LowerPanelListener;
    /**
     * Texture adjuster for the main scan; updateProfaceTexture replaces it with a new instance
     * when it is null or m_ImageChanged is set.
     */
    protected ProFaceImageControl m_ProfaceImageControl = null;
    /**
     * Slider values last applied to the main scan texture; setCImage restores them from the image
     * attributes and clearAllSurfaceScans writes them back and zeroes them.
     */
    private int m_Contrast = 0;
    private int m_Brightness = 0;
    private int m_Sharpen = 0;
    /**
     * Set by addCImage and clearAllSurfaceScans so the next texture adjustment starts with a fresh
     * ProFaceImageControl bound to the current texture; cleared once that binding has been made.
     */
    private boolean m_ImageChanged = false;
    
    /**
     * Requests a delayed thumbnail snapshot of the next imported model shown by setCImage; set by
     * saveNewProFaceImage for import models and cleared when the snapshot thread starts.
     */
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
     * Mode to fall back to when a measurement toggle is released: the measurement buttons record
     * SHOW_DEVIATION when that was the mode they interrupted, so releasing them returns to the
     * deviation map instead of VIEW.
     */
    protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;
    
    /**
     * Toggle buttons whose actions switch canvas modes; six of them (move, ROI and the four
     * measurement modes) form m_ModeButtons, which untoggleModeButtons releases when another mode
     * starts.
     */
    protected JToggleButton m_MoveButton, m_ROIButton;
    protected JToggleButton m_WireframeButton, m_SurfaceButton;
    protected JToggleButton m_ShowMeasButton, m_MeasureButton, m_2SurfaceMeasButton, m_SelectMeasButton;    
    protected JToggleButton m_ShowGridButton;
    /**
     * Deviation-map toggle and the paintbrushes; each paintbrush action also deselects the other
     * brushes and the ROI toggle directly.
     */
    protected JToggleButton m_DeviationButton, m_BeforePaintbrush, m_AfterPaintbrush;
    protected JToggleButton m_EraserPaintbrush, m_TrimPaintbrush;

    /**
     * Flat list handed out by getButtonList: each panel builder appends its section label as a
     * String followed by its buttons, in the order the builders run in createGUI.
     */
    protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();

    protected static final PhysicalBody physBody = new PhysicalBody();
    protected static final PhysicalEnvironment physEnv = new PhysicalEnvironment();
    
//---------------------3D------------------------    
    private VirtualUniverse m_Universe = null;
    /**
     * One Locale of the universe carries the branch graphs of all five cameras and of m_Scene.
     */
    private Locale m_Locale;
    private PMCanvas3D m_Canvas;
    private View m_View;
    private ViewPlatform m_ViewPlatform;                           
    /**
     * Initial transform of m_RootTG, built in createSceneGraph as identity multiplied by
     * m_Translation.
     */
    private Transform3D m_T3d;
    /**
     * Stays identity; createSceneGraph multiplies it into m_T3d.
     */
    private Transform3D m_Translation = new Transform3D();
    /**
     * Parent of every scan BranchGroup; its extend and write capabilities let live children be
     * added by addCImage and the calibration loaders and removed by removeAllChildren in setCImage
     * and clearAllSurfaceScans.
     */
    private TransformGroup m_RootTG;                                       
    
    /**
     * Main directional light, handed to the canvas through setUniverse.
     */
    private DirectionalLight m_Light1;
                                            
    private BranchGroup m_Scene;
    /**
     * Background node whose image is switched between m_GradientBackground on screen and
     * m_BlackBackground while print snapshots are taken.
     */
    private Background m_Background;
    
    /**
     * Control widget switch obtained from ControllableShape3D and added at the scene root by
     * createSceneGraph.
     */
    private Switch m_ControlWidgetSwitch;                                   
    
    /**
     * Left null and passed as such to every ControllableShape3D built in this class.
     */
    private TransformGroup m_ControlInWorldTfxGrp = null;                    

    /**
     * True while the autocalibration runner thread works; while set, m_OBTreeUpdater and
     * CSListener skip their updateUI calls on the tree.
     */
    private boolean m_calibrating = false;

//--ObjectBrowser

    private JTree m_OBTree;
    /**
     * Tree model whose answers are computed from the scene graph on each call, so shapes never
     * have to be inserted into the tree explicitly.
     */
    private ObjectBrowserModel m_OBModel;
    /**
     * Root node of the object browser; it has to exist before m_OBModel is built because the
     * ObjectBrowserModel constructor passes it to its superclass, which this field initializer
     * guarantees.
     */
    public RootNode m_ROOT = new RootNode();    
    /**
     * Runnable queued with invokeLater after scene changes, so the tree is redrawn on the event
     * thread.
     */
    private Runnable m_OBTreeUpdater;

  
    /**
     * Row component shown for the root node by CheckRenderer and CheckEditor.
     */
    JPanel m_ChkBoxPanel;
    JLabel m_ChkBoxLabel;

    /**
     * Image loaded by setCImage; its SurfaceParams list records the poses of the companion scans.
     * Null before setCImage and again after clearAllSurfaceScans.
     */
    CImage m_CurrentScan;
    /**
     * Image id of the main scan; only a shape with this id gets texture adjustments from the
     * sliders, see setSliders.
     */
    int m_MainImageId = 0;
    /**
     * Image id of the last non-imported main scan set by setCImage.
     */
    int m_SelectedImageId = 0;

    /**
     * Scratch vector reused by reportIntermediateResult and reportFinalResult to receive the Euler
     * angles of group A's new matrix.
     */
    Vector3d m_EulerAngles = new Vector3d();

    /**
     * The six mutually exclusive mode buttons, collected at the end of createGUI once every panel
     * builder has created them.
     */
    JToggleButton[] m_ModeButtons = null;

    /**
     * Formats for fitting errors (0.0947 shows as 0.095) and for areas (12.34 shows as 12.3).
     */
    DecimalFormat m_FitDecFormat = new DecimalFormat("0.000");
    DecimalFormat m_AreaDecFormat = new DecimalFormat("0.0");
    Cursor m_OldCursor = null;

    /**
     * ICP fitter of the running or last fit; the glass pane listener and reportIntermediateResult
     * cancel it when the progress monitor reports cancellation.
     */
    JICP m_JICP = null;

    /**
     * Glass pane of the main frame, shown during fitting; its mouse listener checks for a
     * cancelled progress monitor.
     */
    Component m_OldGlassPane = null;

    /**
     * Non-null while a fit is running; onFitAfterToBefore waits for it to become null, and
     * reportFinalResult, cancellation or a fitting exception set it back to null.
     */
    ProgressMonitor m_ProgressMonitor = null;
    /**
     * Number of progress reports received in the current fit, used as the monitor value.
     */
    int m_Progress = 0;

    /**
     * Shapes currently in fitting groups A and B; addToGroup and addROIToGroup clear the group
     * from every other shape, so each group holds one shape.
     */
    private ControllableShape3D m_GroupA = null;
    private ControllableShape3D m_GroupB = null;
    /**
     * Images chosen for the after (A) and before (B) groups by setCImagesForAfterAndBeforeGroup,
     * used by the wizard path of selectControllableShape3DToGroup.
     */
    private CImage m_CImageA;
    private CImage m_CImageB;

    /**
     * Shape whose model shows the deviation colour map; updateDeviationColors restores its normal
     * appearance when the map is switched off.
     */
    private ControllableShape3D m_DeviationControlCS = null;

    /**
     * Calibration pairs found by checkForCalibrationObjects: for the face-scan and the CBVT
     * phantom, the scanned shape and the reference phantom shape; saveProFaceCalibration needs all
     * four.
     */
    private ControllableShape3D m_CALIB_ProFaceCS = null;
    private ControllableShape3D m_CALIB_STLProFaceCS = null;
    private ControllableShape3D m_CALIB_CBVTCS = null;
    private ControllableShape3D m_CALIB_STLCBVTCS = null;
    
    /**
     * Runs the overlay calibration started by loadProFaceCalibrationModelsAndAutocalibrate.
     */
    private ProFaceOverlayCalibrator pfOLCalibrator = new ProFaceOverlayCalibrator(this);
    
    private int m_xDim;
    private int m_yDim;
    private int m_zDim;
    private TransformGroup m_VpTG;
    
    /**
     * The main camera owns m_Canvas and the view platform; cameras 1 to 4 render the extra print
     * views posed in setPrintablePanels.
     */
    private CameraView m_MainCamera = null;
    private CameraView m_Camera1 = null;
    private CameraView m_Camera2 = null;
    private CameraView m_Camera3 = null;
    private CameraView m_Camera4 = null;

    /**
     * True only while setCImage sets the slider values at the end of its work.
     */
    private boolean m_OverlayAlreadyAdjusted = false;

    private CubeOrientation m_Orientation;

    /**
     * 200x200 black image used as background for print snapshots.
     */
    private ImageComponent2D m_BlackBackground;

    /**
     * 200x200 white-to-dark-blue gradient used as the normal background.
     */
    private ImageComponent2D m_GradientBackground;

    /**
     * When set, the fitting thread saves the overlay offset after its fit and clears the flag.
     */
    private boolean m_SaveOverlayOffset = false;

    /**
     * When set, the fitting thread switches the deviation map on after its fit and clears the
     * flag.
     */
    private boolean m_ShowDeviationMap = false;

    /**
     * Floating colour-range panel shown with the deviation map; disposed whenever grouping changes
     * or the map is turned off.
     */
    DeviationMapAdjustmentPanel m_AdjustmentPanel = null;

    /**
     * Deviation calculators: m_SdcF for two ImportModel shapes, m_Sdc for two ProFaceImage shapes;
     * at most one is built per onShowDeviation call, and showDeviationMap treats both null as
     * failure.
     */
    SurfaceDeviationCalculatorF m_SdcF = null;
    SurfaceDeviationCalculator m_Sdc = null;
    /**
     * Model of group A whose colours the deviation map replaces.
     */
    SurfaceModel m_SmDeviationA = null;
    SurfaceModel m_SmDeviationB = null;

    /**
     * The controller and panel manager are created before createGUI because the overlay list and
     * the collapsible sections created there use them; the voxel cube sizes and orientation are
     * stored first as well.
     */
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
        super(owner, cube, orient, enableRenderer, rendererPanel, img3DModule, imageController);

        m_Controller = new SurfaceScanActionController(sliceController, imageController, planController, cube, orient, "S"); 

        m_PanelFiFo = new PanelFiFo();
        
        m_RendererPanel = rendererPanel;
        // Exists from the start because the fitting code reads its settings whether or not the
        // user ever opened it.
        m_FittingSettingsDlg = new FittingSettingsDlg(owner);

        m_xDim = cube.getSizeX();
        m_yDim = cube.getSizeY();
        m_zDim = cube.getSizeZ();
        m_Orientation = orient;
        
        // Must stay last: createGUI reads m_Controller, m_PanelFiFo and m_RendererPanel.
        createGUI();
    }
  

  // checklist stuff
  class CheckRenderer implements TreeCellRenderer {

    /**
     * Rows for scan shapes reuse the panel built by createOBTreeLeafPanel and attached to the
     * shape, so the painted row and the edited row are the same component; any other value, in
     * practice the root, gets m_ChkBoxPanel.
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
        boolean expanded, boolean leaf, int row, boolean hasFocus) {
      if (value instanceof ControllableShape3D) {
        return (JPanel) ((ControllableShape3D) value).getAttachedObject();
      } else {
        return m_ChkBoxPanel;
      }
    }
  }

  /**
   * Builds the whole workspace in a fixed order: Java 3D universe and cameras, the control column
   * with its sections, the slider listeners, the object browser, the optional renderer area and
   * the split panes, then the mode-button array and the tree renderer. The order matters because
   * each section builder creates buttons later listed in m_ModeButtons, and the slider listeners
   * are attached only after createAdjustPanel has set ranges and values.
   */
  private void createGUI() {
    // Created up front so moduleChangePerformed can deselect the arrow and text buttons when
    // overlays are hidden.
    m_DrawArrowButton = new JToggleButton();
    m_DrawTextButton = new JToggleButton();
    m_DrawRectButton = new JToggleButton();
    m_DrawEllipseButton = new JToggleButton();

    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    // Init 3D

    // find the monitor that contains a point near the top-left corner of the main application
    int maxScreen = 0;

    // The probe point lies 100 pixels right and down from the main frame's top-left corner: with
    // the frame at (1950, 40) and a second monitor starting at x=1920, the probe (2050, 140) falls
    // inside that monitor and maxScreen becomes 1. The index is passed to every CameraView.
    Point p = m_Img3DModule.m_App.getMainFrame().getLocationOnScreen();
    p.x += 100;
    p.y += 100;

    int screenNro = 0;
    boolean found = false;
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gs = ge.getScreenDevices();
    // Each device's configurations are checked; the found flag breaks out of both loops so
    // screenNro stays at the index of the matching device.
    for (GraphicsDevice gd : gs) {
      for (GraphicsConfiguration gc : gd.getConfigurations()) {
        Rectangle r = gc.getBounds();
        if (r.contains(p)) {
          maxScreen = screenNro;
          found = true;
          break;
        }
      }
      if (found) {
        break;
      }
      screenNro++;
    }

    // No monitor contains the probe point, for instance when the frame sits partly off-screen, so
    // the first device is used.
    if (!found) {
      maxScreen = 0;
    }

    System.out
        .println("SurfaceScanUI:createGUI:MainFrame running on monitor:" + maxScreen);
    

    m_Universe = new VirtualUniverse();
    m_Locale = new Locale(m_Universe);

    // The main camera (true) supplies the on-screen canvas and the view platform; the four others
    // (false) serve print snapshots.
    m_MainCamera = new CameraView(true,maxScreen);
    m_VpTG = m_MainCamera.getViewPlatformTransformGroup();
    m_View = m_MainCamera.getView();

    m_Camera1 = new CameraView(false,maxScreen);
    m_Camera2 = new CameraView(false,maxScreen);
    m_Camera3 = new CameraView(false,maxScreen);
    m_Camera4 = new CameraView(false,maxScreen);
    
    m_Canvas = m_MainCamera.getCanvas3D();

    // The scene is built before setUniverse because createSceneGraph creates m_Light1 and
    // m_Background, which setUniverse receives.
    m_Scene = new BranchGroup();
    createSceneGraph(m_Scene);

    // The canvas reports action-mode events, such as quick snapshots, to
    // actionModeChangePerformed.
    m_Canvas.addModeChangeListener(this);

    m_Canvas.setUniverse(m_Scene, m_Light1, m_Background, m_Universe, m_View, m_Locale, m_VpTG);

    // add views to locale
    m_Locale.addBranchGraph(m_MainCamera.getRootBG());    
    // Each camera branch has to be attached to the locale before its view can render.
    m_Locale.addBranchGraph(m_Camera1.getRootBG());
    m_Locale.addBranchGraph(m_Camera2.getRootBG());
    m_Locale.addBranchGraph(m_Camera3.getRootBG());
    m_Locale.addBranchGraph(m_Camera4.getRootBG());


    // The scene is attached last, already compiled by createSceneGraph.
    m_Locale.addBranchGraph(m_Scene);

    m_UpperPanel = new JPanel();
    m_UpperPanel.setLayout(new BorderLayout());
    // Zero minimum and maximum sizes let the vertical split pane move its divider freely instead
    // of honouring the canvas size.
    m_UpperPanel.setMaximumSize(new Dimension(0, 0));
    m_UpperPanel.setMinimumSize(new Dimension(0, 0));
    m_UpperPanel.add(m_Canvas);
    m_UpperPanel.setBackground(new Color(0xfa, 0xfb, 0xfd));

    m_LowerLeftPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_LowerLeftPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_LowerRightPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_LowerRightPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // Caps the control column at 100 pixels wide.
    m_ControlPanel.setMaximumSize(new Dimension(100, 9999));

    setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    Border outBorder = new RoundedBorder(10, 1.5f, new Color(0x5a, 0x75, 0xbc));
    Border eb = BorderFactory.createEmptyBorder(0, 4, 0, 3);
    m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(eb, outBorder));
    m_ControlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    int closedSize = 0; // size when elements closed

    // control pane added here as they are visible
    // add general control panels
    m_GeneralControlsPanel = createGeneralControlsPanel();
    // Component 3 of each header panel is cast to JLabel and handed to m_PanelFiFo together with
    // the section; every section uses the same index.
    m_GeneralControlsLabelPanel = getLabelPanel(ResImg3D.L_GENERAL, true);
    // Clicking the header closes or opens section 0 according to the section's current visibility.
    m_GeneralControlsLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(java.awt.event.MouseEvent me) {
        if (m_GeneralControlsPanel.isVisible()) {
          m_PanelFiFo.close(0);
        } else {
          m_PanelFiFo.open(0);
        }
      } // end mousePressed()

    });
    // Each header adds 36 pixels to the closed height: the seven base sections reach 252, and with
    // a renderer panel its header (36) and the overlay header and list (236) bring the total to
    // 524.
    closedSize += 36;
    // Registers the section under index 0 with its header label; it starts open.
    m_PanelFiFo.addElement(0, m_GeneralControlsPanel, (JLabel) m_GeneralControlsLabelPanel.getComponent(3));
    m_GeneralControlsPanel.setVisible(true);
    m_ControlPanel.add(m_GeneralControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_GeneralControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // add image processing panels
    m_AdjustPanel = createAdjustPanel();

    m_AdjustLabelPanel = getLabelPanel(ResImg3D.L_IMAGE_PROCESSING, true);
    m_AdjustLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(java.awt.event.MouseEvent me) {
        if (m_AdjustPanel.isVisible()) {
          m_PanelFiFo.close(1);
        } else {
          m_PanelFiFo.open(1);
        }
      } // end mousePressed()

    });
    closedSize += 36;
    m_PanelFiFo.addElement(1, m_AdjustPanel, (JLabel) m_AdjustLabelPanel.getComponent(3));
    m_AdjustPanel.setVisible(true);
    m_ControlPanel.add(m_AdjustLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_AdjustPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // Actions for the slider
    m_WindowSliderChangeListener = new ChangeListener() {

      // Each slider listener works on the selected shape, or the only shape: it enables or
      // disables all three sliders by whether that shape is the main scan, and only for the main
      // scan applies the change. The number passed to updateProfaceTexture names the slider: 1
      // contrast, 2 brightness, 3 sharpen.
      @Override
      public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        ControllableShape3D csAdjust = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        if (csAdjust != null && csAdjust.getUserData() != null
            && csAdjust.getUserData() instanceof SurfaceModel) {
          SurfaceModel sm = (SurfaceModel) csAdjust.getUserData();

          setSliders(sm.getSurfaceParams().getImageID());

          if (sm.getSurfaceParams().getImageID() == m_MainImageId) {
            updateProfaceTexture(csAdjust, 1);
          }
        }
      }
    };
    // Listeners are attached after createAdjustPanel has set ranges and initial values, so those
    // setup calls trigger no texture update.
    m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

    m_LevelSliderChangeListener = new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        ControllableShape3D csAdjust = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        if (csAdjust != null && csAdjust.getUserData() != null
            && csAdjust.getUserData() instanceof SurfaceModel) {
          SurfaceModel sm = (SurfaceModel) csAdjust.getUserData();

          setSliders(sm.getSurfaceParams().getImageID());
          if (sm.getSurfaceParams().getImageID() == m_MainImageId) {
            updateProfaceTexture(csAdjust, 2);
          }
        }
      }
    };
    m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

    m_SharpenSliderChangeListener = new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        ControllableShape3D csAdjust = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        if (csAdjust != null && csAdjust.getUserData() != null
            && csAdjust.getUserData() instanceof SurfaceModel) {
          SurfaceModel sm = (SurfaceModel) csAdjust.getUserData();

          setSliders(sm.getSurfaceParams().getImageID());

          if (sm.getSurfaceParams().getImageID() == m_MainImageId) {
            updateProfaceTexture(csAdjust, 3);
          }
        }
      }
    };
    m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

    setWindow(m_WindowSlider.getValue());
    setLevel(m_LevelSlider.getValue());

    setSharpen(m_SharpenSlider.getValue());

    // add rendering mode control panels
    m_RendModeControlsPanel = createRendModeControlsPanel();

    m_RendModeControlsLabelPanel = getLabelPanel(ResImg3D.L_REND_MODE, true);
    m_RendModeControlsLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(java.awt.event.MouseEvent me) {
        if (m_RendModeControlsPanel.isVisible()) {
          m_PanelFiFo.close(2);
        } else {
          m_PanelFiFo.open(2);
        }
      } // end mousePressed()

    });
    closedSize += 36;
    m_PanelFiFo.addElement(2, m_RendModeControlsPanel, (JLabel) m_RendModeControlsLabelPanel.getComponent(3));
    m_RendModeControlsPanel.setVisible(true);
    m_ControlPanel.add(m_RendModeControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_RendModeControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // add roi control panels
    m_ROIControlsPanel = createROIControlsPanel();

    m_ROIControlsLabelPanel = getLabelPanel(ResImg3D.L_ROI, true);
    m_ROIControlsLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(java.awt.event.MouseEvent me) {
        if (m_ROIControlsPanel.isVisible()) {
          m_PanelFiFo.close(3);
        } else {
          m_PanelFiFo.open(3);
        }
      } // end mousePressed()

    });
    closedSize += 36;
    m_PanelFiFo.addElement(3, m_ROIControlsPanel, (JLabel) m_ROIControlsLabelPanel.getComponent(3));
    m_ROIControlsPanel.setVisible(true);
    m_ControlPanel.add(m_ROIControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_ROIControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    ///////////////////////////////////////
    // add trim control panels
    m_TrimControlsPanel = createTrimControlsPanel();

    m_TrimControlsLabelPanel = getLabelPanel(ResImg3D.L_TRIM, true);
    m_TrimControlsLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(java.awt.event.MouseEvent me) {
        if (m_TrimControlsPanel.isVisible()) {
          m_PanelFiFo.close(4);
        } else {
          m_PanelFiFo.open(4);
        }
      } // end mousePressed()

    });
    closedSize += 36;
    m_PanelFiFo.addElement(4, m_TrimControlsPanel, (JLabel) m_TrimControlsLabelPanel.getComponent(3));
    m_TrimControlsPanel.setVisible(true);
    m_ControlPanel.add(m_TrimControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_TrimControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    ///////////////////////////////////////
    // add measurement control panels
    m_MeasurementControlsPanel = createMeasurementControlsPanel();

    m_MeasurementControlsLabelPanel = getLabelPanel(ResImg3D.L_MEAS, true);
    m_MeasurementControlsLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(java.awt.event.MouseEvent me) {
        if (m_MeasurementControlsPanel.isVisible()) {
          m_PanelFiFo.close(5);
        } else {
          m_PanelFiFo.open(5);
        }
      } // end mousePressed()

    });
    closedSize += 36;
    m_PanelFiFo.addElement(5, m_MeasurementControlsPanel, (JLabel) m_MeasurementControlsLabelPanel.getComponent(3));
    m_MeasurementControlsPanel.setVisible(true);
    m_ControlPanel.add(m_MeasurementControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_MeasurementControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    ///////////////////////////////////////
    // add fitting control panels
    m_FittingControlsPanel = createFittingControlsPanel();

    m_FittingControlsLabelPanel = getLabelPanel(ResImg3D.L_FITTING, true);
    m_FittingControlsLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(java.awt.event.MouseEvent me) {
        if (m_FittingControlsPanel.isVisible()) {
          m_PanelFiFo.close(6);
        } else {
          m_PanelFiFo.open(6);
        }
      } // end mousePressed()

    });

    closedSize += 36;
    m_PanelFiFo.addElement(6, m_FittingControlsPanel, (JLabel) m_FittingControlsLabelPanel.getComponent(3));
    m_FittingControlsPanel.setVisible(true);

    m_ControlPanel.add(m_FittingControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_FittingControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    ///////////////////////////////////////
    // add render control panels, ie. parameters
    if (m_RendererPanel != null) {
      // The renderer parameter section exists only with a renderer panel; it starts hidden and is
      // not counted as open.
      m_RendLabelPanel = getLabelPanel(ResImg3D.L_CBVT_REND, false);
      m_RendControlsPanel = createRendCntlPanel(false);

      m_RendLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

        // Local open/closed flag for section 7, starting false to match the hidden panel; it flips
        // on every press, and a press while closed opens the section only when the voxel cube has
        // data.
        boolean isVisible = false;

        @Override
        public void mousePressed(java.awt.event.MouseEvent me) {
          if (isVisible) {
            m_PanelFiFo.close(7);
          } else {
            if (m_VoxelCube.dataAvailable()) {
              m_PanelFiFo.open(7);
            }
          }

          isVisible = !isVisible;
        } // end mousePressed()

      });
      m_PanelFiFo.addElement(7, m_RendControlsPanel, (JLabel) m_RendLabelPanel.getComponent(3));
      m_RendControlsPanel.setVisible(false);

      m_ControlPanel.add(m_RendLabelPanel);
      m_ControlPanel.add(Box.createVerticalStrut(8));
      m_ControlPanel.add(m_RendControlsPanel);
      m_ControlPanel.add(Box.createVerticalStrut(10));
      closedSize += 36;
    }

    ///////////////////////////////////////
    // add overlay panels

    if (m_RendererPanel != null) {

      // Overlay list for the renderer, section 8; it starts visible, matching the listener's
      // initial isVisible = true.
      m_OverlayList = new OverlayList(m_Controller, m_Img3DModule);

      m_OverlayLabelPanel = getLabelPanel(ResImg3D.L_3D_OVERLAYS, true);
      m_OverlayLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

        boolean isVisible = true;

        @Override
        public void mousePressed(java.awt.event.MouseEvent me) {
          isVisible = !isVisible;

          if (isVisible) {
            m_PanelFiFo.open(8);
          } else {
            m_PanelFiFo.close(8);
          }
        } // end mousePressed()

      });

      m_PanelFiFo.addElement(8, m_OverlayList, (JLabel) m_OverlayLabelPanel.getComponent(3));
      m_OverlayList.setVisible(true);

      m_ControlPanel.add(m_OverlayLabelPanel);
      m_ControlPanel.add(Box.createVerticalStrut(8));
      m_ControlPanel.add(m_OverlayList);
      m_ControlPanel.add(Box.createVerticalStrut(10));
      // 36 for the header plus 200 for the overlay list.
      closedSize += 36 + 200;
    }

    // add what will be used in panel control
    m_PanelFiFo.setClosedSize(closedSize);

    // //////////////////////////////////////
    // add object browser
    m_LowerLeftPanel = new JPanel();
    // The lower-left area is replaced by a black one-cell grid that holds the object browser tree;
    // the panel created earlier from PanelFactory is discarded.
    m_LowerLeftPanel.setLayout(new GridLayout(1, 3));
    m_LowerLeftPanel.setBackground(Color.BLACK);
    // Preferred width is half of the voxel-cube UI's center panel width, with a height of 300.
    m_LowerLeftPanel.setPreferredSize(new Dimension(m_Img3DModule.m_VoxelCubeUI.getCenterPanelWidth() / 2,
        300));
    m_OBModel = new ObjectBrowserModel();
    m_OBTree = new JTree(m_OBModel);

    // Selection in the tree itself is not acted upon; shapes are selected through the mouse
    // listener on each row's name label (OBTreePanelMouseListener).
    m_OBTree.addTreeSelectionListener(new TreeSelectionListener() {
      LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();

      @Override
      public void valueChanged(TreeSelectionEvent e) {
      }
    });

    m_OBTree.setBackground(Color.BLACK);

    m_OBTreeUpdater = new Runnable() {

      @Override
      public void run() {
        if (!m_calibrating) {
          m_OBTree.updateUI();
        }
      }
    };

    // Root row: a black bar labelled with the upper-cased images caption.
    m_ChkBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_ChkBoxPanel.setPreferredSize(new Dimension(125, 24));
    m_ChkBoxLabel = new JLabel(" " + ResImg3D.L_IMAGES.toUpperCase());
    m_ChkBoxLabel.setForeground(Color.WHITE);
    m_ChkBoxPanel.setBackground(Color.BLACK);
    m_ChkBoxPanel.add(m_ChkBoxLabel);

    m_LowerLeftPanel.add(m_OBTree);

    // The renderer is registered as image listener only if Java 3D's Canvas3D class loads; any
    // error from the probe or the registration is printed and the UI continues without it.
    if (m_RendereringEnabled) {
      try {
        // find out if such classes exists, throws exception if not
        Class.forName("javax.media.j3d.Canvas3D");
        // add if visualization if used
        m_ImageController.addImageChangeListener(m_RendererPanel);
      } catch (Throwable t) {
        System.out.println("Java3D Init Error");
        t.printStackTrace(System.out); // some other initialization problem
      }
    }

    if (m_RendererPanel != null) { // init renderer panel
      // Restore action for the renderer: returns the split panes to their stored divider positions
      // and sizes the square renderer canvas to fit the lower-right area.
      m_ActionRestore = new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
          // First use, with no stored positions: for a center pane 1400 wide and 1000 high, the
          // center divider goes to 400, the upper to 700 and the lower to 1000.
          if (m_PrevCenterLocation < 0) {
            m_PrevCenterLocation = (int) (m_CenterPanel.getHeight() / 2.5);
            m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
            m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
          }
          m_IsMaximized = false;
          // The canvas side is the smaller of the free width and height, each less a 30 pixel
          // margin: with the numbers above, 1400-1000-30=370 and 1000-400-30=570, so the canvas
          // becomes 370x370.
          int min = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
          int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
          if (min > h) {
            min = h;
          }
          m_RendererPanel.setCanvasSize(new Dimension(min, min));
          m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
          m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
          m_RendererPanel.setIsMaximized(false);
        }
      };
      // Maximize action: stores the current divider positions for restore, moves the dividers to
      // their minimum locations and gives the renderer a square canvas as tall as the center pane
      // less 8 pixels.
      m_ActionMaxR = new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
          // Repeated presses while maximized do nothing, so the stored positions are not
          // overwritten with maximized ones.
          if (!m_IsMaximized) {
            m_IsMaximized = true;
            m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
            m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
            m_CenterPanel.setDividerLocation(m_MinCenterLocation);
            m_LowerPanel.setDividerLocation(m_MinLowerLocation);
            m_RendererPanel.setIsMaximized(true);
            m_RendererPanel.setVisible(true);

            int d = m_CenterPanel.getHeight() - 8;
            m_RendererPanel.setCanvasSize(new Dimension(d, d));
          }
        }
      };
    }

    // renderer panel
    m_LowerRightPanel.setBackground(Color.BLACK);

    if (m_RendererPanel != null) {
      // With a renderer, the lower-right area becomes the renderer panel container; otherwise the
      // black placeholder stays.
      m_LowerRightPanel = createRendPanel(false);
    }

    m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_LowerLeftPanel, m_LowerRightPanel);
    m_LowerPanelListener = new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent event) {
      }
    };
    m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);

    // Zero sizes on the right component let the lower divider move across the whole width.
    m_LowerPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
    m_LowerPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));

    m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel);
    m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_CenterPanel.setOneTouchExpandable(true);

    Dimension dim = UITools.getUsableScreenSize(m_Img3DModule.getAppFrame());
    // The vertical divider starts at half of the usable screen height of the application frame.
    m_CenterPanel.setDividerLocation((int) (1.0 * dim.getHeight() / 2));
    m_CenterPanel.setDividerSize(m_DividerSize);

    m_BufferPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_BufferPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    m_BufferPanelRight = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_BufferPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    // Left to right in the X-axis BoxLayout set at the top: spacer, split panes, spacer, control
    // column.
    add(m_BufferPanelLeft);
    add(m_CenterPanel);
    add(m_BufferPanelRight);
    add(m_ControlPanel);

    m_PanelFiFo.setMaxSize(m_Img3DModule.m_VoxelCubeUI.getHeight());

    // Collected here because all six buttons exist only after the section builders above have run.
    JToggleButton[] modeButtonsT = { m_MoveButton, m_ROIButton, m_ShowMeasButton, m_MeasureButton,
        m_2SurfaceMeasButton, m_SelectMeasButton };

    m_ModeButtons = modeButtonsT;

    // The same row panel serves as renderer and editor, and single clicks start editing, so clicks
    // on a row's checkbox reach its ChkBoxAction.
    m_OBTree.setCellRenderer(new CheckRenderer());
    m_OBTree.setCellEditor(new CheckEditor());
    m_OBTree.setEditable(true);

    // glasspane listens mouse events of its wrapped component if ensured that it is visible
    // allows to get interrupted progress
    m_OldGlassPane = getMainFrame().getGlassPane();

    // A press on the glass pane during a fit cancels the ICP run when the progress monitor reports
    // cancellation, and hides the pane again.
    m_OldGlassPane.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent me) {
        m_OldGlassPane.setVisible(true);
        m_OldGlassPane.validate();
        if ((m_ProgressMonitor != null) && m_ProgressMonitor.isCanceled() && (m_JICP != null)) {
          m_JICP.cancel();
          m_OldGlassPane.setVisible(false);
        }
      }
    });
    setVisible(true);
  } // createGUI()
  



	

	
	/**
	 * Function sets sliders enabled if the main image is selected and
	 * disabled if a non-main image is selected.
	 * @param imageID ID of selected image!
	 */
	private void setSliders(int imageID){
		// Only the main scan's texture can be adjusted; for any other image all three sliders are
		// disabled and their tooltips say why.
		if (imageID != m_MainImageId ){
			m_WindowSlider.setEnabled(false);
			m_WindowSlider.setToolTipText("Only main image contrast can be changed");
			m_LevelSlider.setEnabled(false);
			m_LevelSlider.setToolTipText("Only main image brightness can be changed");
			m_SharpenSlider.setEnabled(false);
			m_SharpenSlider.setToolTipText("Only main image softness can be changed");
		}
		else {
			m_WindowSlider.setEnabled(true);
			m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
			m_LevelSlider.setEnabled(true);
			m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
			m_SharpenSlider.setEnabled(true);
			m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
		}
	}
	
	/**
	 * Entry used by setCImage: finds the selected or only shape, updates slider enablement and
	 * forwards to the two-argument overload only when that shape is the main scan.
	 */
	private void updateProfaceTexture(int eventSource){
		ControllableShape3D csAdjust = null;

		csAdjust = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);

		// Fist check what to adjust!
		if (csAdjust == null || csAdjust.getUserData() == null ||
				!(csAdjust.getUserData() instanceof SurfaceModel))
			return;
		
		SurfaceModel sm = (SurfaceModel)csAdjust.getUserData();
		SurfaceScanUI.this.setSliders(sm.getSurfaceParams().getImageID());
		if (sm.getSurfaceParams().getImageID() == m_MainImageId ){
			updateProfaceTexture(csAdjust,eventSource);
		}
	}
	
	/**
	 * Applies one slider change to a ProFaceImage texture; other models return unchanged. On the
	 * first adjustment, or after m_ImageChanged was set, a new ProFaceImageControl is created and
	 * bound to the model's texture, appearance and image; later calls reuse it.
	 */
	private void updateProfaceTexture(ControllableShape3D csAdjust , int eventSource) {
		Appearance app = null;
		
		// Fist check what to adjust!
		if (csAdjust == null || csAdjust.getUserData() == null ||
				!(csAdjust.getUserData() instanceof SurfaceModel))
			return;
		
		SurfaceModel sm = (SurfaceModel)csAdjust.getUserData();
		if (!(sm instanceof ProFaceImage))
			return;
		
		// if adjustment is applied for first time or the image has changed, create new ProfaceImageControl()
		if(m_ProfaceImageControl == null || m_ImageChanged)
		{
			// The fresh control is not bound yet, so the model's adjusted flag is cleared to make
			// the binding block below run.
			m_ProfaceImageControl = new ProFaceImageControl();
			
			// This is for marking whether the image already has brightness, contrast and sharpen adjustments!
			((ProFaceImage)sm).setAdjustBrightnessContrastSharpness(false);
		}
		
		// If the brightness, contrast and sharpen are not yet adjusted
		// and texture is supported then set the corresponding fields in
		// ProFaceImageControl object!
		if (sm != null && sm.getTextureSupport() && 
				!((ProFaceImage)sm).getAdjustBrightnessContrastSharpness())
		{	
			// Binding happens only for models with texture support whose adjusted flag is clear;
			// texture display is forced on so the adjusted texture is visible.
			sm.setShowTexture(true);
			((ProFaceImage)sm).setAdjustmentStarted(true);
			
			app = sm.getAppearance();
			Texture2D texture = (Texture2D)app.getTexture();
			BufferedImage bImage = sm.getTexture();
			
			// Set fields for the ProfaceImageControl
			m_ProfaceImageControl.setFields(texture, app, bImage);
			
			// Binding done; later calls reuse this control until addCImage or clearAllSurfaceScans
			// sets the flag again.
			m_ImageChanged = false;

			// The shape takes the model's appearance so it shows the texture the control writes
			// to.
			if (app != null && csAdjust.getShape() != null)
				csAdjust.getShape().setAppearance(app);
		}
		
		// If eventSource is 1 then WindowSlider has moved i.e. especially contrast has changed
		// so update the field of contrast.
		// If eventSource is 2 then LevelSlider has moved i.e. especially brightness has changed
		// so update the field of brightness.
		// In both cases do the updateImage(m_Contrast, m_Brightness!
		if (eventSource == 1 || eventSource == 2) {
			// Contrast and brightness are applied together, so a brightness change reapplies the
			// current contrast too; the labels show the raw slider values, e.g. -12 and 30.
			m_Contrast = m_WindowSlider.getValue();
			m_Brightness = m_LevelSlider.getValue();
			m_WindowLabel.setText(Integer.toString(m_Contrast));
			m_LevelLabel.setText(Integer.toString(m_Brightness));
			if (sm != null && sm.getTextureSupport())
				m_ProfaceImageControl.updateImage(m_Contrast, m_Brightness);
		}
		
		// If eventSource is neither 1 nor 2 then SharpenSlider has moved i.e. especially sharpen has changed
		// so update the field of sharpen!
		else{
			// Any source other than 1 or 2 is handled as the sharpen slider, whose range is -30 to
			// 0.
			m_Sharpen = m_SharpenSlider.getValue();
			m_SharpenLabel.setText(Integer.toString(m_Sharpen));				
			if (sm != null && sm.getTextureSupport())
				m_ProfaceImageControl.updateImage(m_Sharpen);				
		}
	}
	
	/**
	 * Helper class to adjust controllable shape as selected from object browser
	 *
	 */
	private class OBTreePanelMouseListener extends MouseAdapter {
		/**
		 * Scratch list refilled on each press with every controllable shape in the scene.
		 */
		LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		ControllableShape3D m_CS = null;
		
		public OBTreePanelMouseListener(ControllableShape3D cs) {
			m_CS  = cs;
		}

		/**
		 * A press on a row label deselects every shape and then selects this row's shape, giving
		 * single selection from the browser.
		 */
		public void mousePressed(MouseEvent e) {
			controlledShapes.clear();
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
			for(ControllableShape3D cs : controlledShapes) {
				cs.setSelected(false);
			}
			
			m_CS.setSelected(true);
		}
		
		public void finalize() {
			
		}
	}
	
	/**
	 * Row checkbox action: shows or hides the shape, deselects it when hidden and records the
	 * state in its SurfaceParams, where 0 means shown and 1 hidden, the convention read back
	 * through getVisible()==0 when shapes are rebuilt.
	 */
	private class ChkBoxAction extends AbstractAction {		
		ControllableShape3D m_CS = null;
		
		/**
		 * Without a shape the action only revalidates and repaints the tree.
		 */
		public ChkBoxAction() {		
		}
		
		public ChkBoxAction(ControllableShape3D cs) {
			m_CS = cs;
		}
		
		public void actionPerformed(ActionEvent ae) {
			JCheckBox chkBox = (JCheckBox)ae.getSource();
			if (m_CS != null) {
				m_CS.setVisible(chkBox.isSelected());
				// Redraws the 3D view right after the visibility change.
				m_Canvas.updateView();
				if (!chkBox.isSelected()) {
					m_CS.setSelected(false);
				}
				if (m_CS.getUserData() != null && m_CS.getUserData() instanceof SurfaceModel){
					SurfaceModel sm = (SurfaceModel)m_CS.getUserData();
					if (sm.getSurfaceParams() != null){
						int visible = chkBox.isSelected()?0:1;
						sm.getSurfaceParams().setVisible(visible);
					}
				}
			}
			m_OBTree.revalidate();
			m_OBTree.repaint();
		}
	}
	
	/**
	 * Helper class for object browser 
	 *
	 */
	public class ObjectBrowserModel extends DefaultTreeModel {
		/**
		 * Scratch list reused by every query; the model keeps no nodes of its own.
		 */
		LinkedList<ControllableShape3D> m_CSList  = new LinkedList<ControllableShape3D>();
		public ObjectBrowserModel() {
			super(m_ROOT);
		}
		/**
		 * Listener registration is ignored, so the tree learns of scene changes only when
		 * m_OBTreeUpdater or CSListener call updateUI.
		 */
		public void addTreeModelListener(TreeModelListener l) {
			
		}

		/**
		 * Children of the root are the controllable shapes in scene-graph order, recomputed per
		 * call; an empty scene yields null, and any other parent has no children.
		 */
		public Object getChild(Object parent, int index) {
			if (parent.equals(m_ROOT)){
				m_CSList.clear();
				LinkedList<ControllableShape3D> csList = 
					ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);	
				if (csList != null && csList.size()>0){
					return csList.get(index);
				}
			}
			return null;
		}

		/**
		 * Shapes are leaves, so only the root reports children.
		 */
		public int getChildCount(Object parent) {
			if (parent.equals(m_ROOT)){
				m_CSList.clear();
				LinkedList<ControllableShape3D> csList = 
					ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
				return csList.size();
				
			}
			return 0;
		}

		/**
		 * Linear search by equals over the current shape list; a child that is not found yields 0,
		 * the same as the first child.
		 */
		public int getIndexOfChild(Object parent, Object child) {
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = 
				ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
			if (csList != null && csList.size()>0){
				int i = 0;
				Iterator<ControllableShape3D> csIter = csList.iterator();
				ControllableShape3D cs;
				while(csIter.hasNext()){
					cs = csIter.next();
					if (cs.equals(child)){
						return i;
					}
					i++;
				}
			}
			return 0;
		}

		public Object getRoot() {
			
			return m_ROOT;
		}

		/**
		 * Only shapes are leaves; the root and any other object are treated as inner nodes.
		 */
		public boolean isLeaf(Object node) {
			if (node instanceof ControllableShape3D ){
				return true;
			}
			return false;
		}

		public void removeTreeModelListener(TreeModelListener l) {
			
		}

		/**
		 * Edits committed by the tree are ignored; rows change through their own checkbox action.
		 */
		public void valueForPathChanged(TreePath path, Object newValue) {
			
		}
	}
	

	/*
	 * Inner class which is root node for object browser tree. Run time build from
	 * scene graph
	 */
	private class RootNode implements TreeNode {
		/**
		 * Scratch list reused by each query, like the one in ObjectBrowserModel.
		 */
		LinkedList<ControllableShape3D> m_CSList  = new LinkedList<ControllableShape3D>();
		/**
		 * Enumerates the shapes found in the scene at call time.
		 */
		public Enumeration children() {
			
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = 
				ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
			return Collections.enumeration(csList);
		}

		public boolean getAllowsChildren() {
			
			return true;
		}

		/**
		 * Casts the shape to TreeNode; returns null when the scene holds no shapes.
		 */
		public TreeNode getChildAt(int childIndex) {
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = 
				ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
			if (csList != null && csList.size()>0){
				return (TreeNode)csList.get(childIndex);
			}
			return null;
		}

		public int getChildCount() {
			
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = 
				ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
			if (csList != null){
				return csList.size();
			}
			return 0;
		}

		/**
		 * Returns the node's position, or the shape count when the node is not among the shapes.
		 */
		public int getIndex(TreeNode node) {
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = 
				ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
			int i = 0;
			if (csList != null){
				Iterator<ControllableShape3D> csIter = csList.iterator();
				ControllableShape3D cs;
				while(csIter.hasNext()){
					cs = csIter.next();
					if (cs.equals(node)){
						return i;
					}
					i++;
				}		
			}
			return i;
		}

		/**
		 * The root has no parent.
		 */
		public TreeNode getParent() {			
			return null;
		}

		public boolean isLeaf() {
			return false;
		}
		/**
		 * Text used when the root is drawn as a string, the same caption as m_ChkBoxLabel.
		 */
		public String toString() {
			return " " + ResImg3D.L_IMAGES.toUpperCase();
		}
	}
	

	/**
	 * Editor returning the same panels as CheckRenderer, so a row's checkbox stays clickable while
	 * the row is being edited.
	 */
	class CheckEditor implements TreeCellEditor {
		public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected,
				boolean expanded, boolean leaf, int row) {
			if (value instanceof ControllableShape3D) {
				return (JPanel)((ControllableShape3D)value).getAttachedObject();
			}

			return m_ChkBoxPanel;
		}

		/**
		 * Returns the editor itself; ObjectBrowserModel.valueForPathChanged ignores whatever is
		 * committed.
		 */
		public Object getCellEditorValue() {
			return this;
		}

		public void addCellEditorListener(CellEditorListener l) {
			
		}

		public void removeCellEditorListener(CellEditorListener l) {
			
		}

		public void cancelCellEditing() {
			
		}

		/**
		 * Editing stops whenever asked, as nothing needs committing.
		 */
		public boolean stopCellEditing() {
			return true; 
		}

		/**
		 * A null event (editing started by code) or a single mouse click starts editing, so one
		 * click reaches the row checkbox; double clicks and key events do not.
		 */
		public boolean isCellEditable(EventObject eventObject) {
			if (eventObject == null)
				return true;

			if (eventObject instanceof MouseEvent) {
				MouseEvent mouseEvent = (MouseEvent)eventObject;
				if (mouseEvent.getClickCount() == 1) {
					return true;
				}
			}
			return false;
		}

		public boolean shouldSelectCell(EventObject eventObject) {
			return true;
		}
	}

	/**
	 * Closes all possible panels
	 */
	public void closeAllPanels() {
		
		// Closes sections 0 to 7 in index order; an exception from the panel manager is printed
		// and the remaining closes are skipped.
		try {
			m_PanelFiFo.close(0);
			m_PanelFiFo.close(1);
			m_PanelFiFo.close(2);
			m_PanelFiFo.close(3);
			m_PanelFiFo.close(4);
			m_PanelFiFo.close(5);
			m_PanelFiFo.close(6);
			m_PanelFiFo.close(7);
			}
		
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Open default panels
	 */
	public void openDefaultPanels() {
		
		// Opens sections from 7 down to 0; section 7 opens only when the renderer already holds a
		// volume. Without a renderer panel the first call throws and the exception is printed, so
		// no section is opened.
		try {	
			if (m_RendererPanel.getCubeRenderer().getVolume()!=null) {
				m_PanelFiFo.open(7);
			}	
			m_PanelFiFo.open(6);
			m_PanelFiFo.open(5);
			m_PanelFiFo.open(4);
			m_PanelFiFo.open(3);
			m_PanelFiFo.open(2);
			m_PanelFiFo.open(1);
			m_PanelFiFo.open(0);		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * This handle untoggling of all other mode buttons when new mode selected
	 */
	protected void untoggleModeButtons(JToggleButton activeButton) {
		
		// Clicking a selected button fires its own action, which switches its mode off, before the
		// caller sets the new mode.
		for(JToggleButton button : m_ModeButtons) {
			if(button != null && !button.equals(activeButton) && button.isSelected())
				button.doClick();
		}
	}
	
	/*
	 * This creates panel which consists of general buttons for canvas: set move mode, reset offset,
	 * add/remove profaceimage
	 */
	protected JPanel createGeneralControlsPanel() {
		// Wraps the general button panel, centered, in a Y-axis panel (1 is BoxLayout.Y_AXIS).
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(0.5f);					
				

		JPanel generalButtonPanel = createGeneralButtonPanel();
		panel.add(generalButtonPanel);
		generalButtonPanel.setAlignmentX(0.5f);
		
		return panel;
	}
	     
	
	/*
	 * This panel creates general button panel
	 */
	private JPanel createGeneralButtonPanel() {
		// Creates four buttons: move mode (toggle, mode button), reset offset, add scan and remove
		// scan (plain buttons). The flags passed to createButton change between them, so the order
		// below matters.
		JPanel panel;
		Action action = null;
		AbstractButton button = null;
		boolean isModeButton = true;
		boolean toggleButton = true;
		
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
			
		// Move
		action = new AbstractAction() {
			// Move mode: makes shapes movable, shows the coordinate system when a shape is
			// selected or alone, releases the other mode buttons and sets MOVE; releasing the
			// button turns movement and the coordinate system off and returns to VIEW.
			public void actionPerformed(ActionEvent e) {
				if (m_Canvas == null)
					return;
				if (m_MoveButton.isSelected()) {
					ControllableShape3D.setMovable(true);
					if (ControllableShape3D.getSelectedOrOnlyShape(m_Scene) != null) {
						ControllableShape3D.setShowCoordSys(true);
					}
					untoggleModeButtons(m_MoveButton);
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MOVE);
					m_LastGUIMode = PMCanvas3D.GUIMode.MOVE;
				}
				else {
					ControllableShape3D.setMovable(false);
					ControllableShape3D.setShowCoordSys(false);
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
		};
		m_MoveButton = (JToggleButton)createButton(action, ResImg3D.loadIcon("i_prof_move.png"), ResImg3D.loadIcon("i_prof_move_s.png"), 
				ResImg3D.loadIcon("i_prof_move_h.png"), ResImg3D.TIP_SET_MOVE_MODE, isModeButton, toggleButton);				
		buttonList.add(m_MoveButton);
				
		// Restore offset
		isModeButton = false;
		// The remaining buttons of this panel are plain buttons outside the mode group.
		toggleButton = false;
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onResetImageOffset();
			}
		};
		button = (JButton) createButton(action, ResImg3D.loadIcon("i_prof_restore.png"),
				ResImg3D.loadIcon("i_prof_restore_s.png"), ResImg3D.loadIcon("i_prof_restore_h.png"), 
				ResImg3D.TIP_RESET_OFFSET, isModeButton, toggleButton);		
		buttonList.add(button);
				
		// Add image
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {			
				// Opens a selection dialog over the patient's surface scans; on OK with a chosen
				// image, addProFaceImage loads it into the scene.
				SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(null, m_Img3DModule.m_ImagingProxy,
						m_Img3DModule.m_CPatient);
				sssd.setPreferredSize(new Dimension(400, 400));
				sssd.setMinimumSize(new Dimension(400, 400));
				sssd.setLocationRelativeTo(SurfaceScanUI.this);
				sssd.setVisible(true);
				if (sssd.getReturnValue() == JOptionPane.OK_OPTION) {
					CImage cimage = sssd.getSelectedImage();
					if (cimage != null) {
						addProFaceImage(cimage);
					}
				}
			}
		};
		button = createButton(action, ResImg3D.loadIcon("i_prof_addface.png"), ResImg3D.loadIcon("i_prof_addface_s.png"), 
				ResImg3D.loadIcon("i_prof_addface_h.png"), ResImg3D.TIP_ADD_PROFACE_IMAGE, isModeButton, toggleButton);		
		buttonList.add(button);
		
		// Remove image
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Removes the selected or only shape from the scene, refusing the main scan that
				// the canvas holds as current shape.
				ControllableShape3D selectedCS = ControllableShape3D.
				getSelectedOrOnlyShape(m_Scene);
				
				if (selectedCS == null)
					return;
				
				//do not delete main image!
				if (m_Canvas != null && m_Canvas.getCurrentCS() != null && 
						m_Canvas.getCurrentCS().equals(selectedCS)) {
					JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_THE_MAIN_IMAGE_CANT_BE_REMOVED,
							ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// The model's params get status 3 before the shape is detached; the params object
				// stays in whatever list holds it.
				SurfaceModel sm = (SurfaceModel)selectedCS.getUserData();
				if (sm != null) {
					SurfaceParams sp = sm.getSurfaceParams();
					if (sp!=null){
						sp.setStatus(3);
					}
				}
				if (selectedCS == null)
					return;
				
				// Clearing the user data drops the model reference from the detached shape.
				selectedCS.setUserData(null);				
				BranchGroup bg = null;
				Group bgParent = null;
				// Detaches the shape's BranchGroup, created with ALLOW_DETACH, from its parent; a
				// shape without the expected parents is left as it is.
				try {
				bg = (BranchGroup)(selectedCS.getParent());
				bgParent = (Group)bg.getParent();
				bgParent.removeChild(bg);
				}		
				catch (Exception ex){}
				
				selectedCS = null;
				// The tree re-reads the scene, so a redraw is all it needs.
				if (m_OBTree != null && m_OBTree.isVisible()) {
					SwingUtilities.invokeLater(m_OBTreeUpdater);
				}				
			}
		};
		button = (JButton)createButton(action, ResImg3D.loadIcon("i_prof_removeface.png"),
				ResImg3D.loadIcon("i_prof_removeface_s.png"), ResImg3D.loadIcon("i_prof_removeface_h.png"), 
				ResImg3D.TIP_REMOVE_PROFACE_IMAGE, isModeButton, toggleButton);			
		buttonList.add(button);		
		
		// Up to four buttons per row.
		int buttonsPerRow = 4;
		panel = PanelFactory.createEmptyPanel(1);
		UITools.addButtonsToPanel(panel, buttonList, buttonsPerRow);
		panel.setOpaque(false);

		//insert into button list!
		m_ButtonList.add(new String(ResImg3D.L_GENERAL));
		// The section label precedes its buttons in m_ButtonList.
		m_ButtonList.addAll(buttonList);
		
		return panel;
	}
	


    


	


/**
 * Loads a scan chosen by the user and appends it to the scene relative to m_CurrentScan. New
 * SurfaceParams take the stored offset and rotation when the image has them, otherwise zeros, and
 * are added to the current scan's list so the pose is kept with it. Failures are logged, and the
 * tree is refreshed in either case.
 */
public void addProFaceImage(CImage cimage) {
    try {
        boolean getPixels = true;
        boolean getThumbnail = false;
        // The passed image may carry only header data, so it is fetched again with pixel data and
        // without a thumbnail.
        cimage = m_Img3DModule.m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
        
        SurfaceParams surfaceParams = new SurfaceParams();
        surfaceParams.setImageID(cimage.getImageID());
        surfaceParams.setName(""); 
        
        // Subtypes 110 and 111 may carry a stored position (attributes 301-303) and rotation (304-306)
        if ((cimage.getImageSubType() == 110) ||
                (cimage.getImageSubType() == 111) ){
            
            if (cimage.getAttrib(CImage.AT_PF_OFFSET_X) != null) {
                surfaceParams.setX(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_X));
                surfaceParams.setY(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Y));
                surfaceParams.setZ(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Z));
                surfaceParams.setRotX(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X));
                surfaceParams.setRotY(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y));
                surfaceParams.setRotZ(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z));
            }
        }
        
        // Without a current scan the params are referenced only by the new model.
        if (m_CurrentScan != null) {
            surfaceParams.setRefImageID(m_CurrentScan.getImageID());
            m_CurrentScan.addSurfaceParams(surfaceParams);
        }
        
        // Subtype 111 is loaded as an import model and anything else as a profile image; no model
        // is passed in, so addCImage reads it from the image data.
        addCImage(cimage, surfaceParams, cimage.getImageSubType() == 111, null); 

    } catch(Exception ex) {
        RxLogWriter.writeLogMsg("SurfaceScanUI:createGeneralButtonPanel() - Failed to add image (id=" + cimage.getImageID() + ") - " + ex.getMessage(), true);
    }

    if (m_OBTree != null && m_OBTree.isVisible()) {
        SwingUtilities.invokeLater(m_OBTreeUpdater);
    }
    
}


/**
 * Moves the selected or only shape back to its model's reset offset, or to identity when the model
 * has none, and writes the same pose into its SurfaceParams. Shapes without a SurfaceModel go to
 * identity.
 */
public void onResetImageOffset() {
    ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
    if (selectedCS == null) return;
    
    if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) {
        SurfaceModel sm = (SurfaceModel) selectedCS.getUserData();
        Matrix4d resetOffset = sm.getResetOffset();
        Vector3d eulerAngles = new Vector3d();
        if (resetOffset == null) {
            resetOffset = new Matrix4d();
            resetOffset.setIdentity();
        }
        // The offset is split into translation (m03, m13, m23) and Euler angles so the params
        // store the same pose the shape receives.
        MatrixOp.getEulerAngles(resetOffset, eulerAngles);
        
        if (sm.getSurfaceParams() != null) {
            sm.getSurfaceParams().setX(resetOffset.m03);
            sm.getSurfaceParams().setY(resetOffset.m13);
            sm.getSurfaceParams().setZ(resetOffset.m23);
            sm.getSurfaceParams().setRotX(eulerAngles.x);
            sm.getSurfaceParams().setRotY(eulerAngles.y);
            sm.getSurfaceParams().setRotZ(eulerAngles.z);
        }
        
        selectedCS.setMatrix(resetOffset);
    }
    else {
        Matrix4d identity = new Matrix4d();
        identity.setIdentity();
        selectedCS.setMatrix(identity);
    }
}

/**
 * Builds the three adjustment sliders side by side: contrast and brightness range from -50 to 50,
 * sharpen from -30 to 0, each starting at the stored value.
 */
protected JPanel createAdjustPanel() {

	JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	adjustPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	adjustPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    
	JPanel wpanel = createSliderPanel("d_contrast.png", m_WindowSlider, m_WindowLabel);
	
	m_WindowSlider.setMaximum(50);
	m_WindowSlider.setMinimum(-50);
	m_WindowSlider.setInverted(false);
	m_WindowSlider.setValue(m_Contrast);
        m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
	m_WindowLabel.setFont(VoxelCubeUI.m_SmallFont);
	m_WindowLabel.setText(Integer.toString(m_Contrast));
 
	JPanel lpanel = createSliderPanel("d_brightness.png", m_LevelSlider, m_LevelLabel);

	m_LevelSlider.setMaximum(50);
	m_LevelSlider.setMinimum(-50);
	m_LevelSlider.setInverted(false);
	m_LevelSlider.setValue(0);
	m_LevelSlider.setValue(m_Brightness);
        m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
	m_LevelLabel.setFont(VoxelCubeUI.m_SmallFont);
	m_LevelLabel.setText(Integer.toString(m_Brightness));
	
	JPanel spanel = createSliderPanel("d_transparency.png", m_SharpenSlider, m_SharpenLabel);
	
	m_SharpenSlider.setMaximum(0);
	m_SharpenSlider.setMinimum(-30);
	m_SharpenSlider.setInverted(false);
	
	m_SharpenSlider.setValue(0);
	m_SharpenSlider.setValue(m_Sharpen);
    m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
	m_SharpenLabel.setFont(VoxelCubeUI.m_SmallFont);
	m_SharpenLabel.setText(Integer.toString(m_Sharpen));

	// Sliders sit in one row with 2 pixel gaps.
	JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	panel.setAlignmentX(Component.CENTER_ALIGNMENT);

	panel.add (wpanel);
	panel.add(Box.createRigidArea(new Dimension(2, 0))); 

	panel.add(lpanel);
	
	panel.add(Box.createRigidArea(new Dimension(2, 0))); 

	panel.add(spanel);
	
	adjustPanel.add(panel);
	    
	adjustPanel.add(Box.createVerticalStrut(10)); 
  
	return adjustPanel;
}

/**
 * Builds an image-processing button panel from an empty button list, so it holds no buttons; the
 * section label is still appended to m_ButtonList when it runs.
 */
private JPanel createAdjustButtonPanel() {
    Action action = null;
    boolean isModeButton = true;
    boolean toggleButton = true; 
    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
    int buttonsPerRow = 4; 

    int buttonPanelType = BoxLayout.Y_AXIS;
    JPanel buttonPanel = PanelFactory.createEmptyPanel(buttonPanelType);

    UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
    buttonPanel.setOpaque(false);

    m_ButtonList.add(new String(ResImg3D.L_IMAGE_PROCESSING));
    m_ButtonList.addAll(buttonList);

    return buttonPanel;
}


/**
 * Builds the ROI section: a toggle for free-form ROI drawing and a button that clears the drawn
 * ROI.
 */
protected JPanel createROIControlsPanel() {
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    panel.setAlignmentX(Component.CENTER_ALIGNMENT);
    
    Action action = null;
    boolean isModeButton = false;
    boolean toggleButton = false;
    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
    AbstractButton button;

    // Toggles free-form ROI drawing on the canvas
    action = new AbstractAction() {
        // The four paintbrushes are deselected with setSelected, which fires no action events, so
        // their own mode changes do not run.
        public void actionPerformed(ActionEvent e) {
	    m_TrimPaintbrush.setSelected(false);
	    m_EraserPaintbrush.setSelected(false);
	    m_AfterPaintbrush.setSelected(false);
	    m_BeforePaintbrush.setSelected(false);
            
            if (m_Canvas == null) return; 

            // Pressed: releases other modes and draws a GENERAL_PATH ROI in ROI mode; released:
            // clears the ROI and returns to VIEW.
            if (m_ROIButton.isSelected() == true) {
                untoggleModeButtons(m_ROIButton);
                m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
                m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
                m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
            } else {
            m_Canvas.clearROI();     
            m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
            }
       }
    };
    
    isModeButton = false;
    toggleButton = true;
    m_ROIButton = (JToggleButton) createButton(action,
            ResImg3D.loadIcon("i_prof_drawroi.png"),
            ResImg3D.loadIcon("i_prof_drawroi_s.png"),
            ResImg3D.loadIcon("i_prof_drawroi_h.png"),
            ResImg3D.TIP_DRAW_ROI, isModeButton, toggleButton);
    buttonList.add(m_ROIButton);
    
     // Clear-ROI button: also deselects the paintbrushes, then clears the drawn region.
     action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            m_TrimPaintbrush.setSelected(false);
	    m_EraserPaintbrush.setSelected(false);
	    m_AfterPaintbrush.setSelected(false);
	    m_BeforePaintbrush.setSelected(false);
            
            if (m_Canvas == null) return; 
            
            m_Canvas.clearROI(); 
        }
    };
    
    toggleButton = false;
    button = (JButton) createButton(action,
            ResImg3D.loadIcon("i_prof_trimface.png"),
            ResImg3D.loadIcon("i_prof_trimface_s.png"),
            ResImg3D.loadIcon("i_prof_trimface_h.png"),
            ResImg3D.TIP_CLEAR_ROI, isModeButton, toggleButton);
    buttonList.add(button);
    
    int buttonsPerRow = 4;
    int buttonPanelType = BoxLayout.Y_AXIS;
    JPanel buttonPanel = PanelFactory.createEmptyPanel(buttonPanelType);

    UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
    buttonPanel.setOpaque(false);
    
    m_ButtonList.add(new String(ResImg3D.L_ROI));

    m_ButtonList.addAll(buttonList);
    
    panel.add(buttonPanel);
    buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

    return panel;
}

/**
 * Shared warning for models whose getSupportsROIOperations is false.
 */
private void showROIOpsNotSupportedError() {
    JOptionPane.showMessageDialog(m_DialogOwner,
            "This image does not support ROI operations.",
            ResImg3D.MSG_WARNING,
            JOptionPane.INFORMATION_MESSAGE);
}

/**
 * Builds the trim section: a trim paintbrush toggle, a trim button that cuts with the drawn ROI,
 * and a reset-trim button that restores all triangles and saves the cleared mask.
 */
protected JPanel createTrimControlsPanel() {
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    panel.setAlignmentX(Component.CENTER_ALIGNMENT);
    
    Action action = null;
    boolean isModeButton = false;
    boolean toggleButton = false;
    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
    AbstractButton button;

    // Toggles the trim paintbrush; painting with it triggers onTrim()
    action = new AbstractAction() {
        // The other paintbrushes and the ROI toggle are deselected without firing their actions.
        public void actionPerformed(ActionEvent e) {
            m_BeforePaintbrush.setSelected(false);
	    m_EraserPaintbrush.setSelected(false);
	    m_AfterPaintbrush.setSelected(false);
	    m_ROIButton.setSelected(false);

            if (m_Canvas == null) return; 
            
            // While pressed, red painting with TRIM_PAINTBRUSH is active and the canvas receives
            // an action that calls onTrim; onTrim checks this button to choose the painted-ROI
            // path.
            if (m_TrimPaintbrush.isSelected() == true) {
                untoggleModeButtons(m_TrimPaintbrush);
                m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
                m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
                m_Canvas.setROIType(PMCanvas3D.ROIType.TRIM_PAINTBRUSH);
                m_Canvas.setSelectionColor(Color.RED);
                
                Action trimAction = new AbstractAction() {
                    public void actionPerformed(ActionEvent ae) {
                        onTrim();
                    }
                };
                
                m_Canvas.setTrimAction( trimAction );
            }
            else {
                // Released: clears the ROI and returns the canvas to VIEW with the default path
                // ROI.
                m_Canvas.clearROI();     
                m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
                m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
            }
        }
    };
    
    isModeButton = false;
    toggleButton = true;
    m_TrimPaintbrush = (JToggleButton) createButton(action,
            ResImg3D.loadIcon("i_ROI_trim_eraser.png"),
            ResImg3D.loadIcon("i_ROI_trim_eraser_s.png"),
            ResImg3D.loadIcon("i_ROI_trim_eraser_h.png"),
            ResImg3D.TIP_TRIM_PAINTBRUSH, isModeButton, toggleButton);
    buttonList.add(m_TrimPaintbrush);
    
    // Trim button: cuts with whatever ROI is currently drawn, painted or path, through onTrim.
    action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            onTrim();
        }
    };
    
    isModeButton = false;
    toggleButton = false;
    button = createButton(action,
            ResImg3D.loadIcon("i_prof_trimface.png"),
            ResImg3D.loadIcon("i_prof_trimface_s.png"),
            ResImg3D.loadIcon("i_prof_trimface_h.png"),
            ResImg3D.L_TRIM, isModeButton, toggleButton);
    buttonList.add(button);
    
    // Resets the trim of the selected surface, saves the cleared triangle mask and rebuilds its scene node
    action = new AbstractAction() {
        // Reset trim: restores the selected or only shape's triangles, saves the cleared
        // disabled-triangle mask to the image as binary attribute 300 when the model reports a
        // dirty cut, and rebuilds the shape's branch group at the same position. For the current
        // scan shown as overlay 1, the mask is saved again on m_CurrentScan and the overlay is
        // re-added so the renderer shows the untrimmed surface.
        public void actionPerformed(ActionEvent e) {
            ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
            if (selectedCS == null) return;
            
            SurfaceModel sm = null;
            if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) {
                sm = (SurfaceModel) selectedCS.getUserData();
                
                Transform3D tfxLocalInWorld = new Transform3D();
                // The world transform is read before the shape is discarded, so the rebuilt shape
                // keeps its pose.
                selectedCS.getTransform(tfxLocalInWorld);
                
                sm.resetCut();
                
                boolean isCutDirty = false;
                if (sm instanceof ProFaceImage) {
                    ProFaceImage profaceImage = (ProFaceImage) sm;
                    isCutDirty = profaceImage.isCutDirty();
                }
                else if (sm instanceof ImportModel) {
                    ImportModel importModel = (ImportModel) sm;
                    isCutDirty = importModel.isCutDirty();
                }
                if (isCutDirty) {
                    CImage cimage = null;
                    try {
                        boolean getPixels = true;
                        boolean getThumbnail = false;
                
                        ImageInfo ii = new ImageInfo();
                        ii.setImageID(sm.m_ImageID);
                    
                        // The image is fetched by the model's image id so the binary attribute and
                        // the update go to the stored image.
                        cimage = m_Img3DModule.m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
                        if (cimage != null) {
                            boolean[] disabledTriangleArray = sm.getDisabledTriangleArray();
                            // Packs the boolean per-triangle mask into a bit array; a null result
                            // skips the save.
                            byte[] triangleBitArray = ProFaceImageReader.getDisabledTriangleBitArray(disabledTriangleArray);
                            if ( triangleBitArray != null ) {
                                int userID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
                                // attribute 300 holds the disabled triangle bit array
                                ImageAttrib attrib = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile(userID, cimage, 300, triangleBitArray);
                                if (attrib != null) {
                                    cimage.replaceAttribute(attrib);
                                }
                                m_Img3DModule.m_ImagingProxy.updateImage(cimage);
                            }
                        }
                    } catch(Exception ex) {
                        System.out.println("Failed to save disable triangle array");
                    }
                }
                
                // Comment, parent and child index are kept so the rebuilt shape lands at the same
                // place in the scene and thus in the same row of the object browser, which lists
                // shapes in scene order.
                String comment = selectedCS.getComment();
                Group bgParent = null; 
                int childIndex = 0; 
                try {
                    BranchGroup bg = (BranchGroup) selectedCS.getParent();
                    bgParent = (Group) bg.getParent();
                    childIndex = bgParent.indexOfChild(bg);
                    bgParent.removeChild(bg);
                }
                catch (Exception ex) {}
                
                // Current-shape status and group membership are read before the user data is
                // cleared, so the rebuilt shape can take them over.
                boolean isCurCS = selectedCS.equals(m_Canvas.getCurrentCS());
                FITGroup fitGrp = FITGroup.NONE;
                if (getM_GroupA() == selectedCS) {
                    fitGrp = FITGroup.A;
                }
                else if (getM_GroupB() == selectedCS) {
                    fitGrp = FITGroup.B;
                }
                
                selectedCS.setUserData(null);
                selectedCS = null; 
                
                // The rebuilt shape is created selected, as the shape being edited.
                boolean selected = true;
                BranchGroup bg = getImageBranchGroup(sm, tfxLocalInWorld, null, fitGrp, isCurCS, selected, comment);
                bgParent.insertChild(bg, childIndex);
                
                if (m_OBTree != null && m_OBTree.isVisible()) {
                   SwingUtilities.invokeLater(m_OBTreeUpdater);
                }
                
                // Keep the overlay of the current scan in sync with the reset trim
                if (isCurCS && sm instanceof ProFaceImage) {
                    ProFaceImage pfi = (ProFaceImage) sm;
                    
                    // Only when overlay 1 shows the current scan's image id are the mask saved and
                    // the overlay reloaded.
                    Overlay overlay = m_ImageController.getOverlay(1);
                    if (overlay != null && overlay.getPfImageID() == m_CurrentScan.getImageID())
                    {
                        try {
                            boolean[] disabledTriangleArray = pfi.getDisabledTriangleArray();
                            if ( disabledTriangleArray != null) {
                                // For the overlay the bit array is built with the grid width and
                                // height variant, unlike the image save above.
                                byte[] triangleBitArray = ProFaceImageReader.getDisabledTriangleBitArray(pfi.getGridWidth(), pfi.getGridHeight(), disabledTriangleArray);
                                if ( triangleBitArray != null ) {
                                    int userID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
                                    ImageAttrib attrib = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile(userID, m_CurrentScan, 300, triangleBitArray);
                                    if (attrib != null) {
                                        m_CurrentScan.replaceAttribute(attrib);
                                    }
                                }
                            }
                        } catch (Exception ex) {}
                        
                        // Deleting and re-adding the overlay makes the renderer pick up the
                        // changed mask.
                        if (m_RendererPanel != null) {
                            m_RendererPanel.deleteOverlay(overlay, false);
                            m_RendererPanel.addOverlay(overlay, true);
                        }
                    }
                }
            }
        }
    };
    
    isModeButton = false;
    toggleButton = false;
    button = createButton(action,
            ResImg3D.loadIcon("i_prof_trimreset.png"),
            ResImg3D.loadIcon("i_prof_trimreset_s.png"),
            ResImg3D.loadIcon("i_prof_trimreset_h.png"),
            ResImg3D.TIP_RESET_TRIM, isModeButton, toggleButton);
    buttonList.add(button);
    
    int buttonsPerRow = 4;
    int buttonPanelType = BoxLayout.Y_AXIS;
    JPanel buttonPanel = PanelFactory.createEmptyPanel(buttonPanelType);

    UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
    buttonPanel.setOpaque(false);
    
    m_ButtonList.add(new String(ResImg3D.L_TRIM));
    m_ButtonList.addAll(buttonList);
    
    panel.add(buttonPanel);
    buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

    return panel;
}


	//GUI
	
	
	//Toolbar
	
	
	
	
	
	
	
	
	public void onTrim()
	{
		// Cuts triangles of the selected or only shape with the current ROI, saves the
		// disabled-triangle mask when the cut is dirty, rebuilds the shape in place and, for the
		// current scan shown as overlay 1, saves the mask on that scan and reloads the overlay.
		// Models without ROI support get a warning and are left alone.
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if (selectedCS==null)
			return;
		
		SurfaceModel sm = null;
		if (selectedCS.getUserData()!=null && selectedCS.getUserData() instanceof SurfaceModel)
		{
			sm = (SurfaceModel)selectedCS.getUserData();
			if (!sm.getSupportsROIOperations())
			{
				showROIOpsNotSupportedError();
				return;
			}
			
			// Profile images are tested with the plain world transform; import models use the
			// transform combined with the shape's m_TfxOffset.
			Transform3D tfxLocalInWorld = new Transform3D();
			selectedCS.getTransform(tfxLocalInWorld);
				
			Transform3D tfxWithOffset = new Transform3D(tfxLocalInWorld);
			tfxWithOffset.mul(selectedCS.m_TfxOffset);

			if (sm instanceof ProFaceImage)
			{
				
				int[] indices = sm.getIndices();
				Point3d[] mesh = sm.getMesh(); 
	
				int[] trianglesToRemove = null;
				// Path ROI: peels the mesh in layers. Each pass takes the visible triangles inside
				// the ROI, adds them to the removal list and continues with the triangles outside,
				// so triangles hidden behind the first layer are removed by later passes.
				if (!m_TrimPaintbrush.isSelected())
				{
					// Accumulator sized for the initial index array, which the passes only shrink.
					int[] allVisibleTriangles = new int[indices.length];
					boolean redoTrim = true;
					int count=0;
					do
					{
						int[] visibleTriangles = null;	
						// Example: with 900 entries, a first pass finding 300 visible leaves 600
						// for the next pass; if that pass finds 0, the loop ends with count 300.
						visibleTriangles = m_Canvas.getTrianglesWithinROI(indices, mesh, null, tfxLocalInWorld, true, false);
						if (visibleTriangles.length == 0)
							redoTrim = false;
						
						// A pass that would remove everything still left aborts the whole trim
						// with a warning before anything is cut.
						if (indices.length == visibleTriangles.length)
						{
							JOptionPane.showMessageDialog(m_DialogOwner, "All triangles can't be removed from mesh.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
							return;
						}
						
						System.arraycopy(visibleTriangles, 0, allVisibleTriangles, count, visibleTriangles.length);
						count +=visibleTriangles.length;
						
						// The next pass works on the triangles outside the ROI: the array is sized
						// from the counts and filled from the canvas's outside list, and without
						// that list the loop ends after this pass.
						indices = new int[indices.length - visibleTriangles.length];
						
						if (m_Canvas.getTrianglesOutsideROI()!=null)
							System.arraycopy(m_Canvas.getTrianglesOutsideROI(), 0, indices, 0, indices.length);
						else
							redoTrim = false;
					}
					while (redoTrim);
					
					trianglesToRemove = new int[count];
					System.arraycopy(allVisibleTriangles, 0, trianglesToRemove, 0, count);
				}
				else
				{
					// Paintbrush ROI: one pass over the painted region.
					trianglesToRemove = m_Canvas.getTrianglesWithinPaintedROI(indices, mesh, null, tfxLocalInWorld);
				}

				// The removal is applied to the model at once; the shape is rebuilt further down.
				sm.cutData(trianglesToRemove);
			}
			else if (sm instanceof ImportModel)
			{
				int[] indices = sm.getIndices();
				Point3f[] meshF = sm.getNodes();
				
				boolean paintedROI = false;
				if (m_TrimPaintbrush.isSelected())
					paintedROI = true;
	
				// Import models get a new mask from the canvas; its set entries are OR-ed into the
				// current mask when both have the same length, so earlier trims are kept.
				boolean[] currentDisabledTriangleArray = sm.getDisabledTriangleArray();
				boolean[] newDisabledTriangleArray = m_Canvas.getTrimmedSTL(indices, meshF, tfxWithOffset, paintedROI);

				//Set all the new disabled triangles in the current disabled triangle array, if the arrays match.
				if (currentDisabledTriangleArray!=null && currentDisabledTriangleArray.length==newDisabledTriangleArray.length)
				{
					for (int i=0; i<currentDisabledTriangleArray.length; i++)
					{
						if (newDisabledTriangleArray[i]==true)
							currentDisabledTriangleArray[i] = true;
					}
				}
					
				// If no triangle would remain outside the ROI, the trim stops with a warning
				// before the merged mask is set on the model.
				if (m_Canvas.getTriangleCountOutsideROI()==0)
				{
					JOptionPane.showMessageDialog(m_DialogOwner, "All triangles can't be removed from mesh.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					return;
				}

				sm.setDisabledTriangleArray(currentDisabledTriangleArray);				
			}

			
			boolean isCutDirty = false;
			if (sm instanceof ProFaceImage)
			{
				ProFaceImage profaceImage = (ProFaceImage) sm;
				isCutDirty = profaceImage.isCutDirty();
			}
			else if (sm instanceof ImportModel)
			{
				ImportModel importModel = (ImportModel) sm;
				isCutDirty = importModel.isCutDirty();
			}

			// Dirty cut: the mask is written to the stored image as a binary attribute and the
			// image updated; a failure only prints a message.
			if (isCutDirty)
	        {
	        	CImage cimage = null;
				try 
				{
					boolean getPixels = true;
					boolean getThumbnail = false;
					ImageInfo ii = new ImageInfo();
					ii.setImageID(sm.m_ImageID);
					cimage = m_Img3DModule.m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
					if (cimage!=null)
					{
						boolean[] disabledTriangleArray = sm.getDisabledTriangleArray();
						byte[] triangleBitArray = ProFaceImageReader.getDisabledTriangleBitArray(disabledTriangleArray);
						if (triangleBitArray!=null)
						{
					    	int userID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
						    ImageAttrib attrib = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile(userID,
						    				cimage, 300, triangleBitArray);
							if (attrib!=null)
								cimage.replaceAttribute(attrib);
							m_Img3DModule.m_ImagingProxy.updateImage(cimage);
						}
					}
				}
				catch (Exception e) 
				{
					System.out.println("Failed to save disable triangle array");
				}
	        }

			
			// The shape is replaced rather than updated: the old branch group is detached and a
			// new one built from the cut model goes in at the same child index.
			String comment = selectedCS.getComment();
			Group bgParent = null;
			int childIndex = 0;
			
			try
			{
				BranchGroup bg = (BranchGroup)selectedCS.getParent();
				bgParent = (Group)bg.getParent();
				childIndex = bgParent.indexOfChild(bg);
				bgParent.removeChild(bg);
			}
			catch(Exception ex)
			{}
			
			boolean isCurCS = selectedCS.equals(m_Canvas.getCurrentCS());
			
			FITGroup fitGrp = FITGroup.NONE;
			if (getM_GroupA()==selectedCS)
				fitGrp = FITGroup.A;
			else if (getM_GroupB()==selectedCS)
				fitGrp = FITGroup.B;
			
			selectedCS.setUserData(null);
			selectedCS = null;
			
			boolean selected = true;				
			// Rebuilt with the old pose, group, current-shape status and comment, and selected.
			BranchGroup bg = getImageBranchGroup(sm, tfxLocalInWorld, null, fitGrp, isCurCS, selected, comment);
			bgParent.insertChild(bg, childIndex);
			
			if (isCurCS && sm instanceof ProFaceImage)
			{
				ProFaceImage pfi = (ProFaceImage)sm;

				//Refresh the overlay that shows the freshly trimmed current scan
				Overlay overlay = m_ImageController.getOverlay(1);
				if (overlay!=null)
				{
					// Only when overlay 1 shows this scan is its mask saved on m_CurrentScan and
					// the overlay reloaded in the renderer; save errors are ignored.
					if (overlay.getPfImageID()==m_CurrentScan.getImageID() )
					{
						//The currently overlaying image has changed, needs to be re-trimmed
						try
						{
							boolean[] disabledTriangleArray = pfi.getDisabledTriangleArray();
							if (disabledTriangleArray!=null)
							{
								byte[] triangleBitArray = ProFaceImageReader.getDisabledTriangleBitArray(pfi.getGridWidth(), pfi.getGridHeight(), disabledTriangleArray);
								if (triangleBitArray!=null)
								{
							    	int userID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
								    ImageAttrib attrib = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile(userID,
								    				m_CurrentScan, 300, triangleBitArray);
									if (attrib!=null)
										m_CurrentScan.replaceAttribute(attrib);
								}
							}
						}
						catch (Exception e) 
						{
						}


						if (m_RendererPanel!=null)
						{
							m_RendererPanel.deleteOverlay(overlay, false);
							m_RendererPanel.addOverlay(overlay, true);
						}
					}
				}
			}

			if (m_OBTree!=null && m_OBTree.isVisible())
				SwingUtilities.invokeLater(m_OBTreeUpdater);
		}
	}
	
	/**
	 * Same as the full overload with the new shape not selected.
	 */
	protected BranchGroup getImageBranchGroup(SurfaceModel sm, Transform3D offset, Color3f[] colors, FITGroup fitGrp, boolean setAsCurrentCS, String comment)
	{
		boolean selected = false;
		return getImageBranchGroup(sm, offset, colors, fitGrp, setAsCurrentCS, selected, comment);
	}
	
	/**
	 * Wraps a model in a new ControllableShape3D inside a detachable, compiled BranchGroup and
	 * restores what a rebuilt shape needs: pose, visibility from SurfaceParams, a browser row,
	 * current-shape status, fitting group and deviation-map ownership. The caller attaches the
	 * returned group.
	 */
	protected BranchGroup getImageBranchGroup(SurfaceModel sm, Transform3D offset, Color3f[] colors, FITGroup fitGrp, boolean setAsCurrentCS, boolean selected, String comment)
	{
		// With colours the shape is built with per-vertex colours, as the deviation map needs;
		// otherwise the model's own appearance is used.
		Shape3D shape = null;
		if (colors==null)
			shape = sm.getShape3D();
		else
			shape = sm.getShape3D(colors);
		
		// The current scan gets a gray bounding box and a white browser label, other shapes dark
		// gray and gray.
		Color bbColor = setAsCurrentCS ? Color.GRAY : Color.DARK_GRAY; 
		ControllableShape3D cs = new ControllableShape3D(m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp, shape, sm.getName(), bbColor, (sm instanceof ImportModel));
		cs.setUserData(sm);
		// Every shape created in this class skips the control volume.
		cs.setSkipControlVolume(true);
		cs.setComment(comment);
		
		Color labelColor = setAsCurrentCS ? Color.WHITE : Color.GRAY; 
		boolean visible = true;
		if (sm.getSurfaceParams()!=null)
		{
			// A params visible value of 0 means shown; any other value hides the shape and unticks
			// its checkbox.
			visible = sm.getSurfaceParams().getVisible()==0;
			if (!visible)
				cs.setVisible(false);
		}
		
		// The browser row is built and attached to the shape before the transform is applied.
		createOBTreeLeafPanel(cs, sm.getName(), labelColor, visible, comment);
		
		if (offset!=null)
			cs.setTransform(offset);
		
		// Makes the new shape the canvas's current shape, which marks the main scan for the
		// removal check and the fitting annotation reset.
		if (setAsCurrentCS)
		{
			m_Canvas.setCurrentCS(cs);
		}
		
		// Group pointers move to the new shape so A and B do not keep pointing at the discarded
		// one.
		if (fitGrp==FITGroup.A)
		{
			setM_GroupA(cs);
		}
		else if (fitGrp==FITGroup.B)
		{
			setM_GroupB(cs);
		}
		
		// A model still showing its colour map makes this shape the one updateDeviationColors
		// restores later.
		if (sm.getShowColorMap()==true)
			m_DeviationControlCS = cs;

		cs.setSelected(selected);		

		// ALLOW_DETACH lets trim, deviation updates and removal detach this group while live, and
		// ALLOW_CHILDREN_EXTEND allows live additions; both are set before compile, after which
		// capabilities can no longer be changed.
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.addChild(cs);
		bg.compile();
		
		return bg;
	}
	
	/**
	 * Keeps a browser row in step with its shape: a gray border marks selection, the checkbox
	 * follows visibility, and selection changes also update slider enablement and the move-mode
	 * coordinate system.
	 */
	private class CSListener implements CSSelectionListener, CSVisibilityListener
	{
		Border m_NotSelectedBorder;
		Border m_SelectedBorder;
		JPanel m_Panel;
		JLabel m_Label;
		JCheckBox m_ChkBox;
		
		public CSListener(JPanel panel, JLabel label, JCheckBox chkBox)
		{
			m_Panel = panel;
			m_Label= label;
			m_ChkBox = chkBox;
			
			// The 1 pixel empty border keeps the row the same size as with the 1 pixel line border
			// used when selected.
			m_NotSelectedBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
			m_SelectedBorder =  BorderFactory.createLineBorder(Color.GRAY);
			
			m_Panel.setBorder(m_NotSelectedBorder);
		}

		@Override
		public void selectionChanged(boolean selected) 
		{
			if (selected)
				m_Panel.setBorder(m_SelectedBorder);
			else
				m_Panel.setBorder(m_NotSelectedBorder);			
			
			// Slider enablement is decided by the scene's selected or only shape, which need not
			// be this row's shape.
			ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
			if (cs!=null && cs.getUserData()!=null && cs.getUserData() instanceof SurfaceModel)
			{
				SurfaceModel sm = (SurfaceModel) cs.getUserData();
				setSliders(sm.getSurfaceParams().getImageID());
				// In move mode the coordinate system shows only for a selected shape whose
				// checkbox is ticked.
				if (m_MoveButton.isSelected())
				{
					if (selected && m_ChkBox.isSelected())
						ControllableShape3D.setShowCoordSys(true);
					else
						ControllableShape3D.setShowCoordSys(false);
				}
			}
			// Redraws the tree unless calibration is running.
			if (!m_calibrating)
				m_OBTree.updateUI();
		}

		@Override
		public void visibilityChanged(boolean visible) 
		{
			// setSelected fires no action event, so ChkBoxAction does not run and the params are
			// not changed again.
			m_ChkBox.setSelected(visible);
			if (!m_calibrating)
				m_OBTree.updateUI();
		}

		@Override
		public void overlaySelectionChanged(boolean isOverlay) 
		{
			if (!m_calibrating)
				m_OBTree.updateUI();
		}
	}
	
	/**
	 * Builds the browser row for a shape: a 100 pixel name label that selects the shape on press,
	 * a visibility checkbox and the comment. The row is attached to the shape for the tree
	 * renderer and editor, and a CSListener keeps it in step; the parameter named selected sets
	 * the checkbox, that is the visibility.
	 */
	private JPanel createOBTreeLeafPanel(ControllableShape3D cs, String name, Color textColor, boolean selected, String comment)
	{
		JPanel chkBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		chkBoxPanel.setBackground(Color.BLACK);		
		
		chkBoxPanel.setPreferredSize(new Dimension(300, 24));
		
		JLabel chkBoxLabel = new JLabel(name);
		chkBoxLabel.setMinimumSize(new Dimension(100, 24));
		chkBoxLabel.setPreferredSize(new Dimension(100, 24));
		chkBoxLabel.setMaximumSize(new Dimension(100, 24));
		chkBoxLabel.setSize(new Dimension(100, 24));
		chkBoxLabel.addMouseListener(new OBTreePanelMouseListener(cs));
		chkBoxLabel.setForeground(textColor);
		chkBoxLabel.setBackground(Color.BLACK);
				
		JCheckBox chkBox = new JCheckBox();
		chkBox.setSelected(selected);
		chkBox.addActionListener(new ChkBoxAction(cs));
		
		
		// Component order is label, spacer, checkbox, spacer, comment; the two-surface measurement
		// code reads the checkbox as component 2.
		chkBoxPanel.add(chkBoxLabel);
		chkBoxPanel.add(Box.createRigidArea(new Dimension(10,0)));
		chkBoxPanel.add(chkBox);
		chkBoxPanel.add(Box.createRigidArea(new Dimension(10,0)));		
		
		JLabel commentLabel = new JLabel(comment);
		commentLabel.setForeground(textColor);
		commentLabel.setBackground(Color.BLACK);
		
		chkBoxPanel.add(commentLabel);
		
		cs.setAttachedObject(chkBoxPanel);		 
		
		CSListener csl = new CSListener(chkBoxPanel, chkBoxLabel, chkBox);
		cs.addSelectionListener(csl);
		cs.addVisibilityListener(csl);
		
		return chkBoxPanel; 
	}
	
	/**
	 * Builds the rendering-mode section: wireframe, surface-only and parallel-projection toggles.
	 */
	protected JPanel createRendModeControlsPanel() 
	{
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);

		Action action = null;
		boolean isModeButton   = true;		
		boolean toggleButton   = true;
		
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();		
		
		//Wireframe mode
		 action = new AbstractAction(){
			// Wireframe: for every surface model, fill follows the button (pressed means no fill)
			// and the shape receives the rebuilt appearance.
			public void actionPerformed(ActionEvent e)
	        {
		        JToggleButton wireframeButton = (JToggleButton) e.getSource();			        
		        
		        LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		        ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
		        for (ControllableShape3D cs : controlledShapes)
		        {
		        	if (cs!=null && cs.getUserData()!=null && cs.getUserData() instanceof SurfaceModel)
					{
						SurfaceModel sm = (SurfaceModel)cs.getUserData();
						if (sm!=null)
						{
							sm.setFill(!wireframeButton.isSelected());

							Appearance app = sm.getAppearance();
							if (app!=null && cs.getShape()!=null)
								cs.getShape().setAppearance(app);
						}
					}
		        }
	        }
		 };
		
		 m_WireframeButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_wireframe.png"),
					ResImg3D.loadIcon("i_prof_wireframe_s.png"), ResImg3D.loadIcon("i_prof_wireframe_h.png"), ResImg3D.TIP_WIREFRAME, isModeButton, toggleButton);
		 buttonList.add(m_WireframeButton);			

		//Surface mode
		action = new AbstractAction() {
			// Surface: pressed hides textures on every profile model; import models get texture
			// display off in either state and keep their current appearance.
			public void actionPerformed(ActionEvent e)
	        {
		        JToggleButton surfaceButton = (JToggleButton) e.getSource();

		        LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		        ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
		        for (ControllableShape3D cs : controlledShapes)
		        {
		        	if (cs!=null && cs.getUserData()!=null && cs.getUserData() instanceof SurfaceModel)
					{
						SurfaceModel sm = (SurfaceModel)cs.getUserData();
						if (sm!=null)
						{
							//Imported models never show a texture and keep their appearance
							if (sm instanceof ImportModel)
							{
								sm.setShowTexture(false);
								continue;
							}
							sm.setShowTexture(!surfaceButton.isSelected());

							Appearance app = sm.getAppearance();
							if (app!=null && cs.getShape()!=null)
								cs.getShape().setAppearance(app);
						}
					}
		        }
	        }
		};

		m_SurfaceButton = (JToggleButton)createButton( action, ResImg3D.loadIcon("i_prof_surface.png"),
					ResImg3D.loadIcon("i_prof_surface_s.png"), ResImg3D.loadIcon("i_prof_surface_h.png"), ResImg3D.TIP_SURFACE,
					isModeButton, toggleButton );

		buttonList.add(m_SurfaceButton);
		
		
		//Parallel projection mode
		action = new AbstractAction() {
			// Parallel projection: the first press also creates the fitting dialog, which takes
			// the canvas's projection flag when constructed.
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton parallelProjectionButton = (JToggleButton)e.getSource();
				
				if (parallelProjectionButton.isSelected())
				{
					m_Canvas.setProjectionMode(PMCanvas3D.ProjectionMode.PARALLEL);
					if (m_FittingDialog == null)
					{
						initFittingDialog();
					}
				}					
				else
					m_Canvas.setProjectionMode(PMCanvas3D.ProjectionMode.PERSPECTIVE);
			}
		};
		
		JToggleButton button = (JToggleButton)createButton(action, ResImg3D.loadIcon("i_show_vbox.png"),
				ResImg3D.loadIcon("i_show_vbox_s.png"), ResImg3D.loadIcon("i_show_vbox_h.png"), ResImg3D.TIP_PARALLEL_PROJECTION,
				isModeButton, toggleButton);
		buttonList.add(button);
			
		
		int buttonsPerRow = 4;
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
			
		buttonPanel.setOpaque(false);
		
		m_ButtonList.add(new String(ResImg3D.L_REND_MODE));
		m_ButtonList.addAll(buttonList);
		panel.add(buttonPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		return panel;
	}

	
	
	
	
	
	
	
	
	
	/**
	 * Creates the fitting wizard dialog, 700x700 and centered on this panel, and prepares it with
	 * whether a volume image is loaded and with the projection mode.
	 */
	private void initFittingDialog() {
		
		m_FittingDialog = new FittingDialog(m_Img3DModule, m_DialogOwner, this, ResImg3D.L_FITTING_DIALOG, true, m_Canvas.m_IsParallelProjection);
		m_FittingDialog.setPreferredSize(new Dimension(700, 700));
		m_FittingDialog.setMinimumSize(new Dimension(700, 700));
		m_FittingDialog.setLocationRelativeTo(this);
		m_FittingDialog.resetPanel(m_VoxelCube.getCImage() != null, m_Canvas.m_IsParallelProjection);
	}
	
	/**
	 * Shows the fitting wizard; on first use the dialog is created, already prepared by
	 * initFittingDialog, and shown, while later uses prepare it again first.
	 */
	private void onFitSurfaceScans() {
		
		if (m_FittingDialog == null) {
			initFittingDialog();
			m_FittingDialog.setVisible(true);
			return;
		}
		
		m_FittingDialog.resetPanel(m_VoxelCube.getCImage() != null, m_Canvas.m_IsParallelProjection);
		m_FittingDialog.setVisible(true);
	}
	
	/**
	 * Builds the fitting section: whole-shape and ROI additions to the blue B (before) and green A
	 * (after) groups, group paintbrushes and eraser, grouping removal, fitting, deviation map,
	 * settings, snapshot, overlay-offset save and the wizard.
	 */
	protected JPanel createFittingControlsPanel() {
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(CENTER_ALIGNMENT);
		
		Action action = null;
		AbstractButton button;
		
		/**
		 * boolean flags
		 *
		 */
		boolean isModeButton = false;
		boolean toggleButton = false;
	
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		
		
		// Adds the selected or only shape as a whole to group B, shown in blue.
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				addToGroup(Color.BLUE, FITGroup.B, false, null);
			}
		};
		
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_prof_addblue.png"),
											ResImg3D.loadIcon("i_prof_addblue_s.png"),
											ResImg3D.loadIcon("i_prof_addblue_h.png"),
											ResImg3D.TIP_ADD_TO_BEFORE_GROUP,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);
		
		
		// Adds the selected or only shape as a whole to group A, shown in green.
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				addToGroup(Color.GREEN, FITGroup.A, false, null);
			}
		};
				
				button = (JButton) createButton(	action,
													ResImg3D.loadIcon("i_prof_addgreen.png"),
													ResImg3D.loadIcon("i_prof_addgreen_s.png"),
													ResImg3D.loadIcon("i_prof_addgreen_h.png"),
													ResImg3D.TIP_ADD_TO_AFTER_GROUP,
													isModeButton,
													toggleButton);
				
				buttonList.add(button);
				
				
				// Adds the points inside the currently drawn ROI of the selected shape to group B.
				action = new AbstractAction() {
					
					public void actionPerformed(ActionEvent e) {
						
						addROIToGroup(Color.BLUE, FITGroup.B, false, null, null);
					}
				};
 
				toggleButton = false;
				
				button = (JButton) createButton(	action,
													ResImg3D.loadIcon("i_prof_addroiblue.png"),
													ResImg3D.loadIcon("i_prof_addroiblue_s.png"),
													ResImg3D.loadIcon("i_prof_addroiblue_h.png"),
													ResImg3D.TIP_ADD_ROI_TO_BEFORE_GROUP,
													isModeButton,
													toggleButton);
				
				buttonList.add(button);
				
				// Adds the points inside the current ROI to group A.
				action = new AbstractAction() {
					
					public void actionPerformed(ActionEvent e) {
						
						addROIToGroup(Color.GREEN, FITGroup.A, false, null, null);
					}
				};
						
				button = (JButton) createButton(	action,
													ResImg3D.loadIcon("i_prof_addroigreen.png"),
													ResImg3D.loadIcon("i_prof_addroigreen_s.png"),
													ResImg3D.loadIcon("i_prof_addroigreen_h.png"),
													ResImg3D.TIP_ADD_ROI_TO_AFTER_GROUP,
													isModeButton,
													toggleButton);
				
				buttonList.add(button);
		
		// Before-group paintbrush; the other brushes and the ROI toggle are deselected without
		// running their actions.
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				m_TrimPaintbrush.setSelected(false);
				m_EraserPaintbrush.setSelected(false);
				m_AfterPaintbrush.setSelected(false);
				m_ROIButton.setSelected(false);
				
				if (m_Canvas == null) return;
				
				// Pressed: ROI mode with PAINTBRUSH and blue paint, and the canvas gets an ROI
				// action that adds painted points to group B; released: clears the ROI and returns
				// to VIEW with a path ROI.
				if (m_BeforePaintbrush.isSelected()) {
					
					untoggleModeButtons(m_BeforePaintbrush);
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
					m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
					m_Canvas.setROIType(PMCanvas3D.ROIType.PAINTBRUSH);
					m_Canvas.setSelectionColor(Color.BLUE);
					
					Action ROIAction = new AbstractAction() {
						
						public void actionPerformed(ActionEvent ae) {
							
							addROIToGroup(Color.BLUE, FITGroup.B, false, null, null);
						}
					};
					
					m_Canvas.setROIAction(ROIAction);
				}
				else {
					
					m_Canvas.clearROI();
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
					m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
				}
			}
		};
		toggleButton = true;
		
		m_BeforePaintbrush = (JToggleButton) createButton(	action,
											ResImg3D.loadIcon("i_ROI_beforegroup_pen.png"),
											ResImg3D.loadIcon("i_ROI_beforegroup_pen_s.png"),
											ResImg3D.loadIcon("i_ROI_beforegroup_pen_h.png"),
											 ResImg3D.TIP_BEFORE_PAINTBRUSH,
											isModeButton,
											toggleButton);
		
		buttonList.add(m_BeforePaintbrush);
		
		
		// After-group paintbrush: same as the before brush but green and for group A.
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				m_BeforePaintbrush.setSelected(false);
				m_EraserPaintbrush.setSelected(false);
				m_TrimPaintbrush.setSelected(false);
				m_ROIButton.setSelected(false);
				
				if (m_Canvas == null) return;
				
				if (m_AfterPaintbrush.isSelected()) {
					
					untoggleModeButtons(m_AfterPaintbrush);
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
					m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
					m_Canvas.setROIType(PMCanvas3D.ROIType.PAINTBRUSH);
					m_Canvas.setSelectionColor(Color.GREEN);
					
					Action ROIAction = new AbstractAction() {
						
						public void actionPerformed(ActionEvent ae) {
							
							addROIToGroup(Color.GREEN, FITGroup.A, false, null, null);
						}
					};
					
					m_Canvas.setROIAction(ROIAction);
				}
				else {
					
					m_Canvas.clearROI();
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
					m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
				}
			}
		};
		toggleButton = true;
		
		m_AfterPaintbrush = (JToggleButton) createButton(	action,
											ResImg3D.loadIcon("i_ROI_aftergroup_pen.png"),
											ResImg3D.loadIcon("i_ROI_aftergroup_pen_s.png"),
											ResImg3D.loadIcon("i_ROI_aftergroup_pen_h.png"),
											 ResImg3D.TIP_AFTER_PAINTBRUSH,
											isModeButton,
											toggleButton);
		
		buttonList.add(m_AfterPaintbrush);
		
		
		// Eraser: painting in dark gray removes painted points from the selection of whichever
		// group the shape is in; addROIToGroup resolves group and colour.
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				m_BeforePaintbrush.setSelected(false);
				m_TrimPaintbrush.setSelected(false);
				m_AfterPaintbrush.setSelected(false);
				m_ROIButton.setSelected(false);
				
				if (m_Canvas == null) return;
				
				if (m_EraserPaintbrush.isSelected()) {
					
					untoggleModeButtons(m_EraserPaintbrush);
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
					m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
					m_Canvas.setROIType(PMCanvas3D.ROIType.PAINTBRUSH);
					m_Canvas.setSelectionColor(Color.DARK_GRAY);
					
					Action ROIAction = new AbstractAction() {
						
						public void actionPerformed(ActionEvent ae) {
							
							addROIToGroup(null, null, true, null, null);
						}
					};
					
					m_Canvas.setROIAction(ROIAction);
				}
				else {
					
					m_Canvas.clearROI();
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
					m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
				}
			}
		};	
		toggleButton = true;
		
		m_EraserPaintbrush = (JToggleButton) createButton(	action,
															ResImg3D.loadIcon("i_ROI_group_eraser.png"),
															ResImg3D.loadIcon("i_ROI_group_eraser_s.png"),
															ResImg3D.loadIcon("i_ROI_group_eraser_h.png"),
															 ResImg3D.TIP_ERASER_PAINTBRUSH,
															isModeButton,
															toggleButton);
		
		buttonList.add(m_EraserPaintbrush);
			
		// Removes grouping from the selected or only shape.
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
				onRemoveGrouping(cs);
			}
		};
 
		toggleButton = false;
		
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_prof_removegroup.png"),
											ResImg3D.loadIcon("i_prof_removegroup_s.png"),
											ResImg3D.loadIcon("i_prof_removegroup_h.png"),
											 ResImg3D.TIP_REMOVE_GROUPING,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);
		
		
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				onRemoveAllGroupings();
			}
		};
 
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_prof_removeallgroups.png"),
											ResImg3D.loadIcon("i_prof_removeallgroups_s.png"),
											ResImg3D.loadIcon("i_prof_removeallgroups_h.png"),
											 ResImg3D.TIP_REMOVE_ALL_GROUPINGS,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);
		
		
		// Fits group A to group B on a separate thread.
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				onFitAfterToBefore(true);
			}
		};
		
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_prof_fitgreento.png"),
											ResImg3D.loadIcon("i_prof_fitgreento_s.png"),
											ResImg3D.loadIcon("i_prof_fitgreento_h.png"),
											 ResImg3D.TIP_FIT_AFTER_TO_BEFORE,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);

		
		toggleButton = true;
		
		// Deviation-map toggle; the button's new state drives showDeviationMap.
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				showDeviationMap();
			}
		};
		
		m_DeviationButton = (JToggleButton) createButton(action,
											ResImg3D.loadIcon("i_prof_deviation.png"),
											ResImg3D.loadIcon("i_prof_deviation_s.png"),
											ResImg3D.loadIcon("i_prof_deviation_h.png"),
											ResImg3D.TIP_SHOW_DEVIATION_MAP,
											isModeButton,
											toggleButton);
		
		buttonList.add(m_DeviationButton);
		
		toggleButton = false;
		
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				m_FittingSettingsDlg.setVisible(true);
			}
		};
 
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_prof_fittingset.png"),
											ResImg3D.loadIcon("i_prof_fittingset_s.png"),
											ResImg3D.loadIcon("i_prof_fittingset_h.png"),
											 ResImg3D.TIP_SHOW_FITTING_SETTINGS_DIALOG,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);			
		
		toggleButton = false;

		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				onSaveRenderingSnapshot();
			}
		};
 
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_prof_snapshot.png"),
											ResImg3D.loadIcon("i_prof_snapshot_s.png"),
											ResImg3D.loadIcon("i_prof_snapshot_h.png"),
											ResImg3D.TIP_CREATE_RENDERING_SNAPSHOT,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);
		
		// Saves the pose of group A relative to group B into the overlays of the group A image.
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				saveOverlayOffset();
			}
		};
 
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_overlay_offset.png"),
											ResImg3D.loadIcon("i_overlay_offset_s.png"),
											ResImg3D.loadIcon("i_overlay_offset_h.png"),
											ResImg3D.TIP_SAVE_OVERLAY_OFFSET,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);

		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				onFitSurfaceScans();
			}
		};
		
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_prof_fitting_wizard.png"),
											ResImg3D.loadIcon("i_prof_fitting_wizard_s.png"),
											ResImg3D.loadIcon("i_prof_fitting_wizard_h.png"),
											 ResImg3D.TIP_LAUNCH_FITTING_WIZARD,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);

		int buttonsPerRow = 4;
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
		
		buttonPanel.setOpaque(false);
		
		m_ButtonList.add(new String(ResImg3D.L_FITTING));
		m_ButtonList.addAll(buttonList);
		
		panel.add(buttonPanel);
		
		buttonPanel.setAlignmentX(CENTER_ALIGNMENT);
		
		return panel;
	}
	
	/**
	 * Turns the deviation map off from outside, running the same cleanup as releasing the button.
	 */
	public void turnOffDeviationMap() {
		
		m_DeviationButton.setSelected(false);
		showDeviationMap();
	}
	
	/**
	 * Switches the deviation map by the button state. On: computes the calculator, opens the
	 * adjustment panel near the canvas, colours group A and removes the group B markings. Off:
	 * removes the colours, returns to VIEW, frees calculators and panel and clears all groupings.
	 */
	private void showDeviationMap() {
		
		if (m_DeviationButton.isSelected()) {
			
			onShowDeviation();
			
			// No calculator means groups were missing, of mismatched kinds, or the calculation
			// failed; the button is released and nothing else changes.
			if (m_Sdc == null && m_SdcF == null) {
				
				m_DeviationButton.setSelected(false);
				return;
			}
			
			untoggleModeButtons(m_DeviationButton);
			
			m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SHOW_DEVIATION);
			m_LastGUIMode = PMCanvas3D.GUIMode.SHOW_DEVIATION;
			
			m_AdjustmentPanel = new DeviationMapAdjustmentPanel(m_DialogOwner, this, m_Sdc, m_SdcF, m_Canvas);
			
			// The new panel supplies the default spectrum width used for the first colouring.
			int spectrumWidth = m_AdjustmentPanel.getDefaultSpectrumWidth();
			
			if (m_AdjustmentPanel != null) {
				
				m_AdjustmentPanel.init();
				
				// The panel opens 15 pixels right and down from the canvas's screen corner and
				// does not take focus.
				Point t = m_Canvas.getLocationOnScreen();
				t.x += 15;
				t.y += 15;
				
				m_AdjustmentPanel.setLocation(t);
				m_AdjustmentPanel.setFocusable(false);
				m_AdjustmentPanel.setVisible(true);
			}
			
			// The colour array comes from whichever calculator exists, the float one first.
			Color3f[] colors;
			
			if (m_SdcF != null)
				colors = m_SdcF.getDeviationColorArray(spectrumWidth, null, true);
			else
				colors = m_Sdc.getDeviationColorArray(spectrumWidth, null);
			
			updateDeviationColors(colors);
			
			//--- remove grouping B
			
			setM_GroupB(null);
			// Group B markings are removed once the map is shown; group A keeps its shape, now
			// coloured.
			removeGrouping(FITGroup.B, null);
			
			// The canvas receives both calculators, one of them null.
			m_Canvas.setSurfaceDeviationCalculator(m_Sdc, m_SdcF);
		}
		else { // clean up deviation map
						
			// Null colours make updateDeviationColors restore the normal appearance of
			// m_DeviationControlCS.
			updateDeviationColors(null);
			m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
			m_Canvas.setDeviationMapCS(null);
			m_Canvas.setSurfaceDeviationCalculator(null, null);
			
			// Calculators are cleaned up before being dropped.
			if (m_Sdc != null) {
				
				m_Sdc.cleanUp();
				m_Sdc = null;
			}
			
			if (m_SdcF != null) {
				
				m_SdcF.cleanUp();
				m_SdcF = null;
			}
						
			if (m_AdjustmentPanel != null) {
				
				m_AdjustmentPanel.dispose();
				m_AdjustmentPanel = null;
			}
						
			m_SmDeviationA = null;
			m_SmDeviationB = null;			

			// Turning the map off also clears groups A and B.
			onRemoveAllGroupings();
		}
	}




    /** Calibration result format. */




    public void onShowDeviation() {
        // Computes the deviation of group A (P) against group B (X) in world coordinates. Both
        // groups must hold models of the same kind, two ProFaceImage or two ImportModel, otherwise
        // nothing is computed. The work is done on new point copies, so the models' own points
        // stay unchanged.
        if (m_DeviationButton.isSelected()) {
            if ((getM_GroupA() != null) && (getM_GroupB() != null)) {
                SurfaceModel smP = (SurfaceModel)getM_GroupA().getUserData();
                SurfaceModel smX = (SurfaceModel)getM_GroupB().getUserData();
                if ((smP == null) || (smX == null)) return;
                // Mixed kinds return without a message; showDeviationMap then releases the button
                // because no calculator exists.
                if (!((smP instanceof ProFaceImage) && (smX instanceof ProFaceImage)) && !((smP instanceof ImportModel) && (smX instanceof ImportModel))) return;
                // Group A becomes the shape that carries the colour map.
                m_DeviationControlCS = getM_GroupA();
                smP.setShowColorMap(true);
                long timer = System.currentTimeMillis();
                if ((smP instanceof ProFaceImage) && (smX instanceof ProFaceImage)) {
                    Point3d pOrig[] = ((ProFaceImage)smP).getMesh();
                    Point3d xOrig[] = ((ProFaceImage)smX).getMesh();
                    Vector3f nOrig[] = ((ProFaceImage)smP).getNormals();
                    // Vertices disabled in X stay null in the copy and are left out of the
                    // comparison.
                    boolean disabledVerticesX[] = ((ProFaceImage)smX).getDisabledVerticesArray();
                    Point3d p[] = new Point3d[pOrig.length];
                    Point3d x[] = new Point3d[xOrig.length];
                    Vector3f normals[] = new Vector3f[nOrig.length];
                    for (int i = 0; i < pOrig.length; i++) {
                        if (pOrig[i] != null) p[i] = new Point3d(pOrig[i]);
                    }
                    for (int i = 0; i < xOrig.length; i++) {
                        if (!disabledVerticesX[i] && (xOrig[i] != null)) x[i] = new Point3d(xOrig[i]);
                    }
                    ((ProFaceImage)smX).removeSinglePoints(x);
                    for (int i = 0; i < nOrig.length; i++) {
                        if (nOrig[i] != null) normals[i] = new Vector3f(nOrig[i]);
                    }
                    // Copies move into world space with each group's matrix; normals use the same
                    // matrix, whose transform of a vector ignores the translation.
                    Matrix4d pTfx = getM_GroupA().getMatrix();
                    Matrix4d xTfx = getM_GroupB().getMatrix();
                    for (int i = 0; i < p.length; i++) {
                        if (p[i] != null) {
                            pTfx.transform(p[i]);
                            pTfx.transform(normals[i]);
                        }
                    }
                    for (int i = 0; i < x.length; i++) {
                        if (x[i] != null) xTfx.transform(x[i]);
                    }

                    // Wait cursor during the calculation, restored in finally even when it fails.
                    Cursor oldCursor = getCursor();
                    try {
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // Besides the points, the calculator receives the grid sizes of X and of
                        // P.
                        m_Sdc = new SurfaceDeviationCalculator(normals, p, x,
                                ((ProFaceImage)smX).getGridWidth(), ((ProFaceImage)smX).getGridHeight(),
                                ((ProFaceImage)smP).getGridWidth(), ((ProFaceImage)smP).getGridHeight());
                    }
                    catch (Exception ex) {
                        JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                        RxLogWriter.writeLogMsg("SurfaceScanUI:createFittingControlsPanel() - Failed to calculate deviation map  - "+ex.getMessage(), true);
                    }
                    finally {
                        setCursor(oldCursor);
                    }

                    // References are dropped so the copies can be collected.
                    p=null;
                    x=null;
                    normals=null;
                }
                if ((smP instanceof ImportModel) && (smX instanceof ImportModel)) {
                    Point3f pOrig[] = ((ImportModel)smP).getNodes();
                    Point3f xOrig[] = ((ImportModel)smX).getNodes();
                    smP.getNormals();
                    // For import models, disabled vertices are dropped from both P and X.
                    boolean disabledVerticesP[] = ((ImportModel)smP).getDisabledVerticesArray();
                    boolean disabledVerticesX[] = ((ImportModel)smX).getDisabledVerticesArray();
                    Point3f p[] = new Point3f[pOrig.length];
                    Point3f x[] = new Point3f[xOrig.length];
                    for (int i = 0; i < pOrig.length; i++) {
                        if (!disabledVerticesP[i] && (pOrig[i] != null)) p[i] = new Point3f(pOrig[i]);
                    }
                    for (int i = 0; i < xOrig.length; i++) {
                        if (!disabledVerticesX[i] && (xOrig[i] != null)) x[i] = new Point3f(xOrig[i]);
                    }
                    Matrix4d pTfx = getM_GroupA().getMatrix();
                    Matrix4d xTfx = getM_GroupB().getMatrix();
                    for (int i = 0; i < p.length; i++) {
                        if (p[i] != null) pTfx.transform(p[i]);
                    }
                    for (int i = 0; i < x.length; i++) {
                        if (x[i] != null) xTfx.transform(x[i]);
                    }

                    Cursor oldCursor = getCursor();
                    try {
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // The float calculator also receives the time taken before the copies were
                        // made.
                        m_SdcF = new SurfaceDeviationCalculatorF(p, x, timer);
                    }
                    catch (Exception ex) {
                        JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                        RxLogWriter.writeLogMsg("SurfaceScanUI:createFittingControlsPanel() - Failed to calculate deviation map  - "+ex.getMessage(), true);
                    }
                    finally {
                        setCursor(oldCursor);
                    }

                    p=null;
                    x=null;
                }
                // Recorded so updateDeviationColors knows which model to colour; set even when the
                // calculation failed.
                m_SmDeviationA = smP;
            }
            else {
                // Group A or B missing: only a message.
                JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
            }
        }
        if ((m_OBTree != null) && m_OBTree.isVisible()) SwingUtilities.invokeLater(m_OBTreeUpdater);
    }



    /**
     * Applies or removes deviation colours. With the button pressed and colours given, an import
     * model takes the colours directly, while a profile image is rebuilt as a coloured shape at
     * the same scene position and all other shapes are hidden. Otherwise the control shape's
     * texture, fill and appearance are restored from the current button states.
     */
    public void updateDeviationColors(Color3f colors[]) {
        if (m_DeviationButton.isSelected() && (colors != null)) {
            if (m_SmDeviationA instanceof ImportModel) {
                ((ImportModel)m_SmDeviationA).setColors(colors);
                m_Canvas.setDeviationMapCS(getM_GroupA());
            }
            else
            if (m_SmDeviationA instanceof ProFaceImage) {

                LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
                ControllableShape3D.recurseAllControlledShapes(m_Scene, csList);
                ControllableShape3D shape;
                String comment = "";
                for (Iterator<ControllableShape3D> it= csList.iterator(); it.hasNext();) {
                    shape = it.next();
                    // Every shape except group A is hidden so only the coloured surface stays;
                    // group A's comment is kept for the rebuilt row.
                    if (shape != getM_GroupA()) {
                        shape.setVisible(false);
                    }
                    else {
                        comment = shape.getComment();
                    }
                }

                m_Canvas.setDeviationMapCS(getM_GroupA());
                Transform3D tfxLocalInWorld = new Transform3D();
                getM_GroupA().getTransform(tfxLocalInWorld);


                FITGroup fitGrp = FITGroup.A;
                int childIndex = 0;
                javax.media.j3d.Group bgParent=null;
                // Detaches group A's branch; when it is not attached, bgParent stays null.
                try {
                    BranchGroup bg = (BranchGroup)getM_GroupA().getParent();
                    bgParent = (javax.media.j3d.Group)bg.getParent();
                    childIndex = bgParent.indexOfChild(bg);
                    bgParent.removeChild(bg);
                }
                catch (Exception e) {
                    //child not connected
                }
                boolean isCurCS = getM_GroupA().equals(m_Canvas.getCurrentCS());
                // Rebuilt with the colour array and as member of group A, at the old child index.
                BranchGroup bg = getImageBranchGroup(m_SmDeviationA, tfxLocalInWorld, colors, FITGroup.A, isCurCS, comment);
                bgParent.insertChild(bg, childIndex);

                if ((m_OBTree != null) && m_OBTree.isVisible()) SwingUtilities.invokeLater(m_OBTreeUpdater);
            }
        }
        else {
            //show non-deviation content again
            ControllableShape3D cs = m_DeviationControlCS;
            if ((cs != null) && (cs.getUserData()!=null) && (cs.getUserData() instanceof SurfaceModel)) {
                SurfaceModel sm = (SurfaceModel) cs.getUserData();
                // Texture and fill return to what the surface and wireframe buttons say.
                sm.setShowTexture(!m_SurfaceButton.isSelected());
                sm.setFill(!m_WireframeButton.isSelected());
                sm.setShowColorMap(false);
                // Models that draw their selection as appearance get their appearance reset;
                // others get an empty, hidden selection shape.
                if (sm.getShowSelectionAsAppearance()) {
                    Shape3D shape = cs.getShape();
                    shape.setAppearance(sm.getAppearance());
                }
                else {
                    cs.setSelectionShape(new Shape3D());
                    cs.showSelection(false);
                }
            }

        }
    }


    /**
     * Remove all surface models grouping in both groups.
     */
    public void onRemoveAllGroupings() {
        // Pointers are cleared first; removeGrouping then resets every shape tagged A or B.
        setM_GroupA(null);
        setM_GroupB(null);
        removeGrouping(FITGroup.A, null);
        removeGrouping(FITGroup.B, null);
    }


    /**
     * Removes the group of one shape: clears its point selection and import-model colours, then
     * clears the whole group it belonged to; a shape tagged NONE only loses its selection.
     */
    public void onRemoveGrouping(ControllableShape3D cs) {
        if ((cs!=null) && (cs.getUserData()!=null) && (cs.getUserData() instanceof SurfaceModel)) {
            SurfaceModel sm = (SurfaceModel) cs.getUserData();
            sm.clearPointSelection();
            if (sm instanceof ImportModel) {
                ((ImportModel)sm).resetColors();
            }
            int group = sm.getGroup();
            if (group == FITGroup.A.ordinal()) {
                setM_GroupA(null);
                removeGrouping(FITGroup.A, null);
            }
            else
            if (group == FITGroup.B.ordinal()) {
                setM_GroupB(null);
                removeGrouping(FITGroup.B, null);
            }
        }
    }

    /**
     * Saves a renderer snapshot as a new, added profile image. With no snapshot, the warning
     * depends on the renderer: rendering type 1 (cast to RendererPanelRT) with mode below 2 gets
     * the not-in-this-mode message, its other modes the needs-CBVT message, any other renderer the
     * first message.
     */
    protected void onSaveRenderingSnapshot() {
        // Without a renderer panel there is no snapshot, and a message is shown below instead.
        ProFaceImage pfiSnapshot = (m_RendererPanel != null) ? m_RendererPanel.getRenderingSnapshot() : null;
        if (pfiSnapshot != null) saveNewProFaceImage(pfiSnapshot, null, null, true, null, null, null, 0);
        else
        if ((m_RendererPanel != null) && (m_RendererPanel.getRenderingType() == 1)) {
            if (((RendererPanelRT)m_RendererPanel).getMode() < 2)
                JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
            else
                JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_WITHOUT_CBVT, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
        }
        else JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Rates both calibration errors and asks whether to save. Face scan: below 0.09 Very Good,
     * below 0.100 OK, below 0.120 Bad, else FAIL; X-ray thresholds are 0.023, 0.026 and 0.030. For
     * 0.095 and 0.031 the text reads OK (0.095) and FAIL (0.031). Returns 0 for Yes, 1 for No and
     * -1 when the dialog is closed.
     */
    public int viewCalibrationResult(double pfMSE, double ctMSE) {
        String pfGoodness = "FAIL";
        String ctGoodness = "FAIL";
        if (pfMSE < 0.09) pfGoodness = "Very Good";
        else if (pfMSE < 0.100) pfGoodness = "OK";
        else if (pfMSE < 0.120) pfGoodness = "Bad";
        if (ctMSE < 0.023) ctGoodness = "Very Good";
        else if (ctMSE < 0.026) ctGoodness = "OK";
        else if (ctMSE < 0.030) ctGoodness = "Bad";
        Object[] options = {"Yes", "No"};
        int n = JOptionPane.showOptionDialog(m_DialogOwner,
                "Proface Scan Fitting: "+pfGoodness+" ("+m_FitDecFormat.format(pfMSE)+")\n"
               +"Xray Scan Fitting: "+ctGoodness+" ("+m_FitDecFormat.format(ctMSE)+")\n\n"
               +"Would you like to save the calibration result?",
            "Calibration Result",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[0]);
        return n;

    }


	
	/**
	 * Finds the shape to put into a group. Without the wizard it is the selected or only shape.
	 * With the wizard it is the scene shape showing m_CImageA (group A) or m_CImageB (group B): if
	 * present it is repositioned from stored offsets, otherwise the image is loaded and added
	 * first. matWtoA is multiplied in place when the subtype 111 rule uses it.
	 */
	private ControllableShape3D selectControllableShape3DToGroup(FITGroup fitGroup, boolean usedWizard, Matrix4d matWtoA)
	{
		ControllableShape3D cs = null;
		
		if(usedWizard)
		{
			// The wizard path needs both m_CImageA and m_CImageB set.
			int id = m_CImageA.getImageID();
			if(fitGroup == FITGroup.B)
				id = m_CImageB.getImageID();
			boolean alreadyInScene = false;
			// Scans the scene for a shape whose model has the wanted image id; the last match
			// wins.
			LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
 			for(ControllableShape3D shape : controlledShapes)
			{
				if(shape != null)
					if(shape.getUserData() != null)
						if(shape.getUserData() instanceof SurfaceModel)
						{
							SurfaceModel sm = (SurfaceModel)shape.getUserData();
							if(sm.m_ImageID == id)
							{
								alreadyInScene = true;
								cs = shape;
							}
						}
			}
 			CImage cimage = m_CImageB;
 			if(fitGroup == FITGroup.A)
 				cimage = m_CImageA;
 			if(cimage != null)
 			{
				if(alreadyInScene)
				{
					// Group B image already shown: a subtype 110 image is moved back to its stored
					// offsets, updating its params in m_CurrentScan's list, and the shape is made
					// visible.
					if(cimage.getImageID() == m_CImageB.getImageID())
					{
						if(cimage.getImageSubType() == 110)
						{
							LinkedList<SurfaceParams> surfaceParamsList = m_CurrentScan.getSurfaceParamsList();
							if(surfaceParamsList != null)
							{
								for(SurfaceParams surfaceParams : surfaceParamsList)
								{
									if(surfaceParams.getImageID() == cimage.getImageID())
									{	
										surfaceParams.setX(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_X));
										surfaceParams.setY(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Y));
										surfaceParams.setZ(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Z));
										surfaceParams.setRotX(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X));
										surfaceParams.setRotY(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y));
										surfaceParams.setRotZ(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z));
										Transform3D initPosition = new Transform3D();
										initPosition.setEuler(new Vector3d(surfaceParams.getRotX(), surfaceParams.getRotY(), surfaceParams.getRotZ())); 
										initPosition.setTranslation(new Vector3d(surfaceParams.getX(), surfaceParams.getY(), surfaceParams.getZ()));
										cs.setTransform(initPosition);
									}
								}
							}
						}
						cs.setVisible(true);
						m_Canvas.updateView();
					}
					// Group A image already shown: its params in m_CurrentScan's list are
					// recomputed by subtype, then the shape is placed from those params.
					if(cimage.getImageID() == m_CImageA.getImageID())
					{
						LinkedList<SurfaceParams> surfaceParamsList = m_CurrentScan.getSurfaceParamsList();
						if(surfaceParamsList != null)
						{
							for(SurfaceParams surfaceParams : surfaceParamsList)
							{
								if(surfaceParams.getImageID() == cimage.getImageID())
								{
									// Subtype 100 in group A: placed at the origin when B is
									// subtype 110, otherwise copied from B's params, so A starts
									// where B is.
									if(cimage.getImageSubType() == 100)
									{
										if(m_CImageB.getImageSubType() == 110)
										{
											surfaceParams.setX(0);
											surfaceParams.setY(0);
											surfaceParams.setZ(0);
											surfaceParams.setRotX(0);
											surfaceParams.setRotY(0);
											surfaceParams.setRotZ(0);
										} else
										{
											// Copies the pose of the shape that shows the B image.
											for(ControllableShape3D shape : controlledShapes)
											{
												if(shape != null)
												{
													SurfaceModel sm = (SurfaceModel)shape.getUserData();
													if(sm.m_ImageID == m_CImageB.getImageID())
													{
														surfaceParams.setX(sm.getSurfaceParams().getX());
														surfaceParams.setY(sm.getSurfaceParams().getY());
														surfaceParams.setZ(sm.getSurfaceParams().getZ());
														surfaceParams.setRotX(sm.getSurfaceParams().getRotX());
														surfaceParams.setRotY(sm.getSurfaceParams().getRotY());
														surfaceParams.setRotZ(sm.getSurfaceParams().getRotZ());
													}
												}
											}
										}
									}
									else if(cimage.getImageSubType() == 111)
									{
										//	W to B
										for(ControllableShape3D shape : controlledShapes)
										{
											if(shape != null)
											{
												SurfaceModel sm = (SurfaceModel)shape.getUserData();
												if(sm.m_ImageID == m_CImageB.getImageID())
												{
													// Subtype 111: A's pose becomes B's pose composed
													// with matWtoA (matWtoA = WtoB times matWtoA),
													// written back into the params as translation and
													// Euler angles.
													Transform3D tfxWtoB = new Transform3D();
													tfxWtoB.setEuler(new Vector3d(sm.getSurfaceParams().getRotX(),sm.getSurfaceParams().getRotY(),sm.getSurfaceParams().getRotZ())); 
													tfxWtoB.setTranslation(new Vector3d(sm.getSurfaceParams().getX(),sm.getSurfaceParams().getY(),sm.getSurfaceParams().getZ()));
													Matrix4d matWtoB = new Matrix4d();
													tfxWtoB.get(matWtoB);
													
													matWtoA.mul(matWtoB, matWtoA);
													Vector3d eulerAnglesA = new Vector3d();
													MatrixOp.getEulerAngles(matWtoA, eulerAnglesA);
													surfaceParams.setX(matWtoA.m03);
													surfaceParams.setY(matWtoA.m13);
													surfaceParams.setZ(matWtoA.m23);
													surfaceParams.setRotX(eulerAnglesA.x);
													surfaceParams.setRotY(eulerAnglesA.y);
													surfaceParams.setRotZ(eulerAnglesA.z);
												}
											}
										}
									}
									// setEuler comes first because it resets the translation;
									// setTranslation then fills in only the translation.
									Transform3D initPosition = new Transform3D();
									initPosition.setEuler(new Vector3d(surfaceParams.getRotX(), surfaceParams.getRotY(), surfaceParams.getRotZ())); 
									initPosition.setTranslation(new Vector3d(surfaceParams.getX(), surfaceParams.getY(), surfaceParams.getZ()));
									cs.setTransform(initPosition);
									cs.setVisible(true);
									m_Canvas.updateView();
								}
							}
						}
					}
				} else
				{
					// Add the image to the scene
					try
					{
						// Not in the scene: the image is fetched with pixels and new params are
						// built for it by the same rules as above.
						boolean getPixels = true;
						boolean getThumbnail = false;
						cimage = m_Img3DModule.m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
						SurfaceParams surfaceParams = new SurfaceParams();
						surfaceParams.setImageID(cimage.getImageID());
						surfaceParams.setName("");
						if(cimage.getImageID() == m_CImageB.getImageID() 
								&& cimage.getImageSubType() == 110
								&& cimage.getAttrib(CImage.AT_PF_OFFSET_X) != null)
						{
							surfaceParams.setX(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_X));
							surfaceParams.setY(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Y));
							surfaceParams.setZ(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Z));
							surfaceParams.setRotX(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X));
							surfaceParams.setRotY(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y));
							surfaceParams.setRotZ(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z));
						}
						else if(cimage.getImageID() == m_CImageA.getImageID()
							&& cimage.getImageSubType() == 100
							&& m_CImageB.getImageSubType() != 110)
						{
							for(ControllableShape3D shape : controlledShapes)
							{
								if(shape != null)
								{
									SurfaceModel sm = (SurfaceModel)shape.getUserData();
									if(sm.m_ImageID == m_CImageB.getImageID())
									{
										surfaceParams.setX(sm.getSurfaceParams().getX());
										surfaceParams.setY(sm.getSurfaceParams().getY());
										surfaceParams.setZ(sm.getSurfaceParams().getZ());
										surfaceParams.setRotX(sm.getSurfaceParams().getRotX());
										surfaceParams.setRotY(sm.getSurfaceParams().getRotY());
										surfaceParams.setRotZ(sm.getSurfaceParams().getRotZ());
									}
								}
							}
						} else if(cimage.getImageID() == m_CImageA.getImageID()
								&& cimage.getImageSubType() == 111)
						{		
							for(ControllableShape3D shape : controlledShapes)
							{
								if(shape != null)
								{
									SurfaceModel sm = (SurfaceModel)shape.getUserData();
									if(sm.m_ImageID == m_CImageB.getImageID())
									{									
										Transform3D tfxWtoB = new Transform3D();
										tfxWtoB.setEuler(new Vector3d(sm.getSurfaceParams().getRotX(),sm.getSurfaceParams().getRotY(),sm.getSurfaceParams().getRotZ())); 
										tfxWtoB.setTranslation(new Vector3d(sm.getSurfaceParams().getX(),sm.getSurfaceParams().getY(),sm.getSurfaceParams().getZ()));
										Matrix4d matWtoB = new Matrix4d();
										tfxWtoB.get(matWtoB);
										
										matWtoA.mul(matWtoB, matWtoA);
										Vector3d eulerAnglesA = new Vector3d();
										MatrixOp.getEulerAngles(matWtoA, eulerAnglesA);
										surfaceParams.setX(matWtoA.m03);
										surfaceParams.setY(matWtoA.m13);
										surfaceParams.setZ(matWtoA.m23);
										surfaceParams.setRotX(eulerAnglesA.x);
										surfaceParams.setRotY(eulerAnglesA.y);
										surfaceParams.setRotZ(eulerAnglesA.z);
									}
								}
							}
						}
						if(cimage.getImageID() == m_CImageB.getImageID() 
								&& cimage.getImageSubType() == 111)
						{
							
						}
						// The new params join m_CurrentScan's list when a current scan exists.
						if(m_CurrentScan != null)
						{						
							surfaceParams.setRefImageID(m_CurrentScan.getImageID());
							m_CurrentScan.addSurfaceParams(surfaceParams);
						}
						// With no current scan the B image becomes the current scan through
						// setCImage, which replaces the scene; otherwise it is appended.
						if( (cimage.getImageID() == m_CImageB.getImageID()) &&(m_CurrentScan == null)){
							setCImage(cimage);
						}
						else 
							addCImage(cimage, surfaceParams, (cimage.getImageSubType() == 111), null);	
						
							// After loading, the scene is searched again to find the new shape.
							controlledShapes = new LinkedList<ControllableShape3D>();
							ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
				 			for(ControllableShape3D shape : controlledShapes)
							{
								if(shape != null)
									if(shape.getUserData() != null)
										if(shape.getUserData() instanceof SurfaceModel)
										{
											SurfaceModel sm = (SurfaceModel)shape.getUserData();
											if(sm.m_ImageID == id)
											{
												cs = shape;
											}
										}
							}
					}
					catch(Exception ex)
					{
						RxLogWriter.writeLogMsg("SurfaceScanUI:createGeneralButtonPanel() - Failed to add image " + 
								"(id=" + String.valueOf(cimage.getImageID()) + ")" + 
						 " - " + ex.getMessage(), true);
					}
				}
			
				// The chosen shape is shown even if it was hidden.
				if(cs != null)
					cs.setVisible(true);
				if(m_OBTree != null && m_OBTree.isVisible())
					SwingUtilities.invokeLater(m_OBTreeUpdater);
 			}
		} else
		{
			// Non-wizard path.
			cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		}
		return cs;
	}
	
	/**
	 * Stores the images for the wizard: after goes to group A, before to group B.
	 */
	public void setCImagesForAfterAndBeforeGroup(CImage before, CImage after)
	{
		m_CImageA = after;
		m_CImageB = before;
	}
	
	/**
	 * Puts a whole shape into a group: tags the model, moves the group pointer, clears earlier
	 * point selection, switches off the deviation map and shows the selection in the group colour.
	 * removeGrouping at the end clears the same group from every other shape, so each group keeps
	 * one shape.
	 */
	public void addToGroup(Color selectionColor, FITGroup fitGroup, boolean usedWizard, Matrix4d matWtoA)
	{
		ControllableShape3D cs = selectControllableShape3DToGroup(fitGroup, usedWizard, matWtoA);
		if(cs != null)
		{
			if(cs.getUserData() != null)
			{
				if(cs.getUserData() instanceof SurfaceModel)
				{
					SurfaceModel sm = (SurfaceModel)cs.getUserData();
					sm.setToGroup(fitGroup.ordinal());
					if(fitGroup == FITGroup.A)
						setM_GroupA(cs);
					else
						setM_GroupB(cs);
					sm.clearPointSelection();
					sm.setIsSelectionActive(true);
					sm.setSelectionColor(selectionColor);
					sm.setShowColorMap(false);
					// The deviation button is released with setSelected, which does not run
					// showDeviationMap; only the adjustment panel is closed here.
					m_DeviationButton.setSelected(false);
					if(m_AdjustmentPanel != null)
					{
						m_AdjustmentPanel.dispose();
						m_AdjustmentPanel = null;
					}
					cs.removeSelectionShape();
					cs.showSelection(false);
					
					// Three ways to show the selection: as the model's appearance, as import-model
					// vertex colours, or as a separate selection shape.
					if ( sm.getShowSelectionAsAppearance() )
					{
						Shape3D shape = cs.getShape();
						
						shape.setAppearance( sm.getAppearance() );
					}
					else if ( sm instanceof ImportModel )
					{
						((ImportModel)sm).setUseSelectionColor();
					}
					else
					{
						cs.setSelectionShape(sm.getSelectionShape3D(selectionColor));
						cs.showSelection(true);
					}
					
					removeGrouping(fitGroup, cs);
				}
			}
		}
	}
	
	/**
	 * Adds ROI points of a shape to a group, or removes them with eraserOperation. Passing
	 * visibleIndices means the wizard supplies the points and selects the shape through the wizard
	 * path; otherwise the canvas supplies the points inside the drawn or painted ROI, tested in
	 * world space including the shape's m_TfxOffset.
	 */
	public void addROIToGroup(Color selectionColor, FITGroup fitGroup, boolean eraserOperation, int[] visibleIndices, Matrix4d matWtoA)
	{
		boolean usedWizard = false;
		if(visibleIndices != null)
		{
			usedWizard = true;
		}
		ControllableShape3D cs = selectControllableShape3DToGroup(fitGroup, usedWizard, matWtoA);
		
		if (cs != null)
		{
			if(cs.getUserData() != null)
			{
				if(cs.getUserData() instanceof SurfaceModel)
				{
					SurfaceModel sm = (SurfaceModel)cs.getUserData();
					
					if ( !sm.getSupportsROIOperations() )
					{
						showROIOpsNotSupportedError();
						return;
					}
					
					boolean isImportModel = false;
					if ( sm instanceof ImportModel )
					{
						isImportModel = true;
					}
					
					// Eraser: returns when the model has no selection yet; group and colour follow
					// the shape's membership, A green and anything else B blue.
					if ( eraserOperation )
					{
						if ( sm.getIndicesInSelection() == null )
						{
							return;
						}
						
                        if ( getM_GroupA() == cs )
						{
							fitGroup = FITGroup.A;
							selectionColor = Color.GREEN;
						}
						else
						{
							fitGroup = FITGroup.B;
							selectionColor = Color.BLUE;
						}
					}
					else
					{
						// Not erasing: the model and pointer join the requested group, where any
						// value other than B means A.
						if(fitGroup == FITGroup.B)
						{
							sm.setToGroup(FITGroup.B.ordinal());
							setM_GroupB(cs);
						}
						else
						{
							sm.setToGroup(FITGroup.A.ordinal());
							setM_GroupA(cs);
						}
					}
					
					// Import models provide float nodes, profile images double mesh points; the
					// canvas uses whichever array is non-null.
					Point3d[] mesh = null;
					Point3f[] meshF = null;
					
					if ( isImportModel )
					{
						meshF = sm.getNodes();
					}
					else
					{
						mesh = sm.getMesh();
					}

					int[] indices = sm.getIndices();
					
					Transform3D tfxLocalInWorld = new Transform3D();
					cs.getTransform(tfxLocalInWorld);
					tfxLocalInWorld.mul(cs.m_TfxOffset);
					
					if(visibleIndices == null)
					{
						boolean selectOnlyVisible = true;
						boolean paintedROI = false;
						
						if ( m_Canvas.getROIType() == PMCanvas3D.ROIType.PAINTBRUSH )
						{
							paintedROI = true;
						}
						
						// selectOnlyVisible keeps hidden points out; paintedROI is true when the
						// canvas is in PAINTBRUSH mode.
						visibleIndices  = m_Canvas.getPointsWithinROI(indices, mesh, meshF, tfxLocalInWorld, selectOnlyVisible, paintedROI);
					}
					// Points are added to the selection, or taken out of it for the eraser.
					sm.setPointsInSelection( visibleIndices, eraserOperation );
					
					sm.setIsSelectionActive(true);
					sm.setSelectionColor(selectionColor);
					sm.setShowColorMap(false);
					m_DeviationButton.setSelected(false);
					if(m_AdjustmentPanel != null)
					{
						m_AdjustmentPanel.dispose();
						m_AdjustmentPanel = null;
					}				
					cs.removeSelectionShape();
					cs.showSelection(false);
					if ( sm.getShowSelectionAsAppearance() )
					{
						Shape3D shape = cs.getShape();
						
						shape.setAppearance( sm.getAppearance() );
					}
					else if ( sm instanceof ImportModel )
					{
						((ImportModel)sm).setUseSelectionColor();
					}
					else
					{
						cs.setSelectionShape(sm.getSelectionShape3D(selectionColor));
						cs.showSelection(true);
					}
					
					// Clears the group from every other shape, keeping this one.
					if(fitGroup == FITGroup.B)
						removeGrouping(FITGroup.B, cs);
					else
						removeGrouping(FITGroup.A, cs);
				}
			}
		}
	}
	
	/**
	 * Like the non-wizard, non-eraser path of addROIToGroup, but always on the selected or only
	 * shape, always assigning the group and without the eraser's early return; eraserOperation is
	 * only passed on to setPointsInSelection.
	 */
	public void removeROIFromGroup(Color selectionColor, FITGroup fitGroup, boolean eraserOperation)
	{
		ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if (cs != null)
		{
			if(cs.getUserData() != null)
			{
				if(cs.getUserData() instanceof SurfaceModel)
				{
					SurfaceModel sm = (SurfaceModel)cs.getUserData();
					
					if ( !sm.getSupportsROIOperations() )
					{
						showROIOpsNotSupportedError();
						return;
					}
					
					boolean isImportModel = false;
					if ( sm instanceof ImportModel )
					{
						isImportModel = true;
					}
					
					if(fitGroup == FITGroup.B)
					{
						sm.setToGroup(FITGroup.B.ordinal());
						setM_GroupB(cs);
					}
					else
					{
						sm.setToGroup(FITGroup.A.ordinal());
						setM_GroupA(cs);
					}
					
					Point3d[] mesh = null;
					Point3f[] meshF = null;
					
					if ( isImportModel )
					{
						meshF = sm.getNodes();
					}
					else
					{
						mesh = sm.getMesh();
					}

					int[] indices = sm.getIndices();
					
					Transform3D tfxLocalInWorld = new Transform3D();
					cs.getTransform(tfxLocalInWorld);
					tfxLocalInWorld.mul(cs.m_TfxOffset);
					
					int[] visibleIndices = null;
					
					boolean selectOnlyVisible = true;
					boolean paintedROI = false;
						
					if ( m_Canvas.getROIType() == PMCanvas3D.ROIType.PAINTBRUSH )
					{
						paintedROI = true;
					}
						
					visibleIndices = m_Canvas.getPointsWithinROI(indices, mesh, meshF, tfxLocalInWorld, selectOnlyVisible, paintedROI);
					sm.setPointsInSelection( visibleIndices, eraserOperation );
					
					sm.setIsSelectionActive(true);
					sm.setSelectionColor(selectionColor);
					sm.setShowColorMap(false);
					m_DeviationButton.setSelected(false);
					if(m_AdjustmentPanel != null)
					{
						m_AdjustmentPanel.dispose();
						m_AdjustmentPanel = null;
					}				
					cs.removeSelectionShape();
					cs.showSelection(false);
					
					if ( sm.getShowSelectionAsAppearance() )
					{
						Shape3D shape = cs.getShape()	;
						
						shape.setAppearance( sm.getAppearance() );
					}
					else if ( sm instanceof ImportModel )
					{
						((ImportModel)sm).setUseSelectionColor();
					}
					else
					{
						cs.setSelectionShape(sm.getSelectionShape3D(selectionColor));
						cs.showSelection(true);
					}
					
					if(fitGroup == FITGroup.B)
						removeGrouping(FITGroup.B, cs);
					else
						removeGrouping(FITGroup.A, cs);
				}
			}
		}
	}
	
	
	/**
	 * Sets a request read and cleared by the fitting thread after its next fit;
	 * setShowDeviationMap below does the same for the deviation map.
	 */
	public void setOverlayOffset(boolean saveOverlayOffset)
	{
		m_SaveOverlayOffset = saveOverlayOffset;
	}
	
	
	public void setShowDeviationMap(boolean showDeviationMap)
	{
		m_ShowDeviationMap = showDeviationMap;
	}
	
	
	
	
	
	/**
	 * Fits group A (after) onto group B (before) with ICP. Selected points of both groups are
	 * thinned, B's points are moved into world space, and a JICP fit starts from A's matrix;
	 * progress and result arrive in reportIntermediateResult and reportFinalResult, which move
	 * group A. With separateThread the method returns -1 at once; otherwise it runs the fit
	 * inline, waits until the monitor is released and returns the MSE. Missing groups, models or
	 * points also give -1.
	 */
	public double onFitAfterToBefore(boolean separateThread) {
		double mse = -1;
		
		if (getM_GroupA() != null && getM_GroupB() !=null )
		{
			SurfaceModel smA = (SurfaceModel)getM_GroupA().getUserData();
			SurfaceModel smB = (SurfaceModel)getM_GroupB().getUserData();
			if (smB == null ||smA == null){
				return mse;
			}
		
			// Registers calibration shapes when either model is a calibration phantom, before the
			// empty-point check can return.
			checkForCalibrationObjects(getM_GroupB(), getM_GroupA());
			
			Point3d[] after = smA.getPointsInSelection();
			Point3d[] before = smB.getPointsInSelection();
			
			if ( after.length == 0 || before.length ==0 ){
				JOptionPane.showMessageDialog(m_DialogOwner, "Both point sets must contain points", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return mse;
			}
			
			Matrix4d initTfx = getM_GroupA().getMatrix();
			Matrix4d xTfx = getM_GroupB().getMatrix();
			

			// When A has more points than B, A is subsampled to B's count minus one by stepping
			// through it: 1000 after and 300 before give step 3 and 299 points taken at 0, 3, ...,
			// 894.
			if (after.length > before.length && before.length > 1){
				System.out.println("*********** Remove points from after group  **********");
				int delta1 = after.length/before.length;
				// before.length is at least 2 here, so this array has room for the first write of
				// the do-while.
				Point3d[] afterDecreased = new Point3d[before.length-1];
				int i=0, j=0;
				do{
					afterDecreased[i++] = after[j];
					j+=delta1;
				} while(i < afterDecreased.length);
				after = afterDecreased;
			}
			
	
			// Optional halving keeps the points at even indices: 299 points become ceil(149.5) =
			// 150.
			if(m_FittingSettingsDlg.getUseEverySecondPnt()) {
				if ( after.length > 1) {
					Point3d[] pHalf = new Point3d[(int) Math.ceil(after.length/2.0)];
					for (int i=0; i<after.length; i+=2) {
						pHalf[i/2] = after[i];
					}
					after = pHalf;
				}
				if ( before.length > 1) {
					Point3d[] mHalf = new Point3d[(int) Math.ceil(before.length/2.0)];
					for (int i=0; i<before.length; i+=2) {
						mHalf[i/2] = before[i];
					}
					before = mHalf;
				}
			}
			
			// Waits in 100 ms steps while an earlier fit still holds the progress monitor.
			m_Progress = 0;
			// wait for a previous fitting to finish
			while (m_ProgressMonitor != null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}; 
			}
			// Monitor runs from 0 to the iteration limit, pops up at once and is anchored to the
			// move button.
			m_ProgressMonitor = new ProgressMonitor(m_MoveButton, "Fitting data sets","", 0, m_FittingSettingsDlg.getMaxIterations());
			m_ProgressMonitor.setNote("Please wait..");
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setProgress(0);
			
			// JICP with the configured iteration limit, 0.005 and 1e-14 as further parameters, and
			// this object as reporter.
			m_JICP = new JICP(m_FittingSettingsDlg.getMaxIterations(), 0.005, 1e-14, this);
			Matrix4d resultMatrix = new Matrix4d();
			
			// Final references for the thread; they share the arrays, so the transformation below
			// changes the points the thread uses.
			final Point3d After[] = after;
			final Point3d Before[] = before;
			
			//initial transformation for PC-B before fitting
			for(int i = 0; i < before.length; i++) {
				// B's points are transformed in place into world space; A's stay local and A's
				// matrix is passed as the starting transform.
				xTfx.transform(before[i]);
			}
			
			System.out.println("after size = "+String.valueOf(after.length));
			System.out.println("before size = "+ String.valueOf(before.length));
			
			m_OldGlassPane.setVisible(true);
			

			//reset annotations of type 19 on the current surface scan before fitting
			ControllableShape3D cs = m_Canvas.getCurrentCS();
			// Annotations of type 19 on the current scan's model get status 3 before the fit,
			// under the list's lock.
			if (cs!=null && cs.getUserData() != null && (cs.getUserData() instanceof SurfaceModel) ) {
				SurfaceModel sm = (SurfaceModel)cs.getUserData();
				LinkedList<CAnnotation>	annotations = sm.getMeasurements();
						
				if (annotations != null) {
					synchronized (annotations) {
						for (CAnnotation anno: annotations) {
							if (anno.getType() == 19) {
								anno.getAnnotation().setStatus(3);
							}
						}
					}
				}
			}
			
			Thread fittingThread = new Thread ("CBVT Fitting Thread") {
				public void run() {
				try {
							
					// Runs the ICP, whose results come through the reporter callbacks; afterwards
					// the requested overlay save and deviation map run and both request flags are
					// cleared.
					m_JICP.doICP(After, Before, initTfx, resultMatrix, m_FittingSettingsDlg.getOverlap());
							
					System.out.println("Result matrix: " + resultMatrix);
								
					System.out.println("JICP end reason: " + m_JICP.getEndReason());
							
					if (m_SaveOverlayOffset) {
						saveOverlayOffset();
					}
					if (m_ShowDeviationMap){
						m_DeviationButton.setSelected(true);
						showDeviationMap();
					}
					m_SaveOverlayOffset = false;
					m_ShowDeviationMap = false;
						
				} catch (Exception ex) {
					// On failure the monitor is closed and released so waiting callers continue,
					// and the glass pane is hidden.
					JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_COULD_NOT_FIT_CHOSEN_OBJECTS, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					RxLogWriter.writeLogMsg("SurfaceScanUI:createFittingControlsPanel() - Failed to fit chosen objects  - " + ex.getMessage(), true);
					if (m_ProgressMonitor != null) {
						m_ProgressMonitor.close();
						m_ProgressMonitor = null;
					}
					m_OldGlassPane.setVisible(false);
				}
					
			}};
			// Calling run() directly executes the fit on the current thread.
			if (separateThread)
				fittingThread.start();
			else {
				fittingThread.run();
				// Waits until reportFinalResult or cancellation releases the monitor.
				while (m_ProgressMonitor != null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					};
				}
				// The MSE is returned only in this synchronous mode.
				mse = m_JICP.getMSEError();
			}
					after = null;
					before = null;
		}
		
		return mse;
	}
	
	//identifies whether required CAD calibration models are available
	private void checkForCalibrationObjects(ControllableShape3D csB, ControllableShape3D csA) {	
		// Records which groups hold calibration phantoms. The first match wins: a CBVT-type model
		// in B, then in A, then a face-scan-type model in B, then in A. The phantom model's shape
		// is stored as the reference and the other group's shape as the scan.
		SurfaceModel smB = (SurfaceModel)csB.getUserData();
		SurfaceModel smA = (SurfaceModel)csA.getUserData();
	
		if ( smB.getCalibrationModelType() == SurfaceModel.CalibrationModelType.CBVT) {
			m_CALIB_STLCBVTCS = csB;
			m_CALIB_CBVTCS = csA;
		}
		else if ( smA.getCalibrationModelType() == SurfaceModel.CalibrationModelType.CBVT) {
			m_CALIB_STLCBVTCS = csA;
			m_CALIB_CBVTCS = csB;
		}
		else if ( smB.getCalibrationModelType() == SurfaceModel.CalibrationModelType.PROFACE) {
			m_CALIB_STLProFaceCS = csB;
			m_CALIB_ProFaceCS = csA;
		}
		else if ( smA.getCalibrationModelType() == SurfaceModel.CalibrationModelType.PROFACE){
			m_CALIB_STLProFaceCS = csA;
			m_CALIB_ProFaceCS = csB;
		}
	}
	
	/**
	 * Expresses the face-scan model in the CBVT scan's frame through the two reference phantoms:
	 * the result is (STLcbvt⁻¹·CBVT)⁻¹ · (STLpro⁻¹·ProFace), which equals
	 * CBVT⁻¹·STLcbvt·STLpro⁻¹·ProFace. Every step writes into new matrices, so the arguments are
	 * left untouched.
	 */
	public Matrix4d getProFaceInCBVTTransform(Matrix4d ProFaceInWorld, Matrix4d STLproInWorld, Matrix4d CBVTInWorld, Matrix4d STLcbvtInWorld) {
		
		Matrix4d WorldInSTLcbvt =  new Matrix4d(STLcbvtInWorld);
		WorldInSTLcbvt.invert();

		//CBVT model in STL CBVT model space
		Matrix4d CBVTInSTL = new Matrix4d();
		CBVTInSTL.mul(WorldInSTLcbvt, CBVTInWorld);
		
		//ProFace model in STL ProFace model space
		Matrix4d WorldInSTLpro =  new Matrix4d(STLproInWorld);
		WorldInSTLpro.invert();
		
		Matrix4d ProFaceInSTL = new Matrix4d();
		ProFaceInSTL.mul(WorldInSTLpro, ProFaceInWorld);
		
		// ProFace model in STL CBVT model space!
		Matrix4d STLinCBVT = new Matrix4d(CBVTInSTL);
		STLinCBVT.invert();
		
		Matrix4d ProFaceInCBVT = new Matrix4d();
		ProFaceInCBVT.mul(STLinCBVT, ProFaceInSTL);
		
		return ProFaceInCBVT;
	}
	
	/**
	 * Resets every shape tagged with the group except exceptionCS: texture and fill follow the
	 * buttons again, the group becomes NONE, the selection is deactivated and cleared, and its
	 * display is reset.
	 */
	public void removeGrouping(FITGroup group, ControllableShape3D exceptionCS) {
		
		LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
		
		for (ControllableShape3D cs : controlledShapes) {
			if (cs != null && cs != exceptionCS && cs.getUserData() != null && (cs.getUserData() instanceof SurfaceModel) ) {
					SurfaceModel sm = (SurfaceModel)cs.getUserData();
				if ( sm.getGroup() == group.ordinal()) {
					sm.setShowTexture(!m_SurfaceButton.isSelected()); //show surface according to Setting
					sm.setFill(! m_WireframeButton.isSelected()); //Show Wireframe
					
					sm.setToGroup(FITGroup.NONE.ordinal());
					sm.setIsSelectionActive(false);
					if (sm.getShowSelectionAsAppearance()) {
						Shape3D shape = cs.getShape();
						shape.setAppearance( sm.getAppearance() );
						sm.clearPointSelection();
					}
					else {
						sm.clearPointSelection();
						if (sm instanceof ImportModel)
							((ImportModel) sm).resetColors();
						cs.setSelectionShape(new Shape3D());
						cs.showSelection(false);
					}
					continue;
				}
			}
		}
		
	}

	/**
	 * Image id of the selected or only shape, 0 when there is none.
	 */
	public int getCImageIDForSelected() {
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		return getCImageIDForControllableShape(selectedCS);
	}
	/**
	 * 0 stands for no shape, no surface model or no params.
	 */
	private int getCImageIDForControllableShape(ControllableShape3D selectedCS) {
		if (selectedCS == null)
			return 0;

		SurfaceModel sm = null;
		if (selectedCS.getUserData() != null && (selectedCS.getUserData() instanceof SurfaceModel) ) {
				sm = (SurfaceModel)selectedCS.getUserData();
				if (sm.getSurfaceParams() != null) {
					return sm.getSurfaceParams().getImageID();
				}
		}
		return 0;
	}

	/**
	 * Collects the image ids of all shapes, or of the visible ones only; shapes whose id is 0 are
	 * skipped.
	 */
	public ArrayList<Integer> getSurfaceScansImageIDs(boolean onlyVisibleOnes) {
		ArrayList<Integer> idArray = new ArrayList<Integer>();
		
		LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
		ControllableShape3D.recurseAllControlledShapes(m_Scene, csList);
		
		for (ControllableShape3D shape : csList) {
			if (!onlyVisibleOnes || shape.isVisible()) {
				int id;
				if ((id = getCImageIDForControllableShape(shape)) > 0)
					idArray.add(id);
			}
		}
		return idArray;
	}

	public ControllableShape3D getControllableShapeWithImageId(int imageId) {
		return ControllableShape3D.getControllableShapeWithImageId(m_Scene, imageId);
	}
	
	/**
	* Returns true if a single shape is selected or if there is a single
	* shape in the scene.
	*
	* @return true if a single shape is selected
	*/
	public boolean isShapeSelected() {
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		return (selectedCS != null);
	}

	/**
	* Returns true if a single shape is suitable. Eg. only ProFace image models 
	* and STL images are suitable for export.
	*
	* @return true if a suitable shape is selected.
	*/	
	public boolean isShapeExportable() {
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if (selectedCS != null && selectedCS.getUserData() != null && 
				( (selectedCS.getUserData() instanceof ProFaceImage) || (selectedCS.getUserData() instanceof ImportModel) )) {
				
			return true;
		}
		return false;
	}

	/**
	* Returns true if ImportModel image is selected.
	*
	* @return true if ImportModel image is selected
	*/	
	public boolean isShapeImportModel() {
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if (selectedCS != null && selectedCS.getUserData() != null && (
				(selectedCS.getUserData() instanceof ImportModel) )) {
				
			return true;
		}
		return false;
	}

	/**
	* Exports selected image to path with supplied base name. The type number
	* tells which formats the shape is to be exported.
	* <ul>
	* <li>0=Romexis Proface pro format
	* <li>1=Wavefront OBJ file format
	* <li>2=Standard Triangulation Language=stl
	* 
	* </ul>
	* 
	* @param path The path where the surface image will be written eg. D:\images
	* @param filenameWithoutExt The name of the shape that will be saved eg. 'bone'
	* @param type The type the shape will have
	* @return the exported file name, or an empty string if nothing was exported
	*/
	public String exportSurfaceScan(String path, String filenameWithoutExt, int type, boolean useActiveOverlayOffset, boolean useCloudExport) {

		// Exports the selected or only shape through the full overload.
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		return exportSurfaceScan(path, filenameWithoutExt, type, useActiveOverlayOffset, useCloudExport, selectedCS);
	}
	
	/**
	 * Exports each shape returned by recurseAllControlledShapes with false, numbering names from
	 * 1: a base name "scan" gives "scan_1", "scan_2" and so on. Only non-empty result names are
	 * returned, while the counter advances for every shape.
	 */
	public LinkedList<String> exportAllVisibleSurfaceScans(String path, String filenameWithoutExt, int type, boolean useActiveOverlayOffset, boolean useCloudExport) {

		LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
		ControllableShape3D.recurseAllControlledShapes(m_Scene, csList, false);
		
		String ret;
		int i = 1; //all the names are appended with "_1", "_2","_3","_4" and so on.
		
		LinkedList<String> exported_files = new LinkedList<>();
		for (ControllableShape3D cs : csList) {
			String fn = filenameWithoutExt + "_" + i;
			ret = exportSurfaceScan(path, fn, type,
					useActiveOverlayOffset, useCloudExport, cs);
			
			System.out.println("SurfaceScanUI:exportAllVisibleSurfaceScans:exported:" + ret);
			if (ret.length() > 0)
				exported_files.add(ret);
			i++;
		}
		return exported_files;
	}
	
	/**
	 * Writes a shape as .pro (type 0), OBJ (1) or STL (2) and returns the file name, or an empty
	 * string when nothing was written. Only profile images and import models qualify unless
	 * useCloudExport is set.
	 */
	public String exportSurfaceScan(String path, String filenameWithoutExt, int type, boolean useActiveOverlayOffset, boolean useCloudExport, ControllableShape3D selectedCS) {

		if (selectedCS == null)
			return "";
		
		boolean isPlanCADfile = isCadCamSTL(selectedCS);
		
		// CAD/CAM STL images are refused when feature 51 is licensed.
		if (m_Img3DModule.m_App.isModuleOrFeatureLicensed(51) && isPlanCADfile) {
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_NO_PLANCAD_STL_EXPORT
					, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return "";
		}
		
		SurfaceModel sm = null;
		
		// Cloud exports skip the model type check.
		if ((selectedCS.getUserData() != null && 
				( (selectedCS.getUserData() instanceof ProFaceImage) || (selectedCS.getUserData() instanceof ImportModel) ) ) || useCloudExport) {
				sm = (SurfaceModel)selectedCS.getUserData();
		
				boolean success = false;
				boolean isImportModel = false;
				String exportFileName = "";
				
				if (selectedCS.getUserData() instanceof ImportModel)
					isImportModel = true;
				
				ProFaceImage pfi = null;
				// Import models are written through their profile-image form.
				if (type == 0) { // pro format
					if (isImportModel) {
						ImportModel importModel = ((ImportModel)sm);
						pfi = importModel.getProFaceImage();
					}
					else {
						pfi = (ProFaceImage)sm;
					}
					
					ProFaceImageWriter pfiw = new ProFaceImageWriter();
					// Joins path and name with one separator: with "/" as separator, "/tmp/exp"
					// and "/tmp/exp/" both give "/tmp/exp/scan.pro".
					if (path.endsWith(FileTools.getFileSeparator())) {
						exportFileName = path + filenameWithoutExt + "." + "pro";
					}
					else {
						exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + "." + "pro";
					}
					// With the active-overlay option the pose of overlay 1 is written with the
					// model, or a default Overlay's pose when overlay 1 does not exist.
					if ( useActiveOverlayOffset && m_ImageController != null ) {
						Overlay overlay = m_ImageController.getOverlay(1);
						if (overlay == null) {
							overlay = new Overlay();
						}
						success = pfiw.writeFile(exportFileName, pfi, 
						overlay.getX(), overlay.getY(), overlay.getZ(),
						overlay.getRotX(), overlay.getRotY(), overlay.getRotZ() );
					}
					else {
						success = pfiw.writeFile(exportFileName, pfi, isImportModel);
					}
				}
				else if (type == 1) { // OBJ format
					if (isImportModel)
						pfi = ((ImportModel)sm).getProFaceImage();
					else
						pfi = (ProFaceImage)sm;

					pfi.getIndices();
					ProFaceToOBJConverter objConverter = new ProFaceToOBJConverter();
					// The converter returns the written file names; the first is reported.
					exportFileName = objConverter.convert(pfi, path, filenameWithoutExt)[0];
					success = true;
				}
				else if (type == 2) { // STL format
					try {
						Point3f[] meshF = null;
						Point3d[] mesh = null;
						int[] indices = null;
						
						// Import-model nodes are moved into world coordinates with the shape
						// transform times its geometry offset before writing, and the reference
						// indices are used.
						if (isImportModel) {
							ImportModel importModel = ((ImportModel)sm);
							
							meshF = importModel.getNodes();
							indices = importModel.getRefIndices();
							Transform3D tfx = new Transform3D();
							selectedCS.getTransform(tfx);
							
							/* Transform the points to be in same coordinates as in 3D world */
							Transform3D tfxGeometryOffset = new Transform3D(selectedCS.getGeometryOffsetTfx());
							tfx.mul(tfx, tfxGeometryOffset);
							// Each node is transformed in a new point that is stored back into the
							// node array.
							for (int i=0; i<meshF.length; i++) {
							    if (meshF[i] != null) {
								Point3f fTemp = new Point3f(meshF[i]);
								tfx.transform(fTemp);
								meshF[i] = fTemp;
							    }
							}
							
						}
						else {
							// Profile images are written with their own mesh and indices.
							pfi = (ProFaceImage)sm;
							mesh = pfi.getMesh();
							indices = pfi.getIndices();
						}

						if (path.endsWith(FileTools.getFileSeparator())) {
							exportFileName = path + filenameWithoutExt + ".stl";
						}
						else {
							exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + ".stl";
						}
						// create the parent directory before writing
						File output = new File(exportFileName);
						// Parent directories are created before writing.
						File f = (new File(exportFileName)).getParentFile();
						if ( f != null) f.mkdirs();
	
						ExportSTLDlg.writeSTL(this, meshF, mesh, indices, output);
						success = true;
					}
					catch (Exception ex) {
						// If the first write throws, a second attempt uses the plain indices, the
						// shape transform without geometry offset and the path joined with a
						// separator; an exception here leaves the method.
						Point3f[] meshF = null;
						Point3d[] mesh = null;
						int[] indices = null;
						if ( isImportModel ) {
							ImportModel importModel = ((ImportModel)sm);
							meshF = importModel.getNodes();
							indices = importModel.getIndices();
							Transform3D tfx = new Transform3D();
							selectedCS.getTransform(tfx);
							for (int i=0; i<meshF.length; i++) {
							    if ( meshF[i] != null ) {
								Point3f fTemp = new Point3f(meshF[i]);
								tfx.transform(fTemp);
								meshF[i] = fTemp;
							    }
							}
							
						}
						else {
							pfi = (ProFaceImage)sm;
							mesh = pfi.getMesh();
							indices = pfi.getIndices();
						}		
						exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + ".stl";
						File output = new File(exportFileName);
						ExportSTLDlg.writeSTL(this, meshF, mesh, indices, output);
						success = true;
					}
				}
				if (true == success) {
					return exportFileName;
				}
		}
		return "";
	}
	
	/**
	 * Checks by image id whether the stored image carries the CAD/CAM STL attribute; fetch errors
	 * are printed and count as not marked.
	 */
	private boolean isCadCamSTL(ControllableShape3D selectedCS) {
		
		int imageId = getCImageIDForControllableShape(selectedCS);
		ImageInfo imInfo = new ImageInfo();
		imInfo.setImageID(imageId);
		CImage cimage = null;
		try {
			cimage = m_Img3DModule.m_App.getImagingProxy().getCImage(imInfo,false, false);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ImageAttrib imAttrib = cimage!=null? cimage.getAttrib(CImage.AT_CADCAM_STL_TYPE): null;
		
		boolean isPlanCADfile = (imAttrib != null); //attribute 1100 present marks a PlanCAD file
		return isPlanCADfile;
	}
	
	/**
	 * Writes the face-scan image of an overlay as a .pro file with the overlay's pose; returns
	 * false when the image cannot be fetched or writing throws.
	 */
	public static boolean exportProFace(String filePath, ImageController imgCtrl, Overlay overlay) {
		boolean successed = false;
		CImage cimage;
		
		try {
			cimage = imgCtrl.getProFaceCImage(overlay);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("SurfaceScanUI.exportProFace: Error fetching active overlay, " + e.getMessage());
			return false;
		}
		ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
		ProFaceImage pfi = pfir.getProFaceImage();
		
		ProFaceImageWriter pfiw = new ProFaceImageWriter();
		
		try {
			pfiw.writeFile(filePath, pfi, overlay.getX(), overlay.getY(), overlay.getZ(), overlay.getRotX(), overlay.getRotY(), overlay.getRotZ());
			
			successed = true;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("SurfaceScanUI.exportProFace: Error writing overlay: " + e.getMessage());
		}
		return successed;
	}

	

	
   /**
    * Export image as OBJ triangle mesh. The overlay must match with previously
    * converted CImage. The mesh is transformed and written only when both cube
    * sizes are non-zero.
    * 
    * @param path
    * @param filenameWithoutExt
    * @param imgCtrl
    * @param overlay
    * @param cubeVoxelSize
    * @param cubePixelSize
    * @return
  */
	public static boolean exportProFaceObj(String path, String filenameWithoutExt, ImageController imgCtrl, Overlay overlay, int cubeVoxelSize, double cubePixelSize)
  {
    // Moves the overlay's mesh by the overlay pose and writes it as OBJ. The translation is
    // increased by half the cube edge: a 400-voxel cube with pixel size 0.2 adds (400/2)·0.2 = 40
    // to x, y and z.
    boolean successed = false;
    
    CImage cimage;
    try {
    	cimage = imgCtrl.getProFaceCImage(overlay);
    } catch (Exception e) {
      RxLogWriter.writeLogMsg("SurfaceScanUI.exportProFace: Error fetching active overlay, " + e.getMessage());
      return false;
    }
    
    // Create ProFace Image
    ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
    ProFaceImage pfi = pfir.getProFaceImage();
    
    boolean useTexture = true;
    Color3f[] colors = null;
    
    // Create Mesh Geometry
    pfi.createGeometryInfo(useTexture, colors);

    if(cubeVoxelSize !=0 && cubePixelSize !=0){
    	Point3d[] mesh = pfi.getMesh();
    	Transform3D tfx =  new Transform3D();
    	double offsetForSurfaceRendering = (cubeVoxelSize/2.0)*cubePixelSize;
    	tfx.setEuler(new Vector3d(overlay.getRotX(), overlay.getRotY(), overlay.getRotZ()));
        tfx.setTranslation(new Vector3d(overlay.getX()+ offsetForSurfaceRendering , overlay.getY()+ offsetForSurfaceRendering, overlay.getZ()+offsetForSurfaceRendering ));
        Matrix4d mat = new Matrix4d();
        tfx.get(mat);
        // Mesh points are replaced by transformed copies before conversion.
        for (int i = 0; i < mesh.length; i++) {
            if (mesh[i] != null) {
              Point3d dTemp = new Point3d(mesh[i]);
              tfx.transform(dTemp);
              mesh[i] = dTemp;
            }
        }
    	
        // Save as OBJ format
        ProFaceToOBJConverter objConverter = new ProFaceToOBJConverter();
        objConverter.convert(pfi, path, filenameWithoutExt);
        pfi = null;
    }
    
    return successed;
  }

	/**
	 * Builds the fixed part of the scene: control widget, the root transform group for scans, a
	 * directional and an ambient light with a 1000 radius influence sphere, and a background whose
	 * image can be switched. The branch is compiled at the end, so every capability is set before
	 * that.
	 */
	public BranchGroup createSceneGraph(BranchGroup objRoot)
    {
		// Axis control uses object mode for all controllable shapes.
		ControllableShape3D.setAxisControlMode(ControllableShape3D.AxisControlMode.OBJECT);
		m_ControlWidgetSwitch = ControllableShape3D.getControlWidget();
		objRoot.addChild(m_ControlWidgetSwitch);

        // Compute the initial transformation of scene graph
		m_T3d = new Transform3D();
		Transform3D rotation = new Transform3D();
		rotation.setRotation(new AxisAngle4d(0.57, 0.57, -0.57, 0.7853981633974483));
		
		m_T3d.mul(m_Translation);

		// m_RootTG may have its transform and children changed while live.
		m_RootTG = new TransformGroup(m_T3d);
		m_RootTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_RootTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_RootTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		objRoot.addChild(m_RootTG);

		// Create light sources
	    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);

        Color3f light1Color = new Color3f(0.75f, 0.75f, 0.75f);
	    // The directional light points along -Z.
	    Vector3f light1Direction = new Vector3f(0.0f, 0.0f, -1.0f);
	    
	    m_Light1 = new DirectionalLight(light1Color, light1Direction);
	    m_Light1.setInfluencingBounds(bounds);
	    m_Light1.setCapability(19);
		objRoot.addChild(m_Light1);
		
		Color3f ambientColor = new Color3f(0.5f, 0.5f, 0.5f);
		AmbientLight ambientLightNode = new javax.media.j3d.AmbientLight(ambientColor);
		ambientLightNode.setInfluencingBounds(bounds);
		objRoot.addChild(ambientLightNode);
		// Allows children to be added to the live scene root.
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		
		// Create background with black color
		BufferedImage blackImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB); 
		Graphics2D g = blackImg.createGraphics(); 
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 200, 200);
		g.dispose(); 
		blackImg.flush();
		// Black image for print snapshots; setPrintablePanels swaps it in for the duration of the
		// snapshots.
		m_BlackBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, blackImg);
		
		// Create gradient background
		BufferedImage gradientImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB); 
		g = gradientImg.createGraphics();
		// Vertical gradient from white at the top to dark blue at y=200.
		GradientPaint paint = new GradientPaint (0, 0, Color.WHITE, 0, 200, UITools.DARK_BLUE); 
		
		g.setPaint(paint);
		g.fill( new Rectangle2D.Double(0, 0, 200, 200));
		g.dispose(); 
		gradientImg.flush();
		m_GradientBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, gradientImg);
		
		// Create background node
		m_Background = new Background(m_GradientBackground);
		// Application bounds of radius 100000 keep the background active around the scene;
		// SCALE_FIT_ALL stretches the 200x200 image over the canvas.
		BoundingSphere sphere = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);
	    m_Background.setApplicationBounds(sphere);
	    m_Background.setImageScaleMode(Background.SCALE_FIT_ALL);
	    m_Background.setCapability(14);
	    m_Background.setCapability(15);
	    m_Background.setCapability(16);
	    m_Background.setCapability(17);
	    objRoot.addChild(m_Background);
		
        // compile the scene graph
		objRoot.compile();

		return(objRoot);
    }
	
	  /**
	   * Builds a reset offset matrix: an overlay's pose wins, otherwise the image's stored offset
	   * attributes when present, otherwise identity; the result is never null.
	   */
	  protected Matrix4d getResetOffsetFromCImage (CImage cimage, Overlay overlay) {
	  	  Matrix4d offset = new Matrix4d();
	  	  Transform3D tfxOffset = new Transform3D();
	  	  offset.setIdentity();
	  	  
	  	  double x = 0, y = 0, z = 0;
	  	  double rot_x = 0, rot_y = 0, rot_z = 0;
	  	  
	  	  if (overlay != null) {
	  	  	x = overlay.getX();
	  	  	y = overlay.getY();
	  	  	z = overlay.getZ();
	  	    rot_x = overlay.getRotX();
	          rot_y = overlay.getRotY();
	          rot_z = overlay.getRotZ();
	          
	          // Euler first, then translation, because setEuler clears the translation.
	          tfxOffset.setEuler(new Vector3d(rot_x, rot_y, rot_z));
	          tfxOffset.setTranslation(new Vector3d(x, y, z));
	          tfxOffset.get(offset); // transfer the current euler angles to the transform
	          
	  	  } else if (cimage.getAttrib(CImage.AT_PF_OFFSET_X) != null) {
	  	  	  // Registration offsets (301-303) and rotations (304-306) stored in the image attributes
	  	  	  x = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_X);
	          y = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Y);
	          z = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Z);

	          rot_x = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X);
	          rot_y = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y);
	          rot_z = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z);
	          
	          tfxOffset.setEuler(new Vector3d(rot_x, rot_y, rot_z));
	          tfxOffset.setTranslation(new Vector3d(x, y, z));
	          tfxOffset.get(offset); // transfer the current euler angles to the transform
	      }
	  	  
	  	  return offset;
	    }
		
		public CImage getCurrentScan() {
			return(m_CurrentScan);
		}

		/**
		 * Configures UI buttons to default state
		 */
		private void resetButtons() {
			// Set color transfer defaults
			m_Contrast = 0;
			m_Brightness = 0;
			m_Sharpen = 0;
			
			// Resets the adjustment state, releases the paintbrushes and move mode, sets the paint
			// size to 40 and returns the canvas to VIEW with the default path ROI; the slider
			// positions are set later by setCImage.
			m_WindowSlider.setEnabled(true);
			m_LevelSlider.setEnabled(true);
			m_SharpenSlider.setEnabled(true);

			m_BeforePaintbrush.setSelected(false);
			m_AfterPaintbrush.setSelected(false);
			m_EraserPaintbrush.setSelected(false);
			m_TrimPaintbrush.setSelected(false);
			m_MoveButton.setSelected(false);
			ControllableShape3D.setMovable(false);
			ControllableShape3D.setShowCoordSys(false);
			m_Canvas.setPBSize(40);
			m_Canvas.clearROI();
			m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
			m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
		}
	
	
	



    
    
    /**
     * Replaces the scene with a scan and its companions. For a surface image it clears groups and
     * calibration shapes, ensures SurfaceParams exist, builds or reuses the model, applies
     * disabled triangles, makes the main shape current under m_RootTG, loads every other image in
     * the params list and restores camera and stored adjustment values. For other images only
     * panels, buttons and sliders are reset; slider and texture state are applied at the end in
     * both cases.
     */
    public void setCImage(CImage cimage) {
        // Opens the default panels before the buttons are reset.
        setImageVisible();
        resetButtons();
        
        if( cimage != null && ( cimage.isSurfaceScanImage() || cimage.getSurfaceModel() != null ) )
        {
            // turn off the deviation view and reset groups and calibration shapes
            if( m_DeviationButton != null )
            {
                m_DeviationButton.setSelected(false);
               
                if( m_AdjustmentPanel != null ) {
                    m_AdjustmentPanel.dispose();
                    m_AdjustmentPanel = null;
                } 
            }

            // Group and calibration references belong to the previous scene.
            setM_GroupA(null);
            setM_GroupB(null);
            m_CALIB_STLCBVTCS = null;
            m_CALIB_CBVTCS = null;
            m_CALIB_STLProFaceCS = null;
            m_CALIB_ProFaceCS = null;
            m_DeviationControlCS = null;
            
            LinkedList<SurfaceParams> surfaceParamsList = cimage.getSurfaceParamsList();
            SurfaceParams curSurfaceParams = cimage.getSurfaceParamsWithImageID(cimage.getImageID());
            boolean importedModel = (cimage.getImageSubType() == 111);

            // A scan without its own params, or with an empty list, gets fresh params referencing
            // itself; getResetOffsetFromCImage never returns null, so imported models take their
            // stored offset as position, while other scans start at the origin.
            if( curSurfaceParams == null || surfaceParamsList.isEmpty() )
            {
                curSurfaceParams = new SurfaceParams();
                curSurfaceParams.setImageID(cimage.getImageID());
                curSurfaceParams.setRefImageID(cimage.getImageID());
                curSurfaceParams.setName("");
                if( getResetOffsetFromCImage(cimage, null) != null
                        && importedModel )
                {
                    Matrix4d offset = new Matrix4d(getResetOffsetFromCImage(cimage, null));
                    Vector3d eulerAngles = new Vector3d();
                    MatrixOp.getEulerAngles(offset, eulerAngles);
                    curSurfaceParams.setX(offset.m03);
                    curSurfaceParams.setY(offset.m13);
                    curSurfaceParams.setZ(offset.m23);
                    curSurfaceParams.setRotX(eulerAngles.x);
                    curSurfaceParams.setRotY(eulerAngles.y);
                    curSurfaceParams.setRotZ(eulerAngles.z);
                }
                cimage.addSurfaceParams(curSurfaceParams);
            }

            // Get the measurement annotations
            LinkedList<CAnnotation> measurements = new LinkedList<CAnnotation>();
            // Annotations of types 20 and 19 are handed to the model as measurements.
            if( cimage.getCAnnotations() != null )
            {
                for( CAnnotation anno : cimage.getCAnnotations() )
                {
                    if( anno.getType() == 20
                        || anno.getType() == 19 )
                        measurements.add(anno);
                }
            }

            SurfaceModel sm = null;
            // A model cached on the image is reused and given the same params, reset offset,
            // measurements, name and id as a freshly read one.
            if( cimage.getSurfaceModel() == null )
            {
                ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
                sm = importedModel ? pfir.getImportModel() : pfir.getProFaceImage();
                sm.setSurfaceParams(curSurfaceParams);
                sm.setResetOffset(getResetOffsetFromCImage(cimage, null));
                sm.setMeasurements(measurements);
                sm.setName(cimage.getImageDateTime());
                sm.m_ImageID = cimage.getImageID();
            }
            else
            {
                 System.out.println("SurfaceScanUI:setCImage:using cached SurfaceModel");   
                 sm = (SurfaceModel) cimage.getSurfaceModel();
                 sm.setSurfaceParams(curSurfaceParams);
                 sm.setResetOffset(getResetOffsetFromCImage(cimage, null));
                 sm.setMeasurements(measurements);
                 sm.setName(cimage.getImageDateTime());
                 sm.m_ImageID = cimage.getImageID();
             }
           
            // check if disabled triangle array is available, if so, disable the affected triangles
            if( sm instanceof ProFaceImage )
            {
                ProFaceImage pfi = (ProFaceImage)sm;
                // Subtype 110 marks the model as a CBVT snapshot, which swaps the group roles in
                // getOverlayOffset and saveOverlayOffset.
                pfi.setIsCBVTSnapshot(cimage.getImageSubType() == 110); // marks CBVT snapshot

                boolean[] disableTriangleArray = null;
                try {
                    // Disabled triangles are read from binary attribute 300 and unpacked with the
                    // grid size; a missing file leaves all triangles enabled.
                    byte[] triangleBitArray = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cimage, 300);
                    if( triangleBitArray != null ) {
                        disableTriangleArray = ProFaceImageReader.getDisabledTriangleArray(pfi.getGridWidth(), pfi.getGridHeight(), triangleBitArray);
                        if( disableTriangleArray != null )
                            pfi.setDisabledTriangleArray(disableTriangleArray);
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
                }
            }

            BranchGroup bg = new BranchGroup();
            bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            bg.setCapability(BranchGroup.ALLOW_DETACH);
            
            // Fill and texture follow the wireframe and surface buttons before the shape is built.
            sm.setFill(!m_WireframeButton.isSelected());
            sm.setShowTexture(!m_SurfaceButton.isSelected());
            sm.setColor(Color.BLACK);

            long t1 = System.nanoTime();
            Shape3D shape = sm.getShape3D();

            // load disabled triangle array of an imported model from its binary file
            if( sm instanceof ImportModel )
            {
                ImportModel importModel = (ImportModel)sm;
                // Import models unpack the mask by triangle count and rebuild their shape once it
                // is set.
                int triangleCount = importModel.getDisabledTriangleArray().length;
                boolean[] disableTriangleArray = null;
                try {
                    // temporarily detach the cached model while retrieving the binary file
                    Object model_stash = cimage.getSurfaceModel();
                    cimage.setSurfaceModel(null);

                    byte[] triangleBitArray = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cimage, 300);
                    cimage.setSurfaceModel(model_stash);  // restore model

                    if( triangleBitArray != null ) {
                        disableTriangleArray = ProFaceImageReader.getDisabledTriangleArray(triangleCount, triangleBitArray);
                        if( disableTriangleArray != null ) {
                            importModel.setDisabledTriangleArray(disableTriangleArray);
                            shape = sm.getShape3D();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
                }
            }
            
            System.out.println("SurfaceScanUI:setCImage:getShape3D:took:" + (float) ( (System.nanoTime() - t1) / 1E06 ));
            
            ControllableShape3D cs = new ControllableShape3D(
                m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp,
                shape,
                sm.getName(), Color.GRAY, (sm instanceof ImportModel)  );

            cs.setUserData(sm);
            cs.setSkipControlVolume(true);
            // Imported models are not preselected; other main scans start selected.
            if( !importedModel )
            {
                cs.setSelected(true);
            }
            
            boolean visible = true;
            if( sm.getSurfaceParams() != null )
            {
                visible = sm.getSurfaceParams().getVisible() == 0;
                if( !visible )
                    cs.setVisible(false);
            }
            createOBTreeLeafPanel(cs, sm.getName(), Color.WHITE, visible, cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS));
            if( !importedModel )
            {
                m_SelectedImageId = sm.getSurfaceParams().getImageID();
            }
            // The main image id is set for every surface image, so the sliders act on this scan.
            m_MainImageId = sm.getSurfaceParams().getImageID();

            m_Canvas.setCurrentCS(cs);
            
            // Places the main shape at its params pose, Euler first because setEuler clears the
            // translation.
            Transform3D offset = new Transform3D();
            offset.setEuler(new Vector3d(curSurfaceParams.getRotX(), curSurfaceParams.getRotY(), curSurfaceParams.getRotZ()));
            offset.setTranslation(new Vector3d(curSurfaceParams.getX(), curSurfaceParams.getY(), curSurfaceParams.getZ()));
            cs.setTransform(offset);
            bg.addChild(cs);
            bg.compile();
            // The previous scene's shapes are removed before the new branch is attached.
            m_RootTG.removeAllChildren();
            m_RootTG.addChild(bg);

            // Recorded after the main shape is attached and before the companions are loaded.
            m_CurrentScan = cimage;
            
            if( surfaceParamsList != null )
            {
                for( SurfaceParams surfaceParams : surfaceParamsList )
                {
                    // Every other image in the list is fetched and appended at its stored pose; a
                    // fetch failure skips that image.
                    if( surfaceParams.getImageID() != cimage.getImageID() )
                    {
                        CImage additionalCImage = null;
                        try
                        {
                            boolean getPixels = true;
                            boolean getThumbnail = false;
                            ImageInfo ii = new ImageInfo();
                            ii.setImageID(surfaceParams.getImageID());
                            additionalCImage = m_Img3DModule.m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
                        }
                        catch (Exception e) {}
                        if( additionalCImage != null )
                        {
                            addCImage(additionalCImage, surfaceParams, additionalCImage.getImageSubType() == 111, null);
                        }
                    }
                }
            }
            
            // A stored camera is restored; an imported model without one is viewed from 400 away
            // with pan 180 and tilt -90, centered on its params position; other scans get the
            // default camera.
            if( cimage.getAttrib(CImage.AT_PF_CAM_PAN) != null )
            {
                double pan = cimage.getDoubleAttrib(CImage.AT_PF_CAM_PAN);
                double tilt = cimage.getDoubleAttrib(CImage.AT_PF_CAM_TILT);
                double dist = cimage.getDoubleAttrib(CImage.AT_PF_CAM_DIST);
                double fov = cimage.getDoubleAttrib(CImage.AT_PF_CAM_FOV);
                double zoom = cimage.getDoubleAttrib(CImage.AT_PF_CAM_ZOOM);
                double coiX = cimage.getDoubleAttrib(CImage.AT_PF_COI_X);
                double coiY = cimage.getDoubleAttrib(CImage.AT_PF_COI_Y);
                double coiZ = cimage.getDoubleAttrib(CImage.AT_PF_COI_Z);

                if( m_Canvas != null )
                    m_Canvas.setCameraPos(pan, tilt, dist, fov, zoom, coiX, coiY, coiZ);
            }
            else if( sm instanceof ImportModel )
            {
                double pan = 180.0;
                double tilt = -90.0;
                double dist = 600;
                double fov = 60.0;
                double zoom = m_Canvas.m_Zoom;
                double coiX = 0;
                double coiY = 0;
                double coiZ = 50; // default
                dist = 400;
                coiX = curSurfaceParams.getX();
                coiY = curSurfaceParams.getY();
                coiZ = curSurfaceParams.getZ();

                if( m_Canvas != null )
                    m_Canvas.setCameraPos(pan, tilt, dist, fov, zoom, coiX, coiY, coiZ);
            }
            else
            {
                m_Canvas.resetCamera();
            }
           
            // restore the last adjusted texture settings stored in the image
            if(m_CurrentScan.getIntAttrib(CImage.AT_CONTRAST) != -1){
                // Stored adjustment values replace the zeros set by resetButtons; -1 means nothing
                // stored.
                m_Contrast = m_CurrentScan.getIntAttrib(CImage.AT_CONTRAST);
            }
            if(m_CurrentScan.getIntAttrib(CImage.AT_BRIGHTNESS) != -1){
                m_Brightness = m_CurrentScan.getIntAttrib(CImage.AT_BRIGHTNESS);
            }
            if(m_CurrentScan.getIntAttrib(CImage.AT_SHARPNESS) != -1){
               m_Sharpen = m_CurrentScan.getIntAttrib(CImage.AT_SHARPNESS);
            }            
        }
        
        // JSlider.setValue fires no change event when the value stays the same, so for unchanged
        // values the texture update is called directly, while changed values reach it through the
        // slider listeners.
        if(m_Contrast == m_WindowSlider.getValue()) {
            updateProfaceTexture(1);
        }
        
        if(m_Brightness == m_LevelSlider.getValue()) {
            updateProfaceTexture(2);
        }
        if(m_Sharpen == m_SharpenSlider.getValue()) {
            updateProfaceTexture(3);
        }
        m_OverlayAlreadyAdjusted = true;
        m_SharpenSlider.setValue(m_Sharpen);
        m_SharpenLabel.setText(Integer.toString(m_Sharpen));
        m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);

        m_WindowSlider.setValue(m_Contrast);
        m_WindowLabel.setText(Integer.toString(m_Contrast));
        m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
        m_LevelSlider.setValue(m_Brightness);
        m_LevelLabel.setText(Integer.toString(m_Brightness));
        m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
        m_OverlayAlreadyAdjusted = false;
        
        // Deferred to the event queue: reapplies non-zero sharpen, contrast and brightness to the
        // texture control, then, when requested for an imported model, takes a thumbnail on a
        // background thread.
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    if(m_ProfaceImageControl != null)
                    {
                        if( m_Sharpen != 0)
                            m_ProfaceImageControl.updateImage(m_Sharpen);
                        if(m_Contrast != 0|| m_Brightness != 0 )
                            m_ProfaceImageControl.updateImage(m_Contrast, m_Brightness);
                    }
                    
                    // generate a thumbnail snapshot of an imported model when requested
                    if( cimage != null && cimage.getImageSubType() == 111 && m_DoSnap)
                    {
                        m_DoSnap = false;                    
                        Thread snapper = new Thread( 
                            new Runnable()
                            {
                                public void run()
                                {
                                    // give the renderer time to draw the model
                                    try{
                                        Thread.sleep( 2000 );
                                    }
                                    catch (InterruptedException ex)
                                    {}

                                    // The snapshot becomes the image's thumbnail when one is
                                    // produced.
                                    BufferedImage thumb =  m_Canvas.generateSnapShot(true);
                                    if( thumb != null )
                                    {
                                        m_Img3DModule.updateProFaceThumbnail(cimage, thumb);
                                    }
                                }
                            });
                        snapper.start();
                    }
                }
            });
        
        if( m_OBTree != null && m_OBTree.isVisible() )
            SwingUtilities.invokeLater(m_OBTreeUpdater);
    }     
    
    /**
     * Calculates the overlay offset from the given initial offset and the current
     * relative position of groups A and B.
     * @param  offset initial offset matrix; it is inverted in place
     * @return        resulting offset matrix (or null if groups are missing)
     */
    public Matrix4d getOverlayOffset( Matrix4d offset )
    {
        // Returns offset·B⁻¹·A, with A and B exchanged when group A holds a CBVT snapshot; the
        // argument is inverted in place.
        if( getM_GroupA() != null && getM_GroupB() != null )
        {
            Matrix4d tfxMatrixA = getM_GroupA().getMatrix();
            Matrix4d tfxMatrixBInv = getM_GroupB().getMatrix();

            // a CBVT snapshot in group A swaps the roles of groups A and B
            if( getM_GroupA().getUserData() != null && getM_GroupA().getUserData() instanceof SurfaceModel )
            {
                SurfaceModel sm = (SurfaceModel)getM_GroupA().getUserData();
                if(sm.isCBVTSnapshot()) {
                    tfxMatrixBInv = getM_GroupA().getMatrix();
                    tfxMatrixA = getM_GroupB().getMatrix();
                }
            }

            // Applying offset⁻¹ to B and inverting gives offset·B⁻¹.
            offset.invert();
            tfxMatrixBInv.mul(offset);
            tfxMatrixBInv.invert();

            tfxMatrixA.mul(tfxMatrixBInv, tfxMatrixA);

            return tfxMatrixA;
        }

        return null;
    }
    

    /**
     * Saves the current relative offset of groups A and B to the matching overlays.
     */
    public void saveOverlayOffset()
    {
        // Writes the pose of group A relative to group B into every overlay of the group A image,
        // with the roles swapped when group A is a CBVT snapshot. Each updated overlay goes to the
        // server, the renderer and the overlay list. Any exception inside stops the loop silently.
        if( getM_GroupA() != null && getM_GroupB() != null )
        {
            Matrix4d tfxMatrixA = getM_GroupA().getMatrix();
            Matrix4d tfxMatrixBInv = getM_GroupB().getMatrix();

            int cimageID = 0, cimageID_B = 0;
            SurfaceModel sm = null;
            if( getM_GroupA().getUserData() != null && getM_GroupA().getUserData() instanceof SurfaceModel )
            {
                sm = (SurfaceModel)getM_GroupA().getUserData();
                if( sm.getSurfaceParams() != null )
                {
                    cimageID = sm.getSurfaceParams().getImageID();
                    // Image ids are read only when A has params; otherwise both stay 0 and
                    // matching relies on overlays with id 0.
                    cimageID_B = ((SurfaceModel)getM_GroupB().getUserData()).getSurfaceParams().getImageID();
                }
                if(sm.isCBVTSnapshot()) {
                    // a CBVT snapshot in group A swaps the roles of groups A and B
                    tfxMatrixBInv = getM_GroupA().getMatrix();
                    tfxMatrixA = getM_GroupB().getMatrix();
                    
                    cimageID = ((SurfaceModel)getM_GroupB().getUserData()).getSurfaceParams().getImageID();
                    cimageID_B= sm.getSurfaceParams().getImageID();
                }
            }
            
            Overlay overlay = null;
            Matrix4d beforeOffset = null;
            if( m_ImageController != null )
            {
                try
                {
                    LinkedList<Overlay> overlays = m_ImageController.getOverlays(m_Orientation);

                    // add to current transform the inverse of previous reset transform and relative movement of B -> A
                    for( int i = 0; i < overlays.size(); i++ )
                    {
                        if( overlays.get(i).getPfImageID() == cimageID_B )
                        {
                            CImage beforeCImage = m_ImageController.getProFaceCImage(overlays.get(i));
                            // For B images other than subtype 110, B's matrix is multiplied by the
                            // inverse of the reset offset taken from B's overlay.
                            if( beforeCImage.getImageSubType() != 110 )
                            {
                                beforeOffset = getResetOffsetFromCImage(beforeCImage, overlays.get(i));
                                beforeOffset.invert();
                                tfxMatrixBInv.mul(beforeOffset);
                            }
                        }
                    }

                    // Result: A = (B·offset⁻¹)⁻¹ · A.
                    tfxMatrixBInv.invert();
                    tfxMatrixA.mul(tfxMatrixBInv, tfxMatrixA);

                    // update every overlay that belongs to the group A image
                    for( int i = 0; i < overlays.size(); i++ )
                    {
                        // Every overlay of the group A image gets the same pose; the overlay
                        // variable is reset after each update so only matching overlays change.
                        if(overlays.get(i).getPfImageID() == cimageID)
                        {
                            overlay = overlays.get(i);
                        }
                        if(overlay != null)
                        {
                            Vector3d eulerAngles = new Vector3d();
                            MatrixOp.getEulerAngles(tfxMatrixA, eulerAngles);
                            Overlay newOverlay = new Overlay(overlay);
                            newOverlay.setX(tfxMatrixA.m03);
                            newOverlay.setY(tfxMatrixA.m13);
                            newOverlay.setZ(tfxMatrixA.m23);
                            newOverlay.setRotX(eulerAngles.x);
                            newOverlay.setRotY(eulerAngles.y);
                            newOverlay.setRotZ(eulerAngles.z);
                            try
                            {
                                // The server update returns the stored overlay; on failure the
                                // locally built one is still pushed to renderer and list.
                                newOverlay = m_Img3DModule.m_ImagingProxy.updateOverlay(overlay, newOverlay);
                            }
                            catch(Exception e)
                            {
                                RxLogWriter.writeLogMsg("SurfaceScanUI:saveOverlayOffset() - Failed to save offset for active overlay (overlay_id=" + overlay.getOverlayID() + ") - " + e.getMessage(), true);
                            }

                            if( m_RendererPanel != null )
                                 m_RendererPanel.updateOverlay(newOverlay, true);
                             if( m_OverlayList != null && m_OverlayListInitDone )
                                 m_OverlayList.updateOverlayList(newOverlay);
                             
                             overlay = null;                             
                        }
                   }
                }
                catch (Exception ex)
                {}
            }
            else
            {
                // Without an image controller no overlay can be saved.
                JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_RENDERING_IMAGE_HAS_NO_OVERLAY, ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);
            }
        }
        else
        {
            JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_GROUPS_HAVE_TO_BE_DEFINED, ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
        


	
	
	
	
	


	
	
	/**
	 * Creates and stores a new surface image from a profile or an import model.
	 * 
	 * @param profaceImage profile image, null for an import model
	 * @param importModel import model, used when profaceImage is null
	 * @param params parent image whose params and attributes are copied, may be null
	 * @param add whether the new image is added to the view
	 * @param origFileName original file name
	 * @param name name of the new image
	 * @param scan_id scan identifier
	 * @param parentImageId id of the parent image, used if greater than 0
	 * 
	 * @return the new image
	 */
	public CImage saveNewProFaceImage(ProFaceImage profaceImage, ImportModel importModel, CImage params, boolean add, 
			String origFileName, String name, String scan_id, int parentImageId)
	{
		// Builds an image record of type 8: subtype 111 for an import model (when profaceImage is
		// null) or 110 for a profile image, in pro format.
		ImageInfo imageInfo = new ImageInfo();

		imageInfo.setPatientID(m_Img3DModule.m_CPatient.getPerson().getPersonID());

		if (m_Img3DModule.getCUser() != null)
		{			
			imageInfo.setUpdatedBy(m_Img3DModule.getCUser().getPersonID());
			imageInfo.setOperatorID(m_Img3DModule.getCUser().getPersonID());
		}

		boolean isImportModel = false;
		if (profaceImage == null)
			isImportModel = true;
		imageInfo.setImageType(8);
		imageInfo.setImageSubType(isImportModel ? 111 : 110);
		imageInfo.setBitDepth(8);
		imageInfo.setImageFormat("pro");		
		
		// The parent's image source and pixel size are copied; without a parent, source 7 is used.
		if (params != null)
		{
			imageInfo.setImageSource(params.getImageInfo().getImageSource());
			imageInfo.setPixelSize(params.getImageInfo().getPixelSize());
		}
		else
			imageInfo.setImageSource(7);

		// Serialized scan data and grid size of whichever model is given.
		byte[] data = null;
		int width = 0;
		int height = 0;
		if (isImportModel)
		{
			data = ProFaceImageWriter.getImageAsByteArray(importModel);
			width = importModel.getGridWidth();
			height = importModel.getGridHeight();
		}
		else
		{
			data = ProFaceImageWriter.getImageAsByteArray(profaceImage);
			width = profaceImage.getGridWidth();
			height = profaceImage.getGridHeight();
		}
			

		CImage cimage = null;
		
		try
		{
			// Image params come from the parent or start empty.
			LinkedList<ImageParam> imageParams = params == null ? new LinkedList<ImageParam>() : params.getImageParams();
			CStudy cstudy = null;

			cimage = new CImage(imageInfo, null);			
			cimage.setSurfaceScanImage(data);
			
			// Image params are taken from the parent image
			cimage.setImageParams(imageParams);
			
			// Parent attributes are copied first, so the replacements below override them.
			if (params != null)
				cimage.setAttributes(params.getAttributes());
			
			// These specify the size of the profile grid
			cimage.replaceAttribute(CImage.AT_WIDTH,width);
			cimage.replaceAttribute(CImage.AT_HEIGHT,height);

			// Use scan attributes name as name for the new profile
			if (name != null)
				cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, name);
			
			// Scan identifier
			if (scan_id != null)
				cimage.replaceAttribute(740,scan_id);					
			
			// This is the original imported file name
			if (origFileName != null && !origFileName.isEmpty())
				cimage.replaceAttribute(CImage.AT_IMPORTED_FILE_ORIG_NAME, origFileName);
						
			// Actual offset between actual and initial model coord system
			Matrix4d offset = new Matrix4d();
			offset.setIdentity();
			Vector3d eulerAngles = new Vector3d();

			// Next we get actual offset of profile from the profile overlay

			if (!isImportModel)
			{
				// Profile images store the inverse of overlay 1's pose as offset attributes and as
				// reset offset; without overlay 1 the identity stays and no offset attributes are
				// written.
				Overlay overlay = m_ImageController.getOverlay(1);
				if (overlay != null)
				{
					Transform3D tfxOffset = new Transform3D();
					tfxOffset.setEuler(new Vector3d(overlay.getRotX(), overlay.getRotY(), overlay.getRotZ()));
					tfxOffset.setTranslation(new Vector3d(overlay.getX(), overlay.getY(), overlay.getZ()));

					tfxOffset.get(offset);
					offset.invert();
					MatrixOp.getEulerAngles(offset, eulerAngles);
					cimage.replaceAttribute(CImage.AT_PF_OFFSET_X, offset.m03);
					cimage.replaceAttribute(CImage.AT_PF_OFFSET_Y, offset.m13);
					cimage.replaceAttribute(CImage.AT_PF_OFFSET_Z, offset.m23);
					cimage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_X, eulerAngles.x);
					cimage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_Y, eulerAngles.y);
					cimage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_Z, eulerAngles.z);					
					profaceImage.setResetOffset(offset);
				}
			}
			
			//Compute offset for new model as center
			Matrix4d offsetImportModel = new Matrix4d();
			offsetImportModel.setIdentity();
			// Import models are offset to their bounding box center: bounds from (0,0,0) to
			// (10,20,30) give (5,10,15), with zero rotation.
			if (isImportModel)
			{
				Shape3D shape = importModel.getShape3D();
				BoundingBox bb = new BoundingBox(shape.getBounds());

				Point3d lower = new Point3d();
				Point3d upper = new Point3d();
				bb.getLower(lower);
				bb.getUpper(upper);

				// get model center
				double dX = lower.x + (upper.x - lower.x) / 2;
				double dY = lower.y + (upper.y - lower.y) / 2;
				double dZ = lower.z + (upper.z - lower.z) / 2;

				offsetImportModel.m03 = dX;
				offsetImportModel.m13 = dY;
				offsetImportModel.m23 = dZ;

				cimage.replaceAttribute(CImage.AT_PF_OFFSET_X, offsetImportModel.m03);
				cimage.replaceAttribute(CImage.AT_PF_OFFSET_Y, offsetImportModel.m13);
				cimage.replaceAttribute(CImage.AT_PF_OFFSET_Z, offsetImportModel.m23);
				cimage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_X, 0);
				cimage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_Y, 0);
				cimage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_Z, 0);	
				importModel.setResetOffset(offsetImportModel);
			}
				
			// Operator in whose session this images last updated
			if (m_Img3DModule.getCUser() != null)
				cimage.replaceAttribute(CImage.AT_OPERATOR_ID,m_Img3DModule.getCUser().getPersonID());
			
			// Allocated to parent image as so called sub images			
			if (parentImageId > 0)
				cimage.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, parentImageId);
			
			// Insertion assigns the database image id, which the thumbnail save needs.
			if (m_Img3DModule.m_ImagingProxy != null)
			{
				cimage = m_Img3DModule.insertImage(cimage);

				// DB Image ID known now -> Thumbnail save allowed
				if (!isImportModel && profaceImage.getThumbnail() != null)				
					m_Img3DModule.updateProFaceThumbnail(cimage, profaceImage.getThumbnail());				
			}		

			// Set the scan data again after the insert
			cimage.setSurfaceScanImage(data);
			
			// Params for the new image carry the same offset as its attributes.
			SurfaceParams surfaceParams = new SurfaceParams();
			
			// Import models get their center offset, profiles their actual offset and rotation
			if(isImportModel)
			{
				surfaceParams.setX(offsetImportModel.m03);
				surfaceParams.setY(offsetImportModel.m13);
				surfaceParams.setZ(offsetImportModel.m23);
			}
			else
			{
				surfaceParams.setX(offset.m03);
				surfaceParams.setY(offset.m13);
				surfaceParams.setZ(offset.m23);
				surfaceParams.setRotX(eulerAngles.x);
				surfaceParams.setRotY(eulerAngles.y);
				surfaceParams.setRotZ(eulerAngles.z);
			}

			// ID of new image for param
			surfaceParams.setImageID(cimage.getImageID());
			surfaceParams.setName("");
			

			// Added to the current scan's params so the new image is restored with it.
			if (m_CurrentScan != null)
			{
				surfaceParams.setRefImageID(m_CurrentScan.getImageID());
				m_CurrentScan.addSurfaceParams(surfaceParams);
			}
			
			// Import models request a thumbnail snapshot on their next setCImage display.
			if(isImportModel)
				m_DoSnap = true;		
			
			// With add the passed model is shown directly; otherwise it is cached on the image and
			// the raw data dropped.
			if (add)
			{
				if (isImportModel)
					addCImage(cimage, surfaceParams, isImportModel, importModel);
				else
					addCImage(cimage, surfaceParams, isImportModel, profaceImage);
			}
			else
			{
				if (isImportModel)
					cimage.setSurfaceModel(importModel);
				else
					cimage.setSurfaceModel(profaceImage);
					
				// Remove the original scan data again
				cimage.setSurfaceScanImage(null);
			}			
		}		
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("SurfaceScanUI:saveRenderingSnapshot() - Failed to save rendering snapshot  - " + e.getMessage(), true);
		}

		// Returns the inserted image, or whatever image had been built when an exception occurred,
		// possibly null.
		return cimage;
	}

	/**
	 * Remove all surface scans and reset camera
	 */
	public void clearAllSurfaceScans()
	{
		// Stores camera and adjustment state on the current scan, moves new measurements into its
		// annotations, saves it when dirty and empties the scene. Without a current scan only the
		// scene and camera are reset.
		if (m_CurrentScan != null)
		{
			// We have a current scan that might have changed and have to be saved
			ControllableShape3D.setMovable(false);
			ControllableShape3D.setShowCoordSys(false);

			
			// Camera and adjustment values become attributes so setCImage can restore them.
			if (m_Canvas != null)
			{
				// Save camera settings				
				m_CurrentScan.replaceAttribute(CImage.AT_PF_CAM_PAN, m_Canvas.getCamPan());
				m_CurrentScan.replaceAttribute(CImage.AT_PF_CAM_TILT, m_Canvas.getCamTilt());
				m_CurrentScan.replaceAttribute(CImage.AT_PF_CAM_DIST, m_Canvas.getCamDist());
				m_CurrentScan.replaceAttribute(CImage.AT_PF_CAM_FOV, m_Canvas.getCamFOV());
				m_CurrentScan.replaceAttribute(CImage.AT_PF_CAM_ZOOM, m_Canvas.getCamZoom());
				m_CurrentScan.replaceAttribute(CImage.AT_PF_COI_X, m_Canvas.getCOI_X());				
				m_CurrentScan.replaceAttribute(CImage.AT_PF_COI_Y, m_Canvas.getCOI_Y());
				m_CurrentScan.replaceAttribute(CImage.AT_PF_COI_Z, m_Canvas.getCOI_Z());
				m_CurrentScan.replaceAttribute(CImage.AT_CONTRAST, m_Contrast);
				m_Contrast = 0; // reset the value
				m_CurrentScan.replaceAttribute(CImage.AT_BRIGHTNESS, m_Brightness);
				m_Brightness = 0; // reset the value
				m_CurrentScan.replaceAttribute(CImage.AT_SHARPNESS, m_Sharpen);
				m_Sharpen = 0; // reset the value
				
				// remove the CBVT profile control
				if(this.m_ProfaceImageControl != null)
					remove(this.m_ProfaceImageControl);
				// The next texture adjustment creates a new control.
				m_ImageChanged = true;
			}
			
			// Save "dirty" image if necessary
			boolean dirty = m_CurrentScan.isDirty();

			SurfaceModel sm = null;
			// Measurements of the current shape's model are copied into the image's annotation
			// list, any addition marking the image dirty; the model's list is replaced by an empty
			// one.
			ControllableShape3D cs = m_Canvas.getCurrentCS();
			if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel)
			{
				sm = (SurfaceModel) cs.getUserData();
				LinkedList<CAnnotation> measurements = sm.getMeasurements();
				
				// We clear former surface model measurements collection
				LinkedList<CAnnotation> emptyList = new LinkedList<CAnnotation>();
				sm.setMeasurements(emptyList);

				LinkedList<CAnnotation> annotations = m_CurrentScan.getCAnnotations();
				
				// Update annotations of current image if necessary
				if (measurements != null && annotations != null)
				{
					// Now sync the two collections by adding to annotations if necessary
					synchronized (measurements)
					{
						// Iteration holds the measurement list's lock.
						for (CAnnotation measurement : measurements)
						{
							if (!annotations.contains(measurement))
							{
								annotations.add(measurement);
								dirty = true;
							}
						}
					}
				}
			}

			if (dirty)
			{
				try
				{
					// A cached import model is detached from the image before the update.
					if(m_CurrentScan.getSurfaceModel() instanceof ImportModel)
						m_CurrentScan.setSurfaceModel(null);
					
					// Update of image also updates the annotations
					m_Img3DModule.m_ImagingProxy.updateImage(m_CurrentScan);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			m_CurrentScan = null;
		}
		
		m_RootTG.removeAllChildren();
		m_Canvas.resetCamera();		

		if (m_OBTree != null && m_OBTree.isVisible())
			SwingUtilities.invokeLater(m_OBTreeUpdater);
	}

	/**
	 * Adds the surface model of the image to the view.
	 * 
	 * @param cimage
	 * @param surfaceParams
	 * @param isImportModel
	 * @param pfi_in surface model to use, read from the image data if null
	 */
	public void addCImage(CImage cimage, SurfaceParams surfaceParams, boolean isImportModel, SurfaceModel pfi_in)
	{	
		// Appends a surface image at the given params pose without changing the current scan;
		// non-surface images are ignored.
		if (cimage.isSurfaceScanImage())
		{			
			SurfaceModel sm = null;						
			if (pfi_in == null)
			{
				//Load raw data from cimage
				ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
				
				if (isImportModel)
					sm = pfir.getImportModel();
				else
					sm = pfir.getProFaceImage();					
			}
			// A surface model passed in is used as is
			else
				sm = pfi_in;
			
			System.out.println("SurfaceScanUI:addCImage:"+sm.getClass().getName());
			
			// Add some information that might be useful						
			sm.setName(cimage.getImageDateTime());
			// Params, reset offset and image id link the model back to its image.
			sm.setSurfaceParams(surfaceParams);									
			sm.setResetOffset(getResetOffsetFromCImage(cimage, null));					
			sm.m_ImageID = cimage.getImageID();

			ProFaceImage profaceImage = null;
			ImportModel importModel = null;
			if(sm instanceof ProFaceImage)
			{
				profaceImage = (ProFaceImage)sm;
			
				profaceImage.setIsCBVTSnapshot(cimage.getImageSubType() == 110);

				boolean[] disableTriangleArray = null;
				
				try
				{
					// Attribute 300 is read as in setCImage; errors are logged.
					byte[] triangleBitArray = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cimage, 300);
					if (triangleBitArray != null)  // can be null if no triangles are disabled
					{
						disableTriangleArray = ProFaceImageReader.getDisabledTriangleArray(profaceImage.getGridWidth(), profaceImage.getGridHeight(), triangleBitArray);
						if (disableTriangleArray != null)
							profaceImage.setDisabledTriangleArray(disableTriangleArray);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("SurfaceScanUI:addCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
				}				
			}
						
			BranchGroup bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			bg.setCapability(BranchGroup.ALLOW_DETACH);

			sm.setShowTexture(!m_SurfaceButton.isSelected());
			sm.setFill(!m_WireframeButton.isSelected());
			sm.setColor(Color.BLACK);
			
			Shape3D shape = sm.getShape3D();			
			if(sm instanceof ImportModel)
			{
				importModel = (ImportModel)sm;
		
				// Enable disable triangles if required				
				int triangleCount = importModel.getDisabledTriangleArray().length;
				boolean[] disableTriangleArray = null;

				try
				{
					byte[] triangleBitArray = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cimage, 300);
					if (triangleBitArray != null)  // can be null if no triangles are disabled
					{
						disableTriangleArray = ProFaceImageReader.getDisabledTriangleArray(triangleCount, triangleBitArray);
						if (disableTriangleArray != null)
						{
							importModel.setDisabledTriangleArray(disableTriangleArray);

							// Repaint with disabled triangles
							shape = sm.getShape3D();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
				}											
			}
						
			// Added shapes get a dark gray box and stay unselected.
			ControllableShape3D cs = new ControllableShape3D(m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp, shape, sm.getName(), Color.DARK_GRAY, sm instanceof ImportModel);
			cs.setComment(cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS));

			if(!isImportModel)
				cs.setUserData(profaceImage);
			else
				cs.setUserData(importModel);
			
			cs.setSkipControlVolume(true);
			
			boolean visible = true;
			if(sm.getSurfaceParams() != null)
			{
				visible = sm.getSurfaceParams().getVisible() == 0;
				if(!visible)
					cs.setVisible(false);
			}

			// Read the stored color modifiers of the profile
			if(!isImportModel)
			{
				// For profile images with texture support the appearance is set, and
				// m_ImageChanged makes the next adjustment create a new texture control.
				int contrast = 0;
				int brightness = 0;
				int sharpen = 0;

				if ((cimage.getIntAttrib(CImage.AT_CONTRAST)) != -1)
					contrast = cimage.getIntAttrib(CImage.AT_CONTRAST);
				if ((cimage.getIntAttrib(CImage.AT_BRIGHTNESS)) != -1)
					brightness = cimage.getIntAttrib(CImage.AT_BRIGHTNESS);
				if ((cimage.getIntAttrib(CImage.AT_SHARPNESS)) != -1)
					sharpen = cimage.getIntAttrib(CImage.AT_SHARPNESS);
				
				Appearance app = sm.getAppearance();
				if(app != null && cs.getShape() != null && sm.getTextureSupport())
				{
					cs.getShape().setAppearance(app);
					this.m_ImageChanged = true;				
				}
			}					
			
			createOBTreeLeafPanel(cs, sm.getName(), Color.GRAY, visible, cs.getComment());

			// Without params the shape keeps the identity pose.
			if (surfaceParams != null)
			{
				Transform3D offset = new Transform3D();
				offset.setEuler(new Vector3d(surfaceParams.getRotX(), surfaceParams.getRotY(), surfaceParams.getRotZ()));
				offset.setTranslation(new Vector3d(surfaceParams.getX(), surfaceParams.getY(), surfaceParams.getZ()));
				cs.setTransform(offset);
			}

			bg.addChild(cs);			
			bg.compile();
			
			// Attaching to the live root relies on ALLOW_CHILDREN_EXTEND set in createSceneGraph.
			m_RootTG.addChild(bg);

			if (m_OBTree != null && m_OBTree.isVisible())
				SwingUtilities.invokeLater(m_OBTreeUpdater);
		}
	}
	
	/**
	 * Builds a detachable branch for a model that has no image record, used for the calibration
	 * phantoms; the caller adds it to m_RootTG.
	 */
	private BranchGroup addObjectToView(String title, SurfaceModel sm, Transform3D offset)
	{
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(BranchGroup.ALLOW_DETACH);

		sm.setShowTexture(!m_SurfaceButton.isSelected());			
		sm.setFill(!m_WireframeButton.isSelected());
		
		ControllableShape3D cs = new ControllableShape3D(m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp, sm.getShape3D(), title, Color.DARK_GRAY, sm instanceof ImportModel);
		cs.setUserData(sm);

		cs.setSkipControlVolume(true);
		
		if(offset != null)
			cs.setTransform(offset);
		
		boolean visible = true;
		if(sm.getSurfaceParams() != null)
		{
			visible = sm.getSurfaceParams().getVisible() == 0;
			if(!visible)
				cs.setVisible(false);
		}

		createOBTreeLeafPanel(cs, title, Color.GRAY, visible, null);
		bg.addChild(cs);
		bg.compile();

		return bg;
	}			


	
	/**
	 * Loads ProFace calibration models from ProFace image and fits them to XRay volume. Calibrates CBVT/ProFace overlay.
	 */
	public boolean loadProFaceCalibrationModelsAndAutocalibrate() {
		
		// Prepares renderer view and threshold 200, and fitting settings of overlap 100 and 500
		// iterations, for calibration.
		try {
			m_RendererPanel.panTiltZoom(Math.PI / 2, 0, 1); 
			m_RendererPanel.setThreshold(200, false);
			m_FittingSettingsDlg.setOverlap(100);
			m_FittingSettingsDlg.setMaxIterations(500);
			
			//Force a rendering pass
			 RendererPanelRT rpp=(RendererPanelRT)m_RendererPanel;
			 // Painting with the panel's own Graphics forces the ray tracer to render once with the
			 // new view and threshold before the models are loaded.
			 rpp.m_RayTracingPanel.paint(rpp.m_RayTracingPanel.getGraphics());
			
			 //Clear control shapes
			 LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
				// Removes every shape except the current scan, setting status 3 on their params
				// first.
				controlledShapes.clear();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);	
			 for(ControllableShape3D cs : controlledShapes) {
					if((m_Canvas!=null) && (m_Canvas.getCurrentCS()!=null))
						if(m_Canvas.getCurrentCS().equals(cs)) continue;

					SurfaceModel sm = (SurfaceModel)cs.getUserData();
					if(sm!=null) {
						SurfaceParams sp = sm.getSurfaceParams();
						if(sp!=null) sp.setStatus(3);
					}
					if(cs==null) continue;
					cs.setUserData(null);
					BranchGroup bg = null;
					Group bgParent = null;
					try {
						bg = (BranchGroup) cs.getParent();
						bgParent = (Group)bg.getParent();
						bgParent.removeChild(bg);	
					} catch(Exception ex){
						//Does not (seem to) matter
					}
					cs = null;
				}

			
			//Load calibration models
			SurfaceModel calObjProFace = null;
			SurfaceModel calObjCBVT = null;
			// With the flag false as set, the two .pro phantom files are read.
			boolean useCADModels = false;
			if(useCADModels) {
				byte[] stlFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_proface.stl");
				byte[] stlFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_cbvt.stl");

				byte[] xyzFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_proface.xyz");
				byte[] xyzFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_cbvt.xyz");
				
				if(stlFileProFace==null || stlFileCBVT==null || xyzFileProFace==null || xyzFileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner,"Could not load calibration models (CAD)",ResImg3D.MSG_ERROR,JOptionPane.ERROR_MESSAGE);
					return false;
				}
					
				calObjProFace = new ProFaceSurfaceCalObject(stlFileProFace,xyzFileProFace,new Color(0.2f,0.2f,0.2f));
				calObjCBVT = new ProFaceXRayCalObject(stlFileCBVT,xyzFileCBVT,new Color(0.2f,0.2f,0.2f));
			} else {
				byte[] fileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_proface.pro");
				byte[] fileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_cbvt.pro");
				if(fileProFace==null || fileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner,"Could not load calibration models (ProFace)",ResImg3D.MSG_ERROR,JOptionPane.ERROR_MESSAGE);
					return false;
				}
				ProFaceImageReader pfirProFace = new ProFaceImageReader(fileProFace);
				calObjProFace = pfirProFace.getProFaceImage();
				ProFaceImageReader pfirCBVT = new ProFaceImageReader(fileCBVT);
				calObjCBVT = pfirCBVT.getProFaceImage();
			}
				
			// Phantoms are typed so checkForCalibrationObjects recognises them during fitting.
			calObjProFace.setCalibrationModelType(SurfaceModel.CalibrationModelType.PROFACE);
			calObjProFace.setSurfaceParams(new SurfaceParams());
			calObjCBVT.setCalibrationModelType(SurfaceModel.CalibrationModelType.CBVT); 
			calObjCBVT.setSurfaceParams(new SurfaceParams());
			
			
			Transform3D tfxProFace = new Transform3D();
			Transform3D tfxCBVT = new Transform3D();
			
			// Both phantoms start at identity.
			BranchGroup bg1 = addObjectToView("Phantom (ProFace)",calObjProFace,tfxProFace);
			BranchGroup bg2 = addObjectToView("Phantom (CBVT)",calObjCBVT,tfxCBVT);
			m_RootTG.addChild(bg1);
			m_RootTG.addChild(bg2);
			
			// Worker thread: saves a renderer snapshot on the event thread, expects exactly four
			// shapes in scene order (scan, face phantom, CBVT phantom, snapshot), applies the
			// built-in transforms to the two scans and starts the overlay calibration on another
			// thread.
			Thread calibrationThread = new Thread("CalibrationThread") {
				ControllableShape3D csPFScan = null;
				ControllableShape3D csPFPhantom = null;
				ControllableShape3D csCTScan = null;
				ControllableShape3D csCTPhantom = null;
		    	public void run()  {
		    		//Save rendering snapshot on the event thread
		    		try {
		    			// invokeAndWait blocks until the snapshot is saved and added as a shape,
		    			// so it is counted below.
		    			SwingUtilities.invokeAndWait( new Runnable()
		    			{
		    				public void run()  {
		    					onSaveRenderingSnapshot();
		    					if(m_OBTree!=null && m_OBTree.isVisible()) {
		    						SwingUtilities.invokeLater(m_OBTreeUpdater);
		    					}
		    				}
		    			});
		    		} catch(Exception e) {
		    			e.printStackTrace();
		    		}

		    		//Find 4 objects
					int count=0; 
					LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
					controlledShapes.clear();
					ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
					for(ControllableShape3D cs : controlledShapes) {
						// Assignment follows scene order: the kept current scan, the two phantoms
						// added above, then the snapshot added by onSaveRenderingSnapshot.
						if(++count==1) csPFScan = cs;
						if(count==2) csPFPhantom = cs;
						if(count==3) csCTPhantom = cs;
						if(count==4) csCTScan = cs;
					}
					
					// Any other count means a shape is missing or extra; calibration stops with a
					// message.
					if(count!=4) {
						JOptionPane.showMessageDialog(m_DialogOwner,"ProFace scan image is missing!",ResImg3D.MSG_ERROR,JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					//Apply built-in ProFace scan calibration
					Transform3D tfxPFScan = new Transform3D();
					tfxPFScan.setEuler(new Vector3d(0,0,3.14));
					tfxPFScan.setTranslation(new Vector3d(-1.0905222990268064,-2.6248544649809156,-16.794473075847744));
					
					Matrix4d matPFScan = new Matrix4d();
					tfxPFScan.get(matPFScan);
					csPFScan.setMatrix(matPFScan);
								
					//Apply built-in CT scan calibration
					Transform3D tfxCTScan = new Transform3D();
					tfxCTScan.setEuler(new Vector3d(0,0,0));
					tfxCTScan.setTranslation(new Vector3d(-3.310827491450329,0.14204336766767717,-5.100057861651258));
					
					Matrix4d matCTScan = new Matrix4d();
					tfxCTScan.get(matCTScan);
					csCTScan.setMatrix(matCTScan);
					
					Thread runner = new Thread() {
						public void run() {
							//Calibrate overlay
							m_calibrating = true;
							// Calibration runs with m_calibrating set, which stops object browser
							// redraws; afterwards the renderer view is turned back.
							pfOLCalibrator.calibrateOverlay(csPFScan,csPFPhantom,csCTScan,csCTPhantom);
							
							//Restore view after calibration
							m_RendererPanel.panTiltZoom(-Math.PI / 2, 0, 3);
							m_calibrating = false;
						}
					};
					runner.start();
				}
			};
			
			
			//Update object browser state
			if(m_OBTree!=null && m_OBTree.isVisible()) {
				SwingUtilities.invokeLater(m_OBTreeUpdater);
			}		
			
			// Returns true once the thread is started; the calibration outcome is reported by the
			// calibrator.
			calibrationThread.start();
			
			return true;				
		} catch(Exception ex) {
			// Setup failure: logged with a screen dump, the flag cleared and a message shown.
			boolean bLogScreenDump = true;
			RxLogWriter.writeLogMsg("SurfaceScanUI:loadProFaceCalibrationModelsAndAutocalibrate() - Failed to load ProFace calibration models - "+ex.getMessage(), bLogScreenDump);		
			ex.printStackTrace();
			m_calibrating = false;
			JOptionPane.showMessageDialog(m_DialogOwner,"Failed to load ProFace calibration models - "+ex.getMessage(),ResImg3D.MSG_ERROR,JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	/**
	 * Loads the two phantoms beside the current scan for manual fitting: other shapes are removed,
	 * a snapshot is saved from a background thread, and the CBVT phantom is rotated by π about Z
	 * and moved 125 along X. The initial transforms become the phantoms' reset offsets.
	 */
	public boolean loadProFaceCalibrationModels() {
		try {
			m_RendererPanel.panTiltZoom(Math.PI / 2, 0, 1); 
			m_RendererPanel.setThreshold(200, false);
			
			//Clear control shapes
			 LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
				controlledShapes.clear();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);	
			 for(ControllableShape3D cs : controlledShapes) {
					if((m_Canvas!=null) && (m_Canvas.getCurrentCS()!=null))
						if(m_Canvas.getCurrentCS().equals(cs)) continue;

					SurfaceModel sm = (SurfaceModel)cs.getUserData();
					if(sm!=null) {
						SurfaceParams sp = sm.getSurfaceParams();
						if(sp!=null) sp.setStatus(3);
					}
					if(cs==null) continue;
					cs.setUserData(null);
					BranchGroup bg = null;
					Group bgParent = null;
					try {
						bg = (BranchGroup) cs.getParent();
						bgParent = (Group)bg.getParent();
						bgParent.removeChild(bg);	
					} catch(Exception ex){
						//Does not (seem to) matter
					}
					cs = null;
				}

		    //Save rendering snapshot on the event thread
			Thread snapshotThread = new Thread("SnapshotThread") {
	    	public void run()  {
	    		try {
	    			SwingUtilities.invokeAndWait( new Runnable()
	    			{
	    				public void run()  {
	    					onSaveRenderingSnapshot();
	    					if(m_OBTree!=null && m_OBTree.isVisible()) {
	    						SwingUtilities.invokeLater(m_OBTreeUpdater);
	    					}
	    				}
	    			});
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}
			}};
			// The snapshot thread runs alongside the phantom loading below.
			snapshotThread.start();
			
			//Load calibration models
			SurfaceModel calObjProFace = null;
			SurfaceModel calObjCBVT = null;
			boolean useCADModels = false;
			if(useCADModels) {
				byte[] stlFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_proface.stl");
				byte[] stlFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_cbvt.stl");

				byte[] xyzFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_proface.xyz");
				byte[] xyzFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_cbvt.xyz");
				
				if(stlFileProFace==null || stlFileCBVT==null || xyzFileProFace==null || xyzFileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner,"Could not load calibration models (CAD)",ResImg3D.MSG_ERROR,JOptionPane.ERROR_MESSAGE);
					return false;
				}
					
				calObjProFace = new ProFaceSurfaceCalObject(stlFileProFace,xyzFileProFace,new Color(0.2f,0.2f,0.2f));
				calObjCBVT = new ProFaceXRayCalObject(stlFileCBVT,xyzFileCBVT,new Color(0.2f,0.2f,0.2f));
			} else {
				byte[] fileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_proface.pro");
				byte[] fileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_cbvt.pro");
				if(fileProFace==null || fileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner,"Could not load calibration models (ProFace)",ResImg3D.MSG_ERROR,JOptionPane.ERROR_MESSAGE);
					return false;
				}
				ProFaceImageReader pfirProFace = new ProFaceImageReader(fileProFace);
				calObjProFace = pfirProFace.getProFaceImage();
				ProFaceImageReader pfirCBVT = new ProFaceImageReader(fileCBVT);
				calObjCBVT = pfirCBVT.getProFaceImage();
			}
				
			calObjProFace.setCalibrationModelType(SurfaceModel.CalibrationModelType.PROFACE);
			calObjProFace.setSurfaceParams(new SurfaceParams());
			calObjCBVT.setCalibrationModelType(SurfaceModel.CalibrationModelType.CBVT); 
			calObjCBVT.setSurfaceParams(new SurfaceParams());
			
			
			Transform3D tfxProFace = new Transform3D();
			tfxProFace.setTranslation(new Vector3d(0,0,0));
			Transform3D tfxCBVT = new Transform3D();
			//Rotate CBVT phantom 180 degrees and place it beside the ProFace phantom
			Transform3D rotZ180 = new Transform3D();
			// rotZ sets the rotation, mul applies it to the identity, and setTranslation adds the
			// shift without changing the rotation.
			rotZ180.rotZ(Math.PI);
			tfxCBVT.mul(rotZ180);
			tfxCBVT.setTranslation(new Vector3d(125, 0, 0));
			
			//Store the initial transforms as reset offsets
			Matrix4d matProFace = new Matrix4d();
			tfxProFace.get(matProFace);
			Matrix4d matCBVT = new Matrix4d();
			tfxCBVT.get(matCBVT);
			calObjProFace.setResetOffset(matProFace);
			calObjCBVT.setResetOffset(matCBVT);
			BranchGroup bg1 = addObjectToView("Phantom (ProFace)",calObjProFace,tfxProFace);
			BranchGroup bg2 = addObjectToView("Phantom (CBVT)",calObjCBVT,tfxCBVT);
			m_RootTG.addChild(bg1);
			m_RootTG.addChild(bg2);
			
			//Update object browser state
			if(m_OBTree!=null && m_OBTree.isVisible()) {
				SwingUtilities.invokeLater(m_OBTreeUpdater);
			}		
			
			return true;
		} catch(Exception ex) {
			boolean bLogScreenDump = true;
			RxLogWriter.writeLogMsg("SurfaceScanUI:loadProFaceCalibrationModels() - Failed to load ProFace calibration models - "+ex.getMessage(), bLogScreenDump);			
			ex.printStackTrace();
		}

		return false;
	}
	
	public boolean saveProFaceCalibration(NorreVia norreVia) {
		// All four calibration shapes must have been set by fitting.
		if(m_CALIB_ProFaceCS!=null && m_CALIB_STLProFaceCS!=null && m_CALIB_CBVTCS!=null && m_CALIB_STLCBVTCS!=null) {	
			// Pose of the face-scan model in the CBVT scan's frame.
			Matrix4d offset = getProFaceInCBVTTransform(m_CALIB_ProFaceCS.getMatrix(),m_CALIB_STLProFaceCS.getMatrix(),m_CALIB_CBVTCS.getMatrix(),m_CALIB_STLCBVTCS.getMatrix());
		
			String sensorId = "";
			if((m_CALIB_ProFaceCS.getUserData()!=null) && (m_CALIB_ProFaceCS.getUserData() instanceof ProFaceImage)) {
				ProFaceImage pfi = (ProFaceImage)m_CALIB_ProFaceCS.getUserData();
				sensorId = pfi.getSerialNumber();
				
				Vector3d eulerAngles = MatrixOp.getEulerAngles(offset);
				
				// The translation is corrected by the difference between the model's face-scan and
				// X-ray target points before saving.
				double dx = pfi.getTargetX()-pfi.getXRayTargetX();
				double dy = pfi.getTargetY()-pfi.getXRayTargetY();
				double dz = pfi.getTargetZ()-pfi.getXRayTargetZ();
				
				// Saved under local settings values 1 and the scanner serial number, with the
				// corrected translation and the Euler angles.
				boolean result = norreVia.saveProFaceOverlayCalibration(
						m_Img3DModule.m_CLocalSettings.getStringVal(1),
						m_Img3DModule.m_CLocalSettings.getIntVal(1),
						sensorId,
						offset.m03 - dx,offset.m13 - dy,offset.m23 - dz,
						eulerAngles.x,eulerAngles.y,eulerAngles.z);
				if(result) JOptionPane.showMessageDialog(m_DialogOwner,"Calibration values saved succesfully.","Calibration",JOptionPane.INFORMATION_MESSAGE);
				else JOptionPane.showMessageDialog(m_DialogOwner,"Failed to save calibration values.","Calibration",JOptionPane.INFORMATION_MESSAGE);
			}
				
			System.out.println(offset);
		} else {
			// Reports which fitting is missing, the face-scan one first.
			if(m_CALIB_ProFaceCS==null || m_CALIB_STLProFaceCS==null) {
				JOptionPane.showMessageDialog(m_DialogOwner,"ProFace/CAD calibration is not done. Please fit models.","Calibration",JOptionPane.INFORMATION_MESSAGE);	
			} else if(m_CALIB_CBVTCS==null || m_CALIB_STLCBVTCS==null) {
				JOptionPane.showMessageDialog(m_DialogOwner,"CBVT/CAD calibration is not done. Please fit models.","Calibration",JOptionPane.INFORMATION_MESSAGE);	
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Prefers the volume image and falls back to the current scan.
	 */
	@Override
	public CImage getCurrentImage() {
		//Fall back to the loaded scan when no volume image is set
		CImage image = m_VoxelCube.getCImage();
		if(image==null && m_CurrentScan!=null) image = m_CurrentScan;
		return image;
	}
	
	/**
	 * Showing the workspace opens the default panels.
	 */
	@Override
	protected void setImageVisible() {
		openDefaultPanels(); 
		if(m_VoxelCube.dataAvailable()) {
		} 

	}
	
	@Override
	public void setDefaultEditState() {
	}
	
	@Override
	public void updateViews() {
	}

	 /**
	  * Resets the camera for the current scan; for an imported current scan it uses a fixed view
	  * and moves the shape back to its reset offset, updating its params.
	  */
	 @Override
		public void resetView() {
			LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
			//Search all
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);	

			for(ControllableShape3D cs : controlledShapes) {
				if((cs!=null) && (cs.getUserData()!=null) && (cs.getUserData() instanceof SurfaceModel)) {
					SurfaceModel sm = (SurfaceModel)cs.getUserData();
					if(cs == m_Canvas.getCurrentCS()) {
						// Imported current scan: pan 180, tilt -90, distance 400, looking at the
						// origin.
						if(m_CurrentScan.getImageSubType()==111) {
							double pan = 180.0;
							double tilt = -90.0;
							double dist = 400.0;
							double fov = 60.0;
							double zoom = m_Canvas.m_Zoom;
							double coiX = 0.0;
							double coiY = 0.0;
							double coiZ = 0.0;
							if(m_Canvas!=null)
								m_Canvas.setCameraPos(pan, tilt, dist, fov, zoom, coiX, coiY, coiZ);
						}
						else if(m_Canvas!=null) 
							m_Canvas.resetCamera();	
						//Restore the model's reset offset
						if(sm.getSurfaceParams()!=null && (m_CurrentScan.getImageSubType()==111)) {
							SurfaceParams surfaceParams = sm.getSurfaceParams();
							Matrix4d offset = sm.getResetOffset();
							Vector3d eulerAngles = new Vector3d();
							MatrixOp.getEulerAngles(offset, eulerAngles);
							surfaceParams.setX(offset.m03);
							surfaceParams.setY(offset.m13);
							surfaceParams.setZ(offset.m23);
							surfaceParams.setRotX(eulerAngles.x);
							surfaceParams.setRotY(eulerAngles.y);
							surfaceParams.setRotZ(eulerAngles.z);
							
							Transform3D offsetTfx = new Transform3D();
							offsetTfx.setEuler(new Vector3d(surfaceParams.getRotX(),surfaceParams.getRotY(),surfaceParams.getRotZ()));
							offsetTfx.setTranslation(new Vector3d(surfaceParams.getX(),surfaceParams.getY(),surfaceParams.getZ()));
							cs.setTransform(offsetTfx);
						}
					} 
				}					
			}
		}
    /**
     * Fills the view menu with radio items. Type-4 views named prefix:kind:value become "prefix
     * <axial label>: value" for kind TA, "prefix Left: value" for kinds ending in L and "prefix
     * Right: value" for kinds ending in R; type-1 views named name:S are user views of this
     * workspace. Items are added in the group order user, TA, R, L, with separators between
     * non-empty groups; in delete mode an item deletes its view, otherwise it applies it.
     */
    @Override
    public void setViews(LinkedList<CView3d> views, JPopupMenu viewmenu, boolean deleteMenu)
    {
        String name=null;
        boolean show=false;
        String groupKey=null;
        // Group key to items, filled in view order.
        Hashtable<String,Vector<JRadioButtonMenuItem>> cache=new Hashtable<String,Vector<JRadioButtonMenuItem>>();

        for (CView3d view : views){
            final CView3d menuview=view;
            show=false;
            if (view.getViewType() == 4){
                String[] sp=view.getViewName().split(":");
                name=sp[1];

                if (name.equals("TA")){ //axial Layer
                    groupKey=name;
                    name=sp[0]+" "+ResImg3D.L_AXIAL+": "+sp[2];
                    show=true;
                }
                else if (name.endsWith("L")){ //left Layer
                    groupKey="L";
                    name=sp[0]+" Left: "+sp[2];
                    show=true;
                }
                else if (name.endsWith("R")){ //right Layer
                    groupKey="R";
                    name=sp[0]+" Right: "+sp[2];
                    show=true;
                }

            }else if(view.getViewType() == 1){ //get user views
                groupKey="user";
                String[] sp=view.getViewName().split(":");
                if (sp.length>1){
                    // User views are listed only when their second part equals this workspace's
                    // key.
                    if (sp[1].equals(getUIKey())){
                        name=sp[0];
                        show=true;
                    }
                    else
                        show=false;
                }
            }
            
            if (show){
                AbstractAction menuaction;
                if (deleteMenu){
                    menuaction=new AbstractAction(name){
                        public void actionPerformed(ActionEvent e) {
                            deleteView(menuview);
                        }
                    };
                
                }
                else{
                    menuaction=new AbstractAction(name){
                        public void actionPerformed(ActionEvent e) {
                            setView(menuview, true, true);
                        }
                    };
                }
                JRadioButtonMenuItem item=new JRadioButtonMenuItem(menuaction);
                
                if (groupKey!=null){
                    Vector<JRadioButtonMenuItem> items;
                    if (!cache.containsKey(groupKey)){
                        items=new Vector<JRadioButtonMenuItem>();
                        cache.put(groupKey,items);
                    }
                    else
                        items=cache.get(groupKey);
                    
                    items.add(item);
                }
            }
        }
        

        String key;
        Iterator<JRadioButtonMenuItem> iterator;
        Vector<JRadioButtonMenuItem> items;
        // Suppresses a separator before the first non-empty group.
        boolean first = true;

        key="user";
        if (cache.containsKey(key)){
            items=cache.get(key);
            iterator=items.iterator();
            while (iterator.hasNext()){
                JRadioButtonMenuItem item=iterator.next();
                viewmenu.add(item);
            }
            first=false;
        }

        key="TA";
        if (cache.containsKey(key)){
            if (!first)
                viewmenu.addSeparator();

            items=cache.get(key);
            iterator=items.iterator();
            while (iterator.hasNext()){
                JRadioButtonMenuItem item=iterator.next();
                viewmenu.add(item);
            }
            first=false;
        }

        key="R";
        if (cache.containsKey(key)){
            if (!first)
                viewmenu.addSeparator();
                
            items=cache.get(key);
            iterator=items.iterator();
            while (iterator.hasNext()){
                JRadioButtonMenuItem item=iterator.next();
                viewmenu.add(item);
            }
            first=false;
        }

        key="L";
        if (cache.containsKey(key)){
            if (!first)
                viewmenu.addSeparator();

            items=cache.get(key);
            iterator=items.iterator();
            while (iterator.hasNext()){
                JRadioButtonMenuItem item=iterator.next();
                viewmenu.add(item);
            }
            first=false;
        }
    }

    @Override
    public void onMeasureMode(boolean selected, int mode){
    }
    
    /**
     * Removes a stored view; layer views (type 4) refresh the views afterwards.
     */
    @Override
    public void deleteView(CView3d view){
        m_ImageController.removeVoxelCubeView(m_VoxelCube, view.getViewName());
        if (view.getViewType()==4)
            updateViews();
    }

    @Override
    public Model2D getCurrentModel2D(){
        return m_CurrentModel2D;
    }

    /**
     * Deletes the view behind the current 2D model when it is a view model.
     */
    @Override
    public void deleteCurrentModel2D(){
        if (m_CurrentModel2D!=null && m_CurrentModel2D.viewType()){
            CView3d view=m_Controller.getView(m_CurrentModel2D.getAnnotationNumber());
            deleteView(view);
        }
    }

    @Override
    public void setGenerationState(boolean state) {

    }

    @Override
    public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer){

        return null;
    }

    /**
     * Progress callback from JICP. A matrix with non-zero determinant is applied to group A after
     * removing its geometry offset (offset·G⁻¹) and mirrored into its params. If the monitor was
     * cancelled, the fit is cancelled, the glass pane hidden and the monitor released; otherwise
     * the note reads like "Iteration 12/500" and the progress advances by one.
     */
    public void reportIntermediateResult(int iterations, double mse, Matrix4d offset) {
        if (offset!=null && offset.determinant()!=0){
            Transform3D tfx = new Transform3D(offset);
            Transform3D geometryOffset=getM_GroupA().getGeometryTfx();
            tfx.mulInverse(geometryOffset);
            Matrix4d geometryOffsetRemoved=new Matrix4d();
            tfx.get(geometryOffsetRemoved);
            getM_GroupA().setMatrix(geometryOffsetRemoved);
            SurfaceModel sm=null;
            if (getM_GroupA().getUserData()!=null && getM_GroupA().getUserData() instanceof SurfaceModel)
                sm=(SurfaceModel)getM_GroupA().getUserData();
            MatrixOp.getEulerAngles(geometryOffsetRemoved, m_EulerAngles);
            if (sm.getSurfaceParams()!=null){
                sm.getSurfaceParams().setX(geometryOffsetRemoved.m03);
                sm.getSurfaceParams().setY(geometryOffsetRemoved.m13);
                sm.getSurfaceParams().setZ(geometryOffsetRemoved.m23);
                sm.getSurfaceParams().setRotX(m_EulerAngles.x);
                sm.getSurfaceParams().setRotY(m_EulerAngles.y);
                sm.getSurfaceParams().setRotZ(m_EulerAngles.z);
            }
        }

        if (m_ProgressMonitor!=null) {
            if (m_ProgressMonitor.isCanceled() && m_JICP!=null) {
                m_JICP.cancel();
                m_OldGlassPane.setVisible(false);
                m_ProgressMonitor=null;
                return;
            }
            m_ProgressMonitor.setNote("Iteration "+String.valueOf(iterations)+"/"+String.valueOf(m_FittingSettingsDlg.getMaxIterations()));
            m_Progress++;
            m_ProgressMonitor.setProgress(m_Progress);
        }
    }

    /**
     * Final callback from JICP: closes the monitor, applies a result matrix with non-zero
     * determinant to group A like the progress callback, shows the MSE, and releases glass pane
     * and monitor, which lets a waiting onFitAfterToBefore return.
     */
    public void reportFinalResult(int iterations, double mse, Matrix4d offset) {

        if (m_ProgressMonitor!=null)
            m_ProgressMonitor.close();

        if (offset.determinant()!=0){
            SurfaceModel sm=null;

            Transform3D tfx = new Transform3D(offset);
            Transform3D geometryOffset=getM_GroupA().getGeometryTfx();

            tfx.mulInverse(geometryOffset);
        
            Matrix4d geometryOffsetRemoved=new Matrix4d();
            tfx.get(geometryOffsetRemoved);
            getM_GroupA().setMatrix(geometryOffsetRemoved);
            if (getM_GroupA().getUserData()!=null && getM_GroupA().getUserData() instanceof SurfaceModel)
                sm=(SurfaceModel)getM_GroupA().getUserData();

            MatrixOp.getEulerAngles(geometryOffsetRemoved, m_EulerAngles);
            if (sm.getSurfaceParams()!=null){
                sm.getSurfaceParams().setX(geometryOffsetRemoved.m03);
                sm.getSurfaceParams().setY(geometryOffsetRemoved.m13);
                sm.getSurfaceParams().setZ(geometryOffsetRemoved.m23);
                sm.getSurfaceParams().setRotX(m_EulerAngles.x);
                sm.getSurfaceParams().setRotY(m_EulerAngles.y);
                sm.getSurfaceParams().setRotZ(m_EulerAngles.z);
            }
        }

        JOptionPane.showMessageDialog(m_DialogOwner,
                ResImg3D.MSG_FITTING_READY+", "+ResImg3D.MSG_MSE+": "+m_FitDecFormat.format(m_JICP.getMSEError()),
                ResImg3D.MSG_FITTING_RESULT, JOptionPane.INFORMATION_MESSAGE);

        m_OldGlassPane.setVisible(false);
        if (m_ProgressMonitor!=null) {
            m_ProgressMonitor.close();
            m_ProgressMonitor=null;
        }
    }


    /**
     * Section labels and buttons collected by the section builders.
     */
    @Override
    public LinkedList getButtonList(){
        return m_ButtonList;
    }

    @Override
    public SurfaceScanActionController getController() {
        return m_Controller;
    }

    /**
     * Key compared with module keys on switches and with the second part of user view names.
     */
    @Override
    public String getUIKey(){
        return "S";
    }

    @Override
    public void setView(CView3d cview, boolean adjustGenerationState, boolean setsliders) {
    }

    /**
     * The all-planes button follows whether X, Y and Z are all selected.
     */
    @Override
    protected void onShowAxial() {
        this.m_RendererPanel.setShowTMJAxial(m_ButtonZPlane.isSelected());
        m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }

    @Override
    protected void onShowCoronal() {
        m_RendererPanel.setShowRightPA(m_ButtonYPlane.isSelected());
        m_RendererPanel.setShowLeftPA(m_ButtonYPlane.isSelected());
        m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }

    @Override
    protected void onShowSagittal() {
        m_RendererPanel.setShowRightCross(m_ButtonXPlane.isSelected());
        m_RendererPanel.setShowLeftCross(m_ButtonXPlane.isSelected());
        m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }

    /**
     * Applies all three plane buttons to the renderer in one update.
     */
    @Override
    protected void onShowAll() {
        m_RendererPanel.setShowTMJAxial(m_ButtonZPlane.isSelected());

        m_RendererPanel.setShowRightPA(m_ButtonYPlane.isSelected());
        m_RendererPanel.setShowLeftPA(m_ButtonYPlane.isSelected());

        m_RendererPanel.setShowRightCross(m_ButtonXPlane.isSelected());
        m_RendererPanel.setShowLeftCross(m_ButtonXPlane.isSelected());

        m_RendererPanel.doUpdate();
    }

    /**
     * Turns a canvas snapshot into a 2D image record and passes it to the module on a worker
     * thread, after joining any previous worker. A second thread polls the worker every 100 ms for
     * at most about 8.9 seconds. The method returns null; the result is handled by process2DImage.
     */
    public LinkedList<CDecodedImage> onProfaceQuickshot(final BufferedImage buffImage){
        if (buffImage==null) {
            System.out.println("SurfaceScanUI:onProfaceQuickshot:null image");
            return null;
        }

        if (m_GeneratePrintImages!=null && m_GeneratePrintImages.isAlive()){
            try {
                m_GeneratePrintImages.join();
            } catch (InterruptedException ex) {
            }
        }

        m_GeneratePrintImages = new Thread(new Runnable() {
            public void run()
            {
                CImage cimage;
                CDecodedImage cdimage;
                LinkedList<ImageAttrib> attribs;
                LinkedList<ImageParam> params;
                m_PrintedCDimages = new LinkedList<CDecodedImage>();

                // A blank image supplies the attributes and params copied into the snapshot
                // record.
                CImage image = new CImage(new ImageInfo(), null);
                ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
                imageInfo.setImageID(0);
                imageInfo.setImageType(4);
                imageInfo.setImageSubType(2);

                // Pixel size is the canvas's 2D snapshot scale truncated to an int: 2.7 becomes 2.
                double scale=m_Canvas.getScaleFor2DSnapshot();
                imageInfo.setPixelSize((int)scale);

                cimage = new CImage(imageInfo, null);

                //copy attributes
                attribs = image.cloneAttributes();
                cimage.setAttributes(attribs);

                cimage.replaceAttribute(CImage.AT_SOURCE_IMAGE_ID, image.getImageInfo().getImageID());
                cimage.replaceAttribute(CImage.AT_SNAPSHOT_TYPE, CImage.SNAPSHOT_RENDERING);

                //Do param copy
                params = image.getImageParams();
                cimage.setImageParams(params);

                cdimage = new CDecodedImage(cimage);
                cdimage.setImage(buffImage);
                m_PrintedCDimages.add(cdimage);

                m_Img3DModule.process2DImage(m_PrintedCDimages, true, null, false, true, false);
                // The list is dropped once processing has been requested.
                m_PrintedCDimages = null;
            }
        });
        m_GeneratePrintImages.start();

        //Wait for the print image thread to finish
        Thread progress = new Thread(new Runnable(){
            public void run() {
                // Counts from 10 to 99, sleeping 100 ms per step, and stops early once the worker
                // has ended.
                int progress = 10;
                try {
                    while (progress != 99) {
                        Thread.sleep(100);
                        progress++;
                        if (!(m_GeneratePrintImages != null && m_GeneratePrintImages.isAlive())) {
                            break;
                        }
                    }
                    if (m_GeneratePrintImages != null && !m_GeneratePrintImages.isAlive()) {
                        return;
                    }
                    return;
                }catch (Exception e) {}
            }
        });
        progress.start();

        return null;
    }

    @Override
    public void onRendComboAction(){
    }

    @Override
    public void onRendSettingsComboAction(){
    }

    /**
     * At most one levels dialog at a time.
     */
    @Override
    public void onAdjustLevels(){
        if(Levels3dDlg.instance!=null){
            return;
        }

        Levels3dDlg dlg = new Levels3dDlg(m_DialogOwner, m_VoxelCube, this, false);
        dlg.setVisible(true);
    }

    /**
     * After the superclass handling, event 70 turns the canvas snapshot into a quick-shot image.
     */
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event)
    {
        super.actionModeChangePerformed(event);
        int id = event.getID();
        event.on();

        if(id == 70){
            PMCanvas3D pmc = (PMCanvas3D)event.getSource();
            onProfaceQuickshot(pmc.getSnapShot());
        }
    }

    /**
     * Module events: 1 sets zoom mode, 2 shows or hides overlays (hiding also releases the arrow
     * and text buttons), 3 is a module switch. Switching to this workspace moves the renderer
     * panel into the lower-right area with its maximize buttons and planes shown; switching away
     * removes it and hides its planes.
     */
    public void moduleChangePerformed(ModuleChangeEvent event){
        int id = event.getID();
        boolean on = event.on();

        if (id == 1)
        {
            m_Controller.setZoomMode(on);

        }
        else if (id == 2){
            m_Controller.showOverlay(on);

            //Stop using arrow and text buttons
            if (!on){
                m_DrawArrowButton.setSelected(false);
                m_DrawTextButton.setSelected(false);
            }

        }
        else if (id == 3)
        {
            m_Controller.setDefaultEditState();
            m_Controller.showOverlay(m_Img3DModule.getShowHideButton().isSelected());
            m_CurrentModel2D=null;

            String moduleKey=event.getModuleKey();
            if (m_RendereringEnabled){
                if (getUIKey().equals(moduleKey)) {
                    m_LowerRightPanel.add(m_RendererPanel);
                    m_RendererPanel.setGenerationState(getUIKey());
                    m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_Selected=true;
                    m_Controller.setGenerationState(m_VoxelCube.dataAvailable());
                    if (m_FirstVisit){
                        m_FirstVisit=false;
                    }

                    this.revalidate();
                    // The renderer canvas starts at 300x300.
                    m_RendererPanel.setCanvasSize(new Dimension(300,300));
                    updateRendButtonStates();
                    updateRendSliderValues();
                    onShowAll();
                    if (m_Threshold1Slider!=null)
                        m_Threshold1Slider.requestFocus();
                }
                else{
                    m_Selected=false;
                    m_Controller.setGenerationState(false);
                    m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_LowerRightPanel.remove(m_RendererPanel);
                    m_RendererPanel.setShowTMJAxial(false);
                    m_RendererPanel.setShowRightPA(false);
                    m_RendererPanel.setShowLeftPA(false);
                    m_RendererPanel.setShowRightCross(false);
                    m_RendererPanel.setShowLeftCross(false);
                    m_RendererPanel.doUpdate();
                }
                // Overlay list values are re-applied once the list is initialised.
                if (m_OverlayListInitDone)
                    if (m_Img3DModule.getOverlayListElementValues()!=null)
                        updateOverlayListElementValues(m_Img3DModule.getOverlayListElementValues());
            }
            else{
                if (getUIKey().equals(moduleKey)) {
                    m_Controller.setGenerationState(true);
                    if (m_FirstVisit){
                        m_FirstVisit=false;
                    }
                }
                else {
                    m_Controller.setGenerationState(false);
                }
            }
        }

    }

    public void imageChangePerformed(ImageChangeEvent event)
    {

    }

    /**
     * Prepares print views: the four extra cameras look from 90, 45, -90 and -45 degrees,
     * snapshots are taken on a black background with the main canvas's position and size, the
     * gradient is restored, and the panels are registered with the save dialog in angle order 90,
     * 45, main, -45, -90.
     */
    @Override
    protected void setPrintablePanels()
    {
        m_Camera1.getViewPlatformTransformGroup().setTransform(m_Canvas.getCameraTfx(90, 0));
        m_Camera2.getViewPlatformTransformGroup().setTransform(m_Canvas.getCameraTfx(45, 0));
        m_Camera3.getViewPlatformTransformGroup().setTransform(m_Canvas.getCameraTfx(-90, 0));
        m_Camera4.getViewPlatformTransformGroup().setTransform(m_Canvas.getCameraTfx(-45, 0));
        Point point = m_Canvas.getLocationOnScreen();
        Dimension dim = m_Canvas.getSize();

        m_Background.setImage(m_BlackBackground);

        m_Canvas.generateSnapShot(m_Canvas, point, dim, m_Canvas.getView());
        m_Camera1.getCanvas3D().generateSnapShot(m_Canvas,point,dim, m_Camera1.getView());
        m_Camera2.getCanvas3D().generateSnapShot(m_Canvas,point,dim, m_Camera2.getView());
        m_Camera3.getCanvas3D().generateSnapShot(m_Canvas,point,dim, m_Camera3.getView());
        m_Camera4.getCanvas3D().generateSnapShot(m_Canvas,point,dim, m_Camera4.getView());
        
        m_Background.setImage(m_GradientBackground);

        m_ViewSaveDlg.setActionController(m_Controller);
        if (m_RendererPanel!=null){

            IPrintablePanel[] panels=new IPrintablePanel[]{m_Camera1.getCanvas3D()};
            m_ViewSaveDlg.addPanelGroup(panels, 1, true, false, true, false);

            panels=new IPrintablePanel[]{m_Camera2.getCanvas3D()};
            m_ViewSaveDlg.addPanelGroup(panels, 1, true, false, true, false);

            panels=new IPrintablePanel[]{m_Canvas};
            m_ViewSaveDlg.addPanelGroup(panels, 1, true, false, true, false);

            panels=new IPrintablePanel[]{m_Camera4.getCanvas3D()};
            m_ViewSaveDlg.addPanelGroup(panels, 1, true, false, true, false);

            panels=new IPrintablePanel[]{m_Camera3.getCanvas3D()};
            m_ViewSaveDlg.addPanelGroup(panels, 1, true, false, true, false);
        }
        m_ViewSaveDlg.setupDialog();
    }

    @Override
    public void setVisible(boolean aFlag){
        super.setVisible(aFlag);
    }

    /**
     * No slice panels exist here: X and Z return null and any other direction throws.
     */
    @Override
    public SlicePanel getPanel(Object dir) {
        if (dir == CubeOrientation.DIR_X)
        {
            return null;
        }
        else if (dir == CubeOrientation.DIR_Z)
        {
            return null;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

	
	// Every direction reports slice 0
	@Override
    public int getSlice(Object dir) {
		
		if(dir == CubeOrientation.DIR_X) return 0;
    	else if(dir == CubeOrientation.DIR_Y) return 0;
		else if(dir == CubeOrientation.DIR_Z) return 0;
		else throw new IllegalArgumentException();
	}
	
	@Override
    public int getHelpCode() {
		return 0;
	}
	
    /**
     * Setting a group pointer does not tag the model; addToGroup and addROIToGroup also call
     * setToGroup.
     */
    public void setM_GroupA(ControllableShape3D m_GroupA) {
		this.m_GroupA = m_GroupA;
	}
	
    public ControllableShape3D getM_GroupA() {
		return m_GroupA;
	}
	
    public void setM_GroupB(ControllableShape3D m_GroupB) {
		this.m_GroupB = m_GroupB;
	}
	
    public ControllableShape3D getM_GroupB() {
		return m_GroupB;
	}
	
	/**
	 * Writes the given matrix as the pose of overlay 1 on the server and in the renderer; without
	 * overlay 1 a message is shown. A failed server update is logged and the local copy is still
	 * pushed to the renderer.
	 */
	public void saveOverlayOffset(Matrix4d tfxMatrixA) {
		// Get the overlay at index 1 to save the offset.
		Overlay activeOverlay = m_ImageController.getOverlay(1);
		if(activeOverlay != null) {
			Vector3d eulerAngles = new Vector3d();
			MatrixOp.getEulerAngles(tfxMatrixA, eulerAngles);
			Overlay updatedOverlay = new Overlay(activeOverlay);
			updatedOverlay.setX(tfxMatrixA.m03);
			updatedOverlay.setY(tfxMatrixA.m13);
			updatedOverlay.setZ(tfxMatrixA.m23);
			updatedOverlay.setRotX(eulerAngles.x);
			updatedOverlay.setRotY(eulerAngles.y);
			updatedOverlay.setRotZ(eulerAngles.z);
			try {
				updatedOverlay = m_Img3DModule.m_ImagingProxy.updateOverlay(activeOverlay, updatedOverlay);
			}
			catch(Exception ex) {
				ex.printStackTrace(System.out);
				RxLogWriter.writeLogMsg("SurfaceScanUI:saveOverlayOffset() - Failed to save offset for active overlay (overlay_id=" + String.valueOf(activeOverlay.getOverlayID()) + ") - " + ex.getMessage(), true);
			}
			if(m_RendererPanel != null) m_RendererPanel.updateOverlay(updatedOverlay, true);
		}
		else {
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_RENDERING_IMAGE_HAS_NO_OVERLAY, ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);
		}		
	}
	

    //<editor-fold defaultstate="collapsed" desc="VARIABLES">
    /**
     * These toggle buttons are mutually exclusive modes. Pressing one calls untoggleModeButtons
     * with it, which releases the others.
     */
    //</editor-fold>
    
    /** Create main control panel for measurements. */
    protected javax.swing.JPanel createMeasurementControlsPanel()
    {
        // Builds the measurement section: four mode toggles, a grid toggle, and buttons to delete
        // selected or all measurements and to compute the ROI area.
        final JPanel panel = PanelFactory.createEmptyPanel(1);
        panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        panel.setAlignmentX(0.5f);
        // listeners, icons, + text
        javax.swing.Action action=null;
        boolean isModeButton = true;
        boolean toggleButton = true;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        //<editor-fold defaultstate="collapsed" desc="SHOW MEASUREMENTS">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Entering show-measurements remembers an active deviation map, so releasing the
                // button returns to it.
                if (m_ShowMeasButton.isSelected())
                {
                    untoggleModeButtons(m_ShowMeasButton);
                    if (m_Canvas.getGUIMode() == GUIMode.SHOW_DEVIATION)
                        m_LastGUIMode = GUIMode.SHOW_DEVIATION;
                    else
                        m_LastGUIMode = GUIMode.SHOW_MEASUREMENTS;
                    m_Canvas.setGUIMode(GUIMode.SHOW_MEASUREMENTS);
                }
                else
                {
                    if ( m_LastGUIMode == GUIMode.SHOW_DEVIATION )
                        m_Canvas.setGUIMode(GUIMode.SHOW_DEVIATION);
                    else
                        m_Canvas.setGUIMode(GUIMode.VIEW);
                }
            } 
        };
        m_ShowMeasButton = (JToggleButton)
                createButton(   
                action,
                ResImg3D.loadIcon("i_prof_measureshow.png"), 
                ResImg3D.loadIcon("i_prof_measureshow_s.png"), 
                ResImg3D.loadIcon("i_prof_measureshow_h.png"),
                ResImg3D.L_SHOW_MEASUREMENTS,     isModeButton, toggleButton);
        buttonList.add(m_ShowMeasButton);
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="MEASUREMENT MODE">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (m_MeasureButton.isSelected())
                {
                    untoggleModeButtons(m_MeasureButton);
                    if (m_Canvas.getGUIMode() == GUIMode.SHOW_DEVIATION)
                        m_LastGUIMode = GUIMode.SHOW_DEVIATION;
                    else
                        m_LastGUIMode = GUIMode.MEASURE;
                    m_Canvas.setGUIMode(GUIMode.MEASURE);
                }
                else
                {
                    if ( m_LastGUIMode == GUIMode.SHOW_DEVIATION )
                        m_Canvas.setGUIMode(GUIMode.SHOW_DEVIATION);
                    else
                        m_Canvas.setGUIMode(GUIMode.VIEW);
                }
            } 
        };
        m_MeasureButton = (JToggleButton)
                createButton(action, 
                ResImg3D.loadIcon("i_prof_measadd.png"), 
                ResImg3D.loadIcon("i_prof_measadd_s.png"), 
                ResImg3D.loadIcon("i_prof_measadd_h.png"),
                ResImg3D.TIP_POLYLINE_MEASUREMENT,   isModeButton, toggleButton);
        buttonList.add(m_MeasureButton);
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="2 SURFACE MEASUREMENT MODE">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Two-surface measurement needs two visible shapes: a single shape gives a
                // warning, and several shapes with fewer than two visible lead to a question whose
                // Yes makes them all visible. With no shapes at all neither check applies.
                if (m_2SurfaceMeasButton.isSelected())
                {
                    LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
                    ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
                    int visibleCount = 0;
                    for (ControllableShape3D cs : controlledShapes)
                        if (cs.isVisible())
                            visibleCount++;
                    if (visibleCount < 2 && controlledShapes.size() == 1)
                    {
                        JOptionPane.showMessageDialog(m_DialogOwner,
                            ResImg3D.MSG_MUST_HAVE_2_VISIBLE_IMAGES,
                            ResImg3D.MSG_WARNING,
                            JOptionPane.INFORMATION_MESSAGE);
                        m_2SurfaceMeasButton.setSelected(false);
                        controlledShapes.clear();
                        return;
                    }
                    else if (visibleCount < 2 && controlledShapes.size() >= 2)
                    {
                        if (JOptionPane.showConfirmDialog(SurfaceScanUI.this,
                                ResImg3D.MSG_MUST_HAVE_2_VISIBLE_IMAGES + " "+
                                ResImg3D.MSG_DO_YOU_WANT_TO_SET_ALL_IMAGES_VISIBLE,
                                ResImg3D.MSG_WARNING,
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION )
                        {
                            m_2SurfaceMeasButton.setSelected(false);
                            controlledShapes.clear();
                            return;
                        }
                        for (ControllableShape3D cs : controlledShapes)
                        {
                            cs.setVisible(true);
                            Object object = cs.getAttachedObject();
                            if (object != null && object instanceof JPanel)
                            {
                                final JPanel panel = (JPanel) object;
                                // Component 2 of a row panel is its visibility checkbox; clicking
                                // it runs ChkBoxAction so params and tree follow.
                                final JCheckBox cb = (JCheckBox) panel.getComponent(2);
                                if (cb != null && cb.isSelected() == false)
                                {
                                    cb.doClick();
                                }
                            }       
                        }
                    }
                    untoggleModeButtons(m_2SurfaceMeasButton);
                    m_Canvas.setGUIMode(GUIMode.MEASURE_2SURF);
                    m_LastGUIMode = GUIMode.MEASURE_2SURF;
                }
                else
                {
                    // Leaving the mode resets the canvas's hidden-shape state and returns to VIEW.
                    m_Canvas.resetHiddenCS();
                    m_Canvas.setGUIMode(GUIMode.VIEW);
                }
            } 
        };
        m_2SurfaceMeasButton = (JToggleButton)
                createButton(action,
                ResImg3D.loadIcon("i_prof_measure2face.png"), 
                ResImg3D.loadIcon("i_prof_measure2face_s.png"), 
                ResImg3D.loadIcon("i_prof_measure2face_h.png"),
                ResImg3D.TIP_TWO_SURFACE_MEASUREMENT,   isModeButton, toggleButton);
        buttonList.add(m_2SurfaceMeasButton);
        //</editor-fold>        
        //<editor-fold defaultstate="collapsed" desc="MEASUREMENT SELECTION MODE">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (m_SelectMeasButton.isSelected())
                {
                    untoggleModeButtons(m_SelectMeasButton);
                    m_Canvas.setGUIMode(GUIMode.SELECT_MEASUREMENT);
                    m_LastGUIMode = GUIMode.SELECT_MEASUREMENT;
                }
                else
                {
                    m_Canvas.setGUIMode(GUIMode.VIEW);
                }
            } 
        };
        m_SelectMeasButton = (JToggleButton)
                createButton(   action,
                ResImg3D.loadIcon("i_prof_measedit.png"), 
                ResImg3D.loadIcon("i_prof_measedit_s.png"), 
                ResImg3D.loadIcon("i_prof_measedit_h.png"),
                ResImg3D.TIP_SELECT_MEASUREMENT,    isModeButton, toggleButton);
        buttonList.add(m_SelectMeasButton);
        //</editor-fold>     
        // GRID <editor-fold defaultstate="collapsed" desc="GRID">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The grid toggle releases the mode buttons when switched on, without being one of
                // them.
                if (m_ShowGridButton.isSelected())
                {
                    untoggleModeButtons(m_ShowGridButton);
                    m_Canvas.setShowProfaceGrid(true);
                }
                else
                {
                    m_Canvas.setShowProfaceGrid(false);
                }
            } 
        };
        m_ShowGridButton = (JToggleButton)
                createButton(   action,
                ResImg3D.loadIcon("i_meas_grid.png"), 
                ResImg3D.loadIcon("i_meas_grid_s.png"), 
                ResImg3D.loadIcon("i_meas_grid_h.png"),
                ResImg3D.TIP_SHOW_GRID_PLANE,    isModeButton, toggleButton);
        buttonList.add(m_ShowGridButton);
//</editor-fold> 
        isModeButton = false;
        toggleButton = false;
        //<editor-fold defaultstate="collapsed" desc="DELETE SELECTED">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Marks selected measurements of every model with status 3 and drops their shapes;
                // a model with deletions restarts its measurement.
                LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
                ControllableShape3D.recurseAllControlledShapes(m_Scene, csList);
                if (csList != null)
                {
                    for (ControllableShape3D cs : csList)
                    {
                        if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel)
                        {
                            boolean dirty = false;
                            SurfaceModel sm = (SurfaceModel) cs.getUserData();
                            LinkedList<CAnnotation> measurements = sm.getMeasurements();
                            for (CAnnotation cann : measurements)
                            {
                                if (cann.isSelected())
                                {
                                    cann.getAnnotation().setStatus(3);
                                    cann.setShapes(null);
                                    dirty = true;
                                }
                            }
                            if (dirty)
                                sm.startMeasurement();
                        }
                    }
                    csList.clear();
                    csList = null;
                    m_Canvas.updateView();
                }
                
            } 
        };
        AbstractButton button = (JButton)
                createButton(   action,
                ResImg3D.loadIcon("i_prof_measdel.png"), 
                ResImg3D.loadIcon("i_prof_measdel_s.png"), 
                ResImg3D.loadIcon("i_prof_measdel_h.png"),
                ResImg3D.TIP_DELETE_MEASUREMENT,    isModeButton, toggleButton);
        buttonList.add(button);
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="DELETE ALL">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Only No cancels; closing the dialog proceeds with the deletion.
                if ( JOptionPane.showConfirmDialog(SurfaceScanUI.this,
                        ResImg3D.L_CLEAR_ALL_MEASUREMENTS+"?", 
                        ResImg3D.L_MEASUREMENTS.toUpperCase(),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION )
                {
                    return;
                }
                LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
                ControllableShape3D.recurseAllControlledShapes(m_Scene, csList);
                if (csList != null)
                {
                    for (ControllableShape3D cs : csList)
                    {
                        if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel)
                        {
                            SurfaceModel sm = (SurfaceModel) cs.getUserData();
                            sm.clearMeasurements();
                        }
                    }
                    csList.clear();
                    csList = null;
                    m_Canvas.updateView();
                }
            } 
        };
        button = (JButton) createButton(action,
                ResImg3D.loadIcon("i_prof_measdelall.png"), 
                ResImg3D.loadIcon("i_prof_measdelall_s.png"), 
                ResImg3D.loadIcon("i_prof_measdelall_h.png"),
                ResImg3D.L_CLEAR_ALL_MEASUREMENTS,      isModeButton, toggleButton);
        buttonList.add(button);
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="AREA CALCULATOR">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                    // Computes the area of visible triangles inside the ROI of the selected or
                    // only shape, in world space with the shape's offset, and shows it with one
                    // decimal.
                    ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                    if (selectedCS == null)
                        return;
                    SurfaceModel sm = null;
                    Point3d[] mesh = null;
                    Point3f[] meshF = null;
                    if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel)
                    {
                        sm = (SurfaceModel) selectedCS.getUserData();
                        if (sm.getSupportsROIOperations() == false)
                        {
                            showROIOpsNotSupportedError();
                            return;
                        }
                        if (sm instanceof ImportModel)
                            meshF = sm.getNodes();
                        else
                            mesh = sm.getMesh();
                        int[] indices = sm.getIndices();
                        Transform3D tfxLocalInWorld = new Transform3D();
                        selectedCS.getTransform(tfxLocalInWorld);
                        Transform3D tfxWithOffset = new Transform3D(tfxLocalInWorld);
                        tfxWithOffset.mul(selectedCS.m_TfxOffset);
                        boolean selectOnlyVisible = true;
                        int[] visibleTriangles = m_Canvas.getTrianglesWithinROI(
                                indices, mesh, meshF, tfxWithOffset, selectOnlyVisible, false);
                        // The calculator works on the arrays as given, without copying them.
                        boolean copyData = false;
                        TriangleAreaCalculator tac = null;
                        if (meshF == null)
                            tac = new TriangleAreaCalculator(mesh, visibleTriangles, copyData);
                        else
                            tac = new TriangleAreaCalculator(meshF, visibleTriangles, copyData);
                        double area = tac.calculateArea();
                        JOptionPane.showMessageDialog(m_DialogOwner,
                                "Area within ROI: "+ m_AreaDecFormat.format(area)+" mm"+(char)178, 
                                "Area Measurement", JOptionPane.INFORMATION_MESSAGE);
                        System.out.println("AREA: "+m_AreaDecFormat.format(area)+" mm"+(char)178);
                    }
                } 
        };
        button = createButton(action, 
                ResImg3D.loadIcon("i_prof_drawroi.png"), 
                ResImg3D.loadIcon("i_prof_drawroi_s.png"), 
                ResImg3D.loadIcon("i_prof_drawroi_h.png"),
                ResImg3D.TIP_CALCULATE_AREA,         isModeButton, toggleButton);
        buttonList.add(button);
        //</editor-fold>
        int buttonsPerRow = 4;
        javax.swing.JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
        UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
        buttonPanel.setOpaque(false);
        m_ButtonList.add(new String(ResImg3D.L_MEAS));
        m_ButtonList.addAll(buttonList);
        panel.add(buttonPanel);
        buttonPanel.setAlignmentX(0.5f);
        return panel;
    }
    
}

