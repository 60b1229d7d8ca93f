/*
 * Wraps a Series together with an in-memory list of CDecodedImage objects attached to it. One
 * constructor builds a fresh Series from a series number, a study ID and a UID generated from the
 * patient ID; the other adopts an existing Series. Images are added, removed and looked up by ID,
 * and the list keeps insertion order.
 */
package valroro.types;

import java.util.LinkedList;

import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;

//******************************************************************************
public class CSeries
{
	static final long      serialVersionUID   = 200810094L;
	public static final int  SERIES_NUM_ORIG       = 10;
	public static final int  SERIES_NUM_PROCESSED  = 11;
	public static final int  SERIES_NUM_IMPORTED   = 19;
	  
	//****************************************************************************
	private final LinkedList<CDecodedImage> m_CDImageList = new LinkedList<CDecodedImage>();
	private Series                          m_Series;
	  
	//****************************************************************************
	public CSeries(int seriesNumber, int studyID, int patientID)
	{
		m_Series = new Series();
	    
		m_Series.setSeriesNumber(seriesNumber);
		m_Series.setStudyID(studyID);
		// The instance UID is generated from patientID, not from the series number or studyID.
		m_Series.setSeriesInstanceUID(DicomTools.generateUID(patientID));
	}
	  
	//****************************************************************************
	public CSeries(Series aSeries)        { m_Series = aSeries; }
	public Series getSeries()             { return m_Series; }
	public int    getSeriesNumber()       { return m_Series.getSeriesNumber(); }
	public int    getSeriesID()           { return m_Series.getSeriesID(); }
	/**
	 * Returns the live list, not a copy, so callers can change the images held here directly.
	 */
	public LinkedList<CDecodedImage> getImageList()    { return m_CDImageList; }
	public CDecodedImage getCDImage(int imageID)
	{
		for (CDecodedImage cdimage : m_CDImageList)
		{
			// Linear scan in insertion order: with duplicate IDs the earliest added image is
			// returned, and null means no match.
			if (cdimage.getImageID() == imageID)
			  return cdimage;
		}
		return null;
	}

	//****************************************************************************
	public void addImage(CDecodedImage cdimage)
	{
		m_CDImageList.add(cdimage);
	}

	//****************************************************************************
	public void removeImage(CDecodedImage cdimage)
	{
		// LinkedList.remove drops only the first element equal to the argument, and does nothing
		// if it is absent.
		m_CDImageList.remove(cdimage);
	}
}
//******************************************************************************
