package obrevex;

import com.sun.j3d.utils.geometry.GeometryInfo;

import elterel.Debug3D;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import tallelio.MAT;

public class ObreVex {
    static boolean OFF_SCREEN_HANG = true;
    static double PATTERN_SQUARE_SIZE= 9.; // mm

    private int TEXTURE_IMAGE_WIDTH=752;
    private int TEXTURE_IMAGE_HEIGHT=480;
    private int LASER_IMAGE_WIDTH=752;
    private int FINAL_MESH_WIDTH = 100;
    private int FINAL_MESH_HEIGHT = 100;

    private int NUMBER_OF_FACE_IMAGES=400;
    private int[] TEXTURE_IMAGES_NUMEBRS={271, 298, 117, 144};
    //Camera Brightness Adjustments
    private boolean USE_TEXTURE_LEVELS_ADJUSTMENT=false;
    private double TEXTURE_GAMMA=1.0;
    private double TEXTURE_TEMP = 1.0; // normal
    private int TEXTURE_LEVEL_MIN=0;
    private int TEXTURE_LEVEL_MAX=255;

    // AUTO LEVEL STUFF

    private boolean USE_TEXTURE_AUTOLEVELS_ADJUSTMENT=false;

    private double TEXTURE_LEVEL_MIN_PCT=0.5;
    private double TEXTURE_LEVEL_MAX_PCT=99.85;

    /**
     * Limits are given in mm and divided by the square size, so they are in pattern-square units
     * like the meshes.
     */
    private double CLIP_X_MIN = -108. / PATTERN_SQUARE_SIZE;
    private double CLIP_X_MAX =  108. / PATTERN_SQUARE_SIZE;
    private double CLIP_Y_MIN =  -55. / PATTERN_SQUARE_SIZE;
    private double CLIP_Y_MAX =  144. / PATTERN_SQUARE_SIZE;
    private double CLIP_Z_MIN= -100. / PATTERN_SQUARE_SIZE;
    private double CLIP_Z_MAX = 200. / PATTERN_SQUARE_SIZE;

    private double CLIP_CENTER_X = 0. / PATTERN_SQUARE_SIZE;
    private double CLIP_CENTER_Y = -18. / PATTERN_SQUARE_SIZE;
    private double CLIP_RADIUS_MIN  = 18. / PATTERN_SQUARE_SIZE;
    private double CLIP_RADIUS_MAX  = 108. / PATTERN_SQUARE_SIZE;

    private static PrintStream m_Log;
    private String m_SerialNumber="";

    private double m_CBVTOffsetTx=0f;
    private double m_CBVTOffsetTy=0f;
    private double m_CBVTOffsetTz=0f;
    private double m_CBVTOffsetRx=0f;
    private double m_CBVTOffsetRy=0f;
    private double m_CBVTOffsetRz=0f;

    private double m_ProMaxProFacePosX=0.;
    private double m_ProMaxProFacePosY=0.;
    private double m_ProMaxProFacePosZ=0.;

    private double m_ProMaxXrayPosX=0.;
    private double m_ProMaxXrayPosY=0.;
    private double m_ProMaxXrayPosZ=0.;
    private double m_ProMaxAngleError=0.;

    private Vector3d m_ProMaxXVec=new Vector3d(1, 0, 0);
    private Vector3d m_ProMaxYVec=new Vector3d(0, 1, 0);
    private Vector3d m_ProMaxZVec=new Vector3d(0, 0, 1);

    private boolean m_normalDir = true;
    private boolean m_canceled  = false;
    private double  m_progress  = 0.;

    private CountDownLatch m_contourDoneSignal;
    private boolean m_reservednumbers[];
    private boolean m_skipCreateSurface=false;
    
    public Debug3D Debug3D_2 = null;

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

                     MAT Mw=toWorldMAT(cals);
            int cpuCount=Runtime.getRuntime().availableProcessors();
            // Use at least two threads so each of the two cameras gets threadCount/2 ≥ 1 workers.
            // With an odd count, e.g. 5, only 2×2 workers are created while the latch still waits
            // for 5.
            int threadCount=Math.max(2, cpuCount);
            m_contourDoneSignal = new CountDownLatch(threadCount);

            // Each camera array holds one row of LASER_IMAGE_WIDTH points for half the face
            // images: 752 × 400 / 2 = 150400 points.
            Point3d[] meshCam0 = new Point3d[LASER_IMAGE_WIDTH*NUMBER_OF_FACE_IMAGES/2];
            Point3d[] meshCam1 = new Point3d[LASER_IMAGE_WIDTH*NUMBER_OF_FACE_IMAGES/2];
            Point3d[][] meshes = new Point3d[][] { meshCam0, meshCam1 };
            m_reservednumbers = new boolean[NUMBER_OF_FACE_IMAGES];
            calcProgressTicks();

