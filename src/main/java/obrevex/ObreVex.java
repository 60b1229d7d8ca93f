/*
 * Turns raw Bayer frames from two cameras that turn about an axis into a calibration, a surface
 * mesh and a blended texture. Calibration runs one CalibrationWorker per camera: chessboard frames
 * give the intrinsics and poses, a circle fit through the camera centres gives the rotation axis
 * and the angle step per frame, and laser dots on the board give each camera's laser plane, saved
 * as calibration-cam-N.mat. createSurface loads both files and starts ContourWorker threads that
 * intersect each laser pixel's ray with the laser plane and turn the point by its frame's angle
 * into a shared world frame; the points are then clipped, resampled and textured. Worker threads
 * share m_canceled, m_progress, the frame claims in m_reservednumbers and the countdown latches,
 * and the public constructor starts the whole run on its own thread.
 */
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
import drabero.CalibrationToolkit;
import drabero.ChessBoardDetector;
import java.awt.Graphics;
import java.io.PrintWriter;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import javax.vecmath.Point3d;
import drabero.Undistorter;
import java.util.Map;
import drabero.CornerFinder;
import java.util.concurrent.Semaphore;
import java.awt.image.DataBufferUShort;
import com.sun.j3d.utils.geometry.GeometryInfo;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import javax.vecmath.Matrix4d;
import java.awt.EventQueue;

/**
 * All state lives in instance fields plus a few statics (m_Log, the image-number ranges, DEBUG,
 * the texture frame list) that every instance shares, so two runs in one JVM write to the same log
 * stream and use the same ranges. The inner worker classes are non-static and read and update the
 * enclosing instance's fields directly.
 */
public class ObreVex 
{
	/**
	 * Gates every debug-only output: getDir returns null and writeImage returns early when it is
	 * false, so the many writeImage(true, ...) calls in the pipelines write nothing. The
	 * constructor overwrites it with its debug argument.
	 */
	static boolean DEBUG = true;
	/**
	 * When true, createSurface does not build a 3D shape in Debug3D_2; it copies sumimage.png to
	 * thumbnail.png and reads that file back as the thumbnail handed to FileCreator.
	 */
	static boolean OFF_SCREEN_HANG = true;
	static boolean CROP_LASER_IMAGES = false;
	/**
	 * Calibration and mesh coordinates are measured in chessboard squares, and this is the size of
	 * one square in output units. writeRomexisMesh and createSurface multiply by it, and the
	 * CLIP_* bounds divide by it so they can be written in output units.
	 */
	static double PATTERN_SQUARE_SIZE = 9.0;

	/**
	 * Size of the texture frames read in createSurface; CALIB_IMAGE_WIDTH and CALIB_IMAGE_HEIGHT
	 * copy these values, which works because instance field initializers run top to bottom.
	 */
	private int TEXTURE_IMAGE_WIDTH = 752;
	private int TEXTURE_IMAGE_HEIGHT = 480;
	/**
	 * Offset and size of the region read for laser contour frames. ContourWorker adds the X offset
	 * to every laser column and a Y offset to every row, mirrored for camera 1 as
	 * CALIB_IMAGE_HEIGHT - LASER_IMAGE_HEIGHT - LASER_IMAGE_OFFSET_Y; with the defaults that is
	 * 480 - 480 - 0 = 0, so the found centres are already full-frame pixels.
	 */
	private int LASER_IMAGE_OFFSET_X = 0;
	private int LASER_IMAGE_OFFSET_Y = 0;
	private int LASER_IMAGE_WIDTH = 752;
	private int LASER_IMAGE_HEIGHT = 480;
	/**
	 * Per-camera row band, index 0 for camera 0 and index 1 for camera 1, handed to
	 * LaserDetector.findLaserCenter in every laser pipeline; readParams can override each entry.
	 */
	private int[] LASER_MIN_YPOS = { 0, 0, };
	/**
	 * Evaluates to 479 because LASER_IMAGE_HEIGHT is declared above; an instance initializer may
	 * only use fields declared before it, so this line must stay below that field.
	 */
	private int[] LASER_MAX_YPOS   = { LASER_IMAGE_HEIGHT-1, LASER_IMAGE_HEIGHT-1, };
	/**
	 * Inclusive image-number range in which a camera looks for the chessboard: index 0 is the
	 * lower and index 1 the upper bound, tested by CalibrationCameraWorker and
	 * calibrateRotationCenter. These arrays are static, so readParams changes them for every
	 * instance.
	 */
	private static int[] CAM_0_CALIB_CHESSBOARD_RANGE = { 0, 415, };
	private static int[] CAM_1_CALIB_CHESSBOARD_RANGE = { 0, 415, };
	/**
	 * Inclusive image-number ranges of the laser calibration frames per camera;
	 * CalibrationLaserWorker skips frames outside them before it claims or reads any file.
	 */
	private static int[] CAM_0_CALIB_LASER_RANGE = { 184, 304, };
	private static int[] CAM_1_CALIB_LASER_RANGE = { 113, 233, };
	/**
	 * Frame numbers read at the start of laser calibration to estimate the intensity threshold
	 * from their 90th-percentile gray level; they are read directly and are not claimed through
	 * tryThisFrame.
	 */
	private static int[] CAM_0_CALIB_LASER_SAMPLES = { 208, 232,256, 280, };
	private static int[] CAM_1_CALIB_LASER_SAMPLES = { 137, 161,185, 209, };

	private int CALIB_IMAGE_WIDTH = TEXTURE_IMAGE_WIDTH;
	private int CALIB_IMAGE_HEIGHT= TEXTURE_IMAGE_HEIGHT;
	// Size of final mesh
	private int FINAL_MESH_WIDTH = 100;
	/**
	 * FINAL_MESH_WIDTH and FINAL_MESH_HEIGHT size the resampled mesh, the texture column sectors
	 * in createSurface, the output of createRemappedImage and the texture coordinates in
	 * writeRomexisMesh; readParams can override both.
	 */
	private int FINAL_MESH_HEIGHT= 100;
	/**
	 * Frames are numbered from 0 to this count minus 1. Calibration workers walk count/4 slots,
	 * one frame residue modulo 4 each, and contour workers walk count/2 frames per camera;
	 * readParams sets both counts from the same "frames" key. Example: 400 gives 100 slots per
	 * residue and 200 frames per camera.
	 */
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

	/**
	 * Frames remapped and blended into the texture, in column order: in createSurface entry i gets
	 * the column sector that starts at offsets[i], and the array length nn fixes how many sectors
	 * are blended.
	 */
	private int[] TEXTURE_IMAGES_NUMEBRS = { 271, 298, 117, 144 };
	/**
	 * Frames set aside for the texture: ContourWorker skips them when it collects laser contours,
	 * and the array length divides the last 5% of scan progress into ledTick steps.
	 */
	private static int[] ALL_TEXTURE_IMAGE_NUMBERS = { 116, 117, 144, 145, 270, 271, 298, 299 };

	private double TEXTURE_BLEND_PERCETANGE = 40.0;
	/**
	 * When true, createSurface passes the summed texture through applyLevels with
	 * TEXTURE_LEVEL_MIN, TEXTURE_LEVEL_MAX and TEXTURE_GAMMA, converting to TYPE_3BYTE_BGR and
	 * back around that call.
	 */
	private boolean USE_TEXTURE_LEVELS_ADJUSTMENT = false;
	private double TEXTURE_GAMMA = 1.0;
	/**
	 * Passed to the WhiteBalancer built for each camera's texture frames; the scan and calibration
	 * pipelines pass 1.0 instead.
	 */
	private double TEXTURE_TEMP  = 1.0;
	private int TEXTURE_LEVEL_MIN = 0;
	private int TEXTURE_LEVEL_MAX = 255;
	/**
	 * When true, createSurface runs the percentile-based applyLevelsPct twice around one fixed
	 * applyLevels call, using TEXTURE_LEVEL_MAX_PCT first and TEXTURE_LEVEL_MIN_PCT last.
	 */
	private boolean USE_TEXTURE_AUTOLEVELS_ADJUSTMENT = false;
	private double TEXTURE_LEVEL_MIN_PCT = 0.5;	// 0.5% 
	private double TEXTURE_LEVEL_MAX_PCT = 99.85;// 99.85%
	
	// bounds used for clipping the final mesh in face-space.
	private double CLIP_X_MIN=-108/PATTERN_SQUARE_SIZE ;
	/**
	 * With PATTERN_SQUARE_SIZE 9 the box spans x from -12 to 12, y from about -6.1 to 16 and z
	 * from about -11.1 to 22.2 squares. These are instance fields evaluated once at construction,
	 * so a later change of the static square size does not move them.
	 */
	private double CLIP_X_MAX=108/PATTERN_SQUARE_SIZE ;
	private double CLIP_Y_MIN=-55/PATTERN_SQUARE_SIZE ;
	private double CLIP_Y_MAX=144/PATTERN_SQUARE_SIZE ;
	private double CLIP_Z_MIN=-100/PATTERN_SQUARE_SIZE ;
	private double CLIP_Z_MAX=200/PATTERN_SQUARE_SIZE ;
	
	// Center and radii of the clipping region in face-space
	private double CLIP_CENTER_X = 0.0/PATTERN_SQUARE_SIZE;
	/**
	 * In squares: the centre is (0, -2) and the radii are 2 and 12. clipToVolume drops points
	 * whose distance from this centre in the x-y plane is below 2 or above 12 squares.
	 */
	private double CLIP_CENTER_Y = -18.0/PATTERN_SQUARE_SIZE;
	private double CLIP_RADIUS_MIN = 18.0/PATTERN_SQUARE_SIZE;
	private double CLIP_RADIUS_MAX = 108.0/PATTERN_SQUARE_SIZE;

	/**
	 * Static log stream shared by all instances and threads; openLog creates it and closeLog
	 * closes and clears it, so lprintf may only run between the two calls.
	 */
	private static PrintStream m_Log;
	/**
	 * Set by openLog; closeLog reports the time elapsed since then.
	 */
	private static long m_StartTime;
	/**
	 * Both set by openLog: results go to the given directory and debug images to its "debug"
	 * subdirectory, each further split by the subdir passed to writeImage.
	 */
	private String m_DebugDir;
	private String m_ResultDir;
	/**
	 * Passed unchanged to FileCreator.writeFile as its last argument.
	 */
	private String m_SerialNumber = ""; 
	public  static Debug3D m_Debugger;
	/**
	 * Translation (Tx to Tz) and rotation (Rx to Rz) offsets read from the overlay file in
	 * readParams, left at 0 when that file or a key is missing. createSurface adds the
	 * translations to the offsets it writes and passes the rotations through.
	 */
	private double m_CBVTOffsetTx=0;
	private double m_CBVTOffsetTy=0;
	private double m_CBVTOffsetTz=0;
	private double m_CBVTOffsetRx=0;
	private double m_CBVTOffsetRy=0;
	private double m_CBVTOffsetRz=0;

	/**
	 * Positions given to the constructor; createSurface expresses the difference face minus x-ray
	 * along m_ProMaxXVec, m_ProMaxYVec and m_ProMaxZVec as an extra translation, and passes both
	 * positions on to FileCreator.
	 */
	private double m_ProMaxProFacePosX=0;
	private double m_ProMaxProFacePosY=0;
	private double m_ProMaxProFacePosZ=0;
	private double m_ProMaxXrayPosX=0;
	private double m_ProMaxXrayPosY=0;
	private double m_ProMaxXrayPosZ=0;
	/**
	 * In degrees; set by setAngleError and applied only when m_normalDir is false, as a rotation
	 * of the finished mesh about Z.
	 */
	private double m_ProMaxAngleError=0;
	/**
	 * Set from use_center_line_filtering; when true, ContourWorker drops laser points that lie
	 * farther from the camera than the rotation centre, measured in the laser plane's x and z
	 * components.
	 */
	private boolean m_CenterLineFilter=false;
	/**
	 * Axes of the overlay frame; readParams sets them from the overlay file and normalizes them,
	 * putting back the unit axis when a vector has zero length.
	 */
	private Vector3d m_ProMaxXVec = new Vector3d( 1,0,0);
	private Vector3d m_ProMaxYVec = new Vector3d( 0,1,0);
	private Vector3d m_ProMaxZVec = new Vector3d( 0,0,1);

	/**
	 * The action given to the constructor: 1 calibrate, 0 create surface, 2 both (see
	 * FACE_ACTION_*). readParams uses it only to stay quiet about a missing overlay file in
	 * calibration-only runs.
	 */
	private int m_Action = 0;
	/**
	 * Scan direction. False reverses the angle formula in ContourWorker, picks mirrored texture
	 * frames of the other parity in createSurface, moves i0 by one in createRemappedImage and
	 * rotates the final mesh by m_ProMaxAngleError.
	 */
	private boolean m_normalDir=true;
	/**
	 * Set by cancel from another thread and polled by workers after each frame read; once set,
	 * workers leave their loops and the pipelines return before saving results.
	 */
	private boolean m_canceled=false;
	/**
	 * Percentage from 0 to 100; workers add ticks through the synchronized laserProgress and
	 * ledProgress, while createSurface and the constructor's thread also assign fixed values such
	 * as 95 and 100.
	 */
	private double m_progress=0.0;

	// Share of the progress given to the laser images in a scan and to the
	// chessboard images in a calibration.
	public static final double LASER_TO_LED_PCT = 95.0;
	public static final double CHESSBOARD_CALIB_PCT = 50.0;
	private double laserTick = 0;
	private double ledTick = 0;
	/**
	 * Stays 0 while calibration is healthy and is set to 30000 when a CalibrationWorker fails,
	 * which makes the constructor's thread skip the plane comparison and log a failure. After a
	 * good calibration it holds the summed laser-plane mismatch from calculateCalibrationError or
	 * displayCalibResults.
	 */
	private double m_goodnessValue = 0;
	/**
	 * Filled by logCalibrationResults from each calibration file's "err" entry; index 0 and 1 are
	 * the two error components.
	 */
	private Double[] m_pixelErrors_left=null;
	private Double[] m_pixelErrors_right=null;

	public double getGoodnessValue()
	{
		return m_goodnessValue;
	}

	/**
	 * Returns [camera 0 err x, camera 0 err y, camera 1 err x, camera 1 err y], or null until
	 * logCalibrationResults has run for both cameras.
	 */
	public double[] getPixelErrors()
	{
		double[] ret=null;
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

	/**
	 * Running per-pixel maximum of the laser frames' green response, merged by
	 * CalibrationLaserWorker through maxGreenImage. The constructor's thread allocates it before
	 * calibration and afterwards saves it as a debug image and as a per-column profile.
	 */
	BufferedImage m_laserUniformityImg = null;
	
	/**
	 * Writes the same formatted text to the log file and to standard output; m_Log must have been
	 * opened by openLog, since printf on a null stream throws NullPointerException.
	 */
	static void lprintf( String format, Object ... args )
	{
		m_Log.printf( format, args );
		System.out.printf( format, args );
	}

	/**
	 * Only raises the flag; each worker notices it after its next frame read, so processing stops
	 * within about one frame per thread while the latches are still counted down.
	 */
	public void cancel()
	{
		m_canceled = true;
	}

	/**
	 * Angle in degrees used by createSurface to rotate the mesh about Z in reverse-direction
	 * scans; it must be set before createSurface reaches that step.
	 */
	public void setAngleError(double error)
	{
		this.m_ProMaxAngleError = error;
	}

	public double getProgress()
	{
		return m_progress;
	}

	/**
	 * Synchronized because several worker threads add to m_progress at once, and += on a double is
	 * a separate read and write.
	 */
	private synchronized void laserProgress()
	{
		m_progress += laserTick;
	}
	private synchronized void ledProgress()
	{
		m_progress += ledTick;
	}

	/**
	 * Splits scan progress: 95% over the face frames and 5% over the texture frames. Example: 400
	 * frames and 8 texture frames give laserTick 95/400 = 0.2375 and ledTick 5/8 = 0.625.
	 * createSurface sets m_progress to 95 before texturing whatever the contour ticks reached.
	 */
	private void calcProgressTicks()
	{
		laserTick = LASER_TO_LED_PCT / NUMBER_OF_FACE_IMAGES;
		ledTick   = (100.0 - LASER_TO_LED_PCT) / ALL_TEXTURE_IMAGE_NUMBERS.length;
		m_progress = 0;
	}

	/**
	 * For calibration both ticks are 50 / NUMBER_OF_CALIBRATION_IMAGES, 0.125 each for 400 frames;
	 * laser workers add laserTick, while chessboard and rotation-centre frames add ledTick.
	 */
	private void calcCalibProgressTicks()
	{
		laserTick = CHESSBOARD_CALIB_PCT / NUMBER_OF_CALIBRATION_IMAGES;
		ledTick   = (100.0 - CHESSBOARD_CALIB_PCT) / NUMBER_OF_CALIBRATION_IMAGES;
		m_progress = 0;
	}

	/**
	 * Reads one raw 8-bit frame of exactly w*h bytes into a new TYPE_BYTE_GRAY image, byte for
	 * byte, so camera frames arrive as the undemosaiced mosaic. It first polls once a second until
	 * the file exists and holds at least w*h bytes, and returns null when that does not happen
	 * within the timeout.
	 */
	public static BufferedImage readRawImage( File file, int w, int h )
	throws IOException
	{
		BufferedImage  image = new BufferedImage( w, h, BufferedImage.TYPE_BYTE_GRAY );
		byte[] pixels        = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();

		// Wait for the file to be available.
		boolean ok = false;
		int timeout = 30;
		// timeout-- runs before the file test, so a ready file still costs one count; after 30
		// waits without the file the counter ends at -1 and the check below returns null.
		while ( !ok && timeout-- > 0 && (!file.exists() || file.length() < (w*h)) )
		{
			try
			{
				lprintf( "Waiting For file...\n" );
				Thread.sleep(((long)1000.0));
			}
			catch ( InterruptedException e ) { break; }
		}

		if ( timeout <= 0 )
		{
			lprintf( "Waiting For file timeout! File not found: " + file.getPath() + "\n" );
			return null;
		}

		// Load the file into the buffer
		InputStream is = new FileInputStream(file);
		try
		{
			// InputStream.read may return fewer bytes than asked for, so the loop repeats until
			// the buffer is full; the loop body is empty because the update expression does the
			// reading.
			for ( int i=0; i<pixels.length; i+=is.read( pixels, i, pixels.length - i ) );
		}
		finally
		{
			is.close();
		}

		return image;		
	}

	/**
	 * Same file layout as readRawImage but without waiting for the file: the w*h unsigned bytes
	 * are widened into the shorts of a MAT.ShortImage.
	 */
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
			// Java bytes are signed, so the mask keeps the value unsigned: byte -1 becomes 255,
			// not -1.
			d[i] = (short)( bytes[i] & 0xFF );
		}

