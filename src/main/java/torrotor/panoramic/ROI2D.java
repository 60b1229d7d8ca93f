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
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Stack;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import belsatec.res.ResBase;

import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;

import sellemex.tools.PointProjection;

public class ROI2D extends Length2D
{

	private Label2D					m_Label;
	private RectangularShape		m_ROI;
	protected int					m_Type;
	private AffineTransform			m_ScaleTrans	= new AffineTransform();
	protected DecimalFormat			m_ValueFormat	= new DecimalFormat("0.00");

	protected double				m_Mean;
	protected double				m_Std;
	protected int					m_Min;
	protected int					m_Max;

	protected boolean				m_PrintStats	= false;

	protected String				m_StrArea;
	protected String				m_StrWH;
	protected String				m_StrRange;
	protected String				m_StrMean;
	protected String				m_StrStd;
	protected String				m_StrLongest;

	private double					m_LabelShiftX	= 0.0;

	/**
	 * Creates a ROI2D object.
	 * 
	 * @param stroke - stroke for lines
	 * @param color - color for lines
	 * @param limitCheck - checks limits to movements and creation
	 * @param pixelSize - pixel size for length calculation
	 * @param moduleKey - module key passed to the label
	 * @param type - ROI type (7 = rectangle, otherwise ellipse)
	 */
	public ROI2D(Stroke stroke, Color color, boolean limitCheck,
			double pixelSize, String moduleKey, int type)
	{
		super(stroke, color, limitCheck, pixelSize, moduleKey);
		m_Type = type;

	}

	public void addPoint(Point pnt, int wDir, int hDir)
	{
		int x = pnt.x;
		int y = pnt.y;
		// In flipped views the screen position is mirrored into image coordinates before limits
		// and geometry are applied.
		if (wDir < 0) x = m_XSize - x;
		if (hDir < 0) y = m_YSize - y;
		if (!pointInLimits(x, y)) return;
		if (m_First)
		{
			PointProjection pp = new PointProjection(0, 10,
					PointProjection.RECTANGLE, 10);
			pp.set(x, y);
			pp.setVisible(true);
			m_CtrlPoints.add(pp);
			// Init label
			m_Label = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
			m_Label.setPoint1(pp);
		}
		else
		{
			double cornerX, cornerY, w, h;
			PointProjection pp0 = m_CtrlPoints.firstElement();
			PointProjection pp1;
			PointProjection pp2;
			PointProjection pp3;
			if (m_CtrlPoints.size() == 1)
			{
				pp2 = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
				pp2.set(x, y);
				pp2.setVisible(true);
				// Check if area of ROI is zero or smaller than limit - don't
				// create
				w = Math.abs(x - pp0.m_X);
				h = Math.abs(y - pp0.m_Y);
				// The second point is ignored until the drag spans at least 4 px on both axes. The
				// single control point stays, so a later call can still complete the ROI.
				if (w < 4 || h < 4) return;
				pp1 = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
				pp1.setVisible(true);
				m_CtrlPoints.add(pp1);
				m_CtrlPoints.add(pp2);
				pp3 = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
				pp3.setVisible(true);
				m_CtrlPoints.add(pp3);
				cornerX = Math.min(pp0.m_X, pp2.m_X);
				cornerY = Math.min(pp0.m_Y, pp2.m_Y);
				// From here on there are always exactly four control points: 0 top-left, 1
				// top-right, 2 bottom-right, 3 bottom-left.
				m_Done = true;
			}
			else
			{
				pp1 = m_CtrlPoints.get(1);
				pp2 = m_CtrlPoints.get(2);
				pp3 = m_CtrlPoints.get(3);
				// When the axis is flipped, the dragged point is the opposite corner, so the far
				// edge pp2 stays fixed and the corner follows the cursor.
				if (wDir > 0)
				{
					cornerX = Math.min(pp0.m_X, x);
					w = x - cornerX;
				}
				else
				{
					cornerX = x;
					w = pp2.m_X - x;
				}
				if (hDir > 0)
				{
					cornerY = Math.min(pp0.m_Y, y);
					h = y - cornerY;
				}
				else
				{
					cornerY = y;
					h = pp2.m_Y - y;
				}

				// Resizing never yields a shape smaller than 4x4. It is clamped rather than
				// rejected, unlike creation, which returns early.
				if (w < 4) w = 4.0;
				if (h < 4) h = 4.0;
			}
			// Type 7 is a rectangle and any other type is an ellipse. The shape object is created
			// once and afterwards only reframed, so the type cannot change later.
			if (m_Type == SQUARE_ROI)
			{
				if (m_ROI == null)
				{
					m_ROI = new Rectangle2D.Double(cornerX, cornerY, w, h);
				}
				else
				{
					m_ROI.setFrame(cornerX, cornerY, w, h);
				}
			}
			else if (m_ROI == null)
			{
				m_ROI = new Ellipse2D.Double(cornerX, cornerY, w, h);
			}
			else
			{
				m_ROI.setFrame(cornerX, cornerY, w, h);
			}
			// All corners are rebuilt from the normalised frame, so pp0 is always the top-left
			// corner even if the drag went up or left.
			pp0.set(cornerX, cornerY);
			pp1.set(cornerX + w, cornerY);
			pp2.set(cornerX + w, cornerY + h);
			pp3.set(cornerX, cornerY + h);
			m_Label.setPoint1(pp0);
			updateLabel();

		}
		updateLimits(x, y);
	}

