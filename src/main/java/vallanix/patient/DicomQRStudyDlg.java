/*
 * Lets the user pick one study. The patient's name, birth date and ID head the dialog as plain
 * labels, and the studies fill a single-selection table. OK or a double click hands the chosen
 * study's UID back through the caller's array. The caller reads m_ReturnValue to tell OK from
 * cancel.
 */
package vallanix.patient;

import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;

import valroro.types.CQRStudyEntry;

/**
 * Lists the studies that a DICOM query found for one patient. OK writes the study instance UID of
 * the selected study into slot 0 of the array given by the caller.
 */
public class DicomQRStudyDlg extends RxDialog {

	private final ArrayList<CQRStudyEntry> m_Studies;
	/**
	 * Belongs to the caller and needs at least one slot; only slot 0 is written, and only when OK
	 * succeeds.
	 */
	private final String[] m_SelectedStudyUID;
	private RxTable m_StudyTable;

	public DicomQRStudyDlg(Frame frameParent, String name, String birthdate, String id,
			ArrayList<CQRStudyEntry> studies, String[] selectedStudyUID) {
		super(frameParent, ResResource.L_STUDY_SELECTION, true, true);
		m_Studies = studies;
		m_SelectedStudyUID = selectedStudyUID;
		// Starts as cancel, so closing the window in any way other than a successful OK reports
		// IDCANCEL.
		m_ReturnValue = IDCANCEL;

		create_GUI(name, birthdate, id);
		pack();
		setLocationRelativeTo(frameParent);
	}

	private void create_GUI(String name, String birthdate, String id) {
		String[] labels = { ResResource.L_NAME, ResResource.L_BIRTH_DATE, ResourceLabels.L_PersonID };
		JComponent[] fields = { new JLabel(name), new JLabel(birthdate), new JLabel(id) };
		JPanel patientPanel = PanelFactory.createInputPanel(labels, fields, null);

		String[] columnHeaders = { ResResource.L_DATE, ResResource.L_TIME, RxText.L_ACCESSION_NUMBER,
				ResResource.L_STUDY_INSTANCE_UID };
		TableModelQRStudy model = new TableModelQRStudy(columnHeaders, m_Studies);
		m_StudyTable = new RxTable(model);
		// Single selection keeps getSelectedRow tied to exactly one study for onOK.
		m_StudyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_StudyTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click acts like OK; if no row is selected, onOK returns and the dialog
				// stays open.
				if (e.getClickCount() == 2) {
					onOK();
				}
			}
		});
		JScrollPane scrollPane = new JScrollPane(m_StudyTable);
		scrollPane.getViewport().setBackground(m_StudyTable.getBackground());

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(patientPanel);
		panel.add(PanelFactory.createFillerY());
		panel.add(scrollPane);
		getContentPane().add(panel);
		// Column widths are taken from the scroll pane's preferred width, so this follows building
		// the pane.
		model.setColumnWidths(scrollPane.getPreferredSize().width);
		addOkCancelPanel();
	}

	@Override
	protected void onOK() {
		int row = m_StudyTable.getSelectedRow();
		// With no selected row or no study list, nothing is written and the dialog stays open with
		// the return value still IDCANCEL.
		if (row < 0 || m_Studies == null) {
			return;
		}
		// The selected table row is used directly as the index into m_Studies.
		m_SelectedStudyUID[0] = m_Studies.get(row).getStudyUID();
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
