/*
 * Implements the 2D imaging panel of a larger client. initModule wires up the server proxies,
 * createUI builds the toolbar, image frame and bottom thumbnail overview, and setPatient starts a
 * background load of the patient's images into the shared image context m_ImgContext. Images are
 * then opened, imported, captured, exported, moved, deleted, printed or sent to cloud and DDX
 * targets. Capture runs through a native DIDAPI wrapper with modal capture dialogs, or through
 * external camera, scanner and TWAIN helper processes whose output files are imported with
 * importImage. Busy flags set by these paths stop canClose. initModule must run before createUI,
 * and createUI before setPatient or setUser, because those dereference the proxies, frame and
 * overview panel the earlier calls create.
 */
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
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import javax.swing.AbstractAction;
import belsatec.archive.ArchiveTools;
import belsatec.res.ResBase;
import sytavio.ui.DentalRecord;
import renvitec.capture.DidapiTools;
import renvitec.types.IImgLoaderListener;
import renvitec.ui.ImgPrintEditor;
import ralradex.res.RxText;
import sellemex.tools.ReslicerSliceComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import java.awt.Component;
import belsatec.archive.ArchiveRetriever;
import belsatec.tools.DbTools;
import belsatec.ui.ImageParamDlg;
import renvitec.ui.StudyPreviewDlg;
import renvitec.ui.StudySelectionDlg;
import vallanix.tools.LoginDialog;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;
import sellemex.tools.DicomTools;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;
import pelvanex.TwainSource;
import java.util.AbstractList;
import renvitec.tools.ImgExporter;
import vallanix.patient.PatientSelectionDlg;
import sellemex.typesg.Study;
import java.awt.Graphics;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import belsatec.ui.RomexisToolBar;
import java.awt.Image;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import belsatec.uikit.RxFileFilter;
import renvitec.capture.DidapiCaptureDlg;
import renvitec.capture.DidapiCapturePanDlg;
import ralradex.tools.RxTools;
import ralradex.typesg.LocalSetting;
import sellemex.types.DidapiParams;
import java.io.InputStream;
import java.util.Vector;
import belsatec.cloud.CloudAccountInfo;
import belsatec.ddx.DDXTools;
import belsatec.tools.ExportTools;
import belsatec.tools.STLSplitter;
import belsatec.ui.LayoutChooserDlg;
import renvitec.cam.IRMIEventListener;
import renvitec.capture.DidapiCaptureIntraDlg;
import renvitec.capture.DidapiPspExposureDlg;
import renvitec.tools.ImagePaintTools;
import vallanix.cloud.CloudLoginDlg;
import vallanix.res.ResResource;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CImplant;
import sellemex.types.ImageLayout;
import solmetra.types.CPerson;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import javax.imageio.ImageIO;
import belsatec.cloud.CloudTools;
import belsatec.cloud.TaskProg;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import vallanix.cloud.CloudConnector;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.FileTools;
import ralradex.tools.StrTools;
import sellemex.tools.ImageTools;
import zendania.rmissl.RMISSLClientSocketFactory;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.ProgressMonitor;
import java.util.IllegalFormatException;
import solmetra.typesg.Person;
import renvitec.ui.PartitionDialog;
import renvitec.ui.TwainSettingsDlg;
import ralradex.tools.RxDateTime;
import renvitec.ui.DicomDirDlg;
import renvitec.ui.ImgPrintSetupDlg;
import renvitec.ui.PlanChooserDlg;
import renvitec.ui.SendToiPhoneDlg;
import sellemex.types.CStudyImage;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;

