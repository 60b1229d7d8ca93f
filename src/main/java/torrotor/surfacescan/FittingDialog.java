/*
 * Lets the user load a before and an after surface model into two side-by-side 3D views, mark the
 * areas to fit on each, and start the fit. Each side is an inner GUI object that owns its own
 * scene graph, canvas, tool buttons, loaded CImage and ControllableShape3D, whose user data is the
 * SurfaceModel. A side's area can be marked as the whole model (add-to-group button) or as points
 * painted with a brush ROI, and either can be cleared again. The dialog shares state across both
 * sides: the last loaded image subtype, whether a volume exists, the per-side selection flags and
 * the Fit button. checkSelection recomputes these flags, the Fit button and the help text after
 * each selection change. On Fit, the CImages, both groups and, for subtype 111, a camera-derived
 * transform are handed to SurfaceScanUI, which performs the fit.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.typesg.SurfaceParams;

/**
 * Dialog where the user selects a before and an after model and the areas used to fit them together
 * 
 */
public class FittingDialog extends RxDialog
{
  /**
   * Receives the CImages, the group assignments (B for before, A for after), the fit request and
   * the overlay and deviation-map flags.
   */
  private SurfaceScanUI m_SurfaceScanUI;
  /**
   * Supplies the imaging proxy and patient used to pick and load files, and the proxy used to
   * fetch per-image binary attachments.
   */
  private Img3DModule m_Module;
  /**
   * Before side goes on the west and after side on the east; both are built once in the
   * constructor and reused through reset().
   */
  private GUI m_BeforeGUI = null;
  private GUI m_AfterGUI = null;
  /**
   * Read only in onOK after the fit; selectFile enables it only for subtypes 100 and 110 when a
   * volume exists.
   */
  private JCheckBox m_SaveOverlayOffset;
  /**
   * Enabled by selectFile for subtypes 100 and 110 whether or not a volume exists, and disabled
   * for subtype 111.
   */
  private JCheckBox m_ShowDeviationMap;
  /**
   * Set by resetPanel; decides whether the overlay checkbox can be enabled and which help text is
   * shown once both sides are selected.
   */
  private boolean m_VolumeExists = false;
  /**
   * Subtype of the most recently loaded file on either side, or -1 after reset; a single field
   * shared by both sides, so loading the second side replaces the value from the first.
   */
  private int m_ImageType = -1;
  /**
   * Recomputed from the models by checkSelection; the direct assignments in the tool handlers are
   * overwritten when those handlers call checkSelection.
   */
  private boolean m_AfterGroupSelected = false;
  private boolean m_BeforeGroupSelected = false;
  /**
   * Passed to each canvas at construction and applied again in GUI.reset, so a change made through
   * resetPanel takes effect on the next reset.
   */
  private boolean m_IsParallelProjection = false;
  /**
   * HELP_1 is shown at start, HELP_2 while either side lacks a selection, and HELP_3, 4 or 5 once
   * both sides have one, depending on the subtype and on m_VolumeExists.
   */
  private String FITTING_WIZARD_HELP_1 = "Select the before model on the left and the after model on the right.";
  private String FITTING_WIZARD_HELP_2 = "Select areas to be used in fitting by using the tools on the right.";
  private String FITTING_WIZARD_HELP_3 = "Set both models painted area toward the user and front teeth up. Press 'Done'.";
  private String FITTING_WIZARD_HELP_4 = "Select 'Save Overlay Offset' if you want to save the fitting result as an ovelay. Press 'Done'.";
  private String FITTING_WIZARD_HELP_5 = "Press 'Done'.";

  // Defaults for the pan and tilt when starting the widget (degrees)
  protected final int INIT_PAN = 180;
  /**
   * Used with INIT_PAN as the starting camera angles in setCImage each time a model is loaded.
   */
  protected final int INIT_TILT = -90;

  /**
   * Constructor
   */
  public FittingDialog(Img3DModule module, Frame owner, SurfaceScanUI ui, String title, boolean modal, boolean isParallel)
  {
    super(owner, title, modal, true);
    m_Module = module;
    m_SurfaceScanUI = ui;
    m_IsParallelProjection = isParallel;

    // The projection flag must be stored before these GUI objects are built, because the GUI
    // constructor passes it to the new canvas.
    m_BeforeGUI = new GUI(true);
    m_AfterGUI = new GUI(false);

    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    mainPanel.setBorder(BorderFactory.createEmptyBorder());
    mainPanel.add(m_BeforeGUI.getGUI(), BorderLayout.WEST);
    mainPanel.add(m_AfterGUI.getGUI(), BorderLayout.EAST);

    this.add(mainPanel);

    setHelpText(FITTING_WIZARD_HELP_1);
    // The returned button panel is where the two checkboxes are inserted below.
    JPanel p = addOkCancelPanel();
    m_ButtonOK.setText(RxText.L_FIT);
    // Fit stays disabled until checkSelection finds a selection on both sides.
    m_ButtonOK.setEnabled(false);

    // Both checkboxes start hidden and disabled; resetPanel makes them visible, and selectFile
    // enables them by subtype.
    m_SaveOverlayOffset = new JCheckBox(ResImg3D.TIP_SAVE_OVERLAY_OFFSET);
    m_SaveOverlayOffset.setSelected(false);
    m_SaveOverlayOffset.setEnabled(false);
    m_SaveOverlayOffset.setOpaque(false);
    m_SaveOverlayOffset.setVisible(false);

    m_ShowDeviationMap = new JCheckBox(ResImg3D.TIP_SHOW_DEVIATION_MAP);
    m_ShowDeviationMap.setSelected(false);
    m_ShowDeviationMap.setEnabled(false);
    m_ShowDeviationMap.setOpaque(false);
    m_ShowDeviationMap.setVisible(false);

    // Each insert goes to index 0, so the deviation-map box, inserted last, ends up first and both
    // precede the OK and Cancel buttons.
    p.add(m_SaveOverlayOffset, 0);
    p.add(m_ShowDeviationMap, 0);

    // Resize
    this.pack();
  }

