/*
 * Wraps a single registration card panel in one tab and exposes patient registration actions to
 * the rest of the application. initModule stores the application and its resource and imaging
 * proxies and registers this object as the files service. createUI then builds the registration
 * panel from those values, so initModule must run before it. Most patient actions first bring this
 * module to the front and then delegate to the registration panel, and each add action returns
 * early while no user has been set.
 */
package vallanix.module;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.uikit.RxPanel;

import vallanix.patient.RegistrationCardPanel;
import vallanix.res.ResResource;

import sellemex.iserver.IImagingProxy;

import solmetra.iclient.IDRPatient;
import solmetra.iclient.IFiles;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * Files module. Shows the patient registration card.
 */
public final class FilesModule extends RxPanel implements IRxModule, IFiles {

    private IResourceProxy           m_ResourceProxy;
    private IImagingProxy            m_ImagingProxy;
    private IRxApplication           m_App;
    private CUser                    m_CUser;

    private RegistrationCardPanel    m_RegistrationPanel;
    private JTabbedPane              m_TabbedPane;

    public FilesModule() {
        super(1, null);
    }

    
    public void createUI() {
        // Init the registration panel
        boolean bCreatePhotoPanel = true;

        // Uses the application and both proxies stored by initModule, so this yields a panel built
        // from nulls if initModule has not run.
        m_RegistrationPanel = new RegistrationCardPanel(m_App, m_ResourceProxy, m_ImagingProxy, true, null);

        // Init the form with tabs
        m_TabbedPane = new JTabbedPane();
        m_TabbedPane.addTab(ResResource.L_DEMOGRAPHICS, m_RegistrationPanel);
       
        add(m_TabbedPane);
    }
    
    
    @Override
    public void setInitialFocus() {
        requestFocusInWindow();
        
        m_RegistrationPanel.setInitialFocus();
    }


    //*****************************************************************************************************
    //*****************************************************************************************************
    //                                              IRxModule
    //*****************************************************************************************************
    //*****************************************************************************************************

    public void initModule(IRxApplication app) throws Exception {
        m_App = app;

        m_App.registerService(IFiles.class, this);

        m_ResourceProxy = m_App.getResourceProxy();
        m_ImagingProxy = m_App.getImagingProxy();

    }


    public void loadServices() {
    }


    public void exitModule() {
    }


    @Override
    public String getName() {
        return "Files";
    }


    public int[] getVersion() {
        int[] version = { 0, 0, 0, 1 };
        return version;
    }


    /**
     * Returns 200 only before createUI has built the registration panel; after that, the panel's
     * own code is returned.
     */
    public int getHelpCode() {
        int code = 200; // default help for all tabs

        if (m_RegistrationPanel != null)
            code = m_RegistrationPanel.getHelpCode();
        
        return code;
    }



    /**
     * setInitialFocus also calls requestFocusInWindow, so focus is requested on this panel twice
     * before the registration panel takes it.
     */
    public void setSelected() {
        requestFocusInWindow();
        setInitialFocus();
    }



    public JComponent getMainPanel() {
        return this;
    }



    public IAdminModule getAdminModule() {
        return null;
    }



    public boolean canClose() {
        return true;
    }


    public void frameMoved() {
    }



    public boolean needsPatient() {
        return false;
    }


    /**
     * The registration panel is not null-checked, so createUI must have run first.
     */
    public void setPatient(CPatient cpatient) {
        // Update components
        m_RegistrationPanel.setPatient(cpatient);
    }



    /**
     * The stored user is what the add actions check before doing anything. The user list is
     * requested with getFromServer set to false.
     */
    public void setUser(CUser cuser) {
        m_CUser = cuser;

        boolean getFromServer = false;
        // Update components
        m_RegistrationPanel.setUser(cuser, m_App.getUserList(getFromServer));
    }

    //*****************************************************************************************************
    //*****************************************************************************************************
    //                                              IFiles
    //*****************************************************************************************************
    //*****************************************************************************************************

    /**
     * Selects this module when a patient is selected.
     */
    public void patientSelected() {
        // Every selectModule call in this class passes force as true.
        boolean force = true;
        m_App.selectModule(this, force);
    }

    // Selects this module and opens the add patient dialog.
    public void addPatient() {

        if (m_CUser == null)
            return; // no user logged in

        int defaultType = 0; // default patient type
        boolean force = true;
        m_App.selectModule(this, force);
        m_RegistrationPanel.onAddPatient(defaultType);
    }


    /**
     * Unlike the add actions, editing does not check for a logged-in user before selecting the
     * module.
     */
    public void editPatient(CPatient cpatient) {
        boolean force = true;
        m_App.selectModule(this, force);
        m_RegistrationPanel.onEditPatient(cpatient);
    }


    // Selects this module and opens the add patient dialog for a template patient.
    public void addTemplatePatient() {

        if (m_CUser == null)
            return;
        boolean force = true;
        m_App.selectModule(this, force);
        m_RegistrationPanel.onAddPatient(1); // template patient type
    }



    /**
     * Creates a virtual patient from an existing template patient. Virtual patient
     * is copy of template patient but linked to the template patient.
     * Virtual patient has the same shared lists as its template patient.
     */
    public void addVirtualPatient(CPatient templatePatient) {

        if (m_CUser == null)
            return;
        boolean force = true;
        m_App.selectModule(this, force);
        // The IDRPatient service is looked up from the application on each call and cast before
        // being handed to the registration panel.
        m_RegistrationPanel.onAddVirtaulPatient(templatePatient, (IDRPatient) m_App.getServiceProvider(IDRPatient.class));
    }

    /**
     * Returns null when no user is set, and otherwise the registration panel's result. Unlike the
     * one-argument overload, it does not select this module first.
     */
    public CPatient addVirtualPatient(CPatient templatePatient, Person p) {
        if (m_CUser == null)
            return null;
        return m_RegistrationPanel.onAddVirtualPatient(templatePatient, (IDRPatient) m_App.getServiceProvider(IDRPatient.class), p);
    }
}
