/*
 * Holds a 3D volume of 16-bit grey values inside a CImage, stored as one short array per frame and
 * indexed data[z][x + y * width], and maps those values to screen grey through a window, level and
 * gamma lookup table. Slices are cut along a CubeOrientation by the getSlicePixels overloads,
 * which walk rows with getRowPixels or getRowPixelsAsPixel. Panoramic columns are built the same
 * way, split across threads. Region statistics, downsampled or rotated copies and Z-histogram
 * analyses read the same frames. setCImage must run before any sampling, since most samplers
 * dereference m_CImage directly, and it clears the cached teeth and panorama levels that later
 * analyses fill lazily.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import ralradex.tools.RxDebug;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.tools.Histogram;
import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.VolumePosition;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

/**
 * VoxelCube
 * 
 * keeps a 3D volume to store 3D data
 * provides functions to get various slices from this array
 */
public class VoxelCube
{
    /**
     * The volume being sampled. It stays null until setCImage receives a non-null image, and
     * getScaledInstance swaps it briefly while it downsamples.
     */
    private CImage				m_CImage;
    
    /**
     * These defaults are static but not final, and every constructor overwrites them from
     * settings, so a new VoxelCube changes them for all instances.
     */
    public static int           DEFAULT_WINDOW = 4095;
    public static int           DEFAULT_LEVEL  = 2048;
    public static int           DEFAULT_SHARPEN = 0;
    public static double        DEFAULT_GAMMA  = 1;
    
    /**
     * Window width and centre describing the current lookup table; updateLookupTable recomputes
     * them from the min and max it applies.
     */
    private int					m_WindowWidth = DEFAULT_WINDOW;
    private int					m_WindowCenter = DEFAULT_LEVEL;
    private double              m_WindowGamma = DEFAULT_GAMMA;
    /**
     * The grey table holds 4096 entries indexed by raw value and, after updateLookupTable,
     * contains 0..255. The RGB table has 32768 packed gray colours so any non-negative short value
     * can index it.
     */
    private short				m_LookupTable[];
    private int					m_RGBLookupTable[];
    
    /**
     * Cached result of getTeethThresholdCoeff; 0 means not yet computed, and setCImage resets it
     * to 0.
     */
    private int					m_teethMassPointCoeff = 0; // for teeth threshold detection
    
	/**
	 * Caches for getTeethLevel and getVolumeDataRange, where 0 means not yet computed. setCImage
	 * clears them so a new volume is analysed afresh.
	 */
	private int 				m_teethLevel = 0;
	private int 				m_panoBottomLevel = 0;
	private int 				m_panoTopLevel = 0;
	
	/**
	 * GRAYSCALE_MAX is the largest 12-bit value; MAX_STORED_GRAYSCALE is the number of grey table
	 * entries, one per value 0..4095.
	 */
	private static final int GRAYSCALE_MAX			= 4095;
    private static final int MAX_STORED_GRAYSCALE	= 4096;
    
	/**
	 * constructor for the VoxelCube<br> 
	 */
	public VoxelCube()
	{
		// Window, level and gamma come from settings, with 4095, 2047 and 1.0 used when the
		// settings hold no value.
		int window  = RxSettings.getGN(180, 4095);
		int level   = RxSettings.getGN(181, 2047);
		double gamma= RxSettings.getGD(184, 1.0);
		
        DEFAULT_WINDOW = window;
        // The level is inverted against 4096. With the fallback 2047 the stored default level
        // becomes 4096 - 2047 = 2049.
        DEFAULT_LEVEL  = (GRAYSCALE_MAX + 1) - level;
        DEFAULT_GAMMA  = gamma;
        
	    m_WindowGamma       = DEFAULT_GAMMA;

		// Builds both tables now so getLookupTable and getRGBLookupTable never return null. Width
		// 4095 and centre 2049 give min 2049 - 2047 = 2 and max 4096, which calcLut16 then clamps
		// to 4095.
		updateLookupTable(DEFAULT_WINDOW, DEFAULT_LEVEL);
		m_teethMassPointCoeff = 0;
		m_teethLevel = 0;
		m_panoBottomLevel = 0;
		m_panoTopLevel = 0;
	}
	/**
	 * Sets the CImage that is used to store data in this VoxelCube<br>
	 * @param cimage the new image for the cube to render<br>
	 */
	public void setCImage(CImage cimage)
	{	
        // A non-null image replaces the current one. A null image detaches the raw image from the
        // old CImage and leaves the cube empty. Both paths then clear the cached analysis levels.
        RawImage rawImage;

        if (cimage != null)
        {
            m_CImage = cimage;

			rawImage = m_CImage.getRawImage();
			// The range is read before the cube replacement, as setRawImage makes the cube report
			// 0..4095.
			int dataMin = rawImage.getMinValue();
			int dataMax = rawImage.getMaxValue();
			// For a non-symmetric volume the original frame count, height and width are first
			// stored as attributes, and the raw image is then replaced by the one from getAsCube,
			// so sizes reported afterwards are those of the replacement.
			if (!rawImage.isSymmetric())
			{
                m_CImage.replaceAttribute(CImage.AT_VOLUME_FRAMES, rawImage.getNumFrames());
                m_CImage.replaceAttribute(CImage.AT_VOLUME_HEIGHT, rawImage.getHeight());
				m_CImage.replaceAttribute(CImage.AT_VOLUME_WIDTH, rawImage.getWidth());
				
				RawImage cube = rawImage.getAsCube();
				m_CImage.setRawImage(cube);
				rawImage = cube;
			}

			// Note that rawImage refers to the image now stored, including after the cube replacement.
    		// Data above 4095 is rescaled so that it fits the 4096 entry lookup table.
    		if (dataMax > GRAYSCALE_MAX)
    		{
    			rawImage.scaleTo12();
	   			dataMax = rawImage.getMaxValue(); 
    		}

        }
        else
        {
            // Detaching the raw image before dropping the reference means code still holding the
            // old CImage sees no pixel data.
            if (m_CImage != null)
                m_CImage.setRawImage(null);
            
            m_CImage = null;
        }
		// Cached teeth and panorama levels describe the previous volume, so they are reset to 0 to
		// force recomputation.
		m_teethMassPointCoeff = 0;
		m_teethLevel = 0;
		m_panoBottomLevel = 0;
		m_panoTopLevel = 0;
	}
	
	/**
	 * Returns 0 when no image is set; getTeethRange treats 0 as an unknown pixel size and then
	 * uses a panorama height of 0.
	 */
	public double getPixelSizeMM()
	{
        if (m_CImage != null)
            return m_CImage.getPixelSize_mm();
		return 0;
	}

	/**
	 * Returns the CImage that stores the data of this VoxelCube
	 * @return the CImage that stores the data of this VoxelCube
	 */
	public CImage getCImage()
	{
		return m_CImage;
	}

	/**
	 * Same value as getSizeX, kept under a second name.
	 */
	public int getXSize()
	{
		return getSizeX();
	}

	/**
	 * Returns the width dimension of this VoxelCube<br>
	 * @return the width dimension of this VoxelCube
	 */
	public int getSizeX()
	{	
		// Each size getter returns 0 when there is no CImage or no raw image, so callers can loop
		// safely over an empty cube.
		int size = 0;
		
		if (m_CImage != null)
		{
			if (m_CImage.getRawImage() != null)
			{
				size = m_CImage.getRawImage().getWidth();
			}
		}
		return size;
	}

	/**
	 * Returns the height dimension of this VoxelCube<br>
	 * @return the height dimension of this VoxelCube
	 */
	public int getSizeY()
	{
		int size = 0;
		
		if (m_CImage != null)
		{
			if (m_CImage.getRawImage() != null)
			{
				size = m_CImage.getRawImage().getHeight();
			}
		}
		return size;
	}

	/**
	 * Returns the depth dimension of this VoxelCube<br>
	 * @return the depth dimension of this VoxelCube
	 */
	public int getSizeZ()
	{
		int size = 0;
		
		if (m_CImage != null)
		{
			if (m_CImage.getRawImage() != null)
			{
				size = m_CImage.getRawImage().getNumFrames();
			}
		}
		return size;
	}

	/**
	 * Returns the 2D-Array that stores the data of this VoxelCube<br>
	 * @return the 2D-Array that stores the data of this VoxelCube
	 */
	public short[][] getData()
	{
		// Returns the frame arrays of the current raw image, indexed data[z][x + y * getSizeX()],
		// or null when no volume is loaded. dataAvailable relies on that null.
		if (m_CImage != null)
		{
			if (m_CImage.getRawImage() != null)
			{
				return m_CImage.getRawImage().getData16();
			}
		}
        return (short [][]) null;
	}

	/**
	 * Returns the axial slices of the cube<br>
	 * sampled with the given orientation.<br> 
	 * @param orient the orientation used for sampling<br>
	 * @return one pixel array per axial slice<br>
	 */
	public short[][] getRotatedAxialStack(CubeOrientation orient)
	{
		// precalculate some values	
		int xSize = getSizeX();
		// Each axial slice is xSize wide and ySize high and is taken at depth i along the
		// orientation's Z base vector, sampled with trilinear interpolation into newData[i].
		int ySize = getSizeY();
		int zSize = getSizeZ();

		// Direction factors of 1 keep the orientation's width and height vectors as they are; -1
		// would mirror the slice.
		int wdir = 1;
		int hdir = 1;
		
		// create the arrays for the pixels
		short[][] newData = new short[zSize][xSize*ySize];

		// levels in the raw pixels between the centers of two adjacent pixels in the image		
		Vec3 samplingOffset = new Vec3(0d,0d,0d);
		
		// for every z-plane get the pixels for the buffer
		for (int i = 0; i < zSize; i++)
		{
            int slice = i;
            getSlicePixels( CubeOrientation.DIR_Z, orient,
                xSize, wdir, ySize, hdir, zSize, slice, samplingOffset,
                newData[i], (Point3i[][]) null, true);
        }
			
		return newData;
	}
	