		return image;		
	}

	/**
	 * Averages the three channels into a gray image. TYPE_INT_RGB sources round to nearest, so a
	 * channel sum of 62 gives 62/3 + 0.5 = 21.17, stored as 21; every other type is read as three
	 * bytes per pixel and truncated, giving 20 for the same sum. Channel order does not matter
	 * since all three are summed.
	 */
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
				dstPixels[i] = (byte)( (avg / 3.0) + 0.5 );
			}
		}
		else
		{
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

	/**
	 * Scales a one-byte-per-pixel image so its mean maps to 127: each value becomes 127*v/avg,
	 * capped at 255, in integer arithmetic. Example: mean 64 and pixel 100 give 198, while pixel
	 * 140 gives 277, capped to 255. The int sum holds a full frame, since 752*480*255 is about 92
	 * million.
	 */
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

	/**
	 * Adds counts into the given array rather than replacing them, so a caller reusing an array
	 * must clear it first, as CalibrationWorker.run does with Arrays.fill; a null array gets a
	 * fresh 256-entry one and a null image returns null. Every byte counts, so in a multi-byte
	 * image each channel is a separate sample.
	 */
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
			histogram[srcPixels[i]&0xFF]++;
		}

		return histogram;
	}

	/**
	 * Builds a 256-entry table that stretches [contrast, 255 - contrast] onto [0, 255], then adds
	 * brightness and clamps, and maps every byte of the image through it. Example: contrast 50
	 * gives the range [50, 205] and factor 255/155, about 1.645, so input 128 becomes 128 and,
	 * with brightness 10, 138. A contrast of 127 or more leaves a range one unit wide, so the
	 * table becomes a steep step.
	 */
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
		if ( dMinVal >= dMaxVal )
		{
			dMaxVal = dMinVal + 1.0;
		}
		
		double dCoeff = MAX_8BIT / (dMaxVal - dMinVal);
		// The loop reuses n, the pixel count, as the table index; the pixel loop below uses
		// srcPixels.length instead.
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

	/**
	 * Picks black and white points from the gray histogram: min is the first level whose running
	 * share reaches minPct percent, max the first level from the top whose share reaches (100 -
	 * maxPct) percent, then applyLevels runs with gamma 1. Bin 0 is cleared before the total is
	 * taken, so pure-black pixels count for neither end. Example: minPct 0 gives min 0, since the
	 * empty running sum already reaches 0%, and maxPct 100 likewise gives 255. An all-black image
	 * has total 0, every ratio is NaN, and the defaults 1 and 255 remain.
	 */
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
			if ( ((double)value / (double)sum) >= ((100.0-maxPct)/100.0) )
			{
				max = i;
				break;
			}
		}
		
		System.err.println("Auto Levels values:");
		System.err.println("Min="+String.valueOf(min));
		System.err.println("Max="+String.valueOf(max));

		return applyLevels( src, min, max, 1.0 );
	}
	
	/**
	 * Maps every byte of a byte-backed image through one table from WhiteBalancer.calcLut8, so all
	 * channels of a TYPE_3BYTE_BGR image get the same curve; the result keeps the source type.
	 */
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

	/**
	 * Redraws an image into a new buffer type; the pixel helpers cast the raster to DataBufferByte
	 * or DataBufferInt, so createSurface converts between TYPE_INT_RGB and TYPE_3BYTE_BGR around
	 * them.
	 */
	private static BufferedImage convertImage( BufferedImage src, int type )
	{
		BufferedImage dst = new BufferedImage( src.getWidth(), src.getHeight(), type );
		Graphics2D g2 = dst.createGraphics();
		g2.drawImage( src, 0, 0, null );
		g2.dispose();
		return dst;
	}

	/**
	 * Both images must be the same size and backed by DataBufferInt. Per pixel it keeps the source
	 * with the larger green byte (ties take src2), then clears the result unless green is at least
	 * twice blue and twice red. Example: 0x304020 has green 64, blue 32 and red 48; 64 is not
	 * below 64, but 64 is below 96, so the pixel becomes 0.
	 */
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

	/**
	 * Copies src1 except where src2 holds exactly 0x00FEFEFE, which becomes pure green 0x0000FF00;
	 * both images must be int-backed and of equal size.
	 */
	private BufferedImage maxInImage( BufferedImage src1, BufferedImage src2 )
	{
		int srcPixels1[] = ((DataBufferInt)src1.getRaster().getDataBuffer()).getData();
		int srcPixels2[] = ((DataBufferInt)src2.getRaster().getDataBuffer()).getData();
		BufferedImage dst = new BufferedImage( src1.getWidth(), src1.getHeight(), src1.getType() );
		int dstPixels[] = ((DataBufferInt)dst.getRaster().getDataBuffer()).getData();
		for ( int i=0; i<srcPixels1.length; i++ )
		{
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

	/**
	 * Draws onto a TYPE_3BYTE_BGR copy, so the input is not changed: each point gets a three-pixel
	 * plus sign at its rounded position, e.g. (10.6, 4.4) is marked at (11, 4).
	 */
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

	/**
	 * Like the overload above, but also prints each corner's integer grid coordinates, x above and
	 * y below the mark; gridpoints is read by position and must be at least as long as corners.
	 */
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
			Point2d gp = gridpoints.get(i);
			g2.drawString(""+(int)gp.x, x+2, y-5);
			g2.drawString(""+(int)gp.y, x+2, y+5);
			i++;
		}

		g2.dispose();

		return copy;
	}

	/**
	 * Returns the result or debug directory with subDir appended, creating it when needed, or null
	 * for debug output when DEBUG is off. The double test lets mkdirs fail when another worker
	 * created the same directory in between; it only throws when the directory still does not
	 * exist.
	 */
	private String getDir( boolean debugOnly, String subDir )
	{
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
			if ( !dirf.mkdirs() && !dirf.exists() )
			{
				throw new IllegalArgumentException("Failed to create directory '" + dirf + "'" );
			}
		}
		return dir;
	}

	/**
	 * Writes name.png into the chosen directory; I/O errors are printed to the log and the console
	 * and not thrown, so a failed debug image does not stop a pipeline.
	 */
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
		return new BufferedImage(images[0].getWidth(), images[0].getHeight(), type);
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

    /**
     * Writes a mesh of Point3d objects to a file named name.txt.
     * A null mesh element will be written as (0 0 0)
     */
    public void writeMesh(boolean debugOnly,String subdir,String name,Point3d mesh[],int cols)
    {
        // Writes the entry count on the first line, then one "flag x y z" line per entry, with
        // flag 1 for a point and flag 0 with zero coordinates for null; readMesh parses this
        // format back.
        String dir = getDir(debugOnly,subdir);
        if(dir == null) return;

        try {
            File file = new File(dir+File.separator+name+".txt");
            PrintWriter out = new PrintWriter(file);
            out.printf("%d\n",mesh.length);
            for(int i=0;i < mesh.length;i++)
            {
                Point3d t  = mesh[i];
                if(t != null) {
                    // valid point
                    out.printf("%d %f %f %f\n",1,t.x,t.y,t.z);
                }
                else {
                    // invalid point
                    out.printf("%d %f %f %f\n",0,0.0,0.0,0.0);
                }
            }
            out.close();
            out.flush();

        } catch (Exception e)
        {
            e.printStackTrace(m_Log);
            e.printStackTrace();
        }
    }
    /**
     * Writes a mesh of Point3d objects to a file named name.txt,
     * with scaled vertices and texture coordinates.
     */
    public void writeRomexisMesh(boolean debugOnly,String subdir,String name,Point3d mesh[],int cols)
    {
        // Texture coordinates come from the entry index: row i/W and column i%W, each times
        // 1/(W-1), so indices 0 to W-1 span 0 to 1. Example with W = 100: index 250 gives row 2
        // and column 50, written as 0.0202 and 0.505. Vertices are scaled by PATTERN_SQUARE_SIZE,
        // null entries become an "N" line of zeros, and the header holds 0 followed by the mesh
        // size.
        double tex_scale = 1.0 / (FINAL_MESH_WIDTH - 1.0);
        double tex_x = 0.0;
        double tex_y = 0.0;
        String dir = getDir(debugOnly,subdir);
        if(dir == null) return;

        try {
            File file = new File(dir+File.separator+name+".txt");
            PrintWriter out = new PrintWriter(file);
            out.printf("0 %d %d\n",FINAL_MESH_WIDTH,FINAL_MESH_HEIGHT);
            for(int i=0;i < mesh.length;i++)
            {
                tex_x = (i/FINAL_MESH_WIDTH)*tex_scale;
                tex_y = (i%FINAL_MESH_WIDTH)*tex_scale;
                Point3d t  = mesh[i];
                if(t != null) {
                    // valid point

                    // P Vx Vy Vz Tx Ty
                    out.printf("P %f %f %f %f %f\n",PATTERN_SQUARE_SIZE*t.x,PATTERN_SQUARE_SIZE*t.y,PATTERN_SQUARE_SIZE*t.z,tex_x,tex_y);
                }
                else {
                    // invalid point
                    out.printf("N %f %f %f %f %f\n",0.0,0.0,0.0,0.0,0.0);
                }
            }
            out.close();
            out.flush();

        } catch (Exception e)
        {
            e.printStackTrace(m_Log);
            e.printStackTrace();
        }
    }

    /**
     * Reads a mesh from a file named name.txt.
     *
     */
    public Point3d[] readMesh(boolean debugOnly,String subdir,String name)
    {
        // Reads the count, then that many "flag x y z" lines, keeping null where the flag is 0
        // even though the coordinates are still parsed. A missing or malformed file is logged and
        // gives null.
        String dir = getDir(debugOnly,subdir);
        if(dir == null) return null;

        try {
            File file = new File(dir+File.separator+name+".txt");
            Scanner in = new Scanner(file);
            int n = in.nextInt();
            Point3d mesh[] = new Point3d[n],tp;
            int t;

            for(int i=0;i < n;i++)
            {
                t = in.nextInt();
                tp = new Point3d(in.nextDouble(),in.nextDouble(),in.nextDouble());
                mesh[i] = t != 0 ? tp : null;
            }
            return mesh;

        } catch (Exception e)
        {
            e.printStackTrace(m_Log);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Read a png image named name.png
     *
     */
    public BufferedImage readImage(boolean debugOnly,String subdir,String name)
    {

        // Reads name.png from the same directory layout writeImage uses; it returns null when the
        // file cannot be read, or when debug output is asked for with DEBUG off.
        String dir = getDir(debugOnly,subdir);
        if(dir == null) return null;

        try {
            return ImageIO.read(new File(dir+File.separator+name+".png"));

        } catch (Exception e)
        {
            e.printStackTrace(m_Log);
            e.printStackTrace();
        }
        return null;
    }
    
static int once=0;

    /**
     * Created with count 2 by the constructor's thread; each CalibrationWorker counts it down once
     * when its run ends, also after a cancel or a failure.
     */
    private CountDownLatch m_calibrationDoneSignal;
    /**
     * Created in createSurface with the number of contour workers; each ContourWorker counts it
     * down once after its frame loop.
     */
    private CountDownLatch m_contourDoneSignal;
    /**
     * One flag per frame number, set by tryThisFrame the first time a worker claims that frame, so
     * each frame is processed by one thread only; it is reallocated at the start of each
     * calibration and each scan. Indices must stay below the frame count.
     */
    private boolean m_reservednumbers[];
    /**
     * When true, createSurface reuses mesh-cam-0 and mesh-cam-1 from the result directory instead
     * of recomputing them; the constructor sets it to false.
     */
    private boolean m_skipCreateSurface;

/**
 * Demosaics a byte mosaic of sw*sh samples with RawImageSource.ahd_demosaic, which yields one [r,
 * g, b] row per pixel; each channel is capped at 255 and packed into a TYPE_INT_RGB pixel as r<<16
 * | g<<8 | b.
 */
public static BufferedImage bayerDemosaicAHD(byte sp[],int sw,int sh)
{
	long starttime=System.currentTimeMillis();
    RawImageSource ris = new RawImageSource();
    BufferedImage dst = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
    int[] dp = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();
    long starttime2 = System.currentTimeMillis();
    short[][]db = ris.ahd_demosaic(sw, sh, sp);
    starttime2 = System.currentTimeMillis() - starttime2;
    for (int i = 0; i < db.length; i++) 
    {
    	int r=db[i][0];
		if(r>255) r=255;
    	int g=db[i][1];
		if(g>255) g=255;
    	int b=db[i][2];
		if(b>255) b=255;
    	int rgb=(r<<16)|(g<<8)|(b);
    	dp[i] = rgb;
    }

    return dst;
}



    /**
     * Copies the gray mosaic into a [row][column] short array, the form this overload hands to
     * ahd_demosaic; e.g. byte 753 of a 752-wide frame goes to row 1, column 1. The result is
     * written into a TYPE_3BYTE_BGR buffer with blue first in each three-byte group, each channel
     * capped at 255.
     */
    public static BufferedImage bayerDemosaicAHD(BufferedImage src)
{
	int sw=src.getWidth();
	int sh=src.getHeight();
	short image[][]=new short[sh][sw];
    RawImageSource ris = new RawImageSource();
	BufferedImage dst=new BufferedImage(sw,sh,BufferedImage.TYPE_3BYTE_BGR);
	byte sp[]=((DataBufferByte) src.getRaster().getDataBuffer()).getData();
    	byte[] dp = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
	for (int j = 0; j < sp.length; j++) 
	{
		int row=j/sw;
		int col=j%sw;
		image[row][col]=(short) (sp[j]&0xff);
	}
    short[][]db = ris.ahd_demosaic(sw, sh, image);
    for (int i = 0; i < db.length; i++) 
    {
    	int r=db[i][0];
		if(r>255) r=255;
    	int g=db[i][1];
		if(g>255) g=255;
    	int b=db[i][2];
		if(b>255) b=255;
        dp[i*3+0] = (byte) b;
        dp[i*3+1] = (byte) g;
        dp[i*3+2] = (byte) r;
    }

    return dst;
}

/**
 * Bilinear demosaic of a byte mosaic. The key (x&1) + 2*(y&1) selects the site: 0 for even x and y
 * (blue), 1 for odd x on an even row, 2 for even x on an odd row (both green), 3 for odd x and y
 * (red). Example: x = 3, y = 2 gives 1, so blue is the mean of left and right and red the mean of
 * up and down. The outermost rows and columns stay black, since the loops skip them to keep every
 * neighbour inside the frame.
 */
public static BufferedImage bayerDemosaic(BufferedImage src)
{
	int sw=src.getWidth();
	int sh=src.getHeight();
	BufferedImage dst=new BufferedImage(sw,sh,BufferedImage.TYPE_3BYTE_BGR);
	byte sp[]=((DataBufferByte) src.getRaster().getDataBuffer()).getData();
    byte[] dp = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
	for (int y = 1; y < sh-1; y++) 
	{
		for (int x = 1; x < sw-1; x++) 
		{
			int r=0;
			int g=0;
			int b=0;
			switch(((x&1)+((y&1)<<1)))
			{
			case 0: //Blue
					b+=sp[(x+0)+(y+0)*sw]&0xff;
					r+=sp[(x-1)+(y-1)*sw]&0xff;
					r+=sp[(x+1)+(y-1)*sw]&0xff;
					r+=sp[(x-1)+(y+1)*sw]&0xff;
					r+=sp[(x+1)+(y+1)*sw]&0xff;
					r>>=2;
					g+=sp[(x-1)+(y+0)*sw]&0xff;
					g+=sp[(x+1)+(y+0)*sw]&0xff;
					g+=sp[(x+0)+(y-1)*sw]&0xff;
					g+=sp[(x+0)+(y+1)*sw]&0xff;
					g>>=2;
					break;
			case 1: //Green 1
					b+=sp[(x-1)+(y+0)*sw]&0xff;
					b+=sp[(x+1)+(y+0)*sw]&0xff;
					b>>=1;
					g+=sp[(x+0)+(y+0)*sw]&0xff;
					r+=sp[(x+0)+(y-1)*sw]&0xff;
					r+=sp[(x+0)+(y+1)*sw]&0xff;
					r>>=1;
					break;
			case 2: //Green 2
					b+=sp[(x+0)+(y-1)*sw]&0xff;
					b+=sp[(x+0)+(y+1)*sw]&0xff;
					b>>=1;
					g+=sp[(x+0)+(y+0)*sw]&0xff;
					r+=sp[(x-1)+(y+0)*sw]&0xff;
					r+=sp[(x+1)+(y+0)*sw]&0xff;
					r>>=1;
					break;
			case 3: //Red
					b+=sp[(x-1)+(y-1)*sw]&0xff;
					b+=sp[(x+1)+(y-1)*sw]&0xff;
					b+=sp[(x-1)+(y+1)*sw]&0xff;
					b+=sp[(x+1)+(y+1)*sw]&0xff;
					b>>=2;
					g+=sp[(x-1)+(y+0)*sw]&0xff;
					g+=sp[(x+1)+(y+0)*sw]&0xff;
					g+=sp[(x+0)+(y-1)*sw]&0xff;
					g+=sp[(x+0)+(y+1)*sw]&0xff;
					g>>=2;
					r+=sp[(x+0)+(y+0)*sw]&0xff;
					break;
			}
			int i=(x+(y)*sw)*3;	                        
			dp[i+0] = (byte) b;
			dp[i+1] = (byte) g;
			dp[i+2] = (byte) r;
		}
	}
	return dst;
}


    /**
     * Deletes a directory tree bottom-up. Unless skipcheck is true it refuses the home directory
     * itself, paths whose absolute form does not start with the home path, missing paths and plain
     * files. Any file or directory that cannot be deleted throws IllegalArgumentException and
     * leaves the tree partly deleted.
     */
    public void deleteDir(String dir,boolean skipcheck)
    {
        File f = new File(dir);
        if(!skipcheck)
        {
            File h = new File(System.getProperty("user.home"));
            if(f.compareTo(h) == 0) throw new IllegalArgumentException("Cannot delete '"+f.getAbsolutePath()+"' it is your home directory");
            if(!f.getAbsolutePath().startsWith(h.getAbsolutePath())) throw new IllegalArgumentException("Cannot delete '"+f.getAbsolutePath()+"' because it is not in you home directory tree");

            String hd = h.getAbsolutePath();
            if(!f.getAbsolutePath().startsWith(hd))
                throw new IllegalArgumentException("Cannot delete '"+f.getAbsolutePath()+"' because it is not in you home directory tree");
            if(!f.exists())
                throw new IllegalArgumentException("Cannot delete '"+f.getAbsolutePath()+"' it does not exist");
            if(!f.isDirectory())
                throw new IllegalArgumentException("Cannot delete '"+f.getAbsolutePath()+"' it is not a directory");
        }

        String [] dl = f.list();
        if(dl != null)
        {
            for(String d : dl)
            {
                File df = new File(dir+File.separator+d);
                if(df.isDirectory()) deleteDir(df.getAbsolutePath(),skipcheck);
                else {
                    if(!df.delete())
                        throw new IllegalArgumentException("Could not delete file '"+df.getAbsolutePath()+"'");
                }
            }
        }

        if(!f.delete())
            throw new IllegalArgumentException("Could not delete directory '"+f.getAbsolutePath()+"' for unknow reason");
    }

    /**
     * Empties a result directory by deleting and recreating it; failures are printed and not
     * thrown, so a missing directory only shows up when openLog tries to create log.txt in it.
     */
    public void cleanResultDir(String dir,boolean skipcheck) throws Exception
    {
         File f = new File(dir);
        try {
            if(f.exists())
            {
                deleteDir(f.getAbsolutePath(),skipcheck);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ie) {}
             }
            if(!f.mkdirs()) System.err.println("Could not create all directories for path '"+f.getAbsolutePath()+"' for unknow reason");

        } catch (Exception e) {
                System.err.println("Could not create all directories for path '"+f.getAbsolutePath()+"' - "+e.getMessage());
        }

       }

    /**
     * Must run before any lprintf: it opens log.txt in the result directory and sets the result
     * and debug directories used by getDir; since m_Log is static the stream serves every
     * instance.
     */
    private void openLog(String resultDir) throws Exception
    {
        m_StartTime = System.currentTimeMillis();
        m_Log = new PrintStream(resultDir+File.separator+"log.txt");
        m_DebugDir = resultDir+File.separator+"debug";
        m_ResultDir = resultDir;
    }

    /**
     * Logs the seconds since openLog, e.g. 12345 ms as "12.3", then closes and clears the static
     * stream; any lprintf after this throws NullPointerException until openLog runs again.
     */
    private void closeLog()
    {
        long time = System.currentTimeMillis() - m_StartTime;
        lprintf("Processing time %1.1f seconds\n",time/1000.0);
        m_Log.flush();
        m_Log.close();
        m_Log = null;
    }

    /**
     * Returns the mean over a (2r+1)-pixel square around (x, y), 25 pixels for r = 2, where each
     * pixel's value is the bitwise OR of its red, green and blue bytes (0x10, 0x01 and 0x00 give
     * 0x11 = 17), not their sum. It then fills the same square in markImage with the int 255,
     * which in an RGB image is full blue. The square must lie inside both images, or getRGB and
     * setRGB throw.
     */
    private static int sample(BufferedImage sampleImage,BufferedImage markImage,int x,int y,int r)
    {
      int n = r*2+1;
      int n2 = n*n;
      int t[] = new int[n2];
      sampleImage.getRGB(x-r,y-r,n,n,t,0,n);
      int s=0,v;
      for(int i=0;i < n2;i++)
      {
	v = t[i];
        s += (v>>16|v>>8|v) & 0xff;
      }
      for(int i=0;i < n2;i++)
        t[i] = 255;
      markImage.setRGB(x-r,y-r,n,n,t,0,n);
      return s/n2;
    }

    /**
    * Finds laser dot segments whose samples above and below lie on white squares of the calibration board.
    */
    private LinkedList<Point2d> separateLaserPoints2(MAT XYF,MAT camInWorld,double pgn,MAT Ngn,double ccx,double ccy,double fcx,double fcy,BufferedImage sampleImage,BufferedImage markImage)
    {
        // Works in two passes over rows 2 (laser row) and 3 (found flag) of XYF, which must cover
        // every image column. The first keeps a flag only where the laser point lies on a square
        // for which isPixelOnWhiteRectangle returns 1. The second finds runs of kept flags between
        // column 100 and width-100, trims 3 columns from each end, drops runs narrower than 10 and
        // keeps the first ten counted runs. A kept run must stay within rows 50 to height-50, and
        // the points 6 rows above and below its centre must both give 1 as well.
        LinkedList<Point2d> list = new LinkedList<Point2d>();
        double Y[] = MAT.toDoubleArray(XYF.get(2,MAT.$));
        double F[] = MAT.toDoubleArray(XYF.get(3,MAT.$));
        double ymin = 50,ymax=sampleImage.getHeight()-50;
        int xmin=100,xmax=sampleImage.getWidth()-100;
        // x0 starts at xmax, so a run already flagged at column xmin, whose start is never seen,
        // gets a negative width after trimming and is skipped.
        int x0 = xmax;
        int n=0;
        boolean onlyInsideGrid = false;

        // set F to 1 where a flagged pixel lies on a white square, else 0
        for(int x=0;x < sampleImage.getWidth();x++)
        {
            if(F[x] != 0.0 && isPixelOnWhiteRectangle(x,Y[x],camInWorld,pgn,Ngn,ccx,ccy,fcx,fcy,onlyInsideGrid) > 0)
                F[x] = 1.0;
            else F[x] = 0.0;
        }

        loop:
        for(int x=xmin;x <= xmax;x++)
        {
            if(F[x-1] == 0.0 && F[x] != 0.0) x0 = x;
            else if(F[x] == 0.0 && F[x-1] != 0.0)
            {
                int x1 = x;

                // Example: flags from column 200 to 239 with column 240 clear give x0 = 203 and x1
                // = 237 after trimming, width 34, and avgx = 440/2 = 220; a run of 15 columns is
                // only 9 wide after trimming and is dropped.
                x0+=3;
                x1-=3;

                double avgy=0.0;
                if(x1-x0 < 10) continue;
                n++;
                // n is at least 1 here, so this keeps the first ten runs that passed the width
                // test; runs later dropped for their rows or samples still count.
                if(n < 1 || n > 10) continue;


                for(int i=x0;i < x1;i++)
                {
                    avgy += Y[i];
                    if(Y[i] < ymin || Y[i] > ymax) continue loop;
                }
                avgy/=(x1-x0);

                // (x1+x0)/2 is an integer division done before widening, so avgx is a whole
                // column.
                double avgx = (x1+x0)/2;

                // sample 6 pixels above and below the dot
                double[]offset={-6.0, 6.0};
                boolean[]samplePolarity={false,false};
                for(int i=0;i<2;i++)
                {
                double xp=avgx;
                double yp=avgy+offset[i];

                int value = isPixelOnWhiteRectangle(xp,yp,camInWorld,pgn,Ngn,ccx,ccy,fcx,fcy,onlyInsideGrid);
                if(value == 0)
                    samplePolarity[i] = false;
                else if(value == 1)
                    samplePolarity[i] = true;
                else continue loop;
                }
                // both samples must lie on white squares
                if(samplePolarity[0] && samplePolarity[1])
                {
	                list.add(new Point2d(avgx,avgy));
                    Graphics g2 = markImage.getGraphics();
                    g2.setColor(Color.red);
                    for(int i=x0;i < x1;i++)
                    {
                        int y = (int) Y[i];
                        g2.fillRect(i,y,1,1);
                    }
                    g2.fillOval((int)avgx-3,(int)avgy-3,6,6);
                }
            }
        }

        return list;
    }


    /**
     * Back-projects (x, y) as a pinhole ray from the camera origin with direction ((x-ccx)/fcx,
     * (y-ccy)/fcy, 1), intersects it with the plane of normal Ngn and offset pgn, and maps the hit
     * through camInWorld into board coordinates measured in squares. It returns 1 when one floored
     * coordinate has remainder 0 and the other remainder 1 under %, 0 otherwise, and -1 when
     * onlyInsideGrid is set and the point lies outside the open range (0, count-1) on either axis.
     * Example: (2.3, 5.7) floors to (2, 5) and gives 1.
     */
    private int isPixelOnWhiteRectangle(double x,double y,MAT camInWorld,double pgn,MAT Ngn,double ccx,double ccy,double fcx,double fcy,boolean onlyInsideGrid)
    {
                double xp=(x-ccx)/fcx;
                double yp=(y-ccy)/fcy;

                MAT wp = MAT.MAT(xp,yp,1).transp();
                MAT op = MAT.MAT(0,0,0).transp();

                MAT PP = CalibrationToolkit.linePlaneIntersection(wp,op,Ngn,pgn);
                MAT PPh = MAT.MAT(PP,MAT.$,1);
                MAT P2 = camInWorld.times(PPh);
                double xInCalib = P2.gets(1,1);
                double yInCalib = P2.gets(2,1);
                int xInCalibInt = (int) Math.floor(xInCalib);
                int yInCalibInt = (int) Math.floor(yInCalib);


                if(onlyInsideGrid && (!(xInCalib > 0.0) || !(yInCalib > 0.0) || !(xInCalib < (ChessBoardDetector.getXPointCount()-1))
                                      || !(yInCalib < (ChessBoardDetector.getYPointCount()-1))))
                    return -1;

                if(((xInCalibInt%2 == 0 && yInCalibInt%2 == 1)
                    || (xInCalibInt%2 == 1 && yInCalibInt%2 == 0)))
                    return 1;
                else return 0;
    }


    /**
     * Brightness-based variant of separateLaserPoints2: runs between column 50 and width-100 are
     * trimmed by 5 at each end and must be at least 10 wide; the first such run and any after the
     * tenth are skipped. Each kept run compares the 5x5 mean brightness 10 rows below and above
     * its centre, and those sample calls also paint their squares into markImage.
     */
    private LinkedList<Point2d> separateLaserPoints(MAT XYF,BufferedImage sampleImage,BufferedImage markImage)
    {
        LinkedList<Point2d> list = new LinkedList<Point2d>();
        double Y[] = MAT.toDoubleArray(XYF.get(2,MAT.$));
        double F[] = MAT.toDoubleArray(XYF.get(3,MAT.$));
        double ymin = 50,ymax=sampleImage.getHeight()-50;
        int xmin=50,xmax=sampleImage.getWidth()-100;
        int x0 = xmax;
        int n=0;


        loop:
        for(int x=xmin;x <= xmax;x++)
        {
            if(F[x-1] == 0.0 && F[x] != 0.0) x0 = x;
            else if(F[x] == 0.0 && F[x-1] != 0.0)
            {
                int x1 = x;

                x0+=5;
                x1-=5;

                double avgy=0.0;
                if(x1-x0 < 10) continue;
                n++;
                if(n < 2 || n > 10) continue;


                for(int i=x0;i < x1;i++)
                {
                    avgy += Y[i];
                    if(Y[i] < ymin || Y[i] > ymax) continue loop;
                }
                avgy/=(x1-x0);

                double avgx = (x1+x0)/2;

                // sample the brightness 10 pixels below and above the dot
                int v0 = sample(sampleImage,markImage,(int)avgx,(int)avgy+10,2);
                // Example: v0 = 100 and v1 = 130 differ by 30, above the integer limit 230/8 = 28,
                // so the run is skipped; v1 = 125 differs by 25, below 225/8 = 28, and passes.
                int v1 = sample(sampleImage,markImage,(int)avgx,(int)avgy-10,2);

                // skip dots where the two samples differ by more than a quarter of their mean
                if(MAT.abs(v1-v0) > (v0+v1)/8) continue;

	            list.add(new Point2d(avgx,avgy));
                Graphics g2 = markImage.getGraphics();
                g2.setColor(Color.red);
                for(int i=x0;i < x1;i++)
                {
                    int y = (int) Y[i];
                    g2.fillRect(i,y,1,1);
                }
                g2.fillOval((int)avgx-3,(int)avgy-3,6,6);
            }
        }

        return list;
    }

    // 4x4 homogeneous matrix rotating by theta about the axis U that passes through point P
    public static MAT rotateAboutAxisMAT(MAT P, MAT U, double theta) {
        MAT M1 = MAT.MAT(1,0,0,-P.gets(1),MAT.$,0,1,0,-P.gets(2),MAT.$,0,0,1,-P.gets(3),MAT.$,0,0,0,1);
        double c = MAT.cos(theta);
        double s = MAT.sin(theta);
        double t = (1 - MAT.cos(theta));
        double x = U.gets(1);
        double y = U.gets(2);
        double z = U.gets(3);
        MAT M2 = MAT.MAT(t*x*x+c, t*x*y+s*z, t*x*z-s*y,0,MAT.$,t*x*y-s*z, t*y*y+c,t*y*z+s*x,0,MAT.$,t*x*z+s*y,t*y*z-s*x,t*z*z+c,0,MAT.$,0,0,0,1);
        MAT M3 = MAT.MAT(1,0,0,P.gets(1),MAT.$,0,1,0,P.gets(2),MAT.$,0,0,1,P.gets(3),MAT.$,0,0,0,1);
        return M3.times(M2).times(M1);
    }

    // 3x3 rotation matrix by theta about the axis U through the origin
    public static MAT rotateAboutAxisMAT(MAT U, double theta) {
        double c = MAT.cos(theta);
        double s = MAT.sin(theta);
        double t = (1 - MAT.cos(theta));
        double x = U.gets(1);
        double y = U.gets(2);
        double z = U.gets(3);
        MAT M2 = MAT.MAT( t*x*x+c, t*x*y+s*z,  t*x*z-s*y,
                            MAT.$,
                         t*x*y-s*z,  t*y*y+c,  t*y*z+s*x,
                        MAT.$,
                         t*x*z+s*y,  t*y*z-s*x,  t*z*z+c);
        return M2;
    }


    /**
     * Recovers the turning motion from the calibration poses. Each pose maps the camera origin
     * into the calibration frame, and a 3D circle fit through these centres gives centre Pcor,
     * radius r and axis Ncor, flipped so its y component is not negative. A[i] is the unsigned
     * angle between centre i and centre 1 as seen from Pcor, and the step per frame is the mean of
     * angle increments divided by frame-number increments. Returns {Pcor, r, Ncor, mean step, min
     * step, max step}, or null without Ino. Example: Ino 2, 6, 10 with angles 0, 0.08, 0.16 give
     * steps of 0.02 each.
     */
    private MAT[] calculateCamMotion(Map<String,MAT> cal) {
        int nima = MAT.iscalar(cal.get("n_ima"));
        MAT Pc = MAT.MAT(0,0,0).transp();
        MAT[] Tc = new MAT[nima];
        MAT[] Rc = new MAT[nima];
        MAT[] Pw = new MAT[nima];
        MAT[] U = new MAT[nima];
        double[] A = new double[nima];
        int[] ino = null;
        try {
            ino = MAT.toIntArray(cal.get("Ino"));
        }
        catch (NullPointerException e) {
            return null;
        }

        MAT XYZ = MAT.MAT();

        for (int i = 0; i < nima; ++i) {
            Tc[i] = cal.get("Tc_" + (i + 1));
            Rc[i] = cal.get("Rc_" + (i + 1));

            Pw[i] = CalibrationToolkit.toCalib(Pc, Rc[i], Tc[i]);

            XYZ = MAT.MAT(XYZ, Pw[i]);
        }

        MAT[] t = CalibrationToolkit.circleFit3D(XYZ);
        MAT Pcor = t[0];
        MAT r = t[1];
        MAT Ncor = t[2];
        if (Ncor.gets(2) < 0.0)
            Ncor = Ncor.times(-1);

        for (int i = 0; i < nima; ++i) {
            MAT u = Pw[i].minus(Pcor);
            U[i] = u.times(1.0 / MAT.norm(u));
            // acos is fed at most 1 because rounding can push the dot of two unit vectors just
            // above 1, where acos returns NaN.
            A[i] = MAT.acos(MAT.min(1, MAT.scalar(MAT.dot(U[i], U[0]))));
        }

        double da = 0.0;
        double minda = 100.0;
        double maxda = 0.0;
        for (int i = 1; i < nima; i++) {
            double tmp = (A[i] - A[i-1]) / (ino[i] - ino[i-1]);
            if (tmp < minda)
                minda = tmp;
            if (tmp > maxda)
                maxda = tmp;
            da = da + tmp;
        }
        // Divides by the nima-1 consecutive pairs, so at least two calibration images are needed
        // for a finite step.
        da /= nima - 1;

        MAT  R0 = cal.get("Rc_1");
        MAT T0 = cal.get("Tc_1");

        Point3d pcor = new Point3d(Pcor.gets(1), Pcor.gets(2), Pcor.gets(3));

        for (int i = 1; i <= nima; i++) {
            MAT Ri = cal.get("Rc_" + i);
            MAT Ti = cal.get("Tc_" + i);

            double theta = (A[i - 1] - A[0]);
            MAT[] rotcam = rotateCamera(R0, T0, Pcor, Ncor, theta);
            MAT Ris = rotcam[0];
            MAT Tis = rotcam[1];
        }

        return new MAT[] {Pcor, r, Ncor, MAT.MAT(da), MAT.MAT(minda), MAT.MAT(maxda)};
    }

    /**
     * Returns the pose after turning the camera by theta about the axis through Pcr with direction
     * N. The camera centre, -R0 transposed times T0, is turned about the axis by Mr, built from
     * -theta; the orientation becomes R0 times Mr transposed, and Tis is minus Ris times the new
     * centre. Callers step from a reference pose to frame k with theta = step times the frame
     * difference.
     */
    public static MAT[] rotateCamera(MAT R0, MAT T0, MAT Pcr, MAT N, double theta) {
        MAT Mr = rotateAboutAxisMAT(N, -theta);
        MAT Ris = R0.times(Mr.transp());
        MAT t = Mr.times(R0.transp().times(T0).times(-1).minus(Pcr)).plus(Pcr);
        MAT Tis = Ris.times(t).times(-1);
        return new MAT[] { Ris, Tis };
    }

    /**
     * Path of the per-camera calibration file, e.g. dir/calibration-cam-1.mat for camera 1; every
     * writer and reader of calibration data goes through it.
     */
    public static String calFileName(String dir, int cam) {
        return dir + File.separator + "calibration-cam-" + cam + ".mat";
    }



    private void undistortImage(Map<String, MAT> cal, int imageNo, String dataDir) throws Exception {

        Undistorter uil = new Undistorter(cal);

        String name = String.format("image%03d", imageNo);
        File file = new File(dataDir + File.separator + name + ".raw");
        boolean ok = false;
        BufferedImage image = null;

        image = ObreVex.readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);

        if (image == null || m_canceled) {
            return;
        }
        BufferedImage debayered = bayerDemosaicAHD(image);
        writeImage(true, "debayered", name, debayered);

        BufferedImage undistorted = uil.undistortImage(debayered, 1);
        writeImage(false, "undistorted", name, undistorted);



    }








    private void calibrateWithGMLCoords(String dataDir, String resDir, String gmlDir, boolean skipCheck) throws Exception {

        cleanResultDir(resDir, skipCheck);
        openLog(resDir);

        Map<String, MAT>[] cals = new Map[2];
        for (int camNo = 0; camNo <= 1; ++camNo) {
            lprintf("Processing data from camera %d\n", camNo);
            Color color = camNo == 0 ? Color.red : Color.green;
            String calFileName = calFileName(resDir, camNo);
            LinkedList<LinkedList<Point2d>> x = new LinkedList<LinkedList<Point2d>>();
            LinkedList<LinkedList<Point3d>> X = new LinkedList<LinkedList<Point3d>>();
            MAT Ino = MAT.MAT();
            MAT Lno = MAT.MAT();
            int width = 0;
            int height = 0;
            int n = 0;

            String dir = new File(dataDir).getCanonicalPath();

            BufferedImage image = null;
            String calFile = calFileName(gmlDir, camNo);
            Map<String, MAT> manualCal = MAT.load(calFile);
            lprintf(" Performing camera calibration next\n");

            for (int i = 0; i < 1; ++i) {

                try {
                    int nima = MAT.iscalar(manualCal.get("n_ima"));
                    for (int a = 0; a < nima; ++a) {
                        MAT xmat = manualCal.get("x_" + String.valueOf(a + 1));
                        LinkedList<Point2d> imagePoints = new LinkedList<Point2d>();
                        for (int b = 0; b < MAT.columns(xmat); ++b) {
                            Point2d p2d = new Point2d(xmat.gets(1, b + 1), xmat.gets(2, b + 1));
                            imagePoints.add(p2d);
                        }
                        x.add(imagePoints);
                    }

                    for (int a = 0; a < nima; ++a) {
                        MAT Xmat = manualCal.get("X_" + String.valueOf(a + 1));
                        LinkedList<Point3d> worldPoints = new LinkedList<Point3d>();
                        for (int b = 0; b < MAT.columns(Xmat); ++b) {
                            Point3d p3d = new Point3d(Xmat.gets(1,b + 1), Xmat.gets(2,b + 1), Xmat.gets(3,b + 1));
                            worldPoints.add(p3d);
                        }
                        X.add(worldPoints);
                        ++n;
                    }
                    Ino = manualCal.get("Ino");
                }
                catch (Exception e) {
                    lprintf("\n");
                    e.printStackTrace(m_Log);
                }
            }
            lprintf(" Computing camera calibration\n");
            width = 752;
            height = 480;


            Map<String, MAT>cal = CalibrationToolkit.calibrate(n, x, X, Ino, width, height);

            cals[camNo] = cal;

            //compute white balance
            int[] blackSample = {0, 0, 0};
            int[] whiteSample = getWhiteBalanceValues(cal, dataDir, GRID_SAMPLE_POINTS_FOR_WB);

            cal.put("blackSample", MAT.MAT(blackSample[0], blackSample[1], blackSample[2]).transp());
            cal.put("whiteSample", MAT.MAT(whiteSample[0], whiteSample[1], whiteSample[2]).transp());

            MAT[] cmov = calculateCamMotion(cal);
            MAT Pcor = cmov[0];
            MAT rrot = cmov[1];
            MAT Ncor = cmov[2];
            double dtheta = MAT.scalar(cmov[3]);

            MAT Ng = MAT.MAT(0, 0, 1).transp();
            double pg = 0;


            MAT R0 = null;
            MAT T0 = null;
            MAT Pcor0 = null;
            MAT Ncor0 = null;
            MAT Ng0 = null;
            double pg0 = 0;
            int firstImageNo = MAT.iscalar(cal.get("Ino").get(1));

            //////////////////// Extract laser points ///////////////
            MAT fc = cal.get("fc");
            MAT cc = cal.get("cc");
            double fcx = MAT.scalar(fc.get(1));
            double fcy = MAT.scalar(fc.get(2));
            double ccx = MAT.scalar(cc.get(1));
            double ccy = MAT.scalar(cc.get(2));

            WhiteBalancer wb = new WhiteBalancer(cal, 1.0);
            Undistorter uil = new Undistorter(cal);

            MAT LP = MAT.MAT();

            lprintf(" Performing laser calibration next\n");

            for (int i = 0; i < NUMBER_OF_CALIBRATION_IMAGES / 4; ++i) {
                try {
                    int imageNo = i * 4 + camNo;
                    String name = String.format("image%03d", imageNo);
                    File file = new File(dataDir + File.separator + name + ".raw");
                    boolean ok = false;

                    lprintf("  Laser calibration: file '%s' ", file.getAbsolutePath());
                    image = null;
                    image = ObreVex.readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                    height = image.getHeight();
                    width = image.getWidth();

                    if (image == null || m_canceled) {
                        lprintf("  Laser calibration: file '%s' does not exist or user canceled operation!", file.getAbsolutePath());
                        return;
                    }
                    BufferedImage debayered = bayerDemosaicAHD(image);
                    writeImage(true, "debayered", name, debayered);

                    BufferedImage whiteBalanced = wb.getWhiteBalancedImage(debayered);
                    writeImage(true, "whiteBalanced", name, whiteBalanced);

                    BufferedImage undistorted = uil.undistortImage(whiteBalanced, 1);
                    writeImage(true, "undistorted", name, undistorted);

                    BufferedImage segmented = LaserDetector.segmentImage(undistorted, 255, 20);
                    writeImage(true, "segmented", name, segmented);

                    BufferedImage filtered = LaserDetector.medianFilterImage(segmented, 3);
                    writeImage(true, "filtered", name, filtered);


                    MAT XYF = LaserDetector.findLaserCenter(filtered, LASER_MIN_YPOS[camNo], LASER_MAX_YPOS[camNo], LASER_MAX_WIDTH);
                    LaserDetector.markLaserCenter(XYF, undistorted);
                    writeImage(true, "laser", name, undistorted);
                    /////// Detect all laser points within one image


                    LinkedList<Point2d> list = separateLaserPoints(XYF, undistorted, undistorted);
                    writeImage(true, "points", name, undistorted);
                    if (!list.isEmpty()) {


                        if (T0 == null) {
                            R0 = cal.get("Rc_0");
                            T0 = cal.get("Tc_0");
                            double i0 = cal.get("Ino").gets(1);

                            double theta = dtheta * (imageNo - i0);
                            MAT[] rotcam = rotateCamera(R0, T0, Pcor, Ncor, theta);
                            R0 = rotcam[0];
                            T0 = rotcam[1];
                            firstImageNo = imageNo;

                            Pcor0 = CalibrationToolkit.toCamera(Pcor, R0, T0);
                            Ncor0 = CalibrationToolkit.toCamera(Ncor.plus(Pcor), R0, T0).minus(Pcor0);

                            MAT Px = Ng.times(-pg);
                            MAT Pn = Ng.plus(Px);
                            MAT Px0 = CalibrationToolkit.toCamera(Px, R0, T0);
                            MAT Pn0 = CalibrationToolkit.toCamera(Pn, R0, T0);
                            Ng0 = Pn0.minus(Px0);
                            pg0 = -MAT.scalar(MAT.dot(Ng0, Px0));
                        }
                        double theta = (imageNo - (double)firstImageNo) * dtheta;
                        MAT[] rotcam = rotateCamera(R0, T0, Pcor, Ncor, theta); // rotate to R0,T0 frame of reference
                        MAT Rn = rotcam[0];
                        MAT Tn = rotcam[1];

                        MAT M = rotateAboutAxisMAT(Pcor0, Ncor0, theta);

                        MAT Px = Ng0.times(-pg0);
                        MAT Pn = Ng0.plus(Px);
                        MAT Pxn = transform(M, Px);
                        MAT Pnn = transform(M, Pn);
                        MAT Ngn = Pnn.minus(Pxn);
                        double pgn = -MAT.scalar(MAT.dot(Ngn, Pxn));


                        for (Point2d lp : list) {
                            // Normalize laser point with respect to the focal length and image center


                            double xp = (lp.x - ccx) / fcx;
                            double yp = (lp.y - ccy) / fcy;

                            MAT wp = MAT.MAT(xp, yp, 1).transp();
                            MAT op = MAT.MAT(0, 0, 0).transp();
                            MAT PP = CalibrationToolkit.linePlaneIntersection(wp, op, Ngn, pgn);
                            LP = MAT.MAT(LP, PP);
                        }


                        Lno = MAT.MAT(Lno, MAT.MAT(imageNo));
                        ok = true;
                    }

                    if (ok) {
                        lprintf("OK\n");
                    } else {
                        lprintf("Fail\n");
                    }



                } catch (Exception e) {
                    lprintf("\n");
                    e.printStackTrace(m_Log);
                }
            }
            MAT plane = CalibrationToolkit.toHessianNormalForm(CalibrationToolkit.planeFit(LP));
            MAT Nplane = plane.get(MAT.range(1,3));
            double pplane = plane.gets(4);
            MAT LP2 = MAT.MAT();
            double mean = 0;
            int cn = MAT.columns(LP);
            for (int i = 1; i <= cn; ++i) {
                MAT P = LP.get(MAT.$, i);
                double D = MAT.dots(Nplane, P) + pplane;
                mean += D;
            }
            mean = mean / cn;

            double dev = 0;
            for (int i = 1; i <= cn; ++i) {
                MAT P = LP.get(MAT.$, i);
                double D = MAT.dots(Nplane, P) + pplane;
                dev += (D - mean) * (D - mean);
            }
            dev = MAT.sqrt(dev / cn);


            for (int i = 1; i <= cn; ++i) {
                MAT P = LP.get(MAT.$, i);
                double D = MAT.dots(Nplane, P) + pplane;
                if (MAT.abs(D) < dev)
                    LP2 = MAT.MAT(LP2, P);
            }

            MAT lplane = CalibrationToolkit.toHessianNormalForm(CalibrationToolkit.planeFit(LP2));
            MAT Nlplane = lplane.get(MAT.range(1,3));
            double plplane = lplane.gets(4);

            cal.put("dtheta", MAT.MAT(dtheta));
            cal.put("lplane", lplane);
            cal.put("Ncor", Ncor);
            cal.put("Pcor", Pcor);
            cal.put("rrot", rrot);
            cal.put("Lno", Lno);
            MAT.save(calFileName, cal);
        }

        logCalibrationResults(0);
        logCalibrationResults(1);
        closeLog();
    }

    /**
     * Demosaics one calibration-size frame and writes it as distorted_ plus the frame name to a
     * fixed absolute location outside the result directories; a failed write is only logged.
     */
    public void saveDistortedImage(String dataDir, int imageNo) throws Exception {
        String name = String.format("image%03d", imageNo);
        File file = new File(dataDir + File.separator + name + ".raw");
        BufferedImage image = null;
        image = ObreVex.readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
        BufferedImage debayered = bayerDemosaicAHD(image);

        try {
            ImageIO.write(debayered, "png", new File("C:\\distorted_" + name + ".png"));
        } catch (Exception e) {
            e.printStackTrace(m_Log);
            e.printStackTrace();
        }

    }

    /**
     * Function projects calibration points to the undistorted image
     */
    public void reprojectCalPoints(
            String dataDir,
            String resultDir,
            String imgSaveDir,
            int cam,
            int imageNo) throws Exception {

        //Load calibration mat
        Map<String, MAT> cal = MAT.load(calFileName(resultDir, cam));

        //Init undistorter
        Undistorter uil = new Undistorter(cal);

        // The pose for imageNo is the first calibration pose Rc_1/Tc_1 turned by (imageNo -
        // Ino(1)) times the mean step from calculateCamMotion, the same model ContourWorker uses
        // for scan frames.
        String name = String.format("image%03d", imageNo);
        File file = new File(dataDir + File.separator + name + ".raw");

        BufferedImage image = null;

        image = readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);

        if(image != null && !m_canceled){
            BufferedImage debayered = bayerDemosaicAHD(image);

            //Projection to plane camera 0
            MAT cc = cal.get("cc");
            MAT fc = cal.get("fc");
            MAT alpha_c = cal.get("alpha_c");
            // K is the pinhole camera matrix with skew alpha_c·fc_x in the top row, so K·[R|t]
            // maps homogeneous board points, in squares, to homogeneous pixels.
            MAT K = MAT.MAT(
                    fc.gets(1, 1), alpha_c.gets(1, 1) * fc.gets(1, 1), cc.gets(1, 1), MAT.$,
                    0.0, fc.gets(2, 1), cc.gets(2, 1), MAT.$,
                    0, 0, 1
            );

            //Camera motion
            MAT[] camMotion = calculateCamMotion(cal);

            int[] ino = MAT.toIntArray(cal.get("Ino"));

            MAT Pcor = camMotion[0];
            MAT Ncor = camMotion[2];

            double theta = MAT.scalar(camMotion[3]);
            MAT R0 = cal.get("Rc_1");
            MAT T0 = cal.get("Tc_1");

            double rotTheta = (imageNo - ino[0]) * theta;
            MAT[] rotcam = rotateCamera(R0, T0,
                    Pcor, Ncor, rotTheta);
            MAT R = rotcam[0];
            MAT t = rotcam[1];

            MAT Rt = MAT.MAT(R, t);

            MAT KtimesRt = K.times(Rt);

            LinkedList<Point2d> points = new LinkedList<Point2d>();
            int rows = ChessBoardDetector.getXPointCount();
            int cols = ChessBoardDetector.getYPointCount();

            // The loops start at -1, so one extra row and column of board points outside the
            // XPointCount by YPointCount grid are projected too, each divided by its third
            // coordinate. Example: with 8 by 17 points that is 9·18 = 162 marks.
            for(int i = -1; i < rows; i++){
                for(int j = -1; j < cols; j++){

                    //Chessboard point in world coordinates
                    MAT P = MAT.MAT(
                            i, MAT.$,
                            j, MAT.$,
                            0, MAT.$,
                            1);
                    //Point in camera frame

                    MAT p = KtimesRt.times(P);

                    //Point in image plane
                    Point2d p2d = new Point2d(
                            p.gets(1, 1)/p.gets(3, 1),
                            p.gets(2, 1)/p.gets(3, 1));
                    points.add(p2d);
                }
            }

            BufferedImage undistorted = uil.undistortImage(debayered, 1);

            undistorted = markPoints(undistorted, points, Color.RED, 1);

            //Print
            try {
                // imgSaveDir is joined to the file name without a separator, so it must end with
                // one; the marks are drawn on the undistorted image because K carries no
                // distortion terms.
                ImageIO.write(undistorted, "png",
                              new File(imgSaveDir + name + "_" + String.valueOf(cam) + ".png"));
            } catch (Exception e) {
                e.printStackTrace(m_Log);
                e.printStackTrace();
            }
        }
    }

    /**
     * Get white balance values
     */
    public int[] getWhiteBalanceValues(Map<String, MAT> cal,String dataDir, double[][] gridSamplePoints) throws Exception {

        // Projects each grid sample point, (gridSamplePoints[0][j], gridSamplePoints[1][j]) on the
        // board in squares, into every calibration image with that image's pose, applies the
        // radial (kc1, kc2) and tangential (kc3, kc4) terms and converts to pixels. Each 5x5
        // sample is scaled so its brightest channel reads 255, then all samples are averaged.
        // Example: a sample (200, 180, 150) scales by 1.275 to (255, 230, 191). Returns zeros when
        // the calibration has no Ino and null when a frame is missing or the run is canceled.
        int[] rgb = new int[3];
        MAT cc = cal.get("cc");
        MAT fc = cal.get("fc");
        MAT kc = cal.get("kc");

        int[] ino = null;
        try{
            ino = MAT.toIntArray(cal.get("Ino"));
        }catch (NullPointerException e){}
        if(ino != null){
            // i counts from 1 because the pose keys Rc_i and Tc_i are 1-based, while ino is a
            // 0-based array.
            for(int i = 1; i <= ino.length; i++){

                String name = String.format("image%03d", ino[i-1]);
                File file = new File(dataDir + File.separator + name + ".raw");

                BufferedImage image = null;

                image = readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);

                if(image == null || m_canceled){
                    return null;
                }
                BufferedImage debayered = bayerDemosaicAHD(image);

                MAT R = cal.get("Rc_" + String.valueOf(i));
                MAT t = cal.get("Tc_" + String.valueOf(i));
                MAT Rt = MAT.MAT(R, t);

                for(int j = 0; j < gridSamplePoints[0].length; j++){
                    MAT P = MAT.MAT(
                      gridSamplePoints[0][j], MAT.$,
                      gridSamplePoints[1][j], MAT.$,
                      0, MAT.$,
                      1);
                    //Point in camera frame
                    MAT p = Rt.times(P);
                    double a = p.gets(1,1)/p.gets(3,1);
                    double b = p.gets(2,1)/p.gets(3,1);
                    //Lens distortion
                    double r2 = a*a+b*b;
                    double r4 = r2*r2;
                    double xx = a * (1 + kc.gets(1) * r2 + kc.gets(2) * r4)
                            + 2 * kc.gets(3) * a * b
                            + kc.gets(4) * (r2 + 2 * a * a);
                    double yy = b * (1 + kc.gets(1) * r2 + kc.gets(2) * r4)
                            + kc.gets(3) * (r2 + 2 * b * b)
                            + 2 * kc.gets(4) * a * b;
                    //Point in image plane
                    int wx = (int)(fc.gets(1)*xx+cc.gets(1)+0.5);
                    int wy = (int)(fc.gets(2)*yy+cc.gets(2)+0.5);
                    //Sample image values from area around wx wy
                    int kernelPad = 2;
                    int[] curRGB = sampleValue(debayered,wx,wy,kernelPad);
                    int wsBrightness = Math.max(curRGB[0], Math.max(curRGB[1], curRGB[2]));
                    double wsScale = wsBrightness != 0 ? 255.0/wsBrightness : 1.0;
                    curRGB[0] = Math.min((int)(((double)curRGB[0]*wsScale) + 0.5),255);
                    curRGB[1] = Math.min((int)(((double)curRGB[1]*wsScale) + 0.5),255);
                    curRGB[2] = Math.min((int)(((double)curRGB[2]*wsScale) + 0.5),255);
                    for(int k = 0; k < 3; k++){
                        rgb[k] += curRGB[k];
                    }
                }
            }
            for(int k = 0; k < 3; k++){
                // Integer division by sample points times images, e.g. one point over 20 images
                // divides each channel sum by 20.
                rgb[k] /= gridSamplePoints[0].length*ino.length;
            }
        }
        return rgb;
    }


    /**
     * Sample color values from given point
     * @param sampleImage
     * @param x
     * @param y
     * @param r
     * @return [r1, g1, b1]
     */
    private static int[] sampleValue(BufferedImage sampleImage, int x,
            int y, int r) {
        // Mean colour of the (2r+1)-pixel square around (x, y), per channel with integer division;
        // the square must lie inside the image or getRGB throws.
        int[] rgb = new int[3];
        int n = 2 * r + 1;
        int n2 = n * n;
        int[] t = new int[n2];
        sampleImage.getRGB(x - r, y - r, n, n, t, 0, n);
        for (int i = 0; i < n2; i++) {
            int v = t[i];
            rgb[0] += ((v >> 16) & 0xFF); //red
            rgb[1] += ((v >> 8) & 0xFF);  //green
            rgb[2] += ((v >> 0) & 0xFF);  //blue
        }
        rgb[0] /= n2;
        rgb[1] /= n2;
        rgb[2] /= n2;
        return rgb;
    }

    /**
     * Write calibration results to the log
     * @param camNo
     * @throws Exception
     */
    private void logCalibrationResults(int camNo) throws Exception {
        // Reads the calibration back from disk, so it can only run after MAT.save has written the
        // file; it fills m_pixelErrors_* and prints the intrinsics, laser plane, rotation values
        // and each calibration pose, printing the first three lines of the rotation matrix text.
        Map<String, MAT> cam = MAT.load(calFileName(m_ResultDir, camNo));
        MAT cc = cam.get("cc");
        MAT kc = cam.get("kc");
        MAT fc = cam.get("fc");
        MAT err = cam.get("err");
        MAT Ncor = cam.get("Ncor");
        MAT Pcor = cam.get("Pcor");
        MAT dtheta = cam.get("dtheta");
        MAT dthetaMin = cam.get("dthetaMin");
        MAT dthetaMax = cam.get("dthetaMax");
        MAT lplane = cam.get("lplane");
        MAT alpha_c = cam.get("alpha_c");
        MAT rrot = cam.get("rrot");
        MAT Ino = cam.get("Ino");
        MAT Lno = cam.get("Lno");
        int[] ino = MAT.toIntArray(Ino);
        if (camNo == 0) {
            m_pixelErrors_left = (Double[]) err.toArray();
        } else {
            m_pixelErrors_right = (Double[]) err.toArray();
        }
        lprintf("----------------------------------------------------------------------\n",
                camNo);
        lprintf("Calibration results for camera %d\n", camNo);
        lprintf(" Images used\n");
        lprintf("  -Camera calibration        Ino = %s", Ino.toString());
        lprintf("  -Laser calibration         Lno = %s", Lno.toString());
        lprintf(" Camera intrinsic parameters\n");
        lprintf("  - Focal length:             fc = [ %3.5f   %3.5f ] in pxls\n",
                (fc.toArray()));
        lprintf("  - Principal point:          cc = [ %3.5f   %3.5f ] in pxls\n",
                (cc.toArray()));
        lprintf("  - Skew:                alpha_c = [ %3.5f ] => angle of pixel = %3.5f degrees\n",
                MAT.scalar(alpha_c),90 - Math.atan(MAT.scalar(alpha_c))*180 / Math.PI);
        lprintf("  - Distortion:               kc = [ %3.5f   %3.5f   %3.5f   %3.5f   %5.5f ]\n",
                (kc.toArray()));
        lprintf("  - Pixel error:             err = [ %3.5f   %3.5f]\n",
                (err.toArray()));
        lprintf(" Laser plane (Hessian normal form)\n");
        lprintf("  - Plane normal     lplane(1:3) = [ %3.5f   %3.5f   %3.5f ]\n",
                lplane.get(MAT.range(1, 3)).toArray());
        lprintf("  - distance to origo: lplane(4) = [ %3.5f ]\n",
                lplane.get(4).toArray());
        lprintf(" Camera movement in calibration frame/calib unit\n");
        lprintf("  - Rotation center:        Pcor = [ %3.5f   %3.5f   %3.5f]\n", Pcor.toArray());
        lprintf("  - Rotation axis:          Ncor = [ %3.5f   %3.5f   %3.5f]\n", Ncor.toArray());
        lprintf("  - Rotation step:        dtheta = [ %3.5f ] == %1.3f degrees\n", MAT.scalar(dtheta), Math.toDegrees(MAT.scalar(dtheta)));
        lprintf("  - Rotation step min:    dtheta = [ %3.5f ] == %1.3f degrees\n", MAT.scalar(dthetaMin), Math.toDegrees(MAT.scalar(dthetaMin)));
        lprintf("  - Rotation step max:    dtheta = [ %3.5f ] == %1.3f degrees\n", MAT.scalar(dthetaMax), Math.toDegrees(MAT.scalar(dthetaMax)));
        lprintf("  - Rotation radius:        rrot = [ %3.5f ] \n", MAT.scalar(rrot));
        lprintf(" Camera pose in camera frame/calib units\n");
        for (int i = 1; i <= ino.length; i++) {
            MAT Rc = cam.get("Rc_" + i);
            MAT Tc = cam.get("Tc_" + i);
            lprintf("  Image no %d\n", ino[i - 1]);
            String Tci = String.format("%8s", String.format("Tc_%d", i));
            String Rci = String.format("%8s", String.format("Rc_%d", i));
            String[] rci = Rc.toString().split("\n");
            lprintf("  - Translation:         " + Tci + "= [  %3.5f   %3.5f   %3.5f ]\n",
                    (Tc.toArray()));
            lprintf("  - Rotation:            " + Rci + "= [%s ]\n", rci[0]);
            lprintf("                                   [%s ]\n", rci[1]);
            lprintf("                                   [%s ]\n", rci[2]);
        }
    }

    /**
     * One instance per camera; the constructor starts run on its own thread. run gathers
     * chessboard points with CalibrationCameraWorker threads, then calibrates, measures white
     * balance and the turning motion, estimates the laser threshold, gathers laser points with
     * CalibrationLaserWorker threads and fits the laser plane. The fields below are shared by this
     * camera's inner workers; x, X, Ino, Lno, LP and the reference pose are changed while holding
     * the semaphore created in run.
     */
    public class CalibrationWorker implements Runnable {
        int camNo = 0;
        /**
         * Number of chessboard frames accepted; it is the image count passed to
         * CalibrationToolkit.calibrate and the bound of the reordering loop.
         */
        int acceptedImages = 0;
        MAT Ino = null; //Camera calibration images
        MAT Lno = null; //Laser calibration images
        /**
         * Laser points as 3-by-N columns in camera coordinates, appended in the order laser frames
         * finish.
         */
        MAT LP = null;
        /**
         * Image corners per accepted frame and their board coordinates (z = 0, in squares); entry
         * k of x, X and Ino refers to the same frame.
         */
        LinkedList<LinkedList<Point2d>> x = null;
        LinkedList<LinkedList<Point3d>> X = null;
        /**
         * Size of the last frame read by a chessboard worker, passed to calibrate as the image
         * size.
         */
        int width = 0;
        int height = 0;
        /**
         * Highest frame number appended so far; a finished frame not above it is inserted in order
         * instead of appended.
         */
        int lastOKImg = 0;
        /**
         * Mean edge response of the sharpness check, written by whichever worker processed the
         * sharpness frames.
         */
        double sharpnessValue;
        /**
         * Accumulator for calibrateRotationCenter, allocated at calibration frame size at the
         * start of run.
         */
        BufferedImage m_RotCentersImg = null;
        /**
         * Each is sized to the number of worker threads; every worker counts its latch down once
         * when its loop ends.
         */
        CountDownLatch m_cameraDoneSignal;
        CountDownLatch m_laserDoneSignal;
        Map<String, MAT> cals[];
        MAT Mw;
        String dataDir;
        String resDir;
        WhiteBalancer wb = null;
        //Estimated rotation matrix for the camera
        MAT R0 = null;
        /**
         * Reference pose for laser triangulation: set once, by the first laser worker that finds
         * points, to the calibration pose turned to that worker's frame; firstImageNo records that
         * frame and later angles count from it.
         */
        MAT T0 = null;
        MAT Pcor0 = null;
        MAT Ncor0 = null;
        //Estimated gravity for 2 positions. Ng = gravitational normal, pg = block distance from origo
        MAT Ng0 = null;
        double pg0 = 0;
        /**
         * run sets Ng and pg to (0, 0, 1) and 0, the board plane z = 0 in board coordinates; Ng0
         * and pg0 hold that plane in the reference camera frame.
         */
        MAT Ng = null;
        double pg = 0;
        //1st image no
        int firstImageNo;

        /**
         * Detects the laser line in the calibration images and calculates its 3D points in camera coordinates
         */
        public class CalibrationLaserWorker implements Runnable
        {
            Color color = camNo == 0 ? Color.red : Color.green;
            String calFileName = null;
            Semaphore sem = null;
            Thread tc = null;
            /**
             * Replaced in the constructor by the threshold estimated in run.
             */
            int laserThreshold = 20;
            Map<String, MAT> cal = null;
            /**
             * Mean turning step per frame in radians, from calculateCamMotion.
             */
            double dtheta = 1;
            MAT Pcor = null;
            MAT Ncor = null;
            double fcx, fcy, ccx, ccy;

            /**
             * Constructor of the CalibrationLaserWorker
             * @param cfn Calibration file name
             * @param s Semaphore
             * @param t laser color image threshold
             * @param _cal calibration data
             * @param _dtheta rotation angle per image
             * @param _Pcor point on the rotation axis
             * @param _Ncor direction of the rotation axis
             * @param _fcx Focal length
             * @param _fcy Focal length
             * @param _ccx principal point
             * @param _ccy principal point
             */
            public CalibrationLaserWorker(String cfn, Semaphore s, int t, Map<String, MAT> _cal, double _dtheta, MAT _Pcor, MAT _Ncor, double _fcx, double _fcy, double _ccx, double _ccy)
            {
                calFileName = cfn;
                sem = s;
                laserThreshold = t;
                cal = _cal;
                dtheta = _dtheta;
                Pcor = _Pcor;
                Ncor = _Ncor;
                fcx = _fcx;
                fcy = _fcy;
                ccx = _ccx;
                ccy = _ccy;
                // The thread starts only after every field above is set, because run reads them at
                // once.
                tc = new Thread(this);
                tc.start();
            }

            @Override
            public void run()
            {
                // Each worker walks all laser slots of its camera, frames 4i + camNo, and claims a
                // frame with tryThisFrame, so the threads of one camera split the frames between
                // them. Chessboard frames are 4i + 2 + camNo, so the four residues modulo 4 never
                // collide in the shared claim array.
                Undistorter uil = new Undistorter(cal);

                for (int i = 0; i < NUMBER_OF_CALIBRATION_IMAGES / 4; i++)
                {
                    try
                    {
                        int imageNo = i * 4 + camNo;
                        int nima = MAT.iscalar(cal.get("Ino") == null ? null : cal.get("n_ima"));
                        // checks whether the current image has a pre-calculated, matching calibration file
                        if (imageNo < cal.get("Ino").gets(1) || imageNo > cal.get("Ino").gets(nima))
                        {
                            continue;
                        }
                        // prepares and reads the right image
                        String name = String.format("image%03d", imageNo);
                        // The test below checks the range first, and || stops there for
                        // out-of-range frames, so they are never claimed.
                        File file = new File(dataDir + File.separator + name + ".raw");
                        // skipping images outside the laser calibration range
                        if ((camNo == 0
                                ? imageNo < CAM_0_CALIB_LASER_RANGE[0] || imageNo > CAM_0_CALIB_LASER_RANGE[1]
                                : imageNo < CAM_1_CALIB_LASER_RANGE[0] || imageNo > CAM_1_CALIB_LASER_RANGE[1])
                                || !tryThisFrame(imageNo))
                        {
                            continue;
                        }
                        boolean ok = false;

                        // #1 try opening the specified file
                        lprintf("  Laser calibration: file '%s' ", file.getAbsolutePath());
                        BufferedImage image = null;
                        image = readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                        height = image.getHeight();
                        width = image.getWidth();

                        if (image != null && !m_canceled)
                        {

                            // #2 image debayering (using advanced debayering algorithm AHD)
                            BufferedImage im = bayerDemosaicAHD(image);
                            // writing debayered image to disk
                            writeImage(true, "debayered", name, im);

                            // #3 removing lens distortion from the image
                            BufferedImage undistorted = uil.undistortImage(im, 1);

                            // #4 writing undistorted image to disk
                            writeImage(true, "undistorted", name, undistorted);
                            // Merges this frame into the shared uniformity image by per-pixel
                            // maximum green. The segmentation that follows uses the threshold
                            // estimated in run, not CALIB_LASER_INTENSITY_THRESHOLD.
                            m_laserUniformityImg = maxGreenImage(m_laserUniformityImg, undistorted);

                            // #5 looking for laser-points
                            im = LaserDetector.segmentImage(undistorted, CALIB_LASER_COLOR_THRESHOLD, laserThreshold);
                            // #6 writing laser features detected by
                            // segmentation to disk
                            writeImage(true, "segmented", name, im);
                            im = LaserDetector.medianFilterImage(im, 3);
                            // #7 filtering and writing to disk
                            writeImage(true, "filtered", name, im);
                            MAT XYF = LaserDetector.findLaserCenter(im, LASER_MIN_YPOS[camNo], LASER_MAX_YPOS[camNo], LASER_MAX_WIDTH);
                            // #8 marking the laser center in a previously not
                            // modified image
                            LaserDetector.markLaserCenter(XYF, undistorted);
                            // #9 writing the final laser calibration image to
                            // disk
                            writeImage(true, "laser", name, undistorted);

                            // #10 Finally calculating the 3D laser points and adding them to
                            // the LP matrix

                            int refIma = 1;
                            // Picks the first chessboard frame numbered above imageNo, or the last
                            // one. Example: Ino 2, 26, 50 and imageNo 24 give refIma 2 (frame 26),
                            // so that pose is turned by dtheta times -2.
                            for (int x = 1; x <= nima; x++)
                            {
                                refIma = x;
                                if (imageNo < cal.get("Ino").gets(x))
                                {
                                    break;
                                }
                            }

                            lprintf("imageNo: %d, refIma: %d\n", imageNo, refIma);

                            MAT Rref = cal.get("Rc_" + refIma);
                            MAT Tref = cal.get("Tc_" + refIma);
                            double iref = cal.get("Ino").gets(refIma);
                            double dTheta = dtheta * (imageNo - iref);
                            // rotating camera
                            MAT[] rc = ObreVex.rotateCamera(Rref, Tref, Pcor, Ncor, dTheta);
                            MAT R = rc[0];
                            MAT Tr = rc[1];

                            // Rtr_h is the 4x4 board-to-camera transform of this frame; the top of
                            // its third column is the board normal and its fourth column the board
                            // origin in camera coordinates, so pgn2 = -normal·origin puts the
                            // board plane in the form n·X + pgn2 = 0. The inverse carries plane
                            // hits back to board squares for the parity test.
                            MAT Rtr = MAT.MAT(R, Tr);
                            // creating homogenous matrix to make 4D vectors
                            MAT Rtr_h = MAT.MAT(Rtr.get(1, MAT.$), MAT.$, Rtr.get(2, MAT.$), MAT.$, Rtr.get(3, MAT.$), MAT.$,
                                    MAT.MAT(0, 0, 0, 1));
                            MAT Rtr_h_inv = MAT.inv(Rtr_h);

                            MAT Pxn2 = Rtr_h.get(MAT.range(1, 3), 4);

                            MAT Ngn2 = Rtr_h.get(MAT.range(1, 3), 3);
                            double pgn2 = -MAT.scalar(MAT.dot(Ngn2, Pxn2));
                            LinkedList<Point2d> list = separateLaserPoints2(XYF, Rtr_h_inv, pgn2, Ngn2, ccx, ccy, fcx, fcy, undistorted, undistorted);

                            writeImage(true, "points", name, undistorted);

                            if (!list.isEmpty())
                            {
                                // The semaphore guards the shared reference pose and point lists
                                // against the other laser workers of this camera.
                                try
                                {
                                    sem.acquire();
                                }
                                catch (InterruptedException ie)
                                {
                                }
                                ;
                                // Only the first worker that arrives here with points sets the
                                // reference; later ones find T0 set and reuse it.
                                if (T0 == null)
                                {
                                    R0 = cal.get("Rc_" + refIma);
                                    T0 = cal.get("Tc_" + refIma);

                                    // first obtained image must be rotated per own definition
                                    double i0 = cal.get("Ino").gets(refIma);
                                    double theta = dtheta * (imageNo - i0);
                                    // rotating camera
                                    MAT[] rotcam = ObreVex.rotateCamera(R0, T0, Pcor, Ncor, theta);
                                    R0 = rotcam[0];
                                    T0 = rotcam[1];
                                    firstImageNo = imageNo;
                                    // calculating features in camera coordinates
                                    Pcor0 = CalibrationToolkit.toCamera(Pcor, R0, T0);
                                    Ncor0 = CalibrationToolkit.toCamera(Ncor.plus(Pcor), R0, T0).minus(Pcor0);
                                    // features in world coordinates
                                    MAT Px = Ng.times(-pg);
                                    // Px is the board-plane point nearest the origin and Pn lies
                                    // one normal further; mapping both into the camera and
                                    // subtracting gives the plane there, with pg0 = -Ng0·Px0.
                                    MAT Pn = Ng.plus(Px);
                                    // features in camera coordinates
                                    MAT Px0 = CalibrationToolkit.toCamera(Px, R0, T0);
                                    MAT Pn0 = CalibrationToolkit.toCamera(Pn, R0, T0);
                                    Ng0 = Pn0.minus(Px0);
                                    pg0 = -MAT.scalar(MAT.dot(Ng0, Px0));
                                }
                                sem.release();

                                // Angle from the reference frame to this frame; M turns the board
                                // plane about the rotation axis expressed in reference camera
                                // coordinates, giving the board plane as this frame's camera sees
                                // it.
                                double theta = (imageNo - firstImageNo) * dtheta;
                                MAT[] rotcam = ObreVex.rotateCamera(R0, T0, Pcor, Ncor, theta);
                                MAT Rn = rotcam[0];
                                MAT Tn = rotcam[1];

                                MAT M = rotateAboutAxisMAT(Pcor0, Ncor0, theta);

                                MAT Px = Ng0.times(-pg0);
                                MAT Pn = Ng0.plus(Px);
                                // transforming points according to rotation matrix
                                MAT Pxn = transform(M, Px);
                                MAT Pnn = transform(M, Pn);
                                // normal of the rotated laser plane
                                MAT Ngn = Pnn.minus(Pxn);
                                double pgn = -MAT.scalar(MAT.dot(Ngn, Pxn));

                                try
                                {
                                    sem.acquire();
                                }
                                catch (Exception e)
                                {
                                }
                                ;
                                // Calculating 3D laser coords using coords of points in the given list
                                for (Point2d lp : list)
                                {
                                    // Each dot's pixel becomes a ray from the camera origin; its
                                    // hit on the turned board plane is a laser point in this
                                    // frame's camera coordinates, and run later fits one plane
                                    // through all of them.
                                    double xp = (lp.x - ccx) / fcx;
                                    double yp = (lp.y - ccy) / fcy;
                                    // ray through the image point in camera coords
                                    MAT wp = MAT.MAT(xp, yp, 1).transp();
                                    MAT op = MAT.MAT(0, 0, 0).transp();
                                    // intersection of a straight line with a plane in cameracoords
                                    MAT PP = CalibrationToolkit.linePlaneIntersection(wp, op, Ngn, pgn);
                                    // LP columns and the Lno entry below are appended in
                                    // completion order, not sorted by frame.
                                    LP = MAT.MAT(LP, PP);
                                }
                                // saving number of processed image in Lno (laser number)
                                Lno = MAT.MAT(Lno, MAT.MAT(imageNo));
                                sem.release();
                                ok = true;
                            }

                            // Counted for each frame read, whether or not dots were found.
                            laserProgress();

                            if (ok)
                            {
                                lprintf("OK\n");
                            }
                            else
                            {
                                lprintf("Fail\n");
                            }
                        }
                        else
                        {
                            // A missing frame or a cancel ends only this worker's loop; the other
                            // workers keep processing their own frames.
                            lprintf("  Laser calibration: ERROR: file '%s' NOT FOUND or calibration canceled", file.getAbsolutePath());
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                        lprintf("\n" + e.getLocalizedMessage());
                        e.printStackTrace();
                        e.printStackTrace(m_Log);
                    }
                }
                // Reached after a break as well, so run's await is released once every worker has
                // left its loop.
                m_laserDoneSignal.countDown();
            }
        }

        /**
         * Reads raw images and checks for the pattern of the calibration plate
         *
         */
        public class CalibrationCameraWorker implements Runnable
        {
            Color color = camNo == 0 ? Color.red : Color.green;
            String calFileName = null;
            Semaphore sem = null;
            Thread tc = null;

            /**
             * Constructor of the CalibrationCameraWorker
             * @param cfn  Calibration file name
             * @param s Semaphore
             */
            public CalibrationCameraWorker(String cfn, Semaphore s)
            {
                calFileName = cfn;
                sem = s;
                tc = new Thread(this);
                tc.start();
            }

            @Override
            public void run()
            {
                for (int i = 0; i < NUMBER_OF_CALIBRATION_IMAGES / 4; ++i)
                {
                    if (m_canceled)
                    {
                        break;
                    }
                    try
                    {
                        // Chessboard slots are frames 4i + 2 + camNo, e.g. camera 1 with i = 3 is
                        // frame 15; a frame is processed only inside the camera's range and after
                        // this worker claims it.
                        int imageNo = i * 4 + 2 + camNo;
                        // creating name and file
                        String name = String.format("image%03d", imageNo);
                        File file = new File(dataDir + File.separator + name + ".raw");

                        if ((camNo == 0

                                ? imageNo >= CAM_0_CALIB_CHESSBOARD_RANGE[0] && imageNo <= CAM_0_CALIB_CHESSBOARD_RANGE[1]
                                : imageNo >= CAM_1_CALIB_CHESSBOARD_RANGE[0] && imageNo <= CAM_1_CALIB_CHESSBOARD_RANGE[1])
                                && tryThisFrame(imageNo))
                        {
                            lprintf("  Camera calibration: file '%s' ", file.getAbsolutePath());
                            boolean ok = false;
                            BufferedImage image = null;
                            image = readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                            if (image != null)
                            {
                                height = image.getHeight();
                                width = image.getWidth();
                                // Chessboard pipeline: AHD demosaic, channel average, mean-to-127
                                // scaling, corner detection, a per-corner control-point check,
                                // board detection on the remaining corners, sub-pixel refinement
                                // and a second board detection on the refined corners. t[0] holds
                                // image points and t[1] their grid coordinates.
                                image = bayerDemosaicAHD(image);

                                writeImage(true, "debayered", name, image);
                                image = equalize(convertToGray(image));
                                writeImage(true, "gray", name, image);

                                // For frames 198 and 199 only, the mean edge response of the
                                // scaled gray image is logged and kept in sharpnessValue.
                                if (imageNo == 198 || imageNo == 199)
                                {
                                    BufferedImage sharpnessImage = CornerDetector.conv2UShort(image);
                                    sharpnessImage = CornerDetector.findSharpEdges(sharpnessImage);
                                    writeImage(true, "sharpness", name, sharpnessImage);
                                    sharpnessValue = mean2D(sharpnessImage);
                                    lprintf(" cam %d sharpnessValue %f ", camNo, sharpnessValue);
                                }
                                LinkedList<Point2d> corners = new CornerDetector().findCorners(image, 0.05, 1000);
                                writeImage( true, "harris", name,
                                        markPoints(image, corners, Color.RED, 1));

                                LinkedList<Point2d> reducedCornerList = new LinkedList<Point2d>();

                                for (Point2d p : corners)
                                {
                                    if (ChessBoardDetector.checkControlPoint(image, (int) (p.x + 0.5),
                                            (int) (p.y + 0.5)))
                                    {
                                        reducedCornerList.add(p);
                                    }
                                }

                                writeImage(true, "reducedCornerList", name,
                                        markPoints(image, reducedCornerList, Color.RED, 1));

                                LinkedList<Point2d>[] t = new ChessBoardDetector().findChessBoard(image, reducedCornerList);
                                if (t != null)
                                {
                                    LinkedList<Point2d> subpixelCorners2 = CornerFinder.cornerFinder2(t[0], image, 3, 3, 1.0, 1.0);

                                    long timeMeas = System.currentTimeMillis();
                                    for (Point2d p : subpixelCorners2)
                                    {
                                        ChessBoardDetector.getAccurateControlPoint(image, p, 3);
                                    }
                                    lprintf("\n7. getAccurateControlPoint took: " + (System.currentTimeMillis() - timeMeas) + " ms\n");

                                    t = new ChessBoardDetector().findChessBoard(image, subpixelCorners2);

                                }
                                if (t != null)
                                {
                                    BufferedImage chessboard = markPoints(image, t[0], t[1], Color.RED, 1);
                                    writeImage(true, "chessboard", name, chessboard);
                                    // Board coordinates in squares with z = 0, one per grid point,
                                    // in the same order as t[0].
                                    LinkedList<Point3d> cs = new LinkedList<Point3d>();
                                    for (Point2d p : t[1])
                                    {
                                        cs.add(new Point3d(p.x, p.y, 0));
                                    }
                                    try
                                    {
                                        sem.acquire();
                                    }
                                    catch (InterruptedException ie)
                                    {
                                        lprintf("Semaphore acquire failed");
                                    }
                                    ;

                                    // change order
                                    if (lastOKImg >= imageNo)
                                    {
                                        // Workers finish frames out of order, so a frame not above
                                        // the highest stored number is inserted before the first
                                        // stored frame with a larger number, keeping Ino, x and X
                                        // sorted and aligned. Example: Ino [2, 10, 18] and frame
                                        // 14: k = 3 finds 18, the rebuilt Ino is [2, 10, 14, 18],
                                        // and both lists get the new entry at index 2; k is then
                                        // pushed past the end to stop.
                                        lprintf(" reordering ");

                                        for (int k = 1; k <= acceptedImages; k++)
                                        {

                                            int val = (int) Ino.gets(k);
                                            if (val > imageNo)
                                            {

                                                int oldValues[] = MAT.toIntArray(Ino);
                                                Ino = MAT.MAT();
                                                for (int j = 0; j <= oldValues.length; j++)
                                                {

                                                    if (j < k - 1)
                                                    {
                                                        Ino = MAT.MAT(Ino, MAT.MAT(oldValues[j]));
                                                    }
                                                    else if (j > k - 1)
                                                    {
                                                        Ino = MAT.MAT(Ino, MAT.MAT(oldValues[j - 1]));
                                                    }
                                                    else
                                                    {
                                                        Ino = MAT.MAT(Ino, MAT.MAT(imageNo));
                                                    }
                                                }

                                                x.add(k - 1, t[0]);
                                                X.add(k - 1, cs);
                                                k = acceptedImages + 1;
                                            }
                                        }
                                        lprintf("  -Camera calibration        Ino = %s", Ino.toString());
                                    }
                                    else
                                    {
                                        lprintf(" order ok ");
                                        System.out.println("\nlastOKImg = " + lastOKImg + " imageNo = " + imageNo);
                                        // In-order case: append to all three and raise lastOKImg.
                                        Ino = MAT.MAT(Ino, MAT.MAT(imageNo));
                                        x.add(t[0]);
                                        X.add(cs);
                                        lastOKImg = imageNo;
                                    }
                                    acceptedImages++;
                                    sem.release();
                                    ok = true;
                                }
                            }
                            else if (image == null || m_canceled)
                            {
                                lprintf("  Camera calibration: file '%s' does not exist or calibration canceled!", file.getAbsolutePath());
                                break;
                            }
                            // Counted for each frame read inside the range, whether or not the
                            // board was found.
                            ledProgress();

                            if (ok)
                            {
                                lprintf("OK\n");
                            }
                            else
                            {
                                lprintf("Fail\n");
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        lprintf("\n" + e.toString());
                        e.printStackTrace(m_Log);
                    }
                }
                // Counted down after the loop, also after a break for a missing frame or a cancel.
                m_cameraDoneSignal.countDown();
            }
        }

        /**
         * Constructor of the CalibrationWorker
         * @param cam Camera number (0 or 1)
         * @param dd Directory, where the input images can be found
         * @param rd result directory
         */
        public CalibrationWorker(int cam, String dd, String rd)
        {
            camNo = cam;
            dataDir = dd;
            resDir = rd;
            // The thread starts last, after camNo and the directories are set, because run uses
            // them.
            Thread t = new Thread(this);
            t.start();
        }

        /**
         * Mean over all pixels of a DataBufferUShort image, the form in which the sharpness image
         * is read here.
         */
        public double mean2D(BufferedImage image) {
            int width=image.getWidth();
            int height=image.getHeight();
            short [] pixels= ((DataBufferUShort) (image.getRaster().getDataBuffer())).getData();
            double ave=0.0;
            for(int i=0;i<width*height;i++)
                ave+=pixels[i];
            ave/=(width*height);
            return ave;
        }

    /**
     * Collects, over the chessboard-slot frames in this camera's range that it can claim, pixels
     * where red exceeds green by more than 10, finds their centre line per column and merges these
     * images into m_RotCentersImg. It then median-filters the merged image, fills columns 380 to
     * 479 between their first and last marked rows and finds the centre line once more, writing
     * every stage as a debug image. Returns false for a missing frame or a cancel, and needs
     * m_RotCentersImg allocated first.
     */
    public boolean calibrateRotationCenter(int camNo,String dataDir) {

        for(int i =0; i < NUMBER_OF_CALIBRATION_IMAGES/4; i++)
        {
           try {
                int     imageNo = i*4+2+camNo;
                String name = String.format("image%03d", imageNo);
                File file = new File(dataDir+ File.separator +name+".raw");
                if( (camNo == 0) ?
                        (imageNo < CAM_0_CALIB_CHESSBOARD_RANGE[0] || imageNo > CAM_0_CALIB_CHESSBOARD_RANGE[1]) :
                        (imageNo < CAM_1_CALIB_CHESSBOARD_RANGE[0] || imageNo > CAM_1_CALIB_CHESSBOARD_RANGE[1]))
                {
                    continue;
                }
               if(!tryThisFrame(imageNo))continue;

               boolean ok = false;
               System.out.println("  Rotation Center calibration: file " +
                       file.getAbsolutePath());

               BufferedImage image = null;
               image = readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
               int height = image.getHeight();
               int width = image.getWidth();

               if (image != null && !m_canceled )
               {
                   image = ObreVex.bayerDemosaicAHD(image);
                   writeImage(true, "debayered", name, image);
                   image = thresholdRotCalImage(image,10);
                   writeImage(true, "segmented", name, image);
                   image = LaserDetector.medianFilterImage(image,3);
                   writeImage(true, "filtered", name, image);
                   MAT    XYF = LaserDetector.findLaserCenter(image,
                           LASER_MIN_YPOS[camNo], LASER_MAX_YPOS[camNo], 400);

                   LaserDetector.markLaserCenter(XYF, image);
                   writeImage(true, "center", name, image);
                   m_RotCentersImg = maxInImage(m_RotCentersImg,image); // accumulate the per-pixel maximum over the rotation images
                   ledProgress();
               } else {
                   lprintf("  Laser calibration: ERROR: file '%s'" +
                           " NOT FOUND or calibration canceled",
                           file.getAbsolutePath());
                   return false;
               }
           }
           catch(Exception ex)
           {
               ex.printStackTrace();
           }
        }

        // Debug images
        writeImage(true, "RotCenters", "RotCenters" + camNo, m_RotCentersImg);
        BufferedImage image = LaserDetector.medianFilterImage(m_RotCentersImg,3);
        writeImage(true, "RotCenters", "FilteredRotCenters" + camNo, image);
        int rotMinCol = 380,
                rotMaxCol = 480;
        image = cleanRotCalImage(image, rotMinCol, rotMaxCol);
        writeImage(true, "RotCenters", "FilteredRotCentersClean" + camNo, image);
        MAT    XYF = LaserDetector.findLaserCenter(image,
                LASER_MIN_YPOS[camNo], LASER_MAX_YPOS[camNo], 400);
        LaserDetector.markLaserCenter(XYF, image);
        writeImage(true, "RotCenters", "RotCenter" + camNo, image);

        return true;
    }

    /**
     * For every column in [rotMin, rotMax), clamped to the image, writes green 0xff00 from the
     * first to just before the last non-zero row; every other pixel stays 0. Example: marks at
     * rows 100 and 140 fill rows 100 to 139. Images that are not TYPE_INT_RGB are first redrawn
     * into that type.
     */
    private BufferedImage cleanRotCalImage(BufferedImage srcimage, int rotMin, int rotMax)
    {
        int w = srcimage.getWidth();
        int h = srcimage.getHeight();

        if(rotMin < 0)
            rotMin = 0;
        if(rotMax > w)
            rotMax = w;
        int[]                   src = null;
        BufferedImage			dstimage =
                new BufferedImage(w, h,
                        BufferedImage.TYPE_INT_RGB);
        // ensure that image is integers
        if (srcimage.getType() != BufferedImage.TYPE_INT_RGB)
        {
            BufferedImage		apu =
                    new BufferedImage(w, h,
                            BufferedImage.TYPE_INT_RGB);

            apu.getGraphics().drawImage(srcimage, 0, 0, null);

            src = ((DataBufferInt) (apu.getRaster().getDataBuffer())).getData();
        } else {
            src = ((DataBufferInt) (srcimage.getRaster().getDataBuffer())).getData();
        }

        int[]                   dst = ((DataBufferInt) (dstimage.getRaster().getDataBuffer())).getData();

        int j = 0;
        // fill each column between its first and last non-zero pixel
        for(int i = rotMin; i < rotMax; i++)
        {
            int first = 0;
            int last = 0;
            for(j = 0; j < h; j++)
            {
                // find the first and last non-zero pixel on the column
                if(src[j*w + i] > 0){
                    if(first == 0) // yet to find the first non zero
                        {first = j;last = j;}
                    if(last < j)
                       last = j;
                }
             }
            //replace with 0xff00 color all the places between first and last
            for(j = first; j < last; j++)
            {
                dst[j*w + i] = 0xff00;
            }

        }

        return dstimage;

    }

    /**
     * Classifies each pixel by brightness, its largest channel, and by how far its colour, scaled
     * so that channel reads 255, lies from pure red. Passing both tests gives green carrying the
     * brightness; otherwise the output carries a red marker for bright pixels and 64 in blue for
     * red-coloured ones. Example: (200, 40, 20) scales to (255, 51, 25), distance sqrt(0 + 2601 +
     * 625) ≈ 56, so with colour threshold 60 and brightness threshold 50 it becomes green 200.
     */
    public BufferedImage thresholdRotCalImage (BufferedImage srcimage, int colorThreshold, int brightnessThreshold)
    {
        int w = srcimage.getWidth();
        int h = srcimage.getHeight();

        int[]                   src = null;

        BufferedImage			dstimage =
                new BufferedImage(w, h,
                        BufferedImage.TYPE_INT_RGB);
        // ensure that image is integers
        if (srcimage.getType() != BufferedImage.TYPE_INT_RGB)
        {
            BufferedImage		apu =
                    new BufferedImage(w, h,
                            BufferedImage.TYPE_INT_RGB);

            apu.getGraphics().drawImage(srcimage, 0, 0, null);

            src = ((DataBufferInt) (apu.getRaster().getDataBuffer())).getData();
        } else {
            src = ((DataBufferInt) (srcimage.getRaster().getDataBuffer())).getData();
        }

        int[]                   dst = ((DataBufferInt) (dstimage.getRaster().getDataBuffer())).getData();

        int                     pv, pr, pg, pb;

        int size = w*h;
        for(int j = 0,i = 0; j < size; j++)
        {
            pv = src[i++];
            pr = (pv>>16) & 0xff;
            pg = (pv>>8)  & 0xff;
            pb = (pv>>0)  & 0xff;

            // normalize the colour by the pixel brightness

            int brightness = Math.max(pr,Math.max(pg,pb));
            // Brightness is raised to 1 so a black pixel does not divide by zero.
            if(brightness < 1)
                brightness = 1;

            int sr = pr*255/brightness;
            int sg = pg*255/brightness;
            int sb = pb*255/brightness;
            if(sr > 255)
                System.out.println("sr " + sr);
            if(sg > 255)
                System.out.println("sg " + sg);
            if(sb > 255)
                System.out.println("sb " + sb);

            // target color
            int dr = 255 - sr;
            int dg = 0 - sg;
            int db = 0 - sb;
            int colorDistance = (int)Math.sqrt(dr*dr + dg*dg + db*db); // distance to pure red
            pv = 0;
            if(brightness > brightnessThreshold) // enough bright
                pv += 4194304; // 4*256*256 (red)
            if(colorDistance < colorThreshold)
                pv +=  64;
            if(brightness > brightnessThreshold && colorDistance < colorThreshold)
            {// actually caught the rotation laser
                pv = brightness << 8; // set shades of green

            }
            dst[j] = pv;
        }

        return dstimage;
    }

    /**
     * Marks pixels where red minus green exceeds brightnessTH as green carrying the red value, and
     * all others as red carrying their own red value. Example with 10: (120, 90) gives 20, so
     * green 120; (100, 95) gives -5, so red 100.
     */
    public BufferedImage thresholdRotCalImage (BufferedImage srcimage, int brightnessTH)
    {
        int w = srcimage.getWidth();
        int h = srcimage.getHeight();

        int[]                   src = null;

        BufferedImage			dstimage =
                new BufferedImage(w, h,
                        BufferedImage.TYPE_INT_RGB);
        // ensure that image is integers
        if (srcimage.getType() != BufferedImage.TYPE_INT_RGB)
        {
            BufferedImage		apu =
                    new BufferedImage(w, h,
                            BufferedImage.TYPE_INT_RGB);

            apu.getGraphics().drawImage(srcimage, 0, 0, null);

            src = ((DataBufferInt) (apu.getRaster().getDataBuffer())).getData();
        } else {
            src = ((DataBufferInt) (srcimage.getRaster().getDataBuffer())).getData();
        }

        int[]                   dst = ((DataBufferInt) (dstimage.getRaster().getDataBuffer())).getData();

        int                     pv, pr, pg, pb;

        int size = w*h;
        for(int j = 0,i = 0; j < size; j++)
        {
            pv = src[i++];
            pr = (pv>>16) & 0xff;
            pg = (pv>>8)  & 0xff;
            pb = (pv>>0)  & 0xff;

            pv = pr - pg - brightnessTH ;

            if(pv < 0)
                pv = 0;

            if(pv > 0)
                pv = pr << 8; // green if red minus green is higher than th
            else
                pv = pr << 16; // red elsewhere

            dst[j] = pv;
        }

        return dstimage;
    }

        public void run()
        {
            try
            {
                if (m_canceled)
                {
                    m_calibrationDoneSignal.countDown();
                    return;
                }
                // Allocated here because calibrateRotationCenter merges into it.
                m_RotCentersImg = new BufferedImage(CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
                lprintf("Processing data from camera %d\n", camNo);

                Color		color = camNo == 0 ? Color.red : Color.green;
                String      calFileName = calFileName(resDir, camNo);


                this.x = new LinkedList<LinkedList<Point2d>>();
                this.X = new LinkedList<LinkedList<Point3d>>();
                Ino = MAT.MAT();
                Lno =  MAT.MAT();

                lprintf(" Performing camera calibration next\n");

                // Half the processors per camera, at least one, since both cameras calibrate at
                // the same time; e.g. 8 processors give 4 threads per camera.
                int                 threadCount =
                        Runtime.getRuntime().availableProcessors();

                threadCount = Math.max(1, threadCount / 2);

                m_cameraDoneSignal =
                        new CountDownLatch(threadCount);

                CalibrationCameraWorker[] workers = new CalibrationCameraWorker[threadCount];

                // One permit shared by the chessboard workers and later by the laser workers of
                // this camera; it serialises every change to x, X, Ino, Lno, LP and the reference
                // pose.
                Semaphore sem = new Semaphore(1);
                for (int i = 0; i < workers.length; i++)
                {
                    workers[i] = new CalibrationCameraWorker(calFileName,  sem);
                }

                try
                {
                    // await returns when every chessboard worker has left its loop; only then are
                    // x, X and Ino complete.
                    m_cameraDoneSignal.await();
                    lprintf("All Camera calibration threads finished for cam " + camNo);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // calibrate receives the accepted count and the sorted, aligned lists; width and
                // height are those of the last frame a chessboard worker read.
                lprintf(" Computing camera calibration\n");

                long time   = System.currentTimeMillis();


                // do the calibration
                Map<String, MAT> cal = CalibrationToolkit.calibrate(this.acceptedImages, x, X, Ino, this.width, this.height);

                lprintf(" Camera calibration took: " + (System.currentTimeMillis()-time) + " ms\n");

                time = System.currentTimeMillis();

                int[] blackSample = new int[]{0,0,0};
                int[] whiteSample = getWhiteBalanceValues(cal, dataDir, GRID_SAMPLE_POINTS_FOR_WB);

                // Each sample already has 255 in its brightest channel, but their average need
                // not. Example: samples (255, 200, 150) and (230, 255, 180) average to (242, 227,
                // 165), and scaling by 255/242 gives (255, 239, 174).
                int wsBrightness = Math.max(whiteSample[0],Math.max(whiteSample[1],whiteSample[2]));
                double wsScale = (wsBrightness != 0) ? 255.0 / wsBrightness : 1.0;
                whiteSample[0] = Math.min((int)(whiteSample[0]*wsScale + 0.5),255);// scale max brightness to 255
                whiteSample[1] = Math.min((int)(whiteSample[1]*wsScale + 0.5),255);
                whiteSample[2] = Math.min((int)(whiteSample[2]*wsScale + 0.5),255);


                cal.put("blackSample", MAT.MAT(blackSample[0],blackSample[1],blackSample[2]).transp());
                cal.put("whiteSample", MAT.MAT(whiteSample[0],whiteSample[1],whiteSample[2]).transp());

                lprintf(" white balance took: " + (System.currentTimeMillis() - time) + " ms\n");

                //////////////////////////////////////////////////////////////////
                // begin rotation axis stuff
                //
                // calc the camera motion
                //
                MAT[] cmov = calculateCamMotion(cal);
                MAT    Pcor = cmov[0];
                MAT    rrot = cmov[1];
                MAT    Ncor = cmov[2];
                double dtheta = MAT.scalar(cmov[3]);
                double dthetaMin = MAT.scalar(cmov[4]);
                double dthetaMax = MAT.scalar(cmov[5]);
                // Project Rotation and translation parameters
                // to first image frame
                // calculate the mean of (3D) position
                int refIma = 1;
                int nima = MAT.iscalar(cal.get("n_ima"));
                MAT R = cal.get("Rc_1");
                MAT Tr = cal.get("Tc_1");
                double iref = cal.get("Ino").gets(refIma);
                // Each calibration pose x is turned back by dtheta·(Ino(x) - Ino(1)) to frame
                // Ino(1), and the element-wise mean of these matrices and translations is stored
                // as Rc_0 and Tc_0, the reference pose that ContourWorker, createRemappedImage and
                // the display code use with i0 = Ino(1).
                for (int x = 2 ; x <= nima ; x++)
                {
                    double imageNo = cal.get("Ino").gets(x);
                    MAT Rim = cal.get("Rc_" + x);
                    MAT Tim = cal.get("Tc_" + x);
                    double dTheta = dtheta*(imageNo - iref);
                    MAT[] rc = rotateCamera(Rim, Tim, Pcor, Ncor, -dTheta);
                    R = R.plus(rc[0]);
                    Tr = Tr.plus(rc[1]);
                }
                R = R.times(1.0/nima);
                Tr = Tr.times(1.0/nima);
                cal.put("Rc_0", R);
                cal.put("Tc_0", Tr);

                // The board plane z = 0 in board coordinates; the laser workers map it into the
                // reference camera frame.
                Ng = MAT.MAT(0,0,1).transp();
                pg = 0;

                firstImageNo = MAT.iscalar(cal.get("Ino").get(1));

                // End rotation axis stuff
                //////////////////////////////////////////////////////////////

                MAT    fc = cal.get("fc");
                MAT    cc = cal.get("cc");
                double fcx = MAT.scalar(fc.get(1));
                double fcy = MAT.scalar(fc.get(2));
                double ccx = MAT.scalar(cc.get(1));
                double ccy = MAT.scalar(cc.get(2));

                // Stored so the saved file records how many frames the calibration expected.
                cal.put("calibImageCount", MAT.MAT(NUMBER_OF_CALIBRATION_IMAGES).transp());

                wb = new WhiteBalancer(cal, 1.0);
                // Starts empty for this camera; laser workers append a column per laser point.
                LP = MAT.MAT();

                lprintf(" Performing laser calibration next\n");

                // next calibrate the laser light plane
                int                 th = 20;
                // th is the fallback intensity threshold when no sample frame is read; th2 is 90%
                // of the pixels, 324864 for 752 by 480.
                int                 th2 = (int) (0.9*CALIB_IMAGE_WIDTH*CALIB_IMAGE_HEIGHT);
                // The histogram array is reused for the sample images and cleared before each one.
                int[]               histogram = new int[256];
                int[]               calibLaserSamples = null; // array of the calibration files assigned for each of the cameras
                if(camNo == 0)
                    calibLaserSamples = CAM_0_CALIB_LASER_SAMPLES;
                else
                    calibLaserSamples = CAM_1_CALIB_LASER_SAMPLES;

                // For each sample frame the gray level where the cumulative histogram first
                // reaches 90% is added up; the mean over good samples is halved and raised to at
                // least 8. Example: levels 40, 44, 36 and 48 give mean 42 and threshold 21, while
                // a mean of 14 would give 7, raised to 8.
                int posSum = 0;
                int goodSamples = 0;

                // estimate the laser threshold from the histograms of the sample images
                for (int i = 0 ; i < calibLaserSamples.length ; i++)
                {
                    String name = String.format("image%03d", calibLaserSamples[i]);
                    File file = new File(dataDir + File.separator+name+".raw");
                    BufferedImage image = null;
                    image = readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                    if(image != null)
                    {
                        BufferedImage debayered = bayerDemosaicAHD(image);
                        BufferedImage gray = convertToGray(debayered);
                        java.util.Arrays.fill(histogram, 0);
                        calculate8bitHistogram(gray, histogram);
                        long sum = 0;
                        for (int j = 0 ; j < histogram.length ; j++)
                        {
                            sum += histogram[j];
                            if (sum >= th2)
                            {
                                posSum += j;
                                break;
                            }
                        }
                        goodSamples +=1;
                    }

                    // A missing sample image or a cancel ends run() here after a countDown on
                    // m_calibrationDoneSignal, so a waiter on that latch is released.
                    if (image == null || m_canceled){
                        lprintf("  Laser samples: ERROR: file '%s'" +
                                        " NOT FOUND or calibration canceled",
                                file.getAbsolutePath());
                        m_calibrationDoneSignal.countDown();
                        return;
                    }
                }

                if(goodSamples > 0)
                {
                    th = posSum / goodSamples;
                    th = (int)(th * 0.5);
                    if(th < 8)
                        th = 8;
                }

                m_laserDoneSignal =
                        new CountDownLatch(threadCount);

                CalibrationLaserWorker[] lworkers = new CalibrationLaserWorker[threadCount];


                // One laser worker per chessboard worker; each starts its thread in the
                // constructor and counts down m_laserDoneSignal when its loop ends.
                for (int i = 0; i < workers.length; i++)
                {
                    lworkers[i] = new CalibrationLaserWorker( calFileName,  sem, th, cal, dtheta, Pcor, Ncor, fcx, fcy, ccx, ccy );
                }

                try
                {
                    m_laserDoneSignal.await();
                    lprintf("All Laser calibration threads finished for cam " + camNo);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // A canceled run saves no calibration from the points found so far.
                if (m_canceled)
                {
                    m_calibrationDoneSignal.countDown();
                    return;
                }
                if(LP == null)
                {
                    lprintf("ERROR: NO LASER POINTS FOUND FOR CAM " + camNo);
                    lprintf("Calibration Failed \n");

                    m_goodnessValue = 30000;
                    m_calibrationDoneSignal.countDown();
                    return;
                }

                // fit a plane to the points
                MAT plane = CalibrationToolkit.toHessianNormalForm(CalibrationToolkit.planeFitZ(LP));
                // The fit is in Hessian normal form, unit normal then offset, so n·P + p is the
                // signed distance of P from the plane.
                MAT Nplane = plane.get(MAT.range(1,3));
                double pplane = plane.gets(4);

                MAT LP2 = MAT.MAT();
                double mean = 0;
                int cn = MAT.columns(LP);
                for (int i = 1; i <= cn; i++)
                {
                    MAT P = LP.get(MAT.$, i);
                    double D = MAT.dots(Nplane, P) + pplane;
                    mean += D;
                }

                mean /= cn;
                // standard deviation of the plane distances, scaled by 1.5
                double dev = 0;
                for (int i = 1; i <= cn; i++)
                {
                    MAT P = LP.get(MAT.$, i);
                    double D = MAT.dots(Nplane, P) + pplane;
                    dev += ((D-mean)*(D-mean));
                }
                dev = MAT.sqrt(dev/cn) * 1.5;

                // for discarding weak samples
                // keep only those points whose distance to the fitted plane is below the scaled deviation
                for (int i = 1; i <= cn; i++)
                {
                    MAT P = LP.get(MAT.$, i);
                    double D = MAT.dots(Nplane, P) + pplane;

                    // Example: a standard deviation of 0.02 gives a limit of 0.03, so a point 0.04
                    // from the first plane is dropped.
                    if(MAT.abs(D) < dev)
                    {
                        LP2 = MAT.MAT(LP2, P);
                    }

                }

                // Refit on the kept points only; this plane and the motion values are what the
                // saved file holds under the keys below.
                MAT lplane = CalibrationToolkit.toHessianNormalForm(CalibrationToolkit.planeFitZ(LP2));
                MAT Nlplane = lplane.get(MAT.range(1,3));
                double plplane = lplane.gets(4);

                cal.put("dtheta", MAT.MAT(dtheta));
                cal.put("dthetaMin", MAT.MAT(dthetaMin));
                cal.put("dthetaMax", MAT.MAT(dthetaMax));
                cal.put("lplane", lplane);
                cal.put("Ncor", Ncor);
                cal.put("Pcor", Pcor);
                cal.put("rrot", rrot);
                cal.put("Lno", Lno);
                MAT.save(calFileName, cal);


            }
            catch (Exception e)
            {
                // Any exception marks the run failed with 30000, which the constructor's thread
                // reads as a failed calibration; the latch is still counted down below.
                e.printStackTrace();
                lprintf("Calibration Failed \n");
                m_goodnessValue = 30000;


            }

            m_calibrationDoneSignal.countDown();
        }
    }

	/**
	 * Claims a frame for the calling thread: the first call for a number returns true and sets its
	 * flag, later calls return false. Synchronized so two workers cannot both see the flag unset.
	 * num must be below the array length.
	 */
	public synchronized boolean tryThisFrame(int num) {
		if (!m_reservednumbers[num]) {
			m_reservednumbers[num] = true;
			return true;
		} else {
			return false;
		}

	}
	

	/**
	 * Runs on its own thread from the constructor and turns one camera's laser images into mesh
	 * points written into the shared m_Mesh. It counts down m_contourDoneSignal when it leaves its
	 * frame loop, also on a missing frame or a cancel.
	 */
	public class ContourWorker implements Runnable {

		int camNo = 0;
		Map<String, MAT> cals[];
		MAT Mw;
		String dataDir;
		/**
		 * This camera's shared point grid; the workers of one camera write different columns
		 * because each frame is claimed once.
		 */
		Point3d [] m_Mesh = null;
		int m_Section = 0;
		int m_SectionCount = 1;

		public ContourWorker(int cam, int section, int sectionCount, Map<String, MAT> [] _cals, MAT mW, String dd, Point3d [] mesh) 
		{
			this.camNo  = cam;
			this.cals   = _cals;
			this.Mw     = mW;
			this.dataDir = dd;
			this.m_Mesh = mesh;
			this.m_Section = section;
			this.m_SectionCount = sectionCount;

			Thread t = new Thread(this);
			t.start();
		}
		
		public void run() 
		{
			try {

				lprintf(" Processing data from camera %d\n", camNo);
				Point3d [] mesh = new Point3d[LASER_IMAGE_WIDTH*NUMBER_OF_FACE_IMAGES/2];

				Map<String, MAT> cal = cals[camNo];

				
				// Rc_0 and Tc_0 are the averaged pose at frame Ino(1); every frame's pose is
				// derived from them by turning about Pcor and Ncor.
				MAT R0  = cal.get("Rc_0");         
				MAT T0  = cal.get("Tc_0");         

				MAT Pcor = cal.get("Pcor");        
				MAT Ncor = cal.get("Ncor");        
				double dTheta = MAT.scalar(cal.get("dtheta")); 
				MAT fc   = cal.get("fc");          
				double fc_x = MAT.scalar(fc.get(1));  
				double fc_y = MAT.scalar(fc.get(2));  
				MAT cc   = cal.get("cc");          
				double cc_x = MAT.scalar(cc.get(1));  
				double cc_y = MAT.scalar(cc.get(2));  
				MAT kc   = cal.get("kc");          
				MAT alpha_c = cal.get("alpha_c"); 
				// lplane holds the laser plane in camera coordinates as [normal; offset].
				MAT lplane = cal.get("lplane");  
				MAT Nlaser = lplane.get(MAT.range(1,3));
				double p_laser = lplane.gets(4);

				double i0 = cal.get("Ino").gets(1);
				// Camera 1's laser window offset is mirrored vertically.
				int laserOffsetY = (camNo==0)?
						LASER_IMAGE_OFFSET_Y : 
							(CALIB_IMAGE_HEIGHT - LASER_IMAGE_HEIGHT - LASER_IMAGE_OFFSET_Y);

				WhiteBalancer wb = new WhiteBalancer(cal, 1.0);

				String workDir = new File(dataDir).getCanonicalPath();

	
				int numImages = NUMBER_OF_FACE_IMAGES/2;
				frames:
				for (int i=0;i<numImages; i++) {
					boolean ok  = false;
					// Camera camNo owns every second frame: camera 0 the even numbers, camera 1
					// the odd ones.
					int imageNo = i*2 + camNo;

					if (tryThisFrame(imageNo)) { 
					
						// texture frames are not used for contour detection
						for (int n=0;n<ALL_TEXTURE_IMAGE_NUMBERS.length;n++) {
							if (imageNo==ALL_TEXTURE_IMAGE_NUMBERS[n]) {
								continue frames;
							}
						}
						
						String name = String.format("image%03d", imageNo);
						File file  = new File(dataDir + File.separator + name + ".raw");
						
						lprintf("  Contour detection: file '%s' ", file.getAbsolutePath());
						long starttime = System.currentTimeMillis();

						BufferedImage rawimage = readRawImage(file, LASER_IMAGE_WIDTH, LASER_IMAGE_HEIGHT);
						if (rawimage!=null && !m_canceled) {		

							BufferedImage debayered = bayerDemosaicAHD(rawimage); 
							writeImage(true,"debayered", name, debayered);
							BufferedImage whiteBalanced = wb.getWhiteBalancedImage(debayered); 
							writeImage(true,"whiteBalanced", name, whiteBalanced);
							BufferedImage segmented = 
								LaserDetector.segmentImage(whiteBalanced, MEASUREMENT_LASER_COLOR_THRESHOLD, MEASUREMENT_LASER_INTENSITY_THRESHOLD);
							writeImage(true,"segmented", name, segmented);
							BufferedImage filtered  = LaserDetector.medianFilterImage(segmented, 3);
							writeImage(true,"filtered", name, filtered);
	
							MAT XYF = LaserDetector.findLaserCenter(filtered, LASER_MIN_YPOS[camNo], LASER_MAX_YPOS[camNo], LASER_MAX_WIDTH);

							if (DEBUG){
								LaserDetector.markLaserCenter(XYF, segmented);
								writeImage(true,"laser",name,segmented);
							}

							// XYF rows 1 and 2 are column and row inside the laser window; adding
							// the offsets gives full-frame pixels that match the calibration's
							// intrinsics.
							MAT offs = MAT.zeros(MAT.size(XYF));
							offs.set(1, MAT.$, LASER_IMAGE_OFFSET_X);
							offs.set(2, MAT.$, laserOffsetY);
							XYF = XYF.plus(offs);

							// The result is used below as the normalized coordinates (x, y) of the
							// ray (x, y, 1) through each pixel.
							MAT XY = CalibrationToolkit.normalize_pixel(XYF.get(MAT.range(1,2),MAT.$), fc, cc, kc, alpha_c);

							// Example with i0 = 2 and 400 frames: frame 10 turns by 8 steps in the
							// normal direction and by 400 - 10 - 2 - 1 = 387 steps in reverse.
							double theta = dTheta*(imageNo - i0);
							if (!m_normalDir)
								theta = dTheta*(NUMBER_OF_FACE_IMAGES - imageNo - i0 - 1.0);

							MAT [] rotcam = rotateCamera(R0, T0, Pcor, Ncor, theta);
							MAT Rn = rotcam[0];
							MAT Tn = rotcam[1];

							MAT op = MAT.MAT(0,0,0).transp(); 


							MAT RnInv=null, planeNInCalib=null, camInCalib=null, corToPlaneDirPnt=null, camToPlaneDirPnt=null;

							// Precomputed once per frame: the laser plane normal in calibration
							// coordinates, the camera centre, and the points one normal away from
							// the camera and from the rotation centre.
							if (m_CenterLineFilter) {
								RnInv = MAT.inv(Rn);
								planeNInCalib = RnInv.times(Nlaser);
								camInCalib = CalibrationToolkit.toCalib(op, Rn, Tn); 
								corToPlaneDirPnt = (Pcor.plus(planeNInCalib));
								camToPlaneDirPnt = (camInCalib.plus(planeNInCalib));
							}

							int n = MAT.columns(XYF);
							for (int m=0; m<n; m++) {
								// Row 3 is non-zero only for columns where a laser centre was
								// found.
								if (XYF.gets(3, m+1) != 0) {

									double xp = XY.gets(1, m+1);
									double yp = XY.gets(2, m+1);
									MAT wp = MAT.MAT(xp, yp, 1).transp();
									
									// The hit of the pixel's ray with the laser plane in camera
									// coordinates; a null result skips the column.
									MAT P = CalibrationToolkit.linePlaneIntersection(wp, op, Nlaser, p_laser);
									if (P != null) {
										P = CalibrationToolkit.toCalib(P, Rn, Tn);
										
										// drop points that lie farther from the camera than the rotation center
										if (m_CenterLineFilter) { 
											// The test projects the camera centre and the rotation
											// centre along the plane normal onto the plane through
											// P, then compares, using x and z only, the squared
											// distance from the projected camera to P with that to
											// the projected centre. Example: 25 to the centre and
											// 36 to P drops P.
											double d = (-1)*MAT.scalar(MAT.dot(planeNInCalib, P));

											MAT camOnPlane = CalibrationToolkit.linePlaneIntersection(camToPlaneDirPnt, camInCalib, planeNInCalib, d);
											MAT PcenterOnPlane = CalibrationToolkit.linePlaneIntersection(corToPlaneDirPnt, Pcor, planeNInCalib, d);
											MAT camOnPlane2D = MAT.MAT(camOnPlane.gets(1,1), camOnPlane.gets(3,1)).transp();
											MAT PcenterOnPlane2D = MAT.MAT(PcenterOnPlane.gets(1,1), PcenterOnPlane.gets(3,1)).transp();
											MAT P2D = MAT.MAT(P.gets(1,1), P.gets(3,1)).transp();
											MAT distVec1 = (PcenterOnPlane2D.minus(camOnPlane2D));
											MAT distVec2 = (P2D.minus(camOnPlane2D));
											double squaredLen1 = distVec1.gets(1,1) * distVec1.gets(1,1) + 
										    			 distVec1.gets(2,1) * distVec1.gets(2,1);
											double squaredLen2 = distVec2.gets(1,1) * distVec2.gets(1,1) + 
													 distVec2.gets(2,1) * distVec2.gets(2,1);
									
											if( squaredLen2 > squaredLen1) 
												continue;
										}
							
										// Mw moves the point from calibration coordinates into the
										// world frame centred on the mean rotation centre.
										P = transform(Mw, P);

										int col   = imageNo/2;
										// Row m is the laser window column and col is the frame
										// pair: with 400 frames, frame 21 and laser column 5 give
										// index 10 + 5·200 = 1010.
										int index = col + m*(NUMBER_OF_FACE_IMAGES/2);

										// Stored through float, so coordinates keep single
										// precision.
										m_Mesh[index] = new Point3d((float)MAT.scalar(P.get(1)), 
													    (float)MAT.scalar(P.get(2)), 
													    (float)MAT.scalar(P.get(3)));	
										
									}
								}
							}
							laserProgress();
							lprintf("Took: "+(System.currentTimeMillis()-starttime));
							ok = true;
						} else {
							// A missing frame or a cancel ends this worker's loop.
							break frames;
						}
						if (ok) {
							lprintf("OK\n");
						} else {
							lprintf("Fail\n");
						}
					} 
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			m_contourDoneSignal.countDown();
		}
	}

	/**
	 * Demosaics, white-balances and undistorts frames of one camera into per-camera debug images,
	 * with no laser detection.
	 */
	public class LaserlessWorker implements Runnable {
		int camNo = 0;
		Map<String, MAT> cals[];

		String dataDir;

		String calFileName = null;
		Semaphore sem = null;

		Thread tc = null;
		int width = 0;
		int height = 0;

		/**
		 * The thread starts last, after camNo, the calibrations and dataDir are set.
		 */
		public LaserlessWorker(int cam, Map<String,MAT> [] _cals, String _dataDir) 
		{
			this.camNo = cam;
			this.cals = _cals;
			this.dataDir = _dataDir;
			tc = new Thread(this);
			tc.start();
		}

		public void run() 
		{
			Undistorter [] uds = new Undistorter[2];
			uds[0] = new Undistorter(cals[0]);
			uds[1] = new Undistorter(cals[1]);

			WhiteBalancer [] wbs = new WhiteBalancer[2];
			wbs[0] = new WhiteBalancer(cals[0], 1.0);
			wbs[1] = new WhiteBalancer(cals[1], 1.0);

			

			// Starts at camNo and steps by 2 up to frame 399, reading every frame itself without
			// claiming it through tryThisFrame.
			for (int i=camNo; i<400; i+=2) {
				try {
					int imageNo = i;
					
					String name = String.format("image%03d", imageNo);
					File file  = new File(dataDir + File.separator + name + ".raw");

					boolean ok = false;

					lprintf("  Image calibration: file '%s'\n", file.getAbsolutePath());
					BufferedImage image = null;
					image = readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
					
					if (image!=null && !m_canceled) {

						height = image.getHeight();
						width = image.getWidth();

						BufferedImage debayered = bayerDemosaicAHD(image);
						writeImage(true,"debayeredCam" + camNo, name, debayered);	
						BufferedImage whiteBalanced = wbs[camNo].getWhiteBalancedImage(debayered);
						writeImage(true,"whiteBalancedCam" + camNo, name, whiteBalanced);
						BufferedImage undistorted = uds[camNo].undistortImage(whiteBalanced, 1);
						writeImage(true,"undistortedCam" + camNo, name, undistorted);
						laserProgress();
						
					} else {
						lprintf("  Image calibration: ERROR: file '%s' NOT FOUND or calibration canceled",file.getAbsolutePath() );
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
			m_contourDoneSignal.countDown();
			m_contourDoneSignal.countDown();
		}
	}
    
    /**
     * Display window used by createSurface when OFF_SCREEN_HANG is false; displayCalibResults
     * assigns it.
     */
    public Debug3D Debug3D_2 = null;

    /**
     * Needs both calibration files in calDir. Builds the two per-camera point grids with
     * ContourWorker threads, clips them and writes mesh-cam-0 and mesh-cam-1, then reads them
     * back, so a run with m_skipCreateSurface starts from the same files. It then resamples both
     * into the final mesh, remaps and blends the texture frames and writes the output through
     * FileCreator.
     */
    public void createSurface(String calDir, String dataDir, String resDir, boolean skipcheck) 
            throws Exception
    {
        Map<String, MAT>[] cals = new Map[] { 
            MAT.load(calFileName(calDir, 0)),
            MAT.load(calFileName(calDir, 1)),
        };
        
        if (!m_skipCreateSurface)
        {
            cleanResultDir(resDir, skipcheck);
            openLog(resDir);

            lprintf("Creating surface model\n");

                     // World frame: origin at the mean rotation centre of both cameras, Z along
                     // the mean of their axes.
                     MAT Mw=toWorldMAT(cals);
            int cpuCount=Runtime.getRuntime().availableProcessors();
            // Use at least two threads so each of the two cameras gets threadCount/2 ≥ 1 workers.
            // An odd count, e.g. 5, is rounded down to 4 so the latch matches the 2×2 workers.
            int threadCount=Math.max(2, cpuCount - cpuCount % 2);
            m_contourDoneSignal = new CountDownLatch(threadCount);

            // One grid per camera, laser window width times frames per camera, e.g. 752·200 =
            // 150400 entries.
            Point3d[] meshCam0 = new Point3d[LASER_IMAGE_WIDTH*NUMBER_OF_FACE_IMAGES/2];
            Point3d[] meshCam1 = new Point3d[LASER_IMAGE_WIDTH*NUMBER_OF_FACE_IMAGES/2];
            Point3d[][] meshes = new Point3d[][] { meshCam0, meshCam1 };
            m_reservednumbers = new boolean[NUMBER_OF_FACE_IMAGES];
            calcProgressTicks();

            ContourWorker workers[] = new ContourWorker[threadCount];
            // Each camera gets threadCount/2 workers writing into that camera's grid; every worker
            // counts the latch down once, so await returns when all of them have finished.
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < threadCount / 2; j++) {
                    workers[i] = new ContourWorker(i, j, threadCount/2, cals, Mw, dataDir, meshes[i]);
                    lprintf("Creating Worker, wait for " + threadCount + " threads");
                }
            }

            try {
                m_contourDoneSignal.await();
                lprintf("All Contour threads finished");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A canceled scan writes no surface from the contours found so far.
            if (m_canceled) {
                closeLog();
                return;
            }

            // Clipping nulls points outside the clip box and ring before the grids are saved.
            clipToVolume(meshCam0);
            writeMesh(false, null, "mesh-cam-0", meshCam0, LASER_IMAGE_WIDTH);           
            clipToVolume(meshCam1);
            writeMesh(false, null, "mesh-cam-1", meshCam1, LASER_IMAGE_WIDTH);
        }
        else
        {
            openLog(resDir);
        }        

        lprintf(" Meshing surface point clouds\n");
        // Reading back gives both branches the same input.
        Point3d[] mesh1 = readMesh(false, null, "mesh-cam-0");
        Point3d[] mesh2 = readMesh(false, null, "mesh-cam-1");
        PointCloudMesher mesher = new PointCloudMesher(
            FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT, PATTERN_SQUARE_SIZE);
        mesher.resample(mesh1);
        mesher.resample(mesh2);
        Point3d[] mesh = mesher.getMesh(3);
        writeMesh(false, null, "mesh-final", mesh, FINAL_MESH_WIDTH);

        lprintf(" Creating surface texture\n");
        m_progress = 95.;

        // Create polar texture map

        double minAngle = mesher.getMinAngle();
        double maxAngle = mesher.getMaxAngle();
        // Splits the final mesh columns between the two sides of the angular range, then each side
        // into a central sector up to 75 degrees and two outer sectors. Example: W = 100, min -1.2
        // and max 1.6 rad give ratio 0.4286, right = 43 and left = 57; sec3 = 1.309/1.6·57,
        // rounded to 47, sec2 = 5 and sec1 = 5; on the right sec4 = 43 and sec5 = sec6 = 0.
        double ratio = Math.abs(minAngle)/(Math.abs(maxAngle)+Math.abs(minAngle));
        int right = (int) (ratio * FINAL_MESH_WIDTH + 0.5);
        int left = FINAL_MESH_WIDTH - right;
        System.out.println("right: "+right+" left: "+left);
        
        int sec3 = (int) (Math.min(Math.abs(maxAngle), Math.toRadians(75)) 
            / Math.abs(maxAngle) * left + 0.5);
        int sec2 = (left - sec3) / 2;
        int sec1 = left - sec2 - sec3;
        
        int sec4 = (int) (Math.min(Math.abs(minAngle), Math.toRadians(75)) 
            / Math.abs(minAngle) * right + 0.5);
        int sec5 = (right - sec4) / 2;
        int sec6 = right - sec5 - sec4;
        
        System.out.println("sec1: "+sec1+" sec2: "+sec2+" sec3: "+sec3+" sec4: "+sec4+" sec5: "+sec5+" sec6: "+sec6);
        // Blend map for blending all image

        int nn = TEXTURE_IMAGES_NUMEBRS.length;
        int sectorWidth = FINAL_MESH_WIDTH/nn;
        int blendZone = 10;
        // Half-width of the blend at each sector boundary, as a fraction of a neighbouring sector;
        // entry 0 stays 0 since the first image starts at column 0.
        int blendZones[] = new int[]  { 0,
                                        sec2/3, (int)(sec3 * 0.25), (int)(sec3 * 0.1), 
                                        (int)(sec4 * 0.25), sec5/3 };
        System.out.println("nn: "+nn);
        // Left edge of each sector as a running sum; the example above gives 0, 5, 10, 57, 100,
        // 100, 100, 100.
        int offsets[] = new int[] {0, sec1, sec1+sec2, sec1+sec2+sec3, sec1+sec2+sec3+sec4, 
            sec1+sec2+sec3+sec4+sec5, sec1+sec2+sec3+sec4+sec5+sec6,
                sec1+sec2+sec3+sec4+sec5+sec6 };

        BufferedImage images[] = new BufferedImage[nn];
        int pblTemp = FINAL_MESH_WIDTH;
        int pbrTemp = pblTemp;

        // Walks the boundaries from last to first, keeping the previous left blend edge, and
        // narrows a blend zone whose right edge would cross it.
        for (int i = nn - 1; i >= 0; i--)
        {
            int bl = (i > 0) ? (offsets[i]-blendZones[i]) : 0;
            int br = (i > 0) ? (offsets[i]+blendZones[i]) : 0;
            if(br > FINAL_MESH_WIDTH)
                br = FINAL_MESH_WIDTH;
            
            if (bl < 0) bl = 0;
            if (pblTemp < br)
            {
                blendZones[i] -= br - pblTemp;
                blendZones[nn-i] -= br - pblTemp;
            }
            pblTemp = bl;
            pbrTemp = br;
        }

        int n=FINAL_MESH_WIDTH;
        int b = n/32;
        int pbl = FINAL_MESH_WIDTH;
        int pbr = pbl;
        WhiteBalancer[] wbs = new WhiteBalancer[2];
        wbs[0] = new WhiteBalancer(cals[0], TEXTURE_TEMP);
        wbs[1] = new WhiteBalancer(cals[1], TEXTURE_TEMP);

        // Images go from last to first, so pbl and pbr hold the blend range of the boundary to the
        // right: image i fades in over [bl, br) and out over [pbl, pbr). Image 0 has bl = br = 0
        // and is opaque from column 0.
        for (int i = nn-1; i >= 0; i--)
        {
            try
            {
                int bl = (i > 0) ? (offsets[i]-blendZones[i]) : 0;
                int br = (i > 0) ? (offsets[i]+blendZones[i]) : 0;
                if(br > FINAL_MESH_WIDTH)
                    br = FINAL_MESH_WIDTH;
                if (bl < 0) bl = 0;

                int imageNo = TEXTURE_IMAGES_NUMEBRS[i];
                // Reverse scans take the mirrored list entry and then its neighbour of the other
                // parity, staying within the frame count: 271 becomes 270 and 298 becomes 299.
                if(!m_normalDir)
                {
                	System.out.println("backwards direction");
                	imageNo=TEXTURE_IMAGES_NUMEBRS[nn-i-1];

                	if(imageNo%2==0)
                	{
                		if(imageNo<NUMBER_OF_FACE_IMAGES-1)
                		{
                			imageNo++;
                		}
                	}
                	else
                	{
                		if(imageNo>0)
                		{
                			imageNo--;
                		}
                	}
                }
                
                File file = new File(dataDir + File.separator +
                    String.format("image%03d.raw", imageNo));
                System.out.println(" Remapping image '" + 
                    file.getAbsolutePath() + "'");
                BufferedImage rawimage = readRawImage(
                    file, TEXTURE_IMAGE_WIDTH, TEXTURE_IMAGE_HEIGHT);
                
                // A missing frame or a cancel ends createSurface here, before any texture or
                // output file is written.
                if (rawimage == null || m_canceled)
                {
                	return;
                }
                
                BufferedImage debayered = bayerDemosaicAHD(rawimage);
                // Frame parity picks the camera, as in the contour workers.
                WhiteBalancer wb = wbs[imageNo&1];
                BufferedImage src = wb.getWhiteBalancedImage(debayered);

                System.out.println(" bl:" + bl + " br:" + br + " pbl:" + pbl + " pbr:" + pbr);
                // numBands 4 sets the height of the remapped image through bandSize.
                images[i]=createRemappedImage(src, cals, dataDir, TEXTURE_IMAGES_NUMEBRS[i], 
                    4, bl, br, pbl, pbr, mesh, FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT, m_normalDir);

                writeImage(false, "remapped", String.format("image%03d", imageNo), images[i]);
                pbl = bl;
                pbr = br;
                ledProgress();
            }
            catch(Exception e)
            {
                e.printStackTrace(m_Log);
            }
        }

        // Matches every image's brightness to image 2 before blending.
        images = autoAdjustBrightness(images);
        
        BufferedImage img = sumImage(images);
        if (USE_TEXTURE_LEVELS_ADJUSTMENT)
        {
            img = convertImage(applyLevels(convertImage(img, BufferedImage.TYPE_3BYTE_BGR),TEXTURE_LEVEL_MIN,TEXTURE_LEVEL_MAX,TEXTURE_GAMMA), BufferedImage.TYPE_INT_RGB);
        }
        if (USE_TEXTURE_AUTOLEVELS_ADJUSTMENT)
        {
            // Three steps: stretch the top with the max percentage, apply the fixed levels and
            // gamma, then stretch the bottom with the min percentage.
            img=applyLevelsPct(convertImage(img, BufferedImage.TYPE_3BYTE_BGR),0.,TEXTURE_LEVEL_MAX_PCT);
            img = applyLevels(img,TEXTURE_LEVEL_MIN,TEXTURE_LEVEL_MAX,TEXTURE_GAMMA);
            img=convertImage(applyLevelsPct(img,TEXTURE_LEVEL_MIN_PCT,100.), BufferedImage.TYPE_INT_RGB);
        }
        writeImage(false, null, "sumimage", img);
        ledProgress();

        BufferedImage thumbImg=null;
        if (!OFF_SCREEN_HANG) {
            
            GeometryInfo gi = Debug3D_2.createMesh(mesh, 
                FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT, true);
            Debug3D_2.createShape(true, Color.BLUE, img, gi);
            
        } else {
            String filenamesrc = resDir + File.separator + "sumimage.png";
            String filenamedst = resDir + File.separator + "thumbnail.png";
            FileChannel src = new FileInputStream(filenamesrc).getChannel();
            FileChannel dst = new FileOutputStream(filenamedst).getChannel();
            src.transferTo(0, src.size(), dst);
            src.close();
            dst.close();
            thumbImg=ImageIO.read(new File(filenamedst));
        }

        // mesh is usually returned in vrml units and Proface would
        // prefer mm

        if (!m_normalDir)
		{
			 // rotate up and down faces so x is horizontal
			 // x slightly off from horizontal occasionally
			 
			 Matrix4d rotZ=new Matrix4d();
			 rotZ.rotZ(Math.toRadians(m_ProMaxAngleError));
			 for(Point3d p : mesh) if (p!=null) rotZ.transform(p);
		}

        // Mesh back from squares to output units, e.g. 2.5 squares become 22.5.
        for(Point3d p : mesh)
            if (p != null) p.scale(PATTERN_SQUARE_SIZE);
        
		FileCreator fc=new FileCreator(m_Log);

		// ProMax offsets between the face scanner and x-ray positions

		double dX=m_ProMaxProFacePosX-m_ProMaxXrayPosX;
		double dY=m_ProMaxProFacePosY-m_ProMaxXrayPosY;
		double dZ=m_ProMaxProFacePosZ-m_ProMaxXrayPosZ;
		lprintf("offset x %3.5f\n",dX);
		lprintf("offset y %3.5f\n",dY);
		lprintf("offset z %3.5f\n",dZ);
		
		// The face-minus-x-ray difference is expressed along the overlay axes and added to the
		// CBVT translation. Example: with m_ProMaxXVec = (0, 1, 0), a dX of 3 adds 3 to offsetY
		// instead of offsetX.
		double offsetX=m_CBVTOffsetTx+
			dX*m_ProMaxXVec.x+
			dY*m_ProMaxYVec.x+
			dZ*m_ProMaxZVec.x;
		double offsetY=m_CBVTOffsetTy+
			dX*m_ProMaxXVec.y+
			dY*m_ProMaxYVec.y+
			dZ*m_ProMaxZVec.y;
		double offsetZ=m_CBVTOffsetTz+
			dX*m_ProMaxXVec.z+
			dY*m_ProMaxYVec.z+
			dZ*m_ProMaxZVec.z;

		fc.writeFile(
			resDir + File.separator + "proface.pro",
			img,
			thumbImg,
			FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT, mesh,
			offsetX, offsetY, offsetZ,
			m_CBVTOffsetRx, m_CBVTOffsetRy, m_CBVTOffsetRz,
			m_ProMaxProFacePosX,m_ProMaxProFacePosY,m_ProMaxProFacePosZ,
			m_ProMaxXrayPosX,m_ProMaxXrayPosY,m_ProMaxXrayPosZ,
			m_SerialNumber
			);

        closeLog();
        // Marks completion only after the output file is written.
        m_progress=100.;
    }

    /////////////////////////////////////////////////////////////////////////

    private BufferedImage[] autoAdjustBrightness(BufferedImage[] src)
    {
        // Evens out brightness against image 2: each image's mean over non-transparent pixels in
        // its middle third of rows sets gain = mean[2] / mean[k], raised by 1.2 for images 1 and
        // 4, and every pixel's colour is scaled and capped at 255 with alpha kept. Example: means
        // 120 and 100 give gain 1.2, so a channel of 220 becomes 255. The array needs index 2
        // non-null and all images the size of the first non-null one.
        int n = src.length;

        int rows = 0;
        int cols = 0;

        BufferedImage[] images = new BufferedImage[n];

        for (int k = 0; k < n; k++)
        {
            if (src[k] == null)
            {
                continue;
            }

            rows = src[k].getHeight();
            cols = src[k].getWidth();
            break;
        }
        System.out.println("cols: "+cols);

        double[] brightness = new double[n];
        int[] pixelCounts = new int[n];

        for (int k = 0; k < n; k++)
        {
            if (src[k] == null)
            {
                continue;
            }

            images[k] = new BufferedImage(cols, rows, BufferedImage.TYPE_4BYTE_ABGR); 

            for(int i = rows/3; i < 2*rows/3; i++)
            {                
                for(int j = 0; j < cols; j++)
                {

                    double a = 0, r = 0, g = 0, b = 0;

                    // Extracting pixel value
                    int v = src[k].getRGB(j ,i);

                     // Extract alpha component, skip transparent pixels
                    a = (v >> 24 & 0xff);
                    if (a==0.) continue;

                     // Extract red color component
                    r = (int)((v >> 16 & 0xff) + 0.5);
                    brightness[k] += r;

                     // Extract green color component
                    g = (int)((v >> 8 & 0xff) + 0.5);
                    brightness[k] += g;

                     // Extract blue color component
                    b = (int)((v >> 0 & 0xff) + 0.5);
                    brightness[k] += b;

                    ++pixelCounts[k];
                }
            }
            brightness[k] /= 3.0D * pixelCounts[k];
        }

        for (int k = 0; k < n; k++)
        {
            if (src[k] == null)
            {
                continue;
            }

            double gain = brightness[2] / brightness[k];

            if ((k == 1) || (k == 4))
                gain *= 1.2D;

            for(int i = 0; i < rows; i++)
            {
                for(int j = 0; j < cols; j++)
                {

                    int a = 0, r = 0, g = 0, b = 0;

                    // Extracting pixel value
                    int v = src[k].getRGB(j ,i);
                    a = (v >> 24 & 0xff);
                    r = (int)(gain * (v >> 16 & 0xff));
                    g = (int)(gain * (v >> 8 & 0xff));
                    b = (int)(gain * (v >> 0 & 0xff));

                    if (r > 255) r = 255;
                    if (g > 255) g = 255;
                    if (b > 255) b = 255;

                      int nv = ((a & 0xff) << 24) + ((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff);
                      images[k].setRGB(j, i, nv);
                }
            }

        }
        return images;
    }
    
    /**
     * Nulls every point outside the CLIP_* box or outside the ring between CLIP_RADIUS_MIN and
     * CLIP_RADIUS_MAX around (CLIP_CENTER_X, CLIP_CENTER_Y) in x and y. Example: (1, -2, 0) lies 1
     * square from the centre (0, -2), inside the inner radius 2, so it is removed.
     */
    private void clipToVolume(Point3d[] mesh)
    {
        int cnt=0;
        for (int i = 0; i < mesh.length; i++)
        {
            Point3d p=mesh[i];
            // Each entry is cleared first and restored only when every test passes.
            mesh[i] = null;
            if (p == null) continue;
            if (p.x < CLIP_X_MIN) continue;
            if (p.x > CLIP_X_MAX) continue;
            if (p.y < CLIP_Y_MIN) continue;
            if (p.y > CLIP_Y_MAX) continue;
            if (p.z < CLIP_Z_MIN) continue;
            if (p.z > CLIP_Z_MAX) continue;
            double x = p.x-CLIP_CENTER_X;
            double y = p.y-CLIP_CENTER_Y;
            double rsqr = x*x+y*y;
            if (rsqr < (CLIP_RADIUS_MIN*CLIP_RADIUS_MIN)) continue;
            if (rsqr > (CLIP_RADIUS_MAX*CLIP_RADIUS_MAX)) continue;
            cnt++;
            mesh[i]=p;
        }
    }

    /**
     * Linear blend: t = 0 gives from and t = 1 gives to.
     */
    private static Point3d interpolate(Point3d from, Point3d to, double t) {
        double dx = to.x-from.x, dy = to.y-from.y, dz = to.z-from.z;
        return new Point3d(dx*t+from.x, dy*t+from.y, dz*t+from.z);
    }
    
    /**
     * Bilinear: r blends along c00 to c10 and along c01 to c11, s between the two results.
     */
    private static Point3d interpolate(
        Point3d c00, Point3d c01, Point3d c10, Point3d c11, double r, double s) {
        Point3d lower=interpolate(c00, c10, r);
        Point3d upper=interpolate(c01, c11, r);
        return interpolate(lower, upper, s);
    }

  /**
   * Remap the camera image.
   */
  private BufferedImage createRemappedImage(
      BufferedImage src,
      Map<String, MAT>[] cals, String dataDir, int imageNo, int numBands,
      int x0, int x1, int x2, int x3,
      Point3d[] surface, int rows, int cols, boolean normalDir) {

    // load the calibration
    Map<String, MAT> cal;
    // Renders one texture frame onto the mesh grid: each cell is split into osf by osf sub-points,
    // each projected through the frame's pose and lens model into the source image, and output
    // pixel (j·osf + s, i·osf + r) takes the colour found there. Alpha comes from the blend ramp
    // x0 to x3 and a fade near the source edges. The camera is picked by frame parity, and the
    // inverse world matrix takes mesh points back to calibration coordinates.
    cal = cals[imageNo & 1];

    // compute the world transformation matrix
    MAT M = MAT.inv( toWorldMAT(cals) );

    // load the camera calibration internals kc, fc, cc
    MAT R0 = cal.get("R");
    MAT T0 = cal.get("T");
    MAT kc = cal.get("kc");
    MAT fc = cal.get("fc");
    MAT cc = cal.get("cc");
    
    MAT Pcor = cals[0].get("Pcor");
    MAT Ncor = cals[0].get("Ncor");

    // get i_0 for the camera
    double i0 = cal.get("Ino").gets(1);
    
    // shift i0 by one image for the reverse direction
    if (!normalDir)
      i0 = i0 + 1;

    // use Rc_0 and Tc_0 as the starting point
    R0 = cal.get("Rc_0");
    T0 = cal.get("Tc_0");
    double dTheta = MAT.scalar(cals[0].get("dtheta"));
    // The frame's angle counts from i0 as in ContourWorker.
    double theta = dTheta * (imageNo - i0);

    MAT[] rotcam = rotateCamera(R0, T0, Pcor, Ncor, theta);
    MAT R = rotcam[0];
    MAT T = rotcam[1];
    
    int lo = x0;
    int hi = x3;
    
    // Oversampling factor; for a 100 by 100 mesh it is (752/100 + 752/100)/2 + 2 = (7 + 7)/2 + 2 =
    // 9.
    int osf = ((752 / rows) + (752 / cols)) / 2 + 2;
    lo = x0;
    // hi stays at most cols - 1 because each cell also reads column j + 1.
    hi = Math.min(cols - 1, x3);

    // The blend columns are scaled to output pixels, e.g. column 5 becomes pixel 45 with osf 9.
    x0 *= osf;
    x1 *= osf;
    x2 *= osf;
    x3 *= osf;
    
    // Rounds cols up to a multiple of numBands: 100 and 4 give 25 per band, so with osf 9 the
    // image is 900 by 900.
    int bandSize = (cols + numBands - 1) / numBands;
    BufferedImage img = new BufferedImage(rows * osf, numBands * bandSize * osf, BufferedImage.TYPE_4BYTE_ABGR);
    int imgh = img.getHeight();
    int imgw = img.getWidth();

    try {

      int srch = src.getHeight();
      int srcw = src.getWidth();
      
      // start mapping
      for (int j = lo; j < hi; j++)
        for (int i = 0; i < rows - 1; i++) {
          // Grid entries are row-major with cols per row; a cell with any null corner is left
          // transparent.
          Point3d p00 = surface[(i + 0) * cols + (j + 0)];
          Point3d p01 = surface[(i + 0) * cols + (j + 1)];
          Point3d p10 = surface[(i + 1) * cols + (j + 0)];
          Point3d p11 = surface[(i + 1) * cols + (j + 1)];
          
          if (p00 == null || p01 == null || p10 == null || p11 == null)
            continue;
                
          for (int r = 0; r < osf; r++)
            for (int s = 0; s < osf; s++) {

            // P0
            Point3d p = interpolate(p00, p01, p10, p11, (double) r / osf, (double) s / osf);
            MAT P = MAT.MAT(p.x, p.y, p.z).transp();
  
            P = transform(M, P); // assume right frame of reference
  
            MAT Xc = R.times(P).plus(T);
  
            double xn = Xc.gets(1) / Xc.gets(3); // focal length is unity
            double yn = Xc.gets(2) / Xc.gets(3);
            
            double r2 = xn * xn + yn * yn;
            double r4 = r2 * r2;
            
            // distort
            double xx = xn * (1 + kc.gets(1) * r2 + kc.gets(2) * r4) + 2 * kc.gets(3) * xn * yn + kc.gets(4) * (r2 + 2 * xn * xn);
            // Same radial and tangential distortion terms as getWhiteBalanceValues.
            double yy = yn * (1 + kc.gets(1) * r2 + kc.gets(2) * r4) + kc.gets(3) * (r2 + 2 * yn * yn) + 2 * kc.gets(4) * xn * yn;
  
            // image pixel
            double wx = fc.gets(1) * xx + cc.gets(1);
            double wy = fc.gets(2) * yy + cc.gets(2);
            
            // transfer the pixel value
            int ty = i * osf + r;
            int tx = j * osf + s;
  
            // alpha
            double f = 0;
            // Alpha ramp: f rises linearly from 0 at x0 to 1 at x1, stays 1 up to x2 and falls to
            // 0 at x3; outside [x0, x3) it is 0. Example: x0 = 45 and x1 = 63 give f = 0.5 at tx =
            // 54. When x0 equals x1 the rising branch cannot be reached, so its division never
            // sees zero.
            if (tx >= x0 && tx < x3)
              if (tx < x1)
                f = (double) (tx - x0) / (x1 - x0);
              else if (tx > x2)
                f = (double) (x3 - tx) / (x3 - x2);
              else
                f = 1;
            
            int nv;
            // Projections outside the source write a transparent black pixel, which sumImage then
            // ignores.
            if (wx < 0 || wy < 0 || wx >= srcw || wy >= srch) {
              nv = 0;
              if (tx >= 0 && tx < imgw && ty >= 0 && ty < imgh)
                img.setRGB(tx, ty, nv);
              continue;
            }
            
            // Alpha falls linearly over the outer 100 source pixels at each edge: a point at wx =
            // 50 keeps half its alpha.
            double fadingBorderWidth = 100;
            if (wx < fadingBorderWidth)
              f *= wx / fadingBorderWidth;
            
            if (wy < fadingBorderWidth)
              f *= wy / fadingBorderWidth;
            
            if (wx >= srcw - fadingBorderWidth)
              f *= (srcw - wx) / fadingBorderWidth;
            
            if (wy >= srch - fadingBorderWidth)
              f *= (srch - wy) / fadingBorderWidth;
            
            // The four surrounding source pixels, clamped to the image, are blended by their
            // distance to the projected position.
            int lowWX = (int)Math.floor(wx);
            int highWX = (int)Math.ceil(wx);
            int lowWY = (int)Math.floor(wy);
            int highWY = (int)Math.ceil(wy);
            if (lowWX < 0)
              lowWX = 0;
            if (lowWY < 0)
              lowWY = 0;
            if (highWX >= srcw)
              highWX = srcw - 1;
            if (highWY >= srch)
              highWY = srch - 1;
            int v_lowWX_lowWY = src.getRGB(lowWX, lowWY);
            int v_highWX_lowWY = src.getRGB(highWX, lowWY);
            int v_lowWX_highWY = src.getRGB(lowWX, highWY);
            int v_highWX_highWY = src.getRGB(highWX, highWY);
            
            int rv = (int)(((((v_lowWX_lowWY >> 16) & 0xff)) * (highWX - wx) * (highWY - wy)) + 
                             ((((v_highWX_lowWY >> 16) & 0xff)) * (wx - lowWX) * (highWY - wy)) +
                             ((((v_lowWX_highWY >> 16) & 0xff)) * (highWX - wx) * (wy - lowWY)) +
                             ((((v_highWX_highWY >> 16) & 0xff)) * (wx - lowWX) * (wy - lowWY)));
            int gv = (int)(((((v_lowWX_lowWY >> 8) & 0xff)) * (highWX - wx) * (highWY - wy)) + 
                             ((((v_highWX_lowWY >> 8) & 0xff)) * (wx - lowWX) * (highWY - wy)) +
                             ((((v_lowWX_highWY >> 8) & 0xff)) * (highWX - wx) * (wy - lowWY)) +
                             ((((v_highWX_highWY >> 8) & 0xff)) * (wx - lowWX) * (wy - lowWY)));
            int bv = (int)(((((v_lowWX_lowWY >> 0) & 0xff)) * (highWX - wx) * (highWY - wy)) + 
                             ((((v_highWX_lowWY >> 0) & 0xff)) * (wx - lowWX) * (highWY - wy)) +
                             ((((v_lowWX_highWY >> 0) & 0xff)) * (highWX - wx) * (wy - lowWY)) +
                             ((((v_highWX_highWY >> 0) & 0xff)) * (wx - lowWX) * (wy - lowWY)));
            // f from 0 to 1 becomes the alpha byte.
            int av = (int) (f * 255);
            
            rv = Math.min(255, rv);
            gv = Math.min(255, gv);
            bv = Math.min(255, bv);
            nv = (av << 24) + (rv << 16) + (gv << 8) + bv;
            // image bound check
            if (tx >= 0 && tx < imgw && ty >= 0 && ty < imgh)
              img.setRGB(tx, ty, nv);
            
          }
        }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return img;
  }

  /**
   * Sum input images.  Pixels are blended by their alpha values.
   * 
   * @param src is an array of input images
   * @return a non-alpha image
   */
  public BufferedImage sumImage(BufferedImage ... src) {
    
    // check the dimensions
    int n = src.length;
    // Output size is taken from the first non-null image.
    int rows = 0;
    int cols = 0;
    for (int k = 0; k < n; k++)
      if (src[k] != null) {
        rows = src[k].getHeight();
        cols = src[k].getWidth();
        break;
      }

    // prep
    BufferedImage image = new BufferedImage(cols, rows, BufferedImage.TYPE_INT_RGB);
    
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < cols; j++) {
        int v, nv; 

        // count
        double alpha = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        int count = 0;
        int lastband = 0;
        double alphaSum = 0;
        // First pass: alpha sum over all layers and how many layers are non-transparent at this
        // pixel.
        for (int k = 0; k < n; k++)
          if (src[k] != null) {
            v = src[k].getRGB(j, i);
            alpha = (v >> 24) & 0xff;
            if (alpha != 0) {
              count++;
              lastband = k;
            }
            alphaSum += alpha;
          }

        for (int k = 0; k < n; k++)
          if (src[k] != null) {
            v = src[k].getRGB(j, i);
            // A pixel covered by a single layer takes it at full weight; otherwise each alpha is a
            // weight, scaled up when the alphas sum to less than 255. Example: two layers with
            // alpha 60 sum to 120, so each weight is 60/255 · 255/120 = 0.5.
            if (count == 1 && k == lastband)
              alpha = 1;
            else {
              alpha = ((v >> 24) & 0xff) / 255.0;
            
              if (alphaSum < 255 && alphaSum > 0)
                alpha *= 255.0 / alphaSum;
            }
              
            r += (int) (alpha * ((v >> 16) & 0xff) + 0.5);
            g += (int) (alpha * ((v >>  8) & 0xff) + 0.5);
            b += (int) (alpha * ((v >>  0) & 0xff) + 0.5);
          }
        
        // check
        if (r > 255) r = 255;
        // Alphas summing above 255 are not scaled down, so channel sums can exceed 255 and are
        // capped here.
        if (g > 255) g = 255;
        if (b > 255) b = 255;
        
        // new pixel value
        nv = (((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff));
        image.setRGB(j, i, nv);
      }
    
    return image;
  }

  /**
   * Load and display a surface.
   */
  private void displaySurface(String resultDir, boolean combined, boolean texture, boolean fill) throws Exception {
    // Opens a new Debug3D window on every call; setting m_ResultDir makes readImage and readMesh
    // look in resultDir. combined shows the final mesh, otherwise both camera grids of
    // LASER_IMAGE_WIDTH by frames/2, each optionally textured with sumimage.
    Debug3D D = new Debug3D();
    D.setVisible(true);
    m_ResultDir = resultDir;
      
    BufferedImage img = readImage(false, null, "sumimage");
    
    if (!combined) {
      
      // cam-0
      Point3d[] mesh0 = readMesh(false, null, "mesh-cam-0");
      D.addMesh(fill, Color.red, texture ? img : null, mesh0, LASER_IMAGE_WIDTH, NUMBER_OF_FACE_IMAGES / 2);

      // cam-1
      Point3d[] mesh1 = readMesh(false, null, "mesh-cam-1");
      D.addMesh(fill, Color.green, texture ? img : null, mesh1, LASER_IMAGE_WIDTH, NUMBER_OF_FACE_IMAGES / 2);
      
    } else {
      
      // final
      Point3d[] mesh = readMesh(false, null, "mesh-final");
      D.addMesh(fill, Color.pink, texture ? img : null, mesh, FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT);

    }

  }

  /**
   * Apply a homogeneous 4x4 transformation to a 3D point.
   */
  public MAT transform(MAT M, MAT P) {
    // Appends 1, multiplies and divides by the fourth component, which stays 1 for the rigid
    // transforms used here.
    MAT Pt = M.times(MAT.MAT(P, MAT.$, 1));
    return Pt.get(MAT.range(1, 3)).times(1.0 / Pt.gets(4));
  }

  /**
   * The matrix converting between world and camera frames.
   * 
   * @param cals is the calibration result.
   * @return the matrix.
   */
  public MAT toWorldMAT(Map<String, MAT>[] cals) {
    return toWorldMAT(
        cals[0].get("Pcor"), cals[0].get("Ncor"), 
        cals[1].get("Pcor"), cals[1].get("Ncor"));
  }

  /**
   * Origin at the mean of both rotation centres, Z along the mean of both axes. The rotation
   * vector is cross(Z, N) scaled by the angle acos(Z·N) and handed to
   * CalibrationToolkit.rodrigues; M2·M1 first moves Protc to the origin and then rotates. Example:
   * an axis of (0, 0, 1) gives a zero rotation vector.
   */
  private MAT toWorldMAT(MAT Pcor0, MAT Ncor0, MAT Pcor1, MAT Ncor1) {

    // find the rotation center
    MAT Protc = Pcor0.plus(Pcor1).times(.5);
    MAT Nrotaxis = Ncor0.plus(Ncor1).times(.5);    
    
    // M takes the scene to the world frame with origin at Protc and Z axis along Nrotaxis
    MAT Zaxis = MAT.MAT(0, 0, 1).transp();
    MAT V = MAT.cross(Zaxis, Nrotaxis).times(MAT.acos(MAT.scalar(MAT.dot(Zaxis, Nrotaxis))));
    MAT Rzalign = CalibrationToolkit.rodrigues(V);
    
    MAT M1 = MAT.eye(4); M1.set(MAT.range(1, 3), 4, Protc.times(-1));
    MAT M2 = MAT.eye(4); M2.set(MAT.range(1, 3), MAT.range(1, 3), Rzalign);
    return M2.times(M1);
  }

  /**
   * Values of the constructor's action argument: surface only, calibration only, or both.
   */
  public static final int    FACE_ACTION_NORMAL =        0;
  public static final int     FACE_ACTION_CALIB =        1;
  public static final int      FACE_ACTION_BOTH =        2;

  /**
   * Draws each camera's rotation centre and axis, the camera positions of all calibration images,
   * the reference pose Rc_0 in blue, the laser plane with a grid, and a point per laser frame, all
   * in the world frame. It returns the same mismatch as calculateCalibrationError: over 121 lines
   * parallel to X through (·, i, j), i from 0 to 10 and j from -5 to 5, the sum of |x| differences
   * between the two laser-plane hits. Example: planes at x = 0.10 and x = 0.12 give 121 · 0.02 =
   * 2.42.
   */
  public double displayCalibResults(String calDir) throws Exception {
    Debug3D D = new Debug3D();
    D.setVisible(true);
    Debug3D_2 = D;
    m_ResultDir = calDir;

    Map<String, MAT>[] cals = new Map[] {
        MAT.load(calFileName(calDir, 0)),
        MAT.load(calFileName(calDir, 1))};

    MAT M = toWorldMAT(cals);
    
    MAT N_cam0 = null;
    double p_cam0 = 0;
    
    MAT N_cam1 = null;
    double p_cam1 = 0;
    
    // display camera position and directions as well as line axis
    for (int camNo = 0; camNo < 2; camNo++) {
      Color c = camNo == 0 ? Color.red : Color.green;

      Map<String, MAT> cal = cals[camNo];
      MAT Pcor = cal.get("Pcor");
      MAT Ncor = cal.get("Ncor");
      
      // calibration point
      D.addSphere(c, transform(M, Pcor), .1);
      
      // laser line axis
      D.addArrow(c,
          transform(M, Pcor),
          transform(M, Pcor.plus(Ncor.times(Integer.valueOf(2)))));
      
      // camera calibration positions
      int nima = MAT.iscalar(cal.get("n_ima"));
      for (int i = 1; i <= nima; i++) {
        MAT R = cal.get("Rc_" + i);
        MAT T = cal.get("Tc_" + i);
        
        MAT P0 = CalibrationToolkit.toCalib(MAT.MAT(0, 0, 0).transp(), R, T);
        MAT P1 = CalibrationToolkit.toCalib(MAT.MAT(0, 0, 2).transp(), R, T);
        D.addArrow(c, transform(M, P0), transform(M, P1));
      }

      MAT R = cal.get("Rc_0");
      MAT T = cal.get("Tc_0");
      MAT P0a = CalibrationToolkit.toCalib(MAT.MAT(0, 0, 0).transp(), R, T);
      MAT P1a = CalibrationToolkit.toCalib(MAT.MAT(0, 0, 2).transp(), R, T);
      D.addArrow(Color.blue, transform(M, P0a), transform(M, P1a));

      // The laser plane is placed with the pose of the middle frame, Rc_0 turned by dtheta · (N/2
      // - Ino(1)).
      int imageNo = NUMBER_OF_CALIBRATION_IMAGES / 2;
      double ino1 = cal.get("Ino").gets(1);
      double dTheta = MAT.scalar(cal.get("dtheta"));
      double theta = dTheta * (imageNo - ino1);
      MAT R1 = cal.get("Rc_0");
      MAT T1 = cal.get("Tc_0");
      
      MAT[] rotcam = rotateCamera(R1, T1, Pcor, Ncor, theta);
      MAT Rn = rotcam[0];
      MAT Tn = rotcam[1];

      // display laser plane
      MAT lplane = cal.get("lplane");
      MAT N = lplane.get(MAT.range(1, 3));
      double p = lplane.gets(4);
      
      // transform the laser plane to the world frame
      MAT P = N.times(-p);
      // P = -p·N is the plane point nearest the camera origin and P + N lies one normal further;
      // mapping both and subtracting gives the normal in world coordinates.
      N = P.plus(N);
      P = CalibrationToolkit.toCalib(P, Rn, Tn);
      N = CalibrationToolkit.toCalib(N, Rn, Tn);
      P = transform(M, P);
      N = transform(M, N);
      N = N.minus(P);
      D.addDisk(c, P, N, 5);

      // Offset recomputed so the world plane satisfies N·X + p = 0.
      p = -MAT.dots(P, N); // assume laser plane is the portion of the plane Nx+p=0
      if (camNo == 0) {
        N_cam0 = MAT.MAT(N);
        p_cam0 = p;
      } else {
        N_cam1 = MAT.MAT(N);
        p_cam1 = p;
      }
      
      // display a grid on the laser plane
      MAT P1 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,0,-5).t(), MAT.MAT(1, 0, -5).t(), N, p);
      MAT P2 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,1,-5).t(), MAT.MAT(1, 1, -5).t(), N, p);
      MAT P3 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,0,-4).t(), MAT.MAT(1, 0, -4).t(), N, p);
      
      MAT V1 = P2.minus(P1);
      MAT V2 = P3.minus(P1);
  
      Debug3D d = Debug3D_2;
      D.add(Debug3D.createGrid(c, 10, 10, P1, V1, V2));
      
      // calibration board positions
      int[] lno = MAT.toIntArray(cal.get("Lno"));
      // Marks the point (0, 0, -1) of each laser frame's camera coordinates.
      for (int i = 0; i < lno.length; i++) {
        imageNo = lno[i];
        theta = dTheta * (imageNo - ino1);
        
        rotcam = rotateCamera(R1, T1, Pcor, Ncor, theta);
        Rn = rotcam[0];
        Tn = rotcam[1];

        MAT P0 = CalibrationToolkit.toCalib(MAT.MAT(0, 0, -1).transp(), Rn, Tn);
        D.addSphere(c, transform(M, P0), .1);
      }
    }
    
    // compare the laser planes of both cameras
    double goodnessValue = 0;
    for (int i = 0; i <= 10; i++)
      for (int j = -5; j <= 5; j++) {
        MAT P0 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,i,j).t(), MAT.MAT(1, i, j).t(), N_cam0, p_cam0);
        MAT P1 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,i,j).t(), MAT.MAT(1, i, j).t(), N_cam1, p_cam1);
        MAT diff = P1.minus(P0);
        goodnessValue += Math.abs(diff.gets(1, 1));
      }

    Debug3D d = Debug3D_2;
    D.add(Debug3D.createGrid(Color.gray, 20, 20, new Point3d(-10, -10, 0), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0)));
    
    return goodnessValue;
  }


	/**
	 * Does no work: reads no parameters and starts no thread.
	 */
	public ObreVex() {
	}
	
	/*-------------------private routines -- start ---------------------------*/
	
	/**
	 * カメラキャリブレーション結果の情報に基づいて、
	 * カメラ間の関係点の距離ずれ、カメラ間の関係軸の法線方向のずれを計算する
	 * @param calDir 計算結果ファイル格納フォルダ
	 * @return カメラ間の関係点の距離ずれ、カメラ間の関係軸の法線方向のずれからなる配列
	 * @throws Exception
	 */
	private double[] calculateCameraCalibrationError(String calDir) throws Exception{
 		double distance[] = {0.0 ,0.0};
    	m_ResultDir = calDir;
        Map<String, MAT> cals[] = new Map[]{
        		MAT.load(calFileName(calDir, 0)),
        		MAT.load(calFileName(calDir, 1))
        };
		MAT Pcor0 = cals[0].get("Pcor");
		MAT Ncor0 = cals[0].get("Ncor");
		MAT Pcor1 = cals[1].get("Pcor");
		MAT Ncor1 = cals[1].get("Ncor");
		MAT Protc = Pcor0.minus(Pcor1);
		MAT Nrotaxis = Ncor0.minus(Ncor1);
		System.out.println("Protc.gets(1,1) = " + Protc.gets(Integer.valueOf(1), Integer.valueOf(1)));
		System.out.println("Protc.gets(2,1) = " + Protc.gets(Integer.valueOf(2), Integer.valueOf(1)));
		System.out.println("Protc.gets(3,1) = " + Protc.gets(Integer.valueOf(3), Integer.valueOf(1)));
		System.out.println("Nrotaxis.gets(1,1) = " + Nrotaxis.gets(Integer.valueOf(1), Integer.valueOf(1)));
		System.out.println("Nrotaxis.gets(2,1) = " + Nrotaxis.gets(Integer.valueOf(2), Integer.valueOf(1)));
		System.out.println("Nrotaxis.gets(3,1) = " + Nrotaxis.gets(Integer.valueOf(3), Integer.valueOf(1)));
		distance[0] = Math.sqrt(Protc.gets(1, 1)*Protc.gets(1, 1) + Protc.gets(2, 1)*Protc.gets(2, 1) + Protc.gets(3, 1)*Protc.gets(3, 1));
		distance[1] = Math.sqrt(Nrotaxis.gets(1, 1)*Nrotaxis.gets(1, 1) + Nrotaxis.gets(2, 1)*Nrotaxis.gets(2, 1) + Nrotaxis.gets(3, 1)*Nrotaxis.gets(3, 1));
    	
		return distance;
	}
	
	


	/**
	 * 両カメラの平面を世界座標系に変換し、格子点上での両平面の食い違いの合計を求める
	 * @param calDir 計算結果ファイル格納フォルダ
	 * @return 食い違いの合計値
	 * @throws Exception
	 */
	private double calculateCalibrationError(String calDir) throws Exception {
    	m_ResultDir = calDir;
        Map<String, MAT> cals[] = new Map[]{
        		MAT.load(calFileName(calDir, 0)),
        		MAT.load(calFileName(calDir, 1))
        };
        
        final MAT M = toWorldMAT(cals);
        MAT N_cam0 = null; double p_cam0 = 0.0;
        MAT N_cam1 = null; double p_cam1 = 0.0;

        for (int camNo = 0; camNo < 2; camNo++){
            Map<String, MAT> cal = cals[camNo];
            
            MAT Pcor = cal.get("Pcor");
            MAT Ncor = cal.get("Ncor");

            // Same plane placement as displayCalibResults, using the middle frame's pose.
            int imageNo = NUMBER_OF_CALIBRATION_IMAGES / 2;
            double ino1 = cal.get("Ino").gets(1);
            double dTheta = MAT.scalar(cal.get("dtheta"));
            double theta = dTheta * (imageNo - ino1);
            MAT R1 = cal.get("Rc_" + "0");
            MAT T1 = cal.get("Tc_" + "0");
            MAT rotcam[] = rotateCamera(R1, T1, Pcor, Ncor, theta);
            MAT Rn = rotcam[0];
            MAT Tn = rotcam[1];
            
            MAT lplane = cal.get("lplane");
            MAT N = lplane.get(MAT.range(1, 3));
            double p = lplane.gets(4);
            
            MAT P = N.times(-p);
            
            N = P.plus(N);

            P = CalibrationToolkit.toCalib(P, Rn, Tn);
            N = CalibrationToolkit.toCalib(N, Rn, Tn);
            
            P = transform(M, P);
            N = transform(M, N);
            N = N.minus(P);
            p = -MAT.dots(P, N);

            if (camNo == 0){
                N_cam0 = MAT.MAT(N);
                p_cam0 = p;
            } else {
                N_cam1 = MAT.MAT(N);
                p_cam1 = p;
            }
        }
        double goodnessValue = 0.0;
	    // i runs 0 to 10 and j -5 to 5, 121 lines in total; only the x difference of each pair of
	    // hits is summed.
	    for (int i = 0; i <= 10; i++)
	    	for (int j = -5; j <= 5; j++){

	    	MAT P0 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(Integer.valueOf(-1), Integer.valueOf(i), Integer.valueOf(j)).t(), MAT.MAT(Integer.valueOf(1), Integer.valueOf(i), Integer.valueOf(j)).t(), N_cam0, p_cam0);
	    	MAT P1 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(Integer.valueOf(-1), Integer.valueOf(i), Integer.valueOf(j)).t(), MAT.MAT(Integer.valueOf(1), Integer.valueOf(i), Integer.valueOf(j)).t(), N_cam1, p_cam1);
	         
	    	MAT diff = P1.minus(P0);
	    	goodnessValue += Math.abs(diff.gets(Integer.valueOf(1), Integer.valueOf(1)));
	    	
	    }
    	
	    return goodnessValue;
	}

	
	/*-------------------private routines -- end ---------------------------*/

	private boolean m_finished = false;
	private int m_CBCTMode = -1;

    /**
     * True once the constructor's thread has finished its actions, also after an exception;
     * nothing sets it back.
     */
    public boolean isFinished(){
    	return m_finished;
    }

	/**
	 * reads the parameters from a text file
	 * 
	 */
	private void readParams(String rootdir, String sensorCalibPath) {
		try {
			// rootdir is joined to the file name without a separator, so it must end with one.
			RxIniReader iniReader = new RxIniReader(rootdir + "proface.txt");

			// for now the calibration and Face images are the same number

			String numOfFrames = iniReader.getParameter(null, "frames",
					String.valueOf(NUMBER_OF_CALIBRATION_IMAGES));

			// Both frame counts follow the "frames" key. A value that fails to parse here, or in
			// the unguarded list and range entries below, throws to the outer catch and leaves
			// every later key at its default.
			NUMBER_OF_CALIBRATION_IMAGES = Integer.parseInt(numOfFrames.trim());

			NUMBER_OF_FACE_IMAGES = NUMBER_OF_CALIBRATION_IMAGES;

			String all_textures = iniReader.getParameter(null, "all_textures",
					"");
			// A comma-separated list replaces the whole array, so its length may change.
			if (all_textures != null && !all_textures.equals("")) {
				String[] all_texturesArray = all_textures.split(",");
				ALL_TEXTURE_IMAGE_NUMBERS = new int[all_texturesArray.length];
				for (int i = 0; i < all_texturesArray.length; i++)
					ALL_TEXTURE_IMAGE_NUMBERS[i] = Integer
							.parseInt(all_texturesArray[i].trim());
			}

			String used_textures = iniReader.getParameter(null,
					"used_textures", "");
			if (used_textures != null && !used_textures.equals("")) {
				String[] used_texturesArray = used_textures.split(",");
				TEXTURE_IMAGES_NUMEBRS = new int[used_texturesArray.length];
				for (int i = 0; i < used_texturesArray.length; i++)
					TEXTURE_IMAGES_NUMEBRS[i] = Integer
							.parseInt(used_texturesArray[i].trim());
			}

			String useTextureLevels = iniReader.getParameter(null,
					"use_texture_levels", "0");
			if (useTextureLevels != null && !useTextureLevels.equals("")) {
				try {
					int useTextureLevelsInt = Integer.parseInt(useTextureLevels
							.trim());
					// Any value above 0 enables the option; text that does not parse leaves it
					// unchanged.
					if (useTextureLevelsInt > 0)
						USE_TEXTURE_LEVELS_ADJUSTMENT = true;
					else
						USE_TEXTURE_LEVELS_ADJUSTMENT = false;
				} catch (Exception e) {
				}
			}

			String textureCTemp = iniReader.getParameter(null,
					"texture_color_temp", "1.0");
			if (textureCTemp != null && !textureCTemp.equals("")) {
				try {
					TEXTURE_TEMP = Double.parseDouble(textureCTemp.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String textureGamma = iniReader.getParameter(null,
					"texture_gamma", "1.0");
			if (textureGamma != null && !textureGamma.equals("")) {
				try {
					TEXTURE_GAMMA = Double.parseDouble(textureGamma.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String textureLevelMin = iniReader.getParameter(null,
					"texture_levels_min", "0");
			if (textureLevelMin != null && !textureLevelMin.equals("")) {
				try {
					TEXTURE_LEVEL_MIN = Integer.parseInt(textureLevelMin.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String textureLevelMax = iniReader.getParameter(null,
					"texture_levels_max", "255");
			if (textureLevelMax != null && !textureLevelMax.equals("")) {
				try {
					TEXTURE_LEVEL_MAX = Integer.parseInt(textureLevelMax.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String useTextureAutoLevels = iniReader.getParameter(null,
					"use_texture_autolevels", "0");
			if (useTextureAutoLevels != null && !useTextureAutoLevels.equals("")) {
				try {
					int useTextureAutoLevelsInt = Integer
							.parseInt(useTextureAutoLevels.trim());
					if (useTextureAutoLevelsInt > 0)
						USE_TEXTURE_AUTOLEVELS_ADJUSTMENT = true;
					else
						USE_TEXTURE_AUTOLEVELS_ADJUSTMENT = false;
				} catch (Exception e) {
				}
			}

			String textureAutoLevelMinPct = iniReader.getParameter(null,
					"texture_autolevels_min_pct", "0");
			if (textureAutoLevelMinPct != null && !textureAutoLevelMinPct.equals("")) {
				try {
					TEXTURE_LEVEL_MIN_PCT = Double.parseDouble(textureAutoLevelMinPct.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String textureAutoLevelMaxPct = iniReader.getParameter(null,
					"texture_autolevels_max_pct", "1.0");
			if (textureAutoLevelMaxPct != null && !textureAutoLevelMaxPct.equals("")) {
				try {
					TEXTURE_LEVEL_MAX_PCT = Double.parseDouble(textureAutoLevelMaxPct.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String laser_min_ypos_cam0 = iniReader.getParameter(null,
					"laser_min_ypos_cam0", "0");
			if (laser_min_ypos_cam0 != null && !laser_min_ypos_cam0.equals("")) {
				try {
					LASER_MIN_YPOS[0] = Integer.parseInt(laser_min_ypos_cam0.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String laser_min_ypos_cam1 = iniReader.getParameter(null,
					"laser_min_ypos_cam1", "0");
			if (laser_min_ypos_cam1 != null && !laser_min_ypos_cam1.equals("")) {
				try {
					LASER_MIN_YPOS[1] = Integer.parseInt(laser_min_ypos_cam1.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String laser_max_ypos_cam0 = iniReader.getParameter(null,
					"laser_max_ypos_cam0", "479");
			if (laser_max_ypos_cam0 != null && !laser_max_ypos_cam0.equals("")) {
				try {
					LASER_MAX_YPOS[0] = Integer.parseInt(laser_max_ypos_cam0.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String laser_max_ypos_cam1 = iniReader.getParameter(null,
					"laser_max_ypos_cam1", "479");
			if (laser_max_ypos_cam1 != null && !laser_max_ypos_cam1.equals("")) {
				try {
					LASER_MAX_YPOS[1] = Integer.parseInt(laser_max_ypos_cam1.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String chessboard_range_cam0 = iniReader.getParameter(null,
					"chessboard_range_cam0", "");
			if (chessboard_range_cam0 != null && !chessboard_range_cam0.equals("")) {
				String[] chessboardRangeArrayCam0 = chessboard_range_cam0.split(",");
				CAM_0_CALIB_CHESSBOARD_RANGE = new int[chessboardRangeArrayCam0.length];
				for (int i = 0; i < chessboardRangeArrayCam0.length; i++)
					CAM_0_CALIB_CHESSBOARD_RANGE[i] = Integer.parseInt(chessboardRangeArrayCam0[i].trim());
			}

			String chessboard_range_cam1 = iniReader.getParameter(null,
					"chessboard_range_cam1", "");
			if (chessboard_range_cam1 != null && !chessboard_range_cam1.equals("")) {
				String[] chessboardRangeArrayCam1 = chessboard_range_cam1.split(",");
				CAM_1_CALIB_CHESSBOARD_RANGE = new int[chessboardRangeArrayCam1.length];
				for (int i = 0; i < chessboardRangeArrayCam1.length; i++)
					CAM_1_CALIB_CHESSBOARD_RANGE[i] = Integer.parseInt(chessboardRangeArrayCam1[i].trim());
			}

			String laserRangeCam0 = iniReader.getParameter(null,
					"laser_range_cam0", "");
			if (laserRangeCam0 != null && !laserRangeCam0.equals("")) {
				String[] laserRangeArrayCam0 = laserRangeCam0.split(",");
				CAM_0_CALIB_LASER_RANGE = new int[laserRangeArrayCam0.length];
				for (int i = 0; i < laserRangeArrayCam0.length; i++)
					CAM_0_CALIB_LASER_RANGE[i] = Integer.parseInt(laserRangeArrayCam0[i].trim());
			}

			String laserRangeCam1 = iniReader.getParameter(null,
					"laser_range_cam1", "");
			if (laserRangeCam1 != null && !laserRangeCam1.equals("")) {
				String[] laserRangeArrayCam1 = laserRangeCam1.split(",");
				CAM_1_CALIB_LASER_RANGE = new int[laserRangeArrayCam1.length];
				for (int i = 0; i < laserRangeArrayCam1.length; i++)
					CAM_1_CALIB_LASER_RANGE[i] = Integer.parseInt(laserRangeArrayCam1[i].trim());
			}

			String laserSamplesCam0 = iniReader.getParameter(null,
					"laser_samples_cam0", "");
			if (laserSamplesCam0 != null && !laserSamplesCam0.equals("")) {
				String[] laserSamplesArrayCam0 = laserSamplesCam0.split(",");
				CAM_0_CALIB_LASER_SAMPLES = new int[laserSamplesArrayCam0.length];
				for (int i = 0; i < laserSamplesArrayCam0.length; i++)
					CAM_0_CALIB_LASER_SAMPLES[i] = Integer.parseInt(laserSamplesArrayCam0[i].trim());
			}

			String laserSamplesCam1 = iniReader.getParameter(null,
					"laser_samples_cam1", "");
			if (laserSamplesCam1 != null && !laserSamplesCam1.equals("")) {
				String[] laserSamplesArrayCam1 = laserSamplesCam1.split(",");
				CAM_1_CALIB_LASER_SAMPLES = new int[laserSamplesArrayCam1.length];
				for (int i = 0; i < laserSamplesArrayCam1.length; i++)
					CAM_1_CALIB_LASER_SAMPLES[i] = Integer.parseInt(laserSamplesArrayCam1[i].trim());
			}

			String chessBoardX = iniReader.getParameter(null,
					"chessboard_x", "8");
			if (chessBoardX != null && !chessBoardX.equals("")) {
				try {
					// The board point counts are static in ChessBoardDetector, so they apply to
					// every instance.
					ChessBoardDetector.setXPointCount(Integer.parseInt(chessBoardX.trim()));
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String chessBoardY = iniReader.getParameter(null,
					"chessboard_y", "17");
			if (chessBoardY != null && !chessBoardY.equals("")) {
				try {
					ChessBoardDetector.setYPointCount(Integer.parseInt(chessBoardY.trim()));
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String measLaserColorThr = iniReader.getParameter(null,
					"meas_laser_color_thr", "");
			if (measLaserColorThr != null && !measLaserColorThr.equals("")) {
				try {
					MEASUREMENT_LASER_COLOR_THRESHOLD = Integer.parseInt(measLaserColorThr.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String measLaserIntensityThr = iniReader.getParameter(null,
					"meas_laser_intensity_thr", "");
			if (measLaserIntensityThr != null && !measLaserIntensityThr.equals("")) {
				try {
					MEASUREMENT_LASER_INTENSITY_THRESHOLD = Integer.parseInt(measLaserIntensityThr.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String calibLaserColorThr = iniReader.getParameter(null,
					"calib_laser_color_thr", "");
			if (calibLaserColorThr != null && !calibLaserColorThr.equals("")) {
				try {
					CALIB_LASER_COLOR_THRESHOLD = Integer.parseInt(calibLaserColorThr.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String calibLaserIntensityThr = iniReader.getParameter(null,
					"calib_laser_intensity_thr", "");
			if (calibLaserIntensityThr != null && !calibLaserIntensityThr.equals("")) {
				try {
					CALIB_LASER_INTENSITY_THRESHOLD = Integer.parseInt(calibLaserIntensityThr.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String laserMaxWidth = iniReader.getParameter(null,
					"laser_max_width", "20");
			if (laserMaxWidth != null && !laserMaxWidth.equals("")) {
				try {
					LASER_MAX_WIDTH = Integer.parseInt(laserMaxWidth.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String finalMeshWidth = iniReader.getParameter(null,
					"final_mesh_width", "");
			if (finalMeshWidth != null && !finalMeshWidth.equals("")) {
				try {
					FINAL_MESH_WIDTH = Integer.parseInt(finalMeshWidth.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String finalMeshHeight = iniReader.getParameter(null,
					"final_mesh_height", "");
			if (finalMeshHeight != null && !finalMeshHeight.equals("")) {
				try {
					FINAL_MESH_HEIGHT = Integer.parseInt(finalMeshHeight.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String useCenterLineFiltering = iniReader.getParameter(null,
					"use_center_line_filtering", "0");
			if (useCenterLineFiltering != null && !useCenterLineFiltering.equals("")) {
				try {
					int useCenterLineFilteringInt = Integer
							.parseInt(useCenterLineFiltering.trim());
					if (useCenterLineFilteringInt > 0)
						m_CenterLineFilter = true;
					else
						m_CenterLineFilter = false;
				} catch (Exception e) {
				}
			}

			//
			// Overlay parameters
			//

			RxIniReader iniReaderOverlay = null;
			String modeStr = "";
			String filename = "overlayCalib" + modeStr + ".txt";
			// The overlay file is optional; without it the CBVT offsets stay 0 and the axes keep
			// their values.
			try {
				iniReaderOverlay = new RxIniReader(rootdir + sensorCalibPath + File.separator + filename);
			}
			catch (Exception e) { // overlay file may not exist, and that's
							// okay
				if ( m_Action != 1 ) {
					System.err.println("Could not find " + rootdir +
							sensorCalibPath + File.separator + filename);
				}
			}
			if ( iniReaderOverlay != null ) {
				String cbvtOffsetTx = iniReaderOverlay.getParameter(null,
						"cbvt_offset_tx", "");
				if (cbvtOffsetTx != null && !cbvtOffsetTx.equals("")) {
					try {
						m_CBVTOffsetTx = Double.parseDouble(cbvtOffsetTx.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				String cbvtOffsetTy = iniReaderOverlay.getParameter(null,
						"cbvt_offset_ty", "");
				if (cbvtOffsetTy != null && !cbvtOffsetTy.equals("")) {
					try {
						m_CBVTOffsetTy = Double.parseDouble(cbvtOffsetTy.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				String cbvtOffsetTz = iniReaderOverlay.getParameter(null,
						"cbvt_offset_tz", "");
				if (cbvtOffsetTz != null && !cbvtOffsetTz.equals("")) {
					try {
						m_CBVTOffsetTz = Double.parseDouble(cbvtOffsetTz.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				String cbvtOffsetRx = iniReaderOverlay.getParameter(null,
						"cbvt_offset_rx", "");
				if (cbvtOffsetRx != null && !cbvtOffsetRx.equals("")) {
					try {
						m_CBVTOffsetRx = Double.parseDouble(cbvtOffsetRx.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				String cbvtOffsetRy = iniReaderOverlay.getParameter(null,
						"cbvt_offset_ry", "");
				if (cbvtOffsetRy != null && !cbvtOffsetRy.equals("")) {
					try {
						m_CBVTOffsetRy = Double.parseDouble(cbvtOffsetRy.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				String cbvtOffsetRz = iniReaderOverlay.getParameter(null,
						"cbvt_offset_rz", "");
				if (cbvtOffsetRz != null && !cbvtOffsetRz.equals("")) {
					try {
						m_CBVTOffsetRz = Double.parseDouble(cbvtOffsetRz.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				// defaults are used if not defined
				double cbvtCalibXVecX = 1.0;
				String cbvtCalibXVecXStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_xvec_x", "");
				if (cbvtCalibXVecXStr != null && !cbvtCalibXVecXStr.equals("")) {
					try {
						cbvtCalibXVecX = Double.parseDouble(cbvtCalibXVecXStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				double cbvtCalibXVecY = 0.0;
				String cbvtCalibXVecYStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_xvec_y", "");
				if (cbvtCalibXVecYStr != null && !cbvtCalibXVecYStr.equals("")) {
					try {
						cbvtCalibXVecY = Double.parseDouble(cbvtCalibXVecYStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				double cbvtCalibXVecZ = 0.0;
				String cbvtCalibXVecZStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_xvec_z", "");
				if (cbvtCalibXVecZStr != null && !cbvtCalibXVecZStr.equals("")) {
					try {
						cbvtCalibXVecZ = Double.parseDouble(cbvtCalibXVecZStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				double cbvtCalibYVecX = 0.0;
				String cbvtCalibYVecXStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_yvec_x", "");
				if (cbvtCalibYVecXStr != null && !cbvtCalibYVecXStr.equals("")) {
					try {
						cbvtCalibYVecX = Double.parseDouble(cbvtCalibYVecXStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				double cbvtCalibYVecY = 1.0;
				String cbvtCalibYVecYStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_yvec_y", "");
				if (cbvtCalibYVecYStr != null && !cbvtCalibYVecYStr.equals("")) {
					try {
						cbvtCalibYVecY = Double.parseDouble(cbvtCalibYVecYStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}

				double cbvtCalibYVecZ = 0.0;
				String cbvtCalibYVecZStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_yvec_z", "");
				if (cbvtCalibYVecZStr != null && !cbvtCalibYVecZStr.equals("")) {
					try {
						cbvtCalibYVecZ = Double.parseDouble(cbvtCalibYVecZStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}

				double cbvtCalibZVecX = 0.0;
				String cbvtCalibZVecXStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_zvec_x", "");
				if (cbvtCalibZVecXStr != null && !cbvtCalibZVecXStr.equals("")) {
					try {
						cbvtCalibZVecX = Double.parseDouble(cbvtCalibZVecXStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}

				double cbvtCalibZVecY = 0.0;
				String cbvtCalibZVecYStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_zvec_y", "");
				if (cbvtCalibZVecYStr != null && !cbvtCalibZVecYStr.equals("")) {
					try {
						cbvtCalibZVecY = Double.parseDouble(cbvtCalibZVecYStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}

				double cbvtCalibZVecZ = 1.0;
				String cbvtCalibZVecZStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_zvec_z", "");
				if (cbvtCalibZVecZStr != null && !cbvtCalibZVecZStr.equals("")) {
					try {
						cbvtCalibZVecZ = Double.parseDouble(cbvtCalibZVecZStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				m_ProMaxXVec.set(cbvtCalibXVecX, cbvtCalibXVecY, cbvtCalibXVecZ);
				m_ProMaxYVec.set(cbvtCalibYVecX, cbvtCalibYVecY, cbvtCalibYVecZ);
				m_ProMaxZVec.set(cbvtCalibZVecX, cbvtCalibZVecY, cbvtCalibZVecZ);
			}
			// Runs whether or not the overlay file was read: each axis is scaled to unit length,
			// and a zero vector becomes its default unit axis.
			if (m_ProMaxXVec.length() > 0.0) {
				m_ProMaxXVec.normalize();
			}
			else {
				m_ProMaxXVec.set(1.0, 0.0, 0.0);
			}
			if (m_ProMaxYVec.length() > 0.0) {
				m_ProMaxYVec.normalize();
			}
			else {
				m_ProMaxYVec.set(0.0, 1.0, 0.0);
			}
			if (m_ProMaxZVec.length() > 0.0) {
				m_ProMaxZVec.normalize();
			}
			else {
				m_ProMaxZVec.set(0.0, 0.0, 1.0);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the arguments and starts a thread that reads the parameters and runs calibration
	 * (action 1), surface creation (0) or both (2); it returns at once, so callers poll isFinished
	 * and getProgress. Paths are joined without added separators: rootdir + "facecal", calibpath +
	 * "calib-data" and facepath + "face-data" need their trailing separators.
	 */
	public ObreVex(int action, boolean displayResults, String facepath, String rootdir, String serialnumber,
			String calibpath, boolean debug, double xPos, double yPos, boolean normalDir, double xrayx, double xrayy,
			double zPos, double xrayz) {
		DEBUG = debug;
		m_canceled = false;
		m_skipCreateSurface = false;
		m_Action = action;
		m_finished = false;
		m_ProMaxProFacePosX = xPos;
		m_ProMaxProFacePosY = yPos;
		m_ProMaxProFacePosZ = zPos;
		m_ProMaxXrayPosX = xrayx;
		m_ProMaxXrayPosY = xrayy;
		m_ProMaxXrayPosZ = xrayz;
		m_SerialNumber = serialnumber;
		m_normalDir = normalDir;
		// The anonymous Runnable reads the constructor's parameters, which is allowed because they
		// are never reassigned.
		Thread r = new Thread(new Runnable() {
			public void run() {
				readParams(rootdir, "facecal" + File.separator + serialnumber);
				try {
					// action 1: calibrate, 0: create surface, 2: both
					if (action == 1 || action == 2) {
						m_goodnessValue = 0;
						// Calibration output goes to rootdir/facecal/serialnumber, emptied first
						// without the home-directory checks.
						cleanResultDir(rootdir + "facecal" + File.separator + serialnumber, true);
						openLog(rootdir + "facecal" + File.separator + serialnumber);
						calcCalibProgressTicks();
						m_laserUniformityImg = new BufferedImage(CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT,
								BufferedImage.TYPE_INT_RGB);
						// Claim flags for every calibration frame, shared by both cameras'
						// workers.
						m_reservednumbers = new boolean[NUMBER_OF_CALIBRATION_IMAGES];
						// One count per CalibrationWorker; await returns after both have ended,
						// whether they succeeded or not.
						m_calibrationDoneSignal = new CountDownLatch(2);
						// the workers start their own threads
						CalibrationWorker[] workers = new CalibrationWorker[2];
						for (int i = 0; i < 2; ++i) {
							workers[i] = new CalibrationWorker(i, calibpath + "calib-data",
									rootdir + "facecal" + File.separator + serialnumber);
						}
						try {
							m_calibrationDoneSignal.await();
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Logging failures, such as a calibration file missing after a failed run,
						// are ignored.
						try {
							logCalibrationResults(0);
							logCalibrationResults(1);
						}
						catch (Exception e) {}
						// Both workers left it at 0, so both files are complete; the plane
						// mismatch is then stored in both under "Goodness".
						if (m_goodnessValue == 0) {
							String calDir = rootdir + "facecal" + File.separator + serialnumber;
							if (displayResults) {
								m_goodnessValue = displayCalibResults(calDir);
							}
							else {
								m_goodnessValue = calculateCalibrationError(calDir);
							}
							@SuppressWarnings("unchecked")
							Map<String, MAT>[] cals = new Map[] {MAT.load(calFileName(calDir, 0)),
									MAT.load(calFileName(calDir, 1))};
							cals[0].put("Goodness", MAT.MAT(Double.valueOf(m_goodnessValue)));
							cals[1].put("Goodness", MAT.MAT(Double.valueOf(m_goodnessValue)));
							MAT.save(calFileName(calDir, 0), cals[0]);
							MAT.save(calFileName(calDir, 1), cals[1]);
							lprintf("\nGoodness Value = %3.5f\n", m_goodnessValue);
						}
						else {
							lprintf("\nCalibration Failed\n");
						}
						writeImage(true, "laserUniformity", "laserUniformity", m_laserUniformityImg);
						saveLaserProfile(m_laserUniformityImg, rootdir + "facecal" + File.separator + serialnumber);
						m_progress = 100;
						closeLog();
					}
					// With action 2 the surface uses the calibration just written to the same
					// directory.
					if (action == 0 || action == 2) {
						createSurface(rootdir + "facecal" + File.separator + serialnumber,
								facepath + "face-data", facepath + File.separator + "face-res", true);
						if (displayResults) {
							displaySurface(facepath + File.separator + "face-res", false, false, false);
							displaySurface(facepath + File.separator + "face-res", true, false, false);
							displaySurface(facepath + File.separator + "face-res", true, true, true);
						}
					}
					// Set after both actions, and in the catch below after an exception.
					m_finished = true;
				}
				catch (Exception e) {
					e.printStackTrace();
					m_finished = true;
				}
			}
		});
		r.start();
	}


	/**
	 * For each column, the largest green value over all rows, stored as green/256: green 200 gives
	 * 200·256/65536 = 0.78125. Writes one value per line, column by column, to laserProfile.txt;
	 * the image must be int-backed.
	 */
	public void saveLaserProfile(BufferedImage imgIn, String dir) {

		final int[] srcp = ((DataBufferInt) imgIn.getRaster().getDataBuffer()).getData();
		
		int width = imgIn.getWidth();
		int height = imgIn.getHeight();
		double[] profile = new double[width];
		for (int i = 0;i < height;++i) {
			for (int j = 0;j < width;++j) {
				if (profile[j] < (srcp[i*width+j]&0xff00)/65536.0 ) {
					profile[j] = (srcp[i*width+j]&0xff00)/65536.0;
				}				
			}
		}
		
		try {
			File f = new File(dir + File.separator + "laserProfile.txt");
			PrintWriter out = new PrintWriter(f);
			for (int i = 0;i < width; ++i) {
				out.printf("%f\n",profile[i]);
			}
			out.close();
			out.flush();
		}
		catch(Exception e) {
			e.printStackTrace(m_Log);
			e.printStackTrace();
		}
	}
	
	
	public static void main(String args[]) throws Exception {
		
		// Runs on the AWT event thread and only constructs the object with action 0, display on
		// and the reverse direction; the constructor returns at once, so the printed time covers
		// setup, not processing.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				long t0 = System.currentTimeMillis();
				try {
					String[] IDs = {"20131004144106"};
					
					for(int i = 0;i < IDs.length;++i) {
						String rootDir = "/Users/example/TEMP/proface_overlay" + File.separator;
						String serialNumber = "TFS770001";
						String facepath = rootDir + File.separator + IDs[i] + File.separator;
						String calpath = rootDir + "facecal/" + serialNumber + File.separator;
						boolean displayResults = true;
						boolean debug = true;
						ObreVex fs = new ObreVex(0, displayResults, facepath, rootDir, serialNumber, calpath, debug, 0, 0, false, 0, 0, 0, 0);
					}
			   }
				catch(Throwable e) {
					e.printStackTrace();
				}
				long t1 = System.currentTimeMillis();
				System.out.printf("Total prosessing time %1.1f sec \n", (t1-t0)/1000.0);
			}
		});
	}

}
