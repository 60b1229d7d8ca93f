/*
 * Shows one decoded image scaled to fit the panel and centered inside its insets, optionally with
 * a selection outline, date and evaluation labels, and a stack icon. setImage and replaceImage
 * swap the image and drop the cached scaled bitmap, so the next paintComponent rebuilds it through
 * makeDisplayImage. In thumbnail mode that bitmap is cached on the image object itself instead of
 * in m_DisplayImage. paintComponent recomputes m_Offset on every paint, and getOffset hands out
 * that same Point so callers can find where the image was drawn. Anything thrown while painting is
 * caught and logged, and an out-of-memory error also raises a dialog the first time it happens.
 */
package belsatec.uikit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.ResBase;

import cyrerex.RomexisLookAndFeel;

import ralradex.types.RxSettings;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;

/**
 * Rx image panel
 */

public class RxSimpleImagePanel extends JPanel {

	/**
	 * The image being shown; while it is null, paintComponent draws only the background.
	 */
	protected CDecodedImage m_CDImage;
    /**
     * Scaled copy used in non-thumbnail mode, built lazily during paint and cleared when the image
     * changes so the next paint rebuilds it.
     */
    protected BufferedImage m_DisplayImage;
    private Color m_BackgroundColor;
    protected final Dimension m_PreviousSize = new Dimension(0, 0);
    private boolean m_bPaintDate;
    /**
     * In thumbnail mode the scaled bitmap is stored with setImageThumbnail on the CDecodedImage
     * rather than in m_DisplayImage.
     */
    protected boolean m_bThumbnail;
    private boolean m_bPaintSelection = false;
    /**
     * Static, so every panel shares it: once any panel has shown the out-of-memory dialog, no
     * panel shows it again.
     */
    private static volatile boolean m_OutofmemShown = false;
    
    private final static Color COLOR_SELECTED = new Color(196,207,230);
    private final static Color COLOR_TEXT = new Color(240,240,240);
    private final static Color COLOR_TEXT_BG = new Color(20,20,20);
    


	
	/**
	 * Top Left corner point, where image is painted.
	 */
	protected final Point
					m_Offset = new Point(0,0);

	/**
	 * When true, makeDisplayImage scales the original pixels from getOrigImage instead of
	 * getDisplayImage.
	 */
	protected boolean m_PaintOrigImage;
	
	/**
	 * Height of the date text, recalculated when the date is drawn.
	 */
	private int m_nTextHeight = -1;

	/**
	 * Image interpolation type passed to {@link ImageTools#scaleImage}.
	 */
	private int m_interpolationType = 2;
	
 
	/**
	 * bPaintDate turns on the date and evaluation labels; bThumbnail selects where the scaled
	 * bitmap is cached.
	 */
	public RxSimpleImagePanel(boolean bPaintDate, boolean bThumbnail){
		
		super(); 
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentX(0.0f); 
		setAlignmentY(0.0f); 
		// The background comes from a stored setting; setImage re-reads it from a different
		// setting depending on the image type.
		m_BackgroundColor = new Color(RxSettings.getGN(200, -13158596));
		setBackground(m_BackgroundColor);
		
		m_bPaintDate  = bPaintDate;
		m_bThumbnail  = bThumbnail;
	}
	
	/**
	 * The new type is used only the next time a bitmap is scaled, so a bitmap that is already
	 * cached keeps its old interpolation.
	 */
	public void setInterpolationType(int type) {
		m_interpolationType = type;
	}

	/**
	 * Affects painting only; the panel is not repainted here.
	 */
	public void setPaintSelection(boolean bPaintSelection) {
		m_bPaintSelection = bPaintSelection;
	}
 

	/**
	 * One will use this one instead of setImage, since it will clear up the prior cached thumbnail/image to force regeneration. 
	 * 
	 * @param image CDecodedImage
	 */
	public void replaceImage(CDecodedImage image) {
		// Both caches are cleared first because setImage keeps m_DisplayImage when the new image
		// has the same ID as the current one, which would otherwise leave a stale bitmap on
		// screen.
		m_DisplayImage = null;
		if(image != null)
			image.setImageThumbnail(null);
		setImage(image);
	}
	
	/**
	 * Only relevant when m_CDImage is set.
	 * This one will get the display image bitmap.
	 * @return BufferedImage
	 */
	 
