package solmetra.typesg;

import java.io.Serializable;

/**
 * Device alerts handling configuration
 * 
 */
public class DeviceAlertCfg implements Serializable 
{
	private boolean m_bIsDirty = false;

	protected int m_nDeviceAlertID;
	protected int m_nHistoryID;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nStatus = 1;
	protected int m_nListenerID;
	protected int m_nDeviceType;
	protected int m_nDiagnosticCode;

	
	// Constructors
	public DeviceAlertCfg()
	{
	
	}
	
	public DeviceAlertCfg(DeviceAlertCfg	devicealertcfg)
	{
		m_nDeviceAlertID = devicealertcfg.m_nDeviceAlertID;
		m_nHistoryID = devicealertcfg.m_nHistoryID;
		m_nUpdatedBy = devicealertcfg.m_nUpdatedBy;
		m_nUpdatedDate = devicealertcfg.m_nUpdatedDate;
		m_nUpdatedTime = devicealertcfg.m_nUpdatedTime;
		m_nStatus = devicealertcfg.m_nStatus;
		m_nListenerID = devicealertcfg.m_nListenerID;
		m_nDeviceType = devicealertcfg.m_nDeviceType;
		m_nDiagnosticCode = devicealertcfg.m_nDiagnosticCode;
		
		return;
	}
	
	
	// Index constants
	public static final short IDX_DeviceAlertID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_UpdatedBy = 2;
	public static final short IDX_UpdatedDate = 3;
	public static final short IDX_UpdatedTime = 4;
	public static final short IDX_Status = 5;
	public static final short IDX_ListenerID = 6;
	public static final short IDX_DeviceType = 7;
	public static final short IDX_DiagnosticCode = 8;
	public static final short NUM_FIELDS = 9;

	
	
	/** Compares all data members and returns true if all fields are equal */
	public boolean isEqual(DeviceAlertCfg	devicealertcfg)
	{
		if (devicealertcfg.m_nDeviceAlertID != m_nDeviceAlertID)
			return false;

		if (devicealertcfg.m_nHistoryID != m_nHistoryID)
			return false;

		if (devicealertcfg.m_nUpdatedBy != m_nUpdatedBy)
			return false;

		if (devicealertcfg.m_nUpdatedDate != m_nUpdatedDate)
			return false;

		if (devicealertcfg.m_nUpdatedTime != m_nUpdatedTime)
			return false;

		if (devicealertcfg.m_nStatus != m_nStatus)
			return false;

		if (devicealertcfg.m_nListenerID != m_nListenerID)
			return false;

		if (devicealertcfg.m_nDeviceType != m_nDeviceType)
			return false;

		if (devicealertcfg.m_nDiagnosticCode != m_nDiagnosticCode)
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
	public int getDeviceAlertID()  // Identifier
	{
		return m_nDeviceAlertID;
	}

	public void setDeviceAlertID(int nDeviceAlertID)   // Identifier
	{
		m_nDeviceAlertID = nDeviceAlertID;
		m_bIsDirty = true;
		return;
	}

	public void setDeviceAlertID(Integer nDeviceAlertID)   // // Identifier
	{
		m_nDeviceAlertID = nDeviceAlertID;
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


	public int getListenerID()  // Associated listener ID
	{
		return m_nListenerID;
	}

	public void setListenerID(int nListenerID)   // Associated listener ID
	{
		m_nListenerID = nListenerID;
		m_bIsDirty = true;
		return;
	}

	public void setListenerID(Integer nListenerID)   // // Associated listener ID
	{
		m_nListenerID = nListenerID;
		m_bIsDirty = true;
		return;
	}


	public int getDeviceType()  // Associated device type
	{
		return m_nDeviceType;
	}

	public void setDeviceType(int nDeviceType)   // Associated device type
	{
		m_nDeviceType = nDeviceType;
		m_bIsDirty = true;
		return;
	}

	public void setDeviceType(Integer nDeviceType)   // // Associated device type
	{
		m_nDeviceType = nDeviceType;
		m_bIsDirty = true;
		return;
	}


	public int getDiagnosticCode()  // Device diagnostic return code
	{
		return m_nDiagnosticCode;
	}

	public void setDiagnosticCode(int nDiagnosticCode)   // Device diagnostic return code
	{
		m_nDiagnosticCode = nDiagnosticCode;
		m_bIsDirty = true;
		return;
	}

	public void setDiagnosticCode(Integer nDiagnosticCode)   // // Device diagnostic return code
	{
		m_nDiagnosticCode = nDiagnosticCode;
		m_bIsDirty = true;
		return;
	}


}
