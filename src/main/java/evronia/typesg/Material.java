package evronia.typesg;

import java.io.Serializable;

// Class Material
//////////////////////////////////////////////////////////////////////////////////////////////

public class Material implements Serializable
{
	/***
     * Default constructor
     */
	public Material()
	{
	}

	/***
	 * Copy constructor
	 * @param srcMaterial Source to copy from
	 */
	public Material(Material srcMaterial)
	{
		// The copy starts clean whatever the source's state: the dirty flag is not copied and
		// keeps its default of false, so a copy reports isDirty() false until one of its setters
		// runs. The nine int fields are copied by value, including a source Status that still
		// holds its default of 1.
		this.m_nMaterialID = srcMaterial.m_nMaterialID;
		this.m_nHistoryID = srcMaterial.m_nHistoryID;
		this.m_nStatus = srcMaterial.m_nStatus;
		this.m_nUpdatedBy = srcMaterial.m_nUpdatedBy;
		this.m_nUpdatedDate = srcMaterial.m_nUpdatedDate;
		this.m_nUpdatedTime = srcMaterial.m_nUpdatedTime;
		this.m_nMaterialType = srcMaterial.m_nMaterialType;
		this.m_nMaterialSubType = srcMaterial.m_nMaterialSubType;
		this.m_nMaterialUnit = srcMaterial.m_nMaterialUnit;
		// Each non-null string is copied into a new String instance holding the same characters,
		// so the copy shares no string reference with the source. A null string field is left at
		// its default of null, which keeps null and non-null distinct in the copy, just as isEqual
		// keeps them distinct.
		if (srcMaterial.m_strBarCode != null) this.m_strBarCode = new String(srcMaterial.m_strBarCode);
		if (srcMaterial.m_strBarCodeParser != null) this.m_strBarCodeParser = new String(srcMaterial.m_strBarCodeParser);
		if (srcMaterial.m_strLotParser != null) this.m_strLotParser = new String(srcMaterial.m_strLotParser);
		if (srcMaterial.m_strBrand != null) this.m_strBrand = new String(srcMaterial.m_strBrand);
		if (srcMaterial.m_strProductName != null) this.m_strProductName = new String(srcMaterial.m_strProductName);
		if (srcMaterial.m_strDatasheetUrl != null) this.m_strDatasheetUrl = new String(srcMaterial.m_strDatasheetUrl);
	}

	/***
	 * Compares this Material object with the Material given in the parameter.
	 * @param  srcMaterial Material object to compare with.
	 * @return true if equal, otherwise false.
	 */
	public boolean isEqual(Material srcMaterial)
	{
		// The argument must not be null; reading its first field throws NullPointerException. The
		// checks cover every table field in IDX order and stop at the first mismatch. The dirty
		// flag is not compared, so an edited object and an unedited one with the same values are
		// equal.
		if (srcMaterial.m_nMaterialID != this.m_nMaterialID) return false;
		if (srcMaterial.m_nHistoryID != this.m_nHistoryID) return false;
		if (srcMaterial.m_nStatus != this.m_nStatus) return false;
		if (srcMaterial.m_nUpdatedBy != this.m_nUpdatedBy) return false;
		if (srcMaterial.m_nUpdatedDate != this.m_nUpdatedDate) return false;
		if (srcMaterial.m_nUpdatedTime != this.m_nUpdatedTime) return false;
		if (srcMaterial.m_nMaterialType != this.m_nMaterialType) return false;
		if (srcMaterial.m_nMaterialSubType != this.m_nMaterialSubType) return false;
		if (srcMaterial.m_nMaterialUnit != this.m_nMaterialUnit) return false;
		// For each string, these three checks mean two nulls are equal, null and non-null are
		// unequal, and two non-null values are compared with String.equals. That is
		// case-sensitive, so "Axis" and "AXIS" differ, and "" differs from null.
		if ( (srcMaterial.m_strBarCode != null) && (this.m_strBarCode == null) ) return false;
		if ( (srcMaterial.m_strBarCode == null) && (this.m_strBarCode != null) ) return false;
		if (srcMaterial.m_strBarCode != null && !srcMaterial.m_strBarCode.equals(this.m_strBarCode)) return false;
		if ( (srcMaterial.m_strBarCodeParser != null) && (this.m_strBarCodeParser == null) ) return false;
		if ( (srcMaterial.m_strBarCodeParser == null) && (this.m_strBarCodeParser != null) ) return false;
		if (srcMaterial.m_strBarCodeParser != null && !srcMaterial.m_strBarCodeParser.equals(this.m_strBarCodeParser)) return false;
		if ( (srcMaterial.m_strLotParser != null) && (this.m_strLotParser == null) ) return false;
		if ( (srcMaterial.m_strLotParser == null) && (this.m_strLotParser != null) ) return false;
		if (srcMaterial.m_strLotParser != null && !srcMaterial.m_strLotParser.equals(this.m_strLotParser)) return false;
		if ( (srcMaterial.m_strBrand != null) && (this.m_strBrand == null) ) return false;
		if ( (srcMaterial.m_strBrand == null) && (this.m_strBrand != null) ) return false;
		if (srcMaterial.m_strBrand != null && !srcMaterial.m_strBrand.equals(this.m_strBrand)) return false;
		if ( (srcMaterial.m_strProductName != null) && (this.m_strProductName == null) ) return false;
		if ( (srcMaterial.m_strProductName == null) && (this.m_strProductName != null) ) return false;
		if (srcMaterial.m_strProductName != null && !srcMaterial.m_strProductName.equals(this.m_strProductName)) return false;
		if ( (srcMaterial.m_strDatasheetUrl != null) && (this.m_strDatasheetUrl == null) ) return false;
		if ( (srcMaterial.m_strDatasheetUrl == null) && (this.m_strDatasheetUrl != null) ) return false;
		if (srcMaterial.m_strDatasheetUrl != null && !srcMaterial.m_strDatasheetUrl.equals(this.m_strDatasheetUrl)) return false;
		return true;
	}

