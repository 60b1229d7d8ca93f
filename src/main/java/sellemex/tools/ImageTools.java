package sellemex.tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import solmetra.types.CPatient;

/**
 * Static helpers for BufferedImage rasters: pixel array access, creation, copying, scaling,
 * conversion, encoding and grouping of image lists.
 */
public final class ImageTools {

	private ImageTools() {
	}

	// ---------------------------------------------------------------------------------------
	// image properties
	// ---------------------------------------------------------------------------------------

	/**
	 * Bits per pixel of the colour model: 8 for 8-bit gray, 12 or 16 for 12/16-bit gray, 24 for
	 * RGB, 32 for ARGB.
	 */
	public static int getBitDepth(BufferedImage image) {
		return image.getColorModel().getPixelSize();
	}

	public static int getNumberOfBands(BufferedImage image) {
		return image.getRaster().getNumBands();
	}

	/**
	 * Distance in array elements between the starts of two rows of the image's data array.
	 */
	public static int getScanlineStride(BufferedImage image) {
		SampleModel sm = image.getRaster().getSampleModel();
		if (sm instanceof ComponentSampleModel)
			return ((ComponentSampleModel) sm).getScanlineStride();
		if (sm instanceof SinglePixelPackedSampleModel)
			return ((SinglePixelPackedSampleModel) sm).getScanlineStride();
		if (sm instanceof MultiPixelPackedSampleModel)
			return ((MultiPixelPackedSampleModel) sm).getScanlineStride();
		return image.getWidth();
	}

	// ---------------------------------------------------------------------------------------
	// pixel arrays
	// ---------------------------------------------------------------------------------------

	/** The byte array behind the image, or null when its data is not bytes. */
	public static byte[] getArray8(BufferedImage image) {
		DataBuffer db = image.getRaster().getDataBuffer();
		if (db instanceof DataBufferByte)
			return ((DataBufferByte) db).getData();
		return null;
	}

	/** The 16-bit array behind the image, or null when its data is not 16-bit. */
	public static short[] getArray16(BufferedImage image) {
		return getArray16(image.getRaster().getDataBuffer());
	}

	/** The 16-bit array of the data buffer, or null when it holds no 16-bit data. */
	public static short[] getArray16(DataBuffer db) {
		if (db instanceof DataBufferUShort)
			return ((DataBufferUShort) db).getData();
		if (db instanceof DataBufferShort)
			return ((DataBufferShort) db).getData();
		return null;
	}

	/** The packed RGB int array behind the image, or null when its data is not ints. */
	public static int[] getArray24(BufferedImage image) {
		DataBuffer db = image.getRaster().getDataBuffer();
		if (db instanceof DataBufferInt)
			return ((DataBufferInt) db).getData();
		return null;
	}

	/**
	 * True when the raster's data array holds exactly its pixels, row after row, with no gaps and
	 * no offset, so that pixel (x, y) is element (y * width + x) * bands.
	 */
	private static boolean isContiguous(Raster raster) {
		SampleModel sm = raster.getSampleModel();
		if (!(sm instanceof ComponentSampleModel))
			return false;
		ComponentSampleModel csm = (ComponentSampleModel) sm;
		int bands = csm.getNumBands();
		if (raster.getDataBuffer().getNumBanks() != 1 || csm.getPixelStride() != bands
				|| csm.getScanlineStride() != raster.getWidth() * bands)
			return false;
		if (raster.getSampleModelTranslateX() != 0 || raster.getSampleModelTranslateY() != 0
				|| raster.getDataBuffer().getOffset() != 0)
			return false;
		return raster.getDataBuffer().getSize() == raster.getWidth() * raster.getHeight() * bands;
	}

	/**
	 * The image's 8-bit samples as one row-after-row array. When the image's own array has that
	 * layout it is returned, so writing into it changes the image; otherwise a copy is returned.
	 */
	public static byte[] getContiguousArray8(BufferedImage image) {
		WritableRaster raster = image.getRaster();
		if (raster.getDataBuffer() instanceof DataBufferByte && isContiguous(raster))
			return ((DataBufferByte) raster.getDataBuffer()).getData();
		return toBytes(raster);
	}

