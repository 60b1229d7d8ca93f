/*
 * Adds a user through the user dialog, then logs that user in. A listener answers yes to every
 * option pane in each window that opens and prints its message, so the boxes that onOK shows don't
 * wait for a person. The dialog's fields are then filled, OK runs on the event thread, and the
 * log-in's result is checked.
 */
package vallanix.admin.resource;

import static belsatec.client.ClientSession.findAll;

import static org.junit.Assert.assertEquals;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Test;

import belsatec.cloud.CloudServices;
import belsatec.imodule.RxApplicationAdapter;
import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxServer;
import rxserver.RxStore;
import solmetra.iserver.IResourceProxy;
import solmetra.typesg.Person;
import solmetra.typesg.User;
import vallanix.module.LoginModule;
import vallanix.patient.InputPanelPerson;

/** A user added in the user administration dialog, in a group, can then log in with the password given. */
public class UserAdmDlgTest {

	@Test
	public void addedUserLogsInWithTheGivenPassword() throws Exception {
		// The listener is registered on the default toolkit, so it answers option panes in every
		// window opened in this JVM from here on.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED)
				for (JOptionPane pane : findAll((Container) e.getSource(), JOptionPane.class)) {
					System.out.println("BOX " + pane.getMessage());
					// Setting the value of a pane shown in a JOptionPane dialog closes that dialog
					// and gives YES_OPTION to the code that showed it.
					pane.setValue(JOptionPane.YES_OPTION);
				}
		}, AWTEvent.WINDOW_EVENT_MASK);
		RxStore store = new RxStore();
		RxServer.addFirstUser(store, "admin", "secret", "Ann", "Admin");
		IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, new ResourceService(store));
		UserAdmDlg dlg = new UserAdmDlg(null, null, proxy, new RxApplicationAdapter() {
			public Object getServiceProvider(Class cls) { return new CloudServices("localhost", 8080, null, 0, new String[0]); }
		});

		LinkedList<JPasswordField> passwords = findAll(dlg.getContentPane(), JPasswordField.class);
		for (JPasswordField password : passwords)
			password.setText("tooth42");
		// JPasswordField is a subclass of JTextField, so the search below also returns password
		// fields, and those are skipped.
		Container userFields = passwords.getFirst().getParent();
		for (JTextField field : findAll(userFields, JTextField.class))
			if (!(field instanceof JPasswordField)) {
				field.setText("bob");
				break;
			}
		Person person = new Person();
		person.setFirstName("Bob");
		person.setLastName("Berg");
		findAll(dlg.getContentPane(), InputPanelPerson.class).getFirst().setPerson(person);
		// The user joins the group labelled Administrators; get fails the test if no box with that
		// label is offered.
		findAll(dlg.getContentPane(), JCheckBox.class).stream()
				.filter(box -> "Administrators".equals(box.getText())).findFirst().get().setSelected(true);
		javax.swing.SwingUtilities.invokeAndWait(dlg::onOK); // its message boxes run their loop on the event thread

		User user = new User();
		user.setUsername("bob");
		user.setPassword("tooth42");
		// The returned user's last name is the one entered in the person panel.
		assertEquals("Berg", LoginModule.login(proxy, null, true, user, false, true).getLastName());
	}
}
