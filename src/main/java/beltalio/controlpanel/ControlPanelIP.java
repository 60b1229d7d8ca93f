package beltalio.controlpanel;

import java.awt.Color;
import java.util.LinkedList;
import java.util.Set;

import beltalio.images.ImageRes;
import beltalio.res.ControlPanelRes;

/**
 * Control Panel Type IP display
 */
public class ControlPanelIP extends AbstractControlPanel
{
	public static final int LED_PROGRAM   = 0;
	public static final int LED_SPIT      = 1;
	public static final int LED_SPRAY     = 2;
	public static final int LED_REVERSE   = 3;
	public static final int LED_CHIPBLOW  = 4;
	/**
	 * Power-limit LED, lit by indicator code 64 in setIndicators.
	 */
	public static final int LED_POWERLIM  = 5;
	
	public static final int NUMBER_LEDS = 6;

	private int 			m_KeypadType;		// keypad variant; selects the image and the button layout (1, 6 or 7)
	
	public ControlPanelIP()
	{	
		// Defaults to keypad type 1, which selects the IP image and the bowl-flush button.
		this ( 1 );
	}
	
	public ControlPanelIP( int keypadType )
	{	
		super( keypadType );
		// readImage and createButtons branch on this field, so it must be set before init() is
		// called; it is only assigned after super(keypadType) returns.
		m_KeypadType = keypadType;
		init();
		
		createLeds();
		createLCDDisplay();
	}

	protected void readImage()
	{
      // A value other than 1, 6 or 7 matches no case and leaves m_Image unassigned here.
      switch ( m_KeypadType )
      {
      	case 1:
      		m_Image = getImage(ImageRes.class.getResource("control_panel_IP.png"));
			break;
      	case 6:
      		m_Image = getImage(ImageRes.class.getResource("control_panel_SB.png"));
			break;
        case 7:
          	m_Image = getImage(ImageRes.class.getResource("control_panel_SS.png"));
          	break;
		
      }
	}

	protected void createButtons()
	{
		m_Buttons = new LinkedList<ControlPanelButton>();

		m_Buttons.add(new ControlPanelButton(this, 16,  156, 36, 42, 42, ControlPanelRes.CUI_PROGRAM));
		m_Buttons.add(new ControlPanelButton(this, 35,  34,  161, 42, 42, ControlPanelRes.CUI_LEFT));
		m_Buttons.add(new ControlPanelButton(this, 34,  146, 161, 42, 42, ControlPanelRes.CUI_RIGHT));
		m_Buttons.add(new ControlPanelButton(this, 32,  89,  100, 42, 42, ControlPanelRes.CUI_UP));
		m_Buttons.add(new ControlPanelButton(this, 33,  89,  211, 42, 42, ControlPanelRes.CUI_DOWN));
		
		m_Buttons.add(new ControlPanelButton(this, 36,  90,  158, 42, 42, ControlPanelRes.CUI_SPIT_POS));
		
		// Types 6 and 7 put the extra-suction resource at the same place and code 82 that every
		// other type uses for bowl flush.
		if ( m_KeypadType == 6 || m_KeypadType == 7)
		{	// extra suction instead of bowl flush for keypad types 6 and 7
			m_Buttons.add(new ControlPanelButton(this, 82,  36,  278, 42, 42, ControlPanelRes.EXT_SUCTION));		
		}
		else
		{
			m_Buttons.add(new ControlPanelButton(this, 82,  36,  278, 42, 42, ControlPanelRes.CUI_BOWL_FLUSH));
		}
		m_Buttons.add(new ControlPanelButton(this, 81,  94,  278, 42, 42, ControlPanelRes.CUI_CUP_FILL));
		m_Buttons.add(new ControlPanelButton(this, 98,  154, 278, 42, 42, ControlPanelRes.CUI_PERCENT));			
		m_Buttons.add(new ControlPanelButton(this, 64,  36,  345, 42, 42, ControlPanelRes.CUI_SPRAY));
		m_Buttons.add(new ControlPanelButton(this, 65,  94,  345, 42, 42, ControlPanelRes.CUI_REVERSE));
		m_Buttons.add(new ControlPanelButton(this, 66,  153, 345, 42, 42, ControlPanelRes.CUI_CHIPBLOW));
		
		m_Buttons.add(new ControlPanelButton(this, 49,  30, 92, 42, 42, ControlPanelRes.CUI_LIGHT));
		m_Buttons.add(new ControlPanelButton(this, 48,  148, 93, 42, 42, ControlPanelRes.CUI_ALARM_DOOR));
		
		m_Buttons.add(new ControlPanelButton(this, 96,  30, 218, 42, 42, ControlPanelRes.CUI_TIMER));
		m_Buttons.add(new ControlPanelButton(this, 97,  148, 218, 42, 42, ControlPanelRes.CUI_DENTIST));		
	}

	@Override
	protected void createLeds()
	{
		m_Leds = new LinkedList<Led>();

		m_Leds.add(new Led(LED_PROGRAM,   189, 30));
		m_Leds.add(new Led(LED_SPIT,      131, 152));
		m_Leds.add(new Led(LED_SPRAY,     70,  337));
		m_Leds.add(new Led(LED_REVERSE,   129, 337));
		m_Leds.add(new Led(LED_CHIPBLOW,  189, 337));
		m_Leds.add(new Led(LED_POWERLIM,  189, 279));
	}

	@Override
	protected void createLCDDisplay()
	{
		int w = 27; 
		int h = 29;
		int x = 20;
		int y = 36;
		// The same four adjacent 27-wide cells as type I, moved 6 down to y=36, at x = 20, 47, 74
		// and 101.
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

		// reverse valve
		if (indicators.contains(2097152))
		{
			setLed(LED_REVERSE, Color.RED, true);
		}
		else if (indicators.contains(2048))
		{
			setLed(LED_REVERSE, Color.RED, false);
		}

		// spit position
		if (indicators.contains(32768))
		{
			setLed(LED_PROGRAM, Color.YELLOW, false);
			if (indicators.contains(16384))
			{
				setLed(LED_SPIT, Color.YELLOW, false);
			}
		}
		else
		{
			if (indicators.contains(8192))
			{
				setLed(LED_PROGRAM, Color.YELLOW, false);
			}

			if (indicators.contains(16))
			{
				// blinking
				setLed(LED_SPIT, Color.YELLOW, true);
			}
			else if (indicators.contains(32))
			{
				setLed(LED_SPIT, Color.YELLOW, false);
			}
		}

		// chipblow valve
		if (indicators.contains(256))
		{
			setLed(LED_CHIPBLOW, Color.YELLOW, false);
		}

		// power limit
		if (indicators.contains(64))
		{
			setLed(LED_POWERLIM, Color.YELLOW, false);
		}

		repaint();
	}

}
