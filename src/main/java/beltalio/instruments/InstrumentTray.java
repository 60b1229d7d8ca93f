/*
 * Draws a scaled console picture and marks on it which instrument is active, whether the syringe
 * is active, and one level read-out (percent, RPM, seconds, or three colored RPM figures). Setters
 * store state in the protected fields and call repaint. paintComponent paints the base image, then
 * paintAnnotations places the indicator image at an x taken from m_nX and draws the read-out near
 * the bottom edge. Subclasses change the layout by overriding initConsole, which the constructor
 * calls before the indicator image is loaded, and by overriding paintAnnotations.
 */
package beltalio.instruments;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;

import beltalio.ScalableImage;
import beltalio.UIConstants;
import beltalio.images.ImageRes;

public class InstrumentTray extends ScalableImage{

	// Constants
	private static final int DEFAULT_MAX_NUM_INSTRUMENT = 4; 
	private static final int INDICATOR_SIZE = 16;  // Active instrument-indicator image size
	private static final int TEXT_OFFSET_FROM_BOTTOM = 13; 
	private static final int TEXT_OFFSET_FROM_LEFT = 15; 
	private static final int TEXT_GAP_X = 50;  // offset between texts

	private static final int THIRD_TEXT_OFFSET_FROM_LEFT = 115;

	/**
	 * Number of instrument slots; the base x table holds one entry more, for the syringe at index
	 * 0.
	 */
	protected int m_maxInstrCount = DEFAULT_MAX_NUM_INSTRUMENT;
	
	/**
	 * Only 0 to m_maxInstrCount-1 get painted; -1 means no instrument.
	 */
	protected int m_nActive = -1; // this keeps index
	protected int m_nSyringe = 0; 
	/**
	 * Value of the current read-out, whose meaning is picked by m_levelType, one of the TYPE_
	 * constants below.
	 */
	protected int m_nLevel;
	protected int m_levelType;  

	protected static final int TYPE_NONE = 0;	// Shows and remember active instrument, but no value
	protected static final int TYPE_PERCENTAGE = 1; 
	protected static final int TYPE_RPM = 2; 
	protected static final int TYPE_TIME = 3;
	protected static final int TYPE_RPM_BY_FACTORS = 4;
	
	/**
	 * Top edge, in pixels, at which indicator images are drawn.
	 */
	protected int m_nY = 190;

	/**
	 * Indicator x positions; static, so each construction of any tray replaces the table used by
	 * every instance.
	 */
	protected static int[] m_nX;
	
	/**
	 * Static as well and reloaded by each constructor.
	 */
	protected static Image m_ImageActive;

	public InstrumentTray(String pic_name, double pic_zoom) {

		super(pic_zoom, ImageRes.class.getResource(pic_name));
		
		// Runs before the layout and indicator image are set up, so an override must fill m_nX
		// here and may change m_nY.
		initConsole();
		
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentX(LEFT_ALIGNMENT);
		setAlignmentY(TOP_ALIGNMENT);
		setBorder(BorderFactory.createLineBorder(UIConstants.COLOR_IMAGE_BORDER));

		m_ImageActive = getImage(ImageRes.class.getResource("instrument_active.png"));

	}

	/**
	 * Index 0 is the syringe position; indexes 1 to 4 are instrument positions, read from the end
	 * by paintAnnotations.
	 */
	protected void initConsole() {

		m_maxInstrCount = 4;
		
		m_nX = new int[m_maxInstrCount+1];
		m_nX[0] = 69; 
		m_nX[1] = 91; 
		m_nX[2] = 114;
		m_nX[3] = 136;
		m_nX[4] = 160; 
	}
	
	
	public InstrumentTray() {
		
		this("instrument_tray.png", 1.0);
	}

	public void setActiveInstrument(int ind) {
		
		// Accepts -1 to clear; other out-of-range values leave the state as it was but still
		// repaint. Choosing an instrument resets the read-out, so a level must be set after it.
		if (ind >= -1 && ind <= m_maxInstrCount) {
			m_nActive = ind;
			m_levelType = TYPE_NONE;
			m_nLevel = 0;
		}

		repaint();
	}