    /***
     * Returns TRUE if any data in this object was modifed since last setClean() call, otherwise - false.
     */
    public boolean isDirty()
    {
        // Every setter raises this flag, even when the new value equals the old one. Only
        // setClean() lowers it, so isDirty() means a setter was called, not that a value changed.
        return m_bIsDirty;
    }

    /***
     * Resets modification flag, so that isDirty() would return FALSE.
     */
    public void setClean()
    {
        // The caller decides when the values count as saved. Nothing here calls setClean() on its
        // own.
        m_bIsDirty = false;
    }

    /*** 
	Property "MaterialID".
	Autoincremented ID of one record / Element counter */
	public int getMaterialID()
	{
		return m_nMaterialID;
	}

	/***
	 * Sets property "MaterialID".
	 * Autoincremented ID of one record / Element counter
	 * @param nMaterialID int 
	 */
	public void setMaterialID(int nMaterialID)
	{
		// Here the flag is raised before the assignment; with an int argument nothing can fail
		// between the two steps, so the order does not matter.
		m_bIsDirty = true;
		m_nMaterialID = nMaterialID;
	}

    /***
     * Sets property "MaterialID".
     * Autoincremented ID of one record / Element counter
     * @param nMaterialID Integer
     */
	public void setMaterialID(Integer nMaterialID)
	{
		// Unboxing a null Integer throws NullPointerException before anything is stored. Because
		// the flag is raised after the assignment, a failed call leaves both the field and the
		// dirty state unchanged. Every Integer overload in this class follows the same order.
		m_nMaterialID = nMaterialID;
        m_bIsDirty = true;
	}

    /*** 
	Property "HistoryID".
	is incremented each time any parameter of a ward in a series is changed. ChangedDate, ChangedID</para><para>Series ID is changed each time any parameter of a ward in a series is changed including Seriesv (mname, id-s, ext_datasource_id etc)</para></summary> */
	public int getHistoryID()
	{
		return m_nHistoryID;
	}

	/***
	 * Sets property "HistoryID".
	 * is incremented each time any parameter of a ward in a series is changed. ChangedDate, ChangedID</para><para>Series ID is changed each time any parameter of a ward in a series is changed including Seriesv (mname, id-s, ext_datasource_id etc)</para></summary>
	 * @param nHistoryID int 
	 */
	public void setHistoryID(int nHistoryID)
	{
		m_bIsDirty = true;
		m_nHistoryID = nHistoryID;
	}

