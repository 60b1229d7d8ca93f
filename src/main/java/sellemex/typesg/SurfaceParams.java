/*
 * Holds one surface record as a flat set of typed fields: identifiers, an update stamp, image
 * links, a name, visibility, colour, transparency, position and rotation. Each field has a getter
 * and a setter. Every setter marks the object dirty, and only setClean clears that flag, so
 * callers can tell whether anything was assigned since the last clean point. The IDX_ constants
 * give each field a fixed position from 0 to 19, and NUM_FIELDS gives their count, for code that
 * addresses fields by index. isEqual and the copy constructor cover every data field but not the
 * dirty flag.
 */
package sellemex.typesg;

import java.io.Serializable;

public class SurfaceParams implements Serializable {

	
	/**
	 * Set by every setter, even one that stores an unchanged value; the copy constructor does not
	 * copy it and isEqual does not compare it, so a copy always starts clean.
	 */
	private boolean m_bIsDirty = false; 

		
	protected int m_nSurfaceID;
	protected int m_nHistoryID;
	/**
	 * Defaults to 1 rather than 0, so a newly constructed object reports status 1 until a setter
	 * changes it.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nImageID;
	protected int m_nRefImageID;
	protected int m_nParentID;
	protected int m_nType;
	protected String m_strName;
	protected int m_nVisible;
	protected int m_nColor;
	protected double m_dTransparency;
	protected double m_dX;
	protected double m_dY;
	protected double m_dZ;
	protected double m_dRotX;
	protected double m_dRotY;
	protected double m_dRotZ;

	/**
	 * setName stores the string as given, without checking it against this length.
	 */
	public static final short LEN_Name = 64;

	/**
	 * Zero-based positions in the declaration order of the data fields, running 0 through 19 with
	 * no gaps, so NUM_FIELDS is the highest index plus one; a new field needs both a new index and
	 * a larger NUM_FIELDS.
	 */
	public static final short IDX_SurfaceID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UpdatedBy = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_ImageID = 6;
	public static final short IDX_RefImageID = 7;
	public static final short IDX_ParentID = 8;
	public static final short IDX_Type = 9;
	public static final short IDX_Name = 10;
	public static final short IDX_Visible = 11;
	public static final short IDX_Color = 12;
	public static final short IDX_Transparency = 13;
	public static final short IDX_X = 14;
	public static final short IDX_Y = 15;
	public static final short IDX_Z = 16;
	public static final short IDX_RotX = 17;
	public static final short IDX_RotY = 18;
	public static final short IDX_RotZ = 19;

