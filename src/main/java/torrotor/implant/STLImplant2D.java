/*
 * Keeps an implant outline as a closed 2D polygon. It draws the outline as a translucent filled
 * shape and lets the user drag or rotate it by two control points. addPoints builds the path.
 * contains() hit-tests a click, picks the movement mode and records m_PrevPnt, so it must run
 * before move(). move() then updates the translation or rotation transforms that
 * drawGeneralPathOnImage applies when painting. getAttachedPoint() finally writes a rotation back
 * into the control points.
 */
package torrotor.implant;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;

import torrotor.ui.Vec3;

import ralradex.types.RxProperties;

import sellemex.tools.IVoxelSource;
import sellemex.tools.PointProjection;

public class STLImplant2D extends Implant2D {

	/**
	 * Read once from the boolean property "implant_testing" when the object is built.
	 */
	private boolean m_ImplantCheck = false;
	
	public STLImplant2D (Color color, int id, boolean limitcheck, boolean canScale) {
		super(color, id, limitcheck, canScale);
		m_Color = color;
		m_Id = id;
		m_LimitCheck = limitcheck;
		m_CanScale = canScale;
		m_ImplantCheck = RxProperties.getBoolProperty("implant_testing");
	}
	
	@Override
	public boolean isRealistic() {
		return false;
	}

	@Override
	public GeneralPath getPath() {
		// Created lazily as an empty even-odd path, so callers get a path object even before any
		// points were added.
		if (m_GeneralPath == null) {
			m_GeneralPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		}
		return m_GeneralPath;
	}

	@Override
	public void setRealisticParameters(IVoxelSource vox, double[] bSplLengths, double[] minY, double[] maxY, double[] unscaledIntercepts, 
		ArrayList<Vec3[]> pntDataList, Matrix4d AIntToWorld, double voxScaleFactor, int textureId) {
	}

	/**
	 * Takes the caller's path by reference and, unlike the Vector overload, leaves m_Visible and
	 * m_HasPoints unchanged.
	 */
	public void addPoints(GeneralPath drawPath) {
		m_GeneralPath = drawPath;

	}

	@Override
	public void addPoints(Vector<Point2d> points) {
		// An empty vector keeps the previous path and flags as they were.
		if(points.size() > 0){
			m_Visible = true;
			m_HasPoints = true;
			Point2d firstPnt = points.get(0);
			m_GeneralPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
			// The loop starts again at the first point, so for points A,B,C the path is moveTo A,
			// lineTo A,B,C and then back to A, closing the ring.
			m_GeneralPath.moveTo((float)firstPnt.x, (float)firstPnt.y);
			for(Point2d p2D : points){
				float x = (float) p2D.x; 
				float y = (float) p2D.y; 
				m_GeneralPath.lineTo(x, y);			
			}
			m_GeneralPath.lineTo((float)firstPnt.x, (float)firstPnt.y);
		}
	}
	
	@Override
	public void drawOnImage(Graphics2D g2d, int sectionCount, int viewType, boolean printstick, boolean real, double tscale, boolean sticktopoints)
	{
		// sectionCount and viewType are not used here, and no top cut is applied (offset 0).
		drawGeneralPathOnImage(g2d, printstick, real, tscale, 0, sticktopoints);
	}
			
	@Override
	public void drawOnImage(BufferedImage panoramic, boolean printstick, boolean real, double tscale, int topcutRange, int lowerRange, boolean sticktopoints)
	{

		// Graphics is taken from the image and disposed after drawing, so the transforms applied
		// while drawing do not outlive this call.
		Graphics2D	g2dpanoramic = (Graphics2D)panoramic.getGraphics();
		drawGeneralPathOnImage(g2dpanoramic, printstick, real, tscale, topcutRange, sticktopoints);
		g2dpanoramic.dispose();

	}

