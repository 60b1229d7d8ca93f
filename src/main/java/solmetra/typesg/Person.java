/*
 * Holds one person record as 25 fields (identifiers, a status, update stamps, name parts, birth
 * and death dates and demographic codes) plus a dirty flag that tracks changes not yet saved.
 * Every setter stores its value and raises the flag, and only setClean lowers it. Neither
 * constructor raises the flag, so new objects and copies both start clean. The copy constructor
 * and isEqual go through the same 25 fields in the order of the IDX constants and leave the flag
 * out of both. The LEN and IDX constants describe the fields to callers, and nothing in this class
 * reads them.
 */
package solmetra.typesg;

import java.io.Serializable;

/**
 * Because the class is Serializable, every field here is written into the serialized form,
 * including the private dirty flag since it is not transient; any field added must itself be
 * serializable.
 */
public class Person implements Serializable {
  /**
   * Only the setters set this to true and only setClean sets it to false. The copy constructor
   * does not copy it and isEqual does not compare it, so two objects can be isEqual while only one
   * of them is dirty.
   */
  private boolean m_bIsDirty = false ;
  
  
  /**
   * The fields are protected, so subclasses and classes in this package can assign them directly
   * without raising the dirty flag; only the setters mark the record dirty.
   */
  protected int m_nPersonID;
  protected int m_nHistoryID;
  protected String m_strExternalID;
  protected String m_strSystemID;
  protected String m_strOtherID;
  /**
   * Status is the only field with a non-default start value. A new Person reports 1 from getStatus
   * until a setter or the copy constructor overwrites it, while every other int field starts at 0.
   */
  protected int m_nStatus = 1;
  protected int m_nUpdatedBy;
  /**
   * The update date and time are plain ints with no format check, and isEqual compares them with
   * !=.
   */
  protected int m_nUpdatedDate;
  protected int m_nUpdatedTime;
  protected String m_strTitle;
  protected String m_strFirstName;
  protected String m_strSecondName;
  protected String m_strThirdName;
  protected String m_strLastName;
  protected String m_strMaidenName;
  protected String m_strNickName;
  protected String m_strNameSuffix;
  protected String m_strInitials;
  /**
   * Birth and death dates are plain ints with no checks. An unset date holds 0, and isEqual treats
   * two unset dates as equal.
   */
  protected int m_nDateOfBirth;
  protected int m_nDateOfDeath;
  protected String m_strGender;
  protected String m_strMaritalStatus;
  protected String m_strNationality;
  protected String m_strLanguageID;
  protected String m_strOccupation;
  
  /**
   * Maximum lengths for the string fields, stored as shorts. The setters never check them, so a
   * longer value is stored as given and any limit must be enforced by the caller. For example,
   * setGender("FM") keeps both characters even though LEN_Gender is 1.
   */
  public static final short LEN_ExternalID = 64;
  public static final short LEN_SystemID = 32;
  public static final short LEN_OtherID = 64;
  public static final short LEN_Title = 20;
  public static final short LEN_FirstName = 64;
  public static final short LEN_SecondName = 64;
  public static final short LEN_ThirdName = 64;
  public static final short LEN_LastName = 64;
  public static final short LEN_MaidenName = 64;
  public static final short LEN_NickName = 64;
  public static final short LEN_NameSuffix = 10;
  public static final short LEN_Initials = 10;
  public static final short LEN_Gender = 1;
  public static final short LEN_MaritalStatus = 1;
  public static final short LEN_Nationality = 3;
  public static final short LEN_LanguageID = 2;
  public static final short LEN_Occupation = 50;
  
  /**
   * Position of each field, from 0 to 24, in the order the fields are declared and the order the
   * copy constructor and isEqual visit them. Adding a field needs a new IDX value and a matching
   * increase in NUM_FIELDS.
   */
  public static final short IDX_PersonID = 0;
  public static final short IDX_HistoryID = 1;
  public static final short IDX_ExternalID = 2;
  public static final short IDX_SystemID = 3;
  public static final short IDX_OtherID = 4;
  public static final short IDX_Status = 5;
  public static final short IDX_UpdatedBy = 6;
  public static final short IDX_UpdatedDate = 7;
  public static final short IDX_UpdatedTime = 8;
  public static final short IDX_Title = 9;
  public static final short IDX_FirstName = 10;
  public static final short IDX_SecondName = 11;
  public static final short IDX_ThirdName = 12;
  public static final short IDX_LastName = 13;
  public static final short IDX_MaidenName = 14;
  public static final short IDX_NickName = 15;
  public static final short IDX_NameSuffix = 16;
  public static final short IDX_Initials = 17;
  public static final short IDX_DateOfBirth = 18;
  public static final short IDX_DateOfDeath = 19;
  public static final short IDX_Gender = 20;
  public static final short IDX_MaritalStatus = 21;
  public static final short IDX_Nationality = 22;
  public static final short IDX_LanguageID = 23;
  public static final short IDX_Occupation = 24;
  
