package obrevex;

import drabero.CalibrationToolkit;
import drabero.ChessBoardDetector;
import drabero.CornerDetector;
import drabero.CornerFinder;
import drabero.Undistorter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import tallelio.MAT;

//=============================================================================
//               Face Scanner
//=============================================================================
public class ObreVex
{
    private int[] LASER_MIN_YPOS = { 0,
            0 };
    /**
     * The upper bound is an inclusive row index, hence height - 1.
     */
    private int[] LASER_MAX_YPOS = { LASER_IMAGE_HEIGHT - 1,
            LASER_IMAGE_HEIGHT - 1 };
    private static int[] CAM_0_CALIB_CHESSBOARD_RANGE = { 0,
            415 };
    private static int[] CAM_1_CALIB_CHESSBOARD_RANGE = { 0,
            415 };
    private static int[] CAM_0_CALIB_LASER_RANGE = { 184,
            304 };
    private static int[] CAM_1_CALIB_LASER_RANGE = { 113,
            233 };
    // some calibration parameters
    private int CALIB_IMAGE_WIDTH = 752;
    private int CALIB_IMAGE_HEIGHT = 480;

    /**
     * number of calibration images to use
     */
    private int NUMBER_OF_CALIBRATION_IMAGES = 400;

    /**
     * laser color detection threshold used for line detection
     */
    public int CALIB_LASER_COLOR_THRESHOLD = 235;

    private int LASER_MAX_WIDTH = 20;

    private static PrintStream m_Log;

    private boolean m_canceled = false;
    /**
     * maximum green projection of the undistorted laser calibration images
     */
    BufferedImage m_laserUniformityImg = null;

    /**
     * Runs the camera and laser calibration of one camera.
     */
    public class CalibrationWorker implements Runnable
    {
        int camNo = 0;
        int acceptedImages = 0;
        MAT Ino = null; // image numbers of accepted calibration images (1xN
        // matrix)
        MAT Lno = null; // image numbers of accepted laser calibration
        // images (1xN matrix)
        MAT LP = null; // 3D laser points (3xN matrix of 3D coordinates)
        LinkedList<LinkedList<Point2d>> x = null; // detected control
        // points in
        // (accepted) images
        LinkedList<LinkedList<Point3d>> X = null; // control points in the
        // real world
        int width = 0, height = 0;
        int lastOKImg = 0;
        double sharpnessValue;

        // Signals
        // when everything is completed
        CountDownLatch m_cameraDoneSignal;
        CountDownLatch m_laserDoneSignal;

        /**
         * directory, where the input images can be found
         */
        String dataDir;
        /**
         * result directory
         */
        String resDir;

        // rotation fields
        MAT R0 = null;
        MAT T0 = null;
        MAT Pcor0 = null;
        MAT Ncor0 = null;
        MAT Ng0 = null;
        double pg0 = 0;
        MAT Ng = null;
        double pg = 0;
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
            int laserThreshold = 20;
            Map<String, MAT> cal = null;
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
                // The thread starts at the end of the constructor, after all fields are assigned,
                // so run sees the final values.
                tc = new Thread(this);
                tc.start();
            }

