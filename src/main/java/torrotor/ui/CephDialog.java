/*
 * Shows a voxel cube as a ray-traced projection in a dialog that the user can rotate, crop and
 * window, and on Save renders it at 1024×1024 as a new 2D image. The constructor saves the panel's
 * render settings and overrides them, then wires buttons, crop boxes, a contrast drag and a
 * lookup-table combo into fields of one shared RayTracingPanel. The window fields (m_MinVal,
 * m_MaxVal, m_Gamma, m_LogMode, m_Step) are shared by the drag handler and the combo, and both
 * push the same m_LookupTable array to the panel. onOK and onCancel each restore the saved
 * settings and release the Java 3D universe.
 */
package torrotor.ui;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import belsatec.uikit.RenderInit;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.TexturePlane;
import torrotor.renderer.attributes.TexturePlaneAttr;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Overlay;

/**
 * Dialog built around a RendererPanelRT whose paint is overridden to keep the profile slice plane
 * and ruler flag in step with the checkboxes on every repaint.
 */
public class CephDialog extends RxDialog  {
                       
	/**
	 * Viewing-direction buttons; a ButtonGroup keeps exactly one selected, and each listener
	 * passes a fixed code to changeView.
	 */
	private JToggleButton    m_ButtonVFront;
	private JToggleButton    m_ButtonVBack;
	private JToggleButton    m_ButtonVLeft;
	private JToggleButton    m_ButtonVRight;

	/**
	 * Front passes 1, back 3, left 0 and right 2 to changeView.
	 */
	private ActionListener   m_FrontVListener;
	private ActionListener   m_BackVListener;
	private ActionListener   m_RightVListener;
	private ActionListener   m_LeftVListener;
	
	/**
	 * Panel taken from m_RendPanel; most settings in this class are written straight into its
	 * public fields.
	 */
	private RayTracingPanel  m_RayTracingPanel;

 
	/**
	 * Indexed by 12-bit gray values 0..4095; the same array is handed to the panel as m_LUT, so
	 * the drag and combo handlers rewrite it in place and then call setLookupTable.
	 */
	protected short [] m_LookupTable;
	protected short [] m_LogLookupTable;
	private JCheckBox m_ShowRulers;
	/**
	 * When true, the drag handler rebuilds the table with the log curve instead of calcLut16; only
	 * the combo's third entry sets it.
	 */
	private boolean m_LogMode = false;
	/**
	 * Window bounds in gray levels; the constructor replaces these defaults with 418 and 2322
	 * before first use.
	 */
	private int m_MinVal = 200;
	private int m_MaxVal = 2200;
	private double m_Gamma = 0.5;
	/**
	 * Scale for each log-curve increment; set from the data range by the combo's log mode and
	 * reused by later drags.
	 */
	private double m_Step = 1.0;
	private CImage m_CImage;
	private Img3DModule    m_Module;    
	private ImageController m_ImageController;
	
	/**
	 * Panel settings captured before the constructor overrides them; onOK and onCancel write them
	 * back.
	 */
	private int m_OldDivisor;
	private int m_OldRendQual;
	private int m_OldVoxelTraceCount;
	
	private RendererPanelRT m_RendPanel;
	private JScrollBar m_ScrollBar;
	private VoxelCube m_VoxelCube;
	private JCheckBox       m_ShowProfile;
	
	/**
	 * Slice plane shared with the 3D panel; the four vectors below are written into m_Attr and
	 * then pushed with setValues whenever the slice moves.
	 */
	private TexturePlane  m_TexturePlane;
	private TexturePlaneAttr m_Attr;
	private Vec3 m_CornerInMM;
	private Vec3 m_CornerInVoxels;
	private Vec3 m_Height;
	private Vec3 m_Width;
	private CubeRenderer m_CubeRenderer;
	/**
	 * Records whether the profile UI is currently shown, so the paint override flips scroll bar
	 * and overlays only on a change of the checkbox, not on every paint.
	 */
	private boolean m_ProfileVisible = false;
	/**
	 * True when the controller has overlay 1; only then is m_ShowProfile created, so every read of
	 * m_ShowProfile sits behind this flag.
	 */
	private boolean m_IsOverlay = false;   
	/**
	 * Shared canvas from RenderInit; the universe built on it is cleaned up and both references
	 * nulled in clear and onCancel.
	 */
	private Canvas3D		 m_Canvas;
	
	private SimpleUniverse	m_Universe;
	