	/**
	 * The image's 16-bit samples as one row-after-row array; the image's own array when it has
	 * that layout, otherwise a copy.
	 */
	public static short[] getContiguousArray16(BufferedImage image) {
		WritableRaster raster = image.getRaster();
		if (getArray16(raster.getDataBuffer()) != null && isContiguous(raster))
			return getArray16(raster.getDataBuffer());
		int[] samples = raster.getPixels(0, 0, raster.getWidth(), raster.getHeight(), (int[]) null);
		short[] data = new short[samples.length];
		for (int i = 0; i < samples.length; i++)
			data[i] = (short) samples[i];
		return data;
	}

	/**
	 * The 3-byte colour samples of the image, three bytes a pixel, row after row; the image's own
	 * array when it has that layout, otherwise a copy.
	 */
	public static byte[] getContiguousArray24(BufferedImage image) {
		return getContiguousArray8(image);
	}

	private static byte[] toBytes(Raster raster) {
		int[] samples = raster.getPixels(0, 0, raster.getWidth(), raster.getHeight(), (int[]) null);
		byte[] data = new byte[samples.length];
		for (int i = 0; i < samples.length; i++)
			data[i] = (byte) samples[i];
		return data;
	}

	// ---------------------------------------------------------------------------------------
	// creation and copies
	// ---------------------------------------------------------------------------------------

	/** A new empty image of the same size and pixel layout. */
	public static BufferedImage createCompatibleImage(BufferedImage image) {
		return createCompatibleImage(image, image.getWidth(), image.getHeight());
	}

	/** A new empty image of the given size with the pixel layout of image. */
	public static BufferedImage createCompatibleImage(BufferedImage image, int width, int height) {
		ColorModel cm = image.getColorModel();
		WritableRaster raster = image.getRaster().createCompatibleWritableRaster(width, height);
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
	}

	/** A copy of the image with its own pixel data. */
	public static BufferedImage deepCopy(BufferedImage image) {
		BufferedImage copy = createCompatibleImage(image);
		copy.getRaster().setDataElements(0, 0, image.getRaster());
		return copy;
	}