	/**
	 * Returns the coronal slices of the cube<br>
	 * sampled with the given orientation.<br> 
	 * @param orient the orientation used for sampling<br>
	 * @return one pixel array per coronal slice<br>
	 */
	public short[][] getRotatedCoronalStack(CubeOrientation orient)
	{
		// precalculate some values	
		int xSize = getSizeX();
		// Coronal slices use x as width and z as height, and step through y as depth, so each
		// array holds xSize * zSize pixels.
		int ySize = getSizeY();
		int zSize = getSizeZ();

		int wdir = 1;
		int hdir = 1;
		
		// create the arrays for the pixels
		short[][] newData = new short[ySize][xSize*zSize];

		// levels in the raw pixels between the centers of two adjacent pixels in the image		
		Vec3 samplingOffset = new Vec3(0d,0d,0d);
		
		// for every y-plane get the pixels for the buffer
		for (int i = 0; i < ySize; i++)
        {
            int slice = i;
            getSlicePixels( CubeOrientation.DIR_Y, orient,
                xSize, wdir, zSize, hdir, ySize, slice, samplingOffset,
                newData[i], (Point3i[][]) null, true);
        }

		return newData;
	}
	
	/**
	 * Returns the sagittal slices of the cube<br>
	 * sampled with the given orientation.<br> 
	 * @param orient the orientation used for sampling<br>
	 * @return one pixel array per sagittal slice<br>
	 */
	public short[][] getRotatedSagittalStack(CubeOrientation orient)
	{
		// precalculate some values	
		int xSize = getSizeX();
		// Sagittal slices use y as width and z as height, and step through x as depth, so each
		// array holds ySize * zSize pixels.
		int ySize = getSizeY();
		int zSize = getSizeZ();

		int wdir = 1;
		int hdir = 1;
		
		// create the arrays for the pixels
		short[][] newData = new short[xSize][ySize*zSize];

		// levels in the raw pixels between the centers of two adjacent pixels in the image		
		Vec3 samplingOffset = new Vec3(0d,0d,0d);
		
		// for every x-plane get the pixels for the buffer
		for (int i = 0; i < xSize; i++)
        {
            int slice = i;
            getSlicePixels( CubeOrientation.DIR_X, orient,
                    ySize, wdir, zSize, hdir, xSize, slice, samplingOffset,
                    newData[i], (Point3i[][]) null, true);
        }
		
		return newData;
	}
	
	public int getWindowValue()
	{
		return m_WindowWidth;
	}

	public int getLevelValue()
	{
		return m_WindowCenter;
	}

    public double getGammaValue()
    {
        return m_WindowGamma;
    }

    /**
     * sets the gamma value
     * @param windowGamma
     */
    public void setGammaValue(double windowGamma)
    {
        this.m_WindowGamma = windowGamma;
    }
    

    
	/**
	 * Adopts the caller's array itself and rebuilds one RGB entry per value, masked to 16 bits.
	 * Color accepts only components 0..255, so every entry must lie in that range. The RGB table
	 * must already exist and be at least as long, which the constructor ensures for arrays of up
	 * to 32768 entries.
	 */
	public void setLookupTable(short lookuptable[])
	{
		m_LookupTable=lookuptable;
		for (int i=0;i<m_LookupTable.length;i++)
		{
			int comp=lookuptable[i]&0xffff;
			
			Color color = new Color(comp,comp,comp);
			m_RGBLookupTable[i]=color.getRGB();
		}
	}
	
	/**
	 * Turns width and centre into min and max with integer halving. Width 4095 and centre 2048
	 * give min 2048 - 2047 = 1 and max 4095. Both tables are allocated here on first use, and the
	 * three-argument overload depends on that.
	 */
	public void updateLookupTable(int WindowWidth, int WindowCenter) 
	{
		m_WindowWidth = WindowWidth;
		m_WindowCenter = WindowCenter;
		int s = MAX_STORED_GRAYSCALE;

		// build a lut for a 12 bit grayscale image converting with 
		// the given window and level
		if(m_LookupTable==null) m_LookupTable = new short[s];
		if(m_RGBLookupTable==null) m_RGBLookupTable = new int[32768];
		
		updateLookupTable(WindowCenter-WindowWidth/2, WindowCenter+WindowWidth/2, m_WindowGamma);
	}

	/**
	 * calcLut16 stretches the window onto 0..4095. The stored width and centre come from the min
	 * and max passed in, so a width of 4095 applied through the other overload is stored as 4095 -
	 * 1 = 4094.
	 */
	public void updateLookupTable(int min, int max, double gamma)
	{
		calcLut16(m_LookupTable, GRAYSCALE_MAX, true, min, max, gamma);
		m_WindowWidth = max - min;
		m_WindowCenter = min + (max - min) / 2;
		m_WindowGamma = gamma;

		// reduce the 12 bit lut values to 8 bit and build the gray RGB values
		for (int i = 0; i < MAX_STORED_GRAYSCALE; i++)
		{
			// Dividing by 16 maps 0..4095 onto 0..255; for example 4095 / 16 = 255 and 2048 / 16 =
			// 128. That keeps every component valid for Color.
			m_LookupTable[i] /= 16;
			int comp = m_LookupTable[i] & 0xff;
			Color color = new Color(comp, comp, comp);
			m_RGBLookupTable[i] = color.getRGB();
		}

		// values above the stored gray scale are shown white
		int white = Color.WHITE.getRGB();
		// Raw values 4096..32767 have no grey entry, so their RGB entries are fixed to white.
		for (int i = MAX_STORED_GRAYSCALE; i < 32768 && i < m_RGBLookupTable.length; i++)
		{
			m_RGBLookupTable[i] = white;
		}
	}


    /**
     * Fills lut[0..nMaxGray], so lut must have at least nMaxGray + 1 entries. Values below nMinVal
     * map to 0 and values above nMaxVal map to nMaxGray. Values between follow ((n - min) ^ (1 /
     * gamma)) * coeff, rounded. With bStretch the window spans 0..nMaxGray. Example: min 1000, max
     * 3000, gamma 1, nMaxGray 4095 gives coeff 4095 / 2000 = 2.0475, so n = 2000 maps to 1000 *
     * 2.0475 + 0.5 = 2048.
     */
    public static void calcLut16(short[] lut, int nMaxGray, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor)
    {
        int n = 0;  // gray value

        // Validate arguments.
        if (nMaxVal > nMaxGray)
        {
            nMaxVal = nMaxGray;
        }
        // Forces a range of at least 1, so the division when computing dCoeff never has a zero
        // denominator, even when both bounds are equal.
        if (nMinVal >= nMaxVal)
        {
            nMinVal = nMaxVal - 1;
        }
        // Gammas near or below zero fall back to 1. The exponent is the reciprocal, so gamma 2
        // means a square root. With min 1000 and max 3000, n = 1500 gives sqrt(500) / sqrt(2000) =
        // 0.5, which maps to 2048.
        if (dGammaFactor < 0.0001)
        {
            dGammaFactor = 1.0;
        }
        dGammaFactor = 1.0 / dGammaFactor;

        double dTempMax = (double)nMaxVal - (double)nMinVal;
        double dMin, dMax, dCoeff, val;

        dMin = (double)nMinVal;
        dMax = dTempMax;

        // Without stretching, the output keeps the input offset: it starts at nMinVal and spans
        // the window width, then is clamped to nMaxGray.
        if (bStretch)
        {
            dMin = 0.0;
            dMax = (double)nMaxGray;
        }

        dCoeff = dMax / Math.pow(dTempMax, dGammaFactor);
        for (n = 0; n <= nMaxGray; n++)
        {
            if (n < nMinVal)
            {
                lut[n] = 0;
            }
            else if (n > nMaxVal)
            {
                lut[n] = (short)nMaxGray;
            }
            else
            {
                val = (double)(n - nMinVal);
                val = (Math.pow(val, dGammaFactor)) * dCoeff + 0.5;
                val += dMin;
                if (val < 0.0)
                {
                    val = 0.0;
                }
                else if (val > nMaxGray)
                val = nMaxGray;
                lut[n] = (short)val;
            }
        }
    }

	/**
	 * True when a raw image with frame data is present.
	 */
	public boolean dataAvailable()
    {
        return (getData() != null);
    }
    
	/**
	 * Returns the cube's own array, not a copy, so callers that change it alter the displayed
	 * mapping.
	 */
	public short[] getLookupTable()
	{
		return m_LookupTable;
	}

	public int[] getRGBLookupTable()
	{
		return m_RGBLookupTable;
	}
	
	/**
	 * Samples a width-by-height grid at corner + i * wDir + j * hDir, truncating each coordinate
	 * to a voxel index. It returns {mean, min, max}, each shifted down by 1000, so a raw mean of
	 * 1040 reports 40. With zero width or height no sample is taken, the mean becomes NaN from 0 /
	 * 0, and min and max report -1000.
	 */
	public double[] getRectangularHU(Vec3 corner, Vec3 wDir, Vec3 hDir, double width, double height)
	{
		short[][] data = getData();
		double val = 0;
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();
		int cnt = 0;
		double huSum = 0;
		double min = 0;
		double max = 0;
		double[] resArr = new double[3];
		Vec3 tmp;
		int x, y, z;
		int index;
		boolean first = true;
		
		for(int i = 0; i < width; i++)
		{
			for(int j = 0; j < height; j++)
			{
				tmp = corner.add(hDir.scale(j)).add(wDir.scale(i));
				x = (int)tmp.x;
				y = (int)tmp.y;
				z = (int)tmp.z;
				
				// Positions failing this bounds check or the frame and index check below still
				// count as a sample of value 0, so they lower the mean and can set min to 0.
				if(x > -1 && x < xSz && y > -1 && y < ySz && z > -1 && z < zSz)
				{
				    index = x + y * xSz;
				    if (z > 0 && z < data.length && index > 0 && index < data[z].length)
				    {
				        val = data[z][index];
				    }
				    else
				    {
				        val = 0.0;
				    }
				}
				else
				{
					val = 0.0;
				}

                huSum += val;
                
                // The first sample seeds both min and max, so min is not stuck at its initial 0.
                if (first)
                {
                    min = val;
                    max = val;
                    first = false;
                }
                else
                {
                    if (val < min)
                    {
                        min = val;
                    }
                    if(val > max)
                    {
                        max = val;
                    }
                }
                cnt++;
            }
		}
			
		resArr[0] = huSum / cnt - 1000.0;
		resArr[1] = min - 1000.0;
		resArr[2] = max - 1000.0;
		
		return resArr;
	}
	
