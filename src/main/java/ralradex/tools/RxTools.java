/*
 * Static helpers for a Romexis client or server process: they detect the platform and JVM bitness,
 * look up the host name and IP, find the install folder and config or library files, and turn
 * lists of beans into arrays through a named getter. The uncaught-exception handlers log the
 * throwable and may open a modal error-report dialog. That dialog appends the log file named by
 * setLogFileName and offers copy-to-clipboard or sending by mail through java.awt.Desktop. Desktop
 * support is probed once by reflection in the static initializer, and isDesktopAvailable reads
 * those cached fields. All state is static and the class cannot be instantiated.
 */
package ralradex.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;

import ralradex.types.RomexisVersion;

// Tools
public final class RxTools
{
	/**
	 * Private, so the class is used only through its static members.
	 */
	private RxTools()
	{
		// Empty Private Constructor
	}

	/**
	 * Bare log file name; the error dialog appends it to the temp directory when it copies the log
	 * into the report. It changes only through setLogFileName.
	 */
	private static String m_logFileName = "RomexisClient.log";

	/**
	 * Call this before any error dialog appears so the dialog reads the right file. A null name
	 * would be appended as the text null.
	 */
	public static void setLogFileName(String logFileName)
	{
		m_logFileName = logFileName;
	}

	/**
	 * On macOS this returns the shared logs folder and creates it, with any missing parents, if it
	 * is absent. If that creation fails, and on every other OS, it returns FileTools.getTempDir().
	 * An existing folder is returned without further checks.
	 */
	public static String getLogFilePath()
	{
		if (isMacOS())
		{
			String strFolder = "/Library/Logs/Planmeca/";
			File   folder    = new File(strFolder);

			boolean dirExists = true;

			if (!folder.exists())
			{
				dirExists = folder.mkdirs();
			}

			// dirExists stays true when the folder already existed; otherwise it holds the result
			// of mkdirs.
			if (dirExists)
                            return strFolder;
			else
			{
				System.out.println("Could not create logfile-path: " + strFolder +
								   ". Using temp directory instead.");
				return FileTools.getTempDir();
			}
		}
		else
                return FileTools.getTempDir();
	}

        // For CalibrationTool only.
        public static String getLogFilePathCalibTool()
        {
		// macOS handling is the same as in getLogFilePath. Only the non-mac branch below differs:
		// it uses a Logs folder under the application data folder instead of the temp directory.
		if (isMacOS())
		{
			String strFolder = "/Library/Logs/Planmeca/";
			File   folder    = new File(strFolder);

			boolean dirExists = true;

			if (!folder.exists())
			{
				dirExists = folder.mkdirs();
			}

			if (dirExists)
                            return strFolder;
			else
			{
				System.out.println("Could not create logfile-path: " + strFolder +
								       ". Using temp directory instead.");
				return FileTools.getTempDir();
			}
		}
                else
                {
                    // Built with forward slashes, which java.io.File also accepts on Windows. The
                    // folder is created on the first call, and the method falls back to the temp
                    // directory if creation fails.
                    String strFolder =  FileTools.getAppDataFolder() + "/Planmeca/Logs/";
                    File   folder    = new File(strFolder);

                    boolean dirExists = true;

                    if (!folder.exists())
                    {
                            dirExists = folder.mkdirs();
                    }

                    if (dirExists)
                        return strFolder;
                    else
                    {
                        System.out.println("Could not create logfile-path: " + strFolder + ". Using temp directory instead.");
                        return FileTools.getTempDir();
                    }
                }
	}

	/**
	 * Reads the JVM data model property, so this reports the bitness of the running JVM, not of
	 * the OS. A 32-bit JVM on 64-bit Windows gives false, and an absent property also gives false.
	 */
	public static boolean is64bitProcess()
	{
		boolean is64Bit = false;
		String  prop    = System.getProperty("sun.arch.data.model");

		if ( (prop != null) && (prop.contains("64")) )
        {
        	is64Bit = true;
        }

        return is64Bit;
	}

	/**
	 * True only when both checks hold; a 64-bit JVM on macOS gives false.
	 */
	public static boolean is64bitWindowsProcess()
	{
		return (isWindowsOS() && is64bitProcess());
	}

