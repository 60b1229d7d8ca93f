/*
 * Runs the record with no application or server: an in-memory RxStore with clinical content backs
 * a proxy that is used only to load the menus. The record is shown in a frame with a user holding
 * PERM_ALL and a new patient, must open on the medical history tab, is switched to the clinical
 * record, has a surface of tooth 21 selected and its Findings button clicked. The record must hold
 * no proxy and the menu must show 4 top-level items.
 */
package sytavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.client.ClientSession;

import evronia.iserver.IDentalRecordProxy;

import rxserver.DentalRecordService;
import rxserver.ProxyDispatcher;
import rxserver.RxServer;
import rxserver.RxStore;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.User;

import sytavio.enums.AreaType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.res.ResDR;

/**
 * The stand-alone record, without the application or its server: it opens on the medical history, and its
 * clinical record offers the examination menus for the selected tooth.
 */
public class StandaloneRecordTest {

	@Test(timeout = 120000)
	public void opensOnHistoryAndOffersTheMenus() throws Exception {
		RxStore store = new RxStore();
		// The clinical content gives loadMenus menus to read from the store.
		RxServer.addClinicalContent(store);
		IDentalRecordProxy proxy = ProxyDispatcher.create(IDentalRecordProxy.class, new DentalRecordService(store));
		// The proxy is passed only to loadMenus; the record itself gets none, which the null check
		// at the end confirms.
		final DentalRecord record = new DentalRecord(true, DentalRecord.loadMenus(proxy), null);
		final Person dentist = new Person();
		dentist.setPersonID(2);
		final Person person = new Person();
		person.setPersonID(5);
		person.setLastName("Solo");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				// The main panel is read only after createUI has run.
				record.createUI(frame);
				frame.getContentPane().add(record.getMainPanel());
				frame.setSize(1400, 900);
				frame.setVisible(true);
				record.setUser(new CUser(new CPerson(dentist, new LinkedList<>(), null), new User(), new LinkedList<>(), new int[] {CUser.PERM_ALL}));
				record.setPatient(new CPatient(person, null));
				JTabbedPane tabs = ClientSession.find(record.getMainPanel(), JTabbedPane.class);
				assertEquals(ResDR.TAB_MEDICAL_AND_DENTAL_HISTORY, tabs.getTitleAt(tabs.getSelectedIndex()));
				tabs.setSelectedIndex(tabs.indexOfTab(ResDR.TAB_CLINICAL_RECORD));
			}
		});
		// The selection and the click run as a separate event-thread step after the tab switch has
		// been handled.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Mouth mouth = record.getModel();
				mouth.getSelection().toggleSurface(mouth, ToothSiteType.TOOTH_21, AreaType.CROWN_MESIAL);
				// The button is found by its full HTML label, so the text must match exactly.
				ClientSession.click(record.getMainPanel(), "<html><small><center>Findings</center></small></html>");
			}
		});

		assertNull(record.getDentalRecordProxy());
		// 4 is the number of top-level items the Findings menu shows for the selected surface.
		assertEquals(4, ClientSession.find(record.getMainPanel(), ProgressMenuView.class).getTreeTopItem().getChildren().size());
	}
}
