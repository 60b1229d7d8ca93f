/*
 * Holds one address record, with ids, type, language, status, an update stamp, up to four lines,
 * postal code, city, area and country, as a serializable value object. The LEN_ constants give
 * character limits. The IDX_ constants give each field's position in a flat record array of
 * NUM_FIELDS elements, in the order the fields are declared. Every setter raises the dirty flag,
 * which only setClean lowers. The copy constructor and isEqual both work field by field and ignore
 * that flag.
 */
package solmetra.typesg;

import java.io.Serializable;

public class Address  implements Serializable
{
	/**
	 * Not copied by the copy constructor, so a copy starts clean; setting a field to its current
	 * value still marks the object dirty.
	 */
	private boolean m_bIsDirty = false;							// state of dirty flag
	
	protected int m_nAddressID;
	protected int m_nHistoryID;
	protected int m_nParentID;
	protected int m_nAddressType;
	protected String m_strLanguageID;								// language ID
	/**
	 * Defaults to 1, so a new Address has status 1 while every other int field is 0 and every
	 * string is null.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	/**
	 * Date and time are held as plain ints; this class does no conversion or range check on them.
	 */
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;

	protected String m_strAddressLine1;
	protected String m_strAddressLine2;
	protected String m_strAddressLine3;
	protected String m_strAddressLine4;
	protected String m_strPostalCode;
	protected String m_strCity;
	protected String m_strAreaID;
	protected String m_strCountryCode;								// country code

	/**
	 * Character limits for the string fields; the setters below store values as given without
	 * consulting them.
	 */
	public static final short LEN_LanguageID = 2;			// length of languageID in characters
	
	public static final short LEN_AddressLine1 = 100;				// length of address line 1 in characters
	public static final short LEN_AddressLine2 = 100;				// length of address line 2 in characters
	public static final short LEN_AddressLine3 = 100;				// length of address line 3 in characters
	public static final short LEN_AddressLine4 = 100;				// length of address line 4 in characters
	public static final short LEN_PostalCode = 20;					// length of postal code in characters
	public static final short LEN_City = 50;						// length of city in characters
	public static final short LEN_AreaID = 20;						// length of area id in characters
	public static final short LEN_CountryCode = 3;					// length of country code in characters
	
	/**
	 * Positions 0 to 8 hold the int fields and the language ID, and 9 to 16 hold the address
	 * strings, matching the declaration order of the fields above.
	 */
	public static final short IDX_AddressID = 0;					// index of address id in array
	public static final short IDX_HistoryID = 1;					// index of history id in array
	public static final short IDX_ParentID = 2;						// index of parent id in array
	public static final short IDX_AddressType = 3;					// index of address type in array
	public static final short IDX_LanguageID = 4;					// index of language ID in array
	public static final short IDX_Status = 5;						// index of status in array
	public static final short IDX_UpdatedBy = 6;					// index of update id in array
	public static final short IDX_UpdatedDate = 7;					// index of date in array
	public static final short IDX_UpdatedTime = 8;					// index of time in array
	public static final short IDX_AddressLine1 = 9;					// index of address line 1 string in array
	public static final short IDX_AddressLine2 = 10;				// index of address line 2 string in array
	public static final short IDX_AddressLine3 = 11;				// index of address line 3 string in array
	public static final short IDX_AddressLine4 = 12;				// index of address line 4 string in array
	public static final short IDX_PostalCode = 13;					// index of postal code string in array
	public static final short IDX_City = 14;						// index of city string in array
	public static final short IDX_AreaID = 15;						// index of area ID string in array
	public static final short IDX_CountryCode = 16;					// index of country code string in array
	
	/**
	 * Evaluates to 16 + 1 = 17; it is tied to the last index, so a field added after country code
	 * needs this constant redefined from the new last index.
	 */
	public static final short NUM_FIELDS = IDX_CountryCode + 1;		// number of elements in the table record array
	

	/***** (1) constructors (2) isEqual()  *****/
	public Address()
	{
	}
	
