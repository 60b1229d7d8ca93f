package sellemex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class HistogramTest {

	/** Mean of the 5x5 box around (x, y) in band 0. */
	private static double mean(BufferedImage image, int x, int y) {
		int[] s = image.getRaster().getSamples(x - 2, y - 2, 5, 5, 0, (int[]) null);
		double sum = 0;
		for (int v : s)
			sum += v;
		return sum / s.length;
	}

	/** Optimal contrast on 12-bit data brings the area around the point to mid gray. */
	@Test
	public void optimizeContrast16CentresReferenceArea() {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_USHORT_GRAY);
		short[] data = ImageTools.getArray16(image);
		for (int i = 0; i < data.length; i++)
			data[i] = (short) (300 + (i % 40) * 20);

		BufferedImage result = Histogram.getOptimizeContrastImage(image, 16, new Point(10, 15));

		assertNotSame(image, result);
		assertEquals(500, image.getRaster().getSample(10, 15, 0));
		assertEquals(4095 / 2, mean(result, 10, 15), 20.0);
	}

	/** Optimal contrast on full 16-bit data, above 4095, brings the area around the point to mid gray. */
	@Test
	public void optimizeContrast16OnFull16BitData() {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_USHORT_GRAY);
		short[] data = ImageTools.getArray16(image);
		for (int i = 0; i < data.length; i++)
			data[i] = (short) (3000 + (i % 40) * 1000);

		BufferedImage result = Histogram.getOptimizeContrastImage(image, 16, new Point(10, 15));

		assertEquals(65535 / 2, mean(result, 10, 15), 300.0);
	}

	/** A 12-bit histogram with a million counts in each of bins 2999 and 3000 reaches half its mass at bin 2999. */
	@Test
	public void massPointOfLargeHighBins() {
		int[] histogram = new int[4096];
		histogram[2999] = histogram[3000] = 1000000;
		assertEquals(2999, Histogram.getHistogramMassPoint(histogram));
	}

	/** A 256-bin histogram of data with values above 255 counts the values that fit its bins. */
	@Test
	public void histogramOf256BinsSkipsLargerValues() {
		int[] histogram = Histogram.getHistogram(new short[][] {{10, 300}}, 256, 0, 255);
		assertEquals(1, histogram[10]);
	}

	/** On a colour image the luminance around the point is brought to mid gray. */
	@Test
	public void optimizeContrast24WorksOnLuminance() {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 40; x++) {
				int v = 20 + x * 3;
				image.setRGB(x, y, (v << 16) | (v << 8) | v);
			}

		BufferedImage result = Histogram.getOptimizeContrastImage(image, 24, new Point(10, 15));

		assertEquals(24, ImageTools.getBitDepth(result));
		assertEquals(255 / 2, mean(result, 10, 15), 6.0);
	}
}
