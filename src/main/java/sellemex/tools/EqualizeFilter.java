/*
 * Builds histogram-equalization lookup tables for 12-bit and 8-bit gray images and applies them
 * through a LookupOp, returning the filtered destination image. Each table maps a gray level to
 * the cumulative fraction of pixels below that level, scaled to the top of the range.
 */
package sellemex.tools;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;
import java.awt.image.ShortLookupTable;

public class EqualizeFilter
{
    public static BufferedImage equalize12(BufferedImage biSrc, BufferedImage biDst)
    {
        double dSum = 0;

        short[] srcArray = ImageTools.getContiguousArray16(biSrc);
        Dimension sizeImage = new Dimension(biSrc.getWidth(), biSrc.getHeight());

        Rectangle roi = new Rectangle(0,0,sizeImage.width-1,sizeImage.height-1);

        int[] minMax = ImageStatistics.getMinMaxROI(srcArray, sizeImage, roi);

        // The computed maximum is replaced, so the loop below fills all 4096 table entries
        // whatever the image's actual range.
        minMax[1] = 4095;

        int[] histogram = Histogram.getHistogram12(srcArray, null);

        short[] lut = new short[4096];
        
        double dSize = sizeImage.width * sizeImage.height;
        
        for (int n=0; n <= minMax[1]; n++)
        {
            // The entry is written before histogram[n] is added, so it holds the fraction of
            // pixels strictly below n and level 0 maps to 0; with half the pixels below n, lut[n]
            // = 0.5*4095 = 2047.
            lut[n] = (short)(dSum * 4095.0);
            dSum += ((double)histogram[n] / dSize);
        }
        
        // Offset 0 lets each sample value index the table directly.
        ShortLookupTable slt = new ShortLookupTable(0, lut);
        
        BufferedImageOp equalizeOp = new LookupOp(slt, null);

        //--- Put back ---------------------------------------------------------
        biDst = equalizeOp.filter(biSrc, biDst);

        return biDst;
    }

    public static BufferedImage equalize8(BufferedImage biSrc, BufferedImage biDst)
    {
        double dSum = 0;

         //--- Create histogram ---------------------------------------------------
        double dSize = biSrc.getWidth() * biSrc.getHeight();

        int[] histogram = new int[256];
        
        Histogram.getHistogram8(biSrc, histogram);

          //--- Create LUT ---------------------------------------------------------
        byte[] lut = new byte[256];

        for (int n=0; n <= 255; n++)
        {
            // Same cumulative mapping scaled to 255; with a quarter of the pixels below n, lut[n]
            // = 63.
            lut[n] = (byte)(dSum * 255.0);
            dSum += ((double)histogram[n] / dSize);
        }
        
        ByteLookupTable blt = new ByteLookupTable(0, lut);
        
        BufferedImageOp equalizeOp = new LookupOp(blt, null);

        //--- Put back ---------------------------------------------------------
        biDst = equalizeOp.filter(biSrc, biDst);

        return biDst;
    }


}
