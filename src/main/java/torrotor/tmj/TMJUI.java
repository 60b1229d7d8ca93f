package torrotor.tmj;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.CubeDividerDlg;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.PanActionController;
import torrotor.panoramic.SliceController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.Levels3dDlg;
import torrotor.ui.OverlayList;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptionsGroup;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;

import vallanix.tools.LoginDialog;

import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Registers itself as a mode listener on its own controller in createGUI; module and image events
 * reach it through moduleChangePerformed and imageChangePerformed.
 */
public class TMJUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener {
    /**
     * Becomes true only on image event 8. Until then resetView and setView re-enable regeneration
     * with false, and setSizes still calls revalidate.
     */
    private boolean m_InitDone = false;
    /**
     * Holds one item per multiple of m_PixelSize, followed by a blank last item. The selected
     * index plus one is the thickness passed to the controllers.
     */
    private JComboBox m_ComboResample;	
    /**
     * Code that changes the combo selection itself detaches this action first and re-attaches it
     * afterwards, so the change does not come back in as a user choice.
     */
    private Action m_ResamplingAction;
    /**
     * Starting pixel size used for the first combo fill. setImageVisible replaces it with the
     * image's pixel size, and only a differing value causes the items to be rebuilt.
     */
    private double m_PixelSize = 0.16;
    private TMJActionController m_Controller; 
    
    /**
     * Horizontal split: m_LeftCrossPanel (PAR over CR) on the left and m_RightCrossPanel (PAL over
     * CL) on the right.
     */
    JSplitPane m_LeftPanel;
    /**
     * Vertical split of the axial scroll panel over the renderer holder. It is created only when a
     * renderer panel exists and stays null otherwise, which is why its uses are guarded by
     * m_RendererPanel or m_RightPanel null checks.
     */
    JSplitPane m_RightPanel;
    private JSplitPane m_LeftCrossPanel;
    private JSplitPane m_RightCrossPanel;
    private AxialTMJSlicePanel m_PanelA;
    private AxialScrollPanelTMJ m_PanelAS;
    SectionalScrollPanel m_PanelSSPAL;
    SectionalScrollPanel m_PanelSSL;
    SectionalScrollPanel m_PanelSSPAR;
    SectionalScrollPanel m_PanelSSR;
    private JPanel m_PanelR;
    /**
     * These five listeners are created in createGUI but attached in setSizes, after that method
     * has applied the first divider positions.
     */
    private PropertyChangeListener m_RightPanelListener;
    private PropertyChangeListener m_LeftPanelListener;
    private PropertyChangeListener m_CenterPanelListener;
    private PropertyChangeListener m_LeftCrossPanelListener;
    private PropertyChangeListener m_RightCrossPanelListener;
    
    /**
     * Min values are always 1. Max values are computed in setDividerLocations from the center pane
     * size. Prev values keep the divider spots saved before a maximize so that mode 46 or
     * onShowRenderer can return to them.
     */
    int m_MinLeftLocation; 
    int m_MaxLeftLocation; 
    int m_MinRightLocation; 
    int m_MaxRightLocation; 
    private int m_MinLeftCrossLocation; 
    private int m_MaxLeftCrossLocation;
    private int m_MinRightCrossLocation;
    private int m_MaxRightCrossLocation;
    private int m_PrevLeftLocation;
    int m_PrevRightLocation;
    private int m_PrevLeftCrossLocation;
    private int m_PrevRightCrossLocation;

    /**
     * Filled by createButtonPanel with four buttons per row and placed at the bottom of the adjust
     * section.
     */
    private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(1);
    /**
     * Its lock mode is saved as view attribute 26, and it concludes its edit when the module
     * changes.
     */
    private TMJPAEditor m_TMJEditor;
    private CubeDividerDlg m_CubeDividerDlg;
    /**
     * Created in createButtonPanel from local setting 49, with 0xff when that setting is absent;
     * mode event 47 writes its values back to setting 49.
     */
    private ShowHideSettingTMJDlg m_ShowHideDlg;
    private JPanel m_BufferPanelLeft;
    private JPanel m_BufferPanelRight;
    
    /**
     * Each collapsible section pairs a content panel with a header panel. The header's component
     * at index 3 is handed to m_PanelFiFo as the section's label.
     */
    JPanel m_AdjustPanel;
    private JPanel m_AdjustLabelPanel;
    JPanel m_TMJPanel;
    private JPanel m_TMJLabelPanel;
    JPanel m_RendPanel;
    private JPanel m_RendLabelPanel;
    JPanel m_AnnotationPanel;
    private JPanel m_AnnotationLabelPanel;
    private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    /**
     * Right-hand column holding the collapsible sections, capped at 100 pixels wide.
     */
    JPanel controlPanel;

    /**
     * The order matters: the controller must exist before createGUI, because every panel built
     * there takes it. m_PanelFiFo must exist before createGUI too, because that method registers
     * the sections with it.
     */
    public TMJUI(JFrame owner, VoxelCube cube, CubeOrientation orient, boolean enableRenderer, AbstractRenderingPanel rendererPanel, Img3DModule img3DModule, ImageController imageController, SliceControllerTMJ sliceCtrl, PlanController planController) {
        super(owner, cube, orient, enableRenderer, rendererPanel, img3DModule, imageController);
        // The controller receives the same "T" key that getUIKey returns, and the renderer and
        // module events compare against that key.
        m_Controller = new TMJActionController(sliceCtrl, m_ImageController, planController, m_VoxelCube, m_Orientation, "T");
        m_PanelFiFo = new PanelFiFo();
        createGUI();
    }

    @Override
    public String getUIKey() {
        // This key tags non-panel view attributes, names the stored cube view ":T", and decides in
        // moduleChangePerformed whether this view is the one being selected.
        return "T";
    }
    
