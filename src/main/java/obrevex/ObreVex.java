package obrevex;
import drabero.CornerDetector;

import elterel.Debug3D;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import tallelio.MAT;

public class ObreVex 
{
	static boolean DEBUG = true;
	static boolean OFF_SCREEN_HANG = true;
	static boolean CROP_LASER_IMAGES = false;
	static double PATTERN_SQUARE_SIZE = 9.0;

	private int TEXTURE_IMAGE_WIDTH = 752;
	private int TEXTURE_IMAGE_HEIGHT = 480;
	private int LASER_IMAGE_OFFSET_X = 0;
	private int LASER_IMAGE_OFFSET_Y = 0;
	private int LASER_IMAGE_WIDTH = 752;
	private int LASER_IMAGE_HEIGHT = 480;
	private int[] LASER_MIN_YPOS = { 0, 0, };
	/**
	 * Fields initialise in textual order, so this reads the 480 set above. Moving it above
	 * LASER_IMAGE_HEIGHT would make both entries -1.
	 */
	private int[] LASER_MAX_YPOS   = { LASER_IMAGE_HEIGHT-1, LASER_IMAGE_HEIGHT-1, };
	private static int[] CAM_0_CALIB_CHESSBOARD_RANGE = { 0, 415, };
	private static int[] CAM_1_CALIB_CHESSBOARD_RANGE = { 0, 415, };
	private static int[] CAM_0_CALIB_LASER_RANGE = { 184, 304, };
	private static int[] CAM_1_CALIB_LASER_RANGE = { 113, 233, };
	private static int[] CAM_0_CALIB_LASER_SAMPLES = { 208, 232,256, 280, };
	private static int[] CAM_1_CALIB_LASER_SAMPLES = { 137, 161,185, 209, };

	private int CALIB_IMAGE_WIDTH = (int)TEXTURE_IMAGE_WIDTH;
	private int CALIB_IMAGE_HEIGHT= TEXTURE_IMAGE_HEIGHT;
	// Size of final mesh
	private int FINAL_MESH_WIDTH = 100;
	private int FINAL_MESH_HEIGHT= 100;
	private int NUMBER_OF_CALIBRATION_IMAGES = 400;
	private int NUMBER_OF_FACE_IMAGES = 400;
	// Laser thresholds for measurement images
	private int MEASUREMENT_LASER_COLOR_THRESHOLD = 255;
	private int MEASUREMENT_LASER_INTENSITY_THRESHOLD = 0;
	// Laser thresholds for calibration images
	public int CALIB_LASER_COLOR_THRESHOLD = 235;
	private int CALIB_LASER_INTENSITY_THRESHOLD = 0;
	// The maximum width of the laser roi in x
	private int LASER_MAX_WIDTH = 20;
	// --------------------------
	// Sample points for white balance
	private double[][] GRID_SAMPLE_POINTS_FOR_WB = {
		{ 1.5 },
		{ 0.5 },
	};
	// Image numbers used for white balance
	private int[] WHITE_BALANCE_IMAGE_NUMBERS = { 254, 43 };
	//--------------------------
	
	private int REMAP_OVER_SAMPLING_FACTOR = 16;

	private int[] TEXTURE_IMAGES_NUMEBRS = { 271, 298, 117, 144 };
	private static int[] ALL_TEXTURE_IMAGE_NUMBERS = { 116, 117, 144, 145, 270, 271, 298, 299 };

	private double TEXTURE_BLEND_PERCETANGE = 40.0;
	private boolean USE_TEXTURE_LEVELS_ADJUSTMENT = false;
	private double TEXTURE_GAMMA = 1.0;
	private double TEXTURE_TEMP  = 1.0;
	private int TEXTURE_LEVEL_MIN = 0;
	private int TEXTURE_LEVEL_MAX = 255;
	private boolean USE_TEXTURE_AUTOLEVELS_ADJUSTMENT = false;
	private double TEXTURE_LEVEL_MIN_PCT = 0.5;	// 0.5% 
	private double TEXTURE_LEVEL_MAX_PCT = 99.85;// 99.85%
	
