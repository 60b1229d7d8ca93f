/*
 * Stands in for the application server that the client (belsatec.client.RxConnection) reaches
 * over SSL RMI, which is not part of this tree and can't be had. It serves the server object,
 * the sessions and their proxies from one in-memory store, on a loopback port.
 *
 * Start: java [-Dsetting.KEY=VALUE ...] [-Dlocal.KEY=VALUE ...] [-Dlaunch.NAME=PATH|COMMAND LINE ...] rxserver.RxServer <port> <user name> <password> [<first name> <last name>]
 * Each -Dsetting.KEY=VALUE is kept as global setting KEY (for example 900/901, the cloud service's host and port),
 * as text and, where the value is a number, as that number.
 * The viewer files that an export copies are this build's standalone viewer, from the class path (addViewerFiles).
 * Each -Dlocal.KEY=VALUE is kept as local setting KEY of this machine's workstation (for example 406 = 1, the 2D module's lab-case button).
 * Each -Dlaunch.NAME=PATH|COMMAND LINE is kept as the external program (launch target) NAME.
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
	 * The clinical content in its plainest working form: a few medical-history items, menus for findings, diagnoses,
	 * bridges, dentures, radiographic findings (with an X-ray prescription and an image finding), restorations (with a
	 * material) and soft tissue (mucosal and extraoral areas), the attachment item with its file entry, the examination
	 * tab with its buttons in columns of two and a perio button, and the alert and chief-concern tabs of the status overview.
	 */
	public static void addClinicalContent(RxStore store) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<clinical-content xml-id=\"0\" format_version=\"1.0\" content_version=\"1.0\">\n"
				+ " <mdh-root xml-id=\"1\" name=\"Medical history\">\n"
				+ "  <mdh-category xml-id=\"2\" name=\"Heart\">\n"
				+ "   <mdh-item xml-id=\"3\" name=\"Heart disease\" code=\"1\" title=\"Heart disease\" review=\"12\" prompt=\"\" autoalert=\"true\"/>\n"
				+ "   <mdh-item xml-id=\"4\" name=\"Tooth ache\" code=\"2\" title=\"Tooth ache\" review=\"12\" prompt=\"\" autoalert=\"false\" iscc=\"true\"/>\n"
				+ "  </mdh-category>\n"
				+ " </mdh-root>\n"
				+ " <menu-root xml-id=\"10\">\n"
				+ "  <menu-item accept=\"ALWAYS\" reject=\"\" xml-id=\"11\" menuid=\"1\" text=\"Findings\">\n"
				+ "   <menu-item accept=\"SOMETHING_SELECTED\" reject=\"\" xml-id=\"12\" menuid=\"2\" text=\"Caries [r]\" action=\"CARIES\" target=\"SURFACE\"/>\n"
				+ "   <menu-item accept=\"SOMETHING_SELECTED\" reject=\"\" xml-id=\"13\" menuid=\"3\" text=\"Missing [r]\" action=\"MISSING\" target=\"TOOTH\"/>\n"
				+ "   <menu-item accept=\"SOMETHING_SELECTED\" reject=\"\" xml-id=\"14\" menuid=\"4\" text=\"Amalgam filling [r]\" action=\"FILLING_AMALGAM\" target=\"SURFACE\"/>\n"
				+ "   <menu-item accept=\"ALWAYS\" reject=\"\" xml-id=\"15\" menuid=\"5\" text=\"Bruxism\" gramtext=\"true\"/>\n"
				+ "  </menu-item>\n"
				+ "  <menu-item accept=\"ALWAYS\" reject=\"\" xml-id=\"16\" menuid=\"6\" text=\"Diagnoses\">\n"
				+ "   <menu-item accept=\"SOMETHING_SELECTED\" reject=\"\" xml-id=\"17\" menuid=\"7\" approval=\"true\" text=\"Chronic apical periodontitis [r]\" action=\"APIC_CHRONIC\"/>\n"
				+ "  </menu-item>\n"
				+ "  <menu-item accept=\"ALWAYS\" reject=\"\" xml-id=\"18\" menuid=\"8\" text=\"Bridge [r]\">\n"
				+ "   <menu-item accept=\"ABUTMENT\" reject=\"\" xml-id=\"19\" menuid=\"9\" text=\"Full cast abutment [r]\" action=\"ABUTMENT_FULL_CAST_CONVENTIONAL\" target=\"ABUTMENT\"/>\n"
				+ "   <menu-item accept=\"PONTIC_SELECTED\" reject=\"\" xml-id=\"20\" menuid=\"10\" text=\"Full cast pontic [r]\" action=\"PONTIC_FULL_CAST\" target=\"PONTIC\"/>\n"
				+ "  </menu-item>\n"
				+ "  <menu-item accept=\"ALWAYS\" reject=\"\" xml-id=\"21\" menuid=\"11\" text=\"Dentures\">\n"
				+ "   <menu-item accept=\"SOMETHING_SELECTED\" reject=\"\" xml-id=\"22\" menuid=\"12\" text=\"Full denture [r]\" action=\"DENTURE_FULL\" target=\"TOOTH\"/>\n"
				+ "   <menu-item accept=\"SOMETHING_SELECTED\" reject=\"\" xml-id=\"23\" menuid=\"13\" text=\"Partial denture [r]\" action=\"DENTURE_PARTIAL\" target=\"TOOTH\"/>\n"
				+ "  </menu-item>\n"
				+ "  <menu-item accept=\"ALWAYS\" reject=\"\" xml-id=\"24\" menuid=\"-80\" text=\"Attachment:[t][i]\" input=\"FILE\" textable=\"true\"/>\n"
				+ "  <menu-item accept=\"ALWAYS\" reject=\"\" xml-id=\"25\" menuid=\"14\" text=\"Radiographic\">\n"
				+ "   <menu-item accept=\"ALWAYS\" reject=\"\" xml-id=\"26\" menuid=\"15\" text=\"Bone loss\"/>\n"
				+ "   <menu-item accept=\"ALWAYS\" reject=\"\" xml-id=\"61\" menuid=\"61\" text=\"Intraoral X-rays [n]\" xrayenabler=\"true\" image=\"INTRAORAL\" count=\"2\"/>\n"
				+ "   <menu-item accept=\"IMAGE_SELECTED\" reject=\"\" xml-id=\"62\" menuid=\"62\" text=\"Radiolucency [i]\"/>\n"
				+ "  </menu-item>\n"
				+ "  <menu-item accept=\"ALWAYS\" reject=\"\" xml-id=\"63\" menuid=\"63\" text=\"Restorations\">\n"
				+ "   <menu-item accept=\"SOMETHING_SELECTED\" reject=\"\" xml-id=\"60\" menuid=\"60\" text=\"Composite filling [a] [r]\" action=\"FILLING_COMPOSITE\" target=\"SURFACE\" material=\"FILLING\"/>\n"
				+ "  </menu-item>\n"
				+ "  <menu-item accept=\"ALWAYS\" reject=\"\" xml-id=\"70\" menuid=\"70\" text=\"Soft tissue\">\n"
				+ "   <menu-item accept=\"MUCOSAL_SELECTED\" reject=\"\" xml-id=\"71\" menuid=\"71\" text=\"Aphthous ulcer [m]\"/>\n"
				+ "   <menu-item accept=\"EXTRAORAL_SELECTED\" reject=\"\" xml-id=\"72\" menuid=\"72\" text=\"Swelling [m]\"/>\n"
				+ "  </menu-item>\n"
				+ " </menu-root>\n"
				+ " <ui-root xml-id=\"30\" name=\"User Interface\" tab-type=\"NORMAL\" note-type=\"NONE\">\n"
				+ "  <tabbed-page xml-id=\"31\" name=\"Examination\" tab-type=\"EXAM_TAB\" note-type=\"FINDING\">\n"
				+ "   <column xml-id=\"80\" name=\"Column 1\">\n"
				+ "    <button xml-id=\"32\" name=\"Findings\" type=\"MENU_BUTTON\" menu=\"1\" prefix1menu=\"0\" prefix2menu=\"0\" note-type=\"FINDING\"/>\n"
				+ "    <button xml-id=\"33\" name=\"Diagnoses\" type=\"MENU_BUTTON\" menu=\"6\" prefix1menu=\"0\" prefix2menu=\"0\" note-type=\"DIAGNOSES\"/>\n"
				+ "   </column>\n"
				+ "   <column xml-id=\"81\" name=\"Column 2\">\n"
				+ "    <button xml-id=\"34\" name=\"Bridge\" type=\"BRIDGE_BUTTON\" menu=\"8\" prefix1menu=\"0\" prefix2menu=\"0\" note-type=\"FINDING\"/>\n"
				+ "    <button xml-id=\"35\" name=\"Dentures\" type=\"MENU_BUTTON\" menu=\"11\" prefix1menu=\"0\" prefix2menu=\"0\" note-type=\"FINDING\"/>\n"
				+ "   </column>\n"
				+ "   <column xml-id=\"82\" name=\"Column 3\">\n"
				+ "    <button xml-id=\"36\" name=\"Perio\" type=\"PERIO_BUTTON\" menu=\"0\" prefix1menu=\"0\" prefix2menu=\"0\" note-type=\"FINDING\"/>\n"
				+ "    <button xml-id=\"39\" name=\"Radiographic\" type=\"MENU_BUTTON\" menu=\"14\" prefix1menu=\"0\" prefix2menu=\"0\" note-type=\"RADIOLOGICAL_FINDING\"/>\n"
				+ "   </column>\n"
				+ "   <column xml-id=\"83\" name=\"Column 4\">\n"
				+ "    <button xml-id=\"64\" name=\"Restorations\" type=\"MENU_BUTTON\" menu=\"63\" prefix1menu=\"0\" prefix2menu=\"0\" note-type=\"FINDING\"/>\n"
				+ "    <button xml-id=\"73\" name=\"Soft tissue\" type=\"MENU_BUTTON\" menu=\"70\" prefix1menu=\"0\" prefix2menu=\"0\" note-type=\"FINDING\"/>\n"
				+ "   </column>\n"
				+ "  </tabbed-page>\n"
				+ "  <tabbed-page xml-id=\"37\" name=\"Alerts\" tab-type=\"ALERT_TAB\" note-type=\"NONE\"/>\n"
				+ "  <tabbed-page xml-id=\"38\" name=\"Chief concerns\" tab-type=\"CHIEF_CONCERN_TAB\" note-type=\"NONE\"/>\n"
				+ " </ui-root>\n"
				+ " <precondition-rule-root xml-id=\"40\"/>\n"
				+ " <clinical-condition-root xml-id=\"41\"/>\n"
				+ " <selection-rule-root xml-id=\"42\"/>\n"
				+ "</clinical-content>\n";
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.OutputStream out = new ralradex.tools.Obfuscator.Crypt(bytes);
		out.write(xml.getBytes("UTF-8"));
		out.close();
		store.<byte[]>map("SysFile").put("ClinicalContent", bytes.toByteArray());
	}

	/** Keeps global setting KEY: the value as text, and where it is a number also as the number that getGN and getGD read. */
	public static void addSetting(RxStore store, int key, String value) {
		ralradex.typesg.GlobalSetting setting = new ralradex.typesg.GlobalSetting();
		setting.setSKey(key);
		setting.setStringValue(value);
		try {
			setting.setIntValue(Integer.parseInt(value.trim()));
		} catch (NumberFormatException e) {
			// text only
		}
		try {
			setting.setDoubleValue(Double.parseDouble(value.trim()));
		} catch (NumberFormatException e) {
			// text only
		}
		new BaseService(store).replaceGlobalSettingValue(setting);
	}

	/**
	 * Serves this build's standalone viewer (telravex.ui.RxViewer) as the viewer files that an export copies next to
	 * its images folder, in viewer/: the class path's folders as the jar whose name the export looks for to put the
	 * viewer's licence file beside it (the viewer reads viewer.lic and ../images from where it starts), its manifest
	 * starting the viewer, and the class path's jars in viewer/lib/.
	 */
	public static void addViewerFiles(RxStore store, String classPath) throws java.io.IOException {
		java.util.LinkedList<java.io.File> folders = new java.util.LinkedList<java.io.File>();
		StringBuilder libs = new StringBuilder();
		for (String entry : classPath.split(java.io.File.pathSeparator)) {
			java.io.File file = new java.io.File(entry);
			if (file.isDirectory())
				folders.add(file);
			else if (file.isFile()) {
				String name = "lib/" + file.getName();
				libs.append(name).append(' ');
				store.<byte[]>map("SysFile").put("viewer/viewer/" + name, java.nio.file.Files.readAllBytes(file.toPath()));
				store.<byte[]>map("ViewerFile").put("viewer/" + name, new byte[0]);
			}
		}
		java.util.jar.Manifest manifest = new java.util.jar.Manifest();
		manifest.getMainAttributes().put(java.util.jar.Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(java.util.jar.Attributes.Name.MAIN_CLASS, "telravex.ui.RxViewer");
		manifest.getMainAttributes().put(java.util.jar.Attributes.Name.CLASS_PATH, libs.toString().trim());
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.jar.JarOutputStream jar = new java.util.jar.JarOutputStream(bytes, manifest)) {
			java.util.HashSet<String> names = new java.util.HashSet<String>();
			for (java.io.File folder : folders) {
				java.util.List<java.nio.file.Path> files;
				try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(folder.toPath())) {
					files = walk.filter(java.nio.file.Files::isRegularFile).collect(java.util.stream.Collectors.toList());
				}
				for (java.nio.file.Path file : files) {
					String name = folder.toPath().relativize(file).toString().replace(java.io.File.separatorChar, '/');
					if (name.equalsIgnoreCase("META-INF/MANIFEST.MF") || !names.add(name))
						continue;
					jar.putNextEntry(new java.util.jar.JarEntry(name));
					java.nio.file.Files.copy(file, jar);
					jar.closeEntry();
				}
			}
		}
		store.<byte[]>map("SysFile").put("viewer/viewer/RomexisViewer.jar", bytes.toByteArray());
		store.<byte[]>map("ViewerFile").put("viewer/RomexisViewer.jar", new byte[0]);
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
			if (name.startsWith("setting."))
				addSetting(store, Integer.parseInt(name.substring(8)), System.getProperty(name));
			if (name.startsWith("local.")) {
				ralradex.typesg.LocalSetting setting = new ralradex.typesg.LocalSetting();
				setting.setClientWsID(new ResourceService(store).setClientName(java.net.InetAddress.getLocalHost().getHostName()).getDeviceID());
				setting.setSKey(Integer.parseInt(name.substring(6)));
				setting.setStringValue(System.getProperty(name));
				if (System.getProperty(name).matches("-?\\d{1,9}"))
					setting.setIntValue(Integer.parseInt(System.getProperty(name)));
				new BaseService(store).insertLocalSetting(setting);
			}
			if (name.startsWith("launch.")) {
				ralradex.typesg.LaunchTarget target = new ralradex.typesg.LaunchTarget();
				String[] value = System.getProperty(name).split("\\|", 2);
				target.setName(name.substring(7));
				target.setPath(value[0]);
				target.setCommandLine(value.length > 1 ? value[1] : "");
				store.insert("LaunchTarget", "setLtID", target);
			}
		}
		addViewerFiles(store, System.getProperty("java.class.path"));
		new RxServer(store, Integer.parseInt(args[0])).start();
		System.out.println("Server listening on 127.0.0.1:" + args[0]);
	}
}
