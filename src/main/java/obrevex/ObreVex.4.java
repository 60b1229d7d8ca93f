package obrevex;
import drabero.ChessBoardDetector;
import drabero.Undistorter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import tallelio.MAT;

/**
 * 2D/3D face scanner implementation
 */
public class ObreVex {
    private int CALIB_IMAGE_WIDTH = 752;
    private int CALIB_IMAGE_HEIGHT = 480;
    private static PrintStream m_Log = null;
    /**
     * Directory holding the calibration result files
     */
    private String m_ResultDir;
    private boolean m_canceled = false;
    private Double[] m_pixelErrors_left = null;
    private Double[] m_pixelErrors_right = null;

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
            // Intrinsic matrix built from fc, cc and alpha_c; skew enters as alpha_c times fc(1),
            // so fc, cc and alpha_c must all be present in the calibration map.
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

            // The pose is extrapolated from the first calibration image: rotTheta is the per-step
            // angle times the number of steps since ino[0], e.g. imageNo 12, ino[0] 5, theta 0.1
            // gives 0.7 rad.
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

            // Loops start at -1, so each axis yields count+1 world points (e.g. a count of 7 gives
            // 8 points, -1..6) and the marked grid extends one square beyond the detected corners.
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

            // Points were projected without distortion terms, so they only line up with the
            // undistorted image, not with the raw debayered one.
            BufferedImage undistorted = uil.undistortImage(debayered, 1);

            undistorted = markPoints(undistorted, points, Color.RED, 1);

            //Print
            try {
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

        int[] rgb = new int[3];
        MAT cc = cal.get("cc");
        MAT fc = cal.get("fc");
        MAT kc = cal.get("kc");

        // A missing "Ino" entry is caught as a NullPointerException and leaves ino null, so the
        // method then returns all zeros rather than failing.
        int[] ino = null;
        try{
            ino = MAT.toIntArray(cal.get("Ino"));
        }catch (NullPointerException e){}
        if(ino != null){
            // Index i is 1-based because pose keys are named Rc_1, Tc_1 and so on; ino[i-1] is the
            // image number for pose i.
            for(int i = 1; i <= ino.length; i++){

                String name = String.format("image%03d", ino[i-1]);
                File file = new File(dataDir + File.separator + name + ".raw");

                BufferedImage image = null;

                image = readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);

                // One unreadable image or a cancel request aborts the whole estimate with null,
                // not a partial average.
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
                    // Each sample is scaled so its brightest channel becomes 255, e.g. (100, 50,
                    // 25) becomes (255, 128, 64); an all-black sample keeps scale 1 to avoid
                    // dividing by zero.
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
                // The average divides by samples per image times image count, using integer
                // division that truncates; an empty sample set would divide by zero here.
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
        int[] rgb = new int[3];
        // Window side is 2r+1 so it is centred on (x, y); r=2 gives 25 pixels averaged per
        // channel.
        int n = 2 * r + 1;
        int n2 = n * n;
        int[] t = new int[n2];
        sampleImage.getRGB(x - r, y - r, n, n, t, 0, n);
        for (int i = 0; i < n2; i++) {
            int v = t[i];
            // Channels are taken from packed ARGB ints as returned by getRGB; alpha is ignored.
            rgb[0] += ((v >> 16) & 0xFF); //red
            rgb[1] += ((v >> 8) & 0xFF);  //green
            rgb[2] += ((v >> 0) & 0xFF);  //blue
        }
        // Integer division truncates each channel mean toward zero.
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
        // Camera 0 fills the left error array and any other number the right one.
        if (camNo == 0) {
            m_pixelErrors_left = (Double[]) err.toArray();
        } else {
            m_pixelErrors_right = (Double[]) err.toArray();
        }
        // The separator string has no format specifiers, so camNo passed here is ignored by the
        // format.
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
            // Pose index i is 1-based while the printed image number comes from ino[i-1].
            lprintf("  Image no %d\n", ino[i - 1]);
            String Tci = String.format("%8s", String.format("Tc_%d", i));
            String Rci = String.format("%8s", String.format("Rc_%d", i));
            // Assumes Rc prints as three text lines, one per rotation matrix row; fewer lines
            // would throw here.
            String[] rci = Rc.toString().split("\n");
            lprintf("  - Translation:         " + Tci + "= [  %3.5f   %3.5f   %3.5f ]\n",
                    (Tc.toArray()));
            lprintf("  - Rotation:            " + Rci + "= [%s ]\n", rci[0]);
            lprintf("                                   [%s ]\n", rci[1]);
            lprintf("                                   [%s ]\n", rci[2]);
        }
    }

    public class CalibrationWorker implements Runnable {
        int camNo = 0;
        int acceptedImages = 0;
        MAT Ino = null; //Camera calibration images
        MAT Lno = null; //Laser calibration images
        MAT LP = null;
        LinkedList<LinkedList<Point2d>> x = null;
        LinkedList<LinkedList<Point3d>> X = null;
        int width = 0;
        int height = 0;
        int lastOKImg = 0;
        double sharpnessValue;
        BufferedImage m_RotCentersImg = null;
        CountDownLatch m_cameraDoneSignal;
        CountDownLatch m_laserDoneSignal;
        Map<String, MAT> cals[];
        MAT Mw;
        String dataDir;
        String resDir;
        WhiteBalancer wb = null;
        //Estimated rotation matrix for the camera
        MAT R0 = null;
        MAT T0 = null;
        MAT Pcor0 = null;
        MAT Ncor0 = null;
        //Estimated gravity for 2 positions. Ng = gravitational normal, pg = block distance from origo
        MAT Ng0 = null;
        /**
         * pg0 and pg are block distances from origo paired with the normals Ng0 and Ng for the two
         * positions.
         */
        double pg0 = 0;
        MAT Ng = null;
        double pg = 0;
        //1st image no
        int firstImageNo;
    }

}
