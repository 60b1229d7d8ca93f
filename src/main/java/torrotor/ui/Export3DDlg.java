/*
 * Collects 3D export options in a dialog and keeps the user's last choices in static fields, so a
 * new instance can open the way the previous one was left. The constructor reads stored local
 * settings and, when the global option is on, builds a default file name from the current patient.
 * create_GUI then builds every control from the static values. Listeners keep the static flags and
 * the enabled state of dependent controls in step, mostly through updateOverlayOptionsState and
 * setFolderEnabledIfNecessery. onOK validates the target, builds m_Path and copies every control
 * into the statics before closing, while onCancel stores the options without touching the
 * destination; callers then read the getters and may persist format and folder with
 * updateSettings.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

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

import renvitec.res.ImagingLabels;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxRes;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import solmetra.types.CPatient;

/**
 * Export 2d/3d slice/volume data to file
 */

public class Export3DDlg extends RxDialog {

	/**
	 * These values double as indexes into EXPORT_TYPES and m_ExportTypeButtons, so the enhanced
	 * type must stay at index 0 and the standard type at index 1.
	 */
	public static final int TYPE_DICOM_ENH_CT = 0;
	public static final int TYPE_DICOM_STD_CT = 1;

	// Local settings:
	private CLocalSettings m_CLocalSettings;
	/**
	 * Gives access to the application (main frame, current patient, licensing) and to the checks
	 * that decide which overlay options can be offered.
	 */
	private Img3DModule m_Module;

	// Export options ->

	// File format
	private final String[] EXPORT_TYPES = {
			ResImg3D.L_EXP_SMFDF,
			ResImg3D.L_EXP_SSFDF
	};

	/**
	 * One radio per entry of EXPORT_TYPES; a button's index is the export type it stands for.
	 */
	private final JRadioButton[] m_ExportTypeButtons = new JRadioButton[EXPORT_TYPES.length];
	/**
	 * Has four entries, where index n means rescale factor n + 1; the chosen index is mirrored in
	 * the static m_ResolutionIndex.
	 */
	private JComboBox m_ComboResolution;
	/**
	 * Index 0 stands for 12 bits and index 1 for 15, as getBitDepth maps them.
	 */
	private JComboBox m_ComboBitDepth;

	/**
	 * Sorted in create_GUI before its entries fill m_ComboLanguage.
	 */
	ClientLanguageList m_LanguageList = new ClientLanguageList();
	private JComboBox m_ComboLanguage;
	/**
	 * Entry to preselect in m_ComboLanguage; it stays null when no listed abbreviation matches.
	 */
	ClientLanguage m_DefaultLanguage;
	private RxTextField m_FolderField;
	private JButton m_ButtonBrowseFolder;
	private RxTextField m_NameField;

	private static final String[] VIEWS_2D = {
			ResImg3D.L_CORONAL,
			ResImg3D.L_SAGITTAL,
			ResImg3D.L_AXIAL };

	private final JCheckBox[] m_ViewCheckBoxes = new JCheckBox[VIEWS_2D.length];

	/**
	 * Defaults to the enhanced type until the constructor reads the stored value.
	 */
	private int m_ExportType = TYPE_DICOM_ENH_CT;

	/**
	 * Shared by all instances and not changed in this class; getViewSelection hands out this array
	 * itself.
	 */
	private static final boolean[] m_2DViewSelection = { true, true, true };

	// resume last settings:

	private static String m_Folder;
	/**
	 * Static, so the last name entered survives between dialogs; the constructor replaces it with
	 * a patient-derived name when that option is on.
	 */
	private static String m_FileName;
	/**
	 * Built by onOK for the folder and ISO targets only; for the other targets it keeps whatever
	 * an earlier dialog left there.
	 */
	private static String m_Path; // to be exported
	/**
	 * Both indexes survive between instances and start at 0, which means original resolution and
	 * 12 bits.
	 */
	private static int m_ResolutionIndex = 0;
	private static int m_BitDepthIndex = 0;
	/**
	 * Read from global setting 56 in each constructor; any value above 0 turns on the
	 * patient-derived file name.
	 */
	private static int m_usePatientName;

	// Export options<-

	/**
	 * Creates the dialog.
	 */

	public Export3DDlg(Img3DModule module, final Component source, CLocalSettings clocalSettings, double pixelSizeMM, boolean b_DDXCloud) {

		super(module.m_App.getMainFrame(), ResImg3D.L_EXPORT, true, true);

		// Initialize the local export type
		m_CLocalSettings = clocalSettings;

		m_Module = module;
		m_bDDXCloud = b_DDXCloud;

		// Without local settings the type keeps its default, and the folder keeps whatever the
		// previous instance left in the static field.
		if (m_CLocalSettings != null) {
			// Key 7 holds the export type and key 5 the folder, the same keys updateSettings
			// writes back; the fallback 0 selects the enhanced type.
			m_ExportType = m_CLocalSettings.getIntVal( 7, 0);
			m_Folder = m_CLocalSettings.getStringVal( 5);
		}

		CPatient currentPatient = null;
		m_usePatientName = RxSettings.getGN( 56, 0);
		if ( m_Module != null && m_Module.m_App != null )
			currentPatient = m_Module.m_App.getCurrentPatient();
		// The name is rebuilt from scratch, each part upper-cased and trimmed, last name first:
		// last name " ab" and first name "cd" give "AB_CD". With only a first name, the result
		// starts with an underscore.
		if( currentPatient != null && m_usePatientName > 0 ) {
			m_FileName = "";
			if( currentPatient.getLastName() != null )
				m_FileName = m_FileName + currentPatient.getLastName().toUpperCase().trim();
			if( currentPatient.getFirstName() != null )
				m_FileName = m_FileName + "_" + currentPatient.getFirstName().toUpperCase().trim();
		}
		// Create the dialog
		create_GUI( source, pixelSizeMM );
		// Runs after the GUI exists and replaces the title that was passed to the superclass.
		if( b_DDXCloud )
			this.setTitle("Export 3D Volume to DDX");

		// Cleanup!
		System.gc();
	}

	/**
	 * Gets the selected export type
	 *
	 * @return - TYPE_DICOM_ENH_CT / TYPE_DICOM_STD_CT
	 */

	public int getExportType() {

		// Kept current by the type radios' listener and by onOK.
		return m_ExportType;
	}

