package sellemex.tools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JComponent;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.ToothMask;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.TemplateImage;

import solmetra.types.CPatient;

/**
 * A class for displaying an image in a component
 */
public class ImageView
	{
	public static final int TYPE_ZOOM_IN = 1;
	public static final int TYPE_ZOOM_OUT = 2;
	public static final int TYPE_ZOOM_ACTUAL = 3;
	public static final int TYPE_ZOOM_FIT_WIDTH = 4;
	/**
	 * Font used to write date on image when selected
	 */
	public static Font m_IntraNavigatorPanelFont;
	/**
	 * Font used when printing image crop region
	 */
	public Font m_PrintCropFont = new Font("default", Font.PLAIN, 12);
	/**
	 * Selection color
	 */
	private static final Color COLOR_SELECTION = new Color(196, 207, 230);
	private static Color COLOR_TEXT_BG = new java.awt.Color(255, 255, 255);
	private static final Color COLOR_TEXT = new java.awt.Color(20, 20, 20);
	private static Font m_AnnotationFont;
	private static Font m_MeasurementFont;
	private static boolean m_FontsInitialized = false;

	private CTemplateImage m_CTemplateImage;
	private CDecodedImage m_CDImage;
	private BufferedImage m_ScaledImage;
	protected BufferedImage m_ScreenImage;
	private CAnnotation m_NewAnnotation;
	/**
	 * 2D shape of implant under cursor.
	 */
	private RectangularShape m_ImplantShape;
	private Vector<ImplantShape2D> m_Implants = new Vector<ImplantShape2D>();
	private BufferedImage m_PlanImage;
	private BufferedImage m_OrigPlanImage;
	
	/**
	 * Zoom steps in descending order from 2.0 to 0.1. The next-zoom searches depend on this
	 * ordering.
	 */
	private static final double[] ZOOM_FACTORS =
	{
		2.,
		1.95,
		1.9,
		1.85,
		1.8,
		1.75,
		1.7,
		1.65,
		1.6,
		1.55,
		1.5,
		1.45,
		1.4,
		1.35,
		1.3,
		1.25,
		1.20,
		1.15,
		1.10,
		1.05,
		1.000,
		0.975,
		0.950,
		0.925,
		0.900,
		0.875,
		0.85,
		0.825,
		0.800,
		0.775,
		0.750,
		0.725,
		0.700,
		0.675,
		0.650,
		0.625,
		0.600,
		0.575,
		0.550,
		0.525,
		0.500,
		0.475,
		0.450,
		0.425,
		0.400,
		0.375,
		0.350,
		0.325,
		0.300,
		0.275,
		0.250,
		0.225,
		0.200,
		0.175,
		0.150,
		0.125,
		0.100 };

	private double m_ZoomFactor = 1.0;
	private boolean m_ZoomToFit;
	private boolean m_ZoomToFitWidth;
	private boolean m_ShowAnnotations;
	private boolean m_ShowMeasurements; //for length,area and angle annotations true/false
	private boolean m_PaintSelection; //main selection paint (blue rectangle)
	private boolean m_PaintImageDate; //show image date on label (up-left). Used in single image view
	private boolean m_IsPrinting; //is image printing
	private boolean m_IsBW; //annotations are painted white
	/**
	 * True if image printing in export mode. Then ROI annotations are not printed
	 */
	private boolean m_IsInExportMode=false;
	/**
	 * True if print crop region is shown
	 */
	private boolean m_ShowPrintCrop=false;
	private final AffineTransform m_AtxScale = new AffineTransform();
	private final AffineTransform m_AtxTrans = new AffineTransform();
	private final Point m_Offset = new Point(0, 0);
	private final Point m_ScrollMin = new Point(0, 0);
	private final Rectangle m_Bounds = new Rectangle(0, 0, 100, 100);
	private JComponent m_ParentComponent;
	/**
	 * Point where mouse was clicked before optimizing contrast (in screen coords, not image coords)
	 */
	private Point m_LastPointOptimizeContrast=null;
	/**
	 * 1 is left, 2 is right, otherwise centered
	 */
	private int m_AlignmentX;
	private int m_AlignmentY;
	private int m_nTextHeight = -1;
	private int m_ROIcounter = -1;
	private boolean m_ForceScaleRecalculation = false;
	private ImplantShape2D m_AttachedImplant = null;
	
	/**
	 * Initialize image with images from the CDecodedImage class.
	 * 
	 * @param cdimage
	 */
	public ImageView(CDecodedImage cdimage)
	{
		m_CDImage = cdimage;
	}

	/**
	 * Initialize image with images from the CTemplateImage class.
	 * 
	 * @param ctimage
	 */
	public ImageView(CTemplateImage ctimage)
	{
		m_CTemplateImage = ctimage;
		CStudyImage cstudyImage = ctimage.getTopmostStudyImage();
		if (cstudyImage != null)
			m_CDImage = cstudyImage.getCDecodedImage();

		m_AlignmentX = m_CTemplateImage.getTemplateImage().getAlignmentX();
		m_AlignmentY = m_CTemplateImage.getTemplateImage().getAlignmentY();
	}

	/**
	 * Attach an image
	 * 
	 * @param cdimage
	 */
	public void setViewImage(CDecodedImage cdimage)
	{
		if (m_CDImage != null && cdimage == null)
			System.out.println("ImageView:setViewImage:detaching image from view:" + m_CDImage.getImageID());
		m_CDImage = cdimage;

		m_ScaledImage = null;
		m_ScreenImage = null;

		// Detaching from a template with more than one study image falls back to the topmost one.
		if (m_CTemplateImage != null)
			if (cdimage == null && m_CTemplateImage.getCStudyImages() != null && m_CTemplateImage.getCStudyImages().size() > 1)
				getTopmostImage();

		if (m_CDImage != null)
			deselectAnnotations();
	}

	public CTemplateImage getCTemplateImage()
	{
		return m_CTemplateImage;
	}

	/**
	 * Get the CImage that is attached to this view.
	 * 
	 * @return
	 */
	public CDecodedImage getViewImage()
	{
		return m_CDImage;
	}

	/**
	 * Return the display image, that is, the full image scaled by the current scale factor
	 * 
	 * @return
	 */
	public BufferedImage getDisplayImage()
	{
		// If the scaled image is the original itself, for example after a 1:1 read-only pass, it
		// is rebuilt so callers never get the original image.
		if (m_CDImage != null)
			if (m_ScaledImage == m_CDImage.getOrigImage())
				m_ScaledImage = null; //force new scaled image

		if (m_ScaledImage == null)
			makeScaledImage(false);

		return m_ScaledImage;
	}

	/**
	 * Return the current size of the screen image in pixel coordinates. The position of the origin is the current
	 * offset
	 * 
	 * @return
	 */
	public Rectangle getScreenImageSize()
	{
		Rectangle rtn;
		if (m_ScreenImage != null)
			rtn = new Rectangle(m_Offset.x, m_Offset.y, m_ScreenImage.getWidth(), m_ScreenImage.getHeight());
		else
			rtn = new Rectangle();
		return rtn;
	}

	/**
	 * Return the BufferedImage currently displayed. The screen image is the scaled image, transformed by the pseudo-color
	 * rules (if enabled)
	 * 
	 * @return
	 */
	public BufferedImage getScreenImage()
	{
		return m_ScreenImage;
	}

	public CImage getCImage()
	{
		CImage cimage = null;
		if (m_CDImage != null)
			cimage = m_CDImage.getCImage();

		return cimage;
	}

	/**
	 * Return true if the CImage is mirrored
	 * 
	 * @return true if image is mirrored
	 */
	public boolean isMirrored()
	{
		boolean mirrored = false;

		CImage cimage = getCImage();
		if (cimage != null)
			mirrored = cimage.isMirrored();

		return mirrored;
	}

	/**
	 * Get the current zoom factor
	 * 
	 * @return
	 */
	public double getZoomFactor()
	{
		return m_ZoomFactor;
	}

	public Point getOffset()
	{
		return m_Offset;
	}

	/**
	 * 1 is left, 2 is right, otherwise centered
	 */
	public int getAlignmentX()
	{
		return m_AlignmentX;
	}

	/**
	 * 1 is top, 2 is bottom, otherwise centered
	 */
	public int getAlignmentY()
	{
		return m_AlignmentY;
	}

	/**
	 * 1 is left, 2 is right, otherwise centered
	 */
	public void setAlignmentX(int alignment)
	{
		m_AlignmentX = alignment;
	}

	/**
	 * 1 is top, 2 is bottom, otherwise centered
	 */
	public void setAlignmentY(int alignment)
	{
		m_AlignmentY = alignment;
	}

	public String getImageTitle()
	{
		if (m_CDImage == null)
			return null;
		String str = m_CDImage.getImageDateTime();
		if (m_CDImage.getCImage().isReadOnly())
			str = str + "  (Read Only)";
		return str;
	}

	public String getImageEval()
	{
		if (m_CDImage == null)
			return null;
		String str = m_CDImage.getEvaluationText();
		return str;
	}

	public String getImageComment()
	{
		if (m_CDImage == null)
			return null;
		String str = getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
		return str;
	}

	/**
	 * Return the width of the attached image
	 * 
	 * @return
	 */
	public int getImageWidth()
	{
		// 1 is the fallback size when neither a decoded image nor a template is attached.
		int width = 1;
		if (m_CDImage != null && m_CDImage.getImage() != null)
			width = m_CDImage.getImage().getWidth();
		else if (m_CTemplateImage != null)
			width = m_CTemplateImage.getWidth();
		return width;
	}

	/**
	 * Return the height of the attached image
	 * 
	 * @return
	 */
	public int getImageHeight()
	{
		int height = 1;
		if (m_CDImage != null && m_CDImage.getImage() != null)
			height = m_CDImage.getImage().getHeight();
		else if (m_CTemplateImage != null)
			height = m_CTemplateImage.getHeight();
		return height;
	}

	/**
	 * Return the scale factor for display the entire image
	 * 
	 * @return
	 */
	public double getImageScale()
	{
		double scale = 1.0; //reasonable default
		double width = getImageWidth();
		double height = getImageHeight();

		if (m_ParentComponent != null)
		{
			m_ParentComponent.getBounds(m_Bounds);
			// Returns 1.0 with no parent; the image size is never below 1, so the division cannot
			// be by zero.
			double scaleX = m_Bounds.width / width;
			double scaleY = m_Bounds.height / height;
			scale = Math.min(scaleX, scaleY);
		}
		return scale;
	}

	public Rectangle getViewSize()
	{
		return m_Bounds;
	}

	public void setViewSize(int width, int height)
	{
		m_Bounds.width = width;
		m_Bounds.height = height;
		resetAnnotationShapes();
	}

	/**
	 * If set - scale slider is moved to same value without changing actual image scale
	 */
	public void setForceScaleRecalculation()
	{
		m_ForceScaleRecalculation = true;
	}

	/**
	 * Set the scale factor. If different from current value, a new scaled image is created. Scaling does not occur for
	 * images that are thumbnails.
	 * 
	 * @param scale
	 */
	public void setImageScale(double scale)
		{
		// Thumbnails keep their scale.
		if (m_CDImage != null)
			if(m_CDImage.getCImage().isThumbnail())
				return; //do not scale thumbnails

		// A change smaller than 0.0001 is ignored unless a forced recalculation was requested. Any
		// accepted change drops both fit modes.
		if (m_ForceScaleRecalculation || Math.abs(scale - m_ZoomFactor) > 0.0001)
			{
			boolean forceReset = true;
			resized(forceReset);
			m_ZoomFactor = scale;
			m_ZoomToFit = false;
			m_ZoomToFitWidth = false;
			m_ForceScaleRecalculation = false;
			}
		}

	/**
	 * Return true if is zoom to fit set
	 */
	public boolean getZoomToFit()
	{
		return m_ZoomToFit;
	}

	/**
	 * Return true if is zoom to fit width set
	 */
	public boolean getZoomToFitWidth()
	{
		return m_ZoomToFitWidth;
	}

	/**
	 * Set zoom to fit on or off
	 */
	public void setZoomToFit(boolean value)
	{
		m_ZoomToFit = value;
	}

	/**
	 * Set zoom to fit width on or off
	 */
	public void setZoomToFitWidth(boolean value)
	{
		m_ZoomToFitWidth = value;
	}

	public int getImageType()
	{
		int type = 0;

		if (m_CDImage != null)
			type = m_CDImage.getImageType();
		else if (m_CTemplateImage != null)
			type = m_CTemplateImage.getImageType();

		return type;
	}

	public boolean isRGBImage()
	{
		if (m_CDImage != null && m_CDImage.getNumBands() == 3)
			return true;
		return false;
	}

	public double getImageWeightX(LinkedList<CDecodedImage> images)
	{
		int type = 0;

		if (m_CDImage != null)
			type = m_CDImage.getImageType();
		else if (m_CTemplateImage != null)
			type = m_CTemplateImage.getTemplateImage().getImageType();
		else
			return 1;

		double weight = 1.0;

		if (type == 1)
			{
			weight = 4.0;
			if(m_CDImage!=null)
				{
				boolean hassmartslices=false;
				int minwidth=0;
				if(images!=null)
					{
					for(CDecodedImage cdi : images)
						{
						if(cdi.getCImage().getIntAttrib(CImage.AT_SMARTPAN_SLICE)>=0)
							{ //Find minimum slice width to get the lowest scaled weight
							if(cdi.getImageType()==1)
								{
								int width=cdi.getCImage().getIntAttrib(CImage.AT_WIDTH);
								if(width<=0)
									width=cdi.getWidth();
								hassmartslices=true;
								if(width<minwidth || minwidth==0)
									minwidth=width;
								}
							}
						}
					}
				if(hassmartslices)
					{ //weight smart slices based on their relative widths
					int width=m_CDImage.getCImage().getIntAttrib(CImage.AT_WIDTH);
					if(width<=0)
						width=m_CDImage.getWidth();
					// Smart slices get a weight relative to the narrowest one, for example widths
					// 300 and 600 give 4.0 and 8.0. Attribute 600 is preferred and the pixel width
					// is used when it is zero or less.
					weight=4.0*(double)width/minwidth;
					}
				else if(m_CDImage.getCImage().getIntAttrib(CImage.AT_SMARTPAN_WIDEST_SLOT)==1)
					weight*=3.0;
				}
			}
		else if (type == 2 || type == 5)
			weight = 3.0;
		else if (type == 4)
			weight = 2.0;
		else
			{
			double width = getImageWidth();
			double height = getImageHeight();
			if (width > height)
				weight = 2.0;
			else
				weight = 1.4;
			}
		return weight;
	}

	public double getImageWeightY(LinkedList<CDecodedImage> images)
		{
		double weight = 1.0;
		int type = 0;
		
		if (m_CDImage != null)
			type = m_CDImage.getImageType();
		else if (m_CTemplateImage != null)
			type = m_CTemplateImage.getTemplateImage().getImageType();
		else
			return 1;

		if (type == 1)
			weight = 3.0;
		else if (type == 2 || type == 5)
			weight = 3.0;
		else if (type == 4)
			weight = 2.0;
		else
			{
			double width = getImageWidth();
			double height = getImageHeight();
			if (height > width)
				weight = 2.0;
			else
				weight = 1.4;
			}
		return weight;
		}

	public JComponent getParent()
	{
		return m_ParentComponent;
	}

	public void setParent(JComponent parent)
	{
		m_ParentComponent = parent;
		if (m_ParentComponent != null)
			m_ParentComponent.getBounds(m_Bounds);
	}

	public boolean getShowAnnotationsMode()
	{
		return m_ShowAnnotations;
	}

	public void setShowAnnotationsMode(boolean mode)
	{
		m_ShowAnnotations = mode;
	}

	public boolean getShowMeasurementsMode()
	{
		return m_ShowMeasurements;
	}

	public void setShowMeasurementsMode(boolean mode)
	{
		m_ShowMeasurements = mode;
	}

	public void setPaintSelection(boolean b)
	{
		m_PaintSelection = b;
	}

	public void setPaintImageDate(boolean b)
	{
		m_PaintImageDate = b;
	}
	
	public void setIsPrinting(boolean b)
	{
		m_IsPrinting = b;
	}
	
	/**
	 * Set if is printing/clipboard/email mode
	 * @param b
	 */
	public void setIsExportMode(boolean b)
	{
		m_IsInExportMode = b;
	}

	public void setIsBW(boolean b)
	{
		m_IsBW = b;
	}

	/**
	 * Set the selection flag in the TemplateImage and the CImage
	 * 
	 * @param selected
	 */
	public void setSelected(boolean selected)
	{
		if (m_CTemplateImage != null)
			m_CTemplateImage.setSelected(selected);

		if (m_CDImage != null)
			m_CDImage.setSelected(selected);
	}

	/**
	 * Toggle the selection state
	 */
	public void toggleSelection()
	{
		boolean selected = isSelected();
		setSelected(!selected);
	}

	/**
	 * Return the selected state of the attached CImage or CTemplateImage
	 * 
	 * @return
	 */
	public boolean isSelected()
	{
		boolean selected = false;

		if (m_CDImage != null)
			selected = m_CDImage.isSelected();
		else if (m_CTemplateImage != null)
			selected = m_CTemplateImage.isSelected();
		return selected;
	}

	public void zoomToFit()
	{
		if (!m_ZoomToFit)
		{
			resized(true);
			m_ZoomToFit = true;
		}
		m_ZoomToFitWidth = false;
	}

	public void zoomToFitWidth()
	{
		if (!m_ZoomToFitWidth)
		{
			resized(true);
			m_ZoomToFitWidth = true;
		}
		m_ZoomToFit = false;
	}

	public boolean zoom(int x, int y, int zoomType)
	{
		m_ZoomToFit = false;
		m_ZoomToFitWidth = false;

		// The view centre is converted to image coordinates before the zoom changes, so the same
		// image point can be put back at the centre afterwards.
		Point ptCenter = new Point();
		ptCenter.x = m_Bounds.width / 2 - m_Offset.x;
		ptCenter.y = m_Bounds.height / 2 - m_Offset.y;
		unZoomPoint(ptCenter);

		Point ptDiff = null;
		// A cursor position is used only when both coordinates are positive; its distance from the
		// view centre is kept so the point under the cursor stays under it.
		if (x > 0 && y > 0)
		{
			ptDiff = new Point();
			ptDiff.x = m_Bounds.width / 2 - x;
			ptDiff.y = m_Bounds.height / 2 - y;
			unZoomPoint(ptDiff);
		}

		if (zoomType == TYPE_ZOOM_ACTUAL)
		{
			if (m_ZoomFactor == 1.0)
				return false;
			m_ZoomFactor = 1.0;
		}
		else if (zoomType == TYPE_ZOOM_IN)
		{
			if (!getNextZoomInFactor())
				return false;
		}
		else if (zoomType == TYPE_ZOOM_OUT)
		{
			if (!getNextZoomOutFactor())
				return false;
		}
		else if (zoomType == TYPE_ZOOM_FIT_WIDTH)
		{
			// Fit width takes the bounds width over the image width, for example 800 / 1600 = 0.5,
			// whatever the height.
			m_ZoomFactor = (double) m_Bounds.width / getImageWidth();
			System.out.println("zoom:set to:" + m_ZoomFactor + ":b:" + m_Bounds.width + ":i:" + getImageWidth());
		}

		// resized(true) drops the scaled images and resets the offset, which is then rebuilt from
		// the saved centre point.
		resized(true);
		zoomPoint(ptCenter);
		// The offset is set so the zoomed centre point lands at the middle of the view;
		// checkOffset then clamps it into the allowed scroll range.
		m_Offset.x = -(ptCenter.x - m_Bounds.width / 2);
		m_Offset.y = -(ptCenter.y - m_Bounds.height / 2);

		if (ptDiff != null)
		{
			zoomPoint(ptDiff);
			m_Offset.x += ptDiff.x;
			m_Offset.y += ptDiff.y;
		}

		calcMinScrollPos();
		checkOffset();
		return true;
	}

	public void resized(boolean forceReset)
	{
		resized(forceReset, true);
	}

	public void resized(boolean forceReset, boolean resetOffset)
	{
		// Cached images are dropped only in a fit mode or when forced; clamping always runs.
		if (m_ZoomToFit || m_ZoomToFitWidth || forceReset)
		{
			m_ScaledImage = null;
			m_ScreenImage = null;

			if (resetOffset)
				m_Offset.y = m_Offset.x = 0;

			resetAnnotationShapes();
		}
		calcMinScrollPos();
		checkOffset();
	}

	/**
	 * Free up all large memory resources
	 */
	public void cleanup()
	{
		m_ScaledImage = null;
		m_ScreenImage = null;
		m_CDImage = null;
		m_NewAnnotation = null;
		m_PlanImage = null;

		if (m_CTemplateImage != null)
			{
			// The template's study image list is replaced with an empty list so the decoded images
			// it refers to can be freed.
			m_CTemplateImage.setCStudyImages(new LinkedList<CStudyImage>());
			m_CTemplateImage = null;
			}
	}

	public void resetDisplayImage()
	{
		m_ScaledImage = null;
		m_ScreenImage = null;
	}

	public void scroll(int deltaX, int deltaY)
	{
		m_Offset.x += deltaX;
		m_Offset.y += deltaY;
		calcMinScrollPos();
		checkOffset();
	}

	public void setOffset(Point offset)
	{
		m_Offset.x = offset.x;
		m_Offset.y = offset.y;
		calcMinScrollPos();
		checkOffset();
	}

	public boolean startScroll()
	{
		calcMinScrollPos();
		if (m_ScrollMin.x >= 0 && m_ScrollMin.y >= 0)
			return false;

		return true;
	}

	/**
	 * Remove previous crop annotations. Only one crop annotation can be simultaneous
	 */
	private void removeCropRegion()
		{
		// The list is scanned again after every removal, because removing from a LinkedList while
		// iterating it with for-each would throw a ConcurrentModificationException.
		boolean done=false;
		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
		if (cannotations != null)
			{
			while(!done)
				{
				CAnnotation cropReg=null;
				for (CAnnotation cann : cannotations)
					{
					if (cann.getStatus() != 1)
						continue;
					if (cann.getType() == 51)
						cropReg=cann;
					}
				if(cropReg!=null)
					{
					m_NewAnnotation.getAnnotation().setAnnotationID(cropReg.getAnnotation().getAnnotationID());
					cannotations.remove(cropReg);
					}
				else
					done=true;
				}
			}
		}
	
	private void createNewAnnotation(int type)
	{
		m_NewAnnotation = new CAnnotation(m_CDImage.getImageID(), type);
		// Type 5 images get white annotations; all others default to red.
		if(m_CDImage.getImageType()==5)
			m_NewAnnotation.setColor(Color.WHITE);
		else
			m_NewAnnotation.setColor(Color.RED); //default annotation color

		// Annotation size is stored in hundredths of a millimetre, for example a pixel size of 0.1
		// mm gives 10, and type 2 gives 30. When no pixel size is calibrated, the default size is
		// used.
		double ps = m_CDImage.getCImage().getPixelSize_mm();
		if (ps < 0.00001)
			ps = m_CDImage.getCImage().getDefaultPixelSize_mm();

		if (type == 2)
			m_NewAnnotation.getAnnotation().setAnnotationSize((int) (ps * 3.0 * 100.));
		else
			m_NewAnnotation.getAnnotation().setAnnotationSize((int) (ps * 1.0 * 100.));
		
		//deselect all other annotations
		if(m_CDImage.getCImage().getCAnnotations()!=null)
			for(CAnnotation cann : m_CDImage.getCImage().getCAnnotations())
				cann.setSelected(false);

	}
	
	public CAnnotation getAnnotation()
		{
		return m_NewAnnotation;
		}
	
	public boolean startAnnotation(int x, int y, int type)
	{
		boolean result = false;

		if (m_CDImage != null && pointInImage(x, y))
		{
			createNewAnnotation(type);

			Point pt = new Point(x - m_Offset.x, y - m_Offset.y);
			unZoomPoint(pt);
			m_NewAnnotation.setPoint1(pt.x, pt.y);
			m_NewAnnotation.setPoint2(pt.x, pt.y);

			result = true;
		}
		return result;
	}

	/**
	 * Drag the new annotation
	 * 
	 * @param x
	 * @param y
	 * @param shiftDown
	 *            - if set is holding down Shift key while dragging. Then annotation area is transformed to square on some
	 *            shapes
	 * @return
	 */
	public boolean dragAnnotation(int x, int y, boolean shiftDown)
		{
		boolean result = false;

		if (m_CDImage != null && pointInImage(x, y) && m_NewAnnotation != null)
			{
			Point pt2 = new Point(x - m_Offset.x, y - m_Offset.y);
			unZoomPoint(pt2);

			//Fix ratio on some annotation types
			if (shiftDown && (m_NewAnnotation.getType() == 6 ||
							  m_NewAnnotation.getType() == 2 ||
							  m_NewAnnotation.getType() == 1 ||
							  m_NewAnnotation.getType() == 8))
				{
				int dx = pt2.x - m_NewAnnotation.getX1(1.0);
				if (dx < 0)
					dx = -dx;
				int dy = pt2.y - m_NewAnnotation.getY1(1.0);
				if (dy < 0)
					dy = -dy;

				if (dx > dy)
					{
					// With Shift held, the smaller axis is stretched to match the larger while
					// keeping its sign, which makes the shape square. If both deltas are 0 the
					// ratio is NaN and the (int) cast gives 0.
					double scale = (double) dx / dy;
					dy = (int) ((pt2.y - m_NewAnnotation.getY1(1.0)) * scale);
					pt2.y = dy + m_NewAnnotation.getY1(1.0);
					}
				else
					{
					double scale = (double) dy / dx;
					dx = (int) ((pt2.x - m_NewAnnotation.getX1(1.0)) * scale);
					pt2.x = dx + m_NewAnnotation.getX1(1.0);
					}
				}
			m_NewAnnotation.setPoint2(pt2.x, pt2.y);
			result = true;
			}
		return result;
		}
	
	/**
	 * Drag the new annotation, without shiftDown feature
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean dragAnnotation(int x, int y)
		{
		boolean result = false;

		if (m_CDImage != null && pointInImage(x, y) && m_NewAnnotation != null)
			{
			Point pt2 = new Point(x - m_Offset.x, y - m_Offset.y);
			unZoomPoint(pt2);
			m_NewAnnotation.setPoint2(pt2.x, pt2.y);
			result = true;
			}
		return result;
		}
	
	public void removeLastVertex()
		{
		if (m_NewAnnotation != null)
			m_NewAnnotation.removeLastVertex();
		}

	public void addVertex(int x, int y)
	{
		if (!dragAnnotation(x, y))
			return;
		Point pt = new Point(x - m_Offset.x, y - m_Offset.y);
		unZoomPoint(pt);
		m_NewAnnotation.addVertex(pt.x, pt.y);
	}

	public int getVertexCount()
	{
		if (m_NewAnnotation == null || !m_NewAnnotation.canHaveVertices())
			return -1;

		LinkedList<AnnotationVertex> vertices = m_NewAnnotation.getVertices();
		if (vertices == null)
			return -1;

		return vertices.size();
	}

	/**
	 * Convert screen point to image point based on image resolution and image position in window
	 * @param x input point screen x
	 * @param y input point screen y
	 * @return output image point
	 */
	public Point convertToImagePoint(int x, int y)
	{
		Point pt = new Point(x - m_Offset.x, y - m_Offset.y);
		unZoomPoint(pt);
		return pt;
	}
	
	public int getPixelValueAt(int x, int y)
		{
		// -1 is returned when there is no image or the point lies outside it.
		int pixVal = -1;

		if (m_CDImage == null)
			return pixVal;

		BufferedImage img = m_CDImage.getProcessedImage();
		if (img == null)
			img = m_CDImage.getOrigImage();
		if (img == null)
			return pixVal;

		int w = img.getWidth();
		int h = img.getHeight();
		boolean xInside = x >= 0 && x < w;
		boolean yInside = y >= 0 && y < h;

		if (xInside && yInside)
			{
			int type = img.getType();
			// Row-major offset into the raw buffer, for example x=10, y=2 in a 512 px wide image
			// gives 2*512+10 = 1034.
			int offset = y * w + x;
			if (type == BufferedImage.TYPE_BYTE_GRAY)
				{
				byte[] data8 = ImageTools.getArray8(img);
				if (offset >= 0 && offset < data8.length)
					pixVal = 0xFF & (int) data8[offset];
				}
			else if (type == BufferedImage.TYPE_USHORT_GRAY)
				{
				short[] data16 = ImageTools.getArray16(img);
				if (offset >= 0 && offset < data16.length)
					pixVal = 0xFFFF & (int) data16[offset];
				}
			else
				pixVal = img.getRGB(x, y);
			}

		return pixVal;
		}

	public boolean finishAnnotation(int x, int y)
	{
		return finishAnnotation(x, y, false);
	}

	/**
	 * Finish annotation drawing. Can be called instead of first (!!!) dragAnnotation() when "both pivot and 2nd point
	 * are same". If is annotation polyline - this call is add 2nd point. If annotation can have just 2 points (line or
	 * angle annotation) - this call is add
	 * 2nd point.
	 * @param x
	 * @param y
	 * @param shiftDown - if is shift key pressed. It is used to make annotation area square on some objects (look dragAnnotation)
	 * @return
	 */
	public boolean finishAnnotation(int x, int y, boolean shiftDown)
	{
		if (!dragAnnotation(x, y, shiftDown))
			return false;

		// Polyline annotations with fewer than two vertices after finishing are discarded, and
		// nothing is added.
		if (m_NewAnnotation.canHaveVertices())
		{
			m_NewAnnotation.finishPolyline(); //Finish work
			int cnt = getVertexCount();

			if (cnt < 2)
			{
				m_NewAnnotation = null;
				return false;
			}
		}
		
		// Only one crop region (type 51) may exist. Earlier ones are removed and the new
		// annotation takes over their annotation ID.
		if (m_NewAnnotation.getType() == 51)
			removeCropRegion();

		//make ROI dimensions to positive values (not "from-to")
		if (m_NewAnnotation.getType() == 9 || 
			m_NewAnnotation.getType() == 8)
			{
			Point pt1=new Point();
			m_NewAnnotation.getPoint1(pt1,1.0);
			Point pt2=new Point();
			m_NewAnnotation.getPoint2(pt2,1.0);
			int xmin=Math.min(pt1.x, pt2.x);
			pt2.x=Math.max(pt1.x, pt2.x);
			pt1.x=xmin;
			
			int ymin=Math.min(pt1.y, pt2.y);
			pt2.y=Math.max(pt1.y, pt2.y);
			pt1.y=ymin;
			
			m_NewAnnotation.setPoint1(pt1.x, pt1.y);
			m_NewAnnotation.setPoint2(pt2.x, pt2.y);
			}

		CImage cimage = m_CDImage.getCImage();
		// The finished annotation is added as selected, and the working reference is cleared so
		// later drags cannot change it.
		m_NewAnnotation.setSelected(true);
		cimage.addAnnotation(m_NewAnnotation);
		m_NewAnnotation = null;

		return true;
	}

	/**
	 * Return to the calibration length from the current annotation. Only valid for a new line annotation
	 * 
	 * @return
	 */
	public double getCalibrationLenght()
	{
		if (m_NewAnnotation == null || m_NewAnnotation.getType() != 50)
			return -1.;

		return m_NewAnnotation.calcUncalibratedLength();
	}

	public void resetAnnotation()
	{
		m_NewAnnotation = null;
	}

	public boolean addTextAnnotation(int x, int y, String text)
	{
		boolean result = false;

		if (m_CDImage != null && pointInImage(x, y))
		{
			createNewAnnotation(11);

			Point pt = new Point(x - m_Offset.x, y - m_Offset.y);
			unZoomPoint(pt);
			m_NewAnnotation.setPoint1(pt.x, pt.y);
			m_NewAnnotation.setText(text);

			CImage cimage = m_CDImage.getCImage();
			cimage.addAnnotation(m_NewAnnotation);
			m_NewAnnotation = null;

			result = true;
		}
		return result;
	}

	/**
	 * Add a horizontal line annotation
	 * 
	 * @param y
	 *            coordinate in screen pixel.
	 */
	public void addHorizLineAnnotation(int y)
	{
		createNewAnnotation(1);

		// The x of 0 is ignored; the line always runs from x=1 to the last column of the image.
		Point pt = new Point(0, y - m_Offset.y);
		unZoomPoint(pt);
		m_NewAnnotation.setPoint1(1, pt.y);
		m_NewAnnotation.setPoint2(m_CDImage.getImage().getWidth() - 1, pt.y);

		CImage cimage = m_CDImage.getCImage();
		cimage.addAnnotation(m_NewAnnotation);
		m_NewAnnotation = null;
	}

	/**
	 * Add a vertical line annotation
	 * 
	 * @param x
	 *            coordinate in screen pixels
	 */
	public void addVertLineAnnotation(int x)
	{
		createNewAnnotation(1);

		Point pt = new Point(x - m_Offset.x, 0);
		unZoomPoint(pt);
		m_NewAnnotation.setPoint1(pt.x, 1);
		m_NewAnnotation.setPoint2(pt.x, m_CDImage.getImage().getHeight() - 1);

		CImage cimage = m_CDImage.getCImage();
		cimage.addAnnotation(m_NewAnnotation);
		m_NewAnnotation = null;
	}

	/**
	 * Add a vertical line annotation
	 * @param x coordinate in screen pixels
	 * @param color annotation color
	 * @return new added annotation
	 */
	public CAnnotation addVertLineAnnotation(int x, Color color)
		{
		createNewAnnotation(1);

		Point pt = new Point(x - m_Offset.x, 0);
		unZoomPoint(pt);
		m_NewAnnotation.setColor(color);
		
		m_NewAnnotation.setPoint1(pt.x, 1);
		m_NewAnnotation.setPoint2(pt.x, m_CDImage.getImage().getHeight() - 1);

		CImage cimage = m_CDImage.getCImage();
		cimage.addAnnotation(m_NewAnnotation);
		CAnnotation ann = m_NewAnnotation;
		m_NewAnnotation = null;
		return ann;
		}

	/**
	 * Select an annotation nearest to the point (x,y). The selection state is toggled
	 * 
	 * @param x
	 * @param y
	 * @param selectedOnly
	 *            - if true, select annotation only if is currently selected (nothing happen if annotation is not
	 *            selected)
	 * @return the annotation nearest to the point. Null if no annotation found
	 */
	public CAnnotation selectAnnotation(int x, int y, boolean selectedOnly)
	{
		if (m_CDImage == null)
			return null;

		Point pt = new Point(x - m_Offset.x, y - m_Offset.y);
		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();

		CAnnotation nearest = null;
		double minDist = -1;
		if (cannotations != null)
			{
			for (CAnnotation cann : cannotations)
				{
				// Measurement labels are hit-tested before their parent and at the same time, so
				// the closest one wins. Labels are checked even when the parent itself is skipped
				// by status or selection.
				LinkedList<CAnnotation> labels = cann.getMeasurementTextAnnotations();
				if (labels != null && labels.size() > 0)
					{
					for (CAnnotation label : labels)
						{
						if (label.getStatus() != 1)
							continue;

						if (selectedOnly && !label.isSelected())
							continue;
						double dist = label.getDistIfHit(pt.x, pt.y);
						// A distance of zero or less means no hit.
						if (dist > 0 && (minDist < 0 || dist < minDist))
							{
							minDist = dist;
							nearest = label;
							}
						}
					}
				if (cann.getStatus() != 1)
					continue;

				if (selectedOnly && !cann.isSelected())
					continue;

				double dist = cann.getDistIfHit(pt.x, pt.y);
				if (dist > 0 && (minDist < 0 || dist < minDist))
					{
					minDist = dist;
					nearest = cann;
					}
				}
			}
		// Selection toggles only on a normal click, and child annotations then follow the
		// selection.
		if (nearest != null && !selectedOnly)
			{
			nearest.setSelected(!nearest.isSelected());
			nearest.selectChildAnnotations(cannotations);
			}

		return nearest;
	}

	/**
	 * Move an annotation. Contrain the annotation to the current image size.
	 * 
	 * @param cannotation
	 * @param selectedVertex
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	public void moveAnnotation(CAnnotation cannotation, AnnotationVertex selectedVertex, int x1, int y1, int x2, int y2)
	{
		//Adjust for the current offset
		x1 -= m_Offset.x;
		y1 -= m_Offset.y;
		x2 -= m_Offset.x;
		y2 -= m_Offset.y;

		//Calculate the image space size on the display
		int maxX = m_Bounds.width - 2 * m_Offset.x - 1;
		int maxY = m_Bounds.height - 2 * m_Offset.y - 1;

		if (m_ScaledImage != null)
		{
			maxX = m_ScaledImage.getWidth() - 1;
			maxY = m_ScaledImage.getHeight() - 1;
		}

		// When a vertex is dragged, for polylines and for text, each endpoint is clamped to the
		// scaled image on its own.
		if (selectedVertex != null || cannotation.canHaveVertices() || cannotation.getType() == 11)
		{
			//Don't let any x,y coord. move outside of the screen size
			if (x1 < 0)
				x1 = 0;
			if (y1 < 0)
				y1 = 0;

			if (x2 < 0)
				x2 = 0;
			if (y2 < 0)
				y2 = 0;

			if (x1 > maxX)
				x1 = maxX;
			if (y1 > maxY)
				y1 = maxY;

			if (x2 > maxX)
				x2 = maxX;
			if (y2 > maxY)
				y2 = maxY;
		}
		else
		{
			//limit the entire move operation to stay in the image when no vertex was selected

			Annotation annotation = cannotation.getAnnotation();
			double zoom = getZoomFactor();
			if (x2 - x1 + zoom * annotation.getX1() < 0.0)
				x2 = x1 - (int) (zoom * annotation.getX1());
			if (y2 - y1 + zoom * annotation.getY1() < 0.0)
				y2 = y1 - (int) (zoom * annotation.getY1());

			if (x2 - x1 + zoom * annotation.getX2() < 0.0)
				x2 = x1 - (int) (zoom * annotation.getX2());
			if (y2 - y1 + zoom * annotation.getY2() < 0.0)
				y2 = y1 - (int) (zoom * annotation.getY2());

			if (x2 - x1 + zoom * annotation.getX2() > maxX)
				x2 = maxX + x1 - (int) (zoom * annotation.getX2()) - 1;
			if (y2 - y1 + zoom * annotation.getY2() > maxY)
				y2 = maxY + y1 - (int) (zoom * annotation.getY2()) - 1;

			if (x2 - x1 + zoom * annotation.getX1() > maxX)
				x2 = maxX + x1 - (int) (zoom * annotation.getX1()) - 1;
			if (y2 - y1 + zoom * annotation.getY1() > maxY)
				y2 = maxY + y1 - (int) (zoom * annotation.getY1()) - 1;
		}

		//convert screen points (pixels) to image points (pixels)
		Point pt1 = new Point(x1, y1);
		Point pt2 = new Point(x2, y2);
		unZoomPoint(pt1);
		unZoomPoint(pt2);

		//Calculate a move position
		Point delta = new Point(pt2.x - pt1.x, pt2.y - pt1.y);
		cannotation.move(delta.x, delta.y, selectedVertex);
	}

	/**
	 * Deselect all annotations in the attached image, except annotations type=type
	 * 
	 * @param type
	 *            - annotation type
	 */
	public void deselectAnnotationsWithException(int type)
	{
		if (m_CDImage == null)
			return;

		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();

		if (cannotations != null)
		{
			for (CAnnotation cann : cannotations)
			{
				if (cann.getType() != type)
					cann.setSelected(false);
			}
		}
	}

	/**
	 * Deselect all annotations for the specified type in the attached image.
	 */
	public void deselectAnnotations(int type)
	{
		if (m_CDImage == null)
			return;

		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();

		if (cannotations != null)
		{
			for (CAnnotation cann : cannotations)
			{
				if (cann.getType() == type)
					cann.setSelected(false);
			}
		}
	}

	/**
	 * Deselect all annotations in the attached image.
	 */
	public void deselectAnnotations()
	{
		if (m_CDImage == null)
			return;

		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();

		if (cannotations != null)
		{
			for (CAnnotation cann : cannotations)
				cann.setSelected(false);
		}
	}

	private void getTopmostImage()
		{
		if (m_CTemplateImage != null)
			{
			CStudyImage cstudyImage = m_CTemplateImage.getTopmostStudyImage();
			if (cstudyImage != null)
				m_CDImage = cstudyImage.getCDecodedImage();
			}
		}

	private void initFonts(Graphics g)
	{
		// Custom fonts are applied only when both configured sizes are at least 10; the flag is
		// set anyway, so settings are read only once.
		int annotationFontSize = RxSettings.getGN(203, -1);
		int measurementFontSize = RxSettings.getGN(204, -1);

		if (annotationFontSize >= 10 && measurementFontSize >= 10)
		{
			m_AnnotationFont = new Font("annotationFont", Font.PLAIN, annotationFontSize);
			m_MeasurementFont = new Font("measurementFont", Font.PLAIN, measurementFontSize);
		}

		m_FontsInitialized = true;
	}

	/** Paint the whole image */
	public void paintImage(Graphics2D g2, Rectangle rect, boolean changefont)
	{
		paintImage(g2, rect, changefont, false);
	}

	/**
	 * Paint the display image into the specified Graphics2D
	 * 
	 * @param g2
	 * @param rect
	 * 			- if set, only part of image is painted. Zoom is not applied to this rectangle!
	 */
	public void paintImage(Graphics2D g2, Rectangle rect, boolean changefont, boolean skipTransform)
	{
		boolean intra = false;
		boolean isdr = false;
		boolean cropped = false; //Is image scheduled to crop
		double scale = getZoomFactor();
		
		if (m_ParentComponent != null)
		{
			m_ParentComponent.getBounds(m_Bounds);
			m_ParentComponent.getParent();
		}

		if (m_CDImage == null && m_CTemplateImage != null)
			getTopmostImage();

		if (changefont)
			g2.setFont(RomexisLookAndFeel.getFont());

		if (m_CDImage == null)
		{
			if (m_CTemplateImage != null && !isdr)
				paintTemplateImage(g2, false);
			return;
		}

		if (changefont && !m_FontsInitialized)
			initFonts(g2);

		boolean readOnly = true;
		// intra is always false here, so the 11 px adjustments tied to it never take effect.
		if (intra)
			m_Bounds.height -= 11;
		
		if (m_ScreenImage == null)
			{
			try
				{
				makeScaledImage(readOnly);
				} 
			catch (Exception ex)
				{
				ex.printStackTrace(System.out);
				}
			}

		if (m_ScreenImage == null)
		{
			System.out.println("ImageView:paintImage:could not create m_ScreenImage");
			return;
		}

		// Offsets are clamped before alignment. On an axis where the image is smaller than the
		// view, alignment then overrides the clamped value.
		checkOffset();

		//Align the image if it's smaller than the panel
		double delta = m_Bounds.width - m_ScreenImage.getWidth();
		if (delta > 0.0)
		{
			if (m_AlignmentX == 1)
				m_Offset.x = 0;
			else if (m_AlignmentX == 2)
				m_Offset.x = (int) delta;
			else
				m_Offset.x = (int) (delta / 2.0);
		}

		delta = m_Bounds.height - m_ScreenImage.getHeight();
		if (delta > 0.0)
		{
			if (m_AlignmentY == 1)
				m_Offset.y = 0;
			else if (m_AlignmentY == 2)
				m_Offset.y = (int) delta;
			else
				m_Offset.y = (int) (delta / 2.0);
		}

		//Save the original transform
		AffineTransform saveAT = g2.getTransform();

		if (intra)
			m_Offset.y += 11;

		// The selection background reaches 3 px above the image (14 px when the date is shown) and
		// 4 px below (8 px with the date), across the whole view width.
		if (isSelected() && m_PaintSelection)
			{
			g2.setColor(m_ParentComponent.getBackground().brighter());
			int selyy = 4;
			int sely = -3; //up gap
			if (m_PaintImageDate)
				{ //adjust selection rect height & y, if date text is drawed
				sely -= 11; //date "label" y coord
				selyy += 4;
				}
			g2.fillRect(0, m_Offset.y + sely, m_Bounds.width, m_ScaledImage.getHeight() - sely + selyy);
			}

		if (!skipTransform)
			{
			//Translate the image by the current offset
			m_AtxTrans.setToTranslation(m_Offset.x, m_Offset.y);
			g2.transform(m_AtxTrans);
			}
		
		//Render the scaled image
		BufferedImage bi = m_ScreenImage;
		if (bi != null && m_Bounds != null)
		{
			int biw = bi.getWidth();
			int bih = bi.getHeight();

			// With a rectangle given, its image coordinates are scaled to screen pixels with the
			// zoom factor. The cropped image is drawn at the origin, and annotations are shifted
			// back by the same amount below.
			if (rect != null && getImageScale()!=0.0)
				{
				bi = m_ScreenImage.getSubimage((int)(scale*rect.x), (int)(scale*rect.y), (int)(scale*rect.width), (int)(scale*rect.height));
				g2.drawImage(bi, 0, 0, null);
				cropped = true;
				}
			else
				g2.drawImage(bi, 0, 0, null);

			int w = Math.min(m_Bounds.width, biw);
			int h = Math.min(m_Bounds.height, bih);

			if (isSelected() && m_PaintSelection)
			{

				//draw rect around selected image
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
									RenderingHints.VALUE_ANTIALIAS_ON);

				g2.setColor(COLOR_SELECTION);
				Stroke old = g2.getStroke();
				g2.setStroke(new BasicStroke(3));

				Point pt = new Point(0, 0);
				//border line begins center of stroke. Set it 1 pixel more right.
				//paint round rect with 2 pixels thicker, so top corner is not empty
				g2.drawRoundRect(pt.x - 1, pt.y, w + 1, h, 5, 5);

				if (m_PaintImageDate)
					{
					//Write image date text from single image view mode
					Font oldfont = g2.getFont();
					g2.setFont(m_IntraNavigatorPanelFont);
					FontMetrics fm=g2.getFontMetrics();
					if (m_nTextHeight < 0)
						{
						int desc = fm.getDescent();
						m_nTextHeight = fm.getHeight() - desc;
						}
					String strDate=m_CDImage.getImageDateTime();
					Rectangle2D r2d = fm.getStringBounds(strDate, g2);
					int dw = (int) r2d.getWidth();
					int dh = (int) r2d.getHeight();
					g2.drawRoundRect(pt.x - 1, pt.y - dh, dw + 3, dh, 5, 5);
					
					g2.setFont(oldfont);
					g2.fillRect(pt.x - 1, pt.y - dh +2, dw + 3, dh -2);
					}
				else
					g2.setStroke(old);
				}

			if (!m_IsPrinting)
				{

				int y = 0;
				// The shared static background colour is switched to the selection colour only
				// while the date and evaluation labels are painted, then reset to white.
				if (isSelected() && m_PaintSelection)
					COLOR_TEXT_BG = COLOR_SELECTION;
				if (m_PaintImageDate)
					{
					String dateTime = m_CDImage.getCImage().getImageDateTime();
					Rectangle2D r2d = paintString(g2, dateTime, 0, y - 11, false, true);
					y += r2d.getHeight();

					String evText = m_CDImage.getEvaluationText();
					if (evText != null)
						paintString(g2, evText, 0, y - 11, false, true);
					}
				else if (m_CTemplateImage != null)
					{
					String evText = m_CDImage.getEvaluationText();
					if (evText != null)
						paintString(g2, evText, 0, y, false, true);
					}
				if (isSelected() && m_PaintSelection)
					COLOR_TEXT_BG = java.awt.Color.WHITE;

				//Number of layers written to the bottom left corner
				int xpos = 0;
				// The layer count goes at the bottom-left of the visible part, moved by a negative
				// offset so it stays on screen for a scrolled image.
				int ypos = h - g2.getFontMetrics().getHeight();
				
				//erase offset, to get edge of screen
				//(problems with text drawing on small images which not occupy entire screen)
				if(m_Offset!=null)
					{
					if (m_Offset.x<0)
						xpos-=m_Offset.x;
					if (m_Offset.y<0)
						ypos-=m_Offset.y;
					}
				paintNumImages(g2, xpos, ypos);
				}

			if (m_ShowAnnotations)
				{
				if(cropped)
					g2.translate(-(int)(scale*rect.x), -(int)(scale*rect.y));
				paintAnnotations(g2, changefont);
				paintImplants(g2);
				if(cropped)
					g2.translate((int)(scale*rect.x), (int)(scale*rect.y));
				}
			if (m_ImplantShape != null)
				{
				g2.setColor(Color.RED);
				g2.draw(m_ImplantShape);
				}

			if (intra)
				m_Bounds.height += 11;

			// The transform saved before translating is restored, so callers get their graphics
			// state back.
			g2.setTransform(saveAT);
		}
		}

	public void paintMagnifiedSubImage(Graphics g, int x, int y, int destSize)
	{
		if (m_ScreenImage == null)
			return;

		//Destination coordinates
		int size_2 = destSize / 2;
		int dx1 = x - size_2;
		int dy1 = y - size_2;
		int dx2 = x + size_2;
		int dy2 = y + size_2;

		//Source coordinates
		size_2 /= 2;
		int src_x = x - m_Offset.x;
		int src_y = y - m_Offset.y;
		int sx1 = src_x - size_2;
		int sy1 = src_y - size_2;
		int sx2 = src_x + size_2;
		int sy2 = src_y + size_2;

		g.drawImage(m_ScreenImage, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
	}

	private void paintNumImages(Graphics g, int x, int y)
	{
		int numberOfLayers = 1;

		// The count is painted only when a template holds more than one layer.
		if (m_CTemplateImage != null)
		{
			LinkedList<CStudyImage> cstudyImages = m_CTemplateImage.getCStudyImages();
			if (cstudyImages != null)
				numberOfLayers = cstudyImages.size();
		}

		if (numberOfLayers > 1)
			paintString(g, Integer.toString(numberOfLayers), x, y);
	}

	private Rectangle2D paintString(Graphics g, String text, int x, int y)
	{
		Rectangle2D r2d = paintString(g, text, x, y, false, false);
		return r2d;
	}

	private Rectangle2D paintString(Graphics g, String text, int x, int y, boolean selected)
	{
		Rectangle2D r2d = paintString(g, text, x, y, selected, false);
		return r2d;
	}

	private Rectangle2D paintString(Graphics g, String text, int x, int y, boolean selected, boolean small)
	{
		Rectangle2D r2d = paintString(g, text, x, y, selected, small, false);
		return r2d;
	}

	private Rectangle2D paintString(Graphics g, String text, int x, int y, boolean selected, boolean small, boolean anno)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());

		Font oldfont = g.getFont();

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		//Create Alpha Composite
		Composite oldcomposite = g2.getComposite();
		// The 50% alpha applies only to the background box of annotation labels; the composite is
		// restored before the text is drawn, so the text stays opaque.
		float alpha = 0.5f;
		int type = AlphaComposite.SRC_OVER;
		AlphaComposite composite = AlphaComposite.getInstance(type, alpha);

		if (small)
			g.setFont(m_IntraNavigatorPanelFont);

		if (anno)
			g.setFont(oldfont.deriveFont(Font.BOLD));

		FontMetrics fm = g.getFontMetrics();
		int desc = fm.getDescent();
		int textHeight = fm.getHeight() - desc;
		Rectangle2D r2d = fm.getStringBounds(text, g);
		int w = (int) r2d.getWidth();
		int h = (int) r2d.getHeight();

		Color c = g.getColor();

		if (anno)
			g2.setComposite(composite);
			
		if (selected)
		{
			g.setColor(Color.BLUE);
			g.fillRect(x, y, w, h);
			g.setColor(Color.WHITE);
		}
		else if (m_CDImage.getImageType() == 5)
			{
				g.setColor(Color.BLACK);

				g.fillRect(x, y, w, h);

				g.setColor(Color.WHITE);
			}
		else
			{
			g.setColor(COLOR_TEXT_BG);
			g.fillRect(x, y, w, h);
			g.setColor(Color.BLACK);
			}
			
		g2.setComposite(oldcomposite);	
		// The baseline is shifted up by half the descent so the text sits inside the filled box of
		// height h.
		g.drawString(text, x, y + textHeight - desc / 2);

		g.setColor(c);

		// The returned rectangle is the painted box in current graphics coordinates, and it is
		// used for label hit tests.
		r2d.setRect(x, y, w, h);

		// Antialiasing is switched off on return whatever it was before; callers that need it set
		// it again.
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		g.setFont(oldfont);
		return r2d;
	}

	private void paintAnnotations(Graphics2D g2, boolean changefont)
	{
		if (m_CDImage == null || m_CDImage.getCImage() == null)
			return;
        
		//Turn on antialiasing
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();

		Color origColor = g2.getColor();
		g2.setColor(Color.RED);
		
		//stroke for ROI
		float dash[] = { 5.0f, 3.0f };
		final float dash_phase = 1.0f; 

		BasicStroke defaultStroke = (BasicStroke) g2.getStroke();

		Stroke selectionStroke = null;
		Stroke printingStroke = null;
		
		if (!m_IsPrinting && !m_IsBW)
			selectionStroke = new BasicStroke(2.0f); 
		else
			printingStroke = new BasicStroke(2.0f);

		if (cannotations != null)
		{
			for (CAnnotation cann : cannotations)
			{
			if (cann.getStatus() != 1)
				continue;
			// With the print crop shown, only crop annotations (type 51) are painted; otherwise
			// crop annotations are hidden.
			if (cann.getType() == 51 && !m_ShowPrintCrop)
				continue;
			if (m_ShowPrintCrop && cann.getType() != 51)
				continue;
		
			//hide ROI annotations in export mode
			if(cann.getType() == 9)
				if(m_IsInExportMode)
					continue;
			
			//Convert from hundredths of a millimetre to millimetres
			float annsize = ((float) cann.getAnnotation().getAnnotationSize()) / 100.0f;
			if (annsize < 0.1f)
				annsize = 0.1f;
			
			float ps = (float) getCImage().getCalibScale();
			if (ps < 0.00001)
				ps = (float) m_CDImage.getCImage().getDefaultPixelSize_mm();

			annsize /= ps; //Translate to a pixel with 1:1 scale
			annsize *= (float) m_ZoomFactor; //Translate to the current display zoom level

			if (!m_IsPrinting && !m_IsBW)
				{
				// A selected non-text annotation is drawn twice: first wider and in green as a
				// halo, then in its own colour on top. ROI (type 9) skips the halo and is painted
				// green.
				if (cann.isSelected())
					{
					g2.setColor(Color.GREEN);
					g2.setStroke(new BasicStroke(annsize + 2.0f));
					if (!cann.isText())
						{
						  if(cann.getType() != 9)
						  	paintAnnotation(g2, cann);

						Color colorAnn;
						if ((colorAnn=cann.getColor()) !=null)
							g2.setColor(colorAnn);
						else
							g2.setColor(Color.WHITE);
						g2.setStroke(new BasicStroke(annsize));
						  
						//ROI annotation is painted green
						if(cann.getType() == 9)
							g2.setColor(Color.GREEN);
						
						paintAnnotation(g2, cann);
						}
					}
				else
					{
					Color colorAnn;
					if ((colorAnn=cann.getColor()) !=null)
						g2.setColor(colorAnn);
					else
						g2.setColor(Color.WHITE);
					g2.setStroke(new BasicStroke(annsize));

					}
				}
			else
				{
				if (m_IsBW)
					g2.setColor(Color.WHITE);
				else
					{
					Color colorAnn;
					if ((colorAnn=cann.getColor()) !=null)
						g2.setColor(colorAnn);
					else
						g2.setColor(Color.WHITE);
					}
				g2.setStroke(new BasicStroke(annsize));
				}

			if (cann.isText())
				{
				if (m_MeasurementFont != null && m_AnnotationFont != null && changefont)
					{
					if (cann.isMeasurementText())
						g2.setFont(m_MeasurementFont);
					else
						g2.setFont(m_AnnotationFont);
					}

				paintTextAnnotation(g2, cann);
				}
			else
				{
				// Selected annotations were already painted above, so only unselected ones are
				// painted here.
				if (!cann.isSelected())
					paintAnnotation(g2, cann);
				}
			}
		}

		g2.setColor(Color.GREEN);
		g2.setStroke(defaultStroke);

		// The annotation still being drawn is painted last, with the stroke that was on the
		// graphics before painting started.
		if (m_NewAnnotation != null)
			paintAnnotation(g2, m_NewAnnotation);

		g2.setColor(origColor);

		if (!m_IsPrinting)
			{
			//Turn off antialiasing
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			}
	}

	private void paintAnnotation(Graphics2D g2, CAnnotation cannotation)
		{
		// paintAnnotation changes the colour and stroke but restores both at the end, because
		// paintAnnotations sets them per annotation before each call.
		boolean isLength = cannotation.getType() == 20;
		boolean isAngle = cannotation.getType() == 21;
		boolean isPrintCrop = cannotation.getType() == 51;
		boolean isROI = cannotation.getType() == 9;

		// Shapes are rebuilt on every paint, using the current zoom and calibration.
		cannotation.resetShapes();
		Shape[] shapes = cannotation.getShapes(m_ZoomFactor, getCImage().getCalibScale());

		Color origColor = g2.getColor();
		Stroke origStroke = g2.getStroke();

		if (!m_IsPrinting)
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		if (isPrintCrop)
		{
			g2.setColor(Color.BLUE.brighter().brighter());
			float[] dash1 =
				{
					5.0f };
			java.awt.BasicStroke bs =
				new java.awt.BasicStroke(1.0f, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_ROUND, 10.0f, dash1, 0.0f);
			g2.setStroke(bs);

			int x = cannotation.getMinX(m_ZoomFactor);
			int y = cannotation.getMinY(m_ZoomFactor);

			Font oldfont = g2.getFont();
			g2.setFont(m_PrintCropFont);
			g2.getFontMetrics();
			g2.drawString("Crop Region", x, y-6);
			g2.setFont(oldfont);
		}
		
		else if(isROI)
			{
			float[] dash1 =
				{
				2.0f };
			
				java.awt.BasicStroke bs =
					new java.awt.BasicStroke(1.0f, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_ROUND, 4.0f, dash1, 0.0f);
				g2.setStroke(bs);
			}

		if (shapes != null)
		{
			for (int n = 0; n < shapes.length; n++)
			{
				if (shapes[n] != null)
					{
					// Polygons are filled and other shapes are outlined.
					if (shapes[n] instanceof Polygon)
						g2.fill(shapes[n]);
					else
						g2.draw(shapes[n]);
					}
			}
			
			if (isLength || isAngle)
			{ //alternate text color
				// Reference comparison: the label colour is red only when the colour passed in is
				// the Color.GREEN constant itself.
				if (origColor == Color.GREEN)
					g2.setColor(Color.RED);
				else
					g2.setColor(Color.GREEN);
			}
		}

		//Draw handles on selected annotations
		if (cannotation.isSelected())
		{
			LinkedList<Shape> vertexRects = cannotation.getVertexRects();
			if (vertexRects != null)
			{
				Stroke old=g2.getStroke();
				// Handles are drawn as a 2 px black outline and then a 1 px red line on top, so
				// they show on both light and dark images.
				g2.setStroke(new BasicStroke((float) 2));
				
				g2.setColor(Color.BLACK);
				for (Shape shape : vertexRects)
				{
					if (shape != null)
						g2.draw(shape);
				}
				
				g2.setStroke(new BasicStroke((float) 1));
				g2.setColor(Color.RED);
				for (Shape shape : vertexRects)
				{
					if (shape != null)
						g2.draw(shape);
				}
				g2.setStroke(old);
			}
		}

		//For length and angle annotations, also paint the text 
		if (isLength || isAngle)
		{
			LinkedList<CAnnotation> cannotations = cannotation.getMeasurementTextAnnotations();

			if (cannotations != null)
			{
				for (CAnnotation cann : cannotations)
					paintTextAnnotation(g2, cann);
			}
		}

		g2.setColor(origColor);
		g2.setStroke(origStroke);
	}

	private void paintTextAnnotation(Graphics2D g2, CAnnotation cannotation)
	{
		if (!m_ShowMeasurements && cannotation.getType() == 12)
			return;

		int x = cannotation.getX1(m_ZoomFactor);
		int y = cannotation.getY1(m_ZoomFactor);
		String text = cannotation.getText();

		Rectangle2D r2d = paintString(g2, text, x, y, cannotation.isSelected(), false, true);
		cannotation.setTextRect(r2d);
	}

	/**
	 *  Paint patient name and date on template image
	 * @param g2
	 * @param viewHeight
	 * @param cpatient
	 */
	public void paintPatientInfo(Graphics2D g2, int viewHeight, CPatient cpatient)
	{
		int nameDisplayOrder = RxSettings.getGN(51, 0);
		String name = cpatient.getName(nameDisplayOrder);

		int textHeight = 10;
		FontMetrics fm = g2.getFontMetrics();
		if (fm != null)
			textHeight = fm.getHeight();

		String birthDate = cpatient.getBirthDate();

		int x = textHeight;
		int y = viewHeight - 2 * textHeight;

		if (birthDate != null)
			y -= textHeight;

		paintString(g2, name, x, y);

		if (birthDate != null && birthDate.length() > 0)
		{
			y += textHeight;
			paintString(g2, birthDate, x, y);
		}

		int date = m_CDImage.getImageInfo().getImageDate();
		if (date > 0)
		{
			String sdate = RxTimeTools.formatDate(date);
			y += textHeight;
			paintString(g2, sdate, x, y);
		}
	}

	private void paintImplants(Graphics2D g2)
	{
		if (m_Implants.size() < 1)
			return;
		
		// The plan overlay buffer is reused and cleared when it matches the screen image size;
		// otherwise a new transparent ARGB buffer is made.
		if(m_PlanImage!=null && m_PlanImage.getWidth()==m_ScreenImage.getWidth() && m_PlanImage.getHeight()==m_ScreenImage.getHeight())
			{
			int[] data=((DataBufferInt) m_PlanImage.getRaster().getDataBuffer()).getData(); 
			Arrays.fill(data, 0);
			}
		else
			m_PlanImage=new BufferedImage(m_ScreenImage.getWidth(), m_ScreenImage.getHeight(), BufferedImage.TYPE_INT_ARGB); 
		
		for (ImplantShape2D implant : m_Implants)
			implant.drawOnImage(m_PlanImage, false, true, m_ZoomFactor, true);
		// Drawing goes through a copy of the graphics, so state set while drawing the overlay does
		// not leak to the caller.
		g2.create().drawImage(m_PlanImage, 0, 0, null);
	}

	private String getLabel(CTemplateImage ctimage)
	{
		int nImageType = ctimage.getTemplateImage().getImageType();

		if (nImageType == 3)
			return RxText.L_INTRA;
		if (nImageType == 1)
			return RxText.L_PANORAMIC;
		if (nImageType == 2)
			return RxText.L_CEPHALOMETRIC;
		if (nImageType == 4)
			return RxText.L_PHOTO;
		if (nImageType == 5)
			return RxText.L_CBCT;
		else if (nImageType == 7)
			return " ";
		return "Undefined";
	}

	private void paintTemplateImage(Graphics2D g2, boolean bThumbnail)
	{
		if (m_CTemplateImage.isVoid())
			return;

		TemplateImage templateImage = m_CTemplateImage.getTemplateImage();

		int expOrder = templateImage.getExposureOrder();
		int orientation = templateImage.getOrientation();

		m_AlignmentX = templateImage.getAlignmentX();
		m_AlignmentY = templateImage.getAlignmentY();

		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		FontMetrics fontMetrics = g2.getFontMetrics();

		double width = m_CTemplateImage.getWidth();
		double height = m_CTemplateImage.getHeight();

		// A template slot is shrunk by a zoom below 1; otherwise, if it is larger than the view,
		// it is fitted into the view keeping its aspect ratio.
		if (m_ZoomFactor > 0.0 && m_ZoomFactor < 1.0)
		{
			width = (int) (m_ZoomFactor * width);
			height = (int) (m_ZoomFactor * height);
		}
		else if (width > m_Bounds.width || height > m_Bounds.height)
		{
			double scaleX = (double) m_Bounds.width / width;
			double scaleY = (double) m_Bounds.height / height;
			double scale = Math.min(scaleX, scaleY);
			width = scale * width;
			height = scale * height;
		}

		double x = 0.0;
		double y = 0.0;
		if (m_AlignmentX == 1)
			x = 0.0;
		else if (m_AlignmentX == 2)
			x = m_Bounds.width - width;
		else
			x = (m_Bounds.width - width) / 2.0;

		if (m_AlignmentY == 1)
			y = 0.0;
		else if (m_AlignmentY == 2)
			y = m_Bounds.height - height;
		else
			y = (m_Bounds.height - height) / 2.0;

		// The slot is inset by one pixel on each side so the border fits inside the computed area.
		Rectangle rectImage = new Rectangle((int) x + 1, (int) y + 1, (int) width - 2, (int) height - 2);

		//Image colors
		Color cbackground = Color.GRAY;
		Color ctext = Color.WHITE;
		String label = getLabel(m_CTemplateImage);

		if (bThumbnail)
		{
			cbackground = Color.WHITE;
			ctext = Color.BLACK;
			if (expOrder > 0)
				label = Integer.toString(expOrder);
			else
				label = null;
		}

		g2.setColor(cbackground);
		g2.fillRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);

		if (label != null)
		{
			g2.setColor(ctext);
			int dx = fontMetrics.stringWidth(label) / 2;
			int tx = rectImage.x + rectImage.width / 2 - dx;
			int ty = rectImage.y + rectImage.height / 2;

			g2.drawString(label, tx, ty);

			//Add a second label for intraoral tooth mask
			if (!bThumbnail && templateImage.getImageType() == 3 &&
				templateImage.getToothMask() != 0)
			{
				// The second line under the label shows the quadrant string for a nonzero tooth
				// mask on an intraoral (type 3) slot.
				ToothMask tm = new ToothMask(templateImage.getToothMask());
				String qstr = tm.makeQuadString(RxSettings.getGN(100, 0));

				dx = fontMetrics.stringWidth(qstr) / 2;
				tx = rectImage.x + rectImage.width / 2 - dx;
				ty += fontMetrics.getHeight() - 2;

				g2.drawString(qstr, tx, ty);
			}
		}

		//If an exposure order is defined, paint it in the top left corner
		if (expOrder > 0 && !bThumbnail)
		{
			if (label == null)
				g2.setColor(ctext);
			String order = Integer.toString(expOrder);
			g2.drawString(order, rectImage.x + 4, rectImage.y + fontMetrics.getHeight());
		}

		if (!bThumbnail)
			paintOrientationMark(g2, fontMetrics, orientation, rectImage.x, rectImage.y, rectImage.width, rectImage.height);

		//Add a border (black or selected)
		if (isSelected() && m_PaintSelection)
		{
			g2.setColor(Color.BLUE);
			g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);

			rectImage.grow(-1, -1);

			g2.setColor(Color.BLUE);
			g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);

			if (!bThumbnail)
			{
				g2.setColor(Color.BLUE);
				rectImage.grow(-1, -1);
				g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
			}
		}
		else
		{
			g2.setColor(Color.BLACK);
			g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);

			if (!bThumbnail)
			{
				rectImage.grow(-2, -2);
				g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
			}
		}
	}

	private void paintOrientationMark(Graphics2D g2, FontMetrics fontMetrics, int orientation, int x, int y, int width, int height)
	{
		String tmp = "I";
		int sizeX = fontMetrics.stringWidth(tmp) + 2;
		int sizeY = fontMetrics.getHeight() + 2;

		int left, top, owidth, oheight;

		int nMidX = x + width / 2;
		int nMidY = y + height / 2;
		// The mark sits at the middle of one edge: right at 0, top at 90, left at 180 and bottom
		// at 270. Any other orientation draws no mark.
		switch (orientation)
		{
			case 0:
				left = (x + width) - sizeX;
				owidth = sizeX;
				top = nMidY - sizeY / 2;
				oheight = sizeY;
				break;
			case 90:
				left = nMidX - sizeY / 2;
				owidth = sizeY;
				top = y;
				oheight = sizeX;
				break;
			case 180:
				left = x;
				owidth = sizeX;
				top = nMidY - sizeY / 2;
				oheight = sizeY;
				break;
			case 270:
				left = nMidX - sizeY / 2;
				owidth = sizeY;
				top = y + height - sizeX;
				oheight = sizeX;
				break;
			default:
				return;
		}

		g2.setColor(Color.BLACK);
		g2.fillRect(left, top, owidth, oheight);
	}

	public void resetAnnotationShapes()
	{
		if (m_CDImage == null)
			return;

		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();

		if (cannotations != null)
		{
			//Reset shapes of all annotations for the currently attached image
			for (CAnnotation cann : cannotations)
				cann.resetShapes();
		}

		if (m_NewAnnotation != null)
			m_NewAnnotation.resetShapes();
	}

	public boolean pointInImage(int x, int y)
	{
		// Without a scaled image no point counts as inside, so annotations cannot be started
		// before the first paint.
		if (m_ScaledImage == null)
		{
			System.out.println("pointInImage - m_ScaledImage is null, ret false");
			return false;
		}

		// Bounds are checked only on an axis where the offset is positive, meaning the image is
		// smaller than the view there. A scrolled image, with offset 0 or less, accepts any
		// coordinate on that axis.
		if (m_Offset.x > 0 && (x < m_Offset.x || x > m_ScaledImage.getWidth() + m_Offset.x))
			return false;

		if (m_Offset.y > 0 && (y < m_Offset.y || y > m_ScaledImage.getHeight() + m_Offset.y))
			return false;

		return true;
	}

	/**
	 * The scroll minimum uses the truncated zoomed size, while makeScaledImage uses the rounded
	 * size, so the two can differ by one pixel.
	 */
	private void calcMinScrollPos()
	{
		if (m_CDImage == null || m_CDImage.getImage() == null)
			return;

		BufferedImage image = m_CDImage.getImage();

		int w = (int) ((double) image.getWidth() * m_ZoomFactor);
		int h = (int) ((double) image.getHeight() * m_ZoomFactor);

		m_ScrollMin.x = (m_Bounds.width - w);
		m_ScrollMin.y = (m_Bounds.height - h);
	}

	/**
	 * The order matters: the lower clamp is applied first and the upper clamp (0) wins. So an
	 * image smaller than the view, with a positive scroll minimum, ends at offset 0, and
	 * paintImage realigns it.
	 */
	private void checkOffset()
	{
		//Never let the offset go less than the minimum scroll position
		if (m_Offset.x < m_ScrollMin.x)
			m_Offset.x = m_ScrollMin.x;

		if (m_Offset.y < m_ScrollMin.y)
			m_Offset.y = m_ScrollMin.y;

		//Never let the offset be greater than 0
		if (m_Offset.x > 0)
			m_Offset.x = 0;

		if (m_Offset.y > 0)
			m_Offset.y = 0;
	}

	private boolean getNextZoomInFactor()
	{
		boolean found = false;

		// The table is ordered from largest to smallest, so zooming in scans from the end for the
		// first larger factor. At 2.0 nothing is found and the zoom is refused.
		for (int n = ZOOM_FACTORS.length - 1; n >= 0 && !found; n--)
		{
			if (ZOOM_FACTORS[n] > m_ZoomFactor)
			{
				m_ZoomFactor = ZOOM_FACTORS[n];
				found = true;
			}
		}
		return found;
	}

	private boolean getNextZoomOutFactor()
	{
		if (m_ScaledImage != null)
		{
			m_ScaledImage.getWidth();
			m_ScaledImage.getHeight();
		}

		boolean found = false;

		// Zooming out scans from the start for the first smaller factor. At 0.1 or below nothing
		// is found. A zoom between two entries, for example 0.33 after fit, snaps to the
		// neighbouring entry (0.35 in, 0.325 out).
		for (int n = 0; n < ZOOM_FACTORS.length && !found; n++)
		{
			if (ZOOM_FACTORS[n] < m_ZoomFactor)
			{
				m_ZoomFactor = ZOOM_FACTORS[n];
				found = true;
			}
		}

		return found;
	}

	private void calcZoomToFitFactor()
	{
		if (m_CDImage == null)
			return;

		BufferedImage image = m_CDImage.getImage();
		int w = image.getWidth();
		int h = image.getHeight();

		// Fit uses the smaller axis ratio, for example an 800x600 view and a 1600x800 image give
		// min(0.5, 0.75) = 0.5.
		double dScaleX = (double) m_Bounds.width / w;
		double dScaleY = (double) m_Bounds.height / h;
		m_ZoomFactor = Math.min(dScaleX, dScaleY);
	}

	private void calcZoomToFitWidthFactor()
	{
		if (m_CDImage == null)
			return;

		BufferedImage image = m_CDImage.getImage();
		int w = image.getWidth();
		int h = image.getHeight();

		//Don't zoom to fit, if smaller than component
		if (w < m_Bounds.getWidth() && h < m_Bounds.getHeight())
			m_ZoomFactor = 1.0;

		else
		{
			double dScaleX = (double) m_Bounds.width / w;
			m_ZoomFactor = dScaleX;
		}
	}

	/**
	 * Creates a scaled image
	 * 
	 * @param readOnly
	 */
	public void makeScaledImage(boolean readOnly)
	{
		if (m_CDImage == null)
			return;

		// With contrast optimization on, the display image is rebuilt around the last clicked
		// screen point before scaling. If no point was recorded, the previous display image is
		// kept.
		if (m_CDImage.isOptimizeContrast())
			{
			System.out.println("OptimizeContrast is ON");
			if (m_LastPointOptimizeContrast != null)
				{
				Point ptScreen = (Point) m_LastPointOptimizeContrast.clone();
				int bpp = m_CDImage.getBitsPerPixel();
				m_CDImage.setDisplayImage(Histogram.getOptimizeContrastImage(m_CDImage.getImage(), bpp, ptScreen));
				}
			else
				System.out.println("makeScaledImage: m_LastPointOptimizeContrast is null");
			}

		//Keep a local reference to the display image in case the decoded image changes meanwhile
		boolean localReadOnly = true;
		BufferedImage image = m_CDImage.getDisplayImage(localReadOnly);
		if (image == null)
			{
			System.out.println("ImageView:makeScaledImage:getDisplayImage() returned null");
			return;
			}

		int nBitsPerPixel = m_CDImage.getBitsPerPixel();
		int nNumBands = m_CDImage.getNumBands();

		if (m_ZoomToFit)
			calcZoomToFitFactor();

		if (m_ZoomToFitWidth)
			calcZoomToFitWidthFactor();

		// A zero or negative zoom would produce an empty or inverted image and a divide by zero in
		// unZoomPoint, so it is reset to 1.0.
		if (m_ZoomFactor <= 0.0)
			{
			System.out.println("ImageView:makeScaledImage:m_ZoomFactor is:" + m_ZoomFactor);
			m_ZoomFactor = 1.0;
			}

		// Scaled size is rounded to the nearest pixel, not truncated: a 1001 px wide image at zoom
		// 0.5 gives (int)(500.5 + 0.5) = 501.
		int width = (int) (image.getWidth() * m_ZoomFactor + 0.5);
		int height = (int) (image.getHeight() * m_ZoomFactor + 0.5);

		//The attached image may have been detached by another thread
		if (m_CDImage == null)
			{
			System.out.println("makeScaledImage: image is null! (Thread collision?)");
			return;
			}

		//If the image is to be pseudo-colored, then m_ScreenImage is an ARGB image.
		//If not pseudocolored, then just point to the same BufferedImage as m_ScaledImage.

		if (m_CDImage.isPseudoColored() &&
			(nBitsPerPixel == 16 || nBitsPerPixel == 8) &&
			nNumBands == 1 &&
			(m_ScreenImage == null || m_ScreenImage.getType() != BufferedImage.TYPE_INT_ARGB ||
			 m_ScreenImage.getWidth() != width || m_ScreenImage.getHeight() != height))
			{
			m_ScreenImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			}

		BufferedImage dst = null;
		int imageType = image.getType();

		//No scaling needed. Just reuse existing image.
		if (m_ZoomFactor == 1.0 && (readOnly || image != m_CDImage.getOrigImage()) && nBitsPerPixel == 16)
			{
			m_ScaledImage = image;
			m_AtxScale.setToIdentity();
			}
		else
			{
			m_AtxScale.setToScale(m_ZoomFactor, m_ZoomFactor);

			// Interpolation depends on the zoom. Above 1.0 and between 0.2 and 0.4 (exclusive) it
			// is bilinear. At or below 0.2 it is nearest neighbour. Otherwise it is bicubic, for
			// example at 0.5 or at 1.0 with non-16-bit data; the == 1.0 test in the last branch is
			// never reached because the first branch already takes 1.0.
			int type = AffineTransformOp.TYPE_BICUBIC;
			if (m_ZoomFactor > 1.0)
				type = AffineTransformOp.TYPE_BILINEAR;
			else if (m_ZoomFactor > 0.2 && m_ZoomFactor < 0.4)
				type = AffineTransformOp.TYPE_BILINEAR;
			else if (m_ZoomFactor <= 0.2 || m_ZoomFactor == 1.0)
				type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
				

			AffineTransformOp atop;
			atop = new AffineTransformOp(m_AtxScale, type);

			//Reuse the previous scaled image if it has the same type and size
			if (m_ScaledImage != null && m_ScaledImage.getType() == imageType && m_ScaledImage.getWidth() == width &&
				m_ScaledImage.getHeight() == height)
				dst = m_ScaledImage;
			else if (imageType > 0)
				dst = new BufferedImage(width, height, imageType);
			else
				dst = ImageTools.createCompatibleImage(image, width, height);

			m_ScaledImage = atop.filter(image, dst);
			}

		// Without pseudo-color the screen image is the very same object as the scaled image, so
		// changes to one show in the other.
		if (!m_CDImage.isPseudoColored())
			m_ScreenImage = m_ScaledImage;
		else
			{
			PseudoColors.getPseudoImage(m_ScaledImage, m_ScreenImage, m_CDImage.getCImage().getPseudoPoints(),
										m_CDImage.getCImage().getPseudoColors());
			}

		int w = m_ScreenImage.getWidth();
		int h = m_ScreenImage.getHeight();

		// The scroll minimum is the negative overflow of the screen image: a 1500 px image in a
		// 1000 px view gives -500, so offsets range from -500 to 0.
		m_ScrollMin.x = (m_Bounds.width - w);
		m_ScrollMin.y = (m_Bounds.height - h);
	}

	private void zoomPoint(Point pt)
	{
		pt.x = (int) (pt.x * m_ZoomFactor);
		pt.y = (int) (pt.y * m_ZoomFactor);
	}

	private void unZoomPoint(Point pt)
	{
		// Truncation toward zero: screen 5 at zoom 2.0 maps to image 2, so repeated conversions
		// can lose a pixel.
		pt.x = (int) (pt.x / m_ZoomFactor);
		pt.y = (int) (pt.y / m_ZoomFactor);
	}

	/**
	 * Screen point is converted to image point based on zoom factor and image position in window
	 * @param pt input/output point in pixels
	 */
	private void screenToImage(Point pt)
		{
		if (pt == null)
			return;

		pt.x -= m_Offset.x;
		pt.y -= m_Offset.y;

		pt.x = (int) (pt.x / m_ZoomFactor);
		pt.y = (int) (pt.y / m_ZoomFactor);
		}

	public void setScaledImage(BufferedImage image)
	{
		m_ScreenImage = image;
		m_ScaledImage = image;
	}

	public void updateScreenImage()
	{
		if (m_CDImage == null)
			return;

		//No image yet created
		if (m_ScaledImage == null || m_ScreenImage == null)
			return;

		//If pseudocolored, recalc BufferedImage with proper type. If the image wasn't previously pseudocolored, or if the wrong
		//type of image, then do a full makeScaledImage()

		if ((m_CDImage.isPseudoColored() && m_ScreenImage.getType() != BufferedImage.TYPE_INT_ARGB) ||
			(!m_CDImage.isPseudoColored() && m_ScreenImage.getType() != BufferedImage.TYPE_BYTE_GRAY &&
			 m_CDImage.getNumBands() == 1))
		{
			makeScaledImage(true);
		}

		if (m_CDImage.getCImage() != null && m_CDImage.isPseudoColored())
		{
			PseudoColors.getPseudoImage(m_ScaledImage, m_ScreenImage, m_CDImage.getCImage().getPseudoPoints(),
										m_CDImage.getCImage().getPseudoColors());
		}

		if (m_CDImage.isOptimizeContrast()) 
			{
			this.makeScaledImage(true);
			}

	}

	public void setShowPrintCrop(boolean value)
		{
		m_ShowPrintCrop = value;
		}

	public boolean getShowPrintCrop()
		{
		return m_ShowPrintCrop;
		}

	/**
	 * Return ROI annotation id for new ROI annotation. Each call returns the next lower (negative) ID
	 * @return
	 */
	public int getROI_ID()
		{
		// IDs are handed out as -1, -2, -3 and so on; negative values stay apart from positive
		// stored IDs.
		int retVal = m_ROIcounter;
		m_ROIcounter--;
		return retVal;
		}

	public void removeImplantCursorShape()
		{
		m_ImplantShape = null;
		}

	public void setImplantCursorShape(Point pnt, CImplantLib implant)
		{
		double pixelSize = m_CDImage.getCImage().getCalibScale();
		double w = implant.getDisplayDiameter() / pixelSize * m_ZoomFactor;
		double h = implant.getLength() / pixelSize * m_ZoomFactor;
		// The cursor rectangle is centred on the mouse horizontally and hangs down from it. Its
		// size is converted from millimetres to screen pixels through the calibration and the
		// zoom.
		m_ImplantShape = new Rectangle2D.Double(pnt.getX() - m_Offset.x - w / 2.0, pnt.getY() - m_Offset.y, w, h);
		}

	public void updateImplants(Vector<ImplantShape2D> implants)
		{
		m_Implants = implants;
		}

	public Vector<ImplantShape2D> getImplants()
		{
		return m_Implants;
		}

	/**
	 * Return the currently selected implant, or null if none is selected
	 * @return
	 */
	public CImplant getImplant()
		{
		if (m_AttachedImplant != null)
			return m_AttachedImplant.getImplant();
		return null;
		}

	/**
	 * Return true if concrete implant is selected. Selection is based by mouse hover and user click.
	 * Mouse hover sets implant as active (green color)
	 * @return
	 */
	public boolean implantSelected()
		{
		return m_AttachedImplant != null;
		}

	/**
	 * Select implant at mouse position. Move mouse away disables this selected implant and shape became red again. 
	 * Null is return if none implant has been selected.
	 * @param pnt current mouse position
	 */
	public CImplant selectImplant(Point pnt)
		{
		double scale = m_ZoomFactor;
		boolean hit = false;
		Point imgPnt = null;
		// Every implant is tested. The last one under the point becomes the attached one, and all
		// others are deactivated.
		for (ImplantShape2D implant : m_Implants)
			{
			//remove the view offset
			imgPnt = new Point(pnt.x - m_Offset.x, pnt.y - m_Offset.y);
			if (implant.contains(imgPnt, scale, 0))
				{
				m_AttachedImplant = implant;
				m_AttachedImplant.setActivated(true);
				hit = true;
				}
			else
				implant.setActivated(false);
			}
		if (hit)
			return m_AttachedImplant.getImplant();
		else
			{
			m_AttachedImplant = null;
			return null;
			}
		}

	/**
	 * Deletes all selected implants in attached image
	 * @return
	 */
	public boolean deleteActivatedImplants()
		{
		boolean deleted = false;
		for (ImplantShape2D implant : m_Implants)
			if (implant.isActivated())
				{
				m_CDImage.getCImage().deleteImplant(implant.getId());
				deleted = true;
				}
		m_AttachedImplant = null;
		return deleted;
		}

	/**
	 * Return if at least one implant is ready for delete
	 * @return
	 */
	public boolean activeImplants()
		{
		return m_AttachedImplant != null;
		}

	/**
	 * Move the selected implant to the mouse position. The point is converted to image coordinates in place.
	 * @param pnt
	 */
	public void moveImplant(Point pnt)
		{
		double scale = m_ZoomFactor;
		//convert to image coordinates
		pnt.x = (int) ((pnt.x - m_Offset.x) / scale + 0.5);
		pnt.y = (int) ((pnt.y - m_Offset.y) / scale + 0.5);
		if (m_AttachedImplant != null)
			m_AttachedImplant.move(pnt);
		}

	/**
	 * Return if at least one implants changed position in attached image (moving first implant point)
	 * @return
	 */
	public boolean implantEdited()
		{
		if (m_AttachedImplant != null && m_AttachedImplant.moved())
			return true;
		return false;
		}
	
	/**
	 * Set point of mouse where clicked before optimize contrast
	 * 
	 * @param p
	 *            Point in screen coordinates(not image coordinates)
	 */
	public void setOptimizeContrastLastPoint(Point p)
	{
		m_LastPointOptimizeContrast = p;
	}

	/**
	 * Get the Point where mouse was clicked before optimizing
	 * 
	 * @return
	 */
	public Point getOptimizeContrastLastPoint()
	{
		return m_LastPointOptimizeContrast;
	}

}
