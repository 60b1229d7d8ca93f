/*
 * A Swing panel that shows one cross-section of a voxel cube, cut at a slice index along a set of
 * precomputed section frames, and lets the user measure, annotate and place or edit implants and
 * nerves on it. Slice, annotation, action-mode and model events from the controllers update the
 * section geometry, the annotation lists and the 2D projections of implants (m_I2d, m_SI2d) and
 * nerves (m_N2d). While m_GenerationState is off, most of these events only set a "needed" flag,
 * and the work is replayed later. setSlice picks the slice and calls handleSection, which builds
 * the rotated and unrotated frame vectors; getSliceAsBufferedImage resamples the cube along the
 * rotated frame into m_Image. paint draws a cached scaled copy of m_Image with rulers, then the
 * overlays, reference lines and labels on top. Mouse handlers branch on m_CurrentActionMode and
 * convert screen points to data pixels through m_Xoffset, m_Yoffset, m_ScaleFactor and m_MinZ.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import sellemex.tools.ImageTools;

/**
 * 
 * This class controls a single cross-sectional panel
 */
public class SectionalPlanPanel extends AbstractSlicePanel implements ModelChangeListener, ActionModeChangeListener, SliceChangeListener, AnnotationChangeListener, IScrollablePanel {

	/**
	 * The plan controller
	 */
	private PlanActionController m_Controller;
	/**
	 * The current region of interest
	 */
	protected ROI2D m_CurrentROI = null;
	/**
	 * The (rotated) height-vector describing the section
	 */
	protected Vec3 m_RotUnitHeight;
	/**
	 * The (rotated) width-vector describing the section
	 */
	protected Vec3 m_RotUnitWidth;
	/**
	 * The (rotated) corner-point describing the section
	 */
	protected Vec3 m_RotCorner;
	/**
	 * The (rotated) normal of the section
	 */
	protected Vec3 m_RotNormal;

	/**
	 * The height-vector describing the section
	 */
	protected Vec3 m_UnitHeight;

	/**
	 * The width-vector describing the section
	 */
	protected Vec3 m_UnitWidth;
	/**
	 * The corner-point describing the section
	 */
	protected Vec3 m_Corner;

	/**
	 * The current normal of the section
	 */
	protected Vec3 m_Normal;
	/**
	 * the minimum z-coordinate
	 */
	protected int m_MinZ;

	/**
	 * the maximum z-coordinate
	 */
	protected int m_MaxZ;

	/**
	 * The current displayed image
	 */
	protected BufferedImage m_LastImage;

	/**
	 * Requests the running slice generation to abort
	 */
	private volatile boolean regenAbortRequested = false;

	/**
	 * The current axial slice
	 */
	protected int m_AxialSlice;

	/**
	 * The number of visible axial slices
	 */
	protected int m_VisibleAxialCnt;

	/**
	 * The axial focus slice
	 */
	protected int m_FocusAxial;

	/**
	 * The distance between axial slices in pixels
	 */
	protected double m_AxialDistance;
	/**
	 * The distance between cross sections in mm
	 */
	protected double m_Distance_mm;

	/**
	 * The number of visible panels
	 */
	protected int m_VisiblePanoramaCnt;

	/**
	 * The Panorama focus slice
	 */
	protected int m_FocusPanorama;

	/**
	 * The distance between panoramic slices in pixels
	 */
	protected double m_PanoramaDistance;

	/**
	 * The rotated cross sections
	 */
	protected ArrayList<Vec3[]> m_RotSections;

	/**
	 * The cross sections of the curve
	 */
	protected ArrayList<Vec3[]> m_Sections;
	/**
	 * The peak position of the curve
	 */
	private int m_CrossSectionPeak = -1;

	/**
	 * Center point of mouse-wheel based zoom
	 */
	protected int m_WheelZoomCenterX = -1;

	/**
	 * Center point of mouse-wheel based zoom
	 */
	protected int m_WheelZoomCenterY = -1;
	/**
	 * Draw rulers in ordinal numbers rather than panoramic coordinates
	 */
	protected boolean m_OrdinalSectionLabels = false;

	/**
	 * Draw axial slice as lines instead of ticks
	 */
	protected boolean m_ShowAxial = true;
	/**
	 * Draw all axial slices
	 */
	protected boolean m_ShowAllAxial = true;

	/**
	 * Draw panoramic lines as lines instead of ticks
	 */
	protected boolean m_ShowPanoramic = true;
	/**
	 * Draw all panoramas
	 */
	protected boolean m_ShowAllPanoramic = true;
	/**
	 * Coloring moving directions for oral
	 */
	protected boolean m_OrientalColorChangeOn = true;

	/**
	 * The mirror mode
	 */
	private boolean m_Mirrored = false;

	/**
	 * The mirror mode variable, user triggered
	 */
	private boolean m_MirrorModeOn = false;
	/**
	 * The mirror mode variable, event triggered
	 */
	private boolean m_ArchMirrorModeOn = false;

