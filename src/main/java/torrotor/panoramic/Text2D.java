/*
 * Represents a text or arrow annotation on a 2D slice image: one control point, m_Point, joined by
 * a line to a movable Label2D whose text mirrors m_Value. The addPoint variants create the point
 * and label once, anchor the label at an offset of (+20, -20) from the point, and mark the
 * annotation done. The double-based variant restores an annotation from saved data. Hit testing in
 * contains records which part is grabbed in m_Movement (2 label, 1 point, 0 whole annotation), and
 * move then acts on that mode. drawOnImage renders the marker, the line and a boxed, shadowed
 * label, and writes the label's drawn box back to it.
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
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Stack;
import java.util.Vector;

import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import torrotor.ui.SlicePanel;

import sellemex.tools.PointProjection;

public class Text2D extends Length2D
{	
	// Member variables
	public Label2D m_Label;
	public PointProjection m_Point;	// Projection of point to display
	/**
	 * Selects the marker drawn at the point in drawOnImage: a small dot for TEXT, an arrow head
	 * for ARROW; getType returns it.
	 */
	private int m_Type;	
		
	/**
	 * Only stores the marker type; point and label stay null until an addPoint variant runs, so
	 * contains, move and drawing must not be called before that.
	 */
	public Text2D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey, int type)
	{
		
		super(stroke, color, limitCheck, pixelSize, moduleKey);
		m_Type = type;
	}
	
	/**
	 * Adds the control point from screen input, first mirroring it into image coordinates when a
	 * direction is negative. For example, with m_XSize 500 and wDir -1, an x of 120 becomes 380.
	 * The call is ignored once m_First is false or when the point falls outside the allowed
	 * limits.
	 */
	@Override
	public void addPoint(Point pnt, int wDir, int hDir)
	{	
		if (!m_First) return;
		int x = pnt.x;
		int y = pnt.y;
		if (wDir < 0) x = m_XSize - x;
		if (hDir < 0) y = m_YSize - y;	
		if (!pointInLimits(x, y)) return;
		m_Point = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
		m_Point.set(x, y);
		m_Point.setVisible(true);
		if (m_First)
		{	
			m_Label = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
			// The label gets its own anchor copy, offset by (+20, -20), so it starts beside the
			// point instead of on top of it.
			PointProjection pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
			pp.set(x+20, y-20); 
			pp.setVisible(true);
			m_Label.setPoint1(pp);			
			if (m_Value != null) m_Label.setText(m_Value);
			// A single point completes the annotation.
			m_Done = true;
		}			
		// Update minimum and maximum coordinates
		updateLimits(x, y);		
	}
	
	/**
	 * In whole-annotation mode (0) the control point is reported as attached; in point or label
	 * mode the label's index point is returned.
	 */
	@Override
	public PointProjection getAttachedPoint()
	{
		if (m_Movement == 0) return m_Point;		
		else return m_Label.getIndexPoint();		
	}
	
	/**
	 * Hit-tests in priority order: the label, then the control point, then the band from
	 * defineBounds. The first hit sets m_Movement for move and stores the image-space position as
	 * m_PrevPnt, so later moves are measured from it.
	 */
	@Override
	public boolean contains (Point pnt, double scale, int minY)
	{
		// Check whether the point lies inside the measurement region (and attach it, if so)
		boolean pntHit = false;
		if (m_Label.contains(pnt, scale, minY))
		{
			m_AttachedIndex = m_Label.getIndex();
			pntHit = true;
			m_Movement = 2;
		}
		// The copy p stays in screen scale; it is then divided by scale and shifted by minY. For
		// example, scale 2, minY 100 and (40, 30) give the image point (20, 115).
		Point p = new Point(pnt.x, pnt.y);
		if (!pntHit && m_Point.contains(p, scale, minY)) 
		{
			m_AttachedIndex = m_Point.getIndex();	
			pntHit = true;
			m_Movement = 1;
		}
		// Scale the point coordinates down
		pnt = new Point((int)(p.x / scale), (int)(p.y / scale) + minY);
		// Check whether the point lies inside the measurement
		if (!pntHit)
		{
			defineBounds();
			// If defineBounds has built no path, a miss on both label and point ends the test
			// here.
			if (m_Bounds == null) return false;
			if (m_Bounds.contains(pnt.getX(), pnt.getY()))
			{	
				pntHit = true;
				m_Movement = 0;
			} 		
		}		
		if (pntHit)
		{	
			m_PrevPnt = pnt;
			m_Attached = true;
		}
		return pntHit;
	}
	
	/**
	 * Works like the three-argument version, except that the point test and the image-space
	 * position use the input mirrored within the scaled image size; the label is still tested with
	 * the unmirrored point.
	 */
	@Override
	public boolean contains (Point pnt, double scale, int minY, int wDir, int hDir)
	{
		// Check whether the point lies inside the measurement region (and attach it, if so)
		boolean pntHit = false;
		if (m_Label.contains(pnt, scale, minY))
		{
			m_AttachedIndex = m_Label.getIndex();
			pntHit = true;
			m_Movement = 2;
		}
		Point p = new Point(pnt.x, pnt.y);
		// Mirroring happens before dividing by scale, so the image size is scaled first: with
		// m_XSize 500, scale 2 and x 100, p.x becomes 900.
		if (wDir < 0) p.x = (int)(m_XSize*scale) - pnt.x;	
		if (hDir < 0) p.y = (int)(m_YSize*scale) - pnt.y;	
		if (!pntHit && m_Point.contains(p, scale, minY)) 
		{
			m_AttachedIndex = m_Point.getIndex();
			pntHit = true;
			m_Movement = 1;
		}
		// Scale the point coordinates down
		pnt = new Point((int)(p.x / scale), (int)(p.y / scale) + minY);
		// Check whether the point lies inside the measurement
		if (!pntHit)
		{
			defineBounds();
			if (m_Bounds == null) return false;
			if (m_Bounds.contains(pnt.getX(), pnt.getY()))
			{	
				pntHit = true;
				m_Movement = 0;
			} 		
		}		
		if (pntHit)
		{	
			m_PrevPnt = pnt;
			m_Attached = true;
		}
		return pntHit;
	}
	
	// Move the whole measurement, its point or its label
	@Override
	public void move(Point currPnt) 
	{
		// Mode 0 shifts the limits and the control point by the drag delta; the label is rebound
		// to the moved point rather than shifted itself.
		if (m_Movement == 0)
		{	
			if (!currPnt.equals(m_PrevPnt))
			{
				double diffX = currPnt.getX() - m_PrevPnt.getX();
				double diffY = currPnt.getY() - m_PrevPnt.getY();	
				// Move the measurement and update the minimum and maximum values
				boolean move = true;
				if (m_LimitCheck) move = movementInLimits(diffX, diffY, false);
				if (move)
				{
					m_MinX += diffX;
					m_MaxX += diffX;
					m_MinY += diffY;
					m_MaxY += diffY;
					// Move the control point				
					PointProjection pp = m_Point;				
					double x = pp.m_X + diffX;
					double y = pp.m_Y + diffY;
					pp.set(x, y);
					m_Label.setPoint1(pp);
					m_Moved = true;
				}
			}
		} else if (m_Movement == 1 || m_Movement == 2)
		{	
			if (!currPnt.equals(m_PrevPnt))
			{
				boolean move = true;
				// Here movementInLimits receives the absolute pointer position, while mode 0
				// passes a delta; the last argument tells them apart.
				if (m_LimitCheck) move = movementInLimits(currPnt.getX(), currPnt.getY(), true);
				if (move)
				{	
					double diffX = currPnt.getX() - m_PrevPnt.getX();
					double diffY = currPnt.getY() - m_PrevPnt.getY();
					if (m_Movement == 1)
					{			
						PointProjection pp = m_Point;
						double x = pp.m_X + diffX;
						double y = pp.m_Y + diffY;
						pp.set(x, y);
						m_Moved = true;
						m_Label.setPoint1(pp);
					} else
					{	
						// Only the label moves; the control point stays put, and m_TextMove
						// records that the label was placed by hand.
						double x = m_Label.m_X + diffX;
						double y = m_Label.m_Y + diffY;	
						m_Label.set(x, y);
						m_TextMove = true;
					}								
				}
			}
		}	
		// Updated even when a move was refused, so the next delta is taken from the pointer rather
		// than from the last accepted position.
		m_PrevPnt = currPnt;	
	}	
	
	// Add a new point
	@Override
	public void addPoint(Point pnt)
	{
		// If the measurement is already done nothing happens
		if (!m_First) return;

		// Determine which point has to be added
		int x = pnt.x;
		// Unmirrored counterpart of the three-argument addPoint, also used by replaceLastPnt.
		int y = pnt.y;
		
		// Check whether point lies inside the region defined by min and max x- and y-coordinates
		if (!pointInLimits(x, y)) return;
		
		// Set the new point as a control point
		m_Point = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
		m_Point.set(x, y);
		m_Point.setVisible(true);
		
		if (m_First)
		{
			m_Label = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
			PointProjection pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
			pp.set(x+20, y-20); 
			pp.setVisible(true);
			m_Label.setPoint1(pp);
			// Initialize the label text
			if (m_Value != null) m_Label.setText(m_Value);
			// Set the status for the measurement to done
			m_Done = true;
		}	
		
		// Update minimum and maximum coordinates
		updateLimits(x, y);
	}
	
	@Override
	public Vector<Point3d> getLabelPositions()
	{
		// Exactly one label position is reported, that of the single label.
		Vector<Point3d> labelPos = new Vector<Point3d>();
		labelPos.add(m_Label.getPositionPnt());
		return labelPos;
	}
	
	@Override
	public Vector<Point3d> getCtrlPnts()
	{
		Vector<Point3d> ctrlPnts = new Vector<Point3d>();
		Point2d pnt2d = m_Point.getPositionPnt();
		// The 2D control point is lifted to 3D with z = 0 to fit the shared return type.
		Point3d pnt3d = new Point3d(pnt2d.x, pnt2d.y, 0.0);
		ctrlPnts.add(pnt3d);
		return ctrlPnts;
	}
	
	// Initialize member variables from the project
	@Override
	public void addPoint(double x, double y, Label2D lp)
	{
		// Set the new point as a control point
		m_Point = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
		m_Point.set(x, y);
		m_Point.setVisible(true);
		
		if (m_First)
		{
			if (lp == null) 
			{	
				m_Label = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
				PointProjection pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
				pp.set(x+20.0, y-20.0); 
				pp.setVisible(true);
				m_Label.setPoint1(pp);
				if (m_Value != null) m_Label.setText(m_Value);
			}
			else
			{
				m_Label = lp;
				m_Label.setPoint1(m_Point);
				if (m_Value != null) m_Label.setText(m_Value);
			}
			// Set the status for the measurement to done
			m_Done = true;
		}	
		
		// Update minimum and maximum coordinates
		updateLimits((int)(x+0.5), (int)(y+0.5));
		if (!m_First) return;
	}
	
	@Override
	protected void defineBounds()
	{
		// Builds a closed outline 10 units to each side of the polyline through m_CtrlPoints;
		// contains uses it to grab the whole annotation.
		double dx, dy, len;
		
		// If there are fewer than two control points, do nothing
		if (m_CtrlPoints.size() < 2) return;
						        	
        // Left-side corners are appended and right-side ones inserted at the front, so reading the
        // list in order walks down one side and back up the other.
        Vector<Point2f> tmp = new Stack<Point2f>();
        PointProjection prev = m_CtrlPoints.get(0);
        float prevX = (float)prev.m_X;
        float prevY = (float)prev.m_Y;
        dx = 0.0;
        dy = 0.0;
        for (int i = 1; i < m_CtrlPoints.size(); i++)
        {
        	PointProjection curr = m_CtrlPoints.get(i);
        	float currX = (float)curr.m_X;
            float currY = (float)curr.m_Y;
        	len = prev.distance(curr);
            // (dx, dy) is the segment direction scaled to length 10, and (dy, -dx) and (-dy, dx)
            // are its two normals. For a segment from (0,0) to (10,0) with len 10, dx is 10 and dy
            // is 0, giving corners (0,-10), (0,10), (10,-10) and (10,10).
            dx = ((currX - prevX) / len) * 10.0;
            dy = ((currY - prevY) / len) * 10.0;
            Point2f pnt = new Point2f((float)(prevX + dy), (float)(prevY - dx));
            tmp.add(pnt);
            pnt = new Point2f((float)(prevX - dy), (float)(prevY + dx));
            tmp.add(0, pnt);
            pnt = new Point2f((float)(currX + dy), (float)(currY - dx));
            tmp.add(pnt);
            pnt = new Point2f((float)(currX - dy), (float)(currY + dx));
            tmp.add(0, pnt);
            prev = curr;
            prevX = currX;
            prevY = currY;
        }
        // The last normal is reused at the final point, which adds duplicate corners that do not
        // change the shape.
        Point2f pnt = new Point2f((float)(prevX + dy), (float)(prevY - dx));
        tmp.add(pnt);
        pnt = new Point2f((float)(prevX - dy), (float)(prevY + dx));
        tmp.add(0, pnt);	        
        m_Bounds = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        pnt = tmp.get(0);
        m_Bounds.moveTo(pnt.x, pnt.y);
        for (Point2f p : tmp)
        {
        	m_Bounds.lineTo(p.x, p.y);
        }
        m_Bounds.closePath();
	}
	
	// Replace last added point
	@Override
	public void replaceLastPnt(Point pnt, int wDir, int hDir) 
	{
		// With a single point, replacing the last point means adding it again; addPoint returns
		// early once m_First is cleared.
		addPoint(pnt, wDir, hDir);
	}	
	
	// Replace last added point
	@Override
	public void replaceLastPnt(Point pnt) 
	{
		addPoint(pnt);
	}	
	
	@Override
	public void updateLabelPositions()
	{
		m_Label.updatePosition();
	}
	
	// Draw the measurement over the given image
	@Override
	public void drawOnImage(Graphics2D m_G2d, boolean print, double scale, boolean color, boolean mirrored)
	{
		// Passing 1 for both directions draws without mirroring.
		drawOnImage(m_G2d, 1, 1, print, scale, color, mirrored);
	}
	
	@Override
	public void drawOnImage(BufferedImage image, boolean print, double scale, boolean color, boolean mirrored)
	{
		// The graphics context is created for this call and disposed after drawing.
		Graphics2D m_G2d = image.createGraphics();	
		drawOnImage(m_G2d, 1, 1, print, scale, color, mirrored);
		m_G2d.dispose();
	}
	
	@Override
	public void drawOnImage(BufferedImage image, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored)
	{
		Graphics2D m_G2d = image.createGraphics();	
		drawOnImage(m_G2d, wDir, hDir, print, scale, color, mirrored);
		m_G2d.dispose();
	}
	
	@Override
	public void drawOnImage(Graphics2D m_G2d, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored)
	{
		// Printing overrides the caller's scale with the panel's print scale.
		if (print) scale = SlicePanel.m_PrintScale;
		try 
		{	
			// Set rendering hint
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			m_G2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// Set font size for the measurement label
			Font f = m_G2d.getFont();	
			m_G2d.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));
			m_G2d.setStroke(m_Stroke);
			// Without color everything is drawn white; otherwise a finished, inactive annotation
			// uses its own color and an active or unfinished one uses the edit color.
			if (!color) m_G2d.setColor(Color.WHITE);
			else if (m_Done && !m_Activated) m_G2d.setColor(m_Color);
			else m_G2d.setColor(m_EditColor);
			Point pntT, pntL;
			// Convert points and draw the measurement
			pntT = convertPnt(wDir, hDir, scale, m_Point);
			int x1 = pntT.x;
			int y1 = pntT.y;
			// The label is first converted with a zero size to find the line's end; it is
			// converted again below with the text size to place the string.
			pntL = convertPnt(wDir, hDir, scale, m_Label, 0, 0);	
			if (m_Type == TEXT)
			{	
				// A 3 by 3 filled oval centred on the point marks a text annotation.
				m_G2d.fillOval(x1-1, y1-1, 3, 3);
				
			} else if (m_Type == ARROW)
			{		
				// The arrow head's tip sits at the control point and it opens toward the label, 8
				// units long.
				Path2D.Double arrow = createArrowHead(pntT, pntL, 8.0);
				m_G2d.draw(arrow);
				m_G2d.fill(arrow);			
			}
			m_G2d.drawLine(x1, y1, pntL.x, pntL.y);			
			// Control point handles are drawn only on screen, as a 2.5 wide black outline under a
			// 1.5 wide colored one.
			if (m_Activated && !print && m_Point.isVisible())
			{	
				// Draw control points
				Shape shape = m_Point.getShape(pntT.x, pntT.y);
				m_G2d.setColor(Color.BLACK);								
				m_G2d.setStroke(new BasicStroke(2.5f));
				m_G2d.draw(shape);
				if (m_Attached)
				{
					if (m_Movement == 0) m_G2d.setColor(m_AttachedColor);
					else if (m_Movement == 1) m_G2d.setColor(m_AttachedColor);
					else m_G2d.setColor(m_PntColor);
				} else m_G2d.setColor(m_PntColor);
				m_G2d.setStroke(new BasicStroke(1.5f));
				m_G2d.draw(shape);
			}			
			// Update the position of label position (if affected by scaling / mirroring)
			if (m_Done)
			{	
				// Reads the text back from the label, so edits made there show up in m_Value.
				m_Value = m_Label.getText();
				Rectangle2D r = m_G2d.getFontMetrics().getStringBounds(m_Value, m_G2d);
				pntL = convertPnt(wDir, hDir, scale, m_Label, (int)(r.getWidth() + 0.5), (int)(r.getHeight() + 0.5));
				// Centres the string horizontally on the label point and moves the baseline down
				// by half the ascent, less 2.
				pntL.x -= r.getWidth() / 2.0 + 0.5;
				pntL.y += m_G2d.getFontMetrics().getAscent() / 2.0 - 2 + 0.5;	
				// The box starts 3 left of the text and is 5 wider than it.
				r.setRect(pntL.x-3, pntL.y-m_G2d.getFontMetrics().getAscent()+1, r.getWidth()+5, r.getHeight());
				// Draw label text box
				m_G2d.setStroke(new BasicStroke(1.0f));
				// Alpha 128 draws the box half transparent.
				if (!color) m_G2d.setColor(new Color(255, 255, 255, 128));
				else m_G2d.setColor(new Color(m_Color.getRed(), m_Color.getGreen(), m_Color.getBlue(), 128));
				m_G2d.drawRoundRect((int)r.getX(), (int)r.getY(), (int)r.getWidth(), (int)r.getHeight(), 6, 6);
				// Records the drawn box on the label in screen coordinates.
				m_Label.setDrawRect(new Rectangle((int)r.getX(), (int)r.getY(), (int)r.getWidth(), (int)r.getHeight()));			
				// Draw shadow behind the measurement label
				m_G2d.setColor(Color.BLACK);
				// A black copy offset by one pixel gives the text a shadow.
				m_G2d.drawString(m_Value, pntL.x + 1, pntL.y + 1);
				// Draw text label for measurement
				if (m_Attached && m_Movement == 2 && m_AttachedIndex == 1) m_G2d.setColor(m_AttachedColor);
				else m_G2d.setColor(m_TextColor);
				m_G2d.drawString(m_Value, pntL.x, pntL.y);								
			}	
			// Restores the caller's font.
			m_G2d.setFont(f);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a triangle with its tip at p1 and its base height units along the line to p2; the
	 * base is as wide as the head is long. For p1 (0,0), p2 (100,0) and height 8: alpha is 0.08,
	 * the base centre is (8,0), dx is 4 and dy is 0, giving corners (8,4) and (8,-4).
	 */
	private Path2D.Double createArrowHead(Point p1, Point p2, double height)
	{
		double alpha = height / p1.distance(p2);
		double x = (1.0 - alpha)*p1.x + alpha*p2.x;
		double y = (1.0 - alpha)*p1.y + alpha*p2.y;
		double dx = (x - p1.x)*0.5;
		double dy = (y - p1.y)*0.5;
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		path.moveTo(p1.x, p1.y);
		path.lineTo(x - dy, y + dx);
		path.lineTo(x + dy, y - dx);
		path.lineTo(p1.x, p1.y);
		return path;
	}	
	
	@Override
	public int getType() {return m_Type;};
	
	@Override
	public void setValue(String value)
	{
		// Before the label exists only m_Value is stored; the addPoint variants copy it into the
		// new label.
		m_Value = value;
		if (m_Label != null) m_Label.setText(value);
	}
	
	@Override
	public String getValue() {return m_Value;}
}
