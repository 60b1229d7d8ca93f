/*
 * Base class for platform disc burners: getInstance picks the macOS or Windows subclass, or
 * returns null elsewhere, and the constructor reads the drive and logging settings from local
 * settings. Callers then set the source folder and volume name, call init, makeIsoImage and
 * burnImageToCD in that order, and finish with cleanUp. Status codes for ISO building, burning and
 * disc checks are shared constants. cancel only sets a flag that subclasses poll during a burn.
 */
package belsatec.tools;

import java.io.File;
import java.util.LinkedList;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

public abstract class RxBurner {
	IBaseProxy m_BaseProxy;
	protected String m_folderToBurn;
	/**
	 * Either AUTOMATIC or a device string cut at its first whitespace by the constructor.
	 */
	protected String m_scsiBus = "AUTOMATIC";
	// Default volume name of the disc.
	protected static final String DEFAULT_VOL_ID = "DATAVOLUME";
	protected String m_volumeID = DEFAULT_VOL_ID;

	public static final int BURN_SUCCESSED = 1;
	public static final int BURN_FAILED = 2;
	public static final int BURN_CANCELLED = 3;

	public static final int ISO_SUCCESSED = 4;
	public static final int ISO_FAILED = 5;
	public static final int ISO_NO_SPACE = 6;
	public static final int ISO_CANCELLED = 7;
	
	/**
	 * Disc codes returned by checkDisk; MacBurner also returns 3 for a DVD+RW.
	 */
	public static final int NO_DISK_OR_NOT_EMPTY = 0;
	public static final int DRIVE_HAS_CD = 1;
	public static final int DRIVE_HAS_DVD = 2;


	public static final int DISC_STATUS_FAILED = 3;

	/**
	 * Called in the order they were added; addListener skips null, so notifyListeners needs no
	 * null check.
	 */
	LinkedList<IBurnProcessListener> m_listeners = new LinkedList<IBurnProcessListener>();
	/**
	 * Set by cancel() and cleared by the constructor, and also by init in MacBurner.
	 */
	boolean m_cancel = false;
	protected boolean m_enableLog = false;
	
	protected static final String TEMP_ISO_FILE = "temp.iso";
	protected String m_cdrFolder;
	
	protected RxBurner(IBaseProxy baseProxy)
	{
		m_BaseProxy = baseProxy;
		m_scsiBus = CLocalSettings.getStringVal(210, true);
		if(! m_scsiBus.equals("AUTOMATIC"))
		{
			// Keeps characters up to the first whitespace, so "0,1,0 drive name" becomes "0,1,0";
			// a value starting with whitespace becomes empty.
			final char[] chars = m_scsiBus.toCharArray();
			String temp = "";
			for(int i = 0; i < chars.length; i++)
			{
				final char c = chars[i];
				
				if(Character.isWhitespace(c))
				{
					break;
				}
				
				temp += c;
			}
			m_scsiBus = temp;
			RxLogWriter.writeLogMsg("RxBurner: Burner configured to SCSI-device: " + m_scsiBus);
		}
		else
		{
			RxLogWriter.writeLogMsg("RxBurner: Burner configured to default SCSI-device");
		}
		final int log = CLocalSettings.getIntVal(211);
		// Any positive value turns on verbose tool output routed to the log.
		m_enableLog = log > 0;
		m_cancel = false;
	}

	public static RxBurner getInstance(IBaseProxy baseProxy)
	{
		if(RxTools.isMacOS())
		{
			return new MacBurner(baseProxy);
		}
		else if(RxTools.isWindowsOS())
		{
			return new WinBurner(baseProxy);
		}
		else
		{
			// Other platforms get null, which matches isBurnerAvailable returning false for them.
			return null;
		}
	}
	
	public static long getMaxVolumeSizeInBytes()
	{
		if ( RxTools.isMacOS() ) {
			return MacBurner.MAC_VOLUME_MAX_SIZE;
		} else {
			return 20971520L;
		}
	}

	public static boolean isBurnerAvailable()
	{
		// A true viewer flag disables burning regardless of platform; a missing flag counts as
		// false.
		Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		if ( isViewer != null && isViewer.booleanValue() == true )
			return false;
		
		return (RxTools.isWindowsOS() || RxTools.isMacOS());
	}
	
	
	public void addListener(IBurnProcessListener toAdd)
	{
		if (toAdd != null)
		{
			m_listeners.add(toAdd);
		}
	}
	
	protected void notifyListeners(int status)
	{
		for(IBurnProcessListener curListener : m_listeners)
		{
			curListener.burnProcessCompleted(status);
		}
		
	}

	public void setFolderToBurn(String folderToBurn)
	{
		m_folderToBurn = folderToBurn;
		// A separator is appended only for an existing directory, so /data/export becomes
		// /data/export/; a null or non-directory path is stored as given.
		if(m_folderToBurn != null && new File(m_folderToBurn).isDirectory())
		{
			if(!(m_folderToBurn.endsWith("/") || m_folderToBurn.endsWith("\\")))
			{
				m_folderToBurn += "/";
			}
		}
	}

	public void setVolumeID(String newID)
	{
		// Null keeps the previous name, which is DATAVOLUME by default.
		if(newID != null)
			m_volumeID = newID;
	}
	
	public void cancel()
	{
		m_cancel = true;
	}
	
	public abstract boolean init();
	
	/**
	 * Clean up temporary files and folders
	 */
	public void cleanUp()
	{
		try
		{
			// Calling cleanUp before init leaves nothing to delete; failures are logged, not
			// thrown.
			if(this.m_cdrFolder != null)
			{
				final File folder = new File(this.m_cdrFolder);

				if(folder.exists())
					FileTools.deleteAllFiles(folder);
			}
		}
		catch(final Exception e)
		{
			RxLogWriter.writeLogMsg("RxBurner: cleanUp(): ", e);
		}
	}
	
	public int makeIsoImage()
	{
		// This is the same path MacBurner.burnImageToCD reads through TEMP_ISO_FILE; m_cdrFolder
		// is set by init, so init must run first.
		return makeIsoImage(m_cdrFolder + "temp.iso");
	}
	public abstract int makeIsoImage(String image);
	
	public boolean burnImageToCD()
	{
		// Performs a real burn, not a simulation.
		return burnImageToCD(false);
	}
	
	
	/**
	 * Checks the loaded disk and returns its type code,
	 * NO_DISK_OR_NOT_EMPTY if it cannot be used.
	 */
	public abstract int checkDisk();
	public abstract boolean burnImageToCD(boolean simulate);
	
	protected String changeFilenameSeparators(String filename)
	{
		return filename.replace('\\', '/'); // ex. windows "C:\\images\\", to unix "C:/images/"
	}
	
	
	public abstract LinkedList<String> getCDRDevices();
}
