/*
 * Adapts the 3D imaging module to a standalone viewer: it needs no patient, cuts the inherited
 * toolbar down, adds two buttons that pass DICOM file and directory opening to the viewer
 * application, and can stitch images supplied in memory. After images load, it scans the patient's
 * image infos and selects itself when every image is of its own types. Stitching fills
 * m_stitchData first so readImageDataForStitching can answer lookups by ImageInfo while the stitch
 * dialog runs; the saved result, or null, is returned.
 */
package torrotor.module;

import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ProgressMonitor;

import belsatec.imodule.IRxViewer;
import belsatec.res.ResBase;
import belsatec.res.ResViewer;
import belsatec.res.img.ResImg;

import renvitec.module.XRayModule;

import torrotor.res.ResImg3D;
import torrotor.ui.StitchDialog;

import ralradex.tools.RxLogWriter;

import valroro.types.CWorklistEntry;

import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;

public class Img3DViewerModule extends Img3DModule {
	
    IRxViewer m_ViewerApp;
    /**
     * Images given to the latest non-empty stitchForViewer call, keyed by their ImageInfo; cleared
     * and refilled on each such call.
     */
    private Hashtable<ImageInfo,CImage> m_stitchData = new Hashtable<ImageInfo,CImage>();
    
    public Img3DViewerModule(IRxViewer viewerApp) {
        super();
        m_ViewerApp = viewerApp;
    }
    
    public boolean needsPatient() {
    	return false;
    }
   
    public void setWorklistEntry(CWorklistEntry entry) {
        
    }
	
    public void imagesLoaded(ImgContext imgContext) {
		super.imagesLoaded(imgContext);
		int patId = imgContext.getPatientID();
		LinkedList<ImageInfo> allInfos = getImageInfos(patId);
		// Each info sets one flag: type 5 with subtype 1 sets contain3d, type 8 sets
		// containProface, and anything else, including type 5 with another subtype, sets
		// containOthers.
		boolean contain3d = false;
		boolean containOthers = false;
		boolean containProface = false;
		if(allInfos != null && allInfos.size() > 0) {
			for(ImageInfo info : allInfos) {
				int type = info.getImageType();
				int subType = info.getImageSubType();
				if(type == 5 && subType == 1) {
					contain3d = true;
				}
				else if(type == 8){
				    containProface = true;
				}
				else {
				    containOthers = true;
				}
			}
		}
		boolean has3dmoduleImages = contain3d || containProface;
		// Selection happens only when no other type is present; one 3D image plus one other image
		// sets containOthers and nothing is selected. A null or empty list leaves all flags false.
		if(has3dmoduleImages && !containOthers) {
		    this.m_App.selectModule(this, false);
		}
		// Overlays turn on whenever a type 8 image exists, even if the module was not selected
		// above; m_CurrentUI can still be null before createUI.
		if(containProface && m_CurrentUI != null) {
		    m_CurrentUI.showOverlays(true);
		}
    }
    
    /**
     * Uses an ImageInfo holding only the patient ID as the query filter; any exception is logged
     * and null returned, which imagesLoaded treats like an empty list.
     */
    private LinkedList<ImageInfo> getImageInfos(int patientId) {
    	LinkedList<ImageInfo> infos = null;
    	try {
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setPatientID(patientId);
            infos = m_ImagingProxy.getImageInfos(imageInfo);
    	} catch(Exception e) {
    		RxLogWriter.writeLogMsg("Img3dViewerModule: getImageInfos: patientID: "+patientId, e);
    	}
    	return infos;
    }


    public void createUI() {
		super.createUI();
        m_ButtonDeleteImage.setVisible(false);
        m_VoxelCubeUI.hideButtonsFromViewer();
	}
    
