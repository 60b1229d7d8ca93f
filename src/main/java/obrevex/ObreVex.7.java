package obrevex;

import drabero.CalibrationToolkit;
import drabero.Undistorter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import javax.vecmath.Point3d;

import tallelio.MAT;

public class ObreVex {

	static boolean DEBUG = true;	

	private int LASER_IMAGE_OFFSET_X = 0;	
	private int LASER_IMAGE_OFFSET_Y = 0;	
	private int LASER_IMAGE_WIDTH = 752;	
	private int LASER_IMAGE_HEIGHT = 480;	
	private int [] LASER_MIN_YPOS = {0,0};  
	private int [] LASER_MAX_YPOS = {LASER_IMAGE_HEIGHT-1, LASER_IMAGE_HEIGHT-1};  
	private int CALIB_IMAGE_WIDTH = 752;	
	private int CALIB_IMAGE_HEIGHT = 480;	

	private int NUMBER_OF_FACE_IMAGES = 400;	
	private int MEASUREMENT_LASER_COLOR_THRESHOLD = 255;
	private int MEASUREMENT_LASER_INTENSITY_THRESHOLD = 0;  
	private int LASER_MAX_WIDTH= 20;
	private static int [] ALL_TEXTURE_IMAGE_NUMBERS = {116,117,144,145,270,271,298,299};
	
	private boolean m_CenterLineFilter = false;

	private boolean m_normalDir = true;
	private boolean m_canceled = false;
	private CountDownLatch m_contourDoneSignal;



	private boolean [] m_reservednumbers;

	/**
	 * Claims a frame for exactly one worker. It is synchronized, so workers that run in parallel
	 * never process the same image twice. imageNo must be below m_reservednumbers.length.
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
	 * points written into the shared m_Mesh. It counts down m_contourDoneSignal after it has
	 * walked all frames.
	 */
	public class ContourWorker implements Runnable {

		int camNo = 0;
		Map<String, MAT> cals[];
		MAT Mw;
		String dataDir;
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
				MAT lplane = cal.get("lplane");  
				MAT Nlaser = lplane.get(MAT.range(1,3));
				double p_laser = lplane.gets(4);

				double i0 = cal.get("Ino").gets(1);
				// Camera 1's crop is measured from the opposite edge of the calibration image.
				// With 480 calibration rows, 480 laser rows and offset 0, the result is 0 for both
				// cameras.
				int laserOffsetY = (camNo==0)?
						LASER_IMAGE_OFFSET_Y : 
							(CALIB_IMAGE_HEIGHT - LASER_IMAGE_HEIGHT - LASER_IMAGE_OFFSET_Y);

				WhiteBalancer wb = new WhiteBalancer(cal, 1.0);

