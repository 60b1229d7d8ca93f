/*
 * Holds one permission row that attaches an integer permission code to a group ID, together with
 * an ID, history ID, status and audit fields. All eight fields are ints, so the copy constructor
 * copies each by value and isEqual compares them one by one. Each setter raises a dirty flag that
 * stays raised until setClean, so isDirty reports whether any setter was called since then.
 */
package solmetra.typesg;

import java.io.Serializable;

public class GroupPermission implements Serializable {
	/**
	 * A copy constructed from another instance starts with this flag false, and isEqual ignores
	 * it.
	 */
	private boolean m_bIsDirty = false;	/* true if the object has been modified since the last setClean() */

	/* Fields */
	protected int m_nPermissionID;
	protected int m_nHistoryID;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	/**
	 * Status defaults to 1; every other field, including PermissionCode, defaults to 0.
	 */
	protected int m_nStatus=1;
	protected int m_nGroupID;
	protected int m_nPermissionCode;

	/* constants */
	final public static short IDX_PermissionID = 0;	/* index of PermissionID */
	/**
	 * The IDX values 0 to 7 follow field-declaration order, ending with PermissionCode at 7.
	 */
	final public static short IDX_HistoryID = 1;	/* index of HistoryID */
	final public static short IDX_UpdatedBy = 2;	/* index of UpdatedBy */
	final public static short IDX_UpdatedDate = 3;	/* index of UpdatedDate */
	final public static short IDX_UpdatedTime = 4;	/* index of UpdatedTime */
	final public static short IDX_Status = 5;	/* index of Status */
	final public static short IDX_GroupID = 6;	/* index of GroupID */
	final public static short IDX_PermissionCode = 7;	/* index of PermissionCode */
	/**
	 * One more than the highest index, matching the eight declared fields.
	 */
	final public static short NUM_FIELDS = 8;	/* number of fields in table GroupPermission */

	/*
	 *	empty constructor
	 */
	public GroupPermission() {
	}

	/*
	 *	copy constructor
	 */
	public GroupPermission(GroupPermission GroupPermissionImage) {
		// Every field is a primitive int, so this produces a fully independent object.
		m_nPermissionID = GroupPermissionImage.m_nPermissionID;
		m_nHistoryID = GroupPermissionImage.m_nHistoryID;
		m_nUpdatedBy = GroupPermissionImage.m_nUpdatedBy;
		m_nUpdatedDate = GroupPermissionImage.m_nUpdatedDate;
		m_nUpdatedTime = GroupPermissionImage.m_nUpdatedTime;
		m_nStatus = GroupPermissionImage.m_nStatus;
		m_nGroupID = GroupPermissionImage.m_nGroupID;
		m_nPermissionCode = GroupPermissionImage.m_nPermissionCode;
	}

	/*
	 *	equality test
	 */
	public boolean isEqual(GroupPermission GroupPermissionImage) {


		// Fields are compared in declaration order, and any difference returns false at once. A
		// null argument throws NullPointerException.
		if(GroupPermissionImage.m_nPermissionID != m_nPermissionID) return false;
		if(GroupPermissionImage.m_nHistoryID != m_nHistoryID) return false;
		if(GroupPermissionImage.m_nUpdatedBy != m_nUpdatedBy) return false;
		if(GroupPermissionImage.m_nUpdatedDate != m_nUpdatedDate) return false;
		if(GroupPermissionImage.m_nUpdatedTime != m_nUpdatedTime) return false;
		if(GroupPermissionImage.m_nStatus != m_nStatus) return false;
		if(GroupPermissionImage.m_nGroupID != m_nGroupID) return false;
		// PermissionCode is compared last, so two rows with the same code but different IDs or
		// audit values are still unequal.
		if(GroupPermissionImage.m_nPermissionCode != m_nPermissionCode) return false;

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

	public int getPermissionID() {
		return m_nPermissionID;
	}

	/**
	 * The flag is set even when v equals the stored value. For example, setPermissionID(3) twice
	 * leaves isDirty true after a setClean in between only if the second call came after it.
	 */
	public void setPermissionID(int v) {
		m_nPermissionID = v;
		m_bIsDirty = true;
	}
	/**
	 * A null Integer throws NullPointerException on unboxing before either assignment, as in every
	 * Integer overload here.
	 */
	public void setPermissionID(Integer v) {
		m_nPermissionID = v;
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


	public int getPermissionCode() {
		return m_nPermissionCode;
	}

	/**
	 * The code is stored as given; no range or value check is made.
	 */
	public void setPermissionCode(int v) {
		m_nPermissionCode = v;
		m_bIsDirty = true;
	}
	public void setPermissionCode(Integer v) {
		m_nPermissionCode = v;
		m_bIsDirty = true;
	}
}
