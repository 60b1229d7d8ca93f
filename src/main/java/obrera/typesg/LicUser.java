/*
 * Holds one user record with four text fields next to its numeric ones, and tracks whether any
 * field has changed since the last reset. Each setter writes its field and sets the private dirty
 * flag; isDirty reports that flag and setClean clears it. The copy constructor and isEqual cover
 * all ten data fields. The LEN constants hold a length for each text field, but the setters store
 * strings as given, so these lengths are not applied in this class. The IDX constants give each
 * field a position, and NUM_FIELDS gives the count.
 */
package obrera.typesg;

import java.io.Serializable;

public class LicUser implements Serializable
{

   //fields
   private boolean m_bIsDirty = false;
   protected int m_nUserID;
   protected int m_nHistoryID;
   /**
    * Starts at 1 rather than the int default of 0; the other int fields start at 0.
    */
   protected int m_nStatus = 1;
   protected int m_nUpdatedBy;
   protected int m_nUpdatedDate;
   protected int m_nUpdatedTime;
   // length 64
   protected String m_strFirstName;
   // length 64
   protected String m_strLastName;
   // length 20
   protected String m_strUsername;
   // length 20
   protected String m_strPassword;


   // VARCHAR FIELDS
   // SIZE CONSTANT
   /** The Constant LEN_FirstName. */
   public static final short LEN_FirstName = 64;
   /** The Constant LEN_LastName. */
   public static final short LEN_LastName = 64;
   /** The Constant LEN_Username. */
   public static final short LEN_Username = 20;
   /** The Constant LEN_Password. */
   public static final short LEN_Password = 20;

   // functions
   public LicUser ()
   {
   }

   /**
    * Copies all ten data fields but not the dirty flag, so the copy starts clean. A null string in
    * the source stays null in the copy, while a non-null one becomes a new String with the same
    * characters. The null checks are needed because new String(null) would throw
    * NullPointerException.
    */
   public LicUser (LicUser licuser)
   {
      this.m_nUserID = licuser.m_nUserID;
      this.m_nHistoryID = licuser.m_nHistoryID;
      this.m_nStatus = licuser.m_nStatus;
      this.m_nUpdatedBy = licuser.m_nUpdatedBy;
      this.m_nUpdatedDate = licuser.m_nUpdatedDate;
      this.m_nUpdatedTime = licuser.m_nUpdatedTime;
      if (licuser.m_strFirstName != null){
         this.m_strFirstName = new String(licuser.m_strFirstName);
      }
      if (licuser.m_strLastName != null){
         this.m_strLastName = new String(licuser.m_strLastName);
      }
      if (licuser.m_strUsername != null){
         this.m_strUsername = new String(licuser.m_strUsername);
      }
      if (licuser.m_strPassword != null){
         this.m_strPassword = new String(licuser.m_strPassword);
      }
   }

   //Functions
   public boolean isEqual (LicUser licuser)
   {
      // Returns false at the first differing field and ignores the dirty flag. A null argument
      // throws NullPointerException here.
      if (licuser.m_nUserID != this.m_nUserID)
      {
         return false;
      }
      if (licuser.m_nHistoryID != this.m_nHistoryID)
      {
         return false;
      }
      if (licuser.m_nStatus != this.m_nStatus)
      {
         return false;
      }
      if (licuser.m_nUpdatedBy != this.m_nUpdatedBy)
      {
         return false;
      }
      if (licuser.m_nUpdatedDate != this.m_nUpdatedDate)
      {
         return false;
      }
      if (licuser.m_nUpdatedTime != this.m_nUpdatedTime)
      {
         return false;
      }
      // Each text field takes two tests. The first rejects a pair where exactly one side is null.
      // That lets the second call equals on the argument's value knowing both sides are set, or
      // skip it when both are null, which counts as equal.
      if (licuser.m_strFirstName != null && this.m_strFirstName == null
         || licuser.m_strFirstName == null && this.m_strFirstName != null)
      {
         return false;
      }
      if (licuser.m_strFirstName != null
         && !licuser.m_strFirstName.equals(this.m_strFirstName))
      {
         return false;
      }
      if (licuser.m_strLastName != null && this.m_strLastName == null
         || licuser.m_strLastName == null && this.m_strLastName != null)
      {
         return false;
      }
      if (licuser.m_strLastName != null
         && !licuser.m_strLastName.equals(this.m_strLastName))
      {
         return false;
      }
      if (licuser.m_strUsername != null && this.m_strUsername == null
         || licuser.m_strUsername == null && this.m_strUsername != null)
      {
         return false;
      }
      if (licuser.m_strUsername != null
         && !licuser.m_strUsername.equals(this.m_strUsername))
      {
         return false;
      }
      if (licuser.m_strPassword != null && this.m_strPassword == null
         || licuser.m_strPassword == null && this.m_strPassword != null)
      {
         return false;
      }
      if (licuser.m_strPassword != null
         && !licuser.m_strPassword.equals(this.m_strPassword))
      {
         return false;
      }
      return true;
   }

   /**
    * True after any setter call since construction or the last setClean, even if the value written
    * equals the old one.
    */
   public boolean isDirty()
   {
      return this.m_bIsDirty;
   }

   public void setClean()
   {
      this.m_bIsDirty = false;
   }

