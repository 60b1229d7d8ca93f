/*
 * Holds one membership row that pairs a user ID with a group ID, alongside an ID, history ID,
 * status and audit fields. All eight fields are ints, so the copy constructor is a straight
 * field-by-field copy and isEqual is a chain of integer comparisons. Every setter raises a dirty
 * flag that only setClean lowers, letting a caller detect any change made since the last clean
 * point.
 */
package solmetra.typesg;

import java.io.Serializable;

public class GroupMembership implements Serializable {
	/**
	 * The copy constructor leaves this flag false in the new object, and isEqual does not compare
	 * it.
	 */
	private boolean m_bIsDirty = false;	/* true if the object has been modified since the last setClean() */

	/* Fields */
	protected int m_nMembershipID;
	protected int m_nHistoryID;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	/**
	 * Status starts at 1, and all other fields start at 0, so an unset UserID or GroupID reads as
	 * 0.
	 */
	protected int m_nStatus=1;
	protected int m_nUserID;
	protected int m_nGroupID;

	/* constants */
	final public static short IDX_MembershipID = 0;	/* index of MembershipID */
	/**
	 * Indexes 0 to 7 follow the declaration order of the fields.
	 */
	final public static short IDX_HistoryID = 1;	/* index of HistoryID */
	final public static short IDX_UpdatedBy = 2;	/* index of UpdatedBy */
	final public static short IDX_UpdatedDate = 3;	/* index of UpdatedDate */
	final public static short IDX_UpdatedTime = 4;	/* index of UpdatedTime */
	final public static short IDX_Status = 5;	/* index of Status */
	final public static short IDX_UserID = 6;	/* index of UserID */
	final public static short IDX_GroupID = 7;	/* index of GroupID */
	/**
	 * Equals the highest index plus one, so it can size an array indexed by the IDX values.
	 */
	final public static short NUM_FIELDS = 8;	/* number of fields in table GroupMembership */

	/*
	 *	empty constructor
	 */
	public GroupMembership() {
	}

	/*
	 *	copy constructor
	 */
	public GroupMembership(GroupMembership GroupMembershipImage) {
		// With no reference fields, this copy shares nothing with the source.
		m_nMembershipID = GroupMembershipImage.m_nMembershipID;
		m_nHistoryID = GroupMembershipImage.m_nHistoryID;
		m_nUpdatedBy = GroupMembershipImage.m_nUpdatedBy;
		m_nUpdatedDate = GroupMembershipImage.m_nUpdatedDate;
		m_nUpdatedTime = GroupMembershipImage.m_nUpdatedTime;
		m_nStatus = GroupMembershipImage.m_nStatus;
		m_nUserID = GroupMembershipImage.m_nUserID;
		m_nGroupID = GroupMembershipImage.m_nGroupID;
	}

	/*
	 *	equality test
	 */
	public boolean isEqual(GroupMembership GroupMembershipImage) {


		// Comparison stops at the first field that differs. A null argument throws
		// NullPointerException on this line.
		if(GroupMembershipImage.m_nMembershipID != m_nMembershipID) return false;
		if(GroupMembershipImage.m_nHistoryID != m_nHistoryID) return false;
		if(GroupMembershipImage.m_nUpdatedBy != m_nUpdatedBy) return false;
		if(GroupMembershipImage.m_nUpdatedDate != m_nUpdatedDate) return false;
		if(GroupMembershipImage.m_nUpdatedTime != m_nUpdatedTime) return false;
		if(GroupMembershipImage.m_nStatus != m_nStatus) return false;
		if(GroupMembershipImage.m_nUserID != m_nUserID) return false;
		if(GroupMembershipImage.m_nGroupID != m_nGroupID) return false;

		// Reached only when all eight ints match; the dirty flags of the two objects may still
		// differ.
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

	public int getMembershipID() {
		return m_nMembershipID;
	}

	/**
	 * Setting the same value again still sets the flag, so isDirty means a setter was called, not
	 * that a value differs.
	 */
	public void setMembershipID(int v) {
		m_nMembershipID = v;
		m_bIsDirty = true;
	}
	/**
	 * Unboxing a null Integer throws NullPointerException, and the field and flag stay unchanged.
	 * The same applies to each Integer overload below.
	 */
	public void setMembershipID(Integer v) {
		m_nMembershipID = v;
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


	public int getUserID() {
		return m_nUserID;
	}

	public void setUserID(int v) {
		m_nUserID = v;
		m_bIsDirty = true;
	}
	public void setUserID(Integer v) {
		m_nUserID = v;
		m_bIsDirty = true;
	}


	public int getGroupID() {
		return m_nGroupID;
	}

	/**
	 * Setting GroupID and UserID together is not enforced. Each can be set alone, and each raises
	 * the flag.
	 */
	public void setGroupID(int v) {
		m_nGroupID = v;
		m_bIsDirty = true;
	}
	public void setGroupID(Integer v) {
		m_nGroupID = v;
		m_bIsDirty = true;
	}

}