  /**
   * Reset panel
   */
  public void resetPanel(boolean aVolumeExists, boolean isParallel)
  {
    // Returns the dialog to its first wizard step: both sides are emptied and their tools
    // disabled, the checkboxes are shown unchecked and disabled, Fit is disabled and the subtype
    // is forgotten.
    m_VolumeExists = aVolumeExists;
    m_ImageType = -1;
    m_IsParallelProjection = isParallel;
    m_AfterGroupSelected = false;
    m_BeforeGroupSelected = false;

    m_BeforeGUI.reset();
    m_AfterGUI.reset();

    m_SaveOverlayOffset.setVisible(true);
    m_SaveOverlayOffset.setEnabled(false);
    m_SaveOverlayOffset.setSelected(false);
    m_ShowDeviationMap.setVisible(true);
    m_ShowDeviationMap.setEnabled(false);
    m_ShowDeviationMap.setSelected(false);
    m_ButtonOK.setEnabled(false);
    setHelpText(FITTING_WIZARD_HELP_1);
    // Clears every grouping held by SurfaceScanUI, so A and B assignments from an earlier use do
    // not carry into this one.
    m_SurfaceScanUI.onRemoveAllGroupings();
  }

  /**
   * Do what is needed when user presses Fit 
   */
  @Override
  protected void onOK()
  {

    // The CImages are handed over before any group is built, so SurfaceScanUI has both images when
    // the groups and the fit are processed.
    m_SurfaceScanUI.setCImagesForAfterAndBeforeGroup(m_BeforeGUI.getCImage(), m_AfterGUI.getCImage());   
    
    // A new Matrix4d is all zeros, so for subtypes other than 111 a zero matrix is what gets
    // passed with group A.
    Matrix4d matWtoA = new Matrix4d();

    // The transform is built only for image subtype 111
    if (m_ImageType == 111)
    {
      // Build the transform  
      double offset = 0;
      // Before camera, taken with zero offset and the flag set to false.
      Transform3D camInWorldTfxB = m_BeforeGUI.m_Canvas.getCameraInWorldTfx(offset, false);
      Matrix4d matB = new Matrix4d();
      camInWorldTfxB.get(matB);
      
      // The after camera is offset by the sum of both sides' half-depths from setCImage; for
      // example, bounding-box depths of 20 and 10 give 10 + 5 = 15.
      offset = m_BeforeGUI.m_Offset + m_AfterGUI.m_Offset; 
      Transform3D camInWorldTfxA = m_AfterGUI.m_Canvas.getCameraInWorldTfx(offset, true);      
      Matrix4d matA = new Matrix4d();
      camInWorldTfxA.get(matA);
      // The inverted after camera-in-world maps after-world points into the shared camera frame,
      // and matB then maps them into the before world, so matWtoA = matB × matA⁻¹.
      matA.invert();
      
      matWtoA.mul(matB, matA);
    }

    // Compose the group sets

    // Before model
    if (m_BeforeGUI.getSelectionIndices() != null)
    { // These points have already been selected
      m_SurfaceScanUI.addROIToGroup(Color.BLUE, SurfaceScanUI.FITGroup.B, false, m_BeforeGUI.getSelectionIndices(), null);
    }
    else
    {
      m_SurfaceScanUI.addToGroup(Color.BLUE, SurfaceScanUI.FITGroup.B, true, null);
    }

    // After model is added after the before model, together with the transform
    if (m_AfterGUI.getSelectionIndices() != null)
    { // These points have already been selected
      // Only group A gets the transform, and it is added after group B.
      m_SurfaceScanUI.addROIToGroup(Color.GREEN, SurfaceScanUI.FITGroup.A, false, m_AfterGUI.getSelectionIndices(), matWtoA);
    }
    else
    {
      m_SurfaceScanUI.addToGroup(Color.GREEN, SurfaceScanUI.FITGroup.A, true, matWtoA);
    }

    // Now do the actual fit
    m_SurfaceScanUI.onFitAfterToBefore(true);

    if (m_SaveOverlayOffset.isSelected()) m_SurfaceScanUI.setOverlayOffset(true);
    if (m_ShowDeviationMap.isSelected()) m_SurfaceScanUI.setShowDeviationMap(true);

    this.dispose();
  }

  /**
   * Do what is needed when user presses cancel
   */
  @Override
  protected void onCancel()
  {
    // Cancel reports 2; onOK does not set m_ReturnValue itself.
    m_ReturnValue = 2;
    this.dispose();
  }

  @Override
  protected int getHelpCode()
  {
    return 0;
  }

  /**
   * A side counts as selected when it has a non-empty painted index array or, when the array is
   * null, when its model's selection-active flag is set; a non-null empty array counts as not
   * selected. Both sides must already hold a model, since getSelectionIndices reads m_CS.
   */
  private void checkSelection()
  {
    m_BeforeGroupSelected = false;
    m_AfterGroupSelected = false;

    if (m_BeforeGUI.getSelectionIndices() != null)
    {
      if (m_BeforeGUI.getSelectionIndices().length != 0)
      {
        m_BeforeGroupSelected = true;
      }
    }
    else
    {
      m_BeforeGroupSelected = m_BeforeGUI.isSelectionActive();
    }

    if (m_AfterGUI.getSelectionIndices() != null)
    {
      if (m_AfterGUI.getSelectionIndices().length != 0)
      {
        m_AfterGroupSelected = true;
      }
    }
    else
    {
      m_AfterGroupSelected = m_AfterGUI.isSelectionActive();
    }

    // For example, both sides selected with subtype 111 shows HELP_3, subtype 100 with a volume
    // shows HELP_4, and subtype 100 without one shows HELP_5.
    if (m_BeforeGroupSelected && m_AfterGroupSelected)
    {
      m_ButtonOK.setEnabled(true);
      if (m_ImageType == 111)
      {
        setHelpText(FITTING_WIZARD_HELP_3);
      }
      else if (m_VolumeExists)
      {
        setHelpText(FITTING_WIZARD_HELP_4);
      }
      else
      {
        setHelpText(FITTING_WIZARD_HELP_5);
      }
    }
    else
    {
      setHelpText(FITTING_WIZARD_HELP_2);
      m_ButtonOK.setEnabled(false);
    }

  }

