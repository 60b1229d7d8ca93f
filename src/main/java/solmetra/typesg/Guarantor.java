/*
 * Holds one guarantor record as plain fields and tracks whether it has been changed. Every setter
 * stores its value and sets the dirty flag, and only setClean clears it, so callers read isDirty
 * to see whether anything was set since the last setClean. The IDX_ constants give each field a
 * position from 0 to 12 in declaration order, and the LEN_ constants give sizes for the three
 * string fields. The copy constructor and isEqual both go field by field over the same thirteen
 * data fields and leave the dirty flag out.
 */
package solmetra.typesg;

import java.io.Serializable;

public class Guarantor implements Serializable
{
	//--- IDE: Instance is dirty
	private boolean m_bIsDirty = false;

	//--- IDE: Fields of Guarantorblock
	protected int m_nGuarantorID;
	protected int m_nHistoryID;
	protected String m_strExternalID;
	protected String m_strSystemID;
	/**
	 * New instances start with status 1, while every other numeric field starts at 0 and every
	 * string at null.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nRespPersonID;
	protected int m_nPersonID;
	protected int m_nGuarantorType;
	protected int m_nIsPolicyHolder;
	protected String m_strRelationship;

 //--- IDE: Translation dictionary for Guarantor block members
	public static final short LEN_ExternalID = 64;
	/**
	 * The setters below store strings as given and never check them against these LEN_ sizes, so
	 * any length limit has to be applied by the caller.
	 */
	public static final short LEN_SystemID = 32;
	public static final short LEN_Relationship = 20;

	/**
	 * The indexes follow the field declaration order above, so a new field needs its own IDX_
	 * value and a matching NUM_FIELDS change.
	 */
	public static final short IDX_GuarantorID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_ExternalID = 2;
	public static final short IDX_SystemID = 3;
	public static final short IDX_Status = 4;
	public static final short IDX_UpdatedBy = 5;
	public static final short IDX_UpdatedDate = 6;
	public static final short IDX_UpdatedTime = 7;
	public static final short IDX_RespPersonID = 8;
	public static final short IDX_PersonID = 9;
	public static final short IDX_GuarantorType = 10;
	public static final short IDX_IsPolicyHolder = 11;
	public static final short IDX_Relationship = 12;

	/**
	 * Equals the highest index plus one: IDX_Relationship is 12, so there are 13 fields.
	 */
	public static final short NUM_FIELDS = 13;

	//
	// Construction
	//
	public Guarantor()
	{
		// The new instance is not dirty even though status is already 1.
		super();
	}



	//--- Copy constructor ---
	public Guarantor (Guarantor PSrc)
	{
	//--- Copy immediate fields:
		m_nGuarantorID = PSrc.m_nGuarantorID;
		// The dirty flag is not copied, so a copy of a dirty source starts clean; PSrc must not be
		// null or the first read throws NullPointerException.
		m_nHistoryID = PSrc.m_nHistoryID;
		// A null source string stays null in the copy, and a non-null one becomes a separate
		// String with the same characters.
		if ( PSrc.m_strExternalID != null )
		{
			m_strExternalID = new String( PSrc.m_strExternalID );
		}
		if ( PSrc.m_strSystemID != null )
		{
			m_strSystemID = new String( PSrc.m_strSystemID );
		}
		m_nStatus = PSrc.m_nStatus;
		m_nUpdatedBy = PSrc.m_nUpdatedBy;
		m_nUpdatedDate = PSrc.m_nUpdatedDate;
		m_nUpdatedTime = PSrc.m_nUpdatedTime;
		m_nRespPersonID = PSrc.m_nRespPersonID;
		m_nPersonID = PSrc.m_nPersonID;
		m_nGuarantorType = PSrc.m_nGuarantorType;
		m_nIsPolicyHolder = PSrc.m_nIsPolicyHolder;
		if ( PSrc.m_strRelationship != null )
		{
			m_strRelationship = new String( PSrc.m_strRelationship );
		}
	}

