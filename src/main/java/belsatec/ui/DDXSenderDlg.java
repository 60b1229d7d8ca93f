/*
 * Runs a dialog that links the current patient to cases on a DDX web service. It reads the lab
 * accounts and the locally stored case list, lets the user select an existing case or create one
 * in a browser, uploads the supplied image files to the selected case, and downloads lab files.
 * Selection events from the Accounts and Cases table helpers arrive in ddxChangeActionPerformed,
 * which writes the shared m_*Selected fields that the HTTP methods later read. Server replies are
 * saved as XML files, read back through DDXTools XPath helpers, and mirrored into m_caseXMLFile,
 * which the Simple XML Persister writes back to disk. Transfers run on worker threads that poll an
 * inner transfer thread every 2 seconds, while m_bSendingThreadRunning blocks a second transfer
 * from starting.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import belsatec.ddx.AccountXML;
import belsatec.ddx.Accounts;
import belsatec.ddx.AccountsInfoXML;
import belsatec.ddx.CCase;
import belsatec.ddx.CaseFileXML;
import belsatec.ddx.CaseInfoXML;
import belsatec.ddx.CaseXML;
import belsatec.ddx.Cases;
import belsatec.ddx.DDXChangeEvent;
import belsatec.ddx.DDXChangeListener;
import belsatec.ddx.DDXServices;
import belsatec.ddx.DDXTools;
import belsatec.ddx.IDDXServices;
import belsatec.ddx.IProgressChangeListener;
import belsatec.ddx.ProgressChangeEvent;
import belsatec.ddx.TaskProgDDX;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;

/**
 * DDX web application user interface
 */

public class DDXSenderDlg extends RxDialog implements DDXChangeListener, PropertyChangeListener {

    
 // Attributes
    protected   EventListenerList       m_EventListeners = new EventListenerList();          
	/**
	 * Owner frame passed to the constructor; the shown code only stores it.
	 */
	private   Frame			m_Frame;
	/**
	 * Host application. When it is null the constructor builds a placeholder patient, obtains no
	 * service provider and sets m_bUseAsTestApp, so accounts and cases load only through
	 * setTestEnv.
	 */
	private   IRxApplication		m_App;
	private	  JPanel			m_BasePanel;
	private   Accounts		m_Accounts;
	/**
	 * Accounts from the last successful onGetAccounts. readCasesFromXMLFile hands them to m_Cases,
	 * so accounts must be read before cases for the case table to know its labs.
	 */
	private   ArrayList<AccountXML> m_accountsToShow		= null;
	private	  Cases				m_Cases;
	/**
	 * Gateway for every HTTP request. It stays null in standalone mode until setTestEnv builds one
	 * from the test settings, and several handlers return early while it is null.
	 */
	private   IDDXServices          m_DDXServices;
	
    /**
     * Preferred sizes shared with the Accounts and Cases helpers and used for the log, notes and
     * image table scroll panes.
     */
    private	  Dimension		   	m_TextAreaSize = new Dimension(100, 80);
    private	  Dimension		   	m_TableSize = new Dimension(100, 100);

    private	JButton			m_AccountExpButton;
    private	JButton			m_ExpandLogButton;
    private JPanel	        m_LogGBPanel;
    private JPanel	        m_accountsGBPanel;
    private JPanel	        m_caseNotesPan;
    private	JPanel			m_requestCasesPan;
    /**
     * Toggles the case notes panel through setNotePanVisible.
     */
    JButton 				m_caseInfoExpButton;
    /**
     * Append-only status log. Most methods append a CRLF-terminated line and then call validate.
     */
    JTextArea 				m_log;
    /**
     * Case details written by setNoteData. onCaseGet clears and hides it before each fetch, and it
     * becomes visible again only when the response has a patient first name.
     */
    JTextArea       		m_notes;
    JButton           	    m_btnTest;
    JButton           	    m_btnUpdateSize;
    JButton           	    m_DeleteButton;
    JButton           	    m_ResentButton;
    JButton           	    m_caseNewButton;
    JButton           	    m_caseTranslateButton;
    JButton           	    m_caseAddFilesButton;
	
	/**
	 * Shows which case is selected. Its background turns green or red depending on whether the
	 * case belongs to the current patient, and resetEnvironment restores it to white and empty.
	 */
	RxTextField	        	m_SelectCaseField = null;   

	RxTextField	        	m_PatientNameField = null;
	RxTextField	        	m_PatientIDField = null;
	/**
	 * Cached display ID of the current patient, recomputed by setPIDString. An empty value blocks
	 * case creation, the image names backup, case selection and case translation.
	 */
	private     String  	m_strPID = "";

	/**
	 * Worker started most recently by onCaseFileReplace or downloadCaseLabFile; onCancel checks it
	 * before asking to cancel a transfer.
	 */
	private		Thread			m_sendThread;
    /**
     * Request-row fields. The lab ID is copied from an account selection, the practice ID from a
     * case selection, and only the case number field can be edited.
     */
    private	    RxTextField 	m_reqLabID = null;
    private	    RxTextField 	m_reqCaseID = null;
    private	    RxTextField 	m_reqPracticeID = null;

    private		String		    m_testHost; 
    private		String		    m_testProxy;
    private		int 	    	m_testProxyPort;
    private		String		    m_appTestKey ;
    private		String		    m_appTestPrvKey ;
    /**
     * True only when the dialog was built without an application; the constructor then skips the
     * initial account and case loading.
     */
    private	    boolean	        m_bUseAsTestApp = false; 

	JProgressBar	m_progressBar;
	JPanel          m_ImagesPanel = null;
	JTextArea       m_NotesTextArea = null;

	/**
	 * Model of the image table. setImageData replaces its data vector, and the five headers below
	 * line up with the five cells that method builds for each row.
	 */
	private	DefaultTableModel	m_NewCaseTableModel;
	private String[] 			m_NewCaseTableHeaders =
    {      
        RxText.L_IMAGE_TYPE,
        ResBase.L_SIZE + " (" + ResBase.L_KB + ")" ,
        ResBase.L_EXPOSURE_DATE,
        ResBase.L_UPDATED_DATE,
        ResBase.L_COMMENT
    };
    
	private  JTable 			m_ImageTable;
    /**
     * Per-image metadata, parallel to the table rows. A case selection enables the Add button only
     * if some entry reports a positive image size.
     */
    ImageInfo[] 				m_ImageInfos;
    /**
     * Local paths of the files to upload. They are deleted after a complete upload, or after the
     * user confirms on closing without sending.
     */
    String[]					m_fileNames;
    String						m_strUserName;
	CPatient 					m_curPatient;
	boolean						m_bLogged;
	/**
	 * In-memory root of the local case file. m_listCaseXML is its list and is changed in place, so
	 * writing this root persists every add or update made to the list.
	 */
	CaseInfoXML			 	    m_caseXMLFile = null;
	List<CaseXML>			    m_listCaseXML = null;
    private     JPopupMenu      m_EmailList;   
    private     ActionListener  m_MenuListener; 
    String              		m_subDomainLAB;
    /**
     * Random UUID for a case being created in the browser. A non-null value means translation is
     * still pending; a successful translation sets it back to null.
     */
    String              		m_caseToken = null;
    /**
     * Coordinates of the current case (case, practice, lab). Case selection and new-case
     * translation set them; uploads, downloads and case fetches read them.
     */
    String 						m_caseIDSelected = "";
    /**
     * Path of the file being uploaded right now, read by the inner sender thread.
     */
    String 						m_FileNameTemp = "";
    String                      m_practiceIDSelected = "";
    String              		m_patientNameSelected = "";
    String  					m_labIDSelected = "";
    
    /**
     * HTTP status reported by the inner transfer thread. It is preset to 100 before each call, so
     * a call that throws leaves a non-200 value and is treated as a failure.
     */
    int 						m_ResCode;
    

    String 						m_patientID = "";
    /**
     * Number of files to upload. Zero keeps the Add button from doing anything except a warning.
     */
    int 						m_nFilesNames = 0;

    /**
     * Per-patient backup file paths. The default "Backup" is replaced by DDXTools paths when a
     * token or image names are written.
     */
    String      				m_tokenBackupFile = "Backup";
    String      				m_imageNamesBackupFile = "Backup";
    
    String      				m_caseFileNameResponse = "";

    /**
     * Ends the polling loop started by onCreateNewCase. It is set by a translation that returns no
     * error, by case fetches, by the upload worker and by onCancel.
     */
    boolean 					m_bCaseCreated = false;

    /**
     * Set after every file of the list has been uploaded. It stops the Add button from being
     * re-enabled and skips the delete prompt in onOK.
     */
    boolean 					m_bFilesSent = false;

    /**
     * True while a transfer runs. It blocks setFileNames from resetting state, blocks downloads
     * and enabling Add, and makes onOK hide the dialog instead of closing it.
     */
    boolean 					m_bSendingThreadRunning = false;
    
    /**
     * Checked by the upload loop before each file; onCancel sets it so no further file starts.
     */
    boolean 					m_bStopSending = false;

    /**
     * Progress task of the current transfer. The dialog listens to its progress, and onCancel asks
     * it to cancel.
     */
    TaskProgDDX         		m_taskProg = null;
    