	/**
	 * Case-insensitive substring test on os.name, so any name containing win, such as Windows 10,
	 * matches. A missing property gives false.
	 */
	public static boolean isWindowsOS()
	{
		boolean isWindows = false;
		String  os        = System.getProperty("os.name");

		if ( (os != null) && (os.toLowerCase().indexOf("win") >= 0) )
		{
            isWindows = true;
		}

		return isWindows;
	}

	/**
	 * Same substring test as isWindowsOS, looking for mac instead.
	 */
	public static boolean isMacOS()
	{
		boolean isMac = false;
		String  os    = System.getProperty("os.name");

		if ( (os != null) && (os.toLowerCase().indexOf("mac") >= 0) )
		{
			isMac = true;
		}

        return isMac;
	}

	/**
	 * Prefers the CLIENTNAME environment variable, treating it as unset when it is empty or equals
	 * CONSOLE in any case. Otherwise it falls back to the local host name. If that lookup throws,
	 * the failure is logged and a fixed placeholder text is returned instead.
	 */
	public static String getClientName()
	{
		String clientName = System.getenv("CLIENTNAME");

		if (clientName != null)
		{
			if (clientName.length() == 0)
				clientName = null;
			else
			{
				if (clientName.toUpperCase().equals("CONSOLE"))
					clientName = null;
			}
		}

		// Reached both when the variable was missing and when it was cleared above.
		if (clientName == null)
		{
			InetAddress inetAddress = null;

			try
			{
				inetAddress = InetAddress.getLocalHost();

				clientName = inetAddress.getHostName();
			}
			catch (Exception e)
			{
				RxLogWriter.writeLogMsg("Failed to get InetAddress" + "\n" + e, false);

				clientName = " clientName not available ";
			}
		}

		return clientName;
	}

	/**
	 * Returns the local host address as text, or null if the lookup throws, so callers must handle
	 * null, unlike with getClientName.
	 */
	public static String getClientIP()
	{
		String ip = null;

		try
		{
			InetAddress inetAddress = InetAddress.getLocalHost();
			ip = inetAddress.getHostAddress();
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("getClientIP(): Failed to get InetAddress" + "\n" + e, false);
		}

		return ip;
	}

	/**
	 * Calls the no-argument getter named strGetMethod on each element and collects the Integer
	 * results. The Method is resolved once from the first element's class, so every element must
	 * be of that class or a subclass. Any other element makes invoke throw, which gives a null
	 * result. Null is also returned for an empty list, a missing getter, or a getter returning
	 * null, because unboxing then throws. Example: two beans whose getId returns 3 and 7, with
	 * strGetMethod getId, give {3, 7}.
	 */
	public static int[] arrListToIntArr(ArrayList arrlist, String strGetMethod)
	{
		int size = arrlist.size();

		if (size == 0)
			return null;

		Object  ob        = arrlist.get(0);
		Method  getMethod = null;

		try
		{
			getMethod = ob.getClass().getMethod(strGetMethod);
		}
		catch (Exception ex)
		{
			return null;
		}

		int[] iarr = new int[size];

		for (int n = 0; n < size; n++)
		{
			ob = arrlist.get(n);

			try
			{
				// A getter returning a non-Integer fails this cast, and the catch turns that into
				// a null result.
				Integer i = (Integer)getMethod.invoke(ob);

				iarr[n] = i.intValue();
			}
			catch (Exception ex)
			{
				return null;
			}
		}

		return iarr;
	}

	/**
	 * String version of arrListToIntArr, with the same lookup and failure rules. A getter
	 * returning null stores null in its slot instead of failing.
	 */
	public static String[] arrListToStringArr(ArrayList arrlist, String strGetMethod)
	{
		int size = arrlist.size();
		if (size == 0)
            return null;

		Object  ob        = arrlist.get(0);
		Method  getMethod = null;

		try
		{
			getMethod = ob.getClass().getMethod(strGetMethod);
		}
		catch (Exception ex)
		{
			return null;
		}

		String[] sarr = new String[size];

		for (int n = 0; n < size; n++)
		{
			ob = arrlist.get(n);

			try
			{
				sarr[n] = (String)getMethod.invoke(ob);
			}
			catch (Exception ex)
			{
			   return null;
			}
		}
		return sarr;
	}

