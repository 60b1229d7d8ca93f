package belsatec.archive;

import java.io.File;
import java.util.AbstractList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

/** ArchiveTools-class is a collection of helper methods for the
  * CImage archive related classes.
  */
public class ArchiveTools
{	
	private static final String IMAGE_INFO_FILE_PREFIX = "IMAGE_";
	private static final String ARCHIVE_PREFIX = "ARCHIVE_";	
	
	private ArchiveTools()
	{
	}
	
	/** Returns archive folder name. */
	
	public static String getArchiveName(int archiveId)
	{
		return ARCHIVE_PREFIX + Integer.toString(archiveId);		
	}
	
	/** Returns image info file name for .txt file */
	public static String getImageInfoFileName(int imageId)
	{
		return (IMAGE_INFO_FILE_PREFIX + Integer.toString(imageId) + ".txt");		
	}	
	
	/** Create archive folder.
     *
	  * @param basePath User-defined archive base folder
	  * @param archiveID Backup archive refnumber
	  * @return Full path to the archive folder or null if an error occurred.
	  */		
	public static String createArchiveFolder(String basePath, int archiveID)
	{
		String archivePath = null;
		
		try
		{
			// basePath is joined without a separator, so it must already end with one; for example
			// "D:/bak/" and id 7 give "D:/bak/ARCHIVE_7". The result from mkdirs is not checked,
			// so the path is returned even if no folder was made.
			archivePath = basePath + ArchiveTools.getArchiveName(archiveID);
			File folder = new File(archivePath);
			folder.mkdirs();
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("ArchiveTools: createArchiveFolder: ", e);
			RxLogWriter.writeAllStackTraces();
			archivePath = null;
		}
		
		return archivePath;
	}
	
	/** Creates the image's subfolders (the last three folders of the original
     * path) under the user-defined archive path.
     *
	  * @param basePath User-defined archive base folder
     *	@param origPath Image path in ImageRomexis-database
	  * @return Full path to the created archive subfolder.
	  */		
	
	public static String createArchiveSubFolders(String basePath, String origPath) throws Exception
	{
		// Make sure that path is using "/"-delimiter.
		
		origPath = origPath.replace('\\', '/');
		
		// Truncate subfolders and file
				
		int lastIndex = origPath.lastIndexOf('/');
		// The path needs at least four '/' before the file name; with fewer, lastIndexOf returns
		// -1 and substring throws.
		String sub = origPath.substring(0, lastIndex);
		int beginIndex = 0;
		
		// Each pass drops one folder, so after three passes beginIndex points at the slash before
		// the third-last folder.
		for(int i = 0; i < 3; i++)
		{
			beginIndex = sub.lastIndexOf('/');
			sub = sub.substring(0, beginIndex);
		}
		
		// For "C:/db/a/b/c/img.dcm" this gives "/a/b/c", so the archive folder becomes basePath +
		// "/a/b/c".
		String inBetween = origPath.substring(beginIndex, lastIndex);		

		String archivePath = basePath + inBetween;
		File folder = new File(archivePath);
		folder.mkdirs();
		
		return archivePath;
	}

	/** Builds the path of an archived image file under the given archive
     * base folder, keeping the last three folders of the original path.
     *
	  * @param baseDirPath Archive base folder
     *	@param origFilePath Image path in ImageRomexis-database
	  * @return Full path to the image file in the archive.
	  */		
	
	public static String createFilenameForRetrieval(String baseDirPath, String origFilePath) throws Exception
	{
		// Make sure that path is using "/"-delimiter.
		
		String origPath = origFilePath.replace('\\', '/');
		String basePath = baseDirPath.replace('\\', '/');
		
		// Get filename
				
		int lastIndex = origPath.lastIndexOf('/');
		String sub = origPath.substring(0, lastIndex);
		int beginIndex = 0;
				
		for(int i = 0; i < 3; i++)
		{
			beginIndex = sub.lastIndexOf('/');
			sub = sub.substring(0, beginIndex);
		}

		// Same cut as createArchiveSubFolders but keeps the file name; "C:/db/a/b/c/img.dcm" with
		// base "E:/arc" gives "E:/arc/a/b/c/img.dcm".
		String end = origPath.substring(beginIndex);		
		String archivePath = basePath + end;
		
		return archivePath;
	}	
	
