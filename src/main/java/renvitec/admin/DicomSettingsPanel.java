/*
 * Swing admin panel that edits server-wide DICOM settings: the default AE for each role, the
 * server's own SCU and SCP AE titles, automatic storage with retry and deletion options, MPPS
 * retries, the Query/Retrieve port and the default character set. Each value lives in a global
 * setting under a numeric key. onRestore copies the locally cached RxSettings values into the
 * widgets, and onSave writes back through the base proxy only the values that differ from that
 * cache. Showing the panel queues a fetch of the AE list through the imaging proxy, followed by a
 * restore; hiding it with unsaved edits asks whether to save. Five AeTypeUI rows share the fetched
 * AE list, and each shows, replaces and, for most roles, sets up the default AE whose id is stored
 * under its role key.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.res.AdmText;
import belsatec.tools.DbTools;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import cyrerex.RomexisLookAndFeel;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import valroro.iserver.IDicomProxy;
import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.typesg.Device;

/**
 * Built entirely in the constructor, but the AE fields, checkboxes and number fields stay empty
 * until the first setVisible(true) triggers onRestore, so the panel must be shown before its
 * widgets hold saved values.
 */
public class DicomSettingsPanel extends RxPanel
{

    // Frame that owns the dialogs opened from this panel.
    private Frame m_Owner;

    // Proxies
    // Base proxy for storing the settings in database
    private IBaseProxy      m_BaseProxy;
    // Imaging proxy for getting the DICOM AE list
    private IImagingProxy   m_ImagingProxy;
    // Dicom proxy passed to the AE selection dialog
    private IDicomProxy     m_DicomProxy;

    // List of AE's from the server (Controlled by IImagingProxy)
    private ArrayList<CDicomAe> m_CAeList;

    // Milliseconds when the Ae list was read from server
    private int m_ListReadAt = 0;
    
    /** AE Title field for Media Storage SCU */
    private RxTextField m_ServerScuAETitleField;
    
    /** AE Title field for Media Storage SCP */
    private RxTextField m_ServerScpAETitleField;

    /** Delete successful images after this many days */
    private RxTextField m_SCDeletionDelayTextField;
    
    /** Server Query/Retrieve port */
    private RxTextField m_QueryRetrievePort;
  
    /** Automatic storage */
    private JCheckBox m_AutoStorageCB;
    /** Retry storage for failed images */
    private JCheckBox m_SCRetryStorageCB;
    /** Retry storage limit */
    private RxTextField m_SCRetryLimitTextField;
    /** Delete successful images after the deletion delay */
    private JCheckBox m_SCDeleteAfterCommitmentCB;
    
    /** MPPS enabled */
    private JCheckBox m_MppsEnabled;
    /** MPPS Max retry */
    private RxTextField m_MppsMaxRetryTextField;
    /** MPPS retry interval */
    private RxTextField m_MppsRetryIntervalTextField;
    
    /** Default Character Set */
    private JComboBox m_CharacterSetCB;
    
    /** UI for Selection/Setup of DICOM AE's */
    private AeTypeUI m_AeTypes[];
    
    /** CLocalSettings needed for editing the dicom settings */
    CLocalSettings m_CLocalSettings;

    /** aktuelle Clientworkstation */
    Device m_ClientWorkstation;

    /**
     * Role codes for the AE rows; each value is also the global setting key under which that
     * role's default AE id is stored (see getDefaultAe and replaceDefaultAe), so changing a value
     * changes which setting the row reads and writes.
     */
    private static final int AE_STORAGE = 170;
    private static final int AE_PRINTER = 171;
    private static final int AE_WORKLIST = 172;
    private static final int AE_MPPS = 191;
    private static final int AE_QR = 173;

    /**
     * Fallback day count used by onSave when the deletion-delay field cannot be parsed, and the
     * default when reading the saved delay for comparison.
     */
    public static final int DEFAULT_DELETION_DELAY_FOR_SC = 14;
    
    /**
     * Owner and proxies are stored before create_GUI because the AeTypeUI rows and the button
     * actions built there reach them later through the enclosing instance; no data is loaded here.
     */
    public DicomSettingsPanel(Frame owner, IBaseProxy bproxy, IImagingProxy iproxy,
    		IDicomProxy dproxy, CLocalSettings clocalSettings, Device clientWorkstation)
    {
        super(BoxLayout.Y_AXIS, null);
        m_Owner = owner;
        m_BaseProxy = bproxy;
        m_ImagingProxy = iproxy;
        m_DicomProxy = dproxy;
        m_CLocalSettings = clocalSettings;
        m_ClientWorkstation = clientWorkstation;
        create_GUI();
    }