	public void setExportType( int in ) {

		// Changes only the field; the radios keep their state, and onOK reads the type back from
		// them.
		m_ExportType = in;
	}

	/**
	 * Gets which views should be exported
	 *
	 * @return - Boolean array for each view (coronal, sagittal, axial)
	 */

	public boolean[] getViewSelection() {

		// Returns the shared static array itself, so a change made through it is seen by every
		// instance.
		return m_2DViewSelection;
	}


	public String getPath() {
		// Holds the path from the last OK that reached the path-building step, or null if none
		// did.
		return m_Path;
	}

	/**
	 * Gets the selected export resolution
	 *
	 * @return - Selected factor - 1 = full resolution, 2 = half resolution, 3 =
	 *         ...
	 */

	public int getRescaleFactor() {

		// Example: index 2 (the "⅓" entry) gives factor 3.
		return m_ResolutionIndex + 1;
	}

	public void setRescaleFactor( int in ) {
		// Inverse of getRescaleFactor, so factor 1 gives index 0; the combo picks this up only
		// when the next dialog is built.
		m_ResolutionIndex = in - 1;
	}

	/**
	 * Gets the bit depth
	 *
	 * @return - Bit depth 12/15
	 */
	public int getBitDepth() {

		// Reads the live combo rather than m_BitDepthIndex, so it needs create_GUI to have run;
		// any index other than 0 yields 15.
		int i = m_ComboBitDepth.getSelectedIndex();
		return (i == 0) ? 12 : 15;
	}

	public void setBitDepth( int in ) {
		// Takes a combo index, not a bit count: 0 for 12 bits and 1 for 15.
		m_ComboBitDepth.setSelectedIndex(in);
	}


	/**
	 * The static flags below mirror the controls of the last dialog. onOK and onCancel write them,
	 * and create_GUI reads them as initial states; m_ExportOriginal and m_ExportAnnotations start
	 * true and the rest start false.
	 */
	protected static boolean m_ExportWithAutolaunch;
	protected static boolean m_ExportImage;

	protected static boolean m_ExportWithViewer;

	protected static boolean m_ExportToFile;
	protected static boolean m_ExportToCD;
	protected static boolean m_ExportAsNewImage;
	protected static boolean m_ExportToISOImage;
	protected static boolean m_ExportOriginal = true;
	protected static boolean m_BurnNervesAndImplants;
	protected static boolean m_ExportAnnotations = true;
	protected static boolean m_ExportCropped;
	protected static boolean m_Anonymize;
	protected static boolean m_ExportProface;
	protected static boolean m_ExportProfaceObj;
	protected static boolean m_ExportIoScan;
	protected static boolean m_ExportImplantsAndNerves;
	private JCheckBox m_CheckExportAutoLaunch;
	private JCheckBox m_CheckExportWithViewer;

	private JRadioButton m_RadioExportFile;
	private JRadioButton m_RadioExportISOImage;
	private JRadioButton m_RadioExportToCD;
	private JRadioButton m_RadioExportAsNewImage;

	private JCheckBox m_CheckExportOriginal;
	private JCheckBox m_CheckBurnNervesAndImplants;
	private JCheckBox m_CheckExportNervesAndImplants;
	private JCheckBox m_CheckExportAnnotations;
	private JCheckBox m_CheckExportCropped;
	private JCheckBox m_CheckAnonymize;
	private JCheckBox m_CheckExportProface;
	private JCheckBox m_CheckExportProfaceObj;
	private JCheckBox m_CheckExportIOScan;
	/**
	 * Abbreviation of the chosen viewer language, matched against ClientLanguage abbreviations
	 * when the next dialog preselects its entry.
	 */
	private static String m_ExportLanguage;
	/**
	 * Per instance. When true, the dialog offers no destination, viewer or standard-type choice,
	 * and updateSettings skips the file name.
	 */
	private boolean m_bDDXCloud = false;

	/**
	 * Gets whether nerves and implants should be burned into the 3D serie
	 *
	 * @return <code>true</code> if nerves and implants are burned in
	 */
	public boolean getBurnNervesAndImlants() {
		// These getters return the static values stored by onOK, onCancel or the listeners, not
		// the state of the live controls.
		return m_BurnNervesAndImplants;
	}

	/**
	 * Gets whether 3D serie should export annotations
	 *
	 * @return <code>true</code> if export annotations
	 */
	public boolean getIncludeAnnotations() {
		return m_ExportAnnotations;
	}

	/**
	 * Gets whether 3D serie should export implants and nerves
	 *
	 * @return <code>true</code> if include implants and nerves
	 */
	public boolean getIncludeImplantsAndNerves() {
		return m_ExportImplantsAndNerves;
	}

	/**
	 * Gets whether 3D serie should export cropped volume or entire volume
	 *
	 * @return <code>true</code> if export cropped volume
	 */
	public boolean getExportCropped() {
		return m_ExportCropped;
	}

	/**
	 * Gets whether making CD should use launcher or not
	 *
	 * @return <code>true</code> if launcher is used
	 */
	public boolean getLauncherAutostart() {
		return m_ExportWithAutolaunch;
	}

	/**
	 * Gets whether making CD should write also viewer
	 *
	 * @return <code>true</code> if viewer is written
	 */
	public boolean getExportWithViewer() {
		return m_ExportWithViewer;
	}

	/**
	 * Gets whether to export to CD should be created (or exported to local
	 * folder).
	 *
	 * @return <code>true</code> if CD
	 */
	public boolean getExportToCD() {
		return m_ExportToCD;
	}

	/**
	 * Gets whether to export as new image (only 3D)
	 *
	 * @return <code>true</code> if new image
	 */
	public boolean getExportAsNewImage() {
		return m_ExportAsNewImage;
	}

	/**
	 * Gets whether to export as ISO image.
	 *
	 * @return <code>true</code> if ISO
	 */
	public boolean getExportToISOImage() {
		return m_ExportToISOImage;
	}

	/**
	 * Gets whether 3D serie being exported is in same orientation as in original images
	 *
	 * @return <code>true</code> if original orientation, <code>false</code> for controller orientation
	 */
	public boolean getExportOriginal() {
		return m_ExportOriginal;
	}

	/**
	 * Gets whether the exported data should be anonymized
	 *
	 * @return <code>true</code> if anonymized
	 */
	public boolean getAnonymize() {
		return m_Anonymize;
	}

