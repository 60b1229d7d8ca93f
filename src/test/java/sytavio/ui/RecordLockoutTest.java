/*
 * Sets up a lock-out and checks that opening the record asks for authorisation once. A login-box
 * listener fills in a user and counts each box it answers; the test inserts a PNG of type 1 dated
 * through getDateInt(30), replaces two general settings, strips the current user's permissions and
 * opens the patient again on the event thread. It then expects one login box, the same current
 * patient and a LOCKOUT_OPEN note among the record's notes.
 */
package sytavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.client.ClientSession;

import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

import sytavio.enums.NoteTypeType;
import sytavio.notes.ADentalNote;

import vallanix.tools.LoginDialog;

/**
 * The lock-out of records with uninterpreted images: a user without the override opens a patient with an old image
 * that has no interpretation; an authorised user unlocks it, and the opening is noted in the record.
 */
public class RecordLockoutTest {

	@Test(timeout = 120000)
	public void uninterpretedImageLocksUntilAuthorised() throws Exception {
		final ClientSession session = ClientSession.get();
		final int[] asked = new int[1];
		// The listener is never removed, so it also answers and counts login boxes opened later in
		// the run.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof LoginDialog) {
					LoginDialog dialog = (LoginDialog) e.getSource();
					// The first text field of the box is taken as the user name field.
					ClientSession.findAll(dialog.getContentPane(), JTextField.class).getFirst().setText("admin");
					ClientSession.find(dialog.getContentPane(), JPasswordField.class).setText("secret");
					asked[0]++;
					dialog.onOK();
				}
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		final CPatient patient = session.app.getCurrentPatient();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageDate(RxTimeTools.getDateInt(30));
		info.setImageType(1);
		info.setImageFormat("png");
		session.app.getImagingProxy().insertImage(patient, null, new CImage(info, png.toByteArray()), png.toByteArray(),
				session.app.getClientWorkstation().getDeviceID(), false);
		RxSettings.replaceGN(341, 7);
		RxSettings.replaceGN(343, 5);
		// An empty permission array leaves the user without the override, so the opening has to
		// ask.
		session.app.getCurrentUser().setPermissions(new int[0]);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Clearing the active patient and its image list first makes the next call a new
				// opening that reads the images again, including the one just inserted.
				session.app.setActivePatient(null);
				patient.setImageList(null);
				session.app.setActivePatient(patient);
			}
		});

		// The box is shown and answered during setActivePatient, inside invokeAndWait, so the
		// count is final here.
		assertEquals(1, asked[0]);
		assertEquals(patient, session.app.getCurrentPatient());
		ADentalNote opened = null;
		// If several lock-out notes exist, the last one found is kept.
		for (ADentalNote note : session.record().getDentalNotesMgr().getDentalNotes()) {
			if (note.getNoteType() == NoteTypeType.LOCKOUT_OPEN) {
				opened = note;
			}
		}
		assertNotNull(opened);
	}
}
