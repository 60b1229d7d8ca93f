package beltalio.controlpanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/** LCD element class.
 *  Provides an LCD segment object.
 */


public class LCD extends JPanel
{
	//--- Class constants -----------------------------------------------
	
	/** Background color of the LCD display */
	protected static final Color BACKGROUND = new Color( 52, 52, 52 );
	/** Segment color if segment is active  */
	protected static final Color COLOR_ACTIVE = Color.GREEN; 
	/** Segment color if segment is not active */
	protected static final Color COLOR_INACTIVE = new Color( 0, 74, 0 ); // green low Intensity

	
	//--- Members -------------------------------------------------------
	
	/** Offscreen image object */
	protected Image m_Image;
	/** Set of Polygons defining the LCD segments */
	protected Polygon m_P[];
	/** Segment states of the LCD */
	protected int m_SegmentState[];
	/**
	 * Position at which paint() draws the offscreen image inside this panel. Width and height size
	 * both the image and the preferred size.
	 */
	protected int m_nX;
	protected int m_nY;
	protected int m_nWidth;
	protected int m_nHeight;
	/** On/Off state of the LCD display  */
	protected boolean m_bSwitchedOn;
	

	
	//--- Constructor ---------------------------------------------------
	
	/**  Constructor
	 * 
	 * @param x the x position of the LCD segment
	 * @param y the y position of the LCD segment
	 * @param nWidth the LCD segment panel width
	 * @param nHeight the LCD segment panel height
	 */
	public LCD( int x, int y, int nWidth, int nHeight )
	{
		m_nX = x;
		m_nY = y;
		m_nWidth = nWidth;
		m_nHeight = nHeight;
		// create an off screen drawing ground
		m_Image = new BufferedImage( m_nWidth, m_nHeight, BufferedImage.TYPE_3BYTE_BGR );
		// Nine states: indices 0..6 are the seven segments and 7..8 the two dots, matching m_P.
		// All start at 0, so each segment is drawn inactive until set.
		m_SegmentState = new int[9];
		m_bSwitchedOn = true; // LCD is initially switched ON

		// Must run before any draw(), which indexes m_P for every segment.
		createSegments();
	}
	
	
	//--- Methods -------------------------------------------------------
	
	/** Sets the segment state of an individual LCD segment.
	 * @param nSegment the number of the segment (0..8)
	 * @param n state of the segment: 1 is drawn active, 0 is drawn inactive,
	 *          any other value is not drawn.
	 */
	public void setSegment( int nSegment, int n )
	{
		// Only stores the state. Nothing changes on screen until draw() and a repaint. An index
		// outside 0..8 throws ArrayIndexOutOfBoundsException.
		m_SegmentState[nSegment] = n;
	}
	
	/** Turns the LCD OFF (no digits shown) */
	public void turnOff()
	{
		m_bSwitchedOn = false;
		// Redraws the offscreen image only. The panel shows the change at its next paint.
		draw();
	}
	
	/** Turns the LCD ON (show digits) */
	public void turnOn()
	{
		m_bSwitchedOn = true;
		draw();
	}
	
	/** Clears the LCD, means set all segments to 0 values - default values */
	public void clear()
	{
		for( int i=0; i<m_SegmentState.length; i++ )
			m_SegmentState[i] = 0;
		draw();
	}
	/** Pre-renders the LCD segments according to their current states. */
	public void draw()
	{
		// Draws into the offscreen image, not the screen. The background fill clears the previous
		// frame first.
		Graphics g = m_Image.getGraphics();
		g.setColor( BACKGROUND );
		g.fillRect( 0, 0, m_nWidth, m_nHeight );
		// paint all segments according to its state
		if( m_bSwitchedOn )
		{
			// Segments in state 1 get the active color and segments in state 0 the dim color. Any
			// other value leaves that segment as background.
			g.setColor( COLOR_ACTIVE );
			for( int i=0; i<9; i++ )
				if(m_SegmentState[i] ==1) g.fillPolygon( m_P[i] );

			g.setColor( COLOR_INACTIVE );
			for( int i=0; i<9; i++)
				if(m_SegmentState[i] ==0) g.fillPolygon( m_P[i] );
			}
	}
	
