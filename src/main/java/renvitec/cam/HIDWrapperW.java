/*
 * Java front end for the HIDWrapperJ native library: each public method forwards to a private
 * native method and hands back its result unchanged. A static block tries
 * ClassPathLibraryLoaderHID first and then System.loadLibrary, and records success in m_IsLoaded.
 * Only Initialize and UnSelect check that flag; the other methods call their native method
 * directly.
 */
package renvitec.cam;

import ralradex.tools.RxLogWriter;

/*
*
* This class needs HIDWrapperJ.dll, which is loaded from the JAR via the temp dir
* or else from the java.library.path
* */

public class HIDWrapperW 
{
	private static boolean m_IsLoaded = false;
	private static final String LIB_HIDWRAPPER = "HIDWrapperJ";
	
	static 
	{
		String libName = LIB_HIDWRAPPER;
		boolean bRet = false;
		try
		{
			// A false return leaves m_IsLoaded unset without logging, so the java.library.path
			// lookup below still runs.
			bRet = ClassPathLibraryLoaderHID.loadNativeLibrary();
			if(bRet)
			{
				m_IsLoaded = true;
				System.out.println("Library " + libName + " loaded using temp dir.");
			}
		} catch (UnsatisfiedLinkError e) 
		{
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Failed to load library " + libName, false);
            System.out.println("Could not load libary " + libName);
        }
		
		if(!m_IsLoaded)
		{
			try
			{
				// Resolves the platform file name for HIDWrapperJ on java.library.path, e.g.
				// HIDWrapperJ.dll on Windows.
				System.loadLibrary(libName);
				m_IsLoaded = true;
				System.out.println("Library " + libName + " loaded using working folder.");
            	
			} catch (UnsatisfiedLinkError e) 
            {
        	   e.printStackTrace(System.out);
        	   RxLogWriter.writeLogMsg("Failed to load library " + libName, false);
               System.out.println("Could not load libary " + libName);
            }
		}
	}
	
	public HIDWrapperW()
	{
		
	}
	
	public static boolean isLoaded()
	{
		return m_IsLoaded;
	}
	
    public int Initialize() throws Throwable
    {
    	if(!m_IsLoaded)
		{
			throw new Exception("HIDWrapperW library is not loaded!");
		}
    	
    	int nRet = init();
    	
    	return nRet;
    }
    
    public int SelectDevice()
    {
    	int nRet = selectDevice();
    	
    	return nRet;
    }

	public int OpenDevice()
	{
		int nRet = openDevice();
		
		return nRet;
	}
    
    public String GetSerialNumber()
    {
    	String serialNumber = getSerialNumber();
    	
    	return serialNumber;
    }

    /**
     * The int returned by the native toggle is discarded here.
     */
    public void LightToggle()
    {
    	toggleLight();
    }
    
    public void ZoomToggle()
    {
    	toggleZoom();
    }
    
    public int readStatus()
    {
    	int res = getStatus();
    	
    	return res;
    }
    
    public void UnSelect() throws Exception
    {
    	if(!m_IsLoaded)
		{
			throw new Exception("HIDWrapper library is not loaded");
		}

    	System.out.println("Unload HID device");
    	
    	unselect();
    }
    
    /**
     * These bind by JNI name to functions in HIDWrapperJ; calling any of them while the library is
     * not loaded throws UnsatisfiedLinkError.
     */
    private native int init();
    private native int selectDevice();
    private native int openDevice();
    private native String getSerialNumber();
    private native int unselect();
    private native int toggleLight();
    private native int toggleZoom();
    private native int getStatus();
}
