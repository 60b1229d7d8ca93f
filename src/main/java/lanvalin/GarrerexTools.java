package lanvalin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File and platform helper methods.
 */
public class GarrerexTools {

	/**
	 * Utility class not for instantiation
	 */
	private GarrerexTools() {
	}

	/**
	 * Reads a file with the given filename into a byte array.
	 * @param filename filename with path to read
	 * @return byte array with file information
	 * @throws IOException Any IO errors
	 */
	public static byte[] readAsBytes(String filename) throws IOException {
		File file = new File(filename);
		return readAsBytes(file);
	}

	/**
	 * Reads a file into a byte array.
	 * @param file file to read
	 * @return byte array with file information
	 * @throws IOException Any IO errors
	 */
	public static byte[] readAsBytes(File file) throws IOException {
		// The array is sized from file.length() when the call starts. A file larger than
		// Integer.MAX_VALUE overflows the cast, and a file that grows while it is read overruns
		// the array.
		int size = (int) file.length();
		byte[] data = new byte[size];
		byte buf[] = new byte[1024 * 1024];
		int addr = 0;
		int bytesread = 1;

		// The stream is not closed if read throws.
		FileInputStream fis = new FileInputStream(file);
		while (bytesread > 0) {
			bytesread = fis.read(buf);
			if (bytesread > 0) {
				System.arraycopy(buf, 0, data, addr, bytesread);
				addr += bytesread;
			}
		}
		fis.close();

		return data;
	}
	
	/**
	 * Reads a file and returns the lines in the file.
	 * @param file File to read
	 * @param addEmptyLines if true and there are empty lines, these will be included. Otherwise they will not.
	 * @return List of lines in the file. The list will be empty if the file is empty.
	 * @throws IOException On read errors
	 */
	public static LinkedList<String> readTextFile(File file, boolean addEmptyLines) throws IOException {
		LinkedList<String> lines = new LinkedList<String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
            String line = null;
            
            while( (line = reader.readLine()) != null ) {
            	// With addEmptyLines false, only zero-length lines are dropped; lines of just
            	// whitespace are kept.
            	if( !addEmptyLines && line.length() <= 0 )
            		continue; // don't add empty lines if told not to.
            	lines.add(line);
            }
		} finally {
			if (reader != null)
				reader.close();
		}
		return lines;
	}
	

	/**
	 * Checks if this process is 64bit or 32bit.
	 * @return True if the process is a 64bit process on a 64bit OS. Otherwise return false. 
	 */
	public static boolean is64bitProcess() {
		boolean is64Bit = false;
		// This JVM property may be missing on some JVMs; then the result is false.
		String prop = System.getProperty("sun.arch.data.model");
		
		if(prop != null && prop.contains("64")) {
			is64Bit = true;
		}
		
		return is64Bit;
	}
	
	/**
	 * Checks if the OS is 64bit Windows and this process is 64bit. 
	 * @return True if this is a Windows and 64bit process running on a 64bit Windows OS, otherwise return false.
	 */
	public static boolean is64bitWindowsProcess() {
		return isWindowsOS() && is64bitProcess();
	}
	
	/**
	 * Checks if the OS is Windows.
	 * @return True if the OS is Windows. Otherwise return false. 
	 */
	public static boolean isWindowsOS()	{
		boolean isWindows = false;
		String os = System.getProperty("os.name" );
	
		// Any os.name containing "win" in any case counts as Windows. "Darwin" also contains
		// "win", so Mac OS matches too.
		if(os != null && (os.toLowerCase().indexOf("win") >= 0)) {
			isWindows = true;
		}
		
		return isWindows;
	}

	/**
	 * Checks if the OS is Mac OS.
	 * @return True if the OS is Mac OS. Otherwise return false. 
	 */
	public static boolean isMacOS() {
		boolean isMac = false;
		String os = System.getProperty("os.name" );
	
		if(os != null && (os.toLowerCase().indexOf("mac") >= 0)) {
			isMac = true;
		}
		
		return isMac;
	}
	
	/**
	 * Unzips the given zipfile to the given folder.
	 * Entries whose names would lead outside the target folder are skipped.
	 * @param  filename 	Filename of the file to read and unzip.
	 * @param copyFolder 	Name of the target folder. If the target folder does not exist, it is created.   
	 * @return 	List of absolute filenames that are contained in the unzipped file zip. Directory 'copyFolder' does not appear in the result even if it is included in the zipfile. 
	 * 			If operation fails a null will be returned.
	 * @throws IOException	On IO-related problems, e.g. missing file 'filename' from disk.
	 */
	public static LinkedList<String> unZipFile(String filename, String copyFolder) throws IOException {
		final int BUFFER = 2048;
		
		// A null argument gives null, not an exception.
		if( filename != null && copyFolder != null ) {
		
			LinkedList<String> unzippedFiles = new LinkedList<String>();
	
		    BufferedOutputStream dest = null;
		    FileInputStream fis = new FileInputStream(filename);
		    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		    ZipEntry entry;
		    while((entry = zis.getNextEntry()) != null) {
		      // The name is wrapped in slashes with backslashes normalised, so "../a", "a/../b"
		      // and a bare ".." all match and are skipped. Absolute entry names are not checked
		      // here.
		      if(("/" + entry.getName().replace('\\', '/') + "/").contains("/../")) {
		    	  continue; // entry would be written outside the target folder
		      }
		      if(entry.isDirectory()){
		    	  // copyFolder is joined without a separator, so it must already end with one; see
		    	  // addFileSeparatorIfNeeded.
		    	  File dir = new File(copyFolder + entry.getName());
		    	  dir.mkdirs();
		      }else {
		    	  File file = new File(copyFolder + entry.getName());
		    	  File parentDir = file.getParentFile();
		    	  // getParentFile returns null when copyFolder is empty and the entry has no
		    	  // directory part, and then this throws.
		    	  parentDir.mkdirs();
		    	  
		    	  int count;
		      	  byte data[] = new byte[BUFFER];
		    	  String destFilename = copyFolder + entry.getName();
		          FileOutputStream fos = new FileOutputStream(destFilename);
		          dest = new BufferedOutputStream(fos, BUFFER);
		          // zis.read returns -1 at the end of the current entry, not at the end of the
		          // archive.
		          while ((count = zis.read(data, 0, BUFFER)) != -1) {
		            dest.write(data, 0, count);
		          }
		          dest.flush();
		          dest.close();
		          
		          unzippedFiles.add(destFilename);
		      }
		    }
		    // On an exception the input and current output streams stay open.
		    zis.close();
			return unzippedFiles;
		}
		return null;
	}
	
	/**
	 * Makes sure the given path Ends with a File separator.
	 * @param path Path to process.
	 * @return	Path ending with a File separator.
	 */
	public static String addFileSeparatorIfNeeded(String path) {
		if(path == null)
			return null;
		String newPath = new String(path);
		// Either kind of slash counts as an ending, but the one added is always the platform
		// separator.
		if(!(newPath.endsWith("/")||newPath.endsWith("\\")))
			newPath += File.separator;
		
		return newPath;
	}
	
}
