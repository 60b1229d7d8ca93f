/*
 * Starts a new directory simulator from the clinic LDIF before each test and stops it after.
 * Settings 22 and 23 are pointed at its address and domain.
 */
package vallanix.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import adsim.DirectorySim;
import ralradex.types.RxSettings;

/** Log-in of an Active Directory user, checked by the domain (settings 22, 23) with a bind. */
public class ADSignInTest {

	private DirectorySim ad;

	@Before
	public void startDirectory() throws Exception {
		ad = new DirectorySim(new File("stubs/adsim/clinic.ldif"));
		ad.start(0);
		RxSettings.replaceGS(22, "localhost:" + ad.getPort());
		RxSettings.replaceGS(23, "clinic.local");
	}

	@After
	public void stopDirectory() throws Exception {
		ad.stop();
	}

	@Test
	public void domainAcceptsOnlyTheUsersOwnPassword() {
		// Three cases: the right password, a wrong one, and a name the directory doesn't hold.
		assertTrue(LoginModule.authenticateADUser("aberg", "Secret1"));
		assertFalse(LoginModule.authenticateADUser("aberg", "Secret2"));
		assertFalse(LoginModule.authenticateADUser("nobody", "Secret1"));
	}
}
