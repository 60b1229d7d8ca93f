package sytavio.radiology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.client.ClientSession;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

import sytavio.enums.NoteTypeType;
import sytavio.notes.ADentalNote;
import sytavio.ui.DentalRecord;
import sytavio.ui.MenuViewItem;
import sytavio.ui.ProgressMenuView;

/** The odontogram as an image, as the print editor takes it from the record's radiology controller. */
public class RadiologyControllerTest {

	@Test
	public void mouthImageIsTheTopOfTheOdontogram() throws Exception {
		ClientSession.get();
		final BufferedImage[] mouth = new BufferedImage[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				mouth[0] = RadiologyController.getInstance().getMouthAsImage().getImage();
			}
		});

		assertEquals(230, mouth[0].getHeight());
		assertEquals(606, mouth[0].getWidth());
	}

	/**
	 * Radiological findings on an image (licence 25, refused to the client, so the case history built no radiology
	 * table). Begins past that check with the table the case history builds there: a finding recorded on the image
	 * selected through the controller is stored as the image's note, read back into the record, written into the
	 * image's findings and listed under the image's header.
	 */
	@Test(timeout = 180000)
	public void findingOnAnImageIsStoredWithItAndShown() throws Exception {
		final ClientSession session = ClientSession.get();
		final RadiologyController controller = RadiologyController.getInstance();
		assertNull(controller.m_tableModel);
		final CPatient patient = session.app.getCurrentPatient();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageType(1);
		info.setImageFormat("png");
		final CImage image = session.app.getImagingProxy().insertImage(patient, null, new CImage(info, png.toByteArray()),
				png.toByteArray(), session.app.getClientWorkstation().getDeviceID(), false);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ClientSession.click(session.app.getMainFrame().getContentPane(), "Record");
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DentalRecord record = session.record();
				controller.m_tableModel = new RadiologyTableModel(record);
				patient.setImageList(null);
				controller.patientChanged(patient);
				controller.setSelectedImages("record", new LinkedList<CImage>(Arrays.asList(image)));
				ClientSession.click(record.getMainPanel(), "<html><small><center>Radiographic</center></small></html>");
				ProgressMenuView menu = ClientSession.find(record.getMainPanel(), ProgressMenuView.class);
				((MenuViewItem) menu.getTreeTopItem().getChildren().get(0)).itemClicked(menu, -1, -1);
				record.getMenuPanel().getCloseButton().doClick();
				session.app.setActivePatient(null);
				session.app.setActivePatient(patient);
			}
		});

		ADentalNote finding = null;
		for (ADentalNote note : session.record().getDentalNotesMgr().getDentalNotes()) {
			if (note.getNoteType() == NoteTypeType.RADIOLOGICAL_FINDING && note.getImageID() == image.getImageID()) {
				finding = note;
			}
		}
		assertNotNull(finding);
		assertTrue(controller.updateFindingsToCImage(image, false).contains("Bone loss"));
		assertTrue(image.getRadiologicalFindings().contains("Bone loss"));
		// fed as the case history feeds its radiology table, then the image's header expanded as a click does
		controller.m_tableModel.setData(new ArrayList<ADentalNote>(session.record().getDentalNotesMgr().getDentalNotes()));
		controller.setViewAllImages(true);
		NoteRow header = controller.m_tableModel.getNoteRowAt(0);
		assertEquals(image.getImageID(), header.getImageId());
		controller.noteClicked(header, 1);
		assertEquals(finding, controller.m_tableModel.getNoteRowAt(1).getNote());
	}
}
