/*
 * Holds one serializable task configuration row: ID, status and update fields, a task type, a
 * name, a class name and an active marker kept as an int. Each setter assigns its field and raises
 * a private dirty flag that only setClean lowers. The copy constructor duplicates every value but
 * leaves the copy clean. isEqual compares every value field and ignores the flag.
 */
package ralradex.typesg;

public class TaskConfig implements java.io.Serializable
{
	/**
	 * False after either constructor; every setter sets it, and only setClean clears it.
	 */
	private boolean m_bIsDirty = false;
	
	// Attributes
	protected int m_nTaskID;
	protected int m_nHistoryID;
	/**
	 * Defaults to 1 rather than 0, in a new object and in any copy made from one.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nTaskType;          
	protected String m_strTaskName;
	protected String m_strTaskClass;
	protected int m_nIsActive;
	
	// String sizes
	public static final short LEN_TaskName = 64;
	public static final short LEN_TaskClass = 128;
	
    // Indices
	public static final short IDX_TaskID        = 0;
	/**
	 * Positions 0 through 9 match the declared order of the value fields, with m_nIsActive last at
	 * 9, so NUM_FIELDS is 10.
	 */
	public static final short IDX_HistoryID     = 1;
	public static final short IDX_Status        = 2;
	public static final short IDX_UpdatedBy     = 3;
	public static final short IDX_UpdatedDate   = 4;
	public static final short IDX_UpdatedTime   = 5;
	public static final short IDX_TaskType      = 6;
	public static final short IDX_TaskName      = 7;
	public static final short IDX_TaskClass     = 8;
	public static final short IDX_IsActive      = 9;
	public static final short NUM_FIELDS        = 10;

	// Constructor with no parameters
	public TaskConfig()
	{
	}
	
	// Copy Constructor
	public TaskConfig( TaskConfig copyFrom )
	{
		// Copy all attribute values from source to destination
		this.m_nTaskID = copyFrom.m_nTaskID;
		// The dirty flag is not copied, so the new object reports isDirty false. A null copyFrom
		// throws NullPointerException.
		this.m_nHistoryID = copyFrom.m_nHistoryID;
		this.m_nStatus = copyFrom.m_nStatus;
		this.m_nUpdatedBy = copyFrom.m_nUpdatedBy;
		this.m_nUpdatedDate = copyFrom.m_nUpdatedDate;
		this.m_nUpdatedTime = copyFrom.m_nUpdatedTime;	
		this.m_nTaskType = copyFrom.m_nTaskType;	
		
		// Each string is copied only when non-null, so a null name or class name stays null in the
		// copy.
		if(copyFrom.m_strTaskName != null)
		{           
			 this.m_strTaskName = new String(copyFrom.m_strTaskName); 
		}
		
		if(copyFrom.m_strTaskClass != null)
		{           
			 this.m_strTaskClass = new String(copyFrom.m_strTaskClass); 
		}	
		this.m_nIsActive = copyFrom.m_nIsActive;	
	}
	
	/**
	 * Checks the fields in index order and returns false at the first mismatch; true requires all
	 * ten value fields to match. A null src throws NullPointerException.
	 */
	public boolean isEqual( TaskConfig src )
	{
		// Compare all attributes
		
		if( src.m_nTaskID != this.m_nTaskID )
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

		if( src.m_nTaskType != this.m_nTaskType )
		{
			return false;
		}

		// If one name is null and the other is not, the result is false. Two nulls pass, and two
		// non-null names are compared with equals, which is case-sensitive.
		if( (src.m_strTaskName != null) && (this.m_strTaskName == null ) )
		{
			return false;
		}

		if( (this.m_strTaskName != null) && (src.m_strTaskName == null) )
		{
			return false;
		}
		
		if( src.m_strTaskName != null )
		{
			if( src.m_strTaskName.equals( this.m_strTaskName ) == false )
			{
				return false;
			}
		}

		// Uses the same null handling as the name, so two null class names count as equal.
		if( (src.m_strTaskClass != null) && (this.m_strTaskClass == null ) )
		{
			return false;
		}

		if( (this.m_strTaskClass != null) && (src.m_strTaskClass == null) )
		{
			return false;
		}
		
		if( src.m_strTaskClass != null )
		{
			if( src.m_strTaskClass.equals( this.m_strTaskClass ) == false )
			{
				return false;
			}
		}

		// Compared as a plain int, so for example 1 and 2 do not match.
		if( src.m_nIsActive != this.m_nIsActive )
		{
			return false;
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
	
	public int getTaskID(){
		return m_nTaskID;
	}

	public void setTaskID( int nTaskID )
	{
		m_nTaskID = nTaskID;
		m_bIsDirty = true;
	}
	
	/**
	 * Unboxing a null Integer throws NullPointerException, leaving both the field and the dirty
	 * flag unchanged.
	 */
	public void setTaskID( Integer nTaskID )
	{
		m_nTaskID = nTaskID;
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
	public int getTaskType(){
		return m_nTaskType;
	}

	public void setTaskType( int nTaskType )
	{
		m_nTaskType = nTaskType;
		m_bIsDirty = true;
	}
	
	public void setTaskType( Integer nTaskType )
	{
		m_nTaskType = nTaskType;
		m_bIsDirty = true;
	}	
	public String getTaskName(){
		return m_strTaskName;
	}

	/**
	 * Stores the reference as given, null included.
	 */
	public void setTaskName( String strTaskName )
	{
		m_strTaskName = strTaskName;
		m_bIsDirty = true;
	}
	public String getTaskClass(){
		return m_strTaskClass;
	}

	public void setTaskClass( String strTaskClass )
	{
		m_strTaskClass = strTaskClass;
		m_bIsDirty = true;
	}
	public int getIsActive(){
		return m_nIsActive;
	}

	public void setIsActive( int nIsActive )
	{
		m_nIsActive = nIsActive;
		m_bIsDirty = true;
	}
	
	/**
	 * Follows the same unboxing rule: a null argument throws before the flag is raised.
	 */
	public void setIsActive( Integer nIsActive )
	{
		m_nIsActive = nIsActive;
		m_bIsDirty = true;
	}	
}
