/*
 * Answers the modal LoginDialog from a global AWT listener the moment its window opens, and checks
 * whose approval getApproval returns. approve stores the password in a static field, then opens
 * the dialog on the event thread. The listener fills every field of the opened window from that
 * field and presses OK. The right password yields the user name, and a wrong one yields null.
 */
package vallanix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Test;

import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxServer;
import rxserver.RxStore;
import solmetra.iserver.IResourceProxy;

/** Approval with one's credentials: the modal log-in box answered as a user would. */
public class LoginDialogTest {

	/**
	 * JPasswordField is a JTextField, so it must be tested first or the password would land in the
	 * user field; only empty text fields get the user name, and an option pane is answered with
	 * OK.
	 */
	private static void fill(Container c, String user, String password) {
		for (Component child : c.getComponents()) {
			if (child instanceof JPasswordField)
				((JPasswordField) child).setText(password);
			else if (child instanceof JTextField && ((JTextField) child).getText().isEmpty())
				((JTextField) child).setText(user);
			else if (child instanceof JOptionPane)
				((JOptionPane) child).setValue(JOptionPane.OK_OPTION);
			else if (child instanceof Container)
				fill((Container) child, user, password);
		}
	}

	/**
	 * Read by the listener, which has no other way to learn the password of the current call; it
	 * is set before each dialog opens.
	 */
	private static String m_Password;

	private static String approve(IResourceProxy proxy, String password) {
		m_Password = password;
		LoginDialog dialog = new LoginDialog(null, proxy, true, true, "Approve", "Not approved", true, false, true);
		JFrame frame = new JFrame();
		frame.setVisible(true);
		solmetra.types.CUser[] approved = new solmetra.types.CUser[1];
		try { // on the event thread, which pumps the dialog's modal loop while the listener answers it
			javax.swing.SwingUtilities.invokeAndWait(() -> approved[0] = dialog.getApproval(frame));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		solmetra.types.CUser user = approved[0];
		frame.dispose();
		// A refused approval comes back as null rather than a user.
		return user == null ? null : user.getUser().getUsername();
	}

	@Test
	public void approvesOnlyWithTheRightPassword() throws Exception {
		RxStore store = new RxStore();
		RxServer.addFirstUser(store, "admin", "secret", "Ann", "Admin");
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED) {
				fill((Container) e.getSource(), "admin", m_Password);
				if (e.getSource() instanceof LoginDialog)
					((LoginDialog) e.getSource()).onOK();
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, new ResourceService(store));
		assertEquals("admin", approve(proxy, "secret"));
		assertNull(approve(proxy, "wrong"));
	}
}
