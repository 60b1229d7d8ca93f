/*
 * Connects to one server and, through the IRxApplication methods, gives every module the shared
 * proxies, settings, service registry, licences, current user and current patient. The constructor
 * opens the connection under the local host name, takes six proxies from its session, loads the
 * global settings into RxSettings and this workstation's local settings. start then creates the
 * modules, runs initModule, loadServices and createUI over them in table order, lays their panels
 * out as cards and shows the log-in card with every user button disabled. loginDone sets the user
 * and enables the buttons; patient and module changes first ask each module canClose. main runs
 * the constructor and start on the event dispatch thread.
 */
package belsatec.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.config.Config;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.IRxModule;
import belsatec.res.app.ResApp;
import belsatec.tools.DbTools;
import belsatec.tools.RxHelp;
import belsatec.ui.RomexisToolBar;
import belsatec.ui.RxSplashWindow;
import belsatec.uikit.RenderInit;
import belsatec.uikit.UITools;

import evronia.iserver.IDentalRecordProxy;

import garrerex.IntraCamComm;
import garrerex.Unit;

import ixdanex.iserver.ISchedulerProxy;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LocalSetting;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.User;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import renvitec.module.DRImagingModule;
import renvitec.module.XRayModule;

import torrotor.module.Img3DModule;
import torrotor.module.ImgCadCamModule;

import vallanix.module.DiagnosticsModule;
import vallanix.module.FilesModule;
import vallanix.module.LoginModule;
import vallanix.module.PatientModule;
import vallanix.tools.GlobalStatusText;

import zendania.iserver.IRomexisSession;

/**
 * The full client: connects to the server named in Config, holds the session and its proxies,
 * creates the modules, logs the user in through LoginModule and switches between the modules.
 */
public class RxApplication implements IRxApplication {

	/**
	 * Owns the server session; the licence methods delegate to it, and only exitApplication closes
	 * it.
	 */
	private final RxConnection m_Connection;
	private final IBaseProxy m_BaseProxy;
	private final IImagingProxy m_ImagingProxy;
	private final IResourceProxy m_ResourceProxy;
	private final IDentalRecordProxy m_DentalRecordProxy;
	private final IDicomProxy m_DicomProxy;
	private final ISchedulerProxy m_SchedulerProxy;
	private final Device m_ClientWS;
	private final CLocalSettings m_CLocalSettings;
	private final LinkedList<GlobalSetting> m_GlobalSettings;

	/**
	 * Registry keyed by interface class, filled by modules in loadServices; a second registration
	 * for the same class replaces the first, and Hashtable throws NullPointerException on a null
	 * key or value.
	 */
	private final Hashtable<Class, Object> m_ServiceProviders = new Hashtable<Class, Object>();
	/**
	 * Insertion order is the order in which modules are initialised, given the user and patient,
	 * asked canClose and shown as admin tabs; each key is also the module's card name.
	 */
	private final LinkedHashMap<String, IRxModule> m_ModuleTable = new LinkedHashMap<String, IRxModule>();
	/**
	 * Holds only the module toggle buttons; the log-in command has none, so showing the log-in
	 * card deselects them all.
	 */
	private final LinkedHashMap<String, JToggleButton> m_ButtonTable = new LinkedHashMap<String, JToggleButton>();
	/**
	 * Every control that needs a logged-in user: module buttons, admin, log-out and the e-mail
	 * menu item.
	 */
	private final LinkedList<AbstractButton> m_UserButtons = new LinkedList<AbstractButton>();
	private final LinkedList<IRxAppListener> m_AppListeners = new LinkedList<IRxAppListener>();

	private JFrame m_MainFrame;
	/**
	 * The non-modal admin windows opened so far, disposed together at log-out.
	 */
	private final LinkedList<JDialog> m_AdminDialogs = new LinkedList<JDialog>();
	private CardLayout m_CardLayout;
	private JPanel m_ModulePanel;
	private RomexisToolBar m_RomexisToolBar;
	private IRxModule m_CurrentModule;
	private CUser m_CUser;
	private CPatient m_CPatient;
	private CWorklistEntry m_WorklistEntry;
	/**
	 * Cached user list; null makes the next getUserList read the server.
	 */
	private LinkedList<CUser> m_UserList;
	private IntraCamComm m_IntraCamComm;

