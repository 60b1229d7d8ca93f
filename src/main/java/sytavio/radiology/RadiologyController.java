package sytavio.radiology;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import garrerex.Unit;

import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.LayoutTools;

import sytavio.enums.NoteTypeType;
import sytavio.enums.SpecialButtonType;
import sytavio.menueditor.ButtonDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.ui.CaseHistoryPanel;
import sytavio.ui.ConfigurableRootPane;
import sytavio.ui.DentalRecord;
import sytavio.ui.MenuPanel;
import sytavio.ui.ProgressMenuView;
import sytavio.ui.ToothGraphicsPanel;
import sytavio.view.View;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CView3d;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * The intermediator between RadiologyPanel instances, responsible for propagating user actions between all
 * interested pieces.
 */
public class RadiologyController implements IRxAppListener, IImageLoadListener  {

    //
    // The root panes to manage
    //
    public final static int ROOT_PANE_2D_MENU = 0;
    public final static int ROOT_PANE_2D_CASE_HISTORY = 1;
    public final static int ROOT_PANE_3D_MENU = 2;
    public final static int ROOT_PANE_3D_CASE_HISTORY = 3;
    public final static int ROOT_PANE_DR_MENU = 4;
    public final static int ROOT_PANE_DR_CASE_HISTORY = 5;

    //
    // Views to manage
    //
    public final static int VIEW_2D = 100;
    public final static int VIEW_3D = 101;
    
    DentalRecord m_dr;
    Mouth m_model;
    MenuPanel m_menuPanel;
    CaseHistoryPanel m_caseHistory;
    RadiologyTableModel m_tableModel;
    IImgOverviewListener m_imgOverview;
    private final Hashtable<Integer, ConfigurableRootPane> m_panes = new Hashtable<>();
    private final Hashtable<Integer, IRadiologyView> m_views = new Hashtable<>();
    private final Hashtable<Integer, CaseHistoryMemento> m_caseHistStates = new Hashtable<>();
    private final Hashtable<String, LinkedList<CImage>> m_selectedImages = new Hashtable<>();
    private ImageList m_imageList = new ImageList();
    private ArrayList<CStudy> m_allStudies = new ArrayList<>();
    private CStudy m_selectedStudy = null;    // Selected 2D study
    private Hashtable<Integer, BufferedImage> m_MiniImageCache = new Hashtable<>();
    private static int m_pseudoImageId = -12345;
    private String m_curModule = "";
    private static RadiologyController m_Instance;
    private boolean m_isLicensed = false;
    
    /**
     * Creates a new RadiologyController instance.
     */
    private RadiologyController(DentalRecord dr, MenuPanel menuPanel, CaseHistoryPanel caseHistory) {
        m_dr = dr;
        m_model = dr.getModel();
        IRxApplication app = dr.getApp();
        if (app != null) {
            // The listener is only registered when licensed, so unlicensed instances never receive
            // patient, module or image events from the application.
            m_isLicensed = app.isModuleOrFeatureLicensed(25);
            if (m_isLicensed)
                app.addAppListener(this);
        }
        m_menuPanel = menuPanel;
        m_caseHistory = caseHistory;
        m_tableModel = m_caseHistory.getRadiologyTableModel();
        
        initUIStates();
    }

    /**
     * Creates a RadiologyController instance. Call this once.
     * @param dr a DentalRecord instance
     * @param menuPanel a MenuPanel instance
     * @param caseHistory a CaseHistoryPanel instance
     */
    public static void createController(DentalRecord dr, MenuPanel menuPanel, CaseHistoryPanel caseHistory) {
        // A second call is logged and ignored, so the panels passed first stay in use for the life
        // of the process.
        if (m_Instance == null)
            m_Instance = new RadiologyController(dr, menuPanel, caseHistory);
        else
            RxLogWriter.writeLogMsg("RadiologyController: createController: internal error, controller already created!");
    }
    
    /**
     * Returns the one and only RadiologyController instance, or NULL if not yet created.
     */
    public static RadiologyController getInstance() {
        return m_Instance;
    }
    
    /**
     * @return true if the radiology feature is licensed
     */
    public boolean isLicensed() {
        return m_isLicensed;
    }
    
