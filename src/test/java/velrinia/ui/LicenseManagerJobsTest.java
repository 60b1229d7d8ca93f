/*
 * These tests drive the licence panels and dialogs against a dynamic ILicenseProxy that logs each
 * call and answers from in-memory lists of licence and user records. Private Swing fields are
 * reached by reflection to fill text, click buttons and read table rows. lastArgument then shows
 * what the component sent to the proxy. A class-wide AWT listener presses OK on every message box
 * so that modal loops end, and user.home points at a temporary directory.
 */
package velrinia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import belsatec.client.ClientSession;
import belsatec.uikit.RxTable;
import obrera.iserver.ILicenseProxy;
import obrera.tools.LicenseFile;
import obrera.types.CLicUser;
import obrera.types.CLicense;
import obrera.types.CModule;
import obrera.typesg.LicUser;
import obrera.typesg.LicUserPerm;
import obrera.typesg.License;
import velrinia.res.LicResource;

/**
 * The licence manager's jobs behind the refused log-in: its panels and dialogs work on records that
 * the test's own proxy answers with, and every message box is answered OK.
 */
public class LicenseManagerJobsTest
{
	/**
	 * Each entry is {method name, first argument or null}, kept in call order.
	 */
	private final List<Object[]> m_Calls = new ArrayList<Object[]>();
	private final LinkedList<CLicense> m_Records = new LinkedList<CLicense>();
	private final LinkedList<CLicUser> m_Users = new LinkedList<CLicUser>();

	/**
	 * Select calls return copies of the stored lists. deleteCLicense removes by equals and returns
	 * whether it did. selectLicUser needs at least one stored user, because getFirst throws on an
	 * empty list. Other methods returning int answer 7, those returning LinkedList answer an empty
	 * list, and the rest answer null.
	 */
	private final ILicenseProxy m_Proxy = (ILicenseProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { ILicenseProxy.class }, (p, m, a) -> {
				m_Calls.add(new Object[] { m.getName(), a == null ? null : a[0] });
				switch (m.getName()) {
				case "selectCLicense": case "selectCLicenseHistory": return new LinkedList<CLicense>(m_Records);
				case "selectCLicUser": return new LinkedList<CLicUser>(m_Users);
				case "selectLicUser": return new LinkedList<LicUser>(java.util.Arrays.asList(m_Users.getFirst().getUser()));
				case "deleteCLicense": return m_Records.remove(a[0]);
				default: return m.getReturnType() == int.class ? 7 : m.getReturnType() == LinkedList.class ? new LinkedList<Object>() : null;
				}
			});