	// bounds used for clipping the final mesh in face-space.
	private double CLIP_X_MIN=-108/PATTERN_SQUARE_SIZE ;
	private double CLIP_X_MAX=108/PATTERN_SQUARE_SIZE ;
	private double CLIP_Y_MIN=-55/PATTERN_SQUARE_SIZE ;
	private double CLIP_Y_MAX=144/PATTERN_SQUARE_SIZE ;
	private double CLIP_Z_MIN=-100/PATTERN_SQUARE_SIZE ;
	private double CLIP_Z_MAX=200/PATTERN_SQUARE_SIZE ;
	
	// Center and radii of the clipping region in face-space
	private double CLIP_CENTER_X = 0.0/PATTERN_SQUARE_SIZE;
	private double CLIP_CENTER_Y = -18.0/PATTERN_SQUARE_SIZE;
	private double CLIP_RADIUS_MIN = 18.0/PATTERN_SQUARE_SIZE;
	private double CLIP_RADIUS_MAX = 108.0/PATTERN_SQUARE_SIZE;

	private static PrintStream m_Log;
	private static long m_StartTime;
	private String m_DebugDir;
	private String m_ResultDir;
	private String m_SerialNumber = ""; 
	public  static Debug3D m_Debugger;
	private double m_CBVTOffsetTx=0;
	private double m_CBVTOffsetTy=0;
	private double m_CBVTOffsetTz=0;
	private double m_CBVTOffsetRx=0;
	private double m_CBVTOffsetRy=0;
	private double m_CBVTOffsetRz=0;

	private double m_ProMaxProFacePosX=0;
	private double m_ProMaxProFacePosY=0;
	private double m_ProMaxProFacePosZ=0;
	private double m_ProMaxXrayPosX=0;
	private double m_ProMaxXrayPosY=0;
	private double m_ProMaxXrayPosZ=0;
	private double m_ProMaxAngleError=0;
	private boolean m_CenterLineFilter=false;
	private Vector3d m_ProMaxXVec = new Vector3d( 1,0,0);
	private Vector3d m_ProMaxYVec = new Vector3d( 0,1,0);
	private Vector3d m_ProMaxZVec = new Vector3d( 0,0,1);

	private int m_Action = 0;
	private boolean m_normalDir=true;
	private boolean m_canceled=false;
	private double m_progress=0.0;

	// Share of the progress given to the laser images in a scan and to the
	// chessboard images in a calibration.
	public static final double LASER_TO_LED_PCT = 95.0;
	public static final double CHESSBOARD_CALIB_PCT = 50.0;
	private double laserTick = 0;
	private double ledTick = 0;
	private double m_goodnessValue = 0;
	private Double[] m_pixelErrors_left=null;
	private Double[] m_pixelErrors_right=null;

	public double getGoodnessValue()
	{
		return m_goodnessValue;
	}

	public double[] getPixelErrors()
	{
		double[] ret=null;
		// Returns null unless both sides are set. The order is left[0], left[1], right[0],
		// right[1].
		if ( m_pixelErrors_left!=null && m_pixelErrors_right!=null )
		{
			ret = new double[4];
			ret[0]=m_pixelErrors_left[0];
			ret[1]=m_pixelErrors_left[1];
			ret[2]=m_pixelErrors_right[0];
			ret[3]=m_pixelErrors_right[1];
		}
		return ret;
	}

	BufferedImage m_laserUniformityImg = null;
	
	static void lprintf( String format, Object ... args )
	{
		// m_Log must be set before any logging, or this call fails.
		m_Log.printf( format, args );
		System.out.printf( format, args );
	}

	public void cancel()
	{
		m_canceled = true;
	}

	public void setAngleError(double error)
	{
		this.m_ProMaxAngleError = error;
	}

	public double getProgress()
	{
		return m_progress;
	}

	private synchronized void laserProgress()
	{
		m_progress += laserTick;
	}
	private synchronized void ledProgress()
	{
		m_progress += ledTick;
	}

	private void calcProgressTicks()
	{
		// With 400 face images each laser image adds 95 / 400 = 0.2375%. Each of the 8 texture
		// images adds 5 / 8 = 0.625%, for a total of 100.
		laserTick = LASER_TO_LED_PCT / NUMBER_OF_FACE_IMAGES;
		ledTick   = (100.0 - LASER_TO_LED_PCT) / ALL_TEXTURE_IMAGE_NUMBERS.length;
		m_progress = 0;
	}

