/*
 * Holds one resource record as ten int fields and a name string, with a copy constructor, a
 * null-aware equality check, and setters that mark the object dirty until setClean is called. The
 * name is the only field that can be null. It is null after the no-argument constructor and stays
 * null through copying. It becomes an empty string only when setName is given null. The IDX_
 * constants number the eleven fields from 0 in declaration order, and NUM_FIELDS is their count.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Resource implements Serializable
{
	protected int		m_nResourceID;
	protected int		m_nResourceType;
	protected String	m_strName;
	protected int		m_nColor;
	protected int		m_nSubType;
	protected int		m_nHistoryID;
	protected int		m_nStatus;
	protected int		m_nUpdatedBy;
	protected int		m_nUpdatedDate;
	protected int		m_nUpdatedTime;
	protected int		m_nExternalID;

	public Resource()
	{
		// Status starts at 1 and the name at null, and the dirty flag stays false.
		m_nStatus = 1;
	}

	public Resource(Resource Old)
	{
		m_nResourceID = Old.m_nResourceID;
		m_nResourceType = Old.m_nResourceType;
		// A null name is left null rather than turned into an empty string, so a copy of a fresh
		// Resource still returns null from getName.
		if (Old.m_strName != null)
			m_strName = new String(Old.m_strName);
		m_nColor = Old.m_nColor;
		m_nSubType = Old.m_nSubType;
		m_nHistoryID = Old.m_nHistoryID;
		m_nStatus = Old.m_nStatus;
		m_nUpdatedBy = Old.m_nUpdatedBy;
		m_nUpdatedDate = Old.m_nUpdatedDate;
		m_nUpdatedTime = Old.m_nUpdatedTime;
		m_nExternalID = Old.m_nExternalID;
	}

	public boolean isEqual(Resource Other)
	{
		if (Other.m_nResourceID != m_nResourceID)
			return false;
		if (Other.m_nResourceType != m_nResourceType)
			return false;
		// If exactly one side has a null name, the records differ. Without this test, a null name
		// on Other paired with a non-null one here would pass the next check, because that check
		// runs only when Other's name is non-null.
		if (Other.m_strName == null && m_strName != null ||
				Other.m_strName != null && m_strName == null)
			return false;
		// At this point both names are null or both are set. Two nulls count as equal; otherwise
		// String.equals compares content, so "Room" and "room" differ.
		if (Other.m_strName != null && !Other.m_strName.equals(m_strName))
			return false;
		if (Other.m_nColor != m_nColor)
			return false;
		if (Other.m_nSubType != m_nSubType)
			return false;
		if (Other.m_nHistoryID != m_nHistoryID)
			return false;
		if (Other.m_nStatus != m_nStatus)
			return false;
		if (Other.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if (Other.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (Other.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if (Other.m_nExternalID != m_nExternalID)
			return false;
		return true;
	}

	//
	// Members dealing with the dirty state
	//

	private boolean m_bIsDirty = false;

	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	public void setClean()
	{
		m_bIsDirty = false;
	}

	//
	// Get/Set methods
	//

	public int getResourceID()
	{
		return m_nResourceID;
	}

	public void setResourceID(int nResourceID)
	{
		m_nResourceID = nResourceID;
		m_bIsDirty = true;
	}

	/**
	 * A null Integer throws NullPointerException on unboxing, since no fallback like the one in
	 * setName is applied.
	 */
	public void setResourceID(Integer nResourceID)
	{
		m_nResourceID = nResourceID;
		m_bIsDirty = true;
	}

	public int getResourceType()
	{
		return m_nResourceType;
	}

	public void setResourceType(int nResourceType)
	{
		m_nResourceType = nResourceType;
		m_bIsDirty = true;
	}

	public void setResourceType(Integer nResourceType)
	{
		m_nResourceType = nResourceType;
		m_bIsDirty = true;
	}

	/**
	 * Returns null if setName was never called on a record built by the no-argument constructor,
	 * or on a copy of one.
	 */
	public String getName()
	{
		return m_strName;
	}

	/**
	 * Null is stored as an empty string, so after this call getName never returns null. The
	 * string's length is not checked against LEN_Name here.
	 */
	public void setName(String strName)
	{
		if (strName != null)
			m_strName = strName;
		else
			m_strName = "";
		m_bIsDirty = true;
	}

	public int getColor()
	{
		return m_nColor;
	}

	public void setColor(int nColor)
	{
		m_nColor = nColor;
		m_bIsDirty = true;
	}

	public void setColor(Integer nColor)
	{
		m_nColor = nColor;
		m_bIsDirty = true;
	}

	public int getSubType()
	{
		return m_nSubType;
	}

	public void setSubType(int nSubType)
	{
		m_nSubType = nSubType;
		m_bIsDirty = true;
	}

	public void setSubType(Integer nSubType)
	{
		m_nSubType = nSubType;
		m_bIsDirty = true;
	}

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

	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public void setUpdatedBy(Integer nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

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

	public int getExternalID()
	{
		return m_nExternalID;
	}

	public void setExternalID(int nExternalID)
	{
		m_nExternalID = nExternalID;
		m_bIsDirty = true;
	}

	public void setExternalID(Integer nExternalID)
	{
		m_nExternalID = nExternalID;
		m_bIsDirty = true;
	}

	//
	// Constant Definitions
	//

	public final static short LEN_Name				= 150;

	/**
	 * Positions run from 0 to 10 in field declaration order, with the name at 2.
	 */
	public final static short IDX_ResourceID		=  0;
	public final static short IDX_ResourceType		=  1;
	public final static short IDX_Name				=  2;
	public final static short IDX_Color				=  3;
	public final static short IDX_SubType			=  4;
	public final static short IDX_HistoryID			=  5;
	public final static short IDX_Status			=  6;
	public final static short IDX_UpdatedBy			=  7;
	public final static short IDX_UpdatedDate		=  8;
	public final static short IDX_UpdatedTime		=  9;
	public final static short IDX_ExternalID		= 10;

	/**
	 * Eleven fields, one past IDX_ExternalID.
	 */
	public final static short NUM_FIELDS			= 11;
}
