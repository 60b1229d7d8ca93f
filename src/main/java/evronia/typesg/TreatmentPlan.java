package evronia.typesg;

import java.io.Serializable;

/**
 *
 *         The JAVA-class representing the data of the 'treatmentplan'.
 *
 */
public class TreatmentPlan implements Serializable 
{
	// (un)modified- flag
	private boolean m_bIsDirty = false;

	/**
	 * The integer fields are left at zero by the default constructor; only m_nStatus starts at 1.
	 */
	protected int m_nPlanID;
	protected int m_nHistoryID;
	/**
	 * Starts at 1 for new objects; the copy constructor overwrites it with the source value.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nPatientID;
	protected int m_nPlanRef;
	protected String m_strPlanTitle;

	// coded maximum field lenghts
	public static final short LEN_PlanTitle = 100;

	// the coded field indices
	public static final short IDX_PlanID = 0;
	/**
	 * Each IDX_ constant is the position of one field, in declaration order from 0 to NUM_FIELDS -
	 * 1; adding a field means adding an index and raising NUM_FIELDS.
	 */
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UpdatedBy = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_PatientID = 6;
	public static final short IDX_PlanRef = 7;
	public static final short IDX_PlanTitle = 8;

	// the number of fields within a class instance
	public static final short NUM_FIELDS = 9;

	/**
	 * Leaves the dirty flag false, so a new object reports unmodified until a setter is called.
	 */
	public TreatmentPlan() 
	{
	}

	/**
	 * Creates a deep copy of the provided source (copy c'tor).
	 * 
	 * @param p_src
	 *            The source object.
	 */
	public TreatmentPlan(TreatmentPlan p_src) 
	{
		// copy all values
		this.m_nPlanID = p_src.m_nPlanID;
		// The dirty flag is not copied, so a copy of a modified object reports clean.
		this.m_nHistoryID = p_src.m_nHistoryID;
		this.m_nStatus = p_src.m_nStatus;
		this.m_nUpdatedBy = p_src.m_nUpdatedBy;
		this.m_nUpdatedDate = p_src.m_nUpdatedDate;
		this.m_nUpdatedTime = p_src.m_nUpdatedTime;
		this.m_nPatientID = p_src.m_nPatientID;
		this.m_nPlanRef = p_src.m_nPlanRef;
		// A null title stays null in the copy, so isEqual still treats source and copy as equal.
		if (p_src.m_strPlanTitle != null) {
			// new String yields a distinct instance with equal content, so the copy never shares
			// the title reference.
			this.m_strPlanTitle = new String(p_src.m_strPlanTitle);
		}
	}

