package solmetra.iclient;

import solmetra.types.CPatient;

/** Told when the patient module selects another patient. */
public interface IPatientChangedListener {

	/**
	 * Called with the patient that the module has just selected.
	 */
	void patientChanged(CPatient cpatient);
}