/**
 * Serves as the host's imaging module, as the IImagingServices provider that initModule registers,
 * as the listener for overview thumbnail events and as the cloud steward for cloud export dialogs.
 * The panel uses a null layout, so the upper panel and the overview panel are placed by explicit
 * setBounds calls in several methods.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward {

	/**
	 * Written by the camera worker thread and read on the event thread by canClose, onCaptureCam
	 * and the dental unit listener. It is volatile so those readers see the worker's latest write.
	 */
	public volatile boolean m_IntraCamActive = false;
		
	/**
	 * Raised only while captureImage or captureIntra is inside the capture dialog's setVisible
	 * call, and lowered right after it returns. canClose refuses to close while it is set.
	 */
	boolean m_DIDAPICapturing;
	/**
	 * Set by onTwainAcquire before the scanner threads start and cleared at its end, or by the
	 * scanner thread's finally block when it disposes the scanning dialog. canClose refuses to
	 * close while it is set.
	 */
	boolean m_TWAINScanning;

	/**
	 * Keeps the two absolutely placed children laid out when the module is resized, because
	 * createUI replaces the layout manager with null.
	 */
	protected class ModuleAdapter extends ComponentAdapter {
		@Override
		public void componentResized(ComponentEvent e) {
			if (m_ImageFrame != null) {
			}

			// determine size of upper and lower panel
			int ho = m_OverviewPanel.getMinimumSize().height;
			// On every resize the overview drops back to its minimum height and the upper panel
			// takes the rest. For example, with a module height of 800 and an overview minimum of
			// 200, the upper panel gets 0..600 and the overview starts at y 600 with height 200. A
			// height dragged by the user is not reapplied here.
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

	/**
	 * Values of the studyUsage argument of getPlanForImageType: 1 keeps only plans that have a
	 * template ID, 2 keeps only plans without one, and 0 applies no filter. The callers pass the
	 * plain numbers.
	 */
	private static final int PLAN_ANY = 0;
	private static final int PLAN_WITH_STUDY = 1;
	private static final int PLAN_NO_STUDY = 2;

	/**
	 * The server proxies are copied from the host application in initModule. Every database and
	 * image call in this class goes through one of these four.
	 */
	protected IImagingProxy m_ImagingProxy;
	private IResourceProxy m_ResourceProxy;
	private IBaseProxy m_BaseProxy;
	private IDicomProxy m_DicomProxy;
	/**
	 * Its device ID is passed to image inserts, settings updates and capture dialogs. importImage
	 * substitutes 0 when it is null, but the capture, MPPS and DICOM paths call getDeviceID on it
	 * directly.
	 */
	private Device m_ClientWorkstation; // local workstation's settings

	/**
	 * Set in initModule. It supplies the proxies, services, main frame, licensing checks and
	 * module switching.
	 */
	protected IRxApplication m_App;
	private IAdminModule m_AdminModule;
	protected Frame m_MainFrame;

	/**
	 * Points at the most recently constructed instance, because the constructor assigns it.
	 */
	public static XRayModule m_Instance;

	/**
	 * The connected dental unit. createUI sets it, and later the dentalUnitConnected callback.
	 * GarreRexListener clears it when it receives a connection-lost event.
	 */
	private Unit m_GarreRexUnit;
	private IntraCamComm m_IntraCamComm;
	/**
	 * The folder of the first file that imported successfully in the last onImportImage run. The
	 * next import file chooser opens there.
	 */
	private File m_ImportFolder;
	public CLocalSettings m_CLocalSettings;

	/**
	 * Listeners told when the image context is (re)loaded or changed. The notify methods iterate a
	 * copy, so a listener may remove itself from inside imagesLoaded.
	 */
	private final LinkedList<IImageLoadListener> m_ImgLoadListeners = new LinkedList<IImageLoadListener>();

	/**
	 * Changed only by setPatient. A null value means no patient is selected, and most image
	 * operations then do nothing or return early.
	 */
	protected CPatient m_CPatient;		
	/**
	 * The images and studies of the current patient. A loader thread replaces it once its load
	 * finishes for the same patient. Some methods put a fresh, unloaded ImgLoader here when they
	 * need a context before loading has finished.
	 */
	protected ImgLoader m_ImgContext;		

	protected CUser m_CUser;

	/**
	 * setPatient clears it, so setWorklistEntry assigns it after calling setPatient. importImage
	 * and onCaptureCamThread send MPPS messages only while it is non-null.
	 */
	public CWorklistEntry m_WorklistEntry;
	/**
	 * The accepted imaging plans of the current patient for the current user. setPatient resets it
	 * to null and setSelected reloads it. getPlanForImageType finds no plan while it is null.
	 */
	private LinkedList<CImagingPlan> m_AcceptedPlans;
	
	// DIDAPI client specific settings
	public static DidapiWrapper m_DidapiWrapper = null;
	
	/**
	 * Created on first use by initTwainLib and then shared by all instances, because the field is
	 * static.
	 */
	private static TwainWrapper m_TwainWrapper = null;

	/**
	 * The printer AE is cached by getPrinterAE, while the storage AE is fetched again on every
	 * getStorageAE call. setSelected clears the printer AE, and canClose clears both.
	 */
	private CDicomAe m_PrinterAE, m_StorageAE; 
	/**
	 * Looked up lazily by onLaunchApp and cached until setSelected clears it.
	 */
	private LaunchTarget m_LaunchTarget;

	/**
	 * The DIDAPI capture buttons. setPatient forces them off whenever the DIDAPI wrapper is null,
	 * even after enabling every button in m_Buttons.
	 */
	private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<>();
	/**
	 * Every toolbar button placed here is enabled together by setPatient when a patient is set,
	 * and disabled when none is. createButton makes each button disabled at first.
	 */
	protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<>();
	
	/**
	 * These three lists, together with the capture list, become the separate toolbar groups that
	 * createToolBar lays out from left to right.
	 */
	protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();
	protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();
	protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();

	protected HttpClientTools m_httpclient;
	/**
	 * Created on the event thread inside onCloudExport and polled from a worker thread until it
	 * appears. onCloudExport resets it to null first, so the worker's wait loop starts fresh on
	 * each export.
	 */
	protected CloudSenderDlg m_cloudSenderDlg = null;
	/**
	 * Created on the first DDX export and reused afterwards. The background file writer fills its
	 * image data in later.
	 */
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
	/**
	 * A toggle button. Its selected state decides in onShowOverview whether the bottom overview
	 * panel is shown.
	 */
	protected AbstractButton m_ButtonShowOverview;

	protected JPanel m_ToolBarPanel;

	/**
	 * The optional floating overview window and the panel inside it. m_OverviewPopup is null
	 * whenever no popup is active, and many methods test it before hiding the dialog or refreshing
	 * the popup.
	 */
	private JDialog m_OverviewDialog;
	private ImgOverviewPanel m_OverviewPopup;

	protected JPanel m_UpperPanel;
	/**
	 * The docked thumbnail panel at the bottom of the module, created in createUI.
	 */
	protected ImgOverviewPanel2 m_OverviewPanel;
	/**
	 * Shared by the docked overview, the popup overview and the print editor, so all of them
	 * follow the same intraoral navigator selection.
	 */
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
	
	protected MainImageFrame m_ImageFrame;

	/**
	 * Set only when createRadiologyModule finds the radiology feature licensed. setOverviewImages
	 * refreshes its thumbnails when it is present.
	 */
	private RadiologyController m_RadiologyController;

	public IDentalRecordServices m_DentalRecordServices;
	/**
	 * Looked up in loadServices. The dental record service stays null when no provider is
	 * registered, and callers check it before use.
	 */
	public I3DImagingServices m_3DImagingServices; 

	/**
	 * Fetched in loadServices only when local settings 407 and 406 allow it. These are the same
	 * settings that decide in createButtons whether the cloud and DDX buttons exist.
	 */
	private ICloudServices m_CloudServices;
	private IDDXServices m_DDXServices;
	/**
	 * Orders a captured SmartPan stack before captureImage opens it as one stack in the frame.
	 */
	private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator();

	/**
	 * The Y_AXIS layout passed to the superclass is replaced by a null layout in createUI.
	 * Recording the instance in m_Instance makes the newest module reachable statically.
	 */
	public XRayModule() {
		super(BoxLayout.Y_AXIS, null);
		m_Instance = this;
	}

	/**
	 * When the module is hidden, the image frame returns to its default mode and drops its
	 * overview selection, so no tool mode carries over to the next time the module is shown.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (!visible) {
			if (m_ImageFrame != null) {
				m_ImageFrame.setDefaultMode();
				m_ImageFrame.deselectOverview();
			}
		}
	}

	/**
	 * Called once by the host before createUI. It registers this object as the imaging service and
	 * caches proxies, settings and the main frame. The DIDAPI wrapper is static, so only an
	 * instance that finds it null initializes it. A failed native load leaves it null, which
	 * removes the capture toolbar group and keeps capture buttons disabled.
	 */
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
		// The admin module object is created here and handed out by getAdminModule. setUser passes
		// the user on to it.
		m_AdminModule = new AdminModuleImg(this.m_MainFrame, m_App, baseProxy, m_ImagingProxy);

		// setup DIDAPI engine if capture access is enabled (unless this is the Imaging Viewer client)
		boolean bCaptureEnabled = (CLocalSettings.getIntVal(34) == 1);

		// The viewer subclass never captures, whatever the local setting says.
		if ( this instanceof XRayViewerModule )		
			bCaptureEnabled = false;
	
		if (bCaptureEnabled) {
			if (m_DidapiWrapper == null) {
				try {
					m_DidapiWrapper = new DidapiWrapper();
					short[] versnr = new short[] { 0 };
					// The wrapper writes its version into versnr. A return code other than 1 is
					// only printed, and the wrapper stays assigned.
					short ret = m_DidapiWrapper.Initialize(versnr);
					if (ret != 1) {
						System.out.println("Failed to initialize DIDAPI. Error code: " + ret);
					}
				} catch (UnsatisfiedLinkError e) {
					// The native wrapper library could not be loaded. Clearing the field makes
					// isDidapiAvailable return false and hides the capture buttons, and the user
					// sees an error dialog.
					String msg = "Could not load the wrapper module for DIDAPI";
					RxLogWriter.writeLogMsg(msg, false);
					m_DidapiWrapper = null;  // the wrapper module did not load
					e.printStackTrace(System.out);
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg.E_MSG_LOADING_DIDAPI, ResImg.E_LOADING_DIDAPI,	JOptionPane.ERROR_MESSAGE);
				} catch (Throwable e) {
					// Any other failure during native initialization is printed and the wrapper
					// keeps whatever value it had reached.
					System.out.println(e);
				}
			}
		}
	}

	/**
	 * Called after initModule to resolve optional services. The cloud service is fetched unless
	 * local setting 407 is 0 (default 1). The DDX service is fetched only when setting 406 is 1
	 * (default 0).
	 */
	public void loadServices() {
		m_DentalRecordServices = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
		m_3DImagingServices = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
		if(CLocalSettings.getIntVal(407, 1) == 1)
			m_CloudServices = (ICloudServices) m_App.getServiceProvider(ICloudServices.class);
		if(CLocalSettings.getIntVal(406, 0) == 1)
			m_DDXServices = (IDDXServices) m_App.getServiceProvider(IDDXServices.class);
	}

	/**
	 * The native DIDAPI session is closed first, then unsaved frame edits are saved and thumbnails
	 * are released. Because the wrapper is static, exiting affects every instance that shares it.
	 */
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

	/**
	 * Runs when the host selects this module. It clears thumbnail selection, reloads the accepted
	 * plans for the current patient and user, and drops the cached printer AE and launch target so
	 * they are looked up again.
	 */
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

	/**
	 * Forwards main-window moves so the image frame can reposition anything it owns.
	 */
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
			// The three busy flags are checked in order. The first one set keeps the module open
			// and is logged.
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
		
		// The cached DICOM AEs are dropped only when closing is allowed, so the next print or
		// storage action asks for them again.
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
		// The old image context is dropped at once, so nothing reads the previous patient's images
		// while the new load runs. The worklist entry is also cleared here, which is why
		// setWorklistEntry assigns it only after this call returns.
		m_ImgContext = null;
		System.out.println("XRayModule:setPatient:setting worklist to null");
		m_WorklistEntry = null; 
		m_CPatient = cpatient;
		boolean enabled = m_CPatient != null;			
		// Accepted plans belong to the previous patient. They are cleared here and reloaded by
		// setSelected.
		m_AcceptedPlans = null;
		// enable/disable buttons
		for (AbstractButton button : m_Buttons) {
			button.setEnabled(enabled);
		}
		// Without a loaded DIDAPI wrapper, the capture buttons are switched off again after the
		// loop above enabled them.
		if (m_DidapiWrapper == null) {  // disable capture, if no DIDAPI is initialized
			for (AbstractButton button : m_CaptureButtons) {
				button.setEnabled(false);
			}
		}
		// clearUI resets the navigator, frame layout and thumbnails before the frame learns the
		// new patient. The image load then starts asynchronously with refresh false.
		clearUI();
		m_ImageFrame.setPatient(cpatient);
		if (cpatient != null) {
			boolean refresh = false;
			startImageLoader(refresh);
		}
	}

	/**
	 * Brings the view back to an empty state without touching m_ImgContext. The frame is reset to
	 * layout 2, the same layout that refreshImageList and setOverviewImages use.
	 */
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
		// Requires createUI to have run, because the frame and the overview panel are dereferenced
		// directly.
		m_CUser = cuser;
		m_AdminModule.setUser(cuser);
		m_ImageFrame.setUser(cuser);
		m_OverviewPanel.setUser(cuser);
	}

	// the user has selected a worklist entry for opening
	public void setWorklistEntry(CWorklistEntry worklistEntry) {
		// setPatient clears m_WorklistEntry, so the entry is assigned only after setPatient
		// returns, otherwise it would be wiped immediately.
		System.out.println("XRayModule:setWorklistEntry:setting worklist to:"+worklistEntry);
		CPatient cpatient = worklistEntry.getCPatient();
		setPatient(cpatient);
		m_WorklistEntry = worklistEntry;
	}

	public JPanel getSideButtonPanel() {
		return m_SideButtonPanel;
	}


	/**
	 * Created empty in createUI and placed to the right of the upper panel. Callers reach it
	 * through getSideButtonPanel to add their own controls.
	 */
	JPanel m_SideButtonPanel;

	/**
	 * Creates the default UI for the module
	 */
	public void createUI() {
		// Builds the whole module view. It must run after initModule, because it uses the main
		// frame and proxies. With a null layout, the upper panel and overview are placed here and
		// later by ModuleAdapter, the drag listener, expandCollapseOverview and onShowOverview.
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

		// Creating the toolbar builds all buttons first. The button set depends on whether the
		// DIDAPI wrapper was loaded in initModule.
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
			// Outside the viewer build, a licensed radiology module contributes a panel that the
			// overview embeds. The call also sets m_RadiologyController.
			RadiologyModule module = createRadiologyModule();
			JPanel panel = null;
			if (module != null)
				panel = module.getXrayRadiologyPanel();
			// The same overview class is used in both branches. Only the embedded radiology panel
			// differs, and it is null when the feature is not licensed.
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
		// If the module has no size yet, these bounds are only provisional. The resize handler
		// lays the panels out again once the module is shown.
		int ho = m_OverviewPanel.getPreferredSize().height;
		int hom = m_OverviewPanel.getMinimumSize().height;
		Dimension size = getSize();
		Dimension lower = new Dimension(size.width,hom);
		Dimension upper = new Dimension(size.width,size.height-hom);
		p1.setBounds(0,0,upper.width,upper.height);
		m_OverviewPanel.setBounds(0, upper.height, lower.width, lower.height);

		// lets the user drag the upper edge of the overview panel to resize it
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {

			// State of the drag-to-resize listener. dragon is true while a left-button resize is
			// in progress, dragstart and origbounds hold the screen point and overview bounds at
			// its start, and notsupported stops all handling after the first exception.
			boolean dragon = false;
			Point dragstart = null;
			boolean notsupported = false;
			Rectangle origbounds = null;

			@Override
			public void eventDispatched(AWTEvent e) {
				// The toolkit listener receives every mouse event of the application, so events
				// are dropped unless both this module and the overview are on screen.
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
					// Every move or drag is passed to the overview so it can track the pointer,
					// even when no resize is happening.
					if (me.getID() == MouseEvent.MOUSE_DRAGGED || me.getID() == MouseEvent.MOUSE_MOVED) {
						m_OverviewPanel.trackMouse(me.getLocationOnScreen());
					}
					// Drag, enter and exit events only matter while a resize is already running,
					// so a drag that starts away from the edge never resizes.
					if (me.getID() == MouseEvent.MOUSE_DRAGGED || me.getID() == MouseEvent.MOUSE_EXITED || me.getID() == MouseEvent.MOUSE_ENTERED) {
						if (!dragon)
							return;
					}
					Point overp = m_OverviewPanel.getLocationOnScreen();
					boolean left = SwingUtilities.isLeftMouseButton(me);
					// The grab zone is within 5 pixels above or below the overview's top edge on
					// screen, and any left-button event while dragging counts too. For example,
					// with the edge at screen y 600, a pointer at y 597 is inside (595 < 597 <
					// 605), but y 606 is not.
					if ( (left && dragon) || (overp.y - 5) < me.getYOnScreen() && (overp.y + 5) > me.getYOnScreen()) {
						setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
						if (left) {
							// The first left-button event in the zone records the drag start and
							// the overview bounds, and marks the drag as active.
							if (!dragon) {
								dragstart = me.getLocationOnScreen();
								origbounds = m_OverviewPanel.getBounds();
								dragon = true;
							}
							Point dragpos = me.getLocationOnScreen();
							// ydiff is positive when the pointer moved up, and the overview then
							// grows upward by that much. For example, a start at y 600 and a
							// pointer at y 550 give ydiff 50, so the top moves up 50 and the
							// height grows 50.
							int ydiff = dragstart.y - dragpos.y;
							Rectangle bounds = new Rectangle(origbounds);
							bounds.y -= ydiff;
							bounds.height += ydiff;
							// The new bounds are clamped: the top cannot rise above the toolbar,
							// the height cannot exceed the module height minus the toolbar, and
							// the height is at least 245. For example, a height of 200 gets diff
							// 45, becoming 245 with the top moved 45 higher.
							if (bounds.y < m_ToolBarPanel.getHeight())
								bounds.y = m_ToolBarPanel.getHeight();
							if (bounds.height > getHeight() - m_ToolBarPanel.getHeight())
								bounds.height = getHeight() - m_ToolBarPanel.getHeight();
							if (bounds.height < 245) {
								int diff = 245 - bounds.height;
								bounds.height += diff;
								bounds.y -= diff;
							}
							m_OverviewPanel.setBounds(bounds);
							// The upper panel takes whatever height the overview leaves, so the
							// two panels always fill the module together.
							m_UpperPanel.setBounds(0, 0, getWidth(), getHeight() - bounds.height);
							m_UpperPanel.revalidate();
							m_OverviewPanel.revalidate();
							m_OverviewPanel.resize();
							// The dragged height is remembered so onShowOverview can restore it
							// when the overview is hidden and shown again.
							m_OverviewPanel.m_StoredHeight = bounds.height;
						} else {
							// Any non-left-button event inside the zone ends a drag in progress.
							dragon = false;
						}
					} else {
						// Outside the zone and not dragging, the cursor goes back to the default
						// and any stale drag state is cleared.
						setCursor(Cursor.getDefaultCursor());
						dragon = false;
					}
				}
				catch (Throwable ex) {
					// stop handling events after the first failure
					notsupported = true;
				}
			}}, AWTEvent.MOUSE_EVENT_MASK + AWTEvent.MOUSE_MOTION_EVENT_MASK + AWTEvent.MOUSE_WHEEL_EVENT_MASK);


		// Keeps both panels sized to the module on every resize.
		addComponentListener(new ModuleAdapter());
		
		// get potentially connected dental unit and add event listener
		m_GarreRexUnit = m_App.getGarreRexUnit();
		// An already connected dental unit gets a GarreRexListener at once. Units connected later
		// get one through the app listener below. Each connection adds a new listener object.
		if(m_GarreRexUnit != null)
		{
			RxLogWriter.writeLogMsg("Connected to dental unit " + m_GarreRexUnit.getUnitAddress());
			m_GarreRexUnit.addEventListener(new GarreRexListener());
		}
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

		// Camera communication events go through the same listener type, so they are also
		// forwarded over RMI while the camera process runs.
		if (m_IntraCamComm != null)
			m_IntraCamComm.addListener(new GarreRexListener());
	}

	/**
	 * Toggles the overview between its minimum height at the bottom and the full height below the
	 * toolbar. For example, with a module height of 800, a toolbar of 40 and a minimum of 200: a
	 * current height of 300 collapses to y 600 with height 200, and a height of 200 expands to y
	 * 40 with height 760.
	 */
	public void expandCollapseOverview() {
		int hom = m_OverviewPanel.getMinimumSize().height;
		Rectangle bounds = m_OverviewPanel.getBounds();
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
		// The stored height is updated here as well, so hiding and reshowing the overview keeps
		// the expanded or collapsed state.
		m_OverviewPanel.m_StoredHeight = bounds.height;
	}

	/**
	 * The popup panel and its dialog are cleared separately, so the method is harmless when only
	 * one of them, or neither, exists.
	 */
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

	/**
	 * The topmost flag changes only when a popup is active, because the dialog reference can
	 * outlive the panel after a window close.
	 */
	public void setOverviewPopupAlwaysOnTop(boolean set) {
		if (m_OverviewPopup != null && m_OverviewDialog != null) {
			m_OverviewDialog.setAlwaysOnTop(set);
		}
	}






	/**
	 * Show a separate popup Panel 
	 */
	public void overviewPopup()
	{
		// The popup spans the main frame's width along the bottom, with the panel's minimum
		// height. Its y is set to the frame height minus that height. For example, a frame at the
		// top of the screen, 1000 high, with a 250 minimum gives a dialog at y 750 and height 250.
		// An existing popup is only re-placed and shown again.
		Rectangle mainr = m_MainFrame.getBounds();
		
		if(m_OverviewPopup != null)
		{				
			int h = m_OverviewPopup.getMinimumSize().height;
			int o = mainr.height - h; 
			mainr.height = h;
			mainr.y = o; 
			m_OverviewDialog.setBounds(mainr);
			m_OverviewDialog.setVisible(true); 
			return;
		}
		

		// A non-modal dialog owned by the main frame, so the user can keep working in the module
		// while the popup is open.
		m_OverviewDialog = new JDialog(this.m_MainFrame, "Planmeca Romexis",  false);
		JDialog.setDefaultLookAndFeelDecorated(false);	
		
		Container c = m_OverviewDialog.getContentPane();	
		c.setLayout(new BoxLayout(c, javax.swing.BoxLayout.X_AXIS));
		c.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	
		// The popup shares the module's navigator state with the docked overview, so selections
		// agree across both panels.
		m_OverviewPopup = new ImgOverviewPanel(m_App, m_IntraNavigatorState, this, true, false);
		
		m_OverviewDialog.add(m_OverviewPopup);
		
		int h = m_OverviewPopup.getMinimumSize().height;
		int o = mainr.height - h; 
		mainr.height = h;
		mainr.y = o; 
		

		AbstractAction closePopup = new AbstractAction("Close")
	{
		public void actionPerformed(ActionEvent e)
		{
			m_OverviewDialog.setVisible(false);
			m_OverviewPopup =  null; 
		}
	};
	
	
	// Only windowClosed does anything. It drops m_OverviewPopup, so the next overviewPopup call
	// builds a new panel and dialog instead of reusing the old ones.
	m_OverviewDialog.addWindowListener(new WindowListener()
	{
		/**
		 * event, for windows deactivated (lost focus).
		 */
		public void windowDeactivated(WindowEvent e) {}

		/**
		 * event, for windows activated (received focus).
		 */
		public void windowActivated(WindowEvent e) {}

		/**
		 * event, for windows deiconified (un-minimized).
		 */
		public void windowDeiconified(WindowEvent e) {} 

		/**
		 * event, for windows iconified (minimized).
		 */
		public void windowIconified(WindowEvent e) {}

		/**
		 * event, for windows closing.
		 */
		public void windowClosing(WindowEvent e) {}

		/**
		 * event, for windows opened.
		 */
		public void windowOpened(WindowEvent e) {}

		/**
		 * event, for windows closed.
		 */
		public void windowClosed(WindowEvent e) 
		{
			m_OverviewPopup =  null; 
		} 
	});

	// pack creates the native peer and sizes the content, and the explicit bounds that follow
	// override the packed size.
	m_OverviewDialog.pack();
	m_OverviewDialog.setBounds(mainr);

	
	//  if images are already there 
	if(m_ImgContext != null && m_ImgContext.imagesLoaded())
		m_OverviewPopup.setImages(m_ImgContext, true);
	
	// Kept on top so the popup stays visible over the main window. setOverviewPopupAlwaysOnTop can
	// switch this later.
	m_OverviewDialog.setAlwaysOnTop(true); 
	m_OverviewDialog.setVisible(true);	
	}
 
    /**
	 * Notifies the registered image load listeners with the current image context.
	 */
	private void notifyImageLoadListeners()
	{
		// Uses whatever m_ImgContext holds at this moment. After a delete or import that is the
		// updated context.
		notifyImageLoadListeners(m_ImgContext); 
	}
	
	private void notifyImageLoadListeners(ImgContext context)
	{
		// Listeners are called on a copy, because LTARetrieveListener and the one-shot listener in
		// setSelectedWithImages remove themselves inside imagesLoaded, which would otherwise break
		// the iteration.
		LinkedList<IImageLoadListener> notifyList =
			new LinkedList<IImageLoadListener>(m_ImgLoadListeners);
		
		for(IImageLoadListener listener: notifyList)
		{
			listener.imagesLoaded(context); 
		}
	}
	
	/**
     * Checks if Didapi is available.
     */
    public boolean isDidapiAvailable()
    {
    	// All three conditions must hold: local setting 34 equals 1, this is not the viewer
    	// subclass, and the native wrapper loaded. Callers check this before using the wrapper
    	// directly.
    	boolean captureEnabled =  CLocalSettings.getIntVal(34) == 1;

    	if(this instanceof XRayViewerModule) {
    		captureEnabled = false;
    	}
    	
    	if(m_DidapiWrapper == null) {
    		captureEnabled = false; 
    	}
    	
        return captureEnabled;
    }	
    
    /**
     * A return value of 1 means success, as the check shows. Any other code is logged and returned
     * unchanged. The wrapper must be loaded, so callers should check isDidapiAvailable first.
     */
    public int applyImageReprocessing(String rawfilename, String processedfilename, short format)
    {
    	int ret = m_DidapiWrapper.ReprocessImage(rawfilename, processedfilename, format); 
    	if (ret != 1)  {
    		RxLogWriter.writeLogMsg("Image reprocessing for file "+rawfilename + " failed with errorcode: " + ret);
    	}
    
    	return ret;
    }
    
    public LinkedList<ImageParam> getParamsFromDidapi()
    {
    	return DidapiTools.getParamsFromDidapi(m_DidapiWrapper); 
    }
    
    // *** ImagingServices implementation ***
	/**
	 * Register listener to be notified of image loads.
	 * @param listener listener to be added
	 */
	public void registerImageLoadListener(IImageLoadListener listener)
	{
		// Listeners are kept in insertion order and duplicates are allowed. A listener added twice
		// is called twice, and one removeImageLoadListener call removes only its first occurrence.
		m_ImgLoadListeners.add(listener);
	} 
	
	/**
	 * Remove listener from image load listeners.
	 * @param listener listener to be removed from list
	 */
	public void removeImageLoadListener(IImageLoadListener listener)
	{
		m_ImgLoadListeners.remove(listener);
	}
	
	/**
     * Refresh images from server.
     */    
    public void refreshImageListAndChangeModule()
    {    	
    	// The load runs asynchronously, so the module switch happens before the new images arrive.
    	// The overview fills in when the loader thread finishes.
    	refreshImageList(false); 
    	
    	boolean force = true;
		m_App.selectModule(this, force); 
    }    
     
    /**
     * Refresh image list. 
     * 
     * @param flushOldImageList: to void caching of images and use db directly
     */
    public void refreshImageList(boolean flushOldImageList)
    {
    	// The frame is reset at once. Flushing clears the patient's cached image list so the
    	// loader reads from the database instead of the cached list. The load itself runs on a
    	// background thread with refresh true.
    	boolean refresh = true;                                  
    	m_ImageFrame.resetLayout(2);
    	
    	if(flushOldImageList && m_CPatient != null) {
    		m_CPatient.setImageList(null); 
    	}
    	startImageLoader(refresh);

    }
    
    /**
     * Refresh images in current Thread
     * 
     * @param resetImageFrame: false when the frame should stay as is 
     */
    public void refreshImageListInCurrentThread(final boolean resetImageFrame, final boolean hideToolbar)
    { 
    	// Unlike refreshImageList, this always clears the patient's cached list and loads on the
    	// calling thread, so it blocks until all images are read. With no patient it returns
    	// immediately, leaving the toolbar as set above.
    	boolean refresh = true; 
     	if(hideToolbar)
     	{
     		m_ToolBarPanel.setVisible(false);
     	}
     	
        boolean bRefresh = true;
    
        
        if(m_CPatient == null) {
        	return;
        }
        
        m_CPatient.setImageList(null);
        ImageLoaderSimpleClass loader =
        		new ImageLoaderSimpleClass(m_CPatient, true, resetImageFrame);
        loader.refreshImages();
    }    
 
    /**
	 * Loads the images of a patient from the database in the current thread
	 * and sets them to the module.
	 */
	private class ImageLoaderSimpleClass implements IImgLoaderListener 
	{
		/**
		 * Runs the same load as ImageLoaderThread, but synchronously and without a progress
		 * monitor.
		 */
		private ImgLoader m_ImgLoader;	
		private boolean m_Refresh;
		private boolean m_ResetImageFrame; 
		
		public ImageLoaderSimpleClass(CPatient cpatient, boolean refresh, boolean resetImageFrame)
		{
			m_ImgLoader = new ImgLoader(cpatient);
			// initLoading must run before loadImages. ImageLoaderThread follows the same order.
			m_ImgLoader.initLoading(); 
			m_Refresh = refresh;
			m_ResetImageFrame = resetImageFrame; 
		}
		
		/**
		 * The progress callbacks are empty because this synchronous path shows no progress UI.
		 */
		public void setNumImages(int nImg) {}
		
		public void setNumImagesLoaded(int nLoaded) {} 
		
		public void refreshImages()
		{
			// The patient ID is captured before loading, so the result is discarded if setPatient
			// switched patients during the load.
			int nPatientID = m_ImgLoader.getPatientID();
			        
		      try
		      {
		        m_ImgLoader.loadImages(m_ImagingProxy, this, m_Refresh);
		      }
		      catch(Throwable ex)
		      {
		    	// On failure, the partly loaded loader still becomes the context when the patient
		    	// has not changed. The toolbar is shown again and the error is reported.
		    	if (m_CPatient != null && nPatientID == m_CPatient.getPersonID()) { 
		          	m_ImgContext = m_ImgLoader;  // regardless of error
		        } 
		    	Frame frame = m_MainFrame;
			    ex.printStackTrace(System.out);
			    m_ToolBarPanel.setVisible(true);
			    JOptionPane.showMessageDialog(frame,
			                                ResImg.E_GET_IMAGE_FROM_SERVER+"\n"+ex.getMessage(),
							RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			    return;                                
		      }
		   
		      // On success for the same patient, evaluation texts are set before the overview is
		      // refreshed, so the thumbnails can show them. Listeners are told last.
		      if(m_CPatient != null && nPatientID == m_CPatient.getPersonID())
		      {
		        m_ImgContext = m_ImgLoader; 
		        setImageEvaluations();	        
		        setOverviewImages(m_ResetImageFrame);
		        m_ToolBarPanel.setVisible(true);
		        notifyImageLoadListeners(m_ImgLoader);
		      }
		      else
		      {
		    	  // For a patient that changed during the load, only the toolbar is restored and
		    	  // the loaded images are dropped.
		    	  m_ToolBarPanel.setVisible(true);
		      }
		}
		 
	}
	
    /**
     * Get full sized image  
     */
    public boolean getFullSizedImage(CDecodedImage cdimage)
    {
    	// Replaces a thumbnail with full pixel data from the server. Images that are already full
    	// sized or archived return true without work. Each failure (fetch, decode, regenerate) is
    	// logged and shown, and the method returns false, so callers such as addImageToFrame skip
    	// opening the image.
    	CImage cimage = cdimage.getCImage();
    	
    	if(!cimage.isThumbnail() || cimage.isArchived())
    		return true;
    	
    	// save thumbnail image for fallback
        cdimage.setImageThumbnail(cdimage.getDisplayImage(true));

        { // case full sized image
        
	        // These flags ask the server for the full pixel data without a thumbnail.
	        boolean getPixels = true;
	        boolean getThumbnail = false; 
	        
	        CImage fullSizedImage = null; 
	      try
	      {
	    	  // getpixels = true, getthumbnail = false
	        fullSizedImage = m_ImagingProxy.getCImage(cimage.getImageInfo(),getPixels,getThumbnail); 
	      }  
	      catch(Throwable e)
	      {
	        String msg = ResImg.E_GET_IMAGE_FROM_SERVER+" image id: "+
					cimage.getImageID()+"\n\n"+e;
	        RxLogWriter.writeLogMsg(msg, true); // log to file
	        JOptionPane.showMessageDialog(m_MainFrame,msg,RxText.T_ERR_DB,
				      JOptionPane.ERROR_MESSAGE);
	        return false; 
	      }
	      
	      // Decoding happens on a separate wrapper, so a decode failure leaves cdimage as it was.
	      CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage); 
	    
	    try
	    {
	    	boolean resetImageArr = true; 
	    	cdimageFS.decode(resetImageArr);
	    }
	    catch(Throwable e)
	    {
	      String msg = ResImg.E_DECODE_IMAGE+" image id: "+cimage.getImageID()+"\n\n"+e;
	      RxLogWriter.writeLogMsg(msg, true); // log to file 
	      JOptionPane.showMessageDialog(m_MainFrame,msg,RxText.T_ERR_DB,
					    JOptionPane.ERROR_MESSAGE);
	      return false; 
	    }

	    // The full-size content is copied into the same CImage that other holders reference, and
	    // the thumbnail flag is cleared, so a later call returns at the early check.
	    cimage.updateContents(fullSizedImage); // copy the full sized contents into cimage

	    BufferedImage image = cdimageFS.getOrigImage();
	    
	    cdimage.setImage(image);
	    cimage.setIsThumbnail(false);               

	    try
	    {
	    	System.out.println("XRayModule:getFullSizedImage:calling regenerateImage()");
	    	// Regenerating rebuilds the display image from the new original, applying whatever
	    	// processing the decoded image holds.
	    	cdimage.regenerateImage();
	    }
	    catch(Throwable e)
	    {
	      String msg = ResImg.E_REGENERATE_IMAGE+" image id: "+
				  cdimage.getImageID()+"\n\n"+e;
	      RxLogWriter.writeLogMsg(msg, true); // log to file
	      JOptionPane.showMessageDialog(m_MainFrame,msg,RxText.T_ERR_DB,
					    JOptionPane.ERROR_MESSAGE);
	      return false;                         
	    } 

	    // m_Resize makes the overview rebuild its thumbnails at the new size on the next paint.
	    m_OverviewPanel.m_Resize = true;
    	m_OverviewPanel.repaint(); 
    	
    	// repaint the overview in dental record
        if(m_DentalRecordServices != null)
        {
        	// The dental record's overview can be either panel class. The matching one gets the
        	// same resize-and-repaint so its thumbnails reflect the full-size image.
        	DentalRecord dr = (DentalRecord)m_DentalRecordServices.getDentalRecord();

        	if(dr != null)
            {
        		Object ov = dr.getDRImaginServices().getOverview();
                if(ov instanceof ImgOverviewPanel) 
                {
                	ImgOverviewPanel droverview = (ImgOverviewPanel) ov;
                
                	if(droverview != null) {
                		droverview.m_Resize = true; 
                		droverview.repaint();
                	}
                }
                
                if(ov instanceof ImgOverviewPanel2) 
                {
                	ImgOverviewPanel2 droverview = (ImgOverviewPanel2) ov;
                
                	if(droverview  != null) {
                		droverview.m_Resize = true;
                		droverview.repaint();
                	}
                }
            }
        }
    	
        } // case full sized image
    	
	    return true;
    }
    
    /**
     * Creates an empty ImgLoader as a context if none exists yet, so an ID that is not loaded is
     * simply not found and nothing happens. An archived image starts the retrieval prompt with
     * selectAfterRetrieve set, and opens only after the reload.
     */
    public void addImageToView(int imageId, boolean closeOthers)
    {
    	if(m_ImgContext == null && m_CPatient != null) {
    		m_ImgContext = new ImgLoader(m_CPatient);
    	}
    
    	if(m_ImgContext != null) {
    		CDecodedImage existingImage = m_ImgContext.findImage(imageId);
    		
    		if(existingImage != null) {
    			if(closeOthers) {
    				m_ImageFrame.closeAll();
    			}
    			
    			if(existingImage.isArchived()) {
    		        boolean selectAfterRetrieve = true; 
    				askForImageRetrieval(existingImage, selectAfterRetrieve);
    			}
    			else {
    				addImageToFrame(existingImage);
    				selectionChanged();
    			}
    		}
    	}
    }
    
    /**
     * Looks up every image of a SmartPan stack by its UID and opens them as one stack. An unknown
     * UID is only printed.
     */
    public void addImageToView(String smartpanUID, boolean closeOthers)
    {
    	if(m_ImgContext == null && m_CPatient != null) {
    		m_ImgContext = new ImgLoader(m_CPatient);
    	}
    
    	if(m_ImgContext != null) {
    		ArrayList<CDecodedImage> stack = m_ImgContext.findSmartpanStack(smartpanUID);
    		
    		if(stack != null) {
    			if(closeOthers) {
    				m_ImageFrame.closeAll();
    			}
    	
    			addImageToFrame(stack);
    			selectionChanged();
    		}
    		else {
    			System.out.println("Could not find stack for uid : " + smartpanUID); 
    		}
    	}
    }

	/**
	 * Asks the frame whether the image is open. The second argument is passed as null.
	 */
	public boolean isImageOpen(CDecodedImage cdimage) {
		return m_ImageFrame.isImageOpen(cdimage, null);
	}
    
    /**
     * Sets module on and sets given image as Selected 
     */
    public void setSelectedWithImage(CDecodedImage cdimage)
    {
    	setSelectedWithImage(cdimage, true); 
    }
    
    /**
     * For an archived image the user is asked to retrieve it, and the module is not switched when
     * retrieval did not start. Otherwise the image is added to the context if missing, the frame
     * is cleared and the image is opened.
     */
    public void setSelectedWithImage(CDecodedImage cdimage, boolean changemodule)
    {
    	if(m_ImgContext == null && m_CPatient != null) {
    		m_ImgContext = new ImgLoader(m_CPatient);
    	}
    
    	CImage cimage = cdimage.getCImage();
    	
    	if(cimage.isArchived())
    	{
       		boolean selectIn2dModule = true; 
    		boolean startedRetrieving = askForImageRetrieval(cdimage, selectIn2dModule);
       		if(!startedRetrieving) {
       			changemodule = false; 
       		}
    	}
    	else if(m_ImgContext != null) 
    	{
    		CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID()); 
    		if(existingImage == null) {
    			m_ImgContext.addImage(cdimage);
    			
    			m_ImgContext.sortData();  
    			// Passing true resets the navigator and the frame layout, which is acceptable here
    			// because the frame is cleared right after.
    			setOverviewImages(true); 
    		}
    	    m_ImageFrame.closeAll();
    		addImageToFrame(cdimage); 
    	}

    	if(changemodule) {
    		boolean force = true; 
    		m_App.selectModule(this, force);
    	}
    	    
    	selectionChanged(); 
    }
    
    /**
     * set browser mode for handling hidden images
     */
    public void setBrowserMode(final int mode)
    {
    	m_OverviewPanel.setBrowserMode(mode);
    }

    /**
     * Sets module on and sets given images as Selected 
     */
    public void setSelectedWithCDImages(LinkedList<CDecodedImage> cdimages)
    {
    	// A null list only switches to this module. Archived images are silently dropped. Each
    	// remaining image is added to the context when its ID is unknown, with the overview
    	// refreshed without a reset, then opened in the cleared frame.
    	if (null == cdimages) {
    		// if no images selected, open current module 
    		boolean force = true; 
    		m_App.selectModule(this, force);
    		return;
    	}
    	else {
    		cdimages = ArchiveTools.removeArchivedImages(cdimages);
    	}
   
    	m_ImageFrame.closeAll();
    	for(CDecodedImage cdimage : cdimages) {
    		
    		if(m_ImgContext == null && m_CPatient != null) {
    			m_ImgContext = new ImgLoader(m_CPatient);
    		}
    	
    		if(m_ImgContext != null) 
    		{
    			CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID()); 
    			if(existingImage == null) {
    				m_ImgContext.addImage(cdimage);
    			
    				m_ImgContext.sortData();  
    				setOverviewImages(false);
    			}
    	   
    			addImageToFrame(cdimage); 
    		}
    	}
    	 
    	boolean force = true; 
    	m_App.selectModule(this, force);
    	selectionChanged();
    }
    
    /**
     * Sets module on and sets given image stack as Selected
     */
    public void setSelectedWithCDImageStack(LinkedList<CDecodedImage> cdimages)
    {
    	// Images are sorted by slice with ReslicerSliceComparator and opened as one stack. Unlike
    	// setSelectedWithCDImages, m_ImgContext must already exist, and the images go in without a
    	// findImage check.
    	ReslicerSliceComparator comp = new ReslicerSliceComparator();
    	
    	boolean force = true;
    	if(null == cdimages) {
    		// if no images selected, open current module
    		m_App.selectModule(this, force);
    		return; 
    	}
    	else {
    		cdimages = ArchiveTools.removeArchivedImages(cdimages);
    	}
    	
    	
    	// sort by slice number 
    	Collections.sort(cdimages, comp);
    	
    	ArrayList<CDecodedImage> sortedImages = new ArrayList<CDecodedImage>(cdimages);
    	
   		m_ImageFrame.closeAll();

   		m_ImgContext.addImages(sortedImages); 
		
		setOverviewImages(false);  
		
   		addImageToFrame(sortedImages); 
    	 
    	m_App.selectModule(this, force);
    	selectionChanged();
    	
    }
    
    /**
     * Adds images to view without changing current module   
     */
    public void insertCDImages(LinkedList<CDecodedImage> cdimages, boolean closePrevious)
    {
    	// Adds images to the view without switching modules. Archived images are removed first,
    	// and the frame is cleared only when closePrevious is true.
    	cdimages = ArchiveTools.removeArchivedImages(cdimages);
   
    	if(closePrevious) {
    		m_ImageFrame.closeAll();
    	}

    	for(CDecodedImage cdimage : cdimages)
    	{
    		if(m_ImgContext == null && m_CPatient != null) {
    			m_ImgContext = new ImgLoader(m_CPatient);
    		}
    	
    		if(m_ImgContext != null) 
    		{
    			CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID()); 
    			if(existingImage == null) {
    				m_ImgContext.addImage(cdimage);
    			
    				m_ImgContext.sortData();  
    				setOverviewImages(false);
    			}
    			addImageToFrame(cdimage); 
    		}
    	}
    }
    
    /**
     * Prints given images  
     */
    public void printCDImages(final LinkedList<CDecodedImage> cdimages, final boolean dicom)
    {
    	// The print editor is built later on the event thread with the given images, and the dicom
    	// flag chooses DICOM print. The editor shares the navigator state and context of this
    	// module.
    	SwingUtilities.invokeLater(new Runnable()
    	{
    		public void run()
    		{
    			ImgPrintEditor setupDlg =
    					new ImgPrintEditor(m_MainFrame,m_ImageFrame.getMainPanel(),
    	    			m_ClientWorkstation,
    	    			m_BaseProxy,
    			        m_ImagingProxy,
    			        m_DentalRecordServices,
    			        m_CLocalSettings,
    			        dicom, m_App, m_IntraNavigatorState,
    			        m_ImgContext,m_ImageFrame,XRayModule.this,m_CPatient, m_CUser, cdimages, 
    			        m_ImageFrame.getSTLSplitter());
    			setupDlg.setVisible(true);
    			setupDlg = null; 
    		}
    	});
    }
    
    /**
     * Sets module on and sets given images as selected 
     */
    public void setSelectedWithImages(final LinkedList<ImageInfo> images)
    {
    	
    	// With no context yet, opening is deferred to an image load listener that runs once images
    	// are loaded. The listener removes itself after it has run once.
    	if(m_ImgContext == null) {
    		// With no context yet, a fresh ImgLoader is stored at once and the opening waits for a
    		// load. The selection and module switch at the end of the method still run
    		// immediately.
    		m_ImgContext = new ImgLoader(m_CPatient); 
    		registerImageLoadListener(new IImageLoadListener()
    		{
    			public void imagesLoaded(ImgContext ctx)
    			{
    				removeImageLoadListener(this);
    				m_ImageFrame.closeAll();
    				 
    				// containsStacks becomes true once any image to open is a SmartPan or
    				// reslice-stack image. The user is then asked whether to open the images as
    				// stacks.
    				boolean containsStacks = false; 
    				ArrayList<CDecodedImage> imagesToOpen = new ArrayList<CDecodedImage>();

    				for(ImageInfo ii : images)
    				{
    					// Images are matched by ID in the freshly loaded context. Unknown IDs are
    					// printed and archived images are silently skipped.
    					CDecodedImage existingImage = ctx.findImage(ii.getImageID());
    					if (null == existingImage) {
    						System.out.println("XRayModule:setSelectedWithImages:CDecodedImage not found:" + ii.getImageID());
    					}
			    	else {
			    		if(!existingImage.getCImage().isArchived()) {
			    			if(!containsStacks && (existingImage.getCImage().isSmartPanImage()
			    					|| existingImage.getCImage().isResliceStackImage())) {
			    				containsStacks = true;
			    			}
			    			
			    			imagesToOpen.add(existingImage);
			    		}
	    			}
    			}
    			
					if(containsStacks) {
						int ret = JOptionPane.showConfirmDialog(null,
				                ResBase.T_OPEN_AS_A_STACK, ResBase.T_IMAGE_OPEN, JOptionPane.YES_NO_OPTION);

						if(ret == JOptionPane.NO_OPTION) {
							containsStacks = false; 
						}
					}
					
					if(containsStacks) {
						ArrayList<Object> stackedImagesToOpen = new ArrayList<Object>(); 
						
						// The helper groups the images into a mixed list of single images and
						// ArrayLists. Each list is opened as one stack and each single image on
						// its own.
						ImgOverviewPanel2.stackSmartPanAndReslicerImages(imagesToOpen, stackedImagesToOpen);
						 
						for(Object obj : stackedImagesToOpen) {
							if(obj instanceof CDecodedImage) {
								CDecodedImage cdimage = (CDecodedImage)obj; 
								addImageToFrame(cdimage); 
							}
							else if(obj instanceof Collection<?>) {
								ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)obj;
								
								addImageToFrame(imageStack);
							}
						}
					}
					else {
						for(CDecodedImage cdim : imagesToOpen) {
							addImageToFrame(cdim);
						}
					}
    			}
    	});
    }
    else {
    	// With a context present, images open immediately. The same matching, stack question and
    	// grouping logic as in the deferred listener applies.
    	ArrayList<CDecodedImage> imagesToOpen = new ArrayList<CDecodedImage>();
    	
    	boolean containsStacks = false; 
		
    	for(ImageInfo ii : images) {
    		CDecodedImage existingImage = m_ImgContext.findImage(ii.getImageID());
    		if (null == existingImage) {
    			System.out.println("XRayModule:setSelectedWithImages:CDecodedImage not found:" + ii.getImageID());
    		}
    		else {
	    		if(!existingImage.getCImage().isArchived()) {
	    			if(!containsStacks && (existingImage.getCImage().isSmartPanImage()
	    					|| existingImage.getCImage().isResliceStackImage())) {
	    				containsStacks = true;
	    			}
	    			
	    			imagesToOpen.add(existingImage);
	    		}
    		}
    	}
    	
    	if(containsStacks) {
    		int ret = JOptionPane.showConfirmDialog(this,
    				ResBase.T_OPEN_AS_A_STACK, ResBase.T_IMAGE_OPEN, JOptionPane.YES_NO_OPTION);

    		if(ret == JOptionPane.NO_OPTION) {
    			containsStacks = false; 
    		}
    	}
    	
    	
    	if(containsStacks) {
			ArrayList<Object> stackedImagesToOpen = new ArrayList<Object>(); 
			
			ImgOverviewPanel2.stackSmartPanAndReslicerImages(imagesToOpen, stackedImagesToOpen);
		   
			for(Object obj : stackedImagesToOpen) {
				if(obj instanceof CDecodedImage) {
					CDecodedImage cdimage = (CDecodedImage)obj; 
					addImageToFrame(cdimage); 
				}
				else if(obj instanceof Collection<?>) {
					ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)obj;
					
					addImageToFrame(imageStack);
				}
			}
    	}
    	else {
			for(CDecodedImage cdim : imagesToOpen) {
				addImageToFrame(cdim);
			}
    	}
    	
    	
    	}
    	
    	// Both branches end here, so the module is shown and the selection refreshed even when the
    	// images are still loading.
    	boolean force = true; 
    	m_App.selectModule(this, force);

    	selectionChanged(); 
    }
	
	
	public void closeAllImages() {

		m_ImageFrame.closeAll();
	}
	

    // Server business logic proxy
	
	// Client workstation
	
	// Application object

	// Frame for the X-Ray Module

	// Local settings

	// Current patient

	// Image context with all the images and related data
	
	// Current user
	
	// (Optional) Worklist entry
	
	// Printer AE
	
	
	// Image overview panel class

	// Image frame
	

	//
	// Get the DICOM print AE, fetched once and cached
	//
	public CDicomAe getPrinterAE(Component parent)
	{
		// A null result, for example when the user cancels the AE choice, is not cached, so the
		// next call asks again. setSelected and canClose clear the cache.
		if (m_PrinterAE == null)
		{
			String devTypeConst = ResImg.L_DICOM_PRINT;
			m_PrinterAE = DbTools.getDicomAE(m_ImagingProxy, parent, 171, devTypeConst);
			if (m_PrinterAE != null)
				m_PrinterAE = CDicomAe.cloneAe(m_PrinterAE); // Keep a private copy
		}
		return m_PrinterAE;
	}
	
	/**
	 * Fetched again on every call, and the result overwrites m_StorageAE. onDicomStorage relies on
	 * that field after this call.
	 */
	public CDicomAe getStorageAE(Component parent)
	{
		String devTypeConst = ResImg.L_DICOM_STORAGE;
		m_StorageAE = DbTools.getDicomAE(m_ImagingProxy, parent, 170, devTypeConst);
		return m_StorageAE;
	}
	
	///
	/// Methods belonging to IImagingServices
	///
	public CImagingPlan requestTemplate(Frame parent, Component relLocation)
	{
		// Shows a dialog listing only templates and turns the chosen template into an unsaved
		// plan. If the template is a selection, only selected template images become plan images:
		// for example 4 images with 2 selected give 2 PlanImages. Returns null on a failed fill,
		// cancel, no selection or a template without images.
		boolean sortAscending = true;
		StudySelectionDlg studySelDlg = new StudySelectionDlg(parent, "Select Template for Imaging Plan", true, false);
		if (relLocation != null)
			studySelDlg.setLocationRelativeTo(relLocation);
		
		boolean getStudies = false; // Get ONLY template
		boolean getTemplates = true; // Also get valid templates for patient
		if (studySelDlg.fill(m_ImagingProxy, m_ImgContext, getStudies, getTemplates))
		{
			studySelDlg.setVisible(true);					   
			// Now the user has either selected a template or a study or something has
			// gone wrong with own request.
			if (studySelDlg.getReturnValue() == 0)
			{
				CStudy cstudy = studySelDlg.getSelectedStudy();
				if (cstudy != null)
				{
					CTemplate ctemplate = cstudy.getCTemplate();
					ImagingPlan plan = new ImagingPlan();
					plan.setTemplateID(ctemplate.getTemplateID());

					LinkedList<PlanImage> planImages = new LinkedList<PlanImage>();
					boolean selection = ctemplate.isSelection();
					LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
					if (ctemplateImages != null)
					{
						for (CTemplateImage ctimage : ctemplateImages)
						{
							if (selection == true && ctimage.isSelected() == false)
								continue;

							PlanImage planImage = new PlanImage();
							planImage.setTemplateImageID(ctimage.getTemplateImageID());
							planImage.setToothMask(ctimage.getToothMask());
							planImage.setImageType(ctimage.getImageType());
							planImages.add(planImage);
						}
						return new CImagingPlan(plan, planImages);
					}
				}
			}
		}
		return null;
	}

	//
	// Insert an imaging plan into the database and return
	//
	public CImagingPlan insertImagingPlan(Frame parent, CImagingPlan cplan)
	{
		// Returns the plan as stored by the server, or null after showing the database error.
		try
		{
			cplan = m_ImagingProxy.insertCImagingPlan(cplan);
			return cplan;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}

	}

	//
	// Update an imaging plan in the database and return
	//
	public CImagingPlan updateImagingPlan(Frame parent, CImagingPlan old_cplan, CImagingPlan new_cplan)
	{
		try
		{
			ImagingPlan plan = new_cplan.getPlan();
			// An expiry date of 0 is replaced with today's date before the update. This modifies
			// new_cplan's plan object in place.
			if (plan.getExpiryDate() == 0)
				plan.setExpiryDate(RxTimeTools.getDateInt());

			new_cplan = m_ImagingProxy.updateCImagingPlan(old_cplan, new_cplan);
			return new_cplan;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	//
	// Select a list of imaging plans and return
	//
	public LinkedList<CImagingPlan> selectImagingPlans(Frame parent, ImagingPlan plan)
	{
		// acceptedOnly false returns plans regardless of acceptance. Failures show an error and
		// return null.
		LinkedList<CImagingPlan> cplan = null;
		try
		{
			boolean acceptedOnly = false;
			cplan = m_ImagingProxy.selectCImagingPlans(plan, acceptedOnly);
			return cplan;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, ResImg.E_GET_IMAGING_PLANS + "\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	/**
	 * Returns null when there is no image context, so callers must handle null as well as an empty
	 * list.
	 */
	public ArrayList<CStudy> getStudies()
	{
		if (m_ImgContext == null)
			return null;

		return m_ImgContext.getCStudies();
	}

	/**
	 * Returns an empty name without asking the context when no context exists or the ID is not
	 * positive.
	 */
	public String getTemplateName(int templateID)
	{
		if (m_ImgContext != null && templateID > 0)
			return m_ImgContext.getTemplateName(templateID, m_ImagingProxy);

		return "";
	}

	/**
	 * Returns 0 for the same cases in which getTemplateName returns an empty string.
	 */
	public int getTemplateImageCount(int templateID)
	{
		if (m_ImgContext != null && templateID > 0)
			return m_ImgContext.getTemplateImageCount(templateID, m_ImagingProxy);

		return 0;
	}
	
	public void viewStudyForImagingPlan(Component relLocation, CImagingPlan cplan)
	{
		CStudy cstudy = getStudyForImagingPlan(cplan);
		if (cstudy != null)
		{
			StudyPreviewDlg studyPreview = new StudyPreviewDlg(m_MainFrame, relLocation, "Study Preview", cstudy);
			studyPreview.setVisible(true);
		}
		else
			System.out.println("No study found for the imaging plan");
	}
	
	/**
	 * If the current user lacks permission 73, another user must approve through LoginDialog. A
	 * password is not required when global setting 7 equals 1, and a card swipe is required when
	 * setting 12 is above 0. Returns true only when the approver holds the permission.
	 */
	public boolean authorizedForExport()
	{
		if (m_CUser.hasPermission(73) == false)
		{
			boolean approvalNeedsPwd = true;
			if (RxSettings.getGN(7, -1) == 1)
				approvalNeedsPwd = false;

			boolean approvalNeedsSwipe = RxSettings.getGN(12, 0) > 0 ? true : false;
			LoginDialog loginDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, approvalNeedsPwd, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, approvalNeedsSwipe);
			CUser cuser = loginDlg.getApproval(this);
			if (cuser == null || !cuser.hasPermission(73))
			{
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Same approval pattern as authorizedForExport, with permission 72 and import texts.
	 */
	public boolean authorizedForImport()
	{
		if (m_CUser.hasPermission(72) == false)
		{
			boolean approvalNeedsPwd = true;
			if (RxSettings.getGN(7, -1) == 1)
				approvalNeedsPwd = false;

			boolean approvalNeedsSwipe = RxSettings.getGN(12, 0) > 0 ? true : false;
			LoginDialog loginDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, approvalNeedsPwd, ResImg.L_APPROVAL_FOR_IMPORT, RxText.T_ERR_APPROVAL, true, approvalNeedsSwipe);
			CUser cuser = loginDlg.getApproval(this);
			if (cuser == null || !cuser.hasPermission(72))
			{
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_IMPORT, ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}

		return true;
	}

	// Test to see if current user has authorization to delete (image)
	public boolean authorizedForDelete(Component source)
	{
		// Same approval pattern with permission 75, and the login dialog is placed next to the
		// caller's component.
		if (m_CUser.hasPermission(75) == false)
		{
			boolean approvalNeedsPwd = true;
			if (RxSettings.getGN(7, -1) == 1)
				approvalNeedsPwd = false;

			boolean approvalNeedsSwipe = RxSettings.getGN(12, 0) > 0 ? true : false;
			LoginDialog loginDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, approvalNeedsPwd, ResImg.L_APPROVAL_FOR_DELETE_IMAGE, RxText.T_ERR_APPROVAL, true, approvalNeedsSwipe);
			loginDlg.setLocationRelativeTo(source);

			CUser cuser = loginDlg.getApproval(source);
			if (cuser == null || !cuser.hasPermission(75))
			{
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_DELETE, RxText.L_DELETE, JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}

		return true;
	}
	
	////////////////
	//
	// Import a single image (file) and add it to the current context.
	// Return the save status reported by the import dialog.
	// If showdialog == false, no user interaction is requested.
	public boolean importImage(String title, File importFile, boolean isDicom, ImageInfo imageInfo, boolean auto, int defType, String scannerid, double resolution, boolean showdialog, boolean twain, boolean bDicomLicensed, LinkedList<ImageParam> finalImageParams)
	{
		// The variant without a TWAIN source, used by manual imports and reprocessing.
		return importImage(title, importFile, isDicom, imageInfo, auto, defType, scannerid, resolution, showdialog, twain, bDicomLicensed, finalImageParams, null);
	}

	/**
	 * Builds an ImageParamDlg for the file, saves the image through it and adds a saved image to
	 * the context and frame. When showdialog is false, onOK saves without asking. If the dialog is
	 * cancelled, bSaveStatus stays true, so callers that loop over files treat a cancel as
	 * success. MPPS N-CREATE and N-SET messages wrap the import when enabled.
	 */
	public boolean importImage(String title, File importFile, boolean isDicom, ImageInfo imageInfo, boolean auto, int defType, String scannerid, double resolution, boolean showdialog, boolean twain, boolean bDicomLicensed, LinkedList<ImageParam> finalImageParams, TwainSource ts)
	{		
		// -2 when no TWAIN source is given
		int initialOrientation = (ts != null) ? ts.getIntSetting(9, -1) : -2;
		
		// Workstation ID 0 is used when no client workstation is known.
		int wsid = m_ClientWorkstation == null ? 0 : m_ClientWorkstation.getDeviceID();
		ImageParamDlg paramDlg = new ImageParamDlg(m_MainFrame, title, importFile, isDicom, m_ImagingProxy, m_CPatient, m_CUser, wsid, auto, false, defType, scannerid, resolution, m_WorklistEntry, twain, finalImageParams, initialOrientation);
		
		//////////////////////////
		// DICOM MPPS activities
		CDicomAe cAe = null;
		boolean bMppsEnabled = false;
		CStudy cStudy = null;
		MppsSenderThread mppsSenderThread = null;
		CSeries cSeries = null;
		PerformedProcedureStep performedProcedureStep = null;
		
		// Is DICOM MPPS enabled?
		
		if (bDicomLicensed)
			bMppsEnabled = (RxSettings.getGN(192, 0) == 1);
		
		// MPPS runs only with the DICOM license, global setting 192 equal to 1 and a worklist
		// entry. Without the entry it is switched off with a console note.
		if (m_WorklistEntry == null && bMppsEnabled)
		{
			System.out.println("DICOM Mpps enabled, but no worklist set. Worlist/MPPS server not running? NOT sending MPSS messages\r\n");
			bMppsEnabled = false;
		}
		
		// How about AE Title for DICOM MPPS?
		if (bMppsEnabled)
		{
			System.out.println("Sending DICOM MPPS messages");
			// The MPPS AE is looked up with code 191. The lookup may show a dialog owned by this
			// panel.
			cAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");								
		}
					
		// Do we have the worklist set?
		if (bMppsEnabled == true && m_WorklistEntry != null)
		{
			// if yes, create cSeries and note time/date

			// Series information
			Series series = new Series();
			series.setSeriesNumber(10);
			if (cStudy != null)
				series.setStudyID(cStudy.getStudy().getStudyID());
			// Each import gets a new series UID generated from the patient ID. The modality starts
			// as CR and is replaced per image further down.
			series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
			
			int date = RxTimeTools.getDateInt();
			int time = RxTimeTools.getTimeInt();
			series.setSeriesDate(date); 
			series.setSeriesTime(time);
			series.setModality("CR");
			
			cSeries = new CSeries(series);
						
			RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");
			
			// Prepare performed procedure step
			performedProcedureStep = new PerformedProcedureStep();
			
			// Send the message to server 
			if (mppsSenderThread != null) mppsSenderThread.interruptThread();
			
			int clientWsID = m_ClientWorkstation.getDeviceID();
			try
			{
				// N-CREATE is sent on its own thread. A failure to construct the thread is only
				// printed, and the N-SET at the end is still attempted.
				mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy, cSeries, clientWsID, cAe, m_CLocalSettings);
				mppsSenderThread.startThread();
			}
			catch (Exception exx)
			{
				System.out.println("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
			}
		}
		//// End of DICOM MPPS
		
		boolean bSaveStatus = true;
		if (showdialog)
		{
			// In auto mode the dialog is shown only if it already prepared an image. Otherwise the
			// return value is read from the unshown dialog.
			if (auto == false || paramDlg.getImage() != null)
				paramDlg.setVisible(true);
			
			// A return value of 0 means the user confirmed. Only then is the saved image added to
			// the context and opened.
			if (paramDlg.getReturnValue() == 0)
			{
				CDecodedImage cdimage = paramDlg.getImage();
				bSaveStatus = paramDlg.getSaveStatus();
				if (cdimage != null)
				{
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
			        m_ImageFrame.addImageToFrame(cdimage);
			        revalidate();

			        ///////
			        // Tell MPPS about the image and its modality
			        if (bMppsEnabled == true)
			        {
			        	// The MPPS modality follows the image type: 2 gives DX, 1 gives PX and
			        	// anything else gives IO. For example, type 3 gives IO.
			        	int nType = cdimage.getImageType(); 
			        	String strModality = "IO";
			        	if (nType == 2)
			        		strModality = "DX";
			        	else if (nType == 1)
			        		strModality = "PX";
						
				    	if (cSeries != null)
				    	{
				    		cSeries.getSeries().setModality(strModality);
				    		cSeries.addImage(cdimage);
				    	}
			        }
			        ////////
				}
			}
		}
		else
		{
			// Without a dialog, onOK performs the save directly with the values the dialog was
			// built with.
			paramDlg.onOK();
			bSaveStatus = paramDlg.getSaveStatus();
			CDecodedImage cdimage = paramDlg.getImage();
			if (cdimage != null)
			{
				m_ImgContext.addImage(cdimage);
				m_ImgContext.sortData();
		        m_ImageFrame.addImageToFrame(cdimage);
		        revalidate();

		        ///////
		        // Tell MPPS about the image and its modality
		        if (bMppsEnabled == true)
		        {
		        	int nType = cdimage.getImageType(); 
		        	String strModality = "IO";
		        	if (nType == 2)
		        		strModality = "DX";
		        	else if (nType == 1)
		        		strModality = "PX";
					
			    	if (cSeries != null)
			    	{
			    		cSeries.getSeries().setModality(strModality);
			    		cSeries.addImage(cdimage);
			    	}
		        }
		        ////////
			}
		}
		
		// end of DICOM MPPS
		boolean bMppsCreated = true;
		// If the N-CREATE thread reports a failed create, the N-SET is skipped. The create thread
		// is interrupted in either case, and the discontinuation code stays null.
		if (bMppsEnabled == true && m_WorklistEntry != null)
		{
			if (mppsSenderThread != null)
			{
				if (mppsSenderThread.getCreateOK() == false)
					bMppsCreated = false;
				
				mppsSenderThread.interruptThread();
			}
			
	        String discontinuationCode = null;
		        	
			// send the new status and discontinuation code away
	        if (bMppsCreated == true)
	        {
	        	mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, discontinuationCode, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy, cSeries, m_ClientWorkstation.getDeviceID(), cAe, m_CLocalSettings);
				mppsSenderThread.startThread();
	        }
		}
		
		return bSaveStatus;
	}


	@Override
	public void imageRightClicked(Object Obj, int x, int y) {
	}

	//
	// Ask the user whether an archived image should be retrieved, and retrieve it
	//	
	private boolean askForImageRetrieval(CDecodedImage cdimage, boolean selectAfterRetrieval)
	{
		// Asks whether to retrieve an archived image, naming its archive ID from the archive
		// attribute or "unknown". Returns true only when at least one image was retrieved. The
		// reload reopens it via LTARetrieveListener when selectAfterRetrieval is set.
		boolean success = false;
		
		CImage cimage = cdimage.getCImage();
		if (cimage == null)
		{
			return false;
		}

		String strArchiveID = "unknown";
		ImageAttrib attID = cimage.getAttrib(CImage.AT_LTA_ID);
		if (attID != null)
			strArchiveID = Integer.toString(attID.getIntValue());

		int option = JOptionPane.showConfirmDialog(m_App.getMainFrame(), ResImg.L_IMAGE_ARHIVED_INTO + " ID " + strArchiveID + ". " + ResImg.L_RETRIEVE_IMAGE_QUERY, ResBase.L_LTA, JOptionPane.YES_NO_OPTION);

		if (option == JOptionPane.YES_OPTION)
		{
			LinkedList<CDecodedImage> list = new LinkedList<CDecodedImage>();
			list.add(cdimage);
			
			// Here we retrieve the images.  Once we are done, the file has been retrieved and placed back
			// into the original image.  The image list is then out of date and is refreshed below.
			int successCount = retrieveImages(list);
			// After a successful retrieval the listener is registered before the reload starts, so
			// it cannot miss the load notification.
			if (successCount > 0)
			{
				success = true;
				
				LinkedList<ImageInfo> imagesToSelect = new LinkedList<ImageInfo>();
								
				// Optionally select the retrieved image as well
				if (selectAfterRetrieval)
					imagesToSelect.add(cdimage.getImageInfo());
				
				// Also add all open images to the list, their information gets out of date
				LinkedList<CDecodedImage> openImages = m_ImageFrame.getImageList();
				if (openImages != null)
				{
					for (CDecodedImage openIm : openImages)
					{
						// Open images are reopened too, because the reload replaces their objects
						// and their archive information changes.
						imagesToSelect.add(openIm.getImageInfo());
					}
				}
				
				// Listen for load event - it will tell us once the images have been reloaded
				// with the new information.
               LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);
               registerImageLoadListener(listener);
               
               // Reload the image list so the retrieved image is no longer shown as archived
               refreshImageList(false);
			}
		}
		
		return success;
	}

	// Listen for the image load event - this tells us when the images have been reloaded
	// and have had their information updated.
	private class LTARetrieveListener implements IImageLoadListener
	{
		/**
		 * The images to reopen are held as ImageInfo, because the reload creates new CDecodedImage
		 * objects that must be found again by ID.
		 */
		private LinkedList<ImageInfo> m_imageList;
		
		public LTARetrieveListener(LinkedList<ImageInfo> imagesToRetrieve)
		{
			m_imageList = imagesToRetrieve;
		}
		
		/**
		 * Runs once: each listed image is found in the reloaded context, reopened only if it is no
		 * longer archived, and then the listener removes itself.
		 */
		public void imagesLoaded(ImgContext ctx)
		{
			for (ImageInfo ii : m_imageList)
			{
				CDecodedImage existingImage = ctx.findImage(ii.getImageID());
				if (existingImage == null)
				{
					System.out.println("XRayModule: LTARetrieveListener: CDecodedImage not found:" + ii.getImageID());
					continue;
				}
				// Extra test because the retrieve might have failed
				if (existingImage.getCImage().isArchived() == false)
					addImageToFrame(existingImage);
			}
			
			// Remove the listener afterwards
			removeImageLoadListener(this);
		}
	}
	
	/**
	 * Sorting by archive groups images, so the folder chooser appears once per archive. For
	 * example, archive IDs [3, 3, 5] give two prompts. A cancelled chooser skips that image, and
	 * the next image asks again even for the same archive. Per-image failures are shown and
	 * skipped, and the count of retrieved images is returned.
	 */
	private int retrieveImages(LinkedList<CDecodedImage> cdImageList)
	{
		int successCount = 0;
		if (cdImageList == null || cdImageList.size() == 0)
			return 0;
		
		try
		{
			// Create a list of CImages so we can sort it
			LinkedList<CImage> imageList = new LinkedList<CImage>();
			for (CDecodedImage cd : cdImageList)
			{
				CImage cimage = cd.getCImage();
				if (cimage == null)
					continue;
				
				imageList.add(cimage);
			}
			
			// Sort the new list according to archive
			Collections.sort(imageList, ArchiveTools.getArchiveComparator());
			
			ArchiveRetriever retriever = new ArchiveRetriever(m_ImagingProxy);
			
			int lastArchiveId = -1;
			File archiveDir = null;
			
			for (CImage cimage : imageList)
			{
				ImageAttrib attID = cimage.getAttrib(CImage.AT_LTA_ID);
				if (attID == null) // Not archived, continue
					continue; 
				
				int archiveId = attID.getIntValue();
				
				// The chooser is skipped only when this image's archive matches the previous one
				// and a folder was chosen for it.
				boolean showFileChooser = true;
				if (archiveId == lastArchiveId && archiveDir != null)
					showFileChooser = false;
				
				lastArchiveId = archiveId;
				
				// Ask for archive directory
				if (showFileChooser == true)
				{
					ImageAttrib attDefPath = cimage.getAttrib(CImage.AT_LTA_PATH);
					String strDefPath = ".";
					if (attDefPath != null)
						strDefPath = attDefPath.getStringValue();
					
					archiveDir = retriever.showFileChooser(this, strDefPath, archiveId);
					System.out.println("Archive dir = "+archiveDir);
				}
				if (archiveDir == null)
					continue;
				
				// Now retrieve the image to the path
				boolean returnData = false;
				try
				{
					// returnData false asks the retriever not to return image data. Only a
					// non-null result counts as a success.
					CImage retrievedImage = retriever.retrieveImage(m_CPatient, cimage, archiveDir, returnData);
					if (retrievedImage != null)
						successCount++;
					
				}
				catch (Exception ex)
				{
					RxLogWriter.writeLogMsg("XRayModule: retrieveImages: retrieveImage: imageID: " + cimage.getImageID(), ex);
					ex.printStackTrace();
					String msg = ex.getMessage();
					JOptionPane.showMessageDialog(this, msg, ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		catch (Exception e)
		{
			// A failure outside the per-image handler is logged with all stack traces, and the
			// count reached so far is returned.
			RxLogWriter.writeLogMsg("XRayModule, retrieveImages:", e);
			RxLogWriter.writeAllStackTraces();
		}
		
		return successCount;
	}

	@Override
	public void selectionChanged()
	{
		m_OverviewPanel.selectionChanged();
	}
	
	@Override
	public boolean askForImageRetrieval(CDecodedImage cdimage)
	{
		// The interface version retrieves without reopening the image in this module afterwards.
		boolean selectIn2dModule = false;
		return askForImageRetrieval(cdimage, selectIn2dModule);
	}
	


    /**
     * Called when a thumbnail or a stack is double-clicked. Archived images start retrieval
     * prompts (one per archived image in a stack) and stop the open. Otherwise a single image
     * opens, and a collection asks whether to open it as a stack, as separate images, or not at
     * all. A visible popup is then hidden.
     */
    public void imageDblClicked(Object image) 
    {
        boolean isArchived = false;
        
        if (image instanceof CDecodedImage) 
        {
            CDecodedImage cdimage = (CDecodedImage)image;
            if (cdimage.getCImage().isArchived())
            {
                boolean selectAfterRetrieve = true;
                askForImageRetrieval(cdimage,selectAfterRetrieve);
                isArchived = true;
            }
        } 
        else if (image instanceof ArrayList)
        {
            ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)image;
            for (CDecodedImage cdimage : imageStack)
            { 
                if (cdimage.getCImage().isArchived())
                {
                    boolean selectAfterRetrieve = true;
                    askForImageRetrieval(cdimage,selectAfterRetrieve);
                    isArchived = true;
                }
            }
        }
        if (isArchived) return;
        m_ImageFrame.resetCursor();
        setCursor(UITools.WAIT_CURSOR);
        
        if (image instanceof CDecodedImage) 
        { // We have one image
            CDecodedImage cdimage = (CDecodedImage)image;
            addImageToFrame(cdimage);
            cdimage.setSelected(false);
        }
        else if (image instanceof Collection) 
        { // We have more than one image
            // YES opens one stack, NO opens each image on its own, and any other answer cancels.
            // Each opened image loses its thumbnail selection.
            int ret = JOptionPane.showConfirmDialog(this, ResBase.T_OPEN_AS_A_STACK, ResBase.T_IMAGE_OPEN, JOptionPane.YES_NO_CANCEL_OPTION);
            if (ret == JOptionPane.YES_OPTION)
            { // Open images into stack mode
                ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)image;
                addImageToFrame(imageStack);
                for (CDecodedImage cdimage : imageStack)
                   cdimage.setSelected(false);      
            }
            else if (ret == JOptionPane.NO_OPTION) 
            { // Open all images
                ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)image;
                for (CDecodedImage cdimage : imageStack)
                {
                    addImageToFrame(cdimage);
                    cdimage.setSelected(false);
                }      
            }
            else 
            { // Cancel
                setCursor(UITools.DEFAULT_CURSOR);
                return;
            }            
        }
        selectionChanged();
        setCursor(UITools.DEFAULT_CURSOR);
        if (m_OverviewPopup!=null)
        {
            m_OverviewDialog.setVisible(false);
            // The frame is restored later on the event thread, after the popup dialog has been
            // hidden.
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        m_MainFrame.setExtendedState(Frame.NORMAL);
                        m_MainFrame.toFront();
                    }
            });
        }
    }

    public void exportImages(AbstractList<CDecodedImage> cdimages) {
        exportImages(cdimages,false);
    }
    public void exportImages(AbstractList<CDecodedImage> cdimages, boolean bExportAllImages)
    {
        // An empty selection and a selection that is entirely archived each get their own warning.
        // Images whose full-size fetch fails are left out of the export without stopping it.
        if (cdimages == null || cdimages.size() == 0) {
            JOptionPane.showMessageDialog(this, "Select at least one image to export",ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        LinkedList<CDecodedImage> notArchived = ArchiveTools.removeArchivedImages(cdimages);
        if (notArchived == null || notArchived.size() == 0){
            JOptionPane.showMessageDialog(this, "Retrieve archived images before exporting them",ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        try 
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            LinkedList<CDecodedImage> imagesToExport = new LinkedList<>();
            for (CDecodedImage cdimage : notArchived){
                if (getFullSizedImage(cdimage)) {
                    imagesToExport.add(cdimage);
                }
            }
            // bExportAllImages switches to the exporter's all-images variant. The cursor is reset
            // in finally whatever happens.
            if (bExportAllImages)
                ImgExporter.exportAllImages(this,m_CLocalSettings,m_CUser, m_CPatient,m_App,imagesToExport);
            else 
                ImgExporter.exportImages(this,m_CLocalSettings,m_CUser, m_CPatient,m_App,imagesToExport);
        }
        catch (Exception e) 
        { 
            RxLogWriter.writeLogMsg(XRayModule.class.getSimpleName() + ": exportImages: ", e);
            RxLogWriter.writeStackTrace(e);
            e.printStackTrace();
        }
        finally
        {
            setCursor(Cursor.getDefaultCursor());              
        }
    }    

    /**
     * Opens each selected image and clears its selected flag, then hides any popup and brings the
     * main window forward.
     */
    private void viewSelected(AbstractList<CDecodedImage> images) {
        if (images != null) {
            for (CDecodedImage cdimage : images) 
            {
                if (cdimage.isSelected()) 
                {
                    addImageToFrame(cdimage);
                    cdimage.setSelected(false);
                }
            }
            if (m_OverviewPopup!=null)
            {
                m_OverviewDialog.setVisible(false);
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            m_MainFrame.setExtendedState(Frame.NORMAL);
                            m_MainFrame.toFront();
                        }
                });
            }
        }
    }
    
    /**
     * Returns a new list of only the selected images, or null for a null input.
     */
    private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> images){
        if (images == null) return null;
        LinkedList<CDecodedImage> selected = new LinkedList<>();
        for (CDecodedImage cdimage : images) 
        {
            if (cdimage.isSelected()) {
                selected.add(cdimage);
            }
        }
        return selected;
    }
    
    
    /**
     * Collects the context's image groups 1, 2, 4, 7 and 5, plus group 3 in study view or the
     * navigator selection otherwise, and keeps the selected ones. If any are archived the user may
     * retrieve them. They open after the reload, and on a refusal only the non-archived images
     * open. Nothing happens without a loaded context.
     */
    public void viewSelected(boolean studyView) {
        if (m_ImgContext == null || !m_ImgContext.imagesLoaded()) return;
        try 
        {
            LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();
            allImages.addAll(m_ImgContext.getImages(1));
            allImages.addAll(m_ImgContext.getImages(2));
            allImages.addAll(m_ImgContext.getImages(4));
            allImages.addAll(m_ImgContext.getImages(7));
            allImages.addAll(m_ImgContext.getImages(5));
            // Now allImages property contains images from all different categories
            if (studyView)
            {
                allImages.addAll(m_ImgContext.getImages(3));
            }
            else 
            {
                allImages.addAll(m_IntraNavigatorState.getImageSelection());
            }
            
            allImages = keepOnlySelected(allImages);
            
            LinkedList<CDecodedImage> archivedImages = ArchiveTools.getArchivedImages(allImages);
            
            boolean retrieve = false;
            if (archivedImages.size() > 0)
            {
                String msg = ResImg.L_RETRIEVE_IMAGES_QUERY;
                if (JOptionPane.showConfirmDialog(this, msg,ResBase.L_LTA, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                    retrieve = true;
            }
            // When the user agrees but no retrieval succeeds, nothing opens and the selection is
            // kept.
            if (retrieve)
            {
                int successCount = retrieveImages(archivedImages);
                if (successCount > 0)
                {
                    LinkedList<ImageInfo> imagesToSelect = new LinkedList<>();
                    for (CDecodedImage cdi : archivedImages)
                        imagesToSelect.add(cdi.getImageInfo());
                    
                    // add opened images, they must also be selected
                    LinkedList<CDecodedImage> openImages = m_ImageFrame.getImageList();
                    if (openImages != null){
                        for (CDecodedImage openIm : openImages) imagesToSelect.add(openIm.getImageInfo());
                    }
                    LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);
                    registerImageLoadListener(listener);                    
                    refreshImageList(false);
                }
            }
            else 
            { // User didn't want to retrieve archived images
                // Declining retrieval opens the remaining non-archived selection and clears the
                // selection in both overview panels.
                allImages = ArchiveTools.removeArchivedImages(allImages); // remove archived ones
                m_ImageFrame.resetCursor();
                setCursor(UITools.WAIT_CURSOR);
                viewSelected(allImages);
                
                m_OverviewPanel.clearSelection();
                if (m_OverviewPopup != null)
                {
                    m_OverviewPopup.clearSelection();
                }
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        // Repaint and cursor reset run after both branches and after a caught exception.
        repaint();
        setCursor(UITools.DEFAULT_CURSOR);
    }
    
    
    /**
     * Lays out the study's images in its template layout, hides any popup and brings the main
     * window forward.
     */
    public void viewStudy(CStudy cstudy) {
        if (cstudy == null) return;
        setStudyLayout(cstudy);
        if (m_OverviewPopup != null) {
            m_OverviewDialog.setVisible(false);
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                m_MainFrame.setExtendedState(Frame.NORMAL);
                m_MainFrame.toFront();
            }
        });
        }
    }    
    
    /**
     * A user without permission 78 needs another user's approval, and that approval replaces the
     * confirmation question asked of a permitted user. The study is deleted on the server, removed
     * from the context, the frame is reset to layout 2, and the overview and listeners are
     * refreshed. Failures are logged, shown, and return false.
     */
    public boolean deleteStudy(CStudy cstudy) {
        
        if (!m_CUser.hasPermission(78)) 
        {
            boolean pwdRequired = true;
            if (RxSettings.getGN(7, -1) == 1)
            {
                pwdRequired = false;
            }
            boolean swipeRequired = RxSettings.getGN(12, 0) > 0;
        
            LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_DELETE_STUDY,
                                                     RxText.T_ERR_APPROVAL, true, swipeRequired);
            
            CUser cuser = approveDlg.getApproval(this);
            if (cuser == null || !cuser.hasPermission(78)) 
            {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_DELETE_STUDY, RxText.L_DELETE, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } 
        else 
        {
            int ret = JOptionPane.showConfirmDialog(this, ResImg.Q_DELETE_STUDY, RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
            if (ret != JOptionPane.YES_OPTION) return false;
        }
        try 
        {
            Study study = cstudy.getStudy();
            m_ImagingProxy.deleteStudy(study);
            m_ImgContext.removeStudy(study.getStudyID());
            m_ImageFrame.resetLayout(2);  
            setOverviewImages(false);
            notifyImageLoadListeners();
            return true;
        } 
        catch (Throwable e) 
        {
            String msg = ResImg.E_DELETE_STUDY + " " + cstudy.getStudy().getStudyID() + "\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
        }        
        return false;
    }

    
    /**
     * Wraps the image in a one-element list. The temporary list is cleared after use.
     */
    public boolean moveImage(Component source, CDecodedImage cdimage) 
    {
        ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
        cdimageStack.add(cdimage);
        boolean retValue = moveImage(source, cdimageStack);
        cdimageStack.clear();
        cdimageStack = null;
        return retValue;
    }

    /**
     * Moves images to another patient chosen in a dialog, after permission 76 or another user's
     * approval. The current patient is refused as a target. Each image's UID and storage
     * attributes are rewritten, then its info is updated with the new patient ID and detached from
     * studies. A failed update stops at once with false, so earlier images stay moved.
     */
    public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack) 
    {
        if (!m_CUser.hasPermission(76)) 
        {
            boolean pwdRequired = true;
            if (RxSettings.getGN(7, -1) == 1)
            {
                pwdRequired = false;
            }
            boolean swipeRequired = RxSettings.getGN(12, 0) > 0;
        
            LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_MOVE_IMAGE,
                                                     RxText.T_ERR_APPROVAL, true, swipeRequired);
            approveDlg.setLocationRelativeTo(source);
            CUser cuser = approveDlg.getApproval(this);
            if (cuser == null || !cuser.hasPermission(76)) 
            {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_MOVE, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(m_MainFrame, m_App.getResourceProxy(),false);

        patientSelectionDlg.setVisible(true);
        
        if (patientSelectionDlg.getReturnValue() != JOptionPane.OK_OPTION) return false;
        
        CPatient cpatient = patientSelectionDlg.getSelectedPatient();

        if (cpatient.getPersonID() == m_CPatient.getPersonID()) {
            JOptionPane.showMessageDialog(this, ResImg.E_MOVE_IMAGE, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
            return false;
        }
        for( int i=0; i<cdimageStack.size(); i++ ) // for each selected image
        {
            CDecodedImage cdimage = cdimageStack.get(i);
            try 
            {
                // The study and series UID attributes are replaced by copies with status 3 and the
                // current user as updater. Any failure in this attribute step is only logged and
                // the move continues.
                ImageAttrib aStudyInstanceUID = cdimage.getCImage().getAttrib( CImage.AT_STUDY_INSTANCE_UID );
                if( aStudyInstanceUID!= null )
                {
                    ImageAttrib aNewStudyInstanceUID = new ImageAttrib( aStudyInstanceUID );
                    aNewStudyInstanceUID.setStatus(3);
                    aNewStudyInstanceUID.setUpdatedBy(m_CUser.getPersonID());
                    aNewStudyInstanceUID.setUpdatedDate(0);
                    aNewStudyInstanceUID.setUpdatedTime(0);
                    m_ImagingProxy.updateImageAttrib( aStudyInstanceUID, aNewStudyInstanceUID);
                }
                ImageAttrib aSeriesInstanceUID = cdimage.getCImage().getAttrib( CImage.AT_SERIES_INSTANCE_UID );
                if( aSeriesInstanceUID!= null )
                {
                    ImageAttrib aNewSeriesInstanceUID = new ImageAttrib( aSeriesInstanceUID );
                    aNewSeriesInstanceUID.setStatus(3);
                    aNewSeriesInstanceUID.setUpdatedBy(m_CUser.getPersonID());
                    aNewSeriesInstanceUID.setUpdatedDate(0);
                    aNewSeriesInstanceUID.setUpdatedTime(0);
                    m_ImagingProxy.updateImageAttrib( aSeriesInstanceUID, aNewSeriesInstanceUID);
                }
                // The DICOM storage attribute is forced to 1 when present with another value.
                ImageAttrib attr = cdimage.getCImage().getAttrib(CImage.AT_DICOM_STORAGE);
                if( attr != null && attr.getIntValue() != 1)
                {
                    ImageAttrib aNewattr = new ImageAttrib( attr );
                    aNewattr.setIntValue(1);
                    aNewattr.setUpdatedBy(m_CUser.getPersonID());
                    aNewattr.setUpdatedDate(0);
                    aNewattr.setUpdatedTime(0);
                    m_ImagingProxy.updateImageAttrib( attr, aNewattr);
                         
                }
            }
            catch (Throwable e) 
            {
                String msg = "XRayModule:moveImage() - Error occured while cleaning up study and series instance UIDs"; 
                RxLogWriter.writeLogMsg(msg, true);
            }
            ImageInfo imageInfo = new ImageInfo(cdimage.getImageInfo());
            imageInfo.setPatientID(cpatient.getPersonID());
            imageInfo.setUpdatedBy(m_CUser.getPersonID());
            imageInfo.setUpdatedDate(0);
            imageInfo.setUpdatedTime(0);

            // The CImage carries only the changed info and no pixel data, so the update touches
            // the metadata alone.
            CImage cimage = new CImage(imageInfo,null);

            try 
            {
                m_ImagingProxy.updateImage(cimage);
                m_ImagingProxy.detachImageFromStudies(cimage.getImageInfo());
                
                // The confirmation message appears once, after the last image of the list has been
                // moved.
                if( i==cdimageStack.size()-1 )
                {
                    String msg = ResImg.L_IMAGE_MOVED_TO + " " + cpatient.getName(RxSettings.getGN(51,0)) ;
                    JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);
                }
            } 
            catch (Throwable e) 
            {
                String msg = ResImg.E_UPDATE_IMAGE + " " + cdimage.getImageID() + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
                return false;
            }        
            if( m_ImgContext.removeImage(cdimage.getImageID())) 
            {
            }
        }
        // Studies are reloaded and images reattached, because detaching changed which study images
        // exist.
        m_ImgContext.loadStudies(m_ImagingProxy);
        m_ImgContext.addImagesToStudies();
        setOverviewImages(false);
        
        return true;
    }

    public ImgContext getImageContext() {
        return m_ImgContext;
    }
    
    public IRxApplication getApp() {
        return m_App;
    }

    /**
     * Asks for delete approval and then always for confirmation. Shapes are reset before the
     * server delete, and the local info gets status 3. Studies are reloaded only when the image
     * was actually in the context. Failures are shown and return false.
     */
    public boolean deleteImage(Component source, CDecodedImage cdimage) 
    {
        if (!authorizedForDelete(this)) return false;

        int ret = JOptionPane.showConfirmDialog(source, ResImg.Q_DELETE_IMAGE, RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
        if (ret != JOptionPane.YES_OPTION) return false;

        try 
        {
            CImage cimage = cdimage.getCImage();
            cimage.resetShapes();
            m_ImagingProxy.deleteImage(cdimage.getCImage());
            cdimage.getCImage().getImageInfo().setStatus(3);
            if (m_ImgContext.removeImage(cdimage.getImageID())) {
                m_ImgContext.loadStudies(m_ImagingProxy);
                m_ImgContext.addImagesToStudies();
            }
            setOverviewImages(false);
            notifyImageLoadListeners();
            return true;
        } 
        catch (Throwable e) 
        {
            String msg = ResImg.E_DELETE_IMAGE + " " + cdimage.getImageID() + "\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
        }        
        return false;
    }

    /**
     * Wraps the image in a one-element list for the list variant.
     */
    public boolean inactivateImage(Component source, CDecodedImage cdimage) 
    {
        ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
        cdimageStack.add(cdimage);
        boolean retValue = inactivateImage(source, cdimageStack);
        cdimageStack.clear();
        cdimageStack = null;
        return retValue;
    }
    
    public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimage) 
    {
        return inactivateImage(source, cdimage, false);
    }

    /**
     * A user with neither permission 75 nor 77 needs an approver holding either. Permitted users
     * confirm instead, and the question names the count for several images. Each image's info is
     * updated to status 5 and the server's copy replaces the local info. Failures are shown, the
     * loop goes on, and false is returned if any failed.
     */
    public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack, boolean attachment) 
    {
        if (!m_CUser.hasPermission(75) && !m_CUser.hasPermission(77))
        {
            boolean pwdRequired = true;
            if (RxSettings.getGN(7, -1) == 1)
            {
                pwdRequired = false;
            }
            boolean swipeRequired = RxSettings.getGN(12, 0) > 0;
        
            LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_INACTIVATE_IMAGE,
                                                     RxText.T_ERR_APPROVAL, true, swipeRequired);
            approveDlg.setLocationRelativeTo(source);
            CUser cuser = approveDlg.getApproval(this);
            // Grouping: the approval fails when there is no approver, or when the approver has
            // neither permission.
            if (cuser == null || !cuser.hasPermission(75) && !cuser.hasPermission(77)) 
            {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_INACTIVATE, RxText.L_INACTIVATE, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } 
        else 
        {
            int ret = 0;
            if (cdimageStack.size() > 1)
            {
                ret = JOptionPane.showConfirmDialog(source, ResImg.Q_INACTIVATE_IMAGES1, RxText.L_INACTIVATE + " " + cdimageStack.size() + " " + ResImg.Q_INACTIVATE_IMAGES2, JOptionPane.YES_NO_OPTION);
            } 
            else
            {
                ret = JOptionPane.showConfirmDialog(source, ResImg.Q_INACTIVATE_IMAGE, RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
            }
        
            if (ret != JOptionPane.YES_OPTION) 
            {
                return false;
            }
        }
        boolean retValue = true;
        for (CDecodedImage cdimage : cdimageStack)
        {
            try 
            {
                ImageInfo imageInfo = cdimage.getCImage().getImageInfo();
                ImageInfo oldImageInfo = new ImageInfo(imageInfo);
                imageInfo.setStatus(5);
                imageInfo.setUpdatedBy(m_CUser.getPersonID());
                imageInfo.setUpdatedDate(0);
                imageInfo.setUpdatedTime(0);
                // updateImageInfo gets both the old and the new info. The old copy was taken
                // before any field changed.
                imageInfo = m_ImagingProxy.updateImageInfo(oldImageInfo,imageInfo);
                cdimage.getCImage().setImageInfo(imageInfo);                
                m_ImgContext.removeImage(cdimage.getImageID());
            } 
            catch (Throwable e) 
            {
                String msg = ResImg.E_DELETE_IMAGE + " " + cdimage.getImageID() + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
                retValue = false;
            }        
        }
        // Studies are reloaded once after the loop, not per image, so the list is refreshed even
        // when some images failed.
        m_ImgContext.loadStudies(m_ImagingProxy);
        m_ImgContext.addImagesToStudies();
        setOverviewImages(false);
        notifyImageLoadListeners();
        return retValue; 
    }
    public boolean getSelectedAsFullSized(){ return false;}









    /**
     * With a reset, the navigator and the frame layout start over. When the context has loaded,
     * thumbnails are reset without deselecting, the navigator state is saved when not resetting,
     * and both overview panels and radiology thumbnails are refreshed. Otherwise both panels are
     * cleared.
     */
    public void setOverviewImages(boolean resetImageFrame)
    {
        if (resetImageFrame)
        {
            m_IntraNavigatorState.initState(); 
        }

        if (resetImageFrame)
        {
            m_ImageFrame.resetLayout(2);
        } 

        if (m_ImgContext!=null && m_OverviewPanel!=null &&
            m_ImgContext.imagesLoaded())
        {
            m_ImgContext.resetThumbnails(false);
            boolean setDefaultState = resetImageFrame;        
            if (!setDefaultState)
            {
                // Saving the navigator state before setImages lets the panels keep their current
                // position when setDefaultState is false.
                m_OverviewPanel.saveNavigatorState();
                if (m_OverviewPopup!=null)
                {
                    m_OverviewPopup.saveNavigatorState();
                }
            }
            m_OverviewPanel.setImages(m_ImgContext, setDefaultState);
            if (m_OverviewPopup!=null)
            {
                m_OverviewPopup.setImages(m_ImgContext, setDefaultState);
            }
            if (m_RadiologyController!=null)
            {
                m_RadiologyController.updateThumbnails(m_ImgContext);
            }
        }
        else 
        {
            m_OverviewPanel.clearImages();  
            if (m_OverviewPopup!=null)
            {
                m_OverviewPopup.clearImages();
            }
        }
        
        repaint();
    }
    
    
    /**
     * Creates the radiology module only when feature 25 is licensed. It returns the module's
     * shared instance and stores its controller for thumbnail updates.
     */
    protected RadiologyModule createRadiologyModule()
    {
        RadiologyModule module = null;
        if (this.m_App.isModuleOrFeatureLicensed(25))
        {
            RadiologyModule.createModule(m_App, this, m_ImageFrame, this);
            module = RadiologyModule.getInstance();
            m_RadiologyController = module.getRadiologyController();
        }
        return module;
    }
    
    
    /**
     * createButtons fills the group lists first. The toolbar paints normally and then draws a
     * rounded-corner icon at its bottom-left. The capture group is added only when the DIDAPI
     * wrapper loaded, 2-pixel struts separate the groups, and glue pushes them to the left.
     */
    protected void createToolBar()
    {
        createButtons();

        final ImageIcon rc = ResBase.loadIcon("i_rounded_corner.png");
        
        m_ToolBarPanel = new GradientJPanel(new Color(222, 228, 241), false, false)
        {
            @Override
            public void paint(Graphics g)
            {
                super.paint(g);
                // The icon's y is the toolbar height minus the icon height. For example, a
                // 40-pixel toolbar and a 6-pixel icon draw it at y 34.
                rc.paintIcon(m_ToolBarPanel, g, 0, m_ToolBarPanel.getHeight() - rc.getIconHeight());
            }
        };

        m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));
        m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        // Registers the panel with the shared toolbar registry under the horizontal 2D imaging
        // key.
        RomexisToolBar.registerMainToolBar(m_ToolBarPanel, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL,
            ResBase.L_TOOLBAR_2DIMAGING_HORIZONTAL);

        if (m_DidapiWrapper!=null)
        {
            m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G0, m_CaptureButtons, 0, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S1));
        }
        m_ToolBarPanel.add(Box.createHorizontalStrut(2));
        m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G1, m_InputButtons, 0, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S2));
        m_ToolBarPanel.add(Box.createHorizontalStrut(2));
        m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G2, m_ViewButtons, 0, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S3));
        m_ToolBarPanel.add(Box.createHorizontalStrut(2));
        m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3, m_OutputButtons, 0, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S4));
        m_ToolBarPanel.add(Box.createHorizontalStrut(2));


        m_ToolBarPanel.add(Box.createHorizontalGlue());
        m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ToolBarPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
    }

    /**
     * Each button goes into m_Buttons, so setPatient can switch it, and into one group list.
     * License checks and local settings decide which optional buttons are added. A button created
     * but left out of the lists is never shown or enabled.
     */
    protected void createButtons()
    {
        Action action = null;
        AbstractButton button = null;

        if (m_DidapiWrapper!=null)
        {
            // 1) ----- Pan-Exp
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onCapturePan();
                }
            };
            // isFirst marks the first button of the row. It is the panoramic button when DIDAPI
            // loaded, and the camera button otherwise.
            boolean isFirst = true;
            button = createButton(action, ResImg.loadIcon("icon_xpan.png"), ResImg.loadIcon("icon_xpan_s.png"),
                ResImg.loadIcon("icon_xpan_h.png"), ResImg.L_PANORAMIC_EXP, false, isFirst, ResImg.L_TB_H_PAN_EXP);
            m_Buttons.add(button);
            m_CaptureButtons.add(button);

            // 2) ----- Ceph-Exp
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onCaptureCeph();
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_xceph.png"), ResImg.loadIcon("icon_xceph_s.png"),
                ResImg.loadIcon("icon_xceph_h.png"), ResImg.L_CEPHALOMETRIC_EXP, false, false, ResImg.L_TB_H_CEPH_EXP);
            m_Buttons.add(button);
            m_CaptureButtons.add(button);

            // 3) ----- Intra-Exp-Study
            if (this.m_App.isModuleOrFeatureLicensed(20))
            {
                action = new AbstractAction()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        onCaptureIntra(true, false);
                    }
                };
                button = createButton(action, ResImg.loadIcon("icon_xintra_study.png"), ResImg.loadIcon("icon_xintra_study_s.png"),
                        ResImg.loadIcon("icon_xintra_study_h.png"), ResImg.L_INTRA_STUDY_EXP, false, false, ResImg.L_TB_H_INTRA_STUDY);
                m_Buttons.add(button);
                m_CaptureButtons.add(button);
            }

            // 4) ----- Intra-Exp
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onCaptureIntra(false, false);
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_xintra.png"), ResImg.loadIcon("icon_xintra_s.png"),
                ResImg.loadIcon("icon_xintra_h.png"), ResImg.L_INTRA_EXP, false, false, ResImg.L_TB_H_INTRA_EXP);
            m_Buttons.add(button);
            m_CaptureButtons.add(button);

            // 5) ---- Intra Psp
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The PSP action passes the clicked button as the source component of the
                    // exposure.
                    onExposePsp((Component) e.getSource());
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_xintra_psp.png"), ResImg.loadIcon("icon_xintra_psp_s.png"),
                ResImg.loadIcon("icon_xintra_psp_h.png"), ResImg.L_INTRA_PSP_EXP, false, false, ResImg.L_TB_H_INTRA_PSP); 
            m_Buttons.add(button);
            m_CaptureButtons.add(button);

        }

        // 6) ----- Cam
        boolean isFirst = (m_DidapiWrapper==null);
        // The camera button needs no DIDAPI. It starts the external camera process through
        // onCaptureCam.
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onCaptureCam();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_cam.png"), ResImg.loadIcon("icon_cam_s.png"),
            ResImg.loadIcon("icon_cam_h.png"), ResImg.L_CAPTURE_CAM, false, isFirst, ResImg.L_TB_H_INTRA_CAM);
        m_Buttons.add(button);
        m_InputButtons.add(button);
        
        // 6b) ---- Scanner
        createScannerButton();

        // 7) --- Twain
        createTwainButtons();


        // 8) ----- Import
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onImportImage();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_import.png"), ResImg.loadIcon("icon_import_s.png"),
            ResImg.loadIcon("icon_import_h.png"), ResImg.TIP_IMPORT, false, false, ResImg.L_TB_H_IMPORT_IMAGE);
        m_Buttons.add(button);
        m_InputButtons.add(button);

        // 9) --- Dicom Import
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onImportDicomImage();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_import_dicom.png"), ResImg.loadIcon("icon_import_dicom_s.png"),
            ResImg.loadIcon("icon_import_dicom_h.png"), ResImg.TIP_IMPORT_DICOM, false, false, ResImg.L_TB_H_DICOM_IMPORT);
        m_Buttons.add(button);
        m_InputButtons.add(button);

        // 10) - Dicomdir Import
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onImportDicomDirImages();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_import_dicomdir.png"),
            ResImg.loadIcon("icon_import_dicomdir_s.png"), ResImg.loadIcon("icon_import_dicomdir_h.png"),
            ResImg.TIP_IMPORT_DICOMDIR, false, false, ResImg.L_TB_H_DICOMDIR_IMPORT);
        m_Buttons.add(button);
        m_InputButtons.add(button);

        // 11) - New Study
        if (this.m_App.isModuleOrFeatureLicensed(20))
        {
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onNewStudy();
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_new_study.png"),
                ResImg.loadIcon("icon_new_study_s.png"), ResImg.loadIcon("icon_new_study_h.png"),
                ResImg.TIP_NEW_STUDY, false, true, ResImg.L_TB_H_NEW_STUDY);
            m_Buttons.add(button);
            m_ViewButtons.add(button);
        }

        // 12) ---- Navigator
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onShowOverview(e);
            }
        };
        m_ButtonShowOverview = createButton(action, ResImg.loadIcon("icon_navigator.png"),
            ResImg.loadIcon("icon_navigator_s.png"), ResImg.loadIcon("icon_navigator_h.png"),
            ResImg.TIP_IMAGE_BROWSER, true, false, ResImg.L_TB_H_IMAGE_BROWSER);
        // The toggle starts selected because the overview is visible when the module is first
        // shown.
        m_ButtonShowOverview.setSelected(true);
        m_Buttons.add(m_ButtonShowOverview);
        m_ViewButtons.add(m_ButtonShowOverview);

        // 13) ---- Set layout
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onSelectLayout();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_layout.png"), ResImg.loadIcon("icon_layout_s.png"),
            ResImg.loadIcon("icon_layout_h.png"), ResImg.TIP_SET_LAYOUT, false, false, ResImg.L_TB_H_SET_LAYOUT);
        m_Buttons.add(button);
        m_ViewButtons.add(button);

        // 14) --- Close all
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onCloseAll();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_close_all.png"), ResImg.loadIcon("icon_close_all_s.png"),
            ResImg.loadIcon("icon_close_all_h.png"), ResImg.TIP_CLOSE_ALL, false, false, ResImg.L_TB_H_CLOSE_ALL);
        m_Buttons.add(button);
        m_ViewButtons.add(button);

        // 15) --- Export image
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onExportImage();
            }
        };
        m_ButtonExport = createButton(action, ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("icon_export_s.png"),
            ResImg.loadIcon("icon_export_h.png"), ResImg.TIP_EXPORT, false, true, ResImg.L_TB_H_EXPORT_IMAGE);
        m_Buttons.add(m_ButtonExport);
        m_OutputButtons.add(m_ButtonExport);

        // 16) --- Dicom Export image
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onExportDicomImage();
            }
        };
        m_ButtonExport = createButton(action, ResImg.loadIcon("icon_export_dicom.png"),
            ResImg.loadIcon("icon_export_dicom_s.png"), ResImg.loadIcon("icon_export_dicom_h.png"),
            ResImg.TIP_EXPORT_DICOM, false, true, ResImg.L_TB_H_DICOM_EXPORT);
        m_Buttons.add(m_ButtonExport);
        m_OutputButtons.add(m_ButtonExport);

        // 17) --- Export Dicom-Dir
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onExportDicomDir();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_export_dicomdir.png"),
            ResImg.loadIcon("icon_export_dicomdir_s.png"), ResImg.loadIcon("icon_export_dicomdir_h.png"),
            ResImg.TIP_EXPORT_DICOMDIR, false, false, ResImg.L_TB_H_DICOMDIR_EXPORT);
        m_Buttons.add(button);
        m_OutputButtons.add(button);

        // 18) --- Print Editor
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onPrintEditor(false);
            }
        };
        m_ButtonPrintEditor = createButton(action, ResImg.loadIcon("icon_print_editor.png"),
            ResImg.loadIcon("icon_print_editor_s.png"), ResImg.loadIcon("icon_print_editor_h.png"),
            ResImg.TIP_PRINT_EDITOR, false, false, ResImg.L_TB_H_PRINT_EDITOR);
        m_Buttons.add(m_ButtonPrintEditor);
        m_OutputButtons.add(m_ButtonPrintEditor);

        // 18.1) --- Dicom Print Editor
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onPrintEditor(true);
            }
        };
        m_ButtonDicomPrintEditor = createButton(action, ResImg.loadIcon("icon_dicom_print_editor.png"),
            ResImg.loadIcon("icon_dicom_print_editor_s.png"), ResImg.loadIcon("icon_dicom_print_editor_h.png"),
            ResImg.TIP_DICOM_PRINT_EDITOR, false, false, ResImg.L_TB_H_DICOM_PRINT);

        // The DICOM print editor needs license 7 or 8. DICOM storage needs license 8.
        boolean dicomprintEnabled = this.m_App.isModuleOrFeatureLicensed(7);
        boolean dicomfullEnabled = this.m_App.isModuleOrFeatureLicensed(8);

        if (dicomprintEnabled || dicomfullEnabled)
        {
            m_Buttons.add(m_ButtonDicomPrintEditor);
            m_OutputButtons.add(m_ButtonDicomPrintEditor);
        }

        // 19) --- Dicom Storage
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onDicomStorage(false);
            }
        };
        m_ButtonDicomStorage = createButton(action, ResImg.loadIcon("icon_dicom_storage.png"),
            ResImg.loadIcon("icon_dicom_storage_s.png"), ResImg.loadIcon("icon_dicom_storage_h.png"),
            ResImg.TIP_DICOM_STORAGE, false, false, ResImg.L_TB_H_DICOM_STORAGE);
        if (dicomfullEnabled)
        {
            m_Buttons.add(m_ButtonDicomStorage);
            m_OutputButtons.add(m_ButtonDicomStorage);
        }

        // 20) --- Launch App
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onLaunchApp();
            }
        };
        m_ButtonLaunchApp = createButton(action, ResImg.loadIcon("icon_launch_app.png"),
            ResImg.loadIcon("icon_launch_app_s.png"), ResImg.loadIcon("icon_launch_app_h.png"),
            ResImg.TIP_LAUNCH_APP, false, false, ResImg.L_TB_H_LAUNCH);
        String launchToolTip = ResImg.TIP_LAUNCH_APP;

        // The tooltip shows the name of the default launch target when one is configured.
        // Otherwise the generic tooltip stays.
        LaunchTarget target = DbTools.getDefaultLaunchTarget(this.m_BaseProxy, 4, null,
            this.m_CLocalSettings, 33);
        if (target != null && target.getName() != null)
        {
            launchToolTip = target.getName();
        }

        m_ButtonLaunchApp.setToolTipText(launchToolTip);
        m_Buttons.add(m_ButtonLaunchApp);
        m_OutputButtons.add(m_ButtonLaunchApp);

        // 21) --- Send to iPhone
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onSendToiPhone();
            }
        };
        m_ButtonSendiPhone = createButton(action, ResImg.loadIcon("i_send_iphone.png"),
            ResImg.loadIcon("i_send_iphone_s.png"), ResImg.loadIcon("i_send_iphone_h.png"),
            ResImg.TIP_SEND_TO_IPHONE, false, false, ResImg.L_SEND_TO_IPHONE);
        // The send-to-phone button appears only when local setting 403 equals 1.
        if (CLocalSettings.getIntVal(403) == 1)
        {
            m_Buttons.add(m_ButtonSendiPhone);
            m_OutputButtons.add(m_ButtonSendiPhone);
        }

        // The same setting and default as in loadServices, so the cloud button exists exactly when
        // the cloud service was fetched.
        if (CLocalSettings.getIntVal(407, 1) == 1)
        {
            // 22) --- Cloud Export
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onCloudExport();
                }
            };
            button = createButton(action, ResImg.loadIcon("i_cloud_export.png"),
                ResImg.loadIcon("i_cloud_export_s.png"), ResImg.loadIcon("i_cloud_export_h.png"), ResImg.TIP_EXPORT_CLOUD,
                false, false, ResImg.L_TB_H_CLOUD_EXPORT);
            m_Buttons.add(button);
            m_OutputButtons.add(button);
        }

        // The same setting and default as in loadServices for the DDX service.
        if (CLocalSettings.getIntVal(406, 0) == 1)
        {
            // 23) --- DDX Export
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onDDXExport();
                }
            };
            button = createButton(action, ResImg.loadIcon("i_ddx_export.png"), ResImg.loadIcon("i_ddx_export_s.png"),
                ResImg.loadIcon("i_ddx_export_h.png"), ResImg.TIP_EXPORT_DDX, false, false, ResImg.L_TB_H_DDX_EXPORT);
            m_Buttons.add(button);
            m_OutputButtons.add(button);

        }

        // 24) --- Ceph-Module
        if (this.m_App.isModuleOrFeatureLicensed(29))
        {
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onLaunchCephModule();
                }
            };
            button = createButton(action, ResImg.loadIcon("i_ceph_module.png"), ResImg.loadIcon("i_ceph_module_s.png"),
                ResImg.loadIcon("i_ceph_module_h.png"), ResImg.TIP_CEPH_MODULE, false, false, ResImg.L_CEPH_MODULE);
            m_Buttons.add(button);
            m_OutputButtons.add(button);

        }

        // 25) --- Partition image
        if (this.m_App.isModuleOrFeatureLicensed(20))
        {
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onPartitionImage();
                }
            };
            // The partition button reuses the new-study icons for its selected and rollover
            // states.
            button = createButton(action, ResImg.loadIcon("i_partition_image.png"),
                ResImg.loadIcon("icon_new_study_s.png"), ResImg.loadIcon("icon_new_study_h.png"),
                ResImg.TIP_PARTITION_IMAGE, false, true, ResImg.L_PARTITION_IMAGE);
            m_Buttons.add(button);
            m_OutputButtons.add(button);
        }

    }

	
	///the current patient of this module
	/** The loader that holds the images and studies
	 * @see ImgLoader
	 */
	/** the current worklist entry
	 */
    
