package sellemex.tools;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;
import java.io.FileWriter;

/**
 * The Lut class
 *
 * <p> Class for dealing with image look up tables (8 bit or 16 bit).
 * Invert,gamma, and optimal contrast calculations are implemented.
 *
 */
public abstract class Lut 
{
	/**
	 * Offset of the lookup tables
	 */
	protected static final int OFFSET = 0;
	
	/**
	 * This method calculates the LUT only saves it internally
	 * and returns the ready to use one.
	 * @param nMaxGray - the maximum gray value
	 * @param bStretch - perform stretching of the LUT
	 * @param nMinVal - minimum value in LUT
	 * @param nMaxVal - maximum value in LUT
	 * @param dGamma - gamma contrast coefficient
	 * @return Lookup table
	 */
	public abstract LookupTable getLut(int nMaxGray, boolean bStretch, int nMinVal, int nMaxVal, double dGamma);
	
	/**
	 * This method calculates the invert LUT only saves it internally
	 * and returns the ready to use one.
	 * @param nMaxGray - the maximum gray value
	 * @return Lookup table
	 */
	public abstract LookupTable getInvertLut(int nMaxGray);
	
	// methods for calculating the actual table values.
	protected abstract void calcLut(int nMaxGray, boolean bStretch, int nMinVal, int nMaxVal, double dGamma);
	protected abstract void calcInvertLut(int nMaxGray);
	
	// Implemented methods for calculation of 8/16bit LUT
	public static void calcLut8(byte arr[], boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor)
	{
		int n = 0;
		// The 8 bit table always covers 0..255, so arr needs at least 256 entries.
		int nMaxGray =255;
		
		if (nMaxVal > nMaxGray) nMaxVal = nMaxGray;
	    // These clamps keep the range width nMaxVal-nMinVal at 1 or more, which prevents division
	    // by zero in the scale.
	    if (nMinVal >= nMaxVal) nMinVal = nMaxVal-1;
	    
	    if (dGammaFactor < 0.0001)
	    	dGammaFactor = 1.0;

	    // The exponent is the inverse of the gamma. For example, gamma 2 gives a square root
	    // curve. A value below 0.0001 falls back to a linear curve.
	    dGammaFactor = 1.0/dGammaFactor;
	    double dTempMax = nMaxVal-nMinVal;
	    double dMin = (double)nMinVal, dMax = dTempMax;

	    if(bStretch) // Stretch LUT to complete gray scale if needed
	    {
	    	dMin = 0;
	    	dMax = (double)nMaxGray;
	    }
	    // The scale maps the top of the input range onto dMax. For min 10, max 200, no stretch,
	    // and gamma 1, the scale is 190/190 = 1, and input 200 gives 190 + 0.5 + 10, which
	    // truncates to 200.
	    double dScale = dMax/Math.pow(dTempMax,dGammaFactor);
	    for(n = 0; n <= nMaxGray; n++)
	    {
	    	if(n < nMinVal)
	    		arr[n] = 0;
	    	else if(n > nMaxVal)
	    		arr[n] = (byte)nMaxGray;
	    	else
	    	{
	    		double val = n - nMinVal;			
	    	    // Adding 0.5 before the cast rounds the value to the nearest level.
	    	    val = Math.pow(val, dGammaFactor)*dScale + 0.5;
	    	    val += dMin;
	    	    if(val < 0.0)
	    	    	val = 0.0;
	    	    else if (val > nMaxGray)
	    	    	val = nMaxGray;
	    	    // Values 128..255 become negative bytes here; the lookup reads them back as
	    	    // unsigned.
	    	    arr[n] = (byte)val;
	    	}
	    }
	}
	
