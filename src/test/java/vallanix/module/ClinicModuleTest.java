/*
 * Drives the diagnostics module against a server kept in memory, shown in a real frame. Each test
 * puts its data in the store, then show adds the admin account, a 400 by 300 floor plan image and
 * the proxies, sets up the module and shows it at 1200 by 900. The test clicks through the module
 * on the event thread and checks the store or what the panels show. Later tests also start the
 * device server in this process, with unit simulators that announce themselves to it or are
 * reached directly. Work on other threads is awaited by bounded polls.
 */
package vallanix.module;

import static belsatec.client.ClientSession.click;
import static belsatec.client.ClientSession.find;
import static belsatec.client.ClientSession.findAll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import beltalio.controlpanel.VncCanvas;
import beltalio.plangui.VncLauncher;
import belsatec.imodule.RxApplicationAdapter;
import belsatec.tools.DbTools;
import belsatec.uikit.RxTextArea;
import belsatec.uikit.RxTextField;
import devicesim.CompactV2Sim;
import devicesim.PromaxSim;
import devicesim.TextUnitSim;
import firmwareweb.FirmwareWebServer;
import garrerex.GARREREX;
import garrerex.Unit;
import garrerex.compactV2.CompactV2FirmwareUpdateTest;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.typesg.LocalSetting;
import ralradex.iserver.IBaseProxy;
import rxserver.BaseService;
import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxServer;
import rxserver.RxStore;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CDevice;
import solmetra.types.CErgoSummary;
import solmetra.types.CMaintenanceEntry;
import solmetra.types.CUnitSett;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.Room;
import solmetra.typesg.UnitSett;
import solmetra.typesg.User;
import vallanix.monitoring.DragSourcePanel;
import vallanix.monitoring.FloorPlan;
import vallanix.monitoring.RoomPanel;
import vallanix.monitoring.SettingsUpdatePanel;
import vallanix.monitoring.SoftwareUpdatePanel;
import vallanix.res.DiagResource;
import vallanix.summaries.ErgoDataPanel;
import vallanix.summaries.MaintenancePanel;

/** The clinic module on the server replacement, shown in a frame: floor plan layout, update panels, summaries. */
public class ClinicModuleTest {

	/**
	 * Each test gets a new store, since JUnit makes a new instance for each test method. show and
	 * the tests write into it directly.
	 */
	private final RxStore m_Store = new RxStore();
	/**
	 * The frame is disposed after every test in tearDown.
	 */
	private final JFrame m_Frame = new JFrame();
	private IResourceProxy m_Proxy;
	private CUser m_Admin;
	/**
	 * The unit stored by show, or by the VNC test; the summary test uses its ID.
	 */
	private Device m_Unit;

	/** The server replacement with its units held by a device server. */
	public static class ConnectedUnits extends ResourceService {
		public ConnectedUnits(RxStore store) {
			super(store);
		}

		/**
		 * Reports every stored device as STATUS_OK whatever the argument, so the module sees its
		 * units connected without a device server.
		 */
		public LinkedList<CDevice> getCDevices(LinkedList<CDevice> ignored) {
			LinkedList<CDevice> devices = new LinkedList<CDevice>();
			for (Device device : getDevices(null))
				devices.add(new CDevice(device, CDevice.STATUS_OK));
			return devices;
		}
	}

	private DiagnosticsModule show() throws Exception {
		m_Unit = new Device();
		m_Unit.setDeviceName("Unit 1");
		m_Unit.setDeviceType(2);
		m_Unit.setDeviceSubType(5);
		m_Unit.setStatus(1);
		m_Unit.setFirmwareVer("4.1.0.0");
		m_Unit.setIpAddress("127.0.0.1:16811");
		// insert returns the stored copy with the ID it set through setDeviceID, and m_Unit is
		// replaced by that copy.
		m_Unit = m_Store.insert("Device", "setDeviceID", m_Unit);
		return show(new ConnectedUnits(m_Store));
	}

