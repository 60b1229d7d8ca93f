/*
 * Drives the texture shown on a Java 3D appearance from a source image, with contrast, brightness
 * and skin-smoothing adjustments. setFields stores the image, texture and appearance, keeps an
 * untouched copy and resets all derived images. The updateImage overloads then either refill the
 * lookup table or rebuild a smoothed blend, and run the table into m_ProcessedImage.
 * updateImageFrame pushes that image into a texture it builds on first use. setFields must run
 * first, since both overloads need its table, copy and appearance. The static filters do the pixel
 * work: skinSmoothing denoises with the threaded noiseFilterRGB, builds a hue-based weight map and
 * blends in a separable box blur, while sharpen and noiseFilterShort are standalone filters on raw
 * arrays.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.image.TextureLoader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Texture2D;
import javax.swing.JPanel;

import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

/**
 * Implements ImageComponent2D.Updater so that updateImageFrame can pass this object to updateData
 * when the referenced image has changed.
 */
public class ProFaceImageControl extends JPanel implements ImageComponent2D.Updater{

	private Appearance m_App;
	private Texture2D m_Texture;
	private ImageComponent2D m_Image;
	/**
	 * Image handed to setFields; m_ProcessedImage starts as this same object, so lookup results
	 * are written into it.
	 */
	private BufferedImage m_TextureImage;
	/**
	 * Destination of every LookupOp.filter call; a non-null destination is filled and returned, so
	 * this stays the object the texture component references.
	 */
	private BufferedImage m_ProcessedImage;
	/**
	 * Original blended with the skin-smoothed image; null until sharpenTexture first runs, and
	 * while null the contrast path reads m_OrigImage instead.
	 */
	private BufferedImage m_SmoothedImage;
	/**
	 * Cached skinSmoothing result, computed once per image and cleared by setFields, so later
	 * strength changes only redo the cheap blend.
	 */
	private BufferedImage m_FilteredImage;
	/**
	 * Untouched copy made in setFields; the filters read from it, so repeated adjustments do not
	 * compound.
	 */
	private BufferedImage m_OrigImage;
	protected LookupTable m_LookupTable;
	protected LookupOp m_LookupOp;
	protected int m_BitDepth;
	/**
	 * Set once m_LookupTable holds computed values, so the sharpen path fills a default table only
	 * if no contrast call came first.
	 */
	private boolean isLookupTableFilled = false;
	
	
	
	
    /**
     * A null image only stores the three references and leaves the derived state of any earlier
     * image in place.
     */
    public void setFields(Texture2D texture, Appearance appearance, BufferedImage image) {
    	m_TextureImage = image;
        m_Texture = texture;
        m_App = appearance;

        if (image != null) {
            m_BitDepth = ImageTools.getBitDepth(image);
            m_OrigImage = ImageTools.copyImageData(image, null, m_BitDepth);
            m_ProcessedImage = image;
            m_LookupTable = Lut.createLookupTable(m_BitDepth);
            isLookupTableFilled = false;
            m_LookupOp = new LookupOp(m_LookupTable, null);
            m_FilteredImage = null;
            m_SmoothedImage = null;
            // Forces the next updateImageFrame to build a fresh texture sized to the new image
            // instead of updating the old one.
            texture2D = null;

            m_Image = new ImageComponent2D(m_Texture.getFormat(), m_TextureImage.getWidth(), m_TextureImage.getHeight());

            // The component built by the loader from the texture image replaces the one created on
            // the line above.
            TextureLoader loader = new TextureLoader(m_TextureImage, 6);
            m_Image = loader.getImage();

            BufferedImage bImage = m_Image.getImage();
            m_Image.set(bImage);
            m_Image.setCapability(2);
            m_Image.setCapability(1);
        }
    }

    /**
     * State kept by updateImageFrame between calls; texture2D being null means no texture exists
     * yet for the current image.
     */
    BufferedImage bImage = null;
    Texture2D texture2D = null;
    ImageComponent2D imageComp2D;

    /**
     * On first use builds a texture and a by-reference image component around m_ProcessedImage and
     * installs them on the appearance. Later calls only report through updateData that the whole
     * image changed, because the filters already wrote the new pixels into that same
     * BufferedImage.
     */
    private void updateImageFrame() {
    	bImage = m_ProcessedImage;
		
	    if(texture2D == null){
		    texture2D = new Texture2D(1, 6, bImage.getWidth(), bImage.getHeight());
			texture2D.setMagFilter(3);
			texture2D.setCapability(7);
			imageComp2D = new ImageComponent2D(2, bImage.getWidth(), bImage.getHeight(), true, true);
			imageComp2D.setCapability(3);
		    imageComp2D.set(bImage);
		    texture2D.setImage(0, imageComp2D);
			texture2D.setEnable(true);
			m_App.setTexture(texture2D);
	    }
	    else{
	    	imageComp2D = (ImageComponent2D)texture2D.getImage(0);
	    	imageComp2D.updateData(this, 0, 0, bImage.getWidth(), bImage.getHeight());
	    	m_App.setTexture(texture2D);
	    }
    }    
    /**
     * Callback from ImageComponent2D.updateData; nothing is done here because the pixels were
     * changed in place before the call.
     */
    @Override
    public void updateData(ImageComponent2D imageComponent, int x, int y, int width, int height) {
    	
    }
    
