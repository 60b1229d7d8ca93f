/*
 * Holds one abutment library record as plain fields with getters and setters, together with an ID,
 * a history ID, a status and the last update (who, date, time). Every setter marks the instance
 * dirty, and isDirty reports that until setClean is called. A caller therefore loads the values,
 * calls setClean, and checks isDirty after edits. The copy constructor and isEqual go through the
 * same field list in the same order. The IDX_ constants and NUM_FIELDS number those fields 0 to 18
 * for code that handles them by position.
 */
package sellemex.typesg;

import java.io.Serializable;

//*** AbutmentLib - Defines a single AbutmentLib instance
public class AbutmentLib implements Serializable
{
   /**
    * Starts false. The copy constructor does not copy it and isEqual does not compare it, so a
    * copy of a dirty instance begins clean. It is not transient, so it is serialized along with
    * the data.
    */
   private   boolean   m_bIsDirty = false;   // Indicates if this class has had a setter called

   //*** Declare fields
   protected int m_nAbutmentLibID;  
   protected int m_nHistoryID;  
   /**
    * The only field with a nonzero default: a new instance has status 1, while every other number
    * is 0 and every string is null.
    */
   protected int m_nStatus = 1;  
   protected int m_nUpdatedBy;  
   protected int m_nUpdatedDate;  
   protected int m_nUpdatedTime;  
   protected String m_strManufacturer;  
   protected String m_strProductLine;  
   protected String m_strModel;  
   protected int m_nColor;  
   /**
    * The five double measurements are compared with != in isEqual. A NaN value therefore never
    * matches, not even against a copy of itself, while 0.0 and -0.0 count as equal.
    */
   protected double m_dAbutmentLength;  
   protected double m_dCollarLength;  
   protected double m_dExtensionLength;  
   protected double m_dPlatformDiam;  
   protected double m_dExtensionAngle;  
   protected String m_strConnection;  
   protected String m_strHttpLink;  
   protected int m_nExternalID;  
   protected String m_strSourceFile;  

   /**
    * Maximum lengths declared for the string fields. Nothing in this class checks or trims values
    * against them, so the setters store strings of any length.
    */
   public static final short   LEN_Manufacturer = 100;
   public static final short   LEN_ProductLine = 100;
   public static final short   LEN_Model = 100;
   public static final short   LEN_Connection = 100;
   public static final short   LEN_HttpLink = 200;
   public static final short   LEN_SourceFile = 200;

   //*** Field indexes
   public static final short   IDX_AbutmentLibID    = 0;
   public static final short   IDX_HistoryID        = 1;
   public static final short   IDX_Status           = 2;
   public static final short   IDX_UpdatedBy        = 3;
   public static final short   IDX_UpdatedDate      = 4;
   public static final short   IDX_UpdatedTime      = 5;
   public static final short   IDX_Manufacturer     = 6;
   public static final short   IDX_ProductLine      = 7;
   public static final short   IDX_Model            = 8;
   public static final short   IDX_Color            = 9;
   public static final short   IDX_AbutmentLength   = 10;
   public static final short   IDX_CollarLength     = 11;
   public static final short   IDX_ExtensionLength  = 12;
   public static final short   IDX_PlatformDiam     = 13;
   public static final short   IDX_ExtensionAngle   = 14;
   public static final short   IDX_Connection       = 15;
   public static final short   IDX_HttpLink         = 16;
   public static final short   IDX_ExternalID       = 17;
   /**
    * The last index, 18, is one less than NUM_FIELDS. Indexes therefore run from 0 to NUM_FIELDS-1
    * with no gaps, in declaration order. A new field would need index 19, with NUM_FIELDS raised
    * to 20.
    */
   public static final short   IDX_SourceFile       = 18;

   // Tells how many fields there are in this class
   public static final short   NUM_FIELDS = 19;

   // Constructors
   public AbutmentLib() {
   }