	/**
	 * Compares all field values of the provided object with those of this
	 * object.
	 * 
	 * @return Flag indicating if the provided object is equal to "this".
	 * @param p_objTestRef
	 *            The object to be compared for equal.
	 */
	public boolean isEqual(TreatmentPlan p_objTestRef) {
		// A null argument throws NullPointerException here; the dirty flag is not part of the
		// comparison.
		if (p_objTestRef.m_nPlanID != m_nPlanID) {
			return false;
		}
		if (p_objTestRef.m_nHistoryID != m_nHistoryID) {
			return false;
		}
		if (p_objTestRef.m_nStatus != m_nStatus) {
			return false;
		}
		if (p_objTestRef.m_nUpdatedBy != m_nUpdatedBy) {
			return false;
		}
		if (p_objTestRef.m_nUpdatedDate != m_nUpdatedDate) {
			return false;
		}
		if (p_objTestRef.m_nUpdatedTime != m_nUpdatedTime) {
			return false;
		}
		if (p_objTestRef.m_nPatientID != m_nPatientID) {
			return false;
		}
		if (p_objTestRef.m_nPlanRef != m_nPlanRef) {
			return false;
		}
		// Fails when exactly one title is null; && binds tighter than ||, so each pair forms one
		// side of the or.
		if ((p_objTestRef.m_strPlanTitle != null)
				&& (this.m_strPlanTitle == null)
				|| (p_objTestRef.m_strPlanTitle == null)
				&& (this.m_strPlanTitle != null)) {
			return false;
		} else if (p_objTestRef.m_strPlanTitle != null) {
			if (!p_objTestRef.m_strPlanTitle.equals(this.m_strPlanTitle)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Flag indicating whether this object has been modified locally.
	 * 
	 * @return true, if this object is modified locally. false, if this object
	 *         has not been modified locally.
	 */
	public boolean isDirty() {
		// Set by every setter, even one that assigns the value already held; cleared only by
		// setClean.
		return m_bIsDirty;
	}

	/**
	 * Resets the modified flag for the local object. Should only be used after
	 * reading from or writing into the central database.
	 */
	public void setClean() {
		m_bIsDirty = false;
	}

	/**
	 * Accessor to get the integer value of the field PlanID.
	 * 
	 * @return The value of the field PlanID.
	 */
	public int getPlanID() {
		return m_nPlanID;
	}

	/**
	 * Mutator to set the integer value of the field PlanID (using an integer
	 * argument).
	 * 
	 * @param p_nNewValue
	 *            The new value to be assigned.
	 */
	public void setPlanID(int p_nNewValue) {
		this.m_nPlanID = p_nNewValue;
		// Marks the object dirty even when the value is unchanged, e.g. setPlanID(5) on a plan
		// whose ID is already 5.
		m_bIsDirty = true;
	}

	/**
	 * Mutator to set the integer value of the field PlanID (using an Integer
	 * object).
	 * 
	 * @param p_nNewValue
	 *            The new value to be assigned.
	 */
	public void setPlanID(Integer p_nNewValue) {
		// Unboxing a null Integer throws NullPointerException before the dirty flag is set,
		// leaving the object unchanged.
		this.m_nPlanID = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * Accessor to get the integer value of the field HistoryID.
	 * 
	 * @return The value of the field HistoryID.
	 */
	public int getHistoryID() {
		return m_nHistoryID;
	}

	/**
	 * Mutator to set the integer value of the field HistoryID (using an integer
	 * argument).
	 * 
	 * @param p_nNewValue
	 *            The new value to be assigned.
	 */
	public void setHistoryID(int p_nNewValue) {
		this.m_nHistoryID = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * Mutator to set the integer value of the field HistoryID (using an Integer
	 * object).
	 * 
	 * @param p_nNewValue
	 *            The new value to be assigned.
	 */
	public void setHistoryID(Integer p_nNewValue) {
		// A null argument throws NullPointerException on unboxing; the field keeps its old value.
		this.m_nHistoryID = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * @return the  nStatus
	 */
	public int getStatus() {
		return m_nStatus;
	}

	/**
	 * @param p_nNewValue
	 *            the  new status value to set
	 */
	public void setStatus(int p_nNewValue) {
		this.m_nStatus = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * @param p_nNewValue
	 *            the  new status value to set
	 */
	public void setStatus(Integer p_nNewValue) {
		// A null argument throws NullPointerException on unboxing; the field keeps its old value.
		this.m_nStatus = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * Accessor to get the integer value of the field UpdatedBy.
	 * 
	 * @return The value of the field UpdatedBy.
	 */
	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	/**
	 * Mutator to set the integer value of the field UpdatedBy (using an integer
	 * argument).
	 * 
	 * @param p_nNewValue
	 *            The new value to be assigned.
	 */
	public void setUpdatedBy(int p_nNewValue) {
		this.m_nUpdatedBy = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * Mutator to set the integer value of the field UpdatedBy (using an Integer
	 * object).
	 * 
	 * @param p_nNewValue
	 *            The new value to be assigned.
	 */
	public void setUpdatedBy(Integer p_nNewValue) {
		// A null argument throws NullPointerException on unboxing; the field keeps its old value.
		this.m_nUpdatedBy = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * Accessor to get the integer value of the field UpdatedDate.
	 * 
	 * @return The value of the field UpdatedDate.
	 */
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	/**
	 * Mutator to set the integer value of the field UpdatedDate (using an
	 * integer argument).
	 * 
	 * @param p_nNewValue
	 *            The new value to be assigned.
	 */
	public void setUpdatedDate(int p_nNewValue) {
		this.m_nUpdatedDate = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * Mutator to set the integer value of the field UpdatedDate (using an
	 * Integer object).
	 * 
	 * @param p_nNewValue
	 *            The new value to be assigned.
	 */
	public void setUpdatedDate(Integer p_nNewValue) {
		// A null argument throws NullPointerException on unboxing; the field keeps its old value.
		this.m_nUpdatedDate = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * Accessor to get the integer value of the field UpdatedTime.
	 * 
	 * @return The value of the field UpdatedTime.
	 */
	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	/**
	 * Mutator to set the integer value of the field UpdatedTime (using an
	 * integer argument).
	 * 
	 * @param p_nNewValue
	 *            The new value to be assigned.
	 */
	public void setUpdatedTime(int p_nNewValue) {
		this.m_nUpdatedTime = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * Mutator to set the integer value of the field UpdatedTime (using an
	 * Integer object).
	 * 
	 * @param p_nNewValue
	 *            The new value to be assigned.
	 */
	public void setUpdatedTime(Integer p_nNewValue) 
	{
		// A null argument throws NullPointerException on unboxing; the field keeps its old value.
		this.m_nUpdatedTime = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * Accessor to get the integer value of the field PatientID.
	 * 
	 * @return The value of the field PatientID.
	 */
	public int getPatientID() {
		return m_nPatientID;
	}

	/**
	 * Mutator to set the integer value of the field PatientID (using an integer
	 * argument).
	 * 
	 * @param p_nNewValue
	 *            The new value to be assigned.
	 */
	public void setPatientID(int p_nNewValue) {
		this.m_nPatientID = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * Mutator to set the integer value of the field PatientID (using an Integer
	 * object).
	 * 
	 * @param p_nNewValue
	 *            The new value to be assigned.
	 */
	public void setPatientID(Integer p_nNewValue) {
		// A null argument throws NullPointerException on unboxing; the field keeps its old value.
		this.m_nPatientID = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * Accessor to get the integer value of the field PlanRef.
	 * 
	 * @return The value of the field PlanRef.
	 */
	public int getPlanRef() {
		return m_nPlanRef;
	}

	/**
	 * Mutator to set the integer value of the field PlanRef (using an integer
	 * argument).
	 * 
	 * @param p_nNewValue
	 *            The new value to be assigned.
	 */
	public void setPlanRef(int p_nNewValue) {
		this.m_nPlanRef = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * Mutator to set the integer value of the field PlanRef (using an Integer
	 * object).
	 * 
	 * @param p_nNewValue
	 *            The new value to be assigned.
	 */
	public void setPlanRef(Integer p_nNewValue) {
		// A null argument throws NullPointerException on unboxing; the field keeps its old value.
		this.m_nPlanRef = p_nNewValue;
		m_bIsDirty = true;
	}

	/**
	 * Accessor to get the value of the field PlanTitle.
	 * 
	 * @return The value of the field PlanTitle.
	 */
	public String getPlanTitle() {
		return m_strPlanTitle;
	}

	/**
	 * Mutator to set the value of the field PlanTitle.
	 * 
	 * @param p_strNewValue
	 *            The new value to be assigned.
	 */
	public void setPlanTitle(String p_strNewValue) {
		// Length is not checked against LEN_PlanTitle here and null is accepted; either is stored
		// as given.
		this.m_strPlanTitle = p_strNewValue;
		m_bIsDirty = true;
	}
}