				String workDir = new File(dataDir).getCanonicalPath();

	
				int numImages = NUMBER_OF_FACE_IMAGES/2;
				frames:
				for (int i=0;i<numImages; i++) {
					boolean ok  = false;
					// Camera 0 owns the even image numbers and camera 1 the odd ones, so for i=5,
					// camera 1 gets image 11.
					int imageNo = i*2 + camNo;

					// Texture frames are claimed here before they are skipped below. This keeps
					// them from being offered to another worker.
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

							// XYF holds crop-relative pixel coordinates. Adding the crop offset
							// moves rows 1 and 2 into full calibration-image pixels, which
							// normalize_pixel needs with these intrinsics. Row 3 gets a zero
							// offset, so it stays unchanged as the detection flag.
							MAT offs = MAT.zeros(MAT.size(XYF));
							offs.set(1, MAT.$, LASER_IMAGE_OFFSET_X);
							offs.set(2, MAT.$, laserOffsetY);
							XYF = XYF.plus(offs);

							MAT XY = CalibrationToolkit.normalize_pixel(XYF.get(MAT.range(1,2),MAT.$), fc, cc, kc, alpha_c);

							// When m_normalDir is false, the frames are taken in reverse order.
							// With i0=0, image 0 then gets the angle 399*dTheta instead of 0.
							double theta = dTheta*(imageNo - i0);
							if (!m_normalDir)
								theta = dTheta*(NUMBER_OF_FACE_IMAGES - imageNo - i0 - 1.0);

							MAT [] rotcam = rotateCamera(R0, T0, Pcor, Ncor, theta);
							MAT Rn = rotcam[0];
							MAT Tn = rotcam[1];

							// This is the camera centre in camera coordinates and the origin of
							// every pixel ray.
							MAT op = MAT.MAT(0,0,0).transp(); 


							MAT RnInv=null, planeNInCalib=null, camInCalib=null, corToPlaneDirPnt=null, camToPlaneDirPnt=null;

							// These values depend only on the frame's rotation, so they are
							// computed once per image and not once per point.
							if (m_CenterLineFilter) {
								RnInv = MAT.inv(Rn);
								planeNInCalib = RnInv.times(Nlaser);
								camInCalib = CalibrationToolkit.toCalib(op, Rn, Tn); 
								corToPlaneDirPnt = (Pcor.plus(planeNInCalib));
								camToPlaneDirPnt = (camInCalib.plus(planeNInCalib));
							}

							int n = MAT.columns(XYF);
							for (int m=0; m<n; m++) {
								// A zero in row 3 marks a column where no laser line was found, so
								// that column is skipped.
								if (XYF.gets(3, m+1) != 0) {

									double xp = XY.gets(1, m+1);
									double yp = XY.gets(2, m+1);
									// This is a point on the viewing ray through the undistorted
									// pixel, at depth 1.
									MAT wp = MAT.MAT(xp, yp, 1).transp();
									
									MAT P = CalibrationToolkit.linePlaneIntersection(wp, op, Nlaser, p_laser);
									if (P != null) {
										P = CalibrationToolkit.toCalib(P, Rn, Tn);
										
										// drop points that lie farther from the camera than the rotation center
										if (m_CenterLineFilter) { 
											// This is the offset of the plane through P with the
											// laser normal, in the form the intersection call
											// takes.
											double d = (-1)*MAT.scalar(MAT.dot(planeNInCalib, P));

											MAT camOnPlane = CalibrationToolkit.linePlaneIntersection(camToPlaneDirPnt, camInCalib, planeNInCalib, d);
											MAT PcenterOnPlane = CalibrationToolkit.linePlaneIntersection(corToPlaneDirPnt, Pcor, planeNInCalib, d);
											MAT camOnPlane2D = MAT.MAT(camOnPlane.gets(1,1), camOnPlane.gets(3,1)).transp();
											MAT PcenterOnPlane2D = MAT.MAT(PcenterOnPlane.gets(1,1), PcenterOnPlane.gets(3,1)).transp();
											MAT P2D = MAT.MAT(P.gets(1,1), P.gets(3,1)).transp();
											MAT distVec1 = (PcenterOnPlane2D.minus(camOnPlane2D));
											MAT distVec2 = (P2D.minus(camOnPlane2D));
											// Squared lengths are compared, so no square root is
											// needed and the ordering stays the same.
											double squaredLen1 = distVec1.gets(1,1) * distVec1.gets(1,1) + 
										    			 distVec1.gets(2,1) * distVec1.gets(2,1);
											double squaredLen2 = distVec2.gets(1,1) * distVec2.gets(1,1) + 
													 distVec2.gets(2,1) * distVec2.gets(2,1);
									
											if( squaredLen2 > squaredLen1) 
												continue;
										}
							
										// Mw maps the calibration frame into the output frame.
										P = transform(Mw, P);

										// The mesh is laid out with one row per laser column m and
										// NUMBER_OF_FACE_IMAGES/2 columns per row. For image 7 and
										// m=3, col=3 and index=3+3*200=603. Images 6 and 7 share
										// col 3.
										int col   = imageNo/2;
										int index = col + m*(NUMBER_OF_FACE_IMAGES/2);

										// The coordinates are narrowed to float precision before
										// they are stored.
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
							return;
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
	 * Runs on its own thread and writes debayered, white-balanced and undistorted copies of every
	 * image of one camera.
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

			

			// This walks only the images of this camera's parity: even for camera 0, odd for
			// camera 1.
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
						// Undistortion happens after white balancing, so the colour correction
						// works on the original pixel grid.
						BufferedImage undistorted = uds[camNo].undistortImage(whiteBalanced, 1);
						writeImage(true,"undistortedCam" + camNo, name, undistorted);
						laserProgress();
						
					} else {
						lprintf("  Image calibration: ERROR: file '%s' NOT FOUND or calibration canceled",file.getAbsolutePath() );
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
			// A single laserless worker releases two latch counts, the same number two contour
			// workers would release.
			m_contourDoneSignal.countDown();
			m_contourDoneSignal.countDown();
		}
	}

}
