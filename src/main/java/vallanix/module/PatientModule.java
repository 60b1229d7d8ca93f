package vallanix.module;

import java.util.ArrayList;

import javax.swing.JComponent;

import belsatec.cloud.CloudServices;
import belsatec.cloud.ICloudServices;
import belsatec.ddx.DDXServices;
import belsatec.ddx.IDDXServices;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.uikit.RxPanel;

import vallanix.admin.resource.AdminModuleRes;
import vallanix.patient.PatientPanel;

import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;

import sellemex.iserver.IImagingProxy;

import solmetra.iclient.IDRPatient;
import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientChangedListener;
import solmetra.iclient.IPatientChangedListenerRegister;
import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * The Class PatientModule
 */
public final class PatientModule extends RxPanel implements IRxModule, IPatientModule, IPatientChangedListenerRegister {
	
	private IResourceProxy m_ResourceProxy; 
	
	private IImagingProxy m_ImagingProxy;
	
	private IDicomProxy m_DicomProxy;
	
	/** Link to Romexis App */
	private IRxApplication m_App;
	
	/** The current user */
	private CUser m_CUser;
	
	/** The main panel */
	private PatientPanel m_PatientPanel;
	
	private IDRPatient m_DRPatientService;
	
	/** Files service */
	private IFiles m_FilesService;
	
	/** The admin module */
	private IAdminModule m_AdminModule;
	
	/** Who needs to hear about patient changes */
	private ArrayList<IPatientChangedListener> m_PatientChangedListeners = new ArrayList<IPatientChangedListener>();
	
	/** Flag indicates if the UI has been created */
	private volatile boolean m_InitDone = false;
	
	/**
	 * Create patient module
	 */
	public PatientModule() {
		super(1, null);		
	}
	
	/**
	 * Create UI
	 */
	public void createUI() {
		// Guards against building a second PatientPanel; the flag is set before construction, so a
		// failing constructor leaves the flag true and the panel null.
		if(m_InitDone)
			return;
		m_InitDone = true;
		
		// Needs initModule and loadServices to have run first, otherwise the proxies and files
		// service passed here are null.
		m_PatientPanel = new PatientPanel(m_App, m_ResourceProxy, m_ImagingProxy, m_DicomProxy, m_FilesService, this);
		add(m_PatientPanel);
	} 
	
	@Override
	public void setInitialFocus() {
		requestFocusInWindow();
		// Throws if createUI has not run yet, since the panel is only built there.
		m_PatientPanel.setInitialFocus();
	}
	
	/**
	 * Initialize module
	 */
	public void initModule(IRxApplication app) throws Exception {
		// Save global services
		m_App = app;
		// Registered before the proxies are read, so other modules can look up this service from
		// here on.
		m_App.registerService(IPatientModule.class, this);
		
		// Get all resources
		m_ResourceProxy = m_App.getResourceProxy();
		m_ImagingProxy = m_App.getImagingProxy();
		m_DicomProxy = m_App.getDicomProxy();
		
		// The admin module is created on every initModule call and is used by setUser, which needs
		// this to have run.
		m_AdminModule = new AdminModuleRes(m_App.getMainFrame(), app, m_ResourceProxy);
		
		// Cloud service host, port and proxy settings
		String hostname = RxSettings.getGS(900, "localhost");
		String hostPort = RxSettings.getGS(901, "8080");
		// No proxy address is configured unless setting 903 is present, so the default is null.
		String clientProxyAddress = RxSettings.getGS(903, null);
		String clientProxyPort = RxSettings.getGS(904, "0");
		
		int nPort = 80;
		int nProxyPort = 0;
		// An empty or missing port setting keeps the default of 80; a value that fails to parse
		// also leaves 80 rather than the 8080 default of the setting.
		if(hostPort != null && hostPort.length() > 0) {
			try {
				nPort = Integer.parseInt(hostPort);
			} catch(Exception ex) {
				System.out.println("Could not parse " + hostPort + " to int");
			}
		}
		
		// A null or unparsable proxy port logs and leaves 0.
		try {
			nProxyPort = Integer.parseInt(clientProxyPort);
		} catch(Exception ex) {
			System.out.println("Could not parse '" + clientProxyPort + "' to int");
		}
		
		// Register Cloud Services
		m_App.registerService(ICloudServices.class, new CloudServices(hostname, nPort, 
				clientProxyAddress, nProxyPort, m_App.getLicenseIdentifiers()));
		
		// DDX Dental (ssl)
		String hostnameDDX = RxSettings.getGS(950, "www.ddxdental.com");
		String clientProxyAddressDDX = RxSettings.getGS(953, null);
		String clientProxyPortDDX = RxSettings.getGS(954, "0");
		int nProxyPortDDX = 0;
		try {
			nProxyPortDDX = Integer.parseInt(clientProxyPortDDX);
		} catch(Exception exx) {
			System.out.println("Could not parse '" + clientProxyPortDDX + "' to int");
		}
				
		String appKey = RxSettings.getGS(951, "none");
		// Any key containing "none", not only the default itself, stops the method here, so DDX
		// services stay unregistered while Cloud services above are already registered.
		if(appKey.contains("none")) {
			System.out.println("Could not register DDX dental services: No application key in DB");
			return;			
		}
		// The private key is checked only once the application key passed; the same "none" test
		// applies.
		String appPrvKey = RxSettings.getGS(952, "none");
		if(appPrvKey.contains("none")) {
			System.out.println("Could not register DDX dental services: No pkey in DB");
			return;							
		}
		
		// Register DDX services
		m_App.registerService(IDDXServices.class, new DDXServices(hostnameDDX, appKey, appPrvKey, 
				clientProxyAddressDDX, nProxyPortDDX));
	}
	
