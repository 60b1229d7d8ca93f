/*
 * Both tests use the one ClientSession returned by ClientSession.get(), so the logout test must
 * leave the user logged in and the same patient active for whichever test runs next.
 */
package belsatec.client;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.res.app.ResApp;
import solmetra.types.CPatient;
import vallanix.module.FilesModule;
import vallanix.module.PatientModule;

/** The full client against the server replacement: log in through the log-in module, then add and open a patient, also in the dental record. */
public class RxApplicationTest {

	@Test
	public void logsInAndOpensPatient() throws Exception {
		// get() hands back a session that already went through log-in and patient setup; the
		// checks below only read its state.
		ClientSession session = ClientSession.get();

		assertEquals("admin", session.app.getCurrentUser().getUser().getUsername());
		assertTrue(session.moduleAfterLogin instanceof PatientModule);
		assertEquals("Ek", session.app.getCurrentPatient().getLastName());
		assertTrue(session.moduleAfterSave instanceof FilesModule);
		// assertSame requires the dental record to hold the very same patient object, not an equal
		// copy.
		assertSame(session.app.getCurrentPatient(), session.record().getCPatient());
	}

	@Test
	public void logoutClosesTheAdminWindow() throws Exception {
		ClientSession session = ClientSession.get();
		CPatient patient = session.app.getCurrentPatient();
		Container frame = session.app.getMainFrame().getContentPane();
		JDialog[] admin = new JDialog[1];
		// The clicks run on the Swing event thread; the admin dialog is found by its title among
		// the showing windows before logout is clicked.
		SwingUtilities.invokeAndWait(() -> {
			ClientSession.click(frame, ResApp.T_ADMIN);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ResApp.T_ADMIN.equals(((JDialog) w).getTitle()))
					admin[0] = (JDialog) w;
			ClientSession.click(frame, ResApp.T_LOGOUT);
		});
		assertNotNull(admin[0]);
		assertNull(session.app.getCurrentUser());
		// isDisplayable false means logout disposed of the dialog, not just hid it.
		assertFalse(admin[0].isDisplayable());
		// back to where the other tests start
		SwingUtilities.invokeAndWait(() -> {
			// Logs in again and sets the saved patient object, so the checks in
			// logsInAndOpensPatient still pass whatever order the tests run in.
			session.logIn();
			session.app.setActivePatient(patient);
		});
	}
}
