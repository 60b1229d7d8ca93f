/*
 * Displays one curved panoramic slice through a voxel cube, sampled column by column along a
 * spline supplied by the slice controller, and overlays cursors, rulers, implants, nerves and
 * measurement annotations on it. Slice, model, annotation and action-mode events copy geometry
 * from their controllers into the panel's fields and then call regenerate; while generation is off
 * they only set a pending flag. regenerate builds slicer options, fetches pixels through the
 * plain, autofocus or rendered path, maps them through lookup tables into an image, scales it and
 * caches a composite that paint draws. The raw pixel buffer kept from that fetch also feeds the
 * ROI HU statistics.
 */
package torrotor.panoramic;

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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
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
import torrotor.implant.Implant2D;
import torrotor.implant.PlanController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.PanoramaRenderer;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.RendererRendParams;
import torrotor.surfacescan.ProFaceImageControl;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPopupMenuButtons;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.RenderMode;
import torrotor.ui.SlicePanel;
import torrotor.ui.SlicePanelToolPopup;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import sellemex.tools.ImageTools;

public class PanoramicPanel extends AbstractSlicePanel implements ActionModeChangeListener, SliceChangeListener, AnnotationChangeListener, ModelChangeListener, IScrollablePanel, IPopupMenuButtons {

	/**
	 * Vertical data range in cube rows. m_Height becomes m_MaxZ - m_MinZ, and mouse y values are
	 * shifted by m_MinZ so that they address cube z rather than image rows.
	 */
	protected int m_MinZ;
	protected int m_MaxZ;
	/**
	 * Number of panoramic layers reported by the controller; the layer wheel stops moving the
	 * focus once the next layer would reach this count.
	 */
	protected int m_SplineCnt = 0;
	/**
	 * Current axial position stored relative to m_MinZ, so it can be drawn directly as row times
	 * scale plus the y offset.
	 */
	protected int m_AxialSlice;
	protected int m_VisibleAxialCnt;
	protected int m_FocusAxial;
	/**
	 * Axial cursor spacing in voxels: the controller's millimetre distance divided by the pixel
	 * size, rounded to whole rows at each cursor step.
	 */
	protected double m_AxialDistance;
	/**
	 * Wheel-zoom anchor in unscaled image pixels. While it is -1, setScale simply centres the
	 * image; once it is set, setScale keeps that image point under the mouse.
	 */
	protected int m_WheelZoomCenterX = -1;
	protected int m_WheelZoomCenterY = -1;
	/**
	 * Rotated spline, one Vec3 array per image column. Its size is the image width used for click
	 * bounds, as the HU buffer row length and as the renderer width.
	 */
	protected ArrayList<Vec3[]> m_SplineVecRotated;
	protected boolean m_ShowSagittal = true;
	protected boolean m_ShowAllSagittal = true;
	protected boolean m_ShowHorizontal = true;
	protected boolean m_ShowAxial = true;
	protected boolean m_ShowAllAxial = true;
	/**
	 * Unrotated spline for the current layer. Element [0] of each column gives the cube x,y used
	 * for HU picking, sagittal crossings and 3D conversion.
	 */
	protected ArrayList<Vec3[]> m_SplineVec;
	protected ROI2D m_CurrentROI = null;
	private int m_SagittalLines[] = new int[0];
	/**
	 * Sagittal sections with their crossing columns, kept in ascending position order by
	 * calcSagittalIntersections and read by paintSagittals.
	 */
	private Vector<SagittalSection> m_SagittalLineCache = new Vector<SagittalSection>();
	private int m_SagittalSlice;
	protected int m_VisibleSagittalCnt;
	protected int m_FocusSagittal;
	protected double m_SagittalDistance;
	/**
	 * Corner label, set to R or L by setOrientation from the spline's end points.
	 */
	protected String m_OrientationLabel = "L";

	protected PanActionController m_Controller;
	public volatile boolean regenInProgress;
	/**
	 * Upper clamp for the slice index in setSlice; getFullRangeInMM multiplies it by the pixel
	 * size.
	 */
	protected int m_DepthRange = 99;
	/**
	 * Index of the axial or sagittal cursor the controller highlights, which is drawn in white; -1
	 * matches none of the computed indices.
	 */
	protected int m_HighlightedAxial = -1;
	protected int m_HighlightedSagittal = -1;
	protected PanoramicAutofocus m_panAutofocus = null;
	protected PanoramaRenderer m_Renderer = null;
	protected VolumeSlicerOptions m_sliceOpts;
	/**
	 * Optional slice cache. While it is null, every lookup falls back to the three single-slot
	 * buffers below.
	 */
	protected SliceCache m_sliceCache = null;
	
	/**
	 * Kinds of fetched slice data. setSliceBuffer and getSliceBuffer keep a slot only for SLICE,
	 * AUTOFOCUS and RENDERED, so RENDERED_PREVIEW data can be reached only through m_sliceCache.
	 */
	protected enum VolumeSliceDataType {
		SLICE, AUTOFOCUS, RENDERED, RENDERED_PREVIEW
	};
	/**
	 * One fetched slice: the slicer options it was made with, row-major pixels in m_Data (width
	 * times height) and, for rendered modes, the volume block in m_Data2 that is handed to the
	 * renderer.
	 */
	protected class VolumeSliceData {
		public VolumeSliceData() {
			m_Type = VolumeSliceDataType.SLICE;
		}
		public VolumeSliceData(VolumeSlicerOptions slicerOpt) {
			m_Type = VolumeSliceDataType.SLICE;
			m_Options = slicerOpt.clone();
		}
		VolumeSliceDataType m_Type;
		/**
		 * Random id given to each new instance and kept by clone.
		 */
		Integer m_Id = new Integer((int)(Math.random()* Integer.MAX_VALUE));
		VolumeSlicerOptions m_Options = new VolumeSlicerOptions();
		
		@Override
		public VolumeSliceData clone() {
			VolumeSliceData d = new VolumeSliceData();
			d.m_Id = m_Id;
			d.m_Options = m_Options.clone(); 
			d.m_Type = m_Type;
			return d;
		}
		
		short [] m_Data = null;
		short [][] m_Data2 = null;
	};
	/**
	 * Single-slot buffers, one per data type. setSliceBuffer fills them and clearSliceBuffer
	 * empties their pixels.
	 */
	private VolumeSliceData m_VolSliceBuffer, m_VolAutofocusBuffer, m_VolRenderedBuffer;
	protected RendererRendParams m_RenderUserParams;

	/**
	 * Starts with the full cube height as the z range and turns nerves and implants on. Slice
	 * geometry stays unset until generate or a slice event fills it from the controller.
	 */
	public PanoramicPanel(VoxelCube cube, CubeOrientation orient, AbstractUI container, PanActionController controller, Color c, Color pc, int position, String moduleKey) {
		super(controller, moduleKey, container, position, cube, orient, false);
		m_Controller = controller;
		m_Color = c;
		m_MinZ = 0;
		m_MaxZ = m_Cube.getSizeZ();
		m_Height = m_MaxZ;
		m_ShowNerves = true;
		m_ShowImplants = true;
		
		m_panAutofocus = new PanoramicAutofocus(m_Controller.m_SliceController, m_Cube); 
		m_Renderer = new PanoramaRenderer();
		m_Renderer.loadRendPresets();
		m_sliceOpts = new VolumeSlicerOptions();
		m_RenderUserParams = new RendererRendParams();
		setBackground(Color.BLACK);
	}
	