   //UserID
   // int
   public int getUserID ()
   {
      return this.m_nUserID;
   }


   public void setUserID (int nUserID)
   {
      this.m_nUserID = nUserID;
      this.m_bIsDirty = true;
   }

   // Integer
   public void setUserID (Integer nUserID)
   {
      // Auto-unboxing: a null Integer throws NullPointerException before the field or the dirty
      // flag changes. The same holds for every Integer overload in this class.
      this.m_nUserID = nUserID;
      this.m_bIsDirty = true;
   }

   //HistoryID
   // int
   public int getHistoryID ()
   {
      return this.m_nHistoryID;
   }


   public void setHistoryID (int nHistoryID)
   {
      this.m_nHistoryID = nHistoryID;
      this.m_bIsDirty = true;
   }

   // Integer
   public void setHistoryID (Integer nHistoryID)
   {
      this.m_nHistoryID = nHistoryID;
      this.m_bIsDirty = true;
   }

   //Status
   // int
   public int getStatus ()
   {
      return this.m_nStatus;
   }


   public void setStatus (int nStatus)
   {
      this.m_nStatus = nStatus;
      this.m_bIsDirty = true;
   }

   // Integer
   public void setStatus (Integer nStatus)
   {
      this.m_nStatus = nStatus;
      this.m_bIsDirty = true;
   }

   //UpdatedBy
   // int
   public int getUpdatedBy ()
   {
      return this.m_nUpdatedBy;
   }


   public void setUpdatedBy (int nUpdatedBy)
   {
      this.m_nUpdatedBy = nUpdatedBy;
      this.m_bIsDirty = true;
   }

   // Integer
   public void setUpdatedBy (Integer nUpdatedBy)
   {
      this.m_nUpdatedBy = nUpdatedBy;
      this.m_bIsDirty = true;
   }

   //UpdatedDate
   // int
   public int getUpdatedDate ()
   {
      return this.m_nUpdatedDate;
   }


   public void setUpdatedDate (int nUpdatedDate)
   {
      this.m_nUpdatedDate = nUpdatedDate;
      this.m_bIsDirty = true;
   }

   // Integer
   public void setUpdatedDate (Integer nUpdatedDate)
   {
      this.m_nUpdatedDate = nUpdatedDate;
      this.m_bIsDirty = true;
   }

   //UpdatedTime
   // int
   public int getUpdatedTime ()
   {
      return this.m_nUpdatedTime;
   }


   public void setUpdatedTime (int nUpdatedTime)
   {
      this.m_nUpdatedTime = nUpdatedTime;
      this.m_bIsDirty = true;
   }

   // Integer
   public void setUpdatedTime (Integer nUpdatedTime)
   {
      this.m_nUpdatedTime = nUpdatedTime;
      this.m_bIsDirty = true;
   }

   //FirstName
   public String getFirstName ()
   {
      // Returns null if the field was never set, since the default constructor leaves it null; the
      // same holds for the other three text getters.
      return this.m_strFirstName;
   }


   public void setFirstName (String strFirstName)
   {
      // A null argument is stored as the empty string, so after any of the four text setters that
      // field is never null. Only the default constructor, or a copy of an object that never
      // received that value, leaves it null. Example: new LicUser() and one given
      // setFirstName(null) differ in isEqual, because null is compared against "".
      if (strFirstName != null)
      {
         this.m_strFirstName = strFirstName;
      }
      else
      {
         this.m_strFirstName = "";
      }
      this.m_bIsDirty = true;
   }

   //LastName
   public String getLastName ()
   {
      return this.m_strLastName;
   }


   public void setLastName (String strLastName)
   {
      if (strLastName != null)
      {
         this.m_strLastName = strLastName;
      }
      else
      {
         this.m_strLastName = "";
      }
      this.m_bIsDirty = true;
   }

   //Username
   public String getUsername ()
   {
      return this.m_strUsername;
   }


   public void setUsername (String strUsername)
   {
      if (strUsername != null)
      {
         this.m_strUsername = strUsername;
      }
      else
      {
         this.m_strUsername = "";
      }
      this.m_bIsDirty = true;
   }

   //Password
   public String getPassword ()
   {
      return this.m_strPassword;
   }


   public void setPassword (String strPassword)
   {
      if (strPassword != null)
      {
         this.m_strPassword = strPassword;
      }
      else
      {
         this.m_strPassword = "";
      }
      this.m_bIsDirty = true;
   }


   /**
    * Positions 0 to 9 follow the declaration order of the data fields, with the four text fields
    * at 6 to 9 and the dirty flag left out. NUM_FIELDS is one past the last index.
    */
   public static final short IDX_UserID = 0;
   public static final short IDX_HistoryID = 1;
   public static final short IDX_Status = 2;
   public static final short IDX_UpdatedBy = 3;
   public static final short IDX_UpdatedDate = 4;
   public static final short IDX_UpdatedTime = 5;
   public static final short IDX_FirstName = 6;
   public static final short IDX_LastName = 7;
   public static final short IDX_Username = 8;
   public static final short IDX_Password = 9;
   //---------------------------------------------------------
   // NUMBER OF FIELDS INSIDE OBJECT
   //---------------------------------------------------------

   /** The Constant NUM_FIELDS. */
   public static final short NUM_FIELDS = 10;

}
