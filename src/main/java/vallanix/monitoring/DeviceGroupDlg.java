/*
 * Lets the user group devices in a modal dialog and save the result through the resource proxy.
 * The dialog loads devices and groups once, keeps every edit in memory on those objects, and
 * writes to the database only in onOK. Groups and memberships that exist only in memory get
 * negative temporary ids, and records already in the database that the user deletes are marked
 * with status 3. onOK saves new groups first, then uses their database ids to rewrite the group
 * ids of memberships before inserting them. The two lists are rebuilt from the in-memory data
 * after every edit, and the button states are then recomputed.
 */
package vallanix.monitoring;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import vallanix.res.DiagResource;

import ralradex.tools.RxDebug;
import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CDevice;
import solmetra.typesg.DevGroupMember;
import solmetra.typesg.DeviceGroup;

public class DeviceGroupDlg extends RxDialog {

    /**
     * Source of groups and the target of every insert and update; it can be null when started from
     * main.
     */
    IResourceProxy m_proxy = null;
 
    JList m_deviceList;
    JList m_groupList;
    /**
     * Used as both preferred and minimum size for both scroll panes, so the two lists stay the
     * same size.
     */
    final Dimension LIST_PREF_SIZE = new Dimension(300, 330);

    JButton m_btnNewGroup;
    JButton m_btnRemoveGroup;
    JButton m_btnRemoveUnitFromGroup;
    JButton m_btnAddToOldGroup;
    JButton m_btnAddToNewGroup;
    JCheckBox m_chkShowUngrouped;

    /**
     * Devices as loaded, with their membership lists; every edit changes these objects in place,
     * and onOK saves them.
     */
    LinkedList<CDevice> m_devices;

    /**
     * All groups known to the dialog, including new ones with negative ids and removed ones marked
     * with status 3; only status 1 groups are listed.
     */
    LinkedList<DeviceGroup> m_groups;

    /**
     * Maps a temporary negative group id to the id the database gave it, filled by
     * saveNewGroupToDB during onOK and read when remapping memberships.
     */
    private Hashtable<Integer,Integer> m_groupIdMap = new Hashtable<Integer,Integer>();
    
    // make static so that Ids are unique even with more than one instance of the dlg 
    private static int m_groupId = -1;
    /**
     * Membership ids count down from -1000 on their own, so a negative member id tells onOK that
     * the membership still needs inserting.
     */
    private static int m_membershipId = -1000;
    
    
    public DeviceGroupDlg(Frame frameOwner, IResourceProxy proxy) {

        super(frameOwner, DiagResource.T_CONFIGURE_DEVICE_GROUPS, true, true);

        m_proxy = proxy;

        // The lists must exist before updateLists fills them, and the data must be loaded first;
        // any exception is only logged, so the dialog still opens, possibly empty.
        try {
            createUI();
            updateData();
            updateLists();
            updateButtonStates();
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("DeviceGroupDlg: exception: ", e);
            e.printStackTrace(); 
        } 
        
    }

    
    
