/*
 * Serializable record of one dental unit event: its type and value, the unit and instrument names,
 * a timestamp, and the provider and patient numbers it belongs to. All of these are public fields,
 * set once by the constructor.
 */
package solmetra.types;

import java.io.Serializable;

import garrerex.DentalUnitEvent;

public class ErgoEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int									m_Provider;
	public int									m_Patient;
	public long									m_DateTime;

	public DentalUnitEvent.Types	m_EventType;
	public int									m_EventValue;

	public String								m_UnitName;
	public String								m_InstrumentName;

	public ErgoEvent(DentalUnitEvent.Types eventype, int eventvalue, long timestamp, String unitname,
			String instrname, int provider, int patient)
	{
		m_EventType = eventype;
		m_EventValue = eventvalue;
		m_UnitName = unitname;
		m_InstrumentName = instrname;

		m_Provider = provider;
		m_Patient = patient;
		m_DateTime = timestamp;
	}
}
