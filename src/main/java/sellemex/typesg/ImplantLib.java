/*
 * Holds one implant library entry as a mutable, serializable bean: ID, history, status and update
 * stamps, then manufacturer, product line and model names, a color number, four length and
 * diameter measurements, a link, an external ID, a source file name and a display diameter.
 * Setters store their value and raise a private dirty flag that only setClean clears, and isDirty
 * reports it. The copy constructor and isEqual both run over the same eighteen value fields, which
 * the IDX constants number 0 to 17 in declaration order. Both of them ignore the dirty flag. Five
 * string fields carry LEN limits that nothing here enforces.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImplantLib implements Serializable
{
	
	//------------------------------------------------------------------
	//	IsDirty
	//------------------------------------------------------------------
	private boolean m_bIsDirty = false;

	//======================================================================
	//	Members
	//======================================================================
	protected int		m_nImplantLibID;
	protected int		m_nHistoryID;
	/**
	 * A new entry starts with status 1 and a clean flag; every other number is 0 and every string
	 * null until a setter or the copy constructor fills it.
	 */
	protected int		m_nStatus           = 1;
	protected int		m_nUpdatedBy;
	protected int		m_nUpdatedDate;
	protected int		m_nUpdatedTime;
	protected String	m_strManufacturer;
	protected String	m_strProductLine;
	protected String	m_strModel;
	protected int		m_nColor;
	/**
	 * The four measurements and DisplayDiam are plain doubles with no range check; any value,
	 * negative or NaN, is stored.
	 */
	protected double	m_dImplantLength;
	protected double	m_dCollarLength;
	protected double	m_dOcclusalDiam;
	protected double	m_dApicalDiam;
	protected String	m_strHttpLink;
	/**
	 * Kept apart from m_nImplantLibID; isEqual compares both, so two entries differing only here
	 * are unequal.
	 */
	protected int		m_nExternalID;
	protected String	m_strSourceFile;
	protected double	m_dDisplayDiam;

	//======================================================================
	//	Field attributes
	//======================================================================
	public static final short  LEN_Manufacturer    = 100;
	/**
	 * The LEN values give 100 characters for the three names and 200 for the link and source file;
	 * the setters store strings of any length, so a caller that must fit these limits checks or
	 * trims first.
	 */
	public static final short  LEN_ProductLine     = 100;
	public static final short  LEN_Model           = 100;
	public static final short  LEN_HttpLink        = 200;
	public static final short  LEN_SourceFile      = 200;

	//======================================================================
	//	Table attributes
	//======================================================================
	public static final short IDX_ImplantLibID     = 0;
	/**
	 * Numbering follows the member order: ImplantLibID is 0, Manufacturer 6 and DisplayDiam 17.
	 */
	public static final short IDX_HistoryID        = 1;
	public static final short IDX_Status           = 2;
	public static final short IDX_UpdatedBy        = 3;
	public static final short IDX_UpdatedDate      = 4;
	public static final short IDX_UpdatedTime      = 5;
	public static final short IDX_Manufacturer     = 6;
	public static final short IDX_ProductLine      = 7;
	public static final short IDX_Model            = 8;
	public static final short IDX_Color            = 9;
	public static final short IDX_ImplantLength    = 10;
	public static final short IDX_CollarLength     = 11;
	public static final short IDX_OcclusalDiam     = 12;
	public static final short IDX_ApicalDiam       = 13;
	public static final short IDX_HttpLink         = 14;
	public static final short IDX_ExternalID       = 15;
	public static final short IDX_SourceFile       = 16;
	public static final short IDX_DisplayDiam      = 17;

	/**
	 * One past the highest index, 17 + 1 = 18, matching the eighteen value fields; the dirty flag
	 * has no index.
	 */
	public static final short NUM_FIELDS           = 18;

	//======================================================================
	//	Constructors
	//======================================================================
	public ImplantLib() {}

	/**
	 * Field-by-field copy of rec that leaves out the dirty flag, so the new entry reports isDirty
	 * false whatever rec reported; a null rec throws NullPointerException on the first read.
	 */
	public ImplantLib(ImplantLib rec)
	{
		m_nImplantLibID = rec.m_nImplantLibID;
		m_nHistoryID = rec.m_nHistoryID;
		m_nStatus = rec.m_nStatus;
		m_nUpdatedBy = rec.m_nUpdatedBy;
		m_nUpdatedDate = rec.m_nUpdatedDate;
		m_nUpdatedTime = rec.m_nUpdatedTime;
		// Each of the five strings is copied only when non-null; a null source field leaves the
		// new field at its default null, and a non-null one gets a separate String with equal
		// content.
		if (rec.m_strManufacturer != null)
			m_strManufacturer = new String(rec.m_strManufacturer);
		if (rec.m_strProductLine != null)
			m_strProductLine = new String(rec.m_strProductLine);
		if (rec.m_strModel != null)
			m_strModel = new String(rec.m_strModel);
		m_nColor = rec.m_nColor;
		m_dImplantLength = rec.m_dImplantLength;
		m_dCollarLength = rec.m_dCollarLength;
		m_dOcclusalDiam = rec.m_dOcclusalDiam;
		m_dApicalDiam = rec.m_dApicalDiam;
		if (rec.m_strHttpLink != null)
			m_strHttpLink = new String(rec.m_strHttpLink);
		m_nExternalID = rec.m_nExternalID;
		if (rec.m_strSourceFile != null)
			m_strSourceFile = new String(rec.m_strSourceFile);
		m_dDisplayDiam = rec.m_dDisplayDiam;
	}

	//======================================================================
	//	isEqual
	//	Compares all of the record's attributes
	//======================================================================
	public boolean isEqual(ImplantLib rec)
	{
		// Runs through the fields in declaration order and returns false at the first mismatch, so
		// later checks run only when all earlier fields match; rec must not be null.
		if (rec.m_nImplantLibID != m_nImplantLibID)
			return false;
		if (rec.m_nHistoryID != m_nHistoryID)
			return false;
		if (rec.m_nStatus != m_nStatus)
			return false;
		if (rec.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if (rec.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (rec.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		// Null-safe string match: both null passes, one null fails, otherwise equals decides, case
		// included, so "Abc" against "abc" returns false here.
		if ((rec.m_strManufacturer != null && m_strManufacturer == null) ||
			(rec.m_strManufacturer == null && m_strManufacturer != null) ||
			(rec.m_strManufacturer != null && !rec.m_strManufacturer.equals(m_strManufacturer)))
			return false;
		if ((rec.m_strProductLine != null && m_strProductLine == null) ||
			(rec.m_strProductLine == null && m_strProductLine != null) ||
			(rec.m_strProductLine != null && !rec.m_strProductLine.equals(m_strProductLine)))
			return false;
		if ((rec.m_strModel != null && m_strModel == null) ||
			(rec.m_strModel == null && m_strModel != null) ||
			(rec.m_strModel != null && !rec.m_strModel.equals(m_strModel)))
			return false;
		if (rec.m_nColor != m_nColor)
			return false;
		// Doubles are compared with !=: 4.0 against 4.0 passes, 0.0 against -0.0 passes, and NaN
		// on either side fails, even when a record is compared with itself.
		if (rec.m_dImplantLength != m_dImplantLength)
			return false;
		if (rec.m_dCollarLength != m_dCollarLength)
			return false;
		if (rec.m_dOcclusalDiam != m_dOcclusalDiam)
			return false;
		if (rec.m_dApicalDiam != m_dApicalDiam)
			return false;
		if ((rec.m_strHttpLink != null && m_strHttpLink == null) ||
			(rec.m_strHttpLink == null && m_strHttpLink != null) ||
			(rec.m_strHttpLink != null && !rec.m_strHttpLink.equals(m_strHttpLink)))
			return false;
		if (rec.m_nExternalID != m_nExternalID)
			return false;
		if ((rec.m_strSourceFile != null && m_strSourceFile == null) ||
			(rec.m_strSourceFile == null && m_strSourceFile != null) ||
			(rec.m_strSourceFile != null && !rec.m_strSourceFile.equals(m_strSourceFile)))
			return false;
		if (rec.m_dDisplayDiam != m_dDisplayDiam)
			return false;

		return true;

	}

	//======================================================================
	//	isDirty
	//======================================================================
	public boolean isDirty()
	{
		// True once any setter has run since construction or the last setClean, whether or not the
		// stored value changed; isEqual may still report the entry equal to an untouched copy.
		return m_bIsDirty;
	}

	//======================================================================
	//	setClean
	//======================================================================
	public void setClean()
	{
		// Clears only the flag; values stay as they are, and no method in the class calls this
		// itself.
		m_bIsDirty = false;
	}

	//======================================================================
	//	ImplantLibID
	//======================================================================
	public int getImplantLibID()
	{
		return m_nImplantLibID;
	}

	public void setImplantLibID(int nImplantLibID)
	{
		m_nImplantLibID = nImplantLibID;
		m_bIsDirty = true;
	}

	/**
	 * The boxed overloads behave like the int ones after unboxing; a null Integer throws
	 * NullPointerException and leaves both the field and the flag unchanged.
	 */
	public void setImplantLibID(Integer nImplantLibID)
	{
		m_nImplantLibID = nImplantLibID;
		m_bIsDirty = true;
	}


	//======================================================================
	//	HistoryID
	//======================================================================
	public int getHistoryID()
	{
		return m_nHistoryID;
	}

	public void setHistoryID(int nHistoryID)
	{
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public void setHistoryID(Integer nHistoryID)
	{
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}


	//======================================================================
	//	Status
	//======================================================================
	public int getStatus()
	{
		return m_nStatus;
	}

	public void setStatus(int nStatus)
	{
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public void setStatus(Integer nStatus)
	{
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}


	//======================================================================
	//	UpdatedBy
	//======================================================================
	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public void setUpdatedBy(Integer nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}


	//======================================================================
	//	UpdatedDate
	//======================================================================
	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nUpdatedDate)
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	public void setUpdatedDate(Integer nUpdatedDate)
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}


	//======================================================================
	//	UpdatedTime
	//======================================================================
	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nUpdatedTime)
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public void setUpdatedTime(Integer nUpdatedTime)
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}


	//======================================================================
	//	Manufacturer
	//======================================================================
	public String getManufacturer()
	{
		return m_strManufacturer;
	}

	/**
	 * Stores the reference as passed, null included; a null here later matches only another null
	 * in isEqual.
	 */
	public void setManufacturer(String strManufacturer)
	{
		m_strManufacturer = strManufacturer;
		m_bIsDirty = true;
	}


	//======================================================================
	//	ProductLine
	//======================================================================
	public String getProductLine()
	{
		return m_strProductLine;
	}

	public void setProductLine(String strProductLine)
	{
		m_strProductLine = strProductLine;
		m_bIsDirty = true;
	}


	//======================================================================
	//	Model
	//======================================================================
	public String getModel()
	{
		return m_strModel;
	}

	public void setModel(String strModel)
	{
		m_strModel = strModel;
		m_bIsDirty = true;
	}


	//======================================================================
	//	Color
	//======================================================================
	public int getColor()
	{
		return m_nColor;
	}

	public void setColor(int nColor)
	{
		m_nColor = nColor;
		m_bIsDirty = true;
	}

	/**
	 * The color number is stored as given, with no range check or interpretation in this class.
	 */
	public void setColor(Integer nColor)
	{
		m_nColor = nColor;
		m_bIsDirty = true;
	}


	//======================================================================
	//	ImplantLength
	//======================================================================
	public double getImplantLength()
	{
		return m_dImplantLength;
	}

	/**
	 * A Double argument is unboxed into this method by the language, so a null Double throws
	 * NullPointerException before the call.
	 */
	public void setImplantLength(double dImplantLength)
	{
		m_dImplantLength = dImplantLength;
		m_bIsDirty = true;
	}


	//======================================================================
	//	CollarLength
	//======================================================================
	public double getCollarLength()
	{
		return m_dCollarLength;
	}

	public void setCollarLength(double dCollarLength)
	{
		m_dCollarLength = dCollarLength;
		m_bIsDirty = true;
	}


	//======================================================================
	//	OcclusalDiam
	//======================================================================
	public double getOcclusalDiam()
	{
		return m_dOcclusalDiam;
	}

	public void setOcclusalDiam(double dOcclusalDiam)
	{
		m_dOcclusalDiam = dOcclusalDiam;
		m_bIsDirty = true;
	}


	//======================================================================
	//	ApicalDiam
	//======================================================================
	public double getApicalDiam()
	{
		return m_dApicalDiam;
	}

	public void setApicalDiam(double dApicalDiam)
	{
		m_dApicalDiam = dApicalDiam;
		m_bIsDirty = true;
	}


	//======================================================================
	//	HttpLink
	//======================================================================
	public String getHttpLink()
	{
		return m_strHttpLink;
	}

	/**
	 * No format check is made on the link; any string is stored and later compared by exact
	 * content.
	 */
	public void setHttpLink(String strHttpLink)
	{
		m_strHttpLink = strHttpLink;
		m_bIsDirty = true;
	}


	//======================================================================
	//	ExternalID
	//======================================================================
	public int getExternalID()
	{
		return m_nExternalID;
	}

	public void setExternalID(int nExternalID)
	{
		m_nExternalID = nExternalID;
		m_bIsDirty = true;
	}

	public void setExternalID(Integer nExternalID)
	{
		m_nExternalID = nExternalID;
		m_bIsDirty = true;
	}


	//======================================================================
	//	SourceFile
	//======================================================================
	public String getSourceFile()
	{
		return m_strSourceFile;
	}

	/**
	 * The source file name is kept as given; the copy constructor copies it and isEqual compares
	 * it like the other strings.
	 */
	public void setSourceFile(String strSourceFile)
	{
		m_strSourceFile = strSourceFile;
		m_bIsDirty = true;
	}


	//======================================================================
	//	DisplayDiam
	//======================================================================
	public double getDisplayDiam()
	{
		return m_dDisplayDiam;
	}

	/**
	 * Last of the eighteen value fields, index 17; like every setter it marks the entry dirty even
	 * when the value is unchanged, for example setDisplayDiam(0.0) on a new entry.
	 */
	public void setDisplayDiam(double dDisplayDiam)
	{
		m_dDisplayDiam = dDisplayDiam;
		m_bIsDirty = true;
	}

}
