package renvitec.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RxDialog;

import sytavio.radiology.RadiologyController;
import sytavio.ui.MenuViewItem;
import renvitec.module.XRayModule;
import vallanix.tools.LoginDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.Implant;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public final class ImgPrintEditor extends RxDialog
       implements IImgOverviewListener, IFontChangeListener, IPrintImage {

    private Device m_ClientWS;
    private IBaseProxy m_BaseProxy;
    private IRxApplication m_App;
    private XRayModule m_Module;

    private CPatient m_CPatient;
    private CUser m_CUser;
    private AbstractButton m_ButtonExport;

    //All measurements are in millimeters,
    //A4, wide orientation by default.
    protected double m_PageWidth = 297d;
    protected double m_PageHeight = 210d;
    protected double m_TopMargin = 10d;
    protected double m_BottomMargin = 10d;
    protected double m_LeftMargin = 10d;
    protected double m_RightMargin = 10d;

    //False -> ImageEditor works in normal print mode
    //True -> ImageEditor works in DICOM print mode
    protected boolean m_DICOMMode;
    //If in DICOMMode, a 16-bit grayscale image is exported when this is set
    private boolean m_DICOM12Bit = false;

    //pages present in the layout.
    LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<>();

    //These are the images, which are part of the current layout.
    protected final LinkedList<CDecodedImage> m_Images = new LinkedList<>();
    //This is the current layout of the layout objects
    //These are modified
    protected LinkedList<LayoutObject> m_Layout = new LinkedList<>();
    //This is a list of the layouts of the pages
    protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<>();

    //Working variables for page edit
    private int m_PageNumber;

    private ImgPrintEditorDocument m_Document;

    //We need notion of which LayoutObject is currently selected for the zoom toolbar
    LayoutObject m_Selected;

    //Thumbnails of the pages
    ImageList m_PageThumbnails;

    //This is the main editor pane used for editing pages.
    protected EditorPane editorPane;

    //Shows the progress of long actions such as export.
    ProgressMonitor m_ProgressMonitor;
    //Set while a new page is being added.
    volatile boolean cancelUpdateFlag = false;

    JMenuItem m_AddEmptyPage;
    JMenuItem m_AddCopyPage;

    private void onExport() {

        //The user or patient is null check.
        if ((m_CUser == null) || (m_CPatient == null)) {
            System.out.println("ImgPrintEditor:onExport:user:"+m_CUser+":Patient:"+m_CPatient);
            return;
        }

        //Ensure that the user has ok to export.
        CUser au = null;

        // Export needs permission 73. Without it, another user has to approve the export, and that
        // user must also hold permission 73 or the export is cancelled.
        if (m_CUser.hasPermission(73)) {
            //Use the current active user.
            au = m_CUser;
        }
        else {
            //Ask for approval from another user.
            boolean pwdRequired = true;
            // A general setting 7 equal to 1 lets the approval be given without a password.
            // Setting 12 above 0 requires a card swipe. The defaults are -1 and 0, so a password
            // is asked and no swipe is needed.
            if (RxSettings.getGN(7, -1) == 1) {
                pwdRequired = false;
            }

            final boolean swipeRequired = (RxSettings.getGN(12, 0) > 0);
            
            LoginDialog approveDlg = new LoginDialog(m_App.getMainFrame(),
                    m_App.getResourceProxy(), true,
                    pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, swipeRequired);

            CUser cuser = approveDlg.getApproval(this);

            if ((cuser != null) &&
                (cuser.hasPermission(73))){
                au = cuser;
            }
            else {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT,
                        ResImg.L_EXPORT,
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        System.out.println("ImgPrintEditor:onExport:user:"+m_CUser+":Patient:"+m_CPatient);

        //Create a dialog to ask for folder name and such.
        ExportDlg exportDlg = new ExportDlg(m_Module.getApp().getMainFrame(),
                m_ButtonExport, m_CPatient, m_Module.m_CLocalSettings);

        //Wait for the dialog to finish.
        exportDlg.setVisible(true);

        // Any return value other than 0 means the dialog was not confirmed, and nothing is
        // written.
        if (exportDlg.getReturnValue() != 0) {
            return;
        }

        String folder = exportDlg.getFolder();
        String fileName = exportDlg.getFileName();

        //Check if same file exists in disk, if it does, prompt for overwrite.
        String path = folder + File.separator + fileName + "." + exportDlg.getFormat();
        File file = new File(path);
        if (file.exists()) {
            int opt = JOptionPane.showConfirmDialog(m_ButtonExport,
                    RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + path, ResImg.L_EXPORT,
                    JOptionPane.YES_NO_OPTION);

            if (opt != JOptionPane.YES_OPTION){
                return;
            }
        }

        //OK, from this point onwards, it takes some time.
        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setProgress(1);

        // Failing to store the dialog settings does not stop the export.
        try {
            exportDlg.updateSettings(m_BaseProxy, m_ClientWS.getDeviceID());
        }
        catch (Exception ex1) {
            //If failed, not a really big problem, but let's do some stack tracing
            ex1.printStackTrace(System.out);
        }
        
        //Start exporting, first paint the image.
        double dpmm = 11.8; //300 DPI image
        if (exportDlg.getExportType() == 3) {
            dpmm = 4.72; //120 DPI image.
        }

        // Page size in millimetres times dots per millimetre gives pixels: the default A4
        // landscape 297 x 210 mm at 11.8 gives 3504 x 2478; at 4.72 it gives 1401 x 991. The cast
        // truncates toward zero.
        int imagew = (int)(m_PageWidth * dpmm);
        int imageh = (int)(m_PageHeight * dpmm);

        System.out.println("ImgPrintEditor:onExport:allocating export image:"+imagew+":"+imageh);

        // m_Printing must stay true for the whole paintInner call so the pane paints into the
        // m_PrintWidth x m_PrintHeight target rather than the screen. It is reset right after
        // painting. On the early return after a failed allocation it is left set.
        editorPane.m_Printing = true;

        BufferedImage image = null;

        //Clear painted images to save some memory
        for (LayoutObject o : m_Layout) {
            o.m_PaintedImage = null;
            o.m_ScreenImage = null;
        }

        try {
            // A 16-bit grayscale buffer is used only when DICOM mode and the 12-bit flag are both
            // set. Every other case exports RGB.
            if (m_DICOMMode && m_DICOM12Bit) {
                image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_USHORT_GRAY);
            }
            else {
                image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_INT_RGB);
            }
        } catch (Throwable ex) {
            JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.OK_OPTION);
            return;
        }

        m_ProgressMonitor.setProgress(33);
        
        editorPane.m_PrintWidth = imagew;
        editorPane.m_PrintHeight = imageh;
        Graphics g = image.createGraphics();

        editorPane.paintInner(g);
        editorPane.m_Printing = false;

        m_ProgressMonitor.setProgress(66);
        m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_WRITING_TO_FILE);

        try {
            System.out.println("ImgPrintEditor:onExport:writing:"+path+":"+exportDlg.getFormat());

            // A write failure is logged and shown, but execution continues, so the case history
            // note below is still inserted.
            ImageIO.write(image, exportDlg.getFormat(), new File(path));
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
            //Exception, inform user!
            String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + path + "\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(m_ButtonExport, msg, ResImg.L_EXPORT, JOptionPane.OK_OPTION);
        }

        // The exported note is tied to the first image of the layout and to the approving user,
        // which may differ from the logged-in user.
        if ((m_Module.m_DentalRecordServices != null) && (!m_Images.isEmpty())) {
            m_Module.m_DentalRecordServices.insertImageExportedCaseHistoryNote(
                    m_Images.getFirst().getCImage(), au);
        }

    }

    /**
     * Shows a popup menu with options:
     * Add empty page
     * Add copy of the current page
     * @param source component the popup menu is shown on
     */
    private void onAddNewPage(Component source) {

        // Both menu items share this action and tell which one fired by comparing the event
        // source. So both must be created from the same action object before the menu is shown.
        AbstractAction addpage = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                //Initiate a page saving process
                updateCurrentThumbnail();
                // cancelUpdateFlag stays true while the page is being built. Every exit path,
                // including the failed thumbnail path, has to clear it.
                cancelUpdateFlag = true;

                ImgPrintEditorPage p = getCurrentPageObject();

                // The new page number is the list size before adding, so numbers run from 0 upward
                // in list order.
                p.setPageNumber(m_Pages.size());
                m_Pages.add(p);
                m_Document.m_Pages = m_Pages;

                //Save variables to local variable storage
                setCurrentPageFromStored(p, null);

                //Based on the selected action, fix the copied stuff.
                if (ae.getSource().equals(m_AddEmptyPage)) {
                    //Keep only header and footer objects.
                    LinkedList<LayoutObject> remove = new LinkedList<>();
                    // An empty page keeps only the objects placed in the header or footer. An
                    // object with both positions zero or below is treated as page content and
                    // removed.
                    for (LayoutObject o : m_Layout) {
                        if ((o.m_HeaderPos <= 0) &&
                            (o.m_FooterPos <= 0)) {
                            remove.add(o);
                        }
                    }
                    m_Layout.removeAll(remove);
                }

                //Add to layout list for export -functionality.
                m_Layouts.add(m_Layout);
                // The new page becomes current and is always the last one.
                m_PageNumber = m_Pages.size() - 1;

                //Create a new saveCDecodedImage and add to thumbnails.
                m_PageThumbnails.clearSelection();

                CDecodedImage cdi = null;
                //Retry until the thumbnail of the new page has been generated.
                int c=0;
                // The thumbnail is retried up to 100 times with 100 ms between tries, about 10
                // seconds at most. The page has already been added even if this gives up.
                do {
                        // onSavePrint takes a 1-based page number, hence the +1.
                        cdi = onSavePrint(null, true, (m_PageNumber+1));
                        if (cdi == null){
                            try {
                                Thread.sleep(100);
                            }
                            catch (Exception e) {
                                //Do nothing.
                            }
                        }
                        c++;
                        }
                while (cdi == null && c < 100);

                if (cdi == null){
                    System.out.println("ImgPrintEditor:onAddNewPage:unable to generate thumbnail for new page");
                    cancelUpdateFlag = false;
                    return;
                }

                cdi.setSelected(true);
                ArrayList cdis = m_PageThumbnails.getCDImages();
                cdis.add(cdi);
                m_PageThumbnails.setImages(cdis);

                repaint();

                RomexisToolBar.setSubToolBarTitle(
                        RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL,
                        RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6,
                        ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1) + "/" + m_Pages.size());

                checkThumbnailSizes();
                scrollCurrentPageToView();
                cancelUpdateFlag = false;
            }
        };

        JPopupMenu sel = new JPopupMenu();
        m_AddEmptyPage = new JMenuItem(addpage);
        m_AddEmptyPage.setText(ResImg.L_PRINT_EDITOR_ADD_EMPTY_PAGE);
        m_AddCopyPage = new JMenuItem(addpage);
        m_AddCopyPage.setText(ResImg.L_PRINT_EDITOR_ADD_COPY_PAGE);
        sel.add(m_AddEmptyPage);
        sel.add(m_AddCopyPage);
        sel.show(source, 16, 16);
    }

    private void onAddToothgraphics(Component source) {
        try {
            RadiologyController radCtrl = RadiologyController.getInstance();
            if (radCtrl != null) {
                CDecodedImage mouth = radCtrl.getMouthAsImage();
                if (mouth != null) {
                    LayoutObject lo = new LayoutObject(mouth, this);
                    // The crop rectangle covers the whole mouth image, so nothing is cut off. The
                    // scale factor is 2.
                    lo.m_CropRec = new Rectangle2D.Double(0, 0, mouth.getWidth(), mouth.getHeight());
                    lo.m_Scale = 2;
                    // checkPosition is called before the object joins m_Layout, so the new object
                    // is placed against the existing objects only.
                    lo.checkPosition(m_Layout);
                    m_Layout.add(lo);
                }
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("ImgPrintEditor: onAddToothgraphics: ", e);
            e.printStackTrace();
        }

    }

    /**
     * Shows a popup menu:
     * Add free text
     * Add implant list
     * Add diagnosis
     * Add radiological findings (if licensed)
     */
    private void onAddTextBox(Component source) {

        AbstractAction addfreetext = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_TEXT_BOX) {

            @Override
            public void actionPerformed(ActionEvent ae) {
                addCustomTextLayoutObject(ResImg.MSG_PRINT_EDITOR_DOUBLE_CLICK_TO_EDIT);
            }
        };

        AbstractAction addimplantlist = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_IMPLANT_LIST) {

            @Override
            public void actionPerformed(ActionEvent ae) {
                m_Selected.m_Image.getCImage();

                LinkedList<Implant> implants = m_Module.m_3DImagingServices.getCurrentImplants();

                String text = ResImg.MSG_PRINT_EDITOR_NO_IMPLANTS_IN_IMAGE;

                DecimalFormat df = new DecimalFormat("0.0");

                if (implants != null
                        && !implants.isEmpty()) {
                    text = ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_NAME
                            + "\t" + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_COLOR
                            + "\t" + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_LENGTH_MM
                            + "\t" + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_DIAMETER_MM
                            + "\t" + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_MODEL
                            + "\t" + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_PRODUCT
                            + "\t" + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_MANUFACTURER
                            + "\n";
                    for (Implant implant : implants) {
                        // Only implants with status 1 are listed. If none pass, the list shows
                        // just the header row rather than the no-implants message.
                        if (implant.getStatus() != 1) {
                            continue;
                        }

                        // The colour is printed as a block character followed by the colour in
                        // hex. Lengths and diameters use one decimal, so 11.5 shows as "11.5" and
                        // 4 as "4.0".
                        text += implant.getName() + "\t" + "\u2588" + Integer.toHexString(implant.getColor()) + " \t"
                                + df.format(implant.getImplantLength()) + "\t"
                                + df.format(implant.getApicalDiam()) + "\t"
                                + (implant.getModel() == null ? "-" : implant.getModel()) + "\t"
                                + (implant.getProductLine() == null ? "-" : implant.getProductLine()) + "\t"
                                + (implant.getManufacturer() == null ? "-" : implant.getManufacturer())
                                + "\n";
                    }
                }
                addCustomTextLayoutObject(text);
            }
        };

        AbstractAction adddiagnosis = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_DIAGNOSIS) {

            @Override
            public void actionPerformed(ActionEvent ae) {

                CImage cimg = m_Selected.m_Image.getCImage();
                String diag = cimg.getDiagnose();
                if ((diag == null) || (diag.trim().length() < 1)) {
                    diag = ResImg.MSG_PRINT_EDITOR_NO_DIAGNOSIS_IN_IMAGE;
                }
                addCustomTextLayoutObject(diag);
            }
        };

        AbstractAction addfindings = new AbstractAction("Add Radiological Findings to Layout") {

            @Override
            public void actionPerformed(ActionEvent ae) {
                String diag = getRadiologicalFindings(m_Selected.m_Image.getCImage());
                if ((diag == null) || (diag.trim().length() < 1)) {
                    diag = "No Radiological Findings";
                }
                addCustomTextLayoutObject(diag);
            }
        };

        JPopupMenu sel = new JPopupMenu();
        JMenuItem it1 = new JMenuItem(addfreetext);
        JMenuItem it2 = new JMenuItem(addimplantlist);
        JMenuItem it3 = new JMenuItem(adddiagnosis);
        JMenuItem it4 = new JMenuItem(addfindings);
        // The actions for implants, diagnosis and findings read m_Selected.m_Image. They are
        // enabled only when an image object is selected. Free text needs no selection.
        if (m_Selected != null
                && m_Selected.m_Image != null) {
            it2.setEnabled(true);
            it3.setEnabled(true);
            it4.setEnabled(true);
        } else {
            it2.setEnabled(false);
            it3.setEnabled(false);
            it4.setEnabled(false);
        }
        sel.add(it1);
        sel.add(it2);
        sel.add(it3);
        // The findings item is added only when feature 25 is licensed.
        if (m_App.isModuleOrFeatureLicensed(25)) {
            sel.add(it4);
        }

        sel.show(source, 16, 16);

    }

    private String getRadiologicalFindings(CImage cimg) {
        String diag = null;
        RadiologyController ctrl = RadiologyController.getInstance();
        if (ctrl != null) {
            // The findings are updated into the image before they are read. The result is prefixed
            // with the upper-cased image reference on its own line. When there is no controller or
            // no findings, null is returned and the caller substitutes its default text.
            ctrl.updateFindingsToCImage(cimg, true);
            diag = cimg.getRadiologicalFindings();
            String title = MenuViewItem.formImageRefString(cimg).toUpperCase();
            if (diag != null) {
                diag = title + "\n" + diag;
            }
        }
        return diag;
    }

    private LayoutObject addCustomTextLayoutObject(String text) {
        // Null text adds nothing and returns null.
        if (text == null) {
            return null;
        }
        //The layout object has no image; it is used as a pure text box.

        LayoutObject o = new LayoutObject(null, this);
        // The text box takes one fifth of the printable width and height and is centred on the
        // whole page, not the printable area. With the defaults, (297-20)/5 = 55.4 by (210-20)/5 =
        // 38 mm, placed at x = 120.8, y = 86.
        o.m_Width = (m_PageWidth - m_LeftMargin - m_RightMargin) / 5d;
        o.m_Height = (m_PageHeight - m_TopMargin - m_BottomMargin) / 5d;

        o.m_X = (m_PageWidth / 2d) - (o.m_Width / 2);
        o.m_Y = (m_PageHeight / 2d) - (o.m_Height / 2);

        o.m_TextBoxPos = new int[]{2};
        o.m_CustomTexts = new String[]{text};

        o.m_PureTextBox = true;

        // The box has no background. The text is white in DICOM mode and black otherwise, which
        // fits the print mode in use.
        if (m_DICOMMode) {
            o.m_Background = null;
            o.m_Foreground = Color.WHITE;
        } else {
            o.m_Background = null;
            o.m_Foreground = Color.BLACK;
        }
        m_Layout.add(o);

        // The new box becomes the selection, so the zoom toolbar and later actions work on it.
        m_Selected = o;
        editorPane.setSelected();
        return o;
    }



}
