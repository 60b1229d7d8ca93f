/*
 * Holds one feature record as plain fields with getters and setters, and tracks whether any field
 * has changed since the last reset. Every setter writes its field and raises the private dirty
 * flag; isDirty reads that flag and setClean lowers it, so a caller can check isDirty after a
 * round of edits and call setClean once the changes are handled. The copy constructor and isEqual
 * both work over the same ten data fields. The IDX constants give each field a position, and
 * NUM_FIELDS gives the count.
 */
package obrera.typesg;

import java.io.Serializable;
import java.util.Objects;

public class Feature implements Serializable
{

   //fields
   private boolean m_bIsDirty = false;
   protected int m_nFeatureID;
   protected int m_nHistoryID;
   /**
    * Starts at 1 rather than the int default of 0; every other int field starts at 0 until set.
    */
   protected int m_nStatus = 1;
   protected int m_nUpdatedBy;
   protected int m_nUpdatedDate;
   protected int m_nUpdatedTime;
   protected int m_nModuleID;
   protected int m_nFeatureCode;
   protected int m_nFeatureParam;
   /**
    * May be null: the default constructor leaves it unset, and setCloudCouponCode stores a null
    * argument as given, unlike the string setters of LicUser, which turn null into "".
    */
   protected String m_strCloudCouponCode;

   // functions
   public Feature ()
   {
   }

   /**
    * Copies all ten data fields but not the dirty flag, so the new object starts clean even when
    * the source is dirty. The coupon string reference is shared, which cannot cause trouble
    * because String is immutable. A null argument throws NullPointerException at the first field
    * read.
    */
   public Feature (Feature feature)
   {
      this.m_nFeatureID = feature.m_nFeatureID;
      this.m_nHistoryID = feature.m_nHistoryID;
      this.m_nStatus = feature.m_nStatus;
      this.m_nUpdatedBy = feature.m_nUpdatedBy;
      this.m_nUpdatedDate = feature.m_nUpdatedDate;
      this.m_nUpdatedTime = feature.m_nUpdatedTime;
      this.m_nModuleID = feature.m_nModuleID;
      this.m_nFeatureCode = feature.m_nFeatureCode;
      this.m_nFeatureParam = feature.m_nFeatureParam;
      this.m_strCloudCouponCode = feature.m_strCloudCouponCode;
   }

   //Functions
   public boolean isEqual (Feature feature)
   {
      // Compares field by field and returns false at the first difference. The dirty flag is
      // ignored, so a clean copy made by the copy constructor counts as equal to a dirty source. A
      // null argument throws NullPointerException here.
      if (feature.m_nFeatureID != m_nFeatureID)
      {
         return false;
      }
      if (feature.m_nHistoryID != m_nHistoryID)
      {
         return false;
      }
      if (feature.m_nStatus != m_nStatus)
      {
         return false;
      }
      if (feature.m_nUpdatedBy != m_nUpdatedBy)
      {
         return false;
      }
      if (feature.m_nUpdatedDate != m_nUpdatedDate)
      {
         return false;
      }
      if (feature.m_nUpdatedTime != m_nUpdatedTime)
      {
         return false;
      }
      if (feature.m_nModuleID != m_nModuleID)
      {
         return false;
      }
      if (feature.m_nFeatureCode != m_nFeatureCode)
      {
         return false;
      }
      if (feature.m_nFeatureParam != m_nFeatureParam)
      {
         return false;
      }
      // Objects.equals treats two nulls as equal and never dereferences a null code, so this field
      // needs no separate null check.
      if (!Objects.equals(feature.m_strCloudCouponCode, m_strCloudCouponCode))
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
      return m_bIsDirty;
   }

   public void setClean()
   {
      m_bIsDirty = false;
   }

   //CloudCouponCode
   public String getCloudCouponCode ()
   {
      return m_strCloudCouponCode;
   }

   public void setCloudCouponCode(String code) 
   {
	   this.m_strCloudCouponCode = code;
	   m_bIsDirty = true;
   }
   
   //FeatureID
   // int
   public int getFeatureID ()
   {
      return m_nFeatureID;
   }


   public void setFeatureID (int nFeatureID)
   {
      this.m_nFeatureID = nFeatureID;
      m_bIsDirty = true;
   }

   // Integer
   public void setFeatureID (Integer nFeatureID)
   {
      // Auto-unboxing: a null Integer throws NullPointerException before either the field or the
      // dirty flag changes. The same holds for every Integer overload in this class.
      this.m_nFeatureID = nFeatureID;
      m_bIsDirty = true;
   }

