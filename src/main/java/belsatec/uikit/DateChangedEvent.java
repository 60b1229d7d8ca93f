package belsatec.uikit;

import java.util.Calendar;

/**
 * Event describing a change of date.
 */
public class DateChangedEvent {

	/**
	 * Holds the source and the two dates as given. getDate is the new date and getPreviousDate is
	 * the old one.
	 */
	private Object m_Source;
	private Calendar m_NewDate, m_PrevDate;
	
	/**
	 * Creates a new instance of DateChangedEvent
	 */
	public DateChangedEvent(Object source, Calendar newDate, Calendar prevDate) {
		m_Source = source;
		m_NewDate = newDate;
		m_PrevDate = prevDate;
	}
	
	public Object getSource() {
		return m_Source;
	}
	
	public Calendar getDate() {
		return m_NewDate;
	}
	
	public Calendar getPreviousDate() {
		return m_PrevDate;
	}
}
