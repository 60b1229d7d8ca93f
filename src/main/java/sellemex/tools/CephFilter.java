/*
 * Finds a bright vertical band in the right part of a grayscale image, then mixes a gamma lookup
 * result back into the image with a weight that changes across the band. findCephWedge8 and
 * findCephWedge16 scan 8-bit and 16-bit pixel arrays in stages for the band's right and left edges
 * and write a column pair into wedges. cephWedgeApplyWithLevels8 and cephWedgeApplyWithLevels16
 * take such a pair and run biSrc through a LookupOp into biDst. They copy original pixels back on
 * one side and blend the brightening in by an exponential weight elsewhere. The two static lookup
 * tables are shared by every call and are handed to Lut before each use.
 */
package sellemex.tools;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.Raster;
import java.awt.image.ShortLookupTable;
import java.awt.image.WritableRaster;

public class CephFilter
{
	/**
	 * Shared 16-bit table with 65536 entries and offset 0, so any unsigned 16-bit sample can index
	 * it.
	 */
	static LookupTable m_LookupTable16 = new ShortLookupTable(0, new short[65536]);
	
	/**
	 * Shared 256-entry table for the 8-bit path; being static, every apply call works on this same
	 * array.
	 */
	static LookupTable m_LookupTable8 = new ByteLookupTable(0, new byte[256]);
	