	/**
	 * Sample standard deviation around the given mean in HU, using the same grid and zero rules as
	 * getRectangularHU. Each squared term is added to a double accumulator.
	 */
	public double getRectangularHUStd(Vec3 corner, Vec3 wDir, Vec3 hDir, double width, double height, double mean)
	{
		// Takes the same grid and bounds checks as getRectangularHU. Each sample's deviation from
		// mean is taken after the 1000 shift. Positions that fail the checks add a deviation of 0
		// rather than their distance from the mean.
		short[][] data = getData();
		double val;
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();
		int cnt = 0;
		double stdSum = 0;
		Vec3 tmp;
		int x, y, z;
		int index;
		
		for(int i = 0; i < width; i++)
		{
			for(int j = 0; j < height; j++)
			{
				tmp = corner.add(hDir.scale(j)).add(wDir.scale(i));
				x = (int)tmp.x;
				y = (int)tmp.y;
				z = (int)tmp.z;
				
				if(x > -1 && x < xSz && y > -1 && y < ySz && z > -1 && z < zSz)
				{
				    index = x + y * xSz;
				    if (z > 0 && z < data.length && index > 0 && index < data[z].length)
				    {
				        val = data[z][index] - 1000 - mean;
				    }
				    else
				    {
				        val = 0;
				    }
				}
				else
				{
					val = 0;
				}
				
				stdSum += val * val;
				cnt++;
			}
		}
			
		// This divides by cnt - 1, the sample form; a single point gives 0.
		return (cnt > 1) ? Math.sqrt(stdSum / (cnt - 1)) : 0;
	}

	/**
	 * Takes the same grid as getRectangularHU, but keeps only positions inside the ellipse
	 * inscribed in the width-by-height rectangle. For width = height = 10 the centre is 5: (0, 5)
	 * gives 25 / 25 = 1 and is kept, while (0, 0) gives 1 + 1 = 2 and is skipped.
	 */
	public double[] getEllipticalHU(Vec3 corner, Vec3 wDir, Vec3 hDir, double width, double height)
	{
		short[][] data = getData();
		double val = 0;
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();
		int cnt = 0;
		double[] resArr = new double[3];
		double min = 0;
		double max = 0;
		double huSum = 0;
		Vec3 tmp;
		int x, y, z;
		int index;
		boolean first = true;
		// xDiv and yDiv are the squared semi-axes, so the ellipse test is (a^2 / rx^2) + (b^2 /
		// ry^2) <= 1.
		double xDiv = 0.25 * width * width;
		double yDiv = 0.25 * height * height;
		double centerX = 0.5 * width;
		double centerY = 0.5 * height;
		double a; 
		double b;
		for(int i = 0; i < width; i++)
		{
			for(int j = 0; j < height; j++)
			{
				a = i - centerX;
				b = j - centerY;
				// Only positions inside the ellipse reach sampling and counting, so cnt is the
				// number of in-ellipse grid points, in-volume or not.
				if((a * a) / xDiv + (b * b) / yDiv <= 1)
				{
					tmp = corner.add(hDir.scale(j)).add(wDir.scale(i));
					x = (int)tmp.x;
					y = (int)tmp.y;
					z = (int)tmp.z;
					
					if(x > -1 && x < xSz && y > -1 && y < ySz && z > -1 && z < zSz)
					{
					    index = x + y * xSz;
					    if (z > 0 && z < data.length && index > 0 && index < data[z].length)
					    {
					        val = data[z][index];
					    }
					    else
					    {
					        val = 0.0;
                        }
                    }
                    else
                    {
                        val = 0.0;
                    }

                    huSum += val;
                    
                    if (first)
                    {
                        min = val;
                        max = val;
                        first = false;
                    }
                    else
                    {
                        if (val < min)
                        {
                            min = val;
                        }
                        if(val > max)
                        {
                            max = val;
                        }
                    }
                    cnt++;
                }
            }
		}
			
		resArr[0] = huSum / cnt - 1000.0;
		resArr[1] = min - 1000.0;
		resArr[2] = max - 1000.0;
	
		return resArr;
	}

	/**
	 * Standard deviation over the ellipse used by getEllipticalHU, with the same double
	 * accumulation and cnt - 1 divisor as the rectangular version.
	 */
	public double getEllipticalHUStd(Vec3 corner, Vec3 wDir, Vec3 hDir, double width, double height, double mean)
	{
		// Uses the ellipse test of getEllipticalHU. Its out-of-volume rule matches
		// getRectangularHUStd: those points add a deviation of 0 but still increase cnt.
		short[][] data = getData();
		double val;
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();
		int cnt = 0;
		double stdSum = 0;
		Vec3 tmp;
		int x, y, z;
		int index;
		
		double xDiv = 0.25 * width * width;
		double yDiv = 0.25 * height * height;
		double centerX = 0.5 * width;
		double centerY = 0.5 * height;
		double a; 
		double b;
		for(int i = 0; i < width; i++)
		{
			for(int j = 0; j < height; j++)
			{
				a = i - centerX;
				b = j - centerY;
				// Same inclusion test as getEllipticalHU, so both methods count the same points
				// for a given width and height.
				if((a * a) / xDiv + (b * b) / yDiv <= 1)
				{
					tmp = corner.add(hDir.scale(j)).add(wDir.scale(i));
					x = (int)tmp.x;
					y = (int)tmp.y;
					z = (int)tmp.z;
					
					if(x > -1 && x < xSz && y > -1 && y < ySz && z > -1 && z < zSz)
					{
					    index = x + y * xSz;
					    
					    if (z > 0 && z < data.length && index > 0 && index < data[z].length)
					    {
                            val = data[z][index]-1000 - mean;
                        }
                        else
                        {
                            val = 0;
                        }
                    }
                    else
                    {
                        val = 0;
                    }
                    stdSum += val * val;
                    cnt++;
                }
            }
		}
			
		return (cnt > 1) ? Math.sqrt(stdSum / (cnt - 1)) : 0;		
	}

	/**
	 * Samples a width-by-height-by-depth box along wDir, hDir and dDir from corner, optionally
	 * restricted to the inscribed ellipsoid. The width range is split across one thread per
	 * available processor. It returns {mean, min, max} shifted by -1000, plus the sample standard
	 * deviation. Unlike the 2D methods, samples outside the volume are skipped rather than counted
	 * as 0.
	 */
	public double[] getCubicalHU(Point3d corner, Vector3d wDir, Vector3d hDir, Vector3d dDir, double width, double height, double depth, boolean spherical)
	{
		short[][] data = getData();
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();
		
		final double wdirx = wDir.x;
		final double wdiry = wDir.y;
		final double wdirz = wDir.z;
		final double hdirx = hDir.x;
		final double hdiry = hDir.y; 
		final double hdirz = hDir.z;
		final double ddirx = dDir.x;
		final double ddiry = dDir.y;
		final double ddirz = dDir.z;
		final double cornerx = corner.x;
		final double cornery = corner.y;
		final double cornerz = corner.z;
		final boolean sphericalf = spherical;
		
		final double xDiv = 0.25 * width * width;
		final double yDiv = 0.25 * height * height;
		final double zDiv = 0.25 * depth * depth;
		final double centerX = 0.5 * width;
		final double centerY = 0.5 * height;
		final double centerZ = 0.5 * depth;
		
		// One thread and one accumulator slot per processor. Each slot is written by its own
		// thread only and read after all joins.
		final int cpus = Runtime.getRuntime().availableProcessors(); 
		
		final double[] cnts = new double[cpus];
		final double[] mins = new double[cpus];
		final double[] maxs = new double[cpus];
		final double[] huSums = new double[cpus];
		final double[] huSqSums = new double[cpus];
		
		Thread[] threads = new Thread[cpus];
		
		// each thread handles a part of the width
		for(int cc = 0; cc < cpus; ++cc)
		{
			// Bounds are rounded up to whole grid positions. For example, width 10 on 4 CPUs starts
			// thread 1 at 3, so it samples i = 3 and 4.
			final double startw = Math.ceil(cc * width / cpus);
			// The last thread ends exactly at width, so its range absorbs any rounding left by the
			// ceil bounds.
			final double endw = cc == cpus - 1 ? width : Math.ceil((cc + 1) * width / cpus);
			final int t = cc;
			threads[t] = new Thread(new Runnable()
			{
			    public void run()
			    {
				double cnt = 0;
				// A thread with no samples leaves min 999999 and max 0, which do not affect the
				// merged values unless every thread is empty. In that case min reports 998999.
				double min = 999999;
				double max = 0;
				double huSum = 0;
				double huSqSum = 0;
				for(double i = startw; i < endw; ++i)
				{
					double idx = cornerx + wdirx * i;
					double idy = cornery + wdiry * i;
					double idz = cornerz + wdirz * i;
					for(double j = 0; j < height; ++j)
					{
						double jdx = hdirx * j + idx;
						double jdy = hdiry * j + idy; 
						double jdz = hdirz * j + idz;
						for(double k = 0; k < depth; ++k)
						{
							// The ellipsoid test uses grid indices relative to the box centre, so
							// with spherical set only points with (a^2 / rx^2) + (b^2 / ry^2) +
							// (c^2 / rz^2) <= 1 are sampled.
							if(sphericalf)
							{
								double a = i - centerX; 
								double b = j - centerY;
								double c = k - centerZ;
								double d = (a * a) / xDiv + (b * b) / yDiv + (c * c) / zDiv;
								
								if(d > 1)
							        continue;
							}
							
						    // Truncation toward zero turns each world position into a voxel index;
						    // the following check discards anything outside the volume.
						    int x = (int)(ddirx * k + jdx);
						    int y = (int)(ddiry * k + jdy);
						    int z = (int)(ddirz * k + jdz);
					    
						    if(z < 0 || z >= zSz || y < 0 || y >= ySz || x < 0 || x >= xSz)
						        continue;
						    
						    double val = data[z][x + y * xSz];
	                        huSum += val;
	                        huSqSum += val * val;
	                        // Every sample is tested for both a new minimum and a new
	                        // maximum.
	                        if(val < min)
	                            min = val;
	                        if(val > max)
	                            max = val;
	                        ++cnt;
						}
					}				
				}
				cnts[t] = cnt;
				huSums[t] = huSum;
				huSqSums[t] = huSqSum;
				mins[t] = min;
				maxs[t] = max;
			    }
			});
		    
			threads[cc].start();

		}

		// Waits for each worker before the slots are read. An interruption ends the wait for that
		// thread, and the loop moves on to the next one.
		for(int cc = 0; cc < cpus; ++cc)
		    try { threads[cc].join(); }
		    catch (InterruptedException ignore) { }
	    
		double cnt = 0;
		double min = 999999;
		double max = 0;
		double huSum = 0;
		double huSqSum = 0;
		
		for(int cc = 0; cc < cpus; ++cc)
		{
		    cnt += cnts[cc];
		    huSum += huSums[cc];
		    huSqSum += huSqSums[cc];
			if(mins[cc] < min)
				min = mins[cc];
			if(maxs[cc] > max)
				max = maxs[cc];
		}

		// Computes the one-pass sample variance (n * sum(x^2) - (sum x)^2) / (n * (n - 1)). Values
		// 1000 and 1002 give (2 * 2004004 - 2002^2) / 2 = 4 / 2 = 2, so stddev is about 1.414.
		double stddev = Math.sqrt((cnt * huSqSum - huSum * huSum) / (cnt * (cnt - 1)));
		
        double[] resArr = { huSum/cnt - 1000, min - 1000, max - 1000, stddev };

        return resArr;
	}
	