	@BeforeClass
	public static void answerMessageBoxes() throws Exception
	{
		// Files the components write under the home directory land in this temporary directory.
		System.setProperty("user.home", Files.createTempDirectory("licmgr").toString());
		// On each opened window, every JOptionPane inside it gets OK as its value, and setting the
		// value ends a dialog built by JOptionPane.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED)
				for (JOptionPane pane : ClientSession.findAll((Container) e.getSource(), JOptionPane.class))
					pane.setValue(JOptionPane.OK_OPTION);
		}, AWTEvent.WINDOW_EVENT_MASK);
	}

	/** Runs on the event thread, where a message box's modal loop is pumped while it is answered. */
	private static void edt(Runnable r) throws Exception
	{
		// invokeAndWait blocks the test thread until r has finished; it must not itself be called
		// on the event thread.
		javax.swing.SwingUtilities.invokeAndWait(r);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception
	{
		// getDeclaredField searches only the runtime class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/**
	 * The record is also stored, so later select calls return it.
	 */
	private CLicense record(String serial, String name)
	{
		License license = new License();
		license.setSerialNumber(serial);
		license.setName(name);
		license.setOrderNumber("ORD-" + serial);
		license.setStatus(1);
		CLicense clicense = new CLicense(license, new LinkedList<CModule>());
		m_Records.add(clicense);
		return clicense;
	}

	/**
	 * Yields the argument of the latest call to method, or null if there was none.
	 */
	private Object lastArgument(String method)
	{
		Object found = null;
		for (Object[] call : m_Calls)
			if (call[0].equals(method)) found = call[1];
		return found;
	}

	@Test
	public void findShowHistoryAndDeleteLicences() throws Exception
	{
		record("SN-1", "Clinic A");
		record("SN-12", "Clinic B");
		LicensePanel panel = new LicensePanel(null, m_Proxy, null, null);
		this.<JComboBox<?>>field(panel, "m_FindByCombo").setSelectedItem(LicResource.L_FindBySerialNumber);
		this.<JTextField>field(panel, "m_FindField").setText("SN-1");
		this.<JButton>field(panel, "m_FindButton").doClick();
		// The search text is wrapped in %% on both sides; "SN-1" becomes "%%SN-1%%". The proxy
		// ignores the filter, so both records come back.
		assertEquals("%%SN-1%%", ((License) lastArgument("selectCLicense")).getSerialNumber());
		RxTable table = field(panel, "m_LicenseTable");
		assertEquals(2, table.getRowCount());

		table.setRowSelectionInterval(1, 1);
		this.<JButton>field(panel, "m_HistoryButton").doClick();
		assertEquals(3, this.<RxTable>field(panel, "m_HistoryTable").getRowCount()); // the licence and its history

		// Delete opens a message box, so it runs on the event thread, where that box's modal loop
		// is pumped and the listener answers it.
		edt(this.<JButton>field(panel, "m_DeleteButton")::doClick);
		assertEquals("Clinic B", ((CLicense) lastArgument("deleteCLicense")).getLicense().getName());
		assertEquals(1, table.getRowCount());
	}

	@Test
	public void writesTheSelectedLicenceFile() throws Exception
	{
		record("SN-7", "Clinic C");
		LicensePanel panel = new LicensePanel(null, m_Proxy, null, null);
		// No search text is set; the proxy returns the stored record anyway.
		this.<JButton>field(panel, "m_FindButton").doClick();
		this.<RxTable>field(panel, "m_LicenseTable").setRowSelectionInterval(0, 0);
		File file = new File(System.getProperty("user.home"), "written.lic");
		velrinia.tools.ConfigEditor.getInstance().set(file.getPath());
		// the click starts the thread that writes the file and ends with the box that tells it was written
		this.<JButton>field(panel, "m_FileButton").doClick();
		// Each thread named with the CreateFileThread prefix goes to answerBoxesUntilEnd before
		// the file is read back.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("CreateFileThread"))
				ClientSession.answerBoxesUntilEnd(t);
		assertEquals("Clinic C", new LicenseFile(file).read().getLicense().getName());
	}

	@Test
	public void createsAndUpgradesLicences() throws Exception
	{
		CLicUser user = new CLicUser(new LicUser(), new LinkedList<LicUserPerm>());
		LicenseDlg create = new LicenseDlg(null, m_Proxy, (obrera.iserver.ILeanProxy) null, null, user);
		this.<JTextField>field(create, "m_OrderNumberField").setText("ORD-9");
		((JTextField) this.<Object[]>field(create, "m_Comps")[3]).setText("New Clinic");
		create.onOK();
		CLicense inserted = (CLicense) lastArgument("insertCLicense");
		assertEquals("New Clinic", inserted.getLicense().getName());
		// 7 is the proxy's answer to int-returning calls, and the test expects the inserted
		// licence to carry it as its ID.
		assertEquals(7, inserted.getLicense().getLicenseID());

		// Passing an existing record makes this dialog an upgrade, sent through updateCLicense.
		LicenseDlg upgrade = new LicenseDlg(null, m_Proxy, null, record("SN-9", "Old Clinic"), user);
		upgrade.onOK();
		assertEquals("Old Clinic", ((CLicense) lastArgument("updateCLicense")).getLicense().getName());
	}

	@Test
	public void listsAndAddsLicenceManagerUsers() throws Exception
	{
		LinkedList<LicUserPerm> perms = new LinkedList<LicUserPerm>();
		perms.add(new LicUserPerm());
		m_Users.add(new CLicUser(new LicUser(), perms));
		UserPanel panel = new UserPanel(null, m_Proxy);
		RxTable users = field(panel, "m_UserTable");
		assertEquals(1, users.getRowCount());
		users.setRowSelectionInterval(0, 0);
		// The selected user has one permission, so its table shows one row.
		assertEquals(1, this.<RxTable>field(panel, "m_PermissionTable").getRowCount());

		UserDlg dlg = new UserDlg(null, m_Proxy);
		Object[] comps = field(dlg, "m_Comps");
		// Fields 0 to 3 get "u0" to "u3"; field 2 is expected to become the username.
		for (int i = 0; i < 4; i++)
			((JTextField) comps[i]).setText("u" + i);
		dlg.onOK();
		assertEquals("u2", ((CLicUser) lastArgument("insertCLicUser")).getUser().getUsername());
	}

	@Test
	public void editingAUserKeepsTheStoredPassword() throws Exception
	{
		LicUser stored = new LicUser();
		stored.setFirstName("First");
		stored.setLastName("Last");
		stored.setUsername("lic");
		stored.setPassword(belsatec.tools.RxCr.crypt("pw-1"));
		UserDlg dlg = new UserDlg(null, m_Proxy, new CLicUser(stored, new LinkedList<LicUserPerm>()));
		dlg.onOK(); // the password field is left as the dialog filled it
		// The stored password is already crypted, and it must come through unchanged rather than
		// be crypted a second time.
		assertEquals(stored.getPassword(), this.<CLicUser>field(dlg, "m_CLicUserNew").getUser().getPassword());
	}

	@Test
	public void logsInOnlyWithTheUsersPassword() throws Exception
	{
		LicUser stored = new LicUser();
		stored.setUsername("lic");
		stored.setPassword(belsatec.tools.RxCr.crypt("pw-1"));
		m_Users.add(new CLicUser(stored, new LinkedList<LicUserPerm>()));
		// A wrong password must fail and the right one pass, each time in a fresh dialog under a
		// new frame.
		for (String typed : new String[] { "wrong", "pw-1" }) {
			LoginDlg dlg = new LoginDlg(new javax.swing.JFrame("Licences"), m_Proxy);
			this.<JTextField>field(dlg, "m_UsernameField").setText("lic");
			this.<JTextField>field(dlg, "m_PasswordField").setText(typed);
			// The login runs on the event thread, so any message box it opens can be answered.
			edt(dlg::onOK);
			assertEquals(typed.equals("pw-1"), dlg.passed());
		}
	}
}
