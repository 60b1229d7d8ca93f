package solmetra.typesg;

import java.io.Serializable;

// <summary>
// A replaced device part.
// </summary>

public class ReplacementPart implements Serializable
{
    // <summary>
    // change flag.
    // </summary>
    private boolean m_bIsDirty = false; // change flag
    
    // <summary>
    // The replacement ID.
    // </summary>
    protected int m_nReplacementID; // The replacement ID.
    // <summary>
    // The ID of the service history entry.
    // </summary>
    protected int m_nHistoryID; // The ID of the service history entry.
    // <summary>
    // status.
    // </summary>
    protected int m_nStatus = 1; // status.
    // <summary>
    // The ID of the service history sub-class entry.
    // </summary>
    protected int m_nEntryID; // The ID of the service history sub-class entry.
    // <summary>
    // The database ID of the Device.
    // </summary>
    protected int m_nDeviceID; // The database ID of the Device.
    // <summary>
    // Quantity of parts.
    // </summary>
    protected int m_nQuantity; // Quantity of parts.
    // <summary>
    // Part number of the replaced part.
    // </summary>
    protected String m_strPartNumber; // Part number of the replaced part.
    // <summary>
    // Part name of the replaced part.
    // </summary>
    protected String m_strPartName; // Part name of the replaced part.
    // <summary>
    // Serial number(s) of the replaced part(s).
    // </summary>
    protected String m_strSerialNumbers; // Serial number(s) of the replaced part(s).

    // <summary>
    // the length of part number.
    // </summary>
    public static final short LEN_PartNumber = 40;
    // <summary>
    // the length of part name.
    // </summary>
    public static final short LEN_PartName = 100;
    // <summary>
    // the length of serial numbers.
    // </summary>
    public static final short LEN_SerialNumbers = 80;
    // <summary>
    // the index values of fields.
    // </summary>
    public static final short IDX_ReplacementID = 0;
    /**
     * Indices follow declaration order, from 0 for ReplacementID to 8 for SerialNumbers, which
     * makes NUM_FIELDS 9.
     */
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_EntryID = 3;
    public static final short IDX_DeviceID = 4;
    public static final short IDX_Quantity = 5;
    public static final short IDX_PartNumber = 6;
    public static final short IDX_PartName = 7;
    public static final short IDX_SerialNumbers = 8;
    public static final short NUM_FIELDS = 9;

    /**
     * A new instance has status 1 from its field initializer, while every other int field starts
     * at 0 and every string at null.
     */
    public ReplacementPart()
    {
    }

