package sellemex.iserver;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CView3d;
import sellemex.types.TransferImage;
import sellemex.typesg.AbutmentLib;
import sellemex.typesg.Annotation;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageOperation;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantLib;
import sellemex.typesg.Overlay;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;
import sellemex.typesg.Template;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

import zendania.iserver.IRomexisProxy;

import solmetra.types.CPatient;

/**
 * Remote proxy to the imaging server; nearly every method declares RemoteException alongside
 * Exception, so callers must handle both.
 */
public interface IImagingProxy extends IRomexisProxy 
{
	/**
	 * Selects all image definitions from the database.
	 * @return
	 * 	Array of ImageInfo-Objects
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<ImageInfo> getImageInfos( ImageInfo p_iiTemplate )
		throws RemoteException, Exception;
	
	/**
	 * Selects all (partially) deleted image definitions from the database.
	 * Deleted images are targeted to be physically removed from the database
	 * by a background server process and should not be shown thereafter.
	 * @return
	 * 	Array of ImageInfo-Objects
	 * @param p_bConsiderDeletedStatus
	 * 	If true, all partially deleted images are retrieved (status in 1 or 2),
	 *  otherwise only the image information from fully deleted images will be
	 *  retrieved (status==3).
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<ImageInfo> getDeletedImages( boolean p_bConsiderDeletedStatus )
	throws RemoteException, Exception;	
	
	/**
	 * Gets the active CImages for the ImageInfos given by the parameter. This 
	 * will include the original image and no thumbnail at all. You must call 
	 * the getCImage-method for read access to the thumbnail thereafter.
	 * @return
	 * 	An array containing the images.
	 * @param p_imageInfos
	 * 	An array of imageInfos
	 * @throws Exception 
	 * @throws RemoteException 
	 */
	public LinkedList<CImage> getCImagesForImageInfos( LinkedList<ImageInfo> p_imageInfos )
		throws RemoteException, Exception;
	
	/**
	 * returns the size of the image section (number of images) defined by
	 * the MAX_MEMORY_IMAGES property.
	 * @return
	 * 	size of the CImage section
	 * @throws Exception 
	 * @throws RemoteException 
	 */
	public int getActiveImageInfoCount() 
	throws RemoteException, Exception;		
	
	
	/**
	 * Returns the number of images in the database.
	 * @return
	 * 	The number of images in the database
	 * @throws RemoteException
	 */
	public int getImageCount( ImageInfo p_iiTemplate, boolean p_bConsiderDeleted, boolean p_bConsiderArchived )
		throws RemoteException, Exception;	
	
	/**
	 * Reports the read progress of a given image.
	 * @return
	 * 	The applied progress (from 0 to 100).
	 * @param p_nId
	 * 	The ID of the image to be checked
	 * @throws Exception 
	 * @throws RemoteException 
	 */
	public int getCImageProgress( int p_nId )
		throws RemoteException, Exception;	
	
	
	/**
	 * Returns the CImage for the provided ImageInfo. If the thumbnail is set,
	 * then the corresponding field is loaded. If the provided ImageInfo contains
	 * a valid calculation of the filestorage size during disk storage, the 
	 * filesize will be set in the retrieved object.
	 * @return
	 * 	The fetched CImage
	 * @param p_iiImage
	 * 	The image to be fetched
	 * @param p_bLoadImage
	 * 	If true, the image binary data will be loaded. If false, that binary data
	 *  is not loaded.
	 * @param p_bLoadThumbnail
	 * 	If true, the thumbnail binary data will be loaded. If false, the binary
	 * 	data for the thumbnail will not be loaded.
	 * @throws Exception 
	 * @throws RemoteException 
	 */
	public CImage getCImage( ImageInfo p_iiImage, boolean p_bLoadImage, boolean p_bLoadThumbnail )
		throws RemoteException, Exception;

	/**
	 * This method gets a TransferImage from the IServer. The TransferImage is
	 * filled with the parameters provided in the call.
	 * @param p_barrImage The image´s ByteArray
	 * @param p_strOutputFormate - JPG or TIF, but any format is possible
	 * @return
	 */
	public TransferImage readAsTransferImage(byte[] p_barrImage, String p_strOutputFormate) 
			throws RemoteException, Exception;

	/**
	 * This method gets any byteArray containing an image file and converts it to another format
	 * using the IServer´s ImageIo mechanism
	 * @param p_imgToConvert The image´s byte array, e.g. a TS1 - stream
	 * @param p_strOutputFormat - data format e.g. JPG or TIFF
	 * @return The binary ByteArray representing the file in target format.
	 */
	public byte[] getAsByteArray(TransferImage p_imgToConvert,
			String p_strOutputFormat) throws RemoteException, Exception;

