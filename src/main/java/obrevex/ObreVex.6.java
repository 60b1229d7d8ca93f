package obrevex;

import drabero.CalibrationToolkit;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import tallelio.MAT;

public class ObreVex
{
    private int[]
    LASER_MIN_YPOS = new int[] {0,0};
    private int[]
    LASER_MAX_YPOS = new int [] {LASER_IMAGE_HEIGHT-1, LASER_IMAGE_HEIGHT-1};

    private static int
    CAM_0_CALIB_CHESSBOARD_RANGE [] = new int[] {0, 415};
    private static int
    CAM_1_CALIB_CHESSBOARD_RANGE [] = new int[] {0, 415};
    private static int
    CAM_0_CALIB_LASER_SAMPLES [] = new int[] {208, 232, 256, 280},
    CAM_1_CALIB_LASER_SAMPLES [] = new int[] {137, 161, 185, 209};

    private int
        CALIB_IMAGE_WIDTH=752,
        CALIB_IMAGE_HEIGHT=480,
        NUMBER_OF_CALIBRATION_IMAGES = 400;

    // grid points used for white balancing
    private double [][] GRID_SAMPLE_POINTS_FOR_WB = {{1.5},{0.5}};

    private boolean m_canceled = false;
    private double m_goodnessValue = 0.0;
    private  CountDownLatch m_calibrationDoneSignal;

