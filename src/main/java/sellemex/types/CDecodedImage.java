/*
 * Keeps one image record together with its decoded pixels and a set of derived buffers: the
 * decoded original, a processed image built by applying image operations, a scratch buffer that
 * becomes the destination of the next operation, and a cached display image reduced to 8 bits for
 * 16-bit grayscale. decode reads the record's bytes or transfer image into the original, and
 * prepareImage derives bit depth, band count, maximum value, gray range and lookup table from it.
 * addImageOp records an operation and applies it on top of the current processed image. Undo,
 * redo, rotation and mirroring change the recorded state and call regenerateImage, which rebuilds
 * from the original by rotating, mirroring and replaying active operations in list order. After
 * each operation the processed and scratch buffers trade places, and the original is kept out of
 * the scratch slot.
 */
package sellemex.types;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import sellemex.tools.CephFilter;
import sellemex.tools.Filter;
import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.tools.Lut;
import sellemex.tools.MedianFilter;
import sellemex.typesg.Annotation;
import sellemex.typesg.ImageInfo;

public class CDecodedImage {
    
    /**
     * Image record this object decodes; it supplies the encoded bytes, image info, annotations and
     * the ordered list of image operations.
     */
    private CImage m_CImage;
    
    /**
     * Decoded pixels; decode returns early once this is set, and regenerateImage starts every
     * rebuild from it.
     */
    private BufferedImage m_OrigImage;
    /**
     * Result of the applied operations; null means no operation has run yet, and applyImageOp and
     * doFilter then start from the original.
     */
    private BufferedImage m_ProcessedImage;
    /**
     * Reused destination: after each operation it holds the previous processed image, or null when
     * that was the original, so the next operation does not write into the original through it.
     */
    private BufferedImage m_TempImage;
    /**
     * Cached view for display; applyImageOp, rotate, mirror and regenerateImage set it to null so
     * getDisplayImage builds it again.
     */
    private BufferedImage m_DisplayImage;
    
    /**
     * Highest sample value, from the raw record or from image statistics; scale16to12 sets it to
     * 4095.
     */
    private int           m_ImageMaxVal;
    /**
     * Full-scale value: 0xFF for 8, 24 and 32 bit images, otherwise 0x0FFF when the maximum is at
     * most 4095 and 0xFFFF above that. Zero means prepareImage has not set it, which getMaxGray
     * uses as its trigger.
     */
    private int           m_MaxGray;
    private int           m_BitsPerPixel;
    private int           m_NumBands;

    private BufferedImage m_ImageThumbnail;
    /**
     * Table that the Lut.calc* methods fill before m_LookupOp, built on it in prepareImage, is
     * used as the filter for LUT, contrast and invert operations.
     */
    private LookupTable   m_LookupTable;
    private LookupOp      m_LookupOp;
    private boolean       m_Modified;
    
    private static final int MAX_WIDTH      = 256;
    private static final int MIN_WIDTH      = 16;
    
    private static final int    MIN_BRIGHTNESS = -150;
    private static final int    MAX_BRIGHTNESS = 150;
    private static final double PCT_LOW        = 0.05;
    private static final double PCT_HIGH       = 0.05;
    private static final double MIN_GAMMA      = 0.15;
    private static final double MAX_GAMMA      = 1.5;
    /**
     * Per-channel byte table for 24-bit LUT operations, indexed by the unsigned channel value
     * (byte & 0xFF).
     */
    private byte[]              m_LUTable8     = new byte[256];
 
    private boolean             m_bSelected;
    
    private String                  m_EvaluationText;
    
    protected double        		m_ZCoord;
    
    public int                      m_WindowWidth;
    public int                      m_WindowCenter;
    
    private boolean					m_PseudoColorsEnabled = false;
    private boolean					m_ShowStackFigure = false;
    
    private boolean					m_OptimizeContrastEnabled = false;
    
    private boolean					m_isArchived = false;
    
    /**
     * Study this image belongs to; getIsInStudy reports whether it is non-null.
     */
    private CStudyImage m_isInStudy = null;
    
    private CDecodedImage() {
    	
    }
    
    /**
     * The archived flag is copied from the record here, but isArchived still asks the record while
     * one is present.
     */
    public CDecodedImage( CImage cimage ) {
        m_CImage    = cimage;
		m_isArchived = m_CImage.isArchived();
        init();
    }
    
    /**
     * Wraps the given bytes in a new record; the archived field keeps its default of false.
     */
    public CDecodedImage( ImageInfo imageInfo, byte[] arrImage ) {
    	
        m_CImage = new CImage( imageInfo, arrImage );
        init();
    }
    
    private void init() {
        m_bSelected         = false;
    }
    
    public void setIsInStudy( CStudyImage studyImage ) {
        m_isInStudy = studyImage;
    }
    
    public boolean getIsInStudy() {
    	
    	return( m_isInStudy != null );
    }
    
    public CStudyImage getCStudy() {
    	return m_isInStudy;
    }
    
    public void setIsArchived( boolean archived ) {
    	m_isArchived = archived;
    }
    
    /**
     * Both public constructors set a record, so the stored field is only consulted when none
     * exists.
     */
    public boolean isArchived() {
    	if (m_CImage != null){
    		return m_CImage.isArchived();
    	}
    	return m_isArchived;
    }
    
    /**
     * Defaults: release the encoded bytes after reading and rescale 16-bit data to 12 bits.
     */
    public boolean decode() throws Exception {
    	boolean bResetImageArr = true;
    	return( decode( bResetImageArr ) );
    }
    
    public boolean decode( boolean bResetImageArr ) throws Exception {
       return( decode( bResetImageArr, true ) );
    }
    
    /**
     * Decodes at most once: an existing original makes this return true at once. Encoded bytes
     * take priority over a transfer image; thumbnails are always read as "jpg", other images use
     * the format from the image info, which stays null without info. prepareImage runs whether or
     * not reading produced an image.
     */
    public boolean decode( boolean bResetImageArr, boolean rescale ) throws Exception {
        boolean ret = false;
        
        
        // Checking if already decoded
        if( m_OrigImage != null ) {
            return( true );
        }
        
        // Reading image
        byte[] arrImage = m_CImage.getArrImage();
        if( arrImage != null ) {
        	
        	String format = null;
        	if( m_CImage.isThumbnail() ) {
        		format = "jpg";
        	} else {
        		ImageInfo imageInfo = m_CImage.getImageInfo();
        		if( imageInfo != null ) {
        			format = imageInfo.getImageFormat();
        		}
        	}
        	m_OrigImage = IpFile.readAsBufferedImage( arrImage, format );
        } else {
        	
        	TransferImage transferImage = m_CImage.getTransferImage();
        	if( transferImage != null ) {
        		m_OrigImage = transferImage.getAsBufferedImage();
        	}
        }
        
        // Releases the record's encoded bytes; this happens whether or not reading succeeded.
        if( bResetImageArr ) {
        	m_CImage.resetImageData();
        }
        
        // Preparing parameters
        prepareImage(rescale);

        // With a raw image record prepareImage has already set the depth fields, even when no
        // BufferedImage was obtained and this returns false.
        return( m_OrigImage != null );
    }
    
