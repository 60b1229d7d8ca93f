/*
 * Loads a native camera library when the class is initialized and exposes its entry points to Java
 * through thin wrappers. The static initializer picks the 32- or 64-bit library name, tries
 * ClassPathLibraryLoader first and falls back to System.loadLibrary, recording the outcome in the
 * shared static m_IsLoaded flag. init and SetKeyboardHook each check that flag, pass the
 * application's version to the library and reject a library whose major version differs. Most
 * wrappers hand the library a handle of 0 and a one-element status array the native side can write
 * into. acquire turns a failing status into an exception with a readable message.
 */
package renvitec.cam;

import java.util.Vector;

import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RomexisVersion;

/*
 *              Intracam Wrapper for java.
 * */
public class CamWrapper
{
  /*---------------------------------------------------------------------------
   * Return values.
   * -------------------------------------------------------------------------*/
  public static final int STATUS_OK                         = 1;
  /**
   * Codes compared against native results: init and SetKeyboardHook test return values against
   * STATUS_OK, and throwPmTwainErr maps every other code below to a message except
   * STATUS_VERSION_CONFLICT.
   */
  public static final int STATUS_PMLIB_NOT_LOADED           = 2;
  public static final int STATUS_TWAINLIB_NOT_LOADED        = 3;
  public static final int STATUS_VERSION_CONFLICT           = 4;
  public static final int STATUS_CREATE_WINDOW_FAILED       = 5;
  public static final int STATUS_OPEN_DSM_FAILED            = 6;
  public static final int STATUS_DISPLAY_UI_FAILED          = 7;
  public static final int STATUS_OPEN_DSOURCE_FAILED        = 8;
  public static final int STATUS_GET_IMAGE_INFO_FAILED      = 9;
  public static final int STATUS_COMPRESSSION_NOT_SUPPORTED = 10;
  public static final int STATUS_UNSUPPORTED_BIT_COUNT      = 11;
  public static final int STATUS_TRANSFER_ABORTED           = 12;
  public static final int STATUS_TRANSFER_FAILED            = 13;
  
  //*******************************************
  public static final int LIB_VERSION_MAJOR                 = 1;
  /**
   * Only the major number is enforced; the minor number appears only in the conflict message.
   */
  public static final int LIB_VERSION_MINOR                 = 4;
  
  //*******************************************
  public static final int FORMAT_TIFF = 0;
  /**
   * Format codes a caller can pass as preferredFormat to acquire.
   */
  public static final int FORMAT_JPEG = 1;
  public static final int FORMAT_BMP  = 2;
  
  //*******************************************
  private static boolean m_IsLoaded;
  
  //32bit library name
  private static final String LIB_INTRACAM     = "IntraCamJ";
  
  //64bit library name
  private static final String LIB_INTRACAM_64     = "IntraCamJ_64";
  
  //load dll libraries
  static
  {
    // The 32-bit name is the default and is replaced only in a 64-bit Windows process; libName is
    // what the System.loadLibrary fallback and the log messages use.
    String libName = LIB_INTRACAM;
    if(RxTools.is64bitWindowsProcess())
    {
      libName = LIB_INTRACAM_64;
    }//end if
    // Stays false unless one of the loading paths completes; later code reads this flag instead of
    // retrying the load.
    m_IsLoaded = false; 
      try
      {
    	  // A false result and an UnsatisfiedLinkError are handled the same way: both fall through
    	  // to System.loadLibrary with libName.
    	  boolean bRet = ClassPathLibraryLoader.loadNativeLibrary();
    	  if(bRet)
    	  {
    	      m_IsLoaded = true;
    		  System.out.println("Library "+libName+" loaded using temp dir.");
    	  }
    	  else
    	  {
    		  RxLogWriter.writeLogMsg("Failed to load library " + libName +" using classloader from temp dir. Use normal loading", false);
    	      System.out.println("Could not load library " + libName +" using classloader from temp dir. Use normal loading");
    	      try
    	      {
    	    	  System.loadLibrary(libName);
    	    	  m_IsLoaded = true;
    	      }
    	      catch(UnsatisfiedLinkError ex)
    	      {
    	    	  ex.printStackTrace(System.out);
    	    	  RxLogWriter.writeLogMsg("Failed to load library " + libName, false);
    	    	  System.out.println("Could not load library " + libName);
    	      }
    	  }
      }
      catch (UnsatisfiedLinkError e)
      {
    	  // Reached when the classpath loader itself throws a link error; repeats the fallback
    	  // used for a false result.
    	  RxLogWriter.writeLogMsg("Failed to load library " + libName +" using classloader from temp dir. Use normal loading", false);
    	  System.out.println("Could not load libary " + libName + " using classloader from temp dir. Use normal loading");
    	  try
    	  {
      	      System.loadLibrary(libName);
      	      m_IsLoaded = true;
    	  }
          catch(UnsatisfiedLinkError ex)
          {
          	ex.printStackTrace(System.out);
          	RxLogWriter.writeLogMsg("Failed to load library " + libName, false);
        	System.out.println("Could not load libary " + libName);
          }
      }
    }
  
  
   /**
    * True only after a load path succeeded and no later init or SetKeyboardHook call has cleared
    * the flag.
    */
   public static boolean isLoaded()
  {
    return m_IsLoaded;
  }//end isLoaded
  
