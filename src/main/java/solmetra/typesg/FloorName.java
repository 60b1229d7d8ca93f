package solmetra.typesg;

import java.io.Serializable;

/**
 * One row of table FloorName, holding a plan ID and a floor name. A dirty flag is set by every
 * setter and cleared only by setClean().
 */
public class FloorName	implements Serializable {
	private boolean m_bIsDirty = false;	/* true if the object has been modified since the last setClean() */

	/* Fields */
	protected int m_nPlanID;
	protected String m_strFloorName;

	/* constants */
	final static public short LEN_FloorName = 20;		/* maximum FloorName length */
	final public static short IDX_PlanID = 0;	/* index of PlanID */
	final public static short IDX_FloorName = 1;	/* index of FloorName */
	final public static short NUM_FIELDS = 2;	/* number of fields in table FloorName */

	/*
	 *	empty constructor
	 */
	public FloorName() {
	}

	/*
	 *	copy constructor
	 */
	public FloorName(FloorName FloorNameImage) {
		// Neither the copy constructor nor the empty constructor sets the dirty flag, so a new or
		// copied object always starts clean.
		m_nPlanID = FloorNameImage.m_nPlanID;
		if(FloorNameImage.m_strFloorName != null) {
				// A null name stays null in the copy, so isEqual() still matches the source.
				m_strFloorName = new String(FloorNameImage.m_strFloorName);
		}
	}

	/*
	 *	equality test
	 */
	public boolean isEqual(FloorName FloorNameImage) {


		if(FloorNameImage.m_nPlanID != m_nPlanID) return false;
		// The names match only if both are null or both are non-null, so a null name never equals
		// an empty one.
		if(FloorNameImage.m_strFloorName != null && m_strFloorName == null
			|| FloorNameImage.m_strFloorName == null && m_strFloorName != null) {
			return false;
		}
		if(FloorNameImage.m_strFloorName != null && !FloorNameImage.m_strFloorName.equals(m_strFloorName)) {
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

	public int getPlanID() {
		return m_nPlanID;
	}

	public void setPlanID(int v) {
		m_nPlanID = v;
		m_bIsDirty = true;
	}
	public void setPlanID(Integer v) {
		// Unboxing a null Integer throws NullPointerException here, and the field keeps its old
		// value.
		m_nPlanID = v;
		m_bIsDirty = true;
	}


	public String getFloorName() {
		return m_strFloorName;
	}

	public void setFloorName(String v) {
		m_strFloorName = v;
		m_bIsDirty = true;
	}
}