	/** paint()
	 * 
	 * Default paint method. The component is painted by just drawing
	 * the whole image. There is no update methods used.
	 */ 
	
	public void paint( Graphics g )
	{
		// Draws the image at (m_nX, m_nY) within this panel, so the panel needs to be at least
		// x+width by y+height to show all of it.
		g.drawImage( m_Image, m_nX, m_nY, this );
	}

	public Dimension getPreferredSize() 
	{
		return new Dimension( m_nWidth, m_nHeight );
    }

	public Dimension getMinimumSize() 
	{
		return getPreferredSize();
    }
	
	/** Creates the segment polygons of the 7 segment display.
	 *  Here the segment forms and locations are defined.
	 */
	private void createSegments()
	{
		// Coordinates are fixed pixels and do not scale with the width and height. The digit spans
		// x 6..22 and y 0..28, the dots reach x 26, so the image must be at least 27x29.
		m_P = new Polygon[9];
		// Top
		m_P[0] = new Polygon();
		m_P[0].addPoint( 7, 0 );
		m_P[0].addPoint( 21, 0 );
		m_P[0].addPoint( 19, 2 );
		m_P[0].addPoint( 9, 2 );
		m_P[0].addPoint( 7, 0 );
		// upper right
		m_P[1] = new Polygon();
		m_P[1].addPoint( 22, 1 );
		m_P[1].addPoint( 22, 13 );
		m_P[1].addPoint( 20, 11 );
		m_P[1].addPoint( 20, 3 );
		m_P[1].addPoint( 22, 1 );
		// lower right
		m_P[2] = new Polygon();
		m_P[2].addPoint( 22, 15 );
		m_P[2].addPoint( 22, 27 );
		m_P[2].addPoint( 20, 25 );
		m_P[2].addPoint( 20, 17 );
		m_P[2].addPoint( 22, 15 );
		// Bottom
		m_P[3] = new Polygon();
		m_P[3].addPoint( 21, 28 );
		m_P[3].addPoint( 7, 28 );
		m_P[3].addPoint( 9, 26 );
		m_P[3].addPoint( 19, 26 );
		m_P[3].addPoint( 21, 28 );
		// lower left
		m_P[4] = new Polygon();
		m_P[4].addPoint( 6, 27 );
		m_P[4].addPoint( 6, 15 );
		m_P[4].addPoint( 8, 17 );
		m_P[4].addPoint( 8, 25 );
		m_P[4].addPoint( 6, 27 );
		// upper left
		m_P[5] = new Polygon();
		m_P[5].addPoint( 6, 13 );
		m_P[5].addPoint( 6, 1 );
		m_P[5].addPoint( 8, 3 );
		m_P[5].addPoint( 8, 11 );
		m_P[5].addPoint( 6, 13 );
		// center
		m_P[6] = new Polygon();
		// The center bar is a six-point shape pointed at both ends. The last point closes it back
		// to the start.
		m_P[6].addPoint( 7, 14 );
		m_P[6].addPoint( 8, 13 );
		m_P[6].addPoint( 20, 13 );
		m_P[6].addPoint( 21, 14 );
		m_P[6].addPoint( 20, 15 );
		m_P[6].addPoint( 7, 14 );
		// upper left 	==> dot
		m_P[7] = new Polygon();
		// Each dot is a 2x2 square, closed by repeating its first point.
		m_P[7].addPoint( 0, 0 );
		m_P[7].addPoint( 2, 0 );
		m_P[7].addPoint( 2, 2 );
		m_P[7].addPoint( 0, 2 );
		m_P[7].addPoint( 0, 0 );

		//lower right ==> dot
		m_P[8] = new Polygon();
		m_P[8].addPoint( 24, 26 );
		m_P[8].addPoint( 26, 26 );
		m_P[8].addPoint( 26, 28 );
		m_P[8].addPoint( 24, 28 );
		m_P[8].addPoint( 24, 26 );
	}

}
