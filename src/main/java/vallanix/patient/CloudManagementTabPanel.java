/*
 * Shows the cloud cases received by the current user in a table and the sent cases in a case
 * history, and imports a selected case into the local patient and image database. Selecting a row
 * enables Download or Open. onDownloadOpen first decrypts the case content XML to find the
 * patient. It then either runs receiveFile, which fetches the split zip parts on a worker thread
 * and passes them to processCloudDownload, or runs openDownlodedCloudCase, which reopens images
 * that are already stored. processCloudDownload unzips the package, decodes 2D and/or 3D content,
 * resolves or creates the patient, then inserts each image or matches it by UID before attaching
 * annotations, operations, views, implants and surface models. Case lists are fetched on
 * background threads between subscribeConnection and unSubscribeConnection, and cloud change
 * events refresh progress and lists.
 */
package vallanix.patient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import belsatec.cloud.CloudCaseHistory;
import belsatec.cloud.CloudChangeEvent;
import belsatec.cloud.CloudChangeListener;
import belsatec.cloud.CloudTools;
import belsatec.cloud.ICloudServices;
import belsatec.cloud.TableModelCloudCase;
import belsatec.cloud.TaskProg;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

import vallanix.cloud.CloudLoginDlg;
import vallanix.tools.CadCamImporter;

import ralradex.res.RxText;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudFileXML;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImageOpPOJO;
import sellemex.tools.CImagePOJO;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.tools.ContentConverter;
import sellemex.tools.DicomTools;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.CView3d;
import sellemex.types.ImgContext;
import sellemex.types.RawImage;
import sellemex.types.TransferImage;
import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageOpParam;
import sellemex.typesg.ImageOperation;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.Overlay;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CCloudCase;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * Listens for cloud change events through CloudChangeListener and for download progress from
 * TaskProg through PropertyChangeListener. The full constructor needs the application's cloud, 2D,
 * 3D and CAD/CAM services. The no-argument constructor builds no GUI and switches findPatient into
 * test mode.
 */
