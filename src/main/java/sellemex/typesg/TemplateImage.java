/*
 * Holds one record of eighteen int columns plus a change flag, with an index constant for each
 * column and NUM_FIELDS giving their count. Each setter, int or Integer overload, stores its value
 * and marks the object dirty; callers read isDirty to learn whether anything was set since
 * construction or the last setClean. The copy constructor and isEqual cover the same eighteen
 * columns but not the flag, so a copy starts clean and two records can compare equal while one is
 * dirty. The flag is not transient, so it is kept when the object is serialized.
 */
package sellemex.typesg;

import java.io.Serializable;

public class TemplateImage implements Serializable {

	/**
	 * Starts false and is set by every setter; setClean is the only method that clears it.
	 */
	private boolean m_bIsDirty = false;

    /**
     * The columns are protected, so a subclass or code in this package can write them directly,
     * which skips the setters and leaves the dirty flag unchanged.
     */
    protected   int m_nTemplateImageID;

	protected   int m_nHistoryID;

	/**
	 * Status starts at 1 while every other column starts at 0, so a fresh record is not isEqual to
	 * one loaded with status 0.
	 */
	protected   int m_nStatus = 1;

	protected   int m_nUpdatedBy;

	protected   int m_nUpdatedDate;

	protected   int m_nUpdatedTime;

	protected   int m_nTemplateID;

	protected   int m_nImageType;

	protected   int m_nExposureOrder;

	protected   int m_nSendOrder;

	protected   int m_nOrientation;

	protected   int m_nAlignmentX;

	protected   int m_nAlignmentY;

	protected   int m_nX;

	protected   int m_nY;

	protected   int m_nSeriesNumber;

	protected   int m_nToothMask;

	protected   int m_nIsVoid;

	/**
	 * The indexes number the columns 0 to 17 in the order the fields are declared; a new column
	 * needs an index here, a NUM_FIELDS bump, and lines in the copy constructor and isEqual.
	 */
	public static final short IDX_TemplateImageID    = 0;

	public static final short IDX_HistoryID          = 1;

	public static final short IDX_Status             = 2;

	public static final short IDX_UpdatedBy          = 3;

	public static final short IDX_UpdatedDate        = 4;

	public static final short IDX_UpdatedTime        = 5;

	public static final short IDX_TemplateID         = 6;

	public static final short IDX_ImageType          = 7;

	public static final short IDX_ExposureOrder      = 8;

	public static final short IDX_SendOrder          = 9;

	public static final short IDX_Orientation        = 10;

	public static final short IDX_AlignmentX         = 11;

	public static final short IDX_AlignmentY         = 12;

	public static final short IDX_X                  = 13;

	public static final short IDX_Y                  = 14;

	public static final short IDX_SeriesNumber       = 15;

	public static final short IDX_ToothMask          = 16;

	public static final short IDX_IsVoid             = 17;

	/**
	 * One past the highest index (17 + 1 = 18), so a loop from 0 while below NUM_FIELDS visits
	 * each column once.
	 */
	public static final short NUM_FIELDS = 18;

	/**
	 * Leaves every column at its declared default and the record clean.
	 */
	public TemplateImage() {
	}

	/**
	 * Copies all eighteen columns but not the flag, so the copy is clean even when other is dirty;
	 * a null other throws NullPointerException.
	 */
	public TemplateImage( TemplateImage other ) {
		m_nTemplateImageID = other.m_nTemplateImageID; 
		m_nHistoryID  = other.m_nHistoryID; 
		m_nStatus  = other.m_nStatus; 
		m_nUpdatedBy  = other.m_nUpdatedBy; 
		m_nUpdatedDate  = other.m_nUpdatedDate; 
		m_nUpdatedTime  = other.m_nUpdatedTime; 
		m_nTemplateID  = other.m_nTemplateID; 
		m_nImageType  = other.m_nImageType; 
		m_nExposureOrder  = other.m_nExposureOrder; 
		m_nSendOrder  = other.m_nSendOrder; 
		m_nOrientation  = other.m_nOrientation; 
		m_nAlignmentX  = other.m_nAlignmentX; 
		m_nAlignmentY  = other.m_nAlignmentY; 
		m_nX  = other.m_nX; 
		m_nY  = other.m_nY; 
		m_nSeriesNumber  = other.m_nSeriesNumber; 
		m_nToothMask  = other.m_nToothMask; 
		m_nIsVoid  = other.m_nIsVoid; 
	}

