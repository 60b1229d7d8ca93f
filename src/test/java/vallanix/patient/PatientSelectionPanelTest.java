/*
 * Tests PatientSelectionPanel's name search, inactivation and deletion over a shared m_Store.
 * panel() inserts the given patients through a service, using the subclass that reports a
 * database-info name when m_ClientFiltered is set, and returns a new panel over that service.
 * Calling panel() again adds more patients to the same store. search() picks entry 1 of the combo
 * box, sets the text and runs onFind(false). The inactivation tests start answerYes first and stop
 * its timer at the end, and each test disposes the shared frame.
 */
package vallanix.patient;

import static belsatec.client.ClientSession.find;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.Test;

import belsatec.client.ClientSession;
import belsatec.imodule.RxApplicationAdapter;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;

import rxserver.BaseService;
import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxStore;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public class PatientSelectionPanelTest {

	private final RxStore m_Store = new RxStore();
	private final JFrame m_Frame = new JFrame();
	private boolean m_ClientFiltered; // as on a Firebird database: the client gets every patient and filters them

	/** A database whose patients the client filters itself, as a Firebird one. */
	public static class FirebirdService extends ResourceService {
		public FirebirdService(RxStore store) { super(store); }
		/**
		 * Only the database-info call is overridden; all storage is inherited from
		 * ResourceService.
		 */
		public String getFirebirdDBInfo() { return "patients.fdb"; }
	}

	private PatientSelectionPanel panel(String... lastNames) throws Exception {
		ResourceService service = m_ClientFiltered ? new FirebirdService(m_Store) : new ResourceService(m_Store);
		for (String lastName : lastNames) {
			Person person = new Person();
			person.setLastName(lastName);
			person.setFirstName("Anna");
			CPatient patient = new CPatient(person, new LinkedList<PersonAttrib>(), null);
			// The failure test stores Borg without this attribute, which is what makes
			// inactivating it fail.
			patient.setAttrib(1, 1);
			service.insertCPatient(patient);
		}
		RxApplicationAdapter app = new RxApplicationAdapter() {
			public JFrame getMainFrame() { return m_Frame; }
			public LinkedList<CUser> getUserList(boolean fromServer) { return new LinkedList<CUser>(); }
			public IBaseProxy getBaseProxy() { return ProxyDispatcher.create(IBaseProxy.class, new BaseService(m_Store)); }
			public Device getClientWorkstation() { return new Device(); }
		};
		return new PatientSelectionPanel(app, ProxyDispatcher.create(IResourceProxy.class, service), null, null);
	}

	private static RxTable search(PatientSelectionPanel panel, String text) {
		find(panel, JComboBox.class).setSelectedIndex(1);
		find(panel, RxTextField.class).setText(text);
		panel.onFind(false);
		return find(panel, RxTable.class);
	}

	@Test
	public void nameSearchFindsThePatientByTheStartOfTheLastName() throws Exception {
		// The lower-case smith matches the start of Smithers but not Jones.
		RxTable table = search(panel("Smithers", "Jones"), "smith");
		assertEquals(1, table.getRowCount());
		assertEquals("Smithers", table.getValueAt(0, 1));
		m_Frame.dispose();
	}

	/** The Find button sends a quote in a name doubled, as in an SQL string; the patient is found. */
	@Test(timeout = 60000)
	public void findButtonFindsANameWithAQuote() throws Exception {
		PatientSelectionPanel panel = panel("O'Neil", "Jones");
		// The click runs on the event thread, started from a second thread, so the test thread
		// stays free to answer the box the click opens.
		Thread find = new Thread(() -> {
			try {
				javax.swing.SwingUtilities.invokeAndWait(() -> {
					find(panel, JComboBox.class).setSelectedIndex(1);
					find(panel, RxTextField.class).setText("o'neil");
					ClientSession.click(panel, RxText.L_FIND);
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		find.start();
		ClientSession.answerBoxesUntilEnd(find); // a "no patients found" box
		assertEquals(1, find(panel, RxTable.class).getRowCount());
		m_Frame.dispose();
	}

	@Test
	public void clientFilteredSearchFindsANameWithAQuote() throws Exception {
		m_ClientFiltered = true;
		RxTable table = search(panel("O'Neil", "Jones"), "o'neil");
		assertEquals(1, table.getRowCount());
		assertEquals("O'Neil", table.getValueAt(0, 1));
		m_Frame.dispose();
	}

	/** Answers every question box that shows with Yes, until the timer is stopped. */
	private static javax.swing.Timer answerYes() {
		// Every 100 ms, on the event thread, any showing window that holds a JOptionPane has
		// YES_OPTION set as its value; windows that are not showing are skipped.
		javax.swing.Timer answer = new javax.swing.Timer(100, e -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class) : null;
				if (pane != null)
					pane.setValue(JOptionPane.YES_OPTION);
			}
		});
		answer.start();
		return answer;
	}

	@Test
	public void inactivatedAndDeletedPatientsAreNoLongerFound() throws Exception {
		javax.swing.Timer answer = answerYes();
		PatientSelectionPanel panel = panel("Berg", "Borg");
		// b matches both Berg and Borg, so row 0 holds one of them on each pass of the loop.
		RxTable table = search(panel, "b");
		// The first pass inactivates the patient in row 0, and the second deletes the one that is
		// in row 0 after that.
		for (boolean delete : new boolean[] { false, true }) {
			table.setRowSelectionInterval(0, 0);
			javax.swing.SwingUtilities.invokeAndWait(() -> panel.onInactivate(delete)); // its question box runs its loop on the event thread
		}
		assertEquals(0, table.getRowCount());
		TreeSet<Integer> statuses = new TreeSet<Integer>();
		// Collects the distinct statuses of every PersonAttrib row in the store.
		for (PersonAttrib attrib : m_Store.<PersonAttrib>table("PersonAttrib"))
			statuses.add(attrib.getStatus());
		assertEquals("[3, 5]", statuses.toString()); // deleted, inactive
		assertEquals(0, search(panel, "b").getRowCount()); // a new Find (its no-patients box answered)
		answer.stop();
		m_Frame.dispose();
	}

	@Test
	public void patientsInactivatedBeforeAFailureLeaveTheTable() throws Exception {
		javax.swing.Timer answer = answerYes();
		PatientSelectionPanel panel = panel("Berg");
		Person person = new Person();
		person.setLastName("Borg"); // not marked as a patient: inactivating it fails
		// A plain service stores Borg without attribute 1, unlike the patients that panel()
		// stores.
		new ResourceService(m_Store).insertCPatient(new CPatient(person, new LinkedList<PersonAttrib>(), null));
		// Adds Burg to the same store; the new panel it returns is discarded.
		panel("Burg");
		RxTable table = search(panel, "b");
		assertEquals("Berg", table.getValueAt(0, 1));
		// Rows 0 and 1 are expected to be Berg and Borg, in that order.
		table.setRowSelectionInterval(0, 1); // Berg and Borg
		javax.swing.SwingUtilities.invokeAndWait(() -> panel.onInactivate(false));
		// Berg, inactivated before Borg failed, has left the table, so Borg moves up to row 0.
		assertEquals("Borg", table.getValueAt(0, 1));
		assertEquals(0, table.getSelectedRowCount()); // Burg, now in row 1, is not taken as selected
		answer.stop();
		m_Frame.dispose();
	}
}
