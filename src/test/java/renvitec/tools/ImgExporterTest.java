/*
 * Tests that ImgExporter.exportImage writes an image file that can be read back, or returns null
 * when the format cannot take the image. Both cases build a CDecodedImage from PNG bytes made in
 * memory and export it into a temporary folder. In the first case, ImgImporter reads the written
 * file back and must recover the image and the patient. In the second case, the wbmp format must
 * yield a null path while a timer answers any message box the failure opens.
 */
package renvitec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.client.ClientSession;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class ImgExporterTest {

	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so exported files
	 * never outlive a test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportedImageWithInfoFileImportsBackWithItsPatient() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The width of 40 is checked again on the file read back from disk.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageFormat("png");
		// The image type of 1 is read back after import, so the type must survive the round trip.
		info.setImageType(1);
		CDecodedImage cdimage = new CDecodedImage(info, png.toByteArray());
		cdimage.decode();
		Person person = new Person();
		person.setFirstName("Anna");
		person.setLastName("Export");
		CPatient patient = new CPatient(person, null);

		// Of the positional arguments, the assertions depend on the folder, the base name "pan",
		// the format "png" and the patient; the returned path names the written file.
		String path = ImgExporter.exportImage(null, tmp.getRoot().getPath(), "pan", cdimage, 1, 0, 2, false, "png", null,
				true, false, false, patient, null, null, false);

		assertNotNull(path);
		assertEquals(40, ImageIO.read(new File(path)).getWidth());
		ImgImporter importer = new ImgImporter();
		// The result constant requires both the image and the patient to be found in the file, and
		// the last name "Export" proves the patient is the one passed in.
		assertEquals(ImgImporter.RESULT_IMAGE_AND_PATIENT_IMPORTED, importer.import2dImageAndPatient(path));
		assertEquals("Export", importer.getCPatient().getPerson().getLastName());
		assertEquals(1, importer.getCImage().getImageInfo().getImageType());
	}

	/** A format that has no writer for the image's type writes nothing, and the export fails. */
	@Test(timeout = 30000)
	public void exportFailsWhereNoWriterTakesTheImage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageFormat("png");
		CDecodedImage cdimage = new CDecodedImage(info, png.toByteArray());
		cdimage.decode();
		// Every 200 ms on the event thread, the timer sets OK on any JOptionPane in any open
		// window, so a message box shown by the failing export is closed and the call can return;
		// the 30 second timeout bounds the test if it never does.
		Timer ok = new Timer(200, e -> {
			for (Window w : Window.getWindows())
				for (JOptionPane pane : ClientSession.findAll(w, JOptionPane.class))
					pane.setValue(JOptionPane.OK_OPTION);
		});
		ok.start();
		try {
			assertNull(ImgExporter.exportImage(null, tmp.getRoot().getPath(), "pan", cdimage, 1, 0, 2, false, "wbmp", null,
					true, false, false, new CPatient(new Person(), null), null, null, false));
		} finally {
			// The timer is stopped in finally, so it stops even when the assertion fails.
			ok.stop();
		}
	}
}
