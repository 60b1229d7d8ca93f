package beltalio.controlpanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Timer;

import garrerex.compactV2.CompactV2;

import beltalio.UIConstants;
import beltalio.images.ImageRes;
import beltalio.res.ControlPanelRes;

/**
 * Control Panel Extension.
 *
 * 6 extension management buttons and 3 extension LEDs.  
 * Includes support of control panel type.
 */
public class ControlPanelExtensionI extends AbstractControlPanel
{
   // LEDS
   public static final int LED_SERVICE      = 0;
   public static final int LED_TORQUELIM    = 1;
   public static final int LED_DRIVEMODE    = 2;
   public static final int NUMBER_LEDS      = 3;

   // BUTTONS
   public static final int CUI_SERV           = 0x0083;

   // types of ControlPanelExtensionI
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
   private static final int ROW1 = 6;
   private static final int ROW2 = 47;
   private static final int COL1 = 8;
   private static final int COL2 = 59;
   private static final int COL3 = 113;
   private static final int COL4 = 168;

   /**
    * constructor
    */
   public ControlPanelExtensionI()
   {
      super(TYPE_I);
      init();

      setBackground(UIConstants.INSTRUMENT_BACKGROUND);
      setBorder(BorderFactory.createEmptyBorder(0,1,0,1));
      createLeds();

      // The timer drives a three-step sequence after the first key press; each tick advances
      // m_nSeqCount from 1 to 2 to 3 and the last step stops it and resets the count to 0.
      m_ServiceModeTimer = new Timer(300,new AbstractAction()
      {
         public void actionPerformed(ActionEvent e)
         {
            // While the instrument is active the tick is skipped without advancing, so the
            // sequence waits rather than aborting.
            if(m_GarrerexUnit.isInstrumentActive())
               return;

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
      m_Image = getImage(ImageRes.class.getResource("control_panel_ext_I.png"));
   }

   /**
    * Create Buttons.  Add or remove Push buttons
    */
   protected void createButtons()
   {
      m_Buttons = new LinkedList<ControlPanelButton>();
      m_Buttons.add(new ControlPanelButton(this, CUI_SERV, COL1, ROW1, 42, 42, ControlPanelRes.EXT_SERVICE_MODE));
      // Buttons with the same key code differ only by press time, which is how short and long
      // flush are told apart.
      m_Buttons.add(new ControlPanelButton(this,65, COL2, ROW1, 42, 42, TIME0,
            ControlPanelRes.EXT_BIENAIR_REVERSE));
      m_Buttons.add(new ControlPanelButton(this,98, COL3, ROW1, 42, 42, TIME0,
            ControlPanelRes.EXT_BIENAIR_TORQUE));
      m_Buttons.add(new ControlPanelButton(this,64, COL1, ROW2, 42, 42, TIME1,
            ControlPanelRes.EXT_FLUSH_SHORT));
      m_Buttons.add(new ControlPanelButton(this,64, COL2, ROW2, 42, 42, TIME2,
            ControlPanelRes.EXT_FLUSH_LONG));
      m_Buttons.add(new ControlPanelButton(this,66, COL3, ROW2, 42, 42, TIME3,
            ControlPanelRes.EXT_WCS));
   }

   /**
    * Create LEDs.  Add or remove LEDs
    */
   protected void createLeds()
   {
      m_Leds = new LinkedList<Led>();
      // LEDs are placed by fixed pixel positions in the panel image.
      m_Leds.add(new Led(LED_SERVICE,46,9)); // cyan
      m_Leds.add(new Led(LED_DRIVEMODE,98,9)); // red
      m_Leds.add(new Led(LED_TORQUELIM,154,9)); // green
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
      if(indicators.contains(2097152))
         setLed(LED_DRIVEMODE,Color.RED,false);
      if(indicators.contains(4194304))
         setLed(LED_TORQUELIM,Color.GREEN,false);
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

      try 
      {
         // The service button does not send its own code; it starts the timed sequence instead.
         if(button == CUI_SERV)
         {
            // in service start sequence?
            if(m_ServiceModeTimer.isRunning())
            {
               // do nothing
            }
            else
            {
               // shorter sequence delays for CompactV2 units
               if (m_GarrerexUnit instanceof CompactV2) {
                  // The delays are changed on the shared timer and never set back, so later
                  // sequences keep 100 ms.
                  m_ServiceModeTimer.setInitialDelay(100);
                  m_ServiceModeTimer.setDelay(100);
               } 
               
               m_GarrerexUnit.pressKey(128,TIME0);
               m_ServiceModeTimer.start();
               // The count is set after start, which works because Timer ticks run on the event
               // thread after this handler returns.
               m_nSeqCount = 1;
            }
         }
         else
            m_GarrerexUnit.pressKey(button,time);
      } 
      catch(Exception ex)
      {
            ex.printStackTrace();
      }
   }

   /**
    * Send UI Key Released command to device (no debouncing here).
    */
   protected void releaseUnitKey()
   {
      if(m_GarrerexUnit == null)
         return;

      try
      {
         // Releases are suppressed while the sequence runs, so lifting the mouse does not cut the
         // held key.
         if(m_nSeqCount == 0)
            m_GarrerexUnit.releaseKey();
      } 
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   public void setUserRights(final int newUserRights)
   {
      // the service mode button is only enabled with the matching user right
      final ControlPanelButton button = getButton(CUI_SERV);
      if (button == null) {
          return;
      }

      // Bit 1 of the user rights decides whether the service button is enabled.
      if((newUserRights & 1) == 0)
         button.setEnabled(false);
      else
         button.setEnabled(true);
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
