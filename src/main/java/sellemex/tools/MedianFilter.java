/*
 * Replaces each pixel with a median of its 3x3 neighbourhood, choosing the algorithm by bit depth.
 * For 24-bit images the neighbourhood of packed 3-byte pixels is reduced to the one neighbour
 * whose colour lies closest to all the others; for 16- and 8-bit images each sample is ranked by
 * sorting and the middle value is kept. The public entry point reads the whole image as the
 * region, fetches raw arrays through helper wrappers and writes into the caller's destination.
 */
package sellemex.tools;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Simple 3x3 median filter for 8, 16 and 24 bit images
 */
public final class MedianFilter {

	private MedianFilter() {
	}

	public static BufferedImage filter(BufferedImage source,
			BufferedImage dest, int bitDepth) {

		// The region is the full source image, so every pixel is filtered and the source and
		// destination must share dimensions.
		Rectangle roi = new Rectangle(0, 0, source.getWidth(), source
				.getHeight());

		// Bit depth is supplied by the caller rather than read from the image, so it must match
		// how both images are actually stored.
		if (bitDepth == 24) {
			byte[] srcPixels = ImageTools.getContiguousArray24(source);
			byte[] dstPixels = ImageTools.getContiguousArray24(dest);
			filterPixels(source.getWidth(), source.getHeight(), srcPixels,
					dstPixels);
		} else if (bitDepth == 16) {
			RxImage16 src16 = new RxImage16(source);
			RxImage16 dest16 = new RxImage16(dest);

			medianFilter16(src16.arrImage, src16.width, src16.height,
					src16.scanlineStride, roi, dest16.arrImage,
					dest16.scanlineStride);
		} else if (bitDepth == 8) {
			RxImage8 src8 = new RxImage8(source);
			RxImage8 dest8 = new RxImage8(dest);

			medianFilter8(src8.arrImage, src8.width, src8.height,
					src8.scanlineStride, roi, dest8.arrImage,
					dest8.scanlineStride);
		}

		// Any other bit depth falls through all branches and the destination is returned
		// untouched.
		return dest;
	}

	/**
	 * Returns the index (0..8) of the neighbour with the smallest summed absolute R, G and B
	 * difference to the other eight, so the chosen colour is one that really occurs in the
	 * neighbourhood.
	 */
	private static int rgbMedian(int r[], int g[], int b[]) {
		int min = Integer.MAX_VALUE;
		int minj = 0;
		for (int i = 0; i < 9; i++) {
			int e = 0;
			for (int j = 0; j < 9; j++) {
				if (i != j) {
					int d = r[i] - r[j];
					if (d < 0)
						e -= d;
					else
						e += d;
					d = g[i] - g[j];
					if (d < 0)
						e -= d;
					else
						e += d;
					d = b[i] - b[j];
					if (d < 0)
						e -= d;
					else
						e += d;
				}
			}
			// Strict comparison keeps the first index on ties.
			if (e < min) {
				min = e;
				minj = i;
			}
		}
		return minj;
	}