    private void createUI() {

        JPanel leftPanel = createGroupPanel();
        JPanel rightPanel = createUnitPanel();
        JPanel bottomPanel = PanelFactory.createEmptyPanel(0);
        bottomPanel.add(leftPanel);
        bottomPanel.add(Box.createHorizontalStrut(40));
        bottomPanel.add(rightPanel);
        JPanel contentPane = (JPanel)getContentPane();
        contentPane.add(bottomPanel);
        addOkCancelPanel(contentPane);
        pack();
        validate(); 
    }

 
    private JPanel createGroupPanel() {

        // create the list for the groups        
        m_groupList = new JList(new DefaultListModel());
        m_groupList.setCellRenderer(new ListItemRenderer());        
        m_groupList.setVisibleRowCount(15);
        // Single selection makes the group list's selection either exactly one group row or
        // exactly one member row, which the getSelected helpers rely on.
        m_groupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_groupList.addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent ev) {
                    updateButtonStates();
                }
            });       

        // set up proper sizing and scroll pane attributes
        JScrollPane scrollPane = new JScrollPane(m_groupList);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(LIST_PREF_SIZE);
        scrollPane.setMinimumSize(LIST_PREF_SIZE);
        
        // create the list header
        JLabel label = new JLabel(DiagResource.L_DEVICE_GROUPS);
        JPanel headerPanel = PanelFactory.createEmptyPanel(0);
        headerPanel.add(label);
        headerPanel.add(Box.createHorizontalGlue());
        headerPanel.setAlignmentX(0.0f);
        scrollPane.setAlignmentX(0f);
        
        // create the list button panel
        m_btnNewGroup = new JButton(DiagResource.L_NEW_GROUP);
        m_btnNewGroup.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onNewGroup();
                }
            });
        
        m_btnRemoveGroup = new JButton(DiagResource.L_REMOVE_GROUP);
        m_btnRemoveGroup.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onRemoveGroup();
                    }
                });
        
        m_btnRemoveUnitFromGroup = new JButton(DiagResource.L_REMOVE_UNIT);
        m_btnRemoveUnitFromGroup.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onRemoveUnit();
                    }
                });
        
        JComponent[] components = new JComponent[] {m_btnNewGroup, m_btnRemoveGroup, m_btnRemoveUnitFromGroup };
        JPanel btnPanel = PanelFactory.createButtonPanel(components);
       
        // now lay out the panel
        JPanel panel = PanelFactory.createEmptyPanel(1);
        panel.add(headerPanel);
        panel.add(PanelFactory.createFillerY());
        panel.add(scrollPane);
        panel.add(PanelFactory.createFillerY());
        panel.add(btnPanel);
        return panel;
    }
    
 
 
    private JPanel createUnitPanel() {

        // create the list and its scroll pane
        m_deviceList = new JList(new DefaultListModel());
        m_deviceList.setCellRenderer(new ListItemRenderer());
        m_deviceList.setVisibleRowCount(15);
        // Several devices can be selected at once, and all of them are added to a group in one
        // action.
        m_deviceList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        m_deviceList.addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent ev) {
                    updateButtonStates();
                }
            });           
        JScrollPane unitScroll = new JScrollPane(m_deviceList);
        unitScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        unitScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        unitScroll.setPreferredSize(LIST_PREF_SIZE);
        unitScroll.setMinimumSize(LIST_PREF_SIZE);

        // create the list header
        JLabel unitLabel = new JLabel(DiagResource.L_UNITS);
        JPanel unitHeaderPanel = PanelFactory.createEmptyPanel(0);
        unitHeaderPanel.add(unitLabel);
        unitHeaderPanel.add(Box.createHorizontalGlue());
        unitHeaderPanel.setAlignmentX(0.0f);
        unitScroll.setAlignmentX(0.0f);
        
        // and buttons
        m_btnAddToOldGroup = new JButton(DiagResource.L_ADD_TO_SELECTED);
        m_btnAddToOldGroup.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onAddToGroup();
                    }
                });

        m_btnAddToNewGroup = new JButton(DiagResource.L_ADD_TO_NEW);
        m_btnAddToNewGroup.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onAddToNewGroup();
                    }
                });
                
        JComponent[] components = new JComponent[] {m_btnAddToOldGroup, m_btnAddToNewGroup };   
        JPanel btnPanel = PanelFactory.createButtonPanel(components);

        //  checkbox to hide units that are already members of some group
        m_chkShowUngrouped = new JCheckBox(DiagResource.L_SHOW_ONLY_UNGROUPED);
        m_chkShowUngrouped.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Only the device list depends on the checkbox, so the group list is not
                    // rebuilt here.
                    updateDeviceList();
                    updateButtonStates();
                }
            });
         
        // now lay out the panel
        JPanel panel = PanelFactory.createEmptyPanel(1);
        panel.add(unitHeaderPanel);
        panel.add(PanelFactory.createFillerY());
        panel.add(unitScroll);
        panel.add(PanelFactory.createFillerY());
        panel.add(m_chkShowUngrouped);
        panel.add(PanelFactory.createFillerY());
        panel.add(btnPanel);
        return panel;
    }

    
    /** determine button's enabled/disabled state depending
     * on current selection */
    private void updateButtonStates() {
        
        // two buttons are active/inactive depending on whether some
        // devices are selected in the "units" list (disabled if none are selected)
        Object [] selectedDevs = m_deviceList.getSelectedValues();
        // getSelectedValues gives an empty array, not null, when nothing is selected.
        boolean devsSelected = (selectedDevs.length > 0);        
        
        // one button is active when a group is selected
        DeviceGroup selGroup = getSelectedGroup();
        boolean groupSelected = (selGroup != null);            
        
        m_btnAddToNewGroup.setEnabled(devsSelected);
        
        // Adding to an existing group needs both a device selection on the right and a group row
        // (not a member row) on the left.
        boolean enable = devsSelected && groupSelected;
        m_btnAddToOldGroup.setEnabled(enable);
        
        // always allowed to create new group
        m_btnNewGroup.setEnabled(true);
        
        // remove group if group selected
        m_btnRemoveGroup.setEnabled(groupSelected);

        // allowed to remove a device from group? check if a unit is selected
        CDevice selDev = getSelectedGroupDevice();
        // Non-null only when the selected row in the group list is a member row, so a device can
        // be removed only from the group it is listed under.
        boolean grouppedDevSelected = (selDev != null);           
        m_btnRemoveUnitFromGroup.setEnabled(grouppedDevSelected);

    }    

    
    
    /** from selected group list item, returns the group the item represents, 
     * null if no group item selected */
    private DeviceGroup getSelectedGroup() {
        DeviceGroup group = null;
        ListItem item = getSelectedGroupListItem();
        // Member rows carry their group too, so the device-item check is what keeps a member row
        // from counting as a selected group.
        if (item != null && !item.isDeviceItem()) {
            group = item.m_group;
        }
        return group;
    }

    
    
    /** from selected group list item, returns the device associated with item.
     * Null if device item not selected */
    private CDevice getSelectedGroupDevice() {
        CDevice cdev = null;
        ListItem item = getSelectedGroupListItem();
        if (item != null && item.isDeviceItem()) {
            cdev = item.m_device;
        }
        return cdev;
    }    

    
    private ListItem getSelectedGroupListItem() {
        ListItem item = null;
        Object o = m_groupList.getSelectedValue();
        // The instanceof test alone already rejects null.
        if (o != null &&  o instanceof ListItem) {
            item = (ListItem)o;
        }
        return item;
    }    

    
    
    private LinkedList<CDevice> getSelectedFromDeviceList() {
        LinkedList<CDevice> devices = new LinkedList<CDevice>();
        Object[] selected = m_deviceList.getSelectedValues();
        for (int i = 0; i < selected.length; i++) {
            // The cast holds because updateDeviceList puts only ListItem objects into this model.
            ListItem item = (ListItem)selected[i];
            devices.add(item.m_device);
        }
        return devices;
    }
    

    private void updateLists() {
        updateDeviceList();            
        updateGroupList();        
    }
    
    
    private void updateDeviceList() {
        DefaultListModel model = (DefaultListModel)m_deviceList.getModel();
        model.clear();
        // With the box ticked, a device that has any membership is left out, for example a device
        // in one group disappears while one in none stays.
        boolean showOnlyUngrouped = m_chkShowUngrouped.isSelected();
        for (CDevice cdevice : m_devices) {
            boolean add = true;
            if (showOnlyUngrouped && cdevice.hasGroupMemberships()) {
                add = false;
            }
            if (add) {
                ListItem item = new ListItem(cdevice);
                model.addElement(item);
            }
        }        
    }
    
    
    
    private void updateGroupList() {
        DefaultListModel model = (DefaultListModel)m_groupList.getModel();
        model.clear();
        for (DeviceGroup group : m_groups) {
            // Groups marked with status 3 by onRemoveGroup, or with any other status, are hidden,
            // so removing a saved group takes it off the list at once.
            if (group.getStatus() != 1) {
                continue;
            }
            ListItem item = new ListItem(group);
            model.addElement(item);
            int groupId = group.getGroupID();
            // Each group row is followed by one row per member device; a device in two groups
            // appears under both. This costs one pass over all devices per group.
            for (CDevice cdevice : m_devices) {                
                if (cdevice.isMember(groupId)) {
                    ListItem devitem = new ListItem(true, group, cdevice);
                    model.addElement(devitem);                    
                }
            }
        }        
    }

    
    
    private void updateData() {

        // Empty lists are set first, so if the fetch throws, the dialog works on empty data
        // instead of null.
        m_devices = new LinkedList<CDevice>();
        m_groups = new LinkedList<DeviceGroup>();

        try {
            m_devices = DbTools.getDevicesWithGroups();
            DeviceGroup query = new DeviceGroup();
            // An empty query object is passed to fetch the groups; a null result keeps the empty
            // list.
            LinkedList<DeviceGroup> groups = m_proxy.selectDeviceGroup(query);            
            if (groups != null) {
                m_groups = groups;
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("DeviceGroupDlg: failed to update data from db. ", e);
            e.printStackTrace();
        }
    }  
    

    
    private void onRemoveUnit() {
        // remove selected device from selected group
        
        // first get the list item that is selected...
        ListItem devItem = getSelectedGroupListItem();
        // Acts only on a member row, whose item holds both the device and the group it is listed
        // under.
        if (devItem != null && devItem.isDeviceItem()) {
            CDevice dev = devItem.m_device;
            DeviceGroup group = devItem.m_group;
            if (dev != null && group != null) {
                int groupId = group.getGroupID(); // intended to be removed
                removeDeviceFromGroup(dev, groupId);
                updateLists();
                updateButtonStates();
            }
        }
    }


    /**
     * Edits the device's membership list in place; it does not touch the lists on screen, so
     * callers rebuild them afterwards.
     */
    private void removeDeviceFromGroup(CDevice dev, int groupId) {

        if (dev == null) {
            return;
        }

        LinkedList<DevGroupMember> list = dev.getGroupMemberships();
        if (list != null) {
            ListIterator<DevGroupMember> itr = list.listIterator();
            while (itr.hasNext()) {
                DevGroupMember member = itr.next();
                if (member.getGroupID() == groupId) {
                    // set the object instance-attribute state to reflect its actual state
                    if (member.getMemberID() < 0) {
                        // Unsaved memberships (negative id) are dropped through the iterator,
                        // which avoids a concurrent modification error while looping.
                        itr.remove(); // if it's a new one that has not been stored in db, just remove
                    } else {                        
                        // Saved memberships stay in the list and are marked with status 3, so onOK
                        // can send them to the database as an update.
                        member.setStatus(3); // if old, then it needs to be deleted from db.
                                             // before that, it has to be marked in related DBObjects
                    }
                    
                }
            }
        }
    }
    
    
    
    private void onRemoveGroup() {
        // mark selected group deleted
        
        DeviceGroup group = getSelectedGroup();
        if (group != null) {
            int groupId = group.getGroupID();                
            // Every device's memberships in the group are handled before the group itself, so no
            // member row of a removed group survives.
            for (CDevice dev : m_devices) {
                removeDeviceFromGroup(dev, groupId);
            }
            
            ListIterator<DeviceGroup> itr = m_groups.listIterator();
            while (itr.hasNext()) {
                DeviceGroup gr = itr.next();
                if (gr.getGroupID() == groupId) {
                    
                    // Same rule as for memberships: a group that exists only in memory is dropped
                    // outright, while a saved one is kept and marked for onOK.
                    if (groupId < 0) {
                        itr.remove(); // new group that was created during this entry and not yet in db, just remove
                    } else {
                        gr.setStatus(3); // other entries associated with this group must be found,
                                         // set deleted and saved to db
                    }
                }
            }
            updateLists();
            updateButtonStates();
        }
    }
    

    
    private void onNewGroup() {
        DeviceGroup group = newGroup();
        if (group != null) {
            // A new group has no members yet, so only the group list needs rebuilding.
            m_groups.add(group);
            updateGroupList();
            updateButtonStates();
        }
    }
    
    
    private DeviceGroup newGroup() {
        return newGroup(null);
    }
    
        
    private DeviceGroup newGroup(LinkedList<CDevice> devices) {

        // showInputDialog returns null when the user cancels, and then no group is created and no
        // id is used up.
        String name = JOptionPane.showInputDialog(this, DiagResource.L_GROUP_NAME, 
                DiagResource.L_CREATE_GROUP, JOptionPane.QUESTION_MESSAGE);
        if (name == null) {
            return null;
        }
        DeviceGroup gr = new DeviceGroup();
        // Takes the shared counter's value, then decrements it, so the first group made in the
        // process gets -1, the next -2, and so on.
        int groupId = m_groupId--;
        gr.setGroupID(groupId);
        gr.setGroupName(name);
        if (devices != null) {
            for (CDevice dev : devices) {
                // Memberships are made with the temporary id; onOK later rewrites it to the
                // database id.
                addDeviceToGroup(dev, groupId);
            }
        }
        return gr;
    }
    
    
    /** add the selected devices to the selected group */
    private void onAddToGroup() {
        
        DeviceGroup group = getSelectedGroup();
        if (group == null) {
            return;
        }
        int groupId = group.getGroupID();
        
        // Contains the same CDevice objects as m_devices, so the memberships added here are part
        // of the data saved in onOK.
        LinkedList<CDevice> selDevs = getSelectedFromDeviceList(); // this set devices exist in the model
        if (selDevs != null) {
            if (selDevs.size() > 0) {
                for (CDevice dev : selDevs) {
                    // addDeviceToGroup skips devices already in the group, so adding the same
                    // selection twice does not create duplicates.
                    addDeviceToGroup(dev, groupId); // make changes to the actual model
                }
                updateLists(); // show the changes
            }
        }
        updateButtonStates();        
    }
    
    
    /** add selected devices to a new group */
    private void onAddToNewGroup() {
        LinkedList<CDevice> selDevs = getSelectedFromDeviceList();
        // newGroup adds the memberships only after the user has entered a name; on cancel the
        // selected devices stay unchanged.
        DeviceGroup group = newGroup(selDevs);
        if (group != null) {
            m_groups.add(group);            
            updateLists();
        }
        updateButtonStates();
    }
    
    
    /** add the given device to group with given groupId */
    private void addDeviceToGroup(CDevice dev, int groupId) {
        
        if (dev == null) {
            return;
        }
        // A device already in the group is skipped, which keeps memberships unique per device and
        // group.
        if (dev.isMember(groupId)) {
            return; // device is already added to this group
        }
        DevGroupMember newMember = new DevGroupMember();        
        // The first membership made gets -1000, the next -999 less one (-1001), and so on down.
        newMember.setMemberID(m_membershipId--);
        newMember.setGroupID(groupId);
        newMember.setDeviceID(dev.getDeviceID());     
        LinkedList<DevGroupMember> members = dev.getGroupMemberships();
        // A device with no membership list gets a new one, which setGroupMemberships then stores
        // on the device.
        if (members == null) {
            members = new LinkedList<DevGroupMember>();            
        }
        members.add(newMember);
        dev.setGroupMemberships(members);    
    }
    
    
    @Override
    protected int getHelpCode() {
        return 612;
    }
    
    
    @Override
    protected void onOK() {
        
        // Cleared so that ids from an earlier save cannot be mixed into this one.
        m_groupIdMap.clear();

        // save new groups (if any), mark old groups as deleted /also mark related objects/
        boolean saved = false; // whether any changes were made to the db
        boolean success = true; // whether saving was successful                     
        for (DeviceGroup group : m_groups) {
            // New groups are saved before any membership, because memberships need the database id
            // that saving puts into m_groupIdMap.
            if (group.getGroupID() < 0 && group.getStatus() == 1) {
                success &= saveNewGroupToDB(group);
                saved = true;
            }
            // Saved groups marked for deletion are sent as an update, not a delete; see
            // deleteGroupFromDB.
            if (group.getGroupID() >= 0 && group.getStatus() == 3) {
                success &= deleteGroupFromDB(group);
                saved = true;
            }
        }
        
        // save new / delete old memberships (they could be ours or some other group's)
        for (CDevice dev : m_devices) {
            // Each membership of each device is checked, including ones in groups this session did
            // not touch.
            LinkedList<DevGroupMember> members = dev.getGroupMemberships();
            if (members == null) {
                continue;
            }
            for (DevGroupMember gm : members) {
                int groupId = gm.getGroupID(); // id may already be assigned (db id), check if its a new group id (temp. negative id)
                if (groupId < 0) {                             
                    // A missing entry means the group insert failed or never ran; that membership
                    // is skipped and only logged, and it does not lower the success flag.
                    if (!m_groupIdMap.containsKey(groupId)) {
                        RxLogWriter.writeLogMsg("DeviceGroupDlg: internal error: no inserted group id found for id "+groupId);
                        continue;
                    }
                    // Example: a group saved as -1 that the database stored as 57 maps -1 to 57,
                    // so the membership is saved with group id 57.
                    groupId = m_groupIdMap.get(groupId).intValue();
                    gm.setGroupID(groupId); // save actual db id instead of temp. neg. id 
                }
                // A negative member id marks a membership made in this session, which is inserted
                // whatever its status.
                if (gm.getMemberID() < 0) {
                    // new membership, groupId may have changed during the earlier saveNewGroup() operation
                    success &= insertGroupMembershipsToDB(gm);
                    saved = true;
                } else if (gm.isDirty() && gm.getStatus() == 3) {
                    RxDebug.print("found dirty and deleted groupmembership, removing it from db : "+gm.getMemberID());
                    // The copy with status 1 serves as the old state and gm, with status 3, as the
                    // new state for the update call.
                    DevGroupMember gmOld = new DevGroupMember(gm);
                    gmOld.setStatus(1);
                    success &= updateGroupMembershipsToDB(gmOld, gm);
                    saved = true;
                }                    
            }
        }
        
        // A message is shown only if some database call was attempted; the text depends on whether
        // every attempt succeeded.
        if (saved)
        {
            String msg = DiagResource.MSG_SAVED_RESTART_ROMEXIS;
            String header = DiagResource.T_GROUPS_SAVED;
            int type = JOptionPane.INFORMATION_MESSAGE;
            if (!success) {
                msg = DiagResource.ERR_MSG_SEE_LOG;
                header = DiagResource.T_FAILED_TO_SAVE_GROUPS;
                type = JOptionPane.ERROR_MESSAGE;
            }
            JOptionPane.showMessageDialog(this, msg, header, type);
        }
        // The dialog closes even after a failed save, leaving the edited in-memory data as it is.
        dispose();
    }

    
    /**
     * Returns the same list the dialog edited, not a copy, so after onOK the devices hold the ids
     * given by the database.
     */
    public LinkedList<CDevice> getGrouppedDevices() {
        return m_devices;
    }
    
    
    /** save a new instance of deviceGroup to the db */
    private boolean saveNewGroupToDB(DeviceGroup group) {
        boolean success = false;
        try {
            int tempId = group.getGroupID();
            // The returned object supplies the database id; the temporary id is read first so that
            // both can go into the map.
            DeviceGroup inserted = m_proxy.insertDeviceGroup(group);
            int newId = inserted.getGroupID();
            RxDebug.print("new group inserted, oldId = "+tempId+" and saved id = "+newId);                
            m_groupIdMap.put(tempId, newId);
            group.setGroupID(newId); // save the generated id to the object
            success = true;
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("DeviceGroupDlg: failed to save new group to db: ", e);
            e.printStackTrace(); 
        }
        return success;
    }
    
    
    private boolean insertGroupMembershipsToDB(DevGroupMember gm) {
        boolean success = false;
        try {
            // The proxy returns the new membership id, which replaces the temporary negative one.
            int newId = m_proxy.insertDevGroupMembership(gm);
            gm.setMemberID(newId); // save the generated id to the object
            success = true;
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("DeviceGroupDlg: failed to insert GroupMemberships to db: ", e);
            e.printStackTrace(); 
        }
        return success;
    }
    
    
    private boolean updateGroupMembershipsToDB(DevGroupMember gmOld, DevGroupMember gmNew) {
        boolean success = false;
        try {
            // The member id returned by the update is written back onto the new-state object.
            DevGroupMember inserted = m_proxy.updateDevGroupMembership(gmOld, gmNew);
            gmNew.setMemberID(inserted.getMemberID()); // save the generated id to the object
            success = true;
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("DeviceGroupDlg: failed to update GroupMemberships to db: ", e);
            e.printStackTrace(); 
        }
        return success;
    }
    
    
    
    private boolean deleteGroupFromDB(DeviceGroup newGroup) {
        boolean success = false;
        try {
            // The copy with status 1 is the old state and the passed group, with status 3, is the
            // new state, so the group is marked deleted rather than removed.
            DeviceGroup oldGroup = new DeviceGroup(newGroup);
            oldGroup.setStatus(1);
            m_proxy.updateDeviceGroup(oldGroup, newGroup);
            success = true;
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("DeviceGroupDlg: failed to delete group from db: ", e);
            e.printStackTrace(); 
        }
        return success;
    }
    
    
    public static void main(String[] args) {
        UITools.setRomexisLookAndFeel();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {                
                // Runs the dialog alone with no owner and no proxy; the process exits once
                // setVisible returns.
                DeviceGroupDlg dlg = new DeviceGroupDlg(null, null);
                dlg.setVisible(true);
                System.exit(0);
            }
        });
    }

}