	/**
	 * Schould full cross sectional range displayed
	 */
	protected boolean m_FullCrossec = false;
	/**
	 * The pen cursor
	 */
	protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));

	/**
	 * The ampty cursor
	 */
	protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16, 16));

	/**
	 * The shape to draw for a new implant
	 */
	private RectangularShape m_ImplantShape;
	/**
	 * Screen point where a mode 17 box drag started; handleMouseDrag measures the box from this
	 * anchor, so the anchor stays fixed while the opposite corner follows the mouse.
	 */
	private Point m_ImplantAnchor;
	/**
	 * The currently active translucent color for the implant rendering
	 */
	private Color m_ImplantColor;

	/**
	 * Optimaztion to recreate image
	 */
	private boolean m_OldDataInvalid = true;

	/**
	 * The label with the ordinal index of this section in the sequence of sections painted in the UI
	 */
	private int m_OrdinalLabel;

	/**
	 * The distance to the focus panoramic pane [mm]
	 */
	private double m_PanoramicLabel;
	/**
	 * The highlighted panoramic curve
	 */
	protected int m_HighlightedPanorama = -1;

	/**
	 * The highlighted axial curve
	 */
	protected int m_HighlightedAxial = -1;

	/**
	 * Fixed rotation step of 0.05π (about 0.157 rad) passed to axisRotateImplant for each
	 * right-drag event; only the sign of the horizontal movement is used, not its length.
	 */
	private double m_ImplantRotGradient = 0.10 * Math.PI / 2;

	/**
	 * Panel-sized ARGB image holding the scaled slice plus the rulers from paintScale; paint
	 * builds it lazily and flushScaleCopyCache drops it whenever the slice image or the ruler
	 * settings change.
	 */
	BufferedImage m_ScaleCopy;
	/**
	 * 12-bit grayscale counterpart of m_ScaleCopy, built on demand by getImage16 and dropped by
	 * the same flushScaleCopyCache call.
	 */
	BufferedImage m_GrayScaleCopy;

	/**
	 * Constructor
	 *
	 * @param cube
	 *            The cube holding the data
	 * @param orient
	 *            The cube orientation
	 * @param container
	 *            The container which holds the panel
	 * @param controller
	 *            The controller
	 * @param c
	 *            The color of panel's rand
	 * @param position
	 *            The position of this panel. A 0 denotes the center
	 * @param moduleKey
	 *            The key indicating the panel number
	 */
	public SectionalPlanPanel(VoxelCube cube, CubeOrientation orient, AbstractUI container, PlanActionController controller, Color c, int position, String moduleKey) {
		// The base class receives the controller, module key, container, grid position, cube and
		// orientation; position 0 is the centre panel, which several slice events treat specially.
		super(controller, moduleKey, container, position, cube, orient, false);
		m_Controller = controller;
		m_Color = c;
		m_MinZ = 0;
		// Until a slice event supplies a data range, the vertical extent covers the full z size of
		// the cube; events 17, 18 and 27 and generate later narrow it to the controller's data
		// range.
		m_MaxZ = m_Cube.getSizeZ();
		m_Height = m_MaxZ;
		setBackground(Color.BLACK);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleMouseEntering() {
		m_MouseOn = true;
		// Reports this panel's slice index to the controller as the highlighted section;
		// handleMouseExiting reports -1 to clear it.
		m_Controller.setHighlitedSection(m_Slice);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleMouseExiting() {
		m_MouseOn = false;
		m_Controller.setHighlitedSection(-1);
		// Repaint so the HU readout, which paintCursors draws only while m_MouseOn is set,
		// disappears.
		repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handlePopUp(MouseEvent me) {
		// The popup is suppressed in mode 15, where a right click ends nerve drawing in
		// handleMousePress, and also while an object is attached or tool popups are disallowed.
		if (m_CurrentActionMode != 15 && !m_Attached && m_AllowToolPop) {
			Point p = me.getPoint();
			// The event point is in panel coordinates, so it is converted to screen coordinates
			// before it is passed to the container's popup.
			SwingUtilities.convertPointToScreen(p, this);
			m_CubeContainer.showPopup(p, this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleMouseMove(UserActionAdapter e) {
		Point pnt = e.getPoint();
		// Screen to data pixel: subtract the image offset and divide by the scale, truncating; y
		// is shifted by m_MinZ so it becomes an absolute z row. Example: y offset 20, scale 2.5,
		// mouse y 270, m_MinZ 40 gives (250 / 2.5) + 40 = 140.
		int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
		int y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor) + m_MinZ;
		if (m_MouseOn) {
			// Only points inside the section's data range are sampled; anything outside shows
			// -1000.
			if (x >= 0 && x < m_Width && y >= m_MinZ && y < m_MaxZ) {
				// The unrotated corner plus x steps along the width gives the in-plane x and y,
				// the row index is used directly as z, and the controller then rotates the point
				// into cube space for the 3x3 HU sample.
				Vec3 v = new Vec3(m_Corner);
				v = v.add(m_UnitWidth.scale(x));
				Point3d rotatedPnt = m_Controller.rotatePoint(new Point3d(v.x, v.y, y));
				m_HU = m_Cube.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
			} else {
				m_HU = -1000;
			}
			repaint();
			// In mode 16 the implant outline follows the mouse, centred horizontally on the cursor
			// with its top edge at the cursor row.
			if (m_CurrentActionMode == 16) {
				pnt = e.getPoint();
				double w = m_ImplantShape.getWidth();
				double h = m_ImplantShape.getHeight();
				m_ImplantShape.setFrame(pnt.getX() - w / 2.0, pnt.getY(), w, h);
				repaint();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handleMousePress(UserActionAdapter e) {
		// inGear reports whether this press was consumed by a mode or object action; the caller
		// receives it as the return value.
		boolean inGear = false;
		m_LastMousePoint = e.getPoint();

		Point pnt = e.getPoint();
		// Unlike handleMouseMove, presses round to the nearest data pixel (+0.5) before m_MinZ is
		// added, so annotation points snap to the closer pixel.
		pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor + 0.5);
		pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;

		// Mode 1 only chooses the cursor here; the actual rotation (right button) or panning (left
		// button) happens in handleMouseDrag against m_LastMousePoint.
		if (m_CurrentActionMode == 1) {
			if (e.isRightDown()) {
				if (rotateCursor != null) {
					setCursor(rotateCursor);
				}
				m_LastMousePoint = e.getPoint();
			} else if (e.isLeftDown()) {
				if (handCursor != null) {
					setCursor(handCursor);
				}
			}
			inGear = true;
		} else if (m_CurrentActionMode == 3) {
			// A second or later press extends the current length; a right click or double click
			// stores it through the controller and ends measuring.
			if (m_MeasuringOn) {
				if (e.isRightDown() || e.getClickCount() > 1) {
					m_Controller.storeLength();
					m_MeasuringOn = false;
				} else {
					// The -1 x factor in mirror mode makes the annotation record the point in the
					// unmirrored frame; every annotation call below passes the same sign.
					m_CurrentLength.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
				}
			} else {
				// The first press creates a Length2D through the controller for this module and
				// slice, gives it the section's width, height and m_MinZ, and adds it to the
				// panel's own list so it paints at once.
				m_CurrentLength = m_Controller.newLength(m_ModuleKey, m_Slice, m_PolyLength);
				m_CurrentLength.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentLength.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
				m_Lengths.add(m_CurrentLength);
				m_MeasuringOn = true;
			}
			repaint();
			inGear = true;
		} else if (m_CurrentActionMode == 2) {
			// Angle points are only added here; handleMouseRelease stores the angle as soon as it
			// reports done().
			if (m_MeasuringOn) {
				m_CurrentAngle.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
			} else {
				m_CurrentAngle = m_Controller.newAngle(m_ModuleKey, m_Slice);
				m_CurrentAngle.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentAngle.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
				m_Angles.add(m_CurrentAngle);
				m_MeasuringOn = true;
			}
			repaint();
			inGear = true;
		} else if (m_CurrentActionMode == 4 || m_CurrentActionMode == 5) {
			// pnt.y is an absolute z row, so the upper bound is m_Height + m_MinZ.
			if (pnt.x >= 0 && pnt.x < m_Width && pnt.y >= 0 && pnt.y < m_Height + m_MinZ) {
				String vals[] = null;
				String inputs = new String();
				// With a null selection array the dialog shows a free text field, pre-filled with
				// the empty string.
				String input = (String) JOptionPane.showInputDialog(this, null, ImagingLabels.L_AnnotationText, JOptionPane.INFORMATION_MESSAGE, null, vals, inputs);
				// A cancelled dialog (null) or blank input creates no text annotation.
				if (input != null && !input.trim().equals("")) {
					// Mode 4 creates a type 5 text and mode 5 a type 6 text; storeText receives
					// true only for mode 4.
					m_CurrentText = m_Controller.newText(m_ModuleKey, m_Slice, m_CurrentActionMode == 4 ? 5 : 6);
					m_CurrentText.setValue(input);
					m_CurrentText.setDataDimensions(m_Width, m_Height, m_MinZ);
					m_CurrentText.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
					m_Controller.storeText(m_CurrentActionMode == 4);
				}
				repaint();
			}
			inGear = true;
		} else if (m_CurrentActionMode == 6 || m_CurrentActionMode == 7) {
			if (m_MeasuringOn) {
				m_CurrentROI.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
			} else {
				// Mode 6 creates a type 7 ROI and mode 7 a type 8 ROI; calculateHUStatistics later
				// uses these types to choose a rectangular or elliptical HU measurement.
				m_CurrentROI = m_Controller.new2DROI(m_ModuleKey, m_Slice, m_CurrentActionMode == 6 ? 7 : 8);
				m_CurrentROI.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentROI.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
				m_2DROIs.add(m_CurrentROI);
				m_MeasuringOn = true;
			}
			repaint();
			inGear = true;
		} else if (m_CurrentActionMode == 16) {
			// The clicked data pixel becomes a 3D point through convertTo3D, the same mapping used
			// for nerve points in mode 15.
			m_Controller.addImplant(convertTo3D(pnt));
			inGear = true;
		} else if (m_CurrentActionMode == 15) {
			// A right click or double click ends nerve drawing and sets m_DontPop; any other press
			// appends a nerve point.
			if (e.isRightDown() || e.getClickCount() > 1) {
				m_Controller.setNerveDrawing(false);
				m_DontPop = true;
			} else {
				m_Controller.addNervePoint(convertTo3D(pnt));
			}
			inGear = true;
		} else if (m_CurrentActionMode == 17) {
			// Start drawing the implant cross section
			pnt = e.getPoint();
			m_ImplantShape = new Rectangle2D.Double(pnt.x, pnt.y, pnt.x, pnt.y);
			// Copy of the press point; handleMouseDrag sizes the box relative to it.
			m_ImplantAnchor = new Point(pnt);
			inGear = true;
		} else { // None of the drawing or drag modes
			pnt = e.getPoint();
			// Here the point is only shifted by the offsets, not divided by the scale, because
			// contains and activateObject receive the scale factor and m_MinZ themselves.
			pnt.x -= m_Xoffset;
			pnt.y -= m_Yoffset;
			// A double click on the attached object detaches it, then a double right click flips
			// the implant and a double left click opens its edit dialog.
			if (m_AttachedObject != null && m_AttachedObject.contains(pnt, m_ScaleFactor, m_MinZ) && e.getClickCount() > 1) {
				m_AttachedObject.setAttached(false);
				repaint();
				if (e.isRightDown()) {
					System.out.println("Double right");
					m_Controller.flipImplant(); // Double right flips
				} else {
					openDialog();
				}
				inGear = true;
			}

			else if (e.isRightDown() && m_AttachedObject != null && m_AttachedObject.activated()) {
				if (m_AttachedObject.getType() == 1) {
					m_LastMousePoint = e.getPoint(); // Rotate implant by means of the mouse
					inGear = true;
				} else if (m_AttachedObject.getType() == 2) {
				} else {
					inGear = true;
					colorChangeAction(m_Controller);
				}
			} else { // Activate/Deactivate an object.
				// Shift is passed on as changeTarget, so findTarget can pick a different object
				// among overlapping hits.
				activateObject(pnt, e.isShiftDown());
				if (m_Attached) { // Now it is potentially to be deactives, so take the cross hair cursor
					setCursor(crossHairCursor);
					inGear = true;
				}
			}
			repaint();
		}
		// Callers use this flag to tell whether the press was handled by this panel.
		return inGear;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void openDialog() {
		// Dispatches on the model type: type 2 opens the nerve dialog, type 1 the implant dialog,
		// and types 5 and 6 open a text editor pre-filled with the current value.
		final int type = m_AttachedObject.getType();
		if (type == 2) {
			m_Controller.openNerveDialog();
		} else if (type == 1) {
			m_Controller.openImplantDialog();
		} else if (type == 6 || type == 5) {
			String vals[] = null;
			String inputs = ((Text2D) m_AttachedObject).getValue();
			String input = (String) JOptionPane.showInputDialog(this, null, ImagingLabels.L_AnnotationText, JOptionPane.INFORMATION_MESSAGE, null, vals, inputs);
			// Cancel (null) keeps the old text; unlike creation in handleMousePress, an empty
			// string is accepted and stored.
			if (input != null) {
				((Text2D) m_AttachedObject).setValue(input);
				m_Controller.updateText((Text2D) m_AttachedObject);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void activateObject(Point pnt, boolean changeTarget) {
		Model2D targetModel = null;
		// Hit testing uses the same mirror sign as drawing, so a mirrored object is hit where it
		// appears on screen.
		Vector<Model2D> targets = gatherHitObjects(pnt, m_ScaleFactor, m_MinZ, m_Mirrored ? -1 : 1, 1, true);
		if (targets.size() > 0) { // Try to activate something
			// findTarget picks which hit becomes active, given the currently attached object and
			// the changeTarget flag.
			int index = findTarget(m_AttachedObject, targets, changeTarget);
			// Only the chosen hit is kept as m_AttachedObject; every other hit is deactivated so
			// at most one of them stays active.
			for (int i = 0; i < targets.size(); i++) {
				Model2D m = targets.get(i);
				if (i == index) {
					m_AttachedObject = m;
					targetModel = m;
				} else {
					m.setActivated(false);
				}
			}
		}
		// An empty hit list, or no chosen index, means the click landed on empty space, so the
		// controller deactivates whatever was active and the cursor returns to default.
		if (targetModel == null) { // We hit an empty place
			m_Controller.deActivateObject();
			setCursor(DEFAULT_CURSOR);
		} else { // We want to activate some object
			// Types 1 and 2 are activated through the controller by id instead of locally; all
			// other models are activated directly, and 3D ROIs also trigger a repaint of their 3D
			// view.
			if (targetModel.getType() == 1 || targetModel.getType() == 2) {
				m_Controller.activateObject(targetModel.getId());
			} else {
				targetModel.setActivated(true);
				if (targetModel.isROI3D()) {
					m_Controller.repaintROI3D();
				}
			}
			m_Attached = true;
			setCursor(crossHairCursor);
		}
		// The container receives the chosen model, or null when nothing was hit.
		m_CubeContainer.setCurrentModel2D(targetModel);
		repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handleMouseDrag(UserActionAdapter e) {
		boolean inGear = false;
		if (m_CurrentActionMode == 1) {
			if (e.isRightDown()) {
				// Rotation uses the angle of the mouse around the panel centre; the loops and
				// checks below fold the difference into [-π, π] so crossing the ±π seam of atan2
				// gives a small turn. Example: a0 = 3.0, a1 = -3.0 gives da = -6.0, which becomes
				// 2π - 6 ≈ 0.283.
				double a0 = getAngle(m_LastMousePoint);
				double a1 = getAngle(e.getPoint());
				double da = a1 - a0;
				while (da > 2 * Math.PI) {
					da -= 2 * Math.PI;
				}
				while (da < -2 * Math.PI) {
					da += 2 * Math.PI;
				} // Now in a +/- 2 PI boundary

				if (da > Math.PI) {
					da = -2 * Math.PI + da;
				}
				if (da < -Math.PI) {
					da = 2 * Math.PI + da;
				} // Now in a +/- PI boundary

				// In mirror mode the width axis is reversed, so the rotation sign is flipped to
				// keep the on-screen direction.
				if (m_Mirrored) {
					da = -1.0 * da;
				}
				// cubeExplored marks the orientation as being explored; handleMouseRelease commits
				// it with cubeTurned only if that state was reached.
				m_Orientation.rotate(CubeOrientation.DIR_X, -da);
				m_Orientation.cubeExplored();
				// The last point is updated on every drag event, so each rotation and pan step is
				// incremental.
				m_LastMousePoint = e.getPoint();
				inGear = true;
			} else if (e.isLeftDown()) {
				// Left drag pans the section along its rotated width and height axes by the screen
				// delta, with the x delta negated in mirror mode.
				int dx = e.getPoint().x - m_LastMousePoint.x;
				int dy = e.getPoint().y - m_LastMousePoint.y;
				if (dx != 0 || dy != 0) {
					if (m_Mirrored) {
						dx = -1 * dx;
					}
					m_Orientation.translate(m_RotUnitWidth, m_RotUnitHeight, dx, dy);
					m_Orientation.cubeExplored();
				}
				inGear = true;
				m_LastMousePoint = e.getPoint();
			}
		} else { // None of the other modes
			Point pnt = e.getPoint();
			// Same rounding as in handleMousePress, so the dragged point matches where a press
			// would have placed it.
			pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor + 0.5);
			pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;
			if (m_CurrentActionMode == 3) {
				// Replacing the last point instead of adding one gives a rubber-band segment that
				// follows the mouse until release or the next press.
				m_CurrentLength.replaceLastPnt(pnt, m_Mirrored ? -1 : 1, 1);
				repaint();
				inGear = true;
			} else if (m_CurrentActionMode == 2) {
				m_CurrentAngle.replaceLastPnt(pnt, m_Mirrored ? -1 : 1, 1);
				repaint();
				inGear = true;
			} else if (m_CurrentActionMode == 6 || m_CurrentActionMode == 7) {
				m_CurrentROI.replaceLastPnt(pnt, m_Mirrored ? -1 : 1, 1);
				repaint();
				inGear = true;
			} else if (m_CurrentActionMode == 17) {
				pnt = e.getPoint();
				double prevX = m_ImplantAnchor.x;
				double prevY = m_ImplantAnchor.y;
				// The box grows from the press point toward the mouse, so dragging left or up
				// moves the corner instead of producing a negative size.
				double w = Math.abs(pnt.x - prevX);
				double h = Math.abs(pnt.y - prevY);
				// The box is capped at 15 mm wide and 30 mm high, converted to screen pixels.
				// Example: 0.25 mm pixels at scale 2 cap the width at 120 px and the height at 240
				// px.
				double maxX = 15.0 * m_ScaleFactor / m_PixelSize_mm;
				double maxY = 30.0 * m_ScaleFactor / m_PixelSize_mm;
				if (w > maxX) {
					w = maxX;
				}
				if (h > maxY) {
					h = maxY;
				}
				// Example: anchor (100, 100) and mouse (60, 130) give w = 40, h = 30 and a corner
				// at (60, 100).
				double cornerX = pnt.x < prevX ? prevX - w : prevX;
				double cornerY = pnt.y < prevY ? prevY - h : prevY;
				m_ImplantShape.setFrame(cornerX, cornerY, w, h);
				inGear = true;
				repaint();
			} else if (m_Attached) { // Move just some object
				final int type = m_AttachedObject.getType();
				// All annotation types are moved through the Length2D move call with the mirror
				// sign; implants and nerves use the plain model move further down.
				if (type == 3 || type == 4 || type == 6 || type == 5 || type == 7 || type == 8) {
					((Length2D) m_AttachedObject).move(pnt, m_Mirrored ? -1 : 1, 1);
					inGear = true;
				} else {
					// Shift-drag on a scalable implant resizes its crown instead of moving it; mx
					// and my are the screen position of the centre of the implant path's bounds.
					if (type == 1 && m_AttachedObject.canScale() && e.isShiftDown()) {
						Rectangle2D bounds = ((Implant2D) m_AttachedObject).getPath().getBounds();
						int mx = (int) ((bounds.getX() + .5 * bounds.getWidth()) * m_ScaleFactor) + m_Xoffset;
						int my = (int) ((bounds.getY() + .5 * bounds.getHeight() + m_MinZ) * m_ScaleFactor) + m_Yoffset;
						int cx = e.getPoint().x;
						int cy = e.getPoint().y;
						// The drag delta is converted to data pixels for scaleCrown.
						int dx = (int) ((1.0 * cx - m_LastMousePoint.x) / m_ScaleFactor);
						int dy = (int) ((1.0 * cy - m_LastMousePoint.y) / m_ScaleFactor);
						boolean crows = true;
						// Squared screen distances to the centre decide the direction: moving
						// closer than the last point sets crows to false, moving away leaves it
						// true. The next argument tells whether the mouse is above the centre.
						double currDist = (mx - cx) * (mx - cx) + (my - cy) * (my - cy);
						double lastDist = (mx - m_LastMousePoint.x) * (mx - m_LastMousePoint.x) + (my - m_LastMousePoint.y) * (my - m_LastMousePoint.y);
						if (currDist < lastDist) {
							crows = false;
						}
						m_Controller.scaleCrown(dx, dy, crows, cy < my, m_UnitWidth, m_UnitHeight, false);
						m_LastMousePoint = e.getPoint();
						inGear = true;
					} else {
						// Other attached objects move to the data point, which is already rounded
						// and offset by m_MinZ.
						m_AttachedObject.move(pnt);
						inGear = true;
					}
				}
				repaint();
			} else if (e.isRightDown() && m_CurrentActionMode != 1 && m_AttachedObject != null && m_AttachedObject.getType() == 1 && m_AttachedObject.activated()) {
				int dx = e.getPoint().x - m_LastMousePoint.x;
				m_Controller.axisRotateImplant(dx < 0 ? -m_ImplantRotGradient : m_ImplantRotGradient, true);
				m_LastMousePoint = e.getPoint();
				inGear = true;
			}
		}
		return inGear;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleMouseRelease(UserActionAdapter e) {
		if (m_CurrentActionMode == 1) {
			// The turn is committed only if the drag actually reached the explored state, so a
			// press without movement changes nothing.
			if (m_Orientation.inExploredState()) {
				m_Orientation.cubeTurned();
			}
			setCursor(DEFAULT_CURSOR);
		} else if (m_CurrentActionMode == 17) { // Implant cross section drawn, add the implant
			// The box centre x and top edge y go back to data pixels; topY is an absolute z row
			// and becomes the control point's z.
			int centerX = (int) ((m_ImplantShape.getCenterX() - m_Xoffset) / m_ScaleFactor + 0.5);
			int topY = (int) ((m_ImplantShape.getMinY() - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;

			Point3d ctrlPnt = new Point3d();
			Vec3 v = new Vec3(m_Corner);
			v = v.add(m_UnitWidth.scale(centerX));
			ctrlPnt.x = v.x;
			ctrlPnt.y = v.y;
			ctrlPnt.z = topY;

			// The box size in data pixels is the screen size divided by the scale.
			double w = m_ImplantShape.getWidth() / m_ScaleFactor;
			w = ((int) w + 0.005) * 100.0 / 100.0;
			double h = m_ImplantShape.getHeight() / m_ScaleFactor;
			h = ((int) h + 0.005) * 100.0 / 100.0;
			m_Controller.addImplant(ctrlPnt, w, h);
		} else if (m_Attached) { // Finish move
			// Only objects that were actually moved are written back to the controller; a press
			// without movement just detaches the object.
			if (m_AttachedObject.moved()) {
				final int type = m_AttachedObject.getType();
				if (type == 3) {
					m_Controller.updateLength((Length2D) m_AttachedObject);
					m_AttachedObject.setAttached(false);
				} else if (type == 4) {
					m_Controller.updateAngle((Angle2D) m_AttachedObject);
					m_AttachedObject.setAttached(false);
				} else if (type == 6 || type == 5) {
					m_Controller.updateText((Text2D) m_AttachedObject);
					m_AttachedObject.setAttached(false);
				} else if (type == 7 || type == 8) {
					if (m_AttachedObject.getMovement() != 2) {
						calculateHUStatistics((ROI2D) m_AttachedObject);
					}
					m_Controller.updateROI((ROI2D) m_AttachedObject);
				} else { // 3D model...
					// A movement of 0 is a whole-object translation: the corner is added and then
					// subtracted again, leaving only the displacement along the rotated width and
					// height axes. Example: translation (4, -2) gives 4·width - 2·height.
					if (m_AttachedObject.getMovement() == 0) {
						Point2f translation = m_AttachedObject.getTranslation();
						Point3d ctrlPnt = new Point3d();
						Vec3 v = new Vec3(m_RotCorner);
						v = v.add(m_RotUnitWidth.scale(translation.x));
						v = v.add(m_RotUnitHeight.scale(translation.y));
						v = v.sub(m_RotCorner);
						ctrlPnt.x = v.x;
						ctrlPnt.y = v.y;
						ctrlPnt.z = v.z;
						m_Controller.move(ctrlPnt);
					} else {
						// Any other movement drags a single control point: its 3D position is
						// built from the unrotated corner, its x along the width, and its plane
						// distance against the normal, with z taken from the point's Y. It is
						// rotated into cube space when the orientation holds a rotation.
						m_AttachedPoint = m_AttachedObject.getAttachedPoint();
						Point3d ctrlPnt = new Point3d();
						Vec3 v = new Vec3(m_Corner);
						v = v.add(m_UnitWidth.scale((int) m_AttachedPoint.m_X));
						v = v.add(m_Normal.scale((int) (-1.0 * m_AttachedPoint.getPlaneDistance())));
						ctrlPnt.x = v.x;
						ctrlPnt.y = v.y;
						ctrlPnt.z = m_AttachedPoint.m_Y;
						if (m_Orientation.rotationSet()) {
							ctrlPnt = m_Orientation.getRotationMatrix().rotatePoint(ctrlPnt);
						}
						m_Controller.move(ctrlPnt, m_AttachedPoint.getIndex(), m_AttachedObject.getMovement());
					}
				}
			} else {
				m_AttachedObject.setAttached(false);
				repaint();
			}
			// Both the move and the no-move paths end with the default cursor and nothing
			// attached.
			setCursor(DEFAULT_CURSOR);
			m_Attached = false;
		} else if (m_CurrentActionMode == 2) {
			if (m_CurrentAngle.done()) {
				m_Controller.storeAngle();
				m_MeasuringOn = false;
				repaint();
			}
		} else if (m_CurrentActionMode == 3) {
			// A plain length ends after its second point on release; poly lengths end only through
			// the right click or double click in handleMousePress.
			if (!m_PolyLength && m_CurrentLength.getCtrlCnt() == 2) {
				m_Controller.storeLength();
				m_MeasuringOn = false;
			}
		} else if (m_CurrentActionMode == 6 || m_CurrentActionMode == 7) {
			// Statistics are computed before storing so the stored ROI carries its values.
			if (m_CurrentROI.done()) {
				calculateHUStatistics(m_CurrentROI);
				m_Controller.storeROI(m_CurrentActionMode == 6);
				m_MeasuringOn = false;
			}
		}
	}

	/**
	 * Called when a slice changes has been triggered
	 *
	 * {@inheritDoc}
	 */

	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		// Branches on the raw event id; most branches act only while m_GenerationState is on and
		// otherwise set m_SliceGenerationNeeded, which event 38 later replays through generate.
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		// Event 38 runs generate only if earlier events were deferred.
		if (id == 38) {
			if (m_GenerationState) {
				if (m_SliceGenerationNeeded) {
					generate(event.getSource());
				}
			}
		} else if (id == 4) {
			// Event 4 acts only once the change has finished and reloads the whole section
			// geometry from the pan slice controller.
			if (!changeOn) {
				if (m_GenerationState) {
					SliceControllerPan sc = (SliceControllerPan) event.getSource();
					m_RotSections = sc.getRotatedSections(true);
					m_Sections = sc.getSections();
					m_CrossSectionPeak = sc.getCurrentPeakSection();
					m_PixelSize_mm = sc.getPixelSize();
					// The section width goes from mm to data pixels, rounded. Example: 40 mm at
					// 0.25 mm per pixel gives 160 columns.
					m_Width = (int) (sc.getSectionWidth() / m_PixelSize_mm + 0.5);
					m_Thickness = sc.getSectionThickness();
					m_Distance_mm = sc.getSectionDistance();
					// The section spacing is kept in mm and in pixels. Example: 1 mm at 0.25 mm
					// per pixel is 4 slices, which setSlice multiplies by this panel's position.
					m_Distance = m_Distance_mm / m_PixelSize_mm;
					setSlice(sc.getCurrentSection(), m_Distance);
					m_PanoramaDistance = sc.getPanoramicDistance() / m_PixelSize_mm;
					// Zoom is reset and the wheel centre cleared to -1, so setScale centres the
					// image instead of keeping a zoom anchor.
					m_ZoomFactor = 1.0;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					// Forces a fresh resample even where the previous buffer could otherwise be
					// reused.
					m_OldDataInvalid = true;
					regenerate(true, false);
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (id == 1) {
			if (m_GenerationState) {
				if (changeOn) {
					// While the slice is still being dragged, only the centre panel follows live;
					// the other panels update when the change ends in the branch below.
					if (m_Position == 0) { // Here comes slice drag update.
						SliceControllerPan sc = (SliceControllerPan) event.getSource();
						m_Thickness = sc.getSectionThickness();
						m_PixelSize_mm = sc.getPixelSize();
						m_Distance_mm = sc.getSectionDistance();
						m_Distance = m_Distance_mm / m_PixelSize_mm;
						setSlice(sc.getCurrentSection(), m_Distance);
						m_OldDataInvalid = true;
						regenerate(true, false);
					}
				} else {
					SliceControllerPan sc = (SliceControllerPan) event.getSource();
					m_PixelSize_mm = sc.getPixelSize();
					m_Distance_mm = sc.getSectionDistance();
					m_Distance = m_Distance_mm / m_PixelSize_mm;
					setSlice(sc.getCurrentSection(), m_Distance);
					setScale();
					m_OldDataInvalid = true;
					regenerate(true, false);
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 10) {
			// View option changes also update only the centre panel while ongoing, and every panel
			// once finished.
			if (m_Position == 0 || !changeOn) {
				if (m_GenerationState) {
					SliceControllerPan sc = (SliceControllerPan) event.getSource();
					m_Thickness = sc.getSectionThickness();
					setSliceViewOptions(event);
					m_ZoomFactor = 1.0;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					m_OldDataInvalid = true;
					regenerate(true, false);
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (id == 2 || id == 16) {
			if (m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event.getSource();
				// The axial position is stored relative to m_MinZ because it is painted in rows of
				// this image; only a repaint is needed since reference lines are drawn over the
				// cached image.
				m_AxialSlice = sc.getCurrentAxial() - m_MinZ;
				m_PixelSize_mm = sc.getPixelSize();
				m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;
				m_PanoramaDistance = sc.getPanoramicDistance() / m_PixelSize_mm;
				repaint();
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 0) {
			if (m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event.getSource();
				// The panoramic spacing is taken only when the change has finished.
				if (!changeOn) {
					m_PixelSize_mm = sc.getPixelSize();
					m_PanoramaDistance = sc.getPanoramicDistance() / m_PixelSize_mm;
					repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 19) {
			if (m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event.getSource();
				// Event 19 refreshes the rotated sections and spacing but keeps m_Sections and the
				// peak section from earlier events.
				m_RotSections = sc.getRotatedSections(true);
				m_Width = (int) (sc.getSectionWidth() / m_PixelSize_mm + 0.5);
				m_Thickness = sc.getSectionThickness();
				m_Distance_mm = sc.getSectionDistance();
				m_Distance = m_Distance_mm / m_PixelSize_mm;
				setSlice(sc.getCurrentSection(), m_Distance);
				m_ZoomFactor = 1.0;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				m_OldDataInvalid = true;
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 22) {
			if (m_GenerationState) {
				if (!m_MouseOn && m_Position != 0) { // Here is the end of a slice drag
					m_SliceGenerationNeeded = true;
				} else {
					// Event 22 rebuilds the panel for a new section set, clearing its lengths,
					// angles, texts, implants and nerves before resampling.
					m_Lengths = new Vector<Length2D>();
					m_Angles = new Vector<Angle2D>();
					m_Texts = new Vector<Text2D>();
					SliceControllerPan sc = (SliceControllerPan) event.getSource();
					m_RotSections = sc.getRotatedSections(true);
					m_Width = (int) (sc.getSectionWidth() / m_PixelSize_mm + 0.5);
					m_Thickness = sc.getSectionThickness();
					m_Distance_mm = sc.getSectionDistance();
					m_Distance = m_Distance_mm / m_PixelSize_mm;
					setSlice(sc.getCurrentSection(), m_Distance);
					m_ZoomFactor = 1.0;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					m_I2d = new Vector<Implant2D>();
					m_N2d = new Vector<Spline2D>();
					m_OldDataInvalid = true;
					regenerate(true, false);
				}
			}
		} else if (id == 17) {
			if (m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event.getSource();
				// Event 17 changes only the vertical data range; handleSection is rerun because
				// the frame corner is offset by m_MinZ.
				m_MinZ = sc.getDataRangeMin();
				m_MaxZ = sc.getDataRangeMax();
				m_Height = m_MaxZ - m_MinZ;
				m_PixelSize_mm = sc.getPixelSize();
				m_AxialSlice = sc.getCurrentAxial() - m_MinZ;
				m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;
				handleSection();
				m_ZoomFactor = 1.0;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				m_OldDataInvalid = true;
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 18 || id == 27) {
			if (m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event.getSource();
				m_MinZ = sc.getDataRangeMin();
				m_MaxZ = sc.getDataRangeMax();
				m_Height = m_MaxZ - m_MinZ;
				m_PixelSize_mm = sc.getPixelSize();
				m_AxialSlice = sc.getCurrentAxial() - m_MinZ;
				m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;
				m_RotSections = sc.getRotatedSections(true);
				m_Sections = sc.getSections();
				m_CrossSectionPeak = sc.getCurrentPeakSection();
				m_Width = (int) (sc.getSectionWidth() / m_PixelSize_mm + 0.5);
				m_Thickness = sc.getSectionThickness();
				m_Distance_mm = sc.getSectionDistance();
				m_Distance = m_Distance_mm / m_PixelSize_mm;
				setSlice(sc.getCurrentSection(), m_Distance);
				m_PanoramaDistance = sc.getPanoramicDistance() / m_PixelSize_mm;
				m_ZoomFactor = 1.0;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				m_OldDataInvalid = true;
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 20) {
			// Event 20 drops every image and cache and switches generation off, so paint draws
			// nothing until generation is enabled again.
			m_ResultBuffer = null;
			m_Image = null;
			flushScaleCopyCache();
			m_LastImage = null;
			m_PlanImage = null;
			m_OrigPlanImage = null;
			repaint();
			m_GenerationState = false;
		} else if (id == 21) {
			if (m_GenerationState) {
				// Event 21 regenerates with old data allowed, so unchanged samples are reused and
				// only sharpening and the lookup table are reapplied.
				regenerate(true, true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 28) {
			// Event 28 recomputes the scale first, since the resampled image does not depend on
			// it.
			setScale();
			if (m_GenerationState) {
				regenerate(true, true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 29) {
			SliceControllerPan sc = (SliceControllerPan) event.getSource();
			String moduleKey = event.getKey();
			// Event 29 carries a module key: this panel's own key updates its focus and visible
			// count, while "CA" and "CP" update the axial and panoramic counts used by the
			// reference lines.
			if (m_ModuleKey.equals(moduleKey)) { // Number of panels in this module has changed
				if (m_GenerationState) {
					SliceController.Grid g = sc.getPanelGrid(moduleKey);
					m_Focus = g.getFocus();
					m_VisibleCnt = g.getPanelCnt();
					setSlice(sc.getCurrentSection(), m_Distance);
					m_ZoomFactor = 1.0;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					regenerate(true, false);
				} else {
					m_SliceGenerationNeeded = true;
				}
			} else if (moduleKey.equals("CA")) { // Number of axial panels has changed
				SliceController.Grid g = sc.getPanelGrid(moduleKey);
				m_VisibleAxialCnt = g.getPanelCnt();
				m_FocusAxial = g.getFocus();
				if (m_GenerationState) {
					repaint();
				} else {
					m_SliceGenerationNeeded = true;
				}
			} else if (moduleKey.equals("CP")) { // Number of panoramic panels has changed
				SliceController.Grid g = sc.getPanelGrid(moduleKey);
				m_VisiblePanoramaCnt = g.getPanelCnt();
				m_FocusPanorama = g.getFocus();
				if (m_GenerationState) {
					repaint();
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (id == 13) {
			if (m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event.getSource();
				m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;
				repaint();
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 37) {
			if (m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event.getSource();
				boolean paint = false;
				// Highlight indices are taken only when more than one axial or panoramic panel is
				// visible; with a single panel the highlight does not change.
				if (m_VisibleAxialCnt > 1) {
					m_HighlightedAxial = sc.getHighlitedAxial();
					paint = true;
				}
				if (m_VisiblePanoramaCnt > 1) {
					m_HighlightedPanorama = sc.getHighlitedPanorama();
					repaint();
				}
				if (paint) {
					repaint();
				}
			}
		} else if (id == 42) {
			// Event 42 is handled only when the event is addressed to this panel; it resamples
			// with interpolation off while the change is ongoing and on once it ends.
			if (m_GenerationState && isEventForMe(event)) {
				debugPanel(" SLICE_SUB_CHANGE ");
				setSliceViewOptions(event);
				if (m_GenerationState) {
					if (changeOn) {
						regenerate(false, false);
					} else {
						regenerate(true, false);
					}
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void annotationChangePerformed(AnnotationChangeEvent event) {
		// Annotations are always loaded for this panel's module key and current slice, so the
		// lists shown follow setSlice.
		AnnotationController ac = (AnnotationController) event.getSource();
		String moduleKey = event.getModuleKey();
		int id = event.getID();
		// Event 9 reloads all four lists only when an earlier event was deferred with
		// m_AnnoGenerationNeeded; otherwise it just sets the flag.
		if (id == 9) {
			if (m_GenerationState && m_AnnoGenerationNeeded) {
				m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
				m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
				m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
				m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
				repaint();
			} else {
				m_AnnoGenerationNeeded = true;
			}
		} else if (moduleKey.equals(m_ModuleKey)) { // The annotation is ment for this panel
			// Events 8 and 5 reload all lists; 1 to 4 reload only angles, lengths, texts or ROIs
			// respectively.
			if (id == 8 || id == 5) { // New key frame, so update everything
				if (m_GenerationState) {
					m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
					m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
					m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
					m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 1) {
				if (m_GenerationState) {
					m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 2) {
				if (m_GenerationState) {
					m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 3) {
				if (m_GenerationState) {
					m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 4) {
				if (m_GenerationState) {
					m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 7) {
				// Events 7 and 6 also end an ongoing measurement before reloading angles or
				// lengths.
				m_MeasuringOn = false;
				if (m_GenerationState) {
					m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 6) {
				m_MeasuringOn = false;
				if (m_GenerationState) {
					m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			}
			if (m_GenerationState) {
				repaint();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		// The base class handles the event first; the branches below then adjust this panel's
		// mode, flags and cursor.
		super.actionModeChangePerformed(event);

		int id = event.getID();
		boolean on = event.on();

		// Event 32 is checked outside the chain below: it resets both the current and previous
		// mode to 0, clears the drawing shape and attached object, and deactivates all nerves and
		// implants.
		if (id == 32) {
			m_CurrentActionMode = 0;
			m_PreviousActionMode = m_CurrentActionMode;
			m_ImplantShape = null;
			m_AttachedObject = null;
			inactivateNerves();
			inactivateImplants();
		}

		if (id == 27) {
			if (on) {
				m_ImplantShape = null;
				m_AttachedObject = null;
				inactivateNerves();
				inactivateImplants();
			}
		} else if (id == 24 || id == 23) {
			if (on) {
				inactivateNerves();
				inactivateImplants();
			}
		} else if (id == 12) {
			m_ShowPanoramic = on;
		} else if (id == 36) {
			m_ShowAllPanoramic = on;
		} else if (id == 13) {
			m_ShowAxial = on;
		} else if (id == 33) {
			m_ShowAllAxial = on;
		} else if (id == 9) {
			// Ruler settings are baked into m_ScaleCopy by generateScaleCopy, so the cache is
			// flushed before changing them.
			flushScaleCopyCache();
			m_ShowRulers = on;
		} else if (id == 76) {
			flushScaleCopyCache();
			m_ShowRulersInMM = on;
		} else if (id == 17) {
			m_ShowNumbers = on;
		} else if (id == 16) {
			m_OrdinalSectionLabels = on;
		} else if (id == 18) {
			m_ShowNerves = on;
		} else if (id == 19) {
			m_ShowImplants = on;
		} else if (id == 52) {
			// Mirror changes rerun handleSection, which recomputes m_Mirrored and reverses the
			// width axis, and then force a full resample.
			m_MirrorModeOn = on;
			handleSection();
			if (m_GenerationState) {
				m_OldDataInvalid = true;
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 71) {
			m_ArchMirrorModeOn = on;
			handleSection();
			if (m_GenerationState) {
				m_OldDataInvalid = true;
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 20) {
			flushScaleCopyCache();
		} else if (id == 1) {
			if (on) {
				setCursor(penCursor);
				// Switching this on enters mode 15, where presses add nerve points.
				m_CurrentActionMode = 15;
			} else {
				setCursor(DEFAULT_CURSOR);
				m_CurrentActionMode = 0;
			}
		} else if (id == 3) {
			if (on) {
				// Mode 16 hides the mouse cursor and draws the implant outline from the controller
				// instead, sized for the current scale.
				m_CurrentActionMode = 16;
				setCursor(emptyCursor);
				m_ImplantShape = m_Controller.getImplantShape(false, m_ScaleFactor);
				m_ImplantColor = m_Controller.getImplantColor();
			} else {
				m_CurrentActionMode = 0;
				setCursor(Cursor.getDefaultCursor());
			}
		} else if (id == 4) {
			if (on) {
				// Mode 17 starts without a shape; handleMousePress creates it on the first press.
				m_CurrentActionMode = 17;
				m_ImplantShape = null;
				m_ImplantColor = m_Controller.getImplantColor();
				setCursor(penCursor);
			} else {
				m_CurrentActionMode = 0;
				m_ImplantShape = null;
				setCursor(Cursor.getDefaultCursor());
			}
		} else if (id == 6 || id == 7) {
			if (on) {
				// Events 6 and 7 suspend the current mode while on, and restore
				// m_PreviousActionMode when switched off.
				m_CurrentActionMode = 0;
			} else {
				setCursor(DEFAULT_CURSOR);
				m_CurrentActionMode = m_PreviousActionMode;
			}
		} else if (id == 31) {
			// Only a selected panel follows the generation toggle of event 31.
			if (m_Selected) {
				m_GenerationState = on;
			}
		} else if (id == 57) {
			m_FullCrossec = on;
		} else if (id == 58) {
			// Event 58 applies only to the centre panel: turning it on also enables generation,
			// and turning it off resets m_FullRangePosition.
			if (m_Position == 0) {
				if (on) {
					m_GenerationState = on;
				} else {
					m_FullRangePosition = 0;
				}
				m_FullRangePrint = on;
			}
		}

		repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();
		@SuppressWarnings("unused")
		boolean state = event.getState();

		// Event 16 replays a deferred model refresh: it reprojects implants, STL implants and
		// nerves for the current section, then reactivates the current implant or, failing that,
		// the current nerve.
		if (id == 16) {
			if (m_GenerationState) {
				if (m_ModelGenerationNeeded) {
					PlanController plan = (PlanController) event.getSource();
					// Projections use the unrotated section entry, the vertical range, the width
					// and the mirror state, so m_Sections must be loaded and m_Slice valid.
					m_I2d = plan.getCrossSecImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored);
					m_SI2d = plan.getCrossSecSTLImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored);
					m_N2d = plan.getCrossSecNerveProjection(m_Slice, m_Corner, m_UnitWidth, m_Width, m_Distance);
					if (plan.getCurrentImplant() != null) {
						updateImplantState(plan);
					} else if (plan.getCurrentNerve() != null) {
						int nerveId = plan.getCurrentId();
						for (int i = 0; i < m_N2d.size(); i++) {
							Spline2D nerve = m_N2d.get(i);
							if (nerve.getId() == nerveId) {
								m_AttachedObject = nerve;
								m_AttachedObject.setActivated(true);
							} else {
								nerve.setActivated(false);
							}
						}
					}
					repaint();
					m_ModelGenerationNeeded = false;
				}
			}
		} else if (id == 6) {
			if (m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				m_N2d = plan.getCrossSecNerveProjection(m_Slice, m_Corner, m_UnitWidth, m_Width, m_Distance);
				repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
		} else if (id == 7) {
			if (m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				int nerveId = plan.getCurrentId();
				for (int i = 0; i < m_N2d.size(); i++) {
					Spline2D nerve = m_N2d.get(i);
					if (nerve.getId() == nerveId) {
						m_AttachedObject = nerve;
						if (!m_AttachedObject.ctrlPntsSet()) {
							m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_Corner, m_UnitWidth, m_Width, m_Distance));
						}
						m_AttachedObject.setActivated(true);
					} else {
						nerve.setActivated(false);
					}
				}
				inactivateImplants();
				repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
		} else if (id == 1) {
			if (m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				// Event 1 reprojects only the plain implants before reactivating.
				m_I2d = plan.getCrossSecImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored);
				updateImplantState(plan);
				repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
		} else if (id == 2) {
			if (m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				updateImplantState(plan);
				inactivateNerves();
				repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
		} else if (id == 10) {
			if (m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				m_SI2d = plan.getCrossSecSTLImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored);
				updateImplantState(plan);
				repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
		} else if (id == 4) {
			if (m_GenerationState) {
				inactivateNerves();
				inactivateImplants();
				repaint();
			}
		} else if (id == 8) {
			if (m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				m_I2d = plan.getCrossSecImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored);
				m_N2d = plan.getCrossSecNerveProjection(m_Slice, m_Corner, m_UnitWidth, m_Width, m_Distance);
				m_SI2d = plan.getCrossSecSTLImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored);
			} else {
				m_ModelGenerationNeeded = true;
			}
		} else if (id == 9) {
			// Event 9 is filtered by module key, so only panels of the named module reproject.
			if (((ModelChangeEvent3D) event).getModuleKey().equals(m_ModuleKey)) {
				if (m_GenerationState) {
					PlanController plan = (PlanController) event.getSource();
					m_I2d = plan.getCrossSecImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored);
					m_N2d = plan.getCrossSecNerveProjection(m_Slice, m_Corner, m_UnitWidth, m_Width, m_Distance);
					m_SI2d = plan.getCrossSecSTLImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored);
					repaint();
				} else {
					m_ModelGenerationNeeded = true;
				}
			}
		}
	}

	/**
	 * Seeks the active implant and deactivates all other implants
	 * 
	 * @param plan
	 *            The plan controller holding the active implant
	 */

	private void updateImplantState(PlanController plan) {
		// Scans both implant lists; the object with the controller's current id becomes active,
		// and if both lists contain it the STL entry found last wins.
		int impId = plan.getCurrentId();
		// Cleared first, so the container receives null when no projection matches the current id.
		m_AttachedObject = null;
		if (m_I2d != null) {
			for (int i = 0; i < m_I2d.size(); i++) {
				Implant2D imp = m_I2d.get(i);
				if (imp.getId() == impId) {
					m_AttachedObject = imp;
					// Control points are projected only once per object, on its first activation.
					if (!m_AttachedObject.ctrlPntsSet()) {
						m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_Corner, m_UnitWidth, m_Width, m_Distance));
					}
					m_AttachedObject.setActivated(true);
				} else {
					imp.setActivated(false);
				}
			}
		}
		if (m_SI2d != null) {
			for (int i = 0; i < m_SI2d.size(); i++) {
				Implant2D imp = m_SI2d.get(i);
				if (imp.getId() == impId) {
					m_AttachedObject = imp;
					if (!m_AttachedObject.ctrlPntsSet()) {
						m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_Corner, m_UnitWidth, m_Width, m_Distance));
					}
					m_AttachedObject.setActivated(true);
				} else {
					imp.setActivated(false);
				}
			}
		}
		m_CubeContainer.setCurrentModel2D(m_AttachedObject);
	}

	/**
	 * Deactivates all implants
	 */
	private void inactivateImplants() {
		// Both lists may be null before the first projection, so each is checked.
		if (m_I2d != null) {
			for (int i = 0; i < m_I2d.size(); i++) {
				m_I2d.get(i).setActivated(false);
			}
		}
		if (m_SI2d != null) {
			for (int i = 0; i < m_SI2d.size(); i++) {
				m_SI2d.get(i).setActivated(false);
			}
		}
	}

	/**
	 * Deactivates all nerves
	 */
	private void inactivateNerves() {
		if (m_N2d != null) {
			for (int i = 0; i < m_N2d.size(); i++) {
				m_N2d.get(i).setActivated(false);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLayerAdjMode() {
		// Removes every wheel listener first so only one wheel behaviour is active; the layer
		// listener is created once and reused on later calls.
		for (MouseWheelListener lsn : getMouseWheelListeners())
			removeMouseWheelListener(lsn);

		if (m_LayerMouseWheelListener == null) {
			m_LayerMouseWheelListener = new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent mwe) {
					if (mwe.getWheelRotation() > 0) { // Previous slice
						double slice;
						// In full cross-section mode the wheel steps by the section spacing in
						// pixels, otherwise by one slice; steps that would leave [0,
						// getSliceCount()) are ignored.
						if (m_FullCrossec) {
							slice = m_FocusSlice - m_Distance;
						} else {
							slice = m_FocusSlice - 1;
						}
						if (slice >= 0) {
							m_Controller.setSectionalSlice(slice, false);
						}
					} else { // Next slice
						double slice;
						if (m_FullCrossec) {
							slice = m_FocusSlice + m_Distance;
						} else {
							slice = m_FocusSlice + 1;
						}
						if (slice < getSliceCount()) {
							m_Controller.setSectionalSlice(slice, false);
						}
					}
				}
			};
		}
		m_MouseWheelListener = m_LayerMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setZoomMode() {
		// Same replacement rule as setLayerAdjMode, so switching modes never stacks listeners.
		for (MouseWheelListener lsn : getMouseWheelListeners())
			removeMouseWheelListener(lsn);

		if (m_ZoomMouseWheelListener == null) {
			m_ZoomMouseWheelListener = new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent mwe) {
					Point pnt = mwe.getPoint();
					// The zoom centre is stored in data pixels and clamped to the image, so
					// setScale can keep that point still while zooming.
					m_WheelZoomCenterX = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
					m_WheelZoomCenterY = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
					if (m_WheelZoomCenterX < 0) {
						m_WheelZoomCenterX = 0;
					}
					if (m_WheelZoomCenterY < 0) {
						m_WheelZoomCenterY = 0;
					}
					if (m_WheelZoomCenterX > m_Width - 1) {
						m_WheelZoomCenterX = m_Width - 1;
					}
					if (m_WheelZoomCenterY > m_Height - 1) {
						m_WheelZoomCenterY = m_Height - 1;
					}
					double zoom;
					// Each wheel notch multiplies the zoom by 0.95 or divides by it; steps that
					// would leave the open range (0.4, 4.0) are dropped. Example: starting at 1.0,
					// about 18 zoom-in notches reach 3.0.
					if (mwe.getWheelRotation() > 0) {
						zoom = m_ZoomFactor * .95;
					} else {
						zoom = m_ZoomFactor / .95;
					}
					if (zoom < 4.0 && zoom > 0.4) {
						m_ZoomFactor = zoom;
						// With Ctrl held, every sibling SectionalPlanPanel in the same parent
						// receives the same zoom and centre and regenerates.
						if (mwe.isControlDown()) { // In case of control press, zoom all panels
							Container parent = getParent();
							int i = parent.getComponentCount();
							for (int j = 0; j < i; j++) {
								Component c = parent.getComponent(j);
								if (c instanceof SectionalPlanPanel) {
									SectionalPlanPanel spp = (SectionalPlanPanel) c;
									spp.m_ZoomFactor = m_ZoomFactor;
									spp.m_WheelZoomCenterX = m_WheelZoomCenterX;
									spp.m_WheelZoomCenterY = m_WheelZoomCenterY;
									spp.setScale();
									spp.regenerate(true, true);
								}
							}
						} else {
							setScale();
							regenerate(true, true);
						}
					}
				}
			};
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getModuleKey() {
		return m_ModuleKey;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSelected(boolean selected, boolean generationState) {
		// Selection and generation state are set together; event 31 in actionModeChangePerformed
		// later toggles generation only for selected panels.
		m_Selected = selected;
		m_GenerationState = generationState;
	}

	/**
	 * Generates the planar panels after some structural changes in the module
	 * 
	 * @param source
	 *            The slice controller holding this vector
	 */
	@SuppressWarnings("unchecked")
	protected void generate(Object source) {
		// Full initialisation from the pan slice controller; pixel size is read before any
		// mm-to-pixel conversion, and the sections before setSlice, which reads their count and
		// lets handleSection read their vectors.
		SliceControllerPan sc = (SliceControllerPan) source;
		m_MinZ = sc.getDataRangeMin();
		m_MaxZ = sc.getDataRangeMax();
		m_Height = m_MaxZ - m_MinZ;
		m_PixelSize_mm = sc.getPixelSize();
		m_AxialSlice = sc.getCurrentAxial() - m_MinZ;
		m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;
		m_RotSections = sc.getRotatedSections(true);
		m_Sections = sc.getSections();
		m_CrossSectionPeak = sc.getCurrentPeakSection();
		m_Width = (int) (sc.getSectionWidth() / m_PixelSize_mm + 0.5);
		m_Thickness = sc.getSectionThickness();
		m_Distance_mm = sc.getSectionDistance();
		m_Distance = m_Distance_mm / m_PixelSize_mm;
		m_PanoramaDistance = sc.getPanoramicDistance() / m_PixelSize_mm;
		SliceController.Grid g = sc.getPanelGrid(m_ModuleKey);
		// The grid focus is the ordinal index setSlice uses for m_OrdinalLabel.
		m_Focus = g.getFocus(); // Used for ordinal numbers
		m_VisibleCnt = g.getPanelCnt();
		setSlice(sc.getCurrentSection(), m_Distance);
		m_ZoomFactor = 1.0;
		m_WheelZoomCenterX = -1;
		m_WheelZoomCenterY = -1;
		// The scale must follow the width and height set above, because it divides by both.
		setScale();
		SliceViewOptions opts = sc.getSliceImageOptions(m_Position, m_ModuleKey);
		setSliceViewOptions(opts);
		regenerate(true, false);
		// Clears the deferral flag so a later event 38 does not generate again.
		m_SliceGenerationNeeded = false;
	}

	/**
	 * Sets the scale according to the panorama slice or the axial slices.
	 * 
	 * 
	 * @return Returns true if the scale factor change
	 */
	public boolean setScale() {
		double oldscale = m_ScaleFactor;
		boolean scaleChanged = false;
		Dimension size = getSize();

		// The fit scale is the smaller of the width and height scales, so the whole section fits
		// inside the border, times the zoom. Example: a 600×400 panel with a 10-pixel border and a
		// 160×200 section gives 3.625 and 1.9, so 1.9 is used.
		double wscale = (size.width * m_ZoomFactor - 2 * BORDER) / m_Width;
		double hscale = (size.height * m_ZoomFactor - 2 * BORDER) / m_Height;

		if (wscale >= hscale) {
			if (m_ScaleFactor != hscale) {
				m_ScaleFactor = hscale;
				scaleChanged = true;
			}
		} else {
			if (m_ScaleFactor != wscale) {
				m_ScaleFactor = wscale;
				scaleChanged = true;
			}
		}
		// After a wheel zoom the offset moves by how far the zoom centre shifted, so the point
		// under the mouse stays about where it was.
		if (m_WheelZoomCenterX >= 0) { // Move the panel according to mouse center point
			double ox = m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX * oldscale;
			double oy = m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY * oldscale;
			int spacex = size.width - 2 * BORDER;
			int spacey = size.height - 2 * BORDER;
			int sizex = (int) (m_Width * m_ScaleFactor);
			int sizey = (int) (m_Height * m_ScaleFactor);

			// An image smaller than the free space is centred; a larger one keeps a non-positive
			// offset, and a gap left at the right or bottom edge is closed by shifting back.
			if (sizex < spacex) {
				m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
			} else {
				m_Xoffset = (int) (m_Xoffset - ox);
				if (m_Xoffset < 0) {
					if (sizex + m_Xoffset < spacex) {
						m_Xoffset = m_Xoffset + (spacex - (sizex + m_Xoffset));
					}
				} else {
					m_Xoffset = 0;
				}
			}
			if (sizey < spacey) {
				m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
			} else {
				m_Yoffset = (int) (m_Yoffset - oy);
				if (m_Yoffset < 0) {
					if (sizey + m_Yoffset < spacey) {
						m_Yoffset = m_Yoffset + (spacey - (sizey + m_Yoffset));
					}
				} else {
					m_Yoffset = 0;
				}
			}
		} else {
			// Without a wheel centre the image is simply centred in the panel.
			m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
			m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
		}
		// In mode 16 the outline follows the mouse at screen scale, so it is rebuilt when the
		// scale changes.
		if (scaleChanged && m_CurrentActionMode == 16) {
			m_ImplantShape = m_Controller.getImplantShape(false, m_ScaleFactor);
		}
		return scaleChanged;
	}

	/**
	 * Computes the section vectors for the current slice
	 */
	public void handleSection() {
		if (m_RotSections != null) {
			// In arch mirror mode, slices at or after the peak section use the opposite of the
			// user mirror setting, so the two sides of the peak are mirrored differently.
			if (m_ArchMirrorModeOn && m_Slice >= m_CrossSectionPeak) {
				m_Mirrored = !m_MirrorModeOn;
			} else {
				m_Mirrored = m_MirrorModeOn;
			}
			// Rotated vectors
			Vec3 pntVec[] = m_RotSections.get(m_Slice);
			m_RotCorner = pntVec[0];
			m_RotUnitWidth = pntVec[1];
			// Mirroring reverses the width direction, which flips the image and all width-based
			// conversions.
			if (m_Mirrored) {
				m_RotUnitWidth = m_RotCorner.sub(m_RotUnitWidth);
			} else {
				m_RotUnitWidth = m_RotUnitWidth.sub(m_RotCorner);
			}
			m_RotUnitWidth = m_RotUnitWidth.scale(1.0 / m_RotUnitWidth.len());

			m_RotUnitHeight = pntVec[2];
			m_RotUnitHeight = m_RotUnitHeight.sub(m_RotCorner);
			m_RotUnitHeight = m_RotUnitHeight.scale(1.0 / m_RotUnitHeight.len());

			// The corner moves half the width back and m_MinZ rows along the height, so column 0
			// and row 0 of the image map to the corner.
			m_RotCorner = m_RotCorner.add(m_RotUnitWidth.scale(-.5 * m_Width));
			m_RotCorner = m_RotCorner.add(m_RotUnitHeight.scale(m_MinZ));

			// The normal is the cross product width × height, normalised; it is later passed to
			// paintOverlays.
			double nx = m_RotUnitWidth.y * m_RotUnitHeight.z - m_RotUnitWidth.z * m_RotUnitHeight.y;
			double ny = m_RotUnitWidth.z * m_RotUnitHeight.x - m_RotUnitWidth.x * m_RotUnitHeight.z;
			double nz = m_RotUnitWidth.x * m_RotUnitHeight.y - m_RotUnitWidth.y * m_RotUnitHeight.x;
			m_RotNormal = new Vec3(nx, ny, nz);
			m_RotNormal = m_RotNormal.scale(1.0 / m_RotNormal.len());

			// Original vectors
			pntVec = m_Sections.get(m_Slice);
			m_Corner = pntVec[0];
			m_UnitWidth = pntVec[1];
			if (m_Mirrored) {
				m_UnitWidth = m_Corner.sub(m_UnitWidth);
			} else {
				m_UnitWidth = m_UnitWidth.sub(m_Corner);
			}
			m_UnitWidth = m_UnitWidth.scale(1.0 / m_UnitWidth.len());

			m_UnitHeight = pntVec[2];
			m_UnitHeight = m_UnitHeight.sub(m_Corner);
			m_UnitHeight = m_UnitHeight.scale(1.0 / m_UnitHeight.len());

			m_Corner = m_Corner.add(m_UnitWidth.scale(-.5 * m_Width));
			m_Corner = m_Corner.add(m_UnitHeight.scale(m_MinZ));

			nx = m_UnitWidth.y * m_UnitHeight.z - m_UnitWidth.z * m_UnitHeight.y;
			ny = m_UnitWidth.z * m_UnitHeight.x - m_UnitWidth.x * m_UnitHeight.z;
			nz = m_UnitWidth.x * m_UnitHeight.y - m_UnitWidth.y * m_UnitHeight.x;
			m_Normal = new Vec3(nx, ny, nz);
			m_Normal = m_Normal.scale(1.0 / m_Normal.len());
		}
	}

	/**
	 * @return The color of the border
	 */

	@Override
	public Color getColor() {
		return m_Color;
	}

	/**
	 * @return The position of this panel within the module
	 */

	@Override
	public int getPosition() {
		return m_Position;
	}

	/**
	 * @return The angle, when the centre of the window is the origin point.
	 */

	@Override
	protected double getAngle(Point p) {
		int w = getWidth();
		int h = getHeight();
		// Angle of p around the panel centre, in (-π, π]; integer halves put the centre on a whole
		// pixel.
		return Math.atan2(p.y - h / 2, p.x - w / 2);
	}

	/**
	 * Sets the slice number for this panel
	 * 
	 * @param s
	 *            The focus panorama slice number
	 * @param distance
	 *            The distance between the views
	 */
	public void setSlice(double s, double distance) {
		m_FocusSlice = s;
		// The panel's slice is the focus slice plus its grid position times the spacing; outside
		// [0, max] it steps back by whole spacings to the nearest in-range slice of the same grid.
		double dslice = s + m_Position * distance;
		double rem = s % distance;
		int d = 0;
		int max = m_RotSections.size() - 1;
		if (dslice < 0) {
			m_OrdinalLabel = m_Focus - (int) (s / distance);
			m_FullRangePosition = (int) (Math.rint((s - rem) / m_Distance)) - (int) (s / distance) + 1;
			if (s == 0) {
				dslice = 0;
			} else {
				// Example below zero: s = 5, distance 4, position -2 gives dslice -3, d =
				// floor(0.75) + 1 = 1, so dslice becomes 1 and the ordinal label m_Focus - 1.
				d = (int) ((Math.floor(-1.0 * dslice / distance)) + 1);
				dslice = dslice + d * distance;
			}
		} else if (dslice > max) {
			m_OrdinalLabel = m_Focus + (int) ((max - s) / distance);
			m_FullRangePosition = (int) (Math.rint((s - rem) / m_Distance)) + (int) ((max - s) / distance) + 1;
			if (s == max) {
				dslice = max;
			} else {
				// Example above max: max 99, s = 97, distance 4, position 2 gives dslice 105, d =
				// ceil(6 / 4) = 2, so dslice becomes 97.
				d = (int) (Math.ceil((dslice - max) / distance));
				dslice = dslice - d * distance;
			}
		} else {
			m_OrdinalLabel = m_Focus + m_Position;
			m_FullRangePosition = (int) (Math.rint((s - rem) / m_Distance)) + m_Position + 1;
		}
		// The panoramic label is the position along the curve in mm, before rounding to a slice
		// index.
		m_PanoramicLabel = dslice * m_PixelSize_mm;
		m_Slice = (int) (dslice + 0.5);
		// Rebuilds the frame vectors for the new slice and mirror state.
		handleSection();
	}

	/**
	 * @return The number of cross sections
	 */
	public int getSliceCount() {
		return m_RotSections.size();
	}

	boolean m_coords_checked[] = null;

	/**
	 * Create the image copy that is used during quick paints
	 */
	@Override
	protected void generateScaleCopy() {
		// The scaled size of the slice image; it is drawn at the current offsets with bilinear
		// filtering, and rulers are painted on top.
		int imagew = m_Image.getWidth();
		int imageh = m_Image.getHeight();
		int imagews = (int) (imagew * m_ScaleFactor);
		int imagehs = (int) (imageh * m_ScaleFactor);
		m_ScaleCopy = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D sg2 = m_ScaleCopy.createGraphics();
		sg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		sg2.drawImage(m_Image, m_Xoffset, m_Yoffset, imagews, imagehs, null);
		paintScale(sg2, m_ScaleFactor, BORDER, false, true);
		sg2.dispose();
	}

	// Painting
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// The slice is drawn only when generation is on, an image exists and the cube has data;
		// otherwise only the base painting appears.
		super.paint(g2);
		if (m_GenerationState && m_Image != null && m_Cube.dataAvailable()) {

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			if (m_ScaleCopy != null) {
				// The cached copy is reused between repaints; m_Quickshot shows it inverted.
				g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy, 0, 0, null);
			} else {
				generateScaleCopy();
				g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy, 0, 0, null);
			}

			// Overlays and cursors are painted on every repaint instead of being cached, so moving
			// annotations does not rebuild m_ScaleCopy.
			paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
			paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);

			if (m_ShowNumbers) {
				CubeOrientation.paintScaleText(g2, m_ScaleFactor, 10, 17);
			}

			paintOrientationLabels(g2, getWidth(), (int) (0.5 * getHeight()), 1, 1, 1);

			// && binds tighter than ||: the outline is drawn in mode 16 while the mouse is over
			// the panel, or in mode 17 once a box exists.
			if (m_CurrentActionMode == 16 && m_MouseOn || m_CurrentActionMode == 17 && m_ImplantShape != null) {
				g2.setColor(m_ImplantColor);
				g2.draw(m_ImplantShape);

				if (m_CurrentActionMode == 17) {
					Font f = g2.getFont();
					g2.setFont(f.deriveFont(Font.BOLD, 12f));
					int x = (int) m_ImplantShape.getCenterX();
					int y = (int) m_ImplantShape.getMinY();
					// The box labels are in mm, from screen size divided by scale times pixel
					// size. Example: 80 px at scale 2 with 0.25 mm pixels gives 10.0.
					String w = m_ValueFormatOneDes.format(m_ImplantShape.getWidth() * m_PixelSize_mm / m_ScaleFactor);
					String h = m_ValueFormatOneDes.format(m_ImplantShape.getHeight() * m_PixelSize_mm / m_ScaleFactor);
					g2.setColor(Color.BLACK);
					// Each label is drawn in black offset by one pixel under the white text for a
					// shadow.
					g2.drawString(w, x + 1, y + 1);
					g2.setColor(Color.WHITE);
					g2.drawString(w, x, y);
					x = (int) m_ImplantShape.getMaxX();
					y = (int) m_ImplantShape.getCenterY();
					g2.setColor(Color.BLACK);
					g2.drawString(h, x + 1, y + 1);
					g2.setColor(Color.WHITE);
					g2.drawString(h, x, y);
					g2.setFont(f);
				}
			}
		}
	}

	/**
	 * Draws all nerves on the plan image
	 *
	 * @param print
	 *            Indicates if printing is going on at the moment
	 * @param color
	 *            Else, draw in color
	 */
	public void paintNerves(boolean print, boolean color) {
		if (m_N2d != null) {
			for (int i = 0; i < m_N2d.size(); i++) {
				Spline2D implant = m_N2d.get(i);
				// Nerves are drawn into m_PlanImage, which paintAccessories then composites onto
				// the panel.
				implant.drawOnImage(m_PlanImage, false, print, color, m_ScaleFactor);
			}
		}
	}

	BufferedImage m_OneToOne = null;
	int[] m_ClearBuffer = null;

	/**
	 * Displays all axial slices
	 *
	 * @param g
	 *            The 2D graphics context to paint on
	 * @param scale
	 *            The scale factor that takes place
	 * @param xOffset
	 *            The x-offset from the panel
	 * @param yOffset
	 *            The y-offset from the panel
	 * @param print
	 *            Indicates if printing is going on at the moment
	 * @param colorImg
	 *            Else, draw in color
	 */
	private void paintAxials(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg) {
		// No reference lines are drawn during a full-range print.
		if (m_FullRangePrint) {
			return;
		}
		int prevY = -1;
		Color color;
		Color labelColor;
		if (!colorImg) {
			color = Color.WHITE;
			labelColor = Color.DARK_GRAY;
		} else {
			color = CubeOrientation.AXIAL;
			labelColor = CubeOrientation.AXIAL;
		}
		int tickLen = 30;
		int x1, y1, x2, y2;
		// For print, lines span the image width and ticks are 1/16 of the scaled cube depth; on
		// screen they span the whole panel with 30-pixel ticks.
		if (print) {
			x1 = xOffset;
			x2 = (int) (m_Width * scale) + xOffset;
			tickLen = (int) (m_Cube.getSizeZ() * scale / 16.0 + 0.5);
		} else {
			x1 = 2;
			x2 = getWidth() - 2;
		}

		// The highlighted line is drawn white instead of its normal colour.
		if (m_HighlightedAxial == m_FocusAxial) {
			g.setColor(Color.WHITE);
		} else {
			g.setColor(color);
		}

		y1 = y2 = (int) (m_AxialSlice * scale) + yOffset;
		// m_ShowAxial chooses a full line or two short ticks at the edges.
		if (m_ShowAxial) {
			g.drawLine(x1, y1, x2, y2);
		} else {
			g.drawLine(x1, y1, x1 + tickLen, y2);
			g.drawLine(x2 - tickLen, y1, x2, y2);
		}
		// The focus label appears only when more than one axial panel is visible.
		if (m_ShowNumbers && m_VisibleAxialCnt > 1) {
			if (paintAxialLabel(g, m_FocusAxial + 1, x2, y1, prevY, labelColor)) {
				prevY = y1 + 4;
			}
		}
		if (print && !colorImg) {
			color = Color.LIGHT_GRAY;
		} else if (!print) {

			labelColor = CubeOrientation.SECONDARY_AXIAL;
			color = CubeOrientation.SECONDARY_AXIAL;
		}

		// Lines before the focus are spaced by the axial distance rounded to whole pixels.
		// Example: axial row 120, distance 9.6 and focus 2 give rows 110 and 100, labelled 2 and
		// 1.
		for (int i = 1; i < m_FocusAxial + 1; i++) {
			int slice = m_AxialSlice - i * (int) (m_AxialDistance + 0.5);
			if (slice > 0 && slice < m_Cube.getSizeX()) {
				if (m_HighlightedAxial == m_FocusAxial - i) {
					g.setColor(Color.WHITE);
				} else {
					g.setColor(color);
				}
				y1 = y2 = (int) (slice * scale) + yOffset;
				if (m_ShowAxial && m_ShowAllAxial) {
					g.drawLine(x1, y1, x2, y2);
				} else {
					g.drawLine(x1, y1, x1 + tickLen, y2);
					g.drawLine(x2 - tickLen, y1, x2, y2);
				}
				if (m_ShowNumbers) {
					if (paintAxialLabel(g, m_FocusAxial - i + 1, x2, y1, prevY, labelColor)) {
						prevY = y1 + 4;
					}
				}
			}
		}
		// After the focus, m_VisibleAxialCnt - m_FocusAxial - 1 more lines are drawn, labelled
		// upward from the focus.
		int nextCnt = m_VisibleAxialCnt - m_FocusAxial;
		for (int i = 1; i < nextCnt; i++) {
			int slice = m_AxialSlice + i * (int) (m_AxialDistance + 0.5);
			if (slice < m_Cube.getSizeX()) {
				if (m_HighlightedAxial == m_FocusAxial + i) {
					g.setColor(Color.WHITE);
				} else {
					g.setColor(color);
				}
				y1 = y2 = (int) (slice * scale) + yOffset;
				if (m_ShowAxial && m_ShowAllAxial) {
					g.drawLine(x1, y1, x2, y2);
				} else {
					g.drawLine(x1, y1, x1 + tickLen, y2);
					g.drawLine(x2 - tickLen, y1, x2, y2);
				}
				if (m_ShowNumbers) {
					if (paintAxialLabel(g, m_FocusAxial + i + 1, x2, y1, prevY, labelColor)) {
						prevY = y1 + 4;
					}
				}
			}
		}
	}

	/**
	 * Paints the axial slice label
	 *
	 * @param g
	 *            The 2D graphics context to paint on
	 * @param axial
	 *            The axial label to paint
	 * @param x
	 *            The x-position to paint at
	 * @param y
	 *            The y-position to paint at
	 * @param prevY
	 *            The last Y position that was painted
	 * @return True, if paint has happened
	 */

	private boolean paintAxialLabel(Graphics2D g, int axial, int x, int y, int prevY, Color color) {
		boolean paint = false;
		String str = "" + axial;
		// A label is skipped when it lies within 10 px of the last one painted; prevY below zero
		// means nothing has been painted yet.
		if (prevY < 0) {
			paint = true;
		} else {
			int dist = Math.abs(prevY - y);
			if (dist > 10) {
				paint = true;
			}
		}
		if (paint) {
			int strw = g.getFontMetrics().stringWidth(str);
			// The text is right-aligned 4 px left of x and 4 px below the line.
			CubeOrientation.paintOrdinalText(g, str, x - 4 - strw, y + 4, color);
		}
		return paint;
	}

	/**
	 * Displays all panorama slices
	 *
	 * @param g
	 *            The 2D graphics context to paint on
	 * @param scale
	 *            The scale factor that takes place
	 * @param xOffset
	 *            The x-offset from the panel
	 * @param yOffset
	 *            The y-offset from the panel
	 * @param print
	 *            Indicates if printing is going on at the moment
	 * @param colorImg
	 *            Else, draw in color
	 */
	private void paintPanoramas(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg) {
		if (m_FullRangePrint) {
			return;
		}
		int prevX = -1;
		Color color;
		Color labelColor;
		if (!colorImg) {
			color = Color.WHITE;
			labelColor = Color.DARK_GRAY;
		} else {
			color = CubeOrientation.PANORAMA;
			labelColor = CubeOrientation.PANORAMA;
		}
		if (m_HighlightedPanorama == m_FocusPanorama) {
			g.setColor(Color.WHITE);
		} else {
			g.setColor(color);
		}
		int tickLen = 30;
		int x1, y1, x2, y2;
		// The focus panorama is the vertical line through the middle column of the section.
		x1 = x2 = (int) ((m_Width / 2) * scale) + xOffset;
		// Print spans only the image height; the screen spans the whole panel height.
		if (print) {
			y1 = yOffset;
			y2 = (int) (m_Height * scale) + yOffset;
			tickLen = (int) (m_Cube.getSizeZ() * scale / 16.0 + 0.5);
		} else {
			y1 = 0;
			y2 = getHeight();
		}

		if (m_ShowPanoramic) {
			g.drawLine(x1, y1, x2, y2);
		} else {
			g.drawLine(x1, y1, x2, y1 + tickLen);
			g.drawLine(x1, y2 - tickLen, x2, y2);
		}
		if (m_ShowNumbers && m_VisiblePanoramaCnt > 1) {
			if (paintPanoramaLabel(g, m_FocusPanorama + 1, x1, y1, prevX, labelColor)) {
				prevX = x1 + 4;
			}
		}
		// For a colour print the primary colour is kept; only screen painting switches to the
		// secondary colour.
		if (!colorImg) {
			color = Color.WHITE;
		} else if (!print) {
			color = CubeOrientation.SECONDARY_PANORAMA;
		}

		int middle = m_Width / 2;
		// Columns left of the middle are drawn only if they stay inside the image, never at column
		// 0.
		for (int i = 1; i < m_FocusPanorama + 1; i++) {
			int slice = middle - i * (int) (m_PanoramaDistance + 0.5);
			if (slice > 0 && slice < m_Width) {
				if (m_HighlightedPanorama == m_FocusPanorama - i) {
					g.setColor(Color.WHITE);
				} else {
					g.setColor(color);
				}
				x1 = x2 = (int) (slice * scale) + xOffset;
				if (m_ShowPanoramic && m_ShowAllPanoramic) {
					g.drawLine(x1, y1, x2, y2);
				} else {
					g.drawLine(x1, y1, x2, y1 + tickLen);
					g.drawLine(x1, y2 - tickLen, x2, y2);
				}
				if (m_ShowNumbers) {
					if (paintPanoramaLabel(g, m_FocusPanorama - i + 1, x1, y1, prevX, labelColor)) {
						prevX = x1 + 4;
					}
				}
			}
		}
		// Columns right of the middle continue until m_VisiblePanoramaCnt - m_FocusPanorama - 1
		// lines, or until they leave the image.
		int nextCnt = m_VisiblePanoramaCnt - m_FocusPanorama;
		for (int i = 1; i < nextCnt; i++) {
			int slice = middle + i * (int) (m_PanoramaDistance + 0.5);
			if (slice < m_Width) {
				if (m_HighlightedPanorama == m_FocusPanorama + i) {
					g.setColor(Color.WHITE);
				} else {
					g.setColor(color);
				}
				x1 = x2 = (int) (slice * scale) + xOffset;
				if (m_ShowPanoramic && m_ShowAllPanoramic) {
					g.drawLine(x1, y1, x2, y2);
				} else {
					g.drawLine(x1, y1, x2, y1 + tickLen);
					g.drawLine(x1, y2 - tickLen, x2, y2);
				}
				if (m_ShowNumbers) {
					if (paintPanoramaLabel(g, m_FocusPanorama + i + 1, x1, y1, prevX, labelColor)) {
						prevX = x1 + 4;
					}
				}
			}
		}
	}

	/**
	 * Paints the panorama label
	 *
	 * @param g
	 *            The 2D graphics context to paint on
	 * @param panorama
	 *            The panorama label to paint
	 * @param x
	 *            The x-position to paint at
	 * @param y
	 *            The y-position to paint at
	 * @param prevX
	 *            The last X position that was painted
	 * @return True, if paint has happened
	 */

	private boolean paintPanoramaLabel(Graphics2D g, int panorama, int x, int y, int prevX, Color color) {
		boolean paint = false;
		String str = "" + panorama;
		// Same 10-pixel spacing rule as paintAxialLabel, measured horizontally.
		if (prevX < 0) {
			paint = true;
		} else {
			int dist = Math.abs(prevX - x);
			if (dist > 10) {
				paint = true;
			}
		}
		if (paint) {
			CubeOrientation.paintOrdinalText(g, str, x - 3, y + 15, color);
		}
		return paint;
	}

	/**
	 * Override to paint the panel cursors
	 *
	 * @param g
	 *            The 2D graphics context to paint on
	 * @param scale
	 *            The current scale factor that is in use
	 * @param xOffset
	 *            The x-offset from the scale copy
	 * @param yOffset
	 *            The y-offset from the scale copy
	 * @param print
	 *            Indicates if the panel is painted for a print addendum
	 * @param color
	 *            Paint in color, else in gray scale
	 * @param hideList
	 *            The list of coordinates to trigger the painting for, if null paint all overlays
	 */
	@Override
	public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList) {
		int h = getHeight();
		int w = getWidth();

		// In clear view no reference lines, HU value or section label are drawn.
		if (!m_ClearView) {
			g.setStroke(new BasicStroke(1));

			paintAxials(g, scale, xOffset, yOffset, print, color);
			paintPanoramas(g, scale, xOffset, yOffset, print, color);

			// The scale text is only measured, to decide whether the section label fits beside it.
			String scaleStr = ResImg3D.L_SCALE + " " + m_ValueFormatOneDes.format(m_ScaleFactor);

			if (!print) {
				if (m_MouseOn) {
					// The HU value appears only on screen while the mouse is over the panel.
					CubeOrientation.paintHUText(g, m_HU, getWidth() - 61, getHeight() - 31);
				}
			}
			if (m_ShowNumbers && m_Slice >= 0) {
				g.setColor(Color.WHITE);
				String str;
				// A whole-mm spacing in full cross-section mode prints the label without decimals.
				if (m_Distance_mm % 1.0 == 0 && m_FullCrossec) {
					str = m_ValueFormatNoDes.format(m_PanoramicLabel);
				} else {
					str = m_ValueFormatOneDes.format(m_PanoramicLabel);
				}
				boolean noLable = false;
				// Ordinal labels are hidden for a single panel outside the full modes; otherwise
				// they show the full-range print position, the full cross-section position, or the
				// 1-based ordinal index.
				if (m_OrdinalSectionLabels) {
					if (m_VisibleCnt <= 1 && !m_FullCrossec && !m_FullRangePrint) {
						noLable = true;
					} else {
						if (m_FullRangePrint) {
							str = m_FullRangePrintPosition + "";
						} else if (m_FullCrossec) {
							str = m_FullRangePosition + "";
						} else {
							str = (m_OrdinalLabel + 1) + "";
						}

					}
				}
				if (!noLable) {
					int xPos, yPos;
					int scw = g.getFontMetrics().stringWidth(scaleStr);
					int strw = g.getFontMetrics().stringWidth(str);
					// Printed labels sit at the top right of the image; on screen they sit at the
					// top right of the panel, or move to the left on a second row when fewer than
					// 20 px would remain beside the scale text.
					if (print) {
						int wid = (int) (m_Width * scale);
						yPos = yOffset + g.getFont().getSize() + 3;
						xPos = xOffset + wid - 8 - strw;
					} else {
						int wid = getWidth();
						yPos = 17;
						xPos = wid - 8 - strw;
						if (wid - scw - strw < 20) {
							xPos = 8;
							yPos = yPos + 17;
						}
					}
					CubeOrientation.paintOrdinalText(g, str, xPos, yPos, CubeOrientation.SAGITTAL);
				}
			}
		}
	}

	/**
	 * @return The position of this panel on the panoramic curve
	 */
	public double getPanoramaPosition() {
		// Slice index times mm per pixel, divided by 10 for cm. Example: slice 200 at 0.25 mm
		// gives 5.0 cm.
		return m_PixelSize_mm * m_Slice / 10.0; // [cm];
	}

	/**
	 * Size of m_OrigPlanImage, compared with the wanted size to decide whether the overlay canvas
	 * can be cleared and reused.
	 */
	int m_PlanImageWidth = -1;
	int m_PlanImageHeight = -1;
	static int m_ClearBufferInt[] = null;
	/**
	 * Reusable transparent ARGB canvas that nerves, implants and annotations are drawn into before
	 * compositing.
	 */
	BufferedImage m_OrigPlanImage = null;

	/**
	 * Size of the last display image, used to decide whether m_LastImage and m_ResultBuffer can be
	 * reused.
	 */
	int m_OldWidth, m_OldHeight;
	/**
	 * One int per pixel: summed samples, then averaged, then sharpened, and finally mapped through
	 * the lookup table.
	 */
	int m_ResultBuffer[];
	/**
	 * Unsharpened copy of the averaged samples, so a new sharpening level is applied to the
	 * original data rather than to an already sharpened buffer.
	 */
	int m_SharpenBuffer[];
	/**
	 * Sharpening level last applied; a mismatch triggers sharpenSlice again.
	 */
	int m_LastSharpen;

	/**
	 * Paints the implants and other non-panel models on the scale copy image
	 *
	 * @param g2
	 *            The 2D graphics context to paint on
	 * @param xPos
	 *            The x-offset from the scale copy
	 * @param yPos
	 *            The y-offset from the scale copy
	 * @param print
	 *            Indicates if the panel is printed at the moment
	 * @param color
	 *            Indicates if print is in color or not
	 */

	@SuppressWarnings ("unused")
	@Override
	public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
		boolean measuring = false;
		// Measuring modes always paint, so an annotation being drawn appears even when every list
		// is still empty.
		if (m_CurrentActionMode == 2 || m_CurrentActionMode == 3 || m_CurrentActionMode == 6 || m_CurrentActionMode == 7) {
			measuring = true;
		}
		// Nothing to draw: with no models, annotations or overlays, the method returns before
		// allocating any image.
		if (!measuring && (m_I2d == null || m_I2d.isEmpty()) && (m_SI2d == null || m_SI2d.isEmpty()) && (m_N2d == null || m_N2d.isEmpty()) && m_Lengths.isEmpty() && m_Angles.isEmpty() && m_Texts.isEmpty() && m_2DROIs.isEmpty() && SlicePanel.m_OverlaysToDraw == 0) {
			return;
		}
		double oldscale = m_ScaleFactor;
		// Printing swaps in the print scale, and the original is restored at the end.
		if (print) {
			m_ScaleFactor = SlicePanel.m_PrintScale;
		}
		int pw = (int) ((m_Width) * m_ScaleFactor + .5);
		// The canvas height reaches m_MaxZ, not m_Height, because annotations and models use
		// absolute z rows.
		int ph = (int) ((m_MaxZ) * m_ScaleFactor + .5);
		if (!m_ClearView || measuring) {

			if (pw <= 0 || ph <= 0) {
				return;
			}
			// A canvas of the same size is cleared by copying from the shared clear buffer; a
			// freshly allocated int array holds zeros, which are fully transparent in ARGB.
			if (m_OrigPlanImage != null && pw == m_PlanImageWidth && ph == m_PlanImageHeight) {
				if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < (m_PlanImageWidth * m_PlanImageHeight)) {
					synchronized (SlicePanel.synchObj) {
						SlicePanel.m_ClearBufferInt = new int[m_PlanImageWidth * m_PlanImageHeight];
					}
				}
				int[] data = ((DataBufferInt) m_OrigPlanImage.getRaster().getDataBuffer()).getData();
				System.arraycopy(SlicePanel.m_ClearBufferInt, 0, data, 0, data.length);
			} else {
				m_OrigPlanImage = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
				m_PlanImageWidth = pw;
				m_PlanImageHeight = ph;
			}
			m_PlanImage = m_OrigPlanImage;
			// cMin and cMax are the screen rows of the data range; the clip covers only that band,
			// and the canvas is drawn cMin rows higher so row m_MinZ lands at yPos.
			int cMin = (int) (m_ScaleFactor * m_MinZ + .5);
			int cMax = (int) (m_ScaleFactor * m_MaxZ + .5);
			Shape origc = g2.getClip();
			int ch = cMax - cMin;
			int cx = xPos;
			if (cx < 0) {
				cx = 0;
			}
			int cy = yPos;
			if (cy < 0) {
				cy = 0;
			}
			g2.setClip(cx, cy, pw, ch);
			int yoff = 0;
			if (cMin > 0) {
				yoff = -cMin;
			}
			// Drawing order: nerves, then implants, then annotations, so annotations end up on top
			// within the canvas.
			if (m_ShowNerves) {
				paintNerves(print, color);
			}
			if (m_ShowImplants) {
				paintImplants(print, color);
			}
			paintAnnotations(print, color);
			g2.drawImage(m_PlanImage, xPos, yPos + yoff, null);
			// Overlays are drawn straight onto g2 with the rotated frame after the canvas, so they
			// cover it.
			paintOverlays(g2, xPos, yPos, m_CubeContainer, m_ScaleFactor, m_PixelSize_mm, m_RotUnitWidth, m_RotUnitHeight, m_RotNormal, m_RotCorner, m_Width, m_Height, m_Cube.getSizeZ(), m_coords_checked, null, color);
			// Restores the caller's clip so later painting is not confined to the data band.
			g2.setClip(origc);
		}
		if (print) {
			m_ScaleFactor = oldscale;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object[] getOrientationInfo() {
		// Returns the orientation object together with the rotated width and height axes.
		return new Object[] { m_Orientation, m_RotUnitWidth, m_RotUnitHeight };
	}

	/**
	 * Paints the orientation text on the screen
	 *
	 * @param g2
	 *            The graphics context on the panel
	 * @param width
	 *            The width of a panel
	 * @param height
	 *            The height of a panel
	 * @param position
	 *            The position in the grid
	 * @param xDim
	 *            The dimension of the grid
	 * @param panelCnt
	 *            The number of panels
	 */

	@Override
	public void paintOrientationLabels(Graphics2D g2, int width, int height, int position, int xDim, int panelCnt) {
		if (!m_ClearView) {
			// yDim is the 1-based grid row of this panel, and the labels sit 6 px above the bottom
			// of that row.
			int yDim = (int) (position * 1.0 / (xDim)) + 1;
			int my = height * yDim - 6;
			Font f = g2.getFont();
			g2.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_OrientationLabelSize));
			// "L" is shown on the right and "B" on the left; mirror mode swaps them, matching the
			// reversed width axis.
			String rightStr = "L";
			String leftStr = "B";
			if (m_Mirrored) {
				rightStr = "B"; // Buccal
				leftStr = "L"; // Lingual
			}
			int currXDim = position % xDim + 1;
			// Lingual/buccal direction labels are: Lingual in mirror mode and before center
			// line, else buccal
			// Show lingual panos in mirror mode behind center and buccal in original mode
			// behind center
			if ((position + 1) % (xDim) == 0 || position == panelCnt - 1) { // panelCnt should be yDim*xDim
				g2.setColor(Color.BLACK);
				g2.drawString(rightStr, currXDim * width - 13, my + 2);
				g2.setColor(Color.WHITE);
				g2.drawString(rightStr, currXDim * width - 15, my);
			}
			// Section mirror mode depends on sections left or right of center line
			if (m_ArchMirrorModeOn && (int) (m_Slice + m_Distance + 0.5) >= m_CrossSectionPeak) {
				if (m_Slice < m_CrossSectionPeak) { // Transition
					g2.setColor(Color.BLACK);
					g2.drawString(rightStr, currXDim * width - 13, my + 2);
					g2.setColor(Color.WHITE);
					g2.drawString(rightStr, currXDim * width - 15, my);
				}
			}

			if (position % (xDim) == 0) {
				g2.setColor(Color.BLACK);
				g2.drawString(leftStr, 16, my + 2);
				g2.setColor(Color.WHITE);
				g2.drawString(leftStr, 14, my);
			}
			// Section mirror mode depends on sections left or right of center line
			if (m_ArchMirrorModeOn && m_Slice >= m_CrossSectionPeak) {
				if ((int) (m_Slice - m_Distance + 0.5) < m_CrossSectionPeak) { // Transition
					g2.setColor(Color.BLACK);
					g2.drawString(leftStr, (currXDim - 1) * width + 16, my + 2);
					g2.setColor(Color.WHITE);
					g2.drawString(leftStr, (currXDim - 1) * width + 14, my);
				}
			}
			// Restores the caller's font after the bold labels.
			g2.setFont(f);
		}
	}

	/**
	 * Displays all annotations
	 *
	 * @param print
	 *            Indicates if printing is going on at the moment
	 * @param color
	 *            Else, draw in color
	 */
	protected void paintAnnotations(boolean print, boolean color) {
		for (int i = 0; i < m_Lengths.size(); i++) {
			Length2D length2d = m_Lengths.get(i);
			// Annotations are drawn into m_PlanImage with the same mirror sign used when their
			// points were recorded.
			length2d.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, print, m_ScaleFactor, color, false);
		}
		for (int i = 0; i < m_Angles.size(); i++) {
			Angle2D angle2d = m_Angles.get(i);
			angle2d.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, print, m_ScaleFactor, color, false);
		}
		for (int i = 0; i < m_Texts.size(); i++) {
			Text2D text2d = m_Texts.get(i);
			text2d.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, print, m_ScaleFactor, color, false);
		}
		for (int i = 0; i < m_2DROIs.size(); i++) {
			ROI2D roi2d = m_2DROIs.get(i);
			// ROIs that cutVertically reports against the data range are skipped; finished ROIs
			// recompute their HU statistics on every paint so the values follow section changes.
			if (!roi2d.cutVertically(m_MinZ, m_MaxZ)) {
				if (roi2d.done()) {
					calculateHUStatistics(roi2d);
				}
				roi2d.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, print, m_ScaleFactor, color, false);
			}
		}
	}

	/**
	 * Paints the scale rulers
	 *
	 * @param g
	 *            The graphics context to paint on
	 * @param scale
	 *            The current scale factor that is in use
	 * @param margin
	 *            The size of the border to reserve for scale information
	 * @param print
	 *            Indicates if printing is going on at the moment
	 * @param color
	 *            Else, draw in color
	 */
	public void paintScale(Graphics2D g, double scale, int margin, boolean print, boolean color) {
		if (!m_ClearView) {
			// Rulers use the panel's frame colour, or white for grayscale output.
			if (color) {
				g.setColor(m_Color);
			} else {
				g.setColor(Color.WHITE);
			}
			if (!m_ClearView) {
				if (m_ShowRulers) {

					int x1, x2, y1, y2;
					// Print draws a full rectangle around the image at the margin; the screen
					// draws only the left and bottom axis lines.
					if (print) {
						int height = m_Height;
						int width = m_Width;
						y1 = margin - 1;
						y2 = height + margin - 1;
						x1 = margin - 1;
						x2 = width + margin - 1;
						g.drawLine(x1, y1, x1, y2);
						g.drawLine(x1, y1, x2, y1);
						g.drawLine(x2, y1, x2, y2);
						g.drawLine(x1, y2, x2, y2);
					} else {
						int height = getHeight();
						int width = getWidth();
						y1 = 0;
						y2 = height - BORDER;
						x1 = BORDER;
						x2 = width - BORDER;
						g.drawLine(x1, y1, x1, y2);
						g.drawLine(x1, y2, x2, y2);
					}

					double mmUnit = -1;
					// Screen pixels per mm; a pixel size near zero leaves it at -1 and skips the
					// tick rulers.
					if (m_PixelSize_mm > 0.000001) {
						mmUnit = m_ScaleFactor * (1.0 / m_PixelSize_mm);
					}
					if (mmUnit > 0 && m_Image != null) {
						int w = (int) (m_Image.getWidth() * m_ScaleFactor);
						int h = (int) (m_Image.getHeight() * m_ScaleFactor);
						int xValPos;
						// When the image is panned left, the first visible mm value and its tick
						// position are derived from the offset. Example: offset -50 and 8 px per
						// mm give xv = 6.25, value 6 and first tick at -2.
						if (m_Xoffset < 0) {
							double xv = -1 * m_Xoffset / mmUnit;
							xValPos = (int) (xv + 0.5);
							int firstTick = (int) ((xValPos - xv) * mmUnit);
							paintScaleX(g, xValPos, firstTick, (getHeight() - 2 * BORDER), w, 1.0, color, mmUnit, print);
						} else {
							paintScaleX(g, 0, m_Xoffset, getHeight() - 2 * BORDER, w, 1.0, color, mmUnit, print);
						}
						// The vertical ruler counts down from the total height in mm, shifted by
						// the offset when panned up.
						double yv = m_Height * m_PixelSize_mm;
						int yValPos = 0;
						if (m_Yoffset < 0) {
							yv += (m_Yoffset / mmUnit);
							yValPos = (int) (yv + 0.5);
							int firstTick = (int) ((yv - yValPos) * mmUnit);
							paintScaleY(g, yValPos, BORDER, firstTick, getHeight() - 2 * BORDER, 1.0, color, mmUnit, print);
						} else {
							yValPos = (int) (yv + 0.5);
							paintScaleY(g, yValPos, BORDER, m_Yoffset, h, 1.0, color, mmUnit, print);
						}
					}
				} else {
					// Without rulers only the top and left frame lines are drawn.
					int height = getHeight();
					int width = getWidth();
					int x1, x2, y1, y2;
					y1 = BORDER - 1;
					y2 = height - BORDER;
					x1 = BORDER - 1;
					x2 = width - BORDER;
					g.drawLine(x1, y1, x1, y2);
					g.drawLine(x1, y1, x2, y1);
				}
			}
		}
	}

	/**
	 * Calculates the HU statistics for a ROI
	 *
	 * @param roi
	 *            The ROI to calculate the statistics for
	 */
	protected void calculateHUStatistics(ROI2D roi) {
		// The ROI's top-left corner in cube space: rotated corner plus x along the width plus (y -
		// m_MinZ) along the height, because ROI y is an absolute row.
		Vec3 corner = m_RotCorner.add(m_RotUnitWidth.scale(roi.getX())).add(m_RotUnitHeight.scale(roi.getY() - m_MinZ));
		// Type 7 ROIs are measured as rectangles and type 8 as ellipses; the standard deviation is
		// computed around the mean res[0].
		if (roi.getType() == 7) {
			double res[] = m_Cube.getRectangularHU(corner, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight());
			double std = m_Cube.getRectangularHUStd(corner, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight(), res[0]);
			roi.setStatistics(res[0], std, (int) res[1], (int) res[2]);
		} else if (roi.getType() == 8) {
			double res[] = m_Cube.getEllipticalHU(corner, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight());
			double std = m_Cube.getEllipticalHUStd(corner, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight(), res[0]);
			roi.setStatistics(res[0], std, (int) res[1], (int) res[2]);
		}
	}

	/**
	 * Returns the image painted by this panel
	 * 
	 * @param wysiwyg
	 *            If to create the image as the panel and its overlays look like
	 */
	@Override
	public BufferedImage getImage(boolean wysiwyg) {
		// The wysiwyg image is a copy of the cached scale copy with overlays, cursors and
		// orientation labels painted on the copy, leaving the cache untouched.
		if (wysiwyg) {
			if (m_ScaleCopy == null) {
				generateScaleCopy();
			}
			BufferedImage bi = new BufferedImage(m_ScaleCopy.getWidth(), m_ScaleCopy.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = bi.createGraphics();
			g2d.drawImage(m_ScaleCopy, 0, 0, null);
			Graphics2D g2 = bi.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
			paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
			paintOrientationLabels(g2, getWidth(), (int) (getHeight() * 0.5), 1, 1, 1);
			return bi;
		} else {
			// Otherwise the last resampled display image is returned, or a new one is built if
			// none exists yet.
			if (m_LastImage == null) {
				return getSliceAsBufferedImage(true, false, false);
			} else {
				return m_LastImage;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BufferedImage getImage16(boolean wysiwyg) {
		// The 12-bit copy is built once from a fresh short-valued slice and reused until
		// flushScaleCopyCache clears it.
		if (wysiwyg) {
			if (m_GrayScaleCopy == null) {
				m_GrayScaleCopy = ImageTools.createGrayscaleImage(getWidth(), getHeight(), 12);
				int imagew = m_Image.getWidth();
				int imageh = m_Image.getHeight();
				int imagews = (int) (imagew * m_ScaleFactor);
				int imagehs = (int) (imageh * m_ScaleFactor);
				Graphics2D gd2 = m_GrayScaleCopy.createGraphics();
				gd2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				gd2.drawImage(getSliceAsBufferedImage(true, true, false), m_Xoffset, m_Yoffset, imagews, imagehs, null);
				paintScale(gd2, m_ScaleFactor, BORDER, false, false);
				gd2.dispose();
			}
			// Each call paints the overlays onto a new 12-bit image, so the cached gray copy stays
			// without overlays.
			BufferedImage bi = ImageTools.createGrayscaleImage(m_GrayScaleCopy.getWidth(), m_GrayScaleCopy.getHeight(), 12);
			Graphics2D g2 = bi.createGraphics();
			g2.drawImage(m_GrayScaleCopy, 0, 0, null);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, false, null);

			paintAccessories(g2, m_Xoffset, m_Yoffset, false, false);
			paintOrientationLabels(g2, getWidth(), (int) (0.5 * getHeight()), 1, 1, 1);
			return bi;
		} else {
			// The raw 12-bit slice, resampled on every call.
			return getSliceAsBufferedImage(true, true, false);
		}
	}

	/**
	 * Return the displayed image as an image object
	 *
	 * @param interpolate
	 *            True for interpolating the image pixel values
	 * @param getShorts
	 *            Indicates the returned image type to be a 12 bit gray scale image
	 * @param useOldData
	 *            Reuse the previously computed slice data if still valid
	 * @return The slice image, or null if the generation was aborted
	 */
	public BufferedImage getSliceAsBufferedImage(boolean interpolate, boolean getShorts, boolean useOldData) {
		// The slab offsets decide how many layers along the normal are summed for each pixel.
		Vec3 ov[] = getOffsets(interpolate);
		BufferedImage image = null;
		int i, k;
		// 12-bit output always gets a new image but shares m_ResultBuffer with the display path.
		if (getShorts) {
			image = ImageTools.createGrayscaleImage(m_Width, m_Height, 12);
		} else if (m_LastImage != null && m_OldWidth == m_Width && m_OldHeight == m_Height) {
			image = m_LastImage;
		} else {
			// A new size allocates a new image and buffer and grows the shared clear buffer under
			// the shared lock; old data cannot be reused after that.
			image = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB);
			m_ResultBuffer = new int[m_Width * m_Height];
			if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < (m_Width * m_Height)) {
				synchronized (SlicePanel.synchObj) {
					SlicePanel.m_ClearBufferInt = new int[m_Width * m_Height];
				}
			}
			useOldData = false;
		}
		m_OldWidth = m_Width;
		m_OldHeight = m_Height;

		int val;
		int ni = ov.length;

		// Resampling happens when reuse is not allowed or the data was invalidated by a geometry
		// change.
		if (!useOldData || m_OldDataInvalid) {
			m_OldDataInvalid = false;
			// The buffer is zeroed before each layer is added, because the division below treats
			// it as a sum over ni layers.
			System.arraycopy(SlicePanel.m_ClearBufferInt, 0, m_ResultBuffer, 0, m_ResultBuffer.length);
			Vec3 corner = new Vec3(m_RotCorner);
			for (k = 0; k < ni; k++) {
				m_Cube.getSlicePixels(m_ResultBuffer, m_Width, m_Height, corner.add(ov[k]), m_RotUnitWidth, m_RotUnitHeight, interpolate, true);
				// An abort request stops a display regeneration between layers and returns null,
				// which regenerate treats as keeping the current image; 12-bit requests ignore it.
				if (regenAbortRequested && !getShorts) {
					regenAbortRequested = false;
					return null;
				}
			}

			// Averages the slab. Example: three layers sampling 300, 330 and 360 give 990 / 3 =
			// 330.
			if (ni > 1) {
				for (i = 0; i < m_ResultBuffer.length; i++)
					m_ResultBuffer[i] = m_ResultBuffer[i] / ni;
			}
			// After resampling the level is reset to 0, so any non-zero sharpening is reapplied to
			// the new data.
			m_LastSharpen = 0;
			if (m_SharpenBuffer == null || m_SharpenBuffer.length < m_ResultBuffer.length) {
				m_SharpenBuffer = new int[m_ResultBuffer.length];
			}
			System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
		}

		int sharpen = m_CubeContainer.m_ImageController.getSharpen();
		// Sharpening runs only when the level differs from the last one applied, working from the
		// unsharpened copy.
		if (m_LastSharpen != sharpen) {
			sharpenSlice(sharpen, m_SharpenBuffer, m_ResultBuffer, m_Width, m_Height);
		}
		m_LastSharpen = sharpen;

		// Display values are clamped to [0, length - 1] and mapped through the cube's RGB lookup
		// table.
		int lookupTable[] = m_Cube.getRGBLookupTable();
		int coord;
		int bts[] = null;
		short[] btsS = null;
		if (getShorts) {
			// 12-bit output stores the raw averaged values as shorts, without the lookup table.
			btsS = ImageTools.getArray16(image);
			for (i = 0; i < btsS.length && i < m_ResultBuffer.length; i++)
				btsS[i] = (short) m_ResultBuffer[i];
		} else {
			bts = ImageTools.getArray24(image);
			for (i = 0; i < bts.length && i < m_ResultBuffer.length; i++) {
				val = m_ResultBuffer[i];
				if (val < 0) {
					val = 0;
				}
				if (val >= lookupTable.length - 1) {
					val = lookupTable.length - 1;
				}
				coord = val;
				bts[i] = lookupTable[coord];
			}
		}
		// Only the display image is cached for reuse and returned by getImage(false).
		if (!getShorts) {
			m_LastImage = image;
		}
		return image;
	}

	/**
	 * Return the offsets from the main slice to interpolate or for the density plane
	 *
	 * @param interpolate
	 *            If interpolation is wanted
	 * @return The offsets from the current slice to use
	 */
	private Vec3[] getOffsets(boolean interpolate) {
		int i;
		// The slab depth is the section thickness in pixels, rounded; below 2, or without
		// interpolation, only the zero offset is used.
		int depth = (int) (m_Thickness / m_PixelSize_mm + 0.5);
		if (!interpolate || depth < 2) {
			Vec3 t[] = { new Vec3(0, 0, 0) };
			return t;
		} else {
			double k[] = new double[depth];

			int n = 0, min = -depth / 2, max = depth / 2;
			// Prefer lower prefence for even slices
			if (depth % 2 == 0) {
				max = max - 1;
			}
			for (i = min; i <= max; i++)
				k[n++] = i;

			Vec3 t[] = new Vec3[depth];
			Vec3 x = m_RotUnitWidth;
			Vec3 y = m_RotUnitHeight;
			// Each offset moves along the cross product of the rotated width and height axes, out
			// of the section plane.
			Vec3 cross = Vec3.crossProduct(x, y);
			for (i = 0; i < t.length; i++)
				t[i] = cross.scale(k[i]);
			return t;
		}
	}

	/**
	 * Regenerates the slice image and repaints the panel
	 *
	 * @param interp
	 *            Interpolation flag
	 * @param useOldData
	 *            Reuse the previously computed slice data if still valid
	 */
	public void regenerate(boolean interp, boolean useOldData) {
		// Nothing is resampled without cube data or with a zero-sized section.
		if (m_Cube.dataAvailable() && !(m_Width == 0 || m_Height == 0)) {
			BufferedImage t = getSliceAsBufferedImage(true, false, useOldData);
			// A null result means the generation was aborted, so the previous image and cache
			// remain.
			if (t != null) {
				// The scale copy is flushed before swapping in the new image, so the next paint
				// rebuilds it from this image.
				flushScaleCopyCache();
				m_Image = t;
				repaint();
			}
		}
	}

	/**
	 * Converts a point on this panoramic 2D panel to a 3D coordinate
	 * 
	 * @param pnt
	 *            The point to convert
	 * @return The 3D equivalent of the point
	 */
	private Point3d convertTo3D(Point pnt) {
		Point3d ctrlPnt = new Point3d();
		// Same mapping as handleMouseMove but without rotation: the unrotated corner plus x along
		// the width gives x and y, and the row index is used directly as z.
		Vec3 v = new Vec3(m_Corner);
		v = v.add(m_UnitWidth.scale(pnt.x));
		ctrlPnt.x = v.x;
		ctrlPnt.y = v.y;
		ctrlPnt.z = pnt.y;

		return ctrlPnt;
	}

	/**
	 * Converts a point from a 3D panoramic plane coordinate to a 2D panoramic panel coordinate
	 * 
	 * @param pnt
	 *            The point to convert
	 * @return Always null
	 */
	private Point convertTo2D(Point3d pnt) {
		return null;
	}

	/**
	 * Paints the implants on the plan image
	 * 
	 * @param print
	 *            Indicates if printing is going on at the moment
	 * @param color
	 *            Else, draw in color
	 */
	public void paintImplants(boolean print, boolean color) {
		if (m_I2d != null) {
			for (int i = 0; i < m_I2d.size(); i++) {
				Implant2D implant = m_I2d.get(i);
				// Plain and STL implants are drawn into m_PlanImage with the vertical range, so
				// paintAccessories composites them together with the nerves and annotations.
				implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, m_MinZ, m_MaxZ, true);
			}
		}

		if (m_SI2d != null) {
			for (int i = 0; i < m_SI2d.size(); i++) {
				STLImplant2D implant = m_SI2d.get(i);
				implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, m_MinZ, m_MaxZ, true);
			}
		}
	}

	/**
	 * @return The distance to the next slice in mm
	 */

	@Override
	public double getDistance() {
		// Converts the pixel spacing back to mm.
		return m_Distance * m_PixelSize_mm;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getFullRangeInMM() {
		// Section count times pixel size, in mm.
		return m_RotSections.size() * m_PixelSize_mm;
	}

	/**
	 * Flushes the cached scale copy images
	 */

	protected void flushScaleCopyCache() {
		// Both caches are rebuilt lazily, m_ScaleCopy by paint and m_GrayScaleCopy by getImage16.
		m_ScaleCopy = null;
		m_GrayScaleCopy = null;
	}
}
