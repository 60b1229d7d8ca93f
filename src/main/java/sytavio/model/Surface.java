/*
 * Holds one tooth surface's condition state, defaulting to NONE or false, readable through getters
 * while the package-private fields are changed only by code in this package.
 */
package sytavio.model;

import java.util.Hashtable;

import sytavio.enums.CariesType;
import sytavio.enums.DefectType;
import sytavio.enums.FillingType;
import sytavio.enums.OverhangType;

public class Surface {

	Hashtable<String, CustomCondition> m_CustomConditions = new Hashtable<String, CustomCondition>();
	FillingType m_FillingType = FillingType.NONE;
	boolean m_Spot = false;
	DefectType m_Defect = DefectType.NONE;
	boolean m_Recurring = false;
	/**
	 * Overhang starts as null, not a NONE value, so getOverhang may return null.
	 */
	OverhangType m_Overhang = null;
	CariesType m_Caries = CariesType.NONE;

	Surface() {
		/* nichts */
	}

	public FillingType getFilling() {
		return m_FillingType;
	}

	public DefectType getDefect() {
		return m_Defect;
	}

	public OverhangType getOverhang() {
		return m_Overhang;
	}

	public CariesType getCaries() {
		return m_Caries;
	}

	public boolean getSpot() {
		return m_Spot;
	}

	public boolean getRecurring() {
		return m_Recurring;
	}

}
