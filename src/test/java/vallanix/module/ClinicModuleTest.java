package vallanix.module;

import static belsatec.client.ClientSession.click;
import static belsatec.client.ClientSession.find;
import static belsatec.client.ClientSession.findAll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.tools.DbTools;
import belsatec.uikit.RxTextArea;
import belsatec.uikit.RxTextField;
import garrerex.Unit;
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
import vallanix.monitoring.FloorPlan;
import vallanix.monitoring.SettingsUpdatePanel;
import vallanix.monitoring.SoftwareUpdatePanel;
import vallanix.res.DiagResource;
import vallanix.summaries.ErgoDataPanel;
import vallanix.summaries.MaintenancePanel;

/** The clinic module on the server replacement, shown in a frame: floor plan layout, update panels, summaries. */
public class ClinicModuleTest {

	private final RxStore m_Store = new RxStore();
	private final JFrame m_Frame = new JFrame();
	private IResourceProxy m_Proxy;
	private CUser m_Admin;
	private Device m_Unit;

	/** The server replacement with its units held by a device server. */
	public static class ConnectedUnits extends ResourceService {
		public ConnectedUnits(RxStore store) {
			super(store);
		}

		public LinkedList<CDevice> getCDevices(LinkedList<CDevice> ignored) {
			LinkedList<CDevice> devices = new LinkedList<CDevice>();
			for (Device device : getDevices(null))
				devices.add(new CDevice(device, CDevice.STATUS_OK));
			return devices;
		}
	}

	private DiagnosticsModule show() throws Exception {
		RxServer.addFirstUser(m_Store, "admin", "secret", "Ann", "Admin");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
		m_Store.<byte[]>map("FloorPlan").put(1, png.toByteArray());
		m_Unit = new Device();
		m_Unit.setDeviceName("Unit 1");
		m_Unit.setDeviceType(2);
		m_Unit.setDeviceSubType(5);
		m_Unit.setStatus(1);
		m_Unit.setFirmwareVer("4.1.0.0");
		m_Unit.setIpAddress("127.0.0.1:16811");
		m_Unit = m_Store.insert("Device", "setDeviceID", m_Unit);
		m_Proxy = ProxyDispatcher.create(IResourceProxy.class, new ConnectedUnits(m_Store));
		User query = new User();
		query.setUsername("admin");
		m_Admin = m_Proxy.getCUser(m_Proxy.getUser(query));
		DbTools.m_ResourceProxy = m_Proxy;
		DiagnosticsModule module = new DiagnosticsModule();
		module.initModule(new RxApplicationAdapter() {
			public JFrame getMainFrame() { return m_Frame; }
			public IResourceProxy getResourceProxy() { return m_Proxy; }
			public IBaseProxy getBaseProxy() { return ProxyDispatcher.create(IBaseProxy.class, new BaseService(m_Store)); }
		});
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
		for (int i = 0; i < 300 && width[0] != 400; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> width[0] = plan.getPreferredSize().width);
		}
		assertEquals(400, width[0]); // the plan's image came from the server on painting
		SwingUtilities.invokeAndWait(() -> {
			click(module, DiagResource.L_CONFIGURE_LAYOUT);
			plan.addRoom(new Point(100, 100), 0, "Room A", true);
			plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 100, 1, false));
			plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_DRAGGED, 0, 0, 200, 150, 1, false));
			plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_RELEASED, 0, 0, 200, 150, 1, false));
		});
		Room room = m_Proxy.getRooms(new Room()).getFirst();
		assertEquals("Room A", room.getRoomName());
		assertEquals(200, room.getX());
		assertEquals(150, room.getY());
	}

	@Test(timeout = 60000)
	public void updatePanelsListTheUnitByVersionAndShareAUserSetting() throws Exception {
		CUnitSett setting = new CUnitSett(new UnitSett());
		setting.setSettingsType(1);
		setting.setUnitType(Unit.UnitTypes.PLANMECA_SOVEREIGN_CLASSIC);
		setting.setDisplayName("Ann's chair");
		DiagnosticsModule module = show();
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
			for (JList<?> list : findAll(settings, JList.class))
				for (int i = 0; i < list.getModel().getSize(); i++)
					if (list.getModel().getElementAt(i) instanceof CUnitSett)
						list.setSelectedIndex(i); // below the headers of global and user settings
			click(settings, DiagResource.L_TO_GLOBAL_SETTING);
		});
		assertTrue(m_Proxy.getUnitSettings(new UnitSett()).getFirst().isGlobal());
	}

	@Test(timeout = 60000)
	public void unitSummaryIsShownAndAMaintenanceEntryIsSaved() throws Exception {
		DiagnosticsModule module = show();
		CErgoSummary summary = new CErgoSummary(100, m_Unit.getDeviceID());
		summary.m_value1 = 5400; // seconds of use
		m_Store.<CErgoSummary>table("ErgoSummary").add(summary);
		ErgoDataPanel panel = find(module, ErgoDataPanel.class);
		SwingUtilities.invokeAndWait(() -> {
			for (JComboBox<?> combo : findAll(panel, JComboBox.class))
				for (int i = 0; i < combo.getItemCount(); i++)
					if (combo.getItemAt(i) instanceof Device)
						combo.setSelectedIndex(i);
		});
		for (int i = 0; i < 50 && findAll(panel, RxTextField.class).stream().noneMatch(f -> "1.5".equals(f.getText())); i++)
			Thread.sleep(200);
		assertTrue(findAll(panel, RxTextField.class).stream().anyMatch(f -> "1.5".equals(f.getText())));

		MaintenancePanel maintenance = find(panel, MaintenancePanel.class);
		SwingUtilities.invokeAndWait(() -> click(maintenance, DiagResource.L_NEW_ENTRY));
		SwingUtilities.invokeAndWait(() -> {
			find(maintenance, RxTextArea.class).setText("Replaced the suction hose");
			click(maintenance, DiagResource.L_SAVE);
		});
		LinkedList<CMaintenanceEntry> stored = m_Store.table("MaintenanceEntry");
		for (int i = 0; i < 50 && stored.isEmpty(); i++)
			Thread.sleep(200);
		assertEquals("Replaced the suction hose", stored.getFirst().getMaintenanceEntry().getComments());
	}
}