	/**
	 * Add a point to measurement. Called first time when measurement is created
	 * and creates the first point and label.
	 * 
	 * @param pnt - Real position of the point.
	 */
	public void addPoint(Point pnt)
	{
		int x = pnt.x;
		int y = pnt.y;
		addPoint(x, y);
	}

	/**
	 * Add a point to measurement. Called first time when measurement is created
	 * and creates the first point and label.
	 * 
	 * @param x - Real position of the point.
	 * @param y - Real position of the point.
	 */
	public void addPoint(double x, double y)
	{
		if (!pointInLimits(x, y)) return;
		if (m_First)
		{
			PointProjection pp = new PointProjection(0, 10,
					PointProjection.RECTANGLE, 10);
			pp.set(x, y);
			pp.setVisible(true);
			m_CtrlPoints.add(pp);
			// Init label
			m_Label = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
			m_Label.setPoint1(pp);
		}
		else
		{
			double cornerX, cornerY, w, h;
			PointProjection pp0 = m_CtrlPoints.firstElement();
			PointProjection pp1;
			PointProjection pp2;
			PointProjection pp3;
			if (m_CtrlPoints.size() == 1)
			{
				pp2 = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
				pp2.set(x, y);
				pp2.setVisible(true);
				// Check if area of ROI is zero or smaller than limit - don't
				// create
				w = Math.abs(x - pp0.m_X);
				h = Math.abs(y - pp0.m_Y);
				if (w < 4 || h < 4) return;
				pp1 = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
				pp1.setVisible(true);
				m_CtrlPoints.add(pp1);
				m_CtrlPoints.add(pp2);
				pp3 = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
				pp3.setVisible(true);
				m_CtrlPoints.add(pp3);
				cornerX = Math.min(pp0.m_X, pp2.m_X);
				cornerY = Math.min(pp0.m_Y, pp2.m_Y);
				m_Done = true;
			}
			else
			{
				pp1 = m_CtrlPoints.get(1);
				pp2 = m_CtrlPoints.get(2);
				pp3 = m_CtrlPoints.get(3);
				cornerX = Math.min(pp0.m_X, x);
				w = x - cornerX;
				cornerY = Math.min(pp0.m_Y, y);
				h = y - cornerY;
				if (w < 4) w = 4.0;
				if (h < 4) h = 4.0;
			}
			if (m_Type == SQUARE_ROI)
			{
				if (m_ROI == null)
				{
					m_ROI = new Rectangle2D.Double(cornerX, cornerY, w, h);
				}
				else
				{
					m_ROI.setFrame(cornerX, cornerY, w, h);
				}
			}
			else if (m_ROI == null)
			{
				m_ROI = new Ellipse2D.Double(cornerX, cornerY, w, h);
			}
			else
			{
				m_ROI.setFrame(cornerX, cornerY, w, h);
			}
			pp0.set(cornerX, cornerY);
			pp1.set(cornerX + w, cornerY);
			pp2.set(cornerX + w, cornerY + h);
			pp3.set(cornerX, cornerY + h);
			m_Label.setPoint1(pp0);
			updateLabel();

		}
		// Limits are tracked in whole pixels, so the double coordinates are rounded to the nearest
		// integer.
		updateLimits((int) (x + 0.5), (int) (y + 0.5));
	}

	public void addPoint(double x, double y, Label2D lp)
	{
		// Unlike the other overloads this one skips the limit check, so restored ROIs are placed
		// as given. A supplied label is reused instead of a new one.
		if (m_First)
		{
			PointProjection pp = new PointProjection(0, 10,
					PointProjection.RECTANGLE, 10);
			pp.set(x, y);
			pp.setVisible(true);
			m_CtrlPoints.add(pp);
			// Init label
			if (lp != null)
				m_Label = lp;
			else
				m_Label = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
			m_Label.setPoint1(pp);
		}
		else
		{
			double cornerX, cornerY, w, h;
			PointProjection pp0 = m_CtrlPoints.firstElement();
			PointProjection pp1;
			PointProjection pp2;
			PointProjection pp3;
			if (m_CtrlPoints.size() == 1)
			{
				pp2 = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
				pp2.set(x, y);
				pp2.setVisible(true);
				// Check if area of ROI is zero or smaller than limit - don't
				// create
				w = Math.abs(x - pp0.m_X);
				h = Math.abs(y - pp0.m_Y);
				if (w < 4 || h < 4) return;
				pp1 = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
				pp1.setVisible(true);
				m_CtrlPoints.add(pp1);
				m_CtrlPoints.add(pp2);
				pp3 = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
				pp3.setVisible(true);
				m_CtrlPoints.add(pp3);
				cornerX = Math.min(pp0.m_X, pp2.m_X);
				cornerY = Math.min(pp0.m_Y, pp2.m_Y);
				m_Done = true;
			}
			else
			{
				pp1 = m_CtrlPoints.get(1);
				pp2 = m_CtrlPoints.get(2);
				pp3 = m_CtrlPoints.get(3);
				cornerX = Math.min(pp0.m_X, x);
				w = x - cornerX;
				cornerY = Math.min(pp0.m_Y, y);
				h = y - cornerY;
				if (w < 4) w = 4.0;
				if (h < 4) h = 4.0;
			}
			if (m_ROI == null)
			{
				if (m_Type == SQUARE_ROI)
				{
					m_ROI = new Rectangle2D.Double(cornerX, cornerY, w, h);
				}
				else
				{
					m_ROI = new Ellipse2D.Double(cornerX, cornerY, w, h);
				}
			}
			else
			{
				m_ROI.setFrame(cornerX, cornerY, w, h);
			}
			pp0.set(cornerX, cornerY);
			pp1.set(cornerX + w, cornerY);
			pp2.set(cornerX + w, cornerY + h);
			pp3.set(cornerX, cornerY + h);
			m_Label.setPoint1(pp0);
			updateLabel();
		}
		updateLimits((int) (x + 0.5), (int) (y + 0.5));
	}

