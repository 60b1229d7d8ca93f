/*
 * Seeds an in-memory store with one admin user marked as a device alert listener, then opens the
 * diagnostics module's admin panel in a frame. The tests click through its alert tabs and check
 * what reaches the store through the resource proxy. A Swing timer answers the dialogs the clicks
 * open, so it must run before any click that shows a modal dialog, and tearDown stops it. The last
 * test swaps in a service whose trigger read fails and checks that Save keeps the stored trigger.
 */
package vallanix.admin.diagnostics;

import static belsatec.client.ClientSession.click;
import static belsatec.client.ClientSession.find;
import static belsatec.client.ClientSession.findAll;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.res.AdmText;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxServer;
import rxserver.RxStore;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.types.TriggerParameters;
import solmetra.typesg.DeviceAlertCfg;
import solmetra.typesg.User;
import vallanix.module.DiagnosticsModule;

/** The clinic module's administration tabs: device alerts of a listener and usage alert triggers. */
public class AdminModuleDiagTest {

	/**
	 * JUnit creates a new instance for each test, so the store, frame and proxy start empty every
	 * time.
	 */
	private final RxStore m_Store = new RxStore();
	private final JFrame m_Frame = new JFrame();
	private IResourceProxy m_Proxy;

	/** Answers the dialogs: checks the first error code of the alert configuration, confirms message boxes. */
	private final Timer m_Answer = new Timer(100, e -> {
		for (Window w : Window.getWindows()) {
			if (!w.isShowing())
				continue;
			if (w instanceof DeviceAlertCfgDlg) {
				// onOK is called directly on the dialog after the first leaf is ticked, rather
				// than through its button.
				CheckBoxTree.CheckNode root = (CheckBoxTree.CheckNode) find((DeviceAlertCfgDlg) w, JTree.class).getModel().getRoot();
				((CheckBoxTree.CheckNode) root.getFirstLeaf()).setSelected(true);
				((DeviceAlertCfgDlg) w).onOK();
			}
			// Setting OK_OPTION on every option pane in a showing window closes each pane as if OK
			// were chosen, including panes inside the alert dialog.
			for (JOptionPane pane : findAll(w, JOptionPane.class))
				pane.setValue(JOptionPane.OK_OPTION);
		}
	});

	private AdminModuleDiag show() throws Exception {
		// The user is read back through the same proxy the module will use, so the CUser passed to
		// setUser comes from the store.
		RxServer.addFirstUser(m_Store, "admin", "secret", "Ann", "Admin");
		m_Proxy = ProxyDispatcher.create(IResourceProxy.class, new ResourceService(m_Store));
		User query = new User();
		query.setUsername("admin");
		CUser admin = m_Proxy.getCUser(m_Proxy.getUser(query));
		CPerson listener = admin.getCPerson().clone();
		// The listener attribute goes on a clone, and updateCPerson receives both the unchanged
		// original and the clone.
		listener.setAttrib(CPerson.AT_DEVICE_ALERT_LISTENER, 1);
		m_Proxy.updateCPerson(admin.getCPerson(), listener);
		DiagnosticsModule module = new DiagnosticsModule();
		// The anonymous adapter overrides only the main frame and the resource proxy.
		module.initModule(new RxApplicationAdapter() {
			public JFrame getMainFrame() { return m_Frame; }
			public IResourceProxy getResourceProxy() { return m_Proxy; }
		});
		AdminModuleDiag adminModule = (AdminModuleDiag) module.getAdminModule();
		// The panel is created, given the user and shown in one event-thread step, and the timer
		// starts only after that step returns.
		SwingUtilities.invokeAndWait(() -> {
			adminModule.createUI();
			adminModule.setUser(admin);
			m_Frame.add(adminModule.getMainPanel());
			m_Frame.pack();
			m_Frame.setVisible(true);
		});
		m_Answer.start();
		return adminModule;
	}

	@After
	public void tearDown() {
		m_Answer.stop();
		m_Frame.dispose();
	}

	@Test(timeout = 60000)
	public void errorCodeChosenForAListenerIsStored() throws Exception {
		AlertPanel panel = find(show().getMainPanel(), AlertPanel.class);
		LinkedList<RxTable> tables = findAll(panel, RxTable.class);
		SwingUtilities.invokeAndWait(() -> {
			// With the first row selected, Configure opens the alert dialog that the timer fills
			// and confirms. Afterwards the store holds one configuration and the last table holds
			// one row.
			tables.getFirst().setRowSelectionInterval(0, 0);
			click(panel, AdmText.L_CONFIGURE);
		});
		DeviceAlertCfg query = new DeviceAlertCfg();
		// An empty DeviceAlertCfg is used as the query, and it is expected to match the one stored
		// entry.
		LinkedList<DeviceAlertCfg> stored = m_Proxy.selectDeviceAlertCfgs(query);
		assertEquals(1, stored.size());
		assertEquals(1, tables.getLast().getRowCount());
	}

	@Test(timeout = 60000)
	public void newUsageAlertIsSavedOnTheServer() throws Exception {
		UsageAlertPanel panel = find(show().getMainPanel(), UsageAlertPanel.class);
		SwingUtilities.invokeAndWait(() -> {
			click(panel, ralradex.res.RxText.L_NEW);
			// Only the visible trigger panel gets the name.
			for (TrigParamPanel trigger : findAll(panel, TrigParamPanel.class))
				if (trigger.isVisible())
					find(trigger, RxTextField.class).setText("Check the hoses");
			click(panel, AdmText.L_SAVE_SETTINGS);
		});
		LinkedList<TriggerParameters> triggers = m_Proxy.getTriggers();
		assertEquals(1, triggers.size());
		assertEquals("Check the hoses", triggers.getFirst().m_triggerName);
	}

	/** Triggers that failed to load are not overwritten by Save with the empty list shown. */
	@Test(timeout = 60000)
	public void failedTriggerLoadDoesNotWipeStoredTriggers() throws Exception {
		ResourceService service = new ResourceService(m_Store);
		TriggerParameters stored = new TriggerParameters(service.getNextFreeTriggerID());
		stored.m_triggerName = "Check the hoses";
		LinkedList<TriggerParameters> triggers = new LinkedList<>();
		triggers.add(stored);
		service.saveTriggers(triggers);
		// The panel reads triggers through this failing service, while the final check uses the
		// plain service on the same store.
		IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, new TriggersUnreadable(m_Store));
		// show() is not called here, so the timer is started directly to answer any box the panel
		// shows.
		m_Answer.start();
		SwingUtilities.invokeAndWait(() -> click(new UsageAlertPanel(m_Frame, proxy), AdmText.L_SAVE_SETTINGS));
		assertEquals(1, service.getTriggers().size());
	}

	/** A server whose triggers cannot be read. */
	public static class TriggersUnreadable extends ResourceService {
		public TriggersUnreadable(RxStore store) { super(store); }
		/**
		 * Only the trigger read fails; every other call, saveTriggers included, is inherited from
		 * ResourceService.
		 */
		public LinkedList<TriggerParameters> getTriggers() { throw new IllegalStateException("server busy"); }
	}
}
