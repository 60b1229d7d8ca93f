package belsatec.archive;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

import sellemex.types.CImage;

/** Archive-class is used to store cimages and corresponding files to a
  * single data structure, so that a single cimage and/or corresponding
  * file can be looked up from this structure.
  */

class Archive
{
	/**
	 * Total of file.length() over every add call; a CImage added twice is counted twice, though
	 * the table keeps one entry.
	 */
	private int m_archiveID = 0;
	private long m_sizeInBytes = 0;
	private Hashtable<CImage, File> m_imageTable = new Hashtable<CImage, File>();
	private Iterator m_itr;
	
	public Archive(int archiveID)
	{
		m_archiveID = archiveID;
	}
	
	public void setID(int id) { m_archiveID = id; }
	public int getID() { return m_archiveID; }
	
	public void add(CImage cimage, File file)
	{
		m_sizeInBytes += file.length();
		m_imageTable.put(cimage, file);		
	}
		
	public long getArchiveSizeInBytes() { return m_sizeInBytes; }
	public int getImageCount() { return m_imageTable.size(); }

	public boolean hasNext()
	{
		// The key iterator is made on the first call and reused, so a walk can happen only once
		// per Archive.
		if(m_itr == null)
			m_itr = m_imageTable.keySet().iterator();
			
		return m_itr.hasNext();
	}
	
	public CImage nextCImage()
	{
		// Valid only after hasNext has returned true, since the iterator is made there.
		return (CImage) m_itr.next();
	}
	
	public File getFile(CImage info)
	{
		return m_imageTable.get(info);
	}
	
}
