package solmetra.iclient;

import solmetra.types.CPatient;

/** Dental record service for patients: stores a virtual patient made from a template patient. */
public interface IDRPatient {

	/** Stores the new virtual patient and returns the stored patient. */
	CPatient insertVirtualPatient(CPatient templatePatient, CPatient cpatient) throws Exception;
}