	/** Get image path from image attributes */
	public static String getImagePath(LinkedList<ImageAttrib> attribs)
	{
		String path = null;
		
		if(attribs != null)
		{
			Iterator iterator = attribs.iterator();
			ImageAttrib attr;
			
			while(iterator.hasNext())
			{
				attr = (ImageAttrib) iterator.next();
				
				// Attribute type 1 holds the image path
				if(attr.getAttribType() == 1)
				{
					path = attr.getStringValue();
					break;
				}
			}
		}
		
		return path;
	}
	

	/**
	 * Orders CImages by the int value of attribute 131, ascending.
	 */
	public static Comparator getArchiveComparator()
	{
		return new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				int result = 0;

				try
				{
					CImage im1 = (CImage) o1;
					CImage im2 = (CImage) o2;
			
					ImageAttrib attID1 = im1.getAttrib(CImage.AT_LTA_ID);
					ImageAttrib attID2 = im2.getAttrib(CImage.AT_LTA_ID);
			
					// Subtracting can overflow for values far apart and give the wrong sign. Any
					// exception, such as a missing attribute, makes the pair compare equal.
					result = attID1.getIntValue() - attID2.getIntValue();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				return result;
			}
		};
	}

	/** Return image list that contains archived images only. */
	public static LinkedList<CDecodedImage> getArchivedImages(AbstractList<CDecodedImage> cdImages)
	{
		return sortImages(cdImages, true);
	}
	
	/** Return image list that dont contain archived images. */	
	public static LinkedList<CDecodedImage> removeArchivedImages(AbstractList<CDecodedImage> cdImages)
	{	
		return sortImages(cdImages, false);
	}	
	
	/**
	 * Filters, not sorts: order is kept, and entries whose CImage is null are dropped from both
	 * results.
	 */
	private static LinkedList<CDecodedImage> sortImages(AbstractList<CDecodedImage> origList, boolean includeArchived)
	{
		// Null input gives null, while an empty list gives an empty list.
		if(origList == null)
			return null;
		
		LinkedList<CDecodedImage> sortedList = new LinkedList<CDecodedImage>();
		
		try
		{
			for(CDecodedImage cdimage : origList)
			{
				CImage cimage = cdimage.getCImage();
				
				if(cimage == null)
					continue;
				
				boolean isArchived = cimage.isArchived();
				
				if(includeArchived)
				{
					if(isArchived)
						sortedList.add(cdimage);
				}
				else
				{
					if(!isArchived)
						sortedList.add(cdimage);
				}				
			}			
		}
		catch(Exception e)
		{
			// On an exception the images collected so far are returned.
			RxLogWriter.writeLogMsg("ArchiveTools: sortImages: ", e);
			e.printStackTrace();
		}
		
		return sortedList;		
	}
	
	
	/** Return image list that contains archived images only. */
	
	public static LinkedList<CImage> getArchivedCImages(AbstractList<CImage> cImages)
	{
		return sortCImages(cImages, true);
	}
	
	/** Return image list that dont contain archived images. */	
	public static LinkedList<CImage> removeArchivedCImages(AbstractList<CImage> cImages)
	{	
		return sortCImages(cImages, false);
	}	
	
	/**
	 * Same filter as sortImages, applied directly to CImages; null elements are skipped.
	 */
	private static LinkedList<CImage> sortCImages(AbstractList<CImage> origList, boolean includeArchived)
	{
		if(origList == null)
			return null;
		
		LinkedList<CImage> sortedList = new LinkedList<CImage>();		
		
		try
		{
			for(CImage cimage : origList)
			{
				if(cimage == null)
					continue;
				
				boolean isArchived = cimage.isArchived();
				
				if(includeArchived)
				{
					if(isArchived)
						sortedList.add(cimage);
				}
				else
				{
					if(!isArchived)
						sortedList.add(cimage);
				}
			}			
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("ArchiveTools: sortCImages: ", e);		
			e.printStackTrace();
		}
		
		return sortedList;		
	}

	/** Get a list of CImage objects from corresponding list of CDecodedImage objects */

	public static LinkedList<CImage> getCImages(AbstractList<CDecodedImage> cdImages)
   {
		if(cdImages == null)
			return null;
			
		LinkedList<CImage> cimageList = new LinkedList<CImage>();
		
		try
		{
			// A null CDecodedImage element throws here and the rest of the list is skipped.
			for(CDecodedImage cdimage : cdImages)
			{
				CImage cimage = cdimage.getCImage();
				if(cimage != null)
					cimageList.add(cimage);
			}			
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("ArchiveTools: getCImages: ", e);			
			e.printStackTrace();
		}
		

		return cimageList;
    }	
}