	/**
	 * Refills the table from contrast and brightness and reapplies it, reading the smoothed image
	 * if sharpening has run and the original copy otherwise, so contrast and smoothing combine
	 * rather than replace each other.
	 */
	public void updateImage(int contrast, int brightness) {
	    Lut.calcContrastLut(m_LookupTable, contrast, brightness, 255);

	    isLookupTableFilled=true;
	    if (m_LookupOp != null) {
	    	if(m_SmoothedImage != null){
	    		m_ProcessedImage = m_LookupOp.filter(m_SmoothedImage, m_ProcessedImage);
	    		updateImageFrame();
	    	}
	    	else{
	    		m_ProcessedImage = m_LookupOp.filter(m_OrigImage, m_ProcessedImage);
	    		updateImageFrame();
	    	}
	    }
	}

    /**
     * Rebuilds the smoothing blend for the given strength, then reruns the current lookup table
     * over it.
     */
    public void updateImage(int sharpen){	
	    // Without a prior contrast call the table is filled with zero contrast and brightness, so
	    // the lookup below has values to apply.
	    if(!isLookupTableFilled){
	        Lut.calcContrastLut(m_LookupTable, 0, 0, 255);
		    isLookupTableFilled=true;
	    }
	    // Zero is skipped only while no blend exists; once one exists, zero rebuilds it as a plain
	    // copy of the original, undoing earlier smoothing.
	    if(sharpen != 0 || m_SmoothedImage != null){
		    sharpenTexture(sharpen);
	    }
	    // With strength zero and no earlier blend, m_SmoothedImage is still null and nothing is
	    // redrawn.
	    if (m_LookupOp != null && m_SmoothedImage != null) {
    		m_ProcessedImage = m_LookupOp.filter(m_SmoothedImage, m_ProcessedImage);
    		updateImageFrame();
	    }
	}

    /**
     * Blends the cached skin-smoothed image with the original by a weight of |sharpen|/30 into
     * m_SmoothedImage. Example: sharpen 15 gives mix 0.5, so a filtered byte of 200 and an
     * original of 100 give 150; 30 gives the filtered image alone.
     */
    public void sharpenTexture(int sharpen) {
    	if(m_OrigImage != null){
    		// Only the two byte-interleaved layouts are told apart; any type other than 3-byte BGR
    		// gets a 4-byte ABGR buffer.
    		int layout = (m_OrigImage.getType() == BufferedImage.TYPE_3BYTE_BGR) ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_4BYTE_ABGR;
    		if(m_FilteredImage == null){
	    		m_FilteredImage = new BufferedImage(m_OrigImage.getWidth(), m_OrigImage.getHeight(), layout);
            	byte[] sourceImage = ((DataBufferByte)m_OrigImage.getRaster().getDataBuffer()).getData();
            	byte[] filteredImage = ((DataBufferByte)m_FilteredImage.getRaster().getDataBuffer()).getData();
            	int h = m_OrigImage.getHeight();
            	int w = m_OrigImage.getWidth();
            	// Offset of red within a pixel: bytes run B,G,R in the 3-byte layout and A,B,G,R
            	// in the 4-byte one, hence 2 and 3.
            	int redchannel = 0;
            	int bits = 3;
        		if(m_OrigImage.getType() == BufferedImage.TYPE_3BYTE_BGR){
        			redchannel = 2;
        		}
        		if(m_OrigImage.getType() == BufferedImage.TYPE_4BYTE_ABGR){
        			redchannel = 3;
        			bits = 4;
        		}
            	skinSmoothing(sourceImage, filteredImage, w, h, redchannel, bits);
	    	}
            if(m_SmoothedImage == null){
	    		m_SmoothedImage = new BufferedImage(m_OrigImage.getWidth(), m_OrigImage.getHeight(), layout);
            }
            byte[] src = ((DataBufferByte)m_OrigImage.getRaster().getDataBuffer()).getData();
            byte[] des = ((DataBufferByte)m_SmoothedImage.getRaster().getDataBuffer()).getData();
            // This copies every byte of the original into a buffer of the matching layout, so the
            // original must have the same byte count as that buffer.
            System.arraycopy(src, 0, des, 0, src.length);
            byte[] filteredImage = ((DataBufferByte)m_FilteredImage.getRaster().getDataBuffer()).getData();
	    	// A negative strength acts like its positive value.
	    	if(sharpen < 0) sharpen = -sharpen;
	    	double mix = sharpen/30d;
	    	double mmix = 1-mix;
	    	int mixed;
	    	int b1,b2;
	    	int l = filteredImage.length;
            for(int i=0;i < l;i++){
            	// In the 4-byte ABGR layout every fourth byte is alpha, so it keeps the original
            	// value.
            	if(layout == BufferedImage.TYPE_4BYTE_ABGR && i%4==0) continue;
            	b1 = filteredImage[i] & 0xff;
            	b2 = des[i] & 0xff;
            	// Above 30 the mix extrapolates past the filtered image: sharpen 60 gives mix 2
            	// and mmix -1, so 200 and 100 give 300, clamped to 255.
            	mixed = (int)(mix*(double)b1 + mmix*(double)b2);
				if(mixed < 0) mixed = 0;
				if(mixed > 255) mixed = 255;
				des[i] = (byte)(mixed&0xff);
            }
    	}
	}
	
