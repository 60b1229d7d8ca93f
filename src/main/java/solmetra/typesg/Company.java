/*
 * Holds one company record of twelve data fields, each with a getter and setter: ids, status,
 * update stamps, four name lines and two identifier strings. Setters write the field and set a
 * private dirty flag that only setClean resets, so a caller can edit freely, check isDirty,
 * persist, then call setClean. The copy constructor and isEqual walk the twelve fields in
 * declaration order and ignore the dirty flag. The IDX constants follow that same order, which
 * differs from Assignment and Clinic: here Status sits at index 2 and the identifier strings come
 * last.
 */
package solmetra.typesg;

import java.io.Serializable;

public class Company implements Serializable
{
	/**
	 * False for new and copied objects; any setter sets it and only setClean clears it. Being
	 * non-transient, it is serialized with the data fields.
	 */
	private boolean m_bIsDirty = false;

	protected int m_nCompanyID;
	protected int m_nHistoryID;
	/**
	 * New companies begin with status 1 instead of 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected String m_strName1;
	protected String m_strName2;
	protected String m_strName3;
	protected String m_strName4;
	protected String m_strExternalID;
	protected String m_strSystemID;

	/**
	 * The four name lines share one limit of 50; like the other LEN values, nothing in this class
	 * checks them.
	 */
	public static final short LEN_Name1 = 50;
	public static final short LEN_Name2 = 50;
	public static final short LEN_Name3 = 50;
	public static final short LEN_Name4 = 50;
	public static final short LEN_ExternalID = 64;
	public static final short LEN_SystemID = 32;

	/**
	 * Indexes run 0 to 11 in the same order as the fields are declared, copied and compared.
	 * NUM_FIELDS must stay one more than the highest index.
	 */
	public static final short IDX_CompanyID					= 0;
	public static final short IDX_HistoryID					= 1;
	public static final short IDX_Status					= 2;
	public static final short IDX_UpdatedBy					= 3;
	public static final short IDX_UpdatedDate				= 4;
	public static final short IDX_UpdatedTime				= 5;
	public static final short IDX_Name1						= 6;
	public static final short IDX_Name2						= 7;
	public static final short IDX_Name3						= 8;
	public static final short IDX_Name4						= 9;
	public static final short IDX_ExternalID				= 10;
	public static final short IDX_SystemID					= 11;

	public static final short NUM_FIELDS = 12;

	public Company()
	{
	}

	/**
	 * v must be non-null. Ints are copied directly and each string only when set, so null names
	 * stay null. The dirty flag is not copied, leaving the copy clean.
	 */
	public Company(Company v)
	{
		m_nCompanyID = v.m_nCompanyID;
		m_nHistoryID = v.m_nHistoryID;
		m_nStatus = v.m_nStatus;
		m_nUpdatedBy = v.m_nUpdatedBy;
		m_nUpdatedDate = v.m_nUpdatedDate;
		m_nUpdatedTime = v.m_nUpdatedTime;
		if(v.m_strName1 != null)
			m_strName1 = new String(v.m_strName1);
		if(v.m_strName2 != null)
			m_strName2 = new String(v.m_strName2);
		if(v.m_strName3 != null)
			m_strName3 = new String(v.m_strName3);
		if(v.m_strName4 != null)
			m_strName4 = new String(v.m_strName4);
		if(v.m_strExternalID != null)
			m_strExternalID = new String(v.m_strExternalID);
		if(v.m_strSystemID != null)
			m_strSystemID = new String(v.m_strSystemID);
	}

