/*
 * Shows a panel where the user picks units in one list and a saved settings entry in another, then
 * sends that entry to the picked units on a background thread. Unit selection is kept in step both
 * ways: picks in the device list are pushed to UnitSelectionController, and its notifications come
 * back through unitSelectionChanged, which detaches the device list listener while it copies the
 * state back. Settings passed to setSettings are split into global and user groups and shown under
 * two header rows. The two move buttons flip one setting between the groups through MonitoringPoll
 * and then reload the list. Transfer results are posted back to the event thread to refresh each
 * unit's icon.
 */
package vallanix.monitoring;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

import garrerex.Unit;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import vallanix.res.DiagResource;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.types.CUnitSett;

/**
 * Panel for device settings updating.
 */
public class SettingsUpdatePanel extends RxPanel implements IUnitSelectionListener {
    /**
     * Used only for the per-unit failure message in updateSettings.
     */
    private static final Logger logger = Logger.getLogger(SettingsUpdatePanel.class);

    protected JButton m_AllButton;
    protected JButton m_ClearButton;
    protected JButton m_UpdateButton;
    protected JButton m_ToUserButton;
    protected JButton m_ToGlobalButton;

    protected JList m_DeviceList;
    protected JList m_SelectedUpdateList;

    protected Frame m_Frame;
    /**
     * Stays -1 until setCurrentUserId is called. It decides whether a global setting may be moved
     * back to the user group, and which user's settings are reloaded after a move.
     */
    private int m_curUserId=-1;

    /**
     * Holds the same DeviceLabel objects as the device list model, in the same order, so a
     * position here is also a list index in unitSelectionChanged.
     */
    private LinkedList<DeviceLabel> m_DeviceLabels = new LinkedList<DeviceLabel>();

    /**
     * Replaced by reference in setUpdatableUnits. Its isSelected flags, not the list selection,
     * decide which units onUpdate sends to.
     */
    private LinkedList<UpdatableUnit> m_UpdatableUnits = new LinkedList<UpdatableUnit>();
    /**
     * Filled only by setSettings. A setting whose isGlobal() is false goes here, and every other
     * setting goes into m_globalSettings.
     */
    private LinkedList<CUnitSett> m_userSettings = new LinkedList<CUnitSett>();
    private LinkedList<CUnitSett> m_globalSettings = new LinkedList<CUnitSett>();
    
    /**
     * Created once and kept, so the very instance that was added can be removed and added again.
     */
    private ListSelectionListener m_DevSelectionListener=null;
    
    /**
     * Stores setting moves, supplies config settings, and reloads the user's settings after a
     * move.
     */
    private MonitoringPoll m_monPoll;
    /**
     * Constructor
     *
     * @param frame Parent frame
     */
    public SettingsUpdatePanel(Frame frame,MonitoringPoll monPoll)
    {
        super(0, null);
        m_Frame = frame;
        m_monPoll=monPoll;
        // Registers before the UI exists; selection notifications arrive in unitSelectionChanged.
        UnitSelectionController.addListener(this);
        createUI();
    }

