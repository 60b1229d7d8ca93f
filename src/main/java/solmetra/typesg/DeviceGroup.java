/*
 * Holds one named device group as group ID, history ID, status, name and description, with a dirty
 * flag that each setter raises and only setClean lowers. The copy constructor and isEqual cover
 * the five data fields numbered by the IDX_ constants but skip the flag, so copies start clean and
 * dirtiness never affects equality.
 */
package solmetra.typesg;

import java.io.Serializable;

/**
 * A named group of devices
 * 
 */
public class DeviceGroup implements Serializable 
{
	/**
	 * Starts false and is serialized with the object, since it is not transient.
	 */
	private boolean m_bIsDirty = false;

	protected int m_nGroupID;
	protected int m_nHistoryID;
	/**
	 * Defaults to 1, while the other int fields start at 0.
	 */
	protected int m_nStatus = 1;
	protected String m_strGroupName;
	/**
	 * Length figures only; setGroupName and setDescription store strings without checking them.
	 */
	public static final short LEN_GroupName = 100;
	protected String m_strDescription;
	public static final short LEN_Description = 100;

	
	// Constructors
	public DeviceGroup()
	{
	
	}
	
	/**
	 * Devicegroup must not be null. Null strings stay null and the others are copied into new
	 * String objects.
	 */
	public DeviceGroup(DeviceGroup	devicegroup)
	{
		m_nGroupID = devicegroup.m_nGroupID;
		m_nHistoryID = devicegroup.m_nHistoryID;
		m_nStatus = devicegroup.m_nStatus;
		if (devicegroup.m_strGroupName != null)
			m_strGroupName = new String(devicegroup.m_strGroupName);
	
		if (devicegroup.m_strDescription != null)
			m_strDescription = new String(devicegroup.m_strDescription);
	
		return;
	}
	
	
	// Index constants
	public static final short IDX_GroupID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_GroupName = 3;
	public static final short IDX_Description = 4;
	/**
	 * Matches the five indexes 0 to 4, in declaration order.
	 */
	public static final short NUM_FIELDS = 5;

	
	
	/** Compares all data members and returns true if all fields are equal */
	public boolean isEqual(DeviceGroup	devicegroup)
	{
		// Returns false at the first differing int, checking the strings only after all three ints
		// match; the argument must not be null.
		if (devicegroup.m_nGroupID != m_nGroupID)
			return false;

		if (devicegroup.m_nHistoryID != m_nHistoryID)
			return false;

		if (devicegroup.m_nStatus != m_nStatus)
			return false;

		// A name that is null on one side only gives false, for example null against "Lobby"; both
		// null passes on to the description check.
		if (devicegroup.m_strGroupName != null && m_strGroupName == null ||
			devicegroup.m_strGroupName == null && m_strGroupName !=null)
			return false;
		if (devicegroup.m_strGroupName != null && devicegroup.m_strGroupName.equals(m_strGroupName) != true)
			return false;
		
		if (devicegroup.m_strDescription != null && m_strDescription == null ||
			devicegroup.m_strDescription == null && m_strDescription !=null)
			return false;
		if (devicegroup.m_strDescription != null && devicegroup.m_strDescription.equals(m_strDescription) != true)
			return false;
		
		return true;
	}	
	

	
	
	// Dirtiness handling
	public boolean isDirty()
	{
		return m_bIsDirty;
	}
	
	public void setClean()
	{
		m_bIsDirty = false;
		return;
	}
	// EndDirtiness handling

	
	
	// Getters and setters
	public int getGroupID()  // Group identifier
	{
		return m_nGroupID;
	}

	public void setGroupID(int nGroupID)   // Group identifier
	{
		m_nGroupID = nGroupID;
		m_bIsDirty = true;
		return;
	}

	/**
	 * Unboxing a null Integer throws NullPointerException before anything is stored.
	 */
	public void setGroupID(Integer nGroupID)   // // Group identifier
	{
		m_nGroupID = nGroupID;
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


	public String getGroupName()   // Group name
	{
		return m_strGroupName;
	}

	/**
	 * Keeps the given reference and raises the flag even when the name is unchanged.
	 */
	public void setGroupName(String strGroupName)   // // Group name
	{
		m_strGroupName = strGroupName;
		m_bIsDirty = true;
		return;
	}


	public String getDescription()   // Group description
	{
		return m_strDescription;
	}

	public void setDescription(String strDescription)   // // Group description
	{
		m_strDescription = strDescription;
		m_bIsDirty = true;
		return;
	}


}
