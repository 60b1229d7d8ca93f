/*
 * Swing panel that extends PanoramicPanel for implant planning on the panoramic image. Slice
 * events update the section-line geometry and model events re-project implants and nerves through
 * PlanController, each deferred with a "needed" flag while m_GenerationState is off. Action-mode
 * events set m_CurrentActionMode, cursors and display flags, and the mouse handlers branch on that
 * mode. Press creates or anchors m_ImplantShape, drag resizes it and release turns it into an
 * implant, so the three must run in that order. paint draws the base image, then the implant
 * preview and its size labels, while paintCursors adds the axial and section lines.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.PanoramicPanel;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

public class PanoramicPlanPanel extends PanoramicPanel 
{
 /**
  * When on, and m_ShowNumbers is also on, paintSections draws a 1-based ordinal number under each
  * section line.
  */
 protected boolean m_OrdinalSectionLabels=false;
 /**
  * When on, only every fifth ordinal (plus the first one in grid mode) gets a full-height line and
  * a label; the others get short ticks at the top and bottom.
  */
 protected boolean m_ShowEveryFifth=false;   
 /**
  * Full cross-section mode: sections are laid out across the whole panoramic width instead of only
  * the visible grid, and ordinals count from the left edge.
  */
 protected boolean m_FullCrossec=false;
 private PlanActionController m_Controller;
 /**
  * When false, every section is drawn as top and bottom ticks instead of a full line.
  */
 protected boolean m_ShowSections=true;
 protected boolean m_ShowAllSections =true;
 /**
  * Count of section panels in the grid and the 0-based index of the focused one, both read from
  * the panel grid in slice event 29.
  */
 protected int m_VisibleSectionCnt=5;
 protected int m_FocusSection=2;
 /**
  * Column of the current section in panoramic image pixels; paintSections multiplies it by the
  * scale and adds the offset to get a screen x.
  */
 protected double m_SectionLine;
 /**
  * Compared against rounded section columns in paintSections; a match is drawn white.
  */
 protected int m_HighlightedSection; 
 /**
  * Column of the peak section, drawn as a magenta line while arch mirror mode is on.
  */
 private int m_CrossSectionPeak=-1;
 /**
  * Spacing between sections in panoramic pixels, from the controller's millimetre distance divided
  * by pixel size, e.g. 1 mm / 0.25 mm = 4 columns.
  */
 private double m_SectionDistance;
 
 /**
  * Implant preview outline in screen coordinates; null whenever no placement or box drawing is
  * active.
  */
 private   RectangularShape m_ImplantShape;
 /**
  * Screen point where the mode-17 box drag started; handleMouseDrag keeps this corner fixed.
  */
 private Point m_ImplantAnchor;
 private Color m_ImplantColor;
 
 protected static final Cursor penCursor=ResImg3D.getCursor("pencil.png",new Point(1,30));
 /**
  * Hotspot in the middle of an empty cursor image, so during implant placement only the preview
  * outline marks the mouse position.
  */
 protected static final Cursor emptyCursor=ResImg3D.getCursor("nothing.png",new Point(16,16));

 /**
  * Focus slice captured when mode 58 is switched on; during a full-range print, sections are
  * painted only on the slice that matches it.
  */
 private int m_NonFullRangeSlice;
       
 /**
  * Angle in radians for each right-drag rotation step: 0.05π, i.e. 9 degrees per drag event.
  */
 private double m_ImplantRotGradient=0.05*Math.PI;
 private boolean m_ArchMirrorModeOn=false;
 
 public PanoramicPlanPanel(VoxelCube cube, CubeOrientation orient, AbstractUI container, 
                           PlanActionController controller, 
                           Color c, 
                           Color pc, int position, String moduleKey)
 {
  super(cube,orient,container,controller,
        c,pc,position,moduleKey);
  // Keeps the controller under its plan-specific type for the nerve, implant and measurement calls
  // made below.
  m_Controller=controller; 
  m_ShowSagittal=false;
  m_ShowNerves=true;
  m_ShowImplants=true;
 }
 
 /**
  * Left empty, so this panel computes no sagittal intersections (m_ShowSagittal is also false).
  */
 protected void calcSagittalIntersections()
    {}
 
 //==========================================================================================
 // Panel Listeners
 //==========================================================================================	

 // listens to slice action
 // =======================
 public void sliceChangePerformed(SliceChangeEvent event)
 {
  // The base class handles the event first, so its slice state is current before the section
  // fields are read.
  super.sliceChangePerformed(event);
	 
  int id=event.getID();
  SliceControllerPan scp;   
  boolean paint;
  String moduleKey;
  SliceController.Grid g;

  switch(id)
  {
   // While generating, refresh the section geometry from the controller. Otherwise defer: the
   // projections are emptied, so no stale nerves or implants are drawn until the next generation.
   case 0:
   case 1:
   case 4:
	   if (m_GenerationState)
       {  
        scp=(SliceControllerPan) event.getSource(); 
        m_SectionDistance=scp.getSectionDistance()/m_PixelSize_mm;
        m_SectionLine=scp.getCurrentSection();
        m_CrossSectionPeak=scp.getCurrentPeakSection();
        repaint();
       }
       else
       {
        m_SliceGenerationNeeded=true;
        m_N2d=new Vector<Spline2D>();
        m_I2d=new Vector<Implant2D>();
       } 
       break;

   // Runs the deferred generation only when a slice change is still pending.
   case 38:
        if (m_GenerationState && m_SliceGenerationNeeded)
         generate(event.getSource(),true);
        break;

   // Grid changes: keys ending in "C" set the section grid. "CA" does not end in "C", so it falls
   // through to the axial grid branch.
   case 29:
        moduleKey=event.getKey();
        scp=(SliceControllerPan) event.getSource();     
        if (moduleKey.endsWith("C"))
        {
         g=scp.getPanelGrid(moduleKey);
         m_VisibleSectionCnt=g.getPanelCnt();
         m_FocusSection=g.getFocus();
         if (m_GenerationState) repaint(); 
        } 
        else
        if (moduleKey.equals("CA"))
        {
          g=scp.getPanelGrid(moduleKey);
          m_VisibleAxialCnt=g.getPanelCnt();
          m_FocusAxial=g.getFocus();
          if (m_GenerationState) repaint();
        }
        break; 
	   
   // The highlight only applies to the panel at position 0 and only when more than one section
   // panel is visible.
   case 37:
	    if (m_GenerationState)
        {
   	     scp=(SliceControllerPan) event.getSource();
   	     paint=false;
         if (m_Position==0 && m_VisibleSectionCnt>1)
         {
          m_HighlightedSection=scp.getHighlitedSection();
          paint=true;
         }   
         if (paint) repaint();	  
   	    }
        break;
   
   // A sub-change for this panel applies the new view options; a true change state calls
   // regenerate(false,false), otherwise regenerate(true,false).
   case 42: 	   
        if (m_GenerationState && isEventForMe(event)) 
        {
 	     debugPanel(" SLICE_SUB_CHANGE ");
         setSliceViewOptions(event);  
         if (m_GenerationState)
         {	   
          if (event.getChangeState()) regenerate(false,false); else regenerate(true,false);  	    		    
         }
         else m_SliceGenerationNeeded=true;
        }
        break; 
      default:
   }    
 }

 //==================================================================
 public void modelChangePerformed(ModelChangeEvent event)
 {
     int id=event.getID();
     PlanController plan;
     String moduleKey;
     boolean changeOn = event.getState();

     int nerveId;
     // Deferred model regeneration: it runs only when events 6 to 9 flagged it while generation
     // was off. It re-projects both lists and then re-activates the current implant, or else the
     // current nerve.
     if (id==16)
     {
       if (m_GenerationState && m_ModelGenerationNeeded) 
        { 
         plan=(PlanController) event.getSource();
         m_I2d = plan.getPanoramicImplantProjection(m_Slice, m_SplineVec,m_MaxZ,
                  (int) (m_Thickness/m_PixelSize_mm));
         // Here the nerve band width is rounded (+0.5) while the other projections truncate, e.g.
         // 2.8 mm / 0.5 mm = 5.6 gives 6 here but 5 elsewhere.
         m_N2d = plan.getPanoramicNerveProjection(m_Slice, m_SplineVec,
                  (int) (m_Thickness/m_PixelSize_mm+0.5));

         if (plan.getCurrentImplant()!=null)
            updateImplantState(plan);
         else
         if (plan.getCurrentNerve()!=null)
         {
            nerveId=plan.getCurrentId();
            for (int i=0;i<m_N2d.size();i++)
            {
               Spline2D nerve=m_N2d.get(i);
               if (nerve.getId()==nerveId)
               {
                m_AttachedObject=nerve;
                m_AttachedObject.setActivated(true);
               }
               else nerve.setActivated(false);
            }
         }
        
         repaint();
         m_ModelGenerationNeeded=false;
        }	
     }
     else
     if (id==6)
     {
        if (m_GenerationState) 
        { 
          plan=(PlanController) event.getSource();
          m_N2d = plan.getPanoramicNerveProjection(m_Slice, m_SplineVec,
                  (int) (m_Thickness/m_PixelSize_mm) );

          repaint();           
        }
        else m_ModelGenerationNeeded=true;	    
     }
     else
     if (id==7)
     {
      if (m_GenerationState) 
      { 
        plan=(PlanController) event.getSource();

        nerveId=plan.getCurrentId();
        for (int i=0;i<m_N2d.size();i++)
        {
         Spline2D nerve=m_N2d.get(i);
         if (nerve.getId()==nerveId)
         {
           m_AttachedObject=nerve;
            
           if (!m_AttachedObject.ctrlPntsSet())
            m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_SplineVec));
           m_AttachedObject.setActivated(true);
          }
          else nerve.setActivated(false);
        }   
        inactivateImplants();
              
        repaint();           
      }
      else m_ModelGenerationNeeded=true;     
     }
     else
     if (id==1)
     {
      if (m_GenerationState) 
       { 
         plan=(PlanController) event.getSource();

         m_I2d = plan.getPanoramicImplantProjection(m_Slice, m_SplineVec,m_MaxZ,
                  (int) (m_Thickness/m_PixelSize_mm));

         updateImplantState(plan);
        }
        else m_ModelGenerationNeeded=true;     
     }
     else
     if (id==2)
     {
      if (m_GenerationState) 
      { 
         plan=(PlanController) event.getSource();
         
         updateImplantState(plan);
                 
         inactivateNerves();  

         repaint();           
      }
      else m_ModelGenerationNeeded=true;     
     }
     else 
	 if (id==4)
     {
	   if (m_GenerationState) 
       { 
	     inactivateNerves();
         inactivateImplants();
	     repaint();
	   }
      }
      else
      if (id==8)
      {
       if (m_GenerationState) 
       { 
         plan=(PlanController) event.getSource();
         
         m_I2d = plan.getPanoramicImplantProjection(m_Slice, m_SplineVec,m_MaxZ,
                  (int) (m_Thickness/m_PixelSize_mm));
         m_N2d = plan.getPanoramicNerveProjection(m_Slice, m_SplineVec,
                  (int) (m_Thickness/m_PixelSize_mm));

         repaint();
        }
        else m_ModelGenerationNeeded=true;     
       }
       else
       if (id==9)
       {
	   moduleKey=((ModelChangeEvent3D) event).getModuleKey();

	   if (!moduleKey.equals(m_ModuleKey)) return;
       if (m_GenerationState)
        {
          plan=(PlanController) event.getSource();
      
       	  if (changeOn)
          {
            m_I2d = new Vector<Implant2D>();
            m_N2d = new Vector<Spline2D>();
          }
          else
          {
            m_I2d = plan.getPanoramicImplantProjection(m_Slice, m_SplineVec,m_MaxZ,
                     (int) (m_Thickness/m_PixelSize_mm));
            m_N2d = plan.getPanoramicNerveProjection(m_Slice, m_SplineVec,
                      (int) (m_Thickness/m_PixelSize_mm));
          }
 
          repaint();
        }
        else m_ModelGenerationNeeded=true;     
       }
    }

	/**
	 * Makes the current implant the attached object and activates only it. On the first selection
	 * it projects its control points; realistic implants also receive their display diameter in
	 * pixels. If no id matches, the container's current 2D model becomes null.
	 */
	private void updateImplantState(PlanController plan)
	{
		// With no projection, the method returns before m_AttachedObject or the container is
		// touched.
		if (m_I2d==null) return;
		
		int impId=plan.getCurrentId();
        
 	    m_AttachedObject=null;
        

        for (int i=0;i<m_I2d.size();i++)
         {
          Implant2D imp=m_I2d.get(i);
          if (imp.getId()==impId)
           {
            m_AttachedObject=imp;
            if (!m_AttachedObject.ctrlPntsSet())
            {
             ImplantModel im;
             if (imp.isRealistic())
             {
              im=plan.getCurrentImplantModel();
              ((Implant2D) m_AttachedObject).setCtrlPoints(plan.getCtrlProjection(m_SplineVec),
                                im.getDisplayDiameter_mm()/m_PixelSize_mm);
             } 
             else m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_SplineVec));
            }
            m_AttachedObject.setActivated(true);
           }
           else imp.setActivated(false);
          }
        m_CubeContainer.setCurrentModel2D(m_AttachedObject);  
	}
 
 //===============================================================================
 public void actionModeChangePerformed(ActionModeChangeEvent event)
 {
	 super.actionModeChangePerformed(event);
	 int id=event.getID();
	 boolean on=event.on();
	 
     // Ids 32 and 27 drop the preview shape and the attached object and clear every highlight.
     if (id==32 ||
	     id==27) 
	 { 
	  m_ImplantShape=null;
	  m_AttachedObject=null;
	  inactivateNerves();
      inactivateImplants();
	 } 
	 else
     if (id==24 ||
	     id==23) 
	 {
      if (on) 
       {
       inactivateNerves();
       inactivateImplants();
      }
	 } 
	 else
	 if (id==15)
	 {
 	  m_ShowSections=on;
	 }
	 else
	 if (id==10)
	 {
 	  m_ShowAllSections=on;
	 }
	 else
	 if (id==16)
	 {
	  m_OrdinalSectionLabels=on;
	 }
	 else
	 if (id==1)
	 {
 	  // Nerve drawing turns into mode 15 with the pencil cursor; handleMousePress adds points
 	  // while this mode is set.
 	  if (on) 
 	    {
		 setCursor(penCursor);  
		 m_CurrentActionMode=15;
		}
		else
		{
		 m_CurrentActionMode=0;
		 setCursor(DEFAULT_CURSOR);
		}
	 }
	 else
	 if (id==3)
	 {
	  // Implant placement turns into mode 16. The preview shape comes from the controller at the
	  // current scale, and setScale rebuilds it when the zoom changes.
	  if (on) 
 	    {         
         m_CurrentActionMode=16;
		 setCursor(emptyCursor);
 	     m_ImplantShape=m_Controller.getImplantShape(false,m_ScaleFactor);
		 m_ImplantColor=m_Controller.getImplantColor();
		}
		else
		{
		 m_CurrentActionMode=0;
 	     m_ImplantShape=null;	
 	     setCursor(Cursor.getDefaultCursor());
		}
	 }
	 else
	 if (id==4)
	 {
	  // Box drawing turns into mode 17; the preview shape is created on the next press, not here.
	  if (on) 
 	    {
    	 m_CurrentActionMode=17;
	     m_ImplantShape=null;
	     m_ImplantColor=m_Controller.getImplantColor(); 
		 setCursor(penCursor);
		}
		else
		{
		 m_CurrentActionMode=0;
 	     m_ImplantShape=null;
 	     setCursor(Cursor.getDefaultCursor());
		}
	 }
	 else  
     if (id==48)
     {
  	  m_ShowEveryFifth=on; 
     }
     else
     if (id==57)
     {
 	  m_FullCrossec=on; 
     } 
     else
     if (id==71)
     {
 	  m_ArchMirrorModeOn=on; 
     } 
     else
     if (id==58)
     {
      // Captures the focus slice rounded to the nearest integer, e.g. 12.5 becomes 13.
      if (on) m_NonFullRangeSlice=(int) (m_FocusSlice+0.5);	 
     }     
     // Every mode change repaints, including ids that matched no branch.
     repaint();    
 }
 
 private void inactivateNerves()
 {
  if (m_N2d!=null)
   for (int i=0;i<m_N2d.size();i++)
    m_N2d.get(i).setActivated(false);
 }
 
 /**
  * The tool popup is suppressed while drawing a nerve or while an object is attached; the point is
  * converted to screen coordinates for the container.
  */
 public void handlePopUp(MouseEvent me)
 {
  if (m_CurrentActionMode!=15 && !m_Attached && m_AllowToolPop)
   {
	Point p=me.getPoint();
	SwingUtilities.convertPointToScreen(p,this);
	m_CubeContainer.showPopup(p,this);   
   }   
 }

 
 public boolean handleMousePress(UserActionAdapter e)
 {
  boolean inGear=super.handleMousePress(e);
  Point pnt=e.getPoint();
 
  // Screen to panoramic coordinates with rounding: x becomes a spline column and y a z slice
  // offset by m_MinZ. E.g. x=51, offset 10, scale 2 gives (41/2+0.5)=21.
  pnt.x=(int) ((pnt.x-m_Xoffset)/m_ScaleFactor+0.5);
  pnt.y=(int) ((pnt.y-m_Yoffset)/m_ScaleFactor+0.5)+m_MinZ;
  
  if (!inGear)
  {
   if (m_CurrentActionMode==15)
   {
    // Clicks outside the spline columns add nothing, but the press is still consumed.
    if (pnt.x>=0 && pnt.x<m_SplineVec.size())
    {   
		// A single left click adds a point. A right or double click ends nerve drawing, and
		// m_DontPop keeps the popup from opening on the same click.
		if (!e.isRightDown() && e.getClickCount()<=1)
	     m_Controller.addNervePoint(convertTo3D(pnt));
	    else 
	    {
		 m_Controller.setNerveDrawing(false);
		 m_DontPop=true;
		}
		
    }
    inGear=true;
    }  
    else 
    if (m_CurrentActionMode==16)
    {
      if (pnt.x>=0 && pnt.x<m_SplineVec.size())
      {  
       m_Controller.addImplant(convertTo3D(pnt));
      }
      inGear=true;
    }  
    else
	if (m_CurrentActionMode==17)
	{
      // Box drawing works in raw screen coordinates, starting from a zero-size rectangle at the
      // press point.
      pnt=e.getPoint();
      m_ImplantShape=new Rectangle2D.Double(pnt.x,pnt.y,0.0,0.0);
      m_ImplantAnchor=new Point(pnt);
      inGear=true;  
    } 
   }
	return inGear;
}
 
