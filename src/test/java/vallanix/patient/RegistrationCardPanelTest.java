/*
 * Exercises the registration card of the shared running client from ClientSession.get(). Each test
 * works the card's Swing components on the event thread through SwingUtilities.invokeAndWait. It
 * then reads back on the test thread, through the resource or imaging proxy, what was stored. save
 * puts a Person into the card and presses Save, and reload fetches the stored patient again by
 * external ID, so most tests are a save followed by a reload. The tests need a stored patient with
 * external ID P-7 and an open current patient.
 */
package vallanix.patient;

import static belsatec.client.ClientSession.click;
import static belsatec.client.ClientSession.find;
import static belsatec.client.ClientSession.findAll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicHTML;

import org.junit.Test;

import belsatec.client.ClientSession;
import belsatec.ui.ImageParamDlg;
import sellemex.typesg.ImageInfo;
import solmetra.iclient.IFiles;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import vallanix.module.FilesModule;
import vallanix.res.ResourceLabels;
import vallanix.res.ResResource;

/** The registration card of the running client: edit, template and virtual patients, photo import. */
public class RegistrationCardPanelTest {

	/**
	 * Must run on the event thread, and the current module must be the files module or the cast
	 * throws; the person goes into the first InputPanelPerson found in it.
	 */
	private static FilesModule save(ClientSession session, Person person) {
		FilesModule files = (FilesModule) session.app.getCurrentModule();
		findAll(files, InputPanelPerson.class).getFirst().setPerson(person);
		click(files, ResResource.L_REG_SAVE);
		return files;
	}

	/**
	 * Returns the first patient whose external ID matches; with none, get(0) throws and the test
	 * fails.
	 */
	private static CPatient reload(ClientSession session, String externalID) throws Exception {
		Person query = new Person();
		query.setExternalID(externalID);
		return session.app.getResourceProxy().selectCPatient(query, false, null).get(0);
	}

	@Test(timeout = 120000)
	public void editedPatientIsSavedAndReloaded() throws Exception {
		ClientSession session = ClientSession.get();
		CPatient eva = reload(session, "P-7");
		SwingUtilities.invokeAndWait(() -> {
			((IFiles) session.app.getServiceProvider(IFiles.class)).editPatient(eva);
			// The change is made on a copy of the opened patient's Person and is stored through
			// the card's Save, not through the proxy.
			Person person = new Person(eva.getPerson());
			person.setLastName("Ekberg");
			save(session, person);
		});
		// Reading back through the proxy shows that the new name was stored and the external ID
		// kept.
		CPatient reloaded = reload(session, "P-7");
		assertEquals("Ekberg", reloaded.getLastName());
		assertEquals("P-7", reloaded.getExternalID());
	}

	@Test(timeout = 120000)
	public void virtualPatientIsMadeFromATemplateAndStored() throws Exception {
		ClientSession session = ClientSession.get();
		IFiles files = (IFiles) session.app.getServiceProvider(IFiles.class);
		Person person = new Person();
		person.setExternalID("T-1");
		person.setFirstName("Tom");
		person.setLastName("Template");
		SwingUtilities.invokeAndWait(() -> {
			files.addTemplatePatient();
			save(session, person);
		});
		// After the save, the client's current patient is the stored template, which
		// addVirtualPatient then takes.
		CPatient template = session.app.getCurrentPatient();
		assertTrue(reload(session, "T-1").isPersonType(1));

		// The same Person is reused, so the virtual patient keeps the last name Template but gets
		// its own external ID and first name.
		person.setExternalID("V-1");
		person.setFirstName("Vera");
		SwingUtilities.invokeAndWait(() -> files.addVirtualPatient(template, person));
		CPatient virtual = reload(session, "V-1");
		assertTrue(virtual.isPersonType(2));
		assertEquals("Vera", virtual.getPerson().getFirstName());
	}

	@Test(timeout = 120000)
	public void importedPhotoIsStoredForThePatient() throws Exception {
		ClientSession session = ClientSession.get();
		File png = File.createTempFile("face", ".png");
		ImageIO.write(new BufferedImage(40, 50, BufferedImage.TYPE_INT_RGB), "png", png);
		InputPanelPhoto photo = find((FilesModule) session.app.getServiceProvider(IFiles.class), InputPanelPhoto.class);
		CPatient patient = session.app.getCurrentPatient();
		photo.setPatientPhoto(session.app.getCurrentUser(), patient);
		// importImage shows ImageParamDlg modally on the event thread. This Timer fires on that
		// thread from inside the modal loop every 100 ms and presses OK on any showing
		// ImageParamDlg; without it invokeAndWait would never return.
		Timer answer = new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof ImageParamDlg && w.isShowing())
					((ImageParamDlg) w).onOK();
		});
		answer.start();
		boolean[] imported = new boolean[1];
		SwingUtilities.invokeAndWait(() -> imported[0] = photo.importImage("Import", png, false, new ImageInfo(), false));
		// Stopped after the import so it cannot answer a later dialog.
		answer.stop();
		assertTrue(imported[0]);
		ImageInfo query = new ImageInfo();
		query.setPatientID(patient.getPersonID());
		query.setImageType(4);
		query.setImageSubType(10);
		// Exactly one image of type 4 and subtype 10 is expected, so the patient must have none
		// before the test.
		assertEquals(1, session.app.getImagingProxy().getImageInfos(query).size());
	}

	@Test(timeout = 120000)
	public void requiredNameLabelsAreShownAsHtml() throws Exception {
		ClientSession session = ClientSession.get();
		InputPanelPerson card = find((FilesModule) session.app.getServiceProvider(IFiles.class), InputPanelPerson.class);
		int shown = 0;
		for (JLabel label : findAll(card, JLabel.class))
			if (label.getText() != null && label.getText().startsWith("<html>")
					&& (label.getText().endsWith(ResourceLabels.L_FirstName) || label.getText().endsWith(ResourceLabels.L_LastName))) {
				// a label renders its text as HTML (here, bold) only with a view made for it
				assertNotNull(label.getText(), label.getClientProperty(BasicHTML.propertyKey));
				shown++;
			}
		// Exactly the two required name labels must be HTML labels with a view; any other count
		// fails.
		assertEquals(2, shown);
	}
}