	/**
	 * Returns false when wedges cannot hold two values or either edge search finds nothing;
	 * otherwise it writes the left and right columns. nEdgeLim1 is the brightness drop across 10
	 * pixels that counts as an edge. The first and last 200 rows are never examined, so an image
	 * 400 rows tall or less finds no edge.
	 */
	public static boolean findCephWedge8(BufferedImage bi, int nEdgeLim1, int[] wedges)
	{
		if((wedges == null) || (wedges.length < 2)) return false;
		
		int nWedgeLeft = -1;
		int nWedgeRight = -1;
		int nX;
		int nY;
		int nVal;
		int nVal1;
		int nVal2;
		int nVal3;
		int nVal4;
		int nVal5;
		int nVal6;
	    short nWhiteCnt;
	    int nWhiteMargLim;
		
		Dimension sizeImage = new Dimension(bi.getWidth(), bi.getHeight());
		
		byte[] image = ImageTools.getContiguousArray8(bi);
		int nAddr;
		int nMaxX;
		
		int YStart = 200;
		int YEnd   = sizeImage.height - 200;
		
		int XLeft = sizeImage.width/2;
		int XRight = sizeImage.width - 30;
		
		nMaxX = XLeft;
		
		int nValEdge1 = 0;
		int nY1 = 0;
		int nY2 = 0;
		
		//This part finds left vertical edge of the bright vertical rectangle. The edge must be sharp - 
		//for example if the edge point is > X points (10 ?) and the image between because all other edge
		//points are already at high brightness are dark.
		nWhiteCnt = 0;
        nMaxX = XRight;
        nWhiteMargLim = 2000;
        
        // Walks columns leftward from width-30 to just above three quarters of the width and stops
        // at the first column with 20 or fewer samples above nWhiteMargLim; nMaxX ends as the
        // leftmost column of the run that had more, or stays XRight if the first column fails.
        for(nX=XRight; nX>(XLeft+sizeImage.width/4); nX--)
        {        
        	//Starting at a middle of top edge of the rectangle - compute white point count up to a distance from that point.
        	//Inc until less than 20 found and store that X pos.
        	nAddr = YStart*sizeImage.width + nX;
        	nWhiteCnt = 0;
        	for(nY=YStart; nY<YEnd; nY++)
        	{
        		nVal = (int)image[nAddr] & 0xff;
        		if(nVal > nWhiteMargLim) nWhiteCnt++;
        		nAddr += sizeImage.width;
        	}
        	if(nWhiteCnt <= 20) break;
        	
        	nMaxX = nX;
        }

        XRight = nMaxX;
        // Resetting nMaxX to width/2, below every column the next scan visits, means the first
        // edge found is always accepted.
        nMaxX = XLeft;
        
        //Walking from the top of the image find points close to white in XRight and XRight-10 offset and white not close to the white
        for(nY=YStart; nY<YEnd; nY++)
        {
        	nAddr = nY*sizeImage.width + XRight;
        	
        	for(nX=XRight; nX>(XLeft+sizeImage.width/4); nX--)
	        {
        		nVal1 = (int)image[nAddr] & 0xff;
        		nVal2 = (int)image[nAddr + sizeImage.width] & 0xff;
        		nVal3 = (int)image[nAddr + 2*sizeImage.width] & 0xff;
        		
        		nVal4 = (int)image[nAddr - 10] & 0xff;
        		nVal5 = (int)image[nAddr - 10 + sizeImage.width] & 0xff;
        		nVal6 = (int)image[nAddr - 10 + 2*sizeImage.width] & 0xff;
        		
        		// An edge needs the pixel 10 to the left to be brighter by more than nEdgeLim1 on
        		// this row and the two below it; with nEdgeLim1 40, values 200 against 150
        		// qualify. The nX > nMaxX test keeps only hits right of the best so far, so
        		// nWedgeRight ends as the rightmost such edge over all rows, and nValEdge1 holds
        		// the dark-side value there.
        		if((nVal4-nVal1 > nEdgeLim1) && (nVal5-nVal2 > nEdgeLim1) && (nVal6-nVal3 > nEdgeLim1) && (nX > nMaxX))
        		{
        			nMaxX = nX;
        			
        			nWedgeRight = nX;
        			nValEdge1 = (int)image[nAddr] & 0xff;
        			nY1 = nY;
        			break;
        		}
        		
        		nAddr--;
	        }
        	
        }  
    			
		
		if(nWedgeRight < 0)	return false;
		
		// The second search starts 20 columns left of the right edge and spans one third of the
		// image width, clamped at column 5, in the lower half of the kept rows.
		XRight = nMaxX - 20;	XLeft = XRight - sizeImage.width/3;
		if(XLeft < 5) XLeft = 5;
		
		YStart = sizeImage.height/2;
		
		nMaxX = XLeft;
		
		Rectangle sizeROI = new Rectangle();
		sizeROI.x = XLeft;	
		sizeROI.y = YStart;
		sizeROI.width = XRight - XLeft;
		sizeROI.height = YEnd - YStart;
		
		int[] nMinMax = new int[2];
		nMinMax = ImageStatistics.getMinMaxROI(image, sizeImage, sizeROI);
		// Threshold is 70% of the region maximum, truncated, e.g. a maximum of 200 gives about
		// 140.
		short nEdgeLim2 = (short)((int)(nMinMax[1]*0.7));
		
		for(nY=YStart; nY<YEnd; nY++)
        {
        	nAddr = nY*sizeImage.width + XRight;
        	
        	for(nX=XRight; nX>XLeft; nX--)
	        {
        		nVal1 = (int)image[nAddr] & 0xff;
        		nVal2 = (int)image[nAddr-5] & 0xff;
        		nVal3 = (int)image[nAddr-5 - 2*sizeImage.width] & 0xff;
        		nVal4 = (int)image[nAddr-5 + 2*sizeImage.width] & 0xff;
        		
        		// A column qualifies when it and the column 5 to its left, also checked two rows
        		// up and down, all exceed nEdgeLim2; nMaxX keeps the rightmost hit over all rows
        		// and nY2 the row where it was last raised.
        		if((nVal1>nEdgeLim2) && (nVal2>nEdgeLim2) && (nVal3>nEdgeLim2) && (nVal4>nEdgeLim2) && (nX > nMaxX)) 
        		{
        			nMaxX = nX;
        			
        			nWedgeLeft = nX;
        			nY2 = nY;
        			break;
        		}
        		
        		nAddr--;
	        }
        	
        } 
		
		if(nWedgeLeft < 0)	return false;

		boolean bEdgeFound = false;
		
		// From that bright column, walks right on row nY2 for a point where the pixel 10 further
		// right is darker by more than nEdgeLim1 yet still brighter than nValEdge1 by more than
		// nEdgeLim1; if none, nWedgeLeft keeps the bright-column estimate.
		nAddr = nY2*sizeImage.width + nMaxX;
		XLeft = nMaxX; 
		for(nX=XLeft; nX<XRight; nX++)
        {
        	nVal1 = (int)image[nAddr] & 0xff;
        	nVal2 = (int)image[nAddr + 10] & 0xff;
        	
        	if(((nVal1 - nVal2) > nEdgeLim1) && ((nVal2 - nValEdge1) > nEdgeLim1))
        	{
        		nMaxX = nX;
    			
    			nWedgeLeft = nX;
    			bEdgeFound = true;
    			break;
        	}
        	
        	nAddr++;
        }
        
		if(bEdgeFound == true)
		{
			XLeft = nMaxX; 
			nAddr = nY2*sizeImage.width + nMaxX;
			// nWedgeLeft becomes the last column whose step to its right neighbour drops by 5 or
			// less, stopping at the first larger drop or after 10 columns.
			for(nX=XLeft; nX<(XLeft+10); nX++)
	        {
	        	nVal1 = (int)image[nAddr] & 0xff;
	        	nVal2 = (int)image[nAddr + 1] & 0xff;
	        	
	        	if((nVal1 - nVal2) > 5)
	        	{
	        		break;
	        	}
	        	else
	        	{
		        	nMaxX = nX;
	    			
	    			nWedgeLeft = nX;
	        	}
	        	
	        	nAddr++;
	        }
		}
		
		// The left bound mirrors the right edge about nWedgeLeft: left 1500 and right 1800 give
		// 1200 and 1800, and a wide band can make it negative.
		wedges[0] = nWedgeLeft - (nWedgeRight-nWedgeLeft);
		wedges[1] = nWedgeRight;
		return true;
	}

