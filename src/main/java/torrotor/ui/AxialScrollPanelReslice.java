/*
 * Shows an axial plan view in the centre, with a column on the east side holding a quickshot
 * button and a vertical slice scroll bar. The panel registers with the PlanActionController for
 * slice and mode events. Moving the scroll bar sends an axial slice change to the controller. Cube
 * and focus events from the controller write the slice and range back into the scroll bar, with
 * its listener detached so the update does not echo back. The middle rotated section's orientation
 * labels decide whether the controller's data range is replaced by the cube's X size.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import belsatec.res.img.ResImg;
import belsatec.ui.GridSelectionDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.AxialPlanPanel;
import torrotor.implant.PlanActionController;
import torrotor.panoramic.SliceEditorPan;
import torrotor.res.ResImg3D;

/**
 *  A panel wrapping the axial plan panel together with a quickshot button and a slice scroll bar.
 */
public class AxialScrollPanelReslice extends JPanel implements ActionModeChangeListener, SliceChangeListener {
    
    private AxialPlanPanel m_AxialPanel;
    JScrollBar m_ScrollBar = null;
    private JButton m_GridButton;
    private JButton m_QuickshotButton;
    private JButton m_MaximizeButton;
    private JButton m_RestoreButton;   
    JPanel m_EastPanel;
    GridSelectionDlg m_Dialog;
    private int m_Focus = 1;
    private int m_PanelCnt = 1;
    LinkedList<BufferedImage> m_ImageCache = null;
    
    /** The VoxelCube shown in the axial panel */
    public VoxelCube m_Cube;
    private CubeOrientation m_Orientation;
    private int m_CurrentRowCnt = 0;
    private PlanActionController m_Controller;
    /**
     * Kept as a field so updatePanel can detach and reattach this same instance around
     * programmatic scroll bar updates.
     */
    private AdjustmentListener m_AdjustmentListener;
    private AbstractUI m_CubeContainer;
    private String m_ModuleKey;
    /**
     * Last axial index read from the controller in sliceChangePerformed and returned by getSlice;
     * stays 0 until the first cube or focus event.
     */
    private int m_CurrentSlice;
    /**
     * Mirrors the on/off state of the GENERATION_STATE mode, updated only in
     * actionModeChangePerformed.
     */
    protected boolean m_GenerationState = false;
    
    /** Glass pane of the main frame */
    protected JPanel m_GlassPanel;
    
    /** Parent window */
    protected Window m_ParentWindow;
    
    /** Array of rotated sections (one section is an array of corner points) */
    protected ArrayList<Vec3[]> m_RotSections;
    
