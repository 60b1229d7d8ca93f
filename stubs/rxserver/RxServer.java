/*
 * Stands in for the application server that the client (belsatec.client.RxConnection) reaches
 * over SSL RMI, which is not part of this tree and can't be had. It serves the server object,
 * the sessions and their proxies from one in-memory store, on a loopback port.
 *
 * Start: java [-Dsetting.KEY=VALUE ...] rxserver.RxServer <port> <user name> <password> [<first name> <last name>]
 * Each -Dsetting.KEY=VALUE is kept as global setting KEY (for example 900/901, the cloud service's host and port).
 * The store starts with that one user (administrator group, password hashed as the login
 * checks it) and the installation's floor plan 1, a blank placeholder image (the clinic
 * monitoring needs at least one floor plan), the clinical content in its plainest form (the
 * dental record's menu roots, all empty, stored through Obfuscator as the record reads it), and
 * nothing else.
 */
package rxserver;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import belsatec.tools.RxCr;

import ralradex.tools.RxTimeTools;

import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Group;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.GroupPermission;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

import zendania.iserver.IRomexisServer;
import zendania.iserver.IRomexisSession;
import zendania.rmissl.RMISSLClientSocketFactory;

public class RxServer implements IRomexisServer {

	private final RxStore m_Store;
	private final int m_Port;
	private final RMISSLClientSocketFactory m_Csf = new RMISSLClientSocketFactory();
	private final LoopbackSSLServerSocketFactory m_Ssf;
	private Registry m_Registry;

	public RxServer(RxStore store, int port) throws Exception {
		m_Store = store;
		m_Port = port;
		m_Ssf = new LoopbackSSLServerSocketFactory();
	}

	/**
	 * Creates the registry on the port and binds the server object under its name. The objects
	 * of this process are announced at the loopback address, where the server listens.
	 */
	public void start() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		m_Registry = LocateRegistry.createRegistry(m_Port, m_Csf, m_Ssf);
		UnicastRemoteObject.exportObject(this, m_Port, m_Csf, m_Ssf);
		m_Registry.rebind(RX_SERVER_NAME, this);
	}

	public void stop() throws Exception {
		m_Registry.unbind(RX_SERVER_NAME);
		UnicastRemoteObject.unexportObject(this, true);
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	public IRomexisSession getSession(String token) throws java.rmi.RemoteException {
		RxSession session = new RxSession(m_Store, m_Port, m_Csf, m_Ssf);
		UnicastRemoteObject.exportObject(session, m_Port, m_Csf, m_Ssf);
		return session;
	}

	/** Adds the first user: an administrator (permission code 1, all rights) who logs in with the password. */
	public static void addFirstUser(RxStore store, String userName, String password, String firstName,
			String lastName) throws Exception {
		Group group = new Group();
		group.setGroupName("Administrators");
		store.insert(ResourceService.GROUP, "setGroupID", group);
		GroupPermission permission = new GroupPermission();
		permission.setGroupID(group.getGroupID());
		permission.setPermissionCode(CUser.PERM_ALL);
		store.insert(ResourceService.PERMISSION, "setPermissionID", permission);

		Person person = new Person();
		person.setFirstName(firstName);
		person.setLastName(lastName);
		CPerson cperson = new CPerson(person, new java.util.LinkedList<PersonAttrib>(), null);
		cperson.setAttrib(CPerson.AT_IS_USER, 1);
		cperson.setAttrib(CPerson.AT_PWD_UPDATE_DATE, RxTimeTools.getDateInt());
		User user = new User();
		user.setUsername(userName);
		user.setPassword(RxCr.crypt(password));
		GroupMembership membership = new GroupMembership();
		membership.setGroupID(group.getGroupID());
		java.util.LinkedList<GroupMembership> memberships = new java.util.LinkedList<GroupMembership>();
		memberships.add(membership);
		new ResourceService(store).insertUser(new CUser(cperson, user, memberships, null));
	}

	/** Keeps a blank placeholder image as floor plan 1, the one floor plan that an installation has. */
	public static void addDefaultFloorPlan(RxStore store) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(800, 600,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 800, 600);
		g.dispose();
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		store.map("FloorPlan").put(1, png.toByteArray());
	}

	/**
	 * Keeps the clinical content with its six menu roots and no menus, as the dental record loads it.
	 * The UI root holds one empty tab: the record builds the UI root's tabs into the tabbed pane that it reads back.
	 */
	public static void addClinicalContent(RxStore store) throws Exception {
		sytavio.menueditor.RootDesc root = new sytavio.menueditor.RootDesc();
		root.addXMLElement(0, new sytavio.menueditor.MedHistRootDesc());
		root.addXMLElement(1, new sytavio.menueditor.MenuRoot());
		root.addXMLElement(2, new sytavio.menueditor.UIRoot());
		root.getUIRoot().add(new sytavio.menueditor.TabDesc("Examination"));
		root.addXMLElement(3, new sytavio.menueditor.PrecondtionRoot());
		root.addXMLElement(4, new sytavio.menueditor.ClinicalConditionRoot());
		root.addXMLElement(5, new sytavio.menueditor.SelectionRoot());
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.OutputStream out = new ralradex.tools.Obfuscator.Crypt(bytes);
		sytavio.menueditor.XMLOutputStream.writeToStream(out, root);
		out.close();
		store.<byte[]>map("SysFile").put("ClinicalContent", bytes.toByteArray());
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3 && args.length != 5) {
			System.err.println("Usage: java rxserver.RxServer <port> <user name> <password> [<first name> <last name>]");
			System.exit(2);
		}
		RxStore store = new RxStore();
		addFirstUser(store, args[1], args[2], args.length == 5 ? args[3] : args[1], args.length == 5 ? args[4] : args[1]);
		addDefaultFloorPlan(store);
		addClinicalContent(store);
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("setting.")) {
				ralradex.typesg.GlobalSetting setting = new ralradex.typesg.GlobalSetting();
				setting.setSKey(Integer.parseInt(name.substring(8)));
				setting.setStringValue(System.getProperty(name));
				new BaseService(store).replaceGlobalSettingValue(setting);
			}
		}
		new RxServer(store, Integer.parseInt(args[0])).start();
		System.out.println("Server listening on 127.0.0.1:" + args[0]);
	}
}
