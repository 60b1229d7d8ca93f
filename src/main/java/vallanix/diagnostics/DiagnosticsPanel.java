/*
 * Shows diagnostic events of devices of type 2, 3 or 4 in a table, with filter controls for unit
 * or group, event category and date range, and a graph of ergo events around one chosen event.
 * After init, the panel gets units and events from DiagnosticsPoll. Each filter change calls
 * updateDiagnosticItems(true), which re-targets the poll, while poll notifications reuse the
 * poll's cached lists. Events are matched to the loaded unit list and filtered by category or code
 * list, and error ON/OFF pairs are folded into one row before the model is refreshed. When code
 * sets a combo selection, it first detaches the panel's own action listener, so that only one
 * query runs.
 */
package vallanix.diagnostics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import garrerex.DentalUnitEvent;
import garrerex.Unit;

import belsatec.res.img.ResImg;
import belsatec.uikit.DateChangedEvent;
import belsatec.uikit.DateChangedListener;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.UITools;

import vallanix.monitoring.EnterRoomEvent;
import vallanix.monitoring.EnterRoomListener;
import vallanix.monitoring.ErgoGraphPanel;
import vallanix.monitoring.MonitoringPoll;
import vallanix.res.DiagResource;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.DeviceComparator;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import solmetra.types.CDevice;
import solmetra.types.ErgoEvent;
import solmetra.typesg.Device;
import solmetra.typesg.DeviceGroup;
import solmetra.typesg.DiagnosticEvent;

/**
 * Implements PollListener for background results, DateChangedListener and ActionListener for the
 * filter controls, and EnterRoomListener to follow the unit of an entered room. All four paths end
 * in updateDentalUnits or updateDiagnosticItems.
 */