  /**
   * Inner class: 3D view of one model with its selection tools
   */
  private class GUI
  {
    // Variables required for the user interface of this case
    private boolean m_IsBefore = false;
    /**
     * Root panel of one side: canvas in the centre, file button on the north, tool column on the
     * east.
     */
    private JPanel m_GUI = null;

    /**
     * Plain buttons: one adds the whole model to this side's group, the other clears the group.
     */
    private JButton m_AddToROI;
    private JButton m_RemoveGrouping;

    /**
     * Toggle buttons for painting and erasing; each handler deselects the other toggle, so at most
     * one is on.
     */
    private JToggleButton m_ROIPaintbrush;
    private JToggleButton m_EraserPaintbrush;

    // 3D variables
    private SimpleUniverse m_Universe = null;
    /**
     * Renders the scene, collects ROI brush strokes and provides the camera transform that onOK
     * uses.
     */
    private PMCanvas3D m_Canvas;
    /**
     * Holds at most one branch group, the loaded model; reset and setCImage empty it before
     * anything else.
     */
    private TransformGroup m_RootTG;
    private DirectionalLight m_Light;
    private BranchGroup m_Scene;
    private Background m_Background;
    private TransformGroup m_ControlInWorldTfxGrp = null;
    private View m_View;
    private TransformGroup m_VpTG;
    /**
     * Null until a model is loaded; every tool handler returns early while it is null, and its
     * user data is the SurfaceModel.
     */
    private ControllableShape3D m_CS = null;
    private CImage m_CImage = null;
    /**
     * Half the z extent of an import model's bounding box; onOK adds both sides' values for the
     * after camera.
     */
    private double m_Offset = 0.0;
    private Vector3d m_Rot = new Vector3d();

    /**
     * Constructor
     */
    public GUI(boolean isBefore)
    {
      if (isBefore) m_IsBefore = true;

      // createSceneGraph must run before the canvas is created, because it creates m_Light and
      // m_Background, which the canvas constructor receives.
      GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();

      // Create the scene graph and the lights. Everything related to the shape(s), belongs to the RootTG in the graph
      m_Scene = createSceneGraph();

      // Canvas
      m_Canvas = new PMCanvas3D(config, false, m_Scene, m_Light, m_Background, m_IsParallelProjection);

      m_Canvas.setPreferredSize(new Dimension(500, 500));
      m_Universe = m_Canvas.getSimpleUniverse();
      // The compiled scene goes live in the canvas's own universe, so each side renders
      // independently.
      m_Universe.addBranchGraph(m_Scene);

      m_View = m_Canvas.getView();
      // View and view-platform transform are kept so each ControllableShape3D can be built against
      // this side's viewer.
      m_VpTG = m_Universe.getViewingPlatform().getViewPlatformTransform();

      // Add canvas
      JPanel canvasPanel = new JPanel();
      canvasPanel.setLayout(new BorderLayout());
      canvasPanel.setMaximumSize(new Dimension(0, 0));
      canvasPanel.setMinimumSize(new Dimension(0, 0));
      canvasPanel.setPreferredSize(new Dimension(500, 500));
      canvasPanel.add(m_Canvas, BorderLayout.CENTER);
      canvasPanel.setBorder(BorderFactory.createLineBorder(Color.black));

      JPanel browsePanel = createBrowsePanel();

      JPanel controlPanel = createControls();

      m_GUI = new JPanel();
      m_GUI.setLayout(new BorderLayout());
      m_GUI.setBorder(BorderFactory.createEmptyBorder());
      m_GUI.add(canvasPanel, BorderLayout.CENTER);
      m_GUI.add(browsePanel, BorderLayout.NORTH);
      m_GUI.add(controlPanel, BorderLayout.EAST);
    }

    public JPanel getGUI()
    {
      return m_GUI;
    }

    public void reset()
    {
      // Drops the loaded model and disables all four tools; they come back only when selectFile
      // finds models on both sides.
      m_RootTG.removeAllChildren();
      m_CS = null;
      m_CImage = null;

      m_AddToROI.setSelected(false);
      m_ROIPaintbrush.setSelected(false);
      m_EraserPaintbrush.setSelected(false);
      m_RemoveGrouping.setSelected(false);
      m_AddToROI.setEnabled(false);
      m_ROIPaintbrush.setEnabled(false);
      m_EraserPaintbrush.setEnabled(false);
      m_RemoveGrouping.setEnabled(false);

      m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
      m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);

      // The projection is taken from the dialog-wide flag, which resetPanel may have changed since
      // construction.
      if (m_IsParallelProjection) m_Canvas.setProjectionMode(PMCanvas3D.ProjectionMode.PARALLEL);
      else
        m_Canvas.setProjectionMode(PMCanvas3D.ProjectionMode.PERSPECTIVE);
    }

    /**
     * Like reset but keeps the loaded model; used while only one side has a model.
     */
    private void disableTools()
    {
      m_ROIPaintbrush.setSelected(false);
      m_EraserPaintbrush.setSelected(false);
      m_AddToROI.setEnabled(false);
      m_ROIPaintbrush.setEnabled(false);
      m_EraserPaintbrush.setEnabled(false);
      m_RemoveGrouping.setEnabled(false);
      m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
      m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
    }

