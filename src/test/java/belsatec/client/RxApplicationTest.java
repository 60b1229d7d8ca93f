package belsatec.client;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.net.ServerSocket;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import rxserver.RxServer;
import rxserver.RxStore;

import solmetra.iclient.IFiles;
import solmetra.typesg.Person;

import vallanix.module.FilesModule;
import vallanix.module.PatientModule;
import vallanix.patient.InputPanelPerson;
import vallanix.res.ResResource;

/** The full client against the server replacement: log in through the log-in module, then add and open a patient. */
public class RxApplicationTest {

	private static <T> LinkedList<T> findAll(Container container, Class<T> type, LinkedList<T> found) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				findAll((Container) c, type, found);
			}
		}
		return found;
	}

	private static void click(Container container, String text) {
		for (AbstractButton button : findAll(container, AbstractButton.class, new LinkedList<AbstractButton>())) {
			if (text.equals(button.getText())) {
				button.doClick();
				return;
			}
		}
		fail("no button " + text);
	}

	@Test
	public void logsInAndOpensPatient() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		RxStore store = new RxStore();
		RxServer.addFirstUser(store, "admin", "secret", "Ann", "Admin");
		RxServer server = new RxServer(store, port);
		server.start();
		final RxApplication app = new RxApplication("127.0.0.1", String.valueOf(port));
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					app.start();
					Container login = (Container) app.getCurrentModule().getMainPanel();
					findAll(login, JTextField.class, new LinkedList<JTextField>()).getFirst().setText("admin");
					findAll(login, JPasswordField.class, new LinkedList<JPasswordField>()).getFirst().setText("secret");
					click(login, "OK");
				}
			});
			assertEquals("admin", app.getCurrentUser().getUser().getUsername());
			assertTrue(app.getCurrentModule() instanceof PatientModule);

			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					((IFiles) app.getServiceProvider(IFiles.class)).addPatient();
					FilesModule files = (FilesModule) app.getCurrentModule();
					Person person = new Person();
					person.setExternalID("P-7");
					person.setFirstName("Eva");
					person.setLastName("Ek");
					findAll(files, InputPanelPerson.class, new LinkedList<InputPanelPerson>()).getFirst().setPerson(person);
					click(files, ResResource.L_REG_SAVE);
				}
			});
			assertEquals("Ek", app.getCurrentPatient().getLastName());
			assertTrue(app.getCurrentModule() instanceof FilesModule);
		} finally {
			server.stop();
		}
	}
}
