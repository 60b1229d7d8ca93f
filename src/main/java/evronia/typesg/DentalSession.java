/*
 * Holds one session record: eleven int fields and a string LanguageID, with a SessionID field
 * named like the one in DentalNote. As in DentalNote, every setter marks a private dirty flag that
 * only setClean clears. isDirty therefore reports whether anything was written since construction
 * or the last setClean. The copy constructor and isEqual both cover all twelve fields, which the
 * IDX_ constants number in declaration order.
 */
package evronia.typesg;

import java.io.Serializable;

public class DentalSession implements Serializable {

	/**
	 * Not copied by the copy constructor and not compared by isEqual. Because it is not transient,
	 * it is kept through Java serialization.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nSessionID;

	protected int m_nHistoryID;

	/**
	 * Defaults to 1, while the other int fields default to 0.
	 */
	protected int m_nStatus = 1;

	protected int m_nUpdatedBy;

	protected int m_nUpdatedDate;

	protected int m_nUpdatedTime;

	protected int m_nPatientID;

	protected int m_nReasonForCall;

	protected int m_nClinicID;

	protected int m_nRoomID;

	protected int m_nChairID;

	/**
	 * May be null; that is the default, and the copy constructor keeps it null when the source
	 * value is null.
	 */
	protected String m_strLanguageID;

	/**
	 * Set to 2, but setLanguageID stores a string of any length, so nothing in this class enforces
	 * it.
	 */
	public static final short LEN_LanguageID =             2;
	public static final short IDX_SessionID =              0;
	public static final short IDX_HistoryID =              1;
	public static final short IDX_Status =                 2;
	public static final short IDX_UpdatedBy =              3;
	public static final short IDX_UpdatedDate =            4;
	public static final short IDX_UpdatedTime =            5;
	public static final short IDX_PatientID =              6;
	public static final short IDX_ReasonForCall =          7;
	public static final short IDX_ClinicID =               8;
	public static final short IDX_RoomID =                 9;
	public static final short IDX_ChairID =               10;
	public static final short IDX_LanguageID =            11;

	/**
	 * Matches the twelve IDX_ values from 0 to 11. Adding a field means adding an index and
	 * raising this count.
	 */
	public static final short NUM_FIELDS =                12;
	
	public DentalSession() {
	}

	/**
	 * Builds a record with the same values, a separate String object for a non-null LanguageID,
	 * and a false dirty flag. A null argument throws NullPointerException.
	 */
	public DentalSession(DentalSession other) {
		m_nSessionID = other.m_nSessionID;
		m_nHistoryID = other.m_nHistoryID;
		m_nStatus = other.m_nStatus;
		m_nUpdatedBy = other.m_nUpdatedBy;
		m_nUpdatedDate = other.m_nUpdatedDate;
		m_nUpdatedTime = other.m_nUpdatedTime;
		m_nPatientID = other.m_nPatientID;
		m_nReasonForCall = other.m_nReasonForCall;
		m_nClinicID = other.m_nClinicID;
		m_nRoomID = other.m_nRoomID;
		m_nChairID = other.m_nChairID;
		if (other.m_strLanguageID != null) {
			m_strLanguageID = new String(other.m_strLanguageID);
		}
	}
	
	/**
	 * Checks the int fields first and the string last, stopping at the first mismatch. A null
	 * argument throws NullPointerException at the first comparison. The method does not override
	 * Object.equals.
	 */
	public boolean isEqual(DentalSession other) {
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
		if (other.m_nPatientID != m_nPatientID) {
			return false;
		}
		if (other.m_nReasonForCall != m_nReasonForCall) {
			return false;
		}
		if (other.m_nClinicID != m_nClinicID) {
			return false;
		}
		if (other.m_nRoomID != m_nRoomID) {
			return false;
		}
		if (other.m_nChairID != m_nChairID) {
			return false;
		}
		// Catches the case where only one side is null. After this check, a non-null other value
		// means this side is non-null too, and two nulls reach the final true. String.equals makes
		// the match case-sensitive.
		if ((other.m_strLanguageID != null && m_strLanguageID == null) || (other.m_strLanguageID == null && m_strLanguageID != null)) {
			return false;
		}
		if (other.m_strLanguageID != null && !other.m_strLanguageID.equals(m_strLanguageID)) {
			return false;
		}
		return true;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}

	public void setClean() {
		m_bIsDirty = false;
	}
	
	public int getSessionID() {
		return m_nSessionID;
	}
	public void setSessionID(int value) {
		m_nSessionID = value;
		m_bIsDirty = true;
	}

	/**
	 * Unboxing a null Integer throws NullPointerException before the assignment, so the field and
	 * the dirty flag keep their old values. Every Integer setter in this class works this way.
	 */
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

	public int getPatientID() {
		return m_nPatientID;
	}
	public void setPatientID(int value) {
		m_nPatientID = value;
		m_bIsDirty = true;
	}

	public void setPatientID(Integer value) {
		m_nPatientID = value;
		m_bIsDirty = true;
	}

	public int getReasonForCall() {
		return m_nReasonForCall;
	}
	public void setReasonForCall(int value) {
		m_nReasonForCall = value;
		m_bIsDirty = true;
	}

	public void setReasonForCall(Integer value) {
		m_nReasonForCall = value;
		m_bIsDirty = true;
	}

	public int getClinicID() {
		return m_nClinicID;
	}
	public void setClinicID(int value) {
		m_nClinicID = value;
		m_bIsDirty = true;
	}

	public void setClinicID(Integer value) {
		m_nClinicID = value;
		m_bIsDirty = true;
	}

	public int getRoomID() {
		return m_nRoomID;
	}
	public void setRoomID(int value) {
		m_nRoomID = value;
		m_bIsDirty = true;
	}

	public void setRoomID(Integer value) {
		m_nRoomID = value;
		m_bIsDirty = true;
	}

	public int getChairID() {
		return m_nChairID;
	}
	public void setChairID(int value) {
		m_nChairID = value;
		m_bIsDirty = true;
	}

	public void setChairID(Integer value) {
		m_nChairID = value;
		m_bIsDirty = true;
	}

	public String getLanguageID() {
		return m_strLanguageID;
	}
	/**
	 * Stores the reference as given, null included, and marks the record dirty.
	 */
	public void setLanguageID(String value) {
		m_strLanguageID = value;
		m_bIsDirty = true;
	}

}
