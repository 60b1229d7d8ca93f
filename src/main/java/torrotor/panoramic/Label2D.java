/*
 * Holds the anchor points and on-screen position of a measurement or text label and computes the
 * value it shows. The setPoint methods store the anchors and, while the label keeps its default
 * position, move it to a spot derived from them; set fixes a manual position, and updatePosition
 * decides anew whether the stored position still equals the derived one. getValue returns a length
 * for LENGTH labels and an angle in degrees for ANGLE labels, and contains hit-tests against the
 * rectangle last passed to setDrawRect.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.awt.Rectangle;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import sellemex.tools.PointProjection;

public class Label2D
{
	/**
	 * Label types accepted by the constructor; any other value is rejected with
	 * IllegalArgumentException.
	 */
	public static int		LENGTH	= 1;
	public static int		ANGLE	= 2;
	public static int		TEXT	= 3;
	private int				m_Type;
	private int				m_Index;
	private String			m_ModuleKey;
	private PointProjection	m_Pnt1;
	private PointProjection	m_Pnt2;
	private PointProjection m_Pnt3;
	public double			m_X;
	public double			m_Y;
	private Rectangle		m_TextArea;
	/**
	 * True while the position follows the anchor points; set clears it and updatePosition
	 * recomputes it.
	 */
	private boolean			m_DefaultPosition	= true;
	/**
	 * When true for a length label, getValue returns 0 and updatePosition uses point 1 as the
	 * default spot.
	 */
	private boolean			m_Last				= true;
	private int				m_Aw				= 35;
	private int				m_Ah				= 14;
	private Rectangle		m_DrawRect;
	private String			m_Text;

	public Label2D(final int type, final int index, final String moduleKey)
	{
		if (type != LENGTH && type != ANGLE && type != TEXT)
			throw new IllegalArgumentException("Unknown type");

		m_Type = type;
		m_Index = index;
		m_ModuleKey = moduleKey;

		// A missing module key is not rejected: a stack trace is printed to standard output to
		// show where the label was made, and construction goes on.
		if (m_ModuleKey == null)
		{
			try
			{
				throw new Exception();
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
	}

	public void setText(String text)
	{
		m_Text = text;
	}

	public String getText()
	{
		return m_Text;
	}

	public void setPoint1(PointProjection pnt)
	{
		m_Pnt1 = pnt;

		if (m_Type == Label2D.LENGTH)
		{
			// With an index above 1 and no second point yet, the label sits on point 1.
			if (m_Index > 1 && m_Pnt2 == null && m_DefaultPosition)
			{
				m_X = m_Pnt1.m_X;
				m_Y = m_Pnt1.m_Y;
			}
			else if (m_DefaultPosition && m_Pnt2 != null)
			{
				// Default length position: a third of the way from point 1 to point 2, then 20
				// units along the perpendicular (dx, dy, 0) × (0, 0, 1) = (dy, -dx, 0). For point
				// 1 (0, 0) and point 2 (30, 0) this gives (9.9, -20).
				Vector2d vec0 = new Vector2d(
						m_Pnt2.m_X - m_Pnt1.m_X,
						m_Pnt2.m_Y - m_Pnt1.m_Y);
				double llen = vec0.length();
				vec0.normalize();

				m_X = m_Pnt1.m_X + 0.33 * llen * vec0.x;
				m_Y = m_Pnt1.m_Y + 0.33 * llen * vec0.y;

				Vector3d vec1 = new Vector3d(
						m_Pnt2.m_X - m_Pnt1.m_X,
						m_Pnt2.m_Y - m_Pnt1.m_Y, 0);
				vec1.normalize();

				Vector3d vec2 = new Vector3d(0, 0, 1);
				vec2.cross(vec1, vec2);
				vec2.normalize();

				m_X += 20d * vec2.x;
				m_Y += 20d * vec2.y;
			}
		}
		else if (m_Type == Label2D.ANGLE)
		{
			if (m_DefaultPosition && (m_Pnt2 != null && m_Pnt3 != null))
			{
				// Angle position: the midpoint of points 1 and 3, moved three quarters of the way
				// toward the vertex at point 2. For points (0, 0), (4, 8), (8, 0) the midpoint is
				// (4, 0) and the label goes to (4, 6).
				m_X = (m_Pnt1.m_X + m_Pnt3.m_X) / 2d;
				m_Y = (m_Pnt1.m_Y + m_Pnt3.m_Y) / 2d;

				m_X = (3d * m_Pnt2.m_X + m_X) / 4d;
				m_Y = (3d * m_Pnt2.m_Y + m_Y) / 4d;
			}
		}
		else
		{
			if (m_DefaultPosition)
			{
				m_X = m_Pnt1.m_X;
				m_Y = m_Pnt1.m_Y;
			}
		}
	}

	/**
	 * Expects point 1 to be set already, since the length formula reads it.
	 */
	public void setPoint2(PointProjection pnt)
	{
		m_Pnt2 = pnt;

		if (m_DefaultPosition)
		{
			if (m_Type == Label2D.LENGTH)
			{
				Vector2d vec0 = new Vector2d(
						m_Pnt2.m_X - m_Pnt1.m_X,
						m_Pnt2.m_Y - m_Pnt1.m_Y);
				double llen = vec0.length();
				vec0.normalize();

				m_X = m_Pnt1.m_X + 0.33 * llen * vec0.x;
				m_Y = m_Pnt1.m_Y + 0.33 * llen * vec0.y;

				Vector3d vec1 = new Vector3d(
						m_Pnt2.m_X - m_Pnt1.m_X,
						m_Pnt2.m_Y - m_Pnt1.m_Y, 0);
				vec1.normalize();

				Vector3d vec2 = new Vector3d(0, 0, 1);
				vec2.cross(vec1, vec2);
				vec2.normalize();

				m_X += 20d * vec2.x;
				m_Y += 20d * vec2.y;
			}
			else if (m_Type == Label2D.ANGLE)
			{
				if (m_Pnt3 != null)
				{
					m_X = (m_Pnt1.m_X + m_Pnt3.m_X) / 2d;
					m_Y = (m_Pnt1.m_Y + m_Pnt3.m_Y) / 2d;

					m_X = (3d * m_Pnt2.m_X + m_X) / 4d;
					m_Y = (3d * m_Pnt2.m_Y + m_Y) / 4d;
				}
				else
				{
					// Until the third point exists, the angle label sits on the vertex.
					m_X = m_Pnt2.m_X;
					m_Y = m_Pnt2.m_Y;
				}
			}
		}
	}

	public void setPoint3(PointProjection pnt)
	{
		// Points passed to length or text labels are dropped; for angles, points 1 and 2 must
		// already be set because the default formula reads them.
		if (m_Type == Label2D.ANGLE)
		{
			m_Pnt3 = pnt;

			if (m_DefaultPosition)
			{
				m_X = (m_Pnt1.m_X + m_Pnt3.m_X) / 2d;
				m_Y = (m_Pnt1.m_Y + m_Pnt3.m_Y) / 2d;

				m_X = (3d * m_Pnt2.m_X + m_X) / 4d;
				m_Y = (3d * m_Pnt2.m_Y + m_Y) / 4d;
			}
		}
	}

	public void set(final double x, final double y)
	{
		m_X = x;
		m_Y = y;

		// A manual position stops the setPoint methods from moving the label.
		m_DefaultPosition = false;
	}

	public boolean defaultPosition()
	{
		return m_DefaultPosition;
	}

	/**
	 * Recomputes the default spot with the same formulas as the setPoint methods but does not move
	 * the label; the flag becomes true only when the stored position lies within less than 1 unit
	 * of that spot on both axes. It returns early, keeping the flag, while point 1 or an angle's
	 * points are missing; a length label that is not last must already have point 2.
	 */
	public void updatePosition()
	{
		if (m_Pnt1 == null)
			return;

		double x, y;
		if (m_Type == Label2D.ANGLE)
		{
			if (m_Pnt2 == null || m_Pnt3 == null)
				return;

			x = (m_Pnt1.m_X + m_Pnt3.m_X) / 2d;
			y = (m_Pnt1.m_Y + m_Pnt3.m_Y) / 2d;

			x = (3d * m_Pnt2.m_X + x) / 4d;
			y = (3d * m_Pnt2.m_Y + y) / 4d;

		}
		else if (m_Type == Label2D.LENGTH)
		{
			if (m_Last)
			{
				x = m_Pnt1.m_X;
				y = m_Pnt1.m_Y;
			}
			else
			{

				Vector2d vec0 = new Vector2d(
						m_Pnt2.m_X - m_Pnt1.m_X,
						m_Pnt2.m_Y - m_Pnt1.m_Y);
				double llen = vec0.length();
				vec0.normalize();

				x = m_Pnt1.m_X + 0.33 * llen * vec0.x;
				y = m_Pnt1.m_Y + 0.33 * llen * vec0.y;

				Vector3d vec1 = new Vector3d(
						m_Pnt2.m_X - m_Pnt1.m_X,
						m_Pnt2.m_Y - m_Pnt1.m_Y, 0);
				vec1.normalize();

				Vector3d vec2 = new Vector3d(0, 0, 1);
				vec2.cross(vec1, vec2);
				vec2.normalize();

				x += 20d * vec2.x;
				y += 20d * vec2.y;
			}
		}
		else
		{
			x = m_Pnt1.m_X;
			y = m_Pnt1.m_Y;
		}

		final double rationX;
		if (x < m_X)
			rationX = m_X - x;
		else
			rationX = x - m_X;

		final double rationY;
		if (y < m_Y)
			rationY = m_Y - y;
		else
			rationY = y - m_Y;

		if (rationX < 1 && rationY < 1)
		{
			m_DefaultPosition = true;
		}
		else
		{
			m_DefaultPosition = false;
		}
	}

	public Point3d getPositionPnt()
	{
		return new Point3d(m_X, m_Y, 0);
	}

	public int getIndex()
	{
		return m_Index;
	}

	/**
	 * Returns the anchor the label belongs to: point 1 for length and text labels, the vertex
	 * point 2 for angles.
	 */
	public PointProjection getIndexPoint()
	{
		if (m_Type == LENGTH || m_Type == TEXT)
			return m_Pnt1;

		return m_Pnt2;
	}

	public void setDrawRect(Rectangle rect)
	{
		m_DrawRect = rect;
	}

	public boolean contains(Point pnt, double scale, int minY)
	{
		if (m_DrawRect != null)
		{
			if (minY <= 0)
				return m_DrawRect.contains(pnt);
			else
			{
				Point spnt = new Point(pnt);
				// With a positive minY the point is shifted down by minY times scale before the
				// test; the compound assignment truncates to int, so minY 10 adds 15 at scale 1.5
				// and 12 at scale 1.25.
				spnt.y += (minY * scale);
				return m_DrawRect.contains(spnt);
			}
		}
		else
			return false;
	}

	public void setLast(boolean last)
	{
		m_Last = last;
	}

	public boolean last()
	{
		return m_Last;
	}

	public double getValue()
	{
		if (m_Type == LENGTH)
		{
			if (m_Last)
				return 0;

			if (m_Pnt2 != null)
			{
				double p1x = 0d, p2x = 0d, p1y = 0d, p2y = 0d;

				// For modules whose key ends in P, x is rounded to the nearest whole number and y
				// is cut to three decimals; otherwise both are cut to three decimals toward zero,
				// e.g. 2.34567 becomes 2.345 while an x of 3.6 becomes 4.
				if (m_ModuleKey.endsWith("P"))
				{
					p1x = (int) (m_Pnt1.m_X + 0.5);
					p2x = (int) (m_Pnt2.m_X + 0.5);

					p1y = ((int) (m_Pnt1.m_Y * 1000)) / 1000d;
					p2y = ((int) (m_Pnt2.m_Y * 1000)) / 1000d;
				}
				else
				{
					p1x = ((int) (m_Pnt1.m_X * 1000)) / 1000d;
					p2x = ((int) (m_Pnt2.m_X * 1000)) / 1000d;

					p1y = ((int) (m_Pnt1.m_Y * 1000)) / 1000d;
					p2y = ((int) (m_Pnt2.m_Y * 1000)) / 1000d;
				}

				double dx = p2x - p1x;
				double dy = p2y - p1y;

				return Math.sqrt(dx * dx + dy * dy);
			}

			return 0;
		}
		else if (m_Type == Label2D.ANGLE)
		{
			if (m_Pnt1 != null && m_Pnt2 != null && m_Pnt3 != null)
			{
				// Angle between the arms from the vertex to points 1 and 3, always from 0 to 180
				// degrees; for (0, 0), (4, 8), (8, 0) the arms are (-4, -8) and (4, -8), cosine
				// 0.6, about 53.13 degrees.
				Vector2d v1 = new Vector2d(m_Pnt1.m_X, m_Pnt1.m_Y);
				Vector2d v2 = new Vector2d(m_Pnt3.m_X, m_Pnt3.m_Y);
				Vector2d base = new Vector2d(m_Pnt2.m_X, m_Pnt2.m_Y);

				v1.sub(base);
				v2.sub(base);

				return v1.angle(v2) * (180d / Math.PI);
			}

			return 0;
		}
		else
			return 0;
	}

}
