package renvitec.cam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ClassPathLibraryLoaderHID
{
	
   /**
    * Only one entry, so the loop runs once and the result reports this single library.
    */
   private static final String[] LIB_NAMES = 
   {
	   "/renvitec/cam/native/win/HIDWrapperJ.dll"
   };

   /**
    * Loads library from current JAR archive
    * 
    * The file from JAR is copied into system temporary directory and then loaded. If the file is not found
    * in the JAR, a previously copied file in the temporary directory is loaded.
    * 
    * @return true if the library was loaded
    */
   public static boolean loadNativeLibrary() 
   {
	   boolean isLibLoaded = false;
	   String tempPath = System.getProperty("java.io.tmpdir");
	   
	   for(String path : LIB_NAMES)
	   {
		   String libName = path.substring(path.lastIndexOf('/')+1);
		   String libPathName = tempPath + libName;
		   
		   File fileOut = new File(libPathName);
		   try
		   {
			   // The path starts with '/', so it resolves from the classpath root whichever class
			   // does the lookup.
			   InputStream in = ClassPathLibraryLoader.class.getResourceAsStream(path);
			   if(in != null)
			   {
				   try
				   {   
			           // Overwrites any earlier copy in the temp directory on each call.
			           OutputStream out = new FileOutputStream(fileOut);
			           byte[] buf = new byte[1024];
			           int len;
			           
			           while ((len = in.read(buf)) > 0) 
			           {
			               out.write(buf, 0, len);
			           }
			           out.close();
			           
			           Runtime.getRuntime().load(libPathName);
			           
			           isLibLoaded = true;
				   }
				   finally
				   {
					   in.close();
				   }
			   }
			   else
			   {
				   try
				   {
					   Runtime.getRuntime().load(libPathName);
					   isLibLoaded = true;
				   }
				   finally
				   {
					   in.close();
				   }
			   }
		   }
		   catch(Exception exx)
		   {
		   }
           catch (UnsatisfiedLinkError err) 
           {
        	   // ok
           }
           
           // A failed copy or load leaves isLibLoaded false, so false is returned rather than an
           // error thrown.
           if(isLibLoaded)
           {
        	   break;
           }
	   }
	   
      return isLibLoaded;
   }
   
}