	protected void createButtons() {
		super.createButtons();
		// Index removals depend on the order built by super.createButtons(). Each remove(0) shifts
		// the rest left, so three front entries are dropped plus one per license flag that is set,
		// and reordering these lines changes which buttons vanish.
		m_InputButtons.clear();
		m_OutputButtons.remove(0);
		m_OutputButtons.remove(0);
		boolean dicomprintEnabled = this.m_App.isModuleOrFeatureLicensed(7);
        boolean dicomfullEnabled = this.m_App.isModuleOrFeatureLicensed(8);
		if(dicomprintEnabled) {
		    m_OutputButtons.remove(0);
		}
		if(dicomfullEnabled) {
		    m_OutputButtons.remove(0);
		}
		m_OutputButtons.remove(0);
		m_ImageButtons.remove(1);
		// These go by reference, not position, so they match whatever index the earlier removals
		// left.
		m_OutputButtons.remove(m_ButtonLaunchApp);
		m_OutputButtons.remove(m_ButtonExportToMaterialise);
		m_OutputButtons.remove(m_ButtonExportTo3DDiagnostix);
		m_OutputButtons.remove(m_ButtonCloud);
		if(m_ButtonRadiology != null) {
		    m_ViewButtons.remove(m_ButtonRadiology);
		}
		AbstractAction openDicomFile = null;
        openDicomFile = new AbstractAction() {
			public void actionPerformed(ActionEvent arg0) {
				m_ViewerApp.showOpenDcmDialog();
			}
		};
		AbstractButton button = XRayModule.createButton(openDicomFile,
				ResBase.loadIcon("i_open_file.png"), 
				ResBase.loadIcon("i_open_file_s.png"), 
				ResBase.loadIcon("i_open_file_h.png"),
				ResViewer.TT_OPEN_DCM_FILE, false, false, ResImg.L_TB_3DH_DICOM_OPEN);
		// Each new button is also kept in m_Buttons; inserting at 0 and then 1 puts file-open
		// ahead of directory-open at the front of the input bar.
		m_Buttons.add(button);
		m_InputButtons.add(0,button);
		
	
		AbstractAction openDicomDirAction = null;
		openDicomDirAction = new AbstractAction() {
			public void actionPerformed(ActionEvent arg0) {
				m_ViewerApp.showOpenDicomDirDialog();
			}
		};
		button = XRayModule.createButton(openDicomDirAction,
				ResImg.loadIcon("icon_import_dicom_sf.png"), 
				ResImg.loadIcon("icon_import_dicom_sf_s.png"), 
				ResImg.loadIcon("icon_import_dicom_sf_h.png"),
				ResViewer.TT_OPEN_DICOM_DIR, false, false, ResImg.L_TB_3DH_DICOMDIR_OPEN);
		m_Buttons.add(button);
		m_InputButtons.add(1,button);
	}
    
    
    protected void fillButtonArrays() {
        AbstractButton[] imagingButtons = new AbstractButton[]{
        		m_ButtonSendProModel,
                m_ButtonCeph,
                m_ButtonSave2D,
                m_ButtonSelect3DView,
                m_ButtonSave3DView,
                m_ButtonDelete3DView,
                m_ButtonReset3DView,
                m_ButtonShowOLns,
                m_ButtonHistogram,
                m_ButtonMeasureLength,
                m_ButtonMeasureAngle,
                m_ButtonZoom
	             };
	        m_ImagingButtons = imagingButtons;
	        AbstractButton[] explorerButtons = new AbstractButton[]{
	        		m_ButtonViewImage
		         };
		        m_ExplorerButtons = explorerButtons;
	}


	/**
	 * Returns null for any ImageInfo not registered by the latest stitchForViewer call.
	 */
	public CImage readImageDataForStitching(ImageInfo imageInfo) {
		return this.m_stitchData.get(imageInfo);
	}
	
	public CImage stitchForViewer(LinkedList<CImage> imagesToStitch) {
		// Empty input returns early without clearing m_stitchData, so the previous call's images
		// stay readable.
		if(imagesToStitch == null || imagesToStitch.size() == 0) {
			return null;
		}
		else {
			this.m_stitchData.clear();
			for(CImage image : imagesToStitch) {
				if(image != null) {
					// Null images are skipped; a later image with an equal ImageInfo replaces the
					// earlier one.
					this.m_stitchData.put(image.getImageInfo(), image);
				}
			}
			CImage stitchedImage = null;
	        try {
	            LinkedList<Integer> imgsToOpen = new LinkedList<Integer>();
	            initStitching(imagesToStitch, imgsToOpen);
	            for(CImage cimage : imagesToStitch) {
	            	ImageInfo imageInfo = cimage.getImageInfo();
		            if (m_CTImages == null) {
		                m_CTImages = new LinkedList<ImageInfo>();
		            }
		            // addFirst reverses input order: stitching A, B, C onto an empty list gives C,
		            // B, A, with images from earlier calls kept behind them.
		            m_CTImages.addFirst(imageInfo);
	            }
	            boolean resetCurrentImage = false;
	            setImageList(m_CTImages, false, resetCurrentImage);
	            boolean vertical = m_VerticalStitchingMode;
	            // An existing dialog is reused; after a normal run it is set to null, so the next
	            // call builds one with the current image list.
	            if (m_StitchDialog == null) {
	                m_StitchDialog = new StitchDialog(this, m_App.getMainFrame(), m_CTImages, m_ComboImageList,m_CPatient, m_CUser, m_WorklistEntry, m_ClientWorkstation.getDeviceID(), imgsToOpen, vertical);
	            }
	            m_StitchDialog.setLocationRelativeTo(null);
	            m_StitchDialog.setVisible(true);
	            if (StitchDialog.m_StitchThread != null) {
	                this.m_ProgressMonitor = new ProgressMonitor(this, ResImg3D.MSG_STITCHING_IMAGE + "                        ", ResImg3D.MSG_FILTERING_SOURCE, 0, 100);
	                this.m_ProgressMonitor.setMillisToDecideToPopup(0);
	                this.m_ProgressMonitor.setMillisToPopup(0);
	                this.m_ProgressMonitor.setProgress(1);
	                // run() executes the stitch on this thread, so the monitor closes and the
	                // return code is read only after stitching ends; a negative code leaves the
	                // result null.
	                StitchDialog.m_StitchThread.run();
	                m_ProgressMonitor.close();
	                if(StitchDialog.m_StitchReturnCode < 0) {
	                	RxLogWriter.writeLogMsg("stitchForViewer: Stitch failed with errorcode: "+StitchDialog.m_StitchReturnCode);
	                }
	                else {
	                	stitchedImage = m_StitchDialog.getSavedImage();
	                }
	            }
	            
	            m_StitchDialog = null;
	        }
	        catch (Exception e) {
	        	RxLogWriter.writeLogMsg("Img3dViewerModule: stitchForViewer: stitch failed!", e);
	        	RxLogWriter.writeAllStackTraces();
	        	e.printStackTrace();
	        }
	        return stitchedImage;
		}
	}
	
	/**
	 * Empty, so the viewer builds no 3D radiology module.
	 */
	@Override
	protected void create3dRadiologyModule() {
		return;
	}
}