  /**
   * Equals the number of IDX values (0 through 24 gives 25) and of data fields, not counting the
   * dirty flag.
   */
  public static final short NUM_FIELDS = 25;
  

  
  // ---------------------------------------------------------
  //  constructor
  // ---------------------------------------------------------
  public Person() {
  
  }


  // ---------------------------------------------------------
  //  constructor - copy
  // ---------------------------------------------------------
  public Person( Person tdata ) {
    
    // Fields are assigned directly rather than through the setters, so the new object's dirty flag
    // keeps its initial false whatever the source's flag was. A null tdata throws
    // NullPointerException here.
    m_nPersonID = tdata.m_nPersonID;
    m_nHistoryID = tdata.m_nHistoryID;
    // A non-null string is copied into a new String with the same characters. A null source field
    // is skipped, which leaves the new field at its default null, so null is preserved.
    if ( tdata.m_strExternalID != null ) { m_strExternalID = new String( tdata.m_strExternalID ); }
    if ( tdata.m_strSystemID != null ) { m_strSystemID = new String( tdata.m_strSystemID ); }
    if ( tdata.m_strOtherID != null ) { m_strOtherID = new String( tdata.m_strOtherID ); }
    // Overwrites the initial 1 with the source's status, so a copy of a record with status 0
    // reports 0.
    m_nStatus = tdata.m_nStatus;
    m_nUpdatedBy = tdata.m_nUpdatedBy;
    m_nUpdatedDate = tdata.m_nUpdatedDate;
    m_nUpdatedTime = tdata.m_nUpdatedTime;
    if ( tdata.m_strTitle != null ) { m_strTitle = new String( tdata.m_strTitle ); }
    if ( tdata.m_strFirstName != null ) { m_strFirstName = new String( tdata.m_strFirstName ); }
    if ( tdata.m_strSecondName != null ) { m_strSecondName = new String( tdata.m_strSecondName ); }
    if ( tdata.m_strThirdName != null ) { m_strThirdName = new String( tdata.m_strThirdName ); }
    if ( tdata.m_strLastName != null ) { m_strLastName = new String( tdata.m_strLastName ); }
    if ( tdata.m_strMaidenName != null ) { m_strMaidenName = new String( tdata.m_strMaidenName ); }
    if ( tdata.m_strNickName != null ) { m_strNickName = new String( tdata.m_strNickName ); }
    if ( tdata.m_strNameSuffix != null ) { m_strNameSuffix = new String( tdata.m_strNameSuffix ); }
    if ( tdata.m_strInitials != null ) { m_strInitials = new String( tdata.m_strInitials ); }
    m_nDateOfBirth = tdata.m_nDateOfBirth;
    m_nDateOfDeath = tdata.m_nDateOfDeath;
    if ( tdata.m_strGender != null ) { m_strGender = new String( tdata.m_strGender ); }
    if ( tdata.m_strMaritalStatus != null ) { m_strMaritalStatus = new String( tdata.m_strMaritalStatus ); }
    if ( tdata.m_strNationality != null ) { m_strNationality = new String( tdata.m_strNationality ); }
    if ( tdata.m_strLanguageID != null ) { m_strLanguageID = new String( tdata.m_strLanguageID ); }
    if ( tdata.m_strOccupation != null ) { m_strOccupation = new String( tdata.m_strOccupation ); }
  }



