package sellemex.tools;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;

/*
 * This class provide functionality for image filtering
 *
 */

public class Filter
{
    private static final Kernel LOWPASS_KERNEL;
    private static final ConvolveOp LOWPASS_OP;

    /**
     * Builds the shared 3x3 box blur once, where every weight is 1/9 so flat areas keep their
     * level.
     */
    static
    {
        float val = 0.1111111111f; // 1/9

        float[] data = { val, val, val,
                         val, val, val,
                         val, val, val };

        LOWPASS_KERNEL = new Kernel(3, 3, data);

        // EDGE_NO_OP copies the one-pixel border unchanged instead of blurring it.
        LOWPASS_OP = new ConvolveOp(LOWPASS_KERNEL, ConvolveOp.EDGE_NO_OP, null);
    }

    /**
     * Declare a private constructor to not allow instantiating this class
     */
    private Filter()
    {
    }

    /**
     * Return a filtered image from the source image using a low pass filter
     * @param source is the source image
     * @param dest is the image output
     * @return a low pass filtered image
     */
    public static BufferedImage lowpassFilter(BufferedImage source, BufferedImage dest)
    {
        return LOWPASS_OP.filter(source, dest);
    }

    /**
     * Return a Lowpass ConvolveOp
     * @return
     */
    public static BufferedImageOp getLowpassOp()
    {
        return LOWPASS_OP;
    }

    /**
     * Builds a normalized circular lowpass kernel of the given radius.
     *
     * @param radius
     */
    public static Kernel getLowpassKernel(double radius)
    {
        // Radius is rounded half up, e.g. 2.5 gives 3 and a 7x7 kernel.
        int size = (int)(radius+0.5);
        int idx = 0;
        float sum = 0;
        float r2 = size*size;
        int sz = size+size+1;
        float[] kernel = new float[sz*sz];
        for (int y=-size; y<=size; y++)
        {
            for (int x=-size; x<=size; x++)
            {
                float rx,ry;
                // Offsets are pulled half a pixel towards the centre, so the ring at distance size
                // still gets a small non-zero weight.
                if (x>0) rx = x-0.5f; else if (x<0) rx=x+0.5f; else rx=0f;
                if (y>0) ry = y-0.5f; else if (y<0) ry=y+0.5f; else ry=0f;
                // Weight is sqrt(size^2 - distance^2), and corners outside the disc are clamped to
                // 0.
                kernel[idx] = r2-rx*rx-ry*ry;
                if (kernel[idx]<0f)
                    kernel[idx] = 0f;
                else
                {
                    kernel[idx] = (float)Math.sqrt(kernel[idx]);
                    sum += kernel[idx];
                }
                idx++;
            }
        }

        float sum2 = 0;

        // Dividing by the total makes the weights sum to 1; with radius below 0.5 only the centre
        // remains and it gets weight 1.
        if (sum>0)
            for (int i=0; i<kernel.length; i++)
            {
                kernel[i] /= sum;
                sum2 += kernel[i];
            }
        else
            kernel[kernel.length/2] = 1f;

        return new Kernel(sz, sz, kernel);
    }

    public static ConvolveOp getLowpassOp(double radius)
    {
        Kernel kernel = Filter.getLowpassKernel(radius);
        return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
    }

