package valroro.types;

import java.io.Serializable;

/**
 * Mutable value object for one series row. Every setter raises the dirty flag, and only setClean
 * lowers it.
 */
public class Series implements Serializable {

	/**
	 * Fixed so that serialized instances stay compatible while the field layout is unchanged.
	 */
	static final long serialVersionUID = 1234881538046L;

	// Flagged "State" of the object. Will be set to true whenever any data
	// gets modified.
	private boolean m_bIsDirty =  false;
	
	
	protected int m_nSeriesID;
	protected int m_nHistoryID;
	protected int m_nStudyID;
	/**
	 * New instances start with status 1, not 0. A default-constructed Series therefore differs
	 * from one whose status was explicitly set to 0.
	 */
	protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
	protected int m_nSeriesDate;
	protected int m_nSeriesTime;
	protected String m_strSeriesInstanceUID;
	protected int m_nSeriesNumber;
	protected String m_strSeriesDescription;

	/**
	 * Not counted in NUM_FIELDS and not covered by the IDX_ constants, the copy constructor or
	 * isEqual.
	 */
	protected String m_strModality = null;
	
	/**
	 * Length of the SeriesInstanceUID field
	 */
	public static final short LEN_SeriesInstanceUID = 64;
	
	/**
	 * Length of the SeriesDescription field.
	 */
	public static final short LEN_SeriesDescription = 64;
	
	/** Index of the SeriesID in the parameters. */
    public static final short IDX_SeriesID = 0;
    /** Index of the HistoryID in the parameters. */
    public static final short IDX_HistoryID = 1;
    /** Index of the StudyID in the parameters. */
    public static final short IDX_StudyID = 2;
    /** Index of the Status in the parameters. */
    public static final short IDX_Status = 3;
    /** Index of the UpdatedBy in the parameters. */
    public static final short IDX_UpdatedBy = 4;
    /** Index of the UpdatedDate in the parameters. */
    public static final short IDX_UpdatedDate = 5;
    /** Index of the UpdatedTime in the parameters. */
    public static final short IDX_UpdatedTime = 6;
    /** Index of the SeriesDate in the parameters. */
    public static final short IDX_SeriesDate = 7;
    /** Index of the SeriesTime in the parameters. */
    public static final short IDX_SeriesTime = 8;
    /** Index of the SeriesInstanceUID in the parameters. */
    public static final short IDX_SeriesInstanceUID = 9;
    /** Index of the SeriesNumber in the parameters. */
    public static final short IDX_SeriesNumber = 10;
    /** Index of the SeriesDescription in the parameters. */
    public static final short IDX_SeriesDescription = 11;    
    /** Number of fields in the table. */
    public static final short NUM_FIELDS = 12;
    
	/**
	 * Default Constructor.
	 */
	public Series() {
		super();
	}

	/**
	 * Copy constructor.
	 */
	public Series(Series orig) {
		// The copy starts clean, because the dirty flag is not copied.
		this.m_nSeriesID = orig.m_nSeriesID;
		this.m_nHistoryID = orig.m_nHistoryID;
		this.m_nStudyID = orig.m_nStudyID;
		this.m_nStatus = orig.m_nStatus;
	    this.m_nUpdatedBy = orig.m_nUpdatedBy;
	    this.m_nUpdatedDate = orig.m_nUpdatedDate;
	    this.m_nUpdatedTime = orig.m_nUpdatedTime;
		this.m_nSeriesDate = orig.m_nSeriesDate;
		this.m_nSeriesTime = orig.m_nSeriesTime;
		// A null UID stays null in the copy rather than becoming an empty string.
		if(null != orig.m_strSeriesInstanceUID) {
			this.m_strSeriesInstanceUID = new String(orig.m_strSeriesInstanceUID);
		}
		this.m_nSeriesNumber = orig.m_nSeriesNumber;
		if(null != orig.m_strSeriesDescription) {
			this.m_strSeriesDescription = new String(orig.m_strSeriesDescription); 
		}
	}