	/**
	 * left true keeps columns from nWedgeRight rightward as in biSrc and blends the rest; left
	 * false keeps columns left of nWedgeLeft and blends the rest. biDst is first filled by the
	 * LookupOp, then overwritten with the blended result.
	 */
	public static void cephWedgeApplyWithLevels8(BufferedImage biSrc, BufferedImage biDst, int nWedgeLeft, int nWedgeRight, double gamma, boolean left)
	{
    	Dimension sizeImage = new Dimension(biSrc.getWidth(), biSrc.getHeight());

    	byte[] image = ImageTools.getContiguousArray8(biSrc);

		Lut.calcLut8(m_LookupTable8, false, 0, 255, gamma);
		
		LookupOp m_LookupOp = new LookupOp(m_LookupTable8, null);
		
		// The LookupOp output is taken as the fully mapped image; the loops read it back as
		// procImage and pair it with the source bytes at equal indices, so both arrays must share
		// one width-based row layout.
		biDst = m_LookupOp.filter(biSrc, biDst);
		byte[] procImage = ImageTools.getContiguousArray8(biDst);
   	   
		double expFactor=0.0; 
		double blend=0.0;   	
		
		int nVal;
		int nDiff;
		int nAddr;
		int startX;
		int stopX;
		int stepX;
		
		//Copy the original pixels of the region outside the wedge
		nDiff=0;
		// Columns on the kept side get their original pixels back, undoing the lookup there.
		startX = left ? nWedgeRight : 0;
		stopX = left ? sizeImage.width : nWedgeLeft;
		for(int nX = startX; nX < stopX; nX++)
		{
			nAddr = nX;
			
			for(int nY = 0; nY < sizeImage.height; nY++)
        	{
        		procImage[nAddr] = image[nAddr];
        		nAddr += sizeImage.width;
        	}   	
		}
		
		startX = left ? nWedgeRight : nWedgeLeft;
		stopX = left ? 0 : sizeImage.width;
		stepX = left ? -1 : 1;
		double mult;
		double mathexp1 = Math.exp(1);
		double range = (double)(nWedgeRight - nWedgeLeft);
		//Correct the wedge region itself brightness/contrast 
    	for(int nX = startX; nX != stopX; nX+=stepX)
        {
        	nAddr = nX;
        	
        	// Only columns inside the band recompute blend; columns beyond it reuse the last
        	// value, the strongest weight reached at the band's edge.
        	if( ((left==false) && (nX <= nWedgeRight)) || ((left==true) && (nX <= nWedgeRight) && (nX >= nWedgeLeft)) )
        	{
        		if(left == true)
        		{
        			mult = (double)(nWedgeRight - nX)/range;
				
        			mult = 1.0 - mult;
        		}
        		else
        		{
        			mult = (double)(nWedgeRight - nX)/range;
        		}
        		
        		// blend = 1 - exp(-e*(1-mult)): 0 at mult 1, about 0.74 at mult 0.5, about 0.93 at
        		// mult 0. With left false, mult runs from 1 at nWedgeLeft to 0 at nWedgeRight, so
        		// the weight grows rightward; left true reverses this.
        		expFactor = -(mathexp1 - mult*mathexp1);
        		expFactor = Math.exp(expFactor);
        		blend = 1.0 - expFactor;
        	}
        	
        	for(int nY = 0; nY < sizeImage.height; nY++)
        	{
        		nVal = (int)image[nAddr] & 0xff;
        		nDiff = (procImage[nAddr] & 0xff) - (image[nAddr] & 0xff);
        		// Only brightening is blended: a positive lookup gain is scaled by blend, added to
        		// the original and capped at 255, otherwise the original stays; original 100,
        		// looked-up 160, blend 0.5 gives 130.
        		if(nDiff > 0)
        		{
        			nDiff = (int)(blend*(double)nDiff);

        			if( (nVal + nDiff) <= 255)
        			{
        				procImage[nAddr] = (byte)(nVal + nDiff);
        			}
        			else
        			{
        				procImage[nAddr] = (byte)(255);
        			}
        		}
        		else
        		{
        			procImage[nAddr] = (byte)(nVal);
        		}
        		
        		nAddr += sizeImage.width;
        	}
        }    	
		
    	// The blended bytes are wrapped in a new grayscale image and copied into biDst.
    	BufferedImage tmp = ImageTools.createGrayscaleImage(sizeImage.width, sizeImage.height, procImage);
		ImageTools.copyImageData8(tmp, biDst);
	}
	