    /**
     * Builds the four tools in a vertical column: add whole model, paintbrush, eraser, remove
     * group. Icons and tips default to the after (green) set and are replaced with the before
     * (blue) set when m_IsBefore is true.
     */
    private JPanel createControls()
    {
      JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      panel.setMaximumSize(new Dimension(100, 9999));
      panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      Action action = null;

      action = new AbstractAction()
      {
        public void actionPerformed(ActionEvent e)
        {
          addToGroup();
        }
      };

      ImageIcon icon = ResImg3D.loadIcon("i_prof_addgreen.png");
      ImageIcon selectedIcon = ResImg3D.loadIcon("i_prof_addgreen_s.png");
      ImageIcon rolloverIcon = ResImg3D.loadIcon("i_prof_addgreen_h.png");
      String tip = ResImg3D.TIP_ADD_TO_AFTER_GROUP;

      if (m_IsBefore)
      {
        icon = ResImg3D.loadIcon("i_prof_addblue.png");
        selectedIcon = ResImg3D.loadIcon("i_prof_addblue_s.png");
        rolloverIcon = ResImg3D.loadIcon("i_prof_addblue_h.png");
        tip = ResImg3D.TIP_ADD_TO_BEFORE_GROUP;
      }

      // createButton returns a JButton when its last argument is false and a JToggleButton when it
      // is true, so each cast matches the flag passed.
      m_AddToROI = (JButton) createButton(action, icon, selectedIcon, rolloverIcon, tip, false);

      action = new AbstractAction()
      {
        public void actionPerformed(ActionEvent e)
        {
          addROIToGroup();
        }
      };

      icon = ResImg3D.loadIcon("i_ROI_aftergroup_pen.png");
      selectedIcon = ResImg3D.loadIcon("i_ROI_aftergroup_pen_s.png");
      rolloverIcon = ResImg3D.loadIcon("i_ROI_aftergroup_pen_h.png");
      tip = ResImg3D.TIP_AFTER_PAINTBRUSH;

      if (m_IsBefore)
      {
        icon = ResImg3D.loadIcon("i_ROI_beforegroup_pen.png");
        selectedIcon = ResImg3D.loadIcon("i_ROI_beforegroup_pen_s.png");
        rolloverIcon = ResImg3D.loadIcon("i_ROI_beforegroup_pen_h.png");
        tip = ResImg3D.TIP_BEFORE_PAINTBRUSH;
      }

      m_ROIPaintbrush = (JToggleButton) createButton(action, icon, selectedIcon, rolloverIcon, tip, true);

      action = new AbstractAction()
      {
        public void actionPerformed(ActionEvent e)
        {
          eraseROI();
        }
      };

      icon = ResImg3D.loadIcon("i_ROI_aftergroup_eraser.png");
      selectedIcon = ResImg3D.loadIcon("i_ROI_aftergroup_eraser_s.png");
      rolloverIcon = ResImg3D.loadIcon("i_ROI_aftergroup_eraser_h.png");

      if (m_IsBefore)
      {
        icon = ResImg3D.loadIcon("i_ROI_group_eraser.png");
        selectedIcon = ResImg3D.loadIcon("i_ROI_group_eraser_s.png");
        rolloverIcon = ResImg3D.loadIcon("i_ROI_group_eraser_h.png");
      }

      m_EraserPaintbrush = (JToggleButton) createButton(action, icon, selectedIcon, rolloverIcon, ResImg3D.TIP_ERASER_PAINTBRUSH, true);

      action = new AbstractAction()
      {
        public void actionPerformed(ActionEvent e)
        {
          removeGrouping();
        }
      };

      icon = ResImg3D.loadIcon("i_remove_green_group.png");
      selectedIcon = ResImg3D.loadIcon("i_remove_green_group_s.png");
      rolloverIcon = ResImg3D.loadIcon("i_remove_green_group_h.png");

      if (m_IsBefore)
      {
        icon = ResImg3D.loadIcon("i_remove_blue_group.png");
        selectedIcon = ResImg3D.loadIcon("i_remove_blue_group_s.png");
        rolloverIcon = ResImg3D.loadIcon("i_remove_blue_group_h.png");
      }

      m_RemoveGrouping = (JButton) createButton(action, icon, selectedIcon, rolloverIcon, ResImg3D.TIP_REMOVE_GROUPING, false);

      // All tools start disabled until both sides hold a model.
      m_AddToROI.setEnabled(false);
      m_ROIPaintbrush.setEnabled(false);
      m_EraserPaintbrush.setEnabled(false);
      m_RemoveGrouping.setEnabled(false);

      panel.add(m_AddToROI);
      panel.add(m_ROIPaintbrush);
      panel.add(m_EraserPaintbrush);
      panel.add(m_RemoveGrouping);

      return panel;
    }

