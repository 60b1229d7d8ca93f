/*
 * Tests signing in to a cloud account against a local cloud simulator. The first test fills in and
 * confirms the log-in box, then reloads the user from the resource proxy to check that the account
 * and the key pair were stored. The second test first puts a different public key in the cloud, so
 * the user's own pair conflicts with it. A window listener then answers the boxes that open, and
 * the test checks that the new public key reached the cloud and the new pair was written to the
 * edited user. Each test starts its own simulator and stops it in finally, even when an assertion
 * fails.
 */
package vallanix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.client.ClientSession;
import belsatec.cloud.CloudTools;
import belsatec.cloud.ICloudServices;
import belsatec.ddx.DDXSenderTest;
import belsatec.uikit.RxTextField;
import cloudsim.CloudServiceSim;
import ralradex.tools.KeysGenerator;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

/** The user's cloud account: signing in from the cloud log-in box makes the key pair, keeps account and keys with the user and puts the public key in the cloud. */
public class CloudLoginDlgTest {

	/**
	 * A new folder for each test, so the simulator's data from one test is not seen by the other.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void signInStoresTheAccountAndAKeyPair() throws Exception {
		// The port is random, from 20000 to 31999, which makes a clash with a port still held by
		// another run less likely.
		CloudServiceSim sim = new CloudServiceSim(20000 + new java.util.Random().nextInt(12000), tmp.newFolder("cloud"));
		sim.addAccount("dentist@clinic.test", "pw1");
		sim.start();
		try {
			ClientSession session = ClientSession.get();
			// Seeds the session's settings with localhost and the simulator's port, so the
			// client's cloud calls reach this simulator.
			DDXSenderTest.seedSettings(session, "900", "localhost", "901", "" + sim.getPort());
			CUser user = session.app.getCurrentUser();
			// An array, so the lambda running on the event thread can hand the result back to the
			// test thread.
			boolean[] connected = new boolean[1];
			// The dialog is built, filled and confirmed on the event thread, and invokeAndWait
			// makes the test wait until onOK has returned.
			SwingUtilities.invokeAndWait(() -> {
				CloudLoginDlg dlg = new CloudLoginDlg(session.app, user, "", false, false);
				ClientSession.find(dlg.getContentPane(), RxTextField.class).setText("dentist@clinic.test");
				ClientSession.find(dlg.getContentPane(), JPasswordField.class).setText("pw1");
				dlg.onOK();
				connected[0] = dlg.isConnectionOk();
			});
			assertTrue(connected[0]);
			User query = new User();
			query.setUsername(user.getUser().getUsername());
			// Reads the user back through the resource proxy by username, so the checks below see
			// what was stored and not only the in-memory object.
			CPerson stored = session.app.getResourceProxy().getCUser(session.app.getResourceProxy().getUser(query)).getCPerson();
			assertEquals("dentist@clinic.test", stored.getCloudUserName());
			// The password is stored encrypted and must decrypt back to the typed one.
			assertEquals("pw1", CloudTools.decryptCloudUserPassword(stored.getCloudPassword()));
			assertEquals(stored.getPublicKey(), ((ICloudServices) session.app.getServiceProvider(ICloudServices.class)).getUsersPublicKey("dentist@clinic.test"));
			// Encrypting with the stored public key and decrypting with the stored private key
			// only round-trips if the two keys form a pair.
			assertEquals("case key", CloudTools.decryptPassword(CloudTools.encryptPassword("case key", stored.getPublicKey()), stored.getPrivateKey()));
		} finally {
			sim.stop();
		}
	}

	/** The user's keys differ from the one in the cloud; choosing to generate new keys puts the new public key in the cloud and lets the user be saved with the new pair. */
	@Test(timeout = 120000)
	public void newKeysGeneratedOnAKeyConflictAreSavedWithTheUser() throws Exception {
		CloudServiceSim sim = new CloudServiceSim(20000 + new java.util.Random().nextInt(12000), tmp.newFolder("cloud"));
		sim.addAccount("dentist@clinic.test", "pw1");
		sim.start();
		// Acts only on WINDOW_OPENED. A pane with its own options gets the second option, and any
		// other pane gets YES_OPTION.
		AWTEventListener generate = e -> { // "generate new keys" in the conflict box, then yes when asked again
			if (e.getID() == WindowEvent.WINDOW_OPENED)
				for (JOptionPane pane : ClientSession.findAll((Container) e.getSource(), JOptionPane.class))
					pane.setValue(pane.getOptions() != null ? pane.getOptions()[1] : JOptionPane.YES_OPTION);
		};
		try {
			ClientSession session = ClientSession.get();
			DDXSenderTest.seedSettings(session, "900", "localhost", "901", "" + sim.getPort());
			ICloudServices cloud = (ICloudServices) session.app.getServiceProvider(ICloudServices.class);
			// A separate pair, signed in and set as the account's cloud key, so that it differs
			// from the user's own pair below. Both calls must return 200.
			KeysGenerator cloudKeys = new KeysGenerator();
			cloudKeys.createKeys();
			assertEquals(200, cloud.setAuthenticated("dentist@clinic.test", "pw1"));
			assertEquals(200, cloud.setUsersPublicKey(cloudKeys.getPublicKey(), "dentist@clinic.test", "pw1"));
			KeysGenerator ownKeys = new KeysGenerator();
			ownKeys.createKeys();
			CUser user = session.app.getCurrentUser();
			user.getCPerson().setCloudUserName("dentist@clinic.test");
			user.getCPerson().setCloudPassword(CloudTools.encryptCloudUserPassword("pw1"));
			user.getCPerson().setPublicKey(ownKeys.getPublicKey());
			user.getCPerson().setPrivateKey(ownKeys.getPrivateKey());
			// A fresh, empty person around the same User. validateCloudValues fills it in, so the
			// checks read the new keys from here.
			CUser edited = new CUser(new CPerson(new Person(), new LinkedList<PersonAttrib>(), null), user.getUser(), null, null);
			// Added just before the validation and removed in finally, so it answers only this
			// test's boxes and no later ones.
			Toolkit.getDefaultToolkit().addAWTEventListener(generate, AWTEvent.WINDOW_EVENT_MASK);
			boolean[] valid = new boolean[1];
			SwingUtilities.invokeAndWait(() -> { // as the user dialog's OK validates the user
				CloudConnector connector = new CloudConnector(session.app);
				connector.setUser(user);
				valid[0] = connector.validateCloudValues(edited);
			});
			assertTrue(valid[0]);
			CPerson saved = edited.getCPerson();
			// The cloud's key now equals the saved one, so the pair made earlier by cloudKeys was
			// replaced.
			assertEquals(saved.getPublicKey(), cloud.getUsersPublicKey("dentist@clinic.test"));
			assertEquals("case key", CloudTools.decryptPassword(CloudTools.encryptPassword("case key", saved.getPublicKey()), saved.getPrivateKey()));
		} finally {
			Toolkit.getDefaultToolkit().removeAWTEventListener(generate);
			sim.stop();
		}
	}
}