	/**
	 * The paint override below reads m_ShowProfile, m_ScrollBar, the corner vectors and
	 * m_ShowRulers, which are assigned further down, so all of them must exist before the panel
	 * first paints.
	 */
	public CephDialog(Img3DModule img3DModule, ImageController controller, CImage cimage, VoxelCube voxelCube, Frame owner, String title, boolean modal) {
		super(owner,title,modal,true);

		JPanel gui = new JPanel();
		gui.setLayout(new BoxLayout(gui,BoxLayout.X_AXIS));		
		
		JPanel rend = new JPanel();
		rend.setLayout(new BorderLayout());
		rend.setBackground(Color.BLACK);
		
		gui.add(rend);
		m_Module        = img3DModule;  
		m_CImage         = cimage;
		m_ImageController = controller;
		m_VoxelCube = voxelCube;
		m_VoxelCube.getCImage().getAttrib(CImage.AT_OVERLAY_TYPE);
		
		GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
		gct3d.getBestConfiguration(UITools.getCurrentGraphicsDevice().getConfigurations());
		// Reuses the prepared canvas held by RenderInit rather than creating a new Canvas3D.
		m_Canvas = RenderInit.canvas_ceph;
		m_Universe = new SimpleUniverse(m_Canvas);
		
		// Only the presence of overlay 1 is used here; it decides whether the profile checkbox,
		// scroll bar sync and Java 3D updates are active.
		Overlay overlay = null;
		overlay = m_ImageController.getOverlay(1);
		if (overlay != null) {
			m_IsOverlay = true;
		}
		
		CubeRenderer cubeRenderer = new CubeRenderer(m_ImageController,1,m_Canvas, m_Universe,false);
		
		    // Both orientation arguments are fresh CubeOrientation objects over the same cube.
		    m_RendPanel = new RendererPanelRT(img3DModule,controller,cubeRenderer,voxelCube,new CubeOrientation(voxelCube),new CubeOrientation(voxelCube),false) 
				{
				@Override
				public void paint(Graphics g) {
					super.paint(g);
					// While the profile box is ticked, the first paint shows the scroll bar and
					// overlays; each paint then moves the plane to the scroll value. With value
					// 100 and pixel size 0.2 mm, z becomes 20 mm and voxel z 100.
					if (CephDialog.this.m_IsOverlay) {	
					if (CephDialog.this.m_ShowProfile.isSelected()) {
							if (!CephDialog.this.m_ProfileVisible) {
								CephDialog.this.m_ProfileVisible = true;
								CephDialog.this.m_ScrollBar.setVisible(true);
								CephDialog.this.m_RendPanel.setShowOverlays(true);
								CephDialog.this.m_RendPanel.onShowProfile(true );
							}
							CephDialog.this.m_CornerInMM.z = CephDialog.this.m_ScrollBar.getValue() * CephDialog.this.m_VoxelCube.getPixelSizeMM();
							CephDialog.this.m_CornerInVoxels.z = CephDialog.this.m_ScrollBar.getValue();
							CephDialog.this.m_Attr.set(CephDialog.this.m_CornerInMM, CephDialog.this.m_CornerInVoxels, CephDialog.this.m_Height, CephDialog.this.m_Width);
		
							CephDialog.this.m_TexturePlane.setValues(CephDialog.this.m_Attr);
							m_RayTracingPanel.updateJava3D();
						}
					// On the first paint after the box is unticked, hides the scroll bar and
					// overlays and refreshes Java 3D once.
					if (!CephDialog.this.m_ShowProfile.isSelected() && CephDialog.this.m_ProfileVisible) {
						
							CephDialog.this.m_ProfileVisible = false;
							CephDialog.this.m_ScrollBar.setVisible(false);
							CephDialog.this.m_RendPanel.setShowOverlays(false);
							CephDialog.this.m_RendPanel.onShowProfile(false );
							m_RayTracingPanel.updateJava3D();
						}
					}
					// The ruler flag is only changed on non-fast renders, so a fast preview keeps
					// the previous setting.
					if (m_RayTracingPanel.m_FastRendering == false) {
					if (CephDialog.this.m_ShowRulers.isSelected()) {
						m_RayTracingPanel.setUpdateRulers(true);
					} else {
						m_RayTracingPanel.setUpdateRulers(false);
					}
					}
				}
				
			};
			
		    m_RayTracingPanel = m_RendPanel.getRayTracingPanel();
		    // The panel must be registered with the shared ToolTipManager for its tooltip to
		    // appear; outside Mac the help text is set as that tooltip.
		    javax.swing.ToolTipManager.sharedInstance().registerComponent(m_RayTracingPanel);
		    if (!UITools.isMac()) {
		    	m_RayTracingPanel.setToolTipText(ResImg3D.TIP_CEPH_HELP);
		    }
		    // Without an overlay there is no profile plane to show, so Java 3D updates are
		    // switched off for this panel.
		    if (!m_IsOverlay) {
		    	m_RayTracingPanel.setUpdateJava3D(false);
		    }
		    		  
		    m_TexturePlane = m_RayTracingPanel.get3DPanel().getTexturePlane();
		    m_Attr = m_RayTracingPanel.get3DPanel().getTextureAttr();

		    m_CubeRenderer = m_RendPanel.getCubeRenderer();
		    m_CubeRenderer.setCephDialog(true);
		    m_OldDivisor = m_RayTracingPanel.m_Divisor;
		    m_OldRendQual = m_RayTracingPanel.m_RendQual;
		    m_OldVoxelTraceCount = m_RayTracingPanel.m_VoxelTraceCount;

		    // Quality comes from local setting 13, defaulting to 2. Quality 0 turns preview off
		    // and sets divisor 1; any other value keeps divisor 3 with preview on.
		    m_RayTracingPanel.m_Divisor        = 3;
		    m_RayTracingPanel.m_RendQual = CLocalSettings.getIntVal(13,2);
		    if (m_RayTracingPanel.m_RendQual == 0) {
		    	m_RayTracingPanel.m_DoPreview = false;
		    	m_RayTracingPanel.m_Divisor = 1;
		    } else {
		    	m_RayTracingPanel.m_DoPreview = true;
		    }
		    m_RayTracingPanel.m_UseJ3DRendering = true;
		    m_RayTracingPanel.m_NeedToTrace = true;
		    rend.add(m_RendPanel,"Center");
		    
		    // Range is 0..sizeZ with the start at the middle slice, e.g. sizeZ 400 gives 200.
		    // Swing caps the reachable value at maximum minus the visible amount, which stays at
		    // its default here.
		    m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
		    m_ScrollBar.setBlockIncrement(1);	
		    m_ScrollBar.setMaximum(m_VoxelCube.getSizeZ());
			m_ScrollBar.setMinimum(0);
			m_ScrollBar.setValue(m_VoxelCube.getSizeZ() / 2);
		    m_ScrollBar.setMaximumSize(new Dimension(15, 9999));
		    m_ScrollBar.setPreferredSize(new Dimension(15, 9999));
		    m_ScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
		    m_ScrollBar.setBackground(Color.BLACK);
		    setBackground(Color.BLACK);
		    // Repainting the dialog runs the paint override, which reads the new scroll value and
		    // moves the slice plane.
		    AdjustmentListener m_AdjustmentListener = new AdjustmentListener() {
				public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
					CephDialog.this.repaint();
				}
			};
			m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);	    	    
			m_ScrollBar.setVisible(false);
		    rend.add(m_ScrollBar,"East");
		    // The corner sits one full cube extent below the origin in x and y. Height and width
		    // are three extents, so with sizeX 400 and 0.25 mm pixels the plane spans x from −100
		    // mm to 200 mm.
		    m_CornerInMM = new Vec3(-m_VoxelCube.getSizeX() * m_VoxelCube.getPixelSizeMM(), -m_VoxelCube.getSizeY() * m_VoxelCube.getPixelSizeMM(), m_ScrollBar.getValue() * m_VoxelCube.getPixelSizeMM());
			m_CornerInVoxels = new Vec3(-m_VoxelCube.getSizeX(), -m_VoxelCube.getSizeY(), m_ScrollBar.getValue());
			m_Height = new Vec3(0.0, m_VoxelCube.getSizeY() * m_VoxelCube.getPixelSizeMM() * 3.0, 0.0);
			m_Width = new Vec3(m_VoxelCube.getSizeX() * m_VoxelCube.getPixelSizeMM() * 3.0,  0.0, 0.0);
		    m_Attr.set(m_CornerInMM, m_CornerInVoxels, m_Height, m_Width);
		    m_TexturePlane.setValues(m_Attr);
		    m_TexturePlane.setTexture(m_VoxelCube, m_CubeRenderer);
	        
		    // Two-point pseudo-color table running from black to white.
		    Point2D[] pseudoPoints = new Point2D[]{
		    		new Point2D.Double(0,10),
		    		new Point2D.Double(1,10)
		    };
		    Color[] pseudoColors = new Color[]{
		    	new Color(0,0,0),
		    	new Color(255,255,255)
		    };
		    m_RayTracingPanel.m_RendMode = 1;
		    m_RayTracingPanel.m_VoxelTraceCount = 28; 
		    m_RayTracingPanel.m_Threshold =50;	    		    
		    m_RayTracingPanel.setIsCephDialog(true);	
		   
			 // Both tables get 4096 entries, one per 12-bit gray level.
			 if (m_LookupTable == null) {
				    m_LookupTable = new short[4096];
				}
				if (m_LogLookupTable == null) {
					m_LogLookupTable = new short[4096];
				}
				m_RendPanel.setImage(cimage.getRawImage(),1,1);
				m_RayTracingPanel.updatePseudoLUT(pseudoPoints, pseudoColors);
				m_CubeRenderer.setImageParameters(cimage.getRawImage().getHeight(),
												  cimage.getRawImage().getWidth(),
												  cimage.getRawImage().getNumFrames(),
												  1,
												  1,
												  m_VoxelCube.getPixelSizeMM());		
				m_RendPanel.setCanvasSize(new java.awt.Dimension(500,500));
				
				// Same window and gamma that the combo's default entry restores, so the initial
				// image matches the default mode.
				m_MinVal = 418;
				m_MaxVal =  2322;
				VoxelCube.calcLut16(m_LookupTable , 4095, true,m_MinVal, m_MaxVal, m_Gamma );

				m_RayTracingPanel.m_LUT = m_LookupTable;
				// Code 2 pans 180°, matching the right button that is preselected below.
				changeView(2);
				m_ButtonVFront = (JToggleButton) VoxelCubeUI.createButton(ResImg3D.loadIcon("i_view_front.png"),ResImg3D.loadIcon("i_view_front_s.png") , ResImg3D.loadIcon("i_view_front_h.png"), null, true);
				m_FrontVListener = new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						changeView(1);
					}
				};
				m_ButtonVFront.addActionListener( m_FrontVListener );
			
				m_ButtonVBack = (JToggleButton) VoxelCubeUI.createButton(ResImg3D.loadIcon("i_view_back.png"), ResImg3D.loadIcon("i_view_back_s.png") , ResImg3D.loadIcon("i_view_back_h.png"), null, true);
				m_BackVListener = new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						changeView(3);
						
					}
				};
				m_ButtonVBack.addActionListener( m_BackVListener );
			
				m_ButtonVLeft = (JToggleButton) VoxelCubeUI.createButton(ResImg3D.loadIcon("i_view_left.png"), ResImg3D.loadIcon("i_view_left_s.png") , ResImg3D.loadIcon("i_view_left_h.png"), null, true);
				m_ButtonVLeft.setAlignmentY(JToggleButton.TOP_ALIGNMENT);
				m_LeftVListener = new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						changeView(0);
					}
				};
				m_ButtonVLeft.addActionListener( m_LeftVListener );
			
				m_ButtonVRight = (JToggleButton) VoxelCubeUI.createButton(ResImg3D.loadIcon("i_view_right.png"), ResImg3D.loadIcon("i_view_right_s.png") , ResImg3D.loadIcon("i_view_right_h.png"), null, true);
				m_ButtonVRight.setAlignmentY(JToggleButton.TOP_ALIGNMENT);
				m_RightVListener = new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						changeView(2);
					}
				};
				m_ButtonVRight.addActionListener( m_RightVListener );
			
				m_ButtonVFront.setAlignmentX(0.5f);
				m_ButtonVBack.setAlignmentX(0.5f);
				m_ButtonVLeft.setAlignmentX(0.5f);
				m_ButtonVRight.setAlignmentX(0.5f);
				JPanel buttons = new JPanel();
				buttons.setLayout(new BoxLayout(buttons,BoxLayout.Y_AXIS));			
				JLabel dirlab = new JLabel(ResImg3D.L_CEPH_DIRECTION);
				dirlab.setAlignmentX(0.5f);		
				buttons.add(dirlab );
				buttons.add(Box.createVerticalStrut(4));
				buttons.add(m_ButtonVFront);
				buttons.add(m_ButtonVBack);
				buttons.add(m_ButtonVLeft);
				buttons.add(m_ButtonVRight);
				// The group makes the direction buttons exclusive; selecting one by code does not
				// fire its listener, so changeView(2) above sets the matching initial view.
				ButtonGroup bg = new ButtonGroup();
				bg.add(m_ButtonVFront);
				bg.add(m_ButtonVBack);
				bg.add(m_ButtonVLeft);
				bg.add(m_ButtonVRight);
				m_ButtonVRight.setSelected(true);		
				gui.add(Box.createHorizontalStrut(4));
				gui.add(buttons);
				
				JPanel croppanel = new JPanel();
				croppanel.setLayout(new BoxLayout(croppanel,BoxLayout.Y_AXIS));
				
				JPanel croppanel1 = new JPanel();
				croppanel1.setLayout(new BoxLayout(croppanel1,BoxLayout.X_AXIS));
				
				JPanel croppanel2 = new JPanel();
				croppanel2.setLayout(new BoxLayout(croppanel2,BoxLayout.X_AXIS));
				
				final JCheckBox b1 = new JCheckBox();
				final JCheckBox b2 = new JCheckBox();
				final JCheckBox b3 = new JCheckBox();
				final JCheckBox b4 = new JCheckBox();
				
				croppanel1.add(b1);
				croppanel1.add(b2);
				croppanel2.add(b3);
				croppanel2.add(b4);
				// The four crop boxes are made exclusive by hand: ticking one unticks the others
				// and crops half the cube, and unticking restores the full cube. setSelected fires
				// no ActionEvent, so unticking the others does not run their reset branch.
				final JCheckBox frontrb = new JCheckBox (ResImg3D.L_CEPH_FRONT);
				final JCheckBox backrb = new JCheckBox(ResImg3D.L_CEPH_BACK);
				final JCheckBox leftrb = new JCheckBox(ResImg3D.L_CEPH_LEFT);
				final JCheckBox rightrb = new JCheckBox(ResImg3D.L_CEPH_RIGHT);
				
				croppanel.add(new JLabel(" "+ResImg3D.L_CEPH_SET_CROP));
				
				
				croppanel.add(frontrb);
				croppanel.add(backrb);
				croppanel.add(leftrb);
				croppanel.add(rightrb);
				
				// Front is handled in a later event-queue pass; the other three act immediately.
				frontrb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {							
								if (frontrb.isSelected()) {
									backrb.setSelected(false);
									leftrb.setSelected(false);
									rightrb.setSelected(false);
									// Keeps the upper half in y: with sizeY 400, y runs 200..400.
									m_RayTracingPanel.setCrop(0, m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY() / 2, m_VoxelCube.getSizeY(), 0, m_VoxelCube.getSizeZ());
									m_RayTracingPanel.m_NeedToTrace = true;
									m_RayTracingPanel.repaint();
								} else {
									m_RayTracingPanel.setCrop(0, m_VoxelCube.getSizeX(), 0, m_VoxelCube.getSizeY(), 0, m_VoxelCube.getSizeZ());
									m_RayTracingPanel.m_NeedToTrace = true;
									m_RayTracingPanel.repaint();
								}
							}
						});
					}
				});
				// Back keeps y from 0 to half of sizeY.
				backrb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						if (backrb.isSelected()) {
							frontrb.setSelected(false);
							leftrb.setSelected(false);
							rightrb.setSelected(false);
							m_RayTracingPanel.setCrop(0, m_VoxelCube.getSizeX(), 0, m_VoxelCube.getSizeY() / 2, 0, m_VoxelCube.getSizeZ());
							m_RayTracingPanel.m_NeedToTrace = true;
							m_RayTracingPanel.repaint();
						} else {
							m_RayTracingPanel.setCrop(0, m_VoxelCube.getSizeX(), 0, m_VoxelCube.getSizeY(), 0, m_VoxelCube.getSizeZ());
							m_RayTracingPanel.m_NeedToTrace = true;
							m_RayTracingPanel.repaint();
						}
					}
				});
				// Right keeps x from 0 to half of sizeX.
				rightrb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						if (rightrb.isSelected()) {
							frontrb.setSelected(false);
							backrb.setSelected(false);
							leftrb.setSelected(false);
							m_RayTracingPanel.setCrop(0, m_VoxelCube.getSizeX() / 2, 0, m_VoxelCube.getSizeY(), 0, m_VoxelCube.getSizeZ());
							m_RayTracingPanel.m_NeedToTrace = true;
							m_RayTracingPanel.repaint();
						} else {
							m_RayTracingPanel.setCrop(0, m_VoxelCube.getSizeX(), 0, m_VoxelCube.getSizeY(), 0, m_VoxelCube.getSizeZ());
							m_RayTracingPanel.m_NeedToTrace = true;
							m_RayTracingPanel.repaint();
						}
					}
				});
				// Left keeps x from half of sizeX to sizeX.
				leftrb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						if (leftrb.isSelected()) {
							frontrb.setSelected(false);
							backrb.setSelected(false);
							rightrb.setSelected(false);
							m_RayTracingPanel.setCrop(m_VoxelCube.getSizeX() / 2, m_VoxelCube.getSizeX(), 0, m_VoxelCube.getSizeY(), 0, m_VoxelCube.getSizeZ());
							m_RayTracingPanel.m_NeedToTrace = true;
							m_RayTracingPanel.repaint();
						} else {
							m_RayTracingPanel.setCrop(0, m_VoxelCube.getSizeX(), 0, m_VoxelCube.getSizeY(), 0, m_VoxelCube.getSizeZ());
							m_RayTracingPanel.m_NeedToTrace = true;
							m_RayTracingPanel.repaint();
						}
					}
				});
				
				croppanel.setAlignmentX(0.5f);
				buttons.add(Box.createVerticalStrut(16));
				buttons.add(croppanel);
				buttons.add(Box.createVerticalGlue());
				
				
			    // Ctrl-drag adjusts the gray window; vertical movement changes the width and
			    // horizontal movement the center, 5 gray levels per pixel. last is reset on press
			    // and release, so the first drag event of each gesture only records a position.
			    class ContrastBrightnessAdapter extends MouseAdapter {
			    	
			    	Point last = null;
			    	
			        @Override
					public void mouseDragged(MouseEvent me) {
			            // Drags without Ctrl, and right-button drags, are left to the panel's own
			            // mouse handling.
			            if (!me.isControlDown())
			                return;
			            if (SwingUtilities.isRightMouseButton(me))
			                return;
			            if (last == null) {
			                last = me.getPoint();
			                return;
			            }
			            // Differences are last minus current, so dragging up gives positive dy and
			            // narrows the window.
			            int dx = last.x - me.getPoint().x;
			            int dy = last.y - me.getPoint().y;

	                    last = me.getPoint();
	                    
	                    
	                    // Example: 418..2322 gives width 1904 and center 1370. Dragging 10 px up
	                    // and 4 px right gives width 1854 and center 1390, so the window becomes
	                    // 463..2317.
	                    int windowWidth = m_MaxVal - m_MinVal;
	                    int windowCenter = m_MinVal + windowWidth / 2;
			            windowWidth -= (dy * 5);
			            windowCenter -= (dx * 5);
			            
			            // Width never drops below 500. The center is then pushed inward so the
			            // window fits under 4095, and the lower-bound check runs last, so it wins
			            // when the width exceeds 4095.
			            if (windowWidth < 500) {
				            windowWidth = 500;
				        }

				        if (windowCenter + (windowWidth / 2) > 4095) {
				            windowCenter = 4095 - (windowWidth / 2);
				        }

				        if (windowCenter - (windowWidth / 2) < 0) {
				            windowCenter = windowWidth / 2;
				        }

				        m_MinVal = windowCenter - (windowWidth / 2);
				        m_MaxVal = windowCenter + (windowWidth / 2);
				        
				        
				        // Builds the same log curve as the combo's log mode, but from the current
				        // window and the stored m_Step instead of a fresh buffer scan.
				        if (m_LogMode) {
				        	//calc log lookup table
				        	double max = Math.log(4095);
				        	// steps[j] is the increase of log(j) scaled to 0..4095 between j−1 and
				        	// j.
				        	double steps[] = new double[4096];				        	
				        	double lastv = 0;
				        	for (int j = 0; j <= 4095; j++) {
				        		double v = Math.log(j) / max * 4095;
				        		steps[j] = v - lastv;
				        		lastv = v;
				        	}
				        	
				        	double v = 0;
				        	double scale = Math.log(m_MaxVal - m_MinVal);
				        	// Entries up to m_MinVal stay 0. Above it, increments are taken from
				        	// steps in reverse order, scaled by m_Step and the log of the window
				        	// width. Each entry is stored before its increment is added and
				        	// clamped to 0..4095 first.
				        	for (int j = 0; j <= 4095; j++) {
				        		if (v < 0) {
				        			v = 0;
				        		}
				        		if (v > 4095) {
				        			v = 4095;
				        		}
				        		m_LookupTable[j] = (short) v;
				        		if (j > m_MinVal && (steps.length - 1) -j  >= 0) {
				        			v = v + steps[(steps.length - 1) -j] * m_Step * scale;
				        		}
				        	}
				        	
				        	
				        } else {
				        VoxelCube.calcLut16(m_LookupTable , 4095,
				        		true, m_MinVal, m_MaxVal, m_Gamma);
				        }

			            setLookupTable(m_LookupTable);
			        }
			        @Override
					public void mouseReleased(MouseEvent me) {
			            last = null;
			        }

			        @Override
					public void mousePressed(MouseEvent me) {
			            last = null;
			        }
			    }
			    
			    // One instance serves as motion and button listener so drag and press/release
			    // share the same last point.
			    ContrastBrightnessAdapter contrastAdapter = new ContrastBrightnessAdapter() ;
			    m_RayTracingPanel.addMouseMotionListener(contrastAdapter);
			    m_RayTracingPanel.addMouseListener(contrastAdapter );
			    
			    // add lut modes and scalebar display options
			    JPanel opts = new JPanel();
			    opts.setLayout(new BoxLayout(opts,BoxLayout.X_AXIS));
			    // Entry order matters: index 0 is the default window, 1 the flat window over the
			    // data range, and 2 the log curve.
			    JComboBox rendmodes = new JComboBox(new String[]{ResImg3D.L_CEPH_DEFAULT,ResImg3D.L_CEPH_FLAT,ResImg3D.L_CEPH_LOG});
			    rendmodes.addActionListener(new ActionListener() {
			    	public void actionPerformed(ActionEvent ae) {
			    		if (ae.getSource() instanceof JComboBox) {
			    			final JComboBox cb = (JComboBox)ae.getSource();			    		
			    			// Scans the last traced gray buffer for the smallest nonzero value and
			    			// the largest value, capped at 4095. Zeros are ignored for the
			    			// minimum, so a buffer with no nonzero value leaves ming at 4095.
			    			int ming = 4095;
			    			int maxg = 0;
			    			for (int i = 0; i < m_RayTracingPanel.m_GrayBuffer.length; i++) {
			    				int v = (m_RayTracingPanel.m_GrayBuffer[i] & 0xFFFF);
			    				
			    				if (v < ming && v > 0) {
			    					ming = v;
			    				}
			    				if (v > maxg) {
			    					maxg = v;
			    				}
			    				
			    			}
			    			if (maxg > 4095) {
			    				maxg = 4095;
			    			}
			    			// Example: ming 100 and maxg 3000 give step ≈ 1.412, later stored in
			    			// m_Step for the drag handler.
			    			final double step = 4095.0 / (maxg - ming);
			    			int ind = cb.getSelectedIndex();
			    			if (ind == 0) {
			    				m_MinVal = 418;
			    				m_MaxVal = 2322;
			    				m_Gamma = 0.5;
			    				m_LogMode = false;
			    				VoxelCube.calcLut16(m_LookupTable , 4095,
				        		           true, m_MinVal,  m_MaxVal, m_Gamma);
			    				setLookupTable(m_LookupTable);
			    			}
			    			// Flat mode windows exactly the traced data range with linear gamma.
			    			if (ind == 1) {
			    				m_MinVal = ming;
			    				m_MaxVal = maxg;
			    				m_Gamma = 1.0;
			    				m_LogMode = false;
			    				
			    				VoxelCube.calcLut16(m_LookupTable , 4095,
					        		true, m_MinVal,  m_MaxVal, m_Gamma);
				    				setLookupTable(m_LookupTable);
			    			}
			    			// Log mode stores the scanned range and step, so later Ctrl-drags
			    			// rebuild the log table from these values.
			    			if (ind == 2) {
			    				m_Gamma = 1.0;
			    				m_Step = step;
			    				m_LogMode = true;
			    				
			    				double max = Math.log(4095);
			    				m_MinVal =  ming;
			    				m_MaxVal = maxg;
			    				double steps[] = new double[4096];				        	
			    				double lastv = 0;
			    				for (int j = 0; j <= 4095; j++) {

			    					double v = Math.log(j) / max * 4095;
			    					steps[j] = v - lastv;
			    					lastv = v;
			    				}

			    				double v = 0;
			    				double scale = Math.log(maxg - ming);
			    				for (int j = 0; j <= 4095; j++) {
			    					if (v < 0) {
			    						v = 0;
			    					}
			    					if (v > 4095) {
			    						v = 4095;
			    					}
			    					m_LookupTable[j] = (short) v;
			    					if (j > ming && (steps.length - 1) - j >= 0) {
			    						v = v + steps[(steps.length - 1) -j] * step * scale;
			    					}
			    				}
			    				setLookupTable(m_LookupTable);
					        }
			    			
			    		}
			    	}
			    });
			    // The repaint reaches the paint override, which passes the checkbox state to the
			    // panel's ruler flag.
			    m_ShowRulers = new JCheckBox(ResImg3D.L_RULERS);
			    m_ShowRulers.addActionListener(new ActionListener(){
			    	public void actionPerformed(ActionEvent ae) {
			    		 
			    		CephDialog.this.repaint();
			    	}
			    });
			    
			    // Created only with an overlay; the paint override relies on that same flag before
			    // touching it.
			    if (m_IsOverlay) {
			    	m_ShowProfile = new JCheckBox(ResImg3D.L_SHOWPROFACE);
			    
			    	m_ShowProfile.addActionListener(new ActionListener(){
			    		public void actionPerformed(ActionEvent ae) {			    		 
			    			CephDialog.this.repaint();
			    		}
			    	});
			    }
			    opts.add(rendmodes);
			    opts.add(Box.createHorizontalGlue());
			    opts.add(m_ShowRulers);
			    if (m_IsOverlay) {
			    	opts.add(m_ShowProfile);
			    }
			    // Leaves the 500-pixel render area intact by adding the options row's height.
			    Dimension d = new Dimension(500,500 + opts.getMinimumSize().height);
			    rend.setPreferredSize(d);
			    rend.setSize(d);
			    rend.add(opts,BorderLayout.SOUTH);
				
				JPanel ogui = new JPanel();
				ogui.setLayout(new BoxLayout(ogui,BoxLayout.Y_AXIS));
				ogui.add(Box.createVerticalStrut(8));
				ogui.add(gui);
				
        add(ogui);
        // Chooses between two help texts using the medical-mode property.
        setHelpText(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)?ResImg3D.MSG_TRANSILU_HELP:ResImg3D.MSG_CEPH_HELP);
        addOkCancelPanel();
        m_ButtonOK.setText(RxText.L_SAVE);
        pack();              
	}
	
	/**
	 * Stops every live worker thread and drops the worker references, then detaches Java 3D,
	 * removes the panel's listeners and releases its buffers. Any exception in the thread loop is
	 * swallowed and ends that loop. Afterwards m_RayTracingPanel is null, so only changeView,
	 * which checks for null, tolerates later calls.
	 */
	public void clear() {
		try {
		int ts = m_RayTracingPanel.workerThreads.length;
		for (int i = 0; i < ts; i++) {
			Thread t  = m_RayTracingPanel.workerThreads[i];
			if (t.isAlive()) {
				System.out.println("CephDialog:clear:stopping worker threads");
				t.stop();
			}
				
				m_RayTracingPanel.workerThreads[i] = null; 
				m_RayTracingPanel.workers[i]  = null;
			
		}
		} catch(Exception e) {}
		
		// Canvas removal and universe cleanup happen before the references are nulled.
		this.remove(m_Canvas);
		m_Universe.cleanup();
		m_Canvas = null;
		m_Universe = null;
		m_RayTracingPanel.removeMouseListener(m_RayTracingPanel.m_PanelMouseListener);
		m_RayTracingPanel.removeMouseMotionListener(m_RayTracingPanel.m_PanelMouseListener);
		m_RayTracingPanel.removeMouseWheelListener(m_RayTracingPanel.m_PanelMouseListener);
		m_RayTracingPanel.removeKeyListener(m_RayTracingPanel.m_PanelKeyListener);
		m_RayTracingPanel.m_PanelMouseListener = null;
		m_RayTracingPanel.m_PanelKeyListener = null;
		m_RayTracingPanel.clearBuffers();
		m_RayTracingPanel = null;
		m_LookupTable = null;
		m_LogLookupTable = null;
		m_CImage = null;
		m_Module = null;
	}
	
	/**
	 * Fills lut only at the indices listed in templut, taken in order, and copies the last written
	 * value into any gap between consecutive indices. Each written entry is computed from the
	 * index n itself, so templut must hold nondecreasing indices within lut.
	 */
	protected static void calcLutLut16(short templut[],short lut[], int nMaxGray, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor) {
		int n = 0;
		// Inputs are normalized: max capped at nMaxGray, min forced below max so the width is at
		// least 1, and a near-zero gamma treated as 1.
		if (nMaxVal > nMaxGray)
			nMaxVal = nMaxGray;
		if (nMinVal >= nMaxVal)
			nMinVal = nMaxVal - 1;

		if (dGammaFactor < 0.0001)
			dGammaFactor = 1.0;


		// The curve exponent is the inverse of the gamma, so gamma 0.5 gives a square law.
		dGammaFactor= 1/dGammaFactor;


		double dTempMax = nMaxVal-nMinVal;
		
		double dMin = nMinVal;
		double dMax = dTempMax;

		// With stretch the output spans 0..nMaxGray; without it the output spans nMinVal..nMaxVal.
		if (bStretch) {
			dMin = 0;
			dMax = nMaxGray;
		}

		// Example with stretch: min 418, max 2322, gamma 0.5. coeff = 4095/1904², so n = 1370
		// gives 952²·coeff + 0.5 = 1024.25, stored as 1024.
		double dCoeff = dMax / Math.pow(dTempMax,dGammaFactor);

			int lastpos = 0;
			for (int cn = 0;cn <= nMaxGray;cn++) {
			 // lastpos starts at 0, so a first index above 1 fills lut[1..n−1] with lut[0] as it
			 // stands on entry.
			 n = templut[cn];
			
			 // fill the gap since the previous entry with its value
			 if (n - lastpos > 1) { 
	    		    for (int i = lastpos + 1; i < n; i++) {
	    		    	lut[i] = lut[lastpos];
	    		    }
	    	    }
			 lastpos = n;
			// Below the window maps to 0 and above it to nMaxGray; n equal to nMinVal enters the
			// curve with value 0 plus dMin.
			if (n < nMinVal) {
				lut[n] = 0;
			} else {
			
				if (n > nMaxVal)
					lut[n] = (short) nMaxGray;
				else {
					
					// The +0.5 rounds before the cast truncates.
					double doublevalue = n-nMinVal;

					doublevalue = Math.pow(doublevalue,dGammaFactor)*dCoeff+0.5;

					doublevalue += dMin;

					if (doublevalue < 0.0)
						doublevalue = 0.0;
					else if (doublevalue > nMaxGray)
						doublevalue = nMaxGray;
					lut[n] = (short) doublevalue;

				}
			}

		}
	}
	
	/**
    * Rotates the view to the given viewing direction.
    *
    */
   public void changeView(int pos) {
	   // Codes map to pan angles: 1 → −90°, 2 → 180°, 3 → 90°, anything else → 0°. Tilt and roll
	   // are always reset, so each button gives a level view.
	   double r=0.0, t=0.0;
   		switch (pos) {
   		case 1:
   			r= -90;
   			break;
   		case 2:
   			 r = 180.0;
   			break;
   		case 3:
   			r= 90;
   			break;
   		default:
   			r = 0.0;
   		}
   			RayTracingPanel _rayTracingPanel = m_RayTracingPanel;
   			// Pan is passed in radians; 180° becomes π.
   			r = r * Math.PI / 180.0;
   			t = t * Math.PI / 180.0;
   			// Skips silently once clear has nulled the panel.
   			if (_rayTracingPanel != null) {
   			_rayTracingPanel.setPan(r);
   			_rayTracingPanel.setTilt(0.0);
   			_rayTracingPanel.setRoll(0.0);
   			_rayTracingPanel.m_NeedToTrace = true;
   			_rayTracingPanel.repaint();  		
   			}
   }
   
   /**
    * Installs the table and repaints without re-tracing, since only the gray-to-display mapping
    * changed. View and crop changes instead set m_NeedToTrace to true.
    */
   public void setLookupTable(short[] lookupTable) {
		m_RayTracingPanel.m_LUT = lookupTable;
		// Clearing m_NeedToTrace while setting m_NeedToDrawSurface redraws from the existing
		// trace.
		m_RayTracingPanel.m_NeedToTrace = false;
		m_RayTracingPanel.m_NeedToDrawSurface = true;
		m_RayTracingPanel.repaint();
	}
  
   /**
    * Returns 0 as this dialog's help code.
    */
   @Override
