/*
 * Draws a polar chart of mean HU values in a Swing panel. setHUValues supplies one value per
 * angular sector, and paint turns each value into a sector radius against labelled reference
 * rings, optionally over coloured bands from setPseudoParameters. Layout lives in an abstract
 * model square that setScale maps to pixels through m_ScaleFactor and the m_Xoffset/m_Yoffset
 * corner. The wheel listener changes m_ZoomFactor and re-runs setScale around the point under the
 * cursor. setupPanel positions the slice frame from the CubeOrientation, and errorState replaces
 * the chart with a message until setHUValues is called again.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JPanel;
import javax.vecmath.Point2d;

import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import sellemex.tools.PointProjection;

public class HUAxialGraphPanel extends JPanel {

	private Vec3 m_UnitHeight;
	private Vec3 m_UnitWidth;
	private Vec3 m_Corner;
	private Vec3 m_UnitDepth;
	/**
	 * Model-square extent in abstract units; every drawing coordinate is computed in this space,
	 * then multiplied by m_ScaleFactor and shifted by the offsets.
	 */
	protected  int m_Width;
	protected  int m_Height;
	private int m_Depth;
	protected int BORDER = 1;
	private Object m_Dir;
	protected VoxelCube m_Cube;
	protected CubeOrientation m_SliceOrientation;
	protected int m_Slice = 0;
	protected double m_Thickness;
	protected double m_PixelSize_mm;
	/**
	 * Multiplies the fit-to-panel scale; the wheel listener only accepts values strictly between
	 * 0.4 and 2.0.
	 */
	protected double m_ZoomFactor = 1.0;

	protected Color m_Color;
	
	

	protected BufferedImage m_Image;
	protected boolean m_GenerationState = true;
	protected boolean m_GenerationNeeded = true;

	// for image generation:
	private volatile boolean regenAbortRequested;
	private double[] splineCatmullPoints;
	private LinkedList<Point> m_SplineCtrlPoints;
	
	
	// Alveolar nerve/Panoramic modelling
	protected ArrayList<ArrayList<Vec3[]>> m_Vec3Splines = new ArrayList<ArrayList<Vec3[]>>();
	protected int m_CurrentPanoramic;
	protected int m_FocusPanoramic;
	protected int m_VisiblePanoramicCnt;
	protected double m_PanoramicDistance;
	private Point2d[] m_PanContourPnts;	
	// modeller states
	protected boolean m_PanoramicDrawing = false;
	protected boolean m_PanoramicEditing = false;
	
	protected boolean m_AngleMeasuring = false;
	protected boolean m_LengthMeasuring = false;
	protected boolean m_PolyLength = false;
	protected boolean m_MeasuringOn = false;
	
	// painter flags
	private boolean m_ShowPanContour = true;
	protected boolean m_ShowPanoramic = true;
	protected boolean m_ShowAllPanoramic = true;
	protected boolean m_ShowRulers = true;
	protected boolean m_ShowNumbers = true;
	protected boolean m_ClearView = false; // hides all non-essential lines/text
	
	// for interactive scale and move
	protected int m_WheelZoomCenterX = -1;
	protected int m_WheelZoomCenterY = -1;
	/**
	 * Pixels per model unit; setScale overwrites it, so 0.75 only holds until the first scaling.
	 */
	protected double m_ScaleFactor = 0.75;
	/**
	 * Pixel position of the model square's top-left corner.
	 */
	protected int m_Xoffset = 0;
	protected int m_Yoffset = 0;
	protected MouseWheelListener m_MouseWheelListener;
	protected MouseWheelListener m_ZoomMouseWheelListener;
	protected MouseWheelListener m_LayerMouseWheelListener; 
	
	
	// panoramic final models
	protected PointProjection m_AttachedPoint;
	protected Model2D m_AttachedObject = null;
	protected Length2D m_CurrentLength = null;
	protected Angle2D m_CurrentAngle = null; // for measurement
	protected SplineModel m_PanCurveModel;
	protected Spline2D m_PanCurve2D;
	
	protected Vector<Length2D> m_Lengths = new Vector<Length2D>();
	protected Vector<Angle2D> m_Angles = new Vector<Angle2D>();
	protected boolean m_Attached = false;
	protected boolean m_Drag = false; // Mouse is pressed and
														// dragged

	protected boolean m_MouseOn = false; // Mouse enters/quits
														// viewing area
	protected BufferedImage m_PlanImage;
	protected DecimalFormat m_ValueFormat = new DecimalFormat("0.00");

	// mouse cursors
    protected final static Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));
    protected final static Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);  
    protected final static Cursor handCursor = ResImg3D.getCursor("hand.gif", new Point(16, 8));
	
    private BufferedImage m_LastImage;
    protected String m_ModuleKey;

    protected int m_HU;

    protected int m_Position;
    protected int m_Focus;
    protected int m_VisibleCnt;
    protected boolean m_Selected = false;
    
    protected int m_HighlightedPanorama = -1;

	private HUDlg m_HUDlg;

	protected Point m_LastMousePoint;

    private Vec3 m_CrossX;
	private Vec3 m_CrossY;
	private Vec3 m_CrossZ;
	private boolean m_PseudoMode = false;
	/**
	 * The default slots are null, so setPseudoParameters must run before pseudo mode is painted.
	 */
	private Point2D[] m_PseudoPnts = new Point2D.Double[6];
	private Color[] m_PseudoColors = new Color[6];

    private Implant2D m_Implant2D;

    private double m_RingRadius;

	/**
	 * Mean HU per sector, kept as passed; it must be set before any paint outside error state,
	 * because paintCursors reads its length.
	 */
	private double[] m_MeanOut;

	private boolean m_ErrorState = false;

	/**
	 * Starts with a 100 by 100 model square and a corner 50 units along z, which setupPanel later
	 * replaces with the orientation's frame; the zoom listener is installed here so the wheel
	 * works from the start.
	 */
	public HUAxialGraphPanel(VoxelCube v, CubeOrientation sliceOrient, HUDlg huDlg) {
		this.m_HUDlg = huDlg;
		m_Cube = v;
		m_SliceOrientation = sliceOrient;
		m_Dir = CubeOrientation.DIR_Z;
		m_Color = Color.BLUE;
		
		m_UnitWidth = new Vec3(1.0,0.0,0.0); 
		m_UnitHeight = new Vec3(0.0,1.0,0.0); 
		m_UnitDepth = new Vec3(0.0,0.0,1.0); 
		
		m_Corner = new Vec3(0.0,0.0,50.0);

		m_Width = 100; 
		m_Height = 100; 
		m_Depth = m_Cube.getSizeZ();
		
		setBackground(Color.BLACK);
		setZoomMode();
	}
	
	public void setPseudoMode(boolean on) {
		this.m_PseudoMode = on;
		repaint();
	}
	
	/**
	 * Maps each point's x by (x*4096-500)/3000 onto the band scale of paintHUColors, where a
	 * mapped value v gives radius 2+range*v; range equals six ring spacings, so v=i/6 lands
	 * exactly on ring i. Example: x=0.5 gives 1548/3000≈0.516, just past ring 3. The colour array
	 * is kept as given and must be at least as long as the points.
	 */
	public void setPseudoParameters(Point2D[] pseudoPnts, Color[] pseudoColors, boolean repaint) {
		this.m_PseudoPnts = new Point2D.Double[pseudoPnts.length];
		for (int i = 0;i < pseudoPnts.length;i++) {
			Point2D pnt = pseudoPnts[i];
			this.m_PseudoPnts[i] = new Point2D.Double((pnt.getX()*4096.0-500.0)/3000.0, pnt.getY());
		}
		this.m_PseudoColors = pseudoColors;
		if (repaint) repaint();
	}

    /**
     * Centres the model square on the orientation's centre: the corner moves back half the width
     * and height and a quarter of the depth, so for depth 80 it sits 20 units behind the centre
     * and m_Slice starts at 20, the centre plane.
     */
    public void setupPanel(int depth){
		m_PixelSize_mm = m_Cube.getPixelSizeMM();
		
		m_Corner = new Vec3(m_SliceOrientation.getCenter());
		m_UnitWidth = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X));
		m_UnitHeight = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y));
		m_UnitDepth = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z));
		
		m_Depth = depth;
		m_Corner = m_Corner.add(m_UnitWidth.scale(-0.5*(double)m_Width))
			.add(m_UnitHeight.scale(-0.5*(double)m_Height))
			.add(m_UnitDepth.scale(-0.25*(double)m_Depth));
		setScale();
		
		m_Slice = (int) (m_Depth*0.25);
		repaint();
    }

    /**
     * Clears error state so the next repaint shows the chart again; no repaint is triggered here.
     */
    public void setHUValues(double[] meanOut){
    	m_MeanOut = meanOut;
    	m_ErrorState = false;
    }
    
    public void errorState(){
    	m_ErrorState = true;    	
    }
        
	/**
	 * Fits the model square into the panel size times m_ZoomFactor, taking the smaller of the
	 * width and height scales so both dimensions fit, and returns whether that scale changed.
	 */
	public boolean setScale() {

		double oldscale = m_ScaleFactor;
		boolean scaleChanged = false;

		Dimension size = this.getSize();
		double wscale = (size.width*m_ZoomFactor-2*BORDER)/(double) m_Width;
		double hscale = (size.height*m_ZoomFactor-2*BORDER)/(double) m_Height;
			if (wscale >= hscale) {
				if (m_ScaleFactor != hscale) {
					m_ScaleFactor = hscale;
					scaleChanged = true;
				}
			} else {
				if (m_ScaleFactor != wscale) {
					m_ScaleFactor = wscale;
					scaleChanged = true;
				}
			}

		// After a wheel zoom, the offset moves by the anchor's displacement so the anchored model
		// point stays under the cursor. Example: anchor x 50 and a scale going from 5.0 to 5.26
		// give ox=13, shifting the square 13 pixels left.
		if (m_WheelZoomCenterX >= 0) {

			double ox = (double) m_WheelZoomCenterX * m_ScaleFactor - (double) m_WheelZoomCenterX * oldscale;
			double oy = (double) m_WheelZoomCenterY * m_ScaleFactor - (double) m_WheelZoomCenterY * oldscale;

			int spacex = size.width-2*BORDER;
			int spacey = size.height-2*BORDER;
			int sizex = (int) (m_Width * m_ScaleFactor);
			int sizey = (int) (m_Height * m_ScaleFactor);

			// A square narrower than the space is centred; otherwise its left edge is kept at or
			// left of zero and its right edge at or beyond the space, so no empty strip appears.
			if (sizex<spacex) {
				m_Xoffset = (int) (size.width-2*BORDER-m_Width*m_ScaleFactor)/2+BORDER; // offsets = image corner
			} else {
				m_Xoffset = (int) (m_Xoffset - ox);
				if (m_Xoffset<0) {
					if (sizex+m_Xoffset<spacex) {
						m_Xoffset += spacex-(sizex+m_Xoffset);
					}
				} else {
					m_Xoffset = 0;
				}
			}


			if (sizey<spacey) {
				m_Yoffset = (int) (size.height-2*BORDER-m_Height*m_ScaleFactor)/2+BORDER;
			} else {
				m_Yoffset = (int) (m_Yoffset - oy);
				if (m_Yoffset<0) {
					if (sizey+m_Yoffset<spacey) {
						m_Yoffset += spacey-(sizey+m_Yoffset);
					}
				} else {
					m_Yoffset = 0;
				}
			}

		} else {
			// Without a wheel anchor the square is centred.
			m_Xoffset = (int) (size.width-2*BORDER-m_Width*m_ScaleFactor)/2+BORDER; // offsets = image corner
			m_Yoffset = (int) (size.height-2*BORDER-m_Height*m_ScaleFactor)/2+BORDER;			
		}

		return scaleChanged;
	}
    
    /**
	 * Sets the listener for mouse-wheel = zoom
	 */
	public void setZoomMode() {
		// Removes every wheel listener first so that after this call the panel has one wheel
		// listener; the zoom listener object is built once and reused.
		for (MouseWheelListener lsn : this.getMouseWheelListeners()) {
			this.removeMouseWheelListener(lsn);
		}

		if (m_ZoomMouseWheelListener == null) { // first-time assignment 
			m_ZoomMouseWheelListener = new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent mwe) {
						Point pnt = mwe.getPoint();
						// Converts the cursor pixel to model units and clamps it inside the
						// square, so zooming from outside the chart anchors on its nearest edge.
						m_WheelZoomCenterX = (int)((pnt.x-m_Xoffset)/m_ScaleFactor);
						m_WheelZoomCenterY = (int)((pnt.y-m_Yoffset)/m_ScaleFactor);

						if (m_WheelZoomCenterX<0) m_WheelZoomCenterX = 0;
						if (m_WheelZoomCenterY<0) m_WheelZoomCenterY = 0;
						if (m_WheelZoomCenterX>m_Width-1) m_WheelZoomCenterX = m_Width-1;
						if (m_WheelZoomCenterY>m_Height-1) m_WheelZoomCenterY = m_Height-1;

						double zoom;
						// Wheel down shrinks by 0.95 and wheel up grows by 1/0.95 (about 5.3%); a
						// step that would leave the 0.4..2.0 range is ignored and the scale stays
						// untouched.
						if (mwe.getWheelRotation()>0) {
							zoom = m_ZoomFactor*0.95;
						} else {
							zoom = m_ZoomFactor/0.95;
						}
						
						if (zoom<2.0 && zoom>0.4) {
							m_ZoomFactor = zoom;
							setScale();
							repaint();
						}
				}
			};
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		this.addMouseWheelListener(m_MouseWheelListener);
	}
    
    @Override
	public void paint(Graphics g) {		
    	
		Graphics2D g2 = (Graphics2D) g;
		// super.paint clears to the black background; the bands are then drawn before the HU
		// outline and rings so those sit on top.
		super.paint(g);
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		if (!m_ClearView){
			paintHUColors(g2);
			paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true);
			paintOrientationLabels(g2, getWidth(), getHeight());
		}		
		
	}
	
	private void paintHUColors(Graphics2D g) {
	
		// Each point becomes a filled circle of radius 2+range*x around the centre with the
		// previous circle cut out, giving concentric bands with one colour per point; the y
		// coordinate is not used. range uses integer division, 38 for a width of 100.
		if (m_PseudoMode && m_PseudoColors!=null) {
			double y = 0.0;
			double h = getHeight();
			Area prev = null;
			Area curr = null;
			double range = (m_Width-24)/2;
			for (int i=0;i < m_PseudoPnts.length;i++) {
				Point2D pnt = m_PseudoPnts[i];
				Color color = m_PseudoColors[i];
				g.setColor(color);
				double x = (0.5*m_Width - (2.0+range*pnt.getX()))*m_ScaleFactor + m_Xoffset;
				y = (0.5*m_Height - (2.0+range*pnt.getX()))*m_ScaleFactor + m_Yoffset;
				double w = (4.0+range*pnt.getX()*2.0)*m_ScaleFactor;
				h = w;				
				curr = new Area(new Ellipse2D.Double(x, y, w, h));		
				if (i != 0) curr.subtract(prev);
				g.draw(curr);
				g.fill(curr);
				prev = new Area(new Ellipse2D.Double(x, y, w, h));		
			}
		}		
	}

	public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset,  boolean print, boolean color) {
		if (!m_ErrorState){
			
			// each mean HU value sets the radius of its sector; 0 HU lies on the first ring
			GeneralPath huPie = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
			// Sectors split 360 degrees evenly, eight values giving 45 degrees each. ratio maps HU
			// onto ring spacing, so -500 sits on the central dot's radius, 0 on the first ring and
			// each further 500 on the next ring.
			double angle = 360.0 / (double)m_MeanOut.length;
			double diff = (m_Width-24.0)/12.0; 
			double ratio = 0.0;
			boolean first = true;
			for (int i=0; i< m_MeanOut.length;i++){
				ratio = (m_MeanOut[i]/500.0)+1.0;
				
				// Adding 0.5 before the int cast rounds non-negative pixel values to the nearest
				// integer.
				double x = (int)((0.5*m_Width - (2.0+diff*ratio))*m_ScaleFactor + 0.5) + xOffset;
				double y = (int)((0.5*m_Height - (2.0+diff*ratio))*m_ScaleFactor + 0.5) + yOffset;
				double w = (int)((4.0+diff*ratio*2.0)*m_ScaleFactor + 0.5);										
				double h = w;
	
				Arc2D.Double arc = new Arc2D.Double(x, y, w, h, i*angle, angle,
						Arc2D.CHORD); 
				// Only each arc's start and end points are used: the path joins them, so a sector
				// becomes a chord at its value's radius and neighbouring sectors are linked by
				// radial steps.
				Point2D arcPoint = arc.getStartPoint();
				if (first){
					huPie.moveTo(arcPoint.getX(), arcPoint.getY());
				} else {
					huPie.lineTo(arcPoint.getX(), arcPoint.getY());
				}
				arcPoint = arc.getEndPoint();
				huPie.lineTo(arcPoint.getX(), arcPoint.getY());
				
				first = false;
			}
			huPie.closePath();
			Color c = this.m_HUDlg.getOutsideColor();
			if (!m_PseudoMode){
				// Keeps the outside colour's RGB with alpha 0x40, roughly 25% opacity; in pseudo
				// mode the fill is skipped and a 2-pixel outline is drawn so the bands stay
				// visible.
				Color ac = new Color(0x40000000 | (c.getRGB() & 0xffffff), true);
				
				g.setColor(ac);
				g.fill(huPie);
				g.setStroke(new BasicStroke((float) (1)));
			} else {
				g.setStroke(new BasicStroke((float) (2)));
			}
			
			g.setColor(c);
			g.draw(huPie);
			Font f = g.getFont();
			g.setFont(f.deriveFont(Font.BOLD, 12.0f));
			g.drawString(ResImg3D.L_OUTSIDE, 10, 17);
			g.setFont(f);
	
			g.setColor(Color.CYAN);
			int ix = (int)((0.5*m_Width - 2.0)*m_ScaleFactor + 0.5) + xOffset;
			int iy = (int)((0.5*m_Height - 2.0)*m_ScaleFactor + 0.5) + yOffset;
			int iw = (int)((4.0)*m_ScaleFactor + 0.5);										
			int ih = iw;
			g.drawOval(ix,iy,iw,ih);
			g.fillOval(ix,iy,iw,ih);
			g.setColor(Color.GRAY);
			// Rings 1 to 6 are labelled 0 to 2500 in steps of 500, since val is raised before its
			// first use.
			int val = -500;
			FontMetrics fontM = g.getFontMetrics();
			double PI = Math.PI;
			for (int i=1; i< 7;i++){
				
				double x = (0.5*m_Width - (2.0+diff*i))*m_ScaleFactor +  xOffset;
				double y = (0.5*m_Height - (2.0+diff*i))*m_ScaleFactor +  yOffset;
				double w = (4.0+diff*i*2.0)*m_ScaleFactor;										
				double h = w;
				
				val+=500;
				
				int strw = fontM.stringWidth(val+"")/2;		
				
				// gap in the ring for the value label
				angle = (2.0*PI/((PI*w/(2*strw))))*180/PI;
				
				Arc2D.Double arc = new Arc2D.Double(x, y, w, h, -90.0+angle/2.0, 360.0-angle,
						Arc2D.OPEN); 
				g.draw(arc);
				
				ix = (int)((0.5*m_Width) * m_ScaleFactor + 0.5) + xOffset;
				// The label sits just below the bottom of its ring, horizontally centred by the
				// half width.
				iy = (int)((0.5*m_Height + (2.0+diff*i))*m_ScaleFactor + 0.5) + yOffset+4;
				
				g.drawString(val+"", ix-strw, iy);
			}
		} else {
			// Error state replaces the whole chart, rings included, with a red message.
			Font f = g.getFont();
			g.setFont(f.deriveFont(Font.BOLD, 14.0f));
			g.setColor(Color.RED);
			g.drawString(ResImg3D.L_MEASUREMENT_ARE_OUT_OF_BOUNDS, 5, 100);
			g.setFont(f);
		}
		
		
	}
	
	public void paintOrientationLabels(Graphics2D g2, int width, int height){
		// Labels are hidden in error state so that only the message remains.
		if (!m_ErrorState){
		String[] labels;
		int mx, my;

		mx = width/2;
		my = height/2;

		Font f = g2.getFont();
		g2.setFont(f.deriveFont(Font.BOLD, 12.0f));
		// labels[2] is drawn at the bottom centre and labels[3] at the left middle, each as a
		// black copy offset down and right under white text for contrast; null entries are
		// skipped.
		labels = m_SliceOrientation.getLabels(m_Dir, 1, 1);

		if (labels[2] != null) {
			g2.setColor(Color.BLACK);
			g2.drawString(labels[2], mx+1, height - 11);
			g2.setColor(Color.WHITE);
			g2.drawString(labels[2], mx, height - 13);
		}

		if(labels[3] != null) {
			g2.setColor(Color.BLACK);
			g2.drawString(labels[3], 16, my+1);
			g2.setColor(Color.WHITE);
			g2.drawString(labels[3], 14, my);			
		}
		g2.setFont(f);
		}
	}

	
	
}