	private void calcCalibProgressTicks()
	{
		// Each calibration image contributes 50 / 400 = 0.125% from both phases, for a total of
		// 100.
		laserTick = CHESSBOARD_CALIB_PCT / NUMBER_OF_CALIBRATION_IMAGES;
		ledTick   = (100.0 - CHESSBOARD_CALIB_PCT) / NUMBER_OF_CALIBRATION_IMAGES;
		m_progress = 0;
	}

	public static BufferedImage readRawImage( File file, int w, int h )
	throws IOException
	{
		BufferedImage  image = new BufferedImage( w, h, BufferedImage.TYPE_BYTE_GRAY );
		byte[] pixels        = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();

		// Wait for the file to be available.
		boolean ok = false;
		int timeout = 30;
		// Polls once a second for up to 30 tries until the file exists and holds at least w*h
		// bytes, so a file still being written is not read short. An interrupt stops the wait
		// early, and the read is then attempted anyway.
		while ( !ok && timeout-- > 0 && (!file.exists() || file.length() < (w*h)) )
		{
			try
			{
				lprintf( "Waiting For file...\n" );
				Thread.sleep(((long)1000.0));
			}
			catch ( InterruptedException e ) { break; }
		}

		// This is reached only after every try has been used, because the post-decrement takes
		// timeout below zero on the last failed check. A file found in time leaves timeout
		// positive. The caller must handle a null return.
		if ( timeout <= 0 )
		{
			lprintf( "Waiting For file timeout! File not found: " + file.getPath() + "\n" );
			return null;
		}

		// Load the file into the buffer
		InputStream is = new FileInputStream(file);
		try
		{
			// A single read may return fewer bytes than asked for, so the loop advances by each
			// count until the whole w*h gray buffer is filled.
			for ( int i=0; i<pixels.length; i+=is.read( pixels, i, pixels.length - i ) );
		}
		finally
		{
			is.close();
		}

		return image;		
	}

	public static MAT.ShortImage readRawImage2( File file, int w, int h )
	throws IOException
	{
		MAT.ShortImage  image = new MAT.ShortImage( w, h );
		byte bytes[] = new byte[w * h];
		InputStream is = new FileInputStream(file);
		try
		{
			for ( int i=0; i<bytes.length; i+=is.read( bytes, i, bytes.length-i ) );
		}
		finally
		{
			is.close();
		}

		// Convert the 8-bit data to short
		short d[] = image.m_Pixels;
		for ( int i=0; i<bytes.length; i++ )
		{
			// The mask keeps the bytes unsigned, so 0xF0 becomes 240, not -16.
			d[i] = (short)( bytes[i] & 0xFF );
		}

		return image;		
	}

	public static BufferedImage convertToGray( BufferedImage src )
	{
		BufferedImage dst = new BufferedImage( src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_GRAY );
		byte dstPixels[]  = ((DataBufferByte)dst.getRaster().getDataBuffer()).getData();

		if ( src.getType() == BufferedImage.TYPE_INT_RGB )
		{
			int srcPixels[] = ((DataBufferInt)src.getRaster().getDataBuffer()).getData();
			int v = 0, avg = 0;
			for ( int i=0; i<srcPixels.length; i++ )
			{
				v   = srcPixels[i];
				avg = 0;
				avg += (v >> 16) & 0xFF;
				avg += (v >>  8) & 0xFF;
				avg += (v >>  0) & 0xFF;
				// Adding 0.5 rounds the mean to nearest. For example (10, 20, 31) gives 61 / 3 =
				// 20.33, stored as 20.
				dstPixels[i] = (byte)( (avg / 3.0) + 0.5 );
			}
		}
		else
		{
			// Any source that is not INT_RGB is read as three interleaved bytes per pixel. The
			// average does not depend on channel order, so BGR and RGB give the same gray.
			byte srcPixels[] = ((DataBufferByte)src.getRaster().getDataBuffer()).getData();
			int i,r,g,b,avg;
			int n = srcPixels.length;
			int j=0;
			for ( i=0; i<n; )
			{
				r = srcPixels[i++] & 0xff;
				g = srcPixels[i++] & 0xff;
				b = srcPixels[i++] & 0xff;
				avg = (r+g+b)/3;

				dstPixels[j] = (byte)avg;
				j++;
			}
		}

		return dst;
	}