	/**
	 * Copies every int directly, including status, and gives each non-null string its own copy;
	 * null strings stay null, and a null ref throws NullPointerException.
	 */
	public Address( Address ref )
	{
		this.m_nAddressID = ref.m_nAddressID;
		this.m_nHistoryID = ref.m_nHistoryID;
		this.m_nParentID = ref.m_nParentID;
		this.m_nAddressType = ref.m_nAddressType;
		if ( ref.m_strLanguageID != null )
			this.m_strLanguageID = new String( ref.m_strLanguageID );
		this.m_nStatus = ref.m_nStatus;
		this.m_nUpdatedBy = ref.m_nUpdatedBy;
		this.m_nUpdatedDate = ref.m_nUpdatedDate;
		this.m_nUpdatedTime = ref.m_nUpdatedTime;
		if ( ref.m_strAddressLine1 != null )
			this.m_strAddressLine1 = new String( ref.m_strAddressLine1 );
		if ( ref.m_strAddressLine2 != null )
			this.m_strAddressLine2 = new String( ref.m_strAddressLine2 );
		if ( ref.m_strAddressLine3 != null )
			this.m_strAddressLine3 = new String( ref.m_strAddressLine3 );
		if ( ref.m_strAddressLine4 != null )
			this.m_strAddressLine4 = new String( ref.m_strAddressLine4 );
		if ( ref.m_strPostalCode != null )
			this.m_strPostalCode = new String( ref.m_strPostalCode );
		if ( ref.m_strCity != null )
			this.m_strCity = new String( ref.m_strCity );
		if ( ref.m_strAreaID != null )
			this.m_strAreaID = new String( ref.m_strAreaID );
		if ( ref.m_strCountryCode != null )
			this.m_strCountryCode = new String( ref.m_strCountryCode );
	}
	
	// check whether field values have other values than reference
	public boolean isEqual( Address ref )
	{
		// Compares in declaration order and returns false at the first mismatch; a null ref throws
		// NullPointerException on this first access.
		if ( ref.m_nAddressID != this.m_nAddressID )
			return( false );
		if ( ref.m_nHistoryID != this.m_nHistoryID )
			return( false );
		if ( ref.m_nParentID != this.m_nParentID )
			return( false );
		if ( ref.m_nAddressType != this.m_nAddressType )
			return( false );
		// Fails when exactly one side is null; if both are null the field counts as equal,
		// otherwise the next line compares the text with equals, which is case-sensitive.
		if ( (ref.m_strLanguageID != null  &&  this.m_strLanguageID == null)  ||
			 (ref.m_strLanguageID == null  &&  this.m_strLanguageID != null) )
			return( false );
		if ( ref.m_strLanguageID != null  &&  !ref.m_strLanguageID.equals( this.m_strLanguageID ) )
			return( false );
		// Status is compared like the other ints, so two objects that never had setStatus called
		// both hold the default 1 and match here.
		if ( ref.m_nStatus != this.m_nStatus )
			return( false );
		if ( ref.m_nUpdatedBy != this.m_nUpdatedBy )
			return( false );
		if ( ref.m_nUpdatedDate != this.m_nUpdatedDate )
			return( false );
		if ( ref.m_nUpdatedTime != this.m_nUpdatedTime )
			return( false );
		// Each string field repeats the same two-step test: for example, ref "Main St" against
		// null fails here, while null against null passes on to the next field.
		if ( (ref.m_strAddressLine1 != null  &&  this.m_strAddressLine1 == null)  ||
			 (ref.m_strAddressLine1 == null  &&  this.m_strAddressLine1 != null) )
			return( false );
		if ( ref.m_strAddressLine1 != null  &&  !ref.m_strAddressLine1.equals( this.m_strAddressLine1 ) )
			return( false );
		if ( (ref.m_strAddressLine2 != null  &&  this.m_strAddressLine2 == null)  ||
			 (ref.m_strAddressLine2 == null  &&  this.m_strAddressLine2 != null) )
			return( false );
		if ( ref.m_strAddressLine2 != null  &&  !ref.m_strAddressLine2.equals( this.m_strAddressLine2 ) )
			return( false );
		if ( (ref.m_strAddressLine3 != null  &&  this.m_strAddressLine3 == null)  ||
			 (ref.m_strAddressLine3 == null  &&  this.m_strAddressLine3 != null) )
			return( false );
		if ( ref.m_strAddressLine3 != null  &&  !ref.m_strAddressLine3.equals( this.m_strAddressLine3 ) )
			return( false );
		if ( (ref.m_strAddressLine4 != null  &&  this.m_strAddressLine4 == null)  ||
			 (ref.m_strAddressLine4 == null  &&  this.m_strAddressLine4 != null) )
			return( false );
		if ( ref.m_strAddressLine4 != null  &&  !ref.m_strAddressLine4.equals( this.m_strAddressLine4 ) )
			return( false );
		if ( (ref.m_strPostalCode != null  &&  this.m_strPostalCode == null)  ||
			 (ref.m_strPostalCode == null  &&  this.m_strPostalCode != null) )
			return( false );
		if ( ref.m_strPostalCode != null  &&  !ref.m_strPostalCode.equals( this.m_strPostalCode ) )
			return( false );
		if ( (ref.m_strCity != null  &&  this.m_strCity == null)  ||
			 (ref.m_strCity == null  &&  this.m_strCity != null) )
			return( false );
		if ( ref.m_strCity != null  &&  !ref.m_strCity.equals( this.m_strCity ) )
			return( false );
		if ( (ref.m_strAreaID != null  &&  this.m_strAreaID == null)  ||
			 (ref.m_strAreaID == null  &&  this.m_strAreaID != null) )
			return( false );
		if ( ref.m_strAreaID != null  &&  !ref.m_strAreaID.equals( this.m_strAreaID ) )
			return( false );
		if ( (ref.m_strCountryCode != null  &&  this.m_strCountryCode == null)  ||
			 (ref.m_strCountryCode == null  &&  this.m_strCountryCode != null) )
			return( false );
		if ( ref.m_strCountryCode != null  &&  !ref.m_strCountryCode.equals( this.m_strCountryCode ) )
			return( false );
		// Reached only when every int and string field matches, so two objects that differ only in
		// their dirty flags are equal.
		return( true );
	}
	
	
	/***** (1) dedicated getter and setter (2) status flags  *****/
	public boolean isDirty()
	{
		return( this.m_bIsDirty );
	}