  // ---------------------------------------------------------
  //  Compare this to another Person object
  // ---------------------------------------------------------
  public boolean isEqual( Person tdata ) {

    // Each check returns false at the first mismatch, in IDX order. A null tdata throws
    // NullPointerException on this first field access.
    if ( (tdata.m_nPersonID != m_nPersonID) ) { return( false ); }
    if ( (tdata.m_nHistoryID != m_nHistoryID) ) { return( false ); }
    // Each string field gets three checks. The first two reject a pair where one side is null and
    // the other is set, in either direction. The third compares the contents with equals when both
    // are set. Two nulls pass all three checks, so null equals null, while "ab" against "AB" fails
    // the third because equals is case-sensitive.
    if ( (tdata.m_strExternalID != null) && (m_strExternalID == null) ) { return( false ); }
    if ( (tdata.m_strExternalID == null) && (m_strExternalID != null) ) { return( false ); }
    if ( (tdata.m_strExternalID != null) && (!tdata.m_strExternalID.equals( m_strExternalID )) ) { return( false ); }
    if ( (tdata.m_strSystemID != null) && (m_strSystemID == null) ) { return( false ); }
    if ( (tdata.m_strSystemID == null) && (m_strSystemID != null) ) { return( false ); }
    if ( (tdata.m_strSystemID != null) && (!tdata.m_strSystemID.equals( m_strSystemID )) ) { return( false ); }
    if ( (tdata.m_strOtherID != null) && (m_strOtherID == null) ) { return( false ); }
    if ( (tdata.m_strOtherID == null) && (m_strOtherID != null) ) { return( false ); }
    if ( (tdata.m_strOtherID != null) && (!tdata.m_strOtherID.equals( m_strOtherID )) ) { return( false ); }
    // The update stamps are part of the comparison, so identical person data saved at a different
    // time, or by a different user, is not equal.
    if ( (tdata.m_nStatus != m_nStatus) ) { return( false ); }
    if ( (tdata.m_nUpdatedBy != m_nUpdatedBy) ) { return( false ); }
    if ( (tdata.m_nUpdatedDate != m_nUpdatedDate) ) { return( false ); }
    if ( (tdata.m_nUpdatedTime != m_nUpdatedTime) ) { return( false ); }
    if ( (tdata.m_strTitle != null) && (m_strTitle == null) ) { return( false ); }
    if ( (tdata.m_strTitle == null) && (m_strTitle != null) ) { return( false ); }
    if ( (tdata.m_strTitle != null) && (!tdata.m_strTitle.equals( m_strTitle )) ) { return( false ); }
    if ( (tdata.m_strFirstName != null) && (m_strFirstName == null) ) { return( false ); }
    if ( (tdata.m_strFirstName == null) && (m_strFirstName != null) ) { return( false ); }
    if ( (tdata.m_strFirstName != null) && (!tdata.m_strFirstName.equals( m_strFirstName )) ) { return( false ); }
    if ( (tdata.m_strSecondName != null) && (m_strSecondName == null) ) { return( false ); }
    if ( (tdata.m_strSecondName == null) && (m_strSecondName != null) ) { return( false ); }
    if ( (tdata.m_strSecondName != null) && (!tdata.m_strSecondName.equals( m_strSecondName )) ) { return( false ); }
    if ( (tdata.m_strThirdName != null) && (m_strThirdName == null) ) { return( false ); }
    if ( (tdata.m_strThirdName == null) && (m_strThirdName != null) ) { return( false ); }
    if ( (tdata.m_strThirdName != null) && (!tdata.m_strThirdName.equals( m_strThirdName )) ) { return( false ); }
    if ( (tdata.m_strLastName != null) && (m_strLastName == null) ) { return( false ); }
    if ( (tdata.m_strLastName == null) && (m_strLastName != null) ) { return( false ); }
    if ( (tdata.m_strLastName != null) && (!tdata.m_strLastName.equals( m_strLastName )) ) { return( false ); }
    if ( (tdata.m_strMaidenName != null) && (m_strMaidenName == null) ) { return( false ); }
    if ( (tdata.m_strMaidenName == null) && (m_strMaidenName != null) ) { return( false ); }
    if ( (tdata.m_strMaidenName != null) && (!tdata.m_strMaidenName.equals( m_strMaidenName )) ) { return( false ); }
    if ( (tdata.m_strNickName != null) && (m_strNickName == null) ) { return( false ); }
    if ( (tdata.m_strNickName == null) && (m_strNickName != null) ) { return( false ); }
    if ( (tdata.m_strNickName != null) && (!tdata.m_strNickName.equals( m_strNickName )) ) { return( false ); }
    if ( (tdata.m_strNameSuffix != null) && (m_strNameSuffix == null) ) { return( false ); }
    if ( (tdata.m_strNameSuffix == null) && (m_strNameSuffix != null) ) { return( false ); }
    if ( (tdata.m_strNameSuffix != null) && (!tdata.m_strNameSuffix.equals( m_strNameSuffix )) ) { return( false ); }
    if ( (tdata.m_strInitials != null) && (m_strInitials == null) ) { return( false ); }
    if ( (tdata.m_strInitials == null) && (m_strInitials != null) ) { return( false ); }
    if ( (tdata.m_strInitials != null) && (!tdata.m_strInitials.equals( m_strInitials )) ) { return( false ); }
    if ( (tdata.m_nDateOfBirth != m_nDateOfBirth) ) { return( false ); }
    if ( (tdata.m_nDateOfDeath != m_nDateOfDeath) ) { return( false ); }
    if ( (tdata.m_strGender != null) && (m_strGender == null) ) { return( false ); }
    if ( (tdata.m_strGender == null) && (m_strGender != null) ) { return( false ); }
    if ( (tdata.m_strGender != null) && (!tdata.m_strGender.equals( m_strGender )) ) { return( false ); }
    if ( (tdata.m_strMaritalStatus != null) && (m_strMaritalStatus == null) ) { return( false ); }
    if ( (tdata.m_strMaritalStatus == null) && (m_strMaritalStatus != null) ) { return( false ); }
    if ( (tdata.m_strMaritalStatus != null) && (!tdata.m_strMaritalStatus.equals( m_strMaritalStatus )) ) { return( false ); }
    if ( (tdata.m_strNationality != null) && (m_strNationality == null) ) { return( false ); }
    if ( (tdata.m_strNationality == null) && (m_strNationality != null) ) { return( false ); }
    if ( (tdata.m_strNationality != null) && (!tdata.m_strNationality.equals( m_strNationality )) ) { return( false ); }
    if ( (tdata.m_strLanguageID != null) && (m_strLanguageID == null) ) { return( false ); }
    if ( (tdata.m_strLanguageID == null) && (m_strLanguageID != null) ) { return( false ); }
    if ( (tdata.m_strLanguageID != null) && (!tdata.m_strLanguageID.equals( m_strLanguageID )) ) { return( false ); }
    if ( (tdata.m_strOccupation != null) && (m_strOccupation == null) ) { return( false ); }
    if ( (tdata.m_strOccupation == null) && (m_strOccupation != null) ) { return( false ); }
    if ( (tdata.m_strOccupation != null) && (!tdata.m_strOccupation.equals( m_strOccupation )) ) { return( false ); }


    // Reached only when all 25 fields match. Neither the dirty flag nor object identity plays a
    // part, so an object made by the copy constructor compares equal to its source.
    return( true );
  }


