package solmetra.typesg;

import java.io.Serializable;

/**
 * User entity
 */
public class User implements Serializable {
  //
  // fields
  //
  private boolean m_bIsDirty;
  /**
   * Value holder for one row of the user table, with a dirty flag that every setter raises and
   * only setClean clears.
   */
  protected int m_nUserID;
  protected int m_nHistoryID;
  protected int m_nUpdatedBy;
  protected int m_nUpdatedDate;
  protected int m_nUpdatedTime;
  protected int m_nStatus;
  protected String m_strExternalID;
  protected String m_strSystemID;
  protected int m_nActiveFrom;
  protected int m_nActiveTo;
  protected int m_nPersonID;
  protected int m_nPasswordType;
  protected String m_strUsername;
  protected String m_strPassword;
  protected String m_strAduserName;
  //
  // constants and indices of fields
  //
  // maximum length of selected fields
  public final static short LEN_ExternalID = 64;
  /**
   * The setters do not check these lengths, so callers must keep values within them before the row
   * is written.
   */
  public final static short LEN_SystemID = 32;
  public final static short LEN_Username = 25;
  public final static short LEN_Password = 25;
  public final static short LEN_AduserName = 25;
  // indices of fields in the physical table
  public final static short IDX_UserID = 0;
  public final static short IDX_HistoryID = 1;
  public final static short IDX_UpdatedBy = 2;
  public final static short IDX_UpdatedDate = 3;
  public final static short IDX_UpdatedTime = 4;
  public final static short IDX_Status = 5;
  public final static short IDX_ExternalID = 6;
  public final static short IDX_SystemID = 7;
  public final static short IDX_ActiveFrom = 8;
  public final static short IDX_ActiveTo = 9;
  public final static short IDX_PersonID = 10;
  public final static short IDX_PasswordType = 11;
  public final static short IDX_Username = 12;
  public final static short IDX_Password = 13;
  public final static short IDX_AduserName = 14;
  /**
   * Highest index plus one: 14 + 1 = 15.
   */
  public final static short NUM_FIELDS = 15; // tot. number of fields in the physical tbl
  //
  // functions
  //

  public User() {
    super();
    // initialize data fields
    m_bIsDirty = false;
    // A new user starts with status 1 and not 0. All other numeric fields start at the int default
    // of 0.
    m_nStatus = 1; // default
  }

  /**
   * Copy constructor. The dirty flag is not copied, so the copy always starts clean. A null rhs
   * throws NullPointerException.
   */
  public User(User rhs) {
    m_nUserID = rhs.m_nUserID;
    m_nHistoryID = rhs.m_nHistoryID;
    m_nUpdatedBy = rhs.m_nUpdatedBy;
    m_nUpdatedDate = rhs.m_nUpdatedDate;
    m_nUpdatedTime = rhs.m_nUpdatedTime;
    m_nStatus = rhs.m_nStatus;
    // here we must check if NULL values are returned; if yes handle them
    if (rhs.m_strExternalID != null)
      m_strExternalID = new String(rhs.m_strExternalID);
    // here we must check if NULL values are returned; if yes handle them
    if (rhs.m_strSystemID != null)
      m_strSystemID = new String(rhs.m_strSystemID);
    // Null strings in rhs stay null in the copy; they are never replaced by empty strings.
    m_nActiveFrom = rhs.m_nActiveFrom;
    m_nActiveTo = rhs.m_nActiveTo;
    m_nPersonID = rhs.m_nPersonID;
    m_nPasswordType = rhs.m_nPasswordType;
    // here we must check if NULL values are returned; if yes handle them
    if (rhs.m_strUsername != null)
      m_strUsername = new String(rhs.m_strUsername);
    // here we must check if NULL values are returned; if yes handle them
    if (rhs.m_strPassword != null)
      m_strPassword = new String(rhs.m_strPassword);
    // here we must check if NULL values are returned; if yes handle them
    if (rhs.m_strAduserName != null)
      m_strAduserName = new String(rhs.m_strAduserName);
  }