public class CloudManagementTabPanel extends RxPanel 
	implements CloudChangeListener, PropertyChangeListener {

	/**
	 * Set only by the no-argument constructor. It makes findPatient read generatedPersons instead
	 * of querying the database, and return null instead of opening the patient selection dialog.
	 */
	private boolean m_Test = false;
	/**
	 * Source of the main frame, the current user and patient, the service providers and module
	 * selection used throughout the import and open paths.
	 */
	private IRxApplication m_App;
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;
	private boolean m_bCloudUserLoggedIn;
	/**
	 * The four service references are fetched once in the full constructor from the application's
	 * service provider; they stay null in the test instance.
	 */
	private ICloudServices m_CloudServices;
	private IImagingServices m_ImagingServices;
	private I3DImagingServices m_ImagingServices3D;
	private ICadCamServices m_CadCamServices;
    /**
     * Preferred sizes for the receiving-case table and the detail text area. The same Dimension
     * objects are also handed to CloudCaseHistory, so both areas are sized alike.
     */
    private Dimension m_TextAreaSize = new Dimension(100, 50); 
    private Dimension m_TableSize = new Dimension(100, 80); 

    /**
     * Holds the sent-case history. onGetSentCases fills it, cloud change events update its
     * progress, and the delete button reads its selected file name.
     */
    private CloudCaseHistory m_CaseHistory;
    private JPanel caseHistoryPanel;
    private JButton m_DeleteButton;

    
	JPanel m_TablePanel = null;
    RxTable m_caseTable = null;
    JTextArea m_DetailTextArea;
    /**
     * Rows of the receiving-case table. parseAndPopulateReceivingCases rebuilds it on a worker
     * thread, and updateFieldInReceivingCasesList edits row statuses in place on the event thread.
     */
    private ArrayList<CCloudCase> m_caseList;
    /**
     * Range 0 to 100, driven by TaskProg progress events through propertyChange and reset to 0
     * after a download ends or fails.
     */
    protected JProgressBar m_progressBar = new JProgressBar(0, 100);
	/**
	 * Replaced by a new task on each receiveFile call; the worker thread cancels it when the
	 * download fails or finishes before the task does.
	 */
	private TaskProg m_taskProg;
	/**
	 * Kept in a field so it can be detached while the table data is replaced and reattached
	 * afterwards, which keeps clicks from reading rows mid-rebuild.
	 */
	private MouseListener m_TableListener;
	/**
	 * Guards receiveFile: no new download thread starts while this is true. The worker sets it
	 * when it starts and clears it when it finishes or catches an exception.
	 */
	private boolean m_DownloadInProgress = false;
	private JButton m_DownloadButton;
	private JButton m_OpenButton;
	/**
	 * True while the received list is being rebuilt; updateFieldInReceivingCasesList does nothing
	 * while it is set.
	 */
	private boolean m_updatingReceivingCases = false;

	// Classes that XMLEncoder writes for the 2D and 3D case content xml; its calls are add and put,
	// as in DICOM content
	private static final Set<String> CASE_CLASSES = new HashSet<String>(Arrays.asList(
		XMLDecoder.class.getName(), CloudContent.class.getName(), CloudContent3D.class.getName(),
		CImagePOJO.class.getName(), CImagePOJOLists.class.getName(), CImageOpPOJO.class.getName(),
		ImageInfo.class.getName(), ImageParam.class.getName(), ImageOpParam.class.getName(),
		ImageAttrib.class.getName(), Annotation.class.getName(), AnnotationVertex.class.getName(),
		View3d.class.getName(), ViewAttrib.class.getName(), Implant.class.getName(),
		Abutment.class.getName(), ImplantAttrib.class.getName(), Person.class.getName(),
		Hashtable.class.getName(), HashMap.class.getName(), LinkedList.class.getName(),
		String.class.getName(), Boolean.class.getName(), Byte.class.getName(),
		Character.class.getName(), Short.class.getName(), Integer.class.getName(),
		Long.class.getName(), Float.class.getName(), Double.class.getName(),
		"boolean", "byte", "char", "short", "int", "long", "float", "double"));
	/**
	 * Owner of the selection and confirmation dialogs; null in the test instance.
	 */
	private final JFrame m_MainFrame;

	/**
	 * Asked in cloudChangeActionPerformed which tab is selected, so list reloads happen only while
	 * this tab is showing.
	 */
	private PatientPanel m_parent;
	

    /**
     * Constructor
     */
	public CloudManagementTabPanel( 
			IRxApplication app, 
			IResourceProxy resourceProxy, 
			IImagingProxy imagingProxy,
			PatientPanel parent ) {
        super(1, null );
        
        m_App = app;
        m_MainFrame = app.getMainFrame();
        m_ResourceProxy = resourceProxy;
        m_ImagingProxy = imagingProxy;
        // Each service is looked up by its interface class; the casts assume the provider returns
        // an instance of that interface or null.
        m_CloudServices = (ICloudServices)m_App.getServiceProvider(ICloudServices.class);
        m_ImagingServices = (IImagingServices)m_App.getServiceProvider(IImagingServices.class);
        m_ImagingServices3D = (I3DImagingServices)m_App.getServiceProvider(I3DImagingServices.class);
        m_CadCamServices = (ICadCamServices)m_App.getServiceProvider(ICadCamServices.class);

        m_parent = parent;
        // The history must exist before createGUI, which builds its panel and adds the delete
        // button to it.
        m_CaseHistory = new CloudCaseHistory(m_TableSize, m_TextAreaSize);
        // Also registers this panel as a cloud change listener, so events may arrive as soon as
        // the constructor returns.
        createGUI();
    }

	/**
	 * Test constructor, no services are connected.
	 */
	public CloudManagementTabPanel() {
        super(1, null );
        // Nothing else is set up here: services, case history, tables and buttons all stay null,
        // and only m_Test marks the instance.
        m_MainFrame = null;
        m_Test = true;
	}


    /**
     * Stacks the receiving-case panel, a vertical filler and the titled case-history panel. It
     * then registers this panel with the cloud services so cloudChangeActionPerformed receives
     * progress and list events.
     */
    private void createGUI() {
    	JPanel basePanel = PanelFactory.createEmptyPanel(1);
    	
        basePanel.add(createCasePanel());
        basePanel.add(PanelFactory.createFillerY());
        
        caseHistoryPanel = createCaseHistoryPanel();
        caseHistoryPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_CASE_HISTORY));
        basePanel.add(caseHistoryPanel);
        
        // Registration comes after both panels exist, since the event handler reads m_CaseHistory
        // and caseHistoryPanel.
        m_CloudServices.addCloudChangeListener(this);
        add(basePanel);
        validate();
        
    }

	/**
	 * Takes the history panel built by CloudCaseHistory and appends a right-aligned Delete button
	 * between vertical fillers.
	 */
	private JPanel createCaseHistoryPanel() {
		
		JPanel basePanel = m_CaseHistory.createCaseHistoryPanel( null );
		
	    // Delete button
		m_DeleteButton = new JButton( ResImg.L_DELETE );
		m_DeleteButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				// The file name comes from the history's current selection; with no selection the
				// click does nothing.
				final String filename = m_CaseHistory.getFileName();
				
				if( filename != null ) {
					int opt = JOptionPane.showConfirmDialog( m_App.getMainFrame(), 
							RxText.T_CONFIRM_DELETE + "?", ResBase.L_PLANMECA_ONLINE, JOptionPane.YES_NO_OPTION );
					 
					if( opt == JOptionPane.YES_OPTION ) {
						// The history switches to its deleting state and is laid out again before
						// the delete call runs on its own thread, away from the event thread.
						m_CaseHistory.setDeletingState();
						caseHistoryPanel.validate();
				    	validate();
						
						Thread deleteThread = new Thread() {
							public void run() {
								try {
				    				// A result of 200 counts as success and reloads the sent
				    				// cases, so the deleted file drops out of the history. Any
				    				// other value is shown with its number in an error dialog.
				    				int nRes = m_CloudServices.deleteFile(filename);
				    				
				    				 if( nRes == 200 ) {
				    					onGetSentCases();
				    				}
				    				else {
				    					JOptionPane.showMessageDialog(null, RxText.E_DELETE_FAILED + " (" + RxText.E_ERROR + " " + Integer.toString(nRes) + ")", ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
				    				}
				    			} 
				    			catch (Exception e) {
				    				// Exceptions from the delete call are only printed; the
				    				// history keeps its deleting state until the next reload.
				    				e.printStackTrace(System.out);
				    			}
							}
						};
						deleteThread.start();
					}
				}
			}
		});
		  
		JPanel deletePanel = PanelFactory.createEmptyPanel(0);
		deletePanel.add(Box.createHorizontalGlue());
		deletePanel.add(m_DeleteButton);
		basePanel.add( PanelFactory.createFillerY() );
		basePanel.add( deletePanel );
		basePanel.add( PanelFactory.createFillerY() ); 
		return basePanel;
	}


	/**
	 * Fetches the sent cases in a background thread and shows them in the case history.
	 */
	protected void onGetSentCases() {
		// The fetch runs on a new thread so the network call does not block the event thread that
		// called this.
		Thread getSentCases = new Thread() {
			public void run() {
				// The connection is subscribed for the whole fetch and released at the end,
				// whether or not a list was available.
				m_CloudServices.subscribeConnection();
				int dateFrom = 0;
				boolean caseListAvailable = m_CloudServices.getSentCasesXmlInputStream(dateFrom);
				
				if (caseListAvailable){
					// The files, the list timestamp and the current user's private key go to
					// setSentCases together. getCurrentUser must not return null here, or the
					// thread ends with an exception before unsubscribing.
					ArrayList<CloudFileXML> filesToShow = m_CloudServices.getSentCasesToShow();
					long caseListTimestamp = m_CloudServices.getSentCasesTimestamp();
		    		String privateKey = m_App.getCurrentUser().getCPerson().getPrivateKey();
					m_CaseHistory.setSentCases( filesToShow, privateKey, caseListTimestamp );
				}
				
				m_CloudServices.unSubscribeConnection(false);
			}
		};
		getSentCases.start();
		
	}
	
	
	/**
	 * Clears both tables and makes sure the current user's cloud account is authenticated, showing
	 * the login dialog when it is not. On success it starts the background fetch of received
	 * cases. Returns true only when that fetch was started.
	 */
	public boolean onCloudImport(){
		m_caseTable.setTableData(null);    	// Clear table
		m_CaseHistory.clearTable();			// Clear table

		System.out.println("onCloudImport");
		
		CUser currentUser = m_App.getCurrentUser();
    	boolean loginAndKeysOk = true;

    	// Cloud authentication
    	if (!m_CloudServices.authenticated(currentUser.getCPerson().getCloudUserName())){
    		// The login dialog is driven from code: connectCloud runs the login, isConnectionOk
    		// reports the result, and the dialog is then hidden.
    		CloudLoginDlg cloudLogin = new CloudLoginDlg(m_App, currentUser, ResBase.L_CLOUD_LOGIN, true, false);
    		cloudLogin.connectCloud();
    		loginAndKeysOk = cloudLogin.isConnectionOk();
    		cloudLogin.setVisible(false);
    	}

    	// If ok, get received case files
    	if (loginAndKeysOk && m_CloudServices.authenticated(currentUser.getCPerson().getCloudUserName())){
    		onGetReceivingCases();
    		return true;
    	}
    	
    	return false;
		
	}
	
	
	public void clearCloudAuthentication(){
		m_CloudServices.clearAuthentication();
	}


	/**
	 * Processes one file from cloud
	 * by doing following:
	 * -Decrypting
	 * -Unzipping
	 * -Reading 2D/3D case from XML to objects
	 * -Converting those to model objects and inserting them to DB.
	 * Deletes the XML file in the end.
	 * 
	 * @param dbPerson 
	 * @param zipFilename 
	 * @param fileType
	 * @param casePwd
	 * @param sender
	 * @param caseParams 
	 */
	public void processCloudDownload(Person dbPerson, String zipFilename, int fileType, String casePwd, String sender, CloudCaseParams caseParams) {
		// Unzip
		if (! CloudTools.extractZipFile(zipFilename, casePwd, caseParams)){
			// Extraction needs the case password and the encryption parameters. On failure the
			// import stops before any XML is read, and the zip itself is removed later by
			// receiveFile.
			RxLogWriter.writeLogMsg("Cloud: Zip extraction failed.");
			return;
		}
		
		// Declared outside the try so the finally block can close them.
		ByteArrayInputStream fis = null;
		XMLDecoder decoder = null;
		
		// Read XML
		boolean extractFolder = true;
		// With extractFolder true, createXMLPathName gives the content XML path inside the
		// extraction folder. The file is deleted at the end whatever the outcome of parsing.
		String strContXMLFile = CloudTools.createXMLPathName(zipFilename, extractFolder);
		File xmlFile = new File( strContXMLFile );
		if (xmlFile.exists()){
			try{
		    	// The whole XML is read into memory and checked by DicomTools.checkContentXml
		    	// against CASE_CLASSES and the allowed content methods. It then goes through
		    	// toIntPropertyElements before XMLDecoder sees it. A failed check throws into the
		    	// outer catch, and nothing is imported.
		    	byte[] stream = FileTools.readAsBytes(xmlFile);
		    	DicomTools.checkContentXml(stream, CASE_CLASSES, DicomTools.CONTENT_METHODS);
		    	fis = new ByteArrayInputStream(DicomTools.toIntPropertyElements(stream));

				decoder = new XMLDecoder(new BufferedInputStream(fis));
				
				CloudContent cCont2D 	= null;
				CloudContent3D cCont3D 	= null;
				
				// A 3D package holds two objects, the 3D content first and the 2D content second,
				// so the two readObject calls must stay in this order.
				if (CloudTools.cloudPackage3D(fileType)){ // 3D
		    		RxLogWriter.writeLogMsg("Cloud: Processing 3D import.");
		    		
		    		try {
		    			// If the first read fails, both contents stay null and only the two
		    			// empty-content log lines follow; if only the second read fails, the 3D
		    			// part still imports.
		    			cCont3D = (CloudContent3D) decoder.readObject();
		    			cCont2D = (CloudContent) decoder.readObject();
		    			RxLogWriter.writeLogMsg("Cloud: 3D cloud content objects parsed successfully.");
		    		}
		    		catch(Exception e){
						RxLogWriter.writeLogMsg("Cloud Error while parsing 3D case xml");
		    			e.printStackTrace(System.out);
		    		}


		    		// The patient is resolved only once. Whichever content is handled first
		    		// creates or confirms the patient, and the other reuses cpatient with the same
		    		// newPatient flag, so a new patient's 3D part also skips the existing-image
		    		// lookup.
		    		boolean patientHandled = false;
		    		boolean newPatient = false;
		    		CPatient cpatient = null;
		    		if (cCont2D != null){
						if (! patientHandled) {	// get or create patient only once 
							// A null dbPerson means no matching local patient was chosen, so the
							// patient carried by the content is inserted as new.
							if (dbPerson == null) {
								newPatient = true;
								Person patient = cCont2D.getPatient();
								cpatient = processPatient(patient, newPatient);
							} else {
								cpatient = processPatient(dbPerson, newPatient);
							}
							patientHandled = true;
						}
						if (cpatient != null){
							// The 2D part of a 3D package is imported without a sender and without
							// asking to open; that question is left to the 3D part.
							process2DCloudDownload(cpatient, newPatient, cCont2D, null, false);
						}
		    		}
		    		else{
						RxLogWriter.writeLogMsg("Cloud: 2D content of the 3D case xml file was empty.");
		    		}

					if (cCont3D != null) {
						if (! patientHandled) {	// get or create patient only once 
							if (dbPerson == null) {
								newPatient = true;
								Person patient = cCont3D.getPatient();
								cpatient = processPatient(patient, newPatient);
							} else {
								cpatient = processPatient(dbPerson, newPatient);
							}
							patientHandled = true;
						}
						if (cpatient != null) {
							process3DCloudDownload(cpatient, newPatient, cCont3D, sender, true);
						}
					}
					else{
						RxLogWriter.writeLogMsg("Cloud: 3D content of the 3D case xml file was empty.");
					}
					
					
				}
		    	else{ // 2D
		    		RxLogWriter.writeLogMsg("Cloud: Processing 2D import.");
		    		
					try {
						// A 2D package holds a single CloudContent object.
						cCont2D = (CloudContent) decoder.readObject();
					}
		    		catch(Exception e){
						RxLogWriter.writeLogMsg("Cloud Error while parsing 2D case xml");
		    			e.printStackTrace(System.out);
		    		}

		    		if (cCont2D != null) {
		        		boolean newPatient = false;
						CPatient cpatient = null;
						if (dbPerson == null) {
							newPatient = true;
							Person patient = cCont2D.getPatient();
							cpatient = processPatient(patient, newPatient);
						} else {
							cpatient = processPatient(dbPerson, newPatient);
						}
						if (cpatient != null) {
							// Unlike the 3D path, the 2D import here passes the sender and asks
							// whether to open the case.
							process2DCloudDownload(cpatient, newPatient, cCont2D, sender, true);
						}
		    		}
		    		else{
						RxLogWriter.writeLogMsg("Cloud: 2D content of the 3D case xml file was empty.");
		    		}

		    	}
				
			}
			catch(Exception ex){
				ex.printStackTrace(System.out);
				RxLogWriter.writeLogMsg("Cloud: process dl error: " + ex.getMessage());
			}
			finally{
		    	// Closed in the finally block so that a parse error still releases the decoder and
		    	// its stream.
		    	if (decoder != null) {
		    		decoder.close();
		    	}
		    	
		    	try {
					if (fis != null) {
						fis.close();
					}
				} 
		    	catch (IOException e) {
					RxLogWriter.writeLogMsg("Error closing xml inputStream: " + e.getClass() );
				}
			}

         	// Runs only when the XML existed. It follows the finally block, so the extracted XML
         	// is removed after both successful and failed parsing.
         	if( ! xmlFile.delete() ) {
         		RxLogWriter.writeLogMsg("Deleting cloud case xml failed");
         	}		
		}
	}


	/**
	 * Selects every active attribute of type 3 across all images. imageAlreadyExists compares
	 * their string values with an incoming UID and then keeps only hits that belong to the
	 * patient.
	 */
	private LinkedList<ImageAttrib> getAllImageAttribs() throws Exception{
		ImageAttrib attrib = new ImageAttrib();
		attrib.setStatus(1);
		attrib.setAttribType(3);
		return m_ImagingProxy.selectImageAttrib(attrib);
	}
	
	
	/**
	 * @param patientId
	 * @return active image infos of the patient
	 * @throws Exception
	 */
	private LinkedList<ImageInfo> getAllPatientsImageInfos(int patientId) throws Exception {
		// The patient id and status 1 act as the filter, giving the active image infos that
		// imageAlreadyExists uses to confirm a UID hit belongs to this patient.
		ImageInfo info = new ImageInfo();
		info.setPatientID(patientId);
		info.setStatus(1);
		return m_ImagingProxy.selectImageInfo(info);
	}
	
	
	/**
	 * Finds Persons in DB with matching names.
	 * If date of birth and external id match, that person is returned.
	 * Otherwise, unless dontAsk is set, the list is shown to the user
	 * to let her choose which user is to be target of the imported data. If none chosen,
	 * null is returned.
	 * Without the need to ask, the patient is looked up by the cloud case id of its images.
	 * 
	 * @param firstName
	 * @param lastName
	 * @param dateOfBirth
	 * @param externalId
	 * @param dontAsk
	 * @param zipFilename 
	 * @param cloudCaseId 
	 * @return
	 * @throws Exception
	 */
	private Person findPatient(String firstName, String lastName, int dateOfBirth, String externalId, boolean dontAsk, String zipFilename, String cloudCaseId) throws Exception {
		// The filter holds only first and last name, so selectPerson returns every person with
		// this name. With none, null comes back at once and the download path treats the patient
		// as new.
		Person dbPatient = new Person();
		dbPatient.setFirstName(firstName);
		dbPatient.setLastName(lastName);
		LinkedList<Person> list;
		
		if (m_Test ) {
			list = getGeneratedPersonResults();
		} else {
			list = m_ResourceProxy.selectPerson(dbPatient);
		}
		if (list.size() == 0){
			return null;
		}
		
		boolean userAdviceNeeded = false;
		
		// Automatic matching needs both a birth date and an external id from the case; without
		// them every candidate must be chosen by the user.
		if (dateOfBirth != 0 && externalId != null){
			String extId = null;
			int bd = 0;
			
			// externalId can have 3 possible forms			
			String konakartIdOfThisUser = m_CloudServices.getKonakartId();
			String konakartIdOfSender = m_CloudServices.getSendersKonakartId(zipFilename);
			
			for (Person person : list) {
				extId = person.getExternalID();
				bd = person.getDateOfBirth();
				// A candidate missing either value cannot be confirmed, so a user choice becomes
				// necessary, but the remaining candidates are still checked for an exact match.
				if (extId == null || bd == 0) {
					userAdviceNeeded = true; 
					continue;
				}
				// Candidates with a different birth date are passed over without asking. If every
				// candidate differs, no advice is needed and the search falls through to the cloud
				// case id lookup.
				if (bd == dateOfBirth) {
					// Check the 3 forms where externalId can appear in the DB
					if (externalId.equalsIgnoreCase(extId)) {
						return person;
					}
					if (konakartIdOfThisUser != null && externalId.equalsIgnoreCase("pmc" + konakartIdOfThisUser + "_" + extId)) {
						return person;
					}
					if (konakartIdOfSender != null && externalId.equalsIgnoreCase("pmc" + konakartIdOfSender + "_" + extId)) {
						return person;
					}

					// Same birth date but no id form matched, so the user has to decide.
					userAdviceNeeded = true;
				}
			}
		} else {
			userAdviceNeeded = true;
		}
		// With dontAsk set, as on the Open path, no dialog is shown and control goes to the cloud
		// case id lookup below.
		if (userAdviceNeeded && !dontAsk) {
			if (!m_Test) {
				// Return value 0 is taken as confirmation with a selected patient. Any other
				// result, or no selection, gives null, which the download path treats as a new
				// patient.
				PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(m_MainFrame, m_App.getResourceProxy(), true);
				patientSelectionDlg.setTableData(list);
		    	patientSelectionDlg.setVisible(true);
		    	if (patientSelectionDlg.getReturnValue() == 0) {
		    		CPatient cpatient = patientSelectionDlg.getSelectedPatient();
					if (cpatient != null) {
						return cpatient.getPerson();
					}
				}
		    	return null;
			} else {
				return null;
			}
		} else {
			// The caller passes an empty string, not null, when the case has no cloud case id. An
			// empty id matches no image, because only non-empty cloud ids are compared, so the
			// lookup returns null.
			if (cloudCaseId != null){
				// Look for patient ID in correctly named cloud case images
				return findPatientByImageCloudCaseId(cloudCaseId, list, true);
			}	
			else{
				// full name patient found, but no external id in cloud case: no patient was found
				return null;
			}
		}
		
	}
	
	
	/**
	 * Scans the images of each listed person for one whose cloud id attribute equals the case id,
	 * ignoring case, and then reloads the owner by patient id. The first hit ends both loops. Each
	 * image costs one getCImage call.
	 */
	private Person findPatientByImageCloudCaseId(String cloudCaseId, LinkedList<Person> personList, boolean findHarder){
		Person person = null;
		try{
			// For each person
			for (Person patient : personList){	
				// Get person's images
				ImageInfo imInfo = new ImageInfo();
				imInfo.setPatientID(patient.getPersonID());
				LinkedList<ImageInfo> imageInfosOfPatient = m_ImagingProxy.getImageInfos(imInfo);
				
				// For each image
				for( ImageInfo imageInfo : imageInfosOfPatient ){
					CImage cimage = m_ImagingProxy.getCImage(imageInfo, false, false);
					String cloudSource = cimage.getStringAttrib(CImage.AT_CLOUD_ID);
					// if correct cloud case id
					if (cloudSource != null && !cloudSource.isEmpty() && 
							cloudSource.equalsIgnoreCase(cloudCaseId) ){
						// The owner is looked up again by the image's patient id instead of
						// reusing patient, so the returned Person is a fresh database row.
						Person findPerson = new Person();
						findPerson.setPersonID(imageInfo.getPatientID());
						LinkedList<Person> findPersonList = m_ResourceProxy.selectPerson(findPerson);

						// if person found
						if (findPersonList == null || findPersonList.isEmpty()){
							continue;
						}
						else{
							// When several persons share the id, the first returned is used and
							// the duplicate is only printed.
							if (findPersonList.size()>1){
								System.out.println("Cloud: found more than one person with same ID: "+imageInfo.getPatientID());
							}
							person = findPersonList.get(0);
							break;	// break out of for-each image
						}
					}
				}
				
				if (person != null){
					break;	// break out of for-each person
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		
		// If none of the name-matched persons owns such an image, every person in the database is
		// searched once more. findHarder false on that call stops further recursion.
		if (person == null && findHarder){
			// look if there are others in the DB to look images from
			Person findPerson = new Person();
			LinkedList<Person> findPersonList = null;
			try {
				findPersonList = m_ResourceProxy.selectPerson(findPerson);
			} catch (RemoteException e) {
				e.printStackTrace(System.out);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			if (findPersonList != null){
				// call self again, note that findHarder is false now so the loop won't repeat
				person = findPatientByImageCloudCaseId(cloudCaseId, findPersonList, false);
			}
		}
		
		if (person == null){
			System.out.println("Cloud: findPatientByImageCloudCaseId did not find patient");
		}
		else{
			System.out.println("Cloud: findPatientByImageCloudCaseId found patient: "+person.getPersonID());
		}
		return person;
	}
	
	
	/**
	 * If the source patient from cloud was not found as existing patient,
	 * this method takes care of inserting one in database.
	 * 
	 * @param patient
	 * @param newPatient
	 * @return
	 * @throws Exception
	 */
	private CPatient processPatient(Person patient, boolean newPatient) throws Exception {
		CPatient cpatient = null;
		if (newPatient) {
        	// When setting 905 (default 1) is below 1, a leading "pmc...": prefix up to the first
        	// underscore is stripped. Example: "pmc3_555" has its first underscore at index 4, so
        	// it becomes "555". An id without an underscore, or with one at index 0, is left as it
        	// is.
        	int cloudIdUsage = RxSettings.getGN(905, 1); 
        	
        	String extId = patient.getExternalID();
        	
        	if (cloudIdUsage < 1) {
	        	if (extId != null && extId.startsWith("pmc")) {
	        		int i = extId.indexOf("_");
	        		if (i > 0) {
	        			extId = extId.substring(i+1, extId.length());
	        			patient.setExternalID(extId);
	        		}
	        	}
        	}

        	boolean uniqueId = false;
        	Person extIdPerson = new Person();
        	boolean extOk = false;
        	
        	// Setting 52 (default 0) only picks the dialog wording: patient id when it is 0,
        	// external id otherwise.
        	int pidUsage = RxSettings.getGN(52, 0); 
			// Repeats until the id is unused: each round queries selectPerson by external id, and
			// on a clash or a missing id asks the user for another. Cancel returns null, so no
			// patient or image is inserted. A blank answer counts as missing and asks again.
			do {
				if (extId != null) {
	        		extIdPerson.setExternalID(extId);
	        		LinkedList<Person> list = m_ResourceProxy.selectPerson(extIdPerson);
					if (list.size() == 0) {
						extOk = true;
						patient.setExternalID(extId);
					}
				}
	        	if (!extOk) {
	        		String title = null;
	        		if (extId == null) {
	        			title = pidUsage == 0 ? "Patient id is missing" : "External id is missing";
	        		}
	        		else {
	        			title = pidUsage == 0 ? 
	        					"Patient with identical patient id " + extId + " already exists" : 
	        						"Patient with identical external id " + extId + " already exists";
	        		}
	            	extId = JOptionPane.showInputDialog(null, "Enter unique id for patient to be added:",  
	            			title, JOptionPane.INFORMATION_MESSAGE);
	            	if (extId == null) {
	            		return null;
	            	}
	            	if (extId.trim().isEmpty()) {
	            		extId = null;
	            	}
	        	}
	        } while (!extOk);
								
			// insertCPatient returns the stored patient, whose person id the image inserts then
			// use.
			cpatient = new CPatient(patient, null);
			cpatient = m_ResourceProxy.insertCPatient(cpatient);
		}
		else {
			// Patient exists already.
			// It must be checked whether the patient is in the active list or not.
			RxLogWriter.writeLogMsg("Cloud: Patient already exists");
			// When the person has no attribute of type 1, one is inserted with int value 1 and
			// status 1. An existing attribute is left unchanged whatever its value.
			PersonAttrib attrib = new PersonAttrib();
			attrib.setPersonID(patient.getPersonID());
			attrib.setAttribType(1);
			LinkedList<PersonAttrib> attribs = m_ResourceProxy.selectPersonAttrib( attrib );
			
			if( attribs.size() == 0 ) {
				attrib.setIntValue( 1 );
				attrib.setStatus(1);
				m_ResourceProxy.insertPersonAttrib(attrib);
			}
			
			cpatient = new CPatient(patient, null);
		}
		return cpatient;
	}
	
	/**
	 * @param imageAttribs
	 * @return the image instance UID found from the attributes, or null
	 */
	private String findImageInstanceUID( LinkedList<ImageAttrib> imageAttribs ){
		ListIterator attribIterator = imageAttribs.listIterator();
		ImageAttrib imageAttrib = null;
		String uid = null;
		while ( attribIterator.hasNext() ){
			imageAttrib = (ImageAttrib)attribIterator.next();
			if (imageAttrib != null){
				if ( imageAttrib.getAttribType() == 3 ){
					uid = imageAttrib.getStringValue();
					return uid;
				}
			}
		}
		return uid;
	}
	

	/**
	 * Make the attribute file name base for dir suitable:
	 * if a path was given as file name, last path
	 * element is applied as filename.
	 * 
	 * @param imageAttribs
	 * @return copy of attribs, whose attrib file names are cleared of all preceding paths
	 */
	private LinkedList<ImageAttrib> removeAttachmentPath(LinkedList<ImageAttrib> imageAttribs){
		LinkedList<ImageAttrib> attribsCopy = new LinkedList<ImageAttrib>();
		ListIterator attribIterator = imageAttribs.listIterator();
		ImageAttrib attribCopy = null;
		while ( attribIterator.hasNext() ){
			ImageAttrib imageAttrib = (ImageAttrib)attribIterator.next();
			if (imageAttrib != null){
				attribCopy = new ImageAttrib(imageAttrib);
				
				if (attribCopy.getAttribType() == 623){
					String origName = attribCopy.getStringValue();
					
					// split drops trailing empty strings, so "a/b/" yields "b" rather than an
					// empty name.
					if(origName.contains("/")){
						origName = origName.split("/")[origName.split("/").length-1];
					}
					if(origName.contains("\\")){
						origName = origName.split("\\\\")[origName.split("\\\\").length-1];
					}
					
					attribCopy.setStringValue(origName);
					attribsCopy.add(attribCopy);
				}
				else{
					attribsCopy.add(attribCopy);
				}
			}
		}
		
		return attribsCopy;
	}
	
	
	/**
	 * Loads image file to memory and places in to a CDecodedImage object.
	 * Unless the image is an image file, it will be decoded.
	 * The source file is deleted unless it is a cad/cam case file.
	 * 
	 * @param imagePath
	 * @param imageInfoXML
	 * @param isCadCamCasefile 
	 * @return
	 */
	private CDecodedImage load2DImage(String imagePath, ImageInfo imageInfoXML, boolean isCadCamCasefile){
		byte[] arrImage = null;
		File file = new File(imagePath);
		
		try{
			if( file.exists()  ){
				// The file is read whole and then deleted, unless it is kept for later CAD/CAM
				// processing. A missing file gives null, and the caller logs the path.
				arrImage = FileTools.readAsBytes(file);		
				if( ! isCadCamCasefile ) {
					file.delete(); 
				}
			}
		}
		catch(Throwable ex){
			ex.printStackTrace(System.out);
			return null;
		}
		
		if (arrImage != null){
			CDecodedImage cdimage = new CDecodedImage( imageInfoXML, arrImage );
			boolean bResetImageArr = false;
			// Images of type 9 keep their raw bytes. Others are decoded by the client, and when no
			// installed plugin can do it the server turns the bytes into a BufferedImage. Decoding
			// failures are only printed, so the undecoded object is still returned.
			if( imageInfoXML.getImageType() != 9 ) {
				try {
					 if( cdimage.decode(bResetImageArr) ) { // Do decode at this point by the client to speed up rendering
						 System.out.println( "Decoded by client()" );
					 }
					 else { // If client can't decode by the installed plugins ask the server to decode
						 System.out.println( "Decoding by server" );
						 try {
							TransferImage timage = m_ImagingProxy.readAsTransferImage(arrImage, imageInfoXML.getImageFormat());
							BufferedImage bimage = timage.getAsBufferedImage();
							cdimage.setImage(bimage);
							System.out.println( "Decoded by server" );
						 }
						 catch (Throwable ex) {
							 ex.printStackTrace();
						 }
					 }
				}
				catch (Throwable ex) {
					 ex.printStackTrace();
				}
			}
			return cdimage;
		}
		else{
			return null;
		}
	}

	
	/**
	 * Loads image file to memory and places in to a CDecodedImage object.
	 * If source image was 3D/2D4, it will be decoded to a buffered image.
	 * 
	 * @param imagePath
	 * @return
	 * @throws Exception 
	 */
	private CDecodedImage load3DImage(String imagePath) throws Exception{
		CDecodedImage cdimage = null;
		
		DcmImage m_DicomImage = new DcmImage();
		File file = new File(imagePath);
		// DcmImage loads the file and supplies the CDecodedImage; load errors propagate to
		// import3DVolume's caller.
		m_DicomImage.loadFile(file);
		cdimage = m_DicomImage.getCDImage(); 
		
		RawImage rawImage = cdimage.getCImage().getRawImage();
		if (rawImage != null){
		    // The preview is the middle frame: 5 frames give (5 + 1) / 2 = 3 and 4 frames give 2.
		    // The value 16 is passed as given.
		    int nFrame = (rawImage.getNumFrames() + 1) / 2;
			BufferedImage bimage = rawImage.getFrameAsBufferedImage( nFrame, 16 );
			cdimage.setImage( bimage );
		}
		else if (cdimage.getCImage().getArrImage() == null) {
			byte[] arrImage = FileTools.readAsBytes(file);
			cdimage.getCImage().setImageArr(arrImage);
		}
		
		// The extracted file is removed once loaded; if loading throws, it is left in place.
		file.delete();
		return cdimage;
	}
	
	
	/**
	 * Compares the image instance UIDs of the images of this 
	 * patient in database and of the new image. If match found,
	 * image already exists in DB.
	 * The image id and image format of the given image info object
	 * are then updated from the DB.
	 * 
	 * @param imageUID 
	 * @param allImageAttribs
	 * @param allPatientsImageInfos
	 * @param imageInfo
	 * @return id of the existing image, 0 if not found
	 */
	private int imageAlreadyExists(String imageUID, LinkedList<ImageAttrib> allImageAttribs, LinkedList<ImageInfo> allPatientsImageInfos, ImageInfo imageInfo){
		int imageId = 0;
		for( ImageAttrib imgAttrib : allImageAttribs ){					
			String dbImageUID = imgAttrib.getStringValue(); // This should be value of the UID
			
			// A UID can appear on images of several patients. A hit counts only when its image id
			// is among this patient's active infos; imageInfo then takes that id and the stored
			// format. Otherwise scanning continues, and 0 is returned when nothing qualifies.
			if (imageUID.equals(dbImageUID)){
				imageId = imgAttrib.getImageID();
				
				boolean found = false;
				for( ImageInfo dbInfo : allPatientsImageInfos ) {
					if( dbInfo.getImageID() == imageId ) {
						imageInfo.setImageID(imageId);
						imageInfo.setImageFormat(dbInfo.getImageFormat());
						found = true;
						break;
					}
				}
				if (found){
					return imageId;
				}
				else{
					imageId = 0; // even if same UID for other patient, set 0
				}
			}
		}
		return imageId;
	}
	
	/**
	 * If images' UIDs were found in DB, this method sets the attribute ids
	 * of the given attributes from the existing attributes of the same type.
	 * 
	 * @param imageId
	 * @param imageAttribs 
	 * @throws Exception 
	 */
	private void updateAttribIdOfNewImageAttribs(int imageId, LinkedList<ImageAttrib> imageAttribs) throws Exception {
		ImageAttrib attrib = new ImageAttrib();
		attrib.setImageID(imageId);
		attrib.setStatus(1);
		LinkedList<ImageAttrib> allAttribs = m_ImagingProxy.selectImageAttrib(attrib);
		if (imageAttribs != null){
			for (ImageAttrib imgAttrib : imageAttribs) {
				int type = imgAttrib.getAttribType();
				for (ImageAttrib ia : allAttribs) {
					if (ia.getAttribType() == type) {
						imgAttrib.setAttribID(ia.getAttribID());
						break;
					}
				}
			}
		}
	}
	

	/**
	 * Points each imported parameter at the stored image so the later update refers to it; a null
	 * list is ignored.
	 */
	private void updateImageIdOfNewImageParams(int imageId, LinkedList<ImageParam> imageParams) {
		if (imageParams != null){
			for (ImageParam param : imageParams) {
				param.setImageID(imageId);
			}
		}
		
	}

	
	/**
	 * If image already exists in DB, those 3D views that have 
	 * same view type, date and time as an existing view are dropped. 
	 * 
	 * Otherwise all views are included in the object to be sent 
	 * to be persisted.
	 * 
	 * @param imageId 
	 * @param imageExists 
	 * @param importedCViews 
	 */
	private LinkedList<CView3d> parse3DViews(int imageId, boolean imageExists, LinkedList<CView3d> importedCViews) throws Exception {
		LinkedList<View3d> all3DViews = null;
		if (imageExists){
			View3d view = new View3d();
			view.setImageID(imageId);
			view.setStatus(1);
			all3DViews = m_ImagingProxy.selectView3Ds(view);
		}
		
		LinkedList<CView3d> cviews = new LinkedList<CView3d>();
		for( CView3d cview : importedCViews ){
			if (all3DViews != null){
				int type = cview.getViewType();
				int date = cview.getView3d().getUpdatedDate();
				int time = cview.getView3d().getUpdatedTime();
				boolean skip = false;
				for (View3d vw : all3DViews){
					if (    vw.getViewType() == type && 
							vw.getUpdatedDate() == date &&
							vw.getUpdatedTime() == time ){
						
						skip = true;
						break;
					}
				}
				if (!skip){
					cviews.add(cview);
				}
			}
			else{
				cviews.add(cview); // if no 3dviews in DB, add all, none have been added yet
			}
		}
		return cviews;
	}

	
	/**
	 * If image already exists, then the new annos set is equal
	 * to those new ones that were not already found in DB. Checking uses
	 * anno type, date and time.
	 * 
	 * The parent-child relation of the annotations is set.
	 * 
	 * @param imageId
	 * @param imageExists 
	 * @param annoHash
	 * @throws Exception 
	 */
	private LinkedList<CAnnotation> parseAnnotations(int imageId, boolean imageExists, Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash) throws Exception {
		LinkedList<CAnnotation> cannos = new LinkedList<CAnnotation>();
		
		LinkedList<Annotation> existingAnnos = null;
		if (imageExists){
			Annotation anno = new Annotation();
			anno.setImageID(imageId);
			anno.setStatus(1);
			existingAnnos = m_ImagingProxy.selectAnnotation(anno);
		}
		
		// Hashtable key order is unspecified, so the order of the returned annotations is too.
		Enumeration e = annoHash.keys();
		while( e.hasMoreElements() ) {
			Annotation anno = (Annotation)e.nextElement();
			LinkedList<AnnotationVertex> vertices = annoHash.get(anno);
			
			// For an existing image, an annotation is skipped when a stored active one has the
			// same type, updated date and updated time.
			if (existingAnnos != null){
				int type = anno.getAnnotationType();
				int date = anno.getUpdatedDate();
				int time = anno.getUpdatedTime();
				boolean skip = false;
				for (Annotation a : existingAnnos){
					if (    a.getAnnotationType() == type && 
							a.getUpdatedDate() == date &&
							a.getUpdatedTime() == time ){
						
						skip = true;
						break;
					}
				}
				if (!skip){
					CAnnotation canno = new CAnnotation(anno, vertices);
					cannos.add(canno);
				}
			}
			else{
				CAnnotation canno = new CAnnotation(anno, vertices);
				cannos.add(canno);
			}
		}
		
		// Set the parent ids for annos that have them
		for (CAnnotation canno : cannos){
			int parentId = canno.getAnnotation().getParentID();
			if (parentId != 0){
				for (CAnnotation canno2 : cannos){
					if (canno2.getAnnotationID() == parentId){
						canno.getAnnotation().setAnnotationID(0);
						canno2.addChild(canno);
						break;
					}
				}
			}
		}
		
		return cannos;
	}

	
	/**
	 * FK of implant: image id.
	 * The date updated is set 0.
	 * 
	 * All given implants to be inserted
	 * to the target image.
	 * 
	 * @param imageId
	 * @param implantHashmap
	 * @param impAttribHashmap
	 * @return
	 */
	private LinkedList<CImplant> parseImplants(int imageId, HashMap<Implant, Abutment> implantHashmap, HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHashmap){
		LinkedList<CImplant> cimplants = new LinkedList<CImplant>();
		if (implantHashmap != null  && !implantHashmap.isEmpty()) {
			for( Implant imp : implantHashmap.keySet() ) {
				if( imp != null ) {
					imp.setUpdatedDate( 0 );
					imp.setImageID( imageId );
					CImplant cimp = new CImplant(imp);
					Abutment abut = implantHashmap.get(imp);
					if (abut != null) {
						abut.setUpdatedDate(0);
						cimp.setAbutment(abut);
					}
					if (impAttribHashmap != null  && !impAttribHashmap.isEmpty()) {
						LinkedList<ImplantAttrib> impAttrib = impAttribHashmap.get(imp);
						if (impAttrib != null){
							cimp.setImplantAttribs(impAttrib);
						}
					}
					
					// surface scan source file is relative to the extract folder
					if (cimp.isSurfaceScan()){
						String source = cimp.getImplant().getSourceFile();
						if (source != null){
							cimp.getImplant().setSourceFile(CloudTools.getExtractFolder() + source);	
						}	
					}
					
					cimplants.add(cimp);
				}
			}
		}
		return cimplants;
	}
	
	
	/**
	 * Adds the imported image operations to the image.
	 * If the image already exists, operations with same code, date and time
	 * as an existing one are skipped.
	 * 
	 * @param imageId
	 * @param imageExists
	 * @param oppojos
	 * @param cdimage
	 */
	private void addImageOperations( int imageId, boolean imageExists,
			LinkedList<CImageOpPOJO> oppojos, CDecodedImage cdimage) throws Exception {
		LinkedList<ImageOperation> existingImageOps = null;
		if (imageExists){
			ImageOperation imop = new ImageOperation();
			imop.setImageID(imageId);
			imop.setStatus(1);
			existingImageOps = m_ImagingProxy.selectImageOperation(imop);
		}
		for (CImageOpPOJO oppojo : oppojos){
			boolean skip = false;
			ImageOperation imop = null;
			
			if (existingImageOps != null){
				int code = oppojo.getOperationCode();
				int date = oppojo.getUpdatedDate();
				int time = oppojo.getUpdatedTime();
				for (ImageOperation io : existingImageOps){
					if (io.getOperationCode() == code &&
						io.getUpdatedDate() == date &&
						io.getUpdatedTime() == time ){
						
						skip = true;
						break;
					}
				}
				if (!skip){
					imop = new ImageOperation();
					imop.setUpdatedBy(oppojo.getUpdatedBy());
					imop.setOperationCode(code);
					imop.setUpdatedDate(date);
					imop.setUpdatedTime(time);
					imop.setStatus(oppojo.getStatus());
					imop.setAnnotationNumber(oppojo.getAnnotationNumber());
				}
			}
			else{
				imop = new ImageOperation();
				imop.setUpdatedBy(oppojo.getUpdatedBy());
				imop.setOperationCode(oppojo.getOperationCode());
				imop.setUpdatedDate(oppojo.getUpdatedDate());
				imop.setUpdatedTime(oppojo.getUpdatedTime());
				imop.setStatus(oppojo.getStatus());
				imop.setAnnotationNumber(oppojo.getAnnotationNumber());
			}
			if (imop != null){
				CImageOp cimop = new CImageOp(imop, oppojo.getImageOpParams());
				cdimage.addImageOp(cimop, false);		
			}
		}
	}
	
	
	/**
	 * @param patientName
	 * @param sender
	 * @return true if case should be opened.
	 */
	private boolean openCase(String patientName, String sender) {
		// Returns true only for Yes; No or closing the dialog means the case is not opened.
		int opt = JOptionPane.showConfirmDialog( m_MainFrame, 
				ResBase.L_CASE + ": " + patientName + "\n\r" + ResBase.L_SENDER + ": " + sender + "\n\r" + ResBase.MSG_OPEN_CASE_FOR_VIEWING + "?", ResBase.MSG_DOWNLOAD_COMPLETED, JOptionPane.YES_NO_OPTION );
		
		if( opt == JOptionPane.YES_OPTION ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * @param patientName
	 * @param sender
	 * @return true if cad/cam case list should be opened.
	 */
	private boolean openCadcamCaseList(String patientName, String sender) {
		// Same question as openCase, but a Yes leads to the CAD/CAM module instead of the image
		// view.
		int opt = JOptionPane.showConfirmDialog( m_MainFrame, 
				ResBase.L_CASE + ": " + patientName + "\n\r" + ResBase.L_SENDER + ": " + sender + "\n\r" + "Show the CAD/CAM case list" + "?", ResBase.MSG_DOWNLOAD_COMPLETED, JOptionPane.YES_NO_OPTION );
		
		if( opt == JOptionPane.YES_OPTION ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Imports the images of a 2D cloud case for the patient.
	 * Images already in the DB are matched by their image instance UIDs;
	 * other images are inserted. Annotations and image operations are
	 * added and the image is updated. Finally the case may be opened.
	 * 
	 * @param cpatient
	 * @param newPatient
	 * @param cCont
	 * @param sender
	 * @param askToOpen
	 */
	private void process2DCloudDownload(CPatient cpatient, boolean newPatient, CloudContent cCont, String sender, boolean askToOpen){
		try {
			if( cpatient != null ) {
				int patientId = cpatient.getPersonID();
				 
				LinkedList<ImageAttrib> allImageAttribs = null;
				LinkedList<ImageInfo> allPatientsImageInfos = null;
				
				// A new patient cannot own matching images, so the lookup lists stay null and
				// every image is inserted.
				if (!newPatient){
					allImageAttribs = getAllImageAttribs();
					allPatientsImageInfos = getAllPatientsImageInfos(patientId);
				}
				
				LinkedList<CImagePOJOLists> pojoLists = cCont.getImagePOJOLists();
				LinkedList<ImageInfo> imageInfoListXML = cCont.getImageInfos();
	
				//for each image:
				int nSize = pojoLists.size();
	
				CImagePOJOLists pojoList = null;
				LinkedList<ImageInfo> imagesToOpen = new LinkedList<ImageInfo>();
				// Image infos and POJO lists are paired by index, so both must come in the same
				// order and there must be at least as many infos as POJO lists.
				for( int i=0; i<nSize; i++ ) {
					pojoList = pojoLists.get(i);
					
					ImageInfo imageInfoXML = imageInfoListXML.get(i);
					LinkedList<ImageAttrib> imageAttribsXML = pojoList.getImageAttribs();
					LinkedList<ImageParam> imageParamsXML = pojoList.getImageParams();
					Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = pojoList.getAnnotations();
					LinkedList<CImageOpPOJO> oppojos = pojoList.getImageOpPOJOs();
					
					String uid = findImageInstanceUID(imageAttribsXML);
					if (uid == null){
						RxLogWriter.writeLogMsg("Cloud: Image UID not determined");
					}
					else{
						// Extracted files are named by UID and format: UID "1.2.3" with format
						// "jpg" is read from the extract folder as "1.2.3.jpg".
						String imagePath = CloudTools.getExtractFolder()+uid+"."+imageInfoXML.getImageFormat();
						
						//check if this was a cad/cam case file; if so it is not to be deleted (since more processing uses it later)
						boolean isCadCamCasefile = false;
						// Type 9 entries get their attachment paths cut to bare file names;
						// subtype 130 also keeps the source file on disk for later CAD/CAM
						// processing.
						if (imageInfoXML.getImageType() == 9){
							imageAttribsXML = removeAttachmentPath(imageAttribsXML);
							if (imageInfoXML.getImageSubType() == 130){
								isCadCamCasefile = true;
							}
						}
						CDecodedImage cdimage = load2DImage(imagePath, imageInfoXML, isCadCamCasefile);	
						if (cdimage != null){
							// The id from the sending system is cleared, so it is never taken for
							// a local id; the UID match or the insert supplies the real one.
							cdimage.getCImage().getImageInfo().setImageID( 0 );
							boolean imageExists = false;
							int imageId = 0;
							if (!newPatient){
								imageId = imageAlreadyExists(uid, allImageAttribs, allPatientsImageInfos, imageInfoXML);
								if( imageId > 0 ) {
									imageExists = true;
									// the previous method should have updated the imageId
									// So now it can be used to update the stuff lists:
									updateAttribIdOfNewImageAttribs(imageId, imageAttribsXML);
									updateImageIdOfNewImageParams(imageId, imageParamsXML);
								}
							}
	
							//build CImage
							CImage cimageXML = cdimage.getCImage();
							cimageXML.setImageParams(imageParamsXML);
							cimageXML.setAttributes(imageAttribsXML);
							cimageXML.setImageInfo(imageInfoXML);
							ImageInfo info = cimageXML.getImageInfo();
							info.setPatientID(patientId);
							
							//insert image
							if (!imageExists){
								// For types other than 9 the insert returns the stored image data,
								// and cdimage is rebuilt from it; for type 9 only the new id is
								// copied back.
								boolean returnImageData = false;
								if( imageInfoXML.getImageType() != 9 ) {
									returnImageData = true;
								}
	
								info.setHistoryID(0);
								CImage image = m_ImagingProxy.insertImage(cpatient, null, cimageXML, cimageXML.getArrImage(), 0, returnImageData);
								
								imageId = image.getImageID();
								
								cdimage.getCImage().getImageInfo().setImageID(imageId); 	
								
								if( returnImageData ) {
									cdimage = new CDecodedImage( image );
								}
							}
							
							// Decoded again after a possible rebuild from the inserted image.
							if( cdimage.getImageType() != 9 ) {
								cdimage.decode();
							}
	
							// process annotations
							LinkedList<CAnnotation> cannos = parseAnnotations(imageId, imageExists, annoHash);
							cdimage.getCImage().setCAnnotations(cannos); 	
							
							// process image ops
							addImageOperations( imageId, imageExists, oppojos, cdimage);
	
							// One update stores the annotations and operations added after the
							// insert. Only non-type-9 images are offered for opening.
							CImage updatedImg = m_ImagingProxy.updateImage(cdimage.getCImage()); 
							
							if( updatedImg.getImageType() != 9 ) {
								imagesToOpen.add( updatedImg.getImageInfo() );
							}
						}
						else{
							RxLogWriter.writeLogMsg("Cloud: File was not found. " + imagePath);
						}
					}
				}
				
				//Open the case, ask it from user if not by default.
				try {	
					// If the user agrees to open, the patient is activated, or the list is
					// refreshed when the patient is already current. Otherwise an already current
					// patient's image list is still refreshed so the new images appear.
					CPatient currPatient = m_App.getCurrentPatient();
					if (askToOpen && openCase(cpatient.getFirstName() + " " + cpatient.getLastName(), sender) ) {
						boolean refresh = false;
						if (currPatient != null && currPatient.getPersonID() == patientId){
							refresh = true;
						}
						else{
							m_App.setActivePatient(cpatient);
						}
						
						// Selects the imported images once the image list has loaded, then
						// unregisters itself, so it acts on only one load.
						IImageLoadListener imgLoadListener = new IImageLoadListener(){
							@Override
							public void imagesLoaded(ImgContext ctx) {
								m_ImagingServices.setSelectedWithImages(imagesToOpen);
								m_ImagingServices.removeImageLoadListener(this);
							}
						};
						
						if( refresh ){
							boolean flushOldImageList = false;
							m_ImagingServices.refreshImageList(flushOldImageList);
						}
						m_ImagingServices.registerImageLoadListener(imgLoadListener);
					}
					else if( currPatient != null && currPatient.getPersonID() == patientId ){
						boolean flushOldImageList = false;
						boolean hideToolbar = false;
						// The refresh runs in the current thread, which is the download worker
						// when called from receiveFile.
						m_ImagingServices.refreshImageListInCurrentThread(flushOldImageList, hideToolbar);
					}
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("Cloud import, patient open error: "+e.getMessage());
					e.printStackTrace(System.out);
				}
			}
			else {
				RxLogWriter.writeLogMsg("Patient was not succesfully fetched or imported. Import process failed.");
			}
		}
		catch (Exception ex) {
			RxLogWriter.writeLogMsg("Cloud 2D import error: "+ex.getMessage());
			ex.printStackTrace(System.out);
		}
	}

	private void process3DCloudDownload( CPatient cpatient, boolean newPatient, CloudContent3D cCont, String sender, boolean askToOpen ) {
		try {
			if( cpatient != null ) {
				int patientId = cpatient.getPersonID();
				 
				LinkedList<ImageAttrib> allImageAttribs = null;
				LinkedList<ImageInfo> allPatientsImageInfos = null;
				
				if (!newPatient){
					allImageAttribs = getAllImageAttribs();
					allPatientsImageInfos = getAllPatientsImageInfos(patientId);
				}
				
				ImageInfo imageInfoXML = cCont.getImageInfo();
				LinkedList<ImageAttrib> imageAttribsXML = cCont.getImageAttribs();
				Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = cCont.getAnnotations();
				Hashtable<View3d, LinkedList<ViewAttrib>> viewHash = cCont.getCViews();
				LinkedList<CView3d> cviews = ContentConverter.convertImportSetCView3d( viewHash );
				HashMap<Implant, Abutment> implantHashmap = cCont.getImplants(); // can be null
				HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHashmap = cCont.getImplantAttribs(); // can be null
				
				// The sender's image id is saved before being cleared, because related surface
				// models are keyed by it.
				int origImageId = imageInfoXML.getImageID();
				imageInfoXML.setImageID(0);

				Hashtable<String, Integer> relatedSurfaceModels = cCont.getRelatedSurfaceModels();
				Hashtable<String, Integer> separateSMs = cCont.getSeparateSMs();
		    	Hashtable<String, String> separateSMsAttachments = cCont.getSeparateSMsAttachments();
		    	Hashtable<String, String> listOfCadcamCases = cCont.getCadcamCaseFiles();
		    	
		    	boolean showStl = false;
				// import 3D model
		    	CImage cimage = import3DVolume( cpatient, newPatient, patientId, allImageAttribs, allPatientsImageInfos, 
						imageInfoXML, imageAttribsXML, annoHash, cviews, implantHashmap, impAttribHashmap );
				
				// Only models whose value equals the original volume id are handled; others in the
				// map are ignored here.
				if( relatedSurfaceModels != null && relatedSurfaceModels.size() > 0 ) {
					CImage importedProface = null;
					final String casePath = CloudTools.getExtractFolder();
					
					for( String fileName : relatedSurfaceModels.keySet() ) {
						int currentImageId = relatedSurfaceModels.get(fileName).intValue();
						
						if( currentImageId == origImageId ) {
							String suffix = "";
							// The suffix is the text after the last dot: "face.pro" gives "pro"
							// and "model.stl" gives "stl". A name without a dot gets an empty
							// suffix and matches neither branch.
							String[] nameParts = fileName.split( "\\." );
				
							if( nameParts != null && nameParts.length > 1 ) {
								suffix = nameParts[ nameParts.length - 1 ];
							} 
							
							if( suffix != null && suffix.toLowerCase().contains( "pro" ) ) { // import & apply attached proface image
								File proFile = new File( casePath + fileName );
								if( proFile.exists() && proFile.isFile() ) {
									importedProface = m_ImagingServices3D.importProFaceImage( proFile, cpatient );
									// The proface image is imported first, then its overlay on the
									// volume is enabled or created, and the extracted file is
									// deleted.
									setProfaceOverlayEnabled(cimage, importedProface);
									proFile.delete();
								}
							}
							else if( cimage != null && suffix != null && suffix.toLowerCase().contains( "stl" ) ) { // import & apply attached implants
								File stlFile = new File( casePath + fileName );
								if( stlFile.exists() && stlFile.isFile() ) {
									// Implants from the STL are applied to the imported volume;
									// this branch requires a volume, unlike the proface branch.
									m_ImagingServices3D.importRelatedIOScanImplants( stlFile, cimage );
									stlFile.delete();
								}
							}
						}
					}
				}
				
				// Refresh image object with implant references
				int imageId = 0;
				// The volume is updated after the related models, so implant references added by
				// importRelatedIOScanImplants are stored along with the annotations, views and
				// implants set by import3DVolume.
				if( cimage != null ) {
					m_ImagingProxy.updateImage( cimage );
					imageId = cimage != null ? cimage.getImageID() : 0;
				}
				
				// process separate Surface Models
				ArrayList<CImage> stlCImages = new ArrayList<CImage>();
				if( separateSMs != null && separateSMs.size() > 0 ) {
					// The 3D services need the patient before separate scans are imported.
					m_ImagingServices3D.setPatient( cpatient ); // For importing separate intraoral scans
					stlCImages = importSurfaceModels( separateSMs, cpatient, separateSMsAttachments );
					// With no volume, the first imported surface model becomes the image to show.
					if( imageId == 0 && stlCImages != null && stlCImages.size() > 0 && stlCImages.get(0) != null ) {
						imageId = stlCImages.get(0).getImageID();
						showStl = true;
					}
				}
				
				// process cad/cam cases
				boolean cadcamCaseImported = false;
				if( listOfCadcamCases != null && listOfCadcamCases.size() > 0 ) {
					// Any non-empty CAD/CAM case map counts as imported, even if some of its cases
					// found no matching image.
					importCadCamSTLs( listOfCadcamCases, cpatient );
					cadcamCaseImported = true;
				}
				try {	
					// With no image to show but a CAD/CAM case imported, the user may open the
					// CAD/CAM module for the patient; if they decline, or an image exists, the
					// normal open question follows.
					if (  imageId < 1  &&  cadcamCaseImported  &&  openCadcamCaseList(cpatient.getFirstName() + " " + cpatient.getLastName(), sender) ) {
						m_App.setActivePatient(cpatient);
						m_App.selectModule( (IRxModule) m_CadCamServices, true );
					}
					else if( askToOpen && openCase(cpatient.getFirstName() + " " + cpatient.getLastName(), sender) ) {
						m_App.setActivePatient(cpatient);
						if( showStl ) { // Show the 1st imported STL
							m_ImagingServices3D.setSelectedWithImage( imageId );	
						}
						else {
							m_ImagingServices3D.setSelectedWithImage( imageId );							
						}
					}
				} 
				catch (Exception e) {
					RxLogWriter.writeLogMsg("Cloud 3D import, patient open error: "+e.getMessage());
					e.printStackTrace(System.out);
				}
			}
			else {
				RxLogWriter.writeLogMsg("Cloud: Patient was not succesfully fetched or imported. Import process failed.");
			}
		}
		catch( Exception ex ) {
			RxLogWriter.writeLogMsg("Cloud: process 3d dl error: "+ex.getMessage());
			ex.printStackTrace(System.out);
		}
	}
	
	private void setProfaceOverlayEnabled( CImage volyme, CImage profaceCimage ) {
		try {
			// Overlays of the volume are read by its image id; any error in this method is only
			// printed, so the import continues.
			LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays( volyme.getImageID() );
			if( overlays != null && overlays.size() > 0 ) {
				for( Overlay overlay : overlays ) {
					// Only type 1 overlays that refer to this proface image are changed. When bit
					// 2 is clear, enabled becomes exactly 2, and the update records the current
					// user id, or 0 without a user, with date and time zeroed.
					if( overlay.getType() == 1 && profaceCimage.getImageID() == overlay.getPfImageID() ) {
						Overlay enabledOverlay = new Overlay( overlay );
						if( ( enabledOverlay.getEnabled() & 2 ) != 2 ) {
							enabledOverlay.setEnabled( 2 );
							
							CUser user = m_App.getCurrentUser();
							if (user != null) {
								enabledOverlay.setUpdatedBy( user.getPersonID() );
							}
							else {
								enabledOverlay.setUpdatedBy( 0 );
							}
							enabledOverlay.setUpdatedTime( 0 ); 
							enabledOverlay.setUpdatedDate( 0 ); 
		
							m_ImagingProxy.updateOverlay( overlay, enabledOverlay );
						}
					}
				}
			}
			else {
				// With no overlays at all on the volume, a new type 1 overlay is inserted. It
				// takes its position and rotation from the proface image's offset attributes, is
				// half transparent and has enabled set to 2.
				double x = profaceCimage.getDoubleAttrib( CImage.AT_PF_OFFSET_X );
				double y = profaceCimage.getDoubleAttrib( CImage.AT_PF_OFFSET_Y );
				double z = profaceCimage.getDoubleAttrib( CImage.AT_PF_OFFSET_Z );
				double rot_x = profaceCimage.getDoubleAttrib( CImage.AT_PF_OFFSET_ROT_X );
				double rot_y = profaceCimage.getDoubleAttrib( CImage.AT_PF_OFFSET_ROT_Y );
				double rot_z = profaceCimage.getDoubleAttrib( CImage.AT_PF_OFFSET_ROT_Z );
				
				Overlay enabledOverlay = new Overlay();
				enabledOverlay.setImageID( volyme.getImageID() );
				enabledOverlay.setType( 1 );
				enabledOverlay.setEnabled( 2 );
				enabledOverlay.setName( profaceCimage.getImageDateTime() );
				enabledOverlay.setGeometryPath( "" );
				enabledOverlay.setTexturePath( "" );
				enabledOverlay.setTransparency( 0.5 ); 
				enabledOverlay.setPfImageID( profaceCimage.getImageID() );
				enabledOverlay.setX( x ); 
				enabledOverlay.setY( y ); 
				enabledOverlay.setZ( z ); 
				enabledOverlay.setRotX( rot_x ); 
				enabledOverlay.setRotY( rot_y );
				enabledOverlay.setRotZ( rot_z ); 
				
				Color color = new Color( 0, 128, 255 );
				// Packs the colour as 0x00RRGGBB: red 0, green 128 and blue 255 give 0x0080FF,
				// which is 33023.
				int rgb = ( (color.getRed() & 0xff) << 16 ) | ( (color.getGreen() & 0xff) << 8 ) | ( color.getBlue() & 0xff ); // 0x00RRGGBB
				enabledOverlay.setColor( rgb );
				m_ImagingProxy.insertOverlay( enabledOverlay );
			}
		}
		catch( Exception e ) {
			System.out.println( "Error setting proface visible: " + e.getMessage() );
		}
	}

	/** 
	 * Inserts the transferred 3D volume with its annotations, views and implants
	 * to the local database, or matches it with an existing image.
	 * 
	 * @param cpatient
	 * @param newPatient
	 * @param patientId
	 * @param allImageAttribs
	 * @param allPatientsImageInfos
	 * @param imageInfoXML
	 * @param imageAttribsXML
	 * @param annoHash
	 * @param importedCViews
	 * @param implantHashmap
	 * @param impAttribHashmap
	 * @return 
	 * @throws Exception
	 * @throws RemoteException 
	 */
	public CImage import3DVolume( CPatient cpatient, boolean newPatient, int patientId,
			LinkedList<ImageAttrib> allImageAttribs, LinkedList<ImageInfo> allPatientsImageInfos,
			ImageInfo imageInfoXML, LinkedList<ImageAttrib> imageAttribsXML, 
			Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash, LinkedList<CView3d> importedCViews, 
			HashMap<Implant, Abutment> implantHashmap, HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHashmap ) 
					throws Exception, RemoteException {
		
		// The UID, taken from the first type 3 attribute, names the extracted volume file as
		// uid.format in the extract folder. Without it, nothing is imported and null is returned.
		String uid = findImageInstanceUID(imageAttribsXML);
		if( uid == null ) {
			RxLogWriter.writeLogMsg("Cloud: Image UID not determined. No 3D volume imported.");
			return null;
		}
		String imagePath = CloudTools.getExtractFolder()+uid+"."+imageInfoXML.getImageFormat();
		
		CDecodedImage cdimage = load3DImage(imagePath);	
		if (cdimage == null){
			RxLogWriter.writeLogMsg("Cloud: File was not found. " + imagePath + ". 3D Import process failed");
			return null;
		}
		
		boolean imageExists = false;
		int imageId = 0;
		if (!newPatient){
			// For an existing patient, a UID hit makes this an update: attribute ids and the
			// parameters of the loaded image are pointed at the stored image instead of inserting
			// a copy.
			imageId = imageAlreadyExists(uid, allImageAttribs, allPatientsImageInfos, imageInfoXML);
			if( imageId > 0 ) {
				imageExists = true;
				// the previous method should have updated the imageId
				// So now it can be used to update the stuff lists:
				updateAttribIdOfNewImageAttribs(imageId, imageAttribsXML);
				
				LinkedList<ImageParam> imageParams = cdimage.getCImage().getImageParams();
				if (imageParams != null){
					for (ImageParam param : imageParams) {
						param.setImageID(imageId);
					}
				}
			}
		}
		
		//build CImage
		cdimage.getCImage().setAttributes(imageAttribsXML);
		cdimage.getCImage().setImageInfo(imageInfoXML);
		cdimage.getCImage().getImageInfo().setPatientID(patientId);
		
		//insert image
		if (!imageExists){
			// Unlike the 2D path no image data is requested back, yet cdimage is still rebuilt
			// from the returned image, so later steps work on the stored object.
			boolean returnImageData = false;
			cdimage.getCImage().getImageInfo().setHistoryID(0);
			CImage image = m_ImagingProxy.insertImage(cpatient, null, cdimage.getCImage(), cdimage.getCImage().getArrImage(), 0, returnImageData);
			
			imageId = image.getImageID();
			cdimage.getCImage().getImageInfo().setImageID(imageId);
			image.getImageInfo().setImageID(imageId);
			cdimage = new CDecodedImage( image );
		}
		
		// process annotations
		LinkedList<CAnnotation> cannos = parseAnnotations(imageId, imageExists, annoHash);
		cdimage.getCImage().setCAnnotations(cannos);
		// process views 
		LinkedList<CView3d> cviews = parse3DViews(imageId, imageExists, importedCViews);
		cdimage.getCImage().set3DViews(cviews);
		// process implants
		LinkedList<CImplant> implants = parseImplants(imageId, implantHashmap, impAttribHashmap);
		cdimage.getCImage().setImplants(implants);
		
		// The returned image carries annotations, views and implants in memory only;
		// process3DCloudDownload stores them with updateImage.
		return cdimage.getCImage();
	}


	/**
	 * Imports the separate surface models of the case.
	 * 
	 * @param separateSTLs
	 * @param cpatient
	 * @param separateSTLsAttachments 
	 */
	private ArrayList<CImage> importSurfaceModels( Hashtable<String, Integer> separateSTLs, CPatient cpatient, Hashtable<String, String> separateSTLsAttachments ) {
		ArrayList<CImage> cimages = new ArrayList<CImage>();
		
		String path = CloudTools.getExtractFolder();
		
		for( String fileName : separateSTLs.keySet() ) {
			File file = new File( path + fileName );
			CImage cim = null;
			Integer imageSubType = separateSTLs.get( fileName );
			
			if( imageSubType.intValue() != 100 &&
					imageSubType.intValue() != 110 ) {
				cim = m_ImagingServices3D.importSTLFile( file, null, null, null );
			}
			else {
				cim = m_ImagingServices3D.importProFaceImage( file, cpatient );
			}
			
			if( cim != null ) {
				String attachmentName = separateSTLsAttachments.get( fileName );
				if( attachmentName != null && !attachmentName.isEmpty() ) {
					cim = importSTLspecificBinaryAttachment(path, attachmentName, cim);
				}	
				
				cimages.add(cim);
			}
		}
		
		return cimages;
	}
	
	/**
	 * Saves the attachment file as image specific binary of the target image.
	 * 
	 * @param path
	 * @param attachmentName
	 * @param targetImage
	 * @return
	 */
	private CImage importSTLspecificBinaryAttachment(String path, String attachmentName, CImage targetImage) {
		// The attachment is stored for the current user under attribute code 300; the returned
		// attribute replaces the image's one, and the image is updated. The updated image is
		// returned, or the input image when the file is missing or saving fails.
		File attachmentFile = new File( path + attachmentName );
		if (attachmentFile != null && attachmentFile.exists() && attachmentFile.isFile()) {
			//read attachment binary to attributeFileArr
			byte[] attributeFileArr = null;
			try {
				attributeFileArr = FileTools.readAsBytes(attachmentFile);
			} catch (IOException e1) {
				System.out.println("CloudManagementTabPanel: failed to read cloud attachment binary file: " +  e1.getMessage());
			}
			
			//save the binary
			try {
				ImageAttrib attrib = m_ImagingProxy.saveImageSpecificBinaryFile(m_App.getCurrentUser().getPersonID(),targetImage, 
						300, attributeFileArr);
				if (attrib != null) {
					targetImage.replaceAttribute(attrib);
				}
				//save updates to image attributes
				targetImage = m_ImagingProxy.updateImage(targetImage);
			} catch (Exception e) {
				System.out.println("CloudManagementTabPanel: failed to save cloud attachment binary file: " +  e.getMessage());
			}
		}
		return targetImage;
	}

	
	/** 
	 * @param listOfCadcamCases
	 * @param cpatient 
	 */
	private void importCadCamSTLs( Hashtable<String, String> listOfCadcamCases, CPatient cpatient ) {
		String path = CloudTools.getExtractFolder();
		
		for( String imageUUID : listOfCadcamCases.keySet() ) {
			// Each key is the UUID of a stored image of this patient; cases whose image is not
			// found are only logged.
			CImage existingCadcamCaseImage = findExistingImageByUUID( imageUUID, cpatient );
			if (existingCadcamCaseImage != null) {
				
				//1. unzip the case
				String caseZipFilename = listOfCadcamCases.get(imageUUID);
				m_ImagingServices3D.setPatient( cpatient );
				String caseZipPathAndFilename = path + FileTools.getFileSeparator() + caseZipFilename;
				
				// Unzip folder name: "case42.zip" gives "case42", and any other name gives the
				// UUID followed by "_unpack".
				String caseNamePathWithoutSuffix = caseZipFilename.endsWith(".zip") ?
						caseZipFilename.substring(0, caseZipFilename.length() - 4) : imageUUID + "_unpack";
				String caseUnzipPath = path + FileTools.getFileSeparator() + 
						"CloudCaseTemp" + FileTools.getFileSeparator() + 
						"imports" + FileTools.getFileSeparator() + 
						caseNamePathWithoutSuffix;
				File caseUnzipDir = new File(caseUnzipPath);
				// An existing folder is not reused: the current time in milliseconds is appended
				// directly to the folder name.
				if (caseUnzipDir.exists()){
					caseUnzipPath = caseUnzipPath + new Date().getTime();
					caseUnzipDir = new File(caseUnzipPath);
				}
				caseUnzipDir.mkdirs();
				
				// An unzip failure is only logged; the scan still runs over whatever was
				// extracted.
				try{
					FileTools.unZipFile(caseZipPathAndFilename, caseUnzipDir.getAbsolutePath()+FileTools.getFileSeparator());
				}
				catch(Exception e){
					RxLogWriter.writeLogMsg("Cloud: cad/cam case unzip failed: "+e.getMessage());
				}
				
				//2. Scan for possible STLs
				int maxDepth = 6;
				// Searches the unzipped tree for .stl files, at most 7 directory levels below the
				// folder.
				ArrayList<File> stlFiles = lookForCadcamSTLs(caseUnzipDir, 0, maxDepth);
				//Get parameters for importStl
				String scanId = existingCadcamCaseImage.getStringAttrib(1101);
				
				if (stlFiles.size() > 0) {
					for (File stlImage:stlFiles){
						int runningMode = 1;
						// Each STL found is imported into the existing case image under its own
						// file name; 6 and runningMode 1 are passed as given.
						CadCamImporter.importStl( m_ImagingServices3D, m_ImagingProxy, existingCadcamCaseImage, null, null, stlImage, 
								stlImage.getName(), 6, scanId, runningMode);
					}
				}
				else {
					RxLogWriter.writeLogMsg("No STL files found for CAD/CAM case " + scanId);
				}
				// The temporary unzip folder is deleted after its STLs are imported; a failure is
				// only printed.
				if (! FileTools.deleteAllFiles(caseUnzipDir) ){
					System.out.println("Failed to delete Cloud cad/cam import dir " + caseUnzipDir.getAbsolutePath());
				}
			} 
			else {
				RxLogWriter.writeLogMsg("Cloud import for cad/cam STls failed, no matching image found for UUID " + imageUUID);
			}
		}
		// Delete received cad/cam case zip files
		for( String imageUUID : listOfCadcamCases.keySet() ) {
			String caseZipFilename = listOfCadcamCases.get(imageUUID);
			String caseZipPathAndFilename = path + FileTools.getFileSeparator() + caseZipFilename;
			File caseZipDir = new File(caseZipPathAndFilename);
			if (!FileTools.deleteAllFiles(caseZipDir)){
				System.out.println("Failed to delete Cloud cad/cam case file " + caseZipDir.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Collects .stl files, matched case-insensitively, from this folder and its subfolders. A
	 * directory is entered while the current depth is at most maxDepth: starting at 0 with
	 * maxDepth 6, the deepest call runs at depth 7 and lists files but enters no further
	 * directories.
	 */
	private ArrayList<File> lookForCadcamSTLs(File cadcamDir, int depth, int maxDepth) {
		ArrayList<File> cadcamSTLs = new ArrayList<File>();
		
		File[] filesInDir = cadcamDir.listFiles();
		for (File fileOrDir : filesInDir){
			if (fileOrDir.isDirectory() && depth <= maxDepth){
				ArrayList<File> cadcamSTLsInDir = lookForCadcamSTLs(fileOrDir, depth+1, maxDepth);	
				cadcamSTLs.addAll(cadcamSTLsInDir);
			}
			else if (fileOrDir.isFile() && fileOrDir.getName().toLowerCase().endsWith(".stl")){
 				cadcamSTLs.add(fileOrDir);
			}
		}
		return cadcamSTLs;
	}
	
	
	/** Finds the patient's image whose image instance UID matches the given UUID.
	 * @param imageUUID 
	 * @param cpatient 
	 * @return the matching image, or null
	 */
	private CImage findExistingImageByUUID( String imageUUID, CPatient cpatient ) {
		CImage existingCadcamCaseImage = null;
		
		ImageInfo imInfoStub = new ImageInfo();
		imInfoStub.setPatientID( cpatient.getPersonID() );
		try {
			LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos( imInfoStub );
			for( ImageInfo imInfo : imInfos ) {
				CImage cimageCandidate = m_ImagingProxy.getCImage( imInfo, false /*No related*/, false /*No CDImg*/ );
				String sUUID = cimageCandidate.getStringAttrib( CImage.AT_IMAGE_INSTANCE_UID );
				if( sUUID != null && imageUUID != null && sUUID.trim().equalsIgnoreCase(imageUUID.trim()) ) {
					existingCadcamCaseImage = cimageCandidate;
				}
			}
		} 
		catch (RemoteException e) {
			e.printStackTrace(System.out);
		} 
		catch (Exception e){
			e.printStackTrace(System.out);
		}
		return existingCadcamCaseImage;
	}
	
	
	/** 
	 * Used when user wants to open downloaded case.
	 * This method fetches and decrypts the case XML, parses it & opens
	 * the corresponding case.
	 * 
	 * @param dbPatient
	 * @param zipFilename
	 * @param fileType
	 * @param casePwd
	 * @param caseParams
	 */
	public boolean openDownlodedCloudCase(Person dbPatient, String zipFilename, int fileType, String casePwd, CloudCaseParams caseParams){
		boolean extractFolder = true;
		 CloudTools.createXMLPathName(zipFilename, extractFolder);

		 	RxLogWriter.writeLogMsg("Cloud: Opening content of already downloaded case.");
			
			//fetch from server & decrypt
			InputStream inputStreamEnc = m_CloudServices.getXMLFileAsStream(zipFilename);
		    byte[] xmlBytes = new byte[0];
			ByteArrayInputStream inputStreamDec;
			if (inputStreamEnc != null){
				try {
					xmlBytes =  CloudTools.decryptFile(inputStreamEnc, casePwd, caseParams);
					DicomTools.checkContentXml(xmlBytes, CASE_CLASSES, DicomTools.CONTENT_METHODS);
					inputStreamDec   = new ByteArrayInputStream(DicomTools.toIntPropertyElements(xmlBytes));
				} catch (Exception ex) {
					System.out.println("Failed to handle xml inputStream or serializer");
					ex.printStackTrace(System.out);
					return false;
				}
				finally {
					try {
						if (inputStreamEnc != null) {
							inputStreamEnc.close();
						}
					} 
					catch( Exception exfl ) {
						RxLogWriter.writeLogMsg( "Error closing inputstream." );
						exfl.printStackTrace( System.out );
					}
				}
			}
			else {
				// A missing stream from the service also ends with false, which sends
				// onDownloadOpen to its re-download question.
				return false;
			}

		
			// The package type from the row decides which decoder path handles the stream.
			if (CloudTools.cloudPackage3D(fileType)){	//3d
				return openDownloaded3DCloudCase(dbPatient, inputStreamDec);
			}
			else{	//2d
				return openDownloaded2DCloudCase(dbPatient, inputStreamDec);
			}
	}

	
	/** Opens the images of a downloaded 2D case.
	 * @param dbPerson
	 * @param inputStream
	 */
	private boolean openDownloaded2DCloudCase(Person dbPerson, ByteArrayInputStream inputStream) {
		try {
			CPatient cpatient = null;
			// False only for a null person; after that the method returns true even when a later
			// step fails.
			if (dbPerson == null){
				return false;
			}
			else{
	    		cpatient = new CPatient(dbPerson, null);
	    	}

	    	XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(inputStream));
	    	CloudContent cCont = (CloudContent) decoder.readObject();
	    	decoder.close();

	    	cCont.getPatient();
			
			if (cpatient != null){	 
	    		LinkedList<ImageInfo> infos = cCont.getImageInfos();
	    		LinkedList<CImagePOJOLists> pojoLists = cCont.getImagePOJOLists();
	    		
				//for each image:
	    		// Go through list of images in db to find matching imageID from them
		    	int nSize = pojoLists.size();
				// Type 3 attributes are listed across all images without a status filter, and the
				// patient's infos likewise. A UID hit counts only when its image belongs to this
				// patient.
				ImageAttrib attrib = new ImageAttrib();
				attrib.setAttribType(3);
				LinkedList<ImageAttrib> imageUIDList = m_ImagingProxy.selectImageAttrib(attrib);
	    		
				ImageInfo info = new ImageInfo();
				int patientId = cpatient.getPersonID();
				
				info.setPatientID(patientId);
				LinkedList<ImageInfo> patientsImageInfos = m_ImagingProxy.selectImageInfo( info );
				
	    		CImagePOJOLists pojoList = null;
				String dbUID = "";
	    	    for (int i = 0; i < nSize; i++) {
	    	    	pojoList = pojoLists.get(i);
	    	    	LinkedList<ImageAttrib> iattr = pojoList.getImageAttribs();
	    	    	
	    	    	// findImageInstanceUID returns null for an image without a type 3 attribute,
	    	    	// and equals is then called on null.
	    	    	String fileUID = findImageInstanceUID(iattr);
					for (ImageAttrib imgAttrib : imageUIDList) {
						dbUID = imgAttrib.getStringValue();
						
						if (fileUID.equals(dbUID)) {
							int imageID = imgAttrib.getImageID();
							for (ImageInfo inf : patientsImageInfos) {
								if (inf.getImageID() == imageID ) {
									// Infos and POJO lists are paired by index, so the matched id
									// goes into the info at the same position; unmatched infos
									// keep the id from the case.
									infos.get(i).setImageID(imageID);
									break;
								}
							}
						}
					}
	    	    }
	    	    
	    	    LinkedList<ImageInfo> imagesToOpen = new LinkedList<ImageInfo>();
	    	    for( ImageInfo imInfo : infos ) {
	    	    	// Type 9 images are never selected for viewing.
	    	    	if( imInfo.getImageType() != 9 ) {
	    	    		imagesToOpen.add( imInfo );
	    	    	}
	    	    }
	    	    
				boolean refresh = false;
				CPatient currPatient = m_App.getCurrentPatient();
				// A patient who is already current only has the image list refreshed; otherwise
				// the patient is activated, which loads the list.
				if (currPatient != null && currPatient.getPersonID() == patientId){
					refresh = true;
				}
				else{
					m_App.setActivePatient(cpatient);
				}
				
				// Selects the case images once the list has loaded, then unregisters itself, so it
				// acts on only one load.
				IImageLoadListener imgLoadListener = new IImageLoadListener(){
					@Override
					public void imagesLoaded(ImgContext ctx) {
						m_ImagingServices.setSelectedWithImages(imagesToOpen);
						m_ImagingServices.removeImageLoadListener(this);
					}
				};
				
	    	    
	    	    if( refresh ){
					boolean flushOldImageList = false;
					m_ImagingServices.refreshImageList(flushOldImageList);
				}
				m_ImagingServices.registerImageLoadListener(imgLoadListener);

	    	    
			}
		}
		catch (Exception ex) {
			ex.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Cloud: open 2d/file error: " + ex.getMessage());
		}
		return true;
	}
	

	/** Opens the image of a downloaded 3D case.
	 * @param dbPerson
	 * @param inputStream
	 */
	private boolean openDownloaded3DCloudCase( Person dbPerson, ByteArrayInputStream inputStream ) {
		try {
			CPatient cpatient = null;
			if (dbPerson == null){
				return false;
			}
			else{
	    		cpatient = new CPatient(dbPerson, null);
	    	}

	    	XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(inputStream));
	    	CloudContent3D cCont = (CloudContent3D) decoder.readObject();
	    	decoder.close();

			if( cpatient != null ) {	
				ImageInfo imageInfo = cCont.getImageInfo();
				// Cleared first, so a volume with no stored match is selected with id 0.
				imageInfo.setImageID( 0 );
	    		
				ImageAttrib attrib = new ImageAttrib();
				attrib.setAttribType( 3 );
				LinkedList<ImageAttrib> imageUIDList = m_ImagingProxy.selectImageAttrib( attrib );
	    		
				ImageInfo info = new ImageInfo();
				info.setPatientID( cpatient.getPersonID() );
				LinkedList<ImageInfo> patientsImageInfos = m_ImagingProxy.selectImageInfo( info );
				
				String dbUID = "";
	    	    {
	    	    	LinkedList<ImageAttrib> iattr = cCont.getImageAttribs();
	    	    	
	    	    	String fileUID = findImageInstanceUID( iattr );
					for (ImageAttrib imgAttrib : imageUIDList) {
						dbUID = imgAttrib.getStringValue();
						
						if (fileUID.equals(dbUID)) {
							int imageID = imgAttrib.getImageID();
							for (ImageInfo inf : patientsImageInfos) {
								if (inf.getImageID() == imageID ) {
									imageInfo.setImageID(imageID);
									break;
								}
							}
						}
					}
	    	    }

				// The patient is activated even when no stored volume matched.
				m_App.setActivePatient( cpatient );
				m_ImagingServices3D.setSelectedWithImage( imageInfo.getImageID() );
			}
		}
		catch (Exception ex) {
			ex.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Cloud: open 3d error "+ex.getMessage());
		}
		return true;
	}

	
	/**
	 * Event id 1 only refreshes the transfer progress in the history. Id 2 also reloads the sent
	 * and received lists, but only while this tab is selected and the history panel is visible.
	 */
	public void cloudChangeActionPerformed(CloudChangeEvent event) {
		int id = event.getId();
		
		if( id == 1 ) {
			m_CaseHistory.setProgressMap(m_CloudServices.getProgressMap());
			m_CaseHistory.updateProgress();
		}
		else if( id == 2 ) {
			m_CaseHistory.setProgressMap(m_CloudServices.getProgressMap());
			if( m_parent.getSelectedTabCLass() == this.getClass() && caseHistoryPanel.isVisible() ) {
				onGetSentCases();
				onGetReceivingCases();
			}
		}
	}

	
	private JPanel createCasePanel() {
    	JPanel basePanel = PanelFactory.createEmptyPanel(1);
    	basePanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_ACTIVE_CASES));
    	
		m_TablePanel = PanelFactory.createEmptyPanel(1);
        m_TablePanel.setCursor( null );
        
        // Column order is relied on by index: the click handler reads 1, 8, 9 and 11, and
        // onDownloadOpen reads 0, 1, 2, 7, 9, 10, 11, 12 and 13, so reordering these rows breaks
        // both.
        String columnHeaders[][] = {
                { ResImg.L_CloudCasePatientName,  "1" },
                { ResImg.L_CloudCaseStatus,   	  "1" },
                { ResImg.L_CloudCaseSenderEmail,  "1" },
                { ResImg.L_CloudCaseCreateDate,   "1" },
                { ResImg.L_CloudCaseCreateTime,   "1" },
                { ResImg.L_CloudCaseDownloadDate, "1" },
                { ResImg.L_CloudCaseDownloadTime, "1" },
                { ResImg.L_CloudCaseFileSize,     "1" },
                { ResImg.L_CloudCaseNotes,        "1" },
                { ResImg.L_CloudCaseName,         "0" },
                { ResImg.L_CloudCaseFileType,     "0" },
                { ResImg.L_CloudContainerName,    "0" },
                { ResImg.L_CloudCasePW,    "0" },
                { "EncMethod",    "0" },     
                };
                
        
        TableModelCloudCase tableModel = new TableModelCloudCase(columnHeaders, null);
        
        m_caseTable = new RxTable(tableModel);
        m_caseTable.setCursor( null );
        m_caseTable.setPreferredScrollableViewportSize(m_TableSize);
        
        JScrollPane sp = new JScrollPane();
        sp.getViewport().setBackground(m_caseTable.getBackground());
        sp.getViewport().add(m_caseTable);
        sp.setCursor( null );
        sp.setPreferredSize(m_TableSize);
        
        m_TablePanel.add(sp);

        m_TableListener = new MouseAdapter() {
		     public void mouseClicked( MouseEvent e ) {
		        	int selectedRow = m_caseTable.getSelectedRow();
		        	// A click with no selected row leaves the buttons as they were.
		        	if( selectedRow < 0 ) {
		        		return;
		        	}
		        	
		            RxTableModel model = m_caseTable.getTableModel();
		            String status = (String)model.getValueAt( selectedRow, 1 ); // File status
		            String desc = (String)model.getValueAt( selectedRow, 8 );
		            String filename = (String)model.getValueAt( selectedRow, 9 ); // File name
		            String containerName = (String)model.getValueAt( selectedRow, 11 ); // Container name
		            
		            // Only Uploaded cases can be downloaded; Downloaded or Deleted ones can only
		            // be opened; Obsolete and any other status disable both buttons.
		            if( status.equals( ResBase.L_UPLOADED ) ) { 			// Uploaded
		            	m_DownloadButton.setEnabled( true );
		            	m_OpenButton.setEnabled( false );
		            } 
		            else if( status.equals( ResBase.L_DOWNLOADED ) || status.equals( ResBase.L_DELETED ) ) { // Downloaded / Deleted
		            	m_DownloadButton.setEnabled( false );
		            	m_OpenButton.setEnabled( true );
		            } 
		            else if( status.equalsIgnoreCase( "Obsolete" ) ) { // Obsolete
		            	m_DownloadButton.setEnabled( false );
		            	m_OpenButton.setEnabled( false );
		            }
		            else {
		            	m_DownloadButton.setEnabled( false );
		            	m_OpenButton.setEnabled( false );
		            }
		            
		        	// The notes column holds the case description decrypted when the list was
		        	// built.
		        	m_DetailTextArea.setText( desc );
		        	
		        }
        	};
        m_caseTable.addMouseListener(m_TableListener);
        
        basePanel.add(m_TablePanel);
        
        basePanel.add(PanelFactory.createSeparatorY());
        
        // Column widths are derived from the table panel's preferred width, which the scroll
        // pane's size has already set.
        tableModel.setColumnWidths( m_TablePanel.getPreferredSize().width );

        JPanel notesPanel = PanelFactory.createEmptyPanel(1);
        JScrollPane scrPanel = new JScrollPane();
        m_DetailTextArea = new JTextArea(10, 30);
        m_DetailTextArea.setEditable(false);
        scrPanel.getViewport().add(m_DetailTextArea);
        scrPanel.setPreferredSize( m_TextAreaSize );
        notesPanel.add(scrPanel);
        basePanel.add(notesPanel);
        
        JPanel downloadPanel = PanelFactory.createEmptyPanel(0);
        m_DownloadButton = new JButton(ResBase.L_DOWNLOAD);
        // Both buttons start disabled and are enabled only by a row click.
        m_DownloadButton.setEnabled(false);
        m_DownloadButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
            	// The same handler serves both buttons: true for Download, false for Open.
            	onDownloadOpen( true );
            }
        });
        
        m_OpenButton = new JButton( RxText.L_OPEN );
        m_OpenButton.setEnabled(false);
        m_OpenButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
            	onDownloadOpen( false );
            }
        });
        
        downloadPanel.add(PanelFactory.createFillerX());
        downloadPanel.add( m_progressBar );

        downloadPanel.add(PanelFactory.createFillerX(10));
        downloadPanel.add(m_DownloadButton);
        downloadPanel.add(PanelFactory.createFillerX(8));
        downloadPanel.add(m_OpenButton);
        downloadPanel.add(PanelFactory.createFillerX(10));

        basePanel.add(PanelFactory.createSeparatorY());
        basePanel.add(downloadPanel);
        basePanel.add(PanelFactory.createSeparatorY());
    	
        return basePanel;
    }
	
	public void onDownloadOpen( boolean onDownload ){
		boolean onOpen = ! onDownload;
		int selectedRow = m_caseTable.getSelectedRow();
    	if (selectedRow > -1){
    		RxTableModel model = m_caseTable.getTableModel();
    		String zipFilename = (String) model.getValueAt(selectedRow, 9); // ZIP File name
    		String senderEmail = (String) model.getValueAt(selectedRow, 2);
    		String patientName = (String) model.getValueAt(selectedRow, 0);
    		String fileStatus = (String) model.getValueAt( selectedRow, 1 ); // File status
    		// File type and size are parsed from text columns; a non-numeric value throws
    		// NumberFormatException out of the handler.
    		int fileType = Integer.valueOf( (String)model.getValueAt(selectedRow, 10) ) ;
    		int fileSize = Integer.valueOf( (String)model.getValueAt(selectedRow, 7) ) ;
    		String status = (String) model.getValueAt( selectedRow, 1);
    		System.out.println("file to dl:"+zipFilename+" email:"+senderEmail+" patient name:"+patientName+" fileType:"+fileType+" fileSize:"+fileSize+" status:"+status+" onDownload:"+onDownload);
    		
    		// The password column already holds the decrypted password from
    		// parseAndPopulateReceivingCases.
    		String casePwd = (String) model.getValueAt(selectedRow, 12);
    		m_App.getCurrentUser().getCPerson().getPrivateKey();
    		
            String fileContainer = (String) model.getValueAt(selectedRow, 11);
            String encMethodStr = (String) model.getValueAt(selectedRow, 13);
            // An empty encryption-method column leaves method 0 for CloudCaseParams.
            int encMethod = 0;
            if (encMethodStr != null && !encMethodStr.isEmpty()){
            	encMethod = Integer.parseInt(encMethodStr);
            	RxLogWriter.writeLogMsg("Enc method: "+ encMethod);
            }
            else{
            	RxLogWriter.writeLogMsg("Enc method not found");
            }
            
    		CloudCaseParams caseParams = new CloudCaseParams(encMethod);
			// Before any download, the content XML is fetched and decrypted on its own, only to
			// read the patient and the cloud case id.
			ByteArrayInputStream caseXMLStream = getCaseContentXML(zipFilename, casePwd, caseParams);
	    	if (caseXMLStream == null){
	    		RxLogWriter.writeLogMsg("Cloud: Failed to get case content XML");
	    		return;
	    	}
    		XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(caseXMLStream));

	    	Person patient = null;
	    	String cloudCaseId = "";
    		if (CloudTools.cloudPackage3D(fileType)){
    			try{
		    		CloudContent3D cCont = (CloudContent3D) decoder.readObject();
			    	decoder.close();
			    	patient = cCont.getPatient();
			    	
			    	LinkedList<ImageAttrib> im3DAttribs = cCont.getImageAttribs();
			    	// The 3D case id comes from the volume's own attributes.
			    	cloudCaseId = lookForCloudCaseId(im3DAttribs);
    			}
    			catch(NoSuchElementException nse){
		    		RxLogWriter.writeLogMsg("NoSuchElementException, propably due to xml read or decryption error");
    			}
    		}
    		else{
    			try{
	    			CloudContent cCont = (CloudContent) decoder.readObject();
			    	decoder.close();
			    	patient = cCont.getPatient();
			    	
	    			LinkedList<CImagePOJOLists> imPOJOLists = cCont.getImagePOJOLists();
	    			
	    			// For 2D cases the attributes of all images are merged, so the first type 105
	    			// attribute of any image supplies the cloud case id.
	    			LinkedList<ImageAttrib> im2DAttribs = new LinkedList<ImageAttrib>();
	    			for (CImagePOJOLists pojoList : imPOJOLists){
	    				LinkedList<ImageAttrib> imAttribs = pojoList.getImageAttribs();
	    				if (imAttribs != null && !imAttribs.isEmpty()){
	    					im2DAttribs.addAll(imAttribs);
	    				}
	    			}
	    			cloudCaseId = lookForCloudCaseId(im2DAttribs);
    			}
    			catch(NoSuchElementException nse){
		    		RxLogWriter.writeLogMsg("NoSuchElementException, propably due to xml read or decryption error");
    			}
    		}
    		
    		Person dbPerson = null;
    		try{
    			if (patient != null) {
    				// Opening never shows the patient selection dialog; downloading may.
    				boolean dontAsk = onOpen;
    				dbPerson = findPatient(
        					patient.getFirstName(), 
        					patient.getLastName(),
        					patient.getDateOfBirth(),
        					patient.getExternalID(), dontAsk, zipFilename, cloudCaseId);
    			} else {
		    		RxLogWriter.writeLogMsg("Cloud: Patient in cloud content was null");
    			}
        	} catch (Exception e){
				RxLogWriter.writeLogMsg("Cloud: Failed to check if patient already exists");
				// A lookup error ends the action without downloading or opening.
				return;
			}
    		
        	if (onDownload){
        		System.out.println("file cloud container name : " + fileContainer);
        		// The row is marked in progress before the download thread starts; a null dbPerson
        		// makes processCloudDownload insert the case patient as new.
        		updateFieldInReceivingCasesList(zipFilename,ResBase.L_DOWNLOAD_IN_PROGRESS);
 				receiveFile(fileSize, senderEmail, dbPerson, zipFilename, fileType, fileContainer, casePwd, caseParams);
    		}
        	else if (dbPerson != null && openDownlodedCloudCase(dbPerson, zipFilename, fileType, casePwd, caseParams) ){
        		// existing downloaded case was found, and the corresponding case opened
        	}
        	else{
        		// When opening fails for a case not marked Deleted, the user may download it
        		// again; the row is marked in progress first.
        		if (onOpen && fileStatus != ResBase.L_DELETED){	// open can fetch again if needed
        			System.out.println("Re-open file, status: " + fileStatus);
	        		int opt = JOptionPane.showConfirmDialog( 
	        				this,
	    					"<html>" + ResBase.MSG_CLOUD_CASE_NOT_FOUND + "<br />" + 
	        				ResBase.MSG_LOAD_CLOUD_CASE_AGAIN + "?" + "</html>", 
	        				ResBase.L_PLANMECA_ONLINE, 
	    				JOptionPane.YES_NO_OPTION );
	        		
	    			if( opt == JOptionPane.YES_OPTION ) {
	    				RxLogWriter.writeLogMsg("Cloud: Already downloaded patient not found from current database. Downloading again.");
	    				updateFieldInReceivingCasesList(zipFilename,ResBase.L_DOWNLOAD_IN_PROGRESS);
	     				receiveFile(fileSize, senderEmail, dbPerson, zipFilename, fileType, fileContainer, casePwd, caseParams);
	    			}
	        	}
        		else{ 	// patient is not in DB from cloud case
        			// Reached for Deleted cases on the Open path, where no re-download is offered.
        			RxLogWriter.writeLogMsg("Cloud: Cloud patient no longer available in current database.");
	    			JOptionPane.showMessageDialog( null, 
	    					ResBase.L_CLOUD_CASE_NO_AVAILABLE,
	    					ResBase.L_PLANMECA_ONLINE, 
	    					JOptionPane.ERROR_MESSAGE );
        		}
    		}
    	}
	}

	/**
	 * Returns the value of the first attribute of type 105, or an empty string, never null, when
	 * there is none.
	 */
	private String lookForCloudCaseId( LinkedList<ImageAttrib> imAttribs ) {
		String cloudCaseId = "";
		for (ImageAttrib imAttrib : imAttribs){
			if (imAttrib.getAttribType() == 105){
				cloudCaseId = imAttrib.getStringValue();
				break;
			}
		}
		return cloudCaseId;
	}

	/**
	 * Same fetch, decrypt, check and convert steps as openDownlodedCloudCase, but returns the
	 * resulting stream. Returns null when the service gives no stream or any step fails; the
	 * fetched stream is always closed.
	 */
	public ByteArrayInputStream getCaseContentXML(String zipFilename, String casePwd, CloudCaseParams caseParams) {
		boolean extractFolder = true;

		//fetch from server & decrypt
		InputStream inputStream = m_CloudServices.getXMLFileAsStream(zipFilename);
	    byte[] xmlBytes = new byte[0];
	    ByteArrayInputStream byteInputStream = null;
		if (inputStream != null){
			try {
				xmlBytes =  CloudTools.decryptFile(inputStream, casePwd, caseParams);
				DicomTools.checkContentXml(xmlBytes, CASE_CLASSES, DicomTools.CONTENT_METHODS);
				byteInputStream   = new ByteArrayInputStream(DicomTools.toIntPropertyElements(xmlBytes));
			} catch (Exception ex) {
				System.out.println("Failed to handle xml inputStream or serializer");
				ex.printStackTrace(System.out);
				return null;
			}
			finally {
				try {
					if (inputStream != null) {
							inputStream.close();
					}
				} 
				catch( Exception exfl ) {
					RxLogWriter.writeLogMsg( "Error closing inputstream." );
					exfl.printStackTrace( System.out );
				}
			}
		}
		return byteInputStream;
	}
    	
	protected void receiveFile(final int fileSize, final String senderEmail, final Person dbPerson, final String zipFilename, final int fileType, final String containerOfSender, final String casePwd, final CloudCaseParams caseParams) {
        // The bar starts at 3 with its percentage text shown; TaskProg then reports progress
        // through propertyChange.
        m_progressBar.setValue( 3 );
        m_progressBar.setStringPainted( true );
		m_taskProg = new TaskProg();
		// TaskProg receives the size multiplied by 1024: 500 from the table becomes 512000.
		m_taskProg.setFileSize(fileSize * 1024);
		m_taskProg.addPropertyChangeListener(this);
		m_taskProg.execute();
        
		Thread send = new Thread( new Runnable() {

			public void run() {
				String HTML_BEGIN = "<html>";
				String HTML_END = "</html>";
				String HTML_BR = "<br />";
		    	
				try {
					m_DownloadInProgress = true;
					int fileNum = 0; 				// .zip = 0th file
					// splitCount gives the number of extra parts, and values above 99 have 100
					// subtracted. With a count of 2 and "case.zip", the parts are case.zip,
					// case.z01 and case.z02; part 12 would be case.z12.
					int fileNums = CloudTools.splitCount(fileType); 	// .z01 = 1st file
					
					if(fileNums>99){
						fileNums = fileNums - 100;
					}
					int nRes = 0;
					String fileNameStr = null;
					
					// The base name is everything before the last dot, so zipFilename must contain
					// a dot or substring throws into the catch below.
					int numSuff = zipFilename.lastIndexOf(".");
					String fileNamebase = zipFilename.substring(0, numSuff);
					boolean downloadOK = true;
					for (int i = 0; i <= fileNums ;i++){
						if (i == 0){
							fileNameStr = fileNamebase + ".zip";
						}
						else if (i > 0 && i < 10){
							fileNameStr = fileNamebase + ".z0" + Integer.toString(i);
						}
						else{
							fileNameStr = fileNamebase + ".z" + Integer.toString(i);
						}
						RxLogWriter.writeLogMsg("Cloud: Importing file " + fileNameStr);
						nRes = m_CloudServices.importFileWS(senderEmail, fileNameStr, fileNum, containerOfSender, m_taskProg);
						
						// Only results 200 and 206 count as success. Any other result cancels the
						// progress task, resets the bar, shows a message chosen by the result
						// value and marks the download failed.
						if( nRes != 200 && nRes != 206){
							RxLogWriter.writeLogMsg("Cloud: Import failed. Error " + nRes);
							System.out.println(" Error when receiving file : " + fileNameStr + " Err: "+  Integer.toString(nRes));
							m_taskProg.cancel(true);
							downloadOK = false;
							m_progressBar.setValue( 0 );
							if (nRes == 500){
								JOptionPane.showMessageDialog(null,
										HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR + ResBase.E_SERVER_UNABLE_TO_PROCESS + " (" + Integer.toString(nRes) + "). " + ResBase.L_TRY_AGAIN_LATER + HTML_BR,
										ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
							}
							else if (nRes == 503){
								JOptionPane.showMessageDialog(null,
										HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR + ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" + RxText.E_ERROR
										+ " " + Integer.toString(nRes) + ")." + HTML_BR + ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS + HTML_END,
										ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
							}
							else if (nRes == 417){
								JOptionPane.showMessageDialog(null,
										HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR + ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" + RxText.E_ERROR
										+ " " + Integer.toString(nRes) + ")." + HTML_BR + ResBase.E_UNDER_HEAVY_TRAFFIC + " "
										+ ResBase.L_TRY_AGAIN_LATER + HTML_END,
										ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
							}
							else if (nRes == 204){
								JOptionPane.showMessageDialog(null,
										HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR + ResBase.E_NO_CONTENT_RECEIVED + " (" + RxText.E_ERROR
										+ " " + Integer.toString(nRes) + ")." + HTML_BR + ResBase.L_CHECK_NETWORK_AND_PROXY + HTML_END,
										ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
							}
							else{
								RxLogWriter.writeLogMsg("Cloud: Export failed. Error " + nRes);
								JOptionPane.showMessageDialog(null, ResBase.ERR_DOWNLOAD_FAILED + " (" + RxText.E_ERROR + " " + Integer.toString(nRes) + ")",
										ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
							}
						}
					}

					if ( downloadOK ){

						// The received-case reload starts on its own thread before the import runs
						// here on the worker.
						onGetReceivingCases();
		        		processCloudDownload(dbPerson, zipFilename, fileType, casePwd, senderEmail, caseParams);
		        		m_progressBar.setValue(0);
		    			
		    			if (!m_taskProg.isDone()) {
		    				m_taskProg.cancel(true);
		    				System.out.println("Try to cancel task");
		    			}
			        		

			        	// Delete case zip file
			        	File fReceived = new File(zipFilename);
			        	if(fReceived != null && fReceived.exists()){
			        		RxLogWriter.writeLogMsg("Cloud: Deleting file:" + fReceived.getAbsolutePath());
			        		fReceived.delete();
			        	}
			        	else{
			        		RxLogWriter.writeLogMsg("Cloud: Could not find file \""+zipFilename+"\" for deleting!");
			        	}
		        	}
		    	
					m_DownloadInProgress = false;
				}
				catch( Exception ex ) {
	    			// On an exception the task is cancelled if still running and the guard is
	    			// cleared, so a new download can start.
	    			if (!m_taskProg.isDone()) {
	    				m_taskProg.cancel(true);
	    				System.out.println("Try to cancel task");
	    			}
	    			m_DownloadInProgress = false;
				}
			}
        });

		// The check happens on the calling thread, while the flag is set only once the worker
		// runs; a second call in between can still start a download.
		if( ! m_DownloadInProgress ) { // Don't start download if previous one is in progress
				send.start();
		}
		else {
			JOptionPane.showMessageDialog( null, "Download already in progress", 
					ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE );
		}
    }
	
	public void onGetReceivingCases(){
		// Runs on a new thread: it subscribes the connection, marks the list as updating and
		// detaches the click listener. When a list is available, parseAndPopulateReceivingCases
		// fills the table, reattaches the listener and unsubscribes.
		Thread getReceivingCases = new Thread() {
			public void run() {
				m_CloudServices.subscribeConnection();
				m_updatingReceivingCases = true;
				m_caseTable.removeMouseListener(m_TableListener);

				int dateFrom = 0;
				boolean caseListAvailable = m_CloudServices.getReceivingCasesXmlInputStream(dateFrom);
				
				if (caseListAvailable){
					List<CloudFileXML> filesToShow = m_CloudServices.getReceivingCasesToShow();
					long caseListTimestamp = m_CloudServices.getReceivingCasesTimestamp();
					parseAndPopulateReceivingCases(filesToShow, caseListTimestamp);
					m_updatingReceivingCases = false;
					return;
				}
				
				m_updatingReceivingCases = false;
			}
		};
		getReceivingCases.start();
        
	}

	/**
	 * Starts at -1, so the first call always rebuilds the list.
	 */
	private Long m_recCaseListTimestamp = -1L;
	/**
	 * Builds the receiving case list from the cloud files, unless the list
	 * timestamp is unchanged and the list is already populated, and shows it in the table.
	 * @param cloudFiles
	 * @param newCaseListTimestamp
	 */
	private void parseAndPopulateReceivingCases( List<CloudFileXML> cloudFiles, long newCaseListTimestamp ) {
		// If list was empty or timestamp changed, got new list
		if( newCaseListTimestamp != m_recCaseListTimestamp || m_caseList == null || m_caseList.isEmpty() ) {
			// A timestamp of 0 or below does not replace the stored one. The list is rebuilt when
			// the timestamp differs from the last one or the list is null or empty; otherwise the
			// current rows are shown again.
			m_recCaseListTimestamp = newCaseListTimestamp > 0 ? newCaseListTimestamp : m_recCaseListTimestamp;
			m_caseList = new ArrayList<CCloudCase>();
			CloudFileXML file = null;
			CCloudCase cCase = null;
			boolean show = false;
			String casePwd = "";
			System.out.println("Reading receiving cases xml...");
			
	    	try{ 
				boolean viewerPackage = false;
				ListIterator itr = cloudFiles.listIterator();						
				while (itr.hasNext()){ 
					casePwd = "";
					file = (CloudFileXML) itr.next();
					int fileType = file.getFileType();
					
					viewerPackage = CloudTools.viewerPackage(fileType);
		
					show = false;
					String prvKey = m_App.getCurrentUser().getCPerson().getPrivateKey();
					// A password that is neither null nor "None" in any case is used as the zip
					// password. It is first decrypted with the private key when the file type says
					// it is stored encrypted.
					if( file.getFilePW() != null &&
						file.getFilePW().compareToIgnoreCase( "None" ) != 0 ) {	// Zip file has password
						casePwd = CloudTools.casePasswordCrypted( fileType ) ?  
								CloudTools.decryptPassword(file.getFilePW(), prvKey) : file.getFilePW();	// Decrypt the password if needed
					}
		
					// Viewer packages are never listed.
					if( ! viewerPackage ) {
			    		cCase = new CCloudCase();
			    		boolean caseObsolete = false;
		
			    		cCase.setFilePW(casePwd);
			    		cCase.setFileType(fileType);
			    		int encMethod = file.getEncMethod();
			    		cCase.setEncMethod(encMethod);
			    		CloudCaseParams caseParams = new CloudCaseParams(encMethod);
		
			    		String patientName = file.getPatientName();
			    		String decryptedName = "";
			    		if (patientName != null){
			    			// Name and description are decrypted with the case password. If either
			    			// fails, the text becomes "***" and the case is marked obsolete, which
			    			// hides it below.
			    			decryptedName = CloudTools.decryptString(patientName, casePwd, caseParams);
			    			    			
			    			if (decryptedName == null){
								decryptedName = "***";	// showed in case list as this when the name could not be decrypted
			    				caseObsolete = true;
			    			}
			    		}
			    		
			    		String description = file.getCaseDescription();
			    		String decryptedDesc = "";
			    		if (description != null){
			    			decryptedDesc = CloudTools.decryptString(description, casePwd, caseParams);
			    			
			    			if (decryptedDesc == null){
								decryptedDesc = "***";	// showed in case list as this when the description could not be decrypted
			    				caseObsolete = true;
			    			}
			    		}
			    		
			    		// The size text is parsed as a double and truncated: "1234.9" gives 1234.
			    		int fileSize = (int)Double.valueOf(file.getFileSize()).doubleValue();
			    		
			    		cCase.setPatientName(decryptedName);
		
			    		int fileStatus = file.getFileStatus(); // "Obsolete" = 7
			    		
			    		// Statuses 2, 3 and 4 are shown; 5 and 6 only when a download date exists;
			    		// values below 2 are hidden. Status 7 or a failed decryption hides the
			    		// case as obsolete regardless of the earlier choice.
			    		if( fileStatus == 2 ) { // UPLOADED
			    			show = true;
			    			cCase.setFileStatus( ResBase.L_UPLOADED );
			    		} 
			    		else if( fileStatus < 1 ) { // UPLOADING
			    			show = false;
			    		}
			    		else if ( fileStatus == 1 ) { // PREPARING
			    			show = false;
			    		}
			    		else if( fileStatus == 4 ) { // DOWNLOADED
			    			show = true;
			    			cCase.setFileStatus( ResBase.L_DOWNLOADED );
			    		} 
			    		else if( fileStatus == 3 ) { // DOWNLOADING
			    			show = true;
			    			cCase.setFileStatus( ResBase.L_DOWNLOAD_IN_PROGRESS );
			    		} 
			    		else if( fileStatus == 5 && file.getDownloadDate() > 0 ) { // DELETED
			    			show = true;
			    			cCase.setFileStatus( ResBase.L_DELETED );
			    		} 
			    		else if( fileStatus == 6 && file.getDownloadDate() > 0 ) { // DELETING
			    			show = true;
			    			cCase.setFileStatus( ResBase.L_DELETE_IN_PROGRESS );
			    		}
			    		if (fileStatus == 7 || caseObsolete){  //Obsolete
			    			show = false;
			    			caseObsolete = true;
			    			cCase.setFileStatus( ResBase.L_OBSOLETE );
			    		}
		
			    		if( show ) {
			        		String email = file.getSenderEmail();
			        		if (email == null){
			        			email = "***";
			        		}
			        		cCase.setEmail(email);
			        		
			        		int dateElem = file.getCreateDate();
			        		int timeElem = file.getCreateTime();
			        		String val[] = { "", "" }; // adjusted date, adjusted time
			
			        		String valDate = "";
			        		String valTime = "";
			        		
			        		// Create and download date and time are converted from the "CST" zone
			        		// to local time only when both are positive; otherwise empty text is
			        		// shown while the raw values are kept.
			        		if (dateElem > 0 && timeElem > 0){
			        			val = RxTimeTools.formatDateAndTimeToLocalTimezone(dateElem, timeElem, "CST");
				        		valDate = val[0];
				        		valTime = val[1];
			        		}
			        		cCase.setCreateDate(valDate, dateElem);
			        		cCase.setCreateTime(valTime, timeElem);
			
			        		dateElem = file.getDownloadDate();
			        		timeElem = file.getDownloadTime();
			
			        		valDate = "";
			        		valTime = "";
			        		if (dateElem > 0 && timeElem > 0 ){
			        			val = RxTimeTools.formatDateAndTimeToLocalTimezone(dateElem, timeElem, "CST");
			        			valDate = val[0];
				        		valTime = val[1];
			        		}
			        		cCase.setDownloadDate(valDate, dateElem);
			        		cCase.setDownloadTime(valTime, timeElem);
		
			        		cCase.setFileSize(fileSize);
			        		cCase.setCaseDescription(decryptedDesc);
			        		cCase.setFileName(file.getFileName());	// This is the zip file name
			        		String containerName = file.getContainerName();
			        		if (containerName == null){
			        			containerName = "***";
			        		}
			        		cCase.setContainerName(containerName);
		
			        		m_caseList.add(cCase);
			    		}
					}
				}
			}
	    	catch(Exception e){
				// A failure stops the loop; rows added so far are kept and shown.
				RxLogWriter.writeLogMsg("Exception " +e.getClass()+ " occurred while reading case infos.");
			}
	    	
	    	if (m_caseList.isEmpty()) {
	    		System.out.println("(DEBUG) case list empty!!!");
	    	}
	    	
		}
    	
    	// Runs on every call, including when the list was not rebuilt, then reattaches the click
    	// listener and releases the connection subscribed in onGetReceivingCases.
    	m_caseTable.setTableData(m_caseList);
		m_caseTable.validate();
		m_TablePanel.validate();
		m_caseTable.addMouseListener(m_TableListener);
		
		m_updatingReceivingCases = false;
		m_CloudServices.unSubscribeConnection(false);
	}
    
	/**
	 * Receives TaskProg's progress events and shows the value in the bar; other properties are
	 * ignored.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			m_progressBar.setValue(progress);
		}
	}
   
	public void updateFieldInReceivingCasesList(final String filename, final String newStatus) {
	    // Skipped while the panel is hidden or a rebuild is running; the change runs later on the
	    // event thread and updates every row with this file name.
	    if( m_TablePanel.isVisible() && ! m_updatingReceivingCases ) {
		    SwingUtilities.invokeLater(new Runnable(){
		        public void run(){
		     		for( CCloudCase cc : m_caseList ) {
			    		if ( filename.equals( cc.getFileName() ) ) {
							cc.setFileStatus( newStatus );
						}
			    	}
		     		// The listener is detached while the table data is replaced, as in the rebuild
		     		// path.
		     		m_caseTable.removeMouseListener(m_TableListener);
			    	m_caseTable.setTableData(m_caseList);
					m_caseTable.onTableChanged();
					m_caseTable.addMouseListener(m_TableListener);
		        }
		    });
	    }
	}
	
	private void testFindPatient() throws Exception {
	}
    
    /**
     * Returned by getGeneratedPersonResults in test mode; null until assigned.
     */
    LinkedList<Person> generatedPersons = null;
    private LinkedList<Person> getGeneratedPersonResults() {
    	return generatedPersons;
    }

    /**
     * Type 1 gives three persons with the same name: one without an external id, one without a
     * birth date, and one with both. Together they reach each candidate branch of findPatient. Any
     * other type gives an empty list.
     */
    private LinkedList<Person> generatePersonResults(int type) {
    	LinkedList<Person> list = new LinkedList<Person>();
    	
    	if (type == 1) {
        	Person p = new Person();
    		p.setPersonID(1);
    		p.setFirstName("Bo");
    		p.setLastName("Derek");
    		p.setDateOfBirth(19701122);
    		p.setExternalID(null);
    		list.add(p);
    		p = new Person();
    		p.setPersonID(2);
    		p.setFirstName("Bo");
    		p.setLastName("Derek");
    		p.setDateOfBirth(0);
    		p.setExternalID("pmc3_555");
    		list.add(p);
    		p = new Person();
    		p.setPersonID(3);
    		p.setFirstName("Bo");
    		p.setLastName("Derek");
    		p.setDateOfBirth(19701122);
    		p.setExternalID("pmc3_555");
    		list.add(p);
    	}

    	return list;
    }
    
    /**
     * Builds a test-mode panel, without services or GUI, and calls testFindPatient on it.
     */
    public static void main(String[] args) throws Exception {
    	CloudManagementTabPanel cm = new CloudManagementTabPanel();
    	cm.testFindPatient();
    }
    
}
