/*
 * Presents a Swing dialog that edits the storage settings of one DICOM application entity: the
 * CDicomAe passed to the constructor, which the parent dialog holds as m_CAe. Construction first
 * builds every widget (addToGUI) and then loads them from m_CAe (initFields). That order is
 * required because loading writes straight into the widgets. OK copies the widget state back into
 * m_CAe (getValues) before the inherited OK handling runs, while Cancel only disposes the window.
 * Two "force" checkboxes turn their rows of combos on or off, and the two-association checkbox
 * does the same for the commitment port and timeout fields.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.res.RxText;

import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

/**
 * Builds on DicomSetupDlg, which supplies m_InputPanel as the container for the widgets and m_CAe
 * as both the source and the target of every attribute read and written here.
 */
public class DicomStorageSetupDlg extends DicomSetupDlg {

	/**
	 * Placed directly on m_InputPanel above the tabs rather than in the General tab; stored as 1
	 * or 0 under ATS_VIA_SERVER.
	 */
	private JCheckBox m_ViaServerCheckBox;
	private JCheckBox m_ReuseAssocForSFCheckBox;
	private JCheckBox m_EnhancedCTCheckBox;
	private JCheckBox m_SendRotatedCheckBox;
	private JCheckBox m_SendProcessedCheckBox;
	private JCheckBox m_SendAnnotationsCheckBox;
	private JCheckBox m_SendVOI_LUT;

	/**
	 * While checked, the six SOP class combos are enabled. Its state is saved as 1 or 0 under
	 * ATS_FORCE_SOP_CLASS.
	 */
	private JCheckBox m_ForceSOPClassesCheckBox;
	private JComboBox m_PanSOPClassCombo;
	private JComboBox m_CephSOPClassCombo;
	private JComboBox m_IntraSOPClassCombo;
	private JComboBox m_PhotoSOPClassCombo;
	private JComboBox m_CBVTSOPClassCombo;
	private JComboBox m_SnapshotSOPClassCombo;
	/**
	 * Holds the same array as the local list in addToGUI, so initFields can enable or disable all
	 * six combos. It stays null until addToGUI has run.
	 */
	private JComponent[] m_SOPClassCombos = null;

	private JCheckBox m_ForceModalitiesCheckBox;
	private JComboBox m_PanModalityCombo;
	private JComboBox m_CephModalityCombo;
	private JComboBox m_IntraModalityCombo;
	private JComboBox m_PhotoModalityCombo;
	private JComboBox m_CBVTModalityCombo;
	private JComboBox m_SnapshotModalityCombo;
	/**
	 * Modality counterpart of m_SOPClassCombos, with the same six entries in the same order: pano,
	 * ceph, intraoral, photo, CBCT, CBCT snapshot.
	 */
	private JComponent[] m_ModalityCombos = null;

	/**
	 * Storage commitment flags, each stored as 1 when checked and 0 otherwise.
	 */
	private JCheckBox m_SCEnabledCheckBox;
	private JCheckBox m_SCTwoAssocModeCheckBox;
	private JCheckBox m_SCThreadedCheckBox;
	/**
	 * Five columns wide. This field and the timeout field are enabled only while
	 * m_SCTwoAssocModeCheckBox is checked, but getValues saves both either way.
	 */
	private RxTextField m_CommitmentPort;
	private RxTextField m_CommitmentTimeout;
	
	////////////////////////////////////////////////////////////////////////////
	// Constructors:
	////////////////////////////////////////////////////////////////////////////

	public DicomStorageSetupDlg(Frame owner, Component source, String title, IImagingProxy imagingProxy, CDicomAe cae) {
		super(owner, source, title, imagingProxy, cae);
		// Runs after the parent constructor, so m_CAe and m_InputPanel set up there are available
		// to addToGUI and initFields.
		initDlg();
	}

	public DicomStorageSetupDlg(JDialog owner, Component source, String title, IImagingProxy imagingProxy, CDicomAe cae) {
		super(owner, source, title, imagingProxy, cae);
		initDlg();
	}

	/**
	 * Widgets must exist before initFields fills them, and initFields reads the combo arrays that
	 * addToGUI assigns.
	 */
	private void initDlg() {
		addToGUI();
		initFields();
	}

