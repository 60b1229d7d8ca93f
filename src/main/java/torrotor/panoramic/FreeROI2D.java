package torrotor.panoramic;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import sellemex.spline.SplineFactory;
import sellemex.tools.PointProjection;

/**
 * The class FreeROI2D is responsible to display interactive arbitrary shaped ROIs.
 */
public class FreeROI2D extends Length2D {
	
	
	public static final int POINT_TRANSLATE = 1; // specifies the attached control point was translated
	// global flag to activate the roi, if set to off, the roi is only displayed
	private boolean m_Activated = true;
	// flag if the roi is active
	private boolean m_Attached = false;
	// flag if ctrl points are set
	private boolean m_CtrlPntsSet = true;
	// flag is first initialization
	private boolean m_First = true;
	// (internal) flag if roi is moved
	private boolean m_Moved = false;
	// index of the attached control point
	private int m_AttachedIndex;
	// key identifying this roi
	private Integer m_Key;
	Graphics2D m_G2d;
	BufferedImage outputImage;
	// flag the specifies the kind of user movement
	private int m_Movement;
	// stroke this roi is painted with
	public Stroke m_Stroke;
	// the color this roi is painted with
	public Color m_Color;
	// vector containing the points this roi consists of, not to be confused
	// with the control points..
	Vector<Point3d> m_Points;
	// bounding box
	private int m_MinX, m_MaxX, m_MinY, m_MaxY, m_MinZ, m_MaxZ;
	// the previous point
	private Point m_PrevPnt = new Point();
	// transform used for mouse dragging
	private Point2f m_Translation = new Point2f();
	private AffineTransform m_ScaleTrans = new AffineTransform();
	protected AffineTransform m_TranslateTrans = new AffineTransform();
	// flag if the movement of the roi/control points is limited to the image/volume size
	private boolean m_LimitCheck = false;
	// minimum frame distance of this object to a frame to get displayed
	private int m_MinDistance = 0;
	// the generalpath used to paint the roi
	protected GeneralPath m_GeneralPath;

