/*
 * Builds a panoramic image by sampling a voxel volume along a list of per-column vectors, scales
 * it to the panel, and draws rulers, marker lines, an HU readout and a transparent overlay layer
 * on top. setupPanel stores the vectors and the image size, computes the scale through setScale
 * and calls regenerate. regenerate fetches pixels through getSliceAsBufferedImage, optionally
 * pseudo-colours them, and prescales the result into m_Image. paint draws a cached copy of that
 * image with its rulers, then the cursor lines and accessories. Mouse moves map panel pixels back
 * to volume points to read HU values, and wheel moves change the zoom and regenerate.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.vecmath.Point3d;

import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import sellemex.tools.ImageTools;
import sellemex.tools.PseudoColors;

public class HURingPanel extends JPanel implements IPrintablePanel, IScrollablePanel {
	/**
	 * Image size in unscaled pixels: setupPanel sets the width to the number of vector entries and
	 * the height to the requested row count.
	 */
	protected int					m_Width;
	protected int					m_Height;
	/**
	 * Vertical sample range passed to getSliceAsBufferedImage; handleMouseMove adds m_MinZ to the
	 * mouse row so rows are counted from this start.
	 */
	protected int					m_MinZ;
	protected int					m_MaxZ;
	protected int					m_Thickness = 1;
	protected double				m_Distance_mm;
	protected int					m_FocusSlice;
	/**
	 * Holds one array per image column; handleMouseMove uses element 0 of each array as a base
	 * point and element 2 as the per-row step.
	 */
	protected ArrayList<Vec3[]>		m_SplineVecRotated;
	protected ArrayList<Vec3[]>		m_SplineVec;
	protected int					BORDER = 1;
	protected VoxelCube				m_Cube;
	protected CubeOrientation		m_Orientation;
	protected int					m_PointsPerPixel = 1;
	protected Color					m_Color;
	/**
	 * Already scaled to m_ScaleFactor by regenerate; while it is null, paint draws only the
	 * background.
	 */
	protected BufferedImage			m_Image;
	protected boolean				m_FullRangePrint = false;
	protected boolean				m_GenerationState = true;
	protected boolean				m_SliceGenerationNeeded = false;
	protected boolean				m_AnnoGenerationNeeded = false;
	private volatile boolean		regenAbortRequested;					// cancel image
																			// generation
	public volatile boolean			regenInProgress;						// set when
																			// image
																			// generation
																			// is
																			// running
	protected int					m_Slice = 0;
	protected int					m_SplineCnt = 0;
	// -- Axial panel:
	protected int					m_AxialSlice;
	protected int					m_VisibleAxialCnt;
	protected int					m_FocusAxial;
	protected double				m_AxialDistance;
	protected double				m_PixelSize_mm;
	/**
	 * Multiplies the panel size in setScale; the wheel listener only applies values strictly
	 * between 0.4 and 4.
	 */
	protected double				m_ZoomFactor = 1;
	/**
	 * Screen pixels per image pixel, chosen by setScale so that the whole image fits inside the
	 * border at zoom 1.
	 */
	protected double				m_ScaleFactor = 1;
	/**
	 * Wheel anchor in image pixels; -1 tells setScale to centre the image instead of keeping the
	 * anchor in place.
	 */
	protected int					m_WheelZoomCenterX = -1;
	protected int					m_WheelZoomCenterY = -1;
	/**
	 * Panel position of the scaled image's top-left corner; it becomes negative when the zoomed
	 * image is larger than the panel.
	 */
	protected int					m_Xoffset = 0;
	protected int					m_Yoffset = 0;
	protected MouseWheelListener	m_MouseWheelListener;
	protected MouseWheelListener	m_ZoomMouseWheelListener;
	protected MouseWheelListener	m_LayerMouseWheelListener;
	protected AbstractUI			m_CubeContainer;
	protected boolean				m_AngleMeasuring = false;
	protected boolean				m_LengthMeasuring = false;
	protected boolean				m_PolyLength = false;
	protected boolean				m_MeasuringOn = false;
	protected boolean				m_MouseOn = false;
	protected boolean				m_ShowSagittal = true;
	protected boolean				m_ShowAllSagittal = true;
	protected boolean				m_ShowHorizontal = true;
	protected boolean				m_ShowAxial = true;								// show
																						// axial
																						// lines
	protected boolean				m_ShowAllAxial = true;
	protected boolean				m_ShowRulers = true;
	protected boolean				m_ShowNumbers = true;
	protected boolean				m_ClearView = false;
	protected boolean				m_Attached = false;
	protected boolean				m_Drag = false;
	// -- Sagittal panel:
	protected int					m_VisibleSagittalCnt;
	protected int					m_FocusSagittal;
	protected double				m_SagittalDistance;
	protected String				m_OrientationLabel = "L";
	protected DecimalFormat			m_ValueFormat = new DecimalFormat("0.00");
	protected BufferedImage			m_PlanImage;
	protected String				m_ModuleKey;
	/**
	 * Last HU value read under the pointer; handleMouseMove sets it to -1000 when the pointer is
	 * outside the image.
	 */
	protected int					m_HU;
	protected int					m_DepthRange = 99;
	protected boolean				m_Selected = true;
	protected int					m_Position;
	// m_FullRangePosition is the position number shown when the complete
	// range is printed; it is used for printing only.
	protected int					m_FullRangePosition = 0;
	protected int					m_Focus;
	protected int					m_VisibleCnt;
	protected int					m_HighlightedAxial = -1;
	protected int					m_HighlightedSagittal = -1;
	protected static final Cursor	DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	protected static final Cursor	handCursor = ResImg3D.getCursor("hand.gif", new Point(16, 16));
	/**
	 * Curve points and colours for pseudo-colour mode, used by regenerate only while m_PseudoMode
	 * is set.
	 */
	private Point2D[]				m_PseudoPnts = new Point2D[6];
	private Color[]					m_PseudoColors = new Color[6];
	private boolean					m_PseudoMode = false;
	/**
	 * Fractions of the image width at which paintCursors draws two green and two red vertical
	 * lines; updateCross replaces all four values.
	 */
	private double					m_A1 = 0.0;
	private double					m_A2 = 0.5;
	private double					m_B1 = 0.25;
	private double					m_B2 = 0.75;
	/**
	 * Panel-sized cache holding the image and rulers; regenerate sets it to null so the next paint
	 * rebuilds it.
	 */
	BufferedImage					m_ScaleCopy;

	public HURingPanel(VoxelCube v, CubeOrientation sliceOrient,
						AbstractUI container, HUDlg huDlg) {
		m_CubeContainer = container;
		m_Cube = v;
		m_Color = Color.CYAN;
		m_MinZ = 0;
		// Until setupPanel runs, the row range and the height both come from the cube's Z size.
		m_MaxZ = m_Cube.getSizeZ();
		m_Height = m_MaxZ;
		setBackground(java.awt.Color.BLACK);
		// The zoom wheel listener is active from the start; setLayerAdjMode swaps it out.
		setZoomMode();
		addMouseMotionListener(new MouseMotionAdapter() {

			public void mouseMoved(MouseEvent me) {
				handleMouseMove(me);
			}

		});
		addMouseListener(new MouseAdapter() {

			public void mouseEntered(MouseEvent me) {
				m_MouseOn = true;
			}

			public void mouseExited(MouseEvent me) {
				// Clearing the flag hides the HU text, because paintAccessories prints it only
				// while the pointer is over the panel; the repaint erases the text at once.
				m_MouseOn = false;
				repaint();
			}

		});
	}

	/** Handle mouse moves */
	public void handleMouseMove(MouseEvent e) {
		if (m_Cube == null) return;
		// The vector list is null until setupPanel runs, so moves before that are ignored.
		if (m_SplineVecRotated == null) return;

		Point pnt = e.getPoint();
		// Undoes offset and scale: with m_Xoffset 10 and scale 2, panel x 50 maps to image column
		// 20.
		int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
		int y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor) + m_MinZ;

		// -- Recover the point from the spline, correct Y with the
		// transfer vector.
		if (m_MouseOn && (x >= 0) && (x < m_SplineVecRotated.size())
			&& (y >= m_MinZ) && (y < m_MaxZ)) {

			// The volume point for a column and row is element 0 plus element 2 scaled by the row
			// number, so each column is sampled along a straight line.
			Vec3 vec3 = new Vec3(m_SplineVecRotated.get(x)[0]);
			vec3 = vec3.add(m_SplineVecRotated.get(x)[2].scale(y)); // always vertical
			Point3d rotatedPnt = new Point3d(vec3.x, vec3.y, vec3.z);

			// The HU value is read at the rotated point along the Z direction and shown on the
			// next repaint.
			m_HU = m_Cube.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
			repaint();
		} else {
			// out of range
			m_HU = -1000;
			repaint();
		}
	}

	/**
	 * Only a repaint is needed, because the axial line is drawn over the cached m_ScaleCopy on
	 * each paint.
	 */
	public void setAxialSlice(int slice) {
		m_AxialSlice = slice;
		repaint();
	}

	/**
	 * Picks the smaller of the width and height fits so the image fits both ways. With a 500x300
	 * panel, zoom 1, BORDER 1 and a 400x200 image, wscale is 498/400 = 1.245 and hscale is 298/200
	 * = 1.49, so the scale becomes 1.245. Centring then gives x offset 1 and y offset
	 * (298-249)/2+1 = 25. Returns true only when the scale value changed; panels of 10 pixels or
	 * less are skipped.
	 */
	public boolean setScale() {
		double oldscale = m_ScaleFactor;
		boolean scaleChanged = false;
		Dimension size = getSize();
		if ((size.getHeight() > 10) && (size.getWidth() > 10)) {
			double wscale = (size.width * m_ZoomFactor - 2 * BORDER)
							/ m_Width;
			double hscale = (size.height * m_ZoomFactor - 2 * BORDER)
							/ m_Height;
			if (wscale >= hscale) {
				if (m_ScaleFactor != hscale) {
					m_ScaleFactor = hscale;
					scaleChanged = true;
				}
			}
			else {
				if (m_ScaleFactor != wscale) {
					m_ScaleFactor = wscale;
					scaleChanged = true;
				}
			}
			if (m_WheelZoomCenterX >= 0) {
				// Shift in screen pixels that the anchor pixel moves through the scale change;
				// subtracting it keeps that image point under the wheel position.
				double ox = m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX
							* oldscale;
				double oy = m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY
							* oldscale;
				int spacex = size.width - 2 * BORDER;
				int spacey = size.height - 2 * BORDER;
				int sizex = (int) (m_Width * m_ScaleFactor);
				int sizey = (int) (m_Height * m_ScaleFactor);
				// An image narrower than the free space is centred and the anchor is ignored on
				// that axis.
				if (sizex < spacex) m_Xoffset =
					(int) ((size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2)
						+ BORDER;
				else {
					m_Xoffset = (int) (m_Xoffset - ox);
					// When the image is larger than the space, a positive offset is clamped to 0,
					// and a negative one is pulled back so the far edge of the image does not
					// leave a gap inside the space.
					if (m_Xoffset < 0) {
						if (sizex + m_Xoffset < spacex) {
							m_Xoffset +=
								spacex - (sizex + m_Xoffset);
						}
					}
					else {
						m_Xoffset = 0;
					}
				}
				if (sizey < spacey) m_Yoffset =
					(int) ((size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2)
						+ BORDER;
				else {
					m_Yoffset = (int) (m_Yoffset - oy);
					if (m_Yoffset < 0) {
						if (sizey + m_Yoffset < spacey) {
							m_Yoffset +=
								spacey - (sizey + m_Yoffset);
						}
					}
					else {
						m_Yoffset = 0;
					}
				}
			}
			else {
				// Without an anchor, both axes are centred; offsets go negative when the image is
				// larger than the panel.
				m_Xoffset =
					(int) ((size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2)
						+ BORDER;
				m_Yoffset =
					(int) ((size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2)
						+ BORDER;
			}
		}
		return scaleChanged;
	}

	/**
	 * While the generation state is false, paint returns before drawing any image.
	 */
	public void setSelected(boolean selected, boolean generationState) {
		m_Selected = selected;
		m_GenerationState = generationState;
	}

	/**
	 * useOldData false forces new sampling from the volume before the pseudo-colour mapping is
	 * applied.
	 */
	public void setPseudoMode(boolean on) {
		m_PseudoMode = on;
		regenerate(true, false);
	}

	public void setPseudoParameters(Point2D[] pseudoPnts, Color[] pseudoColors, boolean reset) {
		m_PseudoPnts = new Point2D.Double[pseudoPnts.length];
		// This fixed shift is added to every point's x value, while y stays unchanged; the colour
		// array is kept by reference, not copied.
		double shift = 0.244140625;
		for (int i = 0; i < pseudoPnts.length; i++) {
			Point2D pnt = pseudoPnts[i];
			m_PseudoPnts[i] = new Point2D.Double(pnt.getX()+shift,pnt.getY());
		}
		
		m_PseudoColors = pseudoColors;
		// Without reset, the new parameters take effect on the next regenerate.
		if (reset) regenerate(true, false);
	}

	/**
	 * Must run before the mouse and paint paths show anything, since it supplies the vector list
	 * and sizes they rely on.
	 */
	public void setupPanel(ArrayList<Vec3[]> splineVec, int height) {
		m_PixelSize_mm = m_Cube.getPixelSizeMM();
		m_SplineVecRotated = splineVec;
		m_Width = m_SplineVecRotated.size();
		m_Height = height;
		m_MaxZ = height;
		m_WheelZoomCenterX = -1;
		m_WheelZoomCenterY = -1;
		setScale();
		// Marks the cached slice stale, so the regenerate below samples fresh pixels even though
		// it passes useOldData true.
		m_OldDataInvalid = true;
		regenerate(true, true);
	}

	/**
	 * Only repaints, because the lines are drawn by paintCursors over the cached image.
	 */
	public void updateCross(double a1, double a2, double b1, double b2) {
		m_A1 = a1;
		m_A2 = a2;
		m_B1 = b1;
		m_B2 = b2;
		repaint();
	}

	/**
	 * Removes every wheel listener, the zoom one included, so only one wheel mode is active; the
	 * listener is created once and reused.
	 */
	public void setLayerAdjMode() {
		MouseWheelListener lsn[] = getMouseWheelListeners();
		for (MouseWheelListener element : lsn) {
			removeMouseWheelListener(element);
		}
		if (m_LayerMouseWheelListener == null) {
			m_LayerMouseWheelListener = new MouseWheelListener() {

				public void mouseWheelMoved(MouseWheelEvent mwe) {
					if (mwe.getWheelRotation() > 0) {
						int slice = m_FocusSlice + 4;
					}
					else {
						int slice = m_FocusSlice - 4;
						if (slice < m_SplineCnt) return;
					}
				}

			};
		}
		m_MouseWheelListener = m_LayerMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}

	/**
	 * Same swap as setLayerAdjMode: clears all wheel listeners, then installs the lazily created
	 * zoom listener.
	 */
	public void setZoomMode() {
		MouseWheelListener lsn[] = getMouseWheelListeners();
		for (MouseWheelListener element : lsn) {
			removeMouseWheelListener(element);
		}
		if (m_ZoomMouseWheelListener == null) {
			m_ZoomMouseWheelListener = new MouseWheelListener() {

				public void mouseWheelMoved(MouseWheelEvent mwe) {
					Point pnt = mwe.getPoint();
					// The anchor is converted to image pixels and clamped to the image, so
					// setScale always gets a valid pixel.
					m_WheelZoomCenterX =
						(int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
					m_WheelZoomCenterY =
						(int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
					if (m_WheelZoomCenterX < 0) m_WheelZoomCenterX = 0;
					if (m_WheelZoomCenterY < 0) m_WheelZoomCenterY = 0;
					if (m_WheelZoomCenterX > m_Width - 1) m_WheelZoomCenterX =
						m_Width - 1;
					if (m_WheelZoomCenterY > m_Height - 1) m_WheelZoomCenterY =
						m_Height - 1;
					double zoom;
					// Each notch scales the zoom by 0.95 or by 1/0.95, depending on the wheel
					// direction.
					if (mwe.getWheelRotation() > 0) {
						zoom = m_ZoomFactor * 0.95;
					}
					else
					{
						zoom = m_ZoomFactor / 0.95;
					}
					// A value that hits a bound is clamped and then rejected by the strict test:
					// from 3.9, 3.9/0.95 is about 4.105, which clamps to 4, so the zoom stays at
					// 3.9.
					if (zoom > 4) zoom = 4;
					if (zoom < 0.4) zoom = 0.4;
					if ((zoom < 4) && (zoom > 0.4)) {
						m_ZoomFactor = zoom;
						setScale();
						// A new image is needed because m_Image is stored prescaled to the old
						// factor.
						regenerate(true, true);
					}
				}
			};
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}

	public String getModuleKey() {
		return m_ModuleKey;
	}

	public Color getColor() {
		return m_Color;
	}

	/**
	 * Draws nothing without an image, volume data or generation state; otherwise draws the cached
	 * image and rulers, then the cursors and accessories.
	 */
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		super.paint(g);
		if ((m_Image == null) || (m_Cube.dataAvailable() == false) ||
			(m_GenerationState == false)) {
			return;
		}
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// The cached copy is reused until regenerate clears it, so ruler drawing is skipped on
		// most repaints.
		if (m_ScaleCopy != null) {
			g.drawImage(m_ScaleCopy, 0, 0, null);
		}
		else {
			// The cache is rebuilt at panel size with the image placed at the current offsets;
			// cursor lines and accessories stay outside it so they follow state changes without a
			// rebuild.
			m_ScaleCopy = new BufferedImage(getWidth(), getHeight(),
				BufferedImage.TYPE_INT_ARGB);
			Graphics2D sg2 = m_ScaleCopy.createGraphics();
			sg2.drawImage(m_Image, m_Xoffset, m_Yoffset, null);
			if (m_ClearView == false) {
				paintScale(sg2, m_ScaleFactor, BORDER, false);
			}
			g.drawImage(m_ScaleCopy, 0, 0, null);
		}
		paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
		paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
		g2.setColor(Color.WHITE);
	}

	/**
	 * Draws rulers only when rulers are on and clear view is off; the scale parameter is not used,
	 * and the mm spacing comes from m_ScaleFactor.
	 */
	public void paintScale(Graphics2D g, double scale, int margin, boolean print) {

		if ((m_ClearView == false) && (m_ShowRulers)) {
			// -- paint the border markers
			g.setStroke(new BasicStroke(1));
			g.setColor(m_Color);
			// A print draws a full frame around the image at the margin, while the screen view
			// draws only the left and top panel edges.
			if (print) {
				int height = m_Height;
				int width = m_Width;
				int y1 = margin - 1;
				int y2 = height + margin - 1;
				int x1 = margin - 1;
				int x2 = width + margin - 1;
				g.drawLine(x1, y1, x1, y2);
				g.drawLine(x1, y1, x2, y1);
				g.drawLine(x2, y1, x2, y2);
				g.drawLine(x1, y2, x2, y2);
			}
			else {
				int height = getHeight();
				int width = getWidth();
				int y1 = BORDER;
				int y2 = height - BORDER;
				int x1 = BORDER;
				int x2 = width - BORDER;
				g.drawLine(x1, y1, x1, y2);
				g.drawLine(x1, y1, x2, y1);
			}

			// Screen pixels per millimetre: with a 0.25 mm pixel and scale 2 this is 8; a pixel
			// size near zero leaves it at -1, and then no ticks are drawn.
			double mmUnit = -1;
			if (m_PixelSize_mm > 0.000001) mmUnit = m_ScaleFactor *
				(1.0 / m_PixelSize_mm);
			if ((mmUnit > 0) && (m_Image != null)) {
				int w = m_Image.getWidth();
				int h = m_Image.getHeight();
				// A negative offset means the image is scrolled; the ruler starts at the first
				// visible millimetre and firstTick is the pixel offset of that tick.
				if (m_Xoffset < 0) {
					// With offset -20 and 8 pixels per mm, xv is 2.5 mm, the first labelled tick
					// is 3, and it sits (3-2.5)*8 = 4 pixels in.
					double xv = (-1 * m_Xoffset) / mmUnit;
					int xValPos = (int) (xv + 0.5);
					int firstTick = (int) ((xValPos - xv) * mmUnit);
					AbstractSlicePanel.paintScaleX(g, xValPos, firstTick,
						getHeight() - 2 * BORDER, w, mmUnit, getColor(), false);
				}
				else {
					AbstractSlicePanel.paintScaleX(g, 0, m_Xoffset,
						getHeight() - 2 * BORDER, w, mmUnit, getColor(), false);
				}
				// The vertical ruler starts from the full image height in millimetres; 200 rows of
				// 0.25 mm give 50, and an offset of -20 at 8 pixels per mm lowers this to 47.5.
				double yv = m_Height * m_PixelSize_mm;
				if (m_Yoffset < 0) {
					yv = yv + (m_Yoffset / mmUnit);
					int yValPos = (int) (yv + 0.5);
					int firstTick = (int) (((yv - yValPos) * mmUnit));
					AbstractSlicePanel.paintScaleY(g, yValPos, m_Xoffset,
						firstTick, getHeight() - 2 * BORDER, mmUnit, getColor(),
						false);
				}
				else {
					int yValPos = (int) (yv + 0.5);
					AbstractSlicePanel.paintScaleY(g, yValPos, BORDER,
						m_Yoffset, h, mmUnit, getColor(), false);
				}
			}
		}
	}

	/**
	 * Draws two cyan horizontal lines, the optional blue axial line, and two green and two red
	 * vertical lines; in print mode the lines span the scaled image, and on screen they span the
	 * panel.
	 */
	public void paintCursors(Graphics2D g2, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean hideList[]) {
		if ((m_ClearView) || (m_FullRangePrint)) {
			return;
		}
		g2.setStroke(new BasicStroke(1));
		int x1, x2, y1, y2;
		if (print) {
			x1 = xOffset;
			x2 = (int) (m_Width * scale) + xOffset;
		}
		else {
			x1 = 2;
			x2 = getWidth() - 2;
		}
		// -- Show the limiters
		g2.setColor(Color.CYAN);

		// The cyan lines sit at fixed fractions of the height: with 200 rows and scale 2 they fall
		// 50 and 316 pixels below yOffset.
		y1 = y2 = (int) (0.125 * m_Height * scale) + yOffset;
		g2.drawLine(x1, y1, x2, y2);
		y1 = y2 = (int) (0.792 * m_Height * scale) + yOffset;
		g2.drawLine(x1, y1, x2, y2);
		// -- Show the axial line
		y1 = y2 = (int) (m_AxialSlice * scale) + yOffset;
		if (m_ShowAxial) {
			g2.setColor(Color.BLUE);
			g2.drawLine(x1, y1, x2, y2);
		}
		// -- Show the cut-off lines
		if (print) {
			y1 = yOffset;
			y2 = (int) (m_Height * scale) + yOffset;
		}
		else {
			y1 = 2;
			y2 = getHeight() - 2;
		}
		g2.setColor(Color.GREEN);
		// Each vertical line sits at its fraction of the scaled width: with m_B1 at 0.25, width
		// 400 and scale 1, the line is 100 pixels right of xOffset.
		x1 = x2 = (int) (m_A1 * m_Width * scale) + xOffset;
		g2.drawLine(x1, y1, x2, y2);
		// The label is drawn 30 pixels above the lower end of the first line in each pair only.
		CubeOrientation.paintOrdinalText(g2, "1", x1 - 3, -30 + y2, Color.GREEN);
		x1 = x2 = (int) (m_A2 * m_Width * scale) + xOffset;
		g2.drawLine(x1, y1, x2, y2);

		g2.setColor(Color.RED);
		x1 = x2 = (int) (m_B1 * m_Width * scale) + xOffset;
		g2.drawLine(x1, y1, x2, y2);
		CubeOrientation.paintOrdinalText(g2, "2", x1 - 3, -30 + y2, Color.RED);
		x1 = x2 = (int) (m_B2 * m_Width * scale) + xOffset;
		g2.drawLine(x1, y1, x2, y2);

	}
	
	/**
	 * Size of the reusable overlay image; the clear buffer is static, so all panels share it and
	 * it only ever grows.
	 */
	int m_PlanImageWidth = -1;
	int m_PlanImageHeight = -1;
	static int[] m_ClearBufferInt = null;
	BufferedImage m_OrigPlanImage = null;
	/**
	 * Draws the scale text, the HU readout, a position number and the overlay image. When
	 * printing, m_ScaleFactor is swapped for the print scale and put back only at the end.
	 */
	public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
		double oldscale = m_ScaleFactor;
		if (print) {
			m_ScaleFactor = SlicePanel.m_PrintScale;
		}
		boolean measuring = false;
		if ((m_AngleMeasuring) || (m_LengthMeasuring)) {
			measuring = true;
		}
		if (m_ShowNumbers) {
			if(!print) 
				CubeOrientation.paintScaleText(g2, m_ScaleFactor, 10, 15);
			g2.getFont();
			if (!print && m_MouseOn && m_PointsPerPixel < 4) CubeOrientation.paintHUText(g2, m_HU, getWidth() - 61, getHeight() - 31);
			if ((m_VisibleCnt > 1) || (m_FullRangePrint)) {
				String str;
				// The number shown is the full-range position when printing with a positive
				// position; otherwise it is m_Focus + m_Position + 1, so focus 2 and position 3
				// show "6".
				if ((m_FullRangePrint) && (m_FullRangePosition > 0)) {
					str = "" + m_FullRangePosition;
				}
				else {
					str = "" + (m_Focus + m_Position + 1);
				}
				int strw = g2.getFontMetrics().stringWidth(str);
				int off = g2.getFont().getSize() + 3;
				int x, y;
				// The number is right-aligned 8 pixels from the right edge, measured from the
				// image in print mode and from the panel on screen.
				if (print) {
					x = (int) (m_Width * SlicePanel.m_PrintScale) + xPos - 8;
					y = yPos + off;
				}
				else {
					x = getWidth() - 8;
					y = off;
				}
				CubeOrientation.paintOrdinalText(g2, str, x - strw, y,
					color ? CubeOrientation.PANORAMA : Color.DARK_GRAY);
			}
		}

		if (!m_ClearView || measuring) {
			// Adding 0.5 rounds the scaled sizes; the overlay covers the full row range m_MaxZ.
			int pw = (int) ((m_Width * m_ScaleFactor) + 0.5);
			int ph = (int) ((m_MaxZ * m_ScaleFactor) + 0.5);

			// recycle: clear the existing image with transparent pixels
			if (m_OrigPlanImage != null && pw == m_PlanImageWidth
				&& ph == m_PlanImageHeight) {
				// When the size is unchanged, the image is cleared by copying the shared fill
				// buffer over its raster; this copies exactly pw*ph entries, because the raster
				// has that size.
				if (m_ClearBufferInt == null || m_ClearBufferInt.length < m_PlanImageWidth * m_PlanImageHeight) {
					m_ClearBufferInt = new int[m_PlanImageWidth * m_PlanImageHeight];
					Arrays.fill(m_ClearBufferInt, 0x00A0A0A0);
				}
				int[] data = ((DataBufferInt) m_OrigPlanImage.getRaster().getDataBuffer()).getData();
				System.arraycopy(m_ClearBufferInt, 0, data, 0, data.length);
			}
			else {
				// A new ARGB image is filled with a colour whose alpha is 0, so the fill is fully
				// transparent.
				m_OrigPlanImage = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
				Graphics2D m_G2d = m_OrigPlanImage.createGraphics();

				m_G2d.setColor(new Color(128, 128, 128, 0));
				m_G2d.fillRect(0, 0, pw, ph);
				m_PlanImageWidth = pw;
				m_PlanImageHeight = ph;
			}
			m_PlanImage = m_OrigPlanImage;

			// -- Clip
			int cMin = (int) ((m_ScaleFactor * m_MinZ) + 0.5);
			int cMax = (int) ((m_ScaleFactor * m_MaxZ) + 0.5);
			Shape origc = g2.getClip();
			int cw = pw;
			int cx = xPos;
			if (cx < 0) {
				cx = 0;
			}
			int cy = yPos;
			if (cy < 0) {
				cy = 0;
			}
			if (cw > getWidth() - cx) cw = getWidth() - cx;
			int ch = cMax - cMin;
			if (ch > getHeight() - cy) ch = getHeight() - cy;
			// Only the screen view is clipped; a print draws the overlay unclipped.
			if (!print) g2.setClip(cx, cy, cw, ch);

			int yoff = 0;
			// Rows above m_MinZ are moved up out of view so the overlay lines up with the sampled
			// range.
			if (cMin > 0) {
				yoff = -1 * cMin;
			}
			g2.drawImage(m_PlanImage, xPos, yPos + yoff, null);
			g2.setClip(origc);
		}
		if (print) {
			m_ScaleFactor = oldscale;
		}
	}

	public Object[] getOrientationInfo() {
		return new Object[] { m_OrientationLabel };
	}
	
	/**
	 * The label is drawn in black, then in white one pixel up and left, which gives a shadow; the
	 * original font is restored afterwards.
	 */
	public void paintOrientationLabels(Graphics2D g2, int width, int height, int postion, int xDim, int yDim) {
		if (m_ClearView) return;

		Font f = g2.getFont();
		g2.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_OrientationLabelSize));
		g2.setColor(Color.BLACK);
		int yoff = g2.getFont().getSize() + 2;
		g2.drawString(m_OrientationLabel, width - yoff * 2, yoff + 1);
		g2.setColor(Color.WHITE);
		g2.drawString(m_OrientationLabel, width - (yoff * 2 + 1), yoff);

		g2.setFont(f);
	}

	/**
	 * Forwards to the shared ruler painter in the panel colour or white, and only when rulers are
	 * on and clear view is off.
	 */
	public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) {
		if ((m_ClearView == false) && (m_ShowRulers)) {
			Color cc = null;
			if (color) {
				cc = getColor();
			}
			else {
				cc = Color.WHITE;
			}
			SlicePanel.paintScaleX(g, valuePos, xPos, yPos, length, mmUnit, cc,
				false);
		}
	}

	public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) {
		if ((m_ClearView == false) && (m_ShowRulers)) {
			Color cc = null;
			if (color) {
				cc = getColor();
			}
			else {
				cc = Color.WHITE;
			}
			AbstractSlicePanel.paintScaleY(g, valuePos, xPos, yPos, length, mmUnit,
				cc, false);
		}
	}

	public int getSlice() {
		return m_Slice;
	}

	/**
	 * Returns the last colour image when one exists; otherwise it samples the current row range
	 * without caching reuse.
	 */
	public BufferedImage getImage(boolean wysiwyg) {
		if (m_LastImage == null) {
			return getSliceAsBufferedImage(true, m_MinZ, m_MaxZ, false, false,
				false);
		}
		else
		{
			return m_LastImage;
		}
	}

	/**
	 * Always samples afresh and returns a 16-bit grayscale image.
	 */
	public BufferedImage getImage16(boolean wysiwyg) {
		return getSliceAsBufferedImage(true, m_MinZ, m_MaxZ, false, false, true);
	}

	/**
	 * Samples every Z row of the cube without interpolation, whatever the current range.
	 */
	public BufferedImage getFullSizeImage() {
		return getSliceAsBufferedImage(false, 0, m_Cube.getSizeZ(), false,
			false, false);
	}

	// Cached buffer
	private boolean		m_OldDataInvalid = true;
	private int			m_OldByteSize;
	/**
	 * The last sampled buffer, reused when useOldData is set and m_OldDataInvalid is false.
	 */
	private short[]		m_OldSliceBuffer;
	private short[]		m_SliceBuffer;
	private BufferedImage	m_LastImage;
	/**
	 * Unsharpened copy of the sampled buffer; sharpening always starts from this copy, and
	 * m_LastSharpen records the level already applied in place.
	 */
	private short[]		m_SharpenBuffer;
	private int			m_LastSharpen = 0;

	// Builds the panoramic image along the rotated spline; getShorts returns a
	// 16-bit grayscale image instead of the color mapped one.
	public BufferedImage getSliceAsBufferedImage(boolean interpolate,
													int minZ, int maxZ,
													boolean useOldData,
													boolean halfData, boolean getShorts) {
		// One image column per vector entry and one row per Z step in the range.
		int width = m_SplineVecRotated.size();
		int height = maxZ - minZ;
		try {
			short[] sliceBuffer = null;

			// Reused data skips sampling entirely; its content may already be sharpened at
			// m_LastSharpen.
			if ((useOldData) && (m_OldSliceBuffer != null)
				&& (m_OldDataInvalid == false)) {
				sliceBuffer = m_OldSliceBuffer;
			}
			else {
				// The working buffer grows to width*height, and the shared clear buffer grows
				// under SlicePanel.synchObj to at least the same size.
				if ((m_SliceBuffer == null) || (m_SliceBuffer.length < width * height)) {
					m_SliceBuffer = new short[width * height];
					if ((SlicePanel.m_ClearBuffer == null) || (SlicePanel.m_ClearBuffer.length < (width * height))) {
						synchronized (SlicePanel.synchObj) {
							SlicePanel.m_ClearBuffer = new short[width * height];
						}
					}
				}
				else {
					System.arraycopy(SlicePanel.m_ClearBuffer, 0,
						m_SliceBuffer, 0, m_SliceBuffer.length);
				}
				// The interpolation flag passed to the cube is true only when interpolate is set
				// and m_PointsPerPixel is below 27.
				if (interpolate && m_PointsPerPixel < 27) {

					sliceBuffer = m_Cube.getPanoramicPixels(m_SplineVecRotated, false,
						minZ, maxZ, m_Thickness, true, m_SliceBuffer);
					// If sampling yields nothing, the previous colour image is returned, which can
					// be null.
					if (sliceBuffer == null) {
						System.out.println("NOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
						return m_LastImage;
					}
				}
				else {

					sliceBuffer = m_Cube.getPanoramicPixels(m_SplineVecRotated, false,
						minZ, maxZ, m_Thickness, false, m_SliceBuffer);
					if (sliceBuffer == null) {
						System.out.println("NOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
						return m_LastImage;
					}
				}
				// Fresh data is marked valid and cached, and the sharpen level is reset to 0 so
				// any sharpening is applied again below.
				m_OldDataInvalid = false;
				// Cache:
				m_OldSliceBuffer = sliceBuffer;
				m_LastSharpen = 0;
				int sharpen =
					m_CubeContainer.m_ImageController.getSharpen();
				// The unsharpened pixels are copied aside before the in-place sharpening below
				// changes sliceBuffer.
				if (sharpen != 0) {
					if ((m_SharpenBuffer == null) || (m_SharpenBuffer.length < sliceBuffer.length)) {
						m_SharpenBuffer = new short[sliceBuffer.length];
					}
					System.arraycopy(sliceBuffer, 0, m_SharpenBuffer, 0,
						sliceBuffer.length);
				}
			}
			if (regenAbortRequested) {
				regenAbortRequested = false;
			}
			int sharpen = m_CubeContainer.m_ImageController.getSharpen();
			if (sharpen != 0) {
				if ((m_SharpenBuffer == null) || (m_SharpenBuffer.length < sliceBuffer.length)) {
					m_SharpenBuffer = new short[sliceBuffer.length];
					System.arraycopy(sliceBuffer, 0, m_SharpenBuffer, 0,
						sliceBuffer.length);
				}
			}
			// Sharpening runs only when the level changes. Going from 0 to 2 copies the raw pixels
			// first; going from 2 to 3 sharpens again from the saved raw copy, not from already
			// sharpened data.
			if (m_LastSharpen != sharpen) {
				if (m_LastSharpen == 0) {
					System.arraycopy(sliceBuffer, 0, m_SharpenBuffer, 0,
						sliceBuffer.length);
				}
				AbstractSlicePanel.sharpenSlice(sharpen, m_SharpenBuffer,
					sliceBuffer, width, height);
			}
			m_LastSharpen = sharpen;
			// Halving rounds up: 99 rows give (int)(49.5+0.5) = 50. Only the output height
			// changes, and the copy loop is bounded by the output length.
			if (halfData) {
				height = (int) ((height / 2.0) + 0.5);
			}
			int lookupTable[] =
				m_Cube.getRGBLookupTable();
			int panDim = width;
			BufferedImage image = null;
			// Grayscale output always gets a new image; colour output reuses m_LastImage when its
			// size matches, which means earlier callers can see it change.
			if (getShorts) {
				image = ImageTools.createGrayscaleImage(
					panDim, height, 12);
			}
			else if ((m_LastImage != null) && (m_LastImage.getWidth() == panDim)
						&& (m_LastImage.getHeight() == height)) {
				image = m_LastImage;
			}
			else {
				image = new BufferedImage(panDim, height,
					BufferedImage.TYPE_INT_ARGB);
			}
			int bts[] = null;
			short btsS[] = null;
			int bc;
			if (getShorts) {
				btsS = ImageTools.getArray16(image);
				int i = btsS.length;
				// Raw 16-bit values are copied directly; any index missing from the sample buffer
				// is written as 0.
				while (--i >= 0) {
					try {
						btsS[i] = sliceBuffer[i];
					}
					catch (Exception e) {
						btsS[i] = 0;
					}
				}
			}
			else {
				bts =
					ImageTools.getArray24(image);
				bc = 0;
				// Each value is clamped to the table before lookup: with 4096 entries, 5000 maps
				// to entry 4095 and -50 maps to entry 0.
				for (int i = 0; (i < sliceBuffer.length) && (i < bts.length); i++) {
					try {
						int val = sliceBuffer[i];
						if (val < 0) val = 0;
						if (val >= lookupTable.length - 1)
							val = lookupTable.length - 1;
						bts[i] = lookupTable[val];
					}
					catch (Exception e) {
						bts[i] = 0;
					}
				}
				if (bc > 0) {
					System.out.println("PanoramicPanel:getSliceAsBufferedImage:vals outside lookup:" +
								bc);
				}
			}

			// Only colour images are cached, so getImage never returns a grayscale image.
			if (getShorts == false) m_LastImage = image;

			return image;
		}
		catch (Exception e) {
			// Any exception is printed and the method returns null; regenerate treats null by
			// clearing its images.
			e.printStackTrace(System.out);
		}
		return null;
	}

	/**
	 * Scales by m_ScaleFactor, bilinear when interpolate is set; cropping happens only at scale 1
	 * or more, and a non-positive scale returns the input unchanged.
	 */
	public BufferedImage scaleImage(BufferedImage bi, boolean interpolate, boolean crop) {
		if (m_ScaleFactor > 0.0) {
			BufferedImage buff = bi;
			if ((m_ScaleFactor >= 1.0) && (crop)) {
				// The crop removes the scrolled-off part equally from both sides: an offset of -41
				// at scale 2 trims 20 pixels from each side of that axis.
				int xoff = (int) ((Math.abs(m_Xoffset) - BORDER) / m_ScaleFactor);
				int yoff = (int) ((Math.abs(m_Yoffset) - BORDER) / m_ScaleFactor);
				buff = bi.getSubimage(xoff, yoff, bi.getWidth() - 2 * xoff,
					bi.getHeight() - 2 * yoff);
			}
			return ImageTools.scaleImage(buff, m_ScaleFactor,
				interpolate == true ? AffineTransformOp.TYPE_BILINEAR
										: AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		}
		else {
			return bi;
		}
	}

	/**
	 * Set while regenerate runs; a second call polls every 50 ms until it clears, and each return
	 * path after it is set resets it.
	 */
	volatile boolean m_RegenBusy = false;
	
	public void regenerate(boolean interp, boolean useOldData) {
		// With no data or a zero size, every cached image is dropped so that paint shows nothing.
		if ((m_Cube.dataAvailable() == false) ||
			((m_Width != 0) == false) ||
			((m_Height != 0) == false)) {
			m_ScaleCopy = null;
			m_Image = null;
			m_LastImage = null;
			return;
		}
		boolean hadtowait = false;
		if (m_RegenBusy) {
			try {
				do {
					Thread.sleep(50);
					hadtowait = true;
				} while (m_RegenBusy);
			}
			catch (Exception e) {
			}
		}
		if (hadtowait) {
			System.out.println("PANORAMIC:REGENERATE:hadtowait!");
		}
		
		m_RegenBusy = true;
		// Pseudo mode takes the 16-bit image, draws it into an 8-bit gray image, maps that through
		// the curve points and colours into ARGB, and then scales the result.
		if (m_PseudoMode && (m_PseudoColors != null)) {
			BufferedImage tmpIm =
				getSliceAsBufferedImage(interp, m_MinZ, m_MaxZ, useOldData, false, true);
			if (tmpIm == null) {
				m_ScaleCopy = null;
				m_Image = null;
				m_LastImage = null;
				m_RegenBusy = false;
				return;
			}
			int w = tmpIm.getWidth();
			int h = tmpIm.getHeight();

			BufferedImage greyIm = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			Graphics gp = greyIm.getGraphics();
			gp.drawImage(tmpIm, 0, 0, w, h, null);

			m_Image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			PseudoColors.getPseudoImage(greyIm, m_Image,
				m_PseudoPnts, m_PseudoColors);
			m_ScaleCopy = null;
			m_Image = scaleImage(m_Image, true, false);
			repaint();
			m_RegenBusy = false;
			return;
		}

		// The normal path scales the lookup-coloured image; clearing m_ScaleCopy makes the next
		// paint rebuild the rulers around it.
		BufferedImage i =
			getSliceAsBufferedImage(interp, m_MinZ, m_MaxZ, useOldData, false, false);
		if (i != null) {
			m_ScaleCopy = null;
			m_Image = scaleImage(i, true, false);
			repaint();
		}
		else {
			m_ScaleCopy = null;
			m_Image = null;
			m_LastImage = null;
		}
		m_RegenBusy = false;
	}

	/* convert image point to 3D point in spline-volume space */
	protected Point3d convertTo3D(Point pnt) {

		// The column picks a vector entry, whose first element supplies x and y, and the image row
		// is used directly as z.
		Point3d ctrlPnt = new Point3d();

		// -- x,y --> Spline Vertex
		Vec3 splinePnt = m_SplineVec.get(pnt.x)[0];
		ctrlPnt.set(splinePnt.x, splinePnt.y, pnt.y);
		return ctrlPnt;
	}

	public double getDistance() {
		return m_Distance_mm;
	}

	public double getThickness() {
		return m_Thickness;
	}

	/**
	 * Range depth in millimetres: 99 rows of 0.25 mm give 24.75.
	 */
	public double getFullRangeInMM() {
		return m_DepthRange * m_PixelSize_mm;
	}

	public void setFullRangePrintPosition(int position) {
		m_FullRangePosition = position;
	}

	/**
	 * Slice index times pixel size; m_Slice stays 0 unless it is changed elsewhere.
	 */
	public double getPositionInMM() {
		return (m_PixelSize_mm * m_Slice);
	}

	public double getFocusInMM() {
		return (m_PixelSize_mm * m_FocusSlice);
	}

	public double getScale() {
		return 0;
	}

}
