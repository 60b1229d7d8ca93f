/*
 * Draws the type U control panel: sixteen buttons, seven LEDs and a row of four LCD cells over one
 * panel image. Unlike the other panels, its buttons get only a code and four numbers, with no
 * resource. setIndicators maps indicator codes to the program, chair, headrest, light, spray and
 * reverse LEDs and repaints; no code in it lights LED_COMPUTER.
 */
package beltalio.controlpanel;

import java.awt.Color;
import java.util.LinkedList;
import java.util.Set;

import beltalio.images.ImageRes;

/**
 * Control Panel Type U display
 */
public class ControlPanelU extends AbstractControlPanel
{
	public static final int LED_PROGRAM   = 0;
	public static final int LED_CHAIR_SEL  = 1;
	public static final int LED_HEADREST_SEL = 2;
	public static final int LED_LIGHT_SEL = 3;
	public static final int LED_SPRAY     = 4;
	public static final int LED_REVERSE  = 5;
	public static final int LED_COMPUTER = 6;
	
	public static final int NUMBER_LEDS = 7;
	
	public ControlPanelU()
	{
		createLeds();
		createLCDDisplay();
	}

	protected void readImage()
	{
		m_Image = getImage(ImageRes.class.getResource("control_panel_U.png"));
	}

	protected void createButtons()
	{    
		m_Buttons = new LinkedList<ControlPanelButton>();
		
		// List order does not follow code order (194 comes before 193, and 196 before 195), so
		// each code must stay paired with its own coordinates.
		m_Buttons.add(new ControlPanelButton(this, 144, 148, 38, 42, 42));		
		m_Buttons.add(new ControlPanelButton(this, 160, 33,  94, 42, 42));
		m_Buttons.add(new ControlPanelButton(this, 161, 95,  95, 42, 42));
		m_Buttons.add(new ControlPanelButton(this, 176, 150, 95, 42, 42));
		m_Buttons.add(new ControlPanelButton(this, 177, 38,  162, 42, 42));
		m_Buttons.add(new ControlPanelButton(this, 178, 94,  162, 42, 42));
		m_Buttons.add(new ControlPanelButton(this, 179, 151, 162, 42, 42));
		m_Buttons.add(new ControlPanelButton(this, 192, 38,  215, 42, 42));
		m_Buttons.add(new ControlPanelButton(this, 194, 97,  215, 42, 42));
		m_Buttons.add(new ControlPanelButton(this, 193, 153, 215, 42, 42));
		m_Buttons.add(new ControlPanelButton(this, 196, 38,  272, 42, 42));	
		m_Buttons.add(new ControlPanelButton(this, 195, 97,  272, 42, 42));
		m_Buttons.add(new ControlPanelButton(this, 197, 153, 272, 42, 42));
		m_Buttons.add(new ControlPanelButton(this, 208, 38,  343, 42, 42));
		m_Buttons.add(new ControlPanelButton(this, 209, 97,  343, 42, 42));
		m_Buttons.add(new ControlPanelButton(this, 210, 153, 343, 42, 42));		
	}

	@Override
	protected void createLeds()
	{
		m_Leds = new LinkedList<Led>();

		m_Leds.add(new Led(LED_PROGRAM,   188, 31));
		m_Leds.add(new Led(LED_CHAIR_SEL, 74,  156));
		m_Leds.add(new Led(LED_HEADREST_SEL, 131, 156));
		m_Leds.add(new Led(LED_LIGHT_SEL,    188, 156));
		m_Leds.add(new Led(LED_SPRAY,    73,  336));
		m_Leds.add(new Led(LED_REVERSE,  130, 336));
		m_Leds.add(new Led(LED_COMPUTER, 187, 336));
	}

	@Override
	protected void createLCDDisplay()
	{
		int w = 27; 
		int h = 29;
		int x = 20;
		int y = 36;
		
		m_Display = new LCD[4];
		
		for (int c=0; c<m_Display.length; c++)
		{
			m_Display[c] = new LCD(x, y, w, h);
			x += w;
		}
	}

	/**
	 * @see IControlPanel#setIndicators(Set)
	 */
	@Override
	public void setIndicators(Set<Integer> indicators)
	{
		// Same spray rule as the other panels: with 1024 present, 512 gives orange, else 128 gives
		// blinking green, else steady green.
		resetLeds();

		// spray LED
		if (indicators.contains(1024))
		{
			if (indicators.contains(512))
			{
				// orange
				setLed(LED_SPRAY,  Color.ORANGE, false);
			}
			else if (indicators.contains(128))
			{
				// green blinking
				setLed(LED_SPRAY,  Color.GREEN, true);
			}
			else
			{
				// green
				setLed(LED_SPRAY, Color.GREEN, false);
			}
		}

		// reverse valve / red alarm light
		if (indicators.contains(2048))
		{
			// Only steady red is possible here, because this panel checks no blinking-reverse
			// code.
			setLed(LED_REVERSE, Color.RED, false);
		}

		// spit position / program transmit
		if (indicators.contains(32768))
		{
			// The program LED is green on this panel; with 32768 present, 16384 lights the
			// headrest LED and codes 8192 and 131072 are ignored.
			setLed(LED_PROGRAM, Color.GREEN, false);
			
			if ( indicators.contains(16384) )
				setLed(LED_HEADREST_SEL, Color.YELLOW, false);				
		}
		else
		{
			if (indicators.contains(8192))
			{
				setLed(LED_PROGRAM, Color.GREEN, false);		
			}
			
			// Without 32768, code 131072 drives the headrest LED in place of 16384, so {131072}
			// lights it and {16384} alone does not.
			if (indicators.contains(131072))
			{
				setLed(LED_HEADREST_SEL, Color.YELLOW, false);
			}
		}
		
		// The chair and light LEDs depend only on 65536 and 262144, outside the 32768 branch, so
		// they can light together with any of the LEDs above.
		if ( indicators.contains(65536) )
		{
			setLed(LED_CHAIR_SEL, Color.YELLOW, false);			
		}			
		
		if ( indicators.contains(262144) )
		{
			setLed(LED_LIGHT_SEL, Color.YELLOW, false);			
		}
		
		repaint();
	}
	
}