    /**
     * Draws into the original pixels themselves: a dark gray cylinder one pixel down and right,
     * then a red one on top, so the gray reads as a shadow. Exceptions are printed and swallowed.
     */
    private void drawArchiveSymbol() {
    	if( m_OrigImage == null ) {
    		return;
    	}
    	
    	try {
            Graphics2D g2d = m_OrigImage.createGraphics();

    		int width  = m_OrigImage.getWidth();
    		int height = m_OrigImage.getHeight();

    		drawCylinder( g2d, Color.darkGray, width, height, 1, 1 );
    		drawCylinder( g2d, Color.red,      width, height, 0, 0 );

    		g2d.dispose();
    	} catch( Exception e ) {
    		System.out.println( "CDecodedImage: drawArchiveSymbol: " );
    		e.printStackTrace();
    	}
    }
    
    /**
     * Integer division runs before Math.round, so the rounding has no effect. Worked example for a
     * 500x400 image, offset 0: ellipse 100x33, height cap 66, body height 100, stroke 100/13 = 7;
     * top ellipse at (367,33), bottom at (367,133), side lines at x 367 and 467 from y 50 to 150.
     */
    private void drawCylinder( Graphics2D g2d, Color color, int width, int height, int offsetX, int offsetY ) {
        int ellipseWidth  = Math.round( width / 5 );
        int ellipseHeight = Math.round( ellipseWidth / 3 );
        
        int maxEllipseHeight = Math.round( height / 6 );
        
        if( ellipseHeight > maxEllipseHeight ) {
        	ellipseHeight = maxEllipseHeight;
        }
        
        int cylinderHeight = ellipseWidth;
        
        // When body plus ellipse would not fit in the image height, the body shrinks to the
        // ellipse height cap.
        if( cylinderHeight + ellipseHeight > height ) {
        	cylinderHeight = maxEllipseHeight;
        }
        
        float strokeWidth = ellipseWidth / 13;
        BasicStroke wideStroke = new BasicStroke( strokeWidth );        
        g2d.setStroke( wideStroke );
        
        g2d.setColor( color );
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        int yPos = ellipseHeight + offsetY;
        int xPos = width - yPos - ellipseWidth + offsetX;
        
        // Narrow images can push the left edge below zero; the icon then starts at the horizontal
        // centre.
        if( xPos < 0 ) {
        	xPos = Math.round( width / 2 ) + offsetX;
        }
        
        Ellipse2D top = new Ellipse2D.Float( xPos, yPos, ellipseWidth, ellipseHeight );
        g2d.draw( top );
        
        yPos += cylinderHeight;
        
        Ellipse2D bottom = new Ellipse2D.Float( xPos, yPos, ellipseWidth, ellipseHeight );
        g2d.draw( bottom );
        
        Rectangle rTop = top.getBounds();;
        int leftX = (int)rTop.getX();
        int rightX = (int)(rTop.getX() + rTop.getWidth());
        int topY = (int)Math.round( rTop.getY() + rTop.getHeight() / 2. );
        
        Rectangle rBottom = bottom.getBounds();;
        int bottomY = (int)Math.round( rBottom.getY() + rBottom.getHeight() / 2. );

        g2d.drawLine( leftX,  topY, leftX,  bottomY );
        g2d.drawLine( rightX, topY, rightX, bottomY );
    }
    
    /**
     * Replaces the original, drops every derived buffer and clears the modified flag.
     */
    public void setImage( BufferedImage bimage ) {
        setImage( bimage, true );
    }
    
    public void setImage( BufferedImage bimage, boolean rescale ) {
        m_OrigImage    = bimage;
        m_ProcessedImage = null;
        m_TempImage = null;
        m_DisplayImage = null;

        // With a null image the depth fields keep their previous values, since prepareImage is
        // skipped.
        if( bimage != null ) {
            prepareImage(rescale);
        }
        
        resetModifiedFlag();
    }
    
    /**
     * Stored as given; the cached display image is not reset, so it stays until resetDisplayImage
     * or the next operation.
     */
    public void setProcessedImage( BufferedImage bimage ) {
        m_ProcessedImage = bimage;
    }
    
    public BufferedImage getProcessedImage() {
    	return m_ProcessedImage;
    }

    public BufferedImage getOrigImage() {
        return( m_OrigImage );
    }
    
    public RawImage getRawImage() {
       return( m_CImage.getRawImage() );
    }

    /**
     * Prefers the processed image; otherwise decodes lazily, releasing the encoded bytes. Decode
     * errors are printed and the method then returns null.
     */
    public BufferedImage getImage() {
        if (m_ProcessedImage != null) {
            return(m_ProcessedImage);
        }
        
        if( m_OrigImage == null ) {
            try {
                decode(true);
            } catch(Exception ignored) {
            	ignored.printStackTrace(System.out);
            }
        }

        return(m_OrigImage);
    }
    
    /**
     * A null argument leaves the cache unchanged; single-band 16-bit images are reduced to 8 bits
     * with ImageTools.scale16to8 before being cached.
     */
    public void setDisplayImage( BufferedImage bi ) {
    	if( bi != null ) {
    		if( m_BitsPerPixel == 16 && m_NumBands == 1 ) {
    			m_DisplayImage = ImageTools.scale16to8( bi );
    		} else {
    			m_DisplayImage = bi;
    		}
    	}
    }
    
    /**
     * Builds the cache from the processed image if there is one, else from the original. For an
     * 8-bit-capable original, readOnly returns the original directly without caching, so the next
     * call decides again; otherwise the result of ImageTools.copyImageData becomes both processed
     * and display image. When the cache is already set it is returned regardless of readOnly.
     */
    public BufferedImage getDisplayImage( boolean readOnly ) {
    	if (m_DisplayImage == null) {
    		if( m_ProcessedImage != null ) {// if processed exists, use this
	    		if( m_BitsPerPixel == 16 && m_NumBands == 1 ) {
	    			m_DisplayImage = ImageTools.scale16to8( m_ProcessedImage );
	    		} else {
	    			m_DisplayImage = m_ProcessedImage;
	    		}
    		} else if( m_OrigImage != null ) {// if not processed exists, use orig
	    		if( m_BitsPerPixel == 16 && m_NumBands == 1 ) {
	    			m_DisplayImage = ImageTools.scale16to8( m_OrigImage );
	    		} else {
	    			if( readOnly ) {
	    			    return m_OrigImage;
	    			}
	    			// if not readonly, copy the original image to processed image and make processed exist
	    	    	m_ProcessedImage = ImageTools.copyImageData(m_OrigImage, m_DisplayImage, m_BitsPerPixel);
	    			m_DisplayImage = m_ProcessedImage;
	    		}
    		} else {
    			// Nothing decoded and nothing processed: null is returned after the message.
    			System.out.println("CDecodedImage:getDisplayImage:m_OrigImage was null");
    		}
    	}

    	return m_DisplayImage;
    }
    