	/**
	 * Creates gamma corrected 16 bit LUT
	 * @param arr
	 * @param nMaxGray
	 * @param bStretch
	 * @param nMinVal
	 * @param nMaxVal
	 * @param dGammaFactor
	 */
	public static void calcLut16(short arr[], int nMaxGray, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor)
	{
		int n = 0;
		
		// Same mapping as calcLut8, with the top gray level given by the caller. arr needs
		// nMaxGray+1 entries.
		if (nMaxVal > nMaxGray) nMaxVal = nMaxGray;
	    if (nMinVal >= nMaxVal) nMinVal = nMaxVal-1;
	    
	    if (dGammaFactor < 0.0001)
	    	dGammaFactor = 1.0;

	    dGammaFactor = 1.0/dGammaFactor;
	    double dTempMax = nMaxVal-nMinVal;
	    double dMin = (double)nMinVal,dMax = dTempMax;

	    if(bStretch) // Stretch LUT to complete gray scale if needed
	    {
	    	dMin = 0;
	    	dMax = (double)nMaxGray;
	    }
	    double dCoeff = dMax/Math.pow(dTempMax,dGammaFactor);
	    for(n = 0; n <= nMaxGray; n++)
	    {
	    	if(n < nMinVal)
	    		arr[n] = 0;
	    	else if(n > nMaxVal)
	    		arr[n] = (short)nMaxGray;
	    	else
	    	{
	    		double val = n - nMinVal;
	    		val = Math.pow(val, dGammaFactor)*dCoeff + 0.5;
	    		val += dMin;
	    	    if(val < 0.0)
	    	    	val = 0;
	    	    else if(val > nMaxGray)
	    	    	val = nMaxGray;
	    	    // Values above 32767 wrap to negative shorts, which ShortLookupTable reads as
	    	    // unsigned.
	    	    arr[n] = (short)val;
	    	}
	    }
	}
	
	public static void calcOptimContrastLut(int nMaxGray,short arr[],int nRefGray,boolean bOptimizeForDiagnose)
	{
		// now calculate the optimum density. Take
	    // into account, that the value for nReferencePixelValue must be 
	    // equal the MeanValue
		int n = 0;
	    // nRefGray must lie strictly between 0 and nMaxGray, or the log ratio has a zero or
	    // undefined denominator. Entry n gives nRefGray*log(M/(M-n))/log(M/(M-nRefGray)), so n
	    // equal to nRefGray maps to itself.
	    for (n=0;n<nMaxGray;n++)
	    {
	        double dVal = (double)nRefGray*(Math.log((double)nMaxGray/(nMaxGray-n))/Math.log((double)nMaxGray/(nMaxGray-nRefGray)));
	        if (dVal>nMaxGray)
	            arr[n] = (short)nMaxGray;
	        else
	        	arr[n] = (short)dVal;
	        if ((bOptimizeForDiagnose == false) && (n>nRefGray))
	        	arr[n] = (short)n;
	    }
	    // The top entry is copied from the one below because the formula divides by zero at n
	    // equal to nMaxGray.
	    arr[nMaxGray] = arr[nMaxGray-1];
	}
	
	public static void calcContrastLut8(byte arr[], int contrast, int brightness)
	{
        int n = 0;
        double dMinVal = contrast;
        // contrast trims the same amount from both ends. For contrast 10, inputs 10..245 stretch
        // to 0..255 with a factor of 255/235.
        double dMaxVal = 255 - contrast;
        if (dMinVal >= dMaxVal)
            dMaxVal = dMinVal + 1;
        double dCoeff = 255.0/(dMaxVal-dMinVal);
        
        for (n = 0; n < arr.length; n++)
        {
            int val = (int)((n - dMinVal) * dCoeff);
            
            // In 8 bit mode the value is clamped both before and after brightness is added; in 16
            // bit mode it is clamped only once, after the shift.
            if (val < 0) val = 0;
            else if(val > 255) val = 255;
            val += brightness;
            
            if(val < 0)
            	val = 0;
            else if(val > 255)
            	val = 255;
            arr[n] = (byte)val;
        }
	}
	