	public  FreeROI2D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey, Integer key) {	
		super(stroke, color, limitCheck, pixelSize, moduleKey);
		m_Stroke = stroke;
		m_Color = color;
		m_LimitCheck = limitCheck;
		m_Points = new Vector<Point3d>();
		m_Key = key;
	}
	
	public Integer getKey() {
		return m_Key;
	}

	/**
	 * Only the x and y sizes are kept. The minY argument is ignored.
	 */
	public void setDataDimensions(int xSize, int ySize, int minY) {
		m_XSize = xSize;
		m_YSize = ySize;
	}	
	
	public void setColor(Color newColor) {
		m_Color = newColor;
	}

	public Color getColor() {
		return m_Color;
	}


	public boolean finish() {
		// Closing repeats the first control point as the last one, so the first and last points
		// coincide. move() and drawOnImage() depend on that pairing. If no control point exists,
		// nothing is added and m_Done stays unchanged, but true is still returned.
		if (m_CtrlPoints.size() > 0) { // auto close shape
			PointProjection pp = m_CtrlPoints.get(0);
			addPoint(pp.m_X, pp.m_Y, pp.m_Z);
			m_Done = true;
		}
		return true;
	}
	
	public void addPoint(double x, double y, double z) {
		// Points outside the limits are dropped silently and do not change the path.
		if (pointInLimits(x, y) == false)
			return;
		PointProjection pp = new PointProjection(0, 10, PointProjection.RECTANGLE,10);
		pp.set(x,y,z);
		pp.setVisible(true);
	 	 m_CtrlPoints.add(pp);
		updateGeneralPath();
	}
	
	// updates the bounding rectangle
	protected void updateLimits(int x, int y, int z) {
		if (m_First) {
			m_MaxX = x;
			m_MinX = x;
			m_MaxY = y;
			m_MinY = y;
			m_MaxZ = z;
			m_MinZ = z;
			m_First = false;
		}
		if (x < m_MinX)
			m_MinX = x;
		else if (x > m_MaxX)
			m_MaxX = x;
		if (y < m_MinY)
			m_MinY = y;
		else if (y > m_MaxY)
			m_MaxY = y;
		if (z < m_MinZ)
			m_MinZ = z;
		else if (z > m_MaxZ)
			m_MaxZ = z;
	}
	
	// returns the minimum x coordinate(image or volume space)
	public int getMinX() {
		return m_MinX;
	}

	// returns the miminum y coordinate(image or volume space)
	public int getMinY() {
		return m_MinY;
	}

	// returns the miminum z coordinate(image or volume space)
	public int getMinZ() {
		return m_MinZ;
	}
	
	// returns the maximum x coordinate(image or volume space)
	public int getMaxX() {
		return m_MaxX;
	}

	// returns the maximum y coordinate(image or volume space)
	public int getMaxY() {
		return m_MaxY;
	}

	// returns the maximum z coordinate(image or volume space)
	public int getMaxZ() {
		return m_MaxZ;
	}
	
	private void updateGeneralPath() {

		if (m_CtrlPoints.size() > 1) {
	        double splinePnts[];
	        // Every 3 doubles in the spline result are one x, y, z sample, in the same layout as
	        // ctrlPntsToArray(). The points are rebuilt only when there are at least two control
	        // points; with one or none, m_Points keeps its old content.
	        splinePnts = SplineFactory.createCatmullRom(
        		ctrlPntsToArray(),
        		30
	        );
		    m_Points = new Vector<Point3d>();
		    int cnt = 0;
	        for (int i = 0; i < splinePnts.length; i += 3) {
	        	double px = splinePnts[i];
	        	double py = splinePnts[i + 1];
	        	double pz = splinePnts[i + 2];
	        	Point3d pnt = new Point3d(px,py,pz);
		        m_Points.add(pnt);
		        // Bounds are rounded to the nearest int, so 12.4 gives 12 and 12.5 gives 13. They
		        // only ever grow, because m_First is cleared after the first point and is never
		        // set again.
		        updateLimits((int)(px + 0.5),(int)(py + 0.5),(int)(pz + 0.5));
	        }
		}			
        // Even-odd winding means a self-crossing outline leaves its overlapping areas unfilled,
        // and contains() treats them as outside.
        m_GeneralPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        boolean move = true;
		for (int i = 0; i < m_Points.size(); i++) {
			 Point3d pnt = m_Points.get(i);
			 // A null entry breaks the outline, so the next point starts a new subpath with moveTo
			 // and no line joins the two runs.
			 if (pnt == null) {
				 move = true;
			 } else {
				 float x = (float)pnt.x; 
				 float y = (float)pnt.y; 
					if (move) {
						m_GeneralPath.moveTo(x,y);
					} else {
						m_GeneralPath.lineTo(x,y);
					}
					move = false;
			 }
		} 
	} 
	
	
	public Vector<Point3d> getPoints() {
		return m_Points;
	}
	
	/**
	 * converts the control points located in the vector<Point> to an array of doubles
	 *
	 * @return double[]: the control points
	 */
	public double[] ctrlPntsToArray() {
		double [] ctrlPnts = new double[3*m_CtrlPoints.size()];
        for (int i = 0; i < m_CtrlPoints.size(); i++) {
        	PointProjection point = m_CtrlPoints.get(i);
        	ctrlPnts[i*3] = point.m_X; 
        	ctrlPnts[i*3 + 1] = point.m_Y;
        	ctrlPnts[i*3 + 2] = point.m_Z;
        }
        return ctrlPnts;
	}

	/**
	 * sets activation-status of this roi
	 *
	 * @param mode boolean
	 */
	public void setActivated(boolean mode) {
		m_Activated = mode;
	}	

	public void setAttached(boolean mode) {
		m_Attached = mode;
	}	

	public boolean isAttached() {
		return m_Attached;
	}	
	
	public boolean ctrlPntsSet() {
		return m_CtrlPntsSet;
	}

	/**
	 * sets the control points
	 *
	 * @param ctrlPnts
	 * @return void
	 */
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts) {
		m_CtrlPoints = ctrlPnts;
		m_CtrlPntsSet = true;
	}

	/**
	 * checks if the roi is moved
	 *
	 * @return boolean
	 */
	public boolean moved() {
		return m_Moved;
	}

	public int getMovement() {
		return m_Movement;
	}

	public Point2f getTranslation() {
		return m_Translation;
	}


	/**
	 * looks if the point hits one of the control-points or lies inside the roi
	 * and sets the movement type accordingly
	 *
	 * @param pnt Point: point to check
	 * @return return: true if the roi was hit
	 */
	public boolean contains(Point pnt, double scale, int minY) {
		boolean pntHit = false;
		if (m_CtrlPntsSet) {
	        for (int i = 0; i < m_CtrlPoints.size(); i++) {
		        PointProjection ctrlPnt = m_CtrlPoints.get(i);
		        if (ctrlPnt.isVisible() && ctrlPnt.contains(pnt, scale, minY)) {
		        		m_AttachedIndex = i;
		        		pntHit = true;
		            m_Movement = POINT_TRANSLATE;
            }
         } 
		}
		// Screen coordinates are mapped to image space by dividing by scale and adding minY. For
		// example, with scale 2 and minY 10, (40, 30) becomes (20, 25). Control points are
		// hit-tested before this conversion, and the outline after it.
		pnt = new Point((int)(pnt.x/scale), (int)(pnt.y/scale) + minY);
		// A control point hit takes priority over the body. If several control points are hit, the
		// last one in the list wins.
		if (pntHit == false) {
			int x = pnt.x;
			int y = pnt.y;
			// The bounding box is a cheap test before the path test. The box is moved by move()
			// during a drag, but the path is only rebuilt in updateMovement().
			if (x >= m_MinX && x <= m_MaxX && y >= m_MinY && y <= m_MaxY) {
				if (m_GeneralPath.contains(pnt)) {
					pntHit = true;
					m_Movement = 0;
				}
			}
		}
		if (pntHit == true) {
			// When there is a hit, the converted image-space point becomes the drag origin for
			// move().
			m_PrevPnt = pnt;
			m_Attached = true;
		}
		return pntHit;
	}

	public int getMinFrameDistance() {
		return m_MinDistance;
	}

	/**
	 * moves the roi or the attached control point to the current point
	 *
	 * @param currPnt Point: the current point
	 * @param wdir int:  width direction
	 * @param hdir int:  height direction
	 * @return void
	 */
	public void move(Point currPnt, int wdir, int hdir) {
		if (m_Movement == 0) {
			if (currPnt.equals(m_PrevPnt) == false) {
				double diffX = currPnt.getX() - m_PrevPnt.getX();
				double diffY = currPnt.getY() - m_PrevPnt.getY();
				// During a body drag, only the accumulated translation and the bounds change. The
				// control points keep their old coordinates until updateMovement() applies
				// m_Translation to them.
				if (m_LimitCheck == false || movementInLimits(diffX,diffY,false)) {
					m_Translation.x += diffX;
					m_Translation.y += diffY;
					// The double offsets are added to int fields, so any fractional part of each
					// step is dropped.
					m_MinX += diffX;
					m_MaxX += diffX;
					m_MinY += diffY;
					m_MaxY += diffY;
					m_Moved = true;
					}
			}
		} else if (m_Movement == POINT_TRANSLATE) {
			if (currPnt.equals(m_PrevPnt) == false 
				&& (m_LimitCheck  == false || movementInLimits(currPnt.getX(),currPnt.getY(),true))) {
				double diffX = currPnt.getX() - m_PrevPnt.getX();
				double diffY = currPnt.getY() - m_PrevPnt.getY();
				
				PointProjection current = m_CtrlPoints.get(m_AttachedIndex);
				current.m_X += diffX; 
				current.m_Y += diffY;
				// first and last control point coincide on the closed shape
				if (m_AttachedIndex == 0) {
					PointProjection last = m_CtrlPoints.lastElement();
					last.m_X += diffX;
					last.m_Y += diffY;
				}
				else if (m_AttachedIndex == m_CtrlPoints.size() - 1) {
					PointProjection first = m_CtrlPoints.firstElement();
					first.m_X += diffX;
					first.m_Y += diffY;
				}					
				m_Moved = true;
			}
		}
		// The origin moves to the current point even when a limit check rejects the step, so the
		// rejected offset is lost and not applied later.
		m_PrevPnt = currPnt;
	}

	/**
	 * update movement (applies translation to ctrl pnts) 
	 *
	 * @return void
	 */
	public void updateMovement() {
		// A body drag is committed here: the translation is folded into the control points, and
		// the path is rebuilt in the new place.
		if (m_Movement == 0) {
	        for (int i = 0; i < m_CtrlPoints.size(); i++) {
		        PointProjection pp = m_CtrlPoints.get(i);
		        double x = pp.m_X + m_Translation.x;
		        double y = pp.m_Y + m_Translation.y;
		        pp.set(x, y);
	        }
	        updateGeneralPath();
		}
		if (m_Moved) {
			updateGeneralPath();
		}
		// The translation and the flags are reset after every commit, so the next drag starts from
		// zero and defaults to a body move.
		m_Translation.set(0.0f,0.0f);
		m_Moved = false;
		m_Movement = 0;
	}
	
	/**
	 * draws this object with the passed graphics context
	 * for highlighting look at the state of the roi
	 *
	 * @param g2d Graphics2D: the graphics onto which this roi is drawn
	 * @param drag boolean: true when the user is currently dragging the roi
	 * @return void
	 */
	public void drawOnImage(Graphics2D g2d,boolean drag, boolean print, boolean color, double scale) {
		// Any exception while drawing is printed and swallowed. In that case the old stroke and
		// colour are not restored.
		try {
		// Handles to old settings
		Stroke oldStroke = g2d.getStroke();
		Color  oldColor  = g2d.getColor();
		// set affine transform
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);
		m_TranslateTrans.setToIdentity();
		m_TranslateTrans.translate(m_Translation.x,m_Translation.y);
		// store g2d for later dragging...
		m_G2d = g2d;
		// Enables antialiasing
		m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		m_G2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Sets the color of this roi
		if (print && color == false) {
			m_G2d.setColor(Color.WHITE);
		} else {
			m_G2d.setColor(m_Color);
		}
		float oldw = 1.0f;
		if (m_Stroke instanceof BasicStroke)
			 oldw = ((BasicStroke)m_Stroke).getLineWidth();
		// The line width is scaled with the image. A stroke that is not a BasicStroke counts as
		// width 1.
		m_G2d.setStroke(new BasicStroke((float)(oldw * scale),BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
		// draw the shape
		if (m_GeneralPath != null) {
			// The translation is applied before the scale, so it is given in image units and is
			// scaled with the shape.
			Shape shape = m_TranslateTrans.createTransformedShape(m_GeneralPath);
			shape = m_ScaleTrans.createTransformedShape(shape);
			// While a single control point is dragged, the 10% alpha fill is skipped and only the
			// outline is drawn.
			if (m_Movement != POINT_TRANSLATE) {
				// fill it...
		    	Composite oldcomposite = g2d.getComposite();
		    	float alpha = 0.1f;
		    	int type = AlphaComposite.SRC_OVER;
		    	AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
		    	g2d.setComposite(composite);
		    	g2d.fill(shape);
		    	g2d.setComposite(oldcomposite);
			}
			// outline it...
			g2d.setStroke(new BasicStroke(1));
			g2d.draw(shape);
		}
        // Draw control points
		if (m_Activated && !print) {
			if (m_Movement == POINT_TRANSLATE) {
				PointProjection prev = null;
				PointProjection curr = null;
				PointProjection next = null;
				m_G2d.setColor(Color.DARK_GRAY);
				m_G2d.setStroke(new BasicStroke(1));
				int prevX=0, prevY=0, currX=0, currY=0, nextX=0, nextY=0; 
				curr = m_CtrlPoints.get(m_AttachedIndex);
				// Neighbour lines use the raw control points without m_Translation, which is 0
				// during a point drag anyway.
				currX = (int)(curr.m_X*scale + 0.5);
				currY = (int)(curr.m_Y*scale + 0.5);
				// On a closed shape, index 0 also matches the last point, so its previous
				// neighbour is size-2, the point before the repeated end. The later
				// m_AttachedIndex > 0 test does not override this, because it is false for index
				// 0.
				if (m_AttachedIndex == 0) {
					prev = m_CtrlPoints.get(m_CtrlPoints.size()-2);
					prevX = (int)(prev.m_X*scale + 0.5);	
					prevY = (int)(prev.m_Y*scale + 0.5);
				} else if (m_AttachedIndex == m_CtrlPoints.size()-1) {
					// For the last index the next neighbour is taken as index 1, since index 0 is
					// the same point as the last. This needs at least 2 control points.
					next = m_CtrlPoints.get(1);
					nextX = (int)(next.m_X*scale + 0.5);	
					nextY = (int)(next.m_Y*scale + 0.5);
				} 
				if (m_AttachedIndex > 0) {
					prev = m_CtrlPoints.get(m_AttachedIndex-1);
					prevX = (int)(prev.m_X*scale + 0.5);	
					prevY = (int)(prev.m_Y*scale + 0.5);
				} 
				if (m_AttachedIndex < m_CtrlPoints.size()-1) {
					next = m_CtrlPoints.get(m_AttachedIndex+1);
					nextX = (int)(next.m_X*scale + 0.5);	
					nextY = (int)(next.m_Y*scale + 0.5);
				}
				if (m_Attached && prev != null) {
					m_G2d.drawLine(prevX,prevY,currX,currY);
				}
				if (m_Attached && next != null) {
					m_G2d.drawLine(currX,currY,nextX,nextY);
				}
			}
	        for (int i = 0; i < m_CtrlPoints.size(); i++) {
		        PointProjection ctrlPnt = m_CtrlPoints.get(i);
		        if (ctrlPnt.isVisible()) {
					m_G2d.setColor(Color.BLACK);
					m_G2d.setStroke(new BasicStroke(2));
					// The 8-pixel marker is drawn at an offset of 3 from the centre, so it sits
					// about one pixel off the exact point.
					m_G2d.drawOval((int)((ctrlPnt.m_X + m_Translation.x)*scale + 0.5 - 3),(int)((ctrlPnt.m_Y + m_Translation.y)*scale + 0.5 - 3),8,8);
					if (m_Attached) {// red or white...
	    					if (m_Movement == 0) {
	    						m_G2d.setColor(Color.RED);
	    					} else if (i == m_AttachedIndex) {
	    						m_G2d.setColor(Color.RED);
	    					} else {
	    						m_G2d.setColor(Color.WHITE);
	    					}
						} else {
	    						m_G2d.setColor(Color.WHITE);
					}
					m_G2d.fillOval((int)((ctrlPnt.m_X + m_Translation.x)*scale + 0.5 - 3),(int)((ctrlPnt.m_Y + m_Translation.y)*scale + 0.5 - 3),8,8);
		        }
	        }
		}

    	// Resets old stroke and restoring painting color
        g2d.setStroke(oldStroke);
        g2d.setColor(oldColor);
	    } catch (Exception e) {
	    		e.printStackTrace();
	    }
    }


	public int getType() {
		return 2;
	}
	
	public boolean viewType() {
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

	public boolean activated() {
		return m_Activated;
	}

	public boolean canScale() {
		return false;
	}
}
