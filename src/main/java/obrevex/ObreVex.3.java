package obrevex;

import drabero.CalibrationToolkit;
import drabero.Undistorter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import tallelio.MAT;

public class ObreVex {
    /**
     * Per-camera limits on the rows searched for the laser line, indexed by camNo.
     */
    private int[] LASER_MIN_YPOS = {0, 0};
    /**
     * LASER_IMAGE_HEIGHT must be a static constant. Instance fields are initialised in textual
     * order, so a non-static one declared later would still read as 0.
     */
    private int[] LASER_MAX_YPOS = {LASER_IMAGE_HEIGHT - 1, LASER_IMAGE_HEIGHT - 1};
    private int CALIB_IMAGE_WIDTH = 752;
    private int CALIB_IMAGE_HEIGHT = 480;
    private int NUMBER_OF_CALIBRATION_IMAGES = 400;
    private int LASER_MAX_WIDTH = 20;
    private double[][] GRID_SAMPLE_POINTS_FOR_WB = {{1.5}, {0.5}};
    private static PrintStream m_Log;
    private boolean m_canceled = false;

    // 4x4 homogeneous matrix rotating by theta about the axis U that passes through point P
    public static MAT rotateAboutAxisMAT(MAT P, MAT U, double theta) {
        // Translation that moves P to the origin, so the rotation happens about an axis through P.
        // M3 moves it back.
        MAT M1 = MAT.MAT(1,0,0,-P.gets(1),MAT.$,0,1,0,-P.gets(2),MAT.$,0,0,1,-P.gets(3),MAT.$,0,0,0,1);
        double c = MAT.cos(theta);
        double s = MAT.sin(theta);
        double t = (1 - MAT.cos(theta));
        double x = U.gets(1);
        double y = U.gets(2);
        double z = U.gets(3);
        // Rodrigues rotation about U, written transposed relative to the common form. It assumes U
        // is a unit vector, otherwise the result is not a rotation.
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
        // Same transposed Rodrigues matrix as the 4x4 version, with no translation. U must have
        // unit length.
        MAT M2 = MAT.MAT( t*x*x+c, t*x*y+s*z,  t*x*z-s*y,
                            MAT.$,
                         t*x*y-s*z,  t*y*y+c,  t*y*z+s*x,
                        MAT.$,
                         t*x*z+s*y,  t*y*z-s*x,  t*z*z+c);
        return M2;
    }


