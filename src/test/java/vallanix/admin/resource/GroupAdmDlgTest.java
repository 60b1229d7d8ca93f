/*
 * Adds or updates groups through the group dialog on a server kept in memory, then checks what was
 * stored. The first test adds a group with one permission and adds a user in it through the user
 * dialog. It then logs that user in and reads the user's permissions. The second test seeds a
 * group straight into the service with a toolbar permission, then updates the group in clinic care
 * mode.
 */
package vallanix.admin.resource;

import static belsatec.client.ClientSession.find;
import static belsatec.client.ClientSession.findAll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.cloud.CloudServices;
import belsatec.imodule.RxApplicationAdapter;
import belsatec.res.ResPermission;
import belsatec.ui.RomexisToolBar;
import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxServer;
import rxserver.RxStore;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CUser;
import solmetra.typesg.Group;
import solmetra.typesg.GroupPermission;
import solmetra.typesg.Person;
import solmetra.typesg.User;
import vallanix.module.LoginModule;
import vallanix.patient.InputPanelPerson;
import vallanix.tools.ListBuilder;

/** A group added with one permission gives that permission, and no other, to a user placed in it. */
public class GroupAdmDlgTest {

	@Test(timeout = 60000)
	public void userOfANewGroupHasItsPermission() throws Exception {
		RxStore store = new RxStore();
		RxServer.addFirstUser(store, "admin", "secret", "Ann", "Admin");
		IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, new ResourceService(store));

		GroupAdmDlg group = new GroupAdmDlg(null, null, proxy, false);
		// The first text field is the group name, and the permission list gets one entry.
		findAll(group.getContentPane(), JTextField.class).getFirst().setText("Reception");
		find(group.getContentPane(), ListBuilder.class).addItem(ResPermission.ADD_PATIENTS);
		SwingUtilities.invokeAndWait(group::onOK);

		UserAdmDlg dlg = new UserAdmDlg(null, null, proxy, new RxApplicationAdapter() {
			// Every service the user dialog asks for is answered with a cloud services object
			// aimed at localhost:8080.
			public Object getServiceProvider(Class cls) { return new CloudServices("localhost", 8080, null, 0, new String[0]); }
		});
		LinkedList<JPasswordField> passwords = findAll(dlg.getContentPane(), JPasswordField.class);
		// Every password field gets the same text, so the password and any repeat of it agree.
		for (JPasswordField password : passwords)
			password.setText("desk42");
		// The user name goes into the first plain text field of the panel that holds the first
		// password field.
		for (JTextField field : findAll(passwords.getFirst().getParent(), JTextField.class))
			if (!(field instanceof JPasswordField)) {
				field.setText("rita");
				break;
			}
		Person person = new Person();
		person.setFirstName("Rita");
		person.setLastName("Ros");
		findAll(dlg.getContentPane(), InputPanelPerson.class).getFirst().setPerson(person);
		findAll(dlg.getContentPane(), JCheckBox.class).stream()
				.filter(box -> "Reception".equals(box.getText())).findFirst().get().setSelected(true);
		SwingUtilities.invokeAndWait(dlg::onOK);

		User user = new User();
		user.setUsername("rita");
		user.setPassword("desk42");
		CUser rita = LoginModule.login(proxy, null, true, user, false, true);
		// The logged-in user holds code 57 and lacks code 21: one permission granted, one not.
		assertTrue(rita.hasPermission(57));
		assertFalse(rita.hasPermission(21));
	}

	/** Clinic care mode: updating a group keeps its hidden toolbar buttons, which that mode does not edit. */
	@Test(timeout = 60000)
	public void clinicCareUpdateKeepsTheToolbarPermissions() throws Exception {
		RxStore store = new RxStore();
		ResourceService service = new ResourceService(store);
		// A toolbar button encoded as a permission code, stored beside code 40.
		int toolbar = RomexisToolBar.encodeToolBarButton(1, 1, 0);
		LinkedList<GroupPermission> permissions = new LinkedList<>();
		for (int code : new int[] { 40, toolbar }) {
			GroupPermission permission = new GroupPermission();
			permission.setPermissionCode(code);
			permissions.add(permission);
		}
		Group reception = new Group();
		reception.setGroupName("Reception");
		service.insertGroup(new CGroup(reception, permissions));
		IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, service);

		// The last argument, true, opens the dialog in clinic care mode on the group read back
		// through the proxy.
		GroupAdmDlg group = new GroupAdmDlg(null, proxy.selectCGroups().getFirst(), proxy, true);
		// Field 1 is the description, as the check below reads it back.
		findAll(group.getContentPane(), JTextField.class).get(1).setText("Front desk");
		SwingUtilities.invokeAndWait(group::onOK);

		CGroup stored = service.selectCGroups().getFirst();
		assertEquals("Front desk", stored.getGroup().getDescription());
		GroupPermission kept = stored.getPermission(toolbar);
		// The toolbar code must still be stored, with status 1, after the update.
		assertTrue(kept != null && kept.getStatus() == 1);
	}
}