	public static BufferedImage equalize( BufferedImage src )
	{
		byte srcPixels[] = ((DataBufferByte)src.getRaster().getDataBuffer()).getData();
		BufferedImage dst = new BufferedImage( src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_GRAY );
		byte dstPixels[]  = ((DataBufferByte)dst.getRaster().getDataBuffer()).getData();

		int i,v,avg;
		int n = srcPixels.length;
		for ( i=0, avg=0; i<n; )
		{
			v = srcPixels[i++] & 0xff;
			avg += v;
		}

		// This scales every pixel so the image mean maps to 127. For example, with a mean of 64 an
		// input of 128 becomes 127 * 128 / 64 = 254, and values above 255 are clipped.
		avg /= n;
		for ( i=0; i<n; i++ )
		{
			v = srcPixels[i] & 0xff;
			v = (127 * v / avg);
			if ( v > 255 ) v = 255;
			dstPixels[i] = (byte)v;
		}		

		return dst;
	}

	public static int[] calculate8bitHistogram( BufferedImage src, int[] histogram )
	{
		if ( src == null )
		{
			return null;
		}
		if ( histogram == null )
		{
			histogram = new int[256];
		}
		byte srcPixels[] = ((DataBufferByte)src.getRaster().getDataBuffer()).getData();
		for( int i=0; i<srcPixels.length; i++ )
		{
			// The counts are added to any counts already in the array, so a caller passing its own
			// array must zero it first to get a single image's histogram.
			histogram[srcPixels[i]&0xFF]++;
		}

		return histogram;
	}

	public static BufferedImage applyContrastBrightness( BufferedImage src, int contrast, int brightness )
	{
		byte lut[] = new byte[256];
		
		byte srcPixels[] = ((DataBufferByte)src.getRaster().getDataBuffer()).getData();
		BufferedImage dst = new BufferedImage( src.getWidth(), src.getHeight(), src.getType() );
		byte dstPixels[] = ((DataBufferByte)dst.getRaster().getDataBuffer()).getData();
		int n = srcPixels.length;
		
		int MAX_8BIT = 255;
		double dMinVal = contrast;
		double dMaxVal = MAX_8BIT - contrast;
		// When contrast is 128 or more the range would be empty or inverted. Forcing a width of 1
		// turns the mapping into a hard step with a slope of 255.
		if ( dMinVal >= dMaxVal )
		{
			dMaxVal = dMinVal + 1.0;
		}
		
		// Example: contrast 50 gives a range of 50..205 and a slope of 255 / 155 ≈ 1.645, so an
		// input of 100 maps to (100 - 50) * 1.645 = 82 before brightness is added.
		double dCoeff = MAX_8BIT / (dMaxVal - dMinVal);
		for ( n=0; n<lut.length; n++ )
		{
			// Apply contrast
			int val = (int)((n - dMinVal) * dCoeff);
			
			if ( val < 0 )
			{
				val = 0;
			}
			else if ( val > 255 )
			{
				val = 255;
			}
			
			// Apply brightness
			val += brightness;
			
			if ( val < 0 )
			{
				val = 0;
			}
			else if ( val > 255 )
			{
				val = 255;
			}
			lut[n] = (byte)val;
		}

		for ( int i=0; i<srcPixels.length; i++ )
		{
			dstPixels[i] = lut[srcPixels[i] & 0xFF];
		}

		return dst;
	}

