package renvitec.tools;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import ralradex.types.RxSettings;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.Annotation;

/**
 * Paint image
 *
 */
public class ImagePaintTools {

	// scaling factor for 'points'
	static double m_PointInMM = 0.3527;  // 1 point = 1/72 inch, 1 inch = 25.4mm 

	/**
	 * Get a reasonable font size for annotations based on image pixel size
	 * @param cdimage
	 */
	public static int getScaledFontSize(CDecodedImage cdimage){
		// Setting 203 gives the annotation font size in points; values below 1 fall back to 12.
		int annotationFontSize = RxSettings.getGN(203, 12);
		if(annotationFontSize < 1)
			annotationFontSize = 12;

		int size;
		// 0.3527 mm per point, so 12 pt is about 4.23 mm.
		double requestedFontSizeInMM = annotationFontSize * m_PointInMM;
		double pixelHeightInMM = cdimage.getCImage().getCalibScale();
		// With a calibration scale of 0.1 mm per pixel, 12 pt gives 42.3 pixels, rounded to 42.
		double requestedFontSizeInPixels = (requestedFontSizeInMM / pixelHeightInMM);
		// round to nearest int
		size = (int)(requestedFontSizeInPixels + 0.5);
		return size;
	}

	/**
	 * Paints the image into a new BufferedImage. 
	 * @param cdimage Image to paint NOTE: ImageView has to be loaded with CDecodedImage!
	 * @param view The respective view
	 */
	public static BufferedImage getPaintedImage(CDecodedImage cdimage, ImageView view)
	{
		// A maxPixelSize of -1.0 disables downscaling.
		return getPaintedImage(cdimage, view, -1.0, getScaledFontSize(cdimage), false, false, false, false);
	}

	/**
	 * Paints the image into a new color BufferedImage. 
	 * @param cdimage Image to paint NOTE: ImageView has to be loaded with CDecodedImage!
	 * @param view The respective view
	 */
	public static BufferedImage getPaintedImageColor(CDecodedImage cdimage, ImageView view)
	{
		return getPaintedImage(cdimage, view, -1.0, getScaledFontSize(cdimage), false, false, true, false);
	}

