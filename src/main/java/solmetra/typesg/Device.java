/*
 * Holds one device record as plain fields (identifiers, status, last-write user, date and time,
 * room, type and subtype) plus four strings, and tracks whether any setter has run since
 * construction or the last setClean. Every setter writes its field and raises the dirty flag,
 * while getters, the copy constructor and isEqual leave the flag alone. A caller can load values,
 * call setClean, and later ask isDirty whether anything was set. The copy constructor and isEqual
 * both work field by field over the same thirteen values that the IDX_ constants number from 0 to
 * 12.
 */
package solmetra.typesg;

import java.io.Serializable;

/**
 * A device with its room, type, name, address, serial number and firmware version
 * 
 */
public class Device implements Serializable 
{
	/**
	 * Not a data field: the copy constructor does not copy it and isEqual does not compare it.
	 * Being neither static nor transient, it is written out with the object when serialized.
	 */
	private boolean m_bIsDirty = false;

	protected int m_nDeviceID;
	protected int m_nHistoryID;
	/**
	 * Starts at 1, unlike the other int fields, which start at 0, and the strings, which start at
	 * null.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nRoomID;
	protected int m_nDeviceType;
	protected int m_nDeviceSubType;
	protected String m_strDeviceName;
	/**
	 * Length figure only; setDeviceName stores whatever string it is given without checking it
	 * against this value.
	 */
	public static final short LEN_DeviceName = 100;
	protected String m_strIpAddress;
	public static final short LEN_IpAddress = 100;
	protected String m_strSerialNumber;
	public static final short LEN_SerialNumber = 20;
	protected String m_strFirmwareVer;
	public static final short LEN_FirmwareVer = 20;

	
	// Constructors
	public Device()
	{
	
	}
	
	/**
	 * Copies the thirteen data fields from device, which must not be null because its fields are
	 * read at once. The dirty flag is not copied, so the new object starts clean even when device
	 * is dirty.
	 */
	public Device(Device	device)
	{
		m_nDeviceID = device.m_nDeviceID;
		m_nHistoryID = device.m_nHistoryID;
		m_nStatus = device.m_nStatus;
		m_nUpdatedBy = device.m_nUpdatedBy;
		m_nUpdatedDate = device.m_nUpdatedDate;
		m_nUpdatedTime = device.m_nUpdatedTime;
		m_nRoomID = device.m_nRoomID;
		m_nDeviceType = device.m_nDeviceType;
		m_nDeviceSubType = device.m_nDeviceSubType;
		// Null strings stay null in the copy; non-null ones become new String objects with the
		// same characters, so isEqual still treats them as equal.
		if (device.m_strDeviceName != null)
			m_strDeviceName = new String(device.m_strDeviceName);
	
		if (device.m_strIpAddress != null)
			m_strIpAddress = new String(device.m_strIpAddress);
	
		if (device.m_strSerialNumber != null)
			m_strSerialNumber = new String(device.m_strSerialNumber);
	
		if (device.m_strFirmwareVer != null)
			m_strFirmwareVer = new String(device.m_strFirmwareVer);
	
		return;
	}
	
	
	// Index constants
	public static final short IDX_DeviceID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UpdatedBy = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_RoomID = 6;
	public static final short IDX_DeviceType = 7;
	public static final short IDX_DeviceSubType = 8;
	public static final short IDX_DeviceName = 9;
	public static final short IDX_IpAddress = 10;
	public static final short IDX_SerialNumber = 11;
	public static final short IDX_FirmwareVer = 12;
	/**
	 * Equals the count of IDX_ constants, which run from 0 to 12 in the order the fields are
	 * declared.
	 */
	public static final short NUM_FIELDS = 13;

	
	
	/** Compares all data members and returns true if all fields are equal */
	public boolean isEqual(Device	device)
	{
		// Compares the nine int fields first and returns false at the first difference, then the
		// four strings. Device must not be null. The dirty flag plays no part, so a clean copy
		// equals a dirty original.
		if (device.m_nDeviceID != m_nDeviceID)
			return false;

		if (device.m_nHistoryID != m_nHistoryID)
			return false;

		if (device.m_nStatus != m_nStatus)
			return false;

		if (device.m_nUpdatedBy != m_nUpdatedBy)
			return false;

		if (device.m_nUpdatedDate != m_nUpdatedDate)
			return false;

		if (device.m_nUpdatedTime != m_nUpdatedTime)
			return false;

		if (device.m_nRoomID != m_nRoomID)
			return false;

		if (device.m_nDeviceType != m_nDeviceType)
			return false;

		if (device.m_nDeviceSubType != m_nDeviceSubType)
			return false;

		// A string that is null on one side only makes the objects unequal; when both are null the
		// equals check below is skipped and they count as equal. For example, null against "Pump"
		// gives false, while null against null passes on.
		if (device.m_strDeviceName != null && m_strDeviceName == null ||
			device.m_strDeviceName == null && m_strDeviceName !=null)
			return false;
		// Reached only when both names are non-null, so equals compares content, not identity.
		if (device.m_strDeviceName != null && device.m_strDeviceName.equals(m_strDeviceName) != true)
			return false;
		
		if (device.m_strIpAddress != null && m_strIpAddress == null ||
			device.m_strIpAddress == null && m_strIpAddress !=null)
			return false;
		if (device.m_strIpAddress != null && device.m_strIpAddress.equals(m_strIpAddress) != true)
			return false;
		
		if (device.m_strSerialNumber != null && m_strSerialNumber == null ||
			device.m_strSerialNumber == null && m_strSerialNumber !=null)
			return false;
		if (device.m_strSerialNumber != null && device.m_strSerialNumber.equals(m_strSerialNumber) != true)
			return false;
		
		if (device.m_strFirmwareVer != null && m_strFirmwareVer == null ||
			device.m_strFirmwareVer == null && m_strFirmwareVer !=null)
			return false;
		if (device.m_strFirmwareVer != null && device.m_strFirmwareVer.equals(m_strFirmwareVer) != true)
			return false;
		
		return true;
	}	
	

	
	