/**
 * Selection press, in coordinates relative to the image offset but unscaled; contains() applies
 * the scale and m_MinZ itself.
 */
public boolean handleModelessPress(UserActionAdapter e)
{
  boolean inGear=false;
  Point pnt=e.getPoint();
  pnt.x=pnt.x-m_Xoffset;
  pnt.y=pnt.y-m_Yoffset;
  	
 
  // A double click on the attached object detaches it; a right double click flips the implant, and
  // a left one opens the object's dialog.
  if (m_AttachedObject!=null && m_AttachedObject.contains(pnt,m_ScaleFactor,m_MinZ) &&
      e.getClickCount()>1) 
  {
   m_AttachedObject.setAttached(false);
   repaint();
   if (e.isRightDown())
   {
      System.out.println("Double right");
    m_Controller.flipImplant();
   }
   else
    openDialog();
   inGear=true;
   }
   else
   if (e.isRightDown() && m_AttachedObject!=null && m_AttachedObject.activated()) 
   {  
    if (m_AttachedObject.getType()==1)
    {
        m_LastMousePoint=e.getPoint();
        inGear=true;
    }
    else if (m_AttachedObject.getType()!=2)
    {
       inGear = true;
       colorChangeAction(m_Controller);
    }     
   }
   else
   {  
    // Otherwise the object under the point is selected; shift lets findTarget pick a different
    // overlapping hit.
    activateObject(pnt,e.isShiftDown());   
    m_LastMousePoint = e.getPoint();
    if (m_Attached)
    {
     setCursor(crossHairCursor);
     inGear=true;
    }
   }
	return inGear;
 }
 
 public void openDialog()
 {
  super.openDialog();
     
  // type 2 is a nerve, type 1 an implant
  if (m_AttachedObject.getType()==2)
    m_Controller.openNerveDialog();
  else if (m_AttachedObject.getType()==1)
    m_Controller.openImplantDialog();    
 }
 
 
 /**
  * Hit-tests at the point, keeps the target that findTarget chooses and deactivates the other
  * hits. If nothing is hit, m_AttachedObject keeps its previous value while the controller is told
  * to deactivate.
  */
 public void activateObject(Point pnt, boolean changeTarget)
 {
	Vector<Model2D> targets;
	Model2D m,targetModel=null;
	int i;
	
	targets=gatherHitObjects(pnt,m_ScaleFactor,m_MinZ,1,1,true);
	
    if (targets.size()>0)
	{
	 int index=findTarget(m_AttachedObject,targets,changeTarget);
	 
     for (i=0;i<targets.size();i++)
     {
	  m=targets.get(i);
	  if (i==index) 
	  {
	   m_AttachedObject=m;
	   targetModel=m;
	  }
	  else m.setActivated(false);
  	 }
    }
   
	if (targetModel==null)
	{
	 m_Controller.deActivateObject();
	 setCursor(DEFAULT_CURSOR);
	}
	else 
	{   
     // Implants (1) and nerves (2) are activated by id through the controller; other models are
     // activated locally, and 3D ROIs also trigger a 3D repaint.
     if (targetModel.getType()==1 || targetModel.getType()==2)	
 	  m_Controller.activateObject(targetModel.getId());
     else
	 {
      targetModel.setActivated(true);
      if (targetModel.isROI3D()) m_Controller.repaintROI3D();
	 }
     m_Attached=true;
	 setCursor(crossHairCursor);
	}
	m_CubeContainer.setCurrentModel2D(targetModel);    
    repaint();
 }
 
 //====================================
 public void handleMouseMove(UserActionAdapter e)
 {
  Point pnt = e.getPoint();
  int x;
  int y; 
  
  if (m_Cube==null || m_SplineVec==null) return;

  
  // Truncates instead of rounding as the press handler does; the HU value is sampled at the first
  // spline vector of the column at height y, after the controller's rotation.
  x= (int) ((pnt.x-m_Xoffset)/m_ScaleFactor);
  y= (int) ((pnt.y-m_Yoffset)/m_ScaleFactor)+m_MinZ;   
  if (x>=0 && x < m_SplineVec.size() && y >= m_MinZ && y < m_MaxZ)
   {
	Vec3 vec3=m_SplineVec.get(x)[0];   
    Point3d p3d=new Point3d(vec3.x,vec3.y,y);
    p3d=m_Controller.rotatePoint(p3d);
    m_HU=m_Cube.getHU3x3(p3d,CubeOrientation.DIR_Z);
   
    repaint();
   }
   else
   {
	// Outside the image range the readout is reset to -1000.
	m_HU=-1000;
	repaint();
   }
     
  // The placement preview is centred horizontally on the cursor with its top edge at the cursor.
  if (m_CurrentActionMode==16 && m_MouseOn)
  {
    double w=m_ImplantShape.getWidth(),h=m_ImplantShape.getHeight();
    m_ImplantShape.setFrame(pnt.getX()-w/2,pnt.getY(),w,h); 
    repaint();    
  }
 }