	public static void calcContrastLut16(short arr[], int contrast, int brightness, int maxGray)
	{
        int n = 0;
        double dMinVal = contrast;
        double dMaxVal = maxGray - contrast;
        if (dMinVal >= dMaxVal)
            dMaxVal = dMinVal + 1;
        
        double dCoeff = maxGray/(dMaxVal-dMinVal);

        for (n=0;n<arr.length;n++)
        {
            int val = (int)((n - dMinVal)*dCoeff);
            val += brightness;
            
            if (val < 0) val = 0;
            else if(val > maxGray) val = maxGray;

            arr[n] = (short)val;
        }
	}
	
	
	/**
	 * Calculate LUT for rescaling 16 bit data to 12 bit data for imaging
	 * @param arr
	 * @param imageMinVal
	 * @param imageMaxVal
	 */
	public static void calc16to12Lut(short arr[], int imageMinVal, int imageMaxVal)
	{
		if(imageMinVal == imageMaxVal) imageMaxVal++;

		// Maps imageMinVal..imageMaxVal linearly onto 0..4095. For range 0..8191 the scale is
		// about 0.5. Equal bounds are widened by one to avoid dividing by zero.
		double dScale = 4095.0/(imageMaxVal - imageMinVal);
		double dShift = -dScale * imageMinVal;

		int n;
		
		// arr must have at least imageMaxVal+1 entries.
		for(n = 0; n <= imageMaxVal; n++)
		{
			// The product is clamped to the 12 bit range
			// before it is stored.
			int nVal = (int)(dScale * n + dShift);
			
			if(nVal < 0) nVal = 0;
			else if(nVal > 4095) nVal = 4095;

			arr[n] = (short)nVal; 
		}
		// values above the image maximum map to the 12 bit maximum
		if (imageMaxVal<arr.length-1)
		{
		    for(n = imageMaxVal; n < arr.length; n++)
		    	arr[n] = (short)4095; 
		}
	}
	
	public static void calcInvertLut8(byte arr[])
	{
		int nMax = 256;
		
	    // arr needs 256 entries; a 255 entry array passes this check but fails at index 255.
	    if(arr.length<255) return;
	    for(int n=0; n<=255; n++)
	    {
	         int val = 255-n;
	         arr[n] = (byte)val;
	    }
	}

	protected static void calcInvertLut16(short arr[],int maxGray)
	{
		// A table shorter than maxGray+1 is left unchanged.
		if(arr.length < maxGray + 1) return;
	    
		for(int n=0; n<=maxGray; n++)
	    {
	         int val = maxGray-n;           
	         arr[n] = (short)val;
	    }
	}
	
	/**
	 * Creates look up table by parameter 
	 * @param bitDepth - the bith depth of the lookup table
	 * @return - The look up table
	 */
	public static LookupTable createLookupTable(int bitDepth){
	    LookupTable lut = null;

	    // A 12 bit table also gets all 65536 entries, so any 16 bit input value can be looked up.
	    if(bitDepth == 16 || bitDepth == 12){
	      short arr[] = new short[65536];
	      lut = new ShortLookupTable(Lut.OFFSET, arr);
	    } 
	    else {
	      byte arr[] = new byte[256];
	      lut = new ByteLookupTable(Lut.OFFSET, arr);
	    }
	    return lut;
	  }
	
	public static void calcLut8(LookupTable lut, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor){
	    if(lut instanceof ByteLookupTable){
	      byte[][] arr8 = ((ByteLookupTable) lut).getTable();
	      calcLut8(arr8[0], bStretch, nMinVal, nMaxVal, dGammaFactor);
	    }
	  }
	
	public static void calcLut16(LookupTable lut,boolean stretch, int minVal, int maxVal, double gamma,int imageMaxVal){
	    if(lut instanceof ShortLookupTable){
	      short[][] arr16 = ((ShortLookupTable) lut).getTable();
	      calcLut16(arr16[0],imageMaxVal,stretch,minVal,maxVal,gamma);
	    }
	  }
	
	public static void calcLut(LookupTable lut,boolean stretch, int minVal, int maxVal, double gamma,int imageMaxVal){
	    if(lut instanceof ShortLookupTable){
	      short[][] arr16 = ((ShortLookupTable) lut).getTable();
	      calcLut16(arr16[0],imageMaxVal,stretch,minVal,maxVal,gamma);
	    }
	    else
	    if(lut instanceof ByteLookupTable){
	        byte[][] arr8 = ((ByteLookupTable) lut).getTable();
	        calcLut8(arr8[0], stretch, minVal, maxVal, gamma);
	      }

	  }
	