    /***
     * Sets property "HistoryID".
     * is incremented each time any parameter of a ward in a series is changed. ChangedDate, ChangedID</para><para>Series ID is changed each time any parameter of a ward in a series is changed including Seriesv (mname, id-s, ext_datasource_id etc)</para></summary>
     * @param nHistoryID Integer
     */
	public void setHistoryID(Integer nHistoryID)
	{
		m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
	}

    /*** 
	Property "Status".
	Status of data (user created, deleted, autogenerated, etc) = Common Data Status bits field */
	public int getStatus()
	{
		return m_nStatus;
	}

	/***
	 * Sets property "Status".
	 * Status of data (user created, deleted, autogenerated, etc) = Common Data Status bits field
	 * @param nStatus int 
	 */
	public void setStatus(int nStatus)
	{
		m_bIsDirty = true;
		m_nStatus = nStatus;
	}

    /***
     * Sets property "Status".
     * Status of data (user created, deleted, autogenerated, etc) = Common Data Status bits field
     * @param nStatus Integer
     */
	public void setStatus(Integer nStatus)
	{
		m_nStatus = nStatus;
        m_bIsDirty = true;
	}

    /*** 
	Property "UpdatedBy".
	The PersonId of the person who updated/changed data in a table = Common Data</para><para>(see Persons.Name field)</para></summary> */
	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	/***
	 * Sets property "UpdatedBy".
	 * The PersonId of the person who updated/changed data in a table = Common Data</para><para>(see Persons.Name field)</para></summary>
	 * @param nUpdatedBy int 
	 */
	public void setUpdatedBy(int nUpdatedBy)
	{
		m_bIsDirty = true;
		m_nUpdatedBy = nUpdatedBy;
	}

    /***
     * Sets property "UpdatedBy".
     * The PersonId of the person who updated/changed data in a table = Common Data</para><para>(see Persons.Name field)</para></summary>
     * @param nUpdatedBy Integer
     */
	public void setUpdatedBy(Integer nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty = true;
	}

    /*** 
	Property "UpdatedDate".
	The date in the internal format when the table row was updated/changed = Common Data
	<remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks> */
	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	/***
	 * Sets property "UpdatedDate".
	 * The date in the internal format when the table row was updated/changed = Common Data
	<remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks>
	 * @param nUpdatedDate int 
	 */
	public void setUpdatedDate(int nUpdatedDate)
	{
		m_bIsDirty = true;
		m_nUpdatedDate = nUpdatedDate;
	}

    /***
     * Sets property "UpdatedDate".
     * The date in the internal format when the table row was updated/changed = Common Data
     <remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks>
     * @param nUpdatedDate Integer
     */
	public void setUpdatedDate(Integer nUpdatedDate)
	{
		m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
	}

    /*** 
	Property "UpdatedTime".
	The time when the table row was updated/changed in the internal format = Common Data. ( just in case two persons have same user name/date)
	<remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks> */
	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	/***
	 * Sets property "UpdatedTime".
	 * The time when the table row was updated/changed in the internal format = Common Data. ( just in case two persons have same user name/date)
	<remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks>
	 * @param nUpdatedTime int 
	 */
	public void setUpdatedTime(int nUpdatedTime)
	{
		m_bIsDirty = true;
		m_nUpdatedTime = nUpdatedTime;
	}

    /***
     * Sets property "UpdatedTime".
     * The time when the table row was updated/changed in the internal format = Common Data. ( just in case two persons have same user name/date)
     <remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks>
     * @param nUpdatedTime Integer
     */
	public void setUpdatedTime(Integer nUpdatedTime)
	{
		m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
	}

    /*** 
	Property "MaterialType".
	Grid, DigitalSensor, Casstete, FilmPackage, CollimatorFilter, Outfit, Other, */
	public int getMaterialType()
	{
		return m_nMaterialType;
	}

	/***
	 * Sets property "MaterialType".
	 * Grid, DigitalSensor, Casstete, FilmPackage, CollimatorFilter, Outfit, Other, 
	 * @param nMaterialType int 
	 */
	public void setMaterialType(int nMaterialType)
	{
		m_bIsDirty = true;
		m_nMaterialType = nMaterialType;
	}

