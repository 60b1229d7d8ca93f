/*
 * Wraps a dental record module and an image overview panel in one Swing panel, which also serves
 * as the module's own main panel. Lifecycle calls from the host application are passed on to the
 * wrapped DRModule, while patient and user changes also clear or update the overview and mark the
 * image view as needing a refresh. Loaded images arrive through imagesLoaded, which is called by
 * the imaging services this module registers with in loadServices. They are accepted only for the
 * current patient and pushed into the overview by setImagesToComponents. An inner service object,
 * registered in initModule, lets other code fetch image infos and template names, drive image or
 * study selection and set evaluation texts. initModule must run before setPatient, setUser,
 * loadServices and createUI, because those methods use the DRModule it creates.
 */
package renvitec.module;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import sytavio.module.DRModule;

import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.IntraNavigatorState;

import ralradex.tools.RxLogWriter;

import sellemex.iclient.IDRImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImageSelectionListener;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Template;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Imaging module embedded in the Dental Record. Its main panel is the module
 * itself.
 */
public class DRImagingModule extends RxPanel implements IRxModule, IImageLoadListener, IImgOverviewListener {

    private IRxApplication m_App;
    private DRModule m_DRModule;
    private IImagingServices m_ImagingServices;
    /**
     * True when the loaded images still have to be pushed into the overview. Patient changes, user
     * changes and imagesLoaded set it; setImagesToComponents and a double-click on a loaded image
     * clear it.
     */
    private boolean m_UpdateImageView;
    private CPatient m_cpatient;
    private CUser m_CUser;
    /**
     * Images of the current patient. It stays null until imagesLoaded delivers a context for that
     * patient, and it is dropped again on every patient change.
     */
    private ImgContext m_ImgContext;
    /**
     * Stays null in findings mode because createUI builds no overview then, which is why most uses
     * check it first.
     */
    private ImgOverviewPanel2 m_OverviewPanel;
    private IntraNavigatorState m_NavigatorState = new IntraNavigatorState();
    /**
     * Static, so each createUI call replaces the panel for every instance of this class.
     */
    private static JPanel m_ImgPanel;
    /**
     * Overview tab (0 or 1) of the last double-click handled on those tabs; setDRTab switches back
     * to it and uses 0 until one happens.
     */
    private int m_DoubleClickTab;
    /**
     * Listeners added through the service object; selectionChanged notifies them in the order they
     * were added.
     */
    private final LinkedList<IImageSelectionListener> m_IImageSelectionListeners = new LinkedList<IImageSelectionListener>();
    private boolean m_FindingsMode;

    public boolean needsPatient() {
        return true;
    }

    @Override
    public void setPatient(CPatient cpatient) {
        // Setting the same person again returns early and keeps the loaded context and overview. A
        // null on either side always goes through the reset below.
        if (m_cpatient != null && cpatient != null) {
            if (m_cpatient.getPerson().getPersonID() == cpatient.getPerson().getPersonID()) {
                return;
            }
        }
        // Dropping the context keeps the previous patient's images from reappearing; imagesLoaded
        // later accepts only a context whose patient ID matches the new patient.
        m_ImgContext = null;
        m_cpatient = cpatient;
        if (m_OverviewPanel != null) {
            m_OverviewPanel.clearImages();
        }
        m_DRModule.setPatient(cpatient);
        m_UpdateImageView = true;
    }

    @Override
    public void setUser(CUser cuser) {
        m_CUser = cuser;
        m_DRModule.setUser(cuser);
        m_UpdateImageView = true;
        if (m_OverviewPanel != null) {
            m_OverviewPanel.setUser(cuser);
        }
    }

    @Override
    public void initModule(IRxApplication app) throws Exception {
        m_App = app;
        // The service object reads this module's fields on each call, so it sees the current
        // context and overview rather than the values present at registration.
        m_App.registerService(IDRImagingServices.class, new DRImagingServices());
        m_DRModule = new DRModule(this);
        m_DRModule.initModule(app);
    }

