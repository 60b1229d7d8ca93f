/*
 * Drives a USB HID camera through the hidapi Java binding, after a static block has loaded the
 * native hidapi library. Instance calls follow an order: Initialize gets the HIDManager,
 * OpenDevice opens the device by vendor and product ID, PrintAlive sends a start-up sequence and
 * reads the serial number, and UnSelect or powerOff end the session. Every command is a write
 * followed by a sleep and readResponse, which keeps the last status byte in m_nStatus for the
 * toggle methods. main runs this sequence on a worker thread as a manual test.
 */
package renvitec.cam;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDManager;

import java.io.IOException;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

public class HIDWrapper 
{
	/**
	 * The Windows and Mac names are identical, so libNameAPI is the same whichever branch runs.
	 */
	private static final String LIB_JAVAHIDAPI_WIN = "hidapi-jni-32";
	private static final String LIB_JAVAHIDAPI_MAC = "hidapi-jni-32";
	private static boolean m_IsLoaded = false;
	
	static 
	{
		String libNameAPI = LIB_JAVAHIDAPI_WIN;
		if(RxTools.isMacOS())
		{
			libNameAPI = LIB_JAVAHIDAPI_MAC;
		}
		
		try
		{
			// First tries the hidapi library's own classpath loader. When it returns false or
			// throws UnsatisfiedLinkError, the same name is looked up on java.library.path with
			// System.loadLibrary, and m_IsLoaded ends up true if either step succeeds. Load
			// failures are logged and printed rather than thrown, so callers check isLoaded().
			boolean bRet = com.codeminders.hidapi.ClassPathLibraryLoader.loadNativeHIDLibrary();
			if(bRet)
			{
				m_IsLoaded = true;
			}
			else // try to load from program dir
			{
	            RxLogWriter.writeLogMsg("Failed to load library " + libNameAPI + " using classloader from temp dir", false);
	            System.out.println("Could not load libary " + libNameAPI +
	            				" using classloader from temp dir");
				
				try
				{
					System.loadLibrary(libNameAPI);
	            	m_IsLoaded = true;
	            	
				} catch (UnsatisfiedLinkError ex) 
				{
					ex.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("Failed to load library " + libNameAPI, false);
		            System.out.println("Could not load libary " + libNameAPI);
		        }
			}
		} catch (UnsatisfiedLinkError e) 
		{
			e.printStackTrace();
            RxLogWriter.writeLogMsg("Failed to load library " + libNameAPI + " using classloader from temp dir", false);
            System.out.println("Could not load libary " + libNameAPI +
            				" using classloader from temp dir");
            
            try
			{
				System.loadLibrary(libNameAPI);
            	m_IsLoaded = true;
            	
			} catch (UnsatisfiedLinkError ex) 
			{
				ex.printStackTrace(System.out);
				RxLogWriter.writeLogMsg("Failed to load library " + libNameAPI, false);
	            System.out.println("Could not load libary " + libNameAPI);
	        }
            
        }
	}
	/**
	 * True when RxTools.isMacOS() reported a Mac at construction; it selects the longer
	 * write-to-read delay in PrintAlive.
	 */
	private boolean m_bIsMac;
	
	public HIDWrapper()
	{
		String sOS = System.getProperty("os.name").toLowerCase();
		if(RxTools.isMacOS())
		{
			m_bIsMac = true;
		}
		else
		{
			m_bIsMac = false;
		}
	}
	
	public static boolean isLoaded()
	{
		return m_IsLoaded;
	}
	
	/**
	 * Last status byte read from the device, buf[0] of the latest response. LightToggle and
	 * ZoomToggle derive their command from it, so it only reflects the device after some
	 * readResponse call.
	 */
	byte m_nStatus = 0;
    protected long peer;
    /**
     * Set by Initialize and OpenDevice, and set back to null when UnSelect or a failed retry in
     * PrintAlive releases them.
     */
    HIDManager m_mgr = null;
    HIDDevice m_dev = null;
    
    //this is VID of the camera device
    static final int VENDOR_ID = 1242;

    //this is PID of the camera device
    static final int PRODUCT_ID = 2330;

    //delay between write buffer & read response
    private static final long READ_UPDATE_DELAY_MS = 200;
    /**
     * PrintAlive uses this instead of READ_UPDATE_DELAY_MS when m_bIsMac is set. readResponse and
     * the other methods always use the 200 ms delay.
     */
    private static final long READ_MAC_UPDATE_DELAY_MS = 600;
    