    /***
     * Sets property "MaterialType".
     * Grid, DigitalSensor, Casstete, FilmPackage, CollimatorFilter, Outfit, Other, 
     * @param nMaterialType Integer
     */
	public void setMaterialType(Integer nMaterialType)
	{
		m_nMaterialType = nMaterialType;
        m_bIsDirty = true;
	}

    /*** 
	Property "MaterialSubType".
	point to material subtype (Bucky types, collimator types, pbleaded outfit types). .point to material bar code group configuration. */
	public int getMaterialSubType()
	{
		return m_nMaterialSubType;
	}

	/***
	 * Sets property "MaterialSubType".
	 * point to material subtype (Bucky types, collimator types, pbleaded outfit types). .point to material bar code group configuration. 
	 * @param nMaterialSubType int 
	 */
	public void setMaterialSubType(int nMaterialSubType)
	{
		m_bIsDirty = true;
		m_nMaterialSubType = nMaterialSubType;
	}

    /***
     * Sets property "MaterialSubType".
     * point to material subtype (Bucky types, collimator types, pbleaded outfit types). .point to material bar code group configuration. 
     * @param nMaterialSubType Integer
     */
	public void setMaterialSubType(Integer nMaterialSubType)
	{
		m_nMaterialSubType = nMaterialSubType;
        m_bIsDirty = true;
	}

    /*** 
	Property "MaterialUnit".
	MaterialUnits release version match. For new external material database keeps material unit release version. */
	public int getMaterialUnit()
	{
		return m_nMaterialUnit;
	}

	/***
	 * Sets property "MaterialUnit".
	 * MaterialUnits release version match. For new external material database keeps material unit release version. 
	 * @param nMaterialUnit int 
	 */
	public void setMaterialUnit(int nMaterialUnit)
	{
		m_bIsDirty = true;
		m_nMaterialUnit = nMaterialUnit;
	}

    /***
     * Sets property "MaterialUnit".
     * MaterialUnits release version match. For new external material database keeps material unit release version. 
     * @param nMaterialUnit Integer
     */
	public void setMaterialUnit(Integer nMaterialUnit)
	{
		m_nMaterialUnit = nMaterialUnit;
        m_bIsDirty = true;
	}

    /*** 
	Property "BarCode".
	EAN 13 format. */
	public String getBarCode()
	{
		return m_strBarCode;
	}

	/***
	 * Sets property "BarCode".
	 * EAN 13 format. 
	 * @param strBarCode String 
	 */
	public void setBarCode(String strBarCode)
	{
		// String setters accept null and store the reference as given; no length check against
		// LEN_BarCode or any format check is made here.
		m_bIsDirty = true;
		m_strBarCode = strBarCode;
	}

    /*** 
	Property "BarCodeParser".
	barcode parser string. */
	public String getBarCodeParser()
	{
		return m_strBarCodeParser;
	}

	/***
	 * Sets property "BarCodeParser".
	 * barcode parser string. 
	 * @param strBarCodeParser String 
	 */
	public void setBarCodeParser(String strBarCodeParser)
	{
		m_bIsDirty = true;
		m_strBarCodeParser = strBarCodeParser;
	}

    /*** 
	Property "LotParser".
	lot barcode parser string. */
	public String getLotParser()
	{
		return m_strLotParser;
	}

	/***
	 * Sets property "LotParser".
	 * lot barcode parser string. 
	 * @param strLotParser String 
	 */
	public void setLotParser(String strLotParser)
	{
		m_bIsDirty = true;
		m_strLotParser = strLotParser;
	}

    /*** 
	Property "Brand".
	Grid manufacturer or brand (GR or equiv.). */
	public String getBrand()
	{
		return m_strBrand;
	}

	/***
	 * Sets property "Brand".
	 * Grid manufacturer or brand (GR or equiv.). 
	 * @param strBrand String 
	 */
	public void setBrand(String strBrand)
	{
		m_bIsDirty = true;
		m_strBrand = strBrand;
	}

    /*** 
	Property "ProductName".
	AXIS, etc. */
	public String getProductName()
	{
		return m_strProductName;
	}

	/***
	 * Sets property "ProductName".
	 * AXIS, etc. 
	 * @param strProductName String 
	 */
	public void setProductName(String strProductName)
	{
		m_bIsDirty = true;
		m_strProductName = strProductName;
	}

    /*** 
	Property "DatasheetUrl".
	Additional application specific parameters (physical size, weight, etc) see PointesProtocol */
	public String getDatasheetUrl()
	{
		return m_strDatasheetUrl;
	}