  /**
   *	Return True if data is equal.
   */
  public boolean isEqual(User rhs) {
    // Field-by-field comparison that ignores the dirty flag. A null rhs throws
    // NullPointerException.
    if (rhs.m_nUserID != m_nUserID)
      return false;
    if (rhs.m_nHistoryID != m_nHistoryID)
      return false;
    // The update stamp fields take part in equality, so rows that differ only in their last update
    // are not equal.
    if (rhs.m_nUpdatedBy != m_nUpdatedBy)
      return false;
    if (rhs.m_nUpdatedDate != m_nUpdatedDate)
      return false;
    if (rhs.m_nUpdatedTime != m_nUpdatedTime)
      return false;
    if (rhs.m_nStatus != m_nStatus)
      return false;
    // here we must check if NULL values are returned; if yes handle them
    if ( (rhs.m_strExternalID != null && m_strExternalID == null) ||
        (rhs.m_strExternalID == null && m_strExternalID != null) )
      return false;
    // The check above has already ruled out a one-sided null, so equals is called only when both
    // values are non-null. Two nulls count as equal.
    if ( rhs.m_strExternalID != null &&
        !rhs.m_strExternalID.equals(m_strExternalID) )
      return false;
    // here we must check if NULL values are returned; if yes handle them
    if ( (rhs.m_strSystemID != null && m_strSystemID == null) ||
        (rhs.m_strSystemID == null && m_strSystemID != null) )
      return false;
    if ( rhs.m_strSystemID != null &&
        !rhs.m_strSystemID.equals(m_strSystemID) )
      return false;
    if (rhs.m_nActiveFrom != m_nActiveFrom)
      return false;
    if (rhs.m_nActiveTo != m_nActiveTo)
      return false;
    if (rhs.m_nPersonID != m_nPersonID)
      return false;
    if (rhs.m_nPasswordType != m_nPasswordType)
      return false;
    // here we must check if NULL values are returned; if yes handle them
    if ( (rhs.m_strUsername != null && m_strUsername == null) ||
        (rhs.m_strUsername == null && m_strUsername != null) )
      return false;
    if ( rhs.m_strUsername != null &&
        !rhs.m_strUsername.equals(m_strUsername) )
      return false;
    // here we must check if NULL values are returned; if yes handle them
    if ( (rhs.m_strPassword != null && m_strPassword == null) ||
        (rhs.m_strPassword == null && m_strPassword != null) )
      return false;
    // The password is compared as a plain string with exact, case-sensitive equals.
    if ( rhs.m_strPassword != null &&
        !rhs.m_strPassword.equals(m_strPassword) )
      return false;
    // here we must check if NULL values are returned; if yes handle them
    if ( (rhs.m_strAduserName != null && m_strAduserName == null) ||
        (rhs.m_strAduserName == null && m_strAduserName != null) )
      return false;
    if ( rhs.m_strAduserName != null &&
        !rhs.m_strAduserName.equals(m_strAduserName) )
      return false;
    return true;
  }

  /**
   * Return True if class data has been modified (is dirty)
   */
  public boolean isDirty() {
    return m_bIsDirty;
  }

  /**
   * Mark class data as unmodified (clean)
   */
  public void setClean() {
    m_bIsDirty = false;
  }

  public int getUserID() {
    return m_nUserID;
  }

  public void setUserID(int nUserID) {
    m_nUserID = nUserID;
    m_bIsDirty = true;
  }

  /**
   * Unboxing a null Integer throws NullPointerException before any assignment, so neither the
   * field nor the dirty flag changes. The same holds for every Integer overload below.
   */
  public void setUserID(Integer nUserID) {
    m_nUserID = nUserID;
    m_bIsDirty = true;
  }

  public int getHistoryID() {
    return m_nHistoryID;
  }

  public void setHistoryID(int nHistoryID) {
    m_nHistoryID = nHistoryID;
    m_bIsDirty = true;
  }

  public void setHistoryID(Integer nHistoryID) {
    m_nHistoryID = nHistoryID;
    m_bIsDirty = true;
  }

