/*
 * Holds one attribute attached to a person: an AttribType with an int value and a string value,
 * together with the attribute's own ID, a history ID, the owning PersonID, a status and update
 * stamps. It follows the same pattern as Person. Every setter raises a dirty flag that only
 * setClean lowers, and the copy constructor and isEqual go through the ten fields in IDX order.
 * The flag is neither copied nor compared. The link to a person is only the stored int PersonID,
 * and nothing here checks that such a person exists.
 */
package solmetra.typesg;

import java.io.Serializable;

public class PersonAttrib implements Serializable {
  private boolean m_bIsDirty = false ;
  
  
  protected int m_nAttribID;
  protected int m_nHistoryID;
  /**
   * Holds the owning person's ID as a plain int; no reference to a Person object is kept.
   */
  protected int m_nPersonID;
  /**
   * Starts at 1, as in Person, while the other int fields start at 0.
   */
  protected int m_nStatus = 1;
  protected int m_nUpdatedBy;
  protected int m_nUpdatedDate;
  protected int m_nUpdatedTime;
  /**
   * Both IntValue and StringValue are kept and compared whatever AttribType holds; nothing here
   * ties a type to either value.
   */
  protected int m_nAttribType;
  protected int m_nIntValue;
  protected String m_strStringValue;
  
  /**
   * Limit of 260 characters for StringValue, which setStringValue does not check.
   */
  public static final short LEN_StringValue = 260;
  
  public static final short IDX_AttribID = 0;
  public static final short IDX_HistoryID = 1;
  public static final short IDX_PersonID = 2;
  public static final short IDX_Status = 3;
  public static final short IDX_UpdatedBy = 4;
  public static final short IDX_UpdatedDate = 5;
  public static final short IDX_UpdatedTime = 6;
  public static final short IDX_AttribType = 7;
  public static final short IDX_IntValue = 8;
  public static final short IDX_StringValue = 9;
  
  /**
   * Matches the ten IDX values, 0 through 9, one per data field, not counting the dirty flag.
   */
  public static final short NUM_FIELDS = 10;
  

  
  // ---------------------------------------------------------
  //  constructor
  // ---------------------------------------------------------
  public PersonAttrib() {
  
  }


  // ---------------------------------------------------------
  //  constructor - copy
  // ---------------------------------------------------------
  public PersonAttrib( PersonAttrib tdata ) {
    
    // Direct assignment skips the setters, so the copy starts with its dirty flag false whatever
    // the source's flag was.
    m_nAttribID = tdata.m_nAttribID;
    m_nHistoryID = tdata.m_nHistoryID;
    m_nPersonID = tdata.m_nPersonID;
    m_nStatus = tdata.m_nStatus;
    m_nUpdatedBy = tdata.m_nUpdatedBy;
    m_nUpdatedDate = tdata.m_nUpdatedDate;
    m_nUpdatedTime = tdata.m_nUpdatedTime;
    m_nAttribType = tdata.m_nAttribType;
    m_nIntValue = tdata.m_nIntValue;
    // A null source value stays null; otherwise the value is copied into a new String with the
    // same characters.
    if ( tdata.m_strStringValue != null ) { m_strStringValue = new String( tdata.m_strStringValue ); }
  }



  // ---------------------------------------------------------
  //  Compare this to another PersonAttrib object
  // ---------------------------------------------------------
  public boolean isEqual( PersonAttrib tdata ) {

    // Returns false at the first field that differs. A null tdata throws NullPointerException on
    // this first access.
    if ( (tdata.m_nAttribID != m_nAttribID) ) { return( false ); }
    if ( (tdata.m_nHistoryID != m_nHistoryID) ) { return( false ); }
    if ( (tdata.m_nPersonID != m_nPersonID) ) { return( false ); }
    if ( (tdata.m_nStatus != m_nStatus) ) { return( false ); }
    if ( (tdata.m_nUpdatedBy != m_nUpdatedBy) ) { return( false ); }
    if ( (tdata.m_nUpdatedDate != m_nUpdatedDate) ) { return( false ); }
    if ( (tdata.m_nUpdatedTime != m_nUpdatedTime) ) { return( false ); }
    if ( (tdata.m_nAttribType != m_nAttribType) ) { return( false ); }
    if ( (tdata.m_nIntValue != m_nIntValue) ) { return( false ); }
    // Two nulls match, a null against a set value fails in either direction, and two set values
    // must be equal by String.equals, which is case-sensitive.
    if ( (tdata.m_strStringValue != null) && (m_strStringValue == null) ) { return( false ); }
    if ( (tdata.m_strStringValue == null) && (m_strStringValue != null) ) { return( false ); }
    if ( (tdata.m_strStringValue != null) && (!tdata.m_strStringValue.equals( m_strStringValue )) ) { return( false ); }


    // Reached only when all ten fields match; the dirty flag is ignored, so a copy compares equal
    // to its source.
    return( true );
  }


  // =========================================================
  //  Accessors
  // =========================================================


  // -- dirty flag
  public boolean isDirty() { return( m_bIsDirty ); }
  /**
   * Clears the flag only; the values are kept, and the next setter call raises the flag again.
   */
  public void setClean() { m_bIsDirty = false; }

    
  // -- AttribID
  public int getAttribID() { return( m_nAttribID ); }
  public void setAttribID( int val ) { m_nAttribID = val; m_bIsDirty = true; }
  /**
   * A null Integer throws NullPointerException on unboxing before the flag is raised, so the
   * object is left unchanged.
   */
  public void setAttribID( Integer val ) { m_nAttribID = val; m_bIsDirty = true; }


    
  // -- HistoryID
  public int getHistoryID() { return( m_nHistoryID ); }
  public void setHistoryID( int val ) { m_nHistoryID = val; m_bIsDirty = true; }
  public void setHistoryID( Integer val ) { m_nHistoryID = val; m_bIsDirty = true; }


    
  // -- PersonID
  public int getPersonID() { return( m_nPersonID ); }
  public void setPersonID( int val ) { m_nPersonID = val; m_bIsDirty = true; }
  public void setPersonID( Integer val ) { m_nPersonID = val; m_bIsDirty = true; }


    
  // -- Status
  public int getStatus() { return( m_nStatus ); }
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


    
  // -- AttribType
  public int getAttribType() { return( m_nAttribType ); }
  public void setAttribType( int val ) { m_nAttribType = val; m_bIsDirty = true; }
  public void setAttribType( Integer val ) { m_nAttribType = val; m_bIsDirty = true; }


    
  // -- IntValue
  public int getIntValue() { return( m_nIntValue ); }
  public void setIntValue( int val ) { m_nIntValue = val; m_bIsDirty = true; }
  public void setIntValue( Integer val ) { m_nIntValue = val; m_bIsDirty = true; }


    
  // -- StringValue
  public String getStringValue() { return( m_strStringValue ); }
  /**
   * Stores val as given, including null or a value longer than LEN_StringValue, and marks the
   * record dirty.
   */
  public void setStringValue( String val ) { m_strStringValue = val; m_bIsDirty = true; }


}
