package sytavio.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.client.ClientSession;

import evronia.typesg.Material;

import sytavio.enums.MaterialGroupType;
import sytavio.ui.MaterialsManagementPanel;

/** The materials catalogue in the record's admin tab: the server's materials are listed under their group. */
public class AdminModuleDRTest {

	@Test
	public void adminWindowListsTheMaterialsOfAGroup() throws Exception {
		final ClientSession session = ClientSession.get();
		Material filling = new Material();
		filling.setMaterialType(MaterialGroupType.FILLING.intValue());
		filling.setBrand("Brand A");
		filling.setProductName("Fill One");
		session.app.getDentalRecordProxy().insertMaterial(filling);
		final LinkedList<String> shown = new LinkedList<String>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// the record's admin tab as the client builds it, once the material is on the server
				AdminModuleDR admin = new AdminModuleDR(session.app.getDentalRecordProxy(), session.app.getMainFrame());
				admin.createUI();
				admin.setUser(session.app.getCurrentUser());
				for (MaterialsManagementPanel panel : ClientSession.findAll(admin.getMainPanel(), MaterialsManagementPanel.class)) {
					LinkedList<JList> lists = ClientSession.findAll(panel, JList.class);
					for (int i = 0; i < lists.getFirst().getModel().getSize(); i++) {
						lists.getFirst().setSelectedIndex(i);
						for (int j = 0; j < lists.getLast().getModel().getSize(); j++) {
							shown.add(lists.getLast().getModel().getElementAt(j).toString());
						}
					}
				}
			}
		});
		assertEquals(1, shown.size());
		assertTrue(shown.getFirst(), shown.getFirst().contains("Fill One"));
	}
}
