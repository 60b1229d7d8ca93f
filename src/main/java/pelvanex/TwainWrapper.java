/*
 * Loads a native TWAIN bridge library once per class load and exposes its calls through checked
 * Java methods. The static initializer picks the library and records success in m_IsLoaded. init
 * must run next: it passes the application's version to the native Initialize and checks the
 * library major version that comes back. selectSource, setSource, acquire and getSourceNames then
 * call native methods, and throwPmTwainErr logs failure status codes and turns them into
 * exceptions with readable text. A failed init clears m_IsLoaded, so later guarded calls throw.
 */
package pelvanex;

import belsatec.res.img.ResImg;
import belsatec.tools.RxClientTools;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RomexisVersion;

public class TwainWrapper {

		 // Status codes;
		 public static final int STATUS_OK = 1; 
		 /**
		  * These are status codes returned by the native methods or written into their status
		  * arrays; throwPmTwainErr maps them to messages.
		  */
		 public static final int STATUS_PMLIB_NOT_LOADED = 2;
		 public static final int STATUS_TWAINLIB_NOT_LOADED = 3;
		 public static final int STATUS_VERSION_CONFLICT = 4;
		 public static final int STATUS_CREATE_WINDOW_FAILED = 5;
		 public static final int STATUS_OPEN_DSM_FAILED = 6;
		 public static final int STATUS_DISPLAY_UI_FAILED = 7;
		 public static final int STATUS_OPEN_DSOURCE_FAILED = 8;
		 public static final int STATUS_GET_IMAGE_INFO_FAILED = 9;
		 public static final int STATUS_COMPRESSSION_NOT_SUPPORTED = 10;
		 public static final int STATUS_UNSUPPORTED_BIT_COUNT = 11;
		 public static final int STATUS_TRANSFER_ABORTED = 12;
		 public static final int STATUS_TRANSFER_FAILED = 13;
		 
		 
		 /**
		  * Only the major number must match the native library; the minor number appears only in
		  * the conflict message.
		  */
		 public static final int LIB_VERSION_MAJOR = 1;
		 public static final int LIB_VERSION_MINOR = 4;
		 
		 /**
		  * Values passed as preferredFormat to acquire.
		  */
		 public static final int FORMAT_TIFF = 0;
		 public static final int FORMAT_JPEG = 1;
		 public static final int FORMAT_BMP = 2;
		 
		 private static final String LIB_PMTWAIN    = "PmTwainJ";
		 private static final String LIB_PMTWAIN_64 = "PmTwainJ_64";
		 
		 /**
		  * Shared by all instances; set by the static initializer and cleared by a failed init.
		  */
		 private static boolean m_IsLoaded = false;
		 
		 public static boolean isLoaded() {
			 return m_IsLoaded;
		 }
		 
		 static {

			 String libName = LIB_PMTWAIN; 
			 // A null result is treated as meaning no 32-bit Java command is available, which,
			 // together with a 64-bit Windows process, selects the 64-bit library.
			 String jvmCmd = RxClientTools.get32bitJavaCmd();  
			 
			 
			 // if windows 64 bit and no 32 bit java command available
			 // load 64 bit library version
			 if(RxTools.is64bitWindowsProcess() && jvmCmd == null) {
				 libName = LIB_PMTWAIN_64;
			 }
			 
			 try {
				 
				 RxLogWriter.writeLogMsg("Loading library " + libName, false);
				 
			     System.loadLibrary(libName);
			     m_IsLoaded = true;
			     
			 } catch (UnsatisfiedLinkError  e) {
			     RxLogWriter.writeLogMsg("Failed to load library " + libName, false );
			     
			 }
			 
			 
			 
		 	
		 }

		 public void init() throws Exception {
		 
			 if(!m_IsLoaded) {
				 throw new Exception("TWAIN library is not loaded"); 
			 }
			 
			 // Output array filled by the native call; only indexes 0 and 1 are read here.
			 int[] libVersion = {0,0,0,0};
			 RomexisVersion rxVersion = new RomexisVersion();
			 int status = Initialize(rxVersion.getMajor(), rxVersion.getMinor(), libVersion);
			 
		    if(status != STATUS_OK)
		    {
		    	String msg = "Failed to initialize TWAIN library";
		    	RxLogWriter.writeLogMsg(msg, false);
		    	// Cleared so that later guarded calls fail fast instead of reaching a native layer
		    	// that did not initialize.
		    	m_IsLoaded = false;
		    	throw new Exception(msg);
		    }

			//check library version
		    if(libVersion[0] != LIB_VERSION_MAJOR)
		    {
		    	String msg = "Version Conflict. Library version is: " + libVersion[0] + "." + libVersion[1] +
		    		" Required version: " + LIB_VERSION_MAJOR + "." + LIB_VERSION_MINOR;
		    	RxLogWriter.writeLogMsg(msg, false);
		    	m_IsLoaded = false;
		    	throw new Exception(msg);
		    }

		 }
		 
