package sellemex.tools;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Static methods to calculate Image statistics.
 *
 */
public class ImageStatistics {

    /**
     * Array index for minimum-value.
     *
     */
    public static final int IDX_MIN = 0;

    /**
     * Array index for maximum-value.
     *
     */
    public static final int IDX_MAX = 1;

    /**
     * No Constructor available!.
     *
     */
    private ImageStatistics() {
    }

    /**
     * Returns min- and max-value of given 2dim Array.
     *
     * @param image the Array to check. Element [0][0] contains the upper left
     * value of the image.
     * @return an int[] containing [0]min- and [1]max-value
     */
    public static int[] getMinMax16A(short[][] image) {
        // Rows are scanned independently, so a ragged array is handled; an empty array or one with
        // only empty rows returns {65535, 0}, min above max.
        int l = image.length;
        // Start at the 16-bit ceiling and floor so the first pixel replaces both; e.g. a single
        // pixel 1200 gives {1200, 1200}.
        int nMin = 0xFFFF;
        int nMax = 0;
        for (int n = l - 1; n >= 0; --n) {
            for (int m = image[n].length - 1; m >= 0; --m) {
                // Masking reads the short as unsigned: a stored -1 becomes 65535, not -1.
                int nVal = image[n][m] & 0xFFFF;
                if (nVal < nMin) {
                    nMin = nVal;
                }
                if (nVal > nMax) {
                    nMax = nVal;
                }
            }
        }
        int[] iarr = {nMin, nMax};
        return iarr;
    }

    /**
     * Returns min- and max-value of given short-Array.
     *
     * @param image the Array to check. Element [0] contains the upper left
     * value of the image.
     * @return an int[] containing [0]min- and [1]max-value
     */
    public static int[] getMinMax16(short[] image) {
        // An empty array returns {65535, 0}, which callers must not read as a real range.
        int l = image.length;
        int nMin = 0xFFFF;
        int nMax = 0;
        for (int n = l - 1; n >= 0; --n) {
            // Without the mask, values above 32767 would come out negative and be taken as the
            // minimum.
            int nVal = image[n] & 0xFFFF;
            if (nVal < nMin) {
                nMin = nVal;
            }
            if (nVal > nMax) {
                nMax = nVal;
            }
        }
        int[] iarr = {nMin, nMax};
        return iarr;
    }

    /**
     * Returns min- and max-value of given array.
     *
     * @param image the 16bit grey image to check.
     * @param sizeImage Width / height of the given image.
     * @return an int[] containing [0]min- and [1]max-value
     */
    public static int[] getMinMaxROI(short[] image, Dimension sizeImage, Rectangle roi) {
        int nMin = 0xFFFF;
        int nMax = 0;
        int nEndRow, nStartRow, nVal;
        // A null roi means the whole image, so sizeImage is not read in that case.
        if (roi == null) {
            return getMinMax16(image);
        }
        // Row-major offset of the roi's top-left pixel; e.g. width 100, roi at (10, 5) starts at
        // 5*100+10 = 510.
        nStartRow = roi.y * sizeImage.width + roi.x; // starting pixel
        // The roi is not clipped to the image, so it must lie inside it, or indices go out of
        // bounds or wrap into the next row.
        for (int n = 0; n < roi.height; ++n) {
            nEndRow = nStartRow + roi.width; // Ending pixel row
            // check values
            for (int i = nStartRow; i < nEndRow; i++) {
                nVal = image[i] & 0x0000FFFF;
                if (nVal < nMin) {
                    nMin = nVal;
                }
                if (nVal > nMax) {
                    nMax = nVal;
                }

            }
            // Step by the full image width, not the roi width, to reach the same column on the
            // next row.
            nStartRow += sizeImage.width;
        }
        int[] iarr = {nMin, nMax};
        return iarr;
    }

    /**
     * Returns min- and max-value of given array of image.
     *
     * @param image the 8bit grey image to check.
     * @param sizeImage Width / height of the given image.
     * @return an int[] containing [0]min- and [1]max-value
     */
    public static int[] getMinMaxROI(byte[] image, Dimension sizeImage, Rectangle roi) {
        // With an empty roi (zero width or height) the result stays {255, 0}.
        int nMin = 0xFF;
        int nMax = 0;
        int nEndRow, nStartRow, nVal;
        if (roi == null) {
            return getMinMax8(image);
        }
        nStartRow = roi.y * sizeImage.width + roi.x; // starting pixel
        for (int n = 0; n < roi.height; ++n) {
            nEndRow = nStartRow + roi.width; // Ending pixel row
            // check values
            for (int i = nStartRow; i < nEndRow; i++) {
                // The 0xFF mask turns signed bytes into 0..255, so byte -1 counts as 255.
                nVal = image[i] & 0xFF;
                if (nVal < nMin) {
                    nMin = nVal;
                }
                if (nVal > nMax) {
                    nMax = nVal;
                }
            }
            nStartRow += sizeImage.width;
        }
        int[] iarr = {nMin, nMax};
        return iarr;
    }

