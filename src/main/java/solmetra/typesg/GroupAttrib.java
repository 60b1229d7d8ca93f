/*
 * Holds one attribute row belonging to a group: IDs, status, audit fields, a type code and three
 * value slots (int, string and double). Each setter writes its field and raises a dirty flag that
 * only setClean lowers, so callers can tell whether anything was set since the last clean point.
 * Nothing here links AttribType to which value slot is filled. All three slots are stored, copied
 * and compared regardless. The copy constructor and isEqual follow the eleven fields in
 * declaration order, the same order the IDX constants number.
 */
package solmetra.typesg;

import java.io.Serializable;

public class GroupAttrib implements Serializable {
	/**
	 * A copy made by the copy constructor starts with this flag false whatever the source held,
	 * and isEqual never looks at it.
	 */
	private boolean m_bIsDirty = false;	/* true if the object has been modified since the last setClean() */

	/* Fields */
	protected int m_nAttribID;
	protected int m_nHistoryID;
	protected int m_nGroupID;
	/**
	 * Status defaults to 1; the other numeric fields start at 0 and StringValue at null.
	 */
	protected int m_nStatus=1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nAttribType;
	/**
	 * IntValue, StringValue and DoubleValue are independent. Setting one neither clears nor checks
	 * the others.
	 */
	protected int m_nIntValue;
	protected String m_strStringValue;
	protected double m_dDoubleValue;

	/* constants */
	final static public short LEN_StringValue = 260;		/* maximum StringValue length */
	/**
	 * The indexes run from 0 to 10 in declaration order, ending with StringValue at 9 and
	 * DoubleValue at 10. NUM_FIELDS (11) is the count.
	 */
	final public static short IDX_AttribID = 0;	/* index of AttribID */
	final public static short IDX_HistoryID = 1;	/* index of HistoryID */
	final public static short IDX_GroupID = 2;	/* index of GroupID */
	final public static short IDX_Status = 3;	/* index of Status */
	final public static short IDX_UpdatedBy = 4;	/* index of UpdatedBy */
	final public static short IDX_UpdatedDate = 5;	/* index of UpdatedDate */
	final public static short IDX_UpdatedTime = 6;	/* index of UpdatedTime */
	final public static short IDX_AttribType = 7;	/* index of AttribType */
	final public static short IDX_IntValue = 8;	/* index of IntValue */
	final public static short IDX_StringValue = 9;	/* index of StringValue */
	final public static short IDX_DoubleValue = 10;	/* index of DoubleValue */
	final public static short NUM_FIELDS = 11;	/* number of fields in table GroupAttrib */

	/*
	 *	empty constructor
	 */
	public GroupAttrib() {
	}

	/*
	 *	copy constructor
	 */
	public GroupAttrib(GroupAttrib GroupAttribImage) {
		m_nAttribID = GroupAttribImage.m_nAttribID;
		m_nHistoryID = GroupAttribImage.m_nHistoryID;
		m_nGroupID = GroupAttribImage.m_nGroupID;
		m_nStatus = GroupAttribImage.m_nStatus;
		m_nUpdatedBy = GroupAttribImage.m_nUpdatedBy;
		m_nUpdatedDate = GroupAttribImage.m_nUpdatedDate;
		m_nUpdatedTime = GroupAttribImage.m_nUpdatedTime;
		m_nAttribType = GroupAttribImage.m_nAttribType;
		m_nIntValue = GroupAttribImage.m_nIntValue;
		// Only the string needs a null check before copying; the primitive fields around it are
		// copied by value.
		if(GroupAttribImage.m_strStringValue != null) {
				m_strStringValue = new String(GroupAttribImage.m_strStringValue);
		}
		m_dDoubleValue = GroupAttribImage.m_dDoubleValue;
	}

