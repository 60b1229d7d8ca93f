/*
 * Holds one serializable summary record of twenty-three values with a dirty flag. The values are
 * ids for the summary, history, device, entry and category, a status, an updated date and time, a
 * summary type, a category value, activation and selection counts, a maximum power and ten
 * histogram bins. Every setter stores its value and raises the flag; setClean lowers it and
 * isDirty reads it, so callers can tell whether anything changed since the last setClean. The copy
 * constructor and isEqual cover all twenty-three values but not the flag. The IDX constants number
 * the values 0 to 22 in declaration order.
 */
package solmetra.typesg;

import java.io.Serializable;

public class ErgoSummary
	implements Serializable
{

	/**
	 * Leaves every value at 0 or 0.0 except status, which starts at 1, and the record starts
	 * clean.
	 */
	public ErgoSummary()
	{

	}

	/**
	 * Copies all twenty-three values from entry, which must not be null. Every value is a
	 * primitive, so the copy shares no object with entry. The dirty flag is not copied, so a copy
	 * of a modified record reports isDirty false until one of its own setters runs.
	 */
	public ErgoSummary(ErgoSummary entry)
	{
        m_nSummaryID = entry.m_nSummaryID;
        m_nHistoryID = entry.m_nHistoryID;
        m_nStatus = entry.m_nStatus;
        m_nDeviceID = entry.m_nDeviceID;
        m_nUpdatedDate = entry.m_nUpdatedDate;
        m_nUpdatedTime = entry.m_nUpdatedTime;
        m_nSummaryType = entry.m_nSummaryType;
        m_nEntryID = entry.m_nEntryID;
        m_nCategoryID = entry.m_nCategoryID;
        m_dCategoryValue = entry.m_dCategoryValue;
        m_nTimesActivated = entry.m_nTimesActivated;
        m_nTimesSelected = entry.m_nTimesSelected;
        m_nMaxPower = entry.m_nMaxPower;
        m_dHistBin1 = entry.m_dHistBin1;
        m_dHistBin2 = entry.m_dHistBin2;
        m_dHistBin3 = entry.m_dHistBin3;
        m_dHistBin4 = entry.m_dHistBin4;
        m_dHistBin5 = entry.m_dHistBin5;
        m_dHistBin6 = entry.m_dHistBin6;
        m_dHistBin7 = entry.m_dHistBin7;
        m_dHistBin8 = entry.m_dHistBin8;
        m_dHistBin9 = entry.m_dHistBin9;
        m_dHistBin10 = entry.m_dHistBin10;

    }

    /**
     * Checks the values in declaration order and returns false at the first difference. Two
     * records that differ only in the tenth histogram bin pass twenty-two checks and fail on the
     * last one. The dirty flag is ignored, and a null entry throws NullPointerException.
     */
    public boolean isEqual(ErgoSummary entry)
    {
        if (entry.m_nSummaryID != m_nSummaryID)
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
        if (entry.m_nDeviceID != m_nDeviceID)
        {
            return false;
        }
        if (entry.m_nUpdatedDate != m_nUpdatedDate)
        {
            return false;
        }
        if (entry.m_nUpdatedTime != m_nUpdatedTime)
        {
            return false;
        }
        if (entry.m_nSummaryType != m_nSummaryType)
        {
            return false;
        }
        if (entry.m_nEntryID != m_nEntryID)
        {
            return false;
        }
        if (entry.m_nCategoryID != m_nCategoryID)
        {
            return false;
        }
        // Double values are compared with !=, so NaN never equals anything, not even the same
        // record's own NaN, while 0.0 and -0.0 compare equal. For example, a record whose category
        // value is NaN is not equal to its own copy.
        if (entry.m_dCategoryValue != m_dCategoryValue)
        {
            return false;
        }
        if (entry.m_nTimesActivated != m_nTimesActivated)
        {
            return false;
        }
        if (entry.m_nTimesSelected != m_nTimesSelected)
        {
            return false;
        }
        if (entry.m_nMaxPower != m_nMaxPower)
        {
            return false;
        }
        // The ten histogram bins use the same exact double comparison with no tolerance. Values
        // that differ only in the last bit, such as 0.1+0.2 against 0.3, count as different.
        if (entry.m_dHistBin1 != m_dHistBin1)
        {
            return false;
        }
        if (entry.m_dHistBin2 != m_dHistBin2)
        {
            return false;
        }
        if (entry.m_dHistBin3 != m_dHistBin3)
        {
            return false;
        }
        if (entry.m_dHistBin4 != m_dHistBin4)
        {
            return false;
        }
        if (entry.m_dHistBin5 != m_dHistBin5)
        {
            return false;
        }
        if (entry.m_dHistBin6 != m_dHistBin6)
        {
            return false;
        }
        if (entry.m_dHistBin7 != m_dHistBin7)
        {
            return false;
        }
        if (entry.m_dHistBin8 != m_dHistBin8)
        {
            return false;
        }
        if (entry.m_dHistBin9 != m_dHistBin9)
        {
            return false;
        }
        if (entry.m_dHistBin10 != m_dHistBin10)
        {
            return false;
        }

        return true;
    }

    /**
     * Reports whether any setter has run since construction or the last setClean. Storing a value
     * equal to the current one still raises the flag; for example, setMaxPower(0) on a fresh
     * record makes it true.
     */
    public boolean isDirty()
	{
		return m_bIsDirty;
	}

	/**
	 * Only lowers the flag and changes no values.
	 */
	public void setClean()
	{
		m_bIsDirty = false;
    }

	
	
//	 ----------------------------------------
//	| SummaryID
// -----------------------------------------
	public int getSummaryID()
	{
		return m_nSummaryID;
	}
	
	public void setSummaryID(int nSummaryID)
	{
		m_nSummaryID = nSummaryID;
        m_bIsDirty = true;
	}
	
	/**
	 * Unboxes the Integer, so a null argument throws NullPointerException before the id or the
	 * dirty flag changes. The same holds for every Integer overload in this class.
	 */
	public void setSummaryID(Integer nSummaryID)
	{
		m_nSummaryID = nSummaryID;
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
//	| DeviceID
// -----------------------------------------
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
	
//	 ----------------------------------------
//	| UpdatedDate
// -----------------------------------------
	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}
	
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
	
//	 ----------------------------------------
//	| UpdatedTime
// -----------------------------------------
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
	
//	 ----------------------------------------
//	| SummaryType
// -----------------------------------------
	public int getSummaryType()
	{
		return m_nSummaryType;
	}
	
	public void setSummaryType(int nSummaryType)
	{
		m_nSummaryType = nSummaryType;
        m_bIsDirty = true;
	}
	
	public void setSummaryType(Integer nSummaryType)
	{
		m_nSummaryType = nSummaryType;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| EntryID
// -----------------------------------------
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
	
//	 ----------------------------------------
//	| CategoryID
// -----------------------------------------
	public int getCategoryID()
	{
		return m_nCategoryID;
	}
	
	public void setCategoryID(int nCategoryID)
	{
		m_nCategoryID = nCategoryID;
        m_bIsDirty = true;
	}
	
	public void setCategoryID(Integer nCategoryID)
	{
		m_nCategoryID = nCategoryID;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| CategoryValue
// -----------------------------------------
	public double getCategoryValue()
	{
		return m_dCategoryValue;
	}
	
	/**
	 * The category value and the histogram bins have only a double setter, and an int argument
	 * widens to double.
	 */
	public void setCategoryValue(double dCategoryValue)
	{
		m_dCategoryValue = dCategoryValue;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| TimesActivated
// -----------------------------------------
	public int getTimesActivated()
	{
		return m_nTimesActivated;
	}
	
	/**
	 * Counts are stored as given with no range check, so a negative value is kept and returned
	 * unchanged by the getter.
	 */
	public void setTimesActivated(int nTimesActivated)
	{
		m_nTimesActivated = nTimesActivated;
        m_bIsDirty = true;
	}
	
	public void setTimesActivated(Integer nTimesActivated)
	{
		m_nTimesActivated = nTimesActivated;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| TimesSelected
// -----------------------------------------
	public int getTimesSelected()
	{
		return m_nTimesSelected;
	}
	
	public void setTimesSelected(int nTimesSelected)
	{
		m_nTimesSelected = nTimesSelected;
        m_bIsDirty = true;
	}
	
	public void setTimesSelected(Integer nTimesSelected)
	{
		m_nTimesSelected = nTimesSelected;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| MaxPower
// -----------------------------------------
	public int getMaxPower()
	{
		return m_nMaxPower;
	}
	
	public void setMaxPower(int nMaxPower)
	{
		m_nMaxPower = nMaxPower;
        m_bIsDirty = true;
	}
	
	public void setMaxPower(Integer nMaxPower)
	{
		m_nMaxPower = nMaxPower;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| HistBin1
// -----------------------------------------
	public double getHistBin1()
	{
		return m_dHistBin1;
	}
	
	public void setHistBin1(double dHistBin1)
	{
		m_dHistBin1 = dHistBin1;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| HistBin2
// -----------------------------------------
	public double getHistBin2()
	{
		return m_dHistBin2;
	}
	
	public void setHistBin2(double dHistBin2)
	{
		m_dHistBin2 = dHistBin2;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| HistBin3
// -----------------------------------------
	public double getHistBin3()
	{
		return m_dHistBin3;
	}
	
	public void setHistBin3(double dHistBin3)
	{
		m_dHistBin3 = dHistBin3;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| HistBin4
// -----------------------------------------
	public double getHistBin4()
	{
		return m_dHistBin4;
	}
	
	public void setHistBin4(double dHistBin4)
	{
		m_dHistBin4 = dHistBin4;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| HistBin5
// -----------------------------------------
	public double getHistBin5()
	{
		return m_dHistBin5;
	}
	
	public void setHistBin5(double dHistBin5)
	{
		m_dHistBin5 = dHistBin5;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| HistBin6
// -----------------------------------------
	public double getHistBin6()
	{
		return m_dHistBin6;
	}
	
	public void setHistBin6(double dHistBin6)
	{
		m_dHistBin6 = dHistBin6;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| HistBin7
// -----------------------------------------
	public double getHistBin7()
	{
		return m_dHistBin7;
	}
	
	public void setHistBin7(double dHistBin7)
	{
		m_dHistBin7 = dHistBin7;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| HistBin8
// -----------------------------------------
	public double getHistBin8()
	{
		return m_dHistBin8;
	}
	
	public void setHistBin8(double dHistBin8)
	{
		m_dHistBin8 = dHistBin8;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| HistBin9
// -----------------------------------------
	public double getHistBin9()
	{
		return m_dHistBin9;
	}
	
	public void setHistBin9(double dHistBin9)
	{
		m_dHistBin9 = dHistBin9;
        m_bIsDirty = true;
	}
	
//	 ----------------------------------------
//	| HistBin10
// -----------------------------------------
	public double getHistBin10()
	{
		return m_dHistBin10;
	}
	
	public void setHistBin10(double dHistBin10)
	{
		m_dHistBin10 = dHistBin10;
        m_bIsDirty = true;
	}
	

	protected int m_nSummaryID;
	protected int m_nHistoryID;
	/**
	 * Status starts at 1 rather than 0, so a new record and one built by setting every value to 0
	 * are not equal under isEqual.
	 */
	protected int m_nStatus = 1;
	protected int m_nDeviceID;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nSummaryType;
	protected int m_nEntryID;
	protected int m_nCategoryID;
	/**
	 * The category value and the ten bins are the only double fields; every other value is an int.
	 */
	protected double m_dCategoryValue;
	protected int m_nTimesActivated;
	protected int m_nTimesSelected;
	protected int m_nMaxPower;
	/**
	 * The bins are ten separate fields rather than an array, each with its own getter, setter and
	 * IDX position.
	 */
	protected double m_dHistBin1;
	protected double m_dHistBin2;
	protected double m_dHistBin3;
	protected double m_dHistBin4;
	protected double m_dHistBin5;
	protected double m_dHistBin6;
	protected double m_dHistBin7;
	protected double m_dHistBin8;
	protected double m_dHistBin9;
	protected double m_dHistBin10;
	
	/**
	 * Positions 0 to 22 follow the field declaration order. For example, the bins run from
	 * IDX_HistBin1 = 13 to IDX_HistBin10 = 22, and NUM_FIELDS = 23 is one past the last position.
	 */
	public static final short IDX_SummaryID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_DeviceID = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_SummaryType = 6;
	public static final short IDX_EntryID = 7;
	public static final short IDX_CategoryID = 8;
	public static final short IDX_CategoryValue = 9;
	public static final short IDX_TimesActivated = 10;
	public static final short IDX_TimesSelected = 11;
	public static final short IDX_MaxPower = 12;
	public static final short IDX_HistBin1 = 13;
	public static final short IDX_HistBin2 = 14;
	public static final short IDX_HistBin3 = 15;
	public static final short IDX_HistBin4 = 16;
	public static final short IDX_HistBin5 = 17;
	public static final short IDX_HistBin6 = 18;
	public static final short IDX_HistBin7 = 19;
	public static final short IDX_HistBin8 = 20;
	public static final short IDX_HistBin9 = 21;
	public static final short IDX_HistBin10 = 22;
	public static final short NUM_FIELDS = 23;

	/**
	 * The flag is private but not transient, so it is written out with the rest of the record when
	 * serialized, even though copies and isEqual ignore it.
	 */
	private boolean m_bIsDirty = false;
}
