/*
 * Holds one maintenance entry record as plain fields, including a double used-time value and a
 * comments string, and tracks whether it has been changed. Each setter stores its value and marks
 * the record dirty, and setClean clears that flag. The IDX_ constants number the eleven data
 * fields 0 to 10 in declaration order. The copy constructor and isEqual walk those same fields and
 * leave the dirty flag out.
 */
package solmetra.typesg;

import java.io.Serializable;

public class MaintenanceEntry implements Serializable
{
	//--- IDE: Instance is dirty
	private boolean m_bIsDirty = false;

	//--- IDE: Fields of MaintenanceEntryblock
	protected int m_nEntryID;
	protected int m_nHistoryID;
	/**
	 * Status starts at 1 in every new instance, while the other fields start at 0, 0.0 or null.
	 */
	protected int m_nStatus = 1;
	protected int m_nDeviceID;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nEntryType;
	protected int m_nVisitDate;
	protected double m_dUsedTime;
	protected String m_strComments;

 //--- IDE: Translation dictionary for MaintenanceEntry block members
	public static final short LEN_Comments = 2000;

	/**
	 * LEN_Comments gives a size for the comments text, but setComments stores text of any length.
	 */
	public static final short IDX_EntryID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_DeviceID = 3;
	public static final short IDX_UpdatedBy = 4;
	public static final short IDX_UpdatedDate = 5;
	public static final short IDX_UpdatedTime = 6;
	public static final short IDX_EntryType = 7;
	public static final short IDX_VisitDate = 8;
	public static final short IDX_UsedTime = 9;
	public static final short IDX_Comments = 10;

	/**
	 * Highest index plus one: IDX_Comments is 10, giving 11.
	 */
	public static final short NUM_FIELDS = 11;

	//
	// Construction
	//
	public MaintenanceEntry()
	{
		// The new instance starts clean with status 1.
		super();
	}



	//--- Copy constructor ---
	public MaintenanceEntry (MaintenanceEntry PSrc)
	{
	//--- Copy immediate fields:
		m_nEntryID = PSrc.m_nEntryID;
		// The copy always starts clean whatever the source's dirty flag is, and a null PSrc throws
		// NullPointerException.
		m_nHistoryID = PSrc.m_nHistoryID;
		m_nStatus = PSrc.m_nStatus;
		m_nDeviceID = PSrc.m_nDeviceID;
		m_nUpdatedBy = PSrc.m_nUpdatedBy;
		m_nUpdatedDate = PSrc.m_nUpdatedDate;
		m_nUpdatedTime = PSrc.m_nUpdatedTime;
		m_nEntryType = PSrc.m_nEntryType;
		m_nVisitDate = PSrc.m_nVisitDate;
		m_dUsedTime = PSrc.m_dUsedTime;
		// Null comments stay null, and other text becomes a separate String with the same
		// characters.
		if ( PSrc.m_strComments != null )
		{
			m_strComments = new String( PSrc.m_strComments );
		}
	}

	//
	// Test Equality
	//
	public boolean isEqual( MaintenanceEntry PCmp )
	{
		// Returns false at the first differing field, ignores the dirty flag, and throws
		// NullPointerException if PCmp is null.
		if ( PCmp.m_nEntryID != m_nEntryID ) return false;
		if ( PCmp.m_nHistoryID != m_nHistoryID ) return false;
		if ( PCmp.m_nStatus != m_nStatus ) return false;
		if ( PCmp.m_nDeviceID != m_nDeviceID ) return false;
		if ( PCmp.m_nUpdatedBy != m_nUpdatedBy ) return false;
		if ( PCmp.m_nUpdatedDate != m_nUpdatedDate ) return false;
		if ( PCmp.m_nUpdatedTime != m_nUpdatedTime ) return false;
		if ( PCmp.m_nEntryType != m_nEntryType ) return false;
		if ( PCmp.m_nVisitDate != m_nVisitDate ) return false;
		// With plain double comparison, a used time of NaN never equals another NaN, while 0.0 and
		// -0.0 count as equal.
		if ( PCmp.m_dUsedTime != m_dUsedTime ) return false;
		// Null comments match only null comments; "x" against null returns false.
		if (PCmp.m_strComments != null && m_strComments == null || PCmp.m_strComments == null && m_strComments != null )
		{
			return false;
		}
		else
		{
			if ( PCmp.m_strComments != null && PCmp.m_strComments.equals( m_strComments ) == false ) return false;
		}
		return true;
	}