    /**
     * Throws when the native library failed to load; otherwise takes the HIDManager singleton and
     * returns 1. It must run before OpenDevice so that m_mgr is set.
     */
    public int Initialize() throws Throwable
    {
    	if(!m_IsLoaded)
		{
			throw new Exception("HIDWrapper library is not loaded");
		}
    	
    	m_mgr = HIDManager.getInstance();
    	
    	return 1;
    }

    public int OpenDevice()
    {
    	if(m_mgr != null)
    	{
    		try 
    		{
    			 // A null serial number lets the manager match on the two IDs alone. Returns 1
    			 // when a device was opened and 0 when none matched or the open threw IOException.
    			 m_dev = m_mgr.openById(VENDOR_ID, PRODUCT_ID, null);
    			 if(m_dev != null)
    			 {
    				 return 1;
    			 }
    			 else
    			 {
    				 return 0;
    			 }
    		}
    		catch(IOException iex)
    		{
    			
    		}
    	}
    	else
    	{
    		return 1;
    	}
    	
    	return 0;
    }
    
    public String PrintAlive() throws Exception 
    {
		if(!m_IsLoaded)
		{
			return "";
		}
    	
        String ID = "";
        
        //delay between write & read, longer on Mac
        long nDelay = READ_UPDATE_DELAY_MS;
        if(m_bIsMac)
        {
        	nDelay = READ_MAC_UPDATE_DELAY_MS;
        }
        
        {
        	if(m_dev != null)
        	{
        		try
    			{
    				// Non-blocking mode makes each read return at once, so readResponse ends its
    				// loop when no more data is pending instead of waiting.
    				m_dev.disableBlocking();
    			}catch(IOException xx)
    			{
    				System.out.println("Could not disable blocking");
    			}
        		
    			
                //write power on
                byte[] bytes = new byte[]{0x00, 0x01};
                // If the first write fails, the code waits one delay, closes and reopens the
                // device by ID and retries the write once. If reopening throws, the device is
                // dropped and the original exception rethrown. If the retry fails, the device and
                // the manager are both released and nulled before that error propagates.
                try {
                    m_dev.write(bytes);
                }
                catch (Exception ex)
                {
                	System.out.println("HID write error. Try again");
                	
                    //sleep some
                    try {
                        Thread.sleep(nDelay);
                    } catch (Exception exs) {}
                    
                    try
                    {
                    	m_dev.close();
                    	m_dev = m_mgr.openById(VENDOR_ID, PRODUCT_ID, null);
                    }
                    catch(IOException iex)
                    {
                    	System.out.println("Closing/opening HID device failed");
                    	m_dev.close();
                    	m_dev = null;
                    	throw ex;
                    }
                    
                    try
                    {
                    	if(m_dev == null)
                    	{
                    		throw ex;
                    	}
                    	m_dev.write(bytes);
                    }
                    catch(Exception ex2)
                    {
                    	if(m_dev != null)
                    	{
                    		m_dev.close();
                    	}
                    	m_mgr.release();
                    	System.out.println("Device closed.");
                    	m_dev = null;
                    	m_mgr = null;
                    	throw ex2;
                    }
                }
                //sleep some
                {
                    try {
                        Thread.sleep(nDelay);
                    } catch (Exception ex) {}
                }
                // Each command follows the same pattern: write, wait nDelay, then drain the
                // responses. Read errors are only printed so the sequence continues, while a write
                // error on the later two commands propagates.
                try {
                    readResponse();
                }
                catch (IOException ex) {
                	System.out.println("Could not read respose");
                }
                System.out.println("Extended mode");
 
                m_dev.write(new byte[]{0x00, 0x03});
                //sleep some
                {
                    try {
                        Thread.sleep(nDelay);
                    } catch (Exception ex) {}
                }
                try {
                    readResponse();
                }
                catch (IOException ex) {
                	System.out.println("Could not read respose");
                }

                System.out.println("Light");
                m_dev.write(new byte[]{0x00, 0x13});
                //sleep some
                {
                    try {
                        Thread.sleep(nDelay);
                    } catch (Exception ex) {}
                }
                try {
                    readResponse();
                }
                catch (IOException ex) {
                	System.out.println("Could not read respose");
                }
                
                //read serial number
                ID = m_dev.getSerialNumberString();
                System.out.println("Camera ID: " + ID);
            }
		}
        return ID;
    }

