package torrotor.capture;
import java.awt.Image;
import java.awt.image.ImageObserver;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class OptReco implements ImageObserver
{
    // Finds, for each column block of width xpala and then for the middle of the
    // image, the vertical offset (-12..0) that best aligns pic2 to pic1 within the
    // rows hofo..hofo+strip. Results go to ixy[block] and ixy[palasii].
    private void match(int[]pic1,int[]pic2,int w,int h,int strip,int[][] ixy,int xpala,int hofo)
    {
        
        int xx,yy;
        int sum;
        long minsum=9999999999999L;
        int searchx=5;
        int y;
        int minx=0, miny=0;
        int i=0, startx=0;
        int dd;

        
        // Only whole blocks are scored, and ixy needs palasii+1 rows because the middle result
        // goes in the last one. For example, w=1000 and xpala=300 give 3 blocks, leave columns
        // 900..999 unscored, and store the middle result in ixy[3]. An xpala of 0 throws
        // ArithmeticException.
        int palasii=w/xpala;
        i=0;

        {
            {
                for(i=0,startx=0;i<palasii;i++)
                {
                    for(y=-12;y<=0;y++)
                    {
                        sum=0;
                        for(yy=hofo;yy<hofo+strip;yy++)
                        {
                            for(xx=startx;xx<startx+xpala;xx++)
                            {
                                {
                                    // The pic2 row is yy+y with y down to -12, so hofo must be at
                                    // least 12, and hofo+strip must not exceed h.
                                    dd=pic1[yy*w+xx]-pic2[(yy+y)*w+xx];
                                    if (dd<0) dd=-dd;
                                    sum+=dd;
                                }
                            }
                        }
                        // The strict comparison keeps the earliest, most negative offset on ties.
                        if (sum<minsum)
                        {
                            minsum=sum;
                            // Only vertical offsets are searched, so the x result is always 0.
                            minx=0;
                            miny=y;
                        }
                    }
                    ixy[i][0]=minx;
                    ixy[i][1]=miny;
                    System.out.print(":miny:"+ixy[i][1]);
                    startx+=xpala;
                }
            }
        }

        // The middle search skips 200 columns on each side, so w must exceed 400. Otherwise no
        // column is summed, every sum is 0, and the result is -12.
        minsum=9999999999999L;
        for(y=-12;y<=0;y++)
        {
            sum=0;
            for(yy=hofo;yy<hofo+strip;yy++)
            {
                for(xx=200;xx<w-200;xx++)
                {
                    {
                        dd=pic1[yy*w+xx]-pic2[(yy+y)*w+xx];
                        if (dd<0) dd=-dd;
                        sum+=dd;
                    }
                }
            }
            if (sum<minsum)
            {
                minsum=sum;
                minx=0;
                miny=y;
            }
        }
        ixy[palasii][0]=minx;
        ixy[palasii][1]=miny;
        System.out.println(":MINY:"+ixy[palasii][1]);

    }
    /**
     * This is written by the image-producing thread and read by whichever thread waits for the
     * load, so it is volatile.
     */
    volatile boolean imagedone=false;

    
    // This method is called when information about an image
    // which was previously requested using an asynchronous
    // interface becomes available.  Asynchronous interfaces
    // are method calls such as getWidth(ImageObserver) and
    // drawImage(img, x, y, ImageObserver) which take an
    // ImageObserver object as an argument.
    // The flags argument is an integer bitmask that indicates what
    // information is available.

    // If the ImageObserver returns true from this method, this method will be called again when
    // more information about the image becomes available. A return value of false indicates that all of the image
    // information has been obtained and no further notification is needed.

    // Params:
    // img - the image being observed
    // infoflags  - the bitwise inclusive OR of the ImageObserver flags representing the current state of the image
    // x  - the x coordinate
    // y - the y coordinate
    // width - the width
    // height - the height
    // Returns:
    // false if the infoflags indicate that the image is completely loaded; true otherwise.

    public boolean imageUpdate(Image img, int infoflags,
                               int x, int y, int width, int height)
    {
        System.out.println("imageUpdate:"+infoflags);
        // Once ALLBITS is reported the image is complete, so returning false stops further
        // notifications.
        if ((infoflags&ALLBITS)!=0)
        {
            imagedone=true;
            return false;
        }
        return true;		// continue updating
    }
    
    
    
    /**
     * This finds the closest points between two infinite 3D lines, each given by two points. Both
     * result points are left untouched when it returns false. For example, the lines
     * (0,0,0)-(1,0,0) and (0,1,1)-(0,1,2) give (0,0,0) and (0,1,0).
     */
    public static boolean CalculateLineLineIntersection(
      Vector3d line1Point1, Vector3d line1Point2,
      Vector3d line2Point1, Vector3d line2Point2,
      Point3d resultSegmentPoint1, Point3d resultSegmentPoint2) 
    {
        double p13x = line1Point1.x - line2Point1.x;
        double p13y = line1Point1.y - line2Point1.y;
        double p13z = line1Point1.z - line2Point1.z;

        double p43x = line2Point2.x - line2Point1.x;
        double p43y = line2Point2.y - line2Point1.y;
        double p43z = line2Point2.z - line2Point1.z;

        double p21x = line1Point2.x - line1Point1.x;
        double p21y = line1Point2.y - line1Point1.y;
        double p21z = line1Point2.z - line1Point1.z;

        double d1343 = (p13x * p43x + p13y * p43y) + p13z * p43z;
        double d4321 = (p43x * p21x + p43y * p21y) + p43z * p21z;
        double d1321 = (p13x * p21x + p13y * p21y) + p13z * p21z;
        double d4343 = (p43x * p43x + p43y * p43y) + p43z * p43z;
        double d2121 = (p21x * p21x + p21y * p21y) + p21z * p21z;

        double denom = d2121 * d4343 - d4321 * d4321;

        // A near-zero denominator means the lines are parallel or one pair of points coincides, so
        // there is no single closest pair.
        if (Math.abs(denom) < 0.0001) 
        {
            return false;
        }
        double numer = d1343 * d4321 - d1321 * d4343;

        // mua and mub are the fractions along line1 and line2, measured from their first points.
        // They are not clamped, so the results may lie outside the given segments.
        double mua = numer / denom;
        double mub = (d1343 + d4321 * mua) / d4343;

        resultSegmentPoint1.x = line1Point1.x + mua * p21x;
        resultSegmentPoint1.y = line1Point1.y + mua * p21y;
        resultSegmentPoint1.z = line1Point1.z + mua * p21z;
        resultSegmentPoint2.x = line2Point1.x + mub * p43x;
        resultSegmentPoint2.y = line2Point1.y + mub * p43y;
        resultSegmentPoint2.z = line2Point1.z + mub * p43z;

        return true;
    }

}
