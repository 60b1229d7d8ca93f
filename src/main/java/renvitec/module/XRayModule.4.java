package renvitec.module;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import belsatec.archive.ArchiveTools;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.tools.ImgExporter;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;
import vallanix.patient.PatientSelectionDlg;
import vallanix.tools.LoginDialog;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward
{
    protected IImagingProxy                 m_ImagingProxy;
    protected IRxApplication                m_App;
    protected Frame                         m_MainFrame;
    public CLocalSettings                   m_CLocalSettings;
    protected CPatient                      m_CPatient;
    protected ImgLoader                     m_ImgContext;
    protected CUser                         m_CUser;
    private JDialog                         m_OverviewDialog;
    private ImgOverviewPanel                m_OverviewPopup;
    protected ImgOverviewPanel2             m_OverviewPanel;
    protected IntraNavigatorState           m_IntraNavigatorState      = new IntraNavigatorState();
    protected MainImageFrame                m_ImageFrame;
    private class LTARetrieveListener implements IImageLoadListener
    {
        private LinkedList<ImageInfo> m_imageList;
        public LTARetrieveListener(LinkedList<ImageInfo> imagesToRetrieve) 
        {
            m_imageList = imagesToRetrieve;
        }
        @Override
        public void imagesLoaded(ImgContext ctx) 
        {
           for (ImageInfo ii : m_imageList)
           {
               CDecodedImage existingImage = ctx.findImage(ii.getImageID());
               if (existingImage == null){
                   System.out.println("XRayModule: LTARetrieveListener: CDecodedImage not found:" + ii.getImageID());
                   continue;
               }
               if (!existingImage.getCImage().isArchived()){
                   addImageToFrame(existingImage);
               }
           }
           removeImageLoadListener(this);			
        }
    }
    public void imageDblClicked(Object image) 
    {
        boolean isArchived = false;
        
        if (image instanceof CDecodedImage) 
        {
            CDecodedImage cdimage = (CDecodedImage)image;
            if (cdimage.getCImage().isArchived())
            {
                boolean selectAfterRetrieve = true;
                askForImageRetrieval(cdimage,selectAfterRetrieve);
                isArchived = true;
            }
        } 
        else if (image instanceof ArrayList)
        {
            ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)image;
            for (CDecodedImage cdimage : imageStack)
            { 
                if (cdimage.getCImage().isArchived())
                {
                    boolean selectAfterRetrieve = true;
                    askForImageRetrieval(cdimage,selectAfterRetrieve);
                    isArchived = true;
                }
            }
        }
        if (isArchived) return;
        m_ImageFrame.resetCursor();
        setCursor(UITools.WAIT_CURSOR);
        
        if (image instanceof CDecodedImage) 
        { // We have one image
            CDecodedImage cdimage = (CDecodedImage)image;
            addImageToFrame(cdimage);
            cdimage.setSelected(false);
        }
        else if (image instanceof Collection) 
        { // We have more than one image
            int ret = JOptionPane.showConfirmDialog(this, ResBase.T_OPEN_AS_A_STACK, ResBase.T_IMAGE_OPEN, JOptionPane.YES_NO_CANCEL_OPTION);
            if (ret == JOptionPane.YES_OPTION)
            { // Open images into stack mode
                ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)image;
                addImageToFrame(imageStack);
                for (CDecodedImage cdimage : imageStack)
                   cdimage.setSelected(false);      
            }
            else if (ret == JOptionPane.NO_OPTION) 
            { // Open all images
                ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)image;
                for (CDecodedImage cdimage : imageStack)
                {
                    addImageToFrame(cdimage);
                    cdimage.setSelected(false);
                }      
            }
            else 
            { // Cancel
                setCursor(UITools.DEFAULT_CURSOR);
                return;
            }            
        }
        selectionChanged();
        setCursor(UITools.DEFAULT_CURSOR);
        if (m_OverviewPopup!=null)
        {
            m_OverviewDialog.setVisible(false);
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        m_MainFrame.setExtendedState(Frame.NORMAL);
                        m_MainFrame.toFront();
                    }
            });
        }
    }

    public void exportImages(AbstractList<CDecodedImage> cdimages) {
        exportImages(cdimages,false);
    }
    public void exportImages(AbstractList<CDecodedImage> cdimages, boolean bExportAllImages)
    {
        if (cdimages == null || cdimages.size() == 0) {
            JOptionPane.showMessageDialog(this, "Select at least one image to export",ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        LinkedList<CDecodedImage> notArchived = ArchiveTools.removeArchivedImages(cdimages);
        if (notArchived == null || notArchived.size() == 0){
            JOptionPane.showMessageDialog(this, "Retrieve archived images before exporting them",ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        try 
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            LinkedList<CDecodedImage> imagesToExport = new LinkedList<>();
            for (CDecodedImage cdimage : notArchived){
                if (getFullSizedImage(cdimage)) {
                    imagesToExport.add(cdimage);
                }
            }
            if (bExportAllImages)
                ImgExporter.exportAllImages(this,m_CLocalSettings,m_CUser, m_CPatient,m_App,imagesToExport);
            else 
                ImgExporter.exportImages(this,m_CLocalSettings,m_CUser, m_CPatient,m_App,imagesToExport);
        }
        catch (Exception e) 
        { 
            RxLogWriter.writeLogMsg(XRayModule.class.getSimpleName() + ": exportImages: ", e);
            RxLogWriter.writeStackTrace(e);
            e.printStackTrace();
        }
        finally
        {
            setCursor(Cursor.getDefaultCursor());              
        }
    }    

    private void viewSelected(AbstractList<CDecodedImage> images) {
        if (images != null) {
            for (CDecodedImage cdimage : images) 
            {
                if (cdimage.isSelected()) 
                {
                    addImageToFrame(cdimage);
                    cdimage.setSelected(false);
                }
            }
            if (m_OverviewPopup!=null)
            {
                m_OverviewDialog.setVisible(false);
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            m_MainFrame.setExtendedState(Frame.NORMAL);
                            m_MainFrame.toFront();
                        }
                });
            }
        }
    }
    
    private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> images){
        if (images == null) return null;
        LinkedList<CDecodedImage> selected = new LinkedList<>();
        for (CDecodedImage cdimage : images) 
        {
            if (cdimage.isSelected()) {
                selected.add(cdimage);
            }
        }
        return selected;
    }
    
    
    public void viewSelected(boolean studyView) {
        if (m_ImgContext == null || !m_ImgContext.imagesLoaded()) return;
        try 
        {
            LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();
            allImages.addAll(m_ImgContext.getImages(1));
            allImages.addAll(m_ImgContext.getImages(2));
            allImages.addAll(m_ImgContext.getImages(4));
            allImages.addAll(m_ImgContext.getImages(7));
            allImages.addAll(m_ImgContext.getImages(5));
            // Now allImages property contains images from all different categories
            if (studyView)
            {
                allImages.addAll(m_ImgContext.getImages(3));
            }
            else 
            {
                allImages.addAll(m_IntraNavigatorState.getImageSelection());
            }
            
            allImages = keepOnlySelected(allImages);
            
            LinkedList<CDecodedImage> archivedImages = ArchiveTools.getArchivedImages(allImages);
            
            boolean retrieve = false;
            if (archivedImages.size() > 0)
            {
                String msg = ResImg.L_RETRIEVE_IMAGES_QUERY;
                if (JOptionPane.showConfirmDialog(this, msg,ResBase.L_LTA, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                    retrieve = true;
            }
            if (retrieve)
            {
                int successCount = retrieveImages(archivedImages);
                if (successCount > 0)
                {
                    LinkedList<ImageInfo> imagesToSelect = new LinkedList<>();
                    for (CDecodedImage cdi : archivedImages)
                        imagesToSelect.add(cdi.getImageInfo());
                    
                    // add opened images, they must also be selected
                    LinkedList<CDecodedImage> openImages = m_ImageFrame.getImageList();
                    if (openImages != null){
                        for (CDecodedImage openIm : openImages) imagesToSelect.add(openIm.getImageInfo());
                    }
                    LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);
                    registerImageLoadListener(listener);                    
                    refreshImageList(false);
                }
            }
            else 
            { // User didn't want to retrieve archived images
                allImages = ArchiveTools.removeArchivedImages(allImages); // remove archived ones
                m_ImageFrame.resetCursor();
                setCursor(UITools.WAIT_CURSOR);
                viewSelected(allImages);
                
                m_OverviewPanel.clearSelection();
                if (m_OverviewPopup != null)
                {
                    m_OverviewPopup.clearSelection();
                }
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        repaint();
        setCursor(UITools.DEFAULT_CURSOR);
    }
    
    
    public void viewStudy(CStudy cstudy) {
        if (cstudy == null) return;
        setStudyLayout(cstudy);
        if (m_OverviewPopup != null) {
            m_OverviewDialog.setVisible(false);
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                m_MainFrame.setExtendedState(Frame.NORMAL);
                m_MainFrame.toFront();
            }
        });
        }
    }    
    
    public boolean deleteStudy(CStudy cstudy) {
        
        if (!m_CUser.hasPermission(78)) 
        {
            boolean pwdRequired = true;
            if (RxSettings.getGN(7, -1) == 1)
            {
                pwdRequired = false;
            }
            boolean swipeRequired = RxSettings.getGN(12, 0) > 0;
        
            LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_DELETE_STUDY,
                                                     RxText.T_ERR_APPROVAL, true, swipeRequired);
            
            CUser cuser = approveDlg.getApproval(this);
            if (cuser == null || !cuser.hasPermission(78)) 
            {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_DELETE_STUDY, RxText.L_DELETE, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } 
        else 
        {
            int ret = JOptionPane.showConfirmDialog(this, ResImg.Q_DELETE_STUDY, RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
            if (ret != JOptionPane.YES_OPTION) return false;
        }
        try 
        {
            Study study = cstudy.getStudy();
            m_ImagingProxy.deleteStudy(study);
            m_ImgContext.removeStudy(study.getStudyID());
            m_ImageFrame.resetLayout(2);  
            setOverviewImages(false);
            notifyImageLoadListeners();
            return true;
        } 
        catch (Throwable e) 
        {
            String msg = ResImg.E_DELETE_STUDY + " " + cstudy.getStudy().getStudyID() + "\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
        }        
        return false;
    }

    
    public boolean moveImage(Component source, CDecodedImage cdimage) 
    {
        ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
        cdimageStack.add(cdimage);
        boolean retValue = moveImage(source, cdimageStack);
        cdimageStack.clear();
        cdimageStack = null;
        return retValue;
    }

    public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack) 
    {
        if (!m_CUser.hasPermission(76)) 
        {
            boolean pwdRequired = true;
            if (RxSettings.getGN(7, -1) == 1)
            {
                pwdRequired = false;
            }
            boolean swipeRequired = RxSettings.getGN(12, 0) > 0;
        
            LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_MOVE_IMAGE,
                                                     RxText.T_ERR_APPROVAL, true, swipeRequired);
            approveDlg.setLocationRelativeTo(source);
            CUser cuser = approveDlg.getApproval(this);
            if (cuser == null || !cuser.hasPermission(76)) 
            {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_MOVE, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(m_MainFrame, m_App.getResourceProxy(),false);

        patientSelectionDlg.setVisible(true);
        
        if (patientSelectionDlg.getReturnValue() != JOptionPane.OK_OPTION) return false;
        
        CPatient cpatient = patientSelectionDlg.getSelectedPatient();

        if (cpatient.getPersonID() == m_CPatient.getPersonID()) {
            JOptionPane.showMessageDialog(this, ResImg.E_MOVE_IMAGE, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
            return false;
        }
        for( int i=0; i<cdimageStack.size(); i++ ) // for each selected image
        {
            CDecodedImage cdimage = cdimageStack.get(i);
            try 
            {
                ImageAttrib aStudyInstanceUID = cdimage.getCImage().getAttrib( 4 );
                if( aStudyInstanceUID!= null )
                {
                    ImageAttrib aNewStudyInstanceUID = new ImageAttrib( aStudyInstanceUID );
                    aNewStudyInstanceUID.setStatus(3);
                    aNewStudyInstanceUID.setUpdatedBy(m_CUser.getPersonID());
                    aNewStudyInstanceUID.setUpdatedDate(0);
                    aNewStudyInstanceUID.setUpdatedTime(0);
                    m_ImagingProxy.updateImageAttrib( aStudyInstanceUID, aNewStudyInstanceUID);
                }
                ImageAttrib aSeriesInstanceUID = cdimage.getCImage().getAttrib( 16 );
                if( aSeriesInstanceUID!= null )
                {
                    ImageAttrib aNewSeriesInstanceUID = new ImageAttrib( aSeriesInstanceUID );
                    aNewSeriesInstanceUID.setStatus(3);
                    aNewSeriesInstanceUID.setUpdatedBy(m_CUser.getPersonID());
                    aNewSeriesInstanceUID.setUpdatedDate(0);
                    aNewSeriesInstanceUID.setUpdatedTime(0);
                    m_ImagingProxy.updateImageAttrib( aSeriesInstanceUID, aNewSeriesInstanceUID);
                }
                ImageAttrib attr = cdimage.getCImage().getAttrib(102);
                if( attr != null && attr.getIntValue() != 1)
                {
                    ImageAttrib aNewattr = new ImageAttrib( attr );
                    aNewattr.setIntValue(1);
                    aNewattr.setUpdatedBy(m_CUser.getPersonID());
                    aNewattr.setUpdatedDate(0);
                    aNewattr.setUpdatedTime(0);
                    m_ImagingProxy.updateImageAttrib( attr, aNewattr);
                         
                }
            }
            catch (Throwable e) 
            {
                String msg = "XRayModule:moveImage() - Error occured while cleaning up study and series instance UIDs"; 
                RxLogWriter.writeLogMsg(msg, true);
            }
            ImageInfo imageInfo = new ImageInfo(cdimage.getImageInfo());
            imageInfo.setPatientID(cpatient.getPersonID());
            imageInfo.setUpdatedBy(m_CUser.getPersonID());
            imageInfo.setUpdatedDate(0);
            imageInfo.setUpdatedTime(0);

            CImage cimage = new CImage(imageInfo,null);

            try 
            {
                m_ImagingProxy.updateImage(cimage);
                m_ImagingProxy.detachImageFromStudies(cimage.getImageInfo());
                
                if( i==cdimageStack.size()-1 )
                {
                    String msg = ResImg.L_IMAGE_MOVED_TO + " " + cpatient.getName(RxSettings.getGN(51,0)) ;
                    JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);
                }
            } 
            catch (Throwable e) 
            {
                String msg = ResImg.E_UPDATE_IMAGE + " " + cdimage.getImageID() + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
                return false;
            }        
            if( m_ImgContext.removeImage(cdimage.getImageID())) 
            {
            }
        }
        m_ImgContext.loadStudies(m_ImagingProxy);
        m_ImgContext.addImagesToStudies();
        setOverviewImages(false);
        
        return true;
    }

    public ImgContext getImageContext() {
        return m_ImgContext;
    }
    
    public IRxApplication getApp() {
        return m_App;
    }

    public boolean deleteImage(Component source, CDecodedImage cdimage) 
    {
        if (!authorizedForDelete(this)) return false;

        int ret = JOptionPane.showConfirmDialog(source, ResImg.Q_DELETE_IMAGE, RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
        if (ret != JOptionPane.YES_OPTION) return false;

        try 
        {
            CImage cimage = cdimage.getCImage();
            cimage.resetShapes();
            m_ImagingProxy.deleteImage(cdimage.getCImage());
            cdimage.getCImage().getImageInfo().setStatus(3);
            if (m_ImgContext.removeImage(cdimage.getImageID())) {
                m_ImgContext.loadStudies(m_ImagingProxy);
                m_ImgContext.addImagesToStudies();
            }
            setOverviewImages(false);
            notifyImageLoadListeners();
            return true;
        } 
        catch (Throwable e) 
        {
            String msg = ResImg.E_DELETE_IMAGE + " " + cdimage.getImageID() + "\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
        }        
        return false;
    }

    public boolean inactivateImage(Component source, CDecodedImage cdimage) 
    {
        ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
        cdimageStack.add(cdimage);
        boolean retValue = inactivateImage(source, cdimageStack);
        cdimageStack.clear();
        cdimageStack = null;
        return retValue;
    }
    
    public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimage) 
    {
        return inactivateImage(source, cdimage, false);
    }

    public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack, boolean attachment) 
    {
        if (!m_CUser.hasPermission(75) && !m_CUser.hasPermission(77))
        {
            boolean pwdRequired = true;
            if (RxSettings.getGN(7, -1) == 1)
            {
                pwdRequired = false;
            }
            boolean swipeRequired = RxSettings.getGN(12, 0) > 0;
        
            LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_INACTIVATE_IMAGE,
                                                     RxText.T_ERR_APPROVAL, true, swipeRequired);
            approveDlg.setLocationRelativeTo(source);
            CUser cuser = approveDlg.getApproval(this);
            if (cuser == null || !cuser.hasPermission(75) && !m_CUser.hasPermission(77)) 
            {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_INACTIVATE, RxText.L_INACTIVATE, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } 
        else 
        {
            int ret = 0;
            if (cdimageStack.size() > 1)
            {
                ret = JOptionPane.showConfirmDialog(source, ResImg.Q_INACTIVATE_IMAGES1, RxText.L_INACTIVATE + " " + cdimageStack.size() + " " + ResImg.Q_INACTIVATE_IMAGES2, JOptionPane.YES_NO_OPTION);
            } 
            else
            {
                ret = JOptionPane.showConfirmDialog(source, ResImg.Q_INACTIVATE_IMAGE, RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
            }
        
            if (ret != JOptionPane.YES_OPTION) 
            {
                return false;
            }
        }
        boolean retValue = true;
        for (CDecodedImage cdimage : cdimageStack)
        {
            try 
            {
                ImageInfo imageInfo = cdimage.getCImage().getImageInfo();
                ImageInfo oldImageInfo = new ImageInfo(imageInfo);
                imageInfo.setStatus(5);
                imageInfo.setUpdatedBy(m_CUser.getPersonID());
                imageInfo.setUpdatedDate(0);
                imageInfo.setUpdatedTime(0);
                imageInfo = m_ImagingProxy.updateImageInfo(oldImageInfo,imageInfo);
                cdimage.getCImage().setImageInfo(imageInfo);                
                m_ImgContext.removeImage(cdimage.getImageID());
            } 
            catch (Throwable e) 
            {
                String msg = ResImg.E_DELETE_IMAGE + " " + cdimage.getImageID() + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
                retValue = false;
            }        
        }
        m_ImgContext.loadStudies(m_ImagingProxy);
        m_ImgContext.addImagesToStudies();
        setOverviewImages(false);
        notifyImageLoadListeners();
        return retValue; 
    }
    public boolean getSelectedAsFullSized(){ return false;}
}
