package vallanix.module;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.LinkedList;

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

	private static <T> LinkedList<T> findAll(Container container, Class<T> type, LinkedList<T> found) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				findAll((Container) c, type, found);
			}
		}
		return found;
	}

	@Test
	public void addedPatientIsStoredAndOpened() throws Exception {
		RxStore store = new RxStore();
		RxServer.addFirstUser(store, "admin", "admin1", "Ann", "Admin");
		final IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, new ResourceService(store));
		User query = new User();
		query.setUsername("admin");
		CUser admin = proxy.getCUser(proxy.getUser(query));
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
		findAll(files, InputPanelPerson.class, new LinkedList<InputPanelPerson>()).getFirst().setPerson(person);
		for (AbstractButton button : findAll(files, AbstractButton.class, new LinkedList<AbstractButton>())) {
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
