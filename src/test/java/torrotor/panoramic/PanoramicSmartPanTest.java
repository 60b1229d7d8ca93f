package torrotor.panoramic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The panoramic autofocus: per pixel the sharpest of several layers. */
public class PanoramicSmartPanTest {

	/** Left half detailed in layer 0, right half in layer 2; layer 1 is flat everywhere. */
	@Test
	public void eachPixelTakesTheLayerWhereItIsSharp() {
		int w = 60, h = 20;
		short[][] layers = new short[3][w * h];
		for (int i = 0; i < w * h; i++) {
			int x = i % w, y = i / w;
			// A checkerboard of 0 and 400 has the same mean as the flat 200, but it is sharp.
			short detail = (short) (((x + y) % 2) * 400);
			layers[0][i] = x < w / 2 ? detail : 200;
			layers[1][i] = 200;
			layers[2][i] = x < w / 2 ? 200 : detail;
		}
		PanoramicSmartPan smartPan = new PanoramicSmartPan(3);
		for (int l = 0; l < 3; l++)
			smartPan.setLayerData(layers[l], l, w, h);
		smartPan.setPixelSize(0.5);
		smartPan.findOptimalLayer();

		double[] index = smartPan.getLayerValues();
		assertEquals(w, smartPan.getImgWidth());
		assertEquals(h, smartPan.getImgHeigth());
		// Pixel (3, 10) lies deep in the left half, pixel (56, 10) deep in the right.
		assertEquals(0.0, index[10 * w + 3], 1e-9);
		assertEquals(2.0, index[10 * w + w - 4], 1e-9);
		// far from the border between the halves the sharp layer is taken as it is
		assertEquals(layers[0][10 * w + 3], smartPan.getImg()[10 * w + 3]);
		assertEquals(layers[2][10 * w + w - 4], smartPan.getImg()[10 * w + w - 4]);
		// At the border, x 30, the layer index falls between 0 and 2.
		assertTrue(index[10 * w + w / 2] > 0.0 && index[10 * w + w / 2] < 2.0);
	}

	/** The window helpers of the curve fit keep to the image. */
	@Test
	public void windowsAreCentredAndClippedAtTheBorder() {
		short[] data = new short[5 * 4];
		for (int i = 0; i < data.length; i++)
			data[i] = (short) i;
		// 3 x 3 around row 1, column 1: rows 0..2, columns 0..2 of a 5 wide image
		assertEquals((0 + 1 + 2 + 5 + 6 + 7 + 10 + 11 + 12) / 9.0, PanoramicSmartPan.getMean(data, 5, 4, 1, 1, 2, 2), 1e-9);
		short[] square = new short[9];
		// A 3 x 3 square centred on the corner pixel: the five cells outside the image come back
		// as 0, and the rest are pixels 0, 1, 5 and 6.
		PanoramicSmartPan.getNeighboursSquare(data, square, 0, 0, 2, 4, 5);
		assertArrayEquals(new short[] { 0, 0, 0, 0, 0, 1, 0, 5, 6 }, square);
	}
}
