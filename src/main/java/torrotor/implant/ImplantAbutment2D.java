/*
 * Joins an implant shape and an abutment shape into one composite that is hit-tested, dragged and
 * drawn as a unit. Once control points exist, both parts hold the same two-point vector, made of
 * the abutment's first point and the implant's second. contains picks a movement mode and records
 * the start point. move then builds a transform and assigns that same transform object to both
 * parts, so drawing either part shows the drag. Drawing delegates to the parts and keeps the scale
 * that move uses for rotation pivots.
 */
package torrotor.implant;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import sellemex.tools.PointProjection;

/**
 * 
 * 2D Implant Abutment Object.
 */
public class ImplantAbutment2D extends Implant2D
{
	/**
	 * The two parts; most calls on the composite are forwarded to both of them.
	 */
	private Implant2D										m_Implant;
	private Implant2D										m_Abutment;


	/**
	 * Creates a Implant Abutment object.
	 */
	public ImplantAbutment2D(Implant2D impl, Implant2D abut, boolean limitCheck)
	{
		// The composite takes the implant's color and id.
		super(impl.getColor(), impl.getId(), limitCheck, false);

		m_Implant = impl;
		m_Abutment = abut;

		// If either part still lacks control points, the composite stays without them until
		// setCtrlPoints is called.
		if (m_Implant.ctrlPntsSet() && m_Abutment.ctrlPntsSet())
		{
			m_CtrlPnt1 = m_Abutment.m_CtrlPnt1;
			m_CtrlPnt2 = m_Implant.m_CtrlPnt2;

			m_CtrlPnts = new Vector<PointProjection>();
			m_CtrlPnts.add(m_CtrlPnt1);
			m_CtrlPnts.add(m_CtrlPnt2);

			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2 = m_CtrlPnt2;

			m_CtrlPntsSet = true;

			// Both parts receive the same two-element vector, so a later change to one point is
			// seen by both parts and the composite.
			m_Implant.setCtrlPoints(m_CtrlPnts);
			m_Abutment.setCtrlPoints(m_CtrlPnts);
		}
	}

	@Override
	public boolean contains(Point pnt, double scale, int minY)
	{
		boolean pntHit = false;

		// Point 0 is tested first. If the click also hits point 1, which happens when the points
		// overlap, the mode is plain translation (0). Otherwise it is mode 1, and the parts get
		// the same mode.
		if (m_CtrlPntsSet && m_CtrlPnts.get(0).isVisible() && m_CtrlPnts.get(0).contains(pnt, scale, minY))
		{
			pntHit = true;

			if (m_CtrlPnts.get(1).contains(pnt, scale, minY))
			{
				m_Movement = 0;
			}
			else
			{
				m_Movement = 1;
				m_Implant.m_Movement = 1;
				m_Abutment.m_Movement = 1;
			}
		}
		else if (m_CtrlPntsSet && m_CtrlPnts.get(1).isVisible() && m_CtrlPnts.get(1).contains(pnt, scale, minY))
		{
			pntHit = true;

			if (m_CtrlPnts.get(0).contains(pnt, scale, minY))
			{
				m_Movement = 0;
			}
			else
			{
				m_Movement = 2;
				m_Implant.m_Movement = 2;
				m_Abutment.m_Movement = 2;
			}
		}
		else
		{
			// The click is converted to unscaled coordinates, and minY is added to Y, before
			// testing it against either part's path.
			double scaX = pnt.getX() / scale;
			double scaY = pnt.getY() / scale;
			GeneralPath impPath = m_Implant.getPath();
			GeneralPath abutPath = m_Abutment.getPath();

			if (impPath.contains(scaX, scaY + minY) || abutPath.contains(scaX, scaY + minY))
			{
				pntHit = true;
				m_Movement = 0;

				Rectangle2D bounds = impPath.getBounds2D();

				// m_MinDistance becomes the smallest distance from the click to any edge of either
				// bounding box, truncated to int at each step. For example, with x bounds 10..50
				// and a click at x=20, the x distances are 10 and 30, giving 10.
				m_MinDistance = (int) Math.min(scaX - bounds.getMinX(), bounds.getMaxX() - scaX);
				m_MinDistance = (int) Math.min(scaY - bounds.getMinY(), m_MinDistance);
				m_MinDistance = (int) Math.min(m_MinDistance, bounds.getMaxY() - scaY);

				bounds = abutPath.getBounds2D();

				m_MinDistance = (int) Math.min(scaX - bounds.getMinX(), m_MinDistance);
				m_MinDistance = (int) Math.min(m_MinDistance, bounds.getMaxX() - scaX);
				m_MinDistance = (int) Math.min(scaY - bounds.getMinY(), m_MinDistance);
				m_MinDistance = (int) Math.min(m_MinDistance, bounds.getMaxY() - scaY);
			}
		}

		if (pntHit)
		{
			// move measures its step from this unscaled point.
			m_PrevPnt = new Point((int) (pnt.x / scale), (int) (pnt.y / scale) + minY);
		}

		return pntHit;
	}

