/*
 * Swing panel that lets the user pick one unit of device type 2, 3 or 4 from a combo box and shows
 * that unit's data beside a service history panel. Type 3 gets configuration, imaging counts and
 * calibration dates, type 4 gets finished job counts, and any other type gets usage summaries,
 * totals and the latest cleaning times. The constructor builds every widget, and init must then be
 * called to hand over the three polls, fill the combo and register for poll results. Choosing a
 * unit loads all its data on a worker thread and posts it back to the Swing thread through
 * setData. Later poll events refresh single sections, and room entry events move the selection.
 * m_curDevice, the unit being shown, is shared between the worker thread and the Swing thread and
 * is used to drop results for a unit that is no longer chosen.
 */
package vallanix.summaries;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import garrerex.DentalUnitEvent;

import obmenix.PlanmecaCompactUnitFlushStates;

import cytanex.Promax;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import vallanix.diagnostics.DeviceListRenderer;
import vallanix.diagnostics.DiagnosticsPoll;
import vallanix.diagnostics.PollEvent;
import vallanix.diagnostics.PollListener;
import vallanix.monitoring.Constants;
import vallanix.monitoring.EnterRoomEvent;
import vallanix.monitoring.EnterRoomListener;
import vallanix.monitoring.MonitoringPoll;
import vallanix.monitoring.images.ImageRes;
import vallanix.res.DiagResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.DeviceComparator;

import cyrerex.ImageFactory;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import solmetra.iclient.IClinic;
import solmetra.types.CDevice;
import solmetra.types.CErgoSummary;
import solmetra.types.CMaintenanceEntry;
import solmetra.types.CUser;
import solmetra.types.TriggerParameters;
import solmetra.typesg.Device;
import solmetra.typesg.DiagnosticEvent;
import solmetra.typesg.PromaxConfiguration;
import solmetra.typesg.Room;

/**
 * Receives three kinds of callbacks: combo selections through actionPerformed, poll results
 * through pollResultChanged, and room entry events through enteredRoom. The panel also passes
 * itself to the MaintenancePanel it hosts.
 */