	/**
	 * Lowers the flag; any later setter call raises it again, whether or not the new value differs
	 * from the old one.
	 */
	public void setClean()
	{
		this.m_bIsDirty = false;
	}

	/**
	 * Returns 0 when no id has been set, since the field keeps its int default.
	 */
	public int getAddressID()
	{
		return( this.m_nAddressID );
	}
	
	/**
	 * Both setAddressID overloads write the same field; Java picks the int form for primitive
	 * arguments and the Integer form for boxed ones, which are unboxed.
	 */
	public void setAddressID( int nID )
	{
		this.m_nAddressID = nID;
		this.m_bIsDirty = true;
	}
	
	/**
	 * Unboxes its argument, so null throws NullPointerException before the field or the flag
	 * changes; the same holds for every Integer overload below.
	 */
	public void setAddressID( Integer nID )
	{
		this.m_nAddressID = nID;
		this.m_bIsDirty = true;
	}
	
	public int getHistoryID()
	{
		return( this.m_nHistoryID );
	}
	
	public void setHistoryID( int nID )
	{
		this.m_nHistoryID = nID;
		this.m_bIsDirty = true;
	}
	
	public void setHistoryID( Integer nID )
	{
		this.m_nHistoryID = nID;
		this.m_bIsDirty = true;
	}
	
	public int getParentID()
	{
		return( this.m_nParentID );
	}
	
	public void setParentID( int nID )
	{
		this.m_nParentID = nID;
		this.m_bIsDirty = true;
	}
	
	public void setParentID( Integer nID )
	{
		this.m_nParentID = nID;
		this.m_bIsDirty = true;
	}
	
	public int getAddressType()
	{
		return( this.m_nAddressType );
	}
	
	public void setAddressType( int nType )
	{
		this.m_nAddressType = nType;
		this.m_bIsDirty = true;
	}
	
	public void setAddressType( Integer nType )
	{
		this.m_nAddressType = nType;
		this.m_bIsDirty = true;
	}
	