	public void setSyringe(int val) {
		// Only 0 and 1 are kept; paintAnnotations draws the syringe marker for 1.
		if (val == TYPE_NONE || val == TYPE_PERCENTAGE) {
			m_nSyringe = val;
		}

		repaint();
	}

	public void setPowerLevel(int level) {
		m_nLevel = level;
		m_levelType = TYPE_PERCENTAGE;
		repaint();
	}
	
	public void setMicroMotorPowerLevel(int level) {

		m_nLevel = level;
		m_levelType = TYPE_RPM_BY_FACTORS;
		repaint();
	}

	
	public void setRPMLevel(int level) {

		m_nLevel = level;
		m_levelType = TYPE_RPM;
		repaint();
	}
	
	/**
	 * For example setTime(20) shows 19 sec, while setTime(0) stores -1, so no read-out appears.
	 */
	public void setTime(int timeInSeconds) {

		// Stored one lower; negative time levels are not painted.
		m_nLevel = timeInSeconds - 1;  
		m_levelType = TYPE_TIME;
		repaint();
	}
	
	public void clear() {

		m_nActive = -1;
		m_nSyringe = 0;
		m_levelType = 0;
		repaint();
	}


	public void paintComponent(Graphics g) {

		super.paintComponent(g);
		paintAnnotations(g);
	}

	protected void paintAnnotations(Graphics g) {
		
		// The read-out is drawn only while an instrument is active.
		if (m_nActive >= 0 && m_nActive < m_maxInstrCount) {

			// Positions are taken from the end of m_nX: instrument 0 uses m_nX[4] = 160 and
			// instrument 3 uses m_nX[1] = 91.
			paintActive(g, m_nX[m_maxInstrCount - m_nActive]);
			paintPowerLevel(g);
		}

		if (m_nSyringe == 1) {
			paintActive(g, m_nX[0]);

		}

	}

