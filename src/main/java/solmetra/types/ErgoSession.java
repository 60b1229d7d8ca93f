/*
 * Serializable summary of one session on a named unit: its timestamp, patient and provider, plus
 * length, error and event counts held in public fields.
 */
package solmetra.types;

import java.io.Serializable;

public class ErgoSession implements Serializable
{
	public int			m_Provider;
	public int			m_Patient;
	public long			m_DateTime;

	public String		m_UnitName;

	public int			m_Length;
	public int			m_Errors;
	public int			m_Events;

	/**
	 * The constructor does not set these two, so they stay null until a caller assigns them.
	 */
	public ErgoEvent	m_First;
	public ErgoEvent	m_Last;

	public ErgoSession(long timestamp, int patient, int provider, String unitname, int length, int errors, int events)
	{
		m_DateTime	= timestamp;
		m_Patient	= patient;
		m_Provider	= provider;
		m_UnitName	= unitname;

		m_Length	= length;
		m_Errors	= errors;
		m_Events	= events;
	}
}