    /**
     * Runs CLAHE on a copy of the source pixels and writes the result into dest; bit depths other
     * than 8 and 16 leave dest unchanged.
     */
    public static BufferedImage applyLocalContrast(int maxGray, BufferedImage source,
            BufferedImage dest, int bitDepth, double radius, double amount)
    {
        System.out.println("Filter:applyLocalContrast:radius:"+radius+":amount:"+amount);

        if (bitDepth == 16)
        {
            ImagePlus si = new ImagePlus(ImagePlus.GRAY12);

            si.width = source.getWidth();
            si.height = source.getHeight();

            short org[] = ImageTools.getArray16(source);

            si.pixelss = new short[org.length];

            System.arraycopy(org, 0, si.pixelss, 0, si.pixelss.length);

            long t1 = System.nanoTime();

            // The window radius in pixels is ten times the given radius, with 512 histogram bins.
            CLAHE(si, (int)(radius*10.0), 512, amount, null);

            System.out.println("Filter:applyLocalContrast:time:"+ (float)((System.nanoTime()-t1)/1000000.0) + " us");

            short desta[] = ImageTools.getArray16(dest);

            // Copying straight into dest needs identical raster lengths; otherwise the source
            // raster is overwritten briefly so drawImage can convert it into dest.
            if (desta.length == si.pixelss.length)
            {
                System.arraycopy(si.pixelss, 0, desta, 0, desta.length);
            }
            else
            {

                short bu[] = new short[si.pixelss.length];

                System.arraycopy(org, 0, bu, 0, bu.length);

                System.arraycopy(si.pixelss, 0, org, 0, org.length);

                Graphics2D g2 = dest.createGraphics();
                g2.drawImage(source,0,0,null);
                g2.dispose();

                // Restores the original source pixels after drawing, so the source comes back
                // unchanged.
                System.arraycopy(bu, 0, org, 0, bu.length);

                System.out.println("Filter:non compatible source and dest images!");
            }


            si.pixelss = null;
        }
        else if (bitDepth == 8)
        {
            ImagePlus si = new ImagePlus(ImagePlus.GRAY8);

            si.width = source.getWidth();
            si.height = source.getHeight();

            byte org[] = ImageTools.getArray8(source);

            si.pixels = new byte[org.length];

            System.arraycopy(org, 0, si.pixels, 0, si.pixels.length);

            // The 8-bit path uses twice the clip slope of the 16-bit path.
            CLAHE(si, (int)(radius*10.0), 512, amount*2.0, null);

            byte desta[] = ImageTools.getArray8(dest);

            if (desta.length == si.pixels.length)
            {
                System.arraycopy(si.pixels, 0, desta, 0, desta.length);
            }
            else
            {
                System.out.println("Filter:non compatible source and dest images!");
            }

            si.pixels = null;
        }
        else
        {
            System.out.println("Filter:non supported image bitDepth:"+bitDepth);
        }

        return dest;
    }

