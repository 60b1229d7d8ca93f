/*
 * Builds and drives the panoramic workspace: sagittal, axial and panoramic slice views in nested
 * split panes, an optional 3D renderer beside the panoramic view, and a column of collapsible
 * control sections on the right. A single PanActionController created here carries slice, mode and
 * annotation events between the views, the renderer and this class. Saved views are written out as
 * ViewAttrib lists by getViewAttributes and applied again by setView. During those updates slice
 * generation is switched off and then restored from m_InitDone. Image and module change events
 * decide when a volume is set up, when the renderer is attached, and when divider positions are
 * saved to local settings.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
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
import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.RendPreset;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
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
 * Workspace panel whose UI key is "P"; its three view groups are addressed by the sub-keys "PA"
 * (axial), "PS" (sagittal) and "PP" (panoramic) in controller calls and view attributes.
 */
@SuppressWarnings("serial")
public class PanoramicUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener,
        SliceChangeListener {

    /**
     * Becomes true on image change event 8. resetView, setView and setImageVisible restore
     * generation state from it, and setSizes calls revalidate only while it is still false.
     */
    private boolean m_InitDone = false;

    /**
     * Thickness choices. Entry i is the pixel size times (i + 1), and a blank entry is always
     * last. That blank entry is selected when axial and sagittal thickness differ, and selecting
     * it sets no thickness.
     */
    private JComboBox m_ComboResample;

    /**
     * Detached before every programmatic change of m_ComboResample and attached again afterwards,
     * so that syncing the combo to the controllers does not send the thickness back to them.
     */
    private Action m_ResamplingAction;

    /**
     * Starts at 0.16 and takes the image pixel size in setImageVisible; any change to it rebuilds
     * the thickness items.
     */
    private double m_PixelSize = 0.16;

    /**
     * Created in the constructor with UI key "P". Every scroll panel, the renderer, the panorama
     * editor and this class register as listeners on it.
     */
    private PanActionController m_Controller;

    private AxialScrollPanel m_PanelAS;

    private SagittalScrollPanel m_PanelSS;

    private PanoramicScrollPanel m_PanelPS;

    /**
     * Holds the renderer panel while this module is the active one; moduleChangePerformed adds and
     * removes the renderer here.
     */
    private JPanel m_PanelR;

    /**
     * Registered only in setSizes, after the saved divider locations have been applied. It fires
     * on every property change of the lower split pane, not just on divider moves, and works out
     * the maximize flags again from scratch each time.
     */
    private PropertyChangeListener m_LowerPanelListener;

    private PropertyChangeListener m_CenterPanelListener;

    /**
     * Filled by createButtonPanel at four buttons per row and placed at the bottom of the adjust
     * section.
     */
    private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(1);

    /**
     * Supplies the panoramic control section and its button names. It is concluded before a
     * measure mode starts and when the module changes.
     */
    private PanoramaEditor m_PanoramaEditor;

    private CubeDividerDlg m_CubeDividerDlg;

    /**
     * Built with the value stored in local setting 17; action mode event 47 writes its values back
     * to that setting.
     */
    private ShowHideSettingPanDlg m_ShowHideDlg;

    private JPanel m_BufferPanelLeft;

    private JPanel m_BufferPanelRight;

    /**
     * Each content panel here has a label panel. Clicking the label opens or closes the content
     * through m_PanelFiFo, and the label panel's component 3 is the JLabel handed over with it.
     */
    private JPanel m_AdjustPanel;

    private JPanel m_AdjustLabelPanel;

    private JPanel m_PanPanel;

    private JPanel m_PanLabelPanel;

    private JPanel m_RendPanel;

    private JPanel m_RendLabelPanel;

    private JPanel m_AnnotationPanel;

    private JPanel m_AnnotationLabelPanel;

    private JPanel m_ControlPanel;

    private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    /**
     * super must run first because the controller is built from the image controller, voxel cube
     * and orientation it stores. m_PanelFiFo must exist before createGUI, which registers every
     * collapsible section with it.
     */
    public PanoramicUI(JFrame owner, VoxelCube cube, CubeOrientation orient, boolean enableRenderer,
            AbstractRenderingPanel rendererPanel, Img3DModule img3DModule, ImageController imageController,
            SliceControllerPan sliceCtrl, PlanController planController) {

        super(owner, cube, orient, enableRenderer, rendererPanel, img3DModule, imageController);
        m_Controller = new PanActionController(sliceCtrl, m_ImageController, planController, m_VoxelCube, m_Orientation,
                "P");
        m_PanelFiFo = new PanelFiFo();
        createGUI();
    }

    @Override
    public String getUIKey() {
        return "P";
    }

    @Override
    public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer) {
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        // Thickness and distance values pass through m_DecimalFormat and are parsed back. They are
        // therefore saved only to that format's precision, which is also the precision
        // getViewSubAttributes compares at.
        ViewAttrib viewAttr = null;

        // add the current view attributes as a map
        viewAttr = createViewAttrib(viewId, 2, getUIKey(),
                m_Controller.getDataRangeMin());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 3, getUIKey(),
                m_Controller.getDataRangeMax());
        attributes.add(viewAttr);
        // axial attributes
        viewAttr = createViewAttrib(viewId, 4, "PA",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getAxialThickness("PA"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "PA",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getAxialDistance())).doubleValue());
        attributes.add(viewAttr);
        // sagittal attributes
        viewAttr = createViewAttrib(viewId, 4, "PS",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getSagittalThickness())).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "PS",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getSagittalDistance())).doubleValue());
        attributes.add(viewAttr);
        // panoramic attributes
        viewAttr = createViewAttrib(viewId, 1, "PP", m_Controller.getCurrentPanoramicId());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 4, "PP",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getPanoramaThickness())).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "PP",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getPanoramicDistance())).doubleValue());
        attributes.add(viewAttr);
        // Each group saves its panel count and row count. setView gives setGridSize the panel
        // count divided by the row count as the first argument, so 6 panels in 2 rows become
        // setGridSize(3, 2).
        viewAttr = createViewAttrib(viewId, 6, "PA", m_PanelAS.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 7, "PA", m_PanelAS.getRowCnt());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId, 6, "PS", m_PanelSS.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 7, "PS", m_PanelSS.getRowCnt());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId, 6, "PP", m_PanelPS.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 7, "PP", m_PanelPS.getRowCnt());
        attributes.add(viewAttr);
        // panoramic auto adjust and auto focus modes
        viewAttr = createViewAttrib(viewId, 30, "PP", m_Controller
                .getPanoramicAutoAdjust() ? 1 : 0);
        // Booleans are stored as 1 or 0. setView treats any nonzero auto-adjust value as on, but
        // turns autofocus on only for exactly 1.
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 31, "PP", m_Controller
                .getPanoramicAutofocus() ? 1 : 0);
        attributes.add(viewAttr);

        // Sharpen is written only when it is nonzero. setView falls back to 0 when the attribute
        // is absent, so leaving it out still restores the same value.
        if (m_ImageController.getSharpen() != 0) {
            viewAttr = createViewAttrib(viewId, 22, getUIKey(), m_ImageController.getSharpen());
            attributes.add(viewAttr);
        }

        // Renderer state is written only when the caller asks for it and a renderer exists; the
        // snapshot on image event 4 passes false here.
        if (includeRenderer && m_RendererPanel != null) {
            viewAttr = createViewAttrib(viewId, 13, getUIKey(),
                    m_ImageController.getRendBrightness());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 14, getUIKey(),
                    m_ImageController.getRendContrast());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 12, getUIKey(),
                    m_ImageController.getRendThreshold());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 11, getUIKey(),
                    m_ImageController.getRendTransparency());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 27, getUIKey(),
                m_ImageController.getRendMode());
            attributes.add(viewAttr);

            viewAttr = createViewAttrib(viewId, 15, getUIKey(),
                    m_ImageController.getRendRotation());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 16, getUIKey(),
                    m_ImageController.getRendTilt());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 17, getUIKey(),
                    m_ImageController.getRendScale());
            attributes.add(viewAttr);
            double rendCut = m_ImageController.getRendCut();
            viewAttr = createViewAttrib(viewId, 18, getUIKey(), rendCut);
            attributes.add(viewAttr);

            // The translation vector is stored as three scalar attributes; setView builds a
            // Vector3d from them again.
            Vector3d translation = m_ImageController.getRendTranslation();
            viewAttr = createViewAttrib(viewId, 19, getUIKey(), translation.x);
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 20, getUIKey(), translation.y);
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 21, getUIKey(), translation.z);
            attributes.add(viewAttr);
        }

        // Per-panel option values are appended last, under view positions offset by 1000.
        attributes.addAll(getViewSubAttributes(viewId));

        return attributes;
    }

    /**
     * gui im Hauptfenster
     * 
     */
    private void createGUI() {

        // Builds the whole layout once. It registers listeners on the controller, creates the
        // three scroll panels and the split panes, fills the control column, and sets the initial
        // slider values. createAdjustPanel, called below, also creates the button panel, the
        // toggle buttons and the dialogs that the divider listeners use later.
        super.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        super.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        // This UI listens to its own controller as well, so mode and slice events it raises come
        // back through actionModeChangePerformed and sliceChangePerformed.
        m_Controller.addModeChangeListener(this);
        m_Controller.addSliceChangeListener(this);

        // create the view panels
        m_PanelSS = new SagittalScrollPanel(m_VoxelCube, m_Orientation, this, m_Controller, "PS");
        // Each scroll panel is registered as a slice listener as soon as it is created, so it
        // receives every slice change the controller fires.
        m_Controller.addSliceChangeListener(m_PanelSS);

        m_PanelAS = new AxialScrollPanel(m_VoxelCube, m_Orientation, this, m_Controller, "PA");
        m_Controller.addSliceChangeListener(m_PanelAS);

        m_UpperPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelSS, m_PanelAS);

        m_UpperPanel.setOneTouchExpandable(true);
        // Teile das Fenster 50/50 auf -> sagittal/axial
        m_UpperPanel.setDividerLocation(0.5);
        // margin between panels
        m_UpperPanel.setDividerSize(m_DividerSize);
        m_UpperPanel.setBorder(null);

        m_PanelPS = new PanoramicScrollPanel(m_VoxelCube, m_Orientation, this, m_Controller, "PP");
        m_Controller.addSliceChangeListener(m_PanelPS);

        // Probes for the Java 3D canvas class before hooking the renderer into the event flow.
        // Catching Throwable also covers linkage errors. On failure only these registrations are
        // skipped, because the layout below checks m_RendererPanel rather than this probe.
        if (m_RendereringEnabled) {
            try {
                Class.forName("javax.media.j3d.Canvas3D");
                m_Controller.addSliceChangeListener(m_RendererPanel);
                m_Controller.addModeChangeListener(m_RendererPanel);
                m_Controller.addAnnotationChangeListener(m_RendererPanel);
                m_ImageController.addImageChangeListener(m_RendererPanel);
            } catch (Throwable t) {
                System.out.println("Java3D Init Error");
                t.printStackTrace(System.out);
            }
        }

        if (m_RendererPanel != null) {
            // Shared with the renderer's maximize control. It is attached in moduleChangePerformed
            // when this module becomes active and detached when another one does.
            m_ActionRestore = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    restore();
                }
            };

            // Maximizes the renderer. It keeps the current divider positions for restore, then
            // moves the center divider to its minimum and the lower one to its minimum, which is
            // the state rendIsMaximized tests for.
            m_ActionMaxR = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (!m_IsMaximized) {
                        m_IsMaximized = true;
                        m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                        m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                        m_CenterPanel.setDividerLocation(m_MinCenterLocation);
                        m_LowerPanel.setDividerLocation(m_MinLowerLocation);
                        m_RendererPanel.setIsMaximized(true);
                        m_PanelFiFo.open(3);
                        m_RendererPanel.setVisible(true);
                        // The canvas becomes a square as high as the center pane less 8 pixels; a
                        // pane 808 pixels high gives an 800 x 800 canvas.
                        int max = m_CenterPanel.getHeight() - 8;
                        m_RendererPanel.setCanvasSize(new Dimension(max, max));
                        m_ShowRendButton.setSelected(true);
                    }
                }
            };

            // Renderer container on the right of the lower split; the renderer itself is added to
            // it only while this module is active.
            m_PanelR = createRendPanel(false);
            // Erzeuge ein Panel fuer unteren Bereich (Panoramic + 3D)
            m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelPS, m_PanelR);
            /*
             * Teile das Fenster auf -> panoramic/3D
             * 
             * Max/Min Size fuer rechte Seite
             */
            m_LowerPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
            // Zero minimum and maximum sizes on the right-hand side let the divider move all the
            // way to either edge.
            m_LowerPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));

            m_LowerPanel.setOneTouchExpandable(true);
            m_LowerPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            m_LowerPanel.setDividerLocation(0.5);
            m_LowerPanel.setDividerSize(m_DividerSize);

            m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel);
            // handling maximized renderer kann an oder abschalten

            m_LowerPanelListener = new PropertyChangeListener() {
                // The flags are cleared first and then set again only if the divider positions
                // still match a maximized layout.
                public void propertyChange(PropertyChangeEvent event) {
                    m_PanelPS.setButtonState(false);
                    m_RendererPanel.setIsMaximized(false);
                    m_IsMaximized = false;
                    // a divider within 50 pixels of the maximum snaps to the maximum
                    if(m_LowerPanel.getDividerLocation() > (m_MaxLowerLocation -50)) {
                        // A divider within 50 pixels of the maximum snaps onto it: with a maximum
                        // of 1000, a drop at 960 is moved to 1000 and the renderer toggle is
                        // deselected. The divider is set only when it is not already there.
                        if(m_LowerPanel.getDividerLocation() != m_MaxLowerLocation) {
                            m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
                        }
                        m_ShowRendButton.setSelected(false);
                        if (panoramicIsMaximized()) {
                            m_PanelPS.setButtonState(true);
                        }

                    } else {
                        // wenn noch nicht maximiert ?
                        if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation) {
                            m_ShowRendButton.setSelected(true);
                            m_RendererPanel.setVisible(true);
                        }
                        if (rendIsMaximized()) {
                            m_RendererPanel.setIsMaximized(true);
                            m_IsMaximized = true;
                        }
                    }
                }
            };

            m_CenterPanelListener = new PropertyChangeListener() {
                // The same recomputation for the vertical split. A center divider at its maximum
                // collapses the whole lower row, so the renderer toggle goes off.
                public void propertyChange(PropertyChangeEvent event) {
                    m_PanelPS.setButtonState(false);
                    m_RendererPanel.setIsMaximized(false);
                    m_IsMaximized = false;

                    if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation) {
                        m_ShowRendButton.setSelected(false);
                    } else {
                        if (m_LowerPanel.getDividerLocation() != m_MaxLowerLocation) {
                            m_ShowRendButton.setSelected(true);
                        }
                        if (panoramicIsMaximized()) {
                            m_PanelPS.setButtonState(true);
                        } else if (rendIsMaximized()) {
                            m_RendererPanel.setIsMaximized(true);
                            m_IsMaximized = true;
                        }
                    }
                }
            };

        } else {
            // Without a renderer the panoramic view takes the whole lower half and no divider
            // listeners are created.
            m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_PanelPS);
        }

        m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_CenterPanel.setOneTouchExpandable(true);
        // The proportional location is only a starting value; setSizes later places the dividers
        // from saved settings once the pane has a height.
        m_CenterPanel.setDividerLocation(0.5);
        m_CenterPanel.setDividerSize(m_DividerSize);

        // abstandspanels, Umgebung
        m_BufferPanelLeft = PanelFactory.createEmptyPanel(0);
        m_BufferPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_BufferPanelRight = PanelFactory.createEmptyPanel(0);
        m_BufferPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        add(m_BufferPanelLeft);
        add(m_CenterPanel);
        add(m_BufferPanelRight);

        // right control panel
        m_ControlPanel = PanelFactory.createEmptyPanel(1);
        // The control column is capped at 165 pixels wide; 9999 leaves its height effectively
        // unbounded.
        m_ControlPanel.setMaximumSize(new Dimension(165, 9999));

        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        Border inner = new RoundedBorder(10, 1.5f, new Color(90, 117, 188));
        Border outer = BorderFactory.createEmptyBorder(0, 4, 0, 3);
        m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
        m_ControlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        add(m_ControlPanel);
        // Each section contributes 36 pixels of closed height. That gives 180 with a renderer
        // (five sections) and 108 without (three), which PanelFiFo receives as its closed size.
        int closedSum = 0;

        // adjust panel
        m_AdjustPanel = createAdjustPanel();
        m_AdjustLabelPanel = getLabelPanel(ResImg3D.L_ADJUST, true);
        m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                // A section can always be closed, but it opens only when the cube holds data.
                if (m_AdjustPanel.isVisible()) {
                    m_PanelFiFo.close(0);
                } else if (m_VoxelCube.dataAvailable()) {
                    m_PanelFiFo.open(0);
                }
            }
        });

        // PanelFiFo slots are fixed by number: 0 adjust, 1 annotations, 2 panoramic, 3 renderer
        // controls, 4 overlay list. closeAllPanels, openDefaultPanels and the maximize code
        // address the sections by these numbers. The cast expects a JLabel at component index 3 of
        // the label panel.
        m_PanelFiFo.addElement(0, m_AdjustPanel, (JLabel) m_AdjustLabelPanel.getComponent(3));
        m_AdjustPanel.setVisible(false);

        m_ControlPanel.add(m_AdjustLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_AdjustPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));
        closedSum += 36;

        // annotation panel
        m_AnnotationPanel = createAnnotationPanel();
        m_AnnotationLabelPanel = getLabelPanel(ResImg.L_ANNOTATIONS, true);
        m_AnnotationLabelPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                if (m_AnnotationPanel.isVisible()) {
                    m_PanelFiFo.close(1);
                } else if (m_VoxelCube.dataAvailable()) {
                    m_PanelFiFo.open(1);
                }
            }
        });

        m_PanelFiFo.addElement(1, m_AnnotationPanel, (JLabel) m_AnnotationLabelPanel.getComponent(3));
        m_AnnotationPanel.setVisible(false);
        m_ControlPanel.add(m_AnnotationLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_AnnotationPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));
        closedSum += 36;

        m_PanoramaEditor = new PanoramaEditor(this, m_Controller, "PP");
        // add button names for events
        m_ButtonList.add(new String(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL).booleanValue()
                ? ResImg3D.L_CURVED_REF : ResImg3D.L_PANORAMIC));
        // The panoramic label is chosen from the medical property flag, the same way as for the
        // section label below, and it comes first; then the editor's own buttons.
        m_ButtonList.addAll(m_PanoramaEditor.getButtonList());
        m_Controller.addModeChangeListener(m_PanoramaEditor);
        // panoramic panel
        m_PanPanel = m_PanoramaEditor.getPanel();
        // add combo box before button panel
        m_RenderModeCombo = createRenderModeCombo();
        // The render mode combo goes in at index 0, ahead of the editor's buttons.
        m_PanPanel.add(m_RenderModeCombo, 0);
        m_PanPanel.setVisible(false);
        m_PanLabelPanel = getLabelPanel(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL).booleanValue()
                ? ResImg3D.L_CURVED_REF : ResImg3D.L_PANORAMIC, false);
        m_PanLabelPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                if (m_PanPanel.isVisible()) {
                    m_PanelFiFo.close(2);
                } else if (m_VoxelCube.dataAvailable()) {
                    m_PanelFiFo.open(2);
                }
            }
        });

        m_PanelFiFo.addElement(2, m_PanPanel, (JLabel) m_PanLabelPanel.getComponent(3));
        m_ControlPanel.add(m_PanLabelPanel);
        m_ControlPanel.add(m_PanPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));
        closedSum += 36;
        
        // 3D render panel if enabled
        if (m_RendererPanel != null) {
            m_RendLabelPanel = getLabelPanel(ResImg3D.L_3D, true);
            m_RendPanel = createRendCntlPanel(false);
            // The settings selection combo is placed first in the renderer section, followed by a
            // 2-pixel strut at index 1.
            m_RendSettingsSelectionCombo = createRendSettingsSelectionCombo();
            m_RendPanel.add(m_RendSettingsSelectionCombo, 0); // einfügen an 1. Stelle
            m_RendPanel.add(Box.createVerticalStrut(2),1);
            
            m_RendLabelPanel.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent me) {
                    if (m_RendPanel.isVisible()) {
                        m_PanelFiFo.close(3);
                    } else if (m_VoxelCube.dataAvailable()) {
                        m_PanelFiFo.open(3);
                    }
                }
            });

            m_PanelFiFo.addElement(3, m_RendPanel, (JLabel) m_RendLabelPanel.getComponent(3));
            m_ControlPanel.add(m_RendLabelPanel);
            m_ControlPanel.add(m_RendPanel);
            m_ControlPanel.add(Box.createVerticalStrut(10));
            closedSum += 36;
        }

        // overlay list
        if (m_RendererPanel != null) {
            m_OverlayList = new OverlayList(m_Controller, m_Img3DModule);
            m_OverlayLabelPanel = getLabelPanel(ResImg3D.L_3D_OVERLAYS, true);
            m_OverlayLabelPanel.addMouseListener(new MouseAdapter() {
                // This label keeps its own visibility flag, starting true. Each press flips it and
                // shows or hides the overlay list, without checking whether data is available.
                boolean isVisible = true;

                public void mousePressed(MouseEvent me) {
                    if (isVisible) {
                        m_PanelFiFo.close(4);
                        m_OverlayList.setVisible(false);
                    } else {
                        m_PanelFiFo.open(4);
                        m_OverlayList.setVisible(true);
                    }
                    isVisible = !isVisible;
                }
            });

            m_PanelFiFo.addElement(4, m_OverlayList, (JLabel) m_OverlayLabelPanel.getComponent(3));
            m_OverlayList.setVisible(true);

            m_ControlPanel.add(m_OverlayLabelPanel);
            m_ControlPanel.add(Box.createVerticalStrut(8));
            m_ControlPanel.add(m_OverlayList);
            m_ControlPanel.add(Box.createVerticalStrut(10));
            closedSum += 36;
        }

        // Must follow the last addElement so that the closed size counts every registered section.
        m_PanelFiFo.setClosedSize(closedSum);

        // slider listeners for contrast, brightness and sharpening
        m_WindowSliderChangeListener = new ChangeListener() {
            // The window value comes from the updated label and the level from the cube; the
            // lookup table is rebuilt from both, and the image controller is then told it changed.
            public void stateChanged(ChangeEvent e) {
                int window = updateWindowLabel();
                int level = m_VoxelCube.getLevelValue();
                m_VoxelCube.updateLookupTable(window, level);
                m_ImageController.lookupTableChanged();
            }
        };
        m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

        m_LevelSliderChangeListener = new ChangeListener() {
            // Same as the window listener, with the roles swapped: the level comes from the slider
            // and the window from the cube.
            public void stateChanged(ChangeEvent e) {
                int level = updateLevelLabel();
                int window = m_VoxelCube.getWindowValue();
                m_VoxelCube.updateLookupTable(window, level);
                m_ImageController.lookupTableChanged();
            }
        };
        m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

        m_SharpenSliderChangeListener = new ChangeListener() {
            // Sharpen does not touch the lookup table, but lookupTableChanged is still called so
            // the views redraw with the new setting.
            public void stateChanged(ChangeEvent e) {
                int sharpen = updateSharpenLabel();
                m_ImageController.setSharpen(sharpen);
                m_ImageController.lookupTableChanged();
            }
        };
        m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

        // The sliders run at 1/16 of the cube's values; image event 2 divides by 16 the same way,
        // so a cube window of 4096 shows as 256.
        setWindow(VoxelCube.DEFAULT_WINDOW / 16);
        setLevel(VoxelCube.DEFAULT_LEVEL / 16);
        setSharpen(VoxelCube.DEFAULT_SHARPEN);

        // Taken from the voxel cube UI's height at construction time; it is not updated here when
        // the window is resized.
        m_PanelFiFo.setMaxSize(m_Img3DModule.m_VoxelCubeUI.getHeight());

        // order of label buttons
        m_ButtonList.add(0, m_DrawArrowButton);
        // Inserted at the head in reverse order, so the list starts with the annotations label,
        // then the text button, then the arrow button.
        m_ButtonList.add(0, m_DrawTextButton);
        m_ButtonList.add(0, new String(ResImg.L_ANNOTATIONS));
        
    }

    /**
     * Closes slots 0 to 3; the overlay list in slot 4 keeps its state.
     */
    @Override
    public void closeAllPanels() {
        m_PanelFiFo.close(0);
        m_PanelFiFo.close(1);
        m_PanelFiFo.close(2);
        m_PanelFiFo.close(3);
    }

    /**
     * Opens slots 0 to 3, the same slots closeAllPanels closes; PanelFiFo receives slot 3 even
     * when no renderer section was added.
     */
    @Override
    public void openDefaultPanels() {
        m_PanelFiFo.open(0);
        m_PanelFiFo.open(1);
        m_PanelFiFo.open(2);
        m_PanelFiFo.open(3);
    }

    /**
     * Puts the workspace back to defaults with generation off, so the individual resets do not
     * each regenerate slices.
     */
    @Override
    public void resetView() {
        // Grids drop to a single panel, the orientation is reset and then announced with
        // cubeTurned, and the controller gets its default view.
        m_Controller.setGenerationState(false);
        m_PanelPS.setGridSize(1, 1);
        m_PanelAS.setGridSize(1, 1);
        m_PanelSS.setGridSize(1, 1);
        m_Orientation.resetView();
        m_Controller.setDefaultView();
        m_Orientation.cubeTurned();
        setDefaultLevels();
        m_ImageController.setDefaultRendValues();
        updateRendSliderValues();
        // The action listener stays attached here, so selecting index 2 also sets thickness 3 on
        // both controllers (0.480 mm at a pixel size of 0.16).
        m_ComboResample.setSelectedIndex(2);
        // The renderer is given the raw image again after its crop has been reset.
        if (m_RendererPanel != null) {
            m_RendererPanel.resetCropRawImage();
            CImage im = m_VoxelCube.getCImage();
            if (im != null) {
                m_RendererPanel.setImageToRenderer(m_VoxelCube.getCImage().getRawImage());
                im = null;
            }
            m_RendererPanel.updateImage();
            m_RendererPanel.updateViewOperations();
        }
        resetRendererSwitchButtons();
        updateRendButtonStates();
        // Generation resumes only if the image has finished initialising, and the workspace
        // returns to cube edit mode.
        m_Controller.setGenerationState(m_InitDone);
        m_EditCubeButton.setSelected(true);
        m_Controller.setCubeEditMode(true);
    }

    public void setViewFromExplorer(CrossCubeOrientation orient) {
        // Only the cross orientation for the Z direction is used: its three base vectors and its
        // center replace this orientation, and cubeTurned then notifies listeners.
        CrossCubeOrientation.CrossOrientation crossOrient = orient.getOrientation(CubeOrientation.DIR_Z);
        m_Orientation.setOrientation(crossOrient.getBaseVec(CubeOrientation.DIR_X), crossOrient
                .getBaseVec(CubeOrientation.DIR_Y), crossOrient.getBaseVec(CubeOrientation.DIR_Z), crossOrient
                .getCenter());
        m_Orientation.cubeTurned();
    }

    @Override
    public Model2D getCurrentModel2D() {
        return m_CurrentModel2D;
    }

    @Override
    public void deleteCurrentModel2D() {
        // Only models whose viewType() is true are tied to a view; that view is found by the
        // model's annotation number and deleted.
        if (m_CurrentModel2D != null && m_CurrentModel2D.viewType()) {

            CView3d view = m_Controller.getView(m_CurrentModel2D.getAnnotationNumber());
            deleteView(view);
        }
    }

    /**
     * set the generation state of the panels and image controller
     * 
     * @param state
     */
    public void setGenerationState(boolean state) {
        m_Controller.setGenerationState(state);
    }

    /**
     * set the view for this ui
     * 
     * @param cview the view to apply
     */
    public void setView(CView3d cview, boolean adjustGenerationState, boolean setsliders) {
        // A view without attributes is ignored entirely, and generation state is left unchanged.
        if (cview.getViewAttributes().size() == 0)
            return;

        View3d view = cview.getView3d();

        // stop the slice generation while the view is applied
        m_Controller.setGenerationState(false);

        // turn the cube
        m_Orientation.setView(cview);
        // The cube is turned before any slice numbers are set, so that the slice indices below
        // apply to the new orientation.
        m_Orientation.cubeTurned();

        // set level and window

        int type = Integer.valueOf(view.getViewType());
        // Don't set the gamma for annotations views
        if (type != 4) {
            // Annotation views (type 4) leave gamma, level, window and sharpen alone. A gamma of 0
            // or less is not applied to the cube, but it is still passed to updateLookupTable
            // below.
            double gamma = view.getViewGamma();
            if (gamma > 0)
                m_VoxelCube.setGammaValue(view.getViewGamma());
            int level = view.getViewLevel();
            int window = view.getViewWindow();

            // Sharpen defaults to 0 when the view has no such attribute, which matches
            // getViewAttributes leaving zero sharpen out.
            ViewAttrib viewAttr = cview.getViewAttribute(CView3d.SHARPEN, getUIKey());
            int sharpen = 0;

            if (viewAttr != null)
                sharpen = viewAttr.getIntValue();

            // Level and window are turned into a lower and upper bound: level 1000 with window 400
            // gives 800 to 1200. Negative values are only reported, and nothing is reported when
            // setsliders is false.
            if (setsliders && level >= 0 && window >= 0) {
                m_VoxelCube.updateLookupTable(level - window / 2, level + window / 2, gamma);
                m_ImageController.setSharpen(sharpen);
                m_ImageController.lookupTableChanged();
            } else if (setsliders) {
                System.out.println("VoxelCubeUI:setView:View has bad level and window values");
            }
        }

        // slice view
        try {
            // Names are colon-separated. For type 4 the second part is the group key, and its last
            // letter chooses the group to restore.
            String[] sp = view.getViewName().split(":");
            // Types 3, 1 and 7 restore every group. Any attribute missing here, apart from the
            // axial distance, throws a NullPointerException into the outer catch, which skips the
            // remaining steps, including the slice numbers.
            if (type == 3 || type == 1 || type == 7) {
                ViewAttrib viewAttrib = cview.getViewAttribute(CView3d.PANORAMIC_ID);
                m_Controller.setCurrentPanoramic(viewAttrib.getStringValue());

                viewAttrib = cview.getViewAttribute(CView3d.THICKNESS, "PP");
                m_Controller.adjustPanoramaThickness(viewAttrib.getDoubleValue(), false, "PP");
                viewAttrib = cview.getViewAttribute(CView3d.RANGE_MIN);
                // The Integer casts only box and unbox the int returned, so min and max are plain
                // ints.
                int min = ((Integer) viewAttrib.getIntValue()).intValue();
                viewAttrib = cview.getViewAttribute(CView3d.RANGE_MAX);
                int max = ((Integer) viewAttrib.getIntValue()).intValue();
                m_Controller.setDataRange(min, max);

                // distances and panel sizes
                viewAttrib = cview.getViewAttribute(CView3d.DISTANCE, "PA");
                if (viewAttrib != null) {
                    m_Controller.adjustAxialDistance(viewAttrib.getDoubleValue(), false);
                }
                viewAttrib = cview.getViewAttribute(CView3d.DISTANCE, "PS");
                m_Controller.adjustSagittalDistance(viewAttrib.getDoubleValue(), false);
                viewAttrib = cview.getViewAttribute(CView3d.DISTANCE, "PP");
                m_Controller.adjustPanoramaDistance(viewAttrib.getDoubleValue(), false);

                // thickness
                viewAttrib = cview.getViewAttribute(CView3d.THICKNESS, "PA");
                m_Controller.adjustAxialThickness(viewAttrib.getDoubleValue(), false, "PA");
                viewAttrib = cview.getViewAttribute(CView3d.THICKNESS, "PS");
                m_Controller.adjustSagittalThickness(viewAttrib.getDoubleValue(), false, "PS");
                
                // panel cnt
                viewAttrib = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, "PP");
                int panelCnt = ((Integer) viewAttrib.getIntValue()).intValue();
                viewAttrib = cview.getViewAttribute(CView3d.GRID_ROW_CNT, "PP");
                int rowCnt = ((Integer) viewAttrib.getIntValue()).intValue();
                // The first argument is the panel count divided by the row count, so 4 panels in 1
                // row give setGridSize(4, 1). A row count of 0 throws an ArithmeticException into
                // the outer catch.
                m_PanelPS.setGridSize(panelCnt / rowCnt, rowCnt);

                // Autoview Settings:
                viewAttrib = cview.getViewAttribute(CView3d.PAN_AUTOLEVELS, "PP");
                // Auto-adjust is always set, to off when the attribute is missing. Autofocus is
                // only ever switched on here, never off.
                m_Controller.setPanoramicAutoAdjust((viewAttrib != null && viewAttrib.getIntValue() != 0) ? true : false);
                viewAttrib = cview.getViewAttribute(CView3d.PAN_AUTOFOCUS, "PP");
                if (viewAttrib != null && ((Integer) viewAttrib.getIntValue()).intValue() == 1) {
                    m_Controller.setPanoramicAutofocusMode(true);
                }
                // separate attributes for axial and sagittal panels (may be null for older views)
                try {
                    // Axial and sagittal grids may be absent. A missing attribute falls back to
                    // distance 2.0 and a 1 x 1 grid for both groups, overwriting an axial grid
                    // that was already set.
                    viewAttrib = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, "PA");
                    panelCnt = ((Integer) viewAttrib.getIntValue()).intValue();
                    viewAttrib = cview.getViewAttribute(CView3d.GRID_ROW_CNT, "PA");
                    rowCnt = ((Integer) viewAttrib.getIntValue()).intValue();
                    m_PanelAS.setGridSize(panelCnt / rowCnt, rowCnt);
                    viewAttrib = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, "PS");
                    panelCnt = ((Integer) viewAttrib.getIntValue()).intValue();
                    viewAttrib = cview.getViewAttribute(CView3d.GRID_ROW_CNT, "PS");
                    rowCnt = ((Integer) viewAttrib.getIntValue()).intValue();
                    m_PanelSS.setGridSize(panelCnt / rowCnt, rowCnt);
                } catch (NullPointerException n) {
                    m_Controller.adjustDistance(2.0, false, "PA");
                    m_PanelAS.setGridSize(1, 1);
                    m_Controller.adjustDistance(2.0, false, "PS");
                    m_PanelSS.setGridSize(1, 1);
                }
                
                // renderer values
                ViewAttrib viewAttr = cview.getViewAttribute(CView3d.REND_BRIGHTNESS);

                // Renderer values are applied only for type 1 views, when a renderer exists and
                // the view stored a brightness.
                if (type == 1 && m_RendererPanel != null && viewAttr != null) {
                    int val = ((Integer) viewAttr.getIntValue()).intValue();
                    setBrightness(val, true);
                    viewAttr = cview.getViewAttribute(CView3d.REND_CONTRAST);
                    val = ((Integer) viewAttr.getIntValue()).intValue();
                    setContrast(val, true);
                    viewAttr = cview.getViewAttribute(CView3d.REND_THRESHOLD);
                    val = ((Integer) viewAttr.getIntValue()).intValue();
                    setThreshold(val, true);
                    viewAttr = cview.getViewAttribute(CView3d.REND_TRANSPARENCY);
                    val = ((Integer) viewAttr.getIntValue()).intValue();
                    setTransparency(val, true);
                    viewAttr = cview.getViewAttribute(CView3d.REND_MODE);
                    if(viewAttr != null ) {
                        val = ((Integer) viewAttr.getIntValue()).intValue();
                    } else {
                        // Views without a render mode attribute use mode 2.
                        val = 2;
                    }
                    m_ImageController.setRendMode(val);
                    
                    viewAttr = cview.getViewAttribute(CView3d.REND_ROTATION);
                    double dval = ((Double) viewAttr.getDoubleValue()).doubleValue();
                    m_ImageController.setRendRotation(dval);
                    viewAttr = cview.getViewAttribute(CView3d.REND_TILT);
                    dval = ((Double) viewAttr.getDoubleValue()).doubleValue();
                    m_ImageController.setRendTilt(dval);
                    viewAttr = cview.getViewAttribute(CView3d.REND_SCALE);
                    dval = ((Double) viewAttr.getDoubleValue()).doubleValue();
                    m_ImageController.setRendScale(dval);
                    viewAttr = cview.getViewAttribute(CView3d.REND_CUT);
                    dval = ((Double) viewAttr.getDoubleValue()).doubleValue();
                    m_ImageController.setRendCut(dval);

                    Vector3d translation = new Vector3d();
                    viewAttr = cview.getViewAttribute(CView3d.REND_TRANSLATION_X);
                    translation.x = ((Double) viewAttr.getDoubleValue()).doubleValue();
                    viewAttr = cview.getViewAttribute(CView3d.REND_TRANSLATION_Y);
                    translation.y = ((Double) viewAttr.getDoubleValue()).doubleValue();
                    viewAttr = cview.getViewAttribute(CView3d.REND_TRANSLATION_Z);
                    translation.z = ((Double) viewAttr.getDoubleValue()).doubleValue();

                    m_ImageController.setRendTranslation(translation);
                    if (m_RendererPanel != null) {
                        m_RendererPanel.updateImage();
                        m_RendererPanel.updateViewOperations();
                    }
                }
                // Per-panel options come last, after the grids, so that the panel ids they name
                // already exist.
                setViewSubAttributes(cview);
            } else if (type == 4) {
                // annotation view: only the settings of the annotated panel group
                String key = sp[1];
                // Annotation views restore only the group they belong to: "P" sets panoramic id,
                // thickness, data range, distance and grid; "A" and "S" set distance, thickness
                // and grid of their group.
                if (key.endsWith("P")) {
                    ViewAttrib viewAttrib = cview.getViewAttribute(CView3d.PANORAMIC_ID);
                    m_Controller.setCurrentPanoramic(viewAttrib.getStringValue());
                    viewAttrib = cview.getViewAttribute(CView3d.THICKNESS, "PP");
                    m_Controller.adjustPanoramaThickness(viewAttrib.getDoubleValue(), false, "PP");
                    viewAttrib = cview.getViewAttribute(CView3d.RANGE_MIN);
                    int min = viewAttrib.getIntValue();
                    viewAttrib = cview.getViewAttribute(CView3d.RANGE_MAX);
                    int max = viewAttrib.getIntValue();
                    m_Controller.setDataRange(min, max);
                    viewAttrib = cview.getViewAttribute(CView3d.DISTANCE, "PP");
                    m_Controller.adjustPanoramaDistance(viewAttrib.getDoubleValue(), false);
                    viewAttrib = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, "PP");
                    int panelCnt = viewAttrib.getIntValue();
                    viewAttrib = cview.getViewAttribute(CView3d.GRID_ROW_CNT, "PP");
                    int rowCnt = viewAttrib.getIntValue();
                    m_PanelPS.setGridSize(panelCnt / rowCnt, rowCnt);
                } else if (key.endsWith("A")) {
                    ViewAttrib viewAttrib = cview.getViewAttribute(CView3d.DISTANCE, "PA");
                    m_Controller.adjustAxialDistance(viewAttrib.getDoubleValue(), false);
                    viewAttrib = cview.getViewAttribute(CView3d.THICKNESS, "PA");
                    m_Controller.adjustAxialThickness(viewAttrib.getDoubleValue(), false, "PA");
                    viewAttrib = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, "PA");
                    int panelCnt = viewAttrib.getIntValue();
                    viewAttrib = cview.getViewAttribute(CView3d.GRID_ROW_CNT, "PA");
                    int rowCnt = viewAttrib.getIntValue();
                    m_PanelAS.setGridSize(panelCnt / rowCnt, rowCnt);
                } else if (key.endsWith("S")) {
                    ViewAttrib viewAttrib = cview.getViewAttribute(CView3d.DISTANCE, "PS");
                    m_Controller.adjustSagittalDistance(viewAttrib.getDoubleValue(), false);
                    viewAttrib = cview.getViewAttribute(CView3d.THICKNESS, "PS");
                    m_Controller.adjustSagittalThickness(viewAttrib.getDoubleValue(), false, "PS");
                    viewAttrib = cview.getViewAttribute(CView3d.GRID_PANEL_CNT, "PS");
                    int panelCnt = viewAttrib.getIntValue();
                    viewAttrib = cview.getViewAttribute(CView3d.GRID_ROW_CNT, "PS");
                    int rowCnt = viewAttrib.getIntValue();
                    m_PanelSS.setGridSize(panelCnt / rowCnt, rowCnt);
                }
            }

            // set the view slice numbers

            if (view.getSliceX() >= 0) {
                // A negative slice number means none was stored. The Y slice is applied as the
                // panoramic focus.
                m_Controller.setSagittalSlice(view.getSliceX(), false);
            }

            if (view.getSliceY() >= 0) {
                m_Controller.setPanoramicFocus(view.getSliceY(), false);
            }

            if (view.getSliceZ() >= 0) {
                m_Controller.setAxialSlice(view.getSliceZ(), false);
            }

        } catch (Exception e) {
            // Any failure is logged with the view's name and id; for annotation views the user is
            // also told the view is deprecated.
            System.out.println("VIEW " + view.getViewName() + " id " + view.getViewID());
            e.printStackTrace(System.out);
            if (type == 4) {
                JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_DEPRECATED_VIEW, ResImg.MSG_INPUT_ERROR,
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        // Generation is restored even after a failure, but only when the caller asks for it;
        // setStoredValues passes false and leaves this to setImageVisible.
        if (adjustGenerationState) {
            m_Controller.setGenerationState(m_InitDone);
        }
    }

    /**
     * set the view attributes of the sub attributes in this view
     * 
     * @param cview
     */
    private void setViewSubAttributes(CView3d cview) {
        // Turns the panoramic renderer sliders back to the global values, and clears every group's
        // per-panel options, so options from a previous view cannot remain.
        bPanoramicRenderSlidersOn = false;
        m_Controller.clearSliceImageOptions("PP");
        m_Controller.clearSliceImageOptions("PA");
        m_Controller.clearSliceImageOptions("PS");
        // The same option id list is used in getViewSubAttributes, so only ids written there can
        // come back here.
        int[] ViewAttrList = AbstractSlicePanel.SLICEVIEWOPTS;

        for (int attrId : ViewAttrList) {
            // find all of these view attributes
            ArrayList<ViewAttrib> viewAttrList = cview.getViewAttributeList(attrId);

            for (ViewAttrib att : viewAttrList) {
                String moduleKey = att.getModuleKey();
                double subVal = att.getDoubleValue();
                // Stored positions are panel ids plus 1000; position 1003 restores options for
                // panel 3.
                int subPos = att.getViewPosition() - 1000;
                // add these to the m_Controller via slice image opts
                m_Controller.setSliceImageOptions(subPos, attrId, subVal, moduleKey);
            }

        }

    }

    /**
     * get the sub view attributes of this module
     * 
     * @param viewId
     * @return
     */
    private LinkedList<ViewAttrib> getViewSubAttributes(int viewId) {
        // Collects per-panel values of the slice view options for the visible panels of each
        // group; setViewSubAttributes reads them back.
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        ViewAttrib viewAttr = null;
        int[] ViewAttrList = AbstractSlicePanel.SLICEVIEWOPTS;

        // The group order decides the order of attributes in the saved list, but not how they are
        // restored.
        String[] ModuleKeys = new String[] { "PP", "PS", "PA" };

        for (String moduleKey : ModuleKeys) {

            // Only visible panels are saved; panels hidden by a smaller grid lose their options.
            ArrayList<Integer> panelIds = new ArrayList<Integer>();
            if (moduleKey.equals("PP")) {
                panelIds = m_PanelPS.getVisiblePanelIds();
            } else if (moduleKey.equals("PA")) {
                panelIds = m_PanelAS.getVisiblePanelIds();
            } else if (moduleKey.equals("PS")) {
                panelIds = m_PanelSS.getVisiblePanelIds();
            }

            for (int attrId : ViewAttrList) {

                // get a reference to the base value
                Double globalVal = m_Controller.getSliceImageOptions(SliceViewOptionsGroup.COMMON_ID.intValue(), attrId,
                        moduleKey);

                // see if we have any values that aren't equal to the base value
                // (and assign these to specific view positions)

                for (int subPos : panelIds) {
                    // A panel with no value of its own for this option writes nothing.
                    Double subVal = m_Controller.getSliceImageOptions(subPos, attrId, moduleKey);

                    // Both values are rounded through m_DecimalFormat, so a difference smaller
                    // than its precision counts as equal.
                    if (subVal != null) {
                        // make any comparisons on rounded numbers
                        double subval = Double.valueOf(m_DecimalFormat.format(subVal));
                        // Double.MIN_VALUE only fills the comparison value when there is no common
                        // value, and in that case the null test below decides alone.
                        double globalval = Double.MIN_VALUE;

                        if (globalVal != null)
                            globalval = Double.valueOf(m_DecimalFormat.format(globalVal));

                        // the render mode option is always stored per panel when set
                        if (attrId == 53 && globalVal != null
                                && globalVal > Double.MIN_VALUE)
                            globalVal = null;

                        // A value is written when it differs from the group's common value, or
                        // when there is no common value. With common 1.0, a panel holding 1.0 is
                        // skipped and one holding 1.5 is written at position 1000 + panel id.
                        if ((globalVal == null) || (globalVal != null && subval != globalval)) {
                            viewAttr = createViewAttrib(viewId, attrId, moduleKey, subval, subPos + 1000);
                            attributes.add(viewAttr);
                        }
                    }
                }
            }
        }

        return attributes;
    }

    @Override
    public PanActionController getController() {
        return m_Controller;
    }

    /**
     * add an annotation listener
     * 
     * @param listener
     */
    public void addAnnotationListener(AnnotationChangeListener listener) {
        // A null listener is ignored.
        if (listener != null)
            m_Controller.addAnnotationChangeListener(listener);
    }

    /**
     * handle action mode change events
     */
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        // The base class handles the event first; the branches below add this workspace's own
        // layout changes.
        super.actionModeChangePerformed(event);
        int id = event.getID();
        event.on();
        // Event 32 marks cube edit mode as active and selects its button.
        if (id == 32) {
            m_PrevCubeEditMode = true;
            m_EditCubeButton.setSelected(m_PrevCubeEditMode);
        } else if (id == 40) {
            // Layout events apply only when the source controller carries this UI's key "P"; the
            // source is cast to ActionController without a check.
            ActionController ac = (ActionController) event.getSource();
            if (ac.getUIKey().equals(getUIKey())) {
                // The current divider positions are kept before they move, so that event 46 can
                // return to them. Event 40 collapses the upper row, and also the renderer when
                // there is one: the state panoramicIsMaximized tests for.
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_CenterPanel.setDividerLocation(m_MinCenterLocation);

                if (m_RendererPanel != null) {
                    m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                    m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
                    if (m_Img3DModule.m_NewRenderingEnabled) {
                        m_RendererPanel.setVisible(false);
                    }
                }
            }
        } else if (id == 39) {
            // Event 39 collapses the lower row and moves the upper divider to its maximum: the
            // state axialIsMaximized tests for.
            ActionController ac = (ActionController) event.getSource();
            if (ac.getUIKey().equals(getUIKey())) {
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
                m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
                m_UpperPanel.setDividerLocation(m_MaxUpperLocation);

                if (m_RendererPanel != null) {
                    m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                    m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
                    if (m_Img3DModule.m_NewRenderingEnabled) {
                        m_RendererPanel.setVisible(false);
                    }
                }
            }
        } else if (id == 37) {
            // Event 37 collapses the lower row and moves the upper divider to its minimum: the
            // state sagittalIsMaximized tests for.
            ActionController ac = (ActionController) event.getSource();
            if (ac.getUIKey().equals(getUIKey())) {
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
                m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
                m_UpperPanel.setDividerLocation(m_MinUpperLocation);

                if (m_RendererPanel != null) {
                    m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                    m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
                    if (m_Img3DModule.m_NewRenderingEnabled) {
                        m_RendererPanel.setVisible(false);
                    }

                }
            }

        } else if (id == 46) {
            ActionController ac = (ActionController) event.getSource();
            if (ac.getUIKey().equals(getUIKey())) {
                // Event 46 restores the layout. A saved position that is itself at an edge would
                // keep a pane collapsed, so it is replaced by half the pane size: a center pane
                // 800 high returns to 400.
                m_IsMaximized = false;
                m_PanelPS.setButtonState(false);
                if (m_PrevCenterLocation == m_MaxCenterLocation || m_PrevCenterLocation == m_MinCenterLocation) {
                    m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
                }
                if (m_PrevUpperLocation == m_MaxUpperLocation || m_PrevUpperLocation == m_MinUpperLocation) {
                    m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
                }

                // The upper fallback is also half of the center pane's width, since the upper
                // split divides horizontally.
                m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
                m_UpperPanel.setDividerLocation(m_PrevUpperLocation);

                // Renderpanel wieder anzeigen, falls vorhanden
                if (m_RendererPanel != null) {
                    m_RendererPanel.setVisible(true);
                    m_PanelFiFo.open(3);

                    // An edge value for the lower divider falls back to width / 1.4, so a width of
                    // 1400 places it at 1000.
                    if (m_PrevLowerLocation == m_MaxLowerLocation || m_PrevLowerLocation == m_MinLowerLocation) {
                        m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
                    }
                    m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
                }
            }
        } else if (id == 47) {
            // Event 47 stores the show/hide dialog's values in local setting 17, which
            // createButtonPanel reads back as its initial value.
            int val = m_ShowHideDlg.getValues();
            m_Img3DModule.setLocalSettingValue(17, val);
        }
    }

    /**
     * 
     * sliceChangePerformed
     * 
     * aktualisiert die Dicken-Auswahl und die Render-Einstellungen abhängig vom Ereignis
     */
    public void sliceChangePerformed(SliceChangeEvent event) {
        // Keeps the thickness combo and the renderer controls in step with slice changes coming
        // from the controller.
        int id = event.getID();

        // Events 8 and 7 report thickness changes. Only unregenerated changes from a
        // SliceControllerPan are mirrored into the combo.
        if (id == 8 || id == 7) {
            if (!event.getChangeState() && event.getSource() instanceof SliceControllerPan) {
                // Keine Aenderungen die regeneriert wurden!

                if (!event.getChangeState()) {
                    SliceControllerPan sc = (SliceControllerPan) event.getSource();

                    // The index is thickness / pixel size - 1, rounded to two digits: 0.48 mm at
                    // 0.16 mm gives 3.0 - 1 = 2.0, that is index 2.
                    int current = m_ComboResample.getSelectedIndex();
                    double axial = Double.valueOf(m_TwoDigitFormat.format(((sc.getAxialThickness(m_PanelAS
                            .getModuleKey()) / sc.getPixelSize()) - 1.0)));
                    double sagittal = Double.valueOf(m_TwoDigitFormat.format((sc.getSagittalThickness() / sc
                            .getPixelSize()) - 1.0));

                    // The combo can show only a common thickness. When axial and sagittal differ,
                    // the trailing blank item is selected.
                    if (axial == sagittal) {
                        if (current != axial) {
                            m_ComboResample.removeActionListener(m_ResamplingAction);
                            // An index past the last item is clamped to the last one, the blank
                            // entry. The listener is detached so the selection is not sent back as
                            // a thickness.
                            if ((m_ComboResample.getItemCount() - 1) < axial) {
                                m_ComboResample.setSelectedIndex((m_ComboResample.getItemCount() - 1));
                            } else {
                                m_ComboResample.setSelectedIndex((int) axial);
                            }
                            m_ComboResample.addActionListener(m_ResamplingAction);
                        }
                    } else {
                        m_ComboResample.removeActionListener(m_ResamplingAction);
                        m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount() - 1);
                        m_ComboResample.addActionListener(m_ResamplingAction);
                    }
                }
            }

        }
        /*
         * Updates der Combo-Boxen und Slider wenn das Panoramic sich geaendert
         * hat
         */
        if (id == 40 || id == 38
                || id == 42) {
            // Events 40, 38 and 42 refresh the render mode combo, the panel selection and the
            // slider values.
            updateRenderModeCombo();
            updateSelectedRendPanel();
            updateRendSliderValues();
        }
        else if (id == 20) {
            // Events 20 and 29 refresh only the two combos; the sliders keep their values.
            updateRenderModeCombo();
            updateSelectedRendPanel();
            }
        else if (id == 27) {
            // Event 27 first moves the selection back to the header entry, so the rebuilt list
            // does not keep an earlier panel choice.
            clearSelectedRendPanel();
            updateRenderModeCombo();
            updateSelectedRendPanel();
        }
        else if (id == 29) {
            updateRenderModeCombo();
            updateSelectedRendPanel();
        }

    }

    /**
     * handle the mode changed events
     */
    public void moduleChangePerformed(ModuleChangeEvent event) {

        // Handles module switching and the zoom and overlay toggles. on() is read once and used by
        // every branch.
        int id = event.getID();
        boolean on = event.on();
        // Event 1 toggles zoom mode. Event 2 toggles overlays, and switching them off also
        // deselects both drawing buttons.
        if (id == 1) {
            m_Controller.setZoomMode(on);
        } else if (id == 2) {
            m_Controller.showOverlay(on);
            if (!on) {
                m_DrawArrowButton.setSelected(false);
                m_DrawTextButton.setSelected(false);
            }
        } else if (id == 3) {
            // Event 3 means the active module changed. Editing stops, overlays follow the global
            // show/hide button, and the current 2D model is dropped before the new module takes
            // over.
            m_PanoramaEditor.conclude();
            m_Controller.setDefaultEditState();
            m_Controller.showOverlay(m_Img3DModule.getShowHideButton().isSelected());
            m_CurrentModel2D = null;
            String moduleKey = event.getModuleKey();

       // Renderpanel an oder abschalten
      if (m_RendereringEnabled) {

        // Becoming active attaches the shared renderer to this workspace. Generation is enabled
        // only when data exists, the one-time sizing runs on the first visit, and the renderer is
        // sized and synced.
        if (getUIKey().equals(moduleKey)) {
                  // The renderer component can only be in one parent at a time, so each module
                  // adds it when it becomes active and removes it when another takes over.
                  m_PanelR.add(m_RendererPanel);
                  m_RendererPanel.setGenerationState(getUIKey());
                  m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
                  m_RendLightDirButton.setSelected(m_RendererPanel.getLightDirection());
                  m_Selected = true;
                  m_Controller.setGenerationState(m_VoxelCube.dataAvailable());
                  m_Controller.moduleVisible();
                  // setSizes runs only on the first visit; after that the split positions stay as
                  // the user left them.
                  if (m_FirstVisit) {
                      setSizes();
                      m_FirstVisit = false;
                  }
                  resetRendererSize();
                  updateRendButtonStates();
                  updateRendSliderValues();
                  onShowAll();
                  setFocusThresholdSlider();

                  if (m_OverlayListInitDone) {
                      if (m_Img3DModule.getOverlayListElementValues() != null) {
                          updateOverlayListElementValues(m_Img3DModule.getOverlayListElementValues());
                      }
                  }
                  // The scan lock is restored from local setting 505, which defaults to locked
                  // (1); the lock button writes the same setting.
                  CLocalSettings l = m_Img3DModule.m_CLocalSettings;
                  int locked = l.getIntVal(505, 1);
                  m_LockIOSButton.setSelected(locked == 1);
                  m_Controller.lockIOScan(locked == 1);
              } else {
                  // Losing focus stops generation and takes the renderer and its maximize controls
                  // away from this workspace.
                  m_Selected = false;
                  m_Controller.setGenerationState(false);
                  m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
                  m_PanelR.remove(m_RendererPanel);
                  // For modules "E" and "T" all three slice planes are hidden in the renderer and
                  // it is updated; for any other module only the sagittal plane is hidden.
                  if(moduleKey.equals("E") || moduleKey.equals("T")) {
                      m_RendererPanel.setShowSagittal(false);
                      m_RendererPanel.setShowPanoramic(false);
                      m_RendererPanel.setShowAxial(false);
                      m_RendererPanel.doUpdate();
                  }
                  else {
					  m_RendererPanel.setShowSagittal(false);
				  }
              }
            } else {
                // Without a renderer, generation simply follows whether this module is the active
                // one.
                if (getUIKey().equals(moduleKey)) {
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

    /**
     * Reacts to changes of the loaded image by the event's id; ids with no branch here are
     * ignored.
     */
    public void imageChangePerformed(ImageChangeEvent event) {

        int id = event.getID();

        // Event 1 drops the current 2D model and rebuilds the annotation view map.
        if (id == 1) {

            setCurrentModel2D(null);
            updateViews();
        } else if (id == 4) {
            // Event 4 saves the current state as a type 3 view named ":P". Renderer values are
            // left out, the orientation's own attributes are appended, and the view is stored
            // under type 3, which setStoredValues looks for.
            CView3d view = m_Orientation.getView(this);
            view.setViewName(":" + "P");
            view.setViewType(3);
            LinkedList<ViewAttrib> attributes = getViewAttributes(view.getViewID(), false);
            LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
            if (crossAttribs != null)
                attributes.addAll(crossAttribs);
            view.setViewAttributes(attributes);
            m_ImageController.addVoxelCubeView(view, 3);

            // Divider locations go to local settings 20, 21 and 22, which setSizes reads.
            // JSplitPane reports -1 for a location that was never set, and such a value is not
            // stored.
            int location = m_CenterPanel.getDividerLocation();
            if (location > -1) {
                m_Img3DModule.setLocalSettingValue(20, location);
            }
            location = m_UpperPanel.getDividerLocation();
            if (location > -1) {
                m_Img3DModule.setLocalSettingValue(21, location);
            }
            if (m_LowerPanel != null) {
                location = m_LowerPanel.getDividerLocation();
                if (location > -1) {
                    m_Img3DModule.setLocalSettingValue(22, location);
                }
            }
        } else if (id == 3) {
            // Event 3 clears the controller's data and collapses the control sections 0 to 3.
            m_Controller.clearData();
            closeAllPanels();
        } else if (id == 2) {

            if (m_RendererPanel != null) {
                updateRendButtonStates();
                // Event 2 (a new image) fills the overlay list only once, and only when an image
                // is present; later images keep the existing list.
                if (!m_OverlayListInitDone && m_VoxelCube.getCImage() != null) {
                    clearOverlayList();
                    initOverlayList();
                    m_OverlayListInitDone = true;
                }
            }

            // Slider values are cube values divided by 16, matching createGUI.
            int window = m_VoxelCube.getWindowValue() / 16;
            int level = m_VoxelCube.getLevelValue() / 16;
            setWindow(window);
            setLevel(level);
            setSharpen(m_ImageController.getSharpen());
            setImageVisible();
        } else if (id == 8) {
            // Event 8 marks initialisation as finished; later resets and views restore generation
            // state from this flag.
            m_InitDone = true;
            m_ShowHideDlg.setValues();
        } else if (id == 5) {
            // Event 5 clears the cursors, so this panel and the three views inherit their parent's
            // cursor again.
            resetCursor();
        } else if (id == 6) {
            // Event 6 means levels changed elsewhere. Panoramic auto-adjust is turned off so that
            // it does not override them, then the sliders are synced and the controller is
            // notified.
            int window = m_VoxelCube.getWindowValue() / 16;
            int level = m_VoxelCube.getLevelValue() / 16;
            if (m_Controller.getPanoramicAutoAdjust()) {
                m_Controller.setPanoramicAutoAdjust(false);
            }
            setWindow(window);
            setLevel(level);
            setSharpen(m_ImageController.getSharpen());
            m_Controller.lookupTableChanged();
        }

        else if (id == 7) {
            // Event 7 carries a thickness from the image controller. Index = thickness - 1, and it
            // is applied only if it differs from the current selection and is not the blank last
            // item.
            int index = m_ImageController.getThickness() - 1;
            int comboIndex = m_ComboResample.getSelectedIndex();
            if (index != comboIndex && index != (m_ComboResample.getItemCount() - 1)) {
                m_ComboResample.removeActionListener(m_ResamplingAction);
                m_ComboResample.setSelectedIndex(index);
                m_ComboResample.addActionListener(m_ResamplingAction);
                m_Controller.setThickness(index + 1);
            }
        }
    }

    private void resetRendererSize() {
        // Sizes the renderer canvas for the current layout.
        if (m_IsMaximized) {
            int max = m_CenterPanel.getHeight() - 8;
            m_RendererPanel.setCanvasSize(new Dimension(max, max));
            m_RendererPanel.setIsMaximized(true);
        } else {
            // Outside maximize mode the canvas fills the lower right cell less a 30-pixel margin:
            // width 1400 with lower divider 1000 gives 370, and height 800 with center divider 320
            // gives 450.
            int w = (m_CenterPanel.getWidth() - m_PrevLowerLocation) - 30;
            int h = (m_CenterPanel.getHeight() - m_PrevCenterLocation) - 30;
            m_RendererPanel.setCanvasSize(new Dimension(w, h));
            m_RendererPanel.setVisible(true);
            m_RendererPanel.setIsMaximized(false);
        }
    }

    private void restore() {
        // A negative saved center location means nothing was saved yet, so defaults are used:
        // height / 2.5, width / 2 and width / 1.4.
        if (m_PrevCenterLocation < 0) {
            m_PrevCenterLocation = (int) (m_CenterPanel.getHeight() / 2.5);
            m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
            m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
        }
        m_IsMaximized = false;
        // The canvas is kept square at the smaller cell side: 1400 x 800 with saved dividers 320
        // and 1000 gives 370 wide and 450 high, so 370 x 370.
        int min = (m_CenterPanel.getWidth() - m_PrevLowerLocation) - 30;
        int h = (m_CenterPanel.getHeight() - m_PrevCenterLocation) - 30;
        if (min > h)
            min = h;
        m_RendererPanel.setCanvasSize(new Dimension(min, min));
        m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
        m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
        m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
        m_RendererPanel.setIsMaximized(false);
    }

    /**
     * set the sizes of the ui panels
     */
    public void setSizes() {

        // Places the three dividers from saved local settings, with proportional defaults, and
        // registers the resize and divider listeners.
        int height = m_CenterPanel.getHeight();
        int width = m_CenterPanel.getWidth();

        // Does nothing until the pane has been laid out with a real height.
        if (height > 0) {

            // These defaults are the fallback positions that setLastDividerLocation and restore
            // use.
            if (m_PrevCenterLocation < 0) {
                m_PrevCenterLocation = (int) (height / 2.5);
                m_PrevUpperLocation = width / 2;
                m_PrevLowerLocation = (int) (width / 1.4);
            }

            CLocalSettings l = m_Img3DModule.m_CLocalSettings;

            // The base class sets the edge locations first; the maximized checks below compare
            // against them.
            setDividerLocations();
            int upper = l.getIntVal(21, width / 2);
            m_UpperPanel.setDividerLocation(upper);
            m_UpperPanel.setLastDividerLocation(m_PrevUpperLocation);

            l = m_Img3DModule.m_CLocalSettings;
            // Setting 20 defaults to height / 2.5, so 320 for a pane 800 high.
            int center = l.getIntVal(20, ((int) (height / 2.5)));

            // A saved center at its maximum means the lower row, and so the renderer, is hidden;
            // the toggle is deselected to match.
            if (center == m_MaxCenterLocation) {
                m_ShowRendButton.setSelected(false);
            }
            m_CenterPanel.setDividerLocation(center);
            m_CenterPanel.setLastDividerLocation(m_PrevCenterLocation);
            // A new ResizeAdapter is added on each call.
            m_CenterPanel.addComponentListener(new ResizeAdapter());

            if (m_RendererPanel != null) {
                l = m_Img3DModule.m_CLocalSettings;
                // Setting 22 defaults to width / 1.4; a lower divider saved at its maximum hides
                // the renderer.
                int lower = l.getIntVal(22, (int) (width / 1.4));
                if (lower == m_MaxLowerLocation) {
                    m_ShowRendButton.setSelected(false);
                }
                m_LowerPanel.setDividerLocation(lower);
                m_LowerPanel.setLastDividerLocation(m_PrevLowerLocation);
                // The listeners are attached only after the saved positions are applied, then the
                // maximize state is taken from the resulting layout.
                m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);

                if (panoramicIsMaximized()) {
                    m_PanelPS.setButtonState(true);
                } else if (rendIsMaximized()) {
                    // renderer maximized
                    m_IsMaximized = true;
                    m_RendererPanel.setIsMaximized(true);
                    m_ShowRendButton.setSelected(true);
                }
                m_CenterPanel.addPropertyChangeListener(m_CenterPanelListener);
            } else {
                // Without a renderer, a center divider at its minimum means the panoramic row
                // fills the pane.
                if (center == m_MinCenterLocation) {
                    m_PanelPS.setButtonState(true);
                }
            }
            // revalidate is requested only before initialisation completes.
            if (!m_InitDone) {
                revalidate();
            }
        }
    }

    private void resetCursor() {
        setCursor(null);
        m_PanelSS.setCursor(null);
        m_PanelPS.setCursor(null);
        m_PanelAS.setCursor(null);
    }

    /**
     * set stored values for this image
     */
    public void setStoredValues() {

        // Applies the first stored type 3 view, the kind image event 4 saves, without touching
        // generation state or sliders.
        LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube, true);

        if (views != null) {

            for (CView3d view : views) {
                if (view.getViewType() == 3) {
                    setView(view, false, false);
                    break;
                }
            }
        }
    }

    /**
     * get the current image
     */
    public CImage getCurrentImage() {
        return m_VoxelCube.getCImage();
    }

    /**
     * set image visible
     */
    protected void setImageVisible() {

        // Prepares a newly loaded volume. Generation stays off through all the setup steps and is
        // turned on once at the end.
        if (m_VoxelCube.dataAvailable()) {
            // stop the slice generation while the image is set up
            m_Controller.setGenerationState(false);
            // The pixel size is used only when positive. The thickness items are rebuilt only when
            // it differs exactly from the previous one; otherwise only the selection moves to
            // thickness - 1.
            double pixelSize = m_VoxelCube.getCImage().getPixelSize_mm();

            if (pixelSize > 0) {

                int index = m_ImageController.getThickness() - 1;
                if (pixelSize != m_PixelSize) {
                    m_PixelSize = pixelSize;
                    setResamplingValues(index, true);
                } else {
                    setResamplingValues(index, false);
                }
            }
            // Layout runs before the stored view is applied, so divider positions are in place.
            setSizes();

            // a new volume starts centred, as in the explorer, unless a stored view turns it
            m_Orientation.resetView();
            m_Controller.resetData();
            // The orientation is reset and the controller data cleared before the stored view, so
            // a view that is missing or fails to apply leaves a centered volume.
            setStoredValues();

            updateViews();
            // open the default panels
            openDefaultPanels();
            // Generation starts only if initialisation is done and this module is the active one.
            m_Controller.setGenerationState(m_InitDone && m_Selected);
        }
    }

    /**
     * set default edit state
     */
    public void setDefaultEditState() {
        m_Controller.setDefaultEditState();
    }

    /**
     * update the views stored in the image
     */
    public void updateViews() {
        // Requires a loaded image. The view list is given to the controller, along with a map from
        // annotation views to their annotations.
        LinkedList<CAnnotation> annos = m_VoxelCube.getCImage().getCAnnotations();
        Hashtable<CView3d, CAnnotation> annotations = new Hashtable<CView3d, CAnnotation>();
        LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube, true);
        CAnnotation numbered;

        m_Controller.setViews(views);
        for (CView3d view : views) {
            if (view.getViewType() == 4 && annos != null) {

                String[] sp = view.getViewName().split(":");

                // Annotation view names have at least three colon-separated parts: number, group
                // key and text.
                if (sp.length > 2) {
                    String moduleKey = sp[1];
                    if (moduleKey.equals("PA") || moduleKey.equals("PS") || moduleKey.equals("PP")) {
                        // The first part is parsed as the annotation number. A view whose
                        // annotation cannot be found, or has status 3, is only reported and is
                        // left out of the map.
                        int annoNum = Integer.parseInt(sp[0]);
                        numbered = null;

                        for (CAnnotation anno : annos) {
                            if (anno.getAnnotationNumber() == annoNum && anno.getStatus() != 3) {
                                numbered = anno;
                                break;
                            }
                        }

                        if (numbered != null) {
                            annotations.put(view, numbered);
                        } else {
                            System.out.println("VoxelCubeUI:setCImage:annotation number not found:" + annoNum);
                        }
                    }
                } else {
                    System.out.println("VoxelCubeUI:setCImage:malformed annotation view name:" + view.getViewName());
                }
            }
        }
        m_Controller.setAnnotations(annotations);
    }

    /**
     * set the resampling values selected by the user
     * 
     * @param index the index to select
     * @param updateItems rebuild the combo items from the pixel size
     */
    private void setResamplingValues(int index, boolean updateItems) {

        // Rebuilds and/or reselects the thickness combo with its listener detached, so no
        // thickness is pushed to the controllers.
        try {
            // Removing a listener that is not registered, or is null as on the first call from
            // createAdjustPanel, does nothing in Swing.
            m_ComboResample.removeActionListener(m_ResamplingAction);
            if (updateItems) {
                m_ComboResample.removeAllItems();
                double depth = 0.0;
                int w = 1;
                // Items are multiples of the pixel size until the depth reaches 5.0 mm or there
                // are 40 items. A pixel size of 0.16 gives 0.160 to 5.120 mm (32 items), and 0.1
                // stops at 40 items (4.000 mm).
                for (int n = 1; depth < 5.0; n++) {
                    depth = (m_PixelSize * n);
                    m_ComboResample.addItem(String.format("%.3f mm ", depth));
                    if (++w > 40)
                        break;
                }
                // The blank last item is the "no common thickness" entry that sliceChangePerformed
                // and image event 7 rely on.
                m_ComboResample.addItem("");
            }

            // A negative index selects the third item (thickness 3).
            if (index < 0) {
                m_ComboResample.setSelectedIndex(2);
            } else {
                m_ComboResample.setSelectedIndex(index);
            }

            // The row count exceeds the item count, so the whole list shows without scrolling.
            m_ComboResample.setMaximumRowCount(m_ComboResample.getItemCount() + 1);
            m_ComboResample.addActionListener(m_ResamplingAction);
        } catch (Exception e) {
            // An index outside the list makes setSelectedIndex throw; the listener is still
            // attached again before the trace is printed.
            m_ComboResample.addActionListener(m_ResamplingAction);
            try {
                throw new Exception();
            } catch (Exception ex) {
                e.printStackTrace(System.out);
            }
        }
    }

    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);
    }

    /**
     * get the slice panel for the direction
     * 
     * @param dir
     * @return
     */
    public SlicePanel getPanel(Object dir) {
        // not applicable: the panoramic views hold no SlicePanel
        return null;
    }

    /**
     * get a slice number
     * 
     * @param dir
     * @return
     */
    public int getSlice(Object dir) {
        // Directions are compared by identity: X maps to the sagittal group, Y to the panoramic
        // group and Z to the axial group. Anything else throws IllegalArgumentException.
        if (dir == CubeOrientation.DIR_X) {
            return m_PanelSS.getSlice();
        }

        else if (dir == CubeOrientation.DIR_Y) {
            return m_PanelPS.getSlice();
        } else if (dir == CubeOrientation.DIR_Z) {
            return m_PanelAS.getSlice();
        }

        throw new IllegalArgumentException();
    }

    @Override
    public int getHelpCode() {

        return 550;
    }

    /**
     * key pressed event
     */
    public void keyPressed(int keyCode) {
        // Keys are passed on as mode change events, 74 for press and 75 for release, with the key
        // code as the value.
        m_Controller.fireModeChangeEvent(74, keyCode);
    }

    /**
     * key released event
     */
    public void keyReleased(int keyCode) {
        m_Controller.fireModeChangeEvent(75, keyCode);
    }

    /**
     * a list of button labels
     */
    LinkedList<Object> m_ButtonList = new LinkedList<Object>();

    /**
     * LinkedList of button Objects
     * 
     * @return
     */
    public LinkedList getButtonList() {
        // The list holds String section labels as well as button objects, in display order.
        return m_ButtonList;
    }

    /**
     * creates the button panel
     */
    private void createButtonPanel() {

        // Creates the adjust section's buttons in a fixed order: data range, settings dialog,
        // renderer toggle, cube edit and, with a renderer, scan lock.
        Action action = null;
        AbstractButton button = null;
        // The first two buttons are created as mode buttons; isModeButton is cleared before the
        // renderer toggle.
        boolean isModeButton = true;
        boolean toggleButton = true;

        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

        // draw the data range of the volume cube

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onCubeDividerDialog(e);
            }
        };

        // The medical property flag selects a second icon set; the action and label stay the same.
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
            button = createButton(action, ResImg3D.loadIcon("i_define_cube_range2.png"), ResImg3D
                    .loadIcon("i_define_cube_range2_s.png"), ResImg3D.loadIcon("i_define_cube_range2_h.png"),
                    ResImg3D.L_DATA_RANGE, isModeButton, toggleButton);
        } else {
            button = createButton(action, ResImg3D.loadIcon("i_define_cube_range.png"), ResImg3D
                    .loadIcon("i_define_cube_range_s.png"), ResImg3D.loadIcon("i_define_cube_range_h.png"),
                    ResImg3D.L_DATA_RANGE, isModeButton, toggleButton);
        }

        buttonList.add(button);

        // The data range dialog is created once here and reused by onCubeDividerDialog.
        m_CubeDividerDlg = new CubeDividerDlg(m_DialogOwner, m_Controller);
        // show/hide edit dialog

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onCursorEditDialog(e);
            }
        };

        button = createButton(action, ResImg3D.loadIcon("i_orient_line_dlg.png"), ResImg3D
                .loadIcon("i_orient_line_dlg_s.png"), ResImg3D.loadIcon("i_orient_line_dlg_h.png"),
                ResImg3D.L_SHOW_SETTINGS, isModeButton, toggleButton);
        buttonList.add(button);

        // The dialog takes its initial value from local setting 17 (default 1599) and keeps a
        // reference to the button that opens it.
        m_ShowHideDlg = new ShowHideSettingPanDlg(m_DialogOwner, m_Controller, m_Img3DModule.m_CLocalSettings
                .getIntVal(17, 1599), true, button);

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onShowRenderer(((AbstractButton) e.getSource()).isSelected());
            }
        };

        isModeButton = false;

        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
            button = createButton(action, ResImg3D.loadIcon("i_3D_view2.png"), ResImg3D
                    .loadIcon("i_3D_view2_s.png"), ResImg3D.loadIcon("i_3D_view2_h.png"),
                    ResImg3D.L_SHOW_HIDE_RENDERER, isModeButton, toggleButton);
        } else {
            button = createButton(action, ResImg3D.loadIcon("i_3D_view.png"), ResImg3D
                    .loadIcon("i_3D_view_s.png"), ResImg3D.loadIcon("i_3D_view_h.png"),
                    ResImg3D.L_SHOW_HIDE_RENDERER, isModeButton, toggleButton);
        }

        // The renderer toggle always exists and starts selected, because the divider listeners and
        // setSizes use it. It is shown only when rendering is enabled.
        button.setSelected(true);
        if (m_RendereringEnabled)
            buttonList.add(button);
        m_ShowRendButton = (JToggleButton) button;

        // action for cube editing
        final String msg = ResImg3D.TIP_MOVE_ROTATE_VOLUME;

        // Cube editing belongs to the exclusive buttons; selecting it deselects the others in that
        // group.
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                m_Controller.setCubeEditMode(((AbstractButton) e.getSource()).isSelected());
                unselectOtherExclusiveButtons(m_EditCubeButton);
            }
        };

        isModeButton = false;
        final AbstractButton view = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_edit_cube_pos.png"), ResImg3D
                .loadIcon("i_edit_cube_pos_s.png"), ResImg3D.loadIcon("i_edit_cube_pos_h.png"), msg, isModeButton,
                toggleButton);

        view.setSelected(true);
        buttonList.add(view);
        m_EditCubeButton = (JToggleButton) view;
        m_ExclusiveButtons.add(m_EditCubeButton);

        if (m_RendererPanel != null) {
            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    JToggleButton button = (JToggleButton) e.getSource();
                    m_Controller.lockIOScan(button.isSelected());
                    // The lock state is saved to local setting 505, which moduleChangePerformed
                    // reads when the module becomes active.
                    m_Img3DModule.setLocalSettingValue(505,
                            (m_LockIOSButton.isSelected() ? 1 : 0));

                }
            };

            m_LockIOSButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_lock_ioscan.png"), ResImg3D
                    .loadIcon("i_lock_ioscan_s.png"), ResImg3D.loadIcon("i_lock_ioscan_h.png"),
                    ResImg3D.L_LOCK_IOSCAN, isModeButton, toggleButton);
            // Scan lock starts on, matching the setting's default of 1.
            m_LockIOSButton.setSelected(true);
            buttonList.add(m_LockIOSButton);
        }

        int buttonsPerRow = 4;
        UITools.addButtonsToPanel(m_ButtonPanel, buttonList, buttonsPerRow);
        m_ButtonPanel.setOpaque(false);

        // add button names for events
        m_ButtonList.add(new String(ResImg3D.L_ADJUST));
        // The section label comes before the buttons, so the button list follows the visual order
        // of the section.
        m_ButtonList.addAll(buttonList);
    }

    /**
     * create the adjust panel
     * 
     * @return
     */
    private JPanel createAdjustPanel() {
        // Builds the adjust section: thickness combo, the three sliders and the button panel.
        JPanel adjustPanel = PanelFactory.createEmptyPanel(1);
        adjustPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        adjustPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        // create panels for sliders and a combo box
        m_ComboResample = new JComboBox();
        // Called before m_ResamplingAction exists, so selecting index 3 (0.640 mm at 0.16) sends
        // no thickness to the controllers.
        setResamplingValues(3, true);
        JPanel rsPanel = PanelFactory.createComboBoxPanel(ResImg3D.L_THICKNESS, m_ComboResample);
        rsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        rsPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        adjustPanel.add(rsPanel);
        adjustPanel.add(Box.createRigidArea(new Dimension(0, 8)));

        // Index i sends thickness i + 1 to both controllers. The blank last item is ignored, so
        // choosing it changes nothing.
        m_ResamplingAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                int index = m_ComboResample.getSelectedIndex();
                if (index != (m_ComboResample.getItemCount() - 1)) {
                    m_ImageController.setThickness(index + 1);
                    m_Controller.setThickness(index + 1);
                }
            }
        };

        m_ComboResample.addActionListener(m_ResamplingAction);

        JPanel wpanel = createSliderPanel("d_contrast.png", m_WindowSlider, m_WindowLabel);
        JPanel lpanel = createSliderPanel("d_brightness.png", m_LevelSlider, m_LevelLabel);
        JPanel spanel = createSliderPanel("d_transparency.png", m_SharpenSlider, m_SharpenLabel);

        // Window and level sliders are inverted; sharpen is not.
        m_WindowSlider.setInverted(true);
        m_LevelSlider.setInverted(true);
        m_WindowLabel.setFont(VoxelCubeUI.m_SmallFont);
        m_LevelLabel.setFont(VoxelCubeUI.m_SmallFont);
        m_SharpenLabel.setFont(VoxelCubeUI.m_SmallFont);

        JPanel panel = PanelFactory.createEmptyPanel(0);
        panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        panel.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(wpanel);
        panel.add(Box.createRigidArea(new Dimension(2, 0)));
        panel.add(lpanel);
        panel.add(Box.createRigidArea(new Dimension(2, 0)));
        panel.add(spanel);
        adjustPanel.add(panel);
        adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));

        // button panel
        createButtonPanel();
        // The button panel is built by createButtonPanel in the same call, so the dialogs and
        // toggles exist once this section is shown.
        adjustPanel.add(m_ButtonPanel);
        m_ButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        return adjustPanel;
    }

    /**
     * handle show axial slices action
     */
    protected void onShowAxial() {
        // The combined XYZ button is selected only while all three plane buttons are selected.
        m_RendererPanel.setShowAxial(m_ButtonZPlane.isSelected());
        m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected()
                && m_ButtonZPlane.isSelected());
    }

    /**
     * handle show coronal slices action
     */
    protected void onShowCoronal() {
        // The Y plane button controls the panoramic plane in the renderer.
        m_RendererPanel.setShowPanoramic(m_ButtonYPlane.isSelected());
        m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected()
                && m_ButtonZPlane.isSelected());
    }

    /**
     * handle show sagittal slices action
     */
    protected void onShowSagittal() {
        m_RendererPanel.setShowSagittal(m_ButtonXPlane.isSelected());
        m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected()
                && m_ButtonZPlane.isSelected());
    }

    protected void onShowAll() {
        // Pushes all three plane selections in one update; used when the module becomes active.
        m_RendererPanel.setShowSagittal(m_ButtonXPlane.isSelected());
        m_RendererPanel.setShowPanoramic(m_ButtonYPlane.isSelected());
        m_RendererPanel.setShowAxial(m_ButtonZPlane.isSelected());
        m_RendererPanel.doUpdate();
    }

    @Override
    public void onAdjustLevels() {

        // Only one levels dialog at a time: a dialog that is still open blocks a new one.
        if (Levels3dDlg.instance != null) {
            return;
        }
        Levels3dDlg dlg = new Levels3dDlg(m_DialogOwner, m_VoxelCube, this, false);
        dlg.setVisible(true);

    }

    /**
     * show data range dialog
     * 
     * @param e
     */
    private void onCubeDividerDialog(final ActionEvent e) {
        // This runs off the event thread, so it can poll until panoramic regeneration finishes
        // before taking the image; the dialog itself is shown on the event thread. On an
        // exception the attempt is logged and given up.
        Thread regenThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {

                        // Polls every 50 ms until the panoramic view has finished regenerating, so
                        // the dialog receives a complete image.
                        while (m_PanelPS.regenInProgress()) {
                            Thread.sleep(50);
                        }
                        // invokeAndWait keeps the worker thread waiting until the Swing part has
                        // shown the dialog and reset the button.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                        JToggleButton b = (JToggleButton) e.getSource();
                        // pass the panoramic image and the current data range to the dialog
                        m_CubeDividerDlg.setImage(m_PanelPS.getFullSizeFastImage(), null, m_VoxelCube.getSizeZ(),
                                m_Controller.getDataRangeMin(), m_Controller.getDataRangeMax());
                        LoginDialog.centerOnComponent(PanoramicUI.this, m_CubeDividerDlg);
                        m_CubeDividerDlg.setVisible(true);

                        // The toggle button is deselected afterwards whatever the dialog returns.
                        if (m_CubeDividerDlg.getReturnValue() == 0) {
                            b.setSelected(false);
                        } else {
                            b.setSelected(false);
                        }
                            }
                        });
                        break;
                    } catch (Exception e1) {
                        e1.printStackTrace(System.out);
                        break;
                    }
                }
            }
        });
        // The worker runs one priority step below the caller, but never below 1.
        int p = Thread.currentThread().getPriority() - 1;
        regenThread.setPriority(p > 1 ? p : 1);
        regenThread.start();
    }

    /**
     * Handle show cursor edit dialog action
     * 
     * @param e
     */
    private void onCursorEditDialog(ActionEvent e) {
        JToggleButton b = (JToggleButton) e.getSource();
        LoginDialog.centerOnComponent(PanoramicUI.this, m_ShowHideDlg);
        // The dialog follows the button: selected shows it, deselected hides it.
        m_ShowHideDlg.setVisible(b.isSelected());
    }

    boolean cycle = false;

    /**
     * set the slice panel view menu
     * 
     * @param views
     * @param viewmenu
     * @param deleteMenu
     */
    @SuppressWarnings("unchecked")
    public void setViews(LinkedList<CView3d> views, JPopupMenu viewmenu, boolean deleteMenu) {

        // Builds the view menu. Annotation views of the three groups and this workspace's user
        // views are collected in groups, then added as user, sagittal, axial and panoramic, with a
        // separator between groups that are present.
        AbstractAction action;
        JRadioButtonMenuItem item;
        String name = null;
        boolean show = false;
        String groupKey = null;

        // cache the mappings for grouping purpose

        final Hashtable<String, Vector<JRadioButtonMenuItem>> cache = new Hashtable<String, Vector<JRadioButtonMenuItem>>();

        // The final copy lets each menu action keep its own view.
        for (final CView3d view : views) {
            final CView3d fview = view;
            show = false;
            groupKey = null;
            // Annotation views are labelled number, group name and text, so "2:PA:note" shows as
            // "2", the axial label and ": note". Only the keys PA, PP and PS are shown.
            if (view.getViewType() == 4) {

                String[] sp = view.getViewName().split(":");

                name = sp[1];

                if (name.equals("PA")) {
                    groupKey = name;
                    name = sp[0] + " " + ResImg3D.L_AXIAL + ": " + sp[2];
                    show = true;
                } else if (name.equals("PP")) {
                    groupKey = name;
                    name = sp[0] + " " + ResImg3D.L_PANORAMIC + ": " + sp[2];
                    show = true;
                } else if (name.equals("PS")) {
                    groupKey = name;
                    name = sp[0] + " " + ResImg3D.L_SAGITTAL + ": " + sp[2];
                    show = true;
                }

            } else if (view.getViewType() == 1) {

                // User views (type 1) are shown only when the second name part equals "P"; names
                // without a second part are not shown.
                String[] sp = view.getViewName().split(":");

                groupKey = "user";

                if (sp.length > 1) {

                    if (sp[1].equals(getUIKey())) {
                        name = sp[0];
                        show = true;
                    } else {
                        show = false;
                    }
                }
            }

            if (show) {

                // In delete mode every shown name is also collected for the delete-all item, and
                // the action deletes the view instead of applying it.
                if (deleteMenu) {
                    m_DeleteAllCollection.add(fview.getViewName());
                    action = new AbstractAction(name) {
                        public void actionPerformed(ActionEvent e) {
                            deleteView(fview);
                        }
                    };
                } else {
                    action = new AbstractAction(name) {
                        public void actionPerformed(ActionEvent e) {
                            setView(fview, true, true);
                        }
                    };
                }

                item = new JRadioButtonMenuItem(action);

                // Items keep the order of the views list within their group.
                if (groupKey != null) {

                    Vector<JRadioButtonMenuItem> items = null;

                    if (!cache.containsKey(groupKey)) {
                        items = new Vector<JRadioButtonMenuItem>();
                        cache.put(groupKey, items);
                    } else {
                        items = cache.get(groupKey);
                    }

                    items.add(item);
                }
            }
        }

        // add the sorted views here

        boolean first = true;
        // The fixed key sequence sets the menu order regardless of the order of the views.
        String key = "user";

        if (cache.containsKey(key)) {
            Vector<JRadioButtonMenuItem> items = cache.get(key);
            for (JRadioButtonMenuItem it : items) {
                viewmenu.add(it);
            }
            first = false;
        }

        key = "PS";

        if (cache.containsKey(key)) {

            if (!first) {
                viewmenu.addSeparator();
            }

            Vector<JRadioButtonMenuItem> items = cache.get(key);
            for (JRadioButtonMenuItem it : items) {
                viewmenu.add(it);
            }
            first = false;
        }

        key = "PA";

        if (cache.containsKey(key)) {

            if (!first) {
                viewmenu.addSeparator();
            }

            Vector<JRadioButtonMenuItem> items = cache.get(key);
            for (JRadioButtonMenuItem it : items) {
                viewmenu.add(it);
            }
            first = false;
        }

        key = "PP";

        if (cache.containsKey(key)) {

            if (!first) {
                viewmenu.addSeparator();
            }

            Vector<JRadioButtonMenuItem> items = cache.get(key);
            for (JRadioButtonMenuItem it : items) {
                viewmenu.add(it);
            }
            first = false;
        }
        // The delete-all item is added only when the delete menu has at least one view.
        if (deleteMenu && m_DeleteAllCollection.size() > 0) {
            addDeleteAllMenuItem(viewmenu);
        }
    }

    @Override
    public void onMeasureMode(boolean selected, int mode) {
        // Any panorama edit in progress is concluded before the measure or drawing mode changes.
        m_PanoramaEditor.conclude();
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

    /**
     * handle show hide renderer action
     * 
     * @param show
     */
    private void onShowRenderer(boolean show) {

        // Showing the renderer clears the panoramic maximize state or, if the lower row was
        // collapsed, restores the saved center position.
        if (show) {
            if (panoramicIsMaximized()) {
                m_PanelPS.setButtonState(false);
            } else {
                if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation) {
                    m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
                }
            }
            // A saved lower position at the maximum would keep the renderer hidden, so it falls
            // back to width / 1.4.
            if (m_PrevLowerLocation == m_MaxLowerLocation) {
                m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
            }
            m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
            m_PanelFiFo.open(3);
            m_RendPanel.setVisible(true);
            if (m_Img3DModule.m_NewRenderingEnabled) {
                m_RendererPanel.setVisible(true);
            }

        } else { // hide

            // Hiding keeps JSplitPane's last divider location for the next show, then collapses
            // the renderer side.
            m_PrevLowerLocation = m_LowerPanel.getLastDividerLocation();
            m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
            // If the renderer was maximized, that state ends when it is hidden.
            if (rendIsMaximized()) {
                m_RendererPanel.setIsMaximized(false);
                m_IsMaximized = false;
            }
            m_PanelFiFo.close(3);
            m_RendPanel.setVisible(false);
        }
    }

    /**
     * True when the lower row is collapsed and the upper divider is at its maximum, the layout
     * that event 39 produces.
     */
    private boolean axialIsMaximized() {
        if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation
                && m_UpperPanel.getDividerLocation() == m_MaxUpperLocation) {
            return true;
        }
        return false;
    }

    /**
     * True when the lower row is collapsed and the upper divider is at its minimum, the layout
     * that event 37 produces.
     */
    private boolean sagittalIsMaximized() {
        if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation
                && m_UpperPanel.getDividerLocation() == m_MinUpperLocation) {
            return true;
        }
        return false;
    }

    /**
     * True when the upper row is collapsed and the lower divider is at its maximum, so the
     * panoramic view fills the pane.
     */
    private boolean panoramicIsMaximized() {
        if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation
                && m_LowerPanel.getDividerLocation() == m_MaxLowerLocation) {
            return true;
        }
        return false;
    }

    /**
     * True when both the center and the lower divider are at their minimum, the layout
     * m_ActionMaxR produces.
     */
    private boolean rendIsMaximized() {
        if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation
                && m_LowerPanel.getDividerLocation() == m_MinLowerLocation) {
            return true;
        }
        return false;
    }

    /**
     * Gives the save dialog only the groups that can be seen in the current split layout.
     */
    protected void setPrintablePanels() {
        m_ViewSaveDlg.setActionController(m_Controller);

        // The sagittal view is on the left of the upper split, so it is hidden when the upper
        // divider is at its minimum or the upper row is collapsed.
        if (m_CenterPanel.getDividerLocation() != m_MinCenterLocation
                && m_UpperPanel.getDividerLocation() != m_MinUpperLocation) {
            m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(), m_PanelSS.getRowCnt(), true, false, false, false);
        }

        // The axial view is on the right, so it is hidden when the upper divider is at its
        // maximum.
        if (m_CenterPanel.getDividerLocation() != m_MinCenterLocation
                && m_UpperPanel.getDividerLocation() != m_MaxUpperLocation) {
            m_ViewSaveDlg.addPanelGroup(m_PanelAS.getVisiblePanels(), m_PanelAS.getRowCnt(), true, false, false, false);
        }

        if (m_RendererPanel == null) {

            if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation) {
                m_ViewSaveDlg.addPanelGroup(m_PanelPS.getVisiblePanels(), m_PanelPS.getRowCnt(), false, true, false,
                        false);
            }
        } else {
            // With a renderer, the panoramic view is hidden when the lower divider sits at its
            // minimum, and the renderer when it sits at its maximum.
            if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation
                    && m_LowerPanel.getDividerLocation() != m_MinLowerLocation) {
                m_ViewSaveDlg.addPanelGroup(m_PanelPS.getVisiblePanels(), m_PanelPS.getRowCnt(), false, true, false,
                        false);
            }

            if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation
                    && m_LowerPanel.getDividerLocation() != m_MaxLowerLocation) {
                IPrintablePanel panels[] = new IPrintablePanel[] { m_RendererPanel };
                m_ViewSaveDlg.addPanelGroup(panels, 1, false, false, true, false);
            }

        }
        m_ViewSaveDlg.setupDialog();
    }
    /*
     * Override fuer die Slider fuer den Renderer bei Panoramic:
     * bei aktiven Panoramic-Slidern gehen die Werte an die ausgewaehlten Panels
     */
    protected void setRendSliderThreshold(int val) {
        // While a panoramic preset is selected, slider values go to the selected panels through
        // setRenderValues instead of the global renderer; the threshold also moves
        // m_Threshold1Slider.
        if(!bPanoramicRenderSlidersOn) {
            super.setRendSliderThreshold(val);
        }
        else {
            m_Threshold1Slider.setValue(val);
            setRenderValues(51, val);

        }
    }
    /**
     * Same routing for transparency, with value type 52.
     */
    protected void setRendSliderTransparency(int val) {
        if(!bPanoramicRenderSlidersOn) {
            super.setRendSliderTransparency(val);
        }
        else {
            setRenderValues(52, val);
        }
    }
    /**
     * Same routing for brightness, with value type 48.
     */
    protected void setRendSliderBrightness(int val) {
        if(!bPanoramicRenderSlidersOn) {
            super.setRendSliderBrightness(val);
        }
        else {
            setRenderValues(48, val);
        }
    }
    /**
     * Same routing for contrast, with value type 49.
     */
    protected void setRendSliderContrast(int val) {
        if(!bPanoramicRenderSlidersOn) {
            super.setRendSliderContrast(val);
        }
        else {
            setRenderValues(49, val);
        }
    }

    /**
     * Set by updateRendSliderValues while a panoramic preset is selected; setViewSubAttributes
     * clears it.
     */
    boolean bPanoramicRenderSlidersOn = false;
    @Override
    public void updateRendSliderValues() {
        RendPreset preset = null;
        preset = getRendSettingsPreset();
        // No preset (no combo, the header entry, or no matching panel) means the global renderer
        // values.
        if(preset == null) {
            // Standard Referenz für den Renderer der gesamten Ebene
            super.updateRendSliderValues();
            bPanoramicRenderSlidersOn = false;
        }
        else {
            // Sliders show the preset's values and later slider changes go to the selected panels.
            super.setBrightnessSliderValue(preset.getBrightness());
            super.setContrastSliderValue(preset.getContrast());
            super.setThresholdSliderValue(preset.getThreshold());
            super.setTransparencySliderValue(preset.getTransparency());
            bPanoramicRenderSlidersOn = true;
        }
    }

    @Override
    public void onRendComboAction() {
        int index = -1;

        // Applies the chosen render mode to every visible panoramic panel and to the common option
        // set, then regenerates the panoramic image.
        if (m_RenderModeCombo == null)
            return;
        index = m_RenderModeCombo.getSelectedIndex();

        // A disabled combo is ignored here; updateRenderModeCombo disables it while setting the
        // selection.
        if (m_RenderModeCombo.isVisible() && m_RenderModeCombo.isEnabled()
                && (index > -1 && index < m_RenderModeCombo.getItemCount())) {

            // 1. Render-Modus fuer alle sichtbaren Panels setzen
            ArrayList<Integer> panelIds = m_PanelPS.getVisiblePanelIds();

            // Earlier render mode options of each panel are cleared before the new mode (option
            // 53) is set.
            for (Integer id : panelIds) {
                m_Controller.clearRendModeOptions(id, "PP");
                m_Controller.setSliceImageOptions(id, 53, index, "PP");
            }

            // 2. Check, ob der Autofokus angeschaltet werden muss:
            if (index == RenderMode.REND_NOREND.ordinal()) {
                // abschalten aller Autofokus
                boolean b = m_Controller.getPanoramicAutofocus();
                if (b) {
                    m_Controller.setPanoramicAutofocusMode(false);
                }
            }

            if (index == RenderMode.REND_AUTOFOCUS.ordinal()) {
                // anschalten aller Autofokus
                m_Controller.setPanoramicAutofocusMode(true);
                
            }
            // 3. Common Panel setzen
            m_Controller.setSliceImageOptions(SliceViewOptionsGroup.COMMON_ID, 53,
                    index, "PP");
            
            // The mode is also stored as the common value, so getViewSubAttributes still writes it
            // for every panel, since option 53 is always stored per panel.
            m_Controller.updatePanoramicImage("PP");
            
        }
        // Runs in every case, so the combo always ends up showing the mode held by panel 0.
        updateRenderModeCombo();
    }

    public void updateRenderModeCombo() {
        int index;
        if(m_RenderModeCombo != null) {
            // The combo shows the render mode of panel 0.
            SliceViewOptions opts =  m_Controller.getSliceImageOptions(0, "PP");
            index = opts.getRenderMode().ordinal();
            // Any ordinal outside 1 to item count - 1 shows as item 0.
            if (index < 1 || index > (m_RenderModeCombo.getItemCount()-1)) {
                index = 0;
            }
            // Disabling around the selection change makes onRendComboAction ignore it.
            m_RenderModeCombo.setEnabled(false);
            m_RenderModeCombo.setSelectedIndex(index);
            m_RenderModeCombo.setEnabled(true);
        }
        
    }
    
    /**
     * Ids of the panels that setRenderValues writes to; onRendSettingsComboAction fills it.
     */
    private ArrayList<Integer> m_SelectedPanels = new ArrayList<Integer>();
    
    @Override
    public void onRendSettingsComboAction() {

        String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
        PanoramicPanel p;
        // The selection is emptied first, so the header entry or a hidden combo leaves no panel
        // selected.
        m_SelectedPanels.clear();
        if (!(m_RendSettingsSelectionCombo.isVisible()) || item == null)
            return;
        // Strings are compared by reference here; the selection is checked against the literals
        // that updateSelectedRendPanel adds.
        if (item == "3D Rend Settings") {
            // Selection is the Header of the list
        } else if (item == "All Panoramics") {
            // alle Panels mit Render-Modus auswaehlen
            for (int i : m_PanelPS.getVisiblePanelIds()) {
                p = m_PanelPS.getVisiblePanelById(i);
                RenderMode m = p.getRendMode();
            // "All Panoramics" selects every visible panel whose mode is neither REND_NOREND nor
            // REND_AUTOFOCUS.
            if(m != RenderMode.REND_NOREND && m != RenderMode.REND_AUTOFOCUS)
                    m_SelectedPanels.add(p.getId());
            }
        } else {
            // das erste Panel mit dem gewaehlten Titel
            for (int i : m_PanelPS.getVisiblePanelIds()) {
                // Any other entry selects the first visible panel with that title.
                p = m_PanelPS.getVisiblePanelById(i);
                // entspricht PanelName dem gewählten
                if (p.getPanelTitle().compareTo(item) == 0) {
                   m_SelectedPanels.add(p.getId());
                   break;
                }
            }
            
        }
        // The sliders are refreshed from the preset that now belongs to the selection.
        updateRendSliderValues();
    }

    @Override
    public void updateSelectedRendPanel() {
        if(m_RendSettingsSelectionCombo != null) {
            // Rebuilds the list from the visible panels with the combo disabled: header first,
            // then panels with an active render mode.
            m_RendSettingsSelectionCombo.setEnabled(false);
            String prevSelect = (String) m_RendSettingsSelectionCombo.getSelectedItem();
            m_RendSettingsSelectionCombo.removeAllItems();
            m_RendSettingsSelectionCombo.addItem("3D Rend Settings");
            m_RendSettingsSelectionCombo.setSelectedIndex(0);
            for (int i : m_PanelPS.getVisiblePanelIds()) {
            // get Mode
                RenderMode mode = m_Controller.getSliceImageOptions(i,"PP").getRenderMode();
                if(mode != RenderMode.REND_NOREND && mode != RenderMode.REND_AUTOFOCUS) {
                    m_RendSettingsSelectionCombo.addItem(m_PanelPS.getVisiblePanelById(i).getPanelTitle());
                }
                
            }
            // "All Panoramics" appears only when there are at least two panel entries; only then
            // is the earlier selection restored, otherwise the header stays selected.
            if(m_RendSettingsSelectionCombo.getItemCount() >2 ) {
                m_RendSettingsSelectionCombo.addItem("All Panoramics");
                if(prevSelect != null) {
                    for(int i =0; i < m_RendSettingsSelectionCombo.getItemCount(); i++) {
                        String item = (String) m_RendSettingsSelectionCombo.getItemAt(i);
                        if(item.equals(prevSelect))
                              m_RendSettingsSelectionCombo.setSelectedIndex(i);
                    }
                }
            }
            // The combo is enabled only when at least one panel entry exists beyond the header.
            if(m_RendSettingsSelectionCombo.getItemCount() > 1)  m_RendSettingsSelectionCombo.setEnabled(true);
            m_RendSettingsSelectionCombo.revalidate();
        }
    }

    /**
     * Moves the selection back to the header, which gives no preset.
     */
    private void clearSelectedRendPanel() {
        if(m_RendSettingsSelectionCombo != null) {
            m_RendSettingsSelectionCombo.setEnabled(true);
            m_RendSettingsSelectionCombo.setSelectedIndex(0);
            
        }        
    }

    // liefert ein Preset
    public RendPreset getRendSettingsPreset() {
        // Returns null when there is no combo, nothing is selected, the header is selected, or no
        // panel matches.
        if(m_RendSettingsSelectionCombo == null) {
            // keine Presets bei dieser Panel Konfiguration
            return null;
        }
        RendPreset preset = null;
        String selItem = (String) m_RendSettingsSelectionCombo.getSelectedItem();
        if (selItem == null)
            return null;
        // "All Panoramics" takes the focus panel's preset; any other entry takes the preset of the
        // panel with that title.
        if (selItem.compareTo("All Panoramics") == 0) {
            PanoramicPanel p = m_PanelPS.getFocusPanel();
            if(p!= null) preset = p.getPreset();
        }
        else if (selItem.compareTo("3D Rend Settings") != 0) {
            PanoramicPanel p = m_PanelPS.getPanelWithTitle(selItem);
             if(p!= null) preset = p.getPreset();
        }
        return preset;
    }
    /**
     * Writes the value only to visible panels that are in the current selection; the type is
     * passed on unchanged.
     */
    public void setRenderValues(int type, double val) {
        for(int i : m_PanelPS.getVisiblePanelIds()) {
            PanoramicPanel p =  m_PanelPS.getVisiblePanelById(i);
            if(p != null && m_SelectedPanels.contains(p.getId())) {
                p.setRenderValue2(type, val);
            }      
        }
        
    }

}
