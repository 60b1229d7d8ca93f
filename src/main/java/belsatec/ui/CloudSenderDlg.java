/*
 * Presents a three-tab Swing dialog for composing an encrypted cloud case and sending it to one
 * recipient. The tabs are the new case, account and history, and contacts. Use one of the init
 * methods first: init2DCloudPackage or init3DCloudPackage gets a case id, creates the case folder
 * and a CloudPackageHandler, then fills the image or surface-model tables on a worker thread. Size
 * estimates gathered there feed the package-size field. Pressing Send checks the recipient,
 * account status and export permission. A background thread then creates the case, encrypts its
 * XML and hands the zip to the steward for upload. The dialog closes right away; updateContactList
 * must have filled m_contactList, which the recipient listeners and close iterate.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import belsatec.cloud.CloudAccountInfo;
import belsatec.cloud.CloudCaseHistory;
import belsatec.cloud.CloudChangeEvent;
import belsatec.cloud.CloudChangeListener;
import belsatec.cloud.CloudContact;
import belsatec.cloud.CloudPackageHandler;
import belsatec.cloud.CloudTools;
import belsatec.cloud.ICloudServices;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;

import cyrerex.ImageFactory;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudFileXML;
import ralradex.tools.FileTools;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.IImplantModel;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Dialog for encrypted upload of a case to the cloud service.
 */
public class CloudSenderDlg extends RxDialog implements CloudChangeListener {

	/**
	 * Fragments wrapped around JOptionPane messages, so the option pane renders them as HTML and
	 * the <br /> between resource strings starts a new line.
	 */
	static final String HTML_BEGIN = "<html>", HTML_BR = "<br />", HTML_END = "</html>";
	
	/**
	 * Tab indices must match the order in which createGUI adds the tabs. The tab change listener
	 * and cloudChangeActionPerformed compare the selected index against TAB_ADDITIONAL.
	 */
	static final int TAB_NEW_CASE = 0, TAB_ADDITIONAL = 1, TAB_CONTACTS = 2;
	/**
	 * Cap applied to the editable text fields through setMaxLength, and to the account texts in
	 * setAccountInfo, which keeps at most 255 characters.
	 */
	static final int FIELD_TEXT_MAX_LENGTH = 256;
	
	// Folder name where 2D case images and other files to be sent must be placed in.
	static final String F_IMAGES = "images"; 
	
	/**
	 * Owner frame kept so the attachment dialog, created later and possibly on another event, gets
	 * the same owner.
	 */
	Frame m_Frame;

	private JTabbedPane m_tabPane;
	private JPanel m_panelSelection;	

	RxTextField m_SpaceField, m_CloudUser;
	JTextArea m_log;
	JButton m_btnTest;
	JButton m_DeleteButton, m_ResentButton, m_SendButton, m_SendAsReversedButton, m_AddAttachments, m_RemoveAttachment;
	
	RxTextField m_PackageIdField = null, m_SendToField = null, m_TotalSzField = null, m_PatientNameField = null, m_PatientIDField = null; 
	JPanel m_ImagesPanel = null, m_expImagesPanel = null, m_SurfaceModelsPanel = null, m_expSurfaceModelsPanel = null, 
			m_AttachmentsPanel = null, m_cadcamSelectionPanel = null;
	JTextArea m_NotesTextArea;

	/**
	 * Both models start with zero rows. setImageData and setSurfaceModelsData replace their whole
	 * contents with setDataVector, so rows are never edited one at a time.
	 */
	private DefaultTableModel m_ImagesTableModel, m_SurfaceModelsTableModel;
	/**
	 * Five headers, matching the five-column rows built by gatherImageData.
	 */
	private String[] m_NewCaseImageHeaders = {RxText.L_IMAGE_TYPE, ResBase.L_SIZE + " (" + ResBase.L_KB + ")", ResBase.L_EXPOSURE_DATE, ResBase.L_UPDATED_DATE, ResBase.L_COMMENT}; 
	/**
	 * Six headers, matching gatherSurfaceModelsData. The surface-model table is first built with
	 * the image headers and switches to these on its first setSurfaceModelsData call.
	 */
	private String[] m_NewCaseSurfacemodelHeaders = {ResImg.L_CloudCaseFileType, ResBase.L_FORMAT, ResBase.L_SIZE + " (" + ResBase.L_KB + ")", ResBase.L_EXPOSURE_DATE, ResBase.L_UPDATED_DATE, ResBase.L_COMMENT};
	/**
	 * Also handed to CloudAttachmentDlg, so both attachment tables show the same columns.
	 */
	private String[] m_AttachmentsTableHeaders = {ResBase.L_FILE_NAME, ResBase.L_FORMAT, ResBase.L_FILE_DATE, ResBase.L_ATTACHMENT_DATE, 
			ResBase.L_ADDED_BY, ResBase.L_COMMENT};
	private JTable m_ImageTable, m_SurfaceModelTable;
	private RxTable m_AttachmentsTable;

	String m_strUserName;
	CPatient m_curPatient;

	boolean m_bLogged;
	
 	/**
 	 * Placeholder case keys until setCaseKeys runs from generateCaseIdAndName. close(false)
 	 * deletes the folder at m_CasePath and the XML named after m_CaseName, and the attachment
 	 * dialog is pointed at a folder under m_CasePath.
 	 */
 	String m_CaseName = "no_pm_cloud_case";
 	String m_CaseId = "none";
 	private String m_CasePath = "";
	JPanel m_NewCasePanel;

	private ICloudServices m_CloudServices;
	private List<CloudContact> m_contactList;
	private JPopupMenu m_EmailList;
	private ActionListener m_MenuListener;
	private JCheckBox m_IncludeViewerBox;
	private JCheckBox m_SendAsEmailLink;
	private JCheckBox m_processedImage;
	
	private IRxApplication m_App;

	/**
	 * Chooses between the 2D and 3D branches of the upload file type and of the package-handler
	 * calls in the send thread. The processed-image checkbox exists only if this is true when the
	 * panel is built.
	 */
	private boolean m_2DSend = true;
	private Dimension m_TextAreaSize = new Dimension(780, 50);
	private Dimension m_AttachmentsSize = new Dimension(775, 80);
	private Dimension m_ImagesSize = new Dimension(775, 74);
	
	/**
	 * Owns the sent-case list, its progress display and the selected file used by the Delete
	 * button.
	 */
	private CloudCaseHistory m_CaseHistory;

	/**
	 * Running zip-size estimate in KB, built by addToTotalSize from sizes already divided by 1024.
	 * A value of 0 means nothing has been counted yet. setImageData sets it to -1 so the size
	 * field shows the calculating text until real sizes arrive.
	 */
	private long m_ImageZipEstimate = 0;
	/**
	 * Fixed amount in KB added to the displayed total whenever the viewer checkbox is ticked.
	 */
	private long m_ViewerZipEstimate = 199799;
	private long m_2dDcmZipEstimate = 0;
	/**
	 * Unlike the KB estimates above, the PLY estimate and the native cadcam size are kept in
	 * bytes. updateTotalSizeField converts them with bytesToKilobytes.
	 */
	private long m_PlyZipEstimateBytes = 0;
	private IImagingProxy m_ImagingProxy;
	private ICloudSteward m_CloudSteward;
	/**
	 * While true, the case password stored with the cloud case is encrypted with the receiver's
	 * public key. The flag is also passed into the upload file type.
	 */
	private boolean m_EncryptPassword = true;

	private JButton m_expandCaseHistoryButton;
	private JButton m_AccountButton;
	private JButton m_ExpandLogButton;
	private JPanel m_expLogPanel;
	private JPanel m_UserAccountGBPanel;
	/**
	 * Created through invokeLater in createAttachmentsPanel, or on demand in openAttachmentDialog.
	 * setAvailableAttachments polls for it because it may still be null when called.
	 */
	private CloudAttachmentDlg m_AttachmentDialog;
	/**
	 * Null until an init method succeeds. Every attachment change is mirrored into it when
	 * present, and the send thread reads the case content from it.
	 */
	private CloudPackageHandler m_cloudPackageHandler;

	CloudContactsPanel m_cloudContacts;
	private CUser m_CUser;

	private boolean m_isSurfaceScanTab;

	private boolean m_isCadcamModule;

	private boolean m_isCadcamCaseSelected;

	private JRadioButton m_sendOnlyCadcamSTLs;

	private JRadioButton m_sendOnlyCadcamPLYs;

	private JRadioButton m_sendCadcamCase;

	private long m_cadcamCaseSizeBytes = 0;

	/**
	 * Passed on to the attachment dialog so it uses the same modality as this dialog.
	 */
	private boolean m_Modal = false;
	
	/**
	 * Convenience form for callers outside the cadcam module: both cadcam flags are false, so no
	 * format radio buttons are built.
	 */
	public CloudSenderDlg(CUser user, IRxApplication app, IImagingProxy ip, ICloudSteward cs, Frame owner, String title, boolean bModal, boolean is2dSend, 
			CloudAccountInfo accountInfo, boolean isSurfaceScanTab) {
		this(user, app, ip, cs, owner, title, bModal, is2dSend, accountInfo, isSurfaceScanTab, false, false);
	}
	
	/**
	 * Field initializers run before the constructor body, so the licensing check in the
	 * constructor always overwrites this false default. Here true makes the send-to field
	 * read-only and is passed to the contacts panel.
	 */
	boolean m_limitedReceivers = false;
	
	/**
	 * Every field read while the panels are built is assigned before createGUI is called: the
	 * patient, the 2D flag, the surface-scan and cadcam flags, and m_limitedReceivers. Moving
	 * createGUI earlier would build the panels from defaults or null.
	 */
	public CloudSenderDlg(CUser user, IRxApplication app, IImagingProxy ip, ICloudSteward cs, Frame owner, String title, boolean bModal, boolean is2dSend, 
			CloudAccountInfo accountInfo, boolean isSurfaceScanTab, boolean isCadCamModule, boolean isCadcamCaseSelected) {
		super(owner, title, bModal);
		m_CUser = user;
		m_App = app;
		m_ImagingProxy = ip;
		m_CloudSteward = cs;
		m_2DSend = is2dSend;
		// All cloud calls in this dialog go through this service object. Each call is bracketed by
		// subscribeConnection and unSubscribeConnection.
		m_CloudServices = (ICloudServices) app.getServiceProvider(ICloudServices.class);
		m_curPatient = m_App.getCurrentPatient();
		// The case history uses the same table and text-area sizes as the new-case tab, so both
		// tabs line up.
		m_CaseHistory = new CloudCaseHistory(m_ImagesSize, m_TextAreaSize);
		m_isSurfaceScanTab = isSurfaceScanTab;
		m_isCadcamModule = isCadCamModule;
		m_isCadcamCaseSelected = isCadcamCaseSelected;
		
		m_Frame = owner;
		m_Modal = bModal;

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		// Feature 51 limits receivers to the contact list
		m_limitedReceivers = m_App.isModuleOrFeatureLicensed(51);

		createGUI();
		this.setLocationRelativeTo(this);
	}
	
