/*
 * Tests LoginModule.login against a fresh ResourceService holding one user, nina, whose password
 * is stored through RxCr.crypt and dated today. setUp also puts the lock-out limit into the store
 * as setting 17 and loads the global settings through a BaseService proxy, so login reads the
 * limit from RxSettings. Because @Before runs before each test, every test starts with a new store
 * and a zero failure count.
 */
package vallanix.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;

import belsatec.tools.RxCr;

import vallanix.res.ResResource;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import rxserver.BaseService;
import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxServer;
import rxserver.RxStore;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.types.ChangePasswordException;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

public class LoginModuleTest {

	private IResourceProxy m_Proxy;

	@Before
	public void setUp() throws Exception {
		RxStore store = new RxStore();
		ResourceService service = new ResourceService(store);
		Person person = new Person();
		person.setFirstName("Nina");
		person.setLastName("Nurse");
		CPerson cperson = new CPerson(person, new LinkedList<PersonAttrib>(), null);
		// The password update date starts at today, so an age check starts from zero days.
		cperson.setAttrib(CPerson.AT_IS_USER, 1);
		cperson.setAttrib(CPerson.AT_PWD_UPDATE_DATE, RxTimeTools.getDateInt());
		User user = new User();
		user.setUsername("nina");
		user.setPassword(RxCr.crypt("secret1"));
		service.insertUser(new CUser(cperson, user, new LinkedList<GroupMembership>(), null));
		m_Proxy = ProxyDispatcher.create(IResourceProxy.class, service);
		// RxSettings is static, so resetting this to 0 before each test undoes the 3 that the age
		// test sets.
		RxSettings.replaceGN(3, 0);
		// the lock-out limit given as the server's start gives it (-Dsetting.17=3), read as the client reads it at log-in
		RxServer.addSetting(store, 17, "3");
		RxSettings.setGlobalSettings(ProxyDispatcher.create(IBaseProxy.class, new BaseService(store)).selectGlobalSettings());
	}

	private CUser login(String password) throws Exception {
		User user = new User();
		user.setUsername("nina");
		user.setPassword(password);
		return LoginModule.login(m_Proxy, null, true, user, false, false);
	}

	/**
	 * Fails if login returns; any exception other than IncorrectUserException propagates out of
	 * the test.
	 */
	private void assertRefused(String password, String message) throws Exception {
		try {
			login(password);
			fail("log-in accepted");
		}
		catch (IncorrectUserException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void wrongPasswordsAreCountedUpToTheLockOut() throws Exception {
		assertRefused("wrong", ResResource.E_INCORRECT_PASSWORD);
		assertRefused("wrong", ResResource.E_INCORRECT_PASSWORD);
		// a right password below the limit logs in and clears the count
		assertNotNull(login("secret1"));
		// Trace with a limit of 3: two wrong tries, then the right one resets the count. Three
		// more wrong tries reach the limit, so the fourth try is refused for too many wrong
		// passwords even though the password is right.
		for (int n = 0; n < 3; n++) {
			assertRefused("wrong", ResResource.E_INCORRECT_PASSWORD);
		}
		assertRefused("secret1", ResResource.E_TOO_MANY_WRONG_PASSWORDS);
		// the account is marked for a password reset
		User query = new User();
		query.setUsername("nina");
		// Attribute 107 of the stored person must read 1 after the lock-out.
		assertEquals(1, m_Proxy.getCUser(m_Proxy.getUser(query)).getCPerson().getAttribInteger(107).intValue());
	}

	@Test
	public void passwordOlderThanTheMaximumAgeMustBeChanged() throws Exception {
		RxSettings.replaceGN(3, 3);
		login("secret1"); // the first log-in stores the password attributes
		User query = new User();
		query.setUsername("nina");
		CPerson stored = m_Proxy.getCUser(m_Proxy.getUser(query)).getCPerson();
		CPerson aged = stored.clone();
		// Four days back as a yyyyMMdd integer, one day past the maximum age of 3 set above.
		aged.setAttrib(CPerson.AT_PWD_UPDATE_DATE, Integer.parseInt(java.time.LocalDate.now().minusDays(4)
				.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE)));
		// updateCPerson takes the stored copy and the changed one, which is why stored is cloned
		// rather than edited.
		m_Proxy.updateCPerson(stored, aged);
		try {
			login("secret1");
			fail("log-in accepted");
		}
		catch (ChangePasswordException e) {
			assertEquals(ResResource.E_CHANGE_PASSWORD, e.getMessage());
		}
	}
}