	/**
	 * Crops an image using the parameters x, y, w and h
	 * 
	 * @return The cropped image as byte[] with the absolute x, y and the
	 *         absolute dimensions
	 * @param p_barrImage
	 *            The image´s bytearray
	 * @param p_strOutputFormat
	 *            The calling method has to provide a string indicating the
	 *            image format
	 * @param p_x
	 *            The area´s top left corner´s x coordinate
	 * @param p_y
	 *            The area´s top left corner´s y coordinate
	 * @param p_w
	 *            The area´s width
	 * @param p_h
	 *            The area´s height
	 */
	public byte[] cropImage(byte[] p_barrImage, String p_strOutputFormat,
			final int p_x, final int p_y, final int p_w, final int p_h)
			throws RemoteException, Exception;

	/**
	 * Creates and saves an imageattrib of a *spec.file type (STL, PolyData...)
	 * to a filesystem and links it to an image (e.g. for 3D view)
	 * @param image The image the attrib is linked to
	 * @param p_barrFile The imploded bytearray, containing the different specification files (STL).
	 * @return
	 * @throws Exception 
	 * @throws RemoteException 
	 */
	public ImageAttrib saveImageSpecificBinaryFile(int p_nGroup, CImage image, int index, byte[] p_barrFile) 
			throws RemoteException, Exception;

	/**
	 * Gets an imagespecific binaryFile e.g. an STL-file from the DB
	 * @param p_cImage	The parent image
	 * @return the *spec.file-ByteArray
	 */
	public byte[] getImageSpecificBinaryFile(CImage p_cImage, int index) 
			throws RemoteException, Exception;
	
	/**
	 * Saves any other binary file linked to an image to a filesystem
	 * @param parentImage The image the file is linked to
	 * @param sFileNamePattern The filename pattern
	 * @param barrFile The byteArray containing the file (STL, SVG...)
	 * @return
	 * @throws Exception 
	 */
	public String saveBinaryFile(CImage parentImage, String sFileNamePattern, byte[] barrFile) throws Exception;


	/**
	 * Get an binary file linked to an image from the filesystem
	 * @param sFileName The filename to look up
	 * @return the file data
	 */
	public byte[] getBinaryFile(String sFileName) throws RemoteException, Exception;

	/**
	 * Uses the same CImage and index pair as saveImageSpecificBinaryFile and
	 * getImageSpecificBinaryFile.
	 */
	public void deleteImageSpecificBinaryFile(CImage p_cImage, int index) throws RemoteException, Exception;

	/**
	 * Accesses the orig´s data block and returns it byte array to the caller.
	 * @param cImage
	 * @return
	 * @throws RemoteException
	 * @throws Exception
	 */
	public byte[] getOrigImageData( CImage cImage )
	throws RemoteException, Exception;
	
	/**
	 * Accesses the orig´s data block and returns an instance of TransferImage to the caller.
	 * @param cImage
	 * @return The image´s filedata
	 * @throws RemoteException
	 * @throws Exception
	 */
	public TransferImage getOrigImage( CImage cImage )
	throws RemoteException, Exception;
	
	/**
	 * Declares RemoteException like the other proxy methods; the parameter names give no more
	 * detail here.
	 */
	public CImage insertImageAndCode(CPatient patient, CStudy entry,
			CImage cImage, TransferImage timg, int recordtype_image_storage,
			boolean b) throws RemoteException, Exception;
	
	/**
	 * insert the provided image into th database and optionally pushes the image
	 * data onto the next physical medium.
	 * @param aPatient  The patient to which the image is attached (with a
	 * CPhoto coded in RID_IMAGE, the image info for it is created holding the
	 * provided record as the CPhoto object).
	 * @param aStudy  - the study of the image
	 * @param cImage  - the "pinta" image containing all/properties
	 * @param imageData  - The binary data of the image.
	 * @param nImageType  - The image type (e.g. one of the photo classes like
	 * PHOTO... or xray or any other image coming from the external sources)
	 * @param bUseImageProcessor  The flag defining, whether or not the image
	 * storage shall use the imageprocessor service to improve the write
	 * performance when writing several image with one call
	 * @throws Exception  In case of error.
	 * @return the finally inserted CImage
	 */
	public CImage insertImage( CPatient aPatient, CStudy aStudy, CImage cImage, byte[] imageData, int nImageType,
			boolean bUseImageProcessor ) throws RemoteException, Exception;
	
