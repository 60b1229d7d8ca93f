package sytavio.model;

import sytavio.enums.AreaType;

/**
 * The state of the roots of a tooth: the canals by CanalType value and the root surfaces
 * buccal, mesial, lingual and distal (Tooth.getRootSurface).
 */
public class Root
{
	/**
	 * Indexed by CanalType value, so those values must stay within 0 to 3.
	 */
	Canal[] m_Canals = { new Canal(), new Canal(), new Canal(), new Canal() };
	Surface[] m_Surfaces = { new Surface(), new Surface(), new Surface(), new Surface() };

	boolean m_Missing;
	boolean m_Implant;
	boolean m_Pulpitis;
	boolean m_PulpNecrosis;
	boolean m_PostAndCore;
	int m_Furcation;
	AreaType m_JallaRoot;
	AreaType m_JallaApex;

	public Canal[] getCanals()
	{
		// The array itself: writes by callers change this Root.
		return m_Canals;
	}
}
