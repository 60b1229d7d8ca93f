package belsatec.client;

import java.awt.Component;
import java.awt.Container;
import java.net.ServerSocket;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxModule;

import evronia.iclient.IDentalRecordServices;

import rxserver.RxServer;
import rxserver.RxStore;

import solmetra.iclient.IFiles;
import solmetra.typesg.Person;

import sytavio.ui.DentalRecord;

import vallanix.module.FilesModule;
import vallanix.patient.InputPanelPerson;
import vallanix.res.ResResource;

/**
 * For the tests of the modules: the full client on the server replacement, logged in, with a new patient open.
 * One client a test run, as one a process: the record's radiology controller is made once.
 */
public class ClientSession {

	private static ClientSession s_Session;

	/** Workstation settings (key, value, ...) that the server holds for this machine when the client starts; set before get(). */
	public static int[] workstationSettings = {};

	public final RxStore store = new RxStore();
	public final RxServer server;
	public final RxApplication app;
	public IRxModule moduleAfterLogin;
	public IRxModule moduleAfterSave;

	public static synchronized ClientSession get() throws Exception {
		if (s_Session == null) {
			s_Session = new ClientSession();
		}
		return s_Session;
	}

	private ClientSession() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		RxServer.addFirstUser(store, "admin", "secret", "Ann", "Admin");
		RxServer.addClinicalContent(store);
		int ws = new rxserver.ResourceService(store).setClientName(java.net.InetAddress.getLocalHost().getHostName()).getDeviceID();
		for (int i = 0; i < workstationSettings.length; i += 2) {
			ralradex.typesg.LocalSetting setting = new ralradex.typesg.LocalSetting();
			setting.setClientWsID(ws);
			setting.setSKey(workstationSettings[i]);
			setting.setIntValue(workstationSettings[i + 1]);
			new rxserver.BaseService(store).insertLocalSetting(setting);
		}
		server = new RxServer(store, port);
		server.start();
		app = new RxApplication("127.0.0.1", String.valueOf(port));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app.start();
				logIn();
				moduleAfterLogin = app.getCurrentModule();
				((IFiles) app.getServiceProvider(IFiles.class)).addPatient();
				FilesModule files = (FilesModule) app.getCurrentModule();
				Person person = new Person();
				person.setExternalID("P-7");
				person.setFirstName("Eva");
				person.setLastName("Ek");
				findAll(files, InputPanelPerson.class).getFirst().setPerson(person);
				click(files, ResResource.L_REG_SAVE);
				moduleAfterSave = app.getCurrentModule();
			}
		});
	}

	/** On the event thread: logs the first user in through the log-in module. */
	public void logIn() {
		Container login = (Container) app.getCurrentModule().getMainPanel();
		findAll(login, JTextField.class).getFirst().setText("admin");
		findAll(login, JPasswordField.class).getFirst().setText("secret");
		click(login, "OK");
	}

	public DentalRecord record() {
		return (DentalRecord) ((IDentalRecordServices) app.getServiceProvider(IDentalRecordServices.class)).getDentalRecord();
	}

	public static <T> LinkedList<T> findAll(Container container, Class<T> type) {
		LinkedList<T> found = new LinkedList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(findAll((Container) c, type));
			}
		}
		return found;
	}

	/** The first component of the type in the container's tree, or null. */
	public static <T> T find(Container container, Class<T> type) {
		return findAll(container, type).peekFirst();
	}

	/** The first window of the type that is showing now, or null. */
	public static <T extends java.awt.Window> T showingWindow(Class<T> type) {
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		return null;
	}

	/** The first window of the type that shows within ten seconds. */
	public static <T extends java.awt.Window> T shownWindow(Class<T> type) throws Exception {
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			T shown = showingWindow(type);
			if (shown != null)
				return shown;
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Waits until each thread now in a method whose "class.method" name starts with the given text has ended, answering its boxes; the event thread, which never ends, is left out. */
	public static void joinThreadsIn(String method) throws Exception {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : e.getValue())
				if ((frame.getClassName() + "." + frame.getMethodName()).startsWith(method) && !e.getKey().getName().startsWith("AWT-EventQueue")) {
					answerBoxesUntilEnd(e.getKey());
					break;
				}
	}

	/** The server's proxy of the given type, but whose method of the given name throws the given exception. */
	public static <T> T failing(Class<T> type, T server, String method, Exception failure) {
		return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			if (m.getName().equals(method))
				throw failure;
			try {
				return m.invoke(server, args);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause();
			}
		}));
	}

	/**
	 * Answers OK to each modal option box that shows until the job's thread ends; gives the last box's message type, or -1.
	 * A box hidden by its answer before the wait of its showing thread began is hidden again, which ends that wait.
	 */
	public static int answerBoxesUntilEnd(Thread job) throws Exception {
		int type = -1;
		while (job.isAlive()) {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				Container content = w instanceof javax.swing.JDialog && w.isDisplayable() && ((javax.swing.JDialog) w).isModal()
						? ((javax.swing.JDialog) w).getContentPane() : null;
				if (content != null && content.getComponentCount() > 0 && content.getComponent(0) instanceof javax.swing.JOptionPane) {
					javax.swing.JOptionPane pane = (javax.swing.JOptionPane) content.getComponent(0);
					type = pane.getMessageType();
					SwingUtilities.invokeAndWait(() -> {
						if (w.isShowing())
							pane.setValue(javax.swing.JOptionPane.OK_OPTION);
						else
							w.setVisible(false);
					});
				}
			}
			job.join(50);
		}
		return type;
	}

	/** A step that connects to a server on this machine. */
	public interface Connect {
		void run() throws java.io.IOException;
	}

	/** Does the step, and again while the server it reaches does not listen yet (up to 30 s). */
	public static void whenListening(Connect connect) throws Exception {
		for (int i = 0;; i++) {
			try {
				connect.run();
				return;
			} catch (java.net.ConnectException notYet) {
				if (i == 300)
					throw notYet;
				Thread.sleep(100);
			}
		}
	}

	public static void click(Container container, String text) {
		for (AbstractButton button : findAll(container, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				button.doClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}
}