   /**
    * Same checks as init but through the native SetKBHook entry; either failure clears m_IsLoaded
    * for every instance, so later calls to init, SetKeyboardHook or selectSource throw without
    * reaching the library.
    */
   public void SetKeyboardHook() throws Exception
  {
    if(!m_IsLoaded)
    {
      throw new Exception("IntraCamJ/_64 library is not loaded");
    }//end if
    
    // Only slots 0 and 1 are read; if the native side writes nothing, slot 0 stays 0 and the major
    // check below fails.
    int[] libVersion = new int[] {0,0,0,0};
    RomexisVersion rxVersion = new RomexisVersion();
    int status = SetKBHook(rxVersion.getMajor(),rxVersion.getMinor(), libVersion);
    if(status != STATUS_OK)
    {
      String msg = "Failed to initialize IntraCamJ library"; //$NON-NLS-1$
      RxLogWriter.writeLogMsg(msg, false);
      m_IsLoaded = false;
      throw new Exception(msg);
    }//end if
    
    //control version
    if(libVersion[0] != LIB_VERSION_MAJOR) // check only major version
    {
      // A library reporting 2.0 gives "Version Conflict. Library version is: 2.0 Required version:
      // 1.4", while 1.9 passes because only the major parts are compared.
      String msg = "Version Conflict. Library version is: " + libVersion[0]+"."+libVersion[1]+
                   " Required version: "+LIB_VERSION_MAJOR+"."+LIB_VERSION_MINOR;
      RxLogWriter.writeLogMsg(msg, false);
      m_IsLoaded = false;
      throw new Exception(msg);
    }//end if
  }//end SetKeyboardHook
  
  /**
   * Passes the RomexisVersion major and minor to the native Initialize and validates what comes
   * back; on any failure the shared loaded flag is cleared and the exception carries the logged
   * message.
   */
  public void init() throws Exception
  {
    if(!m_IsLoaded)
    {
      throw new Exception("IntraCamJ/_64 library is not loaded");
    }//end if
    
    int[] libVersion = new int[] {0,0,0,0};
    RomexisVersion rxVersion = new RomexisVersion();
    // Status is checked before the version array, so a failed Initialize is reported as an
    // initialization error even if it also returned a mismatched version.
    int status = Initialize(rxVersion.getMajor(),rxVersion.getMinor(), libVersion);
    if(status != STATUS_OK)
    {
      String msg = "Failed to initialize IntraCamJ library"; //$NON-NLS-1$
      RxLogWriter.writeLogMsg(msg, false);
      m_IsLoaded = false;
      throw new Exception(msg);
    }//end if
    
    //control version
    if(libVersion[0] != LIB_VERSION_MAJOR) // check only major version
    {
      String msg = "Version Conflict. Library version is: " + libVersion[0]+"."+libVersion[1]+
                   " Required version: "+LIB_VERSION_MAJOR+"."+LIB_VERSION_MINOR;
      RxLogWriter.writeLogMsg(msg, false);
      m_IsLoaded = false;
      throw new Exception(msg);
    }//end if
  }//end init

  /**
   * Only verifies that the library is loaded; no native call is made here.
   */
  public void selectSource() throws Exception {
	  if(!m_IsLoaded)
	    {
	      throw new Exception("IntraCam library is not loaded");
	    }//end if
  }//end selectSource
  