		  public void selectSource() throws Exception {
			  if(!m_IsLoaded) {
				 throw new Exception("TWAIN library is not loaded"); 
			  }

		      int ret = SelectSource();
		      if(ret != STATUS_OK)
		         throwPmTwainErr(ret);

		   }
		   
		   public void setSource(String sourceName) throws Exception {
			   if(!m_IsLoaded) {
				   throw new Exception("TWAIN library is not loaded"); 
			   }
			   
		      int ret = SetSource(sourceName);
		      if(ret != STATUS_OK) {
		         throwPmTwainErr(ret);
		      }
		   }
		  
		 public String acquire(int preferredFormat, int patientInternalId) throws Exception {
			
		    int[] status = {0};
		 
		    // The native call fills status[0] and returns null on failure; the null return, not
		    // the status value, decides whether an error is raised.
		    String fileName = AcquireAndSave(preferredFormat, status, patientInternalId);
		    if(fileName == null)
		       throwPmTwainErr(status[0]);
		    
		    return fileName;
		 }
		 
		 public String getSourceNames() throws Exception {
								    
			    int[] status = {0};
	 
			    String fileName = GetSourceNames();
			    if(fileName == null)
			       throwPmTwainErr(status[0]);
			    
			    return fileName;
			 
		 }

		private void throwPmTwainErr(int code) throws Exception {
			
			String msg = null;
			
			// Codes with no case here, such as STATUS_OK and STATUS_VERSION_CONFLICT, leave msg
			// null, so the method returns without throwing.
			switch(code) {
				case STATUS_OK: break;
				case STATUS_PMLIB_NOT_LOADED: msg = "Failed to load library PmTwainJ"; break;
				case STATUS_TWAINLIB_NOT_LOADED: msg = "Failed to load TWAIN library"; break;
				case STATUS_CREATE_WINDOW_FAILED: msg = "Failed to create a window for TWAIN"; break;
				case STATUS_OPEN_DSM_FAILED: msg = "Failed to open TWAIN data source manager"; break;
				case STATUS_DISPLAY_UI_FAILED: msg = "Failed to display user interface"; break;
				case STATUS_OPEN_DSOURCE_FAILED: msg = "Failed to open TWAIN default data source"; break;
				case STATUS_GET_IMAGE_INFO_FAILED: msg = "Unable to obtain image information (acquire)"; break;
				case STATUS_COMPRESSSION_NOT_SUPPORTED: msg = "Only uncompressed images are supported currently"; break;
				case STATUS_UNSUPPORTED_BIT_COUNT: msg = "Unsupported bit count. 8,16 or 24 bits per pixel are supported currently"; break;
				case STATUS_TRANSFER_ABORTED: msg = "User aborted transfer or failure (acquire)"; break;
				case STATUS_TRANSFER_FAILED: msg = "Could not save image to file"; break;	
			}
			
			if(msg != null) {
				// Logged with the flag set to true, unlike the load and init messages, which pass
				// false.
				RxLogWriter.writeLogMsg(ResImg.T_TWAIN_ERROR + " "+ msg, true);
				throw new Exception(msg);
			}
			
		}

		/**
		 * These are implemented in the loaded library; calling one when the library did not load
		 * throws UnsatisfiedLinkError.
		 */
		private native int Initialize(int majorVersion, int minorVersion, int[] libVersion);
		private native int SelectSource();
		private native String AcquireAndSave(int preferredFormat, int[] status, int patientInternalID);
		private native String GetSourceNames();
		private native int SetSource(String sourceName);
	

		

		  /**
		   * Runs init and then one TIFF acquire with patient id -1, printing the file name or any
		   * Throwable.
		   */
		  public static void main(String[] args) {
		   
		   TwainWrapper twwr = new TwainWrapper();

		   try {
			   
		     twwr.init();
		     String filename = twwr.acquire(FORMAT_TIFF,-1);
		     System.out.println("File: " + filename);
		     
		   } catch (Throwable e) {
		     System.out.println(e);

		   } 
		   
		  
		 }



}
