package belsatec.client;

import static org.junit.Assert.*;

import org.junit.Test;

import vallanix.module.FilesModule;
import vallanix.module.PatientModule;

/** The full client against the server replacement: log in through the log-in module, then add and open a patient, also in the dental record. */
public class RxApplicationTest {

	@Test
	public void logsInAndOpensPatient() throws Exception {
		ClientSession session = ClientSession.get();

		assertEquals("admin", session.app.getCurrentUser().getUser().getUsername());
		assertTrue(session.moduleAfterLogin instanceof PatientModule);
		assertEquals("Ek", session.app.getCurrentPatient().getLastName());
		assertTrue(session.moduleAfterSave instanceof FilesModule);
		assertSame(session.app.getCurrentPatient(), session.record().getCPatient());
	}
}
