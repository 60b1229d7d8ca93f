/*
 * Holds image filter settings: a filter type chosen from the OP_ constants plus gamma, contrast
 * and brightness values, with getters and setters.
 */
package belsatec.types;

public class FlashlightSettings 
{
	public static final int OP_GAMMA		= 0;
	public static final int OP_C_AND_B		= 1;
	public static final int OP_INVERT		= 2;
	public static final int OP_EQUALIZE		= 3;
	public static final int OP_SHARPEN		= 4;
	public static final int OP_EMBOSS		= 5;
		
    /**
     * Defaults to gamma filtering with a gamma of 1.5, a contrast of 25 and a brightness of 0.
     */
    private int m_nFilterType = OP_GAMMA;   // GAMMA
    private double m_Gamma = 1.5;
    private int m_nContrast = 25;  
    private int m_nBrightness = 0;
    
    public FlashlightSettings()
    {
    }

	public int getFilterType() 
	{
		return m_nFilterType;
	}

	/**
	 * Accepts any int; nothing here checks that it is one of the OP_ values.
	 */
	public void setFilterType(int nFilter) 
	{
		m_nFilterType = nFilter;
	}

	public double getGamma() 
	{
		return m_Gamma;
	}

	public void setGamma(double dValue) 
	{
		m_Gamma = dValue;
	}

	public int getContrast() 
	{
		return m_nContrast;
	}

	public void setContrast(int nValue) 
	{
		m_nContrast = nValue;
	}

	public int getBrightness() 
	{
		return m_nBrightness;
	}

	public void setBrightness(int nValue) 
	{
		m_nBrightness = nValue;
	}


}