protected int getHelpCode() {
       return 0;
   }
   
   /**
    * Shows a progress monitor at once at 10 % and does the full-size render and save on a separate
    * thread, so the dialog's event thread stays free until that thread disposes it.
    */
   @Override
protected void onOK() {
	   ProgressMonitor pm = new ProgressMonitor(m_Module.getAppFrame(), ResImg3D.MSG_CEPH_GENERATING + "...", " ", 0, 100); 
	   pm.setMillisToDecideToPopup(0);
	   pm.setMillisToPopup(0);
	   pm.setProgress(10);
	   // Runs off the event thread; the panel paint itself is pushed onto the event thread with
	   // invokeAndWait.
	   Thread m_GenerateLargeCeph = new Thread(new Runnable() {
			public void run() {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				// 1024×1024 grayscale target with 12-bit depth; the panel paints into it through
				// g.
				final BufferedImage simage = ImageTools.createGrayscaleImage(1024,1024, 12);
				final Graphics g = simage.createGraphics();
				try {
					// Forces a 1024×1024 quality-3, non-fast trace without ruler updates, paints
					// it, then clears the forced size. Failures of this call are ignored and the
					// code continues with whatever the image holds.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {	
							    m_RayTracingPanel.m_RendQual = 3;
							    m_RayTracingPanel.m_ForcedHeight = 1024;
							    m_RayTracingPanel.m_ForcedWidth = 1024;
							    m_RayTracingPanel.m_NeedToTrace = true;
							    m_RayTracingPanel.m_FastRendering = false;
							    m_RayTracingPanel.m_IsCephDialog = true;
							    m_RayTracingPanel.m_NeedToUpdateRulers = false;
							    m_RayTracingPanel.paint(g);
							    m_RayTracingPanel.m_ForcedHeight = 0;
							    m_RayTracingPanel.m_ForcedWidth = 0;
						}
					});
				} catch (InvocationTargetException ex) {
				} catch (InterruptedException ex) {
				}
				
				// Merges the painted image with the gray buffer mapped through the current lookup
				// table.
				short buf[] = ImageTools.getArray16(simage);
				
				// Gray values are clamped to 0..4095 before and after the lookup. If both sources
				// are nonzero they are averaged (1000 and 3000 give 2000); otherwise the nonzero
				// one is kept.
				for (int i = 0; i < buf.length && i < m_RayTracingPanel.m_GrayBuffer.length;i++) {
					int v = (m_RayTracingPanel.m_GrayBuffer[i] & 0xFFFF);
					int v2;
					if (v < 0) {
						v = 0;
					}
					if (v > 4095) {
						v = 4095;
					}
					 v = m_LookupTable[v];
					if (v < 0) {
						v = 0;
					}
					if (v > 4095) {
						v = 4095;
					}
					v2 = buf[i];
					if (v2 != 0) {
						if (v != 0) {
						buf[i] = (short) ((v + v2) / 2);
						} else {
						buf[i] = (short) v2;	
						}
					} else	{	
						buf[i] = (short) v;
					}
				}
				if (m_ShowRulers.isSelected() ) {
					
					// Rulers are drawn on a 16-bit copy: the 12-bit data are multiplied by 16
					// (4095 becomes 65520), white drawing lands at 65535, and dividing by 16 maps
					// it back to 4095.
					BufferedImage bulle = new BufferedImage(1024,1024, BufferedImage.TYPE_USHORT_GRAY);
				    short bbdata[] = ImageTools.getArray16(bulle);
					DataBuffer db = simage.getRaster().getDataBuffer();
					if (db instanceof DataBufferUShort) {
						short data[] = ((DataBufferUShort)db).getData();
						for (int ij = 0; ij < data.length; ij++) {
							// Results outside 0..65535 become −1, which reads as 65535 when
							// unsigned.
							int v = (((int) data[ij]) & 0xFFFF) * 16;
							if (v <= 65535 && v >= 0 ) {
								bbdata[ij] = (short) v;
							} else {
								bbdata[ij] = (short)-1;
							}
						}
						
						
					}
					Graphics2D bg = bulle.createGraphics();
					bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					        RenderingHints.VALUE_ANTIALIAS_ON);
					bg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				    // Tick spacing is 1/m_TraceStepLen pixels; the vertical scale is placed at x =
				    // m_TraceStepLen·1024.
				    AbstractSlicePanel.paintScaleX(bg, 0,0 , 1024, 1024, (1 / m_RayTracingPanel.m_TraceStepLen),Color.WHITE,false);
				    AbstractSlicePanel.paintScaleY(bg,(int) (m_RayTracingPanel.m_TraceStepLen*1024),0,  0, 1024, (1 / m_RayTracingPanel.m_TraceStepLen),Color.WHITE,false);
					
					// Values outside 0..4095 after division are stored as 4095.
					db = simage.getRaster().getDataBuffer();
					if (db instanceof DataBufferUShort) {
						short data[] = ((DataBufferUShort)db).getData();
						for (int ij = 0; ij < data.length; ij++) {
							int v = (bbdata[ij] & 0xFFFF) / 16 ;
							if (v <= 4095 && v >= 0) {
							data[ij] = (short) v;
							} else {
								data[ij] = 4095;
							}
						}
						
						
					}
				}
				
				CDecodedImage cdimage;
				CImage cimage;
				// The new image copies the source's info with ID 0, its attributes and its
				// parameters, and records the source image ID as an attribute.
				ImageInfo imageInfo = new ImageInfo(m_CImage.getImageInfo());
				imageInfo.setImageID(0);
				cimage = new CImage(imageInfo,null);
				LinkedList <ImageAttrib> attribs = m_CImage.cloneAttributes();
				cimage.setAttributes(attribs);
				cimage.replaceAttribute(CImage.AT_SOURCE_IMAGE_ID,m_CImage.getImageInfo().getImageID()); 
				// Pixel size is m_TraceStepLen times 1000, truncated; 0.25 gives 250.
				imageInfo.setPixelSize((int) (m_RayTracingPanel.m_TraceStepLen * 1000.0));
				LinkedList <ImageParam> params = m_CImage.getImageParams();
				cimage.setImageParams(params);
				imageInfo.setImageType(2);
				imageInfo.setImageSubType(2);
				cdimage = new CDecodedImage(cimage);
				cdimage.setImage(simage);
				LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
				images.add(cdimage);
				// Hands the single decoded image, with the progress monitor, to the module for
				// processing.
				m_Module.process2DImage(images,true,pm,true,false,false);
				
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				// Restores the saved settings before clear, because clear nulls m_RayTracingPanel.
				m_RayTracingPanel.m_Divisor        = m_OldDivisor;
			    m_RayTracingPanel.m_RendQual = m_OldRendQual;
			    m_RayTracingPanel.m_VoxelTraceCount = m_OldVoxelTraceCount;
			    clear();
				dispose();
			}
   		
   });
	   
	   m_GenerateLargeCeph.start();
	   	
   }
   
   @Override
public void onCancel()
   {
	   // Restores the three saved settings and releases the Java 3D universe before the base class
	   // closes the dialog.
	   m_RayTracingPanel.m_Divisor        = m_OldDivisor;
	    m_RayTracingPanel.m_RendQual = m_OldRendQual;
	    m_RayTracingPanel.m_VoxelTraceCount = m_OldVoxelTraceCount;
	    
       // The canvas is detached before its universe is cleaned up, the same order clear uses.
       this.remove(m_Canvas);
       m_Universe.cleanup();
       m_Canvas = null;
       m_Universe = null;
	   super.onCancel();
   }
}
