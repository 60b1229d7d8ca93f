/*
 * Holds one serializable record of seven values with a dirty flag: a proxy id, a history id, a
 * status, a unit name, an adapter address and port, and a proxy port. Every setter stores its
 * value and raises the flag, isDirty reports it and setClean lowers it, so a caller can tell
 * whether anything changed since its last setClean. The copy constructor and isEqual cover the
 * same seven values but leave the flag out, so a copy starts clean and the flag never affects
 * equality. The IDX constants number those values 0 to 6 in declaration order.
 */
package solmetra.typesg;

import java.io.Serializable;

public class DeviceProxy
	implements Serializable
{

	public DeviceProxy()
	{

	}

	/**
	 * Copies all seven values from entry, which must not be null. A string gets a fresh String
	 * only when it is non-null, so a null name or address stays null in the copy. The dirty flag
	 * is not copied, so a copy of a modified record still reports isDirty false.
	 */
	public DeviceProxy(DeviceProxy entry)
	{
        m_nProxyID = entry.m_nProxyID;
        m_nHistoryID = entry.m_nHistoryID;
        m_nStatus = entry.m_nStatus;
        if (entry.m_strUnitName != null)
        {
            m_strUnitName = new String(entry.m_strUnitName);
        }
        if (entry.m_strAdapterIp != null)
        {
            m_strAdapterIp = new String(entry.m_strAdapterIp);
        }
        m_nAdapterPort = entry.m_nAdapterPort;
        m_nProxyPort = entry.m_nProxyPort;

    }

    /**
     * Compares the seven values in declaration order and returns false at the first difference.
     * Two strings are equal when both are null or when String.equals holds; one null and one
     * non-null counts as different. A null entry throws NullPointerException, and the dirty flag
     * plays no part.
     */
    public boolean isEqual(DeviceProxy entry)
    {
        if (entry.m_nProxyID != m_nProxyID)
        {
            return false;
        }
        if (entry.m_nHistoryID != m_nHistoryID)
        {
            return false;
        }
        if (entry.m_nStatus != m_nStatus)
        {
            return false;
        }
        // The mixed null case is rejected first, so the equals call below runs only when both
        // strings are non-null.
        if (  ((entry.m_strUnitName != null)&&(m_strUnitName == null))
            || ((entry.m_strUnitName == null)&&(m_strUnitName != null)) )
        {
            return false;
        }
        else if (entry.m_strUnitName != null)
        {
            if (!entry.m_strUnitName.equals(m_strUnitName))
            {
                return false;
            }
        }
        if (  ((entry.m_strAdapterIp != null)&&(m_strAdapterIp == null))
                || ((entry.m_strAdapterIp == null)&&(m_strAdapterIp != null)) )
        {
            return false;
        }
        else if (entry.m_strAdapterIp != null)
        {
            if (!entry.m_strAdapterIp.equals(m_strAdapterIp))
            {
                return false;
            }
        }
        if (entry.m_nAdapterPort != m_nAdapterPort)
        {
            return false;
        }
        if (entry.m_nProxyPort != m_nProxyPort)
        {
            return false;
        }

        return true;
    }

    /**
     * True after any setter has run since construction or the last setClean. For example,
     * setStatus(2) makes it true, and setClean makes it false again.
     */
    public boolean isDirty()
	{
		return m_bIsDirty;
	}

	public void setClean()
	{
		m_bIsDirty = false;
    }

	
	
//	 ----------------------------------------
//	| ProxyID
// -----------------------------------------
	public int getProxyID()
	{
		return m_nProxyID;
	}
	
	public void setProxyID(int nProxyID)
	{
		m_nProxyID = nProxyID;
        m_bIsDirty = true;
	}
	
	/**
	 * Unboxes the argument, so a null Integer throws NullPointerException before either the field
	 * or the dirty flag changes.
	 */
	public void setProxyID(Integer nProxyID)
	{
		m_nProxyID = nProxyID;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| HistoryID
// -----------------------------------------
	public int getHistoryID()
	{
		return m_nHistoryID;
	}
	
	public void setHistoryID(int nHistoryID)
	{
		m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
	}
	
	public void setHistoryID(Integer nHistoryID)
	{
		m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| Status
// -----------------------------------------
	public int getStatus()
	{
		return m_nStatus;
	}
	
	public void setStatus(int nStatus)
	{
		m_nStatus = nStatus;
        m_bIsDirty = true;
	}
	
	public void setStatus(Integer nStatus)
	{
		m_nStatus = nStatus;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| UnitName
// -----------------------------------------
	public String getUnitName()
	{
		return m_strUnitName;
	}
	
	public void setUnitName(String strUnitName)
	{
		m_strUnitName = strUnitName;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| AdapterIp
// -----------------------------------------
	public String getAdapterIp()
	{
		return m_strAdapterIp;
	}
	
	public void setAdapterIp(String strAdapterIp)
	{
		m_strAdapterIp = strAdapterIp;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| AdapterPort
// -----------------------------------------
	public int getAdapterPort()
	{
		return m_nAdapterPort;
	}
	
	public void setAdapterPort(int nAdapterPort)
	{
		m_nAdapterPort = nAdapterPort;
        m_bIsDirty = true;
	}
	
	public void setAdapterPort(Integer nAdapterPort)
	{
		m_nAdapterPort = nAdapterPort;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| ProxyPort
// -----------------------------------------
	public int getProxyPort()
	{
		return m_nProxyPort;
	}
	
	public void setProxyPort(int nProxyPort)
	{
		m_nProxyPort = nProxyPort;
        m_bIsDirty = true;
	}
	
	public void setProxyPort(Integer nProxyPort)
	{
		m_nProxyPort = nProxyPort;
        m_bIsDirty = true;
	}
	

	protected int m_nProxyID;
	protected int m_nHistoryID;
	/**
	 * New records start with status 1 rather than 0.
	 */
	protected int m_nStatus = 1;
	protected String m_strUnitName;
	protected String m_strAdapterIp;
	protected int m_nAdapterPort;
	protected int m_nProxyPort;
	
	/**
	 * Length limits for the two string values, which setUnitName and setAdapterIp do not check.
	 */
	public static final short LEN_UnitName = 100;
	public static final short LEN_AdapterIp = 30;
	/**
	 * Positions 0 to 6 follow the field declaration order above, and NUM_FIELDS gives their count.
	 */
	public static final short IDX_ProxyID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UnitName = 3;
	public static final short IDX_AdapterIp = 4;
	public static final short IDX_AdapterPort = 5;
	public static final short IDX_ProxyPort = 6;
	public static final short NUM_FIELDS = 7;

	private boolean m_bIsDirty = false;
}