	/**
	 * Inserts an image into the database and assigns it to the selected patient.
	 * @param p_cPatient
	 *            The patient to which the image is attached (with a CPhoto
	 *            coded in RID_IMAGE, the image info for it is created holding
	 *            the provided record as the CPhoto object).
	 * @param p_cStudy
	 *            The study of the image
	 * @param cImage
	 *            The image info when inserting the image
	 * @param imageData
	 *            The binary data of the image
	 * @param nImageType
	 *            The image type (e.g. one of the photo classes like PHOTO...
	 *            or xray or any other image coming from the external sources)
	 * @param bUseImageProcessor
	 *            The flag defining, whether or not the image storage shall
	 *            use the imageprocessor service to improve the write
	 *            performance when writing several image with one call
	 * @param sSubDirectory
	 *            The sub directory for the image
	 * @return The image info for the added image
	 * @throws Exception
	 */
	public CImage insertImage(CPatient p_cPatient, CStudy p_cStudy, CImage cImage, byte[] imageData, int nImageType,
			boolean bUseImageProcessor, String sSubDirectory) throws RemoteException, Exception;

	/**
	 * updates a given CImage´s description data with the image data from the
	 * partner object and returns the updated object. This operation does NOT
	 * change the image´s data block.
	 * @param cImageThisObj
	 * @return the updated CImage 
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CImage updateImage( CImage cImageThisObj )
	throws RemoteException, Exception;

	/**
	 * updates an ImageParam in the database. This method should be used with care since the
	 * IServer´s side implementation is not fully locking....<br>
	 * In effect, there is a time span between retrieving the image binary from the DB and
	 * replacing the thumbnail with a cropped version after user intervention. During this 
	 * timespan, the image is no changed on the serverside. If during this time frame par-
	 * allelly another user updates the image data, then that changes are overwritten while 
	 * updating the thumbnail.<br>
	 * In most cases, this should be okay, since other user specific changes like name or
	 * attributes are not very likely to be in parallel to a re-crop operation.
	 * @param imageParam
	 * @throws RemoteException
	 * @throws Exception
	 */
	public void updateImageParam( ImageParam imageParam )
	throws RemoteException, Exception;
	
	/**
	 * updates an ImageInfo in the database. The method returns the updated image object.
	 * @param iiImage  - The original image
	 * @param iiImageNewFotoMeta - The new image
	 * @return instance of the updated image
	 * @throws Exception
	 * @throws Exception     In case of error.
	 */
	public ImageInfo updateImageInfo( ImageInfo iiImage, ImageInfo iiImageNewFotoMeta )
		throws RemoteException, Exception;
	
	/**
	 * Sets the STATUS to be deleted and ALL layerings to be deleted. <BR>
	 * This method may be called WITHOUT the binary data having been loaded
	 * before.<BR>
	 * It is safe to call it both with valid, complete and incomplete objects.
	 * You do not have to reload the object.<BR><BR>
	 * <B>Since local threads are working on this object, it is safe to call
	 * this method on the website without having the binary data of the image
	 * loaded at all.</B>
	 * This method is comparable to the method "ImageDbService.deleteImage( ... )".
	 * 
	 * @param p_cImage  - The image to be deleted from the server.
	 * @throws Exception
	 */
	public void deleteImage( CImage p_cImage )
	throws RemoteException, Exception;


	/**
	 * In order to still maintain a correct thumbnail file after deleting all
	 * the layers of an image, you can use this method to regenerate a
	 * thumbnail for the provided src image and store it back into the db.
	 * Afterwards, an updated snapshot of the image is returned as a CImage
	 * object that you may use in the image collection afterwards.<br>
	 * The method is relatively slow since you do not provide the binary data
	 * of the image along with the CImage object but rather you load it from
	 * the filesystem (or if that fails, from the database). After recreating
	 * the thumbnail, you just have to insert the image into the db (again) for
	 * having the thumbnail being used in the final cimage object.
	 * 
	 * @param cImage_src_s - The image to be stored.
	 * @return The CImage object having also the new thumbnail
	 * @throws Exception
	 */
	public CImage replaceThumbnail( CImage cImage_src_s )
		throws RemoteException, Exception;

