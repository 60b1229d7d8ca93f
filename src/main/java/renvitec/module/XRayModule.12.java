package renvitec.module;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.tools.ImgExporter;
import renvitec.types.ImgLoader;
import renvitec.ui.DicomDirDlg;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.ImgPrintSetupDlg;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;
import renvitec.ui.PlanChooserDlg;
import renvitec.ui.SendToiPhoneDlg;
import vallanix.tools.LoginDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LaunchTarget;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class XRayModule
extends RxPanel
implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward {

	protected IImagingProxy m_ImagingProxy;
	private IResourceProxy m_ResourceProxy;
	private IBaseProxy m_BaseProxy;
	private Device m_ClientWorkstation;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	private File m_ImportFolder;
	public CLocalSettings m_CLocalSettings;
	protected CPatient m_CPatient;
	protected ImgLoader m_ImgContext;
	protected CUser m_CUser;
	private LinkedList<CImagingPlan> m_AcceptedPlans;
	private CDicomAe m_StorageAE;
	private LaunchTarget m_LaunchTarget;
	protected ImgOverviewPanel2 m_OverviewPanel;
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
	protected MainImageFrame m_ImageFrame;
	public IDentalRecordServices m_DentalRecordServices;
	
    /**
     * On the first successful import the folder is remembered, so the next file chooser opens
     * there. After a failure the user is asked whether to continue, except after the last file.
     */
    protected void onImportImage(){

		if (!authorizedForImport()) {
			return;
		}
		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("jpg");
		filter.addExtension("tif");
		filter.addExtension("png");
		filter.addExtension("bmp");
		filter.setDescription("JPG, TIF, PNG & BMP Images");
		File[] files = UITools.openFileChooser(m_MainFrame, filter,
				m_ImportFolder, null, null, true, true, true, false, true);
		boolean isDicom = false;
		boolean dirSaved = false;
		boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
		if (files != null) {
			for (int n = 0; n < files.length; n++) {
				// The overview is refreshed once after the whole batch, not after each file.
				if (!importImage(ResImg.L_IMPORT, files[n], false, new ImageInfo(), false, -1, null, -1.0, true, false, dicomfullEnabled, null)) {
					if (n < files.length - 1) {
						int ret = JOptionPane.showConfirmDialog(m_MainFrame,
								ResImg.Q_CONTINUE_IMPORTING_IMAGES,
								ResImg.L_IMPORT, JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if (ret != JOptionPane.YES_OPTION) {
							break;
						}
					}
				} else if (!dirSaved) {
					m_ImportFolder = files[n].getParentFile();
					dirSaved = true;
				}
			}
		}
		// This still runs when the chooser was cancelled (files is null).
		notifyImageLoadListeners();
		boolean resetImageFrame = false;
		setOverviewImages(false);
	}

	/**
	 * Images for another patient, or arriving before an image context exists, are ignored. A known
	 * image ID is not added twice, but the sort and refresh still happen.
	 */
	public void addImage(CDecodedImage cdimage) {
		if ((cdimage != null) && (m_ImgContext != null) && (m_CPatient.getPersonID() == cdimage.getImageInfo().getPatientID())) {
			if(m_ImgContext.findImage(cdimage.getImageID()) != null)
				;
			else {
				m_ImgContext.addImage(cdimage);
			}
			m_ImgContext.sortData();
			revalidate();
			notifyImageLoadListeners();
			setOverviewImages(false);
		}
	}

	protected void onImportDicomImage() {
		if (!authorizedForImport()) {
			return;
		}
		Frame parentFrame = m_MainFrame;
		File[] files = UITools.openFileChooser(parentFrame, null, null, null, null,
				true, true, true, false, true);
		boolean isDicom = true;
		if (files != null) {
			boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
			for (int n = 0; n < files.length; n++) {
				if (!importImage(ResImg.L_IMPORT_DICOM, files[n], true,
						new ImageInfo(), false, -1, null, -1.0, true, false, dicomfullEnabled, null)) {
					if (n < files.length - 1) {
						int ret = JOptionPane.showConfirmDialog(m_MainFrame,
								ResImg.Q_CONTINUE_IMPORTING_IMAGES,
								ResImg.L_IMPORT_DICOM, JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if (ret != JOptionPane.YES_OPTION) {
							break;
						}
					}
				}
			}
		}
		notifyImageLoadListeners();
		boolean resetImageFrame = false;
		setOverviewImages(false);
	}
	
	/**
	 * Permission 57 is checked before the general import authorization, with its own warning.
	 */
	protected void onImportDicomDirImages() {
		Frame parentFrame = m_MainFrame;
		if (!m_CUser.hasPermission(57)) {
			JOptionPane.showMessageDialog(parentFrame, ResImg.M_NO_APPROVAL_FOR_ADDING_PATIENTS,
	                ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (!authorizedForImport()) {
			return;
		}
		String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		DicomDirDlg ddid = new DicomDirDlg(parentFrame, m_ImgContext, m_CUser, m_CPatient, m_ImageFrame, m_App, 
				m_ImagingProxy, m_ResourceProxy, m_BaseProxy, null, this, clientAeTitle, m_ClientWorkstation.getDeviceID(),
				false, true);
		ddid.setVisible(true);
		
		notifyImageLoadListeners();
		boolean resetImageFrame = false;
		setOverviewImages(false);
	}
	
	private void onExportDicomDir() {
		if (!authorizedForExport()) {
			return;
		}
		Frame parentFrame = m_MainFrame;
		String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		IDentalRecordServices dentalRecordServices = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
		DicomDirDlg ddid = new DicomDirDlg(parentFrame, m_ImgContext, m_CUser, m_CPatient, m_ImageFrame, m_App, 
				m_ImagingProxy, m_ResourceProxy, m_BaseProxy, dentalRecordServices, this, clientAeTitle, m_ClientWorkstation.getDeviceID(),
				true, false);
		ddid.setVisible(true);
		notifyImageLoadListeners();
		boolean resetImageFrame = false;
		setOverviewImages(false);		
	}

	protected void onPrint() {

		CUser au = authorizedForPrinting();
		if (au == null) return;
		m_ImageFrame.wsPrint(m_MainFrame, m_CLocalSettings, m_CPatient, m_DentalRecordServices, au);
	}

	protected void onPrintSetup() {

		CUser au = authorizedForPrinting();
		if (au == null) return;
		ImgPrintSetupDlg setupDlg;
		setupDlg = new ImgPrintSetupDlg(m_MainFrame, m_ImageFrame.getMainPanel(),
				m_ClientWorkstation, m_BaseProxy, m_CLocalSettings, true);
		setupDlg.setVisible(true);
	}

	/**
	 * The overview panel is shown and laid out first. The editor is created on a later event-queue
	 * pass so it sees that panel visible and can read its selected tab.
	 */
	private void onPrintEditor(boolean isDicomPrint) {

		CUser au = authorizedForPrinting();
		if (au == null) return;

		// show the overview panel before opening the print editor
		if( ! m_OverviewPanel.isVisible() ) {
			m_OverviewPanel.setVisible( true );
			revalidate();
			repaint();
		}

		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				ImgPrintEditor setupDlg;
				setupDlg = new ImgPrintEditor(m_MainFrame, m_ImageFrame.getMainPanel(),
						m_ClientWorkstation, m_BaseProxy, m_ImagingProxy, m_DentalRecordServices, 
						m_CLocalSettings, isDicomPrint, m_App, m_IntraNavigatorState, m_ImgContext, 
						m_ImageFrame, XRayModule.this, m_CPatient, m_CUser, null, m_ImageFrame.getSTLSplitter());

				if (m_OverviewPanel.isRadiologyTabSelected()) {
					setupDlg.addRadiologicalFindingsToLayout();
				}
				
				setupDlg.setVisible(true);						
			}
		});
	}
   	/**
   	 * The first image is always sent; a combined single frame is added only when more than one
   	 * image is open.
   	 */
   	private void onSendToiPhone() {
		if (m_ImageFrame.getImageList() != null
				&& !m_ImageFrame.getImageList().isEmpty()) 
		{
			SendToiPhoneDlg dlg = new SendToiPhoneDlg(m_App, m_MainFrame,
					m_ImageFrame.getImageList().getFirst(),
					m_ImageFrame.getImageList().size() > 1 ? m_ImageFrame.getFrameAsSingleImage() : null,
							m_CLocalSettings,m_CPatient);
			dlg.setVisible(true);
		}
	}

	/**
	 * For the phone target a missing storage AE is built from local settings (keys 400–402, port
	 * 4096 by default) with no attributes. Regular DICOM storage returns when no AE is chosen.
	 */
	private void onDicomStorage(boolean forIPhone) {
		if (forIPhone) {
			if (getStorageAE(forIPhone ? null : this) == null) {
				DicomAe da = new DicomAe();
				String hostname = CLocalSettings.getStringVal(400, "myphone.addr");
				String aetitle =  CLocalSettings.getStringVal(402, "iPhone");
				int port = CLocalSettings.getIntVal(401, 4096);
				da.setAeTitle(aetitle);
				da.setHostName(hostname);
				da.setPortNumber(port);
				LinkedList<DicomAeAttrib> attrs = new LinkedList<DicomAeAttrib>();
				m_StorageAE = new CDicomAe(da, attrs);
			}
		} else { // Dicom storage
			if (getStorageAE(this) == null)
				return; // User cancelled
		}
		String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		m_ImageFrame.dicomStorage(m_App, m_StorageAE, clientAeTitle, m_CPatient, forIPhone);
   	}


	/**
	 * The launch target is looked up once and cached for the rest of the module's life; a failed
	 * lookup is retried on the next call.
	 */
	private void onLaunchApp() {
		if (m_LaunchTarget == null) {
			m_LaunchTarget = DbTools.getDefaultLaunchTarget(m_App.getBaseProxy(), 4,
					null,  m_CLocalSettings, 33);
		}
		if (m_LaunchTarget == null) {
			JOptionPane.showMessageDialog(this, ResImg.E_MSG_LAUNCH_TARGET_UNDEFINED, 
					ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
					return;
		}
		m_ImageFrame.launchApplication(m_LaunchTarget, this, m_CPatient);   	
	}

	public LinkedList<CDecodedImage> getOpenImages(boolean getOnlyImagesInView) {
		if (getOnlyImagesInView) {
			return m_ImageFrame.getViewedImages(new LinkedList<CDecodedImage>());
		}
		else {
			return m_ImageFrame.getImageList();
		}
	}

	/**
	 * Export permission 73 is needed; without it another user with that permission must approve.
	 * The approver becomes the acting user for the export.
	 */
	public boolean sendEmail() {
		boolean bRes = false;
		if (m_CUser == null || m_CPatient == null) {
			return bRes;
		}
		CUser au = null;
		if (!m_CUser.hasPermission(73)) {
			boolean pwdRequired = true;
			// A global setting value of 1 drops the password requirement for the approval login.
			if (RxSettings.getGN(7, -1) == 1) {
				pwdRequired = false;
			}
			// see if the option 'swipe card is mandatory' is selected by user
        	boolean swipeRequired = RxSettings.getGN(12, 0) > 0 ;
			LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, swipeRequired);
			CUser cuser = approveDlg.getApproval(this);
			if (cuser == null || !cuser.hasPermission(73)) {
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
				return bRes;
			}
			au = cuser;
		}
		else { 
			au = m_CUser;
		}
		int imageCnt = m_ImageFrame.getImageCount();
		if (imageCnt == 0) {
			JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(), ResImg.T_OPEN_IMAGE_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
			return bRes;
		}

		ImgExporter.exportImages(m_ImageFrame.getMainPanel(), m_CLocalSettings, au, m_CPatient, m_App, true, m_ImageFrame, m_ImageFrame.getSTLSplitter());

		// The result is false on every path, including after a successful export.
		return bRes;
	}
	
	protected void onExportImage() {		
		CUser au = null;
		// The viewer subclass skips the patient and user checks and the approval, so au stays null
		// for it.
		if(! (this instanceof XRayViewerModule)) //no need to check permissions for the Viewer module
		{
			if (m_CUser == null || m_CPatient == null) {
				return;
			}
			if (!m_CUser.hasPermission(73)) {
				boolean pwdRequired = true;
				if (RxSettings.getGN(7, -1) == 1) {
					pwdRequired = false;
				}
				// see if the option 'swipe card is mandatory' is selected by user
	        	boolean swipeRequired = RxSettings.getGN(12, 0) > 0 ;
				LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, swipeRequired);
				CUser cuser = approveDlg.getApproval(this);
				if (cuser == null || !cuser.hasPermission(73)) {
					JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
					return;
				}
				au = cuser;
			}
			else { 
				au = m_CUser;
			}
		}
		int imageCnt = m_ImageFrame.getImageCount();
		if (imageCnt == 0) {
			JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(), ResImg.T_OPEN_IMAGE_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
			return;
		}
		ImgExporter.exportImages(m_ImageFrame.getMainPanel(), m_CLocalSettings, au, m_CPatient, m_App, false, m_ImageFrame, m_ImageFrame.getSTLSplitter());
	}
	
