package renvitec.cam;

import java.util.Vector;

import ralradex.tools.RxLogWriter;
import ralradex.types.RomexisVersion;

/**
 * Wrapper for the "intracam" library; it has no keyboard hook, acquire or preview placement calls,
 * and it does not check the library version.
 */
public class CamWrapperIC
{
	public static final int STATUS_OK = 1;

	public static final int LIB_VERSION_MAJOR = 3;
	public static final int LIB_VERSION_MINOR = 1;

	private static boolean m_IsLoaded;

	private static final String LIB_INTRACAM = "intracam";

	static
	{
		String libName = LIB_INTRACAM;

		m_IsLoaded = false;
		try
		{
			// Success is assumed unless UnsatisfiedLinkError is thrown; only that error triggers
			// the fallback to System.loadLibrary.
			ClassPathLibraryLoaderIC.loadNativeLibrary();
			m_IsLoaded = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			RxLogWriter.writeLogMsg("Failed to load library " + libName + " using classloader from temp dir. Use normal loading", false);
			System.out.println("Could not load libary " + libName + " using classloader from temp dir. Use normal loading");
			try
			{
				System.loadLibrary(libName);
				m_IsLoaded = true;
			}
			catch (UnsatisfiedLinkError ex)
			{
				ex.printStackTrace(System.out);
				RxLogWriter.writeLogMsg("Failed to load library " + libName, false);
				System.out.println("Could not load libary " + libName);
			}
		}
	}

	// NATIVES
	private native int Initialize(int majorVersion, int minorVersion, int[] libVersion);
	private native int Freeze(int handle, int[] status);
	private native int Resume(int handle, int[] status);
	private native int Save(int handle, int[] status);
	private native int SetupSource(int handle, int[] status);
	private native int SetupFormat(int handle, int[] status);
	private native int SetupDisplay(int handle, int[] status);
	private native String GetCaptureSources(int handle, int[] status);
	private native String StartPreview(int captureSource, int useNativeRendering, int[] status);
	private native int StopPreview(int captureSource, int[] status);
	private native int PausePreview(int handle, int[] status);
	private native int GetImage(byte[] imageData);
	private native int GetImagePixs(int[] intArray);

	public void init() throws Exception
	{
		if (!m_IsLoaded)
		{
			throw new Exception("IntraCam/_64 library is not loaded");
		}

		// The native side fills libVersion, but only the status is checked here; there is no
		// major-version comparison.
		int[] libVersion = new int[] { 0, 0, 0, 0 };
		RomexisVersion rxVersion = new RomexisVersion();
		int status = Initialize(rxVersion.getMajor(), rxVersion.getMinor(), libVersion);
		if (status != STATUS_OK)
		{
			String msg = "Failed to initialize IntraCam library"; // $NON-NLS-1$
			RxLogWriter.writeLogMsg(msg, false);
			// Clears the static flag, so every instance then fails init until the class is
			// reloaded.
			m_IsLoaded = false;
			throw new Exception(msg);
		}
	}// end init

	public void freeze()
	{
		int[] status = new int[] { 0 };
		Freeze(0, status); // pass the handle
	}// end freeze

	public void resume()
	{
		int[] status = new int[] { 0 };
		Resume(0, status); // pass the handle
	}// end resume

	public void save()
	{
		int[] status = new int[] { 0 };
		Save(0, status); // pass the handle
	}// end save

	public void setupSource()
	{
		int[] status = new int[] { 0 };
		SetupSource(0, status); // pass the handle
	}// end setupSource

	public void setupFormat()
	{
		int[] status = new int[] { 0 };
		SetupFormat(0, status); // pass the handle
	}// end setupFormat

	public void setupDisplay()
	{
		int[] status = new int[] { 0 };
		SetupDisplay(0, status); // pass the handle
	}// end setupDisplay

	// Return available sources as a vector (native list is ';' separated)
	public Vector<String> getCaptureSources()
	{
		Vector<String> v = new Vector<String>();
		int[] status = new int[] { 0 };
		String sources = GetCaptureSources(0, status); // pass the handle
		try
		{
			if (sources != null && sources.trim().length() > 0)
			{
				String[] s = sources.split(";");
				if (s != null)
				{
					for (String so : s)
					{
						v.add(new String(so));
					}// end for
				}// end if
			}// end if
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}// catch
		return v;
	}// end getCaptureSource

	// Not supported by this library; always returns 0
	public int setPreviewPos(int x, int y)
	{
		int[] status = new int[] { 0 };
		return status[0];
	}// end setPreviewPos

	// Not supported by this library; always returns 0
	public int setPreviewSize(int width, int height)
	{
		int[] status = new int[] { 0 };
		return status[0];
	}// end setPreviewSize

	// Returns status...
	public int startPreview(int captureSource, int useNativeRendering)
	{
		int[] status = new int[] { 0 };
		StartPreview(captureSource, useNativeRendering, status);
		return status[0];
	}// end startPreview

	// Stops and closes preview
	public void stopPreview()
	{
		int[] status = new int[] { 0 };
		StopPreview(0, status);
	}// end stopPreview

	// Pauses the preview
	public void pausePreview()
	{
		int[] status = new int[] { 0 };
		PausePreview(0, status);
	}// end pausePreview

	// Fills the given byte array with the current image from IntraCam
	public int getImage(byte[] byteArray)
	{
		int nRet = GetImage(byteArray);
		return nRet;
	}// end getImage
	
	/**
	 * Fills a caller-supplied int array with pixels; the native return value is passed through
	 * unchanged.
	 */
	public int getImagePixs(int[] intArray)
	{
		int nRet = GetImagePixs(intArray);
		return nRet;
	}// end getImagePixs

	public static boolean isLoaded()
	{
		return m_IsLoaded;
	}// end isLoaded

	/*---------------------------------------------------------------------------
	 * For Testing IntraCamJ:
	 * -------------------------------------------------------------------------*/
	public static void main(String args[])
	{
		final CamWrapperIC twwr = new CamWrapperIC();

		try
		{
			Thread test = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						twwr.init();
						twwr.startPreview(0, 1);
						Thread.sleep(20000);
						System.out.println("return from preview");
						System.out.println("File: " + twwr.getCaptureSources());
					}
					catch (Exception ex)
					{

					}
				}
			}); // end Thread test=
			test.start();

			Thread.sleep(2000);
			Thread.sleep(20000);
		}//end try
		catch(Throwable e)
		{
			e.printStackTrace(System.out);
		}//end catch

	}// end main

}// end class
