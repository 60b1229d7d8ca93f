/*
 * Runs one scanner operation from the command line, either through a TWAIN wrapper or by launching
 * an external executable. main parses key=value arguments into static flags and then builds a
 * TwainLoader. The no-argument constructor does the whole TWAIN job: it selects a source, lists
 * sources or acquires images, and writes any returned text to a file in the temp directory. The
 * boolean constructor plus scanWithExec runs the external program on a worker thread instead. The
 * static fields are shared state, so main must set them before either constructor runs.
 */
package renvitec.ui.twainloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;

import pelvanex.TwainWrapper;

public class TwainLoader
{//real acquire app wrapper

	/**
	 * Created and initialized once, on the first construction; a later construction reuses it only
	 * while TwainWrapper.isLoaded() returns true.
	 */
	public static TwainWrapper m_TwainWrapper = null;

	public static boolean m_WaitForClose = false;
	public static boolean m_PreferMemxfer = false;
	/**
	 * Passed to acquire and to the external command; stays -1 when no patid argument is given.
	 */
	public static int m_nPatID = -1;
	public static boolean m_SelectSource = false;
	public static boolean m_GetSourceNames = false;
	public static boolean m_SetSource = false;
	/**
	 * Filled from setsource=, then extended with every unrecognized argument joined by spaces, so
	 * a name that the shell split is rebuilt.
	 */
	private static String m_sourceName = "";
	private Process m_TWAINProcess;
	
	
	/**
	 * Picks the external-executable path in main; set by nativeapp or by a setsource value
	 * containing a fixed substring, and cleared by selectsource.
	 */
	private static boolean m_UseNativeApp = false;

	public TwainLoader()
	{//USING TWAIN API

	if (m_TwainWrapper == null)
	{
		m_TwainWrapper = new TwainWrapper();
		try
		{
			// If init throws, the constructor returns without doing anything; m_TwainWrapper stays
			// non-null, so the next construction goes to the isLoaded check instead.
			m_TwainWrapper.init();

		} catch (Throwable e)
		{
			e.printStackTrace(System.out);
			return;
		}
	}
	else if (TwainWrapper.isLoaded() == false) 
	{
		return;
	}

	String fileNames = null;
	int mode = 0;

	try
	{//select TWAIN method

		// waitforclose adds 1 and prefermemxfer adds 2, so both give 3 and neither gives 0;
		// selectsource then forces 4, and getsourcenames forces 5, winning over both.
		if (m_WaitForClose && (m_PreferMemxfer == false))mode = 1;
		if (m_WaitForClose == false && m_PreferMemxfer)mode = 2;
		if (m_WaitForClose && m_PreferMemxfer)mode = 3;
		
		if (m_SelectSource)
			mode = 4;
		if (m_GetSourceNames)
			mode = 5;
		
		// The source is set before the mode branch, so it applies to acquiring, selecting and
		// listing alike.
		if (m_SetSource)
			m_TwainWrapper.setSource(m_sourceName);
		
		if (mode < 4)
				fileNames = m_TwainWrapper.acquire(mode, m_nPatID); //returns the names of the acquired files
		else 
		{
			if (mode == 4)
			{
				// Returns early because selectSource produces nothing to write.
				m_TwainWrapper.selectSource(); //no returns (just open UI for selecting source)
				return;
			}
			else if (mode == 5)
				fileNames = m_TwainWrapper.getSourceNames();
		}
	} catch (Throwable e)
	{
		// If the call fails before fileNames is assigned, it stays null and no file is written.
		e.printStackTrace(System.out);
	}

	FileWriter f2 = null;
	
	if (fileNames != null)
	{//Write information on TWain results to textfile in temp folder

	try
	{
		String td = System.getProperty("java.io.tmpdir");
		File f3 = null;
		// Source lists and acquired file names go to separate files, so a reader knows which
		// operation produced the text.
		if (mode == 5)//source names
			f3 = new File(td, "twainsources.txt");
		else
			f3 = new File(td, "twainfiles.txt");
		// Deleting first and opening without append means the file holds only this run's result.
		f3.delete();
		
		f2 = new FileWriter(f3, false);
		f2.write(fileNames);
			
	} catch (Exception e)
	{
		e.printStackTrace(System.out);

	} finally
	{
		try
		{
			f2.close(); 
		} catch (Exception e)
		{ //in case we get exception
		}
	}

	}
	}

	/**
	 * Touches no state and does no TWAIN work; it only gives main an instance for scanWithExec.
	 */
	public TwainLoader(boolean bUseNativeExec)
	{

	}

	/**
	 * Returns true as soon as the thread starts, before the process ends, so the result says
	 * nothing about the scan.
	 */
	public boolean scanWithExec()
	{
		boolean bRes = true;

		final Thread m_scannerThread = new Thread(new Runnable()
		{

			public void run()
			{
				try
				{
					try
					{
						int mode = 0;

						if (TwainLoader.m_WaitForClose && (TwainLoader.m_PreferMemxfer == false))mode = 1;
						if (TwainLoader.m_WaitForClose == false && TwainLoader.m_PreferMemxfer)mode = 2;
						if (TwainLoader.m_WaitForClose && TwainLoader.m_PreferMemxfer)mode = 3;
						
						// Uses the constructor's mode encoding, limited to 0–3; with both flags
						// true and patid=7 this gives "PmTwainApp.exe  patid=7  mode=3".
						String execs = "PmTwainApp.exe  patid=" + TwainLoader.m_nPatID + "  mode=" + mode;
						
						m_TWAINProcess = Runtime.getRuntime().exec(execs);
						
						System.out.println("Native app:starting scanner process");
						System.out.println(execs);
						
						// Blocks only the worker thread; any failure in starting or waiting is
						// discarded.
						m_TWAINProcess.waitFor();

						System.out.println("Native app:scanner process ended");
						
					} catch (Throwable e)
					{
					}
				} finally
				{
				}

			}
		});

		m_scannerThread.start();
		
		return bRes;
	}
	