	public RxApplication(String server, String port) throws Exception {
		// The same host name is passed to RxConnection and later to setClientName.
		String clientName = InetAddress.getLocalHost().getHostName();
		m_Connection = new RxConnection(server, port, clientName);
		IRomexisSession session = m_Connection.getSession();
		m_BaseProxy = (IBaseProxy) session.getProxy(IBaseProxy.class);
		m_ImagingProxy = (IImagingProxy) session.getProxy(IImagingProxy.class);
		m_ResourceProxy = (IResourceProxy) session.getProxy(IResourceProxy.class);
		m_DentalRecordProxy = (IDentalRecordProxy) session.getProxy(IDentalRecordProxy.class);
		m_DicomProxy = (IDicomProxy) session.getProxy(IDicomProxy.class);
		m_SchedulerProxy = (ISchedulerProxy) session.getProxy(ISchedulerProxy.class);
		// Stored in a static field of DbTools before start creates any module.
		DbTools.m_ResourceProxy = m_ResourceProxy;

		m_GlobalSettings = m_BaseProxy.selectGlobalSettings();
		// RxSettings must hold the global settings before start, which reads them through getGN.
		RxSettings.setGlobalSettings(m_GlobalSettings);
		// setClientName returns this workstation's Device; its id is the filter for the local
		// settings below.
		m_ClientWS = m_ResourceProxy.setClientName(clientName);
		LocalSetting filter = new LocalSetting();
		filter.setClientWsID(m_ClientWS.getDeviceID());
		m_CLocalSettings = new CLocalSettings(m_BaseProxy.selectLocalSettings(filter));
	}