	public double getX()
	{
		if (m_ROI != null) return m_ROI.getX();
		return 0.0;
	}

	public double getY()
	{
		if (m_ROI != null) return m_ROI.getY();
		return 0.0;
	}

	public boolean cutVertically(int minY, int maxY)
	{
		if (m_ROI != null)
		{
			if (m_ROI.getMinY() < minY || m_ROI.getMaxY() > maxY) return true;
		}

		return false;
	}

	public double getWidth()
	{
		if (m_ROI != null) return m_ROI.getWidth();
		return 0.0;
	}

	public double getHeight()
	{
		if (m_ROI != null) return m_ROI.getHeight();
		return 0.0;
	}

	public void setStatistics(double mean, double std, int min, int max)
	{
		m_Mean = mean;
		m_Std = std;
		m_Min = min;
		m_Max = max;
		m_PrintStats = true;
		updateLabel();
	}

	public double getMean()
	{
		return m_Mean;
	}

	public double getStd()
	{
		return m_Std;
	}

	public int getMin()
	{
		return m_Min;
	}

	public int getMax()
	{
		return m_Max;
	}

	private double calculateArea()
	{
		double w = m_ROI.getWidth();
		double h = m_ROI.getHeight();

		double area;
		// Rectangle area is w*h; ellipse area is PI*(w/2)*(h/2). Both are converted from pixels
		// with the squared pixel size. For example, a 10x10 px ellipse at 0.1 mm per px gives
		// 0.785 mm².
		if (m_Type == SQUARE_ROI)
		{
			area = w * h * m_PixelSize * m_PixelSize;
		}
		else
		{
			area = 0.25 * w * h * Math.PI * m_PixelSize * m_PixelSize;
		}
		return area;
	}

	protected String getGeomValue()
	{
		return m_StrArea;
	}

	protected void updateLabel()
	{
		int len, maxLen = 0;
		// m_ROI must exist before this is called; it is only called after the shape is created.
		double w = m_ROI.getWidth();
		double h = m_ROI.getHeight();
		// m_StrLongest keeps the widest line by character count and is used to size the label box.
		// Statistics lines compete even when they are hidden.
		m_StrArea = "Area " + m_ValueFormat.format(calculateArea())
				+ " mm \u00b2";
		len = m_StrArea.length();
		if (len > maxLen)
		{
			maxLen = len;
			m_StrLongest = m_StrArea;
		}
		m_StrWH = "w "
				+ m_ValueFormat.format(w * m_PixelSize) + " h "
				+ m_ValueFormat.format(h * m_PixelSize);
		len = m_StrWH.length();
		if (len > maxLen)
		{
			maxLen = len;
			m_StrLongest = m_StrWH;
		}
		m_StrMean = ResBase.L_AVERAGE + " " + m_ValueFormat.format(m_Mean);
		len = m_StrMean.length();
		if (len > maxLen)
		{
			maxLen = len;
			m_StrLongest = m_StrMean;
		}
		m_StrStd = ResBase.L_STD_DEV + " " + m_ValueFormat.format(m_Std);
		len = m_StrStd.length();
		if (len > maxLen)
		{
			maxLen = len;
			m_StrLongest = m_StrStd;
		}
		m_StrRange = "R [" + m_Min + "," + m_Max + "]";
		len = m_StrRange.length();
		if (len > maxLen)
		{
			maxLen = len;
			m_StrLongest = m_StrRange;
		}
	}

	/**
	 * Checks if movement is not outside working space.
	 * 
	 * @param x - vector direction for X axis.
	 * @param y - vector direction for Y axis.
	 * @param point - true if movement is done only for 1 point.
	 * @return true if the movement stays inside the limits.
	 */
	protected boolean movementInLimits(double x, double y, boolean point)
	{

		boolean inLimits = true;
		if (point)
			inLimits = pointInLimits(x, y);
		else
		{
			// Keep a margin of 2 pixels around the shape
			int minX = (int) (m_MinX + x + 0.5) - 2;
			int minY = (int) (m_MinY + y + 0.5) - 2;
			int maxX = (int) (m_MaxX + x + 0.5) + 2;
			int maxY = (int) (m_MaxY + y + 0.5) + 2;
			int ylow = 0;
			int yhigh = m_YSize;
			// A positive m_MinZ shifts the valid vertical band down by that offset while keeping
			// its height.
			if (m_MinZ > 0)
			{
				ylow = m_MinZ;
				yhigh += m_MinZ;
			}
			if (minY < ylow || maxY >= yhigh) inLimits = false;
			if (inLimits)
			{
				if (minX < 0 || maxX >= m_XSize) inLimits = false;
			}
		}
		return inLimits;
	}