	protected void paintPowerLevel(Graphics g) {
			
		g.setColor(Color.BLACK);
		
		// Add antialiasing
		((Graphics2D)g).setRenderingHint(
				RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		Font font = new Font("SansSerif", Font.BOLD, 14);
		g.setFont(font);
		
		// Percent, RPM and time put the number at x 115 and the unit 50 pixels to its right inside
		// the small box; the factor mode uses the full-width box.
		if (m_levelType == TYPE_PERCENTAGE) {

			drawPowerLevelBox(g, true);
			
			g.setColor(Color.BLACK);
			g.drawString(Integer.toString(m_nLevel), THIRD_TEXT_OFFSET_FROM_LEFT, getHeight() - TEXT_OFFSET_FROM_BOTTOM);
			g.drawString("%", THIRD_TEXT_OFFSET_FROM_LEFT + TEXT_GAP_X, getHeight() - TEXT_OFFSET_FROM_BOTTOM);

		// Single level for rpm
		} else if (m_levelType == TYPE_RPM) {

			drawPowerLevelBox(g, true);
			
			g.setColor(Color.BLACK);
			g.drawString(Integer.toString(m_nLevel), THIRD_TEXT_OFFSET_FROM_LEFT, getHeight() - TEXT_OFFSET_FROM_BOTTOM);
			g.drawString("RPM", THIRD_TEXT_OFFSET_FROM_LEFT + TEXT_GAP_X, getHeight() - TEXT_OFFSET_FROM_BOTTOM);
		
		} else if (m_levelType == TYPE_TIME && m_nLevel >= 0) {
				
			drawPowerLevelBox(g, false);
				
			g.setColor(Color.BLACK);
			g.drawString(Integer.toString(m_nLevel), THIRD_TEXT_OFFSET_FROM_LEFT, getHeight() - TEXT_OFFSET_FROM_BOTTOM);
			g.drawString("sec", THIRD_TEXT_OFFSET_FROM_LEFT + TEXT_GAP_X, getHeight() - TEXT_OFFSET_FROM_BOTTOM);
			
		
		} else if (m_levelType == TYPE_RPM_BY_FACTORS) {
	
			drawPowerLevelBox(g, false);
			
			int level_green, level_blue, level_red;
			
			int green_factor = 400;
			int blue_factor = 400;
			int red_factor = 400*5;
			
			// Green
			g.setColor(Color.GREEN);
			// m_nLevel*400 is always a multiple of 4, so the division is exact: level 3 gives
			// green 300, blue 1200 and red 6000.
			level_green = Math.round(m_nLevel * green_factor / 4);
			g.drawString(Integer.toString(level_green), TEXT_OFFSET_FROM_LEFT, getHeight() - TEXT_OFFSET_FROM_BOTTOM);

			// Blue
			g.setColor(Color.BLUE);
			level_blue = m_nLevel * blue_factor;
			g.drawString(Integer.toString(level_blue), TEXT_OFFSET_FROM_LEFT + TEXT_GAP_X, getHeight() - TEXT_OFFSET_FROM_BOTTOM);

			// Red
			g.setColor(Color.RED);
			level_red = m_nLevel * red_factor;
			g.drawString(Integer.toString(level_red), TEXT_OFFSET_FROM_LEFT + 2*TEXT_GAP_X, getHeight() - TEXT_OFFSET_FROM_BOTTOM);
		
			g.setColor(Color.BLACK);
			// One unit label follows the three figures, at the same spot as in the other modes.
			g.drawString("RPM", THIRD_TEXT_OFFSET_FROM_LEFT + TEXT_GAP_X, getHeight() - TEXT_OFFSET_FROM_BOTTOM);
		}
	}
	
	/**
	 * Draw frame around power level information. 
	 * @param g
	 * @param smallBox
	 */
	private void drawPowerLevelBox(Graphics g, boolean smallBox) {
		
		final int BOX_HEIGHT = 25; 
		final int BOX_OFFSET_FROM_BOTTOM = 7;

		final int boxOffsetFromSide = 10;
		final int smallBoxOffsetFromLeft = 95;
						
		g.setColor(UIConstants.COLOR_IMAGE_BORDER);

		// Top edge 32 pixels above the bottom, so the 25-pixel box ends 7 above it and encloses
		// text drawn at 13 above.
		int y = getHeight() - BOX_OFFSET_FROM_BOTTOM - BOX_HEIGHT;

		int x, width;
		// The small box starts at x 95 and stops 10 short of the right edge; the wide box keeps 10
		// pixels on each side for the three RPM figures.
		if (smallBox) {
			x = smallBoxOffsetFromLeft;
			width = getWidth() - smallBoxOffsetFromLeft - boxOffsetFromSide;

		} else {
			x = boxOffsetFromSide;
			width = getWidth() - 2*boxOffsetFromSide;		
		}
		
		g.drawRect(x, y, width, BOX_HEIGHT);
		
	}
	
	protected void paintActive(Graphics g, int x) {

		// Draws at natural size; passing the component as observer lets it repaint once the image
		// finishes loading.
		g.drawImage(m_ImageActive, x, m_nY, m_ImageActive.getWidth(this),
				m_ImageActive.getHeight(this), this);
	}

	/**
	 * Builds a standalone green triangle icon that uses no tray instance state.
	 */
	public static ImageIcon getActiveIcon() {

		// One pixel larger than INDICATOR_SIZE so that corners at coordinate 16 lie inside the 17
		// by 17 image.
		BufferedImage bi = new BufferedImage(INDICATOR_SIZE+1, INDICATOR_SIZE+1,
				BufferedImage.TYPE_4BYTE_ABGR);

		Graphics g = bi.getGraphics();

		int[] xp = new int[3];
		int[] yp = new int[3];
		// Apex at top center (8,0), base along the bottom from (0,16) to (16,16).
		xp[0] = INDICATOR_SIZE / 2;
		yp[0] = 0;
		xp[1] = 0;
		yp[1] = INDICATOR_SIZE;
		xp[2] = INDICATOR_SIZE;
		yp[2] = INDICATOR_SIZE;

		// The outline is drawn first in darker green, then the plain green fill is painted over
		// it.
		g.setColor(Color.green.darker());
		g.drawPolygon(xp, yp, 3);

		g.setColor(Color.green);
		g.fillPolygon(xp, yp, 3);

		return new ImageIcon(bi);
	}
}
