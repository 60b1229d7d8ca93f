/*
 * Holds one group record in eight fields (an ID, history ID, updater, update date and time,
 * status, name and description) and tracks whether any field has been set. Every setter writes its
 * field and raises the dirty flag, and only setClean lowers it, so isDirty reports whether any
 * setter ran since the last setClean. The copy constructor and isEqual both walk the same fields
 * in declaration order. The IDX constants number those fields in that same order.
 */
package solmetra.typesg;

import java.io.Serializable;

public class Group implements Serializable {
	/**
	 * The copy constructor does not copy this flag, so a copy starts clean. isEqual ignores it. It
	 * is not transient, so it is serialized along with the fields.
	 */
	private boolean m_bIsDirty = false;	/* true if the object has been modified since the last setClean() */

	/* Fields */
	protected int m_nGroupID;
	protected int m_nHistoryID;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	/**
	 * Status starts at 1 rather than 0, so a new Group differs from one whose status was later set
	 * to 0. Every other int starts at 0 and both strings at null.
	 */
	protected int m_nStatus=1;
	protected String m_strGroupName;
	protected String m_strDescription;

	/* constants */
	final static public short LEN_GroupName = 100;		/* maximum GroupName length */
	/**
	 * Setters store names and descriptions as given; neither length limit is checked in this
	 * class.
	 */
	final static public short LEN_Description = 100;		/* maximum Description length */
	/**
	 * The IDX values run from 0 to 7 in field-declaration order, so NUM_FIELDS (8) is one past the
	 * last index.
	 */
	final public static short IDX_GroupID = 0;	/* index of GroupID */
	final public static short IDX_HistoryID = 1;	/* index of HistoryID */
	final public static short IDX_UpdatedBy = 2;	/* index of UpdatedBy */
	final public static short IDX_UpdatedDate = 3;	/* index of UpdatedDate */
	final public static short IDX_UpdatedTime = 4;	/* index of UpdatedTime */
	final public static short IDX_Status = 5;	/* index of Status */
	final public static short IDX_GroupName = 6;	/* index of GroupName */
	final public static short IDX_Description = 7;	/* index of Description */
	final public static short NUM_FIELDS = 8;	/* number of fields in table Group */

	/*
	 *	empty constructor
	 */
	public Group() {
	}

	/*
	 *	copy constructor
	 */
	public Group(Group GroupImage) {
		m_nGroupID = GroupImage.m_nGroupID;
		m_nHistoryID = GroupImage.m_nHistoryID;
		m_nUpdatedBy = GroupImage.m_nUpdatedBy;
		m_nUpdatedDate = GroupImage.m_nUpdatedDate;
		m_nUpdatedTime = GroupImage.m_nUpdatedTime;
		m_nStatus = GroupImage.m_nStatus;
		// A null name stays null in the copy. A non-null name is copied into a new String with the
		// same text.
		if(GroupImage.m_strGroupName != null) {
				m_strGroupName = new String(GroupImage.m_strGroupName);
		}
		if(GroupImage.m_strDescription != null) {
				m_strDescription = new String(GroupImage.m_strDescription);
		}
	}

	/*
	 *	equality test
	 */
	public boolean isEqual(Group GroupImage) {


		// Fields are compared in declaration order, and the first mismatch returns false. A null
		// argument throws NullPointerException on this line.
		if(GroupImage.m_nGroupID != m_nGroupID) return false;
		if(GroupImage.m_nHistoryID != m_nHistoryID) return false;
		if(GroupImage.m_nUpdatedBy != m_nUpdatedBy) return false;
		if(GroupImage.m_nUpdatedDate != m_nUpdatedDate) return false;
		if(GroupImage.m_nUpdatedTime != m_nUpdatedTime) return false;
		if(GroupImage.m_nStatus != m_nStatus) return false;
		// This rejects the case where exactly one side is null. After it, both sides are null or
		// both are non-null, so equals below never runs on a null receiver, and two null names
		// count as equal.
		if(GroupImage.m_strGroupName != null && m_strGroupName == null
			|| GroupImage.m_strGroupName == null && m_strGroupName != null) {
			return false;
		}
		if(GroupImage.m_strGroupName != null && !GroupImage.m_strGroupName.equals(m_strGroupName)) {
				return false;
		}
		if(GroupImage.m_strDescription != null && m_strDescription == null
			|| GroupImage.m_strDescription == null && m_strDescription != null) {
			return false;
		}
		if(GroupImage.m_strDescription != null && !GroupImage.m_strDescription.equals(m_strDescription)) {
				return false;
		}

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

	public int getGroupID() {
		return m_nGroupID;
	}

	/**
	 * The flag is raised even when the value does not change. For example, setGroupID(5) on a
	 * Group whose ID is already 5 still makes isDirty return true.
	 */
	public void setGroupID(int v) {
		m_nGroupID = v;
		m_bIsDirty = true;
	}
	/**
	 * Unboxing a null Integer throws NullPointerException before the field or the flag changes.
	 * The same holds for every Integer setter below.
	 */
	public void setGroupID(Integer v) {
		m_nGroupID = v;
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


	public String getGroupName() {
		return m_strGroupName;
	}

	public void setGroupName(String v) {
		m_strGroupName = v;
		m_bIsDirty = true;
	}

	public String getDescription() {
		return m_strDescription;
	}

	public void setDescription(String v) {
		m_strDescription = v;
		m_bIsDirty = true;
	}
}
