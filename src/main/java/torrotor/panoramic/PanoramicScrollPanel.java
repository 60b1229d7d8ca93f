/*
 * Shows a grid of panoramic slice panels next to a vertical scrollbar that moves the panoramic
 * focus slice. The constructor builds sixteen panels, each offset from the focus slice, and
 * registers them with the PanActionController. It then builds the east button column and the
 * scrollbar, and shows only the focus panel at first. setGridSize and setVisiblePanels pick a
 * contiguous window of those panels around the focus and lay it out in m_BasePanel. Slice events
 * from the controller keep the scrollbar in sync, while scrollbar moves reach the controller
 * through a single-shot timer.
 */
package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.RenderMode;
import torrotor.ui.SliceViewOptionsGroup;
import torrotor.ui.VoxelCube;

public class PanoramicScrollPanel extends JPanel
        implements ActionModeChangeListener, SliceChangeListener, IGridSizeReceiver
{
    /**
     * Index k in this vector holds the panel whose slice offset is k - m_Focus, as built by
     * createPanels.
     */
    protected Vector<PanoramicPanel> m_Panels = new Vector<PanoramicPanel>();  // holds all possible PanoramicPanels
    JScrollBar m_ScrollBar = null;
    protected JButton m_GridButton;
    protected JButton m_QuickshotButton;
    protected JButton m_MaximizeButton;
    protected JButton m_RestoreButton;
    protected JPanel m_BasePanel;               // holds all visible PanoramicPanels
    JPanel m_EastPanel;
    GridSelectionDlg m_Dialog;
    PanoramaSliceEditor m_sliceEditor;
    /**
     * Also the index of the offset-0 panel in m_Panels; createPanels, setVisiblePanels,
     * regenInProgress and the image getters all depend on this value.
     */
    protected int m_Focus = 6;                  // position of the focus ImagePanel in the data vector
    /**
     * Starts at 16 so that the first setVisiblePanels(1, 0, 1) call differs and really builds the
     * grid.
     */
    protected int m_PanelCnt = 16;              // number of visible panels
    LinkedList<BufferedImage> m_ImageCache = null;
    public VoxelCube m_Cube;                 // references the underlying VoxelCube
    protected CubeOrientation m_Orientation; // orientation of all panels that are held within
    /**
     * Starts at 0 so that the first setVisiblePanels call always rebuilds; onQuickshot passes this
     * row count to the container.
     */
    protected int m_CurrentRowCnt = 0;
    protected PanActionController m_Controller;
    protected AdjustmentListener m_AdjustmentListener;
    protected AbstractUI m_CubeContainer;
    protected String m_ModuleKey = new String();
    protected int m_CurrentSlice;
    /**
     * Set by actionModeChangePerformed and passed to each panel that setVisiblePanels makes
     * visible.
     */
    protected boolean m_GenerationState = false;
    protected JPanel m_GlassPanel;
    protected SliceCache m_sliceCache;
    //SCROLLBAR SYNCHRO
    private ArrayList<Integer> m_VisiblePanels;
    /**
     * Single-shot timer that turns scrollbar movement into one setPanoramicFocus call after the
     * value has settled; its delay is changed in sliceChangePerformed.
     */
    private Timer m_ScrollBarTimer;
    /**
     * Last getValueIsAdjusting value seen by the adjustment listener; the mouse-wheel path leaves
     * it unchanged.
     */
    private boolean m_ScrollBarAdjusting = false;

    public PanoramicScrollPanel(VoxelCube cube,
        CubeOrientation orient, AbstractUI container,
        PanActionController controller, String moduleKey) {
        // Order matters here: m_VisiblePanels must exist before createGUI, because createGUI calls
        // setVisiblePanels, which also needs the panels from createPanels.
        super();

        m_Cube = cube;
        m_Orientation = orient;
        m_CubeContainer = container;
        m_Controller = controller;
        m_ModuleKey = moduleKey;
        m_Controller.addSliceChangeListener(this);
        m_Controller.addModeChangeListener(this);
        m_GlassPanel = (JPanel) m_CubeContainer.getMainFrame().getGlassPane();
        m_VisiblePanels = new ArrayList<Integer>();
        m_sliceCache = SliceCache.getInstance();
        createPanels();
        createGUI();
        // Leaving this panel clears any highlighted panorama by sending -1 to the controller.
        this.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent me) {
                m_Controller.setHighlitedPanorama(-1);
            }
        });
    }

    // 2 parts of GUI : left base panel with left justification
    // right east-panel with up justification
    protected void createGUI() {

        m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
        //only one slice by one even while holding the arrows
        m_ScrollBar.setBlockIncrement(1);
        m_ScrollBar.setMaximumSize(new Dimension(15, 9999));
        m_ScrollBar.setPreferredSize(new Dimension(15, 9999));
        //the focus is moved only after the scrollbar value has settled
        m_ScrollBarTimer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int slice = m_ScrollBar.getValue();
                if(!m_ScrollBarAdjusting || m_CurrentSlice != slice) {
                    m_CurrentSlice = slice;
                    m_Controller.setPanoramicFocus(slice, m_ScrollBarAdjusting);
                }
            }
        });
        m_ScrollBarTimer.setRepeats(false);
        m_AdjustmentListener = new AdjustmentListener() {

            public void
                    adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
                // The adjusting flag is stored rather than passed on, so the timer can report
                // whether the drag was still in progress when it fired.
                m_ScrollBarAdjusting = m_ScrollBar.getValueIsAdjusting();
                m_ScrollBarTimer.restart();
            }
        };
        m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
        MouseWheelListener m_mouseListener = new MouseWheelListener() {

            public void mouseWheelMoved(MouseWheelEvent mwe) {
                // Positive wheel rotation steps the slice down by one and negative rotation steps
                // it up by one; a zero rotation keeps the value.
                int cnt = -1;
                int value = m_ScrollBar.getValue();
                if (mwe.getWheelRotation() > 0)
                    cnt = value - 1;
                else if (mwe.getWheelRotation() < 0)
                    cnt = value + 1;
                else
                    cnt = value;
                // Steps outside the scrollbar range are ignored. The adjustment listener is
                // detached during setValue so the change is not handled twice, and the timer is
                // restarted directly instead.
                if (cnt >= m_ScrollBar.getMinimum() &&
                        cnt <= m_ScrollBar.getMaximum()) {
                    m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
                    m_ScrollBar.setValue(cnt);
                    m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
                    m_ScrollBarTimer.restart();
                }
            }
        };
        m_ScrollBar.addMouseWheelListener(m_mouseListener);

        m_sliceEditor = new PanoramaSliceEditor(m_Controller, m_ModuleKey);
        m_Dialog =
                new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this,
                                     m_sliceEditor.getPanel(), 3, 4, 20);

        // A click anywhere on the glass pane closes the grid dialog and hides the pane, which the
        // grid button made visible.
        m_GlassPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                m_Dialog.dispose();
                m_GlassPanel.setVisible(false);
            }
        });

        ///// east buttons arranged one by one starting from the beginning of the panel /////
        ////compose Action, Set proportions, add to button collection.
        //Sets grid size
        Action action = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                // Before the dialog is shown, the slice editor is refreshed from the controller's
                // current thickness and distance, so it never shows stale values.
                m_GlassPanel.setVisible(true);
                m_sliceEditor.updateThicknessSlider(m_Controller.getPanoramaThickness());
                m_sliceEditor.updateDistanceSlider(m_Controller.getPanoramicDistance());
                m_sliceEditor.updateButtons();
                m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
                m_Dialog.setVisible(true);
            }
        };
        m_GridButton =
                UITools.createButton(action, ResImg.loadIcon("i_image_toolbar_16.png"),
                                     ResImg.loadIcon("i_image_toolbar_16_h.png"),
                                     ResImg.loadIcon("i_image_toolbar_16_s.png"),
                                     ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS, true);
        m_GridButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_Dialog.setLocationRelativeTo(m_GridButton);

        //Quickshot
        action = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                onQuickshot();
            }
        };
        m_QuickshotButton =
                UITools.createButton(action, ResImg.loadIcon("i_snapshot_16.png"),
                                     ResImg.loadIcon("i_snapshot_16.png"),
                                     ResImg.loadIcon("i_snapshot_16.png"),
                                     ResImg3D.TIP_QUICKSHOT, true);
        m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        action = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                // Maximize and restore swap which of the two buttons is visible; setButtonState
                // does the same when the change comes from outside.
                m_Controller.maximizePanoramic(true);
                m_MaximizeButton.setVisible(false);
                m_RestoreButton.setVisible(true);
            }
        };
        m_MaximizeButton =
                UITools
                .createButton(action,
                                     ResImg.loadIcon("i_image_maximize_black_16.png"),
                                     ResImg.loadIcon("i_image_maximize_black_16_h.png"),
                                     ResImg.loadIcon("i_image_maximize_black_16_s.png"),
                                     ResImg.TIP_IMAGE_MAXIMIZE, true);


    //action for restoring maximized panels
    action = new AbstractAction() {

        public void actionPerformed(ActionEvent e) {
            m_Controller.maximizePanoramic(false);
            m_RestoreButton.setVisible(false);
            m_MaximizeButton.setVisible(true);
        }
    };

    m_RestoreButton =
            UITools
            .createButton(action,
                                 ResImg.loadIcon("i_image_restore_black_16.png"),
                                 ResImg.loadIcon("i_image_restore_black_16_h.png"),
                                 ResImg.loadIcon("i_image_restore_black_16_s.png"),
                                 ResImg.TIP_IMAGE_RESTORE, true);

    m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_RestoreButton.setVisible(false);
    ///// the east panel (m_EastPanel) arranged one by one starting from the beginning of the panel and aligned in the middle of the container(panel) /////
    m_EastPanel = PanelFactory.createEmptyPanel(0);
    JPanel  innerEast = PanelFactory.createEmptyPanel(1);
    innerEast.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_EastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    innerEast.add(m_MaximizeButton);
    m_MaximizeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
    innerEast.add(m_RestoreButton);
    m_RestoreButton.setAlignmentX(Component.CENTER_ALIGNMENT);
    innerEast.add(m_QuickshotButton);
    m_QuickshotButton.setAlignmentX(Component.CENTER_ALIGNMENT);
    innerEast.add(m_GridButton);
    m_GridButton.setAlignmentX(Component.CENTER_ALIGNMENT);
    innerEast.add(m_ScrollBar);
    m_EastPanel.add(innerEast);
    m_EastPanel.add(Box.createHorizontalStrut(1));

    /////////////////// MID Panel /////////////////////

    // create the panel that displays the grid of visible panels//
    m_BasePanel = new JPanel();
    m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
    // Starts with a 1x1 grid: focus index 0 gives min = m_Focus, so only the offset-0 panel is
    // added.
    setVisiblePanels(1, 0, 1);

    //// place both parts together here//////

    setLayout(new BorderLayout());
    //adding the main panel
    add(m_BasePanel, BorderLayout.CENTER);
    //adding the east panel
    add(m_EastPanel, BorderLayout.EAST);

    //notify the controller when the panel is resized

    addComponentListener(new ComponentAdapter() {
        // Every resize is passed to the controller, which owns any relayout of the panels.
        public void componentResized(ComponentEvent event) {
            m_Controller.panelResized();
        }
    });
}

    public void removeGlassPanel() {
        m_GlassPanel.setVisible(false);

    }

    /**
     * Sets the panel grid
     *
     */
    public void setGridSize(int x, int y) {
        // The focus cell sits in the middle column and, for an even row count, in the upper middle
        // row. Example: x=4, y=3 gives fy=1, fx=2, focus=6; x=3, y=4 gives fy=1, fx=1, focus=4. A
        // non-positive x leaves the grid unchanged.
        m_GridButton.setSelected(false);
       if(x>0){
        int fx=0;
        int fy=0;
        if (y % 2 == 0) {
          fy = (int) (1.0 * y / 2.0) - 1;
        } else {
          fy = (int) (1.0 * y / 2.0);
        }
        fx = (int) (1.0 * x / 2.0);
        int focus = (fy * x) + fx;
        boolean change = setVisiblePanels(x * y, focus, y);
        // The controller is only told when the layout really changed. Autofocus is switched off
        // whenever the new grid holds more than one panel.
        if(change){
            if (m_Controller.getPanoramicAutofocus() &&
            (x > 1 || y > 1))
               m_Controller.setPanoramicAutofocusMode(false);

        m_Controller.setPanelGrid(x * y, y, focus,m_ModuleKey);
        }
      }
    }

    private void onQuickshot() {
        // The controller's quickshot state is switched on, held for 200 ms on a separate thread
        // and then switched off, so the event thread is not blocked. Any exception there,
        // including an interrupt, is swallowed.
        final Thread invertThread = new Thread(new Runnable() {

            public void run() {
                try {
                    m_Controller.quickshot(m_ModuleKey, true);
                    Thread.sleep(200);
                    m_Controller.quickshot(m_ModuleKey, false);
                } catch (Exception ex) {
                }
            }
        });


        // The container receives the visible panels in grid order, together with the current row
        // count, so it can arrange them.
        IPrintablePanel[] panels = getVisiblePanels();
        m_CubeContainer.onQuickshot(panels, m_CurrentRowCnt, true, false, false, false, false);
        invertThread.start();
    }

    /**
     * Creates the PanoramicPanels held in m_Panels
     */
    protected void createPanels() {
        // Builds exactly 16 panels with offsets from -m_Focus to 15-m_Focus, that is -6 to 9. Only
        // offset 0 gets the primary colour, while every panel prints in the primary colour.
        int max = 16 - m_Focus;
        for (int i = -1 * m_Focus; i < max; i++) {

                Color color;
                if (i == 0) {
                    color = CubeOrientation.PANORAMA;
                } else {
                    color = CubeOrientation.SECONDARY_PANORAMA;
                }
                Color printcolor =CubeOrientation.PANORAMA;

                // create new ImagePanel
                PanoramicPanel panel =
                        new PanoramicPanel(m_Cube, m_Orientation, m_CubeContainer,
                                       m_Controller, color, printcolor, i, m_ModuleKey);
                m_Controller.addListeningPanel(panel);
                m_Panels.add(panel);

        }
    }

    // link all panels that are subsribed to the controller to its sliceChange events
    public void linkSliceChanges(PanActionController controller) {
        // Each panel is added to the given controller once per call.
        for (int i = 0; i < m_Panels.size(); i++) {
            controller.addSliceChangeListener(m_Panels.get(i));
        }
    }

    public void setButtonState(boolean maximized) {
        m_MaximizeButton.setVisible(!maximized);
        m_RestoreButton.setVisible(maximized);
    }

    public ArrayList<Integer> getVisiblePanelIds() {
    // Ids are returned in the same grid order as m_VisiblePanels.
    ArrayList<Integer> ids = new ArrayList<>(m_VisiblePanels.size());
    for(Integer i: m_VisiblePanels){
        ids.add(m_Panels.get(i).getId());
    }
    return ids;
  }

    public boolean setVisiblePanels(int panelCnt, int focus, int rows) {
        boolean change = false;
        // Nothing is rebuilt when neither the count nor the row count changed. A new focus with
        // the same grid size therefore has no effect here.
        if (panelCnt != m_PanelCnt||rows != m_CurrentRowCnt) {
            m_PanelCnt = panelCnt;
            change = true;
            m_VisiblePanels.clear();
            m_BasePanel.removeAll();
            // With a non-zero row count, GridLayout works out the column count itself, so passing
            // m_PanelCnt as the column count does not decide the layout.
            m_BasePanel.setLayout(new GridLayout(rows, m_PanelCnt));
            // The window runs from m_Focus - focus to that plus panelCnt, so the panel at grid
            // position focus is always the offset-0 panel. Example: 4x3 with focus 6 gives indices
            // 0 to 11. The window must stay within 0..15, otherwise get throws.
            int min = m_Focus - focus;
            int max = min + panelCnt;
            // Every panel is deselected first, so panels that drop out of the window stop being
            // selected. Newly visible panels then take the current generation state.
            for(PanoramicPanel spp: m_Panels){
                spp.setSelected(false, false);
            }
            for (int i = min; i < max; i++) {
                PanoramicPanel panel = m_Panels.get(i);
                m_BasePanel.add(panel);
                panel.setSelected(true, m_GenerationState);
                m_VisiblePanels.add(i);
            }
            m_BasePanel.validate();
        }
            // Assigned even when nothing changed, so the stored row count always matches the last
            // request.
            m_CurrentRowCnt = rows;

        return change;
    }

    public int getRowCnt() {
        return m_CurrentRowCnt;
    }

    public int getPanelCnt() {
        return m_PanelCnt;
    }

    public IPrintablePanel[] getVisiblePanels() {
        // The cast assumes that m_BasePanel holds only the panels that setVisiblePanels added.
        Component[] c = m_BasePanel.getComponents();
        IPrintablePanel[] panels = new IPrintablePanel[c.length];
        for (int i = 0; i < c.length; i++) {
            panels[i] = (IPrintablePanel) c[i];
        }

        return panels;
    }

    public int getSlice() {
        return m_CurrentSlice;
    }

    public String getModuleKey() {
        return m_ModuleKey;
    }

    public boolean regenInProgress() {
        // Reads the offset-0 panel directly, whether or not it is currently visible.
        return m_Panels.get(m_Focus).regenInProgress;
    }

    // return the full size image buffer of the focus panel
    public BufferedImage getFullSizeImage() {
        return m_Panels.get(m_Focus).getFullSizeImage();
    }

    // return the full size fast image buffer of the focus panel
    public BufferedImage getFullSizeFastImage() {
        return m_Panels.get(m_Focus).getFullSizeFastImage();
    }

    ////////////// listener methods ////////////////////


    // actionModeChangeListener interface method: tracks the regeneration state
    // and resets the grid when images are registered for this module
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        int id = event.getID();
        boolean on = event.on();
        //regeneration started or stopped
        if (id == 31) {
            m_GenerationState = on;
        //images registered or unregistered
        } else if(id==74) {
             String moduleKey = event.getModuleKey();
             // Only events for this panel's module reset its grid. setGridSize then also reports
             // the new grid to the controller if it changed.
             if (m_ModuleKey.equals(moduleKey)) {
                ///set grid to 1x1 for this module
                 setGridSize(1,1);
             }
        }
    }

    // sliceChangeListener interface method: keeps the scrollbar in sync with
    // the current panoramic slice and adjusts the scrollbar delay to the render mode
    public void sliceChangePerformed(SliceChangeEvent event) {
        int id = event.getID();
        // For these ids, the event source must be a SliceControllerPan, or the cast fails. The
        // scrollbar is always moved to the controller's current slice and range.
        if (id == 5 || id == 0 || id == 16) {
            SliceControllerPan sc = (SliceControllerPan)event.getSource();
            m_CurrentSlice = sc.getCurrentPanoramic();
            updatePanel(m_CurrentSlice,sc.getSplineCount());
        }
        else if (id == 17 || id == 18) {
            SliceControllerPan sc = (SliceControllerPan) event.getSource();
            m_CurrentSlice = sc.getCurrentPanoramic();
            // For ids 17 and 18, the scrollbar is only reset when it does not already show the
            // current slice.
            if(m_CurrentSlice != m_ScrollBar.getValue())
                updatePanel(m_CurrentSlice,sc.getSplineCount());
        }
        if(id == 40) {
            SliceControllerPan sc = (SliceControllerPan)event.getSource();
            RenderMode mode = sc.getSliceImageOptions(SliceViewOptionsGroup.COMMON_ID,m_ModuleKey).getRenderMode();
            // With no rendering the focus follows the scrollbar after 50 ms; every other render
            // mode waits 500 ms.
            if(mode == RenderMode.REND_NOREND)
                this.m_ScrollBarTimer.setDelay(50);
            else
                this.m_ScrollBarTimer.setDelay(500);
        }
    }

    public void updatePanel(int current, int max) {
        // The listener is detached so that syncing from the controller does not start the timer
        // and send the slice back as a new focus. The range is 0 to max with a zero extent.
        m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
        this.m_ScrollBar.setValues(current, 0, 0, max);
        this.m_ScrollBar.setUnitIncrement(1);
        m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
    }

    public SliceCache getSliceCache() {
        return m_sliceCache;
    }

      public PanoramicPanel getPanelWithTitle(String title) {
          // Only visible panels are searched, by exact title match; a null title throws.
          for(Integer i: m_VisiblePanels){
              PanoramicPanel p = m_Panels.get(i);
              if (title.compareTo(p.getPanelTitle()) == 0) {
              return p;
              }
          }
          return null;
      }

    public PanoramicPanel getVisiblePanelById(int id) {
        // Searches only visible panels, in grid order, and returns null if no visible panel has
        // that id.
        for(Integer i: m_VisiblePanels){
             PanoramicPanel p = m_Panels.get(i);
            if(m_Panels.get(i).getId() == id){
                return p;
            }
        }
        return null;
    }

    public PanoramicPanel getFocusPanel() {
        // Returns the first visible panel that reports itself as focus. If none does, it logs to
        // standard output and returns null, so callers must handle null.
        for(Integer i: m_VisiblePanels){
            PanoramicPanel p = m_Panels.get(i);
            if(p.isFocusPanel()){
               return p;
             }
        }
        System.out.println("\n PANORAMICSCROLLPANEL -> can\'t find focus panel! \n");
        return null;
    }
}