	/**
	 * Unlike image export, this path has no open-image count check before calling the exporter.
	 */
	private void onExportDicomImage() {
		if (m_CUser == null || m_CPatient == null) {
			return;
		}
		CUser au = null;
		if (!m_CUser.hasPermission(73)) {
			boolean pwdRequired = true;
			if (RxSettings.getGN(7, -1) == 1) {
				pwdRequired = false;
			}
			// see if the option 'swipe card is mandatory' is selected by user
        	boolean swipeRequired = RxSettings.getGN(12, 0) > 0 ;
			LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, swipeRequired);
			CUser cuser = approveDlg.getApproval(this);
			if (cuser == null || !cuser.hasPermission(73)) {
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
				return;
			}
			au = cuser;
		}
		else { 
			au = m_CUser;
		}
		ImgExporter.exportDicomImages(m_ImageFrame.getMainPanel(), m_CPatient, m_CLocalSettings, au, m_App, m_ImageFrame);
	}
	
	/**
	 * The list is cleared first so that a missing patient or user, or a failed query, leaves no
	 * plans from an earlier patient behind.
	 */
	private void getAcceptedImagingPlans()
	{
		m_AcceptedPlans = null;
		if (m_CPatient == null || m_CUser == null) {
			return;
		}
		try {
			// Only accepted plans for this patient are fetched; the current user is passed as the
			// updater in the query template.
			boolean acceptedOnly = true;
			ImagingPlan plan = new ImagingPlan();
			plan.setPatientID(m_CPatient.getPersonID());
			plan.setUpdatedBy(m_CUser.getPersonID());
			m_AcceptedPlans = m_ImagingProxy.selectCImagingPlans(plan, acceptedOnly);
		} catch (Throwable e) {
			e.printStackTrace();
			String msg = ResImg.E_GET_IMAGING_PLANS + "\n" + e;
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg(msg, true);
		}	
	}
	
	/**
	 * Only plans with a free image slot for this image type are offered; with several candidates
	 * the user picks one, and cancelling the chooser yields null even though a match existed.
	 */
	private CImagingPlan getPlanForImageType(int imageType, int studyUsage)
	{
		if (m_AcceptedPlans == null) {
			return null;
		}
		// first find the free image slots and eliminate all plans with no free image
		int toothMask = 0;
		int templateImageID = 0;
		CImagingPlan cimagingPlan = null;
		ArrayList<CImagingPlan> cplans = new ArrayList<CImagingPlan>(m_AcceptedPlans.size());
		for (CImagingPlan cplan : m_AcceptedPlans) {
			// studyUsage 1 skips plans without a template, studyUsage 2 skips plans with one; any
			// other value keeps every plan.
			if ((studyUsage == 1 && cplan.getPlan().getTemplateID() == 0) ||
				(studyUsage == 2 && cplan.getPlan().getTemplateID() >  0)) {
				continue;
			}
			// toothMask and templateImageID stay 0 here, so the free-slot search is narrowed by
			// image type alone.
			PlanImage planImage = cplan.findFreeImage(imageType, toothMask, templateImageID);
			if (planImage != null) {
				cimagingPlan = cplan;
				cplans.add(cplan);
			}
		}
		// if any imaging plans were found ask user to select one of them
		if (cplans.size() > 0) {			
			cimagingPlan = getSelectedPlan(cplans);
		}
		return cimagingPlan;
	}

	private CImagingPlan getSelectedPlan(final ArrayList<CImagingPlan> cplans) {
		final PlanChooserDlg planChooserDlg = new PlanChooserDlg(m_MainFrame, null, cplans);
		planChooserDlg.setVisible(true);

		if (planChooserDlg.getReturnValue() == 0)
			return planChooserDlg.getSelectedPlan();
		return null;
	}

	/**
	 * planID is read before the insert or update so the stale entry in m_AcceptedPlans can still
	 * be found by its old ID afterwards.
	 */
	private CImagingPlan updatePlan(LinkedList<CDecodedImage> capturedImages, CImagingPlan cplan, CStudy cstudy) {
		int planID = cplan.getPlan().getPlanID();
		// insert a new plan or update the existing one
		if (planID == 0) {
			cplan = insertImagingPlan(m_MainFrame, cplan);
		}
		else {
			// The update receives both the current plan and a clone of it.
			CImagingPlan newCPlan = CImagingPlan.cloneCPlan(cplan);
			cplan = updateImagingPlan(m_MainFrame, cplan, newCPlan);
		}
		// update the imaging plan in the internal array of accepted plans
		CImagingPlan oldPlan = null;
		// A newly inserted plan (old ID 0) normally matches no accepted plan, so it is returned
		// without being added to the list.
		if (m_AcceptedPlans != null) {
			for (CImagingPlan cp : m_AcceptedPlans) {
				if (cp.getPlan().getPlanID() == planID) {
					oldPlan = cp;
					break;
				}
			}
		}
		// The refreshed plan moves to the front of the list, and getPlanForImageType walks the
		// list from the front.
		if (oldPlan != null) {
			m_AcceptedPlans.remove(oldPlan);
			m_AcceptedPlans.addFirst(cplan);
		}
		return cplan;
	}
	
	/**
	 * An existing study is preferred; only when none is loaded and the plan names a template is a
	 * new unsaved study built from that template for the current patient.
	 */
	private CStudy getStudyForImagingPlan(CImagingPlan cimagingPlan) {
		CStudy cstudy = null;
		ImagingPlan plan = cimagingPlan.getPlan();
		int studyID = plan.getStudyID();
		int templateID = plan.getTemplateID();
		if (studyID > 0) {
			cstudy = m_ImgContext.getCStudy(studyID);
		}
		if (cstudy == null && templateID > 0) {
			try {
				CTemplate ctemplate = m_ImagingProxy.selectCTemplate(templateID);
				if (ctemplate != null) {
					Study study = new Study();
					study.setPatientID(m_CPatient.getPersonID());
					study.setTemplateID(templateID);
					cstudy = new CStudy(study, ctemplate);
				}
			}  catch (Throwable e) {
				JOptionPane.showMessageDialog(this, "selectCTemplate()\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}
		return cstudy;
	}
	
	private boolean isPatientPregnant(){
		boolean isPregnant = false;
		if (m_CPatient != null && m_DentalRecordServices != null) {
			isPregnant = m_DentalRecordServices.isPatientPregnant();
		}
		return isPregnant;
	}
	
	private int getPrimaryToothMask(){
		int mask = 0;
		if (m_CPatient != null && m_DentalRecordServices != null) {
			mask = m_DentalRecordServices.getPrimaryTeethMask();
		}
		return mask;
	}

	/**
	 * Every decoded image in the study is loaded at full size before the frame lays out the study,
	 * under a wait cursor.
	 */
	public void setStudyLayout(CStudy cstudy) {
		CTemplate ctemplate = cstudy.getCTemplate();
		LinkedList<CTemplateImage> ctimages = ctemplate.getCTemplateImages();
		m_ImageFrame.resetCursor();
		setCursor(UITools.WAIT_CURSOR);
		for (CTemplateImage ctimage : ctimages) {
			LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
			if (cstudyImages != null) {
				for (CStudyImage csimage: cstudyImages) {
					CDecodedImage cdimage = csimage.getCDecodedImage();
					if (cdimage != null) {
						getFullSizedImage(cdimage);
					}
				}
			}
		}
		m_ImageFrame.setStudyLayout(cstudy);
		setCursor(UITools.DEFAULT_CURSOR);
	}
	
	/**
	 * An image that cannot be loaded at full size is never placed in the frame.
	 */
	private void addImageToFrame(CDecodedImage cdimage) {
		if (getFullSizedImage(cdimage)) {
			m_ImageFrame.addImageToFrame(cdimage);
		}
	}
	
}