  public int getUpdatedBy() {
    return m_nUpdatedBy;
  }

  public void setUpdatedBy(int nUpdatedBy) {
    m_nUpdatedBy = nUpdatedBy;
    m_bIsDirty = true;
  }

  public void setUpdatedBy(Integer nUpdatedBy) {
    m_nUpdatedBy = nUpdatedBy;
    m_bIsDirty = true;
  }

  public int getUpdatedDate() {
    return m_nUpdatedDate;
  }

  public void setUpdatedDate(int nUpdatedDate) {
    m_nUpdatedDate = nUpdatedDate;
    m_bIsDirty = true;
  }

  public void setUpdatedDate(Integer nUpdatedDate) {
    m_nUpdatedDate = nUpdatedDate;
    m_bIsDirty = true;
  }

  public int getUpdatedTime() {
    return m_nUpdatedTime;
  }

  public void setUpdatedTime(int nUpdatedTime) {
    m_nUpdatedTime = nUpdatedTime;
    m_bIsDirty = true;
  }

  public void setUpdatedTime(Integer nUpdatedTime) {
    m_nUpdatedTime = nUpdatedTime;
    m_bIsDirty = true;
  }

  public int getStatus() {
    return m_nStatus;
  }

  public void setStatus(int nStatus) {
    m_nStatus = nStatus;
    m_bIsDirty = true;
  }

  public void setStatus(Integer nStatus) {
    m_nStatus = nStatus;
    m_bIsDirty = true;
  }

  public String getExternalID() {
    return m_strExternalID;
  }

  public void setExternalID(String strExternalID) {
    m_strExternalID = strExternalID;
    m_bIsDirty = true;
  }

  public String getSystemID() {
    return m_strSystemID;
  }

  public void setSystemID(String strSystemID) {
    m_strSystemID = strSystemID;
    m_bIsDirty = true;
  }

  public int getActiveFrom() {
    return m_nActiveFrom;
  }

  /**
   * Stores the value with no check that it does not come after ActiveTo.
   */
  public void setActiveFrom(int nActiveFrom) {
    m_nActiveFrom = nActiveFrom;
    m_bIsDirty = true;
  }

  public void setActiveFrom(Integer nActiveFrom) {
    m_nActiveFrom = nActiveFrom;
    m_bIsDirty = true;
  }

  public int getActiveTo() {
    return m_nActiveTo;
  }

  public void setActiveTo(int nActiveTo) {
    m_nActiveTo = nActiveTo;
    m_bIsDirty = true;
  }

  public void setActiveTo(Integer nActiveTo) {
    m_nActiveTo = nActiveTo;
    m_bIsDirty = true;
  }

  public int getPersonID() {
    return m_nPersonID;
  }

  public void setPersonID(int nPersonID) {
    m_nPersonID = nPersonID;
    m_bIsDirty = true;
  }

  public void setPersonID(Integer nPersonID) {
    m_nPersonID = nPersonID;
    m_bIsDirty = true;
  }

  public int getPasswordType() {
    return m_nPasswordType;
  }

  public void setPasswordType(int nPasswordType) {
    m_nPasswordType = nPasswordType;
    m_bIsDirty = true;
  }

  public void setPasswordType(Integer nPasswordType) {
    m_nPasswordType = nPasswordType;
    m_bIsDirty = true;
  }

  public String getUsername() {
    return m_strUsername;
  }

  public void setUsername(String strUsername) {
    m_strUsername = strUsername;
    m_bIsDirty = true;
  }

  public String getPassword() {
    return m_strPassword;
  }

  /**
   * Stored by reference exactly as given, with no length check against LEN_Password.
   */
  public void setPassword(String strPassword) {
    m_strPassword = strPassword;
    m_bIsDirty = true;
  }

  public String getAduserName() {
    return m_strAduserName;
  }

  public void setAduserName(String strAduserName) {
    m_strAduserName = strAduserName;
    m_bIsDirty = true;
  }

}
