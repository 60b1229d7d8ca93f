/*
 * Holds one serializable attribute row tied to a task: ID, status and update fields, plus an int,
 * a double and a string value. Every setter stores its argument and raises a private dirty flag.
 * Only setClean lowers that flag, so isDirty tells whether anything was assigned since
 * construction or since the last setClean. The copy constructor duplicates every value but not the
 * flag, and isEqual compares every value field but ignores the flag.
 */
package ralradex.typesg;

public class TaskAttrib implements java.io.Serializable
{
	/**
	 * Starts false after either constructor, and only setClean lowers it. It is an ordinary field,
	 * so it is also written when the object is serialized.
	 */
	private boolean m_bIsDirty = false;
	
	// Attributes
	protected int m_nAttrID;
	protected int m_nHistoryID;
	/**
	 * Defaults to 1 rather than 0, so a new object reports status 1 until setStatus runs.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nTaskID;          
	protected int m_nAttrType;
	protected int m_nIntValue;
	protected double m_dDoubleValue;
	protected String m_strStringValue;
	
	// String sizes
	public static final short LEN_StringValue = 512;
	
    // Indices
	public static final short IDX_AttrID        = 0;
	/**
	 * Positions 0 through 10 follow the declared order of the value fields, and NUM_FIELDS equals
	 * their count, 11.
	 */
	public static final short IDX_HistoryID     = 1;
	public static final short IDX_Status        = 2;
	public static final short IDX_UpdatedBy     = 3;
	public static final short IDX_UpdatedDate   = 4;
	public static final short IDX_UpdatedTime   = 5;
	public static final short IDX_TaskID        = 6;
	public static final short IDX_AttrType      = 7;
	public static final short IDX_IntValue      = 8;
	public static final short IDX_DoubleValue   = 9; 
	public static final short IDX_StringValue   = 10;
	public static final short NUM_FIELDS        = 11;

	// Constructor with no parameters
	public TaskAttrib()
	{
	}
	
	// Copy Constructor
	public TaskAttrib( TaskAttrib copyFrom )
	{
		// Copy all attribute values from source to destination
		this.m_nAttrID = copyFrom.m_nAttrID;
		// The source's dirty flag is not copied, so the new object starts clean even when the
		// source is dirty. A null source throws NullPointerException at the first read.
		this.m_nHistoryID = copyFrom.m_nHistoryID;
		this.m_nStatus = copyFrom.m_nStatus;
		this.m_nUpdatedBy = copyFrom.m_nUpdatedBy;
		this.m_nUpdatedDate = copyFrom.m_nUpdatedDate;
		this.m_nUpdatedTime = copyFrom.m_nUpdatedTime;	
		this.m_nTaskID = copyFrom.m_nTaskID;	
		this.m_nAttrType = copyFrom.m_nAttrType;	
		this.m_nIntValue = copyFrom.m_nIntValue;	
		this.m_dDoubleValue = copyFrom.m_dDoubleValue; 
		
		// A null string is left at its default null; otherwise the copy gets its own String
		// instance with the same characters.
		if(copyFrom.m_strStringValue != null)
		{           
			 this.m_strStringValue = new String(copyFrom.m_strStringValue); 
		}
	}
	