   //*** AbutmentLib(AbutmentLib other) - copy constructor
   public AbutmentLib(AbutmentLib other)
   {
      // Copy primitive values
      m_nAbutmentLibID    = other.m_nAbutmentLibID;
      // The copy constructor copies every field except the dirty flag. A null argument throws
      // NullPointerException at the first read of other.
      m_nHistoryID        = other.m_nHistoryID;     
      m_nStatus           = other.m_nStatus;
      m_nUpdatedBy        = other.m_nUpdatedBy;
      m_nUpdatedDate      = other.m_nUpdatedDate;
      m_nUpdatedTime      = other.m_nUpdatedTime;
      // Copy string values
      if (other.m_strManufacturer != null)
         m_strManufacturer = new String(other.m_strManufacturer);
      // Each non-null string is duplicated with new String, so the copy holds its own String
      // object with the same characters. A null source string is skipped, and the field keeps its
      // default of null.
      if (other.m_strProductLine != null)
         m_strProductLine = new String(other.m_strProductLine);
      if (other.m_strModel != null)
         m_strModel = new String(other.m_strModel);
      m_nColor            = other.m_nColor;         
      m_dAbutmentLength   = other.m_dAbutmentLength;
      m_dCollarLength     = other.m_dCollarLength;  
      m_dExtensionLength  = other.m_dExtensionLength;
      m_dPlatformDiam     = other.m_dPlatformDiam;  
      m_dExtensionAngle   = other.m_dExtensionAngle;
      // Copy string values
      if (other.m_strConnection != null)
         m_strConnection = new String(other.m_strConnection);
      if (other.m_strHttpLink != null)
         m_strHttpLink = new String(other.m_strHttpLink);
      m_nExternalID       = other.m_nExternalID;    
      // Copy string value
      if (other.m_strSourceFile != null)
         m_strSourceFile = new String(other.m_strSourceFile);
   }

   
   //*** isEqual(AbutmentLib other) - checks if two instances have all the same values
   // Returns true if they are the same or false otherwise.
   public boolean isEqual(AbutmentLib other)
   {      
      // Verify all fields match
      if (other.m_nAbutmentLibID != m_nAbutmentLibID)  return false;
      // A null argument throws NullPointerException at the first comparison. Fields are checked in
      // declaration order, and the method returns false at the first mismatch.
      if (other.m_nHistoryID     != m_nHistoryID)      return false;
      if (other.m_nStatus        != m_nStatus)         return false;
      if (other.m_nUpdatedBy     != m_nUpdatedBy)      return false;
      if (other.m_nUpdatedDate   != m_nUpdatedDate)    return false;
      if (other.m_nUpdatedTime   != m_nUpdatedTime)    return false;
      // Each string takes two checks. This one rejects the case where exactly one side is null,
      // and the next calls equals only when other's value is non-null. Two nulls match. null
      // against "A" fails here, and "A" against "a" fails at equals because that comparison is
      // case-sensitive.
      if ((other.m_strManufacturer != null && m_strManufacturer == null) || (other.m_strManufacturer == null && m_strManufacturer != null))
         return false;
      if (other.m_strManufacturer != null && !other.m_strManufacturer.equals(m_strManufacturer))
         return false;
      if ((other.m_strProductLine != null && m_strProductLine == null) || (other.m_strProductLine == null && m_strProductLine != null))
         return false;
      if (other.m_strProductLine != null && !other.m_strProductLine.equals(m_strProductLine))
         return false;
      if ((other.m_strModel != null && m_strModel == null) || (other.m_strModel == null && m_strModel != null))
         return false;
      if (other.m_strModel != null && !other.m_strModel.equals(m_strModel))
         return false;
      if (other.m_nColor             != m_nColor)            return false;
      // With !=, a NaN on either side returns false, and 0.0 against -0.0 passes.
      if (other.m_dAbutmentLength    != m_dAbutmentLength)   return false;
      if (other.m_dCollarLength      != m_dCollarLength)     return false;
      if (other.m_dExtensionLength   != m_dExtensionLength)  return false;
      if (other.m_dPlatformDiam      != m_dPlatformDiam)     return false;
      if (other.m_dExtensionAngle    != m_dExtensionAngle)   return false;
      if ((other.m_strConnection != null && m_strConnection == null) || (other.m_strConnection == null && m_strConnection != null))
         return false;
      if (other.m_strConnection != null && !other.m_strConnection.equals(m_strConnection))
         return false;
      if ((other.m_strHttpLink != null && m_strHttpLink == null) || (other.m_strHttpLink == null && m_strHttpLink != null))
         return false;
      if (other.m_strHttpLink != null && !other.m_strHttpLink.equals(m_strHttpLink))
         return false;
      if (other.m_nExternalID        != m_nExternalID)       return false;
      if ((other.m_strSourceFile != null && m_strSourceFile == null) || (other.m_strSourceFile == null && m_strSourceFile != null))
         return false;
      if (other.m_strSourceFile != null && !other.m_strSourceFile.equals(m_strSourceFile))
         return false;
      // Reached only when all 19 data fields match.
      return true;
   }

   // Identifies if this class instance is dirty because a setter was called.
   public boolean isDirty() {
      // True after any setter call since construction or the last setClean, even if the setter
      // stored the value the field already held.
      return m_bIsDirty;
   }

   // Clear dirty flag.
   public void setClean() {
      // The only place the flag is cleared. Call it once the current values count as saved or
      // loaded, so that later setter calls show up.
      m_bIsDirty = false;   
   }