    /**
    * Contrast Limited Adaptive Histogram Equalization (CLAHE), applied in place on src.
    *
    * @param src the image to process (8-bit or 12-bit gray)
    * @param blockRadius   The pixel radius for sampling surrounding pixels around each
    * pixel being modified.
    * @param bins    Number of histogram bins used to calculate a ranked pixel value.
    * @param slope    The cliplimit used in the histogram clipping to control the allowable
    * contrast enhancement.
    * @param roiBox box to process or null to process the whole image
    *
    */
    final static void CLAHE(final ImagePlus src, final int blockRadius, final int bins, final double slope, Rectangle roiBox)
    {
        // Every pixel inside the box is remapped by the clipped cumulative histogram of the window
        // of blockRadius around it; results go into src row by row.
        System.out.println("Filter:CLAHE:blockRadius:"+blockRadius+":slope:"+slope);

        // Values are mapped to bins 0..bins, so the maximum value gets its own extra bin.
        final int binsp1 = bins+1; // one bin bonus for the pixel value equal to maximum

        Rectangle box;

        if (roiBox==null)
            box = new Rectangle(0, 0, src.getWidth(), src.getHeight());
        else
            box = roiBox;

        // Results are written to dst first so pixels already enhanced never feed into the windows
        // of later pixels.
        final ImagePlus dst = new ImagePlus(src);

        final ImagePlus imp = new ImagePlus(src);

        final double maxdiv = src.getMaxVal(); // maximum value for pixels is 2^bitDepth-1

        // make sure the initial box contains *inside* the image
        box.width = Math.min(imp.getWidth()-box.x, box.width);
        box.height = Math.min(imp.getHeight()-box.y, box.height);

        final int boxXMax = box.x+box.width;
        final int boxYMax = box.y+box.height;

        // Maps each gray level to a bin by rounding, e.g. with maxdiv 4095 and 512 bins, level
        // 4095 maps to bin 512.
        final int[] lookup = new int[(int)maxdiv+1];
            for( int i=0; i<lookup.length; ++i)
                lookup[i] = (int)(i/maxdiv*bins+0.5);

        // split the rows of the box between one thread per processor
        final int CPUcount = Runtime.getRuntime().availableProcessors();
        final Thread[] threads = new Thread[CPUcount];
        // Rows are split evenly and the last thread also takes the remainder; with fewer rows than
        // processors the earlier threads get no rows.
        int stepy = (boxYMax - box.y)/CPUcount;

        for( int i=0; i<CPUcount; ++i) {
            final int starty = box.y+i*stepy;
            final int stopy = i==CPUcount-1 ? boxYMax : box.y+(i+1)*stepy;
            threads[i] = new Thread( new Runnable() {
                public void run()
                {

                    final int[] hist = new int[binsp1];
                    final int[] clippedHist = new int[binsp1];
                    final int[] zeroes = new int[binsp1];
                    final int[] limithits = new int[binsp1];

                    int xMin, xMin0, xMin1, xMax, xMax0, xMax1, xi, yMin, yi, yMax;

                    for( int y=starty; y<stopy; ++y)
                    {
                        // calculate vertical minimum and maximum
                        yMin = Math.max(0, y-blockRadius);
                        yMax = Math.min(imp.getHeight(), y+blockRadius+1);
                        int h = yMax-yMin;

                        // quickly precompute some things for the horizontal interval

                        xMin0 = Math.max(0, box.x-blockRadius);
                        // The histogram is seeded with columns xMin0 up to but not including
                        // xMax0; the x loop then adds the right edge column for each pixel.
                        xMax0 = Math.min(imp.getWidth()-1, box.x+blockRadius);

                        // get half of column histogram in the range connected with leftmost x
                        System.arraycopy(zeroes, 0, hist, 0, hist.length);
                        for (yi=yMin; yi<yMax; ++yi)
                        {
                            for (xi=xMin0; xi<xMax0; ++xi)
                                ++hist[lookup[imp.get(xi,yi)]];
                        }

                        for( int x=box.x; x<boxXMax; ++x)
                        {
                            int v = lookup[imp.get(x, y)];

                            // calculate left and right minimum and maximum
                            xMin = x-blockRadius;
                            xMin = xMin>0 ? xMin : 0;
                            xMax = x+blockRadius+1;
                            final int w = (xMax<imp.getWidth() ? xMax : imp.getWidth())-xMin;

                            // calculate ClipLimit

                            final int n = h * w; // number of pixels inside rectangle
                            // Each bin may hold at most slope times the average count per bin,
                            // e.g. a 21x21 window with slope 3 and 512 bins gives limit 3.
                            final int limit = (int)(slope*n/bins + 0.5);

                            // only count changes (add or remove) at borderline


                            if( xMin > 0)
                            {
                                // Slides the window one column right by removing the column that
                                // just left it.
                                xMin1=xMin-1;
                                for (yi=yMin; yi<yMax; ++yi)
                                {

                                    --hist[ lookup[imp.get(xMin1,yi)] ];

                                }
                            }

                            // The column that just entered is added only while it still lies
                            // inside the image.
                            if( xMax <= imp.getWidth())
                            {
                                xMax1 = xMax-1;
                                for (yi=yMin; yi<yMax; ++yi)
                                {
                                    ++hist[ lookup[imp.get(xMax1,yi)] ];

                                }
                            }


                            // faster clipping of histogram
                            // image histogram is read-only, clipped histogram is modifiable
                            System.arraycopy(hist, 0, clippedHist, 0, hist.length);
                            {
                                int clippedEntries = 0;
                                for (int i=0; i<binsp1; ++i)
                                {

                                    final int d = clippedHist[i]-limit;
                                    if( d > 0)
                                    {
                                        clippedEntries += d;
                                        clippedHist[i]=limit;
                                        limithits[i]=1;
                                    }
                                    else
                                        limithits[i]=0;

                                }

                                // redistribute clipped entries
                                final int d = clippedEntries / binsp1;
                                // The remainder is spread one count every bins/m bins; m is always
                                // below binsp1, so s is at least 1.
                                final int m = clippedEntries % binsp1;
                                for (int i=0; i<binsp1; ++i)
                                    if( limithits[i]==0)
                                        clippedHist[i]+=d;
                                if( m != 0)
                                {
                                    final int s = bins/m;
                                    for (int i=0; i<binsp1; i+=s)
                                        ++clippedHist[i];
                                }
                            }

                            // find point of the first non-zero histogram data and
                            // calculate sum of histogram data from that point (hMin) to current point (v)
                            // calculate MaxCdf as sum of all clippedHist data
                            // MinCdf is clippedHist[hMin]

                            // the target pixel is written to the separate 'dst' image, to avoid
                            // recursive effects of just-enhanced pixels in the same floating mean image


                            int hMin = bins;

                            // hMin becomes the first non-empty bin, which also ends the loop.
                            for (int i=0; i<hMin; ++i)
                                if (clippedHist[i] != 0) hMin=i;

                            int cdf = 0;
                            for (int i=hMin; i<=v; ++i) cdf += clippedHist[i];
                            int cdfMax = cdf;
                            for (int i=v+1; i<=bins; ++i) cdfMax += clippedHist[i];
                            // Subtracting the lowest bin's count maps the darkest occupied level
                            // to 0; a window holding a single bin makes the divisor zero.
                            final int cdfMin = clippedHist[hMin];

                            // range of target pixel values is 0..maxdiv
                            dst.set( x, y, (int)( (double)(cdf - cdfMin) / (cdfMax-cdfMin) * maxdiv + 0.5) );

                        } // for x





                        // copy row-s from calculated row to ip (we don't want to affect other threads pixels)
                        // watch out for roiBox!
                        final int t = y * src.getWidth();
                        // Only this thread's own row is copied back, so the rows other threads
                        // still read keep their original values.
                        for( int x=box.x; x<boxXMax; ++x)
                        {
                            final int i = t+x;
                            src.set(i, dst.get(i));
                        }



                    } // for y
                } // method run()
            } );
            threads[i].start();
        } // for i (parallel threads)
        // wait for termination on all threads
        for( int i=0; i<CPUcount; ++i)
        {
            // The method returns only after all rows are written; an interrupt just moves on to
            // the next join.
            try { threads[i].join(); } catch ( InterruptedException ex) {}
        }
   }



