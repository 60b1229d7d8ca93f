package solmetra.typesg;

import java.io.Serializable;

// <summary>
// PromaxConfiguration entity
// </summary>

public class PromaxConfiguration implements Serializable
{
    // <summary>
    // change flag.
    // </summary>
    private boolean m_bIsDirty = false; // change flag
    
    // <summary>
    // configuration ID.
    // </summary>
    protected int m_nConfigurationID; // configuration ID.
    // <summary>
    // The device ID.
    // </summary>
    protected int m_nDeviceID; // The device ID.
    // <summary>
    // status.
    // </summary>
    protected int m_nStatus; // status.
    // <summary>
    // the date recording.
    // </summary>
    protected int m_nUpdatedDate; // the date recording.
    // <summary>
    // the time recording.
    // </summary>
    protected int m_nUpdatedTime; // the time recording.
    // <summary>
    // the Promax type.
    // </summary>
    protected int m_nPromaxType; // the Promax type.
    // <summary>
    // Promax SW version.
    // </summary>
    protected String m_strPromaxSwVersion; // Promax SW version.
    // <summary>
    // progui SW version.
    // </summary>
    protected String m_strProguiSwVersion; // progui SW version.
    // <summary>
    // sensors.
    // </summary>
    protected String m_strSensors; // sensors.

    // <summary>
    // the length of Promax version.
    // </summary>
    public static final short LEN_PromaxSwVersion = 30;
    // <summary>
    // the length of ProguiSwVersion
    // </summary>
    public static final short LEN_ProguiSwVersion = 30;
    // <summary>
    // the length of Sensors
    // </summary>
    public static final short LEN_Sensors = 30;

    // <summary>
    // the index values of fields.
    // </summary>
    public static final short IDX_ConfigurationID = 0;
    /**
     * Indices follow declaration order, from 0 for ConfigurationID to 8 for Sensors, which makes
     * NUM_FIELDS 9.
     */
    public static final short IDX_DeviceID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedDate = 3;
    public static final short IDX_UpdatedTime = 4;
    public static final short IDX_PromaxType = 5;
    public static final short IDX_PromaxSwVersion = 6;
    public static final short IDX_ProguiSwVersion = 7;
    public static final short IDX_Sensors = 8;
    public static final short NUM_FIELDS = 9;

    public PromaxConfiguration()
    {
    }

    // <summary>
    // The copy constructor
    // </summary>
    // <param name="obj">
    // the source object to copy.
    // </param>
    public PromaxConfiguration(PromaxConfiguration obj)
    {
        // Primitive fields are copied by value, and null strings stay null; the dirty flag is not
        // copied, so the new object starts clean.
        m_nConfigurationID = obj.m_nConfigurationID;
        m_nDeviceID = obj.m_nDeviceID;
        m_nStatus = obj.m_nStatus;
        m_nUpdatedDate = obj.m_nUpdatedDate;
        m_nUpdatedTime = obj.m_nUpdatedTime;
        m_nPromaxType = obj.m_nPromaxType;
        if (obj.m_strPromaxSwVersion != null)
        {
            m_strPromaxSwVersion = new String(obj.m_strPromaxSwVersion);
        }
        if (obj.m_strProguiSwVersion != null)
        {
            m_strProguiSwVersion = new String(obj.m_strProguiSwVersion);
        }
        if (obj.m_strSensors != null)
        {
            m_strSensors = new String(obj.m_strSensors);
        }
    }