    /**
     * Registers a new ConfigurableRootPane with the controller.
     * 
     * @param type the type of root pane to add, one of the 
     * RadiologyController.ROOT_PANE_XXX constants.
     * @param pane the pane to add
     */
    public void registerRootPane(int type, ConfigurableRootPane pane) {
        if (pane != null) {
            m_panes.put(type, pane);
            if (!isLicensed()) {
                Set<Integer> types = m_panes.keySet();
                // Without the license no module change event arrives, so once both record panes
                // exist the record layout is forced once; a later re-registration of either pane
                // triggers it again.
                if (types.contains(RadiologyController.ROOT_PANE_DR_MENU) && 
                        types.contains(RadiologyController.ROOT_PANE_DR_CASE_HISTORY))
                    // No license - default to the dental record module
                    moduleChanged("record");
            }
        }
    }
    
    /**
     * Registers a new IRadiologyView with the controller.
     * 
     * @param type the type of view to add, one of the 
     * RadiologyController.VIEW_XXX constants.
     * @param view the view to add
     */
    public void registerRadiologyView(int type, IRadiologyView view) {
        if (view != null)
            m_views.put(type, view);
    }
    
    /**
     * Registers additional resources with the controller. For example, the
     * instance of ImgOverviewSidePanel during dental record.
     * @param overview a IImgOverviewListener instance
     */
    public void addResources(IImgOverviewListener overview) {
        m_imgOverview = overview;        
    }
    
    /**
     * Sets whether the table shows all images. If needed set to TRUE.
     * @param viewAll true to show all images
     */
    public void setViewAllImages(boolean viewAll) {
        m_tableModel.showAllImages(viewAll);
    }

    /**
     * Adds a new line of free text to case history list.
     */
    public void addFreeText() {
        m_caseHistory.addRadiologyFreeText();        
    }
    
    /**
     * Called when all 3D imges has been loaded from server, so that we can
     * set them to our image list and fill the table.
     * @param infos a list of ImageInfo instances
     */
    public void setAll3dImages(LinkedList<ImageInfo> infos) {
        if (!isLicensed()) 
            return;
        
        if (m_imageList != null) {
            // Only the 3D part of the list is replaced; 2D images loaded earlier stay.
            m_imageList.set3dImages(RadiologyTools.createCImageList(infos));
        }
        
        m_tableModel.setImagesAndStudies(m_imageList.getAllImages(), m_allStudies);
    }
    
    /**
     * Called when user selects a different 3D image.
     * @param image a CImage instance
     */
    public void setSelected3dImage(CImage image) {
        // Create a one-item list of the specified image and add it as current selection
        LinkedList<CImage> list = new LinkedList<>();
        if (image != null)
            list.add(image);
        // A null image results in an empty 3D selection rather than no change.
        setSelectedImages("img3d", list);
    }

    /**
     * Called when user selects a different study
     * @param study a CStudy instance
     */
    public void setSelectedStudy(CStudy study) {
        m_selectedStudy = study;
        imageSelectionChanged();
    }
    
    /**
     * Called when user selects images.
     * @param rxmodule the module the selection belongs to
     * @param list the selected images
     */
    public void setSelectedImages(String rxmodule, LinkedList<CImage> list) {
        // The patient record module always accepts selections; the imaging modules are ignored
        // without the license, so m_selectedImages never holds them in that case.
        if (!rxmodule.equals("record") && !isLicensed()) 
            return;
        
        // In 2D imaging each selected image is a single item stack. Prevent
        // it if we are in 2D.
        LinkedList<CImage> listToSet = list;
        // In 2D only single images are selectable, so stacks are reduced to one image before
        // storing; 3D and record selections are kept as given.
        if (rxmodule.equals("xray"))
            listToSet = ImageTools.keepOnlySingleImageFromStacks(list);
        
        //
        // A selected image may not yet be in m_imageList (our own list) nor in
        // the table model. Add such images to the image list and the table model
        // so that synchronization can be done.
        // 
        addMissingImagesToTable(rxmodule, list);

        // The unfiltered list goes to addMissingImagesToTable, while this map and the model get
        // the stack-filtered listToSet, so the image list can hold stack members that are not part
        // of the selection.
        m_selectedImages.put(rxmodule, listToSet);
        // Selections for a module that is not showing are only remembered; moduleChanged applies
        // them to the model when that module becomes current.
        if (m_curModule != null && m_curModule.equals(rxmodule) && m_model != null) {
            m_model.setImageSelection(listToSet);
            imageSelectionChanged();
        }
    }