    /**
     * Writes into filteredImage a denoised, skin-smoothed version of sourceImage; both hold w*h
     * pixels of bits bytes with red at redchannel. Stages run in order: noise filter, hue weight
     * map, half-undo of denoising outside weighted areas, two rounds of separable box blur, then a
     * weighted blend of the blur.
     */
    public static void skinSmoothing(byte[] sourceImage, byte[] filteredImage, int w, int h, int redchannel, int bits){
    	byte[] temp = new byte[filteredImage.length];
		long t1 = System.nanoTime();
		// Threshold 14, a 7x7 window and one pass; this output is the base that the later stages
		// modify in place.
		noiseFilterRGB(sourceImage, filteredImage, w, h, 14, 7, 1, bits);
		System.out.println("ProFaceImageControl:skinSmoothing:NoiseFilter took:"+(System.nanoTime()-t1)/1000000l);
		
		long t2 = System.nanoTime();
		float[] hsb = new float[3];
		float[] hues = new float[w*h];
		int r,g,b,ywx3;
		for(int y=0;y<h;y++){
			for(int x=0;x<w;x++){
				// Green sits at offset 1 of a 3-byte pixel and 2 of a 4-byte one; blue is the
				// first colour byte, picked by redchannel.
				ywx3 = (y*w+x)*bits;
				r = filteredImage[ywx3+redchannel] & 0xff;
				if(bits == 3){
					g = filteredImage[ywx3+1] & 0xff;
					b = (redchannel == 2) ? filteredImage[ywx3] & 0xff : filteredImage[ywx3+2] & 0xff;
				}
				else{
					g = filteredImage[ywx3+2] & 0xff;
					b = (redchannel == 3) ? filteredImage[ywx3+1] & 0xff : filteredImage[ywx3+3] & 0xff;
				}
				// Only hue is kept, as a fraction of a full turn in 0..1.
				Color.RGBtoHSB(r, g, b, hsb);
				hues[y*w+x] = hsb[0];
			}
		}
		byte[] mask = new byte[w*h];
		int yw;
		for(int y=0;y<h;y++){
			yw = y*w;
			for(int x=0;x<w;x++){
				float hue = hues[yw+x];
				// Marks pixels whose hue lies strictly between 0.012 and 0.118 of a turn, about 4
				// to 42 degrees, a red-orange band.
				if((hue > 6f/500f)  && (hue < 59f/500f)) mask[yw+x] = 1;
			}
		}
		// Counts marked pixels in a window spanning x-4..x+5, clipped at the row ends, with a
		// running sum that drops the pixel 5 behind and adds the one 5 ahead.
		int bin_rad = 5;
		float[] tempmask = new float[mask.length];
		// The hue array is no longer needed and is reused to hold these row counts.
		float[] tempmask2 = hues;
		for(int y=0;y<h;y++){
			yw = y*w;
			float sum = 0;
			for(int x=0;x<bin_rad;x++)if(mask[yw+x] > 0) sum+=1f;
			for(int x=0;x<w;x++){
				if((x >= bin_rad) && (mask[yw+x-bin_rad] > 0)) sum-=1f;
				if((x < w-bin_rad) && (mask[yw+x+bin_rad] > 0)) sum+=1f;
				tempmask2[yw+x] = sum; 
			}
		}
		// Repeats the running sum down each column over the row counts, so tempmask holds the
		// marked count in a window of up to 10 by 10 pixels, at most 100, and max records the
		// largest.
		float max = 0;
		for(int x=0;x<w;x++){
			float sum = 0;
			for(int y=0;y<bin_rad;y++)sum+=tempmask2[y*w+x];
			for(int y=0;y<h;y++){
				if(y >= bin_rad) sum-=tempmask2[(y-bin_rad)*w+x];
				if(y < h-bin_rad) sum+=tempmask2[(y+bin_rad)*w+x];
				tempmask[y*w+x] = sum;
				if(sum > max) max = sum;
			}
		}
		// Scales counts to weights in 0..0.5 relative to the densest window; a count of 50 with
		// max 100 gives 0.25. If no pixel is marked, max is 0 and every weight becomes NaN, which
		// fails both later comparisons, so the denoised pixels pass through unchanged.
		float we;
		for(int i=0;i<mask.length;i++){
			we = tempmask[i] / max / 2f;
			if(we < 0) we = 0;
			if(we > 0.5) we = 0.5f;
			tempmask[i] = we;
		}
		System.out.println("ProFaceImageControl:skinSmoothing:HueMap took:"+(System.nanoTime()-t2)/1000000l);
		
		long t3 = System.nanoTime();
		for(int y=0;y<h;y++){
			yw = y*w;
			for(int x=0;x<w;x++){
				ywx3 = (y*w+x)*bits;
				// A weight below 0.3 means fewer than 60% of the densest count; there each colour
				// byte becomes the mean of original and denoised, halving the denoising, and the
				// alpha byte at offset 0 of a 4-byte pixel is left alone.
				if(tempmask[yw+x] < 0.3){
					if(bits == 3){
						filteredImage[ywx3+0] = (byte)(((sourceImage[ywx3+0] & 0xff)+(filteredImage[ywx3+0] & 0xff))/2);
						filteredImage[ywx3+1] = (byte)(((sourceImage[ywx3+1] & 0xff)+(filteredImage[ywx3+1] & 0xff))/2);
						filteredImage[ywx3+2] = (byte)(((sourceImage[ywx3+2] & 0xff)+(filteredImage[ywx3+2] & 0xff))/2);
					}
					else{
						filteredImage[ywx3+1] = (byte)(((sourceImage[ywx3+1] & 0xff)+(filteredImage[ywx3+1] & 0xff))/2);
						filteredImage[ywx3+2] = (byte)(((sourceImage[ywx3+2] & 0xff)+(filteredImage[ywx3+2] & 0xff))/2);
						filteredImage[ywx3+3] = (byte)(((sourceImage[ywx3+3] & 0xff)+(filteredImage[ywx3+3] & 0xff))/2);
					}
				}
			}
		}
		// Box blur of radius 10: the running window spans x-9..x+10, 20 pixels inside the row.
		// Near the left end the divisor is the pixel count 11+x, e.g. 11 at x 0, and near the
		// right end it shrinks as well.
		int masks = 10;
		int maskbufsize = masks*2;
		int avers;
		int aveg;
		int aveb;
		int divisor;
		byte[] blurred = new byte[filteredImage.length];
		byte[] blurredt = new byte[filteredImage.length];
		// blurredt starts as the result so far and is the input of each horizontal pass; offsets
		// add 1 in the 4-byte layout to skip alpha.
		System.arraycopy(filteredImage, 0, blurredt, 0, filteredImage.length);
		// Two rounds, each a horizontal pass, a transpose, the same pass along the transposed rows
		// (the original columns) and a transpose back, so the vertical blur reuses the row code.
		for(int loop=0;loop<2;loop++){
			for(int y=0;y<h;y++){
				yw = y*w;
				avers = 0;
				aveg = 0;
				aveb = 0;
				for(int x=0;x<masks;x++){
					ywx3 = ((yw+x)*bits + ((bits==4) ? 1 : 0));
					avers = avers + (blurredt[ywx3] & 0xff);
					aveg = aveg + (blurredt[ywx3+1] & 0xff);
					aveb = aveb + (blurredt[ywx3+2] & 0xff);
				}
				for(int x=0;x<w;x++){
					divisor = maskbufsize;
					if(x >= masks){
						ywx3 = ((yw+x-masks)*bits + ((bits==4) ? 1 : 0));
						avers = avers - (blurredt[ywx3] & 0xff);
						aveg = aveg - (blurredt[ywx3+1] & 0xff);
						aveb = aveb - (blurredt[ywx3+2] & 0xff);
					}
					else{
						divisor = masks + 1 + x;
					}
					if(x < w-masks){
						ywx3 = ((yw+x+masks)*bits + ((bits==4) ? 1 : 0));
						avers = avers + (blurredt[ywx3] & 0xff);
						aveg = aveg + (blurredt[ywx3+1] & 0xff);
						aveb = aveb + (blurredt[ywx3+2] & 0xff);
					}
					else{
						divisor = maskbufsize - (x - (w - masks));
					}
					ywx3 = ((yw+x)*bits + ((bits==4) ? 1 : 0));
					blurred[ywx3+0] = (byte)(avers/divisor);
					blurred[ywx3+1] = (byte)(aveg/divisor);
					blurred[ywx3+2] = (byte)(aveb/divisor);
				}
	        }
			// Transposes the colour bytes: pixel (x,y) moves to row x of a layout h pixels wide.
			for(int y=0;y<h;y++){
				for(int x=0;x<w;x++){
					int offset1 = ((y*w+x)*bits +((bits == 4) ? 1 : 0));
					int offset2 = ((x*h+y)*bits + ((bits == 4) ? 1 : 0));
					blurredt[offset2+0] = blurred[offset1+0];
					blurredt[offset2+1] = blurred[offset1+1];
					blurredt[offset2+2] = blurred[offset1+2];
				}
			}
			
			// Same running box sum as above, over w transposed rows of length h.
			for(int y=0;y<w;y++){
				yw = y*h;
				avers = 0;
				aveg = 0;
				aveb = 0;
				for(int x=0;x<masks;x++){
					ywx3 = ((yw+x)*bits + ((bits==4) ? 1 : 0));
					avers = avers + (blurredt[ywx3] & 0xff);
					aveg = aveg + (blurredt[ywx3+1] & 0xff);
					aveb = aveb + (blurredt[ywx3+2] & 0xff);
				}
				for(int x=0;x<h;x++){
					divisor = maskbufsize;
					if(x >= masks){
						ywx3 = ((yw+x-masks)*bits + ((bits==4) ? 1 : 0));
						avers = avers - (blurredt[ywx3] & 0xff);
						aveg = aveg - (blurredt[ywx3+1] & 0xff);
						aveb = aveb - (blurredt[ywx3+2] & 0xff);
					}
					else{
						divisor = masks + 1 + x;
					}
					if(x < h-masks){
						ywx3 = ((yw+x+masks)*bits + ((bits==4) ? 1 : 0));
						avers = avers + (blurredt[ywx3] & 0xff);
						aveg = aveg + (blurredt[ywx3+1] & 0xff);
						aveb = aveb + (blurredt[ywx3+2] & 0xff);
					}
					else{
						divisor = maskbufsize - (x - (h - masks));
					}
					ywx3 = ((yw+x)*bits + ((bits==4) ? 1 : 0));
					blurred[ywx3+0] = (byte)(avers/divisor);
					blurred[ywx3+1] = (byte)(aveg/divisor);
					blurred[ywx3+2] = (byte)(aveb/divisor);
				}
	        }
			// Transposes back into the normal row layout, ready as input to the next round or the
			// final blend.
			for(int y=0;y<h;y++){
				for(int x=0;x<w;x++){
					int offset1 = ((y*w+x)*bits + ((bits==4) ? 1 : 0));
					int offset2 = ((x*h+y)*bits + ((bits==4) ? 1 : 0));
					blurredt[offset1+0] = blurred[offset2+0];
					blurredt[offset1+1] = blurred[offset2+1];
					blurredt[offset1+2] = blurred[offset2+2];
				}
			}
		}
        // blurred now holds the twice-blurred image in normal layout.
        blurred = blurredt;
        int origr,origg,origb,sumr,sumg,sumb;
        for(int y=0;y<h;y++){
        	yw = y*w;
	    	for(int x=0;x<w;x++){
	    		ywx3 = (yw+x)*bits + ((bits==4) ? 1 : 0);
	    		float blend = tempmask[yw+x];
	    		// Weights above 0.1 mix the blur into the denoised pixel by that weight, at most
	    		// half; e.g. weight 0.5, blurred 120 and denoised 160 give 140. Smaller weights
	    		// keep the denoised pixel.
	    		if(blend > 0.1){
					origr = filteredImage[ywx3 + 0] & 0xff;
					origg = filteredImage[ywx3 + 1] & 0xff;
					origb = filteredImage[ywx3 + 2] & 0xff;
					sumr = blurred[ywx3 + 0] & 0xff;
					sumg = blurred[ywx3 + 1] & 0xff;
					sumb = blurred[ywx3 + 2] & 0xff;
					sumr = (int)((float)sumr * blend + (float)origr * (1-blend));
					if(sumr > 255)  sumr = 255;
					sumg = (int)((float)sumg * blend + (float)origg * (1-blend));
					if(sumg > 255)  sumg = 255;
					sumb = (int)((float)sumb * blend + (float)origb * (1-blend));
					if(sumb > 255)  sumb = 255;
					temp[ywx3 + 0] = (byte)(sumr);
					temp[ywx3 + 1] = (byte)(sumg);
					temp[ywx3 + 2] = (byte)(sumb);
	    		}
	    		else{
		    		temp[ywx3 + 0] = filteredImage[ywx3 + 0];
		    		temp[ywx3 + 1] = filteredImage[ywx3 + 1];
		    		temp[ywx3 + 2] = filteredImage[ywx3 + 2];
	    		}
	    	}
	    }
		// Results are copied back in one step; temp's alpha bytes are never written, so in the
		// 4-byte layout the filtered image's alpha ends up zero and sharpenTexture skips those
		// bytes.
		System.arraycopy(temp, 0, filteredImage, 0, filteredImage.length);
		System.out.println("ProFaceImageControl:skinSmoothing:BlurFilter took:"+(System.nanoTime()-t3)/1000000l);
    }

    
    /**
     * Works on 3-byte pixels in B,G,R order, writing to buf: each pixel becomes mix times a
     * weighted 5x5 average plus (1-mix) times itself. mix is sharpen/10, or -sharpen/20 when
     * negative; sharpen 5 gives 0.5, so average 100 and original 140 give 120, while sharpen 20
     * gives 2 and 2*100-140 = 60, pushing away from the average.
     */
    public void sharpen(int sharpen, byte[] data, byte[] buf, int w, int h){
    	double mix = sharpen < 0 ? -(double)sharpen/20d : sharpen/10d;
    	double mmix = 1-mix;
    	// Row 0 and row h-1 are copied unchanged, as are the first and last pixel of each filtered
    	// row below.
    	System.arraycopy(data, 0, buf, 0, 3*w);
    	System.arraycopy(data, (h-1)*(3*w), buf, (h-1)*(3*w), 3*w);
    	// 5x5 smoothing kernel, weights sum to 52:
    	//1	 1	 2	 1	 1	
    	//1	 2	 4	 2	 1	
    	//2	 4	 8	 4	 2	
    	//1	 2	 4	 2	 1	
    	//1	 1	 2	 1	 1
    	int ytw,ytwx,ymotw,ymotwx,ypotw,ypotwx,ymotw2,ypotw2,ymotw2x,ypotw2x;
    	int origB,origR,origG,newvB,newvG,newvR;
    	// The kernel needs two pixels on each side, so only pixels at least 2 from every edge are
    	// filtered.
    	for(int y=2;y<h-2;y++){
			ytw = y*(3*w);
			ymotw2 = ytw-3*w-3*w;
			ymotw = ytw-3*w;
			ypotw = ytw+3*w;
			ypotw2 = ytw+3*w+3*w;
    		buf[ytw] = data[ytw];
    		buf[ytw+1] = data[ytw+1];
    		buf[ytw+2] = data[ytw+2];
    		buf[ypotw-3] = data[ypotw-3];
    		buf[ypotw-2] = data[ypotw-2];
    		buf[ypotw-1] = data[ypotw-1];
	    	// x is a byte offset stepping one pixel at a time over pixel columns 2..w-3; offsets
	    	// of 3 and 6 reach neighbours one and two pixels away, and +1, +2 move to green and
	    	// red.
	    	for(int x=6;x<w*3-6;x+=3){
				ytwx = ytw+x;
				ymotw2x = ymotw2+x;
				ymotwx = ymotw+x;
				ypotwx = ypotw+x;
				ypotw2x = ypotw2+x;
				origB = data[ytwx] & 0xff;
				origG = data[ytwx+1] & 0xff;
				origR = data[ytwx+2] & 0xff;
				
				newvB = (1*(data[ymotw2x-6]&0xff)+1*(data[ymotw2x-3]&0xff)+2*(data[ymotw2x]&0xff)+1*(data[ymotw2x+3]&0xff)+1*(data[ymotw2x+6]&0xff)
					+1*(data[ymotwx-6]&0xff)+2*(data[ymotwx-3]&0xff)+4*(data[ymotwx]&0xff)+2*(data[ymotwx+3]&0xff)+1*(data[ymotwx+6]&0xff)
					+2*(data[ytwx-6]&0xff)+4*(data[ytwx-3]&0xff)+8*origB+4*(data[ytwx+3]&0xff)+2*(data[ytwx+6]&0xff)
					+1*(data[ypotwx-6]&0xff)+2*(data[ypotwx-3]&0xff)+4*(data[ypotwx]&0xff)+2*(data[ypotwx+3]&0xff)+1*(data[ypotwx+6]&0xff)
					+1*(data[ypotw2x-6]&0xff)+1*(data[ypotw2x-3]&0xff)+2*(data[ypotw2x]&0xff)+1*(data[ypotw2x+3]&0xff)+1*(data[ypotw2x+6]&0xff))/52;
				newvG = (1*(data[ymotw2x-5]&0xff)+1*(data[ymotw2x-2]&0xff)+2*(data[ymotw2x+1]&0xff)+1*(data[ymotw2x+4]&0xff)+1*(data[ymotw2x+7]&0xff)
						+1*(data[ymotwx-5]&0xff)+2*(data[ymotwx-2]&0xff)+4*(data[ymotwx+1]&0xff)+2*(data[ymotwx+4]&0xff)+1*(data[ymotwx+7]&0xff)
						+2*(data[ytwx-5]&0xff)+4*(data[ytwx-2]&0xff)+8*origG+4*(data[ytwx+4]&0xff)+2*(data[ytwx+7]&0xff)
						+1*(data[ypotwx-5]&0xff)+2*(data[ypotwx-2]&0xff)+4*(data[ypotwx+1]&0xff)+2*(data[ypotwx+4]&0xff)+1*(data[ypotwx+7]&0xff)
						+1*(data[ypotw2x-5]&0xff)+1*(data[ypotw2x-2]&0xff)+2*(data[ypotw2x+1]&0xff)+1*(data[ypotw2x+4]&0xff)+1*(data[ypotw2x+7]&0xff))/52;
				newvR = (1*(data[ymotw2x-4]&0xff)+1*(data[ymotw2x-1]&0xff)+2*(data[ymotw2x+2]&0xff)+1*(data[ymotw2x+5]&0xff)+1*(data[ymotw2x+8]&0xff)
						+1*(data[ymotwx-4]&0xff)+2*(data[ymotwx-1]&0xff)+4*(data[ymotwx+2]&0xff)+2*(data[ymotwx+5]&0xff)+1*(data[ymotwx+8]&0xff)
						+2*(data[ytwx-4]&0xff)+4*(data[ytwx-1]&0xff)+8*origR+4*(data[ytwx+5]&0xff)+2*(data[ytwx+8]&0xff)
						+1*(data[ypotwx-4]&0xff)+2*(data[ypotwx-1]&0xff)+4*(data[ypotwx+2]&0xff)+2*(data[ypotwx+5]&0xff)+1*(data[ypotwx+8]&0xff)
						+1*(data[ypotw2x-4]&0xff)+1*(data[ypotw2x-1]&0xff)+2*(data[ypotw2x+2]&0xff)+1*(data[ypotw2x+5]&0xff)+1*(data[ypotw2x+8]&0xff))/52;
				if(newvB < 0){
					buf[y*(3*w)+x] = (byte)(origB*mmix);
				}
				else if(newvB > 255){
					buf[y*(3*w)+x] = (byte)(255*mix+origB*mmix);
				}
				else{
					buf[y*(3*w)+x] = (byte)(newvB*mix+origB*mmix);
				}
				if(newvG < 0){
					buf[y*(3*w)+x+1] = (byte)(origG*mmix);
				}
				else if(newvG > 255){
					buf[y*(3*w)+x+1] = (byte)(255*mix+origG*mmix);
				}
				else{
					buf[y*(3*w)+x+1] = (byte)(newvG*mix+origG*mmix);
				}
				if(newvR < 0){
					buf[y*(3*w)+x+2] = (byte)(origR*mmix);
				}
				else if(newvR > 255){
					buf[y*(3*w)+x+2] = (byte)(255*mix+origR*mmix);
				}
				else{
					buf[y*(3*w)+x+2] = (byte)(newvR*mix+origR*mmix);
				}
				
    			// When mix exceeds 1 the blend can go negative; such channels fall back to the
    			// original byte. Example: mix 2, average 50 and original 150 give -50, so 150 is
    			// kept.
    			if(newvB*mix+origB*mmix < 0) buf[y*(3*w)+x] = (byte)origB;
    			if(newvG*mix+origG*mmix < 0) buf[y*(3*w)+x+1] = (byte)origG;
    			if(newvR*mix+origR*mmix < 0) buf[y*(3*w)+x+2] = (byte)origR;
			}
    	}
    }
    