	/**
	 * Returns false at the first differing field, checked in index order, and true only when all
	 * eleven value fields match. Because the dirty flag is ignored, a fresh copy equals its
	 * source. A null src throws NullPointerException.
	 */
	public boolean isEqual( TaskAttrib src )
	{
		// Compare all attributes
		
		if( src.m_nAttrID != this.m_nAttrID )
		{
			return false;
		}
		
		if( src.m_nHistoryID != this.m_nHistoryID )
		{
			return false;
		}
		
		if( src.m_nStatus != this.m_nStatus )
		{
			return false;
		}
		
		if( src.m_nUpdatedBy != this.m_nUpdatedBy )
		{
			return false;
		}
		
		if( src.m_nUpdatedDate != this.m_nUpdatedDate )
		{
			return false;
		}
		
		if( src.m_nUpdatedTime != this.m_nUpdatedTime )
		{
			return false;
		}

		if( src.m_nTaskID != this.m_nTaskID )
		{
			return false;
		}

		if( src.m_nAttrType != this.m_nAttrType )
		{
			return false;
		}

		if( src.m_nIntValue != this.m_nIntValue )
		{
			return false;
		}

		// This is a primitive comparison, so 0.0 and -0.0 count as equal, and a NaN value never
		// matches, not even the same NaN.
		if( src.m_dDoubleValue != this.m_dDoubleValue )
		{
			return false;
		}

		// These two checks reject a null/non-null pair in either direction. After them, both
		// strings are either null, which counts as equal and falls through, or non-null and
		// compared by content.
		if( (src.m_strStringValue != null) && (this.m_strStringValue == null ) )
		{
			return false;
		}

		if( (this.m_strStringValue != null) && (src.m_strStringValue == null) )
		{
			return false;
		}
		
		if( src.m_strStringValue != null )
		{
			if( src.m_strStringValue.equals( this.m_strStringValue ) == false )
			{
				return false;
			}
		}

		return true;
	}
	
	public boolean isDirty()
	{
		return m_bIsDirty;
	}
	
	public void setClean()
	{
		m_bIsDirty = false;
	}
	
	public int getAttrID(){
		return m_nAttrID;
	}

	public void setAttrID( int nAttrID )
	{
		m_nAttrID = nAttrID;
		m_bIsDirty = true;
	}
	
	/**
	 * Auto-unboxing a null Integer throws NullPointerException before the field or the flag
	 * changes.
	 */
	public void setAttrID( Integer nAttrID )
	{
		m_nAttrID = nAttrID;
		m_bIsDirty = true;
	}	
	public int getHistoryID(){
		return m_nHistoryID;
	}

	public void setHistoryID( int nHistoryID )
	{
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}
	
	public void setHistoryID( Integer nHistoryID )
	{
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}	
	public int getStatus(){
		return m_nStatus;
	}

	public void setStatus( int nStatus )
	{
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}
	
	public void setStatus( Integer nStatus )
	{
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}	
	public int getUpdatedBy(){
		return m_nUpdatedBy;
	}

	public void setUpdatedBy( int nUpdatedBy )
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}
	
	public void setUpdatedBy( Integer nUpdatedBy )
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}	
	public int getUpdatedDate(){
		return m_nUpdatedDate;
	}

	public void setUpdatedDate( int nUpdatedDate )
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}
	
	public void setUpdatedDate( Integer nUpdatedDate )
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}	
	public int getUpdatedTime(){
		return m_nUpdatedTime;
	}

	public void setUpdatedTime( int nUpdatedTime )
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}
	
	public void setUpdatedTime( Integer nUpdatedTime )
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}	
	public int getTaskID(){
		return m_nTaskID;
	}

	public void setTaskID( int nTaskID )
	{
		m_nTaskID = nTaskID;
		m_bIsDirty = true;
	}
	
	public void setTaskID( Integer nTaskID )
	{
		m_nTaskID = nTaskID;
		m_bIsDirty = true;
	}	
	public int getAttrType(){
		return m_nAttrType;
	}

	public void setAttrType( int nAttrType )
	{
		m_nAttrType = nAttrType;
		m_bIsDirty = true;
	}
	
	public void setAttrType( Integer nAttrType )
	{
		m_nAttrType = nAttrType;
		m_bIsDirty = true;
	}	
	public int getIntValue(){
		return m_nIntValue;
	}

	public void setIntValue( int nIntValue )
	{
		m_nIntValue = nIntValue;
		m_bIsDirty = true;
	}
	
	public void setIntValue( Integer nIntValue )
	{
		m_nIntValue = nIntValue;
		m_bIsDirty = true;
	}	
	public double getDoubleValue(){
		return m_dDoubleValue;
	}

	public void setDoubleValue( double dDoubleValue )
	{
		m_dDoubleValue = dDoubleValue;
		m_bIsDirty = true;
	}
	public String getStringValue(){
		return m_strStringValue;
	}

	/**
	 * Stores the reference as given, null included; isEqual treats two null strings as equal.
	 */
	public void setStringValue( String strStringValue )
	{
		m_strStringValue = strStringValue;
		m_bIsDirty = true;
	}
}
