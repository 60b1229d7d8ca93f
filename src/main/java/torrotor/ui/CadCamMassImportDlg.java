/*
 * Shows a modal dialog that either hands one CAD/CAM case to CadCamImportDlg or batch-imports
 * whole patient folders. In patient mode, Browse scans the chosen folders for case directories
 * under a "restorations" subfolder and stores the hits in ccPatients. tryEnableImportButton
 * enables Next in case mode, and in patient mode only after a browse found cases. On Next,
 * launchPatientsImport derives names and a unique id for each folder. It then imports every case,
 * either through a prompting CadCamImportDlg or headlessly through CadCamLauncher, and disposes
 * the dialog.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import renvitec.types.ImgLoader;
import renvitec.ui.MainImageFrame;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Perform mass import of CadCam cases (single or multiple). 
 * CadCam case files are saved in separate directories as scanIds,
 * those are found under each patient folder.
 *
 */
public class CadCamMassImportDlg extends RxDialog{
	
	protected Frame m_Owner = null;
	protected ImgLoader m_ImgLoader = null;
	protected CUser m_CUser = null;
	protected CPatient m_CurrentCPatient = null;
	protected CPatient m_NewCPatient = null;
	protected CPatient m_SelectedCPatient = null;
	protected MainImageFrame m_ImageFrame = null;
	protected IRxApplication m_App = null;
	protected IImagingProxy m_ImagingProxy = null;
	protected IResourceProxy m_ResourceProxy = null;
	protected IBaseProxy m_BaseProxy = null;
	private ICadCamServices m_CadCamService = null;
	protected String m_ClientAeTitle = null;
	protected int m_ClientWsID = 0;
	/**
	 * Start folder for the chooser, moved to the parent of the first chosen item after each
	 * browse.
	 */
	private File m_browsingDir;
	/**
	 * Patient folders holding at least one recognised case directory; rebuilt from empty on every
	 * browse and read by launchPatientsImport.
	 */
	private ArrayList<CadCamPatient> ccPatients;
	/**
	 * Set true only by a browse that found at least one patient folder; stays false until then.
	 */
	private boolean m_pathSelectionValid;
	
	private RxTextField m_CadCamPatientDirFile;
	private Border m_originalPathBorder;
	
	//Import type selection
	private ButtonGroup m_patientPromptGroup;
	/**
	 * Decides how launchPatientsImport treats each case: this one shows a CadCamImportDlg per
	 * case, while patientGenAuto creates the patient and imports headlessly.
	 */
	private JRadioButton patientGenPrompt;
	private JRadioButton patientGenAuto;
	private ButtonGroup m_importTypePromptGroup;
	//Case import selected as default - single patient import not selected
	private JRadioButton impPatientsPrompt;
	private JRadioButton impCasePrompt;
	
	/**
	 * Shows how many patient folders the last browse accepted.
	 */
	private JLabel m_patientAmountLabel;
	private JButton m_browseButton;
	
	public CadCamMassImportDlg(Frame owner, ImgLoader imgLoader, CUser cuser, CPatient currentCPatient, MainImageFrame mainImageFrame, IRxApplication app, IImagingProxy imgProxy, IResourceProxy resProxy, IBaseProxy baseProxy, String clientAeTitle, int clientWsID){
		super(owner, "Import CAD/CAM Case or Patients", true, true);
		this.m_Owner = owner;
		this.m_ImgLoader = imgLoader;
		this.m_CUser = cuser;
		this.m_CurrentCPatient = currentCPatient;
		this.m_ImageFrame = mainImageFrame;
		this.m_App = app;
		this.m_ImagingProxy  = imgProxy;
		this.m_ResourceProxy  = resProxy;
		this.m_BaseProxy  = baseProxy;
		this.m_ClientAeTitle = clientAeTitle;
		this.m_ClientWsID = clientWsID;
		this.m_CadCamService = (ICadCamServices)this.m_App.getServiceProvider(ICadCamServices.class);
		this.m_browsingDir = new File("C:\\");
		this.ccPatients = new ArrayList<CadCamPatient>();
		// Must run before the two calls below, which read the radio buttons and m_ButtonOK that it
		// creates.
		greateGUI();
		
		//Sets the default import mode selection
		onToggleSelection();
		tryEnableImportButton();
		
	}
	
