package obrevex;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import tallelio.MAT;

public class ObreVex {
	
	static boolean DEBUG = true;
	private int CALIB_IMAGE_WIDTH = 752;
	private int CALIB_IMAGE_HEIGHT = 480;
	private int NUMBER_OF_CALIBRATION_IMAGES = 400;
	static private PrintStream m_Log = null;
	private String m_SerialNumber = "";
	private boolean m_normalDir = true;
	private double m_ProMaxProFacePosX = 0;
	private double m_ProMaxProFacePosY = 0;
	private double m_ProMaxProFacePosZ = 0;
	private double m_ProMaxXrayPosX = 0;
	private double m_ProMaxXrayPosY = 0;
	private double m_ProMaxXrayPosZ = 0;
	private int 	m_Action = 0;
	private double m_goodnessValue = 0;
	BufferedImage m_laserUniformityImg = null;
	private boolean m_finished = false;
	private CountDownLatch m_calibrationDoneSignal;
	// one flag per calibration image, set while a worker has claimed it
	private boolean[] m_reservednumbers;

	private boolean m_canceled = false;
	private boolean m_skipCreateSurface = false;
	
	private double m_progress = 0;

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
		// All work runs on this background thread, so the constructor returns at once. m_finished
		// becomes true whether the run succeeds or throws.
		Thread r = new Thread(new Runnable() {
			public void run() {
				readParams(rootdir, "facecal" + File.separator + serialnumber);
				try {
					// action 1: calibrate, 0: create surface, 2: both
					if (action == 1 || action == 2) {
						m_goodnessValue = 0;
						cleanResultDir(rootdir + "facecal" + File.separator + serialnumber, true);
						openLog(rootdir + "facecal" + File.separator + serialnumber);
						calcCalibProgressTicks();
						m_laserUniformityImg = new BufferedImage(CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT,
								BufferedImage.TYPE_INT_RGB);
						// One fresh flag per calibration image for each run, so workers start with
						// no image claimed.
						m_reservednumbers = new boolean[NUMBER_OF_CALIBRATION_IMAGES];
						// The count of 2 matches the two workers below. Each must count down once,
						// or await() blocks this thread forever.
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
						try {
							logCalibrationResults(0);
							logCalibrationResults(1);
						}
						catch (Exception e) {}
						// Goodness is computed and written only while the value is still 0 after
						// both workers finish. Any other value here is reported as a failure.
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
							// Both calibration files get the same goodness value, then each is
							// saved back under its own name.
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
					// With action 2 the surface is built after calibration, so it uses the
					// calibration files just written.
					if (action == 0 || action == 2) {
						createSurface(rootdir + "facecal" + File.separator + serialnumber,
								facepath + "face-data", facepath + File.separator + "face-res", true);
						if (displayResults) {
							displaySurface(facepath + File.separator + "face-res", false, false, false);
							displaySurface(facepath + File.separator + "face-res", true, false, false);
							displaySurface(facepath + File.separator + "face-res", true, true, true);
						}
					}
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


	public void saveLaserProfile(BufferedImage imgIn, String dir) {

		// The cast requires an int-packed raster such as the TYPE_INT_RGB image built above.
		// Indexing as i*width+j assumes rows are stored back to back.
		final int[] srcp = ((DataBufferInt) imgIn.getRaster().getDataBuffer()).getData();
		
		int width = imgIn.getWidth();
		int height = imgIn.getHeight();
		// Each entry holds the maximum over all rows of that column. It starts at 0, so an
		// all-black column stays 0.
		double[] profile = new double[width];
		for (int i = 0;i < height;++i) {
			for (int j = 0;j < width;++j) {
				// This keeps only the green byte (bits 8–15) and scales it to 0..0.996. For
				// example, green 255 gives 0xff00/65536 = 0.99609, and green 128 gives
				// 0x8000/65536 = 0.5.
				if (profile[j] < (srcp[i*width+j]&0xff00)/65536.0 ) {
					profile[j] = (srcp[i*width+j]&0xff00)/65536.0;
				}				
			}
		}
		
		try {
			File f = new File(dir + File.separator + "laserProfile.txt");
			PrintWriter out = new PrintWriter(f);
			// One line per image column, left to right.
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
		
		// Runs on the AWT event thread. The reported time covers only starting the scanners,
		// because their work continues on separate threads.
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
						// Action 0 only builds the surface, from the calibration already stored
						// under the serial number's folder.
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
