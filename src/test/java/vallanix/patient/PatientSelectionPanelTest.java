package vallanix.patient;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;

import ralradex.iserver.IBaseProxy;

import rxserver.BaseService;
import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxStore;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public class PatientSelectionPanelTest {

	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void nameSearchFindsThePatientByTheStartOfTheLastName() throws Exception {
		final RxStore store = new RxStore();
		ResourceService service = new ResourceService(store);
		for (String lastName : new String[] { "Smithers", "Jones" }) {
			Person person = new Person();
			person.setLastName(lastName);
			person.setFirstName("Anna");
			service.insertCPatient(new CPatient(person, new LinkedList<PersonAttrib>(), null));
		}
		final JFrame frame = new JFrame();
		RxApplicationAdapter app = new RxApplicationAdapter() {
			public JFrame getMainFrame() { return frame; }
			public LinkedList<CUser> getUserList(boolean fromServer) { return new LinkedList<CUser>(); }
			public IBaseProxy getBaseProxy() { return ProxyDispatcher.create(IBaseProxy.class, new BaseService(store)); }
			public Device getClientWorkstation() { return new Device(); }
		};
		PatientSelectionPanel panel = new PatientSelectionPanel(app,
				ProxyDispatcher.create(IResourceProxy.class, service), null, null);
		find(panel, JComboBox.class).setSelectedIndex(1);
		find(panel, RxTextField.class).setText("smith");
		panel.onFind(false);

		RxTable table = find(panel, RxTable.class);
		assertEquals(1, table.getRowCount());
		assertEquals("Smithers", table.getValueAt(0, 1));
		frame.dispose();
	}
}
