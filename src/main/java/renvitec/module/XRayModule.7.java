package renvitec.module;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.cloud.CloudAccountInfo;
import belsatec.cloud.ICloudServices;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.DDXTools;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.ExportTools;
import belsatec.tools.STLSplitter;
import belsatec.ui.CloudSenderDlg;
import belsatec.ui.DDXSenderDlg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.LayoutChooserDlg;
import belsatec.uikit.RxPanel;
import renvitec.cam.IRMIEventListener;
import renvitec.capture.DidapiCaptureIntraDlg;
import renvitec.capture.DidapiPspExposureDlg;
import renvitec.tools.ImagePaintTools;
import renvitec.tools.ImgExporter;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.MainImageFrame;
import renvitec.ui.StudySelectionDlg;
import vallanix.cloud.CloudLoginDlg;
import vallanix.res.ResResource;
import vallanix.tools.LoginDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;
import valroro.types.CWorklistEntry;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CImplant;
import sellemex.types.CStudy;
import sellemex.types.ImageLayout;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.PlanImage;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import branovo.DidapiWrapper;

/**
 * Imaging module panel: capture entry points (intraoral, PSP, pan, ceph, camera), the
 * overview/layout layout logic, and DDX and cloud export of the images open in the image frame.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward {

    protected IImagingProxy m_ImagingProxy;
    private IResourceProxy m_ResourceProxy;
    private IBaseProxy m_BaseProxy;
    private Device m_ClientWorkstation;
    protected IRxApplication m_App;
    protected Frame m_MainFrame;
    public CLocalSettings m_CLocalSettings;
    protected CPatient m_CPatient;                  //current patient 
    protected ImgLoader m_ImgContext;               // the image context for the current client workstation and patient
    protected CUser m_CUser;
    public CWorklistEntry m_WorklistEntry;
    public static DidapiWrapper m_DidapiWrapper = null;
    protected CloudSenderDlg m_cloudSenderDlg = null;
    protected DDXSenderDlg m_ddxSenderDlg = null;
    protected AbstractButton m_ButtonShowOverview;
    protected JPanel m_UpperPanel;
    protected ImgOverviewPanel2 m_OverviewPanel;
    protected MainImageFrame m_ImageFrame;
    private ICloudServices m_CloudServices;

    /**
     * Capture intraoral images with the DIDAPI capture dialog.
     */
    private LinkedList<CDecodedImage> captureIntra(CStudy cstudy, CImagingPlan cplan){
        Frame frame = m_MainFrame;
        LinkedList<CDecodedImage> capturedImages = null;
        short resolutionMode = (short) RxSettings.getGN(141, 0);
        boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
        DidapiCaptureIntraDlg intraCaptureDlg = new DidapiCaptureIntraDlg(frame, ResImg.L_INTRA_EXP + " - " + getPatientNameString(m_CPatient), 
                m_ImagingProxy, m_CPatient, isPatientPregnant(), getPrimaryToothMask(), 
                m_WorklistEntry, m_CUser, m_ClientWorkstation.getDeviceID(), cstudy, cplan, 
                m_DidapiWrapper, resolutionMode, m_CLocalSettings, dicomfullEnabled);
        // Flag is set only while the modal capture dialog is open; setVisible blocks until the
        // dialog closes.
        m_DIDAPICapturing = true; //are we capturing from the SDK now
        intraCaptureDlg.setVisible(true);
        m_DIDAPICapturing =false; //no more capturing from the SDK
        // Return value 0 means the capture was accepted; any other value leaves nothing saved and
        // returns null.
        if(intraCaptureDlg.getReturnValue() == 0){
            try{
                // remember the last capture in this workstation
                LocalSetting setting = new LocalSetting();
                setting.setStringValue(DidapiCaptureIntraDlg.m_LastCapture);
                // Setting 43 stores the last capture per workstation device; a failure here is
                // only logged so that the captured images are still handled.
                DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, 43, m_ClientWorkstation.getDeviceID(), setting);
            }catch(Throwable e){
                e.printStackTrace(System.out);
            }

            capturedImages = intraCaptureDlg.getCapturedImages();
            // Retakes are linked only when capturing against a plan with no study chosen; each
            // plan image with both a retake source and an image ID puts the matching captured
            // image into the source's study, and the resulting study is used for the capture.
            if(capturedImages != null && cplan != null && cstudy == null){
                LinkedList<PlanImage> planImages = cplan.getPlanImages();
                for(PlanImage planImage: planImages){
                    int retakeFromID = planImage.getRetakeOfImageID(); // the retake of CImage ID
                    int imageID = planImage.getImageID();
                    if(retakeFromID > 0 && imageID > 0){
                        for (CDecodedImage cdimage: capturedImages){
                            if(cdimage.getImageID() == imageID){
                                try{
                                    cstudy = m_ImgContext.addRetakeToStudy(m_ImagingProxy, retakeFromID, cdimage, m_CUser.getPersonID());
                                }catch(Throwable e){
                                    JOptionPane.showMessageDialog(m_MainFrame, "Failed to add image to study\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE );
                                }
                            }
                        }
                    }
                }
            }
            // if it wasn't a study, use no study for the images
            if(cstudy != null && (cstudy.getStudy() == null || cstudy.getStudy().getStudyID() == 0)){
                cstudy = null;
            }
            setCapturedImages(capturedImages, cstudy, cstudy != null, 2);
        }        
        return capturedImages;
    }


    /**
     * Show or hide the thumbnail overview panel
     */
    public void showOverview(boolean isShown){
        m_ButtonShowOverview.setSelected(isShown);
        // onShowOverview reads the selection from the event source, so the button state must be
        // set first.
        onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null)); // ensure the thumbnail panel is shown as expected
        revalidate();
        repaint();
    }

    protected void onShowOverview(ActionEvent e){
        AbstractButton source = (AbstractButton) e.getSource();
        m_OverviewPanel.setVisible(source.isSelected()); 
        if(source.isSelected()){
            // Minimum height is the fallback; a positive stored height from earlier resizing takes
            // precedence.
            int ho = m_OverviewPanel.getMinimumSize().height; // default, small height
            // use the overview panel height stored earlier
            if(m_OverviewPanel.m_StoredHeight > 0) {
                ho = m_OverviewPanel.m_StoredHeight;
                System.out.println("XRayModule:onShowOverview:using stored height:" + ho);
            }
            Dimension size = getSize();
            Dimension lower = new Dimension(size.width, ho);
            // The upper panel gets whatever is left, e.g. a 800 px tall module with a 150 px
            // overview gives 650 px on top and the overview placed at y = 650.
            Dimension upper = new Dimension(size.width, size.height - ho);
            m_UpperPanel.setBounds(0,0,upper.width, upper.height);
            m_OverviewPanel.setBounds(0, upper.height, lower.width, lower.height);
        }
        else{
            int ho = m_OverviewPanel.getPreferredSize().height;
            Dimension size = getSize();
            // When the overview is hidden, the upper panel takes the whole module area.
            m_UpperPanel.setBounds(0,0,size.width, size.height);
        }
        repaint();
    }    

    /**
     * Display the layout chooser dialog and on ok set the selected layout.
     */

    protected void onSelectLayout(){
        ImageLayout layout = m_ImageFrame.getCurrentLayout();
        LayoutChooserDlg layoutDlg = new LayoutChooserDlg(m_MainFrame, layout);
        layoutDlg.setVisible(true);
        if(layoutDlg.getReturnValue() == 0){
            try {
                layout = layoutDlg.getSelectedLayout();
                if (layout != null) {
                    boolean resetTemplate = true;
                    m_ImageFrame.setImageLayout(layout, resetTemplate);
                    repaint();
                }
            } catch (Throwable ex) {
                ex.printStackTrace(System.out);
            }
        }
    }
    
    protected void onCloseAll(){
            m_ImageFrame.closeAll();
                // After closing all images the overview is brought back so the thumbnails remain
                // reachable.
                if (!m_OverviewPanel.isVisible()) {
                    showOverview(true);
    }
    }

    /**
     * Capture the panoramic image
     */
    public void onCapturePan(){    
        captureImage(1, null);
    }

    /**
     * Capture the ceph image
     */
    public void onCaptureCeph(){
        captureImage(2, null);
    }
    
    /**
     * allow plan to be null
     */
    public void onCaptureIntra(boolean useStudy, boolean allowWithoutStudy){
        // Plan type 1 when a study is used, 2 otherwise; image type 3 is the intraoral type also
        // used for PSP.
        int planType = useStudy ?  1 : 2;
        CImagingPlan cimagingPlan = getPlanForImageType(3, planType);
        // a plan is needed 
        if(cimagingPlan == null && !m_CUser.hasPermission(74)){
            int patientType = -1;
            if( m_CPatient != null){
                patientType  = m_CPatient.getAttribInt(5, -1);
            }
            // check if this is a virtual patient and vsr approval is allowed           
            if( m_CPatient == null || patientType != 2 || !m_CUser.hasPermission(79)){
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_XRAY, ResImg.L_INTRA_EXP, JOptionPane.WARNING_MESSAGE);
                return;
            }
            else{
                System.out.println("XRayModule:captureImage:permission for virtual patients");
            }
        }
        
        Frame frame = m_MainFrame;
        CStudy cstudy = null;
        if(cimagingPlan != null){
            cstudy = getStudyForImagingPlan(cimagingPlan);
        }

        // The study dialog is offered only when studies are requested and the plan gave none;
        // return value 0 selects a study, 3 continues without one, and any other value cancels.
        if(useStudy && cstudy == null){ // study could not be found for the plan - ask a study (or template) from the user
            boolean siteSelectionEnabled = false;
            StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, siteSelectionEnabled, allowWithoutStudy);
            boolean getStudies = true;
            boolean getTemplates = true;
            // If fill returns false the dialog is never shown and capture goes ahead with no
            // study.
            if(studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, getStudies, getTemplates)){
                studySelectionDlg.setVisible(true);
                if(studySelectionDlg.getReturnValue() == 0){
                    cstudy = studySelectionDlg.getSelectedStudy();
                }else if( studySelectionDlg.getReturnValue() != 3 ){
                    return; // Cancel
                }else{
                    cstudy = null; // Continue Without Study
                }                
            }
        }
        captureIntra(cstudy, cimagingPlan); // capture the intra image
    }
    
    /**
     * Start PSP erasing/scanning with DIDAPI DLL.
     * @param source 
     */
    private void onExposePsp(Component source){
        // check permission to make this intra exposure
        CImagingPlan cimagingPlan = getPlanForImageType(3, 0);
        if(cimagingPlan == null && !m_CUser.hasPermission(74)){
            int patientType = -1;
            if( m_CPatient != null){
                patientType  = m_CPatient.getAttribInt(5, -1);
            }
            // check if this is a virtual patient and vsr approval is allowed           
            if( m_CPatient == null || patientType != 2 || !m_CUser.hasPermission(79)){
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_XRAY, ResImg.L_INTRA_EXP, JOptionPane.WARNING_MESSAGE);
                return;
            }
            else{
                System.out.println("XRayModule:captureImage:permission for virtual patients");
            }
        }
        
        DidapiPspExposureDlg didapiPspExposureDlg = new DidapiPspExposureDlg(m_MainFrame, m_ImageFrame.getMainPanel(),  ResImg.L_INTRA_PSP_EXP, m_ImagingProxy,
            cimagingPlan, m_CPatient, m_CUser, m_DidapiWrapper);
        didapiPspExposureDlg.setVisible(true);
    }

    IRMIEventListener m_RMIEventListener = null;
    
    public IRMIEventListener getIntraIRMIEventListener(){
        return m_RMIEventListener;
    }
    
    public boolean sendCamRMIShutdown(){
        
        boolean bRet = true;
        try {
            // Event 1 is sent to the camera listener as the shutdown request; any exception,
            // including a null listener, is reported as false.
            m_RMIEventListener.eventReceived(1);
        } catch (Exception ex) {
            bRet = false;
        }
        return bRet;
    }
    
    /**
     * Resets both camera flags so a new camera launch is allowed.
     */
    public void clearCamStatusFlag(){
        m_IntraCamActive = false;        
        m_IntraCamLaunching = false;
    }
    
    public InputStream getIntraCamProcErrorStream(){
        InputStream errStream = m_IntraCamProcess.getErrorStream();
        return errStream;
    }
    
    Process m_IntraCamProcess;
    public volatile boolean m_IntraCamActive = false;
    volatile boolean m_IntraCamLaunching = false; // Started on purpose
    boolean m_ProScanning;
    Process m_PROScannerProcess;
    Thread m_proscannerThread;
    JDialog m_ProScannerDialog;
    boolean m_bProScannerProcess;
    Process m_TWAINProcess;
    JDialog m_ScannerDialog;
    boolean m_DIDAPICapturing;
    boolean m_TWAINScanning;
    boolean m_bTwainProcess;
    boolean m_bCalledByPmBridge;
    Thread m_scannerThread;
    private Frame m_Owner;
    private Device m_ClientWS;
    
    public void onCaptureCam(){
            // The camera capture runs on its own thread; a second start is refused while the
            // active flag is set.
            if(!m_IntraCamActive){
                Thread capThread = new Thread(new Runnable(){
                    @Override
                        public void run(){
                            onCaptureCamThread();
                        }
                    });
                    capThread.start();
                }
                else{
                System.out.println("IntraCam process already running or trying to start");
                JOptionPane.showMessageDialog(m_MainFrame, ResResource.MSG_ANOTHER_INTRACAM_PROCESS, ResResource.T_MULTIPLE_PROCESS, JOptionPane.OK_OPTION);
                }
    }
    
    public void onDDXExport(){    
        int imageCntInFrame = 0;

        // fetch images  from frame
        imageCntInFrame = m_ImageFrame.getImageCount();

        LinkedList<CDecodedImage> imgList = m_ImageFrame.getImageList();

        // does the list of images exist and is it empty?
        boolean bEmpty = imgList.isEmpty();

        // total number of images
        imageCntInFrame = m_ImageFrame.getImageCount();

        // Arrays are sized from the frame's image count but filled from imgList by index, so both
        // must agree on the number of images.
        ImageInfo[] imageInfos = new ImageInfo[imageCntInFrame];
        LinkedList[] imageAttribs = new LinkedList[imageCntInFrame];

        if (imgList.size() != 0 || !bEmpty ) {

            for(int i=0; i<imageCntInFrame; i++) {
                CDecodedImage dImg = imgList.get(i);
                CImage img = dImg.getCImage();
                imageInfos[i] = img.getImageInfo();
                imageAttribs[i] = img.getAttributes();

            }
        }

        String title = ResResource.L_DDX_DIALOG;

        if (m_ddxSenderDlg == null) {
            m_ddxSenderDlg = new DDXSenderDlg(m_App, m_MainFrame, title, false );
        }

        // Shows the dialog with the image info first; the worker thread then writes the jpg files
        // and replaces the data with the exported set and the file names.
        m_ddxSenderDlg.setImageData(imageInfos, imageAttribs);
        m_ddxSenderDlg.setVisible(true);
        m_ddxSenderDlg.updateAccounts();


        // Export runs off the calling thread so the sender dialog stays usable while files are
        // written.
        Thread imageWriterThread = new Thread(new Runnable(){
            public void run(){
                try{
                    fetchFilesForDDXExport();
                } catch ( Exception ex ) { System.out.println(ex); }
            }
        });
        imageWriterThread.start();


    }

    public void fetchFilesForDDXExport() {

        LinkedList<CDecodedImage> imagesToExport = null;
        LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();

        boolean hasSelectedImages = false;


        // get handles to the current images the user is viewing
        imagesToExport = m_ImageFrame.getViewedImages(openImages);

        int n = 1;

        int numImages = imagesToExport.size();

        String[] fileNames = new String[numImages];
        ImageInfo[] imageInfos = new ImageInfo[numImages];
        LinkedList[] imageAttribs = new LinkedList[numImages];

        String imgFolder;

        // fetch the DDX export folder
        imgFolder =   DDXTools.getDDXExportFolder();

        // Set file name
        String fileName = null;

        // Starts at -1 and is only advanced for images that exported to a path, so the arrays are
        // filled from index 0 with no gaps; if some exports fail, the trailing slots stay null.
        int iNum = -1; //  array index to the exported files. Also index to Img array.

        // Loop the images
        for(CDecodedImage cdimage : imagesToExport)   {

            String format =  cdimage.getImageInfo().getImageFormat();
            // force jpg
            format =  "jpg";

            ImageInfo imgInfo = new ImageInfo(cdimage.getImageInfo());

            CPatient cpatient = m_CPatient;
            CPerson operator = ExportTools.getOperatorForImage(m_ResourceProxy, imgInfo);

            CImage cimage = cdimage.getCImage();

            // get the implant and annotations

            LinkedList<CImplant> implants = cimage.getImplants();

            ImageView paintView = null;
            paintView = new ImageView(cdimage);

            paintView.setShowAnnotationsMode(true);
            paintView.setShowMeasurementsMode(true);

            STLSplitter stlSplitter =  m_ImageFrame.getSTLSplitter();

            // Implant overlays are built only for non-deleted implants, using the image
            // calibration scale as the pixel size; STL voxel data is attached only when the
            // implant has a source file.
            if( implants != null && implants.size() > 0) {

                Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
                ImplantShape2D implant = null;

                double pixelSize = cimage.getCalibScale();

                if(implants != null) {

                    for(CImplant imp : implants) {

                        if(!imp.isDeleted()) {

                            implant = new ImplantShape2D(imp, pixelSize);

                            String stlSource = imp.getImplant().getSourceFile();
                            if(stlSource != null)
                                implant.setVoxelBytes(stlSplitter.getVoxelBytes(stlSource));

                            implantShapes.add(implant);
                        }
                    }
                }

                // Update graphics to paintView
                paintView.updateImplants(implantShapes);

            }
            int exportType = 0;


            // Create the filename

            fileName = DDXTools.createImageFileName(imgInfo, cimage.getAttributes());

            Component source = this;

            // n is the 1-based position among numImages, passed on so the exporter knows this
            // image's place in the batch; it advances even when the export fails.
            String path = ImgExporter.exportImage(source, imgFolder, fileName, cdimage,
                    numImages, n++, exportType, false, format, m_ImagingProxy, hasSelectedImages, false, false, cpatient, operator, paintView, true);

            if(path != null) {
                iNum++;
                File file = new File(path);
                // The size is taken from the written file, so it is the size of the forced-jpg
                // export and not of the stored image.
                imgInfo.setImageSize((int)file.length());
                fileNames[iNum] = path;
                imageInfos[iNum] = imgInfo;
                imageAttribs[iNum] = cimage.getAttributes();

            }
        }
        // Set the Img data into SenderDlg

        m_ddxSenderDlg.setImageData(imageInfos, imageAttribs);
        // Finally set names of the Image files
        m_ddxSenderDlg.setFileNames(fileNames);

    }

    public void onCloudExport() {
        CUser currentUser = m_App.getCurrentUser();
        
        m_CloudServices.subscribeConnection();
        boolean loginAndKeysOk = true;
        
        //If cloud login has not been made or keys missing
        if (!m_CloudServices.authenticated(currentUser.getCPerson().getCloudUserName())
        || currentUser.getCPerson().getPublicKey() == null ||
        currentUser.getCPerson().getPublicKey().isEmpty() ||
        currentUser.getCPerson().getPrivateKey() == null ||
        currentUser.getCPerson().getPrivateKey().isEmpty()) {

            CloudLoginDlg cloudLogin = new CloudLoginDlg(m_App, currentUser, ResBase.L_CLOUD_LOGIN, true, true);

            //Auth here
            cloudLogin.connectCloud();

            loginAndKeysOk = cloudLogin.isConnectionOk();

            cloudLogin.setVisible(false);
        }
        
        // Re-read because the login dialog above may have changed the current user's cloud name or
        // keys.
        currentUser = m_App.getCurrentUser();
        if ( loginAndKeysOk && m_CloudServices.authenticated( currentUser.getCPerson().getCloudUserName() ) ) {
            //Download cloud account information
            CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
            
            boolean extraLoginOk = checkExtraAuthentication();
            
            
            if ( accInfo == null ) {
                System.out.println("onCloudExport(): Account info null.");
            } else if ( !extraLoginOk ) {
                System.out.println("onCloudExport(): Extra login FAILED or CANCELLED.");
            } else {

                final ICloudSteward thisObject = this;

                // Cleared before scheduling creation so the waiting thread below cannot pick up a
                // dialog left from an earlier export.
                m_cloudSenderDlg = null;

                // Create the dialog in the Swing thread
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        m_cloudSenderDlg = new CloudSenderDlg(m_CUser, m_App, m_ImagingProxy,
                            thisObject, m_MainFrame, "Cloud Export", true, true, accInfo, false );
                        
                        m_CloudServices.addCloudChangeListener(m_cloudSenderDlg);
                        
                    }
                });

                //Create the listener Thread
                Thread dialogThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        m_CloudServices.subscribeConnection();

                        int turn = 0;
                        // Polls for up to 50 turns of 100 ms, about 5 seconds, for the dialog that
                        // invokeLater builds on the Swing thread; if it is still null the thread
                        // gives up without showing anything.
                        while(m_cloudSenderDlg == null && turn < 50) {
                            System.out.println("m_cloudSenderDlg null, waiting other thread to initialize it... turn: " + turn);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace(System.out);
                            }
                            ++turn;
                        }
                        if(m_cloudSenderDlg == null){ // waiting not useful anymore
                            return;
                        }
                        m_cloudSenderDlg.updateContactList();
                        m_cloudSenderDlg.clearSelectedAttachmentsList();

                        if ( accInfo.getOrderStatus() == 0 ) {
                            System.out.println("Cloud order status inactive");
                        }
                        m_cloudSenderDlg.setAvailableAttachments(m_ImgContext.getImages(9));

                        // ...only currently open images are added for cloud export
                        LinkedList<CDecodedImage> imgList = new LinkedList<>(m_ImageFrame.getImageList());

                        // add any screen notations
                        for(CDecodedImage cdimage: imgList) {
                            ImageView paintView = null;
                            paintView = new ImageView(cdimage);
                            paintView.setShowAnnotationsMode(true);
                            paintView.setShowMeasurementsMode(true);
                            // apply any possible annotation data
                            cdimage.setProcessedImage(ImagePaintTools.getPaintedImage(cdimage, paintView));
                        }


                        m_cloudSenderDlg.setAccountInfo(accInfo);
                        m_cloudSenderDlg.init2DCloudPackage(imgList, m_CloudServices.getKonakartId());

                        m_cloudSenderDlg.setVisible(true);

                        

                        m_CloudServices.unSubscribeConnection(false);
                    }
                }); // thread

                dialogThread.start();

            } // if accInfo
        } // if user authenticated
        
        // Runs as soon as the export thread has been started, not after it finishes; the thread
        // makes its own subscribeConnection call and balances it with its own
        // unSubscribeConnection.
        m_CloudServices.unSubscribeConnection(false);
    } // onCloudExport

    /**
     * See if we really need this extra login for cloud.
     * @return Returns true if the current CUser is ok or no extra login is required.
     */
    private boolean checkExtraAuthentication() {

        boolean loginOk = true;

        // A setting greater than zero turns the extra login on; zero or a missing setting skips it
        // and counts as passed.
        int reqLogin = RxSettings.getGN(906, 0);

        if(reqLogin > 0) {

            loginOk = false;
            int retVal = 1;

            CloudLoginDlg cloudLoginDlg = new CloudLoginDlg(m_App, m_CUser, ResBase.L_CLOUD_LOGIN, true, true, true);

            // Repeats the credential comparison until it returns 0 (match) or 2 (cancelled); a 1
            // shows the mismatch message and goes round again, and any other value also repeats
            // without a message.
            do {
                cloudLoginDlg.compareLoginToActiveCredentials();
                retVal = cloudLoginDlg.getComparisonResult();

                if(retVal == 0) {
                    loginOk = true; // the current CUser is ok
                } else {
                    if(retVal == 1){
                        JOptionPane.showMessageDialog(m_MainFrame, ResBase.L_CLOUD_CREDS_DONT_MATCH, ResBase.L_CLOUD_LOGIN, JOptionPane.OK_OPTION);
                    }
                }

            } while(loginOk != true && retVal != 2); // if cancelled

        }

        return loginOk;
    }

    /**
     * Not supported by this module; always returns null.
     */
    public LinkedList<String> export3x3DforCloudPackage(String exportPath, String caseFileName, boolean hasOverlays, boolean hasSTLs) {
        return null;
    }

    /**
     * Not supported by this module; always returns null.
     */
    public String exportSTLToCloudPackage(String path, CImage image, String filenameBase, boolean isViewerPackage) {
        return null;
    }
    
    public CUser getCUserApprovalForExport(boolean pwdRequired) {

        LoginDialog approveDlg = new LoginDialog( m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, false);

        // Returns the user approved in the login dialog as the export approver.
        CUser cuser = approveDlg.getApproval(this);

        return cuser;
    }

}
