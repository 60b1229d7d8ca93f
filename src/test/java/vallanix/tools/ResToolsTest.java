/*
 * Inserts a patient with attribute type 1 into an in-memory store and inactivates it by writing
 * status 5 on a copy of the attribute. It then checks that ResTools.reactivatePatient brings the
 * status back to 1 and returns true only the first time.
 */
package vallanix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.Test;

import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxStore;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public class ResToolsTest {

	@Test
	public void inactivatedPatientIsReactivatedOnce() throws Exception {
		ResourceService service = new ResourceService(new RxStore());
		Person person = new Person();
		person.setLastName("Ek");
		CPatient patient = new CPatient(person, new LinkedList<PersonAttrib>(), null);
		patient.setAttrib(1, 1);
		// insertCPatient returns the stored patient, whose person ID and attribute the later calls
		// use.
		patient = service.insertCPatient(patient);
		IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, service);
		// inactivation as PatientSelectionPanel.onInactivate stores it
		PersonAttrib attrib = patient.getAttrib(1);
		PersonAttrib inactive = new PersonAttrib(attrib);
		inactive.setStatus(5);
		proxy.updatePersonAttrib(attrib, inactive);

		assertTrue(ResTools.reactivatePatient(proxy, patient.getPersonID(), 1));
		PersonAttrib query = new PersonAttrib();
		query.setPersonID(patient.getPersonID());
		query.setAttribType(1);
		assertEquals(1, proxy.selectPersonAttrib(query).getFirst().getStatus());
		// With the status already back at 1, a second call returns false.
		assertFalse(ResTools.reactivatePatient(proxy, patient.getPersonID(), 1));
	}
}