	//
	// Modification status
	//
	public boolean isDirty()
	{
		// Stays true from any setter call until setClean, even if the values were later set back
		// to what they were.
		return m_bIsDirty;
	}

	public void setClean()
	{
		m_bIsDirty = false;
	}

	// EntryID:

	public int getEntryID()
	{
		return m_nEntryID;
	}

	public void setEntryID (int PNewValue)
	{
		m_nEntryID = PNewValue;
		m_bIsDirty = true;
	}

	public void setEntryID (Integer PNewValue)
	{
		// A null Integer fails on unboxing with NullPointerException, and the entry stays
		// unchanged; this holds for each Integer setter.
		m_nEntryID = PNewValue;
		m_bIsDirty = true;
	}

	// HistoryID:

	public int getHistoryID()
	{
		return m_nHistoryID;
	}

	public void setHistoryID (int PNewValue)
	{
		m_nHistoryID = PNewValue;
		m_bIsDirty = true;
	}

	public void setHistoryID (Integer PNewValue)
	{
		m_nHistoryID = PNewValue;
		m_bIsDirty = true;
	}

	// Status:

	public int getStatus()
	{
		return m_nStatus;
	}

	public void setStatus (int PNewValue)
	{
		m_nStatus = PNewValue;
		m_bIsDirty = true;
	}

	public void setStatus (Integer PNewValue)
	{
		m_nStatus = PNewValue;
		m_bIsDirty = true;
	}

	// DeviceID:

	public int getDeviceID()
	{
		return m_nDeviceID;
	}

	public void setDeviceID (int PNewValue)
	{
		m_nDeviceID = PNewValue;
		m_bIsDirty = true;
	}

	public void setDeviceID (Integer PNewValue)
	{
		m_nDeviceID = PNewValue;
		m_bIsDirty = true;
	}

	// UpdatedBy:

	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	public void setUpdatedBy (int PNewValue)
	{
		m_nUpdatedBy = PNewValue;
		m_bIsDirty = true;
	}

	public void setUpdatedBy (Integer PNewValue)
	{
		m_nUpdatedBy = PNewValue;
		m_bIsDirty = true;
	}

	// UpdatedDate:

	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	public void setUpdatedDate (int PNewValue)
	{
		m_nUpdatedDate = PNewValue;
		m_bIsDirty = true;
	}

	public void setUpdatedDate (Integer PNewValue)
	{
		m_nUpdatedDate = PNewValue;
		m_bIsDirty = true;
	}

	// UpdatedTime:

	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	public void setUpdatedTime (int PNewValue)
	{
		m_nUpdatedTime = PNewValue;
		m_bIsDirty = true;
	}

	public void setUpdatedTime (Integer PNewValue)
	{
		m_nUpdatedTime = PNewValue;
		m_bIsDirty = true;
	}

	// EntryType:

	public int getEntryType()
	{
		return m_nEntryType;
	}

	public void setEntryType (int PNewValue)
	{
		m_nEntryType = PNewValue;
		m_bIsDirty = true;
	}

	public void setEntryType (Integer PNewValue)
	{
		m_nEntryType = PNewValue;
		m_bIsDirty = true;
	}

	// VisitDate:

	public int getVisitDate()
	{
		return m_nVisitDate;
	}

	public void setVisitDate (int PNewValue)
	{
		m_nVisitDate = PNewValue;
		m_bIsDirty = true;
	}

	public void setVisitDate (Integer PNewValue)
	{
		m_nVisitDate = PNewValue;
		m_bIsDirty = true;
	}

	// UsedTime:
	public double getUsedTime()
	{
		return m_dUsedTime;
	}

	/**
	 * Any double is stored without a range check, and there is no boxed overload, unlike the int
	 * setters.
	 */
	public void setUsedTime(double PNewValue)
	{
		m_dUsedTime = PNewValue;
		m_bIsDirty = true;
	}

	// Comments:
	public String getComments()
	{
		return m_strComments;
	}

	public void setComments(String PNewValue)
	{
		// Text is stored as given, with no check against LEN_Comments, and null is allowed.
		m_strComments = PNewValue;
		m_bIsDirty = true;
	}



}
