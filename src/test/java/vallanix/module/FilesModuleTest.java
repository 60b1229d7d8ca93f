/*
 * Drives FilesModule through adding a patient. The test fills the form, clicks each button
 * labelled with the save text, then checks both the patient passed to setActivePatient and the
 * person read back by its external ID.
 */
package vallanix.module;

import static belsatec.client.ClientSession.findAll;

import static org.junit.Assert.assertEquals;


import javax.swing.AbstractButton;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;

import vallanix.patient.InputPanelPerson;
import vallanix.res.ResResource;

import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxServer;
import rxserver.RxStore;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.User;

public class FilesModuleTest {

	@Test
	public void addedPatientIsStoredAndOpened() throws Exception {
		RxStore store = new RxStore();
		RxServer.addFirstUser(store, "admin", "admin1", "Ann", "Admin");
		final IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, new ResourceService(store));
		User query = new User();
		query.setUsername("admin");
		CUser admin = proxy.getCUser(proxy.getUser(query));
		// A one-element array lets the anonymous adapter record the patient, since a lambda or
		// inner class cannot assign a local variable.
		final CPatient[] active = new CPatient[1];
		RxApplicationAdapter app = new RxApplicationAdapter() {
			public IResourceProxy getResourceProxy() { return proxy; }
			public boolean setActivePatient(CPatient cpatient) { active[0] = cpatient; return true; }
		};
		FilesModule files = new FilesModule();
		files.initModule(app);
		files.createUI();
		files.setUser(admin);

		files.addPatient();
		Person person = new Person();
		person.setExternalID("P-100");
		person.setFirstName("Eva");
		person.setLastName("Ek");
		// Only the first InputPanelPerson found is given the person.
		findAll(files, InputPanelPerson.class).getFirst().setPerson(person);
		// Every button whose text equals the save label is clicked, so two such buttons would both
		// be clicked.
		for (AbstractButton button : findAll(files, AbstractButton.class)) {
			if (ResResource.L_REG_SAVE.equals(button.getText())) {
				button.doClick();
			}
		}

		assertEquals("Ek", active[0].getLastName());
		Person stored = new Person();
		stored.setExternalID("P-100");
		assertEquals("Eva", proxy.selectPerson(stored).getFirst().getFirstName());
	}
}
