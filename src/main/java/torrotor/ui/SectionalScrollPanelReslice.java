/*
 * Shows a grid of cross-section panels around a focus section, and lets the user move that focus
 * with a vertical scroll bar and a small toolbar. The constructor builds sixteen panels up front,
 * then the GUI. It registers this panel and each sub-panel with the shared PlanActionController
 * for slice and mode events. Slice events update the cached section index, count and spacing, and
 * updatePanel turns these into the scroll bar's range and value; moving the bar sends a new
 * section back to the controller. Grid sizes arrive through setGridSize, the IGridSizeReceiver
 * method of this panel, which is handed to the grid dialog; it picks a window of the sixteen
 * panels through setVisiblePanels.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import belsatec.res.img.ResImg;
import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.PlanActionController;
import torrotor.implant.SectionSliceEditor;
import torrotor.module.Img3DModule;
import torrotor.panoramic.PanActionController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.res.ResImg3D;

public class SectionalScrollPanelReslice extends JPanel implements ActionModeChangeListener, SliceChangeListener,
         IGridSizeReceiver {

   /**
    * Sixteen panels at section offsets -6 to 9 from the focus, created once in createPanels; the
    * visible grid is always a contiguous run of this vector.
    */
   private Vector<SectionalPlanPanelReslice> m_Panels = new Vector<SectionalPlanPanelReslice>();

   JScrollBar m_ScrollBar = null;

   private JButton m_GridButton;

   private JButton m_QuickshotButton;

   private JButton m_MaximizeButton;

   private JButton m_RestoreButton;

   private AbstractButton m_MirrorButton;

   private AbstractButton m_FullArcButton;

   private boolean m_MirrorSelected = false;
   private boolean m_FullArcSelected = false;

   JPanel m_BasePanel;

   JPanel m_EastPanel;

   GridSelectionDlg m_Dialog;

   /**
    * Index in m_Panels of the panel created with offset 0; setVisiblePanels and getFocusPanel
    * depend on it while the vector holds sixteen panels.
    */
   private int m_Focus = 6;

   /**
    * Starts at 16 so that the first setVisiblePanels call, with one panel, sees a change and
    * builds the layout; after that it is the number of panels shown.
    */
   private int m_PanelCnt = 16;

   LinkedList<BufferedImage> m_ImageCache = null;

   public VoxelCube m_Cube;

   private CubeOrientation m_Orientation;

   private int m_CurrentRowCnt = 1;

   private PlanActionController m_Controller;

   private AdjustmentListener m_AdjustmentListener;

   private AbstractUI m_CubeContainer;

   private String m_ModuleKey;

   /**
    * Cached from the last handled slice event: the rounded and the exact focused section, the
    * section count, and the section spacing in pixels.
    */
   private int m_CurrentSlice;
   private double m_CurrentDSlice;
   private int m_SliceCnt;
   private double m_SliceDistance;

   /**
    * Set by GENERATION_STATE mode events; while false, slice events are ignored and newly shown
    * panels are selected with false as the second argument.
    */
   private boolean m_GenerationState = false;

   protected JPanel m_GlassPanel;

   protected Window m_ParentWindow;

   public SectionalScrollPanelReslice(VoxelCube cube, CubeOrientation orient, AbstractUI container,
            PlanActionController controller, String moduleKey, Window parentWindow) {

      m_Cube = cube;
      m_Orientation = orient;
      m_CubeContainer = container;
      m_Controller = controller;
      m_ModuleKey = moduleKey;
      m_ParentWindow = parentWindow;
      m_Controller.addSliceChangeListener(this);
      m_Controller.addModeChangeListener(this);

      m_GlassPanel = (JPanel) m_CubeContainer.getMainFrame().getGlassPane();

      // createPanels must run first, because createGUI ends by calling setVisiblePanels, which
      // reads m_Panels.
      createPanels();
      createGUI();

      m_Controller.setFullCrossSectionMode(true);
      addMouseListener(new MouseAdapter() {
         public void mouseExited(MouseEvent me) {
            m_Controller.setHighlitedSection(-1);
         }
      });
   }

   private void createGUI() {

      m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
      m_ScrollBar.setMaximumSize(new Dimension(15, 9999));
      m_ScrollBar.setPreferredSize(new Dimension(15, 9999));
      m_ScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
      m_AdjustmentListener = new AdjustmentListener() {
         public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
            double index = adjustmentEvent.getValue();
            if (m_FullArcSelected) {
               // scroll value counts whole section distances; keep the current fractional offset
               double dratio = m_CurrentDSlice / m_SliceDistance;
               int ratio = (int) (m_CurrentDSlice / m_SliceDistance);
               double min = (dratio - ratio) * m_SliceDistance;
               index = (index * m_SliceDistance) + min;
            }
            // diff + m_CurrentDSlice equals index, so index itself is sent; in full-arc mode with
            // m_CurrentDSlice 25 and spacing 10, a bar value of 3 gives 3*10 + 5 = 35, and the
            // adjusting flag tells the controller whether the knob is still being dragged.
            double diff = index - m_CurrentDSlice;
            m_Controller
                     .setSectionalSlice(diff + m_CurrentDSlice, m_ScrollBar.getValueIsAdjusting());
         }
      };
      m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

      // The editor length is sqrt(2) times the cube's X size, the diagonal of a square with that
      // side.
      SectionSliceEditor sectionEditor = new SectionSliceEditor(m_Controller, m_ModuleKey, Math
               .sqrt(2.0)
               * m_Cube.getSizeX());
      m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this, sectionEditor
               .getPanel(), 4, 4, 20);

      // The glass pane is shown together with the dialog, and a press anywhere on it closes the
      // dialog and hides the pane again.
      m_GlassPanel.addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent me) {
            m_Dialog.dispose();
            m_GlassPanel.setVisible(false);
         }
      });
      Action action = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            // The glass pane goes up before the dialog, so that clicks outside the dialog reach
            // the listener above.
            m_GlassPanel.setVisible(true);
            m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
            m_Dialog.setVisible(true);
         }
      };

      m_GridButton = UITools.createButton(action, ResImg
               .loadIcon("i_show_ip_toolbar_shadow_16.png"), ResImg
               .loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"),
               ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS, true);

      m_Dialog.setLocationRelativeTo(m_GridButton);

      action = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            onQuickshot();
         }
      };

      m_QuickshotButton = UITools.createButton(action, ResImg.loadIcon("i_snapshot_shadow_16.png"),
               ResImg.loadIcon("i_snapshot_16_h.png"), ResImg.loadIcon("i_snapshot_16_s.png"),
               ResImg3D.TIP_QUICKSHOT, true);
      m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

      action = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            m_Controller.maximizeCrossSection(true);
            m_MaximizeButton.setVisible(false);
            m_RestoreButton.setVisible(true);
         }
      };

      m_MaximizeButton = UITools.createButton(action, ResImg.loadIcon("i_image_maximize_black_16.png"),
               ResImg.loadIcon("i_image_maximize_black_16_h.png"), ResImg
                        .loadIcon("i_image_maximize_black_16_s.png"), ResImg.TIP_IMAGE_MAXIMIZE, true);

      action = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            m_Controller.maximizeCrossSection(false);
            m_RestoreButton.setVisible(false);
            m_MaximizeButton.setVisible(true);
         }
      };

      m_RestoreButton = UITools.createButton(action, ResImg.loadIcon("i_image_restore_black_16.png"),
               ResImg.loadIcon("i_image_restore_black_16_h.png"), ResImg
                        .loadIcon("i_image_restore_black_16_s.png"), ResImg.TIP_IMAGE_RESTORE, true);

      action = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            // Mirror state is toggled from the flag, not read from the button, so setMirrorValue
            // keeps the flag and the button selection in step.
            m_MirrorSelected = !m_MirrorSelected;
            m_Controller.mirrorCrossSections(m_MirrorSelected);
         }
      };

      m_MirrorButton = Img3DModule.createButton(action, ResImg.loadIcon("i_mirror_shadow_16.png"),
                ResImg.loadIcon("i_mirror_black_16_s.png"), ResImg.loadIcon("i_mirror_black_16_h.png"),
                ResImg3D.L_MIRROR_CROSS_SECTIONS, true);
      m_MirrorButton.setEnabled(true);
      m_MirrorButton.setAlignmentX(0.0F);
      m_MirrorButton.setAlignmentY(0.0F);
      
      action = new AbstractAction() {
          public void actionPerformed(ActionEvent e) {
             // Full-arc state is read from the button, then the scroll bar range is rebuilt for
             // the new mode.
             m_FullArcSelected = m_FullArcButton.isSelected();
             m_Controller.setFullCrossSectionMode(m_FullArcSelected);
             updatePanel();
          }
       };

       m_FullArcButton = Img3DModule.createButton(action, ResImg.loadIcon("i_locked_16.png") ,
                 ResImg.loadIcon("i_locked_16_s.png") , ResImg.loadIcon("i_locked_16_h.png") ,
                 ResImg3D.L_FULL_ARC_MODE, true);
       m_FullArcButton.setEnabled(true);
       m_FullArcButton.setAlignmentX(0.0F);
       m_FullArcButton.setAlignmentY(0.0F);
       
      
      m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      m_GridButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      m_MirrorButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      m_FullArcButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      // Only one of maximize and restore is visible at a time, and the panel starts unmaximized.
      m_RestoreButton.setVisible(false);

      m_EastPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      JPanel eastInner = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      JPanel scrollPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      buttonPanel.add(Box.createVerticalStrut(1));
      buttonPanel.add(m_QuickshotButton);
      buttonPanel.add(m_GridButton);
      buttonPanel.add(Box.createVerticalStrut(1));

      scrollPanel.add(Box.createVerticalStrut(1));
      scrollPanel.add(m_ScrollBar);

      eastInner.add(buttonPanel);
      eastInner.add(scrollPanel);
      m_EastPanel.add(Box.createVerticalStrut(1));
      m_EastPanel.add(eastInner);
      m_EastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      eastInner.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      m_BasePanel = new JPanel();
      m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

      // With m_PanelCnt still 16 this always rebuilds and shows only m_Panels[6], the offset-0
      // panel (min = 6 - 0, max = 7).
      setVisiblePanels(1, 0, 1);

      this.setLayout(new BorderLayout());
      this.add(m_BasePanel, BorderLayout.CENTER);
      this.add(m_EastPanel, BorderLayout.EAST);
      eastInner.setOpaque(false);
      buttonPanel.setOpaque(false);
      scrollPanel.setOpaque(false);
      m_EastPanel.setOpaque(false);
      this.addComponentListener(new ComponentAdapter() {
         public void componentResized(ComponentEvent event) {
            m_Controller.panelResized();
         }
      });
   }

   /**
    * Detaches the bar from the controller; the next updatePanel call adds the listener back, so
    * the freeze lasts only until then.
    */
   public void freezeScroll() {
      m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
   }

   public void removeGlassPanel() {
      m_GlassPanel.setVisible(false);
   }

   /**
    * Centres the focus panel in an x by y grid: fx = x/2 and fy = y/2 rounded down, minus one when
    * y is even. For 4 by 3, fy = 1, fx = 2 and focus = 1*4 + 2 = 6; for 4 by 4, focus is also 6
    * and the window covers all sixteen panels. The controller is told only when the layout
    * actually changed, and an x of 0 or less only clears the grid button.
    */
   public void setGridSize(int x, int y) {
      m_GridButton.setSelected(false);
      if (x > 0) {
         int fx = 0;
         int fy;
         if (y % 2 == 0) {
            fy = (int) ((1.0 * y) / 2.0) - 1;
         } else {
            fy = (int) ((1.0 * y) / 2.0);
         }
         fx = (int) ((1.0 * x) / 2.0);
         int focus = fy * x + fx;

         boolean change = setVisiblePanels(x * y, focus, y);
         if (change)
            m_Controller.setPanelGrid(x * y, y, focus, m_ModuleKey);
      }
   }

   private void onQuickshot() {

      // The background thread calls quickshot with true, waits 200 ms, then calls it with false,
      // and drops any exception.
      Thread invertThread = new Thread(new Runnable() {
         public void run() {
            try {
               m_Controller.quickshot(m_ModuleKey, true);
               Thread.sleep(200);
               m_Controller.quickshot(m_ModuleKey, false);
            } catch (Exception e) {
            }
         }
      });
      IPrintablePanel[] panels = getVisiblePanels();
      // Runs on the calling thread with the visible panels in grid order, before the background
      // thread starts.
      m_CubeContainer.onQuickshot(panels, m_CurrentRowCnt, false, false, false, false, false);

      invertThread.start();
   }

   /**
    * Builds offsets -m_Focus up to m_PanelCnt - m_Focus - 1, that is -6 to 9, and only offset 0
    * gets the primary sagittal colour. Each panel listens to the controller itself, so it receives
    * events whether shown or not.
    */
   private void createPanels() {
      int max = m_PanelCnt - m_Focus;
      for (int i = -1 * m_Focus; i < max; i++) {
         Color color;
         if (i == 0)
            color = CubeOrientation.SAGITTAL;
         else
            color = CubeOrientation.SECONDARY_SAGITTAL;
         SectionalPlanPanelReslice panel = new SectionalPlanPanelReslice(m_Cube, m_Orientation, m_CubeContainer,
                  m_Controller, color, i, m_ModuleKey);
         m_Controller.addSliceChangeListener(panel);
         m_Controller.addModeChangeListener(panel);
         m_Panels.add(panel);
      }
   }

   /**
    * Index m_Focus holds the panel created with offset 0.
    */
   public SectionalPlanPanelReslice getFocusPanel() {
      return m_Panels.get(m_Focus);
   }

   /**
    * Registers every panel, hidden ones included, as a slice listener of a second controller as
    * well.
    */
   public void linkSliceChanges(PanActionController controller) {
      for (int i = 0; i < m_Panels.size(); i++) {
         controller.addSliceChangeListener(m_Panels.get(i));
      }
   }

   public void setButtonState(boolean maximized) {
      m_MaximizeButton.setVisible(!maximized);
      m_RestoreButton.setVisible(maximized);
   }

   /**
    * Reads bit 0x400 of a stored flag word; a set bit turns mirroring on, but a clear bit leaves
    * the current mirror state as it is.
    */
   public void setMirrorValue(int value) {
      if ((value & 0x400) == 1024) {
         m_MirrorSelected = true;
         m_MirrorButton.setSelected(true);
         m_Controller.mirrorCrossSections(m_MirrorSelected);
      }
   }

   /**
    * Writes the mirror state into bit 0x400 of val: 0x0005 becomes 0x0405 when mirrored, and
    * 0x0405 becomes 0x0005 when not.
    */
   public int getMirrorValue(int val) {
      int nval = val;
      if (m_MirrorSelected) {
         nval = nval | 0x400;
      } else {
         nval = nval & 0xfbff;
      }

      return nval;
   }

   public boolean getFullArcMode() {
      return m_FullArcSelected;
   }

   /**
    * Shows panels m_Focus - focus through m_Focus - focus + panelCnt - 1, so the offset-0 panel
    * lands at grid position focus; this needs focus <= 6 and panelCnt - focus <= 10, or Vector.get
    * throws. With nonzero rows, GridLayout derives the column count from the components and
    * ignores the column argument. Returns true only when the panel count or row count differed.
    */
   public boolean setVisiblePanels(int panelCnt, int focus, int rows) {
      boolean change = false;

      if (panelCnt != m_PanelCnt || rows != m_CurrentRowCnt) {
         m_PanelCnt = panelCnt;
         change = true;
         m_BasePanel.removeAll();
         m_BasePanel.setLayout(new GridLayout(rows, m_PanelCnt));
         int min = m_Focus - focus;
         int max = min + panelCnt;
         // Every panel is deselected first so that panels from the previous window lose their
         // selection; the shown ones are then reselected with the current generation state.
         for (SectionalPlanPanelReslice spp : m_Panels) {
            spp.setSelected(false, false);
         }
         for (int i = min; i < max; i++) {
            SectionalPlanPanelReslice panel = m_Panels.get(i);
            this.m_BasePanel.add(panel);
            panel.setSelected(true, m_GenerationState);
         }
         m_BasePanel.validate();

      }

      m_CurrentRowCnt = rows;

      return change;

   }

   public int getRowCnt() {
      return m_CurrentRowCnt;
   }

   public int getPanelCnt() {
      return m_PanelCnt;
   }

   /**
    * Casts each grid component; only panels added by setVisiblePanels sit in m_BasePanel, and they
    * come back in grid order.
    */
   public IPrintablePanel[] getVisiblePanels() {
      Component[] c = m_BasePanel.getComponents();
      IPrintablePanel[] panels = new IPrintablePanel[c.length];
      for (int i = 0; i < c.length; i++) {
         panels[i] = (IPrintablePanel) c[i];
      }

      return panels;
   }

   public String getModuleKey() {
      return this.m_ModuleKey;
   }

   /**
    * FULL_CROSSEC events bring the toggle button and the flag in line with the controller, then
    * rebuild the scroll range.
    */
   public void actionModeChangePerformed(ActionModeChangeEvent event) {
      int id = event.getID();
      boolean on = event.on();
      if (id == ActionModeChangeEvent.GENERATION_STATE) {
         m_GenerationState = on;
      } else if (id == ActionModeChangeEvent.FULL_CROSSEC) {
         m_FullArcButton.setSelected(on);
         m_FullArcSelected = on;
         updatePanel();
      }
   }

   @Override
   public void sliceChangePerformed(SliceChangeEvent event) {
      int id = event.getID();

      // Only section focus, section system and grid changes matter here, and only while generation
      // is on.
      if ((id == SliceChangeEvent.SECTIONAL_FOCUS_CHANGE
      || id == SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE || id == SliceChangeEvent.GRID_CHANGE)
               && m_GenerationState ) {

         SliceControllerPan sc = (SliceControllerPan) event.getSource();
         boolean update = false;

         double dval = sc.getCurrentSection();
         // Rounds to the nearest section for non-negative values, e.g. 2.6 gives 3 and 2.4 gives
         // 2.
         int round = (int) (dval + 0.5);
         m_CurrentSlice = round;
         if (dval != m_CurrentDSlice) {
            this.m_CurrentDSlice = dval;
            update = true;
         }
         int val = sc.getSections().size();
         if (val != m_SliceCnt) {
            this.m_SliceCnt = val;
            update = true;
         }

         // Spacing in pixels is section distance divided by pixel size, e.g. 1.0 / 0.2 = 5.
         dval = sc.getSectionDistance() / sc.getPixelSize();

         if (dval!= m_SliceDistance) {
             this.m_SliceDistance = dval;
             update = true;
          }
         
         // The scroll bar is rebuilt only when position, count or spacing changed.
         if (update) {
            updatePanel();
         }
      }
   }

   public void updatePanel() {
      // The listener is removed while values are set, so that this change is not sent back to the
      // controller as a user scroll.
      m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
      int min = 0;
      int max = m_SliceCnt - 1;
      int current = m_CurrentSlice;

      int intDist = (int) (m_SliceDistance + 0.5);

      // In full-arc mode the bar counts whole spacings instead of slices. With 101 slices, spacing
      // 10 and current slice 25: ratio 2, before 2, after 75/10 = 7, slen 9, modSliceCount 100/10
      // = 10, so max is 9 and the value is 2.
      if (m_FullArcSelected) {
         int ratio = (int) (m_CurrentDSlice / m_SliceDistance);

         int before = (int) (m_CurrentSlice / m_SliceDistance);
         int after = (int) ((m_SliceCnt - 1 - m_CurrentSlice) / m_SliceDistance);
         int slen = before + after;
         int modSliceCount = (int) ((m_SliceCnt - 1) / (m_SliceDistance));
         if (slen < modSliceCount) {
            max = slen;
         } else {
            max = modSliceCount;
         }
         current = ratio;
      }
      // Extent 0 lets the value reach max; a block step moves one spacing in either mode.
      m_ScrollBar.setValues(current, 0, min, max);
      m_ScrollBar.setBlockIncrement(m_FullArcSelected ? 1 : intDist);
      m_ScrollBar.setUnitIncrement(1);
      m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

   }

}
