package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import renvitec.res.ImagingLabels;

import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;
import sellemex.types.CView3d;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.implant.Implant2D;
import torrotor.implant.PlanController;
import torrotor.implant.STLImplant2D;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.FreeROI2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.Region2D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;

/**
 * Common base of the 2D slice panels (orthogonal slices, axial and sagittal panoramic panels,
 * the panoramic panel and the cross-sections). It holds the shared view state (slice, scale,
 * offsets, mirroring, annotations, action mode), turns mouse events into the panels' handle*
 * calls, samples an orthogonal slice of the volume and paints the millimetre rulers.
 */
public abstract class AbstractSlicePanel extends JPanel implements ActionModeChangeListener, SliceChangeListener, AnnotationChangeListener, ModelChangeListener, IPrintablePanel, IScrollablePanel {

	/** The view attributes a side view carries. */
	public static final int[] SLICEVIEWOPTS = CView3d.SLICEVIEWOPTS;

	/** Free margin around the image in pixels. */
	public static int BORDER = 5;

	public static float m_OrientationLabelSize = 16f;
	public static float m_MeasurementLabelSize = 12f;

	/** Scale used when the panels are printed. */
	public static double m_PrintScale = 1.0;

	/** Number of 3D overlays that are drawn onto the slices. */
	public static int m_OverlaysToDraw = 0;

	/** Shared zero buffers used to clear images, grown under synchObj. */
	public static final Object synchObj = new Object();
	public static int[] m_ClearBufferInt = null;
	public static short[] m_ClearBuffer = null;

	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	protected static final Cursor crossHairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	protected static final Cursor handCursor = ResImg3D.getCursor("hand.gif", new Point(12, 8));
	protected static final Cursor rotateCursor = ResImg3D.getCursor("rotate.gif", new Point(8, 8));

	protected ActionController m_Controller;
	protected String m_ModuleKey;
	protected AbstractUI m_CubeContainer;
	protected int m_Position;
	protected VoxelCube m_Cube;
	protected CubeOrientation m_Orientation;

	protected Object m_Dir;
	protected int m_WDir = 1;
	protected int m_HDir = 1;

	protected int m_Width;
	protected int m_Height;
	protected int m_Depth;
	protected int m_Slice;
	protected double m_FocusSlice;
	protected int m_Focus;
	protected int m_FocusW;
	protected int m_FocusH;
	protected int m_VisibleCnt = 1;
	protected double m_Distance;
	protected double m_Thickness;
	protected double m_PixelSize_mm = 1.0;

	protected double m_ZoomFactor = 1.0;
	protected double m_ScaleFactor = 1.0;
	protected int m_Xoffset;
	protected int m_Yoffset;
	protected int m_WheelZoomCenterX = -1;
	protected int m_WheelZoomCenterY = -1;

	protected int m_SubImageXOff;
	protected int m_SubImageYOff;
	protected int m_SubImageWidth;
	protected int m_SubImageHeight;

	protected Color m_Color = Color.WHITE;
	protected String m_Title = "";
	protected boolean m_ShowTitle = false;

	protected BufferedImage m_Image;
	/** True for panels that draw m_Image as it is: regenerate then scales it to the panel. */
	protected boolean m_NeedsToScale;
	protected BufferedImage m_PlanImage;
	protected BufferedImage m_ScaleCopy;
	protected BufferedImage m_GrayScaleCopy;
	protected BufferedImage m_LastView;
	protected boolean m_ResetScaleCopy = true;

	protected boolean m_GenerationState = false;
	protected boolean m_SliceGenerationNeeded = false;
	protected boolean m_AnnoGenerationNeeded = false;
	protected boolean m_ModelGenerationNeeded = false;

	protected int m_CurrentActionMode = BASIC;
	protected int m_PreviousActionMode = BASIC;

	protected Model2D m_AttachedObject;
	protected boolean m_Attached = false;
	protected PointProjection m_AttachedPoint;
	protected boolean m_Drag = false;
	protected boolean m_MeasuringOn = false;
	protected boolean m_PolyLength = false;
	protected boolean m_PanelDraggedFlag = false;

	protected Length2D m_CurrentLength;
	protected Angle2D m_CurrentAngle;
	protected Text2D m_CurrentText;
	protected ROI2D m_Current2DROI;
	protected ROI3D m_Current3DROI;
	protected FreeROI2D m_CurrentFree2DROI;

	protected Vector<Length2D> m_Lengths = new Vector<>();
	protected Vector<Angle2D> m_Angles = new Vector<>();
	protected Vector<Text2D> m_Texts = new Vector<>();
	protected Vector<ROI2D> m_2DROIs = new Vector<>();
	protected Vector<ROI3D> m_3DROIs = new Vector<>();
	protected Vector<Region2D> m_Regions = new Vector<>();

	protected Vector<Implant2D> m_I2d;
	protected Vector<Spline2D> m_N2d;
	protected Vector<STLImplant2D> m_SI2d;

	protected Spline2D m_PanCurve2D;
	protected SplineModel m_PanCurveModel;

	protected Point m_LastMousePoint;
	protected Point2D.Double m_FirstMousePoint;
	protected Point m_LastCropMousePoint;

	protected int m_CurrX;
	protected int m_CurrY;
	protected int m_CurrZ;
	protected int m_HU;

	protected int m_HighlightedHorizontal = -1;
	protected int m_HighlightedVertical = -1;

	protected boolean m_ShowRulers = true;
	protected boolean m_ShowRulersInMM = false;
	protected boolean m_ShowNumbers = true;
	protected boolean m_ShowNerves = true;
	protected boolean m_ShowImplants = true;
	protected boolean m_ShowAnnotations = true;
	protected boolean m_ClearView = false;
	protected boolean m_MouseOn = false;
	protected boolean m_Selected = false;
	protected boolean m_Quickshot = false;
	protected boolean m_AllowToolPop = true;
	protected boolean m_DontPop = false;
	protected boolean m_FullRangePrint = false;
	protected int m_FullRangePrintPosition = 0;
	protected int m_FullRangePosition = 0;
	protected boolean[] m_coords_checked = null;

	protected MouseWheelListener m_MouseWheelListener;
	protected MouseWheelListener m_ZoomMouseWheelListener;
	protected MouseWheelListener m_LayerMouseWheelListener;

	protected SliceViewOptions m_ImageOpts = new SliceViewOptions();
	protected SlicePanelToolPopup m_ToolPopup;

