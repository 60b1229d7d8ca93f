package vallanix.monitoring;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import garrerex.DentalUnitEvent;
import garrerex.Unit;

import beltalio.ScalableImage;

import obmenix.PlanmecaCompactUnitFlushStates;

import belsatec.imodule.IRxApplication;

import vallanix.diagnostics.Poll;
import vallanix.diagnostics.PollEvent;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTimeTools;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CDevice;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CSessionData;
import solmetra.types.CUnitSett;
import solmetra.types.CUser;
import solmetra.types.ErgoEvent;
import solmetra.types.InfoPage;
import solmetra.types.TriggerMessage;
import solmetra.types.TriggerParameters;
import solmetra.typesg.Device;
import solmetra.typesg.DiagnosticEvent;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.Room;
import solmetra.typesg.UnitSett;

/**
 * MonitoringPoll class is responsible to fetch information about Devices and
 * Rooms after given amount of time and then fire PollEvent towards registered
 * IPollListener. MonitoringPoll retrieves data with IResourceProxy, which is
 * provided in MonitoringPoll constructor. See Poll for more information.
 *
 */
public class MonitoringPoll extends Poll {

    private static final Logger logger = Logger.getLogger(MonitoringPoll.class);

    /**
     * Devices, which are part of the Monitoring Floor Plan. These are
     * fetched/updated on every poll cycle.
     */
    private LinkedList<CDevice> m_CDevices;

    /**
     * The rooms of the Monitoring Floor Plan. These are fetched/updated on every poll cycle.
     */
    private LinkedList<Room> m_Rooms = null;
    /**
     * TriggerMessages to be shown to the user.
     */
    private LinkedList<TriggerMessage> m_TriggerMessages = null;
    /**
     * Active logon sessions to Romexis
     */
    private LinkedList<CSessionData> m_Sessions = null;
    /**
     * Dental Units (devices and IP addresses) with new software updates available
     */
    private LinkedList<UpdatableUnit> m_UpdatableUnits = null;
    /**
     * Different software version strings from the dental units
     */
    private LinkedList<String> m_Versions = null;
    // IDs of the devices in Monitoring poll, which must be updated by force even if they have the same status info as previously
    private LinkedList<Integer> m_ForceUpdateDevices = null;
    /**
     * User specific hardware settings 
     */
    private LinkedList<CUnitSett> m_UserSettings = new LinkedList<CUnitSett>();
    /**
     * Configuration specific hardware settings 
     */
    private LinkedList<CUnitSett> m_ConfigSettings = new LinkedList<CUnitSett>();
    /**
     * The workstation where currently logged user has opened RomexisClient
     */
    private Device m_Workstation = null;
    // waterline cleaning states
    public static final int WCS_INSTRUMENT = 0;
    public static final int WCS_ALL = 1;
    public static final int WCS_SUCTION = 2;

    /**
     * Constructor for MonitoringPoll which sets default poll cycle time.
     *
     * @param app IRxApplication used to inform client about errors
     * @param rp IResourceProxy used to retrieve information
     */
    public MonitoringPoll(IRxApplication app, IResourceProxy rp) {
        this(app, rp, DEFAULT_POLL_CYCLE);
    }

    /**
     * Constructor for MonitoringPoll which creates new MonitoringPoll with
     * defined poll cycle time.
     *
     * @param app IRxApplication used to inform client about errors
     * @param rp IResourceProxy used to retrieve information
     * @param cycle Amount of time in milliseconds, how often to poll Server
     */
    public MonitoringPoll(IRxApplication app, IResourceProxy rp, int cycle) {
        super(app.getMainFrame(), rp, cycle);
        m_Workstation = app.getClientWorkstation();
        init();
    }

    /**
     * Fetches Devices and their messages, which have specified poll ID. It is
     * not fetched again, during the execution of MonitoringPoll.
     */
    protected void init() {
        // The collections are created before the fetch so that later polls and getters find empty
        // lists, not null, if the fetch fails.
        m_TriggerMessages = new LinkedList<TriggerMessage>();
        m_CDevices = new LinkedList<CDevice>();
        m_Versions = new LinkedList<String>();

        try {
            // m_Semaphore serializes every proxy call in this class. Each acquire is paired with a
            // release in finally, so a thrown call cannot leave it held.
            m_Semaphore.acquire();
            LinkedList<Device> devices = m_ResourceProxy.getDevices(new Device());
            LinkedList<TriggerMessage> trigMsgs = m_ResourceProxy.getTriggerMessages(102);
            for (Device d : devices) {
                m_CDevices.add(new CDevice(d));
            }
            for (TriggerMessage msg : trigMsgs) {
                m_TriggerMessages.add(msg);
            }
        } catch (Exception ex) {
            RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Init(): Failed to fetch Devices or TriggerMessages" + ex, true);
            exceptionWhilePolling(ex, this);
            return;
        } finally {
            m_Semaphore.release();
        }
    }

    /**
     * Polling immediately on user change refreshes session-based PC statuses without waiting a
     * full cycle.
     */
    @Override
    public void setUser(CUser cuser) {
        super.setUser(cuser);
        updateData(); // immediate update when user logs on
    }

    @Override
    public void setPatient(CPatient cpatient) {
        super.setPatient(cpatient);
        updateData(); // immediate update when patient logs on
    }

    /**
     * Return List of all Devices available to user.
     *
     * @return Devices available to user
     */
    public LinkedList<CDevice> getCDevices() {
        return m_CDevices;
    }
    
    /**
     * Returns copy of all Devices available to the user. This prevents
     * synchronization problems.
     * 
     * @return List of copied CDevice objects from MonitoringPoll
     */
    public LinkedList<CDevice> copyCDevices(){
        LinkedList<CDevice> devices = new LinkedList<CDevice>();
        for(CDevice dev:m_CDevices){
            devices.add(new CDevice(dev));
        }
        return devices;
    }

    /**
     * Returns the versions of all the updatable units
     *
     * @return List of version strings
     */
    public LinkedList<String> getVersionList() {
        // Versions are derived while computing updatable units, so the version list is filled only
        // as a side effect of retrieveUpdatableUnits.
        if (m_UpdatableUnits == null) {
            retrieveUpdatableUnits();
        }
        return m_Versions;
    }

    /**
     * Updates the list of versions of updatable units
     *
     * @return List of version strings
     */
    public LinkedList<String> updateVersionList() {
        m_UpdatableUnits = null;
        // The list is cleared before recomputing. Otherwise old versions would stay in it and
        // shift the color indexes assigned by position.
        m_Versions.clear();
        retrieveUpdatableUnits();
        return m_Versions;
    }