public boolean handleMouseDrag(UserActionAdapter e)
{
     boolean inGear=false;
        
     if (m_CurrentActionMode==17)
     {
      Point pnt = e.getPoint();
      double prevX=m_ImplantAnchor.x;
      double prevY=m_ImplantAnchor.y;
           
      // The anchor corner is the press point, so dragging up or left flips the box
      // around it. Abs keeps the width and height non-negative.
      double w= Math.abs(pnt.x-prevX),maxX;
      double h= Math.abs(pnt.y-prevY),maxY;
      
      // Caps the box at 15 mm by 30 mm in screen pixels, e.g. scale 2 and 0.25 mm pixels give maxX
      // = 15*2/0.25 = 120.
      maxX=15.0*m_ScaleFactor/m_PixelSize_mm;
      maxY=30.0*m_ScaleFactor/m_PixelSize_mm;
      
      if (w>maxX) w=maxX; 
      if (h>maxY) h=maxY;
      
      // If the cursor is left of or above the anchor, the far corner moves so that the anchor
      // stays fixed.
      double cornerX=pnt.x<prevX ? prevX-w : prevX;
      double cornerY=pnt.y<prevY ? prevY-h : prevY;
      m_ImplantShape.setFrame(cornerX,cornerY,w,h);
      repaint();    
      inGear=true;  
     }
     else 
     {
     // Shift-drag on a scalable implant resizes its crown; the centre of the implant's bounds is
     // mapped from panoramic to screen coordinates.
     if (m_Attached && m_AttachedObject.getType()==1 && m_AttachedObject.canScale() &&
         e.isShiftDown()) 
     {
     	
      Rectangle2D bounds= ((Implant2D) m_AttachedObject).getPath().getBounds();
      int x=(int) (bounds.getX()+0.5*bounds.getWidth());
      int mx=(int) (x*m_ScaleFactor)+m_Xoffset;
      int my=(int) ((bounds.getY()+0.5*bounds.getHeight()-m_MinZ)*m_ScaleFactor)+m_Yoffset;
      int cx=e.getPoint().x;
      int cy=e.getPoint().y;
      int dx=(int) ((1.0*cx-m_LastMousePoint.x)/m_ScaleFactor); // voxel
      int dy=(int) ((1.0*cy-m_LastMousePoint.y)/m_ScaleFactor); // voxel
      boolean crows=true;
      
      // Squared screen distances to the implant centre: the flag passed as crows stays true unless
      // this move brings the cursor closer to the centre.
      double currDist=(double) ((mx-cx)*(mx-cx))+((my-cy)*(my-cy));
      double lastDist=(double) ((mx-m_LastMousePoint.x)*(mx-m_LastMousePoint.x))+
	                            ((my-m_LastMousePoint.y)*(my-m_LastMousePoint.y));
      if (currDist<lastDist) crows=false;                            
      
      if (x>=0 && x<m_SplineVec.size()) 
      {
       Vec3[] vec3=m_SplineVec.get(x);
       // Local frame at the column: ud points from spline vector 1 to 0, uh from 0 to 2, both
       // normalised, and uw is their cross product.
       Vec3 ud=vec3[0].sub(vec3[1]);
       ud=ud.scale(1/ud.len());
       Vec3 uh=vec3[2].sub(vec3[0]);
       uh=uh.scale(1/uh.len());
       Vec3 uw=Vec3.crossProduct(uh,ud);
       m_Controller.scaleCrown(dx,dy,crows,cy<my,uw,uh,false);
      }   
      m_LastMousePoint=e.getPoint();
      inGear=true;
     } 
     
     if (!inGear) inGear=super.handleMouseDrag(e);

     // Right-drag on an activated implant rotates it by a fixed step whose sign follows horizontal
     // movement; no movement counts as positive.
     if (!inGear && e.isRightDown() && m_AttachedObject!=null &&
         m_AttachedObject.getType()==1 &&
         m_AttachedObject.activated()) 
     {              
        int dx;

        dx = e.getPoint().x-m_LastMousePoint.x;
      
        m_Controller.axisRotateImplant(dx<0 ? -m_ImplantRotGradient: m_ImplantRotGradient,true);
        
        m_LastMousePoint=e.getPoint();
        inGear = true;
     }
        
     repaint(); 
     }
        
     return(inGear); 
}

