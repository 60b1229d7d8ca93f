/*
 * Wraps a Device record with runtime state the record does not hold: a status code, x and y
 * values, the last error code, the current operation and its end time, firmware upgrade progress
 * with its timestamp, group memberships, and a list of named sub-devices with their own progress
 * and status. Record fields are read and written by delegating to the wrapped Device. The copy
 * constructor and cloneStatus build new strings and new SubDevice objects, so progress changes on
 * one device do not reach the other's sub-devices. Entering firmware upgrade status resets the
 * upgrade progress and empties the sub-device list.
 */
package solmetra.types;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import ralradex.tools.RxTimeTools;

import solmetra.typesg.DevGroupMember;
import solmetra.typesg.Device;

public class CDevice implements Serializable {
	/**
	 * Status codes; STATUS_LAST is one past the highest valid code and serves as the exclusive
	 * upper bound when a status is validated.
	 */
	public static final int			STATUS_UNKNOWN 				= 0;
	public static final int         STATUS_NO_CONNECTION        = 1;
	public static final int			STATUS_OK					= 2;
	public static final int			STATUS_ERROR				= 3;
	public static final int			STATUS_USER_LOGGED_IN		= 4;
	public static final int			STATUS_PATIENT_SELECTED		= 5;
	public static final int			STATUS_TRIGGERED			= 6;
	public static final int			STATUS_FIRMWARE_UPGRADE		= 7;
	protected static final int      STATUS_LAST                 = 8;
	
	public static final int			TYPE_PC						= 1;
	public static final int			TYPE_UNIT					= 2;
	public static final int			TYPE_XRAY					= 3;
	public static final int			TYPE_MILL      				= 4;

	public static final int			SUBTYPE_INTRAORAL			= 1;
	public static final int			SUBTYPE_PANORAMIC			= 2;

	/**
	 * Wrapped record; the ID, room, type, name, address, serial number and firmware accessors
	 * below delegate to it.
	 */
	protected Device				m_Device;
	protected int					m_nStatus;
	protected int					m_nX;
	protected int					m_nY;

	protected String                m_deviceStringId            = "";
	protected String                m_currentOperation      	= "";           // Current operation.
	protected int                   m_currentOperationEndTime	= 0;            // Operation end time.
	
	/**
	 * -1 means no progress reported yet; it is set to -1 again when the device newly enters
	 * firmware upgrade status.
	 */
	protected int                   m_upgradeProgress			= -1;			// Progress bar value.
	protected String                m_upgradeStatus				= "";			// Current upgrade status text.
	/**
	 * Written only by setProgressBarValue, each time a value in range is stored.
	 */
	private long                    m_upgradeLastTimeStamp		= 0;			// Upgrade status timestamp
	
	protected int                   m_lastErrorCode				= 0;	

	/**
	 * Null until setGroupMemberships is called; each membership query treats null as having no
	 * memberships.
	 */
	private LinkedList <DevGroupMember> m_GroupMemberships;

	/**
	 * The update methods change an existing entry with the same name before adding one, so each
	 * name appears once.
	 */
	private LinkedList<SubDevice>	m_subDevices = new LinkedList<SubDevice>();

	public CDevice() {
		m_Device = new Device();
	}

	/**
	 * The membership list is a new list holding the same member objects. Sub-devices are rebuilt
	 * through copySubDevices and merged into this device's empty list.
	 */
	public CDevice(CDevice device) {
		m_Device = new Device(device.m_Device);
		m_nStatus = device.m_nStatus;
		m_nX = device.m_nX;
		m_nY = device.m_nY;
		
		m_lastErrorCode = device.m_lastErrorCode;
		
		m_deviceStringId = new String(device.m_deviceStringId);
		m_currentOperation = new String(device.m_currentOperation);
		m_currentOperationEndTime = device.m_currentOperationEndTime;
		if (device.m_GroupMemberships != null) {
			m_GroupMemberships = new LinkedList<>(device.m_GroupMemberships);			
		}
		
		m_upgradeProgress = device.m_upgradeProgress;
		m_upgradeStatus = new String(device.m_upgradeStatus);
		m_upgradeLastTimeStamp = device.m_upgradeLastTimeStamp;
		
		updateSubDevices(device.copySubDevices());
	}