    @Override
    public void loadServices() {
        m_DRModule.loadServices();
        // Registering as load listener is what makes the imaging services call imagesLoaded once a
        // patient's images are ready.
        m_ImagingServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
        m_ImagingServices.registerImageLoadListener(this);

    }

    @Override
    public void exitModule() {
        m_DRModule.exitModule();
        if (m_OverviewPanel != null) {
            m_OverviewPanel.clearImages();
        }
    }

    @Override
    public String getName() {
        return "Dental Record";
    }

    public int[] getVersion() {
        int[] version = {0, 0, 0, 1};
        return version;
    }

    /**
     * 301 is returned until initModule has created the DRModule; afterwards its help code is used.
     */
    public int getHelpCode() {
        int code = 301;
        if (m_DRModule != null) {
            code = m_DRModule.getHelpCode();
        }
        return code;
    }

    @Override
    public void setSelected() {
        if (m_ImgContext != null) {
            // Pending images are pushed and the context is marked clean. Otherwise only the
            // thumbnails are reset, so an unchanged context is not rebuilt each time the module is
            // selected.
            if (m_UpdateImageView) {
                setImagesToComponents();
                m_ImgContext.setClean();
            } else {
                boolean deselect = true;
                m_ImgContext.resetThumbnails(true);
            }

        }
        m_DRModule.setSelected();
        // Runs after the DRModule is selected so that listeners and the overview receive the
        // selection as it stands after the switch.
        selectionChanged();
    }

    public void frameMoved() {
        // Without an overview or compare panel, for example in findings mode, the DRModule is not
        // notified either.
        if (m_OverviewPanel == null || m_OverviewPanel.getImageComparePanel() == null) {
            return;
        }
        m_OverviewPanel.getImageComparePanel().frameMoved();
        if (m_DRModule != null) {
            m_DRModule.frameMoved();
        }
    }

    public JComponent getMainPanel() {
        return this;
    }

    @Override
    public IAdminModule getAdminModule() {
        return m_DRModule.getAdminModule();
    }

    @Override
    public boolean canClose() {
        return m_DRModule.canClose();
    }

    private class DRImagingServices implements IDRImagingServices {

        /**
         * Templates fetched by getTemplateName, kept so that a later lookup of the same ID needs
         * no remote call; getTemplateImageCount does not use it.
         */
        private final LinkedList<Template> m_Templates = new LinkedList<Template>();

        /**
         * Loads the ImageInfo structures for the given CPatient
         */
        public Object getImageInfos(CPatient cpatient) {
            // The list is cached on the patient object, so only the first successful fetch reaches
            // the imaging proxy. A failed fetch returns null and caches nothing, so the next call
            // tries again.
            if (cpatient.getImageList() != null) {
                System.out.println(">>>>>>>>>>>>>>>>>>>>>>SERVING CACHED IMAGEINFO LIST");
                return cpatient.getImageList();
            }
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setPatientID(cpatient.getPersonID());
            LinkedList<ImageInfo> infos = null;
            try {
                infos = m_App.getImagingProxy().getImageInfos(imageInfo);
            } catch (RemoteException ex) {
                return null;
            } catch (Exception ex) {
                return null;
            }
            if (cpatient.getImageList() == null) {
                cpatient.setImageList(infos);
            }
            return infos;
        }

        @Override
        public Object getOverview() {
            return m_OverviewPanel;
        }

        @Override
        public void addImageSelectionListener(IImageSelectionListener listener) {
            m_IImageSelectionListeners.add(listener);
        }

        @Override
        public void clearImageSelection() {
            m_OverviewPanel.clearDRSelection();
        }

        @Override
        public boolean setImageSelected(int imageID) {
            System.out.println("DRImagingModule:DRImagingServices:setImageSelected:" + imageID);
            boolean selected = false;
            if (m_ImgContext != null) {
                CDecodedImage cdi = m_ImgContext.findImage(imageID);
                // image type 9: attachment
                if (cdi != null && cdi.getImageType() == 9) {
                    m_OverviewPanel.selectAttachment(cdi);
                    return true;
                }
                selected = m_ImgContext.setImageSelected(imageID);
                // Compare mode is switched on only when the context accepted the ID; an unknown ID
                // or a missing context returns false.
                if (selected) {
                    m_OverviewPanel.setCompareMode(true);
                }
            }
            return selected;
        }

