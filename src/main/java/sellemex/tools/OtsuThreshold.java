package sellemex.tools;

public class OtsuThreshold {
	
	/**
	 * The histogram length is the largest unsigned value plus one, so one pixel at 65535 allocates
	 * 65536 bins. Empty input gives a single bin.
	 */
	public static int[] getHistogram( short[] data ){
		
		int max = 0;
		int pixels = data.length;
		
		for ( int i = 0; i < pixels; i++ ){
			if ( (data[i] & 0x0000ffff ) > max ) {
				max = data[i] & 0x0000ffff ;
			}
		}
		
		int[] histogram = new int[max+1];
		
		for ( int i = 0; i < pixels; i++ ){
			histogram[ data [i] & 0x0000ffff ] += 1;  
		}
		
		return histogram;
	}
	
	public static  short[] intToShort( int[] srcData) {
		short[] data = new short[ srcData.length ];
		
		for(int i = 0; i < srcData.length; i++) {
			data[i] = (short) ( (srcData[i]  & 0xffff)  );
		}
		
		return data;
	}
	

	/**
	 * Samples are reduced to 8 bits by shifting right 4, so 12-bit data (0..4095) fills the
	 * 256 bins; larger values are counted in the top bin.
	 */
	public static int calcOtsuTreshold( short[] srcData ) {
		
		int binsCount = 256;
		int total = srcData.length;

		int[] histData = new int[binsCount];

		// initialize all entries to zero
		for (int i = 0; i < histData.length; i++) {
			histData[i] = 0;
		}
		
		for(int i = 0; i < srcData.length; i++) {
			int val = Math.min( ( srcData[i] & 0xffff ) >> 4, binsCount - 1 );
			histData[val]++;
		}
		
		long sum = 0;
		for (int t = 0; t < histData.length; t++)
			sum += (t * histData[t]);

		long sumB = 0;
		long wB = 0;
		long wF = 0;

		double mB;
		double mF;

		double varMax = 0;
		int threshold = 0;

		for (int t = 0; t < histData.length; t++) {
			wB += histData[t]; // Weight Background
			// Leading empty bins are skipped, and the loop stops once every pixel is in the
			// background.
			if (wB == 0)
				continue;

			wF = total - wB; // Weight Foreground
			if (wF == 0)
				break;

			sumB += (t * histData[t]);

			// Both sums and weights are long, so the means are truncated integer quotients before
			// being widened to double.
			mB = sumB / wB; // Mean Background
			mF = (sum - sumB) / wF; // Mean Foreground

			// Calculate Between Class Variance
			double varBetween = wB * (mB - mF) * wF * (mB - mF);

			// Check if new maximum found
			if (varBetween > varMax) {
				varMax = varBetween;
				threshold = t;
			}
		}
		// Shifts the bin index back to the input scale, e.g. bin 100 gives gray value 1600.
		int retVal =  threshold << 4;
		
		System.out.println("calcOtsuTreshold(short) t=" + threshold + " grayValue=" + retVal + " MaxVar=" + varMax) ;
		
		return retVal;
	}
	
	public static int calcOtsuTreshold2( short[] srcData ) {
		
		int binsCount = 256;
		int total = srcData.length;

		int[] rnHistogram = new int[binsCount];

		// initialize all entries to zero
		for (int i = 0; i < rnHistogram.length; i++) {
			rnHistogram[i] = 0;
		}
		
		// These limits assume 12-bit input; mnAvg is computed but never used for the result.
		int  nGrays = 4095;
		int  mnMin = nGrays;
		int  mnMax = 0; 
		int  mnAvg = 0;
		
		for(int i = 0; i < srcData.length; i++) {
			int val = Math.min( ( srcData[i] & 0xffff ) >> 4, binsCount - 1 );
			rnHistogram[val] += 1;
			if(val < mnMin) mnMin = val;
			if(val > mnMax) mnMax = val;
		}
		mnAvg = (mnMax+mnMin)/2;
        
		long mnCountBelow = 0;         // Sum of histogram below best threshold
		long mnCountAbove = 0;         // Sum of histogram above best threshold
		
        long nBelow = 0;                    // Weight of nLevelBelow
        long nPixelSum = 0;
        long nAbove = 0;               // Weight of nLevelAbove (nBelow+nAbove=nPixels)


        // Pre-calc overall count and weighted sum of the histogram
		for( int i = 0; i < rnHistogram.length; i++ ) {
			nAbove += rnHistogram[i];
			nPixelSum += rnHistogram[i] * i;
		}

        // Find histogram value maximizing measure
		long lSumBelow = 0;
        long lSumAbove = nPixelSum;
        
        long nBestThreshold = 0;
        // Starting at Long.MIN_VALUE ensures the first bin is always accepted, so the threshold
        // defaults to 0 on empty input.
        long lBestSeparation = Long.MIN_VALUE;  // Used for determining maximum                    
        
        for( int i = 0; i < rnHistogram.length; i++ )
        {
            // For all histogram values from nMin=0 to nMax=HISTOGRAM_SIZE-1:	
                
                // Sum of weighted histogram for levels <= t -> sum_t(t*f(t))
                // Sum of histogram for levels <= t => (sum_t(f(t)))
            nBelow += rnHistogram[i];   // Sum up from bottom
            nAbove -= rnHistogram[i];   // Sum down from top

            lSumBelow += rnHistogram[i] * i;
            long nMeanBelow = 0;
            if ( nBelow != 0 )
            	nMeanBelow = lSumBelow / nBelow;
            
            lSumAbove -= rnHistogram[i] * i;
            long nMeanAbove = 0;
            if ( nAbove != 0 )
            nMeanAbove = (int)( lSumAbove / nAbove );
            
            // Calculate between-class variance (for nLevel t)
            long lVariance = nBelow * nAbove * ( nMeanAbove - 
                nMeanBelow ) * ( nMeanAbove - nMeanBelow );
            
            // Check if we have a new maximum
            if ( lVariance > lBestSeparation )
            {
                nBestThreshold = i;
                lBestSeparation = lVariance;
                mnCountBelow = nBelow;
                mnCountAbove  = nAbove;
            }
        }
        int retVal = (int) ( nBestThreshold << 4 );
		System.out.println("calcOtsuTreshold2 t=" + nBestThreshold + " grayValue=" + retVal + " " +
				" CountBelow=" + mnCountBelow + " " +
				" CountAbove=" + mnCountAbove +
				" MaxVar=" + lBestSeparation ) ;
		
		return  retVal;
	}