            ContourWorker workers[] = new ContourWorker[threadCount];
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < threadCount / 2; j++) {
                    // This slot is indexed by camera only, so each pass of j overwrites workers[0]
                    // or workers[1]. The latch is still sized for threadCount, and await below
                    // returns only after threadCount countDowns from the workers.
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

            // Clipping must come before writeMesh, because the written files are what get read
            // back below. The skip path depends on these earlier files already existing.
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
        // Share of the total angular span lying on the minAngle side, used to split the texture
        // columns into right and left. If both angles are 0 this is 0/0 and yields NaN.
        double ratio = Math.abs(minAngle)/(Math.abs(maxAngle)+Math.abs(minAngle));
        int right = (int) (ratio * FINAL_MESH_WIDTH + 0.5);
        int left = FINAL_MESH_WIDTH - right;
        System.out.println("right: "+right+" left: "+left);
        
        // The part of the left span within 75° gets sec3 columns, and the rest is split between
        // sec2 and sec1. For example, with maxAngle 90° and left 50, sec3 = 75/90·50 + 0.5 → 42,
        // sec2 = 4, sec1 = 4.
        int sec3 = (int) (Math.min(Math.abs(maxAngle), Math.toRadians(75)) 
            / Math.abs(maxAngle) * left + 0.5);
        int sec2 = (left - sec3) / 2;
        int sec1 = left - sec2 - sec3;
        
        // Mirror of the left side: sec4 covers up to 75° of minAngle, and sec5/sec6 share the rest
        // of the right columns.
        int sec4 = (int) (Math.min(Math.abs(minAngle), Math.toRadians(75)) 
            / Math.abs(minAngle) * right + 0.5);
        int sec5 = (right - sec4) / 2;
        int sec6 = right - sec5 - sec4;
        
        System.out.println("sec1: "+sec1+" sec2: "+sec2+" sec3: "+sec3+" sec4: "+sec4+" sec5: "+sec5+" sec6: "+sec6);
        // Blend map for blending all image

        int nn = TEXTURE_IMAGES_NUMEBRS.length;
        int sectorWidth = FINAL_MESH_WIDTH/nn;
        int blendZone = 10;
        int blendZones[] = new int[]  { 0,
                                        sec2/3, (int)(sec3 * 0.25), (int)(sec3 * 0.1), 
                                        (int)(sec4 * 0.25), sec5/3 };
        System.out.println("nn: "+nn);
        // offsets[i] is the starting column of the section in front of the seam i. The last two
        // entries both equal the full width, because sec1..sec6 sum to left+right.
        int offsets[] = new int[] {0, sec1, sec1+sec2, sec1+sec2+sec3, sec1+sec2+sec3+sec4, 
            sec1+sec2+sec3+sec4+sec5, sec1+sec2+sec3+sec4+sec5+sec6,
                sec1+sec2+sec3+sec4+sec5+sec6 };

        BufferedImage images[] = new BufferedImage[nn];
        int pblTemp = FINAL_MESH_WIDTH;
        int pbrTemp = pblTemp;

        // This walks from the right seam to the left and shrinks a seam's blend zone when its
        // right edge overlaps the previous seam's left edge. The symmetric zone nn-i is shrunk by
        // the same amount, which needs nn-i to be inside blendZones (nn ≤ 6).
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
                // When scanning backwards, the images are taken in mirrored order. Even numbers
                // move to the next odd frame and odd numbers to the previous even frame, staying
                // within 0..NUMBER_OF_FACE_IMAGES-1.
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
                
                // A missing image or a cancel abandons the whole surface creation. In that case
                // the log is left open and no result file is written.
                if (rawimage == null || m_canceled)
                {
                	return;
                }
                
                BufferedImage debayered = bayerDemosaicAHD(rawimage);
                // The low bit of the frame number chooses the camera calibration, so even frames
                // belong to camera 0 and odd frames to camera 1.
                WhiteBalancer wb = wbs[imageNo&1];
                BufferedImage src = wb.getWhiteBalancedImage(debayered);

                System.out.println(" bl:" + bl + " br:" + br + " pbl:" + pbl + " pbr:" + pbr);
                images[i]=createRemappedImage(src, cals, dataDir, TEXTURE_IMAGES_NUMEBRS[i], 
                    4, bl, br, pbl, pbr, mesh, FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT, m_normalDir);

                writeImage(false, "remapped", String.format("image%03d", imageNo), images[i]);
                // Remember this seam's blend edges for the next image to the left. On a failed
                // image the previous edges are kept.
                pbl = bl;
                pbr = br;
                ledProgress();
            }
            catch(Exception e)
            {
                e.printStackTrace(m_Log);
            }
        }

        images = autoAdjustBrightness(images);
        
        BufferedImage img = sumImage(images);
        if (USE_TEXTURE_LEVELS_ADJUSTMENT)
        {
            img = applyLevels(img,TEXTURE_LEVEL_MIN,TEXTURE_LEVEL_MAX,TEXTURE_GAMMA);
        }
        if (USE_TEXTURE_AUTOLEVELS_ADJUSTMENT)
        {
            img=applyLevelsPct(img,0.,TEXTURE_LEVEL_MAX_PCT);
            img = applyLevels(img,TEXTURE_LEVEL_MIN,TEXTURE_LEVEL_MAX,TEXTURE_GAMMA);
            img=applyLevelsPct(img,TEXTURE_LEVEL_MIN_PCT,100.);
        }
        writeImage(false, null, "sumimage", img);
        ledProgress();

        BufferedImage thumbImg=null;
        if (!OFF_SCREEN_HANG) {
            
            GeometryInfo gi = Debug3D_2.createMesh(mesh, 
                FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT, true);
            Debug3D_2.createShape(true, Color.BLUE, img, gi);
            
        } else {
            // In off-screen mode, the thumbnail is a byte copy of sumimage.png read back from
            // disk. This relies on writeImage having stored it under that name in resDir.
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
			 // Rotation about Z is applied before scaling. Scaling is uniform, so the order does
			 // not change the result.
			 rotZ.rotZ(Math.toRadians(m_ProMaxAngleError));
			 for(Point3d p : mesh) if (p!=null) rotZ.transform(p);
		}

        // Mesh coordinates are in pattern-square units, and multiplying by PATTERN_SQUARE_SIZE
        // converts them to mm (9 mm per unit).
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
		
		// The face-to-x-ray position difference is projected onto the axis vectors and added to
		// the fixed translation offset. With identity axes this gives offsetX = Tx + dX.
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
        m_progress=100.;
    }

    /////////////////////////////////////////////////////////////////////////

    private BufferedImage[] autoAdjustBrightness(BufferedImage[] src)
    {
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

            rows = (int)src[k].getHeight();
            cols = (int)src[k].getWidth();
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

            // The output size is taken from the first non-null image. This assumes every remapped
            // image shares that size, or getRGB goes out of range.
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
            // Mean per channel over the middle third of the rows only. If a band holds no opaque
            // pixels, pixelCounts[k] is 0 and brightness becomes NaN, which then spreads into
            // every gain that uses it.
            brightness[k] /= 3.0D * pixelCounts[k];
        }

        for (int k = 0; k < n; k++)
        {
            if (src[k] == null)
            {
                continue;
            }

            // Every image is scaled to match the mean brightness of image index 2, so src must
            // hold at least three entries and src[2] must be non-null. If src[2] is null its
            // brightness stays 0 and every gain becomes 0, turning all images black.
            double gain = brightness[2] / brightness[k];

            // Indices 1 and 4 get an extra 20% gain. With the four texture images only index 1 is
            // affected, since index 4 does not exist.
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

                    // Only the upper bound is clamped. Gain is a ratio of non-negative means, so
                    // the channels never go below 0; the & 0xff masks below would otherwise wrap
                    // an overflow.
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
    
    private void clipToVolume(Point3d[] mesh)
    {
        int cnt=0;
        for (int i = 0; i < mesh.length; i++)
        {
            Point3d p=mesh[i];
            // Every slot is cleared first and refilled only if the point survives all tests. Null
            // entries mark rejected or missing points for the later steps.
            mesh[i] = null;
            if (p == null) continue;
            if (p.x < CLIP_X_MIN) continue;
            if (p.x > CLIP_X_MAX) continue;
            if (p.y < CLIP_Y_MIN) continue;
            if (p.y > CLIP_Y_MAX) continue;
            if (p.z < CLIP_Z_MIN) continue;
            if (p.z > CLIP_Z_MAX) continue;
            // Points must also lie in a ring around the center in the XY plane, between 2 and 12
            // units of radius (18 and 108 mm), with radii compared squared.
            double x = p.x-CLIP_CENTER_X;
            double y = p.y-CLIP_CENTER_Y;
            double rsqr = x*x+y*y;
            if (rsqr < (CLIP_RADIUS_MIN*CLIP_RADIUS_MIN)) continue;
            if (rsqr > (CLIP_RADIUS_MAX*CLIP_RADIUS_MAX)) continue;
            cnt++;
            mesh[i]=p;
        }
    }

    private static Point3d interpolate(Point3d from, Point3d to, double t) {
        double dx = to.x-from.x, dy = to.y-from.y, dz = to.z-from.z;
        return new Point3d(dx*t+from.x, dy*t+from.y, dz*t+from.z);
    }
    
    /**
     * Bilinear blend: r interpolates along c00→c10 and c01→c11, then s interpolates between those
     * two results.
     */
    private static Point3d interpolate(
        Point3d c00, Point3d c01, Point3d c10, Point3d c11, double r, double s) {
        Point3d lower=interpolate(c00, c10, r);
        Point3d upper=interpolate(c01, c11, r);
        return interpolate(lower, upper, s);
    }
}
