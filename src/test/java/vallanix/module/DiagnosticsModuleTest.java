/*
 * Tests DiagnosticsModule against in-memory services: one RxStore is shared by ResourceService, by
 * each BaseService the adapter builds, and by the proxies ProxyDispatcher creates over them. Where
 * a test needs data, it stores it before calling startModule. startModule adds the first user,
 * puts the resource proxy in DbTools, and gives the module an adapter over the shared frame and
 * proxies. It then builds the UI and sets the admin as user. Slow work is polled in bounded sleep
 * loops before asserting, such as the GARREREX thread, the python3 web server and the log table.
 */
package vallanix.module;

import static belsatec.client.ClientSession.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JEditorPane;
import javax.swing.JToggleButton;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.tools.DbTools;
import belsatec.uikit.RxTable;
import devicesim.TextUnitSim;
import garrerex.DentalUnitEvent;
import garrerex.GARREREX;
import garrerex.Unit;
import vallanix.diagnostics.DiagnosticsPanel;
import vallanix.hygiene.HttpClientConnection;
import vallanix.hygiene.HygienePanel;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxRes;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import rxserver.BaseService;
import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxServer;
import rxserver.RxStore;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CDevice;
import solmetra.types.CUser;
import solmetra.types.InfoPage;
import solmetra.typesg.Device;
import solmetra.typesg.DiagnosticEvent;
import solmetra.typesg.Room;
import solmetra.typesg.User;
import belsatec.client.ClientSession;

/** The clinic module as the client joins it, against the server replacement's services and the device server. */
public class DiagnosticsModuleTest {

	/**
	 * Rows the tests insert here, directly or through m_Service, are what the module reads through
	 * its proxies.
	 */
	private final RxStore m_Store = new RxStore();
	private final JFrame m_Frame = new JFrame();
	/**
	 * Filled by startModule from the user that addFirstUser created, read back through the proxy.
	 */
	private CUser m_Admin;

	private final ResourceService m_Service = new ResourceService(m_Store);

	private DiagnosticsModule startModule() throws Exception {
		return startModule(false);
	}