	private DiagnosticsModule show(ResourceService service) throws Exception {
		// Every shown module gets the admin account, read back below as m_Admin.
		RxServer.addFirstUser(m_Store, "admin", "secret", "Ann", "Admin");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 400 by 300 PNG is stored as floor plan 1, and the layout test waits for the plan
		// to take its width.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
		m_Store.<byte[]>map("FloorPlan").put(1, png.toByteArray());
		m_Proxy = ProxyDispatcher.create(IResourceProxy.class, service);
		User query = new User();
		query.setUsername("admin");
		m_Admin = m_Proxy.getCUser(m_Proxy.getUser(query));
		// The proxy is also set on the static DbTools field, which all code in this JVM shares.
		DbTools.m_ResourceProxy = m_Proxy;
		DiagnosticsModule module = new DiagnosticsModule();
		// initModule comes before createUI, so the adapter's frame and proxies are in place when
		// the UI is built. Each getBaseProxy call makes a new proxy over the same store.
		module.initModule(new RxApplicationAdapter() {
			public JFrame getMainFrame() { return m_Frame; }
			public IResourceProxy getResourceProxy() { return m_Proxy; }
			public IBaseProxy getBaseProxy() { return ProxyDispatcher.create(IBaseProxy.class, new BaseService(m_Store)); }
		});
		// Building the UI, setting the user and showing the frame all run on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			module.createUI();
			module.setUser(m_Admin);
			m_Frame.add(module);
			m_Frame.setSize(1200, 900);
			m_Frame.setVisible(true);
		});
		return module;
	}

	@After
	public void tearDown() {
		m_Frame.dispose();
	}

	@Test(timeout = 60000)
	public void roomAddedAndMovedInLayoutModeIsStored() throws Exception {
		DiagnosticsModule module = show();
		FloorPlan plan = find(module, FloorPlan.class);
		// read on the event thread: a size worked out on another thread can overwrite the one that the plan's image set
		int[] width = new int[1];
		// Polls up to 300 times at 100 ms, about 30 s, until the preferred width equals the
		// image's 400.
		for (int i = 0; i < 300 && width[0] != 400; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> width[0] = plan.getPreferredSize().width);
		}
		assertEquals(400, width[0]); // the plan's image came from the server on painting
		SwingUtilities.invokeAndWait(() -> {
			click(module, DiagResource.L_CONFIGURE_LAYOUT);
			// Layout mode is turned on and a room placed at 100,100. The room is then pressed at
			// that point, dragged and released at 200,150.
			plan.addRoom(new Point(100, 100), 0, "Room A", true);
			plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 100, 1, false));
			plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_DRAGGED, 0, 0, 200, 150, 1, false));
			plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_RELEASED, 0, 0, 200, 150, 1, false));
		});
		Room room = m_Proxy.getRooms(new Room()).getFirst();
		assertEquals("Room A", room.getRoomName());
		assertEquals(200, room.getX());
		// The stored position is the release point: the room dropped at 200,150 is stored with x
		// 200 and y 150.
		assertEquals(150, room.getY());
	}

	@Test(timeout = 60000)
	public void updatePanelsListTheUnitByVersionAndShareAUserSetting() throws Exception {
		CUnitSett setting = new CUnitSett(new UnitSett());
		setting.setSettingsType(1);
		setting.setUnitType(Unit.UnitTypes.PLANMECA_SOVEREIGN_CLASSIC);
		setting.setDisplayName("Ann's chair");
		DiagnosticsModule module = show();
		// m_Admin exists only after show has run, so the owner is set here, making this the
		// admin's own setting.
		setting.setOwner(m_Admin.getPersonID());
		m_Proxy.insertUnitSettings(setting);

		SoftwareUpdatePanel software = find(module, SoftwareUpdatePanel.class);
		SwingUtilities.invokeAndWait(() -> click(module, DiagResource.L_UPDATE_SOFTWARE));
		JList<?> versions = findAll(software, JList.class).stream()
				.filter(list -> list.getModel().getSize() > 0 && list.getModel().getElementAt(0) instanceof JLabel).findFirst().get();
		assertEquals("4.1.0.0", ((JLabel) versions.getModel().getElementAt(0)).getText());

		SettingsUpdatePanel settings = find(module, SettingsUpdatePanel.class);
		SwingUtilities.invokeAndWait(() -> {
			click(module, DiagResource.L_UPDATE_SOFTWARE);
			click(module, DiagResource.L_UPDATE_SETTINGS);
			// Every CUnitSett entry in any list is selected in turn; with one stored setting, this
			// selects that setting.
			for (JList<?> list : findAll(settings, JList.class))
				for (int i = 0; i < list.getModel().getSize(); i++)
					if (list.getModel().getElementAt(i) instanceof CUnitSett)
						list.setSelectedIndex(i); // below the headers of global and user settings
			click(settings, DiagResource.L_TO_GLOBAL_SETTING);
		});
		// The only stored setting is now global.
		assertTrue(m_Proxy.getUnitSettings(new UnitSett()).getFirst().isGlobal());
	}

	@Test(timeout = 60000)
	public void unitSummaryIsShownAndAMaintenanceEntryIsSaved() throws Exception {
		DiagnosticsModule module = show();
		CErgoSummary summary = new CErgoSummary(100, m_Unit.getDeviceID());
		summary.m_value1 = 5400; // seconds of use
		// The summary is added straight to the store's table after the module is shown, so it is
		// read when the unit is picked.
		m_Store.<CErgoSummary>table("ErgoSummary").add(summary);
		ErgoDataPanel panel = find(module, ErgoDataPanel.class);
		SwingUtilities.invokeAndWait(() -> {
			// Picking a device in any of the panel's combo boxes makes the panel load that unit's
			// summary.
			for (JComboBox<?> combo : findAll(panel, JComboBox.class))
				for (int i = 0; i < combo.getItemCount(); i++)
					if (combo.getItemAt(i) instanceof Device)
						combo.setSelectedIndex(i);
		});
		// Waits up to 50 times 200 ms for the use time in hours: 5400 s divided by 3600 gives 1.5.
		for (int i = 0; i < 50 && findAll(panel, RxTextField.class).stream().noneMatch(f -> "1.5".equals(f.getText())); i++)
			Thread.sleep(200);
		assertTrue(findAll(panel, RxTextField.class).stream().anyMatch(f -> "1.5".equals(f.getText())));

		MaintenancePanel maintenance = find(panel, MaintenancePanel.class);
		SwingUtilities.invokeAndWait(() -> click(maintenance, DiagResource.L_NEW_ENTRY));
		SwingUtilities.invokeAndWait(() -> {
			find(maintenance, RxTextArea.class).setText("Replaced the suction hose");
			click(maintenance, DiagResource.L_SAVE);
		});
		// table returns the store's live list, as the add above relies on, so polling it sees the
		// saved entry.
		LinkedList<CMaintenanceEntry> stored = m_Store.table("MaintenanceEntry");
		for (int i = 0; i < 50 && stored.isEmpty(); i++)
			Thread.sleep(200);
		assertEquals("Replaced the suction hose", stored.getFirst().getMaintenanceEntry().getComments());
	}
	/** The device server of this machine (in this process) with the units announced to it, once it takes them. */
	private static void startDeviceServer(Object... units) throws Exception {
		// main runs on a daemon thread, so the device server doesn't keep the JVM alive.
		Thread server = new Thread(() -> GARREREX.main(new String[0]));
		server.setDaemon(true);
		server.start();
		for (Object unit : units)
			for (int i = 0;; i++, Thread.sleep(100)) {
				try {
					// The simulators are told apart by class. Anything other than a PromaxSim or
					// CompactV2Sim is cast to TextUnitSim and throws ClassCastException if it
					// isn't one.
					if (unit instanceof PromaxSim)
						((PromaxSim) unit).announce("localhost", GARREREX.DEFAULT_AUTOCONNECT_IP_PORT);
					else if (unit instanceof CompactV2Sim)
						((CompactV2Sim) unit).announce("localhost", GARREREX.DEFAULT_AUTOCONNECT_IP_PORT);
					else
						((TextUnitSim) unit).announce("localhost", GARREREX.DEFAULT_AUTOCONNECT_IP_PORT);
					break;
				} catch (ConnectException notYetListening) {
					if (i == 100)
						throw notYetListening;
				}
			}
	}

	/** The texts of the device labels that the monitoring offers to place on the floor plan. */
	private static List<String> offeredDevices(DiagnosticsModule module) {
		// Returns the text of each JLabel in the module's drag source panel.
		return findAll(find(module, DragSourcePanel.class), JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList());
	}

	@Test(timeout = 120000)
	public void unitsXrayUnitAndMillAppearFromTheDeviceServerAndTheDirectUnitFromTheWorkstationSetting() throws Exception {
		// Port 0 lets each simulator bind a free port, which getPort reads back.
		PromaxSim xray = new PromaxSim(0);
		TextUnitSim mill = new TextUnitSim("planmill", "Mill-C", 0);
		TextUnitSim sovereign = new TextUnitSim("sovereign", "Sov-C", 0);
		LocalSetting unitAddress = new LocalSetting();
		unitAddress.setSKey(50); // the workstation's dental unit, reached directly
		unitAddress.setStringValue("127.0.0.1");
		unitAddress.setIntValue(sovereign.getPort());
		m_Store.insert("LocalSetting", "setSettingID", unitAddress);
		// Only the X-ray unit and the mill go through the device server; the dental unit is
		// reached through the local setting above.
		startDeviceServer(xray, mill);
		// A plain ResourceService is used, so device states come from the server itself rather
		// than from ConnectedUnits.
		DiagnosticsModule module = show(new ResourceService(m_Store));
		module.setSelected(); // starts the polls, as when the module is shown
		// Waits up to 600 times 100 ms for all three names. matches needs the whole label to fit,
		// so ProMax.* takes any label that starts with ProMax.
		for (int i = 0; i < 600 && offeredDevices(module).stream().filter(name -> name.matches("Mill-C|Sov-C|ProMax.*")).count() < 3; i++)
			Thread.sleep(100);
		assertEquals(offeredDevices(module).toString(), 3, offeredDevices(module).stream().filter(name -> name.matches("Mill-C|Sov-C|ProMax.*")).count());
		int[] kinds = new int[5];
		// Connected devices are counted with their type as the array index, so a type above 4
		// would throw. The expected array holds one each of types 2, 3 and 4.
		for (CDevice device : m_Proxy.getCDevices())
			if (device.getDeviceStatus() == CDevice.STATUS_OK)
				kinds[device.getDeviceType()]++;
		assertEquals("connected dental units, X-ray units, mills", "[0, 0, 1, 1, 1]", Arrays.toString(kinds));
		xray.stop();
		mill.stop();
		sovereign.stop();
	}

	@Test(timeout = 180000)
	public void compactV2TakesAFirmwareUpdateFromTheUpdateOfTheClinicModule() throws Exception {
		File storage = Files.createTempDirectory("firmware").toFile();
		// The firmware web server binds a free port. The device server is told that address and
		// the firmware folder, given with a trailing separator.
		FirmwareWebServer web = new FirmwareWebServer(0, storage);
		GARREREX.setWebServerAddress("localhost", web.getPort());
		GARREREX.setFirmwareStoragePath(storage.getPath() + File.separator);
		byte[] image = new byte[300000]; // more than one block of the push
		// firmwareFile puts the 300000-byte image into a firmware file in its own temporary
		// folder.
		File firmware = CompactV2FirmwareUpdateTest.firmwareFile(Files.createTempDirectory("picked").toFile(), image);
		CompactV2Sim unit = null;
		// Port 10002 may still be held by another test's unit, so binding retries every 200 ms, up
		// to 301 tries, before the BindException fails the test.
		for (int i = 0; unit == null; i++, Thread.sleep(200))
			try {
				unit = new CompactV2Sim("Compact-C", 10002); // the port that clients name for a Compact V2
			} catch (BindException portTakenByAnotherTest) {
				if (i == 300)
					throw portTakenByAnotherTest;
			}
		startDeviceServer(unit);
		DiagnosticsModule module = show(new ResourceService(m_Store));
		module.setSelected(); // starts the polls, as when the module is shown
		SoftwareUpdatePanel software = find(module, SoftwareUpdatePanel.class);
		JList<?>[] lists = new JList<?>[2];
		// Polls up to 600 times 100 ms for the list that offers version 7.02. Each pass opens the
		// panel, looks, then clicks again, so that the next pass reads fresh lists.
		for (int i = 0; i < 600 && lists[0] == null; i++, Thread.sleep(100))
			SwingUtilities.invokeAndWait(() -> {
				click(module, DiagResource.L_UPDATE_SOFTWARE);
				for (JList<?> list : findAll(software, JList.class))
					for (int row = 0; row < list.getModel().getSize(); row++)
						if (list.getModel().getElementAt(row) instanceof JLabel
								&& ((JLabel) list.getModel().getElementAt(row)).getText().startsWith("7.02"))
							lists[0] = list;
				click(module, DiagResource.L_UPDATE_SOFTWARE); // again: the lists are read when the panel opens
			});
		assertTrue("the Compact V2 is not offered for an update", lists[0] != null);
		SwingUtilities.invokeAndWait(() -> {
			// The panel is opened again and the 7.02 rows selected. The firmware path is then
			// added and selected in every other list, whose model must be a DefaultListModel for
			// the cast.
			click(module, DiagResource.L_UPDATE_SOFTWARE);
			JList<?> versions = lists[0];
			for (int row = 0; row < versions.getModel().getSize(); row++)
				if (((JLabel) versions.getModel().getElementAt(row)).getText().startsWith("7.02"))
					versions.setSelectedIndex(row);
			for (JList<?> list : findAll(software, JList.class))
				if (list != versions) {
					((DefaultListModel<Object>) list.getModel()).addElement(firmware.getPath());
					list.setSelectedIndex(list.getModel().getSize() - 1);
				}
		});
		// invokeLater keeps the update's work off this thread. The wait below has no count and is
		// bounded only by the 180 s timeout.
		SwingUtilities.invokeLater(() -> click(software, RxText.L_UPDATE));
		while (unit.getFirmware() == null)
			Thread.sleep(200);
		// The unit received the image bytes, and the web server's storage holds the picked file as
		// compact.img.
		assertArrayEquals(image, unit.getFirmware());
		assertArrayEquals(Files.readAllBytes(firmware.toPath()), Files.readAllBytes(new File(storage, "compact.img").toPath()));
		// the Active Updates tab lists the unit with its progress
		vallanix.monitoring.firmware_update.ActiveUpdatePanel active = find(module, vallanix.monitoring.firmware_update.ActiveUpdatePanel.class);
		javax.swing.JTable[] table = { null };
		SwingUtilities.invokeAndWait(() -> {
			active.setVisible(true); // as its tab shows it
			table[0] = find(active, javax.swing.JTable.class);
		});
		// One row, the Compact V2, whose name is in the JLabel of column 0.
		assertEquals(1, table[0].getRowCount());
		assertEquals("Compact-C", ((JLabel) table[0].getValueAt(0, 0)).getText());
		unit.stop();
		web.stop();
	}

	/** Device monitoring's view of a sovereign unit starts the unit's own GUI program and shows its panel through the view's VNC client. */
	@Test(timeout = 120000)
	public void sovereignUnitViewShowsTheUnitsOwnPanelThroughItsVncView() throws Exception {
		TextUnitSim sovereign = new TextUnitSim("sovereign", "Sov-V", 0);
		Room room = new Room();
		room.setRoomName("Room V");
		room.setPlanID(1);
		room = m_Store.insert("Room", "setRoomID", room);
		m_Unit = new Device();
		m_Unit.setDeviceName("Sov-V");
		m_Unit.setDeviceType(2);
		m_Unit.setDeviceSubType(Unit.UnitTypes.PLANMECA_SOVEREIGN.getCode());
		m_Unit.setIpAddress("127.0.0.1:" + sovereign.getPort());
		m_Unit.setRoomID(room.getRoomID());
		m_Store.insert("Device", "setDeviceID", m_Unit);
		// the unit's GUI program where the view looks for it, in the working folder under the unit's firmware version
		File program = new File("resources/unitsw/GUI2/1.4.2/win/SovereignGui.exe");
		program.getParentFile().mkdirs();
		// The program is a shell script that runs this JVM's own java launcher on the
		// SovereignGuiSim source file and passes its arguments on. get fails if the launcher path
		// isn't known.
		Files.write(program.toPath(), ("#!/bin/sh\nexec '" + ProcessHandle.current().info().command().get() + "' "
				+ new File("stubs/sovereigngui/SovereignGuiSim.java").getAbsolutePath() + " \"$@\"\n").getBytes());
		program.setExecutable(true);
		try (ServerSocket free = new ServerSocket(0)) {
			// A free port is found for the view's VNC link, then released so the view's program
			// can use it.
			VncLauncher.DEFAULT_VNC_PORT = free.getLocalPort();
		}
		try {
			// ConnectedUnits makes the stored Sov-V unit show as connected.
			DiagnosticsModule module = show(new ConnectedUnits(m_Store));
			module.setSelected(); // starts the polls, as when the module is shown
			FloorPlan plan = find(module, FloorPlan.class);
			boolean[] polled = { false };
			// Waits up to 30 s for the floor plan's first poll to bring its devices.
			for (int i = 0; i < 300 && !polled[0]; i++, Thread.sleep(100))
				SwingUtilities.invokeAndWait(() -> polled[0] = plan.getDevices() != null && !plan.getDevices().isEmpty());
			SwingUtilities.invokeAndWait(() -> {
				JTabbedPane tabs = find(module, JTabbedPane.class);
				// The device monitoring tab is selected, and every Room entry in the room panel's
				// combo boxes is picked, so the room holding Sov-V is shown.
				tabs.setSelectedIndex(tabs.indexOfTab(DiagResource.L_DEVICE_MONITORING));
				for (JComboBox<?> combo : findAll(find(module, RoomPanel.class), JComboBox.class))
					for (int i = 0; i < combo.getItemCount(); i++)
						if (combo.getItemAt(i) instanceof Room)
							combo.setSelectedIndex(i);
			});
			// the view paints what came over VNC: the stand-in panel's background (0xDCE6F0) beside its texts
			int[] shown = { 0 };
			// Once the VNC canvas exists, it is painted into a 280 by 369 image up to 600 times at
			// 100 ms, and the pixel at 200,100 is read. The mask drops the alpha byte that getRGB
			// returns.
			for (int i = 0; i < 600 && shown[0] != 0xDCE6F0; i++, Thread.sleep(100))
				SwingUtilities.invokeAndWait(() -> {
					VncCanvas canvas = find(module, VncCanvas.class);
					if (canvas != null) {
						BufferedImage image = new BufferedImage(280, 369, BufferedImage.TYPE_INT_RGB);
						Graphics g = image.getGraphics();
						canvas.paint(g);
						g.dispose();
						shown[0] = image.getRGB(200, 100) & 0xFFFFFF;
					}
				});
			// The colours are compared as hex strings, so a failure shows the colour that was
			// read.
			assertEquals(Integer.toHexString(0xDCE6F0), Integer.toHexString(shown[0]));
		} finally {
			sovereign.stop();
			// The program tree made above is removed even when the test fails.
			FileTools.deleteAllFiles(new File("resources/unitsw"));
			new File("resources").delete(); // when empty
		}
	}
}
