package renvitec.tools;

import java.io.File;
import java.util.LinkedList;

import belsatec.tools.ExportTools;

import ralradex.tools.FileTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * Reads an image file and patient
 *
 */
public class ImgImporter {
	
	/**
	 * These result codes are public non-final statics, so code outside this class can change them.
	 */
	public static int RESULT_IMPORT_FAILED = -1;         // the import failed
	public static int RESULT_IMAGE_IMPORTED = 1;         // the defined image was imported
	public static int RESULT_IMAGE_AND_PATIENT_IMPORTED = 2;         // the image and its corresponding patient were imported
	
	IResourceProxy m_ResourceProxy;
	IImagingProxy m_imgProxy;

	// If an image and patient is imported, these will be set
	CImage m_cimage = null; 
	CPatient m_cpatient = null;
	
	/**
	 * Import image and if there is a corresponding text file, import patient
	 * @param filename Filename for image, text will be the same name with .txt suffix
	 * @return one of the RESULT_ values telling what was imported
	 * @throws Exception 
	 */
	public int import2dImageAndPatient(String filename) throws Exception{
		
		m_cimage = null; 
		m_cpatient = null;
		
		int result = RESULT_IMPORT_FAILED;
		
		// prepare image file
		File imgFile = new File(filename);
		if(! imgFile.exists())
			return RESULT_IMPORT_FAILED;
		
    	// read new image
		m_cimage = read2dImageFile(imgFile);
		if(m_cimage == null)
			return RESULT_IMPORT_FAILED;  // failed to import
		
		// check if image has a patient
		File infoFile = null;
		String infoFilename = null;
		// Only the last dot is replaced, so a.b.png maps to a.b.txt. Names without a dot get no
		// info file.
		int lastIndex = filename.lastIndexOf(".");
		if(lastIndex > -1){
			infoFilename = filename.substring(0, lastIndex) + ".txt";
			infoFile = new File(infoFilename);
		}
		if(infoFile != null && infoFile.exists()){
			
			CPatient cpatient = createPatient();
			// The empty patient is filled from the info file. Its name starts as empty strings,
			// which this call is expected to overwrite.
			ExportTools.updateInfoFromFile(infoFilename, m_cimage, cpatient);
			m_cpatient = cpatient;			
		}
		
		// check status of what was imported
		if(m_cimage != null && m_cpatient != null){
			result = RESULT_IMAGE_AND_PATIENT_IMPORTED; // both were imported
		}else if(m_cimage != null){
			result = RESULT_IMAGE_IMPORTED;
		}else{
			result = RESULT_IMPORT_FAILED;
		}
		
		return result;
	}
	
	/**
	 * Returns file for patient info if available: in format "filename + .txt"
	 * @param imgFileName
	 * @return File if patient info was found, else null if info file is not found
	 */
	public static File locateInfoFile(String imgFileName){

		// check if image has a patient
		File infoFile = null;
		String infoFilename = null;
		int lastIndex = imgFileName.lastIndexOf(".");
		if(lastIndex > -1){
			infoFilename = imgFileName.substring(0, lastIndex) + ".txt";
			infoFile = new File(infoFilename);
		}

		// check if file was found
		if(infoFile != null && infoFile.exists() == false){
			infoFile = null;
		}

		return infoFile;
	}

	/**
	 * Reading of 2d image into a CImage
	 * Supports reading of .emf image format.
	 * @param file Imported file
	 * @return Imported image as a CImage
	 * @throws Exception 
	 */
	public CImage read2dImageFile(File file) throws Exception {
		
		CImage cimage = null;
		byte arrImage[] = null;
		
		// Create image info
		ImageInfo imageInfo = new ImageInfo();
		
		// The check is a suffix match on the lowercased name only, so "xemf" also matches.
		String format = parseCImageFormat(file);	// see what is the target format in low cases
        if(format!=null){        			
        	imageInfo.setImageFormat(format);
		}        
		        	
		// use EmfImgImporter to import .emf format and convert it to .png
		if(format != null && format == "emf"){
			EmfImgImporter emfImgImporter = new EmfImgImporter();					
			// When EMF conversion fails, this is null and no image is returned.
			arrImage = emfImgImporter.loadImageFile(file);
			if(arrImage == null)
				return null;  // conversion failed
			
			// set image type and format back to 2D image and png
			imageInfo.setImageType(2);
			// Converted EMF data is PNG, so the stored format is changed to png.
			format = "png";
			imageInfo.setImageFormat(format);
		}else{
			// read all bytes from the file
			arrImage = FileTools.readAsBytes(file);
		}
		// generate cimage from file
		cimage = new CImage(imageInfo, arrImage);

		return cimage;
	}
	