	/**
	 * Use this method to retrieve an image from the local archive. The
	 * portiert must provide the filename for the archived image that he wants
	 * to restore.<BR>
	 * Retrieval copies the image from an archive, if doesn´t run already and
	 * into the "shadow" working directory on the hard disk, using our internal
	 * quarantine mechanism for properly securing and decoding the image as
	 * fast as possible.<BR>
	 * After decoding the image data (but nevermind the thumbnail, since this
	 * is already stored in the database anyway), the original file inside the
	 * archive is removed and the symbolic link is deleted as well. Internally
	 * the decoding is performed using the method
	 * "getImageData(forceOriginal:=true)", which will decode the image using
	 * the working directory as the source.<BR>
	 * The final image operation is the insertion of the new image data. During
	 * insertion, the old version of the image (shadow- copy) is replaced by a
	 * new image (which is basically a new storage job), encoding the image
	 * small thumbnail to keep the static information in the db correct and
	 * setting all other properties based on the original imageinfo being
	 * provided.<BR>
	 * The insertImage(...) operation will return an object, describing the
	 * newly stored image. (*) The processing is performed asynchronly and this
	 * operation will return immediately. Status synchronisation is realized
	 * using the event mechanism.<BR>
	 * <BR>
	 * 
	 * (*) Please attention the descriptor = the image info which was
	 * responsible for the call of insertImage(...) may not be the same
	 * instance as the returned one because of the last assignment of the image
	 * collection binary data to the thumbnail.<BR>
	 * However, the ID (data block access ID, index entry) will remain the same
	 * for the original and also for the archived image.
	 * 
	 * @param patient_search  - The parent patient
	 * @param cImage  - The original image
	 * @param baMeta  - The meta data of the image
	 * @param bDownload  - set TRUE when the image has to be downloaded, FALSE otherwise
	 */
	public CImage retrieveImageFromArchive( CPatient patient_search,
			CImage cImage, byte[] baMeta, boolean bDownload )
			throws RemoteException, Exception;

	/**
	 * Method to check the status of an image (BRFlag).
	 * @param imgId the image´s ID
	 * @return
	 * 	boolean value indicating the archival status
	 * @throws RemoteException
	 * @throws Exception
	 */
	public boolean isImageArchived(int imgId)
	        throws RemoteException, Exception;

	/**
	 * returns the full and correct path to a medium holding the original file.
	 * This technique is only applied for files being located on a removeable
	 * medium.<br>
	 * So far, we are able to manage CD/DVD medium with this procedure.
	 * Attention: medium selection and image retrieval is left to the caller. No
	 * side effects are used here!
	 * 
	 * @param iiImage
	 *            The image for which the path should be determined
	 * @return Complete url to the original file or NULL if no files can be
	 *         found for the entry.
	 */
	public String getImagePath(ImageInfo iiImage) 
	throws RemoteException, Exception; 

	/**
	 * Returns all imageinfo objects stoerd int the DB matching the selection
	 * criteria given as ImageInfo parameter.
	 * @params anImageInfo- the filled in selection criteria
	 * @return the image info
	 */
	public LinkedList<ImageInfo> selectImageInfo(ImageInfo anImageInfo) 
	throws RemoteException, Exception; 

	/**
	 * returns an array containing all available imageattribs of a given
	 * imageGroupType. The imageGroupType has to be set within the given
	 * ImageAttrib object
	 * @param p_imageAttrib
	 * @return the imploded array of ImageAttrib objects
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib p_imageAttrib) 
			throws RemoteException, Exception; 

	/**
	 * Creates or updates (overwrites) an imageAttrib in the database.
	 * The method returns the saved imageAttrib.
	 * @param oldImageAttrib
	 * @param newImageAttrib
	 * @return
	 * @throws Exception
	 */
	public ImageAttrib updateImageAttrib(ImageAttrib oldImageAttrib, ImageAttrib newImageAttrib) 
			throws RemoteException, Exception;
	
	/**
	 * selects all annotations related to a given image
	 * @param anAnnotation The annotation template, containing the image ID
	 * @return
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<Annotation> selectAnnotation(Annotation anAnnotation) 
			throws RemoteException, Exception;
	
	/**
	 * selects all image operations related to a given image
	 * @param anImageOperation The image operation template, containing the image ID as parent
	 * @return
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<ImageOperation> selectImageOperation(ImageOperation anImageOperation) 
			throws RemoteException, Exception;

	/**
	 * Takes and returns the base View3d type; CView3d objects have their own insertCView3d.
	 */
	public View3d insertView3D( View3d p_view3dThisObj )
			throws RemoteException, Exception;

	/*
	 * The function takes an instance of the super class View3D to
	 * make it public suitable for both, CView3D´s and Implant
	 * objects.
	 */
	public View3d updateView3D(View3d oldView3D, View3d newView3D)
			throws RemoteException, Exception;

	/**
	 * The template's set fields act as filter criteria, as with the other select methods taking a
	 * template.
	 */
	public LinkedList<View3d> selectView3Ds( View3d template )
			throws RemoteException, Exception;