	public CDevice(Device device) {
		m_Device = device;
	}

	/**
	 * Status values outside 1..7 become STATUS_UNKNOWN; for example both 8 (STATUS_LAST) and -1
	 * store 0.
	 */
	public CDevice(Device device, int nStatus) {
		m_Device = device;
		if (nStatus > 0 && nStatus < STATUS_LAST)
			m_nStatus = nStatus;
		else
			m_nStatus = STATUS_UNKNOWN;
	}

	/**
	 * Compares only the wrapped record, status, x and y; operation, error code, upgrade progress,
	 * memberships and sub-devices do not affect the result.
	 */
	public boolean isEqual(CDevice cdevice) {
		if (!m_Device.isEqual(cdevice.m_Device))
			return false;

		if (m_nStatus != cdevice.m_nStatus)
			return false;

		if (m_nX != cdevice.m_nX)
			return false;

		if (m_nY != cdevice.m_nY)
			return false;

		return true;
	}
	
	/**
	 * Builds new SubDevice objects with the same name, progress and status, so the returned list
	 * is independent of this device's list.
	 */
	public LinkedList<SubDevice> copySubDevices() {
		
		LinkedList<SubDevice>  devices = new LinkedList<>();
		for (SubDevice sub : m_subDevices) {
			SubDevice dev = new SubDevice(sub.getName());
			dev.setProgressBarValue(sub.getProgressBarValue());
            dev.setProgressStatus(sub.getProgressStatus());
            devices.add(dev);
		}
		return devices;
	}

	
	public void updateSubDevices(LinkedList<SubDevice> subdevices) {

		for (SubDevice dev:subdevices)
			updateSubDevice(dev);
	}


	/**
	 * On a name match the existing entry takes the given progress and status and the given object
	 * is not kept; with no match the given object itself is added.
	 */
	public void updateSubDevice(SubDevice subdev) {

		for (SubDevice d:m_subDevices) {
			if (d.m_devName.equals(subdev.m_devName) ) {
				d.setProgressBarValue(subdev.getProgressBarValue());
				d.setProgressStatus(subdev.getProgressStatus());
				return;
			}
		}

		m_subDevices.add(subdev);
	}

		
	/**
	 * Same name matching as above, using the values directly; a new entry is created when no
	 * sub-device has this name.
	 */
	public void updateSubDevice(String devName, int progressbarValue, String status) {
		
		for (SubDevice d:m_subDevices) {
			if (d.m_devName.equals(devName) ) {
				d.setProgressBarValue(progressbarValue);				
				d.setProgressStatus(status);
				return;
			}
		}
		
		SubDevice newSubDevice = new SubDevice(devName, progressbarValue, status);
		m_subDevices.add(newSubDevice);
	}
	
	public void removeSubDevice(String devName) {

		// Removing through the iterator allows removal during the loop; every entry with the name
		// is removed.
		Iterator <SubDevice>iter  = m_subDevices.iterator();
		while(iter.hasNext()) {
			SubDevice dev = iter.next();
			if (dev.getName().equals(devName)) {
				iter.remove();
				System.out.println("SubDevice removed : "+devName);
			}
		}
	}


	/**
	 * Accepts 0..100 inclusive and stamps the update time; any other value throws and leaves the
	 * progress and timestamp unchanged.
	 */
	public void setProgressBarValue(int value) {		
		if ((value >= 0) && (value <= 100)) {
			m_upgradeProgress = value;
			m_upgradeLastTimeStamp = RxTimeTools.getDateTime();
		} else {
			throw new IllegalArgumentException("Progressbar value needs to be between 0 - 100");
		}

	}

