/*
 * Holds one annotation record: an ID, links to an image, a parent and a view, a status, the last
 * update (who, date, time), two int coordinate triples, and type, number, colour, size and text.
 * Every setter marks the instance dirty, and isDirty reports that until setClean clears it. A
 * caller therefore loads the values, calls setClean, and checks isDirty after edits. The copy
 * constructor and isEqual cover the same fields in the same order. The IDX_ constants and
 * NUM_FIELDS number those fields 0 to 19 for code that handles them by position.
 */
package sellemex.typesg;

import java.io.Serializable;

//*** Annotation - Defines a single Annotation instance
public class Annotation implements Serializable
{
   /**
    * Starts false. The copy constructor does not copy it and isEqual ignores it, so a copy always
    * begins clean. It is not transient, so it is serialized with the data.
    */
   private   boolean   m_bIsDirty = false;   // Indicates if this class has had a setter called

   //*** Declare fields
   protected int m_nAnnotationID;  
   protected int m_nHistoryID;  
   protected int m_nImageID;  
   protected int m_nParentID;  
   protected int m_nViewID;  
   /**
    * The only nonzero default: a new instance has status 1, with every other number 0 and the text
    * null.
    */
   protected int m_nStatus = 1;  
   protected int m_nUpdatedBy;    
   protected int m_nUpdatedDate;  
   protected int m_nUpdatedTime;  
   /**
    * Two int triples, X1/Y1/Z1 and X2/Y2/Z2. Nothing here orders or validates them, so either
    * triple may hold any int values.
    */
   protected int m_nX1;  
   protected int m_nY1;  
   protected int m_nZ1;  
   protected int m_nX2;  
   protected int m_nY2;  
   protected int m_nZ2;  
   protected int m_nAnnotationType;  
   protected int m_nAnnotationNumber;  
   protected int m_nAnnotationColor;  
   protected int m_nAnnotationSize;  
   protected String m_strAnnotationText;  

   /**
    * Declared limit for the text. The setter and copy constructor do not enforce it, so longer
    * strings are stored unchanged.
    */
   public static final short   LEN_AnnotationText = 200;

   //*** Field indexes
   public static final short   IDX_AnnotationID           =  0;
   public static final short   IDX_HistoryID              =  1;
   public static final short   IDX_ImageID                =  2;
   public static final short   IDX_ParentID               =  3;
   public static final short   IDX_ViewID                 =  4;
   public static final short   IDX_Status                 =  5;
   public static final short   IDX_UpdatedBy              =  6;
   public static final short   IDX_UpdatedDate            =  7;
   public static final short   IDX_UpdatedTime            =  8;
   public static final short   IDX_X1                     =  9;
   public static final short   IDX_Y1                     = 10;
   public static final short   IDX_Z1                     = 11;
   public static final short   IDX_X2                     = 12;
   public static final short   IDX_Y2                     = 13;
   public static final short   IDX_Z2                     = 14;
   public static final short   IDX_AnnotationType         = 15;
   public static final short   IDX_AnnotationNumber       = 16;
   public static final short   IDX_AnnotationColor        = 17;
   public static final short   IDX_AnnotationSize         = 18;
   /**
    * The last index is 19, one less than NUM_FIELDS at 20, so indexes cover 0 to 19 with no gaps
    * in declaration order. The image, parent and view IDs sit at 2 to 4, between the history ID
    * and the status.
    */
   public static final short   IDX_AnnotationText         = 19;

   // Tells how many fields there are in this class
   public static final short   NUM_FIELDS = 20;

   // Constructors
   public Annotation() {
   }

