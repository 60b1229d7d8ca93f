package renvitec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class ImgExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportedImageWithInfoFileImportsBackWithItsPatient() throws Exception {
		// An all-black 40x30 PNG; only its width and the info file's contents are checked after
		// the round trip.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageFormat("png");
		info.setImageType(1);
		CDecodedImage cdimage = new CDecodedImage(info, png.toByteArray());
		cdimage.decode();
		Person person = new Person();
		person.setFirstName("Anna");
		person.setLastName("Export");
		CPatient patient = new CPatient(person, null);

		String path = ImgExporter.exportImage(null, tmp.getRoot().getPath(), "pan", cdimage, 1, 0, 2, false, "png", null,
				true, false, false, patient, null, null, false);

		assertNotNull(path);
		assertEquals(40, ImageIO.read(new File(path)).getWidth());
		ImgImporter importer = new ImgImporter();
		// The importer must take the patient from the info file written beside the image, so the
		// last name and image type come back.
		assertEquals(ImgImporter.RESULT_IMAGE_AND_PATIENT_IMPORTED, importer.import2dImageAndPatient(path));
		assertEquals("Export", importer.getCPatient().getPerson().getLastName());
		assertEquals(1, importer.getCImage().getImageInfo().getImageType());
	}
}