	// Dirtiness handling
	public boolean isDirty()
	{
		return m_bIsDirty;
	}
	
	/**
	 * The only place the flag is lowered, so isDirty stays true from the first setter call until
	 * this runs.
	 */
	public void setClean()
	{
		m_bIsDirty = false;
		return;
	}
	// EndDirtiness handling

	
	
	// Getters and setters
	public int getDeviceID()  // Device identifier
	{
		return m_nDeviceID;
	}

	public void setDeviceID(int nDeviceID)   // Device identifier
	{
		m_nDeviceID = nDeviceID;
		// Raised even when nDeviceID matches the current value, since no comparison is made.
		m_bIsDirty = true;
		return;
	}

	/**
	 * Unboxes the argument, so a null Integer throws NullPointerException before the field or the
	 * dirty flag changes.
	 */
	public void setDeviceID(Integer nDeviceID)   // // Device identifier
	{
		m_nDeviceID = nDeviceID;
		m_bIsDirty = true;
		return;
	}


	public int getHistoryID()   // Unique history  ID
	{
		return m_nHistoryID;
	}

	public void setHistoryID(int nHistoryID)   // Unique history  ID
	{
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
		return;
	}

	public void setHistoryID(Integer nHistoryID)   // // Unique history  ID
	{
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
		return;
	}


	public int getStatus()   // The item's current state
	{
		return m_nStatus;
	}

	public void setStatus(int nStatus)   // The item's current state
	{
		m_nStatus = nStatus;
		m_bIsDirty = true;
		return;
	}

	public void setStatus(Integer nStatus)   // // The item's current state
	{
		m_nStatus = nStatus;
		m_bIsDirty = true;
		return;
	}


	public int getUpdatedBy()  // User ID who made the last write
	{
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy)   // User ID who made the last write
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
		return;
	}

	public void setUpdatedBy(Integer nUpdatedBy)   // // User ID who made the last write
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
		return;
	}


	public int getUpdatedDate()  // Date of last write
	{
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nUpdatedDate)   // Date of last write
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
		return;
	}

	public void setUpdatedDate(Integer nUpdatedDate)   // // Date of last write
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
		return;
	}


	public int getUpdatedTime()  // Time of last write
	{
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nUpdatedTime)   // Time of last write
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
		return;
	}

	public void setUpdatedTime(Integer nUpdatedTime)   // // Time of last write
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
		return;
	}


	public int getRoomID()   // Room identifier
	{
		return m_nRoomID;
	}

	public void setRoomID(int nRoomID)   // Room identifier
	{
		m_nRoomID = nRoomID;
		m_bIsDirty = true;
		return;
	}

	public void setRoomID(Integer nRoomID)   // // Room identifier
	{
		m_nRoomID = nRoomID;
		m_bIsDirty = true;
		return;
	}


	public int getDeviceType()   // Device type
	{
		return m_nDeviceType;
	}

	public void setDeviceType(int nDeviceType)   // Device type
	{
		m_nDeviceType = nDeviceType;
		m_bIsDirty = true;
		return;
	}

	public void setDeviceType(Integer nDeviceType)   // // Device type
	{
		m_nDeviceType = nDeviceType;
		m_bIsDirty = true;
		return;
	}


	public int getDeviceSubType()  // Device sub type
	{
		return m_nDeviceSubType;
	}

	public void setDeviceSubType(int nDeviceSubType)   // Device sub type
	{
		m_nDeviceSubType = nDeviceSubType;
		m_bIsDirty = true;
		return;
	}

	public void setDeviceSubType(Integer nDeviceSubType)   // // Device sub type
	{
		m_nDeviceSubType = nDeviceSubType;
		m_bIsDirty = true;
		return;
	}


	public String getDeviceName()   // Name
	{
		return m_strDeviceName;
	}

	/**
	 * Stores the reference as given, null included; a null name then counts as unequal to any
	 * non-null name in isEqual.
	 */
	public void setDeviceName(String strDeviceName)   // // Name
	{
		m_strDeviceName = strDeviceName;
		m_bIsDirty = true;
		return;
	}


	public String getIpAddress()  // IP address
	{
		return m_strIpAddress;
	}

	public void setIpAddress(String strIpAddress)   // // IP address
	{
		m_strIpAddress = strIpAddress;
		m_bIsDirty = true;
		return;
	}


	public String getSerialNumber()  // Device serial number
	{
		return m_strSerialNumber;
	}

	public void setSerialNumber(String strSerialNumber)   // // Device serial number
	{
		m_strSerialNumber = strSerialNumber;
		m_bIsDirty = true;
		return;
	}


	public String getFirmwareVer()   // Firmware version
	{
		return m_strFirmwareVer;
	}

	/**
	 * Like the other string setters, keeps the given reference and does no length check against
	 * LEN_FirmwareVer.
	 */
	public void setFirmwareVer(String strFirmwareVer)   // Firmware version
	{
		m_strFirmwareVer = strFirmwareVer;
		m_bIsDirty = true;
		return;
	}


}
