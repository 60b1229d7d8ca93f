/*
 * Models a polyline length measurement drawn over a 2D slice: an ordered list of control points
 * with one label per point, where each label spans from its own point to the next one. Points are
 * appended by the addPoint variants (the directional ones mirror coordinates first) and
 * replaceLastPnt swaps the trailing point while the user drags. A hit test through contains must
 * run before move, because it records which part is grabbed (m_Movement, m_AttachedIndex) and the
 * starting pointer position (m_PrevPnt) that move measures its offsets from. drawOnImage renders
 * lines, handles and framed labels, and stores the formatted total in m_Value.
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
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Stack;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import torrotor.ui.SlicePanel;

import sellemex.tools.PointProjection;

public class Length2D implements Model2D  {

	/**
	 * Ordered control points of the polyline; addPoint keeps exactly one entry in m_Labels for
	 * each entry here, and move relies on that pairing by index.
	 */
	protected Vector<PointProjection> 		m_CtrlPoints 		= new Vector<PointProjection>();
	/**
	 * Label i takes control point i as point1 and, once a following point exists, point i+1 as
	 * point2; the trailing label is flagged last only after three or more labels exist.
	 */
	protected Vector<Label2D> 				m_Labels = new Vector<Label2D>();
	
	/**
	 * Which part a hit grabbed: 0 means the whole measurement, 1 a control point and 2 a label. It
	 * is set by contains and read by move, getAttachedPoint and the drawing code.
	 */
	protected int 							m_Movement;
	public Stroke 						m_Stroke;
	public Stroke						m_Dot = new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0.0f, new float[]{0.f, 1f, 0f, 1f}, 0.0f);
	protected Color 					m_Color;
	protected Color 					m_EditColor;
	private Color 						m_HorzColor;
	private Color 						m_VertColor;
	protected boolean					m_Activated = false;
	protected boolean					m_Attached	= false;
	protected boolean					m_CtrlPntsSet 	= false;
	protected boolean					m_Moved		= false;
	protected boolean					m_TextMove  = false;
	/**
	 * Index of the grabbed control point or label; it is only meaningful while m_Movement is 1 or
	 * 2.
	 */
	protected int						m_AttachedIndex;	
	BufferedImage 						outputImage;
	
	/**
	 * Bounding box of the control points in data coordinates, set up by updateLimits and shifted
	 * by whole-measurement moves.
	 */
	protected int 						m_MinX;
	protected int 						m_MaxX;
	protected int						m_MinY;
	protected int						m_MaxY;
	
	/**
	 * Pointer position of the last hit or move, in data coordinates; move turns the next pointer
	 * position into an offset from it.
	 */
	protected Point						m_PrevPnt 		= new Point();
	
	/**
	 * Data extent used to mirror coordinates when a view direction is negative and to keep labels
	 * inside the image.
	 */
	protected int						m_XSize				= 0;
	protected int						m_YSize				= 0;
	protected int						m_MinZ				= 0;
	
	protected boolean					m_LimitCheck    = false;	/// set to true only if limit check needed			
	protected DecimalFormat 			m_ValueFormat   = new DecimalFormat("0.00");
	/**
	 * Factor that converts label values from pixels into displayed lengths.
	 */
	protected double 					m_PixelSize		= 1;
	protected boolean					m_Done			= false;
	protected String 					m_Value;
	protected double					m_Slice;				
	protected String					m_ModuleKey;
	protected int						m_AnnotationNumber;
	protected boolean					m_Stored		= false;
	protected boolean					m_UpdateValue   = true;
	/**
	 * True until updateLimits runs for the first point; while it is set, addPoint skips the
	 * near-duplicate check and does not link a previous label.
	 */
	protected boolean					m_First			= true;
	protected Color 					m_PntColor 		= Color.WHITE;
	protected Color 					m_TextColor		= Color.WHITE;
	protected Color 					m_AttachedColor = Color.red;
	protected int						m_MinDistance	= 0;

	/**
	 * Closed outline around the polyline, rebuilt by defineBounds and used to hit-test a grab of
	 * the whole measurement.
	 */
	GeneralPath m_Bounds;

	private boolean m_WidthStrict = true;

	private boolean m_ChangeColor = false;
	
	
	/**
	 * Passing false for hasalpha makes each Color copy fully opaque, whatever alpha the given
	 * colour had. The horizontal, vertical and edit colours all start from the same base colour. A
	 * module key ending in "P" also changes how the private distance helper rounds x.
	 */
	public Length2D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey) {
		m_Stroke = stroke;
		m_Color = new Color(color.getRGB(), false);
		m_HorzColor = new Color(color.getRGB(), false);
		m_VertColor = new Color(color.getRGB(), false);
		m_EditColor = new Color(color.getRGB(), false);
	    m_LimitCheck = limitCheck;
		m_PixelSize = pixelSize; 
		m_ModuleKey = moduleKey;
		
		if(m_ModuleKey.endsWith("P"))
			m_WidthStrict = true;
	}
	
	public void setEditColor(Color color) {
		m_EditColor = color;
	}
	
	public void setTextColor(Color textColor) {
		m_TextColor	= textColor;
	}
	
	public void setDataDimensions(int xSize, int ySize, int minZ) {
		m_XSize	= xSize;
		m_YSize	= ySize;
		m_MinZ  = minZ;
	}
	
	public void setColor(Color color)
	{
		m_Color = new Color(color.getRGB(), false);
	}
	
	public Color getColor() {
		return m_Color;
	}
	
	public void setHorizontalColor(Color color) {
		m_HorzColor = new Color(color.getRGB(), false);	
		checkColor();
	}

	public void setVerticalColor(Color color) {
		m_VertColor = new Color(color.getRGB(), false);
		checkColor();
	}

	public void setSlice(double slice) {
		m_Slice = slice;
	}

	public double getSlice() { return m_Slice; }
	
	public String getModuleKey() {
		return m_ModuleKey;
	}

	public void setAnnotationNumber(int annoNumber) {
		m_AnnotationNumber 	= annoNumber;	
		m_Stored			= true;
	}
	
	public int getAnnotationNumber() {
		return m_AnnotationNumber;
	}

	public boolean stored() {
		return m_Stored;	
	}

	public void setStroke(Stroke stroke) {
		m_Stroke = stroke;
	}
	
	public int getId() {	return 0; }
	
	/**
	 * With a negative direction a coordinate is mirrored against the data size before it is
	 * stored. For example, with m_XSize 512 and x 100 the stored x becomes 412. A point closer
	 * than 4 units to the current last point is dropped and nothing changes. Otherwise the
	 * previous label is closed at the new point, and a new label is started at it.
	 */
	public void addPoint(Point pnt, int wDir, int hDir) {
		int x, y;
		
		x = pnt.x;
		y = pnt.y;
		if(wDir < 0)
			x = m_XSize - x;
		if(hDir < 0)
			y = m_YSize-y;
		
		// The index given is the point's position in the list; contains later reads it back
		// through getIndex to set m_AttachedIndex.
		PointProjection pp = new PointProjection(m_CtrlPoints.size(), 10, PointProjection.RECTANGLE, 10);
		pp.set(x, y);
		pp.setVisible(true);
		
		if(!m_First) {
			PointProjection prev = m_CtrlPoints.lastElement();
			if(prev.distance(pp) < 4)
				return;
		}
		
		Label2D lp = new Label2D(Label2D.LENGTH, m_CtrlPoints.size(), m_ModuleKey);
		lp.setPoint1(pp);
		if(!m_First) {
			Label2D prevLP = m_Labels.lastElement();
			prevLP.setPoint2(pp);
			prevLP.setLast(false);
		}
		m_Labels.add(lp);
		// Only with three or more labels does the newest one become the last label, which
		// drawOnImage shows as the "=" total instead of a segment length.
		if(m_Labels.size()>2)
			lp.setLast(true);
		m_CtrlPoints.add(pp);
		// The orientation colour is re-evaluated after every added point, because
		// isHortzOrientation depends on the point count.
		checkColor();
		
		updateLimits(x, y);
	}

	
	/**
	 * Unmirrored variant of the directional addPoint above, with the same 4-unit duplicate filter
	 * and the same label linking.
	 */
	public void addPoint(Point pnt) {
		PointProjection pp = new PointProjection(m_CtrlPoints.size(), 10, PointProjection.RECTANGLE, 10);
		int x,y;
		
		x = pnt.x;
		y = pnt.y;
		pp.set(x, y);
		pp.setVisible(true);
	
		if(!m_First) {
			PointProjection prev = m_CtrlPoints.lastElement();
			if(prev.distance(pp) < 4)
				return;
		}
		
		Label2D lp = new Label2D(Label2D.LENGTH, m_CtrlPoints.size(), m_ModuleKey);
		lp.setPoint1(pp);
		if(!m_First) {
			Label2D prevLP = m_Labels.lastElement();
			prevLP.setPoint2(pp);
			prevLP.setLast(false);
		}
		m_Labels.add(lp);
		if(m_Labels.size()>2)
			lp.setLast(true);
		m_CtrlPoints.add(pp);
		checkColor();
		
		updateLimits(x, y);
	}

	/**
	 * Appends without the duplicate-distance filter and can reuse a caller-supplied label, which
	 * is still re-anchored to the new point. Limits get rounded coordinates: x 3.6 becomes 4, and
	 * x 3.4 becomes 3.
	 */
	public void addPoint(double x, double y, Label2D lp) {
		PointProjection pp = new PointProjection(m_CtrlPoints.size(), 10, PointProjection.RECTANGLE, 10);
		pp.set(x, y);
		pp.setVisible(true);
		if(lp == null) {
			lp = new Label2D(Label2D.LENGTH, m_CtrlPoints.size(), m_ModuleKey);
			lp.setPoint1(pp);
			if(!m_First) {
				Label2D prevLP = m_Labels.lastElement();
				prevLP.setPoint2(pp);
				prevLP.setLast(false);
			}
		}
		else {
			lp.setPoint1(pp);
			if(!m_First) {
				Label2D prevLP = m_Labels.lastElement();
				prevLP.setPoint2(pp);
				prevLP.setLast(false);
			}
		}
		m_Labels.add(lp);
		if(m_Labels.size()>2)
			lp.setLast(true);
		
		m_CtrlPoints.add(pp);
		checkColor();
		
		updateLimits((int)(x+0.5), (int)(y+0.5));
	}

 	protected void updateLimits(int x, int y) {
		// The first point sets all four limits and clears m_First. After that the comparisons
		// below do nothing for this call.
		if(m_First) {
			m_MaxX = x;
			m_MinX = x;
			m_MaxY = y;
			m_MinY = y;
			m_First = false;
		}
		
		if(x < m_MinX)
			m_MinX = x;
		else if(x > m_MaxX)
			m_MaxX = x;			

		if(y < m_MinY)
			m_MinY = y;
		else if(y > m_MaxY)
			m_MaxY = y;			
	}
	
	public int getCtrlCnt() { 
		return m_CtrlPoints.size();
	}
	
	public boolean done() {
		return m_Done;
	}
	
	/**
	 * Marks the measurement as complete. It returns true only when no control point passes
	 * pointInLimits. With the base hook, which accepts everything, this means it returns true only
	 * for an empty point list.
	 */
	public boolean finish() {
		m_Done = true;
		
		boolean noneInLimits = true;
		
		for(PointProjection pp : m_CtrlPoints) 
			if(pointInLimits(pp.m_X, pp.m_Y)) {
				noneInLimits = false;
				break;
			}
		
		return noneInLimits;
	}
	
	public Vector<Point3d> getCtrlPnts() {
		Vector<Point3d> ctrlPnts = new Vector<Point3d>();
		
		for(PointProjection pp : m_CtrlPoints) 
			ctrlPnts.add(new Point3d(pp.m_X, pp.m_Y, pp.m_Z));
		
		return ctrlPnts;
	}

	public Vector<Point3d> getLabelPositions() {
		Vector<Point3d> labelPos = new Vector<Point3d>();
		
		for(Label2D l : m_Labels) 
			labelPos.add(l.getPositionPnt());
		
		return labelPos;
	}

	
	/**
	 * Builds a band 10 units wide on each side of every segment. This holds if
	 * PointProjection.distance is the Euclidean length, so that dx and dy form a direction vector
	 * of length 10. For (0,0) to (10,0), dx is 10 and dy is 0. This yields (0,-10) and (10,-10) on
	 * one side and (0,10) and (10,10) on the other.
	 */
	protected void defineBounds() {
		if(m_CtrlPoints.size() < 2)
			return;

		// Points on one side are appended and points on the other side are inserted at the front.
		// Walking the list from start to end therefore follows one side backwards and the other
		// side forwards, which gives a single non-crossing outline once the path is closed.
		Vector<Point2f> tmp = new Stack<Point2f>();
		PointProjection    curr, prev;
		float currX, currY, prevX, prevY;		
		
		// calculate the offset of the outline on both sides of each segment
		prev = m_CtrlPoints.get(0);
		prevX = (float)prev.m_X; prevY = (float)prev.m_Y;
		
		Point2f pnt;
		double dx=0, dy=0, len;

		for(int i=1; i < m_CtrlPoints.size(); i++) {
			curr = m_CtrlPoints.get(i);
			currX = (float)curr.m_X; currY = (float)curr.m_Y;
			
			len = prev.distance(curr);
			dx = ((double)(currX-prevX))/len*10;						
			dy = ((double)(currY-prevY))/len*10;
			pnt = new Point2f((float)(prevX+dy), (float)(prevY-dx));
			tmp.add(pnt);
			pnt = new Point2f((float)(prevX-dy), (float)(prevY+dx));
			tmp.add(0, pnt);
			pnt = new Point2f((float)(currX+dy), (float)(currY-dx));
			tmp.add(pnt);
			pnt = new Point2f((float)(currX-dy), (float)(currY+dx));
			tmp.add(0, pnt);
			
			prev = curr;
			prevX = currX; prevY = currY;
		}

		// The end cap after the loop reuses the direction of the final segment at the last point.
		pnt = new Point2f((float)(prevX+dy), (float)(prevY-dx));
		tmp.add(pnt);
		pnt = new Point2f((float)(prevX-dy), (float)(prevY+dx));
		tmp.add(0, pnt);
		
		m_Bounds = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		pnt = tmp.get(0);
		m_Bounds.moveTo(pnt.x, pnt.y);
		for(Point2f p : tmp) 
			m_Bounds.lineTo(p.x, p.y);
		
		 m_Bounds.closePath();
	}	
	
	/**
	 * A position that fails pointInLimits is ignored. With a single point nothing is removed, so
	 * the first call appends a second point that later calls keep replacing. Removing the last
	 * label before addPoint lets addPoint re-link the previous label to the new point.
	 */
	public void replaceLastPnt(Point pnt, int wDir, int hDir) {
		
		if(!pointInLimits(pnt.x, pnt.y)) 
			return;
		
		if(m_CtrlPoints.size() > 1) {
			m_CtrlPoints.removeElementAt(m_CtrlPoints.size()-1);
			m_Labels.removeElementAt(m_Labels.size()-1);
		}
		addPoint(pnt, wDir, hDir);
	}
	
	public void replaceLastPnt(Point pnt) {
	
		if(!pointInLimits(pnt.x, pnt.y)) 
			return;
		
		if(m_CtrlPoints.size() > 1) {
			m_CtrlPoints.removeElementAt(m_CtrlPoints.size()-1);
			m_Labels.removeElementAt(m_Labels.size()-1);
		}
		addPoint(pnt);
	}
	
	public void setActivated(boolean mode) {
		m_Activated = mode;
	}

	public void setAttached(boolean mode) {
		m_Attached = mode;
	}
	
	public boolean ctrlPntsSet() {
		return m_CtrlPntsSet;
	}
	
	/**
	 * The list is taken by reference and m_Labels is left as it is.
	 */
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts) {
		m_CtrlPoints = ctrlPnts;			
		m_CtrlPntsSet	= true;
	}	
	
	public boolean moved()	{
		return m_Moved || m_TextMove;
	}

	public int getMovement() {
		return m_Movement;
	}

	public Point2f getTranslation()	 { 
		return null; 
	}

	/**
	 * For a whole-measurement grab the first control point stands for the measurement. For a label
	 * grab the label's index point is returned.
	 */
	public PointProjection getAttachedPoint() {
		if(m_Movement == 0) 
			return m_CtrlPoints.get(0);
		if(m_Movement == 2) {
			Label2D lp = m_Labels.get(m_AttachedIndex);
			return lp.getIndexPoint();
		}
		else
			return m_CtrlPoints.get(m_AttachedIndex);
	}
	
	/**
	 * Labels are tested first, in unmirrored screen coordinates, and the last matching label wins.
	 * Control points are then tested with the pointer mirrored across the scaled data size.
	 * Finally the outline is tested in data coordinates, found by dividing by scale and adding
	 * minY. For example, with scale 2 and minY 20, the screen point (300,100) becomes (150,70).
	 */
	public boolean contains(Point pnt, double scale, int minY, int wDir, int hDir) {
		boolean pntHit = false;
		
		// text points have higher priority
		for(Label2D lp : m_Labels) 
			if(lp.contains(pnt, scale, minY)) {
				m_AttachedIndex = lp.getIndex();
				pntHit = true;
				m_Movement = 2;
			}
		
		Point p = new Point(pnt.x, pnt.y);
		if(wDir < 0) 
			p.x = (int)(scale*m_XSize) - pnt.x;
		if(hDir < 0) 
			p.y = (int)(scale*m_YSize) - pnt.y;
		
		if(!pntHit) {
			// then control points
			for(PointProjection pp : m_CtrlPoints) 
				if(pp.contains(p, scale, minY)) {
					m_AttachedIndex = pp.getIndex();
					pntHit = true;
					m_Movement = 1;
				}
		}	
		
		// m_PrevPnt is stored in data coordinates for every kind of hit, so callers of move must
		// pass data coordinates too.
		pnt = new Point((int)(p.x/scale), (int)(p.y/scale) + minY);
		if(!pntHit) {	
            // With fewer than two points no outline is built; if none exists yet, the hit test
            // fails here.
            defineBounds();		
			if(m_Bounds == null) 
                return false;
    		if(m_Bounds.contains(pnt.getX(), pnt.getY())) {
				pntHit = true;
				m_Movement = 0;
			}
		}

		if(pntHit) {
			m_PrevPnt = pnt;
			m_Attached = true;
		}
		
		return pntHit;		
	}

	
	/**
	 * Same three-stage test as the mirrored variant but without mirroring. Labels beat control
	 * points, and control points beat the outline.
	 */
	public boolean contains(Point pnt, double scale, int minY) {	
		boolean pntHit = false;
		
		// text points have higher priority
		for(Label2D lp : m_Labels) 
			if(lp.contains(pnt, scale, minY)) {
				m_AttachedIndex = lp.getIndex();
				pntHit = true;
				m_Movement = 2;
			}
		
		if(!pntHit) {
			// then control points
			for(PointProjection pp : m_CtrlPoints) 
				if(pp.contains(pnt, scale, minY)) {
					m_AttachedIndex = pp.getIndex();
					pntHit = true;
					m_Movement = 1;
				}
		}	
		
		pnt = new Point((int)(pnt.x/scale), (int)(pnt.y/scale) + minY);
		if(!pntHit) {	
            defineBounds();		
			if(m_Bounds == null) 
                return false;
    		if(m_Bounds.contains(pnt.getX(), pnt.getY())) {
				pntHit = true;
				m_Movement = 0;
			}
		}

		if(pntHit) {
			m_PrevPnt = pnt;
			m_Attached = true;
		}
		
		return pntHit;
	}
	
	public int getMinFrameDistance() {
		return m_MinDistance;
	}
		
	/// mirrors the point according to the view directions before moving
	public void move(Point currPnt, int wDir, int hDir) {
		
		// Mirrors in data coordinates (size minus value), which matches the mirroring of m_PrevPnt
		// done by the mirrored contains.
		Point p = new Point(currPnt.x, currPnt.y);
		if(wDir < 0)
			p.x = m_XSize - currPnt.x;
		if(hDir < 0) 
			p.y = m_YSize - currPnt.y;
		
		move(p);
	}

	/**
	 * Offsets are taken from m_PrevPnt. For example, a previous position of (10,10) and a current
	 * one of (13,8) give an offset of (3,-2). Whole-measurement moves check the offset against the
	 * limits, while point and label moves check the absolute position, flagged by the third
	 * argument.
	 */
	public void move(Point currPnt) {
		 if(m_Movement == 0) { // move the whole measurement			
			if(!currPnt.equals(m_PrevPnt)) {
				double diffX   = currPnt.getX() - m_PrevPnt.getX();
				double diffY   = currPnt.getY() - m_PrevPnt.getY();
				boolean move 	= true;
				
				if(m_LimitCheck)
					move = movementInLimits(diffX, diffY, false);					
					
				if(move) {
					// The limits move by truncated offsets, so fractional offsets can make them
					// drift slightly from the true point extent.
					m_MinX = (int)(m_MinX+diffX);
					m_MaxX = (int)(m_MaxX+diffX);
					m_MinY = (int)(m_MinY+diffY);
					m_MaxY = (int)(m_MaxY + diffY);						
								
					// update pnts
					for(int i=0; i<m_CtrlPoints.size(); i++) { 
						PointProjection pp = m_CtrlPoints.get(i);
						double x = pp.m_X + diffX;
						double y = pp.m_Y + diffY;
						pp.set(x, y);
						
						Label2D lb = m_Labels.get(i);
						lb.setPoint1(pp);
						
						if(i>0) {
							lb = m_Labels.get(i-1);
							lb.setPoint2(pp);
						}
					}					

					m_Moved = true;	
				}								
			}
		} 
		else if((m_Movement == 1) || (m_Movement == 2)) { // move the attached control point or label; index in m_AttachedIndex
			if(!currPnt.equals(m_PrevPnt)) {
				boolean move = true;
				
				if(m_LimitCheck)
					move = movementInLimits(currPnt.getX(), currPnt.getY(), true);

				if(move) {
					double diffX = currPnt.getX() - m_PrevPnt.getX();
					double diffY = currPnt.getY() - m_PrevPnt.getY();
					
					if(m_Movement == 1) {
						PointProjection pp = m_CtrlPoints.get(m_AttachedIndex);
						double x = pp.m_X + diffX;
						double y = pp.m_Y + diffY;
						pp.set(x, y);
						
						m_Moved      = true;	
						
						Label2D lp = m_Labels.get(m_AttachedIndex);
						lp.setPoint1(pp);
			
						// The segment ending at the moved point belongs to the previous label, so
						// that label's point2 is refreshed as well.
						int i=m_AttachedIndex-1;
						if(0<=i) {
							lp = m_Labels.get(i);
							lp.setPoint2(pp);
						}
					}
					else {
						// A label drag shifts only the label's own position; the control points
						// stay where they are.
						Label2D lp = m_Labels.get(m_AttachedIndex);
						double x = lp.m_X + diffX;
						double y = lp.m_Y + diffY;
						lp.set(x, y);
						
						m_TextMove 		= true;
					}
				}
			}
		}	
		// Updated even when a step was rejected or nothing changed, so a rejected offset is
		// dropped rather than added to the next step.
		m_PrevPnt = currPnt;
	}
	
	public void updateLabelPositions() {
		for(Label2D l : m_Labels) 
			l.updatePosition();		
	}

	/**
	 * Base hooks accept every point and every move. pointInLimits is always consulted by
	 * replaceLastPnt and finish, while movementInLimits is consulted only when m_LimitCheck is
	 * set.
	 */
	protected boolean pointInLimits(double x, double y) {
		return true;	/// allow override in derived types
	}

	protected boolean movementInLimits(double x, double y, boolean point) {
		return true;	/// allow override in derived types
	}
	
	/**
	 * Both directions are passed as 1, so nothing is mirrored.
	 */
	public void drawOnImage(Graphics2D m_G2d, boolean print, double scale, boolean color, boolean mirrored) {
		drawOnImage(m_G2d, 1, 1, print, scale, color, mirrored);
	}

	public void drawOnImage(BufferedImage image, boolean print, double scale, boolean color, boolean mirrored) {		
		// The graphics context is created here and disposed after drawing.
		Graphics2D m_G2d = image.createGraphics();
		
		drawOnImage(m_G2d, 1, 1, print, scale, color, mirrored);
		
		m_G2d.dispose();
	}

	public void drawOnImage(BufferedImage image, int wDir, int hDir,boolean print, double scale, boolean color, boolean mirrored) {
		Graphics2D m_G2d = image.createGraphics();

		drawOnImage(m_G2d, wDir, hDir, print, scale, color, mirrored);

		m_G2d.dispose();
	}

	/**
	 * Printing replaces the caller's scale with SlicePanel.m_PrintScale. With an empty point list,
	 * get(0) throws, the catch prints the trace and nothing is drawn.
	 */
	public void drawOnImage(Graphics2D m_G2d, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored) {

		if(print)
			scale = SlicePanel.m_PrintScale;
		
		try {
			/// set antialiasing
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
								   RenderingHints.VALUE_ANTIALIAS_ON);
			m_G2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			Font f = m_G2d.getFont();
			m_G2d.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));
			
			m_G2d.setStroke(m_Stroke);
			Point pnt = convertPnt(wDir, hDir, scale, m_CtrlPoints.get(0));
			// Slot i holds the screen endpoints of segment i. The slot at lastIndex gets a stub
			// 0.1 long at the final point, so the last label also has a segment for its leader
			// line. The stub has nonzero length, so getClosestPoint never divides by zero for it.
			Vector2d[] pA = new Vector2d[m_CtrlPoints.size()+1];
			Vector2d[] pB = new Vector2d[m_CtrlPoints.size()+1];
			int x1    = pnt.x; int y1 = pnt.y;		
			int x2 =0, y2=0;
			double dist = 0.0, distSum = 0.0;
			int lastIndex = m_CtrlPoints.size()-1;
			for(int i=1; i<lastIndex+1; i++) {
				// White in monochrome mode, the normal colour for a finished and inactive
				// measurement, and the edit colour otherwise.
				if(!color)
					m_G2d.setColor(Color.WHITE);
				else if(m_Done && !m_Activated)
					m_G2d.setColor(m_Color);
				else 
					m_G2d.setColor(m_EditColor);
				pnt = convertPnt(wDir, hDir, scale,m_CtrlPoints.get(i));
				x2 = pnt.x; y2 = pnt.y;		
				
				// draw line 
				m_G2d.drawLine(x1, y1, x2, y2);
				
				//draw small dots		
				Color curc = m_G2d.getColor(); 
				// Vertex dots use the line colour at alpha 80. Each segment's start gets one, and
				// the end of the final segment gets one too.
				Color trc = new Color(curc.getRed(), curc.getGreen(), curc.getBlue(), 80);
				m_G2d.setColor(trc);
				m_G2d.fillOval(x1-1, y1-1, 3, 3);
				if(i == lastIndex) {
					m_G2d.fillOval(x2-1, y2-1, 3, 3);
				}
				m_G2d.setColor(curc);

				//add the points to the list of line segments to be used later
				pA[i-1] = new Vector2d(x1, y1);
				pB[i-1] = new Vector2d(x2, y2);
				
				x1 = x2; y1 = y2;
			}
			pA[lastIndex] = new Vector2d(x1, y1);
			pB[lastIndex] = new Vector2d(x1+0.1, y1+0.1);
			
				
			// draw points
			if(m_Activated && !print) {
				for(int i=0; i<m_CtrlPoints.size(); i++) {
					PointProjection ctrlPnt = m_CtrlPoints.get(i);
					if(ctrlPnt.isVisible()) {	
						pnt = convertPnt(wDir, hDir, scale, ctrlPnt);
						
						Shape shape = ctrlPnt.getShape(pnt.x, pnt.y);
						
						m_G2d.setColor(Color.BLACK);
						m_G2d.setStroke(new BasicStroke(2.5f));
						m_G2d.draw(shape);
						if(m_Attached) {
							if(m_Movement == 0)
								m_G2d.setColor(m_AttachedColor);
							else if((m_Movement == 1)&&(i==m_AttachedIndex))
								m_G2d.setColor(m_AttachedColor); 
							else
								m_G2d.setColor(m_PntColor);
						}	
						else
							m_G2d.setColor(m_PntColor);
						m_G2d.setStroke(new BasicStroke(1.5f));
						m_G2d.draw(shape);
					}
				}
			}
			
			 // draw labels
			 int segment = 0;
			 for(Label2D lp : m_Labels) {
				 String printValue;

				 // Non-last labels show their own length, which is getValue times m_PixelSize, and
				 // add it to the running sum; the last label shows the sum. For example, values 10
				 // and 20 with pixel size 0.5 show "5.00", "10.00" and "=15.00".
				 if(!lp.last()) {
					 dist = lp.getValue() * m_PixelSize;
					 distSum += dist;
					 printValue = m_ValueFormat.format(dist);
				 }
				 else
					 printValue = "="+m_ValueFormat.format(distSum);
				 
				if((!lp.last())
				 || (m_Labels.size()>2)) {
				     Rectangle2D r = m_G2d.getFontMetrics().getStringBounds(printValue, m_G2d); 
				     // The label anchor is converted and clamped, then shifted left by half the
				     // text width and down by about half the ascent, which centres the text on its
				     // position. A black copy offset by one pixel is drawn first as a shadow.
				     pnt = convertPnt(wDir, hDir, scale, lp, (int)(r.getWidth()+0.5), (int)(r.getHeight()+0.5));
				     pnt.x = (int)(pnt.x - (r.getWidth()/2.0+.5));
				     pnt.y = (int)(pnt.y + (((double)m_G2d.getFontMetrics().getAscent()/2.0)-2.0+.5));
				     m_G2d.setColor(Color.BLACK);
				     m_G2d.drawString(printValue, pnt.x+1, pnt.y+1);
				     m_G2d.setColor(((m_Attached)&&(m_Movement == 2)&&(lp.getIndex()==m_AttachedIndex))?m_AttachedColor:m_TextColor);
				     m_G2d.drawString(printValue, pnt.x, pnt.y);

				     // The bounds rectangle is reused as the label frame, widened by 3 pixels on
				     // the left and 2 on the right and aligned to the text baseline.
				     r.setRect(pnt.x-3, pnt.y-m_G2d.getFontMetrics().getAscent()+1, r.getWidth()+5.0, r.getHeight());
					 if(!color)
						 m_G2d.setColor(new Color(255,255,255, 128));
					 else
						 m_G2d.setColor(new Color(m_Color.getRed(), m_Color.getGreen(), m_Color.getBlue(), 128));
				     m_G2d.setStroke(new BasicStroke(1f));

				     if(pA[segment] != null) {
				    	 //find the minumum distance to the rectangle
				    	 Point minpnt, minpnt2;
				    	 // Finds the frame point closest to this label's segment. The leader line
				    	 // is drawn only when it is longer than 10 pixels, so labels sitting on
				    	 // their line get no stub.
				    	 Point[] minPnts = getMinPoints(r, pA, pB, segment);
				    	 minpnt = minPnts[0]; minpnt2 = minPnts[1];
				    	 
				    	 double linelen = Math.sqrt(((minpnt.x-minpnt2.x)*(minpnt.x-minpnt2.x)) + ((minpnt.y-minpnt2.y)*(minpnt.y-minpnt2.y)));
				    	 if(linelen>10)
				    		m_G2d.drawLine(minpnt.x, minpnt.y, minpnt2.x, minpnt2.y);
			     	     m_G2d.drawRoundRect((int)r.getX(), (int)r.getY(), (int)r.getWidth(),(int) r.getHeight(), 6, 6);
			     	     // The frame drawn here is handed to the label as its rectangle.
			     	     lp.setDrawRect(new Rectangle((int)r.getX(), (int)r.getY(), (int)r.getWidth(),(int) r.getHeight()));
				     }
				}
				segment++;
			 }

			// getValue reports the total from the most recent draw; for a single segment that is
			// just its length.
			m_Value = m_ValueFormat.format(distSum);
			m_G2d.setFont(f);
	   }
	   catch(Exception e) {
		   e.printStackTrace(System.out);
	   }
	}

   
   /**
    * cx and cy walk the frame clockwise from the top-left corner, through the edge midpoints, and
    * back to the top-left. The loop visits odd indices 1, 3, 5 and 7, so only the four edge
    * midpoints are candidates, compared by integer squared distance. It returns the frame point
    * first and the matching point on the segment second.
    */
   protected Point[] getMinPoints(Rectangle2D r, Vector2d[] pA, Vector2d[] pB, int segment) {
	   //find the minumum distance of the square points to the line segment
	   Point[] minPnts = new Point[2];
	   Vector2d closest;
	   
	   //an array to hold all the corners of the surrounding rectangle
	   Point tmpPnt = new Point();
	   int[] cx = {(int)(r.getX()+0.5), 
				   (int)(r.getX()+r.getWidth()/2.0+0.5),
				   (int)(r.getX()+r.getWidth()+0.5), 				   
				   (int)(r.getX()+r.getWidth()+0.5), 
				   (int)(r.getX()+r.getWidth()+0.5),				   
				   (int)(r.getX()+r.getWidth()/2.0+0.5),
				   (int)(r.getX()+0.5),
				   (int)(r.getX()+0.5),
				   (int)(r.getX()+0.5)
				   };   	   
	   int[] cy = {(int)(r.getY()+0.5),
			   	   (int)(r.getY()+0.5),
			   	   (int)(r.getY()+0.5),
			   	   (int)(r.getY()+r.getHeight()/2.0+0.5),
			   	   (int)(r.getY()+r.getHeight()+0.5),
			   	   (int)(r.getY()+r.getHeight()+0.5),
			   	   (int)(r.getY()+r.getHeight()+0.5),
			   	   (int)(r.getY()+r.getHeight()/2.0+0.5),
			   	   (int)(r.getY()+0.5)
	   			   };
	   
	   //start with an initial point, to have something to compare to
	   Point minpnt = new Point(cx[1], cy[1]);
	   Vector2d P = new Vector2d(cx[1], cy[1]);
	   closest = getClosestPoint(pA[segment], pB[segment], P, true);
	   tmpPnt.x = (int)(closest.x+0.5); tmpPnt.y = (int)(closest.y+0.5);
	   Point minpnt2 = new Point(tmpPnt.x, tmpPnt.y);
	   double mindist = (cx[1]-tmpPnt.x)*(cx[1]-tmpPnt.x) + (cy[1]-tmpPnt.y)*(cy[1]-tmpPnt.y);
	   
	   //check all points for minimum
	   for(int pp = 1; pp<cx.length-1; pp+=2) {
		   P = new Vector2d(cx[pp], cy[pp]);
		   closest = getClosestPoint(pA[segment], pB[segment], P, true);		   
		   tmpPnt.x = (int)(closest.x+0.5); tmpPnt.y = (int)(closest.y+0.5);
		   double mdist = (cx[pp]-tmpPnt.x)*(cx[pp]-tmpPnt.x) + (cy[pp]-tmpPnt.y)*(cy[pp]-tmpPnt.y);
		   if(mdist < mindist) {
			   minpnt.x = cx[pp]; minpnt.y = cy[pp];
			   mindist = mdist;
			   minpnt2.x = tmpPnt.x; minpnt2.y = tmpPnt.y;
		   }
	   }
	   
	   minPnts[0] = minpnt;
	   minPnts[1] = minpnt2;
	   return minPnts;
   }
   
   /**
    * Projects P onto the line through A and B. The parameter t is AP·AB divided by |AB|², clamped
    * to 0..1 for a segment. For A(0,0), B(10,0) and P(4,5), t is 0.4, giving (4,0). For P(15,3), t
    * is 1.5, which is clamped to 1, giving (10,0). If any argument is null it returns null.
    */
   protected Vector2d getClosestPoint(Vector2d A, Vector2d B, Vector2d P, boolean segmentClamp)
   {
	   if(A != null && B != null && P!=null)
	   {
		   Vector2d AP = new Vector2d(P);
		   AP.sub(A);
		   Vector2d AB = new Vector2d(B);
		   AB.sub(A);

		   double ab2 = AB.x*AB.x + AB.y*AB.y;
		   double ap_ab = AP.x*AB.x + AP.y*AB.y;
		   double t = ap_ab / ab2;

		   if (segmentClamp)
		   {
			   if (t < 0.0f) t = 0.0f;
			   else if (t > 1.0f) t = 1.0f;
		   }

		   Vector2d Closest = new Vector2d(A);
		   AB.scale(t);
		   Closest.add(AB);
		   return Closest;
	   } 
	   else
		   return null;
   }

	
	/**
	 * Mirrors in data coordinates, then scales and rounds half up. For example, with m_XSize 512,
	 * x 100, scale 2 and a negative wDir, the result is (int)(412*2+0.5), which is 824.
	 */
	protected Point convertPnt(int wDir, int hDir, double scale, PointProjection pp) {
		Point pnt = new Point();
		if(wDir < 0) 
			pnt.x = (int)( (m_XSize-pp.m_X)*scale +.5);
		else
			pnt.x = (int)( pp.m_X*scale +.5);
		
		if(hDir < 0) 
			pnt.y = (int)( (m_YSize-pp.m_Y)*scale +.5);  
		else
			pnt.y = (int)( pp.m_Y*scale +.5);  
		return pnt;
	}
	
	/**
	 * Keeps the centred text at least 4 pixels inside the scaled image. With textLen 40, m_XSize
	 * 512 and scale 1, x is clamped to 24..488. The vertical clamp is applied only when m_MinZ is
	 * zero or less.
	 */
	protected Point convertPnt(int wDir, int hDir, double scale, Label2D lp, int textLen, int textHeight) {
		Point pnt = new Point();
		int minX = (textLen/2)+4;
		int maxX = ((int)((m_XSize*scale)+.5)) - (textLen/2) - 4; 
		int minY = (textHeight/2)+4;
		int maxY = ((int)((m_YSize*scale)+.5)) - (textHeight/2) - 4; 

		if(wDir < 0) 
			pnt.x = (int)( (m_XSize-lp.m_X)*scale +.5);
		else
			pnt.x = (int)( lp.m_X*scale +.5);

		if(hDir < 0) 
			pnt.y = (int)( (m_YSize-lp.m_Y)*scale +.5);  
		else
			pnt.y = (int)( lp.m_Y*scale +.5);  
		
		if(pnt.x < minX) 
			pnt.x = minX;
		if(pnt.x > maxX) 
			pnt.x = maxX;
		if(m_MinZ <= 0) {
			if(pnt.y < minY) 
				pnt.y = minY;
			if(pnt.y > maxY) 
				pnt.y = maxY;
		}
		return pnt;
	}
	
	/// distance between two points scaled by the pixel size
	private double distance(PointProjection p1, PointProjection p2) {
		double p1x, p2x, p1y, p2y;
		double dx, dy, dist;
		
		if(m_ModuleKey.endsWith("P")) {
			p1x = (int)(p1.m_X+0.5); p2x = (int)(p2.m_X+0.5);
			p1y = (((int)(p1.m_Y*1000))/1000.0);
			p2y = (((int)(p2.m_Y*1000))/1000.0);
		}
		else {
			p1x = (((int)(p1.m_X*1000))/1000.0); p2x = (((int)(p2.m_X*1000))/1000.0);
			p1y = (((int)(p1.m_Y*1000))/1000.0);
			p2y = (((int)(p2.m_Y*1000))/1000.0);
		}
		
		dx = (p2x - p1x);
		dy = (p2y - p1y);
		dist = Math.sqrt(dx*dx + dy*dy);
		
		return dist*m_PixelSize;
	}
	
	public int getType() { 
		return 3; 
	}

	public boolean viewType() {
		return true;
	}
	
	public String getValue() {
		return m_Value;
	}

	public void setValue(String value) {
		m_Value = value;
	}

	public boolean activated() {
		return m_Activated;
	}

	public boolean canScale() {
		return false;
	}

	public boolean isROI3D() {
		return false;
	}

	/**
	 * Only active after setOrientationColorOn(true). Turning it on applies no colour by itself;
	 * the change takes effect at the next addPoint or horizontal or vertical colour setter.
	 */
	private void checkColor() {
		if(m_ChangeColor) {
			if(isHortzOrientation())
				m_Color = new Color(m_HorzColor.getRGB(), false);
			else
				m_Color = new Color(m_VertColor.getRGB(), false);				
		}
	}
	
	public void setOrientationColorOn(boolean change) {
		m_ChangeColor = change;
	}
	
	/**
	 * Only an exact two-point measurement can be horizontal. The angle between p0 minus p1 and the
	 * x axis counts as horizontal below 45 or above 135 degrees. For example, (0,0) to (10,3)
	 * gives v1 = (-10,-3) and an angle of about 163 degrees, so it is horizontal.
	 */
	public boolean isHortzOrientation() {
		boolean hortz = false;
		
		if(m_CtrlPoints.size() == 2) {
			PointProjection p0 = m_CtrlPoints.get(0);
			PointProjection p1 = m_CtrlPoints.get(1);
			
			if((p0!=null) && (p1!=null)) {
				Vector2d v1, v2, xAxis;
				
				v1 = new Vector2d(p0.m_X, p0.m_Y);
				v2 = new Vector2d(p1.m_X, p1.m_Y);
				xAxis = new Vector2d(1, 0);
				v1.sub(v2);
				
				double angle = v1.angle(xAxis) * (180.0/Math.PI);				
				hortz = (angle<45) || (angle>135);
			}
		}
		return hortz;
	}
}
