/*
 * Builds the compact panel from one background image: fifteen push buttons at fixed pixel
 * positions, each tied to a key code and tooltip, and six arc LEDs drawn around some of those
 * buttons. setIndicators turns the current set of indicator codes into LED colours by clearing
 * every LED, applying fixed priority rules, then repainting. The LED ids declared here are the ids
 * given to each Led and later passed to setLed, so the two must stay in step.
 */
package beltalio.controlpanel;

import java.awt.Color;
import java.util.LinkedList;
import java.util.Set;

import beltalio.images.ImageRes;
import beltalio.res.ControlPanelRes;

/**
 * Control Panel Compact FL2
 */
public class ControlPanelCP2 extends AbstractControlPanel
{

   /**
    * Chair keys are 31 px instead of 40 px, so they have their own row and column origins rather
    * than sharing the normal grid.
    */
   private static final int ROW2 = 251;
   private static final int ROW2_CHAIR = 256;
   private static final int ROW3 = 304;
   private static final int ROW3_CHAIR = 309;
   private static final int ROW4 = 358;
   private static final int ROW4_CHAIR = 361;

   private static final int COL1 = 38;
   private static final int COL2 = 92;
   private static final int COL2_CHAIR = 98;
   private static final int COL3 = 146;
   private static final int COL3_CHAIR = 150;
   private static final int COL4 = 199;
   private static final int COL4_CHAIR = 203;
   private static final int COL5 = 253;

   private static final int SIZE_NORMAL = 40;
   private static final int SIZE_CHAIR_KEYS = 31;

   /**
    * These ids are stored in each Led and used by setLed to pick which LED to light; they are not
    * list positions.
    */
   private static final int LED_PROGRAM = 0;
   private static final int LED_SPIT = 1;
   private static final int LED_SPRAY = 2;
   private static final int LED_REVERSE = 3;
   private static final int LED_CHIPBLOW = 4;
   private static final int LED_POWERLIM = 5;

   /**
    * constructor
    */
   public ControlPanelCP2()
   {
	   // LEDs are built here, so m_Leds exists before any setIndicators call can reset or light
	   // it.
	   createLeds();
      setBackground(new Color(0xf2, 0xf2, 0xf2));
   }

   @Override
   protected void createLCDDisplay() {
      // no LCD display on this panel
   }
   
   /**
    * Read image.  Override this in order to change GUI
    */
   protected void readImage()
   {
      m_Image = getImage(ImageRes.class.getResource("compact_fl2_panel.png"));
   }

   /**
    * Create Buttons.  Add or remove Push buttons
    */
   protected void createButtons()
   {
      // The list is rebuilt on each call; the first constructor argument after the panel is the
      // key code sent when the button is pressed.
      m_Buttons = new LinkedList<ControlPanelButton>();
      
      m_Buttons.add(new ControlPanelButton(this, 96, 
            COL1, ROW2, SIZE_NORMAL, SIZE_NORMAL,
            ControlPanelRes.CUI_TIMER));
      
      m_Buttons.add(new ControlPanelButton(this, 49,
    		COL2, ROW2, SIZE_NORMAL, SIZE_NORMAL,
    		ControlPanelRes.CUI_LIGHT));
      
      m_Buttons.add(new ControlPanelButton(this, 32, 
    		COL3_CHAIR, ROW2_CHAIR, SIZE_CHAIR_KEYS, SIZE_CHAIR_KEYS,
    		ControlPanelRes.CUI_UP));
      
      m_Buttons.add(new ControlPanelButton(this, 98, 
    		COL4, ROW2, SIZE_NORMAL, SIZE_NORMAL,
    		ControlPanelRes.CUI_PERCENT));

      m_Buttons.add(new ControlPanelButton(this, 65, 
    		COL5, ROW2, SIZE_NORMAL, SIZE_NORMAL,
    		ControlPanelRes.CUI_REVERSE));

      m_Buttons.add(new ControlPanelButton(this, 48, 
    		COL1, ROW3, SIZE_NORMAL, SIZE_NORMAL,
    		ControlPanelRes.CUI_ALARM_DOOR));
      
      m_Buttons.add(new ControlPanelButton(this, 35, 
    		COL2_CHAIR, ROW3_CHAIR, SIZE_CHAIR_KEYS, SIZE_CHAIR_KEYS, 
          ControlPanelRes.CUI_LEFT));
      
      // the spit button is larger than the other keys
      m_Buttons.add(new ControlPanelButton(this, 36, 
    		143, 301,
    		47, 47, 
    		ControlPanelRes.CUI_SPIT_POS));
      
      m_Buttons.add(new ControlPanelButton(this, 34, 
    		COL4_CHAIR, ROW3_CHAIR, SIZE_CHAIR_KEYS, SIZE_CHAIR_KEYS,
			  ControlPanelRes.CUI_RIGHT));
      
      m_Buttons.add(new ControlPanelButton(this, 16, 
    		COL5, ROW3, SIZE_NORMAL, SIZE_NORMAL,
    		ControlPanelRes.CUI_PROGRAM));
      
      m_Buttons.add(new ControlPanelButton(this, 82, 
    		COL1, ROW4, SIZE_NORMAL, SIZE_NORMAL, 
    		ControlPanelRes.CUI_BOWL_FLUSH));
      
      m_Buttons.add(new ControlPanelButton(this, 81, 
    		COL2, ROW4, SIZE_NORMAL, SIZE_NORMAL,
    		ControlPanelRes.CUI_CUP_FILL));
      
      m_Buttons.add(new ControlPanelButton(this, 33, COL3_CHAIR, ROW4_CHAIR, 
    		SIZE_CHAIR_KEYS, SIZE_CHAIR_KEYS,
    		ControlPanelRes.CUI_DOWN));
      
      m_Buttons.add(new ControlPanelButton(this, 64, COL4, ROW4, SIZE_NORMAL, SIZE_NORMAL, 
    		ControlPanelRes.CUI_SPRAY));
      
      m_Buttons.add(new ControlPanelButton(this, 66, COL5, ROW4, SIZE_NORMAL, SIZE_NORMAL, 
    		ControlPanelRes.CUI_CHIPBLOW));
   }