	/**
	 * Sums raw values at center + (start + i) * dir for i = 0..cnt-1, where cnt = round(stop -
	 * start) + 1. For start -2 and stop 2 that is 5 points at offsets -2..2. No bounds check is
	 * made, so every sampled position must lie inside the volume. No 1000 shift is applied.
	 */
	public int getHUSum(Vec3 center, Vec3 dir, double start, double stop)
	{
		int x, y, z;
		short[][] data = getData();
		int xSz = getSizeX();
		
		int cnt = (int)(stop - start + 0.5) + 1;
		int huSum = 0;
		Vec3 tmp;
		for(int i = 0; i < cnt; i++)
		{
			tmp = center.add(dir.scale(start + i));
			x = (int)tmp.x;
			y = (int)tmp.y;
			z = (int)tmp.z;
			huSum += data[z][x + y * xSz];
		}
		
		return huSum;
	}
	
	/**
	 * Uses the same points as getHUSum and squares each shifted value's deviation from mean.
	 * Compound assignment into the int stdSum narrows each running total to int, truncating any
	 * fraction.
	 */
	public int getHUStdSum(Vec3 center, Vec3 dir, double start, double stop, double mean)
	{
		int x, y, z;
		short[][] data = getData();
		int xSz = getSizeX();
		
		int cnt = (int)(stop - start + 0.5) + 1;
		int stdSum = 0;
		Vec3 tmp;
		double val;
		for(int i = 0; i < cnt; i++)
		{
			tmp = center.add(dir.scale(start + i));
			x = (int)tmp.x;
			y = (int)tmp.y;
			z = (int)tmp.z;
			val = data[z][x + y * xSz] -1000- mean;
			stdSum += val * val;
		}
		
		return stdSum;
	}
	
	/**
	 * Averages the 3x3 neighbourhood around the truncated point in the plane perpendicular to dir
	 * and subtracts 1000. dir is compared by reference with the CubeOrientation constants.
	 * Out-of-range neighbours add 0 and are not counted. For example, 4 valid neighbours of 1400
	 * give 5600 / 4 - 1000 = 400. No data, no matching direction, or no valid neighbour returns
	 * -1000.
	 */
	public int getHU3x3(Point3d pnt, Object dir)
	{		
		int x = (int)pnt.x;
		int y = (int)pnt.y;
		int z = (int)pnt.z;
		int hu = 0;
		
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();
		int xyreal = xSz * ySz;
		
		int[] values = new int[9];
		int xc;
		int yc;
		int zc;
		int i = 0;
		int sum = 0;
		short[][] data = getData();
		
		if (data == null)
			return -1000;

		// For DIR_X the plane is fixed at x, and z and y vary. DIR_Y fixes y and varies z and x.
		// DIR_Z fixes z and varies x and y.
		if(dir == CubeOrientation.DIR_X && x >= 0 && x < xSz)
		{
			for(int zi = -1; zi < 2; zi++)
			{
				for(int yi = 1; yi > -2; yi--)
				{
					zc = z + zi;
					yc = y + yi;
					if(zc < 0 || zc >= zSz || yc < 0 || yc >= ySz)
					    values[i] = 0;
					else if (data[zc] == null)
					    values[i] = 0;
					else
					{
						values[i] = data[zc][x + yc * xSz];
						sum++;
					}
					i++;
				}
			}
		}
		if(dir == CubeOrientation.DIR_Y && y >= 0 && y < ySz)
		{
			for(int zi = -1; zi < 2; zi++)
			{
				for(int xi = 1; xi > -2; xi--)
				{
					zc = z + zi;
					xc = x + xi;
					if(zc < 0 || zc >= zSz || xc < 0 || xc >= xSz)
					    values[i] = 0;
					else if (data[zc] == null)
					    values[i] = 0;
					else
					{
						values[i] = data[zc][xc + y * xSz];
						sum++;
					}
					i++;
				}
			}
		}
		if(dir == CubeOrientation.DIR_Z && z >= 0 && z < zSz)
		{
			for(int xi = -1; xi < 2; xi++)
			{
				for(int yi = 1; yi > -2; yi--)
				{
					xc = x + xi;
					yc = y + yi;
					if(xc < 0 || xc >= xSz || yc < 0 || yc >= ySz)
					    values[i] = 0;
					else if (data[z] == null)
					    values[i] = 0;
					else
					{
						values[i] = data[z][xc + yc * xSz];
						sum++;
					}
					i++;
				}
			}
		}
			
		if (sum != 0)
		{
			for(i = 0; i < values.length; i++)
				hu += values[i];
			
			// Integer division, so the mean is truncated before the shift.
			hu = (hu / sum) -1000;
		}
		else
			hu=-1000;
		
		return hu;
	}

	/**
	 * Scratch vectors that getRowPixels overwrites on every call, for the row's end point and for
	 * the offsets of the two clip points from the row start.
	 */
	Vec3 p1 = new Vec3();
	Vec3 xv0 = new Vec3();
	Vec3 xv1 = new Vec3();

	/**
	 * Produces one output pixel as the weighted average of panThickness samples stepped along
	 * unitWidthVec from corner. Weights form a trapezoid: panThickness 6 gives ht = 3 and weights
	 * 1, 2, 3, 3, 2, 1. Each weight is applied before it is updated for the next step.
	 */
	private void getRowPixelsAsPixel(short[] pixels, Vec3 corner, 
									 Vec3 unitWidthVec, 
									 int panThickness,
									 int pixeloffset, boolean interp,
									 int sizeX, int sizeXM1, int sizeY, int sizeYM1, int sizeZ, int sizeZM1,
									 short[][] data)
	{
		int count=0, pixelSum=0;
		int ht;
		
		try
		{
			ht = panThickness/2;
	
			if(interp)
			{
	            double rx = corner.x;
	            double ry = corner.y;
	            double rz = corner.z;
	            double dx = unitWidthVec.x;
	            double dy = unitWidthVec.y;
	            double dz = unitWidthVec.z;
	            int w = 1;		
	            int xif, yif, zif, zic;
				
				int i = panThickness;
				while( i>0 )
				{
	                xif = (int) rx;
	                yif = (int) ry;
	                zif = (int) rz;
	                zic = zif + 1;
					// Interpolation needs the next voxel in x, y and z, so the last row, column
					// and frame are excluded, along with missing frames.
					if(xif >=0  && xif < sizeXM1 // inside the line, not the last pixel
		               && yif >=0 && yif < sizeYM1 // inside the column, not the last pixel
		               && zif >=0 && zic < sizeZ
		               && data[zif] != null && data[zic] != null)
					{
						int in = (int)StitchDialog.interpBIL(rx, ry, rz, sizeX, sizeY, data);
						pixelSum += w * in;
						count += w;
					}
					// go to the next pixel in direction of Width of Pano
					rx += dx;
					ry += dy;
					rz += dz;

					// determine weight of the window function
					if (i>ht)
					{
						if (++w > ht) w=ht;
					}
					else
					{
						if (--w < 1) w=1;
					}
					i--;
				}
			}
			else
			{
	            // Fixed point with 19 fractional bits: 0x80000 is 2^19, and a right shift by 19
	            // gives the integer index. For example 10.75 * 524288 >> 19 = 10. Coordinates must
	            // stay below 4096 in magnitude for the scaled value to fit in an int.
	            int intdx = (int)(unitWidthVec.x * 0x80000);
	            int intdy = (int)(unitWidthVec.y * 0x80000);
	            int intdz = (int)(unitWidthVec.z * 0x80000);
	            int ox, oy, oz;
	                
                int intrx = (int)(corner.x * 0x80000);
                int intry = (int)(corner.y * 0x80000);
                int intrz = (int)(corner.z * 0x80000);
				int w = 1;
					
				int i = panThickness;
				while( i>0 )
				{						
					oz = intrz >> 19;
					ox = intrx >> 19;
					oy = intry >> 19;
										
					
					if(oz>=0 && oz < data.length && oy >=0 && ox >=0 
						&& oy < sizeY && ox < sizeX
						&& data[oz] != null
					   )
					{
	        			pixelSum += w * data[oz][oy*sizeX + ox];
	    				count += w;
					}

					// go to the next pixel in direction of Width of Pano
					intrx += intdx;
					intry += intdy;
					intrz += intdz;

					// determine weight of the window function
					if (i>ht)
					{
						if (++w > ht) w=ht;
					}
					else
					{
						if (--w < 1) w=1;
					}
					i--;
				}
			}
			
			// With fewer than 2 in total weight, the sum is either 0 (no valid sample) or a single
			// weight-1 sample, so it is stored directly without dividing.
			if (count<2)
			{
				pixels[pixeloffset] = (short)pixelSum;
			}
			else
			{
				pixels[pixeloffset] = (short)(pixelSum/count);
			}
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			ex.printStackTrace(System.out);
		}
	}