public class DiagnosticsPanel extends RxPanel
implements PollListener, DateChangedListener, ActionListener, EnterRoomListener {
	/**
	 * Lower bound of the year range of both date combos. The upper bound MAX_YEAR is overwritten
	 * with the current calendar year in createUI, so its static start value only holds before the
	 * first panel is built.
	 */
	private static final int MIN_YEAR = 2005;
	private static int MAX_YEAR = 2006;	//set when initialized
	
	private DiagnosticsPoll m_DiagPoll;
	private MonitoringPoll m_MonPoll;
	
	private JPanel m_TablePanel;
	private RxTable m_DiagnosticsTable;	
	private TableModelDiagnostics m_model;
	
	private JPanel m_FilterPanel;
	private JPanel m_GraphPanel;
	private JPanel m_EventCountPanel;
	private ErgoGraphPanel m_Graph;
	private JLabel m_UnitLabel;
	private JLabel m_ErrorLabel;
	private DateComboBox m_FromCombo;
	private DateComboBox m_UntilCombo;
	private JComboBox m_UnitCombo;
	private JComboBox m_ErrorFilterCombo;
	private JButton m_ShowGraphButton;
	private JLabel m_EventCountLabel;
	
	/**
	 * Units of device type 2, 3 or 4 from the last device refresh, sorted by DeviceComparator.
	 * updateDiagnosticItems drops any event whose device ID is not in this list, and enteredRoom
	 * and showDeviceEvents look units up here.
	 */
	private LinkedList<Device> m_DentalUnits;
	/**
	 * Rows built by the last updateDiagnosticItems. The same list object is cleared and refilled
	 * each time and then handed to the model.
	 */
	private LinkedList<DiagnosticItem> m_DiagnosticItems;
	/**
	 * Maps each error filter name from ErrorFilters to its list of diagnostic codes, looked up by
	 * the text selected in m_ErrorFilterCombo.
	 */
	private Hashtable<String, LinkedList<Integer>> m_filterTable;

	/**
	 * First entry of the unit combo. Being a plain String, it is neither a Device nor a
	 * DeviceGroup in the instanceof checks, so selecting it passes null for both targets to the
	 * poll.
	 */
	private static String ALL_STRING = "<"+DiagResource.L_ALL+"> ";
	
	//											0 				1					2					3				4				5			6
	private final String[] COL_HEADERS = {	ResourceLabels.L_EventDate,		DiagResource.L_EVENT_OFF_TIME,	ResourceLabels.L_DeviceName, ResourceLabels.L_EventType, DiagResource.L_DIAGNOSTIC_CODE, DiagResource.L_DIAGNOSTIC_TEXT, ResourceLabels.L_Username};

	/**
	 * The filter table is loaded before createUI, but no query runs until init supplies the polls.
	 */
	public DiagnosticsPanel() {
		super(1, null);
		m_filterTable = ErrorFilters.getAllFilters();
		createUI();
	}
	
	/**
	 * Builds four stacked sections: the filter bar, the table, the initially hidden graph and the
	 * event count label. It only creates widgets and listeners, and data arrives through init.
	 */
	private void createUI() {
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setAlignmentY(Component.TOP_ALIGNMENT);
		setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		Calendar today = Calendar.getInstance();
		MAX_YEAR = today.get(Calendar.YEAR);
		m_DentalUnits = new LinkedList<Device>();
		m_DiagnosticItems = new LinkedList<DiagnosticItem>();
		
		m_TablePanel = PanelFactory.createEmptyPanel(1);
		m_model = new TableModelDiagnostics(COL_HEADERS, null);
		//toggle the default sort order of the model
		m_model.toggleSortAsc();
		boolean dataTips = false;
		m_DiagnosticsTable = new RxTable(m_model, dataTips);
		

		//show graph when user double-clicks on the row
		m_DiagnosticsTable.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				int selected = m_DiagnosticsTable.getSelectedRowCount();
				// Exactly one selected row is required because ShowErgoData reads only the first
				// selected row.
				if ( selected == 1) {
					if (e.getClickCount() > 1) {
						ShowErgoData();
					}
				}
			}
		});
		ListSelectionModel selModel = m_DiagnosticsTable.getSelectionModel();
		selModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		selModel.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events of a drag, so the button state is recomputed once
				// per finished selection change.
				if (!e.getValueIsAdjusting())
					updateButtonStates();
			}});
	
		JScrollPane sp = new JScrollPane();		
		sp.setAutoscrolls(true);
		sp.getViewport().setBackground(m_DiagnosticsTable.getBackground());
		sp.getViewport().add(m_DiagnosticsTable);
		

		m_TablePanel.add(sp);
		
		
		//FILTERING SECTION
		m_FilterPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_FilterPanel.setBorder(BorderFactory.createEmptyBorder(2, 3, 3, 3));
		
		//don't allow panel to grow bigger when window is resized
		Dimension d = new Dimension(2000, 80);
		m_FilterPanel.setMaximumSize(d);
		String[] errorFilters = ErrorFilters.getAllFilterNames();
		
		m_UnitLabel = new JLabel(DiagResource.L_UNIT);
		m_UnitCombo = new JComboBox();
		m_UnitCombo.setEditable(false);
		m_UnitCombo.setPreferredSize(new Dimension(200, m_UnitCombo.getPreferredSize().height));
		m_UnitCombo.setRenderer(new DeviceListRenderer());
		m_UnitCombo.setMaximumRowCount(50);
		m_ErrorLabel = new JLabel(DiagResource.L_EVENT_TYPE);
		m_ErrorFilterCombo = new JComboBox(errorFilters);
		m_ErrorFilterCombo.setEditable(false);
		m_ErrorFilterCombo.setPreferredSize(new Dimension(200, m_ErrorFilterCombo.getPreferredSize().height));
		// Lets every filter name show without a scroll bar.
		m_ErrorFilterCombo.setMaximumRowCount(errorFilters.length);
		
		m_ShowGraphButton = new JButton(DiagResource.L_BTN_SHOW_GRAPH);
		m_ShowGraphButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// The button is only enabled for a single selection, so this branch hides the
				// graph only when it runs with no selection.
				if (m_DiagnosticsTable.getSelectedRowCount() > 0)
					ShowErgoData();
				else 
					m_GraphPanel.setVisible(false);
			}
		});
		
		JButton copyBtn = new JButton(ResImg.L_COPY_TO_CLIPBOARD);
		copyBtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				onCopyToClipboard();
			}});
		
		m_FromCombo = new DateComboBox(false);
		m_UntilCombo = new DateComboBox(false);
		m_FromCombo.setYearRange(MIN_YEAR, MAX_YEAR);
		m_UntilCombo.setYearRange(MIN_YEAR, MAX_YEAR);
		// Both bounds start at today's date, so the first query uses today for from and until.
		m_FromCombo.setDate(Calendar.getInstance());
		m_UntilCombo.setDate(Calendar.getInstance());
		m_FromCombo.setMaximumSize(m_FromCombo.getPreferredSize());
		m_UntilCombo.setMaximumSize(m_UntilCombo.getPreferredSize());
		m_UnitCombo.setMaximumSize(m_UnitCombo.getPreferredSize());
		m_ErrorFilterCombo.setMaximumSize(m_UnitCombo.getPreferredSize());
		
		// Listeners are attached after the initial dates are set, so building the UI triggers no
		// query while m_DiagPoll is still null.
		m_FromCombo.addDateChangedListener(this);
		m_UntilCombo.addDateChangedListener(this);
		m_UnitCombo.addActionListener(this);
		m_ErrorFilterCombo.addActionListener(this);
		
		
		//VERTICAL ALIGNMENT OF COMPONENTS
		m_UnitLabel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_ErrorLabel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_FromCombo.setAlignmentY(Component.TOP_ALIGNMENT);
		m_UntilCombo.setAlignmentY(Component.TOP_ALIGNMENT);
		m_UnitCombo.setAlignmentY(Component.TOP_ALIGNMENT);
		m_ErrorFilterCombo.setAlignmentY(Component.TOP_ALIGNMENT);
		copyBtn.setAlignmentY(Component.TOP_ALIGNMENT);

		//ADD COMPONENTS TO FILTER PANEL
		m_FilterPanel.add(Box.createHorizontalStrut(30));
		m_FilterPanel.add(m_UnitLabel);
		m_FilterPanel.add(Box.createHorizontalStrut(10));
		m_FilterPanel.add(m_UnitCombo);
		m_FilterPanel.add(Box.createHorizontalStrut(20));
		m_FilterPanel.add(m_ErrorLabel);
		m_FilterPanel.add(Box.createHorizontalStrut(10));
		m_FilterPanel.add(m_ErrorFilterCombo);
		
		String[] labels = {DiagResource.L_FROM_DATE, DiagResource.L_UNTIL_DATE};
		JComponent[] combos = {m_FromCombo, m_UntilCombo};
		JPanel datePanel = PanelFactory.createInputPanel(labels, combos, 8);
		m_FilterPanel.add(Box.createHorizontalStrut(20));
		m_FilterPanel.add(datePanel);
		
		JPanel btnPanel = PanelFactory.createEmptyPanel(1);
		JComponent[] comps = { copyBtn, m_ShowGraphButton };		
		LayoutTools.makeSameSize(comps, (short) 4);
		btnPanel.add(copyBtn);
		btnPanel.add(m_ShowGraphButton);

		m_FilterPanel.add(Box.createHorizontalStrut(20));
		m_FilterPanel.add(btnPanel);
		m_FilterPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		
		
		//GRAPH SECTION
		m_GraphPanel = PanelFactory.createEmptyPanel(1);
		m_GraphPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.BLACK));
		//add close button to the panel
		JPanel graphHeaderPanel = new JPanel();
		graphHeaderPanel.setLayout(new BoxLayout(graphHeaderPanel, BoxLayout.X_AXIS));
		graphHeaderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		graphHeaderPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		graphHeaderPanel.add(Box.createHorizontalGlue());
		
		// Closing only hides the graph panel; the graph keeps its last data until ShowErgoData
		// sets new data.
		AbstractAction action = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				m_GraphPanel.setVisible(false);				
			}		
		};
		
		UITools.addButton(action, ResResource.loadIcon("i_image_close_16.png"), DiagResource.L_TT_CLOSE_GRAPH, true, graphHeaderPanel);
	
		m_GraphPanel.add(graphHeaderPanel);
		
		m_Graph = new ErgoGraphPanel();
		m_Graph.setButtonPanelVisible(false);
		m_GraphPanel.add(m_Graph);
		m_GraphPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_GraphPanel.setVisible(false);
		// The height is fixed at 500, while the width follows the panel's preferred width at
		// construction time.
		m_GraphPanel.setPreferredSize(new Dimension(getPreferredSize().width, 500));
		
		
		m_EventCountPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_EventCountLabel = new JLabel();
		m_EventCountPanel.add(m_EventCountLabel);
		m_EventCountPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		
		// The count starts at zero and the graph button starts disabled until a single row is
		// selected.
		updateEventCount(0);
		updateButtonStates();
		
		add(m_FilterPanel);
		add(m_TablePanel);
		add(m_GraphPanel);
		add(m_EventCountPanel);
		setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
	}
	
	/**
	 * Builds tab-separated text: a header line with the event type filter, the unit or group
	 * selection and the date range, a blank line, the column headers, another blank line, then one
	 * line per item. Any exception is logged and the method returns without further action.
	 */
	private void onCopyToClipboard() {
		try {
			StringBuffer buf = new StringBuffer();
			String SEPARATOR = "\t\t";
			String CR_LF = System.getProperty("line.separator");
			
			
			//header info
			Object eventType = m_ErrorFilterCombo.getSelectedItem();
			buf.append(m_ErrorLabel.getText()+"\t\t"+eventType.toString()+"\t\t");
			
			buf.append(m_UnitLabel.getText()+"\t\t");
			
			Object device = m_UnitCombo.getSelectedItem();
			// A device prints by its name, a group by its name in square brackets, and the all
			// entry by its own text.
			if (device instanceof Device) {
				Device dev = (Device)device;
				buf.append(dev.getDeviceName()+"\t\t");
			} else if (device instanceof DeviceGroup) {
				DeviceGroup group = (DeviceGroup)device;
				buf.append("[ "+group.getGroupName()+" ]"+"\t\t");
			} else {
				buf.append(device.toString()+"\t\t");
			}
			
			int from = m_FromCombo.getDateInt();
			int to = m_UntilCombo.getDateInt();
			// The dates come from DateComboBox in integer form and are formatted back to text by
			// RxTimeTools.
			buf.append(DiagResource.L_FROM_DATE+"\t\t"+RxTimeTools.formatDate(from)+"\t\t"+DiagResource.L_UNTIL_DATE+"\t\t"+RxTimeTools.formatDate(to)+CR_LF);
			buf.append(CR_LF);
			
			//column headers
			for (String colHeader : COL_HEADERS) {
				buf.append(colHeader);
				buf.append(SEPARATOR);
			}
			
			buf.append(CR_LF);
			buf.append(CR_LF);
			
			//rows
			AbstractList list = null;			
			// Copies only the selected rows when any are selected, otherwise every row of the
			// model. Selected indices that yield no item are skipped.
			int[] rows = m_DiagnosticsTable.getSelectedRows();
			if (rows != null && rows.length > 0) {
				list = new LinkedList<DiagnosticItem>();
				for (int i=0;i<rows.length;i++) {
					DiagnosticItem item = m_model.getItemAt(rows[i]);
					if (item != null)
						list.add(item);
				}
			} else {
				list = m_model.getData();
			}
			
			for (Object o : list) {
				DiagnosticItem item = (DiagnosticItem)o;
				itemToString(item, buf, SEPARATOR);
				buf.append(CR_LF);
			}
			
			//create string selection from buffer so it can be copied to clipboard
			StringSelection data = new StringSelection(buf.toString());
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// The selection also serves as clipboard owner, since StringSelection implements
			// ClipboardOwner.
			clipboard.setContents(data, data);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("DiagnosticsPanel: onCopyToClipboard(): "+e.getMessage());
			RxLogWriter.writeStackTrace(e);
		}
	}
	
	/**
	 * Appends one item in column order, with unit name and IP address joined by two spaces in the
	 * device column and a separator after every field, including the last. It returns the whole
	 * buffer contents, not only this item's text.
	 */
	public String itemToString(DiagnosticItem item, StringBuffer buf, String separator) {
		buf.append(item.getDateTime(true, false));
		buf.append(separator);
		buf.append(item.getOffEventDateTime(true, false));
		buf.append(separator);
		buf.append(item.getUnitName());
		buf.append("  ");
		buf.append(item.getIpAddress());
		buf.append(separator);
		buf.append(item.getEventTypeWithoutHTML());
		buf.append(separator);
		buf.append(item.getDiagnosticCode());		
		buf.append(separator);
		buf.append(item.getDiagnosticText());
		buf.append(separator);
		buf.append(item.getUserName());
		buf.append(separator);
		return buf.toString();
	}
	
	/**
	 * A graph belongs to a single event, so the button is enabled for exactly one selected row.
	 */
	private void updateButtonStates() {
		int selected = m_DiagnosticsTable.getSelectedRowCount();
		m_ShowGraphButton.setEnabled(selected == 1);	
	}
	
	/**
	 * Fetches the ergo events of the selected item's device for a window around its event time and
	 * keeps those inside the window. The graph is shown only if at least one kept event lies
	 * strictly before the event instant and one strictly after. Otherwise the graph is hidden and
	 * a message appears. The server call runs on the calling thread under a wait cursor; on
	 * failure, events stays empty, so the message is shown.
	 */
	public void ShowErgoData() {
		int row = m_DiagnosticsTable.getSelectedRow();
		DiagnosticItem item = m_model.getItemAt(row);
		
		Unit.UnitTypes dentalUnitType = item.getDentalUnitType();
		LinkedList<ErgoEvent> events = new LinkedList<ErgoEvent>();
		long eventTime = item.getEventDateTimeLong();
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// The server is asked for the window around the event instant. The same window is then
			// cut from whatever comes back.
			events = m_MonPoll.getErgoEvents(item.getDeviceID(), RxTimeTools.addToDateTime(eventTime, 0, -30, 0), RxTimeTools.addToDateTime(eventTime, 4, 0, 0));
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Error while fetching ErgoEvents from server.");
			RxLogWriter.writeStackTrace(e);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		boolean bOK = false;
		LinkedList<ErgoEvent> sortedEvents = new LinkedList<ErgoEvent>();
		if (events != null && events.size() > 0) {
			boolean bBeforeEventFound = false;
			boolean bAfterEventFound = false;			
			//select only events that occurred within a time window around the error
			long firstTime = RxTimeTools.addToDateTime(eventTime, 0, -30, 0);
			long lastTime = RxTimeTools.addToDateTime(eventTime, 4, 0, 0); 
			for (ErgoEvent ev : events) {
				long curTime = ev.m_DateTime;
				if (curTime >= firstTime && curTime <= lastTime) {
					sortedEvents.add(ev);
					// An event exactly at eventTime is kept but counts for neither side. Example:
					// if all kept events come after the error, only bAfterEventFound is set, so
					// bOK stays false and no graph appears.
					if (curTime < eventTime)
						bBeforeEventFound = true;
					else if (curTime > eventTime)
						bAfterEventFound = true;
				}
			}
			if ( bBeforeEventFound && bAfterEventFound)
				bOK = true;
		}
		if (bOK) {
			m_Graph.setUnitType(dentalUnitType);			
			m_Graph.setData(sortedEvents);
			m_GraphPanel.setVisible(true);
		} else {
			m_GraphPanel.setVisible(false);
			JOptionPane.showMessageDialog(this, DiagResource.T_MSG_NO_ERGODATA, DiagResource.T_HEADER_NO_ERGODATA, JOptionPane.INFORMATION_MESSAGE);
		}	
	}
	
	/**
	 * Must run before the panel is used. It stores both polls and loads the units from the
	 * database first, because event filtering looks devices up in m_DentalUnits and the unit
	 * combo. It then queries events for the current filters and only then registers for poll
	 * notifications.
	 */
	public void init(DiagnosticsPoll diagPoll, MonitoringPoll monPoll) {
		m_MonPoll = monPoll;
		m_DiagPoll = diagPoll;
		updateDentalUnits(true);
		updateDiagnosticItems(true);		
		m_DiagPoll.addPollListener(this);
	}
	
	/**
	 * When now is true, the devices are read from the database through getDeviceListFromDB;
	 * otherwise the poll's last device list is reused. A null list leaves the combo and the unit
	 * list untouched.
	 */
	private void updateDentalUnits(boolean now) {
		LinkedList<Device> devices; 
		if (now)
			devices = m_DiagPoll.getDeviceListFromDB();
		else
			devices = m_DiagPoll.getDeviceList();
		if ( devices != null) {
			
			// The selected device is matched by ID rather than by object, so the equal unit from
			// the refreshed list is the one selected in the new model. A selected group or the all
			// entry is not kept, and the selection falls back to ALL_STRING.
			int selectedDeviceID = -1;
			Device selectedDevice = null;
			if (m_UnitCombo.getSelectedIndex() > -1 &&  m_UnitCombo.getSelectedItem() instanceof Device) {
				selectedDevice = (Device)m_UnitCombo.getSelectedItem();
				selectedDeviceID = selectedDevice.getDeviceID();
			}
			if (m_DentalUnits == null)
				m_DentalUnits = new LinkedList<Device>();
			else
				m_DentalUnits.clear();
			
			for(Device d : devices) {
				if (d.getDeviceType() == 2
						|| d.getDeviceType() == 3
						|| d.getDeviceType() == 4) 
				{
					m_DentalUnits.add(d);
					if (d.getDeviceID() == selectedDeviceID)
						selectedDevice = d;
				}
			}
			
			Collections.sort(m_DentalUnits, new DeviceComparator());			
					
			// Combo order: the all entry, then groups in poll order, then the sorted units.
			DefaultComboBoxModel model = new DefaultComboBoxModel();
			model.addElement(ALL_STRING);
			
			//add groups first
			LinkedList<DeviceGroup> groups = m_DiagPoll.getGroupList();
			if (groups != null) {
				for (DeviceGroup gr : groups) {
					model.addElement(gr);
				}
			}
			
			for (Device unit : m_DentalUnits) {
				model.addElement(unit);
			}
			m_UnitCombo.setModel(model);
			//avoid event
			m_UnitCombo.removeActionListener(this);
			// With the listener detached, this selection starts no query, so a device-list
			// notification refreshes only the unit combo.
			if (selectedDevice != null)
				m_UnitCombo.setSelectedItem(selectedDevice);
			else
				m_UnitCombo.setSelectedItem(ALL_STRING);
			m_UnitCombo.addActionListener(this);
		}
	}
	
	private void updateEventCount(int count) {
		m_EventCountLabel.setText(DiagResource.L_EVENTS_FOUND+": "+Integer.toString(count));
	}
	
	/**
	 * Rebuilds the table rows. When now is true, the poll is re-targeted to the selected device or
	 * group and the date range, and it returns its events; when false, the poll's last event list
	 * is reused. A null list leaves the table as it was.
	 */
	private void updateDiagnosticItems(boolean now) {
		DeviceGroup groupToPoll = null;
		Device deviceToPoll = null;
		
		boolean someSelected = m_UnitCombo.getSelectedIndex() > -1;
		// The all entry leaves both the device and group targets null.
		if (someSelected) {
			if (m_UnitCombo.getSelectedItem() instanceof Device) {
				deviceToPoll = (Device)m_UnitCombo.getSelectedItem();	
				// A device of type 3 locks the error filter on all events and greys out its label
				// and combo; other devices enable them again. A group or the all entry leaves the
				// combo as it was.
				if (deviceToPoll.getDeviceType() == 3) {
					m_ErrorFilterCombo.setEnabled(false);
					m_ErrorFilterCombo.setSelectedItem(ErrorFilters.STR_ALL);
					m_ErrorLabel.setEnabled(false);
				} else {
					m_ErrorFilterCombo.setEnabled(true);
					m_ErrorLabel.setEnabled(true);
				}
			}
			else if (m_UnitCombo.getSelectedItem() instanceof DeviceGroup)
				groupToPoll = (DeviceGroup)m_UnitCombo.getSelectedItem();
		} 
		
		LinkedList<DiagnosticEvent> events;
		if (now) {
			events = m_DiagPoll.setPollTarget(deviceToPoll, groupToPoll, 
					m_FromCombo.getDateInt(), m_UntilCombo.getDateInt());
		} else
			events = m_DiagPoll.getDiagnosticEventList();
		if (events != null) {
			// The selected item is remembered so it can be selected again after the model gets the
			// new rows.
			int oldrow = m_DiagnosticsTable.getSelectedRow();
			DiagnosticItem selectedItem = null;
			if (oldrow != -1) {
				selectedItem = m_model.getItemAt(oldrow);
			}
			if (m_DiagnosticItems == null)
				m_DiagnosticItems = new LinkedList<DiagnosticItem>();
			else
				m_DiagnosticItems.clear();
			
			//device type 3 always shows all events, regardless of the combo box selection
			String strFilter = null;
			if (deviceToPoll != null && deviceToPoll.getDeviceType() == 3)
				strFilter = ErrorFilters.STR_ALL;
			else
				strFilter = (String) m_ErrorFilterCombo.getSelectedItem();
			// For a name missing from the filter table, an empty code list is used, so the
			// code-based branch admits no diagnostic events.
			LinkedList<Integer> errors = m_filterTable.get(strFilter);	
			if (errors == null) {
				errors = new LinkedList<Integer>();
				RxLogWriter.writeLogMsg("DiagnosticsPanel: updateDiagnosticItems(): Internal error!: failed to get filter");
			}
			
			// Each event is matched by device ID against m_DentalUnits, and events of other
			// devices are skipped. The named categories compare event types. Any other filter name
			// admits only asserted or negated diagnostic events whose code is in that filter's
			// list.
			for (DiagnosticEvent event : events) {
				int id = event.getDeviceID();
				for (Device unit : m_DentalUnits) {
					if (id == unit.getDeviceID()) {
						boolean addToTable = false;
						if (strFilter.equals(ErrorFilters.STR_ALL)) {
							addToTable = true;
						} else if (strFilter.equals(ErrorFilters.STR_WC_EVENTS)) {
							if (event.getEventType() == DentalUnitEvent.Types.WC_OPERATION_STATUS_CHANGED)
								addToTable = true;
						} else if (strFilter.equals(ErrorFilters.STR_HELP_EVENTS)) {
							if (event.getEventType() == DentalUnitEvent.Types.HELP_CODE_CHANGED)
								addToTable = true;
							
						} else if (strFilter.equals(ErrorFilters.STR_CONNECTION_EVENTS)) {
							if (event.getEventType() == DentalUnitEvent.Types.CONNECTION_ESTABLISHED ||
								event.getEventType() == DentalUnitEvent.Types.CONNECTION_LOST )
								addToTable = true;							
						} 
						else if (strFilter.equals(ErrorFilters.STR_FIRMWARE_UPGRADE_EVENTS)) {
							if (event.getEventType() == DentalUnitEvent.Types.FIRMWARE_UPGRADE_IN_PROGRESS ||
								event.getEventType() == DentalUnitEvent.Types.FIRMWARE_UPGRADE_SUCCESS ||
								event.getEventType() == DentalUnitEvent.Types.FIRMWARE_UPGRADE_FAILED )
								addToTable = true;
						}
						else if (event.getEventType() == DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED || 
								event.getEventType() == DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_NEGATED) 
						{
							if (eventFilter(errors, event))
								addToTable = true;
						}
							
						if (addToTable) {
							String userName = m_DiagPoll.getUserName(event.getPersonID());
							DiagnosticItem newItem = new DiagnosticItem(event, unit, userName);
							m_DiagnosticItems.add(newItem);
						}
						break; // only the first matching unit gets the event
					}
				}			
			}
			// The WC and help filters skip the ON/OFF folding. For all other filters,
			// wrapErrorEvents sorts the rows and removes OFF items, so the count shown is taken
			// after folding.
			boolean wrapNotNeeded = strFilter.equals(ErrorFilters.STR_WC_EVENTS)
					||strFilter.equals(ErrorFilters.STR_HELP_EVENTS);
			if (!wrapNotNeeded) {
				wrapErrorEvents(m_DiagnosticItems);
			} 
			updateEventCount(m_DiagnosticItems.size());
			m_model.setData(m_DiagnosticItems); 
			if (selectedItem != null) {
				final DiagnosticItem item = selectedItem;
				// Deferred so that the reselection runs after fireTableDataChanged below, which
				// makes JTable clear its selection. The row is found with DiagnosticItem.equals,
				// and nothing is selected if no row matches.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							for (int row = 0; row < m_model.getRowCount(); row++) {
								DiagnosticItem dItem = m_model.getItemAt(row);
								if (dItem.equals(item)) {
									m_DiagnosticsTable.setRowSelectionInterval(row, row);
									break;
								}								
							}
						} catch (Exception e) {
							e.printStackTrace();
							return; //must be off-sync
						}
					}
				});
			}
			m_model.fireTableDataChanged();
			repaint();
		}
	}
	
	/**
	 * Returns true when the event's diagnostic code is in errors, by a linear search. A null or
	 * empty list gives false.
	 */
	private boolean eventFilter(LinkedList<Integer> errors, DiagnosticEvent e) {
		boolean result = false;
		if (errors != null) {
			for (int err : errors) {
				if (e.getDiagnosticCode() == err) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	//event when polled data results changed
	public void pollResultChanged(PollEvent event) {
		// A what of 0 refreshes the unit combo and 1 refreshes the table, both from the poll's
		// cached data without a new query. Other values are ignored.
		if (event.getWhat() == 0)
			updateDentalUnits(false);
		else if (event.getWhat() == 1)
			updateDiagnosticItems(false);
	}
	
	@Override
	public void dateChanged(DateChangedEvent event) {
		// A change of either date runs a fresh query for the new range.
		updateDiagnosticItems(true);
	}

	//event when user selects from the comboboxes
	public void actionPerformed(ActionEvent e) {		
		// Fires for selections in the unit and error combos, unless code detached the listener
		// first.
		updateDiagnosticItems(true);
	}
	
	/**
	 * Selects the unit with deviceID, or the all entry when that ID is not in m_DentalUnits, and
	 * sets the event filter. Both combos have their listeners detached meanwhile, so only the
	 * final updateDiagnosticItems queries. Values of eventFilter other than 0, 1 or 2 keep the
	 * current filter.
	 */
	public void showDeviceEvents(int deviceID, int eventFilter) {		
		m_UnitCombo.removeActionListener(this);
		boolean bFound = false;
		for(Device dev : m_DentalUnits) {
			if (dev.getDeviceID() == deviceID) {		
				m_UnitCombo.setSelectedItem(dev);
				bFound = true;
				break;
			}
		}
		if (!bFound)
			m_UnitCombo.setSelectedItem(ALL_STRING);
		m_UnitCombo.addActionListener(this);
		//
		// with different values for eventFilter we can filter different things
		//
		m_ErrorFilterCombo.removeActionListener(this);
		if (eventFilter == 0) { //0 is for all events
			m_ErrorFilterCombo.setSelectedItem(ErrorFilters.STR_ALL);
		} else if (eventFilter == 1) { //1 is for all errors
			m_ErrorFilterCombo.setSelectedItem(ErrorFilters.STR_ERROR_ALL);
		} else if (eventFilter == 2) { //2 is for wc-operation events
			m_ErrorFilterCombo.setSelectedItem(ErrorFilters.STR_WC_EVENTS);
		}
		m_ErrorFilterCombo.addActionListener(this);
		updateDiagnosticItems(true);
	}
	
	//error cause OFF event is added to same table row as error info
	//so we wrap the ON and OFF events together
	private void wrapErrorEvents(LinkedList<DiagnosticItem> list) {
		//sort list before wrapping errors together
		Collections.sort(list, new DiagnosticsItemComparator());
		// After sorting by device, code, date and time, each ON item is followed by the later
		// items of the same unit and code. An OFF item whose code matches the open ON item of the
		// same unit becomes that row's off event and closes it. Every OFF item is removed, matched
		// or not, and other items stay in place without closing the open ON item. Example: unit 5,
		// code 12, ON 10:00, OFF 10:05, ON 11:00 gives two rows, the first with off time 10:05 and
		// the second still open.
		ListIterator<DiagnosticItem> itr = list.listIterator();
		DiagnosticItem lastErrorOnItem = null;
		int lastUnitID = 0;
		
		while (itr.hasNext()) {
			DiagnosticItem item = itr.next();
			int devID = item.getDeviceID();
			// A new device drops any open ON item, so an OFF item that comes first for its device
			// stays unmatched.
			if (devID != lastUnitID) {
				lastErrorOnItem = null;
				if (item.isErrorOnItem())
					lastErrorOnItem = item;
			} else {
				if (item.isErrorOnItem())
					lastErrorOnItem = item;
				else if (item.isErrorOffItem() && lastErrorOnItem != null
						&& item.getDiagnosticCodeAsInt() == lastErrorOnItem.getDiagnosticCodeAsInt()) {
					lastErrorOnItem.setOffEvent(item.getDiagnosticEvent());
					lastErrorOnItem = null;
				}
			}
			if (item.isErrorOffItem()) {
				itr.remove();
			}
			lastUnitID = devID;
		}
	}
	
	/**
	 * Orders by device ID, then diagnostic code, then event date, then event time, each ascending,
	 * which is the grouping that wrapErrorEvents relies on.
	 */
	private class DiagnosticsItemComparator implements Comparator<DiagnosticItem> {
		public int compare(DiagnosticItem item1, DiagnosticItem item2) {
			DiagnosticEvent event1 = item1.getDiagnosticEvent();
			DiagnosticEvent event2 = item2.getDiagnosticEvent();
			int retVal = event1.getDeviceID() - event2.getDeviceID(); 
			if (retVal == 0) {
				retVal = event1.getDiagnosticCode() - event2.getDiagnosticCode();
				if (retVal == 0) {
					retVal = event1.getEventDate() - event2.getEventDate();
					if (retVal == 0) {
						retVal = event1.getEventTime() - event2.getEventTime();
					}
				}
			}
			return retVal;
		}
	}

	/**
	 * Nothing changes until the room is actually entered.
	 */
	@Override
	public void roomEntryComing(EnterRoomEvent e) {
		//show nothing yet
	}

	/**
	 * Selects the first device of type 2, 3 or 4 among the room's devices if it is also in
	 * m_DentalUnits, and otherwise the all entry. The error filter is not changed, and one query
	 * runs at the end.
	 */
	@Override
	public void enteredRoom(EnterRoomEvent e) {
		//set to show messages from Unit used in room
		LinkedList<CDevice> cdevices = e.getDevices();
		boolean bUnitFound = false;
		CDevice curDevice = null;
		for (CDevice cd : cdevices) {
			if (cd.getDeviceType() == 2 || cd.getDeviceType() == 3
					|| cd.getDeviceType() == 4){
				curDevice = cd;
				bUnitFound = true;
				break;
			}
		}
		
		boolean bUnitFound2 = false;
		if (bUnitFound && curDevice != null) {
			int deviceID = curDevice.getDeviceID();
			//avoid event
			m_UnitCombo.removeActionListener(this);
			for(Device dev : m_DentalUnits) {
				if (dev.getDeviceID() == deviceID) {		
					m_UnitCombo.setSelectedItem(dev);
					bUnitFound2 = true;
					break;
				}
			}
			m_UnitCombo.addActionListener(this);
		}
		//show for all if room entered does not have a known device
		if (!bUnitFound2) {			
			//avoid event
			m_UnitCombo.removeActionListener(this);
			m_UnitCombo.setSelectedItem(ALL_STRING);
			m_UnitCombo.addActionListener(this);
		}
		updateDiagnosticItems(true);
	}	
}
