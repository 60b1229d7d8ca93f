/*
 * Lays out three families of dental-volume slice panels in nested split panes: axial slices
 * (module key "CA") beside panoramic slices ("CP") on top, and cross sections ("CC") below,
 * optionally sharing the lower pane with a 3D renderer. On the east side is a column of
 * collapsible tool sections: level and contrast sliders with buttons, annotations, the panoramic,
 * nerve and implant editors, renderer controls and the overlay list. A PlanActionController built
 * in the constructor is the hub that every panel and editor shares; this view and the axial and
 * panoramic panels register with it as listeners, and user actions and restored views are pushed
 * into it. View state is written out as ViewAttrib lists keyed by module key and attribute id, and
 * read back by setView. Bulk changes switch the controller's generation state off first and back
 * on afterwards.
 */
package torrotor.implant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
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
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.CubeDividerDlg;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.PanoramaEditor;
import torrotor.panoramic.PanoramicPanel;
import torrotor.panoramic.SliceControllerPan;
import torrotor.renderer.RendPreset;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.Levels3dDlg;
import torrotor.ui.OverlayList;
import torrotor.ui.RenderMode;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;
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
 * Listens to action mode events (maximize and restore panes, open property dialogs), slice events
 * (keep the render combos in step) and module events (claim or release the shared renderer when
 * modules switch). Its image change handler is not tied to an interface here but follows the same
 * id scheme as the others.
 */