    @Override
    public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer) {
    // Builds the list in a fixed order: data range, sharpen, lock mode, then renderer values, then
    // each PA side that exists, then the per-panel overrides from getViewSubAttributes. The
    // numeric arguments are the attribute ids handed to createViewAttrib.
    LinkedList<ViewAttrib> attributes = new LinkedList<>();

    // Data range
    ViewAttrib viewAttr;
    viewAttr = createViewAttrib(viewId, 2, getUIKey(), m_Controller.getDataRangeMin());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 3, getUIKey(), m_Controller.getDataRangeMax());
    attributes.add(viewAttr);
    // Sharpen is written only when nonzero. On restore, setView treats a missing sharpen attribute
    // as 0, so leaving it out loses nothing.
    if (m_ImageController.getSharpen() != 0) {
        viewAttr = createViewAttrib(viewId, 22, getUIKey(), m_ImageController.getSharpen());
        attributes.add(viewAttr);

    }
    // Stored as 1 or 0; setView treats only the value 1 as locked.
    viewAttr = createViewAttrib(viewId, 26, getUIKey(), m_TMJEditor.getLockMode() ? 1 : 0);
    attributes.add(viewAttr);

    // Renderer
    if (includeRenderer && m_RendererPanel != null) {
        // Brightness & Contrast
        viewAttr = createViewAttrib(viewId, 13, getUIKey(), m_ImageController.getRendBrightness());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 14, getUIKey(), m_ImageController.getRendContrast());
        attributes.add(viewAttr);
        // Threshold & Transparency
        viewAttr = createViewAttrib(viewId, 12, getUIKey(), m_ImageController.getRendThreshold());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 11, getUIKey(), m_ImageController.getRendTransparency());
        attributes.add(viewAttr);

        // Renderer Mode
        viewAttr = createViewAttrib(viewId, 27, getUIKey(), m_ImageController.getRendMode());
        attributes.add(viewAttr);

        // Rotation Scale Cut Translation
        viewAttr = createViewAttrib(viewId, 15, getUIKey(), m_ImageController.getRendRotation());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 16, getUIKey(), m_ImageController.getRendTilt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 17, getUIKey(), m_ImageController.getRendScale());
        attributes.add(viewAttr);
        double rendCut = m_ImageController.getRendCut();
        viewAttr = createViewAttrib(viewId, 18, getUIKey(), rendCut);
        attributes.add(viewAttr);
        Vector3d translation = m_ImageController.getRendTranslation();
        // The translation components are tagged with module key "CC" instead of the UI key, and
        // setView reads them back without naming a module key.
        viewAttr = createViewAttrib(viewId, 19, "CC", translation.x);
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 20, "CC", translation.y);
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 21, "CC", translation.z);
        attributes.add(viewAttr);
    }

    // TMJ panoramic views
    double[] paEndPnts;
    String tmjLine;

    // A null end-point array means no right PA line has been drawn yet. In that case neither the
    // PAR nor the CR attributes are written, and setView's type 6 branch then skips the right
    // side.
    paEndPnts = m_Controller.getPAEndPoints("PAR");
    if (paEndPnts != null) {
    	SliceController.Grid paGrid = m_Controller.getPanelGrid("PAR");
        SliceController.Grid secGrid = m_Controller.getPanelGrid("CR");
        // Joins the four formatted end-point values with colons, so {a, b, c, d} becomes
        // "a:b:c:d". setView splits on ":" and parses indexes 0 to 3 back into setNewPA.
        tmjLine = m_DecimalFormat.format(paEndPnts[0]) + ":" + m_DecimalFormat.format(paEndPnts[1]) + ":" +
                  m_DecimalFormat.format(paEndPnts[2]) + ":" + m_DecimalFormat.format(paEndPnts[3]);
        viewAttr = createViewAttrib(viewId, 10, "PAR", tmjLine);
        attributes.add(viewAttr);

        // Formatting and re-parsing trims the value to the precision of m_DecimalFormat, so the
        // stored number matches what the formatter shows.
        viewAttr = createViewAttrib(viewId, 4, "PAR", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionThickness("PAR"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "PAR", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionDistance("PAR"))).doubleValue());
        attributes.add(viewAttr);
        // The section index for PAR comes from getCurrentRightPASection, and the one for CR below
        // from getCurrentRightSection. setView restores both as sectional slices.
        viewAttr = createViewAttrib(viewId, 8, "PAR", m_Controller.getCurrentRightPASection());
        attributes.add(viewAttr);
        // Panel and row counts are stored separately; setView divides panelCnt by rowCnt to get
        // the per-row count given to setGridSize.
        viewAttr = createViewAttrib(viewId, 6, "PAR", paGrid.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 7, "PAR", paGrid.getRowCnt());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId, 9, "CR", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionWidth("CR"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 4, "CR", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionThickness("CR"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "CR", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionDistance("CR"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 8, "CR", m_Controller.getCurrentRightSection());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 6, "CR", secGrid.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 7, "CR", secGrid.getRowCnt());
        attributes.add(viewAttr);
    }

    // Mirror of the right-side block for PAL and CL, using the left section getters.
    paEndPnts = m_Controller.getPAEndPoints("PAL");
    if (paEndPnts != null) {
    	SliceController.Grid paGrid = m_Controller.getPanelGrid("PAL");
        SliceController.Grid secGrid = m_Controller.getPanelGrid("CL");
        tmjLine = m_DecimalFormat.format(paEndPnts[0]) + ":" + m_DecimalFormat.format(paEndPnts[1]) + ":" +
                  m_DecimalFormat.format(paEndPnts[2]) + ":" + m_DecimalFormat.format(paEndPnts[3]);
        viewAttr = createViewAttrib(viewId, 10, "PAL", tmjLine);
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId, 4, "PAL", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionThickness("PAL"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "PAL", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionDistance("PAL"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 8, "PAL", m_Controller.getCurrentLeftPASection());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 6, "PAL", paGrid.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 7, "PAL", paGrid.getRowCnt());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId, 9, "CL", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionWidth("CL"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 4, "CL", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionThickness("CL"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "CL", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionDistance("CL"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 8, "CL", m_Controller.getCurrentLeftSection());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 6, "CL", secGrid.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 7, "CL", secGrid.getRowCnt());
        attributes.add(viewAttr);
    }

    // The per-panel overrides go last, after the global values they are measured against.
    attributes.addAll(getViewSubAttributes(viewId));

    return attributes;
    }

    /**
     * Inverse of getViewSubAttributes. For each slice view option id it reads every attribute with
     * that id and subtracts 1000 from the stored view position to get the sub-panel position, so
     * position 1003 becomes panel 3. The value is set under the attribute's own module key.
     */
    private void setViewSubAttributes(CView3d cview) {
    ArrayList<ViewAttrib> viewAttrList;
    String moduleKey;
    double subVal;
    int subPos;

        int[] ViewAttrList = AbstractSlicePanel.SLICEVIEWOPTS;
    for (int attrId:ViewAttrList) // slice view options
    {
        viewAttrList = cview.getViewAttributeList(attrId);
        for (ViewAttrib att:viewAttrList) {
            moduleKey = att.getModuleKey();
            subVal = att.getDoubleValue();
            subPos = att.getViewPosition() - 1000;
            m_Controller.setSliceImageOptions(subPos, attrId, subVal, moduleKey);
        }
    }
    // All five module keys are notified whether or not any override was found, so every panel
    // picks up the restored options.
    m_Controller.fireSliceSubChange("TA");
    m_Controller.fireSliceSubChange("PAR");
    m_Controller.fireSliceSubChange("PAL");
    m_Controller.fireSliceSubChange("CR");
    m_Controller.fireSliceSubChange("CL");
    }


    /**
     * For each module key, collects the slice view options of each visible sub-panel that differ
     * from that key's common value. Both values are rounded through m_DecimalFormat before they
     * are compared.
     */
    private LinkedList<ViewAttrib> getViewSubAttributes(int viewId) {
    LinkedList<ViewAttrib> attributes = new LinkedList<>();
    ViewAttrib viewAttr;
    ArrayList<Integer> panelIds;
    Double subVal, globalVal;
    String moduleKey;

        int[] ViewAttrList = AbstractSlicePanel.SLICEVIEWOPTS;
    String[] ModuleKeys = {"PAR", "PAL", "TA", "CR", "CL"};
    
    for (String ModuleKey:ModuleKeys)
    {
        moduleKey = ModuleKey;
        panelIds = new ArrayList<>();
        // Each key takes its visible panel ids from its own scroll panel; "TA" uses the axial
        // scroll panel.
        if (moduleKey.equals("TA")) {
            panelIds = m_PanelAS.getVisiblePanelIds();
        } else if (moduleKey.equals("PAR")) {
            panelIds = m_PanelSSPAR.getVisiblePanelIds();
        } else if (moduleKey.equals("PAL")) {
            panelIds = m_PanelSSPAL.getVisiblePanelIds();
        } else if (moduleKey.equals("CL")) {
            panelIds = m_PanelSSL.getVisiblePanelIds();
        } else if (moduleKey.equals("CR")) {
            panelIds = m_PanelSSR.getVisiblePanelIds();
        }

        for (int attrId:ViewAttrList) // slice view options
        {
            // get global
            globalVal = m_Controller.getSliceImageOptions(SliceViewOptionsGroup.COMMON_ID, attrId, moduleKey);
        
            // get subpanel values
            for (int subPos:panelIds) {
                subVal = m_Controller.getSliceImageOptions(subPos, attrId, moduleKey);
                if (subVal != null) {
                    double subval = Double.valueOf(m_DecimalFormat.format(subVal));
                    double globalval = globalVal == null ? 0.0 : Double.valueOf(m_DecimalFormat.format(globalVal));
                    // save if different from global
                    if ((globalVal == null) || (subval != globalval)) {
                        // The 1000 offset keeps sub-panel positions apart in the view position
                        // field, and setViewSubAttributes removes it again.
                        viewAttr = createViewAttrib(viewId, attrId, moduleKey, subval, subPos + 1000);
                        attributes.add(viewAttr);
                    }
                }
            }
        }
    }
    return attributes;
    }


    /**
     * Layout order: left buffer, center split, right buffer, control column. The center split
     * holds the four sectional panels on the left and the axial view, with the renderer when one
     * exists, on the right. The sections, sliders and defaults are set up after the panes exist
     * because their callbacks touch them.
     */
    private void createGUI() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        this.m_Controller.addModeChangeListener(this);

        //split pane left
        m_PanelSSPAL = new SectionalScrollPanel(m_VoxelCube, m_Orientation, this, this.m_Controller, "PAL");
        m_PanelSSL = new SectionalScrollPanel(m_VoxelCube, m_Orientation, this, this.m_Controller, "CL");

        m_PanelSSPAR = new SectionalScrollPanel(m_VoxelCube, m_Orientation, this, this.m_Controller, "PAR");
        m_PanelSSR = new SectionalScrollPanel(m_VoxelCube, m_Orientation, this, this.m_Controller, "CR");
        // PAL sits over CL. A zero minimum size on each child lets the divider travel to either
        // end, which the maximize actions rely on when they set locations 1 or the computed
        // maximum.
        m_RightCrossPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_PanelSSPAL, m_PanelSSL);
        m_RightCrossPanel.getLeftComponent().setMaximumSize(new Dimension(0, 0));
        m_RightCrossPanel.getLeftComponent().setMinimumSize(new Dimension(0, 0));
        m_RightCrossPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
        m_RightCrossPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));
        m_RightCrossPanel.setOneTouchExpandable(true);
        m_RightCrossPanel.setDividerSize(m_DividerSize);

        // PAR sits over CR, with the same zero sizes so that either half can be collapsed.
        m_LeftCrossPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_PanelSSPAR, m_PanelSSR);
        m_LeftCrossPanel.getLeftComponent().setMaximumSize(new Dimension(0, 0));
        m_LeftCrossPanel.getLeftComponent().setMinimumSize(new Dimension(0, 0));
        m_LeftCrossPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
        m_LeftCrossPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));
        m_LeftCrossPanel.setOneTouchExpandable(true);
        m_LeftCrossPanel.setDividerSize(m_DividerSize);
        // The PAR/CR column sits left of the PAL/CL column; dragging to min shows only PAL/CL, and
        // dragging to max shows only PAR/CR.
        m_LeftPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_LeftCrossPanel, m_RightCrossPanel);
        m_LeftPanel.getLeftComponent().setMaximumSize(new Dimension(0, 0));
        m_LeftPanel.getLeftComponent().setMinimumSize(new Dimension(0, 0));
        m_LeftPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
        m_LeftPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));
        m_LeftPanel.setOneTouchExpandable(true);
        m_LeftPanel.setDividerSize(m_DividerSize);
        //split pane axial
        m_PanelA = new AxialTMJSlicePanel(m_VoxelCube, m_Orientation, this, this.m_Controller, "TA", "", CubeOrientation.DIR_Z, CubeOrientation.AXIAL);
        m_PanelA.setBackground(Color.BLACK);
        m_PanelA.setAlignmentY(0f);

        this.m_Controller.addSliceChangeListener(m_PanelA);
        this.m_Controller.addModeChangeListener(m_PanelA);
        this.m_Controller.addAnnotationChangeListener(m_PanelA);

        // Wraps m_PanelA and also listens for slice changes, since getSlice(DIR_Z) reads the
        // current slice from it.
        m_PanelAS = new AxialScrollPanelTMJ(this.m_Controller, this, "TA", m_PanelA);
        this.m_Controller.addSliceChangeListener(m_PanelAS);
        
        if (m_RendereringEnabled) {
                try {
                // If the Java3D class cannot be loaded, the Throwable is logged and the renderer
                // is not registered as a listener, but the layout below is still built with the
                // renderer panel if it is non-null.
                Class.forName("javax.media.j3d.Canvas3D");   // to test if Java3D is installed
                    this.m_Controller.addSliceChangeListener(m_RendererPanel);
                    this.m_Controller.addModeChangeListener(m_RendererPanel);
                    this.m_Controller.addAnnotationChangeListener(m_RendererPanel);
                    m_ImageController.addImageChangeListener(m_RendererPanel);
                } catch (Throwable t){ // catch-all
                    System.out.println("Java3D Init Error");
                    t.printStackTrace(System.out);
                }
            }
            
        // With a renderer, the right side becomes the axial-over-renderer split and gets the
        // restore and maximize actions. Without one, the axial scroll panel goes straight into the
        // center split and m_RightPanel stays null.
        if (m_RendererPanel != null) {
            m_ActionRestore = new TMJUIClosure(this);

            m_ActionMaxR = new TMJUIClosure2(this);

        // m_PanelR is only a holder; moduleChangePerformed adds the shared renderer when this view
        // is selected and removes it when another view is.
        m_PanelR = createRendPanel(false);

            m_RightPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_PanelAS, m_PanelR);
            m_RightPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
            m_RightPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));
            m_RightPanel.getLeftComponent().setMaximumSize(new Dimension(0, 0));
            m_RightPanel.getLeftComponent().setMinimumSize(new Dimension(0, 0));
            m_RightPanel.setOneTouchExpandable(true);
            m_RightPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            m_RightPanel.setDividerSize(m_DividerSize);
            m_CenterPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_LeftPanel, m_RightPanel);
            m_RightPanelListener = new TMJUIClosure3(this);
        } else {
            m_CenterPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_LeftPanel, m_PanelAS);
        }
        
        m_LeftCrossPanelListener = new TMJUIClosure4(this);

        m_RightCrossPanelListener = new TMJUIClosure5(this);

        m_LeftPanelListener = new TMJUIClosure6(this);

        m_CenterPanelListener = new TMJUIClosure7(this);

        m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_CenterPanel.setOneTouchExpandable(true);
        m_CenterPanel.setDividerSize(m_DividerSize);
        
        // spaces at left and right of window
        m_BufferPanelLeft = PanelFactory.createEmptyPanel(0); 
        m_BufferPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_BufferPanelRight = PanelFactory.createEmptyPanel(0); 
        m_BufferPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        // add panels to main window
        add(m_BufferPanelLeft);
        add(m_CenterPanel);
        add(m_BufferPanelRight);
        
        controlPanel = PanelFactory.createEmptyPanel(1);
        controlPanel.setMaximumSize(new Dimension(100, 9999));
        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        Border inner = new  RoundedBorder(10, 1.5f, new Color(90, 117, 188));
        Border outer = BorderFactory.createEmptyBorder(0, 4, 0, 3);
        controlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
        controlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        add(controlPanel);
       
        // Sums the collapsed height of the sections: 36 per header section, plus 136 for the
        // overlay list. With a renderer that is 4 × 36 + 136 = 280; without one, 3 × 36 = 108.
        int closedSum = 0;
        
        // Display settings
        m_AdjustPanel = createAdjustPanel(); 
        m_AdjustLabelPanel = getLabelPanel(ResImg3D.L_ADJUST, true);
        m_AdjustLabelPanel.addMouseListener(new TMJUIClosure8(this));
        // Section indexes 0 to 4 (adjust, annotations, TMJ, 3D, overlays) are the numbers used by
        // closeAllPanels, openDefaultPanels and onShowRenderer. The cast relies on getLabelPanel
        // putting a JLabel at component index 3.
        m_PanelFiFo.addElement(0, m_AdjustPanel, (JLabel) m_AdjustLabelPanel.getComponent(3));
        controlPanel.add(m_AdjustLabelPanel);
        controlPanel.add(Box.createVerticalStrut(8));
        controlPanel.add(m_AdjustPanel);
        controlPanel.add(Box.createVerticalStrut(10));
        closedSum += 36;
        
        // Annotations
        m_AnnotationPanel = createAnnotationPanel();
        m_AnnotationLabelPanel = getLabelPanel(ResImg.L_ANNOTATIONS, true);
        m_AnnotationLabelPanel.addMouseListener(new TMJUIClosure9(this));
        m_PanelFiFo.addElement(1, m_AnnotationPanel, (JLabel) m_AnnotationLabelPanel.getComponent(3));
        controlPanel.add(m_AnnotationLabelPanel);
        controlPanel.add(Box.createVerticalStrut(8));
        controlPanel.add(m_AnnotationPanel);
        controlPanel.add(Box.createVerticalStrut(10));
        closedSum += 36;
        
        // TMJ
        m_TMJEditor = new TMJPAEditor(this.m_Controller);
        this.m_Controller.addModeChangeListener(m_TMJEditor);
        m_TMJPanel = m_TMJEditor.getPanel();
        // Starts hidden; openDefaultPanels opens it once an image is shown.
        m_TMJPanel.setVisible(false);
        m_TMJLabelPanel = getLabelPanel(ResImg3D.L_TMJ, true);
        m_TMJLabelPanel.addMouseListener(new TMJUIClosure10(this));
        m_PanelFiFo.addElement(2, m_TMJPanel, (JLabel) m_TMJLabelPanel.getComponent(3));
        controlPanel.add(m_TMJLabelPanel);
        controlPanel.add(Box.createVerticalStrut(8));
        controlPanel.add(m_TMJPanel);
        controlPanel.add(Box.createVerticalStrut(10));
        closedSum += 36;
        
        if (m_RendererPanel != null) {
            m_RendLabelPanel = getLabelPanel(ResImg3D.L_3D, true);
            m_RendPanel = createRendCntlPanel(false);
            m_RendLabelPanel.addMouseListener(new TMJUIClosure11(this));
            m_RendPanel.setVisible(false);
            m_PanelFiFo.addElement(3, m_RendPanel, (JLabel) m_RendLabelPanel.getComponent(3));
            controlPanel.add(m_RendLabelPanel);
            controlPanel.add(Box.createVerticalStrut(8));
            controlPanel.add(m_RendPanel);
            controlPanel.add(Box.createVerticalStrut(10));
            closedSum += 36;
        }
        
        
        if (m_RendererPanel != null) {
            // The 3D controls and overlay list exist only with a renderer; the other code that
            // uses index 3 is on renderer-guarded paths.
            m_OverlayList = new OverlayList(this.m_Controller, m_Img3DModule);
            m_OverlayLabelPanel = getLabelPanel(ResImg3D.L_3D_OVERLAYS, true);
            m_OverlayLabelPanel.addMouseListener(new TMJUIClosure12(this));
            m_PanelFiFo.addElement(4, m_OverlayList, (JLabel) m_OverlayLabelPanel.getComponent(3));
            m_OverlayList.setVisible(true);
            controlPanel.add(m_OverlayLabelPanel);
            controlPanel.add(Box.createVerticalStrut(8));
            controlPanel.add(m_OverlayList);
            controlPanel.add(Box.createVerticalStrut(10));
            closedSum += 136;
        }

        // Tells the section manager how much height the section headers take when all are closed.
        m_PanelFiFo.setClosedSize(closedSum);

        m_WindowSliderChangeListener = new TMJUIClosure13(this);
        m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

        
        m_LevelSliderChangeListener = new TMJUIClosure14(this);
        m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

        m_SharpenSliderChangeListener = new TMJUIClosure15(this);
        m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
        
        // Slider values are the cube's window and level divided by 16, the same scaling
        // imageChangePerformed uses; a cube window of 4000 shows as 250.
        int window = VoxelCube.DEFAULT_WINDOW / 16;
        setWindow(window);
        int level = VoxelCube.DEFAULT_LEVEL / 16;
        setLevel(level);
        int sharpen = VoxelCube.DEFAULT_SHARPEN;
        setSharpen(sharpen);
        // The maximum section height is taken from the host module's height at construction time.
        m_PanelFiFo.setMaxSize(m_Img3DModule.m_VoxelCubeUI.getHeight());
        // Each insertion goes at index 0, so the final order is the annotations label, then the
        // text button, then the arrow button.
        m_ButtonList.add(0,m_DrawArrowButton); 
        m_ButtonList.add(0,m_DrawTextButton); 
        m_ButtonList.add(0, new String(ResImg.L_ANNOTATIONS)); 
    }




    @Override
    public void closeAllPanels() {
        // Closes the sections at indexes 0 to 3; the overlay list at index 4 is left as it is.
        m_PanelFiFo.close(0);
        m_PanelFiFo.close(1);
        m_PanelFiFo.close(2);
        m_PanelFiFo.close(3);
    }

    @Override
    public void openDefaultPanels() {
        // Opens the TMJ section, then the adjust section.
        m_PanelFiFo.open(2);
        m_PanelFiFo.open(0);
    }




    /** Init or reinitialize view directions */
    @Override
    public void resetView()    {
        // Regeneration is turned off first, so the many resets below do not each trigger a
        // rebuild. It is turned back on at the end only if image event 8 has already arrived.
        m_Controller.setGenerationState(false);
        m_Orientation.resetView();
        m_Orientation.cubeTurned();
        setDefaultLevels();

        // Index 3 means thickness 4 (index + 1). This selection is made while m_ResamplingAction
        // is attached, so an action event from it reaches the thickness setters.
        m_ComboResample.setSelectedIndex(3);


        // Renderer reset: drop the crop, reload the raw image if there is one, restore the default
        // renderer values, then refresh sliders, image and view operations in that order.
        if (m_RendererPanel != null) {
            m_RendererPanel.resetCropRawImage();

            CImage im = m_VoxelCube.getCImage();
            if (im != null) {
                m_RendererPanel.setImageToRenderer(im.getRawImage());
                im = null;
            }
            m_ImageController.setDefaultRendValues();
            updateRendSliderValues();
            m_RendererPanel.updateImage();
            m_RendererPanel.updateViewOperations();
        }
        resetRendererSwitchButtons();
        updateRendButtonStates();

        
        // After the controller's default view, lock mode is switched on. The grids return to two
        // PA panels in one row and four cross panels in two rows of two.
        m_Controller.setDefaultView();
        m_Controller.setTMJLockMode(true);

        m_PanelSSPAR.setGridSize(2, 1);
        m_PanelSSPAL.setGridSize(2, 1);
        m_PanelSSR.setGridSize(2, 2);
        m_PanelSSL.setGridSize(2, 2);

        m_Controller.setGenerationState(m_InitDone);
        m_EditCubeButton.setSelected(false);
        m_Controller.setCubeEditMode(false);
    }
    
    @Override
    public Model2D getCurrentModel2D() {
        return m_CurrentModel2D;
    }

    @Override
    public void deleteCurrentModel2D() {
        // Only a model flagged as a view is deleted; the view is found through the model's
        // annotation number.
        if (m_CurrentModel2D != null) {
            if (m_CurrentModel2D.viewType()) {
                CView3d view = m_Controller.getView(m_CurrentModel2D.getAnnotationNumber());
                deleteView(view);
            } 
        }
    }

    @Override
    public void setGenerationState(boolean state) {
        m_Controller.setGenerationState(state);
    }

    @Override
    public void setView(CView3d cview, boolean adjustGenerationState, boolean setsliders) {
    int panelCnt, rowCnt;
    // A view with no attributes is ignored entirely, and regeneration is left untouched.
    if (cview.getViewAttributes().size() == 0) return;
    View3d view =  cview.getView3d();
    m_Controller.setGenerationState(false); // stop regenerating
    m_Orientation.setView(cview);
    m_Orientation.cubeTurned();
    // Type 4 is an annotation view and type 1 a 3D rendering view. Type 6 is what
    // imageChangePerformed event 4 stores for this cube. Types 6, 1 and 7 go through the full
    // sectional restore below.
    int type = Integer.valueOf(view.getViewType()).intValue();

    // Annotation views keep the current gamma, lookup table and sharpen. The other types rebuild
    // the lookup table from level ± window/2, so level 2000 and window 1000 give the range 1500 to
    // 2500.
    if (type != 4) {
        double gamma = view.getViewGamma();
        if (gamma > 0)
            m_VoxelCube.setGammaValue(view.getViewGamma());
        
        int level = view.getViewLevel();
        int window = view.getViewWindow();
        ViewAttrib viewAttr = cview.getViewAttribute(CView3d.SHARPEN, getUIKey());
            int sharpen = 0;
            if (viewAttr != null) sharpen = viewAttr.getIntValue();
        // Sliders are applied only when asked for and when both level and window are non-negative;
        // a bad pair is only logged.
        if (setsliders && level >= 0 && window >= 0) {
            m_VoxelCube.updateLookupTable(level - window / 2, level + window / 2, gamma);
                m_ImageController.setSharpen(sharpen);
            m_ImageController.lookupTableChanged();
            } else if (setsliders)
            System.out.println("VoxelCubeUI:setView:View has bad level and window values");
        }
    
    
    // Any exception in the restore steps is caught at the end. It is logged, and for annotation
    // views it also brings up an error dialog.
    try {
        if (type != 6 && type != 1 && type != 7) {
        if (type == 4) { // annotation view
        // Annotation view names are colon-separated, and the second part is the module key:
        // "3:PAR:note" gives "PAR".
        String[] sp = view.getViewName().split(":");
        String key = sp[1];
            
            ViewAttrib viewAttr = cview.getViewAttribute(CView3d.TMJ_LOCK_MODE);
            if (viewAttr != null)  m_Controller.setTMJLockMode(viewAttr.getIntValue() == 1);
            else m_Controller.setTMJLockMode(false);

        // Cross keys restore the PA line of their own side ("CR" from "PAR", "CL" from "PAL")
        // because their sections are measured along that line. The grid shape is panelCnt / rowCnt
        // per row, so 4 panels in 2 rows gives 2 per row.
        if (key.endsWith("R") || key.endsWith("L")) {
            if (key.equals("PAR")) {
                viewAttr = cview.getViewAttribute(CView3d.TMJ_LINE, "PAR");
                String[] tmj = viewAttr.getStringValue().split(":");
                m_Controller.setNewPA(Double.valueOf(tmj[0]), Double.valueOf(tmj[1]), 
                                      Double.valueOf(tmj[2]), Double.valueOf(tmj[3]), "R");

                viewAttr = cview.getViewAttribute(CView3d.WIDTH, "CR");    
                m_Controller.adjustSectionWidth(viewAttr.getDoubleValue(), false, "CR"); 

                viewAttr = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, m_PanelSSPAR.getModuleKey());    
                panelCnt = viewAttr.getIntValue();
                viewAttr = cview.getViewAttribute(CView3d.GRID_ROW_CNT, m_PanelSSPAR.getModuleKey());    
                rowCnt = viewAttr.getIntValue();
                m_PanelSSPAR.setGridSize(panelCnt / rowCnt, rowCnt);
            } else if (key.equals("PAL")) {
                viewAttr = cview.getViewAttribute(CView3d.TMJ_LINE, "PAL");
                String[] tmj = viewAttr.getStringValue().split(":");
                m_Controller.setNewPA(Double.valueOf(tmj[0]), Double.valueOf(tmj[1]), 
                                      Double.valueOf(tmj[2]), Double.valueOf(tmj[3]), "L");
                viewAttr = cview.getViewAttribute(CView3d.WIDTH, "CL");
                m_Controller.adjustSectionWidth(viewAttr.getDoubleValue(), false, "CL"); 

                viewAttr = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, m_PanelSSPAL.getModuleKey());    
                panelCnt = viewAttr.getIntValue();
                viewAttr = cview.getViewAttribute(CView3d.GRID_ROW_CNT, m_PanelSSPAL.getModuleKey());    
                rowCnt = viewAttr.getIntValue();
                m_PanelSSPAL.setGridSize(panelCnt / rowCnt, rowCnt);
            } else if (key.equals("CR")) {
                viewAttr = cview.getViewAttribute(CView3d.TMJ_LINE, "PAR");
                String[] tmj = viewAttr.getStringValue().split(":");
                m_Controller.setNewPA(Double.valueOf(tmj[0]), Double.valueOf(tmj[1]), 
                                      Double.valueOf(tmj[2]), Double.valueOf(tmj[3]), "R");
                viewAttr = cview.getViewAttribute(CView3d.WIDTH, "CR");    
                m_Controller.adjustSectionWidth(viewAttr.getDoubleValue(), false, "CR"); 

                viewAttr = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, m_PanelSSR.getModuleKey());    
                panelCnt = viewAttr.getIntValue();
                viewAttr = cview.getViewAttribute(CView3d.GRID_ROW_CNT, m_PanelSSR.getModuleKey());    
                rowCnt = viewAttr.getIntValue();
                m_PanelSSR.setGridSize(panelCnt / rowCnt, rowCnt);
            } else if (key.equals("CL")) {
                viewAttr = cview.getViewAttribute(CView3d.TMJ_LINE, "PAL");
                String[] tmj = viewAttr.getStringValue().split(":");
                m_Controller.setNewPA(Double.valueOf(tmj[0]), Double.valueOf(tmj[1]), 
                                      Double.valueOf(tmj[2]), Double.valueOf(tmj[3]), "L");
                viewAttr = cview.getViewAttribute(CView3d.WIDTH, "CL");    
                m_Controller.adjustSectionWidth(viewAttr.getDoubleValue(), false, "CL"); 

                viewAttr = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, m_PanelSSL.getModuleKey());    
                panelCnt = viewAttr.getIntValue();
                viewAttr = cview.getViewAttribute(CView3d.GRID_ROW_CNT, m_PanelSSL.getModuleKey());    
                rowCnt = viewAttr.getIntValue();
                m_PanelSSL.setGridSize(panelCnt / rowCnt, rowCnt);
            }
        
            // Distance, thickness and data range are read under the view's own key, or without a
            // key for the range, for whichever side matched.
            viewAttr = cview.getViewAttribute(CView3d.DISTANCE, key);
            m_Controller.adjustSectionDistance(viewAttr.getDoubleValue(), false, key);
            viewAttr = cview.getViewAttribute(CView3d.THICKNESS, key);
            m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, key);
            
            viewAttr = cview.getViewAttribute(CView3d.RANGE_MIN);
            int min = viewAttr.getIntValue();
            viewAttr = cview.getViewAttribute(CView3d.RANGE_MAX);
            int max = viewAttr.getIntValue();
            m_Controller.setDataRange(min, max);
        }
        // Slice X goes to the key's crossing module and slice Y to the key itself. The axial key
        // is skipped here because slice Z handles it below.
        if (view.getSliceX() >= 0 && key != null && key.equals("TA") == false) {
        m_Controller.setSectionalSlice(view.getSliceX(), false, m_Controller.getCrossingKey(key)); 
        }
        if (view.getSliceY() >= 0 && key != null && key.equals("TA") == false) {
        m_Controller.setSectionalSlice(view.getSliceY(), false, key); 
        }
        }
        } else {
            ViewAttrib viewAttr = cview.getViewAttribute(CView3d.REND_BRIGHTNESS);
        // Renderer values are restored only for type 1 views, only with a renderer present, and
        // only when a brightness attribute exists. A missing mode attribute falls back to mode 2.
        if (type == 1 && m_RendererPanel != null && viewAttr != null) {  // 3D rendering

        int val;        

        val = viewAttr.getIntValue();
        setBrightness(val, true);
        viewAttr = cview.getViewAttribute(CView3d.REND_CONTRAST);
            val = viewAttr.getIntValue();
        setContrast(val, true);
        viewAttr = cview.getViewAttribute(CView3d.REND_THRESHOLD);
            val = viewAttr.getIntValue();
        setThreshold(val, true);
        viewAttr = cview.getViewAttribute(CView3d.REND_TRANSPARENCY);
            val = viewAttr.getIntValue();
        setTransparency(val, true);

        viewAttr = cview.getViewAttribute(CView3d.REND_MODE);
        if (viewAttr != null)
            val = viewAttr.getIntValue();
        else
            val = 2;
        m_ImageController.setRendMode(val);
        viewAttr = cview.getViewAttribute(CView3d.REND_ROTATION);
        double dval = viewAttr.getDoubleValue();
        m_ImageController.setRendRotation(dval);
        viewAttr = cview.getViewAttribute(CView3d.REND_TILT);
            dval = viewAttr.getDoubleValue();
        m_ImageController.setRendTilt(dval);
        viewAttr = cview.getViewAttribute(CView3d.REND_SCALE);
            dval = viewAttr.getDoubleValue();
        m_ImageController.setRendScale(dval);
        viewAttr = cview.getViewAttribute(CView3d.REND_CUT);
            dval = viewAttr.getDoubleValue();
        m_ImageController.setRendCut(dval);
        Vector3d translation = new Vector3d();
            viewAttr = cview.getViewAttribute(CView3d.REND_TRANSLATION_X);
            translation.x = viewAttr.getDoubleValue();
            viewAttr = cview.getViewAttribute(CView3d.REND_TRANSLATION_Y);
            translation.y = viewAttr.getDoubleValue();
            viewAttr = cview.getViewAttribute(CView3d.REND_TRANSLATION_Z);
            translation.z = viewAttr.getDoubleValue();
            m_ImageController.setRendTranslation(translation);
        if (m_RendererPanel != null) {
            m_RendererPanel.updateImage();
            m_RendererPanel.updateViewOperations();
        }
        }

        // process sectional here
        viewAttr = cview.getViewAttribute(CView3d.TMJ_LOCK_MODE);
        if (viewAttr != null)  m_Controller.setTMJLockMode(viewAttr.getIntValue() == 1);
        else m_Controller.setTMJLockMode(false);

        // The right side goes in this order: line, data range, PAR distance and thickness, PAR
        // grid, CR width, distance and thickness, then the CR and PAR slices, then the CR grid.
        // The line comes first because the sections depend on it.
        viewAttr = cview.getViewAttribute(CView3d.TMJ_LINE, "PAR");
        if (viewAttr != null) {
            String[] tmj = viewAttr.getStringValue().split(":");
            m_Controller.setNewPA(Double.valueOf(tmj[0]), Double.valueOf(tmj[1]), 
                                  Double.valueOf(tmj[2]), Double.valueOf(tmj[3]), "R");
            
            viewAttr = cview.getViewAttribute(CView3d.RANGE_MIN);
            int min = viewAttr.getIntValue();
            viewAttr = cview.getViewAttribute(CView3d.RANGE_MAX);
            int max = viewAttr.getIntValue();
            m_Controller.setDataRange(min, max);

            viewAttr = cview.getViewAttribute(CView3d.DISTANCE, "PAR");
            m_Controller.adjustSectionDistance(viewAttr.getDoubleValue(), false, "PAR"); 
            viewAttr = cview.getViewAttribute(CView3d.THICKNESS, "PAR");
            m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "PAR");

            viewAttr = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, m_PanelSSPAR.getModuleKey());    
            panelCnt = viewAttr.getIntValue();
            viewAttr = cview.getViewAttribute(CView3d.GRID_ROW_CNT, m_PanelSSPAR.getModuleKey());    
            rowCnt = viewAttr.getIntValue();
            m_PanelSSPAR.setGridSize(panelCnt / rowCnt, rowCnt);

            viewAttr = cview.getViewAttribute(CView3d.WIDTH, "CR");    
            m_Controller.adjustSectionWidth(viewAttr.getDoubleValue(), false, "CR"); 
            viewAttr = cview.getViewAttribute(CView3d.DISTANCE, "CR");
            m_Controller.adjustSectionDistance(viewAttr.getDoubleValue(), false, "CR"); 
            viewAttr = cview.getViewAttribute(CView3d.THICKNESS, "CR");
            m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CR"); 

            // slice positions
            viewAttr = cview.getViewAttribute(CView3d.SLICE, "CR");
            m_Controller.setSectionalSlice(viewAttr.getIntValue(), false, "CR"); 
            viewAttr = cview.getViewAttribute(CView3d.SLICE, "PAR");
            m_Controller.setSectionalSlice(viewAttr.getIntValue(), false, "PAR"); 

            viewAttr = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, m_PanelSSR.getModuleKey());    
            panelCnt = viewAttr.getIntValue();
            viewAttr = cview.getViewAttribute(CView3d.GRID_ROW_CNT, m_PanelSSR.getModuleKey());    
            rowCnt = viewAttr.getIntValue();
            m_PanelSSR.setGridSize(panelCnt / rowCnt, rowCnt);
            }

        // The left side mirrors the right-side sequence for PAL and CL.
        viewAttr = cview.getViewAttribute(CView3d.TMJ_LINE, "PAL");
        if (viewAttr != null) {
            String[] tmj = viewAttr.getStringValue().split(":");
            m_Controller.setNewPA(Double.valueOf(tmj[0]), Double.valueOf(tmj[1]), 
                                  Double.valueOf(tmj[2]), Double.valueOf(tmj[3]), "L");        
            viewAttr = cview.getViewAttribute(CView3d.RANGE_MIN);
            int min = viewAttr.getIntValue();
            viewAttr = cview.getViewAttribute(CView3d.RANGE_MAX);
            int max = viewAttr.getIntValue();
            m_Controller.setDataRange(min, max);

            viewAttr = cview.getViewAttribute(CView3d.DISTANCE, "PAL");
            m_Controller.adjustSectionDistance(viewAttr.getDoubleValue(), false, "PAL");
            viewAttr = cview.getViewAttribute(CView3d.THICKNESS, "PAL");
            m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "PAL");

            viewAttr = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, m_PanelSSPAL.getModuleKey());    
            panelCnt = viewAttr.getIntValue();
            viewAttr = cview.getViewAttribute(CView3d.GRID_ROW_CNT, m_PanelSSPAL.getModuleKey());    
            rowCnt = viewAttr.getIntValue();
            m_PanelSSPAL.setGridSize(panelCnt / rowCnt, rowCnt);

            viewAttr = cview.getViewAttribute(CView3d.WIDTH, "CL");    
            m_Controller.adjustSectionWidth(viewAttr.getDoubleValue(), false, "CL"); 
            viewAttr = cview.getViewAttribute(CView3d.DISTANCE, "CL");
            m_Controller.adjustSectionDistance(viewAttr.getDoubleValue(), false, "CL"); 
            viewAttr = cview.getViewAttribute(CView3d.THICKNESS, "CL");
            m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CL"); 

            // slice positions
            viewAttr = cview.getViewAttribute(CView3d.SLICE, "CL");
            m_Controller.setSectionalSlice(viewAttr.getIntValue(), false, "CL"); 
            viewAttr = cview.getViewAttribute(CView3d.SLICE, "PAL");
            m_Controller.setSectionalSlice(viewAttr.getIntValue(), false, "PAL"); 

            viewAttr = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, m_PanelSSL.getModuleKey());    
            panelCnt = viewAttr.getIntValue();
            viewAttr = cview.getViewAttribute(CView3d.GRID_ROW_CNT, m_PanelSSL.getModuleKey());    
            rowCnt = viewAttr.getIntValue();
            m_PanelSSL.setGridSize(panelCnt / rowCnt, rowCnt);
            }

        // Per-panel option overrides are applied after the global values they refine.
        setViewSubAttributes(cview);
        }

        // The axial slice is restored for every view type whenever it is non-negative, even if an
        // earlier step failed.
        if (view.getSliceZ() >= 0)
        m_Controller.setAxialSlice(view.getSliceZ(), false); 
        }
    
    catch (Exception e) {
        System.out.println("VIEW " + view.getViewName() + " id " + view.getViewID());
        e.printStackTrace(System.out);
        if (type == 4) // annotation view
            JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_DEPRECATED_VIEW, ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
    }

        // Callers passing false, as setStoredValues does, leave regeneration off, and the caller
        // turns it back on later.
        if (adjustGenerationState) m_Controller.setGenerationState(m_InitDone);
    }


    @Override
    public TMJActionController getController() {
        return m_Controller;
    }

    /**
     * Makes another controller's slice changes also drive the axial panel and all four sectional
     * panels, so two views stay in step.
     */
    public void linkSliceChanges(PanActionController controller)
    {
        controller.addSliceChangeListener(m_PanelA);
        m_PanelSSPAL.linkSliceChanges(controller);
        m_PanelSSPAR.linkSliceChanges(controller);
        m_PanelSSL.linkSliceChanges(controller);
        m_PanelSSR.linkSliceChanges(controller);

    }
    
    
    public void addAnnotationListener(AnnotationChangeListener listener) 
    {
            // A null listener is ignored.
            if (listener != null)
                m_Controller.addAnnotationChangeListener(listener);
    }
    
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        // The base class reacts first; the ids handled below only rearrange this view's panes.
        super.actionModeChangePerformed(event);
        int id = event.getID();
        event.on();
        
        // Id 32 clears the cube edit toggle. Ids 37 and 42 to 45 each save the current dividers
        // and then make one pane fill the window. Id 46 restores. Id 47 saves the show/hide
        // settings.
        if (id == 32) { 
            m_PrevCubeEditMode = false;
            m_EditCubeButton.setSelected(m_PrevCubeEditMode);
        } else if (id == 37) {
            m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
            if (m_RightPanel != null) m_PrevRightLocation = m_RightPanel.getDividerLocation();
            // Center to min hides the sectional columns, and right to max lets the axial panel
            // take the whole right side.
            m_CenterPanel.setDividerLocation(m_MinCenterLocation);
            if (m_RendererPanel != null) {
                if (m_Img3DModule.m_NewRenderingEnabled) {
                    m_RendererPanel.setVisible(false);
                }
                m_RightPanel.setDividerLocation(m_MaxRightLocation);
                m_RightPanel.validate();
            }
        } else if (id == 44) {
            m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
            m_PrevLeftLocation = m_LeftPanel.getDividerLocation();
            m_PrevRightCrossLocation = m_RightCrossPanel.getDividerLocation();
            if (m_RightPanel != null) m_PrevRightLocation = m_RightPanel.getDividerLocation();

            if (m_RendererPanel != null) {
                if (m_Img3DModule.m_NewRenderingEnabled) {
                    m_RendererPanel.setVisible(false);
                }
                m_RightPanel.setDividerLocation(m_MaxRightLocation);
                if (m_Img3DModule.m_NewRenderingEnabled) {
                    m_RendererPanel.setVisible(false);
                }
            }
            // Left to min shows only the PAL/CL column, and right cross to max lets PAL fill it.
            m_RightCrossPanel.setDividerLocation(m_MaxRightCrossLocation);
            m_LeftPanel.setDividerLocation(m_MinLeftLocation);
            m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
        } else if (id == 45) {
            m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
            m_PrevLeftLocation = m_LeftPanel.getDividerLocation();
            m_PrevLeftCrossLocation = m_LeftCrossPanel.getDividerLocation();
            if (m_RightPanel != null) m_PrevRightLocation = m_RightPanel.getDividerLocation();
            
            if (m_RendererPanel != null) {
                if (m_Img3DModule.m_NewRenderingEnabled) {
                    m_RendererPanel.setVisible(false);
                }
                m_RightPanel.setDividerLocation(m_MaxRightLocation);
                m_RightPanel.validate();
            }
            m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
            m_CenterPanel.validate();
            // Left to max shows only the PAR/CR column, and left cross to max lets PAR fill it.
            m_LeftPanel.setDividerLocation(m_MaxLeftLocation);
            m_LeftCrossPanel.setDividerLocation(m_MaxLeftCrossLocation);
        } else if (id == 42) {
            m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
            m_PrevLeftLocation = m_LeftPanel.getDividerLocation();
            m_PrevRightCrossLocation = m_RightCrossPanel.getDividerLocation();
            if (m_RightPanel != null) m_PrevRightLocation = m_RightPanel.getDividerLocation();

            if (m_RendererPanel != null) {
                m_RightPanel.setDividerLocation(m_MaxRightLocation);
                if (m_Img3DModule.m_NewRenderingEnabled) {
                    m_RendererPanel.setVisible(false);
                }
            }

            // Same as id 44, but the right cross divider goes to min, so CL fills the area instead
            // of PAL.
            m_RightCrossPanel.setDividerLocation(m_MinRightCrossLocation);
            m_LeftPanel.setDividerLocation(m_MinLeftLocation);
            m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
        } else if (id == 43) {
            m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
            m_PrevLeftLocation = m_LeftPanel.getDividerLocation();
            m_PrevLeftCrossLocation = m_RightCrossPanel.getDividerLocation();
            if (m_RightPanel != null) m_PrevRightLocation = m_RightPanel.getDividerLocation();

            if (m_RendererPanel != null) {
                if (m_Img3DModule.m_NewRenderingEnabled) {
                    m_RendererPanel.setVisible(false);
                }
                m_RightPanel.setDividerLocation(m_MaxRightLocation);
                m_RightPanel.validate();
            }
            m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
            m_CenterPanel.validate();
            m_LeftPanel.setDividerLocation(m_MaxLeftLocation);
            // Same as id 45, but the left cross divider goes to min, so CR fills the area instead
            // of PAR.
            m_LeftCrossPanel.setDividerLocation(m_MinLeftCrossLocation);
        } else if (id == 46) {
            m_IsMaximized = false;
            m_PanelSSPAR.setButtonState(false);
            m_PanelSSPAL.setButtonState(false);
            m_PanelSSR.setButtonState(false);
            m_PanelSSL.setButtonState(false);

            // A saved position equal to a min or max would restore the maximized layout, so it is
            // replaced with a default. The defaults are center 2/3 of the width, left 1/3, the
            // crosses height/2.5 and the right side height/2. A 900×500 pane gives 600, 300, 200
            // and 250.
            if (m_PrevCenterLocation == m_MaxCenterLocation || m_PrevCenterLocation == m_MinCenterLocation)
                m_PrevCenterLocation = 2 * m_CenterPanel.getWidth() / 3;
            m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
            m_CenterPanel.validate();
            if (m_PrevLeftLocation == m_MaxLeftLocation || m_PrevLeftLocation == m_MinLeftLocation)
                m_PrevLeftLocation = m_CenterPanel.getWidth() / 3;
            m_LeftPanel.setDividerLocation(m_PrevLeftLocation);
            if (m_PrevLeftCrossLocation == m_MaxLeftCrossLocation || m_PrevLeftCrossLocation == m_MinLeftCrossLocation)
                m_PrevLeftCrossLocation = (int) (m_CenterPanel.getHeight() / 2.5);
            m_LeftCrossPanel.setDividerLocation(m_PrevLeftCrossLocation);
            if (m_PrevRightCrossLocation == m_MaxRightCrossLocation || m_PrevRightCrossLocation == m_MinRightCrossLocation)
                m_PrevRightCrossLocation = (int) (m_CenterPanel.getHeight() / 2.5);
            m_RightCrossPanel.setDividerLocation(m_PrevRightCrossLocation);
            if (m_RendererPanel != null) {
                m_RendererPanel.setVisible(true);
                m_PanelFiFo.open(3);
                if (m_PrevRightLocation == m_MaxRightLocation || m_PrevRightLocation == m_MinRightLocation)
                    m_PrevRightLocation = m_CenterPanel.getHeight() / 2;
                m_RightPanel.setDividerLocation(m_PrevRightLocation);
                m_RightPanel.validate();
            }

        } else if (id == 47) {
            // Persists the show/hide dialog values under local setting 49, the same key its
            // initial values are read from.
            int val = m_ShowHideDlg.getValues();
            m_Img3DModule.setLocalSettingValue(49, val);
        }

        
    } 

    public void moduleChangePerformed(ModuleChangeEvent event) {
        int id = event.getID();
        boolean on = event.on();

        // Id 1 toggles zoom. Id 2 toggles overlays and clears the arrow and text toggles when they
        // are hidden. Id 3 is a module switch.
        if (id == 1) {
            m_Controller.setZoomMode(on);
        } else if (id == 2) {
            m_Controller.showOverlay(on);
            if (on == false) {
                m_DrawArrowButton.setSelected(false);  
                m_DrawTextButton.setSelected(false);  
            }
        } else if (id == 3) {
            // On any module switch, pending TMJ edits are concluded and the overlay state is taken
            // from the host's show/hide button before the current model is dropped.
            m_TMJEditor.conclude();
            m_Controller.setDefaultEditState();
            m_Controller.showOverlay(m_Img3DModule.getShowHideButton().isSelected()); 
            m_CurrentModel2D = null;
            String moduleKey = event.getModuleKey();
            if (m_RendereringEnabled) {
                // The renderer panel is shared, so it is moved into m_PanelR only when this view's
                // key is selected. Layout sizes are computed on the first visit only. The IO scan
                // lock comes from local setting 505, with 1 (locked) when that setting is absent.
                if (getUIKey().equals(moduleKey)) { // this view has been selected
                    m_PanelR.add(m_RendererPanel);
                    m_RendererPanel.setGenerationState(getUIKey());
                    m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_RendLightDirButton.setSelected(m_RendererPanel.getLightDirection());
                    m_Selected = true;                   
                    m_Controller.setGenerationState(m_VoxelCube.dataAvailable());
                    m_Controller.moduleVisible();
                    if (m_FirstVisit) {
                        setSizes();
                        m_FirstVisit = false;
                    }
                    resetRendererSize();
                    updateRendButtonStates();
                    updateRendSliderValues();
                    onShowAll();
                    if (m_Threshold1Slider != null) 
                        m_Threshold1Slider.requestFocus(); 
        
                    CLocalSettings m_CLocalSettings = m_Img3DModule.m_CLocalSettings;
                    int locked = CLocalSettings.getIntVal(505, 1);
                    m_LockIOSButton.setSelected(locked == 1);
                    m_Controller.lockIOScan(locked == 1);
                } else {
                    // Leaving this view stops regeneration, takes the renderer out of m_PanelR and
                    // turns off every plane this view had shown on it.
                    m_Selected = false;
                    m_Controller.setGenerationState(false);
                    m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_PanelR.remove(m_RendererPanel);
                    m_RendererPanel.setShowTMJAxial(false);
                    m_RendererPanel.setShowRightPA(false);
                    m_RendererPanel.setShowLeftPA(false);
                    m_RendererPanel.setShowRightCross(false);
                    m_RendererPanel.setShowLeftCross(false);
                    m_RendererPanel.doUpdate();
                }
                // Overlay list values are re-applied only after the list has been built once by
                // image event 2.
                if (m_OverlayListInitDone) 
                    if (m_Img3DModule.getOverlayListElementValues() != null)
                        updateOverlayListElementValues(m_Img3DModule.getOverlayListElementValues());
            } else {
                // Without rendering, selection only switches regeneration and sizes the panes on
                // the first visit.
                if (getUIKey().equals(moduleKey)) { // this view has been selected
                    m_Controller.setGenerationState(true);
                    if (m_FirstVisit) {
                        setSizes();
                        m_FirstVisit = false;
                    }
                } else {
                    m_Controller.setGenerationState(false);
                }
            }
        }   
    }

    public void imageChangePerformed(ImageChangeEvent event) {
        int id = event.getID();
        int position;
        // Id 1 reloads the annotation views. Id 4 saves this view's state. Id 3 clears. Id 2
        // follows a newly shown image. Id 8 marks initialization as done. Id 5 resets cursors. Id
        // 6 syncs the sliders. Id 7 syncs the thickness combo.
        if (id == 1) {
            setCurrentModel2D(null);
            updateViews();
        } else if  (id == 4) {  
            // Saves the current layout as the cube's type 6 view named ":T" by merging this view's
            // attributes, without renderer values, with those already on the view. setStoredValues
            // later restores it.
            CView3d view = m_Orientation.getView(this);
            view.setViewName(":" + getUIKey());
            view.setViewType(6);
            LinkedList<ViewAttrib> attributes = getViewAttributes(view.getViewID(), false);
            LinkedList<ViewAttrib> crossAttribs;
            
            crossAttribs = view.getViewAttributes();
            if (crossAttribs != null)
                attributes.addAll(crossAttribs);
            view.setViewAttributes(attributes);
            m_ImageController.addVoxelCubeView(view, 6);
            // Divider positions are stored only when non-negative. A JSplitPane reports a negative
            // location before one has been set. Keys 500 to 504 are the ones setSizes reads back.
            position = m_CenterPanel.getDividerLocation();
            if (position > -1)
                m_Img3DModule.setLocalSettingValue(500, position);
            if (m_RendererPanel != null) {
                position = m_RightPanel.getDividerLocation();
                if (position > -1) 
                    m_Img3DModule.setLocalSettingValue(502, position);
            }
            position = m_LeftPanel.getDividerLocation();
            if (position > -1)
                m_Img3DModule.setLocalSettingValue(501, position);
            position = m_RightCrossPanel.getDividerLocation();
            if (position > -1)
                m_Img3DModule.setLocalSettingValue(504, position);
            position = m_LeftCrossPanel.getDividerLocation();
            if (position > -1)
                m_Img3DModule.setLocalSettingValue(503, position);
        } else if (id == 3) {
            m_Controller.clearData();
            closeAllPanels();
        } else if (id == 2) {
            if (m_RendererPanel != null) {
                updateRendButtonStates();
                // The overlay list is built at most once, and only once an image is present.
                if (!m_OverlayListInitDone && (m_VoxelCube.getCImage() != null))  {
                    clearOverlayList();
                    initOverlayList();
                    m_OverlayListInitDone = true;
                }
            }
            // The slider shows the cube's window and level divided by 16, matching the defaults
            // set in createGUI.
            int window = m_VoxelCube.getWindowValue() / 16;
            int level = m_VoxelCube.getLevelValue() / 16;
            setWindow(window);
            setLevel(level);
            setSharpen(m_ImageController.getSharpen());
            setImageVisible();
        } else if (id == 8) {
            m_InitDone = true;
            m_ShowHideDlg.setValues(); 
        } else if (id == 5) {
            resetCursor();
    } else if (id == 6) {
            int window = m_VoxelCube.getWindowValue() / 16;
            int level = m_VoxelCube.getLevelValue() / 16;
            setWindow(window);
            setLevel(level);
        setSharpen(m_ImageController.getSharpen());
            m_Controller.lookupTableChanged();
    } else if (id == 7) {
        // The image controller's thickness 3 maps to index 2. The combo is changed only when it
        // differs and is not the blank last item. The action is detached meanwhile so the change
        // does not feed back, and the controller is updated directly instead.
        int index = m_ImageController.getThickness() - 1;
            int comboIndex = m_ComboResample.getSelectedIndex();
            if (index != comboIndex && index != m_ComboResample.getItemCount() - 1) {
                m_ComboResample.removeActionListener(m_ResamplingAction);
                m_ComboResample.setSelectedIndex(index);
                m_ComboResample.addActionListener(m_ResamplingAction);
            m_Controller.setThickness(index + 1);
            }
        }
    }

    
    /**
     * Maximized, the canvas is a square 8 pixels smaller than the center pane's height. Otherwise
     * it gets the space past the saved dividers minus a 30-pixel margin each way; a 1200×800 pane
     * with lower 800 and center 600 gives 370×170.
     */
    private void resetRendererSize() {
        if (m_IsMaximized) {
            int max = m_CenterPanel.getHeight() - 8;
            m_RendererPanel.setCanvasSize(new Dimension(max, max));
            m_RendererPanel.setIsMaximized(true);
        } else {
            int w = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
            int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
            m_RendererPanel.setCanvasSize(new Dimension(w, h));
            m_RendererPanel.setVisible(true);
            m_RendererPanel.setIsMaximized(false);
        }
    }
    
    /**
     * The first call seeds the saved positions from the pane size. The canvas becomes a square
     * with the smaller of the free width and height. With 1400×800 that is min(1400−1000−30,
     * 800−320−30) = 370.
     */
    final void restore() {
        if (m_PrevCenterLocation < 0) {
            m_PrevCenterLocation = (int) (m_CenterPanel.getHeight() / 2.5);
            m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
            m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
        }
        m_IsMaximized = false;
        int min = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
        int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
        if (min > h) min = h;
        m_RendererPanel.setCanvasSize(new Dimension(min, min));
        m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
        m_RightPanel.setDividerLocation(m_PrevRightLocation);
        m_RendererPanel.setIsMaximized(false);
    }

    /**
     *  
     * Set sizes of the four panels according to intialization parameters
     */
    public void setSizes() {
        int height = m_CenterPanel.getHeight();
        int width = m_CenterPanel.getWidth();
        // A zero height means the pane has not been laid out yet, and then nothing is done.
        // Callers such as moduleChangePerformed or setImageVisible call again later.
        if (height > 0) { // we must wait here until components have a size
            if (m_PrevCenterLocation < 0) { // initialize variable on the first call
                m_PrevCenterLocation = 2 * width / 3; // center [2/3]
                m_PrevLeftLocation = width / 3;   // left [1/3] => right [1/3]
                m_PrevRightLocation = width / 2; // Axial [1/2]
                m_PrevLeftCrossLocation = (int) (height / 2.5);    
                m_PrevRightCrossLocation = (int) (height / 2.5);   
            }
            // Min and max must be recomputed from the current size before the saved locations
            // below are compared against them.
            setDividerLocations();

            CLocalSettings m_CLocalSettings = m_Img3DModule.m_CLocalSettings;
            // Each divider takes its saved local setting, or a size-based default, such as
            // height/2.5 = 320 for an 800-pixel height. Its last location is set to the saved
            // previous value so the one-touch arrows return there, and its listener is attached
            // only after that.
            int leftC = CLocalSettings.getIntVal(503, (int) (height / 2.5));
            m_LeftCrossPanel.setDividerLocation(leftC);
            m_LeftCrossPanel.setLastDividerLocation(m_PrevLeftCrossLocation);
            m_LeftCrossPanel.addPropertyChangeListener(m_LeftCrossPanelListener);

            CLocalSettings m_CLocalSettings1 = m_Img3DModule.m_CLocalSettings;
            int rightC  = CLocalSettings.getIntVal(504, (int) (height / 2.5));
            m_RightCrossPanel.setDividerLocation(rightC);
            m_RightCrossPanel.setLastDividerLocation(m_PrevRightCrossLocation);
            m_RightCrossPanel.addPropertyChangeListener(m_RightCrossPanelListener);
            
            CLocalSettings m_CLocalSettings2 = m_Img3DModule.m_CLocalSettings;
            int left = CLocalSettings.getIntVal(501, width / 3);
            m_LeftPanel.setDividerLocation(left);
            m_LeftPanel.setLastDividerLocation(m_PrevLeftLocation);
            m_LeftPanel.addPropertyChangeListener(m_LeftPanelListener);
            
            
            CLocalSettings m_CLocalSettings3 = m_Img3DModule.m_CLocalSettings;
            int center = CLocalSettings.getIntVal(500, 2 * width / 3);
            // A saved center at the maximum means the right side was collapsed, so the renderer
            // toggle is shown unselected.
            if (center == m_MaxCenterLocation) {
                m_ShowRendButton.setSelected(false);
            } 
            m_CenterPanel.setDividerLocation(center);
            m_CenterPanel.setLastDividerLocation(m_PrevCenterLocation);
            m_CenterPanel.addComponentListener(new ResizeAdapter());
            m_CenterPanel.addPropertyChangeListener(m_CenterPanelListener);
            if (m_RendererPanel != null) {
                CLocalSettings m_CLocalSettings4 = m_Img3DModule.m_CLocalSettings;
                int right = CLocalSettings.getIntVal(502, height / 2);
                if (right == m_MaxRightLocation) {
                    m_ShowRendButton.setSelected(false);
                } 
                m_RightPanel.setDividerLocation(right);
                m_RightPanel.setLastDividerLocation(m_PrevRightLocation);
                m_RightPanel.addPropertyChangeListener(m_RightPanelListener);
                 // If the restored dividers put the renderer full size, the maximized flags and
                 // toggle are set to match.
                 if (rendIsMaximized()) {
                     m_IsMaximized = true;
                     m_RendererPanel.setIsMaximized(true);
                     m_ShowRendButton.setSelected(true);
                 }
            } else if (center == m_MinCenterLocation) { 
            }
            if (!m_InitDone ) revalidate();
        }
    }


    private void resetCursor() {
        // Clearing the cursors to null makes each panel inherit its parent's cursor again.
        setCursor(null);
        m_PanelSSPAR.setCursor(null);
        m_PanelSSPAL.setCursor(null);
        m_PanelA.setCursor(null);
        m_PanelSSR.setCursor(null);
        m_PanelSSL.setCursor(null);
    }

    public void setStoredValues()  {
    CView3d view;

        // The grids go back to their defaults first, so a missing stored view leaves the standard
        // layout.
        m_PanelSSPAR.setGridSize(2, 1);
        m_PanelSSPAL.setGridSize(2, 1);
        m_PanelSSR.setGridSize(2, 2);
        m_PanelSSL.setGridSize(2, 2);

        LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube, true);
    if (views != null) {
        for (CView3d view1 : views) {
            view = view1;
            // Only the first type 6 view is applied, which is the one saved by image event 4.
            // Regeneration and sliders are left alone.
            if (view.getViewType() == 6) {
                setView(view, false, false);
                break;
            }
            }
        }
    }


    @Override
    public CImage getCurrentImage() {
        return m_VoxelCube.getCImage();
    }


    @Override
    protected void setImageVisible() {
        // The whole setup runs only when the cube has data. Regeneration stays off throughout and
        // comes back on only if initialization is done and this view is selected.
        if (m_VoxelCube.dataAvailable()) {
        m_Controller.setGenerationState(false);  // stop regenerating
        double pixelSize = m_VoxelCube.getCImage().getPixelSize_mm();
            if (pixelSize > 0) {
            int index = m_ImageController.getThickness() - 1;
                    // The combo items are rebuilt only when the pixel size changes; otherwise only
                    // the selection follows the controller's thickness. A pixel size of zero or
                    // less leaves the combo unchanged.
                    if (pixelSize != m_PixelSize) {
                        m_PixelSize = pixelSize;
                setResamplingValues(index, true);
                    } else
                        setResamplingValues(index, false);
                }
        setSizes();
            m_Controller.resetData();
            this.setStoredValues();
            updateViews();
            openDefaultPanels();
            m_Controller.setGenerationState(m_InitDone && m_Selected);
        }
    }

    
    /**
     * Set state to default
     */
    @Override
    public void setDefaultEditState() {
    m_Controller.setDefaultEditState();
    }

    
    @Override
    public void updateViews() 
    {
    LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube, true);
    Hashtable<CView3d, CAnnotation> annotations = new  Hashtable<>();
    // Maps each annotation view to its annotation, then hands the whole table to the controller.
    // getCImage must return an image here.
    LinkedList<CAnnotation> annos = m_VoxelCube.getCImage().getCAnnotations();
    String[] sp;
    String moduleKey;
    int annoNum;
    CAnnotation numbered;

    for (CView3d view : views) {
            if (view.getViewType() == 4 && annos != null) {
            sp = view.getViewName().split(":");
                    // Names need at least three colon-separated parts. Keys starting with "T" or
                    // ending in "R" or "L" belong to this view. Integer.parseInt throws on a
                    // non-numeric first part, and nothing here catches it.
                    if (sp.length > 2) {
                        moduleKey = sp[1];
                        if (moduleKey.startsWith("T") || moduleKey.endsWith("R") || moduleKey.endsWith("L")) {
                    annoNum = Integer.parseInt(sp[0]);
                    numbered = null;
                    for (CAnnotation anno : annos) {
                            // The first annotation with the matching number and a status other
                            // than 3 is used. A view with no match is logged and left out of the
                            // table.
                            if (anno.getAnnotationNumber() == annoNum && anno.getStatus() != 3) {
                            numbered = anno;
                            break;
                        }
                    }
                    if (numbered != null) {
                                annotations.put(view, numbered);
                            continue;
                        }
                        System.out.println("VoxelCubeUI:setCImage:annotation number not found:" + annoNum);
                        }
                    } else
                        System.out.println("VoxelCubeUI:setCImage:malformed annotation view name:" + view.getViewName());
            }
        }
        m_Controller.setAnnotations(annotations);
    }

    
    private void setResamplingValues(int index, boolean updateItems) {
    double dist = m_PixelSize, n;
    boolean up = true;

        try {
            // The action is detached so that the item changes and selection below do not count as
            // a user pick. It is re-attached on both the normal path and the exception path.
            m_ComboResample.removeActionListener(m_ResamplingAction);
            if (updateItems) {
            n = 0;
            m_ComboResample.removeAllItems();
                // Adds depths of pixel size × n until a depth reaches 5.0 mm or n reaches 40. With
                // 0.16 mm that gives 0.160 to 5.120 mm (32 items). With 0.1 mm the count cap stops
                // it at 4.000 mm.
                do {
                    double depth = dist * ++n;
                    m_ComboResample.addItem(String.format("%.3f mm ", depth));
                    if (depth >= 5.0)  break;
                    if (n >= 40) break;
                } while (up);
            // The blank last item is skipped by the resampling action and by image event 7.
            m_ComboResample.addItem("");
            }
            // A negative index falls back to item 2. An index past the end makes setSelectedIndex
            // throw, which is caught below.
            if (index < 0) {
                m_ComboResample.setSelectedIndex(2);
            } else {
                m_ComboResample.setSelectedIndex(index);
            }
            // The visible row count is one more than the item count, so the list opens without
            // scrolling.
            m_ComboResample.setMaximumRowCount(m_ComboResample.getItemCount() + 1);
            m_ComboResample.addActionListener(m_ResamplingAction); 
        } catch (Exception e) {
            m_ComboResample.addActionListener(m_ResamplingAction);
            try {
                throw new Exception();
            } catch (Exception ex) {
                e.printStackTrace(System.out);
            }
        }
    }

    @Override
    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);
    }

    @Override
    public SlicePanel getPanel(Object dir) {
    // Returns null for every direction.
    return null;    
    }

    /**
     * @param dir one of DIR_X, DIR_Y, DIR_Z
     * @return slice index of panel specified by direction
     */
    @Override
    public int getSlice(Object dir) {
        // Directions are compared by identity. Only DIR_Z has a live slice, taken from the axial
        // scroll panel; X and Y report 0, and any other object throws IllegalArgumentException.
        if (dir == CubeOrientation.DIR_X) {
            return 0;
        }
        if (dir == CubeOrientation.DIR_Y) {
            return 0;
        }
        if (dir == CubeOrientation.DIR_Z) {
            return m_PanelAS.getSlice();
        }
        throw new IllegalArgumentException();
    }

    @Override
    public int getHelpCode() {
        return 580;
    }
    
    /**
     * Raw list holding buttons and a String label. It is returned as is, so callers share this
     * instance.
     */
    LinkedList m_ButtonList = new LinkedList();
    @Override
    public LinkedList getButtonList() {
        return m_ButtonList;
    }
        
    /**
     * Builds the toolbar in this order: data range, show settings, renderer toggle, cube edit, and
     * IO scan lock when a renderer exists. The first two are created as mode buttons and the rest
     * are not. Both dialogs are created here, so they exist from createGUI onwards.
     */
    private void createButtonPanel() 
    {
    Action action = null;
    AbstractButton button;
    boolean isModeButton, toggleButton;

        isModeButton = true;
        toggleButton = true;
    
    LinkedList<AbstractButton> buttonList = new LinkedList<>();

    action = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            onCubeDividerDialog(e);
        }
    };
    // Only the icon set depends on the medical property; the action is the same.
    if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
    button = createButton(action, ResImg3D.loadIcon("i_define_cube_range2.png"),
            ResImg3D.loadIcon("i_define_cube_range2_s.png"),
            ResImg3D.loadIcon("i_define_cube_range2_h.png"),
            ResImg3D.L_DATA_RANGE,
            isModeButton, toggleButton);
    }
    else {
    button = createButton(action, ResImg3D.loadIcon("i_define_cube_range.png"),
            ResImg3D.loadIcon("i_define_cube_range_s.png"),
            ResImg3D.loadIcon("i_define_cube_range_h.png"),
            ResImg3D.L_DATA_RANGE,
            isModeButton, toggleButton);
    }
    buttonList.add(button);
    m_CubeDividerDlg = new CubeDividerDlg(m_DialogOwner, m_Controller);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCursorEditDialog(e);
            }
        };
        button = createButton(action, ResImg3D.loadIcon("i_orient_line_dlg.png"),
            ResImg3D.loadIcon("i_orient_line_dlg_s.png"),
            ResImg3D.loadIcon("i_orient_line_dlg_h.png"),
            ResImg3D.L_SHOW_SETTINGS,
                isModeButton, toggleButton);
        buttonList.add(button);
    m_ShowHideDlg = new ShowHideSettingTMJDlg(m_DialogOwner, m_Controller, 
            CLocalSettings.getIntVal(49, 0xff), true, button);
    m_ShowHideDlg.setValues();

    action = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            onShowRenderer(((AbstractButton) e.getSource()).isSelected());
        }
    };
    isModeButton = false;
    if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
        button = createButton(action, ResImg3D.loadIcon("i_3D_view2.png"),
                ResImg3D.loadIcon("i_3D_view2_s.png"),
                ResImg3D.loadIcon("i_3D_view2_h.png"),
                ResImg3D.L_SHOW_HIDE_RENDERER,
                isModeButton, toggleButton);
    }
    else {
        button = createButton(action, ResImg3D.loadIcon("i_3D_view.png"),
            ResImg3D.loadIcon("i_3D_view_s.png"),
            ResImg3D.loadIcon("i_3D_view_h.png"),
                ResImg3D.L_SHOW_HIDE_RENDERER,
            isModeButton, toggleButton);
    }
    // The renderer toggle is always created and stored in m_ShowRendButton, but it is added to the
    // panel only when rendering is enabled.
    button.setSelected(true);
        if (m_RendereringEnabled)
            buttonList.add(button);
    m_ShowRendButton = (JToggleButton) button;
    
    
    action = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Entering cube edit mode deselects the other exclusive buttons, and m_EditCubeButton
            // is added to that group just below.
            m_Controller.setCubeEditMode(((AbstractButton) e.getSource()).isSelected());
            unselectOtherExclusiveButtons(m_EditCubeButton); 
        }
    };
    isModeButton = false;
    button = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_edit_cube_pos.png"),
            ResImg3D.loadIcon("i_edit_cube_pos_s.png"),
            ResImg3D.loadIcon("i_edit_cube_pos_h.png"),
            ResImg3D.TIP_MOVE_ROTATE_VOLUME,
            isModeButton, toggleButton);
    button.setSelected(false);
    buttonList.add(button);
    m_EditCubeButton = (JToggleButton) button;
    m_ExclusiveButtons.add(m_EditCubeButton);

        if (m_RendererPanel != null) {
            action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JToggleButton button = (JToggleButton) e.getSource();
                    // The lock state is applied to the controller and stored as local setting 505,
                    // which moduleChangePerformed reads back on selection.
                    m_Controller.lockIOScan(button.isSelected());
                    m_Img3DModule.setLocalSettingValue(505, (m_LockIOSButton.isSelected()) ? 1 : 0);
                }
            };
            
            m_LockIOSButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_lock_ioscan.png"),
                    ResImg3D.loadIcon("i_lock_ioscan_s.png"),
                    ResImg3D.loadIcon("i_lock_ioscan_h.png"), 
                    ResImg3D.L_LOCK_IOSCAN,
                    isModeButton, toggleButton);

            m_LockIOSButton.setSelected(true);
            buttonList.add(m_LockIOSButton);
        }

        int buttonsPerRow = 4;
    UITools.addButtonsToPanel(m_ButtonPanel, buttonList, buttonsPerRow);
    m_ButtonPanel.setBackground(new Color(151, 168, 203));
    }



   /**
    * Builds the adjust section: the thickness combo, the three slider columns, then the toolbar.
    * createButtonPanel runs here, inside createGUI.
    */
   private JPanel createAdjustPanel() {
        JPanel adjustPanel = PanelFactory.createEmptyPanel(1); 
        adjustPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR); 
        adjustPanel.setAlignmentX(0.5f);
        m_ComboResample = new JComboBox<>();
        // This first fill uses the starting pixel size and selects index 3. m_ResamplingAction is
        // created and attached only afterwards, so this selection never reaches it.
        setResamplingValues(3, true);
        JPanel rsPanel = PanelFactory.createComboBoxPanel(ResImg3D.L_THICKNESS, m_ComboResample);
        rsPanel.setAlignmentX(0.5f);
        rsPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        adjustPanel.add(rsPanel);
        adjustPanel.add(Box.createRigidArea(new Dimension(0, 8)));

        m_ResamplingAction =  new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Picking the blank last item does nothing. Any other index i sets thickness i + 1
                // on both the image controller and the action controller.
                int index = m_ComboResample.getSelectedIndex();
                if (index != m_ComboResample.getItemCount() - 1) {
                    m_ImageController.setThickness(index + 1);
                    m_Controller.setThickness(index + 1);
                }
            }
        };
        m_ComboResample.addActionListener(m_ResamplingAction);

        JPanel wpanel = createSliderPanel("d_contrast.png", m_WindowSlider, m_WindowLabel);

         // brightness
        JPanel lpanel = createSliderPanel("d_brightness.png" , m_LevelSlider, m_LevelLabel);

        JPanel spanel = createSliderPanel("d_transparency.png" , m_SharpenSlider, m_SharpenLabel);

        // The window and level sliders are inverted, so their higher values lie at the opposite
        // end from the default.
        m_WindowSlider.setInverted(true);
        m_LevelSlider.setInverted(true);
        m_WindowLabel.setFont(VoxelCubeUI.m_SmallFont); 
        m_LevelLabel.setFont(VoxelCubeUI.m_SmallFont);
        m_SharpenLabel.setFont(VoxelCubeUI.m_SmallFont);
        JPanel panel = PanelFactory.createEmptyPanel(0);
        panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR); 
        panel.setAlignmentX(0.5f);
        panel.add(wpanel);
        panel.add(Box.createRigidArea(new Dimension(2, 0)));
        
        panel.add(lpanel);
        panel.add(Box.createRigidArea(new Dimension(2, 0)));
        
        panel.add(spanel);
        adjustPanel.add(panel);

        adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));

        // add button panel
        createButtonPanel();
        adjustPanel.add(m_ButtonPanel); 
        m_ButtonPanel.setAlignmentX(0.5f);
    return adjustPanel;
   }
   
    @Override 
    protected void onShowAxial() {
        // The Z plane toggle drives the axial plane in the renderer. The combined toggle is
        // selected only when all three plane toggles are.
        m_RendererPanel.setShowTMJAxial(m_ButtonZPlane.isSelected());
        m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && 
                                     m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }
 
    @Override 
    protected void onShowCoronal() {
        // The Y plane toggle drives both PA planes together.
        m_RendererPanel.setShowRightPA(m_ButtonYPlane.isSelected());
        m_RendererPanel.setShowLeftPA(m_ButtonYPlane.isSelected());
        m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && 
                                     m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }

    @Override 
    protected void onShowSagittal() {
        // The X plane toggle drives both cross-section planes together.
        m_RendererPanel.setShowRightCross(m_ButtonXPlane.isSelected());
        m_RendererPanel.setShowLeftCross(m_ButtonXPlane.isSelected());
        m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && 
                                     m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }

    @Override 
    protected void onShowAll() {
        // Applies all three plane toggles in one update without changing the combined toggle.
        m_RendererPanel.setShowTMJAxial(m_ButtonZPlane.isSelected());
        m_RendererPanel.setShowRightPA(m_ButtonYPlane.isSelected());
        m_RendererPanel.setShowLeftPA(m_ButtonYPlane.isSelected());
        m_RendererPanel.setShowRightCross(m_ButtonXPlane.isSelected());
        m_RendererPanel.setShowLeftCross(m_ButtonXPlane.isSelected());
        m_RendererPanel.doUpdate();
    }


    @Override
    public void onAdjustLevels() {
        // The static instance keeps a second levels dialog from opening while one is open.
        if (Levels3dDlg.instance != null) return;
        Levels3dDlg dlg = new Levels3dDlg(m_DialogOwner, m_VoxelCube, this, false);
        dlg.setVisible(true);
    }

    @Override
    public void onRendComboAction() {
    }
    
    @Override
    public void onRendSettingsComboAction() {} 

    private void onCubeDividerDialog(ActionEvent e) {
        // Without an image in either PA panel the dialog cannot be fed, so the user is told to
        // draw the PA lines first and the toggle is cleared.
        if (!m_PanelSSPAR.imageAvailable() && !m_PanelSSPAL.imageAvailable())  {
            JOptionPane.showMessageDialog(m_DialogOwner,ResImg3D.MSG_CREATE_PA_LINES_FIRST, null, JOptionPane.INFORMATION_MESSAGE);
            ((JToggleButton) e.getSource()).setSelected(false);
            return;
        }

    // The dialog is filled and shown in a later event-queue task, with both full-size PA images,
    // the cube's Z size and the current data range.
    SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
            // the dialog is shown once; a failure is logged and the button cleared
            while (true) {
                try {

                JToggleButton button = (JToggleButton) e.getSource();
                m_CubeDividerDlg.setImage(m_PanelSSPAR.getFullSizeImage(), m_PanelSSPAL.getFullSizeImage(), 
                        m_VoxelCube.getSizeZ(), m_Controller.getDataRangeMin(), m_Controller.getDataRangeMax());
                LoginDialog.centerOnComponent(TMJUI.this, m_CubeDividerDlg);                
                m_CubeDividerDlg.setVisible(true);
                if (m_CubeDividerDlg.getReturnValue() == JOptionPane.YES_OPTION) {
                    button.setSelected(false);
                    return;
                }
                button.setSelected(false);
                return;
            }  catch (Exception e1)  {
                    e1.printStackTrace();
                    ((JToggleButton) e.getSource()).setSelected(false);
                    return;
                }
            }
            }
        });
    }

    
    boolean cycle = false; 
    @Override
    public void setViews(LinkedList<CView3d> views, JPopupMenu viewmenu, final boolean deleteMenu) {
    Action menuaction;
    String groupKey, name;
    Vector<JRadioButtonMenuItem> items;
    JRadioButtonMenuItem item;
    String[] sp;

    boolean show;
    int viewKind;

    name = null;
    show = false;
    groupKey = null;
    Hashtable<String, Vector<JRadioButtonMenuItem>> cache = new Hashtable<>();
        
        for (CView3d view : views) {
        final CView3d menuview = view;
            show = false;
        viewKind  = view.getViewType();
            // Annotation views named "num:key:text" are grouped by key: "5:PAR:Condyle" becomes "5
            // Right: Condyle" in group "R", and "TA" views form their own axial group. A name with
            // fewer than three parts throws here.
            if (viewKind == 4) {
        sp = view.getViewName().split(":");
        name = sp[1];
        if (name.equals("TA")) {
            groupKey = name;
            name = sp[0] + " " + ResImg3D.L_AXIAL + ": " + sp[2];
            show = true;
        } else if (name.endsWith("L")) {
            groupKey = "L";
            name = sp[0] + " Left: " + sp[2]; 
            show = true;
        } else if (name.endsWith("R")) {
            groupKey = "R";
            name = sp[0] + " Right: " + sp[2]; 
            show = true;
        }
        } else {
        viewKind  = view.getViewType();
            // Type 1 views named "name:T" go to the "user" group under their first part; views
            // tagged with another UI key are skipped.
            if (viewKind == 1) {
                groupKey = "user";
                sp = view.getViewName().split(":");
                if (sp.length > 1) {
                    if (sp[1].equals(getUIKey())) {
                        name = sp[0];
                        show = true;
                    } else show = false;
                }
            }
        }
        if (show) { 
                
        // In delete mode each item removes its view and the name is collected for the delete-all
        // entry. Otherwise the item applies the view with regeneration and sliders adjusted.
        if (deleteMenu) {
            m_DeleteAllCollection.add(menuview.getViewName());
                
            menuaction = new AbstractAction(name) {
                        @Override
                public void actionPerformed(ActionEvent e) {
                            deleteView(menuview);
                }
            };
        } else {
            menuaction = new AbstractAction(name) {
                        @Override
                public void actionPerformed(ActionEvent e) {
                    setView(menuview, true, true);
                }
            };
        }
            item = new JRadioButtonMenuItem(menuaction);
            if (groupKey != null) {
                        if (cache.containsKey(groupKey) == false) {
                items = new Vector<>();
                cache.put(groupKey, items);
                } else items = cache.get(groupKey);
            items.add(item);
            }
        }
        }
        boolean first = true;
        
        // Groups are added in a fixed order (user, axial, right, left), with a separator before
        // every non-empty group except the first.
        final String key = "user";
        if (cache.containsKey(key)) {
        items = cache.get(key);
        for (JRadioButtonMenuItem item1 : items) {
            viewmenu.add(item1);
        }
            first = false;
        }
        
        groupKey = "TA";
        if (cache.containsKey(groupKey)) {
        if (first == false)
                viewmenu.addSeparator();
        items = cache.get(groupKey);
        for (JRadioButtonMenuItem item1 : items) {
            viewmenu.add(item1);
        }
            first = false;
        }

        groupKey = "R";
        if (cache.containsKey(groupKey)) {
        if (first == false)
                viewmenu.addSeparator();
        items = cache.get(groupKey);
        for (JRadioButtonMenuItem item1 : items) {
            viewmenu.add(item1);
        }
            first = false;
        }

        groupKey = "L";
        if (cache.containsKey(groupKey)) {
        if (first == false)
                viewmenu.addSeparator();
        items = cache.get(groupKey);
        for (JRadioButtonMenuItem item1 : items) {
            viewmenu.add(item1);
        }
            first = false;
        }


        if (deleteMenu && m_DeleteAllCollection.size() > 0)
            addDeleteAllMenuItem(viewmenu);
    }
    
    

    @Override 
    public void onMeasureMode(boolean selected, int mode) {
        // Each mode number switches one measuring or drawing mode on the controller; other numbers
        // are ignored.
        if (mode == 2) {
            m_Controller.setLengthMeasureMode(selected);
        } else if (mode == 1) {
        m_Controller.setAngleMeasureMode(selected);
        } else if (mode == 3) {
        m_Controller.setPolyLengthMeasureMode(selected);
        } else if (mode == 4) {
        m_Controller.setAddTextMode(selected);
        } else if (mode == 5) {
        m_Controller.setAddArrowMode(selected);
        } else if (mode == 6) {
        m_Controller.setAddRectangleMode(selected);
        } else if (mode == 7) {
        m_Controller.setAddEllipseMode(selected);
        }
    }
        
    private void onShowRenderer(boolean show) {

        // When the left side had been stretched to full width, showing brings back the saved
        // center. A saved right divider at its maximum would keep the renderer hidden, so half the
        // height is used instead.
        if (show) {
            if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation) {
                    m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
                }
            if (m_PrevRightLocation == m_MaxRightLocation) 
                m_PrevRightLocation = m_CenterPanel.getHeight() / 2;
            m_RightPanel.setDividerLocation(m_PrevRightLocation);

            m_PanelFiFo.open(3);
            m_RendPanel.setVisible(true);
            if (m_Img3DModule.m_NewRenderingEnabled) {
                m_RendererPanel.setVisible(true);
            }
        } else {
            // Hiding saves the right divider, pushes it to the maximum so the axial panel fills
            // the column, ends any renderer maximize and closes the 3D section.
            m_PrevRightLocation = m_RightPanel.getDividerLocation();
            m_RightPanel.setDividerLocation(m_MaxRightLocation);
            if (rendIsMaximized()) {
                    m_RendererPanel.setIsMaximized(false);
                    m_IsMaximized = false;
                }
            m_PanelFiFo.close(3);
            m_RendPanel.setVisible(false);
        }

    }
     

    @Override
    protected void setDividerLocations() {
    // Min is always 1 and max is the pane size minus dividers and a small margin. A 1200×800 pane
    // with divider size 8 gives center max 1191, left max 1181, right max 789 and cross max 787.
    // The maximize checks compare against these exact values.
    m_MinCenterLocation = 1; // open (move to the right)
    m_MaxCenterLocation = m_CenterPanel.getWidth() - m_DividerSize - 1;
    m_MinLeftLocation = 1; // open (move to the right)
    m_MaxLeftLocation = m_CenterPanel.getWidth() - 2 * m_DividerSize - 3;
    if (m_RendereringEnabled) {
        m_MinRightLocation = 1; // open (move down)
        m_MaxRightLocation = m_CenterPanel.getHeight() - m_DividerSize - 3;
    }
    m_MinLeftCrossLocation = 1; // open (move down)
    m_MaxLeftCrossLocation = m_CenterPanel.getHeight() - m_DividerSize - 5;
    m_MinRightCrossLocation = 1; // open (move down)
    m_MaxRightCrossLocation = m_CenterPanel.getHeight() - m_DividerSize - 5;
    }

    private boolean axialIsMaximized() {
        if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation && m_UpperPanel.getDividerLocation() == m_MaxUpperLocation) {
            return  true;
        } 
        return false;
    }

    /**
     * True when the left divider is at max and the left cross divider at max, which leaves only
     * PAR visible.
     */
    final boolean leftPAIsMaximized() {
        if (m_LeftPanel.getDividerLocation() == m_MaxLeftLocation && m_LeftCrossPanel.getDividerLocation() == m_MaxLeftCrossLocation)
            return true;
        return false;
    }

    /**
     * True when the left divider is at max and the left cross divider at min, which leaves only CR
     * visible.
     */
    final boolean leftCrossIsMaximized() {
        if (m_LeftPanel.getDividerLocation() == m_MaxLeftLocation && m_LeftCrossPanel.getDividerLocation() == m_MinLeftCrossLocation) 
            return true;
        return false;
    }

    /**
     * True when PAL fills the area: the left divider at min, the center at max and the right cross
     * at max.
     */
    final boolean rightPAIsMaximized() {
        if (m_LeftPanel.getDividerLocation() == m_MinLeftLocation && m_CenterPanel.getDividerLocation() == m_MaxCenterLocation &&
                m_RightCrossPanel.getDividerLocation() == m_MaxRightCrossLocation) 
            return true;
        return false;
    }

    /**
     * True when CL fills the area: the left divider at min, the center at max and the right cross
     * at min.
     */
    final boolean rightCrossIsMaximized() {
        if (m_LeftPanel.getDividerLocation() == m_MinLeftLocation && m_CenterPanel.getDividerLocation() == m_MaxCenterLocation && 
                m_RightCrossPanel.getDividerLocation() == m_MinRightCrossLocation) 
            return true;
        return false;
    }

    /**
     * True when the renderer fills the window: the center at min hides the sectional columns and
     * the right at min hides the axial panel.
     */
    final boolean rendIsMaximized() {
        if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation  && m_RightPanel.getDividerLocation() == m_MinRightLocation) 
            return true;
        return false;
    }

    private void onCursorEditDialog(ActionEvent e) {
    JToggleButton button = (JToggleButton) e.getSource();
        // The settings dialog is shown or hidden to match the toggle's new state.
        LoginDialog.centerOnComponent(this, m_ShowHideDlg);
        m_ShowHideDlg.setVisible(button.isSelected());
    }


    @Override
    protected void setPrintablePanels() {
        m_ViewSaveDlg.setActionController(this.m_Controller);

        // A group is offered for printing only if it is visible. PAR and CR need their column open
        // (left divider not at min); PAR also needs the cross divider off min, and CR needs it off
        // max.
        if (!m_PanelSSPAR.panelsCleared() && m_LeftPanel.getDividerLocation() != m_MinLeftLocation) {
            if (m_LeftCrossPanel.getDividerLocation() != m_MinLeftCrossLocation)
                m_ViewSaveDlg.addPanelGroup(m_PanelSSPAR.getVisiblePanels(), m_PanelSSPAR.getRowCnt(), true, false, false, false);
            if (m_LeftCrossPanel.getDividerLocation() != m_MaxLeftCrossLocation)
                m_ViewSaveDlg.addPanelGroup(m_PanelSSR.getVisiblePanels(), m_PanelSSR.getRowCnt(), false, false, false, false);            
        }
        if (!m_PanelSSPAL.panelsCleared() && m_LeftPanel.getDividerLocation() != m_MaxLeftLocation && m_CenterPanel.getDividerLocation() != m_MinCenterLocation) {
            // The PAL/CL column counts as visible only when the gap between the center and left
            // dividers is wider than a divider plus 2 pixels.
            if (m_CenterPanel.getDividerLocation() - m_LeftPanel.getDividerLocation() > m_DividerSize + 2) {
                if (m_RightCrossPanel.getDividerLocation() != m_MinRightCrossLocation)
                    m_ViewSaveDlg.addPanelGroup(m_PanelSSPAL.getVisiblePanels(), m_PanelSSPAL.getRowCnt(), true, false,false, false);
                if (m_RightCrossPanel.getDividerLocation() != m_MaxRightCrossLocation)
                    m_ViewSaveDlg.addPanelGroup(m_PanelSSL.getVisiblePanels(), m_PanelSSL.getRowCnt(), false, false,false, false);
            }
        } 
        if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation) {
            // Without a renderer the axial panel is printable whenever the right side shows. With
            // a renderer it also needs the right divider off min, and the renderer itself needs it
            // off max.
            if (m_RendererPanel == null || (m_RendererPanel != null && m_RightPanel.getDividerLocation() != m_MinRightLocation)) {
                IPrintablePanel[] axialpanel = {m_PanelA};
                m_ViewSaveDlg.addPanelGroup(axialpanel, 1, true, false,false, false);
            }
            if (m_RendererPanel != null && m_RightPanel.getDividerLocation() != m_MaxRightLocation) {
                    IPrintablePanel[] rendpanel = {m_RendererPanel};
                m_ViewSaveDlg.addPanelGroup(rendpanel, 1, false, false,true, false);
                }
            }

        m_ViewSaveDlg.setupDialog();
    }


}