    public void resetDisplayImage() {
        m_DisplayImage = null;
    }
    
    /**
     * Uses the last annotation with status 1 and type 51; later matches replace earlier ones.
     * Corners are ordered with min and max, so X1=200, X2=50, Y1=30, Y2=130 gives a 150x100 region
     * at (50,30). A zero width or height falls back to the whole display image.
     */
    public BufferedImage getCropImage( boolean readOnly ) {
        BufferedImage tempImage = null;
        LinkedList<CAnnotation> cannotations = getCImage().getCAnnotations();

        CAnnotation cropReg = null;
        if (cannotations != null) {
            for ( CAnnotation cann : cannotations ) {
              if( cann.getStatus() == 1 && cann.getType() == 51 ) {
                  // Identify ROI
                  cropReg = cann;
              }
            }
        }
        
        // Create cropped image
        if( cropReg != null ) {
            
            Annotation ann = cropReg.getAnnotation();
            int nMinX = Math.min( ann.getX1(),ann.getX2() );
            int nMaxX = Math.max( ann.getX1(),ann.getX2() );
            int nMinY = Math.min( ann.getY1(),ann.getY2() );
            int nMaxY = Math.max( ann.getY1(),ann.getY2() );
            
            int width = nMaxX - nMinX;
            int height = nMaxY - nMinY;
            
            if( width > 0 && height > 0 ) {
            	// A BufferedImage subimage shares pixel storage with its parent, so drawing on the
            	// result changes the display image.
            	tempImage = getDisplayImage(readOnly).getSubimage( nMinX, nMinY, width, height );
            	return tempImage;
            }

        }
        
        tempImage = getDisplayImage( readOnly );
        return( tempImage );
    }
    
    /**
     * Selects the region exactly as getCropImage does; the whole-image fallback takes getWidth and
     * getHeight, which are -1 when nothing is decoded and the record has no raw data.
     */
    public Rectangle getCropRectangle() {
    	LinkedList<CAnnotation> cannotations = getCImage().getCAnnotations();

    	CAnnotation cropReg = null;
    	if (cannotations != null) {
    		for ( CAnnotation cann : cannotations ) {
    			if( cann.getStatus() == 1 && cann.getType() == 51 ) {
    				// Identify ROI
    				cropReg = cann;
    			}
    		}
    	}
    	
    	// If we have an ROI, create a rectangle
    	if( cropReg != null ) {
    		Annotation ann = cropReg.getAnnotation();
    		int nMinX = Math.min( ann.getX1(),ann.getX2() );
    		int nMaxX = Math.max( ann.getX1(),ann.getX2() );
    		int nMinY = Math.min( ann.getY1(),ann.getY2() );
    		int nMaxY = Math.max( ann.getY1(),ann.getY2() );

    		int width = nMaxX - nMinX;
    		int height = nMaxY - nMinY;

    		if( width > 0 && height > 0 ) {
    			return new Rectangle( nMinX, nMinY, width, height );
    		}
    	}
    	
    	// If not, return the whole image
    	return new Rectangle( 0, 0, getWidth(), getHeight() );
    }
    
    /**
     * Zero means not yet computed, so prepareImage(true) runs, which can also rescale a 16-bit
     * original to 12 bits as a side effect.
     */
    public int getMaxGray(){
        if (m_MaxGray == 0) {
            prepareImage(true);
        }
        
        return( m_MaxGray );
    }
    
    /**
     * A later prepareImage overwrites this value.
     */
    public void setMaxValue( int max ) {
    	m_ImageMaxVal = max;
    }

    /**
     * An image whose true maximum is 0 reruns prepareImage on each call, since 0 doubles as "not
     * computed".
     */
    public int getMaxValue(){
        if (m_ImageMaxVal == 0){
            prepareImage(true);
        }
        return( m_ImageMaxVal );
    }
    
    public int getNumBands() {
        if( m_NumBands == 0 ){
            prepareImage(true);  
        }

        return( m_NumBands );
    }   

    public int getBitsPerPixel() {
        if (m_BitsPerPixel == 0) {
            prepareImage(true);
        }
        
        return(m_BitsPerPixel);
    }
    
    /**
     * A later prepareImage overwrites this value.
     */
    public void setBitsPerPixel( int bitsPerPixel ) {
    	m_BitsPerPixel = bitsPerPixel;
    }

    /**
     * Size order: processed image, then original, then raw record; -1 when none is available.
     */
    public int getWidth() {
    	if( m_ProcessedImage != null ) {
    		return( m_ProcessedImage.getWidth() );
    	}
    	
        if( m_OrigImage != null ) {
            return( m_OrigImage.getWidth() );
        }
        
        if( m_CImage.isRawImage() ) {
        	return( m_CImage.getRawImage().getWidth() );
        }

        return( -1 );
    }

    public int getHeight() {
    	if( m_ProcessedImage != null ) {
    		return( m_ProcessedImage.getHeight() );
    	}
    	
        if( m_OrigImage != null ) {
            return( m_OrigImage.getHeight() );
        }
        
        if( m_CImage.isRawImage() ) {
        	return( m_CImage.getRawImage().getHeight() );
        }

        return( -1 );
    }

    public void setZCoord( double z ) {
        m_ZCoord = z;
    }

    public double getZCoord() {
        return( m_ZCoord );
    }
    
    public void setEvaluationText( String text ) {
        m_EvaluationText = text;
    }
    
    public String getEvaluationText(){
        return( m_EvaluationText );
    }
    
    /**
     * A raw record takes priority even when an original exists: one band, 16 bits with the raw
     * maximum when 16-bit data is present, else 8 bits with maximum 255. Example: 16-bit data with
     * maximum 3000 gives gray range 0x0FFF; maximum 40000 gives 0xFFFF, and with rescale and a
     * decoded original scale16to12 then brings it to 4095 and 0x0FFF.
     */
    protected void prepareImage( boolean rescale ){
        if( m_CImage.isRawImage() ) {
        	m_NumBands = 1;
        	
        	RawImage rawImage = m_CImage.getRawImage();
        	if( rawImage.getData16() != null ) {
                m_BitsPerPixel = 16;
                m_ImageMaxVal  = rawImage.getMaxValue();
            } else {
                m_BitsPerPixel = 8;
                m_ImageMaxVal  = 0xFF;
            }        	
        } else if( m_OrigImage != null ) {
            m_BitsPerPixel = ImageTools.getBitDepth( m_OrigImage );
            m_NumBands  = ImageTools.getNumberOfBands( m_OrigImage );
            int[] minMax = ImageStatistics.getMinMax( m_OrigImage, m_BitsPerPixel );
            m_ImageMaxVal = minMax[1];
        }
        
        // Depth 0 means neither a raw record nor an original was available; gray range and lookup
        // table are then left as they were.
        if( m_BitsPerPixel > 0 ) {
            // 8, 24 and 32 bits count as 8 bits per channel; any other depth is treated as
            // single-channel high-bit gray.
            if (m_BitsPerPixel != 8 && m_BitsPerPixel != 24 && m_BitsPerPixel != 32) {
            	
                if( m_ImageMaxVal > 4095 ) {
                    m_MaxGray = 0xFFFF;
                } else {
                    m_MaxGray = 0x0FFF;
                }
            } else {
                m_MaxGray = 0x00FF;
            }			
    
    		// Images of type 5, subtype 1 keep an existing lookup table and op instead of
    		// getting new ones.
    		if (m_LookupTable == null || m_CImage.getImageType() != 5 || m_CImage.getImageSubType() != 1) {
                m_LookupTable = Lut.createLookupTable( m_BitsPerPixel );
                m_LookupOp    = new LookupOp( m_LookupTable, null );
    		}
            
            // Verify if necessary scale16to12 and do it.
            if( m_MaxGray == 0xFFFF && m_OrigImage != null && rescale ) {
                scale16to12( );
            }
        }
    }
    