    /**
     * The source image is preserved.
     *
     * @param maxGray
     * @param source
     * @param dest
     * @param bitDepth
     * @param radius
     * @param amount
     * @return
     */
    public static BufferedImage applyUnsharpMask(int maxGray, BufferedImage source,
            BufferedImage dest, int bitDepth, double radius, double amount)
    {
        ConvolveOp lowpassOp = Filter.getLowpassOp(radius);
        return applyUnsharpMask(maxGray, source, dest, bitDepth, lowpassOp, amount);
    }

    /**
     * Applies an unsharp mask. Note that when passing dest, any modifications on dest are
     * irrevocable, even if the return value is later discarded.
     *
     * @param maxGray
     * @param source
     * @param dest
     * @param bitDepth
     * @param lowpassOp
     * @param amount
     * @return
     */
    public static BufferedImage applyUnsharpMask(int maxGray, BufferedImage source,
            BufferedImage dest, int bitDepth, ConvolveOp lowpassOp, double amount)
    {
        // Smooth srcImage
        dest = lowpassOp.filter(source, dest);

        if (bitDepth == 16)
        {
            RxImage16 src16 = new RxImage16(source);
            RxImage16 dest16= new RxImage16(dest);

            unsharpMask16(src16.arrImage, src16.width, src16.height,
                    src16.scanlineStride, maxGray, dest16.arrImage, dest16.scanlineStride, amount);
        }
        else if (bitDepth == 8)
        {
            RxImage8 src8 = new RxImage8(source);
            RxImage8 dest8 = new RxImage8(dest);
            unsharpMask8(src8.arrImage, src8.width, src8.height,
                    src8.scanlineStride, maxGray, dest8.arrImage, dest8.scanlineStride, amount);
        }
        else if (bitDepth == 24)
        {
            // Packed int pixels take the channel-unpacking path; other 24-bit layouts are treated
            // as interleaved bytes.
            if (source.getColorModel() instanceof DirectColorModel)
            {
                WritableRaster srcRaster = source.getRaster();
                DataBuffer srcBuffer = srcRaster.getDataBuffer();
                WritableRaster dstRaster = dest.getRaster();
                DataBuffer dstBuffer = dstRaster.getDataBuffer();

                int srcScanlineStride = ImageTools.getScanlineStride(source);
                int dstScanlineStride = ImageTools.getScanlineStride(dest);

                unsharpMaskForDirectColorModel(((DataBufferInt) srcBuffer).getData(),
                        source.getWidth(), source.getHeight(),
                        srcScanlineStride, maxGray, ((DataBufferInt) dstBuffer).getData(),
                        dstScanlineStride, amount);
            }
            else
            {
                RxImage8 src8 = new RxImage8(source);
                RxImage8 dest8 = new RxImage8(dest);

                unsharpMask24(src8.arrImage, src8.width, src8.height,
                        src8.scanlineStride, maxGray, dest8.arrImage, dest8.scanlineStride, amount);

            }

        }

        return dest;
    }