	/**
	 * Adds one row of width samples into pixels[pixeloffset - width .. pixeloffset - 1], walking
	 * forward from corner. The caller passes the index one past the row's end. Values are added
	 * rather than assigned, so a zeroed array is needed for plain sampling.
	 */
	private void getRowPixelsAsPixel(int[] pixels, Vec3 corner, 
			 Vec3 unitWidthVec, 
			 int width,
			 int pixeloffset, boolean interp,
			 int sizeX, int sizeY, int sizeZ,
			 short[][] data)
	{
		try
		{
			if(interp)
			{
				double rx = corner.x;
				double ry = corner.y;
				double rz = corner.z;
				double dx = unitWidthVec.x;
				double dy = unitWidthVec.y;
				double dz = unitWidthVec.z;
	
				int i = width;
				while( i>0 )
				{
	                double in = StitchDialog.interpBIL(rx, ry, rz, sizeX, sizeY, data);
	                // Negative interpolation results are not added, leaving those pixels at their
	                // previous value.
	                if(in >= 0)
	                     pixels[(pixeloffset - i)] += (int) in;
	        
					// go to the next pixel in direction of Width of Pano
					rx += dx;
					ry += dy;
					rz += dz;
	                
					i--;
				}
			}
			else
			{
	            // Same 19-bit fixed-point stepping as the short overload, here with a bounds check
	            // on all three indices.
	            int intdx = (int)(unitWidthVec.x * 0x80000);
	            int intdy = (int)(unitWidthVec.y * 0x80000);
	            int intdz = (int)(unitWidthVec.z * 0x80000);
	            int ox, oy, oz;
	                
	            int intrx = (int)(corner.x * 0x80000);
	            int intry = (int)(corner.y * 0x80000);
	            int intrz = (int)(corner.z * 0x80000);

				int i = width;
				while( i>0 )
				{						
					oz = intrz >> 19;
					ox = intrx >> 19;
					oy = intry >> 19;
	                
	                if(oz>=0 && oz < sizeZ && oy >=0 && ox >=0 
							&& oy < sizeY && ox < sizeX)
					{
	        			pixels[(pixeloffset - i)] += data[oz][oy*sizeX + ox];
					}

					// go to the next pixel in direction of Width of Pano
					intrx += intdx;
					intry += intdy;
					intrz += intdz;

					i--;
				}
			}
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			ex.printStackTrace(System.out);
		}
	}

	/**
	 * Fills column widthPos of a row-major image panWidth wide, h rows down. Each row is one
	 * thickness-weighted pixel from getRowPixelsAsPixel. Moving by unitHeightVec advances one row,
	 * and adding panWidth moves to the same column in the next row. Copying corner into tuc leaves
	 * the caller's vector unmoved.
	 */
	public void getSlicePixelsAsColumn(short[] pixels, int panThickness, int h, Vec3 corner, 
								Vec3 unitWidthVec, Vec3 unitHeightVec, int widthPos, int panWidth, boolean interp)
	{
		Vec3 tuc = new Vec3();
		tuc.x = corner.x;
		tuc.y = corner.y;
		tuc.z = corner.z;
		
		int pixeloffset = widthPos;
		int sizeX = m_CImage.getRawImage().getWidth();
		int sizeXM1 = sizeX-1;
		int sizeY = m_CImage.getRawImage().getHeight();
        int sizeYM1 = sizeY-1;
        int sizeZ = m_CImage.getRawImage().getNumFrames();
        int sizeZM1 = sizeZ-1;
        short[][] data = m_CImage.getRawImage().getData16();
        
        for (int y=0; y < h; y++)
        {
        	getRowPixelsAsPixel(pixels, tuc, unitWidthVec, panThickness, pixeloffset, interp,
        			sizeX, sizeXM1, sizeY, sizeYM1, sizeZ, sizeZM1, data);
         			
        	tuc.x += unitHeightVec.x;
        	tuc.y += unitHeightVec.y;
        	tuc.z += unitHeightVec.z;                			

        	pixeloffset += panWidth;
        }                   	
	}

		
	/**
	 * Each entry of panPnts describes one panorama column: a start point, a direction across the
	 * thickness, and a vertical direction. With rawPnts the last two are positions that are turned
	 * into unit vectors. The result is row-major, panWidth wide and maxZ - minZ high, in the
	 * caller's array, which must be large enough.
	 */
	public short[] getPanoramicPixels(ArrayList<Vec3[]> panPnts, boolean rawPnts, int minZ, int maxZ, int thickness, boolean interp, short[] pixels)
	{
		final int panWidth = panPnts.size();
		final int height = maxZ - minZ;

		final int CPUcount = Runtime.getRuntime().availableProcessors();
		// Columns are split evenly and the last thread takes the remainder. For 10 columns on 4
		// CPUs the ranges are [0,2), [2,4), [4,6) and [6,10). With fewer columns than CPUs, every
		// thread but the last gets an empty range. Each thread writes only its own columns.
		final int pointsteps = panWidth / CPUcount;
		Thread[] threads = new Thread[CPUcount];
		
		for(int cpu = 0; cpu < CPUcount; ++cpu)
		{
			final int startp = cpu * pointsteps;
			final int stopp = cpu == (CPUcount - 1) ? panWidth : startp + pointsteps;
		
			threads[cpu] = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						Vec3 corner = new Vec3();
						Vec3 uw = new Vec3();
						Vec3 uh = new Vec3();
						Vec3 origc = new Vec3();
						
						for(int i = startp; i < stopp; ++i)
						{
							Vec3[] pntVec = panPnts.get(i);
				
							// start point of the column
							corner = pntVec[0];
							// direction across the panorama layer (thickness)
							uw = pntVec[1];
							// vertical direction of the panorama
							uh = pntVec[2];
					
							if (rawPnts==true)
							{
								// given points are positions: build unit vectors from the start point
								uw = uw.sub(corner);
								uw = uw.scale(1.0 / uw.len());
								uh = uh.sub(corner);
								uh = uh.scale(1.0 / uh.len());
							}
							
							// center the thickness around the point and move down to minZ
							corner = corner.add(uw.scale(-0.5 * thickness));
							corner = corner.add(uh.scale(minZ));
											
							origc.x = corner.x;
							origc.y = corner.y;
							origc.z = corner.z;
	
							// generate Pano depending on direct or smooth interpolation
							if(!interp && thickness > 1)
							{
								// direct sampling over the thickness
								getSlicePixelsAsColumn(pixels, thickness, height, corner, uw, uh, i, panWidth, interp);
							}
							else
							{
								// interpolated sampling
								getSlicePixelsAsColumn(pixels, thickness > 0 ? thickness : 1, height, corner, uw, uh, i, panWidth, true);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace(System.out);
					}
				}
			});
	