public class SectionUI extends AbstractUI
                       implements ActionModeChangeListener,
                                  ModuleChangeListener,
                                  SliceChangeListener {

    /**
     * Set true only by image event 8. resetView and setView hand this value back to the controller
     * as the generation state, setImageVisible needs it together with m_Selected, and setSizes
     * calls revalidate only while it is still false.
     */
    private boolean m_InitDone = false;             //wait for data aquistion

    /**
     * Replaced in setImageVisible by the cube image's pixel size whenever that size is positive
     * and differs from the current value; otherwise it keeps this starting value.
     */
    private double m_PixelSize = 0.16;

    /**
     * Built with module key "CC". Unlike the axial and panoramic panels, createGUI does not
     * register it as a slice change listener.
     */
    private SectionalScrollPanelPlan m_PanelSS; //panel for displaying sectional slices

    /**
     * Created in the constructor with UI key "C". Every scroll panel and editor receives this same
     * instance, so per-panel slice options, the current panoramic and the data range all live in
     * it.
     */
    private PlanActionController m_Controller;

    private AxialScrollPanelPlan m_PanelAS; //panel holding axial slices
    private PanoramicScrollPanelPlan m_PanelPS; //panel holding panoramic slices
    private JPanel m_PanelR;                    //panel for holding 3d renderer

    /**
     * Filled by createButtonPanel at two buttons per row, then placed between rigid gaps inside
     * the adjust panel.
     */
    private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(1);

    /**
     * component for editing panoramic slices
     */
    private PanoramaEditor m_PanoramaEditor;

    /**
     * component for editing cross sections
     */
    private SectionSliceEditor m_SectionEditor;


    /**
     * Created in createButtonPanel and shown only through onCubeDividerDialog, after any panoramic
     * regeneration has finished.
     */
    private CubeDividerDlg m_CubeDividerDlg;

    /**
     * Created in createButtonPanel from local setting 19. Action event 47 reads its values back
     * and stores them, mirrored by the cross-section panel, under setting 19 again.
     */
    private ShowHideSettingsSecDlg m_ShowHideDlg;

    /**
     * component for editing nerve roots
     */
    private NerveEditor m_NerveEditor;

    /**
     * component for placing and editing implants
     */
    private ImplantEditor m_ImplantEditor;

    /**
     * These three listeners exist only when a renderer panel is present. setSizes attaches them
     * after it has placed the dividers, so divider moves made before then reach none of them.
     */
    private PropertyChangeListener m_UpperPanelListener;
    private PropertyChangeListener m_LowerPanelListener;
    private PropertyChangeListener m_CenterPanelListener;


    /**
     * Each content panel below is paired with a clickable label panel. Pressing the label closes
     * the content through m_PanelFiFo, or opens it when the cube has data.
     */
    private JPanel m_AdjustPanel;
    private JPanel m_AdjustLabelPanel;

    private JPanel m_PanPanel;
    private JPanel m_PanLabelPanel;

    private JPanel m_NervePanel;
    private JPanel m_NerveLabelPanel;

    /**
     * Registered in m_PanelFiFo as index 4, the index that the renderer show and hide paths open
     * and close.
     */
    private JPanel m_RendPanel;         //panel for controlling rendered surface view
    private JPanel m_RendLabelPanel;    //handle for expanding rend panel

    private JPanel m_AnnotationPanel;
    private JPanel m_AnnotationLabelPanel;

    private static final Cursor WAIT_CURSOR   = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    private static final Cursor DEFAULT_CURSOR
                        = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR );

    /**
     * East-side column that receives, in order, each section's label panel, content panel and
     * spacing struts, ending with vertical glue so the sections stack at the top.
     */
    JPanel controls;   //panel containing all control elements

    /**
     * The super constructor must run first because the controller is built from the image
     * controller, cube and orientation fields it sets. m_PanelFiFo must exist before createGUI,
     * which registers every collapsible panel in it.
     */
    public SectionUI(JFrame owner,
              VoxelCube cube,
              CubeOrientation orient,
              boolean enable2DRenderer,
              AbstractRenderingPanel rendererPanel,
              Img3DModule img3DModule,
              ImageController imageController,
              SliceControllerPan sliceCtrl,
              PlanController planController) {

        super(owner,cube, orient,enable2DRenderer,rendererPanel,img3DModule,imageController);


        m_Controller = new PlanActionController(sliceCtrl,
                m_ImageController,
                planController,
                m_VoxelCube,
                m_Orientation,
                "C");

        m_PanelFiFo = new PanelFiFo();
        createGUI();
    }

    /**
     * Matches the "C" key given to the controller. Action events are acted on only when their
     * controller reports this key, and module change events compare it to decide whether this view
     * is now the visible one.
     */
    public String getUIKey(){
        return "C";
    }

    /**
     * Collect the attributes describing the current state of this view.
     */
    public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer){
        // Writes the global data range under this UI's key, then thickness, distance, grid panel
        // count (6) and row count (7) for each module, cross-section slice, arc and mirror flags,
        // and the panoramic auto flags. Doubles go through m_DecimalFormat and are parsed back,
        // which rounds them to that format's precision; with a two-decimal pattern 0.456 would be
        // stored as 0.46. Per-panel overrides from getViewSubAttributes are appended last.
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        ViewAttrib viewAttr = null;

        viewAttr = createViewAttrib(viewId,2,getUIKey(),m_Controller.getDataRangeMin());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId,3,getUIKey(),m_Controller.getDataRangeMax());
        attributes.add(viewAttr);
        // Axial thickness is queried by module key, unlike the panoramic and section thickness
        // getters, and is stored under "CA".
        viewAttr = createViewAttrib(viewId,4,"CA",Double.valueOf(m_DecimalFormat.format(m_Controller.getAxialThickness("CA"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId,5,"CA",Double.valueOf(m_DecimalFormat.format(m_Controller.getAxialDistance())).doubleValue());
        attributes.add(viewAttr);
        // setView turns these two counts back into a grid as panelCnt/rowCnt columns by rowCnt
        // rows.
        viewAttr = createViewAttrib(viewId,6,"CA",m_PanelAS.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId,7,"CA",m_PanelAS.getRowCnt());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,1,"CP",m_Controller.getCurrentPanoramicId());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId,4,"CP",Double.valueOf(m_DecimalFormat.format(m_Controller.getPanoramaThickness())).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId,5,"CP",Double.valueOf(m_DecimalFormat.format(m_Controller.getPanoramicDistance())).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId,6,"CP",m_PanelPS.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId,7,"CP",m_PanelPS.getRowCnt());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,4,"CC",Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionThickness())).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId,5,"CC",Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionDistance())).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId,9,"CC",Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionWidth())).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId,6,"CC",m_PanelSS.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId,7,"CC",m_PanelSS.getRowCnt());
        attributes.add(viewAttr);
        // The fractional cross-section slice; setView reads id 24 before falling back to the
        // view's integer X slice.
        viewAttr = createViewAttrib(viewId,24,"CC",m_PanelSS.getSlice());
        attributes.add(viewAttr);
        // Boolean modes are stored as 1 or 0; setView treats only 1 as on for these two.
        viewAttr = createViewAttrib(viewId,25,"CC",(m_PanelSS.getFullArcMode() ? 1:0));
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId,29,"CC",(m_PanelSS.getArchMirrorMode() ? 1:0));
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,30,"CP",(m_Controller.getPanoramicAutoAdjust() ? 1:0));
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId,31,"CP",(m_Controller.getPanoramicAutofocus() ? 1:0));
        attributes.add(viewAttr);

        // Sharpen is written only when it is nonzero, so a view saved without sharpening carries
        // no id 22 entry at all.
        if (m_ImageController.getSharpen() != 0){
            viewAttr = createViewAttrib(viewId,22,getUIKey(),m_ImageController.getSharpen());
            attributes.add(viewAttr);
        }

        // Renderer values are included only on request and only when a renderer panel exists.
        // setView reads them back only for type 1 views.
        if (includeRenderer
                && m_RendererPanel != null){
            viewAttr = createViewAttrib(viewId,13,getUIKey(),m_ImageController.getRendBrightness());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId,14,getUIKey(),m_ImageController.getRendContrast());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId,12,getUIKey(),m_ImageController.getRendThreshold());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId,11,getUIKey(),m_ImageController.getRendTransparency());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId,27,getUIKey(),m_ImageController.getRendMode());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId,15,getUIKey(),m_ImageController.getRendRotation());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId,16,getUIKey(),m_ImageController.getRendTilt());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId,17,getUIKey(),m_ImageController.getRendScale());
            attributes.add(viewAttr);
            double rendCut = m_ImageController.getRendCut();
            viewAttr = createViewAttrib(viewId,18,getUIKey(),rendCut);
            attributes.add(viewAttr);

            // The translation vector is split into three scalar attributes, ids 19, 20 and 21 for
            // x, y and z, which setView reassembles into a new Vector3d.
            Vector3d translation = m_ImageController.getRendTranslation();
            viewAttr = createViewAttrib(viewId,19,getUIKey(),translation.x);
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId,20,getUIKey(),translation.y);
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId,21,getUIKey(),translation.z);
            attributes.add(viewAttr);
        }
        attributes.addAll(getViewSubAttributes(viewId));

        return attributes;
    }

    private void setViewSubAttributes(CView3d cview){
        // Preset-driven sliders are switched off and every per-panel option of all three modules
        // is cleared first, so options from the previously shown view cannot survive into this
        // one. Each stored entry carries its panel id offset by 1000 in the view position: an
        // entry at position 1003 restores panel 3.
        bPanoramicRenderSlidersOn = false;
        m_Controller.clearSliceImageOptions("CP");
        m_Controller.clearSliceImageOptions("CA");
        m_Controller.clearSliceImageOptions("CC");

        for (int attrId : AbstractSlicePanel.SLICEVIEWOPTS){
            ArrayList<ViewAttrib> viewAttrList = cview.getViewAttributeList(attrId);
            for (ViewAttrib att : viewAttrList){
                String moduleKey = att.getModuleKey();
                double subVal = att.getDoubleValue();
                int subPos = att.getViewPosition() - 1000;
                m_Controller.setSliceImageOptions(subPos, attrId, subVal, moduleKey);
            }
        }
    }

    /**
     * For every module and slice option id, each visible panel's value is compared with the
     * module's common value (COMMON_ID). An entry is written only when the panel differs from it,
     * or for every panel when there is no common value. The panel id is stored as view position
     * plus 1000, which setViewSubAttributes subtracts again.
     */
    private LinkedList<ViewAttrib> getViewSubAttributes(int viewId){
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        ViewAttrib viewAttr = null;


        int[] attrIds = AbstractSlicePanel.SLICEVIEWOPTS;
        String[] moduleKeys = new String[] {"CP", "CC", "CA"};
        Double globalVal = null;

        for (String moduleKey : moduleKeys){
            ArrayList<Integer> panelIds = new ArrayList<Integer>();
            if (moduleKey.equals("CP")){
                panelIds = m_PanelPS.getVisiblePanelIds();
            }
            else if (moduleKey.equals("CA")){
                panelIds = m_PanelAS.getVisiblePanelIds();
            }
            else if (moduleKey.equals("CC")){
                panelIds = m_PanelSS.getVisiblePanelIds();
            }

            for (int attrId:attrIds){

                // The common value is fetched once per module and option id, before the per-panel
                // loop. The id 53 branch below may set it to null, and that holds for every
                // remaining panel of this id.
                globalVal = m_Controller.getSliceImageOptions(SliceViewOptionsGroup.COMMON_ID.intValue(), attrId, moduleKey);
                for (int subPos:panelIds){
                    Double subVal = m_Controller.getSliceImageOptions(subPos, attrId, moduleKey);

                    if (subVal != null){

                        // Both values are rounded through m_DecimalFormat before they are
                        // compared, so differences below the format's precision produce no entry.
                        double subval = Double.valueOf(m_DecimalFormat.format(subVal));
                        // The MIN_VALUE fallback never decides the outcome: when globalVal is null
                        // the first test below already selects the panel.
                        double globalval = (globalVal != null) ? Double.valueOf(m_DecimalFormat.format(globalVal)) : Double.MIN_VALUE;

                        // the render mode is always stored per panel
                        if (attrId == 53
                            && globalVal != null){
                            // Double.MIN_VALUE is the smallest positive double, so a common render
                            // mode of 0 is kept. Panels whose mode is also 0 are then skipped like
                            // any other matching option.
                            if (globalVal > Double.MIN_VALUE){
                                globalVal = null;
                            }
                        }

                        if (globalVal == null
                                ||
                                (globalVal != null
                                 && subval != globalval)
                            ){
                            // The extra position argument is what marks this as a per-panel entry,
                            // rather than one of the module-wide entries written by
                            // getViewAttributes.
                            viewAttr = createViewAttrib(viewId,attrId, moduleKey,subval,subPos + 1000);
                            attributes.add(viewAttr);
                        }
                    }
                }
            }
        }
        return attributes;
    }

    public Model2D getCurrentModel2D(){
        return m_CurrentModel2D;
    }

    /**
     * Does nothing when no model is current. A model whose viewType() is true has its stored view
     * looked up by annotation number and deleted. Type 2 deletes the controller's current nerve,
     * and any other type is left alone.
     */
    public void deleteCurrentModel2D(){
        if (m_CurrentModel2D != null){
            int type = m_CurrentModel2D.getType();
            if (m_CurrentModel2D.viewType()){
                CView3d view = m_Controller.getView(m_CurrentModel2D.getAnnotationNumber());
                deleteView(view);
            }
            else if (type == 2){
                m_Controller.deleteCurrentNerve();
            }
        }
    }

    /**
     * Forwards directly to the controller. While it is false, the many setters used by resetView
     * and setView run without triggering regeneration.
     */
    public void setGenerationState(boolean state){
        m_Controller.setGenerationState(state);
    }

    /**
     * Applies the first stored view of type 5, the type that image event 4 saves for this view,
     * without touching generation state or sliders. setImageVisible turns generation back on
     * afterwards. Nothing happens without an image module or when no type 5 view exists.
     */
    public void setStoredValues(){
        if (m_Img3DModule != null){
            LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube,true);        //retrieve stored view settings
            Iterator iterator = views.iterator();
            while (iterator.hasNext()){
                CView3d view = (CView3d)iterator.next();
                if (view.getViewType() == 5){
                    setView(view,false, false);
                    break;
                }
            }
        }
    }

    /**
     * View all slices, no cropping, rotation and tilt
     */
    public void resetView(){

         // Generation is switched off first so the orientation reset, renderer defaults, thickness
         // and grid changes below do not each regenerate images. At the end it is restored to
         // m_InitDone, which leaves it off if the image has not finished loading.
         m_Controller.setGenerationState(false);
         m_Orientation.resetView();
         m_Orientation.cubeTurned();

         //renderer
         if (m_RendererPanel != null){
             // Cropping is undone by handing the renderer the cube's full raw image again.
             // Renderer defaults are then reapplied and pushed to the sliders before the image and
             // view operations are refreshed.
             m_RendererPanel.resetCropRawImage();
             CImage im = m_VoxelCube.getCImage();
             if (im != null){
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

         setDefaultLevels();
         // Thickness 3 is set on both the image controller and the plan controller. The default
         // grids are then five cross sections in one row and a single axial and a single panoramic
         // panel.
         m_ImageController.setThickness(3);
         m_Controller.setThickness(3);
         m_Controller.setDefaultView();

         m_PanelSS.setGridSize(5, 1);
         m_PanelPS.setGridSize(1,1);
         m_PanelAS.setGridSize(1,1);

         m_Controller.setGenerationState(m_InitDone);

         // Cube edit mode is turned off in both the button and the controller, so the two do not
         // disagree after a reset.
         m_EditCubeButton.setSelected(false);
         m_Controller.setCubeEditMode(false);

    }


    /**
     * Set the current view to a stored view.
     */
    public void setView(CView3d cview, boolean adjustGenerationState, boolean setsliders){

        // A view without attributes is ignored entirely, and generation state is not touched.
        // Otherwise generation goes off while the view is applied. It comes back on only when
        // adjustGenerationState is true: menu selections pass true, while setStoredValues passes
        // false and leaves the restore to setImageVisible.
        if (cview.getViewAttributes().size() == 0){
            return;
        }
        View3d view = cview.getView3d();

        m_Controller.setGenerationState(false);

        m_Orientation.setView(cview);

        // Type 4 views restore a single module from an annotation view. Types 5, 1 and 7 restore
        // all modules. Any other type skips straight to the slice positions after the try block's
        // first test.
        int type = Integer.valueOf(view.getViewType()).intValue();
        if (type != 4){
            double gamma = view.getViewGamma();
            // Gamma is applied to the cube only when positive, but the value read here is still
            // passed to updateLookupTable below.
            if (gamma > 0){
                m_VoxelCube.setGammaValue(view.getViewGamma());
            }

            int level = view.getViewLevel();
            int window = view.getViewWindow();

            // The lookup table spans level minus half the window to level plus half the window.
            // Level 400 with window 2000 gives -600 to 1400. A negative level or window leaves the
            // table as it was and only logs.
            if (setsliders
                    && level >= 0 && window >= 0){
                m_VoxelCube.updateLookupTable(level - window/2,level + window/2,gamma);
                m_ImageController.lookupTableChanged();
            }
            else if (setsliders){
               System.out.println("VoxelCubeUI:setView:View has bad level and window values");
            } 
        }

        // Signalled after the orientation and lookup table have both been set from the stored
        // view.
        m_Orientation.cubeTurned();

        ViewAttrib viewAttrib;

        try{
            // Any missing attribute makes getViewAttribute return null, and the next dereference
            // throws. The catch below then stops the restore, leaving the settings applied so far
            // in place.
            if (type != 5
                 && type != 1
                 && type != 7){

                if (type == 4){
                    // Annotation view names have the form "number:key:label", so sp[1] is the
                    // module key. A name with fewer than two parts throws here, and the catch
                    // reports a deprecated view.
                    String[] sp = view.getViewName().split(":");
                    String key = sp[1];

                    if (key.endsWith("P")){

                        // Panoramic restore: choose the stored panoramic curve, then thickness,
                        // data range, focal distance and grid. The order matches the full restore
                        // further down.
                        viewAttrib = cview.getViewAttribute(CView3d.PANORAMIC_ID);
                        m_Controller.setCurrentPanoramic(viewAttrib.getStringValue());

                        viewAttrib = cview.getViewAttribute(CView3d.THICKNESS, "CP");
                        m_Controller.adjustPanoramaThickness(viewAttrib.getDoubleValue(),false, "CP");

                        viewAttrib = cview.getViewAttribute(CView3d.RANGE_MIN);
                        int min = viewAttrib.getIntValue();
                        viewAttrib = cview.getViewAttribute(CView3d.RANGE_MAX);
                        int max = viewAttrib.getIntValue();

                        m_Controller.setDataRange(min,max);

                        viewAttrib = cview.getViewAttribute(CView3d.DISTANCE, "CP");
                        m_Controller.adjustPanoramaDistance(viewAttrib.getDoubleValue(),false);

                        viewAttrib = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, m_PanelPS.getModuleKey());
                        int panelCnt = viewAttrib.getIntValue();
                        viewAttrib = cview.getViewAttribute(CView3d.GRID_ROW_CNT, m_PanelPS.getModuleKey());
                        int rowCnt = viewAttrib.getIntValue();
                        // Grid columns are panelCnt/rowCnt: 6 panels in 2 rows give 3 columns by 2
                        // rows. A row count of 0 throws ArithmeticException, which ends in the
                        // catch below.
                        m_PanelPS.setGridSize(panelCnt/rowCnt,rowCnt);
                    }
                    else if (key.endsWith("C")){

                        viewAttrib = cview.getViewAttribute(CView3d.PANORAMIC_ID);
                        m_Controller.setCurrentPanoramic(viewAttrib.getStringValue());

                        viewAttrib = cview.getViewAttribute(CView3d.DISTANCE,"CC");
                        double distance = viewAttrib.getDoubleValue();

                        viewAttrib = cview.getViewAttribute(CView3d.WIDTH,"CC");
                        double width = viewAttrib.getDoubleValue();

                        // Section distance and width are applied together in one adjustSection
                        // call rather than one at a time.
                        m_Controller.adjustSection(distance,
                                                   width,
                                                   false);

                        viewAttrib = cview.getViewAttribute(CView3d.RANGE_MIN);
                        int min = viewAttrib.getIntValue();

                        viewAttrib = cview.getViewAttribute(CView3d.RANGE_MAX);
                        int max = viewAttrib.getIntValue();

                        m_Controller.setDataRange(min,max);

                        viewAttrib = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, m_PanelSS.getModuleKey());
                        int panelCnt = viewAttrib.getIntValue();
                        viewAttrib = cview.getViewAttribute(CView3d.GRID_ROW_CNT, m_PanelSS.getModuleKey());
                        int rowCnt = viewAttrib.getIntValue();
                        m_PanelSS.setGridSize(panelCnt/rowCnt,rowCnt);

                        viewAttrib = cview.getViewAttribute(CView3d.THICKNESS, "CC");
                        m_Controller.adjustSectionThickness(viewAttrib.getDoubleValue(),false, "CC");

                        // Views saved without the full arc attribute switch full cross-section
                        // mode off, rather than keeping whatever mode was active.
                        viewAttrib = cview.getViewAttribute(CView3d.FULL_ARC_MODE);
                        if (viewAttrib != null){
                            m_Controller.setFullCrossSectionMode((viewAttrib.getIntValue() == 1));
                        }
                        else{
                            m_Controller.setFullCrossSectionMode(false);
                        }

                    }

                    else if (key.endsWith("A")){

                        // The axial restore sets only distance, thickness and grid. It leaves the
                        // panoramic curve and data range unchanged.
                        viewAttrib = cview.getViewAttribute(CView3d.DISTANCE, "CA");
                        m_Controller.adjustAxialDistance(viewAttrib.getDoubleValue(),false);

                        viewAttrib = cview.getViewAttribute(CView3d.THICKNESS, "CA");
                        m_Controller.adjustAxialThickness(viewAttrib.getDoubleValue(),false, "CA");

                        viewAttrib = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, "CA");
                        int panelCnt = viewAttrib.getIntValue();
                        viewAttrib = cview.getViewAttribute(CView3d.GRID_ROW_CNT, "CA");
                        int rowCnt = viewAttrib.getIntValue();

                        m_PanelAS.setGridSize(panelCnt/rowCnt,rowCnt);
                     }
                }
            }

            else{

                // Full restore for stored view types 5, 1 and 7. Every module's geometry is set,
                // then the panoramic flags, the cross-section modes, the renderer (type 1 only)
                // and finally the per-panel options.
                viewAttrib = cview.getViewAttribute(CView3d.PANORAMIC_ID);
                m_Controller.setCurrentPanoramic(viewAttrib.getStringValue());

                viewAttrib = cview.getViewAttribute(CView3d.THICKNESS, "CP");
                m_Controller.adjustPanoramaThickness(viewAttrib.getDoubleValue(),false, "CP");

                viewAttrib = cview.getViewAttribute(CView3d.DISTANCE,"CC");
                double distance = viewAttrib.getDoubleValue();

                viewAttrib = cview.getViewAttribute(CView3d.WIDTH,"CC");
                double width = viewAttrib.getDoubleValue();

                m_Controller.adjustSection(distance,
                                           width,
                                           false);
                viewAttrib = cview.getViewAttribute(CView3d.RANGE_MIN);
                int min = viewAttrib.getIntValue();
                viewAttrib = cview.getViewAttribute(CView3d.RANGE_MAX);
                int max = viewAttrib.getIntValue();

                m_Controller.setDataRange(min,max);


                viewAttrib = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, m_PanelSS.getModuleKey());
                int panelCnt = viewAttrib.getIntValue();
                viewAttrib = cview.getViewAttribute(CView3d.GRID_ROW_CNT, m_PanelSS.getModuleKey());
                int rowCnt = viewAttrib.getIntValue();
                m_PanelSS.setGridSize(panelCnt/rowCnt,rowCnt);


                viewAttrib = cview.getViewAttribute(CView3d.DISTANCE, "CA");
                m_Controller.adjustAxialDistance(viewAttrib.getDoubleValue(),false);

                //panoramic
                 viewAttrib = cview.getViewAttribute(CView3d.DISTANCE, "CP");
                m_Controller.adjustPanoramaDistance(viewAttrib.getDoubleValue(),false);

                viewAttrib = cview.getViewAttribute(CView3d.THICKNESS, "CA");
                m_Controller.adjustAxialThickness(viewAttrib.getDoubleValue(),false, "CA");

                viewAttrib = cview.getViewAttribute(CView3d.THICKNESS, "CC");
                m_Controller.adjustSectionThickness(viewAttrib.getDoubleValue(),false, "CC");

                viewAttrib = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, m_PanelPS.getModuleKey());
                panelCnt = viewAttrib.getIntValue();
                viewAttrib = cview.getViewAttribute(CView3d.GRID_ROW_CNT, m_PanelPS.getModuleKey());
                rowCnt = viewAttrib.getIntValue();
                m_PanelPS.setGridSize(panelCnt/rowCnt,rowCnt);

                viewAttrib = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, m_PanelAS.getModuleKey());
                panelCnt = viewAttrib.getIntValue();
                viewAttrib = cview.getViewAttribute(CView3d.GRID_ROW_CNT, m_PanelAS.getModuleKey());
                rowCnt = viewAttrib.getIntValue();
                m_PanelAS.setGridSize(panelCnt/rowCnt,rowCnt);

                // Autolevels is turned off when the attribute is missing. Autofocus is only ever
                // switched on here: a missing or zero value leaves the current autofocus mode
                // unchanged.
                viewAttrib = cview.getViewAttribute(CView3d.PAN_AUTOLEVELS, "CP");
                m_Controller.setPanoramicAutoAdjust( (viewAttrib != null)
                                                              && (viewAttrib.getIntValue() != 0));

                viewAttrib = cview.getViewAttribute(CView3d.PAN_AUTOFOCUS, "CP");
                if ( viewAttrib != null && viewAttrib.getIntValue()==1){
                    m_Controller.setPanoramicAutofocusMode(true);
                }

                viewAttrib = cview.getViewAttribute(CView3d.FULL_ARC_MODE);
                if (viewAttrib != null){
                    m_Controller.setFullCrossSectionMode((viewAttrib.getIntValue() == 1));
                }
                else{
                    m_Controller.setFullCrossSectionMode(false);
                }

                viewAttrib = cview.getViewAttribute(CView3d.ARCH_MIRROR_MODE);
                if (viewAttrib != null){
                    m_Controller.archMirrorCrossSections((viewAttrib.getIntValue() == 1));
                }
                else{
                    m_Controller.archMirrorCrossSections(false);
                }

                //renderer

                viewAttrib=cview.getViewAttribute(CView3d.REND_BRIGHTNESS);
                // Renderer state is restored only for type 1 views, only when a renderer panel
                // exists, and only when brightness was saved. getViewAttributes writes these
                // attributes only when includeRenderer is set.
                if (type == 1
                    && m_RendererPanel != null
                    && viewAttrib!=null) {

                  //Brightness
                  int val = viewAttrib.getIntValue();
                  setBrightness(val, true);

                    //Contrast
                    viewAttrib=cview.getViewAttribute(CView3d.REND_CONTRAST);
                    val = viewAttrib.getIntValue();
                    setContrast(val, true);

                    //Threshold
                    viewAttrib=cview.getViewAttribute(CView3d.REND_THRESHOLD);
                    val = viewAttrib.getIntValue();
                    setThreshold(val, true);

                    //Transparency
                    viewAttrib=cview.getViewAttribute(CView3d.REND_TRANSPARENCY);
                    val = viewAttrib.getIntValue();
                    setTransparency(val, true);

                    //RendMode
                    viewAttrib=cview.getViewAttribute(CView3d.REND_MODE);
                    // Views without a stored render mode get mode 2.
                    if (viewAttrib != null){
                        val = viewAttrib.getIntValue();
                    }
                    else{
                        val = 2;
                    }
                    m_ImageController.setRendMode(val);


                    //Rotation
                    viewAttrib=cview.getViewAttribute(CView3d.REND_ROTATION);
                    double dval = viewAttrib.getDoubleValue();
                    m_ImageController.setRendRotation(dval);

                    //Tilt
                    viewAttrib=cview.getViewAttribute(CView3d.REND_TILT);
                    dval = viewAttrib.getDoubleValue();
                    m_ImageController.setRendTilt(dval);

                    //Scale
                    viewAttrib=cview.getViewAttribute(CView3d.REND_SCALE);
                    dval = viewAttrib.getDoubleValue();
                    m_ImageController.setRendScale(dval);

                    //Cut
                    viewAttrib=cview.getViewAttribute(CView3d.REND_CUT);
                    dval = viewAttrib.getDoubleValue();
                    m_ImageController.setRendCut(dval);

                    //Translation
                    Vector3d translation = new Vector3d();
                    viewAttrib=cview.getViewAttribute(CView3d.REND_TRANSLATION_X);
                    translation.x = viewAttrib.getDoubleValue();
                    viewAttrib=cview.getViewAttribute(CView3d.REND_TRANSLATION_Y);
                    translation.y = viewAttrib.getDoubleValue();
                    viewAttrib=cview.getViewAttribute(CView3d.REND_TRANSLATION_Z);
                    translation.z = viewAttrib.getDoubleValue();
                    m_ImageController.setRendTranslation(translation);

                    // The renderer panel was already checked for null when this block was entered,
                    // so this test is always true here.
                    if (m_RendererPanel != null) {
                        m_RendererPanel.updateImage();
                        m_RendererPanel.updateViewOperations(); //translate,rotate,tilt,zoom
                    }
                }
                // Per-panel options are restored last, after the module-wide thickness and grid,
                // and only on this full-restore path.
                setViewSubAttributes(cview);

            }

           // The cross-section slice prefers the fractional id 24 attribute and falls back to the
           // view's X slice. Negative slice coordinates mean none was stored and are skipped, as
           // are Y and Z below.
           viewAttrib = cview.getViewAttribute(24,"CC");
           if (viewAttrib != null){
               double slice = viewAttrib.getDoubleValue();
               m_Controller.setSectionalSlice(slice,false);
           }
           else if (view.getSliceX() >= 0){
              double slice = view.getSliceX();
              m_Controller.setSectionalSlice(slice,false);
           }

           if (view.getSliceY() >= 0){
               m_Controller.setPanoramicFocus(view.getSliceY(),false);
           }
           if (view.getSliceZ() >= 0){
              m_Controller.setAxialSlice(view.getSliceZ(),false);
           }
       }
       catch (Exception e)
       {
          e.printStackTrace(System.out);
          // Only annotation views raise a dialog. Failures in other view types are just printed.
          if (type == 4){
           JOptionPane.showMessageDialog(m_DialogOwner,
                                         ResImg3D.MSG_DEPRECATED_VIEW,
                                         ResImg.MSG_INPUT_ERROR,
                                         JOptionPane.ERROR_MESSAGE);
          }
       }

       if (adjustGenerationState){
           m_Controller.setGenerationState(m_InitDone);
       }
    }

    /**
     * Setup the GUI.
     */
    private void createGUI() {


        // Builds the whole layout in a fixed order. Listeners are registered first, the slice
        // panels and split panes follow, then the east control column with its fifo registrations,
        // the slider listeners with their default values, and finally the button list.
        setLayout(new BorderLayout());

        m_Controller.addModeChangeListener(this);
        m_Controller.addSliceChangeListener(this);

        //top panel with axial and panoramic views
        m_PanelAS = new AxialScrollPanelPlan(m_VoxelCube,m_Orientation,this,m_Controller,"CA");
        m_Controller.addSliceChangeListener(m_PanelAS);

        m_PanelPS = new PanoramicScrollPanelPlan(m_VoxelCube,m_Orientation,this,m_Controller,"CP");
        m_Controller.addSliceChangeListener(m_PanelPS);

        m_PanelSS = new SectionalScrollPanelPlan(m_VoxelCube,m_Orientation,this,m_Controller,"CC");

        // The axial and panoramic panels share the top row, with the divider placed at 500 pixels
        // before any saved layout is applied in setSizes.
        m_UpperPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,m_PanelAS,m_PanelPS);
        m_UpperPanel.setOneTouchExpandable(true);
        m_UpperPanel.setDividerLocation(500);

        m_UpperPanel.setDividerSize(m_DividerSize);
        m_UpperPanel.setBorder(null);


        if (m_RendereringEnabled){
           try{
                // Loading the Java3D canvas class probes whether Java3D is installed. If it is
                // missing, the renderer is not registered for controller or image events, but the
                // layout below still includes the renderer panel whenever one was supplied.
                Class.forName("javax.media.j3d.Canvas3D");
                m_Controller.addSliceChangeListener(m_RendererPanel);
                m_Controller.addModeChangeListener(m_RendererPanel);
                m_Controller.addAnnotationChangeListener(m_RendererPanel);
                m_Controller.addModelChangeListener(m_RendererPanel);
                m_ImageController.addImageChangeListener(m_RendererPanel);
            }catch(Throwable t){
                System.out.println("Java3D Init Error");
                t.printStackTrace(System.out);
            }
        }

        if (m_RendererPanel != null){

            // Restores the saved divider positions and a normal canvas size. It is passed to the
            // renderer as the restore action when this module becomes visible.
            m_ActionRestore = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  restore();
                }
            };


            // Maximizing saves the center and lower divider positions and then collapses both
            // toward the renderer. Its canvas becomes a square of the center pane's height minus
            // 8: a height of 808 gives 800 by 800. A second maximize while already maximized is
            // ignored.
            m_ActionMaxR = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (!m_IsMaximized){
                        m_IsMaximized = true;

                        m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                        m_PrevLowerLocation = m_LowerPanel.getDividerLocation();

                        m_CenterPanel.setDividerLocation(m_MinCenterLocation);

                        m_LowerPanel.setDividerLocation(m_MinLowerLocation);

                        m_RendererPanel.setIsMaximized(true);

                        int max = m_CenterPanel.getHeight() -8;
                        m_RendererPanel.setCanvasSize(new Dimension(max,max));
                        m_RendererPanel.setIsMaximized(true);
                        m_ShowRendButton.setSelected(true);
                    }
                }
            };


           //crossSectional panel with rendering panel
           m_PanelR = createRendPanel(false);            //get panel without title
           // With a renderer, the cross sections share the bottom row with the renderer panel.
           m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelSS,m_PanelR);

           // Zero minimum and maximum sizes let the divider travel right to either edge, so the
           // renderer or the cross sections can fill the whole row.
           m_LowerPanel.getRightComponent().setMaximumSize(new Dimension(0,0));
           m_LowerPanel.getRightComponent().setMinimumSize(new Dimension(0,0));
           m_LowerPanel.setOneTouchExpandable(true);
           m_LowerPanel.setDividerLocation(0.5);
           m_LowerPanel.setDividerSize(m_DividerSize);

           // top and bottom panels
           m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.m_UpperPanel, this.m_LowerPanel);


           // Re-derives the axial and panoramic maximize button states whenever the upper split
           // pane fires a property change, such as a divider move.
           m_UpperPanelListener = new PropertyChangeListener(){
              public void propertyChange(PropertyChangeEvent event) {
                   m_PanelPS.setButtonState(false);
                   m_PanelAS.setButtonState(false);
                   if (axialIsMaximized()){
                       m_PanelAS.setButtonState(true);
                   }else if (panoramicIsMaximized()){
                       m_PanelPS.setButtonState(true);
                   }
              }
           };

           // A lower divider within 50 pixels of its maximum is snapped to the maximum and treated
           // as a closed renderer: the show button is cleared and the renderer controls (fifo
           // index 4) are closed. Otherwise the renderer counts as shown, unless the center
           // divider hides the whole bottom row.
           m_LowerPanelListener = new PropertyChangeListener(){
              public void propertyChange(PropertyChangeEvent event) {

                   m_PanelSS.setButtonState(false);
                   m_PanelPS.setButtonState(false);
                   m_PanelAS.setButtonState(false);
                   m_RendererPanel.setIsMaximized(false);
                   m_IsMaximized = false;

                   if (m_LowerPanel.getDividerLocation() > m_MaxLowerLocation - 50){

                       if (m_LowerPanel.getDividerLocation() != m_MaxLowerLocation){
                             m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
                       }
                       m_ShowRendButton.setSelected(false);
                       m_PanelFiFo.close(4);
                       if (crossSecIsMaximized()){
                           m_PanelSS.setButtonState(true);
                       }
                   }
                   else{
                       if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation)
                       {
                         m_ShowRendButton.setSelected(true);
                         m_RendererPanel.setVisible(true);
                       }
                       if (rendIsMaximized()){
                           m_RendererPanel.setIsMaximized(true);
                           m_IsMaximized = true;
                       }
                   }
              }
           };

           // A center divider at its maximum hides the bottom row, so the renderer show button and
           // controls are closed. Otherwise the renderer is shown if the lower divider is not at
           // its maximum, and the maximize states are worked out again.
           m_CenterPanelListener = new PropertyChangeListener(){

              public void propertyChange(PropertyChangeEvent event) {

                   m_PanelSS.setButtonState(false);
                   m_PanelPS.setButtonState(false);
                   m_PanelAS.setButtonState(false);
                   m_RendererPanel.setIsMaximized(false);
                   m_IsMaximized = false;

                   if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation){
                       m_ShowRendButton.setSelected(false);
                       m_PanelFiFo.close(4);
                       if (axialIsMaximized()){
                           m_PanelAS.setButtonState(true);
                       }else if (panoramicIsMaximized()){
                           m_PanelPS.setButtonState(true);
                       }
                   }
                   else{
                       if (m_LowerPanel.getDividerLocation() != m_MaxLowerLocation)
                       {
                           m_ShowRendButton.setSelected(true);
                       }
                       if (crossSecIsMaximized()){
                           m_PanelSS.setButtonState(true);
                       }
                       else if (rendIsMaximized()){
                           m_RendererPanel.setIsMaximized(true);
                           m_IsMaximized = true;
                       }
                   }
              }
           };


        }
        else{   //no 3d renderer
            // Without a renderer, the cross-section panel fills the bottom row directly, and
            // m_LowerPanel stays unset.
            m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.m_UpperPanel, this.m_PanelSS);
            m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        }
        m_CenterPanel.setOneTouchExpandable(true);
        // The initial split is at 460 pixels. setSizes later replaces it with the stored local
        // setting 23.
        m_CenterPanel.setDividerLocation(460);

        m_CenterPanel.setDividerSize(m_DividerSize);


        add(m_CenterPanel, BorderLayout.CENTER);

        //now create control panel, with all control elements

        controls = PanelFactory.createEmptyPanel(1);
        controls.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        Border inner = new RoundedBorder(10, 1.5f, new Color(90, 117, 188));
        Border outer = BorderFactory.createEmptyBorder(0, 4, 0, 3);
        controls.setBorder(BorderFactory.createCompoundBorder(outer, inner));
        add(controls, BorderLayout.EAST);

        // Collapsed height of the control column: 36 for each section, plus 136 for the overlay
        // list. With a renderer that is 6 × 36 + 136 = 352; without one it is 5 × 36 = 180.
        int closedSum = 0;

        m_AdjustPanel = createAdjustPanel();

        m_AdjustLabelPanel = getLabelPanel(ResImg3D.L_ADJUST,true);
        m_AdjustLabelPanel.addMouseListener(new MouseAdapter(){
            @Override public void mousePressed(MouseEvent me) {
                if (m_AdjustPanel.isVisible()) {
                    m_PanelFiFo.close(0);
                } else if (m_VoxelCube.dataAvailable()) {
                    m_PanelFiFo.open(0);
                }
            }
           });
        // The fifo index identifies the panel in every later open and close call: 0 adjust, 1
        // annotations, 2 panoramic, 3 nerve, 4 renderer, 5 overlays, 6 implants. Component 3 of the label
        // panel is the label that the fifo updates.
        m_PanelFiFo.addElement(0, m_AdjustPanel,
                               (JLabel) (m_AdjustLabelPanel.getComponent(3)));
        m_AdjustPanel.setVisible(false);
        controls.add(m_AdjustLabelPanel);
        controls.add(Box.createVerticalStrut(8));
        controls.add(m_AdjustPanel);
        controls.add(Box.createVerticalStrut(10));
        closedSum += 36;

        m_AnnotationPanel = createAnnotationPanel();
        m_AnnotationLabelPanel = getLabelPanel(ResImg.L_ANNOTATIONS,true);
        m_AnnotationLabelPanel.addMouseListener(new MouseAdapter(){
            @Override public void mousePressed(MouseEvent me) {

                if (m_AnnotationPanel.isVisible()) {
                    m_PanelFiFo.close(1);
                } else if (m_VoxelCube.dataAvailable()) {
                    m_PanelFiFo.open(1);
                }
            }
         });


        m_PanelFiFo.addElement(1, m_AnnotationPanel,
                              (JLabel) (m_AnnotationLabelPanel.getComponent(3)));
        m_AnnotationPanel.setVisible(false);

        controls.add(m_AnnotationLabelPanel);
        controls.add(Box.createVerticalStrut(8));
        controls.add(m_AnnotationPanel);
        controls.add(Box.createVerticalStrut(10));

        closedSum += 36;

        m_PanoramaEditor = new PanoramaEditor(this,m_Controller,"CP");
        m_Controller.addModeChangeListener(m_PanoramaEditor);

        // The label text depends on the medical property; the panel itself is the panoramic
        // editor's.
        m_PanLabelPanel = getLabelPanel(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_CURVED_REF
                                                                  : ResImg3D.L_PANORAMIC,false);
        m_PanPanel = m_PanoramaEditor.getPanel();

        m_RenderModeCombo = createRenderModeCombo();
        // The render mode combo is inserted at index 0 of the editor's panel, so it sits above the
        // editor's own controls.
        m_PanPanel.add(m_RenderModeCombo,0);
        m_PanLabelPanel.addMouseListener(new MouseAdapter(){
            @Override public void mousePressed(MouseEvent me) {
                if (m_PanPanel.isVisible()) {
                    m_PanelFiFo.close(2);
                } else if (m_VoxelCube.dataAvailable()) {
                    m_PanelFiFo.open(2);
                }
            }
         });
        m_PanelFiFo.addElement(2, m_PanPanel,
                              (JLabel) (m_PanLabelPanel.getComponent(3)));
        controls.add(m_PanLabelPanel);
        controls.add(Box.createVerticalStrut(8));
        controls.add(m_PanPanel);
        m_PanPanel.setVisible(false);


        controls.add(Box.createVerticalStrut(10));
        closedSum += 36;

        // The nerve and implant editors register or receive the same controller. Both are
        // concluded on every module switch and before a measure mode starts.
        m_NerveEditor = new NerveEditor(m_DialogOwner, m_Controller);
        m_Controller.addModeChangeListener(m_NerveEditor);
        m_NerveLabelPanel = getLabelPanel(ResImg3D.L_NERVE,false);
        m_NervePanel = m_NerveEditor.getPanel();

        m_NerveLabelPanel.addMouseListener(new MouseAdapter(){
            @Override public void mousePressed(MouseEvent me) {
                  if (m_NervePanel.isVisible()){
                      m_PanelFiFo.close(3);
                  }
                  else if (m_VoxelCube.dataAvailable()){
                     m_PanelFiFo.open(3);
                  }
            }
         });
        m_PanelFiFo.addElement(3,
                               m_NervePanel,
                               (JLabel)(m_NerveLabelPanel.getComponent(3)) );

        controls.add(m_NerveLabelPanel);
        controls.add(Box.createVerticalStrut(8));
        controls.add(m_NervePanel);
        controls.add(Box.createVerticalStrut(10));
        m_NervePanel.setVisible(false);

        closedSum += 36;

        m_ImplantEditor = new ImplantEditor(m_DialogOwner, m_VoxelCube, m_Controller, this, m_RendereringEnabled);
        final JPanel implantLabelPanel = getLabelPanel(ResImg3D.L_IMPLANTS,false);
        final JPanel implantPanel = m_ImplantEditor.getPanel();
        implantLabelPanel.addMouseListener(new MouseAdapter(){
            @Override public void mousePressed(MouseEvent me) {
                  if (implantPanel.isVisible()){
                      m_PanelFiFo.close(6);
                  }
                  else if (m_VoxelCube.dataAvailable()){
                     m_PanelFiFo.open(6);
                  }
            }
         });
        m_PanelFiFo.addElement(6, implantPanel, (JLabel)(implantLabelPanel.getComponent(3)));
        controls.add(implantLabelPanel);
        controls.add(Box.createVerticalStrut(8));
        controls.add(implantPanel);
        controls.add(Box.createVerticalStrut(10));
        implantPanel.setVisible(false);

        closedSum += 36;

        if (m_RendererPanel != null){

            m_RendLabelPanel = getLabelPanel(ResImg3D.L_3D,true);
            m_RendPanel = createRendCntlPanel(false);            //render panel without title label

            // The settings selection combo and a 2-pixel strut are inserted at the top of the
            // renderer control panel, above the sliders from createRendCntlPanel.
            m_RendSettingsSelectionCombo = createRendSettingsSelectionCombo();
            m_RendPanel.add(m_RendSettingsSelectionCombo,0);
            m_RendPanel.add(Box.createVerticalStrut(2),1);

            m_RendLabelPanel.addMouseListener(new MouseAdapter(){
                @Override public void mousePressed(MouseEvent me) {
                    if (m_RendPanel.isVisible()){
                        m_PanelFiFo.close(4);
                    }
                    else if (m_VoxelCube.dataAvailable()){
                        m_PanelFiFo.open(4);
                    }
                }
            });


            m_PanelFiFo.addElement(4,
                   m_RendPanel,
                   (JLabel)(m_RendLabelPanel.getComponent(3)) );
            m_RendPanel.setVisible(false);
            controls.add(m_RendLabelPanel);
            controls.add(Box.createVerticalStrut(8));
            controls.add(m_RendPanel);
            controls.add(Box.createVerticalStrut(10));

            closedSum += 36;

        }

        if (m_RendererPanel != null){

            m_OverlayList = new OverlayList(m_Controller,m_Img3DModule);

            m_OverlayLabelPanel = getLabelPanel(ResImg3D.L_3D_OVERLAYS,true);

            m_OverlayLabelPanel.addMouseListener(new MouseAdapter(){
                // The overlay list starts visible, so this flag starts true and flips on each
                // press. Unlike the other sections, its toggling does not depend on data being
                // available.
                boolean isVisible = true;
                @Override public void mousePressed(MouseEvent me) {
                     if (isVisible){
                         m_PanelFiFo.close(5);
                     }
                     else{
                        m_PanelFiFo.open(5);
                     }
                     isVisible = !isVisible;
                }
             });
            m_PanelFiFo.addElement(5,
                   m_OverlayList,
                   (JLabel)(m_OverlayLabelPanel.getComponent(3)) );
            m_OverlayList.setVisible(true);

            controls.add(m_OverlayLabelPanel);
            controls.add(Box.createVerticalStrut(8));
            controls.add(m_OverlayList);
            controls.add(Box.createVerticalStrut(10));

            closedSum += 136;
        }

        

        // The fifo receives the summed collapsed height once all sections have been added.
        m_PanelFiFo.setClosedSize(closedSum);


        controls.add(Box.createVerticalGlue());


        // Window and level sliders each read their own updated value and take the other from the
        // cube, then rebuild the lookup table and notify image listeners.
        m_WindowSliderChangeListener = new javax.swing.event.ChangeListener() {
            public void stateChanged(ChangeEvent e) {

                int window = updateWindowLabel();
                int level = m_VoxelCube.getLevelValue();

                m_VoxelCube.updateLookupTable(window,level);
                m_ImageController.lookupTableChanged();
            }
        };
        m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

        m_LevelSliderChangeListener = new javax.swing.event.ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int level = updateLevelLabel();
                int window = m_VoxelCube.getWindowValue();

                m_VoxelCube.updateLookupTable(window,level);
                m_ImageController.lookupTableChanged();

            }
        };
        m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

        // Sharpen changes are sent to the image controller, followed by the same lookup table
        // notification so that images are redrawn.
        m_SharpenSliderChangeListener = new ChangeListener() {
           public void stateChanged(ChangeEvent e) {
               int sharpen = updateSharpenLabel();
               m_ImageController.setSharpen(sharpen);
               m_ImageController.lookupTableChanged();
           }
        };
        m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);



        //set default values when init
        setWindow(VoxelCube.DEFAULT_WINDOW/16);
        // Slider values are one sixteenth of the cube's window and level values, as in image
        // events 2 and 6: a cube window of 4000 shows as 250.
        setLevel(VoxelCube.DEFAULT_LEVEL/16);
        setSharpen(VoxelCube.DEFAULT_SHARPEN);



        // The fifo's maximum height is taken from the module's cube UI height at construction
        // time.
        m_PanelFiFo.setMaxSize(m_Img3DModule.m_VoxelCubeUI.getHeight());

        // Each entry is inserted at index 0, so the list ends up as the annotations label, then
        // the text button, then the arrow button.
        m_ButtonList.add(0,m_DrawArrowButton);
        m_ButtonList.add(0,m_DrawTextButton);
        m_ButtonList.add(0,new String(ResImg.L_ANNOTATIONS));

    }

    /**
     * Closes every fifo section except the overlay list (index 5).
     */
    @Override
    public void closeAllPanels(){
        m_PanelFiFo.close(0);
        m_PanelFiFo.close(1);
        m_PanelFiFo.close(2);
        m_PanelFiFo.close(3);
        m_PanelFiFo.close(4);
        m_PanelFiFo.close(6);
    }

    

    /**
     * Opens the renderer controls (index 4) and then the adjust section (index 0); setImageVisible
     * calls this after each new image.
     */
    @Override
    public void openDefaultPanels(){
        m_PanelFiFo.open(4);
        m_PanelFiFo.open(0);
    }

    public PlanActionController getController(){
        return m_Controller;
    }

    public void addAnnotationListener(AnnotationChangeListener listener){
        m_Controller.addAnnotationChangeListener(listener);
    }

    //ActionListener:Handle action mode events from Controller
    public void actionModeChangePerformed(ActionModeChangeEvent event){
        // The super handler runs first. Ids 40, 37, 41 and 46 act only when the event's source
        // controller has this UI's key. Before maximizing, they save the current divider positions
        // that id 46 later restores.
        super.actionModeChangePerformed(event);

        int id = event.getID();
        boolean on = event.on();

        // Event 32 turns the cube edit button off without calling the controller, since the event
        // came from there.
        if (id == 32) {
            m_PrevCubeEditMode = false;
            m_EditCubeButton.setSelected(m_PrevCubeEditMode);
        }
        else if (id == 21){
            m_NerveEditor.openPropertiesDlg();
        }
        else if (id == 22){
            m_ImplantEditor.openPropertiesDlg();
        }
        else if (id == 20){
             // When event 20 reports off, the module's show/hide button is selected again if it is
             // not already.
             if (!on){
                 AbstractButton button = m_Img3DModule.getShowHideButton();
                 if (!button.isSelected()){
                      button.setSelected(true);
                 }
             }
        }
        else if (id == 40){
            // Maximizes the panoramic panel: the center divider goes to its maximum to hide the
            // bottom row, and the upper divider to its minimum. panoramicIsMaximized tests exactly
            // this pair.
            ActionController ac = (ActionController)event.getSource();
            if (ac.getUIKey().equals(getUIKey())){
                 m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                 m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
                 if (m_RendererPanel != null){
                        m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                        if (m_Img3DModule.m_NewRenderingEnabled){
                             m_RendererPanel.setVisible(false);
                        }
                 }

                 m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
                 m_UpperPanel.setDividerLocation(m_MinUpperLocation);
            }
        }
        else if (id == 37){
            // Maximizes the axial panel: center to maximum and upper to maximum, the pair that
            // axialIsMaximized tests.
            ActionController ac = (ActionController)event.getSource();
            if (ac.getUIKey().equals(getUIKey())){
                 m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                 m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
                 if (m_RendererPanel != null){
                        m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                        if (m_Img3DModule.m_NewRenderingEnabled){
                             m_RendererPanel.setVisible(false);
                        }
                 }
                 m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
                 m_UpperPanel.setDividerLocation(m_MaxUpperLocation);
            }
        }
        else if (id == 41){
            // Maximizes the cross sections: center to minimum to hide the top row, and with a
            // renderer the lower divider goes to its maximum, the pair that crossSecIsMaximized
            // tests.
            ActionController ac = (ActionController)event.getSource();
            if (ac.getUIKey().equals(getUIKey())){
                 m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                 m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
                 if (m_RendererPanel != null){
                    m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                          if (m_Img3DModule.m_NewRenderingEnabled){
                              m_RendererPanel.setVisible(false);
                          }
                 }
                 m_CenterPanel.setDividerLocation(m_MinCenterLocation) ;
                 if (m_RendererPanel != null){
                    m_LowerPanel.setDividerLocation(m_MaxLowerLocation) ;
                 }

            }
        }
        else if (id == 46){
            // Restores the saved layout. A saved position that is itself a collapsed extreme is
            // replaced with half the pane: a center pane 800 high restores its divider to 400. The
            // lower fallback is width/1.4, so a width of 1400 gives 1000.
            ActionController ac = (ActionController)event.getSource();
            if (ac.getUIKey().equals(getUIKey())){
                m_IsMaximized = false;

                m_PanelSS.setButtonState(false);
                m_PanelPS.setButtonState(false);
                m_PanelAS.setButtonState(false);

                if (m_PrevCenterLocation == m_MaxCenterLocation
                   || m_PrevCenterLocation == m_MinCenterLocation){
                      m_PrevCenterLocation = m_CenterPanel.getHeight()/2;
                }
                if (m_PrevUpperLocation == m_MaxUpperLocation
                   || m_PrevUpperLocation == m_MinUpperLocation){
                      m_PrevUpperLocation = m_CenterPanel.getWidth()/2;
                }

                m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
                m_UpperPanel.setDividerLocation(m_PrevUpperLocation);

                if (m_RendererPanel != null){
                    m_RendererPanel.setVisible(true);
                    if (m_PrevLowerLocation == m_MaxLowerLocation
                       || m_PrevLowerLocation == m_MinLowerLocation){
                         m_PrevLowerLocation =  (int)(m_CenterPanel.getWidth()/1.4);
                    }
                    m_LowerPanel.setDividerLocation(m_PrevLowerLocation) ;
                }
            }
        }
        else if (id == 47){
            // The show/hide dialog value is mirrored by the cross-section panel before it is
            // stored as local setting 19. Image event 8 reads it back into the panel.
            int val = m_ShowHideDlg.getValues();
            val = m_PanelSS.getMirrorValue(val);
            m_Img3DModule.setLocalSettingValue(19,val);
        }
    }

    //SliceChangeListener: update render combo boxes
    public void sliceChangePerformed(SliceChangeEvent event){
      // Ids 40, 38 and 42 also resync the renderer sliders, because the selected panel's preset
      // may have changed. Id 27 first resets the settings combo to its first entry, so the old
      // selection is not carried over.
      int id = event.getID();

      if (id == 40
           || id == 38
           || id == 42)
      {
          updateRenderModeCombo();
          updateSelectedRendPanel();
          updateRendSliderValues();
      }
      else if (id == 20){
           updateRenderModeCombo();
           updateSelectedRendPanel();
      }
      else if (id == 27) {
          clearSelectedRendPanel();
          updateRenderModeCombo();
          updateSelectedRendPanel();
      }
      else if (id == 29){
          updateRenderModeCombo();
          updateSelectedRendPanel();
      }
      

    }

    //ModuleChangeListener: monitor  modules
    public void moduleChangePerformed(ModuleChangeEvent event){
        // Id 1 toggles zoom, id 2 toggles overlay visibility, and id 3 reports a module switch.
        // The renderer panel is a single shared instance that moves into this view only when this
        // module ("C") becomes visible.
        int id = event.getID();
        boolean on = event.on();
        if (id == 1) {
            m_Controller.setZoomMode(on);
        }
        else if (id == 2) {
            m_Controller.showOverlay(on);
            if (!on){
                m_DrawArrowButton.setSelected(false);
                m_DrawTextButton.setSelected(false);
            }
        }
        else if (id == 3) {
            // Every open editor is concluded and the edit state reset on any module switch,
            // whether this view is gaining or losing visibility.
            m_NerveEditor.conclude();
            m_PanoramaEditor.conclude();
            m_ImplantEditor.conclude();
            m_Controller.setDefaultEditState();
            m_Controller.showOverlay(m_Img3DModule.getShowHideButton().isSelected());
            m_CurrentModel2D = null;
            String moduleKey = event.getModuleKey();


            if (m_RendereringEnabled){
                // Claims the renderer: adds it to m_PanelR, requests its update for this key,
                // attaches the maximize and restore actions, and turns generation on only if the
                // cube has data.
                if (getUIKey().equals(moduleKey)) {  // set the 3D-renderer only if this ImgModule is visible
                    m_PanelR.add(m_RendererPanel);
                    m_RendererPanel.setGenerationState(getUIKey());               //request renderer update

                    m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_RendLightDirButton.setSelected(m_RendererPanel.getLightDirection());

                    m_Selected = true;
                    m_Controller.setGenerationState(m_VoxelCube.dataAvailable());
                    m_Controller.moduleVisible();
                    // The canvas is sized both before and after the first-visit setSizes call,
                    // because setSizes may move the dividers the size depends on.
                    resetRendererSize();
                    if (m_FirstVisit){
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
                    // The scan lock is read from local setting 505 and defaults to 1 (locked). The
                    // button and the controller are set together.
                    int locked = m_CLocalSettings.getIntVal(505, 1);  //default to on
                    m_LockIOSButton.setSelected(locked == 1);
                    m_Controller.lockIOScan((locked == 1));

                }
                else { // Settings for the other ImgModules.
                    // Releases the renderer so another module can take it. Cross-section display
                    // is turned off, and for modules "E" and "T" the panoramic and axial planes
                    // are also turned off before an update.
                    m_Selected = false;
                    m_Controller.setGenerationState(false);

                    m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_PanelR.remove(m_RendererPanel );
                    m_RendererPanel.setShowCrossSection(false);

                    if (moduleKey.equals("E")
                        || moduleKey.equals("T")){

                          m_RendererPanel.setShowPanoramic(false);
                          m_RendererPanel.setShowAxial(false);
                          m_RendererPanel.doUpdate();
                    }
                }

                // Overlay values kept by the module are reapplied only after the overlay list has
                // been built for an image.
                if (m_OverlayListInitDone
                    && (m_Img3DModule.getOverlayListElementValues() != null)){
                    updateOverlayListElementValues(m_Img3DModule.getOverlayListElementValues());
                }
            }
            else{
                if (getUIKey().equals(moduleKey)) {
                    m_Selected = true;
                    m_Controller.setGenerationState(true);
                    if (m_FirstVisit){

                        // Without rendering, the first visit seeds saved divider positions from
                        // the pane size when none exist yet: a 1400 by 800 pane gives center 400,
                        // upper 700 and lower 1000.
                        if (m_PrevCenterLocation < 0){
                            m_PrevCenterLocation = m_CenterPanel.getHeight()/2;
                            m_PrevUpperLocation = m_CenterPanel.getWidth()/2;
                            m_PrevLowerLocation = (int)(m_CenterPanel.getWidth()/1.4);
                        }
                        setSizes();
                        m_FirstVisit = false;
                   }
                }
                else{
                    m_Selected = false;
                    m_Controller.setGenerationState(false);
                }
            }
        }
    }

    //ImageChangeListener: Get notification from ImageController on change of image component
    public void imageChangePerformed(ImageChangeEvent event){
       // Id 1 rebuilds the annotation views, 4 saves the current state, 3 clears data, 2 takes a
       // new image, 8 marks loading as done, 5 resets cursors and 6 resyncs the window and level
       // sliders.
       int id = event.getID();

       if (id == 1){
          setCurrentModel2D(null);
          updateViews();
       }
       else if (id == 4){
          // Saves the current layout as a type 5 view named ":" plus this UI key, the same type
          // that setStoredValues applies when the next image is opened.
          CView3d view = m_Orientation.getView(this);
          view.setViewName(":" + getUIKey());
          view.setViewType(5);

          // Renderer attributes are excluded here; setView reads them back only for type 1 views
          // anyway.
          LinkedList<ViewAttrib> attributes = getViewAttributes(view.getViewID(), false);
          // Attributes already on the orientation's view are appended after this view's own, and
          // both lists are kept.
          LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
          if (crossAttribs != null){
              attributes.addAll(crossAttribs);
          }

          view.setViewAttributes(attributes);


          m_ImageController.addVoxelCubeView(view,5);

          // Divider positions are also stored as local settings 23 (center), 24 (upper) and 25
          // (lower), which setSizes reads as its starting layout. Negative positions are not
          // stored.
          int location = m_CenterPanel.getDividerLocation();
          if (location > -1){
              m_Img3DModule.setLocalSettingValue(23,location);
          }
          location  = m_UpperPanel.getDividerLocation();
          if (location > -1){
              m_Img3DModule.setLocalSettingValue(24,location);
          }
          if (m_LowerPanel != null){
              location  = m_LowerPanel.getDividerLocation();
              if (location > -1){
                 m_Img3DModule.setLocalSettingValue(25,location);
              }
          }

       }
      else if (id == 3){
         m_Controller.clearData();
         closeAllPanels();
      }
      else if (id == 2 ){       //replace with new image
           // The overlay list is initialized only once per image, and only when an image exists.
           // Renderer button states are refreshed on each replacement.
           if (m_RendererPanel != null){
               if (!m_OverlayListInitDone
                   && m_VoxelCube.getCImage() != null){
                   clearOverlayList();
                   initOverlayList();
                   m_OverlayListInitDone = true;
              }
              updateRendButtonStates();
           }
           // Cube values are divided by 16 to give the slider scale before setImageVisible applies
           // the stored view.
           int window = m_VoxelCube.getWindowValue()/16;
           int level = m_VoxelCube.getLevelValue()/16;

           setWindow(window);
           setLevel(level);
           setImageVisible();

      }
      else if (id == 8 ){
          // Loading is complete: generation may now run, and the cross-section mirror value comes
          // from local setting 19, defaulting to 1023.
          m_InitDone = true;
          m_ShowHideDlg.setValues();
          CLocalSettings m_CLocalSettings = m_Img3DModule.m_CLocalSettings;
          m_PanelSS.setMirrorValue(m_CLocalSettings.getIntVal(19, 1023));
      }
      else if (id == 5 ){     //reset cursor
          resetCursor();
      }
      else if (id == 6 ){
           // Same slider resync as for a new image, but followed by a controller lookup table
           // update instead of a full setImageVisible.
           int window = m_VoxelCube.getWindowValue()/16;
           int level = m_VoxelCube.getLevelValue()/16;
           setWindow(window);
           setLevel(level);
           m_Controller.lookupTableChanged();
       }

    }

    /**
     * Resize the renderer canvas to the current layout.
     */
    private void resetRendererSize(){
        // Maximized, the canvas is a square of the center pane height minus 8. Otherwise it gets
        // the area right of and below the saved dividers, minus 30 each way: a 1400 by 800 pane
        // with lower at 1000 and center at 400 gives 370 by 370.
        if (m_IsMaximized){

            int max = m_CenterPanel.getHeight() - 8;

            m_RendererPanel.setCanvasSize(new Dimension(max,max));
            m_RendererPanel.setIsMaximized(true);
        }
        else{
            int w = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
            int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
            m_RendererPanel.setCanvasSize(new Dimension(w,h));
            m_RendererPanel.setVisible(true);
            m_RendererPanel.setIsMaximized(false);

        }
    }


    /**
     * Negative saved positions mean none were recorded yet, so the pane size supplies them: half
     * the height for center, half the width for upper and width/1.4 for lower. The canvas is
     * resized before the dividers move.
     */
    private void restore() {
        if (m_PrevCenterLocation < 0){
            m_PrevCenterLocation = m_CenterPanel.getHeight()/2;
            m_PrevUpperLocation = m_CenterPanel.getWidth()/2;
            m_PrevLowerLocation = (int)(m_CenterPanel.getWidth()/1.4);
        }
        m_IsMaximized = false;

        int w = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
        int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
        m_RendererPanel.setCanvasSize(new Dimension(w,h));

        m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
        m_UpperPanel.setDividerLocation(m_PrevUpperLocation);

        m_LowerPanel.setDividerLocation(m_PrevLowerLocation) ;

        m_RendererPanel.setIsMaximized(false);

    }

    /**
     * Does nothing until the center pane has been laid out with a positive height. It then applies
     * stored divider positions from local settings 24, 23 and 25, falling back to half the width,
     * half the height and width/1.4, and sets the maximize and renderer states to match.
     */
    public void setSizes(){

        int height = m_CenterPanel.getHeight();
        int width = m_CenterPanel.getWidth();

        if (height > 0){
            setDividerLocations();

            if (m_PrevCenterLocation < 0){
                m_PrevCenterLocation = width/2;
                m_PrevUpperLocation = width/2;
                m_PrevLowerLocation = (int)(width/1.4);
            }

            CLocalSettings localSettings = m_Img3DModule.m_CLocalSettings;
            // Each split pane also gets the saved previous position as its last divider location,
            // which the one-touch expand buttons return to.
            int upper = localSettings.getIntVal(24,width/2);
            m_UpperPanel.setDividerLocation(upper);
            m_UpperPanel.setLastDividerLocation(m_PrevUpperLocation);

            CLocalSettings m_CLocalSettings = m_Img3DModule.m_CLocalSettings;
            int center = m_CLocalSettings.getIntVal(23,height/2);
            // A stored center position at the maximum means the bottom row was hidden, so the
            // renderer show button and controls start closed.
            if (center == m_MaxCenterLocation){
                m_ShowRendButton.setSelected(false);
                m_PanelFiFo.close(4);
            }
            m_CenterPanel.setDividerLocation(center);             //approx
            m_CenterPanel.setLastDividerLocation(m_PrevCenterLocation);
            m_CenterPanel.addComponentListener(new ResizeAdapter());

            if (panoramicIsMaximized()){
               m_PanelPS.setButtonState(true);
            }
            else if (axialIsMaximized()){
               m_PanelAS.setButtonState(true);
            }



            if (m_RendererPanel != null){
                CLocalSettings localSettings2 = m_Img3DModule.m_CLocalSettings;
                // A lower position at its maximum likewise starts with the renderer hidden. The
                // fifo section is closed only when rendering is enabled.
                int lower = localSettings2.getIntVal(25, (int) (width / 1.4));
                m_LowerPanel.setDividerLocation(lower);
                if (lower == m_MaxLowerLocation){
                   m_ShowRendButton.setSelected(false);
                   if (m_RendereringEnabled)
                        m_PanelFiFo.close(4);
                }

                m_LowerPanel.setLastDividerLocation(m_PrevLowerLocation);
                // The property listeners are attached only now, after the dividers have been
                // placed from settings, so these initial moves do not run them.
                m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);

                if (crossSecIsMaximized()){
                    m_PanelSS.setButtonState(true);
                }
                else if (rendIsMaximized()){
                    m_IsMaximized             = true;
                    m_RendererPanel.setIsMaximized(true);
                    m_ShowRendButton.setSelected(true);
                }
                m_CenterPanel.addPropertyChangeListener(m_CenterPanelListener);
                m_UpperPanel.addPropertyChangeListener(m_UpperPanelListener);
            }
            else if (center == m_MinCenterLocation){
                m_PanelSS.setButtonState(true);
            }

            // Before loading completes, revalidate forces the split panes to apply the divider
            // locations set above.
            if (!m_InitDone){
               revalidate();              //Force JSplitPane to set dividerLocation

            }
        }
        System.out.println("adjust h "+m_AdjustPanel.getHeight());
    }

    private void resetCursor(){
        // A null cursor makes each component use its parent's cursor again, which undoes any
        // cursor set on the view or its three slice panels.
        setCursor(null);
        m_PanelSS.setCursor(null);
        m_PanelPS.setCursor(null);
        m_PanelAS.setCursor(null);
    }

    public CImage getCurrentImage()
    {
       return m_VoxelCube.getCImage();
    }

    /**
     * Runs only when the cube has data. Generation stays off while sizes, controller data, the
     * stored type 5 view and annotation views are applied. It is turned on at the end only if
     * loading has finished and this module is the visible one.
     */
    protected void setImageVisible() {

       if (m_VoxelCube.dataAvailable()){

          m_Controller.setGenerationState(false);

          double pixelSize = m_VoxelCube.getCImage().getPixelSize_mm();
          if (pixelSize > 0 && pixelSize != m_PixelSize){
              m_PixelSize = pixelSize;
          }

          setSizes();
          m_Controller.resetData();
          setStoredValues();              //includes stored positions
          updateViews();

          openDefaultPanels();

          m_Controller.setGenerationState(m_InitDone
                                       && m_Selected);
       }
    }

    public void setDefaultEditState(){
        m_Controller.setDefaultEditState();
    }

    /**
     * Rebuilds the map from annotation views to annotations. Only type 4 views whose name has more
     * than two ':' parts and whose key starts with "C" are matched: "7:CP:label" pairs with
     * annotation 7. The first annotation with that number and a status other than 3 wins. The cube
     * must have an image, and a non-numeric first part throws.
     */
    public void updateViews()
    {
       LinkedList<CAnnotation>  annos = m_VoxelCube.getCImage().getCAnnotations();
       Hashtable<CView3d,CAnnotation> annotations = new Hashtable<CView3d,CAnnotation>();

       LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube,true);        //retrieve stored view settings

       m_Controller.setViews(views);

       CAnnotation numbered;

       for (CView3d view:views){
           if (view.getViewType() == 4
               && annos != null){

                String[] sp = view.getViewName().split(":");
                if (sp.length > 2){
                    String moduleKey = sp[1];
                    if (moduleKey.startsWith("C")){
                         int annoNum = Integer.parseInt(sp[0]);
                         //retrieve annotation from cube equivalent to view
                         Iterator iterator = annos.iterator();
                         numbered = null;
                         while (iterator.hasNext()) {
                             CAnnotation anno = (CAnnotation) iterator.next();
                             if (anno.getAnnotationNumber() == annoNum
                                 && anno.getStatus() != 3
                                 ) {
                                 numbered = anno;
                                 break;
                             }
                         }
                         if (numbered != null){
                             annotations.put(view,numbered);
                         }
                         else
                         {
                             System.out.println("VoxelCubeUI:setCImage:annotation number not found:" + annoNum);
                         }
                    }
                }
                else{
                     System.out.println("VoxelCubeUI:setCImage:malformed annotation view name:" + view.getViewName());
                }
          }
       }

       m_Controller.setAnnotations(annotations);
    }

    public void setVisible(boolean aFlag) {
       super.setVisible(aFlag);
    }

    /**
     * This view has no single panel per direction, so it always answers null.
     */
    public SlicePanel getPanel(Object dir) {
        //not applicable
        return null;
    }

    /**
     * Directions are compared by identity against the orientation constants. The fractional
     * cross-section slice is rounded half up, so 4.5 gives 5 and 4.49 gives 4. Any other object
     * throws IllegalArgumentException.
     */
    public int getSlice(Object dir) {
        if (dir == CubeOrientation.DIR_X) {
            return (int) ( m_PanelSS.getSlice() + 0.5);
        }
        else if (dir == CubeOrientation.DIR_Y) {
            return m_PanelPS.getSlice();
        }
        else if (dir == CubeOrientation.DIR_Z) {
            return m_PanelAS.getSlice();
        }
        else{
            throw new IllegalArgumentException();
        }
    }

    public int getHelpCode(){
        return 560;
    }

    /**
     * Returned by getButtonList; createGUI fills it with the annotation label string and the text
     * and arrow buttons.
     */
    LinkedList m_ButtonList = new LinkedList();

    public LinkedList getButtonList(){
        return m_ButtonList;
    }
    /**
     * Create the buttons of the adjust panel.
     */
    private void createButtonPanel(){

        // Builds up to five buttons: data range dialog, show settings dialog, renderer toggle,
        // cube edit and scan lock. The medical property selects alternate icons. The renderer
        // toggle is always created and kept in m_ShowRendButton because the divider listeners and
        // setSizes update it, but it is shown only when rendering is enabled.
        Action action = null;
        AbstractButton button;
        boolean isModeButton = false;
        boolean toggleButton = true;
        LinkedList<AbstractButton> buttonList = new LinkedList();

        //------------ Cube dialog

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onCubeDividerDialog(e);
            }
        };

        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
            button = createButton(action,
                              ResImg3D.loadIcon("i_define_cube_range2.png"),
                              ResImg3D.loadIcon("i_define_cube_range2_s.png"),
                              ResImg3D.loadIcon("i_define_cube_range2_h.png"),
                              ResImg3D.L_DATA_RANGE,
                              isModeButton,
                              toggleButton);
        }
        else {
            button = createButton(action,
                                  ResImg3D.loadIcon("i_define_cube_range.png"),
                                  ResImg3D.loadIcon("i_define_cube_range_s.png"),
                                  ResImg3D.loadIcon("i_define_cube_range_h.png"),
                                  ResImg3D.L_DATA_RANGE,
                                  isModeButton,
                                  toggleButton);
        }
        buttonList.add(button);
        // The dialog is created once here and reused by every later press of the data range
        // button.
        m_CubeDividerDlg = new CubeDividerDlg(m_DialogOwner,m_Controller);

        action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            onCursorEditDialog(e);
          }
        };

        button = createButton(action,
                          ResImg3D.loadIcon("i_orient_line_dlg.png"),
                          ResImg3D.loadIcon("i_orient_line_dlg_s.png"),
                          ResImg3D.loadIcon("i_orient_line_dlg_h.png"),
                          ResImg3D.L_SHOW_SETTINGS,
                          isModeButton,
                          toggleButton);
        buttonList.add(button);

        CLocalSettings m_CLocalSettings  = m_Img3DModule.m_CLocalSettings;
        // The show/hide dialog starts from local setting 19, defaulting to 50175, and receives the
        // settings button it is linked to.
        m_ShowHideDlg = new ShowHideSettingsSecDlg(m_DialogOwner,
                                                   m_Controller,
                                                   true,m_CLocalSettings.getIntVal(19,
                                                                                               50175)
                                                   ,button);


        //Show /hide renderer

        isModeButton = true;

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
               onShowRenderer(((AbstractButton)e.getSource()).isSelected());
            }
         };
         isModeButton = false;
         if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
             button = createButton(action,
                                   ResImg3D.loadIcon("i_3D_view2.png"),
                                   ResImg3D.loadIcon("i_3D_view2_s.png"),
                                   ResImg3D.loadIcon("i_3D_view2_h.png"),
                                   ResImg3D.L_SHOW_HIDE_RENDERER,
                                   isModeButton,
                                   toggleButton);
         }
         else {
             button = createButton(action,
                                   ResImg3D.loadIcon("i_3D_view.png"),
                                   ResImg3D.loadIcon("i_3D_view_s.png"),
                                   ResImg3D.loadIcon("i_3D_view_h.png"),
                                   ResImg3D.L_SHOW_HIDE_RENDERER,
                                   isModeButton,
                                   toggleButton);
         }
         button.setSelected(false);

        if (m_RendereringEnabled){
            buttonList.add(button);
        }
        m_ShowRendButton = (JToggleButton)button;