    /**
     * LinkedList version of arrListToIntArr. list.get(n) walks the list from one end for each
     * index, so the loop takes time quadratic in the size.
     */
    public static int[] linkedListToIntArr(LinkedList list, String strGetMethod)
    {
		int size = list.size();
		if (size == 0)
			return null;

	    Object  ob        = list.get(0);
	    Method  getMethod = null;

	    try
	    {
		    getMethod = ob.getClass().getMethod(strGetMethod);
	    }
	    catch (Exception ex)
	    {
		    return null;
	    }

	    int[] iarr = new int[size];

	    for (int n = 0; n < size; n++)
	    {
		    ob = list.get(n);

		    try
		    {
		    	Integer i = (Integer)getMethod.invoke(ob);

				iarr[n] = i.intValue();
		   }
		   catch (Exception ex)
		   {
			   return null;
		   }
	   }

	   return iarr;
   }

    /**
     * LinkedList version of arrListToStringArr, with the same rules and the same per-index list
     * walk as linkedListToIntArr.
     */
    public static String[] linkedListToStringArr(LinkedList list, String strGetMethod)
    {
        int size = list.size();
        if (size == 0)
        	return null;

        Object  ob        = list.get(0);
        Method  getMethod = null;

        try
        {
            getMethod = ob.getClass().getMethod(strGetMethod);
        }
        catch (Exception ex)
        {
         	return null;
        }

        String[] sarr = new String[size];

        for (int n = 0; n < size; n++)
        {
            ob = list.get(n);

            try
            {
                sarr[n] = (String)getMethod.invoke(ob);
            }
            catch (Exception ex)
            {
                return null;
            }
        }

        return sarr;
    }

    /**
     * Compares the lengths, then checks that each value of iarr1 occurs somewhere in iarr2,
     * stopping at the first miss. Order is ignored: {1,2} and {2,1} are equal. {1,1,2} and {1,2,2}
     * are also equal, because every element of the first appears in the second. A null array
     * throws NullPointerException.
     */
    public static boolean intArraysEqual(int[] iarr1, int[] iarr2)
    {
        boolean bEquals = true;

        if (iarr1.length != iarr2.length)
        {
            bEquals = false;
        }
        else
        {
        	boolean bFound = false;

	        for (int i1 = 0; bEquals && i1 < iarr1.length; i1++)
	        {
	            bFound = false;

	            for (int i2 = 0; !bFound && i2 < iarr2.length; i2++)
	            {
	                if (iarr1[i1] == iarr2[i2])
	                	bFound = true;
	            }

	            if (!bFound)
	            	bEquals = false;
	        }
        }

        return bEquals;
    }

	/**
	 * Takes the path from locateApplicationPath and returns the name of its canonical form.
	 * Canonicalising resolves the trailing ../, so C:/Romexis/server/../ gives Romexis; without
	 * it, getName would return a name of two dots. Returns empty text when no path is found, the
	 * folder is missing, or canonicalisation fails.
	 */
	public static String getRxFolderName()
	{
   		String  folderPath = locateApplicationPath();

   		if (folderPath != null)
   		{
   		    File file = new File(folderPath);

   		    if (file.exists())
   		    {
   	            try
   	            {
   	                return file.getCanonicalFile().getName();
   	            }
   	            catch (IOException e)
   	            {
   	                System.out.println("Romexis installation -folder name search failed : " + e);
   	            	return "";
   	            }
   		    }
   		}

   		return "";
	}