	public BufferedImage getDisplayImage() {
		// Null before the first paint and after any image change until the next paint.
		return m_DisplayImage;
	}

	/**
	 * getOffset
	 * 
	 * @return Point
	 */
	public Point getOffset() {
		// The same Point that paintComponent overwrites, not a copy, so it always holds the
		// top-left of the most recent paint.
		return m_Offset;
	}
	
	/**
	 * setImage
	 * 
	 * @param image CDecodedImage
	 */
	public void setImage(CDecodedImage image) {
		// In non-thumbnail mode the cached bitmap is dropped only when switching to an image with
		// a different ID; a null image or any image in thumbnail mode always clears it.
		if(image != null && !m_bThumbnail) {
			if( m_CDImage != null && m_CDImage.getImageID() != image.getImageID()) { //change to other image
				m_DisplayImage = null;	
				
				// Images of type 4 take their background from a different setting than every other
				// type.
				if (image.getImageType()!=4) {
					m_BackgroundColor = new Color(RxSettings.getGN(200,-13158596));
					setBackground(m_BackgroundColor);
				}
				else {
					m_BackgroundColor = new Color(RxSettings.getGN(201,-13158596));
					setBackground(m_BackgroundColor);
				}
				
			}
		} else { //set or change to thumbnail image
			m_DisplayImage = null;
		}
		// The panel is not repainted here; the caller has to trigger that.
		m_CDImage = image;
	}

	/**
	 * getImageID
	 * 
	 * @return int
	 */
	public int getImageID() {
		// Returns -1 when no image is set.
		int nID = -1;
		if( m_CDImage != null ) {
			nID = m_CDImage.getImageID();
		}
		return nID;
	}
	
	public CDecodedImage getImage() {
		return m_CDImage;
	}
	