	public LinkedList<ViewAttrib> selectViewAttrib( ViewAttrib p_template )
			throws RemoteException, Exception;

	public ViewAttrib insertViewAttrib(ViewAttrib p_v3dAttribute)
			throws RemoteException, Exception; 

	/**
	 * Follows the old/new pair convention used by the other update methods.
	 */
	public ViewAttrib updateViewAttrib(ViewAttrib viewAttribOld,
			ViewAttrib viewAttribNew) throws RemoteException, Exception; 
	
	public CView3d insertCView3d( CView3d p_cView3d )
			throws RemoteException, Exception;
	
	/**
	 * In contrast to the getCImage(...)-method, this one does not return the
	 * image´s data itself, but rather a reduced resolution (without scaling) to
	 * downsize the amount of data. This method is intended for (quickly)
	 * displaying high res photos with low details (as it is done during
	 * double-clicking on an image in the main thumbnail viewer without having
	 * to load the highres image itself).<BR>
	 * Attention: this image is not scaled to the displays size! This is
	 * performed at client side (for optimal performance, it is not scaled at
	 * server side). Final scaling is done in the component which finally
	 * displays the image, namely the
	 * "romexis_lib_utils.iviewer.GenericViewerPanel".
	 * 
	 * @param p_cImage
	 *            The image, which should be provided at reduced resolution
	 * @param p_nQuality
	 *            The median qualitiy of the final picture
	 * @return The image at reduced resolution
	 * @throws Exception
	 */
	public CImage getPreviewCImage(CImage p_cImage, int p_nQuality)
			throws RemoteException, Exception;
	
	/**
	 * Declares only Exception, unlike most proxy methods that also list RemoteException.
	 */
	public CImage updateExistingImage(CImage cImage, byte[] imageData, byte[] thumbnailData) 
			throws Exception; 
	
	/**
	 * Returns the filesize of an image file.
	 * @return
	 * 	The image file´s size in bytes.
	 * @param p_cImage
	 * 	The image or thumbnail whose file size is to be determined.
	 * @param p_nImageFileType
	 * 	ImageInfo.IMAGEFILE_TYPE_IMAGE or ImageInfo.IMAGEFILE_TYPE_THUMBNAIL
	 */
	public long getImageSizeOnDisk( CImage p_cImage, int p_nImageFileType )
	throws RemoteException, Exception;
	
	
	/**
	 * Overload that measures a size from a file path instead of from a CImage and file type.
	 */
	public long getImageSizeOnDisk( String filePath )
	throws RemoteException, Exception;
	
	
	/**
	 * Return all predefinded image templates for the scope of the current user from the database.
	 * @return An array of image templates.
	 * @throws Exception
	 */
	public ArrayList<CTemplate> selectCTemplates() 
	throws RemoteException, Exception;

	/**
	 * Returns a CTemplate object representing the template with the given id
	 *  from the database (including the binary data).
	 * @param p_nId
	 *            The templateId.
	 * @return The template.
	 * @throws Exception
	 */
	public CTemplate selectCTemplate( int p_nId )
	throws RemoteException, Exception;

	/**
	 * Returns a fetched template object based on the given ID.
	 * @param p_nId
	 *            The template table´s ID to be selected
	 * @return The retrieved template
	 * @throws Exception
	 */
	public Template selectTemplate( int p_nId )
	throws RemoteException, Exception;

	
	/**
	 * Inserts a new template object (including the binary data) into the database.
	 * @param p_cTemplate
	 *            The template to be inserted
	 * @return The inserted template with the current data filled in
	 * @throws Exception
	 */
	public CTemplate insertCTemplate( CTemplate p_cTemplate )
	throws RemoteException, Exception;
	
	/**
	 * Updates an existing template object (including the binary data) into the database.
	 * @param p_tplOriginal
	 * 	The original template.
	 * @param p_tplNew
	 * 	The new template.
	 * @return
	 * 	the updated template
	 */
	public CTemplate updateCTemplate( CTemplate p_tplOriginal , CTemplate p_tplNew )
	throws RemoteException, Exception;	
	
	/**
	 * Updates an existing template´s binary file in the db.
	 * This method implies to have the <b>binary data be already fetched.</b>
	 * 
	 * @param p_tplTemplate_old
	 * 	The original template.
	 * @param p_tplTemplate_new
	 * 	the template to really do the update with.
	 * @return the updated Template
	 * @throws Exception
	 */
	public Template updateTemplate( Template p_tplTemplate_old
			                      , Template p_tplTemplate_new )
	throws RemoteException, Exception;
	
