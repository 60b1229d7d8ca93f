package solmetra.iclient;

/**  Provides methods for patient module functions. */
public interface IPatientModule {
	
	/** Activates the patient module. */
	void activatePatientModule();
}