	/**
	 * Load all service providers
	 */
	public void loadServices() {
		// Done separately from initModule so providers registered by other modules during their
		// own init are found.
		m_FilesService = (IFiles)m_App.getServiceProvider(IFiles.class);
		m_DRPatientService = (IDRPatient)m_App.getServiceProvider(IDRPatient.class);
	}
	
	/**
	 * Free up all resources
	 */
	public void exitModule() {
	}
	
	/**
	 * The name of the module
	 */
	public String getName() {
		return "Patients";
	}
	
	/**
	 * The current version of the module
	 */
	public int[] getVersion() {
		int[] version = new int[]{0, 0, 0, 1};
		return version;
	}
		
	/**
	 * The help code
	 */
	public int getHelpCode() {
		// Falls back to 100 until the panel exists.
		int code = 100;
		if(m_PatientPanel != null) {
			code = m_PatientPanel.getHelpCode();
		}
		return code;
	}
	
	/**
	 * The module is selected
	 */
	public void setSelected() {
		requestFocusInWindow();
		setInitialFocus();
		m_PatientPanel.setInitialFocus();
		m_PatientPanel.setSelected();
	}
	
	/**
	 * Frame moved
	 */
	public void frameMoved() {
		
	}
	
	/**
	 * Get the main panel
	 */
	public JComponent getMainPanel() {
		return this;
	}
	
	/**
	 * Get the administration module
	 */
	public IAdminModule getAdminModule() {
		return m_AdminModule;
	}
	
	/**
	 * OK clicked, nothing to do
	 */
	protected void onOK() {
		
	}
	
	/**
	 * This module can be closed as soon as user 
	 * wants to leave Romexis
	 */
	public boolean canClose() {
		return true;
	}
	
	/**
	 * Set new patient
	 */
	public void setPatient(CPatient cpatient) {
		// Listeners are called in the order they were added, on the calling thread; a listener
		// that adds or removes listeners during this loop makes the iteration throw.
		if(m_PatientChangedListeners != null) {
			for(IPatientChangedListener listener : m_PatientChangedListeners) {
				listener.patientChanged(cpatient);
			}
		}
	}
	
	/**
	 * This module does not need a patient
	 */
	public boolean needsPatient() {
		return false;
	}
	
	/**
	 * Set the user that logged in
	 */
	public void setUser(CUser cuser) {
		m_CUser = cuser;
		// Requires createUI and initModule first; either null field throws here.
		m_PatientPanel.setUser(cuser);
		m_AdminModule.setUser(cuser);
	}
	
	/**
	 * Activate the patient module
	 */
	public void activatePatientModule() {
		boolean force = false;
		m_App.selectModule(this, false);
	}
		
	/**
	 * Recent patients button pressed
	 */
	private void onRecentPatients() {
		revalidate();
	}
	
	/**
	 * Today's patients button pressed
	 */
	private void onTodaysPatients() {
		revalidate();
	}	
	
	/**
	 * Add new patient changed listener
	 */
	public void addPatientChangedListener(IPatientChangedListener listener) {
		// Null listeners are ignored; the same listener added twice is notified twice and needs
		// two removals.
		if(listener != null) {
			m_PatientChangedListeners.add(listener);
		}
	}
	
	/**
	 * Remove patient changed listener
	 */
	public void removePatientChangedListener(IPatientChangedListener listener) {
		if(listener != null) {
			m_PatientChangedListeners.remove(listener);
		}
	}
}