	public static final short NUM_FIELDS = 20;
	
	
	/**
	 * Leaves every field at its Java default (0, 0.0 or null) except status, which is 1, and the
	 * object is clean.
	 */
	public SurfaceParams() {};
		
	
	// copy constructor  
	public SurfaceParams(SurfaceParams  oSurfaceParams) {

		// Copies field by field and leaves the new object clean whatever the source's state; a
		// null source throws NullPointerException at this first access.
		this.m_nSurfaceID = oSurfaceParams.m_nSurfaceID;
		this.m_nHistoryID = oSurfaceParams.m_nHistoryID;
		this.m_nStatus = oSurfaceParams.m_nStatus;
		this.m_nUpdatedBy = oSurfaceParams.m_nUpdatedBy;
		this.m_nUpdatedDate = oSurfaceParams.m_nUpdatedDate;
		this.m_nUpdatedTime = oSurfaceParams.m_nUpdatedTime;
		this.m_nImageID = oSurfaceParams.m_nImageID;
		this.m_nRefImageID = oSurfaceParams.m_nRefImageID;
		this.m_nParentID = oSurfaceParams.m_nParentID;
		this.m_nType = oSurfaceParams.m_nType;
		// A null name stays null in the copy; otherwise the copy gets its own String object with
		// equal contents.
		if (oSurfaceParams.m_strName!= null)			
			this.m_strName = new String(oSurfaceParams.m_strName);
		this.m_nVisible = oSurfaceParams.m_nVisible;
		this.m_nColor = oSurfaceParams.m_nColor;
		this.m_dTransparency = oSurfaceParams.m_dTransparency;
		this.m_dX = oSurfaceParams.m_dX;
		this.m_dY = oSurfaceParams.m_dY;
		this.m_dZ = oSurfaceParams.m_dZ;
		this.m_dRotX = oSurfaceParams.m_dRotX;
		this.m_dRotY = oSurfaceParams.m_dRotY;
		this.m_dRotZ = oSurfaceParams.m_dRotZ;
		 
	}
	
	
	/**
	 * Compares the data fields in declaration order and returns false at the first difference,
	 * ignoring the dirty flag. The doubles use !=, so a NaN in any of them makes an object unequal
	 * even to itself, while 0.0 and -0.0 count as equal. A null argument throws
	 * NullPointerException.
	 */
	public boolean isEqual(SurfaceParams oSurfaceParams) {
		if (oSurfaceParams.m_nSurfaceID != m_nSurfaceID)
			return false;
		if (oSurfaceParams.m_nHistoryID != m_nHistoryID)
			return false;
		if (oSurfaceParams.m_nStatus != m_nStatus)
			return false;
		if (oSurfaceParams.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if (oSurfaceParams.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (oSurfaceParams.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if (oSurfaceParams.m_nImageID != m_nImageID)
			return false;
		if (oSurfaceParams.m_nRefImageID != m_nRefImageID)
			return false;
		if (oSurfaceParams.m_nParentID != m_nParentID)
			return false;
		if (oSurfaceParams.m_nType != m_nType)
			return false;
		// Returns false when exactly one name is null, so the equals call below only runs when
		// both names are non-null.
		if ((oSurfaceParams.m_strName != null && m_strName == null) ||
		    (oSurfaceParams.m_strName == null && m_strName != null))
			return false;
		if (oSurfaceParams.m_strName != null) { 
			if (!(oSurfaceParams.m_strName.equals(m_strName)))
				return false;
		}
		if (oSurfaceParams.m_nVisible != m_nVisible)
			return false;
		if (oSurfaceParams.m_nColor != m_nColor)
			return false;
		if (oSurfaceParams.m_dTransparency != m_dTransparency)
			return false;
		if (oSurfaceParams.m_dX != m_dX)
			return false;
		if (oSurfaceParams.m_dY != m_dY)
			return false;
		if (oSurfaceParams.m_dZ != m_dZ)
			return false;
		if (oSurfaceParams.m_dRotX != m_dRotX)
			return false;
		if (oSurfaceParams.m_dRotY != m_dRotY)
			return false;
		if (oSurfaceParams.m_dRotZ != m_dRotZ)
			return false;
		
		return true;			
	}

	
	public boolean isDirty() {
		return m_bIsDirty;
	}
	
	/**
	 * The only way the flag returns to false; isDirty stays true from any setter call until this
	 * runs.
	 */
	public void setClean() {
		m_bIsDirty= false;
	}
	
	
	public int getSurfaceID() {
		return m_nSurfaceID;
	}
	
	public void setSurfaceID(int nSurfaceID) {
		m_nSurfaceID = nSurfaceID ;
		m_bIsDirty = true;
	}
	
	/**
	 * Auto-unboxes the argument, so a null Integer throws NullPointerException before the field or
	 * the flag changes; each Integer overload below behaves the same way.
	 */
	public void setSurfaceID(Integer nSurfaceID) {
		m_nSurfaceID = nSurfaceID ;
		m_bIsDirty = true;
	}
	
	public int getHistoryID() {
		return m_nHistoryID;
	}
	
	public void setHistoryID(int nHistoryID) {
		m_nHistoryID = nHistoryID ;
		m_bIsDirty = true;
	}
	
	public void setHistoryID(Integer nHistoryID) {
		m_nHistoryID = nHistoryID ;
		m_bIsDirty = true;
	}
	
	public int getStatus() {
		return m_nStatus;
	}
	
	public void setStatus(int nStatus) {
		m_nStatus = nStatus ;
		m_bIsDirty = true;
	}
	
	public void setStatus(Integer nStatus) {
		m_nStatus = nStatus ;
		m_bIsDirty = true;
	}
	
	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}
	
	public void setUpdatedBy(int nUpdatedBy) {
		m_nUpdatedBy = nUpdatedBy ;
		m_bIsDirty = true;
	}
	
	public void setUpdatedBy(Integer nUpdatedBy) {
		m_nUpdatedBy = nUpdatedBy ;
		m_bIsDirty = true;
	}
	
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}
	
	public void setUpdatedDate(int nUpdatedDate) {
		m_nUpdatedDate = nUpdatedDate ;
		m_bIsDirty = true;
	}
	
	public void setUpdatedDate(Integer nUpdatedDate) {
		m_nUpdatedDate = nUpdatedDate ;
		m_bIsDirty = true;
	}
	
	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}
	
