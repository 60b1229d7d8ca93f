/*
 * Changes the admin password through ChangePasswordDlg against an in-memory RxStore, reached
 * through a proxy that dispatches straight to ResourceService. It then checks with
 * LoginModule.login which password the store now accepts. The dialog is never shown: its three
 * password fields are found in the content pane and filled, and onOK is called directly.
 */
package vallanix.tools;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.util.LinkedList;

import javax.swing.JPasswordField;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;

import vallanix.module.LoginModule;

import ralradex.types.RxSettings;

import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxServer;
import rxserver.RxStore;

import solmetra.iserver.IResourceProxy;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.Device;
import solmetra.typesg.User;

public class ChangePasswordDlgTest {

	/**
	 * Depth-first in component order, so the fields come out in their layout order; a password
	 * field's own children are not searched.
	 */
	private static void findAll(Container container, LinkedList<JPasswordField> found) {
		for (Component c : container.getComponents()) {
			if (c instanceof JPasswordField) {
				found.add((JPasswordField) c);
			}
			else if (c instanceof Container) {
				findAll((Container) c, found);
			}
		}
	}

	private static User user(String password) {
		User user = new User();
		user.setUsername("admin");
		user.setPassword(password);
		return user;
	}

	@Test
	public void newPasswordReplacesTheOldOne() throws Exception {
		RxStore store = new RxStore();
		RxServer.addFirstUser(store, "admin", "admin1", "Ann", "Admin");
		IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, new ResourceService(store));
		RxSettings.replaceGN(2, 6);
		RxApplicationAdapter app = new RxApplicationAdapter() {
			public Device getClientWorkstation() { return new Device(); }
		};

		// The fields are taken in order as old password, new password and repeated new password,
		// with the last two matching.
		ChangePasswordDlg dlg = new ChangePasswordDlg(null, user(""), proxy, app);
		LinkedList<JPasswordField> fields = new LinkedList<JPasswordField>();
		findAll(dlg.getContentPane(), fields);
		fields.get(0).setText("admin1");
		fields.get(1).setText("second2");
		fields.get(2).setText("second2");
		dlg.onOK();

		// The new password must log in, and the old one must be refused with
		// IncorrectUserException.
		assertNotNull(LoginModule.login(proxy, null, true, user("second2"), false, false));
		try {
			LoginModule.login(proxy, null, true, user("admin1"), false, false);
			fail("old password accepted");
		}
		catch (IncorrectUserException e) {
			// expected
		}
	}
}