public void handleMouseRelease(UserActionAdapter e)
{

	if (m_CurrentActionMode==17)
    {
     // Box centre x and top y are converted back to a spline column and z slice, using the same
     // rounding as the press handler.
     int x=(int) ((m_ImplantShape.getCenterX()-m_Xoffset)/m_ScaleFactor+0.5);
     int y=(int) ((m_ImplantShape.getMinY()-m_Yoffset)/m_ScaleFactor+0.5)+m_MinZ;
   
     if (x>=0 && x<m_SplineVec.size()) 
     {
      Point3d ctrlPnt=new Point3d();
      Vec3 a=m_SplineVec.get(x)[0];
      double w,h;
     
      ctrlPnt.set(a.x,a.y,y);
      w=m_ImplantShape.getWidth()/m_ScaleFactor; 
      // Truncates to whole panoramic pixels and adds 0.005, e.g. 37.8 becomes 37.005.
      w=(((int) w)+0.005)*100.0/100.0;
	  h=m_ImplantShape.getHeight()/m_ScaleFactor;
      h=(((int) h)+0.005)*100.0/100.0;
   	   
      m_Controller.addImplant(ctrlPnt,w,h);
	 }
    } 
    else
    if (m_CurrentActionMode == 2) 
    {
     if (m_CurrentAngle != null) 
      if (m_CurrentAngle.done()) 
       {
	    m_Controller.storeAngle();
        m_MeasuringOn=false; 
        repaint();
       }
    } 
    else
    if ( m_CurrentLength!=null && m_CurrentActionMode==3 && !m_PolyLength)
    {
      if (m_CurrentLength.getCtrlCnt()==2)
       {
        m_Controller.storeLength();
        m_MeasuringOn=false;
       }  
     }
     else
	 if (m_CurrentActionMode==6|| m_CurrentActionMode==7)
	 {
	  // The ROI is stored only once done() reports it complete; the argument is true for mode 6
	  // and false for mode 7.
	  if (m_CurrentROI.done())
      {   
	   calculateHUStatistics(m_CurrentROI);
	   m_Controller.storeROI(m_CurrentActionMode == 6);
       m_MeasuringOn=false;
      } 
	 }
	 else
	 if (m_Attached)
	 {
  		if (m_AttachedObject.moved())
  		{
	 	  int type=m_AttachedObject.getType(); 	
	 	  if (type==3)
		   m_Controller.updateLength((Length2D) m_AttachedObject);
		  else
		  if (type==4)
		   m_Controller.updateAngle((Angle2D) m_AttachedObject); 
		  else
	      if (type==5 ||  
		      type==6)
		   m_Controller.updateText((Text2D) (m_AttachedObject));
		  else
	      if (type==7 || 
		      type==8)
		  {
		   // HU statistics are recomputed unless the movement type is 2.
		   if (m_AttachedObject.getMovement()!=2)
			 calculateHUStatistics((ROI2D) (m_AttachedObject));
		   m_Controller.updateROI((ROI2D) (m_AttachedObject));
          }
		  else
  		  {
              // Nerve or implant control point: rebuilds the 3D point from the spline column, the
              // z value and the perpendicular plane distance.
              try
              {
                 m_AttachedPoint = m_AttachedObject.getAttachedPoint();
                 Point3d ctrlPnt= new Point3d();
                 double distance=m_AttachedPoint.getPlaneDistance();
              
                 Vec3 a=m_SplineVec.get((int) m_AttachedPoint.m_X)[0];
                 if (distance==0) 
                    ctrlPnt=new Point3d(a.x,a.y,m_AttachedPoint.m_Y);
                 else
                 {
                  Vec3 b;
                  double diffX,diffY;
              
                  // At the last column the direction comes from the previous column, since no next
                  // one exists.
                  if (m_AttachedPoint.m_X==m_SplineVec.size()-1)	 
                  {
                   b=m_SplineVec.get((int) m_AttachedPoint.m_X-1)[0];
                   diffX=a.x-b.x;
                   diffY=a.y-b.y;  
                  }
                  else
                  {
                   b=m_SplineVec.get((int) m_AttachedPoint.m_X+1)[0];      
                   diffX=b.x-a.x;
                   diffY=b.y-a.y;  
                  }

                  // Offsets along the perpendicular (-diffY, diffX), e.g. a=(10,20), b=(11,20),
                  // distance 3 gives (10,23).
                  ctrlPnt=new Point3d(a.x-diffY*distance,a.y+diffX*distance,m_AttachedPoint.m_Y);
                 }    
		       
                 if (m_Orientation.rotationSet()) 
                   ctrlPnt=m_Orientation.getRotationMatrix().rotatePoint(ctrlPnt);  
		       
                 m_Controller.move(ctrlPnt,m_AttachedPoint.getIndex(),m_AttachedObject.getMovement());
                }
                 catch (Exception ex)
                 {
                  ex.printStackTrace(System.out);
                 }
        	 } 
          } 
          else
		  {    
	      m_AttachedObject.setAttached(false);
		  repaint();
          }
          setCursor(DEFAULT_CURSOR);

         }
   
   // Attachment and drag state are always reset, whichever branch ran.
   m_Attached=false;
   m_Drag=false;
}  

