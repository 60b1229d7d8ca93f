package sellemex.tools;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

public class Histogram {
	
	private Histogram(){
		
	}
	
	/**
	 * Create and fill int histogram array from BufferedImage (8 bit image)
	 * 
	 * @param image original image
	 * @param histogram output histogram, must hold at least 256 entries
	 * 
	 * @return flag indicating the result
	 */
	public static boolean getHistogram8(BufferedImage image, int[] histogram) {
		byte[] arrImage = ImageTools.getArray8(image);
		if (arrImage == null)
			return false;
		int nWidth = image.getWidth();
		int nHeight = image.getHeight();
		int nPixels = nWidth * nHeight;
		// The array is checked before it is cleared, so a short array is left untouched and false
		// is returned.
		if (histogram.length < 256)
			return false;
		for (int n = 0; n < histogram.length; n++)
			histogram[n] = 0;
		for (int n = 0; n < nPixels; n++) {
			// Masking turns the signed byte into 0..255 so it can index the histogram directly.
			int val = arrImage[n] & 0xff;
			histogram[val]++;
		}
		return true;
	}

	/**
	 * Create and fill int histogram array from BufferedImage (16 bit image),
	 * histogram values are scaled down to 8 bit
	 * 
	 * @param image input image
	 * @param lut input index lut array, can be null
	 * @param histogram output histogram, can be null
	 * 
	 * @return output histogram or <b>null</b>
	 */
	public static int[] getHistogram16_8(BufferedImage image, int[] lut, int[] histogram) {
		short[] arrImage16 = ImageTools.getArray16(image);
		if (arrImage16 == null)
			return null;
		return getHistogram16_8(arrImage16, lut, histogram);
	}

	/**
	 * Create and fill int histogram array from short array (16 bit image),
	 * histogram values are scaled down to 8 bit
	 * 
	 * @param arrImage16 input image array
	 * @param lut input index lut array, can be null
	 * @param histogram output histogram, can be null
	 * 
	 * @return output histogram
	 */
	public static int[] getHistogram16_8(short[] arrImage16, int[] lut, int[] histogram) {
		// Scale assumes 12 bit data, mapping 0..4095 onto 0..255; for example 2048 maps to
		// (int)(2048*0.0623) = 127.
		double scale = 255.0/4095;
		int nBins = 256;
		if (histogram == null || histogram.length < nBins) 
			histogram = new int[nBins];
		// initialize histogram
		for (int n = 0; n < histogram.length; n++)
			histogram[n] = 0;
		int MinMax[] = ImageStatistics.getMinMax16(arrImage16);
		int nMax = MinMax[1];
		int nLutSize = 4096;
		// A maximum above 4095 means full 16 bit data, so the table grows to 65536 entries and
		// 65535 maps to 255.
		if (nMax > 4095) {
			scale = 255.0/65535;
			nLutSize = 65536;
		}
		// A caller's lut array is reused only when it is large enough; its contents are always
		// overwritten, so nothing passed in survives.
		if (lut == null || lut.length < nLutSize) 
			lut = new int[nLutSize];
		// initialize lut for 16 -> 8 conversion 
		for (int n = 0; n < nLutSize; n++) {
			lut[n] = (int)(n*scale);
		}
		// calculate histogram
		for (int n = 0; n < arrImage16.length; n++) {
			int val = arrImage16[n] & 0xffff;
			// Every lut entry is at most 255, so indexing a histogram of at least 256 bins cannot
			// overflow.
			histogram[lut[val]]++;
		}
		return histogram;
	}

	/**
	 * Bins are indexed by the raw unsigned 16 bit value, so every input value must be below 4096
	 * or the increment runs past the end of a 4096 bin array.
	 */
	public static int[] getHistogram12(short[] arrImage16, int[] histogram) {
		int nBins = 4096;
		if (histogram == null || histogram.length < nBins) 
			histogram = new int[nBins];
		// initialize histogram
		for (int n = 0; n < histogram.length; n++)
			histogram[n] = 0;
		// calculate histogram
		for (int n = 0; n < arrImage16.length; n++) {
			int val = arrImage16[n] & 0xffff;
			histogram[val]++;
		}
		return histogram;
	}
	