    /**
     * Filters the original in place with a table from Lut.calc16to12Lut over 0..m_MaxGray,
     * overwriting m_LookupTable; each lookup operation recomputes the table before use. A second
     * call does nothing because the gray range is by then 0x0FFF.
     */
    public void scale16to12( ){
        if( m_MaxGray == 0xFFFF ) {
            Lut.calc16to12Lut( m_LookupTable, 0, m_MaxGray );
            LookupOp lop = new LookupOp( m_LookupTable, null );
            m_OrigImage  = lop.filter( m_OrigImage, m_OrigImage );
            m_ImageMaxVal = 4095;
            m_MaxGray = 0x0FFF;
        }
    }
    
    public boolean isSelected() {
        return( m_bSelected );
    }
    
    public void toggleSelection() {
        m_bSelected = !m_bSelected;
    }
    
    public void setSelected( boolean bSelected ) {
        m_bSelected = bSelected;
    }
    
    public CImage getCImage(){
        return( m_CImage );
    }

    public int getImageID() {
        return( m_CImage.getImageID() );
    }
    
    public String getImageDateTime(){
        return( m_CImage.getImageDateTime() );
    }
    
    public ImageInfo getImageInfo(){
        return( m_CImage.getImageInfo() );
    }
    
    public int getImageType() {
        return( m_CImage.getImageInfo().getImageType() );
    }
    
    public void setImageThumbnail( BufferedImage imageThumbnail ){
        m_ImageThumbnail = imageThumbnail;
    }

    public BufferedImage getImageThumbnail(){
        return( m_ImageThumbnail );
    }
    
    public void setModifiedFlag() {
        m_Modified = true;
    }
    
    public void resetModifiedFlag() {
        m_Modified = false;
    }
    
    public boolean isModified() {
        return( m_Modified );
    }
    
    // *******************************************************************
    // IMAGE OPERATIONS
    // *******************************************************************
    public void invertOrig(){
        if( m_OrigImage == null ){
            return;
        }
        
        Lut.calcInvertLut( m_LookupTable, m_MaxGray );
        m_LookupOp.filter( m_OrigImage, m_OrigImage );
    }
    
    // *******************************************************************
    // imageOP Operation
    // *******************************************************************
    
    public void addImageOp( CImageOp cimageOp, boolean op8Bit ) {
        // Parameters given on an 8-bit scale are stretched for high-bit gray: factor 257 for data
        // above 4095 (255 becomes 65535), else 4095/255, so 128 becomes about 2055.5.
        if( op8Bit && m_BitsPerPixel > 8 && m_NumBands == 1 ) {
            if( m_ImageMaxVal > 4095 ) {
                cimageOp.scaleParams( 257. );
            } else {
                cimageOp.scaleParams( 4095. / 255. );
            }
        }
        cimageOp.setImageID( m_CImage.getImageID() );
        
        // Remove Cancelled Imageops from CImage
        m_CImage.removeInactiveImageOps();
        m_CImage.addImageOp( cimageOp );
        // Applied on top of the current processed image; no full rebuild happens here.
        applyImageOp( cimageOp );
        setModifiedFlag();
    }
    
    /**
     * The rectangle must lie strictly inside: x and y non-negative and x+width below the image
     * width. On a 100-wide image x=20, width=80 is rejected because 100 is not below 100.
     */
    private boolean isROIInsideImage( int x, int y, int width, int height ) {
    	int imgWidth  = getWidth();
    	int imgHeight = getHeight();
    	
    	if( x < 0 || y < 0 )                 return( false );
    	if( x + width  < 0 ) return( false );
    	if( y + height < 0 ) return( false );
    	if( x >= imgWidth ||  y >= imgHeight )    return( false );   
    	if( x + width  >= imgWidth ) return( false );
    	if( y + height >= imgHeight ) return( false );
    	
    	return( true );
    }
    
