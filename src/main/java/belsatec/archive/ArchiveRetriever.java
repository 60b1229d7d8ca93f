/*
 * Finds an archived image file on disk and hands its data to the imaging proxy so the image can be
 * restored. showFileChooser lets the user pick the archive folder, and retrieveImage takes that
 * folder, rebuilds the file's path from the image's stored path attribute, reads the file and
 * passes it with the CImage to the proxy given at construction.
 */
package belsatec.archive;

import java.io.File;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import belsatec.res.ResBase;
import belsatec.uikit.UITools;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

/** ArchiveRetriever-class is used to retrieve images stored in the archive */

public class ArchiveRetriever
{
	private IImagingProxy m_imagingProxy;
	
	/** Archive retriever needs handle to imaging proxy */
	public ArchiveRetriever(IImagingProxy imagingProxy)
	{
		m_imagingProxy = imagingProxy;
	}
	
	/** Lets the user select the archive folder. Returns null if nothing was selected. */
	public File showFileChooser(JComponent parent, String basePath, int archiveID)
	{
		File selectedDir = null;
		
		try
		{
			UITools.setSystemLookAndFeel();

			// A null base path falls back to the working directory; on macOS the chooser starts
			// one level above the given path.
			if(basePath == null)
				basePath = ".";
			else if(RxTools.isMacOS())
				basePath = basePath + "/..";
	
			File baseDir = new File(basePath);
			
			// If the resulting folder is missing or not a directory, the chooser opens in the
			// working directory instead.
			if(!baseDir.exists() || !baseDir.isDirectory())
				baseDir = new File(".");
	
			JFileChooser folderChooser = new JFileChooser(baseDir);
		   folderChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		   folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		   folderChooser.setMultiSelectionEnabled(false);
		   
		   String strArchiveId = ArchiveTools.getArchiveName(archiveID);
		   folderChooser.setDialogTitle(ResBase.T_SELECT_ARCHIVE_FOLDER + " " + strArchiveId);
	
		   int returnVal = folderChooser.showOpenDialog(parent);
		   UITools.setRomexisLookAndFeel();
		   
		   // Cancelling or closing the dialog leaves selectedDir null.
		   if(returnVal == JFileChooser.APPROVE_OPTION)
		      selectedDir = folderChooser.getSelectedFile();
		}
		catch(Exception e)
		{
			// Exceptions are logged and swallowed, so the caller gets null just as on cancel.
			RxLogWriter.writeLogMsg("ArchiveRetriever: showFileChooser: ", e);
			e.printStackTrace();
		}
		
		return selectedDir;
	}
	
	/** Retrieves image from an archive */
	public CImage retrieveImage(CPatient cpatient, CImage cimage, File archiveBaseDir, boolean returnData) throws Exception
	{
		// folderOk stays false for a null folder, so a null, missing or non-directory folder all
		// throw the invalid-path error.
		boolean folderOk = false;
		
		if(archiveBaseDir != null)
			folderOk = archiveBaseDir.exists() && archiveBaseDir.isDirectory();
			
		if(!folderOk)
		{
			String errMsg = ResBase.E_INVALID_ARCHIVE_PATH;
			throw new Exception(errMsg);			
		}

		// Get path to original image file from CImage-object attributes
		
		LinkedList<ImageAttrib> attribs = cimage.getAttributes();		
		String filePath = ArchiveTools.getImagePath(attribs);
		
		if(filePath == null)
		{
			String errMsg = ResBase.E_CANT_FIND_PATH_ATT;
			throw new Exception(errMsg);						
		}
			
		// createFilenameForRetrieval keeps the last three folders and the file name of the stored
		// path and appends them to the canonical base; for example, stored "C:\db\a\b\c\img.dcm"
		// under base "/arch" becomes "/arch/a/b/c/img.dcm".
		String basePath = archiveBaseDir.getCanonicalPath();
		
		// Append base path to file path and try to find file
		
		String filename = ArchiveTools.createFilenameForRetrieval(basePath, filePath);
		File imageFile = new File(filename);
		
		if(!imageFile.exists())
		{
			String errMsg = ResBase.E_CANT_FIND_IMAGE_FILE;
			throw new Exception(errMsg);									
		}			
		
		// Read image data from the image file
		
		byte[] arr = null;
		RawImage raw = null;

		ImageInfo imageInfo = cimage.getImageInfo();
		String strFormat = imageInfo.getImageFormat();
		
		// A DICOM file is decoded and its raw image is stored on cimage, and the raw bytes are
		// read only if decoding yields no raw image; any other format sends the file bytes and
		// clears the raw image.
		if(strFormat.equals("dcm")) // DICOM image
		{
			DcmImage dcmImage = new DcmImage();
			dcmImage.loadFile(imageFile);
	   	CDecodedImage cdImage = dcmImage.getCDImage();
			raw = cdImage.getRawImage();
			cimage.setRawImage(raw);
			
			if(raw == null)
				arr = FileTools.readAsBytes(imageFile);
		}	
		else
		{
			arr = FileTools.readAsBytes(imageFile);			
			cimage.setRawImage(null);
		}
		
		// Retrieve image
		
		cimage = m_imagingProxy.retrieveImageFromArchive(cpatient, cimage, arr, returnData);
		return cimage;
	}
}