	/**
	 * Finds the install root as the parent of the folder holding the first existing server jar. It
	 * tries RomexisServer.jar, then RomexisServerBase.jar, among the classpath entries. It then
	 * tries RomexisServer.jar and Romexis.jar in the working directory. The ../ is left unresolved
	 * in the result, and null means nothing matched.
	 */
	public static String locateApplicationPath()
	{
		// Romexis.jar or RomexisServer.jar
		String retPath = null;

		String jarModule  = "RomexisServer.jar";
		String classpath  = System.getProperty("java.class.path");

   		// Entries are split on semicolons; a classpath with no semicolon is a single token,
   		// matched as a whole against the jar name.
   		StringTokenizer tokenizer = new StringTokenizer(classpath, ";");

   		boolean bFound = false;

   		while (!bFound && tokenizer.hasMoreTokens())
   		{
   			String path = tokenizer.nextToken();

   			if (path.endsWith(jarModule))
   			{
   				File file = new File(path);

   				if (file.exists())
   				{
   					// Strips the jar name and keeps the folder with its trailing separator. For
   					// example, C:/Rx/server/RomexisServer.jar gives C:/Rx/server/../. An entry
   					// that is only the jar name gives just ../.
   					path    = path.substring(0, path.length()-jarModule.length());
   					retPath = path+"../";

   					bFound  = true;
   				}
   			}
   		}

   		// Fall back to RomexisServerBase.jar
   		if (!bFound)
   		{
   			jarModule = "RomexisServerBase.jar";

   			tokenizer = new StringTokenizer(classpath, ";");

   			while (!bFound && tokenizer.hasMoreTokens())
   			{
   				String path = tokenizer.nextToken();

   				if (path.endsWith(jarModule))
   				{
   					File file = new File(path);

   					if (file.exists())
   					{
   						path    = path.substring(0, path.length()-jarModule.length());
   						retPath = path+"../";

   						bFound  = true;
   					}
   				}
   			}
   		}

   		String userDir = System.getProperty("user.dir");

   		// Adds a trailing separator so the jar names below join as a path.
   		if (!userDir.endsWith("/") && !userDir.endsWith("\\"))
        {
   			userDir = userDir + File.separator;
   		}

		if (!bFound)
   		{
   			String path = userDir + "RomexisServer.jar";

   			// Find path by user.dir
   			File file = new File(path);

   			if (file != null)
   			{
   				if (file.exists())
   				{
   					retPath = userDir + "../";
   					bFound  = true;
   				}
   			}
   		}

   		if (!bFound)
  		{
   			String path = userDir + "Romexis.jar";

   			// Find path by user.dir
   			File file = new File(path);

   			if (file != null)
   			{
   				if (file.exists())
   				{
   					retPath = userDir + "../";
   					bFound  = true;
   				}
   			}
   		}

		return retPath;
	}

   	/**
   	 * Builds relativePath under the parent of the folder of the first classpath entry ending with
   	 * jarModule. Example: lib/Romexis.jar with conf/a.ini gives lib/../conf/a.ini. Only that first
   	 * match is tried: if its file is missing, later entries are not checked, because the existence
   	 * test comes after the loop. The parent of the working directory is tried next, and null means
   	 * neither exists.
   	 */
   	public static File locateConfigFile(String relativePath, String jarModule)
   	{
   		File   file      = null;
   		String classpath = System.getProperty("java.class.path");

   		// Find path by classpath
   		StringTokenizer tokenizer = new StringTokenizer(classpath, ";");

   		while (file == null && tokenizer.hasMoreTokens())
   		{
   			String path = tokenizer.nextToken();

   			if (path.endsWith(jarModule))
   			{
   				// A bare jar name has no folder part, so the path is resolved relative to the
   				// working directory's parent.
   				if(path.equals(jarModule))//Only jar file in pathlist
   					path = "../"+relativePath;
   				else
	   			{
	   				path = path.substring(0, path.length()-jarModule.length());
	   				path = path + "../" + relativePath;
	   			}

   				file = new File(path);
   			}
   		}

   		if (file != null && !file.exists()) 
   			file = null;

   		if (file == null)
   		{
   			String userDir = System.getProperty("user.dir");

   			String path = userDir + "/../" + relativePath;
   			
   			file = new File(path);
   			
   			if (file != null && !file.exists()) 
   				file = null;
   			
   		}

   		return file;
   	}