	protected DecimalFormat m_ValueFormatNoDes = new DecimalFormat("0");
	protected DecimalFormat m_ValueFormatOneDes = new DecimalFormat("0.0");

	protected AbstractSlicePanel(ActionController controller, String moduleKey, AbstractUI container, int position, VoxelCube cube, CubeOrientation orient, boolean needsToScale) {
		m_NeedsToScale = needsToScale;
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		m_CubeContainer = container;
		m_Position = position;
		m_Cube = cube;
		m_Orientation = orient;

		// The panels implement the reactions in the handle* methods; the mouse is routed to them
		// here.
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				m_DontPop = false;
				UserActionAdapter e = new UserActionAdapter(me);
				// the tool of the current mode takes the press first; a press it leaves moves the slices
				if (!handleMousePress(e)) {
					handleModelessPress(e);
				}
			}

			@Override
			public void mouseDragged(MouseEvent me) {
				// A drag suppresses the popup that a right-button release would open.
				m_DontPop = true;
				handleMouseDrag(new UserActionAdapter(me));
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				handleMouseRelease(new UserActionAdapter(me));
				if (SwingUtilities.isRightMouseButton(me) && !m_DontPop) {
					handlePopUp(me);
				}
				m_DontPop = false;
			}

			@Override
			public void mouseMoved(MouseEvent me) {
				handleMouseMove(new UserActionAdapter(me));
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				handleMouseEntering();
			}

			@Override
			public void mouseExited(MouseEvent me) {
				handleMouseExiting();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		setZoomMode();
		createSlicePanePopup();
	}

	/**
	 * Creates the panel's own tool popup; panels without one keep none.
	 */
	protected void createSlicePanePopup() {
	}

	// ------------------------------------------------------------------ implemented by the panels

	protected abstract void generateScaleCopy();

	public abstract boolean handleMousePress(UserActionAdapter e);

	public abstract boolean handleMouseDrag(UserActionAdapter e);

	public abstract void handleMouseRelease(UserActionAdapter e);

	public abstract void handleMouseMove(UserActionAdapter e);

	public abstract void handleMouseEntering();

	public abstract void handleMouseExiting();

	public abstract void handlePopUp(MouseEvent me);

	/**
	 * A press that acts whatever the action mode; true when it was handled.
	 */
	public boolean handleModelessPress(UserActionAdapter e) {
		return false;
	}

	// ------------------------------------------------------------------ plain accessors

	@Override
	public String getModuleKey() {
		return m_ModuleKey;
	}

	public Color getColor() {
		return m_Color;
	}

	public int getPosition() {
		return m_Position;
	}

	@Override
	public void setSelected(boolean selected, boolean generationState) {
		m_Selected = selected;
		m_GenerationState = generationState;
	}

	@Override
	public double getDistance() {
		return m_Distance * m_PixelSize_mm;
	}

	@Override
	public double getThickness() {
		return m_Thickness;
	}

	@Override
	public double getScale() {
		return m_ScaleFactor;
	}

	@Override
	public void setFullRangePrintPosition(int position) {
		m_FullRangePrintPosition = position;
	}

	@Override
	public double getPositionInMM() {
		return m_Slice * m_PixelSize_mm;
	}

	@Override
	public double getFocusInMM() {
		return m_FocusSlice * m_PixelSize_mm;
	}

	@Override
	public double getFullRangeInMM() {
		return m_Depth * m_PixelSize_mm;
	}

	@Override
	public Object[] getOrientationInfo() {
		return new Object[] { m_Orientation, m_Dir, m_WDir, m_HDir };
	}

	public void debugPanel(String str) {
		System.out.println(getClass().getSimpleName() + " " + m_ModuleKey + "/" + m_Position + ":" + str);
	}

	/**
	 * Shows slice s, kept inside the volume depth.
	 */
	protected void setSlice(double s) {
		if (m_Depth > 0 && s > m_Depth - 1) s = m_Depth - 1;
		if (s < 0) s = 0;
		m_Slice = (int) s;
	}

	// ------------------------------------------------------------------ events

	/**
	 * The mode switches common to all panels: tools, rulers, numbers, clear view, generation
	 * state, full range printing, quickshot and the tool popup.
	 */
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();