    /**
     * Adds amount times the difference between the source and the blurred dest
     * to each color channel, writing the result into dest.
     *
     * @param arrSrc
     * @param width
     * @param height
     * @param scanlineStrideSrc
     * @param maxGray
     * @param arrDest
     * @param scanlineStrideDest
     * @param amount
     */
    private static void unsharpMaskForDirectColorModel(int[] arrSrc, int width, int height,
            int scanlineStrideSrc, int maxGray, int[] arrDest, int scanlineStrideDest, double amount)
    {
        int alpha=255;

        // position of first destination pixel
        int inAddr = 0;
        int outAddr = 0;

        //--- For each row ---------------------------------------------------------
        for (int y=0 ; y<height ; y++)
        {
            int addr1 = inAddr;
            int addr2 = outAddr;

            //--- For each column -------------------------------------------------
            for (int x=0 ; x<width ; x++)
            {
                // Alpha is copied from the source so only the colour channels are sharpened.
                alpha = (arrSrc[addr1] >> 24) & 0xff;

                // Blue
                int valBIn = arrSrc[addr1] & 0xff;
                int valBOut = arrDest[addr2] & 0xff;
                int diffB = valBIn-valBOut;
                // Adds amount times the detail, e.g. source 100, blurred 90, amount 1.5 gives 115
                // before clamping to 0..maxGray.
                int valB = valBIn+(int)(amount*(diffB));
                if (valB<0) valB=0; else if (valB>maxGray) valB=maxGray;

                // Green
                int valGIn = (arrSrc[addr1] >> 8) & 0xff;
                int valGOut = (arrDest[addr2] >> 8) & 0xff;
                int diffG = valGIn-valGOut;
                int valG = valGIn+(int)(amount*(diffG));
                if (valG<0) valG=0; else if (valG>maxGray) valG=maxGray;

                // Red
                int valRIn = (arrSrc[addr1] >> 16) & 0xff;
                int valROut = (arrDest[addr2] >> 16) & 0xff;
                int diffR = valRIn-valROut;
                int valR = valRIn+(int)(amount*(diffR));
                if (valR<0) valR=0; else if (valR>maxGray) valR=maxGray;

                // Masks keep each channel in its own byte of the packed pixel.
                arrDest[addr2] = ((alpha << 24) & 0xff000000 |
                        (valR << 16) & 0x00ff0000 | (valG << 8) & 0x00ff00 | valB & 0x0000ff);

                //--- Next pixel ---------------------------------------------------
                addr1++;
                addr2++;
            }

            // next row
            inAddr += scanlineStrideSrc;
            outAddr += scanlineStrideDest;
        }
    }

