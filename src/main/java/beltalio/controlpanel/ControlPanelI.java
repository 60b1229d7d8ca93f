package beltalio.controlpanel;

import java.awt.Color;
import java.util.LinkedList;
import java.util.Set;

import beltalio.images.ImageRes;
import beltalio.res.ControlPanelRes;

/**
 * Control Panel Type I display
 */
public class ControlPanelI extends AbstractControlPanel
{
	/**
	 * LED ids passed to Led and setLed; they run from 0 to NUMBER_LEDS-1 with no gaps.
	 */
	public static final int LED_PROGRAM   = 0;
	public static final int LED_SPIT      = 1;
	public static final int LED_SPRAY     = 2;
	public static final int LED_REVERSE   = 3;
	public static final int LED_CHIPBLOW  = 4;
	
	public static final int NUMBER_LEDS = 5;

	public ControlPanelI()
	{
		createLeds();
		createLCDDisplay();
	}

	protected void readImage()
	{
		m_Image = getImage(ImageRes.class.getResource("control_panel_I.png"));
	}

	protected void createButtons()
	{
		m_Buttons = new LinkedList<ControlPanelButton>();

		m_Buttons.add(new ControlPanelButton(this, 16,  153, 29,  42, 42, ControlPanelRes.CUI_PROGRAM));
		m_Buttons.add(new ControlPanelButton(this, 35,  33,  160, 42, 42, ControlPanelRes.CUI_LEFT));
		m_Buttons.add(new ControlPanelButton(this, 34,  146, 160, 42, 42, ControlPanelRes.CUI_RIGHT));
		m_Buttons.add(new ControlPanelButton(this, 32,  90,  98,  42, 42, ControlPanelRes.CUI_UP));
		m_Buttons.add(new ControlPanelButton(this, 33,  91,  211, 42, 42, ControlPanelRes.CUI_DOWN));
		
		m_Buttons.add(new ControlPanelButton(this, 36,  90,  156, 42, 42, ControlPanelRes.CUI_SPIT_POS));
		m_Buttons.add(new ControlPanelButton(this, 82,  35,  283, 42, 42, ControlPanelRes.CUI_BOWL_FLUSH));		
		m_Buttons.add(new ControlPanelButton(this, 48,  93,  283, 42, 42, ControlPanelRes.CUI_ALARM_DOOR));
		m_Buttons.add(new ControlPanelButton(this, 49,  154, 283, 42, 42, ControlPanelRes.CUI_LIGHT));
		m_Buttons.add(new ControlPanelButton(this, 64,  35,  348, 42, 42, ControlPanelRes.CUI_SPRAY));
		m_Buttons.add(new ControlPanelButton(this, 65,  93,  349, 42, 42, ControlPanelRes.CUI_REVERSE));
		m_Buttons.add(new ControlPanelButton(this, 66,  154, 349, 42, 42, ControlPanelRes.CUI_CHIPBLOW));
	}

	@Override
	protected void createLeds()
	{
		m_Leds = new LinkedList<Led>();

		m_Leds.add(new Led(LED_PROGRAM,   189, 22));
		m_Leds.add(new Led(LED_SPIT,      131, 152));
		m_Leds.add(new Led(LED_SPRAY,     71,  342));
		m_Leds.add(new Led(LED_REVERSE,   130, 342));
		m_Leds.add(new Led(LED_CHIPBLOW,  190, 342));
	}

	@Override
	protected void createLCDDisplay()
	{
		// Four cells of width 27 sit side by side from x=20, at 20, 47, 74 and 101, because x
		// grows by w with no gap.
		int w = 27; 
		int h = 29;
		int x = 20;
		int y = 30;
		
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
		// Starts from resetLeds so the LEDs are rebuilt from this set alone; an empty set lights
		// nothing and only repaints, and a null set throws on the first contains.
		resetLeds();

		// spray LED
		if (indicators.contains(1024))
		{
			// Under code 1024, 512 wins over 128: {1024, 512, 128} gives steady orange, {1024,
			// 128} gives blinking green and {1024} gives steady green; without 1024 the spray LED
			// stays untouched.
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
			// 2097152 is checked first, so with both codes present the reverse LED blinks instead
			// of glowing steady.
			setLed(LED_REVERSE, Color.RED, true);
		}
		else if (indicators.contains(2048))
		{
			setLed(LED_REVERSE, Color.RED, false);
		}

		// spit position
		if (indicators.contains(32768))
		{
			// With 32768 present, codes 8192, 16 and 32 are ignored; the program LED lights, and
			// the spit LED glows steady only if 16384 is also present.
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

			// 16 wins over 32: the spit LED blinks when 16 is present, and otherwise glows steady
			// for 32.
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

		repaint();
	}


}