public boolean setScale()
{
 boolean scaleChanged=super.setScale();

 // Keeps the placement preview matched to the new zoom.
 if (scaleChanged && m_CurrentActionMode==16)
     m_ImplantShape=m_Controller.getImplantShape(false,m_ScaleFactor);
 return(scaleChanged);
}

//===============================================================================================

protected void generate(Object source, boolean regen)
{
     // Base generation runs without regeneration; this class regenerates itself after the section
     // geometry and view options are set.
     super.generate(source,false);
      
     SliceControllerPan sc=(SliceControllerPan) source;
     m_SectionDistance=sc.getSectionDistance()/m_PixelSize_mm;
     m_SectionLine=sc.getCurrentSection();
     m_CrossSectionPeak=sc.getCurrentPeakSection();
     SliceViewOptions opts=sc.getSliceImageOptions(m_Position,m_ModuleKey);
     setSliceViewOptions(opts);

     if (regen) regenerate(true,false);
     m_SliceGenerationNeeded=false;
    }


public void paint(Graphics g)
{
 // Nothing is drawn until generation has produced an image and the cube has data.
 if (!m_GenerationState || m_Image==null || !m_Cube.dataAvailable()) return;
	
 Graphics2D g2=(Graphics2D) g;
	    

 g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
 g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
 super.paint(g2);
 // && binds tighter than ||: mode 16 with the mouse over the panel, or mode 17 once a box exists.
 if ((m_CurrentActionMode==16 && m_MouseOn) || 
     m_CurrentActionMode==17 && m_ImplantShape!=null)
 {
  g2.setColor(m_ImplantColor);
  g2.draw(m_ImplantShape);
    
    
  if (m_CurrentActionMode==17)
  {
   Font f=g2.getFont();
   g2.setFont(f.deriveFont(Font.BOLD,12));

   int x=(int) m_ImplantShape.getCenterX();
   int y=(int) m_ImplantShape.getMinY();
   // Box size in millimetres is screen pixels times pixel size divided by scale, e.g. 120*0.25/2 =
   // 15.0.
   String w=m_ValueFormatOneDes.format((m_ImplantShape.getWidth()*m_PixelSize_mm)/m_ScaleFactor);
   String h=m_ValueFormatOneDes.format((m_ImplantShape.getHeight()*m_PixelSize_mm)/m_ScaleFactor);
   g2.setColor(Color.BLACK);
   // Each label is drawn black one pixel down and right, then white on top, so it stays readable
   // on any background.
   g2.drawString(w,x+1,y+1);
   g2.setColor(Color.WHITE);
   g2.drawString(w,x,y);
   
   
   x=(int) m_ImplantShape.getMaxX();
   y=(int) m_ImplantShape.getCenterY();
   g2.setColor(Color.BLACK);
   g2.drawString(h,x+1,y+1);
   g2.setColor(Color.WHITE);
   g2.drawString(h,x,y);
   
   
   g2.setFont(f);
  }
 }   
}

 public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, 
                          boolean print, boolean color, boolean[] hideList)
 {
  // In clear view neither axial nor section lines are painted.
  if (m_ClearView) return;
  g.setStroke(new BasicStroke(1.0f));
  paintAxials(g,scale,xOffset,yOffset,print,color);
  paintSections(g,scale,xOffset,yOffset,print,color,hideList);
 }
 
 
 private void paintSections(Graphics2D g,double scale,int xOffset,int yOffset,
                            boolean print, boolean color, boolean[] hideList)
 {
  int x1,x2,y1,y2,tickLen,prevX=-1;
  double tx;
  Color c,labelColor;
 
  // Sections appear only on the panel at position 0; during a full-range print, they appear only
  // on the slice captured by mode 58.
  if (m_Position!=0 || (m_FullRangePrint && m_NonFullRangeSlice!=m_Slice)) return;
  
  // PaintSections only on frontal view
  
  if (!color) 
  {
   c=Color.WHITE;
   labelColor=Color.DARK_GRAY; 
  }
  else 
  {
   c=CubeOrientation.SAGITTAL; 
   labelColor=c;
  }
  Color fullColor=CubeOrientation.TERTIARY_SAGITTAL;
  g.setStroke(new BasicStroke(1.0f));      
   
   
  tickLen=30;
  x2=x1=(int) (m_SectionLine*scale+0.5)+xOffset;
  
  if (print)
  {
   x1=x2=(int) (m_SectionLine*scale+0.5)+xOffset;
   y1=yOffset;
   y2=(int) (m_Height*scale)+yOffset;
   // For print, lines span the scaled image height and ticks are one sixteenth of the scaled cube
   // height; on screen, lines span the panel height with a 2-pixel margin.
   tickLen=(int) (m_Cube.getSizeZ()*scale/16.0+0.5);
  }
  else
  {
   y2=this.getHeight()-2;
   y1=2;
  }
  
  if (m_SectionLine==m_HighlightedSection) g.setColor(Color.WHITE);
  else
  g.setColor(c);

  int ordAddition=1;
  if (m_FullCrossec) 
		  ordAddition=(int) (m_SectionLine/m_SectionDistance)-m_FocusSection+1;
  
  if (hideList!=null && hideList[m_FocusSection+ordAddition-1]) {}
  else
  if (m_ShowSections && (!m_ShowEveryFifth || m_FocusSection+1==1 ||
		                 (m_FocusSection+ordAddition)%5==0))
   g.drawLine(x1,y1,x2,y2);
  else
  {
     g.drawLine(x1,y1,x2,y1+tickLen); 
     g.drawLine(x1,y2,x2,y2-tickLen);
  }
  
  if (m_ShowAllSections)
  {
   if (!color) c=Color.WHITE; 
   else 
   if (m_FullCrossec || print) c=CubeOrientation.SAGITTAL;
   else
   c=CubeOrientation.SECONDARY_SAGITTAL;

   int slice=1;
        
   // Walks from the leftmost section to the current one (i=0 redraws the current line and gives it
   // its label); left sections beyond the grid (i > focus) use the tertiary color on screen.
   for (int i=m_FocusSection+ordAddition-1;i>-1;i--)
   {
    slice=(int) (m_SectionLine-i*m_SectionDistance+0.5);
        
    tx=m_SectionLine-i*m_SectionDistance;
    
    // Skips columns outside the rotated spline, including its last column.
    if ((int) tx>=0 && (int) tx < m_SplineVecRotated.size()-1 && 
	    (hideList==null || !hideList[m_FocusSection-i+ordAddition-1]))
    {
     x2=x1=(int) (tx*scale+0.5)+xOffset;
        
     if (slice==m_HighlightedSection) g.setColor(Color.WHITE);
     else    
     if (i>m_FocusSection && !print) g.setColor(fullColor);
     else 
	  g.setColor(c);
   
   
     if (m_ShowSections && (!m_ShowEveryFifth ||
                            (m_FocusSection-i+1==1 && !m_FullCrossec) ||
                            ((m_FocusSection-i+ordAddition)%5==0))) 
      g.drawLine(x1,y1,x2,y2);
     else
     {
      g.drawLine(x1,y1,x2,y1+tickLen); 
      g.drawLine(x1,y2,x2,y2-tickLen);
     }   
     // In every-fifth mode, only labelled ordinals get numbers, plus the first one in grid mode.
     if (!(m_FocusSection-i+1==1 && !m_FullCrossec) && 
	    m_ShowEveryFifth && (m_FocusSection-i+ordAddition)%5!=0) continue;
	 
     if (m_ShowNumbers && m_OrdinalSectionLabels) 	 
      if (paintSectionLabel(g,m_FocusSection-i+ordAddition,x1,y1,prevX,labelColor))
       prevX=x1;
    }
   }    
   int gridNextCnt=m_VisibleSectionCnt-m_FocusSection;
   int fullNextCnt=(int) ((m_Width-m_SectionLine)/m_SectionDistance)+1;
        
   int max=m_FullCrossec ? fullNextCnt: gridNextCnt;
        
   for (int i=1;i<max;i++)
   {
    slice=(int) (m_SectionLine+i*m_SectionDistance+0.5);

    tx=m_SectionLine+i*m_SectionDistance;
    
    if (tx < m_SplineVecRotated.size() && 
	    (hideList==null || !hideList[m_FocusSection+i+ordAddition-1]))
    {
     x2=x1=(int) (tx*scale+0.5)+xOffset;
        
     if (slice==m_HighlightedSection) g.setColor(Color.WHITE);
     else
	 if (i>=gridNextCnt && !print) g.setColor(fullColor);
	 else
	 g.setColor(c);
	 
     if (m_ShowSections && (!m_ShowEveryFifth ||
                            (m_FocusSection+i+1==1 && !m_FullCrossec) ||
                            ((m_FocusSection+i+ordAddition)%5==0)))
     g.drawLine(x1,y1,x2,y2);
     else
     {
      g.drawLine(x1,y1,x2,y1+tickLen); 
      g.drawLine(x1,y2,x2,y2-tickLen);
     }
        
     if (m_ShowEveryFifth && (m_FocusSection+i+ordAddition)%5!=0) continue;
     
     if (m_ShowNumbers && m_OrdinalSectionLabels) 	
      if (paintSectionLabel(g,m_FocusSection+i+ordAddition,x1,y1,prevX,labelColor))
       prevX=x1;
    }
   }
  }
  if (m_ArchMirrorModeOn)
  {
	 x2=x1=(int) (m_CrossSectionPeak*scale+0.5)+xOffset; 
	 g.setColor(new Color(204,0,204));
	 g.drawLine(x1,y1,x2,y2);
  }
 }
        
