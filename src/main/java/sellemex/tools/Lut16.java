/*
 * Gamma, windowing and inversion tables for 16-bit data are computed into the one 65536-entry
 * array m_lut, which getLut and getInvertLut fill through calcLut or calcInvertLut before wrapping
 * it in a ShortLookupTable. Each call overwrites entries 0..nMaxGray, and higher entries keep
 * earlier values.
 */
package sellemex.tools;

import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;

/**
 * 
 * The Lut16 class
 * This class lookup table for 16 bit condition (calculates the LUT)
 *
 */
public class Lut16 extends Lut 
{
	private short m_lut[];
	
	public Lut16(){
		m_lut = new short [65536];
	}
	
	public LookupTable getLut(int nMaxGray, boolean bStretch, int nMinVal, int nMaxVal, double dGamma)
	{
		calcLut(nMaxGray, bStretch, nMinVal, nMaxVal, dGamma);
	    return new ShortLookupTable(Lut.OFFSET, m_lut);
	}
	
	public LookupTable getInvertLut(int nMaxGray)
	{
		calcInvertLut(nMaxGray);
	    return new ShortLookupTable(Lut.OFFSET, m_lut);
	}
	protected void calcLut(int nMaxGray, boolean bStretch, int nMinVal, int nMaxVal, double dGamma)
	{
		int n = 0;
		if (nMaxVal>nMaxGray)
			nMaxVal = nMaxGray;
	    if (nMinVal >= nMaxVal)
	        nMinVal = nMaxVal-1;

	    if (dGamma < 0.0001)
	    	dGamma = 1.0;

	    // Gamma is inverted so the curve uses exponent 1/dGamma; a gamma below 0.0001, including
	    // zero, becomes 1 first, so this never divides by zero.
	    dGamma = 1.0/dGamma;
	    double nTemp = nMaxVal-nMinVal;
	    double dMin = (double)nMinVal,dMax = nTemp;

	    if (bStretch) // Stretch LUT to complete gray scale if needed
	    {
	    	dMin = 0;
	    	dMax = (double)nMaxGray;
	    }
	    double dCoeff = dMax/Math.pow(nTemp,dGamma);
	    for (n=0;n<=nMaxGray;n++)
	    {
	    	if (n<nMinVal)
	    		m_lut[n] = 0;
	    	else if (n>nMaxVal)
	    		m_lut[n] = (short)nMaxGray;
		    else
		    {
		    	// Example: nMaxGray 255, window 10..200, gamma 1, stretched gives dCoeff 255/190,
		    	// so n=105 yields 95*255/190+0.5 = 128.
		    	double val = n-nMinVal;
		    	val = Math.pow(val, dGamma)*dCoeff + 0.5;
		    	val += dMin;
		    	if (val<0)
		    		val = 0;
		    	else if (val>nMaxGray)
		    		val = nMaxGray;
		    	m_lut[n] = (short)val;
		    }
	    }
	}
	
	protected void calcInvertLut(int nMaxGray)
	{
		// nMaxGray must be at most 65535 to stay inside m_lut; with 4095, entry 0 becomes 4095 and
		// entry 4095 becomes 0.
		for (int n=0;n<=nMaxGray;n++)
		{
			int val = nMaxGray-n;
			m_lut[n] = (short)val;
		}
	}
}
