package vallanix.patient;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import vallanix.res.ResResource;

import ralradex.types.CLocalSettings;

import valroro.iserver.IDicomProxy;

import sellemex.iserver.IImagingProxy;

import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientChangedListenerRegister;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;

/**
 * Panel that shows full list of patients, todays patients etc
 */
public final class PatientPanel extends RxPanel {

	private PatientSelectionPanel	m_PatientSelectionPanel;
	private WorklistPanel 		    m_WorklistPanel;
	private DicomQRPanel			m_DicomQRPanel;
	private FindByImagePanel		m_FindByImagePanel;

	private CloudManagementTabPanel  m_CloudManagement;

	private JTabbedPane 	m_tabPane;

	private IResourceProxy 		m_ResourceProxy;
	private IImagingProxy  		m_ImagingProxy;
	private IDicomProxy 		m_DicomProxy;

	private IPatientChangedListenerRegister m_PCLRegister;

	private IRxApplication m_App;
	private boolean m_CloudEnabled = false ;

	public PatientPanel(IRxApplication app,
			IResourceProxy resourceProxy,
			IImagingProxy imagingProxy,
			IDicomProxy dicomProxy,
			IFiles filesService,
			IPatientChangedListenerRegister pclRegister){

		super(BoxLayout.Y_AXIS, null);

		this.m_App = app;
		this.m_ResourceProxy = resourceProxy;
		this.m_ImagingProxy = imagingProxy;
		this.m_DicomProxy = dicomProxy;
		this.m_PCLRegister = pclRegister;

		m_App.getLocalSettings();
		// Local setting 407 defaults to 1, so the cloud tab is on unless the setting is explicitly
		// changed.
		if(CLocalSettings.getIntVal(407, 1) == 1) {
			m_CloudEnabled = true;
		}
		createUI(filesService);
	}


	/**
	 * Return id that identifies help text within help file.
	 */
	public int getHelpCode(){
		int code = 100;
		int selected = m_tabPane.getSelectedIndex();

		if(selected >= 0){
			String title = m_tabPane.getTitleAt(selected);

			// Tabs are matched by title, so each title must stay distinct and equal to the label
			// used when adding the tab.
			if(title.equals(ResResource.L_ALL_PATIENTS)){
				code = 110;
			}else if(title.equals(ResResource.L_DICOM_WORKLIST)){
				code = 120;
			}else if(title.equals(ResResource.L_DICOM_QR)) {
				code = 130;
			}else if(title.equals(ResResource.L_FIND_BY_IMAGE)) {
				code = 140;
			}
		}
		return code;
	}