//----------Edit cube

        action = new AbstractAction() {
             public void actionPerformed(ActionEvent e) {
                 m_Controller.setCubeEditMode(((AbstractButton)e.getSource()).isSelected());
                 unselectOtherExclusiveButtons(m_EditCubeButton);
             }
          };
        isModeButton = false;

        button = createButton(action,
                          ResImg3D.loadIcon("i_edit_cube_pos.png"),
                          ResImg3D.loadIcon("i_edit_cube_pos_s.png"),
                          ResImg3D.loadIcon("i_edit_cube_pos_h.png"),
                          ResImg3D.TIP_MOVE_ROTATE_VOLUME,
                          isModeButton,
                          toggleButton);

        button.setSelected(false);
        buttonList.add(button);
        m_EditCubeButton = (JToggleButton)button;
        // Registered as exclusive, so selecting it deselects the other exclusive buttons through
        // unselectOtherExclusiveButtons.
        m_ExclusiveButtons.add(m_EditCubeButton);

       if (m_RendererPanel != null){

             action = new AbstractAction() {
                  public void actionPerformed(ActionEvent e) {
                      JToggleButton button = (JToggleButton) e.getSource();
                      m_Controller.lockIOScan(button.isSelected());
                      m_Img3DModule.setLocalSettingValue(505,
                                                           (m_LockIOSButton.isSelected() ? 1 : 0));


                 }
               };
             // Exists only with a renderer panel. It starts selected, and each press sets the
             // controller lock and stores the new state as local setting 505, which module
             // activation reads back.
             m_LockIOSButton = (JToggleButton)createButton(action,
                              ResImg3D.loadIcon("i_lock_ioscan.png"),
                              ResImg3D.loadIcon("i_lock_ioscan_s.png"),
                              ResImg3D.loadIcon("i_lock_ioscan_h.png"),
                              ResImg3D.L_LOCK_IOSCAN,
                              isModeButton,
                              toggleButton);
             m_LockIOSButton.setSelected(true);
             buttonList.add(m_LockIOSButton);

        }

        int buttonsPerRow = 2;
        UITools.addButtonsToPanel(m_ButtonPanel,buttonList,buttonsPerRow);

        m_ButtonPanel.setBackground(new Color(151, 168, 203));
    }

    /**
     * Create the dialog panel for controlling contrast etc.
     * @return a JPanel of the required panel, ready for display
     */
    private JPanel createAdjustPanel(){
        // Stacks the window, level and sharpen sliders side by side above the button panel.
        // createButtonPanel runs here, which creates the dialogs and toggle buttons that later
        // handlers use.
        JPanel adjustPanel = PanelFactory.createEmptyPanel(1);
        adjustPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        adjustPanel.setAlignmentX(CENTER_ALIGNMENT);

        JPanel wpanel = createSliderPanel("d_contrast.png",m_WindowSlider,m_WindowLabel);
        JPanel lpanel = createSliderPanel("d_brightness.png",m_LevelSlider,m_LevelLabel);
        JPanel spanel = createSliderPanel("d_transparency.png",m_SharpenSlider,m_SharpenLabel);
        // Window and level sliders are inverted; sharpen keeps the normal direction.
        m_WindowSlider.setInverted(true);
        m_LevelSlider.setInverted(true);

        m_WindowLabel.setFont(VoxelCubeUI.m_SmallFont);
        m_LevelLabel.setFont(VoxelCubeUI.m_SmallFont);
        m_SharpenLabel.setFont(VoxelCubeUI.m_SmallFont);


        JPanel panel = PanelFactory.createEmptyPanel(0);
        panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        panel.setAlignmentX(CENTER_ALIGNMENT);
        panel.add(wpanel);
        panel.add(Box.createRigidArea(new Dimension(2,0)));

        panel.add(lpanel);
        panel.add(Box.createRigidArea(new Dimension(2,0)));
        panel.add(spanel);

        adjustPanel.add(panel);
        createButtonPanel();

        adjustPanel.add(Box.createRigidArea(new Dimension(0,14)));
        m_ButtonPanel.setAlignmentX(CENTER_ALIGNMENT);
        adjustPanel.add(m_ButtonPanel);
        adjustPanel.add(Box.createRigidArea(new Dimension(0,14)));
        return adjustPanel;
    }

    /**
     * Any maximize state is cleared first. Showing reopens a collapsed center or lower divider at
     * its saved position; when the saved position is itself the collapsed one, half the height or
     * width/1.4 is used instead. Hiding pushes the lower divider to its maximum and closes the
     * renderer controls. This assumes a renderer panel and m_LowerPanel exist, which holds
     * whenever the toggle button is offered.
     */
    private void onShowRenderer(boolean show){
        m_RendererPanel.setIsMaximized(false);
        m_IsMaximized = false;
        m_PanelSS.setButtonState(false);
        m_PanelPS.setButtonState(false);
        m_PanelAS.setButtonState(false);

        if (show){
            if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation){
               if (m_PrevCenterLocation == m_MaxCenterLocation){
                   m_PrevCenterLocation = m_CenterPanel.getHeight()/2;
               }
               m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
            }

            if (m_LowerPanel.getDividerLocation() == m_MaxLowerLocation){
              if (m_PrevLowerLocation == m_MaxLowerLocation){
                   m_PrevLowerLocation = (int)(m_CenterPanel.getWidth()/1.4);
               }
               m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
            }

             m_RendPanel.setVisible(true);
             if (m_Img3DModule.m_NewRenderingEnabled){

                 m_RendererPanel.setVisible(true);
             }

             m_PanelFiFo.open(4);
        }
        else{
            m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
            m_RendPanel.setVisible(false);
            m_PanelFiFo.close(4);
        }
    }

    /**
     * Axial fills the view when the center divider hides the bottom row and the upper divider
     * hides the panoramic side.
     */
    private boolean axialIsMaximized(){
            if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation
                && m_UpperPanel.getDividerLocation()== m_MaxUpperLocation){
                return true;
            }
         return false;
    }
    /**
     * Panoramic fills the view when the bottom row is hidden and the upper divider is at its
     * minimum.
     */
    private boolean panoramicIsMaximized(){
            if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation
                && m_UpperPanel.getDividerLocation()== m_MinUpperLocation){
                return true;
            }
         return false;
    }

    /**
     * The cross sections fill the view when the top row is hidden and the lower divider hides the
     * renderer. This needs m_LowerPanel, so it is called only where a renderer panel exists.
     */
    private boolean crossSecIsMaximized(){
            if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation
                && m_LowerPanel.getDividerLocation() == m_MaxLowerLocation){
                return true;
            }
     return false;
    }

    /**
     * The renderer fills the view when the top row is hidden and the lower divider is at its
     * minimum.
     */
    private boolean rendIsMaximized(){
            if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation
                && m_LowerPanel.getDividerLocation() == m_MinLowerLocation){
                return true;
            }
     return false;
    }


    /**
     * Add/remove axial slice from renderer
     */
     protected void onShowAxial(){
         // Each plane toggle updates one renderer plane. The all-planes button is then re-derived
         // so that it is selected only when all three are on.
         m_RendererPanel.setShowAxial(m_ButtonZPlane.isSelected());
         m_RendererPanel.doUpdate();
         m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected()
                                     && m_ButtonYPlane.isSelected()
                                     && m_ButtonZPlane.isSelected());
     }

     /**
      * The Y plane button controls the panoramic slice in the renderer.
      */
     protected void onShowCoronal(){
         m_RendererPanel.setShowPanoramic( m_ButtonYPlane.isSelected());
         m_RendererPanel.doUpdate();
         m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected()
                                     && m_ButtonYPlane.isSelected()
                                     && m_ButtonZPlane.isSelected());
     }


      /**
       * The X plane button controls the cross-section slice in the renderer.
       */
      protected void onShowSagittal(){
          m_RendererPanel.setShowCrossSection( m_ButtonXPlane.isSelected());
          m_RendererPanel.doUpdate();
          m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected()
                                     && m_ButtonYPlane.isSelected()
                                     && m_ButtonZPlane.isSelected());
      }

      /**
        * Add/remove all slices from renderer
        */
      protected void onShowAll(){
           // Applies all three plane buttons in one update, without changing the all-planes button
           // itself.
           m_RendererPanel.setShowCrossSection(m_ButtonXPlane.isSelected());
           m_RendererPanel.setShowPanoramic(m_ButtonYPlane.isSelected());
           m_RendererPanel.setShowAxial(m_ButtonZPlane.isSelected());
           m_RendererPanel.doUpdate();
      }


     /**
      * Fill dialog with printable panels
      */
     protected void setPrintablePanels(){
        // Adds to the print dialog only the panel groups that are not collapsed. With a renderer,
        // the lower pane's collapsed bounds are computed here as 1 and width minus divider size
        // minus 1, instead of coming from the stored min and max fields.
        m_ViewSaveDlg.setActionController(m_Controller);
        if (m_CenterPanel.getDividerLocation() != m_MinCenterLocation
            && m_UpperPanel.getDividerLocation() != m_MinUpperLocation){
            m_ViewSaveDlg.addPanelGroup(m_PanelAS.getVisiblePanels(),
                                          m_PanelAS.getRowCnt(),
                                          true,false,false,false);
        }
        if (m_CenterPanel.getDividerLocation() != m_MinCenterLocation
            && m_UpperPanel.getDividerLocation() != m_MaxUpperLocation){
            m_ViewSaveDlg.addPanelGroup(m_PanelPS.getVisiblePanels(),
                                          m_PanelPS.getRowCnt(),
                                          true,true,false,false);
        }
        if (m_RendererPanel == null){
            if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation){
                m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(),
                                               m_PanelSS.getRowCnt(),
                                               false,false,false,false);
            }
        }
        else{
            int minLower = 1;
            int maxLower = m_LowerPanel.getWidth() - m_LowerPanel.getDividerSize() -1;
            if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation
                && m_LowerPanel.getDividerLocation() != minLower){
                m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(),
                                              m_PanelSS.getRowCnt(),
                                              false,false,false,false);
            }
            if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation
                && m_LowerPanel.getDividerLocation() != maxLower){
                IPrintablePanel[] panels = { m_RendererPanel };
                m_ViewSaveDlg.addPanelGroup(panels,
                                              1,
                                              false,false,true,false);

            }
        }
        m_ViewSaveDlg.setupDialog();
    }

    boolean cycle = false;

    /**
     * Add stored views to image menu
     */
    public void setViews(LinkedList<CView3d> views,JPopupMenu viewmenu, boolean deleteMenu){

        // Builds radio menu items in groups: "user" for type 1 views named "label:C", and CA, CP,
        // CC for annotation views named "number:key:label". "3:CA:Left" becomes "3 " plus the
        // axial label plus ": Left". Groups are added in the order user, CA, CP, CC, with a
        // separator before each non-empty group after the first.
        CView3d view;

        String name = null;

        boolean show = false;
        JRadioButtonMenuItem item;

        String groupKey = null;
        Vector<JRadioButtonMenuItem> items;
        JRadioButtonMenuItem menuItem;

        // Maps each group key to its items, so that views arriving in any order still come out
        // grouped.
        Hashtable<String,Vector<JRadioButtonMenuItem>> cache = new Hashtable<String,Vector<JRadioButtonMenuItem>>();

        Iterator iterator = views.iterator();
        while (iterator.hasNext()){
            final CView3d menuview = (CView3d)iterator.next();
            view = menuview;

            show = false;
            // An annotation view name needs at least three ':' parts, because sp[2] is used for
            // its label.
            if (view.getViewType() == 4){

                String[] sp = view.getViewName().split(":");
                name = sp[1];
                if (name.equals("CA")){
                    groupKey = name;
                    name = sp[0] + " " + ResImg3D.L_AXIAL + ": " + sp[2];
                    show = true;
                }
                else if (name.equals("CP")){
                    groupKey = name;
                    name = sp[0] + " " + ResImg3D.L_PANORAMIC + ": " + sp[2];
                    show = true;
                }
                if (name.equals("CC")){
                    groupKey = name;
                    name = sp[0] + " " + ResImg3D.L_CROSS_SECTION + ": " + sp[2];
                    show = true;
                }
            }
            else if (view.getViewType() == 1){
                // User views of other UIs are hidden; a name without ':' also leaves show false,
                // so no item is made.
                groupKey = "user";
                String[] sp = view.getViewName().split(":");
                if (sp.length >1){
                    if (sp[1].equals(this.getUIKey())){
                        name = (sp[0]);
                        show = true;
                    }
                    else{
                       show = false;
                    }
                }
            }
            if (show){
                AbstractAction menuaction;
                // In delete mode each item deletes its view, and the names are collected for the
                // delete-all entry. Otherwise selecting an item applies the view with generation
                // and sliders restored.
                if (deleteMenu){
                   m_DeleteAllCollection.add(menuview.getViewName());

                   menuaction = new AbstractAction(name) {
                   public void actionPerformed(ActionEvent e) {
                       deleteView(menuview);
                      }
                   };
                }
                else{

                    menuaction = new AbstractAction(name) {
                    public void actionPerformed(ActionEvent e) {
                        setView(menuview,true,true);
                      }
                    };
                }
                item = new JRadioButtonMenuItem(menuaction);
                if (groupKey != null){
                    if (!cache.containsKey(groupKey)){
                        items = new Vector<JRadioButtonMenuItem>();
                        cache.put(groupKey,items);
                    }
                    else{
                        items = cache.get(groupKey);
                    }
                    items.add(item);
                }
            }
        }

        boolean first = true;

        String key = "user";
        if (cache.containsKey(key)){
            items = cache.get(key);
            iterator = items.iterator();
            while (iterator.hasNext()){
                menuItem = (JRadioButtonMenuItem)iterator.next();
                viewmenu.add(menuItem);
            }
            first = false;
        }
        key = "CA";
        if (cache.containsKey(key)){
            if (!first){
               viewmenu.addSeparator();
            }
            items = cache.get(key);
            iterator = items.iterator();
            while (iterator.hasNext()){
                menuItem = (JRadioButtonMenuItem)iterator.next();
                viewmenu.add(menuItem);
            }
            first = false;
        }
        key = "CP";
        if (cache.containsKey(key)){
            if (!first){
               viewmenu.addSeparator();
            }
            items = cache.get(key);
            iterator = items.iterator();
            while (iterator.hasNext()){
                menuItem = (JRadioButtonMenuItem)iterator.next();
                viewmenu.add(menuItem);
            }
            first = false;
        }
        key = "CC";
        if (cache.containsKey(key)){
            if (!first){
               viewmenu.addSeparator();
            }
            items = cache.get(key);
            iterator = items.iterator();
            while (iterator.hasNext()){
                menuItem = (JRadioButtonMenuItem)iterator.next();
                viewmenu.add(menuItem);
            }
            first = false;
        }

        // The delete-all entry is added only in delete mode, and only when at least one deletable
        // name was collected.
        if (deleteMenu
             && m_DeleteAllCollection.size() > 0){
             addDeleteAllMenuItem(viewmenu);
        }
        
    }

     public void onMeasureMode(boolean selected, int mode){

         // All editors are concluded before a measure or drawing mode is toggled, so an edit in
         // progress ends first. Modes 1 to 7 select angle, length, polyline, text, arrow,
         // rectangle and ellipse; other values only conclude the editors.
         m_NerveEditor.conclude();
         m_PanoramaEditor.conclude();
         m_ImplantEditor.conclude();

         if (mode == 2){
             m_Controller.setLengthMeasureMode(selected);
         }
         else if (mode == 1) {
             m_Controller.setAngleMeasureMode(selected);
         }
         else if (mode == 3) {
             m_Controller.setPolyLengthMeasureMode(selected);
         }
         else if (mode == 4) {
             m_Controller.setAddTextMode(selected);
         }
         else if (mode == 5) {
             m_Controller.setAddArrowMode(selected);
         }
         else if (mode == 6) {
             m_Controller.setAddRectangleMode(selected);
         }
         else if (mode == 7) {
             m_Controller.setAddEllipseMode(selected);
         }
     }

    /**
    * Open the levels dialog unless one is already open.
    */
    public void onAdjustLevels(){

        // The dialog's static instance field means only one levels dialog is open at a time; a
        // second request just returns.
        Levels3dDlg dlg = null;
        if (Levels3dDlg.instance != null) {
            return;
        }
        else{
           dlg = new Levels3dDlg(m_DialogOwner, m_VoxelCube, this, false);
           dlg.setVisible(true);
       }
    }



    /**
     * Show the cube divider dialog once the panoramic regeneration has finished.
     */
    private void onCubeDividerDialog(ActionEvent e){
        // A background thread polls every 50 ms until the panoramic panel has finished
        // regenerating. It then builds and shows the dialog on the event thread with the full-size
        // panoramic image, cube depth and current data range. The loop always exits after one
        // pass.
        Thread regenThread = new Thread(new Runnable(){

            public void run() {

                // The dialog itself is shown on the event thread. On an exception the attempt is
                // logged and given up.
                while (true){
                     try{
                         while (m_PanelPS.regenInProgress()){
                           Thread.sleep(50);
                         }
                         SwingUtilities.invokeAndWait(new Runnable(){
                           public void run() {
                         JToggleButton button = (JToggleButton)e.getSource();


                         m_CubeDividerDlg.setImage(m_PanelPS.getFullSizeFastImage()
                                 , null, m_VoxelCube.getSizeZ(), m_Controller.getDataRangeMin(), m_Controller.getDataRangeMax());

                         LoginDialog.centerOnComponent(SectionUI.this,m_CubeDividerDlg);
                         m_CubeDividerDlg.setVisible(true);
                         // After the dialog returns, the toggle button is deselected whatever the
                         // return value.
                         if (m_CubeDividerDlg.getReturnValue() == 0){
                             button.setSelected(false);
                         }
                         else{
                             button.setSelected(false);
                         }
                           }
                         });
                         break;
                     }
                     catch(Exception e1){
                         e1.printStackTrace(System.out);
                         break;
                     }
                 }

           }
        });
        // The worker runs one priority below the calling thread, never below 1: priority 5 gives
        // 4, while 1 or 2 both give 1.
        int p = Thread.currentThread().getPriority()-1;
        regenThread.setPriority( (p > 1) ? p : 1);
        regenThread.start();
    }

    /**
     * Handle cursor edit dialog action
     */
    private void onCursorEditDialog(ActionEvent e){
        // The settings dialog is centered on this view, and its visibility follows the toggle
        // button, so deselecting the button hides it.
        JToggleButton button = (JToggleButton)e.getSource();
        LoginDialog.centerOnComponent(this,m_ShowHideDlg);
        m_ShowHideDlg.setVisible(button.isSelected());
    }

    /**
     * handle zoom mode button action
     */
    public void onZoomMode(boolean zoom){
        // Same controller call that module event 1 makes.
        m_Controller.setZoomMode(zoom);

    }

    /**
     * While panoramic preset sliders are active, renderer slider changes go to the selected
     * panoramic panels as render values (51 threshold, 52 transparency, 48 brightness, 49
     * contrast) instead of the 3D renderer. Threshold also moves the slider itself.
     */
    @Override
    protected void setRendSliderThreshold(int val){
        if (!bPanoramicRenderSlidersOn)
            super.setRendSliderThreshold(val);
        else {
            m_Threshold1Slider.setValue(val);
            setRenderValues(51, val);
        }
    }

    @Override
    protected void setRendSliderTransparency(int val){
        if (!bPanoramicRenderSlidersOn)
            super.setRendSliderTransparency(val);
        else {
            setRenderValues(52, val);
        }
    }


    @Override
    protected void setRendSliderBrightness(int val){
        if (!bPanoramicRenderSlidersOn)
            super.setRendSliderBrightness(val);
        else {
            setRenderValues(48, val);
        }
    }

    @Override
    protected void setRendSliderContrast(int val){
        if (!bPanoramicRenderSlidersOn)
            super.setRendSliderContrast(val);
        else {
            setRenderValues(49, val);
        }

    }


    /**
     * True when updateRendSliderValues loaded the sliders from a panoramic panel preset;
     * setViewSubAttributes resets it to false.
     */
    boolean bPanoramicRenderSlidersOn = false;

    /**
     * With no preset (the "3D Rend Settings" entry or no matching panel), the base class loads
     * renderer values. Otherwise the four sliders show the preset and later moves are routed to
     * panoramic panels.
     */
    public void updateRendSliderValues(){

        RendPreset preset = null;

        preset = getRendSettingsPreset();

        if (preset == null){
            super.updateRendSliderValues();
            bPanoramicRenderSlidersOn = false;
            }
        else{
            super.setBrightnessSliderValue(preset.getBrightness());
            super.setContrastSliderValue(preset.getContrast());
            super.setThresholdSliderValue(preset.getThreshold());
            super.setTransparencySliderValue(preset.getTransparency());
            bPanoramicRenderSlidersOn = true;
        }
        
    }


    /**
     * Handle live renderer combo action
     */
    public void onRendComboAction(){

        // the combobox selects the rendering mode of the visible panoramic panels

        if (m_RenderModeCombo == null){
            return;
        }

        // Runs only when the combo exists, is visible and enabled, and has an in-range index.
        // updateRenderModeCombo disables the combo while it sets the index, so this handler
        // ignores those programmatic changes.
        int index = m_RenderModeCombo.getSelectedIndex();

        //execute only if the combo is visible and enabled
        if (m_RenderModeCombo.isVisible()
            && m_RenderModeCombo.isEnabled()
             && index > -1
             && index < m_RenderModeCombo.getItemCount() ){

                // The selected mode becomes option 53 on every visible panoramic panel, after
                // clearing that panel's earlier render mode options.
                ArrayList<Integer> panelIds = m_PanelPS.getVisiblePanelIds();
                for (Integer id:panelIds){
                        m_Controller.clearRendModeOptions(id, "CP");
                        m_Controller.setSliceImageOptions(id,53,index, "CP");
                }

                // Choosing no rendering turns autofocus off if it was on; choosing autofocus turns
                // it on. Other modes leave it unchanged.
                if (index == RenderMode.REND_NOREND.ordinal() ){
                    boolean b = m_Controller.getPanoramicAutofocus();
                      if (b){
                       m_Controller.setPanoramicAutofocusMode(false);
                      }
                }
                if (index == RenderMode.REND_AUTOFOCUS.ordinal()){
                       m_Controller.setPanoramicAutofocusMode(true);
                }

               // The panoramic image is regenerated once after all panels are updated, and the
               // combo is resynced in every case.
               m_Controller.updatePanoramicImage("CP");
         }

         updateRenderModeCombo();


    }

     /**
     * Set last combo box values
     */
    public void updateRenderModeCombo(){

        // Shows the render mode stored for panel id 0 of "CP". Ordinals outside 1 to item count
        // minus 1 fall back to 0: with 3 items, ordinal 5 gives 0.
        if (m_RenderModeCombo != null){
            SliceViewOptions opts = m_Controller.getSliceImageOptions(0, "CP");
            int index = opts.getRenderMode().ordinal();
            if (index < 1 || index > m_RenderModeCombo.getItemCount() -1){
              index = 0;
            }


            // Disabled while the index is set, so onRendComboAction treats this as no user action.
            m_RenderModeCombo.setEnabled(false);
            m_RenderModeCombo.setSelectedIndex(index);
            m_RenderModeCombo.setEnabled(true);
        }
    }

    /**
     * Panel ids the renderer sliders act on while preset sliders are active. It is rebuilt by
     * onRendSettingsComboAction and read by setRenderValues.
     */
    private ArrayList<Integer> m_SelectedPanels = new ArrayList<Integer>();



    /**
     * Handle live renderer panels combo action
     */

    public void onRendSettingsComboAction(){

        // This function collects the selected panels into an index array
        // then it resets the brightness, contrast etc sliders

        String item = (String)m_RendSettingsSelectionCombo.getSelectedItem();


        // The selection is rebuilt from scratch. "3D Rend Settings" selects no panels. "All
        // Panoramics" selects every visible panel whose render mode is neither none nor autofocus.
        // Any other entry selects the first visible panel with that title. Sliders are then
        // resynced from the matching preset.
        m_SelectedPanels.clear(); // m_SelectedPanels[] is an ArrayList

        //execute only if the combo is visible


        if (m_RendSettingsSelectionCombo.isVisible()
                && item != null) {
            if ((item == "3D Rend Settings" )) {
               //Do nothing
            }
            else if ((item == "All Panoramics")) {
                ArrayList<Integer> panelIds = m_PanelPS.getVisiblePanelIds();
                for (Integer i : panelIds) {
                    PanoramicPanel p = m_PanelPS.getVisiblePanelById(i);
                    RenderMode m = p.getRendMode();
                    if (m != RenderMode.REND_NOREND && m != RenderMode.REND_AUTOFOCUS)
                         m_SelectedPanels.add(p.getId());
                }
            }
            else {
                System.out.println("SectionUI - RendSettingsSelectionCombo()  PANEL SELECTED: "+item);
                ArrayList<Integer> panelIds = m_PanelPS.getVisiblePanelIds();
                for (Integer i : panelIds) {
                    PanoramicPanel p = m_PanelPS.getVisiblePanelById(i);
                    if ( p.getPanelTitle().compareTo(item) == 0) {
                        m_SelectedPanels.add(p.getId());
                        break;
                    }
                }
            }
            updateRendSliderValues();
        }


    }


    /**
     * Version of updateRenderModeCombo for the renderer panels
     */
     public void updateSelectedRendPanel(){
      if (m_RendSettingsSelectionCombo != null){
            // Rebuilds the entries: "3D Rend Settings" first, then the title of each visible
            // panoramic panel that renders. Panels A and B rendering and C on autofocus give
            // header, A, B, All Panoramics.
            m_RendSettingsSelectionCombo.setEnabled(false);
            String prevSelect = (String)m_RendSettingsSelectionCombo.getSelectedItem();
            m_RendSettingsSelectionCombo.removeAllItems();
            m_RendSettingsSelectionCombo.addItem("3D Rend Settings");
            m_RendSettingsSelectionCombo.setSelectedIndex(0);
            RenderMode mode;
            for (Integer i: m_PanelPS.getVisiblePanelIds()) {
                mode = m_Controller.getSliceImageOptions(i.intValue(),"CP").getRenderMode();
                if (mode != RenderMode.REND_NOREND && mode != RenderMode.REND_AUTOFOCUS) {
                    m_RendSettingsSelectionCombo.addItem(m_PanelPS.getVisiblePanelById(i).getPanelTitle());
                }
            }
            // "All Panoramics" is added only when at least two panels render. Only then is the
            // previous selection looked for; otherwise the selection stays on the first entry.
            if (m_RendSettingsSelectionCombo.getItemCount() > 2) {
                m_RendSettingsSelectionCombo.addItem("All Panoramics");
                if (prevSelect != null) {     // this to keep the selected item selected
                    for (int i=0; i<m_RendSettingsSelectionCombo.getItemCount();i++) {
                        String item = (String)m_RendSettingsSelectionCombo.getItemAt(i);
                        if (item.equals(prevSelect))
                            m_RendSettingsSelectionCombo.setSelectedIndex(i);
                    }
                }
            }
            // The combo stays disabled when it holds only the header entry.
            if (m_RendSettingsSelectionCombo.getItemCount() > 1)
                m_RendSettingsSelectionCombo.setEnabled(true);
            m_RendSettingsSelectionCombo.revalidate();
        }
    }


    /**
     * Reset the renderer settings combo box to its first entry.
     */
    private void clearSelectedRendPanel(){
        // Resets to the first entry, "3D Rend Settings" as filled by updateSelectedRendPanel,
        // which makes the renderer sliders drive the 3D view.
        if (m_RendSettingsSelectionCombo != null){
            m_RendSettingsSelectionCombo.setEnabled(true);
            m_RendSettingsSelectionCombo.setSelectedIndex(0);
        }
    }


    /**
     * Returns the render preset of the panel that is currently selected in the
     * renderer settings combo box.
     */
    public RendPreset getRendSettingsPreset() {

        // "All Panoramics" takes the focused panoramic panel's preset as the one the sliders show.
        // A panel title looks up that panel's preset. The header entry, a missing combo or an
        // unknown title give null.
        if(m_RendSettingsSelectionCombo == null)
            return null;

        RendPreset preset = null;
        String selItem = (String) m_RendSettingsSelectionCombo.getSelectedItem();

        if (selItem == null) {
            return null;
        }
        if (selItem.compareTo("All Panoramics") == 0) {
            PanoramicPanel p = m_PanelPS.getFocusPanel();
            if (p != null) {
                preset = p.getPreset();
            }
        }
        else if (selItem.compareTo("3D Rend Settings") != 0) {
            PanoramicPanel p = m_PanelPS.getPanelWithTitle(selItem);
            if (p != null) {
                preset = p.getPreset();
            }
        }

        return preset;
    }


    // Pass a render value to the selected visible panoramic panels.
    public void setRenderValues(int type, double val) {
        // Only visible panels whose ids are in m_SelectedPanels receive the value; with an empty
        // selection nothing changes.
        for (Integer i : m_PanelPS.getVisiblePanelIds()) {
            PanoramicPanel p = m_PanelPS.getVisiblePanelById(i);

            if(p != null) {
                if (m_SelectedPanels.contains(p.getId())) {
                    p.setRenderValue2(type,val);
                }
            }
        }
    }


}
