/*
 * Shows a loaded volume as three scrollable slice panels for the X, Y and Z directions and an
 * optional 3D renderer, with a column of collapsible control sections beside them. One
 * ActionController, created in the constructor, carries slice, mode and annotation changes. The
 * slice panels, the renderer and this view register with it, so a change made in one place reaches
 * the others as events. Module, image, slice and mode events arrive through the listener methods,
 * which lay out the panels, rebuild the thickness list and apply stored views. Views are saved and
 * restored as numbered attributes keyed by axis or by the UI key, and both directions must use the
 * same codes.
 */
package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.FreeRegionGrowDlg;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.RegionGrowDlg;
import torrotor.panoramic.ScrollPanel;
import torrotor.panoramic.ShowHideSettingDlg;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.res.ResImg3D;

import vallanix.tools.LoginDialog;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Volume view: three scrollable slice panels and a 3D renderer,
 * with collapsible control panels beside them.
 */
public class VoxelCubeUI extends AbstractUI
                         implements IArtefactCtrl, ModuleChangeListener, SliceChangeListener, ActionModeChangeListener {
    
    private boolean m_IsRescaling;
    /**
     * Action on the thickness combo. Every programmatic selection below first detaches it and then
     * attaches it again, so code-driven changes do not push a thickness back into the controllers.
     */
    private Action m_ResamplingAction;
    /**
     * Thickness choices. Item i stands for i+1 steps of m_PixelSize. The last item is an empty
     * string, selected when the three axes have different thicknesses; selecting it changes
     * nothing.
     */
    private JComboBox m_ComboResample;
    /**
     * Voxel size in millimetres used to label the thickness items. When an opened image reports a
     * different pixel size, this field is replaced and the item list is rebuilt.
     */
    private double m_PixelSize = 0.16;//isovoxel size of cube
    /**
     * Id of the image last set up, or -1 after construction and after CLEAR_IMAGE. setImageVisible
     * does its full setup only when the cube's image id differs from this.
     */
    private int m_CurrentImageId = -1;
    
    /**
     * One scroll panel per slice direction. Each sits alone in the matching container below, and
     * maximize and restore size the container rather than the panel.
     */
    private ScrollPanel m_PanelX;
    private ScrollPanel m_PanelY;
    private ScrollPanel m_PanelZ;
    private JPanel m_ContainerX;
    private JPanel m_ContainerY;
    private JPanel m_ContainerZ;
    /**
     * Holds the renderer panel. It is null when no renderer panel was passed in. The shared
     * renderer is moved into it when this module is selected and taken out when another module is.
     */
    private JPanel m_ContainerR;
    
    /**
     * When false, restorePanels returns at once. maximizeR, module switches and componentResized
     * set it true so that the split layout is rebuilt.
     */
    private boolean m_RestoringNeeded = true;
    private JPanel m_CenterPanel;
    private JPanel m_ControlPanel;
    /**
     * The upper row holds the Y and X containers. The lower row holds the Z container and then
     * either the renderer container or, when rendering was requested without a renderer, a message
     * label.
     */
    JPanel m_CenterPanelUpper;
    JPanel m_CenterPanelLower;
    //View switch buttons for cube views
    private JToggleButton m_ButtonVFront;
    private JToggleButton m_ButtonVBack;
    private JToggleButton m_ButtonVLeft;
    private JToggleButton m_ButtonVRight;
    private JToggleButton m_ButtonVUp;
    private JToggleButton m_ButtonVDown;
    
    /**
     * These listeners are kept in fields so that resetViewSwitchButtons can detach and re-attach
     * them. createViewSwitchButtons does not attach them, so the buttons first react after a
     * reset.
     */
    private ActionListener m_FrontVListener;
    private ActionListener m_BackVListener;
    private ActionListener m_RightVListener;
    private ActionListener m_LeftVListener;
    private ActionListener m_UpVListener;
    private ActionListener m_DownVListener;
    //Buttons for explorer
    private JToggleButton m_CropButton;
    private JToggleButton m_RegionGrowButton;
    private JToggleButton m_FreeRegionGrowButton;
    private AbstractButton m_SoftResetButton;
    private AbstractButton m_3DFilterButton;
    private JToggleButton m_ResliceDlgButton;
    
    /**
     * Controller shared by the three slice panels, the renderer, the dialogs and this view. It is
     * created in the constructor with the same key that getUIKey returns.
     */
    private ActionController m_Controller;
    
    private Action m_ActionQuickshot;
    //Control panels
    private JPanel m_AdjustPanel;
    private JPanel m_AdjustLabelPanel;
    private JPanel m_RendPanel;
    private JPanel m_RendLabelPanel;
    
    private JPanel m_AnnotationPanel;
    private JPanel m_AnnotationLabelPanel;
    
    /**
     * Its packed value is written to local setting 16 on SH_SETTINGS_CHANGED, and
     * createButtonPanel reads the same setting (default 87) when creating the dialog.
     */
    private ShowHideSettingDlg m_ShowHideDlg;
    
    private RegionGrowDlg m_RegionGrowDlg;
    private FreeRegionGrowDlg m_FreeRegionGrowDlg;
    
    /**
     * Public flags that reReconstruct and useHUCorrection return unchanged; no method in this
     * class assigns them.
     */
    public boolean m_ReReconstruct;
    public boolean m_HUCorrection;
    
    private ReslicerDlg m_ReSlicerDlg;
    
    /**
     * Set by updateViews when an annotation view is keyed exactly with the UI key; it decides
     * whether the region grow button is enabled.
     */
    private boolean m_Regions = false;
    
    /**
     * Passed on to the action controller and to each reslicer dialog.
     */
    private PlanController m_PlanController;
    
    public VoxelCubeUI( final JFrame owner,
                        final VoxelCube cube,
                        final CubeOrientation orient,                        
                        final boolean enableRenderer,
                        final AbstractRenderingPanel rendererPanel,
                        final Img3DModule module,
                        final ImageController imageController,
                        final SliceController sliceCtrl,
                        final PlanController planController ) {

        // The order of these steps matters. The superclass stores the cube, orientation and
        // controllers that the next lines use. The action controller must exist before create_GUI
        // registers panels on it. The panel FIFO must exist before create_GUI adds sections to it.
        super( owner, cube, orient, enableRenderer, rendererPanel, module, imageController );
        m_PlanController = planController;
        m_Controller = new ActionController( m_ImageController, m_PlanController, m_VoxelCube, m_Orientation, sliceCtrl, "E" );
        m_PanelFiFo = new AbstractUI.PanelFiFo();
        
        create_GUI();
        m_Selected = true;
    }
    
    @Override
    public String getUIKey() {
        return "E";
    }
    
    @Override
    public CView3d createRadiologyView( String name ) {
        // The view holds the current orientation and is typed 7. It gets the slice and grid
        // attributes without renderer values, then the orientation's own attributes, then a code
        // 28 attribute that holds the UI key. If any step throws, the exception is logged and the
        // view is returned as far as it was built, or null when getView itself failed.
        CView3d view = null;
        try {
            view = m_Orientation.getView( this );
            view.setViewName( name );
            view.setViewType( 7 );
            LinkedList<ViewAttrib> viewAttributes = getViewAttributes( view.getViewID(), false );
            LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
            if( crossAttribs != null )
                viewAttributes.addAll( crossAttribs );
            ViewAttrib viewAttr = new ViewAttrib();
            viewAttr.setViewID( view.getViewID() );
            viewAttr.setAttribType( 28 );
            viewAttr.setStringValue( getUIKey() );
            viewAttributes.add( viewAttr );
            view.setViewAttributes( viewAttributes );
        } 
        catch( Exception e ) {
            RxLogWriter.writeLogMsg( "AbstractUI: createRadiologyView: Exception: ", e );
            e.printStackTrace();
        }
        return view;
    }
    
    @Override
    public LinkedList<ViewAttrib> getViewAttributes( int viewId, boolean includeRenderer ) {
        LinkedList<ViewAttrib> attributes = new LinkedList();
        // For each axis, the thickness goes under code 4 and the distance under code 5. Each value
        // is formatted with m_DecimalFormat and parsed back, so the saved number keeps only the
        // digits that format shows. Codes 6 and 7 hold each axis's grid panel count and row count.
        ViewAttrib viewAttr = createViewAttrib( viewId, 4, "Z", Double.valueOf( m_DecimalFormat.format( m_Controller.getAxialThickness() ) ).doubleValue() );
        attributes.add( viewAttr );
        viewAttr = createViewAttrib( viewId,  5, "Z", Double.valueOf( m_DecimalFormat.format( m_Controller.getAxialDistance() ) ).doubleValue() );
        attributes.add( viewAttr );

        viewAttr = createViewAttrib( viewId,  4, "X", Double.valueOf( m_DecimalFormat.format( m_Controller.getSagittalThickness() ) ).doubleValue() );
        attributes.add( viewAttr );
        viewAttr = createViewAttrib( viewId,  5, "X", Double.valueOf( m_DecimalFormat.format( m_Controller.getSagittalDistance() ) ).doubleValue() );
        attributes.add( viewAttr );

        viewAttr = createViewAttrib( viewId,  4, "Y", Double.valueOf( m_DecimalFormat.format( m_Controller.getCoronalThickness() ) ).doubleValue() );
        attributes.add( viewAttr );
        viewAttr = createViewAttrib( viewId,  5, "Y", Double.valueOf( m_DecimalFormat.format( m_Controller.getCoronalDistance() ) ).doubleValue() );
        attributes.add( viewAttr );
        viewAttr = createViewAttrib( viewId,  6, "Z", m_PanelZ.getPanelCnt() );
        attributes.add( viewAttr );
        viewAttr = createViewAttrib( viewId,  7, "Z", m_PanelZ.getRowCnt() );
        attributes.add( viewAttr );
        viewAttr = createViewAttrib( viewId,  6, "Y", m_PanelY.getPanelCnt() );
        attributes.add( viewAttr );
        viewAttr = createViewAttrib( viewId,  7, "Y", m_PanelY.getRowCnt() );
        attributes.add( viewAttr );
        viewAttr = createViewAttrib( viewId,  6, "X", m_PanelX.getPanelCnt() );
        attributes.add( viewAttr );
        viewAttr = createViewAttrib( viewId,  7, "X", m_PanelX.getRowCnt() );
        attributes.add( viewAttr );
        // A sharpen value of 0 is not written. setView uses 0 when no sharpen attribute is found,
        // so both cases restore the same value.
        if( m_ImageController.getSharpen() != 0 ) {
            viewAttr = createViewAttrib( viewId,  22, getUIKey(), m_ImageController.getSharpen() );
            attributes.add( viewAttr );
        }
        // Renderer values are written only when the caller asks and a renderer exists. STORE_VIEW
        // asks for them; createRadiologyView does not.
        if( includeRenderer && (m_RendererPanel != null) ) {
            viewAttr = createViewAttrib( viewId, 13, getUIKey(), m_ImageController.getRendBrightness() );
            attributes.add( viewAttr );
            viewAttr = createViewAttrib( viewId, 14, getUIKey(), m_ImageController.getRendContrast() );
            attributes.add( viewAttr );
            viewAttr = createViewAttrib( viewId, 12, getUIKey(), m_ImageController.getRendThreshold() );
            attributes.add( viewAttr );
            viewAttr = createViewAttrib( viewId, 11, getUIKey(), m_ImageController.getRendTransparency() );
            attributes.add( viewAttr );
            viewAttr = createViewAttrib( viewId, 27, getUIKey(), m_ImageController.getRendMode() );
            attributes.add( viewAttr );
            viewAttr = createViewAttrib( viewId, 15, getUIKey(), m_ImageController.getRendRotation() );
            attributes.add( viewAttr );
            viewAttr = createViewAttrib( viewId, 16, getUIKey(), m_ImageController.getRendTilt() );
            attributes.add( viewAttr );
            viewAttr = createViewAttrib( viewId, 17, getUIKey(), m_ImageController.getRendScale() );
            attributes.add( viewAttr );
            double rendCut = m_ImageController.getRendCut();
            viewAttr = createViewAttrib( viewId, 18, getUIKey(), rendCut );
            attributes.add( viewAttr );
            // The translation vector is split into three attributes, and setView puts it back
            // together in the same x, y, z order.
            Vector3d translation = m_ImageController.getRendTranslation();
            viewAttr = createViewAttrib( viewId, 19, getUIKey(), translation.x );
            attributes.add( viewAttr );
            viewAttr = createViewAttrib( viewId, 20, getUIKey(), translation.y );
            attributes.add( viewAttr );
            viewAttr = createViewAttrib( viewId, 21, getUIKey(), translation.z );
            attributes.add( viewAttr );
        }
        // Per-panel option overrides come last. Their view positions are offset by 1000, which
        // keeps them apart from the axis-level attributes above.
        attributes.addAll( getViewSubAttributes( viewId ) );
        return attributes;
    }
    
    //Handles zoom, view mode and module activation changes
    @Override
    public void moduleChangePerformed( ModuleChangeEvent event ) {
        int id = event.getID();
        boolean on = event.on();
        
        // Entering zoom mode deselects the crop button. onCropMode does the reverse by switching
        // zoom off when crop turns on.
        if( id == ModuleChangeEvent.ZOOM_MODE ) {
            if( event.on() ) {
                if( m_CropButton != null )
                    m_CropButton.setSelected( false );
            }
            m_Controller.setZoomMode( on );
        } 
        else if( id == ModuleChangeEvent.SHOW_CURSORS ) {
            // Hiding the cursors also deselects the arrow and text drawing buttons.
            m_Controller.showOverlay( on );
            if( !on ) {
                m_DrawArrowButton.setSelected( false );
                m_DrawTextButton.setSelected( false );
            }
        } 
        else if( id == ModuleChangeEvent.MODULE_CHANGED ) {
            // Every module switch resets the edit state and drops the current 2D model before
            // checking whether this module is the one being shown.
            m_Controller.setDefaultEditState();
            m_Controller.showOverlay( m_Img3DModule.getShowHideButton().isSelected() );
            m_CurrentModel2D = null;
            // The renderer panel is shared between modules. It is added to this module's container
            // only when the event names this module, and removed again for any other module.
            if( m_RendereringEnabled && (m_RendererPanel != null) ) {              
                m_CropButton.setSelected( false );
                if( event.getModuleKey() == getUIKey() ) {
                    m_ContainerR.add( m_RendererPanel );
                    // This call lays out the panels and clears m_RestoringNeeded. The flag is then
                    // set again, so the second call with stillNeeded true lays out once more and
                    // leaves restoring enabled for later resizes.
                    restorePanels( true, false );
                    m_RendererPanel.setGenerationState( getUIKey() );
                    //put buttons
                    m_RendererPanel.addMaximizeButton( m_ActionMaxR, m_ActionRestore );
                    m_RendLightDirButton.setSelected( m_RendererPanel.getLightDirection() );
                    m_Selected = true;
                    m_Controller.setGenerationState( m_VoxelCube.dataAvailable() );
                    m_Controller.moduleVisible();
                    updateRendButtonStates();
                    updateRendSliderValues();
                    onShowAll();
                    m_RestoringNeeded = true;
                    
                    restorePanels( false, true );
                    // Local setting 505, default 1, holds the IO-scan lock. The lock button's
                    // action writes it back as 1 or 0, and a value of 1 selects the button and
                    // locks the scan.
                    int locked = m_Img3DModule.getLocalSettingsValue( 505, 1 );
                    m_LockIOSButton.setSelected( locked == 1 );
                    m_Controller.lockIOScan( locked == 1 );
                } 
                else {
                    // Before the renderer is handed to another module, its three slice planes are
                    // hidden and it is redrawn.
                    m_Selected = false;
                    m_Controller.setGenerationState( false );
                    m_RestoringNeeded = true;
                    m_RendererPanel.removeMaximizeButton( m_ActionMaxR, m_ActionRestore );
                    m_ContainerR.remove( m_RendererPanel );
                    m_RendererPanel.setShowX( false );
                    m_RendererPanel.setShowY( false );
                    m_RendererPanel.setShowZ( false );
                    m_RendererPanel.doUpdate();                    
                }
                // The overlay list is refreshed only after OPEN_IMAGE has initialised it.
                if( m_OverlayListInitDone && (m_Img3DModule.getOverlayListElementValues() != null) )
                    updateOverlayListElementValues( m_Img3DModule.getOverlayListElementValues() );
            } 
            else {
                // Without a renderer, only slice generation is switched: on for this module and
                // off for any other.
                if( event.getModuleKey() == getUIKey() )
                    m_Controller.setGenerationState( true );
                else 
                    m_Controller.setGenerationState( false );
            }
        }
    }
    
    @Override
    public void imageChangePerformed( ImageChangeEvent event ) {
        int id = event.getID();
        if( id == ImageChangeEvent.VIEWS_CHANGED ) {
            updateViews();
        } 
        else if( id == ImageChangeEvent.STORE_VIEW ) {
            // The current layout is stored as an unnamed view of type 2, including renderer
            // attributes. When an image is opened, setStoredValues restores the first view of type
            // 2 it finds.
            CView3d view = m_Orientation.getView( this );
            view.setViewName( "" );
            view.setViewType( 2 );
            LinkedList<ViewAttrib> attributes = getViewAttributes( view.getViewID(), true );
            LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
            if( crossAttribs != null )
                attributes.addAll( crossAttribs );
            view.setViewAttributes( attributes );
            m_ImageController.addVoxelCubeView( view, 2 );
        } 
        else if( id == ImageChangeEvent.CLEAR_IMAGE ) {
            // Clearing the image resets the id to -1, so the next opened image gets full setup. It
            // also resets the view buttons, clears controller data and closes every section.
            m_CurrentImageId = -1;
            resetRendererSwitchButtons();
            resetViewSwitchButtons();//reset buttons with listeners removed  
            m_Controller.clearData();
            closeAllPanels();
        } 
        else if( id == ImageChangeEvent.OPEN_IMAGE ) {
            if( m_RendererPanel != null ) {
                updateRendButtonStates();
                // The overlay list is built only once: the first time an open finds a renderer and
                // an image in the cube. The flag is never reset in this class.
                if( !m_OverlayListInitDone && (m_VoxelCube.getCImage() != null) ) {
                    clearOverlayList();
                    initOverlayList();
                    m_OverlayListInitDone = true;
                }
            }
            setImageVisible();
            if( m_RendereringEnabled && (m_RendererPanel != null) ) {
                int locked = m_Img3DModule.getLocalSettingsValue( 505, 1 );
                m_LockIOSButton.setSelected( locked == 1 );
                m_Controller.lockIOScan( locked == 1 );
            }
            // Local setting 506, default 0, turns rotation around the cross on when it is 1. The
            // same state is shown in the show/hide dialog.
            int rotateAroundCross = m_Img3DModule.getLocalSettingsValue( 506, 0 );
            m_Controller.rotateAroundCross( rotateAroundCross == 1 );
            m_ShowHideDlg.setRotationAroundCross( rotateAroundCross == 1 );
        } 
        else if( id == ImageChangeEvent.RESET_CURSOR ) {
            resetCursor();
        }
        else if( id == ImageChangeEvent.LOOKUP_TABLE_CHANGED ) {
            // The cube's window and level are divided by 16 before they reach the sliders, the
            // same scale create_GUI uses for the defaults. For example, a window of 3200 puts the
            // slider at 200.
            int window = m_VoxelCube.getWindowValue() / 16;
            int level = m_VoxelCube.getLevelValue() / 16;
            setWindow( window );
            setLevel( level );
            setSharpen( m_ImageController.getSharpen() );
            m_Controller.lookupTableChanged();
        }
        else if( id == ImageChangeEvent.THICKNESS_CHANGE ) {
            ImageController ic = (ImageController) event.getSource(); 
            // Thickness in the image controller counts from 1, and combo indices count from 0, so
            // a thickness of 3 selects index 2. Nothing changes when the combo already shows that
            // index or when the index falls on the empty last item.
            int index = ic.getThickness() - 1;         
            int comboIndex = m_ComboResample.getSelectedIndex();
            if( (index != comboIndex) && (index != m_ComboResample.getItemCount() - 1) ) {
                // The action is detached around the selection because the controller thickness is
                // set directly on the next lines.
                m_ComboResample.removeActionListener( m_ResamplingAction );
                m_ComboResample.setSelectedIndex( index );
                m_ComboResample.addActionListener( m_ResamplingAction );
                m_Controller.setThickness( index + 1 );
            }
        }
    }
    
    @Override
    public void actionModeChangePerformed( ActionModeChangeEvent event ) {
        super.actionModeChangePerformed( event );
        int id = event.getID();
        boolean on = event.on();
        
        if( id == ActionModeChangeEvent.DEFAULT_STATE ) {
            // Returning to the default state selects the cube edit button again.
            m_PrevCubeEditMode = true;
            m_EditCubeButton.setSelected( m_PrevCubeEditMode );
        }
        else if( id == ActionModeChangeEvent.REGION_GROW ) {
            // Turning region grow on opens the dialog with the current ROI, if there is one.
            // Turning it off only drops the current 2D model.
            if( on )
                openRegionGrowDialog();
            else
                m_CurrentModel2D = null;
        }
        else if( id == ActionModeChangeEvent.FREE_REGION_GROW ) {
            if( !on ) {
                m_FreeRegionGrowDlg.dispose();
                m_FreeRegionGrowButton.setSelected( false );
            }
        }
        else if( id == ActionModeChangeEvent.MAXIMIZE_SAGITTAL ) {
            maximizeX();
        }
        else if( id == ActionModeChangeEvent.MAXIMIZE_CORONAL ) {
            maximizeY();
        }
        else if( id == ActionModeChangeEvent.MAXIMIZE_AXIAL ) {
            maximizeZ();
        }
        else if( id == ActionModeChangeEvent.RESTORE ) {
            restorePanels( false, true );
        }
        else if( id == ActionModeChangeEvent.SH_SETTINGS_CHANGED ) {
            // The show/hide dialog packs its settings into one int, which is stored as local
            // setting 16.
            int val = m_ShowHideDlg.getValues();
            m_Img3DModule.setLocalSettingValue( 16, val );
        }
        else if( id == ActionModeChangeEvent.ROTATE_AROUND_CROSS ) {
            m_Orientation.setRotationAroundCross( on );
        }
    }
    
    @Override
    public void sliceChangePerformed( SliceChangeEvent event ) {
        int id = event.getID();
        if( (id == SliceChangeEvent.SAGITTAL_THICKNESS_CHANGE) ||
            (id == SliceChangeEvent.CORONAL_THICKNESS_CHANGE) ||
            (id == SliceChangeEvent.AXIAL_THICKNESS_CHANGE) ) {
            // Only events whose change state is false and that do not come from a
            // SliceControllerPan update the combo. Other events leave the thickness selection
            // alone.
            if( !event.getChangeState() && !(event.getSource() instanceof SliceControllerPan) ) {
                SliceController sc = (SliceController) event.getSource();
                int current = m_ComboResample.getSelectedIndex();
                
                // Each thickness becomes a combo index as thickness / pixel size - 1, rounded
                // through m_TwoDigitFormat. For example, 0.48 mm at 0.16 mm gives about 1.9999999,
                // which rounds to 2.00, the item labelled 0.480 mm. Without the rounding, equal
                // thicknesses could compare as unequal.
                double axial = Double.valueOf( m_TwoDigitFormat.format(  sc.getAxialThickness() / sc.getPixelSize() - 1 ) );
                double sagittal = Double.valueOf( m_TwoDigitFormat.format(  sc.getSagittalThickness() / sc.getPixelSize() - 1 ));
                double coronal = Double.valueOf( m_TwoDigitFormat.format(  sc.getCoronalThickness() / sc.getPixelSize() - 1 ) );
    
                // When all three axes agree, the matching item is selected; the cast truncates, so
                // 2.5 selects index 2. An index beyond the list selects the empty last item.
                // Unequal thicknesses also select the empty item.
                if( (axial == sagittal) && (axial == coronal) ) {
                    if( current != axial ) {
                        m_ComboResample.removeActionListener( m_ResamplingAction );
                        if( (m_ComboResample.getItemCount() - 1) < axial ) {
                            m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount()-1);
                        }
                        else {
                            m_ComboResample.setSelectedIndex( (int) axial );
                        }
                        m_ComboResample.addActionListener( m_ResamplingAction );
                    }
                }
                else {
                    m_ComboResample.removeActionListener( m_ResamplingAction );
                    m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount() - 1);
                    m_ComboResample.addActionListener( m_ResamplingAction );
                }
            }
        }
    }
    
    private void create_GUI() {
        setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
  
        // The restore and maximize actions are created first because the renderer's maximize
        // button below receives both of them.
        m_ActionRestore = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                restorePanels( false, true );
            }
        };
        
        m_ActionMaxR = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                maximizeR();
            }
        };
        
        // A quickshot captures the renderer as the only panel on the calling thread. A background
        // thread then turns the renderer's quickshot state on for 400 ms and off again.
        m_ActionQuickshot = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                Thread invertThread = new Thread( new Runnable() {
                    @Override
                    public void run() {
                        try {      
                            m_RendererPanel.onQuickshot( true );
                            Thread.sleep( 400 );
                            m_RendererPanel.onQuickshot( false );
                        }
                        catch( Exception e ) {
                            e.printStackTrace( System.out );
                        }
                    }
                } );
                IPrintablePanel[] panels = { m_RendererPanel };
                onQuickshot( panels, 1,  false, true, false, false, false );
                invertThread.start();
            }
        };
            
        m_PanelX = new ScrollPanel( m_VoxelCube, m_Orientation, this, m_Controller, "X", ResImg3D.L_SAGITTAL + "(X)", CubeOrientation.DIR_X );
        m_PanelY = new ScrollPanel( m_VoxelCube, m_Orientation, this, m_Controller, "Y", ResImg3D.L_CORONAL + "(Y)", CubeOrientation.DIR_Y );
        m_PanelZ = new ScrollPanel( m_VoxelCube, m_Orientation, this, m_Controller, "Z", ResImg3D.L_AXIAL + "(Z)", CubeOrientation.DIR_Z );        
                      
        m_Controller.addSliceChangeListener( m_PanelX );
        m_Controller.addSliceChangeListener( m_PanelY );
        m_Controller.addSliceChangeListener( m_PanelZ );
        m_Controller.addSliceChangeListener( this );
        m_Controller.addModeChangeListener( this );
        if( m_RendereringEnabled ) {
            try {
                // Loading the Java 3D canvas class checks that Java 3D is present. If the class
                // load or any renderer call throws, the error is printed and the remaining
                // renderer registrations are skipped.
                Class.forName( "javax.media.j3d.Canvas3D" );
                m_RendererPanel.addMaximizeButton( m_ActionMaxR, m_ActionRestore );
                m_RendererPanel.addQuickshotButton( m_ActionQuickshot );
                //listen to slice changes
                m_Controller.addSliceChangeListener( m_RendererPanel );
                //listen to mode changes done in other modules 
                m_Controller.addModeChangeListener( m_RendererPanel );
                m_Controller.addAnnotationChangeListener( m_RendererPanel );
                m_ImageController.addImageChangeListener( m_RendererPanel );
            }
            catch( Throwable t ) {
                System.out.println( "Java3D Init Error" );
                t.printStackTrace( System.out );
            }
        }
        
        createViewSwitchButtons();
        JPanel buttonPanelX = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        buttonPanelX.add( m_ButtonVLeft );
        buttonPanelX.add( Box.createVerticalStrut( 2 ) );
        buttonPanelX.add( m_ButtonVRight );
        buttonPanelX.add( Box.createVerticalGlue() );
        buttonPanelX.setMaximumSize( new Dimension( 32, 9999 ) );
        m_PanelX.setBackground( Color.BLACK );
        buttonPanelX.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        buttonPanelX.setOpaque( false );
        
        // Each container is laid out along the X axis and holds only its scroll panel.
        m_ContainerX = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
        
        m_ContainerX.add( m_PanelX );
        m_ContainerX.setOpaque( false );
        
        JPanel buttonPanelY = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        buttonPanelY.add( m_ButtonVFront );
        buttonPanelY.add( Box.createVerticalStrut( 2 ) );
        buttonPanelY.add( m_ButtonVBack );
        buttonPanelY.add( Box.createVerticalGlue() );
        buttonPanelY.setMaximumSize( new Dimension( 32, 9999 ) );
        m_PanelY.setBackground( Color.BLACK );
        buttonPanelY.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        buttonPanelY.setOpaque( false );
        
        m_ContainerY = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
        
        m_ContainerY.add( m_PanelY );
        m_ContainerY.setOpaque( false );
        
        JPanel buttonPanelZ = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        buttonPanelZ.add( m_ButtonVUp );
        buttonPanelZ.add( Box.createVerticalStrut( 2 ) );
        buttonPanelZ.add( m_ButtonVDown );
        buttonPanelZ.add( Box.createVerticalGlue() );
        buttonPanelZ.setMaximumSize( new Dimension( 32, 9999 ) );
        m_PanelZ.setBackground( Color.BLACK );
        buttonPanelZ.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        buttonPanelZ.setOpaque( false );
        
        m_ContainerZ = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
        
        m_ContainerZ.add( m_PanelZ );
        m_ContainerZ.setOpaque( false );
        // After the children are painted, two rounded outlines are drawn on top. The first is a
        // 5-pixel stroke whose rectangle starts 2 pixels outside the panel, so part of it is
        // clipped. The second is a 1.5-pixel line along the panel edge.
        m_CenterPanel = new JPanel(){
            @Override
            public void paint( Graphics g ) {
                super.paint( g );
                Graphics2D g2 = (Graphics2D)g;
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                g2.setColor(LAFConstants.TAB_BLUE );
                g2.setStroke( new BasicStroke( 5f ) );
                g2.drawRoundRect( -2, -2, getWidth() + 3, getHeight() + 3, 12, 12 );
                g2.setStroke( new BasicStroke( 1.5f ) );
                g2.setColor( new Color( 90, 117, 188  ) );
                g2.drawRoundRect( 0, 0, getWidth() - 1, getHeight() - 1, 10, 10 );
            }
        };
        m_CenterPanel.setLayout( new BoxLayout( m_CenterPanel, BoxLayout.Y_AXIS ) );
        m_CenterPanel.setAlignmentX( 0f );
        m_CenterPanel.setAlignmentY( 0f );
        m_CenterPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        // The background is set twice, and this second value, dark grey, is the one in effect.
        m_CenterPanel.setBackground( new Color( 30,30,30 ) );
        m_CenterPanelUpper = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
        m_CenterPanelUpper.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        m_CenterPanelUpper.setOpaque( false );
        
        m_CenterPanelLower = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
        m_CenterPanelLower.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        m_CenterPanelLower.setOpaque( false );
        //compose panels together
        m_CenterPanel.add( m_CenterPanelUpper );
        m_CenterPanel.add( Box.createVerticalStrut( 4 ) );
        m_CenterPanel.add( m_CenterPanelLower );
        
        m_CenterPanelUpper.add( m_ContainerY );
        m_CenterPanelUpper.add( Box.createHorizontalStrut( 4 ) );
        m_CenterPanelUpper.add( m_ContainerX );
        
        m_CenterPanelLower.add( m_ContainerZ );
        m_CenterPanelLower.add( Box.createHorizontalStrut( 4 ) );
        m_ContainerX.setOpaque( false );
        m_ContainerY.setOpaque( false );
        m_ContainerZ.setOpaque( false );
        // Without a renderer, the lower row holds the Z panel plus, when rendering was requested,
        // a message saying Java 3D is missing.
        if( m_RendererPanel == null ) {
            if( m_RendereringEnabled ) {
                JLabel label = new JLabel( ResImg3D.MSG_JAVA3D_NOT_INSTALLED );
                m_CenterPanelLower.add( label );
            }
        } 
        else {
            m_ContainerR = createRendPanel( true );
            m_ContainerR.setBackground( Color.BLACK );
            m_CenterPanelLower.add( m_ContainerR );
            m_ContainerR.setOpaque( false );
        }
        
        add( m_CenterPanel );
        setBackground( Color.BLACK );
        
        // The control column has a fixed width of 167 pixels and stretches vertically.
        JPanel controlPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        controlPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        Border inner = new RoundedBorder( 10, 1.5f, new Color( 90, 117, 188  ) );
        Border outer = BorderFactory.createEmptyBorder( 0, 3, 0, 2 ); 

        controlPanel.setBorder( BorderFactory.createCompoundBorder( outer, inner ) );
       
        add( controlPanel );
        controlPanel.setPreferredSize( new Dimension( 167, 9999 ) );
        controlPanel.setMaximumSize( new Dimension( 167, 9999 ) );
        controlPanel.setOpaque( false );
        m_ControlPanel = controlPanel;
        // closedSum adds up the height the column needs when all sections are closed: 36 each for
        // the adjust, annotation and renderer sections, and 136 for the overlay section. With a
        // renderer the total is 36+36+36+136 = 244; without one it is 72.
        int closedSum = 0;
        m_AdjustPanel = createAdjustPanel();
        m_AdjustLabelPanel = getLabelPanel( ResImg3D.L_ADJUST, true );
        
        // Clicking a header closes an open section, but opens a closed one only when the cube has
        // data. The FIFO indices are 0 for adjust, 1 for annotations, 2 for renderer controls and
        // 3 for overlays.
        m_AdjustLabelPanel.addMouseListener( new MouseAdapter() {
            @Override
            public void mousePressed( MouseEvent me ) {
                if( m_AdjustPanel.isVisible() ) {
                    m_PanelFiFo.close( 0 );
                }
                else if( m_VoxelCube.dataAvailable() ) {
                    m_PanelFiFo.open( 0 );
                } 
            }
        } );
        // The fourth child of the label panel is cast to JLabel and handed to the FIFO with the
        // section, so getLabelPanel must keep a JLabel at that position.
        m_PanelFiFo.addElement( 0, m_AdjustPanel, (JLabel)m_AdjustLabelPanel.getComponent( 3 ) );
        
        m_AdjustPanel.setVisible( false );
        controlPanel.add( m_AdjustLabelPanel );
        controlPanel.add( Box.createVerticalStrut( 8 ) );
        controlPanel.add( m_AdjustPanel );
        controlPanel.add( Box.createVerticalStrut( 10 ) );
        closedSum += 36;
        
        m_AnnotationPanel = createAnnotationPanel();
        m_AnnotationLabelPanel = getLabelPanel( ResImg.L_ANNOTATIONS, true );
        m_AnnotationLabelPanel.addMouseListener( new MouseAdapter() {
            @Override
            public void mousePressed( MouseEvent me ) {
                if( m_AnnotationPanel.isVisible() ) {
                    m_PanelFiFo.close( 1 );
                }
                else if( m_VoxelCube.dataAvailable() ) {
                    m_PanelFiFo.open( 1 );
                }
            }
        } );
        m_PanelFiFo.addElement( 1, m_AnnotationPanel, (JLabel)m_AnnotationLabelPanel.getComponent( 3 ) );
        m_AnnotationPanel.setVisible( false );
        controlPanel.add( m_AnnotationLabelPanel );
        controlPanel.add( Box.createVerticalStrut( 8 ) );
        controlPanel.add( m_AnnotationPanel );
        controlPanel.add( Box.createVerticalStrut( 10 ) );
        closedSum += 36;
        
        if( m_RendererPanel != null ) {
            m_RendLabelPanel = getLabelPanel( ResImg3D.L_3D, true );
            m_RendPanel = createRendCntlPanel( true );
            m_RendLabelPanel.addMouseListener( new MouseAdapter() {
                @Override
                public void mousePressed( MouseEvent me ) {
                    if( m_RendPanel.isVisible() ) {
                        m_PanelFiFo.close( 2 );
                    }
                    else if( m_VoxelCube.dataAvailable() ) {
                        m_PanelFiFo.open( 2 );
                    }
                }
            } );
            m_PanelFiFo.addElement( 2, m_RendPanel, (JLabel)m_RendLabelPanel.getComponent( 3 ) );
            m_RendPanel.setVisible( false );
            controlPanel.add( m_RendLabelPanel );
            controlPanel.add( Box.createVerticalStrut( 8 ) );
            controlPanel.add( m_RendPanel );
            controlPanel.add( Box.createVerticalStrut( 10 ) );
            closedSum += 36;
        }
       
        if( m_RendererPanel != null ) {
            m_OverlayList = new OverlayList( m_Controller, m_Img3DModule );
            m_OverlayLabelPanel = getLabelPanel( ResImg3D.L_3D_OVERLAYS, true );
            // Unlike the other headers, this one keeps its own open flag. It starts true because
            // the overlay list is shown at once, and it toggles without checking for data.
            m_OverlayLabelPanel.addMouseListener( new MouseAdapter() {
                boolean isVisible = true;
                @Override
                public void mousePressed( MouseEvent me ) {
                    if( isVisible )
                        m_PanelFiFo.close( 3 );
                    else
                        m_PanelFiFo.open( 3 );
                    isVisible = !isVisible;
                }
            } );
            m_PanelFiFo.addElement( 3, m_OverlayList, (JLabel)m_OverlayLabelPanel.getComponent( 3 ) );
            m_OverlayList.setVisible( true );
            controlPanel.add(  m_OverlayLabelPanel );
            controlPanel.add( Box.createVerticalStrut( 8 ) );
            controlPanel.add( m_OverlayList );
            controlPanel.add(  Box.createVerticalStrut( 10 ) );
            closedSum += 136;
        }
        
        m_PanelFiFo.setClosedSize( closedSum );
        controlPanel.add( Box.createVerticalGlue() );//glue used for squeezing vertical space
        
        // The window label update returns the new window. It is combined with the cube's current
        // level to rebuild the lookup table, and then image listeners are notified. The level
        // listener below does the same with the roles swapped.
        m_WindowSliderChangeListener = new ChangeListener() {
            @Override
            public void stateChanged( ChangeEvent e ) {
                int window = updateWindowLabel();
                int level = m_VoxelCube.getLevelValue();
                m_VoxelCube.updateLookupTable( window, level );
                m_ImageController.lookupTableChanged();
            }
        };
        m_WindowSlider.addChangeListener( m_WindowSliderChangeListener );
        
        m_LevelSliderChangeListener = new ChangeListener() {
            @Override
            public void stateChanged( ChangeEvent e ) {
                int level = updateLevelLabel();
                int window = m_VoxelCube.getWindowValue();
                m_VoxelCube.updateLookupTable( window, level );
                m_ImageController.lookupTableChanged();
            }
        };
        m_LevelSlider.addChangeListener( m_LevelSliderChangeListener );
        
        // The sharpen value goes to the image controller rather than the cube's lookup table, and
        // listeners are told the table changed.
        m_SharpenSliderChangeListener = new ChangeListener() {
            @Override
            public void stateChanged( ChangeEvent e ) {
                int sharpen = updateSharpenLabel();
                m_ImageController.setSharpen( sharpen );
                m_ImageController.lookupTableChanged();                
            }
        };
        m_SharpenSlider.addChangeListener( m_SharpenSliderChangeListener );
        
        // Starting slider positions use the cube defaults on the same divide-by-16 scale as
        // LOOKUP_TABLE_CHANGED.
        setWindow( VoxelCube.DEFAULT_WINDOW / 16 );
        setLevel( VoxelCube.DEFAULT_LEVEL / 16 );
        setSharpen( VoxelCube.DEFAULT_SHARPEN );
        
        // Resizes of this view are measured on the center panel, not on this component.
        addComponentListener( new ComponentAdapter() {
            @Override
            public void componentResized( ComponentEvent e ) {
                Dimension size = m_CenterPanel.getSize();
                VoxelCubeUI.this.componentResized( size );   
            }
        } );
        
        // Each insert at index 0 goes before earlier entries. The list therefore starts with the
        // annotations label, then the text button, then the arrow button, followed by the adjust
        // label and buttons that createButtonPanel already added.
        m_ButtonList.add( 0, m_DrawArrowButton );
        m_ButtonList.add( 0, m_DrawTextButton );
        m_ButtonList.add(0, new String(ResImg.L_ANNOTATIONS ) );
    }
    
    /**
     * Width and height difference between the module and the center panel. It is measured again
     * only when the module size changes, and is then used to derive the center panel width.
     */
    public int m_XOffset = 0;
    public int m_YOffset = 0;
    Dimension m_ModuleSize =null;
    /**
     * Set while componentResized runs, so that a resize caused by its own layout changes returns
     * at once.
     */
    private volatile boolean m_Looper = false;
    public void componentResized(Dimension size) {
    	if(m_Looper){
    		System.out.println("Looping");
    		return;
    	}
        // Changes smaller than 4 pixels in both directions are ignored. Going from 1000x800 to
        // 1002x803 does nothing, while going to 1005x800 lays out again.
        int xd = m_CenterPanelWidth - size.width;
        if( xd < 0 )
            xd = -xd;
        int yd = m_CenterPanelHeight - size.height;
        if( yd < 0 )
            yd = -yd;
        
        if(xd < 4 && yd < 4)
        	return;      
        m_Looper = true;
    	times++;   
        m_CenterPanelWidth = size.width;
        m_CenterPanelHeight = size.height;
        //make calculation only if necessary
        Dimension modulesize = m_Img3DModule.getSize();
        Dimension toolbarsize = m_Img3DModule.m_ToolBarPanel.getSize();
        // Offsets are measured again when none has been measured (x offset 0) or when the module
        // size changed. Otherwise the stored offsets are reused, so the center width follows the
        // module width.
        if(m_XOffset == 0 || m_ModuleSize == null || m_ModuleSize.width != modulesize.width || m_ModuleSize.height != modulesize.height ){
        	m_XOffset =modulesize.width - size.width;
        	m_YOffset =modulesize.height - size.height;
        	m_ModuleSize = modulesize;
        }
        // The width is the module width minus the offset. The height does not use the offset: it
        // is module height minus toolbar height minus 10, so a 1400x900 module with a 60-pixel
        // toolbar gives a height of 830.
        m_CenterPanelWidth = modulesize.width - m_XOffset;
        m_CenterPanelHeight = modulesize.height - toolbarsize.height - 10;
        m_PanelFiFo.setMaxSize( m_CenterPanelHeight );
        // Restoring is forced for this one layout, and the earlier flag is put back afterwards. A
        // resize therefore always returns a maximized panel to the split layout without changing
        // whether later restores run.
        boolean oldresto = m_RestoringNeeded;
        m_RestoringNeeded = true;
        restorePanels( false, false );
        m_CenterPanel.setSize( new Dimension( m_CenterPanelWidth, m_CenterPanelHeight ) );
        m_Looper = false;
        m_RestoringNeeded = oldresto;
    }
    /**
     * Counts resizes that passed the threshold; no method in this class reads it.
     */
    int times =0;
    @Override
    public void closeAllPanels() {
        // Closes the sections by their FIFO index in the order in which they were added.
        m_PanelFiFo.close( 0 );
        m_PanelFiFo.close( 1 );
        m_PanelFiFo.close( 2 );
        m_PanelFiFo.close( 3 );
    }
    
    @Override
    public void openDefaultPanels() {
        // The FIFO receives the open requests in the order adjust, renderer controls, annotations,
        // overlays.
        m_PanelFiFo.open( 0 );
        m_PanelFiFo.open( 2 );
        m_PanelFiFo.open( 1 );
        m_PanelFiFo.open( 3 );
    }

    
    @Override
    protected JPanel createRendPanel( boolean addRenderer ) {
        JPanel basePanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
        // BoxLayout does not use the BorderLayout constraint, so the renderer is simply the
        // panel's only child.
        if(addRenderer)
            basePanel.add( m_RendererPanel, BorderLayout.CENTER );
        basePanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        return basePanel;
    }
    
    /**
     * Creates three pairs of toggle buttons: front/back, left/right and up/down. Each listener
     * deselects its partner and tells the controller which side to view from. The listeners are
     * only stored here.
     */
    private void createViewSwitchButtons() {
        m_ButtonVFront = (JToggleButton)createButton( 
                ResImg3D.loadIcon( "i_view_front.png" ), 
                ResImg3D.loadIcon( "i_view_front_s.png" ),
                ResImg3D.loadIcon( "i_view_front_h.png" ),
                null, true );
        
        m_FrontVListener = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                m_ButtonVBack.setSelected( false );
                m_Controller.frontView( true );
            }
        };
        
        m_ButtonVBack = (JToggleButton)createButton( 
                ResImg3D.loadIcon( "i_view_back.png" ), 
                ResImg3D.loadIcon( "i_view_back_s.png" ),
                ResImg3D.loadIcon( "i_view_back_h.png" ),
                null, true );
        m_BackVListener = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                m_ButtonVFront.setSelected( false );
                m_Controller.frontView( false );
            }
        };
        
        m_ButtonVLeft = (JToggleButton)createButton( 
                ResImg3D.loadIcon( "i_view_left.png" ), 
                ResImg3D.loadIcon( "i_view_left_s.png" ),
                ResImg3D.loadIcon( "i_view_left_h.png" ),
                null, true );
        m_ButtonVLeft.setAlignmentY(0.0f);
        m_LeftVListener = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                m_ButtonVRight.setSelected( false );
                m_Controller.leftView( true );
            }
        };
        
        m_ButtonVRight = (JToggleButton)createButton( 
                ResImg3D.loadIcon( "i_view_right.png" ), 
                ResImg3D.loadIcon( "i_view_right_s.png" ),
                ResImg3D.loadIcon( "i_view_right_h.png" ),
                null, true );
        
        m_ButtonVRight.setAlignmentY( 0.0f );
        
        m_RightVListener = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                m_ButtonVLeft.setSelected( false );
                m_Controller.leftView( false );
            }
        };
        
        m_ButtonVUp = (JToggleButton)createButton( 
                ResImg3D.loadIcon( "i_view_up.png" ), 
                ResImg3D.loadIcon( "i_view_up_s.png" ),
                ResImg3D.loadIcon( "i_view_up_h.png" ),
                null, true );
        m_ButtonVUp.setAlignmentY( 0.0f );
        
        m_UpVListener = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                m_ButtonVDown.setSelected( false );
                m_Controller.upView( true );
            }
        };
        
        m_ButtonVDown = (JToggleButton)createButton( 
                ResImg3D.loadIcon( "i_view_down.png" ), 
                ResImg3D.loadIcon( "i_view_down_s.png" ),
                ResImg3D.loadIcon( "i_view_down_h.png" ),
                null, true );

        m_ButtonVDown.setAlignmentY( 0.0f );
        
        m_DownVListener = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                m_ButtonVUp.setSelected( false );
                m_Controller.upView( false );
            }
        };
    }
    
    private void resetViewSwitchButtons() {

        // Each listener is removed before it is added again, which keeps it attached exactly once
        // across repeated resets. Between the two steps, the defaults are set: left, up and front
        // selected.
        m_ButtonVLeft.removeActionListener( m_LeftVListener );
        m_ButtonVRight.removeActionListener( m_RightVListener );
        m_ButtonVUp.removeActionListener( m_UpVListener );
        m_ButtonVDown.removeActionListener( m_DownVListener );
        m_ButtonVFront.removeActionListener( m_FrontVListener );
        m_ButtonVBack.removeActionListener( m_BackVListener );

        m_ButtonVLeft.setSelected( true );
        m_ButtonVRight.setSelected( false );
        m_ButtonVUp.setSelected( true );
        m_ButtonVDown.setSelected( false );
        m_ButtonVFront.setSelected( true );
        m_ButtonVBack.setSelected( false );

        m_ButtonVLeft.addActionListener( m_LeftVListener );
        m_ButtonVRight.addActionListener( m_RightVListener );
        m_ButtonVUp.addActionListener( m_UpVListener );
        m_ButtonVDown.addActionListener( m_DownVListener );
        m_ButtonVFront.addActionListener( m_FrontVListener );
        m_ButtonVBack.addActionListener( m_BackVListener );
    }
    
    public AbstractRenderingPanel getRenderer() {
        if( m_RendererPanel != null )
            return m_RendererPanel;
        return null;
    }
   
    @Override
    public Model2D getCurrentModel2D() {
        return m_CurrentModel2D;
    }
    
    @Override
    public void deleteCurrentModel2D() {
        // When the current model belongs to a stored view, that view is found by the model's
        // annotation number and deleted. The region grow dialog's ROI is cleared whenever a
        // current model existed.
        if( m_CurrentModel2D != null ) {
            if( m_CurrentModel2D.viewType() ) {
                CView3d view = m_Controller.getView( m_CurrentModel2D.getAnnotationNumber() );
                deleteView( view );
            }
            m_RegionGrowDlg.setCurrentROI( null );
        }
    }
    
    @Override
    public void setGenerationState( boolean state ) {
        m_Controller.setGenerationState( state );
    }
    
   @Override
   public void setView( CView3d cview, boolean adjustGenerationState, boolean setsliders ) {
       View3d view = cview.getView3d();
       // Generation is switched off while the view is applied. It is switched on again at the end
       // only when adjustGenerationState is true; setImageVisible does this itself after
       // setStoredValues.
       m_Controller.setGenerationState( false );
       m_Orientation.setView( cview );
       m_Orientation.cubeTurned();
       int type = Integer.valueOf( view.getViewType() );
       // Views of type 4 skip the lookup values. For other types, gamma is applied only when
       // positive. Window and level become the bounds level - window/2 and level + window/2, so
       // level 1000 and window 400 give 800 to 1200.
       if( type != 4 ) {
           double gamma = view.getViewGamma();
           if( gamma > 0 )//viewGamma was read from db
               m_VoxelCube.setGammaValue( view.getViewGamma() );
           
           int level = view.getViewLevel();
           int window = view.getViewWindow();
           ViewAttrib viewAttr = cview.getViewAttribute( CView3d.SHARPEN, getUIKey() );
           int sharpen = 0;
           if( viewAttr != null ) {
               sharpen = viewAttr.getIntValue();
           }
           
           
           // A negative level or window leaves the lookup table and sharpening unchanged and only
           // prints a message.
           if( setsliders && (level >= 0) && (window >= 0) ) {
               m_VoxelCube.updateLookupTable( level - window / 2, level + window / 2, gamma );
               m_ImageController.setSharpen( sharpen);
               m_ImageController.lookupTableChanged();
           }
           else if( setsliders )
               System.out.println( "VoxelCubeUI:setView:View has bad level and window values" );
       }
       try {
           String[] sp = view.getViewName().split( ":" );
           // Types 2, 1 and 7 restore all three axes. A missing distance or thickness for Z is
           // skipped. A missing Y or X value, or any missing grid count, throws
           // NullPointerException and jumps to defaults: distance 2.0 and a 1x1 grid on every
           // axis, with thickness unchanged.
           if( (type == 2) || 
               (type == 1) || (type == 7) ) {
               
               try {
                    ViewAttrib viewAttr = cview.getViewAttribute( CView3d.DISTANCE, "Z" );
                    if( viewAttr != null )
                        m_Controller.adjustDistance( viewAttr.getDoubleValue(), false,"Z" );
                    viewAttr = cview.getViewAttribute( CView3d.THICKNESS, "Z" );
                    if( viewAttr != null )
                        m_Controller.adjustThickness( viewAttr.getDoubleValue(), false, "Z" );
                    
                    viewAttr = cview.getViewAttribute( CView3d.GRID_PANEL_CNT, "Z" );
                    int panelCnt = viewAttr.getIntValue();
                    viewAttr = cview.getViewAttribute( CView3d.GRID_ROW_CNT, "Z" );
                    int rowCnt = viewAttr.getIntValue();
                    // The column count is panel count divided by row count, so 6 panels in 2 rows
                    // give a 3 by 2 grid. A row count of 0 throws ArithmeticException, which only
                    // the outer handler catches, so the slice positions are then not applied.
                    m_PanelZ.setGridSize( panelCnt / rowCnt, rowCnt );
                    
                    viewAttr = cview.getViewAttribute( CView3d.DISTANCE, "Y" );
                    m_Controller.adjustDistance( viewAttr.getDoubleValue(), false, "Y" );
                    viewAttr = cview.getViewAttribute( CView3d.THICKNESS, "Y" );
                    m_Controller.adjustThickness( viewAttr.getDoubleValue(), false, "Y" );
                    
                    viewAttr = cview.getViewAttribute( CView3d.GRID_PANEL_CNT, "Y" );
                    panelCnt = viewAttr.getIntValue();
                    viewAttr = cview.getViewAttribute( CView3d.GRID_ROW_CNT, "Y" );
                    rowCnt = viewAttr.getIntValue();
                    m_PanelY.setGridSize( panelCnt / rowCnt, rowCnt );
                    
                    viewAttr = cview.getViewAttribute( CView3d.DISTANCE, "X" );
                    m_Controller.adjustDistance( viewAttr.getDoubleValue(), false, "X" );
                    viewAttr = cview.getViewAttribute( CView3d.THICKNESS, "X" );
                    m_Controller.adjustThickness( viewAttr.getDoubleValue(), false, "X" );
                    
                    viewAttr = cview.getViewAttribute( CView3d.GRID_PANEL_CNT, "X" );
                    panelCnt = viewAttr.getIntValue();
                    viewAttr = cview.getViewAttribute( CView3d.GRID_ROW_CNT, "X" );
                    rowCnt = viewAttr.getIntValue();
                    m_PanelX.setGridSize( panelCnt / rowCnt, rowCnt );
               }
               catch( NullPointerException n ) {
                   n.printStackTrace( System.out );
                   m_Controller.adjustDistance( 2.0, false, "X" );
                   m_PanelX.setGridSize( 1, 1 );
                   m_Controller.adjustDistance( 2.0, false, "Y" );
                   m_PanelY.setGridSize( 1, 1 );
                   m_Controller.adjustDistance( 2.0, false, "Z" );
                   m_PanelZ.setGridSize( 1, 1 );
                }
                // Renderer values are restored only when a brightness attribute exists and a
                // renderer is present. A missing mode falls back to 2. Any other missing renderer
                // attribute throws NullPointerException into the outer handler, which skips the
                // rest, including the slice positions.
                ViewAttrib viewAttr = cview.getViewAttribute( CView3d.REND_BRIGHTNESS );
                if( (m_RendererPanel != null) && (viewAttr != null) ) {
                       int renderingType = m_RendererPanel.getRenderingType(); 
                       // With rendering type 1, brightness, contrast, threshold and transparency
                       // go straight to the image controller. Otherwise they go through this
                       // view's setters with true.
                       boolean rayTrace = renderingType == 1;
                       int val = viewAttr.getIntValue();
                       if( rayTrace )
                           m_ImageController.setRendBrightness( val );
                       else
                           setBrightness( val, true );
                       viewAttr = cview.getViewAttribute( CView3d.REND_CONTRAST );
                       val = viewAttr.getIntValue();
                       if( rayTrace )
                           m_ImageController.setRendContrast( val );
                       else
                           setContrast( val, true );
                       viewAttr = cview.getViewAttribute( CView3d.REND_THRESHOLD );
                       val = viewAttr.getIntValue();
                       if( rayTrace )
                           m_ImageController.setRendThreshold( val );
                       else
                           setThreshold( val, true );
                       viewAttr = cview.getViewAttribute( CView3d.REND_TRANSPARENCY );
                       val = viewAttr.getIntValue();
                       if( rayTrace )
                           m_ImageController.setRendTransparency( val );
                       else
                           setTransparency( val, true );
                                 
                       viewAttr = cview.getViewAttribute( CView3d.REND_MODE );
                       if( viewAttr != null )
                           val = viewAttr.getIntValue();
                       else
                           val = 2;
                       m_ImageController.setRendMode( val );
                       
                       viewAttr = cview.getViewAttribute( CView3d.REND_ROTATION );
                       double dval = viewAttr.getDoubleValue();
                       m_ImageController.setRendRotation( dval );
                       viewAttr = cview.getViewAttribute( CView3d.REND_TILT );
                       dval = viewAttr.getDoubleValue();
                       m_ImageController.setRendTilt( dval );
                       viewAttr = cview.getViewAttribute( CView3d.REND_SCALE );
                       dval = viewAttr.getDoubleValue();
                       m_ImageController.setRendScale( dval );
                       viewAttr = cview.getViewAttribute( CView3d.REND_CUT );
                       dval = viewAttr.getDoubleValue();
                       m_ImageController.setRendCut( dval );
                       // The translation is put back together from the three separate attributes
                       // that getViewAttributes writes.
                       Vector3d translation = new Vector3d();
                       viewAttr = cview.getViewAttribute( CView3d.REND_TRANSLATION_X );
                       translation.x = viewAttr.getDoubleValue();
                       viewAttr = cview.getViewAttribute( CView3d.REND_TRANSLATION_Y );
                       translation.y = viewAttr.getDoubleValue();
                       viewAttr = cview.getViewAttribute( CView3d.REND_TRANSLATION_Z );
                       translation.z = viewAttr.getDoubleValue();
                       m_ImageController.setRendTranslation( translation );
                       
                       if( m_RendererPanel != null ) {
                           updateRendSliderValues();
                           m_RendererPanel.updateImage();
                           m_RendererPanel.updateViewOperations();
                       }
                   }
                   setViewSubAttributes( cview );
            }
            else if( type == 4 ) {
                // Annotation views restore only the axes named by the second part of the name. A
                // key ending in X, Y or Z restores that axis, so "3:Z:note" restores only Z, and
                // the UI key restores all three. A missing value resets every axis to distance
                // 2.0, thickness 0.3 and a 1x1 grid.
                try {
                    String key = sp[1];
                    if( key.endsWith( "Z" ) || key.equals( getUIKey() ) ) {
                        ViewAttrib viewAttr = cview.getViewAttribute( CView3d.DISTANCE, "Z" );
                        m_Controller.adjustDistance( viewAttr.getDoubleValue(), false, "Z" );
                        viewAttr = cview.getViewAttribute( CView3d.THICKNESS, "Z" );
                        m_Controller.adjustThickness( viewAttr.getDoubleValue(), false, "Z" );
                        
                        viewAttr = cview.getViewAttribute( CView3d.GRID_PANEL_CNT, "Z" );
                        int panelCnt = viewAttr.getIntValue();
                        viewAttr = cview.getViewAttribute( CView3d.GRID_ROW_CNT, "Z" );
                        int rowCnt = viewAttr.getIntValue();
                        m_PanelZ.setGridSize( panelCnt / rowCnt, rowCnt );
                    }
                    if( key.endsWith( "Y" ) || key.equals( getUIKey() ) ) {
                        ViewAttrib viewAttr = cview.getViewAttribute( CView3d.DISTANCE, "Y" );
                        m_Controller.adjustDistance( viewAttr.getDoubleValue(), false, "Y" );
                        viewAttr = cview.getViewAttribute( CView3d.THICKNESS, "Y" );
                        m_Controller.adjustThickness( viewAttr.getDoubleValue(), false, "Y" );
                        
                        viewAttr = cview.getViewAttribute( CView3d.GRID_PANEL_CNT, "Y" );
                        int panelCnt = viewAttr.getIntValue();
                        viewAttr = cview.getViewAttribute( CView3d.GRID_ROW_CNT, "Y" );
                        int rowCnt = viewAttr.getIntValue();
                        m_PanelY.setGridSize( panelCnt / rowCnt, rowCnt );
                    }
                    if( key.endsWith( "X" ) || key.equals( getUIKey() ) ) {
                        ViewAttrib viewAttr = cview.getViewAttribute( CView3d.DISTANCE, "X" );
                        m_Controller.adjustDistance( viewAttr.getDoubleValue(), false, "X" );
                        viewAttr = cview.getViewAttribute( CView3d.THICKNESS, "X" );
                        m_Controller.adjustThickness( viewAttr.getDoubleValue(), false, "X" );
                        
                        viewAttr = cview.getViewAttribute( CView3d.GRID_PANEL_CNT, "X" );
                        int panelCnt = viewAttr.getIntValue();
                        viewAttr = cview.getViewAttribute( CView3d.GRID_ROW_CNT, "X" );
                        int rowCnt = viewAttr.getIntValue();
                        m_PanelX.setGridSize( panelCnt / rowCnt, rowCnt );
                    }
                }
                catch( NullPointerException n ) {
                    n.printStackTrace();
                    m_Controller.adjustDistance( 2.0, false, "X" );
                    m_Controller.adjustThickness( 0.3, false, "X" );
                    m_PanelX.setGridSize( 1, 1 );
                    m_Controller.adjustDistance( 2.0, false, "Y" );
                    m_Controller.adjustThickness( 0.3, false, "Y" );
                    m_PanelY.setGridSize( 1, 1 );
                    m_Controller.adjustDistance( 2.0, false, "Z" );
                    m_Controller.adjustThickness( 0.3, false, "Z" );
                    m_PanelZ.setGridSize( 1, 1 );
                }
            }
            // Slice positions are applied last, after thickness and grid, and only when they are
            // not negative. For example, a stored X slice of -1 keeps the current X slice.
            if( view.getSliceX() >= 0 )
                m_Controller.sliceChange( view.getSliceX(), "X", false );
            if( view.getSliceY() >= 0 )
                m_Controller.sliceChange( view.getSliceY(), "Y", false );
            if( view.getSliceZ() >= 0 )
                m_Controller.sliceChange( view.getSliceZ(), "Z", false );
        }
        catch( Exception e ) {
            System.out.println( "VIEW " + view.getViewName() + " id " + view.getViewID() );
            e.printStackTrace( System.out );
        }
        // The renderer's slice planes are updated only when generation is switched back on here.
        if( adjustGenerationState ) {
            m_Controller.setGenerationState( true );
            if( m_RendererPanel != null )
                m_RendererPanel.updatePlanes();
        }
    }
   
   /**
    * Reads every per-panel override for each option code in SLICEVIEWOPTS. Positions are stored as
    * panel id + 1000, so 1000 is subtracted; position 1002 addresses panel 2. After all values are
    * set, one sub-change event is sent per axis.
    */
   private void setViewSubAttributes( CView3d cview ) {
       int[] ViewAttrList = AbstractSlicePanel.SLICEVIEWOPTS;
       for( int attrId : ViewAttrList ) {
           ArrayList<ViewAttrib> viewAttrList = cview.getViewAttributeList( attrId );
           for( ViewAttrib att : viewAttrList ) {
               String moduleKey = att.getModuleKey();
               double subVal = att.getDoubleValue();
               int subPos = att.getViewPosition() - 1000;
               m_Controller.setSliceImageOptions( subPos, attrId, subVal, moduleKey );
           }   
       }
       m_Controller.fireSliceSubChange( "X" );
       m_Controller.fireSliceSubChange( "Y" );
       m_Controller.fireSliceSubChange( "Z" );
   }
   
   /**
    * For each axis and option code, a visible panel's value is saved only when no common value
    * exists or when it differs from the common value after rounding with m_DecimalFormat. If the
    * common value is 1.0, a panel at 1.0 writes nothing, while a panel at 1.5 writes one attribute
    * at position id + 1000.
    */
   private LinkedList<ViewAttrib> getViewSubAttributes( int viewId ) {
       LinkedList<ViewAttrib> attributes = new LinkedList();
       int[] ViewAttrList = AbstractSlicePanel.SLICEVIEWOPTS;
       String[] ModuleKeys = { "X", "Y", "Z" };
       for( String moduleKey : ModuleKeys ) {
           ArrayList<Integer> panelIds = new ArrayList< Integer >();
           if( moduleKey.equals( "X" ) )
               panelIds = m_PanelX.getVisiblePanelIds();
           else if( moduleKey.equals( "Y" ) )
               panelIds = m_PanelY.getVisiblePanelIds();
           else if( moduleKey.equals( "Z" ) )
               panelIds = m_PanelZ.getVisiblePanelIds();
           for( int attrId : ViewAttrList ) {
               Double globalVal = m_Controller.getSliceImageOptions( SliceViewOptionsGroup.COMMON_ID, attrId, moduleKey );
               for( int subPos : panelIds ) {
                   Double subVal = m_Controller.getSliceImageOptions( subPos, attrId, moduleKey );
                   if( subVal != null ) {
                       double subval = Double.valueOf( m_DecimalFormat.format( subVal ) ).doubleValue();
                       double globalval;
                       if( globalVal != null ) globalval = Double.valueOf( m_DecimalFormat.format( globalVal ) ).doubleValue();
                       else globalval = 0;
                       // A missing common value counts as 0 for the comparison, but the first
                       // condition already saves every override in that case.
                       if( ( globalVal == null ) || (( globalVal != null ) && ( subval != globalval)) ) {
                           ViewAttrib viewAttr = createViewAttrib( viewId, attrId, moduleKey, subval, subPos + 1000 );
                           attributes.add( viewAttr );
                       }
                   }
               }   
           }
       }
       return attributes;
   }
   
   @Override
   public void setVisible( final boolean aFlag ) {
       // Image caches of all three panels are cleared before the view is shown, so the panels draw
       // fresh images when visible again.
       if( aFlag ) {
           m_PanelX.resetImageCaches();
           m_PanelY.resetImageCaches();
           m_PanelZ.resetImageCaches();
       }
       super.setVisible( aFlag );
    }
   
    private void resetCursor() {
        // A null cursor makes this view and the three panels use their parent's cursor.
        setCursor( null );
        m_PanelX.setCursor( null );
        m_PanelY.setCursor( null );
        m_PanelZ.setCursor( null );
    }
    
    @Override
    public void resetView() {
        // Generation stays off while orientation, buttons, renderer image and defaults are reset,
        // and is then set to the selected state. The renderer gets the cube's raw image again,
        // which drops any crop, together with default renderer values.
        m_Controller.setGenerationState( false );
        m_Orientation.resetView();
        m_Orientation.cubeTurned();
        resetViewSwitchButtons();
        resetRendererSwitchButtons();
        if( m_RendererPanel != null ) {
            m_RendererPanel.resetCropRawImage();
            CImage im = m_VoxelCube.getCImage();
            if( im != null ) {
                m_RendererPanel.setImageToRenderer( im.getRawImage() );
                im = null;
            }

            m_ImageController.setDefaultRendValues();
            updateRendSliderValues();
            m_RendererPanel.updateImage();
            m_RendererPanel.updateViewOperations();
        }
        setDefaultLevels();
        // Index 2 means a thickness of 3 steps, for example 0.480 mm with 0.16 mm voxels. The
        // grids go back to 1x1, the mirror buttons are reset, and cube edit mode ends selected.
        m_ComboResample.setSelectedIndex( 2 );
        m_Controller.setDefaultView();
        
        m_PanelX.setGridSize( 1, 1 );
        m_PanelY.setGridSize( 1, 1 ); 
        m_PanelZ.setGridSize( 1, 1 );        
        m_Controller.setGenerationState( m_Selected );
        m_PanelX.resetMirrorButton();
        m_PanelY.resetMirrorButton();
        m_PanelZ.resetMirrorButton();
        m_EditCubeButton.setSelected( true ); 
        m_Controller.setCubeEditMode( true );
    }
    
    @Override
    public CImage getCurrentImage() {
        return m_VoxelCube.getCImage();
    }
    
    @Override
    protected void setImageVisible() {
        m_Controller.setGenerationState( false );
        // The split layout is restored first, even when the cube has no data.
        restorePanels( false, true );
        if( m_VoxelCube.dataAvailable() ) {  
            double pixelSize = m_VoxelCube.getCImage().getPixelSize_mm();
            int id = m_VoxelCube.getCImage().getImageID();
            // Full setup runs only for an image id that differs from the last one; the same image
            // only has its generation state restored below.
            if( m_CurrentImageId != id ) {
                m_CurrentImageId = id;
                if( pixelSize > 0 ) {
                    // A pixel size that differs from m_PixelSize rebuilds the items, so going from
                    // 0.16 to 0.2 mm relabels every item. The same pixel size only reselects the
                    // item. An image controller thickness of 0 gives index -1, which selects item
                    // 2.
                    int index = m_ImageController.getThickness() - 1;
                    if( pixelSize != m_PixelSize ) {//new voxel cube image  
                        m_PixelSize = pixelSize;
                        setResamplingValues( index, true );
                    }
                    else {
                        setResamplingValues( index, false );
                    }
                }
                // A pending cropped raw image is given to the renderer once and then cleared.
                // Otherwise the renderer gets the cube's full raw image.
                if( m_RendererPanel != null ) {                
                    if( m_RendererPanel.getCropRawImage() != null) { 
                        m_RendererPanel.setImageToRenderer( m_RendererPanel.getCropRawImage() );
                        m_RendererPanel.resetCropRawImage();
                    }
                    else {
                        CImage im = m_VoxelCube.getCImage();
                        if( im != null ) {
                            m_RendererPanel.setImageToRenderer( im.getRawImage() );
                            im = null;
                        }
                    }
                }
                m_Controller.resetData();
                // The first stored view of type 2 is applied if one exists; otherwise the view is
                // reset to defaults. Both happen with generation off, which is switched on below.
                boolean savedset = setStoredValues();//restore a stored view if there is one
                
                if( !savedset )
                    resetView();
                updateViews();
                openDefaultPanels();
            }
            // Generation follows the selected state whenever data is available, including when the
            // image did not change.
            m_Controller.setGenerationState( m_Selected );
        }
    }
    
    @Override
    public void setDefaultEditState() {
        m_Controller.setDefaultEditState();
    }
    
    @Override
    public void updateViews() {
        CImage image = m_VoxelCube.getCImage();
        if( image == null )
            return;
        LinkedList<CAnnotation> cAnnotations = image.getCAnnotations();
        Hashtable<CView3d, CAnnotation> annotations = new Hashtable();
        LinkedList<CView3d> views = m_ImageController.getViews( m_VoxelCube, true );
        boolean regions = false;
        // Only views of type 4 whose names have more than two colon-separated parts are linked to
        // annotations. The form is number:key:text, and the key must be X, Y, Z, the UI key, or
        // the UI key followed by O. For example, "12:Z:note" links the view to annotation 12.
        for( CView3d view : views ) {
            if( view.getViewType() == 4 ) {
                if( cAnnotations != null ) {
                    String[] sp = view.getViewName().split( ":" );
                    if( sp.length > 2 ) {
                        String moduleKey = sp[1];
                        if( moduleKey.equals( "X" ) || moduleKey.equals( "Y" ) || moduleKey.equals( "Z" )
                            || moduleKey.equals( getUIKey() ) || moduleKey.startsWith( getUIKey() + "O" ) ) {
                            if( moduleKey.equals( getUIKey() ) )
                                regions = true;
                            // A first part that is not a number throws NumberFormatException out
                            // of this method.
                            int annoNum = Integer.parseInt( sp[0] );
                            CAnnotation numbered = null;
                            for( CAnnotation anno : cAnnotations ) {
                                // The first annotation with that number and a status other than 3
                                // is paired with the view. Views without such an annotation only
                                // print a message.
                                if( (anno.getAnnotationNumber() == annoNum) && (anno.getStatus() != 3) ) {
                                    numbered = anno;
                                    break;
                                }
                            }
                            if( numbered != null )
                                annotations.put( view, numbered );
                            else
                                System.out.println( "VoxelCubeUI:setCImage:annotation number not found:" + annoNum );
                        }
                    }
                    else
                        System.out.println( "VoxelCubeUI:setCImage:malformed annotation view name:" + view.getViewName() );
                }
            }
        }
        Hashtable<CView3d, CAnnotation> annos = annotations;
        m_Controller.setAnnotations( annos );
        image = null;
        // The region grow button is enabled, with its own tooltip, only when an annotation view
        // keyed exactly with the UI key was found. Otherwise it is disabled and shows a hint.
        m_Regions = regions;
        if( m_Regions ) {
            m_RegionGrowButton.setEnabled( true );
            m_RegionGrowButton.setToolTipText( ResImg3D.L_REGION_GROWING );
        }
        else {
            m_RegionGrowButton.setEnabled( false );
            m_RegionGrowButton.setToolTipText( ResImg3D.TIP_REGION_GROW_BUTTON );
        }
        // An open region grow dialog is given the current model only when it is an ROI3D;
        // otherwise its ROI is cleared.
        if( m_RegionGrowDlg.isVisible() ) {
            if( (m_CurrentModel2D != null) && (m_CurrentModel2D instanceof ROI3D) ) 
                m_RegionGrowDlg.setCurrentROI( (ROI3D)m_CurrentModel2D );
            else
                m_RegionGrowDlg.setCurrentROI( null );
        }        
    }
    
    /**
     * Applies the first view of type 2 with sliders set but generation left off, and reports
     * whether one was found. setImageVisible resets the view when this returns false.
     */
    public boolean setStoredValues() {
        LinkedList<CView3d> views = m_ImageController.getViews( m_VoxelCube, true );
        if( views != null ) {
            for( CView3d view : views ) {
                if( view.getViewType() == 2 ) {
                    System.out.println("VoxelCubeUI:setStoredValues:setting stored view");
                    setView( view, false, true );
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public int[] getLookupTable() {
        return m_VoxelCube.getRGBLookupTable();
    }
    
    @Override
    public void refreshLookupTable() {
        // Rebuilds the lookup table from the cube's current window and level, and tells the slice
        // views through the controller.
        int window = m_VoxelCube.getWindowValue();
        int level = m_VoxelCube.getLevelValue();
        m_VoxelCube.updateLookupTable( window, level );
        m_Controller.lookupTableChanged();
    }
    
    public boolean reReconstruct() {
        return m_ReReconstruct;
    }
    
    public boolean useHUCorrection() {
        return m_HUCorrection;
    }
    
    /**
     * Fills and selects the thickness combo with the resampling action detached, so nothing
     * reaches the controllers. A negative index selects item 2. The row count is set so every item
     * shows without scrolling.
     */
    private void setResamplingValues( int index, boolean updateItems ) {
        m_ComboResample.removeActionListener( m_ResamplingAction );
        if( updateItems ) {
            m_ComboResample.removeAllItems();
            double depth = 0;
            int n = 1;
            // Items are m_PixelSize * n for n = 1, 2, and so on, up to and including the first
            // value of at least 5 mm, with at most 40 items, followed by one empty item. At 0.16
            // mm this gives 0.160 to 5.120 mm, 32 items plus the empty one; at 0.1 mm it stops at
            // 4.000 mm after 40.
            while( depth < 5.0 ) {
                depth = m_PixelSize * n;
                m_ComboResample.addItem( String.format( "%.3f mm ", depth ) );
                if( ++n > 40 )
                    break;
            }
            m_ComboResample.addItem( "" );
        }
        if( index < 0 )
            m_ComboResample.setSelectedIndex( 2 );
        else
            m_ComboResample.setSelectedIndex( index );
        boolean old = m_IsRescaling;
        m_IsRescaling = true;
        m_IsRescaling = old;
        m_ComboResample.setMaximumRowCount( m_ComboResample.getItemCount() + 1 );
        m_ComboResample.addActionListener( m_ResamplingAction );
    }
    
    @Override
    public ActionController getController() {
        return m_Controller;
    }
    
    public void lookupTableChanged() {
        m_Controller.lookupTableChanged();
    }
    
    @Override
    public SlicePanel getPanel( Object dir ) {
        // Directions are matched by identity against the CubeOrientation constants, and any other
        // object throws IllegalArgumentException. getSlice below works the same way.
        if( dir == CubeOrientation.DIR_X )
            return m_PanelX.getPanel();
        else if( dir == CubeOrientation.DIR_Y )
            return m_PanelY.getPanel();
        else if( dir == CubeOrientation.DIR_Z )
            return m_PanelZ.getPanel();
        throw new IllegalArgumentException();
    }
    
    @Override
    public int getSlice( Object dir ) {
        if( dir == CubeOrientation.DIR_X )
            return m_PanelX.getSlice();
        else if( dir == CubeOrientation.DIR_Y )
            return m_PanelY.getSlice();
        else if( dir == CubeOrientation.DIR_Z )
            return m_PanelZ.getSlice();
        throw new IllegalArgumentException();
    }
    
    @Override
    public int getHelpCode() {
        return 540;
    }
        
    /**
     * Does nothing without data. It shows only the X container, removes the renderer container
     * from the lower row, and sizes X to the center width minus 7 by the stored center height
     * minus 8, so 1000x830 gives 993x822. restorePanels puts the renderer back later.
     */
    private void maximizeX() {
        if( !m_VoxelCube.dataAvailable() )
            return;
        m_ContainerX.setVisible( true );
        m_ContainerY.setVisible( false );
        m_ContainerZ.setVisible( false );
        if( m_ContainerR != null )
            m_CenterPanelLower.remove( m_ContainerR );
        int w = m_CenterPanel.getWidth();    
        w = w - 7;
        Dimension d = new Dimension( w, m_CenterPanelHeight - 8 );
        m_ContainerX.setMaximumSize( d );
        m_ContainerX.setPreferredSize( d );
        m_ContainerX.setSize( d );
    }
    
    /**
     * Uses the same sizing as maximizeX for the Y container, hiding X and Z.
     */
    private void maximizeY() {
        if( !m_VoxelCube.dataAvailable() )
            return;
        m_ContainerX.setVisible( false );
        m_ContainerZ.setVisible( false );
        if( m_ContainerR != null )
            m_CenterPanelLower.remove( m_ContainerR );
        int w = m_CenterPanel.getWidth();
        w = w - 7;
        Dimension d = new Dimension( w, m_CenterPanelHeight - 8 );
        m_ContainerY.setMaximumSize( d );
        m_ContainerY.setPreferredSize( d );
        m_ContainerY.setSize( d );
    }
    
    /**
     * Uses the same sizing as maximizeX for the Z container, hiding X and Y.
     */
    private void maximizeZ() {
        if( !m_VoxelCube.dataAvailable() )
            return;
        m_ContainerX.setVisible( false );
        m_ContainerY.setVisible( false );
        if( m_ContainerR != null )
            m_CenterPanelLower.remove( m_ContainerR );
        int w = m_CenterPanel.getWidth();
        w = w - 7;
        Dimension d = new Dimension( w, m_CenterPanelHeight - 8 );
        m_ContainerZ.setMaximumSize( d );
        m_ContainerZ.setPreferredSize( d );
        m_ContainerZ.setSize( d );
    }
    
    /**
     * Does nothing without data. It hides all three slice containers and gives the renderer, its
     * container and its canvas the center width minus 7 by the stored height minus 8. It then
     * marks restoring as needed, so the next restore brings back the split layout.
     */
    private void maximizeR() {
        if( !m_VoxelCube.dataAvailable() )
            return;
        m_ContainerX.setVisible( false );
        m_ContainerY.setVisible( false );
        m_ContainerZ.setVisible( false );
        m_ContainerR.setVisible( true );
        m_RendererPanel.setIsMaximized( true );
        int w = m_CenterPanel.getWidth();
        w = w - 7;
        Dimension dim = new Dimension( w, m_CenterPanelHeight - 8 );
        m_RendererPanel.setCanvasSize( dim );
        m_ContainerR.setMaximumSize( dim );
        m_ContainerR.setPreferredSize( dim );
        m_ContainerR.setSize( dim );
        m_RestoringNeeded = true;
    }
    
    /**
     * Center panel size as last computed by componentResized. Every maximize and restore size is
     * derived from it, and it is 0 until the first resize passes the threshold.
     */
    int m_CenterPanelWidth = 0;
    int m_CenterPanelHeight = 0;

    /**
     * Restores the slice panels and the renderer to the split layout of the center panel
     * @param regenerate unused
     * @param stillNeeded if false, later calls do nothing until restoring is needed again
     */
    protected void restorePanels( boolean regenerate, boolean stillNeeded ) {
        if( !m_RestoringNeeded )
            return;
        if( !stillNeeded )
            m_RestoringNeeded = false;
        // Each of the four areas gets half of the center size after subtracting 4. A center of
        // 1000x830 gives 498x413 per area.
        int w = m_CenterPanelWidth - 4;
        int h = m_CenterPanelHeight - 4;
        Dimension d = new Dimension( w / 2, h / 2 );
        m_ContainerX.setVisible( true );
        m_ContainerY.setVisible( true );
        m_ContainerZ.setVisible( true );

        m_ContainerX.setMaximumSize( d );
        m_ContainerX.setPreferredSize( d );
        m_ContainerX.setSize( d );
        m_PanelX.restore();
        m_ContainerY.setMaximumSize( d );
        m_ContainerY.setPreferredSize( d );
        m_ContainerY.setSize( d );
        m_PanelY.restore();
        m_ContainerZ.setMaximumSize( d );
        m_ContainerZ.setPreferredSize( d );
        m_ContainerZ.setSize( d );
        m_PanelZ.restore();
        if( m_RendererPanel != null ) {
            // The renderer container is searched for among the lower row's children and added
            // again only when missing, as after a maximize. The renderer is then taken out of its
            // maximized state and given the same size as a slice area.
            boolean found = false;
            int c = m_CenterPanelLower.getComponentCount();
            for( int i = 0; i < c; i++ ) {
                Component co = m_CenterPanelLower.getComponent( i );
                if( co == m_ContainerR )
                    found = true;
            }
            if( !found ) {
                try {
                    m_CenterPanelLower.add( m_ContainerR );
                }
                catch( Exception eee ) {
                    eee.printStackTrace();
                }
            }
            m_RendererPanel.setIsMaximized( false );
            Dimension dim = new Dimension( d.width, d.height );
            m_RendererPanel.setCanvasSize( dim );
            m_RendererPanel.setVisible( true );
            m_ContainerR.setMaximumSize( dim );
            m_ContainerR.setPreferredSize( dim );
            m_ContainerR.setSize( dim );
        }
    }
    
    /**
     * Creates a plain icon button, either a toggle or a normal button. The selected icon also
     * serves as the pressed icon and the selected rollover icon. The button is sized to the normal
     * icon, which therefore must not be null.
     */
    public static AbstractButton createButton( ImageIcon icon, ImageIcon selectedIcon,
                                               ImageIcon rolloverIcon, String tooltip,
                                               boolean toggle ) {

        AbstractButton button;

        if( toggle )
            button = new JToggleButton();
        else
            button = new JButton();        
        button.setAlignmentY( 0.0f );
        button.setIcon( icon );
        button.setSelectedIcon( selectedIcon );
        button.setPressedIcon( selectedIcon );
        button.setRolloverIcon( rolloverIcon );
        button.setRolloverSelectedIcon( selectedIcon );
        button.putClientProperty( "CYREREX_PLAIN_BUTTON", true );
       
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        
       
        LayoutTools.setComponentSize( button, w, h );

        if( tooltip != null )
            button.setToolTipText( tooltip );

        return button;
    }
    
    @Override
    public LinkedList getButtonList() {
        // Returns the list itself, not a copy, so callers see the labels and buttons added by
        // create_GUI and createButtonPanel.
        return m_ButtonList;
    }
    
    LinkedList<Object> m_ButtonList = new LinkedList();
    
    /**
     * Builds the adjust section's buttons in display order and lays them out four per row. The
     * mode and toggle flags are set again before each button because the buttons differ. The same
     * buttons are then appended to m_ButtonList after an adjust label.
     */
    private JPanel createButtonPanel() {
        Action action = null;
        boolean isModeButton = true;
        boolean toggleButton = true;
        LinkedList<AbstractButton> buttonList = new LinkedList();
        
        action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // Pushes this view's orientation to the panoramic view. The orientation must be a
                // CrossCubeOrientation for the cast to work, and nothing happens without a module
                // or panoramic view.
                if( (m_Img3DModule != null) && (m_Img3DModule.m_PanoramicUI != null) )
                    m_Img3DModule.m_PanoramicUI.setViewFromExplorer( (CrossCubeOrientation)m_Orientation );
            }
        };
               
        AbstractButton button = createTbButton( action, 
                                                ResImg3D.loadIcon( "i_xplor_to_pan.png" ), 
                                                ResImg3D.loadIcon( "i_xplor_to_pan_h.png" ),
                                                ResImg3D.loadIcon( "i_xplor_to_pan_s.png" ), 
                                                ResImg3D.TIP_EXPORT_VIEW, 
                                                isModeButton, false );
        
        // The export button is created in every case but listed only when a module exists.
        if( m_Img3DModule != null )
            buttonList.add( button );
                
        action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) { 
                onCursorEditDialog( e );
            }
        };
        
        button = createButton( action, ResImg3D.loadIcon( "i_orient_line_dlg.png" ),
                                                ResImg3D.loadIcon( "i_orient_line_dlg_s.png" ),
                                                ResImg3D.loadIcon( "i_orient_line_dlg_h.png" ), 
                                                ResImg3D.L_SHOW_SETTINGS, 
                                                isModeButton, toggleButton );
        // The show/hide dialog starts from local setting 16, default 87, which is the same setting
        // SH_SETTINGS_CHANGED writes back.
        m_ShowHideDlg = new ShowHideSettingDlg( m_DialogOwner, m_Controller, m_Img3DModule.getLocalSettingsValue( 16, 87 ), true, button );
        m_ShowHideDlg.setValues();
        buttonList.add( button );
        
        action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                
                // A click while the reslicer dialog is showing does nothing. Otherwise a new
                // dialog is created on every click.
                if( (m_ReSlicerDlg != null) && m_ReSlicerDlg.isShowing() )
                    return;              
                
                m_ReSlicerDlg = new ReslicerDlg( m_DialogOwner, m_VoxelCube, 
                        VoxelCubeUI.this, m_Img3DModule, m_ResliceDlgButton, m_ImageController, m_PlanController);
                m_ReSlicerDlg.setVisible( true );
            }
        };
        m_ResliceDlgButton = (JToggleButton)createButton( action, 
                ResImg3D.loadIcon( "i_reslicer.png" ), 
                ResImg3D.loadIcon( "i_reslicer_s.png" ),
                ResImg3D.loadIcon( "i_reslicer_h.png" ), 
                ResImg3D.L_VOLUME_RESLICER, isModeButton, toggleButton );
        buttonList.add( m_ResliceDlgButton );
        
        // The crop button exists only with a renderer. It starts deselected and joins the
        // exclusive group, so choosing another exclusive tool can deselect it.
        if( m_RendererPanel != null ) {
            action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                onCropMode( ((AbstractButton)e.getSource()).isSelected() );
            }
            };
            isModeButton = false;
            toggleButton = true;
            button = createTbButton( action, ResImg3D.loadIcon( "icon_crop.png" ), 
                                      ResImg3D.loadIcon( "icon_crop_h.png" ), ResImg3D.loadIcon( "icon_crop_s.png" ),
                                      ResImg3D.L_CROP, isModeButton, toggleButton );
            button.setSelected( false );
            button.setName( "Crop" );
            buttonList.add( button );
            m_CropButton = (JToggleButton) button;
            m_ExclusiveButtons.add( m_CropButton );
        }
        
        // The cube edit button starts selected. Its action switches the controller's cube edit
        // mode to the button state and deselects the other exclusive buttons.
        if( m_Img3DModule != null ) { 
            action = new AbstractAction() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    m_Controller.setCubeEditMode( ((AbstractButton)e.getSource()).isSelected() );
                    unselectOtherExclusiveButtons( m_EditCubeButton );
                }
            };
            isModeButton = false;
            toggleButton = true;
            button = createButton( action,
                    ResImg3D.loadIcon( "i_edit_cube_pos.png" ), 
                    ResImg3D.loadIcon( "i_edit_cube_pos_s.png" ),
                    ResImg3D.loadIcon( "i_edit_cube_pos_h.png" ),
                    ResImg3D.TIP_MOVE_ROTATE_VOLUME, isModeButton, toggleButton );
            button.setSelected( true ); 
            buttonList.add( button );
            m_EditCubeButton = (JToggleButton)button;
            m_ExclusiveButtons.add( m_EditCubeButton );
        }

        // Soft reset and the noise filter are plain buttons, not toggles. The reset centres the
        // slices again through onResetOrientation.
        action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                //resets orientation matrix of volume edit
                onResetOrientation();
            }
        };
        isModeButton = false;
        toggleButton = false;
        m_SoftResetButton = createButton( action,
                ResImg3D.loadIcon( "i_soft_reset.png" ), 
                ResImg3D.loadIcon( "i_soft_reset_s.png" ),
                ResImg3D.loadIcon( "i_soft_reset_h.png" ),
                ResImg3D.L_RESET_ORIENTATION, isModeButton, toggleButton );
        m_SoftResetButton.setSelected( false );
        buttonList.add( m_SoftResetButton );
        
        action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                onFilter();
            }
        };
        isModeButton = false;
        toggleButton = false;
        m_3DFilterButton = createButton( action,
                ResImg3D.loadIcon( "i_3D_noise_filter.png" ), 
                ResImg3D.loadIcon( "i_3D_noise_filter_s.png" ),
                ResImg3D.loadIcon( "i_3D_noise_filter_h.png" ),
                "3D Noise Filter", isModeButton, toggleButton );
        m_3DFilterButton.setSelected( false );
        buttonList.add( m_3DFilterButton );
        
        // The IO-scan lock exists only with a renderer and starts selected. Its action locks the
        // controller to the button state and saves 1 or 0 in local setting 505.
        if( m_RendererPanel != null ) {
            action = new AbstractAction() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    JToggleButton button = (JToggleButton)e.getSource();
                    m_Controller.lockIOScan( button.isSelected() );               
                    m_Img3DModule.setLocalSettingValue( 505, m_LockIOSButton.isSelected()?1:0 );                
                }
            };
            isModeButton = false;
            toggleButton = true;
            
            m_LockIOSButton = (JToggleButton)createButton( action,
                    ResImg3D.loadIcon( "i_lock_ioscan.png" ),
                    ResImg3D.loadIcon( "i_lock_ioscan_s.png" ),
                    ResImg3D.loadIcon( "i_lock_ioscan_h.png" ),
                    ResImg3D.L_LOCK_IOSCAN, isModeButton, toggleButton );
            m_LockIOSButton.setSelected( true );
            buttonList.add( m_LockIOSButton );
        }

        int buttonsPerRow = 4;
        JPanel buttonPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        UITools.addButtonsToPanel( buttonPanel, buttonList, buttonsPerRow );
        buttonPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        buttonPanel.setAlignmentX( 0.5f );
        
        m_ButtonList.add( new String( ResImg3D.L_ADJUST ) );
        m_ButtonList.addAll( buttonList );
        
        return buttonPanel;
    }
    
    public void hideButtonsFromViewer() {
        if( m_ResliceDlgButton != null )
            m_ResliceDlgButton.setVisible( false );
        if( m_3DFilterButton != null )
            m_3DFilterButton.setVisible( false );
    }
    
    /**
     * Builds the adjust section: the thickness combo, then the window, level and sharpen sliders
     * side by side, then the button panel.
     */
    private JPanel createAdjustPanel() {
        JPanel adjustPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        adjustPanel.setOpaque( false );
        adjustPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        adjustPanel.setAlignmentX( 0.5f );
        
        m_ComboResample = new JComboBox();
        // The combo is filled with index 3 selected, which at the starting 0.16 mm voxel size is
        // 0.640 mm.
        setResamplingValues( 3, true );
        
        JPanel rsPanel = PanelFactory.createComboBoxPanel( ResImg3D.L_THICKNESS, m_ComboResample );
        rsPanel.setAlignmentX( 0.5f );
        rsPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );        
        adjustPanel.add( rsPanel );
        adjustPanel.add( Box.createRigidArea( new Dimension( 0, 8 ) ) );
        
        // Selecting an item sets thickness index + 1 in both the image controller and the action
        // controller. The empty last item changes nothing.
        m_ResamplingAction = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                int index = m_ComboResample.getSelectedIndex();
                if( (index != (m_ComboResample.getItemCount() - 1)) ) {
                    m_ImageController.setThickness( index + 1 );
                    m_Controller.setThickness( index + 1 );
                }
            }
        };
        m_ComboResample.addActionListener( m_ResamplingAction );
        
        JPanel wpanel = createSliderPanel( "d_contrast.png", m_WindowSlider, m_WindowLabel );
        JPanel lpanel = createSliderPanel( "d_brightness.png", m_LevelSlider, m_LevelLabel );
        JPanel spanel = createSliderPanel( "d_transparency.png", m_SharpenSlider, m_SharpenLabel );
        
        // Window and level sliders are inverted, while the sharpen slider keeps its normal
        // direction.
        m_WindowSlider.setInverted( true );
        m_LevelSlider.setInverted( true );      
        m_WindowLabel.setFont( m_SmallFont );
        m_LevelLabel.setFont( m_SmallFont );
        m_SharpenLabel.setFont( m_SmallFont );
        
        JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
        panel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        panel.setAlignmentX( 0.5f );
        panel.add( wpanel );
        panel.add( Box.createRigidArea( new Dimension( 2, 0 ) ) );
        panel.add( lpanel );
        panel.add( Box.createRigidArea( new Dimension( 2, 0 ) ) );
        panel.add( spanel );
        adjustPanel.add( panel );
        adjustPanel.add( Box.createVerticalStrut( 10 ) );
        
        JPanel buttonPanel = createButtonPanel();
        adjustPanel.add( buttonPanel );
        return adjustPanel;
    }
    
    @Override
    protected JPanel createAnnotationPanel() {
        // Adds cube, ellipsoid, region grow and free region buttons to the superclass's annotation
        // buttons. The cube and ellipsoid buttons pass codes 8 and 9 to the module, the same codes
        // that onMeasureMode in this class maps to cube and sphere modes.
        LinkedList<AbstractButton> buttonList = super.createAnnotationButtons();
        JPanel annoPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        annoPanel.setOpaque( false );
        annoPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        annoPanel.setAlignmentX( 0.5f );
        
        Action action = null;
        boolean isModeButton = true;
        boolean toggleButton = true;

        action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                m_Img3DModule.onMeasureMode( (AbstractButton) e.getSource(), 8 );
            }
        };
        m_DrawCubeButton = (JToggleButton) createButton( action, 
                                                         ResImg.loadIcon( "i_draw_cube.png" ), 
                                                         ResImg.loadIcon( "i_draw_cube_s.png" ),
                                                         ResImg.loadIcon( "i_draw_cube_h.png" ), 
                                                         ResImg.TIP_DRAW_CUBE, 
                                                         isModeButton, toggleButton );
        
        buttonList.add( m_DrawCubeButton );
        m_ExclusiveButtons.add( m_DrawCubeButton );

        action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                m_Img3DModule.onMeasureMode( (AbstractButton) e.getSource(), 9 );
            }
        };
        m_DrawShpereButton = (JToggleButton) createButton( action, 
                                                           ResImg.loadIcon( "i_draw_ellipsoid.png" ),
                                                           ResImg.loadIcon( "i_draw_ellipsoid_s.png" ),
                                                           ResImg.loadIcon( "i_draw_ellipsoid_h.png" ), 
                                                           ResImg.TIP_DRAW_ELLIPSOID, 
                                                           isModeButton, toggleButton );
        
        buttonList.add( m_DrawShpereButton );
        m_ExclusiveButtons.add( m_DrawShpereButton );
        
        // Region grow first deselects every exclusive button (null argument) and is not itself in
        // the exclusive group.
        action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                unselectOtherExclusiveButtons( null );
                onRegionGrow( ((AbstractButton) e.getSource()).isSelected() );
            }
        };
        m_RegionGrowButton = (JToggleButton) createButton( action, 
                                                           ResImg3D.loadIcon( "i_fill.png" ),
                                                           ResImg3D.loadIcon( "i_fill_s.png" ),
                                                           ResImg3D.loadIcon( "i_fill_h.png" ), 
                                                           ResImg3D.L_REGION_GROWING, 
                                                           isModeButton, toggleButton );
        buttonList.add( m_RegionGrowButton );
        // The region grow dialog is created once here with its button, so later opens only show it
        // again.
        m_RegionGrowDlg = new RegionGrowDlg( m_DialogOwner, m_RegionGrowButton, m_Controller, this );        
        action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // Free region grow deselects the other exclusive buttons but keeps its own
                // selection.
                unselectOtherExclusiveButtons( m_FreeRegionGrowButton );
                onFreeRegionGrow( ((AbstractButton) e.getSource()).isSelected() );
            }
        };
        m_FreeRegionGrowButton = (JToggleButton) createButton( action, 
                                                               ResImg.loadIcon( "i_draw_free_region.png" ), 
                                                               ResImg.loadIcon( "i_draw_free_region_s.png" ),
                                                               ResImg.loadIcon( "i_draw_free_region_h.png" ), 
                                                               ResImg3D.TIP_MANUAL_SEGMENTATION_BUTTON, 
                                                               isModeButton, toggleButton );
        buttonList.add( m_FreeRegionGrowButton );
        m_ExclusiveButtons.add( m_FreeRegionGrowButton );
        // The free region dialog listens for annotation changes on the controller.
        m_FreeRegionGrowDlg = new FreeRegionGrowDlg( m_DialogOwner, m_Controller );
        m_Controller.addAnnotationChangeListener( m_FreeRegionGrowDlg );
        int buttonsPerRow = 4;
        JPanel buttonPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        UITools.addButtonsToPanel( buttonPanel, buttonList, buttonsPerRow );     
        buttonPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        annoPanel.add( buttonPanel );
        buttonPanel.setAlignmentX( 0.5f );
        return annoPanel;
    }   
    
    /**
     * Set while onMeasureMode runs, so a call that arrives during a mode change returns at once.
     */
    boolean cycle = false;
    /**
     * Read by isBusy. It is volatile because the value can be read from a thread other than the
     * one that sets it.
     */
    protected volatile boolean m_FilteringVolume;
    FilterVolume m_FilterVolume;
    
    @Override
    public void setViews( LinkedList<CView3d> views, JPopupMenu viewmenu, final boolean deleteMenu ) {
        // Builds one radio item per shown view, in a view menu or a delete menu. Items are grouped
        // by key and added in the order user, Y, X, Z, UI key, with a separator between non-empty
        // groups.
        String moduleKey = null;
        boolean show = false;
        
        String groupKey = null;
        Hashtable<String, Vector<JRadioButtonMenuItem>> cache = new Hashtable();
        for( CView3d view : views ) {
            final CView3d menuview = view;
            show = false;
            groupKey = null;
            // Annotation views are named number:key:text. X, Y and Z keys become labels such as "4
            // Sagittal(X): note", and the UI key or the UI key followed by O gives "4 note". A
            // name without a colon throws at sp[1].
            if( view.getViewType() == 4 ) {
                String[] sp = view.getViewName().split( ":" );
                moduleKey = sp[1];
                if( moduleKey.equals( "X" ) ) {
                    groupKey = moduleKey;
                    moduleKey = sp[0] + " " + ResImg3D.L_SAGITTAL + "(X): " + sp[2];
                    show = true;
                }
                else if( moduleKey.equals( "Y" ) ) {
                    groupKey = moduleKey;
                    moduleKey = sp[0] + " " + ResImg3D.L_CORONAL + "(Y): " + sp[2];
                    show = true;
                }
                else if( moduleKey.equals( "Z" ) ) {
                    groupKey = moduleKey;
                    moduleKey = sp[0] + " " + ResImg3D.L_AXIAL + "(Z): " + sp[2];
                    show = true;
                }
                else if( moduleKey.equals( getUIKey() ) || moduleKey.startsWith(  getUIKey() + "O" ) ) {
                    groupKey = getUIKey();
                    moduleKey = sp[0] + " " + sp[2];
                    show = true;
                }
            }
            else if( view.getViewType() == 1 ) {
                // User views are shown when the name has no second part or when the second part is
                // the UI key. For example, "Mine:E" shows as "Mine" when the UI key is "E".
                groupKey = "user";
                String[] sp = view.getViewName().split( ":" );
                if( sp.length > 1 ) {
                    if( sp[1].equals( getUIKey() ) ) {
                        moduleKey = sp[0];
                        show = true;
                    }
                    else {
                        show = false;
                    }
                }
                else {
                    moduleKey = sp[0];
                    show = true;
                }
            }
            
            // In a delete menu the item deletes its view, and the name is collected for the
            // delete-all entry. Otherwise the item applies the view with generation and sliders.
            if( show ) {
                AbstractAction menuaction;
                if( deleteMenu ) {
                    m_DeleteAllCollection.add( menuview.getViewName() );                  
                    menuaction = new AbstractAction( moduleKey ) {
                        @Override
                        public void actionPerformed( ActionEvent e ) {
                            deleteView( menuview );
                        }
                    };
                }
                else {
                    menuaction = new AbstractAction( moduleKey ) {
                        @Override
                        public void actionPerformed( ActionEvent e ) {
                            setView( menuview, true, true );
                        }
                    };
                }
                
                JRadioButtonMenuItem item = new JRadioButtonMenuItem( menuaction );
                // Every shown view gets a group key before this point, so it lands in one of the
                // group lists that are added below.
                if( groupKey != null ) {  
                    Vector<JRadioButtonMenuItem> items;
                    if( !cache.containsKey( groupKey ) ) {
                        items = new Vector();
                        cache.put( groupKey, items );
                    }
                    else
                        items = cache.get( groupKey );
                    items.add( item );
                }
            }
        }
        
        boolean first = true;
        String key = "user";
        if( cache.containsKey( key ) ) {          
            Vector<JRadioButtonMenuItem> items = cache.get( key );
            for( JRadioButtonMenuItem item : items ) {
                viewmenu.add( item );
            }
            first = false;
        }
        
        key = "Y";
        if( cache.containsKey( key ) ) {
            if( !first )
                viewmenu.addSeparator();
            Vector<JRadioButtonMenuItem> items = cache.get( key );
            for( JRadioButtonMenuItem item : items ) {
                viewmenu.add( item );
            }  
            first = false;
        }
        
        key = "X";
        if( cache.containsKey( key ) ) {
            if( !first )
                viewmenu.addSeparator();
            Vector<JRadioButtonMenuItem> items = cache.get( key );
            for( JRadioButtonMenuItem item : items ) {
                viewmenu.add( item );
            } 
            first = false;
        }
        
        key = "Z";
        if( cache.containsKey( key ) ) {
            if( !first )
                viewmenu.addSeparator();
            Vector<JRadioButtonMenuItem> items = cache.get( key );
            for( JRadioButtonMenuItem item : items ) {
                viewmenu.add( item );
            } 
            first = false;
        }
        
        key = getUIKey();
        if( cache.containsKey( key ) ) {
            if( !first )
                viewmenu.addSeparator();
            Vector<JRadioButtonMenuItem> items = cache.get( key );
            for( JRadioButtonMenuItem item : items ) {
                viewmenu.add( item );
            } 
            first = false;
        }
        
        if( deleteMenu && (m_DeleteAllCollection.size() > 0) )
            addDeleteAllMenuItem( viewmenu );
    }
    
    @Override
    public void onMeasureMode( boolean selected, int mode ) {
        // Modes 1 to 9 each switch one controller mode to the given state; any other mode changes
        // nothing.
        if( cycle )
            return;
        cycle = true;
        
        if( mode == 2 )
            m_Controller.setLengthMeasureMode( selected );
        else if( mode == 1 )
            m_Controller.setAngleMeasureMode( selected );
        else if( mode == 3 )
            m_Controller.setPolyLengthMeasureMode( selected );
        else if( mode == 4 )
            m_Controller.setAddTextMode( selected );
        else if( mode == 5 )
            m_Controller.setAddArrowMode( selected );
        else if( mode == 6 )
            m_Controller.setAddRectangleMode( selected );
        else if( mode == 7 )
            m_Controller.setAddEllipseMode( selected );
        else if( mode == 8 )
            m_Controller.setAddCubeMode( selected );
        else if( mode == 9 )
            m_Controller.setAddSphereMode( selected );  
        
        cycle = false;
    }
    
    @Override
    public void onAdjustLevels() {
        // Only one levels dialog exists at a time, tracked by its static instance.
        if( Levels3dDlg.instance != null )
            return;
        Levels3dDlg dlg = new Levels3dDlg( m_DialogOwner, m_VoxelCube, this, false );
        dlg.setVisible( true );
    }
    
    @Override
    public void unselectOtherExclusiveButtons( final AbstractButton button ) {
        // The region grow dialog is closed and its button deselected unless the button being kept
        // is the region grow button. The superclass then handles the exclusive button group.
        if( ((button == null) || !button.equals( m_RegionGrowButton )) ) {
            if( m_RegionGrowDlg.isVisible() ) {
                m_RegionGrowDlg.dispose();
                m_RegionGrowButton.setSelected( false );
            }
        }
        if( ((button == null) || !button.equals( m_FreeRegionGrowDlg ))) {
            if( m_FreeRegionGrowDlg.isVisible() )
                m_FreeRegionGrowDlg.onCancel();
        }
        super.unselectOtherExclusiveButtons( button );
    }
    
    /**
     * The region grow mode follows the button, after the dialog is opened or disposed.
     */
    private void onRegionGrow( final boolean mode ) {
        if( mode )
            openRegionGrowDialog();
        else
            m_RegionGrowDlg.dispose();
        m_Controller.setRegionGrowMode( mode );
    }
    
    /**
     * Turning free region grow off disposes its dialog and deselects its button before the
     * controller mode is switched.
     */
    private void onFreeRegionGrow( final boolean mode ) {
        if( mode )
            m_FreeRegionGrowDlg.setVisible( true );
        else { 
            m_FreeRegionGrowDlg.dispose();
            m_FreeRegionGrowButton.setSelected( false );
        }      
        m_Controller.setFreeRegionGrowMode( mode );
    }
    
    public void onDigitalCast() {
        // A rotated cross is reset first, and cube edit mode is selected again before the digital
        // cast dialog opens.
        if( m_Orientation.crossRotated() ) {
            m_Orientation.resetView();
            m_Orientation.cubeTurned();
            m_Controller.setCubeEditMode( true );
            m_EditCubeButton.setSelected( true );
            unselectOtherExclusiveButtons( m_EditCubeButton );
        }
        DigitalCast dc = new DigitalCast( m_Img3DModule.getAppFrame(), m_VoxelCube, m_Controller, 
                m_Orientation, this );
        dc.setVisible( true );
    }
    
    public void onResetOrientation() {
        //resets orientation matrix of volume edit
        m_Orientation.resetView();
        m_Orientation.cubeTurned();
        int sliceX,sliceY,sliceZ;
        // The slices are centred by integer division, so a size of 401 gives slice 200. The slice
        // change is sent after the orientation is reset.
        sliceX = m_VoxelCube.getSizeX()/2;
        sliceY = m_VoxelCube.getSizeY()/2;
        sliceZ = m_VoxelCube.getSizeZ()/2;
        m_Controller.sliceChange( sliceX, "X", false );        
        m_Controller.sliceChange( sliceY, "Y", false );      
        m_Controller.sliceChange( sliceZ, "Z", false );
    }
    
    private void onFilter() {
        // This SegDialog is not the local class of the same name in onSegment, which exists only
        // inside that method.
        SegDialog m_Segment = new SegDialog( m_Img3DModule.getAppFrame(), "3D Noise Filter", true, true,
                                                        m_VoxelCube, m_DialogOwner, m_ImageController, 
                                                        m_Controller, m_Img3DModule, this );
        m_Segment.setVisible( true );
    }
    
    @Override
    public boolean isBusy() {
       // The view is also busy while the volume is being filtered, even if the superclass is not.
       boolean busy = super.isBusy();
       if( m_FilteringVolume )
           return true;
       return busy;
    }
    
    private void onSegment() {
        // Of the five buttons sized alike, the dialog adds only soft50 and bone, so a choice sets
        // the selection to 3 or 4. Close leaves it at -1, and no filter runs.
        class SegDialog extends RxDialog {
            public int m_Selection = -1;
            
            public SegDialog(Frame frame, String title, boolean a, boolean b) {
                super(frame, title, a, b);
               
                JButton air = new JButton("Remove Noise From Air");
                air.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent ae){
                        m_Selection = 0;
                        setVisible(false);
                    }
                });
                JButton air50 = new JButton("Remove Half of Noise From Air");
                air50.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent ae){
                        m_Selection = 1;
                        setVisible(false);
                    }
                });
                JButton soft = new JButton("Remove Noise From Soft Tissue");
                soft.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent ae){
                        m_Selection = 2;
                        setVisible(false);
                    }
                });
                JButton soft50 = new JButton("Remove Noise From Air And Soft Tissue");
                soft50.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent ae){
                        m_Selection = 3;
                        setVisible(false);
                    }
                });
                JButton bone = new JButton("Remove Air And Soft Tissue");
                bone.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent ae){
                        m_Selection = 4;
                        setVisible(false);
                    }
                });
                LayoutTools.makeSameSize(new JComponent[]{air, air50, soft, soft50, bone},(short)1);
                
                add(soft50);
                add(bone);
                addOkCancelPanel();
                m_ButtonCancel.setVisible(false);
                m_ButtonOK.setText("Close");
                pack();
            }
            
            @Override
            protected int getHelpCode(){ return 0; }
            
            @Override
            public void onOK() {
                setVisible( false );
            }
        }
        
        SegDialog m_Segment = new SegDialog(m_Img3DModule.getAppFrame(), "Remove Noise", true, true);
        m_Segment.setVisible( true );
        
        // The FilterVolume is created on first use and reused after that.
        if(m_FilterVolume == null)
            m_FilterVolume = new FilterVolume(this, m_VoxelCube, m_DialogOwner);
        
        // The selection is read right after setVisible returns, and filtering runs only for a
        // non-negative choice.
        if(m_Segment.m_Selection >= 0){        
            // The filter runs on a new thread named with the current date and time. The Thread
            // subclass object here serves only as its Runnable.
            Runnable filterRunnable = new Thread() {        
                @Override
                public void run(){                    
                    m_FilterVolume.segmentThread(m_Segment.m_Selection);                    
                }
            };
            
            Thread thread = new Thread(filterRunnable,"FilterThread " + RxTimeTools.getDateTimeString() );
            thread.start();
        }
    }
    
    @Override
    public void onRendComboAction() {
        
    }
    
    @Override
    public void onRendSettingsComboAction() {
        
    }
    
    /**
     * Set while onCropMode deselects the crop button, so a call made during that deselection
     * returns early.
     */
    boolean loopstop = false;
    CDecodedImage m_PrintImage;
    
    public void onCropMode( boolean on ) {
        // Generation is switched off at the start and on at the end. The early return below
        // happens after it is already off.
        m_Controller.setGenerationState( false );
        if( loopstop )
            return;
        if( !on ) {
            loopstop = true;
            if( m_CropButton != null )
                m_CropButton.setSelected( false );
            loopstop = false;
        }
        else {
            // Turning crop on deselects zoom, recentres the view and undoes any cross rotation.
            // cubeTurned is called once if either of those changed anything.
            m_CropButton.setSelected( true );
            m_Img3DModule.m_ButtonZoom.setSelected( false );
            m_Img3DModule.onZoomMode( false );
            boolean cubeTurned = false;
            if( m_Orientation.resetViewCenter() )
                cubeTurned = true;
            if( ((CrossCubeOrientation)m_Orientation).crossRotated() ) {
                m_Orientation.resetView();
                cubeTurned = true;
            }
            if( cubeTurned )
                m_Orientation.cubeTurned();
            
            // The view switch buttons are set to left, up and front without their listeners being
            // touched, and the panels repaint.
            m_ButtonVLeft.setSelected( true );
            m_ButtonVRight.setSelected( false );
            m_ButtonVUp.setSelected( true );
            m_ButtonVDown.setSelected( false );
            m_ButtonVFront.setSelected( true );
            m_ButtonVBack.setSelected( false );
            m_PanelX.repaint();
            m_PanelY.repaint();
            m_PanelZ.repaint();
        }
        // The other exclusive buttons are deselected before the controller enters or leaves crop
        // mode.
        unselectOtherExclusiveButtons( m_CropButton );

        m_Controller.setCropMode( on );
        m_Controller.setGenerationState( true );
    }

    private void onCursorEditDialog( ActionEvent e ) {
        // The show/hide dialog is centred on this view and stays visible for as long as the button
        // is selected.
        JToggleButton button = (JToggleButton)e.getSource();
        
        LoginDialog.centerOnComponent( this, m_ShowHideDlg );
        m_ShowHideDlg.setVisible( button.isSelected() );
    }
    
    @Override
    public void setCurrentModel2D( Model2D current ) {
        // An open region grow dialog gets the new model only for the cube and sphere ROI types. A
        // null model clears its ROI, and other types leave it unchanged.
        super.setCurrentModel2D( current );
        if( m_RegionGrowDlg.isVisible() ) {
            if( m_CurrentModel2D == null )
                m_RegionGrowDlg.setCurrentROI( null );
            else if( (m_CurrentModel2D.getType() == Model2D.CUBE_REGION_ROI) ||
                     (m_CurrentModel2D.getType() == Model2D.SPHERE_REGION_ROI) ||
                     (m_CurrentModel2D.getType() == Model2D.SPHERE_ROI)  ||
                     (m_CurrentModel2D.getType() == Model2D.CUBE_ROI)) 
                m_RegionGrowDlg.setCurrentROI( (ROI3D)m_CurrentModel2D );
        }
    }
    
    private void openRegionGrowDialog() {
        // The current model is passed on only for the cube and sphere ROI types. A hidden dialog
        // is centred, shown and its button selected, while an open one keeps its position.
        if( (m_CurrentModel2D != null) &&
             ((m_CurrentModel2D.getType() == Model2D.CUBE_REGION_ROI) ||
              (m_CurrentModel2D.getType() == Model2D.SPHERE_REGION_ROI) ||
              (m_CurrentModel2D.getType() == Model2D.SPHERE_ROI) ||
              (m_CurrentModel2D.getType() == Model2D.CUBE_ROI)) ) { 
            m_RegionGrowDlg.setCurrentROI( (ROI3D)m_CurrentModel2D );
        }
        if( !m_RegionGrowDlg.isVisible() ) {
            LoginDialog.centerOnComponent( this, m_RegionGrowDlg );
            m_RegionGrowDlg.setVisible( true ); 
            m_RegionGrowButton.setSelected( true );
        }
    }
    
    @Override
    protected void setPrintablePanels() {
        m_ViewSaveDlg.setActionController( m_Controller );
        // When nothing is maximized, the groups are added in the order Y, X, Z, renderer. When one
        // area is maximized, only its group is added.
        boolean maximized = m_PanelX.isMaximized() || m_PanelY.isMaximized() || m_PanelZ.isMaximized();
        if( m_RendererPanel != null ) {
            maximized = maximized || m_RendererPanel.getIsMaximized();
        }
        if( !maximized || (maximized && m_PanelY.isMaximized()) )
           m_ViewSaveDlg.addPanelGroup( m_PanelY.getVisiblePanels(), m_PanelY.getRowCnt(),true, false, false, false );
        
       if( !maximized || (maximized && m_PanelX.isMaximized()) )
           m_ViewSaveDlg.addPanelGroup( m_PanelX.getVisiblePanels(), m_PanelX.getRowCnt(), true, false, false, false );
       if( !maximized || (maximized && m_PanelZ.isMaximized()) )
           m_ViewSaveDlg.addPanelGroup( m_PanelZ.getVisiblePanels(), m_PanelZ.getRowCnt(), false, false, false, false );
       if( m_RendererPanel != null ) {
           if( !maximized || (maximized && m_RendererPanel.getIsMaximized()) ) { 
               IPrintablePanel[] panelR = { m_RendererPanel };
               m_ViewSaveDlg.addPanelGroup( panelR, 1,false, false, true, true );
           }
       }
       m_ViewSaveDlg.setupDialog();
    }
    
    /**
     * Returns 0 before the center panel exists.
     */
    public int getCenterPanelWidth() {
        if( m_CenterPanel != null )
            return m_CenterPanel.getWidth();
        return 0;
    }
}
