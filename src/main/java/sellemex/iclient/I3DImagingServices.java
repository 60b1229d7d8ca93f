package sellemex.iclient;

import java.io.File;
import java.util.LinkedList;

import javax.swing.ProgressMonitor;

import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.Implant;

import solmetra.types.CPatient;

/**
 * Services of the 3D imaging environment; loadProFaceCalibrationModels loads the calibration
 * models on its own, for when automatic loading before autocalibration is off.
 */
public interface I3DImagingServices {

	/**
	 * returns the currently used implants from the Imaging Environment
	 * @return the current implants
	 */
	public LinkedList<Implant> getCurrentImplants();
	
	public void fetchDataSet();

	public void partialReconstruction();

	
	public void reconstructVolume();
	
	public void reReconstructVolume();
	
	/**
	 * Takes the general imaging services as a parameter rather than holding a reference to them.
	 */
	public void reconstructSmartPan( IImagingServices p_iImagingServices );

	/**
	 * Method to load the modelfiles for automatic calibration and to
	 *  run the autocalibration.
	 *  
	 *  If automatic loading is turned off,
	 *  the loadProFaceCalibrationModels()-method 
	 *  can be called to load the models and metafiles from disk.
	 *  
	 * @return
	 * 	Boolean to report the status of the operation.
	 * @see loadProFaceCalibrationModels()
	 */
	public boolean loadProFaceCalibrationModelsAndAutocalibrate();
	
	
	/**
	 * Explicitly calls the loading method of the calibrationModels from disk.
	 * If automatic load before autocalibration is off, 
	 *  this method can be used to initiate reading the necessary files from disk.
	 * 
	 * @return
	 * 	boolean to report the status of the operation.
	 */
	public boolean loadProFaceCalibrationModels();
	
	public boolean saveProFaceCalibration();
	
	public void importSTLToViewer(File file, CImage p_cImage, int input );

	public void importRawImage();
		
	public void onImportSTLFile(File file, byte[] imgData, CImage cImg, boolean update, boolean transfer);
	
	/**
	 * The shorter overload of importSTLFile; the longer one also takes titles, a level and an
	 * automatic flag.
	 */
	public CImage importSTLFile( 
			File stlFile, 
			byte[] imgData, 
			CImage cImg, 
			ProgressMonitor progMonitor );
		
	public CImage importSTLFile(File stlFile, byte[] imgData, CImage cImg, ProgressMonitor p_progress, 
			String subTitle, String title, int level, boolean automatic); 
	
	public CImage importProFaceImage(File p_file, CPatient p_currentPatient);
	
	public void setPatient(CPatient entry);

	public void exportImplantsToMaterialise();
	
	public void exportSTL();
	
	public boolean importRelatedIOScanImplants(final File file, final CImage relatedImage);

	/**
	 * Selects by an int index, unlike the CDecodedImage overloads in IImagingServices.
	 */
	public void setSelectedWithImage(int index);
	
	public CImage getPreviewImage(int modality);
	
	public String exportSTLfromDBService(CImage thisImage, String target, String filename);
	
	public CImage stitchForViewer(LinkedList<CImage> cImageList);
	
	/**
	 * Creates a radiology view with the given title.
	 * @param title
	 * @return the created view
	 */
	public CView3d createRadiologyView(String title);

	/**
	 * sets the cView which ID is given int the CImage store for the future
	 * operations
	 * @param id
	 * @return
	 */
	public boolean setRadiologyView(int id);
	
	public void storeCurrentCImage();

	public void onDigitalCast();

	public void updateImageList(boolean startedByDoubleClick);
}