	/**
	 * Same four-stage search as findCephWedge8, on 16-bit samples compared as signed Java shorts
	 * without masking.
	 */
	public static boolean findCephWedge16(BufferedImage bi, int nEdgeLim1, int[] wedges)
	{
		if((wedges == null) || (wedges.length < 2)) return false;
		
		int nWedgeLeft = -1;
		int nWedgeRight = -1;
		int nX;
		int nY;
	    short nWhiteCnt;
	    short nWhiteMargLim;
		
		Dimension sizeImage = new Dimension(bi.getWidth(), bi.getHeight());
		
		short[] image = ImageTools.getContiguousArray16(bi);
		
		int nAddr;
		int nMaxX;
		
		int YStart = 200;
		int YEnd   = sizeImage.height - 200;
		
		int XLeft = sizeImage.width/2;
		int XRight = sizeImage.width - 30;
		
		nMaxX = XLeft;
		
		short nValEdge1 = 0;
		int nY1 = 0;
		int nY2 = 0;
		
		//This part finds left vertical edge of the bright vertical rectangle. The edge must be sharp - 
		//for example if the edge point is > X points (10 ?) and the image between because all other edge
		//points are already at high brightness are dark.
		nWhiteCnt = 0;
        nMaxX = XRight;
        nWhiteMargLim = 2000;
        
        for(nX=XRight; nX>(XLeft+sizeImage.width/4); nX--)
        {        
        	//Starting at a middle of top edge of the rectangle - compute white point count up to a distance from that point.
        	//Inc until less than 20 found and store that X pos.
        	nAddr = YStart*sizeImage.width + nX;
        	nWhiteCnt = 0;
        	for(nY=YStart; nY<YEnd; nY++)
        	{
        		if(image[nAddr] > nWhiteMargLim) nWhiteCnt++;
        		nAddr += sizeImage.width;
        	}
        	if(nWhiteCnt <= 20) break;
        	
        	nMaxX = nX;
        }

        XRight = nMaxX;
        nMaxX = XLeft;
        
        //Walking from the top of the image find points close to white in XRight and XRight-10 offset and white not close to the white
        for(nY=YStart; nY<YEnd; nY++)
        {
        	nAddr = nY*sizeImage.width + XRight;
        	
        	for(nX=XRight; nX>(XLeft+sizeImage.width/4); nX--)
	        {
        		if(	(image[nAddr - 10] - image[nAddr] > nEdgeLim1) && 	//Edge sharpness limit
        			(image[nAddr - 10 + sizeImage.width] - image[nAddr + sizeImage.width] > nEdgeLim1) &&
        			(image[nAddr - 10 + 2*sizeImage.width] - image[nAddr + 2*sizeImage.width] > nEdgeLim1) &&
        			(nX > nMaxX))
        		{
        			nMaxX = nX;
        			
        			nWedgeRight = nX;
        			nValEdge1 = image[nAddr];
        			nY1 = nY;
        			break;
        		}
        		
        		nAddr--;
	        }     	
        }  
    			
		
		if(nWedgeRight < 0)	return false;
		
		XRight = nMaxX - 20;	XLeft = XRight - sizeImage.width/3;
		if(XLeft < 5) XLeft = 5;
		
		YStart = sizeImage.height/2;
		
		nMaxX = XLeft;
		
		Rectangle sizeROI = new Rectangle();
		sizeROI.x = XLeft;	
		sizeROI.y = YStart;
		sizeROI.width = XRight - XLeft;
		sizeROI.height = YEnd - YStart;
		
		int[] nMinMax = new int[2];
		nMinMax = ImageStatistics.getMinMaxROI(image, sizeImage, sizeROI);
		short nEdgeLim2 = (short)((int)(nMinMax[1]*0.7));
		
		for(nY=YStart; nY<YEnd; nY++)
        {
        	nAddr = nY*sizeImage.width + XRight;
        	
        	for(nX=XRight; nX>XLeft; nX--)
	        {
	        	if(	(image[nAddr] > nEdgeLim2) && 
	    			(image[nAddr-5] > nEdgeLim2) &&
	    			(image[nAddr-5 - 2*sizeImage.width] > nEdgeLim2) &&
	    			(image[nAddr-5 + 2*sizeImage.width] > nEdgeLim2) &&
	    			(nX > nMaxX))
	        	{
	        		nMaxX = nX;
	        		
	        		nWedgeLeft = nX;
	        		nY2 = nY;
	        		break;
	        	}
        		
        		nAddr--;
	        } 
        	
        } 
		
		if(nWedgeLeft < 0)	return false;

		boolean bEdgeFound = false;
		
		nAddr = nY2*sizeImage.width + nMaxX;
		XLeft = nMaxX; 
		for(nX=XLeft; nX<XRight; nX++)
        {
        	if(	((image[nAddr] - image[nAddr + 10]) > nEdgeLim1) && 
        		((image[nAddr + 10] - nValEdge1) > nEdgeLim1))
        	{
        		nMaxX = nX;
    			
    			nWedgeLeft = nX;
    			bEdgeFound = true;
    			break;
        	}
        	
        	nAddr++;
        }
        
		if(bEdgeFound == true)
		{
			XLeft = nMaxX; 
			nAddr = nY2*sizeImage.width + nMaxX;
			for(nX=XLeft; nX<(XLeft+10); nX++)
	        {
	        	if((image[nAddr] - image[nAddr + 1]) > 5)
	        	{
	        		break;
	        	}
	        	else
	        	{
		        	nMaxX = nX;
	    			
	    			nWedgeLeft = nX;
	        	}
	        	
	        	nAddr++;
	        }
		}
		
		wedges[0] = nWedgeLeft - (nWedgeRight-nWedgeLeft);
		wedges[1] = nWedgeRight;
		
		return true;
	}
    