	@Override
	protected void createSlicePanePopup() {
		m_ToolPopup = new SlicePanelToolPopup();
		m_ToolPopup.setPixelSize(m_PixelSize_mm);
		m_ToolPopup.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Popup event 1 changes the slab thickness and acts only when the value differs. A
				// single visible panel uses the overload without a position, while a grid passes
				// this panel's position. Event 2 resets the panel's render options, stores the
				// chosen mode's ordinal under option 53 and asks for a new panoramic image.
				switch (e.getID()) {
				case 1:
					if (m_ToolPopup.getThickness() != m_Thickness) {
						m_Thickness = m_ToolPopup.getThickness();
						if (m_VisibleCnt == 1) {
							m_Controller.adjustPanoramaThickness(m_Thickness, false, m_ModuleKey);
						}
						else {
							m_Controller.adjustPanoramaThickness(m_Thickness, false, m_Position, m_ModuleKey);
						}
					}
					break;
				case 2:
					m_Controller.clearRendModeOptions(m_Position, m_ModuleKey);
					m_Controller.setSliceImageOptions(m_Position,
							53,
							m_ToolPopup.getRenderMode().ordinal(), m_ModuleKey);
					m_Controller.updatePanoramicImage(m_Position, m_ModuleKey);
					break;
				}
			}

		});
	}

	/**
	 * Marks the panorama at index m_Position + m_Focus as highlighted; exiting clears the
	 * highlight with -1.
	 */
	@Override
	public void handleMouseEntering() {
		m_MouseOn = true;
		m_Controller.setHighlitedPanorama(m_Position + m_Focus);
	}

	@Override
	public void handleMouseExiting() {
		m_MouseOn = false;
		m_Controller.setHighlitedPanorama(-1);
		repaint();
	}

	/**
	 * Maps the mouse to an image column and a cube z (row plus m_MinZ). Inside the image, the
	 * column's spline x,y and that z are rotated by the controller and the 3x3 HU around the point
	 * is read; outside, HU becomes -1000. Example: x offset 20, scale 2 and mouse x 120 give
	 * column 50.
	 */
	@Override
	public void handleMouseMove(UserActionAdapter e) {
		if (m_Cube == null || m_SplineVec == null)
			return;
		Point pnt = e.getPoint();
		int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
		int y = ((int) ((pnt.y - m_Yoffset) / m_ScaleFactor)) + m_MinZ;
		if (m_MouseOn && (x >= 0) && (x < m_SplineVec.size()) && y >= m_MinZ
				&& y < m_MaxZ) {
			Vec3 vec3 = m_SplineVec.get(x)[0];
			Point3d rotatedPnt = m_Controller.rotatePoint(new Point3d(vec3.x,
					vec3.y, y));
			m_HU = m_Cube.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
			repaint();
		} else {
			m_HU = -1000;
			repaint();
		}
	}

	/**
	 * Starts or extends an annotation for the current action mode: 3 length, 2 angle, 4 and 5
	 * text, 6 and 7 ROI. Coordinates stay fractional, and the column is rounded only for the
	 * bounds test against the rotated spline. Returns true whenever one of these modes is active,
	 * even when the click fell outside the image, so the caller treats the press as consumed.
	 */
	@Override
	public boolean handleMousePress(UserActionAdapter e) {
		boolean inGear = false;
		Point pnt = e.getPoint();
		double x = ((double) (pnt.x - m_Xoffset)) / m_ScaleFactor;
		double y = ((double) (pnt.y - m_Yoffset)) / m_ScaleFactor + m_MinZ;
		int intX = (int) (x + 0.5);
		if (m_CurrentActionMode == 3) {
			if ((intX >= 0) && (intX < m_SplineVecRotated.size())) {
				if (m_MeasuringOn) {
					// A right click or double click ends the current length through storeLength;
					// any other click adds a vertex.
					if(e.isRightDown() || e.getClickCount() > 1) {
						m_Controller.storeLength();
						m_MeasuringOn = false;
					}
					else {
						m_CurrentLength.addPoint(x, y, null);
					}
				} else {
					// Each new annotation is told the data size and m_MinZ, because its points
					// include the z offset.
					m_CurrentLength = m_Controller.newLength(m_ModuleKey,
							m_Slice, m_PolyLength);
					m_CurrentLength.setDataDimensions(m_Width, m_Height, m_MinZ);
					m_CurrentLength.addPoint(x, y, null);
					m_Lengths.add(m_CurrentLength);
					m_MeasuringOn = true;
				}
				repaint();
			}
			inGear = true;
		}

		else if (m_CurrentActionMode == 2) {
			if ((intX >= 0) && (intX < m_SplineVecRotated.size())) {
				if (m_MeasuringOn) {
					m_CurrentAngle.addPoint(x, y, null);
				} else {
					m_CurrentAngle = m_Controller.newAngle(m_ModuleKey, m_Slice);
					m_CurrentAngle.setDataDimensions(m_Width, m_Height, m_MinZ);
					m_CurrentAngle.addPoint(x, y, null);
					m_Angles.add(m_CurrentAngle);
					m_MeasuringOn = true;
				}
				repaint();
			}
			inGear = true;
		} else if (m_CurrentActionMode == 4
				|| m_CurrentActionMode == 5) {
			// Text is placed only inside the image. y already includes m_MinZ, hence the upper
			// bound m_Height + m_MinZ.
			if (x >= 0 && x < m_Width && y >= 0 && y < (m_Height + m_MinZ)) {
				String input = null;
				String vals[] = null;
				String inputs = new String();

				input = (String) JOptionPane.showInputDialog(this, null,
						ImagingLabels.L_AnnotationText,
						JOptionPane.INFORMATION_MESSAGE, null, vals, inputs);
				// A cancelled dialog (null) or blank text creates nothing. Mode 4 creates type 5
				// and stores with true; mode 5 creates type 6 and stores with false.
				if (input != null && !input.trim().equals("")) {
					m_CurrentText = m_Controller.newText(m_ModuleKey, m_Slice,
							(m_CurrentActionMode == 4) ? 5
									: 6);
					m_CurrentText.setValue(input);
					m_CurrentText.setDataDimensions(m_Width, m_Height, m_MinZ);
					m_CurrentText.addPoint(x, y, null);
					m_Controller.storeText((m_CurrentActionMode == 4));
				}
				repaint();
			}
			inGear = true;

		} else if (m_CurrentActionMode == 6
				|| m_CurrentActionMode == 7) {
			// ROIs get no column bounds test. The first press creates the ROI, type 7 for mode 6
			// and type 8 for mode 7, and every corner is rounded to whole pixels.
			if (m_MeasuringOn) {
				m_CurrentROI.addPoint((int) (x + 0.5), (int) (y + 0.5));
			} else {
				m_CurrentROI = m_Controller
						.new2DROI(
								m_ModuleKey,
								m_Slice,
								(m_CurrentActionMode == 6) ? 7
										: 8);
				m_CurrentROI.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentROI.addPoint((int) (x + 0.5), (int) (y + 0.5));
				m_2DROIs.add(m_CurrentROI);
				m_MeasuringOn = true;
			}
			repaint();
			inGear = true;
		}
		return inGear;
	}

	/**
	 * Handles presses on existing objects. The point is only shifted by the offsets; contains
	 * receives the scale separately. A double click on the attached object detaches it and opens
	 * its dialog. Separately, a right click on an activated object of any type except 2 opens the
	 * colour change. Otherwise the hit test may attach an object, which switches to the crosshair
	 * cursor and consumes the event.
	 */
	@Override
	public boolean handleModelessPress(UserActionAdapter e) {
		boolean inGear = false;
		Point pnt = e.getPoint();
		pnt.x -= m_Xoffset;
		pnt.y -= m_Yoffset;
		if (m_AttachedObject != null
				&& m_AttachedObject.contains(pnt, m_ScaleFactor, 0)) {
			if (e.getClickCount() > 1) {
				m_AttachedObject.setAttached(false);
				repaint();
				openDialog();
				inGear = true;
			}
		}
		if (e.isRightDown() && m_AttachedObject != null
				&& m_AttachedObject.activated()) {
			if (m_AttachedObject.getType() != 2) {
				inGear = true;
				colorChangeAction(m_Controller);
			}
		} else {
			activateObject(pnt, e.isShiftDown());
			if (m_Attached) {
				setCursor(crossHairCursor);
				inGear = true;
			}
		}
		return inGear;
	}

	/**
	 * Only text annotations (types 5 and 6) have a dialog. It is prefilled with the current text;
	 * unlike at creation an empty string is accepted, and cancelling keeps the old value.
	 */
	@Override
	public void openDialog() {
		int type = m_AttachedObject.getType();
		if (type == 6
				|| type == 5) {
			String input = null;
			String vals[] = null;
			String inputs = ((Text2D) m_AttachedObject).getValue();
			input = (String) JOptionPane.showInputDialog(this, null,
					ImagingLabels.L_AnnotationText,
					JOptionPane.INFORMATION_MESSAGE, null, vals, inputs);

			if (input != null) {
				((Text2D) m_AttachedObject).setValue(input);
				m_Controller.updateText((Text2D) m_AttachedObject);
			}
		}
	}

	/**
	 * Activates at most one object under the point. findTarget picks an index among the hits, with
	 * changeTarget taken from Shift; that object becomes attached and all other hits are
	 * deactivated. Region ROIs of types 11 and 12 become the controller's current region, and a
	 * miss clears the region with -1. The container's current model is set even after a miss, in
	 * which case null is passed.
	 */
	@Override
	public void activateObject(Point pnt, boolean changeTarget) {
		Model2D targetModel = null;
		Vector<Model2D> targets = gatherHitObjects(pnt, m_ScaleFactor, m_MinZ,
				1, 1, false);

		if (targets.size() > 0) {
			int index = findTarget(m_AttachedObject, targets, changeTarget);
			for (int i = 0; i < targets.size(); i++) {
				Model2D m = targets.get(i);
				if (i == index) {
					m.setActivated(true);
					m_AttachedObject = m;
					targetModel = m;
					m_Attached = true;
					if (m.isROI3D()) {
						m_Controller.repaintROI3D();
					}
				} else
					m.setActivated(false);
			}
		}
		boolean found = false;
		if (targetModel == null)
			m_Controller.setCurrentRegionROI(-1);
		else if (targetModel.getType() == 11
				|| targetModel.getType() == 12) {
			m_Controller.setCurrentRegionROI(targetModel.getAnnotationNumber());
		}

		m_CubeContainer.setCurrentModel2D(targetModel);
		repaint();
	}

	/**
	 * Shows the container's popup at the screen position, only while no object is attached and
	 * popups are allowed by action 63.
	 */
	@Override
	public void handlePopUp(MouseEvent me) {
		if (!m_Attached && m_AllowToolPop) {
			Point p = me.getPoint();
			SwingUtilities.convertPointToScreen(p, this);

			m_CubeContainer.showPopup(p, this);
		}
	}

	/**
	 * Converts the point to a rounded image column and cube z. Length and angle drags replace
	 * their last point while the column is inside the image; ROI drags replace it without a test.
	 * Otherwise an attached object is moved, and m_Drag is set, which is passed on to nerve
	 * drawing.
	 */
	@Override
	public boolean handleMouseDrag(UserActionAdapter e) {
		boolean inGear = false;
		Point pnt = e.getPoint();
		pnt.x = (int) (((double) (pnt.x - m_Xoffset)) / m_ScaleFactor + 0.5);
		pnt.y = (int) (((double) (pnt.y - m_Yoffset)) / m_ScaleFactor + 0.5)
				+ m_MinZ;
		int intX = pnt.x;
		if (m_CurrentActionMode == 3
				&& m_CurrentLength != null) {
			if ((intX >= 0) && (intX < m_SplineVecRotated.size())) {
				m_CurrentLength.replaceLastPnt(pnt);
				repaint();
			}
			inGear = true;
		} else if (m_CurrentActionMode == 2
				&& m_CurrentAngle != null) {
			if ((intX >= 0) && (intX < m_SplineVecRotated.size())) {
				m_CurrentAngle.replaceLastPnt(pnt);
				repaint();
			}
			inGear = true;
		} else if (m_CurrentActionMode == 6
				|| m_CurrentActionMode == 7) {
			m_CurrentROI.replaceLastPnt(pnt);
			repaint();
			inGear = true;
		} else if (m_Attached && m_AttachedObject != null) {
			m_Drag = true;
			m_AttachedObject.move(pnt);
			repaint();
			inGear = true;
		}
		return inGear;
	}

	/**
	 * Finishes gestures. An angle is stored once done, a two-point length once it has two control
	 * points (press then drag), and an ROI once done, after its HU statistics are computed. A
	 * moved attached object is pushed to the controller by type; ROIs recompute HU unless
	 * getMovement returns 2. m_Attached and m_Drag are cleared in every case.
	 */
	@Override
	public void handleMouseRelease(UserActionAdapter e) {
		if (m_CurrentActionMode == 2) {
			if (m_CurrentAngle != null && m_CurrentAngle.done()) {
				m_Controller.storeAngle();
				m_MeasuringOn = false;
				repaint();
			}
		} else if (m_CurrentActionMode == 3
				&& !m_PolyLength && m_CurrentLength != null) {
			if (m_CurrentLength.getCtrlCnt() == 2) {
				m_Controller.storeLength();
				m_MeasuringOn = false;
			}
		} else if (m_CurrentActionMode == 6
				|| m_CurrentActionMode == 7) {
			if (m_CurrentROI.done()) {
				calculateHUStatistics(m_CurrentROI);
				m_Controller
						.storeROI((m_CurrentActionMode == 6));
				m_MeasuringOn = false;
			}

		} else if (m_Attached) {
			if (m_AttachedObject.moved()) {
				int type = m_AttachedObject.getType();
				if (type == 3) {
					m_Controller.updateLength((Length2D) m_AttachedObject);
				} else if (type == 4) {
					m_Controller.updateAngle((Angle2D) m_AttachedObject);
				} else if (type == 5
						|| type == 6) {
					m_Controller.updateText((Text2D) m_AttachedObject);
				} else if (type == 7
						|| type == 8) {
					if (m_AttachedObject.getMovement() != 2) {
						calculateHUStatistics((ROI2D) m_AttachedObject);
					}
					m_Controller.updateROI((ROI2D) m_AttachedObject);
				}
			}
			m_AttachedObject.setAttached(false);
			setCursor(DEFAULT_CURSOR);
			repaint();
		}
		m_Attached = false;
		m_Drag = false;
	}

	/**
	 * Without cube data the crossings are not recomputed and no repaint happens, but the new slice
	 * is still stored for the next calculation.
	 */
	public void setSagittalSlice(int slice) {
		m_SagittalSlice = slice;
		if (m_Cube.dataAvailable()) {
			calcSagittalIntersections();
		} else {
			return;
		}
		repaint();
	}

	public void setDefaultSize() {
		m_Height = m_Cube.getSizeZ();
		setScale();
	}

	/**
	 * In rendered modes the requested slice is replaced by the focus layer, so every panel uses
	 * the same layer. The full-range print number is derived before the m_DepthRange clamp.
	 * Example: a distance of 10 voxels and s 35 give remainder 5, (35 - 5) / 10 = 3, so the number
	 * is 4. The stored slice is truncated to an int.
	 */
	@Override
	protected void setSlice(double s) {
		if (!isSliceMode()) {
			s = (int) m_FocusSlice;
		}
		if (s < 0)
			s = 0;
		double distance = m_Distance / m_PixelSize_mm;
		double rem = s % distance;
		m_FullRangePrintPosition = (int) Math.rint((s - rem) / distance) + 1;
		if (s > m_DepthRange)
			s = m_DepthRange;
		m_Slice = (int) s;
	}

	/**
	 * Fits the image into the panel and then applies the zoom factor, using the smaller of the
	 * width and height scales. Example: 700 available pixels for 350 columns give 2, and 300 for
	 * 200 rows give 1.5, so 1.5 is used. Returns true only when the scale factor changed; offsets
	 * are recomputed either way.
	 */
	public boolean setScale() {
		double wscale, hscale;
		double oldscale = m_ScaleFactor;
		Dimension size = getSize();
		boolean scaleChanged = false;

		// Panels 10 pixels or smaller leave scale and offsets untouched and report no change.
		if (size.getHeight() > 10 && size.getWidth() > 10) {
			wscale = size.width * m_ZoomFactor;
			wscale = (wscale - 2 * AbstractSlicePanel.BORDER)
					/ ((double) m_Width);
			hscale = size.height * m_ZoomFactor;
			hscale = (hscale - 2 * AbstractSlicePanel.BORDER)
					/ ((double) m_Height);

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
			// With a wheel anchor, the offsets shift by how far the anchor moved under the new
			// scale. Example: anchor x 100 and a scale change from 1.0 to 1.2 give ox 20, so an
			// offset of 0 becomes -20. An axis whose image fits into the available space is
			// centred instead.
			if (m_WheelZoomCenterX >= 0) {
				double ox, oy;
				ox = m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX
						* oldscale;
				oy = m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY
						* oldscale;

				int spacex = size.width - 2 * BORDER;
				int spacey = size.height - 2 * BORDER;
				int sizex = (int) (m_Width * m_ScaleFactor);
				int sizey = (int) (m_Height * m_ScaleFactor);

				if (sizex < spacex) {
					m_Xoffset = (((int) (size.width - 2 * BORDER - m_Width
							* m_ScaleFactor)) / 2)
							+ BORDER;
				} else {
					// A positive offset would leave a gap on the left, so it is pinned at 0. A
					// negative one is pulled back when the image's right edge would end inside the
					// available width.
					m_Xoffset = (int) (m_Xoffset - ox);
					if (m_Xoffset < 0) {
						if (sizex + m_Xoffset < spacex) {
							m_Xoffset += spacex - (sizex + m_Xoffset);
						}
					} else {
						m_Xoffset = 0;
					}
				}

				if (sizey < spacey) {
					m_Yoffset = (((int) (size.height - 2 * BORDER - m_Height
							* m_ScaleFactor)) / 2)
							+ BORDER;
				} else {
					m_Yoffset = (int) (m_Yoffset - oy);
					if (m_Yoffset < 0) {
						if (sizey + m_Yoffset < spacey) {
							m_Yoffset += spacey - (sizey + m_Yoffset);
						}
					} else {
						m_Yoffset = 0;
					}

				}

			} else {
				// Without an anchor, the image is centred on both axes with the border added.
				m_Xoffset = (((int) (size.width - 2 * BORDER - m_Width
						* m_ScaleFactor)) / 2)
						+ BORDER;
				m_Yoffset = (((int) (size.height - 2 * BORDER - m_Height
						* m_ScaleFactor)) / 2)
						+ BORDER;
			}
		}
		return scaleChanged;
	}

	@Override
	public void setSelected(boolean selected, boolean generationState) {
		m_Selected = selected;
		m_GenerationState = generationState;
	}

	/**
	 * Full refresh from the slice controller. Order matters: pixel size and distance must be set
	 * before setSlice, the slice before the spline fetches, and width and height before setScale.
	 * The renderer and buffers are cleared, m_OldDataInvalid forces the next fetch past cached
	 * data, and zoom returns to 1. With regen false only the state is refreshed.
	 */
	protected void generate(Object source, boolean regen) {
		SliceControllerPan sc = (SliceControllerPan) source;
		m_PixelSize_mm = sc.getPixelSize();
		m_Thickness = sc.getPanoramicThickness();
		m_Distance = sc.getPanoramicDistance();
		m_MinZ = sc.getDataRangeMin();
		m_MaxZ = sc.getDataRangeMax();
		m_Height = m_MaxZ - m_MinZ;
		SliceController.Grid g = sc.getPanelGrid(m_ModuleKey);
		m_Focus = g.getFocus();
		m_VisibleCnt = g.getPanelCnt();
		m_FocusSlice = sc.getCurrentPanoramic();
		SliceViewOptions opts = sc.getSliceImageOptions(m_Position, m_ModuleKey);
		setSliceViewOptions(opts);
		m_RenderUserParams = getRenderImagePreset(opts);

		// This panel's layer is the focus layer plus its grid position times the panoramic
		// distance in voxels. Example: focus 40, position 1 and a 2 mm distance at 0.2 mm pixels
		// give 10 voxels, so the layer is 50.
		setSlice(m_FocusSlice + (int) (m_Position
				* (m_Distance / m_PixelSize_mm) + 0.5));
		m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
		m_Width = sc.getPanoramicWidth(m_Slice);
		m_SplineVec = sc.getVec3Spline(m_Slice);
		m_SplineCnt = sc.getSplineCount();
		m_AxialSlice = sc.getCurrentAxial() - m_MinZ;
		m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;
		m_SagittalSlice = sc.getCurrentSagittal();
		m_SagittalDistance = sc.getSagittalDistance() / m_PixelSize_mm;
		m_Renderer.clear();
		clearSliceBuffers();
		calcSagittalIntersections();
		setOrientation();
		m_ZoomFactor = 1.0;
		setScale();
		m_OldDataInvalid = true;
		if (regen) {
			regenerate(true, false);
		}
		m_SliceGenerationNeeded = false;
	}

	/**
	 * For each visible sagittal cursor, collects the image columns whose spline x lies within one
	 * voxel of that sagittal x and merges neighbours with optimizeLines. Positions are 1-based;
	 * the focus cursor has m_FocusSagittal + 1. Example: focus 1, three cursors, sagittal 200,
	 * distance 10. The first loop makes 200 at position 2 and 190 at position 1, each inserted at
	 * the front, and the second loop appends 210 at position 3. The order is therefore 190, 200,
	 * 210. An empty spline keeps the old cache.
	 */
	protected void calcSagittalIntersections() {
		if (m_SplineVec == null || m_SplineVec.size() == 0) {
			return;
		}
		m_SagittalLineCache = new Vector<SagittalSection>();
		int slice, i;
		Vector<Integer> crossingColumns = new Vector<Integer>();
		SagittalSection sagSec;
	
		for (int s = 0; s < m_FocusSagittal + 1; s++) {
			slice = m_SagittalSlice - s
					* ((int) (m_SagittalDistance + 0.5));
			sagSec = new SagittalSection(slice, m_FocusSagittal - s + 1);
			for (i = 0; i < m_SplineVec.size(); i++) {
				Vec3 pnt = (m_SplineVec.get(i))[0];
				if (Math.abs(pnt.x - slice) < 1) {
					crossingColumns.add(new Integer(i));
				}
			}
			crossingColumns = optimizeLines(crossingColumns);
			int sagittalLines[] = new int[crossingColumns.size()];
			for (i = 0; i < crossingColumns.size(); i++) {
				sagittalLines[i] = crossingColumns.get(i).intValue();
			}
			sagSec.setSagittalLines(sagittalLines);
			m_SagittalLineCache.add(0, sagSec);
			crossingColumns.clear();
		}
		
		int nextCnt = m_VisibleSagittalCnt - m_FocusSagittal;
		for (int s = 1; s < nextCnt; s++) {
			slice = m_SagittalSlice + s
					* ((int) (m_SagittalDistance + 0.5));
			sagSec = new SagittalSection(slice, m_FocusSagittal + s + 1);
			for (i = 0; i < m_SplineVec.size(); i++) {
				Vec3 pnt = (m_SplineVec.get(i))[0];
				if (Math.abs(pnt.x - slice) < 1) {
					crossingColumns.add(new Integer(i));
				}
			}
			crossingColumns = optimizeLines(crossingColumns);
			int sagittalLines[] = new int[crossingColumns.size()];
			for (i = 0; i < crossingColumns.size(); i++) {
				sagittalLines[i] = crossingColumns.get(i).intValue();
			}
			sagSec.setSagittalLines(sagittalLines);
			m_SagittalLineCache.add(sagSec);
			crossingColumns.clear();
		}
		
	}

	/**
	 * Compares the orientation's left angle of the first and last spline points, both taken
	 * relative to the orientation centre. The label is R when the first angle is not larger,
	 * otherwise L; an empty rotated spline keeps the current label.
	 */
	protected void setOrientation() {
		if (m_SplineVecRotated == null || m_SplineVecRotated.isEmpty())
			return;
		Vec3 first, last;
		first = m_SplineVecRotated.get(0)[0];
		last = m_SplineVecRotated
				.get(m_SplineVecRotated.size() - 1)[0];

		Vec3 center = new Vec3(m_Orientation.getCenter());
		first = first.sub(center);
		last = last.sub(center);

		double fAngle = m_Orientation.getLeftAngle(first);
		double lAngle = m_Orientation.getLeftAngle(last);

		if (fAngle <= lAngle) {
			m_OrientationLabel = "R";
		} else {
			m_OrientationLabel = "L";
		}
	}

	/**
	 * Collapses runs in which each index is within 1 of the previous one into their integer mean.
	 * Example: 10, 11, 12, 40, 41 become 11 and 40 (81 / 2 truncates). An empty input yields a new
	 * empty vector, and a single element returns the same vector unchanged.
	 */
	private Vector<Integer> optimizeLines(Vector<Integer> lines) {
		Vector<Integer> optimalLines = new Vector<Integer>();
		if (lines.size() == 0 || lines == null) {
			return optimalLines;
		}
		if (lines.size() == 1) {
			return lines;
		}
		int previous = (lines.get(0)).intValue();
		int average = previous;
		int cnt = 1;
		for (int i = 1; i < lines.size(); i++) {
			int value = lines.get(i).intValue();
			if (value == previous + 1 || value == previous - 1
					|| value == previous) {
				average += value;
				cnt++;
			} else {
				optimalLines.add(new Integer(average / cnt));
				average = value;
				cnt = 1;
			}
			previous = value;
		}
		optimalLines.add(new Integer(average / cnt));
		return optimalLines;
	}

	/**
	 * Applies tool and display toggles after the base class has handled the event. Ids 32 and 27
	 * reset the action mode to 0 and deactivate the attached object; 6 and 7 reset the mode only
	 * when switched on. The ruler, millimetre and clear-view toggles flush the scale copy, because
	 * rulers are drawn into that copy. Every event ends with a repaint.
	 */
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		super.actionModeChangePerformed(event);
		int id = event.getID();
		boolean on = event.on();
		if (id == 32
				|| id == 27) {
			m_CurrentActionMode = 0;
			m_PreviousActionMode = m_CurrentActionMode;
			setCursor(DEFAULT_CURSOR);
			if (m_AttachedObject != null)
				m_AttachedObject.setActivated(false);
		} else if (id == 6) {
			if (on)
				m_CurrentActionMode = 0;
		} else if (id == 7) {
			if (on)
				m_CurrentActionMode = 0;
		} else if (id == 32
				|| id == 27) {
			m_CurrentActionMode = 0;
			if (m_AttachedObject != null)
				m_AttachedObject.setActivated(false);
		} else if (id == 11) {
			m_ShowSagittal = on;
		} else if (id == 34) {
			m_ShowAllSagittal = on;
		} else if (id == 13) {
			m_ShowHorizontal = on;
			m_ShowAxial = on;
		} else if (id == 33) {
			m_ShowAllAxial = on;
		} else if (id == 9) {
			flushScaleCopyCache();
			m_ShowRulers = on;
		} else if (id == 76) {
			flushScaleCopyCache();
			m_ShowRulersInMM = on;
		} else if (id == 20) {
			m_ClearView = on;
			flushScaleCopyCache();
			repaint();
		} else if (id == 17) {
			m_ShowNumbers = on;
		} else if (id == 58) {
			// Full-range printing is driven only by the panel at position 0. Switching it on also
			// turns generation on; switching it off resets the print position.
			if (m_Position == 0) {
				if (on) {
					m_GenerationState = on;
				} else {
					// reset image position
					m_FullRangePosition = 0;
				}
				m_FullRangePrint = on;
			}
		} else if (id == 60) {
			// Quick shot makes paint invert the cached image, and it applies only to the selected
			// panel of the event's module.
			if (m_Selected && m_ModuleKey.equals(event.getModuleKey())) {
				m_Quickshot = on;
			}
		} else if (id == 63) {
			m_AllowToolPop = on;
		}
		repaint();
	}

	/**
	 * Freshly projected implants start deactivated, so no earlier selection carries over to the
	 * new projection.
	 */
	protected void inactivateImplants() {
		if (m_I2d != null)
			for (int i = 0; i < m_I2d.size(); i++) {
				m_I2d.get(i).setActivated(false);
			}
	}

	/**
	 * Drops the pixel arrays of the three buffers while keeping their option objects, then clears
	 * the optional cache.
	 */
	public void clearSliceBuffers() {	
		clearSliceBuffer(VolumeSliceDataType.SLICE);
		clearSliceBuffer(VolumeSliceDataType.AUTOFOCUS);
		clearSliceBuffer(VolumeSliceDataType.RENDERED);
		
		if (m_sliceCache != null) {
			m_sliceCache.clearSliceCache();
		}
	}

	/**
	 * Reacts to slice-controller events whose source is a SliceControllerPan. While generation is
	 * on, the affected fields are copied from the controller and the panel regenerates or
	 * repaints. While it is off, m_SliceGenerationNeeded is set so that a later event catches up.
	 * Events 40 and 5, 16, 6, 27 act for this panel only when isEventForMe holds or an update is
	 * pending.
	 */
	public void sliceChangePerformed(SliceChangeEvent event) {
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		// Event 38 runs a full generate only if an earlier event was skipped while generation was
		// off.
		if (id == 38) {
			if (this.m_GenerationState && m_SliceGenerationNeeded) {
				SliceControllerPan sc = (SliceControllerPan) event
						.getSource();
				SliceViewOptions opts = sc.getSliceImageOptions(
						m_Position, m_ModuleKey);
				setSliceViewOptions(opts);
				generate(event.getSource(), true);
			}
			return;
		}
		else if (id == 40) {
			// Event 40 refreshes the view options, slice geometry and render preset, then
			// regenerates with interpolation.
			if (this.m_GenerationState) {
				if (isEventForMe(event) || m_SliceGenerationNeeded) {
					SliceControllerPan sc = (SliceControllerPan) event
							.getSource();
					SliceViewOptions opts = sc.getSliceImageOptions(
							m_Position, m_ModuleKey);
					setSliceViewOptions(opts);
					m_FocusSlice = sc.getCurrentPanoramic();
					setSlice(m_FocusSlice + (int) (m_Position
							* (m_Distance / m_PixelSize_mm) + 0.5));
					m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
					m_Width = sc.getPanoramicWidth(m_Slice);
					m_SplineVec = sc.getVec3Spline(m_Slice);
					m_SplineCnt = sc.getSplineCount();
					m_RenderUserParams = getRenderImagePreset();
					setScale();
					// The sharpen buffer is dropped so that getSliceAsImage rebuilds it from the
					// new data instead of reusing the previous slice's pixels.
					m_SharpenBuffer = null;
					regenerate(true, false);
					m_SliceGenerationNeeded = false;
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if (id == 5
				|| id == 16
				|| id == 6
				|| id == 27) {
			// Thickness, distance or layer changes refresh all slice geometry, axial and sagittal
			// cursors, crossings and orientation. Zoom is reset except for event 6.
			if (this.m_GenerationState) {
				if (isEventForMe(event) || m_SliceGenerationNeeded) {
					SliceControllerPan sc = (SliceControllerPan) event
							.getSource();
					m_Thickness = sc.getPanoramicThickness();
					m_Distance = sc.getPanoramicDistance();
					m_FocusSlice = sc.getCurrentPanoramic();
					setSliceViewOptions(event);
					setSlice(m_FocusSlice + (int) (m_Position
							* (m_Distance / m_PixelSize_mm) + 0.5));
					m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
					m_Width = sc.getPanoramicWidth(m_Slice);
					m_SplineVec = sc.getVec3Spline(m_Slice);
					m_SplineCnt = sc.getSplineCount();
					m_AxialSlice = sc.getCurrentAxial() - m_MinZ;
					m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;
					m_SagittalSlice = sc.getCurrentSagittal();
					m_SagittalDistance = sc.getSagittalDistance() / m_PixelSize_mm;
					calcSagittalIntersections();
					setOrientation();
					// event 6 keeps the current zoom
					if (id != 6) {
						m_ZoomFactor = 1.0;
					}
					setScale();
					m_OldDataInvalid = true;
					// changeOn marks a change in progress: a fast image without interpolation now
					// (in rendered modes the preview type), and the interpolated image once the
					// change ends.
					if (changeOn) {
						regenerate(false, false);
					} else {
						regenerate(true, false);
					}
					m_SliceGenerationNeeded = false;
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 0) {
			// Event 0: while the change is in progress only the panel at position 0 follows. When
			// it ends, every panel refreshes with interpolation and recomputes its sagittal
			// crossings.
			if (this.m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event
						.getSource();
				if (changeOn) {
					if (m_Position == 0) {
						m_Thickness = sc.getPanoramicThickness();
						m_Distance = sc.getPanoramicDistance();
						m_FocusSlice = sc.getCurrentPanoramic();
						setSlice(m_FocusSlice + (int) (m_Position
								* (m_Distance / m_PixelSize_mm) + 0.5));
						m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
						m_Width = sc.getPanoramicWidth(m_Slice);
						m_SplineVec = sc.getVec3Spline(m_Slice);
						setScale();
						m_OldDataInvalid = true;
						regenerate(false, false);
					}
				} else {
					m_Thickness = sc.getPanoramicThickness();
					m_Distance = sc.getPanoramicDistance();
					m_FocusSlice = sc.getCurrentPanoramic();
					setSlice(m_FocusSlice + (int) (m_Position
							* (m_Distance / m_PixelSize_mm) + 0.5));
					m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
					m_Width = sc.getPanoramicWidth(m_Slice);
					m_SplineVec = sc.getVec3Spline(m_Slice);
					calcSagittalIntersections();
					setScale();
					regenerate(true, false);
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 2) {
			// Axial moves only shift the cursor lines, so a repaint is enough. m_AxialSlice stays
			// relative to m_MinZ.
			if (this.m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event
						.getSource();
				m_AxialSlice = sc.getCurrentAxial() - m_MinZ;
				m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;
				repaint();
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 3) {
			// A sagittal move changes which columns the cursors cross, so the crossings are
			// recomputed before the repaint.
			if (this.m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event
						.getSource();
				m_SagittalSlice = sc.getCurrentSagittal();
				m_SagittalDistance = sc.getSagittalDistance() / m_PixelSize_mm;
				calcSagittalIntersections();
				repaint();
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 17) {
			// A new z range changes the image height, so the buffers are cleared and the zoom
			// reset before regenerating.
			if (this.m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event
						.getSource();
				m_MinZ = sc.getDataRangeMin();
				m_MaxZ = sc.getDataRangeMax();
				m_Height = m_MaxZ - m_MinZ;
				m_AxialSlice = sc.getCurrentAxial() - m_MinZ;
				m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;
				m_ZoomFactor = 1.0;
				setScale();
				m_OldDataInvalid = true;
				clearSliceBuffers();
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 18) {
			// Event 18 reloads everything, pixel size included, in the same dependency order as
			// generate.
			if (this.m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event
						.getSource();
				m_PixelSize_mm = sc.getPixelSize();
				m_Thickness = sc.getPanoramicThickness();
				m_Distance = sc.getPanoramicDistance();
				m_FocusSlice = sc.getCurrentPanoramic();
				setSlice(m_FocusSlice + (int) (m_Position
						* (m_Distance / m_PixelSize_mm) + 0.5));

				m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
				m_Width = sc.getPanoramicWidth(m_Slice);
				m_SplineVec = sc.getVec3Spline(m_Slice);
				m_MinZ = sc.getDataRangeMin();
				m_MaxZ = sc.getDataRangeMax();
				m_Height = m_MaxZ - m_MinZ;
				m_AxialSlice = sc.getCurrentAxial() - m_MinZ;
				m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;
				m_SagittalSlice = sc.getCurrentSagittal();
				m_SagittalDistance = sc.getSagittalDistance() / m_PixelSize_mm;
				calcSagittalIntersections();
				setOrientation();
				m_ZoomFactor = 1.0;
				setScale();
				m_OldDataInvalid = true;
				clearSliceBuffers();
				m_RenderUserParams = getRenderImagePreset();
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 19) {
			// A rotation changes only the rotated spline and therefore the orientation label;
			// m_Slice and the unrotated spline stay as they are.
			if (this.m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event
						.getSource();
				m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
				setOrientation();
				m_OldDataInvalid = true;
				clearSliceBuffers();
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 20) {
			// Event 20 drops every image and buffer and turns generation off, so paint draws
			// nothing beyond the base until generation is re-enabled.
			m_Image = null;
			flushScaleCopyCache();
			m_LastImage = null;
			m_SliceBuffer = null;
			m_Renderer.clear();
			m_Renderer.resetRayTracingPanel();
			clearSliceBuffers();
			repaint();
			this.m_GenerationState = false;
		} else if (id == 21) {
			// Event 21 regenerates only in slice or autofocus mode and reuses cached data when it
			// still matches.
			if (m_GenerationState) {
				RenderMode renderMode = m_ImageOpts.getRenderMode();
				if (renderMode != RenderMode.REND_NOREND 
						&& renderMode != RenderMode.REND_AUTOFOCUS) {
					return;
				}
				regenerate(true, true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 28) {
			// Resize. When the scale changed and an unscaled image exists, that image is rescaled
			// instead of fetched again; without one, the slice is regenerated. An unchanged scale
			// still repaints, because the centring offsets may have moved.
			flushScaleCopyCache();
			if (setScale()) {
				if (m_GenerationState) {
					if (m_LastImage != null) {
						m_Image = scaleImage(m_LastImage, true, false);
						generateScaleCopy();
						repaint();
					} else {
						regenerate(true, true);
					}
				} else {
					m_SliceGenerationNeeded = true;
				}
			} else if (m_GenerationState)
				repaint();
		} else if (id == 29) {
			// Grid layout change; zoom resets for any key. For this module, focus and panel count
			// are reloaded and the image is regenerated; while not generating with a single panel,
			// the data is dropped instead. Key PA updates the axial cursor count in module PP, and
			// key PS updates the sagittal count and crossings.
			SliceControllerPan sc = (SliceControllerPan) event
					.getSource();
			String key = event.getKey();
			m_ZoomFactor = 1.0;
			flushScaleCopyCache();
			if (m_ModuleKey.equals(key)) {
				SliceController.Grid g = sc.getPanelGrid(key);
				if (m_GenerationState) {
					m_RenderUserParams = getRenderImagePreset();
					m_Focus = g.getFocus();
					m_VisibleCnt = g.getPanelCnt();
					m_Distance = sc.getPanoramicDistance();
					m_FocusSlice = sc.getCurrentPanoramic();
					setSlice(m_FocusSlice + (int) (m_Position
							* (m_Distance / m_PixelSize_mm) + 0.5));

					regenerate(true, true);
				} else {
					m_SliceGenerationNeeded = true;
					if (g.getPanelCnt() == 1) {
						m_OldDataInvalid = true;
						clearSliceBuffers();
						m_Renderer.clear();
					}
				}
			} else if (key.equals("PA") && m_ModuleKey.equals("PP")) {
				SliceController.Grid g = sc.getPanelGrid(key);
				m_VisibleAxialCnt = g.getPanelCnt();
				m_FocusAxial = g.getFocus();
				if (m_GenerationState) {
					repaint();
				}
			} else if (key.equals("PS")) {
				SliceController.Grid g = sc.getPanelGrid(key);
				m_VisibleSagittalCnt = g.getPanelCnt();
				m_FocusSagittal = g.getFocus();
				calcSagittalIntersections();
				if (m_GenerationState) {
					repaint();
				}
			}
		} else if (id == 13) {
			// Spacing changes only redraw the cursors; sagittal spacing also needs new crossings.
			if (this.m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event
						.getSource();
				m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;
				repaint();
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 15) {
			if (this.m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event
						.getSource();
				m_SagittalDistance = sc.getSagittalDistance() / m_PixelSize_mm;
				calcSagittalIntersections();
				repaint();
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 37) {
			// A highlight is taken only when more than one cursor of that kind is shown, and the
			// panel repaints only if one was taken.
			if (this.m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan) event
						.getSource();
				boolean paint = false;
				if (m_VisibleAxialCnt > 1) {
					m_HighlightedAxial = sc.getHighlitedAxial();
					paint = true;
				}
				if (m_VisibleSagittalCnt > 1) {
					m_HighlightedSagittal = sc.getHighlitedSagittal();
					paint = true;
				}
				if (paint)
					repaint();
			}
		} else if (id == 42) {
			// Event 42 applies sub-option changes to this panel only, with the same changeOn rule
			// for interpolation.
			if (this.m_GenerationState) {
				if (isEventForMe(event)) {
					debugPanel(" SLICE_SUB_CHANGE ");
					setSliceViewOptions(event);
					if (this.m_GenerationState) {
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
	}

	/**
	 * Reprojects implants and nerves onto the current layer, passing the thickness in whole voxels
	 * (truncated). Event 16 acts only when an update is pending; 6 refreshes nerves, 1 implants, 8
	 * both, and 9 both but only for this module's key. While generation is off, the other events
	 * set m_ModelGenerationNeeded.
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();
		boolean multipleChange = event.getState();
		if (id == 16) {
			if (this.m_GenerationState && m_ModelGenerationNeeded) {
				PlanController plan = (PlanController) event.getSource();
				m_I2d = plan.getPanoramicImplantProjection(m_Slice, m_SplineVec, m_MaxZ, (int) (m_Thickness / m_PixelSize_mm));
				m_N2d = plan.getPanoramicNerveProjection(m_Slice, m_SplineVec, (int) (m_Thickness / m_PixelSize_mm));
				inactivateImplants();
				repaint();
				m_ModelGenerationNeeded = false;
			}
		} else if (id == 6) {
			if (this.m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				m_N2d = plan.getPanoramicNerveProjection(m_Slice, m_SplineVec, (int) (m_Thickness / m_PixelSize_mm));
				repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
		} else if (id == 1) {
			if (this.m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				m_I2d = plan.getPanoramicImplantProjection(m_Slice, m_SplineVec, m_MaxZ, (int) (m_Thickness / m_PixelSize_mm));
				inactivateImplants();
				repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
		} else if (id == 8) {
			if (this.m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				m_I2d = plan.getPanoramicImplantProjection(m_Slice, m_SplineVec, m_MaxZ, (int) (m_Thickness / m_PixelSize_mm));
				m_N2d = plan.getPanoramicNerveProjection(m_Slice, m_SplineVec, (int) (m_Thickness / m_PixelSize_mm));
				inactivateImplants();
				repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
		} else if (id == 9) {
			String key = ((ModelChangeEvent3D) event).getModuleKey();
			if (!key.equals(m_ModuleKey))
				return;
			if (this.m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				m_I2d = plan.getPanoramicImplantProjection(m_Slice, m_SplineVec, m_MaxZ, (int) (m_Thickness / m_PixelSize_mm));
				m_N2d = plan.getPanoramicNerveProjection(m_Slice, m_SplineVec, (int) (m_Thickness / m_PixelSize_mm));
				inactivateImplants();
				repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
		}
	}

	/**
	 * Slice mode covers the plain and autofocus modes; every other mode goes through the renderer.
	 */
	public boolean isSliceMode() {
		RenderMode mode = m_ImageOpts.getRenderMode();
		if (mode == RenderMode.REND_NOREND || mode == RenderMode.REND_AUTOFOCUS) {
			return true;
		}
		return false;
	}

	/**
	 * Reloads the annotations of this module's current layer. Event 9 is handled before the key
	 * filter, so it reaches every module; it reloads all kinds only when generating with an update
	 * pending, and otherwise sets the pending flag, even while generating. Events 7 and 6 also end
	 * the measuring gesture.
	 */
	@Override
	public void annotationChangePerformed(AnnotationChangeEvent event) {
		AnnotationController ac = (AnnotationController) event.getSource();
		String key = event.getModuleKey();
		int id = event.getID();
		if (id == 9) {
			if (this.m_GenerationState && m_AnnoGenerationNeeded) {
				m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
				m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
				m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
				m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
			return;
		} else if (!key.equals(m_ModuleKey)) {
			return;
		} else if (id == 8
				|| id == 5) {
			if (this.m_GenerationState) {
				m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
				m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
				m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
				m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
		} else if (id == 1) {
			if (this.m_GenerationState) {
				m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
		} else if (id == 2) {
			if (this.m_GenerationState) {
				m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
		} else if (id == 3) {
			if (this.m_GenerationState) {
				m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
		} else if (id == 4) {
			if (this.m_GenerationState) {
				m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
		} else if (id == 7) {
			m_MeasuringOn = false;
			if (this.m_GenerationState) {
				m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
		} else if (id == 6) {
			m_MeasuringOn = false;
			if (this.m_GenerationState) {
				m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
		}
		if (this.m_GenerationState)
			repaint();
	}

	/**
	 * Replaces every wheel listener with one that moves the panoramic focus by 4 layers per wheel
	 * event, down for non-positive rotation, staying within 0 and m_SplineCnt - 1. The listener is
	 * created once and then reused.
	 */
	@Override
	public void setLayerAdjMode() {
		MouseWheelListener lsn[] = getMouseWheelListeners();
		for (MouseWheelListener mouseWheelListener : lsn) {
			removeMouseWheelListener(mouseWheelListener);
		}
		if (m_LayerMouseWheelListener == null) {
			m_LayerMouseWheelListener = new MouseWheelListener() {

				public void mouseWheelMoved(MouseWheelEvent mwe) {
					if (mwe.getWheelRotation() > 0) {
						int slice = (int) (m_FocusSlice + 4.0);
						if (slice < m_SplineCnt)
							m_Controller.setPanoramicFocus(slice, false);
					} else {
						int slice = (int) (m_FocusSlice - 4.0);
						if (slice >= 0)
							m_Controller.setPanoramicFocus(slice, false);
					}

				}
			};
		}
		m_MouseWheelListener = m_LayerMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}
	
	/**
	 * Replaces every wheel listener with the zoom listener, which is created once and then reused.
	 */
	@Override
	public void setZoomMode() {
		MouseWheelListener lsn[] = getMouseWheelListeners();
		for (MouseWheelListener mouseWheelListener : lsn) {
			removeMouseWheelListener(mouseWheelListener);
		}
		if (m_ZoomMouseWheelListener == null) {
			m_ZoomMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent mwe) {
					Point pnt = mwe.getPoint();
					// The anchor is the unscaled image pixel under the mouse, clamped into the
					// image.
					m_WheelZoomCenterX = (int) ((double) (pnt.x - m_Xoffset) / m_ScaleFactor);
					m_WheelZoomCenterY = (int) ((double) (pnt.y - m_Yoffset) / m_ScaleFactor);
					if (m_WheelZoomCenterX < 0)
						m_WheelZoomCenterX = 0;
					if (m_WheelZoomCenterY < 0)
						m_WheelZoomCenterY = 0;
					if (m_WheelZoomCenterX > m_Width - 1)
						m_WheelZoomCenterX = m_Width - 1;
					if (m_WheelZoomCenterY > m_Height - 1)
						m_WheelZoomCenterY = m_Height - 1;
					double zoom;
					// Each wheel step multiplies the zoom by 0.95 or divides it by 0.95. The
					// result is clamped to 0.4..4.0 and applied only when strictly inside that
					// range, so a step that would reach a limit leaves the zoom unchanged.
					// Example: 3.9 / 0.95 is about 4.1, which is clamped to 4.0 and ignored.
					if (mwe.getWheelRotation() > 0)
						zoom = m_ZoomFactor * 0.95;
					else
						zoom = m_ZoomFactor / 0.95;
					if (zoom > 4.0)
						zoom = 4.0;
					if (zoom < 0.4)
						zoom = 0.4;
					if (zoom < 4.0 && zoom > 0.4) {
						// With Ctrl held, every sibling PanoramicPanel that is generating takes
						// this zoom and anchor later on the event thread. Each one rescales its
						// last image, or regenerates when it has none.
						if (mwe.isControlDown()) {
							// zoom all
							m_ZoomFactor = zoom;
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									Container parent = getParent();
									int i = parent.getComponentCount();
									for (int j = 0; j < i; j++) {
										Component c = parent.getComponent(j);
										if (!(c instanceof PanoramicPanel))
											continue;

										PanoramicPanel spp = (PanoramicPanel) c;
										if (spp.m_GenerationState) {
											spp.m_ZoomFactor = m_ZoomFactor;
											spp.m_WheelZoomCenterX = m_WheelZoomCenterX;
											spp.m_WheelZoomCenterY = m_WheelZoomCenterY;
											spp.flushScaleCopyCache();
											spp.m_Image = null;
											spp.setScale();
											if (spp.m_LastImage != null) {
												spp.flushScaleCopyCache();		
												spp.m_Image = spp.scaleImage(
														spp.m_LastImage, true,
														false);
												spp.repaint();
											} else {
												spp.regenerate(true, true);
											}
										}
									}
								}
							});

						} else {
							// zoom only focused slice
							m_ZoomFactor = zoom;
							setScale();
							if (m_LastImage != null) {
								flushScaleCopyCache();		
								m_Image = scaleImage(m_LastImage, true, false);
								repaint();
							} else {
								regenerate(true, true);
							}
						}
					}

				}
			};
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}

	@Override
	public String getModuleKey() {
		return m_ModuleKey;
	}

	@Override
	public Color getColor() {
		return m_Color;
	}

	/**
	 * Panel-sized composite of the scaled image with rulers and curve id. It is null after
	 * flushScaleCopyCache and is rebuilt on the next paint.
	 */
	private BufferedImage m_ScaleCopy = null;
	
	/**
	 * Draws the scaled image at the current offsets into a new ARGB image of panel size. It is
	 * skipped when the panel has no size or there is no image, which leaves the previous copy in
	 * place.
	 */
	@Override
	protected void generateScaleCopy() {
		int width = getWidth();
		int height = getHeight();
		Graphics2D g2d;
		if (width > 0 && height > 0 && m_Image != null) {
			m_ScaleCopy = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_ARGB);
			g2d = m_ScaleCopy.createGraphics();
			g2d.drawImage(m_Image, m_Xoffset, m_Yoffset, null);
			if (!m_ClearView) {
				paintScale(g2d, m_ScaleFactor, BORDER, false, false);
				paintPanoramicCurveId(g2d, width, height);
			}
			g2d.dispose();
		}
	}
	
	/**
	 * Draws the cached composite, inverted in quick-shot mode, then the live overlays: annotations
	 * and models, cursors, scale text and orientation label. The overlays are redrawn on every
	 * paint and are not part of the cache, so moving an object needs no new composite. Nothing
	 * beyond the base paint happens without an image, cube data and generation on.
	 */
	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		super.paint(g);
		if (m_Image != null && m_Cube.dataAvailable() && m_GenerationState) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			if (m_ScaleCopy != null) {
				g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy)
						: m_ScaleCopy, 0, 0, null);
			} else {
				generateScaleCopy();
				g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy)
						: m_ScaleCopy, 0, 0, null);
			}
			if (getWidth() > 0 && getHeight() > 0) {
				paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
				paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
				if (m_ShowNumbers) {
					CubeOrientation.paintScaleText(g2, m_ScaleFactor, 10, 17);
				}
				paintOrientationLabels(g2, getWidth(), getHeight(), 0, 1, 1);
			}
			g2.setColor(Color.WHITE);
		}
	}

	/**
	 * Draws the ruler frame and tick scales unless rulers are off or clear view is on. A print
	 * frames the image on all four sides at the margin; on screen only the left and top edges are
	 * drawn at the border. mmUnit is screen pixels per millimetre: 0.2 mm pixels at scale 2 give
	 * 10.
	 */
	public void paintScale(Graphics2D g, double scale, int margin,
			boolean print, boolean color) {
		if (m_ClearView || !m_ShowRulers) {
			return;
		}
		g.setStroke(new BasicStroke(1));
		if (color)
			g.setColor(m_Color);
		else
			g.setColor(Color.WHITE);
		if (print) {
			int y1, y2, x1, x2;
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
			int y1, y2, x1, x2;
			int height = getHeight();
			int width = getWidth();
			y1 = BORDER;
			y2 = height - BORDER;
			x1 = BORDER;
			x2 = width - BORDER;
			g.drawLine(x1, y1, x1, y2);
			g.drawLine(x1, y1, x2, y1);
		}
		int h;
		double mmUnit = -1;
		if (m_PixelSize_mm > 0.000001)
			mmUnit = (1. / m_PixelSize_mm) * m_ScaleFactor;
		if (mmUnit > 0 && m_Image != null) {
			int w = m_Image.getWidth();
			h = m_Image.getHeight();
			// X - firstTick tells how long until next mark
			double xv;
			// When panned left, the ruler starts at the first visible millimetre. firstTick is the
			// pixel remainder up to the next mark. For example, xv=3.26 at 10 pixels a millimetre
			// gives xValPos 3 and firstTick -2.
			if (m_Xoffset < 0) {
				xv = -1 * m_Xoffset / mmUnit;
				int xValPos = (int) (xv + 0.5);
				int firstTick = (int) ((xValPos - xv) * mmUnit);
				paintScaleX(g, xValPos, firstTick, getHeight() - 2 * BORDER, w,
						mmUnit, getColor(), m_ShowRulersInMM);
			} else {
				paintScaleX(g, 0, m_Xoffset, getHeight()
						- 2 * BORDER, w, mmUnit, getColor(), m_ShowRulersInMM);
			}
			
			// Y - firstTick tells how long until next mark
			
			double yv = (double) m_Height * m_PixelSize_mm;
			// The vertical scale starts from the image height in millimetres, and the part hidden
			// by panning up is subtracted. Example: 200 rows of 0.2 mm give 40 mm; a y offset of
			// -30 at 10 pixels per millimetre gives 37 mm and a first tick at 0.
			if (m_Yoffset < 0) {
				yv += ((double) m_Yoffset) / mmUnit;
				int yValPos = (int) (yv + 0.5);
				int firstTick = (int) ((yv - yValPos) * mmUnit);
				paintScaleY(g, yValPos, BORDER, firstTick, getHeight() - 2
						* BORDER, mmUnit, getColor(), m_ShowRulersInMM);
			} else {
				int yValPos = (int) (yv + 0.5);
				paintScaleY(g, yValPos, BORDER, m_Yoffset, h, mmUnit,
						getColor(), m_ShowRulersInMM);
			}
		}
	}

	/**
	 * Cursor lines are hidden in clear view and during full-range printing.
	 */
	@Override
	public void paintCursors(Graphics2D g2, double scale, int xOffset, int yOffset,
			boolean print, boolean color, boolean hideList[]) {
		if (m_ClearView || m_FullRangePrint)
			return;
		g2.setStroke(new BasicStroke(1));
		paintAxials(g2, scale, xOffset, yOffset, print, color);
		paintSagittals(g2, scale, xOffset, yOffset, print, color);
	}

	/**
	 * Draws the axial cursors as horizontal lines: first the focus cursor, then the earlier ones
	 * counting back from it, then the later ones up to the visible count, each a rounded axial
	 * spacing apart. The highlighted cursor is white. When lines are hidden, only ticks of tickLen
	 * are drawn at both ends; in print, tickLen is a sixteenth of the scaled cube height. Labels
	 * are 1-based.
	 */
	protected void paintAxials(Graphics2D g, double scale, int xOffset, int yOffset,
			boolean print, boolean colorImg) {
		if (m_FullRangePrint) {
			return;
		}
		int prevY = -1;
		int y1, y2, x1, x2, slice;
		Color color;
		Color labelColor;

		if (!colorImg) {
			color = Color.WHITE;
			labelColor = Color.DARK_GRAY;
		} else {
			color = CubeOrientation.AXIAL;
			labelColor = CubeOrientation.AXIAL;
		}

		g.setStroke(new BasicStroke(1));

		// draw focus
		if (m_HighlightedAxial == m_FocusAxial) {
			g.setColor(Color.WHITE);
		} else {
			g.setColor(color);
		}
		int tickLen = 30; // length of ticks at the end of indicator
		if (print) {
			x1 = xOffset;
			x2 = (int) (m_Width * scale) + xOffset;
			tickLen = (int) ((m_Cube.getSizeZ() * scale) / 16. + 0.5);
		} else {
			x1 = 2;
			x2 = getWidth() - 2;
		}
		y1 = y2 = (int) (m_AxialSlice * scale) + yOffset;
		if (m_ShowAxial)
			g.drawLine(x1, y1, x2, y2);
		else {
			g.drawLine(x1, y1, x1 + tickLen, y2);
			g.drawLine(x2 - tickLen, y1, x2, y2);
		}
		if (m_ShowNumbers) {
			if (m_VisibleAxialCnt > 1) {
				if (paintAxialLabel(g, m_FocusAxial + 1, x2, y1, prevY,
						labelColor)) {
					prevY = y1 + 4;
				}
			}
		}

		// draw previous
		if (!colorImg) {
			color = Color.LIGHT_GRAY;
		} else if (!print) {
			color = CubeOrientation.SECONDARY_AXIAL;
		}

		for (int i = 1; i < m_FocusAxial + 1; i++) {
			// Example: axial 100 with a spacing of 9.6 voxels (rounded to 10) puts the second
			// earlier cursor at row 80.
			slice = m_AxialSlice - i * ((int) (m_AxialDistance + 0.5));
			if (slice > 0 && slice < m_Cube.getSizeX()) {

				if (m_HighlightedAxial == (m_FocusAxial - i)) {
					g.setColor(Color.WHITE);
				} else {
					g.setColor(color);
				}
				y1 = y2 = (int) (slice * scale) + yOffset;
				if (m_ShowAllAxial && m_ShowAxial)
					g.drawLine(x1, y1, x2, y2);
				else {
					g.drawLine(x1, y1, x1 + tickLen, y2);
					g.drawLine(x2 - tickLen, y1, x2, y2);
				}
				if (m_ShowNumbers) {
					if (paintAxialLabel(g, m_FocusAxial - i + 1, x2, y1, prevY,
							labelColor)) {
						prevY = y1 + 4;
					}
				}
			}
		}
		// draw next
		int nextCnt = m_VisibleAxialCnt - m_FocusAxial;
		for (int i = 1; i < nextCnt; i++) {
			slice = m_AxialSlice + i * ((int) (m_AxialDistance + 0.5));
			if (slice < m_Cube.getSizeX()) {
				if (m_HighlightedAxial == (m_FocusAxial + i)) {
					g.setColor(Color.WHITE);
				} else {
					g.setColor(color);
				}
				y1 = y2 = (int) (slice * scale) + yOffset;
				if (m_ShowAllAxial && m_ShowAxial)
					g.drawLine(x1, y1, x2, y2);
				else {
					g.drawLine(x1, y1, x1 + tickLen, y2);
					g.drawLine(x2 - tickLen, y1, x2, y2);
				}
				if (m_ShowNumbers) {
					if (paintAxialLabel(g, m_FocusAxial + i + 1, x2, y1, prevY,
							labelColor)) {
						prevY = y1 + 4;
					}
				}

			}
		}
	}

	/**
	 * Paints the number to the left of x when it is the first label or lies more than 10 pixels
	 * from the previous one. Returns whether it painted, so the caller can move prevY.
	 */
	private boolean paintAxialLabel(Graphics2D g, int axial, int x, int y,
			int prevY, Color color) {
		// Print on-screen axial numbers
		boolean paint = false;
		String str = "" + axial;
		if (prevY < 0) {
			// This is going to be the 1st label printed
			paint = true;
		} else {
			int dist = Math.abs(prevY - y);
			if (dist > 10) {
				paint = true;
			}
		}
		if (paint) {
			int strw = g.getFontMetrics().stringWidth(str);
			CubeOrientation.paintOrdinalText(g, str, x - 4 - strw, y + 4, color);
		}
		return paint;
	}

	/**
	 * Draws a vertical line at each cached crossing column of every sagittal section, the focus
	 * section in the primary colour and the rest in the secondary one; on screen the highlighted
	 * section turns white. Hidden lines leave ticks at both ends. Print rounds the column
	 * position, while the screen truncates it.
	 */
	private void paintSagittals(Graphics2D g, double scale, int xOffset, int yOffset,
			boolean print, boolean colorImg) {
		int prevX = -1;
		Color color;
		Color labelColor;
		Color secondaryColor;
		if (!colorImg) {
			color = Color.WHITE;
			labelColor = Color.DARK_GRAY;
			secondaryColor = Color.LIGHT_GRAY;
		} else {
			color = CubeOrientation.SAGITTAL;
			labelColor = CubeOrientation.SAGITTAL;
			if (print) {
				secondaryColor = color;
			} else {
				secondaryColor = CubeOrientation.SECONDARY_SAGITTAL;
			}
		}

		int tickLen = 30; // length of ticks at the end of indicator
		g.setStroke(new BasicStroke(1));
		int x1 = 0, x2 = 0;
		int y1 = yOffset;
		boolean focus = false;

		if (print) {
			tickLen = (int) (m_Cube.getSizeZ() * scale / 16. + 0.5);
			int y2 = (int) (m_Height * scale + 0.5) + yOffset;
			for (SagittalSection sagSec : m_SagittalLineCache) {
				int[] sagittalLines = sagSec.getSagittalLines();
				int position = sagSec.getPosition();
				int i;
				if ((position - 1) == m_FocusSagittal) {
					g.setColor(color);
					focus = true;
				} else {
					g.setColor(secondaryColor);
					focus = false;
				}
				
				for (i = 0; i < sagittalLines.length; i++) {
					x1 = x2 = (int) (sagittalLines[i] * scale + 0.5)
							+ xOffset;
					if (focus) {
						if (m_ShowSagittal) {
							g.drawLine(x1, y1, x2, y2);
						} else {
							g.drawLine(x1, y1, x2, y1 + tickLen);
							g.drawLine(x1, y2 - tickLen, x2, y2);
						}
					} else {
						if (m_ShowSagittal && m_ShowAllSagittal) {
							g.drawLine(x1, y1, x2, y2);
						} else {
							g.drawLine(x1, y1, x2, y1 + tickLen);
							g.drawLine(x1, y2 - tickLen, x2, y2);
						}
					}
					if (m_ShowNumbers) {
						if (m_VisibleSagittalCnt > 1) {
							if (paintSagittalLabel(g, position, x1, y1, prevX,
									labelColor)) {
								if (position == 0)
									prevX = x1 + 4;
							}
						}
					}
				}
			}
		} else {
			int y2 = getHeight();
			for (SagittalSection sagSec : m_SagittalLineCache) {
				int[] sagittalLines = sagSec.getSagittalLines();
				int position = sagSec.getPosition();
				int i;

				if (m_FocusSagittal == (position - 1)) {
					g.setColor(color);
					focus = true;
				} else {
					g.setColor(secondaryColor);
					focus = false;
				}
				if ((m_HighlightedSagittal + 1) == position) {
					g.setColor(Color.WHITE);
				} 
				
				
				for (i = 0; i < sagittalLines.length; i++) {
					x1 = x2 = (int) (sagittalLines[i] * m_ScaleFactor) + xOffset;
					if (focus) {
						if (m_ShowSagittal) {
							g.drawLine(x1, y1, x2, y2);
						} else {
							g.drawLine(x1, y1, x2, y1 + tickLen);
							g.drawLine(x1, y2 - tickLen, x2, y2);
						}
					} else {
						if (m_ShowSagittal && m_ShowAllSagittal) {
							g.drawLine(x1, y1, x2, y2);
						} else {
							g.drawLine(x1, y1, x2, y1 + tickLen);
							g.drawLine(x1, y2 - tickLen, x2, y2);
						}
					}
					if (m_ShowNumbers) {
						if (m_VisibleSagittalCnt > 1) {
							if (paintSagittalLabel(g, position, x1, y1, prevX,
									labelColor)) {
								if (position == 0)
									prevX = x1 + 4;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the same spacing rule as paintAxialLabel with a 9-pixel gap, and draws the number just
	 * below the top of the line.
	 */
	private boolean paintSagittalLabel(Graphics2D g, int cross, int x, int y,
			int prevX, Color color) {
		// Print on-screen sagittal numbers
		boolean paint = false;
		String str = "" + cross;

		if (prevX < 0) {
			// This is going to be the 1st label printed
			paint = true;
		} else {
			int dist = Math.abs(prevX - x);
			if (dist > 9) {
				paint = true;
			}
		}
		if (paint) {
			CubeOrientation.paintOrdinalText(g, str, x - 3, y + 15, color);
		}
		return paint;
	}

	/**
	 * Size of the reusable overlay image. When the next overlay has the same size, its pixels are
	 * zeroed instead of a new image being allocated.
	 */
	int m_PlanImageWidth = -1;
	int m_PlanImageHeight = -1;

	/**
	 * Draws the HU readout, the panel number and the model overlay. For printing, m_ScaleFactor is
	 * swapped for the print scale because every draw helper reads it, and it is restored at the
	 * end. The HU text appears only on screen, with the mouse inside, for slabs under 4 voxels and
	 * in slice mode. The overlay is also built in clear view while a length or angle is being
	 * measured.
	 */
	@Override
	public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print,
			boolean color) {
		double oldscale = m_ScaleFactor;
		if (print) {
			m_ScaleFactor = SlicePanel.m_PrintScale;
		}
		boolean measuring = false;
		if (m_CurrentActionMode == 2
				|| m_CurrentActionMode == 3) {
			measuring = true;
		}
		if (m_ShowNumbers && !m_ClearView) {
			if (!print && m_MouseOn && m_Thickness / m_PixelSize_mm < 4
					&& isSliceMode()) {
				CubeOrientation.paintHUText(g2, m_HU, getWidth() - 61, getHeight() - 31);
			}
			// The number is shown for grids and full-range prints; a print places it at the
			// image's right edge, the screen at the panel's right edge.
			if ((m_VisibleCnt > 1) || m_FullRangePrint) {
			
				String str;
				if (m_FullRangePrint) {
					str = "" +	m_FullRangePrintPosition;
				} else {
					str = "" + (m_Focus + m_Position + 1);
				}
				int strw = g2.getFontMetrics().stringWidth(str);
				int x, y;
				int off = g2.getFont().getSize() + 3;
				if (print) {
					x = (int) (m_Width * SlicePanel.m_PrintScale)
							+ xPos - 8;
					y = yPos + off;
				} else {
					x = getWidth() - 8;
					y = off;
				}
				
				CubeOrientation.paintOrdinalText(g2,
						str,
						x - strw, y, 
						color ? CubeOrientation.PANORAMA : Color.DARK_GRAY);
			}
		}
		if (!m_ClearView || measuring) {
			// The overlay spans the whole cube height up to m_MaxZ at the current scale, so models
			// keep their cube z coordinates; only the m_MinZ..m_MaxZ band is drawn afterwards.
			int pw = (int) (m_Width * m_ScaleFactor + 0.5);
			int ph = (int) (m_MaxZ * m_ScaleFactor + 0.5);
		
			if (m_PlanImage != null && pw == m_PlanImageWidth
					&& ph == m_PlanImageHeight) {
				int[] data = ((DataBufferInt) m_PlanImage.getRaster()
						.getDataBuffer()).getData();
				Arrays.fill(data, 0);
			} else {
				m_PlanImage = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d = m_PlanImage.createGraphics();
				g2d.setColor(new Color(128, 128, 128, 0));
				g2d.fillRect(0, 0, pw, ph);
				m_PlanImageWidth = pw;
				m_PlanImageHeight = ph;

				g2d.dispose();
			}

			int cMin = (int) (m_ScaleFactor * m_MinZ + 0.5);
			int cMax = (int) (m_ScaleFactor * m_MaxZ + 0.5);
			int ch = cMax - cMin;

			@SuppressWarnings("unused")
			int cx, cy;
			cx = xPos;
			if (cx < 0)
				cx = 0;
			cy = yPos;
			if (cy < 0)
				cy = 0;
			int yoff = 0;
			if (cMin > 0) {
				yoff = -cMin;
			}

			if (m_ShowNerves)
				paintNerves(print, color);

			if (m_ShowImplants)
				paintImplants(print, color);
			paintAnnotations(print, color);

			// Crops the overlay to the displayed band. Example: scale 2, m_MinZ 10 and m_MaxZ 110
			// give rows from 20 and a height of (int) 199.5 = 199.
			BufferedImage subImage = m_PlanImage.getSubimage(0, cMin,
					m_PlanImageWidth, (int) (cMax - cMin - 0.5));
			g2.drawImage(subImage, xPos, yPos, null);
		}
		if (print) {
			m_ScaleFactor = oldscale;
		}
	}

	@Override
	public Object[] getOrientationInfo() {
		return new Object[]{m_Orientation, m_OrientationLabel};
	}
	
	/**
	 * Draws the label in bold at the bottom-right corner of the grid, first as a black shadow and
	 * then in white two pixels higher and one to the left, and only for the last panel. Callers
	 * here pass position 0 of a 1x1 grid, so it is drawn every time. Example: with xDim 3 and
	 * position 4, yDim is 2.
	 */
	@Override
	public void paintOrientationLabels(Graphics2D g2, int width, int height, int position, int xDim, int panelCnt) {
		if (m_ClearView) {
			return;
		}
		if (position != panelCnt - 1) {
			return;
		}
		int totalW = xDim * width;
		int yDim = (int)(position * 1.0 / xDim) + 1;
		int totalH = yDim * height;
		Font f = g2.getFont();
		g2.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_OrientationLabelSize));
		g2.setColor(Color.BLACK);
		int yoff = g2.getFont().getSize();
		
		
		g2.drawString(m_OrientationLabel, 
				totalW - yoff, 
				totalH - 4);
		g2.setColor(Color.WHITE);
		g2.drawString(m_OrientationLabel, 
				totalW - (yoff + 1), 
				totalH - 6);
		g2.setFont(f);
	}
	
	public void paintPanoramicCurveId(Graphics2D g2, int width, int height) {
	}

	/**
	 * Draws each nerve spline into the overlay image; nothing is drawn before the overlay exists.
	 */
	public void paintNerves(boolean print, boolean color) {
		if (m_N2d == null || m_PlanImage == null)
			return;

		for (int i = 0; i < m_N2d.size(); i++) {
			Spline2D implant = m_N2d.get(i);
			implant.drawOnImageShinyCached(m_PlanImage, m_Drag, print, color, m_ScaleFactor);
		}
	}

	public void paintImplants(boolean print, boolean color) {
		if (m_I2d == null || m_PlanImage == null)
			return;

		for (int i = 0; i < m_I2d.size(); i++) {
			Implant2D implant = m_I2d.get(i);
			implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor,
					m_MinZ, m_MaxZ, true);
		}
	}

	/**
	 * Draws lengths, angles and texts into the overlay, then every ROI not cut away by the z
	 * range. Finished ROIs have their HU statistics recomputed on each draw, so they follow the
	 * current slice pixels.
	 */
	protected void paintAnnotations(boolean print, boolean color) {
		if(m_Lengths != null) {
			for (int i = 0; i < m_Lengths.size(); i++) {
				Length2D length2d = m_Lengths.get(i);
				length2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
			}
		}

		if(m_Angles != null) {
			for (int i = 0; i < m_Angles.size(); i++) {
				Angle2D angle2d = m_Angles.get(i);
				angle2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
			}
		}
		
		if(m_Texts != null) {
			for (int i = 0; i < m_Texts.size(); i++) {
				Text2D text2d = m_Texts.get(i);
				text2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
			}
		}
		
		for (int i = 0; i < m_2DROIs.size(); i++) {
			ROI2D roi2d = m_2DROIs.get(i);
			if (!roi2d.cutVertically(m_MinZ, m_MaxZ)) {
				boolean finished = roi2d.done();
				if (finished) {
					calculateHUStatistics(roi2d);
				}
				roi2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
			}
		}
	}

	/**
	 * Type 7 uses the rectangle and type 8 the inscribed ellipse; the mean from the first pass
	 * feeds the standard deviation.
	 */
	protected void calculateHUStatistics(ROI2D roi) {
		if (roi.getType() == 7) {
			int res[] = getRectangularHU(roi);
			double std = getRectangularHUStd(roi, (double) res[0]);
			roi.setStatistics(res[0], std, res[1], res[2]);
		} else if (roi.getType() == 8) {
			int res[] = getEllipticalHU(roi);
			double std = getEllipticalHUStd(roi, (double) res[0]);
			roi.setStatistics(res[0], std, res[1], res[2]);
		}
	}

	/**
	 * Reads the ROI rectangle from m_SliceBuffer, which is row-major with the rotated spline's
	 * size as row length; the ROI y minus m_MinZ gives the row. Stored values are HU plus 1000, so
	 * 1000 is subtracted from mean, min and max. Pixels outside the buffer count toward cnt but
	 * add nothing to the sum. Example: x 10 and y 60 with m_MinZ 50 and 300 columns give index
	 * 3010.
	 */
	protected int[] getRectangularHU(ROI2D roi) {
		int val, i, j;
		int x, y, index;
		int xSz = m_SplineVecRotated.size();
		double cornerX = roi.getX();
		double cornerY = roi.getY() - m_MinZ;
		double width = roi.getWidth();
		double height = roi.getHeight();
		int cnt = 0;
		boolean first = true;
		int huSum = 0, average, min = 0, max = 0;
		if (m_SliceBuffer == null)
			return new int[] { -1000, -1000, -1000 };
		for (i = 0; i < width; i++) {
			for (j = 0; j < height; j++) {
				x = (int) (cornerX + i);
				y = (int) (cornerY + j);
				index = x + y * xSz;
				if (index >= 0 && index <= m_SliceBuffer.length - 1) {
					val = m_SliceBuffer[index];
					huSum += val;
					if (first) {
						min = max = val;
						first = false;
					} else {
						if (val < min)
							min = val;
						if (val > max)
							max = val;
					}
				}
				cnt++;
			}
		}
		int resArr[] = { huSum / cnt - 1000, min - 1000, max - 1000 };
		return resArr;
	}

	/**
	 * Sample standard deviation (divided by cnt - 1) over the same rectangle; pixels outside the
	 * buffer enter as -1000 HU. Fewer than two pixels give 0.
	 */
	protected double getRectangularHUStd(ROI2D roi, double mean) {
		int i, j, x, y, xSz = m_SplineVecRotated.size(), index;
		double stdSum = 0;
		double val, cornerX = roi.getX();
		double cornerY = roi.getY() - m_MinZ;
		double width = roi.getWidth();
		double height = roi.getHeight();
		int cnt = 0;
		if (m_SliceBuffer == null)
			return 0;
		for (i = 0; i < width; i++) {
			for (j = 0; j < height; j++) {
				x = (int) (cornerX + i);
				y = (int) (cornerY + j);
				index = x + y * xSz;
				if (index >= 0 && index <= m_SliceBuffer.length - 1) {
					val = m_SliceBuffer[index] - 1000 - mean;
				} else
					val = -1000 - mean;
				stdSum += val * val;
				cnt++;
			}
		}
		return (cnt > 1) ? Math.sqrt(stdSum / (cnt - 1)) : 0;
	}

	/**
	 * Works like the rectangle but only for pixels inside the ellipse inscribed in the ROI,
	 * centred at half the width and height with those halves as semi-axes. Example: width 10 and
	 * height 6 at i 0, j 3 give 25/25 + 0 = 1, which lies just inside.
	 */
	protected int[] getEllipticalHU(ROI2D roi) {
		int val, i, j, x, y, xSz = m_SplineVecRotated.size(), index;
		double cornerX = roi.getX();
		double cornerY = roi.getY() - m_MinZ;
		double width = roi.getWidth();
		double height = roi.getHeight();
		int cnt = 0;
		int huSum = 0, average, min = 0, max = 0;
		boolean first = true;
		double a, b;
		double xDiv = 0.25 * width * width;
		double yDiv = 0.25 * height * height;
		double centerX = 0.5 * width, centerY = 0.5 * height;
		if (m_SliceBuffer == null)
			return new int[] { -1000, -1000, -1000 };
		for (i = 0; i < width; i++) {
			for (j = 0; j < height; j++) {
				a = (double) i - centerX;
				b = (double) j - centerY;
				if (((a * a) / xDiv + (b * b) / yDiv) <= 1.0) {
					x = (int) (cornerX + i);
					y = (int) (cornerY + j);
					index = x + y * xSz;
					if (index >= 0 && index <= m_SliceBuffer.length - 1) {
						val = m_SliceBuffer[index];
						huSum += val;
						if (first) {
							min = max = val;
							first = false;
						} else {
							if (val < min)
								min = val;
							if (val > max)
								max = val;
						}
					}
					cnt++;
				}
			}
		}
		// An ellipse with no pixels reports a mean of 0 and a min and max of -1000.
		int resArr[] = { (cnt == 0) ? 0 : huSum / cnt - 1000, min - 1000,
				max - 1000 };
		return resArr;
	}

	/**
	 * Sample standard deviation over the ellipse, with pixels outside the buffer taken as -1000
	 * HU.
	 */
	protected double getEllipticalHUStd(ROI2D roi, double mean) {
		int i, j, x, y, xSz = m_SplineVecRotated.size(), index;
		double stdSum = 0;
		double val, cornerX = roi.getX();
		double cornerY = roi.getY() - m_MinZ;
		double width = roi.getWidth();
		double height = roi.getHeight();
		int cnt = 0;
		double a, b;
		double xDiv = 0.25 * width * width;
		double yDiv = 0.25 * height * height;
		double centerX = 0.5 * width, centerY = 0.5 * height;
		if (m_SliceBuffer == null)
			return 0;
		for (i = 0; i < width; i++) {
			for (j = 0; j < height; j++) {
				a = (double) i - centerX;
				b = (double) j - centerY;
				if (((a * a) / xDiv + (b * b) / yDiv) <= 1.0) {
					x = (int) (cornerX + i);
					y = (int) (cornerY + j);
					index = x + y * xSz;
					if (index >= 0 && index <= m_SliceBuffer.length - 1) {
						val = m_SliceBuffer[index] - 1000 - mean;
					} else
						val = -1000 - mean;
					stdSum += val * val;
					cnt++;
				}
			}
		}
		return (cnt > 1) ? Math.sqrt(stdSum / (cnt - 1)) : 0;
	}
	
	public int getSlice() {
		return m_Slice;
	}

	/**
	 * The WYSIWYG copy is the cached composite plus coloured rulers and every live overlay.
	 * Otherwise the last unscaled image is returned, or a fresh fetch when there is none.
	 */
	@Override
	public BufferedImage getImage(boolean wysiwyg) {

		if (wysiwyg) {
			if (m_ScaleCopy == null) {
				generateScaleCopy();
			}
			BufferedImage bi = new BufferedImage(m_ScaleCopy.getWidth(),
					m_ScaleCopy.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = bi.createGraphics();
			g2.drawImage(m_ScaleCopy, 0, 0, null);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			if (!m_ClearView) {
				paintScale(g2, m_ScaleFactor, BORDER, false, true);
				paintPanoramicCurveId(g2, getWidth(), getHeight());
			}
			paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
			paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
			paintOrientationLabels(g2, getWidth(), getHeight(), 0, 1, 1);
			g2.dispose();
			return bi;
		}
		if (m_LastImage == null) {
			return getSliceAsBufferedImage(true);
		}
		return m_LastImage;
	}

	/**
	 * Builds a 12-bit grayscale export from shorts fetched with m_getShorts, drawn at the
	 * displayed image's size and offsets, followed by rulers and overlays without colour. The
	 * non-WYSIWYG path returns the raw 16-bit slice.
	 */
	@Override
	public BufferedImage getImage16(boolean wysiwyg) {
		if (wysiwyg) {
			int width = getWidth();
			int height = getHeight();
			int imagew = m_Image.getWidth();
			int imageh = m_Image.getHeight();
			VolumeSlicerOptions opts = m_sliceOpts.clone();
			opts.m_getShorts = true;
			BufferedImage grayImage = ImageTools.createGrayscaleImage(width,
					height, 12);
			Graphics2D g2 = grayImage.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(getSliceAsBufferedImage(true, opts, m_SplineVecRotated),
					m_Xoffset, m_Yoffset, imagew, imageh, null);
			paintScale(g2, m_ScaleFactor, BORDER, false, false);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, false, null);
			paintAccessories(g2, m_Xoffset, m_Yoffset, false, false);
			paintOrientationLabels(g2, getWidth(), getHeight(), 0, 1, 1);
			g2.dispose();
			return grayImage;
		} else {
			VolumeSlicerOptions opts = m_sliceOpts.clone();
			opts.m_getShorts = true;
			return getSliceAsBufferedImage(true, opts, m_SplineVecRotated);
		}
	}

	/**
	 * Fetches along the unrotated spline over the full cube height set in the options.
	 */
	public BufferedImage getFullSizeImage() {
		VolumeSlicerOptions opts = m_sliceOpts.clone();
		opts.m_SizeZ = m_Cube.getSizeZ();
		return getSliceAsBufferedImage(false, opts, m_SplineVec);
	}
	
	/**
	 * Reuses the buffer only when its length matches exactly; for null or any other length, a new
	 * array is returned.
	 */
	public static short [] reallocArray(short [] buffer, int size) {
		if (buffer == null || buffer.length != size) {
			buffer = new short[size];
		}
		return buffer;
	}
	/**
	 * Returns a zeroed array of the given size, reusing the buffer when its length fits.
	 */
	public static short [] clearArray(short [] buffer, int size) {
		buffer = reallocArray(buffer, size);
		Arrays.fill(buffer, 0, buffer.length, (short)0);
		return buffer;
	}
	/**
	 * Quick full-height export along the rotated spline, without interpolation, with thickness
	 * rounded to voxels, through the 24-bit lookup path.
	 */
	public BufferedImage getFullSizeFastImage() {
		boolean bInterpolate = false;
		int width = m_SplineVecRotated.size();
		int height = m_Cube.getSizeZ();
		int thickness  = (int)(m_Thickness/m_PixelSize_mm + 0.5);
		short [] sliceBuffer =  new short[width * height];
		sliceBuffer = m_Cube.getPanoramicPixels (m_SplineVecRotated, true, 0, height, thickness, bInterpolate, sliceBuffer);
		return createBufferedImage24(sliceBuffer, width, height);
	}
	
	/**
	 * Working copy of the last fetched pixels; sharpening and noise filtering write into it and
	 * images are built from it. m_LastSharpen records the sharpen level last applied, and
	 * MIN_VALUE forces a new pass.
	 */
	private short [] m_SharpenBuffer;
	private int m_LastSharpen = Integer.MIN_VALUE; 

	/**
	 * Plain slice fetch. Cached data is returned while m_OldDataInvalid is false and the stored
	 * options match; otherwise the slab between the options' z bounds is sampled along the given
	 * points. Interpolation needs both the option and a slab under 3997 voxels. The raw pixels are
	 * copied into m_SharpenBuffer and m_LastSharpen is reset so getSliceAsImage sharpens again;
	 * noise reduction may then change the data.
	 */
	public VolumeSliceData getSliceAsData(VolumeSlicerOptions slicerOpt, ArrayList<Vec3[]> points, boolean useOldData) {
		VolumeSliceData data = null;
		boolean bInterpolate = (slicerOpt.m_interpolate) 
				&& ((m_Thickness / m_PixelSize_mm) < 3997);
		int width = points.size();
		int height = slicerOpt.m_MaxZ - slicerOpt.m_MinZ;
		int minZ = slicerOpt.m_MinZ;
		int maxZ = slicerOpt.m_MaxZ;
		int panThickness = slicerOpt.m_Thickness;
		
		// Check is the required image is in cache:
		if (!m_OldDataInvalid) {
			VolumeSliceData dataCached = getSliceBufferCached(slicerOpt, VolumeSliceDataType.SLICE);
			if (dataCached != null && dataCached.m_Data != null) {
				return dataCached;
			}
		}
		clearSliceBuffer(VolumeSliceDataType.SLICE);	
		data = new VolumeSliceData(slicerOpt);
		data.m_Type = VolumeSliceDataType.SLICE;
		data.m_Options.m_Width = width;
		data.m_Options.m_Height = height;
		data.m_Data = clearArray(data.m_Data, width*height);
		data.m_Data = m_Cube.getPanoramicPixels (points, true, minZ, maxZ, panThickness, bInterpolate, data.m_Data);
		// A failed fetch also drops the sharpen buffer, so the previous slice's pixels are not
		// shown.
		if (data.m_Data == null) {					
			System.out.println("[" + m_Position + "] getPanoramicPixels ret null");
			m_SharpenBuffer = null;
			return null;
		}
		m_LastSharpen = Integer.MIN_VALUE;
		m_SharpenBuffer = clearArray(m_SharpenBuffer, width*height);
		System.arraycopy(data.m_Data, 0, m_SharpenBuffer, 0, m_SharpenBuffer.length);
		data.m_Data = getNoiseReductionImage(data.m_Data, m_SharpenBuffer, width, height);		
		setSliceBuffer(data);
		return data;
	}

	/**
	 * Autofocus fetch. The worker thread is joined right away, so the caller waits for the result.
	 * The image size comes from the autofocus helper rather than the spline, sharpening is applied
	 * here when panoramic sharpening is on, and m_SliceBuffer is set so HU statistics read the
	 * autofocus image.
	 */
	public VolumeSliceData getSliceAsDataAutofocus(VolumeSlicerOptions slicerOpt, boolean useOldData) {
		final VolumeSlicerOptions focusSliceOpts = slicerOpt.clone();
		VolumeSliceData data = null;
		
		// Check is the required image is in cache:
		if (!m_OldDataInvalid) {
			VolumeSliceData dataCached = getSliceBufferCached(slicerOpt, VolumeSliceDataType.AUTOFOCUS);
			if (dataCached != null && dataCached.m_Data != null) {
				return dataCached;
			}
		}
		clearSliceBuffer(VolumeSliceDataType.AUTOFOCUS);
		
		final int minZ = focusSliceOpts.m_MinZ;
		final int maxZ = focusSliceOpts.m_MaxZ;
		final double panThickness = focusSliceOpts.m_Thickness;
		final VolumeSliceData data2 = new VolumeSliceData(focusSliceOpts);
		data2.m_Type = VolumeSliceDataType.AUTOFOCUS;
		
		Thread threadAF = new Thread(new Runnable() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public void run() {
				java.util.ArrayList<ArrayList<Vec3[]>> points = m_Controller.m_SliceController.calcVec3Spline3D(focusSliceOpts.m_Slice);
				 ArrayList<ArrayList<Vec3[]>> pointsRendRotated =
						(ArrayList<ArrayList<Vec3[]>>)(ArrayList)m_Controller.m_SliceController.getRendRotatedVec3Spline3D(points);
				data2.m_Data = m_panAutofocus.getPanoramicAutofocusImage(
						points, pointsRendRotated,
						minZ, maxZ,
						panThickness,
						true);
			}
		});
		threadAF.start();
		try {
			threadAF.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		data = data2;
		int [] size = m_panAutofocus.getPanoramicAutofocusImageSize();
		int width = size[0];
		int height = size[1];
		if (data.m_Data == null) {					
			System.out.println("[" + m_Position + "] m_SliceBuffer is null");
			m_SharpenBuffer = null;
			return null;
		}
		
		m_LastSharpen = Integer.MIN_VALUE;
		m_SharpenBuffer = clearArray(m_SharpenBuffer, width*height);
		System.arraycopy(data.m_Data, 0, m_SharpenBuffer, 0, m_SharpenBuffer.length);
		data.m_Data = getNoiseReductionImage(data.m_Data, m_SharpenBuffer, width, height);
		if (m_Controller.getPanoramicSharpen()) {
			SlicePanel.sharpenSliceFull(data.m_Data, 
					m_SharpenBuffer, 
					width, height);
		}
		data.m_Options.m_Width = width;
		data.m_Options.m_Height = height;
		setSliceBuffer(data);
		m_SliceBuffer = data.m_Data;
		return data;
	}
	
	/**
	 * Rendered fetch: full quality when interpolation is requested, preview otherwise. A cache hit
	 * needs the volume block m_Data2. A new fetch sets m_OldDataInvalid, so getSliceAsImageRend
	 * renders from scratch; m_Data holds the flat slab for HU statistics, and m_Data2 holds the
	 * block sampled along the rotated spline for the renderer.
	 */
	public VolumeSliceData getSliceAsDataRendered(VolumeSlicerOptions slicerOpt, ArrayList<Vec3[]> splineVec, boolean useOldData) {
		
		int width = splineVec.size();
		int height = slicerOpt.m_MaxZ - slicerOpt.m_MinZ;
		int panThickness = slicerOpt.m_Thickness;
		VolumeSlicerOptions focusSliceOpts = slicerOpt.clone();
		VolumeSliceDataType sliceType = focusSliceOpts.m_interpolate ? VolumeSliceDataType.RENDERED : VolumeSliceDataType.RENDERED_PREVIEW;
		
		// Check is the required image is in cache:
		if (!m_OldDataInvalid) {
			VolumeSliceData dataCached = getSliceBufferCached(slicerOpt, sliceType);
			if (dataCached != null && dataCached.m_Data2 != null) {
				return dataCached;
			}
		}
		m_OldDataInvalid = true;
		clearSliceBuffer(sliceType);
		VolumeSliceData data = new VolumeSliceData(focusSliceOpts);
		data.m_Type = sliceType;
		data.m_Data = clearArray(data.m_Data, width*height);
		
		data.m_Data = m_Cube.getPanoramicPixels(splineVec, true, slicerOpt.m_MinZ, slicerOpt.m_MaxZ, panThickness, false, data.m_Data);
		data.m_Data2 = VolumeSlicer.getPanoramicPixels(
				m_SplineVecRotated,
				m_Cube.getSizeX(),
				m_Cube.getSizeY(),
				m_Cube.getSizeZ(),
				focusSliceOpts.m_Thickness,
				focusSliceOpts.m_MinZ,
				focusSliceOpts.m_MaxZ,
				m_Cube.getData());
		
		setSliceBuffer(data);
		// force re-sharpening 
		m_LastSharpen = Integer.MIN_VALUE;
		return data;
	}

	/**
	 * Turns fetched pixels into an image. m_SharpenBuffer is refilled from the data when missing.
	 * Interpolated data is sharpened either by the panoramic filter or by the user's level, the
	 * latter only when the level changed since the last pass. Short output gives a 16-bit image;
	 * otherwise a 24-bit image is built, which also becomes m_LastImage. Afterwards the data
	 * counts as current and the composite is flushed.
	 */
	public BufferedImage getSliceAsImage (VolumeSliceData data, SliceViewOptions viewOpts) {
		BufferedImage retImage = null;
		if (data == null ||
				viewOpts == null || 
				data.m_Data == null) {					
			return null;
		}
		int height = data.m_Options.m_Height;
		int width = data.m_Options.m_Width;
		
		if (m_SharpenBuffer == null) {
			m_LastSharpen = Integer.MIN_VALUE;
			m_SharpenBuffer = clearArray(m_SharpenBuffer, width*height);
			System.arraycopy(data.m_Data, 0, m_SharpenBuffer, 0, m_SharpenBuffer.length);
		}
		if (data.m_Options.m_interpolate)  {
			if (m_Controller.getPanoramicSharpen()) {
				SlicePanel.sharpenSliceFull(data.m_Data, 
						m_SharpenBuffer, 
						width, height);
				
			} else {
				int sharpen = m_CubeContainer.m_ImageController.getSharpen();
				if (m_LastSharpen != sharpen) {
					sharpenSlice(sharpen,
							data.m_Data, 
							m_SharpenBuffer, 
							width, height);
					m_LastSharpen = sharpen;
				}
			}
		}
		if (data.m_Options.m_halfData) {
			// Half data halves the height, rounding up: 201 rows become 101.
			height = (int)(((double)height)/2. + 0.5);
		}
		if (data.m_Options.m_getShorts) {
			retImage = createBufferedImage16(m_SharpenBuffer, width, height);
		} else {
			retImage = createBufferedImage24(m_SharpenBuffer, width, height);
			m_LastImage = retImage;
		}
		m_SliceBuffer = data.m_Data;
		m_OldDataInvalid = false;
		flushScaleCopyCache();
		return retImage;
	}
	
	/**
	 * A preview, an uninitialised renderer or invalid data need a full render; otherwise the
	 * renderer only updates with the current parameters. A null result falls back to the last
	 * image.
	 */
	public BufferedImage getSliceAsImageRend(VolumeSliceData data, SliceViewOptions viewOpts, boolean useOldData) {
		BufferedImage retImage;
		if (data.m_Type == VolumeSliceDataType.RENDERED_PREVIEW) {
			retImage = getRenderedImage(data, viewOpts);
			
		} else if (!m_Renderer.isInitDone() 
				|| m_OldDataInvalid) {
			retImage = getRenderedImage(data, viewOpts);
		} else {
			retImage = getUpdatedRenderedImage(false, viewOpts);
		}
		if (retImage != null) {
			m_LastImage = retImage;		
		} else {
			retImage = m_LastImage;
		}
		m_SliceBuffer = data.m_Data;
		flushScaleCopyCache();
		m_OldDataInvalid = false;
		return retImage;
	}
	
	public void addCachedSlice(VolumeSliceData data) {
		if (m_sliceCache != null) {
			m_sliceCache.addCachedSlice(data);
		}
	}
	
	public VolumeSliceData getCachedSlice(VolumeSlicerOptions slicerOpt, VolumeSliceDataType type) {
		if (m_sliceCache != null) {
			return m_sliceCache.getCachedSlice(slicerOpt, type);
		}
		return null;
	}
	
	/**
	 * The optional cache is checked first, then the single slot for that type; RENDERED_PREVIEW
	 * gets null.
	 */
	public VolumeSliceData getSliceBuffer (VolumeSlicerOptions slicerOpt, VolumeSliceDataType type) {
		VolumeSliceData data = getCachedSlice(slicerOpt, type);
		if (data != null) {
			return data;
		}
		switch (type) {
			case SLICE : return m_VolSliceBuffer;
			case AUTOFOCUS : return m_VolAutofocusBuffer;
			case RENDERED : return m_VolRenderedBuffer;
		}
		return null;
	}

	/**
	 * Returns the stored data only when its options pass isGood against the requested ones.
	 */
	public VolumeSliceData getSliceBufferCached (VolumeSlicerOptions slicerOpt, VolumeSliceDataType type) {
		VolumeSliceData dataCached = getSliceBuffer(slicerOpt, type);
		if (dataCached != null && dataCached.m_Options.isGood(slicerOpt)) {
			return dataCached;
		}
		return null;
	}

	public void setSliceBuffer (VolumeSliceData data) {
		switch (data.m_Type) {
			case SLICE : 
				m_VolSliceBuffer = data;
				break;
			case AUTOFOCUS : 
				m_VolAutofocusBuffer = data;
				break;
			case RENDERED : 
				m_VolRenderedBuffer = data;
				break;				
		}
	}
	
	/**
	 * Keeps the buffer object and its options but drops both pixel arrays, so cache checks fail
	 * until new data arrives.
	 */
	public void clearSliceBuffer (VolumeSliceDataType dataType) {
		switch (dataType) {
			case AUTOFOCUS : 
				if (m_VolAutofocusBuffer != null) {
					m_VolAutofocusBuffer.m_Data = null;
					m_VolAutofocusBuffer.m_Data2 = null;
				}
				break;
			case SLICE : 
				if (m_VolSliceBuffer != null) {
					m_VolSliceBuffer.m_Data = null;
					m_VolSliceBuffer.m_Data2 = null;
				}
				break;
			case RENDERED : 
				if (m_VolRenderedBuffer != null) {
					m_VolRenderedBuffer.m_Data = null;
					m_VolRenderedBuffer.m_Data2 = null;
				}
				break;
		}
	}

	/**
	 * True forces the next fetch past cached data; the image builders set it back to false.
	 */
	private boolean m_OldDataInvalid = true;
	/**
	 * Pixels of the slice on display, read by the HU statistics.
	 */
	private short [] m_SliceBuffer;
	private BufferedImage m_LastImage;
	/**
	 * Auto-levels tables, created on first use and reused afterwards.
	 */
	private short [] m_LookupTable;
	private int [] m_RGBLookupTable;
	
	/**
	 * Needs at least two spline columns; otherwise it prints a message and returns null.
	 */
	public BufferedImage getSliceAsBufferedImage(boolean useOldData) {
		if (m_SplineVecRotated == null || m_SplineVecRotated.size() <=1) {
			System.out.println("getSliceAsBufferedImage - m_SplineVecRotated is null");
			return null;
		}
		return getSliceAsBufferedImage(useOldData, m_sliceOpts, m_SplineVecRotated);
	}
	/**
	 * Dispatches on the render mode while showing a wait cursor. The thread's run is called
	 * directly, so the work happens on the calling thread and join returns at once. Only
	 * interpolated results that are neither halved nor short are kept as m_LastImage, which resize
	 * and zoom later rescale.
	 */
	public BufferedImage getSliceAsBufferedImage(boolean useOldData, VolumeSlicerOptions slicerOpt, ArrayList<Vec3[]> points) {
		long start;
		start = System.currentTimeMillis();
		m_CubeContainer.m_ImageController.getModule().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		BufferedImage retImage = null;
		final boolean useOldDataFinal = useOldData;
		final RenderMode renderMode = m_ImageOpts.getRenderMode();
		class RetData { BufferedImage image = null;	}
		final RetData data = new RetData();
		
		Thread fetcher = new Thread() {
			@Override
			public void run() {
		      switch (renderMode) {
		          case REND_NOREND: 
		        	  data.image = (getSliceAsImage(getSliceAsData(slicerOpt, points, useOldDataFinal), m_ImageOpts));
		        	  break;
		          case REND_AUTOFOCUS: 
		        	  data.image = (getSliceAsImage(getSliceAsDataAutofocus(slicerOpt, useOldDataFinal), m_ImageOpts));
		        	  break;
		          default:
		        	  data.image = (getSliceAsImageRend(getSliceAsDataRendered(slicerOpt, points, useOldDataFinal), m_ImageOpts, useOldDataFinal));
		      }
			}
		};
		fetcher.run();
		try {
			fetcher.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		retImage = data.image;
		m_CubeContainer.m_ImageController.getModule().setCursor(Cursor.getDefaultCursor());
		if (slicerOpt.m_interpolate && !slicerOpt.m_halfData && !slicerOpt.m_getShorts) {
			m_LastImage = retImage;
		}
		
		return retImage;
	}
	
	public RendererRendParams getRenderImagePreset() {
		return getRenderImagePreset(m_ImageOpts);
	}
	
	/**
	 * Builds render parameters for a view. The preset index is the mode's ordinal minus 2, and
	 * sizes and z range come from the panel. Brightness, contrast, threshold and transparency
	 * stored by the view under ids 48, 49, 51 and 52 override the preset, and missing values keep
	 * the preset's own.
	 */
	public RendererRendParams getRenderImagePreset(SliceViewOptions viewOpts) {
		RendererRendParams rp = new RendererRendParams();
		
		// set up user options
		RenderMode mode = viewOpts.getRenderMode();
		int rendMode = mode.ordinal();
		rp.m_preset = m_Renderer.getPreset(rendMode - 2);
		rp.m_rendMode = rendMode;
		debugPanel("getRenderImagePreset : rendMode: " + rendMode + "  " + RenderMode.getStrings()[rendMode]);
	
		rp.m_sizeX = m_Cube.getSizeX();
		rp.m_sizeY = m_Cube.getSizeY();
		rp.m_sizeZ = m_MaxZ - m_MinZ;
		rp.m_maxZ = m_MaxZ;
		rp.m_minZ = m_MinZ;
		rp.m_pixelSize = m_PixelSize_mm;
		rp.m_panWidth = m_SplineVecRotated != null ? m_SplineVecRotated.size() : 0;
		
		for (int id : SLICEVIEWOPTS) {
			Double val = viewOpts.getViewAttrib(id);
			if (val == null) {
				continue;
			}
			switch (id) {
				case 48 : rp.m_preset.setBrightness(val.intValue()); break;
				case 49 : rp.m_preset.setContrast(val.intValue()); break;
				case 51 : rp.m_preset.setThreshold(val.intValue()); break;
				case 52 : rp.m_preset.setTransparency(val.intValue()); break;		
			}			
		}
		
		return rp;
	}
	
	public RendPreset getPreset() {
		return m_RenderUserParams.m_preset;
	}
	
	/**
	 * Full render: resets the renderer, fills the user parameters with the current geometry, a
	 * zero slab thickness and the preview flag, uploads the volume block, then renders and
	 * updates.
	 */
	public BufferedImage getRenderedImage(VolumeSliceData data, SliceViewOptions viewOpts) {	
		m_Renderer.clear();
		m_Renderer.resetRayTracingPanel();
		RendererRendParams rp = m_RenderUserParams;
		rp.m_sizeX = m_Cube.getSizeX();
		rp.m_sizeY = m_Cube.getSizeY();
		rp.m_sizeZ = m_MaxZ - m_MinZ;
		rp.m_maxZ = m_MaxZ;
		rp.m_minZ = m_MinZ;
		rp.m_pixelSize = m_PixelSize_mm;
		rp.m_preview = (data.m_Type == VolumeSliceDataType.RENDERED_PREVIEW);
		rp.m_panthickness = 0;
		rp.m_panWidth = m_SplineVecRotated.size();
		m_Renderer.updatePreset(rp);
			
		m_Renderer.setData(data.m_Data2);
		m_Renderer.setParams(rp);
		m_Renderer.render();
		m_Renderer.update();
		
		
		return m_Renderer.getRenderedImage();
	}
	
	/**
	 * Reapplies the user parameters and updates the existing render without new data.
	 */
	public BufferedImage getUpdatedRenderedImage(boolean preview, SliceViewOptions viewOpts) {
		RendererRendParams rp = m_RenderUserParams;
		rp.m_preview = preview;
		m_Renderer.updatePreset(rp);
		m_Renderer.setParams(rp);
		m_Renderer.update();
		return m_Renderer.getRenderedImage();
	}
	
	/**
	 * When noise reduction is enabled, filters the slice into sharpenBuffer and then averages
	 * filtered and original values as unsigned numbers; for example 1000 and 1200 give 1100. The
	 * slice array is changed in place and returned, and sharpenBuffer keeps the filter output.
	 */
	private short [] getNoiseReductionImage (
			short [] sliceBuffer, 
			short[] sharpenBuffer,
			int width,
			int height) {
		
		if (m_Controller.getPanoramicNoiseReduction()) {
			ProFaceImageControl.noiseFilterShort(sliceBuffer, sharpenBuffer,
					width, 
					height,
					40, 3, 1);
			for (int i = 0; i < sliceBuffer.length; i++) {
				int v1 = sharpenBuffer[i] & 0xffff;
				int v2 = sliceBuffer[i] & 0xffff;
				sliceBuffer[i] = (short)((v1 + v2)/2);
			}
		}
		return sliceBuffer;
	}
		
	/**
	 * With auto-levels, each value passes through m_LookupTable and then through the reverse
	 * lookup built from the cube's gamma, window and level. m_LookupTable is filled only by
	 * createAutoLevelsLookup, so a 24-bit auto-levels image must have been built first.
	 */
	private BufferedImage createBufferedImage16(short [] sliceBuffer, int width, int height) {
		short [] reverselut = null;
		if (m_Controller.getPanoramicAutoLevels()) {
			reverselut = RendererPanelRT.createReverseLUT
					(this.m_Cube.getGammaValue(), m_Cube.getWindowValue(), m_Cube.getLevelValue());
		}
		BufferedImage image = ImageTools
				.createGrayscaleImage(width, height, 12);
		short [] btsS = ImageTools.getArray16(image);
		int i = btsS.length;
	    while( --i >= 0) {
	    	if (m_Controller.getPanoramicAutoLevels()) { 
	    		btsS[i] = reverselut[m_LookupTable[sliceBuffer[i]]];
	    	}
	    	else {
	    		btsS[i] = sliceBuffer[i];
	    	}
	    }
	    return image;
	}
		
	/**
	 * Maps each value through the 8-bit lookup, clamping it into the table. The previous image is
	 * written into when it has the same size, so m_LastImage receives the new pixels too.
	 */
	private BufferedImage createBufferedImage24(short [] sliceBuffer, int width, int height) {
		int [] lookupTable;
		if (m_Controller.getPanoramicAutoLevels()) {
			lookupTable = createAutoLevelsLookup(sliceBuffer);
		} else {
			lookupTable = m_Cube.getRGBLookupTable();
		}
		BufferedImage image = null;

		if (m_LastImage != null
				&& m_LastImage.getWidth() == width
				&& m_LastImage.getHeight() == height) {
			image = m_LastImage;
		} else {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}
		int [] bts = ImageTools.getArray24(image);
		for (int i = 0; i < sliceBuffer.length && (i < bts.length); i++ ) {
			int val = sliceBuffer[i];
			if (val < 0) val = 0;
			if (val >= lookupTable.length - 1) {
				val = lookupTable.length - 1;
			}
			bts[i] = lookupTable[val];
		}
		System.out.format("createBufferedImage24() image %dx%d\n", image.getWidth(), image.getHeight());
		return image;
	}
		
	/**
	 * Builds a gray lookup from the slice histogram, ignoring values above 3000. The upper bound
	 * walks down from 3000 until 0.1% of the counted nonzero pixels lie at or above it, and the
	 * lower bound walks up from 1 until 1% lie at or below it. Gamma is the window width over 3000
	 * clamped to 0.8..1.0: min 300 and max 2700 give 0.8. The 12-bit result divided by 16 is the
	 * gray level, and values from 4096 upward map to white.
	 */
	private int [] createAutoLevelsLookup(short [] sliceBuffer) {
		int min = 1; 
		int max = 3000;
		double gamma = 0.9;
		int [] counts = new int[4096]; // assumed 12 bit input for counting
		int tc = 0;
		for (int i = 0; i < sliceBuffer.length; i++) {
			int p = (int)sliceBuffer[i] & 0xFFFF;
			if (p <= max) {
				counts[p] += 1;
				tc += 1;
			}
		}
	
		// counts of pixels with values from max....inf
		int c = 0;
		int highcut = (tc - counts[0])/1000;
		for (; max > 100; max--) {
			c += counts[max];
			if (c >= highcut) break;
		}
	
		// counts of pixels with values from min....inf
		c = 0;
		int lowcut = (tc - counts[0])/100;
		for (; min < 3500; min++) {
			c += counts[min];
			if (c >= lowcut) break;
		}
		double hw = max - min; hw /= 3000.0;
		if (hw > 1.0) hw = 1.0;
		if (hw < 0.8) hw = 0.8;
		gamma = hw;
		if (m_LookupTable == null) {
			m_LookupTable = new short[32768];
		}
		if (m_RGBLookupTable == null) {
			m_RGBLookupTable = new int[32768];
		}
		VoxelCube.calcLut16(m_LookupTable, 4095, true, min, max, gamma);
		for (int i = 0; i < 4096; i++) {
			int comp = ((int)m_LookupTable[i]/16) & 0xFF;
			Color color = new Color(comp, comp, comp);
			m_RGBLookupTable[i] = color.getRGB();
		}
		int white = Color.WHITE.getRGB();
		for (int i = 4096; i < 32768 &&  i < m_RGBLookupTable.length; i++) {
			m_RGBLookupTable[i] = white;
		}
		return m_RGBLookupTable;
	}
	
	/**
	 * With a scale of at least 1 and crop set, the parts hidden by negative offsets are cut off
	 * equally on both sides before scaling. The interpolate flag selects scaling mode 2 over 1,
	 * and a zero or negative scale returns the input unchanged.
	 */
	@Override
	public BufferedImage scaleImage (
			BufferedImage bi, 
			boolean interpolate, 
			boolean crop) {
		if (m_ScaleFactor > 0) {
			BufferedImage buff = bi;
			if (m_ScaleFactor >= 1.0 && crop) {
				int xoff = (int)((double)(Math.abs(m_Xoffset) - BORDER) / m_ScaleFactor);
				int yoff = (int)((double)(Math.abs(m_Yoffset) - BORDER) / m_ScaleFactor);
				buff = bi.getSubimage(xoff, yoff, bi.getWidth() - 2 * xoff, bi.getHeight() - 2 * yoff);
			}
			return ImageTools.scaleImage(buff, m_ScaleFactor, (interpolate ? 2 : 1));
		}
		return bi;
	}

	/**
	 * Set while regenerate runs; another call waits in 50 ms steps until it clears.
	 */
	volatile boolean m_RegenBusy = false;
	
	/**
	 * Rebuilds the image. Without cube data or with an empty size, the images are dropped.
	 * Otherwise it waits for a running regenerate, builds slicer options and fetches, then
	 * rescales, builds the composite and repaints; a failed fetch clears the images.
	 */
	public void regenerate(boolean interp, boolean useOldData) {
		if (!m_Cube.dataAvailable() || m_Width < 1 || m_Height < 1) {
			flushScaleCopyCache();
			m_Image = null;
			m_LastImage = null;
			System.out.println(" PanoramicPanel:: regenerate() data not available");
			return;
		}
		boolean hadtowait = false;
		if (m_RegenBusy) {
			try {
				do {
					Thread.sleep(50);
					hadtowait = true;
				} while (m_RegenBusy);
			} catch (Exception e) { };
		}
		m_RegenBusy = true;
		setVolumeSliceOptions(interp);
		BufferedImage i = getSliceAsBufferedImage(useOldData);
		flushScaleCopyCache();
		if (i != null) {
			setScale();
			m_Image = scaleImage(i, true, false);
			generateScaleCopy();
			repaint();
		} else {
			System.out.println("regenerate - getSliceAsBufferedImage ret NULL\n");
			m_Image = null;
			m_LastImage = null;
		}
		m_RegenBusy = false;
	}

	/**
	 * Uses the column's spline x,y and the point's y as cube z, so the caller's y must already
	 * include m_MinZ.
	 */
	protected Point3d convertTo3D(Point pnt) {
		Point3d ctrlPnt = new Point3d();
		Vec3 splinePnt = m_SplineVec.get(pnt.x)[0];
		ctrlPnt.set(splinePnt.x, splinePnt.y, pnt.y);
		return ctrlPnt;
	}

	/**
	 * One sagittal cursor: its sagittal x, its 1-based position in the cursor row and the image
	 * columns it crosses.
	 */
	protected class SagittalSection {
		int[] m_SagittalLines;
		int m_Slice;
		int m_Position;

		SagittalSection(int slice, int position) {
			m_Slice = slice;
			m_Position = position;
		}

		public void setSagittalLines(int[] panX) {
			m_SagittalLines = panX;
		}

		public int[] getSagittalLines() {
			return m_SagittalLines;
		}

		public int getSlice() {
			return m_Slice;
		}

		public int getPosition() {
			return m_Position;
		}
	}

	@Override
	public double getFullRangeInMM() {
		return m_DepthRange * m_PixelSize_mm;
	}

	/**
	 * Also drops the gray copy and the model overlay; paintAccessories then allocates a new
	 * overlay.
	 */
	protected void flushScaleCopyCache() {
		m_ScaleCopy = null;
		m_GrayScaleCopy = null;
		m_PlanImage = null;
	}
	

	/**
	 * Copies thickness, pixel size and render mode into the popup before returning its buttons.
	 */
	@Override
	public LinkedList<Object> getPopupMenuButtons() {
		m_ToolPopup.setThickness(m_Thickness);
		m_ToolPopup.setPixelSize(m_PixelSize_mm);
		m_ToolPopup.setRenderMode(m_ImageOpts.getRenderMode());
		return m_ToolPopup.getPopupMenuButtons();
	}
	
	/**
	 * Rebuilds the slicer options from the panel, with distance and thickness rounded to voxels;
	 * for example 2.5 mm at 0.3 mm is 8.33, giving 8.
	 */
	protected void 	setVolumeSliceOptions(boolean interp) {
		m_sliceOpts = new VolumeSlicerOptions();
		m_sliceOpts.m_Width = m_Width;
		m_sliceOpts.m_MaxZ = m_MaxZ;
		m_sliceOpts.m_MinZ = m_MinZ;
		m_sliceOpts.m_Height = m_MaxZ - m_MinZ;
		m_sliceOpts.m_SizeX = m_Cube.getSizeX();
		m_sliceOpts.m_SizeY = m_Cube.getSizeY();
		m_sliceOpts.m_SizeZ = m_Cube.getSizeZ();
		m_sliceOpts.m_Distance = (int)(m_Distance / m_PixelSize_mm + 0.5);
		m_sliceOpts.m_Thickness = (int) (m_Thickness / m_PixelSize_mm + 0.5);
		m_sliceOpts.m_Slice = m_Slice;
		m_sliceOpts.m_interpolate = interp;
	}
	
	public int getId() {
		return m_Position;
	}
	
	/**
	 * A full-range print with a set position numbers the panel by that position; otherwise the
	 * grid index plus one is used.
	 */
	public int getPanelTitleNumber() {
		int id = 0;
		if (m_FullRangePrint && m_FullRangePosition > 0) {
			id = m_FullRangePosition;
		} else {
			id = m_Focus + m_Position + 1;
		}
		return id;
	}

	public String getPanelTitle() {
		return String.format("Panoramic %d", getPanelTitleNumber());
	}
	
	/**
	 * Makes the same choice as getSliceAsImageRend: a full fetch when the renderer is not ready or
	 * the data is invalid, otherwise a parameter update. The result is rescaled and repainted.
	 */
	public void updateRendImage() {
		BufferedImage image = null;

		if (!m_Renderer.isInitDone() 
				|| m_OldDataInvalid) {
			image = getSliceAsBufferedImage(true);
		} else {
			image = getUpdatedRenderedImage(false, m_ImageOpts);
		}
		flushScaleCopyCache();
		if (image != null) {
			m_Image = scaleImage(image, true, false);
			repaint();
		} else {
			m_Image = null;
			m_LastImage = null;
		}
	}

	/**
	 * Updates one render parameter (48 brightness, 49 contrast, 50 gamma, 51 threshold, 52
	 * transparency) and stores it with the controller only when it changed. Integer parameters are
	 * compared after truncation, gamma as a double. Parameters are built from the view first if
	 * missing, and the result tells whether anything changed.
	 */
	public boolean setRenderValue(int type, double val) {
		boolean bGenerate = false;
		if (m_RenderUserParams == null) {
			m_RenderUserParams = getRenderImagePreset();
		}
		switch (type) {
			case 48 : 
				if (m_RenderUserParams.m_preset.getBrightness() != ((int)val)) {
					m_RenderUserParams.m_preset.setBrightness((int)val);
					m_Controller.setSliceImageOptions(m_Position, type, val, m_ModuleKey);
					bGenerate = true;
				}
				break;
			case 49 : 
				if (m_RenderUserParams.m_preset.getContrast() != ((int)val)) {
					m_RenderUserParams.m_preset.setContrast((int)val);
					m_Controller.setSliceImageOptions(m_Position, type, val, m_ModuleKey);
					bGenerate = true;
				}
				break;
			case 50 : 
				if (m_RenderUserParams.m_preset.getGamma() != val) {
					m_RenderUserParams.m_preset.setGamma(val);
					m_Controller.setSliceImageOptions(m_Position, type, val, m_ModuleKey);
					bGenerate = true;
				}
				break;
			case 51 : 
				if (m_RenderUserParams.m_preset.getThreshold() != ((int)val)) {
					m_RenderUserParams.m_preset.setThreshold((int)val);
					m_Controller.setSliceImageOptions(m_Position, type, val, m_ModuleKey);
					bGenerate = true;
				}
				break;
			case 52 : 
				if (m_RenderUserParams.m_preset.getTransparency() != ((int)val)) {
					m_RenderUserParams.m_preset.setTransparency((int)val);
					m_Controller.setSliceImageOptions(m_Position, type, val, m_ModuleKey);
					bGenerate = true;
				}
				break;
		}
		return bGenerate;
	}
	
	/**
	 * Runs on the event thread. It redraws the rendering when generating and something changed;
	 * otherwise it marks a pending update.
	 */
	public void setRenderValue2(final int type, final double val) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				boolean bGenerate = setRenderValue(type, val);
				if (m_GenerationState && bGenerate) {
					updateRendImage();
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		});
	}
		
	public RenderMode getRendMode() {
		return m_ImageOpts.getRenderMode();
	}
	
	public boolean isFocusPanel() {
		return m_Position == 0;		
	}
	
	@Override
	public void debugPanel(String str) {
	}
}