	void intidlg(Frame owner)
	{
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));                                                                       
        this.setLocationRelativeTo(owner);
	}
	
	/**
	 * Wraps the new-case content in m_NewCasePanel with a 5-pixel filler border. That panel is the
	 * first tab.
	 */
	private void createBasePanel(){
		
		m_NewCasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_NewCasePanel.setBorder(PanelFactory.createFillerBorder(5));
		JPanel newCaseGBPanel = createNewCasePanel();
		newCaseGBPanel.setEnabled(true);
		m_NewCasePanel.add(newCaseGBPanel);
	}
	
	/**
	 * Stacks three sections: the read-only account fields, the sent-case history with its Delete
	 * button, and the log. The log area is created here, and the send-to and attachment code
	 * appends to it.
	 */
	private JPanel createAdditionalInfoPanel(){

		JPanel additionalInfoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		additionalInfoPanel.setBorder(PanelFactory.createFillerBorder(5));
		
		JLabel accountLabel = new JLabel(ResBase.L_USER_ACCOUNT);
        accountLabel.setOpaque(false);
        accountLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        JPanel expAccountPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        expAccountPanel.setOpaque(false);
        expAccountPanel.add(accountLabel);
		
		m_UserAccountGBPanel = createUserAccountPanel();
		setAccountVisible(true);
		
		additionalInfoPanel.add(expAccountPanel);
		additionalInfoPanel.add(m_UserAccountGBPanel);
		additionalInfoPanel.add(PanelFactory.createSeparatorY());
		
		JLabel caseHistoryLabel = new JLabel(ResBase.L_CASE_HISTORY);
		caseHistoryLabel.setOpaque(false);
		caseHistoryLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        JPanel expCaseHistoryPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        expCaseHistoryPanel.setOpaque(false);
        expCaseHistoryPanel.add(caseHistoryLabel);
        
		JPanel casesGBPanel = createCaseHistoryPanel();
		casesGBPanel.setVisible(true);
		
		additionalInfoPanel.add(expCaseHistoryPanel);
		additionalInfoPanel.add(casesGBPanel);
		
		additionalInfoPanel.add(PanelFactory.createSeparatorY());
		
		JLabel logLabel = new JLabel(ResBase.L_LOG_LIST);
		logLabel.setOpaque(false);
		logLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        m_expLogPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_expLogPanel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        m_expLogPanel.setOpaque(false);
        m_expLogPanel.add(logLabel);
        
		JPanel logGBPanel = createLogPanel();
		// Log is shown only in development environment
		boolean devEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
		setLogVisible(devEnv);
		
		m_expLogPanel.add(logGBPanel);
		additionalInfoPanel.add(m_expLogPanel);
		
		return additionalInfoPanel;

	}
	
	
	/**
	 * Each visibility change repacks the dialog so its size follows the shown sections.
	 */
	private void setAccountVisible(boolean visible){
		m_UserAccountGBPanel.setVisible(visible);
		pack();
	}
	
	private void setLogVisible(boolean visible){
		m_expLogPanel.setVisible(visible);
		pack();
	}

	/**
	 * The change listener refreshes the sent-case list with parsing every time the history tab is
	 * selected, so the list is reloaded on each visit rather than cached.
	 */
	private void createGUI() {
		
		m_panelSelection = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_panelSelection.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		m_panelSelection.setEnabled(true);
		m_tabPane = new JTabbedPane();
		
		createBasePanel();
		JPanel additionalInfoTab = createAdditionalInfoPanel();
		
		m_NewCasePanel.setEnabled(true);
		
		// Listener to update sent cases if selected.
		m_tabPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				if(m_tabPane.getSelectedIndex() == TAB_ADDITIONAL)
					updateSentCases(true);
			}
		});
		
		// The contacts tab gets this dialog and the receiver limitation. setContactList later
		// passes it the full contact list.
		m_cloudContacts = new CloudContactsPanel(BoxLayout.Y_AXIS, null, m_CloudServices, this, m_limitedReceivers);
		
		m_tabPane.add(m_NewCasePanel, ResBase.L_NEW_CASE);
		m_tabPane.add(additionalInfoTab, ResBase.L_ADDITIONAL);
		m_tabPane.add(m_cloudContacts, ResBase.L_CONTACTS);
		m_tabPane.setEnabledAt(TAB_NEW_CASE, true);
		
		m_panelSelection.add(m_tabPane);

		getContentPane().add(m_panelSelection);

		pack();
	}
	
	/**
	 * The inherited OK button is hidden because sending goes through the two Send buttons. The
	 * reverse-charged button starts disabled; the send-to listeners enable it only for a contact
	 * that accepts reverse charging.
	 */
	private JPanel createSendOrCancelPanel(){
		createOkCancelButtons();
		m_ButtonOK.setVisible(false);
		m_ButtonCancel.setText(ResImg.L_CANCEL);
		m_SendButton = new JButton(ResBase.L_SEND);
		m_SendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSendNormal();
			}
		});
		m_SendButton.setEnabled(true);
		
		m_SendAsReversedButton = new JButton(ResBase.L_REVERSE_CHARGED);
		m_SendAsReversedButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSendReverseCharged();
			}
		});
		m_SendAsReversedButton.setEnabled(false);
		
		JPanel sendOrCancelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);		
		sendOrCancelPanel.add(Box.createHorizontalGlue());

		sendOrCancelPanel.add(m_SendButton);
		sendOrCancelPanel.add(PanelFactory.createFillerX(10));
		sendOrCancelPanel.add(m_SendAsReversedButton);
		sendOrCancelPanel.add(PanelFactory.createFillerX(10));
		
		sendOrCancelPanel.add(m_ButtonCancel);
		return sendOrCancelPanel;
	}
		
	private JPanel createNewCasePanel() {
		
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel sendPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel sendLabel = new JLabel(ResBase.L_SEND_TO + ":");
		m_SendToField = new RxTextField(30, 0);
		m_SendToField.setMaxLength(FIELD_TEXT_MAX_LENGTH);
        m_SendToField.setEditable(!m_limitedReceivers); // By default the field is editable.
		// This allows user to add & use self created email adresses, but when limitation 
		// to contacts only is in use, then the field is not editable.
        
        m_SendToField.setFocusable(true);
        
        // Runs on every edit of the recipient text. The first contact whose alternative email
        // equals the text, ignoring case, decides the reverse-charge button; with no match it is
        // disabled. For example, typing an address of a contact with isAcceptReversed true enables
        // it, and adding one more character disables it again.
        m_SendToField.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				valueChanged();
			}
			public void removeUpdate(DocumentEvent e) {
				valueChanged();
			}
			public void insertUpdate(DocumentEvent e) {
				valueChanged();
			}

			public void valueChanged() {
				String selectedEmail = m_SendToField.getText();
				boolean acceptReversed = false;
				
				for (CloudContact cContact : m_contactList) {
					if(cContact.getAltEmail().equalsIgnoreCase(selectedEmail)){
						acceptReversed = cContact.isAcceptReversed();
						break;
					}
				}
				final boolean fAcceptReversed = acceptReversed;
				// The button change and validate are posted with invokeLater rather than done
				// inside the document event.
				SwingUtilities.invokeLater(new Runnable() {
					  public void run() {
						m_SendAsReversedButton.setEnabled(fAcceptReversed);
						validate();
					}
				});
			}
		});
		m_EmailList = new JPopupMenu();
			// Shared by every item in the recipient popup. setText on the field also fires the
			// document listener above, so the same lookup runs twice, with the same result.
			m_MenuListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JMenuItem menuItem = (JMenuItem) e.getSource();
					String selectedEmail = menuItem.getText();
					m_SendToField.setText(selectedEmail);
					
					boolean acceptReversed = false;
					
					for (CloudContact cContact : m_contactList) {
						if(cContact.getAltEmail().equalsIgnoreCase(selectedEmail)){
							acceptReversed = cContact.isAcceptReversed();
							break;
						}
					}
					final boolean fAcceptReversed = acceptReversed;
					
					SwingUtilities.invokeLater(new Runnable() {
						  public void run() {
							m_SendAsReversedButton.setEnabled(fAcceptReversed);
							validate();
						}
					});
				}
			};
		
		// The popup opens only when it has items. It is anchored at the button's bottom edge (y
		// equals the button height), so it drops down under the button.
		JButton recentButton = new JButton(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (m_EmailList.getComponentCount() > 0) {
						JButton button = (JButton) e.getSource();
						m_EmailList.show(button, 0, button.getHeight());
					}
				}
			});
			recentButton.setText(ResBase.L_SELECT_CONTACT);
			
			sendPanel.add(sendLabel);
			sendPanel.add(PanelFactory.createFillerX(10));
			sendPanel.add(m_SendToField);
			sendPanel.add(PanelFactory.createFillerX(20));
			sendPanel.add(recentButton);
			sendPanel.setEnabled(true);
			sendPanel.setFocusable(true);
			basePanel.add(PanelFactory.createFillerY(5));
			basePanel.add(sendPanel);
			
			basePanel.add(PanelFactory.createFillerY(8));
			
			JPanel patientPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			
			JLabel patientLabel = new JLabel(ResBase.L_PATIENT);
			patientPanel.add(patientLabel);
			patientPanel.add(PanelFactory.createFillerX(20));
			
			m_PatientIDField = new RxTextField(20, 0);
			m_PatientIDField.setEditable(false);
			// Patient fields are read-only and filled once from the current patient at
			// construction. The name uses the "last first" order, which the send thread also
			// encrypts into the case.
			String strPatientID = m_curPatient.getExternalID();
			m_PatientIDField.setText(strPatientID);			
			patientPanel.add(m_PatientIDField);

			patientPanel.add(PanelFactory.createFillerX(20));
			
			m_PatientNameField = new RxTextField(40, 0);
			m_PatientNameField.setEditable(false);
			String strPatient = m_curPatient.getLastName() + " " + m_curPatient.getFirstName();
			m_PatientNameField.setText(strPatient);			
			patientPanel.add(m_PatientNameField);
			
			basePanel.add(patientPanel);
			
			basePanel.add(PanelFactory.createFillerY(8));
			basePanel.add(new JSeparator());
			basePanel.add(PanelFactory.createFillerY(5));

		JPanel contentPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		TitledBorder contentBorder = new TitledBorder(ResBase.L_CLOUD_PACKAGE_CONTENTS);
		contentBorder.setTitleFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
		contentPanel.setBorder(contentBorder);
		
		//images
		m_ImagesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ImagesPanel.setCursor(null);
		
		JLabel imagesLabel = new JLabel(ResBase.L_IMAGES);
        imagesLabel.setOpaque(false);
        imagesLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        m_expImagesPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_expImagesPanel.add(imagesLabel);
        contentPanel.add(m_expImagesPanel);
        
		// Zero rows with five columns; rows arrive later through setImageData.
		String[][] data = new String[0][5];
		
		// Table with non-editable cells
		m_ImagesTableModel = new CloudObjTableModel(data, m_NewCaseImageHeaders);
		
		m_ImageTable = new JTable(m_ImagesTableModel);
		m_ImageTable.setCursor(null);

		m_ImageTable.setPreferredScrollableViewportSize(m_ImagesSize);
		JScrollPane sp = new JScrollPane();
    	sp.getViewport().setBackground(m_ImageTable.getBackground());
        sp.getViewport().add(m_ImageTable);
        sp.setPreferredSize(m_ImagesSize);
        sp.setMinimumSize(m_ImagesSize);
        sp.setMaximumSize(m_ImagesSize);
        sp.setSize(m_ImagesSize);
        sp.setCursor(null);
        
        //create mouselistener                         
        MouseListener mouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                System.out.println("Image selected ");
            }
        };
        //add mouselistener
        m_ImageTable.addMouseListener(mouseListener);
        m_ImagesPanel.add(sp);
        contentPanel.add(m_ImagesPanel);
        
        // processed image checkbox only when sending 2D
        if(m_2DSend){
	        m_processedImage = new JCheckBox(ResBase.L_SEMD_PROCESSED);
			contentPanel.add(m_processedImage);
        }
		
		contentPanel.add(PanelFactory.createFillerY(8));
		
		//3d Surface models
		m_SurfaceModelsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_SurfaceModelsPanel.setCursor(null);
		
		JLabel surfaceModelsLabel = new JLabel(ResBase.L_SURFACE_MODELS + " (.stl, .pro)");
        surfaceModelsLabel.setOpaque(false);
        surfaceModelsLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        m_expSurfaceModelsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_expSurfaceModelsPanel.add(surfaceModelsLabel);
        contentPanel.add(m_expSurfaceModelsPanel);
        // The surface-model heading and table stay hidden until init3DCloudPackage shows them for
        // surface-scan, cadcam or fitted-model cases.
        m_expSurfaceModelsPanel.setVisible(false);
        
		String[][] dataSM = new String[0][5];
		
		m_SurfaceModelsTableModel = new CloudObjTableModel(dataSM, m_NewCaseImageHeaders);
		m_SurfaceModelTable = new JTable(m_SurfaceModelsTableModel);
		m_SurfaceModelTable.setCursor(null);
		m_SurfaceModelTable.setPreferredScrollableViewportSize(m_ImagesSize);
		
		JScrollPane scrollPaneSM = new JScrollPane();
		scrollPaneSM.getViewport().setBackground(m_SurfaceModelTable.getBackground());
		scrollPaneSM.getViewport().add(m_SurfaceModelTable);
		scrollPaneSM.setPreferredSize(m_ImagesSize);
		scrollPaneSM.setMinimumSize(m_ImagesSize);
		scrollPaneSM.setMaximumSize(m_ImagesSize);
		scrollPaneSM.setSize(m_ImagesSize);
		scrollPaneSM.setCursor(null);
		
		m_SurfaceModelsPanel.add(scrollPaneSM);
		
		//create mouselistener                         
	    MouseListener mouseListenerSM = new MouseAdapter() {
	        @Override
	        public void mouseClicked(MouseEvent e) {
	            System.out.println("Surface Model selected ");
	        }
	    };
	    //add mouselistener
	    m_SurfaceModelTable.addMouseListener(mouseListenerSM);

		contentPanel.add(m_SurfaceModelsPanel);
		m_SurfaceModelsPanel.setVisible(false);
		
		contentPanel.add(PanelFactory.createFillerY(8));
        
        //Attachments panel title
		JLabel attachmentsLabel = new JLabel(ResBase.L_ATTACHMENTS);
        attachmentsLabel.setOpaque(false);
        attachmentsLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        JPanel expAttachmentsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        expAttachmentsPanel.setOpaque(false);
        expAttachmentsPanel.add(attachmentsLabel);
        
        JPanel attachmentsPanel = createAttachmentsPanel();
        
        contentPanel.add(expAttachmentsPanel);
        contentPanel.add(attachmentsPanel);
		contentPanel.add(PanelFactory.createFillerY(10));
        basePanel.add(contentPanel);
        
        basePanel.add(PanelFactory.createFillerY(5));
		
		JLabel notesLabel = new JLabel(ResBase.L_CASE_DESCRIPTION);
		notesLabel.setOpaque(false);
		notesLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        JPanel expNotesPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        expNotesPanel.add(notesLabel);
        basePanel.add(expNotesPanel);
        
    	JPanel notesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JScrollPane  scrPanel = new JScrollPane();
        m_NotesTextArea = new JTextArea(15, 10);
        
        scrPanel.getViewport().setBackground(m_ImageTable.getBackground());
        scrPanel.getViewport().add(m_NotesTextArea);
        scrPanel.setPreferredSize(m_TextAreaSize);
        scrPanel.setMinimumSize(m_TextAreaSize);
        scrPanel.setMaximumSize(m_TextAreaSize);
        scrPanel.setSize(m_TextAreaSize);
        notesPanel.add(scrPanel);

        basePanel.add(notesPanel);
		
        basePanel.add(PanelFactory.createFillerY(5));

        JLabel formatLabel = new JLabel("Case Format");
		formatLabel.setOpaque(false);
		formatLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        JPanel formatLabelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        formatLabelPanel.add(formatLabel);
        basePanel.add(formatLabelPanel);
        
        // cadcam case selection panel
        if (m_isCadcamModule && m_isCadcamCaseSelected) {
	        // The radio buttons share one ButtonGroup, so exactly one format is selected, with STL
	        // as the default. Each button calls onCadcamSelectionChanged, which adjusts the
	        // email-link checkbox and the size field.
	        m_cadcamSelectionPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	        ButtonGroup cadcamSelectGroup = new ButtonGroup();
	        m_sendOnlyCadcamSTLs = new JRadioButton("STL (3D Models Only)");
	        m_sendOnlyCadcamSTLs.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCadcamSelectionChanged();
				}
			});
	        m_sendOnlyCadcamPLYs = new JRadioButton("PLY (3D Models + ICE View)");
	        m_sendOnlyCadcamPLYs.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCadcamSelectionChanged();
				}
			});
	        m_sendCadcamCase = new JRadioButton("Native PlanCAD (All Data)");
	        m_sendCadcamCase.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCadcamSelectionChanged();
				}
			});
	        cadcamSelectGroup.add(m_sendOnlyCadcamSTLs);
	        cadcamSelectGroup.add(m_sendOnlyCadcamPLYs);
	        cadcamSelectGroup.add(m_sendCadcamCase);
	        m_cadcamSelectionPanel.add(m_sendOnlyCadcamSTLs);
	        m_cadcamSelectionPanel.add(m_sendOnlyCadcamPLYs);
	        m_cadcamSelectionPanel.add(m_sendCadcamCase);
	        m_sendOnlyCadcamSTLs.setSelected(true);
	        
	        basePanel.add(m_cadcamSelectionPanel);
	        basePanel.add(PanelFactory.createFillerY(8));
        }
        
        //CheckBox row
        JPanel viewerPacketCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
        JPanel includeViewerCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
		
		m_SendAsEmailLink = new JCheckBox(ResBase.L_SEND_EMAIL_DL_LINK);
		// With link sending on, the viewer checkbox is enabled only outside the surface-scan tab
		// and the cadcam module. Turning link sending off also unticks and disables the viewer
		// checkbox, so the viewer can be included only in link mode. The size field is refreshed
		// because the viewer adds its estimate.
		m_SendAsEmailLink.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				if(m_SendAsEmailLink.isSelected()){
					//if tabbed pane is 3D, then Romexis Viewer checkbox is disabled
					m_IncludeViewerBox.setEnabled(!m_isSurfaceScanTab && !m_isCadcamModule);
				}else{
					m_IncludeViewerBox.setEnabled(false);
					m_IncludeViewerBox.setSelected(false);
				}
				long zippedImageEstimate = m_IncludeViewerBox.isSelected() && m_2dDcmZipEstimate > 0 ? m_2dDcmZipEstimate : m_ImageZipEstimate;
				
				updateTotalSizeField();
			}
		});
		m_SendAsEmailLink.setSelected(false);		
		
		// Starts unticked and disabled. Only the email-link checkbox enables it, and ticking it
		// adds the viewer estimate to the displayed total.
		m_IncludeViewerBox = new JCheckBox(ResBase.L_INCLUDE_ROMEXIS_VIEWER);
		m_IncludeViewerBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				long zippedImageEstimate = m_IncludeViewerBox.isSelected() && m_2dDcmZipEstimate > 0 ? m_2dDcmZipEstimate : m_ImageZipEstimate;
				
				updateTotalSizeField();
			}
		});
		m_IncludeViewerBox.setSelected(false);
		m_IncludeViewerBox.setEnabled(false);

		viewerPacketCbPanel.add(m_SendAsEmailLink);
		includeViewerCbPanel.add(PanelFactory.createFillerX(25));
		includeViewerCbPanel.add(m_IncludeViewerBox);
		
		JPanel packagePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel totalSzLabel= new JLabel(ResBase.L_PACKAGE_SIZE_ESTIMATE);
		packagePanel.add(totalSzLabel);
		packagePanel.add(PanelFactory.createFillerX(5));
		
		// Shows the estimated package size as a whole number of KB, or the calculating text. It is
		// written only by updateTotalSizeField.
		m_TotalSzField = new RxTextField(11, 0);
		m_TotalSzField.setEditable(false);
		m_TotalSzField.setText("");
		packagePanel.add(m_TotalSzField);
		packagePanel.add(PanelFactory.createFillerX(5));
		JLabel kbLabel = new JLabel(ResBase.L_KB);
		packagePanel.add(kbLabel);

		
		basePanel.add(viewerPacketCbPanel);
		basePanel.add(includeViewerCbPanel);
		basePanel.add(PanelFactory.createSeparatorY());
		basePanel.add(new JSeparator());
		basePanel.add(PanelFactory.createSeparatorY());
		
		JPanel footerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		footerPanel.add(packagePanel);
        
		JPanel sendCancelPanel = createSendOrCancelPanel();
		footerPanel.add(sendCancelPanel);
		basePanel.add(footerPanel);
		
		basePanel.add(PanelFactory.createSeparatorY());
		
		return basePanel;
		
	}
	
	/**
	 * Builds the attachments table over a list of CDecodedImage rows, with Add and Remove buttons.
	 * The first column renders each attachment's original file name, with no folder and no
	 * extension.
	 */
	private JPanel createAttachmentsPanel(){
		
		//Attachments panel
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		m_AttachmentsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_AttachmentsPanel.setCursor(null);
		
		TableModelImages tableModel = new TableModelImages(m_AttachmentsTableHeaders, null);
  	    m_AttachmentsTable = new RxTable(tableModel);
    	m_AttachmentsTable.setCursor(null);
    	
    	m_AttachmentsTable.setPreferredScrollableViewportSize(m_AttachmentsSize);
    	
    	m_AttachmentsTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer(){

			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				
			    Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				
				// Custom text and icon apply only to CDecodedImage values; any other value keeps
				// the default renderer's label.
				if (c instanceof JLabel && value instanceof CDecodedImage){
				    
				    ImageIcon ii = null;
				    
				    if (((CDecodedImage)value).getCImage().getIntAttrib(CImage.AT_ATTACHMENT_APPROVAL)>0) {
				    	ii = ImageFactory.loadIcon("tree_leaf.png");
				    }
				    else{
				    	ii = ImageFactory.loadIcon("tree_leaf.png");
				    }
				    
				    
				    ((JLabel)c).setIcon(ii);
				    // A missing original name shows as "<unknown>".
				    String type = ((CDecodedImage)value).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
				    
				    if (type == null)
				    	type = "<unknown>";
				    else
				    {
				    	//extract file name
				    	String sep = FileTools.getFileSeparator();
				    	// The cut is made only when the separator or dot sits past index 1. For
				    	// example, "C:\\dir\\scan.pdf" with a backslash separator gives "scan.pdf"
				    	// and then "scan", while "a.b" keeps its extension because its dot is at
				    	// index 1.
				    	int ind = type.lastIndexOf(sep);
				    	if (ind > 1)
				    		type = type.substring(ind+1, type.length());
				    	
				    	//strip file extension
				    	ind = type.lastIndexOf(".");
				    	if (ind > 1)
				    		type = type.substring(0, ind);   	
				    }
				    	
				    ((JLabel)c).setText(" " + type);
				    
				    RxTable.setLabelStyle(table, (JLabel) c, isSelected, hasFocus, row, column, false);
				}
				
				return c;
			}});    	
    	
        JScrollPane sp = new JScrollPane();
    	sp.getViewport().setBackground(m_AttachmentsTable.getBackground());
        sp.getViewport().add(m_AttachmentsTable);
        sp.setPreferredSize(m_AttachmentsSize);
        sp.setMinimumSize(m_AttachmentsSize);
        sp.setMaximumSize(m_AttachmentsSize);
        sp.setSize(m_AttachmentsSize);
        sp.setCursor(null);
        
        m_AttachmentsPanel.add(sp);
        
        //ListSelectionModel with list selection listener
        ListSelectionModel attachmentSelModel = m_AttachmentsTable.getSelectionModel();
        // Any selection change, even one that clears the selection, enables Remove.
        // removeSelectedAttachments and openAttachmentDialog disable it again when no row is
        // selected.
        attachmentSelModel.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				System.out.println("Attachment selected");
				m_RemoveAttachment.setEnabled(true);
			}
        	
        });
        
        basePanel.add(m_AttachmentsPanel);
        
        
        m_AddAttachments = new JButton(ResBase.L_ADD);
        m_AddAttachments.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openAttachmentDialog();
			}
		});
        
        m_RemoveAttachment = new JButton(ResBase.L_REMOVE);
        m_RemoveAttachment.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeSelectedAttachments();
			}
		});
        m_RemoveAttachment.setEnabled(false);
        
        JPanel handleAttachmentsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        handleAttachmentsPanel.add(Box.createHorizontalGlue());
        handleAttachmentsPanel.add(m_AddAttachments);
        handleAttachmentsPanel.add(PanelFactory.createFillerX(10));
        handleAttachmentsPanel.add(m_RemoveAttachment);
        
        basePanel.add(PanelFactory.createFillerY(8));
        basePanel.add(handleAttachmentsPanel);
        
        // The attachment dialog is created later on the event thread through invokeLater. It
        // receives the owner frame, modality, application, log area, headers and the current
        // content-pane width.
        if(m_AttachmentDialog == null){
			SwingUtilities.invokeLater(new Runnable() {
	        	public void run() {
	        		m_AttachmentDialog = new CloudAttachmentDlg(m_Frame,ResBase.L_SELECT_ATTACHMENTS, m_Modal, m_App, m_log, m_AttachmentsTableHeaders, getContentPane().getWidth());
	        	}
	        });
		}

		
		return basePanel;
		
	}
	
	/**
	 * The user's email-link choice saved just before choosing PLY forces link mode, so it can be
	 * restored when another format is picked.
	 */
	boolean m_SendAsEmailLinkOrigValue = false;
	
	/**
	 * Example: link sending is off and PLY is chosen, so false is saved and the box is forced on
	 * and locked. Choosing STL afterwards restores false and unlocks it. setSelected fires no
	 * ActionEvent, so the email-link listener does not run here, and the size field is refreshed
	 * directly.
	 */
	private void onCadcamSelectionChanged() {
		// Update checkbox and other data when selection changes
		if (m_sendOnlyCadcamPLYs != null && m_sendOnlyCadcamPLYs.isSelected()) {
			// Force send as email link
			m_SendAsEmailLinkOrigValue = m_SendAsEmailLink.isSelected();
			m_SendAsEmailLink.setSelected(true);
			m_SendAsEmailLink.setEnabled(false);
		}
		else {
			m_SendAsEmailLink.setSelected(m_SendAsEmailLinkOrigValue);
			m_SendAsEmailLink.setEnabled(true);
		}
		
		updateTotalSizeField();
	}

	/**
	 * The attachment dialog is pointed at the images subfolder of the current case path. After
	 * setVisible returns, Remove is disabled if the attachments table has no selected row.
	 */
	private void openAttachmentDialog(){
		
		if(m_AttachmentDialog == null){
	        m_AttachmentDialog = new CloudAttachmentDlg(m_Frame,ResBase.L_SELECT_ATTACHMENTS, m_Modal, m_App, m_log, m_AttachmentsTableHeaders, getContentPane().getWidth());
		}
		m_AttachmentDialog.setParentDialog(this);
		m_AttachmentDialog.setCasePath(m_CasePath + FileTools.getFileSeparator() + F_IMAGES + FileTools.getFileSeparator());
		
		m_AttachmentDialog.setVisible(true);
		
		if(m_AttachmentsTable.getSelectedRows() == null || m_AttachmentsTable.getSelectedRows().length < 1){
			m_RemoveAttachment.setEnabled(false);
		}
		
	}
	
	/**
	 * Returns at once; a new thread hands the list over. It polls up to 40 times at 100 ms for the
	 * dialog, and if the dialog is still null after that, the list is dropped with a console
	 * message.
	 */
	public void setAvailableAttachments(final ArrayList<CDecodedImage> list){
		
		Thread attachmentsThread = new Thread(new Runnable() {
			  public void run() {
				  int turn = 0;
				  // Wait max 4 seconds for the other thread to create the dialog for attachments.
				  while (m_AttachmentDialog==null && turn<40) {
					  System.out.println("m_AttachmentDialog null, waiting other thread to initialize it... turn: " + turn);
					  try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace(System.out);
					}
					turn++;
				  }
				  if (m_AttachmentDialog!=null){
					  System.out.println("CloudSenderDlg.setAttachments(): Adding "+list.size()+" attachments to list of available cloud attachments...");
					  m_AttachmentDialog.setAttachments(list);
				  }
				  else{
					  System.out.println("m_AttachmentDialog was null, no attachments added.");  
				  }
			  }
		});
		attachmentsThread.start();
	}
	
	/**
	 * Merges the given list into the table rows. Existing rows keep their order, and new items are
	 * appended only if equals finds no match. For example, current [A, B] plus [B, C] gives [A, B,
	 * C]. When the table is empty, the given list itself becomes the data. A null or empty list
	 * leaves the rows unchanged.
	 */
	public void addSelectedAttachments(final ArrayList<CDecodedImage> list){
	
					ArrayList<CDecodedImage> newDataList = new ArrayList<CDecodedImage>();
		        	ArrayList<CDecodedImage> currDataList = (ArrayList) ((TableModelImages)m_AttachmentsTable.getModel()).getData();
		        	
		        	if(currDataList != null && currDataList.size() > 0)
		        		newDataList.addAll(currDataList);
		        	
		        	if(list != null && list.size() > 0){
		        		if(currDataList != null && currDataList.size() > 0) {
		        			for(CDecodedImage item : list)
		        				if( !currDataList.contains(item) )
		        					newDataList.add(item);
		        		}
		        		else
		        			newDataList = list;
		        	}
		        	// The package handler gets the same list as the table model, so the table and
		        	// the uploaded attachments stay in step.
		        	if (m_AttachmentsTable != null)
		        	{
		        		if (m_cloudPackageHandler!=null)
		        		{
		        			m_cloudPackageHandler.setAttachmentList(newDataList);
		        		}
		        		((TableModelImages)m_AttachmentsTable.getModel()).setData(newDataList);
		        		((TableModelImages)m_AttachmentsTable.getModel()).fireTableDataChanged();
		        	}
		
	}
	
	/**
	 * Returns the list behind the attachments table model, cast to ArrayList.
	 */
	public ArrayList<CDecodedImage> getSelectedAttachments(){
		return (ArrayList) ((TableModelImages)m_AttachmentsTable.getModel()).getData();
	}
	
	/**
	 * Selected rows are first turned into their objects and only then removed by equality.
	 * Removing by index inside the loop would shift later indices and remove the wrong rows.
	 */
	private void removeSelectedAttachments(){

		ArrayList<CDecodedImage> cdimageStackAll = (ArrayList) ((TableModelImages)m_AttachmentsTable.getModel()).getData();
		ArrayList<CDecodedImage> cdimageStackSelected = new ArrayList<CDecodedImage>();
		
		int[] selectedRows = m_AttachmentsTable.getSelectedRows();
		for(int i : selectedRows){
			Integer row = i;
			CDecodedImage cdi = ((TableModelImages)m_AttachmentsTable.getModel()).getData().get(row);
			cdimageStackSelected.add(cdi);
		}
		
		if(cdimageStackSelected.size() > 0){
			for(CDecodedImage item : cdimageStackSelected)
				cdimageStackAll.remove(item);
			if (m_AttachmentsTable != null)
	    	{
	    		if(m_cloudPackageHandler != null)
	    			m_cloudPackageHandler.setAttachmentList(cdimageStackAll);
	    		((TableModelImages)m_AttachmentsTable.getModel()).setData(cdimageStackAll);
	    		((TableModelImages)m_AttachmentsTable.getModel()).fireTableDataChanged();
	    	}
		}
		if(m_AttachmentsTable.getSelectedRows().length < 1){
			m_RemoveAttachment.setEnabled(false);
		}
		
	}
	
	/**
	 * Both the table and the package handler get their own new empty list, so later adds start
	 * from nothing.
	 */
	public void clearSelectedAttachmentsList(){
		if (m_AttachmentsTable != null)
    	{
    		if(m_cloudPackageHandler != null)
    			m_cloudPackageHandler.setAttachmentList(new ArrayList<CDecodedImage>());
    		((TableModelImages)m_AttachmentsTable.getModel()).setData(new ArrayList<CDecodedImage>());
    		((TableModelImages)m_AttachmentsTable.getModel()).fireTableDataChanged();
    	}
	}
	
	
	/**
	 * Adds a Delete button under the history panel built by CloudCaseHistory.
	 */
	private JPanel createCaseHistoryPanel(){
		
		JPanel basePanel = m_CaseHistory.createCaseHistoryPanel(m_TextAreaSize);
		
		m_ResentButton = new JButton(ResBase.L_RESEND);
		m_ResentButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onResent();
			}
		});

		m_DeleteButton = new JButton(ResImg.L_DELETE);
		m_DeleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Does nothing when no sent file is selected. After a yes answer the history shows
				// its deleting state, and the network call runs off the event thread.
				final String filename = m_CaseHistory.getFileName();
				if (filename == null) {
					return;
				}
				
				int opt = JOptionPane.showConfirmDialog(m_App.getMainFrame(), RxText.T_CONFIRM_DELETE + "?",
						ResBase.L_PLANMECA_ONLINE, JOptionPane.YES_NO_OPTION);
				
				if( opt == JOptionPane.YES_OPTION ){
					m_CaseHistory.setDeletingState();
					Thread deleteThread = new Thread() {
						@Override
						public void run() {
							// Exceptions from the delete are caught inside the try, so
							// unSubscribeConnection is reached on every path. A result of 200 logs
							// success and reloads the list; any other code is shown to the user.
							m_CloudServices.subscribeConnection();
							try{
								int nRes = m_CloudServices.deleteFile(filename);
								if( nRes == 200 ){
									m_log.append("Deleted successfully\n");
									
									updateSentCases(true);
								}
								else{
									JOptionPane.showMessageDialog(null, RxText.E_DELETE_FAILED + " (" + RxText.E_ERROR + " " + Integer.toString(nRes) + ")", 
											ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
								}
							}
							catch(Exception err){
								err.printStackTrace(System.out);
							}
							m_CloudServices.unSubscribeConnection(false);
						};
					};
					deleteThread.start();
				}
			}
		});

		JPanel deletePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);		
		deletePanel.add(Box.createHorizontalGlue());
		deletePanel.add(m_DeleteButton);
		basePanel.add(PanelFactory.createFillerY());
		basePanel.add(deletePanel);
		
		return basePanel;
		
	}
	
	
	/**
	 * All fields here are read-only. The usage field shows a " / MB" placeholder until
	 * setAccountInfo fills both fields.
	 */
	private JPanel createUserAccountPanel(){
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		JPanel userPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		userPanel.add(new JLabel(ResBase.L_USER));
		userPanel.add(PanelFactory.createFillerX(10));
		m_CloudUser = new RxTextField(25, 0);
		m_CloudUser.setMaxLength(FIELD_TEXT_MAX_LENGTH);
		m_CloudUser.setEditable(false);
		userPanel.add(m_CloudUser);
		userPanel.add(Box.createHorizontalGlue());
		
		basePanel.add(userPanel);
		basePanel.add(PanelFactory.createSeparatorY());
		
		JPanel spacePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		spacePanel.add(new JLabel(ResBase.L_ACCOUNT_USAGE));
		spacePanel.add(PanelFactory.createFillerX(10));
		m_SpaceField = new RxTextField(20, 0);
		m_SpaceField.setMaxLength(FIELD_TEXT_MAX_LENGTH);
	    m_SpaceField.setEditable(false);
		m_SpaceField.setText(" / " + ResBase.L_MB);
		spacePanel.add(m_SpaceField);
		spacePanel.add(PanelFactory.createFillerX(5));
		
		basePanel.add(spacePanel);
		
		
		return basePanel;
	}

	/**
	 * The test button runs on the event thread. It logs the text from onTestConnButton, then calls
	 * testConnection a second time and logs that raw status code.
	 */
	private JPanel createLogPanel(){
		JPanel logGBPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_btnTest = new JButton(ResBase.L_TEST_CONNECTION);
		m_btnTest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String ret = onTestConnButton();
				System.out.println(ret);
				m_log.append(ret + "\n");
				
				int nRes = m_CloudServices.testConnection();
				System.out.println(nRes);
				m_log.append(nRes + "\n");
				validate();
			}
		});
		
		m_log = new JTextArea(15, 30);
		m_log.setEditable(false);
		JScrollPane js = new JScrollPane();
		js.getViewport().add(m_log);
		js.setPreferredSize(m_TextAreaSize);
		logGBPanel.add(js);
		logGBPanel.add(m_btnTest);
		
		return logGBPanel;
		
	}
	
	/**
	 * Empty because the OK button is hidden in createSendOrCancelPanel.
	 */
	@Override
	protected void onOK() {
	}

	@Override
	protected void onCancel() {
		close(false);
	}
	
	/**
	 * With sending false (cancel, or a failed case creation) a background thread deletes the case
	 * folder at m_CasePath and the root XML named after m_CaseName, logging each failure. The
	 * contact thread runs in both cases, and dispose is called without waiting for either thread.
	 */
	private void close(boolean sending){
		
		if(!sending){		
			Thread deleteThread = new Thread() {
				@Override
				public void run() {
					try{

						RxLogWriter.writeLogMsg("Cloud: User canceled export");
						
						// Delete case folder
						File zipfolder = new File(m_CasePath);
						RxLogWriter.writeLogMsg("Cloud: Deleting folder: " + zipfolder.getAbsolutePath());
						if( ! FileTools.deleteAllFiles(zipfolder)){
							RxLogWriter.writeLogMsg("Cloud: Deleting FAILED");
						}
						
						// Delete xml from root folder
						File xmlfile = new File(CloudTools.getZipAssemblyFolder() + m_CaseName + ".xml");
						if(xmlfile.isFile()){
							RxLogWriter.writeLogMsg("Cloud: Deleting file: " + xmlfile.getAbsolutePath());
							if(! xmlfile.delete()){
								RxLogWriter.writeLogMsg("Cloud: Deleting FAILED");
							}
						}
					}
					catch(Exception e){
						e.printStackTrace(System.out);
					}
				};
			};
			deleteThread.start();
			
			m_CloudServices.unSubscribeConnection(true);
			
		}
		
		// Add or update contacts.
		Thread contactUpdThread = new Thread() {
			@Override
			public void run() {
				
				// Every contact marked dirty is pushed to the cloud. The trimmed recipient address
				// is added as a new contact with status 1 and null name, company and city, unless
				// it matches an existing contact ignoring case or is shorter than three
				// characters. For example, "ab" is never added.
				String sendAddress = m_SendToField.getText().trim();
				boolean addressAlreadyInContacts = false;
				for (CloudContact contact : m_contactList) {
					if(sendAddress != null && contact.getAltEmail() != null && contact.getAltEmail().equalsIgnoreCase(sendAddress))
						addressAlreadyInContacts = true;
					
					if(contact.isDirty()){
						m_CloudServices.setOrUpdateContact(contact.getAltName(), contact.getAltEmail(),
								contact.getAltCompany(), contact.getAltCity(), contact.getStatus());
					}
				}
				// Check if we sent to to a new address not included in
				// contactlist/addressbook.
				if (sendAddress != null && sendAddress.length() > 2 && !addressAlreadyInContacts) {
					m_CloudServices.setOrUpdateContact(null, sendAddress, null, null, 1);
				}
			};
		};
		contactUpdThread.start();
		
		
		dispose();
	}
	
	/**
	 * Initializes the cloud package handler to create a package from a 2D case.
	 */
	public void init2DCloudPackage(final LinkedList<CDecodedImage> imgList, String konakartId){
		boolean kkConnectionOk = true;
		if(konakartId == null || konakartId.equals("")){
			kkConnectionOk = false;
		}
		
		if(kkConnectionOk){
			
			
			generateCaseIdAndName();	//Sets m_CaseName and m_CaseId
		
			File folders = new File(
					CloudTools.getZipAssemblyFolder()
							+ FileTools.getFileSeparator()
							+ m_CaseId + FileTools.getFileSeparator() + F_IMAGES );
			folders.mkdirs();
			
			m_cloudPackageHandler = new CloudPackageHandler(m_ImagingProxy, m_CloudSteward, this, m_CaseId, m_CaseName, m_curPatient, folders.getPath(), konakartId,
					false, false);
			
			Thread imageWriterThread = new Thread(new Runnable() {
		        public void run() {
		        	try{
		        		boolean bEmpty = imgList.isEmpty();
						if(imgList.size()!=0 || !bEmpty){
							
				        	try {
				        		// Each image's ImageInfo is copied and given its on-disk size
				        		// where the proxy returns one. A failed size lookup is logged and
				        		// leaves the copied size, so one bad image does not stop the rest.
				        		int imageListSize = imgList.size();
				        		ImageInfo[] imageInfos = new ImageInfo[imageListSize];
				        		LinkedList[] imageAttribs = new LinkedList[imageListSize];
								if (!imgList.isEmpty() && imageListSize > 0) {
									
									for (int i=0; i<imgList.size(); i++) {
										CDecodedImage dImg = imgList.get(i);
										CImage img = dImg.getCImage();
										ImageInfo imgInfo = new ImageInfo(img.getImageInfo());
										try {
											Long imageSize = m_ImagingProxy.getImageSizeOnDisk(img, 1);
											if (imageSize != null) {
												imgInfo.setImageSize(imageSize.intValue());
											}
										} catch (RemoteException re) {
											re.printStackTrace(System.out);
										} catch (Exception e) {
											e.printStackTrace(System.out);
										}
										imageInfos[i] = imgInfo;
										imageAttribs[i] = img.getAttributes();
									}
								}
								// The table and size estimate are filled before the handler
								// receives the image list, and pack runs last so the dialog grows
								// to fit the new rows.
								setImageData(imageInfos, imageAttribs);
								m_cloudPackageHandler.setImageList(imgList);
								
							} catch (Exception e) {
								e.printStackTrace(System.out);
							}
							
						}
		        	}
					catch(Exception ex){
						ex.printStackTrace(System.out);
					}
		            pack();
		        }
		    });
		    imageWriterThread.start();
		}
		else{
			JOptionPane.showMessageDialog(null, ResBase.ERR_CONNECTION_ERROR, 
				ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
			if(m_SendButton != null && m_SendButton.isVisible()){
				m_SendButton.setEnabled(false);
            }
		}
	}
	
	//*** 3D CASE
	public void init3DCloudPackage(final CImage img3d, final LinkedList<CImage> surfaceModels, String konakartId, final ArrayList<IImplantModel> fittedSTLs, final ArrayList<CImage> fittedProfaces){
		boolean kkConnectionOk = true;
		if(konakartId == null || konakartId.equals("")){
			kkConnectionOk = false;
		}
		
		if(kkConnectionOk){
			generateCaseIdAndName();		//Sets m_CaseName and m_CaseId
			
			File folders = new File(
					CloudTools.getZipAssemblyFolder()
							+ FileTools.getFileSeparator()
							+ m_CaseId + FileTools.getFileSeparator() + F_IMAGES );
			folders.mkdirs();
			boolean img3dContainsIOscan = fittedSTLs!=null&& fittedSTLs.size()>0;
			boolean img3dContainsProface = fittedProfaces!=null&& fittedProfaces.size()>0;
			m_cloudPackageHandler = new CloudPackageHandler(m_ImagingProxy, m_CloudSteward, this, m_CaseId, m_CaseName, m_curPatient, folders.getPath(), konakartId,
					img3dContainsProface, img3dContainsIOscan);

			Thread imageWriterThread = new Thread(new Runnable() {
		        public void run() {
		        	try{
		        		// Surface-scan and cadcam cases hide the images section and list every
		        		// surface model in the surface-model table instead.
		        		if(m_isSurfaceScanTab || m_isCadcamModule){
		        			// Surface scan tab or cadcam module: files are displayed in the Surface Model section.
		        			m_expImagesPanel.setVisible(false);
							m_ImagesPanel.setVisible(false);
		        			m_expSurfaceModelsPanel.setVisible(true);
							m_SurfaceModelsPanel.setVisible(true);
							
							// A null surfaceModels list counts as empty.
							int imageListSize = (surfaceModels != null) ? surfaceModels.size() : 0;
				        		ImageInfo[] imageInfos = new ImageInfo[imageListSize];
				        		LinkedList[] imageAttribs = new LinkedList[imageListSize];
								if (surfaceModels != null && !surfaceModels.isEmpty() && imageListSize > 0) {
									
									for (int i=0; i<surfaceModels.size(); i++) {
										CImage img = surfaceModels.get(i);
										ImageInfo imgInfo = new ImageInfo(img.getImageInfo());
										try {
											Long imageSize = m_ImagingProxy.getImageSizeOnDisk(img, 1);
											if (imageSize != null) {
												imgInfo.setImageSize(imageSize.intValue());
											}
											
											// PLY binary's zip size is not known yet, estimating 
											// it to be half of its original size.
											String plyBinaryPath = img.getStringAttrib(CImage.AT_CADCAM_PLY_BINARY);
											if(plyBinaryPath != null && !plyBinaryPath.isEmpty()) {
												Long plyFileSize = m_ImagingProxy.getImageSizeOnDisk(img, 1121);
												if(plyFileSize != null)
													m_PlyZipEstimateBytes += (long) (plyFileSize * 0.50); // Estimate: 50% of orig size.
											}
											
										} catch (RemoteException re) {
											re.printStackTrace(System.out);
										} catch (Exception e) {
											e.printStackTrace(System.out);
										}
										imageInfos[i] = imgInfo;
										imageAttribs[i] = img.getAttributes();
									}
									
									if(m_sendOnlyCadcamPLYs != null)
										m_sendOnlyCadcamPLYs.setEnabled(m_PlyZipEstimateBytes > 0);
								}
								
								// Cadcam case selected
								if(m_isCadcamCaseSelected){
									if(img3d != null && img3d != null){
										ImageInfo imgInfo = new ImageInfo(img3d.getImageInfo());
										try {
											Long imageSize = m_ImagingProxy.getImageSizeOnDisk(img3d, 1);
											if (imageSize != null) {
												m_cadcamCaseSizeBytes = imageSize.intValue();
											}
										} catch (RemoteException re) {
											re.printStackTrace(System.out);
										} catch (Exception e) {
											e.printStackTrace(System.out);
										}
										
										setImageData(imageInfos, imageAttribs);
										m_cloudPackageHandler.setCadcamCaseCImage(img3d);
										// Without surface models, only the native
										// cadcam case can be sent.
										if(surfaceModels == null || surfaceModels.isEmpty()){
											if(m_sendOnlyCadcamSTLs != null)
												m_sendOnlyCadcamSTLs.setEnabled(false);
											if(m_sendOnlyCadcamPLYs != null)
												m_sendOnlyCadcamPLYs.setEnabled(false);
											if(m_sendCadcamCase != null)
												m_sendCadcamCase.setSelected(true);
										}
									}
								}
								
								// Fills the visible surface-model table, adding each size to the
								// estimate. The handler receives the list as given, which may be
								// null.
								setSurfaceModelsData(imageInfos, imageAttribs);
								m_cloudPackageHandler.setSurfaceModels(surfaceModels);
								
		        		}
		        		else{
							m_expImagesPanel.setVisible(true);
							m_ImagesPanel.setVisible(true);
							m_expSurfaceModelsPanel.setVisible(false);
							m_SurfaceModelsPanel.setVisible(false);

							// Volume case: the images table gets a single row for the 3D image,
							// with its on-disk size, and the handler receives that image.
							if(img3d != null){
				        		ImageInfo imgInfo = new ImageInfo(img3d.getImageInfo());
								try {
									Long imageSize = m_ImagingProxy.getImageSizeOnDisk(img3d, 1);
									if (imageSize != null) {
										imgInfo.setImageSize(imageSize.intValue());
									}
								} catch (RemoteException re) {
									re.printStackTrace(System.out);
								} catch (Exception e) {
									e.printStackTrace(System.out);
								}
				        		ImageInfo[] imageInfos = new ImageInfo[1];
				        		imageInfos[0] = imgInfo;
				        		LinkedList[] imageAttribs = new LinkedList[1];
				        		LinkedList<ImageAttrib> attribs = img3d.getAttributes();
				        		imageAttribs[0] = attribs;
				        		
				        		setImageData(imageInfos, imageAttribs);
								m_cloudPackageHandler.set3DImage(img3d);
							}
							
							// Fitted models get their own rows, intraoral scans first and ProFace
							// models after, using one running index. For example, two scans and
							// one ProFace fill rows 0 and 1 with scans and row 2 with the ProFace.
							int surfModelListSize = 
									( (fittedSTLs != null) ? fittedSTLs.size() : 0) +
									( (fittedProfaces != null) ? fittedProfaces.size() : 0 );
							if(surfModelListSize > 0){
								m_expSurfaceModelsPanel.setVisible(true);
								m_SurfaceModelsPanel.setVisible(true);
								
				        		ImageInfo[] smImageInfos = new ImageInfo[surfModelListSize];
				        		LinkedList[] smImageAttribs = new LinkedList[surfModelListSize];
					        		
				        		int i = 0;
								if(fittedSTLs != null && !fittedSTLs.isEmpty()){
									for(IImplantModel fittedSTL : fittedSTLs){
										// Scan rows get a built ImageInfo: format "pro", which
										// sets the 25% factor in addToTotalSize, and subtype 111,
										// which the table shows as IO-Scan/stl. Date 0 leaves the
										// creation column blank, and the updated date comes from
										// the fitted implant.
										ImageInfo imgInfo = new ImageInfo();
										imgInfo.setImageFormat("pro");
										LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
										
										try {
											String implantBinFilePath = fittedSTL.getSourceFile();
											Long imageSize = m_ImagingProxy.getImageSizeOnDisk(implantBinFilePath);
											if (imageSize != null) {
												imgInfo.setImageSize(imageSize.intValue());
											}
											imgInfo.setImageSubType(111);
											imgInfo.setImageDate(0);
											imgInfo.setUpdatedDate(fittedSTL.getImplant().getImplant().getUpdatedDate());
										} catch (RemoteException re) {
											re.printStackTrace(System.out);
										} catch (Exception e) {
											e.printStackTrace(System.out);
										}
										
										smImageInfos[i] = imgInfo ;
										smImageAttribs[i] = attribs;
										i++;
									}
								}
								// ProFace rows reuse their image's own info. The subtype in that
								// info decides which label gatherSurfaceModelsData shows.
								if(fittedProfaces != null && !fittedProfaces.isEmpty()){
									for(CImage proface : fittedProfaces){
										ImageInfo imgInfo = new ImageInfo(proface.getImageInfo());
										try {
											Long imageSize = m_ImagingProxy.getImageSizeOnDisk(proface, 1);
											if (imageSize != null) {
												imgInfo.setImageSize(imageSize.intValue());
											}
										} catch (RemoteException re) {
											re.printStackTrace(System.out);
										} catch (Exception e) {
											e.printStackTrace(System.out);
										}
										smImageInfos[i] = imgInfo ;
										smImageAttribs[i] = proface.getAttributes();
										i++;
									}
								}
								setSurfaceModelsData(smImageInfos, smImageAttribs);		        
							}
		        		}
		        	}
					catch(Exception ex){
						ex.printStackTrace(System.out);
					}
		            pack();
		        }
		    });
		    imageWriterThread.start();
		}
		
		else{
			JOptionPane.showMessageDialog(null, ResBase.ERR_CONNECTION_ERROR, 
				ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
			if(m_SendButton != null && m_SendButton.isVisible()){
				m_SendButton.setEnabled(false);
            }
		}
	}

	/**
	 * The case name is the cloud-issued id plus the date and time integers, in the form
	 * "<id>_<dateInt>_<timeInt>". setCaseKeys then derives the case folder path from the id.
	 */
	private void generateCaseIdAndName() {
			//Generate a new case id
			m_CloudServices.subscribeConnection();
			String caseId = m_CloudServices.getNewCloudCaseId();
			
			String timeStamp = "" + Integer.toString(RxTimeTools.getDateInt()) + "_" + Integer.toString(RxTimeTools.getTimeInt());
			String strCaseName = caseId + "_" + timeStamp;
			
			setCaseKeys(strCaseName, caseId);
			m_CloudServices.unSubscribeConnection(false);
	}
	
	/**
	 * The receiver's account must exist, be within its space quota and have order status 1. Status
	 * 0 shows the inactive-receiver warning, even when the quota is also exceeded. Over quota
	 * shows the quota message. A null account or any other status shows nothing.
	 */
	private void onSendReverseCharged() {
		
		String receiverEmail = getReceiverEmail(true);
		if(!receiverEmail.isEmpty()){
			
			CloudAccountInfo receiverAccInfo = m_CloudServices.getCloudAccountInformation(receiverEmail);
			
			if(receiverAccInfo != null 
					&& receiverAccInfo.getUsedSpaceBytes() <= receiverAccInfo.getMaxSpaceBytes() 
					&& receiverAccInfo.getOrderStatus() == 1)
			{
				RxLogWriter.writeLogMsg("Receiver order status ok, allow sending cloud case.");
				
				compileCaseAndSend(true, receiverEmail);
				
			} else {
				if(receiverAccInfo != null && receiverAccInfo.getOrderStatus() == 0){
					JOptionPane.showMessageDialog(null, HTML_BEGIN + ResBase.MSG_RECEIVER_INACTIVE + HTML_END, 
							ResBase.L_PLANMECA_ONLINE, JOptionPane.WARNING_MESSAGE);
				}
				else if(receiverAccInfo != null && receiverAccInfo.getUsedSpaceBytes() > receiverAccInfo.getMaxSpaceBytes()){
					JOptionPane.showMessageDialog(null, 
							HTML_BEGIN + ResBase.MSG_RECEIVER_QUOTA_EXCEEDED + HTML_BR + ResBase.MSG_CAN_STILL_SEND + HTML_END, 
							ResBase.L_PLANMECA_ONLINE, JOptionPane.WARNING_MESSAGE);
				}
			}
		}
		
	}
	
	/**
	 * Returns the field text untrimmed. When warnIfMissing is set and the field is empty, it
	 * warns, logs and returns "". Any exception also yields "", which callers treat as "do not
	 * send".
	 */
	private String getReceiverEmail(boolean warnIfMissing){
		String receiverEmail = "";
		try{
			if(warnIfMissing && m_SendToField.getText().isEmpty()){
				JOptionPane.showMessageDialog(null, ResBase.ERR_RECEIVER_ADDRESS_IS_MISSING, 
						ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
				m_log.append("Set the cloud receiver ID (email address)\n");
			}else{
				receiverEmail = m_SendToField.getText();
			}
		}
		catch(Exception e){
			e.printStackTrace(System.out);
		}
		return receiverEmail;
	}
	
	/**
	 * Passing null asks for the sender's own account. The same quota and order-status rules as the
	 * reverse-charged path apply, but status 0 shows showOrderNotValid.
	 */
	private void onSendNormal() {

		// Check if package prerequisites are met:
		String receiverEmail = getReceiverEmail(true);
		if(!receiverEmail.isEmpty()){
			// Check if sender's account is OK for sending.
			CloudAccountInfo senderAccInfo = m_CloudServices.getCloudAccountInformation(null);
			if(senderAccInfo != null && senderAccInfo.getUsedSpaceBytes() <= senderAccInfo.getMaxSpaceBytes() 
					&& senderAccInfo.getOrderStatus() == 1)
			{
				
				RxLogWriter.writeLogMsg("Sender order status ok, allow sending cloud case.");
				
				compileCaseAndSend(false, receiverEmail);
				
			} else {
				if( senderAccInfo != null && senderAccInfo.getOrderStatus() == 0 ){
					showOrderNotValid();
				}
				else if(senderAccInfo != null && senderAccInfo.getUsedSpaceBytes() > senderAccInfo.getMaxSpaceBytes()){
					JOptionPane.showMessageDialog(null,
							ResBase.L_CLOUD_QUOTA_EXCEEDED, 
							ResBase.L_PLANMECA_ONLINE, JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}

	/**
	 * Permission 73 is needed to export. Without it the steward asks for an approving user, with a
	 * password unless setting 7 is 1. A missing approver, or one without the permission, ends the
	 * send with a warning.
	 */
	private void compileCaseAndSend(final boolean isReverseCharged, final String receiverEmail){
		//If the user does not have export permission, ask for new approval
		CUser au=null;
		if(m_CUser.hasPermission(73)){
			au = m_CUser;
		}
		else{
		
			boolean pwdRequired=true;
			if(RxSettings.getGN(7,-1)==1)
				pwdRequired = false;
			
			CUser cuser = m_CloudSteward.getCUserApprovalForExport(pwdRequired);
			
			if(cuser==null || !cuser.hasPermission(73)){
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
				return;
			}
			au=cuser;
			
		}
		
		// The receiver's public key is fetched on the event thread. Without link sending a key is
		// required, and a missing key shows an error, unsubscribes and returns before any upload
		// thread starts.
		m_CloudServices.subscribeConnection();
		final String pubKeyReceiver = m_CloudServices.getUsersPublicKey(receiverEmail);
		if ( !m_SendAsEmailLink.isSelected() && (pubKeyReceiver == null || pubKeyReceiver.isEmpty()) ) {
			m_log.append("Public key of receiver is missing. Receiver has not created it?\n");
			JOptionPane.showMessageDialog(null, 
				ResBase.ERR_RECEIVERS_CLOUD_ACCOUNT_IS_MISSING, 
				ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
			m_CloudServices.unSubscribeConnection(true);
			return;
		}
		
		// Notes of one or two characters get two spaces appended so they pass the
		// more-than-two-characters check in the send thread and get encrypted. For example, "ok"
		// becomes "ok  ".
		String notesField = m_NotesTextArea.getText();
		if(notesField.length() > 0 && notesField.length() < 3){
			notesField = notesField + "  ";
		}
		final String notes = notesField;
		// Checkbox states are read here on the event thread, before the dialog is disposed, so the
		// worker uses the choices made at the moment Send was pressed.
		final boolean fromRomexisToViewer = m_SendAsEmailLink.isSelected();
		final boolean includeViewerInPackage = m_IncludeViewerBox.isSelected();
		
		// zipping, encrypting and uploading the case in new thread
		Thread cloudCaseSendingThread = new Thread(new Runnable() {
		        public void run() {
		        	m_CloudServices.subscribeConnection();
		        	
		        	CloudCaseParams encParams = m_CloudServices.getCloudCaseParams(receiverEmail);
		        	
		        	// Creating case zip & obtaining filepath.
		    		String zipFilePath = CloudTools.createZipFilePathName(m_CaseName);
		    		File zipFile = new File(zipFilePath);
		    		String zipFilename = zipFile.getName();
		    		
		    		// The upload file type combines the 2D flag, link-with-viewer,
		    		// link-without-viewer and the password-encryption flag. The same two link
		    		// combinations are passed to the upload call below.
		    		int fileType = CloudTools.createFileType(m_2DSend, fromRomexisToViewer && includeViewerInPackage,
		    				fromRomexisToViewer && ! includeViewerInPackage, m_EncryptPassword);
		    		
		    		m_log.append("Got public key of receiver:" + pubKeyReceiver + " \n");
		    		String privateKey = m_App.getCurrentUser().getCPerson().getPrivateKey();
		    		// The case password is derived from the sender's private key, the zip file
		    		// name and the server's encryption method. It encrypts the notes, the patient
		    		// name and the XML file.
		    		String casePwd = CloudTools.createUniqueCasePassword(privateKey, zipFilename, encParams.getEncryptionMethod());
		    		
		    		RxLogWriter.writeLogMsg("Cloud: Creating case " + zipFilename + " for receiver " + receiverEmail);
		
		    		// In link mode no password is stored with the case. Otherwise the stored
		    		// password is the case password encrypted with the receiver's public key, or
		    		// the plain password when m_EncryptPassword is false.
		    		String casePwdToCloudDb = "";
		    		if(!m_SendAsEmailLink.isSelected()){
		    			if(m_EncryptPassword)
			    			casePwdToCloudDb = CloudTools.encryptPassword(casePwd, pubKeyReceiver);
			    		else
			    			casePwdToCloudDb = casePwd;
		    		}
		    		
		        	String notesC = "";
		        	if(notes.length() > 2){
		        		notesC = CloudTools.encryptString(notes, casePwd, encParams);
		        	}
		        	String nameC = CloudTools.encryptString(m_curPatient.getLastName() + " " + m_curPatient.getFirstName()
		        			, casePwd, encParams);
		    		
		    		
		    		// Only a 200 result goes on to package and upload. In 2D the handler writes 2D
		    		// content and then the XML. In 3D it writes the 3D content with the surface
		    		// and cadcam choices, then the 2D content and files, then the XML. A missing
		    		// handler is only logged.
		    		int nRet = m_CloudServices.createCase(zipFilename, receiverEmail, fileType,
		    				m_CaseId, encParams, casePwdToCloudDb, nameC, notesC, isReverseCharged);
		    		if( nRet == 200 ){
		    			System.out.println("Case created");
		    			m_log.append("Case created\n");
		    			if(m_cloudPackageHandler != null && m_2DSend){
		    				m_cloudPackageHandler.updateCloudContent2DAndFiles(fromRomexisToViewer, includeViewerInPackage, notes, m_processedImage != null && m_processedImage.isSelected());
		    				m_cloudPackageHandler.writeCloudCaseXmlToCaseFolder(true);
		    			}
		    			else if(m_cloudPackageHandler != null){
		    				boolean isSendCadcamCaseSelected = (m_sendCadcamCase != null) ? m_sendCadcamCase.isSelected() : false;
		    				boolean isSendCadcamPLYsSelected = (m_sendOnlyCadcamPLYs != null) ? m_sendOnlyCadcamPLYs.isSelected() : false;
		    				m_cloudPackageHandler.updateCloudContent3D(fromRomexisToViewer, (m_isSurfaceScanTab || m_isCadcamModule), notes, isSendCadcamCaseSelected, isSendCadcamPLYsSelected);
		    				m_cloudPackageHandler.updateCloudContent2DAndFiles(fromRomexisToViewer, includeViewerInPackage, notes, false, isSendCadcamCaseSelected);
		    				m_cloudPackageHandler.writeCloudCaseXmlToCaseFolder(false);
		    			}
		    			else{
		    				RxLogWriter.writeLogMsg("ERROR: Failed to compile Cloud case package, handler is missing");
		    			}
		    			
		    			
		    			// The XML is encrypted into a ".xml.crypt" file beside it and attached to
		    			// the case. The encrypted copy is deleted only when that attachment
		    			// returns 200.
		    			String XMLFilePath = CloudTools.getZipAssemblyFolder() + m_CaseName + ".xml";
		        		String XMLFilePathCrypted = CloudTools.getZipAssemblyFolder() + m_CaseName + ".xml.crypt";
		        		boolean cryptedOk = CloudTools.encryptFile(XMLFilePath, XMLFilePathCrypted, casePwd, encParams);
		        		if(cryptedOk){
		        			nRet = m_CloudServices.setXMLFile(zipFilename, XMLFilePathCrypted);
		        			if(nRet == 200){
		        				File cryptedXML = new File(XMLFilePathCrypted);
		        				cryptedXML.delete();
		        				System.out.println("XML added ok");
		        				
		        			}
		        		}
		        		
		        		boolean anonymize = false;
		        		// Upload case to cloud storage. 
		        		m_CloudSteward.processCloudUpload(zipFilePath, fileType, 
								m_CaseId, fromRomexisToViewer && includeViewerInPackage, 
								fromRomexisToViewer && ! includeViewerInPackage, anonymize, casePwd, receiverEmail, encParams);
		        		
		        		m_CloudServices.unSubscribeConnection(false);
		    			
		    		}else{
		    			// A failed case creation is logged and shown with its code. close(false)
		    			// then removes the prepared case folder and XML, and the thread ends.
		    			RxLogWriter.writeLogMsg("Cloud: Case creation failed. Error " + nRet);
		    			System.out.println("Case creation FAILED: " + Integer.toString(nRet));
		    			m_log.append("Case creation FAILED:  " + Integer.toString(nRet) + "\n");
		    			JOptionPane.showMessageDialog(null, ResBase.ERR_UPLOAD_FAILED + " (" + RxText.E_ERROR + " " + Integer.toString(nRet) + ")", 
		    					ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
		    			close(false);
		    			return;
		    		}
		        }
			});
		
		// The worker is started and the dialog closes at once with close(true). close(false) would
		// delete the case folder the worker is still packing. The notice appears about 200 ms
		// later from its own thread.
		RxLogWriter.writeLogMsg("Cloud case sending in separate thread, away from event dispatch thread.");
		cloudCaseSendingThread.start();
		
		// Display notification message about case upload to Cloud service.
		Thread infoThread = new Thread(){
			@Override
			public void run(){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				JOptionPane.showMessageDialog(null,
						HTML_BEGIN + ResBase.MSG_CASE_UPLOADED + HTML_BR + ResBase.MSG_MONITOR_PROCESS + HTML_END, 
						ResBase.L_PLANMECA_ONLINE, JOptionPane.INFORMATION_MESSAGE);
			}
		};
		
		infoThread.start();
		// Close sender dialog.
		close(true);
		// Balances the subscribeConnection made before the public-key lookup; the worker keeps its
		// own subscription.
		m_CloudServices.unSubscribeConnection(false);
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Only this method stores m_contactList, which the recipient listeners and close iterate. It
	 * then rebuilds the popup and the contacts tab.
	 */
	public void updateContactList() {
		m_contactList = m_CloudServices.getContactList();
		setContactList(m_contactList);
	}

	/**
	 * The popup is rebuilt from scratch and every item shares m_MenuListener. The contacts panel
	 * still receives the full list, including contacts left out of the popup.
	 */
	protected void setContactList(List<CloudContact> contactList) {
		m_EmailList.removeAll();
		ButtonGroup group = new ButtonGroup();
		for (CloudContact contact : contactList) {
			if(contact.getStatus() == 3){
				// Do not add denied contacts to new case recipients menu list
				continue; 
			}
			String email = contact.getAltEmail();
			JMenuItem item = new JMenuItem(email);
			group.add(item);
			m_EmailList.add(item);
			item.addActionListener(m_MenuListener);
		}
		m_cloudContacts.setContactList(contactList);
	}

	/**
	 * Success is judged by HttpClientTools' OK constant. Any other value is reported with its raw
	 * number.
	 */
	protected String onTestConnButton(){
		int nRes = m_CloudServices.testConnection();
        String respStr = null;
        if(nRes == HttpClientTools.E_HTTPCLIENT_OK){
        	respStr = "Connection OK";
        }
        else{
        	respStr = "Connection status: " + nRes;
        }
        
		return respStr;
	}
	
	public void setAccountInfo(CloudAccountInfo accountInfo){
		
			m_log.append("Get account information from Cloud...\n");
		
        // Both values are integer divided by 1024 * 1024, so they are in MB to match the unit in
        // the text. For example, 5242880 used of 10485760 bytes shows "5 / 10" and 50 %.
        int accountSize = accountInfo.getUsedSpaceBytes() / (1024 * 1024);
        int fullSize = accountInfo.getMaxSpaceBytes() / (1024 * 1024);
		// A maximum under 1 MB divides to 0, and the percentage then stays 0 rather than dividing
		// by zero.
		int procent = 0;
		if (fullSize != 0) {
			procent = (int) (100.0 * ((double) accountSize / fullSize));
		}
		String sizeText = accountSize + " / " + fullSize + "  " + ResBase.L_MB +"  (" + procent + " %)";
		// Texts shorter than the cap are kept whole; longer ones are cut to their first 255
		// characters, one under the cap.
		if(sizeText.length() < FIELD_TEXT_MAX_LENGTH)
			m_SpaceField.setText(sizeText);
		else
			m_SpaceField.setText(sizeText.substring(0, FIELD_TEXT_MAX_LENGTH-1));

		String userEmail = accountInfo.getUserEmail();
		if(userEmail.length() < FIELD_TEXT_MAX_LENGTH)
			m_CloudUser.setText(userEmail);
		else
			m_CloudUser.setText(userEmail.substring(0, FIELD_TEXT_MAX_LENGTH-1));
		
		validate();
	}
	
	
	/**
	 * Parses a "used;full" reply by dividing each number by 1024 for display, and computes the
	 * percentage from the undivided values. For example, "2048;4096" shows "2 / 4    (50 %)". At
	 * 100% or more it warns and disposes the dialog.
	 */
	@Deprecated
	protected void onGetAccountInfo(){
		
			m_log.append("Get account information from Cloud...\n");
		
        String respStr = null;
        respStr = m_CloudServices.getAccountSize();	// Wait until the size is received.
        
        if(respStr != null && !respStr.equals("")){
        	double accountSizeDb = Double.valueOf(respStr.split(";")[0]);
        	double fullSizeDb = Double.valueOf(respStr.split(";")[1]);
        	
        	int accountSize = (int) (accountSizeDb / 1024);
        	int fullSize = (int) (fullSizeDb / 1024);
        	
        	int procent = (int) (100.0 * (accountSizeDb / fullSizeDb));
        	m_SpaceField.setText(accountSize + " / " + fullSize + "    (" + procent + " %)");
        	
        	if(procent >= 100){
				JOptionPane.showMessageDialog(m_App.getMainFrame(), 
						"You have reached the monthly transfer limit of your account\n" +
						"and your account has been temporarily inactivated.\n" +
						"Please refer to http://service.example for information\n" +
						"on how to continue using the service." ,
						ResBase.L_PLANMECA_ONLINE, JOptionPane.WARNING_MESSAGE);
        		dispose();
        	}
        }
        else{
        	m_log.append("Null account size from Cloud!!\n");
        }
        
        m_strUserName = m_CloudServices.getUserName();
        m_CloudUser.setText(m_strUserName);
        
        validate();
	}
	
	/**
	 * Logs, then shows a three-line HTML warning over the main frame. It is called from
	 * onSendNormal when the sender's order status is 0.
	 */
	public void showOrderNotValid(){
		m_log.append("Order of this cloud account is not active, disabling cloud send...\n");
		JOptionPane.showMessageDialog(m_App.getMainFrame(), 
				HTML_BEGIN + ResBase.MSG_ORDER_NOT_VALID_LINE1 + HTML_BR + 
				ResBase.MSG_ORDER_NOT_VALID_LINE2 + HTML_BR +
				ResBase.MSG_ORDER_NOT_VALID_LINE3 +
				HTML_END ,
				ResBase.L_PLANMECA_ONLINE, JOptionPane.WARNING_MESSAGE);
        
        validate();
	}
	
	/**
	 * Logs, then shows the three-line account-full warning over the main frame.
	 */
	public void showAccountSpaceFull(){
		m_log.append("Account space full, disabling cloud send temporarily...\n");
		JOptionPane.showMessageDialog(m_App.getMainFrame(), 
				HTML_BEGIN + ResBase.MSG_ORDER_ORDER_FULL_LINE1 + HTML_BR +
				ResBase.MSG_ORDER_ORDER_FULL_LINE2 + HTML_BR +
				ResBase.MSG_ORDER_ORDER_FULL_LINE3 + 
				HTML_END,
				ResBase.L_PLANMECA_ONLINE, JOptionPane.WARNING_MESSAGE);
        
        validate();
	}

	protected void onResent(){
	}
	
	/**
	 * Always fetches the sent-cases XML from date 0, meaning all of them. The list, its timestamp
	 * and the user's private key reach the history panel only when parsing is requested and the
	 * list is available. getEmailList is called either way.
	 */
	protected void onGetSentCases(boolean parseSentCasesList){
		
		m_CloudServices.subscribeConnection();
		m_log.append("Get sent cases from Cloud...\n");
		
		int dateFrom = 0;
		
		boolean caseListAvailable = m_CloudServices.getSentCasesXmlInputStream(dateFrom);
		if(parseSentCasesList && caseListAvailable){
			ArrayList<CloudFileXML> filesToShow = m_CloudServices.getSentCasesToShow();
			Long sentCasesTimestamp = m_CloudServices.getSentCasesTimestamp();
			String privateKey = m_App.getCurrentUser().getCPerson().getPrivateKey();
			
			m_CaseHistory.setSentCases(filesToShow, privateKey, sentCasesTimestamp);
		}
		
		m_CloudServices.getEmailList();
		
		m_CloudServices.unSubscribeConnection(false);
	}
	
	/**
	 * The first non-empty call sets the estimate to -1, which shows the calculating text. Sizes
	 * are then added on top. For example, one 512 KB dcm image gives -1 + 256 = 255. If every size
	 * is 0 the estimate stays -1.
	 */
	public void setImageData(ImageInfo[] imgInfo, LinkedList[] imgAttribs){
		if(imgInfo != null && imgInfo.length > 0 && m_ImageZipEstimate == 0){
			// Negative estimate marks the size as still being calculated.
			m_ImageZipEstimate = -1;
			updateTotalSizeField();
		}
		String[][] data = gatherImageData(imgInfo, imgAttribs);
		m_ImagesTableModel.setDataVector(data, m_NewCaseImageHeaders);
		m_ImagesPanel.validate();
	}
	
	/**
	 * Builds one five-column row per image. The comment is the first attribute of type 2. The size
	 * is whole KB, since integer division comes before the double, so 1,500,000 bytes shows as
	 * "1464.0". A size of 0, such as under 1024 bytes, shows the calculating label.
	 */
	private String[][] gatherImageData(ImageInfo[] imgInfo, LinkedList[] imgAttribs){
		String[][] data = new String[imgInfo.length][5];
		String type = "";
		double size = 0;

		for (int i = 0; i < imgInfo.length; i++) {
			ImageInfo info = imgInfo[i];
			LinkedList attribList = imgAttribs[i];
			String comment = null;

			if (attribList != null) {
				for (int attribIndex = 0; attribIndex < attribList.size(); attribIndex++) {
					ImageAttrib att = (ImageAttrib) attribList.get(attribIndex);
					// attribute type 2 holds the image comment
					if (att.getAttribType() == 2) {
						comment = att.getStringValue();
						break;
					}
				}
			}
			
			int imType;
			if (info != null) {
				imType = info.getImageType();
				size = info.getImageSize() / 1024;
			} else {
				imType = 5;// should never get here, but
												// just in case
			}

			// Types 1, 2, 3, 4 and 8 get their own labels. Every other value, including the
			// fallback 5, shows the CBCT label.
			if (imType == 1)
				type = RxText.L_PANORAMIC;
			else if (imType == 2)
				type = RxText.L_CEPHALOMETRIC;
			else if (imType == 3)
				type = RxText.L_INTRAORAL;
			else if (imType == 4)
				type = RxText.L_PHOTO;
			else if (imType == 8)
				type = RxText.L_SURFACE;
			else
				type = RxText.L_CBCT;

			String[] d = new String[5];
			
			d[0] = type;
			if (size == 0)
				d[1] = ResBase.L_CALCULATES;
			else
				d[1] = "" + size;
			
			// Each row adds its size to the package estimate as it is built, so the estimate grows
			// with every table fill.
			addToTotalSize(info, size);
			
			d[2] = RxTimeTools.formatDate(info.getImageDate());
			int date = info.getUpdatedDate();
			String dateStr = "";
			if(date > 0)
				dateStr = RxTimeTools.formatDate(date);
			d[3] = dateStr;
			
			if(comment == null)				
				comment = "";	
			d[4] = comment;

			data[i] = d;
		} //for

		return data;
	}
	
	public void setSurfaceModelsData(ImageInfo[] imgInfo, LinkedList[] imgAttribs){
		String[][] data = gatherSurfaceModelsData(imgInfo, imgAttribs);
		m_SurfaceModelsTableModel.setDataVector(data, m_NewCaseSurfacemodelHeaders);
		m_SurfaceModelsPanel.validate();
	}
	
	/**
	 * Builds six-column rows in which subtype 111 shows as IO-Scan/stl and anything else as
	 * ProFace/pro. A null info leaves the row as six nulls and adds nothing to the estimate. Zero
	 * dates leave their columns blank.
	 */
	private String[][] gatherSurfaceModelsData(ImageInfo[] imgInfo, LinkedList[] imgAttribs){
		String[][] data = new String[imgInfo.length][6];
		String type = "";
		String format = "";
		double size = 0;

		for (int i = 0; i < imgInfo.length; i++) {
			ImageInfo info = imgInfo[i];
			LinkedList attribList = imgAttribs[i];
			String comment = null;

			if (attribList != null) {
				for (int attribIndex = 0; attribIndex < attribList.size(); attribIndex++) {
					ImageAttrib att = (ImageAttrib) attribList.get(attribIndex);
					// attribute type 2 holds the image comment
					if (att.getAttribType() == 2) {
						comment = att.getStringValue();
						break;
					}
				}
			}
			
			int imSubType;
			if (info != null) {
				imSubType = info.getImageSubType();
				size = info.getImageSize() / 1024;
			}
			else {
				// Without image info the model is treated as an IO scan ('111')
				imSubType = 111;
			}
			
			if(imSubType == 111){
				type = "IO-Scan";
				format = "stl";
			}
			else{
				type = "ProFace";
				format = ("pro").toLowerCase(new Locale("UTF-8"));
			}

			String[] d = new String[6];
			
			if(info != null){
				d[0] = type;
				d[1] = format;
				
				if (size == 0)
					d[2] = ResBase.L_CALCULATES;
				else
					d[2] = "" + size;
				
				addToTotalSize(info, size);
				
				int creationDate = info.getImageDate();
				String creationDateStr = "";
				if(creationDate > 0)
					creationDateStr = RxTimeTools.formatDate(creationDate);
				d[3] = creationDateStr;
				int updDate = info.getUpdatedDate();
				String updDateStr = "";
				if(updDate > 0)
					updDateStr = RxTimeTools.formatDate(updDate);
				d[4] = updDateStr;
				
				if(comment == null)				
					comment = "";	
				d[5] = comment;
				
			}

			data[i] = d;
		} //for

		return data;
	}
	
	/**
	 * Adds the estimated zip size in KB by format, ignoring case: bmp and dcm 50%, pro and stl
	 * 25%, other formats 75%. A null format adds nothing; a null info counts as 75%. Compound
	 * assignment truncates to long, so 1464 KB of dcm adds 732 and 10 KB of another format adds 7.
	 */
	private void addToTotalSize(ImageInfo info, double size) {
		// Update size estimate and total size field:
		if(size > 0){
			if(info != null){
			
				String format = info.getImageFormat();
				
				if(format != null){
					if(format.equalsIgnoreCase("bmp"))
						m_ImageZipEstimate += (long) (size * 0.50);// bmp - estimate is half of the original size.
					else if(format.equalsIgnoreCase("dcm"))
						m_ImageZipEstimate += (long) (size * 0.50); 	// dcm - estimate is half of the original size.
					else if(format.equalsIgnoreCase("pro"))
						m_ImageZipEstimate += (long) (size * 0.25); 	// Zipped proface is on average 25 % of it's original size.
					else if(format.equalsIgnoreCase("STL"))
						m_ImageZipEstimate += (long) (size * 0.25); 	// Zipped stl is on average 25 % of it's original size.
					else
						m_ImageZipEstimate += size * 0.75; 	// Estimate for other formats is 75 % of the orig size.
				}
			}
			else{
				m_ImageZipEstimate += size * 0.75; 	// Estimate is 75 % of the orig size.
			}
		}
		updateTotalSizeField();
	}
	
	/**
	 * Recomputes the field on a new thread. A negative estimate shows the calculating text unless
	 * the viewer is ticked or the native cadcam case is chosen. Otherwise the native case size,
	 * the PLY estimate or the image estimate is used, in that order of precedence, plus 199799 KB
	 * when the viewer is included. For example, 732 plus the viewer shows 200531.
	 */
	private void updateTotalSizeField() {
		
		Thread updateSizeFieldThread = new Thread(new Runnable() {
		        public void run() {
		        	if(m_ImageZipEstimate < 0 && !m_IncludeViewerBox.isSelected()
		        			&& (m_sendCadcamCase == null || ! m_sendCadcamCase.isSelected()) )
		        		m_TotalSzField.setText(ResBase.L_CALCULATES + "...");
		        	else{
		        		long totalSize = m_ImageZipEstimate;
		        		if (m_sendCadcamCase != null && m_sendCadcamCase.isSelected()){
		        			totalSize = bytesToKilobytes(m_cadcamCaseSizeBytes);
		        		}
		        		else if(m_sendOnlyCadcamPLYs != null && m_sendOnlyCadcamPLYs.isSelected()){
		        			totalSize = bytesToKilobytes(m_PlyZipEstimateBytes);
		        		}
		        			
		        		totalSize += m_IncludeViewerBox.isSelected() ? m_ViewerZipEstimate : 0;
		        		m_TotalSzField.setText(Long.toString(totalSize));
		        	}
		        	m_TotalSzField.validate();
		        }
			});
			updateSizeFieldThread.start();
		
		
	}
	
	/**
	 * Integer division drops the remainder, so 1023 bytes count as 0 KB.
	 */
	private long bytesToKilobytes(long bytes) {
		return bytes / 1024L;
	}

	public boolean getLoggedStatus() {
		return m_bLogged;
	}

	/**
	 * The case path is the assembly folder plus the case id and a trailing separator. close uses
	 * it to delete the folder, and openAttachmentDialog to place attachments under its images
	 * subfolder.
	 */
	public void setCaseKeys(String caseName, String caseId) {
		m_CaseName = caseName;
 		m_CaseId = caseId;
		
 		m_CasePath = CloudTools.getZipAssemblyFolder() + m_CaseId + FileTools.getFileSeparator();
 		System.out.println("generated m_CasePath: " + m_CasePath);

	}

	/**
	 * Asks for focus on the recipient field each time visibility changes, including when hiding,
	 * before the superclass shows or hides the dialog.
	 */
	@Override
	public void setVisible(boolean flag) {

        setInitialFocus();

        super.setVisible(flag);
    }
	
	public void setInitialFocus(){
		if(m_SendToField != null)
			m_SendToField.requestFocusInWindow();
	}
    
	/**
	 * Fetches the sent cases on a new thread so the network calls never block the event thread.
	 * Any exception is only printed.
	 */
	public void updateSentCases(final boolean parseSentCasesList){
		
		Thread getsentCases = new Thread() {
			@Override
			public void run() {
				try {
					onGetSentCases(parseSentCasesList);
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			};
		};
		getsentCases.start();
	}
	
	/**
	 * Runs onGetAccountInfo on a new thread and prints any exception.
	 */
	@Deprecated
	public void updateAccount() {
		Thread getUserInfo = new Thread() {
			@Override
			public void run() {
				try {
					onGetAccountInfo();
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			};
		};
		getUserInfo.start();
	}

	public void setProgress(int val){
	}

	/**
	 * Other event ids are ignored. For a file-list change, nothing is fetched while the dialog is
	 * hidden. When it is visible the list is always fetched, but parsed into the history only when
	 * the history tab is selected.
	 */
	public void cloudChangeActionPerformed(CloudChangeEvent event) {
		int id = event.getId();
		// 1: progress changed, 2: file list changed
		if (id == 1) {
			m_CaseHistory.setProgressMap(m_CloudServices.getProgressMap());
			m_CaseHistory.updateProgress();
		} else if (id == 2) {
			m_CaseHistory.setProgressMap(m_CloudServices.getProgressMap());
			if (this.isVisible()) {
				if(m_tabPane.getSelectedIndex() == TAB_ADDITIONAL)
					updateSentCases(true);
				else
					updateSentCases(false);
			}
		}
	}
	
	public void set2dDcmZipEstimate(long zipEstimate) {
		m_2dDcmZipEstimate = zipEstimate;
	}

	/**
	 * Changes only which branch the send thread and the file type use. The processed-image
	 * checkbox is not added or removed, because it exists only if 2D mode was set at construction.
	 */
	public void set2DSendingMode(boolean is2dSend) {
		m_2DSend = is2dSend;
	}
	
	/**
	 * Read-only table model for the image and surface-model tables. Every cell reports
	 * non-editable, so rows change only through setDataVector.
	 */
	class CloudObjTableModel extends DefaultTableModel {
	    public CloudObjTableModel(String[][] data, String[] headers) {
	        super(data, headers);
	    }
	    
	    @Override
	    public boolean isCellEditable(int i, int j) {
	        return false;
	    }
	}
}
