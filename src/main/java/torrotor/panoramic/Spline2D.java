package torrotor.panoramic;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3f;

import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;

/** 
 * This class defines a Spline2D object.
 */

public class Spline2D implements Model2D {
	
	/** The control points of the spline. */
	private Vector<PointProjection> m_CtrlPnts = new Vector<PointProjection>();
	
	/** The id of this spline object. */
	private int m_Id;
	/** The movement type. */
	private int m_Movement;
	
	/** If the movement type is point translation. */
	public final static int POINT_TRANSLATE = 1;
	
	/** The stroke of the spline. */
	public BasicStroke m_Stroke;
	/** The color of the spline. */
	public Color m_Color;
	/** Flag, set if the spline is activated. */
	private boolean m_Activated = false;
	/** Flag, set if the spline is attached. */
	private boolean m_Attached = false;
	/** Flag, set if the spline control points are set. */
	private boolean m_CtrlPntsSet = false;
	
	/** Flag, set for the first spline point added. */
	private boolean m_First = true;
	/** Flag, set once the spline has been moved. */
	private boolean m_Moved = false;
	/** The control point hit by the last mouse location. */
	private PointProjection m_AttachedPnt;
	/** The index of the hit control point. */
	private int m_AttachedIndex;
	
	BufferedImage outputImage;
	/** The 2D points of this line. */
	LinkedList<Point2f> m_Points;
	/** The 3D points of the line. */
	LinkedList<Point3f> m_Points3f;
	private float m_MinX, m_MaxX, m_MinY, m_MaxY;
	private Point m_PrevPnt = new Point();
	private Point2f m_Translation = new Point2f();
	private int m_XSize = 0, m_YSize = 0;
	private boolean m_LimitCheck = false;
	private int m_MinDistance = 0;
	private boolean m_TranslationEnabled = true;
	
	float m_minDistFront = Float.MAX_VALUE;
	float m_maxDistFront = Float.MIN_VALUE;
	float m_minDistBack = Float.MAX_VALUE;
	float m_maxDistBack = Float.MIN_VALUE;
	
	/** 
	 * Constructor of the object storing some basic spline information. 
	 * 
	 * @param id the id of this 2D spline object
	 * @param stroke basic stroke of the spline
	 * @param color color of the spline
	 * @param limitCheck if the spline should be moved only within the given limits
	 */
	public Spline2D(int id, BasicStroke stroke, Color color, boolean limitCheck) {
		m_Stroke = stroke;
		m_Id = id;
		m_Color = color;
		m_LimitCheck = limitCheck;
		m_Points = new LinkedList<Point2f>();
		m_Points3f = new LinkedList<>();
		m_ShinyCache = null;
	}
	
	/** 
	 * Sets the dimensions of the layer which the object belongs to in order 
	 * to move the object only in this range. 
	 * 
	 * @param xSize
	 * @param ySize
	 */
	public void setDataDimensions(int xSize, int ySize, int minY) {
		m_XSize = xSize; m_YSize = ySize;
		m_ShinyCache = null;
	}
	/**
	 * @param enabled
	 */
	public void setTranslationEnabled(boolean enabled) {
		m_ShinyCache = null;
		m_TranslationEnabled = enabled;
		m_ShinyCache = null;
	}
	
	/** 
	 * Sets the color of the spline. 
	 * 
	 * @param newColor the spline's new color
	 */
	public void setColor(Color newColor) {
		m_Color = newColor;
		m_ShinyCache = null;
	}
	
	/** 
	 * Returns the color of the spline. 
	 * 
	 * @return the spline's color
	 */
	public Color getColor(){
		return m_Color;
	}
	
	/** 
	 * Sets the used stroke of the spline. 
	 * 
	 * @param stroke the new stroke
	 */
	public void setStroke(BasicStroke stroke) {
		// The bounding box grows or shrinks by the change in half-width. A width going from 2 to 6
		// widens each side by 2.
		float oldWidth = m_Stroke.getLineWidth() / 2.0f;
		m_Stroke = stroke;
		float newWidth = m_Stroke.getLineWidth() / 2.0f;
		m_MinX += (int)(oldWidth - newWidth);
		m_MaxX += (int)(newWidth - oldWidth);
		m_MinY += (int)(oldWidth - newWidth);
		m_MaxY += (int)(newWidth - oldWidth);
		m_ShinyCache = null;
	}
	