			threads[cpu].start();
		}
		
		// All workers are joined before the array is returned. An interruption ends the wait for
		// that thread only.
		for(int cpu = 0; cpu < CPUcount; ++cpu)
			try { threads[cpu].join(); }
			catch (InterruptedException ignore) { }
		
		return pixels;
	}

	/**
	 * Places the slice's first corner at the orientation centre, minus half the extent along
	 * width, height and depth, plus slice steps along depth, plus offset. With identity axes,
	 * centre (50, 50, 50), w = h = d = 100 and slice 30, the corner is (0, 0, 30). The int variant
	 * then accumulates into pixels.
	 */
	public void getSlicePixels(Object dir, CubeOrientation orient,
			int w, int wdir, int h, int hdir, int d, int slice, Vec3 offset, int[] pixels, boolean interp, boolean add)
	{
		Vector3d uwv = orient.getWidthVec( dir);
		Vector3d uhv = orient.getHeightVec(dir);
		Vector3d udv = orient.getBaseVec(  dir);

		Vec3 uw = new Vec3(uwv.x, uwv.y, uwv.z);
		Vec3 uh = new Vec3(uhv.x, uhv.y, uhv.z);
		Vec3 ud = new Vec3(udv.x, udv.y, udv.z);

		uw = uw.scale(wdir);
		uh = uh.scale(hdir);

		Vec3 uc = new Vec3(orient.getCenter(dir));

		uc = uc.add(uw.scale(((double) w) * -0.5));
		uc = uc.add(uh.scale(((double) h) * -0.5));
		uc = uc.add(ud.scale(((double) d) * -0.5));
		uc = uc.add(ud.scale(slice));
		uc = uc.add(offset);
			
		getSlicePixels(pixels, w, h, uc, uw, uh, interp, add);
	}

	/**
	 * Computes the same corner as the int overload, then fills a short array row by row through
	 * getRowPixels.
	 */
	public void getSlicePixels(Object dir, CubeOrientation orient,
			int w, int wdir, int h, int hdir, int d, int slice, Vec3 offset, short[] pixels, Point3i[][] points, boolean interp)
	{
        Vector3d uwv = orient.getWidthVec( dir);
        Vector3d uhv = orient.getHeightVec(dir);
        Vector3d udv = orient.getBaseVec(  dir);

        Vec3 uw = new Vec3(uwv.x, uwv.y, uwv.z);
        Vec3 uh = new Vec3(uhv.x, uhv.y, uhv.z);
        Vec3 ud = new Vec3(udv.x, udv.y, udv.z);

        uw = uw.scale(wdir);
        uh = uh.scale(hdir);

        Vec3 uc = new Vec3(orient.getCenter(dir));

        uc = uc.add(uw.scale(((double) w) * -0.5));
        uc = uc.add(uh.scale(((double) h) * -0.5));
        uc = uc.add(ud.scale(((double) d) * -0.5));
        uc = uc.add(ud.scale(slice));
        uc = uc.add(offset);
        
		getSlicePixels(pixels, w, h, uc, uw, uh, interp);
	}
	
	/**
	 * Shifts the start by half a voxel before sampling. Row y fills pixels[y * w .. y * w + w -
	 * 1], because pixeloffset starts at w and getRowPixelsAsPixel writes the w entries before it.
	 */
	public void getSlicePixels(int[] pixels, int w, int h, Vec3 uc, 
			Vec3 uw, Vec3 uh, boolean interp, boolean add)
	{
		Vec3 addscale1 = new Vec3();
		
        int sizeX = m_CImage.getRawImage().getWidth();
        double sizeXM1 = sizeX-1;
        int sizeY = m_CImage.getRawImage().getHeight();
        double sizeYM1 = sizeY-1;
        int sizeZ = m_CImage.getRawImage().getNumFrames();
        double sizeZM1 = sizeZ-1;
        short[][] data = m_CImage.getRawImage().getData16();
        
        addscale1.x = uc.x-0.5; // center buffer on small middle pixel
        addscale1.y = uc.y-0.5;
        addscale1.z = uc.z-0.5;
        
        int pixeloffset = w;

		for(int y = 0; y < h; y++)
		{
            getRowPixelsAsPixel(pixels, addscale1, uw, w, pixeloffset, interp, 
    			    sizeX, sizeY, sizeZ, data);
                    
			addscale1.x += uh.x;
			addscale1.y += uh.y;
			addscale1.z += uh.z;
			
	    	pixeloffset += w;
		}
	}

	public void getSlicePixels(short[] pixels, int w, int h, Vec3 uc, Vec3 uw, Vec3 uh, boolean interp)
	{
		// Upper bounds just under each size keep a truncated coordinate at most size - 1, so
		// clipped rows never index past the last voxel.
		Clip3D clip = new Clip3D(0, getSizeX() - 0.999999, 0, getSizeY() - 0.999999, 0, getSizeZ() - 0.999999);

		Vec3 addscale2 = new Vec3();
		
		for(int y = 0; y < h; y++)
		{
			addscale2.x=uc.x + uh.x * y;
			addscale2.y=uc.y + uh.y * y;
			addscale2.z=uc.z + uh.z * y;		
		
            getRowPixels(clip, pixels, addscale2, uw, y, w, interp);
		}
	}
	
    /**
     * Clips the row segment from start to start + (w - 1) * d against the volume. Only the sample
     * indices x0..x1 that fall inside are sampled, and pixels outside stay untouched. A row
     * missing the volume entirely writes nothing.
     */
    private void getRowPixels(Clip3D clip, short[] rowPixels, Vec3 start, Vec3 d, int y, int w, boolean interp)
    {
        double wm1 = w - 1;
        
        p1.x = start.x + d.x * wm1;
        p1.y = start.y + d.y * wm1;
        p1.z = start.z + d.z * wm1;
        
        Vec3[] v = clip.clip(start, p1);
        
        if(v == null)
            return;
        
        double dl = d.len();
        
        xv0.x = v[0].x - start.x;
        xv0.y = v[0].y - start.y;
        xv0.z = v[0].z - start.z;
        // x0 rounds up and x1 rounds down, so both ends are inside. For start x = -2.5, d = (1, 0,
        // 0) and w = 10, the clip runs 0..6.5, giving x0 = 3, x1 = 9 and 7 samples at 0.5..6.5.
        int x0 = (int)Math.ceil(xv0.len() / dl);
        xv1.x = v[1].x - start.x;
        xv1.y = v[1].y - start.y;
        xv1.z = v[1].z - start.z;
        int x1 = (int)Math.floor(xv1.len() / dl);
        
        int n = x1 - x0 + 1;
        
        double rx = start.x + d.x * x0;
        double ry = start.y + d.y * x0;
        double rz = start.z + d.z * x0;
        double dx = d.x;
        double dy = d.y;
        double dz = d.z;
        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();
        short[][] data = getData();
        int x = y * w + x0;

        try
        {
            int i;
            if(interp)
            {
                i = n;
                
                int noxif, noyif, nozif;
                int noxic, noyic, nozic;
                double xd, yd, zd;
                int cxslnoyif, cxslnoyic;
                double omzd, omyd;
                double w1, w2;
                
                while(--i >= 0)
                {    
                    noxif = (int)rx;
                    noyif = (int)ry;
                    nozif = (int)rz;
                    noxic = noxif + 1;
                    noyic = noyif + 1;
                    nozic = nozif + 1;
    
                    // Trilinear interpolation needs the +1 neighbour on each axis inside the
                    // volume.
                    if(noxic < sizeX && noyic < sizeY && nozic < sizeZ)
                    {
                        xd = rx - noxif;
                        yd = ry - noyif;
                        zd = rz - nozif;
                    
                        cxslnoyif = sizeX * noyif;
                        cxslnoyic = cxslnoyif + sizeX;
                        
                        omzd = 1 - zd;
                        omyd = 1 - yd;
                    
                        // w1 blends the four voxels at the lower x along z and then y; w2 does the
                        // same at the upper x. The result blends them by xd and adds 0.5 to round,
                        // so w1 = 100, w2 = 200 and xd = 0.25 give 125.
                        w1 =    (data[nozif][cxslnoyif + noxif] * omzd + data[nozic][cxslnoyif + noxif] * zd) * omyd +
                                (data[nozif][cxslnoyic + noxif] * omzd + data[nozic][cxslnoyic + noxif] * zd) *  yd;
                        w2 =    (data[nozif][cxslnoyif + noxic] * omzd + data[nozic][cxslnoyif + noxic] * zd) * omyd +
                                (data[nozif][cxslnoyic + noxic] * omzd + data[nozic][cxslnoyic + noxic] * zd) * yd;
                        
                        rowPixels[x++] = (short)(w1 * (1 - xd) + w2 * xd + 0.5);
                    }
                    
                    rx += dx;
                    ry += dy;
                    rz += dz;
                }
            }
            else
            {
                // Fixed point with 18 fractional bits, 0x40000 = 2^18. Clipping has kept
                // coordinates non-negative, so the shift acts as a floor.
                int intdx = (int)(dx * 0x40000);
                int intdy = (int)(dy * 0x40000);
                int intdz = (int)(dz * 0x40000);    
                
                int intrx = (int)(rx * 0x40000);
                int intry = (int)(ry * 0x40000);
                int intrz = (int)(rz * 0x40000);
                
                i = n;
                while(--i >= 0)
                {
                    rowPixels[x++] = data[intrz >> 18][(intrx >> 18) + (intry >> 18) * sizeX];
                    intrx += intdx;
                    intry += intdy;
                    intrz += intdz;
                }
            }
        }
        catch(ArrayIndexOutOfBoundsException ex)
        {
            ex.printStackTrace(System.out);
        }
    }
	
	// Return a rotated and scaled copy of the CImage, the original stays unmodified
	public CImage getScaledInstance(int factor, int interpolationType, CubeOrientation orient)
    {
        // factors 1 to 4 are handled by rotating and downsampling
        if((factor == 1) || (factor == 2) || (factor == 3) || (factor == 4))
        {
            // Factors 1 to 4 rotate first. Factors 2 to 4 then average blocks through
            // getDownSampledInstance, which reads the current m_CImage, so it is pointed at the
            // rotated image for that call and restored afterwards.
            CImage newi = getRotatedInstance(orient);
            
            // don't change the resolution
            if(factor == 1)
                return newi;
            
            // temporarily use the rotated image to downsample it
            CImage oldi = m_CImage;
            m_CImage = newi;
            newi = getDownSampledInstance(factor);
            m_CImage = oldi;
            
            return newi;
        }
        
	    // Other factors build a second cube whose CImage takes a new ImageInfo made from this
	    // one's, plus the raw image, params and cloned attributes. Its grey table is overwritten
	    // with this cube's values, and applyBinning then gives it a new raw image.
	    VoxelCube cube = new VoxelCube();
		CImage cimage = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
        cimage.setRawImage(m_CImage.getRawImage());
        cimage.setImageParams(m_CImage.getImageParams());
        cimage.setAttributes(m_CImage.cloneAttributes());
	    cube.m_CImage = cimage; 
		
		if(cube.m_LookupTable==null) cube.m_LookupTable= new short[m_LookupTable.length];
		for (int n=0; n<m_LookupTable.length; n++)
			cube.m_LookupTable[n]=m_LookupTable[n];	    	
		
	    cube.applyBinning(orient, factor, interpolationType);
	    return cube.m_CImage;
	}

	// Return a copy of the CImage, downsampled by the factor specified
    public CImage getDownSampledInstance(int factor)
	{
	    // The copy also takes the 3D views. Sizes are divided by factor and truncated, so 512 with
	    // factor 3 gives 170.
	    VoxelCube cube = new VoxelCube();
		CImage cimage = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
        cimage.setRawImage(m_CImage.getRawImage());
        cimage.setImageParams(m_CImage.getImageParams());
        cimage.setAttributes(m_CImage.cloneAttributes());
        cimage.set3DViews(m_CImage.get3DViews());
	    cube.m_CImage = cimage; 
		
		if(cube.m_LookupTable==null) cube.m_LookupTable= new short[m_LookupTable.length];
		for (int n=0; n<m_LookupTable.length; n++)
			cube.m_LookupTable[n]=m_LookupTable[n];	    	
		
		{
			double scale = 1.0/factor;
			int sizeX = getSizeX();
			int sizeY = getSizeY();
			int sizeZ = getSizeZ();
			int newXSize = (int)(sizeX*scale);
			int newYSize = (int)(sizeY*scale);
			int newZSize = (int)(sizeZ*scale);
			
			short[][] newData = new short[newZSize][newXSize*newYSize];
			short[][] oldData = getData();
			
			// average factor x factor pixels of every factor-th slice
			for(int z = newZSize; --z >= 0;)
			{
			    int bz = z * factor;
			    
    			for(int y = newYSize; --y >= 0;)
    			{
    			    int smallYXSize = y * newXSize;
    			    int bigYXSize = y * factor * sizeX;
    			    
    			    for(int x = newXSize; --x >= 0;)
    			    {
    			        int newDataPos = smallYXSize + x;
    			        int oldDataPos = bigYXSize + x * factor;
    			        
    			        switch(factor)
    			        {
    			            case 2:
                                newData[z][newDataPos] = (short) ( 
                                          (oldData[bz][oldDataPos] + oldData[bz][oldDataPos + 1] 
                                                                   + oldData[bz][oldDataPos + sizeX]
                                                                   + oldData[bz][oldDataPos + sizeX + 1]) / 4 );
                                break;
    			            case 3:
                                newData[z][newDataPos] = (short) ( 
                                          (oldData[bz][oldDataPos] + oldData[bz][oldDataPos + 1]              + oldData[bz][oldDataPos + 2]
                                        + oldData[bz][oldDataPos + sizeX]              + oldData[bz][oldDataPos + sizeX + 1]        + oldData[bz][oldDataPos + sizeX + 2]
                                        + oldData[bz][oldDataPos + sizeX + sizeX]      + oldData[bz][oldDataPos + sizeX + sizeX + 1]+ oldData[bz][oldDataPos + sizeX + sizeX + 2]
                                          ) / 9 );
    			                break;
    			            case 4:
    			                newData[z][newDataPos] = (short) ( 
                                        (
                                        oldData[bz][oldDataPos]               + oldData[bz][oldDataPos + 1]                  + oldData[bz][oldDataPos + 2]                  + oldData[bz][oldDataPos + 3]                
                                      + oldData[bz][oldDataPos + sizeX]       + oldData[bz][oldDataPos + sizeX + 1]          + oldData[bz][oldDataPos + sizeX + 2]          + oldData[bz][oldDataPos + sizeX + 3]               
                                      + oldData[bz][oldDataPos + sizeX + sizeX]        + oldData[bz][oldDataPos + sizeX + sizeX + 1]        + oldData[bz][oldDataPos + sizeX + sizeX + 2]        + oldData[bz][oldDataPos + sizeX + sizeX + 3]       
                                      + oldData[bz][oldDataPos + sizeX + sizeX + sizeX] + oldData[bz][oldDataPos + sizeX + sizeX + sizeX + 1] + oldData[bz][oldDataPos + sizeX + sizeX + sizeX + 2] + oldData[bz][oldDataPos + sizeX + sizeX + sizeX + 3]
                                      )/16 );
                                break;
    			        }
    			            
    			    }
    			}    			
			}
		    
			RawImage rawImage = new RawImage( newXSize, newYSize, newZSize, newData, null);
			
			cube.m_CImage.setRawImage(rawImage);
			
			ImageInfo imageInfo = cube.m_CImage.getImageInfo();
			
			// Each output voxel spans factor input voxels, so the pixel size grows by the same
			// factor.
			imageInfo.setPixelSize(imageInfo.getPixelSize() * factor);
						
		}
		
		return cube.m_CImage;
	}
	
	/**
	 * Perform binning by scaling every slice down<br>
	 * and averaging factor slices into one<br>.
	 * @param orient the orientation used for sampling<br>
	 * @param factor the binning factor<br>
	 * @param interpolationType the interpolation type of the scaling<br>
	 */
	private void applyBinning(CubeOrientation orient, int factor, int interpolationType)
    {
		// Resamples every frame along the orientation, shrinks it by 1/factor with
		// AffineTransformOp, and then averages each run of factor consecutive scaled frames into
		// one output frame. All sizeZ scaled frames are held in memory until the averaging ends.
		double scale = 1.0/factor;
		
		int sizeX= getSizeX();
		int sizeY = getSizeY(); 
		int sizeZ = getSizeZ();
		
		int newXSize = (int)(sizeX*scale);
		int newYSize = (int)(sizeY*scale);
		int newZSize = (int)(sizeZ*scale);

		BufferedImage[] tmpImages = new BufferedImage[sizeZ];
		BufferedImage bi;	
		BufferedImage dst;
		short[] pixels;
		
		int wdir = 1;
		int hdir = 1;
		int zdir = 1;
		
		int z;				

		// levels in the raw pixels between the centers of two adjacent pixels in the image		
		Vec3 samplingOffset = new Vec3(0d,0d,0d);

		AffineTransform atx = new AffineTransform();
		atx.setToScale(scale,scale);

		AffineTransformOp atop = new AffineTransformOp(atx, interpolationType);
		
		for(z = 0; z < sizeZ; z++)
		{
			bi = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_USHORT_GRAY);
			
			pixels = ImageTools.getArray16(bi);
			{
                int slice = z;
                // getSlicePixels fills the array obtained from ImageTools.getArray16(bi) with the
                // rotated, interpolated slice before it is scaled.
                getSlicePixels( CubeOrientation.DIR_Z, orient,
                    sizeX, 1, sizeY, 1, sizeZ, slice, samplingOffset,
                    pixels, (Point3i[][]) null, true);
            }

			dst = ImageTools.createCompatibleImage(bi, newXSize, newYSize);
			
			tmpImages[z] = atop.filter(bi, dst);
		}
		
		// rebuild the cube instance
	    short[] newData = new short[newXSize*newYSize*newZSize];
		int inZ = factor/2;
		int i = 0;
		int frameSize = newXSize*newYSize; 
		int numLayer = factor;
		int n = 0;
		
		// For factor >= 2, inZ + offset starts at 0, so group i reads frames i * factor .. i *
		// factor + factor - 1. Factor 3 reads 0..2, then 3..5. Since newZSize * factor <= sizeZ,
		// the last index stays inside tmpImages. Factor 1 reads frame i.
		if ((inZ<1) && factor>1)
			inZ = 1;
		
		int offset = -(factor/2);
		
		short[][] arrs = new short[factor+1][];
		
		// average numLayer scaled slices into one
		for (i=0; i<newZSize; i++)
		{
			for (int nn=0; nn<numLayer; nn++)
			{
				arrs[nn] = ImageTools.getArray16(tmpImages[nn+inZ+offset]);
			}
			
			for (n=0; n<frameSize; n++)
			{
				int v = 0;
				for (int nn=0; nn<numLayer; nn++)
					v += arrs[nn][n];					

				// Integer division truncates, so 10 and 11 average to 10.
				v /= numLayer; 
				newData[i*frameSize + n] = (short)v;
			}
			inZ+=factor;
		}
		
		RawImage rawImage = new RawImage( newXSize, newYSize, newZSize, newData, null);
		
		m_CImage.setRawImage(rawImage);
		
		ImageInfo imageInfo = m_CImage.getImageInfo();
		
		imageInfo.setPixelSize(imageInfo.getPixelSize() * factor);		    
    }
	
	/**
	 * Builds a separate cube over a copy of the image metadata and resamples every frame along
	 * orient. The raw image's min and max are passed on so the result reports the same value
	 * range.
	 */
	public CImage getRotatedInstance(CubeOrientation orient)
    {
	    VoxelCube cube = new VoxelCube();
		CImage cimage = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
        cimage.setRawImage(m_CImage.getRawImage());
        cimage.setImageParams(m_CImage.getImageParams());
        cimage.setAttributes(m_CImage.cloneAttributes());
	    cube.m_CImage = cimage; 

		if(cube.m_LookupTable==null) cube.m_LookupTable= new short[m_LookupTable.length];
		for (int n=0; n<m_LookupTable.length; n++)
			cube.m_LookupTable[n]=m_LookupTable[n];	    	
				    
	    cube.rotateCube( cimage.getRawImage().getMinValue(), cimage.getRawImage().getMaxValue(), orient);
		return cube.m_CImage;
	}
	
    /**
     * Perform rotation by replacing the slices by rotated ones<br>
     */
    public void rotateCube(int min, int max, CubeOrientation orient)
    {
        // All slices are sampled from the current raw image, and the new image is installed only
        // after the loop. Installing it earlier would make later slices read frames that were
        // already rotated.
        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();

        int wdir = 1;
        int hdir = 1;

        short[][] newData = new short[sizeZ][sizeX * sizeY];
        
        RawImage rawImage = new RawImage(getSizeX(), getSizeY(), getSizeZ(), newData, null);
        // The reported range comes from the arguments, not from the resampled values.
        rawImage.setMinValue(min);
        rawImage.setMaxValue(max);
        
        // levels in the raw pixels between the centers of two adjacent pixels in the image		
        Vec3 samplingOffset = new Vec3(0d, 0d, 0d);
        
        // for every z-plane get the pixels for the buffer
        for (int i = 0; i < sizeZ; i++)
        {
            {
                int slice = i;
                getSlicePixels( CubeOrientation.DIR_Z, orient,
                    sizeX, wdir, sizeY, hdir, sizeZ, slice, samplingOffset,
                    newData[i], (Point3i[][]) null, true);
            }
        }
        
        m_CImage.setRawImage(rawImage);
    }
    
	/**
	 * Returns an empty VolumePosition when no image is set. Otherwise it fills sizes and pixel
	 * size, then copies each image parameter found under its numeric id, truncated to int;
	 * parameters that are absent leave their fields unchanged.
	 */
	public VolumePosition getVolumePos()
	{
		VolumePosition pos;

		pos = new VolumePosition();
		if (m_CImage==null) 
			return pos;

		pos.pixelSize = getPixelSizeMM();
		pos.sizeX = getSizeX();
		pos.sizeY = getSizeY();
		pos.sizeZ = getSizeZ();

		ImageParam param = m_CImage.getImageParam(601);
		if (param != null)
			pos.posX = (int)param.getDoubleValue();

		param = m_CImage.getImageParam(602);
		if (param != null)
			pos.posY = (int)param.getDoubleValue();

		param = m_CImage.getImageParam(622);
		if (param != null)
			pos.posZ = (int)param.getDoubleValue();
		
		param = m_CImage.getImageParam(1004);
		if (param != null)
			pos.jawShape = (int)param.getDoubleValue();

		param = m_CImage.getImageParam(1005);
		if (param != null)
			pos.jawSize = (int)param.getDoubleValue();
		
		param = m_CImage.getImageParam(1000);
		if (param != null)
			pos.program = (int)param.getDoubleValue();
		
		return pos;
	}

	/**
	 * For each (x, y), keeps the largest value strictly between threshold[0] and threshold[1] over
	 * frames Zstart..Zend-1. The result starts at 0, so pixels with no qualifying value stay 0.
	 * Zend is clamped to sizeZ, but Zstart must already be a valid frame index.
	 */
	public short[] getMIProjection(int[] threshold, int Zstart, int Zend)
	{
		System.out.println("getMIProjection - T=["+threshold[0]+", "+threshold[1]+"]"+"   Z["+Zstart+","+Zend+"]");
		short[][] data = getData();
		
		if (data == null)
			return null;
		
		short val = 0;
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();
		short[] mip = new short[sizeX*sizeY];
		
		//limit to sizeZ
		if (Zend>sizeZ)
			Zend=sizeZ;
		
		
		for (int i = Zstart; i < Zend; i++)
		{
			for (int j = 0; j < sizeX*sizeY; j++)				
			{
				if ((data[i][j] > threshold[0]) && (data[i][j] < threshold[1]))
				if (data[i][j] > mip[j])
				{
					mip[j] = data[i][j];
				}
			}
		}
		
		return mip;
	}
	
	/*function returns the maximum value of every Z slice*/
	public short[] getMipOfMipProjection ( int threshold)
	{
		// Only values above threshold count, so a frame with none reports 0.
		short[][] data = getData();
		
		if (data == null)
			return null;
		
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();
		short[] mip2 = new short[sizeZ];
		short val = 0;
		
		for (int i = 0; i < sizeZ; i++)
		{
			for (int j = 0; j < sizeX*sizeY; j++)				
				if (data[i][j] > threshold)
					if (data[i][j] > mip2[i])
						mip2[i] = data[i][j];
		}
		
		return mip2;
	}
	
	/**
	 * Builds a running maximum projection from frame 0 upward. It counts, per frame, how many
	 * pixels above threshold raise that running maximum, saturating at Short.MAX_VALUE. A frame
	 * scores high when it holds many new brightest values.
	 */
	public short[] getVerticalHist( int threshold)
	{
		System.out.println("getTeethLevel");
		short[][] data = getData();
		
		if (data == null)
			return null;
		
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();
		short[] mip = new short[sizeX*sizeY];
		short val = 0;
		short[] mipZCounts = new short[sizeZ];

		for (int i = 0; i < sizeZ; i++)
		{
			for (int j = 0; j < sizeX*sizeY; j++)				
				if (data[i][j] > threshold)
					if (data[i][j] > mip[j])
					{
						mip[j] = data[i][j];
						if (mipZCounts[i] < Short.MAX_VALUE)
							mipZCounts[i]++;
					}
		}
		
       	// ignore the first slice
       	mipZCounts[0] = 0;
		return mipZCounts;
	}
	
	/**
	 * Same counting as getVerticalHist, but frame 0 keeps its count.
	 */
	public short[] getVerticalData( int threshold)
	{
		System.out.println("getTeethLevel");
		short[][] data = getData();
		
		if (data == null)
			return null;
		
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();
		short[] mip = new short[sizeX*sizeY];
		short val = 0;
		short[] mipZCounts = new short[sizeZ];

		for (int i = 0; i < sizeZ; i++)
		{
			for (int j = 0; j < sizeX*sizeY; j++)				
				if (data[i][j] > threshold)
					if (data[i][j] > mip[j])
					{
						mip[j] = data[i][j];
						if (mipZCounts[i] < Short.MAX_VALUE)
							mipZCounts[i]++;
					}
		}
		return mipZCounts;
	}
	
	/**
	 * Uses a default panorama height of 100 mm.
	 */
	public int[] getTeethRange()
	{
		int PANORAMA_TEETH_HEIGHT = 100;
		return getTeethRange(PANORAMA_TEETH_HEIGHT);
	}
    /**
     * getTeethRange() in mm
     * This function gets Teeth level and calculates Top and Bottom values to generate teethRange pano (default=100mm)
     * @param teethHeightMM pano height in mm
     * @return the lower and upper Z slice for pano generation
     */
	public int[] getTeethRange(int teethHeightMM)
	{		int low = 0;
			// Starts from the full range [0, sizeZ] and returns it unchanged when no teeth level
			// is found. Otherwise it narrows to the data range and centres a window of
			// teethHeightMM on the teeth level, clamped into that range. With pixel size 0.2 mm,
			// 100 mm gives 250 frames each way. Teeth level 300 with data range 20..450 gives [50,
			// 450].
			int high = getSizeZ();
	
			int teethLevel = getTeethLevel(); // total maximum in Z
			if (teethLevel == 0)
			{
				System.out.println("can't find teethRange - teethLevel is 0");
				return new int[] {low, high};
			}

			int[] volumeDataLevel = getVolumeDataRange(); 
			int panoBottomLevel = volumeDataLevel[0]; // first slice with data
			int panoTopLevel = volumeDataLevel[1]; // last slice with data

			// A bound of 0 is treated as not found and leaves the full-volume bound in place.
			if ((panoBottomLevel>0) && (panoBottomLevel < high))
				low = panoBottomLevel;
			if ((panoTopLevel>0) && (panoTopLevel < high))
				high = panoTopLevel;

			// make sure teeth centered
			int panoramaHeight = getPixelSizeMM() > 0 ? (int)( teethHeightMM / (2*getPixelSizeMM()))  :  0;
			
			int tLow  = teethLevel - panoramaHeight;
			int tHigh = teethLevel + panoramaHeight;
			System.out.println("TeethLevel [" + tLow+','+tHigh+"]");
			
			tLow = Math.max(low, tLow);
			System.out.println("TeethLevel [" + tLow+','+tHigh+"]");
			
			tLow = Math.min(high, tLow);
			System.out.println("TeethLevel [" + tLow+','+tHigh+"]");

			tHigh = Math.max(low, tHigh);
			System.out.println("TeethLevel [" + tLow+','+tHigh+"]");
			
			tHigh = Math.min(high, tHigh);
			System.out.println("TeethLevel [" + tLow+','+tHigh+"]");
			
			System.out.println("getTeethRange ["+tLow+","+tHigh+"]");
			System.out.println("getTeethRange Pano["+m_panoBottomLevel+","+m_panoTopLevel+"]");
			return new int[] {tLow, tHigh};
	}


	
	/*function returns Z position*/
	public int getTeethLevel()
	{
		// A positive cached level is returned directly. A result of 0 is not distinguished from
		// not computed, so it is recalculated on every call.
		if (m_teethLevel>0)
		{
			System.out.println("already calculated: getTeethLevel() :"+m_teethLevel);
			System.out.println(" Panorama Bottom Level: "+m_panoBottomLevel+" Panorama Top Level: "+m_panoTopLevel);
			return m_teethLevel;
		}
		
		// Threshold is the teeth coefficient plus 150, and the level is the index that
		// Histogram.getHistogramMassPoint returns for the per-frame counts.
		short[] histVerticalSlice = getVerticalHist(getTeethThresholdCoeff()[0]+150);
		m_teethLevel = Histogram.getHistogramMassPoint(histVerticalSlice);
		System.out.println("getTeethLevel() :"+m_teethLevel);
		return m_teethLevel;
	}
	/*function returns Z positions*/
	public int[] getVolumeDataRange( )
	{
		// The cache is used only when both levels are positive and below sizeZ. Otherwise the
		// levels are recomputed from per-frame counts above 500.
		int EmptyThreshold = 2;
		if ((m_panoTopLevel>0)&&(m_panoBottomLevel>0)
				&& (m_panoBottomLevel < getSizeZ())
				&& (m_panoTopLevel < getSizeZ())
			)
		{
			System.out.println("getVolumeDataRange already calculated: Bottom:"+m_panoBottomLevel+
					" Top: "+m_panoTopLevel);
			return new int[] {m_panoBottomLevel, m_panoTopLevel};
		}
		short[] histVerticalSlice = getVerticalHist(500);
		int panoBottomLevel = 0;
		int panoTopLevel = histVerticalSlice.length-1;

		// The bottom is the first frame with more than 2 counts and the top is the last such
		// frame. If every frame is at or below 2, the bottom ends at sizeZ and the top at 0, which
		// fails the cache test, so the scan repeats on the next call.
		while ( (panoBottomLevel < histVerticalSlice.length)  && (histVerticalSlice[panoBottomLevel] <= EmptyThreshold))
			panoBottomLevel++;
	       
		while (   (panoTopLevel > 0)  && (histVerticalSlice[panoTopLevel] <= EmptyThreshold) )
			panoTopLevel--;

		System.out.println(" getVolumeDataRange() Bottom Level: "+panoBottomLevel+" Panorama Top Level: "+panoTopLevel);
		m_panoTopLevel = panoTopLevel;
		m_panoBottomLevel = panoBottomLevel;
		
		return new int[] {m_panoBottomLevel, m_panoTopLevel};
	}
	
	public int[] getTeethThresholdCoeff()
	{
		// Every computed coefficient is at least 1500, so after the first computation this cache
		// always applies until setCImage resets it.
		if(m_teethMassPointCoeff >0)
		{
			System.out.println("already calculated: m_teethMassPointCoeff() :"+m_teethMassPointCoeff);
			return new int[] {m_teethMassPointCoeff, m_teethMassPointCoeff+500}; // this will not change unless the image is replaced
		}
		
		System.out.println("calculating m_teethMassPointCoeff");
		int[] histCube = Histogram.getHistogram(getData(),  GRAYSCALE_MAX, 500, 2200);
		// Bin 0 is cleared so it does not pull the mass point.
		histCube[0] = 0;
		
		m_teethMassPointCoeff = Histogram.getHistogramMassPoint(histCube);
		// The mass point is tripled and then clamped. Below 1701 it becomes 1500, 3001 to 4000
		// becomes 3000, and above 4000 becomes 3500. For example 700 becomes 2100 and is kept,
		// 1100 becomes 3300 and then 3000, and 1400 becomes 4200 and then 3500.
		m_teethMassPointCoeff = 3*m_teethMassPointCoeff;
		System.out.println("MassPointCoeff  calculated:"+m_teethMassPointCoeff);
		if (m_teethMassPointCoeff<1701){
			System.out.println("MassPointCoeff is too small :"+m_teethMassPointCoeff+" , set to 1500.");
			m_teethMassPointCoeff = 1500; // lower threshold 
							
		}else{
			 if (m_teethMassPointCoeff>3000 && m_teethMassPointCoeff<4001){
				System.out.println("MassPointCoeff is small :"+m_teethMassPointCoeff+" , set to 3000.");
				m_teethMassPointCoeff = 3000;
			 }else{
			    if (m_teethMassPointCoeff > 4000){
				   System.out.println("MassPointCoeff is too big :"+m_teethMassPointCoeff+" , set to 3500.");
				    m_teethMassPointCoeff = 3500;
			  }
			}
		}
		
		// The returned range spans 500 above the coefficient.
		return new int[] {m_teethMassPointCoeff, m_teethMassPointCoeff+500};
	}
	
	
	
	/**
	 * Writes the frames through RxDebug.dumpArray to a CSV file named with the three sizes and a
	 * time stamp from RxTimeTools. With no data loaded it does nothing.
	 */
	public void dumpVoxelCube()
	{
		short[][] data = getData();
		int x,y,z;
		
		if (data != null)
		{
			x = getSizeX();
			y = getSizeY();
			z = getSizeZ();
			
			String filename = new String();
			filename = String.format("dumpVoxelCube_%d_%d_%d_%s.csv", 
					x,y,z, 
					RxTimeTools.getTimeStamp());

			System.out.println("VoxelCube dumped: " + filename);
			RxDebug.dumpArray(getData(), filename); 
		}
	}


}