    // start building UI 
    private void createUI()
    {
        m_UpdateButton = new JButton(RxText.L_UPDATE);
        m_UpdateButton.setToolTipText(DiagResource.L_UPDATE_SELECTED_UNITS);
        m_UpdateButton.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
        m_UpdateButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onUpdate();
            }
        });

        m_AllButton = new JButton(DiagResource.L_ALL);
        m_AllButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onAll();
            }
        });

        m_ClearButton = new JButton(DiagResource.L_CLEAR);

        m_ClearButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onClear();
            }
        });

        JComponent[] components = {m_AllButton, m_ClearButton};

        LayoutTools.makeSameSize(components, (short) 4);
        m_ToUserButton= new JButton(DiagResource.L_TO_USER_SETTING);
        m_ToUserButton.addActionListener(new ActionListener()
        { public void actionPerformed(ActionEvent e)
        	{ boolean toGlobal=false;
        	  // false means the selected setting is moved into the user group.
        	  updateSettingStatus(toGlobal);
        	}
        });
        // Starts disabled; onUpdateSelectionChanged enables at most one of the two move buttons
        // for the current selection.
        m_ToUserButton.setEnabled(false);
      
        m_ToGlobalButton= new JButton(DiagResource.L_TO_GLOBAL_SETTING);
        m_ToGlobalButton.addActionListener(new ActionListener()
        { public void actionPerformed(ActionEvent e)
    	  {	boolean toGlobal=true;
    	  	updateSettingStatus(toGlobal);
    	  }
        });
        m_ToGlobalButton.setEnabled(false);
        JComponent[] settingComps = {m_ToUserButton, m_ToGlobalButton};
        LayoutTools.makeSameSize(settingComps, (short) 4);
        // Several methods cast this model to DefaultListModel, so it must stay that type.
        m_DeviceList = new JList(new DefaultListModel());
        m_DeviceList.setCellRenderer(new DeviceListRenderer());
        m_DeviceList.setVisibleRowCount(5);
        // Attached through the helper so unitSelectionChanged can detach and reattach the same
        // listener.
        addDevSelectionListener();
        JScrollPane versionScroll = new JScrollPane(m_DeviceList);
        JLabel versionLabel=new JLabel(DiagResource.L_SELECT_DENTAL_UNITS);
        JPanel versionHeaderPanel = PanelFactory.createEmptyPanel(0);
        versionHeaderPanel.add(versionLabel);
        versionHeaderPanel.add(Box.createHorizontalGlue());
        versionHeaderPanel.add(m_AllButton);
        versionHeaderPanel.add(m_ClearButton);
        versionHeaderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        versionScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel versionPanel = PanelFactory.createEmptyPanel(1);
        versionPanel.add(versionHeaderPanel);
        versionPanel.add(PanelFactory.createFillerY());
        versionPanel.add(versionScroll);
        
        DefaultListModel fileModel = new DefaultListModel();
        m_SelectedUpdateList = new JList(fileModel);
        m_SelectedUpdateList.setCellRenderer(new UserSettingsListRenderer());
        m_SelectedUpdateList.setVisibleRowCount(5);
        // Only one settings entry can be chosen. Header strings are selectable rows too, so every
        // handler checks instanceof CUnitSett.
        m_SelectedUpdateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_SelectedUpdateList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent ev)
            {
                onUpdateSelectionChanged();
            }
        });
        JScrollPane fileScroll = new JScrollPane(m_SelectedUpdateList);
        JPanel updatesHeaderPanel = PanelFactory.createEmptyPanel(0);
        JLabel updateLabel=new JLabel(DiagResource.L_SELECT_SETTINGS);
        updateLabel.setHorizontalAlignment(JLabel.LEFT);
        updatesHeaderPanel.add(updateLabel);
        updatesHeaderPanel.add(Box.createHorizontalGlue());
        updatesHeaderPanel.add(m_ToUserButton);
        updatesHeaderPanel.add(m_ToGlobalButton);
        updatesHeaderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        fileScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel filePanel = PanelFactory.createEmptyPanel(1);
        filePanel.add(updatesHeaderPanel);
        filePanel.add(PanelFactory.createFillerY());
        filePanel.add(fileScroll);
        versionPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        filePanel.setAlignmentY(Component.TOP_ALIGNMENT);
        m_UpdateButton.setAlignmentY(Component.TOP_ALIGNMENT);
        // Fillers space out the device column, the settings column and the Update button.
        add(PanelFactory.createFillerX());
        add(PanelFactory.createFillerX());
        add(versionPanel);
        add(PanelFactory.createFillerX());
        add(PanelFactory.createFillerX());
        add(PanelFactory.createFillerX());
        add(PanelFactory.createFillerX());
        add(filePanel);
        add(PanelFactory.createFillerX());
        add(PanelFactory.createFillerX());
        add(PanelFactory.createFillerX());
        add(PanelFactory.createFillerX());
        add(m_UpdateButton);
    }
    // end of building UI

    private void addDevSelectionListener() {
        // The listener is built on first use only; every later call reuses it.
        if(m_DevSelectionListener==null) {
            m_DevSelectionListener=new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent ev)
                {
                    onDeviceSelectionChanged();
                }
            };
        }
        // Each call adds one more registration, so calls after the first must follow
        // removeDevSelectionListener.
        m_DeviceList.addListSelectionListener(m_DevSelectionListener);
    }


    /**
     * Lets unitSelectionChanged set the selection in code without firing onDeviceSelectionChanged,
     * which would push the same state back to UnitSelectionController.
     */
    private void removeDevSelectionListener() {
        if(m_DevSelectionListener!=null) {
            m_DeviceList.removeListSelectionListener(m_DevSelectionListener);
            m_DeviceList.getSelectionModel().removeListSelectionListener(m_DevSelectionListener);
        }
    }

    /**
     * Initializes update panel with data
     *
     * @param updatableUnits units which will be shown in device list for selection
     */
    public void setUpdatableUnits(LinkedList<UpdatableUnit> updatableUnits)
    {
        // Keeps the caller's list, so later changes to the units' selection flags are seen here.
        m_UpdatableUnits = updatableUnits;
        DefaultListModel model = (DefaultListModel) m_DeviceList.getModel();
        // The model and m_DeviceLabels are cleared and refilled together so their indices stay
        // aligned.
        model.clear();
        m_DeviceLabels.clear();

        for (UpdatableUnit unit : m_UpdatableUnits)
        {
            // Each label takes a normal and a selected icon from the unit's current transfer
            // status, plus the unit's selection flag.
            DeviceLabel listLabel = new DeviceLabel(unit.getId(), unit.getName(),
                    IconFactory.getSettingsTransferIcon(unit.getSettingsTransferStatus(), false),
                    IconFactory.getSettingsTransferIcon(unit.getSettingsTransferStatus(), true),
                    JLabel.RIGHT, unit.isSelected());

            m_DeviceLabels.add(listLabel);
            model.addElement(listLabel);
        }
    }

    public void setSettings(LinkedList <CUnitSett> allSettings) {
    	// Fresh lists on every call. With null input both groups are empty and the list shows only
    	// the two headers.
    	m_userSettings= new LinkedList <CUnitSett>();
    	m_globalSettings=new LinkedList<CUnitSett>();
    	if (allSettings != null) {
    		for (CUnitSett sett: allSettings) {
    			if (sett.isGlobal()) m_globalSettings.add(sett); else m_userSettings.add(sett);
    		}
    	}
    	updateSettingsList();
    }
    
    /**
     * Copies the selection flags of the units into the labels, then selects the matching rows in
     * the device list.
     */
    public void unitSelectionChanged()
    {
        // Detached first, so setSelectedIndices does not start a second round of selection
        // updates.
        removeDevSelectionListener();
        try {
            int index=0;
            Vector <Integer>selectedIndexes=new Vector<Integer>();
            for (DeviceLabel label : m_DeviceLabels)
            {
                // Labels are matched to units by id; a label with no matching unit keeps its old
                // flag.
                for (UpdatableUnit unit : m_UpdatableUnits) {
                    if (unit.getId() == label.getId()) {
                        label.setSelected(unit.isSelected());
                        break;
                    }
                }
                // index counts positions in m_DeviceLabels, which match the model rows. With
                // labels A, B and C, where B and C are selected, the selection is {1, 2}.
                if(label.isSelected()) {
                    selectedIndexes.add(index);
                }
                index++;
            }
            int[] selection=new int[selectedIndexes.size()];
            for(int i=0;i<selection.length;i++) {
                selection[i]=selectedIndexes.get(i);
            }
            m_DeviceList.setSelectedIndices(selection);
        }catch(Exception e) {
            RxLogWriter.writeLogMsg("SettingsUpdatePanel: unitSelectionChanged: ", e);
        }
        // Outside the try, so the listener is reattached even when the block above throws.
        addDevSelectionListener();

    }

    /**
     * Must be set before a move or an ownership check gives the intended user.
     */
    public void setCurrentUserId(int  id) {
    	m_curUserId=id;
    }
    
    
    // rebuild the settings list: global settings, then user settings, each under a header
    private void updateSettingsList () 
    {
    	// Header strings take row 0 and the row after the globals. Two global settings and one
    	// user setting give [header, g1, g2, header, u1].
    	DefaultListModel model = (DefaultListModel) m_SelectedUpdateList.getModel();
    	model.clear();
    	model.addElement(DiagResource.L_GLOBAL_SETTINGS);
    	for (CUnitSett setting: m_globalSettings) {
    		model.addElement(setting);
    	}
    	model.addElement(DiagResource.L_USER_SETTINGS);
    	for (CUnitSett setting: m_userSettings) {
    		model.addElement(setting);
    	}
    }
    
    
    /**
     * A global setting owned by the current user enables only the to-user button. A global setting
     * owned by someone else enables neither. A user setting enables only the to-global button. A
     * header row or no selection disables both.
     */
    protected void onUpdateSelectionChanged()
    { 
    	Object selected=m_SelectedUpdateList.getSelectedValue();
    	if (selected != null && selected instanceof CUnitSett)
        {
    		CUnitSett setting= (CUnitSett) selected;
    		if (setting.isGlobal()) {
    			if (setting.getOwner() == m_curUserId) {
    				m_ToUserButton.setEnabled(true);
    				m_ToGlobalButton.setEnabled(false);
    			} else {
    				m_ToUserButton.setEnabled(false);
    				m_ToGlobalButton.setEnabled(false);
    			}
    		} else {
    			m_ToUserButton.setEnabled(false);
    			m_ToGlobalButton.setEnabled(true);
    		}
    	} else {
    		m_ToUserButton.setEnabled(false);
    		m_ToGlobalButton.setEnabled(false);
    	}
	}
    
    

    /**
     * Pushes the device list selection to every unit, so deselected units are cleared as well.
     */
    protected void onDeviceSelectionChanged()
    {
        boolean notify = false;
        LinkedList<Integer> selectedUnitIds = new LinkedList<Integer>();
        Object[] selectedLabels = m_DeviceList.getSelectedValues();

        for (int i = 0; i < selectedLabels.length; i++)
        {
            Integer id = ((DeviceLabel) selectedLabels[i]).getId();
            if (id != null)
            {
                selectedUnitIds.add(id);
            }
        }

        for (UpdatableUnit unit : m_UpdatableUnits)
        {
            boolean selected = selectedUnitIds.contains(unit.getId());
            // Calls setSelected with false as the last argument and ORs the results. Listeners are
            // notified once, after the loop, and only if any call returned true.
            notify |= UnitSelectionController.setSelected(unit, selected, false);

            // The label flag is kept in step so a later unitSelectionChanged sees the current
            // state.
            DeviceLabel label = findDeviceLabel(unit.getId());
            if (label != null)
            {
                label.setSelected(selected);
            }
        }
        if (notify)
        {
            UnitSelectionController.notifyListeners();
        }
    }

    
    
    protected void onAll()
    {
        if (m_DeviceList != null)
        {
            // Selecting the whole range fires onDeviceSelectionChanged, which marks every unit as
            // selected. On an empty model the range is (0, -1), which JList ignores.
            m_DeviceList.setSelectionInterval(0, m_DeviceList.getModel().getSize() - 1);
        }
    }


    protected void onClear()
    {
        if (m_DeviceList != null)
        {
            // Clearing fires onDeviceSelectionChanged, which deselects every unit.
            m_DeviceList.clearSelection();
        }
    }

    /**
     * Moves the selected setting to the global group (true) or the user group (false) and rebuilds
     * the list from a fresh load.
     */
    protected void updateSettingStatus(boolean setToGlobal)
    { 	
    	Object value = m_SelectedUpdateList.getSelectedValue();
        if (value != null && value instanceof CUnitSett)
        {	
        	CUnitSett csettings = (CUnitSett) value;
        	// The copy keeps the state from before the flag is flipped, so MonitoringPoll gets
        	// both the old and the new version.
        	CUnitSett oldSettings=csettings.copy();
        	// Changes the object held in the list model itself.
        	csettings.setGlobal(setToGlobal);
        	// update settings
        	try {
        		m_monPoll.updateUnitSettings(oldSettings, csettings);
        		// update list
        		LinkedList <CUnitSett>allSettings = m_monPoll.getUserSettings(m_curUserId, true);
        		setSettings(allSettings);
        	} catch (Exception e) {
        		// On failure the error is only logged, and the list is not rebuilt.
        		RxLogWriter.writeLogMsg("SettingsUpdatePanel: updateSettingStatus:", e);
        	}
        } else return; 
        	
    }
    
    /**
     * Called when update button is clicked. Executes update thread if a setting and
     * devices are selected.
     */
    protected void onUpdate()
    {
        // Header strings and an empty selection both fail the instanceof check below.
        Object value = m_SelectedUpdateList.getSelectedValue();
        
        // check for selected item
        if (value == null || !(value instanceof CUnitSett))
        {	
        	JOptionPane.showMessageDialog(m_Frame, DiagResource.MSG_SELECT_SETTING);
            return;
        }

        Object[] selected = m_DeviceList.getSelectedValues();
        if (selected == null || selected.length == 0)
        {
            JOptionPane.showMessageDialog(m_Frame, DiagResource.MSG_SELECT_UPDATABLE_UNIT);
            return;
        }
        
        final CUnitSett settings = (CUnitSett)value;
        final LinkedList<UpdatableUnit> selectedUnits = new LinkedList<UpdatableUnit>();
        // The list selection is only checked for being non-empty; the targets come from each
        // unit's isSelected flag.
        for (UpdatableUnit unit : m_UpdatableUnits)
        {
            if (unit.isSelected())
            {
                selectedUnits.add(unit);
            }
        }
        // When this value is positive, the config setting whose reference id equals the chosen
        // setting's id is sent along with it; otherwise null is passed.
        int send=RxSettings.getGN(613,0);
        final CUnitSett fConfigSettings;
        CUnitSett confSett=null;
        int origId=settings.getSettingId();
        if (send>0) {
	        LinkedList <CUnitSett>cfgList= m_monPoll.getConfigSettings();
	        if (cfgList !=null) {
	        	for (CUnitSett sett: cfgList) {
	        		if (sett.getReferenceId()==origId) {
	        			 confSett=sett;
	        			break;
	        		}
	        	}
	        }
        }
        // Final copies are needed so the anonymous thread can capture them.
        fConfigSettings=confSett;
        // The transfer runs off the event thread so the UI stays responsive; updateSettings
        // hands each change of Swing components back to the event thread.
        Thread updateThread = new Thread()
        {
            @Override
            public void run()
            {
            	updateSettings(selectedUnits, settings,  fConfigSettings);
            }
        };
        // onUpdate returns at once; results show up later as icon changes.
        updateThread.start();
    }

    
   

    /**
     * Sends the given settings to each unit and updates the unit status in the device list.
     *
     * @param units units to update
     * @param settings settings to send
     * @param confSettings matching config settings, or null
     */
    private void updateSettings(LinkedList<UpdatableUnit> units, CUnitSett settings, CUnitSett confSettings)
    { 
        try
        {
            // The wait cursor is posted to the event thread, so it appears after any events
            // already queued.
            SwingUtilities.invokeLater(() -> setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));
            ISettingsTransferListener listener = new ISettingsTransferListener()
            {
                // May run on the worker thread, so every Swing change it makes is posted with
                // invokeLater.
                public void settingsTransferred(UpdatableUnit unit, boolean success)
                {
                    if (success)
                    {
                        // Passes true as the last argument to setSelected, so a unit that received
                        // its settings successfully is deselected.
                        SwingUtilities.invokeLater(() -> UnitSelectionController.setSelected(unit, false, true));
                    }
                    SwingUtilities.invokeLater(() -> updateUnitStatusToGui(unit));
                }
            };

            for (UpdatableUnit unit : units)
            {
                // The try is per unit, so one failed unit does not stop the rest.
                try
                {
                	unit.updateSettings(settings, confSettings, listener);
                	Unit dentalUnit=unit.getDentalUnit();
                	// For this one unit type a modal message is shown. invokeAndWait blocks the
                	// worker until it is closed, so the next unit waits.
                	if (dentalUnit !=null && dentalUnit.getUnitType()==Unit.UnitTypes.PLANMECA_SOVEREIGN) {
                		SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(m_Frame, "Settings uploaded to unit "+unit.getName(),"Upload succesful",JOptionPane.PLAIN_MESSAGE));
                	}
                                	
                }
                catch (Exception ex)
                {
                    logger.debug("SettingsUpdatePanel: onUpdate: failed to send settings to unit: " + unit.getName(), ex);
                    // The failure status makes updateUnitStatusToGui show the failed icon for this
                    // unit.
                    unit.setSettingsTransferStatus(UpdatableUnit.SETTING_TRANSFER_FAILED);
                    Unit dentalUnit=unit.getDentalUnit();
                	if (dentalUnit !=null && dentalUnit.getUnitType()==Unit.UnitTypes.PLANMECA_SOVEREIGN) {
                		SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(m_Frame, "Settings couldn't be uploaded to unit "+unit.getName(), "Upload error",JOptionPane.ERROR_MESSAGE));
                	}
                }
                	
                // The icon is refreshed after every unit, whatever the outcome.
                SwingUtilities.invokeLater(() -> updateUnitStatusToGui(unit));
            }
        }
        catch (Exception e)
        {
            // Catches what escapes the per-unit blocks, such as an interrupted or failed
            // invokeAndWait; any units left in the loop are skipped.
            RxLogWriter.writeLogMsg("SettingsUpdatePanel: onUpdate: ", e);
            RxLogWriter.writeAllStackTraces();
        }
        finally
        {
            // Posted in finally, so the normal cursor is restored after a failure too.
            SwingUtilities.invokeLater(() -> setCursor(Cursor.getDefaultCursor()));
        }
    }


    /**
     * Runs on the event thread. It replaces both icons on the unit's label from its current
     * transfer status.
     */
    private void updateUnitStatusToGui(UpdatableUnit unit)
    {
        // If no label has this unit's id, the icons are left as they are, but the repaint still
        // happens.
        DeviceLabel label = findDeviceLabel(unit.getId());
        if (label != null)
        {
            int status = unit.getSettingsTransferStatus();
            label.setIcon(IconFactory.getSettingsTransferIcon(status, false));
            label.setSelectedIcon(IconFactory.getSettingsTransferIcon(status, true));
        }
        // repaint so the new icons are shown
        getRootPane().repaint();
    }


    /**
     * Searches the model rows in order and returns the first label with this id, or null when
     * there is none or the list has not been built.
     */
    private DeviceLabel findDeviceLabel(int id)
    { DeviceLabel label = null;
        if (m_DeviceList != null)
        {
            DefaultListModel model = (DefaultListModel) m_DeviceList.getModel();
            for (int i = 0; i < model.getSize(); i++)
            {
                DeviceLabel item = (DeviceLabel) model.getElementAt(i);
                if (item.getId() == id)
                {
                    label = item;
                    break;
                }
            }
        }
        return label;
    }

    /**
     * Used in device selection list to set unique icon changes for device transition between states.
     */
    class DeviceLabel extends JLabel
    {
        /**
         * Separate from the normal icon; the renderer shows it while the row is selected in the
         * list.
         */
        protected ImageIcon m_SelectedIcon;
        private int m_id;
        /**
         * Tracks the unit's selection flag, apart from the list's own selection state.
         */
        private boolean m_deviceSelected = false;

        public DeviceLabel(int unitId, String text, ImageIcon icon, ImageIcon selectedIcon, int alignment, boolean selected)
        {
            super(text, icon, alignment);
            m_id = unitId;
            m_SelectedIcon = selectedIcon;
            m_deviceSelected = selected;
        }

        public Icon getSelectedIcon()
        {
            return m_SelectedIcon;
        }

        public int getId()
        {
            return m_id;
        }

        public void setSelectedIcon(ImageIcon icon)
        {
            m_SelectedIcon = icon;
        }

        public void setSelected(boolean selected)
        {
            m_deviceSelected = selected;
        }

        public boolean isSelected()
        {
            return m_deviceSelected;
        }
    }

    class DeviceListRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
    {
        DeviceListRenderer()
        {
            super();
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
        }

        /**
         * The base renderer supplies the selection colours; text and icon are then copied from the
         * value. A DeviceLabel shows its selected icon only while its row is selected.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof DeviceLabel)
            {
                label.setText(((JLabel) value).getText());
                if (isSelected)
                {
                    label.setIcon(((DeviceLabel) value).getSelectedIcon());
                }
                else
                {
                    label.setIcon(((JLabel) value).getIcon());
                }
            }
            else if (value instanceof JLabel)
            {
                label.setText(((JLabel) value).getText());
                label.setIcon(((JLabel) value).getIcon());
            }
            else if (value instanceof String)
            {
                label.setText((String) value);
            }
            return label;
        }
    }
    /**
     * renders settings list
     *
     */
    class UserSettingsListRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
    {
        UserSettingsListRenderer()
        {
            super();
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
        }

        /**
         * Builds a new three-column panel for each row: a name, a date and a version for a
         * setting, or column titles for a header string.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            LayoutManager layout = new GridLayout(1, 3);
            JPanel panel = new JPanel(layout);
            if (isSelected)
            {
            	// Row colours follow the list's selection state; header rows override the
            	// background below.
            	panel.setBackground(list.getSelectionBackground());
            	panel.setForeground(list.getSelectionForeground());
            }
            else
            {
            	panel.setBackground(list.getBackground());
            	panel.setForeground(list.getForeground());
            }
            panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            if (value instanceof CUnitSett)
            {
            	CUnitSett settings = (CUnitSett) value;
                JLabel nameLabel = new JLabel(settings.getDisplayName());
                panel.add(nameLabel);
                JLabel dateLabel = new JLabel(settings.getUpdatedDateTime());
                panel.add(dateLabel);
                JLabel versionLabel = new JLabel(settings.getFirmwareVer());
                panel.add(versionLabel);
            } else if (value instanceof String) {
                JLabel nameLabel = new JLabel((String)value);
                panel.add(nameLabel);
                JLabel dateLabel = new JLabel(DiagResource.L_LAST_UPDATE);
                panel.add(dateLabel);
                JLabel versionLabel = new JLabel(DiagResource.L_FIRMWARE_VER);
                panel.add(versionLabel);
        		// Set after the selection colours, so header rows keep this background even when
        		// selected.
        		panel.setBackground(Constants.ROMEXIS_BLUE_MEDIUM);
            }
            // A value that is neither a setting nor a string gives an empty panel with only the
            // row colours.
            return panel;
        }
    }

}