public class ErgoDataPanel extends JPanel
                    implements     EnterRoomListener,
                                PollListener,
                                ActionListener,
                                IMaintenance
{
    /**
     * Placeholder text; updateDentalUnits wraps it in angle brackets as combo entry 0. That entry
     * is a String, so every check for a chosen unit tests instanceof Device rather than the index
     * alone.
     */
    private final String NONE_STRING = DiagResource.L_SELECT_UNIT;
    
    /**
     * Only the width is reused: createLabelPanel copies this size for the column header row and
     * replaces the height with the label's own preferred height.
     */
    protected static final Dimension DATAPANEL_DIM = new Dimension(360, 30);

    /**
     * Selector values for CreateWCSPanel, which picks the icon and caption from them; a value
     * other than these three gives a row with an empty label.
     */
    private final int WCS_INSTRUMENT = 0;
    private final int WCS_ALL = 1;
    private final int WCS_SUCTION = 2;
    
    /**
     * Selector values for createXrayImagingsPanelItem. Only IMG_3D, IMG_2D, IMG_3D_ENT and
     * IMG_CEPH get a caption there; any other value yields a row with an empty label.
     */
    private final int IMG_3D = 0;
    private final int IMG_3D_TOOTH = 1;
    private final int IMG_3D_TEETH = 2;
    private final int IMG_3D_JAW = 3;
    private final int IMG_3D_FACE = 4;
    private final int IMG_3D_TRIPLE_SCAN = 5;
    private final int IMG_3D_DOUBLE_SCAN = 6;
    private final int IMG_2D = 7;
    private final int IMG_2D_SINUS = 8;
    private final int IMG_2D_PAN = 9;
    private final int IMG_2D_TMJ = 10;
    private final int IMG_3D_ENT = 11;
    private final int IMG_3D_ENT_NOSE = 12;
    private final int IMG_3D_ENT_SINUS = 13;
    private final int IMG_3D_ENT_MIDDLE_EAR = 14;
    private final int IMG_3D_ENT_TEMPORAL_BONE = 15;
    private final int IMG_3D_ENT_VERTEBRAE = 16;
    private final int IMG_3D_ENT_AIRWAYS = 17;
    private final int IMG_CEPH = 18;
    private final int IMG_3D_MODELS = 19;
    private final int IMG_3D_MODELS_IMPRESSION = 20;
    private final int IMG_3D_MODELS_PLASTERCAST = 21;
    
    /**
     * Selector values for createXrayCalibrationsPanelItem. Being final int fields with literal
     * initialisers, they are constant variables and can serve as case labels in its switch.
     */
    private final int CAL_3D_BEAMCHECK = 0;
    private final int CAL_3D_FLATFIELD = 1;
    private final int CAL_3D_QA = 2;
    private final int CAL_3D_GEOMETRY = 3;
    private final int CAL_PAN_BEAMCHECK = 4;
    private final int CAL_PAN_FLATFIELD = 5;
    private final int CAL_CEPH_BEAMCHECK = 6;
    private final int CAL_CEPH_FLATFIELD = 7;
    private final int CAL_PROFACE = 8;
    
    /**
     * Selector values for createXrayConfigurationPanelItem, used as case labels in its switch in
     * the same way as the calibration selectors.
     */
    private final int CONF_PROMAX_TYPE = 0;
    private final int CONF_SOFTWARE_PROMAX = 1;
    private final int CONF_SOFTWARE_PROGUI = 2;
    private final int CONF_SENSOR_CBCT = 3;
    private final int CONF_SENSOR_CEPH = 4;
    private final int CONF_SENSOR_PAN = 5;
    
    // UnitCombo and labels
    private JComboBox m_UnitCombo;
    private JLabel m_UnitLabel;
    private JLabel m_RoomLabel;
    /**
     * Read-only; setRoomName fills it from the monitoring poll's room list, and clearRoomName
     * empties it.
     */
    private RxTextField m_RoomName;
    /**
     * The one field the user can edit, and only while a device is shown. Leaving it saves the text
     * through the focus listener set up in createGUI.
     */
    private RxTextField m_SerialNumber;
    private JButton m_ViewLogButton;
    private JButton m_ViewWCSButton;

    /**
     * Each summary panel is built with the ergo category key it displays, and setSummaryValues
     * reads that same key from the summary table to fill it.
     */
    private DataSummaryPanel m_chairHeight;
    private DataSummaryPanel m_backAngle;
    private DataSummaryPanel m_headPos;
    private DataSummaryPanel m_legAngle;
    private DataSummaryPanel m_opLight;
    private DataSummaryPanel m_syringe;
    private DataSummaryPanel m_suction;
    private DataSummaryPanel m_micromotor;
    private DataSummaryPanel m_turbine;
    private DataSummaryPanel m_airmotor;
    private DataSummaryPanel m_scaler;
    private DataSummaryPanel m_lcuringLight;
    private DataSummaryPanel m_unit;
    /**
     * Read-only text fields holding the formatted date and time of the latest matching cleaning
     * event, or empty when none was found.
     */
    private RxTextField m_WCS_all;
    private RxTextField m_WCS_instr;
    private RxTextField m_WCS_suction;
    /**
     * Imaging counts for type 3 devices, filled by setImagingSums from a list read by position.
     */
    private RxTextField m_IMG_3D;
    private RxTextField m_IMG_2D;
    private RxTextField m_IMG_3D_ENT;
    private RxTextField m_IMG_CEPH;
    
    /**
     * Calibration dates. setCalibrationTexts re-wraps these same fields in fresh rows each time it
     * runs.
     */
    private RxTextField m_CAL_3D_BEAMCHECK;
    private RxTextField m_CAL_3D_FLATFIELD;
    private RxTextField m_CAL_3D_QA;
    private RxTextField m_CAL_3D_GEOMETRY;
    private RxTextField m_CAL_PAN_BEAMCHECK;
    private RxTextField m_CAL_PAN_FLATFIELD;
    private RxTextField m_CAL_CEPH_BEAMCHECK;
    private RxTextField m_CAL_CEPH_FLATFIELD;
    private RxTextField m_CAL_PROFACE;
    
    private RxTextField m_CONF_PROMAX_TYPE;
    private RxTextField m_CONF_SOFTWARE_PROMAX;
    private RxTextField m_CONF_SOFTWARE_PROGUI;
    private RxTextField m_CONF_SENSOR_CBCT;
    private RxTextField m_CONF_SENSOR_CEPH;
    private RxTextField m_CONF_SENSOR_PAN;
    
    /**
     * Holds every DataSummaryPanel, dental and milling alike. clearSummaryData walks it to zero
     * all values and setMaxSummaries walks it to apply maxima by category.
     */
    private LinkedList<DataSummaryPanel> m_SummaryPanels;
    
    private DataSummaryPanel m_Mill_Sum_Crown;
    private DataSummaryPanel m_Mill_Sum_Inlay;
    private DataSummaryPanel m_Mill_Sum_Onlay;
    private DataSummaryPanel m_Mill_Sum_Veneer;
    private DataSummaryPanel m_Mill_Sum_Pontic;
    
    private JPanel m_panelData;
    private JPanel m_panelHeader;
    private JPanel m_panelDataCol1;
    private JPanel m_panelDataCol2;
    private JPanel m_panelWCS;
    private JPanel m_panelXrayImagingsData;
    private JPanel m_panelXrayCalibrationsDates;
    private JPanel m_panelXrayConfiguration;
    private JPanel m_panelMillHeader;
    private MaintenancePanel m_maintenancePanel;
    
    /**
     * Units of type 2, 3 or 4 from the last device list, sorted; it backs the combo entries after
     * the placeholder.
     */
    private LinkedList<Device> m_Devices;
    /**
     * Maps an ergo category to the maximum for its panel's index bar, built by initMaxSummaries
     * from monitoring triggers.
     */
    private Hashtable<Integer, Double> m_MaxValues;

    private IClinic m_iDiagModule;
    private MonitoringPoll m_monitoringPoll;
    /**
     * Source of the chosen unit's data and of the ergo, flush, configuration, imaging and
     * calibration poll events. It must be set by init before any unit is chosen.
     */
    private MaintenancePoll m_maintenancePoll;
    private DiagnosticsPoll m_DiagPoll;

    /**
     * Parent window handed to the MaintenancePanel.
     */
    private JFrame m_ParentFrame;
    /**
     * Null until a user poll event arrives. Both log buttons stay disabled while it is null.
     */
    private CUser    m_curUser;
    /**
     * The unit whose data is on screen, or null when the placeholder is chosen. The worker thread
     * in actionPerformed writes it, and Swing thread callbacks compare against it.
     */
    private Device  m_curDevice = null;

    /**
     * Configuration type of the last type 3 unit shown, copied in setData.
     */
    private int m_promaxType = 0;
    
    
    /**
     * parentFrame must be a JFrame or null, since it is cast to JFrame. All summary panels and
     * text fields must exist before createGUI runs, because it places them and sizes rows against
     * m_unit.
     */
    public ErgoDataPanel(IClinic clinic, Frame parentFrame)
    {
        m_SummaryPanels = new LinkedList<DataSummaryPanel>();
        
        // These category numbers are the keys setSummaryValues reads. For example, 200 goes to
        // m_chairHeight, and 401 to 404 are sums built by addCategoryValues.
        m_chairHeight = new DataSummaryPanel(200);
        m_backAngle = new DataSummaryPanel(201);
        m_headPos = new DataSummaryPanel(202);
        m_legAngle = new DataSummaryPanel(203);
        m_opLight = new DataSummaryPanel(300);
        m_syringe = new DataSummaryPanel(400);
        m_suction = new DataSummaryPanel(301);
        m_micromotor = new DataSummaryPanel(401);
        m_turbine = new DataSummaryPanel(402);
        m_airmotor = new DataSummaryPanel(8);
        m_scaler = new DataSummaryPanel(403);
        m_lcuringLight = new DataSummaryPanel(404);
        m_unit = new DataSummaryPanel(100);
        m_WCS_all = new RxTextField(9, 0);
        m_WCS_instr = new RxTextField(9, 0);
        m_WCS_suction = new RxTextField(9, 0);
        m_IMG_3D = new RxTextField(9, 0);
        m_IMG_2D = new RxTextField(9, 0);
        m_IMG_3D_ENT = new RxTextField(9, 0);
        m_IMG_CEPH = new RxTextField(9, 0);
        m_CAL_3D_BEAMCHECK = new RxTextField(9, 0);
        m_CAL_3D_FLATFIELD = new RxTextField(9, 0);
        m_CAL_3D_QA = new RxTextField(9, 0);
        m_CAL_3D_GEOMETRY = new RxTextField(9, 0);
        m_CAL_PAN_BEAMCHECK = new RxTextField(9, 0);
        m_CAL_PAN_FLATFIELD = new RxTextField(9, 0);
        m_CAL_CEPH_BEAMCHECK = new RxTextField(9, 0);
        m_CAL_CEPH_FLATFIELD = new RxTextField(9, 0);
        m_CAL_PROFACE = new RxTextField(9, 0);
        m_CONF_PROMAX_TYPE = new RxTextField(9, 0);
        m_CONF_SOFTWARE_PROMAX = new RxTextField(9, 0);
        m_CONF_SOFTWARE_PROGUI = new RxTextField(9, 0);
        m_CONF_SENSOR_CBCT = new RxTextField(9, 0);
        m_CONF_SENSOR_CEPH = new RxTextField(9, 0);
        m_CONF_SENSOR_PAN = new RxTextField(9, 0);
        
        m_Mill_Sum_Crown = new DataSummaryPanel(701);
        m_Mill_Sum_Inlay = new DataSummaryPanel(702);
        m_Mill_Sum_Onlay = new DataSummaryPanel(703);
        m_Mill_Sum_Veneer = new DataSummaryPanel(704);
        m_Mill_Sum_Pontic = new DataSummaryPanel(705);
        
        m_iDiagModule = clinic;
        m_ParentFrame = (JFrame)parentFrame;

        // Collecting the panels here lets clearing and maximum setting loop once instead of naming
        // each panel. A new summary panel has to be added to this list as well, or it will never
        // be zeroed or capped.
        m_SummaryPanels.add(m_chairHeight);
        m_SummaryPanels.add(m_backAngle);
        m_SummaryPanels.add(m_headPos);
        m_SummaryPanels.add(m_legAngle);
        m_SummaryPanels.add(m_opLight);
        m_SummaryPanels.add(m_syringe);
        m_SummaryPanels.add(m_suction);
        m_SummaryPanels.add(m_micromotor);
        m_SummaryPanels.add(m_turbine);
        m_SummaryPanels.add(m_airmotor);
        m_SummaryPanels.add(m_scaler);
        m_SummaryPanels.add(m_lcuringLight);
        m_SummaryPanels.add(m_unit);
        
        m_SummaryPanels.add(m_Mill_Sum_Crown);
        m_SummaryPanels.add(m_Mill_Sum_Inlay);
        m_SummaryPanels.add(m_Mill_Sum_Onlay);
        m_SummaryPanels.add(m_Mill_Sum_Veneer);
        m_SummaryPanels.add(m_Mill_Sum_Pontic);

        // Builds the layout last, so every field above is already set.
        createGUI();
    }

    /**
     * Must be called once after construction and before the user picks a unit. The poll fields are
     * stored first, because the steps below read m_DiagPoll, m_monitoringPoll and
     * m_maintenancePoll.
     */
    public void init(DiagnosticsPoll diagPoll, MonitoringPoll monPoll, MaintenancePoll maintenancePoll)
    {
        m_DiagPoll = diagPoll;
        m_monitoringPoll = monPoll;
        m_maintenancePoll = maintenancePoll;
        
        // true reads the device list through getDeviceListFromDB; poll events later refresh the
        // combo through the cached list.
        updateDentalUnits(true);
        // initMaxSummaries must run before setMaxSummaries, which does nothing while m_MaxValues
        // is still null.
        initMaxSummaries();
        setMaxSummaries();
        m_maintenancePanel.init(m_maintenancePoll, m_monitoringPoll);
        // Passes whatever user is known now; pollResultChanged passes the user again when a user
        // event arrives.
        m_maintenancePanel.setUser(m_curUser);
        
        // Listeners are registered last, so no poll result reaches this panel before the combo and
        // maxima are in place.
        m_DiagPoll.addPollListener(this);
        m_maintenancePoll.addPollListener(this);
    }
    
    /**
     * Builds the header row (unit combo, room, serial number, log button) and the data area. The
     * data area holds one column of stacked section panels and, to its right, the service history
     * panel. The dental sections start visible; the type 3 and type 4 sections start hidden.
     */
    private void createGUI()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        setAlignmentX(0f);
        setAlignmentY(0f);

        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        // dental unit label and combo, room label and name
        //header panel
        m_panelHeader = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // Fixed 1000 by 30 header, so the row keeps one height however the panel is resized.
        Dimension d = new Dimension(1000, 30);
        m_panelHeader.setMaximumSize(d);
        m_panelHeader.setPreferredSize(d);
        
        //UnitLabel
        m_UnitLabel = new JLabel(DiagResource.L_UNIT);
        //UnitCombo
        m_UnitCombo = new JComboBox();
        m_UnitCombo.setEditable(false);
        m_UnitCombo.setRenderer(new DeviceListRenderer());
        // A fixed 200-pixel combo width that also serves as its maximum, so BoxLayout does not
        // stretch it across the header.
        m_UnitCombo.setPreferredSize(new Dimension(200, m_UnitCombo.getPreferredSize().height));
        m_UnitCombo.setMaximumSize(m_UnitCombo.getPreferredSize());
        m_UnitLabel.setAlignmentY(0.5F);
        m_UnitCombo.setAlignmentY(.5f);
        // Up to 50 units are listed before the drop-down scrolls.
        m_UnitCombo.setMaximumRowCount(50);
        // Any selection change, whether by the user or by setSelectedItem in code, runs
        // actionPerformed, which loads or clears data.
        m_UnitCombo.addActionListener(this);
        
        // View Unit Logs
        m_ViewLogButton = new JButton(DiagResource.L_VIEW_DIAGN_LOG_ALL);
        // Opens the diagnostic log for the chosen unit with 0 as the second argument. The WCS
        // button below uses 2 for the same call; nothing happens while the placeholder is
        // selected.
        m_ViewLogButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (m_UnitCombo.getSelectedItem() instanceof Device) {
                        Device dev = (Device)m_UnitCombo.getSelectedItem();
                        if (dev != null) {
                            m_iDiagModule.viewDiagnosticLog(dev.getDeviceID(), 0);
                        }
                    }
                }
            });

        //RoomNameLabel
        m_RoomLabel = new JLabel(DiagResource.L_ROOM_NAME);
        //RoomNameField
        m_RoomName = new RxTextField(14, 0);
        m_RoomName.setMaxLength(100);
        m_RoomName.setText("");
        m_RoomName.setEditable(false);
        // Painted in the panel's background colour so the read-only room field looks like a label.
        m_RoomName.setBackground(this.getBackground());
        m_RoomName.setAlignmentY(0.5F);
        m_RoomLabel.setAlignmentY(0.5F);
        
        JLabel serialLabel = new JLabel(ResourceLabels.L_SerialNumber);
        m_SerialNumber = new RxTextField(14, 0);
        m_SerialNumber.setMaxLength(100);
        m_SerialNumber.setText("");
        m_SerialNumber.setAlignmentY(0.5F);
        serialLabel.setAlignmentY(0.5F);
        
        // The serial field starts read-only; setSerialNumber makes it editable once a device is
        // shown.
        enableSerialNumberField(false);
        
        //SerialNumber save.
        m_SerialNumber.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {}

                // Saves only when a device is shown and the text differs from the device's stored
                // serial number. Leaving the field without a change sends nothing.
                public void focusLost(FocusEvent e)
                {
                    String serial = m_SerialNumber.getText();
                    if (m_curDevice != null && !serial.equals(m_curDevice.getSerialNumber()))
                    {
                        // The maintenance poll returns the updated device, which replaces
                        // m_curDevice. The combo is then reloaded from the database, so its entry
                        // shows the new serial and the selection is restored by ID without firing
                        // actionPerformed.
                        m_curDevice = m_maintenancePoll.updateUnitSerialNumber(m_curDevice, serial);
                        updateDentalUnits(true);
                    }
                
                }
            });
        
        m_panelHeader.add(Box.createHorizontalStrut(30));
        m_panelHeader.add(m_UnitLabel);
        m_panelHeader.add(Box.createHorizontalStrut(10));
        m_panelHeader.add(m_UnitCombo);
        m_panelHeader.add(Box.createHorizontalStrut(20));
        m_panelHeader.add(m_RoomLabel);
        m_panelHeader.add(Box.createHorizontalStrut(10));
        m_panelHeader.add(m_RoomName);
        m_panelHeader.add(Box.createHorizontalStrut(10));
        m_panelHeader.add(serialLabel);
        m_panelHeader.add(Box.createHorizontalStrut(10));
        m_panelHeader.add(m_SerialNumber);
        m_panelHeader.add(Box.createHorizontalStrut(20));
        m_panelHeader.add(m_ViewLogButton);

        // panelDentalData: mileages
        m_panelData = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        JPanel panelMileages = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // One line border shared by every titled section below.
        Border lineBorder = BorderFactory.createLineBorder(Constants.ROMEXIS_BLUE_MEDIUM);
        
        // The first column starts with the Total / Current / Limit header row so its titles line
        // up over the summary panels beneath.
        m_panelDataCol1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_panelDataCol1.setBorder(BorderFactory.createTitledBorder(lineBorder, DiagResource.L_CAPTION_UNIT));
        JPanel labelPanel = createLabelPanel();
        m_panelDataCol1.add(labelPanel);
        m_panelDataCol1.add(PanelFactory.createFillerY());
        m_panelDataCol1.add(m_unit);
        m_panelDataCol1.add(PanelFactory.createFillerY());
        m_panelDataCol1.add(m_opLight);
        m_panelDataCol1.add(PanelFactory.createFillerY());
        m_panelDataCol1.add(m_suction);
        m_panelDataCol1.add(PanelFactory.createFillerY());
        m_panelDataCol1.add(m_chairHeight);
        m_panelDataCol1.add(PanelFactory.createFillerY());
        m_panelDataCol1.add(m_headPos);
        m_panelDataCol1.add(PanelFactory.createFillerY());
        m_panelDataCol1.add(m_backAngle);
        m_panelDataCol1.add(PanelFactory.createFillerY());
        m_panelDataCol1.add(m_legAngle);
        
        // The instrument column has no header row of its own; it relies on the same
        // DataSummaryPanel layout as the first column.
        m_panelDataCol2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_panelDataCol2.setBorder(BorderFactory.createTitledBorder(lineBorder, DiagResource.L_CAPTION_INSTRUMENTS));
        m_panelDataCol2.add(m_syringe);
        m_panelDataCol2.add(PanelFactory.createFillerY());
        m_panelDataCol2.add(m_airmotor);
        m_panelDataCol2.add(PanelFactory.createFillerY());
        m_panelDataCol2.add(m_micromotor);
        m_panelDataCol2.add(PanelFactory.createFillerY());
        m_panelDataCol2.add(m_turbine);
        m_panelDataCol2.add(PanelFactory.createFillerY());
        m_panelDataCol2.add(m_lcuringLight);
        m_panelDataCol2.add(PanelFactory.createFillerY());
        m_panelDataCol2.add(m_scaler);        
        m_panelDataCol2.add(PanelFactory.createFillerY());
        
        // The type 3 sections are built with rows here, but setCalibrationTexts later rebuilds the
        // calibration section from scratch.
        m_panelXrayImagingsData = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_panelXrayImagingsData.setBorder(BorderFactory.createTitledBorder(lineBorder, DiagResource.L_CAPTION_XRAY_IMAGINGS));
        JPanel xrayPanel = createXrayImagingsPanelItem(IMG_3D, m_IMG_3D);
        m_panelXrayImagingsData.add(xrayPanel);
        m_panelXrayImagingsData.add(PanelFactory.createFillerY());
        xrayPanel = createXrayImagingsPanelItem(IMG_2D, m_IMG_2D);
        m_panelXrayImagingsData.add(xrayPanel);
        m_panelXrayImagingsData.add(PanelFactory.createFillerY());        
        xrayPanel = createXrayImagingsPanelItem(IMG_3D_ENT, m_IMG_3D_ENT);
        m_panelXrayImagingsData.add(xrayPanel);
        m_panelXrayImagingsData.add(PanelFactory.createFillerY());       
        xrayPanel = createXrayImagingsPanelItem(IMG_CEPH, m_IMG_CEPH);
        m_panelXrayImagingsData.add(xrayPanel);
        m_panelXrayImagingsData.add(PanelFactory.createFillerY());
                
        m_panelXrayCalibrationsDates = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_panelXrayCalibrationsDates.setBorder(BorderFactory.createTitledBorder(lineBorder, DiagResource.L_CAPTION_XRAY_CALIBRATIONS_DATES));
        xrayPanel = createXrayCalibrationsPanelItem(CAL_3D_BEAMCHECK, m_CAL_3D_BEAMCHECK);
        m_panelXrayCalibrationsDates.add(xrayPanel);
        m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        xrayPanel = createXrayCalibrationsPanelItem(CAL_3D_FLATFIELD, m_CAL_3D_FLATFIELD);
        m_panelXrayCalibrationsDates.add(xrayPanel);
        m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        xrayPanel = createXrayCalibrationsPanelItem(CAL_3D_GEOMETRY, m_CAL_3D_GEOMETRY);
        m_panelXrayCalibrationsDates.add(xrayPanel);
        m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        xrayPanel = createXrayCalibrationsPanelItem(CAL_3D_QA, m_CAL_3D_QA);
        m_panelXrayCalibrationsDates.add(xrayPanel);
        m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        xrayPanel = createXrayCalibrationsPanelItem(CAL_PAN_BEAMCHECK, m_CAL_PAN_BEAMCHECK);
        m_panelXrayCalibrationsDates.add(xrayPanel);
        m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        xrayPanel = createXrayCalibrationsPanelItem(CAL_PAN_FLATFIELD, m_CAL_PAN_FLATFIELD);
        m_panelXrayCalibrationsDates.add(xrayPanel);
        m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());        
        xrayPanel = createXrayCalibrationsPanelItem(CAL_CEPH_BEAMCHECK, m_CAL_CEPH_BEAMCHECK);
        m_panelXrayCalibrationsDates.add(xrayPanel);
        m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());       
        xrayPanel = createXrayCalibrationsPanelItem(CAL_CEPH_FLATFIELD, m_CAL_CEPH_FLATFIELD);
        m_panelXrayCalibrationsDates.add(xrayPanel);
        m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        xrayPanel = createXrayCalibrationsPanelItem(CAL_PROFACE, m_CAL_PROFACE);
        m_panelXrayCalibrationsDates.add(xrayPanel);
        m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
         
        m_panelXrayConfiguration = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_panelXrayConfiguration.setBorder(BorderFactory.createTitledBorder(lineBorder, DiagResource.L_CAPTION_XRAY_CONFIGURATION));
        xrayPanel = createXrayConfigurationPanelItem(CONF_PROMAX_TYPE, m_CONF_PROMAX_TYPE);
        m_panelXrayConfiguration.add(xrayPanel);
        m_panelXrayConfiguration.add(PanelFactory.createFillerY());
        xrayPanel = createXrayConfigurationPanelItem(CONF_SOFTWARE_PROMAX, m_CONF_SOFTWARE_PROMAX);
        m_panelXrayConfiguration.add(xrayPanel);
        m_panelXrayConfiguration.add(PanelFactory.createFillerY());
        xrayPanel = createXrayConfigurationPanelItem(CONF_SOFTWARE_PROGUI, m_CONF_SOFTWARE_PROGUI);
        m_panelXrayConfiguration.add(xrayPanel);
        m_panelXrayConfiguration.add(PanelFactory.createFillerY());
        xrayPanel = createXrayConfigurationPanelItem(CONF_SENSOR_CBCT, m_CONF_SENSOR_CBCT);
        m_panelXrayConfiguration.add(xrayPanel);
        m_panelXrayConfiguration.add(PanelFactory.createFillerY());
        xrayPanel = createXrayConfigurationPanelItem(CONF_SENSOR_CEPH, m_CONF_SENSOR_CEPH);
        m_panelXrayConfiguration.add(xrayPanel);
        m_panelXrayConfiguration.add(PanelFactory.createFillerY());
        xrayPanel = createXrayConfigurationPanelItem(CONF_SENSOR_PAN, m_CONF_SENSOR_PAN);
        m_panelXrayConfiguration.add(xrayPanel);        
        m_panelXrayConfiguration.add(PanelFactory.createFillerY());
        
        // milling unit
        m_panelMillHeader = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // Finished job counts for type 4 units, one summary panel per job kind, centred in a
        // column.
        m_panelMillHeader.setBorder(BorderFactory.createTitledBorder(lineBorder, DiagResource.L_PLANMILL_FINISHED_JOBS));
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setAlignmentX(.5f);
        panel.add(m_Mill_Sum_Crown);
        panel.add(m_Mill_Sum_Inlay);
        panel.add(m_Mill_Sum_Onlay);
        panel.add(m_Mill_Sum_Veneer);
        panel.add(m_Mill_Sum_Pontic);
        m_panelMillHeader.add(panel);

        // align unit summary panel and mill summary panel
        JComponent[] comps = new JComponent[2];
        comps[0] = m_unit;
        comps[1] = m_panelMillHeader;
        // Gives the milling section the same size as the unit summary panel along the axis that
        // the argument 1 selects in LayoutTools.
        LayoutTools.makeSameSize(comps, (short) 1);

        // panelCleanings
        m_panelWCS = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // The cleaning section holds three rows of latest cleaning times and a button for the
        // cleaning log.
        m_panelWCS.setBorder(BorderFactory.createTitledBorder(lineBorder, DiagResource.L_CAPTION_CLEANINGS));
        
        // Items:
        // WCS_all
        JPanel tempPanel = CreateWCSPanel(WCS_ALL, m_WCS_all);
        m_panelWCS.add(tempPanel);        
        m_panelWCS.add(PanelFactory.createFillerY());
        
        // WCS_instr
        tempPanel = CreateWCSPanel(WCS_INSTRUMENT, m_WCS_instr);
        m_panelWCS.add(tempPanel);        
        m_panelWCS.add(PanelFactory.createFillerY());
        
        // WCS_suction
        tempPanel = CreateWCSPanel(WCS_SUCTION, m_WCS_suction);
        m_panelWCS.add(tempPanel);
        m_panelWCS.add(PanelFactory.createFillerY());
        
        // WCS view button
        JPanel panelButton = new JPanel();
        panelButton.setLayout(new BoxLayout(panelButton, BoxLayout.X_AXIS));
        panelButton.setAlignmentX(.5f);
        m_ViewWCSButton = new JButton(DiagResource.L_VIEW_DIAGN_LOG_WCS);        
        // Same check as the general log button, but opens the log with 2 as the second argument.
        m_ViewWCSButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (m_UnitCombo.getSelectedItem() instanceof Device) {
                        Device dev = (Device)m_UnitCombo.getSelectedItem();
                        if (dev != null) {
                            m_iDiagModule.viewDiagnosticLog(dev.getDeviceID(), 2);
                        }
                    }
                }
            });
        panelButton.add(m_ViewWCSButton);        
        m_panelWCS.add(Box.createRigidArea(new Dimension(0, 10)));
        m_panelWCS.add(panelButton);
        
        // Only dental unit sections are visible at start; actionPerformed switches the sections by
        // device type.
        m_panelXrayConfiguration.setVisible(false);
        m_panelXrayImagingsData.setVisible(false);
        m_panelXrayCalibrationsDates.setVisible(false);
        m_panelMillHeader.setVisible(false);
        
        // Data to dentaldata
        panelMileages.add(m_panelDataCol1);
        panelMileages.add(PanelFactory.createFillerY());
        panelMileages.add(m_panelDataCol2);
        panelMileages.add(PanelFactory.createFillerY());
        panelMileages.add(m_panelXrayConfiguration);
        panelMileages.add(PanelFactory.createFillerY());
        panelMileages.add(m_panelXrayImagingsData);
        panelMileages.add(PanelFactory.createFillerY());
        panelMileages.add(m_panelXrayCalibrationsDates);
        panelMileages.add(PanelFactory.createFillerY());
        panelMileages.add(m_panelMillHeader);
        panelMileages.add(PanelFactory.createFillerY());
        panelMileages.add(m_panelWCS);

        // panelData
        m_panelData.add(PanelFactory.createFillerY());
        JPanel panelMaintenance = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panelMaintenance.setBorder(BorderFactory.createTitledBorder(lineBorder, DiagResource.L_CAPTION_SERVICE_HISTORY));
        // The service history panel gets this panel and the parent frame. init later gives it the
        // polls and the user, and actionPerformed gives it each unit's entries.
        m_maintenancePanel = new MaintenancePanel(this, m_ParentFrame);
        panelMaintenance.add(m_maintenancePanel);
        m_panelData.add(panelMileages);
        m_panelData.add(PanelFactory.createFillerX());
        m_panelData.add(panelMaintenance);

        // add all panels
        this.add(PanelFactory.createFillerY());
        this.add(PanelFactory.createFillerY());
        this.add(m_panelHeader);
        this.add(Box.createVerticalStrut(10));
        this.add(m_panelData);
        
        // After layout, all fields are emptied and the buttons are set by permission. With no user
        // known yet, both log buttons start disabled.
        validate();
        clearData();
        enableByPermissions();
    }

    /**
     * Builds the header row of the first column: right-aligned labels pushed right by glue, each
     * followed by a strut that pads it to a fixed slot width. The labels then sit over the value
     * columns of the summary panels.
     */
    private JPanel createLabelPanel()
    {
        JLabel labelTotal = new JLabel(DiagResource.L_TOTAL);
        JLabel labelCurrent = new JLabel(DiagResource.L_CURRENT);
        JLabel labelLimit = new JLabel(DiagResource.L_LIMIT);
        JPanel labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // Copies the constant rather than changing the shared static Dimension.
        Dimension labelDim = new Dimension(DATAPANEL_DIM);
        labelDim.height = labelTotal.getPreferredSize().height;

        labelPanel.setPreferredSize(labelDim);
        labelPanel.setMaximumSize(labelDim);
        labelPanel.setMinimumSize(labelDim);

        // labels align right -> strut
        final int LABEL_WIDTH_1 = 45;
        final int LABEL_WIDTH_2 = 90;

        // Pads the label to its slot. With a 90-pixel slot and a label 38 pixels wide, the strut
        // is 52, so label and strut together take 90; a label wider than the slot gets a zero
        // strut.
        int strutWidth = LABEL_WIDTH_2 - labelTotal.getPreferredSize().width;

        if (strutWidth < 0)
        {
            strutWidth = 0;
        }

        Component strutTotal = Box.createHorizontalStrut(strutWidth);

        strutWidth = LABEL_WIDTH_2 - labelCurrent.getPreferredSize().width;

        if (strutWidth < 0)
        {
            strutWidth = 0;
        }

        Component strutCur = Box.createHorizontalStrut(strutWidth);

        // The Limit slot is narrower, 45 pixels, so it is padded the same way to that width.
        strutWidth = LABEL_WIDTH_1 - labelLimit.getPreferredSize().width;

        if (strutWidth < 0)
        {
            strutWidth = 0;
        }

        Component strutLimit = Box.createHorizontalStrut(strutWidth);

        labelPanel.add(Box.createHorizontalGlue());
        labelPanel.add(labelTotal);
        labelPanel.add(strutTotal);
        labelPanel.add(labelCurrent);
        labelPanel.add(strutCur);
        labelPanel.add(labelLimit);
        labelPanel.add(strutLimit);

        return labelPanel;
    }


    /**
     * Runs on the Swing thread for every combo selection. A unit with a different ID from the one
     * shown switches the visible sections and then loads data on a worker thread. Re-selecting the
     * shown unit does nothing. The placeholder or an empty selection clears everything.
     */
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Index 0 is the placeholder String, so a Device is needed as well as a valid index.
            if (m_UnitCombo.getSelectedIndex() > -1 && m_UnitCombo.getSelectedItem() instanceof Device)
            {
                final Device dev = (Device)m_UnitCombo.getSelectedItem();
                
                int oldID = 0;
                if (m_curDevice != null)
                {
                    oldID = m_curDevice.getDeviceID();
                }
                
                // The comparison is by ID, so the same unit re-selected after a combo reload does
                // not fetch again.
                if (dev.getDeviceID() != oldID)
                {
                    // x-ray unit
                    if (dev.getDeviceType() == 3)
                    {
                        // Type 3 shows configuration, imaging and calibration sections and hides
                        // the dental and milling ones.
                        m_panelDataCol1.setVisible(false);
                        m_panelDataCol2.setVisible(false);
                        m_panelWCS.setVisible(false);
                        m_panelXrayConfiguration.setVisible(true);
                        m_panelXrayImagingsData.setVisible(true);
                        m_panelXrayCalibrationsDates.setVisible(true);
                        m_panelMillHeader.setVisible(false);
                    }

                    // milling unit
                    else if (dev.getDeviceType() == 4)
                    {
                        // Type 4 shows only the finished jobs section.
                        m_panelMillHeader.setVisible(true);
                        m_panelDataCol1.setVisible(false);
                        m_panelDataCol2.setVisible(false);
                        m_panelWCS.setVisible(false);
                        m_panelXrayConfiguration.setVisible(false);
                        m_panelXrayImagingsData.setVisible(false);
                        m_panelXrayCalibrationsDates.setVisible(false);
                    }
                    else //general data for dental units
                    {
                        // Types other than 3 and 4 fall through to the dental layout.
                        showDentalUnitPanels();
                    }

                    // The maintenance poll queries run off the Swing thread so the window stays
                    // responsive. All results are collected first and then applied in a single
                    // Swing task.
                    Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // Posts the disabling to the Swing thread, so the combo is
                                    // greyed out and shows a wait cursor while fetching.
                                    setGuiDisabled();
                                    // Must come before the getters below, which take no device
                                    // argument and so read whatever device the poll was last
                                    // given.
                                    m_maintenancePoll.setDeviceToPoll(dev);
                                    m_curDevice = dev;
                                    
                                    // The no-argument call and getCErgoSummaries(false) give two
                                    // tables: one feeds the current values and the other feeds the
                                    // totals in setUnitTotalValues.
                                    final Hashtable<Integer, CErgoSummary> summaries =
                                    m_maintenancePoll.getCErgoSummaries();
                                    
                                    final Hashtable<Integer, CErgoSummary> summariesTotal =
                                    m_maintenancePoll.getCErgoSummaries(false);
                                    
                                    final LinkedList<DiagnosticEvent> flushEvents =
                                    m_maintenancePoll.getLatestCleaningEvents();
                                    
                                    final LinkedList<CMaintenanceEntry> entryList =
                                    m_maintenancePoll.getCMaintenanceEntries();
                                    
                                    // calibration
                                    final LinkedList<DiagnosticEvent> calibrationEvents =
                                    m_maintenancePoll.getLatestCalibrationEvents();
                                    // configuration
                                    final PromaxConfiguration conf =
                                    m_maintenancePoll.getPromaxConfiguration();
                                    // x-ray imagings
                                    final LinkedList<Integer> imagingSums =
                                    m_maintenancePoll.getImagingSums();
                                    
                                    // Widgets are only changed on the Swing thread, so setData and
                                    // the history list are posted there together with their
                                    // results.
                                    SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                // When the user picks another unit before this task
                                                // runs, m_curDevice has moved on and these results
                                                // are dropped, so an older load cannot overwrite a
                                                // newer one.
                                                if (m_curDevice != dev) {
                                                    return;
                                                }
                                                setData(dev, summaries, summariesTotal,
                                                        flushEvents, calibrationEvents, conf, imagingSums);
                                                m_maintenancePanel.setItems(dev, entryList);
                                            }
                                        });
                                } catch (Exception exc) {
                                    RxLogWriter.writeLogMsg("ErgoDataPanel: Combobox Action performed: ", exc);
                                } finally {
                                    // Runs after an exception as well, so the combo is never left
                                    // disabled. It is posted after the setData task, so the Swing
                                    // thread applies the data first and then re-enables the combo.
                                    setGuiEnabled();
                                }
                            }
                        });
                    t.start();
                }
            }
            else
            {
                // Nothing is shown any more, so later ergo events are ignored by
                // pollResultChanged.
                m_curDevice = null;

                // Telling the poll to stop polling a device runs on its own thread, keeping the
                // call off the Swing thread.
                Thread t = new Thread(new Runnable() {

                        public void run()
                        {
                            m_maintenancePoll.setDeviceToPoll(null);
                        }
                    });
                t.start();

                // Clears summaries, cleaning times, room and serial, then the history list, and
                // returns to the dental layout.
                clearData();
                m_maintenancePanel.setItems(null, null);
                showDentalUnitPanels();
            }
        }

        catch (Exception exc)
        {
            RxLogWriter.writeLogMsg("ErgoDataPanel: Combobox Action performed: ", exc);
            RxLogWriter.writeStackTrace(exc);
            exc.printStackTrace();
        }
    }

    /**
     * Posts the work to the Swing thread, so the worker thread in actionPerformed can call it.
     */
    public void setGuiEnabled()
    {
        SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    m_UnitCombo.setEnabled(true);

                    Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
                    setCursor(normalCursor);
                }
            });
    }

    /**
     * Posts the work to the Swing thread like setGuiEnabled, and also disables the history panel
     * while data is fetched.
     */
    public void setGuiDisabled()
    {
        SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    m_UnitCombo.setEnabled(false);

                    Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
                    setCursor(hourglassCursor);
                    m_maintenancePanel.setGuiDisabled();
                }
            });
    }

    /**
     * Builds one cleaning row: icon and caption chosen by iType, fillers, glue, then the
     * right-aligned read-only value field. An unknown iType leaves the label blank.
     */
    private JPanel CreateWCSPanel(int iType, RxTextField data)
    {
        JPanel panel = new JPanel();
        
        BoxLayout bl = new BoxLayout(panel, BoxLayout.X_AXIS);
        panel.setLayout(bl);
        panel.setAlignmentX(0.5f);
        
        ImageIcon icon = null;
        
        JLabel labelType = new JLabel();
        
        if (iType == WCS_INSTRUMENT)
        {
            icon = ImageFactory.loadIcon(ImageRes.class, "instrument_flushing.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_INSTR_FLUSH);
        }
        else if (iType == WCS_ALL)
        {
            icon = ImageFactory.loadIcon(ImageRes.class, "waterline_cleaning.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_WATERLINE_CLEANING);
        }
        else if (iType == WCS_SUCTION)
        {
            icon = ImageFactory.loadIcon(ImageRes.class, "suction_cleaning.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_SUCTION_CLEANING);
        }

        // The value field is display only, in the background colour, and capped at 30 characters.
        data.setEditable(false);
        data.setBackground(this.getBackground());
        data.setHorizontalAlignment(RxTextField.RIGHT);
        data.setMaxLength(30);
        
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(labelType);
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(Box.createHorizontalGlue());
        panel.add(data);
        
        // align unit panel and wcs panel
        JComponent[] comps = new JComponent[2];
        comps[0] = m_unit;
        comps[1] = panel;
        // Gives each row the size of the unit summary panel, so rows in different sections line
        // up.
        LayoutTools.makeSameSize(comps, (short) 1);
        
        return panel;
    }
    
    /**
     * Same row layout as CreateWCSPanel, with text only and no icon. The caption is chosen by
     * type, and other types get an empty label.
     */
    private JPanel createXrayImagingsPanelItem(int type, RxTextField data)
    {
        JPanel panel = new JPanel();
        
        BoxLayout bl = new BoxLayout(panel, BoxLayout.X_AXIS);
        panel.setLayout(bl);
        panel.setAlignmentX(0.5f);
        
        JLabel labelType = new JLabel();
        
        if (type == IMG_3D)
        {
            labelType.setText(DiagResource.L_3D_IMAGES);
        }
        else if (type == IMG_2D)
        {
            labelType.setText(DiagResource.L_2D_IMAGES);
        }
        else if (type == IMG_3D_ENT)
        {
            labelType.setText(DiagResource.L_3D_ENT_IMAGES);
        }
        else if (type == IMG_CEPH)      {
            labelType.setText(DiagResource.L_CEPH_IMAGES);
        }

        // Read-only, right-aligned, capped at 30 characters, like the cleaning fields.
        data.setEditable(false);
        data.setBackground(this.getBackground());
        data.setHorizontalAlignment(RxTextField.RIGHT);
        data.setMaxLength(30);
        
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(labelType);
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(Box.createHorizontalGlue());
        panel.add(data);
        
        // align unit panel and this item panel
        JComponent[] comps = new JComponent[2];
        comps[0] = m_unit;
        comps[1] = panel;
        LayoutTools.makeSameSize(comps, (short) 1);
        
        return panel;
    }
    
    /**
     * Builds one calibration row. setCalibrationTexts calls it again for every date it shows,
     * wrapping the same text field in a new row panel each time.
     */
    private JPanel createXrayCalibrationsPanelItem(int type, RxTextField data)
    {
        JPanel panel = new JPanel();
        
        BoxLayout bl = new BoxLayout(panel, BoxLayout.X_AXIS);
        panel.setLayout(bl);
        panel.setAlignmentX(0.5f);
        
        JLabel labelType = new JLabel();
        
        // A type not listed leaves the label empty.
        switch (type)
        {
            case CAL_3D_BEAMCHECK:
                labelType.setText(DiagResource.L_CAL_3D_BEAMCHECK);
            break;
            
            case CAL_3D_FLATFIELD:
                labelType.setText(DiagResource.L_CAL_3D_FLATFIELD);
            break;
            
            case CAL_3D_QA:
                labelType.setText(DiagResource.L_CAL_3D_QA);
            break;
            
            case CAL_3D_GEOMETRY:
                labelType.setText(DiagResource.L_CAL_3D_GEOMETRY);
            break;
            
            case CAL_PAN_BEAMCHECK:
                labelType.setText(DiagResource.L_CAL_PAN_BEAMCHECK);
            break;
            
            case CAL_PAN_FLATFIELD:
                labelType.setText(DiagResource.L_CAL_PAN_FLATFIELD);
            break;
            
            case CAL_CEPH_BEAMCHECK:
                labelType.setText(DiagResource.L_CAL_CEPH_BEAMCHECK);
            break;
            
            case CAL_CEPH_FLATFIELD:
                labelType.setText(DiagResource.L_CAL_CEPH_FLATFIELD);
            break;
            
            case CAL_PROFACE:
                labelType.setText(DiagResource.L_CAL_PROFACE);
            break;
            
            default:
            break;
        }

        data.setEditable(false);
        data.setBackground(this.getBackground());
        data.setHorizontalAlignment(RxTextField.RIGHT);
        data.setMaxLength(30);
        
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(labelType);
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(Box.createHorizontalGlue());
        panel.add(data);
        
        // align unit panel and this item panel
        JComponent[] comps = new JComponent[2];
        comps[0] = m_unit;
        comps[1] = panel;
        LayoutTools.makeSameSize(comps, (short) 1);
        
        return panel;
    }
    
    /**
     * Builds one configuration row; setConfigurationTexts fills the field's text later.
     */
    private JPanel createXrayConfigurationPanelItem(int type, RxTextField data)
    {
        JPanel panel = new JPanel();
        
        BoxLayout bl = new BoxLayout(panel, BoxLayout.X_AXIS);
        panel.setLayout(bl);
        panel.setAlignmentX(0.5f);
        
        JLabel labelType = new JLabel();
        
        switch (type)
        {
            case CONF_PROMAX_TYPE:
                labelType.setText(DiagResource.L_CONF_PROMAX_TYPE);
            break;
            
            case CONF_SOFTWARE_PROMAX:
                labelType.setText(DiagResource.L_CONF_SOFTWARE_PROMAX);
            break;
            
            case CONF_SOFTWARE_PROGUI:
                labelType.setText(DiagResource.L_CONF_SOFTWARE_PROGUI);
            break;
            
            case CONF_SENSOR_CBCT:
                labelType.setText(DiagResource.L_CONF_SENSOR_CBCT);
            break;
            
            case CONF_SENSOR_CEPH:
                labelType.setText(DiagResource.L_CONF_SENSOR_CEPH);
            break;
            
            case CONF_SENSOR_PAN:
                labelType.setText(DiagResource.L_CONF_SENSOR_PAN);
            break;
            
            default:
            break;
        }

        data.setEditable(false);
        data.setBackground(this.getBackground());
        data.setHorizontalAlignment(RxTextField.RIGHT);
        data.setMaxLength(30);
        
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(labelType);
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(Box.createHorizontalGlue());
        panel.add(data);
        
        // align unit panel and this item panel
        JComponent[] comps = new JComponent[2];
        comps[0] = m_unit;
        comps[1] = panel;
        LayoutTools.makeSameSize(comps, (short) 1);
        
        return panel;
    }    
    
    /**
     * Formats an event's date and time for display. A null event gives an empty string. A date or
     * time of 0 or less is left out, so an event with only a time shows the time alone, and one
     * with neither gives an empty string.
     */
    private String getEventTimeAsString(DiagnosticEvent event) 
    {
        if (event == null) 
        {            
            return "";
        }
        
        String dateTime = "";

        int date = event.getEventDate();
        
        if (date > 0)
        {
            // Two spaces separate the date from the time that may follow.
            dateTime += RxTimeTools.formatDate(date) + "  ";
        }
        
        int time = event.getEventTime();

        if (time > 0)
        {
            dateTime += RxTimeTools.formatTime(time);
        }

        return dateTime;
    }
    
    /**
     * Synchronized because it is called from the Swing task in actionPerformed and from
     * pollResultChanged. All three fields are written together at the end, including an empty
     * string for each cleaning kind not found.
     */
    private synchronized void setFlushTexts(LinkedList<DiagnosticEvent> flushEvents)
    {
        String strInstr = "";
        String strAll = "";
        String strSuction = "";
         
        try
        {
            if (flushEvents != null)
            {
                // Each code falls into at most one of three groups. A later event in a group
                // overwrites an earlier one, so the last matching event in list order is the one
                // shown. Codes outside the groups are skipped.
                for (DiagnosticEvent ev : flushEvents)
                {
                    if (ev.getDiagnosticCode() == PlanmecaCompactUnitFlushStates.FLUSH_INSTR_FLUSH_END_WAIT_ACK.getCode()
                       || ev.getDiagnosticCode() == DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_FINISHED.getCode()
                       || ev.getDiagnosticCode() == DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_FINISHED.getCode()
                       || ev.getDiagnosticCode() == DentalUnitEvent.CleaningEventTypes.FLUSH_AUTO_FINISHED.getCode())
                    {
                        // Instrument flushing covers one state of the compact unit's flush states
                        // and three finished cleaning event types.
                        strInstr = getEventTimeAsString(ev);
                    }
                    
                    else if (ev.getDiagnosticCode() == PlanmecaCompactUnitFlushStates.FLUSH_WCS_FAILED_WAIT_ACK.getCode()
                            || ev.getDiagnosticCode() == PlanmecaCompactUnitFlushStates.FLUSH_WCS_PASSED_WAIT_ACK.getCode()
                            || ev.getDiagnosticCode() == DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_FINISHED.getCode()
                            || ev.getDiagnosticCode() == DentalUnitEvent.CleaningEventTypes.FLUSH_DUWL_FINISHED.getCode()
                            || ev.getDiagnosticCode() == DentalUnitEvent.CleaningEventTypes.WATERLINE_CLEANING_FINISHED.getCode())
                    {
                        strAll = getEventTimeAsString(ev);
                    }
                    else if (ev.getDiagnosticCode() == DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_FINISHED.getCode())
                    {
                        strSuction = getEventTimeAsString(ev);
                    }
                }
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("ErgoDataPanel: setFlushTexts: ", e);
        }
        
        // Written even after an exception, with whatever was gathered before it was thrown.
        m_WCS_instr.setText(strInstr);
        m_WCS_all.setText(strAll);
        m_WCS_suction.setText(strSuction);
    }
    
    /**
     * Rebuilds the calibration section to contain only the calibrations that have a date. Rows
     * keep a fixed order, whatever the order of the events, and the section is hidden while it is
     * rebuilt.
     */
    private synchronized void setCalibrationTexts(LinkedList<DiagnosticEvent> calibrationEvents)
    {
        m_panelXrayCalibrationsDates.setVisible(false);
        
        String beam3d = "";
        String flat3d = "";
        String geom3d = "";
        String qa3d = "";
        String beamPan = "";
        String flatPan = "";
        String beamCeph = "";
        String flatCeph = "";
        String proface = "";
         
        try
        {
            // A null or empty list leaves all nine dates empty, so no rows are added below.
            if (calibrationEvents != null && !calibrationEvents.isEmpty())
            {
                for (DiagnosticEvent ev : calibrationEvents)
                {
                    if (ev.getDiagnosticCode() == DentalUnitEvent.CalibrationEventTypes.BEAM_CHECK_3D.getCode())
                    {
                        beam3d = getEventTimeAsString(ev);
                    }
                    
                    else if (ev.getDiagnosticCode() == DentalUnitEvent.CalibrationEventTypes.FLAT_FIELD_3D.getCode())
                    {
                        flat3d = getEventTimeAsString(ev);
                    }
                    else if (ev.getDiagnosticCode() == DentalUnitEvent.CalibrationEventTypes.GEOMETRY_3D.getCode())
                    {
                        geom3d = getEventTimeAsString(ev);
                    }
                    else if (ev.getDiagnosticCode() == DentalUnitEvent.CalibrationEventTypes.QA_3D.getCode())
                    {
                        qa3d = getEventTimeAsString(ev);
                    }
                    else if (ev.getDiagnosticCode() == DentalUnitEvent.CalibrationEventTypes.PANORAMIC_BEAM_CHECK.getCode())
                    {
                        beamPan = getEventTimeAsString(ev);
                    }
                    else if (ev.getDiagnosticCode() == DentalUnitEvent.CalibrationEventTypes.PANORAMIC_FLAT_FIELD.getCode())
                    {
                        flatPan = getEventTimeAsString(ev);
                    }
                    else if (ev.getDiagnosticCode() == DentalUnitEvent.CalibrationEventTypes.CEPH_BEAM_CHECK.getCode())
                    {
                        beamCeph = getEventTimeAsString(ev);
                    }
                    else if (ev.getDiagnosticCode() == DentalUnitEvent.CalibrationEventTypes.CEPH_FLAT_FIELD.getCode())
                    {
                        flatCeph = getEventTimeAsString(ev);
                    }
                    else if (ev.getDiagnosticCode() == DentalUnitEvent.CalibrationEventTypes.PROFACE.getCode())
                    {
                        proface = getEventTimeAsString(ev);
                    }
                }
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("ErgoDataPanel: setFlushTexts: ", e);
        }
        
        JPanel xrayPanel = null;
        // Drops every row, including the ones createGUI added, before adding back the ones that
        // have a date.
        m_panelXrayCalibrationsDates.removeAll();
        
        // An empty string means no dated event was found. This includes an event whose date and
        // time are both 0, which getEventTimeAsString turns into an empty string.
        if (!beam3d.equals("") )
        {
            m_CAL_3D_BEAMCHECK.setText(beam3d);
            xrayPanel = createXrayCalibrationsPanelItem(CAL_3D_BEAMCHECK, m_CAL_3D_BEAMCHECK);
            m_panelXrayCalibrationsDates.add(xrayPanel);
            m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        }
        
        if (!flat3d.equals("") )
        {
            m_CAL_3D_FLATFIELD.setText(flat3d);
            xrayPanel = createXrayCalibrationsPanelItem(CAL_3D_FLATFIELD, m_CAL_3D_FLATFIELD);
            m_panelXrayCalibrationsDates.add(xrayPanel);
            m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        }
        
        if (!geom3d.equals("") )
        {
            m_CAL_3D_GEOMETRY.setText(geom3d);
            xrayPanel = createXrayCalibrationsPanelItem(CAL_3D_GEOMETRY, m_CAL_3D_GEOMETRY);
            m_panelXrayCalibrationsDates.add(xrayPanel);
            m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        }
        
        if (!qa3d.equals("") )
        {
            m_CAL_3D_QA.setText(qa3d);
            xrayPanel = createXrayCalibrationsPanelItem(CAL_3D_QA, m_CAL_3D_QA);
            m_panelXrayCalibrationsDates.add(xrayPanel);
            m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        }
        
        if (!beamPan.equals("") )
        {
            m_CAL_PAN_BEAMCHECK.setText(beamPan);
            xrayPanel = createXrayCalibrationsPanelItem(CAL_PAN_BEAMCHECK, m_CAL_PAN_BEAMCHECK);
            m_panelXrayCalibrationsDates.add(xrayPanel);
            m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        }
        
        if (!flatPan.equals("") )
        {
            m_CAL_PAN_FLATFIELD.setText(flatPan);
            xrayPanel = createXrayCalibrationsPanelItem(CAL_PAN_FLATFIELD, m_CAL_PAN_FLATFIELD);
            m_panelXrayCalibrationsDates.add(xrayPanel);
            m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        }
        
        if (!beamCeph.equals("") )
        {
            m_CAL_CEPH_BEAMCHECK.setText(beamCeph);
            xrayPanel = createXrayCalibrationsPanelItem(CAL_CEPH_BEAMCHECK, m_CAL_CEPH_BEAMCHECK);
            m_panelXrayCalibrationsDates.add(xrayPanel);
            m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        }
        
        if (!flatCeph.equals("") )
        {
            m_CAL_CEPH_FLATFIELD.setText(flatCeph);
            xrayPanel = createXrayCalibrationsPanelItem(CAL_CEPH_FLATFIELD, m_CAL_CEPH_FLATFIELD);
            m_panelXrayCalibrationsDates.add(xrayPanel);
            m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        }
        
        if (!proface.equals("") )
        {
            m_CAL_PROFACE.setText(proface);
            xrayPanel = createXrayCalibrationsPanelItem(CAL_PROFACE, m_CAL_PROFACE);
            m_panelXrayCalibrationsDates.add(xrayPanel);
            m_panelXrayCalibrationsDates.add(PanelFactory.createFillerY());
        }
        
        // With no dated calibration at all, a 100-wide filler is added so the titled section does
        // not collapse to nothing.
        if (m_panelXrayCalibrationsDates.getComponentCount() == 0)
        {
            m_panelXrayCalibrationsDates.add(PanelFactory.createFillerX(100));
        }
        
        // This shows the section even when the chosen unit is not type 3.
        m_panelXrayCalibrationsDates.setVisible(true);
    }
    
    /**
     * The configuration must not be null, since its getters are called directly. When called from
     * setData, any exception lands in setData's catch, which clears the fields and shows a
     * message.
     */
    private void setConfigurationTexts(PromaxConfiguration configuration)
    {
        // Promax turns the numeric type into display text.
        String promaxType = Promax.getPromaxType(configuration.getPromaxType());
        m_CONF_PROMAX_TYPE.setText(promaxType);
        m_CONF_SOFTWARE_PROMAX.setText(configuration.getPromaxSwVersion());
        m_CONF_SOFTWARE_PROGUI.setText(configuration.getProguiSwVersion());
        
        // The sensor array is read by position: 0 is CBCT, 1 is ceph and 2 is pan. It must hold at
        // least three entries.
        String[] sensors = Promax.getPromaxSensors(configuration.getSensors());
        m_CONF_SENSOR_CBCT.setText(sensors[0]);
        m_CONF_SENSOR_CEPH.setText(sensors[1]);
        m_CONF_SENSOR_PAN.setText(sensors[2]);
    }
    
    /**
     * Fills the four imaging counts by position: 0 is 3D, 1 is 2D, 2 is 3D ENT and 3 is ceph. An
     * empty list leaves the previous counts in place. A non-empty list must hold at least four
     * entries.
     */
    private void setImagingSums(LinkedList<Integer> imagings)
    {
        if (!(imagings.isEmpty()))
        {
            m_IMG_3D.setText(Integer.toString(imagings.get(0)));
            m_IMG_2D.setText(Integer.toString(imagings.get(1)));
            m_IMG_3D_ENT.setText(Integer.toString(imagings.get(2)));
            m_IMG_CEPH.setText(Integer.toString(imagings.get(3)));
        }
    }
    
    /**
     * Looks the room up by ID in the monitoring poll's room list. No match, a null or empty list,
     * or an exception all leave the field empty. Synchronized like the other setters that poll
     * events can reach.
     */
    private synchronized void setRoomName(int roomID)
    {
        String roomName = "";

        try
        {
            LinkedList<Room> roomList = m_monitoringPoll.getRooms();

            if (roomList != null && roomList.size() > 0)
            {
                for (Room room : roomList)
                {
                    // The first room with the ID wins, and the loop stops there.
                    if (room.getRoomID() == roomID)
                    {
                        roomName = room.getRoomName();
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("ErgoDataPanel: setRoomName: ", e);
        }

        m_RoomName.setText(roomName);
    }
    
    /**
     * Only the unit and operating light panels show totals, read from keys 100 and 300. A missing
     * key shows 0, and a null table throws inside the try, so the error is only logged.
     */
    private void setUnitTotalValues(Hashtable<Integer, CErgoSummary> totalHours)
    {
        try
        {
            // set total hours to summary panels
            CErgoSummary unitTotalHours = totalHours.get(100);

            if (unitTotalHours != null)
            {
                m_unit.setTotalHoursValue(unitTotalHours.m_value1);
            }
            else
            {
               m_unit.setTotalHoursValue(0d);
            }

            CErgoSummary opLightTotalHours = totalHours.get(300);

            if (opLightTotalHours != null)
            {
                m_opLight.setTotalHoursValue(opLightTotalHours.m_value1);
            }
            else
            {
                m_opLight.setTotalHoursValue(0d);
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("ergoDataPanel: setUnitTotalValue() ");
            RxLogWriter.writeStackTrace(e);
        }
    }
    
    /**
     * A null table zeroes every summary panel through clearSummaryData. Otherwise each panel takes
     * the first value of its category, or 0 when that category is absent. The four instrument
     * panels take sums from addCategoryValues instead of a single key.
     */
    private void setSummaryValues(Hashtable<Integer, CErgoSummary> ergoValues, int unitID)
    {
        try
        {
            if (ergoValues == null)
            {
                clearSummaryData();
            }
            else
            {
                CErgoSummary summary = null;

                // current hours
                summary = ergoValues.get(100);
                // Key 100 feeds the unit panel's current value; its total comes separately from
                // setUnitTotalValues.
                setSummaryDataToPanel(summary, m_unit);                

                summary = ergoValues.get(200);
                setSummaryDataToPanel(summary, m_chairHeight);

                summary = ergoValues.get(201);
                setSummaryDataToPanel(summary, m_backAngle);

                summary = ergoValues.get(202);
                setSummaryDataToPanel(summary, m_headPos);

                summary = ergoValues.get(203);
                setSummaryDataToPanel(summary, m_legAngle);

                summary = ergoValues.get(300);
                setSummaryDataToPanel(summary, m_opLight);

                summary = ergoValues.get(301);
                setSummaryDataToPanel(summary, m_suction);

                summary = ergoValues.get(400);
                setSummaryDataToPanel(summary, m_syringe);

                summary = ergoValues.get(8);
                setSummaryDataToPanel(summary, m_airmotor);

                // Keys 401 to 404 are not read from the table. Each shows the sum of its listed
                // sub-categories.
                summary = addCategoryValues(401, unitID, ergoValues);
                setSummaryDataToPanel(summary, m_micromotor);

                summary = addCategoryValues(402, unitID, ergoValues);
                setSummaryDataToPanel(summary, m_turbine);

                summary = addCategoryValues(403, unitID, ergoValues);
                setSummaryDataToPanel(summary, m_scaler);

                summary = addCategoryValues(404, unitID, ergoValues);
                setSummaryDataToPanel(summary, m_lcuringLight);
                
                //categories for milling unit
                summary = ergoValues.get(701);
                // Milling keys are filled for every unit. A unit without them shows 0 in these
                // hidden panels.
                setSummaryDataToPanel(summary, m_Mill_Sum_Crown);

                summary = ergoValues.get(702);
                setSummaryDataToPanel(summary, m_Mill_Sum_Inlay);

                summary = ergoValues.get(703);
                setSummaryDataToPanel(summary, m_Mill_Sum_Onlay);

                summary = ergoValues.get(704);
                setSummaryDataToPanel(summary, m_Mill_Sum_Veneer);

                summary = ergoValues.get(705);
                setSummaryDataToPanel(summary, m_Mill_Sum_Pontic);                
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("ErgoDataPanel: setSummaryValues: ", e);
        }
    }
    
    /**
     * A null summary sets 0 instead of leaving the previous unit's value. An exception from the
     * panel is logged and not passed on.
     */
    private void setSummaryDataToPanel(CErgoSummary summary, DataSummaryPanel panel)
    {
        try
        {
            if (summary != null)
            {
                panel.setValue(summary.m_value1);
            }
            else
            {
                panel.setValue(0d);
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("ErgoDataPanel: setSummaryDataToPanel: ", e);
        }
    }
    
    /**
     * Applies one unit's loaded data in a fixed order: room name, serial number, the type 3 texts,
     * cleaning times, current values, then totals. Any exception clears every field and shows a
     * no-data message instead of leaving a partial view.
     */
    private void setData(Device unit, Hashtable<Integer, CErgoSummary> ergoValues,
                        Hashtable<Integer, CErgoSummary> totalValues,
                         LinkedList<DiagnosticEvent> flushEvents,
                         LinkedList<DiagnosticEvent> calibrationEvents,
                         PromaxConfiguration configuration,
                         LinkedList<Integer> imagings
                        )
    {        
        try
        {
            int unitID = unit.getDeviceID();
            int roomID = unit.getRoomID();

            // The room ID comes from the device, and the name is looked up in the monitoring
            // poll's room list.
            setRoomName(roomID);

            setSerialNumber(unit);

            // x-ray unit texts
            if (unit.getDeviceType() == 3)
            {
                // Type 3 units need a configuration; for them the configuration type is also kept
                // in m_promaxType.
                m_promaxType = configuration.getPromaxType();
                setCalibrationTexts(calibrationEvents);
                setConfigurationTexts(configuration);
                setImagingSums(imagings);
            }
            
            // Runs for every unit type, so the cleaning fields are refreshed even while their
            // section is hidden.
            setFlushTexts(flushEvents);

            setSummaryValues(ergoValues, unitID);

            setUnitTotalValues(totalValues);
        }
        catch (Exception e)
        {
            // Clears summaries, cleaning times, room and serial. The x-ray configuration, imaging
            // and calibration fields keep their text.
            clearData();

            JOptionPane.showMessageDialog(this, DiagResource.T_MSG_NO_SUMMARYDATA);
            RxLogWriter.writeLogMsg("ErgoDataPanel: setData: ", e);
        }
    }
    
    /**
     * A null device or null serial shows an empty field. The field is editable only when a device
     * is given.
     */
    private void setSerialNumber(Device device)
    {        
            String serial = "";
            
            if (device != null && device.getSerialNumber() != null)
            {
                serial = device.getSerialNumber();
            }

            m_SerialNumber.setText(serial);
            
            // A device being shown unlocks the field for editing; focus loss then saves it.
            enableSerialNumberField(device != null);        
    }

    /**
     * Zeroes every panel in m_SummaryPanels, then both totals. Each panel is set in its own try,
     * so one failure does not stop the rest.
     */
    private void clearSummaryData()
    {
        for (DataSummaryPanel panel : m_SummaryPanels)
        {
            try
            {
                panel.setValue(0.00d);
            }
            catch (Exception e)
            {
                RxLogWriter.writeLogMsg("Exception in ErgoDataPanel.clearSummaryData(): " + e.getMessage());
            }
        }

        // Totals exist only on the unit and operating light panels.
        try
        {
            m_unit.setTotalHoursValue(0d);
            m_opLight.setTotalHoursValue(0d);            
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("Exception in ErgoDataPanel.clearSummaryData(): " + e.getMessage());
        }
    }

    /**
     * Empties the three cleaning fields. pollResultChanged calls it before new flush events, so a
     * cleaning kind missing from the new list shows empty.
     */
    private void clearCleaningData()
    {
        m_WCS_all.setText("");
        m_WCS_instr.setText("");
        m_WCS_suction.setText("");
    }

    private void clearRoomName()
    {
        m_RoomName.setText("");
    }
    
    /**
     * Empties the serial field and makes it read-only, so no save can run with no device shown.
     */
    private void clearSerialNumber()
    {
       m_SerialNumber.setText("");
       enableSerialNumberField(false);       
    }
    
    /**
     * White marks the field as editable; the panel background marks it as read-only, matching the
     * other display fields.
     */
    private void enableSerialNumberField(boolean enable)
    {
        m_SerialNumber.setEditable(enable);
        Color c = enable ? Color.WHITE : getBackground();
        m_SerialNumber.setBackground(c);
    }

    /** The panels of a dental unit's general data; the x-ray and milling panels are hidden. */
    private void showDentalUnitPanels()
    {
        m_panelDataCol1.setVisible(true);
        m_panelDataCol2.setVisible(true);
        m_panelWCS.setVisible(true);
        m_panelXrayConfiguration.setVisible(false);
        m_panelXrayImagingsData.setVisible(false);
        m_panelXrayCalibrationsDates.setVisible(false);
        m_panelMillHeader.setVisible(false);
    }

    /**
     * Resets the fields that clearSummaryData, clearCleaningData, clearRoomName and
     * clearSerialNumber cover. The x-ray text fields are not touched.
     */
    private void clearData()
    {
        clearSummaryData();
        clearCleaningData();
        clearRoomName();
        clearSerialNumber();
    }
    
    // Some summary time is added together with other sumarry -> Total.
    private CErgoSummary addCategoryValues(int type, int unitID,
                                        Hashtable<Integer, CErgoSummary> ergoValues)
    {
        // Returns null for a type other than 401 to 404, which setSummaryDataToPanel shows as 0.
        CErgoSummary summedValues = null;
        LinkedList<Integer> list = new LinkedList<Integer>();
        
        // Each type has a fixed list of sub-category keys to add. For example, 402 sums keys 6, 7,
        // 9 and 11.
        if (type == 401)
        {
            list.add(1);
            list.add(2);
            list.add(3);
            list.add(4);
            list.add(21);
            list.add(23);
            list.add(22);
            list.add(24);

            summedValues = new CErgoSummary(401,
                                  unitID);
        }
        
        else if (type == 404)
        {
            list.add(5);
            list.add(10);
            list.add(13);
            list.add(14);
            list.add(17);

            summedValues = new CErgoSummary(404,
                                  unitID);
        }
        
        else if (type == 402)
        {
            list.add(6);
            list.add(7);
            list.add(9);
            list.add(11);

            summedValues = new CErgoSummary(402,
                                  unitID);
        }
        
        else if (type == 403)
        {
            list.add(15);
            list.add(16);
            list.add(18);

            summedValues = new CErgoSummary(403,
                                  unitID);
        }
        
        // Missing sub-categories add nothing. For 402 with key 6 at 1.5, key 9 at 2.0 and keys 7
        // and 11 absent, the sum is 3.5, and a table with none of the keys gives 0.
        if (summedValues != null)
        {
            CErgoSummary tempValues = null;
            double addedValues = 0;
            
            for (Integer categoryKey : list)
            {
                tempValues = ergoValues.get(categoryKey);
                
                if (tempValues != null)
                {
                    addedValues += tempValues.m_value1;
                }
            }
            
            // The result is a new summary for the combined category and unit, holding only the sum
            // in m_value1.
            summedValues.m_value1 = addedValues;
        }
        
        return summedValues;
    }

 /**
  * Refills the combo with units of type 2, 3 or 4, sorted by DeviceComparator, after the
  * placeholder. The previous selection is restored by device ID. When the poll returns null, the
  * combo is left as it was.
  */
 private void updateDentalUnits(boolean now)
    {
        LinkedList<Device> devices;

        // true reads the database through getDeviceListFromDB; false takes the poll's
        // getDeviceList, as device poll events do.
        if (now)
        {
            devices = m_DiagPoll.getDeviceListFromDB();
        }
        else
        {
            devices = m_DiagPoll.getDeviceList();
        }

        if (devices != null)
        {
            int selectedDeviceID = -1;
            Device selectedDevice = null;

            // Only the ID is remembered. The new list holds new Device objects, so the match below
            // swaps in the fresh object with that ID.
            if (m_UnitCombo.getSelectedIndex() > -1 && m_UnitCombo.getSelectedItem() instanceof Device)
            {
                selectedDevice = (Device)m_UnitCombo.getSelectedItem();
                selectedDeviceID = selectedDevice.getDeviceID();
            }
            
            // The same list object is reused and cleared, not replaced.
            if (m_Devices == null)
            {
                m_Devices = new LinkedList<Device>();
            }
            else
            {
                m_Devices.clear();
            }

            // dental units, x-ray units and milling units
            for (Device d : devices)
            {
                // Other device types never enter the combo.
                if (d.getDeviceType() == 2
                    || d.getDeviceType() == 3
                    || d.getDeviceType() == 4)
                {
                    m_Devices.add(d);

                    if (d.getDeviceID() == selectedDeviceID)
                    {
                        selectedDevice = d;
                    }
                }
            }

            Collections.sort(m_Devices, new DeviceComparator());

            DefaultComboBoxModel model = new DefaultComboBoxModel();
            // Entry 0 is always the placeholder, which is why enteredRoom selects index 0 to mean
            // no unit.
            model.addElement("<" + NONE_STRING + ">");

            for (Device unit : m_Devices)
            {
                model.addElement(unit);
            }

            m_UnitCombo.setModel(model);

            // When no match was found, nothing is selected here. The new model then starts on its
            // first entry, the placeholder, and m_curDevice keeps the unit that was shown.
            if (selectedDevice != null && m_Devices.contains(selectedDevice))
            {
                // The listener is removed around the call so restoring the same unit does not run
                // actionPerformed and reload its data.
                m_UnitCombo.removeActionListener(this);
                m_UnitCombo.setSelectedItem(selectedDevice);
                m_UnitCombo.addActionListener(this);
            }

            m_UnitCombo.revalidate();
            m_UnitCombo.repaint();
        }
    }

    /**
     * Rebuilds the category-to-maximum map from the monitoring triggers. A null trigger list
     * yields an empty map, and an exception keeps whatever was collected before it.
     */
    private void initMaxSummaries()
    {
        m_MaxValues = new Hashtable<Integer, Double>();
        LinkedList<TriggerParameters> triggerList = null;
        
        try
        {
            triggerList = m_monitoringPoll.getTriggers();
            
            if (triggerList == null)
            {
                triggerList = new LinkedList<TriggerParameters>();
            }

            for (TriggerParameters trigger : triggerList)
            {
                // Only triggers of type 100 whose first condition type is 3 give a maximum.
                if (trigger.getType() == 100
                    && trigger.m_conditionType1 == 3)
                {
                    int category = trigger.m_ergoCategory;
                    double value = trigger.m_conditionValue1;
                    // When two triggers share a category, the later one in the list wins.
                    m_MaxValues.put(category, value);
                }
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("ErgoDataPanel: initMaxSummaries(): Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * Caps the index bar of each panel whose category has a maximum. Panels without one keep their
     * previous maximum.
     */
    private void setMaxSummaries()
    {
        if (m_MaxValues != null)
        {
            for (DataSummaryPanel panel : m_SummaryPanels)
            {
                Double maxVal = m_MaxValues.get(panel.getCategory());
                
                if (maxVal != null)
                {
                    panel.setIndexBarMax(maxVal);
                }
            }
        }
    }
    
    /**
     * Both log buttons follow the same permission check. With no user they are disabled.
     */
    private void enableByPermissions()
    {
        m_ViewLogButton.setEnabled(m_curUser != null ? m_curUser.hasPermission(142) : false);
        m_ViewWCSButton.setEnabled(m_curUser != null ? m_curUser.hasPermission(142) : false);
    }
    
    /**
     * Sorts poll results by event kind. Each branch refreshes a single section, and unknown kinds
     * are ignored.
     */
    public void pollResultChanged(PollEvent event)
    {
        if (event.getWhat() == 0) //DEVICES
        {
            updateDentalUnits(false);
        }
        else if (event.getWhat() == 3) //USER
        {
            // The first list element is taken as the signed-in user, so the list must not be
            // empty. The history panel and the buttons then follow that user's permissions.
            m_curUser = (CUser)event.getList().getFirst();
            m_maintenancePanel.setUser(m_curUser);
            enableByPermissions();
        }
        else if (event.getWhat() == 8) //FLUSH EVENTS
        {
            // Remove the old events first.
            clearCleaningData();

            // Then set the new events.
            setFlushTexts(event.getList());
        }
        else if (event.getWhat() == 7) //ERGODATA
        {
            // Ergo results are ignored while the placeholder is chosen, since there is no unit to
            // show them for.
            if (m_curDevice != null)
            {
                int unitID = m_curDevice.getDeviceID();
                LinkedList list = event.getList();
                Hashtable<Integer, CErgoSummary> summaries = m_maintenancePoll.summaryListToTable(list);

                setSummaryValues(summaries, unitID);

                // Totals are not part of the event, so they are read again from the maintenance
                // poll on the calling thread.
                Hashtable<Integer, CErgoSummary> summariesTotal = m_maintenancePoll.getCErgoSummaries(false);
                setUnitTotalValues(summariesTotal);
            }
        }
        else if (event.getWhat() == 11) //X-RAY CONFIGURATION
        {
            // The configuration is read from the poll rather than from the event's list.
            PromaxConfiguration conf = m_maintenancePoll.getPromaxConfiguration();
            setConfigurationTexts(conf);
        }
        else if (event.getWhat() == 12) //X-RAY IMAGINGS
        {
            // Uses the same positional list as setImagingSums; an empty list leaves the counts as
            // they were.
            LinkedList<Integer> list = event.getList();
            setImagingSums(list);
        }
        else if (event.getWhat() == 10) //X-RAY CALIBRATIONS
        {
            // Rebuilds the calibration section from the event's list and makes it visible.
            LinkedList<DiagnosticEvent> list = event.getList();
            setCalibrationTexts(list); 
        }
    }

    /* Handler methods for any and all enter room events forthcoming from the clinic module*/
    public void roomEntryComing(EnterRoomEvent e)
    {
    }

    /**
     * Handles a room change by picking the first device of type 2, 3 or 4 among the room's
     * devices. If that unit is in the combo it is selected, which runs actionPerformed to load it;
     * otherwise the placeholder is selected and all fields are cleared.
     */
    public void enteredRoom(EnterRoomEvent e)
    {
        boolean bUnitFound = false;
        LinkedList<CDevice> cdevices = e.getDevices();
        CDevice curDevice = null;

        // Stops at the first matching device, so only one unit of a room with several is chosen.
        for (CDevice cd : cdevices)
        {
            if (cd.getDeviceType() == 2
                || cd.getDeviceType() == 3
                || cd.getDeviceType() == 4)
            {
                curDevice = cd;
                bUnitFound = true;

                break;
            }
        }

        if (bUnitFound && curDevice != null)
        {
            // Select the current device in the combobox if available, otherwise select none and clear data.
            boolean bFoundInCombo = false;

            // Searches the combo entries by device ID, since the room event holds CDevice objects
            // and the combo holds Device objects.
            for (int i = 0; i < m_UnitCombo.getItemCount(); i++)
            {
                if (m_UnitCombo.getItemAt(i) instanceof Device)
                {
                    Device dev = (Device)m_UnitCombo.getItemAt(i);

                    if (dev.getDeviceID() == curDevice.getDeviceID())
                    {
                        // The action listener is still attached, so this selection loads the
                        // unit's data in the background exactly like a user choice.
                        m_UnitCombo.setSelectedItem(dev);
                        bFoundInCombo = true;

                        break;
                    }
                }
            }

            // Selecting index 0 already runs actionPerformed, which clears data; clearData runs
            // once more here directly.
            if (!bFoundInCombo)
            {
                m_UnitCombo.setSelectedIndex(0);
                clearData();
            }
        }
        else
        {
            m_UnitCombo.setSelectedIndex(0);
            clearData();
        }

        // Refreshes the combo's display after the selection change.
        m_UnitCombo.revalidate();
        m_UnitCombo.repaint();
    }
}