    /**
     * Reads up to 11 bytes per call, prints each byte and stores the first as m_nStatus, then
     * sleeps 200 ms and reads again while data keeps arriving. nTimes reaches 11 on the twelfth
     * read, whose data is then discarded, so at most 11 responses are processed. A first read of 0
     * bytes only prints a notice and leaves m_nStatus unchanged.
     */
    public void readResponse() throws IOException
    {
        byte[] buf = new byte[11];
        int n = m_dev.read(buf);

        int nTimes = 0;
        if(n > 0)
        {
            while(n > 0)
            {
                for(int i=0; i<n; i++)
                {
                    System.out.println(buf[i]);
                }

                m_nStatus = buf[0];

                //sleep some
                {
                    try {
                        Thread.sleep(READ_UPDATE_DELAY_MS);
                    } catch (Exception ex) {}
                }

                n = m_dev.read(buf);
                nTimes++;

                //not more than 10 loops
                if(nTimes > 10)
                {
                	n = 0;
                }
            }
        }
        else
        {
        	System.out.println("No status from camera");
        }
    }
    
    public void LightToggle()
    {
        // Bit 4 (0x10) of the status byte tracks the light. Example: status 0x15 gives nSet 1, so
        // 0x15 & 0x0f = 0x05 is sent, and that mask also clears bits 5 to 7. Status 0x05 gives
        // nSet 0, so 0x05 | 0x10 = 0x15 is sent.
        int nSet = (m_nStatus & 0x10) >> 4;

        //variable just to hold a byte
        byte bStatus = m_nStatus;
        if(nSet > 0)
        { //isset bit so we need to reset
        	System.out.println("Light on. Set OFF");
            bStatus = (byte)(m_nStatus & 0x0f);
        }
        else
        {   //light is off so set the bit
        	System.out.println("Light Off.Set On");
            bStatus = (byte)(m_nStatus | 0x10);
        }
        //send Byte
        try {
            // The new status byte itself is the command. The following readResponse sets m_nStatus
            // from the device's reply, not from the sent value.
            m_dev.write(new byte[]{0x00, bStatus});
        }
        catch (Exception ex) {
        	System.out.println("Could not write Light  ON/OFF");
        }
        //sleep some
        {
            try {
                Thread.sleep(READ_UPDATE_DELAY_MS);
            } catch (Exception ex) {}
        }
        try {
            readResponse();
        }
        catch (IOException ex) {
        	System.out.println("Could not read respose");
        }
    }

    public void ZoomToggle()
    {
        // Bit 2 (0x04) tracks zoom, and the mask 0xfb clears only that bit. Example: status 0x05
        // gives nSet 1 and sends 0x01, while status 0x01 gives nSet 0 and sends 0x05.
        int nSet = (m_nStatus & 0x04) >> 2;

        byte bStatus = m_nStatus;
        if(nSet > 0)
        { //isSet so need to reset
        	System.out.println("Zoom on. Set OFF");
            bStatus = (byte)(m_nStatus & 0xfb);
        }
        else
        {   //isReset so need to add one
        	System.out.println("Zoom Off.Set On");
            bStatus = (byte)(m_nStatus | 0x04);
        }
        //send Byte
        try {
            m_dev.write(new byte[]{0x00, bStatus});
        }
        catch (Exception ex) {
        	System.out.println("Could not write Zoom  ON/OFF");
        }
        //sleep some
        {
            try {
                Thread.sleep(READ_UPDATE_DELAY_MS);
            } catch (Exception ex) {}
        }
        try {
            readResponse();
        }
        catch (IOException ex) {
        	System.out.println("Could not read respose");
        }
    }
    
    /**
     * Drains pending responses and returns the last status byte widened to int with sign
     * extension, so 0x90 comes back as -112. With no response, the previous m_nStatus is returned.
     */
    public int readStatus()
    {
        try {
            readResponse();
        }
        catch (Exception ex) {
        	System.out.println("Could not read status from respose");
        }

        return m_nStatus;
    }
    
    /**
     * Sends the zero command byte without reading a reply and, unlike UnSelect, lets write and
     * sleep exceptions reach the caller; the device stays open.
     */
    public void powerOff() throws Exception
    {
    	if(!m_IsLoaded)
		{
			throw new Exception("HIDWrapper library is not loaded");
		}
    	
    	System.out.println("power OFF from HID camera");
	    if(m_dev != null)
		{
	    	m_dev.write(new byte[]{0x00, 0x00});
	        //sleep some
	        {
	            Thread.sleep(READ_UPDATE_DELAY_MS);
	        }
		}
    }