    /**
     * Lookup-based operations (LUT, contrast, invert) and the lowpass filter only choose a
     * BufferedImageOp here and are run by doFilter at the end; the other operations build their
     * result themselves and swap buffers. A missing annotation or a region not strictly inside the
     * image makes the operation return without effect, before the display cache is reset. The
     * region corner is X1,Y1, not ordered as in the crop methods.
     */
    public void applyImageOp( CImageOp cimageOp ) {

        // Operation code that selects the lookup table branch.
        final int LUT = 2;
        
        int x = 0, y = 0, w = 0, h = 0;
        
    	BufferedImageOp biop = null;
        int opCode    = cimageOp.getOperationCode();
        
        if( m_ProcessedImage == null ){
            m_ProcessedImage = m_OrigImage;
        }
        
        CAnnotation roi = null;
        int roiID = cimageOp.getAnnotationNumber();

        // Annotation number 0 means the operation covers the whole image.
        if (roiID != 0) {
        	roi = getCImage().getCAnnotation( roiID );
        	if( roi == null ) {
        	    return;
        	}
        	
        	x = roi.getAnnotation().getX1();
        	y = roi.getAnnotation().getY1();
        	w = roi.getAnnotation().getX2() - roi.getAnnotation().getX1();
        	h = roi.getAnnotation().getY2() - roi.getAnnotation().getY1();
        	
        	if( !isROIInsideImage( x, y, w, h ) ) {
        		return;
        	}
        }
        
        // ---------------------------------------------------------------------
        // LUT
        // ----------------------------------------------------------------------------------------
        if( opCode == LUT ) {
            int minVal   = cimageOp.getMinVal();
            int maxVal   = cimageOp.getMaxVal();
            
            // A maximum of 0 means "up to the image maximum".
            if (maxVal == 0 ){
                maxVal = m_ImageMaxVal;
            }
            
            double gamma = cimageOp.getGamma();

            boolean stretch = true;
                // 24-bit images get the byte table applied per channel to contiguous RGB arrays;
                // dataP comes from the scratch image, which then becomes the processed image.
                if( m_BitsPerPixel == 24 ) {
                    
                    if( m_TempImage == null ) {
                        m_TempImage = ImageTools.createCompatibleImage( m_ProcessedImage );
                    }

                    byte [] dataO = ImageTools.getContiguousArray24( m_ProcessedImage );
                    byte [] dataP = ImageTools.getContiguousArray24( m_TempImage );
                    BufferedImage tmpDest = null;
                    
                    if( roi != null ) {
                    	
                    	Lut.calcLut8( m_LUTable8, stretch, minVal, maxVal, gamma );                 	
                        int index = 0;

                        for( int i = 0; i < m_ProcessedImage.getHeight(); i++ ) {
                            for( int j = 0; j < m_ProcessedImage.getWidth(); j++ ) {
                                // Row-major, three bytes per pixel: in a 640-wide image, row 2
                                // column 5 starts at (2*640+5)*3 = 3855.
                                index = ( i * m_ProcessedImage.getWidth() + j ) * 3;

                                if( ( i >= y ) && ( i < y+h ) && ( j >= x ) && ( j < x+w )) {                                		    			
                        			dataP[index]     = m_LUTable8[dataO[index]     & 0xFF];
                        			dataP[index + 1] = m_LUTable8[dataO[index + 1] & 0xFF];
                        			dataP[index + 2] = m_LUTable8[dataO[index + 2] & 0xFF];
                                } else {
                                	// Pixels outside the region are copied unchanged so the whole
                                	// scratch image holds current data.
                                	dataP[index]     = dataO[index];
                                	dataP[index + 1] = dataO[index + 1];
                                	dataP[index + 2] = dataO[index + 2];
                                }
                            }
                        }
                        
                    }  else {
                    	Lut.calcLut8( m_LUTable8, stretch, minVal, maxVal, gamma );                      
                        for( int i = 0; i < dataO.length; i++ ) {
                            dataP[i] = m_LUTable8[dataO[i] & 0xFF];
                        }
                    }
                    
                    // The scratch image becomes processed, and the old processed image becomes
                    // scratch unless it is the original.
                    tmpDest =  m_TempImage;
                    if( m_ProcessedImage != m_OrigImage ) {
                        m_TempImage =  m_ProcessedImage;
                    } else {
                        m_TempImage = null;
                    }
                    m_ProcessedImage = tmpDest;
                    biop = null;
                    
                } else {
                    // Gray range for the table follows the bit depth; 16-bit data with maximum at
                    // most 4095, as after scale16to12, uses the 12-bit range. Other depths keep
                    // 0x0FFF.
                    int imageMaxVal = 0x0FFF;
                    
                    if( m_BitsPerPixel == 8 ) {
                        imageMaxVal = 0xFF;
                    } else if( m_BitsPerPixel == 12 ) {
                        imageMaxVal = 0x0FFF;
                    } else if( m_BitsPerPixel == 16 ) {
                        imageMaxVal = 0xFFFF;
                        if( m_ImageMaxVal <= 4095 ) {
                            imageMaxVal = 0x0FFF;
                        }
                    }
                    
                    Lut.calcLut( m_LookupTable, stretch, minVal, maxVal, gamma, imageMaxVal );
                    biop = m_LookupOp;
                }
        }
        
        // ---------------------------------------------------------------------
        // CONTRAST
        // ---------------------------------------------------------------------
        else if( opCode == 1 ) {
            
            int contrast   = cimageOp.getContrast();
            int brightness = cimageOp.getBrightness();
            
            // Contrast uses the gray range from prepareImage, so its table matches the current bit
            // depth.
            Lut.calcContrastLut( m_LookupTable, contrast, brightness, m_MaxGray );
            
            biop = m_LookupOp;
        }
        
        // ---------------------------------------------------------------------
        // INVERT
        // ---------------------------------------------------------------------
        else if( opCode == 4 ) {
            Lut.calcInvertLut( m_LookupTable, m_MaxGray );
            biop = m_LookupOp;
        }
        // ---------------------------------------------------------------------
        // LOWPASS FILTER
        // ---------------------------------------------------------------------
        else if( opCode == 6 ) {
            biop = Filter.getLowpassOp();
            
        }
        // ---------------------------------------------------------------------
        // UNSHARP MASK
        // ---------------------------------------------------------------------
        else if( opCode == 9 ) {

        	// With a region, the region is copied into a w by h image at its origin, filtered
        	// there, and pasted at x,y over a full copy of the processed image in scratch.
        	// getData(Rectangle) keeps the region's image coordinates, hence the -x,-y shift when
        	// copying.
        	double radius = cimageOp.getFilterRadius();
        	double amount = cimageOp.getFilterAmount();
        	
        	BufferedImage tempSrc = null;
        	BufferedImage tempDst = null;
        	
        	if( m_TempImage == null ) {
        		m_TempImage = ImageTools.createCompatibleImage( m_ProcessedImage );
        	}
        	
        	if( roi != null ) {
            	
        		tempSrc = ImageTools.createCompatibleImage( m_ProcessedImage, w, h );
        		tempDst = ImageTools.createCompatibleImage( m_ProcessedImage, w, h );
        		
        		Raster srcRaster = m_ProcessedImage.getData();   
        		
        		Rectangle roiRect = new Rectangle( x, y, w, h );
        		Raster srcROI = m_ProcessedImage.getData( roiRect );
        		
        		tempSrc.getRaster().setRect( -x, -y, srcROI );
        		
        		BufferedImage roiImage = Filter.applyUnsharpMask( m_MaxGray, tempSrc, tempDst, m_BitsPerPixel, radius, amount );
        		
        		Raster roiRaster = roiImage.getData();
        		
        		WritableRaster dstRaster = m_TempImage.getRaster();
        		dstRaster.setRect( 0, 0, srcRaster );
        		dstRaster.setRect( x, y, roiRaster );
        		
        		tempDst = m_TempImage;
        	} else {
        		tempDst = Filter.applyUnsharpMask( m_MaxGray, m_ProcessedImage, m_TempImage, m_BitsPerPixel, radius, amount );
        	}
        	
        	// Same buffer exchange as the LUT branch; biop stays null so doFilter is not run.
        	if( m_ProcessedImage != m_OrigImage ) {
        		m_TempImage =  m_ProcessedImage;
        	} else {
        		m_TempImage = null;
        	}
        	
        	m_ProcessedImage = tempDst;
        	biop = null;       
        }
        // ---------------------------------------------------------------------
        // LOCAL CONTRAST ENHANCEMENT
        // ---------------------------------------------------------------------
        else if( opCode == 13 ) {

        	// Same region staging and buffer exchange as the unsharp mask branch, with
        	// Filter.applyLocalContrast.
        	double radius = cimageOp.getFilterRadius();
        	double amount = cimageOp.getFilterAmount();
        	
        	BufferedImage tempSrc = null;
        	BufferedImage tempDst = null;
        	
        	if( m_TempImage == null ) {
        		m_TempImage = ImageTools.createCompatibleImage( m_ProcessedImage );
        	}
        	
        	if( roi != null ) {
            	
        		tempSrc = ImageTools.createCompatibleImage( m_ProcessedImage, w, h );
        		tempDst = ImageTools.createCompatibleImage( m_ProcessedImage, w, h );
        		
        		Raster srcRaster = m_ProcessedImage.getData();   
        		
        		Rectangle roiRect = new Rectangle( x, y, w, h );
        		Raster srcROI = m_ProcessedImage.getData( roiRect );
        		
        		tempSrc.getRaster().setRect( -x, -y, srcROI );
        		
        		BufferedImage roiImage = Filter.applyLocalContrast( m_MaxGray, tempSrc, tempDst, m_BitsPerPixel, radius, amount );
        		
        		Raster roiRaster = roiImage.getData();
        		
        		WritableRaster dstRaster = m_TempImage.getRaster();
        		dstRaster.setRect( 0, 0, srcRaster );
        		dstRaster.setRect( x, y, roiRaster );
        		
        		tempDst = m_TempImage;
        	} else {
        		tempDst = Filter.applyLocalContrast( m_MaxGray, m_ProcessedImage, m_TempImage, m_BitsPerPixel, radius, amount );
        	}
        	
        	if( m_ProcessedImage != m_OrigImage ) {
        		m_TempImage =  m_ProcessedImage;
        	} else {
        		m_TempImage = null;
        	}
        	
        	m_ProcessedImage = tempDst;
        	biop = null;
        }
        // ---------------------------------------------------------------------
        // MEDIAN FILTER
        // ---------------------------------------------------------------------
        else if( opCode == 8 ) {

        	// Same region staging and buffer exchange as the unsharp mask branch, with
        	// MedianFilter.
        	BufferedImage tempSrc = null;
        	BufferedImage tempDst = null;
        	
        	if( m_TempImage == null ) {
        		m_TempImage = ImageTools.createCompatibleImage( m_ProcessedImage );
        	}
        	
        	if( roi != null ) {
        		
        		tempSrc = ImageTools.createCompatibleImage( m_ProcessedImage, w, h );
        		tempDst = ImageTools.createCompatibleImage( m_ProcessedImage, w, h );
        		
        		Raster srcRaster = m_ProcessedImage.getData();   
        		        		
        		Rectangle roiRect = new Rectangle( x, y, w, h );
        		Raster srcROI = m_ProcessedImage.getData( roiRect );
        		
        		tempSrc.getRaster().setRect( -x, -y, srcROI );
        		
        		BufferedImage roiImage = MedianFilter.filter( tempSrc, tempDst, m_BitsPerPixel );
        		
        		Raster roiRaster = roiImage.getData();
        		
        		WritableRaster dstRaster = m_TempImage.getRaster();
        		dstRaster.setRect( 0, 0, srcRaster );
        		dstRaster.setRect( x, y, roiRaster );
        		
        		tempDst = m_TempImage;
        	} else {
        		tempDst = MedianFilter.filter( m_ProcessedImage, m_TempImage, m_BitsPerPixel );
        	}
        	
        	if( m_ProcessedImage != m_OrigImage ) {
        		m_TempImage =  m_ProcessedImage;
        	} else {
        		m_TempImage = null;
        	}
        	
        	m_ProcessedImage = tempDst;
        }

        
        
        // ---------------------------------------------------------------------
        // CEPHWEDGE
        // ---------------------------------------------------------------------
        else if( opCode == 12 ) {
            // The wedge is applied to the whole image; an annotation only decides, through the
            // region check above, whether it runs.
            int nWedgeLeft  = cimageOp.getCephWedgeLeft();
            int nWedgeRight = cimageOp.getCephWedgeRight();
            double dGamma   = cimageOp.getCephGamma();
            boolean bLeft   = cimageOp.getCephLeft();
            
            // A fresh scratch image replaces any existing one.
            m_TempImage =  ImageTools.createCompatibleImage( m_ProcessedImage );
            
            // 8-bit images use the 8-bit variant; every other depth uses the 16-bit one.
            if( m_BitsPerPixel == 8 ) {
            	CephFilter.cephWedgeApplyWithLevels8( m_ProcessedImage, m_TempImage, nWedgeLeft,
            			nWedgeRight, dGamma, bLeft );
            } else {
            	CephFilter.cephWedgeApplyWithLevels16( m_ProcessedImage, m_TempImage, nWedgeLeft,
            			nWedgeRight, dGamma, bLeft );
            }
            
            // Same buffer exchange as the other branches, done by hand here.
            BufferedImage b =  m_ProcessedImage;
            m_ProcessedImage = m_TempImage;
            
            if( b != m_OrigImage ) {
            	m_TempImage =  b;
            } else {
            	m_TempImage = null;
            }
        }
        // ---------------------------------------------------------------------
        // Apply BufferedImageOp
        // ---------------------------------------------------------------------
        if( biop != null ) {
            doFilter(biop, roi);
        }
        
        // Forces getDisplayImage to rebuild from the new processed image.
        m_DisplayImage = null;
    }
    
    
    