    /**
     * Gets sessions data from Monitoring poll
     *
     * @return List of current sessions to the Romexis Server
     */
    public LinkedList<CSessionData> getSessions() {
        return m_Sessions;
    }

    /**
     * Fetches rooms from the database
     *
     * @return List of rooms
     */
    public LinkedList<Room> getRooms() {
        // Rooms are loaded lazily once. After that they change only through updateRooms and
        // removeRoom. On a failed fetch this returns null.
        if (m_Rooms == null) {
            try {
                m_Semaphore.acquire();
                m_Rooms = m_ResourceProxy.getRooms(new Room());
            } catch (Exception ex) {
                RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to fetch Rooms " + ex, true);
                exceptionWhilePolling(ex, this);
            } finally {
                m_Semaphore.release();
            }
        }
        return m_Rooms;
    }

    /**
     * Return Floorplan Rooms with defined planID.
     *
     * @param planID planID to match
     * @return List of <code>Room</code> objects from table <b>Rooms</b> with
     * given planID. If nothing is found, returns an empty list.
     * @see Room
     */
    public LinkedList<Room> getRooms(int planID) {
        // Returns null, not an empty list, when rooms could not be loaded at all.
        if (m_Rooms == null) {
            getRooms();
            if (m_Rooms == null) {
                return null;
            }
        }
        LinkedList<Room> retval = new LinkedList<Room>();
        for (Room room : m_Rooms) {
            if (room.getPlanID() == planID) {
                retval.add(room);
            } else {
                // Example: for planID 1, rooms with plan 1 and plan 0 are returned. For planID 2,
                // only plan 2 rooms are returned.
                if (planID == 1) { // if we are looking for room in default plan...
                    // rooms with planID 0 are included in plan 1
                    if (room.getPlanID() == 0) {
                        retval.add(room);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Updates a Room in a Monitoring Floor Plan with given parameters.
     *
     * @param prev previous Room information
     * @param upd new Room information
     * @return the updated Room, or null if the update failed
     * @see Room
     */
    public Room updateRoom(Room prev, Room upd) {
        Room room = null;
        try {
            m_Semaphore.acquire();

            upd.setUpdatedBy(getCurUserId());
            room = m_ResourceProxy.updateRoom(prev, upd);
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(m_Frame, ex, RxText.T_ERR_DB, //$NON-NLS-1$
                    JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to update Room " + ex, true);
            return room;
        } finally {
            m_Semaphore.release();
        }
        return room;
    }

    /**
     * Removes a Room in a Monitoring Floor Plan with given parameters.
     *
     * @param prev previous Room information
     * @param upd new Room information
     * @see Room
     */
    public void removeRoom(Room prev, Room upd) {
        try {
            // A room is removed by writing status 3 through updateRoom, not by deleting it.
            upd.setStatus(3); // to be sure.

            m_Semaphore.acquire();

            upd.setUpdatedBy(getCurUserId());
            m_ResourceProxy.updateRoom(prev, upd);

            // immediate update:
            ListIterator itr = m_Rooms.listIterator();
            while (itr.hasNext()) {
                Room r = (Room) itr.next();
                if (r.getRoomID() == upd.getRoomID()) {
                    itr.remove();
                }
            }
            PollEvent event = new PollEvent(this, 4, m_Rooms);
            firePollEvent(event);
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(m_Frame, ex, RxText.T_ERR_DB, //$NON-NLS-1$
                    JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to remove Room " + ex, true);
            return;
        } finally {
            m_Semaphore.release();
        }
    }

    /**
     * Adds a Room to a Monitoring Floor Plan.
     *
     * @param room Room to add
     * @return Added room
     * @see Room
     */
    public Room addRoom(Room room) {
        Room retval = null;
        try {
            m_Semaphore.acquire();

            room.setUpdatedBy(getCurUserId());
            retval = m_ResourceProxy.insertRoom(room);
            // This method releases explicitly on each path instead of in a finally block, so
            // exactly one release runs per acquire.
            m_Semaphore.release();
        } catch (Exception ex) {
            m_Semaphore.release();
            ex.printStackTrace();
            JOptionPane.showMessageDialog(m_Frame, ex, RxText.T_ERR_DB, //$NON-NLS-1$
                    JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to insert Room " + ex, true);
        }
        return retval;
    }

    /**
     * Removes a CDevice from a Monitoring Floor Plan.
     *
     * @param prev previous CDevice information
     * @param cur new CDevice information
     * @see CDevice
     */
    public void removeDeviceFromFloorplan(CDevice prev, CDevice cur) {
        Device device = null;
        try {
            m_Semaphore.acquire();

            Device curDev = cur.getDevice();
            curDev.setUpdatedBy(getCurUserId());
            device = m_ResourceProxy.updateDevice(prev.getDevice(), curDev);
            // directly update the affected CDevice in the list
            for (CDevice d : m_CDevices) {
                // Only the local copy's room is reset to 0, so the device leaves every room until
                // the next poll brings the server state.
                if (d.getDeviceID() == device.getDeviceID()) {
                    d.setRoomID(0);
                    break;
                }
            }

            PollEvent event = new PollEvent(this, 2,
                    m_CDevices);
            firePollEvent(event);
        } catch (Exception ex) {
            ex.printStackTrace();
            RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to remove Device " + ex, true);
        } finally {
            m_Semaphore.release();
        }
    }

    /**
     * Updates a Device in a Monitoring Floor Plan with given parameters.
     *
     * @param prev previous CDevice information
     * @param cur new CDevice information
     * @see CDevice
     * @return the updated CDevice from the list, or null if not found or the update failed
     */
    public CDevice updateDevice(CDevice prev, CDevice cur) {
        Device device = null;
        CDevice retval = null;
        try {
            m_Semaphore.acquire();

            Device curDev = cur.getDevice();
            curDev.setUpdatedBy(getCurUserId());
            device = m_ResourceProxy.updateDevice(prev.getDevice(), curDev);
            ListIterator<CDevice> itr = m_CDevices.listIterator();
            while (itr.hasNext()) {
                CDevice cd = itr.next();
                if (cd.getDeviceID() == device.getDeviceID()) {
                    cd.setDevice(device);
                    retval = cd;
                    // A device whose returned status is not 1 is dropped from the list but is
                    // still returned to the caller. If no list entry has the returned ID, this
                    // returns null and still fires the event.
                    if (device.getStatus() != 1) {
                        itr.remove();
                    }
                    break;
                }
            }
            PollEvent event = new PollEvent(this, 2, m_CDevices);
            firePollEvent(event);
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(m_Frame, ex, RxText.T_ERR_DB,
                    JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to fetch Device " + ex, true);
            return retval;
        } finally {
            m_Semaphore.release();
        }
        return retval;
    }

    /**
     * Sets PC to inactive in Monitoring Floor Plan.
     *
     * @param cdev CDevice to set as inactive.
     * @return true if succesful, false otherwise
     * @see CDevice
     */
    public boolean inactivateDevice(CDevice cdev) {
        boolean changed = false;
        try {
            m_Semaphore.acquire();
            Device oldDev = cdev.getDevice();
            oldDev.setUpdatedBy(getCurUserId());
            int oldDevId = oldDev.getDeviceID();
            Device inactivDev = m_ResourceProxy.inactivateDevice(oldDev);
            if (inactivDev != null) {
                ListIterator<CDevice> itr = m_CDevices.listIterator();
                while (itr.hasNext()) {
                    CDevice curDev = itr.next();
                    if (curDev.getDeviceID() == oldDevId) {
                        itr.remove();
                        changed = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this.m_Frame, ex.getMessage(), RxText.T_ERR_DB,
                    JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to inactivate Device ", ex);
        } finally {
            m_Semaphore.release();
        }

        // The event is fired after the semaphore is released, and only if a list entry was
        // actually removed.
        if (changed) {
            PollEvent event = new PollEvent(this, 2, m_CDevices);
            firePollEvent(event);
        }
        
        return changed;
    }

    /**
     * Checks if the user has rights for the room
     * @param user
     * @param room
     * @return true if the user may manage devices of the room
     */
    public boolean userHasRightsForRoom(CUser user, Room room) {

        if (user == null || room == null) {
            return false;
        }

        // Permission 141 grants access to any room. Without it, permission 140 grants access only
        // when the user is the one logged on at the room's PC.
        boolean enabled = user.hasPermission(141);
        if (!enabled) {
            CUser userInRoom = getUserInRoom(room);
            boolean usersSame = false;
            if (userInRoom != null && user != null) {
                if (userInRoom.getPersonID() == user.getPersonID()) {
                    usersSame = true;
                }
            }
            boolean hasPermission = user.hasPermission(140);
            if (usersSame && hasPermission) {
                enabled = true;
            }
        }

        return enabled;
    }

    /**
     * Returns user which is logged in rooms PC.
     * 
     * @param room Room which we want to check
     * @return CUser which is logged into Romexis in this room
     */
    private CUser getUserInRoom(Room room) {

        if (room == null) {
            return null;
        }

        LinkedList<CDevice> deviceList = getDevices(room);

        CDevice pc = null;
        for (CDevice device : deviceList) {
            // The first type 1 device (PC) in the room is used. The user comes from the cached
            // sessions, so the result may be one poll cycle old.
            if (device.getDeviceType() == 1) {
                pc = device;
                break;
            }
        }

        CUser user = null;
        if (pc != null) {
            CSessionData session = getSession(pc, false);
            if (session != null) {
                user = session.m_CUser;
            }
        }

        return user;
    }

    /**
     * Get the floor plan room in which this client instance is.
     *
     * @return Room the current room or null if no room found
     * @see Room
     */
    public Room getClientInstancesRoom() {
        Room curRoom = null;
        Device pc = null;

        try {
            m_Semaphore.acquire();
            pc = m_ResourceProxy.getClientPC();
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("MonitoringPoll: getClientInstancesRoom(): ", e);
        } finally {
            m_Semaphore.release();
        }

        if (pc == null) {
            return null;
        }

        int roomID = pc.getRoomID();
        LinkedList<Room> roomList = getRooms();
        if (roomList != null) {
            for (Iterator iter = roomList.iterator(); iter.hasNext();) {
                Room room = (Room) iter.next();
                if (room.getRoomID() == roomID) {
                    curRoom = room;
                    break;
                }
            }
        }

        return curRoom;
    }

    /**
     * Get all floor plan devices in given room.
     *
     * @param room Room which devices to get.
     * @return LinkedList containing CDevices which are in the room. If no
     * devices are found, returns an empty list.
     * @see Room
     */
    private LinkedList<CDevice> getDevices(Room room) {
        LinkedList<CDevice> ret;
        if (room != null) {
            ret = getDevices(room.getRoomID());
        } else {
            ret = new LinkedList<CDevice>();
        }
        return ret;
    }

    /**
     * Get all floor plan devices which are in given room.
     *
     * @param roomID RoomID which devices to get.
     * @return LinkedList containing all devices which are in specified room. If
     * no devices are found, returns an empty list.
     */
    private LinkedList<CDevice> getDevices(int roomID) {
        LinkedList<CDevice> ret = new LinkedList<CDevice>();
        for (CDevice device : m_CDevices) {
            if (device.getRoomID() == roomID) {
                ret.add(device);
            }
        }
        return ret;
    }

    /**
     * Gets all floor plan devices in current room.
     *
     * @return LinkedList containing all devices which are in same room as this
     *         client instance. Returns an empty list if no devices are found,
     *         or current room could not be determined.
     */
    private LinkedList<CDevice> getDevicesInCurrentRoom() {
        LinkedList<CDevice> devices = new LinkedList<CDevice>();
        if (m_Workstation != null) {
            // A null m_CDevices triggers a poll, but updateDevices returns early while the list is
            // null, so this does not fill it.
            if (m_CDevices == null) {
                updateData();
            }
            int roomId = m_Workstation.getRoomID();
            devices = getDevices(roomId);
        }
        return devices;
    }

    /**
     * Returns the workstation (device) used by user in current RomexisClient
     * session.
     *
     * @return A Device object which represents work station from where user has
     *         logged in. Returns null if workstation was not found.
     * @see Device
     */
    public Device getClientWorkstation() {
        return m_Workstation;
    }

    /**
     * Gets session of a PC represented by CDevice. Uses Monitoring poll
     * sessions data, if not forced to update
     *
     * @param device where session is queried
     * @param forceUpdate force update of sessions before check
     * @return CSessionData of the device or null if no session is found for this device
     */
    public CSessionData getSession(CDevice device, boolean forceUpdate) {
        // After a forced update, sessions have already been deduplicated per PC, so the first
        // match is the only one.
        if (m_Sessions == null || forceUpdate) {
            updateData();
            if (m_Sessions == null) {
                return null;
            }
        }
        int id = device.getDeviceID();
        for (CSessionData session : m_Sessions) {
            if (session.m_ClientPC != null) {
                if (id == session.m_ClientPC.getDeviceID()) {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * Retrieves, if room list has changed from server, compared to its previous
     * update.
     *
     * @param updatedList The latest retrieved room list from server
     * @return True, if room list has changed compared to previous update
     */
    private boolean roomListChanged(LinkedList<Room> updatedList) {
        // if whole list has members added or removed, return true
        if (m_Rooms.size() != updatedList.size()) {
            return true;
        }

        // the list is of same size, but have any individual Rooms changed?
        for (Room r1 : m_Rooms) {
            for (Room r2 : updatedList) {
                if (r1.getRoomID() == r2.getRoomID()) {
                    // Room r2 has the same roomID as Room r1
                    if (r1.getX() != r2.getX()
                            || r1.getY() != r2.getY()
                            || !r1.getRoomName().equalsIgnoreCase(r2.getRoomName())
                            || r1.getLayoutOrientation() != r2.getLayoutOrientation()) {
                        // something data of that particular room has changed
                        return true;
                    }
                }
            }
        }
        // the list has not changed
        return false;
    }

    /**
     * Retrieves, if device status has changed from server, compared to its
     * previous update. In case of a change, returns the devices from the
     * latest retrieved list. Only those devices, whose status has changed are
     * returned.
     *
     * @param updatedList The latest retrieved devices list from server
     * @return Empty list in case nothing has changed in the monitoring list.
     * Otherwise the list contains the modified devices, whose status
     * changed.
     */
    private LinkedList<CDevice> deviceStatusChanged(LinkedList<CDevice> updatedList) {
        // in case a device status changed, we return all the devices that have changed
        // the only thing that's different is that we don't return the entire list,
        // just those specific devices
        LinkedList<CDevice> retval = new LinkedList<CDevice>();
        // For each ID present in both lists, the device is reported if its status, progress value,
        // operation name or end time, or string ID differs. It is also reported for each
        // sub-device, matched by name, whose progress value differs. So the same device can appear
        // more than once in the result. Devices present in only one list are not detected here.
        // Size changes are handled by the caller before this runs.
        for (CDevice d1 : m_CDevices) {
            for (CDevice d2 : updatedList) {
                if (d1.getDeviceID() == d2.getDeviceID()) {
                    // Device d2 has the same deviceID as Device d1
                    if (d1.getDeviceStatus() != d2.getDeviceStatus()) {
                        retval.add(d2);
                    } else {
                        if (d1.getProgressBarValue() != d2.getProgressBarValue()) {
                            retval.add(d2);
                        } else if (!d1.getDeviceOperation().equals(d2.getDeviceOperation())
                                || (d1.getDeviceOperationEndTime() != d2.getDeviceOperationEndTime())) {
                            retval.add(d2);
                        } else if (!d1.getDeviceStringId().equals(d2.getDeviceStringId())) {
                            retval.add(d2);
                        }
                    }
                    LinkedList<CDevice.SubDevice> subDevices1 = d1.copySubDevices();
                    LinkedList<CDevice.SubDevice> subDevices2 = d2.copySubDevices();

                    for (CDevice.SubDevice sDev1 : subDevices1) {
                        for (CDevice.SubDevice sDev2 : subDevices2) {
                            if (sDev1.getName().equals(sDev2.getName())) {
                                if (sDev1.getProgressBarValue() != sDev2.getProgressBarValue()) {
                                    retval.add(d2);
                                }
                            }
                        }
                    }
                }

            }
        }

        return retval;
    }

    /**
     * Retrieves, if device room has changed from server, compared to its
     * previous update. In case of a change, returns the devices from the
     * latest retrieved list. Only those devices, whose room has changed are
     * returned.
     *
     * @param updatedList The latest retrieved devices list from server
     * @return Empty list in case nothing has changed in the monitoring list.
     * Otherwise the list contains the modified devices, whose room
     * has changed.
     */
    private LinkedList<CDevice> deviceRoomChanged(LinkedList<CDevice> updatedList) {
        LinkedList<CDevice> retval = new LinkedList<CDevice>();
        for (CDevice d1 : m_CDevices) {
            for (CDevice d2 : updatedList) {
                if (d1.getDeviceID() == d2.getDeviceID()
                        && d1.getRoomID() != d2.getRoomID()) {
                    retval.add(d2);
                }
            }
        }

        return retval;
    }

    /**
     * Updates devices, rooms and trigger messages.
     */
    @Override
    protected void updateData() {
        updateDevices();
        updateRooms();
        updateTriggerMessages();
    }

    /**
     * Updates the TriggerMessages in the database to be shown to user.
     */
    protected void updateTriggerMessages() {
        LinkedList<TriggerMessage> newMsgs = new LinkedList<TriggerMessage>();

        boolean bFireEvent = false;
        try {
            m_Semaphore.acquire();
            LinkedList<TriggerMessage> trigMsgs = m_ResourceProxy.getTriggerMessages(102);
            for (TriggerMessage msg : trigMsgs) {
                boolean bOldMessage = false;
                // messages already known from the previous poll are not reported again
                for (TriggerMessage oldMsg : m_TriggerMessages) {
                    if (msg.m_triggerID == oldMsg.m_triggerID && msg.m_timestamp
                            == oldMsg.m_timestamp && msg.m_deviceID
                            == oldMsg.m_deviceID) {
                        bOldMessage = true;
                    }
                }

                if (!bOldMessage) {
                    newMsgs.add(msg);
                    bFireEvent = true;
                }
            }

            if (bFireEvent) {
                // fire poll event of trigger messages
                PollEvent event = new PollEvent(this,
                        6, newMsgs);
                firePollEvent(event);
            }

            m_TriggerMessages = trigMsgs;
        } catch (Exception ex) {
            ex.printStackTrace();
            RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to fetch TriggerMessages " + ex, true);
            exceptionWhilePolling(ex, this);
            return;
        } finally {
            m_Semaphore.release();
        }
    }

    /**
     * Adds a deviceID to the device that should get forced update inside the
     * current poll.
     * This function should be called from the devices that need it. In other
     * words; the ones that changed there status just on the client. This
     * gives us better status update speed and also ensures the status gets
     * updated in the GUI every time.
     * Note: use a well timed call in the devices that need this. if it's called
     * too often the most important force-updates will be lost.
     *
     */
    public void forceUpdateDevice(int deviceID) {
        // Duplicate IDs are ignored, so each device is force-updated at most once per pending
        // request.
        if (m_ForceUpdateDevices == null) {
            m_ForceUpdateDevices = new LinkedList<Integer>();
        }

        if (!m_ForceUpdateDevices.contains(deviceID)) {
            m_ForceUpdateDevices.add(deviceID);
        }
    }

    /**
     * Updates Devices from Monitoring Floor Plan.
     */
    protected void updateDevices() {
        LinkedList<CDevice> deviceList = null;

        // Polling stays inactive while init has not created the device list.
        if (m_CDevices == null) {
            return;
        }

        try {
            m_Semaphore.acquire();
            deviceList = m_ResourceProxy.getCDevices();
            m_Sessions = m_ResourceProxy.getSessions();
        } catch (Exception ex) {
            RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to fetch CDevices " + ex, true);
            exceptionWhilePolling(ex, this);
        } finally {
            m_Semaphore.release();
        }

        if (m_Sessions == null) {
            return;
        }

        // filter the session data: only one (the latest) session allowed for any given pc
        CSessionData[] arr = new CSessionData[m_Sessions.size()];
        m_Sessions.toArray(arr);
        int arrsize = arr.length;
        LinkedList<Integer> ids = new LinkedList<Integer>();
        LinkedList<CSessionData> uniques = new LinkedList<CSessionData>();
        for (CSessionData csd : m_Sessions) {
            int pc = -1;
            if (csd.m_ClientPC != null) {
                pc = csd.m_ClientPC.getDeviceID();
            }
            if (pc > 0) {
                Integer did = new Integer(pc);
                if (!ids.contains(did)) {
                    ids.add(did);
                    // find the latest session from the session list
                    for (int i = arrsize - 1; i >= 0; --i) {
                        if (arr[i].m_ClientPC != null && arr[i].m_ClientPC.getDeviceID()
                                == pc) {
                            uniques.add(arr[i]);
                            break;
                        }
                    }
                }
            }
        }
        m_Sessions = uniques;

        // This check comes after the session filtering so that a failed device fetch still leaves
        // m_Sessions deduplicated. Without it, the following loop and the change detection would
        // run on a null list.
        if (deviceList == null) {
            return;
        }

        // PC devices (type 1) get a status derived from the filtered sessions rather than from the
        // server: 5 if a patient is open, 4 if only a user is logged on, 2 if a session has
        // neither, and 1 if there is no session. This must happen before the change detection so
        // that logons show up as status changes.
        for (CDevice cd : deviceList) {
            if (cd.getDeviceType() == 1) {
                CSessionData session = this.getSession(cd, false);
                if (session != null) {
                    if (session.m_CPatient != null) {
                        cd.setDeviceStatus(5);
                    } else if (session.m_CUser != null) {
                        cd.setDeviceStatus(4);
                    } else {
                        cd.setDeviceStatus(2);
                    }
                } else {
                    cd.setDeviceStatus(1);
                }
            }
        }

        PollEvent firePollEvent = null;
        boolean wholeListUpdated = false;

        // Checks run from coarsest to finest. A size change, then a room change, replaces the
        // whole list and fires event type 2. Otherwise a status change replaces the list but fires
        // event type 5 carrying only the changed devices. Only one event is fired per cycle.
        if (deviceList != null && m_CDevices.size() != deviceList.size()) {
            // Devices have been added or removed since last update

            // directly update list
            m_CDevices = deviceList;
            wholeListUpdated = true;
            firePollEvent = new PollEvent(this, 2, m_CDevices);

        } else {
            LinkedList<CDevice> roomChangedList = deviceRoomChanged(deviceList);
            if (deviceList != null && roomChangedList != null && roomChangedList.size() > 0) {
                m_CDevices = deviceList;
                wholeListUpdated = true;
                firePollEvent = new PollEvent(this, 2, m_CDevices);
            } else {
                LinkedList<CDevice> statusChangedList = deviceStatusChanged(deviceList);
                if (statusChangedList != null && statusChangedList.size() > 0) {
                    // Status of at least one device has been changed
                    // directly update the status only - no need to update the whole list
                    if (deviceList != null) {
                        m_CDevices = deviceList;
                        wholeListUpdated = true; // this is still not true, but we just performed an important update to m_CDevices
                    }
                    // Conditional notification
                    firePollEvent = new PollEvent(this, 5,
                            statusChangedList);
                }
            }
        }

        // update the forced update devices
        if (!wholeListUpdated && deviceList != null && m_ForceUpdateDevices != null
                && m_ForceUpdateDevices.size() > 0) {
            try {
                boolean fireEvent = false;
                ListIterator itr = m_ForceUpdateDevices.listIterator();
                while (itr.hasNext()) {
                    Integer deviceID = (Integer) itr.next();
                    // find the device from the latest fetched devicelist
                    CDevice newDevice = findDeviceFromList(deviceID.intValue(),
                            deviceList);
                    if (newDevice != null) {
                        // find the old item from MonitoringPoll list
                        CDevice oldDevice = findDeviceFromList(deviceID.intValue(),
                                m_CDevices);
                        if (oldDevice != null) {
                            // removed the item from CDevice list before addition
                            m_CDevices.remove(oldDevice);
                        }
                        m_CDevices.add(newDevice);
                        itr.remove();
                        fireEvent = true;
                    }
                }
                // A forced update replaces any event type 5 chosen above with a full-list event
                // type 2, because the list order and contents changed.
                if (fireEvent) {
                    firePollEvent = new PollEvent(this, 2,
                            m_CDevices);
                }
            } catch (Exception ex) {
                RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to update CDevice by force. ", ex);
                exceptionWhilePolling(ex, this);
            }
        }

        // fire the event
        if (firePollEvent != null) {
            firePollEvent(firePollEvent);
        }
    }

    /**
     * Finds a device from the device list by deviceID.
     *
     */
    private CDevice findDeviceFromList(int deviceID, LinkedList<CDevice> deviceList) {
        CDevice foundDevice = null;
        if (deviceList != null && deviceList.size() > 0) {
            Iterator iter = deviceList.iterator();
            while (iter.hasNext()) {
                CDevice dev = (CDevice) iter.next();
                if (dev.getDeviceID() == deviceID) {
                    foundDevice = dev;
                    break;
                }
            }
        }
        return foundDevice;
    }

    /**
     * Updates Rooms from Monitoring Floor Plan.
     */
    protected void updateRooms() {

        try {
            m_Semaphore.acquire();
            LinkedList<Room> roomList = m_ResourceProxy.getRooms(new Room());

            // m_Rooms is replaced only when a change is detected, so listeners receive event type
            // 4 only on real changes.
            if (m_Rooms == null || roomListChanged(roomList)) {
                m_Rooms = roomList;
                PollEvent event = new PollEvent(this, 4, m_Rooms);
                firePollEvent(event);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to fetch Rooms " + ex, true);
            exceptionWhilePolling(ex, this);
        } finally {
            m_Semaphore.release();
        }
    }

    /**
     * Removes trigger alerts and messages of given triggerType, that refer to
     * given deviceID.
     *
     * @param triggerType Type of trigger alert
     * @param deviceID DeviceID of the device referred to in trigger alerts
     */
    public void removeTriggerAlerts(int triggerType, int deviceID) {
        try {
            m_Semaphore.acquire();
            m_ResourceProxy.removeTriggerAlerts(triggerType, deviceID);
        } catch (Exception ex) {
            RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to remove usage alerts from device: " + deviceID, ex);
        } finally {
            m_Semaphore.release();
        }

        // force update data so that the the client
        // detects the change right away
        updateData();
    }

    /**
     * Gets trigger message or messages from Server.
     *
     * @param triggerType The trigger type that has occurred
     * @param deviceID The deviceID of the warning device
     * @return List of trigger messages that have the selected type and contain
     * info about the given device
     */
    public LinkedList<TriggerMessage> getTriggerMessage(int triggerType, int deviceID) {
        LinkedList<TriggerMessage> msgs = null;

        try {
            m_Semaphore.acquire();
            msgs = m_ResourceProxy.getTriggerMessage(triggerType, deviceID);
        } catch (Exception ex) {
            RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to remove usage alerts from device: " + deviceID, ex);
        } finally {
            m_Semaphore.release();
        }

        return msgs;
    }

    /**
     * Fetches list of all trigger parameter types from table triggers, so
     * application knows which triggers are used for which functions
     *
     * @return A list of all triggers in the database
     */
    public LinkedList<TriggerParameters> getTriggers() {
        LinkedList<TriggerParameters> triggerList = null;
        try {
            m_Semaphore.acquire();
            triggerList = m_ResourceProxy.getTriggers();
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: getTriggers: ", e);
        } finally {
            m_Semaphore.release();
        }

        return triggerList;
    }

    /**
     * Finds specific user unit settings from monitoring poll
     *
     * @param personId user ID which settings are wanted
     * @return List of settings for the user
     */
    public LinkedList<CUnitSett> getUserSettings(int personId, boolean includeGlobals) {
        
        // Every settings getter fetches all settings from the server again and rebuilds both local
        // lists.
        updateUnitSettings();
        return findUnitSettings(m_UserSettings, personId, includeGlobals);
    }
    /**
     * Finds specific configuration unit settings from monitoring poll
     *
     * @param personId user ID which settings are wanted
     * @return List of configuration settings for the user
     */
    public LinkedList<CUnitSett> getConfigSettings(int personId, boolean includeGlobals) {

        updateUnitSettings();
        return findUnitSettings(m_ConfigSettings, personId, includeGlobals);
    }

    /**
     * Finds all configuration settings, global and specific, 
     * from monitoring poll
     *
     * @return List of all configuration settings
     */
    public LinkedList<CUnitSett> getConfigSettings() {

        updateUnitSettings();
        return m_ConfigSettings;
    }

    /**
     * Searches the given list for specific user settings.
     *
     * @param searchList List to search
     * @param personId User id which settings are wanted
     * @param includeGlobals The returned list includes global settings if this
     * is true
     * @return A lit that includes only requested settings
     */
    private LinkedList<CUnitSett> findUnitSettings(LinkedList<CUnitSett> searchList, int personId,
            boolean includeGlobals) {
        LinkedList<CUnitSett> list = new LinkedList<CUnitSett>();
        if (searchList != null) {

            for (CUnitSett sett : searchList) {
                // A setting is returned if its owner matches personId. With includeGlobals, global
                // settings of any owner are included too.
                if (sett.getOwner() == personId) {
                    list.add(sett);
                } else if (includeGlobals && sett.isGlobal()) {
                    list.add(sett);
                }
            }

        }
        return list;
    }

    /**
     * Fetches unit settings of all of the users from the database
     */
    private void updateUnitSettings() {
        LinkedList<CUnitSett> csettingsList = null;
        
        try {
            m_Semaphore.acquire();

            UnitSett query = new UnitSett();
            csettingsList = m_ResourceProxy.getUnitSettings(query);

        } catch (Exception e) {
            RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: getUnitSettings: ", e);
        } finally {
            m_Semaphore.release();
        }
      
        // store locally
        m_UserSettings = new LinkedList<CUnitSett>();
        m_ConfigSettings = new LinkedList<CUnitSett>();
        if (csettingsList != null) {

            for (CUnitSett sett : csettingsList) {

                int type = sett.getSettingsType();
                if (type == 1) {
                    m_UserSettings.add(sett);
                } else if (type == 3) {
                    m_ConfigSettings.add(sett);
                }

            }
        }
    }

    /**
     * Inserts specified unit settings.
     *
     * @param cUserSett User settings to add
     * @param cConfigSett Configuration settings to add, linked to the user settings
     * @param saveAsDefault Whether to store the inserted settings as the current user's default
     * @return the user settings (in the db) matching the given ones
     * @throws Exception
     */
    public CUnitSett insertUnitSettings(CUnitSett cUserSett, CUnitSett cConfigSett,
            boolean saveAsDefault)
            throws Exception {
        
        CUnitSett inserted = null;
        try {
            m_Semaphore.acquire();
            inserted = m_ResourceProxy.insertUnitSettings(cUserSett);

            if (inserted != null) {
                if (m_UserSettings != null) {
                    m_UserSettings.add(inserted);
                }
            }
             if (cConfigSett != null) {
             if (inserted != null) {
             // The configuration setting is linked to the ID the server assigned to the inserted
             // user setting. It is stored only if that insert succeeded.
             cConfigSett.setReferenceSetting(inserted.getSettingId());
             CUnitSett inserted2  = m_ResourceProxy.insertUnitSettings(cConfigSett);
                 if (inserted2 != null) {
                     if (m_ConfigSettings != null) {
                         m_ConfigSettings.add(inserted2);
                     }
                 }
             }
             }

            if (saveAsDefault && m_CUser != null && inserted != null) {

                CPerson person = m_CUser.getCPerson();
                // Attribute type 71 holds the person's default setting ID. It is updated if
                // present and created otherwise, and the cached person is then refreshed with the
                // result.
                PersonAttrib oldAtt = person.getAttrib(CPerson.AT_DEFAULT_UNIT_SETTING_ID);
                PersonAttrib newAtt = null;

                if (oldAtt == null) {
                    // insert new attribute
                    newAtt = new PersonAttrib();
                    newAtt.setAttribType(71);
                    newAtt.setPersonID(person.getPersonID());
                    newAtt.setUpdatedBy(person.getPersonID());
                    newAtt.setIntValue(inserted.getSettingId());
                    newAtt = m_ResourceProxy.insertPersonAttrib(newAtt);
                } else {
                    // update old attribute
                    newAtt = new PersonAttrib(oldAtt);
                    newAtt.setUpdatedBy(person.getPersonID());
                    newAtt.setIntValue(inserted.getSettingId());
                    newAtt = m_ResourceProxy.updatePersonAttrib(oldAtt, newAtt);
                }
                person.replaceAttrib(newAtt);
            }

        } finally {
            m_Semaphore.release();
        }
        return inserted;
    }

    /**
     * Updates a setting as deleted in the database. Also deletes any possible
     * linked configuration settings.
     *
     * @param userSett The setting to be deleted
     * @throws Exception
     */
    public void deleteUnitSettings(CUnitSett userSett)
            throws Exception {
        try {
            m_Semaphore.acquire();

            // The original ID is captured first because linked configuration settings reference
            // it. They are matched through attribute 2 in the cached m_ConfigSettings, so settings
            // not yet loaded locally are not deleted.
            int origId = userSett.getSettingId();

            // delete setting
            UnitSett copy = new UnitSett(userSett.getUnitSettings());
            // Deletion is a status 3 update on a copy. The file and data are copied across so the
            // update keeps them unchanged.
            copy.setStatus(3);
            CUnitSett delUserSett = new CUnitSett(copy);
            delUserSett.setSettingsFile(userSett.getSettingsFile());
            delUserSett.setData(userSett.getData());
            m_ResourceProxy.updateUnitSettings(userSett, delUserSett);

            // delete referenced (linked) configuration settings 
            if (m_ConfigSettings != null) {
                for (CUnitSett conf : m_ConfigSettings) {
                    int refId = conf.getAttrIntVal(CUnitSett.AT_REFERENCE_SETT_ID);
                    if (refId == origId) {
                        UnitSett confCopy = new UnitSett(conf.getUnitSettings());
                        confCopy.setStatus(3);
                        CUnitSett delRefSett
                                = new CUnitSett(confCopy);
                        delRefSett.setSettingsFile(conf.getSettingsFile());
                        delRefSett.setData(conf.getData());
                        m_ResourceProxy.updateUnitSettings(conf, delRefSett);                   

                    }
                }
            }

        } finally {
            m_Semaphore.release();
        }
    }

    /**
     * Updates specified unit settings.
     *
     * @param oldSettings Old unit setting to be updated
     * @param newSettings New information for unit setting
     * @throws Exception
     */
    public void updateUnitSettings(CUnitSett oldSettings, CUnitSett newSettings) throws Exception {
        try {
            m_Semaphore.acquire();
            m_ResourceProxy.updateUnitSettings(oldSettings, newSettings);
        } finally {
            m_Semaphore.release();
        }
    }

    /**
     * Returns all units that can get a new firmware version
     *
     * @return All dental units connected to the server
     */
    public LinkedList<UpdatableUnit> getUpdatableUnits() {
        if (this.m_UpdatableUnits == null) {
            retrieveUpdatableUnits();
        }
        return m_UpdatableUnits;
    }

    /**
     * Updates the list of units that can get a new firmware version
     *
     * @return All dental units connected to the server
     */
    public LinkedList<UpdatableUnit> getUpdatableUnitsFromDB() {
        m_Versions.clear();
        retrieveUpdatableUnits();
        return m_UpdatableUnits;
    }

    /**
     * Units are derived from the cached device list, not fetched from the server. Only device
     * types 2, 3 and 4 with status 2, 3 or 6 are included.
     */
    private void retrieveUpdatableUnits() {

        m_UpdatableUnits = new LinkedList<UpdatableUnit>();

        for (CDevice device : m_CDevices) {

            int status = device.getDeviceStatus();
            // only device types 2, 3 and 4 with status 2, 3 or 6 can be updated
            if (device.getDeviceType() == 2
                    || device.getDeviceType() == 3
                    || device.getDeviceType() == 4) {
                if (status == 2
                        || status == 3
                        || status == 6) {
                    int unitID = device.getDeviceID();
                    String name = device.getDeviceName();
                    int port = 6811; // TCP port, default value
                    String IP = "";
                    StringTokenizer st = new StringTokenizer(device.getIpAddress(), ":");
                    if (st.hasMoreTokens()) {
                        // first token is IP address
                        IP = st.nextToken();
                        if (st.hasMoreTokens()) {
                            port = Integer.valueOf(st.nextToken());
                        }
                    }
                    String version = device.getFirmwareVersion();
                    if (!m_Versions.contains(version)) {
                        m_Versions.add(version);
                    }
                    // The color index is the version's position in first-seen order. Example:
                    // versions A, B, A give indexes 0, 1, 0.
                    int iColor = m_Versions.indexOf(version);
                    UpdatableUnit updatable = new UpdatableUnit(unitID, name, IP, port,
                            version, iColor, false, Unit.UnitTypes.getDentalUnitTypeByCode(device.getDeviceSubType()));
                    m_UpdatableUnits.add(updatable);
                }
            }
        }
    }

    /**
     * Retrieves one monitoring floor plan image (room image) from the database
     *
     * @param number ID of the floor plan
     * @return The image, or null if there is none
     * @throws RemoteException
     * @throws IOException
     * @throws Exception
     */
    public BufferedImage getFloorPlanImage(int number) throws RemoteException,
            IOException, Exception {
        byte[] arr = m_ResourceProxy.getFloorPlanImage(number);
        if (arr == null) {
            return null;
        }
        Image i = Toolkit.getDefaultToolkit().createImage(arr);
        return ScalableImage.toBufferedImage(i);
    }

    /**
     * Check if there is a image in the database
     *
     * @param number ID of the floor plan
     * @return True, if such an image exists
     * @throws RemoteException
     * @throws IOException
     * @throws Exception
     */
    public boolean floorPlanImageExists(int number) throws RemoteException,
            IOException, Exception {

        return m_ResourceProxy.floorPlanImageExists(number);
    }

    /**
     * Returns the name of the floor plan image
     *
     * @param number ID of the floor plan
     * @return Name of the floor plan
     */
    public String getFloorPlanImageName(int number) {
        String name = null;
        // Any lookup failure falls back to a generated name. Example: plan 3 becomes "Plan 3".
        try {
            name = m_ResourceProxy.getFloorPlanName(number);
        } catch (RemoteException e) {
        } catch (Exception e) {
        }
        if (name == null) {
            name = "Plan " + Integer.toString(number);
        }

        return name;
    }

    /**
     * Retrieves the photograph of a person from the database
     *
     * @param personID ID of the person
     * @return The photo, or null if none was found
     */
    public BufferedImage getUserPhoto(int personID) {
        if (m_ImagingProxy == null) {
            return null;
        }

        BufferedImage bi = null;
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setImageType(4);
        imageInfo.setImageSubType(10);
        imageInfo.setPatientID(personID);
        try {
            boolean getPixels = true;
            boolean resetImageArr = true;
            boolean getThumbnail = false;
            CImage cimage = null;
            // The photo is fetched as image type 4, subtype 10, with the person ID in the patient
            // field. Any failure yields null.
            cimage = m_ImagingProxy.getCImage(imageInfo, getPixels, getThumbnail);

            if (cimage != null) {
                CDecodedImage cdimage = new CDecodedImage(cimage);
                cdimage.decode(getPixels);
                boolean readOnly = true;
                bi = cdimage.getDisplayImage(readOnly);
            }
        } catch (Exception ignored) {
        }
        return bi;
    }

    /**
     * Gets all information pages of a certain device type. Searches the table information_ pages
     * for all kinds of diagnostic information pages relevant specifically to the current locale.
     *
     * @param devType The type of the dental unit
     * @return A list of information pages
     */
    public LinkedList<InfoPage> getInfoPages(int devType) {
        LinkedList<InfoPage> pages = null;
        try {
            m_Semaphore.acquire();
            Locale locale = RxRes.getLocale();
            pages = m_ResourceProxy.getInfoPages(locale.getLanguage(), devType);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("MonitoringPoll: getInfoPages(): ", e);
        } finally {
            m_Semaphore.release();
        }

        return pages;
    }

    /**
     * Inserts a diagnostic event to the DentalUnitEvents table
     *
     *
     * @param event the diagnostic event to insert
     * @throws Exception Exception on database error
     */
    public void insertDiagnosticEvent(DiagnosticEvent event) throws Exception {
        try {
            m_Semaphore.acquire();
            m_ResourceProxy.insertDiagnosticEvent(event);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("MonitoringPoll: insertDiagnosticEvent(): ", e);
            throw e;
        } finally {
            m_Semaphore.release();
        }
    }

    /**
     * Queries ergonomics control unit event data from the database
     *
     * @return the events, or an empty list on error
     */
    public LinkedList<ErgoEvent> getErgoEvents(int unitID, long lowTime, long highTime) {
        LinkedList<ErgoEvent> events = null;
        try {
            m_Semaphore.acquire();
            events = m_ResourceProxy.getErgoEvents(unitID, lowTime, highTime);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("MonitoringPoll: getErgoEvents(): ", e);

        } finally {
            m_Semaphore.release();
        }
        if (events == null) {
            events = new LinkedList<ErgoEvent>();
        }
        return events;
    }

    /**
     * Returns latest disinfection events for dental unit.
     *
     * @param unitID device ID of the dental unit
     * @return the events, or an empty list on error
     */
    public synchronized LinkedList<DiagnosticEvent> getCleaningEvents(int unitID) {
        LinkedList<DiagnosticEvent> events = null;
        try {
            m_Semaphore.acquire();
            DiagnosticEvent event = new DiagnosticEvent();

            event.setDeviceID(unitID);
            events = m_ResourceProxy.getLatestCleaningEvents(event);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("MonitoringPoll: getErgoEvents(): ", e);
        } finally {
            m_Semaphore.release();
        }
        if (events == null) {
            events = new LinkedList<DiagnosticEvent>();
        }

        return events;
    }

    /**
     * Get latest disinfection events for unit and returns their times as text,
     * keyed by waterline cleaning state.
     * 
     * @param unitID
     * @return map from WCS_INSTRUMENT, WCS_ALL and WCS_SUCTION to the event time text
     */
    public HashMap<Integer, String> getFlushTexts(int unitID) {

        HashMap<Integer, String> unitFlushingTimes = new HashMap<Integer, String>();

        String strInstr = "";
        String strAll = "";
        String strSuction = "";

        try {
            LinkedList<DiagnosticEvent> flushEvents = getCleaningEvents(unitID);
            if (flushEvents != null) {
                // Events are assigned in list order, so for each category the last matching event
                // in the list wins. Categories with no event map to an empty string.
                for (DiagnosticEvent ev : flushEvents) {

                    if (ev.getDiagnosticCode() == PlanmecaCompactUnitFlushStates.FLUSH_INSTR_FLUSH_END_WAIT_ACK.getCode()
                            || ev.getDiagnosticCode() == DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_FINISHED.getCode()
                            || ev.getDiagnosticCode() == DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_FINISHED.getCode()
                            || ev.getDiagnosticCode() == DentalUnitEvent.CleaningEventTypes.FLUSH_AUTO_FINISHED.getCode()) {
                        strInstr = getEventTimeAsString(ev);

                    } else if (ev.getDiagnosticCode() == PlanmecaCompactUnitFlushStates.FLUSH_WCS_FAILED_WAIT_ACK.getCode()
                            || ev.getDiagnosticCode() == PlanmecaCompactUnitFlushStates.FLUSH_WCS_PASSED_WAIT_ACK.getCode()
                            || ev.getDiagnosticCode() == DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_FINISHED.getCode()
                            || ev.getDiagnosticCode() == DentalUnitEvent.CleaningEventTypes.FLUSH_DUWL_FINISHED.getCode()
                            || ev.getDiagnosticCode() == DentalUnitEvent.CleaningEventTypes.WATERLINE_CLEANING_FINISHED.getCode()) {

                        strAll = getEventTimeAsString(ev);                       

                    } else if (ev.getDiagnosticCode() == DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_FINISHED.getCode()) {
                        strSuction = getEventTimeAsString(ev);
                    }
                }
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("MonitoringPoll: getFlushTexts: ", e);
        }

        unitFlushingTimes.put(WCS_ALL, strAll);
        unitFlushingTimes.put(WCS_INSTRUMENT, strInstr);
        unitFlushingTimes.put(WCS_SUCTION, strSuction);

        return unitFlushingTimes;
    }

    /**
     * Returns event date and time as formatted text.
     * 
     * @param event
     * @return the formatted date and time, or an empty string
     */
    private String getEventTimeAsString(DiagnosticEvent event) {
        if (event == null) {
            return "";
        }

        String dateTime = "";

        int date = event.getEventDate();
        // A date or time of 0 or below is left out. The date is followed by two spaces when
        // present.
        if (date > 0) {
            dateTime += RxTimeTools.formatDate(date) + "  ";
        }
        int time = event.getEventTime();
        if (time > 0) {
            dateTime += RxTimeTools.formatTime(time);
        }

        return dateTime;
    }
}