	/**
	 * Treats both arrays as tightly packed rows of width*3 bytes with no row padding; the output
	 * is written in scan order.
	 */
	protected static byte[] filterPixels(int width, int height, byte inPixels[],
			byte outPixels[]) {
		
		// Running byte offset into the output, advanced by 3 per pixel.
		int err = 0;
		
		int[] r = new int[9];
		int[] g = new int[9];
		int[] b = new int[9];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int k = 0;
				for (int dy = -1; dy <= 1; dy++) {
					int iy = y + dy;
					if (0 <= iy && iy < height) {
						int ioffset = iy * width;
						for (int dx = -1; dx <= 1; dx++) {
							int ix = x + dx;
							if (0 <= ix && ix < width) {
								int pos = 3 * (ioffset + ix);
								r[k] = inPixels[pos] & 0xff;
								g[k] = inPixels[pos + 1] & 0xff;
								b[k] = inPixels[pos + 2] & 0xff;
								k++;
							}
						}
					}
				}
				
				// Border pixels have fewer than nine in-image neighbours; the rest are filled with
				// black, e.g. a corner pixel collects 4 real samples and 5 zeros, which take part
				// in the distance sums.
				for (; k < 9; k++){
					b[k] = 0;
					r[k] = 0;
					g[k] = 0;
				}

				int med = rgbMedian(r, g, b);
				outPixels[err] = (byte)r[med];
				outPixels[err+1] = (byte)g[med];
				outPixels[err+2] = (byte)b[med];
				err += 3;
				
			}
		}
		return outPixels;
	}

	/**
	 * Sort the rank neighbors to find the median of the 3x3 neighborhood.
	 * 
	 * Using the Shell sort algorithm on the 1-based entries 1..9.
	 */
	private static void shellSort9(int[] a) {
		int N = 9;

		// Gaps 4 then 1 over indices 1..9; the final gap-1 pass is a plain insertion sort, so the
		// result is fully ascending, e.g. 9,8,...,1 becomes 1..9 with 5 at index 5.
		for (int h = 4; h > 0; h = h - 3) {
			for (int i = h + 1; i <= N; i++) {
				int index = i;
				int temp = a[i];
				while (index > h && a[index - h] > temp) {
					a[index] = a[index - h];
					index = index - h;
				}
				a[index] = temp;
			}
		}
	}

	/**
	 * Apply the median filter with unsigned short neighborhood. We sort the
	 * array of the neigborhood and replace the pixel value by the median. We
	 * use short and ignore the sign bit.
	 */
	private static void medianFilter16(short[] inputImage, int width,
			int height, int scanlineStrideIn, Rectangle roi,
			short[] outputImage, int scanlineStrideOut) {
		final int nMedian = 5; // 9/2
		// Only slots 1..9 are filled and sorted, matching the 1-based indexing in shellSort9.
		int[] neighborhood = new int[12];
		int nCenterRow0, nCenterRow1, nCenterRow2;
		int nStartRowIn, nStartRowOut;
		int nY, nMaxX, nMaxY, nEndRow, nX, nOutAddr, n, i;

		nMaxX = width - 2;
		nMaxY = height - 2;
		nStartRowIn = roi.y * scanlineStrideIn + roi.x;
		nStartRowOut = roi.y * scanlineStrideOut + roi.x;

		for (n = 0, nY = roi.y; n < roi.height; n++, nY++) {
			nEndRow = nStartRowIn + roi.width;
			nOutAddr = nStartRowOut;
			// For rows up to 2 the upper neighbour row is taken from row 0.
			if (nY > 2) {
				nCenterRow0 = (nY - 1) * scanlineStrideIn + roi.x;
			} else {
				nCenterRow0 = roi.x;
			}
			nCenterRow1 = nY * scanlineStrideIn + roi.x;
			// From row height-2 onward the centre row stands in for the row below.
			if (nY < nMaxY) {
				nCenterRow2 = nCenterRow1 + scanlineStrideIn;
			} else {
				nCenterRow2 = nCenterRow1;
			}
			nX = roi.x;
			for (i = nStartRowIn; i < nEndRow; i++, nX++) {

				// Left column
				if (nX > 1) {
					// Columns at x 0 and 1 reuse the centre column on the left; at x width-2 and
					// beyond the centre column also replaces the right one.
					neighborhood[1] = inputImage[nCenterRow0 - 1] & 0xffff;
					neighborhood[4] = inputImage[nCenterRow1 - 1] & 0xffff;
					neighborhood[7] = inputImage[nCenterRow2 - 1] & 0xffff;
				} else {
					neighborhood[1] = inputImage[nCenterRow0] & 0xffff;
					neighborhood[4] = inputImage[nCenterRow1] & 0xffff;
					neighborhood[7] = inputImage[nCenterRow2] & 0xffff;
				}

				// Middle column
				neighborhood[2] = inputImage[nCenterRow0] & 0xffff;
				// Samples are masked to unsigned 0..65535 before sorting so values above 32767
				// order correctly.
				neighborhood[5] = inputImage[nCenterRow1] & 0xffff;
				neighborhood[8] = inputImage[nCenterRow2] & 0xffff;

				// right column
				if (nX < nMaxX) {
					neighborhood[3] = inputImage[nCenterRow0 + 1] & 0xffff;
					neighborhood[6] = inputImage[nCenterRow1 + 1] & 0xffff;
					neighborhood[9] = inputImage[nCenterRow2 + 1] & 0xffff;
				} else {
					neighborhood[3] = inputImage[nCenterRow0] & 0xffff;
					neighborhood[6] = inputImage[nCenterRow1] & 0xffff;
					neighborhood[9] = inputImage[nCenterRow2] & 0xffff;
				}

				// sorting the 3x3 neighborhood to keep the median
				// using shellsort algorith
				shellSort9(neighborhood);
				// After sorting nine values, index 5 holds the fifth smallest, the median.
				outputImage[nOutAddr] = (short) neighborhood[nMedian];

				nCenterRow0++;
				nCenterRow1++;
				nCenterRow2++;

				nOutAddr++;
			}
			// Input and output rows are advanced by their own strides, which may differ.
			nStartRowIn += scanlineStrideIn;
			nStartRowOut += scanlineStrideOut;
		}
	}

	/**
	 * Apply the median filter with unsigned byte neighborhood. We sort the
	 * array of the neigborhood and replace the pixel value by the median. We
	 * use byte and ignore the sign bit.
	 */
	private static void medianFilter8(byte[] inputImage, int width,
			int height, int scanlineStrideIn, Rectangle roi, byte[] outputImage,
			int scanlineStrideOut) {
		// Same edge handling and ranking as the 16-bit version, with samples masked to 0..255.
		final int nMedian = 5; // 9/2
		int[] neighborhood = new int[12];
		int nCenterRow0, nCenterRow1, nCenterRow2;
		int nStartRowIn, nStartRowOut;
		int nY, nMaxX, nMaxY, nEndRow, nX, nOutAddr, n, i;

		nMaxX = width - 2;
		nMaxY = height - 2;
		nStartRowIn = roi.y * scanlineStrideIn + roi.x;
		nStartRowOut = roi.y * scanlineStrideOut + roi.x;

		for (n = 0, nY = roi.y; n < roi.height; n++, nY++) {
			nEndRow = nStartRowIn + roi.width;
			nOutAddr = nStartRowOut;
			if (nY > 2) {
				nCenterRow0 = (nY - 1) * scanlineStrideIn + roi.x;
			} else {
				nCenterRow0 = roi.x;
			}
			nCenterRow1 = nY * scanlineStrideIn + roi.x;
			if (nY < nMaxY) {
				nCenterRow2 = nCenterRow1 + scanlineStrideIn;
			} else {
				nCenterRow2 = nCenterRow1;
			}
			nX = roi.x;
			for (i = nStartRowIn; i < nEndRow; i++, nX++) {

				// Left column
				if (nX > 1) {
					neighborhood[1] = inputImage[nCenterRow0 - 1] & 0xff;
					neighborhood[4] = inputImage[nCenterRow1 - 1] & 0xff;
					neighborhood[7] = inputImage[nCenterRow2 - 1] & 0xff;
				} else {
					neighborhood[1] = inputImage[nCenterRow0] & 0xff;
					neighborhood[4] = inputImage[nCenterRow1] & 0xff;
					neighborhood[7] = inputImage[nCenterRow2] & 0xff;
				}

				// Middle column
				neighborhood[2] = inputImage[nCenterRow0] & 0xff;
				neighborhood[5] = inputImage[nCenterRow1] & 0xff;
				neighborhood[8] = inputImage[nCenterRow2] & 0xff;

				// right column
				if (nX < nMaxX) {
					neighborhood[3] = inputImage[nCenterRow0 + 1] & 0xff;
					neighborhood[6] = inputImage[nCenterRow1 + 1] & 0xff;
					neighborhood[9] = inputImage[nCenterRow2 + 1] & 0xff;
				} else {
					neighborhood[3] = inputImage[nCenterRow0] & 0xff;
					neighborhood[6] = inputImage[nCenterRow1] & 0xff;
					neighborhood[9] = inputImage[nCenterRow2] & 0xff;
				}

				// sorting the 3x3 neighborhood to keep the median
				// using shellsort algorith
				shellSort9(neighborhood);
				// The median is at most 255, so the byte cast keeps it exact as an unsigned value.
				outputImage[nOutAddr] = (byte) neighborhood[nMedian];

				nCenterRow0++;
				nCenterRow1++;
				nCenterRow2++;

				nOutAddr++;
			}
			nStartRowIn += scanlineStrideIn;
			nStartRowOut += scanlineStrideOut;
		}
	}
}
