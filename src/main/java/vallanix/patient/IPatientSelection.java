package vallanix.patient;

import java.util.LinkedList;

import solmetra.types.CPatient;

/**
 * Receives the patients picked in a multiple selection PatientSelectionDlg.
 */
public interface IPatientSelection {

	/**
	 * Called once with all picked patients, not once per patient.
	 */
	void processPatientSelection(LinkedList<CPatient> patients);

}