	/**
	 * Compares columns in declaration order and returns false at the first mismatch, ignoring the
	 * dirty flag. A null t throws NullPointerException. This does not override equals or hashCode,
	 * so hash-based collections still compare records by identity.
	 */
	public boolean isEqual( TemplateImage t ) {
		if ( t.m_nTemplateImageID != m_nTemplateImageID ) return false;
		if ( t.m_nHistoryID != m_nHistoryID ) return false;
		if ( t.m_nStatus != m_nStatus ) return false;
		if ( t.m_nUpdatedBy != m_nUpdatedBy ) return false;
		if ( t.m_nUpdatedDate != m_nUpdatedDate ) return false;
		if ( t.m_nUpdatedTime != m_nUpdatedTime ) return false;
		if ( t.m_nTemplateID != m_nTemplateID ) return false;
		if ( t.m_nImageType != m_nImageType ) return false;
		if ( t.m_nExposureOrder != m_nExposureOrder ) return false;
		if ( t.m_nSendOrder != m_nSendOrder ) return false;
		if ( t.m_nOrientation != m_nOrientation ) return false;
		if ( t.m_nAlignmentX != m_nAlignmentX ) return false;
		if ( t.m_nAlignmentY != m_nAlignmentY ) return false;
		if ( t.m_nX != m_nX ) return false;
		if ( t.m_nY != m_nY ) return false;
		if ( t.m_nSeriesNumber != m_nSeriesNumber ) return false;
		if ( t.m_nToothMask != m_nToothMask ) return false;
		if ( t.m_nIsVoid != m_nIsVoid ) return false;
		return true;
	}

	public boolean isDirty() {
	   return m_bIsDirty;
	}

	/**
	 * Resets only the flag; no column value is changed or restored.
	 */
	public void setClean() {
	   m_bIsDirty = false;
	}

	public int getTemplateImageID() {
	   return m_nTemplateImageID;
	}
	/**
	 * Setters mark the record dirty even when the value is unchanged: calling setStatus(1) on a
	 * fresh record makes isDirty true, although it still isEqual to another fresh record.
	 */
	public void setTemplateImageID( int p ) {
	   m_nTemplateImageID = p;
	   m_bIsDirty = true;
	}
	/**
	 * The Integer overloads unbox with intValue before assigning, so a null argument throws
	 * NullPointerException and leaves both the column and the flag untouched; every Integer setter
	 * below follows this pattern.
	 */
	public void setTemplateImageID( Integer p ) {
	   m_nTemplateImageID = p.intValue();
	   m_bIsDirty = true;
	}

	public int getHistoryID() {
	   return m_nHistoryID;
	}
	public void setHistoryID( int p ) {
	   m_nHistoryID = p;
	   m_bIsDirty = true;
	}
	public void setHistoryID( Integer p ) {
	   m_nHistoryID = p.intValue();
	   m_bIsDirty = true;
	}

	public int getStatus() {
	   return m_nStatus;
	}
	public void setStatus( int p ) {
	   m_nStatus = p;
	   m_bIsDirty = true;
	}
	public void setStatus( Integer p ) {
	   m_nStatus = p.intValue();
	   m_bIsDirty = true;
	}

	public int getUpdatedBy() {
	   return m_nUpdatedBy;
	}
	public void setUpdatedBy( int p ) {
	   m_nUpdatedBy = p;
	   m_bIsDirty = true;
	}
	public void setUpdatedBy( Integer p ) {
	   m_nUpdatedBy = p.intValue();
	   m_bIsDirty = true;
	}

	public int getUpdatedDate() {
	   return m_nUpdatedDate;
	}
	public void setUpdatedDate( int p ) {
	   m_nUpdatedDate = p;
	   m_bIsDirty = true;
	}
	public void setUpdatedDate( Integer p ) {
	   m_nUpdatedDate = p.intValue();
	   m_bIsDirty = true;
	}

