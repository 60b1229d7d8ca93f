/*
 * A Swing panel that acts as the application's 3D imaging module and as its 3D imaging service. It
 * owns one voxel cube holding the volume being viewed, an image controller, and several views over
 * that cube, and it routes toolbar actions to dialogs and imaging-proxy calls. The host calls
 * initModule and then loadServices. The panel and its views are built by createUI when the module
 * is first selected, and the surface-scan view is added only once the main frame is showing. The
 * patient's type 5 and type 8 images are read into m_CTImages, whose order matches the image
 * combo, and opening one goes through setCImage, which loads the cube and tells the controller.
 * Views learn the current view, zoom and annotation state from module change events sent to the
 * listeners registered while the UI is built.
 */
package torrotor.module;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.event.EventListenerList;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.RenderInit;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import torrotor.capture.CBCTCaptureDlg;
import torrotor.capture.SmartPanRecoverer;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.implant.PlanController;
import torrotor.implant.SectionUI;
import torrotor.panoramic.PanoramicUI;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.STLObjectJ3D;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ImportModel;
import torrotor.surfacescan.ProFaceImageReader;
import torrotor.surfacescan.ProFaceImageWriter;
import torrotor.surfacescan.SliceControllerSurfaceScan;
import torrotor.surfacescan.SurfaceScanPropertiesDlg;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.tmj.SliceControllerTMJ;
import torrotor.tmj.TMJUI;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CephDialog;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Export3DDlg;
import torrotor.ui.ExportSTLDlg;
import torrotor.ui.ExportSurfaceScanDlg;
import torrotor.ui.Img3DPropertiesDlg;
import torrotor.ui.OverlayListDlg;
import torrotor.ui.OverlayListElementValues;
import torrotor.ui.PlanScan;
import torrotor.ui.ProModel;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.StitchDialog;
import torrotor.ui.ToolPopup;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

/**
 * The 3D imaging module: holds the volume of the selected 3D image, the explorer, panoramic,
 * implant, TMJ and surface-scan views over it, the shared renderer panel, the volume list and the
 * toolbar whose buttons open the export, ceph, 3D-print order, overlay, radiology, capture and
 * stitching dialogs. It is also the I3DImagingServices provider of the application.
 */
public class Img3DModule extends JPanel implements IRxModule, I3DImagingServices, IImageLoadListener {

	public static boolean m_UsePreview = true;

	public IRxApplication m_App;
	public IImagingProxy m_ImagingProxy;
	public IBaseProxy m_BaseProxy;
	public CLocalSettings m_CLocalSettings;
	public Device m_ClientWorkstation;
	public CPatient m_CPatient;
	protected CUser m_CUser;
	public CWorklistEntry m_WorklistEntry;
	/**
	 * Copied from the application in initModule; when false, createUI makes no cube renderer and
	 * no renderer panel, and the views and plan controller receive null for both.
	 */
	public boolean m_RenderingEnabled;
	/**
	 * Picks the ray-tracing panel with renderer type 1 when true, or the texture panel with type 0
	 * when false; it is read only when rendering is enabled.
	 */
	public boolean m_NewRenderingEnabled;
	/**
	 * Set when any image is loaded through setCImage; nothing in this class clears it, not even
	 * emptying the cube.
	 */
	public boolean m_CBCTInitDone;
	public ProgressMonitor m_ProgressMonitor;

	/**
	 * Images of the current patient in the same order as the entries of m_ComboImageList, so a
	 * combo index is also an index into this list; setImageList and setPatient replace the list
	 * rather than edit it.
	 */
	public LinkedList<ImageInfo> m_CTImages = new LinkedList<ImageInfo>();
	/**
	 * When non-null, each image stored through onImportSTLFile is appended; this class never
	 * creates the list, so nothing is collected until it is assigned.
	 */
	public LinkedList<CImage> m_STLImports;

	public VoxelCube m_VoxelCube;
	public ImageController m_ImageController;
	public VoxelCubeUI m_VoxelCubeUI;
	public PanoramicUI m_PanoramicUI;
	public SectionUI m_SectionUI;
	public TMJUI m_TMJUI;
	public SurfaceScanUI m_SurfaceScanUI;
	/**
	 * The view in the selected tab; null until createUI calls selectUI, so handlers that
	 * dereference it assume the UI has been built.
	 */
	public AbstractUI m_CurrentUI;
	public VolumePreview m_VolumePreview;
	protected AbstractRenderingPanel m_RendererPanel;
	protected CubeRenderer m_CubeRenderer;
	protected PlanController m_PlanController;
	protected CubeOrientation m_Orientation;

	public JComboBox m_ComboImageList = new JComboBox();
	public JPanel m_ToolBarPanel;
	protected JTabbedPane m_TabbedPane;
	protected JPanel m_MainPanel;
	protected boolean m_UICreated;

	/**
	 * Every button made by addButton, in creation order; the group lists below hold the same
	 * buttons split into toolbar sections.
	 */
	protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_ImageButtons = new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
	/**
	 * These start empty so updateButtonStates can run before createUI; fillButtonArrays replaces
	 * them once the button fields are set.
	 */
	protected AbstractButton[] m_ImagingButtons = new AbstractButton[0];
	protected AbstractButton[] m_ExplorerButtons = new AbstractButton[0];

	protected AbstractButton m_ButtonCapture;
	protected AbstractButton m_ButtonImportSTL;
	protected AbstractButton m_ButtonExport;
	protected AbstractButton m_ButtonExportSTL;
	protected AbstractButton m_ButtonExportSurfaceScan;
	protected AbstractButton m_ButtonPrint;
	protected AbstractButton m_ButtonDicomStorage;
	protected AbstractButton m_ButtonDeleteImage;
	protected AbstractButton m_ButtonLaunchApp;
	protected AbstractButton m_ButtonExportToMaterialise;
	protected AbstractButton m_ButtonExportTo3DDiagnostix;
	protected AbstractButton m_ButtonCloud;
	protected AbstractButton m_ButtonRadiology;
	protected AbstractButton m_ButtonSendProModel;
	protected AbstractButton m_ButtonCeph;
	protected AbstractButton m_ButtonSave2D;
	protected AbstractButton m_ButtonSelect3DView;
	protected AbstractButton m_ButtonSave3DView;
	protected AbstractButton m_ButtonDelete3DView;
	protected AbstractButton m_ButtonReset3DView;
	protected AbstractButton m_ButtonShowOLns;
	protected AbstractButton m_ButtonHistogram;
	protected AbstractButton m_ButtonMeasureLength;
	protected AbstractButton m_ButtonMeasureAngle;
	public AbstractButton m_ButtonZoom;
	protected AbstractButton m_ButtonViewImage;
	public AbstractButton m_ButtonProperties;
	protected AbstractButton m_ButtonOverlays;

	protected StitchDialog m_StitchDialog;
	protected boolean m_VerticalStitchingMode;
	protected RadiologyDlg m_RadiologyDlg;
	protected RadiologyCtrl3d m_RadiologyCtrl;
	protected ToolPopup m_ToolPopup;
	protected OverlayListDlg m_OverlayListDlg;
	protected CBCTCaptureDlg m_CBCTCaptureDlg;

	/**
	 * Receives the MODULE_CHANGED, ZOOM_MODE and SHOW_CURSORS events; createUI and
	 * createSurfaceScanUI register the views here.
	 */
	protected final EventListenerList m_ModuleListeners = new EventListenerList();

	public Img3DModule() {
		super(new BorderLayout());
	}

	// ---------------------------------------------------------------- IRxModule

	public void initModule(IRxApplication app) throws Exception {
		// Caches the application's proxies, settings, workstation and flags once; later methods
		// read these fields, and only the user is replaced afterwards, through setUser.
		m_App = app;
		m_ImagingProxy = m_App.getImagingProxy();
		m_BaseProxy = m_App.getBaseProxy();
		m_CLocalSettings = m_App.getLocalSettings();
		m_ClientWorkstation = m_App.getClientWorkstation();
		m_RenderingEnabled = m_App.isRenderingEnabled();
		m_NewRenderingEnabled = m_App.isNewRenderingEnabled();
		m_CUser = m_App.getCurrentUser();
		// registered here, as the other modules do, so that the CAD/CAM module finds it in its initModule
		m_App.registerService(I3DImagingServices.class, this);
	}

	public void loadServices() {
		// Registers for image load notifications so imagesLoaded can refresh the list, and
		// exitModule removes the same registration; nothing happens when the application offers no
		// imaging service.
		IImagingServices imagingServices = getImagingServices();
		if (imagingServices != null) {
			imagingServices.registerImageLoadListener(this);
		}
	}