	/**
	 * Reading of 2d image into a CImages
	 * Supports reading of .emf image format.
	 * @param file Imported file
	 * @param getThumbnailImage also create a thumbnail image for .emf files
	 * @return list of CImages, first the preview image, then the thumbnail image
	 * @throws Exception 
	 */
	public LinkedList<CImage> read2dEMFImageAndThumbnail(File file, boolean getThumbnailImage) throws Exception {
		
		CImage cimage = null;
		CImage thumbnailCImage = null;
		byte arrImage[] = null;
		byte arrThumbnailImage[] = null;
		
		// Create image info
		ImageInfo imageInfo = new ImageInfo();
		
		String format = parseCImageFormat(file);	// see what is the target format in low cases
        if(format!=null){        			
        	imageInfo.setImageFormat(format);
		}        
		        	
		// use EmfImgImporter to import .emf format and convert it to .png
		if(format != null && format == "emf"){
			EmfImgImporter emfImgImporter = new EmfImgImporter();					
			// With getThumbnailImage false, the list holds only the preview.
			LinkedList<byte[]> byteImages = emfImgImporter.loadImageFile(file, getThumbnailImage);
			
			// first image is the preview image
			if(byteImages != null && byteImages.isEmpty() == false){
				arrImage = byteImages.get(0); 			
				// check if byteImages contains a thumbnail image also
				if(byteImages.size() > 1)
					arrThumbnailImage = byteImages.get(1);
				else // if only one image was converted
					arrThumbnailImage = byteImages.get(0); // reuse the preview image as thumbnail
			}
			if(arrImage == null)
				return null;  // conversion failed
			
			// set image type and format back to 2D image and png
			imageInfo.setImageType(2);
			format = "png";
			imageInfo.setImageFormat(format);
		}else{
			// read all bytes from the file
			arrImage = FileTools.readAsBytes(file);
			// generate binary thumbnail image
			arrThumbnailImage = FileTools.readAsBytes(file);			
		}
		// generate cimage from file
		cimage = new CImage(imageInfo, arrImage);
		// Both images share one ImageInfo object.
		thumbnailCImage = new CImage(imageInfo, arrThumbnailImage);
		
		// save images to linkedlist
		LinkedList<CImage> cimages = new LinkedList<CImage>();
		// The thumbnail is added after the preview if it is non-null.
		cimages.add(cimage);
		
		if(thumbnailCImage != null)
			cimages.add(thumbnailCImage);

		return cimages;
	}
	
	public CImage getCImage(){
		return m_cimage;
	}
	
	public CPatient getCPatient(){
		return m_cpatient;
	} 
	
	/**
	 * Returns null for unrecognized extensions. A null format is not set on the image info.
	 */
	private String parseCImageFormat(File file){
		
		String strName = file.getName().toLowerCase();
		
		if (strName.endsWith("tif"))
			return "tif";
		if (strName.endsWith("jpg"))
			return "jpg";
		if (strName.endsWith("png"))
			return "png";
		if (strName.endsWith("bmp"))
			return "bmp";
		if (strName.endsWith("emf"))
			return "emf";
		
		return null;
	}
	
	private CPatient createPatient(){

		CPatient cpatient = null;
		Person per = new Person();
		per.setFirstName(""); // will be modified
		per.setLastName(""); // will be modified
		CPerson cperson = new CPerson(per, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
		cpatient = new CPatient(cperson);
		
		return cpatient;
	}
	
	public static void main(String[] args){
	}
}
