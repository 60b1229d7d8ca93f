package sytavio.menus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import belsatec.client.ClientSession;

import evronia.iclient.IDentalRecordServices;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/** The record's services to the imaging modules: printing an image writes a note into the patient's record. */
public class DentalRecordServicesTest {

	@Test
	public void printedImageIsNotedInTheRecord() throws Exception {
		ClientSession session = ClientSession.get();
		ImageInfo info = new ImageInfo();
		info.setImageID(41);
		int patientID = session.app.getCurrentPatient().getPersonID();
		int stored = session.app.getDentalRecordProxy().selectDentalNotes(patientID).size();
		IDentalRecordServices services = (IDentalRecordServices) session.app.getServiceProvider(IDentalRecordServices.class);
		services.insertImagePrintedCaseHistoryNote(new CImage(info, null), null);

		assertEquals(stored + 1, session.app.getDentalRecordProxy().selectDentalNotes(patientID).size());
	}
}
