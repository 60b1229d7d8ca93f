/*
 * Stands in for the application server's IDentalRecordProxy (evronia.iserver): dental notes and
 * their attributes, sessions, materials, medical history and treatment plans, kept in the
 * replacement's in-memory store (rxserver.RxStore). Only the members that the client calls.
 */
package rxserver;

import java.util.LinkedList;

import evronia.types.CMedicalHistory;
import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;
import evronia.typesg.Material;
import evronia.typesg.MedHistAttr;
import evronia.typesg.MedicalHistory;
import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

public class DentalRecordService {

	private final RxStore m_Store;

	public DentalRecordService(RxStore store) {
		m_Store = store;
	}

	/** The clinical content file as it is kept (obfuscated); none is installed with the replacement. */
	public byte[] getClinicalContent() {
		return m_Store.<byte[]>map("SysFile").get("ClinicalContent");
	}

	/* ---- notes and sessions ---- */

	/** The notes of the sessions of the patient. */
	public LinkedList<DentalNote> selectDentalNotes(int patientId) {
		synchronized (m_Store) {
			LinkedList<DentalNote> result = new LinkedList<DentalNote>();
			for (DentalNote note : m_Store.<DentalNote>table("DentalNote")) {
				DentalSession session = m_Store.find("DentalSession", "getSessionID", note.getSessionID());
				if (session != null && session.getPatientID() == patientId)
					result.add(note);
			}
			return result;
		}
	}

	/** The attributes of the notes of the patient. */
	public LinkedList<DentalNoteAttr> selectDentalNoteAttrs(int patientId) {
		synchronized (m_Store) {
			LinkedList<DentalNoteAttr> result = new LinkedList<DentalNoteAttr>();
			for (DentalNote note : selectDentalNotes(patientId)) {
				DentalNoteAttr query = new DentalNoteAttr();
				query.setNoteID(note.getNoteID());
				result.addAll(m_Store.<DentalNoteAttr>select("DentalNoteAttr", query, true));
			}
			return result;
		}
	}

	public LinkedList<DentalSession> selectDentalSessions(DentalSession query) {
		return m_Store.select("DentalSession", query, true);
	}

	/** Stores the note in its session (a session without id is stored first) with its attributes. */
	public DentalNote insertDentalNote(DentalSession session, DentalNote note, LinkedList<DentalNoteAttr> attrs) {
		synchronized (m_Store) {
			if (session != null) {
				if (session.getSessionID() == 0 || m_Store.find("DentalSession", "getSessionID", session.getSessionID()) == null)
					m_Store.insert("DentalSession", "setSessionID", session);
				note.setSessionID(session.getSessionID());
			}
			m_Store.insert("DentalNote", "setNoteID", note);
			if (attrs != null) {
				for (DentalNoteAttr attr : attrs) {
					attr.setNoteID(note.getNoteID());
					m_Store.insert("DentalNoteAttr", "setAttrID", attr);
				}
			}
			return note;
		}
	}

	public DentalNote updateDentalNote(DentalNote oldNote, DentalNote newNote) {
		newNote.setNoteID(oldNote.getNoteID());
		return m_Store.replace("DentalNote", "getNoteID", newNote);
	}

	public DentalNoteAttr insertDentalNoteAttr(DentalNoteAttr attr) {
		return m_Store.insert("DentalNoteAttr", "setAttrID", attr);
	}

	public DentalNoteAttr updateDentalNoteAttr(DentalNoteAttr oldAttr, DentalNoteAttr newAttr) {
		newAttr.setAttrID(oldAttr.getAttrID());
		return m_Store.replace("DentalNoteAttr", "getAttrID", newAttr);
	}

	/* ---- materials ---- */

	public LinkedList<Material> selectMaterials() {
		return m_Store.select("Material", null, true);
	}

	public Material insertMaterial(Material material) {
		return m_Store.insert("Material", "setMaterialID", material);
	}

	public Material updateMaterial(Material oldMaterial, Material newMaterial) {
		newMaterial.setMaterialID(oldMaterial.getMaterialID());
		return m_Store.replace("Material", "getMaterialID", newMaterial);
	}

	/* ---- medical history ---- */

	public LinkedList<MedicalHistory> selectMedicalHistory(MedicalHistory query) {
		return m_Store.select("MedicalHistory", query, true);
	}

	public LinkedList<CMedicalHistory> selectCMedicalHistories(MedicalHistory query) {
		synchronized (m_Store) {
			LinkedList<CMedicalHistory> result = new LinkedList<CMedicalHistory>();
			for (MedicalHistory history : selectMedicalHistory(query)) {
				MedHistAttr attrQuery = new MedHistAttr();
				attrQuery.setMhID(history.getMhID());
				result.add(new CMedicalHistory(history, selectMedHistAttribs(attrQuery)));
			}
			return result;
		}
	}

	public CMedicalHistory insertCMedicalHistory(CMedicalHistory cmedHistory) {
		synchronized (m_Store) {
			MedicalHistory history = cmedHistory.getMedicalHistory();
			m_Store.insert("MedicalHistory", "setMhID", history);
			if (cmedHistory.getAttributes() != null) {
				for (MedHistAttr attr : cmedHistory.getAttributes())
					insertMedicalHistoryAttr(history, attr);
			}
			return cmedHistory;
		}
	}

	public MedicalHistory insertMedicalHistory(MedicalHistory history, LinkedList<MedHistAttr> attrs) {
		synchronized (m_Store) {
			m_Store.insert("MedicalHistory", "setMhID", history);
			if (attrs != null)
				for (MedHistAttr attr : attrs)
					insertMedicalHistoryAttr(history, attr);
			return history;
		}
	}

	public MedHistAttr insertMedicalHistoryAttr(MedicalHistory history, MedHistAttr attr) {
		attr.setMhID(history.getMhID());
		return m_Store.insert("MedHistAttr", "setAttrID", attr);
	}

	public LinkedList<MedHistAttr> selectMedHistAttribs(MedHistAttr query) {
		return m_Store.select("MedHistAttr", query, true);
	}

	/* ---- treatment plans ---- */

	public LinkedList<PlanAttr> selectPlanAttrs(PlanAttr query) {
		return m_Store.select("PlanAttr", query, true);
	}

	public PlanAttr insertPlanAttr(PlanAttr attr) {
		return m_Store.insert("PlanAttr", "setAttrID", attr);
	}

	public LinkedList<TreatmentPlan> selectTreatmentPlans(TreatmentPlan query) {
		return m_Store.select("TreatmentPlan", query, true);
	}

	public TreatmentPlan insertTreatmentPlan(TreatmentPlan plan) {
		return m_Store.insert("TreatmentPlan", "setPlanID", plan);
	}

	public TreatmentPlan updateTreatmentPlan(TreatmentPlan oldPlan, TreatmentPlan newPlan) {
		newPlan.setPlanID(oldPlan.getPlanID());
		return m_Store.replace("TreatmentPlan", "getPlanID", newPlan);
	}
}
