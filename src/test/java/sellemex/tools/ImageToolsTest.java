package sellemex.tools;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class ImageToolsTest {

	/** The 8-bit view of 16-bit gray data 0 and 40000 shows 0 black and 40000 white. */
	@Test
	public void grayViewOfDataAbove32767() {
		BufferedImage view = ImageTools.createGrayscaleImage3(2, 1, new short[] {0, (short) 40000});
		assertEquals(0, view.getRaster().getSample(0, 0, 0));
		assertEquals(255, view.getRaster().getSample(1, 0, 0));
	}
}
