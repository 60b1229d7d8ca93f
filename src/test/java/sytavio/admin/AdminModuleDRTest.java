package sytavio.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.client.ClientSession;

import evronia.typesg.Material;

import sytavio.enums.MaterialGroupType;
import sytavio.ui.MaterialsManagementPanel;

/** The materials catalogue in the client's admin window: the server's materials are listed under their group. */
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
				ClientSession.click(session.app.getMainFrame().getContentPane(), "Admin");
				for (Window window : session.app.getMainFrame().getOwnedWindows()) {
					for (MaterialsManagementPanel panel : ClientSession.findAll(((JDialog) window).getContentPane(), MaterialsManagementPanel.class)) {
						LinkedList<JList> lists = ClientSession.findAll(panel, JList.class);
						for (int i = 0; i < lists.getFirst().getModel().getSize(); i++) {
							lists.getFirst().setSelectedIndex(i);
							for (int j = 0; j < lists.getLast().getModel().getSize(); j++) {
								shown.add(lists.getLast().getModel().getElementAt(j).toString());
							}
						}
					}
					window.dispose();
				}
			}
		});
		assertEquals(1, shown.size());
		assertTrue(shown.getFirst(), shown.getFirst().contains("Fill One"));
	}
}