	/**
	 * Builds the main window and the modules: initModule for all, then loadServices (FilesModule
	 * before PatientModule, which looks its service up), then createUI; then shows the log-in.
	 */
	public void start() {
		UITools.setRomexisLookAndFeel();
		m_MainFrame = new JFrame(ResApp.T_PATIENTS);
		// Closing the window goes through exitApplication, which stays open when the open patient
		// cannot be closed.
		m_MainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		m_MainFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exitApplication();
			}
		});

		RxHelp.initialize(m_BaseProxy, m_MainFrame);

		// Setting 7 equal to 1 turns the password off, 12 asks for a card swipe, 21 for AD log-on.
		LoginModule login = new LoginModule(false);
		// An absent setting 7 gives the default -1, so the password stays required; settings 12
		// and 21 default to 0, which turns them off.
		login.setPwdRequired(RxSettings.getGN(7, -1) != 1);
		login.setSwipeRequired(RxSettings.getGN(12, 0) > 0);
		login.setADLogonRequired(RxSettings.getGN(21, 0) > 0);
		// The log-in module is first in the table, so it is initialised, set up and asked canClose
		// before the others.
		m_ModuleTable.put(IRxModule.CMD_LOGIN, login);
		m_ModuleTable.put(IRxModule.CMD_FILES, new FilesModule());
		m_ModuleTable.put(IRxModule.CMD_PATIENTS, new PatientModule());
		m_ModuleTable.put(IRxModule.CMD_CLINIC, new DiagnosticsModule());
		m_ModuleTable.put(IRxModule.CMD_XRAY, new XRayModule());
		m_ModuleTable.put(IRxModule.CMD_RECORD, new DRImagingModule(false));
		new RenderInit().init(0);
		m_ModuleTable.put(IRxModule.CMD_IMG3D, new Img3DModule());
		m_ModuleTable.put(IRxModule.CMD_CADCAM, new ImgCadCamModule());

		// A failed initModule is only logged; that module still gets loadServices and createUI.
		for (IRxModule module : m_ModuleTable.values()) {
			try {
				module.initModule(this);
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Init modules failed. ", e);
			}
		}
		// loadServices is not guarded: an exception here leaves start and reaches the catch in
		// main, which shows the error and exits with status 1.
		for (IRxModule module : m_ModuleTable.values()) {
			module.loadServices();
		}
		m_CardLayout = new CardLayout();
		m_ModulePanel = new JPanel(m_CardLayout);
		for (String cmd : m_ModuleTable.keySet()) {
			IRxModule module = m_ModuleTable.get(cmd);
			try {
				module.createUI();
				// the module hands the user to its admin panel at log-in, so the panel is built with it
				IAdminModule admin = module.getAdminModule();
				if (admin != null) {
					admin.createUI();
				}
			} catch (Throwable ex) {
				RxLogWriter.writeLogMsg("Init modules failed at createUI. ", ex);
			}
			m_ModulePanel.add(module.getMainPanel(), cmd);
		}
		m_RomexisToolBar = new RomexisToolBar(this, m_GlobalSettings);

		JToolBar toolBar = new JToolBar(SwingConstants.VERTICAL);
		toolBar.setFloatable(false);
		// Buttons appear top to bottom in this order, not in table order.
		addModuleButton(toolBar, IRxModule.CMD_PATIENTS, ResApp.T_PATIENTS, ResApp.TIP_PATIENTS);
		addModuleButton(toolBar, IRxModule.CMD_FILES, ResApp.T_FILES, ResApp.TIP_FILES);
		addModuleButton(toolBar, IRxModule.CMD_CLINIC, ResApp.T_CLINIC, ResApp.TIP_CLINIC);
		addModuleButton(toolBar, IRxModule.CMD_XRAY, ResApp.T_XRAY, ResApp.TIP_XRAY);
		addModuleButton(toolBar, IRxModule.CMD_RECORD, ResApp.T_RECORD, ResApp.TIP_RECORD);
		addModuleButton(toolBar, IRxModule.CMD_IMG3D, ResApp.T_IMG3D, ResApp.TIP_IMG3D);
		addModuleButton(toolBar, IRxModule.CMD_CADCAM, ResApp.T_CADCAM, ResApp.TIP_CADCAM);
		// toolBar.add(Action) returns the created button; keeping it in m_UserButtons lets
		// setModuleButtonsEnabled switch it off while no one is logged in.
		m_UserButtons.add(toolBar.add(new AbstractAction(ResApp.T_ADMIN) {
			public void actionPerformed(ActionEvent e) {
				showAdmin();
			}
		}));
		m_UserButtons.getLast().setToolTipText(ResApp.TIP_ADMIN);
		m_UserButtons.add(toolBar.add(new AbstractAction(ResApp.T_LOGOUT) {
			public void actionPerformed(ActionEvent e) {
				logout();
			}
		}));
		m_UserButtons.getLast().setToolTipText(ResApp.TIP_LOGOUT);
		JMenu fileMenu = new JMenu(ResApp.L_FILE_MENU);
		// JMenu.add(Action) returns a JMenuItem, which is also an AbstractButton and is switched
		// with the toolbar buttons.
		m_UserButtons.add(fileMenu.add(new AbstractAction(ResApp.L_MENU_EMAIL) {
			public void actionPerformed(ActionEvent e) {
				// the open images of the 2D module go to the mail program
				IImagingServices imaging = (IImagingServices) getServiceProvider(IImagingServices.class);
				if (imaging == null || !imaging.sendEmail())
					JOptionPane.showMessageDialog(m_MainFrame, ResApp.MSG_FAILED_TO_SEND_EMAIL, ResApp.L_MENU_EMAIL, JOptionPane.WARNING_MESSAGE);
			}
		}));
		m_MainFrame.setJMenuBar(new JMenuBar());
		m_MainFrame.getJMenuBar().add(fileMenu);

		JPanel content = (JPanel) m_MainFrame.getContentPane();
		content.setLayout(new BorderLayout());
		content.add(toolBar, BorderLayout.WEST);
		content.add(m_ModulePanel, BorderLayout.CENTER);
		content.add(new GlobalStatusText(), BorderLayout.SOUTH);
		// Nothing but the log-in card is usable until loginDone enables these.
		setModuleButtonsEnabled(false);
		// Bounds are set to the usable screen area first, so un-maximising still keeps the window
		// on screen.
		m_MainFrame.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
		m_MainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		m_MainFrame.setVisible(true);
		showModule(IRxModule.CMD_LOGIN);
		((LoginModule) m_ModuleTable.get(IRxModule.CMD_LOGIN)).setInitialFocus();
	}

	private void addModuleButton(JToolBar toolBar, final String cmd, String title, String tip) {
		// The icon is read from "tb_" + cmd + ".png"; the click goes through selectModule and its
		// checks.
		JToggleButton button = new JToggleButton(new AbstractAction(title, ResApp.loadIcon("tb_" + cmd + ".png")) {
			public void actionPerformed(ActionEvent e) {
				selectModule(m_ModuleTable.get(cmd), false);
			}
		});
		button.setToolTipText(tip);
		button.setHorizontalTextPosition(AbstractButton.CENTER);
		button.setVerticalTextPosition(AbstractButton.BOTTOM);
		m_ButtonTable.put(cmd, button);
		m_UserButtons.add(button);
		toolBar.add(button);
	}

	private void setModuleButtonsEnabled(boolean enabled) {
		for (AbstractButton button : m_UserButtons) {
			button.setEnabled(enabled);
		}
	}

	/**
	 * Makes no checks: callers decide whether switching is allowed. The card is shown before
	 * listeners hear of the change.
	 */
	private void showModule(String cmd) {
		IRxModule module = m_ModuleTable.get(cmd);
		m_CardLayout.show(m_ModulePanel, cmd);
		module.setSelected();
		m_CurrentModule = module;
		for (String key : m_ButtonTable.keySet()) {
			m_ButtonTable.get(key).setSelected(key.equals(cmd));
		}
		for (IRxAppListener listener : m_AppListeners) {
			listener.moduleChanged(cmd);
		}
	}

	/**
	 * A module that fails while answering does not hold the others up.
	 */
	private boolean canClose(IRxModule module) {
		try {
			return module.canClose();
		} catch (Throwable e) {
			// A module that throws counts as closable and is logged under its name.
			RxLogWriter.writeLogMsg("canClose failed in " + module.getName(), e);
			return true;
		}
	}

	/**
	 * Compares by identity; null for a module not in the table, which selectModule then ignores.
	 */
	private String findCommand(IRxModule module) {
		for (String cmd : m_ModuleTable.keySet()) {
			if (m_ModuleTable.get(cmd) == module) {
				return cmd;
			}
		}
		return null;
	}

	/**
	 * The admin window holds the admin panel of each module that has one.
	 */
	private void showAdmin() {
		// Each call builds a new tab pane from the panels createUI built once; a Swing component
		// has one parent, so a panel moves into the newest window.
		JTabbedPane tabs = new JTabbedPane();
		for (IRxModule module : m_ModuleTable.values()) {
			IAdminModule admin = module.getAdminModule();
			if (admin != null) {
				// Each admin panel gets the user current at the moment the window opens.
				admin.setUser(m_CUser);
				tabs.addTab(admin.getTitle(), admin.getMainPanel());
			}
		}
		JDialog dialog = new JDialog(m_MainFrame, ResApp.T_ADMIN, false);
		dialog.getContentPane().add(tabs);
		dialog.setSize(1000, 750);
		dialog.setLocationRelativeTo(m_MainFrame);
		dialog.setVisible(true);
		m_AdminDialogs.add(dialog);
	}

	private void logout() {
		// When a module refuses to close the patient nothing changes and the user stays logged in.
		if (closePatient()) {
			for (JDialog dialog : m_AdminDialogs) {
				dialog.dispose();
			}
			m_AdminDialogs.clear();
			// Clearing the user reaches the server, each module, the toolbar and the listeners
			// before the log-in card is shown.
			setUser(null);
			setModuleButtonsEnabled(false);
			showModule(IRxModule.CMD_LOGIN);
		}
	}

	private void setUser(CUser cuser) {
		m_CUser = cuser;
		try {
			// A server failure is only logged; the local user and the modules are still updated.
			m_ResourceProxy.setCurrentUser(cuser);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("SetUser failed at m_ResourceProxy.setCurrentUser()", e);
		}
		for (IRxModule module : m_ModuleTable.values()) {
			try {
				module.setUser(cuser);
			} catch (Throwable ex) {
				RxLogWriter.writeLogMsg("SetUser failed! ", ex);
			}
		}
		// Unlike the module calls above, the toolbar and listeners are not guarded, so their
		// exceptions reach the caller.
		m_RomexisToolBar.setUser(cuser);
		for (IRxAppListener listener : m_AppListeners) {
			listener.userChanged(cuser);
		}
	}

	private void exitApplication() {
		// Exit is cancelled when a module refuses to let the patient go.
		if (!closePatient()) {
			return;
		}
		for (IRxModule module : m_ModuleTable.values()) {
			module.exitModule();
		}
		// The connection is closed after every module's exitModule; an exception from any of them
		// stops the exit.
		m_Connection.close();
		System.exit(0);
	}

	// IRxApplication

	public void loginDone(CUser currentUser) {
		// A null user means log-in was abandoned; with no patient open closePatient is true and
		// the process ends.
		if (currentUser == null) {
			exitApplication();
			return;
		}
		// Dropped so the next getUserList reads the server again for this log-in.
		m_UserList = null;
		setUser(currentUser);
		setModuleButtonsEnabled(true);
		showModule(IRxModule.CMD_PATIENTS);
	}

	public boolean setActivePatient(final CPatient cpatient) {
		// Off the event thread the call re-enters itself there with invokeAndWait and waits; the
		// one-element array carries the result out of the lambda, and if invokeAndWait throws the
		// array's default false is returned.
		if (!SwingUtilities.isEventDispatchThread()) {
			// a worker thread (the cloud import's download) opens the patient: the modules take it on the event thread
			final boolean[] opened = new boolean[1];
			try {
				SwingUtilities.invokeAndWait(() -> opened[0] = setActivePatient(cpatient));
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("setActivePatient failed", e);
			}
			return opened[0];
		}
		// Every module is asked before anything changes; the first refusal shows the busy message
		// with that module's name and returns false, leaving the patient as it was.
		for (IRxModule module : m_ModuleTable.values()) {
			if (!canClose(module)) {
				JOptionPane.showMessageDialog(m_MainFrame, ResApp.MSG_MODULE_BUSY, module.getName(), JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		try {
			// A server failure is logged; the local patient and the modules still change.
			m_ResourceProxy.setSelectedPatient(cpatient);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("setSelectedPatient failed", e);
		}
		m_CPatient = cpatient;
		// Each module gets the patient even when an earlier one throws; that failure is logged and
		// shown, and the method still returns true.
		for (IRxModule module : m_ModuleTable.values()) {
			try {
				module.setPatient(cpatient);
			} catch (Throwable ex) {
				RxLogWriter.writeLogMsg("SetPatient failed in " + module.getName(), ex);
				JOptionPane.showMessageDialog(m_MainFrame, ex, module.getName(), JOptionPane.ERROR_MESSAGE);
			}
		}
		for (IRxAppListener listener : m_AppListeners) {
			listener.patientChanged(cpatient);
		}
		return true;
	}

	public boolean closePatient() {
		// True at once when no patient is open; otherwise it runs setActivePatient(null) with its
		// canClose checks, so a busy module makes it false and stops log-out and exit.
		return m_CPatient == null || setActivePatient(null);
	}

	/**
	 * Opens the entry's patient and hands the entry to the imaging modules, which keep it for the
	 * exposure and its MPPS report.
	 */
	public boolean setWorklistEntry(CWorklistEntry entry) {
		// When the patient cannot be opened the entry is neither stored nor handed on.
		if (!setActivePatient(entry.getCPatient())) {
			return false;
		}
		m_WorklistEntry = entry;
		for (IRxModule module : m_ModuleTable.values()) {
			// Only modules that implement IRxImagingModule receive the entry.
			if (module instanceof IRxImagingModule) {
				((IRxImagingModule) module).setWorklistEntry(entry);
			}
		}
		return true;
	}

	public LinkedList<CUser> getUserList(boolean updateFromServer) {
		// The list is assigned after the catch, so a failure caches the users read so far: with
		// three users and a failure at the second, one user is cached until the next forced reload
		// or log-in.
		if (m_UserList == null || updateFromServer) {
			LinkedList<CUser> list = new LinkedList<CUser>();
			try {
				for (User user : m_ResourceProxy.selectUser(new User())) {
					list.add(m_ResourceProxy.getCUser(user));
				}
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("getUserList failed", e);
			}
			m_UserList = list;
		}
		return m_UserList;
	}

	public CUser getCurrentUser() {
		return m_CUser;
	}

	public CPatient getCurrentPatient() {
		return m_CPatient;
	}

	public IBaseProxy getBaseProxy() {
		return m_BaseProxy;
	}

	public IImagingProxy getImagingProxy() {
		return m_ImagingProxy;
	}

	public IDentalRecordProxy getDentalRecordProxy() {
		return m_DentalRecordProxy;
	}

	public IResourceProxy getResourceProxy() {
		return m_ResourceProxy;
	}

	public ISchedulerProxy getSchedulerProxy() {
		return m_SchedulerProxy;
	}

	public IDicomProxy getDicomProxy() {
		return m_DicomProxy;
	}

	public CLocalSettings getLocalSettings() {
		return m_CLocalSettings;
	}

	public Device getClientWorkstation() {
		return m_ClientWS;
	}

	@Deprecated
	public Unit getGarreRexUnit() {
		// Always null here.
		return null;
	}

	/** The camera buttons' serial port of settings 55/56, opened on first use when enabled. */
	public synchronized IntraCamComm getIntraCamComm() {
		// The port is opened only when the enabled value equals 1; after a failure the field stays
		// null, so each later call tries again. synchronized keeps two threads from opening it
		// twice.
		if (m_IntraCamComm == null && CLocalSettings.getIntVal(CLocalSettings.KEY_U_CAMCOMM_ENABLED) == 1) {
			try {
				m_IntraCamComm = IntraCamComm.getInstance(CLocalSettings.getStringVal(CLocalSettings.KEY_U_CAMCOMM_PORT, true));
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Camera buttons' port not opened: " + e);
			}
		}
		return m_IntraCamComm;
	}

	public void registerService(Class cls, Object service) {
		m_ServiceProviders.put(cls, service);
	}

	public Object getServiceProvider(Class cls) {
		return m_ServiceProviders.get(cls);
	}

	public void selectModule(IRxModule module, boolean alwaysOpen) {
		// Ignored when the module is not in the table or nobody is logged in.
		String cmd = findCommand(module);
		if (cmd == null || m_CUser == null) {
			return;
		}
		// The busy check is skipped when the target is already current, so reselecting it just
		// shows it again.
		if (m_CurrentModule != null && m_CurrentModule != module && !canClose(m_CurrentModule)) {
			JOptionPane.showMessageDialog(m_MainFrame, ResApp.MSG_MODULE_BUSY, ResApp.T_CANT_CHANGE_MODULE, JOptionPane.WARNING_MESSAGE);
			return;
		}
		showModule(cmd);
	}

	public void selectClinicCareModule(String strCmd, boolean isShown) {
		// Goes through the same checks as the Diagnostics toolbar button.
		selectModule(m_ModuleTable.get(IRxModule.CMD_CLINIC), false);
	}

	public boolean isModuleOrFeatureLicensed(int nCode) {
		return m_Connection.isModuleOrFeatureLicensed(nCode);
	}

	public int getModuleOrFeatureExpirationDays(int nCode) {
		return m_Connection.getModuleOrFeatureExpirationDays(nCode);
	}

	/**
	 * This client never runs in any of these modes.
	 */
	public boolean isInSmallXMode() {
		return false;
	}

	public boolean isInSmallYMode() {
		return false;
	}

	public boolean isInClinicCareMode() {
		return false;
	}

	public boolean isInPmBridgeMode() {
		return false;
	}

	public JFrame getMainFrame() {
		return m_MainFrame;
	}

	public boolean isRenderingEnabled() {
		return true;
	}

	public boolean isNewRenderingEnabled() {
		return true;
	}

	public void addAppListener(IRxAppListener listener) {
		m_AppListeners.add(listener);
	}

	public IRxModule getCurrentModule() {
		return m_CurrentModule;
	}

	public boolean getLicense(int nCode) {
		return m_Connection.acquireModule(nCode);
	}

	public void releaseLicense(int nCode) {
		m_Connection.releaseModule(nCode);
	}

	public String[] getLicenseIdentifiers() {
		try {
			// Returns null when the session call fails, so callers must accept null.
			return m_Connection.getSession().getLicenseIdentifiers();
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("getLicenseIdentifiers failed", e);
			return null;
		}
	}

	/**
	 * Starts the client against the server of Config (SERVER_HOSTNAME, SERVER_RMI_PORT), or the
	 * host and port given as arguments.
	 */
	public static void main(String[] args) {
		// Arguments override Config: args[0] the host, args[1] the port; a single argument
		// replaces only the host.
		final String server = args.length > 0 ? args[0] : Config.SERVER_HOSTNAME;
		final String port = args.length > 1 ? args[1] : Config.SERVER_RMI_PORT;
		final RxSplashWindow splash = new RxSplashWindow(3000, false);
		// The constructor's server calls and all Swing building run on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					RxApplication app = new RxApplication(server, port);
					app.start();
				} catch (Exception e) {
					RxLogWriter.writeLogMsg(ResApp.T_ERROR_CONNECTING_TO_SERVER, e);
					JOptionPane.showMessageDialog(null, e.getMessage(), ResApp.T_ERROR_CONNECTING_TO_SERVER, JOptionPane.ERROR_MESSAGE);
					// System.exit ends the process here, so the finally below runs only when start
					// returned.
					System.exit(1);
				} finally {
					splash.closeSplash();
				}
			}
		});
	}
}
