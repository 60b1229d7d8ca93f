/*
 * Shows a modal dialog where the user picks what to export (processed, original or whole-view
 * images, or one of two print-editor DPI modes), an image format, a destination (folder, ISO image
 * or CD) and viewer options. The constructors set mode flags and then call init, which reads saved
 * defaults from the local settings, may build a file name from the patient, and builds the Swing
 * layout through create_GUI. onOK checks the input and copies the field values into static result
 * and session fields, so the next dialog in the same run starts from the last choice. The getters
 * expose those choices, and updateSettings writes the changed ones back through DbTools.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.RxBurner;
import belsatec.types.ClientLanguage;
import belsatec.types.ClientLanguageList;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxRes;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import solmetra.types.CPatient;

public class ExportDlg extends RxDialog 
{
	/**
	 * Export-type codes. Outside the print editor the first three also index m_ExportTypeButtons
	 * and EXPORT_TYPES. The two print-editor codes are stored as 3 and 4 but sit at positions 0
	 * and 1 of the button array.
	 */
	public static final int TYPE_PROCESSED_IMAGES = 0;
	public static final int TYPE_ORIGINAL_IMAGES = 1;
	public static final int TYPE_VIEW = 2;
	public static final int TYPE_PRINT_EDITOR_SCREEN_DPI = 3;
	public static final int TYPE_PRINT_EDITOR_PRINT_DPI = 4;
	
	/**
	 * Set only by the isDicomMode constructor. It puts the regenerate-headers and anonymize boxes
	 * in place of burn-footer and leaves out the image format row.
	 */
	private boolean m_DicomMode = false;
	private CPatient m_CPatient;
	private CLocalSettings m_CLocalSettings;
    /**
     * When true, or when fewer than two images are passed, the whole-view type button is disabled
     * and a saved view type falls back to processed images.
     */
    private boolean m_disableWholeViewExport = false;
	/**
	 * Labels for all five export types, indexed by the TYPE_ constants.
	 */
	private final String[] EXPORT_TYPES = {ResImg.L_EXP_TYPE_1, ResImg.L_EXP_TYPE_2,ResImg.L_EXP_TYPE_3, ResImg.L_EXP_TYPE_4, ResImg.L_EXP_TYPE_5};
	
	private ExportRadioButton[] m_ExportTypeButtons;
	private RxTextField m_FolderField;

	private JButton m_ButtonBrowseFolder;
	private RxTextField m_NameField;
	private JRadioButton m_RadioExportFile;
	private JRadioButton m_RadioExportISOImage;
	private JRadioButton m_RadioExportToCD;
	private JComboBox m_ImageFormat;
	private JComboBox m_ComboLanguage;
	private JCheckBox m_WriteInfoFile;
	private JCheckBox m_BurnInfoFooter;
	private JCheckBox m_CheckExportFile;
	private JCheckBox m_AnonymizeDICOM;
	private JCheckBox m_RegenerateDICOMHeaders;
	private JCheckBox m_CheckExportAutoLaunch;
	private JCheckBox m_CheckExportWithViewer;

	ClientLanguageList m_LanguageList = new ClientLanguageList();
	ClientLanguage m_DefaultLanguage;
	
	/**
	 * Read from the settings in init, then overwritten from the selected radio button in onOK or
	 * onCancel.
	 */
	private int m_ExportType = 0;
	private boolean m_PrintEditor = false;

	// values to store for session
	private static boolean m_SettingWithViewer;
	/**
	 * These fields are static, so they survive from one dialog instance to the next for the life
	 * of the class.
	 */
	private static boolean m_SettingWithAutolaunch;
	private static boolean m_SettingAnonymize;
	/**
	 * Index into the destination buttons: 0 folder, 1 ISO image, 2 CD.
	 */
	private static int m_SettingToType = 0;
	/**
	 * -1 means no format was chosen yet in this session, which makes create_GUI preselect JPEG.
	 */
	private static int m_SettingFormat = -1;
	private static String m_SettingLanguage;
	
	// results
	private static String m_Format;
	private static String m_Folder;
	/**
	 * Static, and init only overwrites it when patient-name naming is on. Otherwise the name left
	 * by the previous dialog seeds the name field.
	 */
	private static String m_FileName;
	
	/**
	 * Global setting 56. Any value above 0 builds the file name from the patient's name and makes
	 * the name field read-only.
	 */
	private static int m_usePatientName;
	
	/**
	 * Saved flags read in init. The write-info value is also restored when the viewer box is
	 * cleared.
	 */
	private boolean m_writeEnabledAtInit = false;
    private boolean m_cdBurnEnabledAtInit = false;
    private boolean m_burnEnabledAtInit = false;
    
    private boolean m_sendEmailAtInit = false;
    /**
     * Stays true when no local settings are given.
     */
    private boolean m_regenerateHeadersAtInit = true;
    
    /**
     * Email mode hides the disc destinations and the folder and name rows, and needs neither
     * folder nor name.
     */
    private boolean m_bEmail = false;
    
    private boolean m_exportAllImages = false;

    /**
     * DICOM constructor: in DICOM mode whole-view export is always disabled.
     */
    public ExportDlg(Frame frame,Component source,CPatient cpatient,CLocalSettings clocalSettings,int numImages, boolean isDicomMode)
	{
		super(frame,ResImg.L_EXPORT_DICOM,true, true);
		m_DicomMode = isDicomMode;
		if(isDicomMode)
			m_disableWholeViewExport = true;
		m_CPatient = cpatient;
		m_CLocalSettings = clocalSettings;
		init(source, clocalSettings,numImages);
    }
	/**
	 * Print-editor constructor. It passes -1 as the image count, offers the two DPI types and
	 * leaves the destination and viewer panel off the window.
	 */
	public ExportDlg(Frame frame,Component source,CPatient cpatient,CLocalSettings clocalSettings)
	{
		super(frame,ResImg.L_EXPORT,true, true);
		m_CPatient = cpatient;
		m_CLocalSettings = clocalSettings;
		m_PrintEditor = true;
		init(source, clocalSettings, -1);
	}
	public ExportDlg(Frame frame,Component source,CPatient cpatient,CLocalSettings clocalSettings,int numImages)
	{
		super(frame,ResImg.L_EXPORT,true, true);
		m_CLocalSettings = clocalSettings;
		m_CPatient = cpatient;
		init(source, clocalSettings,numImages);
	}
	public ExportDlg(Frame frame,Component source,boolean disableViewExport,int numImages,CPatient cpatient,CLocalSettings clocalSettings)
	{
		super(frame,ResImg.L_EXPORT,true, true);
		m_CLocalSettings = clocalSettings;
		m_CPatient = cpatient;
		m_disableWholeViewExport = disableViewExport;
		init(source, clocalSettings,numImages);
	}
	/**
	 * Export-all mode changes the title, takes the folder from setting 307 and the name from the
	 * patient's display ID, hides the disc destinations, and skips storing folder and name in
	 * updateSettings.
	 */
	public ExportDlg(Frame frame,Component source,boolean disableViewExport,int numImages,CPatient cpatient,CLocalSettings clocalSettings, boolean exportAllImages)
	{
		super(frame,exportAllImages ? ResImg.L_EXPORT_ALL_IMAGES : ResImg.L_EXPORT ,true, true);
		m_CLocalSettings = clocalSettings;
		m_CPatient = cpatient;
		m_disableWholeViewExport = disableViewExport;
		m_exportAllImages = exportAllImages;
		
		init(source, clocalSettings,numImages);
	}
	
	public ExportDlg(Frame frame,Component source,CPatient cpatient,CLocalSettings clocalSettings, boolean bEmail,int numImages)
	{
		super(frame,ResImg.L_SEND_EMAIL_IMAGE,true, true);
		m_CPatient = cpatient;
		m_CLocalSettings = clocalSettings;
		m_bEmail = bEmail;
		init(source, clocalSettings,numImages);
	}

	/**
	 * Must run after the mode fields are set, because it picks setting keys and layout from them.
	 */
	private void init(Component source, CLocalSettings clocalSettings, int numImages)
	{		
		// With null settings the defaults stay: processed images, the folder left from the last
		// dialog, and headers regenerated.
		if(m_CLocalSettings != null)
		{
			if(m_PrintEditor)
			{
				m_ExportType = m_CLocalSettings.getIntVal(152, TYPE_PRINT_EDITOR_SCREEN_DPI);
				m_Folder = m_CLocalSettings.getStringVal(150);
			}
			else if(m_DicomMode)
			{
				// View export is disabled in DICOM mode, so a saved view type is turned back into
				// processed images here.
				m_ExportType = m_CLocalSettings.getIntVal(31, ExportDlg.TYPE_PROCESSED_IMAGES);
				if(m_ExportType == ExportDlg.TYPE_VIEW)
					m_ExportType = ExportDlg.TYPE_PROCESSED_IMAGES;
				
				m_Folder = m_CLocalSettings.getStringVal(29);
			}
			else
			{
				m_ExportType = m_CLocalSettings.getIntVal(31, ExportDlg.TYPE_PROCESSED_IMAGES);
				m_Folder = m_CLocalSettings.getStringVal(29);
			}
			
			// Example: last name "Doe " and first name " John" give "DOE_JOHN". With a null last
			// name the result is "_JOHN".
			m_usePatientName = RxSettings.getGN(56, 0); 
			if((m_CPatient != null) && (m_usePatientName > 0))
			{
				m_FileName = "";
				if(m_CPatient.getLastName() != null)
					m_FileName += m_CPatient.getLastName().toUpperCase().trim();
				if(m_CPatient.getFirstName() != null)
					m_FileName += "_" + m_CPatient.getFirstName().toUpperCase().trim();
			}
			
			// Any positive stored value counts as enabled. Zero, negative or missing (0 default)
			// leaves it off.
			int writeVal = m_CLocalSettings.getIntVal(41, 0);
			if(writeVal > 0)
			{
				m_writeEnabledAtInit = true;
			}
			
			int burnVal = m_CLocalSettings.getIntVal(42, 0);
			if(burnVal > 0)
			{
				m_burnEnabledAtInit = true;
			}

			int cdVal = m_CLocalSettings.getIntVal(305, 0);
			if(cdVal > 0)
			{
				m_cdBurnEnabledAtInit = true;
			}
			
			// -1 means the setting was never stored, so regeneration defaults to on. Example: a
			// stored 0 turns it off, and a stored 1 or an unset value turns it on.
			int regenerateVal = m_CLocalSettings.getIntVal(304, -1);
			if((regenerateVal == -1) || (regenerateVal > 0))
				m_regenerateHeadersAtInit = true;
			else
				m_regenerateHeadersAtInit = false;
		}
		
		// Example: a saved type 2 with one image, or with view export disabled, becomes 0.
		if((m_ExportType == ExportDlg.TYPE_VIEW) && ((numImages < 2) || (m_disableWholeViewExport == true)))
		{
			m_ExportType = ExportDlg.TYPE_PROCESSED_IMAGES;
		}
		
		// create_GUI must come first, because the next two steps use the widgets it creates.
		create_GUI(source);	
		if(!m_PrintEditor)
    		updateFolderSelectionEnabled();

		// The print editor has only two type buttons, so index TYPE_VIEW (2) would be past the end
		// of the array. The step is skipped there.
		if((!m_PrintEditor) && ((numImages < 2) || (m_disableWholeViewExport == true)))
		{
			m_ExportTypeButtons[ExportDlg.TYPE_VIEW].setEnabled(false);
		}
	}
	public int getExportType() 
	{
		return m_ExportType;
	}
	/**
	 * Static value, set when create_GUI builds the combo and updated by its listener on each
	 * change.
	 */
	public String getFormat() {
		return m_Format;
	}
	/**
	 * After onOK or onCancel this holds the folder text field contents. It is static and shared
	 * with other instances.
	 */
	public String getFolder() {
		return m_Folder;
	}
	public String getFileName() {
		return m_FileName;
	}
	public boolean isAnonymizeDICOMSelected()
	{
		return m_AnonymizeDICOM.isSelected();
	}
	public boolean isWriteInfoFileSelected() 
	{
		return m_WriteInfoFile.isSelected();
	}

	public boolean isBurnFooterSelected() 
	{
		return m_BurnInfoFooter.isSelected();
	}
	
	public boolean isBurnToCDSelected()
	{
		return m_RadioExportToCD.isSelected();
	}
	
	public boolean isExportToISOSelected()
	{
		return m_RadioExportISOImage.isSelected();
	}
	
	public boolean isExportWithViewerSelected()
	{
		return m_CheckExportWithViewer.isSelected();
	}
	
	public boolean isAutoLaunchSelected()
	{
		return m_CheckExportAutoLaunch.isSelected();
	}
	
	/**
	 * The combo holds ClientLanguage objects from m_LanguageList, so the cast matches what
	 * create_GUI put in.
	 */
	public String getSelectedLanguage()
	{
		return ((ClientLanguage)m_ComboLanguage.getSelectedItem()).getAbbreviation();
	}
	
    public boolean isRegenerateDICOMHeadersSelected()
    {
       return m_RegenerateDICOMHeaders.isSelected();
    }
	
	/**
	 * Writes back only choices that differ from the stored values, using the same keys init reads.
	 * A missing int setting reads as -1 and never equals a 0/1 flag, so it is always written the
	 * first time. Example: unchecked info-file box gives 0, nothing stored gives -1, so key 41 is
	 * written as 0. The print editor uses keys 152/150/151 for type, folder and name, other modes
	 * 31/29/30. Exceptions from DbTools go to the caller and stop the remaining writes.
	 */
	public void updateSettings(IBaseProxy baseProxy, int clientWsID) throws Exception
	{
		if(m_PrintEditor)
		{
			int oldType = m_CLocalSettings.getIntVal(152, -1);
			if(m_ExportType != oldType)
			{
				LocalSetting localSetting = new LocalSetting();
				localSetting.setIntValue(m_ExportType);
				DbTools.updateSetting(baseProxy, m_CLocalSettings,
						  152, clientWsID, localSetting);
			}
			
			String oldFolder = m_CLocalSettings.getStringVal(150);
			// m_Folder here is the text captured in onOK or onCancel.
			if(m_Folder.equals(oldFolder) == false)
			{
				LocalSetting localSetting = new LocalSetting();
				localSetting.setStringValue(m_Folder);
				DbTools.updateSetting(baseProxy, m_CLocalSettings,
						  150, clientWsID, localSetting);
			}

 			// An empty name is not stored, so the earlier stored name stays.
 			if((m_FileName != null) && (m_FileName.length() > 0))
			{
				String oldFileName = m_CLocalSettings.getStringVal(151);
				if(m_FileName.equals(oldFileName) == false)
				{
					LocalSetting localSetting = new LocalSetting();
					localSetting.setStringValue(m_FileName);
					DbTools.updateSetting(baseProxy, m_CLocalSettings, 
									  151, clientWsID, localSetting);
				}
			}
		}
		else
		{
			int oldType = m_CLocalSettings.getIntVal(31, -1);
			if(m_ExportType != oldType)
			{
				LocalSetting localSetting = new LocalSetting();
				localSetting.setIntValue(m_ExportType);
				DbTools.updateSetting(baseProxy, m_CLocalSettings, 
								  31, clientWsID, localSetting);
			}
			
			String oldFolder = m_CLocalSettings.getStringVal(29);
			// don't store the folder when exporting all images
			if((m_Folder.equals(oldFolder) == false) && (m_exportAllImages == false))
			{
				LocalSetting localSetting = new LocalSetting();
				localSetting.setStringValue(m_Folder);
				DbTools.updateSetting(baseProxy, m_CLocalSettings,
										 29, clientWsID, localSetting);
			}
			if((m_FileName != null) && (m_FileName.length() > 0) && (m_exportAllImages == false))
			{
				String oldFileName = m_CLocalSettings.getStringVal(30);
				if(m_FileName.equals(oldFileName) == false)
				{
					LocalSetting localSetting = new LocalSetting();
					localSetting.setStringValue(m_FileName);
					DbTools.updateSetting(baseProxy, m_CLocalSettings, 
									  30, clientWsID, localSetting);
				}
			}
			
			// Only DICOM mode shows the regenerate box, so only DICOM mode saves its state.
			if(m_DicomMode) 
			{
				int regenerateSelected = (m_RegenerateDICOMHeaders.isSelected()) ? 1 : 0 ;  
				int oldRegenerateSelected = m_CLocalSettings.getIntVal(304, -1);
				if(regenerateSelected != oldRegenerateSelected)
				{
					LocalSetting localSetting = new LocalSetting();
					localSetting.setIntValue(regenerateSelected);
					DbTools.updateSetting(baseProxy, m_CLocalSettings,
							  					   304, clientWsID, localSetting);
				}
			}
		}
		
		// The flags below are saved in every mode, including ones whose boxes are hidden, such as
		// the info file in the print editor.
		int writeSelected = (m_WriteInfoFile.isSelected()) ? 1 : 0 ;
		int oldWrite = m_CLocalSettings.getIntVal(41, -1);
		if(writeSelected != oldWrite)
		{
			LocalSetting localSetting = new LocalSetting();
			localSetting.setIntValue(writeSelected);
			DbTools.updateSetting(baseProxy, m_CLocalSettings,
								  41, clientWsID, localSetting);
		}

		int isoSelected = (m_RadioExportISOImage.isSelected()) ? 1 : 0;
		int oldISO = m_CLocalSettings.getIntVal(306, -1);
		if(isoSelected != oldISO)
		{
			LocalSetting localSetting = new LocalSetting();
			localSetting.setIntValue(isoSelected);
			DbTools.updateSetting(baseProxy, m_CLocalSettings,
								  306, clientWsID, localSetting);
		}

		int cdSelected = (m_RadioExportToCD.isSelected()) ? 1 : 0;
		// Key 305 is the one init reads into m_cdBurnEnabledAtInit.
		int oldCD = m_CLocalSettings.getIntVal(305, -1);
		if(cdSelected != oldCD)
		{
			LocalSetting localSetting = new LocalSetting();
			localSetting.setIntValue(cdSelected);
			DbTools.updateSetting(baseProxy, m_CLocalSettings,
								  305, clientWsID, localSetting);
		}

		int burnSelected = (m_BurnInfoFooter.isSelected()) ? 1 : 0;
		int oldBurn = m_CLocalSettings.getIntVal(42, -1);
		if(burnSelected != oldBurn)
		{
			LocalSetting localSetting = new LocalSetting();
			localSetting.setIntValue(burnSelected);
			DbTools.updateSetting(baseProxy, m_CLocalSettings,
								  42, clientWsID, localSetting);
		}
		
		int anonymizeSelected = (m_AnonymizeDICOM.isSelected()) ? 1 : 0;
		int oldAnonymizeSelected = m_CLocalSettings.getIntVal(300, -1);
		if(anonymizeSelected != oldAnonymizeSelected)
		{
			LocalSetting localSetting = new LocalSetting();
			localSetting.setIntValue(anonymizeSelected);
			DbTools.updateSetting(baseProxy, m_CLocalSettings,
								  300, clientWsID, localSetting);
		}
}
	/**
	 * Builds the left panel (export type, image format and option boxes) and the right panel
	 * (destination and viewer options), then adds the folder and name rows and OK/Cancel, and
	 * packs the window. The checkboxes are created before the type buttons because setting up the
	 * initially selected button already uses them.
	 */
	private void create_GUI(Component source)
	{
		Container contentPane = getContentPane();
		JPanel mainPanel = new JPanel(new GridLayout(1,2));
		mainPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);

		//make the radio buttons disable/enable the CheckBoxes
		AbstractAction rbAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				ExportRadioButton rb = (ExportRadioButton) e.getSource();
				checkAnonymizeCB(rb);
				checkBurnInfoCB(rb);
			}
		};
		
		// Starts from the anonymize choice kept from the last dialog in this session.
		m_AnonymizeDICOM = new JCheckBox(ResImg.L_ANONYMIZE_DICOM_FILE, m_SettingAnonymize);
		m_WriteInfoFile = new JCheckBox(ResImg.L_CREATE_INFO_FILE);
		// Viewer export and the info file exclude each other, so a session with the viewer on
		// starts with the info file off and locked.
		if(m_SettingWithViewer)
		{
			m_WriteInfoFile.setEnabled(false);
			m_WriteInfoFile.setSelected(false);
		}
		else
		{
			m_WriteInfoFile.setSelected(m_writeEnabledAtInit);
		}
		m_BurnInfoFooter = new JCheckBox(ResImg.L_BURN_INFO_TO_IMAGE, m_burnEnabledAtInit);
		m_RegenerateDICOMHeaders = new JCheckBox(ResImg.L_REGENERATE_DICOM_HEADERS, m_regenerateHeadersAtInit);
		// Unchecking regenerate headers clears and locks anonymize whatever type is chosen.
		// Checking it unlocks anonymize again.
		m_RegenerateDICOMHeaders.addActionListener(new AbstractAction()
		{   
            public void actionPerformed(ActionEvent ae) 
            {
                if (ae != null && ae.getSource() instanceof JCheckBox)
                {
                    JCheckBox cb = (JCheckBox) ae.getSource();
                    if (!cb.isSelected())
                    {
                        m_AnonymizeDICOM.setSelected(false);
                        m_AnonymizeDICOM.setEnabled(false);
                    }
                    else
                    {
                    	m_AnonymizeDICOM.setEnabled(true);
                    }
                }
            }
        });
		
		String title = ResImg.L_EXP_FILETYPE;
		if(!m_PrintEditor)
		{
			// Outside the print editor each button's type equals its array index.
			m_ExportTypeButtons = new ExportRadioButton[3];
			for(int n = 0; n < 3; n++)
			{
				m_ExportTypeButtons[n] = new ExportRadioButton(EXPORT_TYPES[n],n);
				m_ExportTypeButtons[n].addActionListener(rbAction);
				if(n == m_ExportType)
				{
					m_ExportTypeButtons[n].setSelected(true);
					// setSelected fires no ActionEvent, so the initial selection applies the
					// enable rules by hand.
					checkBurnInfoCB(m_ExportTypeButtons[n]);
					checkAnonymizeCB(m_ExportTypeButtons[n]);
				}
			}
		}
		else
		{
			title = ResImg.L_EXP_DPI;
			m_ExportTypeButtons = new ExportRadioButton[2];
			for (int n = 0; n < 2; n++)
			{
				// Positions 0 and 1 carry types 3 and 4, matching the offset onOK adds back.
				m_ExportTypeButtons[n] = new ExportRadioButton(EXPORT_TYPES[n+3], n+3);
				m_ExportTypeButtons[n].addActionListener(rbAction);
				if((n+3) == m_ExportType)
				{
					m_ExportTypeButtons[n].setSelected(true);
					checkBurnInfoCB(m_ExportTypeButtons[n]);
					checkAnonymizeCB(m_ExportTypeButtons[n]);
				}
			}
		}
		JPanel fileFormatPanel = PanelFactory.createRadioButtonPanel(title,m_ExportTypeButtons);
		fileFormatPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
		
		if(m_DicomMode)
		{
		    //add regenerate CB
		    JPanel regCBPanel = PanelFactory.createEmptyPanel(0);
		    regCBPanel.add(Box.createRigidArea(new Dimension(8,4)));
		    regCBPanel.add(m_RegenerateDICOMHeaders);
		    // Inserted at child position 2 before the remove below shifts positions down by one.
		    fileFormatPanel.add(regCBPanel, 2);
		}
		
		// Drops the radio panel's first child. procPanel, which holds the first type button with
		// the format row, is inserted at position 0 further down.
		fileFormatPanel.remove(0);
		
		JPanel procPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		procPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
		procPanel.add(m_ExportTypeButtons[0]);
		
		LinkedList<String> formats = new LinkedList<String>();
		int jpegopt = 0;
		int formatIndex = 0;
		// Writer names are lowercased and lose an "image/" then an "x-" prefix. Example:
		// "image/x-png" becomes "x-png" and then "png". Spellings of tif, jpeg and jpeg 2000 are
		// skipped once another spelling is already listed, and a few names are dropped outright.
		for (String writer : ImageIO.getWriterFormatNames()) {
		    String lwr = writer.toLowerCase();
		    if (lwr.startsWith("image/")) 
		        lwr = lwr.substring(6, lwr.length()); 
		    if (lwr.startsWith("x-")) 
		        lwr = lwr.substring(2, lwr.length());
		    // skip formats that are likely variants
		    if((lwr.equals("tif") && formats.contains("tiff")) ||
	               (lwr.equals("tiff") && formats.contains("tif")) ||
	               lwr.equals("wbmp") ||
	               lwr.equals("jpeg-ls") ||
	               lwr.equals("jpeg-lossless") ||
	               lwr.equals("jfif") ||
	               lwr.equals("pnm") ||
	               (lwr.equals("jpeg") && formats.contains("jpg")) ||
	               (lwr.equals("jpg") && formats.contains("jpeg")) ||
	               (lwr.equals("jpeg2000") && formats.contains("jpeg 2000")) ||
	               (lwr.equals("jpeg 2000") && formats.contains("jpeg2000")) ||
	               lwr.equals("raw"))
		    {
                continue;
		    }
            
		    // jpegopt records the list position of the first jpg/jpeg entry. Example: with "bmp"
		    // and "gif" already listed it becomes 2. It stays 0 if no JPEG writer exists.
		    if(!formats.contains(lwr))
		    {
                if (lwr.equals("jpg") || lwr.equals("jpeg"))
                    jpegopt = formatIndex;
                formats.add(lwr);
                formatIndex++;
		    }
		}
				
		m_ImageFormat = new JComboBox(formats.toArray());
		m_ImageFormat.setMaximumSize(m_ImageFormat.getPreferredSize());
		
		// Restores the session's chosen index, otherwise JPEG.
		if(m_SettingFormat == -1)
			m_ImageFormat.setSelectedIndex(jpegopt);//always use jpeg as preselected
		else
			m_ImageFormat.setSelectedIndex(m_SettingFormat);
		
		//collect strings
		m_Format = new String((String) m_ImageFormat.getSelectedItem());
		// Keeps the static m_Format in step with the combo, so getFormat is valid without onOK
		// reading it again.
		m_ImageFormat.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae) 
			{
				m_Format = new String((String) m_ImageFormat.getSelectedItem());
				System.out.println("ExportDlg:create_GUI:setting format:" + m_Format);
			}
		});
		
		// DICOM mode leaves the format row out entirely.
		if(!m_DicomMode)
		{
			JPanel formatRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			formatRow.setAlignmentY(JComponent.TOP_ALIGNMENT);
			formatRow.add(PanelFactory.createFillerX(25));
			formatRow.add(new JLabel(ResImg.L_IMAGE_FORMAT));
			formatRow.add(PanelFactory.createFillerX(3));
			formatRow.add(m_ImageFormat);
			formatRow.add(PanelFactory.createFillerX(50));
			procPanel.add(formatRow);

			if(!m_PrintEditor)
			{
				// enable/disable image format if not processed images or view
				ChangeListener cl = new ChangeListener() 
				{
					public void stateChanged(ChangeEvent ce) 
					{
						// Radio buttons fire change events when they are deselected too, so
						// listening on buttons 0 and 2 catches every switch to or from type 1.
						if(m_ExportTypeButtons[0].isSelected() || m_ExportTypeButtons[2].isSelected())
							m_ImageFormat.setEnabled(true);
						else
							m_ImageFormat.setEnabled(false);
					}
				};
				m_ExportTypeButtons[0].addChangeListener(cl);
				m_ExportTypeButtons[2].addChangeListener(cl);
			}
		}
		// Puts procPanel back at the top of the type panel, in place of the child removed above.
		fileFormatPanel.add(procPanel,0);
		fileFormatPanel.add(PanelFactory.createFillerY());

		// The print editor shows no option boxes. They still exist so the getters and
		// updateSettings can read them.
		if(!m_PrintEditor)
		{
			fileFormatPanel.add(m_WriteInfoFile);
			if(m_DicomMode)
			    fileFormatPanel.add(m_AnonymizeDICOM);
			else
			    fileFormatPanel.add(m_BurnInfoFooter);
			
		}
		fileFormatPanel.add(PanelFactory.createFillerY());
		mainPanel.add(fileFormatPanel);
				
		JPanel rightPanel = new JPanel(new GridLayout(2,1));
		JRadioButton[] exportAsButtons = new JRadioButton[3];
		
		//add export to folder
		exportAsButtons[0] = m_RadioExportFile = new JRadioButton(ResImg.L_EXP_TOFOLDER);
		
		exportAsButtons[1] = m_RadioExportISOImage = new JRadioButton(ResImg.L_EXP_TOISO);
		exportAsButtons[2] = m_RadioExportToCD = new JRadioButton(ResImg.L_EXP_BURNTOCD);
		
		// Both disc destinations need a burner. Without one they stay visible but disabled.
		if(!RxBurner.isBurnerAvailable())
		{
			m_RadioExportISOImage.setEnabled(false);
			m_RadioExportToCD.setEnabled(false);
		}
		
		// no disc burning when sending email
		if(m_bEmail)
		{
		    m_RadioExportISOImage.setVisible(false);
		    m_RadioExportToCD.setVisible(false);
		}
		
              // no disc burning when exporting all images
		if(m_exportAllImages)
                {
                    m_RadioExportISOImage.setVisible(false);
                    m_RadioExportToCD.setVisible(false);
                }		

		// Email and export-all hide the disc choices, so they always select the folder button.
		// Otherwise the session's destination index is used.
		exportAsButtons[(m_bEmail || m_exportAllImages) ? 0 : m_SettingToType].setSelected(true);
		
		JPanel exportPanel = PanelFactory.createRadioButtonPanel(ResImg.L_EXP_EXPORTTO,exportAsButtons);
		
		// Choosing CD disables the folder row, because a folder is not needed for burning.
		m_RadioExportToCD.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				updateFolderSelectionEnabled();
			}
		});
		
		rightPanel.add(exportPanel);
		
		//add viewer available panel
		JPanel viewerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		viewerPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_EXP_VIEWEROPTIONS));
		
		m_CheckExportWithViewer = new JCheckBox(ResImg.L_EXP_WITHVIEWER);
		viewerPanel.add(m_CheckExportWithViewer);
		m_CheckExportWithViewer.setSelected(m_SettingWithViewer);
		// This listener uses m_CheckExportAutoLaunch and m_ComboLanguage, which are created below.
		// That works because it only runs on a click. Clearing the box also clears auto-launch and
		// restores the info file to its saved value.
		m_CheckExportWithViewer.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(m_CheckExportWithViewer.isSelected()) //when with viewer box is set, uncheck img info file box
				{
					m_CheckExportAutoLaunch.setEnabled(true);
					m_ComboLanguage.setEnabled(true);
					m_WriteInfoFile.setSelected(false);
					m_WriteInfoFile.setEnabled(false);
				}
				else
				{
					m_CheckExportAutoLaunch.setEnabled(false);
					m_CheckExportAutoLaunch.setSelected(false);
					m_ComboLanguage.setEnabled(false);
					m_WriteInfoFile.setSelected(m_writeEnabledAtInit);
					m_WriteInfoFile.setEnabled(true);
				}
			}
		});
		
		m_CheckExportAutoLaunch = new JCheckBox(ResImg.L_EXP_SKIPLAUNCHER);
		m_CheckExportAutoLaunch.setSelected(m_SettingWithAutolaunch);
		// Auto-launch and language only apply with the viewer, so both start enabled only if the
		// viewer was on last time.
		m_CheckExportAutoLaunch.setEnabled(m_SettingWithViewer);
		viewerPanel.add(m_CheckExportAutoLaunch);

		//load language lists
		m_LanguageList.sortLanguageList(true);
		String currentLanguage = RxRes.getLanguage();
		for (ClientLanguage lang : m_LanguageList.getLanguageList()) 
		{
			if(m_SettingLanguage != null)
			{
				if(lang.getAbbreviation().equals(m_SettingLanguage)) 
				{
					m_DefaultLanguage = lang;
					break;
				}
			}
			else
			{
				if(lang.getAbbreviation().equals(currentLanguage)) 
				{
					m_DefaultLanguage = lang;
					break;
				}
			}
        }
		m_ComboLanguage = new JComboBox(m_LanguageList.getLanguageList().toArray());
		m_ComboLanguage.setEnabled(m_SettingWithViewer);
		if(m_DefaultLanguage != null)
			m_ComboLanguage.setSelectedItem(m_DefaultLanguage);

		JPanel languagePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		languagePanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
		languagePanel.add(new JLabel(ResImg.L_EXP_VIEWERLANGUAGE));
		languagePanel.add(PanelFactory.createFillerX(3));
		languagePanel.add(m_ComboLanguage);
		languagePanel.setMaximumSize(languagePanel.getMinimumSize());
		viewerPanel.add(languagePanel);
		
		rightPanel.add(viewerPanel);
		
		//END OF VIEWER AVAILABLE PANEL
		
		
		if(!m_PrintEditor)
			mainPanel.add(rightPanel);
		
		contentPane.add(mainPanel);
		
		mainPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		contentPane.add(PanelFactory.createFillerY());
		
		//add folder row
		AbstractAction action = new AbstractAction("...") {
			public void actionPerformed(ActionEvent e)
			{
				selectFolder();
			}
		};	
		
		m_FolderField = new RxTextField(35);
		m_FolderField.setMaxLength(256);
		// Export-all uses the folder stored under key 307 when present, otherwise the last folder.
		// This needs non-null local settings.
		if(m_exportAllImages && (m_CLocalSettings.getStringVal(307, true) != null))
		    m_FolderField.setText(m_CLocalSettings.getStringVal(307, true));
		else if(m_Folder != null)
			m_FolderField.setText(m_Folder);
		m_ButtonBrowseFolder = new JButton(action);
		JPanel folderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel labelF = new JLabel(ResBase.L_FOLDER); 
		labelF.setHorizontalAlignment(JLabel.RIGHT);
		folderPanel.add(labelF);
		folderPanel.add(m_FolderField);
		folderPanel.add(PanelFactory.createFillerX());
		folderPanel.add(m_ButtonBrowseFolder);
		contentPane.add(folderPanel);
		contentPane.add(PanelFactory.createFillerY());
		
		//add filename row
		m_NameField = new RxTextField(35);
		m_NameField.setMaxLength(100);
		// Export-all names the file after the patient's display ID in the form chosen by global
		// setting 52, so a non-null patient is required here.
		if(m_exportAllImages)
		{
		    int pidUsage = RxSettings.getGN(52, 0);
		    m_NameField.setText(m_CPatient.getDispID(pidUsage));
		}
		else if(m_FileName != null)
		    m_NameField.setText(m_FileName);
		
		// Example: with usePatientName 1 the field shows "DOE_JOHN" greyed and read-only.
		if(m_usePatientName > 0) // disallow editing if name is autogenerated
		{
			m_NameField.setEditable(false);
			m_NameField.setBackground(new Color(246,246,246));
		}
		JPanel filenamePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel labelN = new JLabel(ResBase.L_FILENAME);
		labelN.setHorizontalAlignment(JLabel.RIGHT);
		filenamePanel.add(labelN);
		filenamePanel.add(m_NameField);
		contentPane.add(filenamePanel);
		
		contentPane.add(PanelFactory.createFillerY());
		
		//set labels to auto size
		JComponent[] labels = {labelF,labelN};
		// Gives the folder and name labels one width so the two rows line up.
		LayoutTools.makeSameSize(labels,(short)1);
		contentPane.add(PanelFactory.createFillerY());

		// Email needs no folder or name, so both rows are hidden. onOK skips their checks in this
		// mode.
		if(m_bEmail) // for send email only
		{
		    m_FolderField.setVisible(false);
		    m_NameField.setVisible(false);
		    m_ButtonBrowseFolder.setVisible(false);
		    labelF.setVisible(false);
		    labelN.setVisible(false);
		}
		
		addOkCancelPanel();
		pack();
		// With no source component the window keeps the position pack leaves it at.
		if(source != null)
			setLocationRelativeTo(source);
    }
	
	/**
	 * Called after create_GUI and on every CD state change. The folder field and browse button are
	 * enabled for every destination except CD.
	 */
	private void updateFolderSelectionEnabled()
	{
		boolean folderNecessery = !m_RadioExportToCD.isSelected();
		m_FolderField.setEnabled(folderNecessery);
		m_ButtonBrowseFolder.setEnabled(folderNecessery);
	}
	
	/**
	 * Carries its export-type code, so the listeners can apply rules by type rather than by array
	 * position.
	 */
	private class ExportRadioButton extends JRadioButton
    {
		private int m_type = m_ExportType;

		ExportRadioButton(String name, int exportType)
		{
			super(name);
			this.m_type = exportType;
		}
		
		protected int getExportType()
		{
			return m_type;
		}
	}
	/**
	 * Checks whether the selected Radiobutton is the "export to DICOM
	 * image file" button and enables/disables the box accordingly.
	 * @param rb the ExportRadioButton to evaluate
	 */
	private void checkAnonymizeCB(ExportRadioButton rb)
	{
        // Anonymize is locked off only when original images are chosen and headers are not
        // regenerated. Example: type 1 with regenerate off clears and disables it, and type 1 with
        // regenerate on leaves it usable.
        if (rb.isSelected() && (rb.getExportType() == ExportDlg.TYPE_ORIGINAL_IMAGES)
                && !m_RegenerateDICOMHeaders.isSelected())
        {
            m_AnonymizeDICOM.setSelected(false);
            m_AnonymizeDICOM.setEnabled(false);
        }
        else
        {
        	m_AnonymizeDICOM.setEnabled(true);
        }
	}

	/**
	 * Checks whether the selected Radiobutton is the "export to DICOM
	 * image file" button and enables/disables the box accordingly.
	 * @param rb the ExportRadioButton to evaluate
	 */
	private void checkBurnInfoCB(ExportRadioButton rb)
	{
        // Original images get no burned-in info, so the footer box is cleared and locked for type
        // 1 and unlocked for any other type.
        if (rb.isSelected() && (rb.getExportType() == ExportDlg.TYPE_ORIGINAL_IMAGES))
        {
            m_BurnInfoFooter.setSelected(false);
            m_BurnInfoFooter.setEnabled(false);
        }
        else
        {
        	m_BurnInfoFooter.setEnabled(true);
        }
	}

	protected int getHelpCode() {
		return 32;
	}

	/**
	 * Reads the chosen type as a button position, adding 3 in the print editor so that positions 0
	 * and 1 become types 3 and 4. The dialog stays open with a warning when folder or name is
	 * empty, unless email or CD is chosen. On success it copies the values to the static results
	 * and session fields and disposes the dialog.
	 */
	protected void onOK() {
		String suffix = null;
		m_ExportType = UITools.getSelectedRadioButton(m_ExportTypeButtons);
		if(m_PrintEditor)
			m_ExportType += TYPE_PRINT_EDITOR_SCREEN_DPI;
		
		m_Folder = m_FolderField.getText();
		m_FileName = m_NameField.getText();
		boolean folderNotRequired = m_bEmail || m_RadioExportToCD.isSelected();  
		if(((m_Folder == null) || (m_Folder.length() == 0)) && (folderNotRequired == false))
		{
			JOptionPane.showMessageDialog(this,ResImg.T_CHOOSE_EXPORT_FOLDER,getTitle(),JOptionPane.WARNING_MESSAGE);
			return;
		}
		if(((m_FileName == null) || (m_FileName.length() == 0)) && (folderNotRequired == false))		
		{
		    JOptionPane.showMessageDialog(this,ResImg.MSG_FILENAME_REQUIRED,getTitle(),JOptionPane.WARNING_MESSAGE);
			return;
		}
		else if((m_RadioExportISOImage.isSelected() || m_RadioExportToCD.isSelected()) && ((m_FileName == null) || (m_FileName.length() == 0)))
		{
			m_FileName = new String("image");
		}

		// Saved as an index, so the next dialog restores the same combo position.
		m_SettingFormat = m_ImageFormat.getSelectedIndex();
		m_SettingWithViewer = m_CheckExportWithViewer.isSelected();
		m_SettingWithAutolaunch = m_CheckExportAutoLaunch.isSelected();
		m_SettingAnonymize = m_AnonymizeDICOM.isSelected();
		if(m_RadioExportFile.isSelected())
			m_SettingToType = 0;
		else if(m_RadioExportISOImage.isSelected())
			m_SettingToType = 1;
		else if(m_RadioExportToCD.isSelected())
			m_SettingToType = 2;
		m_SettingLanguage = ((ClientLanguage)m_ComboLanguage.getSelectedItem()).getAbbreviation();
		this.dispose();
	}

	/**
	 * Captures the same values as onOK without checking them, so the fields and session settings
	 * reflect the cancelled dialog too.
	 */
	protected void onCancel() 
	{
		m_ExportType = UITools.getSelectedRadioButton(m_ExportTypeButtons);
		if(m_PrintEditor)
			m_ExportType += TYPE_PRINT_EDITOR_SCREEN_DPI;
		
		m_Folder = m_FolderField.getText();
		m_FileName = m_NameField.getText();
		if((m_RadioExportISOImage.isSelected() || m_RadioExportToCD.isSelected()) && ((m_FileName == null) || (m_FileName.length() == 0)))
			m_FileName = new String("image");
		m_SettingFormat = m_ImageFormat.getSelectedIndex();
		m_SettingWithViewer = m_CheckExportWithViewer.isSelected();
		m_SettingWithAutolaunch = m_CheckExportAutoLaunch.isSelected();
		m_SettingAnonymize = m_AnonymizeDICOM.isSelected();
		if(m_RadioExportFile.isSelected())
			m_SettingToType = 0;
		else if(m_RadioExportISOImage.isSelected())
			m_SettingToType = 1;
		else if(m_RadioExportToCD.isSelected())
			m_SettingToType = 2;
		m_SettingLanguage = ((ClientLanguage)m_ComboLanguage.getSelectedItem()).getAbbreviation();
		this.dispose();
	}
	
	/**
	 * Opens a directories-only chooser at the typed folder, or at the chooser's default directory
	 * when the field is empty.
	 */
	private void selectFolder()
	{
		// The chooser uses the system look and feel, and the application's own look is restored
		// right after it closes.
		UITools.setSystemLookAndFeel();
		File currentDirectory = null;

		String folder = m_FolderField.getText();
		if((folder != null) && (folder.length() > 0)){
			currentDirectory = new File(folder);
		}
		JFileChooser folderChooser = new JFileChooser(currentDirectory);
		folderChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		folderChooser.setDialogTitle(ResImg.T_CHOOSE_EXPORT_FOLDER);
		folderChooser.setApproveButtonText(ResBase.L_OK);
		
		int returnVal = folderChooser.showSaveDialog(this);
		UITools.setRomexisLookAndFeel();

		if (returnVal == JFileChooser.APPROVE_OPTION) 
		{
			File file = folderChooser.getSelectedFile();
			// If the chosen path is missing or not a directory, the chooser's current directory is
			// used instead.
			if((!file.exists()) || !file.isDirectory())
				file = folderChooser.getCurrentDirectory();
			folder = file.getAbsolutePath();
			m_FolderField.setText(folder);
		}
	}
}
