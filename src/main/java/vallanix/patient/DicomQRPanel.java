/*
 * Swing panel for DICOM query/retrieve: the user picks a remote AE, queries it at patient level,
 * sees the matching patients in a table, and retrieves a whole patient or one of its studies
 * through the DICOM proxy while progress goes to a log area. The constructor registers the
 * workstation, builds the GUI and then registers the panel as a patient-changed listener. The AE
 * is applied either on first show (setVisible) or from the selection dialog (onSelectAe); both set
 * the calling AE title, the enabled state of the fields and buttons, and the automatic-retrieve
 * flag. The query fills m_QRList, which the table model reads, and m_QRStudyEntryMap, which the
 * study dialog reads. The query filter and both retrieve filters are built in the one shared
 * `filter` list.
 */
package vallanix.patient;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DateAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.ShortStringAttribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TimeAttribute;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.query.PMQueryTreeModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.tools.DbTools;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.DicomQRLogger;
import valroro.pmdicom.StorageMsgOut;
import valroro.service.DcmImage;
import valroro.types.CQRData;
import valroro.types.CQREntry;
import valroro.types.CQRStudyEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;

import solmetra.iclient.IPatientChangedListener;
import solmetra.iclient.IPatientChangedListenerRegister;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Class which handles Dicom Query/Retrieval UI at the client.
 *
 */
public class DicomQRPanel extends RxPanel implements IPatientChangedListener {
    
    /**
     * Remote AE used by every query and retrieve; null until setVisible or onSelectAe assigns it,
     * and once set only onSelectAe replaces it.
     */
    private CDicomAe m_CDicomAe;
    private IRxApplication m_App;
    private IResourceProxy m_ResourceProxy;
    private IImagingProxy m_ImagingProxy;  
    private IDicomProxy m_DicomProxy;
    private IPatientChangedListenerRegister m_PCLRegister;
    private CLocalSettings m_CLocalSettings;
    private Device m_ClientWorkstation;
    private JButton m_QueryButton;
    private JButton m_RetrieveButton;
    private JButton m_StudyButton;
    /**
     * Single AttributeList shared by createSearchCriteriaFilter, doRetrieve and
     * doStudyLevelRetrieve; each clears it before filling it, so the next action overwrites a list
     * already handed to the proxy.
     */
    private AttributeList filter;

    private JPanel m_FilterPanel;
    private JPanel m_TablePanel;
    private JPanel m_DicomPanel;
    private JPanel m_ButtonPanel;
    private JPanel m_LogPanel;
  
    private JTextArea m_LogArea;
    private RxTable m_PatientTable;
    /**
     * Passed to TableModelQR in create_GUI and refilled in place by doQuery rather than replaced;
     * getSelectedQREntry maps the table's selected row index straight into this list, so rows and
     * list positions must line up.
     */
    private ArrayList<CQREntry> m_QRList;
    
    private RxTextField m_PersonIdField;
    private RxTextField m_LastNameField;
    private RxTextField m_RemoteAeField;
    private RxTextField m_CallingAeField;
    
    protected DcmImage m_DicomImage;
    protected CDecodedImage m_CDImage;
    private int m_Duplicates;
    
    protected CUser m_CUser;    
    protected CPatient m_CPatient;    
    protected Vector<CDecodedImage> m_ImportedImages = new Vector<CDecodedImage>();
    protected Vector<String> m_IncludedPatients = new Vector<String>();
    protected Vector<String> m_ExcludedPatients = new Vector<String>();
    protected HashMap<String, CQREntry> m_QREntryMap = new HashMap<String, CQREntry>();
    /**
     * Study-level results keyed by the patient ID string; doStudyDlg looks them up with the
     * selected patient's external ID, and doQuery replaces the whole content after each successful
     * query.
     */
    protected HashMap<String, ArrayList<CQRStudyEntry>> m_QRStudyEntryMap = new HashMap<String, ArrayList<CQRStudyEntry>>();
    private Device m_ClientWS;
    /**
     * Device ID of the workstation returned by setClientName; each retrieve passes it to the
     * proxy.
     */
    private int m_ClientWsID;
    private DicomQRLogger m_Log;
    
