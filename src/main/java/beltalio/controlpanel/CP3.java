package beltalio.controlpanel;

import java.awt.Component;
import java.nio.ByteBuffer;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import garrerex.Unit;
import garrerex.compactV2.CompactV2;

import beltalio.UIConfiguration;
import beltalio.plangui.IPlanGuiPipe;
import beltalio.plangui.LaunchDataCP3;
import beltalio.plangui.LaunchDataCP3MEP;
import beltalio.plangui.PlanGuiMsgBroker;

/**
 * Code to encapsulate launch of CP3 GUI
 */
public class CP3 extends JPanel implements IPlanGuiPipe
{
  private static final Logger logger = Logger.getLogger (CP3.class);
  private final static int CP3_FRAME_SIZE = 11;
  
  boolean m_guiInitDone = false;
  PlanGuiMsgBroker m_broker = null;
  Unit m_compactUnit = null;
	UIConfiguration m_conf;
  LaunchDataCP3 m_guiData;
  LaunchDataCP3MEP m_mepData;
  GuiPlaceholderPanel m_launchPanel;
  JFrame m_parent;

	private TimerThread m_timer = null;
  
  public CP3 (Unit compactUnit, UIConfiguration conf, JFrame parent)
  {
    super();

    setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));
    setAlignmentX(Component.LEFT_ALIGNMENT);
    setAlignmentY(Component.TOP_ALIGNMENT);

    m_compactUnit = compactUnit;
    m_conf = conf;
    m_parent = parent;

    // create the launch data objects
    m_guiData = new LaunchDataCP3 (m_compactUnit.getFirmwareVersion (), conf);
    m_mepData = new LaunchDataCP3MEP (m_compactUnit.getFirmwareVersion (), conf);
    
    // create the broker
    m_broker = new PlanGuiMsgBroker (this);
    
    // Create panel to hold the GUI when it is visible.
    // make container panel to hold the launch button or the GUI clients. This allows dynamic change of content
    m_launchPanel = new GuiPlaceholderPanel (m_parent, m_broker, m_compactUnit, m_conf, m_guiData, m_mepData);
    add (m_launchPanel);
  }
      
  public void launchGui ()
  {
    if (m_launchPanel != null)
    {
      m_launchPanel.launchGui ();
    }
  }

  public boolean isCP3Visible ()
  {
    if (m_launchPanel != null)
    {
      return m_launchPanel.isShowing ();
    }
    return false;
  }
  
  /**
   * Start the separate timer thread
   */
  private void startKeyPressThread (int keypadCode)
  {
  	if (m_compactUnit == null)
  	{
  		return;
  	}
  	
    // A new thread is started only when none is running, so a second press while one is held is
    // ignored.
    if (m_timer == null || !m_timer.isAlive ())
    {
    	m_timer = new TimerThread (keypadCode);
      m_timer.start ();
    }
  }
  
  /**
   * Signal timer thread to stop sending key events
   */
  private void stopKeyPressThread ()
  {
  	if (m_compactUnit == null)
  	{
  		return;
  	}
  	
  	// Releasing only sets the flag and notifies the waiting thread; the thread itself sends
  	// releaseKey.
  	if (m_timer != null)
  	{
  		m_timer.keyReleased ();
  	}
  }
  
  /**
   * Sends a repeated key event until CP3 key released
   */
  class KeyPresser
  {
  	// flag from key released notify to stop sending key events
  	boolean m_keyDown = true;
  	int m_keyPressed = 0;
  	/**
     * Keeps sending the key to the unit until the key is released.
     */
    public synchronized void keyDown (int keyCode)
    {
    	// set the key code used by run(); the down flag starts set and may already be cleared
    	m_keyPressed = keyCode;

    	// press once when the key was released before this thread got here.
    	if (!m_keyDown && isCP3Visible() && m_compactUnit != null)
    	{
    		m_compactUnit.pressKey (m_keyPressed, 100);
    	}

    	// default is for CompactV1 usage
    	int pressTime = 300;
	    	
    	// There is a difference in the key press time needed from V1 to V2
        if (m_compactUnit instanceof CompactV2)
        {
        	pressTime = 100;
        }
        final int PRESSTIME_MS = pressTime;
        int pressCount = 0;
        
	    while (m_keyDown && isCP3Visible())
	    {
	      // wait to be notify ed by mouse up.
	    	// keep sending key events while down flag is set.
	    	// wait for PRESSTIME_MS before repeating.
	      try 
	      {
	        // wait releases the monitor, so keyReleased can get in, clear the flag and wake the
	        // loop early.
	        wait (PRESSTIME_MS);
	      } 
	      catch (InterruptedException e)
	      {
	    	  logger.debug (e.toString (), e);
	      }
	      
	      // re-send the key event to the unit.
	      if (m_keyDown)
	      {
	    	pressCount++;
	    	// The time sent is cumulative hold time: with a 100 ms interval, the fourth repeat
	    	// sends 400.
	    	int time = PRESSTIME_MS * pressCount;
	      	if (m_compactUnit != null)
	    	{
			    m_compactUnit.pressKey (m_keyPressed, time);
			}
		  }     
	      // press once when the key was released before the first repeat.
	      if (pressCount == 0)
	      {
		    if (m_compactUnit != null)
			{
			    m_compactUnit.pressKey (m_keyPressed, 100);
			}	    	
	      }
	      
	      // consider VNC stopped as a stop condition on iterating key pressing.
	      if (m_launchPanel == null || m_launchPanel.isVNCClientStopped())
	      {
	    	  m_keyDown = false;
	      }
	    }
	    
	    // release the key
      if (m_compactUnit != null)
      {
      	m_compactUnit.releaseKey ();
      }
    }
    
	  public synchronized void keyReleased ()
	  {
		// reset the down flag in the thread's loop
		m_keyDown = false;
		// notify the thread's loop
	    notify();
	  }

  }
  
  /**
   * This class implements a button press timer
   */
  private class TimerThread extends Thread
  {
 
	KeyPresser m_keyPresser;
  	int m_code = 0;
  	
  	public TimerThread (int keycode)
    {
      super ("CP3 Button Timer Thread");
      m_keyPresser = new KeyPresser();
      m_code = keycode;
    }
  	
    public void run ()
    {
      m_keyPresser.keyDown (m_code);
    }
    
    public void keyReleased ()
    {
      m_keyPresser.keyReleased ();
    }
  }

  /**
   * 
   * Update the status signals from Unit
   * 
   * @param sevenSegmentData the seven segment display data
   * @param serviceMode motor service mode id
   * @param indicators the active indicator bits
   * @param index optional index byte
   * @param value optional value byte
   */
  public void routeMessageToCP3 (byte[] sevenSegmentData, int serviceMode, Set<Integer> indicators, Byte index, Byte value)
  {
    // Create fixed size array for messages, because Unit just passes 7segments
    // Allocate new byte array of fixed length.
    byte[] message = new byte[CP3_FRAME_SIZE];
    // Now convert the serviceMode int to bytes
    byte[] bytes = ByteBuffer.allocate (4).putInt (serviceMode).array ();
    for (int i = 0; i < 4; i++)
    {
      message[i] = bytes[i];
      // sevenSegmentData must hold at least four bytes or this throws.
      message[i + 4] = sevenSegmentData[i];
    }
    
    // The reported indicators variable is an int consisting of single bits 
    // representing each controller's indicator.  CP3 uses a byte with 
    // each bit representing up to eight indicators.  Below aspects the 
    // logical OR of individual bit values from the indicators variable
    // and save these as a byte in the message byte array.
    byte displayIndicatorByte = getDisplayIndicatorByte (indicators);
    message[8] = displayIndicatorByte;
    
    // If either of index or value is missing, both are sent as zero.
    if (index == null || value == null)
    {
      message[9] = 0;
      message[10] = 0;
    }
    else
    {
      message[9] = index;
      message[10] = value;
    }
    
    m_broker.routeMessage (message);
  }
  
  /**
   * Receive commands from the plan gui.
   * Used to simulate key events.
   */
  public void routeMessage (byte[] message, int offset, int length)
  {
    if (message.length > 0)
    {
      // Masking with 0xFF makes the byte unsigned so it can be compared with constants above 0x7F.
      int cmd = message[0] & 0xFF;
      if (cmd == 0xF8)
      {
        stopKeyPressThread ();
      }
      else if (cmd == 0xA0)
      {
        startKeyPressThread (49);            
      }
      else if (cmd == 0xE8)
      {
        startKeyPressThread (32);
      }
      else if (cmd == 0xC8)
      {
        startKeyPressThread (33);
      }
      else if (cmd == 0xD0)
      {
        startKeyPressThread (34);
      }
      else if (cmd == 0xD8)
      {
        startKeyPressThread (35);
      }
      else if (cmd == 0xE0)
      {
        startKeyPressThread (36);
      }
      else if (cmd == 0x78)
      {
        startKeyPressThread (16);
      }
      else if (cmd == 0xF0)
      {
        startKeyPressThread (97);
      }
      else if (cmd == 0x88)
      {
        startKeyPressThread (81);
      }
      else if (cmd == 0x80)
      {
        startKeyPressThread (64);
      }
      else if (cmd == 0x98)
      {
        startKeyPressThread (82);
      }
      else if (cmd == 0x90)
      {
        startKeyPressThread (98);
      }
      else if (cmd == 0xB8)
      {
        startKeyPressThread (66);
      }
      else if (cmd == 0x30)
      {
        startKeyPressThread (132);
      }
      else if (cmd == 0xB0)
      {
        startKeyPressThread (65);
      }
      else if (cmd == 0xA8)
      {
        startKeyPressThread (48);
      }
      else if (cmd == 0xC0)
      {
        startKeyPressThread (96);
      }
      else if (cmd == 0x67)
      {
        startKeyPressThread (161);
      }
      else if (cmd == 0x7F)
      {
        startKeyPressThread (144);
      }
      else if (cmd == 0x87)
      {
        startKeyPressThread (145);
      }
      else if (cmd == 0x8F)
      {
        startKeyPressThread (146);
      }
      else if (cmd == 0x97)
      {
        startKeyPressThread (147);
      }
      else if (cmd == 0x9F)
      {
        startKeyPressThread (148);
      }
      else if (cmd == 0xA7)
      {
        startKeyPressThread (149);
      }
      else if (cmd == 0xAF)
      {
        startKeyPressThread (150);
      }
      else if (cmd == 0xB7)
      {
        startKeyPressThread (151);
      }
      else if (cmd == 0xBF)
      {
        startKeyPressThread (152);
      }
      else if (cmd == 0xC7)
      {
        startKeyPressThread (153);
      }
      else if (cmd == 0xCF)
      {
        startKeyPressThread (154);
      }
      else if (cmd == 0xD7)
      {
        startKeyPressThread (155);
      }
      else if (cmd == 0xDF)
      {
        startKeyPressThread (156);
      }
      else if (cmd == 0xE7)
      {
        startKeyPressThread (157);
      }
      else if (cmd == 0xEF)
      {
        startKeyPressThread (158);
      }
      else if (cmd == 0x77)
      {
        startKeyPressThread (159);
      }
      else if (cmd == 0x6F)
      {
        startKeyPressThread (160);
      } 
      else if (cmd == 0x57)
      {
        startKeyPressThread (163);
      }
      else if (cmd == 0x4F)
      {
        startKeyPressThread (164);
      }      
      else if (cmd == 0x47)
      {
        startKeyPressThread (165);
      }
      else
      {
        // Unknown commands are only logged and any running key thread is left alone.
        logger.debug ("Unknown key pressed: " + cmd);
      }
      // log the pressed button code
      logger.trace  ("Button: " + cmd);    
    }
  }
  
  private static byte getDisplayIndicatorByte (Set<Integer> indicators)
  {
    byte displayIndicatorByte = 0x0;
    if (indicators.contains (0x100))
    {
      displayIndicatorByte |= 0x1;
    }
    // Because && binds tighter than ||, bit 0x2 is set when 0x10 or 0x20 is present without
    // 0x8000, or when both 0x4000 and 0x8000 are present.
    if ((indicators.contains (0x10) || indicators.contains (0x20)) && !indicators.contains (0x8000) || (indicators.contains (0x4000) && indicators.contains (0x8000)))
    {
      displayIndicatorByte |= 0x2;
    }
    if (indicators.contains (0x800) || indicators.contains (0x200000))
    {
      displayIndicatorByte |= 0x4;
    }
    if (indicators.contains (0x400))
    {
      if (indicators.contains (0x200))
      {
        // With 0x400 and 0x200 both present, bits 0x8 and 0x10 are set together.
        displayIndicatorByte |= 0x18;
      }
      else
      {
        displayIndicatorByte |= 0x8;
      }
    }
    if (indicators.contains (0x8000) || indicators.contains (0x2000))
    {
      displayIndicatorByte |= 0x20;
    }
    return displayIndicatorByte;
  }
  
  public boolean isMsgBrokerConnected ()
  {
    if (m_broker != null)
    {
      if (m_broker.isSocketConnected())
        return true;
    }
    return false;
  }
}