	public static void calcContrastLut(LookupTable lut,int contrast, int brigthness, int maxGray){
	    if(lut instanceof ShortLookupTable){
	      short[][] arr16 = ((ShortLookupTable) lut).getTable();
	      calcContrastLut16(arr16[0],contrast,brigthness,maxGray);
	    }
	    else
	    if(lut instanceof ByteLookupTable){
	        byte[][] arr8 = ((ByteLookupTable) lut).getTable();
	        calcContrastLut8(arr8[0], contrast, brigthness);
	      }
	  }
	
	public static void calcInvertLut(LookupTable lut,int maxGray){
	    if(lut instanceof ShortLookupTable){
	      short[][] arr16 = ((ShortLookupTable) lut).getTable();
	      calcInvertLut16(arr16[0],maxGray);
	    }
	    else
	    if(lut instanceof ByteLookupTable){
	        byte[][] arr8 = ((ByteLookupTable) lut).getTable();
	        calcInvertLut8(arr8[0]);
	      }
	  }
	/**
	 * Recalculates the LUT for 12 bit.
	 * @param lut
	 * @param imageMinVal
	 * @param imageMaxVal
	 */
	public static void calc16to12Lut(LookupTable lut, int imageMinVal, int imageMaxVal){
	    if(lut instanceof ShortLookupTable){
	      short[][] arr16 = ((ShortLookupTable) lut).getTable();
	      calc16to12Lut(arr16[0],imageMinVal,imageMaxVal);
	    }
	  }
	
	public static boolean calculatePseudoLUT(int[] aPseudoLUT, Point2D[] points, Color[] colors){
	    if(points == null || colors == null) return false;
	    
	    // create the LUT by applying a gradient on a one pixel line.
	    if( aPseudoLUT == null)
	      aPseudoLUT = new int[256];

	    BufferedImage b = new BufferedImage(256, 1, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D bg2 = b.createGraphics();
	    
	    bg2.setPaint(colors[0]);
	    bg2.fillRect(0, 0, 256, 1);
	    
	    Point2D p1 = new Point2D.Double(0.0, 0.0);
	    Point2D p2 = new Point2D.Double(0.0, 0.0);
	    for(int i = 0; i < colors.length-1; i++){
	      if(points[i] == null || colors[i] == null)
	          return false;
	      
	      // Point x values are fractions of the 0..256 line. Every segment starts at point i, and
	      // the last one runs to the end of the line. colors must have at least one entry, and
	      // points must hold as many as colors.
	      p1.setLocation(points[i].getX()*256, 0);
	      p2.setLocation(points[i+1].getX()*256, 0); 
	      
	      GradientPaint gp = new GradientPaint(p1, colors[i], p2, colors[i+1]);
	      
	      // Except for the last segment, the width is the absolute end position, not the span from
	      // p1, so a segment may overrun into the next one. Each later fill paints over that
	      // overrun.
	      int width = (int)p2.getX();
	      if(i == colors.length-2)
	        width = 256 - (int)p1.getX();
	      
	      bg2.setPaint(gp);
	      bg2.fill(new Rectangle((int)p1.getX(), 0, width, 1));
	    }

	    for(int i = 0; i < 256; i++){
	      aPseudoLUT[i] = b.getRGB(i, 0);
	    }
	    bg2.dispose();

	    return true;
	  }
	
	// Saves LUT with the given fileName
	protected static void printLut(byte[] lut, String strFileName){
	    FileWriter filew;
	    try{
	      filew = new FileWriter(strFileName);
	      for(int n = 0; n < lut.length; n++){
			  int val = lut[n];
			  // Bytes are written as unsigned 0..255 values.
			  if(val < 0) val += 256;
			  filew.write(n+"\t"+val+"\n");
		  }
		  filew.close();
	    } catch(Exception ex){
	      System.out.println(ex);
	    }
	  }
	
	public static void main(String args[]){
	    LookupTable lut = createLookupTable(8);

	    calcLut8(lut, true, 10, 200, 0.75);
	    calcContrastLut(lut, 10, 20,255);

	    byte[][] arr8 = ((ByteLookupTable)lut).getTable();

	    printLut(arr8[0],"C:/temp/contrastLut.xls");

	  }
}
