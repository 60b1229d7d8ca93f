/*
 * Emboss filters for 8-bit and 12-bit grey images held in contiguous arrays. Each output pixel is
 * the absolute value of the source pixel minus a diagonal neighbour plus half the range, clipped
 * to the maximum. Both methods walk the rows from the bottom up, write into the destination image
 * and return it.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;

public class EmbossFilter
{
	
	// Each pixel minus its neighbour one row up and one column right, offset to mid-grey
	public static BufferedImage embossFilter8 ( BufferedImage biSrc, BufferedImage biDst )
	{
		byte[] srcArray = ImageTools.getContiguousArray8(biSrc);
		byte[] dstArray = ImageTools.getContiguousArray8(biDst);
		
		int nWidth = biSrc.getWidth();
		int nHeight = biSrc.getHeight();		
		int nBI_HALFCOL = 0x7f;
		int nBI_MAXCOLOR = 0xff;
		int nEmbShift = 1;				
				
		int nValue;	
		
		int nMaxX = nWidth - 1;
		int nMaxY = nHeight - 1;
		int nStartRow = nMaxY * nWidth;
		int nEmbAddr;
		
		// nyE is the row used for comparison, the one above the current row. For the top row it is
		// -1, and that row is compared with its own next pixel.
		int nyE = nHeight - 1 - nEmbShift;
		int nxE;
		int n, i, j;
		// Going bottom-up reads only positions that are not yet written, so the filter also works
		// when source and destination share one array.
		for (n=0; n<nHeight; n++)
      {
      	int nEndRow = nStartRow + nWidth;
					
			if (nyE >= 0)
				nEmbAddr = nyE * nWidth + nEmbShift;
			else
				nEmbAddr = nEmbShift;
				
			nxE = nEmbShift;
			for (i=nStartRow,j=nEmbAddr; i<nEndRow; i++)
         {
           	// Example: 200 and 50 give 277, clipped to 255; 10 and 200 give 63; 0 and 255 give
           	// 128, because the absolute value is taken.
           	nValue =Math.abs((0xff & srcArray[i]) - (0xff & srcArray[j])+ nBI_HALFCOL);
           	if (nValue > nBI_MAXCOLOR)
         	  	nValue = nBI_MAXCOLOR;
          	
            dstArray[i] =(byte)(nValue);
          	// j stops at the last column, so the rightmost pixel is compared with the pixel
          	// straight above it. Example: with width 4, columns 0 to 3 are paired with columns 1,
          	// 2, 3 and 3.
          	if (nxE < nMaxX)
            	j++; 
           	nxE++;
         }    
      		
			nStartRow -= nWidth;
			nyE--;
		}
		
    	return biDst;    	

	}
	
	public static BufferedImage embossFilter12 ( BufferedImage biSrc, BufferedImage biDst )
	{
		short[] srcArray = ImageTools.getContiguousArray16(biSrc);
		short[] dstArray = ImageTools.getContiguousArray16(biDst);
		
		int nWidth = biSrc.getWidth();
		int nHeight = biSrc.getHeight();		
		int nBI_HALFCOL = 0x7ff;
		int nBI_MAXCOLOR = 0xfff;
		int nEmbShift = 1;		
		
		int nValue;
				
		int nMaxX = nWidth - 1;
		int nStartRow = (nHeight - 1) * nWidth;
		int nEmbAddr;
		
		int nyE = nHeight - 1 - nEmbShift;
		int nxE;
		int n, i, j;
		for (n=0; n<nHeight; n++)
      {
      	int nEndRow = nStartRow + nWidth;
					
			if (nyE >= 0)
				nEmbAddr = nyE * nWidth + nEmbShift;
			else
				nEmbAddr = nEmbShift;
				
			nxE = nEmbShift;
			for (i=nStartRow,j=nEmbAddr; i<nEndRow; i++)
         {
          	// Works the same as the 8-bit case with a half of 0x7ff and a ceiling of 0xfff, and
          	// samples are read as unsigned 16-bit values.
          	nValue = Math.abs((0xffff & srcArray[i]) - (0xffff & srcArray[j]) + nBI_HALFCOL);
            if (nValue > nBI_MAXCOLOR)
            	nValue = nBI_MAXCOLOR;
            
            dstArray[i] = (short)(nValue);
                 	
           	if (nxE < nMaxX)
            	j++;
            
            nxE++;
         }    
      		
			nStartRow -= nWidth;
			nyE--;
		}
		
    	return biDst;    	

	}
}
