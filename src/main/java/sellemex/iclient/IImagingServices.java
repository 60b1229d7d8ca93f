package sellemex.iclient;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ImagingPlan;

/**
 * The Interface IImagingServices. This interface declares the methods which are
 * implemented in an object which implements IClient. An instance of such an
 * object can be received from the ClientFactory method getCClientServices().
 * 
 * 
 */
public interface IImagingServices 
{
	/**
	 * Registers a new image load listener.
	 * 
	 * @param p_iImageLoadListener
	 *            The listener to be added
	 */
	public void registerImageLoadListener(IImageLoadListener p_iImageLoadListener);
	
	/**
	 * Removes an image load listener.
	 * 
	 * @param p_iImageLoadListener
	 *            The listener to be removed
	 */
	public void removeImageLoadListener(IImageLoadListener p_iImageLoadListener);

	/**
	 * Use this method to refresh all images of the selected patient in the
	 * right image column. <br>
	 * The behavior of this method is different if the p_bFetchFromDB parameter
	 * is true or false. If true, the method forces a reload of the image data
	 * from the database, it completely rebuilds the image list and finally the
	 * module is changed to the imaging module. In contrast, if the flag is set
	 * to false, only the image list items are reset and the module is not
	 * changed.<br>
	 * Reason: You can either emphasize a performance improvement or emphasize
	 * the latest data (by reloading from the database).
	 * 
	 * @param p_bFetchFromDB
	 *            If true, the images are re-read from the database and the list
	 *            is completely rebuilt, else the image list is refreshed using
	 *            the currently loaded images (this is a lot faster and should
	 *            suffice for all regular purposes).
	 * 
	 * @see refreshImageListInCurrentThread(boolean, boolean)
	 * @see refreshImageListAndChangeModule()
	 */
	public void refreshImageList(boolean p_bFetchFromDB);

	/**
	 * Use this method, to refresh all images of the selected patient in the
	 * right region.<br>
	 * In contrast to refreshImageList(boolean p_bNew), this call is guaranteed
	 * to be executed in the current thread (by-passing the miniExecuter and the
	 * containers mechanismen for image loading). This method should not be used
	 * under normal circumstances.
	 * 
	 * @param p_bNew
	 *            If true, the image list is WIPED COMPLETELY and re-filled.
	 * @param p_bChangeModul
	 *            If true, after refreshing the list, the active module is
	 *            switched to the Imaging-Module.
	 * @see refreshImageList(boolean)
	 * @see refreshImageListAndChangeModule()
	 */
	public void refreshImageListInCurrentThread(boolean p_bNew, boolean p_bChangeModul);

	/**
	 * This method is different to refreshImageList(boolean p_bNew) since it
	 * forces a re-read of all images from the database plus it changes the
	 * active module to the Imaging-module.<br>
	 * If you only want to reload the images in the list without changing the
	 * module, then use the method refreshImageList(bNew) with bNew==false.
	 * 
	 * @see refreshImageList(boolean)
	 * @see refreshImageListInCurrentThread(boolean, boolean)
	 */
	public void refreshImageListAndChangeModule();

	/**
	 * You can use this method to add a single image to the collection of loaded
	 * images within the client-environment. <br>
	 * This is a convenient way to provide the imaging environment annotated
	 * images, which contain the annotations directly.
	 * 
	 * @param p_imgImage
	 *            The image to be added
	 */
	public void addImage(CDecodedImage p_imgImage);

	/**
	 * Attach the image data to the image info of the provided image. You will
	 * have to consult the standard mechanism to get the required image data
	 * before being able to switch the browser to full sized mode.
	 * 
	 * @param p_imgImage
	 *            The image to be changed
	 * @return True on success, false on error (e.g. userIsNoAdmin)
	 */
	public boolean getFullSizedImage(CDecodedImage p_imgImage);

	/**
	 * Requests a user interaction for a given image.
	 * 
	 * @param p_imgImage
	 *            The image to be used
	 * @return True on success, false on error
	 */
	public boolean askForImageRetrieval(CDecodedImage p_imgImage);

	/**
	 * Sets the mode for the browser view. You can use any of the following
	 * definitions: - SHOW_HIDE - MAXIMIZED - SMALL_ICONS - LARGE_ICONS
	 * 
	 * @param p_nMode
	 *            The new browser view mode
	 */
	public void setBrowserMode(int p_nMode);

	/**
	 * Sets the images in the browser to be selected, which are solely
	 * referenced by an annotated image. For each assigned image, the o_imgImage
	 * of the annotated image must be set.
	 * 
	 * @param p_imgImage
	 *            The annotated image
	 * @param p_bSelectCurrentImage
	 *            Flag, if you want to select the current image as well
	 */
	public void setSelectedWithImage(CDecodedImage p_imgImage, boolean p_bSelectCurrentImage);

