/*
 * Tests how IpFile reads and writes 16-bit gray images as TIFF. The first case round-trips through
 * a byte array and CDecodedImage, the second expects an IOException on bytes no reader decodes,
 * and the third writes a file with a resolution and inspects its TIFF metadata. image16 gives each
 * case the same known samples to compare, and toText flattens an ImageIO metadata tree into text
 * so one tag can be searched for.
 */
package sellemex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

public class IpFileTest {

	private static BufferedImage image16() {
		BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_USHORT_GRAY);
		short[] data = ImageTools.getArray16(image);
		for (int i = 0; i < data.length; i++)
			data[i] = (short) (i * 117);
		return image;
	}

	/** A 16-bit TIFF stored as an image's bytes decodes back to the same samples. */
	@Test
	public void tiff16RoundTripThroughDecodedImage() throws Exception {
		BufferedImage image = image16();
		// Encodes to TIFF bytes in memory, the same bytes a stored image holds.
		byte[] arrImage = IpFile.writeImageToArray(image, "tif");

		ImageInfo info = new ImageInfo();
		info.setImageFormat("tif");
		CDecodedImage cdimage = new CDecodedImage(info, arrImage);
		assertTrue(cdimage.decode());

		BufferedImage read = cdimage.getOrigImage();
		assertEquals(16, ImageTools.getBitDepth(read));
		// The samples from the decoded image must equal the source array element by element, in
		// order.
		assertArrayEquals(ImageTools.getArray16(image), ImageTools.getContiguousArray16(read));
	}

	/** Data no reader can decode ends in an IOException, never in a null image. */
	@Test(expected = java.io.IOException.class)
	public void undecodableDataThrows() throws Exception {
		// Four arbitrary bytes are not a TIFF; the test expects the IOException declared on it
		// rather than a null result.
		IpFile.readAsBufferedImage(new byte[] { 1, 2, 3, 4 }, "tif");
	}

	/** A TIFF written with a DPI value carries it as its X resolution. */
	@Test
	public void tiffWithDpiKeepsResolution() throws Exception {
		File file = File.createTempFile("ipfile", ".tif");
		// This case writes outside a TemporaryFolder, so the file is removed when the JVM exits.
		file.deleteOnExit();
		// The last argument, 300, is the resolution later looked for in the metadata.
		IpFile.writeImage(image16(), file.getPath(), 0, 0.9f, false, 300);

		BufferedImage read = IpFile.readAsBufferedImage(file.getPath(), "tif");
		assertArrayEquals(ImageTools.getArray16(image16()), ImageTools.getContiguousArray16(read));

		// Takes the first reader ImageIO offers for the "tif" suffix and reads the metadata in the
		// native TIFF format, whose fields carry their tag numbers.
		ImageReader reader = ImageIO.getImageReadersBySuffix("tif").next();
		try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			reader.setInput(iis);
			String tree = toText(reader.getImageMetadata(0).getAsTree("javax_imageio_tiff_image_1.0"));
			// Tag 282 is the TIFF X resolution, stored as the rational 300/1.
			assertTrue(tree, tree.contains("282:300/1"));
		}
	}

	/**
	 * Walks the tree depth first, appending a space, the number and a colon for each element with
	 * a "number" attribute, then any "value" attribute, then its children; a field numbered 282
	 * whose child has the value 300/1 thus yields " 282:300/1".
	 */
	private static String toText(org.w3c.dom.Node node) {
		StringBuilder sb = new StringBuilder();
		if (node instanceof org.w3c.dom.Element) {
			org.w3c.dom.Element e = (org.w3c.dom.Element) node;
			if (e.hasAttribute("number"))
				sb.append(' ').append(e.getAttribute("number")).append(':');
			if (e.hasAttribute("value"))
				sb.append(e.getAttribute("value"));
		}
		for (org.w3c.dom.Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
			sb.append(toText(c));
		return sb.toString();
	}
}
