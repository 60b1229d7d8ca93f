/*
 * Holds one note record as fourteen int fields, each with a getter and with int and Integer
 * setters, plus a dirty flag that tracks changes. Every setter stores its value and marks the
 * object dirty, and only setClean clears the mark. A caller can therefore load values through the
 * setters, call setClean, and later ask isDirty whether anything has been written since. The copy
 * constructor and isEqual both walk all fourteen fields. The IDX_ constants number those same
 * fields in declaration order, and NUM_FIELDS gives their count.
 */
package evronia.typesg;

import java.io.Serializable;

public class DentalNote implements Serializable {

	/**
	 * Private, so only the setters and setClean change it. It is not compared by isEqual and not
	 * copied by the copy constructor, so a copy of a dirty note starts clean. Because it is not
	 * transient, it is kept through Java serialization.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nNoteID;

	protected int m_nSessionID;

	protected int m_nHistoryID;

	/**
	 * Starts at 1, while every other int field starts at 0. A freshly built note and one whose
	 * status was set to 0 therefore compare unequal in isEqual.
	 */
	protected int m_nStatus = 1;

	protected int m_nUpdatedBy;

	protected int m_nUpdatedDate;

	protected int m_nUpdatedTime;

	protected int m_nRecordedBy;

	protected int m_nRecordDate;

	protected int m_nRecordTime;

	protected int m_nApprovalStatus;

	protected int m_nActionID;

	protected int m_nPlanID;

	protected int m_nNoteGroupID;

	
	/**
	 * The indexes run from 0 to 13 in the same order as the fields above. A new field needs its
	 * own index here and a matching rise in NUM_FIELDS.
	 */
	public static final short IDX_NoteID =                      0;
	public static final short IDX_SessionID =                   1;
	public static final short IDX_HistoryID =                   2;
	public static final short IDX_Status =                      3;
	public static final short IDX_UpdatedBy =                   4;
	public static final short IDX_UpdatedDate =                 5;
	public static final short IDX_UpdatedTime =                 6;
	public static final short IDX_RecordedBy =                  7;
	public static final short IDX_RecordDate =                  8;
	public static final short IDX_RecordTime =                  9;
	public static final short IDX_ApprovalStatus =             10;
	public static final short IDX_ActionID =                   11;
	public static final short IDX_PlanID =                     12;
	public static final short IDX_NoteGroupID =                13;

	/**
	 * Equals the highest index plus one, so a loop from 0 to NUM_FIELDS - 1 reaches every IDX_
	 * constant.
	 */
	public static final short NUM_FIELDS =                     14;
	
	public DentalNote() {
	}

	/**
	 * Copies the values field by field, but the new note's dirty flag stays false. A null argument
	 * throws NullPointerException at the first read.
	 */
	public DentalNote(DentalNote other) {
		m_nNoteID = other.m_nNoteID;
		m_nSessionID = other.m_nSessionID;
		m_nHistoryID = other.m_nHistoryID;
		m_nStatus = other.m_nStatus;
		m_nUpdatedBy = other.m_nUpdatedBy;
		m_nUpdatedDate = other.m_nUpdatedDate;
		m_nUpdatedTime = other.m_nUpdatedTime;
		m_nRecordedBy = other.m_nRecordedBy;
		m_nRecordDate = other.m_nRecordDate;
		m_nRecordTime = other.m_nRecordTime;
		m_nApprovalStatus = other.m_nApprovalStatus;
		m_nActionID = other.m_nActionID;
		m_nPlanID = other.m_nPlanID;
		m_nNoteGroupID = other.m_nNoteGroupID;
	}
	