	/**
	 * Deletes a template out of the db. This is either the whole Template object
	 * or served from disk.
     * 
	 * @param p_tplTemplate
	 * 	The template whose data is to delete.
	 * @throws RemoteException
	 * @throws Exception
	 */
	public void deleteTemplate( Template p_tplTemplate )
	throws RemoteException, Exception;
	
	/**
	 * Updates an existing study object in the database.
	 * @param p_studyOld
	 *            The original study object
	 * @param p_studyNew
	 *            - The new study object
	 * @return The updated version of p_studyNew
	 * @throws Exception
	 */
	public Study updateStudy( Study p_studyOld, Study p_studyNew )
	throws RemoteException, Exception;	
	
	
	/**
	 * Selects the study image relations matching the given filter.
	 * @param p_siStudyImageFilter
	 * @return the matching study images
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<StudyImage> selectStudyImages( StudyImage p_siStudyImageFilter )
	throws RemoteException, Exception;
	
	/**
	 * returns the clearmodel of a study including the studyimages
	 * @return the CStudy containing the clean model of one study
	 * @throws RemoteException 
	 * @throws Exception 
	 */
	public ArrayList<CStudy> selectCStudies( Study sudy_filter ) 
			throws RemoteException, Exception;

	/**
	 * Inserts a study into the database.
	 * @param p_studyInsert
	 *            The study to be inserted
	 * @return The inserted study with data from the database
	 * @throws Exception
	 */
	public Study insertStudy( Study p_studyInsert )
	throws RemoteException, Exception;

	/**
	 * Inserts a new study2image connection into the database.
	 * @return The inserted object with current data from the database
	 * @throws Exception
	 */
	public StudyImage insertStudyImage( StudyImage p_siStudyImage_new )
	throws RemoteException, Exception;
	
	/**
	 * Updates an existing study image relation in the database.
	 * 
	 * @param p_siStudy_iage_old  - The old image - study relation
	 * @param p_siStudy_iage_new  - The new image - study relation
	 * @throws RemoteException
	 * @throws Exception
	 */
	public StudyImage updatedStudyImage( StudyImage p_siStudy_iage_old,
			                           StudyImage p_siStudy_iage_new )
	throws RemoteException, Exception;	

	/**
	 * Deletes a study object from the database.
	 * @param p_studyDelete
	 *            The study to be deleted
	 * @throws Exception
	 */
	public void deleteStudy( Study p_studyDelete )
	throws RemoteException, Exception;

	
	/**
	 * Takes an ImageInfo rather than a CImage or StudyImage.
	 */
	public void detachImageFromStudies( ImageInfo p_iiImageInfo )
	throws RemoteException, Exception;
	
	
	/**
	 * Inserts an image plan into the database.
	 * @param p_planInsert
	 *            The image plan to be inserted
	 * @return The inserted plan, which now contains current data from the
	 *         database
	 * @throws Exception
	 */
	public CImagingPlan insertCImagingPlan( CImagingPlan p_planInsert )
	throws RemoteException, Exception;

	
	/**
	 * Updates an existing image plan object in the database.
	 * @param p_implantplanOld
	 *            The original image plan object
	 * @param p_implantplanNew
	 *            The new image plan object
	 * @return The updated version of p_implantplanNew
	 * @throws Exception
	 */
	public CImagingPlan updateCImagingPlan( CImagingPlan p_implantplanOld
										, CImagingPlan p_implantplanNew )
	throws RemoteException, Exception;

	
	/**
	 * Updates an existing image plan.
	 *
	 * @param p_implantplanOld The original image plan object
	 * @param p_implantplanNew The new image plan object
	 * @return The updated version of p_implantplanNew
	 * @throws Exception
	 */
	public ImagingPlan updateImagingPlan( ImagingPlan p_implantplanOld, ImagingPlan p_implantplanNew )
	throws RemoteException, Exception;


	/**
	 * Updates an existing plan image object in the database.
	 * @param p_implantplanOld
	 *            The original plan image object
	 * @param p_implantplanNew
	 *            The new plan image object
	 * @return The updated version of p_implantplanNew
	 * @throws Exception
	 */
	public PlanImage updatePlanImage( PlanImage p_implantplanOld
									, PlanImage p_implantplanNew )
	throws RemoteException, Exception;	

	/**
	 * Method to select multiple image plans.
	 * @param p_implantplanCriteria
	 *            Object defining the selection criteria
	 * @return Array of selected objects
	 * @throws Exception
	 */
	public LinkedList<CImagingPlan> selectCImagingPlans( ImagingPlan p_implantplanCriteria, boolean p_bSkipStudyInformation )
	throws RemoteException, Exception;	