	/** 
	 * Returns the id of the spline object. 
	 * 
	 * @return the id of the spline 
	 */
	public int getId() {
		return m_Id;
	}
	public void addPoint(float x, float y) {
		Point2f pnt = new Point2f(x, y);
		m_Points.add(pnt);
		float width = m_Stroke.getLineWidth() / 2.0f;
		// The first point sets the box. Later points only widen it. Values are cut to int, so the
		// box can sit up to one unit inside the true stroke edge.
		if(m_First) {
			m_MinX = (int)(x - width);
			m_MinY = (int)(y - width);
			m_MaxX = (int)(x + width);
			m_MaxY = (int)(y + width);
			m_First = false;
		}
		if(x - width < m_MinX) 
			m_MinX = (int)(x - width);
		else if(x + width > m_MaxX) 
			m_MaxX = (int)(x + width);
		if(y - width < m_MinY) 
			m_MinY = (int)(y - width);
		else if(y + width > m_MaxY) 
			m_MaxY = (int)(y + width);
	}
	/** 
	 * Adds a new point to the spline and updates the bounding box of the spline. 
	 * 
	 * @param pnt the point to add
	 */
	public void addPoint(Point2f pnt) {
		// A null entry is kept as a break in the polyline and does not affect the bounding box.
		if(pnt == null)
			m_Points.add(pnt);
		else
			addPoint(pnt.x, pnt.y);
	}
	/** 
	 * Adds a new 3D point to the spline. 
	 * 
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param z z coordinate
	 */
	public void addPoint3D(float x, float y, float z) {
		Point3f pnt = new Point3f(x, y, z);
		m_Points3f.add(pnt);
	}
	/** 
	 * Adds a new 3D point to the spline. 
	 * 
	 * @param pnt the point to add
	 */
	public void addPoint3D(Point3f pnt) {
		m_Points3f.add(pnt);
	}
	
	/**
	 * @return Whether this spline is activated.
	 */
	public boolean	activated() {
		return m_Activated;
	}
	
	/** 
	 * Sets the activation of the spline. 
	 * 
	 * @param mode the spline is activated when <b>true</b> 
	 */
	public void setActivated(boolean mode) {
		m_Activated = mode;
		m_ShinyCache = null;
	}
	
	/** 
	 * Sets the spline to be attached or not. 
	 * 
	 * @param mode the spline is attached when <b>true</b>
	 */
	public void setAttached(boolean mode) {
		m_Attached = mode;
		m_ShinyCache = null;
	}

	/**
	 * @return Whether this spline's control points are set.
	 */
	public boolean ctrlPntsSet() {
		return m_CtrlPntsSet;
	}
	
