package beltalio.controlpanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Timer;

import beltalio.UIConstants;
import beltalio.images.ImageRes;
import beltalio.res.ControlPanelRes;

/**
 * Control Panel Extension.
 *
 * 5 extension management buttons and 2 extension LEDs.  
 * Includes support of control panel type.
 */
public class ControlPanelExtensionU extends AbstractControlPanel
{
   // LEDS
   public static final int LED_SERVICE      = 0;
   public static final int LED_AUTOCHIPBLOW = 1;
   public static final int NUMBER_LEDS      = 2;

   // BUTTONS
   public static final int CUI_SERV           = 0x0083;

   // types of ControlPanelExtensionU
   public static final int TYPE_I = 0;
   public static final int TYPE_U = 1;

   // Service Mode Command Handling
   private Timer m_ServiceModeTimer;
   private int m_nSeqCount = 0;

   // key press times
   private static final int TIME0 = 2000;
   private static final int TIME1 = 4000;
   private static final int TIME2 = 6000;
   private static final int TIME3 = 7000;

   // button positions
   private static final int ROW1 = 8;
   private static final int ROW2 = 46;
   private static final int COL1 = 10;
   private static final int COL2 = 60;
   private static final int COL3 = 115;
   private static final int COL4 = 170;

   /**
    * constructor
    */
   public ControlPanelExtensionU()
   {
      super(TYPE_U);
      init();

      setBackground(UIConstants.INSTRUMENT_BACKGROUND);
      setBorder(BorderFactory.createEmptyBorder(0,1,0,1));
      createLeds();

      m_ServiceModeTimer = new Timer(300,new AbstractAction()
      {
         public void actionPerformed(ActionEvent e)
         {
            if(m_nSeqCount == 1)
            {
               // press program to enter service
               if((m_GarrerexUnit.getConfiguration().get(
                  Integer.valueOf(3))).intValue() == 0x2)
               {
                  // control unit type 2 uses a different key
                  m_GarrerexUnit.pressKey(144,100);
               }
               else
               {
                  // default
                  m_GarrerexUnit.pressKey(16,100);
               }

               // next step of the sequence
               m_nSeqCount = 2;
            }
            else if(m_nSeqCount == 2)
            {
               // This key is held for TIME0 and released explicitly on the next tick.
               m_GarrerexUnit.pressKey(129, TIME0);
               // released in the next step
               m_nSeqCount = 3;
            }
            else if(m_nSeqCount == 3)
            {
               m_GarrerexUnit.releaseKey();
               m_ServiceModeTimer.stop();
               m_nSeqCount = 0;
            }
         }
      });
   }

   /**
    * Read image.  Override this in order to change GUI
    */
   protected void readImage()
   {
      m_Image = getImage(ImageRes.class.getResource("control_panel_ext_U.png"));
   }

   /**
    * Create Buttons.  Add or remove Push buttons
    */
   protected void createButtons()
   {
      m_Buttons = new LinkedList<ControlPanelButton>();
      m_Buttons.add(new ControlPanelButton(this, CUI_SERV, COL1, ROW1, 42, 42, ControlPanelRes.EXT_SERVICE_MODE));
      // Short and long flush share key code 208 and differ only by press time.
      m_Buttons.add(new ControlPanelButton(this,208, COL2, ROW1, 42, 42,TIME1,
            ControlPanelRes.EXT_FLUSH_SHORT));
      m_Buttons.add(new ControlPanelButton(this,208, COL3, ROW1, 42, 42,TIME2,
            ControlPanelRes.EXT_FLUSH_LONG));
      m_Buttons.add(new ControlPanelButton(this,210, COL4, ROW1, 42, 42,TIME3,
            ControlPanelRes.EXT_WCS));
      m_Buttons.add(new ControlPanelButton(this,66, COL1, ROW2, 42, 42, 
            ControlPanelRes.CUI_CHIPBLOW));
   }

   /**
    * Create LEDs.  Add or remove LEDs
    */
   protected void createLeds()
   {
      m_Leds = new LinkedList<Led>();
      // LEDs are placed by fixed pixel positions in the panel image.
      m_Leds.add(new Led(LED_SERVICE,46,10)); // cyan
      m_Leds.add(new Led(LED_AUTOCHIPBLOW,46,48)); // yellow
   }

   /**
    * Draw indicators on screen depending on the UI_STATE
    */
   public void setIndicators(final Set<Integer> indicators)
   {
      // reset
      resetLeds();

      // light up
      if(indicators.contains(32768))
         setLed(LED_SERVICE,Color.CYAN,true);
      if(indicators.contains(256))
         setLed(LED_AUTOCHIPBLOW,Color.YELLOW,false);
      repaint();
   }

   /**
    * Send UI Key Pressed command to device (no debouncing here).
    */
   protected void pressUnitKey(int button,int time)
   {
	  if(m_GarrerexUnit == null)
		 return;

      // check activity status (different from deviceUI!)
      if(!m_CurrentButton.isEnabled())
        return;

      // Here a press during a running sequence starts it again and resets the count to 1, with no
      // exception handling.
      if(button == CUI_SERV)
      {
         m_GarrerexUnit.pressKey(128,TIME0);
         m_ServiceModeTimer.start();
         m_nSeqCount = 1;
      }
      else
         m_GarrerexUnit.pressKey(button,time);
   }

   /**
    * Send UI Key Released command to device (no debouncing here).
    */
   protected void releaseUnitKey()
   {
      if(m_GarrerexUnit == null)
         return;

      // Releases are suppressed while the sequence runs, so lifting the mouse does not cut the
      // held key.
      if(m_nSeqCount == 0)
         m_GarrerexUnit.releaseKey();
   }

   /* 
    * Overriding methods from AbstractControlPanel
    */

   protected void createLCDDisplay() {
      // no LCD display on this device
   }

   protected void paintDisplay(Graphics g) {
      // no LCD display on this device
   }
}