	/**
	 * Selects the plan image relations matching the given filter values.
	 * @param p_plan2imageFilterValues
	 * @return the matching plan images
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<PlanImage> selectPlanImages( PlanImage p_plan2imageFilterValues )
	throws RemoteException, Exception;	
	
	/**
	 * Returns the array of DICOM-Applicatioin-entittys configured for the current scope.
	 * Single entries are updateable using the updateDicomAe-method.
	 * @return The array of DICOM-AEs
	 * @throws Exception
	 */
	public ArrayList<CDicomAe> selectDicomAes()
	throws RemoteException, Exception;	
	
	/**
	 * Method to return a filled in (matching) AE object. The specific AE object may be used 
	 * to configure parameter like storageIO- and storageOI-flag for overwriting the global
	 * one.
	 * @return The specific AE object.
	 * @throws Exception
	 */
	public CDicomAe selectDicomAe( DicomAe anAe )


	throws RemoteException, Exception;	

	/**
	 * Inserts an AE into the database and updates the current TreeModle for further
	 * usage using the returned object.
	 * @param p_inticomNew The new AE
	 * @returns the inserted AE
	 * @throws Exception
	 */
	public CDicomAe insertDicomAe( CDicomAe p_inticomNew )
	throws RemoteException, Exception;	
	
	/**
	 * Method to update a single DICOM-AE-entity. This update may have influence on multiple
	 * branches since it may have to update entries in locations which are not immediatly visible
	 * from the scope of the current user !<br>
	 * Use this method if you have changed any of the array elements properties and want to 
	 * store them back into the db.
	 * @param p_cdicomaeOld
	 *            The old entry
	 * @param p_cdicomaeNew
	 *            The new entry
	 * @throws Exception
	 */
	public CDicomAe updateDicomAe( CDicomAe p_cdicomaeOld, CDicomAe p_cdicomaeNew )
	throws RemoteException, Exception;	

	/**
	 * Search patients based on a sub-string given as a parameter. The system is 
	 * searching for the provided substring in all image-related properties.<br>
	 * The parameters define conditions for filtering pateints found in the DB, which
	 * are returned in the results list. Results are combined in an logicalOr-fashion.
	 * <br>All parameters are optional.
	 * @param nImagePropertySign   		determining, which property is to consider.
	 * @param nImageThumbnailStatus 	defining the thumbnailstatus of the searched images (e.g. 
	 * 									NOT_INITIALIZED, DAMAGED, INITIALIZING, OK...)
	 * @param nCategory    			The image categorytype (e.g. 
	 * 									CATEGORY_HISTORY or 
	 * 									CATEGORY_OTHER)...
	 * @param p_iSearchTemplate     	the searchtemplate-container, containing the data searched for
	 * @return the array containing the selected patients for the current instance´s scope
	 * @throws Exception 
	 */
	public ArrayList<CPatient> findPatientsByImageProperties( int nImagePropertySign, int nImageThumbnailStatus,	int nCategory, String p_iSearchTemplate)
	throws RemoteException, Exception;	

	/**
	 * Search for images matching a property of the images in the current patients database.<br>
	 * The parameters define conditions for matches in the images, which are returned in the
	 * results list. Results are combined in an logicalor fashion. All parameters are optional.
	 * @param nImagePropertySign  determining, which property is to consider.
	 * @param nImageThumbnailStatus  defining the thumbnailstatus of the searched images
	 * 	(e.g. NOT_INITIALIZED, DAMAGED, INITIALIZING, OK, ...)
	 * @param p_nCategory   The image categorytype (e.g. CATEGORY_HISTORY or CATEGORY_EXTERN,...)
	 * @param p_iSearchTemplate  the searchstring
	 * @return the code array containing the image info objects for the found images
	 * @throws Exception 
	 */
	public LinkedList<ImageInfo> findImagesByImageProperties( int nImagePropertySign, int nImageThumbnailStatus,
			       int p_nCategory, String p_iSearchTemplate)
	throws RemoteException, Exception;	

	/**
	 * Search for images matching a property of these images in a current patients db.<br>
	 * The parameters define conditions for matches in the images, which are returned in the
	 * results list. Results are combined in an logicalor fashion. All parameters are optional.
	 * @param nImagePropertySign  determining, which property is to consider.
	 * @param nImageThumbnailStatus  defining the thumbnailstatus of the searched images
	 * 	(e.g. NOT_INITIALIZED, DAMAGED, INITIALIZING, OK, ...)
	 * @param nCategory   The image categorytype (e.g. CATEGORY_HISTORY or CATEGORY_EXTERN,...)
	 * @param p_iSearchTemplate  the 4th parameter is an integer so far ...
	 * 
	 * @return the code array containing the image info objects for the found images
	 * @throws Exception
	 */
	public LinkedList<ImageInfo> findImagesByImageProperties( int nImagePropertySign, int nImageThumbnailStatus,
			 int nCategory, int p_iSearchTemplate)
	throws RemoteException, Exception;	


