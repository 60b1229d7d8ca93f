/*
 * Modal dialog that writes the selected CAD/CAM case as a .zip archive into a folder and under a
 * base name the user picks. The constructor builds the widgets, then fills the name field either
 * from the patient's names or from the case's name attribute, depending on a numbered setting. The
 * browse chooser and that initial fill both call tryEnableExportButton, which enables Export only
 * for an existing folder and a non-empty name. On Export, exportCadcamCase zips a local temp copy
 * of the scan when that copy's caseinfo timestamp is not older than the server's. Otherwise it
 * writes the raw bytes fetched from the imaging proxy, and the dialog then closes.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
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

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class CadCamExportDlg extends RxDialog
{
	protected java.awt.Frame		m_Owner;
	protected ImgLoader				m_ImgLoader;
	protected CUser					m_CUser;
	protected CPatient				m_CPatient;
	protected MainImageFrame		m_ImageFrame;
	protected IRxApplication		m_App;
	protected IImagingProxy			m_ImagingProxy;
	protected IResourceProxy		m_ResourceProxy;
	/**
	 * Resolved from the application's service provider in the constructor; it is the only source
	 * of the selected case image.
	 */
	private ICadCamServices			m_CadCamService;
	protected java.lang.String				m_ClientAeTitle;
    protected int								m_ClientWsID;

    private RxTextField							m_CadCamDirFile;
	private RxTextField							m_CadCamFileName;
    /**
     * Export target folder; it starts at C:\ and is replaced only when the chooser returns an
     * existing directory.
     */
    private File								m_CaseExportDir;
    private RxTextField 						m_currentPatientName;
    private RxTextField 						m_patFirstName;
    private RxTextField 						m_patLastName;
    private RxTextField 						m_patientId;
    private RxTextField 						m_selectedPatientName;
    static final int							NONE_SELECTED = 0;
    static final int							IMPORT_TO_CURRENT = 1;
    static final int							IMPORT_TO_NEW = 2;
    static final int							IMPORT_TO_SELECTED = 3;
    private int									m_SelectedPatMethod;
    private JPanel 								m_createNewPatOuter;
    private File								m_PatientNamePath;
    private File								m_BaseCasePath;
    private Border								m_originalPathBorder;
    /**
     * Selected case image, fetched on first need and then kept; its attributes supply the fallback
     * file name, the scan id and the server timestamp.
     */
    CImage										m_caseImage;
    /**
     * A value above zero makes the default file name come from the patient's last and first names
     * instead of the case name attribute.
     */
    int 				m_usePatientName = 0;
    String 				m_exportFileName;
    
	/**************************************************************************************************************/
	/**************************************************************************************************************/
	/**************************************************************************************************************/
	
	/*
	 * Contructors and standard functions of the object
	 */
	public CadCamExportDlg (java.awt.Frame Owner, ImgLoader ImageLoader, CUser User, CPatient Patient,
			MainImageFrame ImageFrame, IRxApplication RxApp, IImagingProxy ImagingProxy, IResourceProxy ResourceProxy,
			IBaseProxy BaseProxy, java.lang.String ClientAeTitle, int ClientWsID)
	{
		super (Owner,"Export CAD/CAM Case", true, true);
	
		m_Owner 		= Owner;
		m_ImgLoader 	= ImageLoader;	
		m_CUser 		= User;
		m_CPatient 		= Patient;
		m_ImageFrame 	= ImageFrame;
		m_App 			= RxApp;
		m_ImagingProxy 	= ImagingProxy;
		m_ResourceProxy = ResourceProxy;
        m_ClientAeTitle = ClientAeTitle;
        m_ClientWsID 	= ClientWsID;
        // The service must be available here, since both updateCaseExportAttribs and
        // checkIsCaseSelected call it without a null check.
        m_CadCamService = (ICadCamServices) m_App.getServiceProvider (ICadCamServices.class);
		
        m_CaseExportDir = new File("C:\\");
        m_usePatientName = RxSettings.getGN (56, 0);
        // The widgets must exist before updateCaseExportAttribs writes into the text fields and
        // the OK button.
        greateGUI();
        
        updateCaseExportAttribs();
	}

	/**************************************************************************************************************/
	/**************************************************************************************************************/
	/**************************************************************************************************************/

	private void greateGUI()
	{
		JPanel paddPanel = new JPanel (new BorderLayout());
		
		JPanel exportPanel = PanelFactory.createEmptyPanel (1);
		exportPanel.setBorder (new TitledBorder("Select the export folder and name for the CAD/CAM case file"));
		
		/*** Export folder textbox ***/
		JPanel folderPanel = PanelFactory.createEmptyPanel (0);
		
		m_CadCamDirFile = new RxTextField (37);
		m_originalPathBorder = m_CadCamDirFile.getBorder();
		// Read-only, so the folder can change only through the browse chooser, which accepts
		// directories alone.
		m_CadCamDirFile.setEditable (false);
		m_CadCamDirFile.setMaxLength (256);
		
		JButton browseButton = new JButton(ResImg.L_BROWSE);
		browseButton.addActionListener (new AbstractAction()
		{
			public void actionPerformed (ActionEvent ae)
			{
				onSelectExportDir();
			}
		});
		
		folderPanel.add (m_CadCamDirFile);
		folderPanel.add (Box.createHorizontalGlue());
		folderPanel.add (browseButton);
		
		exportPanel.add (folderPanel);
		
		
		/*** Export filename textbox ***/
		JLabel nameLabel = new JLabel("Export file name:");
		exportPanel.add (nameLabel);
		
		JPanel namePanel = PanelFactory.createEmptyPanel (0);
		
		m_CadCamFileName = new RxTextField (25);
		m_originalPathBorder = m_CadCamFileName.getBorder();
		// The name can be edited freely; exportCadcamCase rechecks folder and name before writing
		// because the text may change after the button was enabled.
		m_CadCamFileName.setEditable (true);
		m_CadCamFileName.setMaxLength (256);
		
		namePanel.add (m_CadCamFileName);
		// Shows the extension that exportCadcamCase appends, so the user types only the base name.
		JLabel extLabel = new JLabel(".zip");
		namePanel.add (extLabel);
		namePanel.add (Box.createHorizontalGlue());
	    
	    exportPanel.add (namePanel);
		
	    
		paddPanel.add (exportPanel, BorderLayout.CENTER);
		add (paddPanel);
	    
		addOkCancelPanel();
		m_ButtonOK.setText(ResImg.L_EXPORT);
		// Export starts disabled and is enabled by tryEnableExportButton once a case, a folder and
		// a name are present.
		m_ButtonOK.setEnabled(false);
		
		m_ButtonOK.addActionListener (new AbstractAction()
		{
			public void actionPerformed (ActionEvent ae)
			{
				onButtonOkPress();
			}
		});
		
		m_ButtonCancel.addActionListener (new AbstractAction()
		{
			public void actionPerformed (ActionEvent ae)
			{
				onButtonCancelPress();
			}
		});
	    pack();
	}
	
	/**************************************************************************************************************/
	
	/**
	 * Prompts the user to select a directory to export the case.
	 */
	private void onSelectExportDir()
	{
		UITools.setSystemLookAndFeel();
		
		// A filter with a single empty extension, passed to the chooser together with the current
		// folder as its start point.
		RxFileFilter fileFilter = new RxFileFilter (new String[] {""});
		File importDir = m_CaseExportDir;
		
		File[] files = UITools.openFileChooser (
			m_App.getMainFrame(),
			fileFilter,
			importDir,
			"Select a folder to export the CAD/CAM case",
	        RxText.L_OPEN,
	        false, true, false, true, true);
		
		// Only an existing directory replaces the current folder; cancelling leaves folder and
		// text as they were, but the button state is still re-evaluated.
		if (files != null && files.length > 0 && files[0] != null && files[0].isDirectory() == true)
		{
			m_CaseExportDir = files[0];
			m_CadCamDirFile.setText (m_CaseExportDir.getAbsolutePath());
		}
		
		tryEnableExportButton();
	}
	
	/**************************************************************************************************************/
	/**
	 * Sets the export file name to the patient's last name + first name or to the case tag, depending on the settings.
	 */
	private void updateCaseExportAttribs()
	{
		if (m_caseImage == null)
			m_caseImage = m_CadCamService.getSelectedCaseImage();
		// With no selected case the name field stays empty, so the Export button stays disabled.
		if (m_caseImage == null)
			return;
		
		
		// Builds LAST_FIRST in upper case with trimmed parts, e.g. last name "x " and first name
		// "y" give "X_Y"; with a null last name the result starts with "_".
		if (m_usePatientName > 0)
		{
			m_exportFileName = "";
			if (m_CPatient.getLastName() != null)
				m_exportFileName += m_CPatient.getLastName().toUpperCase().trim();
			if (m_CPatient.getFirstName() != null)
				m_exportFileName += "_" + m_CPatient.getFirstName().toUpperCase().trim();
		}
		// Falls back to the case name attribute when the setting is off or both names were null;
		// the short-circuit means the name string is only read after the branch above has set it.
		if (m_usePatientName < 1 || m_exportFileName.length() < 1)
		{
			m_exportFileName = m_caseImage.getStringAttrib (CImage.AT_CADCAM_CASENAME);
		}
		
		m_CadCamFileName.setText (m_exportFileName);
		m_CadCamDirFile.setText (m_CaseExportDir.getAbsolutePath());
		tryEnableExportButton();
	}
	
	/**************************************************************************************************************/
	/**
	 * Ensures that the export filename is valid and enables/disables the export button accordingly.
	 */
	private void tryEnableExportButton()
	{
		// check if folder and filename are valid
		String exportFilename = m_CadCamFileName.getText();
		// The same three checks that exportCadcamCase repeats: folder set, folder is a directory,
		// name non-empty.
		if (m_CaseExportDir != null && m_CaseExportDir.isDirectory() && exportFilename != null && exportFilename.isEmpty() == false)
			m_ButtonOK.setEnabled(true);
		else
			m_ButtonOK.setEnabled(false);
		repaint();
	}
	
	/**************************************************************************************************************/
	/**************************************************************************************************************/
	/**************************************************************************************************************/

	/**
	 * Exports the CAD/CAM case to a zip file at the selected directory and with the filename given.
	 */
	private void onButtonOkPress()
	{
		exportCadcamCase();
		// The dialog closes after the export returns, whatever the outcome; any message box shown
		// by the export is modal and is dismissed first.
		dispose();
	}
	
	/**************************************************************************************************************/
	
	/**
	 * Exports the CAD/CAM case to a zip file at the selected directory and with the filename given.
	 */
	private void exportCadcamCase()
	{
		final String EXTENSION_ZIP = ".zip";
		String zipExportPathAndFilename = "";
		
		String exportFilename = m_CadCamFileName.getText();
		if (m_CaseExportDir != null && m_CaseExportDir.isDirectory() && exportFilename != null && exportFilename.isEmpty() == false)
		{
			// For folder C:\cases and name X_Y this gives C:\cases\X_Y.zip when the separator is a
			// backslash.
			zipExportPathAndFilename = m_CaseExportDir + FileTools.getFileSeparator() + exportFilename + EXTENSION_ZIP;
			
			RxLogWriter.writeLogMsg ("Exporting restoration...");
			
			// Unlike the underscore form used for the file name, this is "LAST FIRST" with a
			// space, matching the folder layout of the local temp copy.
			String patientName = "";
			if (m_CPatient.getLastName() != null)
				patientName = m_CPatient.getLastName().toUpperCase().trim() + " ";
			if (m_CPatient.getFirstName() != null)
				patientName += m_CPatient.getFirstName().toUpperCase().trim();
			
			String scanId = "";
			ImageAttrib scanIdAttrib = m_caseImage.getAttrib(CImage.AT_CADCAM_SCAN_ID);
			if (scanIdAttrib != null && scanIdAttrib.getStringValue() != null)
				scanId = scanIdAttrib.getStringValue();
			
			boolean fetchFromServer = true;
			String scanPath = null;
			
			// Without a scan id there is no local path to check, so the export falls through to
			// the server branch.
			if (scanId != null && scanId.isEmpty() == false)
			{
				// The local copy is expected at tempDir/CadCamTemp/patients/<dispId>/<LAST
				// FIRST>/restorations/<scanId>.
				String patientsPath = FileTools.getTempDir() + "CadCamTemp" +
						FileTools.getFileSeparator() + "patients";
				// Which patient id is displayed depends on a numbered setting; the result is
				// filtered through CadCamLauncher.validateAllowedChars before it becomes a folder
				// name.
				int pidUsage = RxSettings.getGN (52, 0);
				String dispId = CadCamLauncher.validateAllowedChars (m_CPatient.getDispID (pidUsage));
				
				String baseCasePath = patientsPath + FileTools.getFileSeparator() + dispId;
				String casePath = baseCasePath + FileTools.getFileSeparator() + patientName +
						FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator();
				
				scanPath = casePath + scanId;
				
				File scanDir = new File(scanPath);
				if (scanDir != null && scanDir.isDirectory())
				{
					// Stays 0 when the case carries no timestamp attribute, and that value forces
					// a server fetch below.
					long serverTimestamp = 0;
					ImageAttrib timestampAttrib = m_caseImage.getAttrib(CImage.AT_CADCAM_CASE_TIMESTAMP);
					if (timestampAttrib != null)
						serverTimestamp = Long.parseLong(timestampAttrib.getStringValue());
					
					String caseinfoPath = scanPath + FileTools.getFileSeparator() + "pinfopath" +
							FileTools.getFileSeparator() + "caseinfo.txt";
					File caseinfo = new File(caseinfoPath);
					if (caseinfo != null && caseinfo.isFile())
					{
						LinkedList<String> caseInfoLines = new LinkedList<String>();
						try {
							// A read failure leaves the list empty, so fetchFromServer keeps its
							// true value.
							caseInfoLines = FileTools.readTextFile (caseinfo, false);
						} catch (Exception e) {
							System.out.println ("Failed to read caseinfo txt file");
						}
						if (caseInfoLines != null && caseInfoLines.size() > 0)
						{
							long localTimestamp = 0;
							for (String line : caseInfoLines)
							{
								// Only the first line containing "timestamp" is used; its value is
								// the text after the last '|', e.g. "timestamp|1700" gives 1700,
								// and a parse failure leaves 0.
								if (line.contains("timestamp"))
								{
									String[] parts = line.split("\\|");
									try {
										if (parts.length > 0)
											localTimestamp = Long.parseLong(parts[parts.length-1]);
									} catch (Exception e) {
										System.out.println ("failed to parse timestamp");
									}
									break;
								}
							}
							// With server 200, a local value of 100 means fetch from the server,
							// while 200 or more means use the local copy; a missing timestamp line
							// gives local 0, which is older than any non-zero server value.
							fetchFromServer = (serverTimestamp == 0 || localTimestamp < serverTimestamp); 
						}
					}
				}
			}
			
			// The local branch needs a decided false flag plus a non-empty scan path and scan id.
			if (fetchFromServer == false && scanPath != null && scanPath.isEmpty() == false && scanId != null && scanId.isEmpty() == false)
			{
				System.out.println ("Exporting case content from local folder");
				CadCamLauncher.zipDirectoryInFile(scanPath, zipExportPathAndFilename);
				
				JOptionPane.showMessageDialog (m_Owner, "CAD/CAM case export complete.", ResImg.L_EXPORT, JOptionPane.INFORMATION_MESSAGE);
			} else {
				System.out.println ("Exporting case content from server");
				byte[] data = null;
				try {
					// Fetches the stored original data of the case image, which is written out
					// unchanged as the archive.
					data = m_App.getImagingProxy().getOrigImageData (m_caseImage);
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
				
				// Null or empty data writes no file and shows no message.
				if (data != null && data.length > 0)  {
					try {
						FileTools.writeByteArr (zipExportPathAndFilename, data, false);
						JOptionPane.showMessageDialog (m_Owner, "CAD/CAM case export complete.", ResImg.L_EXPORT, JOptionPane.INFORMATION_MESSAGE);
					} catch (IOException ex) {
						ex.printStackTrace(System.out);
					} catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
				}
			}			
		} else {
			// Reached when the folder or name became invalid after the button was enabled.
			JOptionPane.showMessageDialog (m_Owner, "Please ensure that a valid folder and file name are selected.", ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**************************************************************************************************************/
	
	private void onButtonCancelPress()
	{
		// Closes without exporting.
		dispose();
	}

	@Override
	protected void onOK()
	{
		
	}

	@Override
	protected int getHelpCode()
	{
		// No help topic is associated with this dialog.
		return 0;
	}
	
	/**************************************************************************************************************/

	/**
	 * Checks whether a CAD/CAM case image is selected.
	 * 
	 * @return whether a case is currently selected.
	 */
	public boolean checkIsCaseSelected()
	{
		// Lets a caller check for a case before use; a successful fetch is cached so
		// updateCaseExportAttribs reuses the same image.
		if (m_caseImage == null)
			m_caseImage = m_CadCamService.getSelectedCaseImage();
		return (m_caseImage != null);
	}

}
