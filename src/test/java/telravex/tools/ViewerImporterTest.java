package telravex.tools;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellemex.typesg.ImageInfo;

import telravex.ui.RxViewer;
import telravex.ui.RxViewerTest;

/** The viewer auto-imports a packaged case: the images that an info file names and a zip package of its image folder. */
public class ViewerImporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a small PNG and its patient file (same name, .txt) and returns the PNG. */
	public static File writeImage(File dir, String name) throws Exception {
		File png = new File(dir, name + ".png");
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY);
		image.getGraphics().fillOval(5, 5, 20, 20);
		ImageIO.write(image, "png", png);
		// The other tests wait for these values: last name Auto, external ID X-7 and birth date
		// 19800102.
		Files.write(new File(dir, name + ".txt").toPath(),
				"FAMILYNAME=Auto\nFIRST_NAME=Case\nBIRTH_DATE=19800102\nSEX=F\nEXTERNAL_ID=X-7\nIMAGE_TYPE=4\n".getBytes());
		return png;
	}

	@Test
	public void infoFileImagesAndZipPackageAreImportedForOnePatient() throws Exception {
		File a = writeImage(tmp.getRoot(), "a");
		File pkg = tmp.newFolder("pkg");
		writeImage(pkg, "b");
		// The zip holds b.png and b.txt at its root. The pkg folder only supplies their bytes.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "case.zip")))) {
			for (String name : new String[] { "b.png", "b.txt" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(new File(pkg, name).toPath()));
			}
		}
		File info = tmp.newFile("info.ini");
		// IMAGE_NAME takes the PNG's full path, and [ImageEnd] closes the image's entry.
		Files.write(info.toPath(), ("IMAGE_NAME=" + a.getPath() + "\nIMAGE_TEXT=first\nIMAGE_OPEN_TYPE=2D\n[ImageEnd]\n").getBytes());

		RxViewer viewer = RxViewerTest.start("-no3d", "searchfolder=" + tmp.getRoot().getPath(), "altimagepath*" + info.getPath());
		// The import runs in the background, so this polls for up to 200 × 100 ms = 20 s. If the
		// patient never appears, the loop still ends and the lines below fail.
		for (int i = 0; i < 200 && (viewer.getCurrentPatient() == null || !"Auto".equals(viewer.getCurrentPatient().getLastName())); i++)
			Thread.sleep(100);
		ImageInfo query = new ImageInfo();
		query.setPatientID(viewer.getCurrentPatient().getPersonID());
		// a.png of the info file, b.png of case.zip (unpacked into case/)
		assertEquals(2, viewer.getImagingProxy().getImageInfos(query).size());
		viewer.getMainFrame().dispose();
	}
}