	/***
	 * Sets property "DatasheetUrl".
	 * Additional application specific parameters (physical size, weight, etc) see PointesProtocol 
	 * @param strDatasheetUrl String 
	 */
	public void setDatasheetUrl(String strDatasheetUrl)
	{
		m_bIsDirty = true;
		m_strDatasheetUrl = strDatasheetUrl;
	}

	// Table fields
	/* Autoincremented ID of one record / Element counter */
	protected int m_nMaterialID;
	/* is incremented each time any parameter of a ward in a series is changed. ChangedDate, ChangedID</para><para>Series ID is changed each time any parameter of a ward in a series is changed including Seriesv (mname, id-s, ext_datasource_id etc)</para></summary> */
	protected int m_nHistoryID;
	/* Status of data (user created, deleted, autogenerated, etc) = Common Data Status bits field */
	protected int m_nStatus = 1;
	/* The PersonId of the person who updated/changed data in a table = Common Data</para><para>(see Persons.Name field)</para></summary> */
	protected int m_nUpdatedBy;
	/* The date in the internal format when the table row was updated/changed = Common Data
	<remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks> */
	protected int m_nUpdatedDate;
	/* The time when the table row was updated/changed in the internal format = Common Data. ( just in case two persons have same user name/date)
	<remarks>Integer ( intel format, 32bit). Has Index for sorting. Timestamp/revision ( autoupdated by db trigger). Revision can be interpreted as: user#, date, time</remarks> */
	protected int m_nUpdatedTime;
	/* Grid, DigitalSensor, Casstete, FilmPackage, CollimatorFilter, Outfit, Other, */
	protected int m_nMaterialType;
	/* point to material subtype (Bucky types, collimator types, pbleaded outfit types). .point to material bar code group configuration. */
	protected int m_nMaterialSubType;
	/* MaterialUnits release version match. For new external material database keeps material unit release version. */
	protected int m_nMaterialUnit;
	/* EAN 13 format. */
	protected String m_strBarCode;
	/* barcode parser string. */
	protected String m_strBarCodeParser;
	/* lot barcode parser string. */
	protected String m_strLotParser;
	/* Grid manufacturer or brand (GR or equiv.). */
	protected String m_strBrand;
	/* AXIS, etc. */
	protected String m_strProductName;
	/* Additional application specific parameters (physical size, weight, etc) see PointesProtocol */
	protected String m_strDatasheetUrl;

	// Database field lengths
	public final static short LEN_BarCode = 100;
	/**
	 * These are the maximum lengths of the string columns. The setters do not enforce them, so any
	 * caller that writes to the database has to respect them. DatasheetUrl allows 500 characters;
	 * the other strings allow 100.
	 */
	public final static short LEN_BarCodeParser = 100;
	public final static short LEN_LotParser = 100;
	public final static short LEN_Brand = 100;
	public final static short LEN_ProductName = 100;
	public final static short LEN_DatasheetUrl = 500;

	/**
	 * These are the zero-based positions of the table fields. They follow the field declaration
	 * order and the order used by the copy constructor and isEqual. A new field needs its own
	 * index and a larger NUM_FIELDS.
	 */
	public final static short IDX_MaterialID = 0;
	public final static short IDX_HistoryID = 1;
	public final static short IDX_Status = 2;
	public final static short IDX_UpdatedBy = 3;
	public final static short IDX_UpdatedDate = 4;
	public final static short IDX_UpdatedTime = 5;
	public final static short IDX_MaterialType = 6;
	public final static short IDX_MaterialSubType = 7;
	public final static short IDX_MaterialUnit = 8;
	public final static short IDX_BarCode = 9;
	public final static short IDX_BarCodeParser = 10;
	public final static short IDX_LotParser = 11;
	public final static short IDX_Brand = 12;
	public final static short IDX_ProductName = 13;
	public final static short IDX_DatasheetUrl = 14;

	/**
	 * This equals the number of IDX_ constants, 0 through 14. It counts table fields only and
	 * leaves out the dirty flag.
	 */
	public final static short NUM_FIELDS = 15;

    /* Flag stating whether any data in this object was modifed since last setClean() call. */
    private boolean m_bIsDirty = false;

}