	/**
	 * Compares an object with this one, checking on value-level.
	 * @param orig : Object to compare this one to.
	 * @return True if all properties of orig and this one are equal.
	 */
	public boolean isEqual(Series orig) {
		// Throws NullPointerException if orig is null. Modality is not compared.
		if(orig.m_nSeriesID != this.m_nSeriesID)
			return false;
		if(orig.m_nHistoryID != this.m_nHistoryID)
			return false;
		if(orig.m_nStudyID != this.m_nStudyID)
			return false;
		if(orig.m_nStatus != this.m_nStatus)
			return false;
	    if(orig.m_nUpdatedBy != this.m_nUpdatedBy)
	    	return false;
	    if(orig.m_nUpdatedDate != this.m_nUpdatedDate)
	    	return false;
	    if(orig.m_nUpdatedTime != this.m_nUpdatedTime)
	    	return false;
		if(orig.m_nSeriesDate != this.m_nSeriesDate)
			return false;
		if(orig.m_nSeriesTime != this.m_nSeriesTime)
			return false;
		// Treats two null strings as equal but null versus non-null as unequal, so the equals call
		// below is only reached when both sides are non-null.
		if(		(null != orig.m_strSeriesInstanceUID && null == this.m_strSeriesInstanceUID)
				||
				(null == orig.m_strSeriesInstanceUID && null != this.m_strSeriesInstanceUID) ) {
			return false;	
		}
		// Comparison is case-sensitive, so "1.2.3" and " 1.2.3" or differently cased text count as
		// different.
		if(null != orig.m_strSeriesInstanceUID && !orig.m_strSeriesInstanceUID.equals(this.m_strSeriesInstanceUID)) {
			return false;
		}
		if(orig.m_nSeriesNumber != this.m_nSeriesNumber) {
			return false;
		}
		// Same null handling as for the UID: both null means equal.
		if(		(null != orig.m_strSeriesDescription && null == this.m_strSeriesDescription)
				||
				(null == orig.m_strSeriesDescription && null != this.m_strSeriesDescription) ) {
			return false;	
		}
		if(null != orig.m_strSeriesDescription && !orig.m_strSeriesDescription.equals(this.m_strSeriesDescription)) {
			return false;
		}
		
		return true;
	}	
	
	/**
	 * Check whether to commit or not.
	 * @return true if data was modified.
	 */
	public boolean isDirty() {
		return m_bIsDirty;
	}
	
	/**
	 * Clears the "data was modified" flag.
	 */
	public void setClean() {
		this.m_bIsDirty = false;
	}
	
	/* **********************************************
	 * 
	 *    GETTER / SETTER Section
	 * 
	 * **********************************************/
	
	/**
	 * @return the m_nSeriesID
	 */
	public int getSeriesID() {
		return m_nSeriesID;
	}

	/**
	 * @param m_nSeriesID the m_nSeriesID to set
	 */
	public void setSeriesID(int m_nSeriesID) {
		this.m_nSeriesID = m_nSeriesID;
		// The flag is set even when the new value equals the old one.
		m_bIsDirty =  true;
	}
	/**
	 * @param m_nSeriesID the m_nSeriesID to set
	 */
	public void setSeriesID(Integer m_nSeriesID) {
		// Auto-unboxing throws NullPointerException for a null argument, leaving the field and the
		// dirty flag unchanged. The same applies to every Integer overload below.
		this.m_nSeriesID = m_nSeriesID;
		m_bIsDirty =  true;
	}

	/**
	 * @return the m_nHistoryID
	 */
	public int getHistoryID() {
		return m_nHistoryID;
	}

	/**
	 * @param m_nHistoryID the m_nHistoryID to set
	 */
	public void setHistoryID(int m_nHistoryID) {
		this.m_nHistoryID = m_nHistoryID;
		m_bIsDirty =  true;
	}
	/**
	 * @param m_nHistoryID the m_nHistoryID to set
	 */
	public void setHistoryID(Integer m_nHistoryID) {
		this.m_nHistoryID = m_nHistoryID;
		m_bIsDirty =  true;
	}

	/**
	 * @return the m_nStudyID
	 */
	public int getStudyID() {
		return m_nStudyID;
	}

	/**
	 * @param m_nStudyID the m_nStudyID to set
	 */
	public void setStudyID(int m_nStudyID) {
		this.m_nStudyID = m_nStudyID;
		m_bIsDirty =  true;
	}
	/**
	 * @param m_nStudyID the m_nStudyID to set
	 */
	public void setStudyID(Integer m_nStudyID) {
		this.m_nStudyID = m_nStudyID;
		m_bIsDirty =  true;
	}

	/**
	 * @return the m_nStatus
	 */
	public int getStatus() {
		return m_nStatus;
	}

	/**
	 * @param m_nStatus the m_nStatus to set
	 */
	public void setStatus(int m_nStatus) {
		this.m_nStatus = m_nStatus;
		m_bIsDirty =  true;
	}
	/**
	 * @param m_nStatus the m_nStatus to set
	 */
	public void setStatus(Integer m_nStatus) {
		this.m_nStatus = m_nStatus;
		m_bIsDirty =  true;
	}

	/**
	 * @return the m_nUpdatedBy
	 */
	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	/**
	 * @param m_nUpdatedBy the m_nUpdatedBy to set
	 */
	public void setUpdatedBy(int m_nUpdatedBy) {
		this.m_nUpdatedBy = m_nUpdatedBy;
		m_bIsDirty =  true;
	}
	/**
	 * @param m_nUpdatedBy the m_nUpdatedBy to set
	 */
	public void setUpdatedBy(Integer m_nUpdatedBy) {
		this.m_nUpdatedBy = m_nUpdatedBy;
		m_bIsDirty =  true;
	}

