/*
 * Copies native Windows libraries and a settings file from the classpath to disk and loads one of
 * the libraries. loadNativeLibrary tries each entry of LIB_NAMES in order, writes it into the
 * java.io.tmpdir directory and loads it with Runtime.load. It then places Intracam.ini and
 * DLLVersionJ.dll in that same directory. loadIniFile separately places Intracam.ini in the
 * process working directory when no file of that name is there.
 */
package renvitec.cam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ClassPathLibraryLoaderIC
{
	
   /**
    * Candidates are tried in array order and the loop stops at the first one that loads, so the
    * 32-bit name is attempted before the _64 one.
    */
   private static final String[] LIB_NAMES = 
   {
	   "/renvitec/cam/native/win/intracam.dll",
	   "/renvitec/cam/native/win/intracam_64.dll"
   };
   
   private static final String INI_FILE = "/renvitec/cam/native/win/Intracam.ini";
   private static final String DLL_FILE = "/renvitec/cam/native/win/DLLVersionJ.dll";
   /**
    * Loads library from current JAR archive
    * 
    * The file from JAR is copied into system temporary directory and then loaded. If the file is not found
    * in the JAR, a previously copied file in the temporary directory is loaded. Intracam.ini (if not present)
    * and DLLVersionJ.dll are also copied into the temporary directory.
    * 
    * @return true if one of the libraries was loaded
    */
   public static boolean loadNativeLibrary() 
   {
	   boolean isLibLoaded = false;
	   String tempPath = System.getProperty("java.io.tmpdir");
	   
	   for(String path : LIB_NAMES)
	   {
		   // Keeps the part after the last slash, e.g. "/renvitec/cam/native/win/intracam_64.dll"
		   // gives "intracam_64.dll", which becomes the file name in the temp directory.
		   String libName = path.substring(path.lastIndexOf('/')+1);
		   String libPathName = tempPath + libName;
		   
		   File fileOut = new File(libPathName);
		   try
		   {
			   // The leading slash resolves the path from the classpath root. A null result means
			   // the resource is not packaged, and the else branch then loads whatever file
			   // already sits at libPathName.
			   InputStream in = ClassPathLibraryLoaderIC.class.getResourceAsStream(path);
			   if(in != null)
			   {
				   try
				   {   
			           OutputStream out = new FileOutputStream(fileOut);
			           byte[] buf = new byte[1024];
			           int len;
			           
			           while ((len = in.read(buf)) > 0) 
			           {
			               out.write(buf, 0, len);
			           }
			           out.close();
			           
			           // Runtime.load needs the full path of the written copy. An
			           // UnsatisfiedLinkError here, or any exception during the copy, is swallowed
			           // below so that the next candidate is tried.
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
           
           if(isLibLoaded)
           {
        	   break;
           }
	   }
	   
	   // Intracam.ini
	   String iniName = INI_FILE.substring(INI_FILE.lastIndexOf('/')+1);
	   String iniPathName = tempPath + iniName;
	   
	   // The ini copy is written only when no file of that name exists, so an existing copy in the
	   // temp directory is kept as it is.
	   boolean exists = (new File(iniPathName)).exists();
	   if(!exists)
	   {   
		   try
		   {
			   InputStream in = ClassPathLibraryLoaderIC.class.getResourceAsStream(INI_FILE);
			   if(in != null)
			   {
		   		File fileOut = new File(iniPathName);
				   try
				   {   
			           OutputStream out = new FileOutputStream(fileOut);
			           byte[] buf = new byte[1024];
			           int len;
			           
			           while ((len = in.read(buf)) > 0) 
			           {
			               out.write(buf, 0, len);
			           }
			           out.close();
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
	   }
	   
	   // DLLVersionJ.dll
	   String versionDllName = DLL_FILE.substring(DLL_FILE.lastIndexOf('/')+1);
	   String versionPathName = tempPath + versionDllName;
	   
	   {   
		   // Unlike the ini file, DLLVersionJ.dll is rewritten on every call, and failures here
		   // are ignored without affecting the returned flag.
		   try
		   {
			   InputStream in = ClassPathLibraryLoaderIC.class.getResourceAsStream(DLL_FILE);
			   if(in != null)
			   {
				   File fileOut = new File(versionPathName);
				   try
				   {   
			           OutputStream out = new FileOutputStream(fileOut);
			           byte[] buf = new byte[1024];
			           int len;
			           
			           while ((len = in.read(buf)) > 0) 
			           {
			               out.write(buf, 0, len);
			           }
			           out.close();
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
	   }	   
	   
      // Reflects only the LIB_NAMES loop; the two copies above never change it.
      return isLibLoaded;
   }
   
	/**
	 * Copies Intracam.ini from the classpath into the current working directory when no file with
	 * that name is present there; an existing file is left untouched.
	 */
	public static boolean loadIniFile(int nMajor, int nMinor)
	{
		boolean isOverWritten = false;
		String curpath = ".\\";
		try 
			{
				curpath = new File(".").getCanonicalPath();
			} 
		catch (IOException ex) 
			{
				System.out.println("Could not find current path");
			}
		
		String iniName = INI_FILE.substring(INI_FILE.lastIndexOf('/')+1);

		// A bare file name, so both the existence check and the FileOutputStream below resolve
		// against the working directory.
		boolean exists = (new File(iniName)).exists();

		if(!exists)
		{
			try
			{
			   InputStream in = ClassPathLibraryLoaderIC.class.getResourceAsStream(INI_FILE);
			   if (in != null)
			   {
				  File fileOut = new File(iniName);
				  try
				  {
					  String libIniName = curpath + System.getProperty("file.separator") + iniName;
			          OutputStream out = new FileOutputStream(fileOut);
			          byte[] buf = new byte[1024];
			           int len;
			           
			           while ((len = in.read(buf)) > 0) 
			           {
			               out.write(buf, 0, len);
			           }
			           out.close();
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
		}
		
		return isOverWritten;
	}
   
}
