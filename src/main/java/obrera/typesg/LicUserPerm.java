/*
 * Holds one permission record made only of int fields, one of which is a user ID, and tracks
 * whether any field has changed since the last reset. Each setter writes its field and raises the
 * private dirty flag; isDirty reports that flag and setClean clears it. The copy constructor and
 * isEqual cover all eight data fields. The IDX constants give each field a position, and
 * NUM_FIELDS gives the count.
 */
package obrera.typesg;

import java.io.Serializable;

public class LicUserPerm implements Serializable
{

   //fields
   private boolean m_bIsDirty = false;
   protected int m_nPermissionID;
   protected int m_nHistoryID;
   /**
    * Starts at 1 rather than the int default of 0; the other seven int fields start at 0.
    */
   protected int m_nStatus = 1;
   protected int m_nUpdatedBy;
   protected int m_nUpdatedDate;
   protected int m_nUpdatedTime;
   protected int m_nUserID;
   protected int m_nPermissionCode;


   // functions
   public LicUserPerm ()
   {
   }

   /**
    * Copies all eight ints but not the dirty flag, so the copy starts clean. Since every field is
    * a primitive, the copy shares no objects with its source. A null argument throws
    * NullPointerException at the first read.
    */
   public LicUserPerm (LicUserPerm licuserperm)
   {
      this.m_nPermissionID = licuserperm.m_nPermissionID;
      this.m_nHistoryID = licuserperm.m_nHistoryID;
      this.m_nStatus = licuserperm.m_nStatus;
      this.m_nUpdatedBy = licuserperm.m_nUpdatedBy;
      this.m_nUpdatedDate = licuserperm.m_nUpdatedDate;
      this.m_nUpdatedTime = licuserperm.m_nUpdatedTime;
      this.m_nUserID = licuserperm.m_nUserID;
      this.m_nPermissionCode = licuserperm.m_nPermissionCode;
   }

   //Functions
   public boolean isEqual (LicUserPerm licuserperm)
   {
      // Returns false at the first differing field and ignores the dirty flag, so a fresh copy
      // counts as equal to a dirty source. A null argument throws NullPointerException here.
      if (licuserperm.m_nPermissionID != this.m_nPermissionID)
      {
         return false;
      }
      if (licuserperm.m_nHistoryID != this.m_nHistoryID)
      {
         return false;
      }
      if (licuserperm.m_nStatus != this.m_nStatus)
      {
         return false;
      }
      if (licuserperm.m_nUpdatedBy != this.m_nUpdatedBy)
      {
         return false;
      }
      if (licuserperm.m_nUpdatedDate != this.m_nUpdatedDate)
      {
         return false;
      }
      if (licuserperm.m_nUpdatedTime != this.m_nUpdatedTime)
      {
         return false;
      }
      if (licuserperm.m_nUserID != this.m_nUserID)
      {
         return false;
      }
      if (licuserperm.m_nPermissionCode != this.m_nPermissionCode)
      {
         return false;
      }
      return true;
   }

   /**
    * True after any setter call since construction or the last setClean, even if the value written
    * equals the one already held.
    */
   public boolean isDirty()
   {
      return this.m_bIsDirty;
   }

   public void setClean()
   {
      this.m_bIsDirty = false;
   }

   //PermissionID
   // int
   public int getPermissionID ()
   {
      return this.m_nPermissionID;
   }


   public void setPermissionID (int nPermissionID)
   {
      this.m_nPermissionID = nPermissionID;
      this.m_bIsDirty = true;
   }

   // Integer
   public void setPermissionID (Integer nPermissionID)
   {
      // Auto-unboxing: a null Integer throws NullPointerException before the field or the dirty
      // flag changes. The same holds for every Integer overload in this class.
      this.m_nPermissionID = nPermissionID;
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
      this.m_nUserID = nUserID;
      this.m_bIsDirty = true;
   }

   //PermissionCode
   // int
   public int getPermissionCode ()
   {
      return this.m_nPermissionCode;
   }


   public void setPermissionCode (int nPermissionCode)
   {
      this.m_nPermissionCode = nPermissionCode;
      this.m_bIsDirty = true;
   }

   // Integer
   public void setPermissionCode (Integer nPermissionCode)
   {
      this.m_nPermissionCode = nPermissionCode;
      this.m_bIsDirty = true;
   }


   /**
    * Positions 0 to 7 follow the declaration order of the data fields, leaving out the dirty flag.
    * NUM_FIELDS below is one past the last index.
    */
   public static final short IDX_PermissionID = 0;
   public static final short IDX_HistoryID = 1;
   public static final short IDX_Status = 2;
   public static final short IDX_UpdatedBy = 3;
   public static final short IDX_UpdatedDate = 4;
   public static final short IDX_UpdatedTime = 5;
   public static final short IDX_UserID = 6;
   public static final short IDX_PermissionCode = 7;
   //---------------------------------------------------------
   // NUMBER OF FIELDS INSIDE OBJECT
   //---------------------------------------------------------

   /** The Constant NUM_FIELDS. */
   public static final short NUM_FIELDS = 8;


}