//DIDAPI
	/** the DIDAPI wrapper
	 * @see DidapiWrapper
	 */
	/** A list of all the toolbar buttons
	 */
	/** A list of the image input buttons
	 */
	/** the image thumbnail panel
	 * @see ImgOverviewPanel2
	 */
	/**The image viewer
	 * @see MainImageFrame
	 */
	/**used for sorting in SmartPan
	 */
	/** are we currently capturing with DIDAPI
	 */
	/** used as owner of dialogs
	 * @see JOptionPane#showMessageDialog(Component parentComponent, Object message, String title, int messageType) API
	 */
	private Frame m_Owner;

	/**
	 * The scanner acquire button is added only when local setting 308 equals 1. Otherwise it is
	 * built but never shown.
	 */
	private void createScannerButton()
	{
		Action action;


		action = action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				boolean bCalledByPmBR = false;
				onProScannerAcquire(bCalledByPmBR);
			}
		};
		AbstractButton button = createButton(action,
				ResImg.loadIcon("icon_twain_psp_scanner.png"),
				ResImg.loadIcon("icon_twain_psp_scanner_s.png"),
				ResImg.loadIcon("icon_twain_psp_scanner_h.png"),
				ResImg.L_INTRA_PSP_EXP, false, false, ResImg.L_TB_H_PROSCANNER);

		if(m_CLocalSettings.getIntVal(308) == 1) {
			m_Buttons.add(button);
			m_InputButtons.add(button);
		}
	}

	/**
	 * Adds the TWAIN source-settings button and the generic acquire button, then one acquire
	 * button per TWAIN source stored in the database that setting 13 enables. Icons, tooltip and
	 * title come from source settings 16 to 18, 15 and 14, with the generic icons as defaults.
	 */
	private void createTwainButtons()
	{
		Action action = new AbstractAction()
		{

			public void actionPerformed(ActionEvent e)
			{
				//select the TWAIN input source
				onTwainSelectSource();
			}
		};
		AbstractButton button = createButton(action,
				ResImg.loadIcon("icon_twain_source.png"),
				ResImg.loadIcon("icon_twain_source_s.png"),
				ResImg.loadIcon("icon_twain_source_h.png"),
				ResImg.TIP_TWAIN_SOURCE, false, false, ResImg.L_TB_H_TWAIN_SETUP);

		m_Buttons.add(button);
		m_InputButtons.add(button);
		action = new AbstractAction()
		{

			public void actionPerformed(ActionEvent e)
			{
				boolean bCalledByPmBR = false;

				onTwainAcquire(bCalledByPmBR);
			}
		};
		button = createButton(action, ResImg
				.loadIcon("icon_twain.png"), ResImg
				.loadIcon("icon_twain_s.png"), ResImg
				.loadIcon("icon_twain_h.png"), ResImg.TIP_TWAIN, false, false, ResImg.L_TB_H_TWAIN_CAPTURE);

		m_Buttons.add(button);
		m_InputButtons.add(button);

//add a button for each enabled TWAIN source
		HashSet <TwainSource> sources = TwainSource.getTwainSourcesFromDb();
		for(TwainSource ts : sources) {
			// Sources whose setting 13 is 0 or missing are skipped.
			if(ts.getIntSetting(13, 0) == 0) //missing -> disabled
				continue;
			String toolbarIcon = ts.getStringSetting(16, "icon_twain.png");
			String selectedIcon = ts.getStringSetting(17, "icon_twain_s.png");
			String rolloverIcon = ts.getStringSetting(18, "icon_twain_h.png");

			action = new AbstractAction()
			{

				public void actionPerformed(ActionEvent e)
				{
					boolean bCalledByPmBR = false;
					// The action captures this loop's source, so each button acquires from its own
					// source with its own settings.
					onTwainAcquire(bCalledByPmBR, ts);
				}
			};
			button = createButton(action, ResImg.loadIcon(toolbarIcon), ResImg.loadIcon(selectedIcon), ResImg.loadIcon(rolloverIcon), ts.getStringSetting(15,""),
				false, false, ts.getStringSetting(14, ""));

			m_Buttons.add(button);
			m_InputButtons.add(button);
		}
	}