	public String getLanguageID()
	{
		return( this.m_strLanguageID );
	}

	/**
	 * Stores the reference as given, null included, with no length check against LEN_LanguageID.
	 */
	public void setLanguageID( String strLanguageID )
	{
		this.m_strLanguageID = strLanguageID;
		this.m_bIsDirty = true;
	}

	public int getStatus()
	{
		return( this.m_nStatus );
	}
	
	public void setStatus( int nStatus )
	{
		this.m_nStatus = nStatus;
		this.m_bIsDirty = true;
	}
	
	public void setStatus( Integer nStatus )
	{
		this.m_nStatus = nStatus;
		this.m_bIsDirty = true;
	}
	
	public int getUpdatedBy()
	{
		return( this.m_nUpdatedBy );
	}

	public void setUpdatedBy( int nUpdatedBy )
	{
		this.m_nUpdatedBy = nUpdatedBy;
		this.m_bIsDirty = true;
	}

	public void setUpdatedBy( Integer nUpdatedBy )
	{
		this.m_nUpdatedBy = nUpdatedBy;
		this.m_bIsDirty = true;
	}

	public int getUpdatedDate()
	{
		return( this.m_nUpdatedDate );
	}

	/**
	 * Takes any int; the value is stored unchanged and the flag is raised even when it equals the
	 * current date.
	 */
	public void setUpdatedDate( int nUpdatedDate )
	{
		this.m_nUpdatedDate = nUpdatedDate;
		this.m_bIsDirty = true;
	}

	public void setUpdatedDate( Integer nUpdatedDate )
	{
		this.m_nUpdatedDate = nUpdatedDate;
		this.m_bIsDirty = true;
	}

	public int getUpdatedTime()
	{
		return( this.m_nUpdatedTime );
	}

	public void setUpdatedTime( int nUpdatedTime )
	{
		this.m_nUpdatedTime = nUpdatedTime;
		this.m_bIsDirty = true;
	}

	public void setUpdatedTime( Integer nUpdatedTime )
	{
		this.m_nUpdatedTime = nUpdatedTime;
		this.m_bIsDirty = true;
	}
	
	public String getAddressLine1()
	{
		return( this.m_strAddressLine1 );
	}

	/**
	 * Like the other string setters, stores the argument as given, so null clears the line and an
	 * empty string stays distinct from null for isEqual.
	 */
	public void setAddressLine1( String strAddressLine1 )
	{
			this.m_strAddressLine1 = strAddressLine1;
			this.m_bIsDirty = true;
	}
	
	public String getAddressLine2()
	{
		return( this.m_strAddressLine2 );
	}

	public void setAddressLine2( String strAddressLine2 )
	{
		this.m_strAddressLine2 = strAddressLine2;
		this.m_bIsDirty = true;
	}
	
	public String getAddressLine3()
	{
		return( this.m_strAddressLine3 );
	}

	public void setAddressLine3( String strAddressLine3 )
	{
		this.m_strAddressLine3 = strAddressLine3;
		this.m_bIsDirty = true;
	}
	
	public String getAddressLine4()
	{
		return( this.m_strAddressLine4 );
	}

	public void setAddressLine4( String strAddressLine4 )
	{
		this.m_strAddressLine4 = strAddressLine4;
		this.m_bIsDirty = true;
	}
	
	public String getPostalCode()
	{
		return( this.m_strPostalCode );
	}

	public void setPostalCode( String strPostalCode )
	{
		this.m_strPostalCode = strPostalCode;
		this.m_bIsDirty = true;
	}
	
	public String getCity()
	{
		return( this.m_strCity );
	}
	
	public void setCity( String strCity )
	{
		this.m_strCity = strCity;
		this.m_bIsDirty = true;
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
	
	public String getCountryCode()
	{
		return( this.m_strCountryCode );
	}

	/**
	 * Stores the code as given; a value longer than LEN_CountryCode is kept without truncation.
	 */
	public void setCountryCode( String strCountryCode )
	{
		this.m_strCountryCode = strCountryCode;
		this.m_bIsDirty = true;
	}
}