	/**
	 * Checks if received point is on measurement (label or control point).
	 * 
	 * @param pnt - point position.
	 * @param scale - View zoom percentage
	 * @param minY - Viewer's draw start point.
	 * @return true if the measurement was hit.
	 */
	public boolean contains(Point pnt, double scale, int minY)
	{
		boolean pntHit = false;
		// Hit order is label first, then control points, then the shape interior. m_Movement
		// records which one (2, 1 or 0) for move().
		if (m_Label.contains(pnt, scale, minY))
		{
			m_AttachedIndex = m_Label.getIndex();
			pntHit = true;
			m_Movement = 2;
		}

		if (!pntHit)
		{
			for (PointProjection pp : m_CtrlPoints)
			{
				if (pp.contains(pnt, scale, minY))
				{
					m_AttachedIndex = pp.getIndex();
					pntHit = true;
					m_Movement = 1;
				}
			}
		}

		// Check if rectangle is contained if point is not hit
		Point p = new Point((int) (pnt.x / scale), (int) (pnt.y / scale) + minY);
		if (!pntHit)
		{
			if (m_ROI.contains(p))
			{
				pntHit = true;
				m_Movement = 0;
			}
		}
		if (pntHit)
		{
			m_PrevPnt = p;
			m_Attached = true;
		}
		return pntHit;
	}

	/**
	 * Checks if received point is on measurement (label or control point).
	 * 
	 * @param pnt - point position.
	 * @param scale - View zoom percentage
	 * @param minY - Viewer's draw start point.
	 * @param wDir - view X axis direction.
	 * @param hDir - view Y axis direction.
	 * @return true if the measurement was hit.
	 */
	public boolean contains(Point pnt, double scale, int minY, int wDir, int hDir)
	{
		boolean pntHit = false;
		if (m_Label.contains(pnt, scale, minY))
		{
			m_AttachedIndex = m_Label.getIndex();
			pntHit = true;
			m_Movement = 2;
		}

		Point p = new Point(pnt.x, pnt.y);
		// Control points are tested in mirrored screen space, and the interior test is done after
		// converting to image coordinates.
		if (wDir < 0) p.x = (int) (m_XSize * scale) - pnt.x;
		if (hDir < 0) p.y = (int) (m_YSize * scale) - pnt.y;
		if (!pntHit)
		{
			for (PointProjection pp : m_CtrlPoints)
			{
				if (pp.contains(p, scale, minY))
				{
					m_AttachedIndex = pp.getIndex();
					pntHit = true;
					m_Movement = 1;
				}
			}
		}

		// Check if rectangle is contained if point is not hit
		p.x = (int) (p.x / scale);
		p.y = (int) (p.y / scale) + minY;
		if (!pntHit)
		{
			if (m_ROI.contains(p))
			{
				pntHit = true;
				m_Movement = 0;
			}
		}
		if (pntHit)
		{
			m_PrevPnt = p;
			m_Attached = true;
		}
		return pntHit;
	}

	/**
	 * Moves measurement control point or label to current point.
	 * 
	 * @param currPnt - point position.
	 */
	public void move(Point currPnt)
	{
		if (m_Movement == 0)
		{
			// Move rectangle/ellipse
			if (!currPnt.equals(m_PrevPnt))
			{
				double diffX = currPnt.getX() - m_PrevPnt.getX();
				double diffY = currPnt.getY() - m_PrevPnt.getY();
				boolean move = true;
				if (m_LimitCheck)
				{
					// The whole-shape move is checked with the offset; a control point or label
					// move is checked with the absolute cursor position.
					move = movementInLimits(diffX, diffY, false);
				}
				if (move)
				{
					m_PrintStats = false;
					m_MinX = (int) (m_MinX + diffX);
					m_MaxX = (int) (m_MaxX + diffX);
					m_MinY = (int) (m_MinY + diffY);
					m_MaxY = (int) (m_MaxY + diffY);
					for (PointProjection pp : m_CtrlPoints)
					{
						pp.set(pp.m_X + diffX, pp.m_Y + diffY);
					}
					m_Label.setPoint1(m_CtrlPoints.firstElement());

					double x = m_ROI.getX() + diffX;
					double y = m_ROI.getY() + diffY;
					m_ROI.setFrame(x, y, m_ROI.getWidth(), m_ROI.getHeight());
					m_Moved = true;
				}
			}
		}
		else if (m_Movement == 1 || m_Movement == 2)
		{
			// Move control point or label
			if (!currPnt.equals(m_PrevPnt))
			{
				boolean move = true;
				if (m_LimitCheck)
				{
					move = movementInLimits(currPnt.getX(), currPnt.getY(),
							true);
				}
				if (move)
				{
					double x, y;
					double diffX = currPnt.getX() - m_PrevPnt.getX();
					double diffY = currPnt.getY() - m_PrevPnt.getY();
					if (m_Movement == 1)
					{
						// Check if rectangle size doesn't go 0 when moving
						// point
						m_PrintStats = false;
						PointProjection pp0 = m_CtrlPoints.get(0);
						PointProjection pp1 = m_CtrlPoints.get(1);
						PointProjection pp2 = m_CtrlPoints.get(2);
						PointProjection pp3 = m_CtrlPoints.get(3);
						double w = pp1.m_X - pp0.m_X;
						// Rejects a corner drag that would make either side shorter than 4 px. The
						// sign of each delta depends on which corner is held.
						double h = pp3.m_Y - pp0.m_Y;
						// Set minimum size
						if ((m_AttachedIndex == 0)
								&& (w - diffX < 4.0 || h - diffY < 4.0)
								|| (m_AttachedIndex == 1)
								&& (w + diffX < 4.0 || h - diffY < 4.0)
								|| (m_AttachedIndex == 2)
								&& (w + diffX < 4.0 || h + diffY < 4.0)
								|| (m_AttachedIndex == 3)
								&& (w - diffX < 4.0 || h + diffY < 4.0))
						{

							return;
						}
						// Each corner drag also moves its two neighbours along one axis, so the
						// four points stay an axis-aligned rectangle.
						if (m_AttachedIndex == 0)
						{
							pp0.set(pp0.m_X + diffX, pp0.m_Y + diffY);
							pp1.set(pp1.m_X, pp1.m_Y + diffY);
							pp3.set(pp3.m_X + diffX, pp3.m_Y);
						}
						else if (m_AttachedIndex == 1)
						{
							pp0.set(pp0.m_X, pp0.m_Y + diffY);
							pp1.set(pp1.m_X + diffX, pp1.m_Y + diffY);
							pp2.set(pp2.m_X + diffX, pp2.m_Y);
						}
						else if (m_AttachedIndex == 2)
						{
							pp1.set(pp1.m_X + diffX, pp1.m_Y);
							pp2.set(pp2.m_X + diffX, pp2.m_Y + diffY);
							pp3.set(pp3.m_X, pp3.m_Y + diffY);
						}
						else if (m_AttachedIndex == 3)
						{
							pp0.set(pp0.m_X + diffX, pp0.m_Y);
							pp2.set(pp2.m_X, pp2.m_Y + diffY);
							pp3.set(pp3.m_X + diffX, pp3.m_Y + diffY);
						}
						// The frame is rebuilt from pp0. This relies on pp0 staying top-left,
						// which the 4 px minimum ensures.
						w = pp0.distance(pp1);
						h = pp0.distance(pp3);
						m_ROI.setFrame(pp0.m_X, pp0.m_Y, w, h);
						m_Label.setPoint1(pp0);
						updateLabel();
						m_Moved = true;
					}
					else
					{
						// Label move
						if (m_LabelShiftX != 0.0)
						{
							x = m_Label.m_X + m_LabelShiftX;
							m_LabelShiftX = 0;
						}
						else
						{
							x = m_Label.m_X + diffX;
						}
						y = m_Label.m_Y + diffY;
						m_Label.set(x, y);
						m_TextMove = true;
					}
				}
			}
		}
		// m_PrevPnt is updated even when a move was rejected, so deltas are always measured from
		// the last cursor position.
		m_PrevPnt = currPnt;
	}