	/*
	 *	equality test
	 */
	public boolean isEqual(GroupAttrib GroupAttribImage) {


		// Each field is checked in turn, and the first difference returns false. Passing null
		// throws NullPointerException here.
		if(GroupAttribImage.m_nAttribID != m_nAttribID) return false;
		if(GroupAttribImage.m_nHistoryID != m_nHistoryID) return false;
		if(GroupAttribImage.m_nGroupID != m_nGroupID) return false;
		if(GroupAttribImage.m_nStatus != m_nStatus) return false;
		if(GroupAttribImage.m_nUpdatedBy != m_nUpdatedBy) return false;
		if(GroupAttribImage.m_nUpdatedDate != m_nUpdatedDate) return false;
		if(GroupAttribImage.m_nUpdatedTime != m_nUpdatedTime) return false;
		if(GroupAttribImage.m_nAttribType != m_nAttribType) return false;
		if(GroupAttribImage.m_nIntValue != m_nIntValue) return false;
		// A null string matches only another null. If exactly one side is null this returns false,
		// which keeps the equals call below from running on a null value.
		if(GroupAttribImage.m_strStringValue != null && m_strStringValue == null
			|| GroupAttribImage.m_strStringValue == null && m_strStringValue != null) {
			return false;
		}
		if(GroupAttribImage.m_strStringValue != null && !GroupAttribImage.m_strStringValue.equals(m_strStringValue)) {
				return false;
		}
		// Doubles are compared with !=, so two NaN values make the objects unequal, while 0.0 and
		// -0.0 count as equal.
		if(GroupAttribImage.m_dDoubleValue != m_dDoubleValue) return false;

		return true;
	}

	/* is the object dirty? (has anything been changed since the
	 * last setClean()?) */
	public boolean isDirty() {
		return m_bIsDirty;
	}

	public void setClean() {
		m_bIsDirty = false;
	}

	public int getAttribID() {
		return m_nAttribID;
	}

	/**
	 * Like every setter here, this marks the object dirty even if v equals the current value.
	 */
	public void setAttribID(int v) {
		m_nAttribID = v;
		m_bIsDirty = true;
	}
	/**
	 * A null Integer throws NullPointerException on unboxing, leaving both the field and the dirty
	 * flag as they were. This holds for each Integer overload.
	 */
	public void setAttribID(Integer v) {
		m_nAttribID = v;
		m_bIsDirty = true;
	}


	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int v) {
		m_nHistoryID = v;
		m_bIsDirty = true;
	}
	public void setHistoryID(Integer v) {
		m_nHistoryID = v;
		m_bIsDirty = true;
	}


	public int getGroupID() {
		return m_nGroupID;
	}

	public void setGroupID(int v) {
		m_nGroupID = v;
		m_bIsDirty = true;
	}
	public void setGroupID(Integer v) {
		m_nGroupID = v;
		m_bIsDirty = true;
	}


	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int v) {
		m_nStatus = v;
		m_bIsDirty = true;
	}
	public void setStatus(Integer v) {
		m_nStatus = v;
		m_bIsDirty = true;
	}


	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int v) {
		m_nUpdatedBy = v;
		m_bIsDirty = true;
	}
	public void setUpdatedBy(Integer v) {
		m_nUpdatedBy = v;
		m_bIsDirty = true;
	}


	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int v) {
		m_nUpdatedDate = v;
		m_bIsDirty = true;
	}
	public void setUpdatedDate(Integer v) {
		m_nUpdatedDate = v;
		m_bIsDirty = true;
	}


	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int v) {
		m_nUpdatedTime = v;
		m_bIsDirty = true;
	}
	public void setUpdatedTime(Integer v) {
		m_nUpdatedTime = v;
		m_bIsDirty = true;
	}


	public int getAttribType() {
		return m_nAttribType;
	}

	public void setAttribType(int v) {
		m_nAttribType = v;
		m_bIsDirty = true;
	}
	public void setAttribType(Integer v) {
		m_nAttribType = v;
		m_bIsDirty = true;
	}


	public int getIntValue() {
		return m_nIntValue;
	}

	public void setIntValue(int v) {
		m_nIntValue = v;
		m_bIsDirty = true;
	}
	public void setIntValue(Integer v) {
		m_nIntValue = v;
		m_bIsDirty = true;
	}


	public String getStringValue() {
		return m_strStringValue;
	}

	/**
	 * The string is stored as given, null included, and is not checked against LEN_StringValue
	 * (260).
	 */
	public void setStringValue(String v) {
		m_strStringValue = v;
		m_bIsDirty = true;
	}

	public double getDoubleValue() {
		return m_dDoubleValue;
	}

	/**
	 * This is the only numeric setter without an Integer-style boxed overload; it takes a
	 * primitive double alone.
	 */
	public void setDoubleValue(double v) {
		m_dDoubleValue = v;
		m_bIsDirty = true;
	}
}