	public int getProgressBarValue() {

		return m_upgradeProgress;

	}

	public void setProgressStatus(String status) {

		m_upgradeStatus = status;
	}

	public String getProgressStatus() {

		return m_upgradeStatus;
	}

	/**
	 * Copies the runtime status but not the wrapped record, x, y, string ID, memberships or
	 * upgrade timestamp. Sub-devices are merged by name, so entries that exist only on this device
	 * are kept.
	 */
	public void cloneStatus(CDevice otherDeviceThatStatusToClone) {

		m_nStatus = otherDeviceThatStatusToClone.m_nStatus;
		m_lastErrorCode = otherDeviceThatStatusToClone.m_lastErrorCode;
		
		m_currentOperationEndTime = otherDeviceThatStatusToClone.m_currentOperationEndTime;
		m_currentOperation = new String(otherDeviceThatStatusToClone.m_currentOperation);
		m_upgradeProgress = otherDeviceThatStatusToClone.m_upgradeProgress;
		m_upgradeStatus = new String(otherDeviceThatStatusToClone.m_upgradeStatus);
		updateSubDevices(otherDeviceThatStatusToClone.copySubDevices());
	}
	

	public void setDevice(Device device) {
		m_Device = device;
	}

	public Device getDevice() {
		return m_Device;
	}

	public void setDeviceStatus(int status) {
		
		// Only a change into firmware upgrade from another status resets the progress to -1,
		// clears the status text and drops all sub-devices; setting the same status again keeps
		// them.
		if (status == STATUS_FIRMWARE_UPGRADE) {
			if (m_nStatus != CDevice.STATUS_FIRMWARE_UPGRADE) {
				m_upgradeProgress = -1;
				m_upgradeStatus = "";

				m_subDevices.clear();	 // Clear old progressbars								
			}
		}

		// The reset above happens before validation; out of range values, including 0 and 8, store
		// STATUS_UNKNOWN.
		if (status > STATUS_UNKNOWN && status < STATUS_LAST)
			m_nStatus = status;
		else
			m_nStatus = STATUS_UNKNOWN;
	}

	public void setDeviceStatus(int status, int errorCode) {
		setDeviceStatus(status);
		
		// The error code is kept only with STATUS_ERROR; any other status clears it to 0.
		if (status == STATUS_ERROR)
			m_lastErrorCode = errorCode;
		else
			m_lastErrorCode = 0;
	}
	
	public int getDeviceStatus() {
		return m_nStatus;
	}

	public void setDeviceStringId(String errorStringId) {

		m_deviceStringId = errorStringId;
	}

	
	public String getDeviceOperation() {
		return m_currentOperation;
	}

	public void setDeviceOperation(String currentOperation) {
		m_currentOperation = currentOperation;

	}

	public int getDeviceOperationEndTime() {
		return m_currentOperationEndTime;
	}


	public void setDeviceOperationEndTime(int operationEndTime) {
		m_currentOperationEndTime = operationEndTime;
	}

	public String getDeviceStringId() {
		return m_deviceStringId;
	}
	
	public int getLastErrorCode() {
		return m_lastErrorCode;
	}
	

	public void setX(int nX) {
		m_nX = nX;
	}

	public int getX() {
		return m_nX;
	}

	public void setY(int nY) {
		m_nY = nY;
	}

	public int getY() {
		return m_nY;
	}

	public LinkedList<DevGroupMember> getGroupMemberships() {
		return m_GroupMemberships;
	}
	
	
	/**
	 * True only if at least one membership has status 1; a list whose entries all have other
	 * statuses gives false.
	 */
	public boolean hasGroupMemberships() {
		if (m_GroupMemberships == null || m_GroupMemberships.size() == 0)
			return false;
		
		for (DevGroupMember member:m_GroupMemberships)
			if (member.getStatus() == 1)
				return true;

		return false;
	}

	public void setGroupMemberships(LinkedList<DevGroupMember> groupMemberships) {
		m_GroupMemberships = groupMemberships;
	}
	