	/**
	 * Get label positions.
	 * 
	 * @return vector of label positions.
	 */
	public Vector<Point3d> getLabelPositions()
	{
		Vector<Point3d> labelPos = new Vector<Point3d>();
		labelPos.add(m_Label.getPositionPnt());
		return labelPos;
	}

	/**
	 * Calculates measurement 2D bounds (graph etc.).
	 */
	protected void defineBounds()
	{
		if (m_CtrlPoints.size() < 2) return;

		// Builds a 10 px-wide band around the polyline of control points. Left-side offsets are
		// appended and right-side offsets are prepended, so the list traces one side out and the
		// other side back as a closed outline.
		Vector<Point2f> tmp = new Stack<Point2f>();
		PointProjection prev = m_CtrlPoints.get(0);
		float prevX = (float) prev.m_X;
		float prevY = (float) prev.m_Y;
		float currX, currY;
		double len;
		double dx = 0.0, dy = 0.0;
		for (int i = 1; i < m_CtrlPoints.size(); i++)
		{
			PointProjection curr = m_CtrlPoints.get(i);
			currX = (float) curr.m_X;
			currY = (float) curr.m_Y;
			len = prev.distance(curr);
			// Each segment's direction is normalised and scaled to 10, and (dy, -dx) is its
			// perpendicular. Coincident points give len 0 and therefore NaN offsets.
			dx = ((currX - prevX) / len) * 10.0;
			dy = ((currY - prevY) / len) * 10.0;
			Point2f pnt;
			pnt = new Point2f((float) (prevX + dy), (float) (prevY - dx));
			tmp.add(pnt);
			pnt = new Point2f((float) (prevX - dy), (float) (prevY + dx));
			tmp.add(0, pnt);
			pnt = new Point2f((float) (currX + dy), (float) (currY - dx));
			tmp.add(pnt);
			pnt = new Point2f((float) (currX - dy), (float) (currY + dx));
			tmp.add(0, pnt);
			prev = curr;
			prevX = currX;
			prevY = currY;
		}

		// Add last point
		Point2f pnt = new Point2f((float) (prevX + dy), (float) (prevY - dx));
		tmp.add(pnt);
		pnt = new Point2f((float) (prevX - dy), (float) (prevY + dx));
		tmp.add(0, pnt);

		// Define bounds
		m_Bounds = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		pnt = tmp.get(0);
		m_Bounds.moveTo(pnt.x, pnt.y);
		for (Point2f p : tmp)
		{
			m_Bounds.lineTo(p.x, p.y);
		}
		m_Bounds.closePath();
	}

	/**
	 * Replaces last added point with current position. Changes graph on image
	 * respectively. Is used while point is created.
	 * 
	 * @param pnt - Real position of the point.
	 * @param wDir - direction of view X axis.
	 * @param hDir - direction of view Y axis.
	 */
	public void replaceLastPnt(Point pnt, int wDir, int hDir)
	{
		addPoint(pnt, wDir, hDir);
	}

	/**
	 * Replaces last added point with current position. Changes graph on image
	 * respectively. Is used while point is created.
	 * 
	 * @param pnt - Real position of the point.
	 */
	public void replaceLastPnt(Point pnt)
	{
		addPoint(pnt);
	}

