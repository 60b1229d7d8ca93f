package sytavio.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.client.ClientSession;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.Material;

import rxserver.DentalRecordService;
import rxserver.ProxyDispatcher;
import rxserver.RxStore;

import sytavio.enums.MaterialGroupType;
import sytavio.res.ResDR;
import sytavio.ui.MaterialEntryDialog;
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

	/** The boxes shown while the action runs: entry dialogs are confirmed, message boxes are closed and their types noted. */
	static LinkedList<Integer> boxesShownBy(Runnable action) throws Exception {
		final LinkedList<Integer> boxes = new LinkedList<Integer>();
		AWTEventListener answer = new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				JOptionPane pane = ClientSession.find((Container) e.getSource(), JOptionPane.class);
				if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof MaterialEntryDialog) {
					((MaterialEntryDialog) e.getSource()).onOK();
				} else if (e.getID() == WindowEvent.WINDOW_OPENED && pane != null) {
					boxes.add(pane.getMessageType());
					pane.setValue(JOptionPane.OK_OPTION);
				}
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(answer, AWTEvent.WINDOW_EVENT_MASK);
		try {
			SwingUtilities.invokeAndWait(action);
		} finally {
			Toolkit.getDefaultToolkit().removeAWTEventListener(answer);
		}
		return boxes;
	}

	/** A new material the server fails to store is reported in an error box. */
	@Test
	public void failedInsertOfANewMaterialIsReported() throws Exception {
		final ClientSession session = ClientSession.get();
		final IDentalRecordProxy proxy = ClientSession.failing(IDentalRecordProxy.class,
				ProxyDispatcher.create(IDentalRecordProxy.class, new DentalRecordService(new RxStore())), "insertMaterial", new RemoteException("connection lost"));
		LinkedList<Integer> boxes = boxesShownBy(new Runnable() {
			public void run() {
				MaterialsManagementPanel panel = new MaterialsManagementPanel(session.app.getMainFrame(), proxy);
				ClientSession.findAll(panel, JList.class).getFirst().setSelectedIndex(0);
				ClientSession.click(panel, ResDR.L_NEW_MATERIAL);
			}
		});
		assertEquals("[" + JOptionPane.ERROR_MESSAGE + "]", boxes.toString());
	}

	/** An edit and a delete the server fails to store are each reported in an error box; the delete is first confirmed. */
	@Test
	public void failedEditAndDeleteOfAMaterialAreReported() throws Exception {
		final ClientSession session = ClientSession.get();
		final IDentalRecordProxy proxy = ClientSession.failing(IDentalRecordProxy.class,
				ProxyDispatcher.create(IDentalRecordProxy.class, new DentalRecordService(new RxStore())), "updateMaterial", new RemoteException("connection lost"));
		Material filling = new Material();
		filling.setMaterialType(MaterialGroupType.FILLING.intValue());
		proxy.insertMaterial(filling);
		LinkedList<Integer> boxes = boxesShownBy(new Runnable() {
			public void run() {
				MaterialsManagementPanel panel = new MaterialsManagementPanel(session.app.getMainFrame(), proxy);
				JList groups = ClientSession.findAll(panel, JList.class).getFirst();
				JList materials = ClientSession.findAll(panel, JList.class).getLast();
				for (int i = 0; materials.getModel().getSize() == 0; i++) {
					groups.setSelectedIndex(i);
				}
				materials.setSelectedIndex(0);
				ClientSession.click(panel, ResDR.L_EDIT_MATERIAL);
				ClientSession.click(panel, ResDR.L_DELETE_MATERIAL);
			}
		});
		assertEquals("[" + JOptionPane.ERROR_MESSAGE + ", " + JOptionPane.QUESTION_MESSAGE + ", " + JOptionPane.ERROR_MESSAGE + "]", boxes.toString());
	}
}