	// Construction
	public DDXSenderDlg(IRxApplication app, Frame frameOwner, String title, boolean modal)
	{	
	    // The order of steps matters: the patient must exist before setPIDString, and the Accounts
	    // and Cases helpers before createGUI asks them for panels. createGUI creates m_log, which
	    // onGetAccounts and readCasesFromXMLFile write to, and accounts are read before cases so
	    // the cases table receives them.
	    super(frameOwner, title, modal);
		m_Frame = frameOwner;
		m_App = app;
		if (m_App != null) {
		   m_curPatient = m_App.getCurrentPatient();
		}
		else
		{   //Create some patient data for tests
			// Without an application a fixed placeholder patient is built so the patient fields
			// and ID string can still be filled.
			Person tempPerson = new Person();
			tempPerson.setFirstName("FirstName");
			tempPerson.setLastName("DDXTest");
			tempPerson.setPersonID(98765);
			Address addr = new Address();
			addr.setCity("Helsinki");
	        m_curPatient = new CPatient(tempPerson, addr);
		}
		// The PID string is cached before createGUI, which places it into the patient ID field.
		setPIDString();
	    
        // Both helpers report table selections back to this dialog through
        // ddxChangeActionPerformed.
        m_Accounts = new Accounts(m_TableSize,m_TextAreaSize);
        m_Accounts.addDDXChangeListener(this);  
        m_Cases = new Cases(m_TableSize,m_TextAreaSize);
        m_Cases.addDDXChangeListener(this);  
        
	    // The DDX service comes from the application's service provider; without an application
	    // the dialog switches to test mode.
	    if (app != null) {
            m_DDXServices = (IDDXServices) app.getServiceProvider(IDDXServices.class);
	    }
	    else
	    {
	    	m_bUseAsTestApp = true;
	    }
        
	        getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.Y_AXIS));
	        // createGUI builds all child components, including m_log and the request fields, so
	        // nothing below may run before it.
	        createGUI();
            //Sets existing cases if any
	        if (!m_bUseAsTestApp)
	        {
		        onGetAccounts();
		        readCasesFromXMLFile();
	        }
	        setLocationRelativeTo(this);
	}    
	
    /**
     * Loads the local case list from the DDXTools cases XML file into m_caseXMLFile and the Cases
     * table. It returns false only when the file cannot be read or parsed. An empty or missing
     * list shows a message dialog but still returns true, because the read itself succeeded.
     */
    private boolean readCasesFromXMLFile()
    {
        boolean bRet = false;
        // Gives the Cases helper the account list first; without it the case table is filled with
        // no account information and the log says so.
        if  (m_accountsToShow != null) {
            m_Cases.setAccounts(m_accountsToShow);
        } else {
            m_log.append("No accounts. Accounts should be read before cases? Or no accounts set?\r\n");
            validate(); 
        }
        Serializer serializer = new Persister();
        File source = null;
        String fileXMLNameDDX = DDXTools.getCasesXMLName();
        try {
            source = new File(fileXMLNameDDX);
        } catch (Exception ex) {
            m_log.append("WARNING. No cases file " + fileXMLNameDDX + "found (yet) (File is used only with beta demonstration purpose)\r\n");
            validate();    
            return false;
        }
        try {
        	// Persister.read throws on a missing file or a parse error, and both cases end here
        	// with a warning and false.
        	m_caseXMLFile = serializer.read(CaseInfoXML.class, source);
            bRet = true;
        } catch (Exception ex1) {
            m_log.append("WARNING. No case lists detected in file 'DDXCases.XML'.\r\n ");
            validate();
            return false;
        }
        String strInfo = "";
        if (m_caseXMLFile != null) {
        	m_listCaseXML = m_caseXMLFile.getCaseList();
            // The table receives a fresh list holding the same entries, while m_listCaseXML stays
            // attached to the root that is written back to disk.
            ArrayList<CaseXML> casesToShow = new ArrayList<CaseXML>();
            if (m_listCaseXML != null) {
                strInfo = "";
                int nSize = m_listCaseXML.size();
                if (nSize > 0) {
                    CaseXML caseXML = null;
                    for (int i = 0;i<nSize;i++) {
                        caseXML = m_listCaseXML.get(i);
                        casesToShow.add(caseXML);
                    }
                	// A successful load with at least one case returns here, so no message dialog
                	// appears.
                	m_Cases.setCases(casesToShow);
                    bRet = true;
                    return bRet;
                } else {
                    strInfo = "No case";
                }
            } else {
                strInfo = "Could not get case list from XML file!";
            }
        }   else {
            strInfo = "( ERROR) Parse error of XML file!";
        }
        // Reached only for an empty list, a missing list or a null root; the user sees the reason
        // in a modal message.
        try {
            JOptionPane.showMessageDialog(null,strInfo);
        } catch (Exception ee) {
            ee.printStackTrace();                      
        }
        return bRet;    
    }

    /**
     * Looks up cc by case ID, ignoring case, in m_listCaseXML. With IDCheck true it is a pure
     * existence test: true if found, false otherwise, and nothing is written. With IDCheck false
     * it returns true only when the stored entry differed and the whole file was rewritten. For
     * example, a stored patient name "..." forces an update even when the dates match.
     */
    private boolean replaceCaseXML(CCase cc,boolean IDCheck)
    {
        boolean bRet = false;
        boolean bUpdate = false;
        int nCases = m_listCaseXML.size();
        // An empty list only logs; the loop then does nothing and the method returns false.
        if (nCases < 1) {
            m_log.append("(ERROR) No cases in list!\r\n");
            validate();   
        }
        CaseXML caseXML = null;
        for (int i = 0; i < nCases;i++) {
        	caseXML = m_listCaseXML.get(i);
            String xmlCaseID = caseXML.getCase_id();
            // Only the first entry with a matching ID is examined, because of the break below.
            if (xmlCaseID.compareToIgnoreCase(cc.getCase_id()) == 0)
            {
                if (IDCheck) {
                    //Case ID found => exists and no replacement
                    m_log.append("Case # " + xmlCaseID + " already exists.\r\n");
                    validate();
                    return true;
                } else {
                    String xmlDate = caseXML.getUpdate_date();
                    // Any difference in the update date or the cancel date, compared ignoring
                    // case, marks the entry for refresh.
                    if (xmlDate.compareToIgnoreCase(cc.getUpdate_date()) != 0) {
                         bUpdate = true;
                    }
                    xmlDate = caseXML.getCancelled_date();
                    if (xmlDate.compareToIgnoreCase(cc.getCancelled_date()) != 0) {
                        bUpdate = true;
                    }
                    String xmlExtID = caseXML.getPatient_external_id();
                    // "..." is the placeholder the fetch methods store for missing fields, so an
                    // entry saved without a known patient ID is refreshed.
                    if (xmlExtID.contains("...")) {
                        m_log.append("(ERROR) PatientID is unknown in case XML file. Update file and table!\r\n");
                        validate();                    
                        bUpdate = true;
                    }
                    String xmlPatName = caseXML.getPatient_name();
                    if (xmlPatName == null) {
                        m_log.append("(WARNING) Patient name not found in case XML file. Update file and table!\r\n");
                        validate();                    
                        bUpdate = true;
                    } else {
                        if (xmlPatName.isEmpty() || xmlPatName.contains("...")) {
                            m_log.append("(WARNING) Patient name is unknown in case XML file. Update file and table!\r\n");
                            validate();                    
                            bUpdate = true;
                        }
                    }
                    // An update copies the server fields over the stored entry but leaves its
                    // practice ID untouched; only addCaseXML sets the practice ID.
                    if (bUpdate) {
                        caseXML.setLab_id(cc.getLab_id());
                        caseXML.setCase_id(cc.getCase_id());
                        caseXML.setAdd_date(cc.getAdd_date());
                        caseXML.setUpdate_date(cc.getUpdate_date());
                        caseXML.setCancelled_date(cc.getCancelled_date());
                        caseXML.setCancelled_by(cc.getCancelled_by());
                        caseXML.setStatus(cc.getStatus());
                        caseXML.setPatient_external_id(cc.getPatient_external_id());
                        caseXML.setPatient_name(cc.getPatient_name());
                    }                    
                }
                break;
            }
        }
        String XMLFileName = "";
        // The whole root is serialized, so the changed entry in m_listCaseXML reaches the file.
        if (bUpdate) {
            try {
               Serializer serializer = new Persister();
               XMLFileName = DDXTools.getCasesXMLName();
               File result = new File(XMLFileName);
               serializer.write(m_caseXMLFile, result);
               bRet = true; 
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                bRet = false;    
                m_log.append("(ERROR) Failed to update to file:" + XMLFileName + "\r\n");
            }
            validate();   
        } 
        return bRet;    
    }

    /**
     * Appends a case built from cc to the list and rewrites the case file. It does not check for
     * duplicates, which is why onCaseGetNonLocal asks replaceCaseXML first. It returns false only
     * if the write fails, and the new entry then stays in memory anyway.
     */
    private boolean addCaseXML(CCase cc)
    {
        boolean bRet = true;
        // With no file read yet, a new root is created and the list is attached to it, so later
        // writes and readers share this same list.
        if (m_caseXMLFile == null) {
        	m_caseXMLFile = new CaseInfoXML();
        	m_listCaseXML = new ArrayList<CaseXML>();
        	m_caseXMLFile.setCaseList(m_listCaseXML);  
        }
        //Add new case to list  data is formed from given Collected Case Info
        CaseXML caseXML = new CaseXML();
        caseXML.setLab_id(cc.getLab_id());
        caseXML.setCase_id(cc.getCase_id());
        caseXML.setPractice_id(cc.getPractice_id());
        caseXML.setAdd_date(cc.getAdd_date());
        caseXML.setUpdate_date(cc.getUpdate_date());
        caseXML.setCancelled_date(cc.getCancelled_date());   
        caseXML.setCancelled_by(cc.getCancelled_by());  
        caseXML.setStatus(cc.getStatus());
        caseXML.setPatient_external_id(cc.getPatient_external_id());
        caseXML.setPatient_name(cc.getPatient_name());
        m_listCaseXML.add(caseXML);
        try {
           Serializer serializer = new Persister();
           String XMLFileName = DDXTools.getCasesXMLName();
           File result = new File(XMLFileName);
           serializer.write(m_caseXMLFile, result);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            bRet = false;    
        }
        return bRet;
    }
    
	/**
	 * Adds the base panel and the OK/Cancel row from RxDialog. OK is relabelled Close, and Cancel
	 * stays hidden until a transfer shows it. pack sizes the dialog to its collapsed sections.
	 */
	private void createGUI()
	{
		createBasePanel();

		getContentPane().add(m_BasePanel);
		addOkCancelPanel();
		m_ButtonOK.setVisible(true);
		m_ButtonOK.setText(ResImg.L_CLOSE);
		m_ButtonCancel.setText(ResImg.L_CANCEL);
        m_ButtonCancel.setVisible(false); 
		pack();
		validate();
	}	
	
	public void setWindowTitle(String title) {
        setTitle(title);
    }  
	/**
	 * Builds the content top to bottom: the cases table, the selected-case field, collapsible case
	 * notes, the case files table, a collapsible accounts section with the web-request row, the
	 * new-case area and a collapsible log. Every collapsible section starts hidden; its button
	 * toggles it through a set*PanVisible method, which swaps the arrow icon and repacks.
	 */
	private void createBasePanel()
	{
		
		Icon expandIcon = ResImg.loadIcon("i_expand_down.png");
		m_BasePanel = PanelFactory.createEmptyPanel(1);
		
		m_BasePanel.setBorder(PanelFactory.createFillerBorder(5));
		
		JLabel casesLabel = new JLabel(ResImg.L_DDXCasesLabel);
		casesLabel.setOpaque(false);
		casesLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
		
		m_BasePanel.add(casesLabel);
		
		JPanel casesGBPanel = createCasesPanel();
		
		m_BasePanel.add(casesGBPanel);
		m_BasePanel.add(PanelFactory.createFillerY(30));
		// The currently Selected Case
		JPanel selectedCasePanel = PanelFactory
	                 .createEmptyPanel(0);
		JLabel selectLabel = new JLabel(ResBase.L_DDX_SELECTED_CASE);
		// The field is 60 columns wide and holds at most 59 characters, and it is read-only
		// because ddxChangeActionPerformed fills it.
		m_SelectCaseField = new RxTextField(60, 0);
        m_SelectCaseField.setMaxLength(59);
        m_SelectCaseField.setEditable(false);
		selectedCasePanel.add(selectLabel);
		selectedCasePanel.add(PanelFactory.createFillerX(10));
		selectedCasePanel.add(m_SelectCaseField);
		selectedCasePanel.add(PanelFactory.createFillerX(20));
		
		m_BasePanel.add(selectedCasePanel);
		m_BasePanel.add(PanelFactory.createFillerY(30));
		m_caseInfoExpButton = new JButton(expandIcon);
		m_caseInfoExpButton.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
		m_caseInfoExpButton.setOpaque(false);
		JPanel caseInfoPanel = PanelFactory.createEmptyPanel(0);
		caseInfoPanel.setOpaque(false);
        JLabel notesLabel = new JLabel( "Case Info    ");
        notesLabel.setOpaque(false);
        notesLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
		caseInfoPanel.add(notesLabel);
		
		caseInfoPanel.add(m_caseInfoExpButton);
		
		m_BasePanel.add(caseInfoPanel);
		
		// The notes panel starts hidden, and the text area inside it is hidden on its own as well
		// until setNoteData finds a patient first name.
		m_caseNotesPan = createNotesPanel();
		m_caseNotesPan.setVisible(false);
		m_caseInfoExpButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				if (m_caseNotesPan.isVisible())
					setNotePanVisible(false);
				else
					setNotePanVisible(true);
				
			}
			
		});
		
		m_BasePanel.add( m_caseNotesPan);
		m_BasePanel.add(PanelFactory.createFillerY(30));
	    JLabel casesInfoLabel = new JLabel("Case Files");         
	    casesInfoLabel.setOpaque(false);
	    casesInfoLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
		m_BasePanel.add(casesInfoLabel);
		
		
		JPanel casesInfoPanel = createCaseInfoPanel();
		
		m_BasePanel.add( casesInfoPanel);
		m_BasePanel.add(PanelFactory.createFillerY(30));
		m_AccountExpButton = new JButton(expandIcon);
		m_AccountExpButton.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
		m_AccountExpButton.setOpaque(false);
        JLabel accountLabel = new JLabel( ResBase.L_DDX_SHARED_ACCOUNTS + "  ");
        accountLabel.setOpaque(false);
        accountLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        JPanel expAccountPanel = PanelFactory.createEmptyPanel(0);
        expAccountPanel.setOpaque(false);
        
        expAccountPanel.add(accountLabel);
        expAccountPanel.add(m_AccountExpButton);
		m_BasePanel.add(expAccountPanel);
		// Panel to request cases of the selected lab again from the web
		m_requestCasesPan = PanelFactory.createEmptyPanel(0);
		
	    // The label documents the accepted input: numbers separated by commas, or a range such as
	    // 2-7, which requestWebCases expands.
	    JLabel reqLabel = new JLabel( "Request Case(s) # of Selected Lab from Web (2,5,7 or 2-7):");
	    reqLabel.setOpaque(false);
	    reqLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
	    m_requestCasesPan.add(reqLabel);
	    m_requestCasesPan.add(PanelFactory.createFillerX(10));
	    
	    m_reqCaseID = new RxTextField(20, 0);
	    m_reqCaseID.setMaxLength(20);	    
	    m_reqCaseID.setEditable(true);      
	    m_requestCasesPan.add(m_reqCaseID);
	    m_requestCasesPan.add(PanelFactory.createFillerX(10));
	    
	    JLabel reqPractLabel = new JLabel("Practice ID");
	    reqPractLabel.setOpaque(false);
	    reqPractLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
	    m_requestCasesPan.add(reqPractLabel);
	    m_requestCasesPan.add(PanelFactory.createFillerX(10));
	    m_reqPracticeID = new RxTextField(15, 0);
	    m_reqPracticeID.setMaxLength(15);	    
	    // The practice and lab ID fields are read-only because they mirror the current case and
	    // account selection.
	    m_reqPracticeID.setEditable(false);      
	    m_requestCasesPan.add(m_reqPracticeID);
	    m_requestCasesPan.add(PanelFactory.createFillerX(10));

	    JLabel reqLabLabel = new JLabel( "Lab ID");
	    reqLabLabel.setOpaque(false);
	    reqLabLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
	    m_requestCasesPan.add(reqLabLabel);
	    m_requestCasesPan.add(PanelFactory.createFillerX(10));	    
	    m_reqLabID = new RxTextField(15, 0);
	    m_reqLabID.setMaxLength(15);	    
	    m_reqLabID.setEditable(false);      
	    m_requestCasesPan.add(m_reqLabID);
	    m_requestCasesPan.add(PanelFactory.createFillerX(30));

	    JButton reqButton = new JButton("Req Web Cases");
	    reqButton.addActionListener(new ActionListener()
	    	    {
					public void actionPerformed(ActionEvent e) 
					{
					    requestWebCases();	
					}
	    	    });
	    m_requestCasesPan.add(reqButton);
	    // The request row is shown only together with the accounts panel; setAccountPanVisible
	    // switches both.
	    m_requestCasesPan.setVisible(false);
	    m_BasePanel.add(PanelFactory.createSeparatorY());
	    
	    m_BasePanel.add(m_requestCasesPan);
	    
		m_BasePanel.add(PanelFactory.createSeparatorY());
		
		m_accountsGBPanel = createAccountsPanel();
		m_accountsGBPanel.setVisible(false);
		m_AccountExpButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				if (m_accountsGBPanel.isVisible())
					setAccountPanVisible(false);
				else
					setAccountPanVisible(true);
			}
			
		});
		
		
		m_BasePanel.add(m_accountsGBPanel);
		
		m_BasePanel.add(PanelFactory.createSeparatorY());
		
		JPanel newCaseGBPanel = createNewCasePanel();
		m_BasePanel.add(newCaseGBPanel);
		m_BasePanel.add(PanelFactory.createSeparatorY());
		
	    m_ExpandLogButton = new JButton(expandIcon);
	    m_ExpandLogButton.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
	    m_ExpandLogButton.setOpaque(false);
	    
        JLabel logLabel = new JLabel( ResBase.L_LOG_LIST + "   ");
        logLabel.setOpaque(false);
        logLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        
        JPanel expLogPanel = PanelFactory.createEmptyPanel(0);
        expLogPanel.setOpaque(false);
        
        expLogPanel.add(logLabel);
        expLogPanel.add(m_ExpandLogButton);
        
        
        m_BasePanel.add(expLogPanel);
        
        m_LogGBPanel = createLogPanel();
        m_LogGBPanel.setVisible(false);
        
        m_BasePanel.add(m_LogGBPanel);
        
        m_ExpandLogButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				
				if (m_LogGBPanel.isVisible())
					setLogPanVisible(false);
				else
				    setLogPanVisible(true);
			}});
        
	}
	
	/**
	 * Fetches one or more cases of the selected lab from the web and adds any that are missing to
	 * the local list. It needs a lab from an account selection, case text, and a practice ID that
	 * only an earlier case selection provides. Each comma token is either a single ID or a range
	 * m-n. For example, "2,5-7" calls onCaseGetNonLocal for 2, 5, 6 and 7.
	 */
	private void requestWebCases()
	{
		
	   // Only the first missing input is reported, because each check is an else branch of the one
	   // before.
	   if (m_reqLabID.getText().isEmpty()) {
            m_log.append("Please select a lab.\r\n");
            validate();    
       }
       else
       if (m_reqCaseID.getText().isEmpty()) {
            m_log.append("Please give a case #, cases (l,m,n) nor case limits (m - n).\r\n");
            validate();   
       } 
       else
       if (m_practiceIDSelected.isEmpty()) {
           m_log.append("No practice ID. Please select first an existing case\r\n");
           validate();           
       } 
       else {
            // The lab typed into the request row replaces the lab of any earlier case selection.
            m_labIDSelected = m_reqLabID.getText();

            new Scanner(m_reqCaseID.getText());
        	String caseTextIDSel = m_reqCaseID.getText();
        	if (caseTextIDSel.isEmpty())
        	{
                m_log.append("Requested case string selection empty!\r\n");
                validate();  
                return;
        	}
        	else
        	{
               caseTextIDSel = caseTextIDSel.trim();
               // String.split drops trailing empty tokens, so "2," yields only "2", while "2,,5"
               // yields an empty middle token that is logged and skipped.
               String[] caseIDs = caseTextIDSel.split(",");
               int i = 0;
               int j = 0;
               for( i=0; i < caseIDs.length; i++) {
                     String caseIDreq = caseIDs[i];
                     if (caseIDreq.isEmpty()) {
                          m_log.append("(ERROR) Parse error of " + caseTextIDSel + "!\r\n");
                          validate();  
                          continue;
                     }
                     else
                     if (caseIDreq.contains("-"))
                     {
                         // "5-" splits into a single element, so reading the second element throws
                         // and the token is skipped by the catch below. A non-numeric bound is
                         // skipped the same way.
                         String[] subcaseIDs = caseIDreq.split("-");
                         try {
                        	 subcaseIDs[0] = subcaseIDs[0].trim();
                             int nStartCase = Integer.parseInt(subcaseIDs[0]);
                        	 subcaseIDs[1] = subcaseIDs[1].trim();                             
                             int nEndCase = Integer.parseInt(subcaseIDs[1]);
                             // Ranges spanning more than 100 numbers abort the whole request,
                             // including tokens not yet handled. A reversed range such as 7-2
                             // passes this check, but the loop below then runs zero times.
                             if (Math.abs(nEndCase - nStartCase) <= 100) {
                                // Loop and add existing cases
                                for (j = nStartCase;j<=nEndCase;j++) {
                                    // onCaseGetNonLocal reads the shared m_caseIDSelected, so each
                                    // ID is stored there before the call.
                                    m_caseIDSelected = Integer.toString(j);
                                    onCaseGetNonLocal();
                                }
                             }
                             else
                             {
                                m_log.append("(ERROR) Parse error of " + caseIDreq + "?\r\n");
                                validate();  
                                return;        
                             }
                        } catch (Exception ex) {
                            m_log.append("(ERROR) Parse error of " + caseIDreq + "!\r\n");
                            validate();  
                            continue;
                        }
                        
                     } 
                     else
                     {
                    	// A single token is passed on as typed.
                    	m_caseIDSelected = caseIDreq;
                        onCaseGetNonLocal();    
                     }
               }
               System.out.println("Handled request(s)");
        	}   

       }        
       
	   
	}
	
	/**
	 * The accounts table and the web-request row are shown and hidden together, and pack resizes
	 * the dialog to its new content.
	 */
	private void setAccountPanVisible(boolean visible)
	{
		if (visible)
		{
			m_AccountExpButton.setIcon(ResImg.loadIcon("i_expand_up.png"));
			m_accountsGBPanel.setVisible(true);
			m_requestCasesPan.setVisible(true);
			pack();
		}
		else
		{
			m_AccountExpButton.setIcon(ResImg.loadIcon("i_expand_down.png"));
			m_accountsGBPanel.setVisible(false);
			m_requestCasesPan.setVisible(false);
			pack();
		}
	}
	
	/**
	 * Builds the new-case area: read-only patient ID and name, the image table (empty until
	 * setImageData), a hidden progress bar and the case buttons. Get New Case Info stays disabled
	 * until onCreateNewCase succeeds, and Add File(s) until a matching open case is selected.
	 */
	private JPanel createNewCasePanel()
	{
	    JPanel basePanel = PanelFactory.createEmptyPanel(1);
	    JPanel patientPanel = PanelFactory.createEmptyPanel(0);
	    JLabel patientLabel = new JLabel(ResBase.L_PATIENT);
	    patientPanel.add(patientLabel);
	    patientPanel.add(PanelFactory.createFillerX(20));
	    // The patient ID field shows the cached PID string; setVisible refreshes it each time the
	    // dialog is shown.
	    m_PatientIDField = new RxTextField(20, 0);   
	    m_PatientIDField.setEditable(false);
        String strPatientID = getPIDString(); 
        m_PatientIDField.setText(strPatientID);
	    patientPanel.add(m_PatientIDField);
	    
	    patientPanel.add(PanelFactory.createFillerX(20));

	    m_PatientNameField = new RxTextField(40, 0);      
	    m_PatientNameField.setEditable(false);
        String strPatient = m_curPatient.getLastName() + " " + m_curPatient.getFirstName();
        m_PatientNameField.setText(strPatient);
	    patientPanel.add(m_PatientNameField);
	    
	    basePanel.add(patientPanel);
	    basePanel.add(PanelFactory.createSeparatorY());
	    
        m_ImagesPanel = PanelFactory.createEmptyPanel(1);
        m_ImagesPanel.setCursor(null);
        // Zero rows with five columns, so the headers show before any image data arrives.
        String[][]   data = new String[0][5];
        m_NewCaseTableModel = new DefaultTableModel(data, m_NewCaseTableHeaders);
        m_ImageTable = new JTable(m_NewCaseTableModel);
        m_ImageTable.setCursor(null);
        m_ImageTable.setPreferredScrollableViewportSize(m_TableSize);
        
        JScrollPane   sp = new JScrollPane();
        sp.getViewport().setBackground(m_ImageTable.getBackground());
        sp.getViewport().add(m_ImageTable );
        sp.setPreferredSize(m_TableSize);
        sp.setCursor(null);
        m_ImagesPanel.add(sp);
        
        MouseListener mouseListener = new MouseAdapter()
        {
			 public void mouseClicked(MouseEvent e) {
				 System.out.println("Image selected ");
			 }            			 
        };
        m_ImageTable.addMouseListener(mouseListener);
        basePanel.add(m_ImagesPanel);	    
	    basePanel.add(PanelFactory.createSeparatorY());
	    // The range 0 to 100 matches the progress values delivered through propertyChange.
	    m_progressBar = new JProgressBar(0, 100);
        m_progressBar.setValue(0);
        m_progressBar.setStringPainted(true);
        m_progressBar.setForeground(Color.RED );
	    basePanel.add(m_progressBar);	    
        m_progressBar.setVisible(false);
	    basePanel.add(PanelFactory.createSeparatorY());
	    basePanel.add(PanelFactory.createSeparatorY());
	    JPanel caseHandlePanel = PanelFactory.createEmptyPanel(0);

        caseHandlePanel.add(PanelFactory.createFillerX());
        caseHandlePanel.add(PanelFactory.createFillerX(10));
        
        m_caseTranslateButton = new JButton("Get New Case Info");
        m_caseTranslateButton.addActionListener(new ActionListener()
                {

                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // A null token means no browser case is pending or it has already been
                        // translated, so there is nothing to ask the server.
                        if (m_caseToken == null) {
                            m_log.append("(ERROR) Token=null. No new case created on DDX site,  or info already read\r\n");
                            validate();   
                            return;
                        }
                        onCaseTranslateNew();
                    }
                        
                });
        
        m_caseTranslateButton.setEnabled(false);
	    caseHandlePanel.add(m_caseTranslateButton);
	    caseHandlePanel.add(PanelFactory.createFillerX(20));

        m_caseNewButton = new JButton(ResBase.L_DDX_NEW_CASE_BUT);
        m_caseNewButton.addActionListener(new ActionListener()
                {

                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                         // Clearing the flag lets the polling loop started by onCreateNewCase run
                         // until the case is translated.
                         m_bCaseCreated = false;
                         onCreateNewCase();
                    }
                        
                });
	    caseHandlePanel.add(m_caseNewButton);
        m_caseAddFilesButton = new JButton("Add File(s)");
        m_caseAddFilesButton.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // All three case coordinates must be set; resetEnvironment clears the
                        // practice and lab IDs, so the user must select a case again after a
                        // reset.
                        if (m_practiceIDSelected.isEmpty() || 
                            m_caseIDSelected.isEmpty() ||
                            m_labIDSelected.isEmpty()) {
                            m_log.append("No case selected!\r\n Practice ID, case ID or lab ID empty!");
                            validate();     
                            return;
                        }
                        // A file count of zero means setFileNames was never called or was given an
                        // empty array.
                        if (m_nFilesNames < 1) {
                            m_log.append("No Romexis files to be added!\r\n");
                            validate();
                            try {
                                JOptionPane.showMessageDialog(null,"No files to export?\r\n");
                            } catch (Exception ee) {
                                ee.printStackTrace();                      
                            }
                            return;
                        }
                        onCaseFileReplace();
                    }
                       
                });
        // Starts disabled; ddxChangeActionPerformed enables it only for an open case of the
        // current patient that has files to send.
        m_caseAddFilesButton.setEnabled(false);
	    caseHandlePanel.add(PanelFactory.createFillerX(20));
        caseHandlePanel.add(m_caseAddFilesButton);
	    basePanel.add(PanelFactory.createSeparatorY());
        basePanel.add(caseHandlePanel);
	    basePanel.add(PanelFactory.createSeparatorY());

        return basePanel;
	}
	
	/**
	 * The log area is 15 rows by 40 columns, but its scroll pane takes the shared preferred
	 * text-area size.
	 */
	private JPanel createLogPanel()
	{
	    JPanel logGBPanel = PanelFactory.createEmptyPanel(1);
	    m_log = new JTextArea(15,40);
        m_log.setEditable(false);	    
        JScrollPane   js = new JScrollPane();               
        js.getViewport().add(m_log);
        js.setPreferredSize(m_TextAreaSize);
        logGBPanel.add(js);
        return logGBPanel;
	}
	/**
	 * Creates m_notes, which onCaseGet and setNoteData fill.
	 */
	private JPanel createNotesPanel()
	{
	    JPanel notesPanel = PanelFactory.createEmptyPanel(1);
	    m_notes = new JTextArea(15,40);
        m_notes.setVisible(false);
        m_notes.setEditable(false);	    
        JScrollPane   js = new JScrollPane();               
        js.getViewport().add(m_notes);
        js.setPreferredSize(m_TextAreaSize);
        notesPanel.add(js);
        return notesPanel;
	}
	
	/**
	 * These panels are built and owned by the Accounts and Cases helpers, whose selection events
	 * come back through ddxChangeActionPerformed.
	 */
	private JPanel createAccountsPanel()
	{
    	return m_Accounts.createAccountsPanel();
	}
	
    private JPanel createCasesPanel()
    {
        return m_Cases.createCasesPanel();
    }
    
    private JPanel createCaseInfoPanel()
    {
        return m_Cases.createCaseInfoPanel();
    }
    
    public void setTestHost(String host)
    {
    	m_testHost = host;
    }
    
    public void setTestKey1(String key)
    {
    	m_appTestKey = key;
    }
    public void setTestKey2(String key)
    {
    	m_appTestPrvKey = key;
    }

    public void setTestProxy(String host)
    {
    	m_testProxy = host;
    }
    
    public void setTestProxyPort(int port)
    {
    	m_testProxyPort = port;
    }

    /**
     * Builds the DDX service directly from the values given to the setters above, so those setters
     * must run first. It then loads accounts and cases as the constructor does when an application
     * is present.
     */
    public void setTestEnv()
    {
        m_DDXServices = new DDXServices(m_testHost,m_appTestKey, m_appTestPrvKey,m_testProxy,m_testProxyPort);
        onGetAccounts();
        readCasesFromXMLFile();
    }
    
    /**
     * Stores the files to upload and their count before the running-transfer check, so a running
     * transfer keeps the new list but skips the flag reset and the backup. Otherwise the names are
     * written to a per-patient backup file, which deleteImageFiles later removes.
     */
    public void setFileNames(String[] fileNames) 
    {
    	m_fileNames = fileNames;
        m_nFilesNames = m_fileNames.length;
        for (int i=0;i<m_nFilesNames;i++)
            System.out.println(m_fileNames[i]);
    	if (m_bSendingThreadRunning) {   
            m_log.append("(WARNING) Adding/downloading file(s) still running!\r\n");
            validate();           
            return;
        }
    	// New files make any earlier "sent" state stale, so the flag is cleared to let Add be
    	// enabled again.
    	m_bFilesSent = false;
        m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        String strPID = getPIDString(); 
        if (strPID.isEmpty()) {
            m_log.append("(Error) Patient ID empty! \r\n");
            validate();   
            return;
        } 
        
        // The backup path depends on the patient ID, so an empty PID stops the method before this
        // point.
        m_imageNamesBackupFile = DDXTools.createNamesOfImagesFilePath(strPID);
        File fToken = new File(m_imageNamesBackupFile);
        
        if (fToken != null) {
            FileWriter fw=null;
            try {
                fw = new FileWriter(fToken);
                for (int i=0;i<m_nFilesNames;i++) {
                    fw.write(m_fileNames[i]);
                }
                fw.close();     
              }
             catch (IOException iox) {
                iox.printStackTrace();                                   
             }
        }
        else {
             m_log.append("(Warning) Could not create a backup file: " + m_imageNamesBackupFile + " for image names!\r\n");
             validate();                    
        }
    }

    /**
     * Fills the image table with one row per image: type label, size in KB, exposure date, updated
     * date and comment. The two arrays are read with the same index, so imageAttribs must be at
     * least as long as imageInfos.
     */
    public void setImageData(ImageInfo[] imageInfos,LinkedList[] imageAttribs) 
    {
    	m_ImageInfos = imageInfos;
    	String[][]   data = new String[m_ImageInfos.length][5];
    	
    	double size = 0;

    	for (int i = 0; i < m_ImageInfos.length; i++)
    	{
    		ImageInfo info = m_ImageInfos[i];
    		LinkedList attribList = imageAttribs[i];
    		String comment = null;
    		
    		// The comment cell takes the first attribute of type 2; later attributes are ignored.
    		if (attribList != null)
    		{
    			for (int a = 0; a < attribList.size(); a++)
    			{
    				ImageAttrib att = (ImageAttrib)attribList.get(a);
    				// comment attribute
    				if (att.getAttribType() == 2)
    				{
    					comment = att.getStringValue();
    					break;
    				}
    			}
    		}

    		// A null info entry is given type code 5, which shows the CBCT label.
    		int imType;
    		if (info != null) {
    			imType = info.getImageType();
    			// Byte size divided by 1024. For example 2048 bytes gives 2, shown as "2.0"
    			// because the result is stored in a double; a result of 0 shows the calculating
    			// label instead of a number.
    			size = info.getImageSize()/1024;
    		}
            else                
              imType = 5;
    		
    		String type;
    		// Codes 1, 2, 3, 4, 8 and 5 map to fixed labels, and any unlisted code falls through
    		// to the CBCT label.
    		if(imType == 1)
    		{
    			type = RxText.L_PANORAMIC;
    		}
    		else if(imType == 2)
    		{
    			type = RxText.L_CEPHALOMETRIC; 			
    		}
    		else if(imType == 3)
    		{
    			type = RxText.L_INTRAORAL;
    		}
    		else if(imType == 4)
    		{
    			type = RxText.L_PHOTO; 			
    		}
    		else if(imType == 8)
    		{
    			type = RxText.L_SURFACE; 			
    		}
    		else if(imType == 5)
    		{
    			type = RxText.L_CBCT; 			
    		}
    		else if(imType == 9)
    		{
    			// Only under code 9 is the subtype read, which tells surface images apart from
    			// other ones.
    			int imageSubType = info.getImageSubType();
				//In DV3D surface image is type Undefined, subtype SubType_Surface
    			
				if (imageSubType == 130)
    				type = RxText.L_SURFACE;
				else
				    type = RxText.L_OTHER;
    		}
            else
                type = RxText.L_CBCT; 
    		
    		String[] d = new String[5];
    		d[0] = type;
    		if (size == 0)
    			d[1] = ResBase.L_CALCULATES;
    		else
    			d[1] = ""+size;
    		
    		// A null info entry gets empty dates, as the type code above also handles null.
    		d[2] = (info != null) ? RxTimeTools.formatDate(info.getImageDate()) : "";
    		
    		// An updated date of 0 or less leaves the cell blank instead of formatting it.
    		int date = (info != null) ? info.getUpdatedDate() : 0;
    		String dateStr = "";
    		if(date > 0)
    		{
    			dateStr = RxTimeTools.formatDate(date);
    		}
    		
    		d[3] = dateStr;
    		if (comment == null) 
    			comment = "";
    		d[4] = comment;
    		data[i] = d;
    	}
    	
    	// Replaces every row at once, so images from an earlier call do not remain.
    	m_NewCaseTableModel.setDataVector(data, m_NewCaseTableHeaders);
    	m_ImageTable.validate();
    	m_ImagesPanel.validate();
    }

    /**
     * Runs onGetAccounts on a new thread so the caller does not wait for the HTTP request;
     * exceptions are only printed.
     */
    public void updateAccounts() {
        Thread getAccounts = new Thread() {
            public void run() {
                try {
                      onGetAccounts();
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        };
        getAccounts.start();
    } 
    /**
     * Starts browser-based creation of a case for the current patient. It builds the request
     * parameters, stores a fresh token in a per-patient backup file, and asks the service to open
     * the new-case page. On success it enables manual translation and starts a polling thread that
     * calls onCaseTranslateNew straight away and then every 60 seconds until m_bCaseCreated is set
     * or an exception occurs.
     */
    protected void onCreateNewCase() //no case selected yet => new or existing cases
    {
        m_log.append("Create new case using Web Browser on DDX site...\r\n");
        validate();   
        if (m_DDXServices == null) {
            m_log.append("DDX services not active. DDXServices=null\r\n");
            validate();   
            return;
        }
    
        // Names are trimmed before sending. Gender is added only when the patient has a non-empty
        // value, and the external ID is the cached PID string.
        Map<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("provider", "TODO: Practice Provider from settings");        
        reqParams.put("first_name", m_curPatient.getFirstName().trim());
        reqParams.put("last_name", m_curPatient.getLastName().trim());
        String gender = m_curPatient.getGender();
        if (!gender.isEmpty()) {
           reqParams.put("gender",m_curPatient.getGender());
        }

        String strPID = getPIDString(); 
        if (strPID.isEmpty()) {
            m_log.append("(Error)onCreateNewCase():  Patient ID empty! \r\n");
            validate();   
            return;
        } 
        reqParams.put("external_id",strPID);
        
        Person pers = m_curPatient.getPerson();
        int nDOB = pers.getDateOfBirth();
        String bod = "";
        // The integer birth date is converted to an ISO 8601 date string for the "dob" parameter.
        bod = RxTimeTools.formatISO8601Date(nDOB);
        reqParams.put("dob",bod);

    
        // The token is written to disk before the browser request; onCaseTranslateNew deletes that
        // file once the server has answered without an error.
        m_caseToken = UUID.randomUUID().toString();
        m_tokenBackupFile = DDXTools.createTokenFilePath(strPID);
        File fToken = new File(m_tokenBackupFile);
        
        if (fToken != null) {
            FileWriter fw=null;
            try {
                fw = new FileWriter(fToken);
                fw.write(m_caseToken);
                fw.close();                
            }
             catch (IOException iox) {
                m_log.append("(ERROR) Writing token into backup file: " + m_tokenBackupFile + "\r\n");
                validate();                    
                iox.printStackTrace();                                   
             }
        }
        else {
             m_log.append("(Warning) Could not create a backup file: " + m_tokenBackupFile + " for token!\r\n");
             validate();                    
        } 
        
        // A false result leaves the translate button disabled and starts no polling thread.
        boolean bRet = m_DDXServices.setCaseNewWB(m_caseToken, reqParams); 
        if (bRet == false) {
            m_log.append("FAILED to start a new case WEB Browser!\r\n");
            validate();   
            return;
        }   
        
        m_caseTranslateButton.setEnabled(true);
	    Thread newCaseTranslate = new Thread()
	    {
			public void run() {
			    boolean exceptionOccurred = false;
			    // Each round asks the server once. An error reply leaves the flag unset, so
			    // polling continues, and onCancel or an upload also set the flag, which stops the
			    // loop.
			    while (!m_bCaseCreated && !exceptionOccurred) {
	                try {
	                    m_log.append("Tries to get info from DDX site about the new case when created \r\n");
	                    validate();   
	                    onCaseTranslateNew();
                        try {
                            //sleep for 60 seconds
                            Thread.sleep(60000);
                        } catch (InterruptedException ex) {
                        }
					} catch (Exception e) {
						// Any exception from a translation attempt ends polling for good; the user
						// can still press Get New Case Info.
						e.printStackTrace(System.out);
						exceptionOccurred = true;
			            m_log.append("(ERROR) Exception on 'onCaseTranslatenew()'!\r\n");
			            validate();   
					}
					
			    }
			    if (m_bCaseCreated == true)
			    {
			    	m_log.append("New case info got from DDX site.\r\n");
			    	validate();    
			    }
	            
			}
		  };
		   newCaseTranslate.start();
        
    }
    
    /**
     * Fetches a case that is not in the local list, for example one created at another
     * workstation, into ExistingCaseNonLocal.xml. A non-200 status or a non-empty error element
     * stops the method. Missing fields are stored as "...". If the case ID is not yet listed, the
     * case is added with the selected practice ID, the table is refreshed and the response is
     * renamed to the case file name.
     */
    protected void onCaseGetNonLocal() { // Selected case is not an existing case => get HTTP request
        m_log.append("(Request Web Case) Get info about an existing web case or  about case created on another workstation.\r\n");
        validate();  
        String responseFileName =  DDXTools.createCasePath("ExistingCaseNonLocal.xml");
        // Uses the shared lab, case and practice fields; requestWebCases sets the case ID before
        // each call.
        int sc = m_DDXServices.getCaseGet(m_labIDSelected,m_caseIDSelected,m_practiceIDSelected,responseFileName);
        if (sc != 200)
        {
            m_log.append("FAILED. HTTP response code=" + sc +".\r\n");
            validate();    
            return;
        } 
        InputSource source = new InputSource(responseFileName);
        String error = DDXTools.evaluateFirstValue("//response/error", source);
        if(!error.isEmpty())
        {
            m_log.append("Case # " + m_caseIDSelected + "Error: " + error +" (13 equal 'not found')\r\n");
            validate();    
            return;
        }         
        String labId = DDXTools.evaluateFirstValue("//response/lab_id", source);
        if(!labId.isEmpty())
        {
        	m_bCaseCreated = true;
        	m_log.append("Existing case info OK.\r\n");
        }

        //Add case into case table        
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            // The parser is set to reject documents that contain a DOCTYPE declaration.
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder = builderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        }
        InputSource source1 = new InputSource(responseFileName);

        if (source1 == null) {   
            m_log.append("(Error) Could not attach to XML file: " + responseFileName + ".\r\n");
            validate();           
            return;
        }

        Document document = null;
        try {
            document = builder.parse(source1);
        } catch (SAXException e1) {
        e1.printStackTrace();
        } catch (IOException e1) {
        e1.printStackTrace();
        }

        // An empty case ID is only logged; the case is still built and looked up with that empty
        // ID.
        String caseIDFound = DDXTools.evaluateFirstValue("//response/id",source1);
        if (caseIDFound.isEmpty()) {
            m_log.append("(Error on OnCaseGet()) case ID is empty!  \r\n");
            validate(); 
        }
        
        String last_name =  DDXTools.evaluateFirstValue("//response/patient/last_name",source1);
        if (last_name.isEmpty()) {
        	last_name = "...";
        }
        String first_name =  DDXTools.evaluateFirstValue("//response/patient/first_name",source1);
        if (first_name.isEmpty()) {
        	first_name = "...";
        }
        // The stored name is "Last,First"; a missing part becomes "...", for example "Last,...".
        String patName = last_name + "," + first_name;
    	CCase cc = new CCase();
    	cc.setLab_id(m_labIDSelected);
    	cc.setCase_id(caseIDFound);
    	cc.setPatient_name(patName);
    	// No practiceID retrieved
    	String value =  DDXTools.evaluateFirstValue("//response/add_date",source1);
    	if (value.isEmpty()) {
    		value = "...";
    	}
    	cc.setAdd_date(value);
        value =  DDXTools.evaluateFirstValue("//response/update_date",source1);
        if (value.isEmpty()) {
            value = "...";
        }
        cc.setUpdate_date(value);
        value =  DDXTools.evaluateFirstValue("//response/cancelled_date",source1);
        if (value.isEmpty()) {
            value = "...";
        }
        cc.setCancelled_date(value);
        value =  DDXTools.evaluateFirstValue("//response/cancelled_by",source1);
        if (value.isEmpty()) {
            value = "...";
        }
        cc.setCancelled_by(value);
        value =  DDXTools.evaluateFirstValue("//response/status",source1);
        if (value.isEmpty()) {
            value = "...";
        }
        cc.setStatus(value);
        value =  DDXTools.evaluateFirstValue("//response/patient/external_id",source1);
        if (value.isEmpty()) {
            value = "...";
        }
        cc.setPatient_external_id(value);
        String patientID = value;
        boolean bExist = true;                
        // With IDCheck true, a result of true means the case is already in the list, so nothing is
        // added or renamed.
        boolean bRet = replaceCaseXML(cc,bExist);   
        if (bRet == false ) {   
            // Case not yet in the local list => add it
            String msg = "(onCaseGetNonLocal) case # " + caseIDFound + " not found in local case list. Adding case.\r\n";
            m_log.append(msg);
            validate(); 
            // The practice ID is taken from the current selection because the response does not
            // supply one.
            cc.setPractice_id(m_practiceIDSelected);
            bRet = addCaseXML(cc);
            if (m_caseXMLFile != null) {
                // The table gets a fresh list copied from m_listCaseXML after the add.
                ArrayList<CaseXML> casesToShow = new ArrayList<CaseXML>();
                if (m_listCaseXML != null) {
                    int nSize = m_listCaseXML.size();
                    if (nSize > 0) {
                        CaseXML caseXML = null;
                        for (int i = 0;i<nSize;i++) {
                            caseXML = m_listCaseXML.get(i);
                            casesToShow.add(caseXML);
                        }
                    	m_Cases.setCases(casesToShow);
                    } else {
                        m_log.append("(ERROR) No case in XML list.\r\n");
                        validate();  
                    }
                    // The file is named from the patient external ID in the response; for external
                    // ID 123 and case 7 it becomes Case_123_7.xml under the DDXTools case path.
                    File fcur = new File(responseFileName);
                    m_caseFileNameResponse = DDXTools.createCasePath("Case_"+ patientID + "_" + m_caseIDSelected + ".xml");
                    boolean bResult = fcur.renameTo(new File(m_caseFileNameResponse));
                    if (bResult == false)
                    {
                        m_log.append("(OS Error - renameTo) Could not create an updated case file as " +  m_caseFileNameResponse);
                        validate();  
                    }
                } else {
                    m_log.append("(ERROR) No case list!?\r\n");
                    validate();   
                }
            } 
        } 		
    }

    /**
     * Refreshes the selected case from the server. It clears the case files and notes, downloads
     * the case to ExistingCase.xml, and swaps that file in as Case_<m_patientID>_<caseID>.xml. It
     * then fills the case files table, updates the stored entry when fields differ and writes the
     * case notes. Uploads call it when they finish, and case selection calls it too.
     */
    protected void onCaseGet() { // Selected case has got info, get it from file
    	
		// The old case file list and notes are cleared first so a failed fetch does not leave
		// another case's data on screen.
		m_Cases.setCaseFiles(null);
    	m_notes.setVisible(false);
    	m_notes.setText("");
    	
        m_log.append("Get info of an existing case from DDX site\r\n");
        validate();   
        String responseFileName = DDXTools.createCasePath("ExistingCase.xml");
        // A non-200 status or an error element returns before any file on disk is touched.
        int sc = m_DDXServices.getCaseGet(m_labIDSelected,m_caseIDSelected,m_practiceIDSelected,responseFileName);
        if (sc != 200)
        {
            m_log.append("FAILED. HTTP response code=" + sc +".\r\n");
            validate();    
            return;
        } 
        InputSource source = new InputSource(responseFileName);
        String error = DDXTools.evaluateFirstValue("//response/error", source);
        if(!error.isEmpty())
        {
            m_log.append("Errornum: " + error +" (13 equal 'not found')\r\n");
            validate();    
            return;
        }         
        // A lab ID in the reply marks the case as known, which also stops any new-case polling
        // loop.
        String labId = DDXTools.evaluateFirstValue("//response/lab_id", source);
        if(!labId.isEmpty())
        {
        	m_bCaseCreated = true;
        	m_log.append("Existing case info OK.\r\n");
        }
        // Rename response file to case file format, 
        // keeping a backup of the previous case file while renaming
        m_caseFileNameResponse = DDXTools.createCasePath("Case_"+ m_patientID + "_" + m_caseIDSelected + ".xml");
        // The swap keeps the old case file until the new one is in place: the old file becomes
        // .backup, the response is renamed to the case name, and the backup is restored if that
        // rename fails or deleted if it succeeds.
        try {
            boolean bResult=true;
            File fcur= new File(m_caseFileNameResponse);
            // A missing earlier file is only a warning, and the response rename still proceeds.
            if (fcur.exists()) {
                bResult = fcur.renameTo(new File(m_caseFileNameResponse + ".backup"));
                if (bResult == false)
                {
                    m_log.append("(OS Error - renameTo) Could not create a backup of file as " + m_caseFileNameResponse+".backup\r\n");
                    validate();     
                    return;
                }
            } else {
                m_log.append("(Warning) Case file: " + m_caseFileNameResponse + " did not exist on disk");
                validate();   
            }
            fcur = new File(responseFileName);
            bResult = fcur.renameTo(new File(m_caseFileNameResponse));
            if (bResult == false)
            {
                m_log.append("(OS Error - renameTo) Could not create an updated case file as " + m_caseFileNameResponse + ". Cancel backup.\r\n");
                validate(); 
                // Restores the previous case file so the failed refresh leaves the earlier copy on
                // disk before returning.
                fcur = new File(m_caseFileNameResponse + ".backup");
                bResult = fcur.renameTo(new File(m_caseFileNameResponse));
                if (bResult == false)
                {
                    m_log.append("(OS Error - renameTo) Could not create an original case file from backup of file as " + m_caseFileNameResponse+"\r\n");
                    validate(); 
                }
                return;
            }
            // After a successful swap the backup is removed; if the earlier file did not exist
            // this delete fails and only logs a warning.
            File f = new File(m_caseFileNameResponse + ".backup");
            bResult = f.delete();
            if (bResult == false)
            {
                m_log.append("(OS Error - onGetCase) Could not delete backup " + m_caseFileNameResponse+ ".backup\r\n");
                validate();   
            }
        }
        catch (Exception ex)
        {
            m_log.append("(OS Error - renameTo exception ) Could not rename file as\r\n");
            validate();               
        }
        
        //Add case into case table        
        //Send Content of cases and add files of case
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            // The parser is set to reject documents that contain a DOCTYPE declaration.
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder = builderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        }
        // Values are read from the renamed case file, not from the temporary response name.
        InputSource source1 = new InputSource(m_caseFileNameResponse);
        if (source1 == null) {   
            m_log.append("(Error) Could not attach to XML file: " + m_caseFileNameResponse + ".\r\n");
            validate();           
            return;
        }

        Document document = null;
        try {
            document = builder.parse(source1);
        } catch (SAXException e1) {
        e1.printStackTrace();
        } catch (IOException e1) {
        e1.printStackTrace();
        }

        String caseIDSelected =  DDXTools.evaluateFirstValue("//response/id",source1);
        if (caseIDSelected.isEmpty()) {
            m_log.append("(Error on OnCaseGet()) case ID is empty!  \r\n");
            validate(); 
        }
       
        String last_name =  DDXTools.evaluateFirstValue("//response/patient/last_name",source1);
        if (last_name.isEmpty()) {
            last_name = "...";
        }
        String first_name =  DDXTools.evaluateFirstValue("//response/patient/first_name",source1);
        if (first_name.isEmpty()) {
            first_name = "...";
        }
        String patName = last_name + "," + first_name;
        // Get Case files and add to table
        ArrayList<CaseFileXML> caseFiles = DDXTools.getFilesOfCase(document);
        // The case files table is filled from the parsed document; these rows are what a file
        // selection (id 301) later downloads.
        m_Cases.setCaseFiles(caseFiles);
        validate();
        // Update case in cases table and XML file
        CCase cc = new CCase();
        cc.setLab_id(m_labIDSelected);
        cc.setCase_id(caseIDSelected);
        cc.setPatient_name(patName);
        // No practiceID retrieved
        String value =  DDXTools.evaluateFirstValue("//response/add_date",source1);
        if (value.isEmpty()) {
            value = "...";
        }
        cc.setAdd_date(value);
        value =  DDXTools.evaluateFirstValue("//response/update_date",source1);
        if (value.isEmpty()) {
            value = "...";
        }
        cc.setUpdate_date(value);
        value =  DDXTools.evaluateFirstValue("//response/cancelled_date",source1);
        if (value.isEmpty()) {
            value = "...";
        }
        cc.setCancelled_date(value);
        value =  DDXTools.evaluateFirstValue("//response/cancelled_by",source1);
        if (value.isEmpty()) {
            value = "...";
        }
        cc.setCancelled_by(value);
        value =  DDXTools.evaluateFirstValue("//response/status",source1);
        if (value.isEmpty()) {
            value = "...";
        }
        cc.setStatus(value);
        value =  DDXTools.evaluateFirstValue("//response/patient/external_id",source1);
        if (value.isEmpty()) {
            value = "...";
        }
        cc.setPatient_external_id(value);                
        // IDCheck false refreshes the stored entry and rewrites the file when its dates or
        // placeholders differ; only then is the table rebuilt.
        boolean bRet = replaceCaseXML(cc,false);    
        if (bRet == true) { 
            if (m_caseXMLFile != null) {
                ArrayList<CaseXML> casesToShow = new ArrayList<CaseXML>();
                if (m_listCaseXML != null) {
                    int nSize = m_listCaseXML.size();
                    if (nSize > 0) {
                        CaseXML caseXML = null;
                        for (int i = 0;i<nSize;i++) {
                            caseXML = m_listCaseXML.get(i);
                            casesToShow.add(caseXML);
                        }
                        m_Cases.setCases(casesToShow);
                    } else {
                        m_log.append("(ERROR) No case in XML list.\r\n");
                        validate();  
                    }
                } else {
                    m_log.append("(ERROR) No case list!?\r\n");
                    validate();   
                }
            } 
        }
        // Appends the case details to the notes, which onCaseGet cleared at its start.
        setNoteData(source1);
    }    
    //Here the case is already selected from cases table and cursor on a record
    protected void setNoteData(InputSource source) {                
        // Each XPath gives one value through evaluateFirstValue; a non-empty value is appended as
        // a "Label: value" line, and absent elements add nothing. The order of the checks is the
        // order of the lines in the notes.
        String value = DDXTools.evaluateFirstValue("//response/online", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Online: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/provider_id", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Provider id: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/provider", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Provider: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/patient_appointment_day", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Patient Appointment Day: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/practice_confirmed", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Practice Confirmed: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/send_to_lab_date", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Send to Lab Date: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/arrival_date", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Arrival Date: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/delivery_date", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Delivery Date: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/shipping_type", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Shipping Type: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/ship_tracking_code", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Ship Tracking Code: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/emergency", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Emergency: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/try_in", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Try In: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/shade_comments", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Shade Comments: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/on_hold", source);
        if(!value.isEmpty())
        {
        	m_notes.append("On Hold: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/patient/external_id", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Patient External ID: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/patient/first_name", source);
        if(!value.isEmpty())
        {
        	// The notes area becomes visible only when a patient first name is present; the
        	// surrounding panel still needs its expand button.
        	m_notes.setVisible(true);
        	m_notes.append("Patient First Name: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/patient/last_name", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Patient Last Name: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/patient/dob", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Patient DoB: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/patient/gender", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Patient Gender: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/patient/pm_id", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Patient PM_ID: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/procedures/procedure/code", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Procedure Code: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/procedures/procedure/name", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Procedure Name: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/procedures/procedure/attributes/attribute/type", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Procedure Type: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/procedures/procedure/attributes/attribute/value", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Procedure Type Value: " + value + "\r\n");
        }
        value = DDXTools.evaluateFirstValue("//response/notes/note/note", source);
        if(!value.isEmpty())
        {
        	m_notes.append("Note:" + value + "\r\n");
        }
        validate(); 
    }
    
    /**
     * Asks the server to translate the pending token into the case created in the browser, writing
     * the reply to NewCase.xml. An error element leaves everything as it was, so polling
     * continues. On success it clears the token, deletes its backup, sets the case coordinates,
     * adds the case to the list and table, renames the reply to the case file, and starts an
     * upload if files were given.
     */
    protected void onCaseTranslateNew() {  
        String labId = "";
        m_log.append("Get info of a new created case from DDX site\r\n");
        validate();   
        String fileName =  DDXTools.createCasePath("NewCase.xml");
     
        // The token must be non-null here; the button handler and the polling thread are the
        // callers, and the button handler checks for null.
        int sc = m_DDXServices.getCaseTokenTranslate(m_caseToken,fileName);
        if (sc != 200) {
            m_log.append("FAILED. HTTP response code=" + sc +".\r\n");
            validate();  
            return;
        } 

        InputSource source = new InputSource(fileName);
        String error = DDXTools.evaluateFirstValue("//response/error", source);
        if(error.isEmpty())
        {
        	labId= DDXTools.evaluateFirstValue("//response/lab_id", source);
            if(!labId.isEmpty())
            {
            	m_bCaseCreated = true;
            	m_log.append("OK. New case handled.\r\n");
            	m_caseToken = null;
            } else {
            	// Even with no lab ID the case is marked created and the token dropped, so polling
            	// stops instead of repeating.
            	m_bCaseCreated = true;
            	m_log.append("ERROR. No response error but LAB_ID is empty!\r\n");
            	m_caseToken = null;
            }
            validate();   
            // Once translated, the token is gone, so manual translation is switched off.
            m_caseTranslateButton.setEnabled(false);
            //Delete backup token file
            File fTkn = new File(m_tokenBackupFile);
            // The backup file path is the one written by onCreateNewCase for this token.
            boolean bRet = fTkn.delete();
            if (bRet == false)
            {
               m_log.append("(Warning) Failed to delete backup token file: " + m_tokenBackupFile +"\r\n");
               validate();                     
            } 
            InputSource source1 = new InputSource(fileName);

            if (source1 == null) {   
                m_log.append("(Error) Could not attach to XML file: " + fileName + ".\r\n");
                validate();           
                return;
            }
            // These three fields become the current case coordinates that onCaseFileReplace and
            // later fetches use; empty values are only logged.
            m_caseIDSelected = DDXTools.evaluateFirstValue("//response/id",source1);
            if (m_caseIDSelected.isEmpty()) {
                m_log.append("(Error) case ID is empty!  Can not send file(s).\r\n");
                validate(); 
            }
            m_labIDSelected = DDXTools.evaluateFirstValue("//response/lab_id",source1);
            if (m_labIDSelected.isEmpty()) {
                m_log.append("(Error) labId is empty! Can not send file(s).\r\n");
                validate(); 
            }
            m_practiceIDSelected = DDXTools.evaluateFirstValue("//response/practice_id",source1);
            if (m_practiceIDSelected.isEmpty()) {
                m_log.append("(Error) practice ID is empty!  Can not send file(s).\r\n");
                validate(); 
            }
            // Add case to cases table
     	    // it will also automatically add to XML file
            CCase cc = new CCase();
            // The new case is added without an existence check, and its practice ID comes from the
            // reply.
            cc.setLab_id(m_labIDSelected);
            cc.setCase_id(m_caseIDSelected);
            cc.setPractice_id(m_practiceIDSelected);
            String value =  DDXTools.evaluateFirstValue("//response/add_date",source1);
            if (value.isEmpty()) {
                value = "...";
            }
            cc.setAdd_date(value);
            value =  DDXTools.evaluateFirstValue("//response/update_date",source1);
            if (value.isEmpty()) {
                value = "...";
            }
            cc.setUpdate_date(value);
            value =  DDXTools.evaluateFirstValue("//response/cancelled_date",source1);
            if (value.isEmpty()) {
                value = "...";
            }
            cc.setCancelled_date(value);
            value =  DDXTools.evaluateFirstValue("//response/cancelled_by",source1);
            if (value.isEmpty()) {
                value = "...";
            }
            cc.setCancelled_by(value);
            value =  DDXTools.evaluateFirstValue("//response/status",source1);
            if (value.isEmpty()) {
                value = "...";
            }
            cc.setStatus(value);
            value =  DDXTools.evaluateFirstValue("//response/patient/external_id",source1);
            if (value.isEmpty()) {
                value = "...";
            }
            cc.setPatient_external_id(value);                    
            String last_name =  DDXTools.evaluateFirstValue("//response/patient/last_name",source1);
            if (last_name.isEmpty()) {
                last_name = "...";
            }
            String first_name =  DDXTools.evaluateFirstValue("//response/patient/first_name",source1);
            if (first_name.isEmpty()) {
                first_name = "...";
            }
            String patName = last_name + "," + first_name;
            cc.setPatient_name(patName);
            // addCaseXML also rewrites the case file, so the new case persists before the table
            // refresh.
            addCaseXML(cc);
            if (m_caseXMLFile != null) {
                ArrayList<CaseXML> casesToShow = new ArrayList<CaseXML>();
                if (m_listCaseXML != null) {
                    int nSize = m_listCaseXML.size();
                    if (nSize > 0) {
                        CaseXML caseXML = null;
                        for (int i = 0;i<nSize;i++) {
                            caseXML = m_listCaseXML.get(i);
                            casesToShow.add(caseXML);
                        }
                        m_Cases.setCases(casesToShow);
                    } else {
                        m_log.append("(ERROR on onCaseTranslateNew) No case in XML list.\r\n");
                        validate();  
                    }
                } else {
                    m_log.append("(ERROR on onCaseTranslateNew) No case list!?\r\n");
                    validate();   
                }
            }       
            
            String strPID = getPIDString(); 
            if (strPID.isEmpty()) {
                m_log.append("(Error) onCaseTranslateNew():  Patient ID empty! \r\n");
                validate();   
                return;
            } 
            // The file is named with the current patient's PID string, unlike onCaseGetNonLocal,
            // which uses the external ID from the reply.
            m_caseFileNameResponse = DDXTools.createCasePath("Case_"+ strPID + "_" + m_caseIDSelected + ".xml");
            File fcur = new File(fileName);
            try {
                fcur.renameTo(new File(m_caseFileNameResponse));
            }
            catch (Exception ex)
            {
                m_log.append("(OS Error) Could not rename file as " + m_caseFileNameResponse+"\r\n");
                validate();  
       }
            //Check here the file names given => SEND FILES
            int nSize = m_fileNames.length;
            if (nSize > 0) {
                m_log.append("New case => Files attached => Send automatically!\r\n");
                onCaseFileReplace();
            }

        } else {
            m_log.append("Errornum: " + error +" (13 equal 'not found')\r\n");
            validate();      
        }
    }    

    /**
     * Uploads every file in m_fileNames to the current case on a background thread (m_sendThread).
     * For each file an inner thread calls setCaseFileReplaceExt with a TaskProgDDX whose progress
     * drives the bar, while the worker polls it every 2 seconds. A non-200 status or an empty okay
     * element ends the loop with a message. The finally block resets state and disposes the dialog
     * on every exit path.
     */
    protected void onCaseFileReplace() { 
    	 m_progressBar.setVisible(true);
         m_ButtonCancel.setVisible(true);
    	
         //Adds all files to selected case
         //Start thread for sending
		 m_sendThread = new Thread(new Runnable()
				 {
					// All of the work below runs off the calling thread, so this method returns
					// right after starting it.
					public void run()
					{
					   try {
					        m_log.append("Add  file(s) to a new or selected existing case\r\n");
					        validate();  
					        if (m_DDXServices == null) {
					            m_log.append("DDX services not active. DDXServcices=null.\r\n");
					            validate();   
					        }
				            // An empty file list returns after a message, and the finally block
				            // still resets and closes the dialog.
				            int nSize = m_fileNames.length;
				            if (nSize < 1) {
			                    try {
			                        JOptionPane.showMessageDialog(null,"No files to export?\r\n");
			                    } catch (Exception ee) {
			                        ee.printStackTrace();                      
			                    }
			                    return;   
				            }
                            // Setting this flag stops any new-case polling loop still running.
                            m_bCaseCreated = true;
				            String mimeType = "image/jpeg";	  	          			        
				            m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						    m_ButtonOK.setText (ResImg.L_HIDE);
				            validate();
				            // Stop and sent flags are reset at the start so an earlier cancel does
				            // not end this upload.
				            m_bStopSending = false;
				            m_bFilesSent = false;
                            for (int i = 0;i<nSize;i++)
                            {
                            	// Marks a transfer as running, which blocks downloads and new file
                            	// lists and makes OK hide the dialog instead of closing it.
                            	m_bSendingThreadRunning = true; 
				                m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                // Cancel takes effect between files; a file already being sent
                                // depends on the task's cancel request.
                                if (m_bStopSending)
                                    break;
                            	m_progressBar.setValue(0);
					            m_FileNameTemp = m_fileNames[i];
					            //Fire a sender thread and add it as property listener for handling the API progress
							 final String responseFileName =  DDXTools.createExportCasePath("DDX_case_file_replace_response.xml");
		                                   // Every file reuses the same response file, which is
		                                   // overwritten on each call.
		                                   Thread senderLocalThread = new Thread(new Runnable()
		        		                                       {
		        		                                             public void run() 
		        		                                             {
		        		                                                   // Preset status so a call that throws still reads as
		        		                                                   // a failure in the worker.
		        		                                                   m_ResCode = 100;
		        		                                                   
		        		                                                   m_taskProg = new TaskProgDDX();
		        		                                                   m_taskProg.setCancelRequest(false);													
		        		                                                   m_taskProg.execute();
		        		                                                   // Subscribing the dialog to this task is what moves
		        		                                                   // the progress bar through propertyChange.
		        		                                                   addTask(m_taskProg);
		        		                                                   System.out.println("Sending started...\r\n");
		        		                                                   // Each file is sent with the MIME type "image/jpeg",
		        		                                                   // using the case coordinates as they are when the
		        		                                                   // call starts.
		        		                                                   m_ResCode = m_DDXServices.setCaseFileReplaceExt(m_labIDSelected,m_caseIDSelected,m_practiceIDSelected,m_FileNameTemp,"image/jpeg",responseFileName,m_taskProg);
		        		                                             }
		        		                                         });
		                                   senderLocalThread.start();
					        
		                                   // The worker waits by polling isAlive every 2 seconds,
		                                   // so the result check below can lag behind completion
		                                   // by up to that long.
		                                   boolean bIsAlive = senderLocalThread.isAlive();
		                                   while (bIsAlive)
		                                   {
		        		                        try {
		                                            //sleep for t seconds
		                                            Thread.sleep(2000);        		                        	
					                            } catch (InterruptedException ex) {
					                            }           
		        		                        bIsAlive = senderLocalThread.isAlive();                                    
		                                   }
		                                   // Process this senders result
		        		                   
		        		                   if (m_ResCode != 200)
		        		                   {
		        		    	                // Any status other than 200 shows the code and
		        		    	                // returns, and files later in the list are not sent.
		        		    	                System.out.println("FAILED");
		                                        try {
		                                            JOptionPane.showMessageDialog(null,"Failed to send. HTTP response code: " + m_ResCode + "\r\n");
		                                        } catch (Exception ee) {
		                                            ee.printStackTrace();                      
		                                        }
		                                        return;//exit the send files loop, user must send case again, if needed.
		                                   }
		                                   // The okay element is read from the reply of the file
		                                   // just sent.
		                                   InputSource source = new InputSource(responseFileName);
		                                   // An empty okay value counts as a failed send and stops
		                                   // the loop.
		                                   String value = DDXTools.evaluateFirstValue("//response/okay", source);
		                                   // An empty okay value counts as a failed send and stops
		                                   // the loop, as the existing comment says.
		                                   if (value.isEmpty())
		                                   {
		                                        m_log.append("(ERROR) Response empty. Failed to send.\r\n");
		                                        validate();  
		                                        try {
		                                            File fresp = new File(responseFileName);
		                                            JOptionPane.showMessageDialog(null,fresp.toString());
		                                        } catch (Exception ee) {
		                                            ee.printStackTrace();                      
		                                        }
		                                        return;//exit the send files loop, user must send case again, if needed.
		                                   }
		                                   // Files are numbered from 1 in the log.
		                                   m_log.append("File #" + (i+1) + "sent OK.\r\n");
		                                   validate();  

                           }//for all files to be sent
                            // Show again text => close
                            m_bSendingThreadRunning = false;
                            // Reached only when the loop ends without a failure return. It also
                            // runs after a cancel break, which marks the list as sent and deletes
                            // the files.
                            m_bFilesSent = true;
						    m_ButtonOK.setText (ResImg.L_CLOSE);
			                m_progressBar.setVisible(false);
			                m_ButtonCancel.setVisible(false);
				            m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					        // Re-fetching the case shows the uploaded files in the case files
					        // table.
					        onCaseGet();
			                m_caseAddFilesButton.setEnabled(false);  // AFTER AUTO ADD, otherwise IF CASE IS OVERWRITTEN, new cases can not be added or sent
					        // Delete the copied original images and the file names saved as backup file
					        deleteImageFiles();
                    } catch (Exception execp)
                    {
                        // handled by the cleanup below
                    }
                    finally
                    {
                        // Always restore the dialog state and close it
				        resetEnvironment();
							// The finally block also runs after an early return on failure, so the
							// dialog closes after any failed send as well.
							validate();
				    	    System.out.println ("OK.Dispose dialog.\r\n");
				 			dispose();
                    }
					}
			 });
		 // The caller continues while the upload runs; the dialog stays interactive and can be
		 // hidden with OK.
		 m_sendThread.start();
     
	}	

    /**
     * Deletes every upload source file and then the image names backup. Each missing or
     * undeletable file logs a warning and makes the result false, but the remaining files are
     * still processed.
     */
    private boolean deleteImageFiles() {
   	   boolean bRet = true;
   	   int nSize = m_fileNames.length;
   	   for (int i = 0;i<nSize;i++)
   	   {
   		   String fileName = m_fileNames[i];
           // remove images and backup stuff saved to filesystem
           File f = new File(fileName); 
           if (f.exists()) {
                boolean bSafe = f.delete();
                if (bSafe == false)
                {
                   m_log.append("(Warning) Failed to delete image file " + fileName + "\r\n");
                   validate();   
                   bRet = false;
                }
           }
           else
           {
        	   m_log.append("(Warning) File not exists. Could not delete file: " + fileName +"\r\n");
               validate();  
               bRet = false;
           }
   	   }
   	   
       // The names backup path comes from setFileNames; if that file was never written, a warning
       // is logged.
       File fImgs = new File(m_imageNamesBackupFile);
       if (fImgs.exists()) {
            boolean bSafe = fImgs.delete();
            if (bSafe == false)
            {
               m_log.append("(Warning) Failed to delete backup image names file: " + m_imageNamesBackupFile +"\r\n");
               validate();   
               bRet = false;
            }
       } 
       else
       {
    	   m_log.append("(Warning) Not exists. Failed to delete backup image names file: " + m_imageNamesBackupFile +"\r\n");
           validate();  
           bRet = false;
       }
       return bRet;   	
   }

    public boolean isSendingThreadRunning() {
        return m_bSendingThreadRunning;
    } 
    /**
     * Registers the dialog for the task's property changes so that propertyChange can update the
     * progress bar.
     */
    public void addTask(TaskProgDDX task) {
        task.addPropertyChangeListener(this);
    } 
    //////////////////////////////////////////////////////////////////////
    //  METHODS - PROGRESS CHANGE LISTENER progressChangeActionPerformed()
    //////////////////////////////////////////////////////////////////////

    public void addProgressChangeListener(IProgressChangeListener ccl) 
    {
        // getListenerList returns class and listener entries in alternating order, and every entry
        // is compared, so a listener that is already present is ignored.
        Object[] listeners = m_EventListeners.getListenerList();
        for (Object o : listeners)
        {
            if (o.equals(ccl))
            {
                System.out.println("IProgressChangeListener:already a listener:" + ccl.getClass().getName());
                return;
            }
        }
        m_EventListeners.add(IProgressChangeListener.class, ccl);
    }

    protected void fireProgressChangeEvent(int type) 
    {
        // Listeners are called in reverse order of registration by stepping two entries at a time
        // from the end. A Throwable from one listener ends the loop, and it is only printed.
        try
        {
            ProgressChangeEvent changeEvent = new ProgressChangeEvent(this, type);
            Object[] listeners = m_EventListeners.getListenerList();

            int nLen = listeners.length;
            for (int i = nLen - 2; i >= 0; i -= 2)
            {
                if (listeners[i] == IProgressChangeListener.class)
                {
                    ((IProgressChangeListener) listeners[i+1]).progressChangeActionPerformed(changeEvent);
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Downloads the account list to Accounts.xml, parses it into AccountsInfoXML, deletes the file
     * and hands the accounts to the Accounts table. On a non-200 status the earlier accounts stay
     * in place. An empty list or a null root shows a message, and a parse failure is logged and
     * the file removed.
     */
    protected void onGetAccounts() { 
        m_log.append("Get accounts  from DDX site.\r\n");
        validate();   
        if (m_DDXServices == null) {
            m_log.append("DDX services not active. DDXServcices=null.\r\n");
            validate();   
            return;
        }
        // The file is read right after download and deleted after parsing, both on success and on
        // failure.
        String fileName =  DDXTools.createCasePath("Accounts.xml");
        int sc = m_DDXServices.getAccounts(fileName);
        if (sc != 200) {
            System.out.println("FAILED");
            try {
                   JOptionPane.showMessageDialog(null,"HTTP response code: " + sc +"\r\n");
            } catch (Exception ee) {
                   ee.printStackTrace();                      
            }
            return;
        } 

        File source = null;
        try {
              Serializer serializer = new Persister();
              source = new File(fileName);
              AccountsInfoXML accountInfo = serializer.read(AccountsInfoXML.class, source);
              boolean bSafe = source.delete();
              if (bSafe == false)
              {
                System.out.println("Failed to delete file: " + fileName);
              }
              String strInfo = "";
              if (accountInfo != null) {
                 List<AccountXML>  accountsList = accountInfo.getAccountList();
                 // The earlier list is cleared and then replaced by a new one, so m_accountsToShow
                 // always refers to the latest reply.
                 if (m_accountsToShow != null)
                       m_accountsToShow.clear();
                 m_accountsToShow = new ArrayList<AccountXML>();
                 accountsList.listIterator();
                 if (accountsList != null) {
                     strInfo = "";
                     int nSize = accountsList.size();
                     if (nSize > 0) {
                         AccountXML acc = null;
                         for (int i = 0;i<nSize;i++) {
                             acc = accountsList.get(i);
                             m_accountsToShow.add(acc);
                         }
                         // A non-empty list returns here, so no message dialog appears.
                         m_Accounts.setAccounts(m_accountsToShow);
                         return;
                     } else {
                         strInfo = "No LAB defined for this PRACTICE";
                     }
                 } else {
                     strInfo = "Could not get account info list! No LAB yet added for this PRACTICE.";
                 }
              } else {
                     strInfo = "( ERROR) Could not get account info!";
              }
              try {
                     JOptionPane.showMessageDialog(null,strInfo);
              } catch (Exception ee) {
                     ee.printStackTrace();                      
              }
            } catch (Exception eXML) {
            // Any failure from parsing onward, including a missing or malformed file, ends here.
            eXML.printStackTrace();  
            System.out.println("XML file parse error: DDX version conflict?.(TODO: Try to read key account data directly from XML file");
            m_log.append("XML file parse error: DDX version conflict? File not found? \r\n");
            validate();
            if (source != null)
            {
              boolean bSafe = source.delete();
              if (bSafe == false)
              {
                 System.out.println("Failed to delete file: " + fileName);
              }
            }
         }
    }

    /**
     * Applies the vertical box layout and places the dialog relative to the given owner.
     */
    void intidlg(Frame owner)
    {
		getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.Y_AXIS));
        setLocationRelativeTo(owner);
    }

    @Override
    protected void onOK()
    {
    	 // While a transfer runs, OK only hides the dialog; the worker keeps running and the
    	 // upload worker disposes the dialog when it ends.
    	 if (m_bSendingThreadRunning) // send dialog
         {
    		 System.out.println ("Hide send dialog");
    		 setVisible(false);
         }
    	 else
         {
        	 
        	 // Files that were given but not sent are deleted only if the user confirms.
        	 if (m_fileNames != null && !m_bFilesSent && m_fileNames.length > 0)
        	 {
                int ret = JOptionPane.showConfirmDialog(this, ResImg.Q_DELETE_DDXSEND,RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
                if (ret == JOptionPane.YES_OPTION)
                {
    	        	System.out.println ("remove files");
                    deleteImageFiles();
                }
        	 }
	    	 
	    	 // Clears the sent state, then resets the selection and closes the dialog.
	    	 m_bFilesSent = false;
	    	 
	        resetEnvironment();
                validate();
	    	dispose();
         }
    }

    @Override
    protected void onCancel()
    {
    	// Marks the case as created so any new-case polling loop stops after its current sleep.
    	if (m_bCaseCreated == false)
    		m_bCaseCreated = true;
    	
    	// Only a running transfer asks for confirmation; a No answer returns and leaves the
    	// transfer running.
    	if (m_sendThread != null && m_bSendingThreadRunning == true)
    	{
           int ret = JOptionPane.showConfirmDialog(this, ResImg.Q_CANCEL_DDXSEND,"", JOptionPane.YES_NO_OPTION);
           if (ret != JOptionPane.YES_OPTION) 
    		   return;
	
	        //cancel upload/download
	   	   m_log.append("Request to cancel  upload/download a file\r\n");
	      // The task is asked to cancel the file in progress and the upload loop is told not to
	      // start another; the 2 second wait matches the worker's polling interval.
	      if (m_taskProg != null)
	          m_taskProg.setCancelRequest(true);
           m_bStopSending = true;    	
       	   try {
                //sleep for 2 seconds
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
             }
         }
         //cancel dialog
	        resetEnvironment();
                validate();
		// Return value 2 is stored for the caller; Cancel is hidden again, but the dialog stays
		// open.
		m_ReturnValue = 2;
		m_ButtonCancel.setVisible(false);
    }
    
    /**
     * Returns the dialog to a no-transfer, no-selection state: flag cleared, Add disabled, OK
     * labelled Close, progress reset, selected-case field emptied, table selection removed and
     * notes hidden.
     */
    protected void resetEnvironment()
    {
	   m_bSendingThreadRunning = false;
       m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
       m_caseAddFilesButton.setEnabled(false);
       m_ButtonOK.setText (ResImg.L_CLOSE);
       if (m_progressBar != null)
    	   m_progressBar.setValue(0);
       m_SelectCaseField.setText("");
       m_SelectCaseField.setBackground(Color.WHITE);
       // The case ID is read before the table is deselected, so it keeps the last case while the
       // practice and lab IDs are cleared; Add then requires a new selection.
       m_caseIDSelected = m_Cases.getCaseID();
       m_Cases.DeselectCaseSelection();
       m_notes.setVisible(false);
       m_practiceIDSelected = "";
       m_labIDSelected = "";
    }
	
    /**
     * Help code for the dialog framework; this dialog returns 0.
     */
    @Override
    protected int getHelpCode()
    {
        return 0;
    }

    /**
     * Same duplicate check as addProgressChangeListener: the listener is added only if no entry
     * equals it.
     */
    public void addListener(IProgressChangeListener listener)
    {
        Object[] listeners = m_EventListeners.getListenerList();
        for (Object o : listeners)
        {
            if (o.equals(listener))
            {
                System.out.println("Accounts:IADChangeListener:already a listener:" + listener.getClass().getName());
                return;
            }
        }
        m_EventListeners.add(IProgressChangeListener.class, listener);
    }	

	/**
	 * Dispatches selection events from the Accounts and Cases helpers by event ID. A case
	 * selection (201) copies the case coordinates and colours the fields, then always fetches the
	 * case, enabling Add only for a matching open case. A case file selection (301) offers to
	 * download lab files, and an account selection (101) fills the lab ID of the request row.
	 */
	public void ddxChangeActionPerformed(DDXChangeEvent event)
	{
		int id = event.getId();
		// account or case table selection changed => nothing to do
		if (id == 1 || id == 2)
		{
		}
		else
			if (id == 201) // case selected
			{
                // These getters return the selection just made in the Cases table; the practice ID
                // is echoed into the request row.
                m_caseIDSelected = m_Cases.getCaseID();
                m_practiceIDSelected = m_Cases.getPracticeID();
                m_reqPracticeID.setText(m_practiceIDSelected);
                validate();   
                m_labIDSelected =  m_Cases.getLabID();
                m_patientID = m_Cases.getPatientID();
                String patientName = m_Cases.getPatientName();                    
                String caseStatus =  m_Cases.getCaseStatus();
                String selCase = "";
                // An empty PID stops processing before any field is coloured or any fetch starts.
                String strPID = getPIDString(); 
                if (strPID.isEmpty()) {
                    m_log.append("(Error)ddxChangeAction,CASE_SELECTED:  Patient ID empty! \r\n");
                    validate();   
                    try {
                             JOptionPane.showMessageDialog(null,"ERROR: Patient ID is empty.\r\n");
                    } catch (Exception ee) {
                             ee.printStackTrace();                      
                    }
                    return;
                } 
                boolean bCaseOpen = true;
                // A status containing "OPEN" colours the patient name green; any other status
                // colours it orange, shows a notice and later keeps Add disabled.
                if (caseStatus.contains("OPEN")) {
                	m_PatientNameField.setBackground(Color.GREEN);
                } else {
                	bCaseOpen = false;
                	m_PatientNameField.setBackground(Color.ORANGE);                    
                    try {
                             JOptionPane.showMessageDialog(null,"NOTE! Case is closed!\r\n");
                    } catch (Exception ee) {
                             ee.printStackTrace();                      
                    }
                }
                selCase = "Case# " + m_caseIDSelected + " of patient '" + patientName + "'";
                m_SelectCaseField.setText(selCase);
                
                // The case's patient ID is compared with the current PID, ignoring case; a
                // mismatch colours the field red but still fetches the case for viewing.
                if (m_patientID.equalsIgnoreCase(strPID) == false) {
                    m_SelectCaseField.setBackground(Color.RED);
                    try {
                             JOptionPane.showMessageDialog(null,"Selected case is not for current patient.\r\n Please, select another case or create a new case\r\n");
                    } catch (Exception ee) {
                             ee.printStackTrace();                      
                    }
                    // Thus add button is not enabled
                    onCaseGet();
                }
                else
                {   
                    m_SelectCaseField.setBackground(Color.GREEN);
                    onCaseGet();
                    // Add is enabled only when the files are not yet sent, at least one file
                    // exists, the case is open and no transfer runs. For example, an open case,
                    // two files and one image of 5000 bytes enables it.
                    if (m_bFilesSent == false && m_nFilesNames > 0 && bCaseOpen == true) {
                        // enable add button if not closed
                        if (m_bSendingThreadRunning == false) {
                            // m_ImageInfos must be set by setImageData before a matching case with
                            // files is selected, since it is read here.
                            for (int i = 0;i<m_ImageInfos.length;i++)
                            {
                                    ImageInfo info = m_ImageInfos[i];
                                    if (info != null) {
                                        int size = info.getImageSize();
                                        if(size > 0)
                                        m_caseAddFilesButton.setEnabled(true);
                                    }
                            }
                        } else {
                            m_log.append("Warning: Download/send process still running\r\n Wait until process ends, select case again => \r\n Add button is enabled\r\n");
                            validate();   
                        }
                    }
                    validate();
                }
			} // Mouse click on table A FILE
			else
				if (id == 301) // case file selected
				{             
                   // Files whose originator contains "PRACT" are refused; other files are
                   // downloaded only after the user confirms and only while no transfer runs.
                   String sourceFileName = m_Cases.getCaseFileName(); 
	               String originator =  m_Cases.getCaseFileOriginator();
	               if (originator.contains("PRACT"))
	               {
	                   try {
                            JOptionPane.showMessageDialog(null,"This is a PRACTICE image. Image is already in database and is not enabled for dowloading.\r\n Select a LAB file\r\n");
	                   } catch (Exception ee) {
	                            ee.printStackTrace();                      
	                   }
	               }
	               else {
	                   if (m_bSendingThreadRunning == false) {
                          int ret = JOptionPane.showConfirmDialog(this, ResImg.Q_DOWNLOAD_DDXSEND, RxText.L_WARNING, JOptionPane.YES_NO_OPTION);
                          if (ret == JOptionPane.YES_OPTION)
                              downloadCaseLabFile(sourceFileName);
	                   } else {
                            m_log.append("Warning: Download/send process still running!\r\n Wait until process ends and download will be enabled\r\n");
                            validate();   
	                   }
	               } 
				} else {
				    // The selected lab's subdomain becomes the lab ID for web case requests.
				    if (id == 101) { // account selected
	                   String labID = m_Accounts.getSelectedSubDomain();
                       System.out.println ("Lab id selected : " + labID);                      
    	               m_reqLabID.setText(labID);
                       validate();   
	                }
				}
	}	

    /**
     * Downloads one lab file of the current case into the DDXTools import folder, asking before
     * overwriting an existing file. A worker thread shows the progress bar and polls an inner
     * thread that calls getFileGet with a TaskProgDDX. Unlike an upload, the dialog stays open
     * afterwards.
     */
    private void downloadCaseLabFile( String sourceFileName) { 
	         
         // Downloads the selected lab file of the selected case
         m_log.append("Downloading a lab case file\r\n");
         validate();  
         // Only the final path segment of the server name is kept, and a name rejected by
         // getLocalFileName stops the download.
         String localFileName = getLocalFileName(sourceFileName);
         if (localFileName.isEmpty()) {
             m_log.append("(ERROR) Invalid case file name: " + sourceFileName + "\r\n");
             validate();
             return;
         }
         String responseFileName =  DDXTools.createImportFilePath(localFileName);

         File fImgs = new File(responseFileName);
         // Declining the overwrite prompt leaves the existing file as it is and logs it as already
         // downloaded.
         if (fImgs.exists()) {
              int ret = JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE,RxText.L_REFRESH, JOptionPane.YES_NO_OPTION);
              if (ret != JOptionPane.YES_OPTION) {
                  m_log.append("Already downloaded\r\n");
                  validate();   
                  return;
               }
         }

         // To be use in progress dialog handling
         final String source = sourceFileName;

         m_sendThread = new Thread(new Runnable()
                {
                   public void run()
                   {
                       try {
                           m_progressBar.setVisible(true);
                           m_ButtonCancel.setVisible(true);
                           m_ButtonOK.setText (ResImg.L_HIDE);
                           validate();
                       
                           // Start download in a thread of it's own...
                           Thread downloadLocalThread = new Thread(new Runnable()
                                    {
                                        public void run() 
                                        {
                                             // The running flag is set inside the inner thread,
                                             // and the worker clears it after polling ends.
                                             m_bSendingThreadRunning = true;
                                             m_ResCode = 100;
                                             m_taskProg = new TaskProgDDX();
                                             m_taskProg.setCancelRequest(false);
                                             m_taskProg.execute();
                                             addTask(m_taskProg);
                                             try {
                                                 // An exception is swallowed, leaving m_ResCode at
                                                 // 100, so the worker logs a failed download.
                                                 m_ResCode = m_DDXServices.getFileGet(m_labIDSelected,m_caseIDSelected,m_practiceIDSelected,source,responseFileName,m_taskProg);
                                             } catch (Exception ex)  {
                                             }
                                        }
                                    });
                           downloadLocalThread .start();
                           boolean bIsAlive = downloadLocalThread .isAlive();
                           while (bIsAlive) {
                              try {
                                   //sleep for 2 seconds
                                   Thread.sleep(2000);
                              } catch (InterruptedException ex) {
                                   }
                              bIsAlive = downloadLocalThread .isAlive();
                           }
                           // The progress bar, Cancel and the OK label go back to the idle state
                           // before the result is logged.
                           m_progressBar.setVisible(false);
                           m_ButtonCancel.setVisible(false);
                           m_bSendingThreadRunning = false;
                           m_ButtonOK.setText (ResImg.L_CLOSE);
                                       
                           if (m_ResCode != 200) {
                               m_log.append("download FAILED. HTTP response code=" + m_ResCode +".\r\n");
                               validate(); 
                           } else {
                               m_log.append(" download SUCCESS.\r\n");
                               validate(); 
                           } 
                       } catch (Exception execp)
                       {
                          m_log.append("download FAILED. Exception in download thread!\r\n");
                          validate(); 
                       }
                   }
                });
         m_sendThread .start();
    }
    
    /**
     * Reduces a server file name to its last path segment, splitting on either slash or backslash
     * and trimming spaces. For example, "x/y\scan.stl " gives "scan.stl". Null, ".", "..", or any
     * name containing ':' gives "", which callers treat as invalid.
     */
    private static String getLocalFileName(String fileName) {
        if (fileName == null) {
            return "";
        }
        // lastIndexOf returns -1 when there is no separator, so substring(0) keeps the whole name.
        int nSep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        String name = fileName.substring(nSep + 1).trim();
        if (name.equals(".") || name.equals("..") || name.indexOf(':') >= 0) {
            return "";
        }
        return name;
    }

    /**
     * The display form of the patient ID depends on a global setting (default 0) passed to
     * getDispID, and the result is cached in m_strPID.
     */
    private void setPIDString() {
        // FOR DIALOG USAGE
        int nPID = RxSettings.getGN(52, 0);
        m_strPID = m_curPatient.getDispID(nPID);
	 }
	/**
	 * Returns the cached value; callers that need the latest patient go through setVisible, which
	 * recomputes it.
	 */
	private String getPIDString() {
		return m_strPID;
	}
	
	/**
	 * Re-reads the current patient and refreshes the patient fields every time the dialog is
	 * shown. It also disables manual translation, clears the notes text and, when the application
	 * is in small Y mode, collapses the log.
	 */
	@Override
	public void setVisible(boolean flag)
	{
	    // The patient fields are refreshed before the superclass call, because in a modal dialog
	    // that call blocks until the dialog closes.
        if (m_App != null) {        
	       m_curPatient = m_App.getCurrentPatient();
        }
        // patient id, name etc.
        setPIDString();
        m_PatientIDField.setText(getPIDString());
        m_PatientNameField.setText(m_curPatient.getLastName() + " " + m_curPatient.getFirstName());
        if(m_NotesTextArea != null)
        {
        	m_NotesTextArea.setText("");
        }
        m_caseTranslateButton.setEnabled(false);
        
        // In small Y mode the log is collapsed, which keeps the dialog short.
        if (m_App != null && m_App.isInSmallYMode())
        	setLogPanVisible(false);
	    super.setVisible(flag);
	}
    
	/**
	 * Swaps the arrow icon, shows or hides the log panel, and repacks so the dialog height
	 * follows.
	 */
	private void setLogPanVisible(boolean visible)
	{
		if (visible)
		{
			m_ExpandLogButton.setIcon(ResImg.loadIcon("i_expand_up.png"));
			m_LogGBPanel.setVisible(true);
			pack();
		}
		else
		{
			m_ExpandLogButton.setIcon(ResImg.loadIcon("i_expand_down.png"));
			m_LogGBPanel.setVisible(false);
			pack();
		}
	}	
	/**
	 * Same pattern for the case notes panel; m_notes inside it has its own visibility, set by
	 * setNoteData.
	 */
	private void setNotePanVisible(boolean visible)
	{
		if (visible)
		{
			m_caseInfoExpButton.setIcon(ResImg.loadIcon("i_expand_up.png"));
			m_caseNotesPan.setVisible(true);
			pack();
		}
		else
		{
			m_caseInfoExpButton.setIcon(ResImg.loadIcon("i_expand_down.png"));
			m_caseNotesPan.setVisible(false);
			pack();
		}
	}
    /**
     * Handles "progress" events from the task of the current transfer. Values below 100 move the
     * bar; at 100 the dialog unsubscribes from that task and leaves the bar at its last value.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        
         if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            TaskProgDDX task = (TaskProgDDX) evt.getSource(); 
            // Unsubscribing at 100 stops a finished task from updating the bar of the next file's
            // task.
            if ( progress == 100) {
               task.removePropertyChangeListener(this);   
            }
            else {
                m_progressBar.setValue(progress);
            }
         }
    }     

	 /**
	  * Builds a standalone dialog with no application and owner and shows it modally.
	  */
	 private static void createApp(String[] args)
	 {
		DDXSenderDlg dlg = new DDXSenderDlg(null, null,"TEST", true);		   
		 dlg.setVisible(true);
	 }
	 /**
	  * Standalone entry point. The arguments are host, first key, second key, and optionally proxy
	  * host and proxy port. A port that is not a number exits the process, and setTestEnv then
	  * builds the service and loads accounts and cases before the 1024x768 dialog is shown.
	  */
	 public static void main(String[] args)
	 {
		 DDXSenderDlg dlg = new DDXSenderDlg(null, null,"TEST", true);
		 int nLen = args.length;
		 // When any argument is given, the first three are read as host and the two keys.
		 if (nLen > 0) {
	         dlg.setTestHost(args[0]);
	         dlg.setTestKey1(args[1]);
	         dlg.setTestKey2(args[2]);
	         if (nLen > 3) {
	        	 dlg.setTestProxy(args[3]);
	        	 // A proxy port that fails to parse prints the bad value and exits with status 0.
	        	 try {
	                 int nPort = Integer.parseInt(args[4]);
	                 dlg.setTestProxyPort(nPort);
	        	 } catch (NumberFormatException ex) {
	        		 System.out.println("Format error: argument 5  'proxy port' =" + args[4]);
	        		 System.exit(0);
	        	 }
	         }
		 }
		 // Without arguments the service is built from null settings, since none of the setters
		 // ran.
		 dlg.setTestEnv();
		 Dimension dim = new Dimension(1024,768);
		 dlg.setMinimumSize(dim );
		 dlg.setSize(dim);
		 dlg.setVisible(true);
	    }
	 
}