    public class CalibrationWorker implements
            Runnable
    {
        int         camNo = 0;
        int         acceptedImages = 0;
        MAT         Ino = null;
        MAT         Lno = null;
        MAT         LP = null;
        LinkedList<LinkedList<Point2d>> x = null;
        LinkedList<LinkedList<Point3d>> X = null;
    int         width = 0;
    int         height = 0;

    BufferedImage m_RotCentersImg = null;

    CountDownLatch m_cameraDoneSignal;
    CountDownLatch m_laserDoneSignal;

    String      dataDir;
        String      resDir;

        WhiteBalancer wb = null;
        MAT         Ng = null;
        double      pg = 0.0;
        int         firstImageNo;

        public double mean2D(BufferedImage image) {
            int width=image.getWidth();
            int height=image.getHeight();
            // The image must be backed by a DataBufferUShort, or this cast throws
            // ClassCastException. The short values are summed as signed numbers, so samples at or
            // above 32768 come out negative.
            short [] pixels= ((DataBufferUShort) (image.getRaster().getDataBuffer())).getData();
            double ave=0.0;
            for(int i=0;i<width*height;i++)
                ave+=pixels[i];
            // An image with zero pixels divides by zero and gives NaN.
            ave/=(width*height);
            return ave;
        }

    public boolean calibrateRotationCenter(int camNo,String dataDir) {

        for(int i =0; i < NUMBER_OF_CALIBRATION_IMAGES/4; i++)
        {
           try {
                // Every fourth image belongs to this pass, offset by 2 plus the camera number.
                // With camNo 1 and i 3 this gives image 15, so the two cameras never pick the same
                // image.
                int     imageNo = i*4+2+camNo;
                String name = String.format("image%03d", imageNo);
                File file = new File(dataDir+ File.separator +name+".raw");
                // The image number must lie inside the camera's inclusive chessboard range;
                // numbers outside it are skipped and not counted as errors.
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

               // The width and height above are read before this null test, so a null image throws
               // first and reaches the catch below. That catch skips the frame instead of taking
               // the error branch.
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
                   // m_RotCentersImg keeps the per-pixel maximum, so the laser positions from
                   // every rotation image add up into one trace. run() must allocate it before
                   // this method runs.
                   m_RotCentersImg = maxInImage(m_RotCentersImg,image); // accumulate the per-pixel maximum over the rotation images
                   ledProgress();
               } else {
                   lprintf("  Laser calibration: ERROR: file '%s'" +
                           " NOT FOUND or calibration canceled",
                           file.getAbsolutePath());
                   // A cancel stops the whole rotation-center pass at once and drops the images
                   // already added up.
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
        // Only columns 380 to 479 are filled. All other columns stay black in the cleaned image.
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

            // Drawing the source into a TYPE_INT_RGB buffer gives packed 0xRRGGBB ints, so the
            // DataBufferInt cast below always works.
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
            // Zero here stands for "not found yet". A hit on row 0 therefore never counts as the
            // first hit, and a later hit becomes the first one instead.
            int first = 0;
            int last = 0;
            for(j = 0; j < h; j++)
            {
                // find the first and last non-zero pixel on the column
                if(src[j*w + i] > 0){
                    // The first non-zero pixel sets both first and last. Every later hit only
                    // moves last further down.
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
            // Clamping to 1 avoids a divide by zero for a black pixel; all its scaled channels
            // then become 0.
            if(brightness < 1)
                brightness = 1;

            // Each channel is scaled so the brightest one becomes 255. For example, (100,20,10)
            // becomes (255,51,25). Since brightness is the channel maximum, no value can go above
            // 255.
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
            // The distance is measured to pure red (255,0,0) in normalized color space, so it does
            // not depend on how bright the pixel is.
            int colorDistance = (int)Math.sqrt(dr*dr + dg*dg + db*db); // distance to pure red
            pv = 0;
            if(brightness > brightnessThreshold) // enough bright
                pv += 4194304; // 4*256*256 (red)
            if(colorDistance < colorThreshold)
                pv +=  64;
            if(brightness > brightnessThreshold && colorDistance < colorThreshold)
            {// actually caught the rotation laser
                // A pixel that passes both tests is replaced fully with its brightness in the
                // green channel, dropping the partial marks above.
                pv = brightness << 8; // set shades of green

            }
            dst[j] = pv;
        }

        return dstimage;
    }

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

            // Only a pixel whose red exceeds green by more than brightnessTH stays non-zero; all
            // other pixels fall to 0 here. With red 200, green 50 and threshold 10, the result is
            // 140, so the pixel becomes a laser hit.
            pv = pr - pg - brightnessTH ;

            if(pv < 0)
                pv = 0;

            // A laser hit keeps its red value but moves it into the green channel, so later
            // green-only stages see the hits. Other pixels keep their red value in the red
            // channel.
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
                    return;
                }
                m_RotCentersImg = new BufferedImage(CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
                lprintf("Processing data from camera %d\n", camNo);

                Color		color = camNo == 0 ? Color.red : Color.green;
                String      calFileName = calFileName(resDir, camNo);


                this.x = new LinkedList<LinkedList<Point2d>>();
                this.X = new LinkedList<LinkedList<Point3d>>();
                Ino = MAT.MAT();
                Lno =  MAT.MAT();

                lprintf(" Performing camera calibration next\n");

                int                 threadCount =
                        Runtime.getRuntime().availableProcessors();

                // Half the processors are used, with at least one thread. The same count sets each
                // latch, so every worker must count down exactly once, or await never returns.
                threadCount = Math.max(1, threadCount / 2);

                m_cameraDoneSignal =
                        new CountDownLatch(threadCount);

                CalibrationCameraWorker[] workers = new CalibrationCameraWorker[threadCount];

                // One permit is shared by all camera and laser workers, so they take turns on the
                // shared lists and matrices.
                Semaphore sem = new Semaphore(1);
                for (int i = 0; i < workers.length; i++)
                {
                    workers[i] = new CalibrationCameraWorker(calFileName,  sem);
                }

                try
                {
                    m_cameraDoneSignal.await();
                    lprintf("All Camera calibration threads finished for cam " + camNo);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                lprintf(" Computing camera calibration\n");

                long time   = System.currentTimeMillis();


                // do the calibration
                Map<String, MAT> cal = CalibrationToolkit.calibrate(this.acceptedImages, x, X, Ino, this.width, this.height);

                lprintf(" Camera calibration took: " + (System.currentTimeMillis()-time) + " ms\n");

                time = System.currentTimeMillis();

                int[] blackSample = new int[]{0,0,0};
                int[] whiteSample = getWhiteBalanceValues(cal, dataDir, GRID_SAMPLE_POINTS_FOR_WB);

                int wsBrightness = Math.max(whiteSample[0],Math.max(whiteSample[1],whiteSample[2]));
                // This scale makes the brightest white-sample channel 255. For example,
                // (200,180,160) becomes (255,230,204). An all-zero sample keeps a scale of 1.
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
                // The loop starts at 2 because image 1 is already the starting sum. Each other
                // pose is rotated back by dtheta times its image-number gap to image 1, so the
                // average is taken in the first frame. The loop variable x hides the field x.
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

                cal.put("calibImageCount", MAT.MAT(NUMBER_OF_CALIBRATION_IMAGES).transp());

                wb = new WhiteBalancer(cal, 1.0);
                LP = MAT.MAT();

                lprintf(" Performing laser calibration next\n");

                // next calibrate the laser light plane
                int                 th = 20;
                // The threshold picks the gray level at which 90% of the pixels are darker. For a
                // 752 by 480 image this is 324864 pixels.
                int                 th2 = (int) (0.9*CALIB_IMAGE_WIDTH*CALIB_IMAGE_HEIGHT);
                // The histogram is shared across the sample images. Whether it is cleared between
                // images depends on calculate8bitHistogram.
                int[]               histogram = new int[256];
                int[]               calibLaserSamples = null; // array of the calibration files assigned for each of the cameras
                if(camNo == 0)
                    calibLaserSamples = CAM_0_CALIB_LASER_SAMPLES;
                else
                    calibLaserSamples = CAM_1_CALIB_LASER_SAMPLES;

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

                    // A missing sample image or a cancel ends run() here without a countDown on
                    // m_calibrationDoneSignal, so a waiter on that latch is never released.
                    if (image == null || m_canceled){
                        lprintf("  Laser samples: ERROR: file '%s'" +
                                        " NOT FOUND or calibration canceled",
                                file.getAbsolutePath());
                        return;
                    }
                }

                if(goodSamples > 0)
                {
                    // The laser threshold is half the average 90% gray level, with a lower limit
                    // of 8. With no good samples, it stays at 20.
                    th = (int)(posSum / goodSamples);
                    th = (int)(th * 0.5);
                    if(th < 8)
                        th = 8;
                }

                m_laserDoneSignal =
                        new CountDownLatch(threadCount);

                CalibrationLaserWorker[] lworkers = new CalibrationLaserWorker[threadCount];


                // This loop runs over workers.length. That equals threadCount, the size of
                // lworkers.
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
                if(LP == null)
                {
                    lprintf("ERROR: NO LASER POINTS FOUND FOR CAM " + camNo);
                    lprintf("Calibration Failed \n");

                    // The value 30000 marks a failed calibration in m_goodnessValue.
                    m_goodnessValue = 30000;
                    m_calibrationDoneSignal.countDown();
                    return;
                }

                // fit a plane to the points
                MAT plane = CalibrationToolkit.toHessianNormalForm(CalibrationToolkit.planeFitZ(LP));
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

                // If LP has no columns, cn is zero, so the mean and deviation become NaN and every
                // point is rejected.
                mean /= cn;
                // standard deviation of the plane distances, scaled by 1.5
                double dev = 0;
                for (int i = 1; i <= cn; i++)
                {
                    MAT P = LP.get(MAT.$, i);
                    double D = MAT.dots(Nplane, P) + pplane;
                    dev += ((D-mean)*(D-mean));
                }
                // The plane distances of inliers must be below 1.5 standard deviations. Because
                // the test uses |D| and not |D minus mean|, a plane with a large mean offset can
                // reject most points.
                dev = MAT.sqrt(dev/cn) * 1.5;

                // for discarding weak samples
                // keep only those points whose distance to the fitted plane is below the scaled deviation
                for (int i = 1; i <= cn; i++)
                {
                    MAT P = LP.get(MAT.$, i);
                    double D = MAT.dots(Nplane, P) + pplane;

                    if(MAT.abs(D) < dev)
                    {
                        LP2 = MAT.MAT(LP2, P);
                    }

                }

                // The plane is fitted a second time using only the inliers. If no point passed,
                // LP2 stays empty.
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
                e.printStackTrace();
                lprintf("Calibration Failed \n");
                m_goodnessValue = 30000;


            }

            m_calibrationDoneSignal.countDown();
        }
    }

}