	////////////////////////////////////////////////////////////////////////////
	// Overrides:
	////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCancel() {
		// Nothing is written to m_CAe on cancel, because getValues is only reached through onOK.
		dispose();
	}

	@Override
	protected void onOK() {
		// Copies the edited values into m_CAe first, so the inherited OK handling sees the
		// dialog's current state rather than what was loaded.
		getValues();
		super.onOK();
	}

	/**
	 * Creates all widgets and lays them out in four tabs: General, SOP Class, Modality and Storage
	 * Commitment. It also wires the listeners that tie the force and two-association checkboxes to
	 * the controls they govern.
	 */
	private void addToGUI() {
		// General:
		m_ViaServerCheckBox = new JCheckBox(AdmText.L_COMMUNICATE_THROUGH_SERVER);
		m_ViaServerCheckBox.setAlignmentX(Component.RIGHT_ALIGNMENT);
		m_ReuseAssocForSFCheckBox = new JCheckBox(AdmText.L_REUSE_ASSOCIATION_FOR_SF);
		m_EnhancedCTCheckBox = new JCheckBox(AdmText.L_SUPPORT_MF_CT_IMAGES);
		m_SendRotatedCheckBox = new JCheckBox(AdmText.L_SEND_WITH_ROTATION);
		m_SendProcessedCheckBox = new JCheckBox(AdmText.L_SEND_WITH_PROCESSING);
		m_SendAnnotationsCheckBox = new JCheckBox(AdmText.L_SEND_WITH_ANNOTATIONS);
		m_SendVOI_LUT = new JCheckBox(AdmText.L_SEND_WITH_LUT);

		// A vertical box, so each checkbox gets its own row with a 2-pixel empty margin around the
		// group.
		JPanel generalPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		generalPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		generalPanel.add(m_ReuseAssocForSFCheckBox);
		generalPanel.add(m_EnhancedCTCheckBox);
		generalPanel.add(m_SendRotatedCheckBox);
		generalPanel.add(m_SendProcessedCheckBox);
		generalPanel.add(m_SendAnnotationsCheckBox);
		generalPanel.add(m_SendVOI_LUT);
		
		// SOP Class:
		m_ForceSOPClassesCheckBox = new JCheckBox(AdmText.L_FORCE_SOP_CLASSES);
		m_PanSOPClassCombo = new JComboBox(DcmConstants.PAN_SOP_CLASSES);
		m_CephSOPClassCombo = new JComboBox(DcmConstants.CEPH_SOP_CLASSES);
		m_IntraSOPClassCombo = new JComboBox(DcmConstants.INTRA_SOP_CLASSES);
		m_PhotoSOPClassCombo = new JComboBox(DcmConstants.PHOTO_SOP_CLASSES);
		m_CBVTSOPClassCombo = new JComboBox(DcmConstants.CBVT_SOP_CLASSES);
		m_SnapshotSOPClassCombo = new JComboBox(DcmConstants.SNAPSHOT_SOP_CLASSES);

		// Index for index, these labels match the combos in sopClassCombos, so the i-th label
		// names the i-th combo in the input panel.
		String[] sopClassLabels = new String[] { RxText.L_PANO, RxText.L_CEPH, RxText.L_INTRAORAL, RxText.L_PHOTO,
				RxText.L_CBCT, RxText.L_CBCT + " " + AdmText.L_SNAPSHOT + "  " };
		JComponent[] sopClassCombos = new JComponent[] { m_PanSOPClassCombo, m_CephSOPClassCombo, m_IntraSOPClassCombo,
				m_PhotoSOPClassCombo, m_CBVTSOPClassCombo, m_SnapshotSOPClassCombo };
		// Kept as a field so initFields can set the starting enable state without rebuilding the
		// list.
		m_SOPClassCombos = sopClassCombos;

		// Fires only on a user click, not on setSelected, so initFields repeats the same enable
		// logic after loading the stored flag.
		m_ForceSOPClassesCheckBox.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				if (m_ForceSOPClassesCheckBox.isSelected()) {
					for (int i = 0; i < sopClassCombos.length; i++) {
						sopClassCombos[i].setEnabled(true);
					}
				} else {
					for (int i = 0; i < sopClassCombos.length; i++) {
						sopClassCombos[i].setEnabled(false);
					}
				}
			}
		});

		JPanel sopClassPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		sopClassPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		JPanel sopClassInputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// Lays the labels and combos into the horizontal row panel, which is then stacked under
		// the force checkbox.
		PanelFactory.addInputPanel(sopClassInputPanel, sopClassLabels, sopClassCombos, null, true, null, true);
		// Aligns the combos to the left edge inside their column.
		for (int i = 0; i < sopClassCombos.length; i++) {
			sopClassCombos[i].setAlignmentX(Component.LEFT_ALIGNMENT);
		}

		sopClassPanel.add(m_ForceSOPClassesCheckBox);
		sopClassPanel.add(PanelFactory.createFillerY());
		sopClassPanel.add(PanelFactory.createFillerY());
		sopClassPanel.add(sopClassInputPanel);

		// Modality:
		m_ForceModalitiesCheckBox = new JCheckBox(AdmText.L_FORCE_MODALITIES);
		m_PanModalityCombo = new JComboBox(DcmConstants.PAN_MODALITIES);
		m_CephModalityCombo = new JComboBox(DcmConstants.CEPH_MODALITIES);
		m_IntraModalityCombo = new JComboBox(DcmConstants.INTRA_MODALITIES);
		m_PhotoModalityCombo = new JComboBox(DcmConstants.PHOTO_MODALITIES);
		m_CBVTModalityCombo = new JComboBox(DcmConstants.CBVT_MODALITIES);
		m_SnapshotModalityCombo = new JComboBox(DcmConstants.SNAPSHOT_MODALITIES);

		String[] modalityLabels = new String[] { RxText.L_PANO, RxText.L_CEPH, RxText.L_INTRAORAL, RxText.L_PHOTO,
				RxText.L_CBCT, RxText.L_CBCT + " " + AdmText.L_SNAPSHOT + "  " };
		JComponent[] modalityCombos = new JComponent[] { m_PanModalityCombo, m_CephModalityCombo, m_IntraModalityCombo,
				m_PhotoModalityCombo, m_CBVTModalityCombo, m_SnapshotModalityCombo };
		m_ModalityCombos = modalityCombos;
		// Mirrors the SOP class listener: checking the box enables every modality combo, and
		// unchecking it disables them all.
		m_ForceModalitiesCheckBox.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				if (m_ForceModalitiesCheckBox.isSelected()) {
					for (int i = 0; i < modalityCombos.length; i++) {
						modalityCombos[i].setEnabled(true);
					}
				} else {
					for (int i = 0; i < modalityCombos.length; i++) {
						modalityCombos[i].setEnabled(false);
					}
				}
			}
		});

		JPanel modalityPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		modalityPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		JPanel modalityInputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// Same label-and-combo row as the SOP class tab, built from the modality arrays.
		PanelFactory.addInputPanel(modalityInputPanel, modalityLabels, modalityCombos, null, true, null, true);
		modalityPanel.add(m_ForceModalitiesCheckBox);
		modalityPanel.add(PanelFactory.createFillerY());
		modalityPanel.add(PanelFactory.createFillerY());
		modalityPanel.add(modalityInputPanel);

		// Storage Commitment:
		m_SCEnabledCheckBox = new JCheckBox(AdmText.L_SC_ENABLED);
		m_SCTwoAssocModeCheckBox = new JCheckBox(AdmText.L_SC_TWO_ASSOCIATION_MODE);
		m_SCThreadedCheckBox = new JCheckBox(AdmText.L_SC_THREADED_MODE);

		// Looks up m_CommitmentPort and m_CommitmentTimeout only when clicked. They are created
		// further down, so registering the listener before they exist is harmless, since no click
		// can happen during construction.
		m_SCTwoAssocModeCheckBox.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				if (m_SCTwoAssocModeCheckBox.isSelected()) {
					m_CommitmentPort.setEnabled(true);
					m_CommitmentTimeout.setEnabled(true);
				} else {
					m_CommitmentPort.setEnabled(false);
					m_CommitmentTimeout.setEnabled(false);
				}
			}
		});

		JPanel storagePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		storagePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		m_CommitmentPort = new RxTextField(5);
		m_CommitmentTimeout = new RxTextField(5);
		String scLabel = AdmText.L_SC_PORT;
		String scTimeoutLabel = AdmText.L_SC_TIMEOUT;
		// The port and timeout fields paired index for index with scLabels for the input panel.
		JTextField[] scFields = new JTextField[] { m_CommitmentPort, m_CommitmentTimeout };
		String[] scLabels = new String[] { scLabel, scTimeoutLabel };

		JPanel commitmentInputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// A 21-by-1 pixel rigid area goes into the row ahead of the labelled fields, setting them
		// in from the left edge.
		commitmentInputPanel.add(Box.createRigidArea(new Dimension(21, 1)));
		JPanel commitmentPanel = PanelFactory.addInputPanel(commitmentInputPanel, scLabels, scFields, null, true, null,
				true);
		storagePanel.add(commitmentPanel);

		JPanel scPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		scPanel.add(m_SCEnabledCheckBox);
		scPanel.add(m_SCThreadedCheckBox);
		scPanel.add(m_SCTwoAssocModeCheckBox);
		scPanel.add(storagePanel);

		// The two vertical fillers separate the server checkbox from the tabbed pane added below
		// it.
		m_InputPanel.add(m_ViaServerCheckBox);
		m_InputPanel.add(PanelFactory.createFillerY());
		m_InputPanel.add(PanelFactory.createFillerY());

		// add to GUI:
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab(AdmText.L_GENERAL, generalPanel);
		tabbedPane.addTab(AdmText.L_SOP_CLASS, sopClassPanel);
		tabbedPane.addTab(AdmText.L_MODALITY, modalityPanel);
		tabbedPane.addTab(AdmText.L_STORAGE_COMMITMENT, scPanel);

		m_InputPanel.add(tabbedPane);

		// Sizes the dialog to the preferred size of the finished layout before any values are
		// loaded.
		pack();
	}

	/**
	 * Loads every widget from m_CAe. Integer flags count as checked only when exactly 1; 0, -1 or
	 * any other value leaves the box unchecked. Strings pick combo entries, and unset numbers get
	 * fixed defaults.
	 */
	private void initFields() {
		int value = 0;

		// General:
		value = m_CAe.getIntAttrib(CDicomAe.ATS_VIA_SERVER);
		m_ViaServerCheckBox.setSelected((value == 1));

		value = m_CAe.getIntAttrib(CDicomAe.ATS_REUSE_ASSOC_FOR_SF);
		m_ReuseAssocForSFCheckBox.setSelected((value == 1));

		value = m_CAe.getIntAttrib(CDicomAe.ATS_SUPPORTS_ENHANCED_CT);
		m_EnhancedCTCheckBox.setSelected((value == 1));

		value = m_CAe.getIntAttrib(CDicomAe.ATS_SEND_ROTATED_IMAGES);
		m_SendRotatedCheckBox.setSelected((value == 1));
		
		value = m_CAe.getIntAttrib(CDicomAe.ATS_SEND_PROCESSED_IMAGES);
		m_SendProcessedCheckBox.setSelected((value == 1));
		
		value = m_CAe.getIntAttrib(CDicomAe.ATS_SEND_ANNOTATIONS);
		m_SendAnnotationsCheckBox.setSelected((value == 1));
		
		value = m_CAe.getIntAttrib(CDicomAe.ATS_SEND_VOI_LUT);
		m_SendVOI_LUT.setSelected((value == 1));

		// SOP Classes:
		value = m_CAe.getIntAttrib(CDicomAe.ATS_FORCE_SOP_CLASS);
		m_ForceSOPClassesCheckBox.setSelected((value == 1));

		// setSelected fires no action event, so the listener from addToGUI does not run here, and
		// the combos' enable state is applied by hand to match the stored flag.
		if (m_SOPClassCombos != null) {
			if (m_ForceSOPClassesCheckBox.isSelected()) {
				for (int i = 0; i < m_SOPClassCombos.length; i++) {
					m_SOPClassCombos[i].setEnabled(true);
				}
			} else {
				for (int i = 0; i < m_SOPClassCombos.length; i++) {
					m_SOPClassCombos[i].setEnabled(false);
				}
			}
		}

		String sValue = "";
		// For each combo, a stored string is matched against that combo's own constant list by
		// UITools.setComboBoxSelection. When nothing is stored, the first entry is selected
		// instead.
		sValue = m_CAe.getStringAttrib(CDicomAe.ATS_SOP_CLASS_PAN);
		if (sValue != null && m_PanSOPClassCombo != null) {
			UITools.setComboBoxSelection(m_PanSOPClassCombo, DcmConstants.PAN_SOP_CLASSES, sValue);
		} else {
			// Any exception from selecting index 0, such as an empty list, is swallowed and the
			// combo keeps its current selection. The same pattern repeats for the other five SOP
			// class combos.
			try {
				m_PanSOPClassCombo.setSelectedIndex(0);
			} catch (Exception e) {
			}
		}
		sValue = m_CAe.getStringAttrib(CDicomAe.ATS_SOP_CLASS_CEPH);
		if (sValue != null && m_CephSOPClassCombo != null) {
			UITools.setComboBoxSelection(m_CephSOPClassCombo, DcmConstants.CEPH_SOP_CLASSES, sValue);
		} else {
			try {
				m_CephSOPClassCombo.setSelectedIndex(0);
			} catch (Exception e) {
			}
		}
		sValue = m_CAe.getStringAttrib(CDicomAe.ATS_SOP_CLASS_INTRA);
		if (sValue != null && m_IntraSOPClassCombo != null) {
			UITools.setComboBoxSelection(m_IntraSOPClassCombo, DcmConstants.INTRA_SOP_CLASSES, sValue);
		} else {
			try {
				m_IntraSOPClassCombo.setSelectedIndex(0);
			} catch (Exception e) {
			}
		}
		sValue = m_CAe.getStringAttrib(CDicomAe.ATS_SOP_CLASS_PHOTO);
		if (sValue != null && m_PhotoSOPClassCombo != null) {
			UITools.setComboBoxSelection(m_PhotoSOPClassCombo, DcmConstants.PHOTO_SOP_CLASSES, sValue);
		} else {
			try {
				m_PhotoSOPClassCombo.setSelectedIndex(0);
			} catch (Exception e) {
			}
		}
		sValue = m_CAe.getStringAttrib(CDicomAe.ATS_SOP_CLASS_CBVT);
		if (sValue != null && m_CBVTSOPClassCombo != null) {
			UITools.setComboBoxSelection(m_CBVTSOPClassCombo, DcmConstants.CBVT_SOP_CLASSES, sValue);
		} else {
			try {
				m_CBVTSOPClassCombo.setSelectedIndex(0);
			} catch (Exception e) {
			}
		}
		sValue = m_CAe.getStringAttrib(CDicomAe.ATS_SOP_CLASS_CBVT_SS);
		if (sValue != null && m_SnapshotSOPClassCombo != null) {
			UITools.setComboBoxSelection(m_SnapshotSOPClassCombo, DcmConstants.SNAPSHOT_SOP_CLASSES, sValue);
		} else {
			try {
				m_SnapshotSOPClassCombo.setSelectedIndex(0);
			} catch (Exception e) {
			}
		}

		// Modalities:
		value = m_CAe.getIntAttrib(CDicomAe.ATS_FORCE_MODALITY);
		m_ForceModalitiesCheckBox.setSelected((value == 1));

		if (m_ModalityCombos != null) {
			if (m_ForceModalitiesCheckBox.isSelected()) {
				for (int i = 0; i < m_ModalityCombos.length; i++) {
					m_ModalityCombos[i].setEnabled(true);
				}
			} else {
				for (int i = 0; i < m_ModalityCombos.length; i++) {
					m_ModalityCombos[i].setEnabled(false);
				}
			}
		}

		sValue = m_CAe.getStringAttrib(CDicomAe.ATS_MODALITY_PAN);
		if (sValue != null && m_PanModalityCombo != null) {
			UITools.setComboBoxSelection(m_PanModalityCombo, DcmConstants.PAN_MODALITIES, sValue);
		} else {
			try {
				m_PanModalityCombo.setSelectedIndex(0);
			} catch (Exception e) {
			}
		}
		sValue = m_CAe.getStringAttrib(CDicomAe.ATS_MODALITY_CEPH);
		if (sValue != null && m_CephModalityCombo != null) {
			UITools.setComboBoxSelection(m_CephModalityCombo, DcmConstants.CEPH_MODALITIES, sValue);
		} else {
			try {
				m_CephModalityCombo.setSelectedIndex(0);
			} catch (Exception e) {
			}
		}
		sValue = m_CAe.getStringAttrib(CDicomAe.ATS_MODALITY_INTRA);
		if (sValue != null && m_IntraModalityCombo != null) {
			UITools.setComboBoxSelection(m_IntraModalityCombo, DcmConstants.INTRA_MODALITIES, sValue);
		} else {
			try {
				m_IntraModalityCombo.setSelectedIndex(0);
			} catch (Exception e) {
			}
		}
		sValue = m_CAe.getStringAttrib(CDicomAe.ATS_MODALITY_PHOTO);
		if (sValue != null && m_PhotoModalityCombo != null) {
			UITools.setComboBoxSelection(m_PhotoModalityCombo, DcmConstants.PHOTO_MODALITIES, sValue);
		} else {
			try {
				m_PhotoModalityCombo.setSelectedIndex(0);
			} catch (Exception e) {
			}
		}
		sValue = m_CAe.getStringAttrib(CDicomAe.ATS_MODALITY_CBVT);
		if (sValue != null && m_CBVTModalityCombo != null) {
			UITools.setComboBoxSelection(m_CBVTModalityCombo, DcmConstants.CBVT_MODALITIES, sValue);
		} else {
			try {
				m_CBVTModalityCombo.setSelectedIndex(0);
			} catch (Exception e) {
			}
		}
		sValue = m_CAe.getStringAttrib(CDicomAe.ATS_MODALITY_CBVT_SS);
		if (sValue != null && m_SnapshotModalityCombo != null) {
			UITools.setComboBoxSelection(m_SnapshotModalityCombo, DcmConstants.SNAPSHOT_MODALITIES, sValue);
		} else {
			try {
				m_SnapshotModalityCombo.setSelectedIndex(0);
			} catch (Exception e) {
			}
		}
		
		// Storage Commitment:
		value = m_CAe.getIntAttrib(CDicomAe.ATS_SC_ENABLED);
		// Commitment enabled only for a stored value of exactly 1.
		m_SCEnabledCheckBox.setSelected((value == 1));

		// an unset value (-1) counts as two-association mode
		value = m_CAe.getIntAttrib(CDicomAe.ATS_SC_TWO_ASSOC_MODE);
		// For example, stored 1 or -1 checks the box, while 0 or 2 leaves it unchecked.
		m_SCTwoAssocModeCheckBox.setSelected(((value == 1) || (value == -1)));

		value = m_CAe.getIntAttrib(CDicomAe.ATS_SC_THREADED_MODE);
		m_SCThreadedCheckBox.setSelected((value == 1));
		
		// defaults for unset port and timeout
		value = m_CAe.getIntAttrib(CDicomAe.ATS_SC_LISTENING_PORT);
		if (value == -1) {
			value = 146;
		}
		// For example, a stored -1 shows "146", and any other stored number, such as 0, is shown
		// unchanged.
		m_CommitmentPort.setText(Integer.toString(value));

		value = m_CAe.getIntAttrib(CDicomAe.ATS_SC_TIMEOUT);
		if (value == -1) {
			value = 30;
		}
		m_CommitmentTimeout.setText(Integer.toString(value));

		// New text fields start enabled, so they only need disabling here. This matches what the
		// checkbox listener would do for an unchecked box.
		if (!m_SCTwoAssocModeCheckBox.isSelected()) {
			m_CommitmentPort.setEnabled(false);
			m_CommitmentTimeout.setEnabled(false);
		}

	}

	/**
	 * Writes every widget back into m_CAe with replaceAttribute. Checkboxes become 1 or 0, combos
	 * their selected string, and the two text fields parsed integers. Disabled controls are still
	 * read, so a forced-off combo still saves its selection.
	 */
	private void getValues() {
		int value = 0;

		// General:
		value = (m_ViaServerCheckBox.isSelected()) ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATS_VIA_SERVER, value);
		
		value = (m_ReuseAssocForSFCheckBox.isSelected()) ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATS_REUSE_ASSOC_FOR_SF, value);
		
		value = (m_EnhancedCTCheckBox.isSelected()) ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATS_SUPPORTS_ENHANCED_CT, value);
		
		value = (m_SendRotatedCheckBox.isSelected()) ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATS_SEND_ROTATED_IMAGES, value);
		
		value = (m_SendProcessedCheckBox.isSelected()) ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATS_SEND_PROCESSED_IMAGES, value);
		
		value = (m_SendAnnotationsCheckBox.isSelected()) ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATS_SEND_ANNOTATIONS, value);
		
		value = (m_SendVOI_LUT.isSelected()) ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATS_SEND_VOI_LUT, value);

		// SOP Classes:
		int forcedSOPClasses = (m_ForceSOPClassesCheckBox.isSelected()) ? 1 : 0;
		// The force flag is saved on its own; the six selections below are written whether it is
		// on or off.
		m_CAe.replaceAttribute(CDicomAe.ATS_FORCE_SOP_CLASS, forcedSOPClasses);

		// A null selection leaves the stored attribute untouched instead of overwriting it. This
		// applies to each of the twelve combos.
		String panSOPClass = (String) m_PanSOPClassCombo.getSelectedItem();
		if (panSOPClass != null) {
			m_CAe.replaceAttribute(CDicomAe.ATS_SOP_CLASS_PAN, panSOPClass);
		}
		String cephSOPClass = (String) m_CephSOPClassCombo.getSelectedItem();
		if (cephSOPClass != null) {
			m_CAe.replaceAttribute(CDicomAe.ATS_SOP_CLASS_CEPH, cephSOPClass);
		}
		String intraSOPClass = (String) m_IntraSOPClassCombo.getSelectedItem();
		if (intraSOPClass != null) {
			m_CAe.replaceAttribute(CDicomAe.ATS_SOP_CLASS_INTRA, intraSOPClass);
		}
		String photoSOPClass = (String) m_PhotoSOPClassCombo.getSelectedItem();
		if (photoSOPClass != null) {
			m_CAe.replaceAttribute(CDicomAe.ATS_SOP_CLASS_PHOTO, photoSOPClass);
		}
		String cbvtSOPClass = (String) m_CBVTSOPClassCombo.getSelectedItem();
		if (cbvtSOPClass != null) {
			m_CAe.replaceAttribute(CDicomAe.ATS_SOP_CLASS_CBVT, cbvtSOPClass);
		}
		String snapshotSOPClass = (String) m_SnapshotSOPClassCombo.getSelectedItem();
		if (snapshotSOPClass != null) {
			m_CAe.replaceAttribute(CDicomAe.ATS_SOP_CLASS_CBVT_SS, snapshotSOPClass);
		}

		// Modalities:
		int forcedModalities = (m_ForceModalitiesCheckBox.isSelected()) ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATS_FORCE_MODALITY, forcedModalities);

		String panModality = (String) m_PanModalityCombo.getSelectedItem();
		if (panModality != null) {
			m_CAe.replaceAttribute(CDicomAe.ATS_MODALITY_PAN, panModality);
		}
		String cephModality = (String) m_CephModalityCombo.getSelectedItem();
		if (cephModality != null) {
			m_CAe.replaceAttribute(CDicomAe.ATS_MODALITY_CEPH, cephModality);
		}
		String intraModality = (String) m_IntraModalityCombo.getSelectedItem();
		if (intraModality != null) {
			m_CAe.replaceAttribute(CDicomAe.ATS_MODALITY_INTRA, intraModality);
		}
		String photoModality = (String) m_PhotoModalityCombo.getSelectedItem();
		if (photoModality != null) {
			m_CAe.replaceAttribute(CDicomAe.ATS_MODALITY_PHOTO, photoModality);
		}
		String cbvtModality = (String) m_CBVTModalityCombo.getSelectedItem();
		if (cbvtModality != null) {
			m_CAe.replaceAttribute(CDicomAe.ATS_MODALITY_CBVT, cbvtModality);
		}
		String snapshotModality = (String) m_SnapshotModalityCombo.getSelectedItem();
		if (snapshotModality != null) {
			m_CAe.replaceAttribute(CDicomAe.ATS_MODALITY_CBVT_SS, snapshotModality);
		}

		// Storage Commitment:
		value = (m_SCEnabledCheckBox.isSelected()) ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATS_SC_ENABLED, value);

		value = (m_SCTwoAssocModeCheckBox.isSelected()) ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATS_SC_TWO_ASSOC_MODE, value);

		value = (m_SCThreadedCheckBox.isSelected()) ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATS_SC_THREADED_MODE, value);

		// The default is set before parsing, so on failure it is what gets saved. For example, "
		// 104 " trims to 104, while an empty or non-numeric field saves 146 rather than the
		// previously stored port.
		value = 146;
		try {
			value = Integer.parseInt(m_CommitmentPort.getText().trim());
		} catch (Exception e) {
		}
		m_CAe.replaceAttribute(CDicomAe.ATS_SC_LISTENING_PORT, value);

		// Same pattern as the port: "60" saves 60, and text that does not parse saves 30.
		value = 30;
		try {
			value = Integer.parseInt(m_CommitmentTimeout.getText().trim());
		} catch (Exception e) {
		}
		m_CAe.replaceAttribute(CDicomAe.ATS_SC_TIMEOUT, value);
	}

}