	/**
	 * Splits the rows into one band per available processor, runs noiseFilterInnerRGB on each band
	 * in its own thread and waits for all. Each band gets height/count rows and the last also
	 * takes the remainder: height 10 on 4 processors gives rows 0-1, 2-3, 4-5 and 6-9. Bands write
	 * disjoint rows of ddata.
	 */
	public static void noiseFilterRGB(final byte[] sdata, final byte[] ddata, final int width, final int height, final int threshold, final int kernelsize, final int iters, final int bits) {
        int CPUcount = Runtime.getRuntime().availableProcessors();
        final int l = height / CPUcount;
        Thread[] ts = new Thread[CPUcount];
        for (int c = 0; c < CPUcount; c++) {
            final int starty = l * c;
            final int stopy = (c < CPUcount - 1) ? starty + l : height;
            final int t = c + 1;
            ts[c] = (new Thread(new Runnable() {
                public void run() {
                    noiseFilterInnerRGB(sdata, ddata, width, height, threshold, starty, stopy, kernelsize, iters, bits);
                }
            }));
            ts[c].start();
        }
        for (int c = 0; c < CPUcount; c++) {
            try {
                ts[c].join();
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Filters rows starty..stopy-1 one colour channel at a time. The channel is copied to interm
     * with km extra rows above and below, so windows at the band edge see real neighbours, then
     * filtered and written back only for the band's own rows. In the 4-byte layout channel 0,
     * alpha, is skipped.
     */
    private static void noiseFilterInnerRGB(byte[] sdata, byte[] ddata, int w, int h, int threshold, int starty, int stopy, int kernelsize, int iters, int bits) {
        int[] interm = new int[w * h];
        // km is the window radius, 3 for a 7x7 window; kkm is half the window area, 24 for 7x7.
        int km = kernelsize / 2;
        int kkm = (kernelsize * kernelsize) / 2;
        int top = w * h;
        int starti = (starty - km) * w;
        if(starti < 0) starti = 0;
        int stopi = (stopy + km) * w;
        if(stopi > top) stopi = top;
        int starti2 = (starty) * w;
        int stopi2 = (stopy) * w;
        int[] avepic = new int[w * h];
        int similaritylimit = 30;
        int tdtd = threshold * threshold;
        int channel = 0;
        	if(bits == 4) channel = 1;
        	for(;channel < bits;channel++){
        		// j starts at the channel's byte in the first pixel of the range; in both layouts
        		// the increments add up to the channel number.
        		int j = starti*bits;
        		if(bits == 4){
        			j++;
        			if(channel == 2) j++;
        			else if(channel == 3) j+=2;
        		}
        		else{
        			if(channel == 1) j++;
        			else if(channel == 2) j+=2;
        		}
        		for(int i=starti;i<stopi;i++,j+=bits){
            		interm[i] = sdata[j] & 0xff;
            	}
	            for (int iter = 0; iter < iters; iter++) {
	                for (int y = starty; y < stopy; y++) {
	                    int yoffs = y * w;
	                    int lowyy = y - km;
	                    int highyy = y + km;
	                    for (int x = 0; x < w; x++) {
	                        int offs = yoffs + x;
	                        int cval = interm[offs];
	                        int ave = 0, avec = 0;
	                        int ave2 = 0, avec2 = 0;
	                        int lowxx = x - km;
	                        int highxx = x + km;
	                        // Within the window clipped to the image, ave sums neighbours within
	                        // 30 of the centre and ave2 sums all of them.
	                        for (int yy = lowyy; yy <= highyy; yy++) {
	                            if ((yy >= 0) && (yy < h)) {
	                                int yyoffs = yy * w;
	                                for (int xx = lowxx; xx <= highxx; xx++) {
	                                    if ((xx >= 0) && (xx < w)) {
	                                        int newval = interm[yyoffs + xx];
	                                        int d = cval - newval;
	                                        if (d < 0) {
	                                            d = -d;
	                                        }
	                                        if (d < similaritylimit) {
	                                            ave += newval;
	                                            avec++;
	                                        }
	                                        ave2 += newval;
	                                        avec2++;
	                                    }
	                                }
	                            }
	                        }
	                        // More than kkm similar neighbours, over half a full window, selects
	                        // the similar-only mean, otherwise the plain mean; avepic stores
	                        // centre minus that mean.
	                        if (avec > kkm) {
	                            avepic[offs] = cval - ave / avec;
	                        } else {
	                            avepic[offs] = cval - ave2 / avec2;
	                        }
	                    }
	                }
	                // Blends the mean back by the squared difference, capped at threshold squared.
	                // With threshold 14 (cap 196), centre 100 and mean 95 give weight 25 and
	                // (95*25+100*171)/196 = 99; mean 80 gives 400, capped to 196, and result 80.
	                // Small deviations keep the centre, large ones take the mean.
	                for (int y = starty; y < stopy; y++) {
	                    int yoffs = y * w;
	                    for (int x = 0; x < w; x++) {
	                        int offs = yoffs + x;
	                        int cval = interm[offs];
	                        int diff = avepic[offs];
	                        // Equals cval - diff, the mean found in the pass above.
	                        int med = -(diff - cval);
	                        if (diff < 0) {
	                            diff = -diff;
	                        }
	                        int we = (diff * diff);
	                        if (we > tdtd) {
	                            we = tdtd;
	                        }
	                        med = (med * we + cval * (tdtd - we)) / tdtd;
	                        interm[offs] = med;
	                    }
	                }
	            }
        	// Recomputes the channel's starting byte, now from the band's first own row.
        	j = starti2*bits;
    		if(bits == 4){
    			j++;
    			if(channel == 2) j++;
    			else if(channel == 3) j+=2;
    		}
    		else{
    			if(channel == 1) j++;
    			else if(channel == 2) j+=2;
    		}
            for(int i=starti2;i<stopi2;i++,j+=bits){
        		ddata[j] = (byte)interm[i];
        	}
        }
    }
    /**
     * Same row banding and thread handling as noiseFilterRGB, for a single channel of 16-bit
     * samples.
     */
    public static void noiseFilterShort(final short[] sdata, final short[] ddata, final int width, final int height, final int threshold, final int kernelsize, final int iters) {
        int CPUcount = Runtime.getRuntime().availableProcessors();
        final int l = height / CPUcount;
        Thread[] ts = new Thread[CPUcount];
        for (int c = 0; c < CPUcount; c++) {
            final int starty = l * c;
            final int stopy = (c < CPUcount - 1) ? starty + l : height;
            final int t = c + 1;
            ts[c] = (new Thread(new Runnable() {
                public void run() {
                    noiseFilterInnerShort(sdata, ddata, width, height, threshold, starty, stopy, kernelsize, iters);
                }
            }));
            ts[c].start();
        }
        for (int c = 0; c < CPUcount; c++) {
            try {
                ts[c].join();
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Writes to ddata the median of each pixel's square window, clipped at the image edges, for
     * rows starty..stopy-1; samples are read as unsigned 0..65535, and interm holds the band plus
     * km halo rows.
     */
    private static void noiseFilterInnerShort(short[] sdata, short[] ddata, int w, int h, int threshold, int starty, int stopy, int kernelsize, int iters) {
        int[] interm = new int[w * h];
        int km = kernelsize / 2;
        int kkm = (kernelsize * kernelsize) / 2;
        int[] sorter = new int[kernelsize * kernelsize];
        int top = w * h;
        int starti = (starty - km) * w;
        if(starti < 0) starti = 0;
        int stopi = (stopy + km) * w;
        if(stopi > top) stopi = top;
        int starti2 = (starty) * w;
        int stopi2 = (stopy) * w;
        int[] avepic = new int[w * h];
        int similaritylimit = 300;
        int tdtd = threshold * threshold;
        for (int i = starti; i < stopi; i++) {
            interm[i] = sdata[i] & 0xffff;
        }
        for (int iter = 0; iter < iters; iter++) {
            for (int y = starty; y < stopy; y++) {
                int yoffs = y * w;
                int lowyy = y - km;
                int highyy = y + km;
                for (int x = 0; x < w; x++) {
                    int offs = yoffs + x;
                    int cval = interm[offs];
                    int lowxx = x - km;
                    int highxx = x + km;
                    int sorto = 0;
                    for (int yy = lowyy; yy <= highyy; yy++) {
                        if ((yy >= 0) && (yy < h)) {
                            int yyoffs = yy * w;
                            for (int xx = lowxx; xx <= highxx; xx++) {
                                if ((xx >= 0) && (xx < w)) {
                                    sorter[sorto++] = interm[yyoffs + xx];
                                }
                            }
                        }
                    }
                    // Sorts only the sorto values gathered and takes index sorto/2; with an even
                    // count, such as 16 for a 7x7 window clipped at a corner, that is the upper of
                    // the two middle values.
                    Arrays.sort(sorter, 0, sorto);
                    ddata[offs] = (short) sorter[sorto/2];
                }
            }
        }
    }
}