	public static int[] getHistogram(short[][] data, int binCount, int cutOffMinValue, int cutOffMaxValue){
		int maxVal = 0;
		if (data==null) return null;
		if (cutOffMinValue < 0){
			cutOffMinValue = 0;
		}
		// This raises any upper cutoff below 4095 to 4095, or to binCount when there are fewer
		// bins, and keeps larger ones as given, so values up to the cutoff reach the bins.
		if (cutOffMaxValue<4095){
			cutOffMaxValue = Math.min(4095, binCount);
		}
		//Erzeuge Histogramm:
		int [] histData = new int[binCount];
		for (int i=0; i<histData.length; i++){
			histData[i] = 0;
		}	
		for (int i=0; i<data.length; i++){
			for (int j=0; j<data[i].length; j++){
				// Both bounds are exclusive, so values equal to either cutoff are not counted; the
				// value itself is the bin index and must be below binCount.
				if ((data[i][j]>cutOffMinValue) && (data[i][j] < cutOffMaxValue)){
					histData[data[i][j]]++;
				}
			}
		}
		return histData;
	}
	
	public static int getHistogramMassPoint(int[] histData){
        long totalCount = 0;
        long totalMass = 0;
        for(int i=0; i<histData.length; i++){
            totalCount += (long)Math.abs(histData[i]);
            // Weights are index plus one, so bin 0 still adds mass; for bins {2,0,4} the total
            // mass is 2*1 + 4*3 = 14.
            totalMass += (long)Math.abs(histData[i]) * (i+1);
        }
        System.out.println("\ngetHistogramMassPoint: totalMass=" + totalMass + "  totalCount= " + totalCount);
        //then find the point where the  "mass" of
        //the bins above this point is less than the same mass for the bins
        //below.
        int massPoint=0;
        long curMass=0;
        long curMassPrev=0;
        for (int i=0; i<histData.length; i++){
            curMassPrev = curMass;
            curMass += (long)Math.abs(histData[i])*(i+1);
            long d = Math.abs(totalMass / 2 - curMass);
            long dPrev = Math.abs(totalMass / 2 - curMassPrev);
            // The first bin whose running mass passes half the total is chosen, or the bin before
            // it if that one was nearer half; for {2,0,4} half is 7, bin 2 reaches 14 and bin 1
            // sits at 2, so 2 is returned.
            if (curMass > totalMass / 2){
            	if (dPrev < d){
                    massPoint = i-1;    	
            	}
            	else{
                    massPoint = i;	
            	}
                break;
            }    
        }
        // If no bin passes half the mass, as for an all-zero histogram, 0 is returned.
        return massPoint;
    }

	public static int getHistogramMassPoint(short[] histVerticalSlice){
		if (histVerticalSlice == null) return 0;
		int[] array = new int[histVerticalSlice.length];
		for (int i=0; i<histVerticalSlice.length; i++){
			// The mask reads each short as unsigned 0..65535 instead of a negative count.
			array[i] = (histVerticalSlice[i] &0xFFFF);
		}
		return getHistogramMassPoint(array);
	}
	
	public static int getHistogramMassPoint(double[] histVerticalSlice){
		if (histVerticalSlice == null) return 0;
		int[] array = new int[histVerticalSlice.length];
		for (int i=0; i<histVerticalSlice.length; i++){
			// Fractional counts are truncated toward zero before the mass is computed.
			array[i] = (int)histVerticalSlice[i];
		}
		return getHistogramMassPoint(array);
	}
	