/**
 * Draws the ordinal below y unless it would overlap the previous label: the first label always
 * appears, later ones only if more than the string width plus 3 pixels away. It returns whether
 * the label was drawn so the caller advances prevX.
 */
private boolean paintSectionLabel(Graphics2D g,int section, int x, int y, int prevX, Color color)
{
 boolean paint=false;
 String str=""+section;
 int strw,dist,yoff;
 
 
 if (prevX<0) paint=true;
 else
 {
  strw=g.getFontMetrics().stringWidth(str);
  dist=Math.abs(prevX-x); 
  if (dist>strw+3) paint=true;
 }  

 if (paint)
 { 
  yoff=g.getFont().getSize()+4;
  CubeOrientation.paintOrdinalText(g,""+section,x-4,y+yoff,color);
 }

 return(paint);
}

BufferedImage m_OneToOne=null;
int[] m_ClearBuffer=null;

/**
 * Draws every projected implant onto the plan image at the current scale, limited to the z range.
 */
public void paintImplants(boolean print, boolean color)
{
 Implant2D implant;

 if (m_I2d==null) return;
 for (int i=0;i<m_I2d.size();i++)
 {
  implant=m_I2d.get(i);
  implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, m_MinZ, m_MaxZ,
   true);
 }	 
}

}