	/**
	 * insert an Implant-Object into the library (global access, same type on diffetrent clients
	 *  --> Intraoral-Spiral, Brand X...) as an Abutment.
	 * @param p_libimpImplantInsert
	 * @return
	 * @throws RemoteException
	 * @throws Exception
	 */
	public ImplantLib insertLibraryImplant( ImplantLib p_libimpImplantInsert )
	throws RemoteException, Exception;

	/**
	 * updates an Implant-Object in the library (global access) as an Abutment.
	 * @param p_libimpOld
	 * @param p_libimpNew
	 * @return
	 * @throws RemoteException
	 * @throws Exception
	 */
	public ImplantLib updateLibraryImplant( ImplantLib p_libimpOld, ImplantLib p_libimpNew )
	throws RemoteException, Exception;

	/**
	 * deletes an implantLibImplant and links it to the replacement.
	 * @param p_impOldToReplace
	 * @param p_impNewToLinkTo
	 * @throws RemoteException
	 * @throws Exception
	 */
	public void deleteLibraryImplant( ImplantLib p_impOldToReplace, ImplantLib p_impNewToLinkTo )
	throws RemoteException, Exception;

	/**
	 * select Implant-Objects from the library (global access) as an Abutment.
	 * @return
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<ImplantLib> getLibraryImplants( )
			throws RemoteException, Exception;

	/**
	 * Inserts an implant into the DB. The library-ID has to be set.
	 * @param p_impInsert
	 * @return
	 * @throws RemoteException
	 * @throws Exception
	 */
	public Implant insertImplant( Implant p_impInsert )
	throws RemoteException, Exception;
	
	/**
	 * Updates an implant´s data. The data is searched for by the implant´s m_nId.
	 * @param p_imp_old - The original implant
	 * @param p_imp_new
	 * @return
	 * @throws RemoteException
	 * @throws Exception
	 */
	public Implant updateImplant( Implant p_imp_old
			                  , Implant p_imp_new )
	throws RemoteException, Exception;

	/**
	 * deletes an implantImplant and links it to the replacement.
	 * @param p_impOldToReplace
	 * @param p_impNewToLinkTo
	 * @throws RemoteException
	 * @throws Exception
	 */
	public void deleteImplant( Implant p_impOldToReplace, Implant p_impNewToLinkTo )
	throws RemoteException, Exception;

	/**
	 * returns the Implant-Objects for the handed over plan.
	 * @param p_nPlanID is the id of the plan (type)
	 * @return
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<Implant> getImplants( int p_nPlanID )
	throws RemoteException, Exception;


	/**
	 * select all Abutment-Objects from the library (global access) as an Abutment 
	 * @return
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<AbutmentLib> getLibraryAbutments( )
			throws RemoteException, Exception;

	/**
	 * Inserts an overlay into the database. The referenced image MUST have an initialized
	 * ID to be assigned during insert. Apart from the other changes, the historyRef of the
	 * new Overlay is set, too, to be able to change the overlay.
	 * @param p_overlayInserted
	 * @return
	 * @throws RemoteException
	 * @throws Exception
	 */
	public Overlay insertOverlay( Overlay p_overlayInserted )
	throws RemoteException, Exception;

	/**
	 * updates an existing overlay.
	 * @param p_overlayOld
	 * @param p_overlayNew
	 * @return
	 * @throws RemoteException
	 * @throws Exception
	 */
	public Overlay updateOverlay( Overlay p_overlayOld
			                  , Overlay p_overlayNew )
	throws RemoteException, Exception;

	/**
	 * Deletes an overlay from the database. in an iactivate- replace fashion.
	 * @param p_overlayOldToReplace
	 * @param theNewOverlay is the Overlay to link the replaced resource to.
	 * @throws RemoteException
	 * @throws Exception
	 */
	public void deleteOverlay( Overlay p_overlayOldToReplace, Overlay theNewOverlay )
	throws RemoteException, Exception;

	/**
	 * selects all Overlays for a imagingplan (by the plan´s id)
	 * @param p_nPlanID
	 * @return the array of Overlays found.
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<Overlay> getOverlays( int p_nPlanID )
	throws RemoteException, Exception;

}