   //*** Annotation(Annotation other) - copy constructor
   public Annotation(Annotation other)
   {
      // Copy primitive values
      m_nAnnotationID       = other.m_nAnnotationID;
      // The copy constructor copies every field but the dirty flag. The text is duplicated with
      // new String only when it is non-null; otherwise it stays null. A null argument throws
      // NullPointerException at the first read.
      m_nHistoryID          = other.m_nHistoryID;        
      m_nImageID            = other.m_nImageID;
      m_nParentID           = other.m_nParentID;
      m_nViewID             = other.m_nViewID;
      m_nStatus             = other.m_nStatus;
      m_nUpdatedBy          = other.m_nUpdatedBy;
      m_nUpdatedDate        = other.m_nUpdatedDate;
      m_nUpdatedTime        = other.m_nUpdatedTime;
      m_nX1                 = other.m_nX1;               
      m_nY1                 = other.m_nY1;               
      m_nZ1                 = other.m_nZ1;               
      m_nX2                 = other.m_nX2;               
      m_nY2                 = other.m_nY2;               
      m_nZ2                 = other.m_nZ2;               
      m_nAnnotationType     = other.m_nAnnotationType;   
      m_nAnnotationNumber   = other.m_nAnnotationNumber; 
      m_nAnnotationColor    = other.m_nAnnotationColor;  
      m_nAnnotationSize     = other.m_nAnnotationSize;   
      // Copy string value
      if (other.m_strAnnotationText != null)
         m_strAnnotationText = new String(other.m_strAnnotationText);
   }

   
   //*** isEqual(Annotation other) - checks if two instances have all the same values
   // Returns true if they are the same or false otherwise.
   public boolean isEqual(Annotation other)
   {      
      // Verify all fields match
      if (other.m_nAnnotationID        != m_nAnnotationID)        return false;
      // A null argument throws NullPointerException at the first comparison. Fields are checked in
      // declaration order, and the method returns false at the first difference.
      if (other.m_nHistoryID           != m_nHistoryID)           return false;
      if (other.m_nImageID             != m_nImageID)             return false;
      // The block form behaves exactly like the one-line checks around it.
      if (other.m_nParentID            != m_nParentID) {
         return false;
      }
      if (other.m_nViewID              != m_nViewID)              return false;
      if (other.m_nStatus              != m_nStatus)              return false;
      if (other.m_nUpdatedBy           != m_nUpdatedBy)           return false;
      if (other.m_nUpdatedDate         != m_nUpdatedDate)         return false;
      if (other.m_nUpdatedTime         != m_nUpdatedTime)         return false;
      if (other.m_nX1                  != m_nX1)                  return false;
      if (other.m_nY1                  != m_nY1)                  return false;
      if (other.m_nZ1                  != m_nZ1)                  return false;
      if (other.m_nX2                  != m_nX2)                  return false;
      if (other.m_nY2                  != m_nY2)                  return false;
      if (other.m_nZ2                  != m_nZ2)                  return false;
      if (other.m_nAnnotationType      != m_nAnnotationType)      return false;
      if (other.m_nAnnotationNumber    != m_nAnnotationNumber)    return false;
      if (other.m_nAnnotationColor     != m_nAnnotationColor)     return false;
      if (other.m_nAnnotationSize      != m_nAnnotationSize)      return false;
      // This check rejects the case where exactly one side is null, and the next compares with
      // equals. Two null texts match. "Note" against "note" fails at equals because the comparison
      // is case-sensitive.
      if ((other.m_strAnnotationText != null && m_strAnnotationText == null) || (other.m_strAnnotationText == null && m_strAnnotationText != null))
         return false;
      if (other.m_strAnnotationText != null && !other.m_strAnnotationText.equals(m_strAnnotationText))
         return false;
      // Reached only when all 20 data fields match. Since every field is an int or a String, no
      // floating-point special cases arise.
      return true;
   }

   // Identifies if this class instance is dirty because a setter was called.
   public boolean isDirty() {
      // True after any setter call since construction or the last setClean, even when the new
      // value equals the old one.
      return m_bIsDirty;
   }

   // Clear dirty flag.
   public void setClean() {
      // The only place the flag is cleared. Call it after the values are saved or loaded, so that
      // later edits can be detected.
      m_bIsDirty = false;   
   }

   //****** Getters and Setters for each field
   public int getAnnotationID() { return m_nAnnotationID; }
   /**
    * Every int field has an int setter and an Integer setter. A literal argument picks the int
    * overload, and both mark the instance dirty.
    */
   public void setAnnotationID(int value) { m_nAnnotationID = value; m_bIsDirty = true; }
   public void setAnnotationID(Integer value) {
      // A null Integer throws NullPointerException while unboxing, before the flag is set, so the
      // field and the flag stay as they were.
      m_nAnnotationID = value;
      m_bIsDirty = true; 
   }