    @Override
    public void setVisible(boolean flag)
    {
        // Loading runs later on the event dispatch thread, after the current event has been
        // handled; if the AE list cannot be fetched, onRestore is skipped and the widgets keep
        // whatever they last held.
        if(flag) {
            Runnable lthread = new Runnable() {
                @Override
                public void run()
                {
                    if(checkList()) {
                        onRestore();
                    }
                }
            };
            SwingUtilities.invokeLater(lthread);
        }
        else {
            // The dirty flag is cleared before asking, so after a No answer the edits are no
            // longer flagged and a later hide does not ask again.
            if(this.isDirty()) {
                setClean();
                int ret = JOptionPane.showConfirmDialog(this, AdmText.Q_SAVE_SETTINGS,
                        AdmText.L_TITLE_DICOM_SETTINGS, JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if(ret == JOptionPane.YES_OPTION) {
                    onSave();
                }
            }
        }
        // On show, the queued restore runs only after this; on hide, the save question appears
        // while the panel is still visible.
        super.setVisible(flag);
    }

    /**
     * Makes sure m_CAeList is loaded: an existing list is kept, otherwise it is fetched through
     * the imaging proxy and every AE row refreshes its field from it. Returns false only when the
     * fetch throws, which lets setVisible skip the restore; a null result returns true with the
     * rows untouched and the list still null, so the next show tries again.
     */
    private boolean checkList()
    {
        if(m_CAeList != null) {
            RxDateTime dateTime = RxTimeTools.getRxDateTime();
            int diff = dateTime.m_Time - m_ListReadAt;
            if(diff < 0 && diff > 60000) {
                m_CAeList = null;
            }
        }
        if(m_CAeList == null) {
            try {
            	m_CAeList = m_ImagingProxy.selectDicomAes();
                if(m_CAeList != null) {
                	for(int n = 0; n < m_AeTypes.length; n++) {
                    	m_AeTypes[n].initDefaultAe();
                	}
                }
            }
            catch(Throwable e) {
                RxLogWriter.writeLogMsg("DicomSettingsPanel: Failed to get DICOM AE's", e);
                return false;
            }
        }
        return true;
    }

    private void create_GUI()
    {
        // Row order here fixes the on-screen order; the five labels are then sized alike so the AE
        // fields line up in one column.
        AeTypeUI[] aetypes = new AeTypeUI[]{
                new AeTypeUI(AE_STORAGE, AdmText.DEFAULT_AE_STORAGE),
                new AeTypeUI(AE_PRINTER, AdmText.DEFAULT_AE_PRINTER),
                new AeTypeUI(AE_WORKLIST, AdmText.DEFAULT_AE_WORKLIST),
                new AeTypeUI(AE_MPPS, AdmText.DEFAULT_AE_MPPS),
                new AeTypeUI(AE_QR, AdmText.DEFAULT_AE_QR)
        };
        m_AeTypes = aetypes;
        JComponent[] labels = new JComponent[]{
                aetypes[0].getLabel(),
                aetypes[1].getLabel(),
                aetypes[2].getLabel(),
                aetypes[3].getLabel(),
                aetypes[4].getLabel()
        };
        LayoutTools.makeSameSize(labels, (short) 4);

        JPanel aePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // Each row is followed by two vertical fillers for spacing.
        for(int n = 0; n < aetypes.length; n++) {
            aePanel.add(aetypes[n].getPanel());
            aePanel.add(PanelFactory.createFillerY());
            aePanel.add(PanelFactory.createFillerY());
        }
        aePanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_AE_APPLICATIONS));
        add(aePanel);

