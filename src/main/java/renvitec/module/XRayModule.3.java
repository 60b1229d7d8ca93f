package renvitec.module;
import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import javax.swing.JOptionPane;

import belsatec.archive.ArchiveRetriever;
import belsatec.archive.ArchiveTools;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.RxPanel;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.MainImageFrame;
import renvitec.ui.StudyPreviewDlg;
import renvitec.ui.StudySelectionDlg;
import vallanix.tools.LoginDialog;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import pelvanex.TwainSource;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward
{
    // Server business logic proxy
	protected IImagingProxy m_ImagingProxy;
	
	// Client workstation
	private Device m_ClientWorkstation;
	
	// Application object
	protected IRxApplication m_App;

	// Frame for the X-Ray Module
	protected Frame m_MainFrame;

	// Local settings
	public CLocalSettings m_CLocalSettings;

	// Current patient
	protected CPatient m_CPatient;

	// Image context with all the images and related data
	protected ImgLoader m_ImgContext;
	
	// Current user
	protected CUser m_CUser;
	
	// (Optional) Worklist entry
	public CWorklistEntry m_WorklistEntry;
	
	// Printer AE
	private CDicomAe m_PrinterAE;
	
	private CDicomAe m_StorageAE;
	
	// Image overview panel class
	protected ImgOverviewPanel2 m_OverviewPanel;

	// Image frame
	protected MainImageFrame m_ImageFrame;
	

	//
	// Get the DICOM print AE, fetched once and cached
	//
	public CDicomAe getPrinterAE(Component parent)
	{
		// The print AE is looked up only on first use and cached as a private copy; if the lookup
		// returns null, the next call tries again.
		if (m_PrinterAE == null)
		{
			String devTypeConst = ResImg.L_DICOM_PRINT;
			m_PrinterAE = DbTools.getDicomAE(m_ImagingProxy, parent, 171, devTypeConst);
			if (m_PrinterAE != null)
				m_PrinterAE = CDicomAe.cloneAe(m_PrinterAE); // Keep a private copy
		}
		return m_PrinterAE;
	}
	
	/**
	 * Unlike the print AE, the storage AE is looked up again on every call and the field is
	 * overwritten.
	 */
	public CDicomAe getStorageAE(Component parent)
	{
		String devTypeConst = ResImg.L_DICOM_STORAGE;
		m_StorageAE = DbTools.getDicomAE(m_ImagingProxy, parent, 170, devTypeConst);
		return m_StorageAE;
	}
	
	///
	/// Methods belonging to IImagingServices
	///
	public CImagingPlan requestTemplate(Frame parent, Component relLocation)
	{
		boolean sortAscending = true;
		StudySelectionDlg studySelDlg = new StudySelectionDlg(parent, "Select Template for Imaging Plan", true, false);
		if (relLocation != null)
			studySelDlg.setLocationRelativeTo(relLocation);
		
		boolean getStudies = false; // Get ONLY template
		boolean getTemplates = true; // Also get valid templates for patient
		if (studySelDlg.fill(m_ImagingProxy, m_ImgContext, getStudies, getTemplates))
		{
			studySelDlg.setVisible(true);					   
			// Now the user has either selected a template or a study or something has
			// gone wrong with own request.
			if (studySelDlg.getReturnValue() == 0)
			{
				CStudy cstudy = studySelDlg.getSelectedStudy();
				if (cstudy != null)
				{
					CTemplate ctemplate = cstudy.getCTemplate();
					ImagingPlan plan = new ImagingPlan();
					plan.setTemplateID(ctemplate.getTemplateID());

					LinkedList<PlanImage> planImages = new LinkedList<PlanImage>();
					boolean selection = ctemplate.isSelection();
					LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
					if (ctemplateImages != null)
					{
						for (CTemplateImage ctimage : ctemplateImages)
						{
							// For selection templates only the images marked as selected go into
							// the plan; otherwise every template image is used.
							if (selection == true && ctimage.isSelected() == false)
								continue;

							PlanImage planImage = new PlanImage();
							planImage.setTemplateImageID(ctimage.getTemplateImageID());
							planImage.setToothMask(ctimage.getToothMask());
							planImage.setImageType(ctimage.getImageType());
							planImages.add(planImage);
						}
						// An empty image list still yields a plan, with no images.
						return new CImagingPlan(plan, planImages);
					}
				}
			}
		}
		return null;
	}

	//
	// Insert an imaging plan into the database and return
	//
	public CImagingPlan insertImagingPlan(Frame parent, CImagingPlan cplan)
	{
		try
		{
			cplan = m_ImagingProxy.insertCImagingPlan(cplan);
			return cplan;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}

	}

	//
	// Update an imaging plan in the database and return
	//
	public CImagingPlan updateImagingPlan(Frame parent, CImagingPlan old_cplan, CImagingPlan new_cplan)
	{
		try
		{
			ImagingPlan plan = new_cplan.getPlan();
			// An expiry date of 0 is replaced with today's date before the update.
			if (plan.getExpiryDate() == 0)
				plan.setExpiryDate(RxTimeTools.getDateInt());

			new_cplan = m_ImagingProxy.updateCImagingPlan(old_cplan, new_cplan);
			return new_cplan;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	//
	// Select a list of imaging plans and return
	//
	public LinkedList<CImagingPlan> selectImagingPlans(Frame parent, ImagingPlan plan)
	{
		LinkedList<CImagingPlan> cplan = null;
		try
		{
			// All plans are returned, not only accepted ones.
			boolean acceptedOnly = false;
			cplan = m_ImagingProxy.selectCImagingPlans(plan, acceptedOnly);
			return cplan;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, ResImg.E_GET_IMAGING_PLANS + "\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	public ArrayList<CStudy> getStudies()
	{
		// Null when no image context has been loaded yet.
		if (m_ImgContext == null)
			return null;

		return m_ImgContext.getCStudies();
	}

	public String getTemplateName(int templateID)
	{
		// Template IDs of 0 or below, or a missing context, give an empty name.
		if (m_ImgContext != null && templateID > 0)
			return m_ImgContext.getTemplateName(templateID, m_ImagingProxy);

		return "";
	}

	public int getTemplateImageCount(int templateID)
	{
		// Template IDs of 0 or below, or a missing context, give a count of 0.
		if (m_ImgContext != null && templateID > 0)
			return m_ImgContext.getTemplateImageCount(templateID, m_ImagingProxy);

		return 0;
	}
	
	public void viewStudyForImagingPlan(Component relLocation, CImagingPlan cplan)
	{
		CStudy cstudy = getStudyForImagingPlan(cplan);
		if (cstudy != null)
		{
			StudyPreviewDlg studyPreview = new StudyPreviewDlg(m_MainFrame, relLocation, "Study Preview", cstudy);
			studyPreview.setVisible(true);
		}
		else
			System.out.println("No study found for the imaging plan");
	}
	
	/**
	 * Users lacking the export permission may still export if another user who holds it approves
	 * in the login dialog. Password and swipe requirements for that approval come from settings.
	 */
	public boolean authorizedForExport()
	{
		if (m_CUser.hasPermission(73) == false)
		{
			boolean approvalNeedsPwd = true;
			// Setting 7 equal to 1 turns off the password requirement for approval.
			if (RxSettings.getGN(7, -1) == 1)
				approvalNeedsPwd = false;

			boolean approvalNeedsSwipe = RxSettings.getGN(12, 0) > 0 ? true : false;
			LoginDialog loginDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, approvalNeedsPwd, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, approvalNeedsSwipe);
			CUser cuser = loginDlg.getApproval(this);
			// A cancelled approval, or an approver without the permission, denies the action.
			if (cuser == null || !cuser.hasPermission(73))
			{
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Same approval flow as export, checked against the import permission.
	 */
	public boolean authorizedForImport()
	{
		if (m_CUser.hasPermission(72) == false)
		{
			boolean approvalNeedsPwd = true;
			if (RxSettings.getGN(7, -1) == 1)
				approvalNeedsPwd = false;

			boolean approvalNeedsSwipe = RxSettings.getGN(12, 0) > 0 ? true : false;
			LoginDialog loginDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, approvalNeedsPwd, ResImg.L_APPROVAL_FOR_IMPORT, RxText.T_ERR_APPROVAL, true, approvalNeedsSwipe);
			CUser cuser = loginDlg.getApproval(this);
			if (cuser == null || !cuser.hasPermission(72))
			{
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_IMPORT, ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}

		return true;
	}

	// Test to see if current user has authorization to delete (image)
	public boolean authorizedForDelete(Component source)
	{
		if (m_CUser.hasPermission(75) == false)
		{
			boolean approvalNeedsPwd = true;
			if (RxSettings.getGN(7, -1) == 1)
				approvalNeedsPwd = false;

			boolean approvalNeedsSwipe = RxSettings.getGN(12, 0) > 0 ? true : false;
			LoginDialog loginDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, approvalNeedsPwd, ResImg.L_APPROVAL_FOR_DELETE_IMAGE, RxText.T_ERR_APPROVAL, true, approvalNeedsSwipe);
			loginDlg.setLocationRelativeTo(source);

			CUser cuser = loginDlg.getApproval(source);
			if (cuser == null || !cuser.hasPermission(75))
			{
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_DELETE, RxText.L_DELETE, JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}

		return true;
	}
	
	////////////////
	//
	// Import a single image (file) and add it to the current context.
	// Return the save status reported by the import dialog.
	// If showdialog == false, no user interaction is requested.
	public boolean importImage(String title, File importFile, boolean isDicom, ImageInfo imageInfo, boolean auto, int defType, String scannerid, double resolution, boolean showdialog, boolean twain, boolean bDicomLicensed, LinkedList<ImageParam> finalImageParams)
	{
		return importImage(title, importFile, isDicom, imageInfo, auto, defType, scannerid, resolution, showdialog, twain, bDicomLicensed, finalImageParams, null);
	}

	public boolean importImage(String title, File importFile, boolean isDicom, ImageInfo imageInfo, boolean auto, int defType, String scannerid, double resolution, boolean showdialog, boolean twain, boolean bDicomLicensed, LinkedList<ImageParam> finalImageParams, TwainSource ts)
	{		
		// -2 when no TWAIN source is given
		int initialOrientation = (ts != null) ? ts.getIntSetting(9, -1) : -2;
		
		// A missing client workstation is passed on as ID 0 so the dialog can still be built.
		int wsid = m_ClientWorkstation == null ? 0 : m_ClientWorkstation.getDeviceID();
		ImageParamDlg paramDlg = new ImageParamDlg(m_MainFrame, title, importFile, isDicom, m_ImagingProxy, m_CPatient, m_CUser, wsid, auto, false, defType, scannerid, resolution, m_WorklistEntry, twain, finalImageParams, initialOrientation);
		
		//////////////////////////
		// DICOM MPPS activities
		CDicomAe cAe = null;
		boolean bMppsEnabled = false;
		CStudy cStudy = null;
		MppsSenderThread mppsSenderThread = null;
		CSeries cSeries = null;
		PerformedProcedureStep performedProcedureStep = null;
		
		// Is DICOM MPPS enabled?
		
		if (bDicomLicensed)
			bMppsEnabled = (RxSettings.getGN(192, 0) == 1);
		
		// MPPS messages reference the worklist entry, so without one MPPS is switched off for this
		// import even when the setting enables it.
		if (m_WorklistEntry == null && bMppsEnabled)
		{
			System.out.println("DICOM Mpps enabled, but no worklist set. Worlist/MPPS server not running? NOT sending MPSS messages\r\n");
			bMppsEnabled = false;
		}
		
		// How about AE Title for DICOM MPPS?
		if (bMppsEnabled)
		{
			System.out.println("Sending DICOM MPPS messages");
			cAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");								
		}
					
		// Do we have the worklist set?
		if (bMppsEnabled == true && m_WorklistEntry != null)
		{
			// if yes, create cSeries and note time/date

			// Series information
			Series series = new Series();
			series.setSeriesNumber(10);
			if (cStudy != null)
				series.setStudyID(cStudy.getStudy().getStudyID());
			series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
			
			int date = RxTimeTools.getDateInt();
			int time = RxTimeTools.getTimeInt();
			series.setSeriesDate(date); 
			series.setSeriesTime(time);
			series.setModality("CR");
			
			cSeries = new CSeries(series);
						
			RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");
			
			// Prepare performed procedure step
			performedProcedureStep = new PerformedProcedureStep();
			
			// Send the message to server 
			if (mppsSenderThread != null) mppsSenderThread.interruptThread();
			
			int clientWsID = m_ClientWorkstation.getDeviceID();
			// The MPPS N-CREATE goes out on its own thread before the import dialog opens, so the
			// procedure step is reported as started while the user is still working in the dialog.
			try
			{
				mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy, cSeries, clientWsID, cAe, m_CLocalSettings);
				mppsSenderThread.startThread();
			}
			catch (Exception exx)
			{
				System.out.println("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
			}
		}
		//// End of DICOM MPPS
		
		boolean bSaveStatus = true;
		if (showdialog)
		{
			// In auto mode the dialog is shown only when it already holds an image; otherwise the
			// return value is read without showing it.
			if (auto == false || paramDlg.getImage() != null)
				paramDlg.setVisible(true);
			
			// Return value 0 means the dialog was confirmed; any other value leaves the context
			// unchanged and bSaveStatus stays true.
			if (paramDlg.getReturnValue() == 0)
			{
				CDecodedImage cdimage = paramDlg.getImage();
				bSaveStatus = paramDlg.getSaveStatus();
				if (cdimage != null)
				{
					// The image is added to the context and the context re-sorted before the frame
					// shows it, so the frame and the context list stay in the same order.
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
			        m_ImageFrame.addImageToFrame(cdimage);
			        revalidate();

			        ///////
			        // Tell MPPS about the image and its modality
			        if (bMppsEnabled == true)
			        {
			        	// Image type 2 is sent as DX and type 1 as PX; every other type is sent as
			        	// IO. The last imported image sets the modality of the whole series.
			        	int nType = cdimage.getImageType(); 
			        	String strModality = "IO";
			        	if (nType == 2)
			        		strModality = "DX";
			        	else if (nType == 1)
			        		strModality = "PX";
						
				    	if (cSeries != null)
				    	{
				    		cSeries.getSeries().setModality(strModality);
				    		cSeries.addImage(cdimage);
				    	}
			        }
			        ////////
				}
			}
		}
		else
		{
			// Without a dialog, confirmation is simulated so the import runs with the parameters
			// given by the caller.
			paramDlg.onOK();
			bSaveStatus = paramDlg.getSaveStatus();
			CDecodedImage cdimage = paramDlg.getImage();
			if (cdimage != null)
			{
				m_ImgContext.addImage(cdimage);
				m_ImgContext.sortData();
		        m_ImageFrame.addImageToFrame(cdimage);
		        revalidate();

		        ///////
		        // Tell MPPS about the image and its modality
		        if (bMppsEnabled == true)
		        {
		        	int nType = cdimage.getImageType(); 
		        	String strModality = "IO";
		        	if (nType == 2)
		        		strModality = "DX";
		        	else if (nType == 1)
		        		strModality = "PX";
					
			    	if (cSeries != null)
			    	{
			    		cSeries.getSeries().setModality(strModality);
			    		cSeries.addImage(cdimage);
			    	}
		        }
		        ////////
			}
		}
		
		// end of DICOM MPPS
		boolean bMppsCreated = true;
		// The closing N-SET is sent only when the earlier N-CREATE thread reported success; a step
		// the server never created is not updated. The create thread is interrupted either way
		// before the N-SET thread starts.
		if (bMppsEnabled == true && m_WorklistEntry != null)
		{
			if (mppsSenderThread != null)
			{
				if (mppsSenderThread.getCreateOK() == false)
					bMppsCreated = false;
				
				mppsSenderThread.interruptThread();
			}
			
	        // A null discontinuation code means the N-SET carries no discontinuation reason.
	        String discontinuationCode = null;
		        	
			// send the new status and discontinuation code away
	        if (bMppsCreated == true)
	        {
	        	mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, discontinuationCode, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy, cSeries, m_ClientWorkstation.getDeviceID(), cAe, m_CLocalSettings);
				mppsSenderThread.startThread();
	        }
		}
		
		return bSaveStatus;
	}


	@Override
	public void imageRightClicked(Object Obj, int x, int y) {
	}

	//
	// Ask the user whether an archived image should be retrieved, and retrieve it
	//	
	private boolean askForImageRetrieval(CDecodedImage cdimage, boolean selectAfterRetrieval)
	{
		boolean success = false;
		
		CImage cimage = cdimage.getCImage();
		if (cimage == null)
		{
			return false;
		}

		// Shown in the prompt when the image has no archive ID attribute.
		String strArchiveID = "unknown";
		ImageAttrib attID = cimage.getAttrib(131);
		if (attID != null)
			strArchiveID = Integer.toString(attID.getIntValue());

		int option = JOptionPane.showConfirmDialog(m_App.getMainFrame(), ResImg.L_IMAGE_ARHIVED_INTO + " ID " + strArchiveID + ". " + ResImg.L_RETRIEVE_IMAGE_QUERY, ResBase.L_LTA, JOptionPane.YES_NO_OPTION);

		if (option == JOptionPane.YES_OPTION)
		{
			LinkedList<CDecodedImage> list = new LinkedList<CDecodedImage>();
			list.add(cdimage);
			
			// Here we retrieve the images.  Once we are done, the file has been retrieved and placed back
			// into the original image.  The image list is then out of date and is refreshed below.
			int successCount = retrieveImages(list);
			if (successCount > 0)
			{
				success = true;
				
				LinkedList<ImageInfo> imagesToSelect = new LinkedList<ImageInfo>();
								
				// Optionally select the retrieved image as well
				if (selectAfterRetrieval)
					imagesToSelect.add(cdimage.getImageInfo());
				
				// Also add all open images to the list, their information gets out of date
				LinkedList<CDecodedImage> openImages = m_ImageFrame.getImageList();
				if (openImages != null)
				{
					for (CDecodedImage openIm : openImages)
					{
						imagesToSelect.add(openIm.getImageInfo());
					}
				}
				
				// Listen for load event - it will tell us once the images have been reloaded
				// with the new information.
               LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);
               registerImageLoadListener(listener);
               
               // Reload the image list so the retrieved image is no longer shown as archived
               refreshImageList(false);
			}
		}
		
		return success;
	}

	// Listen for the image load event - this tells us when the images have been reloaded
	// and have had their information updated.
	private class LTARetrieveListener implements IImageLoadListener
	{
		private LinkedList<ImageInfo> m_imageList;
		
		public LTARetrieveListener(LinkedList<ImageInfo> imagesToRetrieve)
		{
			m_imageList = imagesToRetrieve;
		}
		
		/**
		 * Called once the reloaded context is ready; it reopens the queued images and then
		 * unregisters itself so it fires only once.
		 */
		public void imagesLoaded(ImgContext ctx)
		{
			for (ImageInfo ii : m_imageList)
			{
				CDecodedImage existingImage = ctx.findImage(ii.getImageID());
				if (existingImage == null)
				{
					System.out.println("XRayModule: LTARetrieveListener: CDecodedImage not found:" + ii.getImageID());
					continue;
				}
				// Extra test because the retrieve might have failed
				if (existingImage.getCImage().isArchived() == false)
					addImageToFrame(existingImage);
			}
			
			// Remove the listener afterwards
			removeImageLoadListener(this);
		}
	}
	
	private int retrieveImages(LinkedList<CDecodedImage> cdImageList)
	{
		int successCount = 0;
		// Null or empty list: nothing to retrieve, returns 0.
		if (cdImageList == null || cdImageList.size() == 0)
			return 0;
		
		try
		{
			// Create a list of CImages so we can sort it
			LinkedList<CImage> imageList = new LinkedList<CImage>();
			for (CDecodedImage cd : cdImageList)
			{
				CImage cimage = cd.getCImage();
				if (cimage == null)
					continue;
				
				imageList.add(cimage);
			}
			
			// Sort the new list according to archive
			Collections.sort(imageList, ArchiveTools.getArchiveComparator());
			
			ArchiveRetriever retriever = new ArchiveRetriever(m_ImagingProxy);
			
			int lastArchiveId = -1;
			File archiveDir = null;
			
			for (CImage cimage : imageList)
			{
				ImageAttrib attID = cimage.getAttrib(131);
				if (attID == null) // Not archived, continue
					continue; 
				
				int archiveId = attID.getIntValue();
				
				boolean showFileChooser = true;
				// Images are sorted by archive ID, so consecutive images from the same archive
				// reuse the chosen directory and the user is asked once per archive. If the user
				// cancels the chooser, archiveDir stays null and the next image of that archive
				// asks again.
				if (archiveId == lastArchiveId && archiveDir != null)
					showFileChooser = false;
				
				lastArchiveId = archiveId;
				
				// Ask for archive directory
				if (showFileChooser == true)
				{
					ImageAttrib attDefPath = cimage.getAttrib(132);
					String strDefPath = ".";
					if (attDefPath != null)
						strDefPath = attDefPath.getStringValue();
					
					archiveDir = retriever.showFileChooser(this, strDefPath, archiveId);
					System.out.println("Archive dir = "+archiveDir);
				}
				// No directory chosen: this image is skipped and not counted.
				if (archiveDir == null)
					continue;
				
				// Now retrieve the image to the path
				boolean returnData = false;
				// A failure on one image is reported and the loop goes on with the rest; only
				// retrievals that return an image count toward the result.
				try
				{
					CImage retrievedImage = retriever.retrieveImage(m_CPatient, cimage, archiveDir, returnData);
					if (retrievedImage != null)
						successCount++;
					
				}
				catch (Exception ex)
				{
					RxLogWriter.writeLogMsg("XRayModule: retrieveImages: retrieveImage: imageID: " + cimage.getImageID(), ex);
					ex.printStackTrace();
					String msg = ex.getMessage();
					JOptionPane.showMessageDialog(this, msg, ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("XRayModule, retrieveImages:", e);
			RxLogWriter.writeAllStackTraces();
		}
		
		return successCount;
	}

	@Override
	public void selectionChanged()
	{
		m_OverviewPanel.selectionChanged();
	}
	
	/**
	 * Images retrieved through this entry point are not selected afterwards.
	 */
	@Override
	public boolean askForImageRetrieval(CDecodedImage cdimage)
	{
		boolean selectIn2dModule = false;
		return askForImageRetrieval(cdimage, selectIn2dModule);
	}
	

}