    /**
     * Fits a circle through the camera centres of all calibration images to recover the turntable
     * axis. Returns {centre, radius, axis normal, mean, min and max degrees per image step}.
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

            // Position of each camera centre in the calibration-grid frame. Pc is the origin of
            // the camera frame.
            Pw[i] = CalibrationToolkit.toCalib(Pc, Rc[i], Tc[i]);

            XYZ = MAT.MAT(XYZ, Pw[i]);
        }

        MAT[] t = CalibrationToolkit.circleFit3D(XYZ);
        MAT Pcor = t[0];
        MAT r = t[1];
        MAT Ncor = t[2];
        // The fitted normal can come back with either sign. Forcing its y component to be
        // non-negative gives the rotation direction a consistent sign across runs.
        if (Ncor.gets(2) < 0.0)
            Ncor = Ncor.times(-1);

        for (int i = 0; i < nima; ++i) {
            MAT u = Pw[i].minus(Pcor);
            U[i] = u.times(1.0 / MAT.norm(u));
            // Angle of each camera position about the fitted circle centre, measured from the
            // first image. The dot product is capped at 1 because rounding can push it slightly
            // above 1, and acos would then return NaN.
            A[i] = MAT.acos(MAT.min(1, MAT.scalar(MAT.dot(U[i], U[0]))));
        }

        double da = 0.0;
        double minda = 100.0;
        double maxda = 0.0;
        for (int i = 1; i < nima; i++) {
            // Angle per image-number step between neighbouring calibration images, so gaps in Ino
            // do not skew the rate. Two entries with the same image number would divide by zero
            // here.
            double tmp = (A[i] - A[i-1]) / (ino[i] - ino[i-1]);
            if (tmp < minda)
                minda = tmp;
            if (tmp > maxda)
                maxda = tmp;
            da = da + tmp;
        }
        // Mean step angle. With a single calibration image this divides by zero and da becomes
        // NaN.
        da /= nima - 1;

        MAT  R0 = cal.get("Rc_1");
        MAT T0 = cal.get("Tc_1");

        Point3d pcor = new Point3d(Pcor.gets(1), Pcor.gets(2), Pcor.gets(3));

        // Computes the rotated pose for each image, but the result is not stored or returned.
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

    public static MAT[] rotateCamera(MAT R0, MAT T0, MAT Pcr, MAT N, double theta) {
        // The axis rotation uses -theta and is applied transposed to R0. Flipping either sign
        // turns the camera the wrong way about the axis.
        MAT Mr = rotateAboutAxisMAT(N, -theta);
        MAT Ris = R0.times(Mr.transp());
        // Moves the first camera centre (-R0ᵀ·T0) about the rotation axis through Pcr: subtract
        // Pcr, rotate, add Pcr back. The result is the rotated camera centre in world coordinates.
        MAT t = Mr.times(R0.transp().times(T0).times(-1).minus(Pcr)).plus(Pcr);
        // Turns the rotated centre back into a translation, because for world-to-camera x_c =
        // R·x_w + T the camera centre C satisfies T = -R·C.
        MAT Tis = Ris.times(t).times(-1);
        return new MAT[] { Ris, Tis };
    }

    public static String calFileName(String dir, int cam) {
        // For example, dir "res" and cam 1 give "res/calibration-cam-1.mat", using the platform
        // separator.
        return dir + File.separator + "calibration-cam-" + cam + ".mat";
    }



    private void undistortImage(Map<String, MAT> cal, int imageNo, String dataDir) throws Exception {

        Undistorter uil = new Undistorter(cal);

        // Zero-padded to three digits. For example, 7 gives "image007.raw".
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

            // Runs once. Any exception while reading the manual points is logged, and calibration
            // continues with whatever was collected, so n counts only the complete world-point
            // sets.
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


            // The image size is fixed to match CALIB_IMAGE_WIDTH/HEIGHT.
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
            // Initial value only. It is replaced with the image number of the first image that has
            // laser points.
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

            // Camera images are interleaved in steps of 4 and offset by camNo. For example, camera
            // 1 reads images 1, 5, 9 and so on, up to NUMBER_OF_CALIBRATION_IMAGES/4 files.
            for (int i = 0; i < NUMBER_OF_CALIBRATION_IMAGES / 4; ++i) {
                try {
                    int imageNo = i * 4 + camNo;
                    String name = String.format("image%03d", imageNo);
                    File file = new File(dataDir + File.separator + name + ".raw");
                    boolean ok = false;

                    lprintf("  Laser calibration: file '%s' ", file.getAbsolutePath());
                    image = null;
                    image = ObreVex.readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                    // The dimensions are read before the null test below. A missing image
                    // therefore throws here and is caught as a logged failure instead of reaching
                    // that test.
                    height = image.getHeight();
                    width = image.getWidth();

                    if (image == null || m_canceled) {
                        lprintf("  Laser calibration: file '%s' does not exist or user canceled operation!", file.getAbsolutePath());
                        // Returning here stops calibration of both cameras without saving, logging
                        // the results or closing the log.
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


                        // The first image with laser points fixes the reference pose. It is the
                        // rotation of the Rc_0/Tc_0 pose by dtheta times the image distance from
                        // the first calibration image. The ground plane z = 0 (Ng, pg) is also
                        // carried into that camera frame.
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
                            // A direction cannot be moved by the affine toCamera directly. Instead
                            // the point Pcor+Ncor is transformed and Pcor0 is subtracted.
                            Ncor0 = CalibrationToolkit.toCamera(Ncor.plus(Pcor), R0, T0).minus(Pcor0);

                            MAT Px = Ng.times(-pg);
                            MAT Pn = Ng.plus(Px);
                            MAT Px0 = CalibrationToolkit.toCamera(Px, R0, T0);
                            MAT Pn0 = CalibrationToolkit.toCamera(Pn, R0, T0);
                            Ng0 = Pn0.minus(Px0);
                            // The plane offset is recomputed from a transformed point on the
                            // plane, so the form N·x + p = 0 still holds.
                            pg0 = -MAT.scalar(MAT.dot(Ng0, Px0));
                        }
                        // Rotation angle relative to the reference image, assuming a constant
                        // dtheta per image number.
                        double theta = (imageNo - (double)firstImageNo) * dtheta;
                        MAT[] rotcam = rotateCamera(R0, T0, Pcor, Ncor, theta); // rotate to R0,T0 frame of reference
                        MAT Rn = rotcam[0];
                        MAT Tn = rotcam[1];

                        // Rotation about the axis in the reference camera frame. It moves the
                        // ground plane to where it sits for this image.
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
                            // Back-projects the pixel along the ray from the camera origin through
                            // the normalised point (xp, yp, 1) and intersects it with the rotated
                            // ground plane. The result is a 3D laser point.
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
                // Signed distance of each laser point from the first plane fit. Its mean and
                // spread set the outlier cut-off.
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
                // Keeps only points closer to the plane than one standard deviation, then refits
                // the laser plane on those. If LP is empty, cn is 0 and the mean becomes NaN.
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

    public void saveDistortedImage(String dataDir, int imageNo) throws Exception {
        String name = String.format("image%03d", imageNo);
        File file = new File(dataDir + File.separator + name + ".raw");
        BufferedImage image = null;
        image = ObreVex.readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
        BufferedImage debayered = bayerDemosaicAHD(image);

        try {
            // Writes to a fixed absolute Windows path.
            ImageIO.write(debayered, "png", new File("C:\\distorted_" + name + ".png"));
        } catch (Exception e) {
            e.printStackTrace(m_Log);
            e.printStackTrace();
        }

    }

}