	//
	// Test Equality
	//
	public boolean isEqual( Guarantor PCmp )
	{
		// Checks stop at the first field that differs; the dirty flag is not compared, and a null
		// PCmp throws NullPointerException.
		if ( PCmp.m_nGuarantorID != m_nGuarantorID ) return false;
		if ( PCmp.m_nHistoryID != m_nHistoryID ) return false;
		// A null string matches only null: ExternalID "A" against null returns false, while null
		// against null falls through to the next field.
		if (PCmp.m_strExternalID != null && m_strExternalID == null || PCmp.m_strExternalID == null && m_strExternalID != null )
		{
			return false;
		}
		else
		{
			if ( PCmp.m_strExternalID != null && PCmp.m_strExternalID.equals( m_strExternalID ) == false ) return false;
		}
		if (PCmp.m_strSystemID != null && m_strSystemID == null || PCmp.m_strSystemID == null && m_strSystemID != null )
		{
			return false;
		}
		else
		{
			if ( PCmp.m_strSystemID != null && PCmp.m_strSystemID.equals( m_strSystemID ) == false ) return false;
		}
		if ( PCmp.m_nStatus != m_nStatus ) return false;
		if ( PCmp.m_nUpdatedBy != m_nUpdatedBy ) return false;
		if ( PCmp.m_nUpdatedDate != m_nUpdatedDate ) return false;
		if ( PCmp.m_nUpdatedTime != m_nUpdatedTime ) return false;
		if ( PCmp.m_nRespPersonID != m_nRespPersonID ) return false;
		if ( PCmp.m_nPersonID != m_nPersonID ) return false;
		if ( PCmp.m_nGuarantorType != m_nGuarantorType ) return false;
		if ( PCmp.m_nIsPolicyHolder != m_nIsPolicyHolder ) return false;
		if (PCmp.m_strRelationship != null && m_strRelationship == null || PCmp.m_strRelationship == null && m_strRelationship != null )
		{
			return false;
		}
		else
		{
			if ( PCmp.m_strRelationship != null && PCmp.m_strRelationship.equals( m_strRelationship ) == false ) return false;
		}
		return true;
	}

	//
	// Modification status
	//
	public boolean isDirty()
	{
		// A setter marks the record dirty even when it stores the value already held, so
		// setStatus(1) on a new instance makes it dirty.
		return m_bIsDirty;
	}

	public void setClean()
	{
		m_bIsDirty = false;
	}

	// GuarantorID:

	public int getGuarantorID()
	{
		return m_nGuarantorID;
	}

	public void setGuarantorID (int PNewValue)
	{
		m_nGuarantorID = PNewValue;
		m_bIsDirty = true;
	}

	public void setGuarantorID (Integer PNewValue)
	{
		// Unboxing a null Integer here throws NullPointerException before the field or the dirty
		// flag changes; the same holds for every Integer setter.
		m_nGuarantorID = PNewValue;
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

	// ExternalID:
	public String getExternalID()
	{
		return m_strExternalID;
	}

	public void setExternalID(String PNewValue)
	{
		// Null is accepted, and isEqual then treats this field as equal only to another null.
		m_strExternalID = PNewValue;
		m_bIsDirty = true;
	}

	// SystemID:
	public String getSystemID()
	{
		return m_strSystemID;
	}

	public void setSystemID(String PNewValue)
	{
		m_strSystemID = PNewValue;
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

	// RespPersonID:

	public int getRespPersonID()
	{
		return m_nRespPersonID;
	}

	public void setRespPersonID (int PNewValue)
	{
		m_nRespPersonID = PNewValue;
		m_bIsDirty = true;
	}

	public void setRespPersonID (Integer PNewValue)
	{
		m_nRespPersonID = PNewValue;
		m_bIsDirty = true;
	}

	// PersonID:

	public int getPersonID()
	{
		return m_nPersonID;
	}

	public void setPersonID (int PNewValue)
	{
		m_nPersonID = PNewValue;
		m_bIsDirty = true;
	}

	public void setPersonID (Integer PNewValue)
	{
		m_nPersonID = PNewValue;
		m_bIsDirty = true;
	}

	// GuarantorType:

	public int getGuarantorType()
	{
		return m_nGuarantorType;
	}

	public void setGuarantorType (int PNewValue)
	{
		m_nGuarantorType = PNewValue;
		m_bIsDirty = true;
	}

	public void setGuarantorType (Integer PNewValue)
	{
		m_nGuarantorType = PNewValue;
		m_bIsDirty = true;
	}

	// IsPolicyHolder:

	public int getIsPolicyHolder()
	{
		return m_nIsPolicyHolder;
	}

	public void setIsPolicyHolder (int PNewValue)
	{
		m_nIsPolicyHolder = PNewValue;
		m_bIsDirty = true;
	}

	public void setIsPolicyHolder (Integer PNewValue)
	{
		m_nIsPolicyHolder = PNewValue;
		m_bIsDirty = true;
	}

	// Relationship:
	public String getRelationship()
	{
		return m_strRelationship;
	}

	public void setRelationship(String PNewValue)
	{
		m_strRelationship = PNewValue;
		m_bIsDirty = true;
	}



}
