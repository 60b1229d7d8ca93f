/*
 * Checks that attribute values written by DicomTools.exportCImageValues for one image are
 * restored, each under its own number, by importCImageValues reading from the same path in a
 * temporary folder.
 */
package sellemex.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

public class DicomToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The attributes written in the xml beside an exported image come back, by type, on import. */
	@Test
	public void exportedAttributesAreImported() throws Exception {
		String dcm = new File(tmp.getRoot(), "a.dcm").getPath();
		CImage image = new CImage(new ImageInfo(), null);
		image.replaceAttribute(3, "1.2.3");
		image.replaceAttribute(11, "tooth 36");
		DicomTools.exportCImageValues(image, dcm);
		CImage imported = new CImage(new ImageInfo(), null);
		// The target is a new image, so the values checked can come only from what was written.
		DicomTools.importCImageValues(imported, dcm);
		assertEquals("1.2.3", imported.getAttrib(3).getStringValue());
		assertEquals("tooth 36", imported.getAttrib(11).getStringValue());
	}
}
