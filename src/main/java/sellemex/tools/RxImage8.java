package sellemex.tools;

import java.awt.image.BufferedImage;

/**
 * An 8-bit image with direct access to its pixel array; rows are scanlineStride apart.
 */
public class RxImage8 extends RxImage {

	/** pixel array of the encapsulated BufferedImage */
	public byte[] arrImage;

	public RxImage8(BufferedImage bufimage) {
		super(bufimage);
		// Rows are scanlineStride bytes apart, which may exceed the width, so index a pixel as y *
		// scanlineStride + x.
		arrImage = ImageTools.getArray8(bufimage);
	}
}