	public void drawGeneralPathOnImage(Graphics2D g2d, boolean printstick, boolean real, double tscale, int topcutRange, boolean sticktopoints) {
		// The scale is kept in m_CurScale so that move() can place the rotation pivot in screen
		// units.
		m_CurScale = tscale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale (tscale,tscale);

		Shape shape;
		try{
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			// Non-real drawing uses white, and real drawing uses the implant colour.
			if(!real) {
				g2d.setColor(Color.WHITE);
			}
			else{
				g2d.setColor(m_Color);
			}
			// The rotation is applied to g2d itself, so it also affects the stick line and the
			// control-point markers drawn below.
			if(m_Moved && m_Movement != 0) {
				g2d.transform(m_ScaledRotateTrans);
			}
			if (m_GeneralPath != null) {
				int cMin = (int) (tscale * topcutRange);
				g2d.translate(0, cMin);
				// Translation is applied before scaling, so drag offsets stay in image units. A
				// translation of 5 at tscale 2 becomes 10 pixels.
				shape = m_TranslateTrans.createTransformedShape(m_GeneralPath);
				shape = m_ScaleTrans.createTransformedShape(shape);
				
				// first fill the polygon with alpha composite, then draw the border
				Composite oldcomposite = g2d.getComposite();
				// The fill is drawn at 20% opacity, then the old composite is restored so the
				// border is drawn opaque.
				float alpha = 0.2f; // 0.0f for fully transparent and 1.0f for fully opaque
				int type = AlphaComposite.SRC_OVER;
				AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
				g2d.setComposite(composite);
				g2d.fill(shape);
				g2d.setComposite(oldcomposite);
				g2d.setStroke(new BasicStroke (1.0f));
				g2d.draw(shape);
				
				g2d.translate(0, -cMin);
			}

			g2d.setStroke(new BasicStroke (1.0f));
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

			// The stick line extends the segment between the control points by its own length at
			// each end. For points (10,10) and (20,10), dx is 10 and the line runs from (0,10) to
			// (30,10), then it is scaled and rounded by +0.5.
			if (sticktopoints && m_Visible && m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible()) {
				double dx = (m_CtrlPnt2.m_X - m_CtrlPnt1.m_X);
				double dy = (m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y);
				g2d.drawLine((int) ((m_CtrlPnt1.m_X-dx) * tscale + 0.5), (int) ((m_CtrlPnt1.m_Y - dy) * tscale + 0.5),  (int) ((m_CtrlPnt2.m_X+dx) * tscale + 0.5), (int) ((m_CtrlPnt2.m_Y+dy) * tscale + 0.5));
			}

			// Each marker is an 8x8 circle centred on its scaled point (hence the -4). The black
			// outline is drawn first and the white fill second.
			if(m_Activated && !printstick && m_CtrlPntsSet) {
				g2d.setColor(Color.BLACK);
				g2d.setStroke(new BasicStroke (2.0f));
				if(m_CtrlPnt1.isVisible()) {
					g2d.drawOval((int) (m_CtrlPnt1.m_X * tscale + 0.5) - 4,(int) (m_CtrlPnt1.m_Y * tscale + 0.5) - 4,8,8);
					g2d.setColor(Color.WHITE);
					g2d.fillOval((int) (m_CtrlPnt1.m_X * tscale + 0.5) - 4,(int) (m_CtrlPnt1.m_Y * tscale + 0.5) - 4,8,8);
				}
				if(m_CtrlPnt2.isVisible()) {
					g2d.setColor(Color.BLACK);
					g2d.drawOval((int) (m_CtrlPnt2.m_X * tscale + 0.5) - 4,(int) (m_CtrlPnt2.m_Y * tscale + 0.5) - 4,8,8);
					g2d.setColor(Color.WHITE);
					g2d.fillOval((int) (m_CtrlPnt2.m_X * tscale + 0.5) - 4,(int) (m_CtrlPnt2.m_Y * tscale + 0.5) - 4,8,8);
				}
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace(System.out);
			
		}

	}
	
	/**
	 * This implant draws nothing in the cylinder and realistic modes, so these overrides are
	 * empty.
	 */
	@Override
	public void drawCylinderOnImage(Graphics2D g2d, boolean stick, boolean con, double tscale, boolean sticktopoints) {

	}

	@Override
	public void drawRealisticPlaneOnImage(Graphics2D g2d, int slicemin, int imgno, boolean stick, boolean con, double tscale, boolean sticktopoints) {

	}
	
	@Override
	public void drawRealisticSectionalOnImage(BufferedImage sectional, 
			boolean printstick, boolean con, double zoomFactor, int rangeTopUperCut, boolean sticktopoints)
	{
	}

	@Override
	public void drawRealisticPanoramicOnImage(BufferedImage panoramic, 
			boolean printstick, boolean con, double zoomFactor, int rangeTopUperCut, int tmpYSize, boolean sticktopoints)
	{
	}

	@Override
	public void move(Point p)
	{
		// The offsets are taken against m_PrevPnt, which contains() sets in unscaled coordinates.
		double diffx = p.getX() - m_PrevPnt.getX();
		double diffy = p.getY() - m_PrevPnt.getY();
		// The attached points are the same objects as the control points, so translating them
		// moves the control points directly.
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;
		// Mode 1 rotates about control point 2. The scaled transform is used for drawing and the
		// unscaled one is used later by getAttachedPoint(). Nothing changes while p sits on the
		// dragged point's integer position.
		if (m_Movement == 1) {
			if(p.x != (int) m_AttachedPnt1.m_X || p.y != (int) m_AttachedPnt1.m_Y) {
				m_ScaledRotateTrans = AffineTransform.getRotateInstance (getAngle(p, m_AttachedPnt2, m_AttachedPnt1), m_AttachedPnt2.m_X * m_CurScale, m_AttachedPnt2.m_Y * m_CurScale);
				m_NonScaledRotateTrans = AffineTransform.getRotateInstance (getAngle(p, m_AttachedPnt2, m_AttachedPnt1), m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y);
				m_Moved = true;
			}
		}
		else if (m_Movement == 2)
		{
			if(p.x != (int) m_AttachedPnt2.m_X || p.y != (int) m_AttachedPnt2.m_Y) {
				m_ScaledRotateTrans = AffineTransform.getRotateInstance (getAngle(p, m_CtrlPnt1, m_AttachedPnt2), m_AttachedPnt1.m_X * m_CurScale, m_AttachedPnt1.m_Y * m_CurScale);
				m_NonScaledRotateTrans = AffineTransform.getRotateInstance (getAngle(p, m_CtrlPnt1, m_AttachedPnt2), m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y);
				m_Moved = true;
			}
		}
		else if (m_Movement == 0)
		{
			// Mode 0 accumulates the drag in both m_TranslateTrans and m_Translation and shifts
			// both control points by the same amount.
			if (!p.equals(m_PrevPnt)) {
				m_TranslateTrans.translate(diffx, diffy);
				m_Translation.x += diffx;
				m_Translation.y += diffy;
				
				m_AttachedPnt1.m_X += diffx;
				m_AttachedPnt1.m_Y += diffy;
				m_AttachedPnt2.m_X += diffx;
				m_AttachedPnt2.m_Y += diffy;
					
				m_Moved = true;
			}
		}
		// Updating this on every call keeps translation incremental. Rotation instead uses the
		// absolute p each time.
		m_PrevPnt = p;
	}
	

	@Override
	protected boolean movementInLimits(double diffx, double diffy)
	{
		// With no control points set, any movement counts as in limits. Point 1 must end within
		// (0, size], and point 2 within [0, size).
		boolean inLimits = true;

		if (m_CtrlPntsSet) {
			double tmpx, tmpy;
			tmpx = m_CtrlPnt1.m_X + diffx;
			tmpy = m_CtrlPnt1.m_Y + diffy;
			if(tmpx <= 0 || tmpx > m_XSize || tmpy <= 0 ||tmpy > m_YSize)
				inLimits = false;

			if(inLimits){
				tmpx = m_CtrlPnt2.m_X + diffx;
				tmpy = m_CtrlPnt2.m_Y + diffy;
				if(tmpx < 0 || tmpx >= m_XSize || tmpy < 0 ||tmpy >= m_YSize)
					inLimits = false;					
			}
		}
		return inLimits;
	}

	@Override
	public boolean moved()
	{
		return m_Moved;
	}

	@Override
	public int getMovement()
	{
		return m_Movement;
	}

	@Override
	public PointProjection getAttachedPoint()
	{
		// In mode 0 the control points already carry the translation. Mode 2 rotates control point
		// 2, and mode 1 or any other value rotates control point 1.
		if(m_Movement == 0) {
			m_CtrlPnt1 = m_AttachedPnt1;
			m_CtrlPnt2 = m_AttachedPnt2;
			return m_CtrlPnt1;
		}
		else if(m_Movement == 2) {
			m_CtrlPnt2.transform(m_NonScaledRotateTrans);
			return m_CtrlPnt2;
		}
		m_CtrlPnt1.transform(m_NonScaledRotateTrans);
		return m_CtrlPnt1;
	}

	@Override
	public boolean contains(Point p, double tscale, int topcutRange)
	{
		boolean pntHit = false;
		
		// A locked implant never reports a hit, so it cannot be moved.
		if(m_Lock)
			return pntHit;
		
		// Point 0 is checked first. If the click also lies on point 1 (the points overlap), the
		// outline is translated instead of rotated.
		if(m_CtrlPntsSet && (m_CtrlPnts.get(0)).isVisible() && (m_CtrlPnts.get(0)).contains(p, tscale, topcutRange)) {
			pntHit = true;
			if((m_CtrlPnts.get(1)).contains(p, tscale, topcutRange))
				m_Movement = 0;
			else
				m_Movement = 1;
		}
		else if(m_CtrlPntsSet && (m_CtrlPnts.get(1)).isVisible() && (m_CtrlPnts.get(1)).contains(p, tscale, topcutRange)) {
			pntHit = true;
			if((m_CtrlPnts.get(0)).contains(p, tscale, topcutRange))
				m_Movement = 0;
			else
				m_Movement = 2;
		}
		else if (m_GeneralPath != null) {
			// The hit test uses the translated path's bounding box in unscaled units, not the outline
			// itself, and ignores topcutRange.
			double scaleX = p.getX()/tscale;
			double scaleY = p.getY()/tscale;
			if(m_TranslateTrans.createTransformedShape(m_GeneralPath).getBounds2D().contains(scaleX, scaleY)) {
				pntHit = true;
				m_Movement = 0;
				Rectangle2D bRect = m_TranslateTrans.createTransformedShape(m_GeneralPath).getBounds2D();
				m_MinDistance = Math.min((int) (scaleX - bRect.getMinX()), (int) (bRect.getMaxX() - scaleX));
				m_MinDistance = Math.min((int) (scaleY - bRect.getMinY()), m_MinDistance);
				m_MinDistance = Math.min(m_MinDistance, (int) (bRect.getMaxY() - scaleY));
			}
		}

		// The previous point is stored unscaled and offset by topcutRange, which matches the
		// coordinates move() differences against.
		if(pntHit) 
			m_PrevPnt = new Point((int) (p.x / tscale), (int) (p.y / tscale) + topcutRange);
		return pntHit;
	}
	
	@Override
	public boolean viewType() {
		// The remaining overrides return fixed defaults: false, null and -1.
		return false;
	}
	
	@Override
	public String getValue() {
		return null;
	}
	
	@Override
	public int getAnnotationNumber() {
		return -1;
	}

}