	/**
    * Create LEDs.  Add or remove LEDs
    */
   protected void createLeds()
   {
      m_Leds = new LinkedList<Led>();
      m_Leds.add(createArcLedForButtonPos(LED_POWERLIM, COL4, ROW2, SIZE_NORMAL));
      m_Leds.add(createArcLedForButtonPos(LED_REVERSE, COL5, ROW2, SIZE_NORMAL));
      // Uses the same 143, 301, 47 literals as the spit button so the arc stays centred on that
      // larger key.
      m_Leds.add(createArcLedForButtonPos(LED_SPIT, 143, 301, 47));
      m_Leds.add(createArcLedForButtonPos(LED_PROGRAM, COL5, ROW3, SIZE_NORMAL));
      m_Leds.add(createArcLedForButtonPos(LED_SPRAY, COL4, ROW4, SIZE_NORMAL));
      m_Leds.add(createArcLedForButtonPos(LED_CHIPBLOW, COL5, ROW4, SIZE_NORMAL));
   }

   /**
    * createArcLedForButtonPos() - create an arc Led around the button at the given position
    * 
    * @param id LED index
    * @param x button x position
    * @param y button y position
    * @param btnSize original diameter of the button
    */
   private static Led createArcLedForButtonPos(int id, int x, int y, final int btnSize) {
	   Led led;
	   // The arc is 4.5 px wider than the button and shifted half that to stay centred, plus 0.5
	   // px more to the left. Example for COL4, ROW2, size 40: diameter 44.5, x = 199 - 2.25 - 0.5
	   // = 196.25, y = 251 - 2.25 = 248.75.
	   final double sizeDiff = 4.5;
	   final double ledArcSize = btnSize+sizeDiff; 
	   final double newX = x-sizeDiff/2-0.5;
	   final double newY = y-sizeDiff/2;
	   led = new Led(1, id, newX, newY, ledArcSize);
	   
	   return led;
   }

	   /**
    * Draw indicators on screen depending on the UI_STATE
    */
   public void setIndicators(final Set<Integer> indicators)
   {
      // reset
      resetLeds();

      // light up
      if(indicators.contains(1024))
      {
         // Code 1024 gates the spray LED; 512 wins over 128, giving orange, otherwise green with
         // the flag set only for 128.
         if(indicators.contains(512))
         {
            setLed(LED_SPRAY, Color.ORANGE, false);
         }
         else if(indicators.contains(128))
         {
            setLed(LED_SPRAY, Color.GREEN, true);
         }
         else
         {
            setLed(LED_SPRAY, Color.GREEN, false);
         }
      }

      // 2097152 takes priority over 2048; both light the reverse LED red, differing only in the
      // flag.
      if(indicators.contains(2097152))
      {
         setLed(LED_REVERSE, Color.RED, true);
      }
      else if(indicators.contains(2048))
      {
         setLed(LED_REVERSE, Color.RED, false);
      }

      // When 32768 is present, program and spit follow only this branch, and codes 8192, 16 and 32
      // are ignored.
      if(indicators.contains(32768))
      {
         setLed(LED_PROGRAM, Color.YELLOW, false);
         
         if(indicators.contains(16384))
         {
            setLed(LED_SPIT, Color.YELLOW, false);
         }
      }
      else
      {
         if(indicators.contains(8192))
         {
            setLed(LED_PROGRAM, Color.YELLOW, false);
         }

         // 16 wins over 32, so with both present the spit LED gets the flag set.
         if(indicators.contains(16))
         {
            setLed(LED_SPIT, Color.YELLOW, true);
         }
         else if(indicators.contains(32))
         {
            setLed(LED_SPIT, Color.YELLOW, false);
         }
      }

      // Chip-blow and power-limit LEDs are independent of the branches above and only lit, never
      // flagged.
      if(indicators.contains(256))
         setLed(LED_CHIPBLOW, Color.YELLOW, false);
      if(indicators.contains(64))
         setLed(LED_POWERLIM, Color.YELLOW, false);

      // Repaints once after all LED changes so the reset and the new states appear together.
      repaint();
   }
}
