package sytavio.txplan;
import java.awt.Component;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import sytavio.enums.ActionType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.ButtonDesc;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Etiology;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import sytavio.ui.ProgressMenuView;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

import solmetra.types.CPatient;

public class TreatmentPlanPanel extends JPanel implements
		IPatientChangeListener, DentalNoteListener, AlertConditionListener {

	public static DentalRecord m_DR;
	private boolean m_Dirty = false;
	private JTable m_PlanListTable;
	public RootDesc m_ClinicalContent;

	public static TreatmentPlanDataModel m_DataModel;

	protected TreeTableCellRenderer m_PListTree;
	public TreeTableCellRenderer m_PSourceTree, m_SourceTree,
			m_ShortSourceTree;

	/**
	 * Volatile because canClose polls this flag while another thread may be saving the plan.
	 */
	public volatile boolean m_SavingPlan;
	private boolean m_ReplayNeeded = false;
	
	CPatient m_CPatient = null;


	public boolean canClose() {
		if (m_SavingPlan) {
			System.out.println("TreatmentPlanPanel:canClose:waiting...");
			int c = 0;
			// Waits at most about 10 seconds (100 polls of 100 ms) for a save in progress to
			// finish; after that it saves anyway. An interrupt is swallowed and the wait goes on.
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
				c++;
			} while (m_SavingPlan && c < 100);
		}
		// canClose reports success only if this save cleared the dirty flag, so a failed save
		// keeps the panel open.
		savePlan(false, null, false);
		return !m_Dirty;
	}

	public boolean receivesNoLongerAppliesNotes() {
		return false; // We don't want no_longer_applies notes
	}

	// Refresh the plan when the last note has arrived
	public void addedLastNote() {
if(m_DR.inStandAloneMode() || m_CPatient==null) return;
		// Deferred to the Swing event thread, since parsing and replay rebuild tree models and
		// table renderers. The user and patient are checked again because they may have changed
		// before the runnable runs.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (m_DR.getCUser() == null)
					return;
				if (m_DR.getCPatient() == null)
					return;

				parseOralStatus();

				// The flag is cleared before replaying, so a replay that triggers another note
				// batch does not repeat itself.
				if (m_ReplayNeeded) {
					m_ReplayNeeded = false;
					replayPlan();
					m_DR.getMedicalHistoryMgr().replayAlerts(
							TreatmentPlanPanel.this);
					resetPlanListTable();
				}

				// Trees are expanded only while visible; a hidden panel skips this work.
				if (isVisible()) {
					expandPListTree(m_PListTree);
					expandConcernsTree(m_PSourceTree);
					expandConcernsTree(m_SourceTree);
					expandConcernsTree(m_ShortSourceTree);
				}
			}
		});
	}

	private void resetPlanListTable() {
		if (m_PlanListTable == null)
			return;

		// Set renderer to the first column
		createPlanListTable();
		m_PlanListTable.getColumnModel().getColumn(0).setCellRenderer(
				new DefaultTableCellRenderer() {
					public Component getTableCellRendererComponent(
							JTable table, Object value, boolean isSelected,
							boolean hasFocus, int row, int column) {
						Component c = super.getTableCellRendererComponent(
								table, value, isSelected, hasFocus, row, column);
						if (c instanceof JLabel) {
							JLabel l = (JLabel) c;
							// Assumes the table model is always a PlanTableModel; any other model
							// throws ClassCastException here.
							PlanTableModel model = (PlanTableModel) table
									.getModel();
							l.setIcon(model.getIcon(row));
							return l;
						}
						return c;
					}
				});
		m_PlanListTable.repaint();
	}

	public void parseOralStatus() {
		new ParseOralStatus(m_DR, m_DataModel).parseOralStatus();

		m_DataModel.resetPListTree();
		m_PListTree.setModel(m_DataModel.getPListView());
		if (isVisible())
			expandPListTree(m_PListTree);
		m_PListTree.repaint();
	}

	public void addNote(ADentalNote note) {
if(m_DR.inStandAloneMode() || m_CPatient==null) return;
		// Approval notes never appear in the plan.
		if (note.getDentalMenuItem() != null
				&& note.getDentalMenuItem().getID() == MenuRoot.APPROVAL_MENU_ID)
			return;

		MenuPath p = note.getMenuPath();

		// Builds text such as "<date> <menu levels> <note text>", leaving out the grouping levels
		// listed below and the last path element, which the note text already covers.
		String s = RxTimeTools.formatDate(note.getRecordedDate()) + " ";
		for (int i = 0; i < p.size() - 1; i++) { // Don't include
			// the path to the
			// final content
			if (p.getMenuIDat(i) == MenuRoot.ORAL_STATUS_UPDATE_ID
					|| p.getMenuIDat(i) == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD
					|| p.getMenuIDat(i) == MenuRoot.MAIN_EXAMINATION
					|| p.getMenuIDat(i) == MenuRoot.MAIN_RADIOGRAPHIC
					|| p.getMenuIDat(i) == MenuRoot.DISCIPLINE_GENERAL
					|| p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_GENERAL
					|| p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_ENDODONTIC
					|| p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_ORTHODONTIC
					|| p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_PERIODONTIC
					|| p.getMenuIDat(i) == MenuRoot.MAIN_DIAGNOSIS)
				// Skip these menu levels in the text
				continue;
			s += StrTools.stripTags(p.getMenuText(m_ClinicalContent, i));
			s += " ";
		}
		s += StrTools.stripTags(note.asString(m_ClinicalContent, true));

		// A note is filed only under the categories its type matches; notes of other types add
		// only nothing to the model.
		if (note.getNoteType() == NoteTypeType.DIAGNOSES
				|| note.getNoteType() == NoteTypeType.RADIOLOGICAL_DIAGNOSES) {
			m_DataModel.addDiagnosis(new Diagnosis(note, s));
		}

		if (note.getNoteType() == NoteTypeType.CHIEF_CONCERN)
			m_DataModel.addChiefConcern(new ChiefConcern(note, s));

		if (note.getNoteType() == NoteTypeType.CONSULTATION)
			m_DataModel.addConsultation(new Consultation(note, s));

		if (note.getNoteType() == NoteTypeType.PROGNOSES)
			m_DataModel.addPrognosis(new Prognosis(note, s));

		if (note.getNoteType() == NoteTypeType.ETIOLOGIES)
			m_DataModel.addEtiology(new Etiology(note, s));
	}

	public void clearChiefConcerns() {
		if (m_DR.inStandAloneMode())
			return;

		m_DataModel.clearChiefConcerns();
	}

	public void addChiefConcern(String s) {
		// Avoid duplicities
		for (ChiefConcern cc : m_DataModel.m_ChiefConcerns)
			if (cc.getName().equals(s))
				return;

		ADentalNote note = new ADentalNote(m_DR, 0, null,
				NoteTypeType.CHIEF_CONCERN, ActionType.NONE, null, null,
				NumericInputType.NONE, 0, null, null,
				new PlainSelection(), new MenuPath(), 0, null, null, false,
				false, false);
		if (note.getNote() == null)
			return;
		// Negative id marks a chief concern added here
		note.getNote().setNoteID(-(m_DataModel.m_ChiefConcerns.size() + 1));
		ChiefConcern d = new ChiefConcern(note, s);
		m_DataModel.addChiefConcern(d);
	}

	public void clearNotes() {
if(m_DR.inStandAloneMode() || m_CPatient==null) return;
		// Problem entries are kept; chief concerns are then rebuilt from the medical history only
		// when a user and patient are loaded.
		if (m_DataModel != null)
			m_DataModel.clearNonProblems();
				
		// Add chief concerns
		if (m_DR != null && m_DR.getMedicalHistoryMgr() != null &&
				m_DR.getCUser() != null && m_DR.getCPatient() != null) {
			for (String cc : m_DR.getMedicalHistoryMgr()
					.getChiefConcernsAsString())
				addChiefConcern(cc);
		}
	}

	public TreatmentPlanDataModel getDataModel() {
		return m_DataModel;
	}

	public void addTreatmentOption(ButtonDesc bd, ProgressMenuView pmv,
			int menuID, PlainSelection s) {
		if (m_DR.inStandAloneMode())
			return;

		// The button description is attached only when an option was created.
		Treatment t = updateTreatmentOption(pmv, 0, menuID, s, false);
		if (t != null)
			t.m_ButtonDesc = bd;
	}
}