   	/**
   	 * Looks for filename relative to RomexisServer.jar, then RomexisServerBase.jar, then in a
   	 * fixed absolute folder; null if none exists. Each locateConfigFile call also tries the
   	 * working directory's parent, so that location is checked before the second jar is tried.
   	 */
   	public static File findServerFile(String filename)
   	{
   		File file = locateConfigFile(filename, "RomexisServer.jar");

   		if (file == null)
   			file = locateConfigFile(filename, "RomexisServerBase.jar");

   		if (file == null)
   		{
   			file = new File("c:/projects/romexis/" + filename);

   			if (!file.exists())
   				file = null;
   		}

   		return file;
   	}

   	/**
   	 * Client version of findServerFile: it tries Romexis.jar, then RomexisViewer.jar, before the
   	 * same fixed folder.
   	 */
   	public static File findClientFile(String filename)
   	{
   		File file = locateConfigFile(filename, "Romexis.jar");

   		if (file == null)
   			file = locateConfigFile(filename, "RomexisViewer.jar");

   		if (file == null)
   		{
   			file = new File("c:/projects/romexis/" + filename);

   			if (!file.exists())
   				file = null;
   		}

   		return file;
   	}

   	/**
   	 * Scans java.library.path, split on semicolons, for a file whose name matches filename
   	 * ignoring case. An entry that is itself a file is compared directly. Otherwise only its
   	 * direct children are checked, not subfolders. The first match in path order wins, and null
   	 * means the property is absent or nothing matched.
   	 */
   	public static File findFileFromLibraryPath(String filename)
   	{
        String libpath = System.getProperty("java.library.path");

          if (libpath == null)
            return null;

   		String FILE_SEPARATOR = System.getProperty("file.separator");     
        String[] splitted = libpath.split(";");
        File    f;
        
        for (String path : splitted)
        {
            f = new File(path);

   			if(f.isFile())
            {
   				String fName = f.getName();

   				if (fName.equalsIgnoreCase(filename))
                    return f;
   			}
   			else
   			{
   				// list returns null for a missing entry or one that is not a directory, so such
   				// entries are skipped.
   				String[] content = f.list();

   				if (content != null)
   				{
                	for (String fileInFolder : content)
                  	{
                   		String fullPath = path + FILE_SEPARATOR + fileInFolder;

   						f = new File(fullPath);

   						if (f.isFile())
   						{
   							String fName = f.getName();

   							if (fName.equalsIgnoreCase(filename))
   								return f;
                  		}
                   	}
                }
            }
        }

        return null;
    }

   	/**
   	 * Installs the manager only when none is set yet, so an existing one stays in place.
   	 */
   	public static void installSecurityManager()
   	{
		if (System.getSecurityManager() == null)
		{
			System.setSecurityManager(RxTools.createSecurityManager());
    	}
	}

   	private static SecurityManager createSecurityManager()
   	{
   		return new SecurityManager()
		{
	   		@Override
	   		public void checkPermission( java.security.Permission perm )
	   		{
				// allow anything.
   			}

			@Override
			public void checkDelete(String file)
			{
				// allow anything
			}
		};
	}

   	public static void setRxPolicy()
   	{
   		Policy.setPolicy(new Policy()
   		{
			@Override
			public PermissionCollection getPermissions( CodeSource codesource )
			{
				Permissions perms = new Permissions();
				perms.add(new AllPermission());
				return perms;
			}

			@Override
			public void refresh()
			{
			}
		});
	}

