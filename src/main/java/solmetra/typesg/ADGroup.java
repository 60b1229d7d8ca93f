/*
 * Holds one directory group's id, name and organizational unit as a serializable value object that
 * tracks whether it has been changed. Each setter raises a dirty flag that only setClean lowers,
 * and isEqual compares the three data fields while ignoring that flag.
 */
package solmetra.typesg;

import java.io.Serializable;

public class ADGroup implements Serializable
{
	/**
	 * Starts false and is not copied by the copy constructor, so a fresh copy reports clean even
	 * when its source was dirty.
	 */
	private boolean m_bIsDirty = false;							// state of dirty flag
	
	protected int m_nAdgroupID;											// Active Directory Group Identifier

	protected String m_strAdgroupName;									// Active Directory group name
	protected String m_strAgOuunit; 									// Organizational Unit the AD Group belongs to
	
	/***** (1) constructors (2) isEqual  *****/
	public ADGroup()
	{
	}
	
	/**
	 * Gives each non-null string its own copy and leaves null strings null; a null ref throws
	 * NullPointerException.
	 */
	public ADGroup( ADGroup ref )
	{
		this.m_nAdgroupID = ref.m_nAdgroupID;
		if ( ref.m_strAdgroupName != null )
			this.m_strAdgroupName = new String( ref.m_strAdgroupName );
		if ( ref.m_strAgOuunit != null )
			this.m_strAgOuunit = new String( ref.m_strAgOuunit );
	}
	
	// check whether id, name or organizational unit have other values than reference
	public boolean isEqual( ADGroup ref )
	{
		if ( ref.m_nAdgroupID != this.m_nAdgroupID )
			return( false );
		// Fails when exactly one side is null; two nulls fall through as equal, and the next check
		// compares text only when both are set.
		if ( (ref.m_strAdgroupName != null  &&  this.m_strAdgroupName == null)  ||
			 (ref.m_strAdgroupName == null  &&  this.m_strAdgroupName != null) )
			return( false );
		if ( ref.m_strAdgroupName != null  &&  !ref.m_strAdgroupName.equals( this.m_strAdgroupName ) )
			return( false );
		if ( (ref.m_strAgOuunit != null  &&  this.m_strAgOuunit == null)  ||
			 (ref.m_strAgOuunit == null  &&  this.m_strAgOuunit != null) )
			return( false );
		if ( ref.m_strAgOuunit != null  &&  !ref.m_strAgOuunit.equals( this.m_strAgOuunit ) )
			return( false );
		return( true );
	}
	
	/***** (1) dedicated getter and setter (2) dirty handling  *****/
	public boolean isDirty()
	{
		return( this.m_bIsDirty );
	}

	public void setClean()
	{
		this.m_bIsDirty = false;
	}
	
	public int getAdgroupID()
	{
		return( this.m_nAdgroupID );
	}

	public void setAdgroupID( int nAdgroupID )
	{
		this.m_nAdgroupID = nAdgroupID;
		this.m_bIsDirty = true;
	}
	
	/**
	 * Unboxes the argument, so passing null throws NullPointerException before the field or the
	 * flag changes.
	 */
	public void setAdgroupID( Integer nAdgroupID )
	{
		this.m_nAdgroupID = nAdgroupID;
		this.m_bIsDirty = true;
	}

	public String getAdgroupName()
	{
		return( this.m_strAdgroupName );
	}

	public void setAdgroupName( String strAdgroupName )
	{
		this.m_strAdgroupName = strAdgroupName;
		this.m_bIsDirty = true;
	}

	public String getAgOuunit()
	{
		return( this.m_strAgOuunit );
	}

	public void setAgOuunit( String strAgOuunit )
	{
		this.m_strAgOuunit = strAgOuunit;
		this.m_bIsDirty = true;
	}
}