  // =========================================================
  //  Accessors
  // =========================================================


  // -- dirty flag
  public boolean isDirty() { return( m_bIsDirty ); }
  /**
   * Clears the flag only. Field values stay as set, and the next setter call raises the flag
   * again.
   */
  public void setClean() { m_bIsDirty = false; }

    
  // -- PersonID
  public int getPersonID() { return( m_nPersonID ); }
  /**
   * Raises the dirty flag even when val equals the current value, so setting a field to what it
   * already holds still marks the record dirty.
   */
  public void setPersonID( int val ) { m_nPersonID = val; m_bIsDirty = true; }
  /**
   * The Integer overload unboxes val, so a null argument throws NullPointerException before
   * anything is stored, and the flag stays unchanged.
   */
  public void setPersonID( Integer val ) { m_nPersonID = val; m_bIsDirty = true; }


    
  // -- HistoryID
  public int getHistoryID() { return( m_nHistoryID ); }
  public void setHistoryID( int val ) { m_nHistoryID = val; m_bIsDirty = true; }
  public void setHistoryID( Integer val ) { m_nHistoryID = val; m_bIsDirty = true; }


    
  // -- ExternalID
  public String getExternalID() { return( m_strExternalID ); }
  /**
   * Stores the reference as given, including null, with no length check against LEN_ExternalID; a
   * null value later matches another null in isEqual.
   */
  public void setExternalID( String val ) { m_strExternalID = val; m_bIsDirty = true; }


  // -- SystemID
  public String getSystemID() { return( m_strSystemID ); }
  public void setSystemID( String val ) { m_strSystemID = val; m_bIsDirty = true; }