  /*---------------------------------------------------------------------------
   * Main Method to acquire.
   * -------------------------------------------------------------------------*/
  public String acquire(int preferredFormat) throws Exception
  {
    String fileName = null;
    // Single slot the native call may write its error code into; it starts at 0, which matches no
    // case in throwPmTwainErr.
    int[] status = new int[] {0};
    
    //Acquire...
	fileName = AcquireAndSave(preferredFormat, status);
    
    if(fileName == null) //status is only examined when no file name is returned
    {
      // A null name with status 0, STATUS_OK or STATUS_VERSION_CONFLICT throws nothing, so acquire
      // returns null; callers need a null check as well as exception handling.
      throwPmTwainErr(status[0]);
    }//end if
    
    return fileName;
  }//end acquire
  
  /*---------------------------------------------------------------------------
   * Throw PM_TWAIN Exception.
   * -------------------------------------------------------------------------*/
  private void throwPmTwainErr(int code) throws Exception
  {
    // msg stays null for codes without a case, which makes the method return quietly rather than
    // throw.
    String msg = null;
    switch(code)
    {
      case STATUS_PMLIB_NOT_LOADED:
        msg = "Failed to load library IntraCamJ"; 
        break;
        
      case STATUS_TWAINLIB_NOT_LOADED:
        msg = "Failed to load IntraCam library"; 
        break;
        
      case STATUS_CREATE_WINDOW_FAILED:
        msg = "Failed to create a window for IntraCam"; 
        break;
        
      case STATUS_OPEN_DSM_FAILED:
        msg = "Failed to open TWAIN data source manager"; 
        break;
       
      case STATUS_DISPLAY_UI_FAILED:
        msg = "Failed to display user interface"; 
        break;
        
      case STATUS_OPEN_DSOURCE_FAILED:
        msg = "Failed to open TWAIN default data source"; 
        break;
        
      case STATUS_GET_IMAGE_INFO_FAILED:
        msg = "Unable to obtain image information (acquire)"; 
        break;
        
      case STATUS_COMPRESSSION_NOT_SUPPORTED:
        msg = "Only uncompressed images are supported currently"; 
        break;
        
      case STATUS_UNSUPPORTED_BIT_COUNT:
        msg = "Unsupported bit count. 8,16 or 24 bits per pixel are supported currently"; 
        break;
        
      case STATUS_TRANSFER_ABORTED:
        msg = "User aborted transfer or failure (acquire)"; 
        break;
        
      case STATUS_TRANSFER_FAILED:
        msg = "Could not save image to file"; 
        break;
        
      //other codes: no msg.. 
    }//end switch
    if(msg != null)
    {
      // The log line is prefixed with the ResImg.T_TWAIN_ERROR text, while the thrown exception
      // carries only the bare message.
      RxLogWriter.writeLogMsg(ResImg.T_TWAIN_ERROR + " " + msg, true);
      throw new Exception(msg);
    }//end if
  }//end throwPmTwainErr
  //*********************************************************************************************************
  // NATIVES
  //**************************************************************************************************************  
  private native int    Initialize(int majorVersion, int minorVersion, int[] libVersion);  
  /**
   * Native entry used by SetKeyboardHook; takes the same arguments and version array as
   * Initialize.
   */
  private native int    SetKBHook(int majorVersion, int minorVersion, int[] libVersion);  
  private native int    SelectSource(int handle);  
  private native String AcquireAndSave(int format, int[] status);
  private native int    Freeze(int handle, int[] status);
  private native int    Resume(int handle, int[] status); 
  private native int    Save(int handle, int[] status);   
  private native int    SetupSource(int handle, int[] status);
  private native int    SetupFormat(int handle, int[] status);
  private native int    SetupDisplay(int handle, int[] status);
  private native String GetCaptureSources(int handle, int[] status);
  private native String StartPreview(int captureSource, int useNativeRendering, int[] status);
  private native int    StopPreview(int captureSource, int[] status);
  private native int    PausePreview(int handle, int[] status); 
  private native int    SetPreviewPos(int x, int y, int [] status);
  private native int    SetPreviewSize(int width, int height, int [] status);
  private native int    SetPreviewLoc(int x, int y, int [] status);
  private native int    EscPressed(int nPrevRes, int[] status);
  private native int    AltKeyPressed(int[] status);

  
  public void freeze()
  {
    int[] status = new int[] {0};
    // The status written by the native call is discarded, so freeze, resume, save and the setup
    // methods report nothing to the caller.
    Freeze(0,status); //pass the handle
  }//end freeze
  
