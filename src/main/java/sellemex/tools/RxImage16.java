package sellemex.tools;

import java.awt.image.BufferedImage;

/**
 * A 16-bit image with direct access to its pixel array; rows are scanlineStride apart.
 */
public class RxImage16 extends RxImage {

	/** pixel array of the encapsulated BufferedImage */
	public short[] arrImage;

	public RxImage16(BufferedImage bufimage) {
		super(bufimage);
		// Rows are scanlineStride elements apart, which may exceed the width, so index a pixel as
		// y * scanlineStride + x.
		arrImage = ImageTools.getArray16(bufimage);
	}
}