	/**
	 * paintComponent
	 * 
	 * @param g Graphics
	 */
	@Override
	public void paintComponent(Graphics g) {
		try {
			// Fills the background first, so everything drawn below sits on a freshly cleared
			// panel.
			super.paintComponent(g);
			
			if( m_CDImage == null || m_CDImage.getOrigImage() == null) {
				return;
			}
			
			BufferedImage displayImage = null;
			if(m_bThumbnail) {
				displayImage = m_CDImage.getImageThumbnail();
			} else {
				displayImage = m_DisplayImage;
			}
			// Only the width and height of the bounds are used from here on.
			Rectangle rect = this.getBounds();
			
			Insets insets = getImgInsets();
			// Height is reduced before the selection fill but width only after it, so the
			// highlight spans the full width plus 3 pixels. For example, a 100x80 panel with
			// 1-pixel insets fills 103x78 at y -2 and leaves a 98x78 image area.
			rect.height -= (insets.top + insets.bottom);
			if (m_bPaintSelection && m_CDImage.isSelected()) {
				g.setColor(m_BackgroundColor.brighter());
				g.fillRect(0, -2, rect.width + 3, rect.height);
			}
			rect.width -= (insets.left + insets.right);
			m_Offset.x = insets.left;
			// The image starts at the inner top-left, plus 3 extra pixels down.
			m_Offset.y = insets.top+3;

			int w = 0;
			int h = 0;

			if( displayImage != null ) {
				w = displayImage.getWidth();
				h = displayImage.getHeight();
			}
			
			if(m_PreviousSize.width == rect.width && m_PreviousSize.height != rect.height) { 
				//if only height has changed, vertical resize(expand) 
			}
			
            // Lazy build: the image is scaled to fit the area and stored in the cache for the
            // current mode. A null result means nothing more is drawn.
            if(displayImage == null) {
                displayImage = makeDisplayImage(rect.width, rect.height);
                if(displayImage == null) {
                    return;
                }
                if(m_bThumbnail) {
                	m_CDImage.setImageThumbnail(displayImage);
				} else {
					m_DisplayImage = displayImage;
				}
                w = displayImage.getWidth();
                h = displayImage.getHeight();
            }	
			// Centering uses half the spare space; an area 98 wide with an image 60 wide gives 19,
			// so x becomes 1+19=20. A negative value, where the image is larger than the area, is
			// ignored and the image stays anchored at the top-left.
			int nDelta = (rect.width - w)/2;
			if( nDelta > 0 ) {
				m_Offset.x += nDelta;
			}
			nDelta = (rect.height - h)/2;
			if( nDelta > 0 ) {
				m_Offset.y += nDelta;
			}
			
			g.drawImage(displayImage, m_Offset.x, m_Offset.y, this);
			
			
			// Draws a 3-pixel antialiased rounded outline around the image, starting one pixel to
			// its left.
			if (m_bPaintSelection && m_CDImage.isSelected()) { 
				g.setColor(COLOR_SELECTED);
				Graphics2D g2 = (Graphics2D)g;
				Stroke old = g2.getStroke();
				g2.setStroke(new BasicStroke(3f));
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				 
				Point pt = new Point(m_Offset.x, m_Offset.y);
				g2.drawRoundRect(pt.x-1, pt.y, w+1, h, 5,5);
				 
				if(m_bPaintDate) {
					String strDate = m_CDImage.getImageDateTime();
					// For images whose info carries a negative ID, the text comes from
					// getImageDate, padded with two spaces on each side, instead of
					// getImageDateTime.
					if( m_CDImage.getImageInfo().getImageID() < 0 ) { 
						strDate = "  "+m_CDImage.getImageInfo().getImageDate()+"  ";
					}
					Font oldfont = g.getFont();
					g.setFont(ImageView.m_IntraNavigatorPanelFont);
					FontMetrics fm = g.getFontMetrics();
					// The cached text height is the font height minus its descent.
					if( m_nTextHeight < 0 ) {
						int desc = fm.getDescent();
						m_nTextHeight = fm.getHeight() - desc;
					}
					Rectangle2D r2d = fm.getStringBounds(strDate, g);
					int dw = (int)r2d.getWidth();
					int dh = (int)r2d.getHeight();
					g2.drawRoundRect(pt.x-1, pt.y-dh , dw+3, dh, 5,5);
					g.setFont(oldfont);
					g.drawRect(pt.x-1, pt.y-2, 2, 2);
				} else {
					g2.setStroke(old);
				}
			}
			
			// The labels start 11 pixels above the image top; a fresh Point is passed because
			// drawDateAndEvaluation moves its y.
			drawDateAndEvaluation(g, new Point(m_Offset.x, m_Offset.y-11) );
		
			if(m_CDImage.getShowStackFigure()){
				// w and h are the drawn bitmap size, so the icon sits at the bitmap's
				// bottom-right.
				drawStackFigureOnImage((Graphics2D)g, m_Offset.x, m_Offset.y, w, h);
			}
		} catch( Throwable e ) {
			// Catching every Throwable stops one failed paint from escaping the paint call; only
			// an out-of-memory error gets the dialog.
			if( !m_OutofmemShown && e instanceof OutOfMemoryError ) {
				m_OutofmemShown = true;
				JOptionPane.showMessageDialog(null, 
						"<html>"+e.getClass().getName()+":"+e.getMessage() + 
						"<br>Romexis is running out of memory.<br>Please close all work and try to free some resources.",
						"Out Of Memory: Unable to generate Display Thumbnail",
						JOptionPane.ERROR_MESSAGE
						);
			}
			System.out.println("RxSimpleImagePanel:paintComponent:exception:\n"+e);
			e.printStackTrace();
		}

	}
	
	/**
	 * Do the initial scaling.
	 * This way we get immediately the right scale and ad centering.
	 * 
	 * @param width
	 * @param height
	 */
	protected BufferedImage makeDisplayImage(int width, int height) {
		// The scale factor is the smaller of the two ratios, so the whole image fits and keeps its
		// aspect ratio. For example, 400x300 into 98x78 gives 0.245 against 0.26, so 0.245 is
		// used, about 98x73. Images smaller than the area are enlarged.
		if( m_CDImage == null ) {
			return null;
		}
		boolean readOnly = true;
		BufferedImage image = m_PaintOrigImage ? m_CDImage.getOrigImage() : m_CDImage.getDisplayImage(readOnly);
		if( image == null ) {
			return null;
		}
		
		Dimension dimImage = new Dimension( image.getWidth(), image.getHeight() );

		double dScaleX = (double)width / (double)dimImage.width;
		double dScaleY = (double)height / (double)dimImage.height;

		double scale;
		scale = Math.min(dScaleX, dScaleY);
		
		return ImageTools.scaleImage(image,scale,m_interpolationType);
	}