	/**
	 * Gets whether or not proface *.pro file should be exported
	 *
	 * @return <code>true</code> export profaces
	 */
	public boolean getExportProface() {
		return m_ExportProface;
	}

	/**
	 * Gets whether or not profaces should be exported as *obj files
	 *
	 * @return <code>true</code> export profaces
	 */
	public boolean getExportProfaceObj() {
		return m_ExportProfaceObj;
	}

	/**
	 * Gets whether or not open IO Scan files should be exported
	 *
	 * @return <code>true</code> export IO Scan files
	 */
	public boolean getExportIoScan() {
		return m_ExportIoScan;
	}

	/**
	 * Gets language of viewer.
	 *
	 * @return viewer language
	 */
	public String getExportLanguage() {
		return m_ExportLanguage;
	}

	/**
	 * Gets selected folder for export.
	 *
	 * @return folder
	 */
	public String getFolder() {
		return m_Folder;
	}

	public void setFolder( String in) {
		m_Folder = in;
	}

	/**
	 * Sets the filename
	 *
	 * @param in
	 */
	public void setFileName( String in ) {
		m_FileName = in;
	}

	/**
	 * Gets filename without extension.
	 *
	 * @return filename
	 */
	public String getFileName() {
		return m_FileName;
	}

	/**
	 * Saves user's settings so that they can be loaded next time the dialog is opened
	 *
	 * @param baseProxyIn  - baseProxy needed to connect to database
	 * @throws Exception
	 */

	public void updateSettings( IBaseProxy baseProxyIn, int clientWsID ) throws Exception {

		// Expects the settings object given to the constructor to be non-null. Each key is written
		// only when its value differs from the stored one, and the fallback -1 makes a missing
		// type count as changed.
		int oldType = m_CLocalSettings.getIntVal( 7, -1);
		if (m_ExportType != oldType) {

			LocalSetting ls = new LocalSetting();
			ls.setIntValue(m_ExportType);

			DbTools.updateSetting(baseProxyIn, m_CLocalSettings, 7, clientWsID, ls);
		}

		String oldFolder = m_CLocalSettings.getStringVal( 5);
		// m_Folder is dereferenced directly, so it must have been set by the constructor,
		// setFolder or onOK.
		if ( !m_Folder.equals( oldFolder) ) {

			LocalSetting ls = new LocalSetting();
			ls.setStringValue( m_Folder);

			DbTools.updateSetting(baseProxyIn, m_CLocalSettings, 5, clientWsID, ls);
		}
		// An empty name, or cloud mode, leaves key 6 untouched.
		if ( m_FileName != null && m_FileName.length() > 0 && !m_bDDXCloud ) {

			String oldFileName = m_CLocalSettings.getStringVal( 6);
			if ( !m_FileName.equals( oldFileName) ) {

				LocalSetting ls = new LocalSetting();
				ls.setStringValue( m_FileName);

				DbTools.updateSetting(baseProxyIn, m_CLocalSettings, 6, clientWsID, ls);
			}
		}
	}

