/*
 * Collects files named for automatic import and then imports them into the viewer's patient and
 * image store. There are three input paths: an image info file (parseAutoImportFile), a
 * '*'-separated path list (parseAutoImportImages), or zip files found next to the info file. Each
 * path sorts files into per-kind lists and sets the matching has-flag. autoImport then drains
 * those lists in a fixed order, calling the viewer, the 3D imaging service and the DICOM directory
 * dialog. Afterwards it picks the single patient the viewer should show. All lists and flags are
 * instance state, so a parse call must come before autoImport.
 */
package telravex.tools;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomDirectory;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.TagFromName;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxViewer;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.tools.ExportTools;

import renvitec.tools.ImgImporter;
import renvitec.ui.DicomDirDlg;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.renderer.MatrixOp;
import torrotor.surfacescan.ProFaceImage;
import torrotor.surfacescan.ProFaceImageReader;

import telravex.model.ViewerData;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.zip4jWrapper;

import valroro.service.DcmImage;

import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * This class is used in RxViewer to parse autoimport contents 
 * and to import information and images to database
 */
public class ViewerImporter {
	/**
	 * Viewer that stores patients and receives inserted images; every patient store in this class
	 * goes through it.
	 */
	IRxViewer m_viewer; 
	ArrayList<File> m_autoImportDicomDirs = new ArrayList<File>();
	ArrayList<ImportableDicomFile> m_autoImportDcms = new ArrayList<ImportableDicomFile>();
	ArrayList<File> m_autoImport2dImages = new ArrayList<File>();
	ArrayList<File> m_autoImportProFaceImages = new ArrayList<File>();
	ArrayList<File> m_autoImportSTLImages = new ArrayList<File>();
	
	ArrayList<String> m_autoImportZips = new ArrayList<String>();
	/**
	 * Pairs of a DICOM volume with overlay files; parseAutoImportImages replaces this whole list
	 * with the result of searchForDcmSets.
	 */
	ArrayList<DcmAlternativeSet> m_autoImportSets = new ArrayList<DcmAlternativeSet>();
	/**
	 * Result of the last readImages call; stays null until parseAutoImportFile runs with a
	 * non-null path.
	 */
	imageInfoList m_imageList;
	/**
	 * Set to true as soon as any parse path accepts an image into one of the per-kind lists.
	 */
	boolean m_hasAutoImportImages = false;
	boolean m_hasAutoImportViewerFiles = false; // *.zip
	/**
	 * Last existing file the DICOM directory dialog reports as opened; a later successful
	 * directory import overwrites an earlier one.
	 */
	File m_initialDicomDirFile = null;
	/**
	 * Either the last imported patient or a stored demo patient, chosen at the end of autoImport.
	 */
	CPatient m_CPatientToSet = null; // single patient to set to viewer

	/**
	 * A DICOM import unit: parseDicomFile sets either m_multiFrameFile or m_singleFrames with its
	 * optional XML path, never both.
	 */
	class ImportableDicomFile {
		File m_multiFrameFile = null;
		// frames of a single framed dicom folder
		LinkedList<File> m_singleFrames = null;
		String m_XMLpath = null;
		
		public boolean isSingleFrame() {
			// Requires more than one frame, which matches the files.length > 1 test in
			// parseDicomFile that decides whether frames are stored at all.
			if (m_singleFrames != null && m_singleFrames.size() > 1) {
				return true;
			} else {
				return false;
			}
		}
	}
	public ViewerImporter ( IRxViewer viewer ) {
		m_viewer = viewer;
	}
	
	public boolean hasAutoimportImages() {
		return m_hasAutoImportImages;
	}
	public boolean hasAutoImportViewerFiles() {
		return m_hasAutoImportViewerFiles;
	}
	/**
	 * Three parallel lists filled independently as their keys appear, so index i of one list lines
	 * up with index i of another only when every image block has all three keys.
	 */
	class imageInfoList {
		LinkedList<String> imageName = new LinkedList<String>();
		LinkedList<String> imageText = new LinkedList<String>();
		LinkedList<String> imageOpenType = new LinkedList<String>();
	}
	/**
	 * Reads an image info file. Each image is described by key value pairs such as
	 * IMAGE_NAME (full path), IMAGE_TEXT, IMAGE_OPEN_TYPE and IMAGE_ALTERNATIVE
	 * (alternative file to open, for example a proface overlay),
	 * and ends with an [ImageEnd] line.
	 *
	 * @param imageInfoPath path of the image info file
	 */
	private imageInfoList readImages ( String imageInfoPath ) {
		// A failed read is only logged, and the empty list then produces an empty result while the
		// zip scan at the end still runs.
		LinkedList<String> imageList = new LinkedList<String>();
		imageInfoList iList = new imageInfoList();
		try {
			imageList = readInfoFile(imageInfoPath);
			} catch (Exception e) {
			RxLogWriter.writeLogMsg("ViewerImporter: Failed to read imageInfoFile.", e);
		}
		
		String imageName = "";
		String imageText = "";
		String imageOpenType = "";
		
		// Alternative file names build up across lines and are cleared only when a "combined"
		// block ends, so they belong to the next combined entry.
		LinkedList<String> imageAlternativeNames = new LinkedList<String>();
		for (String imageinfo : imageList) {
			try {
				// Splits at the first '=', so a value may itself contain '='; for example
				// "IMAGE_TEXT = a=b" gives key "IMAGE_TEXT" and value "a=b".
				int index = imageinfo.indexOf("=");
				if (index > -1) {
					String key = imageinfo.substring(0, index);
					key = key.trim();
					String value = imageinfo.substring(index + 1);
					value = value.trim();
					if (key.startsWith("IMAGE_NAME")) {
						imageName = value;
						RxLogWriter.writeLogMsg(imageName);
						iList.imageName.add(value);
					} else if (key.startsWith("IMAGE_TEXT")) {
						imageText = value;
						iList.imageText.add(value);
					} else if (key.startsWith("IMAGE_OPEN_TYPE")) {
						// A name ending in ".pro" forces the "proface" type whatever value the
						// file gives, so the name key must come before the open type key in each
						// block.
						if (imageName.toLowerCase().endsWith(".pro")) {
							imageOpenType = "proface";
							iList.imageOpenType.add(imageOpenType);

						} else {
							imageOpenType = value;
							iList.imageOpenType.add(value);
						}
					} else if (key.startsWith("IMAGE_ALTERNATIVE")) {
						imageAlternativeNames.add(value);
					} 
				}
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("ExportTools: updateImageInfoFromFile: failed to parse key value pair : " + imageinfo, e);
			}
			
			// each image their own ..
			if (imageinfo.startsWith("[ImageEnd]")) {
				File imageFile = new File(imageName);
				if (imageOpenType.matches("2D")){
					if (m_autoImport2dImages == null){
						m_autoImport2dImages = new ArrayList<File>();
					}
					m_autoImport2dImages.add(imageFile);
					m_hasAutoImportImages = true;
					
				}else if (imageOpenType.matches("3D")
						||imageOpenType.matches("singleframe")
						||imageOpenType.matches("2D_DICOM")){
					if (m_autoImportDcms == null){
						m_autoImportDcms = new ArrayList<ImportableDicomFile>();
					}
					ImportableDicomFile dcm = parseDicomFile(imageFile);
					if (dcm != null){
						m_autoImportDcms.add(dcm);
						m_hasAutoImportImages = true;
					}
					
				}else if (imageOpenType.matches("dicomdir")){
					if (m_autoImportDicomDirs == null){
						m_autoImportDicomDirs = new ArrayList<File>();
					}
					m_autoImportDicomDirs.add(imageFile);
					m_hasAutoImportImages = true;
					
				}else if (imageOpenType.matches("proface")) {
					if (m_autoImportProFaceImages == null){
						m_autoImportProFaceImages = new ArrayList<File>();
					}
					m_autoImportProFaceImages.add(imageFile);
					m_hasAutoImportImages = true;

				}else if (imageOpenType.matches("STL")) {
					if (m_autoImportSTLImages == null){
						m_autoImportSTLImages = new ArrayList<File>();
					}
					m_autoImportSTLImages.add(imageFile);
					m_hasAutoImportImages = true;		
				
				}else if (imageOpenType.matches("combined")) {
					DcmAlternativeSet set = new DcmAlternativeSet();
					// This call can return null for a missing file, and such a set is not added.
					ImportableDicomFile dcm = parseDicomFile(imageFile);
					set.dcmFile = dcm;
					
					for (String altName: imageAlternativeNames){
						File altFile = new File(altName);
						set.AlternativeFiles.add(altFile);
					}
					if (dcm != null){
						m_autoImportSets.add(set);
						m_hasAutoImportImages = true;
					}
					imageAlternativeNames  = new LinkedList<String>();
				}
				// Name and type are reset per block so a block missing IMAGE_NAME cannot reuse the
				// previous file, while imageText keeps its last value.
				imageName = "";
				imageOpenType = "" ;
			}
		}
		
		// The info file path itself is passed, so zips are collected only when that path is a
		// directory.
		importZipFilesFromFolder(imageInfoPath);
		
		return iList;
	}
	