	public void setUser(CUser cuser) {

		// set user to all internal panels
		m_PatientSelectionPanel.setUser(cuser);
		// The panels are always created, even when the DICOM tabs are not added, so these calls
		// never hit null.
		m_DicomQRPanel.setUser(cuser);
		m_FindByImagePanel.setUser(cuser);

		if(cuser != null){
			// user has enabled all or dicom worklist button
			if(m_App.isModuleOrFeatureLicensed(8)) {
				if(cuser.hasPermission(1) || cuser.hasPermission(150)) {
					// When feature 8 is not licensed, the worklist and QR panels are not in the
					// tab pane. indexOfComponent would then give -1 and setEnabledAt would throw,
					// so the license check must come first.
					m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_WorklistPanel), true);
				}else {
					m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_WorklistPanel), false);
				}
			}
			// user has enabled all or dicom query
			if(m_App.isModuleOrFeatureLicensed(8)) {
				if(cuser.hasPermission(1) || cuser.hasPermission(152)) {
					m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_DicomQRPanel), true);
				}else {
					m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_DicomQRPanel), false);
				}
			}
			// user has enabled all or find by image panel key
			if(cuser.hasPermission(1) 
					|| cuser.hasPermission(54)
					|| cuser.hasPermission(151) ){
				// Permissions 1, 54 and 151 each unlock this tab. The tab is always added, so this
				// is its only gate.
				m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_FindByImagePanel), true);
			}else {
				m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_FindByImagePanel), false);
			}

			// Resets the cloud login left by the previous user and leaves the cloud tab, which
			// would otherwise stay selected after a user switch.
			if (m_CloudEnabled) {
				//take default cloud related items for logged in user
				m_CloudManagement.clearCloudAuthentication();
				//default to first tab
				m_tabPane.setSelectedIndex(0);
			}

		}
	}
	
	public void setSelected() {
		
		
	}
	protected Class getSelectedTabCLass(){

		// Throws NullPointerException when no tab is selected.
		return m_tabPane.getSelectedComponent().getClass();
	}


	private void createUI(IFiles filesService){

		// Create the patient selection panel
		m_PatientSelectionPanel = new PatientSelectionPanel(m_App, m_ResourceProxy, m_ImagingProxy, filesService);

		// Panel for components
		JPanel panelSelection = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_PatientSelectionPanel.setAlignmentX(LEFT_ALIGNMENT);

		// Tab pane with the patient selection tab
		m_tabPane = new JTabbedPane();
		m_tabPane.add(m_PatientSelectionPanel, ResResource.L_ALL_PATIENTS);

		// Worklist tab
		m_WorklistPanel = new WorklistPanel(m_App, m_ResourceProxy, m_ImagingProxy, m_DicomProxy, filesService);
		// Both DICOM panels are built whether or not feature 8 is licensed; only adding the tab
		// depends on it.
		if(m_App.isModuleOrFeatureLicensed(8)){
			m_tabPane.add(m_WorklistPanel, ResResource.L_DICOM_WORKLIST);
		}
		// DICOM Query Panel
		m_DicomQRPanel = new DicomQRPanel(m_App, m_ResourceProxy, m_ImagingProxy, m_DicomProxy, m_PCLRegister);
		if(m_App.isModuleOrFeatureLicensed(8)){
			m_tabPane.add(m_DicomQRPanel, ResResource.L_DICOM_QR);
		}
		// Find by image panel ( create but enable based on user permissions )
		m_FindByImagePanel = new FindByImagePanel(m_App, m_ResourceProxy, m_ImagingProxy, filesService);
		
		m_tabPane.add(m_FindByImagePanel, ResResource.L_FIND_BY_IMAGE);

		// Cloud tab only when cloud is enabled in the local settings
		if(m_CloudEnabled) {
			m_CloudManagement = new CloudManagementTabPanel(m_App, m_ResourceProxy, m_ImagingProxy, this);
			m_tabPane.add(m_CloudManagement,  ResResource.L_CLOUD_MANAGEMENT);
		}

		m_tabPane.setEnabledAt(0, true);
		m_tabPane.setAlignmentX(LEFT_ALIGNMENT);
		m_tabPane.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent ce) {
				int index, last;
				index = m_tabPane.getSelectedIndex();
				//cloud tab is the last tabbed pane always
				last = m_tabPane.getTabCount() - 1; 
				// Selecting the cloud tab starts a login. If that does not succeed, selection
				// returns to the first tab; the fetch runs only after a successful login.
				if(m_CloudEnabled && m_CloudManagement != null  && (index == last)) {
					//cloud login
					if(m_CloudManagement.onCloudImport()) {
						//get cases from cloud only if import is selected
						m_CloudManagement.onGetSentCases();
					} else {
						//if not selected set selection to the basics
						m_tabPane.setSelectedIndex(0);
					}

				}
			}
		});

		panelSelection.setAlignmentX(LEFT_ALIGNMENT);

		panelSelection.add(m_tabPane);

		this.add(panelSelection);

	}

	@Override
	public void setInitialFocus() {
		requestFocusInWindow();
		if (m_PatientSelectionPanel != null) {
			m_PatientSelectionPanel.setInitialFocus();
		}
	}

	private void  onRecentPatients(){
		// Update UI
		revalidate();
	}

	private void onTodaysPatients(){
		// Update UI
		revalidate();
	}

	@Override
	protected void onOK(){
	}
	@Override
	protected void onCancel(){
		// Update UI
		revalidate();
	}
}