	/**
	 * Creates the GUI (user interface) of the dialog
	 */
	private void create_GUI( final Component source, double pixelSizeMM) {

		// Controls take their initial states from the static fields. The final
		// updateOverlayOptionsState(true) call then brings every overlay checkbox in line with the
		// restored options, overriding the enabled states set along the way.
		final Container contentPane = getContentPane();

		// ------------------

		JPanel panel = new JPanel(new GridLayout(1, 2));
		panel.setAlignmentY(JPanel.TOP_ALIGNMENT);

		// 3D export options panel:

		// -----------------

		for (int n = 0; n < EXPORT_TYPES.length; n++) {

			m_ExportTypeButtons[n] = new JRadioButton( EXPORT_TYPES[n] );

			// Preselects the button whose index equals the current type, which relies on the order
			// of EXPORT_TYPES matching the TYPE_ constants.
			if ( n == m_ExportType ) {
				m_ExportTypeButtons[n].setSelected(true);
			}

			m_ExportTypeButtons[n].addActionListener( new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The result of getSelectedRadioButton is used directly as the export type,
					// and then the dependent controls are refreshed.
					m_ExportType = UITools.getSelectedRadioButton( m_ExportTypeButtons );
					updateOverlayOptionsState(true);
					setFolderEnabledIfNecessery();
				}
			});
		}

		JPanel fileFormatPanel = PanelFactory.createRadioButtonPanel( ResImg3D.L_EXP_FORMATOPTIONS, m_ExportTypeButtons );
		fileFormatPanel.setAlignmentX(0.0f);

		// add some vertical distance as a spacer:
		fileFormatPanel.add( PanelFactory.createFillerX() );
		fileFormatPanel.add( PanelFactory.createFillerY(5) );

		//------------------

		m_ComboResolution = new JComboBox();

		// Example with pixelSizeMM 0.25: the entries read "Original 0.25 mm", "½ 0.50 mm", "⅓ 0.75
		// mm" and "¼ 1.00 mm", each scaling the pixel size by factor n + 1.
		for( int n = 0; n < 4; n++ ) {

			if( n == 0 ) {
				m_ComboResolution.addItem( String.format("Original %.2f mm ", (pixelSizeMM * (n+1)) ));
			} else {

				String c = "    ";
				if( n == 1 )
					c = c + "½";
				if( n == 2 )
					c = c + "⅓";
				if( n == 3 )
					c = c + "¼";

				// The prefix becomes part of the format string; it holds only spaces and one
				// fraction sign, so the single %.2f still takes the size.
				m_ComboResolution.addItem( String.format( c + " %.2f mm ", (pixelSizeMM * (n+1)) ));
			}
		}
		JPanel resolutionPanel = PanelFactory.createComboBoxPanel( ResImg3D.L_RESOLUTION, m_ComboResolution);
		// Set after the panel is built so the previous instance's choice reappears.
		m_ComboResolution.setSelectedIndex( m_ResolutionIndex);
		m_ComboResolution.setEnabled( true);
		m_ComboResolution.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				m_ResolutionIndex = m_ComboResolution.getSelectedIndex();
				// Any reduced resolution disables the overlay options; returning to the original
				// entry enables those the other conditions allow.
				if( m_ComboResolution.getSelectedIndex() == 0 )
					updateOverlayOptionsState(true);
				else
					updateOverlayOptionsState(false);
			}
		});
		fileFormatPanel.add( resolutionPanel );

		// ------------------

		m_ComboBitDepth = new JComboBox();
		m_ComboBitDepth.addItem("12");
		m_ComboBitDepth.addItem("15");

		JPanel bdPanel = PanelFactory.createComboBoxPanel( ImagingLabels.L_BitDepth, m_ComboBitDepth);
		// Restores the bit depth index stored by the last OK or Cancel.
		m_ComboBitDepth.setSelectedIndex( m_BitDepthIndex);

		fileFormatPanel.add( bdPanel );

		// add some vertical distance as a spacer:
		fileFormatPanel.add( PanelFactory.createFillerY(5) );

		// orientation settings:
		m_CheckExportOriginal = new JCheckBox( ResImg3D.L_ORIG_ORIENTATION);
		m_CheckExportOriginal.setAlignmentX( JCheckBox.LEFT_ALIGNMENT);
		m_CheckExportOriginal.setSelected( m_ExportOriginal);
		m_CheckExportOriginal.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {

				// Checking original orientation also forces the full-resolution entry, because
				// overlays need original orientation, an uncropped volume and index 0 together.
				if( m_CheckExportOriginal.isSelected() ) {
					m_ComboResolution.setSelectedIndex(0);
					m_ExportOriginal = true;
					updateOverlayOptionsState(true);
				} else {
					m_ExportOriginal = false;
					updateOverlayOptionsState(false);
				}
			}
		});

		fileFormatPanel.add( m_CheckExportOriginal );

		m_CheckExportCropped = new JCheckBox( ResImg3D.L_EXPORT_CROPPED);
		m_CheckExportCropped.setSelected( m_ExportCropped );
		m_CheckExportCropped.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {

				// Cropping works the other way round: checking it disables the overlays.
				if( m_CheckExportCropped.isSelected() ) {
					m_ExportCropped = true;
					updateOverlayOptionsState(false);
				} else {
					m_ExportCropped = false;
					updateOverlayOptionsState(true);
				}
			}
		});
		fileFormatPanel.add( m_CheckExportCropped);
		// Without rendering, the box stays disabled but keeps any stored selection, which onOK
		// still copies back.
		if( !m_Module.m_RenderingEnabled )
			m_CheckExportCropped.setEnabled( false );

		m_CheckAnonymize = new JCheckBox( ResImg3D.L_ANONYMIZE);
		m_CheckAnonymize.setSelected( m_Anonymize );
		fileFormatPanel.add( m_CheckAnonymize);
		fileFormatPanel.add( PanelFactory.createFillerY(2) );

		fileFormatPanel.add( PanelFactory.createFillerX() );

		// add file format panel to main panel:
		panel.add( fileFormatPanel);

		// -----------------
		JPanel rightPanel = new JPanel();

		GroupLayout rightPanel_layout = new GroupLayout( rightPanel );
		rightPanel.setLayout( rightPanel_layout );

		// Overlaygroup --------------------

		JPanel overlayPanel = PanelFactory.createEmptyPanel(1);
		overlayPanel.setBorder( BorderFactory.createTitledBorder( ResImg3D.L_EXP_OVERLAYOPTIONS) );

		// Checkbox for exporting annotations
		m_CheckExportAnnotations = new JCheckBox( ResImg3D.L_INCLUDE_ANNOTATIONS);
		m_CheckExportAnnotations.setAlignmentX( JCheckBox.LEFT_ALIGNMENT);
		m_CheckExportAnnotations.setSelected(m_ExportAnnotations);
		// This is the overlay rule used throughout: enabled only with original orientation, no
		// cropping and resolution index 0.
		m_CheckExportAnnotations.setEnabled( m_ExportOriginal && !m_ExportCropped && m_ResolutionIndex == 0 );

		// Checkbox for "burn-in" nerves and implants
		m_CheckBurnNervesAndImplants = new JCheckBox(ResImg3D.L_BURN_NERVES_AND_IMPLANTS);
		m_CheckBurnNervesAndImplants.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		m_CheckBurnNervesAndImplants.setSelected(m_BurnNervesAndImplants);

		m_CheckExportNervesAndImplants = new JCheckBox(ResImg3D.L_INCLUDE_NERVES_AND_IMPLANTS);
		m_CheckExportNervesAndImplants.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		m_CheckExportNervesAndImplants.setSelected(m_ExportImplantsAndNerves);

		overlayPanel.add(m_CheckBurnNervesAndImplants);
		overlayPanel.add(m_CheckExportNervesAndImplants);
		overlayPanel.add(m_CheckExportAnnotations);

		m_CheckExportProface = new JCheckBox(ResImg3D.L_INCLUDE_PROFACE_PRO);
		m_CheckExportProface.setSelected( m_ExportProface);
		overlayPanel.add( m_CheckExportProface );
		m_CheckExportProfaceObj = new JCheckBox(ResImg3D.L_INCLUDE_PROFACE_OBJ);
		m_CheckExportProfaceObj.setSelected( m_ExportProfaceObj);
		overlayPanel.add( m_CheckExportProfaceObj );
		// When checkOverlayList is false, both proface boxes keep their default enabled state here
		// until the closing updateOverlayOptionsState call disables them.
		if( m_Module.checkOverlayList() ) {
			m_CheckExportProface.setEnabled( m_ExportOriginal && !m_ExportCropped && m_ResolutionIndex == 0);
			m_CheckExportProfaceObj.setEnabled( m_ExportOriginal && !m_ExportCropped && m_ResolutionIndex == 0);
		}

		m_CheckExportIOScan = new JCheckBox(ResImg3D.L_INCLUDE_IO_SCAN);
		m_CheckExportIOScan.setSelected( m_ExportIoScan);
		overlayPanel.add( m_CheckExportIOScan );

		// The burn, include and IO-scan boxes need feature 3 or 4 licensed. Burning depends on
		// nothing else, include also follows the overlay rule, and IO scan is only set here when
		// checkSTLs is true.
		if (!m_Module.m_App.isModuleOrFeatureLicensed(3) &&
				!m_Module.m_App.isModuleOrFeatureLicensed(4)) {
			m_CheckBurnNervesAndImplants.setEnabled( false );
			m_CheckExportNervesAndImplants.setEnabled( false );
			m_CheckExportIOScan.setEnabled( false );
		} else {
			m_CheckBurnNervesAndImplants.setEnabled( true );
			m_CheckExportNervesAndImplants.setEnabled( m_ExportOriginal && !m_ExportCropped && m_ResolutionIndex == 0);
			if (m_Module.checkSTLs())
				m_CheckExportIOScan.setEnabled((m_ExportOriginal && !m_ExportCropped && m_ResolutionIndex == 0));
		}

		//----------------------------
		JPanel exportPanel = null;
		JRadioButton[] exportAsButtons = new JRadioButton[ 4 ];

		// Each target radio starts from its stored flag.
		exportAsButtons[ 0 ] = m_RadioExportFile = new JRadioButton(ResImg.L_EXP_TOFOLDER, m_ExportToFile);
		exportAsButtons[ 1 ] = m_RadioExportISOImage = new JRadioButton(ResImg.L_EXP_TOISO, m_ExportToISOImage);
		exportAsButtons[ 2 ] = m_RadioExportToCD = new JRadioButton(ResImg.L_EXP_BURNTOCD, m_ExportToCD);
		exportAsButtons[ 3 ] = m_RadioExportAsNewImage = new JRadioButton(ResImg.L_EXP_ASNEWIMAGE, m_ExportAsNewImage);

		// Default to export to folder if no target was selected before
		if (!m_ExportToFile &&
				!m_ExportToISOImage &&
				!m_ExportToCD &&
				!m_ExportAsNewImage)
		{
			m_RadioExportFile.setSelected(true);
		}

		exportPanel = PanelFactory.createRadioButtonPanel(ResImg3D.L_EXP_EXPORTTO, exportAsButtons);
		exportPanel.setAlignmentX( JPanel.LEFT_ALIGNMENT);
		exportPanel.add( PanelFactory.createFillerX() );

		JPanel viewerPanel = PanelFactory.createEmptyPanel( 1 );
		viewerPanel.setBorder( BorderFactory.createTitledBorder( ResImg.L_EXP_VIEWEROPTIONS) );

		// Checkbox for exporting the viewer
		m_CheckExportWithViewer = new JCheckBox( ResImg.L_EXP_WITHVIEWER);
		m_CheckExportWithViewer.setSelected(m_ExportWithViewer);
		viewerPanel.add( m_CheckExportWithViewer);

		// A stored new-image target keeps the viewer box disabled, matching what that radio's
		// listener does.
		if (m_ExportAsNewImage) {
			 m_CheckExportWithViewer.setEnabled(false);
		}

		// Checkbox for skipping the launcher
		m_CheckExportAutoLaunch	= new JCheckBox( ResImg.L_EXP_SKIPLAUNCHER);
		m_CheckExportAutoLaunch.setSelected(m_ExportWithAutolaunch);
		// Autolaunch and the language combo are usable only together with the viewer.
		m_CheckExportAutoLaunch.setEnabled(m_ExportWithViewer);
		viewerPanel.add( m_CheckExportAutoLaunch);

		m_LanguageList.sortLanguageList(true);

		String s_language = RxRes.getLanguage();

		// Prefers the language stored by the last OK or Cancel, and falls back to the resource
		// language only when none is stored; the loop stops at the first matching abbreviation.
		for ( ClientLanguage cLang : m_LanguageList.getLanguageList() ) {

			if (m_ExportLanguage != null) {
				if (cLang.getAbbreviation().equals( m_ExportLanguage)) {
					m_DefaultLanguage = cLang;
					break;
				}
			} else {
				if (cLang.getAbbreviation().equals( s_language)) {
					m_DefaultLanguage = cLang;
					break;
				}
			}
		}
		m_ComboLanguage = new JComboBox( m_LanguageList.getLanguageList().toArray() );

		JPanel languagePanel = PanelFactory.createEmptyPanel( 0 );
		languagePanel.setAlignmentY( JPanel.TOP_ALIGNMENT);

		languagePanel.add( new JLabel(ResImg.L_EXP_VIEWERLANGUAGE));
		languagePanel.add( PanelFactory.createFillerX(3) );
		languagePanel.add( m_ComboLanguage);
		m_ComboLanguage.setEnabled( m_ExportWithViewer);
		m_ComboLanguage.setSelectedItem(m_DefaultLanguage);
		viewerPanel.add( languagePanel );

		// Stacks the three right-hand panels in one leading-aligned column; linkSize with 0
		// (SwingConstants.HORIZONTAL) gives them a common width.
		rightPanel_layout.setVerticalGroup( rightPanel_layout.createSequentialGroup().addComponent( overlayPanel ).addComponent( exportPanel ).addComponent( viewerPanel ));

		rightPanel_layout.setHorizontalGroup(
				rightPanel_layout.createSequentialGroup().addGroup(
						rightPanel_layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent( overlayPanel ).addComponent( exportPanel ).addComponent( viewerPanel )));
		rightPanel_layout.linkSize( 0, new Component[]{ overlayPanel, exportPanel, viewerPanel });

		panel.add( rightPanel);

		//-----------------
		// hide and disable components if burner is not available

		if( !RxBurner.isBurnerAvailable() ) {
			// Without a burner, the ISO and CD targets are deselected and hidden.
			m_RadioExportISOImage.setSelected(false);
			m_RadioExportISOImage.setVisible(false);

			m_RadioExportToCD.setSelected(false);
			m_RadioExportToCD.setVisible(false);

			// Re-enables the viewer and anonymize boxes unless the stored target is a new image.
			if (!m_ExportAsNewImage) {
				m_CheckExportWithViewer.setEnabled(true);
				m_CheckAnonymize.setEnabled(true);
			}
		}

		//----------------

		m_RadioExportFile.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Every target listener except the new-image one clears m_ExportAsNewImage first,
				// so updateOverlayOptionsState and setFolderEnabledIfNecessery see the new target.
				m_ExportAsNewImage = false;
				updateOverlayOptionsState(true);
				setFolderEnabledIfNecessery();
				m_CheckExportWithViewer.setEnabled( true );
				m_CheckAnonymize.setEnabled( true );
			}
		});

		m_RadioExportISOImage.addActionListener(new AbstractAction()
		{
			// Unlike the folder and CD listeners, this one leaves the viewer box as it is.
			public void actionPerformed(ActionEvent e) {
				m_ExportAsNewImage = false;
				updateOverlayOptionsState(true);
				setFolderEnabledIfNecessery();
				m_CheckAnonymize.setEnabled(true);
			}
		});

		m_RadioExportToCD.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e) {
				m_ExportAsNewImage = false;
				updateOverlayOptionsState(true);
				setFolderEnabledIfNecessery();
				m_CheckExportWithViewer.setEnabled(true);
				m_CheckAnonymize.setEnabled(true);
			}
		});

		m_RadioExportAsNewImage.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e) {
				// A new image supports only the enhanced type, so the type and its radio are
				// switched back, and the viewer and anonymize boxes are cleared and locked.
				m_ExportAsNewImage = true;
				if( m_ExportAsNewImage ) {
					if (m_ExportType == TYPE_DICOM_STD_CT) {
						m_ExportType = TYPE_DICOM_ENH_CT;
						m_ExportTypeButtons[ m_ExportType ].setSelected(true);
					}
					m_CheckExportWithViewer.setSelected( false );
					m_CheckExportWithViewer.setEnabled( false );
				}
				m_CheckAnonymize.setSelected(false);
				m_CheckAnonymize.setEnabled(false);
				updateOverlayOptionsState(true);
				setFolderEnabledIfNecessery();
			}
		});

		m_CheckExportWithViewer.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e) {

				// Unchecking saves the autolaunch choice in the static field before clearing it,
				// and checking again restores it.
				if( m_CheckExportWithViewer.isSelected() ) {
					m_CheckExportAutoLaunch.setEnabled(true);
					m_CheckExportAutoLaunch.setSelected(m_ExportWithAutolaunch);
					m_ComboLanguage.setEnabled(true);

				} else {
					m_ExportWithAutolaunch = m_CheckExportAutoLaunch.isSelected();
					m_CheckExportAutoLaunch.setEnabled(false);
					m_CheckExportAutoLaunch.setSelected(false);
					m_ComboLanguage.setEnabled(false);
				}
				setFolderEnabledIfNecessery();
			}
		});
		contentPane.add( panel );
		panel.setAlignmentX( JPanel.LEFT_ALIGNMENT );

		contentPane.add( PanelFactory.createFillerY() );
		//--------------------
		// output folder and file name

		final AbstractAction action2 = new AbstractAction("..."){
            public void actionPerformed(ActionEvent e) {
            	selectFolder();
            }};

        JPanel destinationPanel = PanelFactory.createEmptyPanel(1);

		// output folder
		m_FolderField = new RxTextField( 32 );
		m_FolderField.setMaxLength(256);

	 	if( m_Folder != null )
			m_FolderField.setText( m_Folder );

		m_ButtonBrowseFolder = new JButton( action2 );

		JPanel folderPanel = PanelFactory.createEmptyPanel( 0 );
		JLabel labelF = new JLabel( ""+ResImg3D.L_FOLDER + ": ");
		labelF.setHorizontalAlignment( JLabel.RIGHT);

		// component alignment is done with make same-size command
		folderPanel.add(labelF);
		folderPanel.add(m_FolderField);
		folderPanel.add(PanelFactory.createFillerX() );
		folderPanel.add(m_ButtonBrowseFolder);
		folderPanel.add(PanelFactory.createFillerX(3) );
        destinationPanel.add(folderPanel);
        destinationPanel.add(PanelFactory.createFillerY());
        // Runs once now, because the folder field and browse button did not exist yet when the
        // listeners were wired.
        setFolderEnabledIfNecessery();

		// output file name
        m_NameField = new RxTextField(20);
        m_NameField.setMaxLength(50);
    	if( m_FileName != null )
			m_NameField.setText( m_FileName );

		JPanel fileNamePanel = PanelFactory.createEmptyPanel(0);
		JLabel labelN = new JLabel(ResImg3D.L_FILENAME + ": ");
		labelN.setHorizontalAlignment(JLabel.RIGHT);

		// component alignment is done with make same-size command
		fileNamePanel.add(labelN);
		fileNamePanel.add(m_NameField);
		fileNamePanel.add(PanelFactory.createFillerX() );
        destinationPanel.add(fileNamePanel);
        destinationPanel.add( PanelFactory.createFillerY() );

		JComponent[] labelList = { labelF, labelN };
		// Gives both labels one size so the folder and name fields start at the same x position.
		LayoutTools.makeSameSize( labelList, (short) 1);
		folderPanel.setAlignmentX( JPanel.LEFT_ALIGNMENT );
		fileNamePanel.setAlignmentX( JPanel.LEFT_ALIGNMENT );

        destinationPanel.add( PanelFactory.createFillerY() );
        contentPane.add(destinationPanel);

        // Cloud mode hides every destination choice and forces the folder target without the
        // viewer; the standard-type radio is also disabled.
        if( m_bDDXCloud ) {
        	exportPanel.setVisible( false );
        	viewerPanel.setVisible( false );
        	destinationPanel.setVisible( false );

        	m_RadioExportToCD.setSelected(false);
    		m_RadioExportFile.setSelected(true);

    		m_RadioExportISOImage.setSelected(false);
    		m_CheckExportWithViewer.setSelected(false);

    		m_ExportTypeButtons[ TYPE_DICOM_STD_CT ].setEnabled(false);
        }

        // ------------
        // Buttons:

		addOkCancelPanel();

		// Final pass that aligns every overlay box with the options restored above.
		updateOverlayOptionsState( true );

		if ( source != null ) {
			this.setLocationRelativeTo( source );
		}

		pack();
	}

	/**
	 * Disables the folder input when exporting to CD or as a new image
	 */
	private void setFolderEnabledIfNecessery() {

		// Returns early while any of the controls it touches is not built yet.
		if (m_RadioExportToCD == null || m_FolderField == null || m_ButtonBrowseFolder == null)
			return;

		// The folder is not needed for a CD target (only while that radio is also enabled) or for
		// a new image.
		boolean bDisableInputFolder = (m_RadioExportToCD.isSelected() && m_RadioExportToCD.isEnabled()) || m_RadioExportAsNewImage.isSelected();

		m_FolderField.setEnabled( !bDisableInputFolder );
		m_ButtonBrowseFolder.setEnabled( !bDisableInputFolder );
	}

	/**
	 * Enables or disables the checkboxes for exporting overlays
	 * (annotations, implants/nerves, IO scans, profaces) according to the current export options.
	 *
	 * @param enable If the options are disabled or enabled
	 */
	private void updateOverlayOptionsState( boolean enable) {

		// Runs before the enable check: with the enhanced type, the ISO, CD and new-image targets
		// are re-enabled, and the viewer box is too unless the target is a new image.
		if (m_ExportType == TYPE_DICOM_ENH_CT) {

			if (!m_ExportAsNewImage)
				m_CheckExportWithViewer.setEnabled( true );

			m_RadioExportISOImage.setEnabled( true );
			m_RadioExportToCD.setEnabled( true );
			m_RadioExportAsNewImage.setEnabled( true );
		}

		if (enable) {
			// Takes the boxes' current states as the remembered choices before recomputing which
			// boxes are allowed.
			m_ExportImplantsAndNerves = m_CheckExportNervesAndImplants.isSelected();
			m_ExportIoScan = m_CheckExportIOScan.isSelected();
			m_ExportAnnotations = m_CheckExportAnnotations.isSelected();
			m_ExportProface = m_CheckExportProface.isSelected();
			m_ExportProfaceObj = m_CheckExportProfaceObj.isSelected();

			// Example: original orientation on, no cropping, resolution index 1 gives false, so
			// annotations and the licensed overlay boxes are disabled and cleared.
			boolean enabled = m_ExportOriginal && !m_ExportCropped && m_ResolutionIndex == 0;

			if (m_Module.m_App.isModuleOrFeatureLicensed(3) ||
					m_Module.m_App.isModuleOrFeatureLicensed(4)) {

				m_CheckExportNervesAndImplants.setEnabled( enabled );

				if( !enabled ) {
					m_CheckExportNervesAndImplants.setSelected( false );
				} else {
					m_CheckExportNervesAndImplants.setSelected( m_ExportImplantsAndNerves );
				}
				// The IO scan box, like the proface boxes below, is also refused for a new-image
				// target.
				if (m_Module.checkSTLs()) {
					m_CheckExportIOScan.setEnabled( enabled && !m_ExportAsNewImage );
					if (enabled && !m_ExportAsNewImage) {
						m_CheckExportIOScan.setSelected(m_ExportIoScan);
					} else {
						m_CheckExportIOScan.setSelected(false);
					}
				} else {
					// When checkSTLs is false, the box is disabled after its selection is saved.
					m_CheckExportIOScan.setEnabled(false);
					m_ExportIoScan = m_CheckExportIOScan.isSelected();
					m_CheckExportIOScan.setSelected(false);
				}
			}
			m_CheckExportAnnotations.setEnabled( enabled );

			if( !enabled ) {
				m_CheckExportAnnotations.setSelected( false );
			} else {
				m_CheckExportAnnotations.setSelected( m_ExportAnnotations );
			}
			if (m_Module.checkOverlayList()) {
				m_CheckExportProface.setEnabled( enabled && !m_ExportAsNewImage);
				m_CheckExportProfaceObj.setEnabled(enabled && !m_ExportAsNewImage);
				if (enabled && !m_ExportAsNewImage) {
					m_CheckExportProface.setSelected(m_ExportProface);
					m_CheckExportProfaceObj.setSelected(m_ExportProfaceObj);
				} else {
					m_CheckExportProface.setSelected(false);
					m_CheckExportProfaceObj.setSelected(false);
				}
			} else {
				// When checkOverlayList is false, both proface boxes are disabled after their
				// selections are saved.
				m_CheckExportProface.setEnabled(false);
				m_ExportProface = m_CheckExportProface.isSelected();
				m_CheckExportProface.setSelected(false);
				m_CheckExportProfaceObj.setEnabled(false);
				m_ExportProfaceObj = m_CheckExportProfaceObj.isSelected();
				m_CheckExportProfaceObj.setSelected(false);
			}
		} else {
			// Disabled branch: each box first saves its selection into the matching static flag,
			// then is disabled and cleared.
			m_CheckExportNervesAndImplants.setEnabled( false );
			m_ExportImplantsAndNerves = m_CheckExportNervesAndImplants.isSelected();
			m_CheckExportNervesAndImplants.setSelected( false );
			m_CheckExportIOScan.setEnabled( false );
			m_ExportIoScan = m_CheckExportIOScan.isSelected();
			m_CheckExportIOScan.setSelected( false );
			m_CheckExportAnnotations.setEnabled( false);
			m_ExportAnnotations = m_CheckExportAnnotations.isSelected();
			m_CheckExportAnnotations.setSelected( false);
			m_CheckExportProface.setEnabled( false );
			m_ExportProface = m_CheckExportProface.isSelected();
			m_CheckExportProface.setSelected(false);
			m_CheckExportProfaceObj.setEnabled( false );
			m_ExportProfaceObj = m_CheckExportProfaceObj.isSelected();
			m_CheckExportProfaceObj.setSelected(false);

		}
	}

	@Override
	protected int getHelpCode() {

		return 521;
	}

	/**
	 * Called when user clicks "OK" button
	 */

	@Override
	protected void onOK() {
		// store values to static fields:

		String suffix = null;

		// Re-reads the type from the radios, so a value set through setExportType does not survive
		// OK.
		m_ExportType = UITools.getSelectedRadioButton( m_ExportTypeButtons );

		if (m_ExportType == TYPE_DICOM_ENH_CT)
		{
			// Checked only for the enhanced type; returning early leaves the dialog open with
			// nothing stored.
			if( m_RadioExportToCD.isSelected() && !RxBurner.isBurnerAvailable() ) {
				JOptionPane.showMessageDialog( this, ResImg.MSG_BURN_NOT_SUPPORTED, this.getTitle(), JOptionPane.WARNING_MESSAGE );
				return;
			}
		}

		// In cloud mode the hidden fields are ignored, and the folder and name from the
		// constructor, the setters or an earlier dialog are validated instead.
		if( !m_bDDXCloud ) {
			m_Folder = m_FolderField.getText();
			m_FileName = m_NameField.getText();
		}

		// A folder and file name are required only for the folder and ISO targets.
		boolean needsFolder = !m_RadioExportToCD.isSelected() && !m_RadioExportAsNewImage.isSelected();
		if( needsFolder)
		{
			if (m_Folder == null || m_Folder.length() == 0)
			{
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_SPECIFY_FOLDER, this.getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			}
			if (m_FileName == null || m_FileName.length() == 0)
			{
				JOptionPane.showMessageDialog(this, ResImg.MSG_FILENAME_REQUIRED, this.getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		// The suffix is chosen for every target, but it is used only when a path is built below.
		if ( m_RadioExportISOImage.isSelected() ) {
 			suffix = ".ISO";
 		} else {
 			suffix = ".dcm";
 		}

		if( needsFolder)
		{
			// Example: folder "/data/out" and name "scan" give "/data/out" + separator +
			// "scan.dcm"; a name already ending in ".DCM" keeps its suffix because the check
			// lower-cases the path.
			m_Path = m_Folder + FileTools.getFileSeparator() + m_FileName;
			if ( !m_Path.toLowerCase().endsWith(suffix) )
        	{
				m_Path += suffix;
        	}
			// does the file already exist?
			File file = new File(m_Path);
			if (file.exists())
			{
				// Any answer but Yes leaves the dialog open, although m_Path already holds the new
				// path.
				int opt = JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + m_Path, this.getTitle(), JOptionPane.YES_NO_OPTION);
				if (opt != JOptionPane.YES_OPTION)
					return;
			}
		}

		// From here on every control is copied into the statics, which happens only after all the
		// checks above have passed.
		m_ResolutionIndex = m_ComboResolution.getSelectedIndex();
		m_BitDepthIndex = m_ComboBitDepth.getSelectedIndex();

		m_ExportOriginal = m_CheckExportOriginal.isSelected();
		m_ExportCropped = m_CheckExportCropped.isSelected();
		m_Anonymize = m_CheckAnonymize.isSelected();
		m_BurnNervesAndImplants = m_CheckBurnNervesAndImplants.isSelected();
		m_ExportImplantsAndNerves = m_CheckExportNervesAndImplants.isSelected();
		m_ExportAnnotations = m_CheckExportAnnotations.isSelected();
		m_ExportProface = m_CheckExportProface.isSelected();
		m_ExportProfaceObj = m_CheckExportProfaceObj.isSelected();
		m_ExportIoScan = m_CheckExportIOScan.isSelected();

		m_ExportToFile = m_RadioExportFile.isSelected();
		m_ExportToCD = m_RadioExportToCD.isSelected();
		m_ExportAsNewImage = m_RadioExportAsNewImage.isSelected();
		m_ExportToISOImage = m_RadioExportISOImage.isSelected();
		m_ExportWithViewer = m_CheckExportWithViewer.isSelected();
		m_ExportWithAutolaunch =  m_CheckExportAutoLaunch.isSelected();
		// Stored as an abbreviation so the next dialog can find the same entry again.
		m_ExportLanguage = (( ClientLanguage) m_ComboLanguage.getSelectedItem()).getAbbreviation();

		// Asks for confirmation when profaces go out as OBJ with the viewer but without the .pro
		// file; cancelling keeps the dialog open even though the statics already hold the new
		// choices.
		if(m_ExportProfaceObj && m_ExportWithViewer && !m_ExportProface) {
			int opt = JOptionPane.showConfirmDialog(this, ResImg3D.L_EXP_OBJWARNING, this.getTitle(), JOptionPane.OK_CANCEL_OPTION);
			if (opt == JOptionPane.CANCEL_OPTION)
				return;
		}
		this.dispose();
	}

	/**
	 * Called when user clicks "CANCEL" button
	 */

	@Override
	protected void onCancel() {

		// Cancel stores the same state as OK so the next dialog opens as the user left it. Unlike
		// OK, it does not change m_Folder, m_FileName or m_Path; m_ExportType follows the radios.
		m_ResolutionIndex = m_ComboResolution.getSelectedIndex();
		m_BitDepthIndex = m_ComboBitDepth.getSelectedIndex();

		m_ExportOriginal = m_CheckExportOriginal.isSelected();
		m_ExportCropped = m_CheckExportCropped.isSelected();
		m_Anonymize = m_CheckAnonymize.isSelected();
		m_BurnNervesAndImplants = m_CheckBurnNervesAndImplants.isSelected();
		m_ExportImplantsAndNerves = m_CheckExportNervesAndImplants.isSelected();
		m_ExportAnnotations = m_CheckExportAnnotations.isSelected();
		m_ExportProface = m_CheckExportProface.isSelected();
		m_ExportProfaceObj = m_CheckExportProfaceObj.isSelected();
		m_ExportIoScan = m_CheckExportIOScan.isSelected();

		m_ExportToFile = m_RadioExportFile.isSelected();
		m_ExportToCD = m_RadioExportToCD.isSelected();
		m_ExportAsNewImage = m_RadioExportAsNewImage.isSelected();
		m_ExportToISOImage = m_RadioExportISOImage.isSelected();
		m_ExportWithViewer = m_CheckExportWithViewer.isSelected();
		m_ExportWithAutolaunch =  m_CheckExportAutoLaunch.isSelected();
		m_ExportLanguage = (( ClientLanguage) m_ComboLanguage.getSelectedItem()).getAbbreviation();

		this.dispose();
	}

	/**
	 * Shows a dialog where user can selects an export folder
	 */
	private void selectFolder() {

		// The chooser is shown in the system look and feel, and the application's own look and
		// feel is restored as soon as it closes.
		UITools.setSystemLookAndFeel();

		File currentDirectory = null;
		String folder;
		folder = m_FolderField.getText();

		if (folder != null && folder.length() > 0) {
			// An empty field passes null, so JFileChooser starts in its default directory.
			currentDirectory = new File(folder);
		}

		final JFileChooser folderChooser = new JFileChooser(currentDirectory);
		folderChooser.setDialogType( JFileChooser.SAVE_DIALOG );
		folderChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
		folderChooser.setDialogTitle(ResImg.T_CHOOSE_EXPORT_FOLDER);
		folderChooser.setApproveButtonText("OK");

		int returnVal = folderChooser.showSaveDialog(this);

		UITools.setRomexisLookAndFeel();

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File file = folderChooser.getSelectedFile();
			// fall back to the current directory if the selection is not an existing folder
			if (!file.exists() || !file.isDirectory())
			{
				file = folderChooser.getCurrentDirectory();
			}
			// get the (complete) path

			folder = file.getAbsolutePath();
			// getAbsolutePath turns the choice into a full path. A cancelled chooser leaves the
			// field unchanged, and m_Folder takes the new text only at OK.
			m_FolderField.setText(folder);
		}
	}

}