	public void importZipFilesFromFolder(String imagePath){
		File imageFile = new File(imagePath);
		File imageDir = null;
		// Non-recursive search of the folder for ".zip" names; each found zip also raises the
		// viewer-files flag checked by hasAutoImportViewerFiles.
		if (imageFile.isDirectory()){
			imageDir = imageFile;
		
			LinkedList<String> zipFiles = FileTools.findFileNamesFromFolder(imageDir, ".zip", false);
			for (String zipFile : zipFiles){
				m_autoImportZips.add(zipFile);
				m_hasAutoImportViewerFiles = true;
			}
		}

	}
	
	public void parseAutoImportFile(String imageFile) {
		if (imageFile == null) {
			return;
		}
		
		m_imageList = readImages(imageFile);
	
	}
	
	
	/**
	 * Parse autoimport images 
	 * @param arg image paths separated by '*'
	 */
	public void parseAutoImportImages(String arg) {
		// Scanning starts from the last separator, so the collected list is in reverse order:
		// "a.dcm*b.jpg" gives b.jpg then a.dcm.
		if (arg == null) {
			return;
		}

		final String SPLITTER = "*";

		try {
			LinkedList<String> autoImportImages = new LinkedList<String>();
			String remaining = new String(arg);
			while (true) {
				int lastIndex = remaining.lastIndexOf(SPLITTER);
				if (lastIndex < 0) {
					String name = remaining;
					// Only the leftmost segment is tested after trimming; other segments are kept
					// if non-empty and trimmed later, where a blank one becomes an empty path that
					// does not exist.
					if (name.trim().length() > 0) {// Add the remaining first item
						autoImportImages.add(name);
					}
					break;
				}
				String name = remaining.substring(lastIndex + SPLITTER.length());
				if (name.length() > 0) {
					autoImportImages.add(name);
				}
				remaining = remaining.substring(0, lastIndex);
			}
	
			if (autoImportImages != null && autoImportImages.size() > 0) {
			
				for (String imgPath : autoImportImages) {
					imgPath = imgPath.trim();
					File imgFile = new File(imgPath);
					if (imgFile.exists()) {
						addAutoImportImage(imgPath);
					} else {
						// could be an edgecase that infofile is found 
						// but imgPath is timestamp only without extension.
						RxLogWriter.writeLogMsg("Autoimport file does not exist : " + imgPath);
						RxLogWriter.writeLogMsg("Trying to search the file using infofile.. ");
						// Fallback for a path given without extension: reads "<path>.txt" and
						// takes the first IMAGE_FORMAT value as suffix, so "/x/123" with
						// "IMAGE_FORMAT = dcm" tries "/x/123.dcm".
						String guessedInfoFile = imgPath + ".txt";
						File guess = new File(guessedInfoFile);
						if (guess.exists()) {
							LinkedList<String> lines = FileTools.readTextFile(guess, false);
							String suffix = null;
							if (lines != null) {
								for (String line : lines) {
									if (line.startsWith("IMAGE_FORMAT")) {
										int index = line.indexOf("=");
										if (index > -1) {
											suffix = line.substring(index + 1);
											suffix = suffix.trim();
											break;
										}
									}
								}
							}
							if (suffix != null) {
								String guessImgPath = imgPath + "." + suffix;
								File guessedImg = new File(guessImgPath);
								if (guessedImg.exists()) {
									RxLogWriter.writeLogMsg("Found image using infofile: " + guessImgPath);
									addAutoImportImage(guessImgPath);
								}
							}
						}
					}
				}
				
				// proface and dcm set search
				m_autoImportSets = searchForDcmSets();
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("ViewerImporter: parseAutoImportImages: ", e);
			e.printStackTrace();
		}
	}
	
	
	private void addAutoImportImage(String imgPath){
		// Routing is by lowercased suffix alone; anything not a dicomdir, common raster image or
		// ".pro" is treated as DICOM, and is dropped only if parseDicomFile returns null.
		String pathLC = imgPath.toLowerCase();
		File imgFile = new File(imgPath);
		if (pathLC.endsWith("dicomdir")) {
			if (m_autoImportDicomDirs == null) {
				m_autoImportDicomDirs = new ArrayList<File>();
			}
			m_autoImportDicomDirs.add(imgFile);
			m_hasAutoImportImages = true;
			
		} else if (pathLC.endsWith("jpg") || pathLC.endsWith("tif")
				|| pathLC.endsWith("bmp") || pathLC.endsWith("png")) {
			if (m_autoImport2dImages == null) {
				m_autoImport2dImages = new ArrayList<File>();
			}
			m_autoImport2dImages.add(imgFile);
			m_hasAutoImportImages = true;
			
		} else if (pathLC.endsWith("pro")){ //proface
			if (m_autoImportProFaceImages == null) {
				m_autoImportProFaceImages = new ArrayList<File>();
			}
			m_autoImportProFaceImages.add(imgFile);
			m_hasAutoImportImages = true;
		} else {
			if (m_autoImportDcms == null) {
				m_autoImportDcms = new ArrayList<ImportableDicomFile>();
			}
			ImportableDicomFile dcm = parseDicomFile(imgFile);
			if (dcm != null){
				m_autoImportDcms.add(dcm);
				m_hasAutoImportImages = true;
			}

		}
	}
	/**
	 * Collects the frames of a single framed dicom folder when the given file looks like
	 * one of its frames, otherwise treats the file as a multi frame dicom file.
	 * @param imgFile dicom file to parse
	 * @return the importable file, or null if the file does not exist
	 */
	private ImportableDicomFile parseDicomFile(File imgFile){
		// A name containing "001" is only a hint; the folder listing must return more than one
		// name matching the derived pattern before the file is treated as part of a single frame
		// series.
		if (imgFile != null && imgFile.exists()){
			
			ImportableDicomFile dcm = null;
			String imgName = imgFile.getName();
			boolean isSingleFrame = false;
			LinkedList<File> frames = null;
			// The filter is built before the check because it also records an XML file it sees
			// during the listing, which is copied into the result.
			SingleFrameFilter sff = new SingleFrameFilter(imgName);
			if (imgName.contains("001")){ // single frame dicom folder 
							
				File folder = imgFile.getParentFile();
				File [] files = folder.listFiles(sff);
				// A single match (only the file itself) falls through to the multi-frame branch,
				// so "IMG001.dcm" alone in its folder is imported as one file.
				if (files.length > 1){ // Yes it is really single framed dicom folder
					isSingleFrame = true;
					frames = new LinkedList<File>();
					for (File f : files){
						frames.add(f);
					}
				}
			}
			
			dcm = new ImportableDicomFile();
			if (isSingleFrame){
				dcm.m_singleFrames = frames;
				dcm.m_XMLpath = sff.xmlFilePath;
			}else {
				dcm.m_multiFrameFile = imgFile;
			}
			return dcm;
		}else {
			return null;
		}
	}
	
	/**
	 * Turns an example frame name into a regular expression by replacing each "001" with three
	 * digits; the rest of the name is used as regex text unchanged, so "IMG001.dcm" gives
	 * "IMG\d{3}.dcm", where the dot matches any character.
	 */
	class SingleFrameFilter implements FileFilter {

		Pattern pattern;
		String xmlFilePath;
		public SingleFrameFilter (String exampleFileName){
			String regExp = exampleFileName.replace("001", "\\d{3}");
			pattern = Pattern.compile(regExp);
		}
		@Override
		public boolean accept(File pathname) {
			if (pathname.isDirectory()){
				return false;
			}
			String filename = pathname.getName();
			Matcher matcher = pattern.matcher(filename);
			// find() accepts a match anywhere in the name, so longer names containing a matching
			// run are also counted as frames.
			boolean found = matcher.find();
            // Side effect used by parseDicomFile: any non-matching ".xml" name is remembered, and
            // the listing order decides which one is kept.
            if (!found && filename.endsWith(".xml")){
            	xmlFilePath = pathname.getAbsolutePath(); // last xml file will be the one used.
            }
			
			System.out.println("filename = " + filename + " found = " + found );
			return found;
		}
		
	}
	
	/**
	 * Pairs each multi-frame DICOM file with a surface file of the same stem from the ProFace
	 * list, removing both from their lists so they are imported only once, as a set.
	 */
	private ArrayList<DcmAlternativeSet> searchForDcmSets () {
		ArrayList<DcmAlternativeSet> sets = new ArrayList<DcmAlternativeSet>();
		
		try {
			// All three lists are created at field declaration and only ever replaced by new
			// lists, so this guard passes unless one is set to null elsewhere.
			if (m_autoImportProFaceImages != null && m_autoImportDcms != null && m_autoImportSTLImages != null) {
				ListIterator<ImportableDicomFile> dcmItr = m_autoImportDcms.listIterator();

				
				while ( dcmItr.hasNext() ) {
					ImportableDicomFile dcm = dcmItr.next();
					File dcmFile = dcm.m_multiFrameFile;
					
					if (dcmFile == null){
						System.out.println("ignoring single frame dcm images when matching with proface files");
						continue;
					}
					String dcmName = dcmFile.getName();
					// suffixStart > 0 skips names without a dot and names that start with their
					// only dot, such as ".dcm".
					int suffixStart = dcmName.lastIndexOf(".");
					
					
					if (suffixStart > 0) {
						String matchingStem = dcmName.substring(0, suffixStart);
						
						//find proface and stl from imgs.
						ListIterator<File> altItr = m_autoImportProFaceImages
								.listIterator(0);
						
						while ( altItr.hasNext() ) {
							File altFile = altItr.next();
							// Case-insensitive stem match: "scan1.dcm" pairs with "SCAN1.PRO" or
							// "scan1.stl" found in the ProFace list.
							if ( (altFile.getName()).equalsIgnoreCase(matchingStem + ".pro") || ( altFile.getName()).equalsIgnoreCase(matchingStem + ".stl")) {
								DcmAlternativeSet set = new DcmAlternativeSet();
								set.dcmFile = dcm;
								set.AlternativeFiles.add(altFile);
								sets.add(set);
								dcmItr.remove(); // remove from m_autoImportDcms ( remove current iteraation) 
								altItr.remove(); // remove from m_autoImportProFaceImages
							}
						}						
					}
				}
			}
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("ViewerImporter: searchForDcmProPairs: ", ex);
		}
		return sets;
	}
	/**
	 * One DICOM volume and the files to place over it; autoImportDcmSets uses only alternatives
	 * ending in ".pro".
	 */
	class DcmAlternativeSet {
		ImportableDicomFile dcmFile;
		LinkedList<File> AlternativeFiles = new LinkedList<File>();
	}

	/**
	 * The order matters: zips run first because extraction appends to the 2D and DICOM lists
	 * handled next. Proface and STL lists still hold only the files not moved into sets. Any
	 * exception stops the remaining steps and leaves the patient to set unchanged.
	 */
	public void autoImport(IRxApplication app, ViewerData data) {
		try {
			// Called before any import, presumably so getLastInsertedPatients reflects only this
			// run.
			data.nextPatient();
			I3DImagingServices services3d = (I3DImagingServices) app.getServiceProvider(I3DImagingServices.class);
			
			// ---------------
			if (m_autoImportZips != null	&& m_autoImportZips.size() > 0) {
				autoImportZipFiles(m_autoImportZips);
			}
			
			if (m_autoImportDicomDirs != null	&& m_autoImportDicomDirs.size() > 0) {
				autoImportDicomDirs(m_autoImportDicomDirs, app, data);
				
			}
			// ---------------
			if (m_autoImportDcms != null && m_autoImportDcms.size() > 0) {
				autoImportDcmFiles(m_autoImportDcms, data);
			}
			// ---------------
			if (m_autoImport2dImages != null 
					&& m_autoImport2dImages.size() > 0) {
				autoImport2dFiles(m_autoImport2dImages);
			}
			// ---------------
			if (m_autoImportProFaceImages != null
					&& m_autoImportProFaceImages.size() > 0) {
				autoImportProFaceFiles(m_autoImportProFaceImages, services3d);
			}
			
			if (m_autoImportSTLImages != null
					&& m_autoImportSTLImages.size() > 0) {
				autoImportSTLFiles(m_autoImportSTLImages, services3d);
			}
						
			// ---------------			
			if (m_autoImportSets != null
					&& m_autoImportSets.size() > 0) {
				autoImportDcmSets(m_autoImportSets, app, services3d, data);
			}			
			// With images from more than one patient there is no single patient to open, so a
			// stored demo patient is used instead.
			boolean multiple = wasMultiplePatientsImported(data);
			if ( multiple ) {
				m_CPatientToSet = createDemoPatient();
			} else {
				m_CPatientToSet = data.getLastImportedPatient();
			}
			
		} catch ( Exception e ) {
			RxLogWriter.writeLogMsg("ViewerImporter: autoimport failed: "+e.getMessage());
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace(System.out);
		}
	}
			
	/**
	 * Returns the live list from the last info file parse, not a copy; it is null if no info file
	 * was parsed.
	 */
	public LinkedList<String> getOpenTypeList () { 
		if (m_imageList == null){
			return null;
		}
		
		return m_imageList.imageOpenType;
	}
	
	/**
	 * Compares only neighbouring entries, so [A, A, B] is multiple and an empty or one-element
	 * list is not. Two entries with neither external IDs nor both names count as different, since
	 * isSamePatient then returns false.
	 */
	public boolean wasMultiplePatientsImported ( ViewerData data ) {
		boolean hasOnlyOnePatient = true;
		CPatient lastPatient = null;
		LinkedList<CPatient> inserted = data.getLastInsertedPatients();
		for ( CPatient patient : inserted) {
			if (lastPatient == null) {} else {
				if (isSamePatient(patient, lastPatient)) {} else {
					hasOnlyOnePatient = false;
				}
			}
			lastPatient = patient;
		}
		return !hasOnlyOnePatient;
	}
	
	
	
	/**
	 * Single frame units go through frame stacking; all others are loaded as one file, and their
	 * returned image is not used here.
	 */
	private void autoImportDcmFiles(AbstractList<ImportableDicomFile> files, ViewerData dataModel) {
		if (files == null) {
			return;
		}
		RxLogWriter.writeLogMsg("Trying to import " + files.size() + " dicom files..");
		for ( ImportableDicomFile dcm : files) {
			if (dcm.isSingleFrame()){
				RxLogWriter.writeLogMsg("Autoimport single frame dcm file ");
				importSingleFrameDcm(dcm);
			}else {
				File dcmFile = dcm.m_multiFrameFile;
				RxLogWriter.writeLogMsg("Autoimport dcm file : " + dcmFile.getAbsolutePath());
				importDcmFile(dcmFile, dataModel);
			}
		}
	
	}
	
	/**
	 * Returns how many images the viewer accepted with a non-negative id; files whose image or
	 * patient could not be read are skipped without counting. An exception ends the loop and
	 * returns the count so far.
	 */
	public int autoImport2dFiles(AbstractList<File> files) {
		int count = 0;
		if ( files == null ) {
			return count;
		}
		RxLogWriter.writeLogMsg("Trying to import " + files.size() + " 2d files..");
		try {
			ImgImporter importer = new ImgImporter();
			
			for (File file : files) {
				String filename = file.getAbsolutePath();
				RxLogWriter.writeLogMsg("Autoimport file : " + filename);
				int result = importer.import2dImageAndPatient(filename);
				if ( result != ImgImporter.RESULT_IMPORT_FAILED ) {
					CImage cimage = importer.getCImage();
					CPatient cpatient = importer.getCPatient();
					if ( cimage == null || cpatient == null ) {
						//nop
					} else {
						// attribute 1 holds the image file name
						cimage.replaceAttribute(CImage.AT_IMAGE_PATH, filename );
						// The patient must be stored first because insertImage takes the stored
						// patient, not the one read from the file.
						cpatient = storePatient(cpatient);
						
						int id = m_viewer.insertImage(cimage, cpatient);
						
						if ( id >= 0 ) {
							count++;
						}
					}
				}
			}
			
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("autoImport2dFiles: Exception: ", e);
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Hands each file to the 3D service with no patient or image context and both flags false; one
	 * failing file stops the rest.
	 */
	private void autoImportSTLFiles(ArrayList<File> files, I3DImagingServices service) {
		if ( files == null ) {
			return; 
		}
		
		RxLogWriter.writeLogMsg("Trying to import " + files.size() + " STL files..");
		
		try {
			for (File file : files) {
				String filename = file.getAbsolutePath();
				RxLogWriter.writeLogMsg("Autoimport file : " + filename);
				service.onImportSTLFile(file, null, null, false, false);
			}			
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("autoImportSTLFiles: Exception: ", e);
			e.printStackTrace();
		}
	}	
	
	/**
	 * Each file needs an info file that yields a patient; without one the file is logged and
	 * skipped rather than imported without a patient.
	 */
	private void autoImportProFaceFiles(ArrayList<File> files, I3DImagingServices service) {
		if ( files == null ) {
			return; 
		}
		
		RxLogWriter.writeLogMsg("Trying to import " + files.size() + " ProFace files..");
		
		try {
			for (File file : files) {
				String filename = file.getAbsolutePath();
				RxLogWriter.writeLogMsg("Autoimport file : " + filename);
				CPatient cpatient = parsePatientFromInfoFile(file.getAbsolutePath());
				if ( cpatient == null ) {
					RxLogWriter.writeLogMsg("Failed to read patient info from infoFile at autoimport. ");
				} else {
					CImage cimage = service.importProFaceImage(file, cpatient);
					if (cimage != null){
						File infoFile = ImgImporter.locateInfoFile(filename); // Should fill open type information, specially when multiple images in patient are selected to open.
						if (infoFile!= null){
							ExportTools.updateInfoFromFile(infoFile.getAbsolutePath(), cimage, null);
						}
					}
				}
				
			}			
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("autoImportProFaceFiles: Exception: ", e);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Imports the DICOM volume of each set first, then imports each ".pro" alternative for the
	 * patient last imported into the data model and links it to the volume with an overlay.
	 */
	private void autoImportDcmSets(ArrayList<DcmAlternativeSet> sets, IRxApplication app, I3DImagingServices service, ViewerData dataModel) {
		if ( sets == null || sets.size() == 0) {
			return; 
		}
		
		RxLogWriter.writeLogMsg("Trying to import " + sets.size() + " dcm's with overlays..");
		
		try {
			for (DcmAlternativeSet dcmAltSet : sets) {
				CImage cimage;
				if (dcmAltSet.dcmFile.isSingleFrame()){
					RxLogWriter.writeLogMsg("Autoimport single frame dcm file ");
					cimage = importSingleFrameDcm(dcmAltSet.dcmFile);
					
				}else {
					File dcmFile = dcmAltSet.dcmFile.m_multiFrameFile;
					RxLogWriter.writeLogMsg("Autoimport dcm file : " + dcmFile.getAbsolutePath());
					cimage = importDcmFile(dcmFile, dataModel); //saves
				}
				

				// The patient comes from the data model rather than from the import call, so it
				// depends on the model recording the patient of the volume just imported.
				CPatient cpatient = dataModel.getLastImportedPatient();

				if ( cimage == null || cpatient == null ) {
					RxLogWriter.writeLogMsg("ViewerImporter: autoImportDcmSets: failed to import image or patient from dcm file ");
				} else {
					int stlNumber=0;
					for (File altFile: dcmAltSet.AlternativeFiles){
						
						String filename = altFile.getAbsolutePath();
						CImage altImage = null;
						
						// Exact, case-sensitive suffix test; ".PRO" or ".stl" alternatives are
						// passed over without an overlay.
						if (filename.substring(filename.length()-4).compareTo(".pro")==0) {
							altImage= service.importProFaceImage(altFile, cpatient); // saves
							if ( altImage != null) {
								File infoFile = ImgImporter.locateInfoFile(filename); // Should fill open type information, specially when multiple images in patient are selected to open.
								if (infoFile!= null){
									ExportTools.updateInfoFromFile(infoFile.getAbsolutePath(), altImage, null);
									// The image is saved again only when its info file changed it.
									app.getImagingProxy().updateImage(altImage);
								}
								int imageIDofCBCT = cimage.getImageID();
								int imageIDofProFaceImage = altImage.getImageID();
								// The overlay's person id falls back to 0 when no user is logged
								// in.
								int personId = 0;
								CUser user = app.getCurrentUser();
								if (user != null){
									personId = user.getPersonID();
								}
								
								// create overlay object
								// check if pro file contained position info
								byte[] profaceData = altImage.getSurfaceScanImage();
								// create a proface 3d matrix from the data..
								ProFaceImageReader pfReader = new ProFaceImageReader( profaceData );
								ProFaceImage pfi = pfReader.getProFaceImage();
								// The surface scan's stored offset matrix gives the overlay's
								// initial placement, and its Euler angles are derived from that
								// same matrix.
								Matrix4d offset = pfi.getOffset();
								Vector3d eulerAngles = new Vector3d();
								MatrixOp.getEulerAngles( offset, eulerAngles );
								//parse Tilt and rotation values
								
								Overlay overlay = CBCTCaptureDlg.createDefaultProfaceOverlay( imageIDofCBCT, 
										imageIDofProFaceImage, personId, offset, eulerAngles);
								// 0.3 transparency is set after the default overlay is created,
								// overriding whatever the factory set.
								overlay.setTransparency(0.3);
								app.getImagingProxy().insertOverlay(overlay);
								
								
								
							} else {
								RxLogWriter.writeLogMsg("ViewerImporter: autoImportDcmSets: failed to import overlay image");
							}
						}
					}
				}
			}			
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("ViewerImporter: autoImportDcmProPairs: Exception: "+e.getMessage() );
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs each DICOM directory through a dialog that is never shown, simulating the OK button.
	 * The calling thread blocks until loading finishes, so files are processed one after another.
	 */
	public void autoImportDicomDirs(AbstractList<File> dicomdirFiles, IRxApplication app, ViewerData dataModel) {
		if ( dicomdirFiles == null || dicomdirFiles.size() == 0) {
			return; 
		}
		
		RxLogWriter.writeLogMsg("Trying to import " + dicomdirFiles.size() + " dicomdir files..");
		
		String clientAeTitle = "Planmeca Romexis Viewer";
		JFrame frame = app.getMainFrame();
		CUser user = app.getCurrentUser();
		CPatient patient = app.getCurrentPatient();
		IResourceProxy resProxy = app.getResourceProxy();       
		IImagingProxy imgProxy = app.getImagingProxy();       
		
		// Create dicomdir dialog, but don't show to user but simulate to press okButton.
		DicomDirDlg ddid  =  new DicomDirDlg (
			       true, 
			       frame, 
			       user,
			       patient,
			       imgProxy,
			       resProxy, 
			       clientAeTitle,
			       true) {
			
				// Overridden with an empty body so no progress window appears during a silent
				// import.
				@Override
				protected void createProgressMonitor(String text) {
				}
			};

		for (File fileToOpen : dicomdirFiles) {
            try {
                // A path that cannot be made canonical skips only this directory; the loop moves
                // on to the next one.
                String name = fileToOpen.getCanonicalPath();
                RxLogWriter.writeLogMsg( "Autoimport dicomdir file: " + name ); 
                ddid.setFileAndStartLoading(name);
            } catch ( IOException e ) {
            	RxLogWriter.writeAllStackTraces();
                e.printStackTrace();
                continue;
            }
            
            // Simulate to press okButton
            ddid.onButtonOkPress();
            
            // Polls the dialog every 500 ms on a one-thread executor while future.get blocks this
            // thread; an interrupt is swallowed and polling continues, so loading that never
            // finishes blocks here indefinitely.
            FutureTask<Boolean> future = new FutureTask<Boolean>(new Callable<Boolean>() {
		        public Boolean call(){
		            while (!ddid.isLoadFinished()){
		           
		                try {
		                    Thread.sleep(500);
		
		                } catch (InterruptedException ex) {
		                	
		                }
		                
		                System.out.println("Waiting for dicomdir load to finish...");
		            }
		            return true;
		         }
		       });
		
		    ExecutorService executor = Executors.newFixedThreadPool(1);
		    executor.execute(future);
		    
		    try {
		        future.get().booleanValue();
		    } catch (Exception ex) {
		    	RxLogWriter.writeLogMsg("RxViewer: importDicomDir: autoimport failed at future.get");
		    	RxLogWriter.writeAllStackTraces();
		    	ex.printStackTrace();
		    }
		    System.out.println("future finished");
		    // A fresh executor is made for each directory and shut down after its wait completes.
		    executor.shutdown();
		    
		    
		    // Set imported 3D file paths to data model for later loading
            if (ddid.getReturnValue() == 0) {
               dataModel.update3dFilePaths(ddid.getImported3dFilePaths());
               String lastFileName = ddid.getLastOpenedFilename();
               if (lastFileName != null) {
            	   File lastFile = new File(lastFileName);
            	   if (lastFile.exists()) {
            		   m_initialDicomDirFile = lastFile;
            	   }
               }
			}
		}
	}

	/**
	 * Extracts each zip and feeds its entries into the 2D and DICOM lists, then deletes the zip. A
	 * path that no longer exists ends the whole loop, so later zips are not handled.
	 */
	private void autoImportZipFiles(ArrayList<String> zipPaths) {

		for (String path : zipPaths) {
			File file = new File(path);

			if (!file.exists()) {
				return;
			}

			// Encrypted archives extract beside the zip, in its parent folder, while plain
			// archives get their own folder below.
			String strExtractPath = file.getParent();
			zip4jWrapper zipW = new zip4jWrapper(path, false);
			if (zipW.isEncrypted()) {
				boolean extractOk = false;
				boolean skip = false;
				// Re-prompts until cancel or a full extraction; blank input and any failed entry
				// both lead to a new prompt, since skip and extractOk both stay false.
				do {
					//Show password dialog
					String[] vals = null;
					String inputs = new String();
					String input = (String) JOptionPane.showInputDialog(null, "Give password for " + file.getName(), "Protected patient information", //TODO: localization
					JOptionPane.INFORMATION_MESSAGE, null, vals, inputs);
					String password = null;
					if (input == null) {
						skip = true;	//Cancel -> continue to next file
					} else {
						if (!input.trim().equals("")) {
							password = input.trim();
							//Extract all files from given zip file.
							ArrayList<String> names = zipW.getFileNamesInZIP();
							// Entries that would resolve outside the target folder are dropped
							// before extraction, so the remaining entries still extract.
							Iterator<String> entryItr = names.iterator();
							while (entryItr.hasNext()) {
								String entry = entryItr.next();
								if (!isInsideFolder(strExtractPath, entry)) {
									RxLogWriter.writeLogMsg("ViewerImporter: skipping zip entry outside of extraction folder: " + entry);
									entryItr.remove();
								}
							}
							Iterator itr = names.iterator();
							while (itr.hasNext()) {
								String name = (String) itr.next();
								System.out.println("File: " + name + "in ZIP.  Extract it to folder: " + strExtractPath);
									extractOk = zipW.extractSingleFile(name, strExtractPath, password);
								// The first failing entry stops extraction and shows a password
								// hint; entries already written stay on disk.
								if (!extractOk){
									JOptionPane.showMessageDialog(null, "<html>" + ResBase.E_FAILED_TO_EXTRACT + " '" + name + "'. <br />" + ResBase.L_CHECK_YOUR_PASSWORD + ".</html>", ResApp.L_INITIALIZING, JOptionPane.WARNING_MESSAGE);
									break;
								}
							}
							if (extractOk) {
								parseExtractedFilesForAutoimport(strExtractPath, names);
								file.delete();
							}
						}
					}
				} while ( ( !skip) && !extractOk && true);
			} else {
				ArrayList<String> names = zipW.getFileNamesInZIP();
				// An unencrypted zip is extracted into a folder named after the zip without
				// ".zip", and its names are resolved there.
				String extractPath = path;
				if (path.endsWith(".zip")) { //just to be sure
					// "/in/case.zip" extracts into "/in/case", and the entry names are resolved
					// against that folder afterwards.
					extractPath = path.substring(0, path.length() - 4);
				}
				boolean extractOk = false;
				// Unlike the encrypted path this check is all-or-nothing: one entry outside the
				// folder skips the whole archive and keeps the zip.
				if (allInsideFolder(extractPath, names)) {
					extractOk = zipW.extractAllFiles(extractPath);
				} else {
					RxLogWriter.writeLogMsg("ViewerImporter: zip file contains entries outside of extraction folder: " + path);
				}
				if (extractOk) {
					parseExtractedFilesForAutoimport(extractPath, names);
					file.delete();
				}
			}
			zipW = null;
		}
	}

	/**
	 * Resolves both paths canonically, following ".." and links, and compares them as path
	 * elements. With base "/data/in", "../x.dcm" resolves to "/data/x.dcm" and fails, while
	 * "sub/x.dcm" passes. A null folder becomes the current directory, and any IOException counts
	 * as outside.
	 */
	private static boolean isInsideFolder(String folder, String name) {
		try {
			File base = new File(folder == null ? "" : folder).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A null name list has nothing to reject and so counts as inside.
	 */
	private static boolean allInsideFolder(String folder, ArrayList<String> names) {
		if (names == null) {
			return true;
		}
		for (String name : names) {
			if (!isInsideFolder(folder, name)) {
				return false;
			}
		}
		return true;
	}

	
	/**
	 * 
	 * @return the estimated total size for the largest autoimport image set, 
	 * such as 3d volumes,
	 *  includes  picutre data, header information of a dicom file is not included. 
	 */
	public long getLargestAutoimportVolumeSize(){
		// DICOM directories are read up to pixel data only, and every referenced file becomes a
		// multi-frame entry to measure.
		LinkedList <ImportableDicomFile> dcfList = new LinkedList<ImportableDicomFile>();
		if (m_autoImportDicomDirs != null) {
			for (File dicomDirFile : m_autoImportDicomDirs) {
				try {
					String fullfilepath = dicomDirFile.getCanonicalPath();
					String parentFilePath = dicomDirFile.getParent();
	                AttributeList list = new AttributeList();
	                DicomInputStream dis = new DicomInputStream(new BufferedInputStream(new FileInputStream(fullfilepath)));
	                list.read(dis, TagFromName.PixelData); //Does not read images
	                dis.close();
	                DicomDirectory treeModel = new DicomDirectory(list);
	                Vector filenames = treeModel.findAllContainedReferencedFileNames(parentFilePath);
	                if (filenames != null){
	                	Iterator itr = filenames.iterator();
	                	while (itr.hasNext()){
	                		Object o = itr.next();
	                		ImportableDicomFile dcf = new ImportableDicomFile();
	                		dcf.m_multiFrameFile = new File ( (String)o);
	                		dcfList.add(dcf);
	                	}
	                }
				} catch (IOException e) {
		    		RxLogWriter.writeAllStackTraces();
		    		e.printStackTrace();
		    	} catch (Exception ignore) {	    	       
	            }
			}
		}
		
		
		if (!m_autoImportSets.isEmpty()){
			for (DcmAlternativeSet das : m_autoImportSets) {
				if (das != null && das.dcmFile != null){
					dcfList.add(das.dcmFile);
				}
			}	
		}
		if ( !m_autoImportDcms.isEmpty()) {
			dcfList.addAll(m_autoImportDcms);
		}
		
		long largestVolumeSize = 0;
		for (ImportableDicomFile dcf : dcfList) {
			try {
				
				boolean onlyHeader = true;
				DcmImage dcmImage = new DcmImage(onlyHeader);
				try {
					// A failed load is logged but not rethrown, and the code still reads whatever
					// attribute list the image holds.
					dcmImage.loadFile (dcf.m_multiFrameFile);
				} catch ( Exception e ) {
					RxLogWriter.writeLogMsg("Error loading DICOM image file", e);
				}
				
				AttributeList al = dcmImage.getAttributeList();
				// Missing tags default to 1, so a file without NumberOfFrames counts as one frame.
				int frames = Attribute.getSingleIntegerValueOrDefault(al, TagFromName.NumberOfFrames, 1);
				long rows = Attribute.getSingleLongValueOrDefault(al, TagFromName.Rows, 1L);
				long columns = Attribute.getSingleLongValueOrDefault(al, TagFromName.Columns, 1L);
				
				if (frames > 0 && rows > 0 && columns > 0 ){
					// The size is a plain element count with no bytes-per-pixel factor, computed
					// in long because rows and columns are long: 400 frames of 512 by 512 give
					// 104857600.
					long volumeSize = frames*rows*columns;
					largestVolumeSize = volumeSize > largestVolumeSize? volumeSize : largestVolumeSize; 
				}
	    	} catch (Exception ignore) {	    	       
            }
		}
		return largestVolumeSize;
	}
	
	/**
	 * Sorts extracted entries into the 2D and DICOM lists, re-checking each name against the
	 * extraction folder so that only contained entries are used.
	 */
	private void parseExtractedFilesForAutoimport(String strExtractPath, ArrayList<String> names) {
		Iterator itr = names.iterator();
		String name = null;
		String nameL = null;
		while ( itr.hasNext() ) {
			name = (String)itr.next();
			if (!isInsideFolder(strExtractPath, name)) {
				continue;
			}
			nameL = name.toLowerCase();
			// Image suffixes are matched on the lowercased name, but the DICOM test below uses the
			// original name, so "SCAN.DCM" is ignored.
			if ( nameL.endsWith("jpg") || nameL.endsWith("tif") || nameL.endsWith("bmp") || nameL.endsWith("png") ) {
				File imageFile = new File(strExtractPath, name);
				if (m_autoImport2dImages == null) {
					m_autoImport2dImages = new ArrayList<File>();
				}
				m_autoImport2dImages.add(imageFile);
			} else if ( name.endsWith("dcm") ) {
				File imageFile = new File(strExtractPath, name);
				if (m_autoImportDcms== null) {
					m_autoImportDcms = new ArrayList<ImportableDicomFile>();
				}
				ImportableDicomFile dcm = parseDicomFile(imageFile);
				if (dcm != null){
					// replace changes every "dcm" in the name, so "scan.dcm" looks for "scan.xml"
					// and "dcm/a.dcm" looks for "xml/a.xml".
					File xmlFile = new File(strExtractPath, name.replace("dcm", "xml")); // same name as the dcm
					if (xmlFile.exists()){
						dcm.m_XMLpath = xmlFile.getAbsolutePath();
					}
					m_autoImportDcms.add(dcm);
				}
			} 
		}
	}
	
	/**
	 * Loads only the header, stores the patient and inserts the image. A 3D volume's canonical
	 * path is registered under its new image id so the data model can load the volume later. Any
	 * failure returns null.
	 */
	public CImage importDcmFile(File file, ViewerData data){
		CImage openedImage = null;
		try {
			boolean onlyHeader = true;
			DcmImage dcmImage = new DcmImage(true);
			
			dcmImage.loadFile (file);
			
			CDecodedImage cdimage = dcmImage.getCDImage();
			
			CImage cimage = cdimage.getCImage(); // Cimage do not have binary data for image but image information(header)
			RawImage rawImage = cimage.getRawImage();
			// With neither raw pixels nor an array from the header-only load, the whole file's
			// bytes become the image data.
			if (rawImage == null && cimage.getArrImage() == null) {
				// Stores the whole dicom file as image data
				byte arrImage[] = FileTools.readAsBytes(file);
				cimage.setImageArr(arrImage);
			}
			
			
			CPatient cpatient = dcmImage.getPatient();
			
			CPatient importedPatient = storePatient(cpatient);
			
			int imageId = m_viewer.insertImage(cimage, importedPatient);
			
			// check if is 3d, if yes, update path to be used for background loading 3d volume.
			boolean is3D = cimage.is3dVolume();
			if (is3D) {
				// set the image id and file name to data model
				String filename = file.getCanonicalPath();
				
				// The map holds one entry, image id to canonical path, for the 3D volume just
				// inserted.
				Hashtable<Integer, String> paths = new Hashtable<Integer, String> ();
				paths.put(imageId,filename);
				data.update3dFilePaths(paths);
			}
			
			openedImage = cimage;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("ViewerImproter: importDcmFile: ", e);
			RxLogWriter.writeAllStackTraces();
		}
		return openedImage;
	}
	/**
	 * Fully loads every frame, builds one multi-frame image from them and inserts it. Units that
	 * are not single frame return null at once.
	 */
	private CImage importSingleFrameDcm(ImportableDicomFile dcm){

		if (dcm != null && dcm.isSingleFrame()){
			CImage cimage = null;
			try {
				LinkedList<File> frames = dcm.m_singleFrames;
				CPatient cpatient = null;
				LinkedList <CDecodedImage> cdimages = new LinkedList <CDecodedImage>();

				for (File file : frames) {
					DcmImage dcmImage = new DcmImage();
					dcmImage.setProgressMonitor(null);
					dcmImage.loadFile(file);
					CDecodedImage cdimage = dcmImage.getCDImage();
					
					cdimages.add(cdimage);
					
					// The first frame that yields a patient supplies the patient for the whole
					// series.
					if (cpatient == null){
						cpatient = dcmImage.getPatient();
					}
				}
				
				cimage = ImageTools.createMFCImageFromSingleFrames(cdimages, cpatient);
				
				// Applies values from the XML file found next to the frames; the path may be null
				// when none was seen.
				DicomTools.importCImageValues(cimage, dcm.m_XMLpath); 
				
				// attribute type 500: stacked in viewer
				ImageAttrib stackedInViewerAttrib = new ImageAttrib();
				stackedInViewerAttrib.setAttribType(500);
				stackedInViewerAttrib.setIntValue(1);
				cimage.replaceAttribute(stackedInViewerAttrib);
				
				CPatient importedPatient = storePatient(cpatient);
				
				m_viewer.insertImage(cimage, importedPatient);
			} catch (Throwable t) {
				RxLogWriter.writeLogMsg("ViewerImporter: importSingleFrameDcm: Throwable: "+t.getMessage());
				RxLogWriter.writeStackTrace(t);	
			}
			return cimage;
		}
		
		return null;
	}
	
	

	public File getOpenedDicomDir () { 
		return m_initialDicomDirFile;
	}
	
	public CPatient getPatientToSet () {
		return m_CPatientToSet;
	}

	/**
	 * External IDs decide when both exist; otherwise both last names and then both first names
	 * must be non-null and equal. IDs "123" and null fall through to names, and two patients with
	 * equal last names but a missing first name are different.
	 */
	private boolean isSamePatient(CPatient pat1, CPatient pat2) {

		if ((pat1.getExternalID() != null)
				&& (pat2.getExternalID() != null)) {
			return pat1.getExternalID().equals(pat2.getExternalID());
		}
		else {
			// Patient id was not available, compare first name / last name combination
			if (pat1.getLastName() != null && pat2.getLastName() != null) {
				boolean isSame = pat1.getLastName().equals(pat2.getLastName());
				if (isSame) {
					if (pat1.getFirstName() != null && pat2.getFirstName() != null) {
						return pat1.getFirstName().equals(pat2.getFirstName());
					}
				}
			}

		}
		return false;
	}		
	
	/**
	 * Finds the infofile related to image, and reads the patients personal information.
	 * @param imgFileName absolute path to file, to be imported by this autoimport.
	 * @return the stored patient, or null if no infofile was found or reading failed
	 */
	private CPatient parsePatientFromInfoFile ( String imgFileName ) {
		// A patient is requested from the viewer and then filled from the info file, so a stored
		// patient can exist even if filling it later throws and null is returned.
		CPatient cpatient=null;
		try {
			File infoFile = ImgImporter.locateInfoFile(imgFileName);
			
			if ( infoFile != null && infoFile.exists() ){
				cpatient = storePatient(null);
				ExportTools.updateInfoFromFile(infoFile.getAbsolutePath(), (ImageInfo)null, cpatient);
			}
		} catch ( Exception e ) {
			RxLogWriter.writeLogMsg("RxViewer: failed to parse patient from infofile: "+e.getMessage());
			e.printStackTrace();
		}
		return cpatient;
	}
	/**
	 * Creates and stores the demo patient used when images of several patients were imported.
	 * @return the stored demo patient
	 */
	public CPatient createDemoPatient () {
		Person per = new Person();
		per.setFirstName("");
		per.setLastName("DEMO IMAGES");	
		CPerson cperson = new CPerson(per,  new LinkedList<PersonAttrib>(), new LinkedList<Address>());
		CPatient cpatient = new CPatient(cperson);
		cpatient = storePatient(cpatient);
		return cpatient;
	}
	/**
	 * Single point where patients reach the viewer; callers use the returned patient, not their
	 * own argument.
	 */
	private CPatient storePatient(CPatient cpatient) {
		return m_viewer.createPatient(cpatient);
	}
	
	/**
	 * Use this in autoimport, as the content may be UTF-8. If reading as UTF-8 fails,
	 * the file is read as ascii.
	 * 
	 * @param filename
	 * @return lines of the file
	 * @throws Exception 
	 */
	
	static private LinkedList<String> readInfoFile(String filename) throws Exception {

    	// Any exception in the UTF-8 read triggers the second read without charset; a failure
    	// there propagates to the caller.
    	LinkedList<String> lines = null;
		try {
			lines = FileTools.readTextFile(new File(filename), false,"UTF-8");
			
		} catch (Exception e ){
			// reading as ascii. 
			RxLogWriter.writeLogMsg("ExportTools: readInfoFile: not an UTF-8 file, reading ascii way: " + filename);
			lines = FileTools.readTextFile(new File(filename), false);
		}
		return lines;
    }
	
}