        // Free-text titles; onSave stores them as typed, but only when non-empty.
        m_ServerScuAETitleField = new RxTextField(16);
        String aeLabel = AdmText.L_AE_TITLE_FOR_SERVER;
        m_ServerScpAETitleField = new RxTextField(16);
        String aeScpLabel = AdmText.L_AE_TITLE_FOR_SERVER_SCP;
        JTextField[] dcmFields = new JTextField[]{m_ServerScuAETitleField, m_ServerScpAETitleField};
        String[] dcmLabels = new String[]{aeLabel, aeScpLabel };
        JPanel serverPanel = PanelFactory.createInputPanel(
                dcmLabels, dcmFields, null);
        serverPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_RX_SERVER));
        add(serverPanel);

        //SC-Panel
        //Panel für AutoStorage-Verhalten
        m_AutoStorageCB = new JCheckBox(AdmText.L_STORE_AUTOMATICALLY);
        JPanel storagePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        storagePanel.add(m_AutoStorageCB);
        
        JPanel autoStorageSubPanelX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        autoStorageSubPanelX.add(Box.createRigidArea(new Dimension(8, 1)));
        JPanel autoStorageSubPanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        // Retry Storage
        JPanel scRetryPanelX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_SCRetryStorageCB = new JCheckBox(AdmText.L_SC_RETRY_STORAGE_FOR_FAILED);
        scRetryPanelX.add(m_SCRetryStorageCB);
        scRetryPanelX.add(Box.createHorizontalGlue());
        // Accepts whole numbers from -1 to 999; -1 passes this range, yet onSave stores only
        // values of 0 or more and keeps the saved limit otherwise.
        m_SCRetryLimitTextField = new RxTextField(3, 4);
        m_SCRetryLimitTextField.setMinValue(-1.0);
        m_SCRetryLimitTextField.setMaxValue(999.0);
        m_SCRetryLimitTextField.setNumberOfDecimals(0);
        m_SCRetryLimitTextField.setHorizontalAlignment(RxTextField.RIGHT);
        scRetryPanelX.add(m_SCRetryLimitTextField);
        JLabel timesLabel = new JLabel(AdmText.L_SC_TIMES);
        timesLabel.setMinimumSize(new Dimension(40, 0));
        timesLabel.setPreferredSize(new Dimension(40, 0));
        scRetryPanelX.add(timesLabel);
        scRetryPanelX.add(PanelFactory.createFillerX());
        autoStorageSubPanelY.add(scRetryPanelX);

        // Delete successful after commitment
        JPanel imageDeletionPanelX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_SCDeleteAfterCommitmentCB = new JCheckBox(AdmText.L_SC_DELETE_SUCCESSFUL_AFTER);
        // Whole days from 0 to 999; zero is accepted by onSave too.
        m_SCDeletionDelayTextField = new RxTextField(3, 4);
        m_SCDeletionDelayTextField.setMinValue(0.0);
        m_SCDeletionDelayTextField.setMaxValue(999.0);
        m_SCDeletionDelayTextField.setNumberOfDecimals(0);
        m_SCDeletionDelayTextField.setHorizontalAlignment(RxTextField.RIGHT);

        imageDeletionPanelX.add(m_SCDeleteAfterCommitmentCB);
        imageDeletionPanelX.add(Box.createHorizontalGlue());
        imageDeletionPanelX.add(m_SCDeletionDelayTextField);
        JLabel daysLabel = new JLabel(AdmText.L_SC_DAYS);
        daysLabel.setMinimumSize(new Dimension(40, 0));
        daysLabel.setPreferredSize(new Dimension(40, 0));
        imageDeletionPanelX.add(daysLabel);
        imageDeletionPanelX.add(PanelFactory.createFillerX());
        autoStorageSubPanelY.add(imageDeletionPanelX);

        autoStorageSubPanelX.add(autoStorageSubPanelY);
        storagePanel.add(autoStorageSubPanelX);
        storagePanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_SERVER_AUTO_STORAGE));
        add(storagePanel);

        
        // Panel für MPPS Verhalten
        JPanel mppsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_MppsEnabled = new JCheckBox(AdmText.L_ENABLE_MPPS);
        mppsPanel.add(m_MppsEnabled);
        JPanel mppsSubPanelX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        mppsSubPanelX.add(Box.createRigidArea(new Dimension(225, 1)));
        JPanel mppsSubPanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // No range is set on the two MPPS fields, so onSave's check for values of 0 or more is
        // their only bound.
        m_MppsMaxRetryTextField = new RxTextField(2, 4);
        m_MppsRetryIntervalTextField = new RxTextField(2, 4);
        String[] labelsMpps = new String[]{AdmText.L_MPPS_MAX_RETRIES, AdmText.L_MPPS_RETRY_INTERVAL};
        JComponent[] fieldsMpps = new JComponent[]{m_MppsMaxRetryTextField, m_MppsRetryIntervalTextField};
        boolean[] separator = new boolean[]{true, true};
        JPanel panel = PanelFactory.createInputPanel(
                labelsMpps, fieldsMpps, null);
        panel.setBorder(BorderFactory.createTitledBorder(""));
        mppsPanel.add(PanelFactory.createFillerY());
        mppsSubPanelY.add(panel);
        mppsSubPanelX.add(mppsSubPanelY);
        mppsSubPanelX.add(PanelFactory.createFillerX());
        mppsPanel.add(mppsSubPanelX);
        mppsPanel.add(PanelFactory.createFillerY());
        mppsPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_MPPS));
        add(mppsPanel);
        
        // Greys out the MPPS number fields while MPPS is off; onRestore repeats this logic because
        // setSelected does not fire action listeners.
        m_MppsEnabled.addActionListener(new AbstractAction() 
        {

			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				if (m_MppsEnabled.isSelected()) {
					m_MppsMaxRetryTextField.setEnabled(true);
					m_MppsRetryIntervalTextField.setEnabled(true);
				}
				else {
					m_MppsMaxRetryTextField.setEnabled(false);
					m_MppsRetryIntervalTextField.setEnabled(false);
				}
			}
        	
        });
        
        // Panel für QR port
        JPanel qrPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // Limited to 0..65535, the TCP port range; onSave still ignores 0 and keeps the saved
        // port.
        m_QueryRetrievePort = new RxTextField(5, 4);
        m_QueryRetrievePort.setMinValue(0.0);
        m_QueryRetrievePort.setMaxValue(65535.0);
        m_QueryRetrievePort.setNumberOfDecimals(0);
        m_QueryRetrievePort.setHorizontalAlignment(RxTextField.RIGHT);
        String qrLabel = AdmText.L_QR_PORT;
        JTextField[] qrFields = new JTextField[]{m_QueryRetrievePort};
        String[] qrLabels = new String[]{qrLabel };
        JPanel qrPanel2 = PanelFactory.createInputPanel(
                qrLabels, qrFields, null);
        qrPanel.add(qrPanel2);
        qrPanel.setBorder(BorderFactory.createTitledBorder("Query/Retrieve"));        
        add(qrPanel);

        // Character Set Panel
        String[] charsets = {
                "ISO 646 IR 6    - US-ASCII              ASCII      ",
                "ISO_IR 100      - Latin Alphabet #1     ISO8859_1  ",
                "ISO_IR 101      - Latin Alphabet #2     ISO8859_2  ",
                "ISO_IR 109      - Latin Alphabet #3     ISO8859_3  ",
                "ISO_IR 110      - Latin Alphabet #4     ISO8859_4  ",
                "ISO_IR 144      - Cyrillic Alphabet     ISO8859_5  ",
                "ISO_IR 127      - Arabic Alphabet       ISO8859_6  ",
                "ISO_IR 126      - Greek Alphabet        ISO8859_7  ",
                "ISO_IR 138      - Hebrew Alphabet       ISO8859_8  ",
                "ISO_IR 148      - Latin Alphabet #5     ISO8859_9  ",
                "ISO_IR 13       - JIS X 0201, Japanese  JIS0201    ",
                "ISO_IR 87       - JIS X 0208, Japanese  JIS0208    ",
                "ISO_IR 149      - KS X 1001, Korean     CP949      ",
                "ISO_IR 159      - JIS X 0212, Japanese  JIS0212    ",
                "ISO_IR 166      - TIS-620, Thai         TIS620     ",
                "ISO_IR 192      - UTF-8                 UTF8       ",
                "ISO 2022 IR 13  - ISO 2022 JP, Japanese ISO-2022-JP",
                "ISO 2022 IR 149 - ISO 2022 KR, Korean   ISO-2022-KR",
                "GB18030         - Simplified Chinese    GB18030    "
        };
        // The selected index, not the text, is what gets stored under setting 176, so the entries
        // must keep their positions for saved values to keep their meaning.
        m_CharacterSetCB = new JComboBox(charsets);
        m_CharacterSetCB.setFont(new Font(Font.MONOSPACED, Font.PLAIN,
                RomexisLookAndFeel.getFontSize()));
        // Initial selection comes from the cached setting with fallback 1; setSelectedIndex throws
        // IllegalArgumentException for a stored index below -1 or above 18, since there are 19
        // entries.
        int savedCSet = RxSettings.getGN(176, 1);
        m_CharacterSetCB.setSelectedIndex(savedCSet);
        JPanel csPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        csPanel.add(m_CharacterSetCB);
        csPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_DEFAULT_CHAR_SET));
        add(csPanel);
        
        //Action Listener zur AutomatiStorage CheckBox
        m_AutoStorageCB.addActionListener(new AbstractAction() 
        {
			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				//Actionlistener um die Eingabemöglichkeit zu Aktivieren oder zu Deaktivieren
				if (m_AutoStorageCB.isSelected()){
					m_SCRetryStorageCB.setEnabled(true);
					m_SCRetryLimitTextField.setEnabled(true);
					m_SCDeleteAfterCommitmentCB.setEnabled(true);
					m_SCDeletionDelayTextField.setEnabled(true);
				}
				else{
					m_SCRetryStorageCB.setEnabled(false);
					m_SCRetryLimitTextField.setEnabled(false);
					m_SCDeleteAfterCommitmentCB.setEnabled(false);
					m_SCDeletionDelayTextField.setEnabled(false);
				}
			}
		});

        
        // Only these four panels get matched sizes; the MPPS and Query/Retrieve panels keep their
        // own.
        JComponent[] panels = { aePanel, serverPanel, storagePanel, csPanel };
        LayoutTools.makeSameSize(panels, (short) 1);
       
        // Added after all setting panels, with vertical glue in front, so the buttons sit at the
        // bottom.
        addButtonPanel();
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // Only the two server AE title fields are registered in the inherited m_Fields.
        JTextField[] fields = new JTextField[] { m_ServerScuAETitleField, m_ServerScpAETitleField };
        m_Fields = fields;
    }

    /**
     * Save writes the widgets through onSave; Restore throws away edits by reloading the cached
     * settings with onRestore, without contacting the server.
     */
    private void addButtonPanel()
    {
        Action action = new AbstractAction(RxText.L_SAVE) 
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
            	onSave();
            }
        };
        JButton buttonSave = new JButton(action);
        action = new AbstractAction(RxText.L_RESTORE) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRestore();
            }
        };
        JButton buttonRestore = new JButton(action);
        JButton[] buttons = new JButton[]{ buttonSave, buttonRestore };
        JPanel panel = PanelFactory.createButtonPanel(buttons);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
        this.add(Box.createVerticalGlue());
        this.add(panel);
    }
    
    /**
     * Compares each widget with its cached RxSettings value and writes only those that differ, one
     * DbTools call per setting. On the first write that returns false the method returns at once:
     * settings already written stay written, later ones are not tried, no message is shown and
     * setClean is not reached. needsRestart is raised only by changes to the MPPS retry values,
     * the storage retry limit, the deletion delay and the Query/Retrieve port.
     */
    private void onSave()
    {
        boolean needsRestart = false;
        
        String ae = m_ServerScuAETitleField.getText();
        String savedAE = RxSettings.getGS(174, null);
        // An empty title is never written, so clearing the field keeps the saved title; a title
        // equal to the cached one is skipped as well.
        if(ae != null && ae.length() > 0 && (savedAE == null || !ae.equals(savedAE))) 
        {
            if (!DbTools.replaceGlobalSettingS(m_BaseProxy, 174, ae, this))
            {
            	return;
            }
        }

        String scpAE = m_ServerScpAETitleField.getText();
        String savedSCPAE = RxSettings.getGS(189, null);
        if(scpAE != null && scpAE.length() > 0 && (savedSCPAE == null || !scpAE.equals(savedSCPAE))) 
        {
            if (!DbTools.replaceGlobalSettingS(m_BaseProxy, 189, scpAE, this))
            {
            	return;
            }
        }
        
        int autoStore = (m_AutoStorageCB.isSelected()) ? 1 : 0;
        int savedAutoStore = RxSettings.getGN(175, 0);
        if(autoStore != savedAutoStore) 
        {
            if (!DbTools.replaceGlobalSettingN(m_BaseProxy, 175, autoStore, this))
            {
            	return;
            }
        }

        int mppsEnabled = (m_MppsEnabled.isSelected()) ? 1 : 0;
        int savedMppsEnabled = RxSettings.getGN(192, 0);
        if(mppsEnabled != savedMppsEnabled) 
        {
            if (!DbTools.replaceGlobalSettingN(m_BaseProxy, 192, mppsEnabled, this))
            {
            	return;
            }
        }

        // Text Integer.valueOf cannot parse, such as an empty field, "3.5" or a number beyond int
        // range, falls back to the default limit, which is then compared like typed input. For
        // example, an empty field with a saved 5 writes the default unless the default is 5.
        // Negative input is never stored.
        int mppsRetryLimit = DcmConstants.DEFAULT_MPPS_RETRY_LIMIT;
        try
        {
        	mppsRetryLimit = Integer.valueOf(m_MppsMaxRetryTextField.getText().trim());
        }
        catch(NumberFormatException nfe) 
        {
        	
        }
        int savedMppsRetryLimit = RxSettings.getGN(193, DcmConstants.DEFAULT_MPPS_RETRY_LIMIT);
        if (mppsRetryLimit >= 0)
        {
            if(mppsRetryLimit != savedMppsRetryLimit) 
            {
                needsRestart = true;
                if (!DbTools.replaceGlobalSettingN(m_BaseProxy, 193, mppsRetryLimit, this))
                {
                	return;
                }
            }
        }
        
        // Same fallback and non-negative rule as the retry limit, with the default delay.
        int mppsRetryDelay = DcmConstants.DEFAULT_MPPS_RETRY_DELAY;
        try 
        {
        	mppsRetryDelay = Integer.valueOf(m_MppsRetryIntervalTextField.getText().trim());
        }
        catch(NumberFormatException nfe) 
        {
        	
        }
        int savedMppsRetryDelay = RxSettings.getGN(194, DcmConstants.DEFAULT_MPPS_RETRY_DELAY);
        if (mppsRetryDelay >= 0) 
        {
            if(mppsRetryDelay != savedMppsRetryDelay) 
            {
                needsRestart = true;
                if (!DbTools.replaceGlobalSettingN(m_BaseProxy, 194, mppsRetryDelay, this))
                {
                	return;
                }
            }
        }

        int retryStorage = (m_SCRetryStorageCB.isSelected()) ? 1 : 0;
        int savedRetryStorage = RxSettings.getGN(1200, 0);
        if(retryStorage != savedRetryStorage) 
        {
            if (!DbTools.replaceGlobalSettingN(m_BaseProxy, 1200, retryStorage, this))
            {
            	return;
            }
        }

        int deleteSuccessful = (m_SCDeleteAfterCommitmentCB.isSelected()) ? 1 : 0;
        int savedDeleteSuccessful = RxSettings.getGN(1201, 0);
        if(deleteSuccessful != savedDeleteSuccessful) 
        {
            if (!DbTools.replaceGlobalSettingN(m_BaseProxy, 1201, deleteSuccessful, this))
            {
            	return;
            }
        }

        // A typed -1 passes the field's own range check but fails the test for 0 or more below, so
        // the saved limit stays.
        int scRetryLimit = DcmConstants.DEFAULT_STORAGE_CMT_RETRY_LIMIT;
        try
        {
        	scRetryLimit = Integer.valueOf(m_SCRetryLimitTextField.getText().trim());
        }
        catch(NumberFormatException nfe) 
        {
        	
        }
        int savedSCRetryLimit = RxSettings.getGN(1203, DcmConstants.DEFAULT_STORAGE_CMT_RETRY_LIMIT);
        if (scRetryLimit >= 0)
        {
            if(scRetryLimit != savedSCRetryLimit) 
            {
                needsRestart = true;
                if (!DbTools.replaceGlobalSettingN(m_BaseProxy, 1203, scRetryLimit, this))
                {
                	return;
                }
            }
        }
        
        // Fallback here is DEFAULT_DELETION_DELAY_FOR_SC; zero days passes the test below and is
        // stored.
        int deletionDelay = DEFAULT_DELETION_DELAY_FOR_SC;
        try 
        {
        	deletionDelay = Integer.valueOf(m_SCDeletionDelayTextField.getText().trim());
        }
        catch(NumberFormatException nfe) 
        {
        	
        }
        int savedDeletionDelay = RxSettings.getGN(1202, DEFAULT_DELETION_DELAY_FOR_SC);
        if (deletionDelay >= 0)
        {
            if(deletionDelay != savedDeletionDelay) 
            {
                needsRestart = true;
                if (!DbTools.replaceGlobalSettingN(m_BaseProxy, 1202, deletionDelay, this))
                {
                	return;
                }
            }
        }
        
        // Unparsable text falls back to 104, which is also the default for the saved port; only
        // ports above 0 are stored, so entering 0 keeps the old value.
        int qrPort = 104;
        try 
        {
        	qrPort = Integer.valueOf(m_QueryRetrievePort.getText().trim());
        }
        catch(NumberFormatException nfe) 
        {
        	
        }
        int savedQRPort = RxSettings.getGN(179, 104);
        if (qrPort > 0)
        {
            if(qrPort != savedQRPort) 
            {
                needsRestart = true;
                if (!DbTools.replaceGlobalSettingN(m_BaseProxy, 179, qrPort, this))
                {
                	return;
                }
            }
        }

        // Dicom Char Set
        int cSet = m_CharacterSetCB.getSelectedIndex();
        // The combo index itself is the stored value.
        int savedCSet = RxSettings.getGN(
                176, 0);
        if(cSet != savedCSet) 
        {
            if (!DbTools.replaceGlobalSettingN(m_BaseProxy, 
                    176, cSet, this))
            {
            	return;
            }
        }
       
        // Done
        if(needsRestart) 
        {
            // The restart notice is added only when needsRestart was set; the settings are saved
            // either way.
            JOptionPane.showMessageDialog(this, AdmText.L_SETTINGS_SAVED
                    + "\n" + AdmText.L_SETTINGS_SAVED_PLEASE_RESTART);
        }
        else 
        {
            JOptionPane.showMessageDialog(this, AdmText.L_SETTINGS_SAVED);
        }
        // Reached only when every changed setting was written successfully.
        setClean();
    }
    
    /**
     * Copies the cached settings into the widgets, using the same keys as onSave, without
     * contacting the server. Called from setVisible after a successful AE list check and from the
     * Restore button.
     */
    private void onRestore()
    {
    	
        String ae = RxSettings.getGS(174, null);
        // A title missing from the cache shows a built-in name; since onSave compares against that
        // null cache value, saving straight after such a restore stores the built-in name.
        if(ae == null){
        	ae = "ROMEXIS_SCU";
        }
        m_ServerScuAETitleField.setText(ae);

        String scpAe = RxSettings.getGS(189, null);
        if(scpAe == null){
        	scpAe = "ROMEXIS_SCP";
        }
        m_ServerScpAETitleField.setText(scpAe);
        
        int autoStore = RxSettings.getGN(175, 0);
        m_AutoStorageCB.setSelected(autoStore != 0);

        int mppsEnabled = RxSettings.getGN(192, 0);
        m_MppsEnabled.setSelected(mppsEnabled != 0);

        int mppsRetryLimit = RxSettings.getGN(193, DcmConstants.DEFAULT_MPPS_RETRY_LIMIT);
        m_MppsMaxRetryTextField.setText(String.valueOf(mppsRetryLimit));

        int mppsDelay = RxSettings.getGN(194, DcmConstants.DEFAULT_MPPS_RETRY_DELAY);
        m_MppsRetryIntervalTextField.setText(String.valueOf(mppsDelay));

        // setSelected does not fire action listeners, so the enabled state the MPPS checkbox
        // listener would set is applied here by hand.
        if (m_MppsEnabled.isSelected()) 
        {
				m_MppsMaxRetryTextField.setEnabled(true);
				m_MppsRetryIntervalTextField.setEnabled(true);
	    }
		else 
		{
				m_MppsMaxRetryTextField.setEnabled(false);
				m_MppsRetryIntervalTextField.setEnabled(false);
        }

        int retryStorage = RxSettings.getGN(1200, 0);
        m_SCRetryStorageCB.setSelected(retryStorage != 0);

        int deleteSuccessful = RxSettings.getGN(1201, 0);
        m_SCDeleteAfterCommitmentCB.setSelected(deleteSuccessful != 0);

        int scRetryLimit = RxSettings.getGN(1203, DcmConstants.DEFAULT_STORAGE_CMT_RETRY_LIMIT);
        m_SCRetryLimitTextField.setText(String.valueOf(scRetryLimit));

        int deletionDelay = RxSettings.getGN(1202, DcmConstants.DEFAULT_STORAGE_CMT_DELETION_DELAY);
        m_SCDeletionDelayTextField.setText(String.valueOf(deletionDelay));
        
        int qrPort = RxSettings.getGN(179, 104);
        m_QueryRetrievePort.setText(String.valueOf(qrPort));

        // Same by-hand step for the automatic storage sub-options.
        if (m_AutoStorageCB.isSelected()){
        	m_SCRetryStorageCB.setEnabled(true);
        	m_SCRetryLimitTextField.setEnabled(true);
        	m_SCDeleteAfterCommitmentCB.setEnabled(true);
        	m_SCDeletionDelayTextField.setEnabled(true);
        }
        else{
        	m_SCRetryStorageCB.setEnabled(false);
        	m_SCRetryLimitTextField.setEnabled(false);
        	m_SCDeleteAfterCommitmentCB.setEnabled(false);
        	m_SCDeletionDelayTextField.setEnabled(false);
        }
        
        // Marks the freshly loaded values as unchanged so hiding right away does not ask to save.
        setClean();
    }

    /**
     * Picks the setup dialog by AE role and shows it for cae, passing the owner frame and source;
     * the MPPS role has no branch, so nothing opens for it.
     */
    private void setupAe(Component source, int aeType, CDicomAe cae)
    {
        if(aeType == AE_PRINTER) 
        {
            DicomPrinterSetupDlg dlg = new DicomPrinterSetupDlg(m_Owner, source,
                    AdmText.L_TITLE_DICOM_PRINTER_SETUP, m_ImagingProxy, cae);
            dlg.setVisible(true);
        }
        else if(aeType == AE_STORAGE) 
        {
            DicomStorageSetupDlg dlg = new DicomStorageSetupDlg(m_Owner, source,
                    AdmText.L_TITLE_DICOM_STORAGE_SETUP, m_ImagingProxy, cae);
            dlg.setVisible(true);
        }
        else if(aeType == AE_WORKLIST) 
        {
            DicomWorklistSetupDlg dlg = new DicomWorklistSetupDlg(m_Owner, source,
                    AdmText.L_TITLE_DICOM_WORKLIST_SETUP, m_ImagingProxy, cae);
            dlg.setVisible(true);
        }
        else if(aeType == AE_QR) 
        {
            DicomQRSetupDlg dlg = new DicomQRSetupDlg(m_Owner, source,
                    AdmText.L_TITLE_DICOM_QR_SETUP, m_ImagingProxy, cae);
            dlg.setVisible(true);
        }
    }

    /**
     * One row of the AE table for a single role. Its field is read-only and changes only through
     * initDefaultAe and replaceDefaultAe, which both write an AE title. The row reads the
     * enclosing panel's m_CAeList, proxies and owner directly.
     */
    private class AeTypeUI
    {
        /**
         * Role code, also used as the global setting key for this row's default AE id.
         */
        private int m_AeType;
        private JLabel m_Label;
        private JTextField m_AeField;
        private JButton m_SelectionButton;
        private JButton m_SetupButton;
        private JPanel m_Panel;
        
        public AeTypeUI(int type, String title) 
        {
            m_AeType = type;
            m_Label = new JLabel(title);
            m_AeField = new JTextField(16);
            m_AeField.setEditable(false);
            // Caps the field's maximum size at its preferred size so the X-axis layout cannot
            // stretch it.
            Dimension d = m_AeField.getPreferredSize();
            m_AeField.setMaximumSize(new Dimension(d));
            AbstractAction action = new AbstractAction(RxText.L_SELECT) 
            {
                @Override
                public void actionPerformed(ActionEvent e) 
                {
                    onSelectAe();
                }
            };
            m_SelectionButton = new JButton(action);
            action = new AbstractAction(RxText.L_SETUP) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onSetup();
                }
            };
            m_SetupButton = new JButton(action);
            m_Panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            m_Panel.add(m_Label);
            m_Panel.add(PanelFactory.createFillerX());
            m_Panel.add(PanelFactory.createFillerX());
            m_Panel.add(m_AeField);
            m_Panel.add(PanelFactory.createFillerX());
            m_Panel.add(PanelFactory.createFillerX());
            m_Panel.add(m_SelectionButton);
            m_Panel.add(PanelFactory.createFillerX());
            m_Panel.add(PanelFactory.createFillerX());
            m_Panel.add(m_SetupButton);
        }
        
        public JLabel getLabel() {
            return m_Label;
        }
        
        public JPanel getPanel() {
            return m_Panel;
        }
        
        /**
         * Called by checkList after each fetch. When no default AE is found, the field keeps its
         * previous text; any exception is printed to standard output and likewise leaves the field
         * as it was.
         */
        public void initDefaultAe()
        {
        	try 
        	{
	            CDicomAe cae = getDefaultAe();
	            if(cae != null) 
	            {
	                DicomAe ae = cae.getAe();
	                m_AeField.setText(ae.getAeTitle());
	            }
            }
        	catch(Throwable e) 
        	{
                System.out.println(e);
            }
        }
        
        /**
         * Returns the entry of m_CAeList whose id is stored under this row's key, or null when the
         * key is missing (fallback -1) or not positive; a stored 0 also gives null.
         */
        private CDicomAe getDefaultAe()
        {
            CDicomAe cae = null;
            int id = RxSettings.getGN(m_AeType, -1);
            if(id > 0) 
            {
                cae = CDicomAe.getAe(m_CAeList, id);
            }
            return cae;
        }

        /**
         * Writes the new id to the server first, then updates the local RxSettings cache from the
         * value the server returned and shows the AE title; a failed write shows a database error
         * and changes neither cache nor field.
         */
        private void replaceDefaultAe(DicomAe ae)
        {
            GlobalSetting gs = new GlobalSetting();
            gs.setSKey(m_AeType);
            gs.setIntValue(ae.getAeID());

            try 
            {
                gs = m_BaseProxy.replaceGlobalSettingValue(gs);
                RxSettings.replaceGN(gs.getSKey(), gs.getIntValue());
                m_AeField.setText(ae.getAeTitle());
            }
            catch(Throwable e) 
            {
                JOptionPane.showMessageDialog(DicomSettingsPanel.this, RxText.T_ERR_DB
                        + "\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            }
        }
       
        /**
         * Opens the AE selection dialog, titled with this row's label and preset with the current
         * default and the shared AE list. Only OK with a non-null selection stores a new default;
         * Cancel or an empty selection leaves the setting alone.
         */
        public void onSelectAe()
        {
        	boolean selectionOnly = false;
            DicomAeSelectionDlg aeDlg = new DicomAeSelectionDlg(m_Owner,
                    m_SelectionButton, m_Label.getText(),
                    m_ImagingProxy, m_DicomProxy, m_CAeList, getDefaultAe(), m_CLocalSettings, m_ClientWorkstation);
            aeDlg.setVisible(true);
            if(aeDlg.getReturnValue() == JOptionPane.OK_OPTION) 
            {
                CDicomAe cae = aeDlg.getSelectedAe();
                if(cae != null) 
                {
                    DicomAe ae = cae.getAe();
                    replaceDefaultAe(ae);
                }
            }
        }
        
        /**
         * Does nothing when the row has no default AE yet; the Select button is passed to setupAe
         * as the dialog's source component.
         */
        private void onSetup()
        {
            CDicomAe cae = getDefaultAe();
            if(cae == null) 
            {
                return;
            }
            setupAe(m_SelectionButton, m_AeType, getDefaultAe());
        }
    }

}
