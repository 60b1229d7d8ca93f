package obrevex;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** A raw frame of the face scanner (blue at (0,0), red at (1,1)) becomes an RGB image. */
public class BayerDemosaicTest
{
	@Test
	public void redSitesGiveRedImage()
	{
		int w = 16, h = 12;
		byte[] raw = new byte[w * h];
		// Only the red sites, at odd x and odd y, get 200. Green and blue stay 0.
		for (int y = 1; y < h; y += 2)
			for (int x = 1; x < w; x += 2)
				raw[y * w + x] = (byte)200;
		BufferedImage image = ObreVex.bayerDemosaicAHD(raw, w, h);
		// (6,5) is a green site away from the border, so its red value is interpolated.
		int rgb = image.getRGB(6, 5);
		assertEquals(200, (rgb >> 16) & 0xff);
		assertEquals(0, (rgb >> 8) & 0xff);
		assertEquals(0, rgb & 0xff);
	}
}
