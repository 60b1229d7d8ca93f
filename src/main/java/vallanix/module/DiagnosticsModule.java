/*
 * Hosts the diagnostics area as an application module: initModule stores the application and
 * resource proxy, registers this object as the clinic service and reads the clinic care flag, and
 * createUI then builds five panels, three pollers and the links between them. In clinic care mode
 * the panels sit in a card layout and the polls start at the end of createUI. Otherwise they sit
 * in tabs, start on the first setSelected, and canClose stops them. selectPanel, monitorDevice and
 * viewDiagnosticLog switch the visible panel through a fixed key mapped to its localized title.
 * setUser and setPatient forward to the three pollers, so createUI must run before them.
 */
package vallanix.module;

import java.awt.CardLayout;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.uikit.RxPanel;

import vallanix.admin.diagnostics.AdminModuleDiag;
import vallanix.diagnostics.DiagnosticsPanel;
import vallanix.diagnostics.DiagnosticsPoll;
import vallanix.hygiene.HygienePanel;
import vallanix.monitoring.EnterRoomEvent;
import vallanix.monitoring.EnterRoomListener;
import vallanix.monitoring.MonitoringPanel;
import vallanix.monitoring.MonitoringPoll;
import vallanix.monitoring.RoomPanel;
import vallanix.res.DiagResource;
import vallanix.summaries.ErgoDataPanel;
import vallanix.summaries.MaintenancePoll;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.iclient.IClinic;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CDevice;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class DiagnosticsModule extends RxPanel implements IRxModule, IClinic {
    private IRxApplication          m_App;
    private IResourceProxy          m_ResourceProxy;
    /**
     * Static, so the static isInClinicCareMode reports whatever the most recent initModule stored;
     * it reads false until some instance has been initialized.
     */
    private static boolean          m_inClinicCareMode = false;
    
    /**
     * canClose clears this outside clinic care mode, so a later setSelected starts the polls
     * again.
     */
    private boolean                 m_pollsStarted = false; // true while the polling threads are running
    /**
     * Built only outside clinic care mode; it stays null in clinic care mode, which getHelpCode
     * checks for and enableByPermissions avoids by returning early.
     */
    private JTabbedPane             m_TabbedPane;
    
    /**
     * Card panel and its layout are built only in clinic care mode; selectPanel uses them there
     * instead of the tabbed pane.
     */
    private JPanel                  m_ClPanel;
    private CardLayout              m_cardLayout;

    
    private DiagnosticsPanel        m_Diagnostics;
    private MonitoringPanel         m_Monitoring;
    private RoomPanel               m_RoomPanel; 
    private ErgoDataPanel           m_ErgoDataPanel;
    private HygienePanel            m_HygienePanel;
    
    private DiagnosticsPoll         m_DiagPoll;
    private MonitoringPoll          m_MonitorPoll;
    private MaintenancePoll         m_MaintenancePoll;
    
    
    private Hashtable<String,String> m_clinicTabNames = new Hashtable<String,String>(); // mapping between keys and the localized tab names
    /**
     * Last key passed to selectPanel; getHelpCode reads it in clinic care mode, where there is no
     * tab title to inspect.
     */
    private String                  m_curClinicEditionModule;
                                       
    /**
     * Null until setUser; while it is null, every tab that enableByPermissions checks is disabled.
     */
    private CUser                   m_CUser;
    private IAdminModule            m_AdminModule;
    //Combo parameters.
    /**
     * The maximum number of entries to show in combo dropdown as default. User can scroll for more items.
     */
    public static final int COMBO_MAX_ROW_COUNT = 50; 
    
    
    // Settings for commonly used timers 
    private static final int CYCLE_MON_POLL_NORMAL = 20000; // monitoring polling, normal level 20s.
    private static final int CYCLE_MON_POLL_SHORT = 10000; // monitoring polling, shorten level 10s.
    private static final int CYCLE_DIAGN_POLL_NORMAL = 35000; // diagnoses polling, normal level 35s
    private static final int CYCLE_DIAGN_POLL_SHORT = 17500; // diagnoses polling, shorten level17.5s
    
    

    public DiagnosticsModule() {
        super(1, null);
    }
   
    /**
     * Must run before createUI, which dereferences m_App and m_ResourceProxy; the clinic care flag
     * read here decides the whole layout built there.
     */
    public void initModule(IRxApplication app) throws Exception {
        m_App = app;
        m_ResourceProxy = m_App.getResourceProxy();
        m_App.registerService(IClinic.class, this);
        m_AdminModule = new AdminModuleDiag(m_App.getMainFrame(), m_App, m_ResourceProxy);
        m_inClinicCareMode = m_App.isInClinicCareMode();
        // init mapping for the name of each localized tab name
        initTabNameTable();
    }
    
    public static boolean isInClinicCareMode() {
    	return m_inClinicCareMode;
    }   

   /**
    * Reads numeric setting 614, passing 0 as the second argument; any value above zero gives true,
    * and zero or a negative value gives false.
    */
   public static boolean showModernIcons() {
	   int show = RxSettings.getGN(614, 0);
	   if (show > 0)
		   return true;
	   else
		   return false;
		
	}
    
   

    /**
     * The keys are the strings used by selectPanel, the enter-room listener, monitorDevice,
     * viewDiagnosticLog and getHelpCode. The values are the titles under which createUI registers
     * each panel, which is what lets a key locate its card or tab.
     */
    private void initTabNameTable() {
        m_clinicTabNames.put("clinic_view", DiagResource.L_CLINIC_MONITORING);
        m_clinicTabNames.put("device_monitoring", DiagResource.L_DEVICE_MONITORING);
        m_clinicTabNames.put("diagnostic_log", DiagResource.L_DIAGNOSTIC_LOG);
        m_clinicTabNames.put("device_summary", DiagResource.L_DEVICE_SUMMARY);
        m_clinicTabNames.put("hygiene_instructions", DiagResource.L_HYGIENE_INSTRUCTIONS);
    }

    

    public void loadServices() {
    	}
    
    


    /**
     * Needs initModule first. Builds the panels, places them, creates the pollers with cycles
     * taken from setting 430, hands the pollers to the panels and registers the enter-room
     * listeners.
     */
    public void createUI() {

        m_Diagnostics = new DiagnosticsPanel();
        m_Monitoring = new MonitoringPanel(m_App.getMainFrame());
        m_RoomPanel = new RoomPanel(m_App.getMainFrame());
        m_ErgoDataPanel = new ErgoDataPanel(this, m_App.getMainFrame());
        m_HygienePanel = new HygienePanel(m_App.getBaseProxy());

        if (m_inClinicCareMode == true) {
            m_cardLayout = new CardLayout();
            // Each card is added under its localized title, the same value stored in
            // m_clinicTabNames, so selectPanel can show a card by looking up its key.
            m_ClPanel = new JPanel(m_cardLayout);
            // add border around the card panel
            m_ClPanel.setBorder(BorderFactory.createLoweredBevelBorder());

            // for clinic care edition put all panels into card layout
            m_ClPanel.add(DiagResource.L_CLINIC_MONITORING, m_Monitoring);
            m_ClPanel.add(DiagResource.L_DEVICE_MONITORING, m_RoomPanel);
            m_ClPanel.add(DiagResource.L_DIAGNOSTIC_LOG, m_Diagnostics);
            m_ClPanel.add(DiagResource.L_DEVICE_SUMMARY, m_ErgoDataPanel);
            m_ClPanel.add(DiagResource.L_HYGIENE_INSTRUCTIONS, m_HygienePanel);

            // Only the container is added to this module panel, so either the card panel or the
            // tabbed pane becomes its child.
            add(m_ClPanel);
        } else {
            // Init the form with tabs
            m_TabbedPane = new JTabbedPane();
            m_TabbedPane.add(DiagResource.L_CLINIC_MONITORING, m_Monitoring);
            m_TabbedPane.add(DiagResource.L_DEVICE_MONITORING, m_RoomPanel);
            // In small mode only the two monitoring tabs exist; indexOfTab then returns -1 for the
            // others, which enableByPermissions skips and getHelpCode turns into the default code.
            if (!m_App.isInSmallXMode()) {

                m_TabbedPane.add(DiagResource.L_DIAGNOSTIC_LOG, m_Diagnostics);

                m_TabbedPane.add(DiagResource.L_DEVICE_SUMMARY, m_ErgoDataPanel);
                m_TabbedPane.add(DiagResource.L_HYGIENE_INSTRUCTIONS, m_HygienePanel);
            }


            add(m_TabbedPane);
        }


        // Only the value 2 selects the short cycles: with 2 the monitoring poll runs every 10000
        // ms and the diagnostics poll every 17500 ms, while any other value keeps 20000 and 35000.
        int pollFreq = RxSettings.getGN(430, 1);
        int monPollCycle = CYCLE_MON_POLL_NORMAL;
        int diagnPollCycle = CYCLE_DIAGN_POLL_NORMAL;

        if (pollFreq == 2) {
            monPollCycle = CYCLE_MON_POLL_SHORT;
            diagnPollCycle = CYCLE_DIAGN_POLL_SHORT;
        }

        m_DiagPoll = new DiagnosticsPoll(m_App.getMainFrame(), m_ResourceProxy, diagnPollCycle);
        m_MonitorPoll = new MonitoringPoll(m_App, m_ResourceProxy, monPollCycle);
        // The maintenance poller always gets 65000, whatever setting 430 holds.
        m_MaintenancePoll = new MaintenancePoll(m_App.getMainFrame(), m_ResourceProxy, 65000);
        m_MonitorPoll.setImagingProxy(m_App.getImagingProxy());

        // The pollers exist before any panel init, so every panel receives non-null pollers; all
        // five panels share the one monitoring poller.
        m_Diagnostics.init(m_DiagPoll, m_MonitorPoll);
        m_Monitoring.init(m_MonitorPoll);
        m_RoomPanel.init(m_MonitorPoll);
        m_ErgoDataPanel.init(m_DiagPoll, m_MonitorPoll, m_MaintenancePoll);
        m_HygienePanel.init(m_MonitorPoll);

        // Switches the view when the monitoring panel reports a room entry; event types other than
        // 2 and 3 change nothing. In clinic care mode the application performs the switch,
        // otherwise this module selects its own tab.
        m_Monitoring.addEnterRoomListener(new EnterRoomListener() {
            public void enteredRoom(EnterRoomEvent e) {
                // 2 = device monitoring, 3 = device summary
                if (e.getEventType() == 2) {
                    if (m_inClinicCareMode == true) {
                        m_App.selectClinicCareModule("device_monitoring", false);
                    } else {
                        selectPanel("device_monitoring");
                    }
                } else {
                    if (e.getEventType() == 3) {
                        if (m_inClinicCareMode == true) {
                            m_App.selectClinicCareModule("device_summary", false);
                        } else {
                            selectPanel("device_summary");
                        }
                    }
                }
            }

            public void roomEntryComing(EnterRoomEvent e) {
                // don't handle this event
            }
        });

        // The room, device summary and diagnostics panels also receive room-entry events,
        // registered after the view-switching listener.
        m_Monitoring.addEnterRoomListener(m_RoomPanel);
        m_Monitoring.addEnterRoomListener(m_ErgoDataPanel);
        m_Monitoring.addEnterRoomListener(m_Diagnostics);

        // Unless setUser ran earlier, m_CUser is null here, so outside clinic care mode the
        // checked tabs start disabled until setUser calls this again.
        enableByPermissions();

        // start imediately in clinic care mode
        if (m_inClinicCareMode == true)
            startPollsIfNecessery(); // only in clinic care, othervise in setSelected
    }


    /**
     * Enables a tab only when the current user holds its permission number, and device monitoring
     * accepts either 140 or 141. A missing tab (index -1) is skipped, and a null user disables the
     * tab. The hygiene tab is not checked here, so its enabled state is never changed.
     */
    private void enableByPermissions() {
        // in clinic care mode, skip over permissions handling
        if (isInClinicCareMode() == true)
            return;

        int i; // index into m_TabbedPane
        boolean enabled;

        // par.40 = Diagnostics / Clinic Monitoring
        i = m_TabbedPane.indexOfTab(DiagResource.L_CLINIC_MONITORING);
        if (i != -1) {
            enabled = false;
            if (m_CUser != null)
                enabled = m_CUser.hasPermission(40);
            m_TabbedPane.setEnabledAt(i, enabled);
        }

        // par.140/141 = Diagnostics / Device Monitoring
        i = m_TabbedPane.indexOfTab(DiagResource.L_DEVICE_MONITORING);
        if (i != -1) {
            enabled = false;
            if (m_CUser != null)
                enabled = m_CUser.hasPermission(140);
            if (!enabled) {
                if (m_CUser != null)
                    enabled = m_CUser.hasPermission(141);
            }

            m_TabbedPane.setEnabledAt(i, enabled);
        }

        // par.142 = Diagnostics / Diagnostic Log
        i = m_TabbedPane.indexOfTab(DiagResource.L_DIAGNOSTIC_LOG);
        if (i != -1) {
            enabled = false;
            if (m_CUser != null)
                enabled = m_CUser.hasPermission(142);

            m_TabbedPane.setEnabledAt(i, enabled);
        }

        // Device summary tab: permission 143.
        i = m_TabbedPane.indexOfTab(DiagResource.L_DEVICE_SUMMARY);
        if (i != -1) {
            enabled = false;
            if (m_CUser != null)
                enabled = m_CUser.hasPermission(143);

            m_TabbedPane.setEnabledAt(i, enabled);
        }
    }

    public void exitModule() {
    }

    @Override
    public String getName() {
        return "Diagnostics";
    }

    /**
     * Builds a new array on each call, so a caller changing the returned array does not affect
     * later calls.
     */
    public int[] getVersion() {
        int[] version = { 0, 0, 0, 1 };
        return version;
    }

    /**
     * Maps the visible panel to a help code: 610, 620, 630, 640 or 650 for the five panels, and
     * 600 otherwise. In clinic care mode the key last passed to selectPanel decides. If no key has
     * been recorded yet, the else branch runs, finds m_TabbedPane null and keeps 600. Outside
     * clinic care mode the selected tab's title is compared with the localized titles; for
     * example, the diagnostic log tab gives 630.
     */
    public int getHelpCode() {
        int code = 600; // default help for all tabs

        // determine currently visible tab, return code using corresponding help index
        if (m_inClinicCareMode == true && m_curClinicEditionModule != null) {
            // in clinic care mode we only have to find out which was the last selected module
            if (m_curClinicEditionModule.equals("clinic_view")) {
                code = 610;
            } else {
                if (m_curClinicEditionModule.equals("device_monitoring")) {
                    code = 620;
                } else {
                    if (m_curClinicEditionModule.equals("diagnostic_log")) {
                        code = 630;
                    } else {
                        if (m_curClinicEditionModule.equals("device_summary")) {
                            code = 640;
                        } else {
                            if (m_curClinicEditionModule.equals("hygiene_instructions"))
                                code = 650;
                        }
                    }
                }
            }
        } else {
            if (m_TabbedPane != null) {
                // When no tab is selected (index -1) the title is left empty and the default
                // code applies.
                int index = m_TabbedPane.getSelectedIndex();
                String title = (index != -1) ? m_TabbedPane.getTitleAt(index) : "";

                if (title.equals(DiagResource.L_CLINIC_MONITORING)) {
                    code = 610;
                } else {
                    if (title.equals(DiagResource.L_DEVICE_MONITORING)) {
                        code = 620;
                    } else {
                        if (title.equals(DiagResource.L_DIAGNOSTIC_LOG)) {
                            code = 630;
                        } else {
                            if (title.equals(DiagResource.L_DEVICE_SUMMARY)) {
                                code = 640;
                            } else {
                                if (title.equals(DiagResource.L_HYGIENE_INSTRUCTIONS))
                                    code = 650;
                            }
                        }
                    }
                }
            }
        }
        return code;
    }

    // send this just once, when module gets visible and monitors have a chance to draw themselves
    public void setSelected() {
        startPollsIfNecessery();
    }

    // makes sure polls will be started
    private void startPollsIfNecessery() {
        if (m_pollsStarted == true) // already started
            return;

        // Past the early return m_pollsStarted is false, so bStart ends up true in both branches
        // and startPolls runs.
        boolean bStart = true;

        if (m_inClinicCareMode == true) // use flag
        {
            if (m_pollsStarted == true) // started, shouldn't since in startPollsIfNecessery we already checked this.
                bStart = false;
            else
                bStart = true; // starting for the first time
        } else
            bStart = true; // modular Romexis - we got here only first time - for the next modules setSelected will not be sent

        if (bStart == true)
            startPolls();

        return;
    }

    // activates each poller in a thread
    private void startPolls() {
        // if pollers don't exist, can't start
        if (m_DiagPoll == null || m_MonitorPoll == null || m_MaintenancePoll == null) {
            return;
        }
        // The flag is set only after all three start calls return. If one of them throws, the
        // exception is logged, the flag stays false, and the next setSelected calls start on all
        // three pollers again.
        try {
            m_DiagPoll.start();
            m_MonitorPoll.start();
            m_MaintenancePoll.start();


            m_pollsStarted = true;

            RxLogWriter.writeLogMsg("Diagnostic Module polls started.");

        } catch (Exception e) {
            RxLogWriter.writeLogMsg("DiagnosticsModule: startPolls: ", e);
        }
    }


    public JComponent getMainPanel() {
        return this;
    }

    public IAdminModule getAdminModule() {
        return m_AdminModule;
    }

    /**
     * Outside clinic care mode, closing stops all three pollers and clears the flag so that
     * setSelected restarts them; in clinic care mode they keep running. Returns true in both
     * modes.
     */
    public boolean canClose() {
        if (m_inClinicCareMode == false) {
            if (m_DiagPoll != null) {
                m_DiagPoll.stop();
            }
            if (m_MonitorPoll != null) {
                m_MonitorPoll.stop();
            }
            if (m_MaintenancePoll != null) {
                m_MaintenancePoll.stop();
            }
            m_pollsStarted = false;
        }
        return true;
    }


    /**
     * Forwards to the three pollers without null checks, so createUI must have built them first.
     */
    public void setPatient(CPatient cPatient) {
        m_MonitorPoll.setPatient(cPatient);
        m_DiagPoll.setPatient(cPatient);
        m_MaintenancePoll.setPatient(cPatient);
    }

    public boolean needsPatient() {
        return false;
    }

    /**
     * Stores the user before enableByPermissions so the tab states follow the new user's
     * permissions; passing null disables the checked tabs. Like setPatient, this needs the pollers
     * from createUI.
     */
    public void setUser(CUser cuser) {
        m_CUser = cuser;
        m_MonitorPoll.setUser(cuser);
        m_DiagPoll.setUser(cuser);
        m_MaintenancePoll.setUser(cuser);

        enableByPermissions();
    }

    public void frameMoved() {
    }

    /**
     * Records the key for getHelpCode and then shows the panel registered under the key's
     * localized title. Keys are the five set up in initTabNameTable.
     */
    public void selectPanel(String panelKey) {
        // find the localized name corresponding to the panelKey
        String tabName = m_clinicTabNames.get(panelKey);

        m_curClinicEditionModule = panelKey;

        if (m_inClinicCareMode == true)
            m_cardLayout.show(m_ClPanel, tabName);
        else {
            int tabIndex = m_TabbedPane.indexOfTab(tabName);
            m_TabbedPane.setSelectedIndex(tabIndex);
        }
    }

    /**
     * Outside clinic care mode the application first brings this module to the front and then the
     * device monitoring tab is selected; in both modes the room panel then receives the device.
     */
    public void monitorDevice(CDevice device) {
        if (isInClinicCareMode() == true) {
            m_App.selectClinicCareModule("device_monitoring", false);
        } else {
            m_App.selectModule(this, false);
            selectPanel("device_monitoring");
        }
        m_RoomPanel.setDevice(device);
    }

    /**
     * Unlike monitorDevice, this does not ask the application to select this module outside clinic
     * care mode. Both arguments go unchanged to the diagnostics panel once the log view is chosen.
     */
    public void viewDiagnosticLog(int deviceID, int errorFilter) {
        if (isInClinicCareMode() == true) {
            m_App.selectClinicCareModule("diagnostic_log", false);
        } else {
            selectPanel("diagnostic_log");
        }

        // wherever we are coming in 'Diagnostic log', from Devices or Rooms/Operating Areas,
        // we always want to show one one-device specific log
        m_Diagnostics.showDeviceEvents(deviceID, errorFilter);
    }

}
