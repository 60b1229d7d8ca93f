/*
 * Tests image operations applied through CDecodedImage.addImageOp on small synthetic images:
 * levels on 12-bit gray and colour, unsharp mask, local contrast, median, ceph wedge and invert.
 * Each test wraps a BufferedImage in a CDecodedImage, adds one CImageOp and reads band 0 of
 * getImage through sample. Some cases also check that getOrigImage or the source raster still
 * holds the old values, so the result must be a separate image.
 */
package sellemex.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import sellemex.tools.ImageTools;
import sellemex.typesg.ImageInfo;

/** Image operations as the image windows apply them: CDecodedImage.addImageOp. */
public class CDecodedImageOpsTest {

	/**
	 * With no bytes given, the image is set directly and no decode step runs.
	 */
	private static CDecodedImage decoded(BufferedImage image) {
		CDecodedImage cdimage = new CDecodedImage(new ImageInfo(), null);
		cdimage.setImage(image);
		return cdimage;
	}

	/** 12-bit gray image; value(x, y) from the function. */
	private static BufferedImage gray16(int w, int h, java.util.function.IntBinaryOperator value) {
		// TYPE_USHORT_GRAY holds up to 65535, but the values used here stay within 12 bits.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.getRaster().setSample(x, y, 0, value.applyAsInt(x, y));
		return image;
	}

	/**
	 * Reads the processed image, not the original.
	 */
	private static int sample(CDecodedImage cdimage, int x, int y) {
		return cdimage.getImage().getRaster().getSample(x, y, 0);
	}

	@Test
	public void levelsStretch12BitRange() {
		// The three pixels hold 1000, 2000 and 3000.
		CDecodedImage cdimage = decoded(gray16(3, 1, (x, y) -> 1000 + x * 1000));
		CImageOp op = new CImageOp(CImageOp.OP_LEVELS);
		op.setMinVal(1000);
		op.setMaxVal(3000);
		op.setGamma(1.0);
		// With min 1000, max 3000 and gamma 1, the value 2000 maps to (2000 - 1000) / (3000 -
		// 1000) * 4095 = 2047.5, hence 2048 within 2; 1000 becomes 0 and 3000 becomes 4095.
		cdimage.addImageOp(op, false);

		assertEquals(0, sample(cdimage, 0, 0));
		assertEquals(2048, sample(cdimage, 1, 0), 2);
		assertEquals(4095, sample(cdimage, 2, 0));
		// The original keeps 2000, so the levels op did not write into it.
		assertEquals(2000, cdimage.getOrigImage().getRaster().getSample(1, 0, 0));
	}

	@Test
	public void levelsOnColourImage() {
		BufferedImage rgb = new BufferedImage(2, 1, BufferedImage.TYPE_3BYTE_BGR);
		rgb.setRGB(0, 0, 0x406080);
		rgb.setRGB(1, 0, 0xc0c0c0);
		CDecodedImage cdimage = decoded(rgb);
		CImageOp op = new CImageOp(CImageOp.OP_LEVELS);
		op.setMinVal(64);
		op.setMaxVal(192);
		op.setGamma(1.0);
		cdimage.addImageOp(op, false);

		assertEquals(0x0040ff, cdimage.getImage().getRGB(0, 0) & 0xffffff, 0x010101);
		// All three channels of 0xc0c0c0 are 192, the maximum, so this pixel becomes white.
		assertEquals(0xffffff, cdimage.getImage().getRGB(1, 0) & 0xffffff);
	}

	@Test
	public void unsharpMaskOvershootsAtEdge() {
		// The step from 1000 to 2000 lies between columns 9 and 10.
		CDecodedImage cdimage = decoded(gray16(20, 20, (x, y) -> x < 10 ? 1000 : 2000));
		CImageOp op = new CImageOp(CImageOp.OP_UNSHARP_MASK);
		op.setFilterRadius(2);
		op.setFilterAmount(2.0);
		cdimage.addImageOp(op, false);

		// On each side of the edge the mask pushes values beyond the step, while columns 2 and 17,
		// far from the radius of 2, stay within 5.
		assertTrue(sample(cdimage, 10, 10) > 2000);
		assertTrue(sample(cdimage, 9, 10) < 1000);
		assertEquals(1000, sample(cdimage, 2, 10), 5);
		assertEquals(2000, sample(cdimage, 17, 10), 5);
	}

	@Test
	public void localContrastSpreadsNarrowRange() {
		// The pattern is a checkerboard of 8x8 squares at 2000 and 2100; (4,4) lies in a 2000
		// square and (12,4) in a 2100 square, and their difference must grow beyond 100.
		CDecodedImage cdimage = decoded(gray16(64, 64, (x, y) -> 2000 + ((x / 8 + y / 8) % 2) * 100));
		CImageOp op = new CImageOp(CImageOp.OP_LOCAL_CONTRAST);
		op.setFilterRadius(2);
		op.setFilterAmount(3.0);
		cdimage.addImageOp(op, false);

		int dark = sample(cdimage, 4, 4);
		int bright = sample(cdimage, 12, 4);
		assertTrue(dark + " " + bright, bright - dark > 100);
	}

	@Test
	public void medianRemovesSpeck() {
		BufferedImage image = new BufferedImage(9, 9, BufferedImage.TYPE_BYTE_GRAY);
		for (int i = 0; i < 81; i++)
			image.getRaster().setSample(i % 9, i / 9, 0, 50);
		// The 9x9 image is all 50 except the centre speck of 250.
		image.getRaster().setSample(4, 4, 0, 250);
		CDecodedImage cdimage = decoded(image);
		cdimage.addImageOp(new CImageOp(CImageOp.OP_MEDIAN), false);

		assertEquals(50, sample(cdimage, 4, 4));
		// The source raster keeps its speck, so the median was written to a new image.
		assertEquals(250, image.getRaster().getSample(4, 4, 0));
	}

	/** The ceph wedge brightens the wedge columns progressively, leaving the rest as it was. */
	@Test
	public void cephWedgeBrightensTowardsWedgeEdge() {
		// A flat image at 1000, with the wedge between columns 40 and 80.
		CDecodedImage cdimage = decoded(gray16(100, 10, (x, y) -> 1000));
		CImageOp op = new CImageOp(CImageOp.OP_CEPH_FILTER);
		op.setCephWedgeLeft(40);
		op.setCephWedgeRight(80);
		op.setCephGamma(2.0);
		op.setCephLeft(false);
		cdimage.addImageOp(op, false);

		// The result keeps its 16-bit depth.
		assertEquals(16, ImageTools.getBitDepth(cdimage.getImage()));
		assertEquals(1000, sample(cdimage, 10, 5));
		assertEquals(1000, sample(cdimage, 40, 5));
		int inside = sample(cdimage, 60, 5);
		int edge = sample(cdimage, 80, 5);
		assertTrue(inside + " " + edge, 1000 < inside && inside < edge);
		// Past the wedge edge, the columns keep the value reached at the edge.
		assertEquals(edge, sample(cdimage, 95, 5));
	}

	/** An image of type 5, subtype 1 is inverted like any other. */
	@Test
	public void invertOnImageType5SubType1() {
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		CDecodedImage cdimage = new CDecodedImage(info, null);
		cdimage.setImage(gray16(2, 1, (x, y) -> x * 4095));
		cdimage.addImageOp(new CImageOp(CImageOp.OP_INVERT), false);

		// The values 0 and 4095 swap, so here the inversion spans 0 to 4095.
		assertEquals(4095, sample(cdimage, 0, 0));
		assertEquals(0, sample(cdimage, 1, 0));
	}
}