    /**
     * This method applies all imageops to the image
     * 
     *
     */
    
    public void regenerateImage() {

        // Thumbnails are never rebuilt. Rebuild order: clear derived buffers, rotate, mirror, then
        // replay operations with status 1 in list order; a failing operation is printed and the
        // rest still run.
        if( m_CImage.isThumbnail() ){
            return;
        }

        m_TempImage    = null;
        m_ProcessedImage = null;
        m_DisplayImage = null;
        
        ImageInfo imageInfo = m_CImage.getImageInfo();
        
        // rotate handles 90, 180 and 270; other angles leave the image unrotated.
        int angle = imageInfo.getRotationAngle();
        
        if( angle != 0 ) {
            rotate( angle  );
        }
        if( imageInfo.getIsMirrored() != 0 ) {
            mirror();
        }
        
        LinkedList<CImageOp> cimageOps = m_CImage.getImageOps();
        
        LinkedList<CAnnotation> cannotations = m_CImage.getCAnnotations();
        CAnnotation cann = null;
        
        if (cimageOps != null) {
            for (CImageOp cop : cimageOps ) {
            	cann = null;
                int annNum = cop.getAnnotationNumber();
                // Status 1 marks active operations; undone ones (status 5) are skipped.
                if( cop.getStatus() == 1 ) {
                    
                    try {
                        applyImageOp( cop );
                    } catch( Exception ex ) {
                        ex.printStackTrace(System.out);
                    }
                }
            }
        }
        // Scratch is dropped so the next incremental operation allocates one for the rebuilt
        // image.
        m_TempImage = null;

    }

    
    
    /**
     * Clears both flags, lets the record revert its own state, then rebuilds from the original.
     */
    public void revertoToOriginal() {
    	// Reset pseudocolors here
    	m_PseudoColorsEnabled = false;
    	m_OptimizeContrastEnabled = false;
    	
    	m_CImage.revertoToOriginal();
    	regenerateImage();
    }
    
