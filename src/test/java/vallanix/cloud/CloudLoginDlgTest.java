package vallanix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.User;

/** The user's cloud account: signing in from the cloud log-in box makes the key pair, keeps account and keys with the user and puts the public key in the cloud. */
public class CloudLoginDlgTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void signInStoresTheAccountAndAKeyPair() throws Exception {
		// A port chosen at random from 20000 to 31999.
		CloudServiceSim sim = new CloudServiceSim(20000 + new java.util.Random().nextInt(12000), tmp.newFolder("cloud"));
		// The account and password that the dialog below signs in with.
		sim.addAccount("dentist@clinic.test", "pw1");
		sim.start();
		try {
			ClientSession session = ClientSession.get();
			// The client's settings get the simulator's host and port.
			DDXSenderTest.seedSettings(session, "900", "localhost", "901", "" + sim.getPort());
			CUser user = session.app.getCurrentUser();
			boolean[] connected = new boolean[1];
			SwingUtilities.invokeAndWait(() -> {
				CloudLoginDlg dlg = new CloudLoginDlg(session.app, user, "", false, false);
				ClientSession.find(dlg.getContentPane(), RxTextField.class).setText("dentist@clinic.test");
				ClientSession.find(dlg.getContentPane(), JPasswordField.class).setText("pw1");
				// onOK runs on the event thread, like a real button press.
				dlg.onOK();
				connected[0] = dlg.isConnectionOk();
			});
			assertTrue(connected[0]);
			User query = new User();
			query.setUsername(user.getUser().getUsername());
			CPerson stored = session.app.getResourceProxy().getCUser(session.app.getResourceProxy().getUser(query)).getCPerson();
			assertEquals("dentist@clinic.test", stored.getCloudUserName());
			// The cloud password is stored encrypted and must decrypt back to pw1.
			assertEquals("pw1", CloudTools.decryptCloudUserPassword(stored.getCloudPassword()));
			// The public key kept with the user must be the one the cloud returns for the account.
			assertEquals(stored.getPublicKey(), ((ICloudServices) session.app.getServiceProvider(ICloudServices.class)).getUsersPublicKey("dentist@clinic.test"));
			// A round trip through encryptPassword and decryptPassword proves the stored public
			// and private keys form a pair.
			assertEquals("case key", CloudTools.decryptPassword(CloudTools.encryptPassword("case key", stored.getPublicKey()), stored.getPrivateKey()));
		} finally {
			// The simulator is stopped even when an assertion fails.
			sim.stop();
		}
	}
}
