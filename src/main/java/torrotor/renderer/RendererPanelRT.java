/*
 * Hosts a ray-traced 3D volume view inside a Swing panel and keeps it in step with slice, overlay,
 * annotation, model and image events from the rest of the application. The constructor builds a
 * RayTracingPanel around the shared CubeRenderer and a side bar with window, snapshot and options
 * buttons. setCanvasSize later places the ray tracing panel into the canvas, once. Events are
 * turned into plane, annotation and camera values stored in the CubeRenderer's named attribute
 * context. The panel is then flagged with m_NeedToTrace, m_NeedToUpdateJava3D or
 * m_NeedToDrawSurface and repainted. While a generation state flag is off, slice and annotation
 * changes are only marked as pending and are replayed by slice event 38 or annotation event 9.
 */
package torrotor.renderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.ImageChangeEvent;
import torrotor.event.SliceChangeEvent;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ProFaceImage;
import torrotor.tmj.SliceControllerTMJ;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types.RawImage;
import sellemex.typesg.Overlay;
import sellemex.typesg.View3d;

/**
 * Connects a CubeRenderer scene and a RayTracingPanel. Explorer planes are computed with
 * m_ExpOrientation and panoramic/TMJ planes with m_PanOrientation. Crop bounds, generation flags,
 * view side flags and pixel size come from the base class and are shared by the event handlers
 * below.
 */
public class RendererPanelRT extends AbstractRenderingPanel {

	/**
	 * Supplies overlays, the active overlay, render view parameters and 3D photo images; overlay
	 * handling and updateViewOperations read from it.
	 */
	private ImageController m_Controller;
	/**
	 * Volume source for pixel size, cube sizes, gamma/window/level, pseudo colors, the RGB lookup
	 * table and rotated instances used by doCrop.
	 */
	private VoxelCube m_VoxelCube;

	/**
	 * Orientation of the explorer X/Y/Z planes; also used to pick overlays, to rotate regions and
	 * to decide in doCrop whether a rotated volume is needed.
	 */
	private CubeOrientation m_ExpOrientation;
	/**
	 * Orientation for the panoramic and TMJ axial and sagittal planes.
	 */
	private CubeOrientation m_PanOrientation;

	/**
	 * Owns the attribute context whose named entries (toggles, planar, cross-section and panoramic
	 * shape values) most methods here write before asking for a repaint.
	 */
	private CubeRenderer m_CubeRenderer;

	/**
	 * The ray-traced view; this class writes many of its fields directly and then sets one of its
	 * need-to flags and repaints.
	 */
	public RayTracingPanel m_RayTracingPanel;
	/**
	 * Keeps setCanvasSize from adding the ray tracing panel to the canvas more than once.
	 */
	private boolean m_RayTracingPanelAdded;

	/**
	 * Side bar holding the window buttons and the tools button; hidden at construction and handed
	 * to UITools.initScrollerPanel.
	 */
	private JPanel m_BarPanel;

	/**
	 * Vertical 0..100 bar created by createProgressBar and appended to the bar panel.
	 */
	public JProgressBar m_Progress;

	protected int m_CurrentRendMode;
	/**
	 * Current options dialog; kept so a second click does not open another one while it is showing
	 * and so the hierarchy listener can hide it.
	 */
	private RxDialog m_OpsDialog;

	protected JSlider m_SmoothingSlider;

	private CImage m_CImageBinned;

