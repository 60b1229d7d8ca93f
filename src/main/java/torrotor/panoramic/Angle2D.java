/*
 * Draws and edits an angle measurement made of three control points on an image, with the middle
 * point as the vertex. Clicks go through addPoint, which can mirror the coordinates, drops points
 * too close to the previous one, and hands each point to a Label2D that supplies the displayed
 * value; the third point completes the shape. contains() hit-tests a press and records in
 * m_Movement whether a later move() drags one point (1), the label text (2) or the whole shape
 * (0). drawOnImage then renders the lines, the handles while activated, and the formatted degree
 * value.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import torrotor.ui.SlicePanel;

import sellemex.tools.PointProjection;

public class Angle2D extends Length2D {

	/**
	 * Label that receives the three points and is drawn as the value text; it is created when the
	 * first point is added, so methods that use it need at least one point.
	 */
	private Label2D m_Label;

	public Angle2D(Stroke s, Color c, boolean imageCheck, double pixelSize,
			String moduleKey) {
		super(s, c, imageCheck, pixelSize, moduleKey);
	}

	/**
	 * Mirrored input is flipped against the image size first, e.g. m_XSize 800 and x 100 with wDir
	 * -1 gives 700. Each PointProjection takes the current list size as its index, so the index
	 * equals its list position, which contains() relies on when it sets m_AttachedIndex.
	 */
	@Override
	public void addPoint(Point pnt, int wDir, int hDir) {
		int x = pnt.x;
		int y = pnt.y;

		if (wDir < 0) {
			x = m_XSize - x;
		}

		if (hDir < 0) {
			y = m_YSize - y;
		}

		if (!pointInLimits(x, y))
			return;

		PointProjection pp = new PointProjection(m_CtrlPoints.size(),
				10, PointProjection.RECTANGLE, 10);
		pp.set(x, y);
		pp.setVisible(true);

		if (!m_First) {
			PointProjection prev = m_CtrlPoints.lastElement();
			// A click less than 4 pixels from the last point adds nothing, so repeated clicks on
			// one spot cannot create zero-length arms.
			if (prev.distance(pp) < 4) {
				return;
			}
		}
		m_CtrlPoints.add(pp);
		if (m_First) {
			m_Label = new Label2D(Label2D.ANGLE, m_CtrlPoints.size(), m_ModuleKey);
			m_Label.setPoint1(pp);
		} else {
			if (m_CtrlPoints.size() == 2) {
				m_Label.setPoint2(pp);
			}
		}
		// The third point finishes the shape, so later calls to addPoint keep appending without
		// touching the label.
		if (m_CtrlPoints.size() == 3) {
			m_Label.setPoint3(pp);
			m_Done = true;
		}
		updateLimits(x, y);
	}

	@Override
	public PointProjection getAttachedPoint() {
		// A whole-shape drag reports the first point, a label drag reports the label's index
		// point, and otherwise the grabbed control point is returned.
		if (m_Movement == 0) {
			return m_CtrlPoints.get(0);
		} else if (m_Movement == 2) {
			return m_Label.getIndexPoint();
		}
		return m_CtrlPoints.get(m_AttachedIndex);
	}

	@Override
	public boolean contains(Point pnt, double scale, int minY) {
		// Hit priority is control points, then the label, then the bounding box; the loop does not
		// stop at the first match, so the last matching point is attached.
		boolean pntHit = false;
		Iterator<PointProjection> it = m_CtrlPoints.iterator();
		while (it.hasNext()) {
			PointProjection pp = it.next();
			if (pp.contains(pnt, scale, minY)) {
				m_AttachedIndex = pp.getIndex();
				pntHit = true;
				m_Movement = 1;
			}
		}
		if (!pntHit) {
			if (m_Label.contains(pnt, scale, minY)) {
				m_AttachedIndex = 1;
				pntHit = true;
				m_Movement = 2;
			}
		}

		// Screen coordinates become image coordinates, e.g. (200,150) at scale 2 with minY 30
		// gives (100,105); move() measures its deltas from this stored m_PrevPnt.
		pnt = new Point((int) (pnt.x / scale), (int) (pnt.y / scale) + minY);

		if (!pntHit) {
			defineBounds();
			if (m_Bounds == null)
				return false;
			if (m_Bounds.contains(pnt.getX(), pnt.getY())) {
				pntHit = true;
				m_Movement = 0;
			}
		}
		if (pntHit) {
			m_PrevPnt = pnt;
			m_Attached = true;
		}
		return pntHit;
	}

	@Override
	public boolean contains(Point pnt, double scale, int minY, int wDir, int hDir) {
		boolean pntHit = false;
		// Here the label is tested first with the unflipped point, and only the control-point and
		// bounds tests use the mirrored point, flipped against the scaled image size.
		if (m_Label.contains(pnt, scale, minY)) {
			m_AttachedIndex = 1;
			pntHit = true;
			m_Movement = 2;
		}

		Point p = new Point(pnt.x, pnt.y);

		if (wDir < 0) { // x-axis inversion for mirrored images
			p.x = (int) (m_XSize * scale) - pnt.x;
		}

		if (hDir < 0) { // y-axis inversion for mirrored images
			p.y = (int) (m_YSize * scale) - pnt.y;
		}

		if (!pntHit) {
			Iterator<PointProjection> it = m_CtrlPoints.iterator();
			while (it.hasNext()) {
				PointProjection pp = it.next();
				if (pp.contains(p, scale, minY)) {
					m_AttachedIndex = pp.getIndex();
					pntHit = true;
					m_Movement = 1;
				}
			}
		}

		pnt = new Point((int) (p.x / scale), (int) (p.y / scale) + minY);

		if (!pntHit) {
			defineBounds();
			if (m_Bounds == null)
				return false;
			if (m_Bounds.contains(pnt.getX(), pnt.getY())) {
				pntHit = true;
				m_Movement = 0;
			}
		}
		if (pntHit) {
			m_PrevPnt = pnt;
			m_Attached = true;
		}
		return pntHit;
	}

	@Override
	public void move(Point currPnt) {
		// Whole-shape mode shifts the limits and every point by the same delta, then resyncs the
		// label so its angle follows.
		if (m_Movement == 0) {
			if (!currPnt.equals(m_PrevPnt)) {
				double diffX = currPnt.getX() - m_PrevPnt.getX();
				double diffY = currPnt.getY() - m_PrevPnt.getY();
				boolean move = true;
				if (m_LimitCheck)
					move = movementInLimits(diffX, diffY, false);

				if (move) {
					m_MinX += diffX;
					m_MaxX += diffX;
					m_MinY += diffY;
					m_MaxY += diffY;

					for (int i = 0; i < m_CtrlPoints.size(); i++) {
						PointProjection pp = m_CtrlPoints.get(i);
						double x = pp.m_X + diffX;
						double y = pp.m_Y + diffY;
						pp.set(x, y);
						if (i == 0) {
							m_Label.setPoint1(pp);
						} else if (i == 1) {
							m_Label.setPoint2(pp);
						} else if (i == 2) {
							m_Label.setPoint3(pp);
						}
					}
					m_Moved = true;
				}
			}
		} else if (m_Movement == 1 || m_Movement == 2) {
			if (!currPnt.equals(m_PrevPnt)) {
				boolean move = true;
				// For point and label drags the limit check gets the absolute cursor position with
				// true, while the whole-shape check above gets the delta with false.
				if (m_LimitCheck)
					move = movementInLimits(currPnt.getX(), currPnt.getY(), true);

				if (move) {
					double diffX = currPnt.getX() - m_PrevPnt.getX();
					double diffY = currPnt.getY() - m_PrevPnt.getY();
					if (m_Movement == 1) {
						PointProjection pp = m_CtrlPoints
								.get(m_AttachedIndex);
						double x = pp.m_X + diffX;
						double y = pp.m_Y + diffY;
						pp.set(x, y);
						m_Moved = true;
						// Only the vertex is pushed to the label here; the first and third points
						// are not re-set on the label when dragged alone.
						if (m_AttachedIndex == 1) {
							m_Label.setPoint2(pp);
						}
					} else {
						double x = m_Label.m_X + diffX;
						double y = m_Label.m_Y + diffY;
						m_Label.set(x, y);
						// m_TextMove makes drawOnImage add a dotted leader from the vertex to the
						// moved label.
						m_TextMove = true;
					}
				}
			}
		}
		// The base point advances even when a move was rejected, so the next delta starts from the
		// cursor and the shape does not jump.
		m_PrevPnt = currPnt;
	}

	@Override
	public void addPoint(Point pnt) {
		int x = pnt.x;
		int y = pnt.y;
		if (!pointInLimits(x, y))
			return;
		PointProjection pp = new PointProjection(m_CtrlPoints.size(),
				10, PointProjection.RECTANGLE, 10);
		pp.set(x, y);

		pp.setVisible(true);
		if (!m_First) {
			PointProjection prev = m_CtrlPoints.lastElement();
			if (prev.distance(pp) < 4)
				return;
		}
		m_CtrlPoints.add(pp);
		if (m_First) {
			m_Label = new Label2D(Label2D.ANGLE, m_CtrlPoints.size(), m_ModuleKey);
			m_Label.setPoint1(pp);
		} else {
			if (m_CtrlPoints.size() == 2) {
				m_Label.setPoint2(pp);
			}
		}
		if (m_CtrlPoints.size() == 3) {
			m_Label.setPoint3(pp);
			m_Done = true;
		}
		updateLimits(x, y);
	}

	@Override
	public Vector<Point3d> getLabelPositions() {
		Vector<Point3d> labelPos = new Vector<Point3d>();
		labelPos.add(m_Label.getPositionPnt());
		return labelPos;
	}

	@Override
	public void addPoint(double x, double y, Label2D lp) {
		// This path skips the limit and distance checks. A label passed in is reused, and limits
		// are rounded to the nearest pixel, e.g. 10.6 becomes 11.
		PointProjection pp = new PointProjection(m_CtrlPoints.size(),
				10, PointProjection.RECTANGLE, 10);
		pp.set(x, y);
		pp.setVisible(true);
		m_CtrlPoints.add(pp);
		if (m_First) {
			if (lp == null) {
				m_Label = new Label2D(Label2D.ANGLE, m_CtrlPoints.size(), m_ModuleKey);
				m_Label.setPoint1(pp);
			} else {
				m_Label = lp;
				m_Label.setPoint1(pp);
			}
		}
		if (m_CtrlPoints.size() == 2) {
			m_Label.setPoint2(pp);
		}
		if (m_CtrlPoints.size() == 3) {
			m_Label.setPoint3(pp);
			m_Done = true;
		}
		updateLimits((int) (x + 0.5), (int) (y + 0.5));
	}

	@Override
	public void replaceLastPnt(Point pnt, int wDir, int hDir) {
		// The first point is never removed. If addPoint then rejects the new point (outside the
		// limits or within 4 pixels), the list is left one point shorter.
		if (m_CtrlPoints.size() > 1) {
			m_CtrlPoints.removeElementAt(m_CtrlPoints.size() - 1);
		}
		addPoint(pnt, wDir, hDir);
	}

	@Override
	public void replaceLastPnt(Point pnt) {
		if (m_CtrlPoints.size() > 1) {
			m_CtrlPoints.removeElementAt(m_CtrlPoints.size() - 1);
		}
		addPoint(pnt);
	}

	@Override
	public void updateLabelPositions() {
		m_Label.updatePosition();
	}

	@Override
	public void drawOnImage(Graphics2D m_G2d, boolean print, double scale,
			boolean color, boolean mirrored) {
		drawOnImage(m_G2d, 1, 1, print, scale, color, mirrored);
	}

	@Override
	public void drawOnImage(BufferedImage image, boolean print, double scale,
			boolean color, boolean mirrored) {
		Graphics2D m_G2d = image.createGraphics();
		drawOnImage(m_G2d, 1, 1, print, scale, color, mirrored);
		m_G2d.dispose();
	}

	@Override
	public void drawOnImage(BufferedImage image, int wDir, int hDir,
			boolean print, double scale, boolean color, boolean mirrored) {
		Graphics2D m_G2d = image.createGraphics();
		drawOnImage(m_G2d, wDir, hDir, print, scale, color, mirrored);
		m_G2d.dispose();
	}

	@Override
	public void drawOnImage(Graphics2D m_G2d, int wDir, int hDir,
			boolean print, double scale, boolean color, boolean mirrored) {
		if (print) {
			// Printing ignores the given scale and uses the panel's print scale.
			scale = SlicePanel.m_PrintScale;
		}
		try {

			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			m_G2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			Font f = m_G2d.getFont();
			m_G2d.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));

			m_G2d.setStroke(m_Stroke);

			Point pnt = convertPnt(wDir, hDir, scale,
					m_CtrlPoints.get(0));
			int x1 = pnt.x;
			int y1 = pnt.y;

			int x2 = 0;
			int y2 = 0;
			// Consecutive points are joined, so with two points one segment is drawn and with
			// three points two arms meet at the vertex.
			for (int i = 1; i < m_CtrlPoints.size(); i++) {
				if (!color) {
					m_G2d.setColor(Color.WHITE);
				} else // Color
				{
					// A finished, inactive shape uses its normal colour; while it is being built
					// or edited it uses the edit colour.
					if (m_Done && !m_Activated) {
						m_G2d.setColor(m_Color);
					} else {
						m_G2d.setColor(m_EditColor);
					}
				}
				pnt = convertPnt(wDir, hDir, scale, m_CtrlPoints.get(i));
				x2 = pnt.x;
				y2 = pnt.y;
				m_G2d.drawLine(x1, y1, x2, y2);

				x1 = x2;
				y1 = y2;
			}

			if (m_TextMove) {
				pnt = convertPnt(wDir, hDir, scale, m_CtrlPoints.get(1));
				x1 = pnt.x;
				y1 = pnt.y;
				m_G2d.setColor(m_Color);
				m_G2d.setStroke(m_Dot);
				pnt = convertPnt(wDir, hDir, scale, m_Label, 0, 0);
				m_G2d.drawLine(x1, y1, pnt.x, pnt.y);
				m_G2d.setStroke(m_Stroke);
			}

			if (m_Activated && !print) {
				for (int i = 0; i < m_CtrlPoints.size(); i++) {
					PointProjection ctrlPnt = m_CtrlPoints.get(i);
					if (ctrlPnt.isVisible()) {
						pnt = convertPnt(wDir, hDir, scale, ctrlPnt);
						Shape shape = ctrlPnt.getShape(pnt.x, pnt.y);
						m_G2d.setColor(Color.BLACK);
						// Each handle is drawn twice, first as a wide black outline and then as a
						// thinner coloured stroke on top.
						m_G2d.setStroke(new BasicStroke(2.5f));
						m_G2d.draw(shape);
						if (m_Attached) {
							if (m_Movement == 0) {
								m_G2d.setColor(m_AttachedColor);
							} else if (m_Movement == 1 && i == m_AttachedIndex) {
								m_G2d.setColor(m_AttachedColor);
							} else {
								m_G2d.setColor(m_PntColor);
							}
						} else {
							m_G2d.setColor(m_PntColor);
						}
						m_G2d.setStroke(new BasicStroke(1.5f));
						m_G2d.draw(shape);
					}
				}
			}

			if (m_Done) {
				// The text is centred horizontally on the label position and shifted down by half
				// the font ascent. The resulting box is stored on the label, and a black copy
				// offset by one pixel acts as a shadow.
				m_Value = m_ValueFormat.format(m_Label.getValue());
				Rectangle2D r = m_G2d.getFontMetrics().getStringBounds(
						new String(m_Value + "°"), m_G2d);
				pnt = convertPnt(wDir, hDir, scale, m_Label,
						(int) (r.getWidth() + 0.5), (int) (r.getHeight() + 0.5));
				pnt.x -= ((r.getWidth() / 2.0 + 0.5));
				pnt.y += (m_G2d.getFontMetrics().getAscent() / 2.0 - 2 + 0.5);
				r.setRect(pnt.x - 3, pnt.y - m_G2d.getFontMetrics().getAscent() + 1,
						r.getWidth() + 5, r.getHeight());
				m_Label.setDrawRect(new Rectangle((int) r.getX(), (int) r.getY(),
						(int) r.getWidth(), (int) r.getHeight()));
				m_G2d.setColor(Color.BLACK);
				m_G2d.drawString(m_Value + "°", pnt.x + 1, pnt.y + 1);
				m_G2d.setColor((m_Attached
						&& m_Movement == 2 && m_AttachedIndex == 1)
						? m_AttachedColor
						: m_TextColor);
				m_G2d.drawString(m_Value + "°", pnt.x, pnt.y);
			}
			m_G2d.setFont(f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public double angle() {
		// Both arms are taken as vectors from the vertex (point 1); Vector2d.angle yields 0 to π
		// radians, so the result is 0 to 180 degrees, e.g. (10,0), (0,0), (0,10) gives 90. Fewer
		// than three points throws.
		Vector2d v1 = new Vector2d(m_CtrlPoints.get(0).m_X, m_CtrlPoints.get(0).m_Y);
		Vector2d v2 = new Vector2d(m_CtrlPoints.get(2).m_X, m_CtrlPoints.get(2).m_Y);
		Vector2d base = new Vector2d(m_CtrlPoints.get(1).m_X, m_CtrlPoints.get(1).m_Y);
		v1.sub(base);
		v2.sub(base);
		return Math.toDegrees(v1.angle(v2));

	}

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public String getValue() {
		// Returns the text this class writes to m_Value when it draws a finished shape.
		return m_Value;
	}
}