	@Override
	public void move(Point currPnt)
	{
		double diffX = currPnt.getX() - m_PrevPnt.getX();
		double diffY = currPnt.getY() - m_PrevPnt.getY();

		// With m_LimitCheck set, nothing moves unless the step passes movementInLimits; m_PrevPnt
		// is then left unchanged as well.
		if (!m_LimitCheck || movementInLimits(diffX, diffY))
		{
			// These are references to the control point objects, so the translation below moves
			// the shared control points themselves.
			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2 = m_CtrlPnt2;

			if (m_Movement == 1)
			{
				// No rotation is built when the cursor lands exactly on the dragged point, after
				// truncating that point to int.
				if (!(currPnt.x == (int) m_AttachedPnt1.m_X && currPnt.y == (int) m_AttachedPnt1.m_Y))
				{
					// Mode 1 pivots on the second point. The scaled transform uses that pivot
					// multiplied by m_CurScale, the scale of the last drawOnImage call.
					m_ScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(currPnt, m_AttachedPnt2, m_AttachedPnt1), m_AttachedPnt2.m_X
							* m_CurScale, m_AttachedPnt2.m_Y * m_CurScale);
					m_NonScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(currPnt, m_AttachedPnt2, m_AttachedPnt1), m_AttachedPnt2.m_X,
							m_AttachedPnt2.m_Y);

					m_Implant.m_ScaledRotateTrans = m_ScaledRotateTrans;
					m_Abutment.m_ScaledRotateTrans = m_ScaledRotateTrans;
					m_Implant.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
					m_Abutment.m_NonScaledRotateTrans = m_NonScaledRotateTrans;

					m_Implant.m_Moved = true;
					m_Abutment.m_Moved = true;

					m_Moved = true;
				}
			}
			else if (m_Movement == 2)
			{
				if (!(currPnt.x == (int) m_AttachedPnt2.m_X && currPnt.y == (int) m_AttachedPnt2.m_Y))
				{
					// Mode 2 mirrors mode 1 but pivots on the first point.
					m_ScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(currPnt, m_CtrlPnt1, m_AttachedPnt2), m_AttachedPnt1.m_X
							* m_CurScale, m_AttachedPnt1.m_Y * m_CurScale);
					m_NonScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(currPnt, m_CtrlPnt1, m_AttachedPnt2), m_AttachedPnt1.m_X,
							m_AttachedPnt1.m_Y);

					m_Implant.m_ScaledRotateTrans = m_ScaledRotateTrans;
					m_Abutment.m_ScaledRotateTrans = m_ScaledRotateTrans;
					m_Implant.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
					m_Abutment.m_NonScaledRotateTrans = m_NonScaledRotateTrans;