	/**
	 * Checks the six int fields first, then the six strings, so differing ids return false without
	 * touching any string. A null v throws NullPointerException.
	 */
	public boolean isEqual(Company v)
	{
		if(v.m_nCompanyID != m_nCompanyID)
			return false;
		if(v.m_nHistoryID != m_nHistoryID)
			return false;
		if(v.m_nStatus != m_nStatus)
			return false;
		if(v.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if(v.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if(v.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		// Fails when exactly one Name1 is null: "A" against null returns false, while null against
		// null moves on to Name2.
		if(((v.m_strName1 != null) && (m_strName1 == null)) || ((v.m_strName1 == null) && (m_strName1 != null)))
			return false;
		// Only reached when both are null or both are set, so equals never sees a null argument
		// here.
		if(v.m_strName1 != null)
			if(!v.m_strName1.equals(m_strName1))
				return false;
		if(((v.m_strName2 != null) && (m_strName2 == null)) || ((v.m_strName2 == null) && (m_strName2 != null)))
			return false;
		if(v.m_strName2 != null)
			if(!v.m_strName2.equals(m_strName2))
				return false;
		if(((v.m_strName3 != null) && (m_strName3 == null)) || ((v.m_strName3 == null) && (m_strName3 != null)))
			return false;
		if(v.m_strName3 != null)
			if(!v.m_strName3.equals(m_strName3))
				return false;
		if(((v.m_strName4 != null) && (m_strName4 == null)) || ((v.m_strName4 == null) && (m_strName4 != null)))
			return false;
		if(v.m_strName4 != null)
			if(!v.m_strName4.equals(m_strName4))
				return false;
		if(((v.m_strExternalID != null) && (m_strExternalID == null)) || ((v.m_strExternalID == null) && (m_strExternalID != null)))
			return false;
		if(v.m_strExternalID != null)
			if(!v.m_strExternalID.equals(m_strExternalID))
				return false;
		if(((v.m_strSystemID != null) && (m_strSystemID == null)) || ((v.m_strSystemID == null) && (m_strSystemID != null)))
			return false;
		if(v.m_strSystemID != null)
			if(!v.m_strSystemID.equals(m_strSystemID))
				return false;

		return true;
	}

	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	public void setClean()
	{
		m_bIsDirty = false;
	}

	public int getCompanyID()
	{
		return m_nCompanyID;
	}

	public void setCompanyID(int v)
	{
		m_nCompanyID = v;
		m_bIsDirty = true;
	}

	/**
	 * Unboxes v, so a null Integer throws NullPointerException before the field or the dirty flag
	 * changes; every Integer overload behaves the same.
	 */
	public void setCompanyID(Integer v)
	{
		m_nCompanyID = v;
		m_bIsDirty = true;
	}

	public int getHistoryID()
	{
		return m_nHistoryID;
	}

	public void setHistoryID(int v)
	{
		m_nHistoryID = v;
		m_bIsDirty = true;
	}

	public void setHistoryID(Integer v)
	{
		m_nHistoryID = v;
		m_bIsDirty = true;
	}

	public int getStatus()
	{
		return m_nStatus;
	}

	public void setStatus(int v)
	{
		m_nStatus = v;
		m_bIsDirty = true;
	}

	public void setStatus(Integer v)
	{
		m_nStatus = v;
		m_bIsDirty = true;
	}

	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int v)
	{
		m_nUpdatedBy = v;
		m_bIsDirty = true;
	}

	public void setUpdatedBy(Integer v)
	{
		m_nUpdatedBy = v;
		m_bIsDirty = true;
	}

	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int v)
	{
		m_nUpdatedDate = v;
		m_bIsDirty = true;
	}

	public void setUpdatedDate(Integer v)
	{
		m_nUpdatedDate = v;
		m_bIsDirty = true;
	}

	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int v)
	{
		m_nUpdatedTime = v;
		m_bIsDirty = true;
	}

	public void setUpdatedTime(Integer v)
	{
		m_nUpdatedTime = v;
		m_bIsDirty = true;
	}

	public String getName1()
	{
		return m_strName1;
	}

	public void setName1(String v)
	{
		m_strName1 = v;
		m_bIsDirty = true;
	}

	public String getName2()
	{
		return m_strName2;
	}

	public void setName2(String v)
	{
		m_strName2 = v;
		m_bIsDirty = true;
	}

	public String getName3()
	{
		return m_strName3;
	}

	public void setName3(String v)
	{
		m_strName3 = v;
		m_bIsDirty = true;
	}

	public String getName4()
	{
		return m_strName4;
	}

	/**
	 * Compared and copied like Name1 to Name3; all four accept null.
	 */
	public void setName4(String v)
	{
		m_strName4 = v;
		m_bIsDirty = true;
	}

	public String getExternalID()
	{
		return m_strExternalID;
	}

	/**
	 * Stores the reference as given, null included, with no check against LEN_ExternalID.
	 */
	public void setExternalID(String v)
	{
		m_strExternalID = v;
		m_bIsDirty = true;
	}

	public String getSystemID()
	{
		return m_strSystemID;
	}

	/**
	 * Marks the object dirty like every other setter, so setClean is needed afterwards to report
	 * clean again.
	 */
	public void setSystemID(String v)
	{
		m_strSystemID = v;
		m_bIsDirty = true;
	}
}
