/*
 * Runs the group dialog against a server kept in memory and a directory simulator that takes
 * Kerberos binds. Class setup runs the realm script, copies the ticket it leaves into the current
 * Unix user's default cache, and points the JDK and settings 22 and 23 at that realm and
 * directory. Class teardown stops the directory, removes the ticket and ends the KDC. One test
 * maps a group to a domain group picked in the browse box. The other types the mapping and signs a
 * domain user on for the first time.
 */
package vallanix.admin.resource;

import static belsatec.client.ClientSession.click;
import static belsatec.client.ClientSession.find;
import static belsatec.client.ClientSession.findAll;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import adsim.DirectorySim;
import belsatec.res.ResPermission;
import ralradex.types.RxSettings;
import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxServer;
import rxserver.RxStore;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;
import solmetra.typesg.GroupAttrib;
import solmetra.typesg.User;
import vallanix.module.LoginModule;
import vallanix.tools.ListBuilder;

/** A program group mapped to a domain group picked from the domain's groups, browsed as the signed-on user in the Kerberos realm of stubs/adsim/kdc.sh, and a domain user's first log-in. */
public class ADGroupDlgTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File realm;
	private static File cache;
	private static DirectorySim ad;

	@BeforeClass
	public static void startRealm() throws Exception {
		realm = tmp.newFolder("realm");
		int kdcPort;
		// Port 0 lets the system pick a free port, and the socket is closed at once so the KDC
		// script can bind that number.
		try (ServerSocket socket = new ServerSocket(0)) {
			kdcPort = socket.getLocalPort();
		}
		// The script must exit with 0. It gets the realm folder and the port, and leaves the cc,
		// krb5.conf, ldap.keytab and kdc.pid files read below.
		assertEquals(0, new ProcessBuilder("sh", "stubs/adsim/kdc.sh", realm.getPath(), "" + kdcPort).inheritIO().start().waitFor());
		// the signed-on user's ticket, where the JDK looks for it when KRB5CCNAME is not set
		cache = new File("/tmp/krb5cc_" + new com.sun.security.auth.module.UnixSystem().getUid());
		// Files.copy without a replace option throws if a ticket cache already exists at that
		// path, and that fails the whole class.
		Files.copy(new File(realm, "cc").toPath(), cache.toPath());
		System.setProperty("java.security.krb5.conf", new File(realm, "krb5.conf").getPath());
		ad = new DirectorySim(new File("stubs/adsim/clinic.ldif"));
		// The directory takes Kerberos binds for this service principal, with its key from the
		// keytab the script wrote.
		ad.useKerberos("ldap/localhost@clinic.local", new File(realm, "ldap.keytab").getPath());
		ad.start(0);
		// The directory's port is picked at start, so the address is read after start and written
		// into setting 22, with the realm's domain in 23.
		RxSettings.replaceGS(22, "localhost:" + ad.getPort());
		RxSettings.replaceGS(23, "clinic.local");
	}

	@AfterClass
	public static void stopRealm() throws Exception {
		ad.stop();
		cache.delete();
		// The KDC runs outside the JVM, so it is stopped through the process ID the script wrote;
		// ifPresent skips a process that has already ended.
		ProcessHandle.of(Long.parseLong(Files.readString(new File(realm, "kdc.pid").toPath()).trim())).ifPresent(ProcessHandle::destroy);
	}

	@Test(timeout = 120000)
	public void pickedDomainGroupIsStoredWithTheGroup() throws Exception {
		RxStore store = new RxStore();
		RxServer.addFirstUser(store, "admin", "secret", "Ann", "Admin");
		IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, new ResourceService(store));
		// A null group opens the dialog for a new group. Its first text field takes the name, and
		// the permission list gets one entry.
		GroupAdmDlg added = new GroupAdmDlg(null, null, proxy, false);
		findAll(added.getContentPane(), JTextField.class).getFirst().setText("Reception");
		find(added.getContentPane(), ListBuilder.class).addItem(ResPermission.ADD_PATIENTS);
		// onOK runs on the event thread as a button press would, and getCGroup then holds the
		// stored group with its ID.
		SwingUtilities.invokeAndWait(added::onOK);

		GroupAdmDlg group = new GroupAdmDlg(null, added.getCGroup(), proxy, false);
		// set up here: the click's event class set up on the event thread can deadlock with the X toolkit thread
		Class.forName(MouseEvent.class.getName());
		Timer pick = new Timer(100, e -> { // a click on the Dentists row of the browse box
			for (Window w : Window.getWindows())
				if (w instanceof ADGroupDlg && w.isShowing()) {
					JTable table = find((ADGroupDlg) w, JTable.class);
					// Selects the row whose first column is exactly CN=Dentists, then sends one
					// click at 1,1 to the table before the box's onOK takes the selection.
					for (int row = 0; row < table.getRowCount(); row++)
						if ("CN=Dentists".equals(table.getValueAt(row, 0)))
							table.setRowSelectionInterval(row, row);
					table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
					((ADGroupDlg) w).onOK();
				}
		});
		// The timer's ticks run on the event thread while the click below holds it, so they reach
		// the browse box from inside its loop. The timer stops once the click returns.
		pick.start();
		SwingUtilities.invokeAndWait(() -> click(group.getContentPane(), "Browse AD Groups"));
		pick.stop();
		SwingUtilities.invokeAndWait(group::onOK);
		GroupAttrib query = new GroupAttrib();
		query.setGroupID(added.getCGroup().getGroup().getGroupID());
		// The group's first attribute holds the picked name without its CN= prefix: the row
		// CN=Dentists is stored as Dentists.
		assertEquals("Dentists", proxy.getGroupAttrib(query).getFirst().getStringValue());
	}

	@Test(timeout = 120000)
	public void firstLogInCreatesTheDomainUserInItsMappedGroup() throws Exception {
		RxStore store = new RxStore();
		RxServer.addFirstUser(store, "admin", "secret", "Ann", "Admin");
		IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, new ResourceService(store));
		GroupAdmDlg added = new GroupAdmDlg(null, null, proxy, false);
		findAll(added.getContentPane(), JTextField.class).getFirst().setText("Dentistry");
		find(added.getContentPane(), ListBuilder.class).addItem(ResPermission.ADD_PATIENTS);
		SwingUtilities.invokeAndWait(added::onOK);
		GroupAdmDlg group = new GroupAdmDlg(null, added.getCGroup(), proxy, false);
		// Here the domain group's name is typed into the dialog's field instead of being browsed.
		group.m_adGroupText.setText("Dentists");
		SwingUtilities.invokeAndWait(group::onOK);

		User user = new User();
		user.setUsername("aberg@clinic.local");
		user.setPassword("Secret1");
		// This is the first log-in of a domain user who has no account yet, and the name carries
		// the realm's domain.
		LoginModule.login(proxy, null, true, user, true, false);
		user.setPassword(null);
		// With the password cleared, the account that this log-in created is looked up through the
		// same user object.
		CUser cuser = proxy.getCUser(proxy.getUser(user));
		assertEquals("aberg", cuser.getUser().getAduserName());
		assertEquals("Anna", cuser.getCPerson().getPerson().getFirstName());
		assertEquals("Berg", cuser.getCPerson().getPerson().getLastName());
		// The new account's first membership is the group mapped to Dentists.
		assertEquals(added.getCGroup().getGroup().getGroupID(), cuser.getGroupMemberships().getFirst().getGroupID());
	}
}