	/**
	 * Stores the collaborators and builds the ray tracing panel, passing createImplantControls
	 * inverted. Then it creates the buttons, wires their actions and lays out canvas and side bar.
	 * The ray tracing panel is not added to the canvas here; setCanvasSize does that.
	 */
	public RendererPanelRT(Img3DModule img3DModule, ImageController controller,
						   CubeRenderer cubeRenderer, VoxelCube cube, CubeOrientation expOrient, CubeOrientation panOrient,
						   boolean createImplantControls) {
		super(img3DModule);
		m_CurrentRendMode = 2;
		m_3DModule = img3DModule;
		m_Controller = controller;
		m_VoxelCube = cube;
		m_ExpOrientation = expOrient;
		m_PanOrientation = panOrient;
		m_CubeRenderer = cubeRenderer;
		m_RayTracingPanel = new RayTracingPanel(img3DModule, controller,
			m_CubeRenderer, !createImplantControls, this);
		m_RayTracingPanel.setLayout(new BorderLayout());
		m_RayTracingPanel.setInstanceId("RenderPanelRT");
		// The preview divisor is 3 when the module runs in preview mode and 2 otherwise; the
		// quality check below may override it.
		m_RayTracingPanel.m_Divisor = Img3DModule.m_UsePreview ? 3 : 2;
		m_RayTracingPanel.m_RendQual = m_3DModule.m_CLocalSettings
			.getIntVal(13);
		// A stored quality of 0 turns preview off and renders at divisor 1; any other value keeps
		// preview with the divisor chosen above.
		if (m_RayTracingPanel.m_RendQual == 0) {
			m_RayTracingPanel.m_DoPreview = false;
			m_RayTracingPanel.m_Divisor = 1;
		} else
			m_RayTracingPanel.m_DoPreview = true;
		setLayout(new BorderLayout());
		setBackground(Color.BLACK);
		// The canvas panel fills the center and receives the ray tracing panel later in
		// setCanvasSize.
		m_CanvasPanel = PanelFactory.createEmptyPanel(0);
		m_CanvasPanel.setBackground(Color.BLACK);
		m_CanvasPanel.setLayout(new BorderLayout());
		m_BarPanel = PanelFactory.createEmptyPanel(1);
		m_BarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_BarPanel.setOpaque(false);
		m_ButtonMaximize = UITools.createButton(null,
			ResImg.loadIcon("i_image_maximize_shadow_16.png"),
			ResImg.loadIcon("i_image_maximize_16_h.png"),
			ResImg.loadIcon("i_image_maximize_16_s.png"),
			ResImg.TIP_IMAGE_MAXIMIZE, true);
		m_ButtonRestore = UITools.createButton(null,
			ResImg.loadIcon("i_image_restore_shadow_16.png"),
			ResImg.loadIcon("i_image_restore_16_h.png"),
			ResImg.loadIcon("i_image_restore_16_s.png"),
			ResImg.TIP_IMAGE_RESTORE, true);
		m_ButtonTools = UITools.createButton(null,
			ResImg.loadIcon("i_show_ip_toolbar_shadow_16.png"),
			ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
			ResImg.loadIcon("i_show_ip_toolbar_16_s.png"),
			ResImg3D.L_SET_RENDERING_OPTIONS, true);
		m_ButtonQuickshot = UITools.createButton(null,
			ResImg.loadIcon("i_snapshot_shadow_16.png"),
			ResImg.loadIcon("i_snapshot_16_h.png"),
			ResImg.loadIcon("i_snapshot_16_s.png"),
			ResImg3D.TIP_QUICKSHOT, true);
		m_ButtonControlSwing = UITools.createButton(null,
			ResImg.loadIcon("i_show_ip_toolbar_16.png"),
			ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
			ResImg.loadIcon("i_show_ip_toolbar_16_s.png"),
			"Swing Control", true);
		m_ButtonControlObject = UITools.createButton(null,
			ResImg.loadIcon("i_show_ip_toolbar_16.png"),
			ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
			ResImg.loadIcon("i_show_ip_toolbar_16_s.png"),
			"Object Control", true);
		m_ButtonControlWorld = UITools.createButton(null,
			ResImg.loadIcon("i_show_ip_toolbar_16.png"),
			ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
			ResImg.loadIcon("i_show_ip_toolbar_16_s.png"),
			"World Control", true);
		m_ButtonControlCamera = UITools.createButton(null,
			ResImg.loadIcon("i_show_ip_toolbar_16.png"),
			ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
			ResImg.loadIcon("i_show_ip_toolbar_16_s.png"),
			"Camera Control", true);
		// Buttons are made transparent on black backgrounds so they blend with the black canvas
		// behind them.
		m_ButtonMaximize.setOpaque(false);
		m_ButtonRestore.setOpaque(false);
		m_ButtonQuickshot.setOpaque(false);
		m_ButtonTools.setOpaque(false);
		m_ButtonControlSwing.setOpaque(false);
		m_ButtonControlObject.setOpaque(false);
		m_ButtonControlWorld.setOpaque(false);
		m_ButtonControlCamera.setOpaque(false);
		// Restore, maximize and quickshot share one row; the tools button gets its own row
		// (panel2) further down.
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.add(m_ButtonRestore);
		panel.add(m_ButtonMaximize);
		panel.add(m_ButtonQuickshot);
		panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		panel.setBackground(Color.BLACK);
		panel.setOpaque(false);
		m_ButtonRestore.setBackground(Color.BLACK);
		m_ButtonMaximize.setBackground(Color.BLACK);
		m_ButtonTools.setBackground(Color.BLACK);
		m_ButtonControlSwing.setBackground(Color.BLACK);
		m_ButtonControlObject.setBackground(Color.BLACK);
		m_ButtonControlWorld.setBackground(Color.BLACK);
		m_ButtonControlCamera.setBackground(Color.BLACK);
		setRendOptions();

		// Opens the rendering options dialog unless one is already on screen, then places it next
		// to the tools button.
		Action action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_OpsDialog != null && m_OpsDialog.isShowing())
					return;
				m_OpsDialog = new RendOptions(m_3DModule.m_App,
					RendererPanelRT.this, m_3DModule.m_CurrentUI);
				if (m_OpsDialog != null) {
					// Places the dialog's right edge at the tools button's left edge and centers
					// it vertically on this panel. Example: panel top at y 100, height 600 and
					// dialog height 300 give y = 100 + (600 - 300) / 2 = 250.
					Point t = getLocationOnScreen();
					Point p = m_ButtonTools.getLocationOnScreen();
					p.x -= m_OpsDialog.getWidth();
					p.y = t.y + ((getHeight() - m_OpsDialog.getHeight()) / 2);
					m_OpsDialog.setLocation(p);
					m_OpsDialog.setFocusable(false);
					m_OpsDialog.setVisible(true);
				}
			}
		};
		m_ButtonTools.addActionListener(action);
		// When the tools button's showing state changes, the options dialog is hidden so it does
		// not stay open on its own.
		HierarchyListener hierarchyListener = new HierarchyListener() {
			public void hierarchyChanged(java.awt.event.HierarchyEvent e) {
				long flags = e.getChangeFlags();
				if (((flags & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED)
					&& m_OpsDialog != null)
					m_OpsDialog.setVisible(false);
			}
		};
		m_ButtonTools.addHierarchyListener(hierarchyListener);

		// Each control button switches the renderer's control widget and the panel's control mode,
		// then forces a scene update. Only the swing mode calls showSwingControl; object, world
		// and camera modes use showAxisControl.
		m_ButtonControlSwing.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_CubeRenderer.showSwingControl();
				m_RayTracingPanel.setSwingControlMode();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				m_RayTracingPanel.repaint();
			}
		});
		m_ButtonControlObject.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_CubeRenderer.showAxisControl();
				m_RayTracingPanel.setObjectControlMode();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				m_RayTracingPanel.repaint();
			}
		});
		m_ButtonControlWorld.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_CubeRenderer.showAxisControl();
				m_RayTracingPanel.setWorldControlMode();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				m_RayTracingPanel.repaint();
			}
		});
		m_ButtonControlCamera.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_CubeRenderer.showAxisControl();
				m_RayTracingPanel.setCameraControlMode();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				m_RayTracingPanel.repaint();
			}
		});
		// A 16-pixel strut sits above the button rows in the side bar.
		m_BarPanel.add(Box.createVerticalStrut(16));
		m_BarPanel.add(panel);
		JPanel panel2 = PanelFactory.createEmptyPanel(1);
		panel2.add(m_ButtonTools);
		panel2.setOpaque(false);
		m_BarPanel.add(panel2);
		m_BarPanel.setBackground(Color.BLACK);
		add(m_CanvasPanel, "Center");
		// The bar starts hidden; initScrollerPanel receives it together with the application
		// frame.
		m_BarPanel.setVisible(false);
		UITools.initScrollerPanel(this, m_3DModule.getAppFrame(), m_BarPanel, 0);
	}

	public CubeRenderer getCubeRenderer() {
		return m_CubeRenderer;
	}

	public RayTracingPanel getRayTracingPanel() {
		return m_RayTracingPanel;
	}

	public void paintScale(Graphics2D g, double scale, int margin,
						   boolean print) {
	}

	public void paintCursors(Graphics2D g, double scale, int xOffset,
							 int yOffset, boolean print, boolean color, boolean[] hideList) {
	}

	public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos,
							int length, double scale, boolean color, double mmUnit, boolean print) {
	}

	public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos,
							int length, double scale, boolean color, double mmUnit, boolean print) {
	}

	public void paintAccessories(Graphics2D g2, int xPos, int yPos,
								 boolean print, boolean color) {
	}

	public void paintOrientationLabels(Graphics2D g2, int width, int height,
									   int postion, int xDim, int yDim) {
	}

	/**
	 * Appends a vertical 0..100 progress bar, after a 4-pixel strut, to the side bar. If a bar
	 * already exists and the side bar has more than one component, the component at index 1 is
	 * removed first. The preferred height of 9999 lets the layout stretch the bar to whatever
	 * height is available.
	 */
	private void createProgressBar() {
		if (m_Progress != null)
			if (m_BarPanel.getComponentCount() > 1)
				m_BarPanel.remove(1);
		JPanel t = PanelFactory.createEmptyPanel(0);
		t.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_Progress = new JProgressBar(
			JProgressBar.VERTICAL, 0, 100);
		m_Progress.setBackground(Color.DARK_GRAY);
		m_Progress.setForeground(Color.GRAY);
		m_Progress.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_Progress.setBorderPainted(false);
		m_Progress.setPreferredSize(new Dimension(15, 9999));
		t.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		t.add(Box.createHorizontalStrut(1));
		t.add(m_Progress);
		t.setOpaque(false);
		m_BarPanel.add(Box.createVerticalStrut(4));
		m_BarPanel.add(t);
	}

	/**
	 * With wysiwyg the panel's double buffer is returned as is; otherwise a trimmed copy is
	 * returned, which is null when the buffer holds only black.
	 */
	public BufferedImage getImage(boolean wysiwyg) {
		if (wysiwyg == true) {
			return m_RayTracingPanel.m_BufImgDbl;
		} else {
			// anders zwarte randen af knippen
			return trimBlackEdges(m_RayTracingPanel.m_BufImgDbl, null);
		}
	}

	// verwijder zwarte randen
	public static BufferedImage trimBlackEdges(BufferedImage ims, BufferedImage overlay) {
		// A pixel counts as background when it is 0 or opaque black 0xff000000. The raster must be
		// backed by a DataBufferInt, or the cast below throws ClassCastException.
		int w = ims.getWidth();
		int h = ims.getHeight();
		int[] data = ((DataBufferInt) ims.getRaster().getDataBuffer())
			.getData();
		// minx starts at the right edge and maxx at 0. Fully black rows yield rminx = w-1 and
		// rmaxx = 0, so they never widen the box.
		int minx = w - 1;
		int miny = 0;
		int maxy = h - 1;
		int maxx = 0;
		boolean yminf = false;
		boolean ymaxf = false;
		int rminx, rmaxx;
		// For each row, rminx ends as the last leading background index, one left of the first
		// content pixel. rmaxx ends as the last trailing background index, one right of the last
		// content pixel. The box therefore keeps a one-pixel margin around the content.
		for (int y = 0; y < h; y++) {
			int x = 0;
			rminx = 0;
			for (; x < w; x++) {
				if (data[y * w + x] != 0 && data[y * w + x] != 0xff000000)
					break;
				if (x > rminx)
					rminx = x;
			}
			// miny follows the all-black rows before the first content row; yminf turns true at
			// the first content row and stays true.
			if (x == w && yminf == false) {
				if (y > miny)
					miny = y;
			} else
				yminf = true;
			// After content starts, the first all-black row becomes maxy. A later content row
			// cancels it and resets maxy to h-1, so maxy ends as the first black row after the
			// last content, or h-1.
			if (yminf) {
				if (ymaxf == false) {
					if (x == w) {
						maxy = y;
						ymaxf = true;
					}
				} else if (ymaxf == true) {
					if (x != w) {
						ymaxf = false;
						maxy = h - 1;
					}
				}
			}
			if (rminx < minx)
				minx = rminx;
			x = w - 1;
			rmaxx = w - 1;
			for (; x >= 0; x--) {
				if (data[y * w + x] != 0 && data[y * w + x] != 0xff000000)
					break;
				if (x < rmaxx)
					rmaxx = x;
			}
			if (rmaxx > maxx)
				maxx = rmaxx;
		}
		// Example: a 10x10 image with content in columns 3..6 and rows 2..7 gives minx 2, maxx 7,
		// miny 1 and maxy 8. So neww is 6 and newh is 8, one black pixel on each side.
		int neww = maxx - minx + 1;
		int newh = maxy - miny + 1;
		// Limits the rectangle to end at w-1 and h-1. Content reaching the right edge (minx 0,
		// maxx w-1) gives neww = w-1, not w.
		if (minx + neww > w - 1)
			neww = (w - 1) - minx;
		if (miny + newh > h - 1)
			newh = (h - 1) - miny;
		// An all-black image gives minx w-1 and maxx 0, so neww is not positive and null is
		// returned.
		if (neww > 0 && newh > 0) {
			BufferedImage sub2 = new BufferedImage(neww, newh, ims.getType());
			Graphics2D g2 = sub2.createGraphics();
			g2.drawImage(ims, 0, 0, neww - 1, newh - 1, minx, miny, minx + neww - 1,
				miny + newh - 1, null);
			// The optional overlay is drawn from the same source rectangle so it stays aligned
			// with the cropped image.
			if (overlay != null)
				g2.drawImage(overlay, 0, 0, neww - 1, newh - 1, minx, miny, minx
						+ neww - 1, miny + newh - 1, null);
			g2.dispose();
			return sub2;
		} else
			return null;
	}

	public Object[] getOrientationInfo() {
		return null;
	}

	/**
	 * Turns the displayed RGB image into a 12-bit grayscale image. Each pixel's R, G and B are
	 * averaged, then mapped through the LUT from createReverseLUT, built from the cube's current
	 * gamma, window and level.
	 */
	public BufferedImage getImage16(boolean wysiwyg) {
		BufferedImage b = null;
		try {
			BufferedImage bi = getImage(wysiwyg);
			// Returns null when getImage has nothing, for example an all-black trimmed buffer.
			if (bi == null)
				return bi;
			int w = bi.getWidth();
			int y, x, xys, s, d;
			b = ImageTools.createGrayscaleImage(w, bi.getHeight(), 12);
			short[] des = ImageTools
				.getArray16(b.getRaster().getDataBuffer());
			int[] src = ImageTools.getArray24(bi);
			short[] lut = createReverseLUT(m_VoxelCube.getGammaValue(),
				m_VoxelCube.getWindowValue(), m_VoxelCube.getLevelValue());
			for (y = bi.getHeight(); --y >= 0;) {
				xys = y * w;
				for (x = w; --x >= 0;) {
					s = src[xys + x];
					// Example: pixel 0x804020 averages (32 + 64 + 128) / 3 = 74 and reads lut[74 *
					// 16] = lut[1184]. The index never exceeds 255 * 16 = 4080, inside the
					// 4096-entry table.
					d = ((s & 0xff) + ((s & 0xff00) >> 8) + ((s & 0xff0000) >> 16)) / 3;
					des[xys + x] = lut[(d * 16)];
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return b;
	}

	/**
	 * Inverts a forward window/level LUT: for each output value i it stores the input index whose
	 * forward value is closest to i.
	 */
	public static short[] createReverseLUT(double gamma, int ow, int ol) {
		// Window bounds are level minus and plus half the width, clamped to 1..4095. Example:
		// width 2000 and level 1000 give 0, raised to 1, and 2000.
		int olow = ol - (ow / 2);
		int ohigh = ol + (ow / 2);
		if (olow < 1)
			olow = 1;
		if (ohigh > 4095)
			ohigh = 4095;
		short[] oldlut = new short[4096];
		short[] lut = new short[4096];
		Lut.calcLut16(oldlut, 4095, true, olow, ohigh, gamma);
		// Brute-force search over up to 4096 x 4096 pairs. An exact match stops at the first
		// matching index; otherwise the first index with the smallest distance wins, because equal
		// distances do not replace it.
		for (int i = 0; i < 4096; i++) {
			int dist = 99999;
			int oldlutpos = 0;
			for (int j = 0; j < 4096; j++) {
				int cdist = (oldlut[j] - i);
				if (cdist < 0)
					cdist = -cdist;
				if (cdist == 0) {
					oldlutpos = j;
					break;
				} else {
					if (cdist < dist) {
						oldlutpos = j;
						dist = cdist;
					}
				}
			}
			lut[i] = (short) oldlutpos;
		}
		return lut;
	}

	public void addMaximizeButton(Action actionMaximize, Action actionRestore) {
		m_ButtonMaximize.addActionListener(actionMaximize);
		m_ButtonRestore.addActionListener(actionRestore);
	}

	public void removeMaximizeButton(Action actionMaximize, Action actionRestore) {
		if (m_ButtonRestore == null || m_ButtonMaximize == null)
			return;
		m_ButtonMaximize.removeActionListener(actionMaximize);
		m_ButtonRestore.removeActionListener(actionRestore);
	}

	public void addQuickshotButton(Action actionQuickshot) {
		if (m_ButtonQuickshot != null)
			m_ButtonQuickshot.addActionListener(actionQuickshot);
	}

	/**
	 * Sets the volume-box attribute and the panel flag, rebuilds the renderer scene and requests a
	 * scene refresh without a retrace.
	 */
	public void onShowVBox(boolean show) {
		m_CubeRenderer.voiBoxAttr.set(show);
		m_RayTracingPanel.setShowVBox(show);
		m_CubeRenderer.update();
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void onShowProfile(boolean show) {
		m_RayTracingPanel.setShowProfile(show);
		m_CubeRenderer.update();
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	/**
	 * Perspective changes the projection, so this flags a new trace instead of a scene update.
	 */
	public void onShowPerspective(boolean show) {
		m_CubeRenderer.perspectiveAttr.set(show);
		m_RayTracingPanel.m_NeedToTrace = true;
		m_RayTracingPanel.showPerspective(show);
		m_RayTracingPanel.repaint();
	}

	public void onShowMeasurements(boolean show) {
		m_CubeRenderer.measurementAttr.set(show);
		m_CubeRenderer.update();
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void onShowNerves(boolean show) {
		m_CubeRenderer.nerveAttr.set(show);
		m_CubeRenderer.update();
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	/**
	 * Controlling implants in the panel is allowed exactly while implants are shown.
	 */
	public void onShowImplants(boolean show) {
		m_CubeRenderer.implantAttr.set(show);
		m_CubeRenderer.update();
		m_RayTracingPanel.setAllowControlling(show);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void onQuickshot(boolean on) {
		m_RayTracingPanel.onQuickshot(on);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public boolean getShowOverlayList() {
		return m_CubeRenderer.showOverlayListAttr.getValue();
	}

	public void setShowOverlayList(boolean show) {
		m_CubeRenderer.showOverlayListAttr.set(show);
	}

	public boolean getShowOverlays() {
		return m_CubeRenderer.showOverlaysAttr.getValue();
	}

	/**
	 * Showing overlays resets threshold2 first, then reapplies the active overlay and adds any
	 * overlay of this orientation that is not already rendered, matched by overlay ID; a rendered
	 * one is shown again when its 3D flag is set.
	 */
	public void setShowOverlays(boolean show) {
		// Resetting threshold2 to 0 before reapplying means updateOverlay sees any non-zero
		// threshold as a change and routes it through updateThreshold2.
		m_ShowOverlays = show;
		m_CubeRenderer.showOverlaysAttr.set(show);
		m_RayTracingPanel.m_Threshold2 = 0;
		if (show && m_Controller != null) {
			Overlay activeOverlay = m_Controller.getActiveOverlay();
			if (activeOverlay != null)
				updateOverlay(activeOverlay, true);
		}
		if (show) {
			ArrayList<Overlay> renderedOverlays = m_CubeRenderer
				.getRenderedOverlays();
			if (m_Controller != null) {
				boolean alreadyAdded = false;
				LinkedList<Overlay> overlays = m_Controller
					.getOverlays(m_ExpOrientation);
				// Each controller overlay is matched against every rendered overlay by overlay ID.
				if (overlays != null && overlays.size() != 0) {
					for (int i = 0; i < overlays.size(); i++) {
						alreadyAdded = false;
						for (int j = 0; j < renderedOverlays.size(); j++) {
							if (overlays.get(i).getOverlayID() == renderedOverlays
								.get(j).getOverlayID())
								alreadyAdded = true;
						}
						// Overlays not yet rendered are added without their own repaint, because
						// the flags at the end trigger one repaint for all. Rendered ones only get
						// their switch set from bit 2 of the enabled value.
						if (alreadyAdded == false)
							addOverlay(overlays.get(i), false);
						else
							m_CubeRenderer.updateOverlaySwitches(overlays.get(i).getPfImageID(),
								(overlays.get(i).getEnabled() & 2) == 2);
					}
				}
			}
		} else {
			// Hiding only switches visibility off; rendered overlays are not removed from the
			// renderer here.
			m_CubeRenderer.setOverlaysVisible(false);
		}
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.m_NeedToTrace = true;
		m_RayTracingPanel.repaint();
	}

	/**
	 * Two kinds are handled. An overlay of a type other than 1 with a positive enabled value
	 * becomes the second threshold surface, drawn faint for type 3. Type 1 with bit 2 of enabled
	 * set is added as a 3D photo. Returns false only for null; overlays matching neither case are
	 * ignored and still return true.
	 */
	public boolean addOverlay(Overlay overlay, boolean repaint) {
		if (overlay == null)
			return false;
		if (overlay.getType() != 1
			&& overlay.getEnabled() > 0) {
			// Color, transparency and threshold are copied to the panel, and a retrace is
			// requested at once.
			m_RayTracingPanel.m_ThresholdFaint = (overlay.getType() == 3);
			m_RayTracingPanel.setThreshold2(overlay.getThreshold());
			m_RayTracingPanel.m_ThresholdColor = overlay.getColor();
			m_RayTracingPanel.m_ThresholdTransparency = overlay
				.getTransparency();
			m_RayTracingPanel.m_NeedToTrace = true;
			m_RayTracingPanel.repaint();
			return true;
		} else if (overlay.getType() == 1
			&& (overlay.getEnabled() & 2) == 2) { // 3D photo
			// Nothing is added when the controller returns no CImage or the CImage has no surface
			// scan image.
			CImage cimage = m_Controller.getProFaceCImage(overlay);
			if (cimage != null && cimage.getSurfaceScanImage() != null) {
				byte[] triangleBitArray = null;
				try {
					// If the triangle bit array cannot be loaded the error is logged and the photo
					// is still added, with a null array.
					triangleBitArray = m_3DModule.m_ImagingProxy
						.getImageSpecificBinaryFile(cimage, 300);
				} catch (Exception e) {
					RxLogWriter
						.writeLogMsg(
							"SurfaceScanUI:setCImage() - Failed to load disabled triangle array "
								+ " - " + e.getMessage(), true);
				}
				byte[] imageBytes = cimage.getSurfaceScanImage();
				m_CubeRenderer.add3DPhotoOverlay(overlay, imageBytes,
					triangleBitArray, m_Controller);
				// With repaint set, the scene is rebuilt and refreshed; the trace flag is cleared
				// because only geometry changed.
				if (repaint == true) {
					m_CubeRenderer.update();
					m_RayTracingPanel.m_NeedToTrace = false;
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					m_RayTracingPanel.repaint();
				}

			}
		}
		return true;
	}

	/**
	 * overlay must not be null. A non-photo overlay updates the threshold surface in place; a type
	 * 1 photo is forwarded to the cube renderer, with an optional scene refresh.
	 */
	public boolean updateOverlay(Overlay overlay, boolean repaint) {
		if (overlay.getType() != 1) {
			// Switching between type 3 (faint) and other types changes how the surface is traced,
			// so that switch alone forces a retrace.
			boolean needtotrace = false;
			if (overlay.getType() == 3) {
				if (!m_RayTracingPanel.m_ThresholdFaint)
					needtotrace = true;
				m_RayTracingPanel.m_ThresholdFaint = true;
			} else {
				if (m_RayTracingPanel.m_ThresholdFaint)
					needtotrace = true;
				m_RayTracingPanel.m_ThresholdFaint = false;
			}
			m_RayTracingPanel.m_ThresholdColor = overlay.getColor();
			m_RayTracingPanel.m_ThresholdTransparency = overlay
				.getTransparency();
			int threshold = overlay.getThreshold();
			// A disabled overlay counts as threshold 0. Example: enabled 0, threshold 650, current
			// threshold2 650 gives 0 != 650, so updateThreshold2(0) is called.
			if (overlay.getEnabled() == 0)
				threshold = 0;
			// A new threshold goes through updateThreshold2. An unchanged one only redraws the
			// surface, retracing only if the faint flag changed.
			if (m_RayTracingPanel.m_Threshold2 != threshold) {
				m_RayTracingPanel.updateThreshold2(threshold);
			} else {
				m_RayTracingPanel.m_NeedToTrace = needtotrace;
				m_RayTracingPanel.m_NeedToDrawSurface = true;
				m_RayTracingPanel.repaint();
			}
			return true;
		}
		if (m_CubeRenderer != null)
			m_CubeRenderer.updateOverlay(overlay);
		if (repaint == true) {
			m_RayTracingPanel.m_NeedToUpdateGeometry = false;
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		}
		return true;
	}

	/**
	 * Removes the overlay from the cube renderer; the optional repaint does not set the Java3D
	 * update flag.
	 */
	public boolean deleteOverlay(Overlay overlay, boolean repaint) {
		if (m_CubeRenderer != null)
			m_CubeRenderer.deleteOverlay(overlay);
		if (repaint == true) {
			m_RayTracingPanel.m_NeedToUpdateGeometry = false;
			m_RayTracingPanel.repaint();
		}
		return true;
	}

	/**
	 * If no switch holds this overlay's image ID yet, the overlay is added first so the switch
	 * update has something to act on.
	 */
	public boolean updateOverlaySwitches(Overlay overlay, boolean value,
										 boolean repaint) {
		int cimageID = overlay.getPfImageID();
		if (m_CubeRenderer != null) {
			if (m_CubeRenderer.findOverlayInSwitch(cimageID) == false)
				addOverlay(overlay, false);
			m_CubeRenderer.updateOverlaySwitches(cimageID, value);
		}
		if (repaint == true) {
			m_RayTracingPanel.m_NeedToUpdateGeometry = false;
			m_RayTracingPanel.repaint();
		}
		return true;
	}

	/**
	 * Creates a default soft tissue overlay at threshold 650. If a type 0 overlay with that
	 * threshold already exists for the explorer orientation, an information dialog is shown
	 * instead and nothing is created.
	 */
	public void onCreateOverlay() {
		int softTissueThreshold = 650;
		boolean softTissueAdded = false;
		LinkedList<Overlay> overlays = m_Controller
			.getOverlays(m_ExpOrientation);
		for (int i = 0; i < overlays.size(); i++) {
			if (overlays.get(i).getType() == 0
				&& overlays.get(i).getThreshold() == softTissueThreshold)
				softTissueAdded = true;
		}
		overlays.clear();
		overlays = null;
		if (softTissueAdded) {
			JOptionPane
				.showMessageDialog(
					null,
					ResImg3D.L_OVERLAY_ALREADY_EXISTS,
					ResImg3D.L_OVERLAY, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		boolean repaint = true;
		// Defaults: threshold 650, half transparency, enabled value 1 and empty geometry and
		// texture paths.
		Overlay overlay = new Overlay();
		overlay.setName(ResImg3D.L_SOFT_TISSUE);
		overlay.setThreshold(softTissueThreshold);
		overlay.setColor(2195620);
		overlay.setTransparency(0.5);
		overlay.setEnabled(1);
		overlay.setGeometryPath("");
		overlay.setTexturePath("");
		// If the controller throws, the exception is ignored and the locally built overlay is used
		// below.
		try {
			overlay = m_Controller.addOverlay(overlay);
		} catch (Exception ex) {
		}
		// It is drawn now only while overlays are shown; otherwise it waits until
		// setShowOverlays(true) reads the controller's overlays.
		if (m_ShowOverlays)
			addOverlay(overlay, repaint);
	}

	/**
	 * Picks one of eight preset views. Pan is -90 degrees for front or +90 for back, shifted 30
	 * degrees toward the chosen side; tilt is +30 or -30. Example: left, front, up gives pan -60
	 * degrees (about -1.047 rad) and tilt 30 degrees (about 0.524 rad); right, back, down gives
	 * pan 120 and tilt -30. Roll is reset to 0.
	 */
	public void changeView(boolean left, boolean front, boolean up) {
		double r = 0.0, t = 0.0;
		if (front) {
			r += -90.0;
			if (left)
				r += 30.0;
			else
				r += -30.0;
		} else {
			r += 90.0;
			if (left)
				r += -30.0;
			else
				r += 30.0;
		}

		if (up)
			t += 30.0;
		else
			t += -30.0;

		double pan = r * Math.PI / 180.0;
		double tilt = t * Math.PI / 180.0;
		double roll = 0.0;
		if (m_RayTracingPanel != null) {
			m_RayTracingPanel.setPan(pan);
			m_RayTracingPanel.setTilt(tilt);
			m_RayTracingPanel.setRoll(roll);
			m_RayTracingPanel.m_NeedToTrace = true;
			m_RayTracingPanel.repaint();
		}
	}

	/**
	 * Values are passed to the panel as given, with no degree conversion, and a retrace follows.
	 */
	public void panTiltZoom(double pan, double tilt, double zoom) {
		if (m_RayTracingPanel != null) {
			m_RayTracingPanel.setPan(pan);
			m_RayTracingPanel.setTilt(tilt);
			m_RayTracingPanel.setZoom(zoom);
			m_RayTracingPanel.m_NeedToTrace = true;
			m_RayTracingPanel.repaint();
		}
	}

	/**
	 * Copies the controller's render translation, tilt, roll, rotation, scale and cutter distance
	 * to the panel and retraces.
	 */
	public void updateViewOperations() {
		Vector3d coi = m_Controller.getRendTranslation();
		double tilt = m_Controller.getRendTilt();
		double roll = m_Controller.getRendRoll();
		double rotation = m_Controller.getRendRotation();
		double scale = m_Controller.getRendScale();
		double cut = m_Controller.getRendCut();

		// diac is half the space diagonal of a cube whose edge is the X extent times pixel size.
		// Example: 400 voxels at 0.25 give edge 100 and diac = sqrt(3 * 100^2) / 2, about 86.6. A
		// cut outside [-686.6, -513.4] is then reset to -513.4.
		double diac = m_VoxelCube.getSizeX() * m_VoxelCube.getPixelSizeMM();
		diac = Math.sqrt(3.0 * diac * diac) / 2.0;
		if (cut > (diac - 600) || cut < (-diac - 600))
			cut = diac - 600;

		m_RayTracingPanel.setCOI(coi);
		m_RayTracingPanel.setTilt(tilt);
		m_RayTracingPanel.setRoll(roll);
		m_RayTracingPanel.setPan(rotation);
		m_RayTracingPanel.setCutterPlaneDist(cut);
		m_RayTracingPanel.setZoom(scale);
		m_RayTracingPanel.m_NeedToTrace = true;
		m_RayTracingPanel.repaint();
	}

	/**
	 * Loads a volume into the ray tracer with its extents, pseudo points and colors, sets the
	 * controllable volume and removes rendered overlays. A null image clears the panel's buffers.
	 */
	public void setImage(RawImage rawImage, int rendererFactor,
						 int textureQuality) {
		if (rawImage != null) {
			// Compares the data array by identity; passing the same array again returns before any
			// reinitialisation.
			if (m_RayTracingPanel.m_Data == rawImage.getData16()) {
				System.out
					.println("RendererPanelRT:setImage:same data set already");
				return;
			}

			m_RayTracingPanel.m_NeedToTrace = true;
			// Missing pseudo points or colors on the CImage fall back to the PseudoColors
			// defaults.
			Point2D[] pseudoPoints = m_VoxelCube.getCImage().getPseudoPoints();
			if (pseudoPoints == null)
				pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
			Color[] pseudoColors = m_VoxelCube.getCImage().getPseudoColors();
			if (pseudoColors == null)
				pseudoColors = PseudoColors
					.getDefaultPseudoColors(0);
			m_RayTracingPanel.init(rawImage.getData16(),
				rawImage.getWidth(), rawImage.getHeight(),
				rawImage.getNumFrames(),
				rawImage.getWidth() * m_VoxelCube.getPixelSizeMM(),
				rawImage.getHeight() * m_VoxelCube.getPixelSizeMM(),
				rawImage.getNumFrames() * m_VoxelCube.getPixelSizeMM(),
				pseudoPoints, pseudoColors);

			// The controllable volume runs from -0.5 to 1.5 times the data extent on each axis.
			// Example: 400 voxels at 0.25 give extent 100, so x runs from -50 to 150.
			double ctrlVolScale = 1.5;
			Point3d controlVolMin = new Point3d(
				(1 - ctrlVolScale)
					* (rawImage.getWidth() * m_VoxelCube.getPixelSizeMM()),
				(1 - ctrlVolScale)
					* (rawImage.getHeight() * m_VoxelCube.getPixelSizeMM()),
				(1 - ctrlVolScale)
					* (rawImage.getNumFrames() * m_VoxelCube
					.getPixelSizeMM()));
			Point3d controlVolMax = new Point3d(
				ctrlVolScale
					* (rawImage.getWidth() * m_VoxelCube.getPixelSizeMM()),
				ctrlVolScale
					* (rawImage.getHeight() * m_VoxelCube.getPixelSizeMM()),
				ctrlVolScale
					* (rawImage.getNumFrames() * m_VoxelCube
					.getPixelSizeMM()));
			ControlledShape3D.setControllableVolume(controlVolMin,
				controlVolMax);

			// Overlays are removed with each new data set; setShowOverlays(true) adds them again
			// from the controller.
			if (m_CubeRenderer != null)
				m_CubeRenderer.removeOverlays();
		} else {
			m_RayTracingPanel.clearBuffers();
		}
	}

	public String getModuleKey() {
		return "R";
	}

	public int getRenderingType() {
		return 1;
	}

	/**
	 * Sets every crop bound to -1 and drops the panel's full and reduced data arrays. The next
	 * setImage then fails the identity check unless its data is null, and so reinitializes.
	 */
	public void resetImage() {
		m_CropMinX = -1;
		m_CropMaxX = -1;
		m_CropMinY = -1;
		m_CropMaxY = -1;
		m_CropMinZ = -1;
		m_CropMaxZ = -1;
		m_CropRawImage = null;
		m_RayTracingPanel.m_Data = null;
		m_RayTracingPanel.m_SmallData = null;
		m_RayTracingPanel.m_SSmallData = null;
		m_CubeRenderer.resetImage();
	}

	/**
	 * The maximized flag is stored before the button check. Toggling swaps which of the two
	 * buttons is visible and sets m_NeedToTrace without requesting a repaint.
	 */
	public void setIsMaximized(boolean b) {
		m_IsMaximized = b;
		if (m_ButtonRestore == null || m_ButtonMaximize == null)
			return;
		m_ButtonRestore.setVisible(b);
		m_ButtonMaximize.setVisible(!b);
		m_RayTracingPanel.m_NeedToTrace = true;
	}

	/**
	 * The first call adds the ray tracing panel to the canvas center. The flag is set before the
	 * add, so a failing add is logged and not attempted again.
	 */
	public void setCanvasSize(Dimension d) {
		if (!m_RayTracingPanelAdded) {
			try {
				m_RayTracingPanelAdded = true;
				m_CanvasPanel.add(m_RayTracingPanel, "Center");
			} catch (Exception e) {
				System.out
					.println("RendererPanelRT:setCanvasSize:error adding canvas3D:"
						+ e);
			}
		}
	}

	/**
	 * Rebuilds panoramic and explorer plane geometry in the renderer, then refreshes the scene.
	 */
	public void updatePlanes() {
		m_CubeRenderer.updatePanoramicPlanes();
		m_CubeRenderer.updateExplorerPlanes();
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void resetRenderer() {
		m_CubeRenderer.resetAxisRenderer();
		m_CubeRenderer.doUpdate();
	}

	boolean m_WasAdjusting = false;
	JPanel m_CanvasPanel;
	JButton m_ButtonMaximize;
	JButton m_ButtonRestore;
	JButton m_ButtonQuickshot;
	JButton m_ButtonTools;
	JButton m_ButtonControlSwing;
	JButton m_ButtonControlObject;
	JButton m_ButtonControlWorld;
	JButton m_ButtonControlCamera;

	/**
	 * Ignores thresholds of 0 or below and values equal to the current one after a cast to short.
	 * This variant passes true to the panel; setThreshold makes the same checks and passes false.
	 */
	public void updateThreshold(int t, boolean isAdjusting) {
		if (m_RayTracingPanel != null)
			if (m_RayTracingPanel.m_Threshold != (short) t)
				if (t > 0)
					m_RayTracingPanel.updateThreshold(t, true);
	}

	public void setThreshold(int t, boolean isAdjusting) {
		if (m_RayTracingPanel != null)
			if (m_RayTracingPanel.m_Threshold != (short) t)
				if (t > 0)
					m_RayTracingPanel.updateThreshold(t, false);
	}

	public int getThreshold() {
		return m_RayTracingPanel.m_Threshold;
	}

	public void setMode(int mode) {
		m_RayTracingPanel.m_RendMode = mode;
	}

	public int getMode() {
		return m_RayTracingPanel.m_RendMode;
	}

	/**
	 * Maps 0..1 to a voxel trace count of 0..30, truncated; 0.5 gives 15. The test compares the
	 * int count with the unrounded double, so t 0.51 (15.3) flags a retrace even when the count is
	 * already 15. No repaint is requested here.
	 */
	public void setTransparency(double t, boolean isAdjusting) {
		double scale = 30.0 * t;
		if (m_RayTracingPanel.m_VoxelTraceCount != scale) {
			if (scale == 0.0)
				m_RayTracingPanel.m_VoxelTraceCount = 0;
			else
				m_RayTracingPanel.m_VoxelTraceCount = (int) scale;
			m_RayTracingPanel.m_NeedToTrace = true;
		}
	}

	/**
	 * Inverse of setTransparency, capped at 1.0; a count of 15 gives 0.5 and 45 gives 1.0.
	 */
	public double getTransparency() {
		double scale = m_RayTracingPanel.m_VoxelTraceCount / 30.0;
		if (scale > 1.0)
			scale = 1.0;
		return scale;
	}

	/**
	 * update retraces before repainting, while updateImage only repaints the current result.
	 */
	public void update() {
		m_RayTracingPanel.m_NeedToTrace = true;
		m_RayTracingPanel.repaint();
	}

	public void updateImage() {
		m_RayTracingPanel.repaint();
	}

	public void doUpdate() {
		m_CubeRenderer.doUpdate();
	}

	public boolean isBusy() {
		return false;
	}

	public void setImageParametersToRenderer() {
		m_CubeRenderer.setImageParameters(m_XSize, m_YSize, m_ZSize,
			m_RendererFactor, m_TextureQuality, m_VoxelCube.getPixelSizeMM());
	}

	public void updateAnnotations(LinkedList<CAnnotation> annos,
								  LinkedList<View3d> views, double pixelsize) {
	}

	public int[] getResultHistogram() {
		return m_RayTracingPanel.m_RenderedHistogram;
	}

	/**
	 * The int[] overload sets the slice LUT without a redraw. The short[] overload below replaces
	 * the surface LUT and redraws the surface without retracing.
	 */
	public void setLookupTable(int[] lookupTable) {
		m_RayTracingPanel.m_SliceLUT = lookupTable;
	}

	public void setLookupTable(short[] lookupTable) {
		m_RayTracingPanel.m_LUT = lookupTable;
		m_RayTracingPanel.m_NeedToTrace = false;
		m_RayTracingPanel.m_NeedToDrawSurface = true;
		m_RayTracingPanel.repaint();
	}

	/**
	 * Copies element by element into the panel's existing pseudo LUT, so lookupTable needs at
	 * least that many entries; then redraws the surface without retracing.
	 */
	public void setColorLookupTable(int[] lookupTable) {
		for (int i = 0; i < m_RayTracingPanel.m_PseudoLUT.length; i++)
			m_RayTracingPanel.m_PseudoLUT[i] = lookupTable[i];
		m_RayTracingPanel.m_NeedToDrawSurface = true;
		m_RayTracingPanel.m_NeedToTrace = false;
		m_RayTracingPanel.repaint();
	}

	/**
	 * Each getter reads a ToggleAttr from the renderer context by its exact name; the strings must
	 * match the names registered with that context.
	 */
	public boolean getShowVBox() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Volume boundaries")).getValue();
	}

	public boolean getShowPerspective() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Perspective")).getValue();
	}

	public boolean getShowMeasurements() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Measurement")).getValue();
	}

	public boolean getShowX() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("X")).getValue();
	}

	public boolean getShowZ() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Z")).getValue();
	}

	public boolean getShowY() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Y")).getValue();
	}

	public boolean getShowSagittal() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Sagittal")).getValue();
	}

	public boolean getShowAxial() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Axial")).getValue();
	}

	public boolean getShowPanoramic() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Panoramic")).getValue();
	}

	public boolean getShowCrossSection() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Cross Sec")).getValue();
	}

	public boolean getShowTMJAxial() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Axial TMJ")).getValue();
	}

	public boolean getShowRightPA() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Right PA")).getValue();
	}

	public boolean getShowLeftPA() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Left PA")).getValue();
	}

	public boolean getShowRightCross() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Right Cross")).getValue();
	}

	public boolean getShowLeftCross() {
		return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Left Cross")).getValue();
	}

	public boolean getShowPseudo() {
		return true;
	}

	/**
	 * Setters use the same keys as the getters and only request a scene update; no trace flag is
	 * set for plane visibility.
	 */
	public void setShowX(boolean show) {
		((ToggleAttr) m_CubeRenderer.getContext().getAttr("X")).set(show);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void setShowZ(boolean show) {
		((ToggleAttr) m_CubeRenderer.getContext().getAttr("Z")).set(show);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void setShowY(boolean show) {
		((ToggleAttr) m_CubeRenderer.getContext().getAttr("Y")).set(show);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void setShowSagittal(boolean show) {
		((ToggleAttr) m_CubeRenderer.getContext().getAttr("Sagittal")).set(show);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void setShowAxial(boolean show) {
		((ToggleAttr) m_CubeRenderer.getContext().getAttr("Axial")).set(show);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void setShowPanoramic(boolean show) {
		((ToggleAttr) m_CubeRenderer.getContext().getAttr("Panoramic")).set(show);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void setShowCrossSection(boolean show) {
		((ToggleAttr) m_CubeRenderer.getContext().getAttr("Cross Sec")).set(show);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void setShowTMJAxial(boolean show) {
		((ToggleAttr) m_CubeRenderer.getContext().getAttr("Axial TMJ")).set(show);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void setShowRightPA(boolean show) {
		((ToggleAttr) m_CubeRenderer.getContext().getAttr("Right PA")).set(show);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void setShowLeftPA(boolean show) {
		((ToggleAttr) m_CubeRenderer.getContext().getAttr("Left PA")).set(show);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void setShowRightCross(boolean show) {
		((ToggleAttr) m_CubeRenderer.getContext().getAttr("Right Cross")).set(show);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void setShowLeftCross(boolean show) {
		((ToggleAttr) m_CubeRenderer.getContext().getAttr("Left Cross")).set(show);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}

	public void setShowPseudo(boolean show) {
	}

	public void setCrop(int sminX, int smaxX, int sminY, int smaxY,
						int sminZ, int smaxZ) {
	}

	/**
	 * Passes the flag to the panel's light mode; getLightDirection reports true when that mode is
	 * 2.
	 */
	public void setLightDirection(boolean rotate) {
		m_RayTracingPanel.setLightMode(rotate);
	}

	public boolean getLightDirection() {
		return (m_RayTracingPanel.m_LightMode == 2);
	}

	public void setSmoothing(boolean on) {
		m_RayTracingPanel.setSmoothing(on);
	}

	/**
	 * Smoothing counts as on for any positive panel smoothing value.
	 */
	public boolean getSmoothing() {
		return (m_RayTracingPanel.m_Smoothing > 0);
	}

	public void setRendOptions() {
	}

	/**
	 * Replays a postponed explorer update. It recomputes the X, Y and Z planes from the
	 * controller's current slices, flipping plane vectors by the left/front/up flags. It refreshes
	 * only if one of those planes is shown, then clears the pending flag.
	 */
	private void generate(Object source) {
		SliceController sc = (SliceController) source;
		updatePlane(sc.getSlice(CubeOrientation.DIR_X), CubeOrientation.DIR_X,
			m_Left ? 1 : -1, 1);
		updatePlane(sc.getSlice(CubeOrientation.DIR_Y), CubeOrientation.DIR_Y,
			m_Front ? 1 : -1, 1);
		updatePlane(sc.getSlice(CubeOrientation.DIR_Z), CubeOrientation.DIR_Z,
			m_Front ? 1 : -1, m_Up ? 1 : -1);
		m_CubeRenderer.updateExplorerPlanes();
		if (getShowX() || getShowY() || getShowZ()) {
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		}
		m_SliceGenerationNeeded = false;
	}

	/**
	 * Replays a postponed panoramic update. It recomputes the axial, sagittal, panoramic and
	 * cross-section planes, always refreshes and clears the pending flag. The section width is
	 * divided by the controller's pixel size, which is stored first for that division.
	 */
	private void generatePan(Object source) {
		System.out.println("RenderPanelRT::generatePan()");
		SliceControllerPan sc = (SliceControllerPan) source;
		m_PixelSize = sc.getPixelSize();
		updateAxialPlane(sc.getCurrentAxial());
		updateSagittalPlane(sc.getCurrentSagittal());
		updatePanoramicPlaneValues(source);
		updatePanoramicPlaneState(source);
		updateCrossSectionPlane(sc.getRendRotatedSections(), sc
				.getSectionWidth()
				/ m_PixelSize, sc.getCurrentSection(), sc.getDataRangeMin(),
			sc.getDataRangeMax());
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
		m_SlicePanGenerationNeeded = false;
	}

	/**
	 * Replays a postponed TMJ update for the axial, PA and cross planes of both sides. It
	 * refreshes only when one of the four side planes is shown, then clears the pending flag.
	 */
	private void generateTMJ(Object source) {
		SliceControllerTMJ sc = (SliceControllerTMJ) source;
		updateTMJAxialPlane(sc.getCurrentAxial());
		updateRightPAPlane(sc.getRendRotatedRightPASections(), sc
				.getRightPASectionWidth(), sc.getCurrentRightPASection(),
			sc.getDataRangeMin(), sc.getDataRangeMax());
		updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc
				.getLeftPASectionWidth(), sc.getCurrentLeftPASection(),
			sc.getDataRangeMin(), sc.getDataRangeMax());
		updateRightCrossPlane(sc.getRendRotatedRightSections(), sc
				.getRightSectionWidth(), sc.getCurrentRightSection(),
			sc.getDataRangeMin(), sc.getDataRangeMax());
		updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc
				.getLeftSectionWidth(), sc.getCurrentLeftSection(),
			sc.getDataRangeMin(), sc.getDataRangeMax());
		m_CubeRenderer.updateTMJPlanes();
		if (getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross()) {
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		}
		m_SliceTMJGenerationNeeded = false;
	}

	/**
	 * Sets the renderer's panorama mode from the controller's autofocus setting and rebuilds;
	 * sources that are not SliceControllerPan are ignored.
	 */
	public void updatePanoramicPlaneState(Object source) {
		if (source instanceof SliceControllerPan) {
			SliceControllerPan sc = (SliceControllerPan) source;
			m_CubeRenderer.setPanorama3dMode(sc.getPanoramicAutofocus());
			m_CubeRenderer.doUpdate();
		}
	}

	/**
	 * Stores the panoramic spline rotated for rendering, the data range and the inverse pixel size
	 * in the Panoramic Values attribute, then rebuilds the panoramic planes.
	 */
	public void updatePanoramicPlaneValues(Object source) {
		if (source instanceof SliceControllerPan) {
			SliceControllerPan sc = (SliceControllerPan) source;
			int min = sc.getDataRangeMin();
			int max = sc.getDataRangeMax();
			((PanoramicShapeAttr) m_CubeRenderer.getContext().getAttr("Panoramic Values")).set(sc.getRendRotatedVec3Spline(sc
										.getCurrentVec3Spline()), min, max,
									1.0 / m_VoxelCube.getPixelSizeMM());
			m_CubeRenderer.updatePanoramicPlanes();
		}
	}

	/**
	 * Like updatePanoramicPlaneValues, but also stores the autofocus curve as a 3D plane. Cube
	 * dimensions are set after each of the two set calls before the autofocus plane is rebuilt.
	 */
	public void updatePanoramicAutofocusPlaneValues(Object source) {
		if (source instanceof SliceControllerPan) {
			SliceControllerPan sc = (SliceControllerPan) source;
			int min = sc.getDataRangeMin();
			int max = sc.getDataRangeMax();
			((PanoramicShapeAttr) m_CubeRenderer.getContext().getAttr("Panoramic Values")).set(sc.getRendRotatedVec3Spline(sc
										.getCurrentVec3Spline()), min, max,
									1.0 / m_VoxelCube.getPixelSizeMM());
			((PanoramicShapeAttr) m_CubeRenderer.getContext().getAttr("Panoramic Values"))
				.setDimentions(m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(),
					m_VoxelCube.getSizeZ(), m_VoxelCube
						.getPixelSizeMM());
			((PanoramicShapeAttr) m_CubeRenderer.getContext().getAttr("Panoramic Values")).setPlane3D(sc.getPanoramicAutofocusCurveRendRotated(), min, max, 1.0 / m_VoxelCube.getPixelSizeMM());
			((PanoramicShapeAttr) m_CubeRenderer.getContext().getAttr("Panoramic Values"))
				.setDimentions(m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(),
					m_VoxelCube.getSizeZ(), m_VoxelCube
						.getPixelSizeMM());
			m_CubeRenderer.updatePanoramicAutofocusPlane();
		}
	}

	/**
	 * Dispatches slice events by ID. Most branches check the generation flag for the source's kind
	 * (explorer, panoramic or TMJ). If it is on, the affected planes are recomputed and the view
	 * refreshed when one of them is shown; if not, the matching pending flag is set. Event 38
	 * replays only the first pending group, in the order explorer, TMJ, panoramic.
	 */
	public void sliceChangePerformed(SliceChangeEvent event) {
		int id = event.getID();
		boolean bOn = event.getChangeState();

		// With the change state off, IDs 6 and 16 refresh the panoramic values, and ID 41 also
		// refreshes the axial, sagittal, cross-section and autofocus planes. These run whatever
		// the generation flags are.
		if (!bOn && (id == 6 || id == 16)) {
			SliceControllerPan sc = (SliceControllerPan) event.getSource();
			updatePanoramicPlaneValues(sc);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		} else if (!bOn && id == 41) {
			SliceControllerPan sc = (SliceControllerPan) event.getSource();
			m_PixelSize = sc.getPixelSize();
			updateAxialPlane(sc.getCurrentAxial());
			updateSagittalPlane(sc.getCurrentSagittal());
			updateCrossSectionPlane(sc.getRendRotatedSections(), sc
					.getSectionWidth()
					/ m_PixelSize, sc.getCurrentSection(), sc
					.getDataRangeMin(), sc.getDataRangeMax());
			updatePanoramicAutofocusPlaneValues(sc);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		} else if (id == 40) {
			System.out.println("RenderPanelRT::sliceChangePerformed PANORAMIC_TYPE_CHANGE - repaint");
			SliceControllerPan sc = (SliceControllerPan) event.getSource();
			updatePanoramicPlaneState(sc);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		} else if (id == 38) {
			// generate what was postponed while generation was off
			if (m_GenerationState && m_SliceGenerationNeeded)
				generate(event.getSource());
			else if (m_GenerationStateTMJ && m_SliceTMJGenerationNeeded)
				generateTMJ(event.getSource());
			else if (m_GenerationStatePan && m_SlicePanGenerationNeeded)
				generatePan(event.getSource());
		} else if (id == 22 || id == 19) {
			// IDs 22 and 19 refresh every plane of the source's kind. The source class picks the
			// group, tested as SliceControllerPan, then SliceControllerTMJ, then SliceController.
			if (event.getSource() instanceof SliceControllerPan) {
				if (m_GenerationStatePan) {
					SliceControllerPan sc = (SliceControllerPan) event.getSource();
					m_PixelSize = sc.getPixelSize();
					updateAxialPlane(sc.getCurrentAxial());
					updateSagittalPlane(sc.getCurrentSagittal());
					updateCrossSectionPlane(sc
							.getRendRotatedSections(), sc
							.getSectionWidth()
							/ m_PixelSize, sc
							.getCurrentSection(), sc
							.getDataRangeMin(), sc
							.getDataRangeMax());
					updatePanoramicPlaneState(sc);
					updatePanoramicPlaneValues(sc);
					// The attributes are updated either way; the scene is refreshed only when one
					// of the affected planes is visible.
					if (getShowAxial() || getShowSagittal() || getShowPanoramic() || getShowCrossSection()) {
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						m_RayTracingPanel.repaint();
					}
				} else
					m_SlicePanGenerationNeeded = true;
			} else if (event.getSource() instanceof SliceControllerTMJ) {
				if (m_GenerationStateTMJ) {
					SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
					updateTMJAxialPlane(sc.getCurrentAxial());
					updateRightPAPlane(sc.getRendRotatedRightPASections(), sc
							.getRightPASectionWidth(), sc
							.getCurrentRightPASection(), sc.getDataRangeMin(), sc
							.getDataRangeMax());
					updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc
							.getLeftPASectionWidth(), sc
							.getCurrentLeftPASection(), sc.getDataRangeMin(), sc
							.getDataRangeMax());
					updateRightCrossPlane(sc.getRendRotatedRightSections(), sc
							.getRightSectionWidth(), sc
							.getCurrentRightSection(), sc.getDataRangeMin(), sc
							.getDataRangeMax());
					updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc
							.getLeftSectionWidth(), sc
							.getCurrentLeftSection(), sc.getDataRangeMin(), sc
							.getDataRangeMax());
					m_CubeRenderer.updateTMJPlanes();
					if (getShowTMJAxial() || getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross()) {
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						m_RayTracingPanel.repaint();
					}
				} else
					m_SliceTMJGenerationNeeded = true;
			} else if (event.getSource() instanceof SliceController) {
				if (m_GenerationState) {
					SliceController sc = (SliceController) event.getSource();
					updatePlane(sc.getSlice(CubeOrientation.DIR_X),
						CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
					updatePlane(sc.getSlice(CubeOrientation.DIR_Y),
						CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
					updatePlane(sc.getSlice(CubeOrientation.DIR_Z),
						CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
					m_CubeRenderer.updateExplorerPlanes();
					if (getShowX() || getShowY() || getShowZ()) {
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						m_RayTracingPanel.repaint();
					}
				} else
					m_SliceGenerationNeeded = true;
			}
		} else if (id == 23) {
			// IDs 23, 24 and 25 update only the X, Y or Z explorer plane, each refreshing only if
			// that plane is shown.
			if (m_GenerationState) {
				SliceController sc = (SliceController) event.getSource();
				updatePlane(sc.getSlice(CubeOrientation.DIR_X),
					CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
				m_CubeRenderer.updateExplorerPlanes();
				if (getShowX()) {
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					m_RayTracingPanel.repaint();
				}
			} else
				m_SliceGenerationNeeded = true;
		} else if (id == 24) {
			if (m_GenerationState) {
				SliceController sc = (SliceController) event.getSource();
				updatePlane(sc.getSlice(CubeOrientation.DIR_Y),
					CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
				m_CubeRenderer.updateExplorerPlanes();
				if (getShowY()) {
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					m_RayTracingPanel.repaint();
				}
			} else
				m_SliceGenerationNeeded = true;
		} else if (id == 25) {
			if (m_GenerationState) {
				SliceController sc = (SliceController) event.getSource();
				updatePlane(sc.getSlice(CubeOrientation.DIR_Z),
					CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
				m_CubeRenderer.updateExplorerPlanes();
				if (getShowZ()) {
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					m_RayTracingPanel.repaint();
				}
			} else
				m_SliceGenerationNeeded = true;
		} else if (id == 2) {
			// ID 2 updates the axial plane and ID 3 the sagittal plane. IDs 1 and 4 update the
			// cross section, and IDs 0 and 5 the axial plane plus cross section. Each is followed
			// by the panoramic values.
			if (m_GenerationStatePan) {
				SliceControllerPan sc = (SliceControllerPan) event.getSource();
				updateAxialPlane(sc.getCurrentAxial());
				updatePanoramicPlaneValues(sc);
				if (getShowAxial()) {
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					m_RayTracingPanel.repaint();
				}
			} else
				m_SlicePanGenerationNeeded = true;
		} else if (id == 3) {
			if (m_GenerationStatePan) {
				SliceControllerPan sc = (SliceControllerPan) event.getSource();
				updateSagittalPlane(sc.getCurrentSagittal());
				updatePanoramicPlaneValues(sc);
				if (getShowSagittal()) {
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					m_RayTracingPanel.repaint();
				}
			} else
				m_SlicePanGenerationNeeded = true;
		} else if (id == 1 || id == 4) {
			if (m_GenerationStatePan) {
				SliceControllerPan sc = (SliceControllerPan) event.getSource();
				m_PixelSize = sc.getPixelSize();
				updateCrossSectionPlane(sc
						.getRendRotatedSections(), sc
						.getSectionWidth()
						/ m_PixelSize, sc
						.getCurrentSection(), sc
						.getDataRangeMin(), sc
						.getDataRangeMax());
				updatePanoramicPlaneValues(sc);
				if (getShowCrossSection()) {
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					m_RayTracingPanel.repaint();
				}
			} else
				m_SlicePanGenerationNeeded = true;
		} else if (id == 0 || id == 5) {
			if (m_GenerationStatePan) {
				SliceControllerPan sc = (SliceControllerPan) event.getSource();
				m_PixelSize = sc.getPixelSize();
				updateAxialPlane(sc.getCurrentAxial());
				updateCrossSectionPlane(sc
						.getRendRotatedSections(), sc
						.getSectionWidth()
						/ m_PixelSize, sc
						.getCurrentSection(), sc
						.getDataRangeMin(), sc
						.getDataRangeMax());
				updatePanoramicPlaneValues(sc);
				if (getShowPanoramic()) {
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					m_RayTracingPanel.repaint();
				}
			} else
				m_SlicePanGenerationNeeded = true;
		} else if (id == 17) {
			// ID 17 adds the autofocus plane to the panoramic update, or refreshes all TMJ planes
			// when the source is a TMJ controller.
			if (event.getSource() instanceof SliceControllerPan) {
				if (m_GenerationStatePan) {
					SliceControllerPan sc = (SliceControllerPan) event.getSource();
					m_PixelSize = sc.getPixelSize();
					updateAxialPlane(sc.getCurrentAxial());
					updateCrossSectionPlane(sc
							.getRendRotatedSections(), sc
							.getSectionWidth()
							/ m_PixelSize, sc
							.getCurrentSection(), sc
							.getDataRangeMin(), sc
							.getDataRangeMax());
					updatePanoramicPlaneValues(sc);
					updatePanoramicAutofocusPlaneValues(sc);
					if (getShowPanoramic()) {
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						m_RayTracingPanel.repaint();
					}
				} else
					m_SlicePanGenerationNeeded = true;
			} else if (event.getSource() instanceof SliceControllerTMJ) {
				if (m_GenerationStateTMJ) {
					SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
					updateTMJAxialPlane(sc.getCurrentAxial());
					updateRightPAPlane(sc.getRendRotatedRightPASections(), sc
							.getRightPASectionWidth(), sc
							.getCurrentRightPASection(), sc.getDataRangeMin(), sc
							.getDataRangeMax());
					updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc
							.getLeftPASectionWidth(), sc
							.getCurrentLeftPASection(), sc.getDataRangeMin(), sc
							.getDataRangeMax());
					updateRightCrossPlane(sc.getRendRotatedRightSections(), sc
							.getRightSectionWidth(), sc
							.getCurrentRightSection(), sc.getDataRangeMin(), sc
							.getDataRangeMax());
					updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc
							.getLeftSectionWidth(), sc
							.getCurrentLeftSection(), sc.getDataRangeMin(), sc
							.getDataRangeMax());
					m_CubeRenderer.updateTMJPlanes();
					if (getShowTMJAxial() || getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross()) {
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						m_RayTracingPanel.repaint();
					}
				} else
					m_SliceTMJGenerationNeeded = true;
			}
		} else if (id == 20) {
			// ID 20 clears the panel buffers, drops data and crop, and returns the camera to the
			// left, front, up view.
			setImage(null, 1, 0);
			resetImage();
			changeView(true, true, true);
		} else if (id == 26) {
			SliceController sc = (SliceController) event.getSource();
			// ID 26 crops only when the crop is reported complete and at least one crop value
			// changed. With explorer generation off only the pending flag is set.
			boolean cropCompleted = event.getChangeState();
			if (cropCompleted && setCropValues((int) sc.getCropOriginX(),
				(int) sc.getCropOriginY(), (int) sc.getCropOriginZ(), (int) sc
					.getCropX(), (int) sc.getCropY(), (int) sc.getCropZ())) {
				if (m_GenerationState)
					doCrop();
				else
					m_SliceGenerationNeeded = true;
			}
		} else if (id == 18 || id == 27) {
			if (event.getSource() instanceof SliceControllerPan) {
				if (m_GenerationStatePan) {
					SliceControllerPan sc = (SliceControllerPan) event.getSource();
					m_PixelSize = sc.getPixelSize();
					updateAxialPlane(sc.getCurrentAxial());
					updateSagittalPlane(sc.getCurrentSagittal());
					updateCrossSectionPlane(sc
							.getRendRotatedSections(), sc
							.getSectionWidth()
							/ m_PixelSize, sc
							.getCurrentSection(), sc
							.getDataRangeMin(), sc
							.getDataRangeMax());
					updatePanoramicPlaneState(sc);
					updatePanoramicPlaneValues(sc);
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					m_RayTracingPanel.repaint();
				} else
					m_SlicePanGenerationNeeded = true;
			} else if (event.getSource() instanceof SliceControllerTMJ) {
				if (m_GenerationStateTMJ) {
					SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
					updateTMJAxialPlane(sc.getCurrentAxial());
					updateRightPAPlane(sc.getRendRotatedRightPASections(), sc
							.getRightPASectionWidth(), sc
							.getCurrentRightPASection(), sc.getDataRangeMin(), sc
							.getDataRangeMax());
					updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc
							.getLeftPASectionWidth(), sc
							.getCurrentLeftPASection(), sc.getDataRangeMin(), sc
							.getDataRangeMax());
					updateRightCrossPlane(sc.getRendRotatedRightSections(), sc
							.getRightSectionWidth(), sc
							.getCurrentRightSection(), sc.getDataRangeMin(), sc
							.getDataRangeMax());
					updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc
							.getLeftSectionWidth(), sc
							.getCurrentLeftSection(), sc.getDataRangeMin(), sc
							.getDataRangeMax());
					m_CubeRenderer.updateTMJPlanes();
					if (getShowTMJAxial() || getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross()) {
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						m_RayTracingPanel.repaint();
					}
				} else
					m_SliceTMJGenerationNeeded = true;
			} else if (event.getSource() instanceof SliceController) {
				if (m_GenerationState) {
					SliceController sc = (SliceController) event.getSource();
					m_PixelSize = sc.getPixelSize();
					updatePlane(sc.getSlice(CubeOrientation.DIR_X),
						CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
					updatePlane(sc.getSlice(CubeOrientation.DIR_Y),
						CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
					updatePlane(sc.getSlice(CubeOrientation.DIR_Z),
						CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
					m_CubeRenderer.updateExplorerPlanes();
					// For the explorer controller, IDs 18 and 27 also reset the side flags to
					// left, front, up, recompute that view and reapply the crop if its values
					// changed.
					m_Left = true;
					m_Up = true;
					m_Front = true;
					changeView(m_Left, m_Front, m_Up);
					if (setCropValues((int) sc.getCropOriginX(),
						(int) sc.getCropOriginY(), (int) sc.getCropOriginZ(), (int) sc
							.getCropX(), (int) sc.getCropY(), (int) sc.getCropZ()))
						doCrop();
				} else
					m_SliceGenerationNeeded = true;
			}
		} else if (id == 33) {
			// ID 33 updates one TMJ side chosen by the event key, or both when the key is null.
			// The right side refreshes the scene only when the key is not null.
			String sideKey = event.getKey();
			SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
			if (sideKey == null || sideKey.equals("R")) {
				if (m_GenerationStateTMJ) {
					updateRightPAPlane(sc
							.getRendRotatedRightPASections(), sc
							.getRightPASectionWidth(), sc
							.getCurrentRightPASection(), sc
							.getDataRangeMin(), sc
							.getDataRangeMax());
					updateRightCrossPlane(sc
							.getRendRotatedRightSections(), sc
							.getRightSectionWidth(), sc
							.getCurrentRightSection(), sc
							.getDataRangeMin(), sc
							.getDataRangeMax());
					m_CubeRenderer.updateTMJPlanes();
					if (sideKey != null && (getShowRightPA() || getShowRightCross())) {
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						m_RayTracingPanel.repaint();
					}
				} else
					m_SliceTMJGenerationNeeded = true;
			}
			if (sideKey == null || sideKey.equals("L")) {
				if (m_GenerationStateTMJ) {
					updateLeftPAPlane(sc
							.getRendRotatedLeftPASections(), sc
							.getLeftPASectionWidth(), sc
							.getCurrentLeftPASection(), sc
							.getDataRangeMin(), sc
							.getDataRangeMax());
					updateLeftCrossPlane(sc
							.getRendRotatedLeftSections(), sc
							.getLeftSectionWidth(), sc
							.getCurrentLeftSection(), sc
							.getDataRangeMin(), sc
							.getDataRangeMax());
					m_CubeRenderer.updateTMJPlanes();
					if (getShowLeftPA() || getShowLeftCross()) {
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						m_RayTracingPanel.repaint();
					}
				} else
					m_SliceTMJGenerationNeeded = true;
			}
		} else if (id == 30) {
			// ID 30 updates the TMJ axial plane only; ID 31 below updates the four PA and cross
			// planes.
			if (m_GenerationStateTMJ) {
				SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
				updateTMJAxialPlane(sc.getCurrentAxial());
				m_CubeRenderer.updateTMJPlanes();
				if (getShowTMJAxial()) {
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					m_RayTracingPanel.repaint();
				}
			} else
				m_SliceTMJGenerationNeeded = true;
		} else if (id == 31) {
			if (m_GenerationStateTMJ) {
				SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
				updateRightPAPlane(sc.getRendRotatedRightPASections(), sc
						.getRightPASectionWidth(), sc
						.getCurrentRightPASection(), sc.getDataRangeMin(), sc
						.getDataRangeMax());
				updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc
						.getLeftPASectionWidth(), sc
						.getCurrentLeftPASection(), sc.getDataRangeMin(), sc
						.getDataRangeMax());
				updateRightCrossPlane(sc.getRendRotatedRightSections(), sc
						.getRightSectionWidth(), sc
						.getCurrentRightSection(), sc.getDataRangeMin(), sc
						.getDataRangeMax());
				updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc
						.getLeftSectionWidth(), sc
						.getCurrentLeftSection(), sc.getDataRangeMin(), sc
						.getDataRangeMax());
				m_CubeRenderer.updateTMJPlanes();
				if (getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross()) {
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					m_RayTracingPanel.repaint();
				}
			} else
				m_SliceTMJGenerationNeeded = true;
		}
	}

	/**
	 * Computes an explorer plane from its slice index. The corner starts at the orientation center
	 * shifted by -XSize in z and moved back by half the width, height and depth vectors. Corner
	 * and edges are scaled by XSize times pixel size, and the corner then moves along the base
	 * vector by slice, scaled the same way. wdir and hdir flip the edges to match the viewing
	 * side.
	 */
	private void updatePlane(int slice, Object dir, int wdir, int hdir) {
		Vec3 uw = new Vec3(m_ExpOrientation.getWidthVec(dir));
		uw = uw.scale(wdir);
		Vec3 uh = new Vec3(m_ExpOrientation.getHeightVec(dir));
		uh = uh.scale(hdir);
		Vec3 ud = new Vec3(m_ExpOrientation.getBaseVec(dir));
		int w = m_ExpOrientation.getSize(m_ExpOrientation.getWidthDir(dir));
		int h = m_ExpOrientation.getSize(m_ExpOrientation.getHeightDir(dir));
		int d = m_ExpOrientation.getSize(dir);
		Vec3 center = new Vec3(m_ExpOrientation.getCenter(dir));
		center = center.add(new Vec3(0.0, 0.0, -m_VoxelCube.getXSize()));
		Vec3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(
			ud.scale(d * -0.5));
		double scaling = m_VoxelCube.getXSize() * m_VoxelCube.getPixelSizeMM();
		uc = uc.scale(scaling);
		uc = uc.add(ud.scale(slice).scale(scaling));
		setPlane(dir, uc, uh.scale(scaling), uw.scale(scaling));
	}

	/**
	 * Divides the corner by the base-class size for that axis and mirrors z before storing corner,
	 * height and width. Example: a corner of (200, 100, -50) with m_XSize 400 becomes (0.5, 0.25,
	 * 0.125). Any other dir is ignored.
	 */
	private void setPlane(Object dir, Vec3 uc, Vec3 uh, Vec3 uw) {
		Vec3 ucs = new Vec3(uc);
		if (dir == CubeOrientation.DIR_X) {
			ucs = ucs.scale(1.0 / m_XSize);
			ucs.z = -ucs.z;
			((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("X Values")).set(ucs, uh, uw);
		} else if (dir == CubeOrientation.DIR_Y) {
			ucs = ucs.scale(1.0 / m_YSize);
			ucs.z = -ucs.z;
			((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Y Values")).set(ucs, uh, uw);
		} else if (dir == CubeOrientation.DIR_Z) {
			ucs = ucs.scale(1.0 / m_ZSize);
			ucs.z = -ucs.z;
			((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Z Values")).set(ucs, uh, uw);
		}
	}

	/**
	 * Unlike updatePlane, the slice offset is added in unscaled units before dividing by m_ZSize
	 * and mirroring z. The height vector is inverted, and the scaling by XSize times pixel size
	 * comes last. setCubeValues receives the pixel size and its inverse.
	 */
	private void updateAxialPlane(int slice) {
		Object dir = CubeOrientation.DIR_Z;
		Vec3 uw = new Vec3(m_PanOrientation.getWidthVec(dir));
		Vec3 uh = new Vec3(m_PanOrientation.getHeightVec(dir));
		uh = uh.scale(-1.0);
		Vec3 ud = new Vec3(m_PanOrientation.getBaseVec(dir));
		int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
		int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));
		int d = m_PanOrientation.getSize(dir);
		Vec3 center = new Vec3(m_PanOrientation.getCenter(dir));
		center = center.add(new Vec3(0.0, 0.0, -m_VoxelCube.getXSize()));
		Vec3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(
			ud.scale(d * -0.5));
		uc = uc.add(ud.scale(slice));
		uc = uc.scale(1.0 / m_ZSize);
		uc.z = -uc.z;
		double scaling = m_VoxelCube.getXSize() * m_VoxelCube.getPixelSizeMM();
		PlanarShapeAttr attr = (PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Axial Values");
		attr.set(uc.scale(scaling), uh.scale(scaling),
			uw.scale(scaling));
		attr.setCubeValues(m_VoxelCube.getPixelSizeMM(), 1.0 / m_VoxelCube.getPixelSizeMM());
	}

	/**
	 * Same steps as updateAxialPlane but along DIR_X, divided by m_XSize, with the height vector
	 * not inverted.
	 */
	private void updateSagittalPlane(int slice) {
		Object dir = CubeOrientation.DIR_X;
		Vec3 uw = new Vec3(m_PanOrientation.getWidthVec(dir));
		Vec3 uh = new Vec3(m_PanOrientation.getHeightVec(dir));
		Vec3 ud = new Vec3(m_PanOrientation.getBaseVec(dir));
		int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
		int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));
		int d = m_PanOrientation.getSize(dir);
		Vec3 center = new Vec3(m_PanOrientation.getCenter(dir));
		center = center.add(new Vec3(0.0, 0.0, -m_VoxelCube.getXSize()));
		Vec3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(
			ud.scale(d * -0.5));
		uc = uc.add(ud.scale(slice));
		uc = uc.scale(1.0 / m_XSize);
		uc.z = -uc.z;
		double scaling = m_VoxelCube.getXSize() * m_VoxelCube.getPixelSizeMM();
		PlanarShapeAttr attr = (PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Sagittal Values");
		attr.set(uc.scale(scaling), uh.scale(scaling),
			uw.scale(scaling));
		attr.setCubeValues(m_VoxelCube.getPixelSizeMM(), 1.0 / m_VoxelCube.getPixelSizeMM());
	}

	/**
	 * Example: with 3 sections, current 1.49 selects section 1, while 2.5 selects index 3, which
	 * is out of range, so the attribute keeps its old value.
	 */
	private void updateCrossSectionPlane(ArrayList<Vec3[]> sections, double width, double current, int min, int max) {
		// current is rounded to the nearest section, and the rounded index is what is checked.
		if ((int) (current + 0.5) < sections.size()) {
			Vec3[] pntVec = sections.get((int) (current + 0.5));
			((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Cross Sec Values")).set(pntVec, width, min,
										max, 1.0 / m_VoxelCube.getPixelSizeMM());
			m_CubeRenderer.updatePanoramicPlanes();
		}
	}

	/**
	 * Same computation as updateAxialPlane, stored in the Axial TMJ Values attribute.
	 */
	private void updateTMJAxialPlane(int slice) {
		Object dir = CubeOrientation.DIR_Z;
		Vec3 uw = new Vec3(m_PanOrientation.getWidthVec(dir));
		Vec3 uh = new Vec3(m_PanOrientation.getHeightVec(dir));
		uh = uh.scale(-1.0);
		Vec3 ud = new Vec3(m_PanOrientation.getBaseVec(dir));
		int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
		int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));
		int d = m_PanOrientation.getSize(dir);
		Vec3 center = new Vec3(m_PanOrientation.getCenter(dir));
		center = center.add(new Vec3(0.0, 0.0, -m_VoxelCube.getXSize()));
		Vec3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(
			ud.scale(d * -0.5));
		uc = uc.add(ud.scale(slice));
		uc = uc.scale(1.0 / m_ZSize);
		uc.z = -uc.z;
		double scaling = m_VoxelCube.getXSize() * m_VoxelCube.getPixelSizeMM();
		PlanarShapeAttr attr = (PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Axial TMJ Values");
		attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));
		attr.setCubeValues(m_VoxelCube.getPixelSizeMM(), 1.0 / m_VoxelCube.getPixelSizeMM());
	}

	/**
	 * An index outside the section list stores three zero points, so the plane is reduced to the
	 * origin instead of keeping its previous position.
	 */
	private void updateRightPAPlane(ArrayList<Vec3[]> sections, double width, int current, int min, int max) {
		if (current > -1 && current < sections.size()) {
			Vec3[] pntVec = sections.get(current);
			((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right PA Values")).set(pntVec, width, min,
										max, 1.0 / m_VoxelCube.getPixelSizeMM());
		} else {
			Vec3[] pntVec = new Vec3[3];
			pntVec[0] = new Vec3();
			pntVec[1] = new Vec3();
			pntVec[2] = new Vec3();
			((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right PA Values")).set(pntVec, width, min,
										max, 1.0 / m_VoxelCube.getPixelSizeMM());
		}
	}

	/**
	 * Same rule as updateRightPAPlane, applied to the Left PA Values attribute.
	 */
	private void updateLeftPAPlane(ArrayList<Vec3[]> sections, double width, int current, int min, int max) {
		if (current > -1 && current < sections.size()) {
			Vec3[] pntVec = sections.get(current);
			((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left PA Values")).set(pntVec, width, min, max,
										1.0 / m_VoxelCube.getPixelSizeMM());
		} else {
			Vec3[] pntVec = new Vec3[3];
			pntVec[0] = new Vec3();
			pntVec[1] = new Vec3();
			pntVec[2] = new Vec3();
			((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left PA Values")).set(pntVec, width, min,
										max, 1.0 / m_VoxelCube.getPixelSizeMM());
		}
	}

	/**
	 * Same rule as updateRightPAPlane, applied to the Right Cross Values attribute.
	 */
	private void updateRightCrossPlane(ArrayList<Vec3[]> sections, double width, int current, int min, int max) {
		if (current > -1 && current < sections.size()) {
			Vec3[] pntVec = sections.get(current);
			((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right Cross Values")).set(pntVec, width, min,
										max, 1.0 / m_VoxelCube.getPixelSizeMM());
		} else {
			Vec3[] pntVec = new Vec3[3];
			pntVec[0] = new Vec3();
			pntVec[1] = new Vec3();
			pntVec[2] = new Vec3();
			((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right Cross Values")).set(pntVec, width, min,
										max, 1.0 / m_VoxelCube.getPixelSizeMM());
		}
	}

	/**
	 * Same rule as updateRightPAPlane, applied to the Left Cross Values attribute.
	 */
	private void updateLeftCrossPlane(ArrayList<Vec3[]> sections, double width, int current, int min, int max) {
		if (current > -1 && current < sections.size()) {
			Vec3[] pntVec = sections.get(current);
			((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left Cross Values")).set(pntVec, width, min,
										max, 1.0 / m_VoxelCube.getPixelSizeMM());
		} else {
			Vec3[] pntVec = new Vec3[3];
			pntVec[0] = new Vec3();
			pntVec[1] = new Vec3();
			pntVec[2] = new Vec3();
			((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left Cross Values")).set(pntVec, width, min,
										max, 1.0 / m_VoxelCube.getPixelSizeMM());
		}
	}

	/**
	 * Action IDs 28, 29 and 30 set the left, up and front flags from the event state and recompute
	 * the preset view; other IDs are ignored.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
		if (id == 28) {
			m_Left = on;
			changeView(m_Left, m_Front, m_Up);
		} else if (id == 29) {
			m_Up = on;
			changeView(m_Left, m_Front, m_Up);
		} else if (id == 30) {
			m_Front = on;
			changeView(m_Left, m_Front, m_Up);
		}
	}

	/**
	 * Annotations are cached per UI key, and the renderer is updated only when a set differs from
	 * the cached one by absence, size or content.
	 */
	public void annotationChangePerformed(AnnotationChangeEvent event) {
		AnnotationController ac = (AnnotationController) event.getSource();
		int id = event.getID();
		// ID 9 applies changes postponed while generation was off and clears the pending flag
		// whether or not anything changed.
		if (id == 9) {
			if (m_AnnoGenerationNeeded) {
				String uiKey = ac.getUIKey();
				Hashtable<CView3d, CAnnotation> annos = ac.getAnnotations();
				Hashtable<CView3d, CAnnotation> annos_old = m_Annotations
					.get(uiKey);
				if (annos_old == null || annos.size() != annos_old.size()
					|| annotationsHasChanged(annos, annos_old)) {
					m_Annotations.put(uiKey, annos);
					m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					m_RayTracingPanel.repaint();
				}
				m_AnnoGenerationNeeded = false;
			}
		} else if (id == 5 || id == 1 || id == 2) {
			// IDs 5, 1 and 2 apply at once when any of the three generation flags is on, otherwise
			// they postpone until ID 9.
			if (m_GenerationState || m_GenerationStatePan || m_GenerationStateTMJ) {
				String uiKey = ac.getUIKey();
				Hashtable<CView3d, CAnnotation> annos = ac.getAnnotations();
				Hashtable<CView3d, CAnnotation> annos_old = m_Annotations.get(uiKey);
				if (annos_old == null || annos.size() != annos_old.size() || annotationsHasChanged(annos, annos_old)) {
					System.out.println("Annotation not contained in list");
					m_Annotations.put(uiKey, annos);
					m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					m_RayTracingPanel.repaint();
				}
			}
			else
				m_AnnoGenerationNeeded = true;
		} else if (id == 13) {
			// ID 13 sends all regions with the cube sizes and the explorer rotation, only while
			// explorer generation is on.
			if (m_GenerationState)
			{
				m_CubeRenderer.updateRegions(ac.getAllRegions(), m_PixelSize, m_VoxelCube.getSizeX(), m_VoxelCube
						.getSizeY(), m_VoxelCube.getSizeZ(),
					m_ExpOrientation.getRotationMatrix());
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				m_RayTracingPanel.repaint();
			}
		}
	}

	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();
		// Model events other than IDs 8 and 9 refresh the scene.
		if (id != 8 && id != 9) {
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		}
	}

	public void imageChangePerformed(ImageChangeEvent changeEvent) {
		// Any image change reloads the lookup table from the voxel cube through one of the
		// setLookupTable overloads.
		setLookupTable(m_VoxelCube.getRGBLookupTable());
	}

	/**
	 * For equal sizes, each old key is looked up in the new map; a missing entry or a pair failing
	 * isEqual counts as changed. For different sizes it returns false, so callers test the sizes
	 * themselves first.
	 */
	private boolean annotationsHasChanged(
		Hashtable<CView3d, CAnnotation> annos,
		Hashtable<CView3d, CAnnotation> annos_old) {
		boolean issame = false;
		int so = annos_old.size();
		int sn = annos.size();
		CView3d vo;
		CAnnotation ao, an;
		if (so == sn) {
			Iterator<CView3d> iter = annos_old.keySet().iterator();
			for (int i = 0; i < sn; i++) {
				vo = iter.next();
				ao = annos_old.get(vo);
				an = annos.get(vo);
				if (ao == null || an == null)
					return true;
				if (!ao.isEqual(an))
					return true;
			}
		}
		return false;
	}

	/**
	 * Stores all six crop values and returns true if any of them differed from the stored ones.
	 */
	private boolean setCropValues(int cox, int coy, int coz, int cx, int cy,
								  int cz) {
		boolean changed = false;
		if (m_CropOriginX != cox) {
			changed = true;
			m_CropOriginX = cox;
		}
		if (m_CropOriginY != coy) {
			changed = true;
			m_CropOriginY = coy;
		}
		if (m_CropOriginZ != coz) {
			changed = true;
			m_CropOriginZ = coz;
		}
		if (m_CropX != cx) {
			changed = true;
			m_CropX = cx;
		}
		if (m_CropY != cy) {
			changed = true;
			m_CropY = cy;
		}
		if (m_CropZ != cz) {
			changed = true;
			m_CropZ = cz;
		}
		return changed;
	}

	/**
	 * Turns origin plus signed extent into min and max bounds per axis. Example: origin 50 with
	 * extent -20 gives min 30 and max 50, and stores extent 20. A repeated negative value from the
	 * controller therefore compares as changed in setCropValues.
	 */
	public void doCrop() {
		if (m_CubeRenderer == null)
			return;
		m_CropMinX = m_CropOriginX;
		if (m_CropX < 0) {
			m_CropMinX += m_CropX;
			m_CropX = -m_CropX;
		}
		m_CropMaxX = m_CropMinX + m_CropX;
		m_CropMinY = m_CropOriginY;
		if (m_CropY < 0) {
			m_CropMinY += m_CropY;
			m_CropY = -m_CropY;
		}
		m_CropMaxY = m_CropMinY + m_CropY;
		m_CropMinZ = m_CropOriginZ;
		if (m_CropZ < 0) {
			m_CropMinZ += m_CropZ;
			m_CropZ = -m_CropZ;
		}
		m_CropMaxZ = m_CropMinZ + m_CropZ;
		System.out.println("RendererPanel:doCrop:minX:" + m_CropMinX
			+ ":maxX:" + m_CropMaxX + ":minY:" + m_CropMinY + ":maxY:"
			+ m_CropMaxY + ":minZ:" + m_CropMinZ + ":maxZ:" + m_CropMaxZ);
		Vec3 baseX = new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_X));
		Vec3 baseY = new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Y));
		Vec3 baseZ = new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Z));
		System.out.println("RendererPanel:doCrop:baseX:" + baseX + ":baseY:"
			+ baseY + ":baseZ:" + baseZ);
		CImage cimage = null;
		// Only an exactly identity basis uses the cube's own CImage. Any other basis loads a
		// rotated instance and reinitializes the tracer with it through setImage, which also
		// removes rendered overlays.
		if (baseX.x == 1.0 && baseX.y == 0.0 && baseX.z == 0.0
			&& baseY.x == 0.0 && baseY.y == 1.0 && baseY.z == 0.0
			&& baseZ.x == 0.0 && baseZ.y == 0.0 && baseZ.z == 1.0) {
			System.out.println("RendererPanel:doCrop:no rotated instance needed");
			cimage = m_VoxelCube.getCImage();
			m_CropRawImage = null;
		} else {
			cimage = m_VoxelCube.getRotatedInstance(m_ExpOrientation);
			m_CropRawImage = cimage.getRawImage();
			setImage(cimage.getRawImage(), -1, -1);
		}
		// The bounds go to the panel in the original or rotated volume's coordinates, depending on
		// the branch above, followed by a retrace.
		m_RayTracingPanel.setCrop(m_CropMinX, m_CropMaxX, m_CropMinY,
			m_CropMaxY, m_CropMinZ, m_CropMaxZ);
		m_RayTracingPanel.m_NeedToTrace = true;
		m_RayTracingPanel.repaint();
	}

	public double getDistance() {
		return 0.0;
	}

	public double getThickness() {
		return 0.0;
	}

	public double getFullRangeInMM() {
		return 0.0;
	}

	public void setFullRangePrintPosition(int position) {
	}

	public double getPositionInMM() {
		return 0.0;
	}

	public double getFocusInMM() {
		return 0.0;
	}

	public double getScale() {
		return 1.0;
	}

	/**
	 * A snapshot is taken only when the panel's render mode is non-zero; otherwise null is
	 * returned.
	 */
	public ProFaceImage getRenderingSnapshot() {
		if (m_RayTracingPanel != null && m_RayTracingPanel.m_RendMode != 0)
			return m_RayTracingPanel.getRenderingSnapshot();
		else
			return null;
	}

	/**
	 * Contrast/brightness and softness go to the cube renderer. The setRend* methods below write
	 * panel fields directly and request no repaint.
	 */
	public void updateContrastAndBrightness(int contrast, int brightness) {
		if (m_CubeRenderer != null)
			m_CubeRenderer.updateContrastAndBrightness(contrast, brightness);
	}

	public void updateSoftness(int softness) {
		if (m_CubeRenderer != null)
			m_CubeRenderer.updateSharpen(softness);
	}

	public void setRendBrightness(int val) {
		m_RayTracingPanel.m_RendBrightness = val;
	}

	public int getRendBrightness() {
		return m_RayTracingPanel.m_RendBrightness;
	}

	public void setRendContrast(int val) {
		m_RayTracingPanel.m_RendContrast = val;
	}

	public int getRendContrast() {
		return m_RayTracingPanel.m_RendContrast;
	}

	public void setRendGamma(double val) {
		m_RayTracingPanel.m_RendGamma = val;
	}

	public double getRendGamma() {
		return m_RayTracingPanel.m_RendGamma;
	}

}