	 /**
	  * Samples are read as unsigned 16-bit values, so the full range 0..65535 is binned.
	  */
	 public static double getAutoThreshold (short[] data) {
         int nPixels = data.length;
         int nBins = 256;
         
         int[] histogram = new int[nBins];
         int[] cumulativeHistogram = new int[nBins];
         double[] classVarianceArray = new double[nBins];
                 
         double av1 = 0;
         double av2 = 0;
        
         double w1 = 0;
         double w2 = 0;
        
         double sigma1 = 0;
         double sigma2 = 0;
        
         double dev = 0;
         
         double bestThreshold = 0;

         int maximumValue = 0;
         
         for (int i = 0; i < histogram.length; i++) {
        	histogram[i] = 0;
 			cumulativeHistogram[i] = 0;
 			classVarianceArray[i] = 0;
 		}
 		
 		for(int i = 0; i < data.length; i++) {
 			if ((data[i] & 0xffff) > maximumValue) maximumValue = data[i] & 0xffff;
 		}
 		
 		// Bins are sized so the maximum lands no higher than bin 255, e.g. a maximum of 4080 gives
 		// a width of 16.
 		int binWidth = ((maximumValue + nBins - 2) / (nBins - 1));
 		// dark images with fewer gray values than bins still need a bin width of one
 		if (binWidth < 1) {
 			binWidth = 1;
 		}
 		System.out.println("maxVal: " + maximumValue + " binWidth: " + binWidth + " nBins: " + nBins);
         	
        for (int i = 0; i < nPixels; i++){
        	int val = (data[i] & 0xffff)/binWidth ;
        	if ( val < histogram.length ) {
        		histogram[val] +=1;
        	} else {
        		System.out.println("WARNING: val: " + val + "  hist.length: " + histogram.length);
        	}
         }
        
        cumulativeHistogram[0] = histogram[0];
        for (int i = 1; i < nBins; i++) {
        	cumulativeHistogram[i] = cumulativeHistogram[i-1] + histogram[i];
        }
        
        long imageMean = 0;
        for (int i = 0; i < nBins; i++) {
        	imageMean += (long) histogram [i] * i * binWidth;
        }
        // Empty input divides by zero here.
        imageMean = imageMean / nPixels;
        
        long imageVariance = 0;
        for (int i = 0; i < nBins; i++) {
       	 	dev = i * binWidth - imageMean;
       	 	imageVariance = (long) (imageVariance + histogram[i] * dev * dev);
        }
        imageVariance = imageVariance / nPixels;
        
        for (int thresholdBin = 0; thresholdBin < nBins; thresholdBin++) {

       	        int n1 = cumulativeHistogram[thresholdBin];
              
                int n2 = nPixels - n1;

                w1 = (float)n1 / nPixels;
                w2 = (float) (1.0 - w1); 

                // When all pixels fall on one side the whole-image variance is used, so that split
                // never wins over a real one.
                if (n1==0 || n2==0) { //protect against images with single gray value
                        classVarianceArray[thresholdBin] = imageVariance;
                } else {
			                                
			            av1 = 0;
			            // The background spans bins up to and including thresholdBin, matching n1.
			            for (int i = 0; i <= thresholdBin; i++) {
			           	 	av1 += (double) histogram [i] * i * binWidth;   
			            }
			            av1 = av1 / n1;
			                                               
			            av2 = 0;
			            for (int i = thresholdBin + 1; i < nBins; i++) {
			           	 	av2 += (double) histogram [i] * i * binWidth;
			            }
			            av2 = av2/ (double) n2;
			
			            sigma1 = 0;
			            for (int i = 0; i <= thresholdBin; i++) {
			           	 	dev = i * binWidth - av1;
			           	 	sigma1 += histogram[i] * dev * dev;
			            }
			            sigma1 = sigma1 / n1;
			
			            sigma2 = 0;
			            for (int i = thresholdBin + 1; i < nBins; i++) {
			               dev = i * binWidth - av2;
			               sigma2 += (histogram[i] * dev * dev);
			            }
			            sigma2 = sigma2/ n2;
			
			            classVarianceArray[thresholdBin] = w1 * sigma1 + w2 * sigma2;
                }
        }
        
        double smallestClassVariance = classVarianceArray[0];
        int tBin = 0;
        
        // Picks the first bin with the least within-class variance; bin 0 is the default and
        // returns 0.
        for (int i = 1; i < nBins; i++) {	
       	 	if (classVarianceArray[i] < smallestClassVariance) {
        	 	smallestClassVariance = classVarianceArray[i];
        	 	bestThreshold = i * binWidth; 
        	 	tBin = i;
        	}
        }
        System.out.println("getAutoThreshold t=" + bestThreshold + "binN= " + tBin + " smallestClassVar=" + smallestClassVariance );
        return bestThreshold;
	 }
}