	/**
	 * Updates label draw positions and shifts it when needed. Is used before
	 * draw when attached labels are needed to be aligned.
	 */
	public void updateLabelPositions()
	{
		m_Label.updatePosition();
	}

	/**
	 * Draws measurement on image.
	 * 
	 * @param g2d - graphics for drawing on image.
	 * @param print - draw thicker lines and bigger points for printing
	 * @param scale - View zoom percentage
	 * @param color - draw color mode (true=color mode, false= b/w mode)
	 * @param mirrored - does drawing area have mirror shift for RASTER/DENTAL
	 *            mode
	 */
	public void drawOnImage(Graphics2D g2d, boolean print, double scale,
			boolean color, boolean mirrored)
	{
		drawOnImage(g2d, 1, 1, print, scale, color, mirrored);
	}

	/**
	 * Draws measurement on image.
	 * 
	 * @param image - image for drawing on.
	 * @param print - draw thicker lines and bigger points for printing
	 * @param scale - View zoom percentage
	 * @param color - draw color mode (true=color mode, false= b/w mode)
	 * @param mirrored - does drawing area have mirror shift for RASTER/DENTAL
	 *            mode
	 */
	public void drawOnImage(BufferedImage image, boolean print, double scale,
			boolean color, boolean mirrored)
	{
		Graphics2D g2d = image.createGraphics();
		drawOnImage(g2d, 1, 1, print, scale, color, mirrored);
		g2d.dispose();
	}

	/**
	 * Draws measurement on image.
	 * 
	 * @param image - image for drawing on.
	 * @param wDir - direction of view X axis.
	 * @param hDir - direction of view Y axis.
	 * @param print - draw thicker lines and bigger points for printing
	 * @param scale - View zoom percentage
	 * @param color - draw color mode (true=color mode, false= b/w mode)
	 * @param mirrored - does drawing area have mirror shift for RASTER/DENTAL
	 *            mode
	 */
	public void drawOnImage(BufferedImage image, int wDir, int hDir,
			boolean print, double scale, boolean color, boolean mirrored)
	{
		Graphics2D g2d = image.createGraphics();
		drawOnImage(g2d, wDir, hDir, print, scale, color, mirrored);
		g2d.dispose();
	}

