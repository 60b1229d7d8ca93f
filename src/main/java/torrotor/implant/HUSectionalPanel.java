/*
 * Renders a planar section through a voxel cube around an implant. It shows the Hounsfield value
 * under the cursor, either an implant projection or a rectangle outline, nerve splines, mm rulers
 * and length/angle measurements. setupPanel derives a corner and unit vectors from the slice
 * orientation and then calls setScale and regenerate. regenerate samples the cube through
 * getSliceAsBufferedImage into m_Image, which paint draws scaled by m_ScaleFactor at
 * m_Xoffset/m_Yoffset with the overlays on top. Mouse handlers use the same offset and scale to
 * map screen points back to slice pixels. The crossing flag swaps which base vector spans the
 * width and swaps the two colors.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.Spline2D;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;
import sellemex.tools.PseudoColors;

/**
 * A slice pixel (x,y) lies at m_Corner + x*m_UnitWidth + y*m_UnitHeight in cube coordinates. It
 * appears on screen at (x*m_ScaleFactor+m_Xoffset, (y-m_MinZ)*m_ScaleFactor+m_Yoffset).
 */
public class HUSectionalPanel extends JPanel implements IPrintablePanel, IScrollablePanel{
  /**
   * Set by activateObject when a press lands on a measurement. While it is true, a drag outside
   * cube editing moves m_AttachedObject.
   */
  private boolean                  m_Attached=false;
  private PointProjection          m_AttachedPoint=null;
  private Model2D                  m_AttachedObject=null;
  protected Length2D          m_CurrentLength=null;
  protected Angle2D            m_CurrentAngle=null;
  /**
   * Rebuilt on every paintAccessories call at the current scaled size, so it never outlives a zoom
   * change.
   */
  private BufferedImage            m_PlanImage;

  /**
   * Placeholders until setupPanel replaces all four vectors from the slice orientation; m_Normal
   * is stored but not used for sampling here.
   */
  protected Vec3       m_UnitHeight=new Vec3(0,1,0);
  protected Vec3       m_UnitWidth =new Vec3(1,0,0);
  protected Vec3       m_Corner    =new Vec3();
  protected Vec3       m_Normal    =new Vec3();

  // coordinates in pixels
  protected int                   m_Width=80;
  /**
   * The constructor starts this at the cube's z size; setupPanel overwrites it with the requested
   * section height.
   */
  protected int                   m_Height;
  /**
   * Added to the y coordinate in every screen-to-slice conversion and given to measurement hit
   * tests and implant drawing; the constructor sets it to 0.
   */
  protected int                   m_MinZ;
  protected int                   m_MaxZ;

  /**
   * Screen margin in pixels, subtracted on both sides in setScale and used to place the ruler
   * frame.
   */
  protected int                   BORDER=1;     // for scale

  protected VoxelCube m_Cube;
  private CubeOrientation          m_SliceOrientation;
  private CubeOrientation          m_ImplantOrientation;
  protected Color                 m_Color;
  private Color                    m_CrossColor;
  private Color                    m_SecondaryCrossColor;
  protected BufferedImage         m_Image;
  protected BufferedImage         m_LastImage;
  protected boolean m_FullRangePrint=false;
  protected boolean m_GenerationState=true;
  protected boolean m_SliceGenerationNeeded=true;
  protected boolean m_AnnoGenerationNeeded=false;
  /**
   * Checked after each sampled layer in getSliceAsBufferedImage, which then clears it and returns
   * null for the RGB path only.
   */
  private volatile boolean regenAbortRequested;

  protected int    m_AxialSlice;
  protected int    m_VisibleAxialCnt;
  protected int    m_FocusAxial;
  protected double m_AxialDistance;
  protected double m_Thickness;
  protected double m_Distance;
  protected int    m_VisibleCrossCnt;
  protected int    m_FocusCross;
  protected double m_CrossDistance;

  protected int    m_CurrentCross;

  // actual layer data
  protected ArrayList<Vec3[]>     m_RotSections;
  protected ArrayList<Vec3[]>  m_Sections;

  /**
   * Filled from the cube in setupPanel; every mm conversion and the ruler tick spacing divide or
   * multiply by it.
   */
  protected double m_PixelSize_mm;

  // transformation
  protected double m_ZoomFactor=1.0;
  protected int m_Xoffset=0;
  protected int m_Yoffset=0;
  /**
   * The slice pixel under the wheel during the last zoom, or -1 when none; setScale keeps this
   * point fixed and otherwise centers the image.
   */
  protected int m_WheelZoomCenterX=-1;
  protected int m_WheelZoomCenterY=-1;
  protected double m_ScaleFactor=1.0;

  protected MouseWheelListener m_MouseWheelListener;
  protected MouseWheelListener m_ZoomMouseWheelListener;
  protected MouseWheelListener m_LayerMouseWheelListener;

  protected int    m_Position;
  protected int    m_FullRangePosition=0;
  protected int    m_Focus=2;

  protected int    m_VisibleCnt=5;
  protected int    m_CurrentSlice=0;
  protected double m_FocusSlice;
  protected boolean  m_AngleMeasuring=false;
  protected boolean  m_LengthMeasuring=false;
  protected boolean  m_PolyLength=false;
  protected boolean    m_MeasuringOn=false;
  protected boolean    m_ShowRulers=true;
  protected boolean    m_ShowNumbers=true;
  protected boolean    m_OrdinalSectionLabels=true;
  protected boolean    m_ShowAxial=true;
  protected boolean    m_ShowAllAxial=true;
  protected boolean    m_ShowCross=true;

  protected boolean    m_ShowAllCross=true;
  protected boolean    m_ShowNerves=true;

  protected boolean    m_ShowImplants=true;
  protected boolean    m_ClearView=false;
  protected boolean    m_MouseOn=false;
  protected boolean        m_CubeEditing=false;
  protected boolean        m_Mirrored=true;
  protected AbstractUI     m_CubeContainer;
  /**
   * Two-decimal format used when building the scale text.
   */
  private DecimalFormat m_ValueFormat=new DecimalFormat("0.00");
  
  protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );
  /**
   * Loaded from resources; handleMousePress checks the rotate and hand cursors for null before
   * setting them.
   */
  protected static final Cursor penCursor      = ResImg3D.getCursor( "pencil.png", new Point( 1, 30) );
  protected static final Cursor handCursor     = ResImg3D.getCursor( "hand.gif", new Point( 12, 8) );
  protected static final Cursor emptyCursor    = ResImg3D.getCursor( "nothing.png", new Point( 16, 16) );
  protected static final Cursor rotateCursor   = ResImg3D.getCursor( "rotate.gif", new Point( 8, 8) );

  protected String         m_ModuleKey;



  /**
   * The last value sampled under the cursor, or -1000 when the cursor is outside the slice.
   */
  protected int m_HU;

  protected Vector<Length2D> m_Lengths=new Vector<Length2D>();
  protected Vector<Angle2D> m_Angles=new Vector<Angle2D>();


  private boolean m_Selected=false;
  /**
   * Starts true so the first getSliceAsBufferedImage call resamples the cube even if the caller
   * asks to reuse old data; cleared after that resample.
   */
  private boolean m_OldDataInvalid=true;
  private int     m_OrdinalLabel;
  private double  m_PanoramicLabel;
  /**
   * While true, press, release, move and drag are ignored; enter and exit still track m_MouseOn.
   */
  private boolean m_Blank=false;

  protected Point            m_LastMousePoint;
  /**
   * Passed as the rotation axis selector to the slice orientation on right-button drags.
   */
  private Object                  m_MovementDir;
  private boolean                 m_Crossing;
  /**
   * Pseudo-color breakpoints, stored with the x shift applied in setPseudoParameters, together
   * with their colors.
   */
  private Point2D []              m_PseudoPnts;
  private Color []                m_PseudoColors;
  private boolean                 m_PseudoMode=false;
  private HUDlg                   m_HUDlg;
  private Implant2D               m_Implant2D;
  /**
   * When true the implant is drawn from m_Implant2D. Otherwise it is drawn as a rectangle from
   * m_ImplantDiam and m_ImplantHeight, in slice pixels.
   */
  private boolean                   m_RealisticImplant=false;
  private double                    m_ImplantDiam;
  private double                 m_ImplantHeight;

  
  /**
   * Nerve splines already projected onto this section by the dialog in setupPanel;
   * paintAccessories draws every entry.
   */
  private Vector <Spline2D>            m_N2d=new Vector<Spline2D>();
  
  /**
   * The crossing flag chooses the colors here and the width axis in setupPanel. m_Height is the
   * cube z size until setupPanel runs, and the wheel starts in zoom mode.
   */
  public HUSectionalPanel(VoxelCube v, CubeOrientation sliceOrient, CubeOrientation impOrient, AbstractUI container, boolean crossing, HUDlg huDlg){
    m_CubeContainer = container;
    m_Cube         = v;
    m_SliceOrientation = sliceOrient;
    m_ImplantOrientation = impOrient;
    
    m_MinZ         = 0;
    m_MaxZ         = m_Cube.getSizeZ();
    m_Height       = m_MaxZ;
    m_Crossing     = crossing;
    m_HUDlg        = huDlg;
     
    if (m_Crossing){
    	m_Color              = Color.RED;
    	m_CrossColor         = Color.GREEN;
    }
    else{
    	m_Color               = Color.GREEN;
    	m_CrossColor          = Color.RED;
    }

    
    setBackground(Color.BLACK);  

    addMouseMotionListener(
        new MouseMotionAdapter(){
          public void mouseMoved(MouseEvent me){
        	if (!m_Blank)  
        		handleMouseMove(me);
          }
          public void mouseDragged(MouseEvent me) {
            if (!m_Blank)
            	handleMouseDrag(me);
          }       
        }
    );
    addMouseListener(
    		    new MouseAdapter(){
    		      public void mousePressed(MouseEvent me) {
    		    	if (!m_Blank)
    		    		handleMousePress(me);
    		      }
    		      public void mouseReleased(MouseEvent me) {
    		    	if (!m_Blank)
    		    		handleMouseRelease(me);
    		      }
    		      public void mouseEntered(MouseEvent me) {
    		    	m_MouseOn=true;  
    		    	if (!m_Blank) {}
    		      }
    		      public void mouseExited(MouseEvent me) {
    		    	m_MouseOn=false;
    		    	  if (!m_Blank) {}
    		      }
    		    }
    		  );    
    setZoomMode();
  }
  
  /**
   * Maps the pointer to a slice pixel and samples a 3x3 HU value at the matching cube point. For
   * example, with offset 10 and scale 2, screen x 50 becomes slice x (50-10)/2 = 20. Nothing is
   * sampled or repainted unless the mouse is over the panel.
   */
  public void handleMouseMove(MouseEvent e) {
    Point pnt = e.getPoint();
    int x = (int) ((pnt.x-m_Xoffset)/m_ScaleFactor);
    int y = (int) ((pnt.y-m_Yoffset)/m_ScaleFactor)+m_MinZ;
    if (m_MouseOn){
      // The bounds test uses slice pixel limits, so a pointer over the margin or past the image
      // edge reports -1000 instead of sampling outside the section.
      if((x >= 0) && (x < m_Width) && (y >= 0) && (y < m_Height)){
        Vec3 v=new Vec3(m_Corner);
        v=v.add(m_UnitWidth.scale(x));
        v=v.add(m_UnitHeight.scale(y));

        m_HU=m_Cube.getHU3x3(new Point3d(v.x,v.y, v.z), CubeOrientation.DIR_Z);
      }else{
        m_HU=-1000;
      }
      repaint();
    }
  }
  
  /**
   * In cube-editing mode only the cursor changes and the press point is stored for the drag
   * deltas. Otherwise the press selects a measurement under the pointer.
   */
  public void handleMousePress(MouseEvent e) {
    m_LastMousePoint=e.getPoint();

    Point pnt = e.getPoint();
    pnt.x=(int)((pnt.x - m_Xoffset)/m_ScaleFactor+0.5);
    pnt.y=(int)((pnt.y -m_Yoffset)/m_ScaleFactor+0.5)+m_MinZ;

      if (m_CubeEditing){
        if (SwingUtilities.isRightMouseButton(e)){
          if (rotateCursor!=null) setCursor(rotateCursor);
          m_LastMousePoint=e.getPoint();
        }else if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0){
          if (handCursor!=null) setCursor(handCursor);
        }
      }else{
        // activateObject receives a point with only the screen offsets removed; each contains call
        // is given m_ScaleFactor and m_MinZ to finish the mapping itself.
        pnt = e.getPoint();
        pnt.x -= m_Xoffset;
        pnt.y -= m_Yoffset;
	    
	    activateObject(pnt);
	    
        if (m_Attached){
          setCursor(handCursor);
        }
        repaint();
      }
    }
    /**
     * Every length is tested, and the last one containing the point stays active while all others
     * are deactivated. Angles are tested only when no length was hit. A null point deactivates
     * everything, and the container always receives the chosen model or null.
     */
    public void activateObject(Point pnt) {
    	
    	Model2D targetModel=null;
    	m_Attached=false;
    	
        for(Length2D m:m_Lengths){
          if((pnt!=null)&&(m.contains(pnt, m_ScaleFactor, m_MinZ))){
            m.setActivated(true);
            m_AttachedObject=m;
            targetModel = m;
            m_Attached=true;
          }else{
            m.setActivated(false);
          }
          repaint();
        }
        if(!m_Attached){
          Iterator it = m_Angles.iterator();
          while (it.hasNext()){
            Angle2D m = (Angle2D)it.next();
            if((pnt!=null)&&(m.contains(pnt, m_ScaleFactor, m_MinZ))){
              m.setActivated(true);
              m_AttachedObject=m;
              targetModel = m;
              m_Attached=true;
            }else{
              m.setActivated(false);
            }
            repaint();
          }
        }
        m_CubeContainer.setCurrentModel2D(targetModel);

        
      }
    
    
    /**
     * Right-drag while editing rotates the slice by the change in angle around the panel center.
     * Left-drag translates it by the screen delta. Outside editing, the converted point replaces
     * the last point of the measurement being drawn or moves the attached one.
     */
    public void handleMouseDrag(MouseEvent e) {
        if (m_CubeEditing){
          if (SwingUtilities.isRightMouseButton(e)){
            double a0=getAngle(m_LastMousePoint);
            double a1=getAngle(e.getPoint());
            double da=a1-a0;
            while (da>2*Math.PI) da-=2*Math.PI;
            while (da<-2*Math.PI) da+=2*Math.PI;
            if (da>Math.PI) da=-2*Math.PI+da;
            if (da<-Math.PI) da=2*Math.PI+da;


            // A mirrored display shows the section flipped horizontally, so rotation and
            // horizontal translation are negated to follow the hand.
            if (m_Mirrored) da= -1*da;
            m_SliceOrientation.rotate(m_MovementDir,da);
            m_SliceOrientation.cubeExplored();
            m_LastMousePoint=e.getPoint();
            }
            else if((e.getModifiers()&InputEvent.BUTTON1_MASK)!=0){
              int dx=e.getPoint().x-m_LastMousePoint.x;
              int dy=e.getPoint().y-m_LastMousePoint.y;
              if ((dx != 0)||(dy != 0)){
                if (m_Mirrored)  dx= -1*dx;
                m_SliceOrientation.translate(m_UnitWidth, m_UnitHeight, dx, dy);
                m_SliceOrientation.cubeExplored();
              }
              // Updated even when the delta is zero, so the next drag step measures from the
              // newest point.
              m_LastMousePoint=e.getPoint();
              }
        }else{
          Point pnt = e.getPoint();
          // Unlike the press conversion, this one truncates without adding 0.5, so points can land
          // one pixel left or above the pressed pixel.
          pnt.x=(int)((pnt.x - m_Xoffset)/m_ScaleFactor);
          pnt.y=(int)((pnt.y - m_Yoffset)/m_ScaleFactor)+m_MinZ;
          if (m_LengthMeasuring){
            m_CurrentLength.replaceLastPnt(pnt);
            repaint();
          }else if (m_AngleMeasuring){
            m_CurrentAngle.replaceLastPnt(pnt);
            repaint();
          }else if (m_Attached){
            m_AttachedObject.move(pnt);
            repaint();
          }
        }
    }
  
  public void handleMouseRelease(MouseEvent e) {
	  }

  
  
  
  /**
   * Removes every wheel listener first so only one mode reacts to the wheel, then installs the
   * layer listener, which is created once and reused.
   */
  public void setLayerAdjMode(){
	    for (MouseWheelListener lsn:getMouseWheelListeners()){
	      removeMouseWheelListener(lsn);
	    }
	    if (m_LayerMouseWheelListener==null){
	      m_LayerMouseWheelListener= new MouseWheelListener(){
	        public void mouseWheelMoved(MouseWheelEvent mwe){

	        	int slice;
	          if(mwe.getWheelRotation()>0){
	        	  // Positive rotation steps one slice below m_FocusSlice and negative one above,
	        	  // rounding by adding 0.5 and truncating.
	        	  slice = (int) (((m_FocusSlice-1)+0.5)) ;

	          }else{
	        	  slice = (int) (((m_FocusSlice+1)+0.5));
	            if(slice<getSliceCount()){
	            }
	          }
	        }
	      };
	    }
	    m_MouseWheelListener=m_LayerMouseWheelListener;
	    addMouseWheelListener(m_MouseWheelListener);
	  }
  
  
  /**
   * Installs the zoom wheel listener in place of any others and creates it once. Each notch scales
   * the zoom by 0.95 about the pixel under the pointer and then resamples with old data reused.
   */
  public void setZoomMode(){
	    for (MouseWheelListener lsn:getMouseWheelListeners()){
	      removeMouseWheelListener(lsn);
	    }
	    if (m_ZoomMouseWheelListener==null){
	      m_ZoomMouseWheelListener= new MouseWheelListener(){
	        public void mouseWheelMoved(MouseWheelEvent mwe){
	          Point pnt = mwe.getPoint();
	          m_WheelZoomCenterX = (int)((pnt.x-m_Xoffset)/m_ScaleFactor);
	          m_WheelZoomCenterY = (int)((pnt.y-m_Yoffset)/m_ScaleFactor);
	          // Clamps the zoom center into the slice so setScale never anchors on a point outside
	          // the image.
	          if (m_WheelZoomCenterX < 0) m_WheelZoomCenterX=0;
	          if (m_WheelZoomCenterY < 0) m_WheelZoomCenterY=0;
	          if (m_WheelZoomCenterX > m_Width-1) m_WheelZoomCenterX=m_Width-1;
	          if (m_WheelZoomCenterY > m_Height-1) m_WheelZoomCenterY=m_Height-1;
	          double zoom;
	          if(mwe.getWheelRotation()>0){
	            zoom=(m_ZoomFactor)*0.95;
	          }else{
	            zoom=(m_ZoomFactor)/0.95;
	          }
	          // Out-of-range steps are dropped rather than clamped. For example, 1.9/0.95 = 2.0
	          // fails zoom<2, so the zoom stays at 1.9.
	          if ((zoom<2)&&(zoom>0.4)){
	            m_ZoomFactor=zoom;
	            setScale();
	            regenerate(true,true);
	          }
	        }
	      };
	    }
	    m_MouseWheelListener=m_ZoomMouseWheelListener;
	    addMouseWheelListener(m_MouseWheelListener);
	  }

  
  
  public String getModuleKey() {
    return m_ModuleKey;
  }


  
  
  
  /**
   * paint draws nothing but the background while generationState is false.
   */
  public void setSelected(boolean selected, boolean generationState){
	m_Selected=selected;
	m_GenerationState=generationState;
      }

  /**
   * Chooses the smaller of the width and height fits so the whole section fits the zoomed panel.
   * For example, a 400x300 panel at zoom 1 with an 80x100 section gives wscale 398/80 = 4.975 and
   * hscale 298/100 = 2.98, so the scale is 2.98. Returns whether the scale changed.
   */
  public boolean setScale(){
    double oldscale = m_ScaleFactor;
    boolean scaleChanged=false;
    Dimension size=getSize();
    double wscale=(size.width*m_ZoomFactor-2*BORDER)/m_Width ;
    double hscale=(size.height*m_ZoomFactor-2*BORDER)/m_Height;
    if (wscale>=hscale){
      if(m_ScaleFactor != hscale){
        m_ScaleFactor=hscale;
        scaleChanged = true;
      }
    }else{
      if(m_ScaleFactor != wscale){
        m_ScaleFactor=wscale;
        scaleChanged = true;
      }
    }
    if (m_WheelZoomCenterX>=0){
      // keep the point under the wheel cursor in place while zooming
      double ox = m_WheelZoomCenterX*m_ScaleFactor-m_WheelZoomCenterX*oldscale;
      double oy = m_WheelZoomCenterY*m_ScaleFactor-m_WheelZoomCenterY*oldscale;
      int spacex = size.width-2*BORDER;
      int spacey = size.height-2*BORDER;
      int sizex = (int)(m_Width*m_ScaleFactor);
      int sizey = (int)(m_Height* m_ScaleFactor);
           
      // An image narrower than the free space is centered. A wider one stays panned but is limited
      // to offset ≤ 0, and its right edge is pulled in to meet the free space when a gap would
      // open.
      if (sizex<spacex){
        m_Xoffset =(int)((size.width-2*BORDER-m_Width*m_ScaleFactor)/2)+BORDER ;
      }else{
        m_Xoffset =(int)(m_Xoffset-ox);
        if (m_Xoffset<0){
          if (sizex+m_Xoffset< spacex) m_Xoffset+=(spacex-(sizex+m_Xoffset)) ;
        }else{
          m_Xoffset=0;
        }
      }
      if (sizey<spacey){
        m_Yoffset =(int)((size.height-2*BORDER-m_Height*m_ScaleFactor)/2)+BORDER ;
      }else{
        m_Yoffset =(int)(m_Yoffset-oy);
        if (m_Yoffset<0){
          if (sizey+m_Yoffset< spacey) m_Yoffset+=(spacey-(sizey+m_Yoffset)) ;
        }else{
          m_Yoffset=0;
        }
            }
    }else{
      // Without a wheel anchor the image is always centered; the offset goes negative when the
      // image is larger than the panel.
      m_Xoffset =(int)((size.width-2*BORDER-m_Width*m_ScaleFactor)/2)+BORDER ;
      m_Yoffset =(int)((size.height-2*BORDER-m_Height*m_ScaleFactor)/2)+BORDER ;
    }
    return scaleChanged;
  }
  
  /**
   * Resamples without reusing old data because pseudo mode takes a different sampling path.
   */
  public void setPseudoMode(boolean on){
    m_PseudoMode=on;
    regenerate(true,false);
  }
  
  
  /**
   * Stores each breakpoint with its x moved right by a fixed 0.244140625; the colors array is kept
   * as passed. The image is resampled only when reset is true.
   */
  public void setPseudoParameters(Point2D [] pseudoPnts, Color [] pseudoColors, boolean reset){
    m_PseudoPnts = new Point2D.Double[pseudoPnts.length];
    double shift=0.1220703125*2;
    for (int i=0; i<pseudoPnts.length; i++){
      Point2D pnt=pseudoPnts[i];
      m_PseudoPnts[i]=new Point2D.Double(pnt.getX()+shift,pnt.getY());
    }
    m_PseudoColors=pseudoColors;
    if (reset) regenerate(true,false);

  }

  
  
  /**
   * Only the realistic projection carries its own color; the rectangle color is read from the
   * dialog on each paint.
   */
  public void setImplantColor(Color color){
    
    if (m_RealisticImplant) m_Implant2D.setColor(color);
    
    repaint();
    
  }
  
  public Color getColor(){
	    return m_Color;
	  }
    
    
  /**
   * Width and height must be set before setScale, which divides by them. The corner sits half the
   * width to the left and one eighth of the height above the orientation center. For example,
   * width 80 and height 200 give corner = center - 40*unitWidth - 25*unitHeight.
   */
  public void setupPanel (int width, int height, boolean realistic){
	m_PixelSize_mm=m_Cube.getPixelSizeMM();
	m_Width=width;
	m_Height=height;
	m_RealisticImplant=realistic;
    m_Corner    =new Vec3(m_SliceOrientation.getCenter());
    if (m_Crossing) {
      m_UnitWidth=new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y));
      m_Normal=new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X));
    }else{
      m_UnitWidth=new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X));
      m_Normal=new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y));
    }
    m_UnitHeight=new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z));

    m_Corner = m_Corner.add(m_UnitWidth.scale(m_Width*-0.5)).add(m_UnitHeight.scale(m_Height*-0.125));
    // Clears the wheel anchor so setScale centers the freshly laid-out section.
    m_WheelZoomCenterX=-1;
    m_WheelZoomCenterY=-1;
    
    setScale();
    // The implant frame uses the same width choice and corner offsets on the implant orientation,
    // so its projection lines up pixel for pixel with the slice.
    Vec3 corner    =new Vec3(m_ImplantOrientation.getCenter());      
    Vec3 unitW, unitH;
      
    if (m_Crossing)
        unitW=new Vec3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_Y));
    else
        unitW=new Vec3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_X));
    
    unitH=new Vec3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_Z));
    corner = corner.add(unitW.scale(m_Width*-0.5)).add(unitH.scale(m_Height*-0.125));

    
    if (m_RealisticImplant)  m_Implant2D =m_HUDlg.getImplantProjection(corner, unitW, unitH, m_Height, m_Width );
    else{
      m_ImplantHeight = m_HUDlg.getImplantHeight();
      m_ImplantDiam  =  m_HUDlg.getImplantDiameter();

    }
    // The nerves are projected with the full slice base and an axis selector that matches the
    // crossing choice of the width vector.
    m_N2d = m_HUDlg.getNerveSProjection(new Vec3(m_SliceOrientation.getCenter()),
        new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X)),
        new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y)),
        new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z)),
        m_Crossing ? new Vec3(0,1,0) : new Vec3(1,0,0),
        m_Width, m_Height);

    regenerate(true,false);
  }


  public int getPosition() { return m_Position; }

  /**
   * Angle of the point around the panel center in radians from atan2; the center uses integer
   * halves of the panel size.
   */
  protected double getAngle(Point p){
    int w=getWidth();
    int h=getHeight();
    return Math.atan2(p.y-h/2,p.x-w/2);
  }

  public void setAxialSlice(int slice) {
    m_AxialSlice = slice;
    repaint();
  }

  /**
   * Reads the size of m_RotSections.
   */
  public int getSliceCount() {
      return m_RotSections.size();
  }
  
  /**
   * The background is painted first. Then the image is drawn scaled to the screen, followed by
   * rulers, implant and nerves with measurements, then the cursor lines and HU text, then the
   * orientation labels. Nothing beyond the background is drawn without an image or without cube
   * data.
   */
  public void paint(Graphics g){
    Graphics2D g2 = (Graphics2D) g;
    super.paint(g2);
    if (!m_GenerationState) return;
    g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
       
    if (m_Image!=null && m_Cube.dataAvailable()){
      int imagew=m_Image.getWidth();
      int imageh=m_Image.getHeight();
      int imagews=(int)(imagew*m_ScaleFactor);
      int imagehs=(int)(imageh*m_ScaleFactor);
     
      g2.drawImage(m_Image,m_Xoffset,m_Yoffset,imagews,imagehs,null);
       
      paintScale(g2,m_ScaleFactor,BORDER,false);
      paintAccessories(g2,m_Xoffset,m_Yoffset,false,true);
      paintCursors(g2,m_ScaleFactor,m_Xoffset,m_Yoffset,false,true,null);
      paintOrientationLabels(g2,getWidth(),getHeight(),1,1,1);
      
      
    }
  }
      
  BufferedImage m_OneToOne=null;
  int []m_ClearBuffer=null;

  /**
   * Draws a vertical line in the crossing color through the horizontal middle of the section,
   * where the implant sits, and a blue horizontal line at m_AxialSlice. On screen both lines span
   * the panel; in print they span only the image.
   */
  public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean [] hideList){
    int h=getHeight();
    int w=getWidth();
    
    if(!m_ClearView) {
      g.setStroke(new BasicStroke(1.0f));
    String scaleStr=ResImg3D.L_SCALE+" "+m_ValueFormat.format(m_ScaleFactor);
    if (!print){
      // The scale and HU texts appear only on screen; HU is shown in the lower right while the
      // pointer is inside.
      if (m_ShowNumbers) CubeOrientation.paintScaleText (g, m_ScaleFactor, 10, 17);
      if (m_MouseOn) CubeOrientation.paintHUText (g, m_HU, getWidth()-61, getHeight()-31);
      }
      int x1=(int)(m_Width*0.5*scale)+xOffset;
      int x2=x1;
      int y1;
      int y2;
      if (print){
        y1=yOffset;
        y2=(int)(m_Height*scale)+yOffset;
      }else{
        y1=2;
        y2=getHeight();
      }
    
      g.setColor(m_CrossColor);
      g.drawLine(x1,y1,x2,y2);
      
      
      if (print){
        x1=xOffset;
        x2=(int)(m_Width*scale)+xOffset;
      }else{
        x1=2;
        x2=getWidth()-2;
      }
      y1=y2=(int)(m_AxialSlice*scale)+yOffset;
      if (m_ShowAxial){
        g.setColor(Color.BLUE);
        g.drawLine(x1,y1,x2,y2);
      }    
    }
  }

  /**
   * Slice index times pixel size gives millimetres, and dividing by 10 gives centimetres.
   */
  public double getPanoramaPosition(){
    return m_PixelSize_mm*m_CurrentSlice/10.0;
  }
    
  int m_PlanImageWidth=-1, m_PlanImageHeight=-1;
  static int [] m_ClearBufferInt=null;
  BufferedImage m_OrigPlanImage=null;
 
  /**
   * Size of the last image built, used to decide whether m_LastImage and m_ResultBuffer can be
   * reused.
   */
  int m_OldWidth, m_OldHeight;
  short [] m_FetchBuffer;
  /**
   * Holds per-pixel sampled values before color lookup; after any sharpening it also holds the
   * sharpened result.
   */
  int   [] m_ResultBuffer;
  int   [] m_ClearBufferRe;
  short [] m_ClearBufferShort;
  
  
  /**
   * Unsharpened copy of the last resample, kept so a new sharpen level is always applied to raw
   * data.
   */
  int [] m_SharpenBuffer;
  /**
   * Sharpen level already applied to m_ResultBuffer; 0 means the buffer holds raw samples.
   */
  int m_LastSharpen;
  
  /**
   * Draws the implant projection and nerves onto a transparent overlay the size of the scaled
   * section and places it at the image offset. In rectangle mode it draws an outlined, translucent
   * box, then the measurements.
   */
  public void paintAccessories (Graphics2D g2, int xPos, int yPos, boolean print, boolean color){

    if (m_RealisticImplant||m_N2d!=null ){
      int w = (int) (m_Width*m_ScaleFactor);
      int h = (int) (m_Height*m_ScaleFactor);

      m_PlanImage = new BufferedImage (w,h,BufferedImage.TYPE_INT_ARGB);

      Graphics2D m_G2d =m_PlanImage.createGraphics();
      m_G2d.setColor(new Color (0,0,255,0));
      m_G2d.drawRect(0, 0, w, h);
      m_G2d.fillRect(0,0,w,h);
      if (m_RealisticImplant && m_Implant2D!=null){
        m_Implant2D.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, m_MinZ, m_MaxZ,true);
      }
      for (int i=0; i<m_N2d.size(); i++){
      Spline2D nerve = m_N2d.get(i);
      nerve.drawOnImage(m_PlanImage, false, print, color, m_ScaleFactor);
      }

      g2.drawImage(m_PlanImage, xPos, yPos, m_PlanImage.getWidth(), m_PlanImage.getHeight(), null);
    }
    
    if( !m_RealisticImplant ){
      // The box is centered horizontally and its top sits one eighth of the height down, the row
      // that holds the orientation center. For example, width 80, diameter 4 and scale 2 put x at
      // 76 plus the offset.
      int x = (int) ((m_Width-m_ImplantDiam)*0.5*m_ScaleFactor)+xPos;
      int y = (int) (m_Height*0.125*m_ScaleFactor)+yPos;
      int h = (int) (m_ImplantHeight*m_ScaleFactor);
      int w = (int) (m_ImplantDiam*m_ScaleFactor);
      Color c = m_HUDlg.getImplantColor();
      g2.setColor(c);
      g2.drawRect(x, y, w, h);
      // Keeps the implant RGB and sets alpha to 0x40 (64 of 255), so the fill is about a quarter
      // opaque over the slice.
      Color ac = new Color(0x40000000|(c.getRGB()&0xFFFFFF), true);
      g2.setColor(ac);
      g2.fillRect(x, y, w, h);
    }
    paintAnnotations(g2, print, color);
  }
 
  public Object[] getOrientationInfo(){
	  return new Object[] {m_SliceOrientation, m_UnitWidth, m_UnitHeight};
  }
  
  /**
   * Places the two labels for the width direction at the right and left edges, 30 px above the
   * middle. Each label is drawn in black one pixel down-right and then in white so it reads on any
   * background.
   */
  public void paintOrientationLabels (Graphics2D g2, int width, int height, int postion, int xDim, int yDim){
    if (!m_ClearView){
      int my=height/2-30;
      String [] labels=m_SliceOrientation.getLabels(m_UnitWidth);
      Font f = g2.getFont();
      g2.setFont(f.deriveFont(Font.BOLD,SlicePanel.m_OrientationLabelSize));
      g2.setColor(Color.BLACK);
      g2.drawString(labels[0], width-14, my+1);
      g2.setColor(Color.WHITE);
      g2.drawString(labels[0], width-15, my);
      g2.setColor(Color.BLACK);
      g2.drawString(labels[1], 13, my+1);
      g2.setColor(Color.WHITE);
      g2.drawString(labels[1], 14, my);
      g2.setFont(f);    
    }
  }
  
  /**
   * Lengths are painted before angles, so angles appear on top where they overlap.
   */
  protected void paintAnnotations (Graphics2D g2, boolean print, boolean color){
    for (int i=0; i<m_Lengths.size(); i++){
      Length2D length2d = m_Lengths.get(i);
      length2d.drawOnImage(g2, print, m_ScaleFactor, color, false);
    }
    for (int i=0; i<m_Angles.size(); i++){
      Angle2D angle2d = m_Angles.get(i);
      angle2d.drawOnImage(g2, print, m_ScaleFactor, color, false);
    }

  }
  

  /**
   * Draws a frame in the panel color and, with rulers on, mm rulers along the bottom and left of
   * the image. With rulers off, only the left and top edges are drawn on screen.
   */
  public void paintScale (Graphics2D g, double scale, int margin, boolean print){
    if (!m_ClearView){
      g.setColor(m_Color);
      if (!m_ClearView){
        if (m_ShowRulers){

          int h;
          int w;
          int y1;
          int y2;
          int x1;
          int x2;
          if (print){
            h = m_Height;
            w = m_Width;
            y1 = margin-1;
            y2 = h+margin-1;
            x1 = margin-1;
            x2 = w+margin-1;
            g.drawLine(x1,y1,x1,y2);
            g.drawLine(x1,y1,x2,y1);
            g.drawLine(x2,y1,x2,y2);
            g.drawLine(x1,y2,x2,y2);
          }else{
            h = getHeight();
            w = getWidth();
            y1 = 0;
            y2 = h-BORDER;
            x1 = BORDER;
            x2 = w-BORDER;
            g.drawLine(x1,y1,x1,y2);
            g.drawLine(x1,y1,x2,y1);
            g.drawLine(x2,y1,x2,y2);
            g.drawLine(x1,y2,x2,y2);
          }

          // screen pixels per millimetre
          double mmUnit=-1;
          // Screen pixels per millimetre. For example, scale 3 with 0.25 mm pixels gives 12; a
          // zero pixel size leaves it at -1, which skips the rulers.
          if (m_PixelSize_mm>0.000001) mmUnit= m_ScaleFactor*(1.0/m_PixelSize_mm);
          if (mmUnit>0){
            if (m_Image!=null){
              w = (int) (m_Image.getWidth()*m_ScaleFactor);
              h = (int) (m_Image.getHeight()*m_ScaleFactor);
              // When the image is panned left, the ruler starts at the millimetre value at the
              // panel edge. firstTick is the pixel offset of that value's tick.
              if (m_Xoffset<0){
                // For example, an offset of -30 with 12 px/mm hides 2.5 mm. The ruler then starts
                // at value 3 with its first tick 6 px in, where 3 mm lies.
                double xv = -1*m_Xoffset/mmUnit;
                int xValPos= (int) (xv+0.5);
                int firstTick=(int)((xValPos-xv)*mmUnit);
                
                paintScaleX (g,xValPos, firstTick, getHeight()-2*BORDER,w,1,true,mmUnit,false);
              }else paintScaleX (g,0, m_Xoffset,getHeight()-2*BORDER,w,1,true,mmUnit,false);
              // The vertical ruler counts down from the image height in mm, so its values measure
              // up from the bottom edge.
              double yv = m_Height*m_PixelSize_mm;
              if (m_Yoffset<0){
                // For example, a 100 px section at 0.25 mm is 25 mm tall. An offset of -30 at 12
                // px/mm leaves 22.5 mm, rounded to label 23, with the first tick at (22.5-23)*12 =
                // -6 px.
                yv+= m_Yoffset/mmUnit;
                int yValPos = (int) (yv+0.5);
                int firstTick=(int)((yv-yValPos)*mmUnit);
                paintScaleY (g,yValPos,BORDER, firstTick, getHeight()-2*BORDER,1,true,mmUnit,false);
              }else {
                int yValPos = (int) (yv+0.5);
                paintScaleY (g,yValPos,BORDER, m_Yoffset,h,1,true,mmUnit,false);
              }
            }
          }
        }else{
          int h;
          int w;
          int y1;
          int y2;
          int x1;
          int x2;
          h = getHeight();
          w = getWidth();
          y1 = BORDER-1;
          y2 = h-BORDER;
          x1 = BORDER-1;
          x2 = w-BORDER;
          g.drawLine(x1,y1,x1,y2);
          g.drawLine(x1,y1,x2,y1);
        }
      }
    }
  }
  
  /**
   * Places a tick every mmUnit pixels starting at xPos, counting mm upward from valuePos. Every 5
   * mm gets a longer tick and every 10 mm a longest tick labelled in centimetres, except 0. The
   * loop includes a tick at the far end of the length.
   */
  public void paintScaleX (Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print){
    if (!m_ClearView&&m_ShowRulers){
      int cnt=valuePos;
      
      if (color){
        g.setColor(getColor());
      }else g.setColor(Color.WHITE);

      g.drawLine(xPos,yPos,xPos+length,yPos);
      for(double x=0; x<length+1; x+=mmUnit){
        int intVal = (int) (x)+xPos;
      g.drawLine(intVal,yPos,intVal,yPos-5);
      if ((cnt % 5)==0)      g.drawLine(intVal,yPos,intVal,yPos-7);
      if ((cnt % 10)==0){
        g.drawLine(intVal,yPos,intVal,yPos-10);
        if (cnt!=0) {
          
          g.drawString(""+cnt/10, intVal-3, yPos-13);
        }
        }
        cnt++;
      }
    }
  }
  /**
   * Same tick pattern as the horizontal ruler, but the count falls by one per tick going down and
   * labels sit right of the axis. The loop stops before the far end of the length.
   */
  public void paintScaleY (Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print){
    if (!m_ClearView&&m_ShowRulers){
      int cnt=valuePos;

      if (color){
        g.setColor(getColor());
      }else g.setColor(Color.WHITE);

      g.drawLine(xPos,yPos,xPos,yPos+length);
      g.drawLine(xPos,yPos,xPos,yPos+length);
      for(double y=0; y<length; y+=mmUnit){
      int intVal = (int) (y)+yPos;
      g.drawLine(xPos,intVal,xPos+5,intVal);
      if ((cnt % 5)==0)      g.drawLine(xPos,intVal,xPos+7,intVal);
      if ((cnt % 10)==0){
        g.drawLine(xPos,intVal,xPos+10,intVal);
        if(cnt!=0) {
          g.drawString(""+cnt/10, xPos+13, intVal+5);
        }
        }
        cnt--;
      }
    }
  }
  
  
  public  boolean imageAvailable(){
    boolean available=true;
    if  (m_Width==0||m_Height==0) available=false;
    return available;
  }
  
  
  /**
   * Samples the whole cube height from the corner moved back by m_MinZ rows.
   */
  public BufferedImage getFullSizeImage(boolean wysiwyg){
      return getSliceAsBufferedImage(true, false,false,true);
  }
  
  /**
   * Returns the cached display image when there is one, so repeated calls avoid resampling.
   */
  public BufferedImage getImage(boolean wysiwyg){
      if (m_LastImage==null)
          return getSliceAsBufferedImage(true, false,false,false);
      return m_LastImage;
  }
  
  /**
   * Builds a 12-bit grayscale image from the raw samples without the color lookup.
   */
  public BufferedImage getImage16(boolean wysiwyg){
      
      return getSliceAsBufferedImage(true, true,false,false);

  }
  
  
  /**
   * Samples one or more parallel layers, averages them, optionally sharpens, and maps the result
   * through the cube lookup table into RGB, or writes raw values to 16-bit gray. It returns null
   * when an abort was requested during RGB sampling.
   */
  public BufferedImage getSliceAsBufferedImage (boolean interpolate, boolean getShorts, boolean useOldData, boolean fullSize ){
      Vec3[] ov = getOffsets(interpolate);
      
      int height = m_Height;
      if (fullSize)
          height = m_Cube.getSizeZ();
      
    BufferedImage image=null;
    // The 16-bit path uses m_ResultBuffer as it stands, so it must already hold at least
    // m_Width*height entries; regenerate sizes it before the pseudo-color call.
    if (getShorts){
        image = ImageTools.createGrayscaleImage(m_Width, height, 12);
    }else{
        // An RGB image of matching size is reused. Otherwise a new image and result buffer are
        // made, the shared clear buffer is grown under its lock, and reuse of old data is refused
        // since the buffer holds nothing yet.
        if (m_LastImage!=null && m_OldWidth==m_Width && m_OldHeight==height)
            image = m_LastImage;
        else{
            
            image=new BufferedImage(m_Width, height, BufferedImage.TYPE_INT_RGB);
            m_ResultBuffer=new int[m_Width*height];
            if (SlicePanel.m_ClearBufferInt==null||SlicePanel.m_ClearBufferInt.length<m_Width*height) {
                synchronized (SlicePanel.synchObj){
                    SlicePanel.m_ClearBufferInt=new int [m_Width*height];
                }
            }
            useOldData=false;
        }
    }
      m_OldWidth=m_Width;
      m_OldHeight=height;
    
      int ni=ov.length;
      if (!useOldData||m_OldDataInvalid) {
          m_OldDataInvalid=false;
          // Resets the accumulator from the shared clear buffer before the layers are added into
          // it.
          System.arraycopy(SlicePanel.m_ClearBufferInt, 0, m_ResultBuffer, 0, m_ResultBuffer.length);
          Vec3 corner = new Vec3(m_Corner);
          if (fullSize) corner = m_Corner.sub(m_UnitHeight.scale(m_MinZ));
          // accumulate one layer per offset across the slab thickness
          for (int j=0; j<ni; j++){
              m_Cube.getSlicePixels(m_ResultBuffer,m_Width,height,corner.add(ov[j]),
                      m_UnitWidth,m_UnitHeight,interpolate,true);
              if (regenAbortRequested && !getShorts) {
                  regenAbortRequested = false;
                  return null;
              }
          }
          // Divides the sum by the layer count. For example, layers of 100, 120 and 140 give 360/3
          // = 120.
          if (ni>1){
              for (int i=0; i<m_ResultBuffer.length; i++) m_ResultBuffer[i]/=ni;
          }
          
          // A fresh resample is unsharpened, so the level is reset and a raw copy is saved for the
          // sharpening step below.
          m_LastSharpen=0;
          int sharpen = m_CubeContainer.m_ImageController.getSharpen();
          if (sharpen!=0){
              if (m_SharpenBuffer==null||m_SharpenBuffer.length<m_ResultBuffer.length){
                  m_SharpenBuffer=new int[m_ResultBuffer.length];
              }
              System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
          }
      }
      
      
      int sharpen = m_CubeContainer.m_ImageController.getSharpen();
      if (sharpen!=0&&(m_SharpenBuffer==null||m_SharpenBuffer.length<m_ResultBuffer.length)){
          m_SharpenBuffer=new int[m_ResultBuffer.length];
          System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
      }
      // Sharpening runs only when the level changes and always reads the raw copy. For example,
      // going from 2 to 3 resharpens the raw data rather than sharpening twice.
      if (m_LastSharpen!=sharpen){
          if (m_LastSharpen==0){
              System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
          }
          AbstractSlicePanel.sharpenSlice(sharpen,m_SharpenBuffer,m_ResultBuffer,m_Width,height);
      }
      m_LastSharpen=sharpen;
      

      
      int []lookupTable=m_Cube.getRGBLookupTable();
      int [] bts=null;
      short  [] btsS=null;
      if (getShorts){
          btsS = ImageTools.getArray16(image);
          for (int i=0; i<btsS.length; i++){
              if (i>=m_ResultBuffer.length) break;
              btsS[i]=(short)m_ResultBuffer[i];
          }
      }else{
          bts = ImageTools.getArray24(image);
          for (int i=0; i<bts.length; i++){
              if (i>=m_ResultBuffer.length) break;
              int val=m_ResultBuffer[i];
              // Clamps into the lookup table. For example, 5000 with a 4096-entry table becomes
              // entry 4095, and negatives become entry 0.
              if (val<0) val=0;
              if (val>=lookupTable.length-1) val=lookupTable.length-1;
              bts[i]=lookupTable[val];
          }
      }
      
      // Only RGB results are cached for getImage.
      if (!getShorts) m_LastImage=image;
      
      return image;
  }
  
  
  /**
   * Builds layer offsets along the section normal to cover m_Thickness. For example, 1 mm at 0.25
   * mm pixels gives depth 4 and steps -2, -1, 0, 1, while depth 5 gives -2 to 2. Without
   * interpolation or below depth 2 it returns one zero offset.
   */
  private Vec3[] getOffsets(boolean interpolate){
      int depth = (int)(m_Thickness/m_PixelSize_mm+0.5);
      if (!interpolate|| depth<2 ){
        return new Vec3[] {new Vec3(0,0,0)};
      }
      double [] k = new double [depth];
      int n=0;
      int min=-depth/2;
      int max=depth/2;
      if (depth%2==0) max--;
      for (int i=min; i<= max; i++) k[n++]=i;
        
      Vec3[] t= new Vec3[depth];
      Vec3 x = m_UnitWidth;
      Vec3 y = m_UnitHeight;
      Vec3 cross= Vec3.crossProduct(x,y);
      for (int i=0; i<t.length; i++) t[i]=cross.scale(k[i]);
      return t;
  }
  
  /**
   * Drops both images first, so paint shows only the background until sampling succeeds. Pseudo
   * mode takes the 16-bit samples, reduces them to 8-bit gray through drawImage, and colors them
   * into ARGB; otherwise the RGB slice is used. An aborted RGB sample leaves m_Image null and
   * skips the repaint.
   */
  public void regenerate(boolean interp, boolean useOldData){
    m_Image=null;
    m_LastImage=null;
    
    if(m_Cube.dataAvailable()&&m_Width!=0&&m_Height!=0){
        if (m_PseudoMode&&m_PseudoColors!=null){
          if( m_ResultBuffer==null || m_ResultBuffer.length !=m_Width*m_Height) m_ResultBuffer=new int[m_Width*m_Height];
          BufferedImage tmpIm = getSliceAsBufferedImage(true,true,useOldData,false);
          int w = tmpIm.getWidth();
          int h = tmpIm.getHeight();
          BufferedImage greyIm = new BufferedImage(w,h,BufferedImage.TYPE_BYTE_GRAY);
          Graphics gp = greyIm.getGraphics();
          gp.drawImage(tmpIm, 0, 0, w,h, null);
          
          m_Image=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
        	  PseudoColors.getPseudoImage(greyIm, m_Image,m_PseudoPnts,m_PseudoColors);
          
          repaint();

        }else{
            BufferedImage t=getSliceAsBufferedImage(true,false,useOldData,false);
            if (t!=null){
                m_Image=t;
                repaint();
            }
        }
    }
  }

  private Point convertTo2D(Point3d pnt){
    return null;
  }

  /**
   * Converts the distance from slice pixels to millimetres.
   */
  public double getDistance() { return m_Distance*m_PixelSize_mm; }
  public double getThickness() { return m_Thickness; }

  /**
   * One pixel size per entry of m_RotSections.
   */
  public double getFullRangeInMM(){
    return m_RotSections.size()*m_PixelSize_mm;
  }

  public void setFullRangePrintPosition(int position){
    m_FullRangePosition=position;
  }

  public double getPositionInMM()
  {
    return m_PixelSize_mm * m_CurrentSlice;
  }

  public double getFocusInMM()
  {
    return m_PixelSize_mm * m_FocusSlice;
  }
  
  public double getScale(){
    return 1;
  }
  
}
