package sellemex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimFilterTest {

	/** The similarity filter evens out noise on each side of an edge and keeps the edge. */
	@Test
	public void similarityFilterSmoothsNoiseKeepsEdge() {
		int w = 40, h = 40;
		short[] src = new short[w * h];
		short[] dst = new short[w * h];
		// A fixed seed keeps the noise, and with it the mean deviation checked below, the same on
		// every run.
		java.util.Random random = new java.util.Random(7);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				src[y * w + x] = (short) ((x < 20 ? 1000 : 3000) + random.nextInt(121) - 60);

		new SimFilter().SimilarAveFilter(src, dst, w, h, 0, 5, 0, 3, false);

		double noise = 0;
		// Ten columns by thirty rows gives 300 pixels, kept five pixels clear of the border and
		// the edge.
		for (int y = 5; y < 35; y++)
			for (int x = 5; x < 15; x++)
				noise += Math.abs(dst[y * w + x] - 1000);
		assertTrue("mean deviation " + noise / 300, noise / 300 < 15);
		// Columns 18 and 21 lie on either side of the edge, and each must stay within the noise of
		// its own side.
		assertEquals(1000, dst[20 * w + 18], 60);
		assertEquals(3000, dst[20 * w + 21], 60);
	}

	/** A filter reused for a wider image filters the whole of it, as with a new cache. */
	@Test
	public void reusedFilterHandlesWiderImage() {
		SimFilter filter = new SimFilter();
		// The first call sizes the filter for 40 columns; the second call must still reach columns
		// 40 to 59.
		filter.SimilarAveFilter(new short[40 * 40], new short[40 * 40], 40, 40, 0, 5, 0, 3, false);
		int w = 60, h = 40;
		short[] src = new short[w * h];
		short[] dst = new short[w * h];
		for (int i = 0; i < src.length; i++)
			src[i] = (short) (i % w < 30 ? 1000 : 3000);

		filter.SimilarAveFilter(src, dst, w, h, 0, 5, 0, 3, false);

		// Column 50 lies past the width of the first call.
		assertEquals(1000, dst[30 * w + 10]);
		assertEquals(3000, dst[30 * w + 50]);
	}
}