    /**
     * Returns min- and max-value of given byte-Array.
     *
     * @param image the array to check
     * @return an int[] containing [0]min- and [1]max-value
     */
    public static int[] getMinMax8(byte[] image) {
        // An empty array returns {255, 0}.
        int nMin = 0xFF;
        int nMax = 0;
        int nVal;
        for (int n = 0; n < image.length; ++n) {
            nVal = image[n] & 0xFF;
            if (nVal < nMin) {
                nMin = nVal;
            }
            if (nVal > nMax) {
                nMax = nVal;
            }
        }
        int[] iarr = {nMin, nMax};
        return iarr;
    }

    /**
     * Returns min- and max-value of given image.
     *
     * @param image the image to check.
     * @param bitDepth Type: 8 or 16 bit
     * @return an int[] containing [0]min- and [1]max-value
     */
    public static int[] getMinMax(BufferedImage image, int bitDepth) {
        // Only 8 and 16 select a real scan; any other depth returns the fixed range {0, 255}
        // without looking at the image.
        if (bitDepth == 8) {
            byte[] arr = ImageTools.getArray8(image);
            return getMinMax8(arr);
        } else if (bitDepth == 16) {
            short[] arr = ImageTools.getArray16(image);
            return getMinMax16(arr);
        }
        int[] iarr = {0, 255};
        return iarr;
    }

    /**
     * Calculates the Mean Value of the pixels within a given ROI from an
     * 8bit Gray Image.
     *
     */
    public static double getMeanROI8(byte[] image, Dimension sizeImage, Rectangle aRoi) {
        long nSum = 0;
        short nVal = 0;
        // The copy keeps the caller's rectangle unchanged, since intersection replaces roi below.
        Rectangle roi = aRoi == null ? null : new Rectangle(aRoi);
        if (roi == null) {
            roi = new Rectangle(sizeImage);
        } else {
            Rectangle rectImage = new Rectangle(0, 0, sizeImage.width, sizeImage.height);
            // Clipping to the image keeps indices in range; a roi fully outside gives a zero or
            // negative size, and the mean then comes out NaN or as a meaningless quotient.
            roi = rectImage.intersection(roi);
        }
        int nStartRow = roi.y * sizeImage.width + roi.x; // starting pixel
        for (int n = 0; n < roi.height; ++n) {
            int nEndRow = nStartRow + roi.width; // Ending pixel row
            // check values
            for (int i = nStartRow; i < nEndRow; i++) {
                // Unlike the min/max methods, this path clips the roi first.
                nVal = (short) (image[i] & 0xFF);
                // A long sum is used because an int would overflow after 8,421,504 pixels of 255,
                // e.g. about a 2900x2900 area.
                nSum += nVal;
            }
            nStartRow += sizeImage.width;
        }
        // The cast to double keeps the fraction; e.g. sum 10 over a 2x2 roi gives 2.5, not 2.
        double meanValue = (double) nSum / (roi.height * roi.width);
        return meanValue;
    }

    /**
     * Calculates the Mean Value of the pixels within a given ROI from 16bit Gray Image.
     */
    public static double getMeanROI16(short[] image, Dimension sizeImage, Rectangle aRoi) {
        long nSum = 0;
        int nVal = 0;
        // The roi is copied so intersection leaves the caller's rectangle as it was.
        Rectangle roi = aRoi == null ? null : new Rectangle(aRoi);
        if (roi == null) {
            roi = new Rectangle(sizeImage);
        } else {
            Rectangle rectImage = new Rectangle(0, 0, sizeImage.width, sizeImage.height);
            roi = rectImage.intersection(roi);
        }
        int nStartRow = roi.y * sizeImage.width + roi.x; // starting pixel
        for (int n = 0; n < roi.height; ++n) {
            int nEndRow = nStartRow + roi.width; // Ending pixel row
            // check values
            for (int i = nStartRow; i < nEndRow; i++) {
                nVal = image[i] & 0xFFFF;
                // A long sum is used because an int would overflow after 32,768 pixels all at
                // 65535, e.g. a 182x182 area.
                nSum += nVal;
            }
            nStartRow += sizeImage.width;
        }
        // The mean is a plain ratio with no overflow guard; an empty intersection divides by zero
        // or a negative count.
        double meanValue = (double) nSum / (roi.height * roi.width);
        return meanValue;
    }
}