    // <summary>
    // compare method
    // </summary>
    // <param name="obj">
    // the value to compare.
    // </param>
    // <returns>
    // true if two objects equal.
    // </returns>
    public boolean isEqual(PromaxConfiguration obj)
    {
        // DeviceID (int)
        if (obj.m_nDeviceID != m_nDeviceID)
        {
            // ConfigurationID, UpdatedDate and UpdatedTime are not compared, so two records that
            // differ only in those fields are equal here.
            return false;
        }

        // Status (int)
        if (obj.m_nStatus != m_nStatus)
        {
            return false;
        }

        // PromaxType (int)
        if (obj.m_nPromaxType != m_nPromaxType)
        {
            return false;
        }

        // PromaxSwVersion (String)
        if ((obj.m_strPromaxSwVersion != null && m_strPromaxSwVersion == null) || (obj.m_strPromaxSwVersion == null && m_strPromaxSwVersion != null))
        {
            return false;
        }
        // Both values are null or both set at this point, so testing obj's value alone decides
        // whether equals must run.
        if (obj.m_strPromaxSwVersion != null && !obj.m_strPromaxSwVersion.equals(m_strPromaxSwVersion))
        {
            return false;
        }

        // ProguiSwVersion (String)
        if ((obj.m_strProguiSwVersion != null && m_strProguiSwVersion == null) || (obj.m_strProguiSwVersion == null && m_strProguiSwVersion != null))
        {
            return false;
        }
        if (obj.m_strProguiSwVersion != null && !obj.m_strProguiSwVersion.equals(m_strProguiSwVersion))
        {
            return false;
        }

        // Sensors (String)
        if ((obj.m_strSensors != null && m_strSensors == null) || (obj.m_strSensors == null && m_strSensors != null))
        {
            return false;
        }
        if (obj.m_strSensors != null && !obj.m_strSensors.equals(m_strSensors))
        {
            return false;
        }

        // Every compared field matched; a null string matches only another null.
        return true;
    }

    // <summary>
    // isDirty
    // </summary>
    public boolean isDirty()
    {
        return m_bIsDirty;
    }

    // <summary>
    // setClean
    // </summary>
    public void setClean()
    {
        // This is the only place the flag goes false; any setter call, even with the same value,
        // raises it again.
        m_bIsDirty = false;
    }

    // <summary>
    // Configuration ID.
    // </summary>
    public int getConfigurationID()
    {
        return m_nConfigurationID;
    }

    public void setConfigurationID(int nConfigurationID)
    {
        m_nConfigurationID = nConfigurationID;
        m_bIsDirty = true;
    }

    /**
     * Auto-unboxing throws NullPointerException on a null argument, and in that case neither the
     * field nor the dirty flag changes.
     */
    public void setConfigurationID(Integer nConfigurationID)
    {
        m_nConfigurationID = nConfigurationID;
        m_bIsDirty = true;
    }

    // <summary>
    // Device ID.
    // </summary>
    public int getDeviceID()
    {
        return m_nDeviceID;
    }

    public void setDeviceID(int nDeviceID)
    {
        m_nDeviceID = nDeviceID;
        m_bIsDirty = true;
    }

    public void setDeviceID(Integer nDeviceID)
    {
        m_nDeviceID = nDeviceID;
        m_bIsDirty = true;
    }

    // <summary>
    // Status.
    // </summary>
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

    // <summary>
    // The date when the configuration was last recorded.
    // </summary>
    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }

    /**
     * The value is stored as a raw int with no validation of its range or format.
     */
    public void setUpdatedDate(int nUpdatedDate)
    {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }

    public void setUpdatedDate(Integer nUpdatedDate)
    {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }

    // <summary>
    // The time when the configuration was last recorded.
    // </summary>
    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int nUpdatedTime)
    {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }

    public void setUpdatedTime(Integer nUpdatedTime)
    {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }

    // <summary>
    // The type of Promax unit.
    // </summary>
    public int getPromaxType()
    {
        return m_nPromaxType;
    }

    public void setPromaxType(int nPromaxType)
    {
        m_nPromaxType = nPromaxType;
        m_bIsDirty = true;
    }

    public void setPromaxType(Integer nPromaxType)
    {
        m_nPromaxType = nPromaxType;
        m_bIsDirty = true;
    }

    // <summary>
    // The software version of promax.
    // </summary>
    public String getPromaxSwVersion()
    {
        return m_strPromaxSwVersion;
    }

    /**
     * The string is stored without a length check against LEN_PromaxSwVersion, and null is
     * accepted.
     */
    public void setPromaxSwVersion(String strPromaxSwVersion)
    {
        m_strPromaxSwVersion = strPromaxSwVersion;
        m_bIsDirty = true;
    }

    // <summary>
    // The software version of progui.
    // </summary>
    public String getProguiSwVersion()
    {
        return m_strProguiSwVersion;
    }

    public void setProguiSwVersion(String strProguiSwVersion)
    {
        m_strProguiSwVersion = strProguiSwVersion;
        m_bIsDirty = true;
    }

    // <summary>
    // List of sensors.
    // </summary>
    public String getSensors()
    {
        return m_strSensors;
    }

    /**
     * The string is stored without a length check against LEN_Sensors, and null is accepted.
     */
    public void setSensors(String strSensors)
    {
        m_strSensors = strSensors;
        m_bIsDirty = true;
    }
}
