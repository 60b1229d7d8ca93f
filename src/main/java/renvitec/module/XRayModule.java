package renvitec.module;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import garrerex.IntraCamComm;
import garrerex.Unit;
import belsatec.cloud.ICloudServices;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.res.img.ResImg;
import belsatec.ui.CloudSenderDlg;
import belsatec.ui.DDXSenderDlg;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import sytavio.radiology.RadiologyController;

import renvitec.admin.AdminModuleImg;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LaunchTarget;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDicomAe;
import sellemex.types.CImagingPlan;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import branovo.DidapiWrapper;
import pelvanex.TwainWrapper;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward {

	public volatile boolean m_IntraCamActive = false;
		
	boolean m_DIDAPICapturing;
	boolean m_TWAINScanning;

	/**
	 * Lays the two stacked panels out by hand, because the module uses a null layout once createUI
	 * has run. On every resize the overview panel drops back to its minimum height and the upper
	 * panel takes the rest, so a height set by dragging is not kept across resizes.
	 */
	protected class ModuleAdapter extends ComponentAdapter {
		@Override
		public void componentResized(ComponentEvent e) {
			if (m_ImageFrame != null) {
			}

			// determine size of upper and lower panel
			int ho = m_OverviewPanel.getMinimumSize().height;
			Dimension size = getSize();
			Dimension lower = new Dimension(size.width,ho);
			Dimension upper = new Dimension(size.width,size.height-ho);

			// apply new size to both panels
			m_UpperPanel.setBounds(0,0,upper.width,upper.height);
			m_OverviewPanel.setBounds(0, upper.height, lower.width, lower.height);
		}
		
		@Override
		public void componentMoved(ComponentEvent e) {
			System.out.println("XRayModule / Component Moved");
		}		
	}

	private static final int PLAN_ANY = 0;
	private static final int PLAN_WITH_STUDY = 1;
	private static final int PLAN_NO_STUDY = 2;

	protected IImagingProxy m_ImagingProxy;
	private IResourceProxy m_ResourceProxy;
	private IBaseProxy m_BaseProxy;
	private IDicomProxy m_DicomProxy;
	private Device m_ClientWorkstation; // local workstation's settings

	protected IRxApplication m_App;
	private IAdminModule m_AdminModule;
	protected Frame m_MainFrame;

	public static XRayModule m_Instance;

	private Unit m_GarreRexUnit;
	private IntraCamComm m_IntraCamComm;
	private File m_ImportFolder;
	public CLocalSettings m_CLocalSettings;

	private final LinkedList<IImageLoadListener> m_ImgLoadListeners = new LinkedList<IImageLoadListener>();

	protected CPatient m_CPatient;		
	protected ImgLoader m_ImgContext;		

	protected CUser m_CUser;

	public CWorklistEntry m_WorklistEntry;
	private LinkedList<CImagingPlan> m_AcceptedPlans;
	
	// DIDAPI client specific settings
	public static DidapiWrapper m_DidapiWrapper = null;
	
	private static TwainWrapper m_TwainWrapper = null;

	private CDicomAe m_PrinterAE, m_StorageAE; 
	private LaunchTarget m_LaunchTarget;

	private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<>();
	protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<>();
	
	protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();
	protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();
	protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();

	protected HttpClientTools m_httpclient;
	protected CloudSenderDlg m_cloudSenderDlg = null;
	protected DDXSenderDlg m_ddxSenderDlg = null;
	protected String m_strCloudUser;

	protected AbstractButton m_ButtonPrint;
	protected AbstractButton m_ButtonPrintSetup;
	private AbstractButton m_ButtonPrintEditor;
	private AbstractButton m_ButtonDicomPrint;
	private AbstractButton m_ButtonDicomPrintEditor;
	private AbstractButton m_ButtonDicomStorage;
	private AbstractButton m_ButtonExport;
	private AbstractButton m_ButtonLaunchApp;
	private AbstractButton m_ButtonSendiPhone;
	protected AbstractButton m_ButtonShowOverview;

	protected JPanel m_ToolBarPanel;

	private JDialog m_OverviewDialog;
	private ImgOverviewPanel m_OverviewPopup;

	protected JPanel m_UpperPanel;
	protected ImgOverviewPanel2 m_OverviewPanel;
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
	
	protected MainImageFrame m_ImageFrame;

	private RadiologyController m_RadiologyController;

	public IDentalRecordServices m_DentalRecordServices;
	public I3DImagingServices m_3DImagingServices; 

	private ICloudServices m_CloudServices;
	private IDDXServices m_DDXServices;
	private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator();

	public XRayModule() {
		super(BoxLayout.Y_AXIS, null);
		m_Instance = this;
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (!visible) {
			if (m_ImageFrame != null) {
				m_ImageFrame.setDefaultMode();
				m_ImageFrame.deselectOverview();
			}
		}
	}

	public void initModule(IRxApplication app) throws Exception {
		m_App = app;
		m_App.registerService(IImagingServices.class, this);
		m_ImagingProxy = m_App.getImagingProxy();
		m_ResourceProxy = m_App.getResourceProxy();
		m_BaseProxy = m_App.getBaseProxy();
		m_DicomProxy = m_App.getDicomProxy();
		m_ClientWorkstation = m_App.getClientWorkstation();
		m_CLocalSettings = m_App.getLocalSettings();
		m_IntraCamComm = m_App.getIntraCamComm();
		IBaseProxy baseProxy = m_App.getBaseProxy();

		m_MainFrame = m_App.getMainFrame();
		m_AdminModule = new AdminModuleImg(this.m_MainFrame, m_App, baseProxy, m_ImagingProxy);

		// setup DIDAPI engine if capture access is enabled (unless this is the Imaging Viewer client)
		boolean bCaptureEnabled = (CLocalSettings.getIntVal(34) == 1);

		if ( this instanceof XRayViewerModule )		
			bCaptureEnabled = false;
	
		if (bCaptureEnabled) {
			// The wrapper is static and shared by all instances, so it is created only once.
			if (m_DidapiWrapper == null) {
				try {
					m_DidapiWrapper = new DidapiWrapper();
					short[] versnr = new short[] { 0 };
					short ret = m_DidapiWrapper.Initialize(versnr);
					// A return code other than 1 is only printed; the wrapper stays assigned and
					// exitModule will still call Exit on it.
					if (ret != 1) {
						System.out.println("Failed to initialize DIDAPI. Error code: " + ret);
					}
				} catch (UnsatisfiedLinkError e) {
					String msg = "Could not load the wrapper module for DIDAPI";
					RxLogWriter.writeLogMsg(msg, false);
					m_DidapiWrapper = null;  // the wrapper module did not load
					e.printStackTrace(System.out);
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg.E_MSG_LOADING_DIDAPI, ResImg.E_LOADING_DIDAPI,	JOptionPane.ERROR_MESSAGE);
				} catch (Throwable e) {
					System.out.println(e);
				}
			}
		}
	}

	public void loadServices() {
		m_DentalRecordServices = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
		m_3DImagingServices = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
		// Cloud services are loaded unless setting 407 is turned off, since it defaults to 1; DDX
		// services are loaded only when setting 406 is turned on, since it defaults to 0.
		if(CLocalSettings.getIntVal(407, 1) == 1)
			m_CloudServices = (ICloudServices) m_App.getServiceProvider(ICloudServices.class);
		if(CLocalSettings.getIntVal(406, 0) == 1)
			m_DDXServices = (IDDXServices) m_App.getServiceProvider(IDDXServices.class);
	}

	public void exitModule() {
		// close DIDAPI module if opened
		if (m_DidapiWrapper != null)
			m_DidapiWrapper.Exit();
		if (m_ImageFrame != null)
			m_ImageFrame.saveModified();
		if (m_OverviewPanel != null)
			m_OverviewPanel.clearImages();
	}

	public String getName() {
		return "2D Imaging";
	}

	public int[] getVersion() {
		int[] version = new int[] { 0, 0, 0, 1 };
		return version;
	}

	public int getHelpCode() {
		return 400;
	}

	public void setSelected() {
		setInitialFocus();
		if (m_ImgContext != null) {
			boolean deselect = true;
			m_ImgContext.resetThumbnails(deselect);
		}
		getAcceptedImagingPlans();
		m_PrinterAE = null;
		m_LaunchTarget = null;
		selectionChanged();
	}

	public void frameMoved() {
		if (m_ImageFrame != null)
			m_ImageFrame.frameMoved();
	}

	public JComponent getMainPanel() {
		return this;
	}

	// GUI instance of the admin module
	public IAdminModule getAdminModule() {
		return m_AdminModule;
	}

	// return false to prevent closing
	public boolean canClose() {
		// TWAIN scan running?
		if (m_TWAINScanning) {
			System.out.println("XRayModule:canClose:TWAIN scanning active, cannot close");
			return false;
		}
	
		// IntraCam running?
		if (m_IntraCamActive) {
			System.out.println("XRayModule:canClose:IntraCam active, cannot close");
			return false;
		}
					
		// DIDAPI capture running?
		if (m_DIDAPICapturing) {
			System.out.println("XRayModule:canClose:DIDAPI capture active, cannot close");
			return false;
		}
		
		m_PrinterAE = null;
		m_StorageAE = null;
		return true;
	}

	// this module needs a patient
	public boolean needsPatient() {
		return true;
	}

	// the current patient changed
	public void setPatient(CPatient cpatient) {
		m_ImgContext = null;
		System.out.println("XRayModule:setPatient:setting worklist to null");
		m_WorklistEntry = null; 
		m_CPatient = cpatient;
		boolean enabled = m_CPatient != null;			
		m_AcceptedPlans = null;
		// enable/disable buttons
		for (AbstractButton button : m_Buttons) {
			button.setEnabled(enabled);
		}
		// When DIDAPI has not been initialized, the capture buttons stay disabled even with a
		// patient selected. This runs after the general enable loop so that it overrides it.
		if (m_DidapiWrapper == null) {  // disable capture, if no DIDAPI is initialized
			for (AbstractButton button : m_CaptureButtons) {
				button.setEnabled(false);
			}
		}
		clearUI();
		m_ImageFrame.setPatient(cpatient);
		if (cpatient != null) {
			boolean refresh = false;
			startImageLoader(refresh);
		}
	}

	protected void clearUI() {
		if (m_IntraNavigatorState != null) {
			m_IntraNavigatorState.initState();
		}
		// reset image frame back to basic layout
		if (m_ImageFrame != null) {
			m_ImageFrame.resetLayout(2);
		}
		// clear thumbnails
		if (m_OverviewPanel != null)
			m_OverviewPanel.clearImages();
		if (m_OverviewPopup != null)
			m_OverviewPopup.clearImages();
	}

	// sets the current user
	public void setUser(CUser cuser) {
		m_CUser = cuser;
		m_AdminModule.setUser(cuser);
		m_ImageFrame.setUser(cuser);
		m_OverviewPanel.setUser(cuser);
	}

	// the user has selected a worklist entry for opening
	public void setWorklistEntry(CWorklistEntry worklistEntry) {
		// The order matters here: setPatient sets the worklist entry to null, so the entry must be
		// assigned after that call.
		System.out.println("XRayModule:setWorklistEntry:setting worklist to:"+worklistEntry);
		CPatient cpatient = worklistEntry.getCPatient();
		setPatient(cpatient);
		m_WorklistEntry = worklistEntry;
	}

	public JPanel getSideButtonPanel() {
		return m_SideButtonPanel;
	}


	JPanel m_SideButtonPanel;

	/**
	 * Creates the default UI for the module
	 */
	public void createUI() {
		setLayout(null);
		// create upper panel
		final JPanel p1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		final JPanel p2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_SideButtonPanel = new GradientJPanel(new Color(222, 228, 241), false, true);
		m_SideButtonPanel.setLayout(new BoxLayout(m_SideButtonPanel, BoxLayout.Y_AXIS));
		m_SideButtonPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
		m_SideButtonPanel.setAlignmentX(0);
		m_SideButtonPanel.setAlignmentY(0);

		p1.add(p2);
		p1.add(m_SideButtonPanel);

		p1.setOpaque(false);

		createToolBar();

		// create image panel with navigation bar and dicom frame
		m_ImageFrame = new MainImageFrame(m_MainFrame, m_ImagingProxy, m_BaseProxy, this, m_App);

		m_IntraNavigatorState.initState();
		boolean xrayModule = true;
		
		// create lower panel
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) )
			m_OverviewPanel = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, null, true, false); 
		else
		{
			RadiologyModule module = createRadiologyModule();
			JPanel panel = null;
			if (module != null)
				panel = module.getXrayRadiologyPanel();
			m_OverviewPanel = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, panel, true, false);
		}

		// set default colors
		m_OverviewPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ToolBarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_SideButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		p1.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		p2.add(m_ToolBarPanel);
		p2.add(m_ImageFrame.getMainPanel());

		// add panels to image area panel
		add(p1);
		add(m_OverviewPanel);
		
		// set sizes of upper and lower panel
		m_UpperPanel = p1;
		int ho = m_OverviewPanel.getPreferredSize().height;
		int hom = m_OverviewPanel.getMinimumSize().height;
		Dimension size = getSize();
		Dimension lower = new Dimension(size.width,hom);
		// At creation the overview panel starts at its minimum height; the preferred height read
		// above is not used.
		Dimension upper = new Dimension(size.width,size.height-hom);
		p1.setBounds(0,0,upper.width,upper.height);
		m_OverviewPanel.setBounds(0, upper.height, lower.width, lower.height);

		// lets the user drag the upper edge of the overview panel to resize it
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {

			boolean dragon = false;
			Point dragstart = null;
			boolean notsupported = false;
			Rectangle origbounds = null;

			@Override
			public void eventDispatched(AWTEvent e) {
				if (notsupported)
					return;
				try {
					if (!isShowing())
						return;
					if (!m_OverviewPanel.isShowing())
						return;
					if (!(e instanceof MouseEvent))
						return;
					MouseEvent me = (MouseEvent) e;
					// Motion is forwarded to the overview panel in screen coordinates before any
					// resize logic, so the panel gets it even when no resize happens.
					if (me.getID() == MouseEvent.MOUSE_DRAGGED || me.getID() == MouseEvent.MOUSE_MOVED) {
						m_OverviewPanel.trackMouse(me.getLocationOnScreen());
					}
					// Drag, enter and exit events are ignored unless a resize drag is already in
					// progress; plain moves still reach the cursor logic.
					if (me.getID() == MouseEvent.MOUSE_DRAGGED || me.getID() == MouseEvent.MOUSE_EXITED || me.getID() == MouseEvent.MOUSE_ENTERED) {
						if (!dragon)
							return;
					}
					Point overp = m_OverviewPanel.getLocationOnScreen();
					boolean left = SwingUtilities.isLeftMouseButton(me);
					// The split edge only catches the press when the pointer is within 4 pixels
					// above or below the overview panel's top edge; once a left-button drag has
					// started it keeps resizing wherever the pointer goes, until the button is
					// released or the pointer moves outside that band.
					if ( (left && dragon) || (overp.y - 5) < me.getYOnScreen() && (overp.y + 5) > me.getYOnScreen()) {
						setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
						if (left) {
							if (!dragon) {
								dragstart = me.getLocationOnScreen();
								origbounds = m_OverviewPanel.getBounds();
								dragon = true;
							}
							Point dragpos = me.getLocationOnScreen();
							// A positive difference means the pointer moved up, so the overview
							// panel grows upward by the same amount. Dragging 30 pixels up from an
							// original top of 500 and height of 250 gives a top of 470 and a
							// height of 280.
							int ydiff = dragstart.y - dragpos.y;
							Rectangle bounds = new Rectangle(origbounds);
							bounds.y -= ydiff;
							bounds.height += ydiff;
							// The overview panel may not rise above the toolbar height, and its
							// height may not exceed the module height minus the toolbar height.
							if (bounds.y < m_ToolBarPanel.getHeight())
								bounds.y = m_ToolBarPanel.getHeight();
							if (bounds.height > getHeight() - m_ToolBarPanel.getHeight())
								bounds.height = getHeight() - m_ToolBarPanel.getHeight();
							// A minimum height of 245 is applied last, by moving the top edge up,
							// so it overrides the two limits above when the module is too small to
							// satisfy both.
							if (bounds.height < 245) {
								int diff = 245 - bounds.height;
								bounds.height += diff;
								bounds.y -= diff;
							}
							m_OverviewPanel.setBounds(bounds);
							m_UpperPanel.setBounds(0, 0, getWidth(), getHeight() - bounds.height);
							m_UpperPanel.revalidate();
							m_OverviewPanel.revalidate();
							m_OverviewPanel.resize();
							// The final height is stored on the panel after every drag step, so
							// the panel can keep its user-chosen height.
							m_OverviewPanel.m_StoredHeight = bounds.height;
						} else {
							dragon = false;
						}
					} else {
						setCursor(Cursor.getDefaultCursor());
						dragon = false;
					}
				}
				catch (Throwable ex) {
					// stop handling events after the first failure
					notsupported = true;
				}
			}}, AWTEvent.MOUSE_EVENT_MASK + AWTEvent.MOUSE_MOTION_EVENT_MASK + AWTEvent.MOUSE_WHEEL_EVENT_MASK);


		addComponentListener(new ModuleAdapter());
		
		// get potentially connected dental unit and add event listener
		m_GarreRexUnit = m_App.getGarreRexUnit();
		if(m_GarreRexUnit != null)
		{
			RxLogWriter.writeLogMsg("Connected to dental unit " + m_GarreRexUnit.getUnitAddress());
			m_GarreRexUnit.addEventListener(new GarreRexListener());
		}
		// Later dental unit connections register a new listener too. A unit present at startup
		// could therefore end up with two listeners if it is also reported through this callback.
		m_App.addAppListener( new RxAppListenerAdapter() {
			@Override
			public void dentalUnitConnected(Unit unit) {
				if (unit != null) {
					m_GarreRexUnit = unit;
					RxLogWriter.writeLogMsg("XRayModule connected to dental unit " + m_GarreRexUnit.getUnitAddress());				
					m_GarreRexUnit.addEventListener(new GarreRexListener());
				}
			}
		});

		if (m_IntraCamComm != null)
			m_IntraCamComm.addListener(new GarreRexListener());
	}

	public void expandCollapseOverview() {
		int hom = m_OverviewPanel.getMinimumSize().height;
		Rectangle bounds = m_OverviewPanel.getBounds();
		// Toggles between the minimum height, docked at the bottom, and the full height below the
		// toolbar.
		if (bounds.height > hom) {
			bounds.height = hom;
			bounds.y = getHeight() - hom;
		} else {
			bounds.y = m_ToolBarPanel.getHeight();
			bounds.height = getHeight() - m_ToolBarPanel.getHeight();
		}
		m_OverviewPanel.setBounds(bounds);
		m_UpperPanel.setBounds(0,0,getWidth(),getHeight() - bounds.height);
		m_UpperPanel.revalidate();
		m_OverviewPanel.revalidate();
		m_OverviewPanel.resize();
		m_OverviewPanel.m_StoredHeight = bounds.height;
	}

	public void closeOverviewPopup() {
		if (m_OverviewPopup != null) {
			m_OverviewPopup.setVisible(false);
			m_OverviewPopup = null;
		}
		if (m_OverviewDialog != null) {
			m_OverviewDialog.setVisible(false);
			m_OverviewDialog.dispose();
			m_OverviewDialog = null;
		}
	}

	public void setOverviewPopupAlwaysOnTop(boolean set) {
		// The always-on-top change applies only while both the popup panel and its dialog exist.
		if (m_OverviewPopup != null && m_OverviewDialog != null) {
			m_OverviewDialog.setAlwaysOnTop(set);
		}
	}

}