/**
 * Modified frame content is saved before the ceph module starts, so it works on stored data.
 */
private void onLaunchCephModule()
{
	m_ImageFrame.saveModified();
	m_ImageFrame.launchCephModule(this, m_CPatient, m_ClientWorkstation.getDeviceID(), m_OverviewPanel, m_ResourceProxy);
}
/**
 * A shared factory for toolbar buttons. A toggle button is made when requested, icons are set when
 * given, and the button starts disabled until setPatient. Its minimum, preferred and maximum sizes
 * are fixed to the icon's size, so a 32x32 icon gives a 32x32 button. The icon must not be null,
 * because its image is read for the size.
 */
public static AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, boolean toggleButton, boolean isFirst, String textTitle)
{
	action.putValue(Action.SHORT_DESCRIPTION, toolTip);
	AbstractButton button;
	if(toggleButton)
		button = new JToggleButton(action);
	else
		button = new JButton(action);
	if(icon != null)
		button.setIcon(icon);
	if(selectedIcon != null)
	{
		button.setSelectedIcon(selectedIcon);
		button.setPressedIcon(selectedIcon);
	}
	if(rolloverIcon != null)
		button.setRolloverIcon(rolloverIcon);
	button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
	button.setAlignmentX(LEFT_ALIGNMENT);
	button.setEnabled(false);
	Image image = icon.getImage();
	int w = image.getWidth(null);
	int h = image.getHeight(null);
	button.setMinimumSize(new Dimension(w, h));
	button.setPreferredSize(new Dimension(w, h));
	button.setMaximumSize(new Dimension(w, h));
	if(textTitle != null)
	{
		button.putClientProperty("Romexis.ButtonTitle", textTitle);
	}

	return button;
}
/**given a list of images, add them and the study to m_ImgContext, do a sort and a drawing
 * @param images
 * @param cstudy
 * @param studyView
 * @param layoutType the layout for the image frame
 */
	private void setCapturedImages(AbstractList <CDecodedImage> images, CStudy cstudy, boolean studyView, int layoutType)
	{
		// Does nothing for a null list. Otherwise it adds the images and optional study to the
		// context, sorts, notifies listeners and resets the overview and frame. The study layout
		// is then shown in study view, or the frame is reset to layoutType and each image is
		// opened at full size.
		Frame frame = m_MainFrame;

		if(images != null) {
			m_ImgContext.addImages(images);
			if(cstudy != null)
				m_ImgContext.addCStudy(cstudy);
			m_ImgContext.sortData();
			notifyImageLoadListeners();

			boolean resetImageFrame = true;
			setOverviewImages(resetImageFrame);

			if(cstudy != null && studyView)
				setStudyLayout(cstudy);
			else {
				m_ImageFrame.resetLayout(layoutType);
				for(CDecodedImage cdimage : images)
					if(cdimage != null)
						addImageToFrame(cdimage);
			}

			revalidate();
		}
	}

/** capture an image of type imageType
 * @param imageType 2 cephalo, else pano
 * @param cstudy can be null
 * @return the captured image
 */
	private CDecodedImage captureImage(int imageType, CStudy cstudy)
	{
		// Captures a panoramic or ceph exposure in a modal DIDAPI dialog. It checks plans and
		// permissions, honors reprocessing mode, stores the new images and attaches them to a
		// study or plan. It returns the last captured non-SmartPan image, or null.
		Frame frame = m_MainFrame;
		CDecodedImage cdimage = null;
		boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
		String title;
		short deviceType;
		short resolutionMode;
		// Type 2 uses device type 2 and the resolution from global setting 126. Any other type
		// uses device type 1 and setting 111.
		if(imageType == 2)
		{
			title = ResImg.L_CEPHALOMETRIC_EXP;
			deviceType = 2;
			resolutionMode = (short) RxSettings.getGN(126, 0);
		}
		else
		{
			title = ResImg.L_PANORAMIC_EXP;
			deviceType = 1;
			resolutionMode = (short) RxSettings.getGN(111, 0);
		}

		title += " - " + XRayModule.getPatientNameString(m_CPatient);
//check on user permissions
		CImagingPlan cimagingPlan = getPlanForImageType(imageType, 0);
		// Capturing without a plan needs permission 74. Failing that, the patient's type attribute
		// must be 2 and the user must hold permission 79.
		if(cimagingPlan == null && ! m_CUser.hasPermission(74))
        {
			int patientType = -1;
        	if(m_CPatient != null) 
        		patientType = m_CPatient.getAttribInt(CPerson.AT_PATIENT_TYPE, -1);
        	if (m_CPatient == null || patientType != 2 || !m_CUser.hasPermission(79))                                      	
            {
        		JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_XRAY, title,
        								JOptionPane.WARNING_MESSAGE);
    			return null;			// when no images need to be returned
        	}
        	else {
        		System.out.println("XRayModule:captureImage:permission for virtual patients");
        	}
	    }
		// When the caller gave no study, the plan's study or template supplies one.
		if(cimagingPlan != null && cstudy == null)
			cstudy = getStudyForImagingPlan(cimagingPlan);

		//if we are reprocessing, skip the capture here
		if(m_CLocalSettings.getIntVal(40) == 1)
			return onDidapiReprocessing(deviceType);
		
		// m_DIDAPICapturing brackets the setVisible call, so canClose sees a capture for as long
		// as that call blocks.
		DidapiCapturePanDlg panCaptureDlg = new DidapiCapturePanDlg(frame, title, m_ImagingProxy, m_CPatient, isPatientPregnant(), m_WorklistEntry,
				m_CUser, m_ClientWorkstation.getDeviceID(), 
				cimagingPlan, m_DidapiWrapper, deviceType, resolutionMode, m_CLocalSettings, dicomfullEnabled);
		m_DIDAPICapturing = true;
		panCaptureDlg.setVisible(true);
		m_DIDAPICapturing = false;
//save the last captured Image Location to localSettings
		if(panCaptureDlg.getReturnValue() == 0)
		{
			// The last capture path is stored in local setting 43, which onDidapiReprocessing
			// reads back as a fallback.
			try {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(DidapiCapturePanDlg.m_LastCapture);
				DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, 43, m_ClientWorkstation.getDeviceID(), setting);
			} catch (Throwable e) {
				e.printStackTrace(System.out);
			}

			boolean first = true;
			LinkedList <CDecodedImage> cdimages = panCaptureDlg.getImages();
			// SmartPan images are added together. Without a study, the capture's parameter 1000
			// value is looked up in the SmartPan mode table. On a match, a template whose
			// description equals the mode name becomes a new study saved on the server.
			if(panCaptureDlg.isSmartPan())
			{
				boolean autoStudy = false; //if we had to create a study from a template
				m_ImgContext.addImages(cdimages);
				if(cstudy != null)
					m_ImgContext.addCStudy(cstudy);
				else
				{
//try to detect the program used for SmartPan and create new study
					ImageParam prog = cdimages.getFirst().getCImage().getImageParam(1000);
					Enumeration progs = DidapiParams.m_SmartPanModes.keys();
					if(prog != null)
					{
						boolean match = false;
						int curprogno = (int) prog.getDoubleValue();
						// This name is the fallback when no key matches, but then match stays
						// false and no template lookup happens.
						String progname = "SmartPan + TMJ";
						while(progs.hasMoreElements())
						{
							Integer progno = (Integer) progs.nextElement();
							if(curprogno == progno.intValue())
							{
								match = true;
								progname = DidapiParams.m_SmartPanModes.get(progno);
								break;
							}
						}
						System.out.println("XRayModule:captureImage:auto template:" + match + ":" + progname);
						if(match && progname != null && progname != null)
						{
							ArrayList <CTemplate> ctemplates = null;
							try {
								ctemplates = m_ImagingProxy.selectCTemplates();
							} catch (Throwable ex) {
								ex.printStackTrace(System.out);
								JOptionPane.showMessageDialog(m_Owner, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
							}
							if(ctemplates != null && ! ctemplates.isEmpty()) {
								for(CTemplate ctemp : ctemplates)
								{
									if(ctemp.getDescription().equals(progname))
									{
										Study study = new Study();
										study.setTemplateID(ctemp.getTemplateID());
										
										CStudy ncstudy = new CStudy(study, ctemp); 
										insertNewStudy(ncstudy);
										cstudy = ncstudy;
										autoStudy = true;
										break;
									}
								}
							}
						}
					}
				}
				m_ImgContext.sortData();
				notifyImageLoadListeners();
				if(cstudy != null)
				{
					int slices = panCaptureDlg.getSmartPanSlices();
					// Each slice index gets the next free template slot of this image type, and
					// the dialog files the saved slice there. A failed filing clears cstudy.
					for(int i = 0; i < slices; i++)
					{
						CTemplateImage ctimage = cstudy.getCTemplate().getNextFree(imageType, i, null); // depends on imageType
						System.out.println("XRayModule:captureImage:slot:" + i + ":" + (ctimage != null));
						if(ctimage != null)
						{
							if(!panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, i))
								cstudy = null;
						}
					}
				}
				// An automatically created study keeps the frame as it is and shows the study
				// layout with uniform zoom. Otherwise the slices are sorted and opened as one
				// stack.
				boolean resetImageFrame = true;
				if(autoStudy)
					resetImageFrame = false;
				setOverviewImages(resetImageFrame);

				if(! autoStudy)
				{
					ArrayList <CDecodedImage> cdimageStack = panCaptureDlg.getSmartPanImages();
					Collections.sort(cdimageStack, smartPanComparator);
					m_ImageFrame.addImageToFrame(cdimageStack);
					cdimageStack.clear();
				}
				else
				{
					m_ImageFrame.setStudyLayout(cstudy);
					m_ImageFrame.onZoomUniform();
				}
			}
			else
			{
				// Ordinary captures are added one by one. The study joins the context with the
				// first image only, and each image fills the next free slot at index 0.
				for(CDecodedImage cdimageItem : cdimages)
				{
					cdimage = cdimageItem;
					if(cdimage != null)
					{
						m_ImgContext.addImage(cdimage);
						if(cstudy != null && first)
							m_ImgContext.addCStudy(cstudy);
						m_ImgContext.sortData();
						notifyImageLoadListeners();

						if(cstudy != null)
						{
							CTemplateImage ctimage = cstudy.getCTemplate().getNextFree(imageType, 0, null);
							if(ctimage != null)
								if(!panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, 0))
									cstudy = null;
						}
						boolean resetImageFrame = true;
						setOverviewImages(resetImageFrame);

						m_ImageFrame.addImageToFrame(cdimage);
					}
					first = false;
				}
			}
		}

// in case of a captured image and an existing plan: update the plan
		if(cdimage != null && cimagingPlan != null)
		{
			// Only the non-SmartPan branch assigns cdimage, so the plan update follows that branch
			// alone.
			LinkedList <CDecodedImage> capturedImages = new LinkedList<CDecodedImage>();
			capturedImages.add(cdimage);
			cimagingPlan = updatePlan(capturedImages, cimagingPlan, cstudy);
		}
		return cdimage;
	}

/* let the user reprocess the latest or a chosen DIDAPI exposure, launch DidapiConfig
 * or turn reprocessing off
 */
	private CDecodedImage onDidapiReprocessing(short deviceType)
	{
		// Offers four choices: reprocess the latest exposure, choose a file, start the DIDAPI
		// configuration tool, or turn reprocessing off. A reprocessed file is imported with
		// importImage. The returned image is null on every path, and the result reaches the module
		// through the import instead.
		CDecodedImage cdimage = null;
		boolean mac = UITools.isMac();
        String[] options = null;
        options = new String[]{ResImg.L_REPROCESS_LATEST, ResImg.L_REPROCESS_CHOOSE, ResImg.L_REPROCESS_CALL_DIDAPI, ResImg.L_REPROCESS_TURN_OFF};      
        int selection = JOptionPane.showOptionDialog(this,ResImg.MSG_REPROCESSING_ON,
        		ResImg.MSG_REPROCESSING_TITLE,
        		JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, 
        		null,options,options[0]);
        
//get the last image location, either from DIDAPI, the local settings or the last modified file
    	int strId = 2;
        // The string ID asked from DIDAPI depends on the device type: 2 gives 4, 3 gives 5, 1
        // gives 3 and anything else gives 2. A null answer falls back to local setting 43.
        if(deviceType == 2)
        	strId = 4;
        else if(deviceType == 3)
        	strId = 5;
        else if(deviceType == 1)
        	strId = 3;
        int []arg = new int[2048];
        short [] retVal = new short[1];          
		String last = XRayModule.m_DidapiWrapper.getString(strId, arg, retVal);
		System.out.println("XRayModule:onDidapiReprocessing:Didapi.getString:" + retVal[0] + ":" + last);
		if(last == null)
			last = m_CLocalSettings.getStringVal(43);
				
        //set the output path
        int []fmts = DidapiCaptureDlg.getImageFormat(deviceType);
        String repro;
        String sep = System.getProperty("file.separator");
        String ext = (fmts[0] == 1  ? "jpg" : "tif");
        repro = System.getProperty("java.io.tmpdir")
        + "Repro." + ext;
 
              // Any earlier output file is deleted, so the existence check later proves this run
              // produced it.
              try {
				new File(repro).delete();
			} catch (Exception ex) {
				// ignore
			}


        
        
        // Choice 0 falls back to the file chooser when no previous path exists. A path that is
        // missing or contains LastExp is replaced by the newest file in the temp Images folder. A
        // newest .txt file has its extension stripped, so img01.raw.txt becomes img01.raw.
        if(selection == 0) { //reprocess latest
	        if(last == null || last.length() < 1)
	        	selection = 1;
	        else {
		        if(! new File(last).exists() || last.contains("LastExp")) //try getting the last modified file in the temp Images directory
		        {
		        	File dir = new File(System.getProperty("java.io.tmpdir") + "Images");
		        	if(dir.exists() && dir.isDirectory())
		        	{
		        		long lastmod = 0;
		        		File latest = null;
		        		for(File file : dir.listFiles()) {
		        			if(file.lastModified() > lastmod) {
		        				lastmod = file.lastModified();
		        				latest = file;
		        			}
		        		}
		        		if(latest != null) {
		        			if(latest.getAbsolutePath().endsWith(".txt")) {
		        				int pos = latest.getAbsolutePath().lastIndexOf(".");
		        				if(pos > 0)
		        					last = latest.getAbsolutePath().substring(0, pos);
		        				else
		        					last = null;
		        			}
		        			else
		        				last = latest.getAbsolutePath();
		        		}
		        		else
		        			last = null;
		        	}
		        }
		        if(last == null)
		        	selection = 1;
		        else
		        	XRayModule.m_DidapiWrapper.ReprocessImage(last, repro, (short) fmts[1]);
	        }
        }
        
        // Choice 1 lets the user pick the raw file. A reprocessing result above 1 is reported, and
        // the chosen path is saved to setting 43 for next time.
        if(selection == 1)
        {
        	if(last == null || last.contains("LastExp"))
        		last = System.getProperty("java.io.tmpdir") + "Images";
        	File lastf = new File(last);
        	String initialPath = lastf.getPath();
			RxFileFilter filter = new RxFileFilter();
			filter.addExtension("jpg");
			filter.addExtension("tif");
			filter.addExtension("png");
			filter.addExtension("bmp");
			filter.setDescription("JPG, TIF, PNG & BMP Images");
			
			File[] files = UITools.openFileChooser(m_MainFrame, filter, lastf,
					null, null, false, true, true, false, true);
        	boolean dirSaved = false;
        	if(files != null)
        	{
        		File file = files[0];
        		if(file != null)
        		{
        			String newsel = file.getAbsolutePath();
	        		System.out.println("XRayModule:captureImage:reprocessed fileChooser:sel:" + newsel);
		        	short ret = XRayModule.m_DidapiWrapper.ReprocessImage(newsel, repro, (short) fmts[1]);
		        	if(ret > 1)
		        		DidapiCaptureDlg.showErrorMsg(this, ResImg.MSG_REPROCESSING_ERROR, null, ret, m_DidapiWrapper);
//Remember the selection
					try {
						LocalSetting setting = new LocalSetting();
						setting.setStringValue(newsel);
						DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, 43, m_ClientWorkstation.getDeviceID(), setting);
					} catch (Throwable e) {
						e.printStackTrace(System.out);
					}
	        	}
        	}
        	else
        		System.out.println("XRayModule:captureImage:reprocessed fileChooser cancelled");
        }
            
        
        //import the reprocessed image
        File file = new File(repro);
        // When reprocessing produced a file, it is imported with the import dialog. A successful
        // import refreshes listeners and thumbnails and returns before the choice 2 and 3 handling
        // below.
        if(file.exists()) {
            LinkedList <ImageParam> imageParams = null;
        	
        	if(importImage(ResImg.L_IMPORT, file, false, new ImageInfo(),
   				 false, -1, null, -1.0, true, false, false, imageParams)) {
       			notifyImageLoadListeners();
               	setOverviewImages(false);
               	return cdimage;
        	}
        }
        else
        	System.out.println("XRayModule:captureImage:reprocessed file does not exist:" + repro);

        // Choice 2 starts the DIDAPI configuration tool as a separate process. Choice 3 writes 0
        // to local setting 40, which turns off the reprocessing mode that captureImage checks.
        if(selection == 2)
        {
        	try {
        		if(mac)
        			Runtime.getRuntime().exec("java -Xdock:name=DidapiConfig -jar /Applications/Planmeca/DidapiConfig.app/Contents/Resources/Java/DidapiConfig.jar");
        		else if(RxTools.is64bitWindowsProcess()) {
        	    	Runtime.getRuntime().exec("DidapiConfig.exe");
        		}
        		else
        			Runtime.getRuntime().exec("DidapiConfig.exe");
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(m_Owner, ex.getMessage(),
						ResImg.MSG_REPROCESSING_LAUNCH_ERROR, JOptionPane.ERROR_MESSAGE);
			}
        }
        else if(selection == 3)
		{
			try {
				LocalSetting setting = new LocalSetting();
				setting.setIntValue(0);
				DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, 40, m_ClientWorkstation.getDeviceID(), setting);
			} catch (Throwable e) {
				e.printStackTrace(System.out);
			}
		}
       return cdimage;
	}