	public int getUpdatedTime() {
	   return m_nUpdatedTime;
	}
	public void setUpdatedTime( int p ) {
	   m_nUpdatedTime = p;
	   m_bIsDirty = true;
	}
	public void setUpdatedTime( Integer p ) {
	   m_nUpdatedTime = p.intValue();
	   m_bIsDirty = true;
	}

	public int getTemplateID() {
	   return m_nTemplateID;
	}
	public void setTemplateID( int p ) {
	   m_nTemplateID = p;
	   m_bIsDirty = true;
	}
	public void setTemplateID( Integer p ) {
	   m_nTemplateID = p.intValue();
	   m_bIsDirty = true;
	}

	public int getImageType() {
	   return m_nImageType;
	}
	public void setImageType( int p ) {
	   m_nImageType = p;
	   m_bIsDirty = true;
	}
	public void setImageType( Integer p ) {
	   m_nImageType = p.intValue();
	   m_bIsDirty = true;
	}

	public int getExposureOrder() {
	   return m_nExposureOrder;
	}
	public void setExposureOrder( int p ) {
	   m_nExposureOrder = p;
	   m_bIsDirty = true;
	}
	public void setExposureOrder( Integer p ) {
	   m_nExposureOrder = p.intValue();
	   m_bIsDirty = true;
	}

	public int getSendOrder() {
	   return m_nSendOrder;
	}
	public void setSendOrder( int p ) {
	   m_nSendOrder = p;
	   m_bIsDirty = true;
	}
	public void setSendOrder( Integer p ) {
	   m_nSendOrder = p.intValue();
	   m_bIsDirty = true;
	}

	public int getOrientation() {
	   return m_nOrientation;
	}
	public void setOrientation( int p ) {
	   m_nOrientation = p;
	   m_bIsDirty = true;
	}
	public void setOrientation( Integer p ) {
	   m_nOrientation = p.intValue();
	   m_bIsDirty = true;
	}

	public int getAlignmentX() {
	   return m_nAlignmentX;
	}
	public void setAlignmentX( int p ) {
	   m_nAlignmentX = p;
	   m_bIsDirty = true;
	}
	public void setAlignmentX( Integer p ) {
	   m_nAlignmentX = p.intValue();
	   m_bIsDirty = true;
	}

	public int getAlignmentY() {
	   return m_nAlignmentY;
	}
	public void setAlignmentY( int p ) {
	   m_nAlignmentY = p;
	   m_bIsDirty = true;
	}
	public void setAlignmentY( Integer p ) {
	   m_nAlignmentY = p.intValue();
	   m_bIsDirty = true;
	}

	public int getX() {
	   return m_nX;
	}
	public void setX( int p ) {
	   m_nX = p;
	   m_bIsDirty = true;
	}
	public void setX( Integer p ) {
	   m_nX = p.intValue();
	   m_bIsDirty = true;
	}

	public int getY() {
	   return m_nY;
	}
	public void setY( int p ) {
	   m_nY = p;
	   m_bIsDirty = true;
	}
	public void setY( Integer p ) {
	   m_nY = p.intValue();
	   m_bIsDirty = true;
	}

	public int getSeriesNumber() {
	   return m_nSeriesNumber;
	}
	public void setSeriesNumber( int p ) {
	   m_nSeriesNumber = p;
	   m_bIsDirty = true;
	}
	public void setSeriesNumber( Integer p ) {
	   m_nSeriesNumber = p.intValue();
	   m_bIsDirty = true;
	}

	public int getToothMask() {
	   return m_nToothMask;
	}
	public void setToothMask( int p ) {
	   m_nToothMask = p;
	   m_bIsDirty = true;
	}
	public void setToothMask( Integer p ) {
	   m_nToothMask = p.intValue();
	   m_bIsDirty = true;
	}

	public int getIsVoid() {
	   return m_nIsVoid;
	}
	/**
	 * No setter checks ranges: this one stores any int, not just 0 or 1, and isEqual compares the
	 * stored value exactly.
	 */
	public void setIsVoid( int p ) {
	   m_nIsVoid = p;
	   m_bIsDirty = true;
	}
	public void setIsVoid( Integer p ) {
	   m_nIsVoid = p.intValue();
	   m_bIsDirty = true;
	}
}