        @Override
        public boolean setStudySelected(int studyID) {
            boolean selected = false;
            if (m_ImgContext != null) {
                // Study selection is handled by the overview alone; the context is only checked
                // for being present.
                m_OverviewPanel.selectStudy(studyID);
            }
            return true;
        }

        @Override
        public void setImageEvaluationAbbrevation(int imageID, String text) {
            if (m_ImgContext != null) {
                // Only an image already in the loaded context is updated; an unknown ID or a
                // missing context changes nothing and skips the repaint.
                CDecodedImage cdimage = m_ImgContext.findImage(imageID);
                if (cdimage != null) {
                    cdimage.setEvaluationText(text);
                    cdimage.setImageThumbnail(null);
                    repaint();
                }
            }
        }

        @Override
        public void setStudyEvaluationAbbrevation(int studyID, String text) {
            if (m_ImgContext != null) {
                ArrayList<CStudy> studies = m_ImgContext.getCStudies();
                if (studies == null) {
                    return;
                }
                CStudy cstudy = null;
                // Linear search by study ID; the first study with that ID is used.
                for (CStudy std : studies) {
                    if (std.getStudy().getStudyID() == studyID) {
                        cstudy = std;
                        break;
                    }
                }
                if (cstudy != null) {
                    // For each template slot of the study, only its topmost image receives the
                    // text. That image is looked up again in the context by its ID, so images
                    // missing from the context are skipped.
                    for (CTemplateImage cti : cstudy.getCTemplateImages()) {
                        CStudyImage sti = cti.getTopmostStudyImage();
                        if (sti != null) {
                            int imageID = sti.getCDecodedImage().getImageID();
                            CDecodedImage cdimage = m_ImgContext.findImage(imageID);
                            if (cdimage != null) {
                                cdimage.setEvaluationText(text);
                                cdimage.setImageThumbnail(null);
                            }
                        }
                    }
                    repaint();
                }
            }
        }

        @Override
        public String getTemplateName(int templateID) {
            // A cached template returns its description without a remote call.
            for (Template template : m_Templates) {
                if (template.getTemplateID() == templateID) {
                    return template.getDescription();
                }
            }
            String str = null;
            try {
                // On a cache miss the template is fetched and cached. If it is not found, or the
                // fetch throws, a message is logged and returned as the name instead of null;
                // nothing is cached then, so later calls try again.
                Template temp = m_App.getImagingProxy().selectTemplate(templateID);
                if (temp != null) {
                    m_Templates.add(temp);
                    str = temp.getDescription();
                } else {
                    str = "Failed to find template. Template ID: " + templateID;
                    RxLogWriter.writeLogMsg(str, true);
                }
            } catch (Throwable e) {
                str = "ERROR: failed to get template from database. Template ID: " + templateID + "\n";
                RxLogWriter.writeLogMsg(str + e, true);
            }
            return str;
        }

        /**
         * Gets the image count of a template
         *
         * @param templateID
         * @return The image count or -1 when unknown
         */
        public int getTemplateImageCount(int templateID) {
            // -1 stands for unknown. Each call fetches the template remotely, and a failed fetch
            // or an empty image list leaves -1.
            int count = -1;
            CTemplate ctemplate = null;
            if (ctemplate == null) {
                try {
                    ctemplate = m_App.getImagingProxy().selectCTemplate(templateID);
                } catch (Throwable e) {
                    RxLogWriter.writeLogMsg("Failed to get CTemplate for ID " + templateID + "\n" + e, false);
                }
            }
            if (ctemplate != null) {
                LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
                if (ctemplateImages != null) {
                    count = ctemplateImages.size();
                }
            }
            return count;
        }

        @Override
        public boolean isImageOpen(CDecodedImage cdimage) {
            if (m_OverviewPanel == null) {
                return false;
            }
            // Whether an image is open is decided by the overview's compare panel.
            return m_OverviewPanel.getImageComparePanel().isImageOpen(cdimage);
        }
    }