		switch (id) {
		case ActionModeChangeEvent.ANGLE_MEASURING:
			setActionMode(ANGLE_MEASURING, on);
			break;
		case ActionModeChangeEvent.LENGTH_MEASURING:
			// Length and polyline length share the mode; the event's mode flag marks a polyline.
			m_PolyLength = on && event.mode();
			setActionMode(LENGTH_MEASURING, on);
			break;
		case ActionModeChangeEvent.ADD_TEXT:
			setActionMode(TEXT_ADDING, on);
			break;
		case ActionModeChangeEvent.ADD_ARROW:
			setActionMode(ARROW_ADDING, on);
			break;
		case ActionModeChangeEvent.ADD_RECTANGLE:
			setActionMode(SQUARE_ROI_ADDING, on);
			break;
		case ActionModeChangeEvent.ADD_ELLIPSE:
			setActionMode(CIRCLE_ROI_ADDING, on);
			break;
		case ActionModeChangeEvent.ADD_CUBE:
			setActionMode(CUBE_ROI_ADDING, on);
			break;
		case ActionModeChangeEvent.ADD_SHPERE:
			setActionMode(SHPERE_ROI_ADDING, on);
			break;
		case ActionModeChangeEvent.REGION_GROW:
			setActionMode(REGION_GROW, on);
			break;
		case ActionModeChangeEvent.FREE_REGION_GROW:
			setActionMode(FREE_REGION_GROW, on);
			break;
		case ActionModeChangeEvent.CUBE_EDITING:
			setActionMode(CUBE_EDITING, on);
			break;
		case ActionModeChangeEvent.DEFAULT_STATE:
			m_CurrentActionMode = BASIC;
			m_PreviousActionMode = BASIC;
			m_MeasuringOn = false;
			m_Attached = false;
			m_AttachedObject = null;
			m_CurrentLength = null;
			m_CurrentAngle = null;
			m_CurrentText = null;
			m_Current2DROI = null;
			m_Current3DROI = null;
			setCursor(DEFAULT_CURSOR);
			break;
		case ActionModeChangeEvent.RULER_SHOW:
			m_ShowRulers = on;
			resetImageCaches();
			break;
		case ActionModeChangeEvent.RULER_SHOW_IN_MM:
			m_ShowRulersInMM = on;
			resetImageCaches();
			break;
		case ActionModeChangeEvent.NUMBER_SHOW:
			m_ShowNumbers = on;
			break;
		case ActionModeChangeEvent.NERVE_SHOW:
			m_ShowNerves = on;
			break;
		case ActionModeChangeEvent.IMPLANT_SHOW:
			m_ShowImplants = on;
			break;
		case ActionModeChangeEvent.CLEAR_VIEW:
			m_ClearView = on;
			resetImageCaches();
			break;
		case ActionModeChangeEvent.ZOOM:
			if (on) setZoomMode();
			else setLayerAdjMode();
			break;
		case ActionModeChangeEvent.GENERATION_STATE:
			if (m_Selected) m_GenerationState = on;
			break;
		case ActionModeChangeEvent.FULL_PRINT:
			// Only the panel at position 0 switches full range printing.
			if (m_Position == 0) {
				if (on) m_GenerationState = on;
				else m_FullRangePrintPosition = 0;
				m_FullRangePrint = on;
			}
			break;
		case ActionModeChangeEvent.QUICKSHOT:
			if (m_Selected && m_ModuleKey.equals(event.getModuleKey())) m_Quickshot = on;
			break;
		case ActionModeChangeEvent.ALLOW_TOOL_POPUP:
			m_AllowToolPop = on;
			break;
		default:
			break;
		}
		repaint();
	}

	/**
	 * Switches a tool mode on or off; the mode stays as the one to return to after temporary
	 * modes.
	 */
	private void setActionMode(int mode, boolean on) {
		if (on) {
			m_CurrentActionMode = mode;
			m_PreviousActionMode = mode;
			setCursor(mode == CUBE_EDITING ? DEFAULT_CURSOR : crossHairCursor);
		} else {
			if (m_CurrentActionMode == mode) m_CurrentActionMode = BASIC;
			if (m_PreviousActionMode == mode) m_PreviousActionMode = BASIC;
			m_MeasuringOn = false;
			setCursor(DEFAULT_CURSOR);
		}
	}

	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
	}

	/**
	 * Reloads the annotations of this panel's module and slice from the annotation controller
	 * (3D ROIs for all modules); without generation state the reload waits.
	 */
	@Override
	public void annotationChangePerformed(AnnotationChangeEvent event) {
		if (!(event.getSource() instanceof AnnotationController)) return;
		AnnotationController ac = (AnnotationController) event.getSource();
		int id = event.getID();
		if (id == AnnotationChangeEvent.REPAINT) {
			repaint();
			return;
		}
		if (id == AnnotationChangeEvent.NEW_3DROI || id == AnnotationChangeEvent.ROI_MODEL_3D_CHANGED || id == AnnotationChangeEvent.REGION_MODEL_CHANGED) {
			m_3DROIs = ac.get3DROIs();
			if (m_Dir != null) m_Regions = ac.get2DProjection(m_Orientation, m_Dir, m_Slice);
			// a new cube or sphere is built by the next presses of its tool
			if (id == AnnotationChangeEvent.NEW_3DROI) {
				m_Current3DROI = ac.getCurrent3DROI();
				if (m_CurrentActionMode == CUBE_ROI_ADDING || m_CurrentActionMode == SHPERE_ROI_ADDING) m_MeasuringOn = true;
			}
			repaint();
			return;
		}
		boolean all = id == AnnotationChangeEvent.REGENERATE;
		if (!all && !m_ModuleKey.equals(event.getModuleKey())) return;
		if (!m_GenerationState) {
			m_AnnoGenerationNeeded = true;
			return;
		}
		if (all || id == AnnotationChangeEvent.MODEL_CHANGED || id == AnnotationChangeEvent.VIEWPOINT_CHANGED) {
			m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
			m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
			m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
			m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
			m_3DROIs = ac.get3DROIs();
			if (m_Dir != null) m_Regions = ac.get2DProjection(m_Orientation, m_Dir, m_Slice);
			m_AnnoGenerationNeeded = false;
		} else if (id == AnnotationChangeEvent.ANGLE_MODEL_CHANGED) {
			m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
		} else if (id == AnnotationChangeEvent.LEGTH_MODEL_CHANGED) {
			m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
		} else if (id == AnnotationChangeEvent.TEXT_MODEL_CHANGED) {
			m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
		} else if (id == AnnotationChangeEvent.ROI_MODEL_CHANGED) {
			m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
		}
		repaint();
	}

	/**
	 * Takes the implants, STL implants and nerves cut by this orthogonal slice from the plan
	 * controller: 1 implants, 6 nerves, 8 all, 9 all for one module, 16 a reload that waited.
	 * Without generation state the reload waits.
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		if (m_Dir == null || !(event.getSource() instanceof PlanController)) return;
		int id = event.getID();
		if (id == 9 && event instanceof ModelChangeEvent3D && !m_ModuleKey.equals(((ModelChangeEvent3D) event).getModuleKey())) return;
		if (id != 1 && id != 6 && id != 8 && id != 9 && id != 16) return;
		if (id == 16 && !m_ModelGenerationNeeded) return;
		if (!m_GenerationState) {
			m_ModelGenerationNeeded = true;
			return;
		}
		PlanController plan = (PlanController) event.getSource();
		if (id != 6) {
			m_I2d = plan.getPlaneImplantProjection(m_Orientation, m_Dir, m_Slice);
			m_SI2d = plan.getPlaneSTLImplantProjection(m_Orientation, m_Dir, m_Slice);
		}
		if (id != 1) m_N2d = plan.getPlaneNerveProjection(m_Orientation, m_Dir, m_Slice);
		m_ModelGenerationNeeded = false;
		repaint();
	}

	/**
	 * True when a slice event names this panel's module and position (or all positions).
	 */
	protected boolean isEventForMe(SliceChangeEvent event) {
		String key = event.getKey();
		if (key != null && !key.isEmpty() && !key.equals(m_ModuleKey)) return false;
		int pos = event.getPosition();
		return pos == SliceChangeEvent.POSITION_ALL || pos == m_Position;
	}

	/**
	 * Takes this panel's view options from the slice controller that sent the event.
	 */
	protected void setSliceViewOptions(SliceChangeEvent event) {
		if (event.getSource() instanceof SliceController) {
			SliceController sc = (SliceController) event.getSource();
			setSliceViewOptions(sc.getSliceImageOptions(m_Position, m_ModuleKey));
		}
	}

	/**
	 * Keeps the view options (render mode and thickness) of this panel.
	 */
	protected void setSliceViewOptions(SliceViewOptions opts) {
		m_ImageOpts = (opts != null) ? opts : new SliceViewOptions();
		Double thickness = m_ImageOpts.getViewAttrib(CView3d.SUB_THICKNESS);
		// A NaN thickness means the panel has no thickness of its own.
		if (thickness != null && !thickness.isNaN()) m_Thickness = thickness.doubleValue();
		resetImageCaches();
	}

	// ------------------------------------------------------------------ wheel modes

	/**
	 * The wheel zooms around the mouse position; with Control all panels of the same kind zoom.
	 */
	public void setZoomMode() {
		for (MouseWheelListener lsn : getMouseWheelListeners())
			removeMouseWheelListener(lsn);
		if (m_ZoomMouseWheelListener == null) {
			m_ZoomMouseWheelListener = new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent mwe) {
					Point pnt = mwe.getPoint();
					m_WheelZoomCenterX = Math.max(0, Math.min(m_Width - 1, (int) ((pnt.x - m_Xoffset) / m_ScaleFactor)));
					m_WheelZoomCenterY = Math.max(0, Math.min(m_Height - 1, (int) ((pnt.y - m_Yoffset) / m_ScaleFactor)));
					double zoom = mwe.getWheelRotation() > 0 ? m_ZoomFactor * .95 : m_ZoomFactor / .95;
					if (zoom < 4.0 && zoom > 0.4) {
						m_ZoomFactor = zoom;
						setScale();
						regenerate(true);
					}
				}
			};
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}

	/**
	 * The wheel moves the slice by one layer.
	 */
	public void setLayerAdjMode() {
		for (MouseWheelListener lsn : getMouseWheelListeners())
			removeMouseWheelListener(lsn);
		if (m_LayerMouseWheelListener == null) {
			m_LayerMouseWheelListener = new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent mwe) {
					setSlice(m_Slice + (mwe.getWheelRotation() > 0 ? -1 : 1));
					regenerate(true);
				}
			};
		}
		m_MouseWheelListener = m_LayerMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}

	// ------------------------------------------------------------------ image

	/**
	 * Samples the current slice along m_Dir over the slab thickness, sharpens it, maps it through
	 * the volume's colour lookup table and shows it.
	 */
	public void regenerate(boolean interp) {
		if (m_Cube == null || m_Dir == null || !m_Cube.dataAvailable() || m_Width <= 0 || m_Height <= 0) return;
		int n = m_Width * m_Height;
		int[] sum = new int[n];
		int layers = 1;
		if (m_PixelSize_mm > 1e-6) layers = Math.max(1, (int) (m_Thickness / m_PixelSize_mm + 0.5));
		Vec3 offset = new Vec3(0, 0, 0);
		int used = 0;
		for (int k = 0; k < layers; k++) {
			int slice = m_Slice - layers / 2 + k;
			if (slice < 0 || (m_Depth > 0 && slice >= m_Depth)) continue;
			m_Cube.getSlicePixels(m_Dir, m_Orientation, m_Width, m_WDir, m_Height, m_HDir, m_Depth, slice, offset, sum, interp, true);
			used++;
		}
		if (used > 1) {
			for (int i = 0; i < n; i++) sum[i] /= used;
		}
		int[] result = new int[n];
		int sharpen = 0;
		if (m_CubeContainer != null && m_CubeContainer.m_ImageController != null) sharpen = m_CubeContainer.m_ImageController.getSharpen();
		sharpenSlice(sharpen, sum, result, m_Width, m_Height);

		int[] lut = m_Cube.getRGBLookupTable();
		BufferedImage image = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_RGB);
		int[] rgb = ImageTools.getArray24(image);
		for (int i = 0; i < n; i++) {
			int val = result[i];
			if (val < 0) val = 0;
			if (val > lut.length - 1) val = lut.length - 1;
			rgb[i] = lut[val];
		}
		m_Image = m_NeedsToScale ? scaleImage(image, interp, true) : image;
		resetImageCaches();
		repaint();
	}

	/**
	 * The image scaled by the panel scale; with crop the parts outside the panel are cut off
	 * first.
	 */
	public BufferedImage scaleImage(BufferedImage bi, boolean interpolate, boolean crop) {
		if (m_ScaleFactor <= 0) return bi;
		BufferedImage buff = bi;
		if (crop && (m_Xoffset < 0 || m_Yoffset < 0)) {
			int xoff = m_Xoffset < 0 ? Math.max(0, (int) ((Math.abs(m_Xoffset) - BORDER) / m_ScaleFactor)) : 0;
			int yoff = m_Yoffset < 0 ? Math.max(0, (int) ((Math.abs(m_Yoffset) - BORDER) / m_ScaleFactor)) : 0;
			buff = bi.getSubimage(xoff, yoff, bi.getWidth() - 2 * xoff, bi.getHeight() - 2 * yoff);
		}
		return ImageTools.scaleImage(buff, m_ScaleFactor, interpolate ? 2 : 1);
	}

	/**
	 * Drops the cached image so the next paint builds it again.
	 */
	public void resetImage() {
		m_Image = null;
		resetImageCaches();
	}

	public void resetImageCaches() {
		m_ResetScaleCopy = true;
		m_ScaleCopy = null;
		m_GrayScaleCopy = null;
	}

	/**
	 * Mirrors the width direction of the view.
	 */
	public void mirrorWidthDir(boolean on) {
		int dir = on ? -1 : 1;
		if (m_WDir != dir) {
			m_WDir = dir;
			regenerate(true);
		}
	}

	/**
	 * Mirrors the height direction of the view.
	 */
	public void mirrorHeightDir(boolean on) {
		int dir = on ? -1 : 1;
		if (m_HDir != dir) {
			m_HDir = dir;
			regenerate(true);
		}
	}

	@Override
	public BufferedImage getImage(boolean zoomed) {
		if (zoomed) {
			if (m_ScaleCopy == null || m_ResetScaleCopy) generateScaleCopy();
			if (m_ScaleCopy == null) return null;
			BufferedImage bi = new BufferedImage(m_ScaleCopy.getWidth(), m_ScaleCopy.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = bi.createGraphics();
			g2.drawImage(m_ScaleCopy, 0, 0, null);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			paintAnnotations(g2, getWidth(), getHeight(), false, true, m_ScaleFactor);
			paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
			g2.dispose();
			return bi;
		}
		return m_Image;
	}

	@Override
	public BufferedImage getImage16(boolean zoomed) {
		BufferedImage src = getImage(zoomed);
		if (src == null) return null;
		BufferedImage bi = ImageTools.createGrayscaleImage(src.getWidth(), src.getHeight(), 12);
		Graphics2D g2 = bi.createGraphics();
		g2.drawImage(src, 0, 0, null);
		g2.dispose();
		return bi;
	}

	/**
	 * Sharpens (level 1..10) or smooths (level -1..-10) a w x h slice from src into dst. Each pixel
	 * gets k times its 4-neighbour Laplacian added: k = level/10 when sharpening (level 10 is the
	 * classic 5-point sharpen kernel), k = level/40 when smoothing (level -10 is the mean of the 4
	 * neighbours). Level 0 copies; border pixels are copied.
	 */
	public static void sharpenSlice(int sharpen, int[] src, int[] dst, int w, int h) {
		int n = Math.min(src.length, dst.length);
		if (sharpen == 0 || w < 3 || h < 3) {
			System.arraycopy(src, 0, dst, 0, n);
			return;
		}
		double amount = sharpen > 0 ? sharpen / 10.0 : sharpen / 40.0;
		System.arraycopy(src, 0, dst, 0, n);
		for (int y = 1; y < h - 1; y++) {
			for (int x = 1; x < w - 1; x++) {
				int i = y * w + x;
				if (i + w >= n) return;
				int lap = 4 * src[i] - src[i - 1] - src[i + 1] - src[i - w] - src[i + w];
				dst[i] = (int) Math.round(src[i] + amount * lap);
			}
		}
	}

	/**
	 * The same sharpening on 16 bit data.
	 */
	public static void sharpenSlice(int sharpen, short[] src, short[] dst, int w, int h) {
		int n = Math.min(src.length, dst.length);
		if (sharpen == 0 || w < 3 || h < 3) {
			System.arraycopy(src, 0, dst, 0, n);
			return;
		}
		double amount = sharpen > 0 ? sharpen / 10.0 : sharpen / 40.0;
		System.arraycopy(src, 0, dst, 0, n);
		for (int y = 1; y < h - 1; y++) {
			for (int x = 1; x < w - 1; x++) {
				int i = y * w + x;
				if (i + w >= n) return;
				int lap = 4 * src[i] - src[i - 1] - src[i + 1] - src[i - w] - src[i + w];
				int v = (int) Math.round(src[i] + amount * lap);
				dst[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
			}
		}
	}

	/**
	 * Full-strength sharpening (the whole Laplacian added).
	 */
	public static void sharpenSliceFull(short[] src, short[] dst, int w, int h) {
		sharpenSlice(10, src, dst, w, h);
	}

	// ------------------------------------------------------------------ objects

	/**
	 * Activates the annotation under pnt (with changeTarget the next one when several are hit)
	 * and deactivates the others; an empty place deactivates all.
	 */
	public void activateObject(Point pnt, boolean changeTarget) {
		Vector<Model2D> targets = new Vector<>();
		Vector<Model2D> all = new Vector<>();
		all.addAll(m_Lengths);
		all.addAll(m_Angles);
		all.addAll(m_Texts);
		all.addAll(m_2DROIs);
		for (Model2D m : all) {
			if (m.contains(pnt, m_ScaleFactor, 0)) targets.add(m);
			else m.setActivated(false);
		}
		Model2D target = null;
		if (!targets.isEmpty()) {
			int index = 0;
			if (changeTarget && m_AttachedObject != null) {
				int cur = targets.indexOf(m_AttachedObject);
				if (cur >= 0) index = (cur + 1) % targets.size();
			}
			for (int i = 0; i < targets.size(); i++) {
				if (i == index) target = targets.get(i);
				else targets.get(i).setActivated(false);
			}
		}
		if (target == null) {
			m_AttachedObject = null;
			setCursor(DEFAULT_CURSOR);
		} else {
			m_AttachedObject = target;
			target.setActivated(true);
			m_Attached = true;
			setCursor(crossHairCursor);
		}
		if (m_CubeContainer != null) m_CubeContainer.setCurrentModel2D(target);
		repaint();
	}

	/**
	 * Opens the editor of the attached object: the text of a text or arrow annotation.
	 */
	public void openDialog() {
		if (m_AttachedObject == null) return;
		int type = m_AttachedObject.getType();
		if (type == Model2D.TEXT || type == Model2D.ARROW) {
			Text2D text = (Text2D) m_AttachedObject;
			String input = (String) JOptionPane.showInputDialog(this, null, ImagingLabels.L_AnnotationText, JOptionPane.INFORMATION_MESSAGE, null, null, text.getValue());
			if (input != null) {
				text.setValue(input);
				m_Controller.updateText(text);
			}
		}
	}

	/**
	 * Stores a moved annotation through the controller; false when the attached object is not
	 * an annotation, so the panel handles it.
	 */
	protected boolean handleMouseReleaseAttachedMovement() {
		return storeAnnotation(m_AttachedObject);
	}

	/**
	 * Stores a changed annotation through the controller; false when m is no annotation.
	 */
	private boolean storeAnnotation(Model2D m) {
		if (m instanceof Length2D) {
			m_Controller.updateLength((Length2D) m);
		} else if (m instanceof Angle2D) {
			m_Controller.updateAngle((Angle2D) m);
		} else if (m instanceof Text2D) {
			m_Controller.updateText((Text2D) m);
		} else if (m instanceof ROI2D) {
			ROI2D roi = (ROI2D) m;
			calculate2DHUStatistics(roi);
			m_Controller.updateROI(roi);
		} else if (m instanceof ROI3D) {
			m_Controller.update3DROI((ROI3D) m);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Lets the user pick a new colour for the attached object and stores it.
	 */
	protected void colorChangeAction(ActionController controller) {
		if (m_AttachedObject == null) return;
		Color c = JColorChooser.showDialog(this, null, m_AttachedObject.getColor());
		if (c == null) return;
		m_AttachedObject.setColor(c);
		storeAnnotation(m_AttachedObject);
		repaint();
	}

	/**
	 * Angle of p seen from the panel centre, for rotation drags.
	 */
	protected double getAngle(Point p) {
		return Math.atan2(p.y - getHeight() / 2, p.x - getWidth() / 2);
	}

	/**
	 * HU mean, deviation, minimum and maximum over a finished rectangle (type 7) or ellipse
	 * (type 8) ROI of the current slice.
	 */
	protected void calculate2DHUStatistics(ROI2D roi) {
		if (roi == null || m_Cube == null || !m_Cube.dataAvailable() || m_Dir == null) return;
		Vector3d uwv = m_Orientation.getWidthVec(m_Dir);
		Vector3d uhv = m_Orientation.getHeightVec(m_Dir);
		Vector3d udv = m_Orientation.getBaseVec(m_Dir);
		Vec3 uw = new Vec3(uwv.x, uwv.y, uwv.z);
		Vec3 uh = new Vec3(uhv.x, uhv.y, uhv.z);
		Vec3 ud = new Vec3(udv.x, udv.y, udv.z);
		// Same slice corner as the sampling in regenerate, in unmirrored data coordinates.
		Vec3 corner = new Vec3(m_Orientation.getCenter(m_Dir));
		corner = corner.add(uw.scale(m_Width * -0.5)).add(uh.scale(m_Height * -0.5));
		corner = corner.add(ud.scale(m_Depth * -0.5)).add(ud.scale(m_Slice));
		corner = corner.add(uw.scale(roi.getX())).add(uh.scale(roi.getY()));
		double w = roi.getWidth();
		double h = roi.getHeight();
		if (roi.getType() == Model2D.SQUARE_ROI) {
			double[] res = m_Cube.getRectangularHU(corner, uw, uh, w, h);
			double std = m_Cube.getRectangularHUStd(corner, uw, uh, w, h, res[0]);
			roi.setStatistics(res[0], std, (int) res[1], (int) res[2]);
		} else if (roi.getType() == Model2D.CIRCLE_ROI) {
			double[] res = m_Cube.getEllipticalHU(corner, uw, uh, w, h);
			double std = m_Cube.getEllipticalHUStd(corner, uw, uh, w, h, res[0]);
			roi.setStatistics(res[0], std, (int) res[1], (int) res[2]);
		}
	}

	/**
	 * HU mean, deviation, minimum and maximum over a cube (type 9) or sphere (type 10) ROI.
	 */
	protected void calculate3DHUStatistics(ROI3D roi) {
		if (roi == null || m_Cube == null || !m_Cube.dataAvailable()) return;
		double[] res = m_Cube.getCubicalHU(roi.getCornerPoint(), roi.getXVec(), roi.getYVec(), roi.getZVec(), roi.getXDim(), roi.getYDim(), roi.getZDim(), roi.getType() == Model2D.SPHERE_ROI);
		// getCubicalHU answers {mean, min, max, std}.
		roi.setStatistics(res[0], res[3], (int) res[1], (int) res[2]);
	}

	/**
	 * The implants, STL implants, nerves and (with annotations) the annotations of this slice
	 * that contain pnt (screen pixels from the image corner). A mirrored direction (wdir or hdir
	 * -1) is undone first; minY is the first data row shown.
	 */
	protected Vector<Model2D> gatherHitObjects(Point pnt, double scale, int minY, int wdir, int hdir, boolean annotations) {
		Point p = new Point(pnt);
		if (wdir < 0) p.x = (int) (m_Width * scale) - p.x;
		if (hdir < 0) p.y = (int) (m_Height * scale) - p.y;
		Vector<Model2D> all = new Vector<>();
		if (m_ShowImplants && m_I2d != null) all.addAll(m_I2d);
		if (m_ShowImplants && m_SI2d != null) all.addAll(m_SI2d);
		if (m_ShowNerves && m_N2d != null) all.addAll(m_N2d);
		if (annotations) {
			all.addAll(m_Lengths);
			all.addAll(m_Angles);
			all.addAll(m_Texts);
			all.addAll(m_2DROIs);
		}
		Vector<Model2D> targets = new Vector<>();
		for (Model2D m : all) {
			if (m.contains(p, scale, minY)) targets.add(m);
		}
		return targets;
	}

	/**
	 * Index of the target to activate: the currently attached object when it is hit again, or
	 * the one after it when changeTarget is set; else the first.
	 */
	protected int findTarget(Model2D current, Vector<Model2D> targets, boolean changeTarget) {
		int index = (current == null) ? -1 : targets.indexOf(current);
		if (index < 0) return 0;
		return changeTarget ? (index + 1) % targets.size() : index;
	}

	/**
	 * Draws the 3D overlays cut by an orthogonal slice. No overlay is handed to the slice
	 * panels (m_OverlaysToDraw stays 0), so there is nothing to draw.
	 */
	protected void paintOverlays(Graphics2D g2, int xPos, int yPos, AbstractUI container, CubeOrientation orient, double scale, double pixelSize, Object dir, int slice, int depth, int wdir, int hdir, boolean[] coordsChecked, boolean color) {
	}

	/**
	 * Draws the 3D overlays cut by a free section plane; see the orthogonal form.
	 */
	protected void paintOverlays(Graphics2D g2, int xPos, int yPos, AbstractUI container, double scale, double pixelSize, Vec3 unitWidth, Vec3 unitHeight, Vec3 normal, Vec3 corner, int width, int height, int depth, boolean[] coordsChecked, Object clip, boolean color) {
	}

	/**
	 * Segment-plane intersection of triangle (a,b,c) with the plane through corner with the
	 * given normal. Returns 1 and the segment end points in u1, u2 when the plane cuts the
	 * triangle, else 0.
	 */
	public static int Intersection(Point3f corner, Vector3f normal, Point3f a, Point3f b, Point3f c, Point3f u1, Point3f u2) {
		float da = distance(corner, normal, a);
		float db = distance(corner, normal, b);
		float dc = distance(corner, normal, c);
		Point3f[] pts = new Point3f[2];
		int cnt = 0;
		Point3f[] v = { a, b, c };
		float[] d = { da, db, dc };
		for (int i = 0; i < 3 && cnt < 2; i++) {
			int j = (i + 1) % 3;
			if ((d[i] <= 0 && d[j] > 0) || (d[i] > 0 && d[j] <= 0)) {
				float t = d[i] / (d[i] - d[j]);
				Point3f p = new Point3f();
				p.interpolate(v[i], v[j], t);
				pts[cnt++] = p;
			}
		}
		if (cnt < 2) return 0;
		u1.set(pts[0]);
		u2.set(pts[1]);
		return 1;
	}

	private static float distance(Point3f corner, Vector3f normal, Point3f p) {
		return normal.x * (p.x - corner.x) + normal.y * (p.y - corner.y) + normal.z * (p.z - corner.z);
	}

	// ------------------------------------------------------------------ painting

	/**
	 * Draws the lengths, angles, texts, 2D ROIs and the cuts of the 3D ROIs of this slice onto
	 * g2, whose origin is the image corner; w x h is the scaled image size.
	 */
	protected void paintAnnotations(Graphics2D g2, int w, int h, boolean print, boolean color, double scale) {
		if (m_ClearView || !m_ShowAnnotations) return;
		for (Length2D length2d : m_Lengths) length2d.drawOnImage(g2, m_WDir, m_HDir, print, scale, color, false);
		for (Angle2D angle2d : m_Angles) angle2d.drawOnImage(g2, m_WDir, m_HDir, print, scale, color, false);
		for (Text2D text2d : m_Texts) text2d.drawOnImage(g2, m_WDir, m_HDir, print, scale, color, false);
		for (ROI2D roi2d : m_2DROIs) {
			// Statistics are refreshed for finished regions only, so the values match the slice.
			if (roi2d.done()) calculate2DHUStatistics(roi2d);
			roi2d.drawOnImage(g2, m_WDir, m_HDir, print, scale, color, false);
		}
		for (ROI3D roi3d : m_3DROIs) {
			// the cut of the ROI with this slice is made by visibleOnSlice
			if (roi3d.visibleOnSlice(m_ModuleKey, m_Slice)) roi3d.drawOnImage(g2, m_WDir, m_HDir, print, scale, color, m_ModuleKey, m_Slice, 0);
		}
		for (Region2D region : m_Regions) region.drawOnImage(g2, m_WDir, m_HDir, print, color, scale);
	}

	/**
	 * Draws the rulers of the panel along the top and left edges of the scaled image, with
	 * scale / pixel size screen pixels per mm; the vertical one counts down from the image
	 * height in mm, as the panels' own rulers do.
	 */
	public void paintScale(Graphics2D g, double scale, boolean print, boolean color) {
		double mmUnit = (m_PixelSize_mm > 1e-6) ? scale / m_PixelSize_mm : 0.0;
		paintScaleX(g, 0, m_Xoffset, m_Yoffset, (int) (m_Width * scale + 0.5), scale, color, mmUnit, print);
		paintScaleY(g, (int) (m_Height * m_PixelSize_mm + 0.5), m_Xoffset, m_Yoffset, (int) (m_Height * scale + 0.5), scale, color, mmUnit, print);
	}

	/**
	 * Draws the nerves, implants and annotations over the image placed at (xPos, yPos), at the
	 * print scale when printing.
	 */
	@Override
	public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
		double scale = print ? m_PrintScale : m_ScaleFactor;
		if (m_ClearView || scale <= 0) return;
		int w = (int) (m_Width * scale + 0.5);
		int h = (int) (m_Height * scale + 0.5);
		if (w <= 0 || h <= 0) return;
		boolean nerves = m_ShowNerves && m_N2d != null && !m_N2d.isEmpty();
		boolean implants = m_ShowImplants && ((m_I2d != null && !m_I2d.isEmpty()) || (m_SI2d != null && !m_SI2d.isEmpty()));
		if (nerves || implants) {
			// Nerves and implants are drawn into a transparent image of the scaled slice size.
			m_PlanImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			if (nerves) {
				for (Spline2D nerve : m_N2d) nerve.drawOnImage(m_PlanImage, m_Drag, print, color, scale);
			}
			if (implants) {
				if (m_I2d != null) {
					for (Implant2D implant : m_I2d) implant.drawOnImage(m_PlanImage, print, color, scale, 0, 0, true);
				}
				if (m_SI2d != null) {
					for (STLImplant2D implant : m_SI2d) implant.drawOnImage(m_PlanImage, print, color, scale, 0, 0, true);
				}
			}
			g2.drawImage(m_PlanImage, xPos, yPos, null);
		}
		Graphics2D g = (Graphics2D) g2.create();
		g.translate(xPos, yPos);
		paintAnnotations(g, w, h, print, color, scale);
		g.dispose();
	}

	/**
	 * Orientation letters (anatomical directions) at the panel edges, drawn by the last panel of
	 * a grid only.
	 */
	@Override
	public void paintOrientationLabels(Graphics2D g2, int width, int height, int position, int xDim, int panelCnt) {
		if (m_ClearView || m_Dir == null || position != panelCnt - 1) return;
		String[] labels = m_Orientation.getLabels(m_Dir, m_WDir, m_HDir);
		Font f = g2.getFont();
		g2.setFont(f.deriveFont(Font.BOLD, m_OrientationLabelSize));
		int size = g2.getFont().getSize();
		int[][] pos = { { width / 2 - size / 2, size + 2 }, { width - size - 2, height / 2 + size / 2 }, { width / 2 - size / 2, height - 6 }, { 4, height / 2 + size / 2 } };
		for (int i = 0; i < 4; i++) {
			if (labels[i] == null) continue;
			g2.setColor(Color.BLACK);
			g2.drawString(labels[i], pos[i][0] + 1, pos[i][1] + 1);
			g2.setColor(Color.WHITE);
			g2.drawString(labels[i], pos[i][0], pos[i][1]);
		}
		g2.setFont(f);
	}

	@Override
	public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) {
		if (m_ClearView || !m_ShowRulers) return;
		paintScaleX(g, valuePos, xPos, yPos, length, mmUnit, color ? getColor() : Color.WHITE, print);
	}

	@Override
	public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) {
		if (m_ClearView || !m_ShowRulers) return;
		paintScaleY(g, valuePos, xPos, yPos, length, mmUnit, color ? getColor() : Color.WHITE, print);
	}

	/**
	 * A horizontal millimetre ruler of the given length from (xPos, yPos): a tick every mm,
	 * longer ticks every 5 and labelled ticks (in cm) every 10, counting up from valuePos.
	 */
	public static void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double mmUnit, Color color, boolean print) {
		if (mmUnit <= 0) return;
		g.setColor(color);
		g.drawLine(xPos, yPos, xPos + length, yPos);
		int cnt = valuePos;
		for (double x = 0; x < length + 1; x += mmUnit) {
			int v = (int) x + xPos;
			g.drawLine(v, yPos, v, yPos - 5);
			if (cnt % 5 == 0) g.drawLine(v, yPos, v, yPos - 7);
			if (cnt % 10 == 0) {
				g.drawLine(v, yPos, v, yPos - 10);
				if (cnt != 0) g.drawString("" + cnt / 10, v - 3, yPos - 13);
			}
			cnt++;
		}
	}

	/**
	 * A vertical millimetre ruler of the given length from (xPos, yPos), counting down from
	 * valuePos.
	 */
	public static void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double mmUnit, Color color, boolean print) {
		if (mmUnit <= 0) return;
		g.setColor(color);
		g.drawLine(xPos, yPos, xPos, yPos + length);
		int cnt = valuePos;
		for (double y = 0; y < length; y += mmUnit) {
			int v = (int) y + yPos;
			g.drawLine(xPos, v, xPos + 5, v);
			if (cnt % 5 == 0) g.drawLine(xPos, v, xPos + 7, v);
			if (cnt % 10 == 0) {
				g.drawLine(xPos, v, xPos + 10, v);
				if (cnt != 0) g.drawString("" + cnt / 10, xPos + 13, v + 5);
			}
			cnt--;
		}
	}

	/**
	 * Ticks every millimetre along a horizontal edge at y, running both ways from the centre
	 * x1 + half; every 5th tick is longer, every 10th longest. inverted turns the ticks upwards
	 * (bottom edge); labels writes the centimetre numbers.
	 */
	protected void paintStraightScaleXTicks(Graphics2D g, double screenPixelSize, float x1, float x2, float y, float half, boolean inverted, boolean labels) {
		if (screenPixelSize <= 0) return;
		double step = 1.0 / screenPixelSize; // screen pixels per mm
		float centre = x1 + half;
		float sign = inverted ? -1f : 1f;
		for (int dir = -1; dir <= 1; dir += 2) {
			int cnt = (dir < 0) ? 1 : 0;
			for (double x = centre + dir * cnt * step; x >= x1 && x <= x2; x += dir * step, cnt++) {
				float len = (cnt % 10 == 0) ? 10f : (cnt % 5 == 0 ? 7f : 4f);
				g.draw(new Line2D.Float((float) x, y, (float) x, y + sign * len));
				if (labels && cnt % 10 == 0 && cnt != 0) g.drawString("" + cnt / 10, (float) x - 3, y + sign * 22f);
			}
		}
	}

	/**
	 * Ticks every millimetre along a vertical edge at x, running both ways from y1 + half.
	 */
	protected void paintStraightScaleYTicks(Graphics2D g, double screenPixelSize, float x, float y1, float y2, float half, boolean inverted, boolean labels) {
		if (screenPixelSize <= 0) return;
		double step = 1.0 / screenPixelSize;
		float centre = y1 + half;
		float sign = inverted ? -1f : 1f;
		for (int dir = -1; dir <= 1; dir += 2) {
			int cnt = (dir < 0) ? 1 : 0;
			for (double y = centre + dir * cnt * step; y >= y1 && y <= y2; y += dir * step, cnt++) {
				float len = (cnt % 10 == 0) ? 10f : (cnt % 5 == 0 ? 7f : 4f);
				g.draw(new Line2D.Float(x, (float) y, x + sign * len, (float) y));
				if (labels && cnt % 10 == 0 && cnt != 0) g.drawString("" + cnt / 10, x + sign * 13f, (float) y + 5);
			}
		}
	}

	/**
	 * The line through (cx, cy) along dir, clipped to area; the end points lie on the area's
	 * border. A zero direction gives a point.
	 */
	protected Line2D.Double calculateLine(double cx, double cy, Vector2d dir, Rectangle2D.Double area) {
		double tMin = Double.NEGATIVE_INFINITY;
		double tMax = Double.POSITIVE_INFINITY;
		double[] p = { cx, cy };
		double[] d = { dir.x, dir.y };
		double[] lo = { area.getMinX(), area.getMinY() };
		double[] hi = { area.getMaxX(), area.getMaxY() };
		for (int i = 0; i < 2; i++) {
			if (Math.abs(d[i]) < 1e-12) continue;
			double t1 = (lo[i] - p[i]) / d[i];
			double t2 = (hi[i] - p[i]) / d[i];
			tMin = Math.max(tMin, Math.min(t1, t2));
			tMax = Math.min(tMax, Math.max(t1, t2));
		}
		if (Double.isInfinite(tMin) || Double.isInfinite(tMax) || tMin > tMax) return new Line2D.Double(cx, cy, cx, cy);
		return new Line2D.Double(cx + tMin * d[0], cy + tMin * d[1], cx + tMax * d[0], cy + tMax * d[1]);
	}

	/**
	 * Millimetre ticks along the cursor line through (cx, cy) in direction lineVec, drawn across
	 * it along tickVec inside area; every 5th tick is longer, every 10th longest. inverted puts
	 * the ticks on the other side; labels writes the centimetre numbers.
	 */
	protected void paintScaleTicks(Graphics2D g, double screenPixelSize, double cx, double cy, Vector2d lineVec, Vector2d tickVec, Rectangle2D.Double area, double scale, int xOffset, int yOffset, boolean inverted, boolean labels) {
		if (screenPixelSize <= 0) return;
		double ll = Math.hypot(lineVec.x, lineVec.y);
		double tl = Math.hypot(tickVec.x, tickVec.y);
		if (ll < 1e-12 || tl < 1e-12) return;
		double lx = lineVec.x / ll, ly = lineVec.y / ll;
		double tx = tickVec.x / tl, ty = tickVec.y / tl;
		if (inverted) {
			tx = -tx;
			ty = -ty;
		}
		double step = 1.0 / screenPixelSize;
		Stroke old = g.getStroke();
		g.setStroke(new BasicStroke(0.9f));
		for (int dir = -1; dir <= 1; dir += 2) {
			for (int cnt = (dir < 0) ? 1 : 0;; cnt++) {
				double x = cx + dir * cnt * step * lx;
				double y = cy + dir * cnt * step * ly;
				if (!area.contains(x, y)) break;
				double len = (cnt % 10 == 0) ? 10 : (cnt % 5 == 0 ? 7 : 4);
				g.draw(new Line2D.Double(x, y, x + tx * len, y + ty * len));
				if (labels && cnt % 10 == 0 && cnt != 0) g.drawString("" + cnt / 10, (float) (x + tx * 14), (float) (y + ty * 14));
			}
		}
		g.setStroke(old);
	}
}