	/**
	 * Sets the images in the browser to be selected, which are solely
	 * referenced by an annotated image. For each assigned image, the o_imgImage
	 * of the annotated image must be set.
	 * 
	 * @param p_imgImage
	 *            The annotated image
	 */
	public void setSelectedWithImage(CDecodedImage p_imgImage);

	/**
	 * Sets the images in the browser to be selected, which are heaved to it by
	 * a cursor in a 3D-view. Remember that the first image in the cursor is the
	 * one heaving the data (and hence the one the cursor changes the view for).
	 * 
	 * @param p_uavInfos
	 *            The uavs containing the images.
	 */
	public void setSelectedWithImages(LinkedList<ImageInfo> p_uavInfos);

	/**
	 * Sets the images in the browser to be selected, which are provided by the
	 * given decoded images. This is usually used to remotely select all images
	 * visible on the virtual DeskTop.
	 * 
	 * @param p_cdiImages
	 *            The image array to be used
	 */
	public void setSelectedWithCDImages(LinkedList<CDecodedImage> p_cdiImages);

	/**
	 * Adds a closed image to the virtual DeskTop. This is usually called by the
	 * retrieval mechanism, when it closed an image in order to be able to write
	 * it to the disk. You can provide this image to the virtual DeskTop to be
	 * put and visualized there instead of relying on a possible image on the
	 * disk. <br>
	 * The image to be added is interpreted as a new image instance.
	 * 
	 * @param p_nIndex
	 *            The index of the image to be added
	 * @param p_bIsSelected
	 *            Indicates if the image should also be selected
	 */
	public void addImageToView(int p_nIndex, boolean p_bIsSelected);

	/**
	 * Adds a closed image to the virtual DeskTop. This is usually called by the
	 * retrieval mechanism, when it closed an image in order to be able to write
	 * it to the disk. You can provide this image to the virtual DeskTop to be
	 * put and visualized there instead of relying on a possible image on the
	 * disk. <br>
	 * The image to be added is interpreted as a new image instance.
	 * 
	 * @param p_strPath
	 *            The path of the image to be added
	 * @param p_bIsSelected
	 *            Indicates if the image should also be selected
	 */
	public void addImageToView(String p_strPath, boolean p_bIsSelected);

	/**
	 * Inserts images into the client browser. For each image passed by the
	 * array a new instance is produced. Insertion is performed at the end of
	 * the list.
	 * 
	 * @param p_imgImages
	 *            The array of images to be inserted.
	 * @param p_bIsSelected
	 *            p_bIsSelected - Indicates, if the images in the array are also
	 *            to be selected
	 */
	public void insertCDImages(LinkedList<CDecodedImage> p_imgImages, boolean p_bIsSelected);

	/**
	 * Prints a set of image. The set can either transferred for default
	 * printing by passing an empty array here, or you can pass an array of
	 * properly selected images.
	 * 
	 * @param p_imgImages
	 *            The array containing the selected images from the browser. If
	 *            you paste emtpy array, the default browser selection for
	 *            printing is fetched.
	 * @param p_bPrintTitle
	 *            Indicates, if the method should consider title-fields on
	 *            images
	 */
	public void printCDImages(LinkedList<CDecodedImage> p_imgImages, boolean p_bPrintTitle);

	/**
	 * Method to close all open images in the imaging module.
	 */
	public void closeAllImages();

	/**
	 * Gets all images current opened in the imaging module. You can set the
	 * flag, to filter only such images beeing currently visible on the virtual
	 * Desktop.
	 * 
	 * @param p_bWhole
	 *            Flag to filter images according to visibility on the virtual
	 *            DeskTop.
	 * @return The array of opened images
	 */
	public LinkedList<CDecodedImage> getOpenImages(boolean p_bWhole);

	/**
	 * The method is used to remove an open image for limiting its usage within
	 * the Imaging.
	 * 
	 * @param p_imgImages
	 *            The array of decoded images.
	 * @param p_bConfirmationRequest
	 *            Flag whether to have a confirmation dialog or not
	 * @return The status of the operation.
	 */
	public boolean inactivateImage(Component p_compParent, ArrayList<CDecodedImage> p_imgImages, boolean p_bConfirmationRequest);

	/**
	 * Use this method, to fetch an DicomAE specific to be used for PRINTING.
	 * Use this instance to configure your ae´s in more detail "locally".

	 * @param parent 
	 */
	public CDicomAe getPrinterAE(Component parent);;

