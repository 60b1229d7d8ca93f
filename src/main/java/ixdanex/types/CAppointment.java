/*
 * Groups one appointment with the resources, treatments and patient tied to it, so callers read
 * them from one object. The main constructor sorts the given resource list by name ascending, in
 * place, so getResources and getProviders both return name order. getProviders filters that list
 * to provider-type entries, and the date, time, status and ID getters all pass through to the
 * wrapped appointment. Both constructors keep the passed-in lists rather than copies, so a change
 * made through one holder shows up in every other holder of the same list.
 */
package ixdanex.types;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;

import solmetra.types.CPatient;

import ixdanex.typesg.Appointment;
import ixdanex.typesg.Resource;
import ixdanex.typesg.Treatment;

/*
 * Has "a" relation to Appointment, Resources (providers and rooms),
 * treatments & Patient (has CPatient)
 */
public class CAppointment implements Serializable {

	protected Appointment m_Appointment;
	
	protected LinkedList<Resource> m_Resources;
	protected LinkedList<Treatment> m_Treatments;
	protected CPatient m_CPatient;

	/**
	 * The caller's resource list is reordered by the sort, and a null list makes Collections.sort
	 * throw NullPointerException.
	 */
	public CAppointment(Appointment app, LinkedList<Resource> resources,
			LinkedList<Treatment> treatments, CPatient cpatient) {
		m_Appointment = app;
		m_Resources = resources;
		m_Treatments = treatments;
		m_CPatient = cpatient;
		
		Collections.sort(m_Resources, new ResourceComparator());
	}

	/**
	 * Shares the source's lists and patient without sorting again, so the copy keeps whatever
	 * order the source list has now.
	 */
	public CAppointment(CAppointment app) {
		m_Appointment = app.m_Appointment;
		m_Resources = app.m_Resources;
		m_Treatments = app.m_Treatments;
		m_CPatient = app.m_CPatient;
	}

	public Appointment getAppointment() {
		return m_Appointment;
	}

	public LinkedList<Treatment> getTreatments() {
		return m_Treatments;
	}

	public LinkedList<Resource> getResources() {
		return m_Resources;
	}
	
	/**
	 * Returns a fresh list, so adding to it leaves m_Resources unchanged; entries keep the name
	 * order set by the sorting constructor.
	 */
	public LinkedList<Resource> getProviders() {
		LinkedList<Resource> providers = new LinkedList<ixdanex.typesg.Resource>(); 
		for (Resource res : m_Resources) {
			if (res.getResourceType() == ResourceType.PROVIDER.intValue())
				providers.add(res);
		}
		return providers;
	}

	public CPatient getCPatient() {
		return m_CPatient;
	}

	/**
	 * Gives last name, one space, then first name; throws NullPointerException when no patient was
	 * given.
	 */
	public String getPatientName() {
		return m_CPatient.getLastName() + " " + m_CPatient.getFirstName();
	}

	public int getAppointmentDate() {
		return m_Appointment.getAppDate();
	}

	public int getAppointmentID() {
		return m_Appointment.getAppointmentID();
	}

	public int getAppStatus() {
		return m_Appointment.getAppStatus();
	}

	public int getStartTime() {
		return m_Appointment.getStartTime();
	}

	public int getEndTime() {
		return m_Appointment.getEndTime();
	}

}
