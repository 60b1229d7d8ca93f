package solmetra.iclient;

import solmetra.types.CPatient;

/** Dental record service for patients: a virtual patient shares the lists of its template patient. */
public interface IDRPatient {

	/** Stores the new virtual patient linked to its template and returns the stored patient. */
	CPatient insertVirtualPatient(CPatient templatePatient, CPatient cpatient) throws Exception;
}