   //HistoryID
   // int
   public int getHistoryID ()
   {
      return m_nHistoryID;
   }


   public void setHistoryID (int nHistoryID)
   {
      this.m_nHistoryID = nHistoryID;
      m_bIsDirty = true;
   }

   // Integer
   public void setHistoryID (Integer nHistoryID)
   {
      this.m_nHistoryID = nHistoryID;
      m_bIsDirty = true;
   }

   //Status
   // int
   public int getStatus ()
   {
      return m_nStatus;
   }


   public void setStatus (int nStatus)
   {
      this.m_nStatus = nStatus;
      m_bIsDirty = true;
   }

   // Integer
   public void setStatus (Integer nStatus)
   {
      this.m_nStatus = nStatus;
      m_bIsDirty = true;
   }

   //UpdatedBy
   // int
   public int getUpdatedBy ()
   {
      return m_nUpdatedBy;
   }


   public void setUpdatedBy (int nUpdatedBy)
   {
      this.m_nUpdatedBy = nUpdatedBy;
      m_bIsDirty = true;
   }

   // Integer
   public void setUpdatedBy (Integer nUpdatedBy)
   {
      this.m_nUpdatedBy = nUpdatedBy;
      m_bIsDirty = true;
   }

   //UpdatedDate
   // int
   public int getUpdatedDate ()
   {
      return m_nUpdatedDate;
   }


   public void setUpdatedDate (int nUpdatedDate)
   {
      this.m_nUpdatedDate = nUpdatedDate;
      m_bIsDirty = true;
   }

   // Integer
   public void setUpdatedDate (Integer nUpdatedDate)
   {
      this.m_nUpdatedDate = nUpdatedDate;
      m_bIsDirty = true;
   }

   //UpdatedTime
   // int
   public int getUpdatedTime ()
   {
      return m_nUpdatedTime;
   }


   public void setUpdatedTime (int nUpdatedTime)
   {
      this.m_nUpdatedTime = nUpdatedTime;
      m_bIsDirty = true;
   }

   // Integer
   public void setUpdatedTime (Integer nUpdatedTime)
   {
      this.m_nUpdatedTime = nUpdatedTime;
      m_bIsDirty = true;
   }

   //ModuleID
   // int
   public int getModuleID ()
   {
      return m_nModuleID;
   }


   public void setModuleID (int nModuleID)
   {
      this.m_nModuleID = nModuleID;
      m_bIsDirty = true;
   }

   // Integer
   public void setModuleID (Integer nModuleID)
   {
      this.m_nModuleID = nModuleID;
      m_bIsDirty = true;
   }

   //FeatureCode
   // int
   public int getFeatureCode ()
   {
      return m_nFeatureCode;
   }


   public void setFeatureCode (int nFeatureCode)
   {
      this.m_nFeatureCode = nFeatureCode;
      m_bIsDirty = true;
   }

   // Integer
   public void setFeatureCode (Integer nFeatureCode)
   {
      this.m_nFeatureCode = nFeatureCode;
      m_bIsDirty = true;
   }

   //FeatureParam
   // int
   public int getFeatureParam ()
   {
      return m_nFeatureParam;
   }


   public void setFeatureParam (int nFeatureParam)
   {
      this.m_nFeatureParam = nFeatureParam;
      m_bIsDirty = true;
   }

   // Integer
   public void setFeatureParam (Integer nFeatureParam)
   {
      this.m_nFeatureParam = nFeatureParam;
      m_bIsDirty = true;
   }

   /**
    * Positions 0 to 9 follow the order in which the data fields are declared, leaving out the
    * dirty flag. NUM_FIELDS below is one past the last index, so it equals the number of data
    * fields.
    */
   public static final short IDX_FeatureID = 0;
   public static final short IDX_HistoryID = 1;
   public static final short IDX_Status = 2;
   public static final short IDX_UpdatedBy = 3;
   public static final short IDX_UpdatedDate = 4;
   public static final short IDX_UpdatedTime = 5;
   public static final short IDX_ModuleID = 6;
   public static final short IDX_FeatureCode = 7;
   public static final short IDX_FeatureParam = 8;
   public static final short IDX_CloudCouponCode = 9;
   

   //---------------------------------------------------------
   // NUMBER OF FIELDS INSIDE OBJECT
   //---------------------------------------------------------

   /** The Constant NUM_FIELDS. */
   public static final short NUM_FIELDS = 10;

}