    /**
     * Copied from the AE attribute ATQR_AUTOMATIC_FOR_PMBRIDGE_PATIENT each time an AE is applied;
     * patientChanged retrieves automatically only while this is true.
     */
    private boolean m_RunAutomaticForPmBridge =  false;
    
    /**
     * Option pane handed to the QR logger.
     */
    final JOptionPane m_OptionPane = new JOptionPane();


    public DicomQRPanel(IRxApplication app, IResourceProxy resourceProxy,  IImagingProxy imagingProxy, IDicomProxy dicomProxy, IPatientChangedListenerRegister pclRegister) {
       
        // The order below matters: create_GUI must run before the listener is registered and
        // before the calling AE field is filled, because patientChanged and the setText call both
        // use text fields created there.
        super(BoxLayout.Y_AXIS, null);
        m_App = app;
        m_ResourceProxy = resourceProxy;
        m_ImagingProxy = imagingProxy;
        m_DicomProxy = dicomProxy;
        m_PCLRegister = pclRegister;
        String clientName = RxTools.getClientName();
        
        try{
            m_ClientWS = m_ResourceProxy.setClientName(clientName);
            // The device ID is kept for retrieves. If setClientName returns null, this call throws a
            // NullPointerException, and the catch below then skips every later step, including
            // create_GUI and listener registration.
            m_ClientWsID = m_ClientWS.getDeviceID();
            
            setAlignmentX(JComponent.LEFT_ALIGNMENT);
            m_DicomImage = new DcmImage();
            m_DicomImage.setProgressMonitor(null);
            m_QRList = new ArrayList<CQREntry>();
            filter   = new AttributeList();
            m_CLocalSettings = m_App.getLocalSettings();            
            m_ClientWorkstation = m_App.getClientWorkstation();
            create_GUI();
            m_PCLRegister.addPatientChangedListener(this);

            // Starting calling AE title is the local default for this workstation; applying an AE
            // with ATQR_USE_SERVER_AET set later replaces it.
            String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
            m_CallingAeField.setText(clientAeTitle);
        }catch(Exception ex){
            RxLogWriter.writeLogMsg("DicomQRPanel: Exception at constructor: ", ex);
        }
    } 
    
    /**
     * Must be called before any retrieve, since doRetrieve, doStudyLevelRetrieve and
     * retrieveAutomatically all call hasPermission on m_CUser.
     */
    public void setUser(CUser cuser){
        m_CUser = cuser;
    }
    