	/**
	 * Paints the image into a new BufferedImage. 
	 * @param cdimage Image to paint NOTE: ImageView has to be loaded with CDecodedImage!
	 * @param view The respective view
	 * @param maxPixelSize When set (value > 0), will resize the view if needed so that it does not exceed the size
	 * @param annotationTextHeight Font size for annotations, annotation text is set up only for values of 6 or more
	 * @param addCommentAnnotations Add comments and parameters as annotations
	 * @param usePrintCrop Use crop rectangle as cropped file
	 * @param forceColor Paint as color image
	 * @param forceBW Paint as grayscale image
	 */
	public static BufferedImage getPaintedImage(CDecodedImage cdimage, ImageView view, 
												double maxPixelSize,
										  		int annotationTextHeight, 
												boolean addCommentAnnotations, 
												boolean usePrintCrop, 
												boolean forceColor, 
												boolean forceBW
			)
	{
		// Painting is passed readOnly as false.
		boolean readOnly = false;

		BufferedImage dspImg;
		if( usePrintCrop ){
			dspImg = cdimage.getCropImage(false);
		}else{
			dspImg = cdimage.getDisplayImage(false);
		}
		int width  = dspImg.getWidth();
		int height = dspImg.getHeight();
		
		int type = cdimage.getImage().getType();
		CImage  cimage = cdimage.getCImage();

		// check if scaling needed (the scaled image will also improve text drawing for small texts)
		double scale = -1.0;
		// Downscaling happens only when the image's pixel size is finer than maxPixelSize. For
		// example, 0.05 mm pixels with a maximum of 0.1 give a scale of 0.5, which halves the
		// width and height.
		if(maxPixelSize > 0.0){
			double pixelSize_mm = cimage.getPixelSize_mm();
			if(pixelSize_mm > 0.0 && pixelSize_mm < maxPixelSize){
				scale = pixelSize_mm / maxPixelSize;
				// only for values above zero.. 
				if(scale > 0.001){
					width  = (int)(width * scale);
					height = (int)(height * scale);
				}
			}
		}
		
		// 16 bit gray images are painted as 8 bit gray
		if (type==BufferedImage.TYPE_USHORT_GRAY){
			type = BufferedImage.TYPE_BYTE_GRAY;
		}
		// custom image types can not be created directly, choose by bit depth
		if (type==BufferedImage.TYPE_CUSTOM){
			int bitsPerPixel = ImageTools.getBitDepth(dspImg);
			if( bitsPerPixel <= 16 ){
				type = BufferedImage.TYPE_BYTE_GRAY;
			}else{
				type = BufferedImage.TYPE_INT_RGB;
			}
		}
		
		// check if color is forced
		if( forceColor ){
			type = BufferedImage.TYPE_INT_RGB;
		}
		
		// check if grayscale is forced
		if( forceBW ){
			type = BufferedImage.TYPE_BYTE_GRAY;
		}
		
		// create image type for painting
		BufferedImage bimage = new BufferedImage(width, height, type);
		
		// set view size
		view.setViewSize(width, height);
		
		// if printing as BW is requested, lets use view
		if(forceBW){
			view.setIsBW(true);
		}

		// reset annotations so all are created new
		view.resetAnnotationShapes();
		
		// deselect any selected annotations
		view.deselectAnnotations();
		
		// set scale for view (swing element) so all is drawn without having to resize image
		if(scale > 0.001){
			view.setImageScale(scale);
		}
		
		// draw the base image		
		Graphics2D g = bimage.createGraphics();
				
		Annotation headerAnn = null, footerAnn = null;
		
		// Below 6 no font is set and the header and footer annotations are skipped.
		if(annotationTextHeight >= 6){
			
			Font annotationFont = new Font("afont", Font.PLAIN, annotationTextHeight);
	        g.setFont(annotationFont);

	        // set view status, IMPORTANT: PRINT!
	        view.setIsPrinting(true);	        

			// The annotations are skipped for cropped output.
			if(addCommentAnnotations && usePrintCrop == false){

				// with scaled images annotation font height and position becomes broken, just use this for full size image
				String comments = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
				String params = cimage.getImageParamString();

				// add comment in top left corner and params to bottom edge
				int annX = 0;
				int annY = 0; 
				int fontHeight = annotationTextHeight;
				if(comments != null || params != null){
					// add used annotation height to starting point
					FontMetrics fm = g.getFontMetrics(annotationFont);
					Rectangle2D r2d = fm.getStringBounds("X", g);
					// The real text height of a sample glyph is used, so the footer fits inside
					// the bottom edge.
					fontHeight = (int) r2d.getHeight();
				}

				if(comments != null && comments.length() > 0){
					// starts on top left corner of image
					headerAnn = new Annotation();
					headerAnn.setAnnotationType( 11 );
					headerAnn.setX1(annX);
					headerAnn.setY1(annY);
					headerAnn.setX2(annX);
					headerAnn.setY2(annY);
					headerAnn.setAnnotationText(comments);
					headerAnn.setClean();

					CAnnotation cann = new CAnnotation(headerAnn, null); // no layers

					cann.setSelected(true);
					// These annotations are added to the image's own annotation list, so they stay
					// there after painting.
					cimage.addAnnotation(cann);
				}

				if(params != null && params.length() > 0){
					// starts on bottom left corner
					footerAnn = new Annotation();
					footerAnn.setAnnotationType( 11 );
					footerAnn.setX1(annX);
					footerAnn.setY1(height-fontHeight); // subtract 'used' annotation height so annotation is fully visible
					footerAnn.setX2(annX);
					footerAnn.setY2(height-fontHeight); // subtract 'used' annotation height so annotation is fully visible
					footerAnn.setAnnotationText(params);
					footerAnn.setClean();

					CAnnotation cann = new CAnnotation(footerAnn, null); // no layers

					cann.setSelected(true);
					cimage.addAnnotation(cann);
				}
			}
		}

		// paint the image
		if( usePrintCrop ){
			view.paintImage(g, cdimage.getCropRectangle(), readOnly);
		}else{
			view.paintImage(g, null, readOnly);
		}
		g.dispose();       
		 
		// clean up 
		// reset annotations again
		view.resetAnnotationShapes();
		
		// clean header & footer annotations
		if(headerAnn != null){
			// Status 3 and clean are set after painting.
			headerAnn.setStatus( 3 );
			headerAnn.setClean();
		}
		if(footerAnn != null){
			footerAnn.setStatus( 3 );
			footerAnn.setClean();
		}
		return bimage;
	}
}
