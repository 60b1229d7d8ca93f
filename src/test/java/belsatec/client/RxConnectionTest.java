/*
 * Starts one RxServer on a free local port with a single admin user before all tests, opens one
 * RxConnection to it, and closes both after the last test. Each test gets a typed proxy from the
 * shared session through proxy() and checks one kind of job: users, patients, images, devices and
 * sessions, global settings, materials, DICOM verification and the licence calls. All tests write
 * into the same store. So each test checks records it inserted itself, found by id, by a name no
 * other test uses, or by its own patient id.
 */
package belsatec.client;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.LinkedList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import belsatec.tools.RxCr;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.Material;

import ixdanex.iserver.ISchedulerProxy;

import ralradex.iserver.IBaseProxy;
import ralradex.typesg.GlobalSetting;

import rxserver.RxServer;
import rxserver.RxStore;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CDevice;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CSessionData;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

import valroro.iserver.IDicomProxy;
import valroro.types.IDicomResponseLogger;

import zendania.iserver.IRomexisProxy;

/** The client's connection to the server replacement on a loopback port, one job per proxy family. */
public class RxConnectionTest {

	/**
	 * Shared by every test; created in startServer and stopped in stopServer.
	 */
	private static RxServer s_Server;
	private static RxConnection s_Connection;

	/**
	 * Binds port 0 to get an unused port from the system, then closes the socket so the real
	 * listener can take that number.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		int port = freePort();
		RxStore store = new RxStore();
		RxServer.addFirstUser(store, "admin", "secret", "First", "User");
		s_Server = new RxServer(store, port);
		s_Server.start();
		s_Connection = new RxConnection("127.0.0.1", String.valueOf(port), "test-ws");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		s_Connection.close();
		s_Server.stop();
	}

	/**
	 * Class.cast makes a proxy of the wrong type fail here with a ClassCastException instead of
	 * later in the test.
	 */
	private static <T> T proxy(Class<T> type) throws Exception {
		return type.cast(s_Connection.getSession().getProxy(type));
	}

	@Test
	public void everyProxyServedBySession() throws Exception {
		// The loop casts each proxy to IRomexisProxy to call isAlive; the type's simple name in
		// the message shows which one failed.
		Class<?>[] types = { IBaseProxy.class, IResourceProxy.class, IImagingProxy.class, IDentalRecordProxy.class,
				IDicomProxy.class, ISchedulerProxy.class };
		for (Class<?> type : types)
			assertTrue(type.getSimpleName(), ((IRomexisProxy) proxy(type)).isAlive());
	}

	@Test
	public void userInsertedThenSelectedByName() throws Exception {
		IResourceProxy resources = proxy(IResourceProxy.class);
		User query = new User();
		query.setUsername("admin");
		User first = resources.getUser(query);
		// Given the stored hash and the plain password, crypt must return the stored hash again,
		// so the first user's password is kept in crypted form and matches "secret".
		assertEquals(first.getPassword(), RxCr.crypt(first.getPassword(), "secret"));
		assertTrue(resources.getCUser(first).hasPermission(CUser.PERM_MANAGE_USERS));

		Person person = new Person();
		person.setLastName("Nurse");
		User user = new User();
		user.setUsername("nurse");
		CUser inserted = resources.insertUser(new CUser(new CPerson(person, new LinkedList<PersonAttrib>(), null), user, null, null));
		query.setUsername("nurse");
		// The same query object is reused with the new name; exactly one match proves the name
		// occurs only once in the store.
		LinkedList<User> found = resources.selectUser(query);
		assertEquals(1, found.size());
		assertEquals(inserted.getUser().getUserID(), found.getFirst().getUserID());
		assertEquals("Nurse", resources.getCUser(found.getFirst()).getLastName());
	}

	@Test
	public void patientInsertedAndFound() throws Exception {
		IResourceProxy resources = proxy(IResourceProxy.class);
		Person person = new Person();
		person.setFirstName("Ann");
		person.setLastName("Smith");
		CPatient patient = resources.insertCPatient(new CPatient(person, new LinkedList<PersonAttrib>(), null));
		Person query = new Person();
		// % acts as a wildcard, and the lower-case pattern must still find "Smith", so the search
		// ignores case.
		query.setLastName("smi%");
		ArrayList<CPatient> found = resources.selectCPatient(query, false, null);
		assertEquals(1, found.size());
		assertEquals(patient.getPersonID(), found.get(0).getPersonID());
		assertEquals("Ann", found.get(0).getPerson().getFirstName());
	}

	@Test
	public void imageInsertedAndReadBackWithBytes() throws Exception {
		IImagingProxy imaging = proxy(IImagingProxy.class);
		Person person = new Person();
		person.setLastName("Imaged");
		CPatient patient = proxy(IResourceProxy.class).insertCPatient(new CPatient(person, new LinkedList<PersonAttrib>(), null));
		ImageInfo info = new ImageInfo();
		info.setImageFormat("png");
		info.setImageType(1);
		byte[] bytes = { 1, 2, 3, 4, 5 };
		CImage inserted = imaging.insertImage(patient, null, new CImage(info, null), bytes, 1, false);

		ImageInfo query = new ImageInfo();
		query.setPatientID(patient.getPersonID());
		LinkedList<ImageInfo> infos = imaging.getImageInfos(query);
		assertEquals(1, infos.size());
		assertEquals(inserted.getImageID(), infos.getFirst().getImageID());
		// The same five bytes must come back by three routes: the listed info, the original data
		// call, and the query info that has only the patient id set.
		assertArrayEquals(bytes, imaging.getCImage(infos.getFirst(), true, false).getArrImage());
		assertArrayEquals(bytes, imaging.getOrigImageData(inserted));
		assertArrayEquals(bytes, imaging.getCImage(query, true, false).getArrImage());
	}

