package beltalio.controlpanel;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

/** Led class.
 * 
 * Provides a LED object.
 * A LED object means an Area object which can be shown on a JPanel object. 
 * It can be a Round or an Arc LED.
 *    
 */


public class Led extends Area
{
	//--- Class constants -----------------------------------------------
	
	// Define possible states
	public static final int OFF = 0;
	public static final int ON = 1;
	/**
	 * State 2 is not defined. set() only ever produces ON or BLINK.
	 */
	public static final int BLINK = 3;
	
	public static final int TYPE_ROUND_LED = 0;
	public static final int TYPE_ARC_LED = 1;
	
	/**
	 * Thickness of the ring band left after the inner circle is cut out of an arc LED.
	 */
	public static final double ARC_LED_WIDTH = 4.5;
	
	protected static final Color COLOR_OFF = new Color( 52, 52, 52 ); // General LED off color
	
	//--- Members -------------------------------------------------------
	
	/** LED size */
	protected double m_Size = 10;
	
	/** LED visible is the LED visible ? */
	protected boolean m_bVisible = true;
	
	/**
	 * Used for drawing. Only set() and reset() change it, keeping it paired with m_State.
	 */
	protected Color m_Color = COLOR_OFF;
	
	/** LED ID number */
	protected int m_ID;
	
	/** LED State */
	protected int m_State;
	
	

	/** Led constructor
	 * 
	 * @param ID the external unique ID of the LED
	 * @param x x-location
	 * @param y y-location
	 * 
	 * Creates a 10 Pixel sized LED 
	 */
	public Led( int ID, int x, int y )
	{
		// (x, y) is the center of a round LED but the top-left corner of an arc LED's bounding
		// box.
		this( TYPE_ROUND_LED, ID, x, y, 10.0d );
	}
	
	/** Led constructor
	 * 
	 * @param ID the external unique ID of the LED
	 * @param x x-location
	 * @param y y-location
	 * 
	 * Creates a 10 Pixel sized LED 
	 */
	public Led( int type, int ID, int x, int y ) 
	{
		// Type 0 gives a round LED and type 1 an arc LED. Any other type leaves the Area empty.
		this( type, ID, x, y, 10d );
	}
	
	/** Led constructor
	 * 
	 * @param ID the external unique ID of the LED
	 * @param x x-location
	 * @param y y-location
	 * @param size the width (=height) of the LED object
	 */
	public Led( int type, int ID, double x, double y, double size )
	{
		m_Size = size;
		m_ID = ID;
		
		m_State = OFF; // LED is set OFF
		m_Color = COLOR_OFF; // LED color is set to OFF color
		
		if( type == TYPE_ROUND_LED )
		{
			// Create round led object
			Ellipse2D.Double  roundLed = new Ellipse2D.Double( x-size/2, y-size/2, size, size );
			Area led = new Area( roundLed );
			// Add led object to the Area
			add( led );
		}
		else if( type == TYPE_ARC_LED )
		{
			double openingAngle = 25;
			
			// Create Arc led object
			Arc2D arc = new Arc2D.Double( x, y, size, size, 90d-openingAngle/2d, openingAngle, Arc2D.PIE );
			Area led = new Area( arc );
			// Add arc led object to the Area
			add( led );

			// Create a smaller circle to hide part of the Arc object
			// in the Area object
			double centerdiameter = size - ARC_LED_WIDTH;
			double newx = x + ARC_LED_WIDTH/2;
			double newy = y + ARC_LED_WIDTH/2;
			// The disc is concentric with the arc's circle. For example, size 20 gives a diameter
			// of 15.5 offset by 2.25, leaving a 2.25 wide band.
			Ellipse2D.Double centerToHide = new Ellipse2D.Double( newx, newy, centerdiameter, centerdiameter );
			Area centerArea = new Area( centerToHide );
			subtract( centerArea );
	
		}
	}
		
	/** Accesses the LED ID number.
	 * 
	 * @return ID number
	 */
	public int getID() 
	{
		return m_ID;
	}
	
	/** Set the LED Color and state.
	 * 
	 * @param c the LED color
	 * @param blink true for a blinking LED, false for a steady one
	 */
	public void set( Color c, boolean blink ) 
	{
		m_State = blink ? BLINK : ON;
		m_Color = c;
	}
	
	/** Reset the LED state and color to OFF.
	 * 
	 */
	public void reset() 
	{
		m_State = OFF;
		m_Color = COLOR_OFF;
	}
	
	
	
}