    /**
     * A single Select Before/After button that opens the file picker through selectFile.
     */
    private JPanel createBrowsePanel()
    {
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      panel.setBorder(BorderFactory.createEmptyBorder());

      String buttonTxt = ResImg3D.L_SELECT + " After...";
      if (m_IsBefore)
      {
        buttonTxt = ResImg3D.L_SELECT + " Before...";
      }

      JButton sel = new JButton(buttonTxt);
      sel.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ae)
        {
          selectFile();
        }
      });

      JPanel selectPanel = new JPanel();
      selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.X_AXIS));
      selectPanel.setAlignmentX((float) 0.0);
      selectPanel.add(Box.createHorizontalStrut(4));
      selectPanel.add(sel);

      panel.add(Box.createVerticalStrut(4));
      panel.add(selectPanel);
      panel.add(Box.createVerticalStrut(4));

      return panel;
    }

    /**
     * Create a scene graph
     */
    private BranchGroup createSceneGraph()
    {
      // Connect Transform3D to TransformGroup, which is the root of the graph
      BranchGroup objRoot = new BranchGroup();
      objRoot.setCapability(14);

      // The transform is entered later when the model data is read
      Transform3D tr = new Transform3D();
      // Starts with an identity transform; setCImage adds each loaded model's branch group under
      // it.
      m_RootTG = new TransformGroup(tr);
      m_RootTG.setCapability(18);
      m_RootTG.setCapability(14);
      m_RootTG.setCapability(13);

      // Create a light. The influencing bounds specify the area of these lights. Set them huge
      BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);

      // The light points along the negative z axis
      m_Light = new DirectionalLight(new Color3f(0.75f, 0.75f, 0.75f), new Vector3f(0.0f, 0.0f, -1.0f));
      // Both lights affect only geometry within the 1000-unit sphere around the origin.
      m_Light.setInfluencingBounds(bounds);
      m_Light.setCapability(19);

      AmbientLight ambientLight = new AmbientLight(new Color3f(0.4f, 0.4f, 0.4f));
      ambientLight.setInfluencingBounds(bounds);

      // The gradient background is drawn with Java2D into an image
      BufferedImage gradientImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = gradientImg.createGraphics();
      // Vertical gradient over the 200 × 200 image, white at the top and dark blue at y = 200.
      GradientPaint paint = new GradientPaint(0.0f, 0.0f, Color.WHITE, 0.0f, 200, UITools.DARK_BLUE);
      g.setPaint(paint);
      g.fill(new Rectangle2D.Double(0, 0, 200, 200));
      g.dispose();
      gradientImg.flush();

      ImageComponent2D gradientBackground = new ImageComponent2D(2, gradientImg);

      m_Background = new Background(gradientBackground);
      // Background applies while the viewer is within 100000 units of the origin.
      m_Background.setApplicationBounds(new BoundingSphere(new Point3d(0, 0, 0), 100000.0));
      m_Background.setImageScaleMode(3);
      m_Background.setCapability(16);
      m_Background.setCapability(17);

      objRoot.addChild(m_RootTG);
      objRoot.addChild(m_Light);
      objRoot.addChild(ambientLight);
      objRoot.addChild(m_Background);

      // Compiled before being returned; the constructor then adds it to the universe.
      objRoot.compile();
      return objRoot;
    }

    /**
     * Convenience method for creating a button using the specified action, images and tool tip text.
     * 
     * @param action the Action to use for the Button.
     * @param icon the primary Icon that represents the button
     * @param selectedIcon representative icon when a JToggleButton is used
     * @param rolloverIcon representative icon used during rollover
     * @param toolTip the tool tip text.
     * @param toggleButton return a JToggleButton or a JButton?
     */
    private AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, boolean toggleButton)
    {
      // The tooltip is stored on the action, so the button built from it shows that text.
      action.putValue(Action.SHORT_DESCRIPTION, toolTip);

      AbstractButton button = null;

      if (toggleButton)
      {
        button = new JToggleButton(action);
      }
      else
      {
        button = new JButton(action);
      }

      button.setIcon(icon);
      button.setSelectedIcon(selectedIcon);
      // The selected icon also serves as the pressed and rollover-selected icon, so a button looks
      // the same while pressed as when on.
      button.setPressedIcon(selectedIcon);
      button.setRolloverIcon(rolloverIcon);
      button.setRolloverSelectedIcon(selectedIcon);
      button.putClientProperty("CYREREX_PLAIN_BUTTON", true);

      // ImageIcon loads its image fully, so the dimensions are known here; the button is fixed to
      // exactly the icon's size.
      Image image = icon.getImage();
      int w = image.getWidth(null);
      int h = image.getHeight(null);
      button.setMinimumSize(new Dimension(w, h));
      button.setPreferredSize(new Dimension(w, h));
      button.setMaximumSize(new Dimension(w, h));
      button.setOpaque(false);

      return button;
    }

    /**
     * Turns off painting first, then, if a model is loaded, reads its stored group to clear group
     * A or B in SurfaceScanUI, and clears the point selection and group on the model. A model in
     * group NONE only has its selection cleared.
     */
    private void removeGrouping()
    {
      m_ROIPaintbrush.setSelected(false);
      m_EraserPaintbrush.setSelected(false);
      m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
      m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);

      if (m_CS == null) return;
      if (m_CS.getUserData() == null) return;

      if (m_CS.getUserData() instanceof SurfaceModel)
      {
        SurfaceModel sm = (SurfaceModel) m_CS.getUserData();

        // Reset group
        int group = sm.getGroup();
        if (group == SurfaceScanUI.FITGroup.A.ordinal())
        {
          m_SurfaceScanUI.setM_GroupA(null);
          m_SurfaceScanUI.removeGrouping(SurfaceScanUI.FITGroup.A, null);
          m_AfterGroupSelected = false;
        }
        else if (group == SurfaceScanUI.FITGroup.B.ordinal())
        {
          m_SurfaceScanUI.setM_GroupB(null);
          m_SurfaceScanUI.removeGrouping(SurfaceScanUI.FITGroup.B, null);
          m_BeforeGroupSelected = false;
        }

        sm.clearPointSelection();
        sm.setToGroup(SurfaceScanUI.FITGroup.NONE.ordinal());
        sm.setIsSelectionActive(false);

        // Models shown through their appearance get their appearance reapplied; otherwise import
        // models reset their colours and the selection overlay is replaced by an empty shape and
        // hidden.
        if (sm.getShowSelectionAsAppearance())
        {
          Shape3D shape = m_CS.getShape();
          shape.setAppearance(sm.getAppearance());
        }
        else
        {
          if (sm instanceof ImportModel)
          {
            ImportModel importModel = (ImportModel) sm;
            importModel.resetColors();
          }

          m_CS.setSelectionShape(new Shape3D());
          m_CS.showSelection(false);
        }

        // Recomputes the flags, so Fit is disabled again when this side lost its selection.
        checkSelection();
      }
    }

    /**
     * Handler for the eraser toggle: when on, the canvas paints a dark-grey brush ROI and, on a
     * closed ROI, subtracts the points inside it; when off, the ROI is cleared and the canvas
     * returns to view mode.
     */
    private void eraseROI()
    {
      m_ROIPaintbrush.setSelected(false);
      if (m_Canvas == null) return;

      if (m_EraserPaintbrush.isSelected())
      {
        m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
        m_Canvas.setROIType(PMCanvas3D.ROIType.PAINTBRUSH);
        m_Canvas.setSelectionColor(Color.DARK_GRAY);

        Action ROIAction = new AbstractAction()
        {
          public void actionPerformed(ActionEvent ae)
          {
            addROIToSelection(true);
          }
        };

        // The action is performed when the ROI is in a closed shape
        m_Canvas.setROIAction(ROIAction);
      }
      else
      {
        m_Canvas.clearROI();
        m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
        m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
      }
    }

    /**
     * Handler for the paintbrush toggle; same as eraseROI except that points are added and the
     * brush colour is the side's group colour.
     */
    private void addROIToGroup()
    {
      m_EraserPaintbrush.setSelected(false);
      if (m_Canvas == null) return;

      if (m_ROIPaintbrush.isSelected())
      {
        m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
        m_Canvas.setROIType(PMCanvas3D.ROIType.PAINTBRUSH);
        // Green is set first and then replaced with blue on the before side.
        m_Canvas.setSelectionColor(Color.GREEN);

        if (m_IsBefore)
        {
          m_Canvas.setSelectionColor(Color.BLUE);
        }

        Action ROIAction = new AbstractAction()
        {
          public void actionPerformed(ActionEvent ae)
          {
            addROIToSelection(false);
          }
        };

        // The action is performed when the ROI is in a closed shape
        m_Canvas.setROIAction(ROIAction);
      }
      else
      {
        m_Canvas.clearROI();
        m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
        m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
      }
    }

    /**
     * Selects the whole model: the group (B before, A after) is stored on the model, m_CS is
     * registered with SurfaceScanUI, painted points are cleared and the model is marked
     * selection-active.
     */
    private void addToGroup()
    {
      m_ROIPaintbrush.setSelected(false);
      m_EraserPaintbrush.setSelected(false);
      m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
      m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);

      if (m_CS == null) return;
      if (m_CS.getUserData() == null) return;

      if (m_CS.getUserData() instanceof SurfaceModel)
      {
        SurfaceModel sm = (SurfaceModel) m_CS.getUserData();

        if (m_IsBefore)
        {
          sm.setToGroup(SurfaceScanUI.FITGroup.B.ordinal());
          m_SurfaceScanUI.setM_GroupB(m_CS);
          sm.setShowColorMap(false);
          sm.setSelectionColor(Color.BLUE);
          m_BeforeGroupSelected = true;
        }
        else
        {
          sm.setToGroup(SurfaceScanUI.FITGroup.A.ordinal());
          m_SurfaceScanUI.setM_GroupA(m_CS);
          sm.setShowColorMap(false);
          sm.setSelectionColor(Color.GREEN);
          m_AfterGroupSelected = true;
        }

        // Remove possible grouping selection
        sm.clearPointSelection();
        sm.setIsSelectionActive(true);
        m_CS.removeSelectionShape();
        m_CS.showSelection(false);

        if (sm.getShowSelectionAsAppearance())
        {
          Shape3D shape = m_CS.getShape();
          shape.setAppearance(sm.getAppearance());
        }
        else if (sm instanceof ImportModel)
        {
          ImportModel importModel = (ImportModel) sm;
          importModel.setUseSelectionColor();
        }
        else
        {
          // On the before side the green selection shape is built and then replaced by a blue one.
          m_CS.setSelectionShape(sm.getSelectionShape3D(Color.GREEN));

          if (m_IsBefore)
          {
            m_CS.setSelectionShape(sm.getSelectionShape3D(Color.BLUE));
          }

          m_CS.showSelection(true);
        }

        if (m_IsBefore)
        {
          m_SurfaceScanUI.removeGrouping(SurfaceScanUI.FITGroup.B, m_CS);
        }
        else
        {
          m_SurfaceScanUI.removeGrouping(SurfaceScanUI.FITGroup.A, m_CS);
        }

        checkSelection();
      }
    }

    /**
     * Opens the image picker; a return value of 0 accepts. The chosen image is fetched again with
     * pixels and shown on this side, the dialog-wide subtype and checkbox states are updated, and
     * the tools on both sides are enabled only when both sides hold an image.
     */
    private void selectFile()
    {
      // All model types
      SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(null, m_Module.m_ImagingProxy, m_Module.m_CPatient);
      sssd.setPreferredSize(new Dimension(400, 400));
      sssd.setMinimumSize(new Dimension(400, 400));
      sssd.setLocationRelativeTo(m_GUI);
      sssd.setVisible(true);

      if (sssd.getReturnValue() == 0)
      {
        CImage cimage = sssd.getSelectedImage();

        if (cimage != null)
        {
          try
          {
            boolean getPixels = true;
            boolean getThumbnail = false;

            // The picked image is replaced by one fetched with pixel data and without a thumbnail.
            cimage = m_Module.m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);

            // SurfaceParams for CBVT snapshots
            SurfaceParams surfaceParams = new SurfaceParams();
            surfaceParams.setImageID(cimage.getImageID());
            surfaceParams.setName("");

            // Updated before setCImage, which reads m_ImageType to decide whether to apply the
            // positioning offset.
            m_ImageType = cimage.getImageSubType();

            // CBVT snapshot files contains additional attributes of the positioning
            if (m_ImageType == 110 && cimage.getAttrib(CImage.AT_PF_OFFSET_X) != null)
            {
              // Positioning is read only for subtype 110 images that carry the X offset attribute;
              // otherwise surfaceParams keeps its defaults.
              surfaceParams.setX(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_X));
              surfaceParams.setY(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Y));
              surfaceParams.setZ(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Z));
              surfaceParams.setRotX(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X));
              surfaceParams.setRotY(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y));
              surfaceParams.setRotZ(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z));
            }

            // Set save volume options
            if ((m_ImageType == 100 || m_ImageType == 110)
                && m_VolumeExists)
            {
              // Subtypes 100 or 110 with a volume enable both boxes, without a volume only the
              // deviation map, subtype 111 neither; other subtypes leave both unchanged.
              m_SaveOverlayOffset.setEnabled(true);
              m_ShowDeviationMap.setEnabled(true);
            }
            else if ((m_ImageType == 100 || m_ImageType == 110)
                && !m_VolumeExists)
            {
              m_SaveOverlayOffset.setEnabled(false);
              m_ShowDeviationMap.setEnabled(true);
            }
            else if (m_ImageType == 111)
            {
              m_SaveOverlayOffset.setEnabled(false);
              m_ShowDeviationMap.setEnabled(false);
            }

            // Add the selected file
            if (cimage != null)
            {
              // The other side's state is read through the dialog's fields, because enabling
              // depends on both sides.
              setCImage(cimage, surfaceParams);

              if (m_BeforeGUI.m_CImage != null && m_AfterGUI.m_CImage != null)
              {
                m_BeforeGUI.m_AddToROI.setEnabled(true);
                m_BeforeGUI.m_ROIPaintbrush.setEnabled(true);
                m_BeforeGUI.m_EraserPaintbrush.setEnabled(true);
                m_BeforeGUI.m_RemoveGrouping.setEnabled(true);

                m_AfterGUI.m_AddToROI.setEnabled(true);
                m_AfterGUI.m_ROIPaintbrush.setEnabled(true);
                m_AfterGUI.m_EraserPaintbrush.setEnabled(true);
                m_AfterGUI.m_RemoveGrouping.setEnabled(true);
                // Only runs once both sides have images, which checkSelection needs because it
                // reads both sides' models.
                checkSelection();
              }
              else
              {
                m_BeforeGUI.disableTools();
                m_AfterGUI.disableTools();
                m_ButtonOK.setEnabled(false);
              }
            }
          }
          catch (Exception ex)
          {
            // Any failure during loading is logged here; m_ImageType and the checkboxes may
            // already have been updated for the image that failed.
            RxLogWriter.writeLogMsg("SurfaceScanUI:createGeneralButtonPanel() - Failed to add image (id=" + cimage.getImageID() + ") - " + ex.getMessage(), true);
          }
        }
      }
    }

    public CImage getCImage()
    {
      return m_CImage;
    }

    /**
     * Set the CImage to be used
     */
    private void setCImage(CImage cimage, SurfaceParams surfaceParams)
    {
      // Clear previous shape
      m_RootTG.removeAllChildren();
      // The previous model is cleared first, so an image that is neither a surface scan nor
      // carries a model leaves this side empty with m_CImage null.
      m_CImage = null;
      m_CS = null;

      // If no image return
      if (cimage == null) return;

      // Set the image
      if (cimage.isSurfaceScanImage() || cimage.getSurfaceModel() != null)
      {
        m_CImage = cimage;

        // Subtype 111 is read as an import model; other subtypes are read as a ProFace image.
        boolean importedModel = cimage.getImageSubType() == 111;

        // Read the file and get the SurfaceModel
        SurfaceModel sm = null;

        // Parses the scan data only when no model is attached; an attached model is reused and
        // renamed.
        if (cimage.getSurfaceModel() == null)
        {
          ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
          sm = importedModel ? pfir.getImportModel() : pfir.getProFaceImage();
          sm.setName(cimage.getImageDateTime());
        }
        else
        {
          sm = (SurfaceModel) (cimage.getSurfaceModel());
          sm.setName(cimage.getImageDateTime());
        }

        if (sm instanceof ProFaceImage)
        {
          ProFaceImage pfi = (ProFaceImage) sm;
          // Subtype 110 marks the model as a CBVT snapshot.
          pfi.setIsCBVTSnapshot(cimage.getImageSubType() == 110);

          // Loading the disabled triangle array
          boolean[] disableTriangleArray = null;

          try
          {
            // Optional attachment marking disabled triangles, decoded with the grid width and
            // height; a missing attachment or any error leaves all triangles as they were and only
            // logs.
            byte[] triangleBitArray = m_Module.m_ImagingProxy.getImageSpecificBinaryFile(cimage, 300);
            if (triangleBitArray != null)
            {
              disableTriangleArray = ProFaceImageReader.getDisabledTriangleArray(pfi.getGridWidth(), pfi.getGridHeight(), triangleBitArray);
              if (disableTriangleArray != null)
              {
                pfi.setDisabledTriangleArray(disableTriangleArray);
              }

            }

          }
          catch (Exception e)
          {
            e.printStackTrace(System.out);
            RxLogWriter.writeLogMsg("FittingDialog:setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
          }
        }

        // Create a branchgroup for the shape
        BranchGroup bg = new BranchGroup();
        // Capabilities are set before the group goes live; after compile and attach they can no
        // longer be added.
        bg.setCapability(14);
        bg.setCapability(17);

        // Display settings are applied before getShape3D builds the shape.
        sm.setFill(true);
        sm.setShowTexture(true);
        sm.setColor(Color.BLACK);

        Shape3D shape = sm.getShape3D();

        if (sm instanceof ImportModel)
        {
          ImportModel importModel = (ImportModel) sm;
          // The triangle count comes from the model's current disabled array, which is used to
          // decode the attachment.
          int triangleCount = importModel.getDisabledTriangleArray().length;

          // Loading the disabled triangle array
          boolean[] disableTriangleArray = null;

          try
          {
            // The surface model is detached while the attachment is fetched and restored afterwards
            Object model_stash = cimage.getSurfaceModel();
            cimage.setSurfaceModel(null);
            byte[] triangleBitArray = m_Module.m_ImagingProxy.getImageSpecificBinaryFile(cimage, 300);
            cimage.setSurfaceModel(model_stash);
            if (triangleBitArray != null)
            {
              disableTriangleArray = ProFaceImageReader.getDisabledTriangleArray(triangleCount, triangleBitArray);
              if (disableTriangleArray != null)
              {
                importModel.setDisabledTriangleArray(disableTriangleArray);
                // update shape because of disabled triangles
                shape = sm.getShape3D();
              }
            }
          }
          catch (Exception e)
          {
            e.printStackTrace(System.out);
            RxLogWriter.writeLogMsg("FittingDialog:setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
          }

        }

        // Create the control volume (box etc.)
        m_CS = new ControllableShape3D(m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp, shape, sm.getName(), Color.GRAY, sm instanceof ImportModel);
        // Every tool handler and getSelectionIndices reads the SurfaceModel back from this user
        // data.
        m_CS.setUserData(sm);
        m_CS.setSkipControlVolume(true);

        m_CS.setVisible(true);
        m_Canvas.setCurrentCS(m_CS);

        // Only subtype 110 gets the stored positioning, treated as Euler rotations plus a
        // translation.
        if (m_ImageType == 110)
        {
          // This assumes that the transform is a Euler set of angles
          Transform3D offset = new Transform3D();
          offset.setEuler(new Vector3d(surfaceParams.getRotX(), surfaceParams.getRotY(), surfaceParams.getRotZ()));
          offset.setTranslation(new Vector3d(surfaceParams.getX(), surfaceParams.getY(), surfaceParams.getZ()));

          m_CS.setTransform(offset);
        }

        bg.addChild(m_CS);
        bg.compile();

        m_RootTG.addChild(bg);

        // Import models get distance 100, field of view 60 and centre of interest at z 0; others
        // get distance 500, field of view 30 and z 50. The initial 600 is always replaced.
        double pan = INIT_PAN;
        double tilt = INIT_TILT;
        double dist = 600.0;
        double fov = 60.0;
        double zoom = m_Canvas.m_Zoom;
        double coiX = 0.0;
        double coiY = 0.0;
        double coiZ = 50.0;

        if (sm instanceof ImportModel)
        {
          dist = 100.0;
          coiZ = 0.0;

          BoundingBox bb = new BoundingBox(m_CS.getShape().getBounds());
          Point3d lower = new Point3d();
          Point3d upper = new Point3d();
          bb.getLower(lower);
          bb.getUpper(upper);
          // For example, a box from z = -4 to z = 6 gives an offset of 5, half the depth.
          m_Offset = Math.abs(lower.z - upper.z) / 2.0;
        }
        else
        {
          dist = 500.0;
          fov = 30.0;
        }
        m_Canvas.setCameraPos(pan, tilt, dist, fov, zoom, coiX, coiY, coiZ);

      }
    }

    /**
     * Called by the canvas action when a brush ROI closes. Model points are placed in world
     * coordinates, those inside the ROI and visible are found, and they are added to or, with
     * eraserOperation, removed from the model's selection before the display and selection flags
     * are refreshed.
     */
    private void addROIToSelection(boolean eraserOperation)
    {
      Color selectionColor = Color.GREEN;

      if (m_IsBefore)
      {
        selectionColor = Color.BLUE;
      }

      if (m_CS == null) return;
      if (m_CS.getUserData() == null) return;

      if (m_CS.getUserData() instanceof SurfaceModel)
      {
        SurfaceModel sm = (SurfaceModel) m_CS.getUserData();

        // Is it okay to use this operation on this model
        if (!sm.getSupportsROIOperations()) return;

        if (eraserOperation)
        {
          // Erasing with no painted points and no group does nothing; with a whole-model group,
          // that group's overlay is hidden and the erase proceeds.
          if (sm.getIndicesInSelection() == null && sm.getGroup() == SurfaceScanUI.FITGroup.NONE.ordinal()) return;
          if (sm.getIndicesInSelection() == null && sm.getGroup() != SurfaceScanUI.FITGroup.NONE.ordinal())
          {
            // Hide selection
            m_CS.removeSelectionShape();
            m_CS.showSelection(false);
          }
        }

        boolean isImportModel = false;
        if (sm instanceof ImportModel) isImportModel = true;

        // Get the mesh
        Point3d[] mesh = null;
        Point3f[] meshF = null;

        // Import models supply float nodes and others a double mesh; the other array stays null
        // and both are passed on.
        if (isImportModel)
        {
          // Get the nodes for the import model
          meshF = sm.getNodes();
        }
        else
        {
          // Get the mesh in local coordinates
          mesh = sm.getMesh();
        }

        Transform3D tfxLocalInWorld = new Transform3D();
        m_CS.getTransform(tfxLocalInWorld);

        // If there is an offset add it
        tfxLocalInWorld.mul(m_CS.m_TfxOffset);

        int[] indices = sm.getIndices();

        boolean selectOnlyVisible = true;
        boolean paintedROI = false;

        // Both tool handlers set the canvas to paintbrush before installing this action.
        if (m_Canvas.getROIType() == PMCanvas3D.ROIType.PAINTBRUSH)
        {
          paintedROI = true;
        }

        int[] visibleIndices = m_Canvas.getPointsWithinROI(indices, mesh, meshF, tfxLocalInWorld, selectOnlyVisible, paintedROI);

        // Change the selection
        sm.setPointsInSelection(visibleIndices, eraserOperation);
        sm.setIsSelectionActive(true);
        sm.setShowColorMap(false);
        sm.setSelectionColor(selectionColor);

        // Hide selection
        m_CS.removeSelectionShape();

        // Remove old selection
        m_CS.showSelection(false);

        if (sm.getShowSelectionAsAppearance())
        {
          // apply possible group color modification to supporting models
          Shape3D shape = m_CS.getShape();
          shape.setAppearance(sm.getAppearance());
        }
        else if (sm instanceof ImportModel)
        {
          ImportModel importModel = (ImportModel) sm;
          importModel.setUseSelectionColor();
        }
        else
        {
          m_CS.setSelectionShape(sm.getSelectionShape3D(selectionColor));
          m_CS.showSelection(true);
        }

        // Updates the Fit button and help text from the new selection, which may now be empty
        // after erasing.
        checkSelection();
      }
    }

    public TransformGroup getRootTG()
    {
      return m_RootTG;
    }

    /**
     * Requires a loaded model: m_CS and its SurfaceModel user data must be set.
     */
    public int[] getSelectionIndices()
    {
      SurfaceModel sm = (SurfaceModel) m_CS.getUserData();
      return sm.getIndicesInSelection();
    }

    public boolean isSelectionActive()
    {
      SurfaceModel sm = (SurfaceModel) m_CS.getUserData();
      return sm.isSelectionActive();
    }
  }
}