  // -- OtherID
  public String getOtherID() { return( m_strOtherID ); }
  public void setOtherID( String val ) { m_strOtherID = val; m_bIsDirty = true; }


    
  // -- Status
  public int getStatus() { return( m_nStatus ); }
  /**
   * Accepts any int; nothing here checks it against a set of allowed status values.
   */
  public void setStatus( int val ) { m_nStatus = val; m_bIsDirty = true; }
  public void setStatus( Integer val ) { m_nStatus = val; m_bIsDirty = true; }


    
  // -- UpdatedBy
  public int getUpdatedBy() { return( m_nUpdatedBy ); }
  public void setUpdatedBy( int val ) { m_nUpdatedBy = val; m_bIsDirty = true; }
  public void setUpdatedBy( Integer val ) { m_nUpdatedBy = val; m_bIsDirty = true; }


    
  // -- UpdatedDate
  public int getUpdatedDate() { return( m_nUpdatedDate ); }
  public void setUpdatedDate( int val ) { m_nUpdatedDate = val; m_bIsDirty = true; }
  public void setUpdatedDate( Integer val ) { m_nUpdatedDate = val; m_bIsDirty = true; }


    
  // -- UpdatedTime
  public int getUpdatedTime() { return( m_nUpdatedTime ); }
  public void setUpdatedTime( int val ) { m_nUpdatedTime = val; m_bIsDirty = true; }
  public void setUpdatedTime( Integer val ) { m_nUpdatedTime = val; m_bIsDirty = true; }


    
  // -- Title
  public String getTitle() { return( m_strTitle ); }
  /**
   * Stores the value as given, with no check against LEN_Title, which is 20.
   */
  public void setTitle( String val ) { m_strTitle = val; m_bIsDirty = true; }


  // -- FirstName
  public String getFirstName() { return( m_strFirstName ); }
  public void setFirstName( String val ) { m_strFirstName = val; m_bIsDirty = true; }


  // -- SecondName
  public String getSecondName() { return( m_strSecondName ); }
  public void setSecondName( String val ) { m_strSecondName = val; m_bIsDirty = true; }


  // -- ThirdName
  public String getThirdName() { return( m_strThirdName ); }
  public void setThirdName( String val ) { m_strThirdName = val; m_bIsDirty = true; }


  // -- LastName
  public String getLastName() { return( m_strLastName ); }
  public void setLastName( String val ) { m_strLastName = val; m_bIsDirty = true; }


  // -- MaidenName
  public String getMaidenName() { return( m_strMaidenName ); }
  public void setMaidenName( String val ) { m_strMaidenName = val; m_bIsDirty = true; }


  // -- NickName
  public String getNickName() { return( m_strNickName ); }
  public void setNickName( String val ) { m_strNickName = val; m_bIsDirty = true; }


  // -- NameSuffix
  public String getNameSuffix() { return( m_strNameSuffix ); }
  public void setNameSuffix( String val ) { m_strNameSuffix = val; m_bIsDirty = true; }


  // -- Initials
  public String getInitials() { return( m_strInitials ); }
  public void setInitials( String val ) { m_strInitials = val; m_bIsDirty = true; }


    
  // -- DateOfBirth
  public int getDateOfBirth() { return( m_nDateOfBirth ); }
  public void setDateOfBirth( int val ) { m_nDateOfBirth = val; m_bIsDirty = true; }
  public void setDateOfBirth( Integer val ) { m_nDateOfBirth = val; m_bIsDirty = true; }


    
  // -- DateOfDeath
  public int getDateOfDeath() { return( m_nDateOfDeath ); }
  public void setDateOfDeath( int val ) { m_nDateOfDeath = val; m_bIsDirty = true; }
  public void setDateOfDeath( Integer val ) { m_nDateOfDeath = val; m_bIsDirty = true; }


    
  // -- Gender
  public String getGender() { return( m_strGender ); }
  /**
   * Gender is held as a string with LEN_Gender of 1, but neither the value nor its length is
   * checked here.
   */
  public void setGender( String val ) { m_strGender = val; m_bIsDirty = true; }


  // -- MaritalStatus
  public String getMaritalStatus() { return( m_strMaritalStatus ); }
  public void setMaritalStatus( String val ) { m_strMaritalStatus = val; m_bIsDirty = true; }


  // -- Nationality
  public String getNationality() { return( m_strNationality ); }
  public void setNationality( String val ) { m_strNationality = val; m_bIsDirty = true; }


  // -- LanguageID
  public String getLanguageID() { return( m_strLanguageID ); }
  public void setLanguageID( String val ) { m_strLanguageID = val; m_bIsDirty = true; }


  // -- Occupation
  public String getOccupation() { return( m_strOccupation ); }
  /**
   * Occupation is the last field in IDX order (24), so a field added after it would take IDX 25
   * and NUM_FIELDS would become 26.
   */
  public void setOccupation( String val ) { m_strOccupation = val; m_bIsDirty = true; }


}