	/**
	 * Draws the date on a filled box and, when there is evaluation text, a second box one text
	 * line lower. Both only happen when the date flag is set; the font is restored either way.
	 */
	private void drawDateAndEvaluation(Graphics g, Point pt){
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
		RomexisLookAndFeel.getTextAntialias());
		Font oldfont = g.getFont();
		g.setFont(ImageView.m_IntraNavigatorPanelFont);
		FontMetrics fm = g.getFontMetrics();
		int desc = fm.getDescent();
		m_nTextHeight = fm.getHeight() - desc;
		
		if(m_bPaintDate) { 
			String strDate = m_CDImage.getImageDateTime();
			if( m_CDImage.getImageInfo().getImageID() < 0 ) { 
				strDate = "  "+m_CDImage.getImageInfo().getImageDate()+"  ";
			}
			Rectangle2D r2d = fm.getStringBounds(strDate, g);
			int w = (int)r2d.getWidth();
			int h = (int)r2d.getHeight();
			
			// The label box uses the selection color while a selected image is highlighted, and
			// the plain text color otherwise.
			if (m_bPaintSelection && m_CDImage.isSelected()) {
				g.setColor(COLOR_SELECTED);
				g.fillRect(pt.x, pt.y, w+2, h);
			} else {
				g.setColor(COLOR_TEXT);
				g.fillRect(pt.x, pt.y, w+2, h);
			}
			g.setColor(COLOR_TEXT_BG);
			g.drawString(strDate, pt.x+1, pt.y+m_nTextHeight-1);
	
			// Moves down one text line, so the evaluation text sits directly under the date.
			pt.y += m_nTextHeight;
			
			String text = m_CDImage.getEvaluationText();
			if( text != null && text.length() > 0 ) {
				r2d = fm.getStringBounds(text, g);
				w = (int)r2d.getWidth();
				h = (int)r2d.getHeight();
				if (m_bPaintSelection && m_CDImage.isSelected()) {
					g.setColor(COLOR_SELECTED);
				} else {
					g.setColor(COLOR_TEXT);
				}
				g.fillRect(pt.x, pt.y+1, w, h);
				g.setColor(COLOR_TEXT_BG);
				g.drawString(text, pt.x, pt.y+ m_nTextHeight);
			}
			
		}
		g.setFont(oldfont);
	}
	
	/**
	 * Adds stack indication figure to the thumbnail.
	 * 
	 * @param g2d - graphics 2d
	 * @param x - x coordinate in graphics for the upper left corner of the rectangle.
	 * @param y - y coordinate in graphics for the upper left corner of the rectangle.
	 * @param width - width of the rectangle.
	 * @param height - height of the rectangle.
	 */
	protected void drawStackFigureOnImage(Graphics2D g2d, int x, int y,	int width, int height) {
		// Places the icon's bottom-right corner 5 pixels inside the bottom-right of the given
		// rectangle. The icon is loaded on every call, and nothing is drawn when it is null.
		final int boxOffset = 5;
		final int boxSideLength = 30;
		
		//draw image if icon exists.
		ImageIcon stackIcon = ResBase.loadIcon("i_stack.png");
		if(stackIcon != null) {
			Image imgStackIcon = stackIcon.getImage();
			g2d.drawImage(imgStackIcon, 
					x+width-boxOffset-imgStackIcon.getWidth(null),
					y+height-boxOffset-imgStackIcon.getHeight(null),
					null);
		}
	}
	
	
	/**
	 * getImgInsets
	 * 
	 * @return Insets
	 */
	protected Insets getImgInsets() {
		// Works on a copy, so the Insets from getInsets stay unchanged. Each side that is 0 is
		// raised to 1, keeping the image at least one pixel from the edge.
		Insets i = getInsets();
		Insets insets = new Insets(i.top, i.left, i.bottom, i.right);
		if( insets.top == 0 ) {
			insets.top = 1;
		}
		if( insets.left == 0 ) {
			insets.left = 1;
		}
		if( insets.right == 0 ) {
			insets.right = 1;
		}
		if( insets.bottom == 0 ) {
			insets.bottom = 1;
		}
		return insets;
	}
	
	
	

}
