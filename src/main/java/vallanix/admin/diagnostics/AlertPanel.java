/*
 * Shows device alert listeners in a left table and the selected listener's alert configurations in
 * a right table, with one button to toggle a listener's active state and one to edit its
 * diagnostic codes. Listeners are fetched from the resource proxy whenever the panel gains an
 * ancestor. Selecting a row sets m_CurrentListener and refetches that listener's configurations
 * into m_DeviceAlertCfgs. Configure opens a dialog seeded from that list, inserts the added codes,
 * sends a status update for each removed code and then refetches. Each server failure is printed
 * and shown in an error dialog rather than rethrown.
 */
package vallanix.admin.diagnostics;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import garrerex.Unit;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;

import ralradex.res.RxText;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPerson;
import solmetra.typesg.DeviceAlertCfg;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public class AlertPanel extends RxPanel {

	/**
	 * These values are stored in the person's device alert listener attribute; onActivate treats
	 * any value other than STATE_DEACTIVE as active and switches it to STATE_DEACTIVE.
	 */
	private final static int STATE_DEACTIVE = 0;
	private final static int STATE_ACTIVE = 1;
	
	private Frame m_ParentFrame;
	private IResourceProxy m_ResourceProxy;
	
	private RxTable m_ListenerTable;
	private RxTable m_AlertTable;
	private JButton m_ActiveButton;
	private JButton m_ConfigureButton;
	
	// A list with the users
	private LinkedList<CPerson> m_Listeners;
	
	// The current user
	private CPerson m_CurrentListener;
	
	// Device alert configurations for the current user
	private LinkedList<DeviceAlertCfg> m_DeviceAlertCfgs;
	
	/**
	 * Every configuration inserted by addErrorCodesToDB takes this unit type's code as its device
	 * type.
	 */
	private Unit.UnitTypes m_onlySupportedDeviceType = Unit.UnitTypes.PLANMECA_COMPACT_UNIT;
	
	public AlertPanel(Frame parentFrame, IResourceProxy resourceProxy) {
		
		super(0, null);
		
		m_ParentFrame = parentFrame;
		m_ResourceProxy = resourceProxy;
		
		createUI();
		
		// Reloads the listener list each time Swing reports an added ancestor, for example when
		// the panel becomes visible in its tab.
		addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
				getListenersFromDB();
			}
			
			@Override
			public void ancestorMoved(AncestorEvent event) {}
			
			@Override
			public void ancestorRemoved(AncestorEvent event) {}
		});

	}
	
	private void createUI()
	{
		TableModelDeviceAlertListener tableModel = new TableModelDeviceAlertListener();
		m_ListenerTable = new RxTable(tableModel);
		m_ListenerTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events while a selection is still adjusting, so each finished
				// change triggers one server fetch.
				if (!e.getValueIsAdjusting()) {
					onListenerChanged();
				}
			}
		});

		JPanel lPanel = PanelFactory.createEmptyPanel(1);
		JPanel aPanel = PanelFactory.createEmptyPanel(1);
		
		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_ListenerTable.getBackground());
		sp.getViewport().add(m_ListenerTable);

		lPanel.add(sp);
		lPanel.add(createListenerButtonPanel());
	
		TableModelDeviceAlertCfg tableModel2 = new TableModelDeviceAlertCfg();
		m_AlertTable = new RxTable(tableModel2);
		m_AlertTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		JScrollPane sp2 = new JScrollPane();
		sp2.getViewport().setBackground(m_AlertTable.getBackground());
		sp2.getViewport().add(m_AlertTable);

		aPanel.add(sp2);
		aPanel.add(createAlertButtonPanel());

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lPanel, aPanel);
		
	    add(splitPane);
	}
	
	private JPanel createListenerButtonPanel()
	{
		Action activeAction = new AbstractAction(AdmText.L_ACTIVATE_DEACTIVATE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				onActivate();
			}
		};
		
		m_ActiveButton = new JButton(activeAction);
		m_ActiveButton.setToolTipText(AdmText.TT_ACTIVATE);

		JComponent[] comps = { m_ActiveButton };

		return PanelFactory.createButtonPanel(comps);
	}
	
	private JPanel createAlertButtonPanel()
	{
		Action configAction = new AbstractAction(AdmText.L_CONFIGURE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				onConfigure();
			}
		};
		
		m_ConfigureButton = new JButton(configAction);
		m_ConfigureButton.setToolTipText(AdmText.TT_CONFIGURE);

		JComponent[] comps = { m_ConfigureButton };

		return PanelFactory.createButtonPanel(comps);
	}
	
	private void onActivate()
	{
		String strTitle = AdmText.L_ACTIVATE_DEACTIVATE;
		int nIndex = m_ListenerTable.getSelectedRow();
		// Needs both a selected row and a loaded list, because row indexes map directly onto
		// positions in m_Listeners.
		if (nIndex >= 0 && m_Listeners != null) {
			CPerson oldCPerson = m_Listeners.get(nIndex);
			PersonAttrib attribDeviceAlertListener = oldCPerson.getAttrib(CPerson.AT_DEVICE_ALERT_LISTENER);
			int newValue;
			if (attribDeviceAlertListener.getIntValue() == STATE_DEACTIVE) {
				// Activate only when the e-mail address has been set
				newValue = STATE_ACTIVE;
				PersonAttrib attrib = oldCPerson.getAttrib(CPerson.AT_EMAIL_WORK);
				// Only the presence of the work e-mail attribute is checked, not its value;
				// without it the toggle stops after a warning and nothing is sent.
				if (attrib == null) {
					String title = AdmText.T_ACTIVATE_LISTENER;
					String msg = AdmText.M_NO_EMAIL;
					JOptionPane.showMessageDialog(this, msg, title,  JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			else
			{
				newValue = STATE_DEACTIVE;
			}
			// The change is made on a clone so that updateCPerson receives both the old and the
			// new state. The cached person is updated only after that call returns, so a failure
			// leaves the table showing the stored value.
			CPerson newCPerson = oldCPerson.clone();
			newCPerson.getAttrib(CPerson.AT_DEVICE_ALERT_LISTENER).setIntValue(newValue);
			try
			{
				m_ResourceProxy.updateCPerson(oldCPerson, newCPerson);
				oldCPerson.setAttrib(CPerson.AT_DEVICE_ALERT_LISTENER, newValue);
				m_ListenerTable.onTableChanged();
				// Selects the same row again after the table refresh, so the listener stays
				// selected.
				m_ListenerTable.getSelectionModel().setSelectionInterval(nIndex, nIndex);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, ex, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}
		else {
			String strMsg = AdmText.M_SELECT_LISTENER;
			JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private void onConfigure()
	{
		String title = AdmText.T_CONFIGURE;
		if (m_CurrentListener == null) {
			String strMsg = AdmText.M_SELECT_LISTENER;
			JOptionPane.showMessageDialog(this, strMsg, title.toString(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		else
		{
			// The dialog title names the listener: the configure text, a space, the first name, a
			// space, then the last name.
			title = AdmText.T_CONFIGURE_FOR_USER + " " + m_CurrentListener.getFirstName() + " "
					+ m_CurrentListener.getLastName();
		}
		
		// The dialog starts from the codes currently cached in m_DeviceAlertCfgs and reports which
		// codes were added and which were removed.
		DeviceAlertCfgDlg dlg = new DeviceAlertCfgDlg(m_ParentFrame, m_ResourceProxy, title.toString(), getCurrentErrorCodes());
		dlg.setVisible(true);
		// Only a return value of 0 writes anything. Adds are sent before removals, and removals
		// look up codes in the list cached before the dialog opened, which is why the table is
		// refetched only at the end.
		if (dlg.getReturnValue() == 0){

			LinkedList<Integer> added = dlg.getAddedErrorCodes();
			LinkedList<Integer> removed = dlg.getRemovedErrorCodes();
			
			if (added != null && added.size() > 0)
				addErrorCodesToDB(added);
				
			if (removed != null && removed.size() > 0)
				removeErrorCodesFromDB(removed);
			
			updateDeviceAlertCfgTable();
		}

	}
	
	// Updates the table with current error codes
	private void onListenerChanged()
	{
		int nIndex = m_ListenerTable.getSelectedRow();
		// An empty selection (index -1) clears m_CurrentListener, which in turn empties the alert
		// table.
		if (nIndex >= 0 && m_Listeners != null) {
			m_CurrentListener = m_Listeners.get(nIndex);
		}
		else
			m_CurrentListener = null;
		
		updateDeviceAlertCfgTable();
	}
	
	private void updateDeviceAlertCfgTable()
	{
		// With no listener, the data is replaced only when rows are showing, so an already empty
		// table is not reset again.
		if (m_CurrentListener == null) {
			// Empty table
			if (m_AlertTable.getRowCount() > 0)
			{
				// Replaces the cached list as well, so getCurrentErrorCodes and code lookups see
				// no codes.
				m_DeviceAlertCfgs = new LinkedList<>();
				m_AlertTable.setTableData(m_DeviceAlertCfgs);
			}
			return;
		}
		// Set the table
		DeviceAlertCfg daf = new DeviceAlertCfg();
		// Only the listener ID is set on the object passed to selectDeviceAlertCfgs.
		daf.setListenerID(m_CurrentListener.getPersonID());
		try
		{
			// If the select fails, m_DeviceAlertCfgs keeps the previous list, and the table keeps
			// showing it.
			m_DeviceAlertCfgs = m_ResourceProxy.selectDeviceAlertCfgs(daf);
			m_AlertTable.setTableData(m_DeviceAlertCfgs);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, ex, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	// Error codes for the current user
	private LinkedList<Integer> getCurrentErrorCodes()
	{
		// Boxes each cached configuration's diagnostic code in list order; duplicate codes in the
		// cache are copied as duplicates.
		LinkedList<Integer> retval = new LinkedList<>();
		for (DeviceAlertCfg dac : m_DeviceAlertCfgs) {
			retval.add(new Integer(dac.getDiagnosticCode()));
		}
		
		return retval;
	}
	
	// Returns a device alert cfg with the same error code that it has in the list
	// of error codes for the current user
	private DeviceAlertCfg getDeviceAlertCfgWithCode(int code)
	{
		// Returns the first configuration with a matching code, or null when no cached
		// configuration has that code.
		for (DeviceAlertCfg dac : m_DeviceAlertCfgs) {
			if (dac.getDiagnosticCode() == code) {
				return dac;
			}
		}
		
		return null;
	}
	
	private void getListenersFromDB() {

		try
		{
			// Get the alert listeners and set the table data
			m_Listeners = m_ResourceProxy.selectDeviceAlertListeners(new Person());
			// The same list backs the table and the index lookups in onActivate and
			// onListenerChanged, so row numbers and list positions stay aligned.
			m_ListenerTable.setTableData(m_Listeners);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, ex, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
	}

	private void addErrorCodesToDB(LinkedList<Integer> codes)
	{
		// Add codes which haven't been added yet
		for (Integer i : codes) {
			// Each code is inserted on its own: a failing insert shows an error, and the loop goes
			// on with the next code.
			DeviceAlertCfg dac = new DeviceAlertCfg();
			dac.setListenerID(m_CurrentListener.getPersonID());
			dac.setDeviceType(m_onlySupportedDeviceType.getCode());
			dac.setDiagnosticCode(i);
			try
			{
				m_ResourceProxy.insertDeviceAlertCfg(dac);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, ex, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	private void removeErrorCodesFromDB(LinkedList<Integer> codes)
	{
		// Remove codes which have been removed
		for (Integer i : codes) {
			try
			{
				// Removal is sent as an update that passes the cached configuration and a copy
				// with status 3 to updateDeviceAlertCfg; the cache itself stays unchanged until
				// the table is refetched.
				DeviceAlertCfg oldDac = getDeviceAlertCfgWithCode(i);
				DeviceAlertCfg newDac = new DeviceAlertCfg(oldDac);
				newDac.setStatus(3);
				m_ResourceProxy.updateDeviceAlertCfg(oldDac, newDac);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, ex, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}
	}

}
