package cyrerex;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Reads a PNG stream: the header gives width, height and colour type at once, and decode writes
 * the pixels into a caller's buffer in the asked byte order. Used by ImageFactory.FastImageIcon.
 */
public class PNGDecoder {

	/** Byte order of one decoded pixel. */
	public static final class Format {
		/**
		 * No other instances exist, so formats are compared by identity.
		 */
		private Format() {
		}
	}

	/** Four bytes a pixel: alpha, blue, green, red (the layout of TYPE_4BYTE_ABGR). */
	public static final Format ABGR = new Format();

	private static final byte[] SIGNATURE = { (byte) 137, 80, 78, 71, 13, 10, 26, 10 };

	private final byte[] data;
	private final int width;
	private final int height;
	private final int colorType;

	public PNGDecoder(InputStream input) throws IOException {
		// The whole stream is buffered so the header is read now and the pixels decoded later;
		// input is not closed here.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = input.read(b)) != -1) {
			bytes.write(b, 0, n);
		}
		data = bytes.toByteArray();
		// signature (8), IHDR length (4), "IHDR" (4), width (4), height (4), depth (1), colour type (1)
		if (data.length < 26) {
			throw new IOException("Not a PNG stream");
		}
		for (int i = 0; i < SIGNATURE.length; i++) {
			if (data[i] != SIGNATURE[i]) {
				throw new IOException("Not a PNG stream");
			}
		}
		// The first chunk's type sits at bytes 12 to 15, after its length.
		if (data[12] != 'I' || data[13] != 'H' || data[14] != 'D' || data[15] != 'R') {
			throw new IOException("PNG stream has no IHDR chunk");
		}
		width = readInt(16);
		height = readInt(20);
		// Byte 24, the bit depth, is skipped.
		colorType = data[25] & 0xFF;
	}

	/**
	 * Big-endian: bytes 00 00 01 40 read as 320.
	 */
	private int readInt(int off) {
		return ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16) | ((data[off + 2] & 0xFF) << 8)
				| (data[off + 3] & 0xFF);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** True for truecolour images (colour type 2, or 6 with alpha). */
	public boolean isRGB() {
		return colorType == 2 || colorType == 6;
	}

	/**
	 * Writes the pixels row by row into buffer, starting at its position, each row stride bytes
	 * after the previous one.
	 */
	public void decode(ByteBuffer buffer, int stride, Format fmt) throws IOException {
		if (fmt != ABGR) {
			throw new UnsupportedOperationException("Unsupported format");
		}
		// getRGB gives ARGB for every colour type, so grey and palette images come out as ABGR
		// too.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
		if (img == null) {
			throw new IOException("PNG stream can't be decoded");
		}
		int start = buffer.position();
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			img.getRGB(0, y, width, 1, row, 0, width);
			// stride must be at least width * 4 or rows overlap; the buffer is left just after the
			// last pixel.
			buffer.position(start + y * stride);
			for (int x = 0; x < width; x++) {
				int argb = row[x];
				buffer.put((byte) (argb >>> 24));
				// After alpha the low byte comes first: ARGB 0x80FF2010 is written as 80 10 20 FF.
				buffer.put((byte) argb);
				buffer.put((byte) (argb >> 8));
				buffer.put((byte) (argb >> 16));
			}
		}
	}
}