	public static int getHistogramMassPoint(LinkedList<Point> curve){
		int[] array = new int[curve.size()];
		for (int i=0; i<curve.size(); i++){
			// Only the y coordinates are used, taken in list order as the bin values.
			array[i] = curve.get(i).y;
		}
		return getHistogramMassPoint(array);
	}
	
	/** Calculates the minimum and maximum input values that 
	 * map to 0 and 255 (or 65535 in 16-bit images)  in the 
	 * output displayed on the screen. 
	 */ 
	public static int[] getMinMaxValByPct(int[] histogram, double dPctMin, double dPctMax) {
	
		int nMinIdx = 0;
		int nMaxIdx = 0;
		double dSum = 0;
		for (int n = 0; n < histogram.length; n++) {
			dSum += histogram[n];
		}
		// The percentages are fractions of the total count; 0.01 with 10000 pixels stops once 100
		// are passed.
		double dSumMin = dPctMin*dSum;
		double dSumMax = dPctMax*dSum;
		
		dSum = 0;
		// Bin 0 is never added to the lower sum, so the minimum is at least 1 unless the loop
		// never runs.
		for (int n = 1; n < histogram.length - 1; n++) {
			if (dSum >= dSumMin)
				break;
			dSum += histogram[n];
			nMinIdx = n;
		}
		dSum = 0;
		nMaxIdx = histogram.length - 1;
		// The upper scan stops above nMinIdx, so the returned maximum is never below the minimum.
		for (int n = histogram.length - 1; n > nMinIdx; n--) {
			if (dSum >= dSumMax)
				break;
			dSum += histogram[n];
			nMaxIdx = n;
		}
		int[] minmax = {nMinIdx, nMaxIdx};
		return minmax;
	}

	public static BufferedImage getOptimizeContrastImage(BufferedImage biSrc, int bitsPerPixel, Point point) {
		if (point == null || point.x < 0 || point.y < 0){
			// An unusable reference point returns the source image itself, not a copy.
			return biSrc;
		}
		if (biSrc != null) {
			switch (bitsPerPixel) {
			case 8:
				return getOptimizeContrastImage8(biSrc, point);
			case 12:
			case 16:
				return getOptimizeContrastImage16(biSrc, point);
			// Colour images are stretched on the Y channel only, and U and V are reused unchanged
			// when converting back.
			case 32:case 24:
				// RGB
				BufferedImage[] YUV = {null, null, null};
				YUV = ImageTools.convertToYUV(biSrc);
				BufferedImage yuv0 = getOptimizeContrastImage8(YUV[0], point);
				if (yuv0 != null) {
					YUV[0] = yuv0;
				}
				BufferedImage RGB = ImageTools.convertFromYUV(YUV[0], YUV[1], YUV[2]);
				return RGB;
			default:
				break;
			}
		}
		System.out.println("getOptimizeContrastImage - failed, uncompatible image");
		return biSrc;
	}
	