	@Test
	public void workstationMonitoredWithItsSession() throws Exception {
		IResourceProxy resources = proxy(IResourceProxy.class);
		// Registers this workstation under a new name and returns its device; the checks below
		// look for that device id.
		Device pc = resources.setClientName("monitored-ws");
		User query = new User();
		query.setUsername("admin");
		// A current user is set so that the session for this device has a user, which the sessions
		// check below requires.
		resources.setCurrentUser(resources.getCUser(resources.getUser(query)));
		boolean listed = false;
		for (CDevice device : resources.getCDevices())
			listed |= device.getDeviceID() == pc.getDeviceID();
		assertTrue(listed);
		boolean loggedIn = false;
		for (CSessionData session : resources.getSessions())
			loggedIn |= session.m_ClientPC.getDeviceID() == pc.getDeviceID() && session.m_CUser != null;
		assertTrue(loggedIn);
		// After inactivation the device must no longer appear in the device list.
		resources.inactivateDevice(pc);
		for (CDevice device : resources.getCDevices())
			assertFalse(device.getDeviceID() == pc.getDeviceID());
	}

	@Test
	public void globalSettingReplacedAndRead() throws Exception {
		IBaseProxy base = proxy(IBaseProxy.class);
		GlobalSetting setting = new GlobalSetting();
		// Key 17 is written twice with different values; replace must update in place, so exactly
		// one row with the last value remains.
		setting.setSKey(17);
		setting.setIntValue(3);
		base.replaceGlobalSettingValue(setting);
		setting.setIntValue(5);
		base.replaceGlobalSettingValue(setting);
		int count = 0;
		for (GlobalSetting saved : base.selectGlobalSettings()) {
			if (saved.getSKey() == 17) {
				count++;
				assertEquals(5, saved.getIntValue());
			}
		}
		assertEquals(1, count);
	}

	@Test
	public void materialInsertedThenSelected() throws Exception {
		IDentalRecordProxy record = proxy(IDentalRecordProxy.class);
		Material material = new Material();
		material.setProductName("Composite");
		Material inserted = record.insertMaterial(material);
		// The newest material must be the last one in the returned list, with the id returned on
		// insert.
		assertEquals("Composite", record.selectMaterials().getLast().getProductName());
		assertEquals(inserted.getMaterialID(), record.selectMaterials().getLast().getMaterialID());
	}

	/** The client's callback, as belsatec.ui.DicomVerificationReporter is, keeping the status. */
	private static class StatusLog extends UnicastRemoteObject implements IDicomResponseLogger {
		/**
		 * Starts at -1 so a missing report fails the test; volatile because reportStatus runs on
		 * an RMI thread while the test thread reads the field.
		 */
		volatile int m_Status = -1;

		/**
		 * The UnicastRemoteObject constructor exports the object, which is why it can throw
		 * RemoteException.
		 */
		StatusLog() throws RemoteException {
		}

		public void setLogText(String text) {
		}

		public void reportStatus(int status) {
			m_Status = status;
		}
	}

	@Test
	public void dicomPeerVerifiedByServer() throws Exception {
		int port = freePort();
		// Starts the storescp program on the free port as a DICOM peer with AE title PEER; the
		// program must be on the PATH.
		Process peer = new ProcessBuilder("storescp", "--aetitle", "PEER", String.valueOf(port)).start();
		StatusLog log = new StatusLog();
		try {
			// Tries up to 50 times, 100 ms apart (about five seconds), until the peer accepts a
			// connection; the loop ends either way and the verification reports the outcome.
			for (int n = 0; n < 50; n++) {
				try (Socket probe = new Socket("127.0.0.1", port)) {
					break;
				} catch (java.io.IOException e) {
					Thread.sleep(100);
				}
			}
			// The server, calling itself SERVER, verifies the peer and reports the status to log;
			// 0 means success.
			proxy(IDicomProxy.class).doVerification("127.0.0.1", port, null, "PEER", "SERVER", 0, log);
			assertEquals(0, log.m_Status);
		} finally {
			// Runs even when the test fails: stops the peer process and unexports the callback so
			// no RMI export is left behind.
			peer.destroy();
			UnicastRemoteObject.unexportObject(log, true);
		}
	}

	@Test
	public void licenceQuestionsRefused() throws Exception {
		// This server answers false to every licence and module question.
		assertFalse(s_Connection.isModuleOrFeatureLicensed(1));
		assertFalse(s_Connection.acquireLicense());
		assertFalse(s_Connection.acquireModule(1));
		assertFalse(s_Connection.activateLicenseManual("response"));
	}
}