	private BufferedImage applyLevelsPct( BufferedImage src, double minPct, double maxPct )
	{
		int histogram[] = new int[256];
		
		BufferedImage gray = convertToGray( src );
		calculate8bitHistogram( gray, histogram );
		
		// Taking the first element in the histogram and setting it
		// to zero so it's possible to skip the noise in the min percentage calculation.
		int min = 1;
		histogram[0] = 0;
		int max = 255;
		
		long sum = 0;
		for ( int i = 0; i < histogram.length; i++)
		{
			sum += histogram[i];
		}
		long value = 0;
		for ( int i = 0; i < histogram.length; i++)
		{
			value += histogram[i];
			// min is the first level at which the cumulative share reaches minPct. With 0.5, the
			// darkest 0.5% of non-zero pixels is clipped.
			if ( ((double)value / (double)sum) >= (minPct/100.0))
			{
				min = i;
				break;
			}
		}
		value = 0;
		for ( int i = histogram.length-1; i >= 0; i--)
		{
			value += histogram[i];
			// The scan runs from the top down: maxPct 99.85 clips the brightest 0.15% of pixels.
			if ( ((double)value / (double)sum) >= ((100.0-maxPct)/100.0) )
			{
				max = i;
				break;
			}
		}
		
		System.err.println("Auto Levels values:");
		System.err.println("Min="+String.valueOf(min));
		System.err.println("Max="+String.valueOf(max));

		// The levels are measured on a gray copy but applied to the original image through a byte
		// lookup, so src must be backed by bytes.
		return applyLevels( src, min, max, 1.0 );
	}
	
	private BufferedImage applyLevels( BufferedImage src, int min, int max, double gamma )
	{
		byte lut[] = new byte[256];
		boolean stretch = true;
		int maxGray = 255;
		WhiteBalancer.calcLut8( lut, stretch, min, max, gamma, maxGray );
		
		byte srcPixels[] = ((DataBufferByte)src.getRaster().getDataBuffer()).getData();
		BufferedImage dst = new BufferedImage( src.getWidth(), src.getHeight(), src.getType() );
		byte dstPixels[] = ((DataBufferByte)dst.getRaster().getDataBuffer()).getData();

		for ( int i=0; i<srcPixels.length; i++ )
		{
			dstPixels[i] = lut[srcPixels[i] & 0xFF];
		}
		
		return dst;
	}

	private BufferedImage maxGreenImage( BufferedImage src1, BufferedImage src2 )
	{
		int srcPixels1[] = ((DataBufferInt)src1.getRaster().getDataBuffer()).getData();
		int srcPixels2[] = ((DataBufferInt)src2.getRaster().getDataBuffer()).getData();
		BufferedImage dst = new BufferedImage( src1.getWidth(), src1.getHeight(), src1.getType() );
		int dstPixels[] = ((DataBufferInt)dst.getRaster().getDataBuffer()).getData();
		for ( int i=0; i<srcPixels1.length; i++ )
		{
			int value1 = srcPixels1[i] & 0x0000FF00;
			int value2 = srcPixels2[i] & 0x0000FF00;
			if ( value1 > value2 )
			{
				dstPixels[i] = srcPixels1[i];
			}
			else
			{
				dstPixels[i] = srcPixels2[i];
			}
			int greenValue = ( dstPixels[i] & 0x0000FF00 ) / 256;
			int blue = ( dstPixels[i] & 0x000000FF );
			int red = ( dstPixels[i] & 0x00FF0000 );
			// The pixel with more green wins. It is then cleared unless green is at least twice
			// blue and at least twice red, so only a clearly green spot such as the laser line
			// survives.
			if (greenValue < ( blue * 2 ) )
			{
				dstPixels[i] = 0;
			}
			// Green moved to the red position, compared against twice the red
			if ( greenValue * 65536 < ( red * 2 ) )
			{
				dstPixels[i] = 0;
			}
		}
		return dst;
	}

	private BufferedImage maxInImage( BufferedImage src1, BufferedImage src2 )
	{
		int srcPixels1[] = ((DataBufferInt)src1.getRaster().getDataBuffer()).getData();
		int srcPixels2[] = ((DataBufferInt)src2.getRaster().getDataBuffer()).getData();
		BufferedImage dst = new BufferedImage( src1.getWidth(), src1.getHeight(), src1.getType() );
		int dstPixels[] = ((DataBufferInt)dst.getRaster().getDataBuffer()).getData();
		for ( int i=0; i<srcPixels1.length; i++ )
		{
			// Only an exact 0x00FEFEFE in the second image marks a pixel. Such pixels are painted
			// pure green, and all others are copied from the first image.
			if ( srcPixels2[i] == 0x00FEFEFE)
			{
				dstPixels[i] = 0x0000FF00;
			}
			else
			{
				dstPixels[i] = srcPixels1[i];
			}
		}
		return dst;
	}