	/**
	 * A gray image of the given depth: 8 bits or less gives 8-bit gray, 16 gives 16-bit gray,
	 * other depths a 16-bit array whose colour model spans that many bits (12 bits: 4095 is
	 * white).
	 */
	public static BufferedImage createGrayscaleImage(int width, int height, int bits) {
		if (bits <= 8)
			return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		if (bits == 16)
			return new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
				new int[] { bits }, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_USHORT);
		return new BufferedImage(cm, cm.createCompatibleWritableRaster(width, height), false, null);
	}

	/** An 8-bit gray image on the given array (not copied), row after row. */
	public static BufferedImage createGrayscaleImage(int width, int height, byte[] data) {
		DataBufferByte db = new DataBufferByte(data, data.length);
		WritableRaster raster = Raster.createInterleavedRaster(db, width, height, width, 1,
				new int[] { 0 }, null);
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
				new int[] { 8 }, false, true, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
		return new BufferedImage(cm, raster, false, null);
	}

	/** A 16-bit gray image holding a copy of the data, row after row. */
	public static BufferedImage createGrayscaleImage16(int width, int height, short[] data) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		System.arraycopy(data, 0, getArray16(image), 0, width * height);
		return image;
	}

	/**
	 * An 8-bit gray view of unsigned 16-bit data, the data's range stretched to 0..255; null when
	 * the data holds less than one image.
	 */
	public static BufferedImage createGrayscaleImage3(int width, int height, short[] data) {
		int size = width * height;
		if (data == null || size <= 0 || data.length < size)
			return null;
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < size; i++) {
			min = Math.min(min, data[i] & 0xffff);
			max = Math.max(max, data[i] & 0xffff);
		}
		double range = Math.max(1, max - min);
		byte[] gray = new byte[size];
		for (int i = 0; i < size; i++)
			gray[i] = (byte) (((data[i] & 0xffff) - min) * 255.0 / range + 0.5);
		return createGrayscaleImage(width, height, gray);
	}

	/**
	 * Copies the pixels of src into dst (a new compatible image when dst is null) and returns
	 * dst. 8-bit and 12/16-bit images are copied element by element, other depths sample by
	 * sample.
	 */
	public static BufferedImage copyImageData(BufferedImage src, BufferedImage dst, int bitsPerPixel) {
		if (dst == null)
			dst = createCompatibleImage(src);
		if (bitsPerPixel == 8)
			copyImageData8(src, dst);
		else if (bitsPerPixel == 12 || bitsPerPixel == 16)
			copyImageData16(src, dst);
		else
			dst.getRaster().setRect(src.getRaster());
		return dst;
	}

	/** Copies the 8-bit pixels of src into dst; each keeps its own row layout. */
	public static void copyImageData8(BufferedImage src, BufferedImage dst) {
		dst.getRaster().setDataElements(0, 0, src.getRaster());
	}

	/** Copies the 16-bit pixels of src into dst; each keeps its own row layout. */
	public static void copyImageData16(BufferedImage src, BufferedImage dst) {
		dst.getRaster().setDataElements(0, 0, src.getRaster());
	}

	/**
	 * The part of the image between the two corners (any order), limited to the image; with copy
	 * the part has its own pixel data, otherwise it shares the image's.
	 */
	public static BufferedImage cropImage(BufferedImage image, int x1, int y1, int x2, int y2, boolean copy) {
		int x = Math.max(0, Math.min(x1, x2));
		int y = Math.max(0, Math.min(y1, y2));
		int w = Math.min(image.getWidth(), Math.max(x1, x2)) - x;
		int h = Math.min(image.getHeight(), Math.max(y1, y2)) - y;
		BufferedImage part = image.getSubimage(x, y, w, h);
		return copy ? deepCopy(part) : part;
	}

	/** An ARGB image painted with the icon. */
	public static BufferedImage iconToBufferedImage(Icon icon) {
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return image;
	}

	// ---------------------------------------------------------------------------------------
	// pixel operations
	// ---------------------------------------------------------------------------------------

	/**
	 * The image scaled by the factor, using the AffineTransformOp interpolation type (1 nearest
	 * neighbour, 2 bilinear, 3 bicubic); the result has the pixel layout of the source.
	 */
	public static BufferedImage scaleImage(BufferedImage image, double scale, int interpolationType) {
		int w = Math.max(1, (int) (image.getWidth() * scale + 0.5));
		int h = Math.max(1, (int) (image.getHeight() * scale + 0.5));
		AffineTransformOp op = new AffineTransformOp(
				AffineTransform.getScaleInstance((double) w / image.getWidth(), (double) h / image.getHeight()),
				interpolationType);
		BufferedImage dst = createCompatibleImage(image, w, h);
		op.filter(image, dst);
		return dst;
	}

	/** An ARGB image of the given size with the image drawn into it, smoothly scaled. */
	public static BufferedImage resizeImage(Image image, int width, int height) {
		BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return dst;
	}

	/**
	 * A negative of the image: each colour sample becomes the top of its range minus the sample
	 * (4095 - v for 12-bit gray); alpha is kept.
	 */
	public static BufferedImage invertImage(BufferedImage image) {
		BufferedImage dst = deepCopy(image);
		WritableRaster raster = dst.getRaster();
		ColorModel cm = image.getColorModel();
		int colorBands = cm.getNumColorComponents();
		int w = raster.getWidth();
		int h = raster.getHeight();
		int[] samples = null;
		for (int b = 0; b < colorBands && b < raster.getNumBands(); b++) {
			int max = (1 << cm.getComponentSize(b)) - 1;
			samples = raster.getSamples(0, 0, w, h, b, samples);
			for (int i = 0; i < samples.length; i++)
				samples[i] = max - samples[i];
			raster.setSamples(0, 0, w, h, b, samples);
		}
		return dst;
	}

	/**
	 * An 8-bit gray display copy of a 16-bit gray image: 16-bit data is shifted down by 8 bits,
	 * 12-bit data (a 12-bit colour model, or 16-bit data whose maximum is at most 4095) by 4.
	 */
	public static BufferedImage scale16to8(BufferedImage image) {
		Raster raster = image.getRaster();
		int w = raster.getWidth();
		int h = raster.getHeight();
		int[] samples = raster.getSamples(0, 0, w, h, 0, (int[]) null);
		int bits = image.getColorModel().getComponentSize(0);
		if (bits == 16) {
			int max = 0;
			for (int v : samples)
				max = Math.max(max, v);
			if (max <= 4095)
				bits = 12;
		}
		int shift = Math.max(0, bits - 8);
		byte[] gray = new byte[w * h];
		for (int i = 0; i < gray.length; i++)
			gray[i] = (byte) Math.min(255, samples[i] >> shift);
		return createGrayscaleImage(w, h, gray);
	}

	/**
	 * Images with an indexed colour model get a component one: 8-bit gray when every palette
	 * entry is gray, RGB (ARGB with transparency) otherwise. Other images are returned as they
	 * are.
	 */
	public static BufferedImage changeIndexToComponentCM(BufferedImage image) {
		if (image == null || !(image.getColorModel() instanceof IndexColorModel))
			return image;
		IndexColorModel icm = (IndexColorModel) image.getColorModel();
		int size = icm.getMapSize();
		boolean gray = !icm.hasAlpha();
		for (int i = 0; i < size && gray; i++)
			gray = icm.getRed(i) == icm.getGreen(i) && icm.getGreen(i) == icm.getBlue(i);
		if (!gray)
			return icm.convertToIntDiscrete(image.getRaster(), false);
		int w = image.getWidth();
		int h = image.getHeight();
		int[] index = image.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
		byte[] data = new byte[w * h];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) icm.getRed(index[i]);
		return createGrayscaleImage(w, h, data);
	}

	/**
	 * Splits a colour image into three 8-bit gray images: luminance Y and the chroma U and V
	 * (offset by 128).
	 */
	public static BufferedImage[] convertToYUV(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		byte[] y = new byte[w * h];
		byte[] u = new byte[w * h];
		byte[] v = new byte[w * h];
		int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
		for (int i = 0; i < rgb.length; i++) {
			int r = (rgb[i] >> 16) & 0xff;
			int g = (rgb[i] >> 8) & 0xff;
			int b = rgb[i] & 0xff;
			y[i] = (byte) clamp8(0.299 * r + 0.587 * g + 0.114 * b);
			u[i] = (byte) clamp8(-0.169 * r - 0.331 * g + 0.5 * b + 128.0);
			v[i] = (byte) clamp8(0.5 * r - 0.419 * g - 0.081 * b + 128.0);
		}
		return new BufferedImage[] { createGrayscaleImage(w, h, y), createGrayscaleImage(w, h, u),
				createGrayscaleImage(w, h, v) };
	}

	/** Joins Y, U and V gray images (as made by convertToYUV) into an RGB image. */
	public static BufferedImage convertFromYUV(BufferedImage imageY, BufferedImage imageU, BufferedImage imageV) {
		int w = imageY.getWidth();
		int h = imageY.getHeight();
		int[] y = imageY.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
		int[] u = imageU.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
		int[] v = imageV.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++) {
			double cu = u[i] - 128.0;
			double cv = v[i] - 128.0;
			int r = clamp8(y[i] + 1.402 * cv);
			int g = clamp8(y[i] - 0.344 * cu - 0.714 * cv);
			int b = clamp8(y[i] + 1.772 * cu);
			rgb[i] = (r << 16) | (g << 8) | b;
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, rgb, 0, w);
		return image;
	}

	private static int clamp8(double value) {
		return (int) Math.max(0.0, Math.min(255.0, value + 0.5));
	}

	/**
	 * The gray values along the line from (x1, y1) to (x2, y2) as a one-row image of the source's
	 * pixel layout, one sample for each step of the longer axis; null when the points coincide or
	 * the line leaves the image.
	 */
	public static BufferedImage getProfileFromImage(BufferedImage image, int x1, int y1, int x2, int y2) {
		if (image == null)
			return null;
		int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
		if (steps == 0)
			return null;
		Raster src = image.getRaster();
		if (!src.getBounds().contains(x1, y1) || !src.getBounds().contains(x2, y2))
			return null;
		BufferedImage profile = createCompatibleImage(image, steps + 1, 1);
		WritableRaster dst = profile.getRaster();
		Object pixel = null;
		for (int i = 0; i <= steps; i++) {
			int x = (int) Math.round(x1 + (double) (x2 - x1) * i / steps);
			int y = (int) Math.round(y1 + (double) (y2 - y1) * i / steps);
			pixel = src.getDataElements(x, y, pixel);
			dst.setDataElements(i, 0, pixel);
		}
		return profile;
	}

	/**
	 * Each pixel of a width x height array becomes the maximum of the size x size window around
	 * it (limited to the array); returns a new array.
	 */
	public static short[] maxFiltering(short[] image, int size, int width, int height) {
		int before = size / 2;
		int after = size - 1 - before;
		short[] rows = new short[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				short max = Short.MIN_VALUE;
				for (int k = Math.max(0, x - before); k <= Math.min(width - 1, x + after); k++)
					max = (short) Math.max(max, image[y * width + k]);
				rows[y * width + x] = max;
			}
		}
		short[] result = new short[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				short max = Short.MIN_VALUE;
				for (int k = Math.max(0, y - before); k <= Math.min(height - 1, y + after); k++)
					max = (short) Math.max(max, rows[k * width + x]);
				result[y * width + x] = max;
			}
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------
	// files and byte arrays
	// ---------------------------------------------------------------------------------------

	/** The image encoded in the format (tif, jpg, bmp or png). */
	public static byte[] getImageAsByteArr(BufferedImage image, String format) throws Exception {
		return IpFile.writeImageToArray(image, format);
	}

	/**
	 * Decodes an encoded image; with a null format any reader that knows the data is used.
	 * Returns null when the data cannot be decoded.
	 */
	public static BufferedImage loadFromByteArr(byte[] arrImage, String format) {
		try {
			if (format == null)
				return changeIndexToComponentCM(ImageIO.read(new ByteArrayInputStream(arrImage)));
			return IpFile.readAsBufferedImage(arrImage, format);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("ImageTools:loadFromByteArr: " + e.getMessage());
			return null;
		}
	}

	/** Writes the image to the file in the format (an ImageIO format name such as tif or png). */
	public static void writeImage(BufferedImage image, String fileName, String format) throws Exception {
		if (!ImageIO.write(image, format, new File(fileName)))
			throw new IOException("No writer for format " + format + ": " + fileName);
	}

	/**
	 * Reads a JPEG (also 12-bit) with the native imageProJ library; null when the library or the
	 * file cannot be read.
	 */
	public static BufferedImage readJpegWithImageProJ(String fileName) {
		try {
			return new ImageProJ().readJpegBuffImage(fileName);
		} catch (Throwable t) {
			RxLogWriter.writeLogMsg("ImageTools:readJpegWithImageProJ: " + fileName + ": " + t);
			return null;
		}
	}

	/**
	 * Encodes one picture of an image as PNG. The picture is frame nFrame of the raw volume
	 * (averaged with the neighbouring frames, aveFrames in all) when there is one, else the
	 * encoded image arrImage, else the file fileName. With scale the picture is fitted into
	 * thumb (a stack gets an outline of a second image behind it) and thumb is encoded; mirror
	 * flips the picture left to right. Returns null when there is no picture.
	 */
	public static byte[] readAndScaleImage(String fileName, byte[] arrImage, RawImage rawImage, int nFrame,
			BufferedImage thumb, boolean mirror, boolean stack, boolean scale, int aveFrames) {
		try {
			BufferedImage image = null;
			if (rawImage != null) {
				image = scale16to8(averageFrames(rawImage, nFrame, aveFrames));
			} else if (arrImage != null) {
				image = changeIndexToComponentCM(ImageIO.read(new ByteArrayInputStream(arrImage)));
			} else if (fileName != null) {
				image = changeIndexToComponentCM(ImageIO.read(new File(fileName)));
			}
			if (image == null)
				return null;
			if (mirror) {
				AffineTransform flip = new AffineTransform(-1, 0, 0, 1, image.getWidth(), 0);
				image = new AffineTransformOp(flip, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, null);
			}
			BufferedImage out = image;
			if (scale) {
				int tw = thumb.getWidth();
				int th = thumb.getHeight();
				int inset = stack ? 4 : 0;
				double factor = Math.min((double) (tw - inset) / image.getWidth(),
						(double) (th - inset) / image.getHeight());
				int w = (int) (image.getWidth() * factor);
				int h = (int) (image.getHeight() * factor);
				int x = (tw - inset - w) / 2;
				int y = (th - h + inset) / 2;
				Graphics2D g = thumb.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				if (stack) {
					g.setColor(Color.GRAY);
					g.setStroke(new BasicStroke(1.0f));
					g.drawRect(x + inset, y - inset, w - 1, h - 1);
				}
				g.drawImage(image, x, y, w, h, null);
				g.dispose();
				out = thumb;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(out, "png", bos);
			return bos.toByteArray();
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("ImageTools:readAndScaleImage: " + e.getMessage());
			return null;
		}
	}

	/** 16-bit gray image of the mean of aveFrames frames centred on nFrame. */
	private static BufferedImage averageFrames(RawImage rawImage, int nFrame, int aveFrames) {
		int w = rawImage.getWidth();
		int h = rawImage.getHeight();
		int first = Math.max(0, nFrame - (aveFrames - 1) / 2);
		int last = Math.min(rawImage.getNumFrames() - 1, first + Math.max(1, aveFrames) - 1);
		int[] sum = new int[w * h];
		short[] frame = new short[w * h];
		for (int f = first; f <= last; f++) {
			rawImage.getFrame16(f, frame);
			for (int i = 0; i < sum.length; i++)
				sum[i] += frame[i] & 0xffff;
		}
		int count = last - first + 1;
		for (int i = 0; i < sum.length; i++)
			frame[i] = (short) (sum[i] / count);
		return createGrayscaleImage16(w, h, frame);
	}

	// ---------------------------------------------------------------------------------------
	// image lists
	// ---------------------------------------------------------------------------------------

	public static LinkedList<CImage> extractCImagesFromCDecodedImage(List<CDecodedImage> cdimages) {
		LinkedList<CImage> cimages = new LinkedList<CImage>();
		for (CDecodedImage cdimage : cdimages)
			cimages.add(cdimage.getCImage());
		return cimages;
	}

	public static LinkedList<ImageInfo> extractImageInfosFromCImage(List<CImage> cimages) {
		LinkedList<ImageInfo> infos = new LinkedList<ImageInfo>();
		for (CImage cimage : cimages)
			infos.add(cimage.getImageInfo());
		return infos;
	}

	/**
	 * Groups the images by their SmartPan stack UID (attribute 171); images outside any stack go
	 * under notStackedKey.
	 */
	public static HashMap<String, ArrayList<CImage>> groupStackImages(List<CImage> cimages, String notStackedKey) {
		HashMap<String, ArrayList<CImage>> stacks = new HashMap<String, ArrayList<CImage>>();
		for (CImage cimage : cimages) {
			String uid = cimage.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
			String key = uid != null ? uid : notStackedKey;
			ArrayList<CImage> stack = stacks.get(key);
			if (stack == null) {
				stack = new ArrayList<CImage>();
				stacks.put(key, stack);
			}
			stack.add(cimage);
		}
		return stacks;
	}

	/**
	 * The list with only the first image of each SmartPan stack (attribute 171); images outside
	 * stacks are all kept, in their order.
	 */
	public static LinkedList<CImage> keepOnlySingleImageFromStacks(List<CImage> cimages) {
		LinkedList<CImage> result = new LinkedList<CImage>();
		HashSet<String> seen = new HashSet<String>();
		for (CImage cimage : cimages) {
			String uid = cimage.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
			if (uid == null || seen.add(uid))
				result.add(cimage);
		}
		return result;
	}

	/**
	 * Joins single-frame CT slices into one multi-frame CT image (sub type 1) whose raw volume
	 * holds the slices ordered by their z coordinate, ascending. Info, parameters and attributes
	 * come from the first slice; the patient, when given, owns the image.
	 */
	public static CImage createMFCImageFromSingleFrames(LinkedList<CDecodedImage> cdimages, CPatient cpatient)
			throws Exception {
		ArrayList<CDecodedImage> slices = new ArrayList<CDecodedImage>(cdimages);
		Collections.sort(slices, new CDecodedImageZComparator(true));
		BufferedImage firstImage = slices.get(0).getOrigImage();
		int width = firstImage.getWidth();
		int height = firstImage.getHeight();
		short[][] data = new short[slices.size()][];
		for (int n = 0; n < slices.size(); n++) {
			BufferedImage slice = slices.get(n).getOrigImage();
			if (slice == null || slice.getWidth() != width || slice.getHeight() != height)
				throw new Exception("Slice " + n + " does not match the size " + width + "x" + height);
			int[] samples = slice.getRaster().getSamples(0, 0, width, height, 0, (int[]) null);
			data[n] = new short[samples.length];
			for (int i = 0; i < samples.length; i++)
				data[n][i] = (short) samples[i];
		}
		CImage first = slices.get(0).getCImage();
		ImageInfo imageInfo = new ImageInfo(first.getImageInfo());
		imageInfo.setImageSubType(CImage.IST_3D_IMAGE);
		if (cpatient != null)
			imageInfo.setPatientID(cpatient.getPersonID());
		LinkedList<ImageParam> params = first.getImageParams() != null
				? new LinkedList<ImageParam>(first.getImageParams()) : null;
		LinkedList<ImageAttrib> attribs = first.getAttributes() != null
				? new LinkedList<ImageAttrib>(first.getAttributes()) : null;
		CImage cimage = new CImage(imageInfo, params, attribs);
		cimage.setRawImage(new RawImage(width, height, slices.size(), data, null));
		return cimage;
	}

	/**
	 * Adds the automatic processing of a capture, set by global settings: a 3x3 median filter
	 * when despeckling is on, a levels operation with the set gamma when it differs from 1, and
	 * an unsharp mask with the set radius and amount when sharpening is on.
	 */
	public static void addPreprocessOp(CImage cimage, int gammaKey, int sharpenKey, int radiusKey,
			int amountKey, int despeckleKey) {
		if (RxSettings.getGN(despeckleKey, 0) != 0)
			cimage.addImageOp(new CImageOp(CImageOp.OP_MEDIAN));
		double gamma = RxSettings.getGD(gammaKey, CImageOp.GAMMA_DEFAULT);
		if (gamma != CImageOp.GAMMA_DEFAULT) {
			CImageOp levels = new CImageOp(CImageOp.OP_LEVELS);
			levels.setGamma(gamma);
			cimage.addImageOp(levels);
		}
		if (RxSettings.getGN(sharpenKey, 0) != 0) {
			CImageOp sharpen = new CImageOp(CImageOp.OP_UNSHARP_MASK);
			sharpen.setFilterRadius(RxSettings.getGN(radiusKey, (int) CImageOp.MIN_RADIUS));
			sharpen.setFilterAmount(RxSettings.getGD(amountKey, CImageOp.MIN_AMOUNT));
			cimage.addImageOp(sharpen);
		}
	}
}
