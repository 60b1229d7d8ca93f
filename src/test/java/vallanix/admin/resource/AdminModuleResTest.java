/*
 * Checks the administration module's clinic and user tabs. The first two tests build a server kept
 * in memory with the admin account and wrap it in a proxy, then build the module's UI and read or
 * drive its clinic table. The third test works in a running client session through its Admin
 * button. Buttons that open a dialog are clicked with invokeLater, because the dialog's loop holds
 * the click. The test then waits for the window with shownWindow and fills it in on the event
 * thread.
 */
package vallanix.admin.resource;

import static belsatec.client.ClientSession.click;
import static belsatec.client.ClientSession.find;
import static belsatec.client.ClientSession.findAll;
import static belsatec.client.ClientSession.showingWindow;
import static belsatec.client.ClientSession.shownWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.client.ClientSession;
import belsatec.imodule.RxApplicationAdapter;
import belsatec.res.app.ResApp;
import belsatec.uikit.RxTable;

import vallanix.patient.InputPanelPerson;
import vallanix.res.ResResource;

import ralradex.res.RxText;

import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxServer;
import rxserver.RxStore;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;
import solmetra.typesg.Clinic;
import solmetra.typesg.Person;
import solmetra.typesg.User;

public class AdminModuleResTest {

	@Test
	public void clinicsTabListsTheClinicsForAUserManager() throws Exception {
		RxStore store = new RxStore();
		RxServer.addFirstUser(store, "admin", "admin1", "Ann", "Admin");
		ResourceService service = new ResourceService(store);
		Clinic clinic = new Clinic();
		clinic.setClinicName("North");
		// The clinic goes straight into the service, before the module reads its list.
		service.insertClinic(clinic);
		IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, service);
		User query = new User();
		query.setUsername("admin");
		// getUser finds the account by its user name, and getCUser loads the full user that
		// setUser is given.
		CUser admin = proxy.getCUser(proxy.getUser(query));

		AdminModuleRes module = new AdminModuleRes(null, new RxApplicationAdapter(), proxy);
		module.createUI();
		// setUser comes after createUI and works on the tabs that createUI built.
		module.setUser(admin);

		JTabbedPane tabs = find(module.getMainPanel(), JTabbedPane.class);
		int index = tabs.indexOfTab(ResResource.L_CLINIC);
		assertTrue(tabs.isEnabledAt(index));
		RxTable table = find((Container) tabs.getComponentAt(index), RxTable.class);
		// Row 0 is the only clinic, and column 1 holds its name.
		assertEquals("North", table.getValueAt(0, 1));
	}

	@Test(timeout = 30000)
	public void clinicIsAddedAndRenamedOnTheServer() throws Exception {
		RxStore store = new RxStore();
		RxServer.addFirstUser(store, "admin", "admin1", "Ann", "Admin");
		ResourceService service = new ResourceService(store);
		IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, service);
		AdminModuleRes module = new AdminModuleRes(null, new RxApplicationAdapter(), proxy);
		module.createUI();
		JTabbedPane tabs = find(module.getMainPanel(), JTabbedPane.class);
		Container panel = (Container) tabs.getComponentAt(tabs.indexOfTab(ResResource.L_CLINIC));
		RxTable table = find(panel, RxTable.class);

		// invokeLater is used because the add dialog's loop keeps this click from returning until
		// the dialog closes.
		SwingUtilities.invokeLater(() -> click(panel, RxText.L_ADD));
		ClinicAddDlg add = shownWindow(ClinicAddDlg.class);
		SwingUtilities.invokeAndWait(() -> {
			// Field 0 takes the external ID and field 1 the name. The last check proves it: name
			// South and ID C-1 read back as South C-1.
			findAll(add, JTextField.class).get(0).setText("C-1");
			findAll(add, JTextField.class).get(1).setText("North");
			click(add, "OK");
		});
		// Rename works on the selected row, here the clinic just added.
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		SwingUtilities.invokeLater(() -> click(panel, RxText.L_RENAME));
		ClinicRenameDlg rename = shownWindow(ClinicRenameDlg.class);
		SwingUtilities.invokeAndWait(() -> {
			// Only the name field changes, so the external ID C-1 stays as it was.
			findAll(rename, JTextField.class).get(1).setText("South");
			click(rename, "OK");
		});
		SwingUtilities.invokeAndWait(() -> {}); // onRename goes on once its dialog's loop has ended
		assertEquals("South", table.getValueAt(0, 1));
		// The clinic is read straight from the service, to show that the rename reached the server
		// and not only the table.
		Clinic stored = service.selectClinics(null).getFirst();
		assertEquals("South C-1", stored.getClinicName() + " " + stored.getExternalID());
	}

	/** Admin > Users > Update in the client: the list shows the user with the last name saved. */
	@Test(timeout = 120000)
	public void userListShowsTheUpdatedUser() throws Exception {
		// ClientSession.get gives the running client, whose main frame has the Admin button.
		ClientSession session = ClientSession.get();
		// One-element arrays carry values out of the event-thread lambdas, which may only capture
		// effectively final locals.
		UserPanel[] users = new UserPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			click(session.app.getMainFrame(), ResApp.T_ADMIN);
			users[0] = find(showingWindow(JDialog.class), UserPanel.class);
			((JTabbedPane) users[0].getParent()).setSelectedComponent(users[0]);
			// The user list sits on a tab of the admin dialog. That tab is selected and its first
			// row picked for Update.
			find(users[0], RxTable.class).setRowSelectionInterval(0, 0);
		});
		SwingUtilities.invokeLater(() -> click(users[0], RxText.L_UPDATE));
		UserAdmDlg update = shownWindow(UserAdmDlg.class);
		SwingUtilities.invokeAndWait(() -> {
			InputPanelPerson panel = find(update.getContentPane(), InputPanelPerson.class);
			// The person panel's data is read, its last name changed, and the data written back
			// before OK.
			Person person = panel.getPerson(null);
			person.setLastName("Berg");
			panel.setPerson(person);
			click(update, "OK");
		});
		Object[] shown = new Object[1];
		// Column 3 of the user list holds the last name.
		SwingUtilities.invokeAndWait(() -> shown[0] = find(users[0], RxTable.class).getValueAt(0, 3)); // after the dialog's loop
		assertEquals("Berg", shown[0]);
	}
}