	public static BufferedImage getOptimizeContrastImage8(BufferedImage biSrc, Point refPoint){
		if (refPoint == null || refPoint.x < 0 || refPoint.y < 0)
			return null;
		BufferedImage biDst = ImageTools.deepCopy(biSrc);
		int nWidth = biDst.getWidth();
		int nHeight = biDst.getHeight();

		// Get mean value on ROI
		short maxGrayValue = 255;
		short newGrayValue = maxGrayValue;
		byte[] pixArray = ImageTools.getContiguousArray8(biDst);
		
		// The reference gray is the mean of a 5 by 5 box centred on the point.
		Rectangle roi = new Rectangle(refPoint.x - 2, refPoint.y - 2, 5, 5);
		double dMeanGrayVal = ImageStatistics.getMeanROI8(pixArray, new Dimension(nWidth, nHeight), roi);
		short nRefGray = (short)dMeanGrayVal;
		short[] lut = new short[maxGrayValue + 1];
		Lut.calcOptimContrastLut(maxGrayValue, lut, nRefGray, true);
		// Apply LUT
		short val = 0;
		for (int i=0; i<nHeight; i++) {
			for (int j=0; j<nWidth; j++) {
				val = (short)(pixArray[i*nWidth+j]&0xff);
				// Only pixels darker than the reference gray go through the contrast table;
				// brighter ones keep their value.
				if (val < nRefGray) {
					pixArray[i*nWidth+j] = (byte)lut[val];
				}
			}
		}
		
		// Shift levels so that the ROI mean lands at mid gray
		short nAvgVal = (short)ImageStatistics.getMeanROI8(pixArray, new Dimension(nWidth, nHeight), roi);
		short nVal = 0;
		// The offset moves the new ROI mean to half of the maximum; a mean of 100 in 8 bit gives
		// 127 - 100 = 27.
		short nDiff = (short)(maxGrayValue/2 - nAvgVal);
		for (short n=0; n<=newGrayValue; n++) {
			nVal = (short)(n + nDiff);
			// Shifted values are clamped to 0..maximum so the table never yields out-of-range
			// grays.
			if (nVal<0) {
				nVal = 0;
			}
			else {
				if (nVal>newGrayValue) {
					nVal = newGrayValue;
				}
			}
			lut[n] = nVal;
		}
		// Apply LUT		
		for (int i=0; i<nHeight; i++) {
			for (int j=0; j<nWidth; j++) {
				val = (short)(pixArray[i*nWidth+j]&0xff);
				pixArray[i*nWidth+j] = (byte)lut[val];
			}
		}		

		return biDst;
	}
	
	public static BufferedImage getOptimizeContrastImage16(BufferedImage biSrc, Point refPoint){
		if (refPoint == null || refPoint.x < 0 || refPoint.y < 0)
			return null;
		BufferedImage biDst = ImageTools.deepCopy(biSrc);
		int nWidth = biDst.getWidth();
		int nHeight = biDst.getHeight();

		// Get mean value on ROI
		int maxGrayValue = 4095;
		short[] pixArray = ImageTools.getContiguousArray16(biDst);
		// A maximum above 4095 means full 16 bit data, so the tables grow to 65536 entries.
		if (ImageStatistics.getMinMax16(pixArray)[1] > 4095) {
			maxGrayValue = 65535;
		}
		int newGrayValue = maxGrayValue;
		
		Rectangle roi = new Rectangle(refPoint.x - 2, refPoint.y - 2, 5, 5);
		double dMeanGrayVal = ImageStatistics.getMeanROI16(pixArray, new Dimension(nWidth, nHeight), roi);
		int nRefGray = (int)dMeanGrayVal;
		short[] lut = new short[maxGrayValue + 1];
		Lut.calcOptimContrastLut(maxGrayValue, lut, nRefGray, true);
		// Apply LUT
		int val = 0;
		for (int i=0; i<nHeight; i++) {
			for (int j=0; j<nWidth; j++) {
				// Masking reads the pixel as unsigned 0..65535, within the table sized above.
				val = pixArray[i*nWidth+j] & 0xffff;
				if (val < nRefGray) {
					pixArray[i*nWidth+j] = lut[val];
				}
			}
		}
		
		// Shift levels so that the ROI mean lands at mid gray
		int nAvgVal = (int)ImageStatistics.getMeanROI16(pixArray, new Dimension(nWidth, nHeight), roi);
		int nVal = 0;
		int nDiff = maxGrayValue/2 - nAvgVal;
		for (int n=0; n<=newGrayValue; n++) {
			nVal = n + nDiff;
			if (nVal<0) {
				nVal = 0;
			}
			else {
				if (nVal>newGrayValue) {
					nVal = newGrayValue;
				}
			}
			lut[n] = (short)nVal;
		}
		// Apply LUT		
		for (int i=0; i<nHeight; i++) {
			for (int j=0; j<nWidth; j++) {
				val = pixArray[i*nWidth+j] & 0xffff;
				pixArray[i*nWidth+j] = lut[val];
			}
		}		

		return biDst;
	}
}
