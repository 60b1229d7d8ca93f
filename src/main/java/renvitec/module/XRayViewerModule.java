/*
 * Adapts the X-ray module for the stand-alone viewer application. It drops the radiology and admin
 * sub-modules, always allows closing and needs no patient, and its toolbar opens DICOM files or
 * DICOMDIR sets through the viewer app, imports, lays out, closes, exports and prints images. The
 * constructor registers an image-load listener. Each time a patient's images finish loading, it
 * fetches all of that patient's image infos through the imaging proxy and selects this module when
 * a non-3D, non-ProFace image is present and no 3D or ProFace image is. Every toolbar button goes
 * into m_Buttons plus one of the input, view or output lists, and setPatient enables all of
 * m_Buttons.
 */
package renvitec.module;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxViewer;
import belsatec.res.ResBase;
import belsatec.res.ResViewer;
import belsatec.res.img.ResImg;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Extends XRayModule and is itself the Swing component shown for the module, since getMainPanel
 * returns this.
 */
public class XRayViewerModule extends XRayModule
{
    // the viewer application
    IRxViewer m_ViewerApp;

    /////////////////////////////////////////////////////////////////////////
    //
    // constructor
    //
    public XRayViewerModule(IRxViewer viewerApp)
    {
        // Only the two DICOM open actions read this reference; it is set before the listener is
        // registered on the next line.
        m_ViewerApp = viewerApp;
        // Registers one image-load listener per instance, once, at construction.
        createImageLoadListener();
    }

    
    // create the module specific UI parts
    @Override
    public void createUI()
    {
        // The base UI is built first and then cleared, and only then is the overview panel given
        // its viewer setup, so clearUI() runs before that setup, not after it.
        super.createUI();
        clearUI();
        m_OverviewPanel.initComponentForRxViewer();
    }

    // selects this module when the loaded images of the patient
    // contain no 3D or ProFace images
    private void createImageLoadListener()
    {
        registerImageLoadListener(new IImageLoadListener() {
            @Override
            public void imagesLoaded(ImgContext imgContext)
            {
                // Runs on every load event, so the module can be selected again each time a
                // patient's images load.
                selectModuleIfNo3d(imgContext);
            }
        });
    }

    /**
     * Sorts every image of the patient: type 5 with subtype 1, or type 8, sets contain3d, and
     * anything else sets containOthers. Example: types {1, 8} set both flags, so nothing is
     * selected. Types {1, 5 with subtype 2} set only containOthers, because subtype 2 is not 1, so
     * the module selects itself.
     */
    private void selectModuleIfNo3d(ImgContext imgContext)
    {
        // The id comes from the load context, not from m_CPatient, so the check covers exactly the
        // patient whose images just loaded.
        int patId = imgContext.getPatientID();
        LinkedList<ImageInfo> allInfos = getImageInfos(patId);
        boolean contain3d = false;
        boolean containOthers = false;
        // getImageInfos returns null after a failed query; both that and an empty list leave both
        // flags false, so nothing is selected.
        if(allInfos != null && allInfos.size() > 0)
        {
            for(ImageInfo info :  allInfos)
            {
                int type = info.getImageType();
                int subType = info.getImageSubType();
                // type 5 / subtype 1: 3D volume, type 8: ProFace
                boolean is3d = (type == 5 &&
                                subType == 1);
                boolean isProface = (type == 8);
                if(!is3d && !isProface)
                    containOthers = true;
                else
                    contain3d = true;
            }
        }

        // Selection needs at least one other image and no 3D or ProFace image at all; one 3D image
        // among many others keeps the module unselected.
        if(containOthers && !contain3d)
            m_App.selectModule(this,false);
    }