    /**
     * This method redoes the last operation(s) at the image
     * 
     *
     */
    public boolean redo() {
    	// Reactivates the earliest undone operation. With A(1), B(1), C(1): undo makes C 5, undo
    	// makes B 5, redo makes B 1 again, so undo and redo act like a stack.
    	int oldStatus = 5;
    	int newStatus = 1;

    	boolean done = false;
    	CImageOp lastOp = getFirstOpByStatus( oldStatus );
    	if( lastOp != null ) {
    		lastOp.setStatus( newStatus );
    		done = true;
    		regenerateImage();
    	}

    	return( done );
    }
    
    /**
     * This method undoes the last operation(s) at the image
     * 
     *
     */
    public boolean undo() {
    	// Deactivates the last active operation and rebuilds.
    	int oldStatus = 1;
    	int newStatus = 5;
    
    	boolean done = false;
    	CImageOp lastOp = getLastOpByStatus( oldStatus );
    	if( lastOp != null ) {
    		lastOp.setStatus( newStatus );
    		done = true;
    		regenerateImage();
    	}
    	// Here we check if we undoed the pseudocolours or not
    	if((isPseudoColored() || isOptimizeContrast())&&getLastUndoable() == null){
    		revertoToOriginal();
    	}
    	return( done );
    }
    
    /**
     * This method gives the last operation at the image
     * that can be undoed
     * 
     *
     */
    public CImageOp getLastUndoable() {
    	return( getLastOpByStatus( 1 ) );
    }
    
    /**
     * This method gives the last operation at the image
     * that can be redoed
     * 
     *
     */
    public CImageOp getLastRedoable() {
    	return( getFirstOpByStatus( 5 ) );
    }
    
    /**
     * Same status change and rebuild as undo, without the pseudo-colour check.
     */
    private boolean changeOpStatus( int oldStatus, int newStatus ) {
    	boolean done = false;
    	CImageOp lastOp = getLastOpByStatus( oldStatus );
    	if( lastOp != null ) {
    		lastOp.setStatus( newStatus );
    		done = true;
    		regenerateImage();
    	}
    	
    	return( done );
    }
    
    /**
     * This method gives the last operation at the image
     * that has a given status
     * 
     *
     */
    private CImageOp getLastOpByStatus( int status ) {
    	LinkedList<CImageOp> cimageOps = m_CImage.getImageOps();

    	CImageOp lastOp = null;
    	if( cimageOps != null ) {
    		for (CImageOp cop : cimageOps ) {
              if( cop.getStatus() == status ) {
            	  lastOp = cop;
            	}
    		}
    	}
    	return( lastOp );
    }
    
    /**
     * This method gives the first operation at the image
     * that has a given status
     * 
     *
     */
    private CImageOp getFirstOpByStatus( int status ) {
    	LinkedList<CImageOp> cimageOps = m_CImage.getImageOps();

    	CImageOp lastOp = null;
    	if( cimageOps != null ) {
    		for (CImageOp cop : cimageOps ) {
              if( cop.getStatus() == status ) {
            	  return( cop );
              }
    		}
    	}
    	return( null );
    }
    
    /**
     * Stores the angle in the image info so later rebuilds keep it, then rebuilds.
     */
    public void rotateAndRegen( int angle ) {
       	ImageInfo imageInfo = m_CImage.getImageInfo();
        imageInfo.setRotationAngle( angle );
        setModifiedFlag();
    	regenerateImage();
    }
    
    /**
     * Stores the mirror flag in the image info, rebuilds, then marks the image modified.
     */
    public void mirrorAndRegen( int mirrorOn ) {
       	ImageInfo imageInfo = m_CImage.getImageInfo();
        imageInfo.setIsMirrored( mirrorOn );
    	regenerateImage();
        setModifiedFlag();
    }
    
    /**
     * Rotates about a point chosen so the result lands at the origin. For 90 on a 400x300 image,
     * pixel (x,y) goes to (y, 400-x), giving a 300-wide, 400-tall area; for 270 pixel (x,y) goes
     * to (300-y, x). 180 turns about the centre.
     */
    private void rotate( int angle ) {
    	
    	AffineTransform atx = null;
    	
    	int width, height;
    	if( m_ProcessedImage != null ) {
    		width   = m_ProcessedImage.getWidth();
    		height  = m_ProcessedImage.getHeight();
    	} else {
    		width   = m_OrigImage.getWidth();
    		height  = m_OrigImage.getHeight();
    	}
    	
    	if( angle == 180 ) {
    		atx = AffineTransform.getRotateInstance( Math.PI, width / 2, height / 2 );
    	} else if( angle == 90 ) {
    		atx = AffineTransform.getRotateInstance( -Math.PI / 2, width / 2, width / 2 );
    	} else if( angle == 270 ) {
    		atx = AffineTransform.getRotateInstance( Math.PI / 2, height / 2, height / 2 );
    	}
    	
    	if( atx != null ) {
    		int type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
    		AffineTransformOp atop = new AffineTransformOp( atx, type );
    		// Runs without a region; for an AffineTransformOp doFilter creates no scratch in
    		// advance.
    		doFilter( atop );
    	}
    	
    	// Scratch is dropped so the next operation allocates one matching the rotated size.
    	m_TempImage = null;
    	m_DisplayImage = null;
    }
    
    private void mirror() {
    	int width;
    	if( m_ProcessedImage != null ) {
    		width            = m_ProcessedImage.getWidth();
    	} else {
    		width            = m_OrigImage.getWidth();
    	}
        // The matrix negates x and the translation then shifts by the width, giving x' = width -
        // x: on a 400-wide image column 10 maps to 390.
        AffineTransform atx = new AffineTransform( new double[] {-1, 0, 0, 1} );
        atx.translate( -width, 0 );
        int type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
        // Create filtered image
        AffineTransformOp atop = new AffineTransformOp( atx, type );
        doFilter( atop );
        
        m_TempImage = null;
        m_DisplayImage = null;
    }
    
    /**
     * Decodes each record, releasing its bytes; records that yield no image are left out, so the
     * list can be shorter than the input. An exception aborts the whole call. Null or empty input
     * gives an empty list.
     */
    public static LinkedList<CDecodedImage> decodeImages( CImage[] cimages ) throws Exception {
        
        LinkedList<CDecodedImage>  list = new LinkedList<CDecodedImage>();
        
        if( cimages != null && cimages.length > 0 ) {

            for( int n = 0; n < cimages.length; n++ ) {
                // Decode image
                CDecodedImage cdimg = new CDecodedImage( cimages[n] );
                if( cdimg.decode( true ) ) {   
                    list.add( cdimg );
                }

            }
        }
        return( list );
    }
    
    private void doFilter( BufferedImageOp biop ) {
    	doFilter( biop, null );
    }
    