					m_Implant.m_Moved = true;
					m_Abutment.m_Moved = true;

					m_Moved = true;
				}
			}
			else if (m_Movement == 0)
			{
				if (!currPnt.equals(m_PrevPnt))
				{
					// The translation is applied to the accumulated transform and to
					// m_Translation, and both objects are then shared with the parts.
					m_TranslateTrans.translate(diffX, diffY);
					m_Translation.x += diffX;
					m_Translation.y += diffY;

					m_AttachedPnt1.m_X += diffX;
					m_AttachedPnt1.m_Y += diffY;
					m_AttachedPnt2.m_X += diffX;
					m_AttachedPnt2.m_Y += diffY;

					m_Implant.m_TranslateTrans = m_TranslateTrans;
					m_Abutment.m_TranslateTrans = m_TranslateTrans;
					m_Implant.m_Translation = m_Translation;
					m_Abutment.m_Translation = m_Translation;

					m_Moved = true;
				}
			}

			// This is reached only when the step passed the limit check.
			m_PrevPnt = currPnt;
		}
	}

	@Override
	public void setActivated(boolean mode)
	{
		// Activation goes to both parts, so highlighting stays in step.
		m_Implant.setActivated(mode);
		m_Abutment.setActivated(mode);
		m_Activated = mode;
	}

	@Override
	public void drawOnImage(Graphics2D g2d, int width, int height, boolean print, boolean color, double scale, boolean stick)
	{
		// The scale is stored for move's rotation pivots.
		m_CurScale = scale;

		m_Implant.drawOnImage(g2d, width, height, print, color, scale, stick);

		// draw abutment
		if (m_Abutment != null)
		{
			m_Abutment.drawOnImage(g2d, width, height, print, color, scale, stick);
		}
	}

	@Override
	public void drawOnImage(BufferedImage image, boolean print, boolean color, double scale, int rangeMin, int rangeMax, boolean stick)
	{
		m_CurScale = scale;

		m_Implant.drawOnImage(image, print, color, scale, rangeMin, rangeMax, stick);
		m_Abutment.drawOnImage(image, print, color, scale, rangeMin, rangeMax, stick);
	}

	@Override
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts)
	{
		m_CtrlPnts = new Vector<PointProjection>();

		// Only a four-point vector is used. Its entries 2 and 1 become points 1 and 2. Any other
		// size leaves an empty vector but keeps m_CtrlPntsSet and the earlier points.
		if (ctrlPnts.size() == 4)
		{
			m_CtrlPnts.add(ctrlPnts.get(2));
			m_CtrlPnts.add(ctrlPnts.get(1));

			m_CtrlPnt1 = ctrlPnts.get(2);
			m_CtrlPnt2 = ctrlPnts.get(1);

			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2 = m_CtrlPnt2;

			m_CtrlPntsSet = true;

			m_Implant.setCtrlPoints(m_CtrlPnts);
			m_Abutment.setCtrlPoints(m_CtrlPnts);
		}
	}

	@Override
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts, double implantDiam)
	{
		if (ctrlPnts.size() == 4)
		{
			// Like the overload above, this replaces the existing vector, but only for a
			// four-point vector.
			m_CtrlPnts = new Vector<PointProjection>();
			m_CtrlPnts.add(ctrlPnts.get(2));
			m_CtrlPnts.add(ctrlPnts.get(1));

			m_CtrlPnt1 = ctrlPnts.get(2);
			m_CtrlPnt2 = ctrlPnts.get(1);

			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2 = m_CtrlPnt2;

			m_CtrlPntsSet = true;

			// The diameter is passed unchanged to both parts.
			m_Implant.setCtrlPoints(m_CtrlPnts, implantDiam);
			m_Abutment.setCtrlPoints(m_CtrlPnts, implantDiam);
		}
	}
	
	@Override
	public boolean containsAbutment()
	{
		// Always true, which marks this object as an implant with an abutment.
		return true;
	}
}
