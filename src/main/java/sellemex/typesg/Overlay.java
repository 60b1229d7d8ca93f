/*
 * Holds one overlay record as twenty-two typed data fields plus a private dirty flag. The fields
 * are identifiers and update stamps, a type, a name, several int values, a transparency, six
 * doubles named X, Y, Z, RotX, RotY and RotZ, two path strings and a further image identifier.
 * Every setter marks the record dirty, and only setClean clears that mark. The copy constructor
 * clones all data fields into a clean object, and isEqual compares two records field by field,
 * stopping at the first difference. The IDX constants give each field's position from 0 to 21 in
 * declaration order, with NUM_FIELDS as the count.
 */
package sellemex.typesg;

import java.io.Serializable;

public class Overlay
	implements Serializable
	{
	// ----------------- TABLE DATA FIELDS ------------------
    // ---- dirty flag ----
    private boolean						m_bIsDirty			= false;
    // ---- data fields ----
    protected int					m_nOverlayID;
    protected int					m_nHistoryID;
    protected int					m_nImageID;
    /**
     * Starts at 1, not 0, so a default-built overlay has status 1 until setStatus is called; the
     * copy constructor carries over the source's value instead.
     */
    protected int					m_nStatus			= 1;
    protected int					m_nUpdatedBy;
    protected int					m_nUpdatedDate;
    protected int					m_nUpdatedTime;
    protected int					m_nType;
    protected String				m_strName;
    protected int					m_nColor;
    protected int					m_nThreshold;
    /**
     * Held as an int rather than a boolean, so any value can be stored, and isEqual compares it
     * numerically like the other int fields.
     */
    protected int					m_nEnabled;
    protected double				m_dTransparency;
    /**
     * X, Y and Z, like the three Rot fields below, are plain doubles whose setters accept any
     * value. isEqual compares all six with primitive !=.
     */
    protected double				m_dX;
    protected double				m_dY;
    protected double				m_dZ;
    protected double				m_dRotX;
    protected double				m_dRotY;
    protected double				m_dRotZ;
    /**
     * Both path strings default to null. The copy constructor and isEqual treat them exactly as
     * they treat m_strName.
     */
    protected String				m_strGeometryPath;
    protected String				m_strTexturePath;
    protected int					m_nPfImageID;
	// ----------------- STATIC DATA ------------------

	public static final short			LEN_Name						= 64;
	public static final short			LEN_GeometryPath				= 256;
	public static final short			LEN_TexturePath					= 256;
	
	// ----------------- FIELD INDICES ------------------
	public static final short			IDX_OverlayID					= 0;
	public static final short			IDX_HistoryID					= 1;
	public static final short			IDX_ImageID						= 2;
	public static final short			IDX_Status						= 3;
	public static final short			IDX_UpdatedBy					= 4;
	public static final short			IDX_UpdatedDate					= 5;
	public static final short			IDX_UpdatedTime					= 6;
	public static final short			IDX_Type						= 7;
	public static final short			IDX_Name						= 8;
	public static final short			IDX_Color						= 9;
	public static final short			IDX_Threshold					= 10;
	public static final short			IDX_Enabled						= 11;
	public static final short			IDX_Transparency				= 12;
	public static final short			IDX_X							= 13;
	public static final short			IDX_Y							= 14;
	public static final short			IDX_Z							= 15;
	public static final short			IDX_RotX						= 16;
	public static final short			IDX_RotY						= 17;
	public static final short			IDX_RotZ						= 18;
	public static final short			IDX_GeometryPath				= 19;
	public static final short			IDX_TexturePath					= 20;
	public static final short			IDX_PfImageID					= 21;
	/**
	 * One more than the highest index 21, matching the twenty-two data fields; a new data field
	 * needs its own index and a higher count here.
	 */
	public static final short			NUM_FIELDS						= 22;

	public Overlay() {
	}

	/**
	 * Copies every data field but not the dirty flag, so the result is clean even when obj is
	 * dirty. A null obj throws NullPointerException at the first field read.
	 */
	public Overlay(Overlay obj) {
		m_nOverlayID =				obj.m_nOverlayID;
		m_nHistoryID =				obj.m_nHistoryID;
		m_nImageID =				obj.m_nImageID;
		m_nStatus =					obj.m_nStatus;
		m_nUpdatedBy =				obj.m_nUpdatedBy;
		m_nUpdatedDate =			obj.m_nUpdatedDate;
		m_nUpdatedTime =			obj.m_nUpdatedTime;
		m_nType =					obj.m_nType;
		// Each of the three strings is copied into a new String only when non-null; a null source
		// field leaves this one at its default null.
		if (obj.m_strName != null)
			m_strName = new String(obj.m_strName);
		m_nColor =					obj.m_nColor;
		m_nThreshold =				obj.m_nThreshold;
		m_nEnabled =				obj.m_nEnabled;
		m_dTransparency =			obj.m_dTransparency;
		m_dX =						obj.m_dX;
		m_dY =						obj.m_dY;
		m_dZ =						obj.m_dZ;
		m_dRotX =					obj.m_dRotX;
		m_dRotY =					obj.m_dRotY;
		m_dRotZ =					obj.m_dRotZ;
		if (obj.m_strGeometryPath != null)
			m_strGeometryPath = new String(obj.m_strGeometryPath);
		if (obj.m_strTexturePath != null)
			m_strTexturePath = new String(obj.m_strTexturePath);
		m_nPfImageID =				obj.m_nPfImageID;
	}

	/**
	 * Checks the fields in declaration order and returns false at the first mismatch, ignoring the
	 * dirty flag. For example, two overlays that differ only in TexturePath pass every earlier
	 * test and fail at that field. A null obj throws NullPointerException.
	 */
	public boolean isEqual(Overlay obj) {
		if (obj.m_nOverlayID !=				m_nOverlayID)				return false;
		if (obj.m_nHistoryID !=				m_nHistoryID)				return false;
		if (obj.m_nImageID !=				m_nImageID)					return false;
		if (obj.m_nStatus !=				m_nStatus)					return false;
		if (obj.m_nUpdatedBy !=				m_nUpdatedBy)				return false;
		if (obj.m_nUpdatedDate !=			m_nUpdatedDate)				return false;
		if (obj.m_nUpdatedTime !=			m_nUpdatedTime)				return false;
		if (obj.m_nType !=					m_nType)					return false;
		// test null/non-null
		if (obj.m_strName != null && m_strName == null ||
			obj.m_strName == null && m_strName != null)
			return false;

		// The preceding test has already ruled out exactly one side being null, so checking obj's
		// side alone guards the equals call; two nulls count as equal.
		if (obj.m_strName != null && obj.m_strName.equals(m_strName) == false)
			return false;
		if (obj.m_nColor !=					m_nColor)					return false;
		if (obj.m_nThreshold !=				m_nThreshold)				return false;
		if (obj.m_nEnabled !=				m_nEnabled)					return false;
		// Primitive != means a NaN transparency or coordinate never matches, not even against the
		// same record, while 0.0 and -0.0 count as equal.
		if (obj.m_dTransparency !=			m_dTransparency)			return false;
		if (obj.m_dX !=						m_dX)						return false;
		if (obj.m_dY !=						m_dY)						return false;
		if (obj.m_dZ !=						m_dZ)						return false;
		if (obj.m_dRotX !=					m_dRotX)					return false;
		if (obj.m_dRotY !=					m_dRotY)					return false;
		if (obj.m_dRotZ !=					m_dRotZ)					return false;
		// test null/non-null
		if (obj.m_strGeometryPath != null && m_strGeometryPath == null ||
			obj.m_strGeometryPath == null && m_strGeometryPath != null)
			return false;

		// Same null-pairing rule as for the name: mixed null and non-null fails first, and equals
		// runs only when both sides are non-null.
		if (obj.m_strGeometryPath != null && obj.m_strGeometryPath.equals(m_strGeometryPath) == false)
			return false;
		// test null/non-null
		if (obj.m_strTexturePath != null && m_strTexturePath == null ||
			obj.m_strTexturePath == null && m_strTexturePath != null)
			return false;

		if (obj.m_strTexturePath != null && obj.m_strTexturePath.equals(m_strTexturePath) == false)
			return false;
		if (obj.m_nPfImageID !=				m_nPfImageID)				return false;
		return true;
	}


	/**
	 * True after any setter call since construction or the last setClean, even when the value
	 * written is the same as before.
	 */
	public boolean isDirty()										{ return m_bIsDirty; }
	public void setClean()											{ m_bIsDirty = false; }

	public int getOverlayID()										{ return m_nOverlayID; }
	public void setOverlayID(int nOverlayID)						{ m_nOverlayID = nOverlayID; m_bIsDirty = true; }
	/**
	 * Unboxing a null Integer throws NullPointerException before the assignment, so neither the
	 * field nor the dirty flag changes. The other Integer overloads behave the same way.
	 */
	public void setOverlayID(Integer nOverlayID)					{ m_nOverlayID = nOverlayID; m_bIsDirty = true; }

	public int getHistoryID()										{ return m_nHistoryID; }
	public void setHistoryID(int nHistoryID)						{ m_nHistoryID = nHistoryID; m_bIsDirty = true; }
	public void setHistoryID(Integer nHistoryID)					{ m_nHistoryID = nHistoryID; m_bIsDirty = true; }

	public int getImageID()											{ return m_nImageID; }
	public void setImageID(int nImageID)							{ m_nImageID = nImageID; m_bIsDirty = true; }
	public void setImageID(Integer nImageID)						{ m_nImageID = nImageID; m_bIsDirty = true; }

	public int getStatus()											{ return m_nStatus; }
	public void setStatus(int nStatus)								{ m_nStatus = nStatus; m_bIsDirty = true; }
	public void setStatus(Integer nStatus)							{ m_nStatus = nStatus; m_bIsDirty = true; }

	public int getUpdatedBy()										{ return m_nUpdatedBy; }
	public void setUpdatedBy(int nUpdatedBy)						{ m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true; }
	public void setUpdatedBy(Integer nUpdatedBy)					{ m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true; }

	public int getUpdatedDate()										{ return m_nUpdatedDate; }
	public void setUpdatedDate(int nUpdatedDate)					{ m_nUpdatedDate = nUpdatedDate; m_bIsDirty = true; }
	public void setUpdatedDate(Integer nUpdatedDate)				{ m_nUpdatedDate = nUpdatedDate; m_bIsDirty = true; }

	public int getUpdatedTime()										{ return m_nUpdatedTime; }
	public void setUpdatedTime(int nUpdatedTime)					{ m_nUpdatedTime = nUpdatedTime; m_bIsDirty = true; }
	public void setUpdatedTime(Integer nUpdatedTime)				{ m_nUpdatedTime = nUpdatedTime; m_bIsDirty = true; }

	public int getType()											{ return m_nType; }
	public void setType(int nType)									{ m_nType = nType; m_bIsDirty = true; }
	public void setType(Integer nType)								{ m_nType = nType; m_bIsDirty = true; }

	public String getName()											{ return m_strName; }
	/**
	 * Keeps the caller's reference, null included, rather than copying it the way the copy
	 * constructor does.
	 */
	public void setName(String strName)								{ m_strName = strName; m_bIsDirty = true; }

	public int getColor()											{ return m_nColor; }
	public void setColor(int nColor)								{ m_nColor = nColor; m_bIsDirty = true; }
	public void setColor(Integer nColor)							{ m_nColor = nColor; m_bIsDirty = true; }

	public int getThreshold()										{ return m_nThreshold; }
	public void setThreshold(int nThreshold)						{ m_nThreshold = nThreshold; m_bIsDirty = true; }
	public void setThreshold(Integer nThreshold)					{ m_nThreshold = nThreshold; m_bIsDirty = true; }

	public int getEnabled()											{ return m_nEnabled; }
	public void setEnabled(int nEnabled)							{ m_nEnabled = nEnabled; m_bIsDirty = true; }
	public void setEnabled(Integer nEnabled)						{ m_nEnabled = nEnabled; m_bIsDirty = true; }

	public double getTransparency()									{ return m_dTransparency; }
	/**
	 * Accepts any double, NaN included; a NaN stored here makes isEqual return false for this
	 * record.
	 */
	public void setTransparency(double dTransparency)				{ m_dTransparency = dTransparency; m_bIsDirty = true; }

	public double getX()											{ return m_dX; }
	public void setX(double dX)										{ m_dX = dX; m_bIsDirty = true; }

	public double getY()											{ return m_dY; }
	public void setY(double dY)										{ m_dY = dY; m_bIsDirty = true; }

	public double getZ()											{ return m_dZ; }
	public void setZ(double dZ)										{ m_dZ = dZ; m_bIsDirty = true; }

	public double getRotX()											{ return m_dRotX; }
	public void setRotX(double dRotX)								{ m_dRotX = dRotX; m_bIsDirty = true; }

	public double getRotY()											{ return m_dRotY; }
	public void setRotY(double dRotY)								{ m_dRotY = dRotY; m_bIsDirty = true; }

	public double getRotZ()											{ return m_dRotZ; }
	public void setRotZ(double dRotZ)								{ m_dRotZ = dRotZ; m_bIsDirty = true; }

	public String getGeometryPath()									{ return m_strGeometryPath; }
	/**
	 * Both path setters store the reference as given, with no null or length check.
	 */
	public void setGeometryPath(String strGeometryPath)				{ m_strGeometryPath = strGeometryPath; m_bIsDirty = true; }

	public String getTexturePath()									{ return m_strTexturePath; }
	public void setTexturePath(String strTexturePath)				{ m_strTexturePath = strTexturePath; m_bIsDirty = true; }

	public int getPfImageID()										{ return m_nPfImageID; }
	public void setPfImageID(int nPfImageID)						{ m_nPfImageID = nPfImageID; m_bIsDirty = true; }
	/**
	 * Like the other int fields, PfImageID has both an int and an Integer overload, and either one
	 * marks the record dirty.
	 */
	public void setPfImageID(Integer nPfImageID)					{ m_nPfImageID = nPfImageID; m_bIsDirty = true; }

}
