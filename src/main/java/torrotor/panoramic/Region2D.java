/*
 * Renders one slice through a 3D voxel region as a translucent overlay on a 2D view.
 * `RegionModel.get2DProjection` creates the object and fills it through `setRealisticParameters`,
 * which must run before `drawOnImage`. `drawOnImage` walks every pixel of the region's scaled
 * bounding box. It maps each pixel through the plane-to-box matrix to a voxel and tests that
 * voxel's bit in the packed array. Hits are written into an ARGB buffer, the outline is made
 * opaque by `markBinaryEdge`, and the buffer is drawn, mirrored when a view direction is negative.
 */
package torrotor.panoramic;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;

import torrotor.ui.SlicePanel;

import sellemex.tools.ImageTools;

public class Region2D {
	private Color m_Color;
	/**
	 * Bounding box of the region in unscaled plane coordinates; index 0 is x and index 1 is y, and
	 * only those two are used here.
	 */
	private double[] m_MinB;
	private double[] m_MaxB;

	private double[] m_MinLimY;
	private double[] m_MaxLimY;

	/**
	 * Packed bitmask, one bit per voxel: the voxel index is z*X*Y + y*X + x, its byte is index/8
	 * and its bit is index%8, selected through m_MASK.
	 */
	private byte[] m_ImplantVoxelData;
    /**
     * Maps plane coordinates to voxel coordinates of the region box.
     */
    private Matrix4d m_AInIv;
    private int m_ImpVoxSizeX, m_ImpVoxSizeY, m_ImpVoxSizeZ;
    private int m_VoxelCount;
    private ROI3D m_ROI3D;

    /**
     * Optional ARGB colors indexed by voxel z; when null every hit pixel gets the single region
     * color.
     */
    private int m_Colors[];

    private AffineTransform m_ScaleTrans = new AffineTransform();
    /**
     * Entry i selects bit i, so bit 0 is the lowest-order bit of a byte.
     */
    static final int m_MASK[] = { 1, 2, 4, 8, 16, 32, 64, 128 };
	/**
	 * Plane width and height in unscaled units, used to mirror the draw position when flipping.
	 */
	private int m_SizeW;
	private int m_SizeH;

	public Region2D(Color color, int wSize, int hSize) {
		this.m_Color = color;
		m_SizeW = wSize;
		m_SizeH = hSize;
    }

	public int getVoxelCount() {
		return (m_VoxelCount);
	}

	/**
	 * Keeps the given array and matrix references as they are; drawOnImage reads them directly.
	 */
	public void setRealisticParameters(
			byte[] data, double[] minB, double[] maxB, Matrix4d AInIv,
			int sizeX, int sizeY, int sizeZ, ROI3D roi3d, int[] cols) {
		m_MinB = minB;
		m_MaxB = maxB;
		this.m_ImplantVoxelData = data;
		this.m_AInIv = AInIv;
		this.m_ImpVoxSizeX = sizeX;
		this.m_ImpVoxSizeY = sizeY;
		this.m_ImpVoxSizeZ = sizeZ;
		m_ROI3D = roi3d;
		m_Colors = cols;
	}

	public ROI3D getROI3D() {
		return (m_ROI3D);
	}

	/**
	 * The scale maps plane units to pixels, and print replaces it with SlicePanel.m_PrintScale; a
	 * negative wDir or hDir mirrors the overlay horizontally or vertically.
	 */
	public void drawOnImage(Graphics2D g2d, int wDir, int hDir, boolean print, boolean color, double scale) {
		if (print)
			scale = SlicePanel.m_PrintScale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);