    /**
     * Creates new AxialScrollPanelReslice
     *
     * @param cube The VoxelCube shown in the axial panel
     * @param orient Cube orientation
     * @param container Parent container
     * @param controller Slice controller
     * @param moduleKey Module key
     * @param parentWindow Parent window
     */
    public AxialScrollPanelReslice(final VoxelCube cube, final CubeOrientation orient, final AbstractUI container, final PlanActionController controller, final String moduleKey, final Window parentWindow) {
        m_Cube = cube;
        m_Orientation = orient;
        m_CubeContainer = container;
        m_Controller = controller;
        m_ModuleKey = moduleKey;
        // The panel must hear cube events before any scroll bar update, because updatePanel reads
        // m_RotSections, which stays null until the first cube or focus event arrives.
        m_Controller.addSliceChangeListener(this);
        m_Controller.addModeChangeListener(this); 
        // The cast throws ClassCastException if the main frame's glass pane is not a JPanel; the
        // pane is shown by the grid button action and hidden again by removeGlassPanel.
        m_GlassPanel = (JPanel) m_CubeContainer.getMainFrame().getGlassPane();
        m_ParentWindow = parentWindow;
        createGUI();
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent me) {
                // Resets the controller's axial highlight to -1 whenever the pointer leaves this
                // panel.
                m_Controller.setHighlitedAxial(-1);
            }
        });
    }
    
    /**
     * Creates the subcomponents and lays out the respective panels.
     * Called from the constructor.
     */
    private void createGUI() {
        m_ScrollBar = new JScrollBar(javax.swing.JScrollBar.VERTICAL);
        // A click on the track moves by one slice, the same step as the arrows.
        m_ScrollBar.setBlockIncrement(1);
        // A fixed 15 px width with a very large height lets the vertical BoxLayout stretch the bar
        // over the remaining column height.
        m_ScrollBar.setMaximumSize(new Dimension(15, 9999));
        m_ScrollBar.setPreferredSize(new Dimension(15, 9999));
        m_ScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
        m_AdjustmentListener = new AdjustmentListener() {
            public void adjustmentValueChanged(final AdjustmentEvent adjustmentEvent) {
                final int index = adjustmentEvent.getValue();
                // The scroll bar value is used directly as the axial slice index, and the
                // adjusting flag tells the controller whether a drag is still in progress.
                m_Controller.setAxialSlice(index, m_ScrollBar.getValueIsAdjusting());
            }
        };
        m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
        
        final SliceEditorPan sliceEditor = new SliceEditorPan(m_Controller, m_ModuleKey);
        // Registered separately from this panel so the slice editor receives the controller's
        // slice events itself.
        m_Controller.addSliceChangeListener(sliceEditor);
        
        Action action = new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                // The glass pane is made visible before the dialog opens, and the dialog is placed
                // at the grid button's top-left screen position.
                m_GlassPanel.setVisible(true);
                m_Dialog.setLocation( m_GridButton.getLocationOnScreen());
                m_Dialog.setVisible( true );
            }
        };
        m_GridButton = UITools.createButton(action, ResImg.loadIcon("i_show_ip_toolbar_shadow_16.png"), //NOI18N
                ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), //NOI18N
                ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS, true);
        
        m_GridButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        action = new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                onQuickshot();
            }
        };
        
        m_QuickshotButton = UITools.createButton(action, ResImg.loadIcon("i_snapshot_shadow_16.png"), //NOI18N
                ResImg.loadIcon("i_snapshot_16_h.png"), ResImg.loadIcon("i_snapshot_16_s.png"), ResImg3D.TIP_QUICKSHOT, true);            //NOI18N
        m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_QuickshotButton.setOpaque(false);
        
        action = new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                // The maximize and restore buttons swap visibility so that only one of the pair is
                // shown at a time.
                m_Controller.maximizeAxial(true);
                m_MaximizeButton.setVisible(false);
                m_RestoreButton.setVisible(true);
            }
        };
        m_MaximizeButton = UITools.createButton(action, ResImg.loadIcon("i_image_maximize_black_16.png"), //NOI18N
                ResImg.loadIcon("i_image_maximize_black_16_h.png"), ResImg.loadIcon("i_image_maximize_black_16_s.png"), ResImg.TIP_IMAGE_MAXIMIZE, true);   
        
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                m_Controller.maximizeAxial(false);
                m_RestoreButton.setVisible(false);
                m_MaximizeButton.setVisible(true);
                
            }
        };
        m_RestoreButton = UITools.createButton(action, ResImg.loadIcon("i_image_restore_black_16.png"), //NOI18N
                ResImg.loadIcon("i_image_restore_black_16_h.png"), ResImg.loadIcon("i_image_restore_black_16_s.png"), ResImg.TIP_IMAGE_RESTORE, true); 
        m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        // The view starts unmaximized, so only the maximize button is visible at first.
        m_RestoreButton.setVisible(false);
        
        
        // The east column stacks the quickshot button, a 4 px gap and the scroll bar vertically,
        // followed by a 1 px horizontal gap on its right.
        m_EastPanel = PanelFactory.createEmptyPanel(javax.swing.BoxLayout.X_AXIS);        
        final JPanel innerEast = PanelFactory.createEmptyPanel(javax.swing.BoxLayout.Y_AXIS);
        innerEast.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_EastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        innerEast.add(m_QuickshotButton);
        m_QuickshotButton.setAlignmentX(0.5f);
        innerEast.add(Box.createVerticalStrut(4));
        innerEast.add(m_ScrollBar);
        m_EastPanel.add(innerEast);
        m_EastPanel.add(Box.createHorizontalStrut(1));
        
        m_GridButton.setAlignmentX(0.5f); 
        m_MaximizeButton.setAlignmentX(0.5f);
                
        // Built with index 0 and the AXIAL direction, sharing the cube, orientation and controller
        // with this panel.
        m_AxialPanel = new AxialPlanPanel(m_Cube, m_Orientation, m_CubeContainer, m_Controller, 0, m_ModuleKey, CubeOrientation.AXIAL);
        m_AxialPanel.setSelected(true, false);
        // The plan panel is subscribed directly, so it gets slice and mode events independently of
        // this wrapper.
        m_Controller.addSliceChangeListener(m_AxialPanel);
        m_Controller.addModeChangeListener(m_AxialPanel);
        this.setLayout(new BorderLayout());
        this.add(m_AxialPanel, BorderLayout.CENTER);
        this.add(m_EastPanel, BorderLayout.EAST);
        
        innerEast.setOpaque(false);
        m_EastPanel.setOpaque(false);
        
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent event) {
                // Every resize of the wrapper is reported to the controller, which can then
                // relayout its views.
                m_Controller.panelResized();
            }
        });
    }
    
    /**
     * Hides the glass pane that the grid button action made visible.
     */
    public void removeGlassPanel() {
        m_GlassPanel.setVisible(false);     
    }
    
    /**
     * The snapshot of the visible panels is taken synchronously on the calling thread. Only
     * afterwards is the background thread started: it switches the controller's quickshot state on
     * for this module, sleeps 200 ms, and then switches it off. Any exception, including an
     * interruption during the sleep, is swallowed, which can leave the state on if the second call
     * is never reached.
     */
    private void onQuickshot() {
        final Thread invertThread = new Thread(new Runnable() {
            public void run() {
                try {
                    m_Controller.quickshot(m_ModuleKey, true);
                    Thread.sleep(200);
                    m_Controller.quickshot(m_ModuleKey, false);
                } catch (final Exception e) {
                    //nothing
                }
            }
        });
        final IPrintablePanel[] panels = getVisiblePanels();
        m_CubeContainer.onQuickshot(panels, 1, false, false, false, false, false);        
        invertThread.start();        
    }
    
    /**
     * Syncs the button pair when the maximize state is changed from outside this panel.
     */
    public void setButtonState(final boolean maximized) {
        m_MaximizeButton.setVisible(!maximized);
        m_RestoreButton.setVisible(maximized);
    }
    
    /**
     * Always returns a one-element array holding the axial plan panel.
     */
    public IPrintablePanel[] getVisiblePanels() {
        final IPrintablePanel[] panel = {m_AxialPanel};
        return panel;
    }
    
    public int getSlice() {
        return m_CurrentSlice;
    }
    
    public String getModuleKey() {
        return m_ModuleKey;
    }
    
    /**
    * Called from PlanActionController if the interaction mode changes (change state of a mode - off or on).
     */
    public void actionModeChangePerformed(final ActionModeChangeEvent event) {
        final int id = event.getID();
        final boolean on = event.on();
        // Only the generation state mode is tracked; every other mode event is ignored.
        if (id == ActionModeChangeEvent.GENERATION_STATE) {
            m_GenerationState = on;
        }
    }

    /**
     * Called from PlanActionController if the current slice changes.
     */
    public void sliceChangePerformed(final SliceChangeEvent event) {
        final int id = event.getID();
        final boolean changeOn = event.getChangeState();
        // A cube range change, a cube change or a cube turn always refreshes the slice, the
        // rotated sections and the scroll bar. The event source must be a SliceControllerReslice,
        // or the cast throws ClassCastException.
        if  ((id == SliceChangeEvent.CUBE_RANGE_CHANGED) || (id == SliceChangeEvent.CUBE_CHANGED) || (id == SliceChangeEvent.CUBE_TURNED)) {
            final SliceControllerReslice sc = (SliceControllerReslice) event.getSource();             
            m_CurrentSlice = sc.getCurrentAxial(); 
            m_RotSections = sc.getRotatedSections(true);
            updatePanel(m_CurrentSlice, sc.getDataRangeMin(), sc.getDataRangeMax());            
        } else if (id == SliceChangeEvent.AXIAL_FOCUS_CHANGE && (!changeOn)) {
            final SliceControllerReslice sc = (SliceControllerReslice) event.getSource();
            m_CurrentSlice = sc.getCurrentAxial();
            m_RotSections = sc.getRotatedSections(true);
            if (m_CurrentSlice != m_ScrollBar.getValue()) {
                updatePanel(m_CurrentSlice, sc.getDataRangeMin(), sc.getDataRangeMax());
            }
        }
    }
    
    /**
     * Requires m_RotSections to be non-null and non-empty. The extent is 0, so the bar spans min
     * to max. For example, current 40, min 10 and max 200 give a range of 10 to 200 at 40; in the
     * swapped case with an X size of 512, the range becomes 0 to 512 and min and max are ignored.
     */
    public void updatePanel(final int current, final int min, final int max) {
        boolean swapState = checkSwapState();
        // Without detaching, setValues would fire adjustmentValueChanged and send the same slice
        // back to the controller as a new change.
        m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
        if (swapState) {
            m_ScrollBar.setValues(current, 0, 0, m_Orientation.getSize(CubeOrientation.DIR_X));
        } else {
            m_ScrollBar.setValues(current, 0, min, max);
        }
        m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
    }
    
    /**
     * Checks from the orientation labels of the middle rotated section whether the scroll range has to be swapped.
     */
    private boolean checkSwapState() {
        // Uses the middle section, for example index 2 of 5. Its points 1 and 2, taken relative to
        // corner point 0, give the width and height directions. A zero-length edge gives infinite
        // or NaN components.
        final Vec3[] pntVec = m_RotSections.get(m_RotSections.size()/2);           
        Vec3 corner = pntVec[0];
        Vec3 rotUnitWidth = pntVec[1];
        rotUnitWidth = rotUnitWidth.sub(corner);
        rotUnitWidth = rotUnitWidth.scale(1.0 / rotUnitWidth.len());
        Vec3 rotUnitHeight = pntVec[2];
        rotUnitHeight = rotUnitHeight.sub(corner);
        rotUnitHeight = rotUnitHeight.scale(1.0 / rotUnitHeight.len());
        final String[] labels = m_Orientation.getLabels(rotUnitWidth, rotUnitHeight);
        final String up = labels[0];
        final String right = labels[1];
        // Swapping happens when the up label is R or L, or when an up label exists but the right
        // label is null; a null up label never swaps.
        if (up != null) {
            if (up.equals("R") || up.equals("L")) { //NOI18N
                return true;
            }
            if (right == null) {
                return true;
            }
        }
        return false;        
    }
    
    public void mirrorWidthDir(final boolean on) {
        // Delegates mirroring along the width direction to the axial plan panel.
        m_AxialPanel.mirrorWidthDir(on);
    }
    
}