	/**
	 * smallX is what the adapter answers for isInSmallXMode. The module is given the user only
	 * after createUI has run.
	 */
	private DiagnosticsModule startModule(final boolean smallX) throws Exception {
		RxServer.addFirstUser(m_Store, "admin", "secret", "Ann", "Admin");
		final IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, m_Service);
		User query = new User();
		query.setUsername("admin");
		m_Admin = proxy.getCUser(proxy.getUser(query));
		// DbTools holds the proxy in a static field, so the module started last sets it for any
		// code that reads it.
		DbTools.m_ResourceProxy = proxy;
		DiagnosticsModule module = new DiagnosticsModule();
		module.initModule(new RxApplicationAdapter() {
			public JFrame getMainFrame() { return m_Frame; }
			public IResourceProxy getResourceProxy() { return proxy; }
			// Each call builds a new proxy and BaseService, but over the same m_Store.
			public IBaseProxy getBaseProxy() { return ProxyDispatcher.create(IBaseProxy.class, new BaseService(m_Store)); }
			public boolean isInSmallXMode() { return smallX; }
		});
		module.createUI();
		module.setUser(m_Admin);
		return module;
	}

	/** Whether the unit's own user interface (its control panel, chair, instruments) is on screen. */
	private static boolean showsUnit(Container container) {
		// Walks the component tree depth first and returns at the first class name starting with
		// beltalio.; with no such class, it returns false after visiting every component.
		for (Component c : container.getComponents())
			if (c.getClass().getName().startsWith("beltalio.") || c instanceof Container && showsUnit((Container) c))
				return true;
		return false;
	}

	@Test
	public void monitorsAUnitThroughTheDeviceServer() throws Exception {
		// A daemon thread lets the JVM exit at the end of the run without stopping GARREREX.main.
		Thread server = new Thread(() -> GARREREX.main(new String[0]));
		server.setDaemon(true);
		server.start();
		TextUnitSim unit = new TextUnitSim("classic", "Classic-M", 0);
		ClientSession.whenListening(() -> unit.announce("localhost", GARREREX.DEFAULT_AUTOCONNECT_IP_PORT));
		for (int i = 0; i < 50; i++, Thread.sleep(100)) { // until the device server holds the unit
			try {
				// getConnection may throw IOException before the unit is held; the exception is
				// swallowed and the loop retries. After 50 tries of 100 ms, about five seconds,
				// the test goes on either way.
				if (GARREREX.getConnection(Unit.UnitTypes.PLANMECA_SOVEREIGN_CLASSIC, "127.0.0.1", unit.getPort()) != null)
					break;
			} catch (IOException e) {
			}
		}

		Room room = new Room();
		room.setRoomName("Room 1");
		room = m_Service.insertRoom(room);
		CDevice learned = null;
		// Polls up to 300 times at 100 ms, about 30 seconds. If no device named Classic-M appears,
		// learned stays null and the next line throws a NullPointerException.
		for (int i = 0; i < 300 && learned == null; i++, Thread.sleep(100)) // until the device server has taken the unit
			learned = m_Service.getCDevices().stream().filter(d -> "Classic-M".equals(d.getDeviceName())).findFirst().orElse(null);
		assertEquals("127.0.0.1:" + unit.getPort(), learned.getIpAddress()); // learned from the device server, not seeded
		// A copy of the learned row with the room set; updateDevice takes the old row and the new
		// one.
		Device placed = new Device(learned.getDevice()); // placed in the room as the floor plan places it
		placed.setRoomID(room.getRoomID());
		m_Service.updateDevice(learned.getDevice(), placed);
		DiagnosticsModule module = startModule();
		m_Frame.add(module);
		// Pairs the placed device with the status GARREREX reported for it.
		module.monitorDevice(new CDevice(placed, learned.getDeviceStatus())); // connected while the device server holds the unit
		// Waits up to 50 × 200 ms for showsUnit to find the unit's interface inside the module.
		for (int i = 0; i < 50 && !showsUnit(module); i++)
			Thread.sleep(200);
		assertTrue("no unit on screen", showsUnit(module));
		// Only the simulator is stopped; the GARREREX thread keeps running as a daemon.
		unit.stop();
	}

	@Test
	public void hygienePagesComeFromTheWebServerOfSettings410And411() throws Exception {
		// The page refers to tap.png by a relative name, so the client must fetch it from the same
		// server folder.
		File folder = Files.createTempDirectory("hygiene").toFile();
		new File(folder, "share").mkdir();
		Files.write(new File(folder, "share/rinse.html").toPath(), "<html><body>Rinse the waterlines<img src=\"tap.png\"></body></html>".getBytes());
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "share/tap.png"));
		// The PNG as written to disk; the client's saved copy must equal it byte for byte.
		byte[] expected = Files.readAllBytes(new File(folder, "share/tap.png").toPath());
		// Deleted first so that a file left by an earlier run cannot satisfy the checks below.
		File saved = new File(FileTools.getTempDir() + HttpClientConnection.SERVER_HTML_FOLDER, "tap.png");
		saved.delete();
		int port;
		// Port 0 lets the OS pick a free port; the socket is closed at once so python3 can bind
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process http = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1",
				"-d", folder.getPath()).start();
		try {
			pointSettings410And411At(port);
			LinkedList<InfoPage> pages = new LinkedList<InfoPage>();
			pages.add(new InfoPage("Waterlines", "rinse.html", "Daily"));
			// The key is the locale's language code plus /0, for example en/0 under an English
			// locale.
			m_Store.<LinkedList<InfoPage>>map("InfoPage").put(RxRes.getLocale().getLanguage() + "/0", pages);
			ClientSession.whenListening(() -> new java.net.Socket("127.0.0.1", port).close());

			DiagnosticsModule module = startModule();
			HygienePanel panel = find(module, HygienePanel.class);
			panel.setVisible(true);
			JEditorPane page = find(panel, JEditorPane.class);
			// Polls up to 50 × 200 ms until the text shows and the saved file exists with the
			// served bytes; each pass reads the file again.
			for (int i = 0; i < 50 && !(page.getText().contains("Rinse the waterlines") && saved.exists()
					&& Arrays.equals(expected, Files.readAllBytes(saved.toPath()))); i++)
				Thread.sleep(200);
			assertTrue(page.getText(), page.getText().contains("Rinse the waterlines"));
			assertTrue(saved.exists() && Arrays.equals(expected, Files.readAllBytes(saved.toPath()))); // without the response headers
		} finally {
			http.destroy();
		}
	}

	/** Settings 410 and 411: the web server of the hygiene pages, on this machine at the given port. */
	private static void pointSettings410And411At(int port) {
		// RxSettings.setGlobalSettings is passed a new list holding just these two settings.
		GlobalSetting host = new GlobalSetting();
		host.setSKey(410);
		host.setStringValue("127.0.0.1");
		GlobalSetting portSetting = new GlobalSetting();
		portSetting.setSKey(411);
		portSetting.setIntValue(port);
		RxSettings.setGlobalSettings(new LinkedList<GlobalSetting>(Arrays.asList(host, portSetting)));
	}

	@Test
	public void hygienePanelShowsWhenALaterPageHasNoGroupName() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort(); // no web server: the pages stay empty
		}
		pointSettings410And411At(port);
		LinkedList<InfoPage> pages = new LinkedList<InfoPage>();
		pages.add(new InfoPage("Waterlines", "rinse.html", "Daily"));
		// The second page has null as its group name.
		pages.add(new InfoPage("Suction", "suction.html", null));
		m_Store.<LinkedList<InfoPage>>map("InfoPage").put(RxRes.getLocale().getLanguage() + "/0", pages);

		DiagnosticsModule module = startModule();
		HygienePanel panel = find(module, HygienePanel.class);
		panel.setVisible(true); // threw from the empty button slot of the second page
		// The first JToggleButton found in the panel must be selected once it is shown.
		assertTrue(find(panel, JToggleButton.class).isSelected());
	}

	@Test
	public void helpCodeFallsBackWhenTheDiagnosticLogTabIsMissing() throws Exception {
		DiagnosticsModule module = startModule(true); // reduced tabs: no diagnostic log tab
		module.selectPanel("diagnostic_log");
		// 600 is the value getHelpCode must give after selecting a tab the module does not have.
		assertEquals(600, module.getHelpCode());
	}

	@Test
	public void diagnosticLogListsTheUnitsErrorOfToday() throws Exception {
		Device device = new Device();
		device.setDeviceName("Classic-D");
		device.setDeviceType(2);
		device.setDeviceSubType(5);
		device.setStatus(1);
		// insert fills the ID through setDeviceID and returns the row, whose ID the event then
		// uses.
		device = m_Store.insert("Device", "setDeviceID", device);
		DiagnosticEvent event = new DiagnosticEvent();
		event.setDeviceID(device.getDeviceID());
		event.setEventType(DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED);
		// Dated with today's date integer from RxTimeTools.
		event.setEventDate(RxTimeTools.getDateInt());
		event.setDiagnosticCode(12);
		m_Service.insertDiagnosticEvent(event);

		DiagnosticsModule module = startModule();
		module.setSelected();
		RxTable table = find(find(module, DiagnosticsPanel.class), RxTable.class);
		// Each pass sleeps, then asks again for this device's log with 0 as the second argument.
		// This continues until a row shows or 50 passes (ten seconds) are over.
		for (int i = 0; i < 50 && table.getRowCount() == 0; i++) {
			Thread.sleep(200);
			module.viewDiagnosticLog(device.getDeviceID(), 0);
		}
		assertEquals(1, table.getRowCount());
		// Called at the end; its result is not checked.
		module.canClose();
	}
}
