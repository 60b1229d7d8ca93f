package obrevex;

import drabero.CalibrationToolkit;
import drabero.ChessBoardDetector;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import tallelio.MAT;

public class ObreVex {

    static double PATTERN_SQUARE_SIZE = 9.0;

    static private PrintStream m_Log;
    static private long m_StartTime;
    private String m_DebugDir;
    private String m_ResultDir;

    /**
     * Writes a mesh of Point3d objects to a file named name.txt.
     * A null mesh element will be written as (0 0 0)
     */
    public void writeMesh(boolean debugOnly,String subdir,String name,Point3d mesh[],int cols)
    {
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

    private int FINAL_MESH_WIDTH = 100;
    private int FINAL_MESH_HEIGHT = 100;
    /**
     * Writes a mesh of Point3d objects to a file named name.txt,
     * with scaled vertices and texture coordinates.
     */
    public void writeRomexisMesh(boolean debugOnly,String subdir,String name,Point3d mesh[],int cols)
    {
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
                // Texture u comes from i/FINAL_MESH_WIDTH and v from i%FINAL_MESH_WIDTH, both
                // scaled to 0..1. With width 100, i=250 gives u=2/99 and v=50/99. The header
                // always says 100x100, whatever mesh.length and cols are.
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
                // All three coordinates are read even for invalid points so the scanner stays
                // aligned with the next record.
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

    private CountDownLatch m_calibrationDoneSignal;
    private CountDownLatch m_contourDoneSignal;
    private boolean m_reservednumbers[];
    private boolean m_skipCreateSurface;

public static BufferedImage bayerDemosaicAHD(byte sp[],int sw,int sh)
{
	long starttime=System.currentTimeMillis();
    RawImageSource ris = new RawImageSource();
    BufferedImage dst = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
    int[] dp = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();
    long starttime2 = System.currentTimeMillis();
    short[][]db = ris.ahd_demosaic(sw, sh, sp);
    starttime2 = System.currentTimeMillis() - starttime2;
    // ahd_demosaic output is assumed to hold one RGB triple per pixel in row-major order with
    // non-negative values; only the upper bound is clamped to 255.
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



    public static BufferedImage bayerDemosaicAHD(BufferedImage src)
{
	int sw=src.getWidth();
	int sh=src.getHeight();
	short image[][]=new short[sh][sw];
    RawImageSource ris = new RawImageSource();
	BufferedImage dst=new BufferedImage(sw,sh,BufferedImage.TYPE_3BYTE_BGR);
	byte sp[]=((DataBufferByte) src.getRaster().getDataBuffer()).getData();
    	byte[] dp = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
	// Assumes the source is one byte per pixel with no row padding, so its buffer length equals
	// sw*sh.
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

public static BufferedImage bayerDemosaic(BufferedImage src)
{
	int sw=src.getWidth();
	int sh=src.getHeight();
	BufferedImage dst=new BufferedImage(sw,sh,BufferedImage.TYPE_3BYTE_BGR);
	byte sp[]=((DataBufferByte) src.getRaster().getDataBuffer()).getData();
    byte[] dp = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
	// Border rows and columns are skipped because each case reads one neighbour on every side;
	// they stay black in dst.
	for (int y = 1; y < sh-1; y++) 
	{
		for (int x = 1; x < sw-1; x++) 
		{
			int r=0;
			int g=0;
			int b=0;
			// Index 0..3 from the x and y parity picks the Bayer site, e.g. x odd, y even gives 1.
			// Even-even is treated as blue, so the source pattern must start with blue at (0,0).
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


    public void deleteDir(String dir,boolean skipcheck)
    {
        File f = new File(dir);
        if(!skipcheck)
        {
            File h = new File(System.getProperty("user.home"));
            if(f.compareTo(h) == 0) throw new IllegalArgumentException("Cannot delete '"+f.getAbsolutePath()+"' it is your home directory");
            // Compares absolute paths as plain strings, so a sibling such as the home path with a
            // suffix added also passes this test.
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
                // Recursion carries skipcheck on, so subdirectories are checked again against the
                // home directory.
                if(df.isDirectory()) deleteDir(df.getAbsolutePath(),skipcheck);
                else {
                    if(!df.delete())
                        throw new IllegalArgumentException("Could not delete file '"+df.getAbsolutePath()+"'");
                }
            }
        }

        // Every entry has to be gone before the directory itself can be deleted.
        if(!f.delete())
            throw new IllegalArgumentException("Could not delete directory '"+f.getAbsolutePath()+"' for unknow reason");
    }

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
            // When deleteDir throws, the catch below means mkdirs never runs and the directory
            // stays missing.
            if(!f.mkdirs()) System.err.println("Could not create all directories for path '"+f.getAbsolutePath()+"' for unknow reason");

        } catch (Exception e) {
                System.err.println("Could not create all directories for path '"+f.getAbsolutePath()+"' - "+e.getMessage());
        }

       }

    private void openLog(String resultDir) throws Exception
    {
        m_StartTime = System.currentTimeMillis();
        // Must run before lprintf or closeLog, which write to m_Log; m_Log is static, so all
        // instances share the last opened log.
        m_Log = new PrintStream(resultDir+File.separator+"log.txt");
        m_DebugDir = resultDir+File.separator+"debug";
        m_ResultDir = resultDir;
    }

    private void closeLog()
    {
        long time = System.currentTimeMillis() - m_StartTime;
        lprintf("Processing time %1.1f seconds\n",time/1000.0);
        m_Log.flush();
        m_Log.close();
        m_Log = null;
    }

    /**
     * Averages the low byte of (v>>16|v>>8|v) over a (2r+1)x(2r+1) box around (x,y) and paints
     * that box white in markImage. The OR of the shifted channels is not a true mean brightness.
     * The box must lie inside both images, or getRGB/setRGB throw.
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
        // e.g. r=0x10, g=0x01, b=0x00 gives 0x11.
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
        LinkedList<Point2d> list = new LinkedList<Point2d>();
        double Y[] = MAT.toDoubleArray(XYF.get(2,MAT.$));
        double F[] = MAT.toDoubleArray(XYF.get(3,MAT.$));
        double ymin = 50,ymax=sampleImage.getHeight()-50;
        int xmin=100,xmax=sampleImage.getWidth()-100;
        int x0 = xmax;
        int n=0;
        boolean onlyInsideGrid = false;

        // set F to 1 where a flagged pixel lies on a white square, else 0
        for(int x=0;x < sampleImage.getWidth();x++)
        {
            // F is overwritten in place, so the caller's flag array derived from XYF row 3 now
            // holds 1 only where a flagged pixel maps onto a white square.
            if(F[x] != 0.0 && isPixelOnWhiteRectangle(x,Y[x],camInWorld,pgn,Ngn,ccx,ccy,fcx,fcy,onlyInsideGrid) > 0)
                F[x] = 1.0;
            else F[x] = 0.0;
        }

        loop:
        for(int x=xmin;x <= xmax;x++)
        {
            // Reads F[x-1], so xmin must be at least 1. x0 starts at xmax, so a run already lit at
            // xmin has no rising edge and its first falling edge gives x1-x0 below 10 and is
            // skipped.
            if(F[x-1] == 0.0 && F[x] != 0.0) x0 = x;
            else if(F[x] == 0.0 && F[x-1] != 0.0)
            {
                int x1 = x;

                // Trims 3 pixels off each end of the run so the average y ignores the ramp at the
                // segment ends; a run must be at least 16 pixels for the trimmed length to reach
                // 10.
                x0+=3;
                x1-=3;

                double avgy=0.0;
                if(x1-x0 < 10) continue;
                n++;
                // Only the first ten segments that are long enough are examined; n counts
                // segments, not accepted dots.
                if(n < 1 || n > 10) continue;


                for(int i=x0;i < x1;i++)
                {
                    avgy += Y[i];
                    // A segment with any sample outside the ymin..ymax band is dropped whole, and
                    // only after n has been counted, so it still uses up one of the ten accepted
                    // indices.
                    if(Y[i] < ymin || Y[i] > ymax) continue loop;
                }
                avgy/=(x1-x0);

                double avgx = (x1+x0)/2;

                // sample 6 pixels above and below the dot
                double[]offset={-6.0, 6.0};
                boolean[]samplePolarity={false,false};
                for(int i=0;i<2;i++)
                {
                // Integer division drops the fraction before the double conversion, so x0=13,
                // x1=24 gives 18.0 rather than 18.5; the dot x is always a whole pixel.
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


    private int isPixelOnWhiteRectangle(double x,double y,MAT camInWorld,double pgn,MAT Ngn,double ccx,double ccy,double fcx,double fcy,boolean onlyInsideGrid)
    {
                double xp=(x-ccx)/fcx;
                double yp=(y-ccy)/fcy;

                // Pixel is normalised by the principal point and focal lengths into a ray from the
                // camera origin; the ray is cut with the plane (Ngn, pgn) and the hit is mapped
                // into board coordinates by camInWorld.
                MAT wp = MAT.MAT(xp,yp,1).transp();
                MAT op = MAT.MAT(0,0,0).transp();

                MAT PP = CalibrationToolkit.linePlaneIntersection(wp,op,Ngn,pgn);
                MAT PPh = MAT.MAT(PP,MAT.$,1);
                MAT P2 = camInWorld.times(PPh);
                double xInCalib = P2.gets(1,1);
                double yInCalib = P2.gets(2,1);
                int xInCalibInt = (int) Math.floor(xInCalib);
                int yInCalibInt = (int) Math.floor(yInCalib);


                // Leaving onlyInsideGrid false lets points outside the board still be classified
                // by the checkerboard parity.
                if(onlyInsideGrid && (!(xInCalib > 0.0) || !(yInCalib > 0.0) || !(xInCalib < (ChessBoardDetector.getXPointCount()-1))
                                      || !(yInCalib < (ChessBoardDetector.getYPointCount()-1))))
                    return -1;

                // Returns 1 when exactly one of the floored board cell indices is odd, e.g. cell
                // (3,4) gives 1 and (3,5) gives 0. Negative cells give a negative remainder, so
                // cell (-1,0) falls through to 0.
                if(((xInCalibInt%2 == 0 && yInCalibInt%2 == 1)
                    || (xInCalibInt%2 == 1 && yInCalibInt%2 == 0)))
                    return 1;
                else return 0;
    }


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

                // Trims 5 pixels off each end, so the raw run must be at least 20 pixels long.
                x0+=5;
                x1-=5;

                double avgy=0.0;
                if(x1-x0 < 10) continue;
                n++;
                // Requires n >= 2, so the first long-enough segment on the row is always ignored.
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
   
}