	/** 
	 * Sets the control points of this spline. 
	 * 
	 * @param ctrlPnts the control points of the spline
	 */
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts) {
		m_CtrlPnts = ctrlPnts;
		m_CtrlPntsSet = true;
		m_ShinyCache = null;
	}
	
	/**
	 * @return Whether this spline has been moved.
	 */
	public boolean moved() {
		return m_Moved;
	}

	/**
	 * @return This spline's movement.
	 */
	public int getMovement() {
		return m_Movement;
	}

	/** 
	 * Gets the control point attached to the last mouse event. 
	 * 
	 * @return the attached point
	 */
	public PointProjection getAttachedPoint() {
		// In whole-spline mode a copy is returned, shifted by the current translation. In point
		// mode the live control point itself is returned, and changing it moves the spline.
		if (m_Movement == 0) {
			if (m_AttachedPnt == null) 
				m_AttachedPnt = m_CtrlPnts.get(0);
			PointProjection pp = new PointProjection(0, 8, PointProjection.CIRCLE, 10);
			pp.set(m_AttachedPnt.m_X + m_Translation.x, m_AttachedPnt.m_Y + m_Translation.y, m_AttachedPnt.m_Z);
			return pp;
		}
		return m_AttachedPnt;
	}
	
	/** 
	 * Returns the translation of the spline in x and y direction. 
	 * 
	 * @return the translation of the spline
	 */
	public Point2f getTranslation() {
		return m_Translation;
	}
	/**
	 * 
	 * @param pnt
	 * @param scale
	 * @param minY
	 * @return <b>true</b>
	 * 			when the point hits a control point or the spline
	 */
	public boolean contains(Point pnt, double scale, int minY) {
		// Even a query clears the cache, because a hit changes the attachment state that the
		// control points show.
		m_ShinyCache = null;
		boolean pntHit = false;
		if (m_CtrlPntsSet) {
			for (int i=0; i<m_CtrlPnts.size(); i++) {
				PointProjection ctrlPnt = m_CtrlPnts.get(i);
				// The last visible control point under the mouse wins. Hitting a control point
				// takes priority over hitting the curve.
				if (ctrlPnt.isVisible() && ctrlPnt.contains(pnt, scale, minY)) {
					m_AttachedPnt = ctrlPnt;
					m_AttachedIndex = i;
					pntHit = true;
					m_Movement = POINT_TRANSLATE;
				}
			}
		}
		// Screen position is converted to data coordinates: divide by scale, then add minY. At
		// scale 2 and minY 10, (40, 30) becomes (20, 25).
		pnt = new Point((int)(pnt.x/scale), (int)(pnt.y/ scale) + minY);
		if(!pntHit) {
			int x = pnt.x; int y = pnt.y;
			Point2f rxPnt = new Point2f(x - m_Translation.x, y - m_Translation.y);
			// A quick bounding-box test comes before the scan over every point. The hit radius is
			// at least 3 pixels, so thin strokes can still be grabbed.
			if((x >= m_MinX) && (x <= m_MaxX)) {
				if((y >= m_MinY) && (y <= m_MaxY)) {
					float wid = m_Stroke.getLineWidth() / 2.0f;
					if(wid < 3) 
						wid = 3;
					for (Point2f p : m_Points) {
						if((p != null) && (p.distance(rxPnt) <= wid)) {
							pntHit = true;
							break;
						}
					}
					if(pntHit) {
						if (m_CtrlPntsSet) 
							m_AttachedPnt = m_CtrlPnts.get(0);
						pntHit = true;
						m_Movement = 0;
						// Shortest distance from the grab point to the bounding-box edges, in data
						// units. getMinFrameDistance returns this value.
						m_MinDistance = (int)Math.min(pnt.getX() - m_MinX, m_MaxX - pnt.getX());
						m_MinDistance = (int)Math.min(pnt.getY() - m_MinY, m_MinDistance);
						m_MinDistance = (int)Math.min(m_MinDistance, m_MaxY - pnt.getY());
					}
				}
			} 
		}
		if(pntHit) {
			m_PrevPnt = pnt;
			m_Attached = true;
		}
		return pntHit;
	}
	
	public int		getMinFrameDistance() {
		return m_MinDistance;
	}
	
	public void move(Point currPnt) {
		m_ShinyCache = null;
		if(m_TranslationEnabled && (m_Movement == 0)) {// translate the whole spline
			if(!currPnt.equals(m_PrevPnt)) {
				double diffX = currPnt.getX() - m_PrevPnt.getX();
				double diffY = currPnt.getY() - m_PrevPnt.getY();
				// The bounding box moves along with the translation, so hit tests and limit checks
				// keep matching what is drawn.
				if (!m_LimitCheck || movementInLimits(diffX, diffY, false)) {
					m_Translation.x += diffX;
					m_Translation.y += diffY;
					//update the bounding box of the spline
					m_MinX += diffX; m_MaxX += diffX;
					m_MinY += diffY; m_MaxY += diffY;
					m_Moved = true;
				}
			}
		} else if(m_Movement == POINT_TRANSLATE) {
			if (!currPnt.equals(m_PrevPnt)) {
				// For a control-point drag, the limit is checked on the absolute mouse position,
				// not on the delta.
				if (!m_LimitCheck || movementInLimits(currPnt.getX(), currPnt.getY(), true)) {
					double diffX = currPnt.getX() - m_PrevPnt.getX();
					double diffY = currPnt.getY() - m_PrevPnt.getY();
					// The whole-spline offset is dropped when a single point is dragged. The point
					// moves by the mouse delta in its own coordinates.
					m_Translation.x = 0; m_Translation.y = 0;
					m_AttachedPnt.m_X += diffX;
					m_AttachedPnt.m_Y += diffY;
					m_Moved = true;
				}
			}
		}
		// Always updated, even when the move was refused, so the next delta is measured from the
		// current mouse position.
		m_PrevPnt = currPnt;
	}
	
	/** 
	 * Clamps the given point to the data dimensions and moves the spline with it. <br>
	 * It has two different types of movement:
	 * <ul>
	 * <li>normal translation of the whole spline</li>
	 * <li>control point translation of the attached control point</li>
	 * </ul>
	 * The type of translation depends on the type of movement (movement type). 
	 * 
	 * @param currPnt the current mouse position
	 */
	public void move(Point currPnt, boolean limitCheck) {
		m_ShinyCache = null;
		// The point is clamped into the data area and the caller's Point is modified in place.
		// Without setDataDimensions the sizes are 0, so any point collapses to (-1, -1) or (0, 0).
		if (currPnt.x > m_XSize-1) currPnt.x = m_XSize-1;
		else if (currPnt.x < 0) currPnt.x = 0;
		if (currPnt.y > m_YSize-1) currPnt.y = m_YSize-1;
		else if (currPnt.y < 0) currPnt.y = 0;
		move(currPnt);
	}
	
	/** 
	 * Checks if the given point is within the valid movement limits set with the <b>setDataDimensions()</b> method. 
	 * @param x x coordinate
	 * @param y y coordinate
	 * @return <b>true</b> when the movement is within the limits
	 */
	public boolean pointInLimits(double x, double y) {
		boolean inLimits = true;
		if ((x < 0) || (x >= m_XSize)) inLimits = false;
		if ((y < 0) || (y >= m_YSize)) inLimits = false;
		return inLimits;
	}
	
	/**
	 * With point set, x and y are an absolute position. Otherwise they are a delta applied to the
	 * bounding box, and all four edges must stay inside 0..size-1.
	 */
	private boolean movementInLimits(double x, double y, boolean point) {
		boolean inLimits = true;
		if (point) inLimits = pointInLimits(x, y);
		else {
			if ((m_MinX + x < 0) || (m_MinX + x >= m_XSize)) inLimits = false;
			if ((m_MaxX + x < 0) || (m_MaxX + x >= m_XSize)) inLimits = false;
			if ((m_MinY + y < 0) || (m_MinY + y >= m_YSize)) inLimits = false;
			if ((m_MaxY + y < 0) || (m_MaxY + y >= m_YSize)) inLimits = false;
		}
		return inLimits;
	}
	
	/** 
	 * Draws the spline body with the given graphics context. 
	 * 
	 * @param g2d the graphics context to draw the spline with
	 * @param scale scaling factor of the image
	 */
	public void	drawBodyOnImage(Graphics2D g2d, boolean print, boolean color, double scale) {
		Stroke oldStroke = g2d.getStroke();
		Color oldColor = g2d.getColor();
		try {
			if (!color) {
				g2d.setColor(Color.WHITE);
			}
			else {
				g2d.setColor(m_Color);
			}
			Stroke str = m_Stroke;
			float oldw = 1.0f;
			if (str instanceof BasicStroke) oldw = ((BasicStroke)str).getLineWidth();
			if (scale < 0)
				scale = 0;
			// A negative scale is clamped to 0 here only; drawOnImage passes it through unchanged.
			g2d.setStroke(new BasicStroke((float)(oldw * scale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			if (m_Points.size() > 0) {
				GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
				Point2f ppnt = m_Points.getFirst();
				boolean move = true;
				for(int i = 0; i < m_Points.size(); i++) {
					Point2f pnt = m_Points.get(i);
					if(pnt == null) 
						move = true;
					else {
						float x = (float)((pnt.x + m_Translation.x) * scale);
						float y = (float)((pnt.y + m_Translation.y) * scale);
						if(move) 
							gp.moveTo(x, y);
						else
							gp.lineTo(x, y);
						move = false;
					}
				}
				g2d.draw(gp);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		g2d.setStroke(oldStroke);
		g2d.setColor(oldColor);
	}
	
	public void drawOnImage(BufferedImage image, boolean drag, boolean print, boolean color, double scale) {
		try {
			Graphics2D g2d = image.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			if (!color) {
				g2d.setColor(Color.WHITE);
			}
			else {
				g2d.setColor(m_Color);
			}
			Stroke str = m_Stroke;
			float oldw = 1.0f;
			if (str instanceof BasicStroke) oldw = ((BasicStroke)str).getLineWidth();
			g2d.setStroke(new BasicStroke((float)(oldw * scale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			if (m_Points.size() > 0) {
				GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
				Point2f ppnt = m_Points.getFirst();
				boolean move = true;
				for(int i = 0; i < m_Points.size(); i++) {
					Point2f pnt = m_Points.get(i);
					if(pnt == null) 
						move = true;
					else {
						float x = (float)((pnt.x + m_Translation.x) * scale);
						float y = (float)((pnt.y + m_Translation.y) * scale);
						if(move) 
							gp.moveTo(x, y);
						else
							gp.lineTo(x, y);
						move = false;
					}
				}
				g2d.draw(gp);
			}
			if (m_Activated && !print) {
				if (drag && (m_Movement == POINT_TRANSLATE)) {
					PointProjection prev = null, curr = null, next = null;
					g2d.setColor(Color.DARK_GRAY);
					g2d.setStroke(new BasicStroke(1.0f));
					int prevX=0,prevY=0,currX=0,currY=0,nextX=0,nextY=0;
					curr = m_CtrlPnts.get(m_AttachedIndex);
					// Neighbour guide lines use the raw control point positions without
					// m_Translation, while the circles below include it.
					currX = (int)((curr.m_X) * scale + 0.5);
					currY = (int)((curr.m_Y) * scale + 0.5);
					if (m_AttachedIndex > 0) {
						prev = m_CtrlPnts.get(m_AttachedIndex - 1);
						prevX = (int)((prev.m_X) * scale + 0.5);
						prevY = (int)((prev.m_Y) * scale + 0.5);
					}
					if (m_AttachedIndex < (m_CtrlPnts.size() - 1)) {
						next = m_CtrlPnts.get(m_AttachedIndex + 1);
						nextX = (int)((next.m_X) * scale + 0.5);
						nextY = (int)((next.m_Y) * scale + 0.5);
					}
					if (prev != null) g2d.drawLine(prevX, prevY, currX, currY);
					if (next != null) g2d.drawLine(currX, currY, nextX, nextY);
				}
				for (int i=0; i<m_CtrlPnts.size(); i++) {
					PointProjection ctrlPnt = m_CtrlPnts.get(i);
					if (ctrlPnt.isVisible()) {
						g2d.setColor(Color.BLACK);
						g2d.setStroke(new BasicStroke(2.0f));
						// The circle is 8 pixels wide, drawn from 3 pixels above and left of the
						// rounded point, so its centre is 1 pixel right of and below the point.
						g2d.drawOval((int)((ctrlPnt.m_X + m_Translation.x) * scale + 0.5-3.0), 
								(int)((ctrlPnt.m_Y + m_Translation.y) * scale + 0.5-3.0), 8, 8);
						if (m_Attached) {
							if (m_Movement == 0) {
								if (m_TranslationEnabled) 
									g2d.setColor(Color.RED);
								else 
									g2d.setColor(Color.WHITE);
							}
							else	{
								if (ctrlPnt == m_AttachedPnt) 
									g2d.setColor(Color.RED);
								else g2d.setColor(Color.WHITE);
							}
						}
						else 
							g2d.setColor(Color.WHITE);
						g2d.fillOval((int)((ctrlPnt.m_X + m_Translation.x) * scale + 0.5-3.0), 
								(int)((ctrlPnt.m_Y + m_Translation.y) * scale + 0.5-3.0), 8, 8);
					}
				}
			}
			g2d.dispose();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void		getMinDistValues(float panThickness) {
		
		// The extremes are reset before each scan. Points with z > 0 count as front and all
		// others, z = 0 included, count as back.
		m_minDistFront 	= Float.MAX_VALUE;
		m_minDistBack	= Float.MAX_VALUE;
		m_maxDistFront 	= Float.MIN_VALUE;
		m_maxDistBack	= Float.MIN_VALUE;
		
		for (Point3f p : m_Points3f) {
			if (p == null)
				continue;
			
			if (p.z > 0) {
				if ( Math.abs(p.z) < m_minDistFront ) 
					m_minDistFront = Math.abs(p.z);
				if ( Math.abs(p.z) > m_maxDistFront ) 
					m_maxDistFront = Math.abs(p.z);
			} else {
				if ( Math.abs(p.z) < m_minDistBack ) 
					m_minDistBack = Math.abs(p.z);
				if ( Math.abs(p.z) > m_maxDistBack ) 
					m_maxDistBack = Math.abs(p.z);
			}
		}
		
		// Values are clamped to the range [1, panThickness]. The sentinel checks that follow catch
		// a side that had no points and give it that default range.
		m_maxDistFront 	= Math.min(m_maxDistFront, panThickness);
		m_maxDistBack 	= Math.min(m_maxDistBack, panThickness);
		m_minDistFront 	= Math.max(m_minDistFront, 1);
		m_minDistBack 	= Math.max(m_minDistBack, 1);
		
		if (m_maxDistFront == Float.MIN_VALUE)
			m_maxDistFront = panThickness;
		if (m_maxDistBack == Float.MIN_VALUE)
			m_maxDistBack = panThickness;
		if (m_minDistFront == Float.MAX_VALUE)
			m_minDistFront = 1;
		if (m_minDistBack == Float.MAX_VALUE)
			m_minDistBack = 1;
	}
	
	public double LPX[] = null;
	public double LPY[] = null;
	
	private class ShinyCache {
		boolean drag;
		boolean print;
		boolean color;
		double	scale;
		BufferedImage image = null;
	}
	ShinyCache m_ShinyCache = null;
	boolean isShinyCacheGood(BufferedImage image, boolean drag, boolean print, boolean color, double scale) {
		boolean bGood = (m_ShinyCache != null) && 
				(m_ShinyCache.image != null) &&
				(m_ShinyCache.drag == drag) &&
				(m_ShinyCache.print == print) &&
				(m_ShinyCache.color == color) &&
				(m_ShinyCache.scale == scale) &&
				(m_ShinyCache.image.getWidth() == image.getWidth()) &&
				(m_ShinyCache.image.getHeight() == image.getHeight());
		return bGood;
	}
	public void drawOnImageShinyCached(BufferedImage image, boolean drag, boolean print, boolean color, double scale) {
		if(image == null)
			return;
		// Reuse is keyed only on the draw flags, the scale and the image size. Every setter and
		// every move sets m_ShinyCache to null, which forces a redraw.
		if(isShinyCacheGood(image, drag, print, color, scale)) {
			Graphics2D g2d = image.createGraphics();
			g2d.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC));
			g2d.drawImage(m_ShinyCache.image, 0, 0, null);
			g2d.dispose();
		} else {
			m_ShinyCache = new ShinyCache();
			m_ShinyCache.print = print;
			m_ShinyCache.color = color;
			m_ShinyCache.scale = scale;
			drawOnImageShiny(image, drag, print, color, scale);
			// The snapshot is taken after drawing, so it holds the background of the target image
			// together with the spline. A cache hit overwrites the whole image with that snapshot.
			m_ShinyCache.image = ImageTools.deepCopy(image);
		}
	}
	public void drawOnImageShiny(BufferedImage image, boolean drag, boolean print, boolean color, double scale) {
		try {			
			final int STEP = 10;
			Graphics2D g2d = image.createGraphics();
			
			// Without 3D points only the control points are drawn and the shaded body is skipped.
			if( (m_Points3f == null) || ( m_Points3f.isEmpty()) ) {
				drawControlPoints(g2d, drag, print, color, scale);
				g2d.dispose();
				return;
			}
			
			// SRC composite: the control points drawn later replace pixels instead of blending
			// with them.
			g2d.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC));
			
			// The spline is written straight into this pixel array, not through g2d.
			int[] impImgBlob = ImageTools.getArray24(image);
			int imgWidth = image.getWidth();
			int imgHeight = image.getHeight();
			
			Stroke str = m_Stroke;
			float oldw = 1.0f;
			if (str instanceof BasicStroke) 
				oldw = ((BasicStroke)str).getLineWidth();
			float strokeSize = (float) (oldw * scale);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			if (!color) 
				g2d.setColor(Color.WHITE);
			else {
				g2d.setColor(m_Color);
			}
			
			float lastX = 0, lastY = 0;
			float thisX = 0, thisY = 0;
			
			int pixelVal = m_Color.getRGB();
			
			Point3f ppnt 				= m_Points3f.getFirst();
			int strokeType 				= -1;
			float alphaBlend 			= 1;
			float alphaBlendLast		= 1;
			float alphaLight			= 1;
			double next 				= 0;
			int pixCount 				= 0;
			
			for(int i = 0; i < m_Points3f.size(); i++) {
				Point3f pnt = m_Points3f.get(i);
				// A null entry ends a sub-path. The next point starts a new run and clears
				// LPX/LPY, so no bridge is drawn across the break.
				if(pnt == null) {
					pixCount = 0;
				} else {
					thisX = (float)((pnt.x + m_Translation.x) * scale);
					thisY = (float)((pnt.y + m_Translation.y) * scale);
					if(pixCount == 0) {
						lastX = thisX;
						lastY = thisY;
						next = STEP;
						pixCount++;
						LPX = null; LPY = null;
					} else {
						double dx = thisX - lastX;
						double dy = thisY - lastY;
						double dist = Math.sqrt(dx*dx + dy*dy);
						
						float maxDist = Math.max(m_maxDistFront, m_maxDistBack);
						float minDist = Math.min(m_minDistFront, m_minDistBack);
						
						// Fading by depth: points with |z| at minDist get 0.9 and points at
						// maxDist get 0, clamped below to 0.2. With min 1 and max 11, |z| = 6
						// gives 0.45. This relies on getMinDistValues having been called first,
						// since maxDist must differ from minDist.
						alphaBlend = 0.9f*(1.f - (Math.abs(pnt.z) - minDist)/(maxDist - minDist));
						alphaLight = 1.f;
						
						if(alphaBlend < 0.2)
							alphaBlend = 0.2f;
						if(alphaBlend > 1)
							alphaBlend = 1;
						
						alphaBlendLast = alphaBlend;

						// When the segment crosses the next STEP mark, it is split at every
						// 10-pixel mark along its length. The remainder is then drawn up to
						// thisX/thisY.
						if(dist >= next) {
							double r = 1 / dist;
							double ux = dx / dist;
							double uy = dy / dist;
							float xp = lastX, yp = lastY;
							float step = STEP;
							int nSteps = (int) Math.floor( (dist - next) / step);
							
							float alphaStep = (alphaBlend - alphaBlendLast)/(nSteps + 1);
							float alphaBlendK = alphaBlendLast;
							
							for(int currentStep = 0; (nSteps > 0) && (dist >= next); currentStep++) {	
								float x = (float) (lastX + next * ux);
								float y = (float) (lastY + next * uy);
								double dx2 = x - xp;
								double dy2 = y - yp;
								double dist2 = Math.sqrt(dx2*dx2 + dy2*dy2);
								next += step;
								
								drawLineShiny(xp, yp, x, y, pixelVal, impImgBlob, imgWidth, imgHeight, alphaBlend, alphaLight, strokeSize, 0);
								
								xp = x;
								yp = y;
								
								alphaBlendK += alphaStep;
							}
							drawLineShiny(xp, yp, thisX, thisY, pixelVal, impImgBlob, imgWidth, imgHeight, alphaBlend, alphaLight, strokeSize, 0);
							
						} else {	
							drawLineShiny(lastX, lastY, thisX, thisY, pixelVal , impImgBlob, imgWidth, imgHeight, alphaBlend, alphaLight, strokeSize, 0);
						}
						
						lastX = thisX;
						lastY = thisY;
						ppnt = pnt;
						// Carries the leftover distance to the next mark into the following
						// segment. The marks therefore stay 10 pixels apart along the whole
						// polyline, not per segment.
						next -= dist;
						next += STEP;
						
						alphaBlendLast = alphaBlend;
						pixCount++;
					}
				}
			}
			
			drawControlPoints(g2d, drag, print, color, scale);
			g2d.dispose();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	public static Color blend(Color color1, Color color2, double ratio, double alpha) {
	    float r = (float) ratio;
	    float ir = (float) 1.0 - r;
	    float rgb1[] = new float[3];
	    float rgb2[] = new float[3];
	    color1.getColorComponents(rgb1);
	    color2.getColorComponents(rgb2);
	    Color color = new Color(rgb1[0] * r + rgb2[0] * ir,rgb1[1] * r + rgb2[1] * ir,rgb1[2] * r
	                              + rgb2[2] * ir, (float)alpha);
	    return color;
	}
	
	public static Color darker(Color color, double fraction, double alpha) {
        int red = (int)Math.round(color.getRed() * (1.0 - fraction));
        int green = (int)Math.round(color.getGreen() * (1.0 - fraction));
        int blue = (int)Math.round(color.getBlue() * (1.0 - fraction));

        if (red < 0) {
            red = 0;
        } else if (red > 255) {
            red = 255;
        }
        if (green < 0) {
            green = 0;
        } else if (green > 255) {
            green = 255;
        }
        if (blue < 0) {
            blue = 0;
        } else if (blue > 255) {
            blue = 255;
        }
        if(alpha < 0)
        	alpha = 0;
        else if(alpha > 1)
        	alpha = 1;
        
        return new Color( ((float)red)/255.f, ((float)green)/255.f, ((float)blue)/255.f, (float)alpha);
    }
	
	public GeneralPath	makeGeneralPath(ArrayList<Point2f> points, double scale) {
		
		GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		boolean move = true;
		for(int i = 0; i < points.size(); i++) {
			
			Point2f pnt = points.get(i);
			if(pnt == null) 
				move = true;
			else {
				float x = (float)((pnt.x + m_Translation.x) * scale);
				float y = (float)((pnt.y + m_Translation.y) * scale);
				if(move) 
					gp.moveTo(x, y);
				else
					gp.lineTo(x, y);
				move = false;
			}
		}
		return gp;
	}
	
	
	public void		drawLineShiny(float x0, float y0, float x1, float y1, int pixelVal,  int[] imgBlob, int imgWidth, int imgHeight, float alphaBlend, float alphaLight, float strokeSize, int strokeType) {
		// Seven bands are drawn from the widest to the narrowest. Each narrower band is mixed
		// further toward white and painted over the last one, which gives a lighter core inside
		// the coloured edge.
		float[] alphas 		= { 0.90f, 0.95f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f };
		float[] strokes 	= { 1.0f,  0.95f, 0.9f,  0.85f, 0.3f,  0.2f,  0.1f 	};
		float[] alphasLight 	= { 1,	   1f,    1f,    1f, 	 0.9f,  0.8f,  0.65f  };
		int i = 0;
		// Capacity for all offset lines over the seven bands. A very wide stroke (scaled width
		// about 140 or more) would overrun 1000 entries and throw, which the callers catch.
		double[] LLPX = new double[1000];
		double[] LLPY = new double[1000];
		for(int alphaI = 0; alphaI < alphas.length; alphaI ++) {
			double alphaK = (double) alphas[alphaI] * alphaBlend;
			if(alphaK < 0.001)
				alphaK = 0.001;
			if(alphaK > 1)
				alphaK = 1;
			
			double alphaLightK = alphasLight[alphaI] * alphaLight;
			if(alphaLightK < 0.1)
				alphaLightK = 0.1;
			if(alphaLightK > 1)
				alphaLightK = 1;
			
			// alphaLightK is the share of the spline colour and the rest is white; alphaK becomes
			// the alpha byte of the packed pixel.
			int pixelValBlended = blend(new Color(pixelVal), Color.WHITE, alphaLightK, alphaK).getRGB();
			float thickness = strokeSize*strokes[alphaI];
			float vx = x1 - x0;
			float vy = y1 - y0;
			
			double d = Math.sqrt(vx*vx + vy*vy);
			
			// draw parallel lines offset along the segment normal to build up the stroke width
			for(float t = -thickness/2; t < thickness/2 + 0.5; t += 0.5) {
				if(d == 0 )
					d = 1;
				// (-vy, vx)/d is the unit normal of the segment. A zero-length segment has d
				// forced to 1 so no division by zero occurs, and every offset line then collapses
				// to a point.
				double dx = t*(-vy)/d;
				double dy = t*(vx)/d;
				
				double x3 = x0 + dx;
				double y3 = y0 + dy;
				
				double x4 = x1 + dx;
				double y4 = y1 + dy;
				
				// LPX/LPY hold the segment end points of the previous drawLineShiny call, so each
				// offset line is first bridged from where the previous segment ended. This closes
				// gaps at the joints between segments.
				if( (LPX != null) && (i < LPX.length)) {
					drawLine( (int)LPX[i], (int)LPY[i], (int)x3, (int) y3, pixelValBlended, imgBlob, imgWidth, imgHeight);
				}

				drawLine( (int)x3, (int)y3, (int)x4, (int) y4, pixelValBlended, imgBlob, imgWidth, imgHeight);
				LLPX[i] = x4;
				LLPY[i] = y4;
				i++;
			}
		}
		// The arrays are one longer than the count filled, so the last entry stays (0, 0). Only
		// the first i entries come from this segment.
		LPX = new double[i + 1];
		LPY = new double[i + 1];
		System.arraycopy(LLPX, 0, LPX, 0, i);
		System.arraycopy(LLPY, 0, LPY, 0, i);
	}
			
	public static void drawLine(int x0,int y0,int x1,int y1, int pixelVal, int[] pixels, int W, int H)
	{
	    int dx,dy,sx,sy,e,e1,e2,offset;
	    dx = Math.abs(x1-x0);
	    dy = Math.abs(y1-y0);

	    sx = x0<x1 ? 1:-1;
	    sy = y0<y1 ? 1:-1;

	    e=0;
	    // The loop runs dx+dy times and each step moves one pixel in x or in y, so the end point
	    // (x1, y1) itself is never written; a zero-length line writes nothing.
	    for(int i=0;i<dx+dy;i++) // Maximum number of steps equals to dx+dy 
	    {
	        // Row-major index into the flat pixel array: for W = 100, point (3, 2) maps to 203. An
	        // x outside 0..W-1 wraps onto the neighbouring row instead of being clipped.
	        offset = y0 * W + x0;
	        if( (offset > 0) && (offset < pixels.length)) {
	        	// Indices at or below zero are skipped, so the pixel at offset 0 is never written;
	        	// any offset past the buffer end is dropped instead of throwing.
	        	pixels[offset] = pixelVal;
	        }
	        e1 = e + dy;
	        e2 = e - dx;
	        // The step goes to the axis whose updated error stays closer to zero, giving a
	        // 4-connected path with no diagonal steps.
	        if(Math.abs(e1) < Math.abs(e2)) 
	        {
	           x0+=sx; 
	           e=e1;
	        }
	        else
	        { 
	           y0+=sy; 
	           e=e2;
	        }
	    }   
	}
	
	public void drawControlPoints(Graphics2D g2d, boolean drag, boolean print, boolean color, double scale) {

		if ((m_Activated) && (!print) && (g2d != null) && (m_CtrlPnts != null)) {
			if (drag && (m_Movement == POINT_TRANSLATE)) {
				PointProjection prev = null, curr = null, next = null;
				g2d.setColor(Color.DARK_GRAY);
				g2d.setStroke(new BasicStroke(1.0f));
				int prevX=0,prevY=0,currX=0,currY=0,nextX=0,nextY=0;
				curr = m_CtrlPnts.get(m_AttachedIndex);
				currX = (int)((curr.m_X) * scale + 0.5);
				currY = (int)((curr.m_Y) * scale + 0.5);
				if (m_AttachedIndex > 0) {
					prev = m_CtrlPnts.get(m_AttachedIndex - 1);
					prevX = (int)((prev.m_X) * scale + 0.5);
					prevY = (int)((prev.m_Y) * scale + 0.5);
				}
				if (m_AttachedIndex < (m_CtrlPnts.size() - 1)) {
					next = m_CtrlPnts.get(m_AttachedIndex + 1);
					nextX = (int)((next.m_X) * scale + 0.5);
					nextY = (int)((next.m_Y) * scale + 0.5);
				}
				if (prev != null) g2d.drawLine(prevX, prevY, currX, currY);
				if (next != null) g2d.drawLine(currX, currY, nextX, nextY);
			}
			for (int i=0; i<m_CtrlPnts.size(); i++) {
				PointProjection ctrlPnt = m_CtrlPnts.get(i);
				if (ctrlPnt.isVisible()) {
					g2d.setColor(Color.BLACK);
					g2d.setStroke(new BasicStroke(2.0f));
					g2d.drawOval((int)((ctrlPnt.m_X + m_Translation.x) * scale + 0.5-3.0), 
							(int)((ctrlPnt.m_Y + m_Translation.y) * scale + 0.5-3.0), 8, 8);
					if (m_Attached) {
						if (m_Movement == 0) {
							if (m_TranslationEnabled) 
								g2d.setColor(Color.RED);
							else 
								g2d.setColor(Color.WHITE);
						}
						else	{
							if (ctrlPnt == m_AttachedPnt) 
								g2d.setColor(Color.RED);
							else g2d.setColor(Color.WHITE);
						}
					}
					else 
						g2d.setColor(Color.WHITE);
					g2d.fillOval((int)((ctrlPnt.m_X + m_Translation.x) * scale + 0.5-3.0), 
							(int)((ctrlPnt.m_Y + m_Translation.y) * scale + 0.5-3.0), 8, 8);
				}
			}
		}
		
	}

	/**
	 * When True, the type of the measurement object should be shown along with the measurement value.
	 * 
	 */
	@Override
	public boolean viewType() {
		return false;
	}
	
	/**
	 * Returns the type of the spline ROI.
	 * 
	 * @see torrotor.panoramic.Model2D#getType()
	 */
	@Override
	public int getType() {
		return 2;
	}

	@Override
	public String getValue() {
		return null;
	}

	@Override
	public int getAnnotationNumber() {
		return -1;
	}

	/**
	 * Return whether this spline can be scaled.
	 * It is currently not possible to scale a spline.
	 * 
	 * @see torrotor.panoramic.Model2D#canScale()
	 */
	@Override
	public boolean canScale() {
		return false;
	}

	/**
	 * Returns whether this spline is a ROI3D.
	 * 
	 * @see torrotor.panoramic.Model2D#isROI3D()
	 */
	@Override
	public boolean isROI3D() {
		return false;
	}
}
