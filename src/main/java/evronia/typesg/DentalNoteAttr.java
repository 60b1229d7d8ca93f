/*
 * Holds one attribute record: an int, a double and a string value, plus an AttrType code and a
 * NoteID field named like DentalNote's key. It follows the same pattern as DentalNote. Every
 * setter marks a private dirty flag that only setClean clears. The copy constructor and isEqual
 * cover all eight fields, which the IDX_ constants number in declaration order.
 */
package evronia.typesg;

import java.io.Serializable;

public class DentalNoteAttr implements Serializable {

	private boolean m_bIsDirty = false;
	
	protected int m_nAttrID;

	protected int m_nHistoryID;

	protected int m_nStatus = 1;

	protected int m_nNoteID;

	protected int m_nAttrType;

	protected int m_nIntValue;

	protected double m_dDoubleValue;

	protected String m_strStringValue;

	/**
	 * Set to 260, but setStringValue stores strings of any length, so this class never checks the
	 * limit.
	 */
	public static final short LEN_StringValue =            260;
	public static final short IDX_AttrID =                   0;
	public static final short IDX_HistoryID =                1;
	public static final short IDX_Status =                   2;
	public static final short IDX_NoteID =                   3;
	public static final short IDX_AttrType =                 4;
	public static final short IDX_IntValue =                 5;
	public static final short IDX_DoubleValue =              6;
	public static final short IDX_StringValue =              7;

	public static final short NUM_FIELDS =                   8;
	
	public DentalNoteAttr() {
	}

	/**
	 * A null source string stays null; otherwise new String makes a separate String object with
	 * the same characters. The dirty flag is not copied, so the copy starts clean.
	 */
	public DentalNoteAttr(DentalNoteAttr other) {
		m_nAttrID = other.m_nAttrID;
		m_nHistoryID = other.m_nHistoryID;
		m_nStatus = other.m_nStatus;
		m_nNoteID = other.m_nNoteID;
		m_nAttrType = other.m_nAttrType;
		m_nIntValue = other.m_nIntValue;
		m_dDoubleValue = other.m_dDoubleValue;
		if (other.m_strStringValue != null) {
			m_strStringValue = new String(other.m_strStringValue);
		}
	}
	
	public boolean isEqual(DentalNoteAttr other) {
		if (other.m_nAttrID != m_nAttrID) {
			return false;
		}
		if (other.m_nHistoryID != m_nHistoryID) {
			return false;
		}
		if (other.m_nStatus != m_nStatus) {
			return false;
		}
		if (other.m_nNoteID != m_nNoteID) {
			return false;
		}
		if (other.m_nAttrType != m_nAttrType) {
			return false;
		}
		if (other.m_nIntValue != m_nIntValue) {
			return false;
		}
		// Uses primitive double comparison. NaN never equals itself, so an attribute holding NaN
		// is unequal even to its own copy, while 0.0 and -0.0 count as equal.
		if (other.m_dDoubleValue != m_dDoubleValue) {
			return false;
		}
		// Rejects the case where exactly one side is null. After this check, a non-null other
		// string means this one is non-null too, and two nulls fall through to true.
		if ((other.m_strStringValue != null && m_strStringValue == null) || (other.m_strStringValue == null && m_strStringValue != null)) {
			return false;
		}
		if (other.m_strStringValue != null && !other.m_strStringValue.equals(m_strStringValue)) {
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
	
	public int getAttrID() {
		return m_nAttrID;
	}
	public void setAttrID(int value) {
		m_nAttrID = value;
		m_bIsDirty = true;
	}

	public void setAttrID(Integer value) {
		m_nAttrID = value;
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

	public int getNoteID() {
		return m_nNoteID;
	}
	public void setNoteID(int value) {
		m_nNoteID = value;
		m_bIsDirty = true;
	}

	public void setNoteID(Integer value) {
		m_nNoteID = value;
		m_bIsDirty = true;
	}

	public int getAttrType() {
		return m_nAttrType;
	}
	public void setAttrType(int value) {
		m_nAttrType = value;
		m_bIsDirty = true;
	}

	public void setAttrType(Integer value) {
		m_nAttrType = value;
		m_bIsDirty = true;
	}

	public int getIntValue() {
		return m_nIntValue;
	}
	public void setIntValue(int value) {
		m_nIntValue = value;
		m_bIsDirty = true;
	}

	public void setIntValue(Integer value) {
		m_nIntValue = value;
		m_bIsDirty = true;
	}

	public double getDoubleValue() {
		return m_dDoubleValue;
	}
	public void setDoubleValue(double value) {
		m_dDoubleValue = value;
		m_bIsDirty = true;
	}

	public String getStringValue() {
		return m_strStringValue;
	}
	/**
	 * Stores null, or a string longer than LEN_StringValue, unchanged; isEqual and the copy
	 * constructor both handle a null value.
	 */
	public void setStringValue(String value) {
		m_strStringValue = value;
		m_bIsDirty = true;
	}

}