/** get the display string of the patient name, with the patient ID first if so set
 * @param cpatient
 */
	public static String getPatientNameString(CPatient cpatient)
	{
		// Global setting 52 selects the ID form and 51 the name order. Setting 57 equal to 1 puts
		// the display ID before the name. The patient must not be null.
		int m_PidUsage = RxSettings.getGN(52, 0);
		int m_nNameDisplayOrder = RxSettings.getGN(51, 0);
		String strIdName;
		int showPatientIDAndName = RxSettings.getGN(57, 0);
		if(showPatientIDAndName == 1)
		{
			strIdName = cpatient.getDispID(m_PidUsage) + " " + cpatient.getName(m_nNameDisplayOrder);
		}
		else
		{
			strIdName = cpatient.getName(m_nNameDisplayOrder);
		}
		return strIdName;
	}



    /**
     * Capture intraoral images with the DIDAPI capture dialog.
     */
    private LinkedList<CDecodedImage> captureIntra(CStudy cstudy, CImagingPlan cplan){
        // Opens the modal intraoral capture dialog with resolution setting 141 and the pregnancy
        // flag and primary-tooth mask from the dental record. It stores the last capture path. A
        // captured image linked to a retake in a study-less plan is added to the retaken image's
        // study. It then shows the images in study view or layout 2.
        Frame frame = m_MainFrame;
        LinkedList<CDecodedImage> capturedImages = null;
        short resolutionMode = (short) RxSettings.getGN(141, 0);
        boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
        DidapiCaptureIntraDlg intraCaptureDlg = new DidapiCaptureIntraDlg(frame, ResImg.L_INTRA_EXP + " - " + getPatientNameString(m_CPatient), 
                m_ImagingProxy, m_CPatient, isPatientPregnant(), getPrimaryToothMask(), 
                m_WorklistEntry, m_CUser, m_ClientWorkstation.getDeviceID(), cstudy, cplan, 
                m_DidapiWrapper, resolutionMode, m_CLocalSettings, dicomfullEnabled);
        m_DIDAPICapturing = true; //are we capturing from the SDK now
        intraCaptureDlg.setVisible(true);
        m_DIDAPICapturing =false; //no more capturing from the SDK
        if(intraCaptureDlg.getReturnValue() == 0){
            try{
                // remember the last capture in this workstation
                LocalSetting setting = new LocalSetting();
                setting.setStringValue(DidapiCaptureIntraDlg.m_LastCapture);
                DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, 43, m_ClientWorkstation.getDeviceID(), setting);
            }catch(Throwable e){
                e.printStackTrace(System.out);
            }

            capturedImages = intraCaptureDlg.getCapturedImages();
            // For each retake plan image whose image ID matches a captured image, the context adds
            // that image to the retaken image's study, and the returned study replaces cstudy.
            if(capturedImages != null && cplan != null && cstudy == null){
                LinkedList<PlanImage> planImages = cplan.getPlanImages();
                for(PlanImage planImage: planImages){
                    int retakeFromID = planImage.getRetakeOfImageID(); // the retake of CImage ID
                    int imageID = planImage.getImageID();
                    if(retakeFromID > 0 && imageID > 0){
                        for (CDecodedImage cdimage: capturedImages){
                            if(cdimage.getImageID() == imageID){
                                try{
                                    cstudy = m_ImgContext.addRetakeToStudy(m_ImagingProxy, retakeFromID, cdimage, m_CUser.getPersonID());
                                }catch(Throwable e){
                                    JOptionPane.showMessageDialog(m_MainFrame, "Failed to add image to study\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE );
                                }
                            }
                        }
                    }
                }
            }
            // if it wasn't a study, use no study for the images
            if(cstudy != null && (cstudy.getStudy() == null || cstudy.getStudy().getStudyID() == 0)){
                cstudy = null;
            }
            setCapturedImages(capturedImages, cstudy, cstudy != null, 2);
        }        
        return capturedImages;
    }


    /**
     * Show or hide the thumbnail overview panel
     */
    public void showOverview(boolean isShown){
        // Sets the toggle and runs the same handler a click would, so state and layout cannot
        // drift apart.
        m_ButtonShowOverview.setSelected(isShown);
        onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null)); // ensure the thumbnail panel is shown as expected
        revalidate();
        repaint();
    }

    /**
     * When shown, the overview takes its stored dragged height if positive, and otherwise its
     * minimum height. The upper panel takes the rest. When hidden, the upper panel covers the
     * whole module.
     */
    protected void onShowOverview(ActionEvent e){
        AbstractButton source = (AbstractButton) e.getSource();
        m_OverviewPanel.setVisible(source.isSelected()); 
        if(source.isSelected()){
            int ho = m_OverviewPanel.getMinimumSize().height; // default, small height
            // use the overview panel height stored earlier
            if(m_OverviewPanel.m_StoredHeight > 0) {
                ho = m_OverviewPanel.m_StoredHeight;
                System.out.println("XRayModule:onShowOverview:using stored height:" + ho);
            }
            Dimension size = getSize();
            Dimension lower = new Dimension(size.width, ho);
            Dimension upper = new Dimension(size.width, size.height - ho);
            m_UpperPanel.setBounds(0,0,upper.width, upper.height);
            m_OverviewPanel.setBounds(0, upper.height, lower.width, lower.height);
        }
        else{
            int ho = m_OverviewPanel.getPreferredSize().height;
            Dimension size = getSize();
            m_UpperPanel.setBounds(0,0,size.width, size.height);
        }
        repaint();
    }    

    /**
     * Display the layout chooser dialog and on ok set the selected layout.
     */

    protected void onSelectLayout(){
        // A confirmed layout is applied with the template reset. A failure is only printed.
        ImageLayout layout = m_ImageFrame.getCurrentLayout();
        LayoutChooserDlg layoutDlg = new LayoutChooserDlg(m_MainFrame, layout);
        layoutDlg.setVisible(true);
        if(layoutDlg.getReturnValue() == 0){
            try {
                layout = layoutDlg.getSelectedLayout();
                if (layout != null) {
                    boolean resetTemplate = true;
                    m_ImageFrame.setImageLayout(layout, resetTemplate);
                    repaint();
                }
            } catch (Throwable ex) {
                ex.printStackTrace(System.out);
            }
        }
    }
    
    /**
     * After closing all images, the overview is shown again if it was hidden, so the user can pick
     * new images.
     */
    protected void onCloseAll(){
            m_ImageFrame.closeAll();
                if (!m_OverviewPanel.isVisible()) {
                    showOverview(true);
    }
    }

    /**
     * Capture the panoramic image
     */
    public void onCapturePan(){    
        captureImage(1, null);
    }

    /**
     * Capture the ceph image
     */
    public void onCaptureCeph(){
        captureImage(2, null);
    }
    
    /**
     * allow plan to be null
     */
    public void onCaptureIntra(boolean useStudy, boolean allowWithoutStudy){
        // Intraoral capture uses image type 3. With a study, only plans with a template are
        // offered, and without one, only plans without a template.
        int planType = useStudy ?  1 : 2;
        CImagingPlan cimagingPlan = getPlanForImageType(3, planType);
        // a plan is needed 
        if(cimagingPlan == null && !m_CUser.hasPermission(74)){
            int patientType = -1;
            if( m_CPatient != null){
                patientType  = m_CPatient.getAttribInt(CPerson.AT_PATIENT_TYPE, -1);
            }
            // check if this is a virtual patient and vsr approval is allowed           
            if( m_CPatient == null || patientType != 2 || !m_CUser.hasPermission(79)){
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_XRAY, ResImg.L_INTRA_EXP, JOptionPane.WARNING_MESSAGE);
                return;
            }
            else{
                System.out.println("XRayModule:captureImage:permission for virtual patients");
            }
        }
        
        Frame frame = m_MainFrame;
        CStudy cstudy = null;
        if(cimagingPlan != null){
            cstudy = getStudyForImagingPlan(cimagingPlan);
        }

        // Without a study from the plan, the user picks a study or template. Return value 0 means
        // selected, 3 means continue without a study, and any other value cancels.
        if(useStudy && cstudy == null){ // study could not be found for the plan - ask a study (or template) from the user
            boolean siteSelectionEnabled = false;
            StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, siteSelectionEnabled, allowWithoutStudy);
            boolean getStudies = true;
            boolean getTemplates = true;
            if(studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, getStudies, getTemplates)){
                studySelectionDlg.setVisible(true);
                if(studySelectionDlg.getReturnValue() == 0){
                    cstudy = studySelectionDlg.getSelectedStudy();
                }else if( studySelectionDlg.getReturnValue() != 3 ){
                    return; // Cancel
                }else{
                    cstudy = null; // Continue Without Study
                }                
            }
        }
        captureIntra(cstudy, cimagingPlan); // capture the intra image
    }
    
    /**
     * Start PSP erasing/scanning with DIDAPI DLL.
     * @param source 
     */
    private void onExposePsp(Component source){
        // check permission to make this intra exposure
        CImagingPlan cimagingPlan = getPlanForImageType(3, 0);
        // The same plan and permission check as captureImage, with no study filter.
        if(cimagingPlan == null && !m_CUser.hasPermission(74)){
            int patientType = -1;
            if( m_CPatient != null){
                patientType  = m_CPatient.getAttribInt(CPerson.AT_PATIENT_TYPE, -1);
            }
            // check if this is a virtual patient and vsr approval is allowed           
            if( m_CPatient == null || patientType != 2 || !m_CUser.hasPermission(79)){
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_XRAY, ResImg.L_INTRA_EXP, JOptionPane.WARNING_MESSAGE);
                return;
            }
            else{
                System.out.println("XRayModule:captureImage:permission for virtual patients");
            }
        }
        
        DidapiPspExposureDlg didapiPspExposureDlg = new DidapiPspExposureDlg(m_MainFrame, m_ImageFrame.getMainPanel(),  ResImg.L_INTRA_PSP_EXP, m_ImagingProxy,
            cimagingPlan, m_CPatient, m_CUser, m_DidapiWrapper);
        didapiPspExposureDlg.setVisible(true);
    }

    /**
     * The camera process's remote object. onCaptureCamThread sets it after the registry lookup and
     * clears it when the process ends. While set, GarreRexListener forwards dental unit events
     * through it.
     */
    IRMIEventListener m_RMIEventListener = null;
    
    public IRMIEventListener getIntraIRMIEventListener(){
        return m_RMIEventListener;
    }
    
    /**
     * Sends event 1 to the camera process. Returns false when the remote call fails or no remote
     * object is set.
     */
    public boolean sendCamRMIShutdown(){
        
        boolean bRet = true;
        try {
            m_RMIEventListener.eventReceived(1);
        } catch (Exception ex) {
            bRet = false;
        }
        return bRet;
    }
    
    /**
     * Resets both camera flags, for callers that know the process is gone.
     */
    public void clearCamStatusFlag(){
        m_IntraCamActive = false;        
        m_IntraCamLaunching = false;
    }
    
    /**
     * Requires the camera process to have been started, because the field is dereferenced
     * directly.
     */
    public InputStream getIntraCamProcErrorStream(){
        InputStream errStream = m_IntraCamProcess.getErrorStream();
        return errStream;
    }
    
    Process m_IntraCamProcess;
    /**
     * True from the start of onCaptureCamThread until just before the process is started.
     * GarreRexListener checks it together with m_IntraCamActive.
     */
    volatile boolean m_IntraCamLaunching = false; // Started on purpose
    boolean m_ProScanning;
    Process m_PROScannerProcess;
    Thread m_proscannerThread;
    JDialog m_ProScannerDialog;
    boolean m_bProScannerProcess;
    Process m_TWAINProcess;
    JDialog m_ScannerDialog;
    boolean m_bTwainProcess;
    boolean m_bCalledByPmBridge;
    Thread m_scannerThread;
    private Device m_ClientWS;
    
    /**
     * Runs the camera launch on a new thread, because onCaptureCamThread blocks until the camera
     * process exits. A camera that is already active gets a message instead.
     */
    public void onCaptureCam(){
            if(!m_IntraCamActive){
                Thread capThread = new Thread(new Runnable(){
                    @Override
                        public void run(){
                            onCaptureCamThread();
                        }
                    });
                    capThread.start();
                }
                else{
                System.out.println("IntraCam process already running or trying to start");
                JOptionPane.showMessageDialog(m_MainFrame, ResResource.MSG_ANOTHER_INTRACAM_PROCESS, ResResource.T_MULTIPLE_PROCESS, JOptionPane.OK_OPTION);
                }
    }
    
    /**
     * Collects the info and attributes of the images in the frame, sized by the frame's image
     * count, and shows the DDX dialog. A background thread then writes the image files and hands
     * them to the dialog.
     */
    public void onDDXExport(){    
        int imageCntInFrame = 0;

        // fetch images  from frame
        imageCntInFrame = m_ImageFrame.getImageCount();

        LinkedList<CDecodedImage> imgList = m_ImageFrame.getImageList();

        // does the list of images exist and is it empty?
        boolean bEmpty = imgList.isEmpty();

        // total number of images
        imageCntInFrame = m_ImageFrame.getImageCount();

        ImageInfo[] imageInfos = new ImageInfo[imageCntInFrame];
        LinkedList[] imageAttribs = new LinkedList[imageCntInFrame];

        if (imgList.size() != 0 || !bEmpty ) {

            for(int i=0; i<imageCntInFrame; i++) {
                CDecodedImage dImg = imgList.get(i);
                CImage img = dImg.getCImage();
                imageInfos[i] = img.getImageInfo();
                imageAttribs[i] = img.getAttributes();

            }
        }

        String title = ResResource.L_DDX_DIALOG;

        if (m_ddxSenderDlg == null) {
            m_ddxSenderDlg = new DDXSenderDlg(m_App, m_MainFrame, title, false );
        }

        m_ddxSenderDlg.setImageData(imageInfos, imageAttribs);
        m_ddxSenderDlg.setVisible(true);
        m_ddxSenderDlg.updateAccounts();


        Thread imageWriterThread = new Thread(new Runnable(){
            public void run(){
                try{
                    fetchFilesForDDXExport();
                } catch ( Exception ex ) { System.out.println(ex); }
            }
        });
        imageWriterThread.start();


    }

    /**
     * Exports each viewed image as JPEG with annotations, measurements and implant shapes, and
     * fills the DDX dialog. Successful exports are packed at the front of the arrays: with 3
     * images and the second failing, slots 0 and 1 are filled and slot 2 stays null.
     */
    public void fetchFilesForDDXExport() {

        LinkedList<CDecodedImage> imagesToExport = null;
        LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();

        boolean hasSelectedImages = false;


        // get handles to the current images the user is viewing
        imagesToExport = m_ImageFrame.getViewedImages(openImages);

        int n = 1;

        int numImages = imagesToExport.size();

        String[] fileNames = new String[numImages];
        ImageInfo[] imageInfos = new ImageInfo[numImages];
        LinkedList[] imageAttribs = new LinkedList[numImages];

        String imgFolder;

        // fetch the DDX export folder
        imgFolder =   DDXTools.getDDXExportFolder();
        new File(imgFolder).mkdirs();

        // Set file name
        String fileName = null;

        int iNum = -1; //  array index to the exported files. Also index to Img array.

        // Loop the images
        for(CDecodedImage cdimage : imagesToExport)   {

            String format =  cdimage.getImageInfo().getImageFormat();
            // force jpg
            format =  "jpg";

            ImageInfo imgInfo = new ImageInfo(cdimage.getImageInfo());

            CPatient cpatient = m_CPatient;
            CPerson operator = ExportTools.getOperatorForImage(m_ResourceProxy, imgInfo);

            CImage cimage = cdimage.getCImage();

            // get the implant and annotations

            LinkedList<CImplant> implants = cimage.getImplants();

            ImageView paintView = null;
            paintView = new ImageView(cdimage);

            paintView.setShowAnnotationsMode(true);
            paintView.setShowMeasurementsMode(true);

            STLSplitter stlSplitter =  m_ImageFrame.getSTLSplitter();

            if( implants != null && implants.size() > 0) {

                Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
                ImplantShape2D implant = null;

                // Implant shapes are scaled by the image calibration. An implant with an STL
                // source gets its voxel data from the frame's splitter, and deleted implants are
                // skipped.
                double pixelSize = cimage.getCalibScale();

                if(implants != null) {

                    for(CImplant imp : implants) {

                        if(!imp.isDeleted()) {

                            implant = new ImplantShape2D(imp, pixelSize);

                            String stlSource = imp.getImplant().getSourceFile();
                            if(stlSource != null)
                                implant.setVoxelBytes(stlSplitter.getVoxelBytes(stlSource));

                            implantShapes.add(implant);
                        }
                    }
                }

                // Update graphics to paintView
                paintView.updateImplants(implantShapes);

            }
            int exportType = 0;


            // Create the filename

            fileName = DDXTools.createImageFileName(imgInfo, cimage.getAttributes());

            Component source = this;

            // n is the 1-based position of the image among numImages, which the exporter uses for
            // naming or progress.
            String path = ImgExporter.exportImage(source, imgFolder, fileName, cdimage,
                    numImages, n++, exportType, false, format, m_ImagingProxy, hasSelectedImages, false, false, cpatient, operator, paintView, true);

            if(path != null) {
                iNum++;
                File file = new File(path);
                imgInfo.setImageSize((int)file.length());
                fileNames[iNum] = path;
                imageInfos[iNum] = imgInfo;
                imageAttribs[iNum] = cimage.getAttributes();

            }
        }
        // Set the Img data into SenderDlg

        m_ddxSenderDlg.setImageData(imageInfos, imageAttribs);
        // Finally set names of the Image files
        m_ddxSenderDlg.setFileNames(fileNames);

    }

    /**
     * Makes sure the user is logged in to the cloud with keys, checks any extra login, then builds
     * the sender dialog on the event thread. A worker fills it with the open images and shows it.
     * Each subscribeConnection is paired with an unSubscribeConnection.
     */
    public void onCloudExport() {
        CUser currentUser = m_App.getCurrentUser();
        
        m_CloudServices.subscribeConnection();
        boolean loginAndKeysOk = true;
        
        //If cloud login has not been made or keys missing
        if (!m_CloudServices.authenticated(currentUser.getCPerson().getCloudUserName())
        || currentUser.getCPerson().getPublicKey() == null ||
        currentUser.getCPerson().getPublicKey().isEmpty() ||
        currentUser.getCPerson().getPrivateKey() == null ||
        currentUser.getCPerson().getPrivateKey().isEmpty()) {

            CloudLoginDlg cloudLogin = new CloudLoginDlg(m_App, currentUser, ResBase.L_CLOUD_LOGIN, true, true);

            //Auth here
            cloudLogin.connectCloud();

            loginAndKeysOk = cloudLogin.isConnectionOk();

            cloudLogin.setVisible(false);
        }
        
        // The current user is read again, because the login dialog may have stored new cloud
        // credentials or keys on it.
        currentUser = m_App.getCurrentUser();
        if ( loginAndKeysOk && m_CloudServices.authenticated( currentUser.getCPerson().getCloudUserName() ) ) {
            //Download cloud account information
            CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
            
            boolean extraLoginOk = checkExtraAuthentication();
            
            
            if ( accInfo == null ) {
                System.out.println("onCloudExport(): Account info null.");
            } else if ( !extraLoginOk ) {
                System.out.println("onCloudExport(): Extra login FAILED or CANCELLED.");
            } else {

                final ICloudSteward thisObject = this;

                m_cloudSenderDlg = null;

                // Create the dialog in the Swing thread
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        m_cloudSenderDlg = new CloudSenderDlg(m_CUser, m_App, m_ImagingProxy,
                            thisObject, m_MainFrame, "Cloud Export", true, true, accInfo, false );
                        
                        m_CloudServices.addCloudChangeListener(m_cloudSenderDlg);
                        
                    }
                });

                //Create the listener Thread
                Thread dialogThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        m_CloudServices.subscribeConnection();

                        int turn = 0;
                        // The worker waits at most 50 times 100 ms, about 5 seconds, for the event
                        // thread to create the dialog, and gives up if it is still null.
                        while(m_cloudSenderDlg == null && turn < 50) {
                            System.out.println("m_cloudSenderDlg null, waiting other thread to initialize it... turn: " + turn);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace(System.out);
                            }
                            ++turn;
                        }
                        if(m_cloudSenderDlg == null){ // waiting not useful anymore
                            return;
                        }
                        m_cloudSenderDlg.updateContactList();
                        m_cloudSenderDlg.clearSelectedAttachmentsList();

                        if ( accInfo.getOrderStatus() == 0 ) {
                            System.out.println("Cloud order status inactive");
                        }
                        // Image group 9 of the context is offered as attachments, and the open
                        // frame images become the package content.
                        m_cloudSenderDlg.setAvailableAttachments(m_ImgContext.getImages(9));

                        // ...only currently open images are added for cloud export
                        LinkedList<CDecodedImage> imgList = new LinkedList<>(m_ImageFrame.getImageList());

                        // add any screen notations
                        for(CDecodedImage cdimage: imgList) {
                            ImageView paintView = null;
                            paintView = new ImageView(cdimage);
                            paintView.setShowAnnotationsMode(true);
                            paintView.setShowMeasurementsMode(true);
                            // apply any possible annotation data
                            cdimage.setProcessedImage(ImagePaintTools.getPaintedImage(cdimage, paintView));
                        }


                        m_cloudSenderDlg.setAccountInfo(accInfo);
                        m_cloudSenderDlg.init2DCloudPackage(imgList, m_CloudServices.getKonakartId());

                        m_cloudSenderDlg.setVisible(true);

                        

                        m_CloudServices.unSubscribeConnection(false);
                    }
                }); // thread

                dialogThread.start();

            } // if accInfo
        } // if user authenticated
        
        // This unsubscribe pairs with the subscribe at the top of the method. The worker thread
        // subscribes and unsubscribes on its own.
        m_CloudServices.unSubscribeConnection(false);
    } // onCloudExport

    /**
     * See if we really need this extra login for cloud.
     * @return Returns true if the current CUser is ok or no extra login is required.
     */
    private boolean checkExtraAuthentication() {

        // Extra login is required only when global setting 906 is above 0. The dialog compares
        // credentials repeatedly: 0 accepts, 1 shows a mismatch message and asks again, and 2 is a
        // cancel that returns false.
        boolean loginOk = true;

        int reqLogin = RxSettings.getGN(906, 0);

        if(reqLogin > 0) {

            loginOk = false;
            int retVal = 1;

            CloudLoginDlg cloudLoginDlg = new CloudLoginDlg(m_App, m_CUser, ResBase.L_CLOUD_LOGIN, true, true, true);

            do {
                cloudLoginDlg.compareLoginToActiveCredentials();
                retVal = cloudLoginDlg.getComparisonResult();

                if(retVal == 0) {
                    loginOk = true; // the current CUser is ok
                } else {
                    if(retVal == 1){
                        JOptionPane.showMessageDialog(m_MainFrame, ResBase.L_CLOUD_CREDS_DONT_MATCH, ResBase.L_CLOUD_LOGIN, JOptionPane.OK_OPTION);
                    }
                }

            } while(loginOk != true && retVal != 2); // if cancelled

        }

        return loginOk;
    }

    /**
     * The 2D module exports no 3D or STL content for cloud packages, so these steward calls return
     * null.
     */
    public LinkedList<String> export3x3DforCloudPackage(String exportPath, String caseFileName, boolean hasOverlays, boolean hasSTLs) {
        return null;
    }

    public String exportSTLToCloudPackage(String path, CImage image, String filenameBase, boolean isViewerPackage) {
        return null;
    }
    
    /**
     * Asks another user to approve an export. A card swipe is never required here, and the
     * password follows the caller's flag.
     */
    public CUser getCUserApprovalForExport(boolean pwdRequired) {

        LoginDialog approveDlg = new LoginDialog( m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, false);

        CUser cuser = approveDlg.getApproval(this);

        return cuser;
    }


    
	

	

	/** References to the current worklist entry */

	/** Reference to the user */
	
	/** Reference to the selected patient */
	
	/** Client workstation */

	public void writeCloudImageInfoFile(CDecodedImage cdimage,String format,CPatient cpatient,String infoFileWithoutSuffix,boolean anonymize,String caseDescription)
    {
      
        // The current user is written as operator into a .txt info file next to the exported
        // image.
        CPerson operator=m_CUser.getCPerson();
        String infofilePath=infoFileWithoutSuffix+".txt";
        RxLogWriter.writeLogMsg("Cloud: Writing info file "+infofilePath);
    	ImgExporter.writeInfoFile(cdimage,format,cpatient,operator,infofilePath,anonymize,caseDescription);
    }
	   
	/**
	 * Exports the image as DICOM into the target folder, using the frame panel as the parent for
	 * any dialogs.
	 */
	public void exportDicomImageForCloudViewer(CDecodedImage cdImage,File targetImgFolder,String fileName) {
		ImgExporter.exportDicomImageForViewer(m_ImageFrame.getMainPanel(), m_CPatient, m_CLocalSettings,m_CUser,m_App,cdImage,targetImgFolder.getPath(),fileName);
	}

	/**
	 * Uploads a cloud case on a new thread. It zips the case (for a viewer package: image zip,
	 * viewer, images folder, then an unencrypted outer zip), uploads every split volume, emails
	 * the viewer key when requested and deletes temporary files. The connection is released in
	 * finally.
	 */
	public void processCloudUpload(final String zipFilePath, 
			                       final int fileType,
			                       final String caseId,
			                       final boolean includeViewer,
			                       final boolean sendAsViewerImage,
			                       final boolean anonymize,
			                       final String encrypterKey,
			                       final String receiverEmail, 
			                       final CloudCaseParams encParams)
	{
		Thread sendThread = new Thread() 
		{
			@Override
			public void run() 
			{
				try 
				{
					m_CloudServices.subscribeConnection();
					
					File  zipFile = new File(zipFilePath);
					
					// The task is registered with the cloud service for progress display. Cloud
					// progress is mapped to 5..99, and non-cloud milestones 2 to 5 and 100 mark
					// the local steps.
					TaskProg m_taskProg=new TaskProg();
					m_taskProg.setFileName(zipFile.getName());
					m_taskProg.setCloudProcessLimits(5,99);
					m_taskProg.execute();
					m_CloudServices.addTask(m_taskProg);

					// The log writer is pointed at a .log file beside the zip for the rest of this
					// upload.
					String logFile = zipFilePath+".log";
					RxLogWriter.openLogFile(logFile,false);
					
					if(includeViewer)
					{//First create the image zip, then add the viewer and the image zip to the package zip
						boolean includeViewerBool=false;
						boolean sendAsViewerImageBool=true;
					 
						String folder=CloudTools.getZipAssemblyFolder()+caseId;
						String viewerZipFilePath=folder+FileTools.getFileSeparator()+zipFile.getName(); 
						m_taskProg.setNonCloudProgress(2);						 
						CloudTools.createZipFile(caseId,viewerZipFilePath,includeViewerBool, sendAsViewerImageBool, encrypterKey,true,encParams);
					 
					 //Check and Get the viewer
						File prv= new File(folder+FileTools.getFileSeparator()+"Romexis_Viewer.exe");
						// The viewer program is exported into the case folder only when it is not
						// already there.
						if(!prv.exists())
						{//Export the viewer into the case folder
	                       RxLogWriter.writeLogMsg("Cloud: Exporting viewer");
                           ExportTools.exportWithViewer(XRayModule.this,folder,m_App,null, 0, 1,true,"en", false);
						}
						//Add the image zip file to the viewer folder
						File sourceImageszip=new File(viewerZipFilePath);
						File targetImagesFolder=new File(folder+FileTools.getFileSeparator()+"images");
						File targetImagesFolderZip=new File(folder+FileTools.getFileSeparator()+"images"+FileTools.getFileSeparator()+zipFile.getName());
						
						if(!targetImagesFolder.exists())
							targetImagesFolder.mkdirs();
						
						// The image zip is moved into the viewer's images folder, then the
						// temporary copy and the case subfolder are deleted.
						if(sourceImageszip!=null&&sourceImageszip.exists())
						{
							FileTools.copyFile(sourceImageszip,targetImagesFolderZip);
							if(!sourceImageszip.delete())
							{
								RxLogWriter.writeLogMsg("Cloud: Viewer images temp zip file delete failed.");
							}
							//Delete the folder required for viewer images zipping
							File caseFolderTemp=new File(folder+FileTools.getFileSeparator()+caseId);
							if(!FileTools.deleteAllFiles(caseFolderTemp))
							{
								RxLogWriter.writeLogMsg("Cloud: Viewer case images temp folder content delete failed.");
							}
						}
					    m_taskProg.setNonCloudProgress(3);	
						RxLogWriter.writeLogMsg("Cloud: Creating zip file "+zipFilePath);
						File inFolder=new File(CloudTools.getZipAssemblyFolder()+caseId);
						CloudTools.createUncryptedZip(zipFilePath,inFolder);
					}
					else
					{
						m_taskProg.setNonCloudProgress(4);	
						RxLogWriter.writeLogMsg("Cloud: Creating zip file "+zipFilePath);
						CloudTools.createZipFile(caseId,zipFilePath,includeViewer, sendAsViewerImage, encrypterKey,true,encParams);
					}
					
					
   			        String container = m_CloudServices.getContainerName();
					
					String sendFileName=null;
					
					//Find the last '.'
					int numSuff=zipFilePath.lastIndexOf(".");
					String fileNamebase=zipFilePath.substring(0,numSuff);
					
					// fileType modulo 100 is the highest volume index. Volume 0 is .zip, 1 to 9
					// are .z01 to .z09, and 10 upward are .z10 and so on. For example, fileType
					// 203 gives .zip, .z01, .z02 and .z03.
					int fileNums=fileType-(fileType/100)*100;
					for(int i=0;i<=fileNums;i++) {
						if(i==0) {
						    sendFileName=fileNamebase+".zip";
						} else {
							if(i>0 && i<10) {
							   sendFileName=fileNamebase+".z0"+Integer.toString(i);
							} else {
							   sendFileName=fileNamebase+".z"+Integer.toString(i);
							}
						}
						
						File sendFile = new File(sendFileName);
						
						m_taskProg.setFileSize((int)sendFile.length());
						
					    m_taskProg.setNonCloudProgress(5);	
						RxLogWriter.writeLogMsg("Cloud: Exporting file "+sendFileName);
						int nRes = m_CloudServices.exportFileWS(sendFileName, fileType,i,container,m_taskProg,includeViewer|| sendAsViewerImage);
	   
						// A result of 200 (HTTP OK) marks the volume done. Any other result
						// cancels the task progress and shows an error, and the loop goes on with
						// the next volume.
						if(nRes == 200)
						{
							m_taskProg.setNonCloudProgress(100);	
						}
						else
						{
							m_taskProg.cancel(true);
							showCloudError(nRes);
						}
						
						// For viewer packages the encryption key is emailed to the receiver once
						// per uploaded volume.
						if(includeViewer|| sendAsViewerImage)
						{
							String sender = m_CloudServices.getUserName();
							String subject = "Viewer_Key";
							String message = "Key string of viewer package: "+encrypterKey; // Here we add additional password info for encrypted sendings
						
							//Send the key to the receiver
							nRes = m_CloudServices.sendEmail(receiverEmail,subject,message,sender,sendFileName);
						}
						
						// Each volume is deleted after its upload attempt, successful or not.
						if(sendFile != null)
						{
							RxLogWriter.writeLogMsg("Cloud: Deleting file: "+sendFileName);
							boolean bSucc = sendFile.delete();
							if(!bSucc)
								RxLogWriter.writeLogMsg("Cloud: Deleting FAILED");
						}
					
					}
					
					// The assembly folder and the case XML file are removed after all volumes.
					// Failures are only logged.
					File zipfolder=new File(CloudTools.getZipAssemblyFolder()+caseId);
				    RxLogWriter.writeLogMsg("Cloud: Deleting folder: "+zipfolder.getAbsolutePath());
				    if(!FileTools.deleteAllFiles(zipfolder))
				    	RxLogWriter.writeLogMsg("Cloud: Deleting FAILED");
				    
				    boolean extractFolder=false;
				    File xmlfile=new File(CloudTools.createXMLPathName(zipFile.getName(),extractFolder));
				    RxLogWriter.writeLogMsg("Cloud: Deleting file: "+xmlfile.getAbsolutePath());
				    if(!xmlfile.delete())
				    	RxLogWriter.writeLogMsg("Cloud: Deleting FAILED");
				} 
				catch (Exception e) 
				{
					e.printStackTrace(System.out);
				} finally {
					m_CloudServices.unSubscribeConnection(false);
				}
			}
		};
		sendThread.start();		   
	}

	/**
	 * HTTP 500 and 503 get their own HTML error dialogs and log lines. Every other code is handed
	 * to the cloud connector's authentication failure handling.
	 */
	private static void showCloudError(int nRes)
	{
		final String HTML_BEGIN="<html>";
		final String HTML_END="</html>";
		final String HTML_BR = "<br />";
		
		if(nRes == 500)
		{
			JOptionPane.showMessageDialog(null, HTML_BEGIN+ ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR + ResBase.E_SERVER_UNABLE_TO_PROCESS + " (" +Integer.toString(nRes)+"). " + 
            		ResBase.L_TRY_AGAIN_LATER + HTML_END, ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("Cloud: Upload failed. Internal server error "+nRes);
		}
		else if(nRes == 503)
		{
			JOptionPane.showMessageDialog(null, HTML_BEGIN + ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR + ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" +RxText.E_ERROR+" "+Integer.toString(nRes)+")." + HTML_BR +
            		ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS + HTML_END, ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("Cloud: Upload failed. Service unavailable "+nRes);
		}
		else
			CloudConnector.cloudAuthentFailed(nRes);
	}
	
	

	/** IntraCam process */
	
	
	/**
	 * Runs the intra cam launcher and stores the captured images. Sends optional MPPS messages
	 * when MPPS is enabled and a worklist entry is selected.
	 */
	public void onCaptureCamThread()
	{
		
	    // The m_ prefixes on these names mark method locals, not fields. They hold the MPPS state
	    // for this one camera session.
	    CDicomAe cAe = null;
	    boolean m_MppsEnabled=false;
	    CStudy cStudy=null;//Stays null here
	    MppsSenderThread m_MppsSenderThread=null;
	    CSeries cSeries = null;
		
		// PerformedProcedureStep for the MPPS messages
		PerformedProcedureStep m_PerformedProcedureStep=null;
		
		try
		{
			m_IntraCamLaunching = true;
			// The RMI port defaults to 6910 and local setting 44 overrides it.
			int port = 6910;
			port = CLocalSettings.getIntVal(44, port);
			String filename = "IntraCamExe.jar";
			// On a Mac a different camera jar is launched.
			if(UITools.isMac() )filename = "IntraCamQTExe.jar";
			URL location = this.getClass().getProtectionDomain().getCodeSource().getLocation();
			String urlstring = location.toString();
			boolean webstart = false;
			// A code source URL beginning with http is treated as web start. The camera jar, and
			// on non-Mac systems its native libraries and ini file, are downloaded to the temp
			// folder. Each replaceFirst swaps the previous file name, so every download comes from
			// the same server folder.
			if(urlstring.toLowerCase().startsWith("http"))
			{
				System.out.println("XRayModule:onCaptureCam:WebStart detected, check for "+filename);
				urlstring = urlstring.replaceFirst("Romexis.jar", filename); //bring the related jar to same dir
				File local = new File(System.getProperty("java.io.tmpdir")+filename);
				new File(System.getProperty("java.io.tmpdir")+"intracam.ini");
				filename = local.getAbsolutePath();
				System.out.println("XRayModule:onCaptureCam:downloading "+filename + " to temp from:"+urlstring);
				FileTransfer tf = new FileTransfer();
				tf.download(new URL(urlstring), local);
				if(!UITools.isMac() )
				{
					local = new File(System.getProperty("java.io.tmpdir")+"intracamJ.dll");
					urlstring = urlstring.replaceFirst("IntraCamExe.jar", "intracamJ.dll");
					tf.download(new URL(urlstring), local);
					local = new File(System.getProperty("java.io.tmpdir")+"intracam.dll");
					urlstring = urlstring.replaceFirst("intracamJ.dll", "intracam.dll");
					tf.download(new URL(urlstring), local);
					local = new File(System.getProperty("java.io.tmpdir")+"intracam.ini");
					urlstring = urlstring.replaceFirst("intracam.dll", "intracam.ini");
					tf.download(new URL(urlstring), local);
				}
				webstart = true;
			}
			String tempdir = System.getProperty("java.io.tmpdir");
			String execs = "";
			LinkedList<String> args = new LinkedList<String>();
			// Outside macOS, a 32-bit Java command is preferred and plain java is the fallback.
			// Web start runs one cmd string that changes to the temp folder first. Otherwise an
			// argument list carries the heap limit, jar, port and monitor index.
			if(!UITools.isMac())
			{
                String jvmCmd = RxClientTools.get32bitJavaCmd();
                if(jvmCmd == null)jvmCmd = "java";
				if(webstart)
				{
					execs = "cmd /C cd "+tempdir+" & ";
					execs += jvmCmd +" -Xmx300m -jar "+filename+ " "+port +" "+RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR);
				}
				else
				{
				    args.add(jvmCmd);
				    args.add("-Xmx300m");
				    args.add("-jar");
				    args.add(filename);
				    args.add(""+port);
				    args.add(""+RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
				}
			}
			else
			{
				// On a Mac, -d32 is passed and no monitor index is added.
				String jvmCmd = "java";
				if(webstart)
				{
					execs = "cmd /C cd "+tempdir+" & ";
					execs += jvmCmd +" -Xmx300m -jar "+filename+ " "+port;
				    
				}
				else
				{
				    args.add(jvmCmd);
				    args.add("-d32");
				    args.add("-Xmx300m");
				    args.add("-jar");
				    args.add(filename);
				    args.add(""+port);
				}
			}
			int value = RxSettings.getGN(192, 0);
			m_MppsEnabled = (value == 1);
			// MPPS needs global setting 192 equal to 1 and a worklist entry. A missing MPPS AE
			// ends the method before the camera process starts.
			if(m_WorklistEntry==null) m_MppsEnabled=false;
			if (m_MppsEnabled)
			{
				System.out.println("Sending DICOM MPPS messages");
				cAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");
				if(cAe == null)
				{
					RxLogWriter.writeLogMsg("MPPS enabled but AE not defined!");
					return;
				}
				Series series = new Series();				
				series.setSeriesNumber(10);
				if(cStudy != null) series.setStudyID(cStudy.getStudy().getStudyID());
				String sopInstanceUIDSeries = DicomTools.generateUID(m_CPatient.getPersonID());
				series.setSeriesInstanceUID(sopInstanceUIDSeries);
				int date = RxTimeTools.getDateInt();
				int time = RxTimeTools.getTimeInt();
				series.setSeriesDate(date);
				series.setSeriesTime(time);
				// Camera series use modality XC, where importImage starts with CR.
				series.setModality("XC");
				cSeries = new CSeries(series);
				
				RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");
				m_PerformedProcedureStep = new PerformedProcedureStep();
				
				if(m_MppsSenderThread != null) m_MppsSenderThread.interruptThread();
				int clientWsID = this.m_ClientWorkstation.getDeviceID();
				m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, m_PerformedProcedureStep, m_CPatient, 
						m_WorklistEntry,cStudy, cSeries, clientWsID, cAe,m_CLocalSettings);
				m_MppsSenderThread.startThread();				
			}
			// The active flag is set before the process starts, so canClose and further camera
			// requests see the session at once.
			m_IntraCamActive = true;
			m_IntraCamLaunching = false;
			if(webstart)
			{
				m_IntraCamProcess = Runtime.getRuntime().exec(execs);
			}
			else
			{
			  m_IntraCamProcess = new ProcessBuilder(args).start();
			}
			System.out.println("XRayModule:onCaptureCam:starting intracam process:");
			System.out.println(execs);
			try
			{
				// The camera's remote object is looked up through an SSL client socket factory on
				// the local host after 1 second. A first success also sends event 8. A failed
				// lookup retries once after 10 seconds without sending event 8.
				Thread.sleep(1000); //wait a bit
				Registry registry = LocateRegistry.getRegistry("127.0.0.1",port,new RMISSLClientSocketFactory());
				Remote remote = registry.lookup("ROMEXIS_INTRACAM");
				System.out.println("XRayModule:onCaptureCam:remote:"+remote.getClass().getName());
				m_RMIEventListener = (IRMIEventListener) remote;
				m_RMIEventListener.eventReceived(8); //show
			}
			catch(Exception exx)
			{
				System.out.println("XRayModule:onCaptureCam:error looking up remote in registry1:"+exx);
				try
				{
					Thread.sleep(10000); //wait a bit
					Registry registry = LocateRegistry.getRegistry("127.0.0.1",port,new RMISSLClientSocketFactory());
					Remote remote = registry.lookup("ROMEXIS_INTRACAM");
					System.out.println("XRayModule:onCaptureCam:remote:"+remote.getClass().getName());
					m_RMIEventListener = (IRMIEventListener) remote;
				}
				catch(Exception exxz)
				{
					System.out.println("XRayModule:onCaptureCam:error looking up remote in registry:"+exxz);
					exxz.printStackTrace(System.out);
				}
			}
			// This worker blocks until the camera process exits. It then clears the flags and
			// copies whatever output is buffered to the console.
			m_IntraCamProcess.waitFor(); //wait until ends
			System.out.println("XRayModule:onCaptureCam:intracam process ended");
			m_IntraCamActive = false;
			m_RMIEventListener = null;
			byte[] buf;
			int blen;
			blen =  m_IntraCamProcess.getInputStream().available();
			if(blen > 0)
			{
				buf = new byte[blen];
				m_IntraCamProcess.getInputStream().read(buf);
				System.out.write(buf);
			}
			blen =  m_IntraCamProcess.getErrorStream().available();
			if(blen > 0)
			{
				buf = new byte[blen];
				m_IntraCamProcess.getErrorStream().read(buf);
				System.out.write(buf);
			}
			
			//read images
			int imageno = 0;
			AbstractList<CDecodedImage> capturedImages = new ArrayList<CDecodedImage>();
			String szUSBserialNumber=null;
			// Reads PmIntraCam0.png, PmIntraCam1.png and so on from the temp folder, deleting
			// each, until a read throws. For example, files 0 to 2 give three images and the loop
			// stops at 3.
			while(true)
			{
				BufferedImage image = null;
				try
				{
					String path = FileTools.getTempDir()+"PmIntraCam"+imageno+".png";
					image = ImageIO.read(new File(path));
					new File(path).delete();
					
					File folder = new File(FileTools.getTempDir());
					String strBegin = "PmIntraCam_";
					LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
					// Files starting with PmIntraCam_ carry the detector serial between the
					// underscore and the dot. The parsed serial is applied to the following
					// images, and the files are deleted.
					if( tempFiles != null && tempFiles.size() > 0){
					    for(int i=0; i<tempFiles.size(); i++){
					    	File file = tempFiles.get(i);
					    	String strName = file.getName();
					    	//Parse the serial number
					    	String strBegin1 = "_";	//The begin is "_", the end is ".", e.g., "PmIntraCam_12345678.png"
					    	String strEnd = "\\.";
					    	szUSBserialNumber = StrTools.getSubStringBetweenSeps(strName, strBegin1, strEnd);
					    	if(szUSBserialNumber == null)	System.out.println("Could not find/parse USB serial number");
					    	else	System.out.println("Serial number: "+szUSBserialNumber);
					    	file.delete();
					    }
				    }
				}
				catch(Exception e)
				{
					System.out.println("XRayModule:onCaptureCam:no image from intracam:"+e); //no more images
					break;
				}
				if(image != null)
				{
					// Each frame is stored as a JPEG of image type 4 and source 2, with the
					// current patient and user. It is inserted on the server at once without a
					// study, and added to the MPPS series when enabled.
					ImageInfo imageInfo = new ImageInfo();
					imageInfo.setBitDepth(ImageTools.getBitDepth(image));
					imageInfo.setImageFormat("jpg");
					if(m_CPatient != null)
					    imageInfo.setPatientID(m_CPatient.getPersonID());
					if(m_CUser != null)
                        imageInfo.setUpdatedBy(m_CUser.getPersonID());
					imageInfo.setImageType(4);
					imageInfo.setImageSource(2);
					LinkedList imageParams = null;
					new LinkedList<Integer>();
					try 
					{
							byte[] arrImage = ImageTools.getImageAsByteArr(image, imageInfo.getImageFormat());
                            //create new CImage:
                            CImage capturedImage = new CImage(imageInfo, arrImage);
                            if(m_CUser != null)
                            {
                                capturedImage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());                                
                                imageInfo.setOperatorID(m_CUser.getPersonID());
                            }
                            if(szUSBserialNumber != null)
                            	capturedImage.replaceAttribute(CImage.AT_DETECTOR_ID, szUSBserialNumber);							
							boolean returnData = false;
							CStudy cstudy = null;
							 capturedImage = m_ImagingProxy.insertImage(m_CPatient, cstudy,
							                                          capturedImage,
							                                          arrImage,
							                                          m_ClientWorkstation.getDeviceID(), 
							                                          false);
							CDecodedImage cdimage = new CDecodedImage(capturedImage);
							cdimage.setImage(image);
							capturedImages.add(cdimage);	
							if (m_MppsEnabled)
								cSeries.addImage(cdimage);
					} 
					catch (Throwable e) 
					{
						e.printStackTrace(System.out);
						JOptionPane.showMessageDialog(this,
								"Failed to save image\n" + e.getMessage(),
								ResImg.L_CAPTURE_CAM, JOptionPane.ERROR_MESSAGE);						
					}
				} //end if image != null;
				imageno++;
			}
			// All captured images are stored into the context and shown together with layout 2
			// once the camera has exited.
			if(!capturedImages.isEmpty())
			{
				boolean studyView = false;
				setCapturedImages(capturedImages, null, studyView, 2);
			}
			
		}
		catch(Exception cx)
		{
			// Any failure in the launch or read-back is printed, and the launching flag is reset.
			cx.printStackTrace(System.out);
			m_IntraCamLaunching = false;
		}
		
		// The closing N-SET carries the series with the captured images. It is sent after a
		// failure too, if MPPS was enabled.
		if (m_MppsEnabled)
		{
			if(m_MppsSenderThread != null) m_MppsSenderThread.interruptThread();
			String discontinuationCode = null;
			m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, discontinuationCode, m_PerformedProcedureStep, 
					m_CPatient, m_WorklistEntry,cStudy, cSeries, m_ClientWorkstation.getDeviceID(), cAe,m_CLocalSettings);			
			m_MppsSenderThread.startThread();
		}		
		
		
	}

	


    /**
     * Creates the shared TWAIN wrapper on first use. A missing native library or a failed init
     * shows an error and returns false.
     */
    private boolean initTwainLib() {
        if (m_TwainWrapper == null) {
            if (!TwainWrapper.isLoaded()) {
                JOptionPane.showMessageDialog(this.m_MainFrame, "Failed to load library PmTwainJ\n", ResImg.T_TWAIN_ERROR, 0);
                return false;
            }
            m_TwainWrapper = new TwainWrapper();
            try {
                m_TwainWrapper.init();
            } catch (Throwable tex) {
                JOptionPane.showMessageDialog(this.m_MainFrame, "Failed to initialize TWAIN\n" + tex.getMessage(), ResImg.T_TWAIN_ERROR, 0);
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the scanner folder for leftover scans first. A worker thread then runs the scanner
     * program with the patient ID, reads the list of scanned files it writes, and imports them
     * while a modal, buttonless info dialog is up. Afterwards a still-running process can be
     * killed, and a bridge caller waits for the worker.
     */
    public void onProScannerAcquire(final boolean bCalledByPmBridge) {
        final String tempdir = String.valueOf(FileTools.getAppDataFolder()) + "\\Planmeca\\Proscanner\\";
        if (!getProScannerTempFiles(tempdir, true)) {
            return;
        }
        this.m_bCalledByPmBridge = bCalledByPmBridge;
        final boolean autoImport = true;
        this.m_proscannerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    String fileNames = null;
                    int nPersonID = XRayModule.this.m_CPatient.getPersonID();
                    // Any old file list for this patient is deleted before the scanner starts, so
                    // only this run's list is read.
                    File f = new File(String.valueOf(tempdir) + "_PM_PROSCANNER_FILES_" + nPersonID + ".txt");
                    f.delete();
                    String execs = "ProScannerApp.exe -p:" + nPersonID;
                    XRayModule.this.m_PROScannerProcess = Runtime.getRuntime().exec(execs);
                    System.out.println("XRayModule:onProScannerAcquire:starting scanner process");
                    System.out.println(execs);
                    XRayModule.this.m_PROScannerProcess.waitFor();
                    System.out.println("XRayModule:onProScannerAcquire:scanner process ended");
                    int blen = XRayModule.this.m_PROScannerProcess.getInputStream().available();
                    if (blen > 0) {
                        byte[] buf = new byte[blen];
                        XRayModule.this.m_PROScannerProcess.getInputStream().read(buf);
                        System.out.write(buf);
                    }
                    int blen2 = XRayModule.this.m_PROScannerProcess.getErrorStream().available();
                    if (blen2 > 0) {
                        byte[] buf2 = new byte[blen2];
                        XRayModule.this.m_PROScannerProcess.getErrorStream().read(buf2);
                        System.out.write(buf2);
                    }
                    // The scanner application writes the list of scanned files into this file
                    String scannedInfoFile = "_PM_PROSCANNER_FILES_" + nPersonID + ".txt";
                    File f2 = new File(String.valueOf(tempdir) + scannedInfoFile);
                    if (f2.exists() && f2.length() > 0) {
                        FileReader fr = new FileReader(f2);
                        BufferedReader br = new BufferedReader(fr);
                        fileNames = br.readLine();
                        try {
                            br.close();
                            fr.close();
                        } catch (Exception e) {
                        }
                        f2.delete();
                    } else {
                        System.out.println("XRayModule:onProScannerAcquire:no file list from scanner process");
                    }
                    // Disposing the modal info dialog releases the event thread from its
                    // setVisible call before the import starts.
                    if (XRayModule.this.m_ProScannerDialog != null && XRayModule.this.m_ProScannerDialog.isShowing()) {
                        XRayModule.this.m_ProScannerDialog.dispose();
                        XRayModule.this.m_ProScannerDialog = null;
                    }
                    XRayModule.this.fetchProScannerFiles(fileNames, true);
                } catch (Throwable tex) {
                    RxLogWriter.writeLogMsg("ProScanner/Failed to aquire images", tex);
                    tex.printStackTrace(System.out);
                    JOptionPane.showMessageDialog(XRayModule.this.m_MainFrame, String.valueOf(ResImg.E_PROSCANNER_FAILED) + "\n" + tex.getMessage(), ResImg.T_PROSCANNER_ERROR, 0);
                    return;
                } finally {
                    if (XRayModule.this.m_ProScannerDialog != null && XRayModule.this.m_ProScannerDialog.isShowing()) {
                        XRayModule.this.m_ProScannerDialog.dispose();
                        XRayModule.this.m_ProScannerDialog = null;
                        XRayModule.this.m_ProScanning = false;
                    }
                }
            }
        });
        // The wait cursor stays until the dialog closes. The dialog's buttons are hidden, so only
        // the worker can close it.
        this.m_MainFrame.setCursor(Cursor.getPredefinedCursor(3));
        boolean showLaunchDialog = true;
        JOptionPane m_ProScannerOption = new JOptionPane(ResImg.MSG_PRO_SCANNING_STARTED, 1);
        this.m_ProScannerDialog = m_ProScannerOption.createDialog(this.m_MainFrame, ResImg.L_PRO_SCANNING_STARTED);
        this.m_ProScannerDialog.setModal(true);
        hideButtons(this.m_ProScannerDialog.getContentPane());
        this.m_ProScanning = true;
        this.m_bProScannerProcess = true;
        this.m_proscannerThread.start();
        this.m_ProScannerDialog.setVisible(true);
        // When the worker already ended without starting the scanner process, the launch failed
        // and nothing more is done.
        if (!this.m_proscannerThread.isAlive() && this.m_PROScannerProcess == null) {
            this.m_MainFrame.setCursor(Cursor.getPredefinedCursor(0));
            this.m_bProScannerProcess = false;
            return;
        }
        // exitValue() throws while the process is still running
        Integer ret = null;
        try {
            ret = Integer.valueOf(this.m_PROScannerProcess.exitValue());
        } catch (Exception e) {
        }
        this.m_MainFrame.setCursor(Cursor.getPredefinedCursor(0));
        if (ret == null) {
            System.out.println("XRayModule:onProScannerAcquire:Scanner Process still running");
            // OK (0) in the OK/Cancel question kills the still-running scanner.
            int i = JOptionPane.showConfirmDialog(this.m_MainFrame, ResImg.MSG_PROSCANNER_CONFIRM_ABORT, ResImg.MSG_PROSCANNER_STILL_RUNNING, 2, 3);
            if (i == 0) {
                System.out.println("XRayModule:onProScannerAcquire:Killing scanner process");
                final ProgressMonitor m_Monitor = new ProgressMonitor(this, ResImg.MSG_PROSCANNER_TRYING_ABORT, null, 0, 100);
                m_Monitor.setMillisToDecideToPopup(0);
                m_Monitor.setMillisToPopup(0);
                m_Monitor.setProgress(1);
                Thread destroyThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Destroy is tried up to 20 times, 500 ms apart. Progress starts at 1 and
                        // grows by 5, so the loop stops at 101 or on the first exit value.
                        int i = 1;
                        Integer ret = null;
                        do {
                            XRayModule.this.m_PROScannerProcess.destroy();
                            ret = null;
                            try {
                                ret = Integer.valueOf(XRayModule.this.m_PROScannerProcess.exitValue());
                                System.out.println("XRayModule:onProScannerAcquire:ProScanner Process exit value:" + ret);
                            } catch (Exception e2) {
                            }
                            i += 5;
                            m_Monitor.setProgress(i);
                            if (ret == null) {
                                try {
                                    Thread.sleep(500L);
                                } catch (InterruptedException e3) {
                                }
                            }
                            if (i >= 100) {
                                break;
                            }
                        } while (ret == null);
                        m_Monitor.close();
                    }
                });
                destroyThread.run();
            }
        }
        // A bridge caller waits for the worker thread, so the import has finished when this method
        // returns.
        if (this.m_bCalledByPmBridge) {
            try {
                this.m_proscannerThread.join();
            } catch (InterruptedException e2) {
            }
        }
        this.m_bProScannerProcess = false;
        this.m_ProScanning = false;
    }

    /**
     * fileNames has the form folder;file1;file2;. When it is null and autoImport is set, the list
     * is built from the auto-import folder (setting 81). Each file is imported with its .txt
     * parameters; successes are deleted, and failures from auto import are moved to the error
     * folder (setting 82). A progress monitor replaces the import dialog when setting 86 is 0.
     */
    private void fetchProScannerFiles(String fileNames, boolean autoImport) throws Exception {
        boolean showImportDialog = CLocalSettings.getIntVal(86, 1) != 0;
        if (fileNames == null && !autoImport) {
            System.out.println("XRayModule::fetchProScannerFiles:No new files");
            return;
        }
        boolean dicomfullEnabled = this.m_App.isModuleOrFeatureLicensed(8);
        String indir = CLocalSettings.getStringVal(81, "");
        String errordir = CLocalSettings.getStringVal(82, "");
        boolean fromAuto = false;
        if (fileNames == null && autoImport) {
            fromAuto = true;
            System.out.println("XRayModule:fetchProScannerFiles:no filenames from ProScanner, trying auto import from:'" + indir + "'");
            if (indir != null && indir.trim().length() >= 1) {
                try {
                    // Build "folder;file1;file2;..." from the files in the auto import folder
                    File dir = new File(indir);
                    String[] children = dir.list();
                    for (String child : children) {
                        String cn = String.valueOf(dir.getCanonicalPath()) + "/" + child;
                        File childfile = new File(cn);
                        if (childfile.isFile()) {
                            System.out.println("XRayModule:fetchProScannerFiles:auto import:" + cn);
                            if (fileNames == null) {
                                fileNames = String.valueOf(dir.getCanonicalPath()) + ";";
                            }
                            fileNames = String.valueOf(fileNames) + child + ";";
                        }
                    }
                } catch (Exception e) {
                    System.out.println("XRayModule:fetchProScannerFiles:auto import failed");
                    e.printStackTrace(System.out);
                    fileNames = null;
                }
            } else {
                System.out.println("XRayModule:fetchProScannerFiles:bad auto import dir");
            }
        }
        ProgressMonitor m_Monitor = null;
        if (!showImportDialog) {
            m_Monitor = new ProgressMonitor(this, "Processing Images from ProScanner", "Inserting Images To Database (0/0)         ", 1, 1);
        }
        if (fileNames != null && fileNames.contains(";")) {
            StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
            if (!tokenizer.hasMoreTokens()) {
                return;
            }
            // The first token is the folder, the rest are the image file names
            String folder = tokenizer.nextToken();
            // The first token is the folder, and countTokens then counts the images. For example,
            // C:/scan;a.png;b.png; gives folder C:/scan and 2 images.
            int images = tokenizer.countTokens();
            int curimage = 1;
            if (!showImportDialog) {
                m_Monitor.setMaximum(images);
                m_Monitor.setMillisToDecideToPopup(0);
                m_Monitor.setMillisToPopup(0);
                m_Monitor.setProgress(1);
            }
            while (tokenizer.hasMoreTokens()) {
                if (!showImportDialog) {
                    System.out.println("XRayModule:fetchProScannerFiles:image:" + curimage + ":" + images);
                    m_Monitor.setNote("Inserting Images To Database (" + curimage + "/" + images + ")");
                    m_Monitor.setProgress(curimage - 1);
                    curimage++;
                }
                String nameImage = tokenizer.nextToken();
                File file = new File(String.valueOf(folder) + "/" + nameImage);
                if (!file.exists()) {
                    RxLogWriter.writeLogMsg("File from scanner does not exist\n" + file.getCanonicalPath(), false);
                } else {
                    int defaultType = CLocalSettings.getIntVal(87, 2);
                    String scanner = null;
                    double resolution = -1.0d;
                    // These scans always import as type 3, whatever setting 87 holds.
                    defaultType = 3;
                    LinkedList<ImageParam> ImageParams = new LinkedList<>();
                    File paramFile = new File(String.valueOf(folder) + "/" + nameImage + ".txt");
                    if (paramFile.exists()) {
                        Properties p = new Properties();
                        FileInputStream stream = new FileInputStream(paramFile);
                        p.load(stream);
                        scanner = p.getProperty("PN");
                        String size = p.getProperty("SIZE");
                        String RFID = p.getProperty("RFID");
                        String res = p.getProperty("RES");
                        double scale = 0.0d;
                        int nRes = 1;
                        try {
                            // RES 0 means 64 micrometres per pixel, anything else 35
                            nRes = Integer.parseInt(res);
                            if (nRes == 0) {
                                resolution = 64.0d;
                            } else {
                                resolution = 35.0d;
                            }
                            // The scale is resolution in metres per pixel: 64 µm gives 6.4e-5 and
                            // 35 µm gives 3.5e-5. It goes into parameter 20, RFID into 19 and the
                            // device PN into 151, with an empty marker parameter 9999.
                            scale = resolution * 1.0E-6d;
                        } catch (NumberFormatException e2) {
                        }
                        System.out.println("XRayModule:fetchProScannerFiles:param file:" + defaultType + "/SIZE:" + size + "/RFID:" + RFID + "/devicePN:" + scanner + ":resolution:" + resolution);
                        stream.close();
                        ImageParam param = new ImageParam();
                        param.setParamNumber(9999);
                        ImageParams.add(param);
                        ImageParam param2 = new ImageParam();
                        int nNumber = 19;
                        param2.setParamNumber(nNumber);
                        param2.setStringValue(RFID);
                        ImageParams.add(param2);
                        ImageParam param3 = new ImageParam();
                        nNumber = 151;
                        param3.setParamNumber(nNumber);
                        param3.setStringValue(scanner);
                        ImageParams.add(param3);
                        ImageParam param4 = new ImageParam();
                        nNumber = 20;
                        param4.setParamNumber(nNumber);
                        param4.setDoubleValue(scale);
                        ImageParams.add(param4);
                    }
                    boolean isDicom = false;
                    boolean result = false;
                    try {
                        result = importImage(ResImg.L_IMPORT, file, false, new ImageInfo(), autoImport, defaultType, scanner, resolution, showImportDialog, true, dicomfullEnabled, ImageParams, null);
                    } catch (Exception ex) {
                        RxLogWriter.writeLogMsg("XRayModule: importImage(): ", ex);
                        result = false;
                    }
                    // A failed auto import is moved to the error folder, replacing a file of the
                    // same name already there.
                    if (fromAuto && !result) {
                        if (errordir == null || errordir.trim().length() < 1) {
                            System.out.println("XRayModule:fetchProScannerFiles:bad auto import dir");
                        } else {
                            try {
                                File error = new File(errordir);
                                String newname = String.valueOf(error.getCanonicalPath()) + File.separatorChar + file.getName();
                                System.out.println("XRayModule:fetchProScannerFile:moving failed import to error dir:" + newname);
                                File newfile = new File(newname);
                                if (newfile.exists()) {
                                    try {
                                        newfile.delete();
                                    } catch (Exception e3) {
                                    }
                                }
                                file.renameTo(new File(newname));
                            } catch (Exception e4) {
                                System.out.println("XRayModule:fetchProScannerFiles:moving to error dir failed");
                                e4.printStackTrace(System.out);
                            }
                        }
                    } else if (result) {
                        try {
                            file.delete();
                            String strTxtFile = String.valueOf(folder) + "/" + nameImage + ".txt";
                            System.out.println("Text file: " + strTxtFile);
                            file = new File(strTxtFile);
                            if (!file.exists()) {
                                RxLogWriter.writeLogMsg("Text file from scanner in (temp) folder does not exist\n" + file.getCanonicalPath(), false);
                            } else if (!file.delete()) {
                                System.out.println("Could not delete proscanner text file :" + strTxtFile);
                            }
                        } catch (Exception ex2) {
                            System.out.println("XRayModule:fetchProScannerFiles:error deleting ProScanner temp file:" + file.getCanonicalFile());
                            ex2.printStackTrace(System.out);
                        }
                    } else {
                        RxLogWriter.writeLogMsg("XRayModule:fetchProScannerFiles: FAILED to save scanned file.Image not deleted in TEMP folder\n");
                    }
                }
            }
        } else if (fileNames != null) {
            boolean isDicom = false;
            // A string without a semicolon is treated as the path of a single file and imported
            // with the dialog.
            importImage(ResImg.L_IMPORT, new File(fileNames), false, new ImageInfo(), autoImport, -1, null, -1.0d, true, true, dicomfullEnabled, null, null);
        }
        // Listeners and thumbnails are refreshed once after all files, without a frame reset.
        notifyImageLoadListeners();
        boolean resetImageFrame = false;
        setOverviewImages(false);
        if (!showImportDialog) {
            m_Monitor.close();
        }
    }

    public void onTwainAcquire(boolean bCalledByPmBridge) {
        onTwainAcquire(bCalledByPmBridge, null);
    }



   // TWAIN variables

   
   @SuppressWarnings("deprecation")
   public void onTwainAcquire(boolean bCalledByPmBridge, TwainSource ts)
   {

      // TWAIN approval is required before scanning. The approving user is not used further.
      CUser au = authorizedForTWAIN();
      if (au == null) return;

      m_bCalledByPmBridge = bCalledByPmBridge;
      m_TWAINProcess = null;

      boolean showLaunchDialog;
      boolean autoImport, waitForClose, preferMemxfer;
      // A source's own settings 6, 1, 4 and 5 override local settings 85, 80, 83 and 84, which
      // serve as their defaults.
      if (ts != null) {
         int defaultVal = CLocalSettings.getIntVal(85,1);
         showLaunchDialog = (ts.getIntSetting(6, defaultVal).intValue()!=0);
         defaultVal = CLocalSettings.getIntVal(80,0);
         autoImport = (ts.getIntSetting(1, defaultVal).intValue()!=0);
         defaultVal = CLocalSettings.getIntVal(83,0);
         waitForClose = (ts.getIntSetting(4, defaultVal).intValue()!=0);
         defaultVal = CLocalSettings.getIntVal(84,0);
         preferMemxfer = (ts.getIntSetting(5, defaultVal).intValue()!=0);
       }
       else {
          showLaunchDialog = (CLocalSettings.getIntVal(85,1)!=0);
          autoImport = (CLocalSettings.getIntVal(80,0)!=0);
          waitForClose = (CLocalSettings.getIntVal(83,0)!=0);
          preferMemxfer = (CLocalSettings.getIntVal(84,0)!=0);
       }


      final String td = System.getProperty("java.io.tmpdir");
      String fileNames = null;

      // Leftover scans are handled first. A false result stops this acquire.
      if (!getTwaintempFiles(td, autoImport)) return;

      // The worker builds the loader command and runs it. It then reads the file list the loader
      // writes and imports it with this source's settings.
      m_scannerThread = new Thread(new Runnable()
      {
        public void run()
        {
 
      try {
      String fileNames = null;
      String lpo = System.getProperty("java.library.path");
      String cp = System.getProperty("java.class.path");

      // Quotes are stripped from the library path, which is then passed as the loader's library
      // path. For example, "C:\a";C:\b becomes C:\a;C:\b.
      StringBuffer sb = new StringBuffer(lpo.length());
      for (int i = 0; i < lpo.length(); i++) {
          if ( lpo.charAt( i ) != '"' )
          {
              sb.append( lpo.charAt( i ) );
          }
      }  
      cp = sb.toString();

          // The list file is deleted before the loader starts, so an old list is never imported
          // again.
          File f = new File (td, "twainfiles.txt");
          f.delete ();

          String filename = "TwainLoader.jar";
          URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
          String urlstring = location.toString();

          boolean webstart = false;
          // Under web start the loader jar and its native libraries are downloaded to the temp
          // folder, but only when one of the expected files is missing.
          if (urlstring.toLowerCase().startsWith("http")) {
              System.out.println("XRayModule:onTwainAqcuire:WebStart detected, check for TwainLoader.jar");
              // the loader and its dependencies are expected in the same directory on the server
              // and are downloaded to the temp folder
              urlstring = urlstring.replaceFirst("Romexis.jar", "TwainLoader.jar");
              File local = new File(System.getProperty("java.io.tmpdir") + "TwainLoader.jar");
              File local2 = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
              File local3 = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");
              filename = local.getAbsolutePath();
              if (!local.exists() || !local2.exists() || !local3.exists()) {
                  // download
                  System.out.println("XRayModule:onTwainAqcuire:downloading TwainLoader.jar to temp from:" + urlstring);
                  FileTransfer tf = new FileTransfer();
                  tf.download(new URL(urlstring), local);
                  local = new File(System.getProperty("java.io.tmpdir") + "PmTwainJ.dll");
                  urlstring = urlstring.replaceFirst("TwainLoader.jar", "PmTwainJ.dll");
                  tf.download(new URL(urlstring), local);
                  local = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
                  urlstring = urlstring.replaceFirst("PmTwainJ.dll", "jpeg_8.dll");
                  tf.download(new URL(urlstring), local); 
                  local = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");
                  urlstring = urlstring.replaceFirst("jpeg_8.dll", "jpeg_12.dll");
                  tf.download(new URL(urlstring), local); 
              }
              webstart = true; 
          }
          String tempdir = System.getProperty("java.io.tmpdir");

          //  Start the scanner
          // force a 32 bit Java even if running on 64bit platform
          String jvmCmd = RxClientTools.get32bitJavaCmd();
          if (jvmCmd == null) jvmCmd = "java";
          String execs = "";
          // The patient ID goes to the loader as patid, so its scan files can be told apart by
          // patient.
          int nPersonID = m_CPatient.getPersonID();
          LinkedList<String> args = new LinkedList<String>();
          if (webstart) {
              execs = "cmd /C cd " + tempdir + " & ";
              execs += jvmCmd + " -Xss10m -Xmx300m -jar TwainLoader.jar waitforclose=" + waitForClose + " prefermemxfer=" + preferMemxfer  + " patid=" + nPersonID;
              args.add(execs);
          }
          else {
              args.add(jvmCmd);
              args.add("-Xss10m");
              args.add("-Xmx300m");
              args.add("-Djava.library.path=" + cp);
              args.add("-jar");
              args.add("TwainLoader.jar");
              args.add("waitforclose=" + waitForClose);
              args.add("prefermemxfer=" + preferMemxfer);
              args.add("patid=" + nPersonID);
              if (ts != null) {
                 // With a specific source, the loader is told which one to open by manufacturer,
                 // product family and product name in one quoted argument.
                 args.add("\"setsource=" + ts.getManufacturer() + "," + ts.getProductFamily() + "," + ts.getProductName() + "\"");
              }
          }
          ProcessBuilder pb = new ProcessBuilder(args);
          // Standard error is merged into standard output, so a single stream carries all loader
          // output.
          pb.redirectErrorStream(true);

          if (webstart)
              m_TWAINProcess = Runtime.getRuntime().exec (execs);
          else
              m_TWAINProcess = pb.start();
          System.out.println("XRayModule:onTwainAcquire:starting scanner process");
          for (String arg : args) 
              System.out.println(arg);
          // The loader's output is read until it ends, so the loader cannot block on a full pipe.
          m_TWAINProcess.getInputStream().transferTo(System.out);
          m_TWAINProcess.waitFor ();
          System.out.println("XRayModule:onTwainAcquire:scanner process ended");
          int blen = m_TWAINProcess.getInputStream().available();
          if (blen > 0) {
             byte[] buf = new byte[blen];
             m_TWAINProcess.getInputStream().read(buf);
             System.out.write(buf);
          }
          blen = m_TWAINProcess.getErrorStream().available();
          if (blen > 0) {
             byte[] buf = new byte[blen];
             m_TWAINProcess.getErrorStream().read(buf);
             System.out.write(buf);
          }

          // Only the first line of the list file is read. It carries the same folder;file1;file2;
          // form as the scanner list.
          f = new File (td, "twainfiles.txt");
          if (f.exists() && f.length() > 0) {
             FileReader fr = new FileReader(f);
             BufferedReader br = new BufferedReader(fr);
             fileNames = br.readLine();
             System.out.println("XRayModule:onTwainAcquire:fileNames:" + fileNames);
             try { br.close(); fr.close(); } catch (Exception ee) {}
             f.delete();
          }
          else {
             System.out.println("XRayModule:onTwainAcquire:no file list from scanner process");
          }
          if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
             m_ScannerDialog.dispose();
             m_ScannerDialog = null;
          }

          fetchTWAINFiles(fileNames, autoImport, ts);
      }

        catch(Throwable e) {
            RxLogWriter.writeLogMsg("TWAIN/Failed to aquire images", e);
            e.printStackTrace(System.out);
            JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
        }
      finally
      {
        // The scanning flag is cleared here only when the dialog was still showing. Otherwise
        // onTwainAcquire clears it at its end.
        if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
          m_ScannerDialog.dispose();
          m_ScannerDialog = null;
          m_TWAINScanning = false;
        }      
      }
    }
  });



   // While scanning runs, this thread polls the temp folder every second for twainfiles_ lists
   // written in between, and imports each at once without source-specific settings. It stops once
   // m_bTwainProcess is false or the loader has an exit value.
   Thread fetchThread = new Thread(new Runnable()
   {
     public void run()
     {
         System.out.println("Fetchprocess started...\r\n");
      File folder = new File(td);
      String strBegin = "twainfiles_";
      boolean bSecondCheck = true;
      Integer ret = null; 
      
      while (m_bTwainProcess && bSecondCheck)
      {
      try
      {
         LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
         if (tempFiles != null && tempFiles.size() > 0)
         {
            String fileNames = null;               
            for (int i=0; i < tempFiles.size(); i++)
            {
               File f = tempFiles.get(i);
                 
               if (f.exists() && f.length() > 0) {
                  FileReader fr = new FileReader(f);
                  BufferedReader br = new BufferedReader(fr);
                  fileNames = br.readLine();
                  System.out.println("XRayModule:onTwainAcquire(fetch):fileNames:" + fileNames);
                  try { br.close(); fr.close(); } catch (Exception ee) {}
                  f.delete();
                         	Thread.yield();
                  fetchTWAINFiles(fileNames, autoImport);
               }
            }
         }
      }
      catch (Exception ex)
      {
      }
         try{
        	 Thread.yield();
            Thread.sleep(1000);
         }catch (InterruptedException ex){
      }
        if (!m_bTwainProcess)
         bSecondCheck = false;
        
        // exitValue throws until the loader ends. The first successful call ends polling after the
        // current round.
        if (m_TWAINProcess != null )
        {  
          //check for scannerprocess ended 
          ret = null;
          try
          {
             ret = m_TWAINProcess.exitValue();
          }
          catch (Exception xx)
          {
          }          
          if (ret != null)
            m_bTwainProcess = false;
        }
      }
      
      if (m_bCalledByPmBridge){
        try
        {
           m_scannerThread.join();
        }
        catch (InterruptedException ex)
        {
        }      
      }
      
    	System.out.println("Fetchprocess ended\r\n");   
     }
    });   
      
      
      // The modal info dialog has its buttons hidden, so only the scanner thread can close it. The
      // fetch thread starts before the scanner thread.
      m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      JOptionPane m_ScannerOption = new JOptionPane(ResImg.MSG_TWAIN_SCANNING_STARTED,
                                          JOptionPane.INFORMATION_MESSAGE);
      m_ScannerDialog = m_ScannerOption.createDialog(m_MainFrame, ResImg.L_TWAIN_SCANNING_STARTED);
      m_ScannerDialog.setModal(true);
      hideButtons(m_ScannerDialog.getContentPane());

      m_TWAINScanning = true;
      m_bTwainProcess = true;
      fetchThread.start();

      if (showLaunchDialog) {
         m_scannerThread.start();
         m_ScannerDialog.setVisible(true);
      }
      else {
         m_scannerThread.start();
      }

      // The scanner thread has ended without starting a process, so the launch failed and
      // everything is reset.
      if (!m_scannerThread.isAlive() && m_TWAINProcess == null) {
          m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          // Fehler beim Starten des Scanners.
          m_bTwainProcess = false;
          return;
      }

      // Without the launch dialog, the calling thread polls every 200 ms until the loader exits or
      // the worker has ended without a process.
      if (!showLaunchDialog) {
         while (true) { 
            Integer ret = null;
            try
            {
               ret = m_TWAINProcess.exitValue ();
            }
            catch (Exception ex)
            {
            }
            if (ret != null || (m_TWAINProcess == null && !m_scannerThread.isAlive())) {
               if (m_bCalledByPmBridge) {
                  try {
                     m_scannerThread.join();
                  } catch (InterruptedException ex) {
                  }
               }           
               m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               m_bTwainProcess = false;
               break;
            }
            try {
               Thread.sleep(200);
            } catch (InterruptedException ex) {
            }
         }
      }
      
      
      else {
         // With the launch dialog, this runs after the dialog closes. A still-running loader leads
         // to a question whether to kill it.
         Integer ret = null;
         try {
            ret = m_TWAINProcess.exitValue ();
         }
         catch (Exception ex) {
         }
         m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         if (ret == null) {
            System.out.println("XRayModule:onTwainAcquire:Scanner Process still running");
            int i = JOptionPane.showConfirmDialog(m_MainFrame, ResImg.MSG_TWAIN_CONFIRM_ABORT,
                                 ResImg.MSG_TWAIN_STILL_RUNNING, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (i == JOptionPane.OK_OPTION) {
               System.out.println("XRayModule:onTwainAcquire:Killing scanner process");
               final ProgressMonitor m_Monitor = new ProgressMonitor(this, ResImg.MSG_TWAIN_TRYING_ABORT, null, 0, 100);
               m_Monitor.setMillisToDecideToPopup(0);
               m_Monitor.setMillisToPopup(0);
               m_Monitor.setProgress(1);
              
               Thread destroyThread = new Thread(new Runnable() {
                 public void run() {
                   int i = 1;
                   Integer ret = null;
                   // Destroy is retried up to about 20 times, 500 ms apart, until an exit value
                   // appears or the progress reaches 100.
                   do {
                     m_TWAINProcess.destroy();
                     ret = null;
                      try {
                         ret = m_TWAINProcess.exitValue ();
                         System.out.println("XRayModule:onTwainAcquire:TWAIN Process exit value:" + ret);
                      }
                      catch (Exception ex) {
                      }
                      i+=5;
                      m_Monitor.setProgress(i);
                      if (ret == null) {
                           try {
                              Thread.sleep(500);
                           } catch (InterruptedException ex) {
                           }
                      }
                   } while (i < 100 && ret == null);

                   m_Monitor.close();
                 }
               });


               destroyThread.run();
            }
         }
         if (m_bCalledByPmBridge) {
               try {
                  m_scannerThread.join();
               } catch (InterruptedException ex) {
               }
         }           
         m_bTwainProcess = false;
      }
      m_TWAINScanning = false;

   }


   /**
    * Looks in the temp folder for leftover _pm_twain_ scans, skipping .txt files. Scans of the
    * current patient are imported at once and the method returns false, so scanning does not
    * start. For scans of other patients, their display IDs are listed with an OK/Cancel choice,
    * and Cancel returns false. With no leftovers it returns true.
    */
   public boolean getTwaintempFiles(String td, boolean autoImport) {
      String fileNames = null;
      File folder = new File(td);
      String strBegin = "_pm_twain_";
      LinkedList<Integer> llOtherIDs = new LinkedList<Integer>();
       
      LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
      if (tempFiles != null && tempFiles.size() > 0)
      {
         boolean bCurPat = false, bCurPatFound = false;
         int nID = m_CPatient.getPersonID();
         strBegin += Integer.toString(nID);
          
         int nFilesOther = 0, nFilesCur = 0;
         for (int i = 0; i < tempFiles.size(); i++)
         {
            bCurPat = false;
             
            File file = tempFiles.get(i);
            String szFullName = file.getName();
            if (szFullName.endsWith(".txt")) {
               continue;
            }
             
            // Names containing the prefix followed by this patient's ID count as the current
            // patient's. They build the folder;name;name; list for fetchTWAINFiles.
            if (szFullName.contains(strBegin)) {
                bCurPatFound = true;
                nFilesCur++;
                bCurPat = true;
                 
            } else {  // not current patient
               nFilesOther++;
               String strTemp = "";
               // For other patients, the text from index 10 (the prefix length) to the next
               // underscore is read as a patient ID. For example, _pm_twain_123_0001.jpg gives
               // 123.
               int nFound = szFullName.indexOf("_", 10);
               if (nFound > 0) {
                  strTemp = szFullName.substring(10,nFound);
                  int nIDOther = 0;
                  try {
                      // Integer.decode also accepts hex and octal prefixes. Text that is not a
                      // number adds no ID but still counts as an other-patient file.
                      nIDOther = java.lang.Integer.decode(strTemp);
                      java.lang.Integer iE = new java.lang.Integer(nIDOther);
                      llOtherIDs.add(iE);
                  }
                  catch (NumberFormatException ex) { /* not a patient id */ }
               } 
            }

            if (bCurPat && nFilesCur == 1)
               fileNames = td + ";" + szFullName;
            else if (bCurPat)        
               fileNames += szFullName;
            if (bCurPat)
               fileNames += ";";
         }
          
        String strMessage = new String();
        int iOption = JOptionPane.OK_OPTION;

        if (bCurPatFound && nFilesCur > 0) {
          Object options[] = {RxText.L_OK};
          try {
             strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING1, nFilesCur );
          } catch (IllegalFormatException ex) {
             strMessage = "Previously scanned image(s) that have not been imported to Romexis found for this patient.\n" +
                    "Images are imported now. After that please start TWAIN scanning again!";
          }
          iOption = JOptionPane.showOptionDialog(null, strMessage,
               ResImg.L_TB_H_TWAIN_CAPTURE,
               JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
               null, options, options[0]);

           System.out.println("XRayModule:getTwaintempFiles: Import unsaved TWAIN images");
            try {            
               fetchTWAINFiles(fileNames,autoImport);
            }

            catch(Throwable e) {
               RxLogWriter.writeLogMsg("TWAIN/Failed to aquire images", e);
               e.printStackTrace(System.out);
               JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
            }
            return false;
        } // if bCurPatFound
         

        if (nFilesOther > 0 ) {
          Object options[] = {RxText.L_OK,RxText.L_CANCEL};
          AbstractList<CPatient> m_PatientList = null;
          boolean caseSensitive = false;
          Person person = new Person();
          CPatient cpatient;
          int lenOtherIDs = llOtherIDs.size();
          String strOtherExtIDs = "";
          int nPrevIDO = -1;
     
          for (int i = 0; i < lenOtherIDs; i++) {
              java.lang.Integer intID = llOtherIDs.get(i); 
              int nIDO = intID.intValue();
              // Only consecutive repeats are skipped because the list is not sorted. IDs [5, 5, 7,
              // 5] lead to three lookups.
              if (nIDO == nPrevIDO)
                 continue;
              nPrevIDO = nIDO;
              person.setPersonID(nIDO);
              try {
                 m_PatientList = m_ResourceProxy
                      .selectCPatient(person, caseSensitive, null);
              } catch (Exception exx) {
                 System.out.println("Could not initialize patientlist\r\n");
                 // A failed patient lookup lets scanning continue without any warning.
                 return true;
              }
              int nPat = m_PatientList.size();
              cpatient = null;
              String strID = "";
              int PidUsage = RxSettings.getGN(52,0);

              if (nPat >= 0 && m_PatientList != null) {
                  for (int j = 0; j < nPat; j++) {
                     cpatient = m_PatientList.get(j);
                     strID = cpatient.getDispID(PidUsage);
                     strOtherExtIDs += "\"" + strID + "\" ";
                  }
              }

          }                
          try {
             strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING2, nFilesOther, strOtherExtIDs );
          } catch (IllegalFormatException ex) {
             strMessage = "Format failed! Previously scanned image(s) that have not been imported to Romexis found for other patient(s)\n" + 
                          "You may continue with this patient!";
          }
          // When no other-patient ID could be parsed, no prompt appears and scanning continues.
          if (lenOtherIDs > 0) {
              JOptionPane m_ScannerOption = new JOptionPane();
              iOption = JOptionPane.showOptionDialog(null, strMessage,
                      ResImg.L_TB_H_TWAIN_CAPTURE,
                      JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                      null, options, options[0]);

              // Option index 1 is the Cancel button, and it equals NO_OPTION. OK or closing the
              // dialog continues.
              if (iOption == JOptionPane.NO_OPTION) {
                  return false;
              } else
                  return true;
          }
        } // if nFilesOther

      }
      return true;
   }



	/********************************************************************************/
	/* Variables */
	/********************************************************************************/






	/** Main application window for client */

	/** Local settings for client */


	/** context of search */





	/**
	 * Checks the storage for previously scanned ProScanner images, if any that
	 * belong to current patient warns about them and if not it asks for
	 * confirmation to continue TWAIN scanning
	 *
	 * @param td folder of the temporary files
	 * @param autoImport
	 * @return true if TWAIN scanning may continue
	 */
	public boolean getProScannerTempFiles(String td, boolean autoImport) {
		// Mirrors getTwaintempFiles for _pm_proscanner_ files in the scanner folder. The current
		// patient's leftovers are imported and stop the acquire, and leftovers of other patients
		// lead to an OK/Cancel warning.
		String fileNames = null;
		File folder = new File(td);
		String strBegin = "_pm_proscanner_";
		LinkedList<Integer> llOtherIDs = new LinkedList<Integer>();

		LinkedList<File> tempFiles = FileTools
				.findFilesBeginFromFolder(folder, strBegin);
		if (tempFiles != null && tempFiles.size() > 0) {
			boolean bCurPat = false;
			boolean bCurPatFound = false;
			int nID = m_CPatient.getPersonID();

			strBegin += Integer.toString(nID);
			int nFilesOther = 0;
			int nFilesCur = 0;
			for (int i = 0; i < tempFiles.size(); i++) {
				bCurPat = false;
				File file = tempFiles.get(i);
				String strName = file.getName();
				if (!strName.endsWith(".txt")) {
					if (strName.contains(strBegin)) {
						bCurPatFound = true;
						nFilesCur++;
						bCurPat = true;
						if (nFilesCur == 1) {
							fileNames = td + ";" + strName;
						} else {
							fileNames += strName;
						}
						fileNames += ";";
					} else {
						nFilesOther++;
						String strTemp = "";
						// The text between the end of the prefix and the next '_' is read as another
						// patient's ID. Names where it does not decode as a number are counted in
						// nFilesOther but add no ID.
						int nFound = strName.indexOf("_", "_pm_proscanner_".length());
						if (nFound > 0) {
							strTemp = strName.substring("_pm_proscanner_".length(), nFound);
							try {
								int nIDOther = Integer.decode(strTemp);
								Integer iE = new Integer(nIDOther);
								llOtherIDs.add(iE);
							} catch (NumberFormatException ex) {
							}
						}
					}
				}
			}
			String strMessage = new String();
			int iOption = 0;
			if (bCurPatFound && nFilesCur > 0) {
				Object[] options = {RxText.L_OK};
				try {
					strMessage = String
							.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING1,
									nFilesCur);
				} catch (IllegalFormatException ex) {
					strMessage = "Previously scanned image(s) that have not been imported to Romexis found for this patient."
							+ "\nImages are imported now. After that please start TWAIN scanning again!";
				}
				iOption = JOptionPane.showOptionDialog(null, strMessage,
						ResImg.L_TB_H_PROSCANNER, JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE, null, options, options[0]);
				System.out
						.println("XRayModule:onProScannerAcquire: Import unsaved PROSCANNER images");
				// fetchProScannerFiles starts the import instead of continuing with TWAIN acquire
				// return false stops the process for now
				try {
					fetchProScannerFiles(fileNames, autoImport);
				} catch (Throwable e) {

					RxLogWriter.writeLogMsg("ProScanner/Failed to aquire images",
							e);
					e.printStackTrace(System.out);
					JOptionPane.showMessageDialog(m_MainFrame,
							ResImg.E_PROSCANNER_FAILED + "\n" + e.getMessage(),
							ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				}
				return false;
			} else if (nFilesOther > 0) {
				Object[] options = {RxText.L_OK, RxText.L_CANCEL};
				AbstractList<CPatient> m_PatientList;
				m_PatientList = null;
				boolean caseSensitive = false;
				Person person = new Person();
				int lenOtherIDs = llOtherIDs.size();
				String strOtherExtIDs = "";
				int nPrevIDO = -1;
				for (int i = 0; i < lenOtherIDs; i++) {
					Integer intID = llOtherIDs.get(i);
					int nIDO = intID.intValue();
					if (nIDO != nPrevIDO) {
						nPrevIDO = nIDO;
						person.setPersonID(nIDO);
						try {
							m_PatientList = m_ResourceProxy.selectCPatient(
									person,
									caseSensitive, null);
						} catch (Exception exx) {
							System.out
									.println("Could not initialize patientlist\r\n");
							return true;
						}
						int nPat = m_PatientList.size();
						CPatient cpatient = null;
						String strID = "";
						int PidUsage = RxSettings.getGN(52, 0);
						if (nPat >= 0 && m_PatientList != null) {
							for (int j = 0; j < nPat; j++) {
								cpatient = m_PatientList.get(j);
								strID = cpatient.getDispID(PidUsage);
								strOtherExtIDs += "\"" + strID + "\" ";
							}
						}
					}
				}
				try {
					strMessage = String
							.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING2,
									nFilesOther, strOtherExtIDs);
				} catch (IllegalFormatException ex) {
					strMessage = "Format failed! Previously scanned image(s) that have not been imported to Romexis found for other patient(s)"
							+ "\nYou may continue with this patient!";
				}
				if (lenOtherIDs > 0) {
					JOptionPane optionPane = new JOptionPane();
					iOption = optionPane.showOptionDialog(null, strMessage,
							ResImg.L_TB_H_PROSCANNER, JOptionPane.DEFAULT_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, options,
							options[0]);
					// Index 1 is the Cancel button. Any other answer, including closing the
					// dialog, continues scanning.
					if (iOption == 1) {
						// CANCEL
						return false; // should stop since no images were
										// imported
					} else {
						return true; // continue
					}
				}
			}
		}
		return true;
	}

	/**
	 * Hides all JButtons from JComponent and it's child comp
	 * 
	 * @param container
	 */
	private void hideButtons(Container container) {
		// Hides every JButton in the tree. A JButton is also a Container, so its own children are
		// searched too.
		int c = container.getComponentCount();
		for (int i = 0; i < c; i++) {
			Component com = container.getComponent(i);
			if (com instanceof JButton) {
				com.setVisible(false);
			}
			if (com instanceof Container) {
				hideButtons((Container) com);
			}
		}
	}

	/**
	 * Imports files from TWAIN and prompts user if necessary
	 * 
	 * @param fileNames
	 * @param autoImport
	 * @throws Exception
	 */
	private void fetchTWAINFiles(final String fileNames,
			final boolean autoImport) throws Exception {
		// Uses the general local settings, because no TWAIN source is given.
		fetchTWAINFiles(fileNames, autoImport, null);
	}

	/**
	 * Imports files from TWAIN using the settings of the given TWAIN source
	 * and prompts user if necessary
	 *
	 * @param fileNames
	 * @param autoImport
	 * @param ts
	 * @throws Exception
	 */
	private void fetchTWAINFiles(String fileNames,
			final boolean autoImport, TwainSource ts) throws Exception {
		// A source's setting 7 overrides local setting 86 for showing the import dialog. Settings
		// 2 and 3 override the auto-import and error folders, and 8 overrides the default type.
		final boolean showImportDialog;
		if (ts == null) {
			showImportDialog = CLocalSettings.getIntVal(86, 1) != 0;
		} else {
			showImportDialog = ts
					.getIntSetting(
							7,
							CLocalSettings.getIntVal(86, 1))
					.intValue() != 0;
		}
		if (fileNames == null && !autoImport) {
			System.out.println("XRayModule:fetchTWAINFiles:No new files");
		} else { // not (fileNames == null...
			final boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
			String indir = CLocalSettings.getStringVal(81, "");
			String errordir = CLocalSettings.getStringVal(82, "");
			if (ts != null) {
				indir = ts.getStringSetting(2, indir);
				errordir = ts.getStringSetting(3, errordir);
			}
			boolean fromAuto = false;
			if (fileNames == null && autoImport) {
				fromAuto = true;
				System.out
						.println("XRayModule:fetchTWAINFiles:no filenames from TWAIN, trying auto import from:'"
								+ indir + "'");
				if (indir != null && indir.trim().length() >= 1) {
					try {
						File dir = new File(indir);
						String[] children = dir.list();
						for (String child : children) {
							String cn = dir.getCanonicalPath() + "/" + child;
							File childfile = new File(cn);
							if (!childfile.isFile()) {
								continue;
							}
							System.out
									.println("XRayModule:fetchTWAINFiles:auto import:"
											+ cn);
							if (fileNames == null) {
								fileNames = dir.getCanonicalPath() + ";";
							}
							fileNames += child + ";";
						}
					} catch (Exception e) {
						System.out
								.println("XRayModule:fetchTWAINFiles:auto import failed");
						e.printStackTrace(System.out);
						fileNames = null;
					}
				} else {
					System.out
							.println("XRayModule:fetchTWAINFiles:bad auto import dir");
				}
			}
			ProgressMonitor m_Monitor = null;
			m_Monitor = showImportDialog
					? null
					: new ProgressMonitor(this, "Processing Images from TWAIN",
							"Inserting Images To Database (0/0)         ", 1, 1);
			if (fileNames != null && fileNames.contains(";")) {
				StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
				if (!tokenizer.hasMoreTokens()) {
					return;
				}
				String folder = tokenizer.nextToken();
				int images = tokenizer.countTokens();
				int curimage = 1;
				if (!showImportDialog) {
					m_Monitor.setMaximum(images);
					m_Monitor.setMillisToDecideToPopup(0);
					m_Monitor.setMillisToPopup(0);
					m_Monitor.setProgress(1);
				}
				while (tokenizer.hasMoreTokens()) {
					if (!showImportDialog) {
						System.out.println("XRayModule:fetchTWAINFiles:image:"
								+ curimage + ":" + images);
						m_Monitor.setNote("Inserting Images To Database ("
								+ curimage + "/" + images + ")");
						m_Monitor.setProgress(curimage - 1);
						curimage++;
					}
					String name = tokenizer.nextToken();
					File file = new File(folder + "/" + name);
					if (!file.exists()) {
						RxLogWriter.writeLogMsg(
								"File from scanner does not exist\n"
										+ file.getCanonicalPath(), false);
						continue;
					}
					// The configured default type is raised by one before use, so setting 87 at
					// its default 2 gives type 3.
					int defaultType = CLocalSettings.getIntVal(87, 2);
					if (ts != null) {
						defaultType = ts
								.getIntSetting(
										8,
										defaultType)
								.intValue();
					}
					defaultType++;
					String scanner = null;
					double resolution = -1;
					File paramFile = new File(folder + "/" + name + ".txt");
					if (paramFile.exists()) {
						Properties p = new Properties();
						FileInputStream stream = new FileInputStream(paramFile);
						p.load(stream);
						scanner = p.getProperty("Device");
						String res = p.getProperty("Resolution");
						try {
							resolution = Double.parseDouble(res);
						} catch (NumberFormatException ex1) {
						}
						String types = p.getProperty("Imagetype");
						int type = 0;
						try {
							type = Integer.parseInt(types);
						} catch (NumberFormatException ex1) {
						}
						// The Imagetype value from the parameter file overrides the default: 1
						// gives 3, 16 gives 1 and 32 gives 2. Other values keep the raised
						// default.
						switch (type) {
						case 1:
							defaultType = 3;
							break;
						case 16:
							defaultType = 1;
							break;
						case 32:
							defaultType = 2;
							break;
						}
						System.out
								.println("XRayModule:fetchTWAINFiles:param file:type:"
										+ defaultType
										+ "/"
										+ type
										+ ":device:"
										+ scanner
										+ ":resolution:"
										+ resolution);
						stream.close();
					}
					boolean isDicom = false;
					boolean result = false;
					try {
						result = importImage(ResImg.L_IMPORT, file, false,
								new ImageInfo(), autoImport, defaultType,
								scanner, resolution, showImportDialog, true, dicomfullEnabled,
								null, ts);
					} catch (Exception e) {
						RxLogWriter
								.writeLogMsg("XRayModule:fetchTWAINFiles: ", e);
						result = false;
					}
					// A failed auto import is moved into the error folder, replacing a file of the
					// same name, and the loop continues.
					if (fromAuto && !result) {
						if (errordir != null && errordir.trim().length() >= 1) {
							try {
								File error = new File(errordir);
								String newname = error.getCanonicalPath()
										+ File.separatorChar + file.getName();
								System.out
										.println("XRayModule:fetchTWAINFiles:moving failed import to error dir:"
												+ newname);
								File newfile = new File(newname);
								if (newfile.exists()) {
									try {
										newfile.delete();
									} catch (Exception e) {
									}
								}
								file.renameTo(new File(newname));
							} catch (Exception e) {
								System.out
										.println("XRayModule:fetchTWAINFiles:moving to error dir failed");
								e.printStackTrace(System.out);
							}
						} else {
							System.out
									.println("XRayModule:fetchTWAINFiles:bad auto import dir");
						}
						continue;
					}
					// After a successful import, the scan and its parameter file are deleted so
					// they are not offered as leftovers again.
					if (result) {
						try {
							file.delete();
							String strTxtFile = folder + "/" + name + ".txt";
							System.out.println("Text file: " + strTxtFile);
							file = new File(strTxtFile);
							if (!file.exists()) {
								RxLogWriter.writeLogMsg(
										"XRayModule:fetchTWAINFiles:Text file from scanner in temp folder does not exist\n"
												+ file.getCanonicalPath(),
										false);
								continue;
							}
							if (!file.delete()) {
								System.out
										.println("XRayModule:fetchTWAINFiles:Could not delete TWAIN text file :"
												+ strTxtFile);
							}
						} catch (Exception ex) {
							System.out
									.println("XRayModule:fetchTWAINFiles:error deleting TWAIN file:"
											+ file.getCanonicalFile());
							ex.printStackTrace(System.out);
							continue;
						}
					} else {
						// temp file is left in the temp folder
						RxLogWriter
								.writeLogMsg("XRayModule:fetchTWAINFiles: FAILED to save scanned file.Image not deleted in TEMP folder\n");
					}
				}
			} else {
				// A string without semicolons is one file path, imported with the dialog and the
				// source's settings.
				if (fileNames != null) {
					boolean isDicom = false;
					importImage(ResImg.L_IMPORT, new File(fileNames), false,
							new ImageInfo(), autoImport, -1, null, -1,
							true, true, dicomfullEnabled, null, ts);
				}
			}
			notifyImageLoadListeners();
			boolean resetImageFrame = false;
			setOverviewImages(resetImageFrame);
			if (!showImportDialog) {
				m_Monitor.close();
			}
		}// end not (fileNames == null...
	}
	/**
	 * Show TWAIN Settings Dialog
	 * 
	 * @param owner
	 * @param source
	 * @param clientWorkstation
	 * @param baseProxy
	 * @param localSettings
	 */
	public void setSettings(Frame owner, Component source, Device clientWorkstation, IBaseProxy baseProxy,
			CLocalSettings localSettings) {
		// Stores owner and workstation, then opens the settings dialog with the module's own main
		// frame, base proxy and local settings. The passed proxy and settings are not used.
		m_Owner = owner;
		m_ClientWS = clientWorkstation;
		TwainSettingsDlg ts = new TwainSettingsDlg(m_MainFrame, owner, source,
				m_BaseProxy, m_CLocalSettings, m_ClientWS);
		ts.setVisible(true);
	}

	/**
	 * Check authentication and show the TWAIN settings
	 */
	private void onTwainSelectSource() {
		// Opening the TWAIN settings requires TWAIN approval. Errors from the dialog are shown as
		// TWAIN errors.
		CUser au = authorizedForTWAIN();
		if (au == null) {
			return;
		}
		try {
			setSettings(m_MainFrame, m_ImageFrame.getMainPanel(), m_ClientWorkstation,
					m_BaseProxy, m_CLocalSettings);
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(m_MainFrame, e.getMessage(),
					ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Select study template and create a new study for the current patient
	 */
	private void onNewStudy() {

		// Shows templates only. On a confirmed choice, insertNewStudy saves the study and shows
		// its empty layout.
		Frame frame = m_MainFrame;

		boolean siteSelectionEnabled = false;
		StudySelectionDlg studySelectionDlg = new StudySelectionDlg(m_MainFrame, ResImg.L_SELECT_TEMPLATE,false,false);
		boolean getStudies = false;
		boolean getTemplates = true;

		if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, false, true)== false)
		{
			return;
		}
		
		studySelectionDlg.setVisible(true);
		if (studySelectionDlg.getReturnValue() !=0)
		{
			return;
		}
		CStudy cstudy = studySelectionDlg.getSelectedStudy();
		insertNewStudy(cstudy);
	}

	/**
	 * Needs exactly one viewed image. A positive local setting 900 picks the matching template
	 * without asking, and the study dialog opens otherwise. A confirmed partition is shown as a
	 * study with layout -1.
	 */
	private void onPartitionImage(){

		LinkedList<CDecodedImage>  imagesToExport = m_ImageFrame.getViewedImages(new LinkedList<CDecodedImage>());

		int imageCnt = imagesToExport.size();

		if(imageCnt != 1){
			JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(),
						ResImg.E_PARTITION_OPEN_ONLY_ONE_IMAGE,
						ResImg.L_PARTITION_IMAGE, JOptionPane.WARNING_MESSAGE);
				return;
		}

		Frame frame = m_MainFrame;

		boolean siteSelectionEnabled = false;
		StudySelectionDlg studySelectionDlg = new StudySelectionDlg(m_MainFrame, ResImg.L_SELECT_TEMPLATE,false,false);
		boolean getStudies = false;
		boolean getTemplates = true;

		if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, false, true)== false)
		{
			return;
		}

		CStudy cstudy = null;
		
		// a configured template is used directly without asking
		int val = m_App.getLocalSettings().getIntVal(900, 0);
		if(val>0) {
			for (CStudy study : studySelectionDlg.getStudies()) {
				if(study.getCTemplate().getTemplateID() == val) {
					cstudy = study;
					break;
				}
			}
		}

		if(cstudy==null) {
			studySelectionDlg.setVisible(true);
		}

		if(cstudy==null && studySelectionDlg.getReturnValue() !=0)
		{
			return;
		}
		
		if(cstudy==null) {
			cstudy = studySelectionDlg.getSelectedStudy();
		}


		PartitionDialog pd = new PartitionDialog(frame,cstudy,imagesToExport.getFirst(),studySelectionDlg,
				m_CPatient,m_CUser,m_ImagingProxy, m_ClientWorkstation.getDeviceID(),m_App);

		pd.setVisible(true);

		if(pd.getReturnValue()==0){
			setCapturedImages(pd.getSavedImages(), pd.getStudy(), true,-1);
		}

	}

	/**
	 * Insert selected study to database and pass it to the ImgFrame
	 * 
	 * @param cstudy
	 */
	private void insertNewStudy(CStudy cstudy) {
		// Fills the study's new UID, patient, updater and current date and time, then inserts it.
		// The server's copy replaces the study object. On failure the error is shown and nothing
		// is displayed.
		Study study = cstudy.getStudy();
		try {
			study.setStudyInstanceUID(DicomTools.generateUID(m_CPatient
					.getPersonID()));
			study.setPatientID(m_CPatient.getPersonID());
			study.setUpdatedBy(m_CUser.getPersonID());
			RxDateTime dateTime = RxTimeTools.getRxDateTime();
			study.setStudyDate(dateTime.m_Date);
			study.setStudyTime(dateTime.m_Time);
			study = m_ImagingProxy.insertStudy(study);
			cstudy.setStudy(study);
		} catch (Throwable e) {
			e.printStackTrace();
			String msg = "Failed to save study\n" + e;
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg(msg, true);
			return;
		}
		AbstractList<CDecodedImage> emptyList = new LinkedList<CDecodedImage>();
		boolean studyView = true;
		int layoutType = -1;
		// An empty image list adds the study to the context and resets the overview and frame, and
		// study view lays the study out.
		setCapturedImages(emptyList, cstudy, true,-1);
		m_ImageFrame.setStudyLayout(cstudy);
	}

	/**
	 * Ask for approval for printing
	 * 
	 * @return the approving user, or null
	 */
	protected CUser authorizedForPrinting() {
		// Returns the approving user, which is the current user when that user holds permission
		// 63, or null after refusal.
		if (!m_CUser.hasPermission(63)) {
			boolean pwdRequired = true;
			if (RxSettings.getGN(7,-1)==1) {
				pwdRequired = false;
			}
			boolean swipeRequired = RxSettings.getGN(12, 0) > 0;
			LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(),
					true, pwdRequired, ResImg.L_APPROVAL_FOR_PRINTING,
					RxText.T_ERR_APPROVAL, true, swipeRequired);
			CUser cuser = approveDlg.getApproval(this);
			if (cuser == null || !cuser.hasPermission(63)) {
				JOptionPane.showMessageDialog(this,
						ResImg.M_NO_APPROVAL_FOR_PRINTING, ResImg.L_IMPORT,
						JOptionPane.WARNING_MESSAGE);
				return null;
			}
			return cuser;
		} else {
			return m_CUser;
		}
	}

	/**
	 * Ask for approval for TWAIN settings
	 * 
	 * @return the approving user, or null
	 */
	protected CUser authorizedForTWAIN() {
		// Same approval pattern as printing, with permission 80 and TWAIN texts.
		if (!m_CUser.hasPermission(80)) {
			boolean pwdRequired = true;
			if (RxSettings.getGN(7,-1)==1) {
				pwdRequired = false;
			}
			boolean swipeRequired = RxSettings.getGN(12, 0) > 0;
			LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(),
					true, pwdRequired, ResImg.L_APPROVAL_FOR_TWAIN,
					RxText.T_ERR_APPROVAL, true, swipeRequired);
			CUser cuser = approveDlg.getApproval(this);
			if (cuser == null || !cuser.hasPermission(80)) {
				JOptionPane.showMessageDialog(this,
						ResImg.M_NO_APPROVAL_FOR_TWAIN, ResImg.L_TWAIN_SETTINGS,
						JOptionPane.WARNING_MESSAGE);
				return null;
			}
			return cuser;
		} else {
			return m_CUser;
		}
	}


	
    /**
     * Imports the chosen image files one by one with the import dialog. After a failure, the user
     * is asked whether to go on, except after the last file. The folder of the first successful
     * file becomes the next starting folder.
     */
    protected void onImportImage(){

		if (!authorizedForImport()) {
			return;
		}
		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("jpg");
		filter.addExtension("tif");
		filter.addExtension("png");
		filter.addExtension("bmp");
		filter.setDescription("JPG, TIF, PNG & BMP Images");
		File[] files = UITools.openFileChooser(m_MainFrame, filter,
				m_ImportFolder, null, null, true, true, true, false, true);
		boolean isDicom = false;
		boolean dirSaved = false;
		boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
		if (files != null) {
			for (int n = 0; n < files.length; n++) {
				if (!importImage(ResImg.L_IMPORT, files[n], false, new ImageInfo(), false, -1, null, -1.0, true, false, dicomfullEnabled, null)) {
					if (n < files.length - 1) {
						int ret = JOptionPane.showConfirmDialog(m_MainFrame,
								ResImg.Q_CONTINUE_IMPORTING_IMAGES,
								ResImg.L_IMPORT, JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if (ret != JOptionPane.YES_OPTION) {
							break;
						}
					}
				} else if (!dirSaved) {
					m_ImportFolder = files[n].getParentFile();
					dirSaved = true;
				}
			}
		}
		notifyImageLoadListeners();
		boolean resetImageFrame = false;
		setOverviewImages(false);
	}

	/**
	 * Adds an image belonging to the current patient and refreshes. An image already in the
	 * context is not added twice, but the sort and refresh still run. m_CPatient must be set
	 * whenever an image and a context are passed.
	 */
	public void addImage(CDecodedImage cdimage) {
		if ((cdimage != null) && (m_ImgContext != null) && (m_CPatient.getPersonID() == cdimage.getImageInfo().getPatientID())) {
			if(m_ImgContext.findImage(cdimage.getImageID()) != null)
				;
			else {
				m_ImgContext.addImage(cdimage);
			}
			m_ImgContext.sortData();
			revalidate();
			notifyImageLoadListeners();
			setOverviewImages(false);
		}
	}

	/**
	 * Like onImportImage, but with no file filter and DICOM parsing, and without remembering the
	 * folder.
	 */
	protected void onImportDicomImage() {
		if (!authorizedForImport()) {
			return;
		}
		Frame parentFrame = m_MainFrame;
		File[] files = UITools.openFileChooser(parentFrame, null, null, null, null,
				true, true, true, false, true);
		boolean isDicom = true;
		if (files != null) {
			boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
			for (int n = 0; n < files.length; n++) {
				if (!importImage(ResImg.L_IMPORT_DICOM, files[n], true,
						new ImageInfo(), false, -1, null, -1.0, true, false, dicomfullEnabled, null)) {
					if (n < files.length - 1) {
						int ret = JOptionPane.showConfirmDialog(m_MainFrame,
								ResImg.Q_CONTINUE_IMPORTING_IMAGES,
								ResImg.L_IMPORT_DICOM, JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if (ret != JOptionPane.YES_OPTION) {
							break;
						}
					}
				}
			}
		}
		notifyImageLoadListeners();
		boolean resetImageFrame = false;
		setOverviewImages(false);
	}
	
	/**
	 * Permission 57 is required outright, with no approval alternative. Import approval is also
	 * needed.
	 */
	protected void onImportDicomDirImages() {
		Frame parentFrame = m_MainFrame;
		if (!m_CUser.hasPermission(57)) {
			JOptionPane.showMessageDialog(parentFrame, ResImg.M_NO_APPROVAL_FOR_ADDING_PATIENTS,
	                ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (!authorizedForImport()) {
			return;
		}
		String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		DicomDirDlg ddid = new DicomDirDlg(parentFrame, m_ImgContext, m_CUser, m_CPatient, m_ImageFrame, m_App, 
				m_ImagingProxy, m_ResourceProxy, m_BaseProxy, null, this, clientAeTitle, m_ClientWorkstation.getDeviceID(),
				false, true);
		ddid.setVisible(true);
		
		notifyImageLoadListeners();
		boolean resetImageFrame = false;
		setOverviewImages(false);
	}
	
	/**
	 * The dental record service is looked up fresh here rather than taken from loadServices.
	 */
	private void onExportDicomDir() {
		if (!authorizedForExport()) {
			return;
		}
		Frame parentFrame = m_MainFrame;
		String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		IDentalRecordServices dentalRecordServices = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
		DicomDirDlg ddid = new DicomDirDlg(parentFrame, m_ImgContext, m_CUser, m_CPatient, m_ImageFrame, m_App, 
				m_ImagingProxy, m_ResourceProxy, m_BaseProxy, dentalRecordServices, this, clientAeTitle, m_ClientWorkstation.getDeviceID(),
				true, false);
		ddid.setVisible(true);
		notifyImageLoadListeners();
		boolean resetImageFrame = false;
		setOverviewImages(false);		
	}

	/**
	 * Printing runs under the approving user, which may differ from the logged-in user.
	 */
	protected void onPrint() {

		CUser au = authorizedForPrinting();
		if (au == null) return;
		m_ImageFrame.wsPrint(m_MainFrame, m_CLocalSettings, m_CPatient, m_DentalRecordServices, au);
	}

	protected void onPrintSetup() {

		CUser au = authorizedForPrinting();
		if (au == null) return;
		ImgPrintSetupDlg setupDlg;
		setupDlg = new ImgPrintSetupDlg(m_MainFrame, m_ImageFrame.getMainPanel(),
				m_ClientWorkstation, m_BaseProxy, m_CLocalSettings, true);
		setupDlg.setVisible(true);
	}

	/**
	 * The overview is shown before the editor opens. The editor is built later on the event thread
	 * and gets the radiology findings when the radiology tab is selected.
	 */
	private void onPrintEditor(boolean isDicomPrint) {

		CUser au = authorizedForPrinting();
		if (au == null) return;

		// show the overview panel before opening the print editor
		if( ! m_OverviewPanel.isVisible() ) {
			m_OverviewPanel.setVisible( true );
			revalidate();
			repaint();
		}

		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				ImgPrintEditor setupDlg;
				setupDlg = new ImgPrintEditor(m_MainFrame, m_ImageFrame.getMainPanel(),
						m_ClientWorkstation, m_BaseProxy, m_ImagingProxy, m_DentalRecordServices, 
						m_CLocalSettings, isDicomPrint, m_App, m_IntraNavigatorState, m_ImgContext, 
						m_ImageFrame, XRayModule.this, m_CPatient, m_CUser, null, m_ImageFrame.getSTLSplitter());

				if (m_OverviewPanel.isRadiologyTabSelected()) {
					setupDlg.addRadiologicalFindingsToLayout();
				}
				
				setupDlg.setVisible(true);						
			}
		});
	}
   	/**
   	 * Sends the first open image. With more than one open image, the whole frame is also rendered
   	 * as a single image.
   	 */
   	private void onSendToiPhone() {
		if (m_ImageFrame.getImageList() != null
				&& !m_ImageFrame.getImageList().isEmpty()) 
		{
			SendToiPhoneDlg dlg = new SendToiPhoneDlg(m_App, m_MainFrame,
					m_ImageFrame.getImageList().getFirst(),
					m_ImageFrame.getImageList().size() > 1 ? m_ImageFrame.getFrameAsSingleImage() : null,
							m_CLocalSettings,m_CPatient);
			dlg.setVisible(true);
		}
	}

	/**
	 * For the phone target, a missing storage AE is built from local settings 400 to 402 with
	 * their defaults. For DICOM storage, a cancelled AE choice aborts.
	 */
	private void onDicomStorage(boolean forIPhone) {
		if (forIPhone) {
			if (getStorageAE(forIPhone ? null : this) == null) {
				DicomAe da = new DicomAe();
				String hostname = CLocalSettings.getStringVal(400, "myphone.addr");
				String aetitle =  CLocalSettings.getStringVal(402, "iPhone");
				int port = CLocalSettings.getIntVal(401, 4096);
				da.setAeTitle(aetitle);
				da.setHostName(hostname);
				da.setPortNumber(port);
				LinkedList<DicomAeAttrib> attrs = new LinkedList<DicomAeAttrib>();
				m_StorageAE = new CDicomAe(da, attrs);
			}
		} else { // Dicom storage
			if (getStorageAE(this) == null)
				return; // User cancelled
		}
		String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		m_ImageFrame.dicomStorage(m_App, m_StorageAE, clientAeTitle, m_CPatient, forIPhone);
   	}


	/**
	 * The default launch target is looked up once and cached until setSelected. When none is
	 * defined, a warning is shown.
	 */
	private void onLaunchApp() {
		if (m_LaunchTarget == null) {
			m_LaunchTarget = DbTools.getDefaultLaunchTarget(m_App.getBaseProxy(), 4,
					null,  m_CLocalSettings, 33);
		}
		if (m_LaunchTarget == null) {
			JOptionPane.showMessageDialog(this, ResImg.E_MSG_LAUNCH_TARGET_UNDEFINED, 
					ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
					return;
		}
		m_ImageFrame.launchApplication(m_LaunchTarget, this, m_CPatient);   	
	}

	/**
	 * Returns only the images visible in the current layout, or every open image.
	 */
	public LinkedList<CDecodedImage> getOpenImages(boolean getOnlyImagesInView) {
		if (getOnlyImagesInView) {
			return m_ImageFrame.getViewedImages(new LinkedList<CDecodedImage>());
		}
		else {
			return m_ImageFrame.getImageList();
		}
	}

	/**
	 * Uses the same approval pattern as export, with permission 73. Needs at least one open image.
	 * Returns true once the images are handed to the exporter in email mode.
	 */
	public boolean sendEmail() {
		boolean bRes = false;
		if (m_CUser == null || m_CPatient == null) {
			return bRes;
		}
		CUser au = null;
		if (!m_CUser.hasPermission(73)) {
			boolean pwdRequired = true;
			if (RxSettings.getGN(7, -1) == 1) {
				pwdRequired = false;
			}
			// see if the option 'swipe card is mandatory' is selected by user
        	boolean swipeRequired = RxSettings.getGN(12, 0) > 0 ;
			LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, swipeRequired);
			CUser cuser = approveDlg.getApproval(this);
			if (cuser == null || !cuser.hasPermission(73)) {
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
				return bRes;
			}
			au = cuser;
		}
		else { 
			au = m_CUser;
		}
		int imageCnt = m_ImageFrame.getImageCount();
		if (imageCnt == 0) {
			JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(), ResImg.T_OPEN_IMAGE_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
			return bRes;
		}

		ImgExporter.exportImages(m_ImageFrame.getMainPanel(), m_CLocalSettings, au, m_CPatient, m_App, true, m_ImageFrame, m_ImageFrame.getSTLSplitter());
		bRes = true;

		// The result is true once the images have gone to the e-mail export.
		return bRes;
	}
	
	/**
	 * The viewer subclass skips the permission check and passes a null approver. The export needs
	 * at least one open image.
	 */
	protected void onExportImage() {		
		CUser au = null;
		if(! (this instanceof XRayViewerModule)) //no need to check permissions for the Viewer module
		{
			if (m_CUser == null || m_CPatient == null) {
				return;
			}
			if (!m_CUser.hasPermission(73)) {
				boolean pwdRequired = true;
				if (RxSettings.getGN(7, -1) == 1) {
					pwdRequired = false;
				}
				// see if the option 'swipe card is mandatory' is selected by user
	        	boolean swipeRequired = RxSettings.getGN(12, 0) > 0 ;
				LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, swipeRequired);
				CUser cuser = approveDlg.getApproval(this);
				if (cuser == null || !cuser.hasPermission(73)) {
					JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
					return;
				}
				au = cuser;
			}
			else { 
				au = m_CUser;
			}
		}
		int imageCnt = m_ImageFrame.getImageCount();
		if (imageCnt == 0) {
			JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(), ResImg.T_OPEN_IMAGE_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
			return;
		}
		ImgExporter.exportImages(m_ImageFrame.getMainPanel(), m_CLocalSettings, au, m_CPatient, m_App, false, m_ImageFrame, m_ImageFrame.getSTLSplitter());
	}
	
	/**
	 * The same approval pattern as onExportImage, followed by DICOM export of the frame's images.
	 */
	private void onExportDicomImage() {
		if (m_CUser == null || m_CPatient == null) {
			return;
		}
		CUser au = null;
		if (!m_CUser.hasPermission(73)) {
			boolean pwdRequired = true;
			if (RxSettings.getGN(7, -1) == 1) {
				pwdRequired = false;
			}
			// see if the option 'swipe card is mandatory' is selected by user
        	boolean swipeRequired = RxSettings.getGN(12, 0) > 0 ;
			LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, swipeRequired);
			CUser cuser = approveDlg.getApproval(this);
			if (cuser == null || !cuser.hasPermission(73)) {
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
				return;
			}
			au = cuser;
		}
		else { 
			au = m_CUser;
		}
		ImgExporter.exportDicomImages(m_ImageFrame.getMainPanel(), m_CPatient, m_CLocalSettings, au, m_App, m_ImageFrame);
	}
	
	/**
	 * Loads accepted plans only, filtered by the current patient and the current user as updater.
	 * Errors are shown and logged, and the list stays null.
	 */
	private void getAcceptedImagingPlans()
	{
		m_AcceptedPlans = null;
		if (m_CPatient == null || m_CUser == null) {
			return;
		}
		try {
			boolean acceptedOnly = true;
			ImagingPlan plan = new ImagingPlan();
			plan.setPatientID(m_CPatient.getPersonID());
			plan.setUpdatedBy(m_CUser.getPersonID());
			m_AcceptedPlans = m_ImagingProxy.selectCImagingPlans(plan, acceptedOnly);
		} catch (Throwable e) {
			e.printStackTrace();
			String msg = ResImg.E_GET_IMAGING_PLANS + "\n" + e;
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg(msg, true);
		}	
	}
	
	/**
	 * Keeps accepted plans that match studyUsage and still have a free slot for imageType (tooth
	 * mask 0, any template image). The user then picks one, even if there is only one candidate.
	 * Returns null with no candidates or on cancel. For example, 3 plans with 2 having a free type
	 * 3 slot offer those 2.
	 */
	private CImagingPlan getPlanForImageType(int imageType, int studyUsage)
	{
		if (m_AcceptedPlans == null) {
			return null;
		}
		// first find the free image slots and eliminate all plans with no free image
		int toothMask = 0;
		int templateImageID = 0;
		CImagingPlan cimagingPlan = null;
		ArrayList<CImagingPlan> cplans = new ArrayList<CImagingPlan>(m_AcceptedPlans.size());
		for (CImagingPlan cplan : m_AcceptedPlans) {
			if ((studyUsage == 1 && cplan.getPlan().getTemplateID() == 0) ||
				(studyUsage == 2 && cplan.getPlan().getTemplateID() >  0)) {
				continue;
			}
			PlanImage planImage = cplan.findFreeImage(imageType, toothMask, templateImageID);
			if (planImage != null) {
				cimagingPlan = cplan;
				cplans.add(cplan);
			}
		}
		// if any imaging plans were found ask user to select one of them
		if (cplans.size() > 0) {			
			cimagingPlan = getSelectedPlan(cplans);
		}
		return cimagingPlan;
	}

	/**
	 * A return value of 0 means confirmed. Any other value returns null.
	 */
	private CImagingPlan getSelectedPlan(final ArrayList<CImagingPlan> cplans) {
		final PlanChooserDlg planChooserDlg = new PlanChooserDlg(m_MainFrame, null, cplans);
		planChooserDlg.setVisible(true);

		if (planChooserDlg.getReturnValue() == 0)
			return planChooserDlg.getSelectedPlan();
		return null;
	}

	/**
	 * Inserts a plan with ID 0, and otherwise updates a clone. The plan with the old ID in the
	 * accepted list is replaced by the result and moved to the front.
	 */
	private CImagingPlan updatePlan(LinkedList<CDecodedImage> capturedImages, CImagingPlan cplan, CStudy cstudy) {
		int planID = cplan.getPlan().getPlanID();
		// insert a new plan or update the existing one
		if (planID == 0) {
			cplan = insertImagingPlan(m_MainFrame, cplan);
		}
		else {
			CImagingPlan newCPlan = CImagingPlan.cloneCPlan(cplan);
			cplan = updateImagingPlan(m_MainFrame, cplan, newCPlan);
		}
		// update the imaging plan in the internal array of accepted plans
		CImagingPlan oldPlan = null;
		if (m_AcceptedPlans != null) {
			for (CImagingPlan cp : m_AcceptedPlans) {
				if (cp.getPlan().getPlanID() == planID) {
					oldPlan = cp;
					break;
				}
			}
		}
		if (oldPlan != null) {
			m_AcceptedPlans.remove(oldPlan);
			m_AcceptedPlans.addFirst(cplan);
		}
		return cplan;
	}
	
	/**
	 * Takes the plan's saved study from the context when it has a study ID. Otherwise it builds an
	 * unsaved study from the plan's template. Returns null when neither exists. A positive study
	 * ID requires a context.
	 */
	private CStudy getStudyForImagingPlan(CImagingPlan cimagingPlan) {
		CStudy cstudy = null;
		ImagingPlan plan = cimagingPlan.getPlan();
		int studyID = plan.getStudyID();
		int templateID = plan.getTemplateID();
		if (studyID > 0) {
			cstudy = m_ImgContext.getCStudy(studyID);
		}
		if (cstudy == null && templateID > 0) {
			try {
				CTemplate ctemplate = m_ImagingProxy.selectCTemplate(templateID);
				if (ctemplate != null) {
					Study study = new Study();
					study.setPatientID(m_CPatient.getPersonID());
					study.setTemplateID(templateID);
					cstudy = new CStudy(study, ctemplate);
				}
			}  catch (Throwable e) {
				JOptionPane.showMessageDialog(this, "selectCTemplate()\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}
		return cstudy;
	}
	
	/**
	 * Without a patient or the dental record service, the patient counts as not pregnant.
	 */
	private boolean isPatientPregnant(){
		boolean isPregnant = false;
		if (m_CPatient != null && m_DentalRecordServices != null) {
			isPregnant = m_DentalRecordServices.isPatientPregnant();
		}
		return isPregnant;
	}
	
	/**
	 * Without a patient or the dental record service, the mask is 0.
	 */
	private int getPrimaryToothMask(){
		int mask = 0;
		if (m_CPatient != null && m_DentalRecordServices != null) {
			mask = m_DentalRecordServices.getPrimaryTeethMask();
		}
		return mask;
	}

	/**
	 * Every study image is fetched at full size before the frame lays out the study, with the wait
	 * cursor shown meanwhile.
	 */
	public void setStudyLayout(CStudy cstudy) {
		CTemplate ctemplate = cstudy.getCTemplate();
		LinkedList<CTemplateImage> ctimages = ctemplate.getCTemplateImages();
		m_ImageFrame.resetCursor();
		setCursor(UITools.WAIT_CURSOR);
		for (CTemplateImage ctimage : ctimages) {
			LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
			if (cstudyImages != null) {
				for (CStudyImage csimage: cstudyImages) {
					CDecodedImage cdimage = csimage.getCDecodedImage();
					if (cdimage != null) {
						getFullSizedImage(cdimage);
					}
				}
			}
		}
		m_ImageFrame.setStudyLayout(cstudy);
		setCursor(UITools.DEFAULT_CURSOR);
	}
	
	/**
	 * The image opens only when its full-size fetch succeeded.
	 */
	private void addImageToFrame(CDecodedImage cdimage) {
		if (getFullSizedImage(cdimage)) {
			m_ImageFrame.addImageToFrame(cdimage);
		}
	}
	




    /**
     * The stack opens even when some full-size fetches failed, so those images stay thumbnails.
     */
    private void addImageToFrame(ArrayList<CDecodedImage> cdimageStack) {
        boolean ok = true;
        for (CDecodedImage cdimage : cdimageStack) {
            if (!getFullSizedImage(cdimage)) {
                ok = false;
            }
        }
        m_ImageFrame.addImageToFrame(cdimageStack);
    }

    /**
     * Each image gets the dental record's evaluation abbreviation, based on the context's studies.
     */
    private void setImageEvaluations(ArrayList<CDecodedImage> images) {
        if (images != null && m_DentalRecordServices != null) {
            for (CDecodedImage cdimage : images) {
                String text = m_DentalRecordServices.getImageEvaluationAbbreviation(cdimage.getImageID(),
                        m_ImgContext.getCStudies());
                cdimage.setEvaluationText(text);
            }
        }
    }

    /**
     * Evaluation texts are set for image groups 1, 3, 7, 2 and 4 of the context.
     */
    private void setImageEvaluations() {
        setImageEvaluations(m_ImgContext.getImages(1));
        setImageEvaluations(m_ImgContext.getImages(3));
        setImageEvaluations(m_ImgContext.getImages(7));
        setImageEvaluations(m_ImgContext.getImages(2));
        setImageEvaluations(m_ImgContext.getImages(4));
    }

    /**
     * Forwards dental unit events through RMI when a listener is registered,
     * otherwise handles camera activation and connection loss locally.
     */
    class GarreRexListener implements DentalUnitEventListener {
        /**
         * While the camera process is reachable over RMI, every dental unit event is forwarded to
         * it and nothing else happens. Otherwise a camera event opens the camera on the event
         * thread, and a connection loss detaches this listener from the unit.
         */
        public void eventReceived(DentalUnitEvent dentalUnitEvent) {
            if (m_RMIEventListener != null) {
                try {
                    System.out.println("XRayModule:GarreRexListener:Sending DentalUnitEvent through RMI:"
                            + dentalUnitEvent.getType());
                    m_RMIEventListener.eventReceived(dentalUnitEvent.getSource(),
                            dentalUnitEvent.getType().getCode(), dentalUnitEvent.getValue(),
                            dentalUnitEvent.isUpdateEvent());
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
                return;
            }
            DentalUnitEvent.Types type = dentalUnitEvent.getType();
            switch (type) {
                case CAMERA_ACTIVATED:
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The camera opens only with a patient selected and no camera already
                            // launching or active.
                            if (m_CPatient != null) {
                                if (m_IntraCamActive || m_IntraCamLaunching) {
                                    System.out.println("XRayModule:GarreRexListener: intra cam already launching or currently active");
                                    return;
                                }
                                onCaptureCam();
                            }
                        }
                    });
                    break;
                case CONNECTION_LOST:
                    {
                        // The unit reference is cleared so that a new connection can attach a
                        // fresh listener.
                        if (m_GarreRexUnit != null) {
                            m_GarreRexUnit.removeEventListener(this);
                        }
                        m_GarreRexUnit = null;
                        RxLogWriter.writeLogMsg("Connection to dental unit lost", true);
                        break;
                    }
                default:
                    break;
            }
        }
    }


    /**
     * Hides the toolbar until the loader finishes and restores it. With no patient it returns
     * early and the toolbar stays hidden. The patient is captured now, and the loader thread is
     * created on the event thread.
     */
    private void startImageLoader(final boolean refresh) {
        m_ToolBarPanel.setVisible(false);
        // local variables required for the immediately executed Runnable class
        final boolean bRefresh = refresh;
        final CPatient patientToLoad = m_CPatient; 
        if (patientToLoad == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    ImageLoaderThread loaderThread = new ImageLoaderThread(patientToLoad, bRefresh);
                    loaderThread.start();
                } catch (Throwable e) {
                    RxLogWriter.writeLogMsg("Failed to create image loader thread", e);
                    RxLogWriter.writeAllStackTraces();
                }
            }
        });
    }

    /**
	 * Start the imageloader in another thread to avoid blocking the GUI
     */
    private class ImageLoaderThread extends Thread implements IImgLoaderListener {
		/**
		 * Loads images without blocking the event thread and shows a progress monitor.
		 */
		private ImgLoader m_ImgLoader;
        private ProgressMonitor m_ProgressMonitor;
        private boolean m_Refresh;

        ImageLoaderThread(CPatient cpatient, boolean refresh) {
            super("ImageLoaderThread " + RxTimeTools.getDateTimeString() );
            m_ImgLoader = new ImgLoader( cpatient );
            m_ImgLoader.initLoading();
            m_Refresh = refresh;
            setPriority(NORM_PRIORITY);
        }

        /**
         * @param nImg 
         */
        @Override
        public void setNumImages(int nImg) {
            // A progress monitor is created only when there is at least one image to load.
            if (nImg > 0) {
                m_ProgressMonitor = new ProgressMonitor( getMainPanel(), ResImg.L_LOADING_IMAGES, ResImg.L_PLEASE_WAIT, 0, nImg );
            }
        }

        /**
         * @param nLoaded 
         */
        @Override
        public void setNumImagesLoaded(int nLoaded) {
            // Each progress step also previews the images loaded so far in the overview.
            if (m_ProgressMonitor != null) {
                m_ProgressMonitor.setProgress( nLoaded );
            }
            m_OverviewPanel.previewImages(m_ImgLoader);
        }

        @Override
        public void run() {
            // The same patient check and error handling as the synchronous loader. On success,
            // evaluation texts are set on this thread, and the overview reset, toolbar and
            // listener notification run on the event thread.
            int nPatientID = m_ImgLoader.getPatientID();
            try {
                m_ImgLoader.loadImages( m_ImagingProxy, this, m_Refresh );
            } catch (Throwable ex) {
                if( (m_CPatient != null) && (nPatientID == m_CPatient.getPersonID()) ) {
                    m_ImgContext = m_ImgLoader;
                }
                final Frame frame = m_MainFrame;
                ex.printStackTrace(System.out);
                m_ToolBarPanel.setVisible(true);
                JOptionPane.showMessageDialog(frame, ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                return;
            } 
            if( (m_CPatient != null) && (nPatientID == m_CPatient.getPersonID()) ) {
                m_ImgContext = m_ImgLoader;
                setImageEvaluations();
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
						boolean resetImageFrame = true;
                        setOverviewImages(true);
                        m_ToolBarPanel.setVisible(true);
                        notifyImageLoadListeners(m_ImgLoader);
                    }
                });
            } else {
                m_ToolBarPanel.setVisible(true);
            }
        }
    }

}