  public void resume()
  {
    int[] status = new int[] {0};
    Resume(0,status); //pass the handle
  }//end resume
  
  public void save()
  {
    int[] status = new int[] {0};
    Save(0,status); //pass the handle
  }//end save
  
  public void setupSource()
  {
    int[] status = new int[] {0};
    SetupSource(0,status); //pass the handle
  }//end setupSource
  
  public void setupFormat()
  {
    int[] status = new int[] {0};
    SetupFormat(0,status); //pass the handle
  }//end setupFormat
  
  public void setupDisplay()
  {
    int[] status = new int[] {0};
    SetupDisplay(0,status); //pass the handle
  }//end setupDisplay
  
  // Return available sources as a vector (native list is ';' separated)
  public  Vector<String> getCaptureSources()
  {
    Vector<String> v = new Vector<String>();
    int[] status = new int[] {0};
    String sources = GetCaptureSources(0,status); //pass the handle
    try
    {
    	// Null or blank text yields an empty vector; otherwise "Cam A;Cam B" becomes two entries.
    	// split drops trailing empty strings, so "Cam A;" gives one entry, but "A;;B" keeps an
    	// empty middle entry, and entries are not trimmed.
    	if(sources != null && sources.trim().length() > 0) {
	        String [] s  = sources.split(";");
	        if(s != null)
	        {
	          for (String so : s)
	          {
	            v.add(new String(so));
	          }//end for
	        }//end if
    }//end if
    }
	catch(Exception e)
	{
		// Any exception during splitting is printed and the partly filled vector is still
		// returned.
		e.printStackTrace(System.out);
	}//catch
    return v;
  }//end getCaptureSource


  public int setPreviewPos(int x, int y)
  {
    int [] status = new int[] {0};
    SetPreviewPos(x, y, status);
    // Returns the status slot rather than the native return value; it is 0 if the native side left
    // it untouched.
    return status[0];
  }//end setPreviewPos
  
  public int setPreviewSize(int width, int height)
  {
    int [] status = new int[]{0};
    SetPreviewSize(width, height, status);
    return status[0];
  }//end setPreviewSize

  // Returns status...
  public int startPreview(int captureSource, int useNativeRendering)
  {
    int[] status = new int[] {0};
    // The String returned by StartPreview is ignored; only the status slot reaches the caller.
    StartPreview(captureSource, useNativeRendering, status);
    return status[0];
  }//end startPreview
  
  // Stops and closes preview
  public void stopPreview()
  {
    int[] status = new int[] {0};
    // Passes 0 as captureSource, not the value given to startPreview.
    StopPreview(0, status);
  }//end stopPreview
  
  // Pauses the preview
  public void pausePreview()
  {
    int[] status = new int[] {0};
    PausePreview(0,status);
  }//end pausePreview
  
  public int escPressed(int nPrevRes)
  {
    int[] status = new int[] {0};
    // Unlike the preview wrappers, returns the native return value and ignores the status slot.
    return EscPressed(nPrevRes,status);
  }//end escPressed
  
  public int altKeyPressed()
  {
    int[] status = new int[] {0};
    return AltKeyPressed(status);
  }//end AltKeyPressed
  
    //** For Testing:
  
  public static void main(String args[])
  {
    // Manual test: a background thread runs init and starts preview on source 0 with
    // useNativeRendering 1, while the main thread waits two seconds and prints the source list;
    // exceptions in the worker are swallowed.
    final CamWrapper twwr = new CamWrapper();

    
    try
    {
     Thread previewThread = new Thread(new Runnable(){
        public void run(){
          try
          {
            twwr.init();
            twwr.startPreview(0, 1);
            // The sleeps keep the thread and its preview alive long enough to watch; stopPreview
            // is never called.
            Thread.sleep(20000);
            System.out.println("return from preview");
            Thread.sleep(2000000);
          }
          catch(Exception ex)
          {
            
          }
        }});
       previewThread.start();
       
       
      Thread.sleep(2000);
      System.out.println("File: " + twwr.getCaptureSources());
      Thread.sleep(200000);
    }//end try
    catch(Throwable e)
    {
      e.printStackTrace(System.out);
    }//end catch
    
  }//end main

}//end class
