package solmetra.typesg;

import java.io.Serializable;

/**
 * Value holder for one area name in one language. The dirty flag is set by every setter and
 * cleared only by setClean.
 */
public class Area  implements Serializable
{
	private boolean m_bIsDirty = false;							// state of dirty flag
	
	protected String m_strAreaID;
	protected String m_strLanguageID;								// language ID

	protected String m_strAreaName;

	/**
	 * These lengths are not enforced by the setters; longer strings are stored as given.
	 */
	public static final short LEN_AreaID = 20;						// length of area ID in characters
	public static final short LEN_LanguageID = 2;					// length of languageID in characters
	public static final short LEN_AreaName = 50;					// length of name in characters
	
	public static final short IDX_AreaID = 0;						// index of area ID string in array
	public static final short IDX_LanguageID = 1;					// index of language ID in array
	public static final short IDX_AreaName = 2;						// index of area name string in array
	
	/**
	 * Derived from the last index: 2 + 1 = 3 elements per record array.
	 */
	public static final short NUM_FIELDS = IDX_AreaName + 1;		// number of elements in the table record array

	
	/***** (1) constructors (2) isEqual()  *****/
	public Area()
	{
	}
	
	/**
	 * Copy constructor; ref must not be null. A copy always starts clean because the dirty flag is
	 * not copied.
	 */
	public Area( Area ref )
	{
		if ( ref.m_strAreaID != null )
			this.m_strAreaID = new String( ref.m_strAreaID );
		if ( ref.m_strLanguageID != null )
			this.m_strLanguageID = new String( ref.m_strLanguageID );
		if ( ref.m_strAreaName != null )
			this.m_strAreaName = new String( ref.m_strAreaName );
	}
	
	// check whether field values have other values than reference
	public boolean isEqual( Area ref )
	{
		// Null and non-null count as different, and two nulls count as equal. Area ID, language ID
		// and name are compared in this order, and the first mismatch returns false.
		if ( (ref.m_strAreaID != null  &&  this.m_strAreaID == null)  ||
			 (ref.m_strAreaID == null  &&  this.m_strAreaID != null) )
			return( false );
		if ( ref.m_strAreaID != null  &&  !ref.m_strAreaID.equals( this.m_strAreaID ) )
			return( false );
		if ( (ref.m_strLanguageID != null  &&  this.m_strLanguageID == null)  ||
			 (ref.m_strLanguageID == null  &&  this.m_strLanguageID != null) )
			return( false );
		if ( ref.m_strLanguageID != null  &&  !ref.m_strLanguageID.equals( this.m_strLanguageID ) )
			return( false );
		if ( (ref.m_strAreaName != null  &&  this.m_strAreaName == null)  ||
			 (ref.m_strAreaName == null  &&  this.m_strAreaName != null) )
			return( false );
		if ( ref.m_strAreaName != null  &&  !ref.m_strAreaName.equals( this.m_strAreaName ) )
			return( false );
		return( true );
	}
	
	
	/***** (1) dedicated getter and setter (2) status flags  *****/
	public boolean isDirty()
	{
		return( this.m_bIsDirty );
	}

	public void setClean()
	{
		this.m_bIsDirty = false;
	}
	
	public String getAreaID()
	{
		return( this.m_strAreaID );
	}
	
	public void setAreaID( String strAreaID )
	{
		this.m_strAreaID = strAreaID;
		this.m_bIsDirty = true;
	}
	
	public String getLanguageID()
	{
		return( this.m_strLanguageID );
	}

	public void setLanguageID( String strLanguageID )
	{
		this.m_strLanguageID = strLanguageID;
		this.m_bIsDirty = true;
	}

	public String getAreaName()
	{
		return( this.m_strAreaName );
	}
	
	public void setAreaName( String strAreaName )
	{
		this.m_strAreaName = strAreaName;
		this.m_bIsDirty = true;
	}
}
