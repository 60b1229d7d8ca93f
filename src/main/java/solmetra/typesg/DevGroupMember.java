package solmetra.typesg;

import java.io.Serializable;

/**
 * Creates a domain object containing a mapping of Group IDs to Device IDs
 * 
 */
public class DevGroupMember implements Serializable 
{
	private boolean m_bIsDirty = false;

	protected int m_nMemberID;
	protected int m_nHistoryID;
	protected int m_nStatus = 1;
	protected int m_nDeviceID;
	protected int m_nGroupID;

	
	// Constructors
	public DevGroupMember()
	{
	
	}
	
	public DevGroupMember(DevGroupMember	devgroupmember)
	{
		m_nMemberID = devgroupmember.m_nMemberID;
		m_nHistoryID = devgroupmember.m_nHistoryID;
		m_nStatus = devgroupmember.m_nStatus;
		m_nDeviceID = devgroupmember.m_nDeviceID;
		m_nGroupID = devgroupmember.m_nGroupID;
		
		return;
	}
	
	
	// Index constants
	public static final short IDX_MemberID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_DeviceID = 3;
	public static final short IDX_GroupID = 4;
	public static final short NUM_FIELDS = 5;

	
	
	/** Compares all data members and returns true if all fields are equal */
	public boolean isEqual(DevGroupMember	devgroupmember)
	{
		if (devgroupmember.m_nMemberID != m_nMemberID)
			return false;

		if (devgroupmember.m_nHistoryID != m_nHistoryID)
			return false;

		if (devgroupmember.m_nStatus != m_nStatus)
			return false;

		if (devgroupmember.m_nDeviceID != m_nDeviceID)
			return false;

		if (devgroupmember.m_nGroupID != m_nGroupID)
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
	public int getMemberID()  // Member identifier
	{
		return m_nMemberID;
	}

	public void setMemberID(int nMemberID)   // Member identifier
	{
		m_nMemberID = nMemberID;
		m_bIsDirty = true;
		return;
	}

	public void setMemberID(Integer nMemberID)   // // Member identifier
	{
		m_nMemberID = nMemberID;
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


	public int getDeviceID()   // Device identifier
	{
		return m_nDeviceID;
	}

	public void setDeviceID(int nDeviceID)   // Device identifier
	{
		m_nDeviceID = nDeviceID;
		m_bIsDirty = true;
		return;
	}

	public void setDeviceID(Integer nDeviceID)   // // Device identifier
	{
		m_nDeviceID = nDeviceID;
		m_bIsDirty = true;
		return;
	}


	public int getGroupID()   // Device Group identifier
	{
		return m_nGroupID;
	}

	public void setGroupID(int nGroupID)   // Device Group identifier
	{
		m_nGroupID = nGroupID;
		m_bIsDirty = true;
		return;
	}

	public void setGroupID(Integer nGroupID)   // // Device Group identifier
	{
		m_nGroupID = nGroupID;
		m_bIsDirty = true;
		return;
	}


}
