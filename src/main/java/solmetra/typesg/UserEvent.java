/*
 * Holds one user event as eight int fields and tracks whether any was changed since the last
 * setClean. Every setter marks the record dirty, even when the value is unchanged, while the copy
 * constructor writes fields directly and leaves the copy clean. isEqual compares all eight values
 * and ignores the dirty flag. The IDX constants number the fields from 0 in declaration order, and
 * NUM_FIELDS gives their count.
 */
package solmetra.typesg;

import java.io.Serializable;

/*##gen.class.autogen.beg<#
##DO_NOT_REMOVE<#
<**/

public class UserEvent implements Serializable
{


    /**
     * Starts false and is not copied by the copy constructor, so new and copied objects both
     * report clean.
     */
    private boolean	m_bIsDirty = false;

    /**
     * Zero until set; the no-argument constructor leaves every field at zero and the record clean.
     */
    protected int	m_nEventID;
    protected int	m_nUserID;
    protected int	m_nClientWsID;
    protected int	m_nEventType;
    /**
     * Date and time are plain ints, and the setters accept any value without range checks.
     */
    protected int	m_nEventDate;
    protected int	m_nEventTime;
    protected int	m_nPatientID;
    protected int	m_nEventParam;


//<@!field_idx

    public static final short	IDX_EventID = 0;
    public static final short	IDX_UserID = 1;
    public static final short	IDX_ClientWsID = 2;
    public static final short	IDX_EventType = 3;
    public static final short	IDX_EventDate = 4;
    public static final short	IDX_EventTime = 5;
    public static final short	IDX_PatientID = 6;
    public static final short	IDX_EventParam = 7;
    /**
     * Equals the eight IDX values 0 to 7; keep it in step when a field is added.
     */
    public static final short	NUM_FIELDS = 8;
//>#>


//<@!ctors

public UserEvent()
 {

 }


/**
 * Throws NullPointerException if the source is null.
 */
public UserEvent(UserEvent	userevent)
 {
  m_nEventID = userevent.m_nEventID;
  m_nUserID = userevent.m_nUserID;
  m_nClientWsID = userevent.m_nClientWsID;
  m_nEventType = userevent.m_nEventType;
  m_nEventDate = userevent.m_nEventDate;
  m_nEventTime = userevent.m_nEventTime;
  m_nPatientID = userevent.m_nPatientID;
  m_nEventParam = userevent.m_nEventParam;

//<@!extra_code

//>#


 }

//<@!equal

  public boolean isEqual(UserEvent	userevent)
  {

   // Stops at the first differing field; a null argument throws NullPointerException rather than
   // returning false.
   if ( userevent.m_nEventID != m_nEventID )
    return false;


   if ( userevent.m_nUserID != m_nUserID )
    return false;


   if ( userevent.m_nClientWsID != m_nClientWsID )
    return false;


   if ( userevent.m_nEventType != m_nEventType )
    return false;


   if ( userevent.m_nEventDate != m_nEventDate )
    return false;


   if ( userevent.m_nEventTime != m_nEventTime )
    return false;


   if ( userevent.m_nPatientID != m_nPatientID )
    return false;


   if ( userevent.m_nEventParam != m_nEventParam )
    return false;

//<@!extra_code

//>#
    return true;
  }

//>#

//<@!flush

  public boolean isDirty()
  {
   // Stays true after any setter call; only setClean clears it.
   return m_bIsDirty;
  }

  public void setClean()
  {
   m_bIsDirty = false;
  }
//>#
//<@!accessors


//<@!field_Accessors EventID


/*
*  Getter and Setter for EventID
*/
public int getEventID()
 { return m_nEventID; }


public void setEventID(int	nEventID)
 {
  m_nEventID = nEventID;
  m_bIsDirty = true;

 }

/**
 * Unboxing a null Integer throws NullPointerException before the assignment, so neither the field
 * nor the dirty flag changes.
 */
public void setEventID(Integer	nEventID)
 {
  m_nEventID = nEventID;
  m_bIsDirty = true;

 }

//>#


//<@!field_Accessors UserID


/*
*  Getter and Setter for UserID
*/
public int getUserID()
 { return m_nUserID; }


public void setUserID(int	nUserID)
 {
  m_nUserID = nUserID;
  m_bIsDirty = true;

 }

public void setUserID(Integer	nUserID)
 {
  m_nUserID = nUserID;
  m_bIsDirty = true;

 }

//>#


//<@!field_Accessors ClientWsID


/*
*  Getter and Setter for ClientWsID
*/
public int getClientWsID()
 { return m_nClientWsID; }


public void setClientWsID(int	nClientWsID)
 {
  m_nClientWsID = nClientWsID;
  m_bIsDirty = true;

 }

public void setClientWsID(Integer	nClientWsID)
 {
  m_nClientWsID = nClientWsID;
  m_bIsDirty = true;

 }

//>#


//<@!field_Accessors EventType


/*
*  Getter and Setter for EventType
*/
public int getEventType()
 { return m_nEventType; }


public void setEventType(int	nEventType)
 {
  m_nEventType = nEventType;
  m_bIsDirty = true;

 }

public void setEventType(Integer	nEventType)
 {
  m_nEventType = nEventType;
  m_bIsDirty = true;

 }

//>#


//<@!field_Accessors EventDate


/*
*  Getter and Setter for EventDate
*/
public int getEventDate()
 { return m_nEventDate; }


public void setEventDate(int	nEventDate)
 {
  m_nEventDate = nEventDate;
  m_bIsDirty = true;

 }

public void setEventDate(Integer	nEventDate)
 {
  m_nEventDate = nEventDate;
  m_bIsDirty = true;

 }

//>#


//<@!field_Accessors EventTime


/*
*  Getter and Setter for EventTime
*/
public int getEventTime()
 { return m_nEventTime; }


public void setEventTime(int	nEventTime)
 {
  m_nEventTime = nEventTime;
  m_bIsDirty = true;

 }

public void setEventTime(Integer	nEventTime)
 {
  m_nEventTime = nEventTime;
  m_bIsDirty = true;

 }

//>#


//<@!field_Accessors PatientID


/*
*  Getter and Setter for PatientID
*/
public int getPatientID()
 { return m_nPatientID; }


public void setPatientID(int	nPatientID)
 {
  m_nPatientID = nPatientID;
  m_bIsDirty = true;

 }

public void setPatientID(Integer	nPatientID)
 {
  m_nPatientID = nPatientID;
  m_bIsDirty = true;

 }

//>#


//<@!field_Accessors EventParam


/*
*  Getter and Setter for EventParam
*/
public int getEventParam()
 { return m_nEventParam; }


public void setEventParam(int	nEventParam)
 {
  m_nEventParam = nEventParam;
  m_bIsDirty = true;

 }

/**
 * Same unboxing rule as the other Integer setters: a null argument leaves the record untouched.
 */
public void setEventParam(Integer	nEventParam)
 {
  m_nEventParam = nEventParam;
  m_bIsDirty = true;

 }

//>#

//>#



}
/*##gen.class.autogen.end<#
##DO_NOT_REMOVE<#
<**/
//>#