   //****** Getters and Setters for each field
   public int getAbutmentLibID() { return m_nAbutmentLibID; }
   /**
    * Each int field has two setters, one taking int and one taking Integer; a literal such as
    * setAbutmentLibID(5) picks the int overload. Both assign the value and then mark the instance
    * dirty.
    */
   public void setAbutmentLibID(int value) { m_nAbutmentLibID = value;  m_bIsDirty = true; }
   public void setAbutmentLibID(Integer value) {
      // Unboxing a null Integer throws NullPointerException here, before the flag is set, so the
      // field and the flag keep their previous values.
      m_nAbutmentLibID = value;
      m_bIsDirty = true; 
   }

   public int getHistoryID() { return m_nHistoryID; }
   public void setHistoryID(int value) { m_nHistoryID = value;  m_bIsDirty = true; }
   public void setHistoryID(Integer value) {
      m_nHistoryID = value;
      m_bIsDirty = true; 
   }

   public int getStatus() { return m_nStatus; }
   public void setStatus(int value) { m_nStatus = value;  m_bIsDirty = true; }
   public void setStatus(Integer value) {
      m_nStatus = value;
      m_bIsDirty = true; 
   }

   public int getUpdatedBy() { return m_nUpdatedBy; }
   public void setUpdatedBy(int value) { m_nUpdatedBy = value;  m_bIsDirty = true; }
   public void setUpdatedBy(Integer value) {
      m_nUpdatedBy = value;
      m_bIsDirty = true; 
   }

   public int getUpdatedDate() { return m_nUpdatedDate; }
   public void setUpdatedDate(int value) { m_nUpdatedDate = value;  m_bIsDirty = true; }
   public void setUpdatedDate(Integer value) {
      m_nUpdatedDate = value;
      m_bIsDirty = true; 
   }

   public int getUpdatedTime() { return m_nUpdatedTime; }
   public void setUpdatedTime(int value) { m_nUpdatedTime = value;  m_bIsDirty = true; }
   public void setUpdatedTime(Integer value) {
      m_nUpdatedTime = value;
      m_bIsDirty = true; 
   }

   /**
    * String setters store the reference as given, including null, and set the dirty flag in every
    * case.
    */
   public String getManufacturer() { return m_strManufacturer; }
   public void setManufacturer(String value) { m_strManufacturer = value;  m_bIsDirty = true; }

   public String getProductLine() { return m_strProductLine; }
   public void setProductLine(String value) { m_strProductLine = value;  m_bIsDirty = true; }

   public String getModel() { return m_strModel; }
   public void setModel(String value) { m_strModel = value;  m_bIsDirty = true; }

   public int getColor() { return m_nColor; }
   public void setColor(int value) { m_nColor = value;  m_bIsDirty = true; }
   public void setColor(Integer value) {
      m_nColor = value;
      m_bIsDirty = true; 
   }

   /**
    * Double fields have only a primitive setter, with no Integer-style overload.
    */
   public double getAbutmentLength() { return m_dAbutmentLength; }
   public void setAbutmentLength(double value) { m_dAbutmentLength = value;  m_bIsDirty = true; }

   public double getCollarLength() { return m_dCollarLength; }
   public void setCollarLength(double value) { m_dCollarLength = value;  m_bIsDirty = true; }

   public double getExtensionLength() { return m_dExtensionLength; }
   public void setExtensionLength(double value) { m_dExtensionLength = value;  m_bIsDirty = true; }

   public double getPlatformDiam() { return m_dPlatformDiam; }
   public void setPlatformDiam(double value) { m_dPlatformDiam = value;  m_bIsDirty = true; }

   public double getExtensionAngle() { return m_dExtensionAngle; }
   public void setExtensionAngle(double value) { m_dExtensionAngle = value;  m_bIsDirty = true; }

   public String getConnection() { return m_strConnection; }
   public void setConnection(String value) { m_strConnection = value;  m_bIsDirty = true; }

   public String getHttpLink() { return m_strHttpLink; }
   public void setHttpLink(String value) { m_strHttpLink = value;  m_bIsDirty = true; }

   public int getExternalID() { return m_nExternalID; }
   public void setExternalID(int value) { m_nExternalID = value;  m_bIsDirty = true; }
   public void setExternalID(Integer value) {
      m_nExternalID = value;
      m_bIsDirty = true; 
   }

   public String getSourceFile() { return m_strSourceFile; }
   /**
    * Stores the string as given, with no check against LEN_SourceFile.
    */
   public void setSourceFile(String value) { m_strSourceFile = value;  m_bIsDirty = true; }

}
