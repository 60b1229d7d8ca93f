package solmetra.iclient;

/** Keeps the listeners that are told when the selected patient changes. */
public interface IPatientChangedListenerRegister {

	/**
	 * Registers a listener that gets a patientChanged call whenever the selected patient changes.
	 */
	void addPatientChangedListener(IPatientChangedListener listener);
}
