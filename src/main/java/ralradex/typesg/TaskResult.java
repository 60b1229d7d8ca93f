/*
 * Holds one serializable task result row: an ID, a status, a task ID, start and stop date and time
 * fields, and a result code, all ints. Setters assign their field and raise a private dirty flag
 * that only setClean clears. The copy constructor duplicates the eight value fields and leaves the
 * copy clean. isEqual compares those eight fields and ignores the flag.
 */
package ralradex.typesg;

public class TaskResult implements java.io.Serializable
{
	/**
	 * False after either constructor; each setter raises it.
	 */
	private boolean m_bIsDirty = false;
	
	// Attributes
	protected int m_nResultID;
	/**
	 * Defaults to 1 rather than 0, so a fresh object and its copies report status 1.
	 */
	protected int m_nStatus = 1;
	protected int m_nTaskID;          
	protected int m_nStartDate;
	protected int m_nStartTime;
	protected int m_nStopDate;
	protected int m_nStopTime;
	protected int m_nResultCode;
	
	
    // Indices
	public static final short IDX_ResultID      = 0;
	/**
	 * Positions 0 through 7 match the declared order of the value fields, so NUM_FIELDS is 8.
	 */
	public static final short IDX_Status        = 1;
	public static final short IDX_TaskID        = 2;
	public static final short IDX_StartDate     = 3;
	public static final short IDX_StartTime     = 4;
	public static final short IDX_StopDate      = 5;
	public static final short IDX_StopTime      = 6;
	public static final short IDX_ResultCode    = 7;
	public static final short NUM_FIELDS        = 8;

	// Constructor with no parameters
	public TaskResult()
	{
	}
	
	// Copy Constructor
	public TaskResult( TaskResult copyFrom )
	{
		// Copy all attribute values from source to destination
		this.m_nResultID = copyFrom.m_nResultID;
		// All fields are primitives, so plain assignment gives an independent copy. The dirty flag
		// is not copied, so the copy starts clean.
		this.m_nStatus = copyFrom.m_nStatus;
		this.m_nTaskID = copyFrom.m_nTaskID;	
		this.m_nStartDate = copyFrom.m_nStartDate;	
		this.m_nStartTime = copyFrom.m_nStartTime;	
		this.m_nStopDate = copyFrom.m_nStopDate;	
		this.m_nStopTime = copyFrom.m_nStopTime;	
		this.m_nResultCode = copyFrom.m_nResultCode;	
	}
	
	/**
	 * Returns false at the first differing field in index order, and true only when all eight
	 * match. A null src throws NullPointerException.
	 */
	public boolean isEqual( TaskResult src )
	{
		// Compare all attributes
		
		if( src.m_nResultID != this.m_nResultID )
		{
			return false;
		}
		
		if( src.m_nStatus != this.m_nStatus )
		{
			return false;
		}
		
		if( src.m_nTaskID != this.m_nTaskID )
		{
			return false;
		}
		
		if( src.m_nStartDate != this.m_nStartDate )
		{
			return false;
		}
		
		if( src.m_nStartTime != this.m_nStartTime )
		{
			return false;
		}
		
		if( src.m_nStopDate != this.m_nStopDate )
		{
			return false;
		}
		
		if( src.m_nStopTime != this.m_nStopTime )
		{
			return false;
		}
		
		if( src.m_nResultCode != this.m_nResultCode )
		{
			return false;
		}
		
		return true;
	}
	
	public boolean isDirty()
	{
		return m_bIsDirty;
	}
	
	/**
	 * Only this method lowers the flag; it leaves all values as they are.
	 */
	public void setClean()
	{
		m_bIsDirty = false;
	}
	
	public int getResultID(){
		return m_nResultID;
	}

	public void setResultID( int nResultID )
	{
		m_nResultID = nResultID;
		m_bIsDirty = true;
	}
	
	/**
	 * Unboxing a null Integer throws NullPointerException before the field or the dirty flag
	 * changes.
	 */
	public void setResultID( Integer nResultID )
	{
		m_nResultID = nResultID;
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
	public int getStartDate(){
		return m_nStartDate;
	}

	public void setStartDate( int nStartDate )
	{
		m_nStartDate = nStartDate;
		m_bIsDirty = true;
	}
	
	public void setStartDate( Integer nStartDate )
	{
		m_nStartDate = nStartDate;
		m_bIsDirty = true;
	}	
	public int getStartTime(){
		return m_nStartTime;
	}

	public void setStartTime( int nStartTime )
	{
		m_nStartTime = nStartTime;
		m_bIsDirty = true;
	}
	
	public void setStartTime( Integer nStartTime )
	{
		m_nStartTime = nStartTime;
		m_bIsDirty = true;
	}	
	public int getStopDate(){
		return m_nStopDate;
	}

	public void setStopDate( int nStopDate )
	{
		m_nStopDate = nStopDate;
		m_bIsDirty = true;
	}
	
	public void setStopDate( Integer nStopDate )
	{
		m_nStopDate = nStopDate;
		m_bIsDirty = true;
	}	
	public int getStopTime(){
		return m_nStopTime;
	}

	public void setStopTime( int nStopTime )
	{
		m_nStopTime = nStopTime;
		m_bIsDirty = true;
	}
	
	public void setStopTime( Integer nStopTime )
	{
		m_nStopTime = nStopTime;
		m_bIsDirty = true;
	}	
	public int getResultCode(){
		return m_nResultCode;
	}

	public void setResultCode( int nResultCode )
	{
		m_nResultCode = nResultCode;
		m_bIsDirty = true;
	}
	
	public void setResultCode( Integer nResultCode )
	{
		m_nResultCode = nResultCode;
		m_bIsDirty = true;
	}	
}
