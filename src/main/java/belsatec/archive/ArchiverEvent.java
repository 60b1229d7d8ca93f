/*
 * Reports one archiving step or failure as an integer code, with image counts and archive details
 * filled in by whoever sends it. All counters and the archive ID start at zero until their setters
 * are called.
 */
package belsatec.archive;

import belsatec.res.ResBase;

/**
  * ArchiverEvent carries archiving status and error information.
  */

public class ArchiverEvent
{
	/**
	 * Positive codes report progress.
	 */
	public static final int ARCHIVES_INITIALIZED         = 1;
	
	public static final int ARCHIVE_CREATED              = 2;
	public static final int FILE_ARCHIVED                = 3;

	/**
	 * Negative codes are errors, and each one maps to a message in getErrorMessage.
	 */
	public static final int ERROR_CANT_CREATE_ARCHIVE_FOLDER = -1;
	public static final int ERROR_CANT_COPY_FILE             = -2;
	public static final int ERROR_CANT_DELETE_FILE           = -3;
	public static final int ERROR_FAILED_TO_UPDATE_DB        = -4;

	private int m_validImageCount = 0;
	private int m_tooBigImageCount = 0;
	private int m_excludedImageCount = 0;
	
	private int m_archiveCount = 0;
	private int m_archiveID = 0;

	private int m_code;
	
	public ArchiverEvent(int code)
	{
		m_code = code;
	}
	
	public int getCode()
	{
		return m_code;		
	}
	
	public String getErrorMessage()
	{
		String msg = null;

		// Positive codes and any unlisted code leave msg null, so callers can treat null as "not
		// an error".
		if(m_code == ERROR_CANT_CREATE_ARCHIVE_FOLDER)
			msg = ResBase.E_CANT_CREATE_ARCHIVE_FOLDER;
		else if(m_code == ERROR_CANT_COPY_FILE)
			msg = ResBase.E_CANT_COPY_FILE;
		else if(m_code == ERROR_CANT_DELETE_FILE)
			msg = ResBase.E_CANT_DELETE_FILE;
		else if(m_code == ERROR_FAILED_TO_UPDATE_DB)
			msg = ResBase.E_FAILED_TO_UPDATE_DB;
		
		return msg;
	}
	
	public String getFilename()
	{
		return "";
	}

	public int getArchiveCount() { return m_archiveCount; }

	public void setArchiveCount(int count)
	{
		m_archiveCount = count;
	}
		
	public int getValidImageCount()
	{
		return m_validImageCount;
	}
	
	public void setValidImageCount(int count)
	{
		m_validImageCount = count;
	}	
	
	public int getTooBigImageCount()
	{
		return m_tooBigImageCount;
	}
	
	public void setTooBigImageCount(int count)
	{
		m_tooBigImageCount = count;
	}
	
	public int getExcludedImageCount()
	{
		return m_excludedImageCount;
	}
	
	public void setExcludedImageCount(int count)
	{
		m_excludedImageCount = count;
	}		
	
	public int getArchiveID()
	{
		return m_archiveID;
	}

	public void setArchiveID(int id)
	{
		m_archiveID = id;
	}
}
