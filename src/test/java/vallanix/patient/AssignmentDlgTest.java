/*
 * Tests AssignmentDlg, and the assignment view that PatientSelectionPanel opens. setUp stores two
 * providers, Adams then Brown, and one patient in a fresh ResourceService. It keeps the users in
 * m_Users in that order, and the tests take row n of the provider table to be m_Users.get(n). The
 * first test assigns twice and checks that only the later, primary assignment remains. The second
 * assigns Brown, reloads the users from the server, and drives the panel on the event thread to
 * open AssignmentViewDlg.
 */
package vallanix.patient;

import static belsatec.client.ClientSession.click;
import static belsatec.client.ClientSession.find;
import static belsatec.client.ClientSession.shownWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;

import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxStore;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Assignment;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

import vallanix.res.ResResource;

public class AssignmentDlgTest {

	private IResourceProxy m_Proxy;
	private LinkedList<CUser> m_Users = new LinkedList<CUser>();
	private CPatient m_Patient;

	private CUser addProvider(ResourceService service, String name) throws Exception {
		Person person = new Person();
		person.setLastName(name);
		CPerson cperson = new CPerson(person, new LinkedList<PersonAttrib>(), null);
		cperson.setAttrib(2, 1);
		User user = new User();
		user.setUsername(name);
		// Returns the CUser as insertUser gives it back, with the ID the dialog and the assertions
		// use.
		return service.insertUser(new CUser(cperson, user, new LinkedList<GroupMembership>(), null));
	}

	@Before
	public void setUp() throws Exception {
		ResourceService service = new ResourceService(new RxStore());
		m_Users.add(addProvider(service, "Adams"));
		m_Users.add(addProvider(service, "Brown"));
		Person person = new Person();
		person.setLastName("Patient");
		m_Patient = service.insertCPatient(new CPatient(person, new LinkedList<PersonAttrib>(), null));
		m_Proxy = ProxyDispatcher.create(IResourceProxy.class, service);
	}

	private void assign(int row) {
		// A new dialog is built on each call; what is stored depends on the row selected before
		// onOK.
		AssignmentDlg dlg = new AssignmentDlg(null, null, m_Proxy, m_Patient, true, m_Users, m_Users.getFirst(), "", false);
		dlg.m_ProviderTable.setRowSelectionInterval(row, row);
		dlg.onOK();
	}

	@Test
	public void primaryAssignmentTakesThePlaceOfTheCurrentOne() throws Exception {
		assign(0);
		assign(1);
		Assignment query = new Assignment();
		query.setPatientID(m_Patient.getPersonID());
		LinkedList<Assignment> stored = m_Proxy.selectAssignments(query);
		// After row 0 and then row 1 are assigned, one assignment remains: Brown's, marked
		// primary.
		assertEquals(1, stored.size());
		assertEquals(m_Users.get(1).getPersonID(), stored.getFirst().getProviderID());
		assertEquals(1, stored.getFirst().getIsPrimary());
		// The patient object given to the dialog must now carry Brown as provider.
		assertEquals(m_Users.get(1).getPersonID(), m_Patient.getProvider().getPersonID());
		// Adams' assignment list must be null or empty after the replacement.
		assertEquals(0, m_Users.getFirst().getAssignments() == null ? 0 : m_Users.getFirst().getAssignments().size());
	}

	@Test(timeout = 30000)
	public void assignmentsOfTheFoundPatientAreShown() throws Exception {
		assign(1);
		LinkedList<CUser> users = new LinkedList<CUser>(); // read again from the server, as at the next log-in
		for (User user : m_Proxy.selectUser(new User()))
			users.add(m_Proxy.getCUser(user));
		JFrame frame = new JFrame();
		RxApplicationAdapter app = new RxApplicationAdapter() {
			public JFrame getMainFrame() { return frame; }
			public LinkedList<CUser> getUserList(boolean fromServer) { return users; }
		};
		PatientSelectionPanel panel = new PatientSelectionPanel(app, m_Proxy, null, null);
		// The panel calls are made in one invokeAndWait, so the find has finished and row 0 is
		// selected before the table is read below.
		SwingUtilities.invokeAndWait(() -> {
			panel.setUser(users.get(1));
			find(panel, JComboBox.class).setSelectedIndex(1);
			find(panel, RxTextField.class).setText("Patient");
			panel.onFind(true); // Assigned only
			find(panel, RxTable.class).setRowSelectionInterval(0, 0);
		});
		RxTable found = find(panel, RxTable.class);
		assertTrue(found.getValueAt(0, found.getColumnModel().getColumnIndex(ResResource.L_PROVIDER)).toString().startsWith("Brown"));
		// invokeLater returns at once, so the test thread can wait in shownWindow while the event
		// thread shows the dialog.
		SwingUtilities.invokeLater(panel::onViewAssignments); // the Assignments button
		AssignmentViewDlg dlg = shownWindow(AssignmentViewDlg.class);
		RxTable table = find(dlg, RxTable.class);
		assertEquals(1, table.getRowCount());
		// The test expects the provider's name in column 2 and the primary flag as yes text in
		// column 6.
		assertEquals("Brown", table.getValueAt(0, 2));
		assertEquals(RxText.L_YES, table.getValueAt(0, 6));
		// OK is pressed on the event thread before the frame is disposed.
		SwingUtilities.invokeAndWait(() -> click(dlg, "OK"));
		frame.dispose();
	}
}