   public int getHistoryID() { return m_nHistoryID; }
   public void setHistoryID(int value) { m_nHistoryID = value;  m_bIsDirty = true; }
   public void setHistoryID(Integer value) {
      m_nHistoryID = value;
      m_bIsDirty = true; 
   }

   public int getImageID() { return m_nImageID; }
   public void setImageID(int value) { m_nImageID = value;  m_bIsDirty = true; }
   public void setImageID(Integer value) {
      m_nImageID = value;
      m_bIsDirty = true; 
   }

   public int getParentID() { return m_nParentID; }
   public void setParentID(int value) { m_nParentID = value;  m_bIsDirty = true; }
   public void setParentID(Integer value) {
      m_nParentID = value;
      m_bIsDirty = true; 
   }

   public int getViewID() { return m_nViewID; }
   public void setViewID(int value) { m_nViewID = value;  m_bIsDirty = true; }
   public void setViewID(Integer value) {
      m_nViewID = value;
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
    * The coordinates have no setter for a whole point, so changing one point takes three calls,
    * and each call marks the instance dirty.
    */
   public int getX1() { return m_nX1; }
   public void setX1(int value) { m_nX1 = value;  m_bIsDirty = true; }
   public void setX1(Integer value) {
      m_nX1 = value;
      m_bIsDirty = true; 
   }

   public int getY1() { return m_nY1; }
   public void setY1(int value) { m_nY1 = value;  m_bIsDirty = true; }
   public void setY1(Integer value) {
      m_nY1 = value;
      m_bIsDirty = true; 
   }

   public int getZ1() { return m_nZ1; }
   public void setZ1(int value) { m_nZ1 = value;  m_bIsDirty = true; }
   public void setZ1(Integer value) {
      m_nZ1 = value;
      m_bIsDirty = true; 
   }

   public int getX2() { return m_nX2; }
   public void setX2(int value) { m_nX2 = value;  m_bIsDirty = true; }
   public void setX2(Integer value) {
      m_nX2 = value;
      m_bIsDirty = true; 
   }

   public int getY2() { return m_nY2; }
   public void setY2(int value) { m_nY2 = value;  m_bIsDirty = true; }
   public void setY2(Integer value) {
      m_nY2 = value;
      m_bIsDirty = true; 
   }

   public int getZ2() { return m_nZ2; }
   public void setZ2(int value) { m_nZ2 = value;  m_bIsDirty = true; }
   public void setZ2(Integer value) {
      m_nZ2 = value;
      m_bIsDirty = true; 
   }

   public int getAnnotationType() { return m_nAnnotationType; }
   public void setAnnotationType(int value) { m_nAnnotationType = value;  m_bIsDirty = true; }
   public void setAnnotationType(Integer value) {
      m_nAnnotationType = value;
      m_bIsDirty = true; 
   }

   public int getAnnotationNumber() { return m_nAnnotationNumber; }
   public void setAnnotationNumber(int value) { m_nAnnotationNumber = value;  m_bIsDirty = true; }
   public void setAnnotationNumber(Integer value) {
      m_nAnnotationNumber = value;
      m_bIsDirty = true; 
   }

   public int getAnnotationColor() { return m_nAnnotationColor; }
   public void setAnnotationColor(int value) { m_nAnnotationColor = value;  m_bIsDirty = true; }
   public void setAnnotationColor(Integer value) {
      m_nAnnotationColor = value;
      m_bIsDirty = true; 
   }

   public int getAnnotationSize() { return m_nAnnotationSize; }
   public void setAnnotationSize(int value) { m_nAnnotationSize = value;  m_bIsDirty = true; }
   public void setAnnotationSize(Integer value) {
      m_nAnnotationSize = value;
      m_bIsDirty = true; 
   }

   public String getAnnotationText() { return m_strAnnotationText; }
   /**
    * Stores the text reference as given, including null, with no length check against
    * LEN_AnnotationText, and always sets the dirty flag.
    */
   public void setAnnotationText(String value) {
      m_strAnnotationText = value;  m_bIsDirty = true;
   }

}