	public void createUI() {
		// setSelected calls createUI on every selection; this flag keeps the views and buttons
		// from being built twice.
		if (m_UICreated) {
			return;
		}
		m_UICreated = true;
		JFrame frame = getAppFrame();
		// The controller, both orientations, the renderer and every view all share this one cube,
		// which is the single model of the open volume.
		m_VoxelCube = new VoxelCube();
		m_ImageController = new ImageController(frame, m_VoxelCube, m_ImagingProxy, m_BaseProxy, m_CUser,
				m_NewRenderingEnabled, this);
		// The explorer view, and later the surface-scan view, get this cross orientation; the
		// panoramic, implant and TMJ views share the one plain orientation made on the next line.
		m_Orientation = new CrossCubeOrientation(m_VoxelCube);
		CubeOrientation panOrientation = new CubeOrientation(m_VoxelCube);
		// With rendering off, m_CubeRenderer and m_RendererPanel both stay null and are handed on
		// as null.
		if (m_RenderingEnabled) {
			// The ray tracer (type 1) draws its overlays on the canvas and universe made at start
			// by RenderInit; the texture renderer (type 0) makes its own.
			m_CubeRenderer = new CubeRenderer(m_ImageController, m_NewRenderingEnabled ? 1 : 0, RenderInit.canvas,
					RenderInit.u, true);
			if (m_NewRenderingEnabled) {
				m_RendererPanel = new RendererPanelRT(this, m_ImageController, m_CubeRenderer, m_VoxelCube,
						m_Orientation, panOrientation, true);
			} else {
				m_RendererPanel = new RendererPanel(this, m_ImageController, m_CubeRenderer, m_VoxelCube,
						m_Orientation, panOrientation);
			}
		}
		// One plan controller is shared by all views, so they all work on the same plans of the
		// open volume.
		m_PlanController = new PlanController(m_ImageController, m_CubeRenderer, m_VoxelCube, m_Orientation,
				m_RenderingEnabled);
		SliceController sliceCtrl = new SliceController(m_ImageController, m_Orientation);
		// The panoramic view and the implant view get this same slice controller; the TMJ view
		// gets its own.
		SliceControllerPan sliceCtrlPan = new SliceControllerPan(m_ImageController, panOrientation, frame, false);
		m_VoxelCubeUI = new VoxelCubeUI(frame, m_VoxelCube, m_Orientation, m_RenderingEnabled, m_RendererPanel, this,
				m_ImageController, sliceCtrl, m_PlanController);
		m_PanoramicUI = new PanoramicUI(frame, m_VoxelCube, panOrientation, m_RenderingEnabled, m_RendererPanel, this,
				m_ImageController, sliceCtrlPan, m_PlanController);
		m_SectionUI = new SectionUI(frame, m_VoxelCube, panOrientation, m_RenderingEnabled, m_RendererPanel, this,
				m_ImageController, sliceCtrlPan, m_PlanController);
		m_TMJUI = new TMJUI(frame, m_VoxelCube, panOrientation, m_RenderingEnabled, m_RendererPanel, this,
				m_ImageController, new SliceControllerTMJ(m_ImageController, panOrientation, m_VoxelCube),
				m_PlanController);
		// Each of these four views becomes both an image change listener of the controller and a
		// module change listener of this panel; the cast assumes each of them implements
		// ModuleChangeListener.
		AbstractUI[] uis = new AbstractUI[] { m_VoxelCubeUI, m_PanoramicUI, m_SectionUI, m_TMJUI };
		for (AbstractUI ui : uis) {
			m_ImageController.addImageChangeListener(ui);
			addModuleChangeListener((ModuleChangeListener) ui);
		}
		m_VolumePreview = new VolumePreview(this);
		// Must come before createButtons, because create3dRadiologyButton makes the radiology
		// button only when this call kept a dialog.
		create3dRadiologyModule();

		createButtons();
		// Must run after createButtons, because it copies the current field values into the
		// arrays; a button made later would not be included.
		fillButtonArrays();
		m_ToolBarPanel = new JPanel();
		m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));
		m_ToolBarPanel.add(m_ComboImageList);
		// Toolbar sections appear left to right as input, image, view and output buttons after the
		// image combo, each section in its own horizontal panel.
		for (LinkedList<AbstractButton> group : new LinkedList[] { m_InputButtons, m_ImageButtons, m_ViewButtons,
				m_OutputButtons }) {
			JPanel groupPanel = new JPanel();
			groupPanel.setLayout(new BoxLayout(groupPanel, BoxLayout.X_AXIS));
			for (AbstractButton button : group) {
				groupPanel.add(button);
			}
			m_ToolBarPanel.add(groupPanel);
		}
		m_TabbedPane = new JTabbedPane();
		m_TabbedPane.addTab(ResImg3D.L_EXPLORER, m_VoxelCubeUI);
		m_TabbedPane.addTab(ResImg3D.L_PANORAMIC, m_PanoramicUI);
		m_TabbedPane.addTab(ResImg3D.L_IMPLANT, m_SectionUI);
		m_TabbedPane.addTab(ResImg3D.L_TMJ, m_TMJUI);
		// Adding the first tab selected it before this listener existed, so the explorer is made
		// current by the explicit selectUI call below, not by an event.
		m_TabbedPane.addChangeListener(e -> selectUI((AbstractUI) m_TabbedPane.getSelectedComponent()));
		JPanel volumes = new JPanel(new BorderLayout());
		m_VolumePreview.addVolumeList(volumes);
		// In the west region of a BorderLayout only the preferred width of 220 is used; the height
		// is stretched to fit the panel.
		volumes.setPreferredSize(new Dimension(220, 100));
		m_MainPanel = this;
		add(m_ToolBarPanel, BorderLayout.NORTH);
		add(volumes, BorderLayout.WEST);
		add(m_TabbedPane, BorderLayout.CENTER);
		// Filling or selecting the combo fires action events, and these re-enable the explorer
		// buttons whenever an entry is selected.
		m_ComboImageList.addActionListener(e -> updateButtonStates());
		selectUI(m_VoxelCubeUI);
		// This does nothing while the frame is not yet showing; setSelected tries again later.
		createSurfaceScanUI();
	}

	/**
	 * The surface-scan view places its 3D window on the monitor of the main frame, so it is made
	 * once the frame is on screen: at the end of createUI or when the module is first selected.
	 */
	protected void createSurfaceScanUI() {
		// Also needs createUI to have run, because it adds a tab to m_TabbedPane and registers
		// with m_ImageController.
		if (m_SurfaceScanUI != null || !getAppFrame().isShowing()) {
			return;
		}
		m_SurfaceScanUI = new SurfaceScanUI(getAppFrame(), m_VoxelCube, m_Orientation, m_RenderingEnabled,
				m_RendererPanel, this, m_ImageController, m_PlanController,
				new SliceControllerSurfaceScan(m_ImageController, m_Orientation));
		m_ImageController.addImageChangeListener(m_SurfaceScanUI);
		addModuleChangeListener(m_SurfaceScanUI);
		// Added after the four tabs made in createUI, so it is always the fifth tab.
		m_TabbedPane.addTab(ResImg3D.L_SURFACE_SCANS, m_SurfaceScanUI);
	}

	/** Makes the given view the current one and tells all views which one it is. */
	protected void selectUI(AbstractUI ui) {
		m_CurrentUI = ui;
		// The event carries the chosen view's key, not the view object; the button states are
		// updated only after every listener has handled it.
		fireModuleChangeEvent(new ModuleChangeEvent(this, ModuleChangeEvent.MODULE_CHANGED, ui.getUIKey()));
		updateButtonStates();
	}

	public void addModuleChangeListener(ModuleChangeListener listener) {
		m_ModuleListeners.add(ModuleChangeListener.class, listener);
	}

	protected void fireModuleChangeEvent(ModuleChangeEvent event) {
		// A listener that throws is logged and skipped, so the remaining views still receive the
		// event.
		for (ModuleChangeListener listener : m_ModuleListeners.getListeners(ModuleChangeListener.class)) {
			try {
				listener.moduleChangePerformed(event);
			} catch (Throwable e) {
				RxLogWriter.writeLogMsg("Img3DModule: moduleChangePerformed failed", e);
			}
		}
	}

	protected void updateButtonStates() {
		// A volume in the cube enables the imaging and output buttons, a combo selection enables
		// the explorer buttons, and a current patient enables the input buttons; delete and
		// properties follow the volume as well.
		boolean hasImage = m_VoxelCube != null && m_VoxelCube.getCImage() != null;
		for (AbstractButton button : m_ImagingButtons) {
			if (button != null) {
				button.setEnabled(hasImage);
			}
		}
		for (AbstractButton button : m_OutputButtons) {
			button.setEnabled(hasImage);
		}
		for (AbstractButton button : m_ExplorerButtons) {
			if (button != null) {
				button.setEnabled(m_ComboImageList.getSelectedIndex() >= 0);
			}
		}
		for (AbstractButton button : m_InputButtons) {
			button.setEnabled(m_CPatient != null);
		}
		if (m_ButtonDeleteImage != null) {
			m_ButtonDeleteImage.setEnabled(hasImage);
		}
		if (m_ButtonProperties != null) {
			m_ButtonProperties.setEnabled(hasImage);
		}
	}

	protected AbstractButton addButton(LinkedList<AbstractButton> group, String icon, String toolTip,
			boolean toggle, ActionListener listener) {
		// Wraps the listener in an Action so createButton can attach the tooltip as the action's
		// short description.
		AbstractAction action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				listener.actionPerformed(e);
			}
		};
		// For the base name "icon_zoom" this loads icon_zoom.png, icon_zoom_s.png for the selected
		// and pressed states, and icon_zoom_h.png for rollover.
		AbstractButton button = createButton(action, ResImg3D.loadIcon(icon + ".png"),
				ResImg3D.loadIcon(icon + "_s.png"), ResImg3D.loadIcon(icon + "_h.png"), toolTip, toggle);
		// Each button joins both the flat list and its group, and the group decides which toolbar
		// section createUI places it in.
		m_Buttons.add(button);
		group.add(button);
		return button;
	}

	protected void createButtons() {
		// Within each group, buttons keep the order in which they are made here, and that is also
		// their order on the toolbar.
		m_ButtonCapture = addButton(m_InputButtons, "icon_cbct_capture", ResImg3D.L_CAPTURE_CBCT, false,
				e -> onCaptureCBCT(false));
		m_ButtonImportSTL = addButton(m_InputButtons, "icon_import_stl", ResImg3D.TIP_3D_MODEL_IMPORT, false,
				e -> onImportSTL());

		m_ButtonViewImage = addButton(m_ImageButtons, "icon_view_image", ResImg.L_VIEW_SELECTED, false,
				e -> onViewImage());
		m_ButtonDeleteImage = addButton(m_ImageButtons, "icon_delete_image", ResImg.L_DELETE, false,
				e -> deleteImage(m_VoxelCube.getCImage()));
		m_ButtonProperties = addButton(m_ImageButtons, "icon_properties", ResImg.TIP_IMAGE_PROPERTIES, false,
				e -> showProperties(m_VoxelCube.getCImage()));

		// Toggle-button listeners read isSelected after Swing has already flipped the state, so
		// they see the new state.
		m_ButtonZoom = addButton(m_ViewButtons, "icon_zoom", ResImg.L_ZOOM_IN, true,
				e -> onZoomMode(m_ButtonZoom.isSelected()));
		m_ButtonMeasureLength = addButton(m_ViewButtons, "icon_measure_length", ResImg.TIP_MEASURE_LENGTH, true,
				e -> onMeasureMode((AbstractButton) e.getSource(), AbstractUI.LENGTH));
		m_ButtonMeasureAngle = addButton(m_ViewButtons, "icon_measure_angle", ResImg.TIP_MEASURE_ANGLE, true,
				e -> onMeasureMode((AbstractButton) e.getSource(), AbstractUI.ANGLE));
		m_ButtonHistogram = addButton(m_ViewButtons, "icon_histogram", ResImg.TIP_MEASURE_HISTOGRAM, false,
				e -> m_CurrentUI.onAdjustLevels());
		m_ButtonShowOLns = addButton(m_ViewButtons, "icon_show_olns", ResImg.TIP_SHOW_ANNOTATIONS, true,
				e -> fireModuleChangeEvent(new ModuleChangeEvent(this, ModuleChangeEvent.SHOW_CURSORS,
						m_ButtonShowOLns.isSelected())));
		// Annotations start out shown; setSelected fires no action event, so no SHOW_CURSORS event
		// is sent at this point.
		m_ButtonShowOLns.setSelected(true);
		m_ButtonOverlays = addButton(m_ViewButtons, "icon_overlays", ResImg3D.L_OVERLAY, true, e -> onOverlays());
		m_ButtonSelect3DView = addButton(m_ViewButtons, "icon_select_view", ResImg3D.L_SELECT_VIEW, false,
				e -> onSelectView((Component) e.getSource()));
		m_ButtonSave3DView = addButton(m_ViewButtons, "icon_save_view", ResImg3D.L_SAVE_VIEW, false,
				e -> onSaveView());
		m_ButtonDelete3DView = addButton(m_ViewButtons, "icon_delete_view", ResImg3D.L_DELETE_VIEW, false,
				e -> onDeleteView((Component) e.getSource()));
		m_ButtonReset3DView = addButton(m_ViewButtons, "icon_reset_view", ResImg3D.L_RESET_VIEW, false,
				e -> m_CurrentUI.resetView());
		// Adds the radiology button to the view group only when create3dRadiologyModule kept a
		// dialog.
		create3dRadiologyButton();

		// The viewer subclass removes the first output buttons by position: export, STL export,
		// the licensed DICOM print and DICOM storage, then the surface-scan export.
		m_ButtonExport = addButton(m_OutputButtons, "icon_export_3d", ResImg.TIP_EXPORT_DICOM, false,
				e -> onExport(false));
		m_ButtonExportSTL = addButton(m_OutputButtons, "icon_export_stl", ResImg3D.TIP_STLEXPORT, false,
				e -> exportSTL());
		// The print and storage buttons exist only when their features are licensed, so these
		// fields may stay null; neither button is in m_ImagingButtons.
		if (m_App.isModuleOrFeatureLicensed(7)) {
			m_ButtonPrint = addButton(m_OutputButtons, "icon_print", ResImg.TIP_DICOM_PRINT_EDITOR, false,
					e -> m_CurrentUI.onSave2D(getImagingServices(), true, false, true));
		}
		if (m_App.isModuleOrFeatureLicensed(8)) {
			m_ButtonDicomStorage = addButton(m_OutputButtons, "icon_dicom_storage", ResImg.TIP_DICOM_STORAGE,
					false, e -> m_CurrentUI.onSave2D(getImagingServices(), false, false, true));
		}
		m_ButtonExportSurfaceScan = addButton(m_OutputButtons, "icon_export_scan", ResImg3D.TIP_EXPORT_3D_MODELS,
				false, e -> onExportSurfaceScan(false));
		m_ButtonSave2D = addButton(m_OutputButtons, "icon_save_2d", ResImg3D.L_SAVE_2D, false,
				e -> m_CurrentUI.onSave2D(getImagingServices(), false, true, false));
		m_ButtonCeph = addButton(m_OutputButtons, "icon_ceph", ResImg.TIP_CEPH_MODULE, false, e -> onCeph());
		m_ButtonSendProModel = addButton(m_OutputButtons, "icon_promodel", ResImg3D.L_ORDER_FORM, false,
				e -> new ProModel(this, m_ImageController).setVisible(true));
		m_ButtonLaunchApp = addButton(m_OutputButtons, "icon_launch_app", ResImg.TIP_LAUNCH_APP, false,
				e -> new PlanScan(this).onPlanScan(null, null));
		m_ButtonExportToMaterialise = addButton(m_OutputButtons, "icon_export_materialise",
				ResImg3D.TIP_EXPORT_VIEW, false, e -> exportImplantsToMaterialise());
		m_ButtonExportTo3DDiagnostix = addButton(m_OutputButtons, "icon_export_3ddiagnostix",
				ResImg3D.TIP_EXPORT_VIEW, false, e -> onExport(true));
		m_ButtonCloud = addButton(m_OutputButtons, "icon_cloud", ResImg3D.TIP_EXPORT_TO_CLOUD, false,
				e -> onCloudExport(false, m_VoxelCube.getCImage(), null));
	}

	protected void create3dRadiologyButton() {
		// With no radiology dialog there is nothing to toggle, so no button is made and
		// m_ButtonRadiology stays null.
		if (m_RadiologyDlg == null) {
			return;
		}
		m_ButtonRadiology = addButton(m_ViewButtons, "icon_radiology", ResImg.L_RADIOLOGICAL_FINDINGS, true,
				e -> setRadiologyDlgVisible(m_ButtonRadiology.isSelected()));
	}

	protected void fillButtonArrays() {
		// These are the buttons that need a loaded volume; the output list is enabled separately,
		// and view-image, delete and properties have their own rules.
		m_ImagingButtons = new AbstractButton[] { m_ButtonExport, m_ButtonExportSTL, m_ButtonSendProModel, m_ButtonCeph,
				m_ButtonSave2D, m_ButtonSelect3DView, m_ButtonSave3DView, m_ButtonDelete3DView, m_ButtonReset3DView,
				m_ButtonShowOLns, m_ButtonHistogram, m_ButtonMeasureLength, m_ButtonMeasureAngle, m_ButtonZoom,
				m_ButtonOverlays };
		m_ExplorerButtons = new AbstractButton[] { m_ButtonViewImage };
	}

	protected void create3dRadiologyModule() {
		// A dialog without a panel is dropped, which also stops the radiology button from being
		// made; when there is a panel, a controller follows image changes through it.
		m_RadiologyDlg = new RadiologyDlg(getAppFrame(), this, m_App);
		if (m_RadiologyDlg.getPanel() != null) {
			m_RadiologyCtrl = new RadiologyCtrl3d(m_VoxelCube, m_RadiologyDlg.getPanel());
			m_ImageController.addImageChangeListener(m_RadiologyCtrl);
		} else {
			m_RadiologyDlg = null;
		}
	}

	public void exitModule() {
		// m_App is still null if initModule never ran, and then there is nothing to unregister.
		if (m_App != null) {
			IImagingServices imagingServices = getImagingServices();
			if (imagingServices != null) {
				imagingServices.removeImageLoadListener(this);
			}
		}
	}

	public String getName() {
		return "3D Imaging";
	}

	public int[] getVersion() {
		return new int[] { 1, 0, 0 };
	}

	public int getHelpCode() {
		// Returns 0 until a view has been selected.
		return m_CurrentUI != null ? m_CurrentUI.getHelpCode() : 0;
	}

	public void setSelected() {
		// Builds the UI on the first selection, retries the surface-scan view in case the frame
		// was hidden before, and re-reads the image list on every selection.
		createUI();
		createSurfaceScanUI();
		updateImageList(false);
	}

	public void frameMoved() {
	}

	public JComponent getMainPanel() {
		return this;
	}

	public IAdminModule getAdminModule() {
		return null;
	}

	public boolean needsPatient() {
		return true;
	}

	public boolean canClose() {
		// A busy current view prevents closing; before any view exists, closing is allowed.
		return m_CurrentUI == null || !m_CurrentUI.isBusy();
	}

	public void setPatient(CPatient patient) {
		// The check is by reference, so passing the same patient object again keeps the open
		// volume and the list.
		if (patient == m_CPatient) {
			return;
		}
		m_CPatient = patient;
		// Before createUI there is no cube and nothing to close; when there is a cube,
		// setCImage(null) first sends the old volume through the controller's update.
		if (m_VoxelCube != null) {
			setCImage(null, false);
		}
		// The old patient's list is dropped at once; it is re-read from the server only if the UI
		// exists, and otherwise on the next setSelected.
		m_CTImages = new LinkedList<ImageInfo>();
		if (m_UICreated) {
			updateImageList(false);
		}
	}

	public void setUser(CUser user) {
		m_CUser = user;
	}

	public void imagesLoaded(ImgContext imgContext) {
		// Before the UI exists, nothing is refreshed; setSelected reads the list later.
		if (m_UICreated) {
			updateImageList(false);
		}
	}

	// ---------------------------------------------------------------- module members used by views

	public CUser getCUser() {
		return m_CUser;
	}

	public JFrame getAppFrame() {
		return m_App.getMainFrame();
	}

	public IImagingServices getImagingServices() {
		// May return null, so the callers in this class check the result before using it.
		return (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
	}

	public RayTracingPanel getRayTracingPanel() {
		// Only the ray-tracing renderer panel has such a panel; the result is null otherwise,
		// including when rendering is disabled.
		if (m_RendererPanel instanceof RendererPanelRT) {
			return ((RendererPanelRT) m_RendererPanel).getRayTracingPanel();
		}
		return null;
	}

	public java.util.HashMap<Integer, OverlayListElementValues> getOverlayListElementValues() {
		// Returns null when there is no current view or its overlay list is null, as happens
		// without a renderer panel.
		return m_CurrentUI != null && m_CurrentUI.getOverlayList() != null
				? m_CurrentUI.getOverlayListElementValues() : null;
	}

	public AbstractButton getShowHideButton() {
		return m_ButtonShowOLns;
	}

	public void setLocalSettingValue(int key, int value) {
		try {
			// The value is stored per workstation in the database; a failure is logged and the
			// value is not stored.
			DbTools.updateSettingN(m_BaseProxy, m_ClientWorkstation.getDeviceID(), key, value);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: setLocalSettingValue " + key, e);
		}
	}

	public int getLocalSettingsValue(int key, int defaultVal) {
		// Reads through the static CLocalSettings lookup, not through the m_CLocalSettings
		// instance.
		return CLocalSettings.getIntVal(key, defaultVal);
	}

	public static AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon,
			ImageIcon rolloverIcon, String toolTip, boolean toggleButton) {
		// Swing shows an action's short description as the button's tooltip.
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);
		AbstractButton button = toggleButton ? new JToggleButton(action) : new JButton(action);
		button.setIcon(icon);
		button.setSelectedIcon(selectedIcon);
		// The selected icon is also used while the button is pressed, so toggle and plain buttons
		// look the same when clicked.
		button.setPressedIcon(selectedIcon);
		button.setRolloverIcon(rolloverIcon);
		button.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
		// Minimum, preferred and maximum sizes all equal the icon size, so BoxLayout neither
		// stretches nor shrinks the button; the icon must not be null.
		Dimension size = new Dimension(icon.getIconWidth(), icon.getIconHeight());
		button.setMinimumSize(size);
		button.setPreferredSize(size);
		button.setMaximumSize(size);
		button.setOpaque(false);
		return button;
	}

	/** Loads the given 3D image into the cube and tells the views; null clears the cube. */
	public void setCImage(CImage cimage, boolean open) {
		if (cimage == null) {
			// the plans made on the closed volume (implants, nerves, curves, views) go to the server
			if (m_VoxelCube.getCImage() != null) {
				// The closing volume goes to the controller's update while the cube still holds
				// it; only then are the controller and the cube cleared.
				m_ImageController.updateImage(this, m_VoxelCube.getCImage());
			}
			m_ImageController.clearImage();
			m_VoxelCube.setCImage(null);
		} else {
			// The cube takes the image first, and the controller calls that follow then act on
			// what the cube holds.
			m_VoxelCube.setCImage(cimage);
			m_CBCTInitDone = true;
			// the views take every image set here, also the standalone viewer's (open false)
			m_ImageController.openImage();
			// the views switch slice generation on once the image is in
			m_ImageController.setInitDone();
		}
		// Runs in both branches, so the buttons always reflect whether a volume is loaded.
		updateButtonStates();
	}

	/** Opens the 3D image selected in the image combo. */
	public void onViewImage() {
		// The combo index is used directly as an index into m_CTImages; -1 for no selection, or an
		// index past the list, returns quietly.
		int index = m_ComboImageList.getSelectedIndex();
		if (index < 0 || index >= m_CTImages.size()) {
			return;
		}
		try {
			// Fetches the full image from the server; a null answer shows a message and leaves the
			// current volume open.
			CImage cimage = m_ImagingProxy.getCImage(m_CTImages.get(index), true, false);
			if (cimage == null) {
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE);
				return;
			}
			// The previous volume is closed, and its data sent through setCImage, only after the
			// new image has been fetched.
			if (m_VoxelCube.getCImage() != null) {
				setCImage(null, false);
			}
			// Type 8 images replace every scan in the surface-scan view and leave the cube empty;
			// all other types go through readVolumeFile into the cube.
			if (cimage.getImageInfo().getImageType() == 8) {
				// the opened scan becomes the current scan of the surface-scan view
				m_TabbedPane.setSelectedComponent(m_SurfaceScanUI);
				m_SurfaceScanUI.clearAllSurfaceScans();
				m_SurfaceScanUI.setCImage(cimage);
			} else {
				setCImage(readVolumeFile(cimage), true);
			}
			if (m_RadiologyCtrl != null) {
				// The radiology controller receives the whole list after each successful open.
				m_RadiologyCtrl.set3DImageList(m_CTImages);
			}
		} catch (Exception e) {
			// Any failure, including one from reading the volume file, is logged and reported with
			// the same message as a missing image.
			RxLogWriter.writeLogMsg("Img3DModule: onViewImage", e);
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE);
		}
	}

	/**
	 * The viewer keeps a volume as the path of its DICOM file (attribute 1), with only the preview
	 * frames in memory; the whole volume is read from the file when it is opened, into a copy of
	 * the image, as the volume list keeps writing its preview frames into the stored one.
	 */
	protected CImage readVolumeFile(CImage cimage) throws Exception {
		// Only type 5 images whose path attribute names an existing file are read from disk; any
		// other image is returned as it is.
		String path = cimage.getStringAttrib(CImage.AT_IMAGE_PATH);
		if (cimage.getImageType() != 5 || path == null || !new File(path).isFile()) {
			return cimage;
		}
		DcmImage dcm = new DcmImage();
		dcm.loadFile(new File(path));
		// The new CImage copies the stored one, takes its 3D views explicitly, and gets the raw
		// volume decoded from the file.
		CImage volume = new CImage(cimage);
		volume.set3DViews(cimage.get3DViews());
		volume.setRawImage(dcm.getCDImage().getCImage().getRawImage());
		return volume;
	}

	/** Fills the image combo and the volume list with the given images. */
	public void setImageList(LinkedList<ImageInfo> images, boolean select, boolean resetCurrentImage) {
		// A null list is replaced by an empty one, so m_CTImages is never null.
		m_CTImages = images != null ? images : new LinkedList<ImageInfo>();
		m_ComboImageList.removeAllItems();
		for (ImageInfo info : m_CTImages) {
			// Each entry is the image ID, a space, then the date; for example, ID 42 gives an
			// entry that starts with "42 ".
			m_ComboImageList.addItem(info.getImageID() + " " + info.getImageDate());
		}
		// The open volume is closed only when asked; otherwise it stays open even if it is missing
		// from the new list.
		if (resetCurrentImage && m_VoxelCube.getCImage() != null) {
			setCImage(null, false);
		}
		// The volume table is null until the volume list has been built, and then it is redrawn
		// from the new list.
		if (m_VolumePreview.m_VolumeTable != null) {
			m_VolumePreview.setVolumeImagesToVolumesTab();
		}
		// With select, the first image is opened at once through onViewImage, which reads the
		// selection just made.
		if (select && m_CTImages.size() > 0) {
			m_ComboImageList.setSelectedIndex(0);
			onViewImage();
		}
		updateButtonStates();
	}

	/** Reads the patient's 3D (type 5) and surface-scan (type 8) images from the server. */
	public void updateImageList(boolean startedByDoubleClick) {
		// Without a patient or a proxy the combo is emptied, and the open volume is kept because
		// reset is false.
		if (m_CPatient == null || m_ImagingProxy == null) {
			setImageList(new LinkedList<ImageInfo>(), false, false);
			return;
		}
		LinkedList<ImageInfo> images = new LinkedList<ImageInfo>();
		try {
			ImageInfo template = new ImageInfo();
			template.setPatientID(m_CPatient.getPersonID());
			// Asks the server for all of the patient's images using a template and keeps types 5
			// and 8; if the query throws, the list stays empty and the combo is emptied.
			LinkedList<ImageInfo> all = m_ImagingProxy.getImageInfos(template);
			if (all != null) {
				for (ImageInfo info : all) {
					if (info.getImageType() == 5 || info.getImageType() == 8) {
						images.add(info);
					}
				}
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: updateImageList", e);
		}
		// A call started by a double click also opens the first image in the list.
		setImageList(images, startedByDoubleClick, false);
	}

	public void updateOverlayLists() {
		// The views hold an overlay list only when there is a renderer panel.
		if (m_CurrentUI != null && m_CurrentUI.getOverlayList() != null) {
			// Rebuilds only the current view's overlay list; the other views keep theirs.
			m_CurrentUI.clearOverlayList();
			m_CurrentUI.initOverlayList();
		}
	}

	public CImage insertImage(CImage cimage) {
		try {
			// Sends the image's own array image as the data, with this workstation's device ID;
			// the list is re-read on success, and null is returned on failure.
			CImage saved = m_ImagingProxy.insertImage(m_CPatient, null, cimage, cimage.getArrImage(),
					m_ClientWorkstation.getDeviceID(), false);
			updateImageList(false);
			return saved;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: insertImage", e);
			return null;
		}
	}

	/** Marks the image deleted on the server after the user confirms. */
	public void deleteImage(CImage cimage) {
		// Returns without asking when there is no image; any answer other than Yes cancels.
		if (cimage == null || JOptionPane.showConfirmDialog(this, ResImg.Q_DELETE_IMAGE, ResImg.L_DELETE,
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			m_ImagingProxy.deleteImage(cimage);
			// Compared by reference with the cube's image; only then is the open volume closed.
			if (cimage == m_VoxelCube.getCImage()) {
				setCImage(null, false);
			}
			updateImageList(false);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: deleteImage", e);
		}
	}

	public void showProperties(CImage cimage) {
		if (cimage == null) {
			return;
		}
		// Surface-scan images get their own properties dialog; every other image uses the 3D
		// dialog.
		if (cimage.isSurfaceScanImage()) {
			new SurfaceScanPropertiesDlg(getAppFrame(), m_ButtonProperties, m_ImagingProxy, cimage).setVisible(true);
		} else {
			new Img3DPropertiesDlg(getAppFrame(), m_ButtonProperties, m_ImagingProxy, cimage).setVisible(true);
		}
		// The list is re-read after setVisible returns, so changes made in the dialog appear in
		// the combo.
		updateImageList(false);
	}

	public void onMoveImageToOtherPatient(CImage cimage) {
		IImagingServices imagingServices = getImagingServices();
		if (imagingServices != null && cimage != null) {
			// The imaging service receives a list with just this one image.
			LinkedList<ImageInfo> infos = new LinkedList<ImageInfo>();
			infos.add(cimage.getImageInfo());
			imagingServices.setSelectedWithImages(infos);
		}
	}

	public void onZoomMode(boolean on) {
		// Also called from code, so the button is set to match before the views hear of the new
		// zoom state.
		m_ButtonZoom.setSelected(on);
		fireModuleChangeEvent(new ModuleChangeEvent(this, ModuleChangeEvent.ZOOM_MODE, on));
	}

	public void onMeasureMode(AbstractButton source, int mode) {
		if (m_CurrentUI != null) {
			// The view first deselects its other exclusive buttons and then switches the measure
			// mode to match the clicked button's new state.
			m_CurrentUI.unselectOtherExclusiveButtons(source);
			m_CurrentUI.onMeasureMode(source.isSelected(), mode);
		}
	}

	public void unselectAnnotationButtons() {
		m_ButtonMeasureLength.setSelected(false);
		m_ButtonMeasureAngle.setSelected(false);
		m_ButtonZoom.setSelected(false);
	}

	public void showPopup(Point point, Object src) {
		// A popup that is still open is disposed, so at most one exists; a new one is built each
		// time with the two measure buttons and the whole view group.
		if (m_ToolPopup != null) {
			m_ToolPopup.dispose();
		}
		LinkedList<AbstractButton> measureButtons = new LinkedList<AbstractButton>();
		measureButtons.add(m_ButtonMeasureLength);
		measureButtons.add(m_ButtonMeasureAngle);
		m_ToolPopup = new ToolPopup(m_App, measureButtons, m_ViewButtons, m_CurrentUI);
		m_ToolPopup.setLocation(point);
		m_ToolPopup.setVisible(true);
	}

	public void setRadiologyDlgVisible(boolean visible) {
		// Both calls are null-guarded, and the button is set to match so that closing the dialog
		// from code also clears the toggle.
		if (m_RadiologyDlg != null) {
			m_RadiologyDlg.setVisible(visible);
		}
		if (m_ButtonRadiology != null) {
			m_ButtonRadiology.setSelected(visible);
		}
	}

	public boolean checkOverlayList() {
		// True only when the current view has overlay values and the map is not empty; no view or
		// no overlay list gives false.
		HashMapHolder values = new HashMapHolder(getOverlayListElementValues());
		return values.isNotEmpty();
	}

	/**
	 * Wraps a possibly null map so checkOverlayList can test for null and for emptiness in one
	 * call.
	 */
	private static class HashMapHolder {
		final java.util.Map<?, ?> map;

		HashMapHolder(java.util.Map<?, ?> map) {
			this.map = map;
		}

		boolean isNotEmpty() {
			return map != null && !map.isEmpty();
		}
	}

	public boolean checkSTLs() {
		// True when the controller reports at least one STL implant for the explorer orientation.
		return m_ImageController.getSTLImplants(m_Orientation).size() > 0;
	}

	/** Writes the 2D images made from the volume as new images of the patient. */
	public void process2DImage(LinkedList<CDecodedImage> images, boolean colorImage, ProgressMonitor pm,
			boolean showProgress, boolean selectImages, boolean switchModule) {
		process2DImage(images, colorImage, pm, showProgress, selectImages, switchModule, false);
	}

	public void process2DImage(LinkedList<CDecodedImage> images, boolean colorImage, ProgressMonitor pm,
			boolean showProgress, boolean selectImages, boolean switchModule, boolean sameSeries) {
		if (images == null) {
			return;
		}
		LinkedList<CDecodedImage> saved = new LinkedList<CDecodedImage>();
		int n = 0;
		for (CDecodedImage cdi : images) {
			try {
				BufferedImage image = cdi.getImage();
				// Unless colour is wanted, any image that is not already 8-bit gray, such as an
				// RGB rendering, is drawn into a new 8-bit gray image.
				if (!colorImage && image.getType() != BufferedImage.TYPE_BYTE_GRAY) {
					BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(),
							BufferedImage.TYPE_BYTE_GRAY);
					gray.getGraphics().drawImage(image, 0, 0, null);
					image = gray;
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The PNG bytes are what the server stores as the new image's data.
				ImageIO.write(image, "png", bytes);
				CImage cimage = cdi.getCImage();
				// The patient and the format are written into the caller's CImage before the
				// insert, so the caller's objects change too.
				cimage.getImageInfo().setPatientID(m_CPatient.getPersonID());
				cimage.getImageInfo().setImageFormat("png");
				CImage stored = m_ImagingProxy.insertImage(m_CPatient, null, cimage, bytes.toByteArray(),
						cimage.getImageInfo().getImageType(), false);
				// The stored result is paired with the exact pixels that were just encoded.
				CDecodedImage storedImage = new CDecodedImage(stored);
				storedImage.setImage(image);
				saved.add(storedImage);
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Img3DModule: process2DImage", e);
			}
			// Failed images are counted too, so the progress reaches the size of the input list.
			n++;
			if (showProgress && pm != null) {
				pm.setProgress(n);
			}
		}
		IImagingServices imagingServices = getImagingServices();
		// The imaging service hears only of images that were stored; when none were, switchModule
		// has no effect.
		if (imagingServices != null && saved.size() > 0) {
			imagingServices.insertCDImages(saved, selectImages);
			if (switchModule) {
				imagingServices.refreshImageListAndChangeModule();
			}
		}
	}

	/**
	 * Burns nerves and implants into the voxels of the given image with the highest value of the
	 * given bit depth, widened by radius voxels (DICOM export and 3D-print option).
	 */
	public void burnNervesAndImplants(CImage cimage, int bits, boolean nerves, boolean implants, int radius,
			boolean onlyCropped) {
		// Works in place on the image's 16-bit slices; onExport copies them first and restores
		// them afterwards.
		short[][] data = cimage.getRawImage() != null ? cimage.getRawImage().getData16() : null;
		if (data == null) {
			return;
		}
		// This field is set before burnSphere runs, because burnSphere writes it into the voxels;
		// 12 bits gives 4095 and 8 bits gives 255.
		burnValue = (short) ((1 << bits) - 1);
		double pixelSize = m_VoxelCube.getPixelSizeMM();
		if (nerves) {
			for (torrotor.panoramic.SplineModel nerve : m_ImageController.getNerves(m_Orientation).values()) {
				// Nerves are burned at each point of the spline, with one extra voxel of radius.
				for (javax.vecmath.Point3d p : nerve.getSplineAsPoints(false)) {
					burnSphere(data, p, radius + 1);
				}
			}
		}
		if (implants) {
			for (torrotor.implant.ImplantModel implant : m_ImageController.getImplants(m_Orientation).values()) {
				LinkedList<javax.vecmath.Point3d> ctrl = implant.getCtrlPoints();
				javax.vecmath.Point3d a = ctrl.getFirst(), b = ctrl.getLast();
				// The radius in voxels is the given radius plus half the implant diameter; for
				// example, a 4 mm implant with 0.2 mm voxels adds 10, so a radius of 1 burns
				// spheres of radius 11.
				int r = radius + (int) Math.round(implant.getDisplayDiameter_mm() / 2.0 / pixelSize);
				// Using steps = ceil(length) + 1 with an inclusive loop keeps the spheres less
				// than one voxel apart; for example, a 10.2-voxel axis gives steps 12 and 13
				// spheres about 0.85 voxels apart.
				int steps = (int) Math.ceil(a.distance(b)) + 1;
				for (int i = 0; i <= steps; i++) {
					javax.vecmath.Point3d p = new javax.vecmath.Point3d();
					p.interpolate(a, b, (double) i / steps);
					burnSphere(data, p, r);
				}
			}
		}
	}

	/**
	 * Holds the value written by burnSphere, as last set by burnNervesAndImplants; its starting
	 * value of 4095 is the top of the 12-bit range.
	 */
	private short burnValue = 4095;

	/** Sets the voxels within r of p (voxel coordinates; data is [z][x + y * sizeX]). */
	private void burnSphere(short[][] data, javax.vecmath.Point3d p, int r) {
		// The loops cover the cube around p, and the distance test keeps only the ball; for
		// example, r 1 at (10, 10, 10) sets 7 voxels, the centre and its six face neighbours,
		// while diagonal neighbours at about 1.41 stay unchanged.
		int sx = m_VoxelCube.getSizeX(), sy = m_VoxelCube.getSizeY();
		for (int z = (int) p.z - r; z <= (int) p.z + r; z++) {
			for (int y = (int) p.y - r; y <= (int) p.y + r; y++) {
				for (int x = (int) p.x - r; x <= (int) p.x + r; x++) {
					if (z >= 0 && z < data.length && y >= 0 && y < sy && x >= 0 && x < sx
							&& (x - p.x) * (x - p.x) + (y - p.y) * (y - p.y) + (z - p.z) * (z - p.z) <= r * r) {
						data[z][x + y * sx] = burnValue;
					}
				}
			}
		}
	}

	public void updateProFaceThumbnail(CImage cimage, BufferedImage thumbnail) {
		try {
			// The thumbnail becomes the image's transfer image and the server replaces the stored
			// thumbnail; the volume list is then redrawn so the new thumbnail shows.
			cimage.setTransferImage(new sellemex.types.TransferImage(thumbnail));
			m_ImagingProxy.replaceThumbnail(cimage);
			if (m_VolumePreview.m_VolumeTable != null) {
				m_VolumePreview.setVolumeImagesToVolumesTab();
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: updateProFaceThumbnail", e);
		}
	}

	public CImage readImageDataForStitching(ImageInfo imageInfo) {
		try {
			// Fetches the full image for stitching; a failure is logged and returns null.
			return m_ImagingProxy.getCImage(imageInfo, true, false);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: readImageDataForStitching", e);
			return null;
		}
	}

	/** Opens the stitching dialog for the given images; imgsToOpen receives the ids to show. */
	protected void initStitching(LinkedList<CImage> images, LinkedList<Integer> imgsToOpen) {
		// Reads a local setting that defaults to 1; the value 1 turns on vertical stitching.
		m_VerticalStitchingMode = m_CLocalSettings.getIntVal(520, 1) == 1;
		for (CImage image : images) {
			if (image != null) {
				// Null entries are skipped, so imgsToOpen receives only the IDs of real images.
				imgsToOpen.add(image.getImageInfo().getImageID());
			}
		}
	}

	// ---------------------------------------------------------------- button actions

	protected void onCaptureCBCT(boolean impression) {
		// The capture connection's host and port come from the local settings, with localhost and
		// 5000 used when they are unset.
		m_CBCTCaptureDlg = new CBCTCaptureDlg(getAppFrame(), m_ButtonCapture, this, new norrevia.NorreVia(null),
				m_ImagingProxy, m_CLocalSettings.getStringVal(1, "localhost"), m_CLocalSettings.getIntVal(1, 5000),
				m_CPatient, m_CUser, m_WorklistEntry, m_ClientWorkstation.getDeviceID(), false, m_VoxelCubeUI, null,
				m_App.isModuleOrFeatureLicensed(3), impression);
		// The result is read after setVisible returns; a saved capture refreshes the list and is
		// opened at once.
		m_CBCTCaptureDlg.setVisible(true);
		CImage saved = m_CBCTCaptureDlg.getSavedImage();
		if (saved != null) {
			updateImageList(false);
			setCImage(saved, true);
		}
	}

	protected void onImportSTL() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// The chosen file is imported against the open volume's image, or null when none is
			// open, and the list is refreshed.
			onImportSTLFile(chooser.getSelectedFile(), null, m_VoxelCube.getCImage(), true, true);
		}
	}

	protected void onOverlays() {
		// The dialog is made once and reused; its visibility follows the toggle button.
		if (m_OverlayListDlg == null) {
			m_OverlayListDlg = new OverlayListDlg(getAppFrame(), m_ButtonOverlays, m_ImageController, m_RendererPanel,
					m_Orientation);
		}
		m_OverlayListDlg.setVisible(m_ButtonOverlays.isSelected());
	}

	protected void onSelectView(Component source) {
		javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
		// Fills a popup with the cube's saved views just below the button; onDeleteView makes the
		// same call with true as the last argument.
		m_CurrentUI.setViews(m_ImageController.getViews(m_VoxelCube, true), menu, false);
		menu.show(source, 0, source.getHeight());
	}

	protected void onSaveView() {
		// Cancelling or entering only spaces saves nothing.
		String name = JOptionPane.showInputDialog(this, ResImg3D.L_SAVE_VIEW);
		if (name == null || name.trim().length() == 0) {
			return;
		}
		CView3d view = m_CurrentUI.getOrientation().getView(m_CurrentUI);
		// The current view's key is added after a colon; for example, "Front" is stored as
		// "Front:" followed by the key.
		view.setViewName(name + ":" + m_CurrentUI.getUIKey());
		view.setViewType(1);
		// The view's own existing attributes are appended after the ones the current view supplies
		// for it.
		LinkedList attributes = m_CurrentUI.getViewAttributes(view.getViewID(), false);
		if (view.getViewAttributes() != null) {
			attributes.addAll(view.getViewAttributes());
		}
		view.setViewAttributes(attributes);
		m_ImageController.addVoxelCubeView(view, 1);
	}

	protected void onDeleteView(Component source) {
		javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
		m_CurrentUI.setViews(m_ImageController.getViews(m_VoxelCube, true), menu, true);
		menu.show(source, 0, source.getHeight());
	}

	protected void onCeph() {
		CephDialog dlg = new CephDialog(this, m_ImageController, m_VoxelCube.getCImage(), m_VoxelCube, getAppFrame(),
				ResImg.L_CEPH_MODULE, true);
		dlg.setVisible(true);
	}

	/** Exports the volume as DICOM into the folder chosen in the export dialog. */
	protected void onExport(boolean ddxCloud) {
		CImage cimage = m_VoxelCube.getCImage();
		// The dialog is given the cube's voxel size in millimetres, along with the flag for the
		// cloud variant.
		Export3DDlg dlg = new Export3DDlg(this, m_ButtonExport, m_CLocalSettings, m_VoxelCube.getPixelSizeMM(),
				ddxCloud);
		dlg.setVisible(true);
		// Nothing is exported unless the dialog returns OK and a folder path.
		if (dlg.getReturnValue() != Export3DDlg.IDOK || dlg.getPath() == null) {
			return;
		}
		m_ProgressMonitor = new ProgressMonitor(this, ResImg.T_EXPORT_IMAGES, "", 0, 100);
		short[][] original = null;
		try {
			if (dlg.getBurnNervesAndImlants()) {
				// The voxels are copied before burning so the finally block can put them back;
				// without burning, original stays null and nothing is restored.
				original = copyData16(cimage);
				burnNervesAndImplants(cimage, 12, true, true, 1, false);
			}
			CDecodedImage cdi = new CDecodedImage(cimage);
			// The window centre is the cube level minus 1000, so a level of 1400 gives a centre of
			// 400; the width is the cube window unchanged.
			cdi.m_WindowCenter = m_ImageController.getVoxelCubeLevel() - 1000;
			cdi.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
			dlg.updateSettings(m_BaseProxy, m_ClientWorkstation.getDeviceID());
			String path = dlg.getPath();
			DcmImage.saveImage(m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID()), m_CPatient,
					cdi, true, dlg.getExportType() == Export3DDlg.TYPE_DICOM_ENH_CT, null, path, m_ProgressMonitor,
					dlg.getIncludeAnnotations(), dlg.getAnonymize(), 1, true, null, null);
			JOptionPane.showMessageDialog(this, ResImg.MSG_EXPORT_SUCCESSFUL);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: onExport", e);
			JOptionPane.showMessageDialog(this, ResImg.MSG_EXPORT_FAILED + "\n" + e.getMessage());
		} finally {
			// Runs after success and failure alike, so a failed export still gets its voxels back
			// and its progress window closed.
			restoreData16(cimage, original);
			m_ProgressMonitor.close();
		}
	}

	/** Puts back the voxels that copyData16 took; a null copy leaves the volume as it is. */
	public static void restoreData16(CImage cimage, short[][] original) {
		// Copies each slice back into the existing arrays; the copy needs at least as many slices
		// as the data, and slices that are null in either are left as they are.
		if (original != null) {
			short[][] data = cimage.getRawImage().getData16();
			for (int i = 0; i < data.length; i++) {
				if (data[i] != null && original[i] != null) {
					System.arraycopy(original[i], 0, data[i], 0, data[i].length);
				}
			}
		}
	}

	public static short[][] copyData16(CImage cimage) {
		// Returns null when the image has no raw volume or no 16-bit data; each slice is cloned,
		// and null slices stay null.
		short[][] data = cimage.getRawImage() != null ? cimage.getRawImage().getData16() : null;
		if (data == null) {
			return null;
		}
		short[][] copy = new short[data.length][];
		for (int i = 0; i < data.length; i++) {
			copy[i] = data[i] != null ? data[i].clone() : null;
		}
		return copy;
	}

	protected void onExportSurfaceScan(boolean ddxCloud) {
		ExportSurfaceScanDlg dlg = new ExportSurfaceScanDlg(this, m_ButtonExportSurfaceScan, m_CLocalSettings, ddxCloud);
		dlg.setVisible(true);
		if (dlg.getReturnValue() == ExportSurfaceScanDlg.IDOK) {
			try {
				// A failure to store the dialog's settings is only logged, and the export still
				// runs.
				dlg.updateSettings(m_BaseProxy, m_ClientWorkstation.getDeviceID());
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Img3DModule: onExportSurfaceScan", e);
			}
			m_SurfaceScanUI.exportAllVisibleSurfaceScans(dlg.getFolder(), dlg.getFilename(), dlg.getExportType(),
					dlg.getExportWithActiveOffset(), ddxCloud);
		}
	}

	public void beginDDXExport(boolean send, List<Integer> stlImageIds, CImage caseImage) {
		// Passes the arguments on in a different order: the case image second and the STL IDs
		// third.
		onCloudExport(send, caseImage, stlImageIds);
	}

	/**
	 * Writes the STL images of the given ids as the CAD/CAM module's export does, and the case image
	 * too unless send asks for the STLs only (the CAD/CAM module passes false to send the case as
	 * well), into a folder the user picks for the cloud client.
	 */
	public void onCloudExport(boolean send, CImage caseImage, List<Integer> stlImageIds) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// With neither a case image nor IDs there is nothing to write, and the folder dialog is
		// never shown; cancelling the dialog also returns.
		if ((caseImage == null && stlImageIds == null) || chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String folder = chooser.getSelectedFile().getAbsolutePath();
		// The CAD/CAM service provider is cast to the CAD/CAM module class so its STL export can
		// be reached.
		ImgCadCamModule cadcam = (ImgCadCamModule) m_App.getServiceProvider(ICadCamServices.class);
		for (Integer id : stlImageIds != null ? stlImageIds : new LinkedList<Integer>()) {
			ImageInfo info = new ImageInfo();
			info.setImageID(id);
			// Each ID becomes a CImage that carries only that ID, written as stl_<id>.stl; for
			// example, ID 42 is written as stl_42.stl in the chosen folder.
			cadcam.exportExportableStl(cadcam.new ExportableStl(new CImage(info, null), new File(folder, "stl_" + id + ".stl")));
		}
		// The case is written only when send is false, as case_<id>.stl, using a fresh copy
		// fetched from the server.
		if (caseImage != null && !send) {
			exportSTLfromDBService(caseImage, folder, "case_" + caseImage.getImageInfo().getImageID() + ".stl");
		}
	}

	// ---------------------------------------------------------------- I3DImagingServices

	public LinkedList<Implant> getCurrentImplants() {
		// Returns an empty list, never null, when no cube, no image or no implants exist.
		LinkedList<Implant> implants = new LinkedList<Implant>();
		CImage cimage = m_VoxelCube != null ? m_VoxelCube.getCImage() : null;
		if (cimage != null && cimage.getImplants() != null) {
			for (sellemex.types.CImplant implant : cimage.getImplants()) {
				implants.add(implant.getImplant());
			}
		}
		return implants;
	}

	public void fetchDataSet() {
		// This method and the next two reconstruction entry points all open the capture dialog
		// without an impression.
		onCaptureCBCT(false);
	}

	public void partialReconstruction() {
		onCaptureCBCT(false);
	}

	public void reconstructVolume() {
		onCaptureCBCT(false);
	}

	public void reReconstructVolume() {
		m_VoxelCubeUI.reReconstruct();
	}

	public void reconstructSmartPan(IImagingServices imagingServices) {
		// Cancelling returns null and stops here; an empty ID is still passed on to the recovery.
		String frameSetId = JOptionPane.showInputDialog(this, ResImg3D.L_FRAMESET_ID);
		if (frameSetId == null) {
			return;
		}
		SmartPanRecoverer recoverer = new SmartPanRecoverer(new norrevia.NorreVia(null), imagingServices,
				m_ImagingProxy, this, m_CLocalSettings.getStringVal(1, "localhost"),
				m_CLocalSettings.getIntVal(1, 5000), m_ClientWorkstation.getDeviceID());
		// Needs the current user and patient; the recovery runs with the last flag false.
		recoverer.startRecovery(frameSetId, m_CUser.getPersonID(), m_CPatient, false);
	}

	public boolean loadProFaceCalibrationModelsAndAutocalibrate() {
		return m_SurfaceScanUI.loadProFaceCalibrationModelsAndAutocalibrate();
	}

	public boolean loadProFaceCalibrationModels() {
		return m_SurfaceScanUI.loadProFaceCalibrationModels();
	}

	public boolean saveProFaceCalibration() {
		return m_SurfaceScanUI.saveProFaceCalibration(new norrevia.NorreVia(null));
	}

	public void importSTLToViewer(File file, CImage cimage, int input) {
		// Imports with a list refresh and without transfer, so failures are shown to the user.
		onImportSTLFile(file, null, cimage, true, false);
	}

	public void importRawImage() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		try {
			File file = chooser.getSelectedFile();
			DcmImage dcm = new DcmImage();
			dcm.loadFile(file);
			CDecodedImage cdi = dcm.getCDImage();
			// The decoded DICOM image is stored first and opened only when the insert succeeded;
			// any failure is only logged.
			CImage saved = insertImage(cdi.getCImage());
			if (saved != null) {
				setCImage(saved, true);
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: importRawImage", e);
		}
	}

	public void onImportSTLFile(File file, byte[] imgData, CImage cimage, boolean update, boolean transfer) {
		onImportSTLFile(file, imgData, cimage, update, transfer, null, null);
	}

	/**
	 * Imports an STL scan as a surface-scan image of the patient; the titled form is used for the
	 * parts of one intraoral scan.
	 */
	public void onImportSTLFile(File file, byte[] imgData, CImage cimage, boolean update, boolean transfer,
			String title, String scanId) {
		// When update is false the import counts as automatic, so failures are only logged; title
		// is passed as the comment text and scanId in the title slot.
		CImage imported = importSTLFile(file, imgData, cimage, null, title, scanId, 0, !update);
		// Only successful imports are collected, and only while the collection list exists.
		if (imported != null && m_STLImports != null) {
			m_STLImports.add(imported);
		}
		if (imported != null && update) {
			updateImageList(false);
		}
	}

	public CImage importSTLFile(File stlFile, byte[] imgData, CImage cimage, ProgressMonitor progMonitor) {
		return importSTLFile(stlFile, imgData, cimage, progMonitor, null, null, 0, false);
	}

	/** Stores an STL file as a surface-scan image (type 8, subtype 111) of the patient. */
	public CImage importSTLFile(File stlFile, byte[] imgData, CImage cimage, ProgressMonitor progress,
			String subTitle, String title, int level, boolean automatic) {
		try {
			// Bytes given by the caller take priority; the file is read only when imgData is null.
			byte[] stlBytes = imgData != null ? imgData : Files.readAllBytes(stlFile.toPath());
			// the scan readers take the .pro format: the STL's triangles become an imported model
			// (an imported model keeps its points as floats, three corners a triangle)
			Point3d[] corners = new STLObjectJ3D(stlBytes, new Color3f()).getVertices();
			Point3f[] mesh = new Point3f[corners.length];
			for (int i = 0; i < corners.length; i++) {
				mesh[i] = new Point3f(corners[i]);
			}
			// The mesh is written as an imported model in the scan byte format that is then stored
			// as the surface-scan data, with a 1x1 RGB image as its image argument.
			byte[] bytes = ProFaceImageWriter.getImageAsByteArray(new ImportModel(3, 0, 0, "", 0, 0, null, mesh,
					null, new boolean[mesh.length / 3], new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), null, null));
			ImageInfo info = new ImageInfo();
			info.setPatientID(m_CPatient.getPersonID());
			// A null m_CPatient throws just above and ends in the failure path, so nothing is
			// stored without a patient.
			info.setImageType(8);
			info.setImageSubType(111);
			info.setImageFormat("pro");
			CImage stl = new CImage(info, null);
			stl.setSurfaceScanImage(bytes);
			// the CAD/CAM callers give the scan's comment and, as the level, the image ID of its case
			if (subTitle != null) {
				stl.replaceAttribute(CImage.AT_IMAGE_COMMENTS, subTitle);
			}
			// A level of 0 adds no parent link; any other value is stored as the parent image ID.
			if (level != 0) {
				stl.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, level);
			}
			// No separate data array is sent, because the scan bytes travel inside the CImage.
			CImage saved = m_ImagingProxy.insertImage(m_CPatient, null, stl, null, 8, false);
			if (progress != null) {
				// Progress jumps straight to 100 once the insert is done; nothing is reported
				// before that.
				progress.setProgress(100);
			}
			return saved;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: importSTLFile", e);
			// Automatic imports fail quietly; user-started ones also show a message with the
			// exception text.
			if (!automatic) {
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMPORT_FAILED + "\n" + e.getMessage());
			}
			return null;
		}
	}

	/** Stores a face-scan (.pro) file as a type 8 image of the patient. */
	public CImage importProFaceImage(File file, CPatient patient) {
		try {
			// Parsing comes first so that an unreadable file throws before anything is stored; the
			// parsed result itself is not kept.
			byte[] bytes = Files.readAllBytes(file.toPath());
			new ProFaceImageReader(bytes).getProFaceImage();
			ImageInfo info = new ImageInfo();
			info.setPatientID(patient.getPersonID());
			info.setImageType(8);
			// The raw file bytes serve both as the CImage's data and as the insert's data array.
			CImage cimage = new CImage(info, bytes);
			return m_ImagingProxy.insertImage(patient, null, cimage, bytes, 8, false);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: importProFaceImage", e);
			return null;
		}
	}

	/** The volume goes out as DICOM for implant-guide design; its dialog offers the implants. */
	public void exportImplantsToMaterialise() {
		// Runs the same DICOM export as the export button, through the same dialog.
		onExport(false);
	}

	public void exportSTL() {
		// The dialog starts from the controller's current render mode, threshold and transparency.
		ExportSTLDlg dlg = new ExportSTLDlg(getAppFrame(), m_VoxelCube.getCImage(), m_RendererPanel,
				m_ImageController.getRendMode(), m_ImageController.getRendThreshold(),
				m_ImageController.getRendTransparency());
		dlg.setVisible(true);
	}

	public boolean importRelatedIOScanImplants(File file, CImage relatedImage) {
		// True when the STL was stored; failures are reported through importSTLFile.
		return importSTLFile(file, null, relatedImage, null) != null;
	}

	public void setSelectedWithImage(int index) {
		// The argument is matched against image IDs, not combo positions; when nothing matches,
		// the selection and the open volume stay unchanged.
		for (int i = 0; i < m_CTImages.size(); i++) {
			if (m_CTImages.get(i).getImageID() == index) {
				m_ComboImageList.setSelectedIndex(i);
				onViewImage();
				return;
			}
		}
	}

	public CImage getPreviewImage(int modality) {
		// Returns the first image of the given type that loads; a failed fetch is logged and the
		// next image of that type is tried, and null is returned when none loads.
		for (ImageInfo info : m_CTImages) {
			if (info.getImageType() == modality) {
				try {
					return m_ImagingProxy.getCImage(info, false, true);
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("Img3DModule: getPreviewImage", e);
				}
			}
		}
		return null;
	}

	public String exportSTLfromDBService(CImage image, String target, String filename) {
		try {
			// The full image is fetched again and its array image is written as the file; the
			// result is the absolute path, or null on any failure.
			CImage full = m_ImagingProxy.getCImage(image.getImageInfo(), true, false);
			File out = new File(target, filename);
			Files.write(out.toPath(), full.getArrImage());
			return out.getAbsolutePath();
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: exportSTLfromDBService", e);
			return null;
		}
	}

	/** Stitching is done in the viewer subclass, which holds the image data itself. */
	public CImage stitchForViewer(LinkedList<CImage> images) {
		// Always returns null here, so callers must handle a null result.
		return null;
	}

	public CView3d createRadiologyView(String title) {
		// The current view makes the view and the controller registers it; the registered view is
		// returned, or null when the current view made none.
		CView3d view = m_CurrentUI.createRadiologyView(title);
		return view != null ? m_ImageController.addRadiologyView(view) : null;
	}

	public boolean setRadiologyView(int id) {
		// Searches the cube's saved views by ID and shows the first match in the current view;
		// returns false when none matches.
		for (CView3d view : m_ImageController.getViews(m_VoxelCube, true)) {
			if (view.getViewID() == id) {
				m_CurrentUI.setView(view, true, false);
				return true;
			}
		}
		return false;
	}

	public void storeCurrentCImage() {
		// Asks the controller to store its current view; no image is stored directly here.
		m_ImageController.storeCurrentView();
	}

	public void onDigitalCast() {
		m_VoxelCubeUI.onDigitalCast();
	}
}