	public void setUpdatedTime(int nUpdatedTime) {
		m_nUpdatedTime = nUpdatedTime ;
		m_bIsDirty = true;
	}
	
	public void setUpdatedTime(Integer nUpdatedTime) {
		m_nUpdatedTime = nUpdatedTime ;
		m_bIsDirty = true;
	}
	
	public int getImageID() {
		return m_nImageID;
	}
	
	public void setImageID(int nImageID) {
		m_nImageID = nImageID ;
		m_bIsDirty = true;
	}
	
	public void setImageID(Integer nImageID) {
		m_nImageID = nImageID ;
		m_bIsDirty = true;
	}
	
	public int getRefImageID() {
		return m_nRefImageID;
	}
	
	public void setRefImageID(int nRefImageID) {
		m_nRefImageID = nRefImageID ;
		m_bIsDirty = true;
	}
	
	public void setRefImageID(Integer nRefImageID) {
		m_nRefImageID = nRefImageID ;
		m_bIsDirty = true;
	}
	
	public int getParentID() {
		return m_nParentID;
	}
	
	public void setParentID(int nParentID) {
		m_nParentID = nParentID ;
		m_bIsDirty = true;
	}
	
	public void setParentID(Integer nParentID) {
		m_nParentID = nParentID ;
		m_bIsDirty = true;
	}
	
	public int getType() {
		return m_nType;
	}
	
	public void setType(int nType) {
		m_nType = nType ;
		m_bIsDirty = true;
	}
	
	public void setType(Integer nType) {
		m_nType = nType ;
		m_bIsDirty = true;
	}
	
	public String getName() {
		return m_strName;
	}
	
	/**
	 * Stores the reference as given, null included, with no separate copy as the copy constructor
	 * makes.
	 */
	public void setName(String strName) {
		m_strName = strName ;
		m_bIsDirty = true;
	}
	
	public int getVisible() {
		return m_nVisible;
	}
	
	public void setVisible(int nVisible) {
		m_nVisible = nVisible ;
		m_bIsDirty = true;
	}
	
	public void setVisible(Integer nVisible) {
		m_nVisible = nVisible ;
		m_bIsDirty = true;
	}
	
	public int getColor() {
		return m_nColor;
	}
	
	public void setColor(int nColor) {
		m_nColor = nColor ;
		m_bIsDirty = true;
	}
	
	public void setColor(Integer nColor) {
		m_nColor = nColor ;
		m_bIsDirty = true;
	}
	
	public double getTransparency() {
		return m_dTransparency;
	}
	
	/**
	 * The double fields have only primitive setters, with no Integer-style boxed overloads.
	 */
	public void setTransparency(double dTransparency) {
		m_dTransparency = dTransparency ;
		m_bIsDirty = true;
	}
	
	public double getX() {
		return m_dX;
	}
	
	public void setX(double dX) {
		m_dX = dX ;
		m_bIsDirty = true;
	}
	
	public double getY() {
		return m_dY;
	}
	
	public void setY(double dY) {
		m_dY = dY ;
		m_bIsDirty = true;
	}
	
	public double getZ() {
		return m_dZ;
	}
	
	public void setZ(double dZ) {
		m_dZ = dZ ;
		m_bIsDirty = true;
	}
	
	public double getRotX() {
		return m_dRotX;
	}
	
	public void setRotX(double dRotX) {
		m_dRotX = dRotX ;
		m_bIsDirty = true;
	}
	
	public double getRotY() {
		return m_dRotY;
	}
	
	public void setRotY(double dRotY) {
		m_dRotY = dRotY ;
		m_bIsDirty = true;
	}
	
	public double getRotZ() {
		return m_dRotZ;
	}
	
	/**
	 * Like every other setter, this marks the object dirty even when the new value equals the old
	 * one.
	 */
	public void setRotZ(double dRotZ) {
		m_dRotZ = dRotZ ;
		m_bIsDirty = true;
	}
	

}