            @Override
            public void run()
            {
                Undistorter uil = new Undistorter(cal);

                // NUMBER_OF_CALIBRATION_IMAGES / 4 groups of four frames: 400 gives 100
                // iterations, with frame numbers up to 399.
                for (int i = 0; i < NUMBER_OF_CALIBRATION_IMAGES / 4; i++)
                {
                    try
                    {
                        // Frames are interleaved in groups of four: laser frames use offset camNo
                        // and chessboard frames use offset 2 + camNo, so with i = 5 camera 1 reads
                        // laser frame 21 here and chessboard frame 23 in the camera worker.
                        int imageNo = i * 4 + camNo;
                        int nima = MAT.iscalar(cal.get("Ino") == null ? null : cal.get("n_ima"));
                        // checks whether the current image has a pre-calculated, matching calibration file
                        if (imageNo < cal.get("Ino").gets(1) || imageNo > cal.get("Ino").gets(nima))
                        {
                            continue;
                        }
                        // prepares and reads the right image
                        String name = String.format("image%03d", imageNo);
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
                            // Keeps, per pixel, the largest green value over all undistorted laser
                            // frames.
                            m_laserUniformityImg = maxGreenImage(m_laserUniformityImg, undistorted);

                            // #5 looking for laser-points
                            im = LaserDetector.segmentImage(undistorted, CALIB_LASER_COLOR_THRESHOLD, laserThreshold);
                            // #6 writing laser features detected by
                            // segmentation to disk
                            writeImage(true, "segmented", name, im);
                            // A 3x3 median removes isolated segmented pixels before the line
                            // centre is searched.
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
                            // Picks the first accepted calibration image whose number is greater
                            // than imageNo, or the last one if none is. With Ino = [10, 30, 50]
                            // and imageNo 35, refIma becomes 3; with imageNo 60 it stays at nima.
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
                            // The laser frame is turned relative to the reference pose by one
                            // dtheta per frame number, so imageNo 35 against reference 50 gives
                            // dTheta = -15 * dtheta.
                            double dTheta = dtheta * (imageNo - iref);
                            // rotating camera
                            MAT[] rc = ObreVex.rotateCamera(Rref, Tref, Pcor, Ncor, dTheta);
                            MAT R = rc[0];
                            MAT Tr = rc[1];

                            MAT Rtr = MAT.MAT(R, Tr);
                            // creating homogenous matrix to make 4D vectors
                            MAT Rtr_h = MAT.MAT(Rtr.get(1, MAT.$), MAT.$, Rtr.get(2, MAT.$), MAT.$, Rtr.get(3, MAT.$), MAT.$,
                                    MAT.MAT(0, 0, 0, 1));
                            MAT Rtr_h_inv = MAT.inv(Rtr_h);

                            // Column 4 of the homogeneous pose is the translation and column 3 is
                            // the third column of the rotation. Together they define the plane
                            // passed to separateLaserPoints2.
                            MAT Pxn2 = Rtr_h.get(MAT.range(1, 3), 4);

                            MAT Ngn2 = Rtr_h.get(MAT.range(1, 3), 3);
                            double pgn2 = -MAT.scalar(MAT.dot(Ngn2, Pxn2));
                            LinkedList<Point2d> list = separateLaserPoints2(XYF, Rtr_h_inv, pgn2, Ngn2, ccx, ccy, fcx, fcy, undistorted, undistorted);

                            writeImage(true, "points", name, undistorted);

                            if (!list.isEmpty())
                            {
                                // LP, Lno, T0 and the reference fields are shared by the worker
                                // threads, so they are only changed while the semaphore is held.
                                try
                                {
                                    sem.acquire();
                                }
                                catch (InterruptedException ie)
                                {
                                }
                                ;
                                // The first laser frame that produces points, under the semaphore,
                                // fixes the reference pose R0/T0 and firstImageNo. All later
                                // frames are rotated relative to it, so this block runs only once
                                // per worker.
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
                                    // A direction cannot be moved with a pose that includes
                                    // translation. The axis is therefore transformed as the point
                                    // Pcor + Ncor, and the transformed Pcor0 is subtracted.
                                    Ncor0 = CalibrationToolkit.toCamera(Ncor.plus(Pcor), R0, T0).minus(Pcor0);
                                    // features in world coordinates
                                    MAT Px = Ng.times(-pg);
                                    MAT Pn = Ng.plus(Px);
                                    // features in camera coordinates
                                    MAT Px0 = CalibrationToolkit.toCamera(Px, R0, T0);
                                    MAT Pn0 = CalibrationToolkit.toCamera(Pn, R0, T0);
                                    Ng0 = Pn0.minus(Px0);
                                    // The plane offset is recomputed from a transformed point, so
                                    // Ng0·X + pg0 = 0 holds in camera coordinates.
                                    pg0 = -MAT.scalar(MAT.dot(Ng0, Px0));
                                }
                                sem.release();

                                double theta = (imageNo - firstImageNo) * dtheta;
                                MAT[] rotcam = ObreVex.rotateCamera(R0, T0, Pcor, Ncor, theta);
                                MAT Rn = rotcam[0];
                                MAT Tn = rotcam[1];

                                // Turns the reference laser plane about the rotation axis by the
                                // angle between this frame and firstImageNo. The plane is rebuilt
                                // from two rotated points, like Ng0.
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
                                    // Converts pixels to normalized image coordinates. With lp.x =
                                    // 476, ccx = 376 and fcx = 1000, xp = 0.1. The ray (xp, yp, 1)
                                    // starts at the camera origin op.
                                    double xp = (lp.x - ccx) / fcx;
                                    double yp = (lp.y - ccy) / fcy;
                                    // ray through the image point in camera coords
                                    MAT wp = MAT.MAT(xp, yp, 1).transp();
                                    MAT op = MAT.MAT(0, 0, 0).transp();
                                    // intersection of a straight line with a plane in cameracoords
                                    MAT PP = CalibrationToolkit.linePlaneIntersection(wp, op, Ngn, pgn);
                                    LP = MAT.MAT(LP, PP);
                                }
                                // saving number of processed image in Lno (laser number)
                                Lno = MAT.MAT(Lno, MAT.MAT(imageNo));
                                sem.release();
                                ok = true;
                            }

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
                            lprintf("  Laser calibration: ERROR: file '%s' NOT FOUND or calibration canceled", file.getAbsolutePath());
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        lprintf("\n" + e.getLocalizedMessage());
                        e.printStackTrace();
                        e.printStackTrace(m_Log);
                    }
                }
                // Signals that this camera's laser pass has finished its loop.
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
                // The thread starts only after cfn and s are stored.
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
                        return;
                    }
                    try
                    {
                        // Chessboard frames sit two positions after the laser frames of the same
                        // group, so i = 5 and camNo = 0 gives frame 22, and the two workers never
                        // read the same file.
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
                                image = bayerDemosaicAHD(image);

                                writeImage(true, "debayered", name, image);
                                image = equalize(convertToGray(image));
                                writeImage(true, "gray", name, image);

                                // Sharpness is only measured on these two frames, one per camera,
                                // so sharpnessValue comes from a single image.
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
                                    // Adding 0.5 and truncating rounds the non-negative subpixel
                                    // corner to the nearest pixel.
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
                                    // The chessboard is searched a second time with the refined
                                    // corners, so t is replaced by the result found on subpixel
                                    // positions.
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
                                    LinkedList<Point3d> cs = new LinkedList<Point3d>();
                                    // t[1] holds board coordinates. The board is taken as the
                                    // plane z = 0, so each control point gets z = 0.
                                    for (Point2d p : t[1])
                                    {
                                        cs.add(new Point3d(p.x, p.y, 0));
                                    }
                                    // Ino, x, X, lastOKImg and acceptedImages are shared with the
                                    // other worker's threads, so they are only changed while the
                                    // semaphore is held.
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
                                        lprintf(" reordering ");

                                        for (int k = 1; k <= acceptedImages; k++)
                                        {

                                            int val = (int) Ino.gets(k);
                                            if (val > imageNo)
                                            {

                                                // Rebuilds Ino with imageNo inserted at 1-based
                                                // position k. The new list is one entry longer, so j
                                                // runs up to oldValues.length inclusive. Old entries
                                                // before k keep their index and later ones shift by
                                                // one: [10, 30, 50] with 20 inserted at k = 2 gives
                                                // [10, 20, 30, 50].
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

                                                // x and X are 0-based and kept parallel to Ino, so
                                                // the matching entries go in at k - 1.
                                                x.add(k - 1, t[0]);
                                                X.add(k - 1, cs);
                                                // Ends the scan after the first insertion so the
                                                // image is added only once.
                                                k = acceptedImages + 1;
                                            }
                                        }
                                        lprintf("  -Camera calibration        Ino = %s", Ino.toString());
                                    }
                                    else
                                    {
                                        lprintf(" order ok ");
                                        System.out.println("\nlastOKImg = " + lastOKImg + " imageNo = " + imageNo);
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
                                return;
                            }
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
                // Signals that this camera's chessboard pass has finished its loop.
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
            // The worker starts running as soon as it is constructed.
            Thread t = new Thread(this);
            t.start();
        }

    }

}
