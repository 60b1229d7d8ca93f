package solmetra.iclient;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/** Provides the patient files module functions (add, edit and select patients). */
public interface IFiles {

	void patientSelected();

	void addPatient();

	void editPatient(CPatient cpatient);

	void addTemplatePatient();

	void addVirtualPatient(CPatient templatePatient);

	/**
	 * Unlike the void overload, this one also takes the person and returns the new virtual
	 * patient.
	 */
	CPatient addVirtualPatient(CPatient templatePatient, Person p);

	void setPatient(CPatient cpatient);
}