    /**
     * Creates the user interface.
     */
    public void create_GUI(){
        // Lays out a row of patient filter, AE fields and buttons above a vertical split, with the
        // result table on top and the log area below.
        JPanel inputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        
        // createButtonPanel also assigns m_ButtonPanel itself; this line stores the same object
        // again.
        m_ButtonPanel = createButtonPanel();
        
        m_FilterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel personPanel = createPersonInputPanel();
        m_FilterPanel.add(personPanel);
        m_FilterPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_PATIENT));
        
        m_DicomPanel = createDicomInputPanel();
        m_DicomPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_DICOM));
        
        inputPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        inputPanel.setBackground(LAFConstants.TAB_BLUE);
       
        
        inputPanel.add(m_FilterPanel);
        inputPanel.add(m_DicomPanel);
        inputPanel.add(m_ButtonPanel);
     
        m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_TablePanel.setCursor(null);
        
        String[] columnHeaders = {
            ResourceLabels.L_PersonID,
            ResourceLabels.L_LastName,
            ResourceLabels.L_FirstName,
            ResourceLabels.L_DateOfBirth,
            ResResource.L_IMAGE_STATUS,
        };      
        // The model is built over m_QRList, so later query results reach the table through that
        // list plus onTableChanged.
        TableModelQR tableModel = new TableModelQR(columnHeaders, m_QRList);
        m_PatientTable = new RxTable(tableModel);
        m_PatientTable.setCursor(null);
        
        JScrollPane sp = new JScrollPane();
        sp.getViewport().setBackground(m_PatientTable.getBackground());
        sp.getViewport().add(m_PatientTable);
        sp.setCursor(null);
        m_TablePanel.add(sp);        
        m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
        m_TablePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
          
        // Creating log panel
        // 1. Create a non-editable text area.
        m_LogArea = new JTextArea(2, 80);
        // Minimum and maximum heights are pinned to 200. The preferred height of 200 is set on the
        // scroll pane, so the log area can grow with its text and scroll.
        m_LogArea.setMinimumSize(new Dimension(0, 200));
        m_LogArea.setMaximumSize(new Dimension(0, 200));
        m_LogArea.setLineWrap(true);
        m_LogArea.setEditable(false);
        
        m_LogPanel = new JPanel(new BorderLayout());
        
        // 2. Create the message logging object
        try{
            // If the logger cannot be created, m_Log stays null; writeToQRLog swallows the
            // resulting failures, so logging is simply lost.
            m_Log = new DicomQRLogger(m_LogArea, ResResource.L_DICOM_QR_LOG, m_OptionPane);
        }catch(Exception e){}       
        JScrollPane logScrollPane = new JScrollPane(m_LogArea);
        logScrollPane.setPreferredSize(new Dimension(0, 200));
        m_LogPanel.add(logScrollPane, BorderLayout.CENTER);
        
        JSplitPane m_SplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT ,m_TablePanel, m_LogPanel);
        // The divider starts 600 pixels down; a resize weight of 1.0 gives all extra height to the
        // table, so the log keeps its 200-pixel height when the window grows.
        m_SplitPane.setDividerLocation(600);
        m_SplitPane.setResizeWeight(1.0);
        
        // Create inner combo panel to hold the split pane
        JPanel comboPanel = new JPanel(new BorderLayout());
        comboPanel.add(m_SplitPane, BorderLayout.CENTER);
        comboPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        add(inputPanel);
        add(comboPanel);
        setBorder(BorderFactory.createEmptyBorder(4,1,1,1));
        setBackground(LAFConstants.TAB_BLUE);        
    }  
    
     /**
     * creates the panel with the components to input search criteria for a
     * person: ID and last name.
     */
    private JPanel createPersonInputPanel() { 
        JPanel panel;
        String[] labels = {
            ResourceLabels.L_PersonID,
            ResourceLabels.L_LastName
        };

        // set default length
        int pslen = 32;
        // Small mode narrows the last-name field from 32 to 21 columns.
        if (m_App.isInSmallXMode()) {
            pslen = 21;
        } 

        m_PersonIdField = new RxTextField(20);
        // Value of setting 50, default 1, handed unchanged to the last-name field as its format.
        int nameFormat = RxSettings.getGN(50, 1);
        m_LastNameField = new RxTextField(pslen, nameFormat);

        JComponent[] fields = {
            m_PersonIdField,
            m_LastNameField
        };

        panel = PanelFactory.createInputPanel(labels, fields, null);
        panel.setAlignmentY(TOP_ALIGNMENT);
        return panel;
    }
    
     /**
     * Creates the panel containing the input field for DICOM Query/Retrieval
     * address (RemoteAeField).
     */
    private JPanel createDicomInputPanel() {
        m_RemoteAeField = new RxTextField(16);
        m_CallingAeField = new RxTextField(16);
        
        // Both AE fields are read-only: the remote title changes only through the "..." button or
        // setVisible, and the calling title follows the applied AE's settings.
        m_RemoteAeField.setEditable(false);
        m_RemoteAeField.setFocusable(false);
        
        m_CallingAeField.setEditable(false);
        m_CallingAeField.setFocusable(false);
        
        // create an open button
        javax.swing.Action action = new AbstractAction("...") {
            public void actionPerformed(ActionEvent e) {
                onSelectAe();
            }
        };
        
        JButton buttonSelectAe = new JButton(action);
        JPanel aePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);        
        aePanel.add(m_RemoteAeField);
        aePanel.add(PanelFactory.createFillerX());
        aePanel.add(buttonSelectAe);
        
        String[] labels = {
            ResResource.L_QR_AE_TITLE,
            ResResource.L_CALLING_AE_TITLE
        };
        JComponent[] fields = {
            aePanel,
            m_CallingAeField
        };

        return PanelFactory.createInputPanel(labels, fields, null);
    }
    
    /**
     * Creates the button panel
     */
    private JPanel createButtonPanel() {
                
        // create the button panel
        m_ButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        // add query button
        m_QueryButton = new JButton(ResResource.L_QUERY);
        m_QueryButton.addActionListener(new AbstractAction() {

            public void actionPerformed(ActionEvent ae) {
                // The remote AE field gets text only in the same step that sets m_CDicomAe, so an
                // empty field means no AE has been chosen yet.
                if (m_RemoteAeField.getText().length() > 0 ) {
                    // Building the filter also empties m_QRList, so the table is cleared even if
                    // the query then fails.
                    AttributeList filter = createSearchCriteriaFilter();
                    doQuery(filter);
                    // doQuery runs synchronously on the event thread, so the table is refreshed
                    // only after the proxy call has returned.
                    m_PatientTable.onTableChanged();
                } else {
                    JOptionPane.showMessageDialog(DicomQRPanel.this, AdmText.MSG_DICOM_AE_NOT_DEFINED, ResResource.L_DICOM_QR, JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // add retrieve button
        m_RetrieveButton = new JButton(ResResource.L_RETRIEVE);
        m_RetrieveButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                doRetrieve();
            }
        });
        
        m_StudyButton = new JButton(ResResource.L_STUDY);
        m_StudyButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {  
                doStudyDlg();
            }
        });
        
        // assemble buttons
        m_ButtonPanel.setBackground(LAFConstants.TAB_BLUE);
        m_ButtonPanel.add(m_QueryButton);
        m_ButtonPanel.add(m_RetrieveButton);
        m_ButtonPanel.add(m_StudyButton);
        

        JComponent[] buttons = {
            m_QueryButton,
            m_RetrieveButton,
            m_StudyButton
        };
        // Gives the three buttons the same size so they stack evenly in the vertical panel.
        LayoutTools.makeSameSize(buttons, (short) SwingConstants.VERTICAL);
        m_ButtonPanel.setBorder(BorderFactory.createEmptyBorder(4,8,0,0));
        m_ButtonPanel.setAlignmentY(TOP_ALIGNMENT);
        return m_ButtonPanel;
    }
    
    /**
     * The user can select here an entry of type CDicomAe.
     */
    public void onSelectAe() {
        // Passed as null to the dialog; the current AE is passed too, so the dialog can start from
        // the AE already in use.
        ArrayList<CDicomAe> aeList = null;       
        DicomAeSelectionDlg aeDlg = new DicomAeSelectionDlg(m_App.getMainFrame(), this, ResResource.MSG_SELECT_QR, m_ImagingProxy, aeList, m_CDicomAe);
        aeDlg.setVisible(true);
        // Only a return value of 0 with a non-null selection replaces the AE; on cancel the
        // settings below are still reapplied from the current AE.
        if(aeDlg.getReturnValue() == 0) {
            CDicomAe cae = aeDlg.getSelectedAe();
            if (cae != null) {
                m_CDicomAe = cae;
                m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());
            }
        }
        
        if(m_CDicomAe == null)
            return;
        
        // checking which calling AE title to use
        if(m_CDicomAe.getIntAttrib(CDicomAe.ATQR_USE_SERVER_AET) > 0){
            String serverAeTitle = RxSettings.getGS(174, "ROMEXIS_SCU");
            m_CallingAeField.setText(serverAeTitle);
        }
        else{
            String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
            m_CallingAeField.setText(clientAeTitle);
        }
        
        // checking for Search Patient ID only option              
        if(m_CDicomAe.getIntAttrib(CDicomAe.ATQR_ONLY_FOR_CURRENT_PATIENT) > 0){
            setQueryFieldsEnabled(false);
            if(isQueryParamSetEmpty()){
                setButtonsEnabled(false);
            }
        }
        else{
            setQueryFieldsEnabled(true);
            setButtonsEnabled(true);
        }
        // checking for Run For Retrieve only option              
        if(m_CDicomAe.getIntAttrib(CDicomAe.ATQR_AUTOMATIC_FOR_PMBRIDGE_PATIENT) > 0){
            m_RunAutomaticForPmBridge = true;
        }
        else{
            m_RunAutomaticForPmBridge = false;
        }
            
    }
    
    /**
     * Returns the selected entry in the patient table.
     *
     * @return null, if no entry is selected
     */
    private CQREntry getSelectedQREntry() {
        // check if query results are available
        if (m_PatientTable.getModel().getRowCount() < 1) {
            return null;
        }
        
        int nIndex = m_PatientTable.getSelectedRow();
        if (nIndex >= 0 && m_QRList != null) {
            CQREntry qrEntry= m_QRList.get(nIndex);
            if (qrEntry != null) {
                return qrEntry;
            }
        }
        JOptionPane.showMessageDialog(this, ResResource.MSG_PLEASE_SELECT_ROW, null, JOptionPane.PLAIN_MESSAGE);
        return null;
    }
    
    /**
     * Loads the active DICOM AE when the panel is shown and no AE is set yet,
     * provided a DICOM license is present.
     */
    @Override
    public void setVisible(boolean b){
        super.setVisible(b);
        if(m_App != null && m_App.isModuleOrFeatureLicensed(8)){
            if(m_CDicomAe == null){
               // Setting 173 and the visibility flag go to DbTools together with the proxy; a null
               // result leaves the panel without an AE and skips the settings below.
               m_CDicomAe = DbTools.getDicomAE(m_ImagingProxy, this, 173, ResResource.L_DICOM_QR, b);        

               if(m_CDicomAe == null)
                  return;
               
               // checking which calling AE title to use
               if(m_CDicomAe.getIntAttrib(CDicomAe.ATQR_USE_SERVER_AET) > 0){
                    String serverAeTitle = RxSettings.getGS(174, "ROMEXIS_SCU");
                    m_CallingAeField.setText(serverAeTitle);
               }
               else{
                    String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
                    m_CallingAeField.setText(clientAeTitle);
               }

                // Applies the same rules as onSelectAe for calling title, field locking and the
                // automatic flag, except that here the remote title is filled after the calling
                // title.
                m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());

                // checking for Search Patient ID only option              
                if(m_CDicomAe.getIntAttrib(CDicomAe.ATQR_ONLY_FOR_CURRENT_PATIENT) > 0){
                    setQueryFieldsEnabled(false);
                    if(isQueryParamSetEmpty()){
                        setButtonsEnabled(false);
                      }
                 }
                 else{
                    setQueryFieldsEnabled(true);
                    setButtonsEnabled(true);
                 }
                
                // checking for Run For Retrieve only option              
                if(m_CDicomAe.getIntAttrib(CDicomAe.ATQR_AUTOMATIC_FOR_PMBRIDGE_PATIENT) > 0){
                    m_RunAutomaticForPmBridge = true;
                }
                else{
                    m_RunAutomaticForPmBridge = false;
                }           
            }
        }    
    }
    /**
     * Creates search criteria filter from UI input
     */
    private AttributeList createSearchCriteriaFilter() {

        // Besides building the filter, this resets the query state: the entry map, the table's
        // backing list and the shared filter all start empty.
        m_QREntryMap.clear(); // reinitialize the HashMap
        m_QRList.clear();  // reinitialize the QR List
        filter.clear();   // reinitialize the search filter
        
        // get the selected code page from the server settings
        int savedCSet = RxSettings.getGN(176, 1);
        String encoding = StorageMsgOut.getCharSetByRxCode(savedCSet);
        
        SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(new String[]{encoding});

        try {

            // Query/Retrieve level
            AttributeTag levelTag = TagFromName.QueryRetrieveLevel;
            Attribute levelAttr = new CodeStringAttribute(levelTag);
            levelAttr.addValue("PATIENT");
            filter.put(levelTag, levelAttr);

            // Patient Name
            AttributeTag nameTag = TagFromName.PatientName;
            Attribute nameAttr = new PersonNameAttribute(nameTag, specificCharacterSet);
            String personName = m_LastNameField.getText();
            // A non-empty last name becomes a wildcard on the given name, so "Smith" turns into
            // "Smith^*" and matches every given name. An empty field stays empty, which in a DICOM
            // C-FIND matches any value.
            if(personName.length() > 0){
                personName = personName+"^*";
            }
            nameAttr.addValue(personName);
            filter.put(nameTag, nameAttr);

            // Patient ID
            AttributeTag idTag = TagFromName.PatientID;
            Attribute idAttr = new ShortStringAttribute(idTag, specificCharacterSet);
            idAttr.addValue(m_PersonIdField.getText());
            filter.put(idTag, idAttr);

            // Study Date
            AttributeTag dateTag = TagFromName.StudyDate;
            // Empty study date, time and accession number are return keys: they ask the remote AE
            // to send those values back without narrowing the match.
            Attribute dateAttr = new DateAttribute(dateTag);
            dateAttr.addValue("");
            filter.put(dateTag, dateAttr);

            // Study Time
            AttributeTag timeTag = TagFromName.StudyTime;
            Attribute timeAttr = new TimeAttribute(timeTag);
            timeAttr.addValue("");
            filter.put(timeTag, timeAttr);

            // Accession Number
            AttributeTag accessionTag = TagFromName.AccessionNumber;
            Attribute accessionAttr = new ShortStringAttribute(accessionTag);
            accessionAttr.addValue("");
            filter.put(accessionTag, accessionAttr);

        } catch (Exception e) {
            // If an attribute fails, the filter is returned with whatever was put before the
            // failure.
            System.err.println("DicomQRPanel:createSearchCriteriaFilter - " + e.getMessage());
        }
        return filter;
    }
    
    /**
     * Performs a patient level query depending on the given filter.
     *
     * @param filter the attributes used for filtering    
     * @return always null
     */
    private PMQueryTreeModel doQuery(AttributeList filter){
        PMQueryTreeModel tree = null;
        try {
            String logText = ResResource.T_QUERYING_PATIENT_DATA;           
            m_Log.setLogText(logText);
            // The calling AE title is read from the field at call time, so it reflects the last
            // applied AE.
            CQRData qrData = m_DicomProxy.doPatientRootQuery(filter, this.m_CDicomAe, m_CallingAeField.getText(), m_Log);
            // Clear the content of the table and start filling it with the new query results
            m_QRList.clear();
            m_QRList.addAll(qrData.getQREntryList());
            
            // Clear the content of the Study Level query results store and fill it with the new study level query results
            m_QRStudyEntryMap.clear();
            m_QRStudyEntryMap.putAll(qrData.getQRStudyEntryMap());
            
        } catch (Exception e) {
            // Query failures go to the QR log on screen as well as to the console.
            writeToQRLog(ResResource.L_QUERY+": "+e.getMessage());
            System.out.println(e.getMessage());
            e.printStackTrace();
        }        
        return tree;
    }
    
    /**
     * Retrieves the data of the patient selected in the table from the
     * current DICOM AE.
     */
    private void doRetrieve() {
        doRetrieve(null);
    }
    private void doRetrieve(CQREntry qrEntry) {
        // Permission 57 is checked before 72, and only the first one missing produces a warning,
        // so a user lacking both sees only the first message.
        if(!m_CUser.hasPermission(57)){
            JOptionPane.showMessageDialog(this, ResResource.T_NO_APPROVAL_FOR_ADDING_PATIENTS, ResResource.L_RETRIEVE, JOptionPane.WARNING_MESSAGE);
        }
        else if(!m_CUser.hasPermission(72)){
            JOptionPane.showMessageDialog(this, ResResource.T_NO_APPROVAL_FOR_RETRIEVE, ResResource.L_RETRIEVE, JOptionPane.WARNING_MESSAGE);
        }
        else {
            if(qrEntry == null){
                qrEntry = getSelectedQREntry();
            }
            // This guard only logs; for a missing table selection getSelectedQREntry has already
            // shown a prompt.
            if(qrEntry == null || qrEntry.getCPatient() == null){
                RxLogWriter.writeLogMsg("DicomQRPanel:doRetrieve -  qrEntry or qrEntry.getCPatient() is null.", true);
                return;
            }
                    
            // The retrieve filter asks for the whole patient at PATIENT level, keyed only by the
            // external ID, and uses the same character set as the query.
            filter.clear();  // reinitialize the search filter

            // get the selected code page from the server settings
            int savedCSet = RxSettings.getGN(176, 1);
            String encoding = StorageMsgOut.getCharSetByRxCode(savedCSet);

            SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(new String[]{encoding});

            try {
                // Query/Retrieve level
                Attribute aQRLevel = new CodeStringAttribute(TagFromName.QueryRetrieveLevel);
                aQRLevel.addValue("PATIENT");
                filter.put(TagFromName.QueryRetrieveLevel, aQRLevel);

                // Patient ID
                Attribute aPatientID = new ShortStringAttribute(TagFromName.PatientID, specificCharacterSet);
                aPatientID.addValue(qrEntry.getCPatient().getExternalID());
                filter.put(TagFromName.PatientID, aPatientID);
            } catch (Exception e) {
                e.printStackTrace(System.out);
                System.err.println("DicomQRPanel:doRetrieve - " + e.getMessage());
            }

            // Example: last name A, first name B and ID 7 log the retrieve text followed by " A,
            // B(7)".
            String logText = ResResource.T_RETRIEVING_DATA_FOR_PATIENT + " " + qrEntry.getCPatient().getLastName() + ", " + qrEntry.getCPatient().getFirstName() + "(" + qrEntry.getCPatient().getExternalID() + ")";
            writeToQRLog(logText);
            try {
                // Passes the current user and the workstation ID; failures go to the QR log, the
                // stack trace to the console and a line to the application log.
                m_DicomProxy.doPatientRootRetrieve(m_CUser, m_ClientWsID, filter, m_CDicomAe, m_CallingAeField.getText(), m_Log);
            } catch (Exception e) {
                e.printStackTrace(System.out);
                writeToQRLog(ResResource.L_RETRIEVE+": "+e.getMessage());
                RxLogWriter.writeLogMsg("DicomQRPanel:doRetrieve -  Exception while retrieving data: "+e.getMessage(), true);
            }
        }
    }
    
    /**
     * Works on the selected row; the study list comes from m_QRStudyEntryMap under the patient's
     * external ID and is null when the last query returned no entry for that ID.
     */
    private void doStudyDlg(){    
        CQREntry qrEntry = getSelectedQREntry();
        if(qrEntry == null){
            return;
        }
        String name = qrEntry.getCPatient().getLastName()+", "+qrEntry.getCPatient().getFirstName();
        String birthdate = qrEntry.getCPatient().getBirthDate();
        String id = qrEntry.getCPatient().getExternalID();
        // One-element array that the dialog fills with the chosen study instance UID.
        String[] selectedStudyInstanceUID = new String[1];
        DicomQRStudyDlg studySelectionDlg = new DicomQRStudyDlg(m_App.getMainFrame(), name, birthdate, id, m_QRStudyEntryMap.get(id), selectedStudyInstanceUID);
        studySelectionDlg.setVisible(true);
        
        // Retrieves only when the dialog returned 0 and a non-empty UID was chosen.
        if(studySelectionDlg.getReturnValue() == 0 && selectedStudyInstanceUID[0] != null && selectedStudyInstanceUID[0].length() > 0){
            doStudyLevelRetrieve(selectedStudyInstanceUID[0]);
        }
    }
    
    /**
     * Uses the same two permission checks in the same order as doRetrieve.
     */
    private void doStudyLevelRetrieve(String studyInstanceUID){
        if(!m_CUser.hasPermission(57)){
            javax.swing.JOptionPane.showMessageDialog(this, ResResource.T_NO_APPROVAL_FOR_ADDING_PATIENTS, ResResource.L_RETRIEVE, javax.swing.JOptionPane.WARNING_MESSAGE);
        }
        else if(!m_CUser.hasPermission(72)){
            javax.swing.JOptionPane.showMessageDialog(this, ResResource.T_NO_APPROVAL_FOR_RETRIEVE, ResResource.L_RETRIEVE, javax.swing.JOptionPane.WARNING_MESSAGE);
        }
        else {
            // Study level retrieve filter keyed only by the study instance UID; no character set
            // is passed, since UID values are limited to digits and dots.
            filter.clear();  // reinitialize the search filter
            try {
                // Query/Retrieve level
                Attribute aQRLevel = new CodeStringAttribute(TagFromName.QueryRetrieveLevel);
                aQRLevel.addValue("STUDY");
                filter.put(TagFromName.QueryRetrieveLevel, aQRLevel);

                // Study Instance UID
                Attribute aPatientID = new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID);
                aPatientID.addValue(studyInstanceUID);
                filter.put(TagFromName.StudyInstanceUID, aPatientID);
            } catch (Exception e) {
                System.err.println("DicomQRPanel:doStudyLevelRetrieve - " + e.getMessage());
            }

            String logText = ResResource.T_RETRIEVING_IMAGES_FOR_STUDY + " " + studyInstanceUID;           
            writeToQRLog(logText);
            try {
                // Uses the study-root retrieve of the proxy, unlike doRetrieve, which uses patient
                // root.
                m_DicomProxy.doStudyRootRetrieve(m_CUser, m_ClientWsID, filter, m_CDicomAe, m_CallingAeField.getText(), m_Log);
            } catch (Exception e) {
                writeToQRLog(ResResource.L_RETRIEVE+": "+e.getMessage());
                RxLogWriter.writeLogMsg("DicomQRPanel:doStudyLevelRetrieve -  Exception while retrieving data: "+e.getMessage(), true);
            }
        }       
    }    
    
    /**
     * Copies the new patient's external ID and last name into the filter fields, keeping earlier
     * text when a value is null or the patient has no person.
     */
    public void patientChanged(CPatient cpatient){
        if(cpatient != null && cpatient.getPerson() != null){
            if(cpatient.getPerson().getExternalID() != null){
                m_PersonIdField.setText(cpatient.getPerson().getExternalID());
            }
            if(cpatient.getPerson().getLastName() != null){
                m_LastNameField.setText(String.valueOf(cpatient.getLastName()));
            }
        }
        // Buttons are only ever enabled here, never disabled, so locked fields from an AE become
        // usable once a patient supplies text.
        if(!isQueryParamSetEmpty()){
            setButtonsEnabled(true);
        }
        // Perform Retrieve automatically if this is an PMBridge request
        if(m_App != null && m_App.isInPmBridgeMode() && m_RunAutomaticForPmBridge){
            if(m_App.isModuleOrFeatureLicensed(8)){
                retrieveAutomatically(cpatient);
            }
            else{
                    RxLogWriter.writeLogMsg("DicomQRPanel:patientChanged - No license for DICOM QR", true);
            }
        }
    }
    
    /**
     * Runs without user action, so missing permissions are logged instead of shown as a dialog.
     */
    private void retrieveAutomatically(CPatient cpatient){
        if(!m_CUser.hasPermission(57) || !m_CUser.hasPermission(72)){
            RxLogWriter.writeLogMsg("DicomQRPanel:retrieveAutomatically - User doesn't have enough permission to perform DICOM Retrieve", true);
        }
        else{
           // Wrapping the patient in a new entry makes doRetrieve skip the table selection; a null
           // patient reaches doRetrieve's null guard and is only logged.
           CQREntry cqEntry = new CQREntry();
           cqEntry.setCPatient(cpatient);
           doRetrieve(cqEntry);
        }
    }
    
    /**
     * True only when both fields are blank after trimming, so text made only of spaces counts as
     * empty.
     */
    private boolean isQueryParamSetEmpty(){
        boolean retValue = true;
        if(m_PersonIdField.getText().trim().length() > 0 || m_LastNameField.getText().trim().length() > 0){
            retValue = false;
        }
        return retValue;
    }
    
    private void setQueryFieldsEnabled(boolean value){
        m_PersonIdField.setEnabled(value);
        m_LastNameField.setEnabled(value);
    }
    
    /**
     * Query, Retrieve and Study are always switched together.
     */
    private void setButtonsEnabled(boolean value){
        m_QueryButton.setEnabled(value);
        m_RetrieveButton.setEnabled(value);
        m_StudyButton.setEnabled(value);
    }
    
    /**
     * Logger failures are swallowed, including when m_Log was never created, so writing to the log
     * never interrupts a query or retrieve.
     */
    private void writeToQRLog(String logInfo){
        try{
               m_Log.setLogText(logInfo);
        }catch(Exception ex){
            
        }
    }

}