	/**
	 * 16-bit form of cephWedgeApplyWithLevels8, with the lookup built for the 0..4095 range and
	 * blended results capped at 4095. Both images must share a scanline stride, since the loops
	 * index source and destination arrays with the same address.
	 */
	public static void cephWedgeApplyWithLevels16(BufferedImage biSrc, BufferedImage biDst, int nWedgeLeft, int nWedgeRight, double gamma, boolean left)
	{
    	Dimension sizeImage = new Dimension(biSrc.getWidth(), biSrc.getHeight());

    	short[] image = ImageTools.getContiguousArray16(biSrc);
			
   		//Apply the gamma levels to the destination image
		Lut.calcLut(m_LookupTable16, false, 0, 4095, gamma, 4095); 
		
		LookupOp m_LookupOp = new LookupOp(m_LookupTable16, null);
		
		biDst = m_LookupOp.filter(biSrc, biDst);
		short[] procImage = ImageTools.getContiguousArray16(biDst);
   	   
		double expFactor=0.0; 
		double blend=0.0;   	
		
		int nVal;
		int nDiff;
		int nAddr;
		int startX;
		int stopX;
		int stepX;
		
		int strideSrc=0;
		int strideDst=0;
		
		strideSrc = ImageTools.getScanlineStride(biSrc);
		strideDst = ImageTools.getScanlineStride(biDst);
		// On differing strides the source is redrawn into a compatible image whose array replaces
		// image; the new strides are printed but not compared again.
		if( strideSrc != strideDst)
		{
			System.out.println("CephFilter:cephWedgeApplyWithLevels16:source and destination images have different scan line strides:src:"+strideSrc+":dst:"+strideDst);
			
			BufferedImage biSrc2 = ImageTools.createCompatibleImage(biSrc, sizeImage.width, sizeImage.height);
			Graphics2D gs = biSrc2.createGraphics();
			gs.drawImage(biSrc, 0, 0, null);
			gs.dispose();
			
			image = ImageTools.getContiguousArray16(biSrc2);
			biSrc = biSrc2;
			
			strideSrc = ImageTools.getScanlineStride(biSrc);
			strideDst = ImageTools.getScanlineStride(biDst);	 
			
			System.out.println("CephFilter:cephWedgeApplyWithLevels16:new strides:src:"+strideSrc+":dst:"+strideDst);
		}
		
		//Copy the original pixels of the region outside the wedge
		nDiff=0;
		startX = left ? nWedgeRight : 0;
		stopX = left ? sizeImage.width : nWedgeLeft;
		
		System.out.println("startX:"+startX+":stopX:"+stopX+":image width:"+sizeImage.width+":image height:"+sizeImage.height+
				":wedgeRight:"+nWedgeRight+":wedgeLeft:"+nWedgeLeft+":left:"+left);
		
		//To avoid index out of range errors
		if(startX >= sizeImage.width) startX = sizeImage.width-1;
		// Clamping holds startX in 0..width-1 and stopX in 0..width, since the mirrored left bound
		// from the search can be negative.
		if(startX < 0) startX = 0;
		if(stopX > sizeImage.width) stopX = sizeImage.width;
		if(stopX < 0) stopX = 0;

		
		for(int nX = startX; nX < stopX; nX++)
		{
			nAddr = nX;
			
			for(int nY = 0; nY < sizeImage.height; nY++)
        	{
        		procImage[nAddr] = image[nAddr];
        		nAddr += sizeImage.width;
        	}   	
		}
		
		startX = left ? nWedgeRight : nWedgeLeft;
		stopX = left ? 0 : sizeImage.width;
		stepX = left ? -1 : 1;

		//To avoid index out of range errors
		if(startX >= sizeImage.width) startX = sizeImage.width-1;
		if(startX < 0) startX = 0;
		if(stopX > sizeImage.width) stopX = sizeImage.width;
		if(stopX < 0) stopX = 0;
		
		double mult;
		double mathexp1 = Math.exp(1);
		double range = (double)(nWedgeRight - nWedgeLeft);
		//Correct the wedge region itself brightness/contrast 
    	for(int nX = startX; nX != stopX; nX+=stepX)
        {
        	nAddr = nX;
        	
        	if( ((left==false) && (nX <= nWedgeRight)) || ((left==true) && (nX <= nWedgeRight) && (nX >= nWedgeLeft)) )
        	{
        		if(left == true)
        		{
			
        			mult = (double)(nWedgeRight - nX)/range;
			
        			mult = 1.0 - mult;
        		}
        		else
        		{
        			mult = (double)(nWedgeRight - nX)/range;
        		}
        		
        		expFactor = -(mathexp1 - mult*mathexp1);
        		expFactor = Math.exp(expFactor);
        		blend = 1.0 - expFactor;
        	}
        	
        	for(int nY = 0; nY < sizeImage.height; nY++)
        	{
        		nVal = (int)image[nAddr] & 0xffff;
        		nDiff = procImage[nAddr] - image[nAddr];
        		if(nDiff > 0)
        		{
        	   		// The scaled gain is added to the original and the sum capped at 4095, the top
        	   		// of the lookup range.
        	   		nDiff = (short)(blend*nDiff);
        			
        			procImage[nAddr] = (short)(nVal + nDiff);

        			if(procImage[nAddr] > 4095) procImage[nAddr] = 4095;
        		}
        		else
        		{
        			procImage[nAddr] = (short)(nVal);
        		}
        		
        		nAddr += sizeImage.width;
        	}
        }
    	
    	//Convert the short array result back to the image
    	DataBufferUShort dbuf = new DataBufferUShort( procImage, sizeImage.width*sizeImage.height, 0 );
        // The result array is wrapped as a single-bank unsigned-short raster with the source color
        // model, then copied into biDst.
        int numBanks = dbuf.getNumBanks();
        int bitMasks[] = { 0xFFFF };
        BandedSampleModel sampleModel = new BandedSampleModel( DataBuffer.TYPE_USHORT,
        		sizeImage.width, sizeImage.height, numBanks );
        WritableRaster raster = Raster.createWritableRaster( sampleModel, dbuf, null );
        BufferedImage tmp = new BufferedImage( biSrc.getColorModel(), raster, false, null );
        
		ImageTools.copyImageData16(tmp, biDst);     
	}
	 
}