	/**
	 * Use this method, to fetch an DicomAE specific to be used for
	 * STORING/QUERYING. Use this instance to configure your ae´s in more detail
	 * "locally".

	 */
	public CDicomAe getStorageAE(Component parent);;

	/**
	 * Sends an e-mail. The method is NOT pointed to the patient.
	 */
	public boolean sendEmail();

	/**
	 * Return the availabilty status of the DIDAPI. The status is evaluated by
	 * the call to init the DIDAPI driver.
	 * 
	 * @return True on success, false on error
	 */
	public boolean isDidapiAvailable();

	/**
	 * Apply the attached parameter value to the image image for the attached
	 * parameter ID.
	 */

	public int applyImageReprocessing(String strImageName, String strParValue, short nParId);

	/**
	 * Returns all available imaging parameters read from the DIDAPI.
	 */
	public LinkedList<ImageParam> getParamsFromDidapi();

	/**
	 * Requests a template via the GUI. The returned parameter is a newly
	 * created imaging plan object which was not stored in the database at all.
	 */
	public CImagingPlan requestTemplate(Frame p_frameParent, Component p_objInitScopeRefFrame);

	/**
	 * Used for inserting a new imagingplan object into the database. The
	 * provided image plan is used as the template for the object to be
	 * inserted. If it is NULL, then default values are used. <br>
	 * The created image plan is returned as soon as the user confirms the
	 * insert in the user interface (which in fact is a modal dialog displayed
	 * by this call).
	 * 
	 * @param p_frameParent
	 *            The parent frame to be used, when creating the modal dialog
	 * @param p_planTemplate
	 *            The template used to parametrize the plan copy for insertion
	 *            (or NULL)
	 * @return The new plan, which is also already stored in the database, null
	 *         if the discard button was pressed.
	 */
	public CImagingPlan insertImagingPlan(Frame p_frameParent, CImagingPlan p_planTemplate);

	/**
	 * Used for updating an imaging plan in the database. The scope of the
	 * current user and the provided reference frame are used for selecting the
	 * patient to which the plan belongs.
	 * 
	 * @param p_frameParent
	 *            The parent frame to be used, when creating the modal dialog
	 * @param p_planOld
	 *            The (old) plan before being edited
	 * @param p_planNew
	 *            The new plan, which is only stored to the database after user
	 *            confirmation
	 * @return null if the discard button was pressed, the new plan in any other
	 *         case
	 */
	public CImagingPlan updateImagingPlan(Frame p_frameParent, CImagingPlan p_planOld, CImagingPlan p_planNew);

	/**
	 * Used for selecting the specified imaging plans from the database. The
	 * Object "requires" the plans to be stored in the database and possibly
	 * being watchable by everybody based on the patient scope.
	 * 
	 * @param p_frameParent
	 *            The parent frame to be used, when creating possible modal
	 *            dialogs
	 * @param p_planTemplate
	 *            The template used to parametrize the output
	 * @return Selection result - always != NULL, but may be 0 empty
	 */
	public LinkedList<CImagingPlan> selectImagingPlans(Frame p_frameParent, ImagingPlan p_planTemplate);

	/**
	 * This method is used to fetch the currently loaded studies.
	 * 
	 * @return The array of loaded study objects
	 */
	public ArrayList<CStudy> getStudies();

	/**
	 * Dedicated method for viewing the study for the attached imaging plan. The
	 * current user is attempted to lock the study. If the lock fails, the
	 * procedure is aborted.
	 * 
	 * @param p_objInitFrame
	 *            The reference frame for modal dialogs
	 * @param p_planScope
	 *            The plan from which the study scope is fetched
	 */
	public void viewStudyForImagingPlan(Component p_objInitFrame, CImagingPlan p_planScope);

	/**
	 * Returns whether the current user has import rights. This is controlled by
	 * the enforce license mode.
	 * 
	 * @return Is the import allowed for the current user
	 * @see IClient#isAdmin()
	 */
	public boolean authorizedForImport();

	/**
	 * Returns whether the current user has delete rights. This is controlled by
	 * different roles provided by the enforce license mode.
	 * 
	 * @return Deletion allowed for the current user
	 * @see IClient#isAdmin()
	 */
	public boolean authorizedForDelete(Component p_objInitFrame);

	/**
	 * Returns the current imaging context. The context is used to parametrize
	 * the dispatchers behavior.
	 * 
	 * @return The current imaging context
	 */
	public ImgContext getImageContext();

	/**
	 * Returns the opened state of the image given as the parameter.
	 * 
	 * @param p_img
	 *            The image to be used
	 * @return True if the image is loaded and visible either inside a series or
	 *         by themself, false otherwise
	 */
	public boolean isImageOpen(CDecodedImage p_img);

}