	public static void main(String args[])
	{//cmd: “waitforclose=false prefermemxfer=true selectsource=true getsourcenames=true setsource=”Name with space”

		String commandLine = "";
		boolean bWhiteSpace = false;
		
		try
		{ //redirect prints to log file
			
			String temp = System.getProperty("java.io.tmpdir").toLowerCase();
			// System.out and System.err both go here, so later prints and stack traces are not
			// shown on the console.
			String file = temp + "\\Twainloader.system.out.txt";

			OutputStream output = new FileOutputStream(file);
			PrintStream printOut = new PrintStream(output);
			
			System.setOut(printOut);
			System.setErr(printOut);
		}
		catch (Exception ex)
		{
			System.out.println("Could not redirect System.out prints to a log file");
		}

		if (args.length > 0)
		{//parse command

			// Arguments match by case-insensitive prefix; for instance, patid=12 becomes 12, and a
			// non-numeric value makes parseInt throw out of main.
			for (String arg : args)
			{
				boolean bArgHandled = false;
				
				if (arg.toLowerCase().startsWith("waitforclose"))
				{
					commandLine += arg;
					String[] sp = arg.split("\\=");
					if (sp != null && sp.length > 1 && sp[1].toLowerCase().equals("true"))
					{
						m_WaitForClose = true;
						commandLine += "true";
					}
					
					bArgHandled = true;
					commandLine += " ";
				}
				if (arg.toLowerCase().startsWith("prefermemxfer"))
				{
					commandLine += arg;
					String[] sp = arg.split("\\=");
					if (sp != null && sp.length > 1 && sp[1].toLowerCase().equals("true"))
						m_PreferMemxfer = true;
					
					bArgHandled = true;
					commandLine += " ";
				}
				if (arg.toLowerCase().startsWith("patid"))
				{
					commandLine += arg;
					String[] sp = arg.split("\\=");
					if (sp != null && sp.length > 1 )
						m_nPatID = Integer.parseInt(sp[1]);
					
					bArgHandled = true;
					commandLine += " ";
				}
				
				if (arg.toLowerCase().startsWith("selectsource"))
				{
					commandLine += arg;
					String[] sp = arg.split("\\=");
					if (sp != null && sp.length > 1 && sp[1].toLowerCase().equals("true"))
						m_SelectSource = true;
					m_SelectSource = true;
					m_UseNativeApp = false;
					bArgHandled = true;
					commandLine += " ";

				}
				if (arg.toLowerCase().startsWith("getsourcenames"))
				{
					commandLine += arg;
					String[] sp = arg.split("\\=");
					if (sp != null && sp.length > 1 && sp[1].toLowerCase().equals("true"))
						m_GetSourceNames = true;
					
					m_GetSourceNames = true;
					
					bArgHandled = true;
					commandLine += " ";
					
				}
				if (arg.toLowerCase().startsWith("setsource"))
				{
					commandLine += arg;
					String[] sp = arg.split("\\=");
					
					// For setsource='My Scanner' the shell passes setsource='My and Scanner'; the
					// second argument is appended, giving "'My Scanner'".
					m_sourceName = sp[1];
					
					System.out.println("***Source name parsed: "  + m_sourceName);
					
					if (sp[1].contains("CarestreamHealth"))
							m_UseNativeApp = true;
					
					m_SetSource = true;
					
					bArgHandled = true;
					commandLine += " ";
				}
				if (arg.toLowerCase().startsWith("nativeapp"))
				{
					commandLine += arg;
					m_UseNativeApp = true;
					
					bArgHandled = true;
					commandLine += " ";
					
				}
				
				if (!bArgHandled)
				{
					bWhiteSpace = true;
					m_sourceName += " "+arg;
					
				}
			}
		}
		
		System.out.println("CMD line: " +  commandLine);
		
		// If any single quote is present, the first and last characters are dropped; "'My
		// Scanner'" becomes "My Scanner".
		if (m_sourceName.indexOf('\'') > -1)
		{
			int nLen = m_sourceName.length();
			m_sourceName = m_sourceName.substring(1, nLen - 1);
			bWhiteSpace = (true);
			
		}
		if (bWhiteSpace)
			System.out.println("Final source name parsed: "  + m_sourceName);
		
		// The scan runs on another thread, so "Native app ended" is printed right after the
		// process starts, not after it finishes.
		if (m_UseNativeApp) //Used for Carestream sources or when requested with nativeapp
		{	
			System.out.println("****Special version for CareStream: Using nativeapp PmTwainApp.exe\n");
		
			TwainLoader tl = new TwainLoader(true);
			
			tl.scanWithExec();
			System.out.println("****Native app ended\n");

		} 
		else 
		{ //normal usage: use java Twain API
			
			new TwainLoader();
			
		}
	}

}