    /**
     * Without a region the op filters the whole processed image into scratch; with a null
     * destination a BufferedImageOp creates its own result. With a region, the processed image is
     * first copied whole into scratch, then only the subimage is filtered and pasted at x,y. The
     * buffers are then exchanged as in applyImageOp.
     */
    private void doFilter( BufferedImageOp biop, CAnnotation roi ) {
    	if( m_ProcessedImage == null ){
    		m_ProcessedImage = m_OrigImage;
    	}	 
    	
    	// 24-bit filtering other than affine transforms gets a compatible destination allocated in
    	// advance.
    	if( m_TempImage == null && m_BitsPerPixel == 24 && !( biop instanceof AffineTransformOp ) ) {
    		m_TempImage =  ImageTools.createCompatibleImage( m_ProcessedImage );
    	}
    	
    	if( roi != null ) {
    		
        	int x = roi.getAnnotation().getX1();
        	int y = roi.getAnnotation().getY1();
        	int w = roi.getAnnotation().getX2() - roi.getAnnotation().getX1();
        	int h = roi.getAnnotation().getY2() - roi.getAnnotation().getY1();
        	
        	BufferedImage biROI = null;
        	
        	// Only 24-bit non-affine filtering gets an explicit region destination; otherwise the
        	// op creates one.
        	if( m_BitsPerPixel == 24 && !( biop instanceof AffineTransformOp ) ) {
        		biROI = ImageTools.createCompatibleImage( m_ProcessedImage, w, h );
        	}    		
    		
        	if( m_TempImage == null ) {           // even if this is only done for 24bpp images, m_TempImage MUST exist!
        		m_TempImage = ImageTools.createCompatibleImage( m_ProcessedImage );
        	}
        	
        	BufferedImage roiSubImage = null;
        	
        	// A region that getSubimage cannot take leaves scratch as an unfiltered copy, which
        	// still becomes the processed image.
        	try {
        		roiSubImage = m_ProcessedImage.getSubimage( x, y, w, h );
        	} catch( Exception ex ) {
        	}
            Raster srcRaster = m_ProcessedImage.getData();
            WritableRaster dstRaster = m_TempImage.getRaster();
            
            // Copying first keeps pixels outside the region at their current values.
            dstRaster.setRect( 0, 0, srcRaster );
            if( roiSubImage != null ) {
            	
	           	BufferedImage roiImage = biop.filter( roiSubImage, biROI );
	           	
				Raster roiRaster = roiImage.getData();

	           	dstRaster.setRect( x, y, roiRaster );
         
            }
            
		} else {
           m_TempImage      = biop.filter( m_ProcessedImage, m_TempImage );
		}

        BufferedImage b  =  m_ProcessedImage;
        m_ProcessedImage = m_TempImage;
        
        if( b != m_OrigImage ) {
            m_TempImage =  b;
        } else {
            m_TempImage = null;
        }
    }
    
    
    
    /**
     * Counts how many of types 1 to 5 occur; types 0 and 6 to 9 are ignored. Types {2,2,5} give 2.
     */
    public static int getNumImageTypes( LinkedList<CDecodedImage> cdimages ) {
        int nTypes = 0;
        int types[] = getImageTypeArr( cdimages );
        
        if( types[1] > 0 ) {
        	nTypes ++;
        }
        if( types[2] > 0 ) {
        	nTypes ++;
        }
        if( types[3] > 0 ) {
        	nTypes ++;
        }
        if( types[4] > 0 ) {
        	nTypes ++;
        }
        if( types[5] > 0 ) {
        	nTypes ++;
        }
        return( nTypes );
    }
    
    /**
     * Returns the highest type present, -1 for an empty list; {2,2,5} gives 5.
     */
    public static int getTypeOfImages( LinkedList<CDecodedImage> cdimages ) {
        int[] types = getImageTypeArr( cdimages );
        
        int type = -1;
        for( int n = 0; n < types.length; n++ ) {
        	if( types[n] > 0 ) {
        		type = n;
        	}
        }

        return( type );
    }
    
    /**
     * Ten slots indexed by type; a type below 0 or above 9 throws ArrayIndexOutOfBoundsException.
     */
    private static int[] getImageTypeArr( LinkedList<CDecodedImage> cdimages ) {
        int[] types = new int[10];
        
        for( CDecodedImage cdimage : cdimages ) {
            
            types[cdimage.getImageType()]++;
        }  
        return( types );
    }
    
    /**
     * Builds a new record from copied image info and the cloned attributes, operations,
     * annotations and implants; image params are passed as returned. The clone takes this object's
     * original BufferedImage itself, so changes in place to that image, such as invertOrig, show
     * in both. Its operations are then replayed.
     */
    public CDecodedImage cloneImage() {
    	ImageInfo imageInfo = new ImageInfo( m_CImage.getImageInfo() );
    	CImage cimage = new CImage( imageInfo, null );
    	cimage.setAttributes( m_CImage.cloneAttributes() );
    	cimage.setImageOps( m_CImage.cloneImageOps() );
    	cimage.setImageParams( m_CImage.getImageParams() );
    	cimage.setCAnnotations( m_CImage.cloneCAnnotations() );
    	cimage.setImplants( m_CImage.cloneImplants() );
    	CDecodedImage cdimage = new CDecodedImage( cimage );
		// Flags are set before setImage and the rebuild so the clone starts with the same
		// pseudo-colour and contrast state.
		cdimage.setPseudoColored( m_PseudoColorsEnabled );
		cdimage.setOptimizeContrast( m_OptimizeContrastEnabled );
    	cdimage.setImage( m_OrigImage );
    	cdimage.regenerateImage();
    	return( cdimage );
    }

	public void setPseudoColored(boolean bValue) {
		m_PseudoColorsEnabled = bValue;
	}
	
	public boolean isPseudoColored() {
		return( m_PseudoColorsEnabled );
	}
	
	public void setOptimizeContrast( boolean bValue ) {
		m_OptimizeContrastEnabled = bValue;
	}
	
	public boolean isOptimizeContrast() {
		return( m_OptimizeContrastEnabled );
	}

	public void setShowStackFigure( boolean value ) {
		m_ShowStackFigure = value;
	}
	
	public boolean getShowStackFigure() {
		return( m_ShowStackFigure );
	}
	
	// for testing
	public static void main(String[] args) {
		// Standalone check: reads a TIFF, rotates it 180 degrees about its centre with the same
		// transform rotate uses, and writes the result.
		try{
			
			BufferedImage image = ImageIO.read( new File( "c:/temp/jdidapi.tif" ) );
			
			int width      = image.getWidth();
			int height     = image.getHeight();
			
			BufferedImage dst = null;
			AffineTransform atx = AffineTransform.getRotateInstance(Math.PI, width / 2, height / 2);
			
			int type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
			// Create filtered image
			AffineTransformOp atop = new AffineTransformOp( atx, type );
			dst = atop.filter( image, null );

			ImageIO.write(dst, "tif", new File("c:/temp/RotPi2.tif"));
		    
		}catch(Exception ex){
		    ex.printStackTrace();
		    System.out.println(ex);
		}
	}
	

}