	/**
	 * Builds the dialog: the case option, then the indented patient block with browse, found-count
	 * and generation choices, then OK/Cancel.
	 */
	private void greateGUI(){	
		JPanel paddPanel = new JPanel(new BorderLayout());
		JPanel content = PanelFactory.createEmptyPanel(1);
	    
		///////// CASE IMPORT ///////////
		impCasePrompt = new JRadioButton("Import single CAD/CAM Case");
		// Case import is the default, so Next is enabled as soon as the dialog opens.
		impCasePrompt.setSelected(true);
		impCasePrompt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				onToggleSelection();		
			}
		});
		///////// END CASE IMPORT ///////////
		
		///////// PATIENT IMPORT ///////////
		impPatientsPrompt = new JRadioButton("Import one or more CAD/CAM Patients");
		impPatientsPrompt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				onToggleSelection();		
			}
		});
		m_importTypePromptGroup = new ButtonGroup();
		m_importTypePromptGroup.add(impCasePrompt);
		m_importTypePromptGroup.add(impPatientsPrompt);
		
		content.add(impCasePrompt);
		content.add(Box.createVerticalStrut(5));
		
		//Wraps for indentation offset
		JPanel contentImpPatientsOuter = PanelFactory.createEmptyPanel(0);
		JPanel contentImpPatients = PanelFactory.createEmptyPanel(1);
		// An empty-title border just draws a frame around the patient options.
		contentImpPatients.setBorder( new TitledBorder( "" ) );  
		//Indented under import patients prompt
		JPanel filePanel = PanelFactory.createEmptyPanel(0);
		
		JLabel fileLabel = new JLabel("Select one or more existing CAD/CAM patient folder(s)");
		m_browseButton = new JButton(ResImg.L_BROWSE);
		m_browseButton.addActionListener( new AbstractAction() {
		    public void actionPerformed( ActionEvent ae ) {
		    	onSelectCadCamDir();		      
		    }
		} );
		
		filePanel.add(fileLabel);
		filePanel.add(Box.createHorizontalStrut(10));
		filePanel.add(m_browseButton);
		contentImpPatients.add(filePanel);
		
		m_patientAmountLabel = new JLabel("Patient folders with cases found: ");
		contentImpPatients.add(m_patientAmountLabel);
		contentImpPatients.add(Box.createVerticalStrut(10));
		JPanel promptOptionPanel = PanelFactory.createEmptyPanel(1);
		
		patientGenPrompt = new JRadioButton("Prompt for each patient");
		patientGenPrompt.setSelected(true);
		patientGenAuto = new JRadioButton("Auto generate each patient info");
		m_patientPromptGroup = new ButtonGroup();
		m_patientPromptGroup.add(patientGenPrompt);
		m_patientPromptGroup.add(patientGenAuto);
		promptOptionPanel.add(patientGenPrompt);
		promptOptionPanel.add(patientGenAuto);
		
		contentImpPatients.add(promptOptionPanel);
		
		// The strut indents the framed patient options under the patient radio button.
		contentImpPatientsOuter.add(Box.createHorizontalStrut(19));
		contentImpPatientsOuter.add(contentImpPatients);
		
		content.add(impPatientsPrompt);
		JPanel closePatientsInfoPanel = PanelFactory.createEmptyPanel(0);
		closePatientsInfoPanel.add(Box.createHorizontalStrut(20));
		
		JLabel infoText = new JLabel("(All patients must be closed to use this option)");
		// Patient import is offered only when no patient is currently open; otherwise the option
		// is disabled and its note greyed.
		if(this.m_CurrentCPatient == null){
			impPatientsPrompt.setEnabled(true);
		}
		else{
			impPatientsPrompt.setEnabled(false);
			infoText.setForeground(Color.gray);
		}

		closePatientsInfoPanel.add(infoText);
		content.add(closePatientsInfoPanel);
		content.add(Box.createVerticalStrut(5));
		content.add(contentImpPatientsOuter);
		///////// END PATIENT IMPORT ///////////
		
		paddPanel.add(content, BorderLayout.CENTER);
		
		add(paddPanel);
		addOkCancelPanel();	
		// The OK button acts as Next and starts disabled; tryEnableImportButton decides when to
		// enable it.
		m_ButtonOK.setText(ResImg3D.L_NEXT);
		m_ButtonOK.setEnabled(false);
		m_ButtonOK.addActionListener( new AbstractAction() {
	        public void actionPerformed( ActionEvent ae ) {
	            onButtonOkPress();
	        }
		} );
		m_ButtonCancel.addActionListener( new AbstractAction() {
		    public void actionPerformed( ActionEvent ae ) {
		    	onButtonCancelPress();		      
		    }
		} );
		pack();
		
	}
	
	/**
	 * Enables Browse and the two generation choices only in patient mode, then rechecks whether
	 * Next may be enabled.
	 */
	private void onToggleSelection(){
		boolean patientImportSelected = impPatientsPrompt.isSelected();
		
		m_browseButton.setEnabled(patientImportSelected);
		patientGenPrompt.setEnabled(patientImportSelected);
		patientGenAuto.setEnabled(patientImportSelected);
		
		tryEnableImportButton();
	}
	
	private void onButtonOkPress(){
		boolean caseImportSelected = impCasePrompt.isSelected();

		if(caseImportSelected){
			// The single-case dialog is shown on its own thread, so this dialog can be disposed at
			// once instead of waiting for that dialog to close.
			Thread importThread = new Thread() {
	            public void run() {
	            	CadCamImportDlg importDlg = new CadCamImportDlg(m_Owner, m_ImgLoader, m_CUser, m_CurrentCPatient, m_ImageFrame, m_App, m_ImagingProxy, m_ResourceProxy, m_BaseProxy, m_ClientAeTitle, m_ClientWsID);
					importDlg.setVisible(true);
	            }
	        };
	        importThread.start();
			//Dispose mass import dialog
	        dispose();
		}
		else{		
			//Batch import of patients found under import path, does the import on this same dialog thread.
			launchPatientsImport();
		}
		
	}
	
	/**
	 * Runs on the calling thread and blocks until every case of every found patient folder has
	 * been handled, then disposes the dialog.
	 */
	private void launchPatientsImport(){
		// Shared across all folders in this run so that two folders never receive the same patient
		// id.
		ArrayList<String> usedPatientIds = new ArrayList<String>();
		for(CadCamPatient ccPatient : ccPatients){
			ArrayList<File> scanIdDirs = ccPatient.getScanIdDirs();
   	
	        String patientFolderName = ccPatient.getPatientDir().getName();

	        CPatient cpatient = null;
	        String firstName = "";
	        String lastName = "";
	        String patientId = "";
        
	        // Example: "Smith John" gives last "Smith", first "John"; "Smith - John Paul" uses the
	        // " - " split, giving last "Smith", first "John Paul"; "A B C" splits at index 1,
	        // giving last "A", first "B C"; "Madonna" fills both names. A name of only spaces
	        // splits to an empty array and leaves both names empty.
	        String[] patientNameParts = patientFolderName.split(" ");
	        String[] patientNameParts2 = patientFolderName.split(" - ");
	        if(patientNameParts.length > 0){
	        	if(patientNameParts.length == 1){
	        		firstName = patientNameParts[0];
	        		lastName = patientNameParts[0];
	        	}
	        	else if(patientNameParts2.length > 1){
	        		lastName = patientNameParts2[0];
	        		for(int i = 1; i < patientNameParts2.length ; i++){
	        			firstName = firstName + " " + patientNameParts2[i];
	        		}
	        	}
	        	else{
	        		int middleOfNameparts = patientNameParts.length/2;
	        		for(int i = 0; i < middleOfNameparts; i++){
	        			lastName = lastName + " " + patientNameParts[i];
	        		}
	        		for(int i = middleOfNameparts; i < patientNameParts.length; i++){
	        			firstName = firstName + " " + patientNameParts[i];
	        		}
	        	} 		
	        }
	        //Inject first name to last name if that was empty
	        if(firstName.isEmpty()){
	        	firstName = lastName;
	        }
	        //Inject last name to first name if that was empty
	        if(lastName.isEmpty()){
	        	lastName = firstName;
	        }	        
	        		
        	// Removes the leading space that the concatenation loops add.
        	firstName = firstName.trim();
        	lastName = lastName.trim();
        	
        	// The patient id is built from the folder's modification time; folders changed in the
        	// same second get a numbered suffix so their ids stay distinct.
        	Calendar lastModifiedDate = Calendar.getInstance();
        	Long lastModified = ccPatient.getPatientDir().lastModified(); 
        	lastModifiedDate.setTimeInMillis(lastModified);
    		String lastModifiedString = RxTimeTools.getDateString(lastModifiedDate) + "_" + RxTimeTools.getTimeString(lastModifiedDate);
        	
        	patientId = lastModifiedString;
        	int idSuffix = 2;
        	// Example: a folder with the same modification second as an earlier one gets the
        	// suffix "_2", and a third such folder gets "_3".
        	while(usedPatientIds.contains(patientId)){
        		patientId = lastModifiedString + "_" + idSuffix++;
        	}
        	usedPatientIds.add(patientId);
	        
			System.out.println("scanIdDirs size: " + scanIdDirs.size());
			
    		// cpatient starts null for each folder and carries over between its cases, so later
    		// cases of a folder attach to the patient made for an earlier one.
    		for(File scanIdDir : scanIdDirs){
    			// Prompt mode: each case opens a modal CadCamImportDlg prefilled with the case
    			// folder, the patient so far and the derived names and id. The patient it returns,
    			// possibly null, is passed to the next case of the same folder.
    			if(patientGenPrompt.isSelected()){
        			//Single case import with shaded patient creation dialog
        			
        			CadCamImportDlg importDlg = new CadCamImportDlg(this.m_Owner, this.m_ImgLoader, this.m_CUser, null, this.m_ImageFrame, this.m_App, this.m_ImagingProxy, this.m_ResourceProxy, this.m_BaseProxy, this.m_ClientAeTitle, this.m_ClientWsID, scanIdDir, cpatient, firstName, lastName, patientId);
    				cpatient = importDlg.setVisibleAndReturnResultPatient();
    				if(cpatient != null){
    					System.out.println("Case imported for patient: " + cpatient.getPersonID());
    				}				
        		}
    			else if(patientGenAuto.isSelected()){
        			//Batch import headless
        			
        			if(cpatient == null){
        				//No patient was created yet with this file/directory or failed
        				cpatient = CadCamImportDlg.createNewPatient(m_Owner, m_ResourceProxy, firstName, lastName, patientId);
					}
	        		
	        		String scanId = scanIdDir.getName();
	    			if(cpatient != null){		
	    				String fpathpar = scanIdDir.getAbsolutePath();
	    					    					
	    				// Every headless import runs in new-from-file mode with no existing case
	    				// image.
	    				int runningMode = CadCamLauncher.RUN_MODE_NEW_FROM_FILE; 
	    				CImage caseCimage = null;
	    				
	    				// The folder holding the patient folders is passed as the base path,
	    				// together with the patient folder name and scanId.
	    				File baseCasePath = ccPatient.getPatientDir().getParentFile();    				
	    				
	    				// Called for every case so the 3D module's current patient is the one this
	    				// case is imported into.
	    				Img3DModule img3dModule = ensure3DModuleInited(cpatient);        				                            
	                    LinkedList<CImage> importedSTLs = new LinkedList<CImage>();
	                    //Temporary folder for the case zip file
			            String zipFolderStr = FileTools.getTempDir() + FileTools.getFileSeparator() + "CadCamTemp";
			            File zipFolder = new File(zipFolderStr);
			            
			            if(!zipFolder.isDirectory()){
			            	zipFolder.mkdirs();
			            }
			            
			            String zipFileStr = zipFolderStr + FileTools.getFileSeparator() + scanId + ".zip";			            
			            String basePath = baseCasePath != null ? baseCasePath.getAbsolutePath() : null; 
			            String patientDirName = ccPatient.getPatientDir() != null ? ccPatient.getPatientDir().getName() : null;
			            
			            // 0 when the server time could not be fetched.
			            long serverTimestamp = getServerTime();
	    				
	    				caseCimage = CadCamLauncher.importCadcamContents(img3dModule, caseCimage, cpatient, importedSTLs, fpathpar, null, basePath, patientDirName, scanId, zipFileStr, runningMode, null, serverTimestamp, true);
	    				
	    			}
	    			else{
	    				System.out.println("Was not able to import case '" + scanId + "' as patient creation failed.");
	    			}           			
        		}
    		}
		}
		System.out.println("CAD/CAM patients import done.");
		this.dispose();
	}    	
	    
	    /**
	     * Returns the server clock in milliseconds from the application's base proxy; any failure
	     * is logged and yields 0.
	     */
	    private long getServerTime(){
	    	long serverTimestamp = 0;
	    	try {
	    		serverTimestamp = m_App.getBaseProxy().getServerTime().m_Millis;							
			} catch (RemoteException re) {
				RxLogWriter.writeLogMsg("Failed to get server time: " + re.getMessage());
			}
			catch(Exception e){
				RxLogWriter.writeLogMsg("Failed to get server time: " + e.getMessage());
			}
	    	
	    	return serverTimestamp;
	    }
	
	private void onButtonCancelPress(){
		dispose();
	}
	
	/**
	 * Clears ccPatients before the chooser opens, so a cancelled or empty selection leaves no
	 * patients, shows the error message and keeps Next disabled in patient mode.
	 */
	private void onSelectCadCamDir(){
		ccPatients = new ArrayList<CadCamPatient>();
		
		UITools.setSystemLookAndFeel();
		RxFileFilter ff = new RxFileFilter(new String[]{""});
		//Configures the file/dir chooser for importing patients
		File[] files = UITools.openFileChooser( this.m_App.getMainFrame(), ff, this.m_browsingDir, "Select one or more existing CAD/CAM patient folder(s)",
		                                                        RxText.L_OPEN, true, true, false, true, true);
		
		if(files != null && files.length > 0){
			// Remembers the parent of the first selection so the next browse opens there.
			this.m_browsingDir = files[0].getParentFile() != null ? files[0].getParentFile() : new File("C:\\");
			
			for(File patientDir : files){
				
				if(patientDir != null && patientDir.isDirectory()){
					
					ArrayList<File> scanIdDirs = new ArrayList<File>();

					File[] patientContents = patientDir.listFiles();
					
					//Sifts out non-case folder contents
					for(File fileUnderPatient : patientContents){
						
						// Only a subfolder named "restorations", in any letter case, is searched;
						// the expected layout is patientDir/restorations/<scanId>/.
						if(fileUnderPatient.isDirectory() && fileUnderPatient.getName().equalsIgnoreCase("restorations")){
									
							File[] scanIdPaths = fileUnderPatient.listFiles();
		
							//Loops through each scanId subfolder
							for(File scanIdPath : scanIdPaths){
								if(scanIdPath.isDirectory()){
									
									String INVENTORY_FILE = "inventory.txt";
									String PERSISTENCE_FILE = "persistence.db";
									String D4D_EXTENSION = "d4d";
									
									LinkedList<File> dirFiles = FileTools.findFilesFromFolder(scanIdPath, null, false);
									boolean containExpectedFiles = false;
									// A scanId folder counts as a case when any listed file is
									// named inventory.txt or persistence.db, in any case, or ends
									// with "d4d". That suffix check is case-sensitive, so
									// "model.D4D" alone would not qualify.
									for(File file : dirFiles){
										String fileName = file.getName();
										
										if(fileName.equalsIgnoreCase(INVENTORY_FILE)){
											containExpectedFiles = true;
										}
										
										if(fileName.equalsIgnoreCase(PERSISTENCE_FILE)){
											containExpectedFiles = true;
										}
										
										if(fileName.endsWith(D4D_EXTENSION)){
											containExpectedFiles = true;
										}
									}
									if(containExpectedFiles){
										//Is actual import dir
										scanIdDirs.add(scanIdPath);
									}
								}
							}
						}
					}
								
					// A patient folder is kept only when at least one of its scanId folders
					// qualified.
					if(scanIdDirs.size() > 0){
						//Case scanId import folder files found under main import path
						CadCamPatient patient = new CadCamPatient(patientDir, scanIdDirs);
						ccPatients.add(patient);
					}					
				}
			}
		}
		
		// Updates the found-count label and the validity flag that tryEnableImportButton checks.
		if(ccPatients != null && ccPatients.size() > 0){
			//Have imported patients found
			m_pathSelectionValid = true;
			this.m_patientAmountLabel.setText("Patient folders with cases found: " + ccPatients.size());
		}
		else{
			//Had no imported patients found
			m_pathSelectionValid = false;
			this.m_patientAmountLabel.setText("Patient folders with cases found: 0");
			JOptionPane.showMessageDialog(m_Owner, "No CAD/CAM case directories found under selected patient folder(s), please select one or more CAD/CAM patient folder(s)", "CAD/CAM", JOptionPane.ERROR_MESSAGE);
		}	
		
		tryEnableImportButton();		
	}
	
	/**
	 * Case mode always allows Next; patient mode allows it only after a browse found at least one
	 * patient folder.
	 */
	private void tryEnableImportButton(){
		boolean caseImportSelected = impCasePrompt.isSelected();
		
		if(caseImportSelected || (m_pathSelectionValid && ccPatients.size() > 0)){
			m_ButtonOK.setEnabled(true);
		}
		else{
			m_ButtonOK.setEnabled(false);
		}
		this.repaint();
	}
	
	
	@Override
	protected void onOK() {
		
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	/**
     * Sets all buttons to invisible, recursing through panels.
     */
    private void removeDialogButtons( JComponent component ) {
        for( Component comp : component.getComponents() ) {
            if( comp instanceof JButton ) {
                ( (JButton) comp ).setVisible( false );
            }
            else if( ((JComponent)comp).getComponentCount() > 0 ) {
                removeDialogButtons( (JComponent) comp );
            }
        }
    }
    
    /**
     * Returns the registered 3D imaging service if there is one. Otherwise it creates a module and
     * runs initModule, loadServices and createUI in that order before handing it the patient and
     * user. If any step throws, the trace is printed and the instance, if it was constructed, is
     * still returned.
     */
    private Img3DModule ensure3DModuleInited(CPatient cpatient){
        Img3DModule img3dModule = null;
        img3dModule = (Img3DModule)m_App.getServiceProvider(I3DImagingServices.class);
        if(img3dModule==null){
            try{
                img3dModule = new Img3DModule(); //new instance
                img3dModule.initModule(m_App);
                img3dModule.loadServices();
                img3dModule.createUI();
                //send just fetched CPatient to inited Img3DModule
                img3dModule.setPatient(cpatient);
                img3dModule.setUser(m_CUser);
                
                System.out.println("#Img3dModule inited for CAD/CAM import");
            }
            catch(Exception e){
                e.printStackTrace(System.out);
              }
        }//:~ if img3dModule == null
        
        if(img3dModule!=null){
            // Runs for both a reused and a new module, so the module always points at the patient
            // of the case being imported.
            img3dModule.setPatient(cpatient);
        }
        return img3dModule;
    }
    
    /**
     * Pairs one selected patient folder with the scanId folders found under its restorations
     * subfolder.
     */
    class CadCamPatient{
    	//Patient folder under Patients
		
		File patientDir;
		//Immediate subdirectories that have case files
		ArrayList<File> scanIdDirs;
		CPatient linkedPatient;
		
		public CadCamPatient(File patientDir, ArrayList<File> scanIdDirs){
			super();
			this.patientDir = patientDir;
			this.scanIdDirs = scanIdDirs;
		}

		/**
		 * @return the patientDir
		 */
		public File getPatientDir() {
			return patientDir;
		}

		/**
		 * @param patientDir the patientDir to set
		 */
		public void setPatientDir(File patientDir) {
			this.patientDir = patientDir;
		}

		/**
		 * @return the scanIdDirs
		 */
		public ArrayList<File> getScanIdDirs() {
			return scanIdDirs;
		}

		/**
		 * @param scanIdDirs the scanIdDirs to set
		 */
		public void setScanIdDirs(ArrayList<File> scanIdDirs) {
			this.scanIdDirs = scanIdDirs;
		}

		/**
		 * @return the linkedPatient
		 */
		public CPatient getLinkedPatient() {
			return linkedPatient;
		}


		/**
		 * @param linkedPatient the linkedPatient to set
		 */
		public void setLinkedPatient(CPatient linkedPatient) {
			this.linkedPatient = linkedPatient;
		}
		
		
	}
}
