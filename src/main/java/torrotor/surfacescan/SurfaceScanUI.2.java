package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import com.planmeca.jicp.JICP;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Locale;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.VirtualUniverse;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.OverlayList;

public class SurfaceScanUI extends AbstractUI
    implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter {

  SurfaceScanActionController m_Controller; // knows how to handle user's action
  private JPanel m_ControlPanel;
  protected JPanel m_BufferPanelLeft;
  protected JPanel m_BufferPanelRight;
  protected JSplitPane m_CenterPanel;
  protected JPanel m_UpperPanel;
  protected JSplitPane m_LowerPanel;
  protected JPanel m_LowerLeftPanel;
  protected JPanel m_LowerRightPanel;

  protected JPanel m_RendControlsPanel;
  protected JPanel m_RendLabelPanel;

  protected AbstractUI.PanelFiFo m_PanelFiFo;

  protected AbstractRenderingPanel m_RendererPanel; // !=null means Renderer supported
  protected PropertyChangeListener m_LowerPanelListener;
  protected JPanel m_GeneralControlsPanel;
  protected JPanel m_GeneralControlsLabelPanel;
  protected JPanel m_AdjustPanel;
  protected JPanel m_AdjustLabelPanel;
  protected JPanel m_ROIControlsPanel;
  protected JPanel m_ROIControlsLabelPanel;
  protected JPanel m_TrimControlsPanel;
  protected JPanel m_TrimControlsLabelPanel;
  protected JPanel m_RendModeControlsPanel;
  protected JPanel m_RendModeControlsLabelPanel;
  protected JPanel m_MeasurementControlsPanel;
  protected JPanel m_MeasurementControlsLabelPanel;
  protected JPanel m_FittingControlsPanel;
  protected JPanel m_FittingControlsLabelPanel;
  protected JToggleButton m_MoveButton;
  protected JToggleButton m_ROIButton;
  protected JToggleButton m_ShowMeasButton;
  protected JToggleButton m_MeasureButton;
  protected JToggleButton m_2SurfaceMeasButton;
  protected JToggleButton m_SelectMeasButton;

  // 3D stuff
  private VirtualUniverse m_Universe = null;
  private Locale m_Locale;
  private PMCanvas3D m_Canvas;
  private View m_View;
  private DirectionalLight m_Light1;
  private BranchGroup m_Scene;
  private Background m_Background;
  private boolean m_calibrating = false;

  // Object Browser
  private JTree m_OBTree;
  private ObjectBrowserModel m_OBModel;
  private Runnable m_OBTreeUpdater;

  JPanel m_ChkBoxPanel;
  JLabel m_ChkBoxLabel;

  int m_MainImageId = 0;

  JToggleButton m_ModeButtons[] = null;

  JICP m_JICP = null;
  Component m_OldGlassPane = null;
  ProgressMonitor m_ProgressMonitor = null;
  
  
  private TransformGroup m_VpTG;
  private CameraView m_MainCamera = null;
  private CameraView m_Camera1 = null;
  private CameraView m_Camera2 = null;
  private CameraView m_Camera3 = null;
  private CameraView m_Camera4 = null;
  

  // checklist stuff
  class CheckRenderer implements TreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
        boolean expanded, boolean leaf, int row, boolean hasFocus) {
      if (value instanceof ControllableShape3D) {
        return (JPanel) ((ControllableShape3D) value).getAttachedObject();
      } else {
        return m_ChkBoxPanel;
      }
    }
  }

  private void createGUI() {
    m_DrawArrowButton = new JToggleButton();
    m_DrawTextButton = new JToggleButton();
    m_DrawRectButton = new JToggleButton();
    m_DrawEllipseButton = new JToggleButton();

    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    // Init 3D

    // find the monitor that contains a point near the top-left corner of the main application
    int maxScreen = 0;

    // The probe point is offset 100 pixels right and down from the frame's top-left corner, so a
    // frame whose corner sits exactly on a monitor edge is still placed on the monitor that shows
    // most of it.
    Point p = m_Img3DModule.m_App.getMainFrame().getLocationOnScreen();
    p.x += 100;
    p.y += 100;

    int screenNro = 0;
    boolean found = false;
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gs = ge.getScreenDevices();
    // Stops at the first configuration whose bounds contain the point. screenNro counts devices,
    // not configurations, so it only advances after all configurations of one device have been
    // checked.
    for (GraphicsDevice gd : gs) {
      for (GraphicsConfiguration gc : gd.getConfigurations()) {
        Rectangle r = gc.getBounds();
        if (r.contains(p)) {
          maxScreen = screenNro;
          found = true;
          break;
        }
      }
      if (found) {
        break;
      }
      screenNro++;
    }

    if (!found) {
      maxScreen = 0;
    }

    // Falls back to monitor 0 when no screen configuration contains the probe point, e.g. when the
    // frame sits partly off-screen; the chosen index is passed to every CameraView below.
    System.out
        .println("SurfaceScanUI:createGUI:MainFrame running on monitor:" + maxScreen);
    

    m_Universe = new VirtualUniverse();
    m_Locale = new Locale(m_Universe);

    // Only the main camera is created with true; the four extra cameras share the same monitor
    // index so that all views render on the same screen as the main frame.
    m_MainCamera = new CameraView(true,maxScreen);
    m_VpTG = m_MainCamera.getViewPlatformTransformGroup();
    m_View = m_MainCamera.getView();

    m_Camera1 = new CameraView(false,maxScreen);
    m_Camera2 = new CameraView(false,maxScreen);
    m_Camera3 = new CameraView(false,maxScreen);
    m_Camera4 = new CameraView(false,maxScreen);
    
    m_Canvas = m_MainCamera.getCanvas3D();

    m_Scene = new BranchGroup();
    createSceneGraph(m_Scene);

    m_Canvas.addModeChangeListener(this);

    // Must run after createSceneGraph, because the light and background passed here are fields
    // that the scene setup is expected to fill in.
    m_Canvas.setUniverse(m_Scene, m_Light1, m_Background, m_Universe, m_View, m_Locale, m_VpTG);

    // add views to locale
    m_Locale.addBranchGraph(m_MainCamera.getRootBG());    
    // Every camera's root branch is attached to the locale before the scene branch; a camera left
    // out here never becomes part of the live universe.
    m_Locale.addBranchGraph(m_Camera1.getRootBG());
    m_Locale.addBranchGraph(m_Camera2.getRootBG());
    m_Locale.addBranchGraph(m_Camera3.getRootBG());
    m_Locale.addBranchGraph(m_Camera4.getRootBG());


    m_Locale.addBranchGraph(m_Scene);

    m_UpperPanel = new JPanel();
    m_UpperPanel.setLayout(new BorderLayout());
    // A zero minimum and maximum size leaves the split pane free to shrink the 3D canvas area all
    // the way when the divider moves.
    m_UpperPanel.setMaximumSize(new Dimension(0, 0));
    m_UpperPanel.setMinimumSize(new Dimension(0, 0));
    m_UpperPanel.add(m_Canvas);
    m_UpperPanel.setBackground(new Color(0xfa, 0xfb, 0xfd));

    m_LowerLeftPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_LowerLeftPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_LowerRightPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_LowerRightPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_ControlPanel.setMaximumSize(new Dimension(100, 9999));

    setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    Border outBorder = new RoundedBorder(10, 1.5f, new Color(0x5a, 0x75, 0xbc));
    Border eb = BorderFactory.createEmptyBorder(0, 4, 0, 3);
    m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(eb, outBorder));
    m_ControlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    // Running total of the control column height when every section is collapsed. Each section
    // adds 36 for its label row, and the overlay section adds a further 200 for its list; the
    // total goes to m_PanelFiFo.setClosedSize.
    int closedSize = 0; // size when elements closed

    // control pane added here as they are visible
    // add general control panels
    m_GeneralControlsPanel = createGeneralControlsPanel();
    m_GeneralControlsLabelPanel = getLabelPanel(ResImg3D.L_GENERAL, true);
    m_GeneralControlsLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(java.awt.event.MouseEvent me) {
        if (m_GeneralControlsPanel.isVisible()) {
          // The index given to close and open must match the index passed to addElement for the
          // same panel, 0 through 8 here; a mismatch toggles the wrong section.
          m_PanelFiFo.close(0);
        } else {
          m_PanelFiFo.open(0);
        }
      } // end mousePressed()

    });
    closedSize += 36;
    // Component 3 of the label panel is cast to JLabel, so getLabelPanel must keep a JLabel at
    // that position in every label panel.
    m_PanelFiFo.addElement(0, m_GeneralControlsPanel, (JLabel) m_GeneralControlsLabelPanel.getComponent(3));
    m_GeneralControlsPanel.setVisible(true);
    m_ControlPanel.add(m_GeneralControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_GeneralControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // add image processing panels
    m_AdjustPanel = createAdjustPanel();

    m_AdjustLabelPanel = getLabelPanel(ResImg3D.L_IMAGE_PROCESSING, true);
    m_AdjustLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(java.awt.event.MouseEvent me) {
        if (m_AdjustPanel.isVisible()) {
          m_PanelFiFo.close(1);
        } else {
          m_PanelFiFo.open(1);
        }
      } // end mousePressed()

    });
    closedSize += 36;
    m_PanelFiFo.addElement(1, m_AdjustPanel, (JLabel) m_AdjustLabelPanel.getComponent(3));
    m_AdjustPanel.setVisible(true);
    m_ControlPanel.add(m_AdjustLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_AdjustPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // Actions for the slider
    m_WindowSliderChangeListener = new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        // The three slider listeners differ only in the last argument to updateProfaceTexture, 1
        // for window, 2 for level and 3 for sharpen. The texture is refreshed only when the
        // adjusted shape belongs to the main image; other shapes only get their slider values
        // re-applied.
        ControllableShape3D csAdjust = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        if (csAdjust != null && csAdjust.getUserData() != null
            && csAdjust.getUserData() instanceof SurfaceModel) {
          SurfaceModel sm = (SurfaceModel) csAdjust.getUserData();

          setSliders(sm.getSurfaceParams().getImageID());

          if (sm.getSurfaceParams().getImageID() == m_MainImageId) {
            updateProfaceTexture(csAdjust, 1);
          }
        }
      }
    };
    m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

    m_LevelSliderChangeListener = new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        ControllableShape3D csAdjust = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        if (csAdjust != null && csAdjust.getUserData() != null
            && csAdjust.getUserData() instanceof SurfaceModel) {
          SurfaceModel sm = (SurfaceModel) csAdjust.getUserData();

          setSliders(sm.getSurfaceParams().getImageID());
          if (sm.getSurfaceParams().getImageID() == m_MainImageId) {
            updateProfaceTexture(csAdjust, 2);
          }
        }
      }
    };
    m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

    m_SharpenSliderChangeListener = new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        ControllableShape3D csAdjust = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        if (csAdjust != null && csAdjust.getUserData() != null
            && csAdjust.getUserData() instanceof SurfaceModel) {
          SurfaceModel sm = (SurfaceModel) csAdjust.getUserData();

          setSliders(sm.getSurfaceParams().getImageID());

          if (sm.getSurfaceParams().getImageID() == m_MainImageId) {
            updateProfaceTexture(csAdjust, 3);
          }
        }
      }
    };
    m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

    // The current slider positions are pushed once at startup, because the listeners above only
    // react to later changes.
    setWindow(m_WindowSlider.getValue());
    setLevel(m_LevelSlider.getValue());

    setSharpen(m_SharpenSlider.getValue());

    // add rendering mode control panels
    m_RendModeControlsPanel = createRendModeControlsPanel();

    m_RendModeControlsLabelPanel = getLabelPanel(ResImg3D.L_REND_MODE, true);
    m_RendModeControlsLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(java.awt.event.MouseEvent me) {
        if (m_RendModeControlsPanel.isVisible()) {
          m_PanelFiFo.close(2);
        } else {
          m_PanelFiFo.open(2);
        }
      } // end mousePressed()

    });
    closedSize += 36;
    m_PanelFiFo.addElement(2, m_RendModeControlsPanel, (JLabel) m_RendModeControlsLabelPanel.getComponent(3));
    m_RendModeControlsPanel.setVisible(true);
    m_ControlPanel.add(m_RendModeControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_RendModeControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // add roi control panels
    m_ROIControlsPanel = createROIControlsPanel();

    m_ROIControlsLabelPanel = getLabelPanel(ResImg3D.L_ROI, true);
    m_ROIControlsLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(java.awt.event.MouseEvent me) {
        if (m_ROIControlsPanel.isVisible()) {
          m_PanelFiFo.close(3);
        } else {
          m_PanelFiFo.open(3);
        }
      } // end mousePressed()

    });
    closedSize += 36;
    m_PanelFiFo.addElement(3, m_ROIControlsPanel, (JLabel) m_ROIControlsLabelPanel.getComponent(3));
    m_ROIControlsPanel.setVisible(true);
    m_ControlPanel.add(m_ROIControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_ROIControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    ///////////////////////////////////////
    // add trim control panels
    m_TrimControlsPanel = createTrimControlsPanel();

    m_TrimControlsLabelPanel = getLabelPanel(ResImg3D.L_TRIM, true);
    m_TrimControlsLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(java.awt.event.MouseEvent me) {
        if (m_TrimControlsPanel.isVisible()) {
          m_PanelFiFo.close(4);
        } else {
          m_PanelFiFo.open(4);
        }
      } // end mousePressed()

    });
    closedSize += 36;
    m_PanelFiFo.addElement(4, m_TrimControlsPanel, (JLabel) m_TrimControlsLabelPanel.getComponent(3));
    m_TrimControlsPanel.setVisible(true);
    m_ControlPanel.add(m_TrimControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_TrimControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    ///////////////////////////////////////
    // add measurement control panels
    m_MeasurementControlsPanel = createMeasurementControlsPanel();

    m_MeasurementControlsLabelPanel = getLabelPanel(ResImg3D.L_MEAS, true);
    m_MeasurementControlsLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(java.awt.event.MouseEvent me) {
        if (m_MeasurementControlsPanel.isVisible()) {
          m_PanelFiFo.close(5);
        } else {
          m_PanelFiFo.open(5);
        }
      } // end mousePressed()

    });
    closedSize += 36;
    m_PanelFiFo.addElement(5, m_MeasurementControlsPanel, (JLabel) m_MeasurementControlsLabelPanel.getComponent(3));
    m_MeasurementControlsPanel.setVisible(true);
    m_ControlPanel.add(m_MeasurementControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_MeasurementControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    ///////////////////////////////////////
    // add fitting control panels
    m_FittingControlsPanel = createFittingControlsPanel();

    m_FittingControlsLabelPanel = getLabelPanel(ResImg3D.L_FITTING, true);
    m_FittingControlsLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(java.awt.event.MouseEvent me) {
        if (m_FittingControlsPanel.isVisible()) {
          m_PanelFiFo.close(6);
        } else {
          m_PanelFiFo.open(6);
        }
      } // end mousePressed()

    });

    closedSize += 36;
    m_PanelFiFo.addElement(6, m_FittingControlsPanel, (JLabel) m_FittingControlsLabelPanel.getComponent(3));
    m_FittingControlsPanel.setVisible(true);

    m_ControlPanel.add(m_FittingControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_FittingControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    ///////////////////////////////////////
    // add render control panels, ie. parameters
    if (m_RendererPanel != null) {
      m_RendLabelPanel = getLabelPanel(ResImg3D.L_CBVT_REND, false);
      m_RendControlsPanel = createRendCntlPanel(false);

      m_RendLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

        // This section starts hidden (setVisible(false) below) and tracks its own state instead of
        // asking the panel. It flips on every press, even when open(7) was skipped because no
        // voxel data is available, so the next press then calls close(7).
        boolean isVisible = false;

        @Override
        public void mousePressed(java.awt.event.MouseEvent me) {
          if (isVisible) {
            m_PanelFiFo.close(7);
          } else {
            if (m_VoxelCube.dataAvailable()) {
              m_PanelFiFo.open(7);
            }
          }

          isVisible = !isVisible;
        } // end mousePressed()

      });
      m_PanelFiFo.addElement(7, m_RendControlsPanel, (JLabel) m_RendLabelPanel.getComponent(3));
      m_RendControlsPanel.setVisible(false);

      m_ControlPanel.add(m_RendLabelPanel);
      m_ControlPanel.add(Box.createVerticalStrut(8));
      m_ControlPanel.add(m_RendControlsPanel);
      m_ControlPanel.add(Box.createVerticalStrut(10));
      closedSize += 36;
    }

    ///////////////////////////////////////
    // add overlay panels

    if (m_RendererPanel != null) {

      m_OverlayList = new OverlayList(m_Controller, m_Img3DModule);

      m_OverlayLabelPanel = getLabelPanel(ResImg3D.L_3D_OVERLAYS, true);
      m_OverlayLabelPanel.addMouseListener(new java.awt.event.MouseAdapter() {

        // The overlay section starts visible, so the first press closes it; the flag is flipped
        // before it is tested.
        boolean isVisible = true;

        @Override
        public void mousePressed(java.awt.event.MouseEvent me) {
          isVisible = !isVisible;

          if (isVisible) {
            m_PanelFiFo.open(8);
          } else {
            m_PanelFiFo.close(8);
          }
        } // end mousePressed()

      });

      m_PanelFiFo.addElement(8, m_OverlayList, (JLabel) m_OverlayLabelPanel.getComponent(3));
      m_OverlayList.setVisible(true);

      m_ControlPanel.add(m_OverlayLabelPanel);
      m_ControlPanel.add(Box.createVerticalStrut(8));
      m_ControlPanel.add(m_OverlayList);
      m_ControlPanel.add(Box.createVerticalStrut(10));
      // The overlay list adds 200 on top of the 36 for its label row to the collapsed height.
      closedSize += 36 + 200;
    }

    // add what will be used in panel control
    m_PanelFiFo.setClosedSize(closedSize);

    // //////////////////////////////////////
    // add object browser
    m_LowerLeftPanel = new JPanel();
    m_LowerLeftPanel.setLayout(new GridLayout(1, 3));
    m_LowerLeftPanel.setBackground(Color.BLACK);
    // The preferred width is half of the voxel cube view's center panel width, which makes
    // m_VoxelCubeUI a precondition at this point.
    m_LowerLeftPanel.setPreferredSize(new Dimension(m_Img3DModule.m_VoxelCubeUI.getCenterPanelWidth() / 2,
        300));
    m_OBModel = new ObjectBrowserModel();
    m_OBTree = new JTree(m_OBModel);

    m_OBTree.addTreeSelectionListener(new TreeSelectionListener() {
      LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();

      @Override
      public void valueChanged(TreeSelectionEvent e) {
      }
    });

    m_OBTree.setBackground(Color.BLACK);

    m_OBTreeUpdater = new Runnable() {

      @Override
      public void run() {
        // Tree repaints are skipped while m_calibrating is set.
        if (!m_calibrating) {
          m_OBTree.updateUI();
        }
      }
    };

    m_ChkBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_ChkBoxPanel.setPreferredSize(new Dimension(125, 24));
    m_ChkBoxLabel = new JLabel(" " + ResImg3D.L_IMAGES.toUpperCase());
    m_ChkBoxLabel.setForeground(Color.WHITE);
    m_ChkBoxPanel.setBackground(Color.BLACK);
    m_ChkBoxPanel.add(m_ChkBoxLabel);

    m_LowerLeftPanel.add(m_OBTree);

    // The Class.forName probe makes a missing Java3D install surface as a logged Throwable here
    // rather than as a failure elsewhere; the renderer panel is only registered for image changes
    // when the probe passes.
    if (m_RendereringEnabled) {
      try {
        // find out if such classes exists, throws exception if not
        Class.forName("javax.media.j3d.Canvas3D");
        // add if visualization if used
        m_ImageController.addImageChangeListener(m_RendererPanel);
      } catch (Throwable t) {
        System.out.println("Java3D Init Error");
        t.printStackTrace(System.out); // some other initialization problem
      }
    }

    if (m_RendererPanel != null) { // init renderer panel
      m_ActionRestore = new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
          // A negative previous location means the view was never maximized. Defaults are then
          // derived from the current size, e.g. a 1000x800 center panel gives center 320, upper
          // 500 and lower 714.
          if (m_PrevCenterLocation < 0) {
            m_PrevCenterLocation = (int) (m_CenterPanel.getHeight() / 2.5);
            m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
            m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
          }
          m_IsMaximized = false;
          // The restored canvas is square. Its side is the smaller of the width right of the lower
          // divider and the height below the center divider, each minus a 30 pixel margin.
          int min = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
          int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
          if (min > h) {
            min = h;
          }
          m_RendererPanel.setCanvasSize(new Dimension(min, min));
          m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
          m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
          m_RendererPanel.setIsMaximized(false);
        }
      };
      m_ActionMaxR = new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
          // Saves the divider positions only on the first maximize, so repeated maximize actions
          // do not overwrite the locations that restore needs.
          if (!m_IsMaximized) {
            m_IsMaximized = true;
            m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
            m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
            m_CenterPanel.setDividerLocation(m_MinCenterLocation);
            m_LowerPanel.setDividerLocation(m_MinLowerLocation);
            m_RendererPanel.setIsMaximized(true);
            m_RendererPanel.setVisible(true);

            // When maximized the canvas is a square with the side of the center panel height minus
            // 8.
            int d = m_CenterPanel.getHeight() - 8;
            m_RendererPanel.setCanvasSize(new Dimension(d, d));
          }
        }
      };
    }

    // renderer panel
    m_LowerRightPanel.setBackground(Color.BLACK);

    // Without a renderer the lower right side keeps the earlier empty panel with a black
    // background.
    if (m_RendererPanel != null) {
      m_LowerRightPanel = createRendPanel(false);
    }

    m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_LowerLeftPanel, m_LowerRightPanel);
    m_LowerPanelListener = new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent event) {
      }
    };
    m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);

    // The right component may collapse to nothing, which lets the object browser take the full
    // width.
    m_LowerPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
    m_LowerPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));

    m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel);
    m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_CenterPanel.setOneTouchExpandable(true);

    Dimension dim = UITools.getUsableScreenSize(m_Img3DModule.getAppFrame());
    // The vertical divider starts at half of the usable screen height, not half of the panel's own
    // height.
    m_CenterPanel.setDividerLocation((int) (1.0 * dim.getHeight() / 2));
    m_CenterPanel.setDividerSize(m_DividerSize);

    m_BufferPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_BufferPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    m_BufferPanelRight = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_BufferPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    add(m_BufferPanelLeft);
    add(m_CenterPanel);
    add(m_BufferPanelRight);
    add(m_ControlPanel);

    // Must run after the panels are added, since it reads the voxel cube view's current height as
    // the upper limit for open sections.
    m_PanelFiFo.setMaxSize(m_Img3DModule.m_VoxelCubeUI.getHeight());

    // The order of this array is the order of the mode buttons used wherever m_ModeButtons is
    // indexed.
    JToggleButton[] modeButtonsT = { m_MoveButton, m_ROIButton, m_ShowMeasButton, m_MeasureButton,
        m_2SurfaceMeasButton, m_SelectMeasButton };

    m_ModeButtons = modeButtonsT;

    m_OBTree.setCellRenderer(new CheckRenderer());
    m_OBTree.setCellEditor(new CheckEditor());
    m_OBTree.setEditable(true);

    // glasspane listens mouse events of its wrapped component if ensured that it is visible
    // allows to get interrupted progress
    m_OldGlassPane = getMainFrame().getGlassPane();

    // Each press on the glass pane makes it visible again so it keeps receiving clicks. A canceled
    // progress monitor only stops the fit when a JICP instance exists; after that the glass pane
    // is hidden.
    m_OldGlassPane.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent me) {
        m_OldGlassPane.setVisible(true);
        m_OldGlassPane.validate();
        if ((m_ProgressMonitor != null) && m_ProgressMonitor.isCanceled() && (m_JICP != null)) {
          m_JICP.cancel();
          m_OldGlassPane.setVisible(false);
        }
      }
    });
    setVisible(true);
  } // createGUI()
  
} // SurfaceScanUI