    /**
     * Sets a handler on the given thread only. The handler logs the message and throwable, writes
     * the stack trace to the log and to standard output, then optionally opens the modal error
     * dialog. The dialog opens on the thread that failed.
     */
    public static void setUncatchedExpHandler(Thread tread, final boolean showDialog)
    {
        tread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler ()
        {
            public void uncaughtException (final Thread t, final Throwable e)
            {
            	String msg = "Uncaught exception in thread: " + t.getName();

            	RxLogWriter.writeLogMsg(msg, e);
                RxLogWriter.writeStackTrace(e);
                e.printStackTrace(System.out);

                if (showDialog)
                {
                	showErrorDialog(e, msg);
                }
            }
        });
    }

    /**
     * Parameter and argument arrays for the reflective Desktop lookups: none for getDesktop and
     * mail(), and a single URI for mail(URI).
     */
    private static final Class<?> NO_PARAMETERS[] = new Class[0];
    private static final Class<?> MAIL_PARAMETERS[] = { URI.class };
    private static final Object NO_ARGUMENTS[] = new Object[0];

    /**
     * Filled by the static initializer below. The lookups stop at the first missing class or
     * method, leaving that field and the ones after it null.
     */
    private static Class<?> desktopClass;
    private static Method getDesktopMethod;
    private static Method mailMethod;
    private static Method mailURIMethod;

    static
    {
        // Look up java.awt.Desktop through reflection
        try
        {
            // Failures are caught silently. isDesktopAvailable reports false when the class or
            // getDesktop was not found.
            desktopClass = Class.forName("java.awt.Desktop");
            getDesktopMethod = desktopClass.getMethod("getDesktop", NO_PARAMETERS);
            mailMethod       = desktopClass.getMethod("mail", NO_PARAMETERS);
            mailURIMethod    = desktopClass.getMethod("mail", MAIL_PARAMETERS);
        }
        catch (NoSuchMethodException e)
        {
            // Desktop methods not available.
        }
        catch (ClassNotFoundException e)
        {
            // java.awt.Desktop class not available.
        }
    }

    // Note that this isn't the same as isSupported(Desktop.Action.OPEN),
    // as explained in the docs for java.awt.Desktop
    public static boolean isDesktopAvailable()
    {
        // True only when the reflective getDesktop call returns a Desktop instance.
        // Desktop.getDesktop throws on headless or unsupported platforms; invoke wraps that
        // exception, it is printed, and the result stays false.
        boolean available = false;

        if (desktopClass != null && getDesktopMethod != null)
        {
            try
            {
                Object desktop = getDesktopMethod.invoke(NO_PARAMETERS);

                if (desktop != null)
                {
                    if (desktop instanceof Desktop)
                    {
                    	available = true;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return available;
    }

    //WHen exception from thread occured
    private static void showErrorDialog(Throwable e, final String msg)
    {
		// For out-of-memory errors an option dialog comes first. Choosing Close (index 1) returns
		// without the report. The first option, or closing the box (which returns -1), goes on to
		// the report dialog.
		System.out.println("RxTools:showErrorDialog:" + e.getClass().getName());

		if (e instanceof OutOfMemoryError)
		{
			String[] ops = {"Generate Error Report", "Close"};

			int i = JOptionPane.showOptionDialog(null,
									"\nRomexis has run out of memory while trying to complete the operation.\n" +
									"The operation has failed.\n\n" +
									"Please save your work and restart Romexis.",
									"Out of Memory", JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.ERROR_MESSAGE, null, ops, ops[1]);

			if (i == 1)
				return;
		}

		// Local dialog class, so its listeners can read e, msg and the text area. The constructor
		// builds the whole layout; the dialog is shown below.
		class UnexpectedError extends JDialog
		{
			public UnexpectedError ()
			{
				 super((Frame)null, "Planmeca Romexis", true);

				JPanel tp = new JPanel();

				tp.setLayout(new BoxLayout(tp, BoxLayout.Y_AXIS));
				URL url;
				url = getClass().getResource("option_error.png");
				Image i = Toolkit.getDefaultToolkit().getImage(url);
				ImageIcon ii = new ImageIcon(i);

				JPanel p = new JPanel();
				p.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
				p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

				final JTextArea error = new JTextArea(10,40);


				JLabel title	= new JLabel("An Unexpected Error Occured");
				title.setIcon(ii);

				Font f = title.getFont();
				float fs = f.getSize();
				// The title font is 1.5 times the default size, so 12 becomes 18.
				title.setFont(f.deriveFont((float)(fs*1.5)));

				title.setForeground(new Color(55, 100, 130));
				JLabel text	= new JLabel("                   Romexis needs to be closed.  Please save your work and restart Romexis.");

				p.add(title);
				p.add(text);

				p.add(Box.createVerticalStrut(8));
				JPanel scrp = new JPanel();
				scrp.setLayout(new BoxLayout(scrp, BoxLayout.X_AXIS));
				scrp.add(new JScrollPane(error));

				scrp.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
				p.add(scrp);

				RomexisVersion version = new RomexisVersion();
				// Report text: a header with the date and version, the message, the throwable, one
				// line per stack frame, then the log file.
				String er = new String("Romexis Error Report Generated on " + RxLogWriter.getDateString() + " - " + version.toString() + "\n\n");
				er += msg + "\n";

				er += (e.toString() + "\n");

				for (StackTraceElement se : e.getStackTrace())
				{
					er += (se.toString() + "\n");
				}

				er += "\n";
				BufferedReader br = null;
				try
				 {
					// Reads the temp directory plus m_logFileName. Lines over 128 characters keep
					// only their first 127. Any read failure is ignored, and lines appended before
					// it stay in the report.
					String path = FileTools.getTempDir();
					path += m_logFileName;
					File log = new File(path);
					if (log.exists())
					{
						FileReader r = new FileReader(log);
						br = new BufferedReader(r);
						String line = null;
						do
						{
							line = br.readLine();
							if (line != null)
							{
								if (line.length() > 128)
								{
									er += (line.substring(0, 127) + "\n");
								}
								else
								{
									er += (line + "\n");
								}
							}
						} while (line != null);
						br.close();
						r.close();
					}
				}
				catch (Exception ex)
				{
				}

				error.setText(er);

				// Thin strip with a two-line top border, placed above the button row.
				JPanel t = new JPanel();
				t.setLayout(new GridLayout());
				JLabel l = new JLabel(" ");
				Dimension d = new Dimension(10, 8);
				l.setSize(d);
				l.setMinimumSize(d);
				l.setMaximumSize(d);
				l.setPreferredSize(d);
				CompoundBorder b = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(224, 224, 244)),
																	  BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(254, 254, 254)));
				l.setBorder(b);
				l.setBackground(new Color(196, 207, 230));
				t.setBackground(new Color(196, 207, 230));
				t.add(l);

				p.add(Box.createVerticalStrut(8));

				final JPanel bottommost = new JPanel();
				bottommost.setLayout(new BoxLayout(bottommost, BoxLayout.Y_AXIS));
				bottommost.setOpaque(false);

				tp.add(p);
				tp.add(bottommost);

				final JPanel buttons= new JPanel();

				buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
				buttons.setBackground(new Color(196, 207, 230));
				bottommost.add(t);
				bottommost.add(buttons);

				final JButton close = new JButton("Close");
				final JButton send = new JButton("Send Error Report");

				// Only dismisses the dialog; it does not end the application.
				close.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ae)
					{
						UnexpectedError.this.dispose();
						UnexpectedError.this.setVisible(false);
					}
				});

				// With Desktop mail support the row gets copy, send, and Close relabelled Don't
				// Send; otherwise it gets Close alone.
				if( RxTools.isDesktopAvailable())
				{
					final Desktop desktop = Desktop.getDesktop();

					if (desktop.isSupported(Desktop.Action.MAIL) )
					{
						send.addActionListener( new ActionListener()
						{
							public void actionPerformed( ActionEvent ae )
							{
								String mailTo = "error.reports@vendor.example";
								URI    uriMailTo = null;

								try
								{
									// Drop query separator characters from the mail body
									String errt =  error.getText();
									// Removes ?, = and & so the report cannot break up the mailto
									// query. Copying stops once the character at index 1701 has
									// been handled, so at most 1702 characters are kept.
									StringBuffer bb = new StringBuffer(errt.length());

									for (int i=0; i < errt.length(); i++)
									{
										char c = errt.charAt(i);

										if (c=='?' || c=='=' || c=='&')
											;

											else
												bb.append(c);

											if (i > 1700)
												// Cannot send this much
												break;
									}


									// The address is a non-empty literal, so the mail(URI) branch
									// runs; mail() would open an empty message.
									if (mailTo.length() > 0)
									{
										// The three-argument URI constructor quotes spaces and
										// other illegal characters, producing
										// mailto:address?SUBJECT=...&BODY=... with the report as
										// the body.
										uriMailTo = new URI("mailto",mailTo + "?SUBJECT=Romexis Error Report&BODY=" + bb.toString(),null);
										System.out.println("uriMailTo:" + uriMailTo.toString().length() + ":" + uriMailTo.toString());

										desktop.mail(uriMailTo);
									}
									else
									{
										desktop.mail();
									}

								}
								catch (IOException ioe)
								{
									ioe.printStackTrace();
								}
								catch (URISyntaxException use)
								{
									use.printStackTrace();
								}

								// The dialog closes after a send attempt whether or not the mail
								// client opened; failures are only printed.
								UnexpectedError.this.dispose();
								UnexpectedError.this.setVisible(false);
							}
						});

						JButton copyto = new JButton("Copy Report To Clipboard");
						copyto.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ae)
							{
								final String selection = error.getText();
								final StringSelection data = new StringSelection(selection);
								// The StringSelection is passed as its own clipboard owner.
								final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

								clipboard.setContents(data, data);
							}
						});

						buttons.add(Box.createHorizontalStrut(4));
						buttons.add(copyto);
						buttons.add(Box.createHorizontalGlue());
						buttons.add(send);
						buttons.add(Box.createHorizontalStrut(4));
						close.setText("Don't Send");
						buttons.add(close);
						buttons.add(Box.createHorizontalStrut(4));

						Dimension dd = buttons.getPreferredSize();
						// Caps the bottom panel's height at the button row plus 4 pixels, so it
						// does not stretch vertically in the box layout.
						bottommost.setMaximumSize(new Dimension(9999,dd.height+4));

					}
					else
					{
						// Desktop is available, but Desktop.Action.MAIL is not supported.
						buttons.add(Box.createHorizontalGlue());
						buttons.add(close);
						buttons.add(Box.createHorizontalStrut(4));
					}
				}
				else
				{
					// java.awt.Desktop not available. Therefore no support for MAIL, OPEN, etc.
					buttons.add(Box.createHorizontalGlue());
					buttons.add(close);
					buttons.add(Box.createHorizontalStrut(4));
				}
				buttons.setBorder(BorderFactory.createEmptyBorder(4,4,10,4));
				tp.add(buttons);

				// A Y-axis box layout replaces the content pane's default layout, so the WEST
				// constraint passed to add has no effect.
				this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));
				this.add(tp, BorderLayout.WEST);

				// pack sizes the dialog to its content, and a null reference component centres it
				// on screen.
				this.pack();
				this.setLocationRelativeTo(null);
			}
		}

		UnexpectedError d = new UnexpectedError();
		// The dialog is modal, so this blocks until Close, Don't Send or a send attempt disposes
		// it.
		d.setVisible(true);
	}
    /**
     * Same logging and optional dialog as setUncatchedExpHandler, but installed as the JVM-wide
     * default, used by threads without their own handler.
     */
    public static void setDefaultUncatchedExpHandler(final boolean showDialog)
    {
    	Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler ()
    	{
    		public void uncaughtException (final Thread t, final Throwable e)
    		{
    			String msg = "Uncaught exception in thread: " + t.getName();

    			RxLogWriter.writeLogMsg(msg, e);
   				RxLogWriter.writeStackTrace(e);
    			e.printStackTrace(System.out);
    			if (showDialog)
    				RxTools.showErrorDialog(e, msg);

        	}
    	});
    }

	/**
	 * Prints the platform checks, the local IP, and where a given ini file is found on the library
	 * path, as a manual check of these helpers.
	 */
	static public void main(String args[])
	{
		System.out.println("Is mac: " + RxTools.isMacOS());
		System.out.println("Is win: " + RxTools.isWindowsOS());
		System.out.println("Is 64: "  + RxTools.is64bitProcess());
		System.out.println("Is win64: " + RxTools.is64bitWindowsProcess());

		System.out.println(RxTools.getClientIP());

		File f = RxTools.findFileFromLibraryPath("didapi.ini");

		if (f != null)
		{
			System.out.println("FOUND : " + f.getAbsolutePath());
		}
	}
}