    /**
     * Ends a session: sends the zero command, drains the reply, then closes the device and
     * releases the manager, pausing 200 ms between steps. Only the not-loaded check throws. Other
     * failures are printed, and if close or release throws, the fields keep their values.
     */
    public void UnSelect() throws Exception
    {
    	if(!m_IsLoaded)
		{
    		System.out.println("HIDWrapper library is not loaded");
			throw new Exception("HIDWrapper library is not loaded");
		}

    	System.out.println("Unload HID device");
	    if(m_dev != null)
		{
	    	System.out.println("Setting power off");
	    	
	    	try
	    	{
	    		m_dev.write(new byte[]{0x00, 0x00});
	    	}
	    	catch(Exception ex)
	    	{
	    		System.out.println("Exception: Could not write power off");
	    	}
	    	
	        //sleep some
	        {
	            try
				{
					Thread.sleep(READ_UPDATE_DELAY_MS);
				}
				catch (Exception ex) 
				{
					
				}
	        }
	        try {
	            readResponse();
	        }
	        catch (IOException ex) {
	        	System.out.println("Could not read respose");
	        }
	        
	        //sleep some
	        {
	            try 
	            {
	                Thread.sleep(READ_UPDATE_DELAY_MS);
	            } catch (Exception ex) {}
	        }
	        
	        try
	        {
	        	m_dev.close();
	  	        m_mgr.release();
	  	        m_dev = null;
	  	        m_mgr = null;
	        }
	        catch(Exception ex)
	        {
	        	System.out.println("Exception: Could not close device/release HID manager");
	        }
	        
	        //sleep some
	        {
	            try 
	            {
	                Thread.sleep(READ_UPDATE_DELAY_MS);
	            } catch (Exception ex) {}
	        }
	        
	        
		}
	    else
	    {
	    	System.out.println("Device was already closed & unloaded");
	    }
    }
    
    /**
     * Shared between main and its worker thread. main keeps polling while either flag is true, and
     * the worker clears both at the end of its run.
     */
    static boolean bRunning = false;
    static boolean bStarted = false;

    /**
     * Manual test. The worker runs Initialize, OpenDevice and PrintAlive, keeps the device powered
     * for 8 seconds, then calls UnSelect. A PrintAlive failure triggers an early UnSelect, but the
     * run still continues to the final one. main polls the flags every 2 seconds and waits 5 more
     * seconds before it ends.
     */
    public static void main(String[] args) 
    {
    	final HIDWrapper twwr = new HIDWrapper();
    	Thread testThread = new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					twwr.Initialize();
				} 
				catch (Throwable x) 
				{
					System.out.println("Could not open HID manager");
				}
			    bRunning = true;
			    try
			    {
			    	int nRet = twwr.OpenDevice();
			    	if(nRet == 1)
			    	{
			    		System.out.println("HID manager opened");
			    	}
			    	else
			    	{
			    		System.out.println("Could not open HID manager");
			    	}
			    }
			    catch(Exception iex)
			    {
			    	System.out.println("Exception: Could not open HID manager");
			    }
			    
			    try 
			    {
			    	twwr.PrintAlive();
				} 
			    catch (Exception ex) 
				{
			    	   System.out.println("Could not set POWER on. HID camera not connected?");
			           try
			           {
			        	   twwr.UnSelect();
			           }
			           catch(Exception exx)
			           {
			        	   exx.printStackTrace();
			        	   System.out.println("Unselect Exception: " + "Program ended");
			        	   bRunning = false;
			           }
			        System.out.println("PrintAlive Exception: " + "Program ended");
			        bRunning = false;
				}
			    //sleep some
			    {
			    	try {
			    		Thread.sleep(8000);
			    	} catch (Exception ex) {}
			    }
			    
			    try 
                {
                	twwr.UnSelect();
				} 
                catch (Exception e) 
				{
                	e.printStackTrace();
                	System.out.println("Unselect exception: " + "Program ended");
                	bRunning = false;
                	// A failing final UnSelect ends the JVM directly, skipping the flag clearing
                	// below and main's closing wait.
                	System.exit(0);
				}
                bRunning = false;
                bStarted = false;
			}
		});
		
		testThread.start();
		bStarted = true;
    	//wait that thread is ended
		while(bRunning || bStarted)
    	{
			try
			{
				System.out.println("Sleeps 2 seconds");
				Thread.sleep(2000);
			}
			catch(Exception ex)
			{
				
			}
    		
    	}
		System.out.println("Thread ended. Wait for wrapper reads and prints all status messages and infos");
		//let wrapper read and notify print's & and info's to program
		try
		{
			System.out.println("Sleeps 5 seconds");
			Thread.sleep(5000);
		}
		catch(Exception ex)
		{
			
		}
		
	    System.out.println("Program ended");
    }
}