	public static LinkedList<Point2d> findCorners( BufferedImage image, double threshold,
			int windowSize )
	{
		CornerDetector detector = new CornerDetector();
		return detector.findCorners( image, threshold, windowSize );
	}

	public static BufferedImage markPoints( BufferedImage image,
			LinkedList<Point2d> corners,
			Color color,
			int size )
	{
		BufferedImage copy = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR );
		Graphics2D g2 = copy.createGraphics();
		g2.drawImage( image, 0, 0, null );
		g2.setColor( color );

		for ( Point2d p : corners )
		{
			int x = (int)(0.5 + p.x);
			int y = (int)(0.5 + p.y);
			g2.drawLine( x - 1, y, x + 1, y );
			g2.drawLine( x, y - 1, x, y + 1 );
		}

		g2.dispose();

		return copy;
	}

	public static BufferedImage markPoints( BufferedImage image,
			LinkedList<Point2d> corners,
			LinkedList<Point2d> gridpoints,
			Color color,
			int size )
	{
		BufferedImage copy = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR );
		Graphics2D g2 = copy.createGraphics();
		g2.drawImage( image, 0, 0, null );
		g2.setColor( color );
		g2.setFont( new Font("Courier", Font.PLAIN, 9) );

		int i = 0;
		for ( Point2d p : corners )
		{
			int x = (int)(0.5 + p.x);
			int y = (int)(0.5 + p.y);
			g2.drawLine( x - 1, y, x + 1, y );
			g2.drawLine( x, y - 1, x, y + 1 );
			// gridpoints is indexed in step with corners, so it must have at least as many
			// entries.
			Point2d gp = gridpoints.get(i);
			g2.drawString(""+(int)gp.x, x+2, y-5);
			g2.drawString(""+(int)gp.y, x+2, y+5);
			i++;
		}

		g2.dispose();

		return copy;
	}

	private String getDir( boolean debugOnly, String subDir )
	{
		// Debug output returns null when DEBUG is off, and callers skip writing in that case.
		if ( debugOnly && !DEBUG )
		{
			return null;
		}
		String dir = (debugOnly) ? m_DebugDir : m_ResultDir;
		if ( subDir != null )
		{
			dir = dir + "/" + subDir;
		}
		File dirf = new File(dir);
		if ( !dirf.exists() )
		{
			// The exists check after a failed mkdirs accepts a directory that was created
			// elsewhere in the meantime, so only a directory that is truly missing throws.
			if ( !dirf.mkdirs() && !dirf.exists() )
			{
				throw new IllegalArgumentException("Failed to create directory '" + dirf + "'" );
			}
		}
		return dir;
	}

	public void writeImage( boolean debugOnly, String subdir, String name, BufferedImage image )
	{
		if ( debugOnly && !DEBUG )
		{
			return;
		}

		String dir = getDir( debugOnly, subdir );
		if ( dir == null )
		{
			return;
		}
		try 
		{
			ImageIO.write( image, "png", new File( dir + File.separator + name + ".png" ) );
		} 
		catch ( Exception e )
		{
			e.printStackTrace( m_Log );
			e.printStackTrace();
		}
	}

	public static BufferedImage toBufferedImage(MAT.ShortImage[] images) 
	{
		int type = BufferedImage.TYPE_INT_RGB;
		BufferedImage image = new BufferedImage(images[0].getWidth(), images[0].getHeight(), type);
		return image;
	}

	public void writeImage(boolean debugOnly, String subdir, String name, MAT.ShortImage[] images)
	{
		String dir = getDir( debugOnly, subdir );
		if ( dir == null )
		{
			return;
		}

		try
		{
			BufferedImage image = toBufferedImage(images);
			ImageIO.write( image, "png", new File(dir + File.separator + name + ".png"));
		} 
		catch ( Exception e )
		{
			e.printStackTrace( m_Log );
			e.printStackTrace();
		}
	}

}