    /**
     * See the comments on setSelectedImages().
     * @param rxmodule the module the images belong to
     * @param list the selected images
     */
    private void addMissingImagesToTable(String rxmodule, LinkedList<CImage> list) {
        if (m_tableModel == null) return;

        // Copy the images not yet reported from server. Check rxmodule instead of m_curModule
        // so that we get images on first selection right (although usually m_curModule and rxmodule
        // have the same value on first selection)...
        LinkedList<CImage> allImgs = m_imageList.getAllImages();
        LinkedList<CImage> newImages = new LinkedList<>();
        if (list != null) {
            for (CImage newImg : list) {
                boolean found = false;
                for (CImage curImage : allImgs) {
                    // Matching is by image ID only, so an image already listed under another
                    // module counts as present.
                    if (curImage.getImageID() == newImg.getImageID()) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    newImages.add(newImg);
            }
        }
        
        // Images from a module other than "xray" or "img3d" are not added to the list, yet the
        // table is still reloaded.
        if (newImages.size() > 0) {
            // There were some. Add them to our image list (the basis what we show in the UI)
            if (rxmodule.equals("xray"))
                m_imageList.add2dImages(newImages);
            else if (rxmodule.equals("img3d"))
                m_imageList.add3dImages(newImages);
            
            // .. and add them to table model as well
            m_tableModel.setImagesAndStudies(m_imageList.getAllImages(), m_allStudies);
        }
    }

    /**
     * Called after 2D images loaded from server.
     * @param imgContext a ImgContext instance, reloaded image data, 2D and 3D
     * studies included
     */
    @Override
    public void imagesLoaded(ImgContext imgContext) {
        try {
            if (imgContext == null) {
                System.out.println("RadiologyController: imagesLoaded: ImgContext is NULL");
                return;
            }
            
            // Studies are replaced before the images so the table gets both from the same context.
            m_allStudies = imgContext.getCStudies();
            
            // Get only 2D images
            ArrayList<CDecodedImage> images = imgContext.getImages();
            LinkedList<CImage> cimages = ImageTools.extractCImagesFromCDecodedImage(images);
            
            m_imageList.set2dImages(cimages);

            m_tableModel.setImagesAndStudies(m_imageList.getAllImages(), m_allStudies);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("RadiologyController: imagesLoaded: ", e);
            e.printStackTrace();
        }
    }
    
    /**
     * Creates a new 3D view for 3D GraphicsPanel with the specified name.
     * 
     * @return the 3D view ID, or zero if no images found
     */
    public int createViewID(String viewName) {
        LinkedList<CImage> selected3dImgs;
        int id = 0;
        // A view ID is only created in the 3D module with at least one 3D image selected; every
        // other case returns 0.
        if (m_curModule.equals("img3d")) {
            selected3dImgs = m_selectedImages.get("img3d");
            if (selected3dImgs != null && selected3dImgs.size() > 0) {
                I3DImagingServices services = m_dr.get3DImaginServices();
                if (services != null) {
                    CView3d view = services.createRadiologyView(viewName);
                    if (view != null)
                        id = view.getViewID();
                }
            }
        }
        return id;
    }
    
    /**
     * Called by RadiologyPanel when user clicks on a note listed under the
     * specified category row.
     * 
     * @param noteRow a row from the table
     * @param col column that user clicked on
     */
    public void noteClicked(NoteRow noteRow, int col) {
        
        int rowType = noteRow.getType();
        boolean expand = false;
        
        // User click on the icon area
        if (col == 0) {
            IImagingServices services = m_dr.getImaginServices();
                
            // If image or stack, add it to the current tab. Otherwise,
            // open or select the indicated study.
            
            if (rowType == NoteRow.TYPE_HEADER_IMAGE) {
                // Add sigle image of this to the current tab
                boolean closeOthers = true;
                services.addImageToView(noteRow.getImageId(), closeOthers);
                expand = noteRow.isCollapsed(false);   // If collapsed, expand.
            } else if (rowType == NoteRow.TYPE_HEADER_STUDY) {
                int studyId = noteRow.getStudyId();
                if (m_imgOverview != null && studyId > 0) {
                    CStudy cstudy = getStudy(studyId);
                    if (cstudy != null)
                        m_imgOverview.viewStudy(cstudy);
                }
                expand = noteRow.isCollapsed(false);   // If collapsed, expand.
            }
            else if (rowType == NoteRow.TYPE_HEADER_STACK) {
                // Add all this stack
                boolean closeOthers = true;
                services.addImageToView(noteRow.getStackUID(), closeOthers);
                expand = noteRow.isCollapsed(false);   // If collapsed, expand.
            }
            
            if (expand) {
                noteRow.setCollapsed(false);
                m_tableModel.refresh();
            }
        } else if (col == 1) {
            if (noteRow.isHeader()) {
                // User clicked on expandable node. Toggle the state.
                noteRow.setCollapsed(!noteRow.isCollapsed(false));
                m_tableModel.refresh();
            } else {
                // User clicked on a note row. Set the corresponding 3D view as current.
                int viewId = noteRow.getView3dId();
                I3DImagingServices service = m_dr.get3DImaginServices();
                if (service != null) 
                    service.setRadiologyView(viewId);
            }
        }
    }
         
    /**
     * 
     * @return true if the Patient Record (DR) module is currently active
     */
    public boolean isMenuPanelCurrentlyInDR() {
        boolean isInDR = false;
        if (m_curModule != null) {
            if (m_curModule.equals("record"))
                isInDR = true;
        }
        return isInDR;
    }
    
    /**
     * Patient has changed.
     * 
     * @param patient the new patient
     */
    @Override
    public void patientChanged(CPatient patient) {
        // Selections and thumbnails belong to the previous patient and must not survive the
        // switch.
        m_selectedImages.clear();
        m_MiniImageCache.clear();
        
        // Get 3D images
        if (patient != null) {
            patient.getPersonID();
            LinkedList<ImageInfo> infos = (LinkedList<ImageInfo>)
                    m_dr.getDRImaginServices().getImageInfos(patient);
            LinkedList<CImage> cimages = RadiologyTools.createCImageList(infos);
            m_imageList.initImgLists(cimages);
        } else
            m_imageList.initImgLists(null);
        
        // Studies are always reloaded, even with no patient, and the 2D study selection is
        // cleared.
        m_allStudies = m_dr.getImaginServices().getStudies();
        m_selectedStudy = null;
        
        if (m_tableModel != null)
            m_tableModel.setImagesAndStudies(m_imageList.getAllImages(), m_allStudies);
    }

    /**
     * User has changed.
     * 
     * @param user the new user
     */
    @Override
    public void userChanged(CUser user) {
    }

    /**
     * A dental unit has been connected.
     * 
     * @param unit the connected unit
     */
    @Override
    public void dentalUnitConnected(Unit unit) {
    }

    /**
     * The user selected a different module.
     * 
     * @param moduleName the new module, "record" for patient record, "xray" for
     * 2D imaging, "img3d" for 3D imaging.
     */
    @Override
    public void moduleChanged(String moduleName) {
        try {
            // Must run before m_curModule is reassigned: updateUIStates saves the case history
            // state under the module being left, which it reads from m_curModule.
            updateUIStates(moduleName);

            // From here on getCurrentMenu and getCurrentView resolve against the new module, so
            // imageSelectionChanged below adjusts the new module's menu.
            m_curModule = moduleName;
            LinkedList<CImage> selImageList = m_selectedImages.get(moduleName);
            if (selImageList == null)
                selImageList = new LinkedList<>();
            m_model.setImageSelection(selImageList);

            imageSelectionChanged();

            ConfigurableRootPane caseHist = null;
            ConfigurableRootPane menu = null;
            boolean isDR = true;
            IRadiologyView view = null;

            if (moduleName.equals("record")) {
                caseHist = m_panes.get(RadiologyController.ROOT_PANE_DR_CASE_HISTORY);
                menu = m_panes.get(RadiologyController.ROOT_PANE_DR_MENU);
                isDR = true;
            } else if (moduleName.equals("xray")) {
                caseHist = m_panes.get(RadiologyController.ROOT_PANE_2D_CASE_HISTORY);
                menu = m_panes.get(RadiologyController.ROOT_PANE_2D_MENU);
                isDR = false;
                view = m_views.get(RadiologyController.VIEW_2D);
            } else if (moduleName.equals("img3d")) {
                caseHist = m_panes.get(RadiologyController.ROOT_PANE_3D_CASE_HISTORY);
                menu = m_panes.get(RadiologyController.ROOT_PANE_3D_MENU);
                isDR = false;
                view = m_views.get(RadiologyController.VIEW_3D);
            }

            if (view != null) {
                // Set up table columns appropriate to the view
                RadiologyTableModel.ModelProperties props = view.getTableProperties();
                m_tableModel.setModelProperties(props);
            }

            if (caseHist != null) {
                // Set the current case history/findings panel to either root pane
                JComponent comp = m_caseHistory.getPanel();
                caseHist.setComponent(comp);
            }

            if (menu != null) {
                // Setup menu panel
                if (isDR) {
                    // In the record module the menu pane is fixed at the record menu width and 450
                    // pixels high.
                    Dimension d = new Dimension(DentalRecord.m_MW, 450);
                    menu.setSize(d);
                    menu.setMinimumSize(d);
                    menu.setPreferredSize(d);
                    menu.setMaximumSize(d);
                    m_menuPanel.deactivateAllMenus();
                    m_menuPanel.setTopPanelVisible(true);
                    menu.removeAllComponents();
                    menu.setComponent(m_menuPanel);
                } else {
                    // Imaging menus are 100 pixels narrower and may grow vertically; the
                    // radiological menu is opened before the scroll pane is installed.
                    final int MENU_WIDTH = DentalRecord.m_MW - 100;
                    menu.setMinimumSize(new Dimension(MENU_WIDTH, 150));
                    menu.setPreferredSize(new Dimension(MENU_WIDTH, 450));
                    menu.setMaximumSize(new Dimension(MENU_WIDTH, 9999));
                    openRadiologicalMenu();
                    m_menuPanel.setTopPanelVisible(false);
                    menu.removeAllComponents();
                    menu.setComponent(m_menuPanel.getMenuScroll());
                }
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("RadiologyController: moduleChanged: ", e);
            RxLogWriter.writeAllStackTraces();
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the menu of the current module.
     * @return a ConfigurableRootPane instance
     */
    private ConfigurableRootPane getCurrentMenu() {
        return getMenu(m_curModule);
    }
    
    /**
     * Returns the menu of the specified module, or NULL if not encountered.
     * @param moduleName
     * @return a ConfigurableRootPane instance
     */
    private ConfigurableRootPane getMenu(String moduleName) {
        
        if (moduleName == null) 
            return null;
        
        if (moduleName.equals("xray")) {
            return m_panes.get(RadiologyController.ROOT_PANE_2D_MENU);
        } else if (moduleName.equals("img3d")) {
            return m_panes.get(RadiologyController.ROOT_PANE_3D_MENU);
        } else if (moduleName.equals("record")) {
            return m_panes.get(RadiologyController.ROOT_PANE_DR_MENU);
        }
        
        return null;
    }
    
    /**
     * Returns the view of the current module.
     * @return a IRadiologyView instance
     */
    private IRadiologyView getCurrentView() {
        return getView(m_curModule);
    }
    
    /**
     * Returns the view of the specified module, or NULL if not encountered.
     * @param moduleName
     * @return a IRadiologyView instance
     */
    private IRadiologyView getView(String moduleName) {
        if (moduleName == null) 
            return null;
        
        IRadiologyView view = null;
        if (moduleName.equals("xray")) {
            view = m_views.get(RadiologyController.VIEW_2D);
        } else if (moduleName.equals("img3d")) {
            view = m_views.get(RadiologyController.VIEW_3D);
        } 
        return view;
    }
    
    /**
     * Returns the study having the specified ID.
     * @param id
     * @return a CStudy instance, or NULL if not found
     */
    private CStudy getStudy(int id) {
        if (m_allStudies == null) 
            return null;
        
        CStudy retVal = null;
        for (CStudy study : m_allStudies) {
            if (study.getStudyID() == id) {
                retVal = study;
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * The image selection has changed.
     */
    private void imageSelectionChanged() {
        ConfigurableRootPane menu = getCurrentMenu();
        if (menu == null) return;
        
        if (m_curModule != null && (m_curModule.equals("xray") || m_curModule.equals("img3d"))) {
            if (m_model != null) {
                LinkedList<CImage> images = m_model.getImageSelection();
                boolean singleImgSelected = RadiologyTools.containSingleImageOrStack(images);
                // The menu stays visible in imaging modules only when exactly one image or stack
                // is chosen, or a 2D study is selected; any other selection, including an empty
                // one, hides it.
                if (singleImgSelected || isStudySelected())
                    adjustVisibility(menu, true);
                else
                    adjustVisibility(menu, false);
                
                updateSelectedImgsToTable(images);
            }
        } else {
            // The record module (or any other name) always shows its menu regardless of selection.
            adjustVisibility(menu, true);
        }
    }
    
    /**
     * Updates a list of images model, to table.
     * @param images 
     */
    private void updateSelectedImgsToTable(LinkedList<CImage> images) {
        LinkedList<ImageInfo> imgInfos = ImageTools.extractImageInfosFromCImage(images);
        CStudy selectedStudy = null;
        // Study selection is passed to the table only in 2D; in 3D the stored study is ignored.
        if (m_curModule.equals("xray"))
            selectedStudy = m_selectedStudy;
        m_tableModel.setSelectedImages(imgInfos, selectedStudy);
    }
    
    /**
     * @return true if 2d imaging module and a study is selected
     */
    private boolean isStudySelected() {
        return m_curModule.equals("xray") && m_selectedStudy != null;
    }
    
    /**
     * Shows or hides the specified component on the event dispatch thread.
     * @param c the component
     * @param toVisible true to show, false to hide
     */
    private void adjustVisibility(JComponent c, boolean toVisible) {
        final JComponent _c = c;
        final boolean _toVisible = toVisible;
        // Visibility changes are queued on the event dispatch thread, so they take effect after
        // this method returns and in call order.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                _c.setVisible(_toVisible);
                _c.revalidate();
                _c.repaint();
            }
        });
    }
    
    /**
     * Sets the radiological findings related to the specified image to it and returns them.
     * @param cimage a CImage instance
     * @param addBullets true to prefix each note with a bullet
     * @return the findings, or NULL if none
     */
    public String updateFindingsToCImage(CImage cimage, boolean addBullets) {
        if (cimage == null) return null;
        final String BLACK_BULLET = "\u2022 ";
        final String notePrefix = addBullets ? BLACK_BULLET : "";
        int imageID = cimage.getImageID();
        // If the ID is negative, use the ID stored in the image attributes instead.
        if (imageID < 0) {
            ImageAttrib attr = cimage.getAttrib(CImage.AT_SOURCE_IMAGE_ID);
            if (attr != null)
                imageID = attr.getIntValue();
        }
        String statement = null;
        if (imageID > 0) {
            LinkedList<ADentalNote> allNotes = m_dr.getDentalNotesMgr().getDentalNotes();
            if (cimage.isSmartPanImage()) {
                // Smart pan images gather findings from every image sharing the stack UID in
                // attribute 171, not just this one.
                String uid = cimage.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
                LinkedList<CImage> imgStack = getImagesForStack(uid);
                if (imgStack != null) {
                    statement = RadiologyTools.createStatementForStack(allNotes, imgStack, 
                        m_dr.getClinicalContent(), notePrefix);
                }
            } else {
                statement = RadiologyTools.createStatementForImage(allNotes, 
                        imageID, m_dr.getClinicalContent(), notePrefix);
            }
            cimage.setRadiologicalFindings(statement);
        } else {
            // The image's findings are left unchanged on this path and null is returned.
            RxLogWriter.writeLogMsg("RadiologyController: internal error: cannot " +
                "update radiological findings to image where id <= 0!");
        }
        return statement;
    }
    
    /**
     * Returns the parsed & indexed images for the specified stack.
     * @param stackUID
     * @return a list of CImage instances
     */
    private LinkedList<CImage> getImagesForStack(String stackUID) {
        // Returns null only for a null UID; an unknown UID yields an empty list.
        if (stackUID == null) {
            System.out.println("RadiologyController: getImagesForStack: Internal Error: null stack UID");
            return null;
        }
        LinkedList<CImage> allImgs = m_imageList.getAllImages();
        LinkedList<CImage> stacked = new LinkedList<>();
        String uid;
        for (CImage cimage : allImgs) {
            uid = cimage.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
            if (uid != null && uid.equals(stackUID))
                stacked.add(cimage);
        }
        return stacked;
    }
    
    /**
     * Initializes the default states.
     */
    private void initUIStates() {
        // When coming in, set initial state of the split pane so that we get
        // it right when user first selects this
        CaseHistoryMemento drDefaultState = m_caseHistory.getUIState();
        // The record default is taken from the panel as it is now; the imaging modules start from
        // a fresh memento.
        m_caseHistStates.put(ROOT_PANE_DR_CASE_HISTORY, drDefaultState);
                
        CaseHistoryMemento xrayDef = new CaseHistoryMemento(true);
        m_caseHistStates.put(ROOT_PANE_2D_CASE_HISTORY, xrayDef);
        
        CaseHistoryMemento mod3dDef = new CaseHistoryMemento(true);
        m_caseHistStates.put(ROOT_PANE_3D_CASE_HISTORY, mod3dDef);
    }
    
    /**
     * Called when user selects a different module.
     * @param newModule 
     */
    private void updateUIStates(String newModule) {
        // First save the current state
        CaseHistoryMemento state = m_caseHistory.getUIState();
        // Saving is keyed by the module being left; an unrecognised module name, including the
        // initial empty string, saves nothing.
        if (m_curModule.equals("record"))
            m_caseHistStates.put(ROOT_PANE_DR_CASE_HISTORY, state);
        else if (m_curModule.equals(("xray")))
            m_caseHistStates.put(ROOT_PANE_2D_CASE_HISTORY, state);
        else if (m_curModule.equals(("img3d")))
            m_caseHistStates.put(ROOT_PANE_3D_CASE_HISTORY, state);
        
        // Then load the new state
        CaseHistoryMemento newState = null;
        if (newModule.equals("record"))
            newState = m_caseHistStates.get(ROOT_PANE_DR_CASE_HISTORY);
        else if (newModule.equals(("xray")))
            newState = m_caseHistStates.get(ROOT_PANE_2D_CASE_HISTORY);
        else if (newModule.equals(("img3d")))
            newState = m_caseHistStates.get(ROOT_PANE_3D_CASE_HISTORY);
        
        // If the new module has no stored state the panel keeps whatever state it currently shows.
        if (newState != null)
            m_caseHistory.setUIState(newState);
    }
    
    /**
     * Activates the imaging menu (the root node of imaging).
     */
    private void openRadiologicalMenu() {
        try {
            ButtonDesc btn = m_dr.getClinicalContent().getButtonDescByNoteType(
                    NoteTypeType.RADIOLOGICAL_FINDING);
            if (btn != null) {
                NoteTypeType noteType = btn.getNoteType();
                SpecialButtonType specialType = btn.getButtonType();
                int prefixId = btn.getPrefix1();
                int prefixId2 = btn.getPrefix2();
                int menuid = btn.getMenuID();
                DentalMenuItem menuItem = m_dr.getClinicalContent().getMenu(menuid);
                int planid = 0;
                boolean inPlanTab = false;
                boolean highLevel = false;
                boolean progressMenu = true;
                boolean inScheduling = false;

                // Opens the menu as a progress menu outside plan and scheduling tabs, with plan ID
                // 0.
                ProgressMenuView pmv = m_menuPanel.activateMenu(noteType, specialType, prefixId, 
                        prefixId2, menuItem, planid, inPlanTab, highLevel, progressMenu, inScheduling, false);
                m_dr.getModel().setCurrentMenu(pmv);
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("RadiologyController: openRadiologicalMenu: ", e);
            e.printStackTrace();
        }
    }
    
    /**
     * Renders the mouth model as an image so that it can be added to our own
     * image list in DR.
     * 
     * @return a CDecodedImage instance, or NULL on failure
     */
    public CDecodedImage getMouthAsImage() {
        if (m_dr == null) return null;
        CDecodedImage cdImage = null;
        try {
            ToothGraphicsPanel toothGraphics = createToothGraphics(m_dr);
            Dimension panelD = toothGraphics.getSize();
            int width = panelD.width;
            int height = panelD.height;
            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = bi.createGraphics();
            
            // Invalidate the model so that all components repaint themselves, then dispose the graphics.
            m_model.invalidate();
            // And clear and repaint the dirty buffer
            toothGraphics.clearIBuffer();
            // paint() rather than paintComponent() so that child components drawn over the panel
            // are included.
            toothGraphics.paint(g2);    // Cannot use paintComponent(), paint() is needed for parent Z-ordered components to include
            g2.dispose();
            
            // Crop the image since the view is bigger than the drawing area.
            // The coordinates are hard coded: just keep the top.
            final int newHeight = 230;
            // Only the top 230 rows of the 293 pixel high panel are kept, so the result is 606 by
            // 230.
            BufferedImage cropped = bi.getSubimage(0, 0, width, newHeight);
            
            // At this point we have mouth bitmap as ARGB. Create a CImage out of it.
            ImageInfo imageInfo = new ImageInfo();
            // Each mouth snapshot takes the next value below the previous one (-12345, -12346,
            // ...), and the counter is static so IDs stay distinct across the process;
            // updateFindingsToCImage treats a negative ID as pseudo and looks in attribute 8 for a
            // real one.
            imageInfo.setImageID(m_pseudoImageId--); // Make it negative so that will not clash with real IDs
            imageInfo.setImageType(4);
            imageInfo.setImageDate(RxTimeTools.getDateInt());
            imageInfo.setImageTime(RxTimeTools.getTimeInt());
            CImage cimage = new CImage(imageInfo, null);
            cdImage = new CDecodedImage(cimage);
            cdImage.setImage(cropped, false);
        } catch (Exception e) {
            e.printStackTrace();
            RxLogWriter.writeLogMsg("RadiologyController: getMouthAsImage: ", e);
        }
        
        return cdImage;
    }
    
    /**
     * Creates the view and the panel merely for our own rendering use.
     * @param dr
     * @return a ToothGraphicsPanel instance
     */
    private ToothGraphicsPanel createToothGraphics(DentalRecord dr) {
        Mouth model = dr.getModel();
        View view = new View(model);
        ToothGraphicsPanel panel = new ToothGraphicsPanel(dr, view, model);
        // Shifts drawing up 60 pixels so the mouth fits inside the cropped top area.
        panel.setDrawOffsetY(-60);
        panel.showToolTipImages(false);
        
        // This is the current preferred size of the panel. If you modify something,
        // re-evaluate the proper size of the panel and update here if changed
        final int width = 606;
        final int height = 293;
        LayoutTools.setComponentSize(panel, width, height);
        
        return panel;
    }
    
    /**
     * Rebuilds the small thumbnail cache from the images of the given context.
     * @param imgContext a ImgContext instance holding the images
     */
    public void updateThumbnails(ImgContext imgContext) {
        ArrayList<CDecodedImage> imgList = new ArrayList<>();
        if (imgContext != null)
            imgList = imgContext.getImages();
        if (imgList == null)
            imgList = new ArrayList<>();
        
        // The cache is rebuilt from scratch; a null context leaves it empty.
        m_MiniImageCache.clear();
        for (CDecodedImage cimage : imgList) {
            try {
                // Creating new image can be done here at cheap to save time elsewhere
                final int rowHeight = 18;
                BufferedImage bi = new BufferedImage(rowHeight, rowHeight, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = bi.createGraphics();
                BufferedImage source = cimage.getImageThumbnail();

                // Do we have a thumbnail available?
                if (source == null) {
                    // No, we don't. Use the "big image".
                    source = cimage.getDisplayImage(true);
                }

                if (source != null) {

                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                    // Draw a possibly scaled version of the image. Keep the aspect ratio,
                    // find the longest side, and scale accordingly.
                    final int sourceWidth = source.getWidth();
                    final int sourceHeight = source.getHeight();
                    int destWidth = rowHeight;
                    int destHeight = rowHeight;
                    int xoff = 0;
                    int yoff = 0;
                    // Fits the longer side to 18 pixels and centres the shorter; e.g. a 400 by 200
                    // source gives height (200/400)*18 = 9 and yoff (18-9)/2 = 4. Square sources
                    // fill the whole 18 by 18.
                    if (sourceWidth > sourceHeight) {
                        // Horizontal image
                        destHeight = (int) (((double) sourceHeight / sourceWidth) * rowHeight);
                        yoff = (rowHeight - destHeight) / 2; // Center by Y
                    }
                    if (sourceHeight > sourceWidth) {
                        // Vertical image
                        destWidth = (int) (((double) sourceWidth / sourceHeight) * rowHeight);
                        xoff = (rowHeight - destWidth) / 2; // Center by X
                    }

                    g2.drawImage(source, xoff, yoff, destWidth, destHeight, null);

                    // Now draw a rounded border around the image
                    g2.setComposite(AlphaComposite.DstAtop);
                    g2.setColor(new Color(255, 255, 255, 1));
                    g2.fillRect(rowHeight - 2, rowHeight - 2, 3, 3);
                    g2.setStroke(new BasicStroke(2));

                    // Drawn one pixel outside the origin with a 2 pixel stroke, so only the inner
                    // half of the stroke shows along the edges.
                    g2.drawRoundRect(-1, -1, rowHeight, rowHeight, 6, 6);

                    g2.dispose();

                    // Cache the icon so that it will always be available when painting
                    m_MiniImageCache.put(new Integer(cimage.getImageID()), bi);
                }

            } catch (Exception e) {
                RxLogWriter.writeLogMsg("RadiologyController: failed to update thumbnail");
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns the cached thumbnail of the specified image.
     * @param imageId the image ID
     * @return the thumbnail, or NULL if not cached
     */
    public BufferedImage getThumbnail(int imageId) {
        return m_MiniImageCache.get(imageId);
    }
}
