/*
 * Tests that the patients confirmed in the patient selection dialog are passed to the caller. The
 * pick helper stores three patients in an in-memory store, opens the dialog on the event thread
 * and waits until it is shown. It then searches for names starting with L and selects a range of
 * rows before clicking OK. Each test collects what the caller receives through a blocking queue
 * and compares it with the dialog's selected patient.
 */
package vallanix.patient;

import static belsatec.client.ClientSession.click;
import static belsatec.client.ClientSession.find;
import static belsatec.client.ClientSession.shownWindow;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxStore;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public class PatientSelectionDlgTest {

	/**
	 * Lind and Lund match the search and Berg does not, so rows 0 to 1 hold both matches, in the
	 * order the assertion expects.
	 */
	@Test(timeout = 30000)
	public void pickedPatientsAreHandedToTheCaller() throws Exception {
		LinkedBlockingQueue<LinkedList<CPatient>> handed = new LinkedBlockingQueue<LinkedList<CPatient>>();
		JFrame frame = new JFrame();
		PatientSelectionDlg dlg = pick(frame, handed::add, ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, 1);
		LinkedList<CPatient> picked = handed.poll(10, TimeUnit.SECONDS);
		assertEquals(2, picked.size());
		assertEquals("Lind Lund", picked.get(0).getLastName() + " " + picked.get(1).getLastName());
		assertEquals(picked.getFirst(), dlg.getSelectedPatient());
		frame.dispose();
	}

	/**
	 * With lastRow 0 only the first row is selected, so exactly one patient is passed on.
	 */
	@Test(timeout = 30000)
	public void patientPickedInSingleSelectionIsHandedToTheCaller() throws Exception {
		LinkedBlockingQueue<LinkedList<CPatient>> handed = new LinkedBlockingQueue<LinkedList<CPatient>>();
		JFrame frame = new JFrame();
		PatientSelectionDlg dlg = pick(frame, handed::add, ListSelectionModel.SINGLE_SELECTION, 0);
		LinkedList<CPatient> picked = handed.poll(10, TimeUnit.SECONDS);
		assertEquals(1, picked.size());
		assertEquals(dlg.getSelectedPatient(), picked.getFirst());
		frame.dispose();
	}

	/** Opens the dialog in the mode over three stored patients, finds those whose name starts with L and confirms rows 0 to lastRow. */
	private static PatientSelectionDlg pick(JFrame frame, IPatientSelection caller, int mode, int lastRow) throws Exception {
		// A store built fresh on each call, so every test sees the same three patients.
		ResourceService service = new ResourceService(new RxStore());
		for (String lastName : new String[] { "Lind", "Berg", "Lund" }) {
			Person person = new Person();
			person.setLastName(lastName);
			person.setFirstName("Ola");
			CPatient patient = new CPatient(person, new LinkedList<PersonAttrib>(), null);
			patient.setAttrib(1, 1);
			service.insertCPatient(patient);
		}
		// The dialog reads patients through this proxy, which dispatches calls to the service
		// above.
		IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, service);
		frame.setSize(800, 300);
		// invokeLater, so the test thread is not held until setVisible returns. shownWindow waits
		// for the dialog to appear instead.
		SwingUtilities.invokeLater(() -> { // as DicomDirDlg's add-patient button opens it
			PatientSelectionDlg dlg = new PatientSelectionDlg(frame, proxy, caller);
			dlg.setSelectionMode(mode);
			dlg.setVisible(true);
		});
		PatientSelectionDlg dlg = shownWindow(PatientSelectionDlg.class);
		SwingUtilities.invokeAndWait(() -> {
			find(dlg, JComboBox.class).setSelectedIndex(1);
			find(dlg, JTextField.class).setText("L");
			// Fires the text field's action, as Enter would, so that the search runs before rows
			// are selected.
			find(dlg, JTextField.class).postActionEvent();
			find(dlg, JTable.class).setRowSelectionInterval(0, lastRow);
			// Clicking OK is what passes the selected patients to the caller.
			click(dlg, "OK");
		});
		return dlg;
	}
}