	public boolean isMember(int groupID) {
		if (m_GroupMemberships == null)
			return false;
		
	    for (DevGroupMember membership:m_GroupMemberships)
	    	if ( (membership.getStatus() == 1) && membership.getGroupID() == groupID) 
	    	    return true;
		
		return false;
	}

	
	/**
	 * Returns the first membership for the group that has status 1; a matching group with any
	 * other status is skipped, giving null.
	 */
	public DevGroupMember getMembership(int groupID) {
		if (m_GroupMemberships == null)
			return null;
		
	    for (DevGroupMember membership:m_GroupMemberships)
	    	if (membership.getGroupID() == groupID && membership.getStatus() == 1) 
	    	    return membership;
		
		return null;
	}
		
		

	public int getDeviceID() {
		return m_Device.getDeviceID();
	}

	public int getRoomID() {
		return m_Device.getRoomID();
	}

	public void setRoomID(int roomID) {
		m_Device.setRoomID(roomID);
	}

	public int getDeviceType() {
		return m_Device.getDeviceType();
	}

	public void setDeviceType(int nDeviceType) {
		m_Device.setDeviceType(nDeviceType);
	}

	public int getDeviceSubType() {
		return m_Device.getDeviceSubType();
	}

	public void setDeviceSubType(int nDeviceSubType) {
		m_Device.setDeviceSubType(nDeviceSubType);
	}

	public String getDeviceName() {
		return m_Device.getDeviceName();
	}

	public void setDeviceName(String pszDeviceName) {
		m_Device.setDeviceName(pszDeviceName);
	}

	public String getIpAddress() {
		return m_Device.getIpAddress();
	}

	public void setIpAddress(String pszIpAddress) {
		m_Device.setIpAddress(pszIpAddress);
	}

	/**
	 * A missing serial number is returned as an empty string, so callers never get null from here.
	 */
	public String getSerialNumber() {
		String serNo = m_Device.getSerialNumber();
		if (serNo == null)
			serNo = "";
		return serNo;
	}

	public void setSerialNumber(String pszSerialNumber) {
		m_Device.setSerialNumber(pszSerialNumber);
	}

	public String getFirmwareVersion() {
		String ver = m_Device.getFirmwareVer();
		
		// With no stored version, PC devices report an empty string and every other type reports
		// the "?.?.?.?" placeholder.
		if (ver==null){
			if (m_Device.getDeviceType()==CDevice.TYPE_PC) {
				ver = "";
			} else {
				ver = "?.?.?.?";
			}
		}
		return ver;
	}

	public void setFirmwareVersion(String pszFirmwareVersion) {
		m_Device.setFirmwareVer(pszFirmwareVersion);
	}


	//--- Timestamp of the last progress bar update
	//===============================
	public long getUpgradeTime() {
		return  m_upgradeLastTimeStamp;
	}
	
	// Subdevice class
	public class SubDevice implements Serializable {
		
		private final String m_devName;
		private int m_progress;
		private String m_status;

		/**
		 * A new entry starts at progress 0 with an empty status text.
		 */
		public SubDevice(String name) {
			m_devName = name;
			m_progress = 0;
			m_status = "";
		}
		
		public SubDevice(String name, int progress, String status) {
			m_devName = name;
			m_progress = progress;
			m_status = status;
		}

		public String getName() {
			return getDevName();
		}

		/**
		 * Accepts 0..100 inclusive; out of range values throw and leave the progress unchanged.
		 */
		public void setProgressBarValue(int progress) {
			if ((progress >= 0) && (progress <= 100))
				m_progress = progress;
			else 
				throw new IllegalArgumentException("Progressbar value needs to be between 0 - 100");  
		}

		
		public int getProgressBarValue() {
			return m_progress;
		}

		public void setProgressStatus(String status) {
			m_status = status;
		}

		public String getProgressStatus() {
			return m_status;
		}

		public String getDevName() {
			return m_devName;
		}
	}
}