    /**
     * Queries by example: a fresh ImageInfo carrying only the patient id goes to the imaging
     * proxy, and the list it returns is passed back as is.
     */
    private LinkedList<ImageInfo> getImageInfos(int patientID)
    {
        LinkedList<ImageInfo> infos = null;
        try
        {
        	ImageInfo imageInfo = new ImageInfo();
        	imageInfo.setPatientID(patientID);
            infos = m_ImagingProxy.getImageInfos(imageInfo);
        }
        catch (Exception e)
        {
             // Any exception is logged with the patient id and swallowed, leaving infos null for
             // the caller.
             RxLogWriter.writeLogMsg("XRayViewerModule: getImageInfos: patientID: " + patientID, e);
        }
        return infos;
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // overridden methods
    //
    /////////////////////////////////////////////////////////////////////////
    
    @Override
    protected RadiologyModule createRadiologyModule()
    {
        return null; // no RadiologyModule in RxViewer
    }

    @Override
    public void exitModule()
    {
        // nothing to do
    }

    @Override
    public int[] getVersion()
    {
        // A new four-element array is built on each call, so a caller that changes it cannot alter
        // later results.
        int version[] = { 0, 0, 0, 1 };
        return version;
    }

    @Override
    public void setSelected()
    {
        // Selecting the module does nothing beyond moving keyboard focus to its initial component.
        setInitialFocus();
    }

    @Override
    public JComponent getMainPanel()
    {
        return this;
    }

    @Override
    public IAdminModule getAdminModule()
    {
        return null;
    }

    @Override
    public boolean canClose()
    {
        return true;
    }

    @Override
    public boolean needsPatient()
    {
        return false;
    }

    // does not change any status
    @Override
    public boolean inactivateImage(Component source, CDecodedImage cdimage)
    {
        // Returns true for every source and image, null included, since neither argument is read.
        return true;
    }
    
    /**
     * Defers the work to the Swing event thread with invokeLater, so this call returns before
     * printing starts. Only the first image of the list is handed to wsPrint, and an empty list
     * makes get(0) throw on the event thread.
     */
    @Override
    public void printCDImages(final LinkedList<CDecodedImage> cdimages, final boolean dicom)
    {
        // call the ImageFrame
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // A null user means printing is not authorized, and the task returns before
                // wsPrint is reached.
                CUser au = authorizedForPrinting();
                if(au == null)
                    return;
                m_ImageFrame.wsPrint(m_MainFrame, m_CLocalSettings, cdimages.get(0),
                                  m_CPatient, m_DentalRecordServices, au);
            }
        });
    }

    @Override
    public void setPatient(CPatient cpatient)
    {
        // The base class handles the patient first; afterwards every button in m_Buttons is
        // enabled, whatever its group.
        super.setPatient(cpatient);
        for(AbstractButton button: m_Buttons)
            button.setEnabled(true);
    }

    @Override
    public void setUser(CUser cuser)
    {
        // Does not call the base setUser: the user is stored in m_CUser and passed to the image
        // frame only.
        m_CUser = cuser;
        m_ImageFrame.setUser(cuser);
    }
    
    @Override
    protected void createButtons()
    {
        // Builds each button with three icons (the plain file and its _s and _h variants), a
        // tooltip key, two flags and a label key. Each button is then filed in m_Buttons and in
        // one group list, and the order of the blocks below is the order the buttons enter those
        // lists.
        Action action = null;
        AbstractButton button = null;

        // open single DICOM image file
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                // Opening a single DICOM file is left entirely to the viewer application's dialog.
                m_ViewerApp.showOpenDcmDialog();
            }
        };
        button = createButton(action, ResBase.loadIcon("i_open_file.png"),
                ResBase.loadIcon("i_open_file_s.png"),
                ResBase.loadIcon("i_open_file_h.png"),
                ResViewer.TT_OPEN_DCM_FILE, false, false, ResImg.L_TB_3DH_DICOM_OPEN);
        m_Buttons.add(button);
        m_InputButtons.add(button);

        // open DICOMDIR file
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                m_ViewerApp.showOpenDicomDirDialog();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_import_dicomdir.png"),
                ResImg.loadIcon("icon_import_dicomdir_s.png"),
                ResImg.loadIcon("icon_import_dicomdir_h.png"),
                ResViewer.TT_OPEN_DICOM_DIR, false, false, ResImg.L_TB_3DH_DICOMDIR_OPEN);
        m_Buttons.add(button);
        m_InputButtons.add(button);

        // import image(s)
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                onImportImage();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_import.png"),
                ResImg.loadIcon("icon_import_s.png"),
                ResImg.loadIcon("icon_import_h.png"),
                ResImg.TIP_IMPORT, false, false, ResImg.L_TB_H_IMPORT_IMAGE);
        m_Buttons.add(button);
        m_InputButtons.add(button);

        // show overview by default
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                onShowOverview(e);
            }
        };
        // The overview toggle is kept in a field and starts selected; it is the only button
        // created with the first flag true.
        m_ButtonShowOverview = createButton(action, ResImg.loadIcon("icon_navigator.png"),
                ResImg.loadIcon("icon_navigator_s.png"), ResImg.loadIcon("icon_navigator_h.png"),
                ResImg.TIP_IMAGE_BROWSER, true, false, ResImg.L_TB_H_IMAGE_BROWSER);
        m_ButtonShowOverview.setSelected(true);
        m_Buttons.add(m_ButtonShowOverview);
        m_ViewButtons.add(m_ButtonShowOverview);

        // set layout for opened image(s)
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                onSelectLayout();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_layout.png"),
                ResImg.loadIcon("icon_layout_s.png"),
                ResImg.loadIcon("icon_layout_h.png"),
                ResImg.TIP_SET_LAYOUT, false, false, ResImg.L_TB_H_SET_LAYOUT);
        m_Buttons.add(button);
        m_ViewButtons.add(button);

        // close all opened images
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                onCloseAll();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_close_all.png"),
                ResImg.loadIcon("icon_close_all_s.png"),
                ResImg.loadIcon("icon_close_all_h.png"),
                ResImg.TIP_CLOSE_ALL, false, false, ResImg.L_TB_H_CLOSE_ALL);
        m_Buttons.add(button);
        m_ViewButtons.add(button);

        // export images(s)
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                onExportImage();
            }
        };
        // Export is the only button created with the second flag true.
        button = createButton(action, ResImg.loadIcon("icon_export.png"),
                ResImg.loadIcon("icon_export_s.png"),
                ResImg.loadIcon("icon_export_h.png"),
                ResImg.TIP_EXPORT, false, true, ResImg.L_TB_H_EXPORT_IMAGE);
        m_Buttons.add(button);
        m_OutputButtons.add(button);
        
        // printing setup
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                onPrintSetup();
            }
        };
        // Both print buttons are kept in fields as well as in the lists, so code outside this
        // method can reach them directly.
        m_ButtonPrintSetup = createButton(action, 
                    ResImg.loadIcon("icon_print_setup.png"),
                    ResImg.loadIcon("icon_print_setup_s.png"),
                    ResImg.loadIcon("icon_print_setup_h.png"),
                    RxText.L_PRINT_SETUP, false, false, ResImg.L_TB_H_PRINT_SETUP);
        m_Buttons.add(m_ButtonPrintSetup);
        m_OutputButtons.add(m_ButtonPrintSetup);
        
        // print an image
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                onPrint();
            }
        };
        m_ButtonPrint = createButton(action, 
                    ResImg.loadIcon("icon_print.png"),
                    ResImg.loadIcon("icon_print_s.png"),
                    ResImg.loadIcon("icon_print_h.png"),
                    RxText.L_PRINT, false, false, ResImg.L_TB_H_PRINT);
        m_Buttons.add(m_ButtonPrint);
        m_OutputButtons.add(m_ButtonPrint);
    }
    
}