	/**
	 * Compares the fields in declaration order and returns false at the first mismatch. The dirty
	 * flag is ignored, so a clean note and a dirty note with equal values count as equal. This
	 * does not override Object.equals, so hash-based collections still compare notes by identity.
	 * A null argument throws NullPointerException.
	 */
	public boolean isEqual(DentalNote other) {
		if (other.m_nNoteID != m_nNoteID) {
			return false;
		}
		if (other.m_nSessionID != m_nSessionID) {
			return false;
		}
		if (other.m_nHistoryID != m_nHistoryID) {
			return false;
		}
		if (other.m_nStatus != m_nStatus) {
			return false;
		}
		if (other.m_nUpdatedBy != m_nUpdatedBy) {
			return false;
		}
		if (other.m_nUpdatedDate != m_nUpdatedDate) {
			return false;
		}
		if (other.m_nUpdatedTime != m_nUpdatedTime) {
			return false;
		}
		if (other.m_nRecordedBy != m_nRecordedBy) {
			return false;
		}
		if (other.m_nRecordDate != m_nRecordDate) {
			return false;
		}
		if (other.m_nRecordTime != m_nRecordTime) {
			return false;
		}
		if (other.m_nApprovalStatus != m_nApprovalStatus) {
			return false;
		}
		if (other.m_nActionID != m_nActionID) {
			return false;
		}
		if (other.m_nPlanID != m_nPlanID) {
			return false;
		}
		if (other.m_nNoteGroupID != m_nNoteGroupID) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true after any setter call since construction or the last setClean, even when the
	 * value written matches the old one.
	 */
	public boolean isDirty() {
		return m_bIsDirty;
	}

	/**
	 * Clears the flag without touching any field; the next setter call sets it again.
	 */
	public void setClean() {
		m_bIsDirty = false;
	}
	
	public int getNoteID() {
		return m_nNoteID;
	}
	public void setNoteID(int value) {
		m_nNoteID = value;
		m_bIsDirty = true;
	}

	/**
	 * Unboxes the argument, so a null Integer throws NullPointerException before the assignment,
	 * and both the field and the dirty flag stay unchanged. Every Integer setter in this class
	 * behaves the same way.
	 */
	public void setNoteID(Integer value) {
		m_nNoteID = value;
		m_bIsDirty = true;
	}


	public int getSessionID() {
		return m_nSessionID;
	}
	public void setSessionID(int value) {
		m_nSessionID = value;
		m_bIsDirty = true;
	}

	public void setSessionID(Integer value) {
		m_nSessionID = value;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}
	public void setHistoryID(int value) {
		m_nHistoryID = value;
		m_bIsDirty = true;
	}

	public void setHistoryID(Integer value) {
		m_nHistoryID = value;
		m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}
	public void setStatus(int value) {
		m_nStatus = value;
		m_bIsDirty = true;
	}

	public void setStatus(Integer value) {
		m_nStatus = value;
		m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}
	public void setUpdatedBy(int value) {
		m_nUpdatedBy = value;
		m_bIsDirty = true;
	}

	public void setUpdatedBy(Integer value) {
		m_nUpdatedBy = value;
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}
	public void setUpdatedDate(int value) {
		m_nUpdatedDate = value;
		m_bIsDirty = true;
	}

	public void setUpdatedDate(Integer value) {
		m_nUpdatedDate = value;
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}
	public void setUpdatedTime(int value) {
		m_nUpdatedTime = value;
		m_bIsDirty = true;
	}

	public void setUpdatedTime(Integer value) {
		m_nUpdatedTime = value;
		m_bIsDirty = true;
	}

	public int getRecordedBy() {
		return m_nRecordedBy;
	}
	public void setRecordedBy(int value) {
		m_nRecordedBy = value;
		m_bIsDirty = true;
	}

	public void setRecordedBy(Integer value) {
		m_nRecordedBy = value;
		m_bIsDirty = true;
	}

	public int getRecordDate() {
		return m_nRecordDate;
	}
	public void setRecordDate(int value) {
		m_nRecordDate = value;
		m_bIsDirty = true;
	}

	public void setRecordDate(Integer value) {
		m_nRecordDate = value;
		m_bIsDirty = true;
	}

	public int getRecordTime() {
		return m_nRecordTime;
	}
	public void setRecordTime(int value) {
		m_nRecordTime = value;
		m_bIsDirty = true;
	}

	public void setRecordTime(Integer value) {
		m_nRecordTime = value;
		m_bIsDirty = true;
	}

	public int getApprovalStatus() {
		return m_nApprovalStatus;
	}
	public void setApprovalStatus(int value) {
		m_nApprovalStatus = value;
		m_bIsDirty = true;
	}

	public void setApprovalStatus(Integer value) {
		m_nApprovalStatus = value;
		m_bIsDirty = true;
	}

	public int getActionID() {
		return m_nActionID;
	}
	public void setActionID(int value) {
		m_nActionID = value;
		m_bIsDirty = true;
	}

	public void setActionID(Integer value) {
		m_nActionID = value;
		m_bIsDirty = true;
	}

	public int getPlanID() {
		return m_nPlanID;
	}
	public void setPlanID(int value) {
		m_nPlanID = value;
		m_bIsDirty = true;
	}

	public void setPlanID(Integer value) {
		m_nPlanID = value;
		m_bIsDirty = true;
	}

	public int getNoteGroupID() {
		return m_nNoteGroupID;
	}
	public void setNoteGroupID(int value) {
		m_nNoteGroupID = value;
		m_bIsDirty = true;
	}

	public void setNoteGroupID(Integer value) {
		m_nNoteGroupID = value;
		m_bIsDirty = true;
	}

}
