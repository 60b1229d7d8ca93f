/*
 * Wraps one resource with its weekly default schedule, its day-specific schedules and its
 * appointments, plus a start and end day given at construction. getWorkingHours answers which
 * hours apply on a day: entries for that exact day win, and only when none exist does it fall back
 * to the default entries for the matching weekday. getAppointments filters the appointment list by
 * exact date. The lists are kept as passed in, not copied, and an extra object may be attached so
 * callers can get it back later.
 */
package ixdanex.types;

import java.io.Serializable;
import java.util.Calendar;
import java.util.LinkedList;

import ralradex.tools.RxTimeTools;

import ixdanex.typesg.DailySchedule;
import ixdanex.typesg.DefaultSchedule;
import ixdanex.typesg.Resource;

/*
 * Has "a" relations to Resource, DefaultSchedule, DailySchedule, and list of
 * CAppointments
 */
public class CResource implements Serializable {

	protected Resource m_Resource;
	/**
	 * Left null by the six-argument constructor.
	 */
	protected Object m_OriginalResource;
	protected LinkedList<DefaultSchedule> m_DefaultSchedule;
	protected LinkedList<DailySchedule> m_DailySchedule;
	protected LinkedList<CAppointment> m_CAppointments;
	protected int m_StartDay;
	protected int m_EndDay;

	public CResource(Resource resource, LinkedList<DefaultSchedule> defaultSchedule,
			LinkedList<DailySchedule> dailySchedule, LinkedList<CAppointment> appointments, int startDay, int endDay)
	{
		m_Resource = resource;
		m_DefaultSchedule = defaultSchedule;
		m_DailySchedule = dailySchedule;
		m_CAppointments = appointments;
		m_StartDay = startDay;
		m_EndDay = endDay;
	}

	public CResource(Resource resource, Object originalResource,
			LinkedList<DefaultSchedule> defaultSchedule,
			LinkedList<DailySchedule> dailySchedule,
			LinkedList<CAppointment> appointments, int startDay, int endDay) 
	{
		m_Resource = resource;
		m_OriginalResource = originalResource;
		m_DefaultSchedule = defaultSchedule;
		m_DailySchedule = dailySchedule;
		m_CAppointments = appointments;
		m_StartDay = startDay;
		m_EndDay = endDay;
	}

	public int getResourceID() {
		return m_Resource.getResourceID();
	}

	public int getResourceType() {
		return m_Resource.getResourceType();
	}

	/**
	 * Get originally added object
	 * @return the original resource object, or null if none was given
	 */
	public Object getOriginalResource() {
		return m_OriginalResource;
	}

	/**
	 * The raw list holds either DailySchedule or DefaultSchedule entries, never both, so callers
	 * must check each element's type; it is empty when neither list matches, and the daily list
	 * must not be null.
	 */
	public LinkedList getWorkingHours(int day) {		
		LinkedList list = new LinkedList();
		
		// check if dailyschedule exists, otherwise use default schedule 
		for (DailySchedule sch : m_DailySchedule) {
			if (sch.getDay() == day)
				list.add(sch);
		}
		
		// A single matching daily entry is enough to hide every default entry for that weekday.
		if (list.size() == 0) {
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so default schedule
			// weekday values must use that numbering to match.
			int weekday = RxTimeTools.getCalendar(day).get(Calendar.DAY_OF_WEEK);
			for (DefaultSchedule sch : m_DefaultSchedule) {
				if (sch.getWeekDay() == weekday)
					list.add(sch);
			}			
		}
		return list;
	}

	// supports only getting truly matching (day) appointments
	public LinkedList<CAppointment> getAppointments(int day) {
		LinkedList<CAppointment> apps = new LinkedList<CAppointment>();
		for (CAppointment capp : m_CAppointments) {
			// The start and end day fields play no part in this filter.
			if (capp.getAppointmentDate() == day)
				apps.add(capp);
		}
		return apps;
	}

}