    // <summary>
    // The copy constructor
    // </summary>
    // <param name="obj">
    // the source object to copy.
    // </param>
    public ReplacementPart(ReplacementPart obj)
    {
        // The copy takes its status from the source rather than the default of 1; null strings
        // stay null and the dirty flag is not copied.
        m_nReplacementID = obj.m_nReplacementID;
        m_nHistoryID = obj.m_nHistoryID;
        m_nStatus = obj.m_nStatus;
        m_nEntryID = obj.m_nEntryID;
        m_nDeviceID = obj.m_nDeviceID;
        m_nQuantity = obj.m_nQuantity;
        if (obj.m_strPartNumber != null)
        {
            m_strPartNumber = new String(obj.m_strPartNumber);
        }
        if (obj.m_strPartName != null)
        {
            m_strPartName = new String(obj.m_strPartName);
        }
        if (obj.m_strSerialNumbers != null)
        {
            m_strSerialNumbers = new String(obj.m_strSerialNumbers);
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
    public boolean isEqual(ReplacementPart obj)
    {
        // ReplacementID (int)
        if (obj.m_nReplacementID != m_nReplacementID)
        {
            // Unlike PromaxConfiguration, every field is compared here, including the ID.
            return false;
        }

        // HistoryID (int)
        if (obj.m_nHistoryID != m_nHistoryID)
        {
            return false;
        }

        // Status (int)
        if (obj.m_nStatus != m_nStatus)
        {
            return false;
        }

        // EntryID (int)
        if (obj.m_nEntryID != m_nEntryID)
        {
            return false;
        }

        // DeviceID (int)
        if (obj.m_nDeviceID != m_nDeviceID)
        {
            return false;
        }

        // Quantity (int)
        if (obj.m_nQuantity != m_nQuantity)
        {
            return false;
        }

        // PartNumber (String)
        if ((obj.m_strPartNumber != null && m_strPartNumber == null) || (obj.m_strPartNumber == null && m_strPartNumber != null))
        {
            return false;
        }
        // Both values are null or both set at this point, so checking obj's value alone decides
        // whether equals must run.
        if (obj.m_strPartNumber != null && !obj.m_strPartNumber.equals(m_strPartNumber))
        {
            return false;
        }

        // PartName (String)
        if ((obj.m_strPartName != null && m_strPartName == null) || (obj.m_strPartName == null && m_strPartName != null))
        {
            return false;
        }
        if (obj.m_strPartName != null && !obj.m_strPartName.equals(m_strPartName))
        {
            return false;
        }

        // SerialNumbers (String)
        if ((obj.m_strSerialNumbers != null && m_strSerialNumbers == null) || (obj.m_strSerialNumbers == null && m_strSerialNumbers != null))
        {
            return false;
        }
        if (obj.m_strSerialNumbers != null && !obj.m_strSerialNumbers.equals(m_strSerialNumbers))
        {
            return false;
        }

        // Every field matched; null strings match only null, and the dirty flag is ignored.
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
        // This is the only place the flag goes false; any setter call raises it again even when
        // the value is unchanged.
        m_bIsDirty = false;
    }

    // <summary>
    // The replacement ID.
    // </summary>
    public int getReplacementID()
    {
        return m_nReplacementID;
    }

    public void setReplacementID(int nReplacementID)
    {
        m_nReplacementID = nReplacementID;
        m_bIsDirty = true;
    }

    /**
     * A null argument throws NullPointerException during unboxing, and in that case neither the
     * field nor the flag changes.
     */
    public void setReplacementID(Integer nReplacementID)
    {
        m_nReplacementID = nReplacementID;
        m_bIsDirty = true;
    }

    // <summary>
    // The ID of the service history entry.
    // </summary>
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
    // The ID of the service history sub-class entry.
    // </summary>
    public int getEntryID()
    {
        return m_nEntryID;
    }

    public void setEntryID(int nEntryID)
    {
        m_nEntryID = nEntryID;
        m_bIsDirty = true;
    }

    public void setEntryID(Integer nEntryID)
    {
        m_nEntryID = nEntryID;
        m_bIsDirty = true;
    }

    // <summary>
    // The database ID of the Device.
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
    // Quantity of parts.
    // </summary>
    public int getQuantity()
    {
        return m_nQuantity;
    }

    /**
     * Zero and negative values are accepted as given; nothing here ties the quantity to the number
     * of serial numbers.
     */
    public void setQuantity(int nQuantity)
    {
        m_nQuantity = nQuantity;
        m_bIsDirty = true;
    }

    public void setQuantity(Integer nQuantity)
    {
        m_nQuantity = nQuantity;
        m_bIsDirty = true;
    }

    // <summary>
    // Part number of the replaced part.
    // </summary>
    public String getPartNumber()
    {
        return m_strPartNumber;
    }

    /**
     * The string is stored without a length check against LEN_PartNumber, and null is accepted.
     */
    public void setPartNumber(String strPartNumber)
    {
        m_strPartNumber = strPartNumber;
        m_bIsDirty = true;
    }

    // <summary>
    // Part name of the replaced part.
    // </summary>
    public String getPartName()
    {
        return m_strPartName;
    }

    public void setPartName(String strPartName)
    {
        m_strPartName = strPartName;
        m_bIsDirty = true;
    }

    // <summary>
    // Serial number(s) of the replaced part(s).
    // </summary>
    public String getSerialNumbers()
    {
        return m_strSerialNumbers;
    }

    /**
     * The string is stored without a length check against LEN_SerialNumbers, and null is accepted.
     */
    public void setSerialNumbers(String strSerialNumbers)
    {
        m_strSerialNumbers = strSerialNumbers;
        m_bIsDirty = true;
    }
}