    public void selectionChanged() {
        if (m_ImgContext != null) {
            // Listeners get the context's current image selection; with no context they are not
            // called at all.
            LinkedList<CImage> selection = m_ImgContext.getImageSelection();
            for (IImageSelectionListener listener : m_IImageSelectionListeners) {
                listener.selectionChanged(selection);
            }
        }
        // Findings mode creates no overview panel, so there is nothing to update there.
        if (m_OverviewPanel != null) {
            m_OverviewPanel.selectionChanged();
        }
    }

    public void imageRightClicked(final Object image, int x, int y) {
        JPopupMenu pop = new JPopupMenu();
        // The only menu entry hands the image to the imaging services; objects other than
        // CDecodedImage make it do nothing.
        AbstractAction viewAction = new AbstractAction("View in 2D Imaging Module") {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (image instanceof CDecodedImage) {
                    CDecodedImage cdimage = (CDecodedImage) image;
                    m_ImagingServices.setSelectedWithImage(cdimage, true);
                }
            }
        };
        JMenuItem view = new JMenuItem(viewAction);
        pop.add(view);

        // The menu is shown at x and y relative to the application's main frame.
        pop.show(m_App.getMainFrame(), x, y);
    }

    /**
     * Handles double click event on a image or collection of images
     *
     * @param image Can be CDecodedImage or Collection of CDecodedImages
     */
    public void imageDblClicked(Object image) {
        CDecodedImage cdimage = null;
        
        if (image instanceof CDecodedImage) {
            cdimage = (CDecodedImage) image;
        } else if (image instanceof Collection) {
            return;
        }

        // An archived image only triggers a retrieval request; nothing is selected or expanded.
        boolean isArchived = cdimage.getCImage().isArchived();
        if (isArchived) {
            if (m_ImagingServices != null) {
                m_ImagingServices.askForImageRetrieval(cdimage);
            }
            return;
        }
        if (m_ImagingServices != null) {
            // Clearing the flag makes the next setSelected reset thumbnails instead of pushing the
            // whole context again.
            m_UpdateImageView = false;
            cdimage.setSelected(true);
        }
        // image types 1 and 2 expand the dental record horizontally
        if (m_OverviewPanel.getSelectedTabIndex() == 0) {
            m_DoubleClickTab = 0;
            if (m_ImgContext != null) {
                cdimage.setSelected(true);
                if (m_ImgContext.setImageSelected(cdimage.getImageID())) {
                    if(cdimage.getImageType() == 1 
                            || cdimage.getImageType() == 2){
                        // Deferred with invokeLater, so the expansion runs after the current event
                        // has been handled.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run(){
                                m_DRModule.getDentalRecordServices().getDentalRecord().expandHorizontal();
                            }
                        });
                    }
                    m_OverviewPanel.setCompareMode(true);
                    selectionChanged();
                    return;
                }
            }
        }
        if (m_OverviewPanel.getSelectedTabIndex() == 1) {
            m_DoubleClickTab = 1;
            if (m_ImgContext != null) {
                cdimage.setSelected(true);
                if (m_ImgContext.setImageSelected(cdimage.getImageID())) {
                    if(cdimage.getImageType() == 1 
                            || cdimage.getImageType() == 2){
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run(){
                                m_DRModule.getDentalRecordServices().getDentalRecord().expandHorizontal();
                            }
                        });
                    }
                    m_OverviewPanel.setCompareMode(true);
                    selectionChanged();
                    return;
                }
            }
        }
        if (m_OverviewPanel.getSelectedTabIndex() == 2) {
            // On tab 2 the vertical expansion is toggled. For types 1 and 2 nothing more happens;
            // for other types the horizontal state is then set to match, so a vertical collapse
            // also collapses horizontally and a vertical expansion expands horizontally.
            m_DRModule.getDentalRecordServices().getDentalRecord().toggleExpandCollapseVertical();
            if(cdimage.getImageType() == 1 
                            || cdimage.getImageType() == 2){
                return;
            }
            if(!m_DRModule.getDentalRecordServices().getDentalRecord().isVerticalExpanded()){
                m_DRModule.getDentalRecordServices().getDentalRecord().collapseHorizontal();
            }else{
                m_DRModule.getDentalRecordServices().getDentalRecord().expandHorizontal();
            }
        }
    }

    public void viewSelected(boolean studyView) {
    }

    public void viewStudy(CStudy cstudy) {
    }

    public boolean deleteStudy(CStudy cstudy) {
        return false;
    }

    public void setOverviewImages(boolean resetImageFrame) {
        // The current context is pushed whatever resetImageFrame says.
        setImagesToComponents();
    }

    public void showOverview(boolean show) {
    }

    public void refreshImageList(boolean flushOldImageList) {
        if (m_ImagingServices != null) {
            m_ImagingServices.refreshImageList(flushOldImageList);
        }
    }

    public boolean deleteImage(Component source, CDecodedImage cdimage) {
        return false;
    }

    public boolean inactivateImage(Component source, CDecodedImage cdimage) {
        return false;
    }

    public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimage) {
        // The list is handed to the imaging services, and false is returned either way.
        m_ImagingServices.inactivateImage(source, cdimage, true);
        return false;
    }

    public boolean moveImage(Component source, CDecodedImage cdimage) {
        return false;
    }

    public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
        return false;
    }

    public void exportImages(AbstractList<CDecodedImage> cdimages) {
    }

    public ImgContext getImageContext() {
        return m_ImgContext;
    }

    public IRxApplication getApp() {
        return m_App;
    }

    public boolean getSelectedAsFullSized() {
        // Returns true only if the full-sized image is obtained for every selected image, stopping
        // at the first failure; an empty selection gives true.
        if (m_ImagingServices == null || m_ImgContext == null) {
            return false;
        }
        LinkedList<CDecodedImage> selectedImages = m_ImgContext.getSelectedImages();
        for (CDecodedImage cdimage : selectedImages) {
            if (!m_ImagingServices.getFullSizedImage(cdimage)) {
                return false;
            }
        }
        return true;
    }

    public DRImagingModule(boolean findingsMode) {
        super(1, null);
        // The findings flag decides in createUI whether an overview panel is built and whether the
        // dental record is added to this panel.
        m_FindingsMode = findingsMode;
    }

    public void createUI() {
        m_ImgPanel = PanelFactory.createEmptyPanel(0);
        m_ImgPanel.setOpaque(false);
        boolean xrayModule = false;
        // In findings mode the DRModule still builds its UI, but this panel does not add it and no
        // overview exists.
        if (!m_FindingsMode) {
            m_OverviewPanel = new ImgOverviewPanel2(m_App, m_NavigatorState, this, null, false, xrayModule);
            m_DRModule.createUI();
            m_DRModule.addImagingComponent(m_ImgPanel, m_OverviewPanel);

            add(m_DRModule.getMainPanel());

        } else {
            m_DRModule.createUI();
        }

    }

    public void imagesLoaded(ImgContext imgContext) {
        // A context loaded for any other patient, for example one still arriving after a patient
        // switch, is ignored.
        if (m_cpatient != null && m_cpatient.getPersonID() == imgContext.getPatientID()) {
            m_UpdateImageView = true;
            m_ImgContext = imgContext;
            setImagesToComponents();
        }
    }

    private void setImagesToComponents() {
        // The navigator state is reset before every push, so each context starts from the initial
        // navigation.
        m_NavigatorState.initState();
        boolean deselect = true;
        m_ImgContext.resetThumbnails(true);
        boolean setDefaultState = true;

        if (m_OverviewPanel != null) {
            m_OverviewPanel.setImages(m_ImgContext, true);
        }
        m_UpdateImageView = false;
        repaint();
    }

    public void setDRTab() {
        // Switches back to the tab of the last double-click and collapses the dental record on
        // both axes.
        m_OverviewPanel.setDRTab(m_DoubleClickTab);
        m_DRModule.getDentalRecordServices().getDentalRecord().collapseVertical();
        m_DRModule.getDentalRecordServices().getDentalRecord().collapseHorizontal();
    }
}