	/**
	 * Draws measurement on image.
	 * 
	 * @param g2d - graphics for drawing on image.
	 * @param wDir - direction of view X axis.
	 * @param hDir - direction of view Y axis.
	 * @param print - draw thicker lines and bigger points for printing
	 * @param scale - View zoom percentage
	 * @param color - draw color mode (true=color mode, false= b/w mode)
	 * @param mirrored - does drawing area have mirror shift for RASTER/DENTAL
	 *            mode
	 */
	public void drawOnImage(Graphics2D g2d, int wDir, int hDir,
			boolean print, double scale, boolean color, boolean mirrored)
	{
		// Printing ignores the view zoom and uses the fixed print scale.
		if (print) scale = SlicePanel.m_PrintScale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);
		try
		{
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			Font f = g2d.getFont();
			g2d.setFont(f.deriveFont(Font.BOLD,
					SlicePanel.m_MeasurementLabelSize));

			g2d.setStroke(m_Stroke);
			if (!color)
				g2d.setColor(Color.WHITE);
			else if (m_Done && !m_Activated)
				g2d.setColor(m_Color);
			else
				g2d.setColor(m_EditColor);
			RectangularShape recShape = null;
			if (m_ROI != null)
			{
				recShape = convertROI(m_ROI, wDir, hDir, scale);
				g2d.draw(recShape);
			}
			Point pnt;
			Shape shape;
			int x1, y1, x2 = 0, y2 = 0;
			int pntCnt = m_CtrlPoints.size();
			Vector2d pA[] = new Vector2d[pntCnt];
			Vector2d pB[] = new Vector2d[pntCnt];
			for (int i = 0; i < pntCnt; i++)
			{
				PointProjection ctrlPnt = m_CtrlPoints.get(i);
				pnt = convertPnt(wDir, hDir, scale, ctrlPnt);
				x1 = pnt.x;
				y1 = pnt.y;
				if (ctrlPnt.isVisible())
				{
					pnt = convertPnt(wDir, hDir, scale, ctrlPnt);
					if (m_Activated && !print)
					{
						shape = ctrlPnt.getShape(pnt.x, pnt.y);
						g2d.setColor(Color.BLACK);
						g2d.setStroke(new BasicStroke(2.5f));
						g2d.draw(shape);
						if (m_Attached)
						{
							if (m_Movement == 0)
							{
								g2d.setColor(m_AttachedColor);
							}
							else if (m_Movement == 1 && i == m_AttachedIndex)
							{
								g2d.setColor(m_AttachedColor);
							}
							else
								g2d.setColor(m_PntColor);
						}
						else
							g2d.setColor(m_PntColor);
						g2d.setStroke(new BasicStroke(1.5f));
						g2d.draw(shape);
					}
				}
				if (i != 0)
				{
					pA[i - 1] = new Vector2d(x1, y1);
					pB[i - 1] = new Vector2d(x2, y2);
				}
				x2 = x1;
				y2 = y1;
			}
			// Closes the outline by pairing the last control point with the first point. With four
			// points this gives the four rectangle edges that getMinPoints indexes by secment.
			pA[pntCnt - 1] = new Vector2d(x2, y2);
			pB[pntCnt - 1] = pB[0];

			// Label area
			if (m_Done)
			{

				Rectangle2D r = g2d.getFontMetrics().getStringBounds(
						m_StrLongest, g2d);
				int fontH = g2d.getFontMetrics().getAscent();
				// Label placement reserves five text lines of height even when statistics are
				// hidden, so the label never jumps when statistics appear.
				Point pntL = convertLabelPnt(wDir, hDir, m_XSize, m_YSize,
						scale, m_Label, (int) (r.getWidth() + 0.5),
						(int) (5 * r.getHeight() + 0.5), recShape);
				// The label box is five lines tall when statistics are shown and two lines (area
				// and w/h) otherwise. The small offsets make the box hug the drawn text.
				r.setRect(pntL.x - 3, pntL.y + 1, r.getWidth() + 5.0,
						m_PrintStats ? 5 * r.getHeight() - 8
								: 2 * r.getHeight() - 2);
				g2d.setStroke(new BasicStroke(1f));
				if (!color)
				{
					g2d.setColor(new Color(255, 255, 255, 128));
				}
				else
				{
					g2d.setColor(new Color(m_Color.getRed(), m_Color.getGreen(),
							m_Color.getBlue(), 128));
				}
				Point minpnt, minpnt2, minPnts[];
				minPnts = getMinPoints(r, pA, pB, recShape, r);
				if (minPnts != null)
				{
					minpnt = minPnts[0];
					minpnt2 = minPnts[1];
					double linelen = 0.0;
					if (minpnt != null)
					{
						linelen = Math.sqrt((minpnt.x - minpnt2.x)
								* (minpnt.x - minpnt2.x)
								+ (minpnt.y - minpnt2.y)
								* (minpnt.y - minpnt2.y));
					}
					if (linelen > 10) g2d.drawLine(minpnt.x, minpnt.y,
							minpnt2.x, minpnt2.y);
				}
				g2d.drawRoundRect((int) r.getX(), (int) r.getY(),
						(int) r.getWidth(), (int) r.getHeight(), 6, 6);
				m_Label.setDrawRect(new Rectangle((int) r.getX(),
						(int) r.getY(), (int) r.getWidth(),
						(int) r.getHeight()));
				g2d.setColor(Color.BLACK);
				// Text is drawn twice: first in black shifted by one pixel as a shadow, then in
				// the text colour on top.
				g2d.drawString(getGeomValue(), pntL.x + 1, pntL.y + fontH
						+ 1);
				g2d.drawString(m_StrWH, pntL.x + 1, pntL.y + 2 * fontH
						+ 1);
				if (m_PrintStats)
				{
					g2d.drawString(m_StrMean, pntL.x + 1, pntL.y
							+ 3 * fontH + 1);
					g2d.drawString(m_StrStd, pntL.x + 1, pntL.y + 4 * fontH
							+ 1);
					g2d.drawString(m_StrRange, pntL.x + 1, pntL.y + 5
							* fontH + 1);
				}
				// Label index 1 is the label's own index set in the Label2D constructor, so the
				// text is highlighted only while the label itself is being dragged.
				g2d.setColor((m_Attached && m_Movement == 2 && m_AttachedIndex == 1) ? m_AttachedColor
						: m_TextColor);
				g2d.drawString(getGeomValue(), pntL.x, pntL.y + fontH);
				g2d.drawString(m_StrWH, pntL.x, pntL.y + 2 * fontH);
				if (m_PrintStats)
				{
					g2d.drawString(m_StrMean, pntL.x, pntL.y + 3 * fontH);
					g2d.drawString(m_StrStd, pntL.x, pntL.y + 4 * fontH);
					g2d.drawString(m_StrRange, pntL.x, pntL.y + 5 * fontH);
				}
			}
			g2d.setFont(f);
		}
		catch (Exception e)
		{
			// Any drawing failure is logged and the rest of this measurement is skipped, so one
			// bad shape does not abort painting the others.
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Calculates rectangle points where the line from edge point to roi closest
	 * point are drawn. Is used in drawing.
	 * 
	 * @param r - label rectangle
	 * @param pA - line a points
	 * @param pB - line b points
	 * @param roi - drawn Shape
	 * @param label - rectangle2D
	 */
	protected Point[] getMinPoints(Rectangle2D r, Vector2d pA[],
			Vector2d pB[], RectangularShape roi, Rectangle2D label)
	{
		int secment = 0, outcodeR = 0;
		Point minPnts[] = null;
		if (m_Type == SQUARE_ROI)
		{
			outcodeR = ((Rectangle2D.Double) roi).outcode(label.getCenterX(),
					label.getCenterY());
		}
		else
		{
			Rectangle2D.Double eroi = new Rectangle2D.Double(roi.getX(),
					roi.getY(), roi.getWidth(), roi.getHeight());
			outcodeR = eroi
					.outcode(label.getCenterX(), label.getCenterY());
		}
		if (outcodeR == 0) return minPnts;
		// Calculate vector from center of roi to center of roi text.
		double angleX = 0.0, angleY = 0.0;
		// Only type 8 computes the leader line here: minPnts[1] is the ellipse point in the
		// direction of the label centre, and minPnts[0] is filled in by the outcode branch below.
		// Other types leave minPnts null unless type 7 fills it in at the end.
		if (m_Type == CIRCLE_ROI)
		{
			double PI = Math.PI;
			Vec3 pntTopnt = new Vec3(label.getCenterX() - roi.getCenterX(),
					label.getCenterY() - roi.getCenterY(), 0.0);
			pntTopnt = pntTopnt.scale(1.0 / pntTopnt.len());
			angleX = pntTopnt.angle(new Vec3(1.0, 0.0, 0.0));
			angleY = pntTopnt.angle(new Vec3(0.0, -1.0, 0.0));
			// Vec3.angle returns an angle in [0, PI], so a label below the centre (angle from up
			// greater than 90 degrees) is mirrored to 2*PI - angleX. For example, a label straight
			// below the centre gives angleX = PI/2, which becomes 3*PI/2, and sin then points
			// downward.
			if (angleY > PI / 2.0)
			{
				angleX = 2.0 * PI - angleX;
			}
			minPnts = new Point[2];
			minPnts[1] = new Point(
					(int) (0.5 * roi.getWidth() * Math.cos(angleX) + roi.getCenterX()),
					(int) (roi.getCenterY() - 0.5 * roi.getHeight() * Math.sin(angleX)));
		}
		// When the label lies outside on two sides, the first matching side wins in the order top,
		// left, bottom, right. For type 7, secment picks the matching rectangle edge from pA/pB in
		// drawing order 0-1, 1-2, 2-3, 3-0.
		if ((outcodeR & Rectangle2D.OUT_TOP) == Rectangle2D.OUT_TOP)
		{
			secment = 0;
			if (m_Type == CIRCLE_ROI)
			{
				minPnts[0] = new Point((int) label.getCenterX(),
						(int) label.getMaxY());
			}
		}
		else if ((outcodeR & Rectangle2D.OUT_LEFT) == Rectangle2D.OUT_LEFT)
		{
			secment = 3;
			if (m_Type == CIRCLE_ROI)
			{
				minPnts[0] = new Point((int) label.getMaxX(),
						(int) label.getCenterY());
			}
		}
		else if ((outcodeR & Rectangle2D.OUT_BOTTOM) == Rectangle2D.OUT_BOTTOM)
		{
			secment = 2;
			if (m_Type == CIRCLE_ROI)
			{
				minPnts[0] = new Point((int) label.getCenterX(),
						(int) label.getMinY());
			}
		}
		else if ((outcodeR & Rectangle2D.OUT_RIGHT) == Rectangle2D.OUT_RIGHT)
		{
			secment = 1;
			if (m_Type == CIRCLE_ROI)
			{
				minPnts[0] = new Point((int) label.getMinX(),
						(int) label.getCenterY());
			}
		}
		// The edge at secment may be null when fewer than four control points exist, and
		// super.getMinPoints must not see a null edge.
		if (m_Type == SQUARE_ROI && pA[secment] != null)
			minPnts = super.getMinPoints(r, pA, pB, secment);
		return minPnts;
	}

	public int getType()
	{
		return m_Type;
	}

	public void setValue(String value)
	{
		// No action performed
	}

	public String getValue()
	{
		// calculate area in mm 2
		return m_ValueFormat.format(calculateArea());
	}

	private RectangularShape convertROI(RectangularShape shape,
			int wDir, int hDir, double scale)
	{
		double cornerX = shape.getX();
		double cornerY = shape.getY();
		double w = shape.getWidth();
		double h = shape.getHeight();
		// For a flipped axis the far edge (corner + w) becomes the new near corner. For example,
		// with m_XSize 100, x 10 and w 20, the new X is 70 before scaling.
		if (wDir < 0)
			cornerX = (m_XSize - cornerX - w) * scale;
		else
			cornerX *= scale;
		if (hDir < 0)
			cornerY = (m_YSize - cornerY - h) * scale;
		else
			cornerY *= scale;
		RectangularShape roi;
		if (m_Type == SQUARE_ROI)
		{
			roi = new Rectangle2D.Double(cornerX, cornerY, scale * w, scale
					* h);
		}
		else
		{
			roi = new Ellipse2D.Double(cornerX, cornerY, scale * w, scale * h);
		}
		return roi;
	}

	protected Point convertLabelPnt(int wDir, int hDir, int xSize,
			int ySize, double scale, Label2D lp, int textLen, int textHeight,
			RectangularShape recShape)
	{
		Point pnt = new Point();
		double x = lp.m_X;
		double y = lp.m_Y;
		// Define limits for label draw
		int minX = 4;
		int maxX = (int) (xSize * scale + 0.5) - textLen - 4;
		int minY = 4;
		int maxY = (int) (ySize * scale + 0.5) - textHeight - 4;
		// Place label above and left of the first point
		x = x * scale - textLen - 16;
		y = y * scale - textHeight - 4;

		// Move label to the right side of the roi if it doesn't fit above-left
		if (lp.defaultPosition() && x < minX && y < minY && recShape != null)
		{
			x = lp.m_X * scale + recShape.getWidth() + 16;
			// Remembers the shift in image units so the next label drag in move() jumps by the
			// same amount once. Otherwise the label would snap back to its unshifted logical
			// position.
			m_LabelShiftX = (recShape.getWidth() + textLen + 32.0) / scale;
		}
		// The position is mirrored on flipped axes after placement and then clamped, so the label
		// always stays within 4 px of the view edges.
		if (wDir < 0) x = (xSize - x / scale) * scale;
		if (hDir < 0) y = (ySize - y / scale) * scale;
		if (x < minX) x = minX;
		if (x > maxX) x = maxX;
		if (y < minY) y = minY;
		if (y > maxY) y = maxY;
		pnt.x = (int) (x + 0.5);
		pnt.y = (int) (y + 0.5);
		return pnt;
	}
}
