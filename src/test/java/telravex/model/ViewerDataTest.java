/*
 * Checks that an in-memory ViewerData stores and decodes a PNG and a DICOM file for one patient.
 * writeDicom builds a minimal file with the PixelMed toolkit and is public so the viewer tests can
 * put the same file into a search folder. The test inserts both images for patient 7, lists the
 * image infos by patient ID and decodes each back to compare its size.
 */
package telravex.model;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class ViewerDataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A 2D single-frame 8-bit grey DICOM file of 20 x 10 pixels written by the toolkit. */
	public static File writeDicom(File file) throws Exception {
		AttributeList list = new AttributeList();
		// Name and value pairs, read two at a time; each name is looked up in the toolkit's
		// dictionary, so an odd length or an unknown name fails.
		String[] values = { "SOPClassUID", "1.2.840.10008.5.1.4.1.1.7", "SOPInstanceUID", "1.2.3.4.5.6",
				"PatientName", "Test^Dicom", "PatientID", "42", "Modality", "IO", "PhotometricInterpretation", "MONOCHROME2" };
		for (int i = 0; i < values.length; i += 2) {
			Attribute a = com.pixelmed.dicom.AttributeFactory.newAttribute(AttributeList.getDictionary().getTagFromName(values[i]));
			a.addValue(values[i + 1]);
			list.put(a);
		}
		// Each row gives a tag's group, element and integer value, set directly through
		// AttributeTag.
		int[][] ints = { { 0x0028, 0x0010, 10 }, { 0x0028, 0x0011, 20 }, { 0x0028, 0x0100, 8 }, { 0x0028, 0x0101, 8 },
				{ 0x0028, 0x0102, 7 }, { 0x0028, 0x0002, 1 }, { 0x0028, 0x0103, 0 } };
		for (int[] v : ints) {
			Attribute a = com.pixelmed.dicom.AttributeFactory.newAttribute(new com.pixelmed.dicom.AttributeTag(v[0], v[1]));
			a.addValue(v[2]);
			list.put(a);
		}
		// 200 bytes are one byte per pixel of the 20 x 10 image; the values 0 to 199 wrap past 127
		// in the byte cast (128 becomes -128) but keep their bits.
		byte[] pixels = new byte[200];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (byte) i;
		OtherByteAttribute pd = new OtherByteAttribute(TagFromName.PixelData);
		pd.setValues(pixels);
		list.put(pd);
		// The file meta information names the same transfer syntax that write uses next.
		com.pixelmed.dicom.FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "TEST");
		list.write(file, TransferSyntax.ExplicitVRLittleEndian, true, true);
		return file;
	}

	/**
	 * Wraps the bytes with their format and image type 2.
	 */
	private CImage image(String format, byte[] data) {
		ImageInfo info = new ImageInfo();
		info.setImageFormat(format);
		info.setImageType(2);
		return new CImage(info, data);
	}

	@Test
	public void insertedPngAndDicomAreDecodedAndListedForThePatient() throws Exception {
		ViewerData data = new ViewerData();
		Person person = new Person();
		person.setPersonID(7);
		CPatient patient = new CPatient(person, null);

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(30, 15, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		// The PNG bytes are passed twice, as the CImage's data and as the separate byte argument.
		data.insertImage(patient, null, image("png", png.toByteArray()), png.toByteArray(), 0, false);
		byte[] dcm = Files.readAllBytes(writeDicom(tmp.newFile("a.dcm")).toPath());
		data.insertImage(patient, null, image("dcm", dcm), dcm, 0, false);

		ImageInfo query = new ImageInfo();
		query.setPatientID(7);
		// The query sets only the patient ID, so both inserted images are expected back.
		LinkedList<ImageInfo> infos = data.getImageInfos(query);
		assertEquals(2, infos.size());
		// The infos are taken in insertion order: the first is the 30-pixel-wide PNG, the second
		// the 20 x 10 DICOM image.
		BufferedImage first = data.getCImage(infos.get(0), true, false).getTransferImage().getAsBufferedImage();
		BufferedImage second = data.getCImage(infos.get(1), true, false).getTransferImage().getAsBufferedImage();
		assertEquals(30, first.getWidth());
		assertEquals(20, second.getWidth());
		assertEquals(10, second.getHeight());
	}
}