	/**
	 * @return the m_nUpdatedDate
	 */
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	/**
	 * @param m_nUpdatedDate the m_nUpdatedDate to set
	 */
	public void setUpdatedDate(int m_nUpdatedDate) {
		this.m_nUpdatedDate = m_nUpdatedDate;
		m_bIsDirty =  true;
	}
	/**
	 * @param m_nUpdatedDate the m_nUpdatedDate to set
	 */
	public void setUpdatedDate(Integer m_nUpdatedDate) {
		this.m_nUpdatedDate = m_nUpdatedDate;
		m_bIsDirty =  true;
	}

	/**
	 * @return the m_nUpdatedTime
	 */
	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	/**
	 * @param m_nUpdatedTime the m_nUpdatedTime to set
	 */
	public void setUpdatedTime(int m_nUpdatedTime) {
		this.m_nUpdatedTime = m_nUpdatedTime;
		m_bIsDirty =  true;
	}
	/**
	 * @param m_nUpdatedTime the m_nUpdatedTime to set
	 */
	public void setUpdatedTime(Integer m_nUpdatedTime) {
		this.m_nUpdatedTime = m_nUpdatedTime;
		m_bIsDirty =  true;
	}

	/**
	 * @return the m_nSeriesDate
	 */
	public int getSeriesDate() {
		return m_nSeriesDate;
	}

	/**
	 * @param m_nSeriesDate the m_nSeriesDate to set
	 */
	public void setSeriesDate(int m_nSeriesDate) {
		this.m_nSeriesDate = m_nSeriesDate;
		m_bIsDirty =  true;
	}

	/**
	 * @param m_nSeriesDate the m_nSeriesDate to set
	 */
	public void setSeriesDate(Integer m_nSeriesDate) {
		this.m_nSeriesDate = m_nSeriesDate;
		m_bIsDirty =  true;
	}
	
	/**
	 * @return the m_nSeriesTime
	 */
	public int getSeriesTime() {
		return m_nSeriesTime;
	}

	/**
	 * @param m_nSeriesTime the m_nSeriesTime to set
	 */
	public void setSeriesTime(int m_nSeriesTime) {
		this.m_nSeriesTime = m_nSeriesTime;
		m_bIsDirty =  true;
	}
	/**
	 * @param m_nSeriesTime the m_nSeriesTime to set
	 */
	public void setSeriesTime(Integer m_nSeriesTime) {
		this.m_nSeriesTime = m_nSeriesTime;
		m_bIsDirty =  true;
	}

	/**
	 * @return the m_strSeriesInstanceUID
	 */
	public String getSeriesInstanceUID() {
		return m_strSeriesInstanceUID;
	}

	/**
	 * @param m_strSeriesInstanceUID the m_strSeriesInstanceUID to set
	 */
	public void setSeriesInstanceUID(String m_strSeriesInstanceUID) {
		// The length is not checked against LEN_SeriesInstanceUID (64), so longer values are
		// stored as given.
		this.m_strSeriesInstanceUID = m_strSeriesInstanceUID;
		m_bIsDirty =  true;
	}

	/**
	 * @return the m_nSeriesNumber
	 */
	public int getSeriesNumber() {
		return m_nSeriesNumber;
	}

	/**
	 * @param m_nSeriesNumber the m_nSeriesNumber to set
	 */
	public void setSeriesNumber(int m_nSeriesNumber) {
		this.m_nSeriesNumber = m_nSeriesNumber;
		m_bIsDirty =  true;
	}
	/**
	 * @param m_nSeriesNumber the m_nSeriesNumber to set
	 */
	public void setSeriesNumber(Integer m_nSeriesNumber) {
		this.m_nSeriesNumber = m_nSeriesNumber;
		m_bIsDirty =  true;
	}

	/**
	 * @return the m_strSeriesDescription
	 */
	public String getSeriesDescription() {
		return m_strSeriesDescription;
	}

	/**
	 * @param m_strSeriesDescription the m_strSeriesDescription to set
	 */
	public void setSeriesDescription(String m_strSeriesDescription) {
		// The length is not checked against LEN_SeriesDescription (64).
		this.m_strSeriesDescription = m_strSeriesDescription;
		m_bIsDirty =  true;
	}

	/**
	 * @return the Modality
	 */
	public String getModality() {
		return m_strModality;
	}

	/**
	 * @param strModality the modality to set
	 */
	public void setModality(String strModality) {
		this.m_strModality = strModality;
		m_bIsDirty =  true;
	}
	
	
}