     /**
     * Adds amount times the difference between the source and the blurred dest,
     * writing the result into dest.
     *
     * @param arrSrc
     * @param width
     * @param height
     * @param scanlineStrideSrc
     * @param maxGray
     * @param arrDest
     * @param scanlineStrideDest
     * @param amount
     */
    private static void unsharpMask16(short arrSrc[], int width, int height,
                            int scanlineStrideSrc, int maxGray, short[] arrDest,
                            int scanlineStrideDest, double amount)
    {
        // position of first destination pixel
        int inAddr = 0;
        int outAddr = 0;

        //--- For each row ---------------------------------------------------------
        for (int y=0 ; y<height ; y++)
        {
            int addr1 = inAddr;
            int addr2 = outAddr;

            //--- For each column -------------------------------------------------
            for (int x=0 ; x<width ; x++)
            {
                // Masking reads the 16-bit samples as unsigned 0..65535.
                int valIn = arrSrc[addr1] & 0xffff;
                int valOut = arrDest[addr2] & 0xffff;
                int diff = valIn-valOut;
                int val = valIn+(int)(amount*(diff));
                // Clamping to maxGray keeps results inside the image's valid gray range before
                // narrowing to short.
                if (val<0) val=0; else if (val>maxGray) val=maxGray;
                arrDest[addr2] = (short)val;

                //--- Next pixel ---------------------------------------------------
                addr1++;
                addr2++;
            }

            // next row
            inAddr += scanlineStrideSrc;
            outAddr += scanlineStrideDest;
        }
    }

    /**
     * Adds amount times the difference between the source and the blurred dest,
     * writing the result into dest.
     *
     * @param arrSrc
     * @param width
     * @param height
     * @param scanlineStrideSrc
     * @param maxGray
     * @param arrDest
     * @param scanlineStrideDest
     * @param amount
     */
    private static void unsharpMask8(byte[] arrSrc, int width, int height,
            int scanlineStrideSrc, int maxGray, byte[] arrDest,
            int scanlineStrideDest, double amount)
    {
        // position of first destination pixel
        int inAddr = 0;
        int outAddr = 0;

        //--- For each row ---------------------------------------------------------
        for (int y=0 ; y<height ; y++)
        {
            int addr1 = inAddr;
            int addr2 = outAddr;
            
            //--- For each column -------------------------------------------------
            for (int x=0 ; x<width ; x++)
            {
                // Masking reads the bytes as unsigned 0..255.
                int valIn = arrSrc[addr1] & 0xff;
                int valOut = arrDest[addr2] & 0xff;
                int diff = valIn-valOut;

                int val = valIn+(int)(amount*(diff));
 
                if (val<0) val=0; else if (val>maxGray) val=maxGray;
                
                arrDest[addr2] = (byte)val;

                //--- Next pixel ---------------------------------------------------
                addr1++;
                addr2++;
            }
            
            // next row
            inAddr += scanlineStrideSrc;
            outAddr += scanlineStrideDest;
        }
    }

    private static void unsharpMask24(byte[] arrSrc, int width, int height,
            int scanlineStrideSrc, int maxGray, byte[] arrDest,
            int scanlineStrideDest, double amount)
    {
        // position of first destination pixel
        int inAddr = 0;
        int outAddr = 0;
        
        //--- For each row ---------------------------------------------------------
        for (int y=0 ; y<height ; y++)
        {
            int addr1 = inAddr;
            int addr2 = outAddr;

            //--- For each column -------------------------------------------------
            for (int x=0 ; x<width*3 ; x++)
            {
                int valIn = arrSrc[addr1] & 0xff;
                int valOut = arrDest[addr2] & 0xff;
                int diff = valIn-valOut;
                int val = valIn+(int)(amount*(diff));
                if (val<0) val=0; else if (val>maxGray) val=maxGray;
                arrDest[addr2] = (byte)val;

                //--- Next pixel ---------------------------------------------------
                addr1++;
                addr2++;
            }
            
            // next row
            inAddr += scanlineStrideSrc;
            outAddr += scanlineStrideDest;
        }
    }


    public static void main(String[] args)
    {
        Filter.getLowpassKernel(1);
        Filter.getLowpassKernel(5);
        Filter.getLowpassKernel(2.5);
    }

}
