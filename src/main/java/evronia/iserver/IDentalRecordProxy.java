/*
 * Declares the remote operations a client uses to read and change dental record data: clinical
 * menu content, dental notes and their attributes, sessions, materials, medical histories with
 * attributes, and treatment plans with attributes. Because it extends IRomexisProxy, an
 * implementation serves the inherited operations too. Each method declares both RemoteException
 * and Exception, so a caller must handle any checked exception, not only transport failures.
 */
package evronia.iserver;

import java.rmi.RemoteException;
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

import zendania.iserver.IRomexisProxy;

/**
 * Remote proxy to the dental record: clinical menus, notes, sessions, materials, medical history
 * and treatment plans.
 */
public interface IDentalRecordProxy extends IRomexisProxy {
	
	/** Returns the clinical content (the record's menus) as the stored, obfuscated file. */
	byte[] getClinicalContent() throws RemoteException, Exception;
	
	/**
	 * Looks notes up by patient identifier; their attributes are fetched by a separate call,
	 * selectDentalNoteAttrs, with the same identifier.
	 */
	LinkedList<DentalNote> selectDentalNotes(int patientId) throws RemoteException, Exception;
	
	LinkedList<DentalNoteAttr> selectDentalNoteAttrs(int patientId) throws RemoteException, Exception;
	
	LinkedList<DentalSession> selectDentalSessions(DentalSession session) throws RemoteException, Exception;
	
	/**
	 * Adds a note together with its session and its attribute list in one call and hands back a
	 * DentalNote.
	 */
	DentalNote insertDentalNote(DentalSession session, DentalNote note, LinkedList<DentalNoteAttr> attrs) throws RemoteException, Exception;
	
	/**
	 * Update methods in this interface take both the old and the new value, so a caller must keep
	 * the object it read before editing it.
	 */
	DentalNote updateDentalNote(DentalNote oldNote, DentalNote newNote) throws RemoteException, Exception;
	
	DentalNoteAttr insertDentalNoteAttr(DentalNoteAttr attr) throws RemoteException, Exception;
	
	DentalNoteAttr updateDentalNoteAttr(DentalNoteAttr oldAttr, DentalNoteAttr newAttr) throws RemoteException, Exception;
	
	LinkedList<Material> selectMaterials() throws RemoteException, Exception;
	
	Material insertMaterial(Material material) throws RemoteException, Exception;
	
	Material updateMaterial(Material oldMaterial, Material newMaterial) throws RemoteException, Exception;
	
	LinkedList<MedicalHistory> selectMedicalHistory(MedicalHistory medHistory) throws RemoteException, Exception;
	
	/**
	 * Returns the CMedicalHistory type from evronia.types, which differs from the evronia.typesg
	 * MedicalHistory it takes as argument.
	 */
	LinkedList<CMedicalHistory> selectCMedicalHistories(MedicalHistory medHistory) throws RemoteException, Exception;
	
	CMedicalHistory insertCMedicalHistory(CMedicalHistory medHistory) throws RemoteException, Exception;
	
	/**
	 * Inserts a history with a whole attribute list; insertMedicalHistoryAttr adds a single
	 * attribute to a given history.
	 */
	MedicalHistory insertMedicalHistory(MedicalHistory medHistory, LinkedList<MedHistAttr> attrs) throws RemoteException, Exception;
	
	MedHistAttr insertMedicalHistoryAttr(MedicalHistory medHistory, MedHistAttr attr) throws RemoteException, Exception;
	
	LinkedList<MedHistAttr> selectMedHistAttribs(MedHistAttr attr) throws RemoteException, Exception;
	
	LinkedList<PlanAttr> selectPlanAttrs(PlanAttr attr) throws RemoteException, Exception;
	
	PlanAttr insertPlanAttr(PlanAttr attr) throws RemoteException, Exception;
	
	LinkedList<TreatmentPlan> selectTreatmentPlans(TreatmentPlan plan) throws RemoteException, Exception;
	
	TreatmentPlan insertTreatmentPlan(TreatmentPlan plan) throws RemoteException, Exception;
	
	TreatmentPlan updateTreatmentPlan(TreatmentPlan oldPlan, TreatmentPlan newPlan) throws RemoteException, Exception;
	
}