		try {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	    	if(!color)
	    		g2d.setColor(Color.WHITE);
	    	else
	    		g2d.setColor(m_Color);
			BufferedImage bi = null;
			int[] impImgBlob = null;
	    	Composite oldComposite = g2d.getComposite();
	    	float alpha = 1.0f;
	        int type = AlphaComposite.SRC_OVER;
	        AlphaComposite composite = AlphaComposite.getInstance(type,	alpha);
	        g2d.setComposite(composite);

			// Interior pixels get the region color at alpha 0x40, which is about 25% opacity;
			// markBinaryEdge later raises edge pixels to 0xFF.
			int implantColorInt = (0x40 << 24) | (m_Color.getRGB() & 0x00FFFFFF);
	        // Adds a 2-pixel margin around the scaled box, with the start clamped at 0. Example:
	        // minB[0]=10.4, maxB[0]=30.2 and scale 2 give startx 18, endx 62 and width 44.
	        final int startx = Math.max(0, (int)(m_MinB[0]*scale) - 2),
	                  starty = Math.max(0, (int)(m_MinB[1]*scale) - 2),
	                  endx = (int)(m_MaxB[0]*scale) + 2, // don't subtract 1 here, the last pixel might be included if needed
	                  endy = (int)(m_MaxB[1]*scale) + 2;
	        final int impImgW = endx - startx,
	                  impImgH = endy - starty;
	        // The region can be out of the VOI and have width and/or height = 0
	        if (impImgW <= 0 || impImgH <= 0)
	            return;

			if (bi != null && bi.getWidth() == impImgW && bi.getHeight() == impImgH) {
				Arrays.fill(impImgBlob, 0);
			}
			else {
				bi = new BufferedImage(impImgW, impImgH, BufferedImage.TYPE_INT_ARGB);
				impImgBlob = ImageTools.getArray24(bi);
			}

	        int currentByte = 0, remainder = 0, temp = 0;
	        // Turns a pixel coordinate back into plane units.
	        float scaleFactorInvFloat = (float)(1 / scale);

	        // Own transformation instead of the AffineTransform of vecmath
	        Matrix4f CInIvTimesVoxScale = new Matrix4f(m_AInIv);//4x4
	        Point3f p = new Point3f();

	    	int index = 0, x = 0, y = 0, z = 0;
	        final int impVoxSizeXY = this.m_ImpVoxSizeX * this.m_ImpVoxSizeY;
	        int count = 0;
	        // Each pixel (j, i) becomes the plane point (j/scale, i/scale, 0). Its voxel
	        // coordinates are truncated to int, and a pixel is skipped as soon as one coordinate
	        // leaves the box.
	        for (int i = starty; i < endy; i++) {
	            int yi;
	            for (int j = startx; j < endx; j++) {
	                p.x = j * scaleFactorInvFloat;
	                p.y = i * scaleFactorInvFloat;
	                p.z = 0.0f;
	                // make the z-dimension flat, we need only x and y
	                x = (int)(CInIvTimesVoxScale.m00 * p.x + CInIvTimesVoxScale.m01 * p.y + CInIvTimesVoxScale.m03);
	                if (x < 0 || x >= this.m_ImpVoxSizeX)
	                    continue;

	                y = (int)(CInIvTimesVoxScale.m10 * p.x + CInIvTimesVoxScale.m11 * p.y + CInIvTimesVoxScale.m13);
	                if (y < 0 || y >= this.m_ImpVoxSizeY)
	                    continue;

	                z = (int)(CInIvTimesVoxScale.m20 * p.x + CInIvTimesVoxScale.m21 * p.y + CInIvTimesVoxScale.m23);
	                if (z < 0 || z >= this.m_ImpVoxSizeZ)
	                    continue;

	                // x varies fastest, then y, then z. Example: for a 100x80 grid, voxel (3,2,1)
	                // gives 8000+200+3 = 8203, which is byte 1025, bit 3.
	                index = impVoxSizeXY * z + this.m_ImpVoxSizeX * y + x;
	                // Note:
	                // index >> 3 == byte holding the voxel bit
	                // remainder == index % 8 (also for a negative index)
	                currentByte = index >> 3;

	                temp = index & 7;
	                remainder = (index < 0) ? ((temp == 0) ? 0 : (temp | 0xFFFFFFF8)) : temp;

	                // When the bit is set, the pixel is written into the row-major buffer, whose
	                // width is impImgW.
	                if((m_ImplantVoxelData[currentByte] & 0xFF & m_MASK[remainder]) > 0) {
	                	int xi = j-startx;
	                    yi = i-starty;
	                    if (m_Colors != null)
	                    	impImgBlob[yi * impImgW + xi] = m_Colors[z];
	                    else
	                    	impImgBlob[yi * impImgW + xi] = implantColorInt;
	                    count++;
	                }
	            }
	        }
			// Divides the hit pixels by scale squared to express the area in plane units. Example:
			// 400 pixels at scale 2 give 100; the cast truncates.
			m_VoxelCount = (int)(count / (scale*scale));
			// Edges are marked before drawing so the outline comes out opaque.
			markBinaryEdge(impImgBlob, bi.getWidth(), bi.getHeight());

	        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        // Both directions are non-negative, so the buffer is drawn at its own offset.
	        if (wDir >= 0 && hDir >= 0)
	            g2d.drawImage(bi, startx, starty, null); // No flipping
	        else {
	            // Create a compatible image:
	            BufferedImage im = ImageTools.createCompatibleImage(bi);
	            java.awt.Graphics2D graph = im.createGraphics();

	            // Affine transformation matrices:
	            double xflip = 1.0;
	            double yflip = 1.0;
	            int xPos = startx;
	            int yPos = starty;
	            int xtrans = 0;
	            int ytrans = 0;

	            // What kind of flip is needed? At least one of them is, else the image was drawn directly above
	            if (wDir < 0) {
	                xflip = -1.0;
	                // The mirrored position is measured from the opposite side. Example: m_SizeW
	                // 200, maxB[0] 50 and scale 1 give xPos 150.
	                xPos = (int) ((m_SizeW - m_MaxB[0]) * scale);
	                xtrans = im.getWidth();
	            }
	            if (hDir < 0) {
	                yflip = -1.0;
	                yPos = (int) ((m_SizeH - m_MaxB[1]) * scale);
	                ytrans = im.getHeight();
	            }

	            // The affine transformation is set now
	            graph.translate(xtrans, ytrans);
	            graph.scale(xflip, yflip);

	            // Now draw the image transformed:
	            graph.drawImage(bi, 0, 0, null);
	            graph.dispose();
	            g2d.drawImage(im, xPos, yPos, null);
	        }

        	// Restores the caller's composite and leaves a 1-pixel stroke.
        	g2d.setComposite(oldComposite);
        	g2d.setStroke(new BasicStroke(1f));
		} catch (Exception e) {
			// Any failure is printed to standard output and drawing stops without rethrowing.
			e.printStackTrace(System.out);
		}
	}

	// Helper method to mark edges of segmentation blob
	// Differs also a edge pixel just by its alpha-value from the rest as it's 0xFF instead of 0x40!
	private void markBinaryEdge(int[] imgSrc, int imgWidth, int imgHeight) {
	    int pos = 0;
	    boolean edgePixel = false;

	    for(int i=0; i < imgHeight; i++) {
	        for (int j=0; j < imgWidth; j++) {
	            edgePixel = false;
	            pos = i*imgWidth + j;
	            // For each valid pixel we check if an invalid one (0) is
	            // 'near' it and in this case we mark this pixel as egde pixel
	            if (i < 0 || i >= imgHeight || j < 0 || j >= imgWidth || imgSrc[pos] == 0)
	                continue;

	            // The chain stops at the first zero neighbour, and each bounds test keeps the read
	            // inside the array.
	            if (i - 1 >= 0 && j - 1 >= 0 && imgSrc[pos - imgWidth - 1] == 0)
	                edgePixel = true;
	            else if (i - 1 >= 0 && imgSrc[pos - imgWidth] == 0)
	                edgePixel = true;
	            else if (i - 1 >= 0 && j + 1 < imgWidth && imgSrc[pos - imgWidth + 1] == 0)
	                edgePixel = true;
	            else if (j - 1 >= 0 && imgSrc[pos - 1] == 0)
	                edgePixel = true;
	            else if (j + 1 < imgWidth && imgSrc[pos + 1] == 0)
	                edgePixel = true;
	            else if (i + 1 < imgHeight && j - 1 >= 0 && imgSrc[pos + imgWidth - 1] == 0)
	                edgePixel = true;
	            else if (i + 1 < imgHeight && imgSrc[pos + imgWidth] == 0)
	                edgePixel = true;
	            else if (i + 1 < imgHeight && j + 1 < imgWidth && imgSrc[pos + imgWidth + 1] == 0)
	                edgePixel = true;

	            if (edgePixel)
	                imgSrc[pos] |= 0xFF000000; // mark this one as edge pixel
	        }
	    }
	}
}
