/*
 * Shows one resliced cross-section of a VoxelCube in a Swing panel, with rulers, axial and
 * panoramic cursor lines, orientation labels and 2D annotations. Slice-controller events copy the
 * section geometry into fields. setSlice picks this panel's section as the focus plus its position
 * times the spacing, handleSection derives the corner and unit vectors, setScale fits the image to
 * the panel, and regenerate samples the cube into m_Image. paint draws a cached scaled copy and
 * then the overlays. Mouse handlers either turn and shift the cube orientation or edit
 * measurements and attached objects, reporting to the PlanActionController. While
 * m_GenerationState is off, events only raise m_SliceGenerationNeeded, and a later REGENERATE
 * event calls generate.
 */
package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.PlanActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.Text2D;
import torrotor.res.ResImg3D;

import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;

public class SectionalPlanPanelReslice extends JPanel implements ActionModeChangeListener, SliceChangeListener, IPrintablePanel, IScrollablePanel {
    private PlanActionController m_Controller;
    /**
     * When set, a drag moves m_AttachedObject, a release reports it to the controller and clears
     * this flag again, and handlePopUp shows no popup.
     */
    private boolean m_Attached = false;
    private PointProjection m_AttachedPoint = null;
    private Model2D m_AttachedObject = null;
    protected Length2D m_CurrentLength = null;
    protected Angle2D m_CurrentAngle = null;
    protected Text2D m_CurrentText = null;
    /**
     * Points at m_OrigPlanImage during paintAccessories; paintAnnotations draws lengths, angles
     * and texts into it before it is blitted over the section.
     */
    private BufferedImage m_PlanImage;
    /**
     * The Rot* vectors come from the controller's rotated sections and are what the cube is
     * sampled with; handleSection rebuilds them for m_CurrentSlice and may swap width and height.
     */
    protected Vec3 m_RotUnitHeight;
    protected Vec3 m_RotUnitWidth;
    protected Vec3 m_RotCorner;
    protected Vec3 m_RotNormal;
    /**
     * The unrotated counterparts come from getSections and are used to turn panel points back into
     * cube positions (mouse HU lookup, attached-point moves); handleSection rebuilds them together
     * with the rotated set.
     */
    protected Vec3 m_UnitHeight;
    protected Vec3 m_UnitWidth;
    protected Vec3 m_Corner;
    protected Vec3 m_Normal;
    protected CubeOrientation m_Orientation;
    protected int m_Width;
    protected int m_Height;
    /**
     * m_MinZ and m_MaxZ bound the shown vertical data range; m_Height is kept as their difference,
     * and image row 0 corresponds to cube Z m_MinZ.
     */
    protected int m_MinZ;
    protected int m_MaxZ;
    /**
     * Panel margin in pixels; setScale subtracts it twice from each panel dimension, and the
     * rulers are drawn on it.
     */
    protected int BORDER = 1;
    protected VoxelCube m_Cube;
    protected Color m_Color;
    protected BufferedImage m_Image;
    protected BufferedImage m_LastImage;
    protected boolean m_FullRangePrint = false;
    /**
     * Gate for all sampling and painting; when off, paint returns early and most events only set
     * m_SliceGenerationNeeded.
     */
    protected boolean m_GenerationState = false;
    /**
     * Raised when an event arrives while generation is off; a REGENERATE event then runs generate
     * only if this flag and m_GenerationState are both set, and generate clears it.
     */
    protected boolean m_SliceGenerationNeeded = false;
    protected boolean m_AnnoGenerationNeeded = false;
    protected boolean m_ModelGenerationNeeded = false;
    /**
     * Polled after every slab slice in getSliceAsBufferedImage; when it is set, the display image
     * is abandoned, the flag is cleared and null is returned, so regenerate keeps the previous
     * image.
     */
    private volatile boolean regenAbortRequested;
    protected int m_AxialSlice;
    protected int m_VisibleAxialCnt;
    protected int m_FocusAxial;
    /**
     * These distances are stored in pixels, i.e. the controller's millimetre value divided by
     * m_PixelSize_mm; e.g. 2 mm at 0.25 mm per pixel becomes 8.
     */
    protected double m_AxialDistance;
    protected double m_Thickness;
    protected double m_Distance;
    protected int m_VisiblePanoramaCnt;
    protected int m_FocusPanorama;
    protected double m_PanoramaDistance;
    protected ArrayList<Vec3[]> m_RotSections;
    protected ArrayList<Vec3[]> m_Sections;
    protected double m_PixelSize_mm;
    /**
     * Multiplies the fit-to-panel scale in setScale; the wheel changes it by a factor of 0.95 per
     * notch and keeps it strictly between 0.4 and 4.0.
     */
    protected double m_ZoomFactor = 1.0;
    /**
     * Panel pixel where image pixel (0,0) is drawn; negative when a zoomed image is larger than
     * the panel and has been shifted.
     */
    protected int m_Xoffset = 0;
    protected int m_Yoffset = 0;
    /**
     * Image-pixel anchor of the last wheel zoom, clamped into the image; -1 means no anchor, so
     * setScale centres the image.
     */
    protected int m_WheelZoomCenterX = -1;
    protected int m_WheelZoomCenterY = -1;
    /**
     * Panel pixels per image pixel, the smaller of the width and height fits computed in setScale.
     */
    protected double m_ScaleFactor = 1.0;
    protected MouseWheelListener m_MouseWheelListener;
    protected MouseWheelListener m_ZoomMouseWheelListener;
    protected MouseWheelListener m_LayerMouseWheelListener;
    /**
     * Offset of this panel from the focus section in units of m_Distance; setSlice adds position
     * times distance to the focus slice, and only position 0 reacts to some in-progress focus and
     * thickness changes.
     */
    protected int m_Position;
    protected int m_FullRangePosition = 0;
    /**
     * Focus index and visible panel count come from the controller's panel grid for m_ModuleKey
     * and feed the ordinal section labels.
     */
    protected int m_Focus = 2;
    protected int m_VisibleCnt = 5;
    /**
     * Index into m_RotSections and m_Sections that handleSection reads; setSlice sets it by
     * rounding the computed section position.
     */
    protected int m_CurrentSlice = 0;
    protected double m_FocusSlice = 0.0D;
    protected boolean m_AngleMeasuring = false;
    protected boolean m_LengthMeasuring = false;
    protected boolean m_ArrowAdding = false;
    protected boolean m_TextAdding = false;
    protected boolean m_PolyLength = false;
    protected boolean m_MeasuringOn = false;
    protected boolean m_ShowRulers = true;
    protected boolean m_ShowNumbers = true;
    protected boolean m_OrdinalSectionLabels = false;
    protected boolean m_ShowAxial = true;
    protected boolean m_ShowAllAxial = true;
    protected boolean m_ShowPanoramic = true;
    protected boolean m_ShowAllPanoramic = true;
    protected boolean m_ShowNerves = true;
    protected boolean m_ShowImplants = true;
    protected boolean m_ClearView = false;
    protected boolean m_MouseOn = false;
    protected boolean m_Mirrored = false;
    protected boolean m_CubeEditing = false;
    protected boolean m_FullCrossec = false;
    protected AbstractUI m_CubeContainer;
    private DecimalFormat m_ValueFormat = new DecimalFormat("0.00");
    protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(0);
    protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));
    protected static final Cursor handCursor = ResImg3D.getCursor("hand.gif", new Point(12, 8));
    protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16, 16));
    protected static final Cursor rotateCursor = ResImg3D.getCursor("rotate.gif", new Point(8, 8));
    private RectangularShape m_ImplantShape;
    private Color m_ImplantColor;
    protected String m_ModuleKey;
    protected int m_HU;
    protected Vector<Length2D> m_Lengths = new Vector<>();
    protected Vector<Angle2D> m_Angles = new Vector<>();
    protected Vector<Text2D> m_Texts = new Vector<>();
    private boolean m_Selected = false;
    /**
     * Forces a full resample in getSliceAsBufferedImage even when the caller asks to reuse old
     * data; set by every geometry change and cleared when the sampling starts.
     */
    private boolean m_OldDataInvalid = true;
    /**
     * setSlice derives these labels; paintCursors shows m_OrdinalLabel + 1 normally,
     * m_OrdinalLabel + m_OrdinalAddition in full cross-section mode, or m_PanoramicLabel as a
     * decimal when ordinal labels are off.
     */
    private int m_OrdinalLabel;
    private int m_OrdinalAddition = 1;
    private double m_PanoramicLabel;
    protected int m_HighlightedPanorama = -1;
    protected int m_HighlightedAxial = -1;
    protected Point m_LastMousePoint;
    protected boolean m_Quickshot = false;
    protected boolean m_AllowToolPop = true;
    /**
     * Set by any drag and reset after every release, so a right-button drag never opens the popup
     * menu.
     */
    protected boolean m_DontPop = false;
    /**
     * Result of checkSwapState; when true, width and height vectors are exchanged and the cursor
     * lines and labels use the swapped layout.
     */
    private boolean m_SwapDimensions = false;
    /**
     * Panel-sized image holding the scaled section plus rulers; paint reuses it until something
     * sets it to null (regenerate, ruler or clear-view toggles, cube clearing).
     */
    BufferedImage m_ScaleCopy;
    
    /**
     * The visible height starts as the full cube Z size with m_MinZ 0 until a range event narrows
     * it. Entering the panel reports m_CurrentSlice to the controller as the highlighted section
     * and leaving reports -1. The panel starts with the zoom wheel listener installed.
     */
    public SectionalPlanPanelReslice(VoxelCube cube, CubeOrientation orientation, AbstractUI container, PlanActionController controller, Color color,  int position, String moduleKey){
        this.m_CubeContainer = container;
        this.m_Position = position;
        this.m_Cube = cube;
        this.m_Orientation = orientation;
        this.m_Color = color;
        this.m_ModuleKey = moduleKey;
        this.m_MinZ = 0;
        this.m_MaxZ = this.m_Cube.getSizeZ();
        this.m_Height = this.m_MaxZ;
        setBackground(Color.BLACK);
        this.m_Controller = controller;
        addMouseMotionListener(new MouseMotionAdapter(){
        	public void mouseMoved(MouseEvent me){
        		SectionalPlanPanelReslice.this.handleMouseMove(me);
        	}
        	
        	public void mouseDragged(MouseEvent me){
        		SectionalPlanPanelReslice.this.m_DontPop = true;
        		SectionalPlanPanelReslice.this.handleMouseDrag(me);
        	}
        });
        addMouseListener(new MouseAdapter(){
        	public void mousePressed(MouseEvent me){
        		SectionalPlanPanelReslice.this.handleMousePress(me);
        	}
        	
        	public void mouseReleased(MouseEvent me){
        		SectionalPlanPanelReslice.this.handleMouseRelease(me);
        	    // Opens the popup only for a right-button release that was not preceded by a drag;
        	    // m_DontPop is then cleared for the next click.
        	    if (SwingUtilities.isRightMouseButton(me)&& !SectionalPlanPanelReslice.this.m_DontPop) {
        	    	SectionalPlanPanelReslice.this.handlePopUp(me);
        	    }
        	    SectionalPlanPanelReslice.this.m_DontPop = false;
        	}
        	
        	public void mouseEntered(MouseEvent me){
        		SectionalPlanPanelReslice.this.m_MouseOn = true;
        		SectionalPlanPanelReslice.this.m_Controller.setHighlitedSection(SectionalPlanPanelReslice.this.m_CurrentSlice);
        	}
        	
        	public void mouseExited(MouseEvent me){
        		SectionalPlanPanelReslice.this.m_MouseOn = false;
        		SectionalPlanPanelReslice.this.m_Controller.setHighlitedSection(-1);
        		SectionalPlanPanelReslice.this.repaint();
        	}
        });
        
        setZoomMode();
    }
  
    public void handlePopUp(MouseEvent me)
    {
      // No popup while an object is attached or while tool popups are switched off; the point is
      // converted to screen coordinates before it is handed to the container.
      if ((this.m_Attached) || (!this.m_AllowToolPop)) {
        return;
      }
      Point p = me.getPoint();
      SwingUtilities.convertPointToScreen(p, this);
      this.m_CubeContainer.showPopup(p, this);
    }
    
    /**
     * Maps the panel point to image coordinates by removing the offset, dividing by the scale and
     * adding m_MinZ to y; e.g. offset (10,10), scale 2 and MinZ 40 turn (110,70) into x 50, y 70.
     * Inside the image the cube position is m_Corner plus x unit widths with z set to y, rotated
     * by the controller, and its HU value is sampled; outside the image HU is set to -1000.
     */
    public void handleMouseMove(MouseEvent e)
    {
      Point pnt = e.getPoint();
      int x = (int)((pnt.x - this.m_Xoffset) / this.m_ScaleFactor);
      int y = (int)((pnt.y - this.m_Yoffset) / this.m_ScaleFactor) + this.m_MinZ;
      if (this.m_MouseOn) {
        if ((x >= 0) && (x < this.m_Width) && (y >= this.m_MinZ) && (y < this.m_MaxZ)) {
          Vec3 v = new Vec3(this.m_Corner);
          v = v.add(this.m_UnitWidth.scale(x));
          Point3d rotatedPnt = this.m_Controller.rotatePoint(new Point3d(v.x, v.y, y));
          this.m_HU = this.m_Cube.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
        } else {
          this.m_HU = -1000;
        }
        repaint();
      }
    }
    
    /**
     * Press points are rounded to the nearest image pixel (+0.5 before truncation) and shifted by
     * m_MinZ. In cube-editing mode the right button shows the rotate cursor and records the start
     * point used by handleMouseDrag's angle difference, and the left button shows the hand cursor.
     */
    public void handleMousePress(MouseEvent e)
    {
      this.m_LastMousePoint = e.getPoint();
      Point pnt = e.getPoint();
      pnt.x = ((int)(((pnt.x - this.m_Xoffset) / this.m_ScaleFactor) + 0.5D));
      pnt.y = (((int)(((pnt.y - this.m_Yoffset) / this.m_ScaleFactor) + 0.5D)) + this.m_MinZ);
      System.out.println("e.getPoint " + e.getPoint() + " scaled " + pnt);
      if (this.m_CubeEditing) {
        if (SwingUtilities.isRightMouseButton(e)) {
          if (rotateCursor != null) {
            setCursor(rotateCursor);
          }
          this.m_LastMousePoint = e.getPoint();
        } else if ((SwingUtilities.isLeftMouseButton(e)) && 
          (handCursor != null)) {
          setCursor(handCursor);
        }
      }
    }

    /**
     * Requires m_AttachedObject to be non-null. Type 2 opens the nerve dialog, and type 1 opens
     * the implant dialog unless the right flag is set. Types 5 and 6 are treated as Text2D: an
     * input dialog is prefilled with the current text, and a cancelled dialog (null result) leaves
     * it unchanged; otherwise the new text is stored and reported through updateText.
     */
    public void openDialog(boolean right) {
      int type = this.m_AttachedObject.getType();
      if (type == 2)
        this.m_Controller.openNerveDialog();
      else
      if (type == 1)
      {
        if (!right)
          this.m_Controller.openImplantDialog();
      }
      else if ((type == 6) || (type == 5))
      {
        String[] vals = null;
        String inputs = ((Text2D)this.m_AttachedObject).getValue();
        Object input = JOptionPane.showInputDialog(this, null, 
          ImagingLabels.L_AnnotationText, 
          1, 
          null, vals, 
          inputs);
        if (input != null) {
          ((Text2D)this.m_AttachedObject).setValue((String)input);
          this.m_Controller.updateText((Text2D)this.m_AttachedObject);
        }
      }
    }

    /**
     * In cube-editing mode a right drag turns the cube around the section normal by the change of
     * the mouse angle about the panel centre. The other handled drag shifts the cube by pixel
     * deltas along the rotated width and height. Outside editing, the point is mapped to image
     * pixels and either extends the current measurement or moves the attached object. Every
     * editing step updates m_LastMousePoint, so each step is incremental.
     */
    public void handleMouseDrag(MouseEvent e) {
      if (this.m_CubeEditing) {
        if (SwingUtilities.isRightMouseButton(e)) {
          double a0 = getAngle(this.m_LastMousePoint);
          double a1 = getAngle(e.getPoint());
          // The difference is folded into the range -pi to pi so that crossing atan2's ±pi seam
          // gives a small turn: a0 3.0 and a1 -3.0 give -6.0, which becomes 2pi - 6.0, about 0.28.
          double da = a1 - a0;
          while (da > 6.283185307179586D)
            da -= 6.283185307179586D;
          while (da < -6.283185307179586D) {
            da += 6.283185307179586D;
          }
          if (da > 3.141592653589793D) da = -6.283185307179586D + da;
          if (da < -3.141592653589793D) da = 6.283185307179586D + da;
          // When mirrored, the angle is negated and the axis is taken as height × width instead of
          // width × height.
          if (this.m_Mirrored) da *= -1.0D;
          this.m_Orientation.rotate(this.m_Mirrored ? 
            Vec3.crossProduct(this.m_RotUnitHeight, this.m_RotUnitWidth) : 
            Vec3.crossProduct(this.m_RotUnitWidth, this.m_RotUnitHeight), da);
          // cubeExplored is sent on every drag step, and handleMouseRelease sends cubeTurned once
          // the button is released.
          this.m_Orientation.cubeExplored();
          this.m_LastMousePoint = e.getPoint();
        } else if ((e.getModifiers() & 0x10) != 0) {
          int dx = e.getPoint().x - this.m_LastMousePoint.x;
          int dy = e.getPoint().y - this.m_LastMousePoint.y;
          if ((dx != 0) || (dy != 0)) {
            // The horizontal delta is negated in mirrored views so that the cube follows the mouse
            // on screen.
            if (this.m_Mirrored) dx *= -1;
            this.m_Orientation.translate(this.m_RotUnitWidth, this.m_RotUnitHeight, dx, dy);
            this.m_Orientation.cubeExplored();
          }
          this.m_LastMousePoint = e.getPoint();
        }
      } else {
        Point pnt = e.getPoint();
        pnt.x = ((int)(((pnt.x - this.m_Xoffset) / this.m_ScaleFactor) + 0.5D));
        pnt.y = (((int)(((pnt.y - this.m_Yoffset) / this.m_ScaleFactor) + 0.5D)) + this.m_MinZ);
        if (this.m_LengthMeasuring) {
          // The mirror sign (-1 or 1) is passed with the point so that the measurement stores
          // coordinates matching the mirrored drawing done by paintAnnotations.
          this.m_CurrentLength.replaceLastPnt(pnt, this.m_Mirrored ? -1 : 1, 1);

          repaint();
        }
        else if (this.m_AngleMeasuring) {
          this.m_CurrentAngle.replaceLastPnt(pnt, this.m_Mirrored ? -1 : 1, 1);

          repaint();
        } else if (this.m_Attached) {
          int type = this.m_AttachedObject.getType();
          // Types 3 to 6 move through Length2D.move with the mirror sign; other objects get the
          // plain image point.
          if ((type == 3) || (type == 4) || (type == 6) || (type == 5)) {
            ((Length2D)this.m_AttachedObject).move(pnt, this.m_Mirrored ? -1 : 1, 1);
          }
          else {
            this.m_AttachedObject.move(pnt);
          }
          repaint();
        }
      }
    }

    /**
     * A cube-editing release ends the turn with cubeTurned. For an attached object that moved,
     * measurements and texts are reported and detached, and other objects are turned into 3D
     * control moves for the controller. A finished angle, or a two-point length outside polyline
     * mode, is stored through the controller and measuring ends.
     */
    public void handleMouseRelease(MouseEvent e) {
      if (this.m_CubeEditing) {
        this.m_Orientation.cubeTurned();
        setCursor(DEFAULT_CURSOR);
      }
      else if (this.m_Attached) {
        if (this.m_AttachedObject.moved()) {
          int type = this.m_AttachedObject.getType();
          if (type == 3) {
            this.m_Controller.updateLength((Length2D)this.m_AttachedObject);
            this.m_AttachedObject.setAttached(false);
          }
          else if (type == 4) {
            this.m_Controller.updateAngle((Angle2D)this.m_AttachedObject);
            this.m_AttachedObject.setAttached(false);
          }
          else if ((type == 5) || (type == 6)) {
            this.m_Controller.updateText((Text2D)this.m_AttachedObject);
            this.m_AttachedObject.setAttached(false);
          }
          else
          {
            // A movement of 0 moves the whole object: its 2D translation becomes the 3D
            // displacement translation.x unit widths plus translation.y unit heights (the corner
            // is added and subtracted again), e.g. (3,4) gives 3·width + 4·height.
            if (this.m_AttachedObject.getMovement() == 0)
            {
              Point2f translation = this.m_AttachedObject.getTranslation();

              Point3d ctrlPnt = new Point3d();
              Vec3 v = new Vec3(this.m_RotCorner);
              v = v.add(this.m_RotUnitWidth.scale(translation.x));
              v = v.add(this.m_RotUnitHeight.scale(translation.y));
              v = v.sub(this.m_RotCorner);
              ctrlPnt.x = v.x;
              ctrlPnt.y = v.y;
              ctrlPnt.z = v.z;
              this.m_Controller.move(ctrlPnt);
            } else {
              // Any other movement moves one control point: m_Corner plus its truncated x along
              // the unit width, minus its truncated plane distance along the normal, with z taken
              // from the point's y. The result is rotated when the orientation has a rotation,
              // then sent with the point's index and movement.
              this.m_AttachedPoint = this.m_AttachedObject.getAttachedPoint();
              Point3d ctrlPnt = new Point3d();
              Vec3 v = new Vec3(this.m_Corner);
              v = v.add(this.m_UnitWidth.scale((int)this.m_AttachedPoint.m_X));
              v = v.add(this.m_Normal.scale((int)(-1.0D * this.m_AttachedPoint.getPlaneDistance())));
              ctrlPnt.x = v.x;
              ctrlPnt.y = v.y;
              ctrlPnt.z = this.m_AttachedPoint.m_Y;
              if (this.m_Orientation.rotationSet()) {
                ctrlPnt = this.m_Orientation.getRotationMatrix().rotatePoint(ctrlPnt);
              }
              this.m_Controller.move(ctrlPnt, 
                this.m_AttachedPoint.getIndex(), this.m_AttachedObject.getMovement());
            }
          }
        }
        else {
          // An attached object that did not move is only detached and redrawn.
          this.m_AttachedObject.setAttached(false);

          repaint();
        }

        setCursor(DEFAULT_CURSOR);
        this.m_Attached = false;
      }
      else if (this.m_AngleMeasuring)
      {
        if (this.m_CurrentAngle.done()) {
          this.m_Controller.storeAngle();
          this.m_MeasuringOn = false;

          repaint();
        } 
      } else if ((this.m_LengthMeasuring) && 
        (!this.m_PolyLength) && (this.m_CurrentLength.getCtrlCnt() == 2))
      {
        this.m_Controller.storeLength();
        this.m_MeasuringOn = false;
      }
    }
   
    /**
     * Dispatches controller events by id. Most branches copy geometry from the
     * SliceControllerReslice source, then call setSlice (which runs handleSection), then setScale,
     * and finally regenerate. The pixel size must be read before any millimetre value is divided
     * by it. When generation is off, most branches only set m_SliceGenerationNeeded.
     */
    public void sliceChangePerformed(SliceChangeEvent event){
    	int id = event.getID();
    	boolean changeOn = event.getChangeState();
    	if (id == SliceChangeEvent.REGENERATE){
    		// Acts only if generation is on and a change was deferred earlier; generate then
    		// reloads everything and clears the flag.
    		if ((this.m_GenerationState) && (this.m_SliceGenerationNeeded)) generate(event.getSource());
    	}else if (id == SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE){
    		// Acts only once the change has ended (change state false). The width is rounded to
    		// whole pixels, e.g. 40.1 mm at 0.25 mm per pixel gives 160.4 and then 160. Zoom and
    		// anchor are reset before rescaling.
    		if (!(changeOn)) {
                if (this.m_GenerationState) {
                  SliceControllerReslice sc = (SliceControllerReslice)event.getSource();
                  this.m_RotSections = sc.getRotatedSections(true);
                  this.m_Sections = sc.getSections();
                  this.m_PixelSize_mm = sc.getPixelSize();
                  this.m_Width = ((int)(sc.getSectionWidth() / this.m_PixelSize_mm + 0.5D));
                  this.m_Thickness = sc.getSectionThickness();
                  this.m_Distance = (sc.getSectionDistance() / this.m_PixelSize_mm);

                  setSlice(sc.getCurrentSection(), this.m_Distance);

                  this.m_PanoramaDistance = (sc.getPanoramicDistance() / this.m_PixelSize_mm);
                  this.m_ZoomFactor = 1.0D;
                  this.m_WheelZoomCenterX = -1;
                  this.m_WheelZoomCenterY = -1;
                  setScale();
                  this.m_OldDataInvalid = true;

                  regenerate(true, false);
                } else {
                  this.m_SliceGenerationNeeded = true; }
             }	
    	}
		else if (id == SliceChangeEvent.SECTIONAL_FOCUS_CHANGE)
        {
          if (this.m_GenerationState)
          {
            // While the focus is still changing, only the position-0 panel resamples, and the
            // others wait for the final event. The final event also rescales but keeps the zoom
            // factor.
            if (changeOn)
            {
              if (this.m_Position == 0) {
                SliceControllerReslice sc = (SliceControllerReslice)event.getSource();
                this.m_Thickness = sc.getSectionThickness();
                this.m_PixelSize_mm = sc.getPixelSize();
                this.m_Distance = (sc.getSectionDistance() / this.m_PixelSize_mm);

                setSlice(sc.getCurrentSection(), this.m_Distance);

                this.m_OldDataInvalid = true;

                regenerate(true, false);
              }
            }
            else
            {
              SliceControllerReslice sc = (SliceControllerReslice)event.getSource();
              this.m_PixelSize_mm = sc.getPixelSize();
              this.m_Distance = (sc.getSectionDistance() / this.m_PixelSize_mm);

              setSlice(sc.getCurrentSection(), this.m_Distance);

              setScale();
              this.m_OldDataInvalid = true;

              regenerate(true, false);
            }
          }
          else this.m_SliceGenerationNeeded = true; 
        }
    	else if (id == SliceChangeEvent.SECTIONAL_THICKNESS_CHANGE) {
    		// The position-0 panel follows a thickness change while it is in progress, and all
    		// panels follow it when it ends; the slab depth in getOffsets depends on m_Thickness,
    		// so the image is resampled.
    		if ((this.m_Position == 0) || (!(changeOn))) {
    			if (this.m_GenerationState) {
    				SliceControllerReslice sc = (SliceControllerReslice)event.getSource();
    				this.m_Thickness = sc.getSectionThickness();
    				this.m_ZoomFactor = 1.0D;
    				this.m_WheelZoomCenterX = -1;
    				this.m_WheelZoomCenterY = -1;
    				setScale();
    				this.m_OldDataInvalid = true;
    				regenerate(true, false);
    			}else{
    				this.m_SliceGenerationNeeded = true; 
    			}
    		}	
    	} 
    	else if ((id == SliceChangeEvent.AXIAL_FOCUS_CHANGE) || (id == SliceChangeEvent.PANORAMIC_DISTANCE_CHANGE))
        {
          // Only cursor positions change here, so no resampling is needed: the lines are drawn
          // over the cached image on repaint.
          if (this.m_GenerationState) {
            SliceControllerReslice sc = (SliceControllerReslice)event.getSource();
            this.m_AxialSlice = sc.getCurrentAxial();
            this.m_PixelSize_mm = sc.getPixelSize();
            this.m_AxialDistance = (sc.getAxialDistance() / this.m_PixelSize_mm);
            this.m_PanoramaDistance = (sc.getPanoramicDistance() / this.m_PixelSize_mm);
            repaint();
          } else {
            this.m_SliceGenerationNeeded = true; }
        }
    	
    	else if (id == SliceChangeEvent.PANORAMIC_FOCUS_CHANGE) {
    		if (this.m_GenerationState) {
    			SliceControllerReslice sc = (SliceControllerReslice)event.getSource();
    			// Only the end of a panoramic focus change updates the panoramic distance; with
    			// generation off the change is deferred.
    			if (!(changeOn)) {
    				this.m_PixelSize_mm = sc.getPixelSize();
    				this.m_PanoramaDistance = (sc.getPanoramicDistance() / this.m_PixelSize_mm);
    				repaint();
    			}
    		}
    		else {
    			this.m_SliceGenerationNeeded = true;
    		}
    	}	
    	else if (id == SliceChangeEvent.CUBE_RANGE_CHANGED) {
    		if (this.m_GenerationState) {
    			SliceControllerReslice sc = (SliceControllerReslice)event.getSource();
    			// Height is recomputed from the new range, and handleSection runs again because
    			// the corner is shifted by m_MinZ along the height.
    			this.m_MinZ = sc.getDataRangeMin();
    			this.m_MaxZ = sc.getDataRangeMax();

    			this.m_Height = (this.m_MaxZ - this.m_MinZ);
    			this.m_PixelSize_mm = sc.getPixelSize();
    			this.m_AxialSlice = sc.getCurrentAxial();
    			this.m_AxialDistance = (sc.getAxialDistance() / this.m_PixelSize_mm);

    			handleSection();
    			this.m_ZoomFactor = 1.0D;
    			this.m_WheelZoomCenterX = -1;
    			this.m_WheelZoomCenterY = -1;
    			setScale();
    			this.m_OldDataInvalid = true;
    			regenerate(true, false);
    		} else {
    			this.m_SliceGenerationNeeded = true;
    		}
    	}else if (id == SliceChangeEvent.CUBE_TURNED) {
    		if (this.m_GenerationState) {
    			SliceControllerReslice sc = (SliceControllerReslice)event.getSource();
    			this.m_RotSections = sc.getRotatedSections(true);
    			// The width here is converted with the pixel size already stored in the panel,
    			// which is not read again for this event.
    			this.m_Width = ((int)(sc.getSectionWidth() / this.m_PixelSize_mm + 0.5D));
    			this.m_Thickness = sc.getSectionThickness();
    			this.m_Distance = (sc.getSectionDistance() / this.m_PixelSize_mm);

    			setSlice(sc.getCurrentSection(), this.m_Distance);

    			this.m_ZoomFactor = 1.0D;
    			this.m_WheelZoomCenterX = -1;
    			this.m_WheelZoomCenterY = -1;
    			setScale();
    			this.m_OldDataInvalid = true;
    			regenerate(true, false);
    		} else {
    			this.m_SliceGenerationNeeded = true;
    		}
    	}else if (id == SliceChangeEvent.CUBE_EXPLORED) {
            if (this.m_GenerationState) {
              // While generation is on, a panel that is not under the mouse and is not at position
              // 0 defers the change. The others discard every length, angle and text, because
              // those were in the old section's coordinates, and resample.
              if ((!(this.m_MouseOn)) && (this.m_Position != 0)) {
                this.m_SliceGenerationNeeded = true;
              } else {
                this.m_Lengths = new Vector<>();
                this.m_Angles = new Vector<>();
                this.m_Texts = new Vector<>();

                SliceControllerReslice sc = (SliceControllerReslice)event.getSource();
                this.m_RotSections = sc.getRotatedSections(true);
                this.m_Width = ((int)(sc.getSectionWidth() / this.m_PixelSize_mm + 0.5D));
                this.m_Thickness = sc.getSectionThickness();
                this.m_Distance = (sc.getSectionDistance() / this.m_PixelSize_mm);

                setSlice(sc.getCurrentSection(), this.m_Distance);

                this.m_ZoomFactor = 1.0D;
                this.m_WheelZoomCenterX = -1;
                this.m_WheelZoomCenterY = -1;
                setScale();
                this.m_OldDataInvalid = true;

                regenerate(true, false);
              }
            }
    	}else if ((id != SliceChangeEvent.CUBE_CHANGED) && (id != SliceChangeEvent.DEFAULT_STATE)) {
    		// Drops every image and buffer and switches generation off; paint then returns early
    		// because m_Image is null.
    		if (id == SliceChangeEvent.CUBE_CLEARED) {
    			this.m_ResultBuffer = null;
    			this.m_Image = null;
    			this.m_ScaleCopy = null;
    			this.m_LastImage = null;
    			this.m_PlanImage = null;
    			this.m_OrigPlanImage = null;
    			repaint();
  
    			this.m_GenerationState = false;
    		}
    		else if (id == SliceChangeEvent.LOOKUP_TABLE_CHANGE) {
    			if (this.m_GenerationState) {
    				// Passing true for reuse keeps the sampled buffer, so only sharpening and the
    				// lookup-table mapping run again.
    				regenerate(true, true);
    			}
    			else {
    				this.m_SliceGenerationNeeded = true;
    			}
    		}
    		else if (id == SliceChangeEvent.PANEL_RESIZED) {
    			// The scale is updated even when generation is off, so a later generate starts
    			// from the current panel size.
    			setScale();
    			if (this.m_GenerationState)
    				regenerate(true, true);
    			else
    				this.m_SliceGenerationNeeded = true;
    		}
    		else if (id == SliceChangeEvent.GRID_CHANGE)
    		{
    			SliceControllerReslice sc = (SliceControllerReslice)event.getSource();
    			String moduleKey = event.getKey();
    			// Only panels of the named module react; the visible count and focus come from
    			// that module's grid, and passing false for reuse forces a resample.
    			if (this.m_ModuleKey.equals(moduleKey))
    				if (this.m_GenerationState) {
    					SliceController.Grid g = sc.getPanelGrid(moduleKey);
    					this.m_Focus = g.getFocus();
    					this.m_VisibleCnt = g.getPanelCnt();
    					setSlice(sc.getCurrentSection(), this.m_Distance);
    					this.m_ZoomFactor = 1.0D;
    					this.m_WheelZoomCenterX = -1;
    					this.m_WheelZoomCenterY = -1;
    					setScale();
    					regenerate(true, false);
    				} else {
    					this.m_SliceGenerationNeeded = true; }
    		}
    		else if (id == SliceChangeEvent.AXIAL_DISTANCE_CHANGE) {
    			if (this.m_GenerationState) {
    				SliceControllerReslice sc = (SliceControllerReslice)event.getSource();
    				this.m_AxialDistance = (sc.getAxialDistance() / this.m_PixelSize_mm);
    				repaint();
    			} else {
    				this.m_SliceGenerationNeeded = true; }
    		}
    		else if ((id == SliceChangeEvent.HIGHLIGHT_CHANGE) && 
    				(this.m_GenerationState))
    		{
    			// The source is cast to SliceControllerPan here. Highlights are only tracked when
    			// more than one axial or panoramic line is visible, and paint whitens the line
    			// whose index matches.
    			SliceControllerPan sc = (SliceControllerPan)event.getSource();
    			boolean paint = false;
    			if (this.m_VisibleAxialCnt > 1) {
    				this.m_HighlightedAxial = sc.getHighlitedAxial();
    				paint = true;
    			}
    			if (this.m_VisiblePanoramaCnt > 1) {
    				this.m_HighlightedPanorama = sc.getHighlitedPanorama();
    				repaint();
    			}
    			if (paint) repaint();
    		}
    	} else if (this.m_GenerationState) {
    		SliceControllerReslice sc = (SliceControllerReslice)event.getSource();

    		this.m_MinZ = sc.getDataRangeMin();
    		this.m_MaxZ = sc.getDataRangeMax();

    		this.m_Height = (this.m_MaxZ - this.m_MinZ);

    		this.m_PixelSize_mm = sc.getPixelSize();
    		this.m_AxialSlice = sc.getCurrentAxial();
    		this.m_AxialDistance = (sc.getAxialDistance() / this.m_PixelSize_mm);
    		this.m_RotSections = sc.getRotatedSections(true);
    		this.m_Sections = sc.getSections();
    		this.m_Width = ((int)(sc.getSectionWidth() / this.m_PixelSize_mm + 0.5D));

    		this.m_Thickness = sc.getSectionThickness();
    		this.m_Distance = (sc.getSectionDistance() / this.m_PixelSize_mm);

    		setSlice(sc.getCurrentSection(), this.m_Distance);

    		this.m_PanoramaDistance = (sc.getPanoramicDistance() / this.m_PixelSize_mm);
    		this.m_ZoomFactor = 1.0D;
    		this.m_WheelZoomCenterX = -1;
    		this.m_WheelZoomCenterY = -1;
    		setScale();
    		this.m_OldDataInvalid = true;

    		regenerate(true, false);}
    	else {
    		this.m_SliceGenerationNeeded = true;
    	}
    }
    
    /**
     * Updates tool and display flags from action-mode events and always repaints at the end.
     */
    public void actionModeChangePerformed(ActionModeChangeEvent event){
    	int id = event.getID();
        boolean on = event.on();
        if (id == ActionModeChangeEvent.CUBE_EDITING)
        	this.m_CubeEditing = on;
        else if (id == ActionModeChangeEvent.DEFAULT_STATE)
        {
          // Ends every drawing tool and cube editing, and forgets the attached object and implant
          // shape.
          this.m_LengthMeasuring = false;
          this.m_AngleMeasuring = false;
          this.m_ArrowAdding = false;
          this.m_TextAdding = false;
          this.m_CubeEditing = false;
          this.m_ImplantShape = null;
          this.m_AttachedObject = null;
          setCursor(DEFAULT_CURSOR);
        }
        else if (id == ActionModeChangeEvent.PANORAMIC_SHOW) {
          this.m_ShowPanoramic = on;
        } else if (id == ActionModeChangeEvent.ALL_PANORAMIC_SHOW) {
          this.m_ShowAllPanoramic = on;
        } else if (id == ActionModeChangeEvent.AXIAL_SHOW) {
          this.m_ShowAxial = on;
        } else if (id == ActionModeChangeEvent.ALL_AXIAL_SHOW) {
          this.m_ShowAllAxial = on;
        } else if (id == ActionModeChangeEvent.RULER_SHOW)
        {
          // Rulers are baked into m_ScaleCopy, so the copy is dropped to rebuild it with or
          // without them.
          this.m_ScaleCopy = null;
          this.m_ShowRulers = on;
        } else if (id == ActionModeChangeEvent.NUMBER_SHOW) {
          this.m_ShowNumbers = on;
        } else if (id == ActionModeChangeEvent.ORDINAL_SECTION_LABELS) {
          this.m_OrdinalSectionLabels = on;
        } else if (id == ActionModeChangeEvent.NERVE_SHOW) {
          this.m_ShowNerves = on;
        } else if (id == ActionModeChangeEvent.IMPLANT_SHOW) {
          this.m_ShowImplants = on;
        } else if (id == ActionModeChangeEvent.MIRROR_CROSS_SECTIONS) {
          // The section vectors are rebuilt, and the cached samples are marked stale so the next
          // regeneration resamples.
          this.m_Mirrored = on;
          handleSection();

          if (this.m_GenerationState) {
            this.m_OldDataInvalid = true;

            regenerate(true, false);
          } else {
            this.m_SliceGenerationNeeded = true; }
        }
        else if (id == ActionModeChangeEvent.CLEAR_VIEW) {
          // Clear view also hides rulers, which live in m_ScaleCopy, so the copy is dropped;
          // switching it on ends any length or angle measuring.
          this.m_ClearView = on;
          this.m_ScaleCopy = null;
          if (on) {
            this.m_LengthMeasuring = false;
            this.m_AngleMeasuring = false;
            setCursor(DEFAULT_CURSOR);
          }
        } else if (id == ActionModeChangeEvent.ZOOM) {
          if (on) setZoomMode();
          else {
            setLayerAdjMode();
          }
        } else if (id == ActionModeChangeEvent.DRAW_NERVE) {
          if (on) setCursor(penCursor);
          else
            setCursor(DEFAULT_CURSOR);
        }
        else if (id == ActionModeChangeEvent.GENERATION_STATE) {
          // Only the selected panel follows a generation-state change.
          if (this.m_Selected) {
            this.m_GenerationState = on;
          }
        } else if (id == ActionModeChangeEvent.FULL_CROSSEC) {
          this.m_FullCrossec = on;
        } else if (id == ActionModeChangeEvent.FULL_PRINT) {
          // Only the position-0 panel takes part in full-range printing; switching it on also
          // turns generation on, and switching it off resets the printed position to 0.
          if (this.m_Position == 0) {
            if (on) this.m_GenerationState = on;
            else {
              this.m_FullRangePosition = 0;
            }
            this.m_FullRangePrint = on;
          }
        } else if (id == ActionModeChangeEvent.QUICKSHOT) {
          if ((this.m_Selected) && (this.m_ModuleKey.equals(event.getModuleKey()))) {
            this.m_Quickshot = on;
          }
        } else if (id == ActionModeChangeEvent.ALLOW_TOOL_POPUP) {
          this.m_AllowToolPop = on;
        }

        repaint();
    }

    /**
     * Removes every wheel listener on the panel, then installs a single lazily created layer
     * listener. Wheel rotation away from the user steps the focus back and toward the user steps
     * it forward, by one section or, in full cross-section mode, by m_Distance. A step is dropped
     * if it would leave 0 to getSliceCount() - 1: at focus 3 with spacing 8, stepping back gives
     * -5 and is ignored. The controller is asked to move, and the panel itself updates on the
     * resulting event.
     */
    public void setLayerAdjMode() {
      MouseWheelListener[] mouseWheelListeners = getMouseWheelListeners();

      for (MouseWheelListener lsn : mouseWheelListeners) {
        removeMouseWheelListener(lsn);
      }
      if (this.m_LayerMouseWheelListener == null) {
        this.m_LayerMouseWheelListener = new MouseWheelListener() {
          public void mouseWheelMoved(MouseWheelEvent mwe) {
            if (mwe.getWheelRotation() > 0) {
              double slice;
              if (SectionalPlanPanelReslice.this.m_FullCrossec) {
                slice = SectionalPlanPanelReslice.this.m_FocusSlice - SectionalPlanPanelReslice.this.m_Distance;
              }
              else
              {

                slice = SectionalPlanPanelReslice.this.m_FocusSlice - 1.0D;
              }
              if (slice >= 0.0D)
                SectionalPlanPanelReslice.this.m_Controller.setSectionalSlice(slice, false);
            }
            else {
              double slice;
              if (SectionalPlanPanelReslice.this.m_FullCrossec)
                slice = SectionalPlanPanelReslice.this.m_FocusSlice + SectionalPlanPanelReslice.this.m_Distance;
              else {
                slice = SectionalPlanPanelReslice.this.m_FocusSlice + 1.0D;
              }
              if (slice < SectionalPlanPanelReslice.this.getSliceCount())
                SectionalPlanPanelReslice.this.m_Controller.setSectionalSlice(slice, false);
            }
          }
        };
      }
      this.m_MouseWheelListener = this.m_LayerMouseWheelListener;
      addMouseWheelListener(this.m_MouseWheelListener);
    }

    /**
     * Removes every wheel listener, then installs a lazily created zoom listener. Each notch
     * multiplies the zoom by 0.95 or divides by it, around the image pixel under the cursor,
     * clamped into the image. A step reaching 0.4 or 4.0 is dropped: from 1.0, 27 inward notches
     * reach about 3.99 and the 28th is ignored, and 17 outward notches reach about 0.42 and the
     * 18th is ignored.
     */
    public void setZoomMode() {
      MouseWheelListener[] mouseWheelListeners = getMouseWheelListeners();

      for (MouseWheelListener lsn : mouseWheelListeners) {
        removeMouseWheelListener(lsn);
      }
      if (this.m_ZoomMouseWheelListener == null) {
        this.m_ZoomMouseWheelListener = new MouseWheelListener() {
          public void mouseWheelMoved(MouseWheelEvent mwe) {
            Point pnt = mwe.getPoint();
            SectionalPlanPanelReslice.this.m_WheelZoomCenterX = ((int)((pnt.x - SectionalPlanPanelReslice.this.m_Xoffset) / SectionalPlanPanelReslice.this.m_ScaleFactor));
            SectionalPlanPanelReslice.this.m_WheelZoomCenterY = ((int)((pnt.y - SectionalPlanPanelReslice.this.m_Yoffset) / SectionalPlanPanelReslice.this.m_ScaleFactor));

            if (SectionalPlanPanelReslice.this.m_WheelZoomCenterX < 0) {
              SectionalPlanPanelReslice.this.m_WheelZoomCenterX = 0;
            }if (SectionalPlanPanelReslice.this.m_WheelZoomCenterY < 0) {
              SectionalPlanPanelReslice.this.m_WheelZoomCenterY = 0;
            }if (SectionalPlanPanelReslice.this.m_WheelZoomCenterX > SectionalPlanPanelReslice.this.m_Width - 1) {
              SectionalPlanPanelReslice.this.m_WheelZoomCenterX = (SectionalPlanPanelReslice.this.m_Width - 1);
            }if (SectionalPlanPanelReslice.this.m_WheelZoomCenterY > SectionalPlanPanelReslice.this.m_Height - 1) {
              SectionalPlanPanelReslice.this.m_WheelZoomCenterY = (SectionalPlanPanelReslice.this.m_Height - 1);
            }
            double zoom;
            if (mwe.getWheelRotation() > 0)
              zoom = SectionalPlanPanelReslice.this.m_ZoomFactor * 0.95D;
            else
              zoom = SectionalPlanPanelReslice.this.m_ZoomFactor / 0.95D;
            if ((zoom >= 4.0D) || (zoom <= 0.4D)) {
              return;
            }
            SectionalPlanPanelReslice.this.m_ZoomFactor = zoom;

            // with Ctrl held, the zoom is applied to all sibling section panels
            if (mwe.isControlDown()) {
              // Each SectionalPlanPanelReslice in the same parent, this one included, gets this
              // zoom and this panel's anchor in image pixels, then rescales and redraws from its
              // stored samples.
              Container parent = SectionalPlanPanelReslice.this.getParent();
              int i = parent.getComponentCount();
              for (int j = 0; j < i; j++) {
                Component c = parent.getComponent(j);
                if ((c instanceof SectionalPlanPanelReslice)) {
                      SectionalPlanPanelReslice spp = (SectionalPlanPanelReslice)c;
                      spp.m_ZoomFactor = SectionalPlanPanelReslice.this.m_ZoomFactor;
                      spp.m_WheelZoomCenterX = SectionalPlanPanelReslice.this.m_WheelZoomCenterX;
                      spp.m_WheelZoomCenterY = SectionalPlanPanelReslice.this.m_WheelZoomCenterY;
                      spp.setScale();
                      spp.regenerate(true, true);
                }
              }
            } else {
              SectionalPlanPanelReslice.this.setScale();
              SectionalPlanPanelReslice.this.regenerate(true, true);
            }
          }
        };
      }
      this.m_MouseWheelListener = this.m_ZoomMouseWheelListener;
      addMouseWheelListener(this.m_MouseWheelListener);
    }

    public String getModuleKey() {
      return this.m_ModuleKey;
    }

    /**
     * Sets selection and generation state directly, without any regeneration.
     */
    public void setSelected(boolean selected, boolean generationState) {
      this.m_Selected = selected;
      this.m_GenerationState = generationState;
    }

    /**
     * Full reload from the controller, used for deferred REGENERATE events. The grid is read
     * before setSlice because the ordinal labels use m_Focus. Zoom and anchor are reset, the image
     * is resampled, and the pending flag is cleared last.
     */
    protected void generate(Object source) {
      SliceControllerReslice sc = (SliceControllerReslice)source;
      this.m_MinZ = sc.getDataRangeMin();
      this.m_MaxZ = sc.getDataRangeMax();

      this.m_Height = (this.m_MaxZ - this.m_MinZ);
      this.m_PixelSize_mm = sc.getPixelSize();
      this.m_AxialSlice = sc.getCurrentAxial();
      this.m_AxialDistance = (sc.getAxialDistance() / this.m_PixelSize_mm);
      this.m_RotSections = sc.getRotatedSections(true);
      this.m_Sections = sc.getSections();
      this.m_Width = ((int)(sc.getSectionWidth() / this.m_PixelSize_mm + 0.5D));

      this.m_Thickness = sc.getSectionThickness();
      this.m_Distance = (sc.getSectionDistance() / this.m_PixelSize_mm);
      this.m_PanoramaDistance = (sc.getPanoramicDistance() / this.m_PixelSize_mm);

      SliceController.Grid g = sc.getPanelGrid(this.m_ModuleKey);
      this.m_Focus = g.getFocus();
      this.m_VisibleCnt = g.getPanelCnt();

      setSlice(sc.getCurrentSection(), this.m_Distance);

      this.m_ZoomFactor = 1.0D;
      this.m_WheelZoomCenterX = -1;
      this.m_WheelZoomCenterY = -1;
      setScale();

      regenerate(true, false);

      this.m_SliceGenerationNeeded = false; }

    /**
     * Fits the image with the smaller of the two scales (panel size × zoom - 2·BORDER) / image
     * size. Example: a 402×302 panel, zoom 1 and a 200×300 image give a width scale of 2.0 and a
     * height scale of 1.0, so scale 1.0 and offsets (101,1). Returns whether the scale changed.
     */
    public boolean setScale() {
      double oldscale = this.m_ScaleFactor;
      int width = this.m_Width;
      int height = this.m_Height;

      boolean scaleChanged = false;

      Dimension size = getSize();
      double wscale = (size.width * this.m_ZoomFactor - 2 * BORDER) / width;
      double hscale = (size.height * this.m_ZoomFactor - 2 * BORDER) / height;

      if (wscale >= hscale) {
        if (this.m_ScaleFactor != hscale) {
          this.m_ScaleFactor = hscale;
          scaleChanged = true;
        }
      }
      else if (this.m_ScaleFactor != wscale) {
        this.m_ScaleFactor = wscale;
        scaleChanged = true;
      }

      // keep the point under the wheel cursor fixed while zooming
      if (this.m_WheelZoomCenterX >= 0) {
        // The offset shift anchor × (new scale - old scale) keeps the anchor pixel still: anchor x
        // 100 going from scale 1.0 to 1.0526 moves the offset 5 pixels left.
        double ox = this.m_WheelZoomCenterX * this.m_ScaleFactor - 
          this.m_WheelZoomCenterX * oldscale;
        double oy = this.m_WheelZoomCenterY * this.m_ScaleFactor - 
          this.m_WheelZoomCenterY * oldscale;

        int spacex = size.width - 2 * BORDER;
        int spacey = size.height - 2 * BORDER;
        int sizex = (int)(width * this.m_ScaleFactor);
        int sizey = (int)(height * this.m_ScaleFactor);
        if (sizex < spacex) {
          this.m_Xoffset = ((int)(size.width - 2 * BORDER - 
            width * this.m_ScaleFactor) / 2 + BORDER);
        } else {
          // An image wider than the panel keeps an offset of 0 or less, and if its right edge
          // would leave a gap, it is pushed right until it fills the space.
          this.m_Xoffset = ((int)(this.m_Xoffset - ox));
          if (this.m_Xoffset < 0) {
            if (sizex + this.m_Xoffset < spacex)
              this.m_Xoffset += spacex - (sizex + this.m_Xoffset);
          }
          else this.m_Xoffset = 0;
        }
        if (sizey < spacey) {
          this.m_Yoffset = ((int)(size.height - 2 * BORDER - 
            height * this.m_ScaleFactor) / 2 + BORDER);
        } else {
          this.m_Yoffset = ((int)(this.m_Yoffset - oy));
          if (this.m_Yoffset < 0) {
            if (sizey + this.m_Yoffset < spacey)
              this.m_Yoffset += spacey - (sizey + this.m_Yoffset);
          }
          else this.m_Yoffset = 0;
        }
      } else {
        this.m_Xoffset = ((int)(size.width - 2 * BORDER - 
          width * this.m_ScaleFactor) / 2 + BORDER);

        this.m_Yoffset = ((int)(size.height - 2 * BORDER - 
          height * this.m_ScaleFactor) / 2 + BORDER);
      }

      return scaleChanged; }

    /**
     * Each section entry holds a corner and one point along the width and one along the height,
     * and the unit vectors are their normalized differences. The corner first moves back half the
     * cube X size and, after any swap, forward half of (cube size - m_Width): e.g. cube 400 and
     * width 160 give -200 + 120, net -80, centring the image on the section. It then moves m_MinZ
     * along the height so that row 0 matches the range start. The normal is width × height,
     * computed before any swap.
     */
    public void handleSection()
    {
      if (this.m_RotSections != null) {
        Vec3[] pntVec = this.m_RotSections.get(this.m_CurrentSlice);
        this.m_RotCorner = pntVec[0];

        this.m_RotUnitWidth = pntVec[1];
        this.m_RotUnitWidth = this.m_RotUnitWidth.sub(this.m_RotCorner);

        this.m_RotUnitWidth = this.m_RotUnitWidth.scale(1.0D / this.m_RotUnitWidth.len());

        this.m_RotUnitHeight = pntVec[2];
        this.m_RotUnitHeight = this.m_RotUnitHeight.sub(this.m_RotCorner);

        this.m_RotUnitHeight = this.m_RotUnitHeight.scale(1.0D / this.m_RotUnitHeight.len());

        double cubeSize = this.m_Orientation.getSize(CubeOrientation.DIR_X);
        this.m_RotCorner = this.m_RotCorner.add(this.m_RotUnitWidth.scale(-0.5D * cubeSize));

        double nx = this.m_RotUnitWidth.y * this.m_RotUnitHeight.z - this.m_RotUnitWidth.z * this.m_RotUnitHeight.y;

        double ny = this.m_RotUnitWidth.z * this.m_RotUnitHeight.x - this.m_RotUnitWidth.x * this.m_RotUnitHeight.z;

        double nz = this.m_RotUnitWidth.x * this.m_RotUnitHeight.y - this.m_RotUnitWidth.y * this.m_RotUnitHeight.x;

        this.m_RotNormal = new Vec3(nx, ny, nz);
        this.m_RotNormal = this.m_RotNormal.scale(1.0D / this.m_RotNormal.len());

        pntVec = this.m_Sections.get(this.m_CurrentSlice);
        this.m_Corner = pntVec[0];

        this.m_UnitWidth = pntVec[1];
        this.m_UnitWidth = this.m_UnitWidth.sub(this.m_Corner);
        this.m_UnitWidth = this.m_UnitWidth.scale(1.0D / this.m_UnitWidth.len());

        this.m_UnitHeight = pntVec[2];
        this.m_UnitHeight = this.m_UnitHeight.sub(this.m_Corner);
        this.m_UnitHeight = this.m_UnitHeight.scale(1.0D / this.m_UnitHeight.len());

        this.m_Corner = this.m_Corner.add(this.m_UnitWidth.scale(-0.5D * cubeSize));

        nx = this.m_UnitWidth.y * this.m_UnitHeight.z - this.m_UnitWidth.z * this.m_UnitHeight.y;

        ny = this.m_UnitWidth.z * this.m_UnitHeight.x - this.m_UnitWidth.x * this.m_UnitHeight.z;

        nz = this.m_UnitWidth.x * this.m_UnitHeight.y - this.m_UnitWidth.y * this.m_UnitHeight.x;

        this.m_Normal = new Vec3(nx, ny, nz);
        this.m_Normal = this.m_Normal.scale(1.0D / this.m_Normal.len());

        this.m_SwapDimensions = checkSwapState();
        if (this.m_SwapDimensions) {
          Vec3 tmpV = this.m_RotUnitHeight;
          this.m_RotUnitHeight = this.m_RotUnitWidth;
          this.m_RotUnitWidth = tmpV;

          tmpV = this.m_UnitHeight;
          this.m_UnitHeight = this.m_UnitWidth;
          this.m_UnitWidth = tmpV;
        }

        // These shifts come after the swap, so they apply along whichever vectors now hold width
        // and height.
        this.m_RotCorner = this.m_RotCorner.add(this.m_RotUnitWidth.scale(0.5D * (cubeSize - this.m_Width)));

        this.m_RotCorner = this.m_RotCorner.add(this.m_RotUnitHeight.scale(this.m_MinZ));

        this.m_Corner = this.m_Corner.add(this.m_UnitWidth.scale(0.5D * (cubeSize - this.m_Width)));

        this.m_Corner = this.m_Corner.add(this.m_UnitHeight.scale(this.m_MinZ)); }
    }

    // decides from the middle section's orientation labels whether width and height must be swapped
    private boolean checkSwapState()
    {
      // Uses the middle section of the rotated list, so the decision is shared by every slice of
      // the set.
      Vec3[] pntVec = this.m_RotSections.get(this.m_RotSections.size() / 2);
      Vec3 corner = pntVec[0];
      Vec3 rotUnitWidth = pntVec[1];
      rotUnitWidth = rotUnitWidth.sub(corner);
      rotUnitWidth = rotUnitWidth.scale(1.0D / rotUnitWidth.len());
      Vec3 rotUnitHeight = pntVec[2];
      rotUnitHeight = rotUnitHeight.sub(corner);
      rotUnitHeight = rotUnitHeight.scale(1.0D / rotUnitHeight.len());

      String[] labels = this.m_Orientation.getLabels(rotUnitWidth, rotUnitHeight);

      String up = labels[0];
      String right = labels[1];
      // labels[0] is the top label and labels[1] the right one; a top label of R or L, or a top
      // label with no right label, selects the swap.
      if (up != null)
      {
        if ((up.equals("R")) || (up.equals("L"))) {
          return true;
        }if (right == null) {
          return true;
        }
      }
      return false;
    }

    public Color getColor() {
      return this.m_Color;
    }

    public int getPosition() {
      return this.m_Position;
    }

    /**
     * Angle of p around the panel centre (integer halves of width and height), in the atan2 range
     * -pi to pi.
     */
    protected double getAngle(Point p) {
      int w = getWidth();
      int h = getHeight();

      return Math.atan2(p.y - h / 2, p.x - w / 2);
    }

    /**
     * Places this panel at focus plus position × distance, folded back into range by whole spacing
     * steps. Example: focus 10, distance 8, position -2 gives -6; d = floor(6/8) + 1 = 1, so the
     * slice becomes 2. With 100 sections, focus 95, position 1: 103 exceeds 99, d = ceil(4/8) = 1,
     * so it becomes 95. A focus of exactly 0 or the last index pins the slice there. The slice is
     * rounded to the nearest index, and handleSection runs last.
     */
    public void setSlice(double s, double distance) {
      this.m_FocusSlice = s;
      double dslice = s + this.m_Position * distance;
      this.m_OrdinalLabel = (this.m_Focus + this.m_Position);
      this.m_OrdinalAddition = ((int)(s / distance) - this.m_Focus + 1);
      int d = 0;
      if (dslice < 0.0D) {
        this.m_OrdinalLabel = (this.m_Focus - (int)(s / distance));
        if (s == 0.0D) {
          dslice = 0.0D;
        } else {
          d = (int)Math.floor(-1.0D * dslice / distance) + 1;
          dslice += d * distance;
        }
      }
      int max = this.m_RotSections.size() - 1;
      if (dslice > max) {
        this.m_OrdinalLabel = (this.m_Focus + (int)((max - s) / distance));
        if (s == max) {
          dslice = max;
        } else {
          d = (int)Math.ceil((dslice - max) / distance);
          dslice -= d * distance;
        }
      }
      // Slice index times millimetres per pixel, divided by 10, gives the label in centimetres.
      this.m_PanoramicLabel = (dslice * this.m_PixelSize_mm / 10.0D);
      this.m_CurrentSlice = ((int)(dslice + 0.5D));
      handleSection();
    }

    public int getSliceCount() {
      return this.m_RotSections.size(); }

    /**
     * Returns early unless generation is on, an image exists and the cube has data. The scaled
     * section and rulers are rendered once into m_ScaleCopy. Annotations, cursor lines, texts and
     * orientation labels are drawn over it on every paint. Quickshot inverts the copy each time it
     * is drawn.
     */
    public void paint(Graphics g) {
      Graphics2D g2 = (Graphics2D)g;
      super.paint(g2);

      if ((!this.m_GenerationState) || (this.m_Image == null) || (!this.m_Cube.dataAvailable())) {
        return;
      }
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
        RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);

      int imagew = this.m_Image.getWidth();
      int imageh = this.m_Image.getHeight();

      int imagews = (int)(imagew * this.m_ScaleFactor);
      int imagehs = (int)(imageh * this.m_ScaleFactor);
      if (this.m_ScaleCopy != null){
        g2.drawImage(this.m_Quickshot ? ImageTools.invertImage(this.m_ScaleCopy) : this.m_ScaleCopy, 
          0, 0, null);
      }
      else {
        this.m_ScaleCopy = new BufferedImage(getWidth(), 
          getHeight(), 2);
        Graphics2D sg2 = this.m_ScaleCopy.createGraphics();
        sg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
          RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        sg2.drawImage(this.m_Image, this.m_Xoffset, this.m_Yoffset, imagews, 
          imagehs, null);
        paintScale(sg2, this.m_ScaleFactor, BORDER, false);

        sg2.dispose();

        g2.drawImage(
          this.m_Quickshot ? ImageTools.invertImage(this.m_ScaleCopy) : this.m_ScaleCopy, 
          0, 0, null);
      }

      paintAccessories(g2, this.m_Xoffset, this.m_Yoffset, false, true);

      paintCursors(g2, this.m_ScaleFactor, this.m_Xoffset, this.m_Yoffset, 
        false, true, null);

      paintOrientationLabels(g2, getWidth(), getHeight(), 1, 1, 1);
    }
    BufferedImage m_OneToOne = null;
    int[] m_ClearBuffer = null;

    /**
     * Skipped in full-range printing. On screen the line spans the panel, 2 pixels in from each
     * edge; in print it spans the scaled image. Without the swap it is horizontal at (m_AxialSlice
     * - m_MinZ) × scale + yOffset: axial 120, MinZ 40, scale 2 and offset 1 give row 161. With the
     * swap it is vertical, shifted by half of (cube Z size - width).
     */
    private void paintAxials(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg)
    {
      if (this.m_FullRangePrint) {
        return;
      }
      Color color = null;
      int x1 = 0;
      int x2 = 0;
      int y1 = 0;
      int y2 = 0;
      int prevY = -1;
      Color labelColor;
      if (!colorImg) {
    	color = Color.WHITE;
        labelColor = Color.DARK_GRAY;
      }
      else {
        color = CubeOrientation.AXIAL;
        labelColor = CubeOrientation.AXIAL;
      }
      int tickLen = 30;
      if (this.m_SwapDimensions) {
        if (print) {
          y1 = yOffset;
          y2 = (int)(this.m_Height * scale) + yOffset;
          tickLen = (int)(this.m_Cube.getSizeZ() * scale / 16.0D + 0.5D);
        } else {
          y1 = 2;
          y2 = getHeight() - 2;
        }
      }
      else if (print) {
        x1 = xOffset;
        x2 = (int)(this.m_Width * scale) + xOffset;
        tickLen = (int)(this.m_Cube.getSizeZ() * scale / 16.0D + 0.5D);
      } else {
        x1 = 2;
        x2 = getWidth() - 2;
      }

      if (this.m_HighlightedAxial == this.m_FocusAxial)
        g.setColor(Color.WHITE);
      else {
            g.setColor(color);
      }
      if (this.m_SwapDimensions) {
        x1 = x2 = (int)((this.m_AxialSlice - 0.5D * (this.m_Cube.getSizeZ() - this.m_Width)) * 
          scale) + xOffset;
      }
      else {
        y1 = y2 = (int)((this.m_AxialSlice - this.m_MinZ) * scale) + yOffset;
      }

      if (this.m_ShowAxial)
      {
        g.drawLine(x1, y1, x2, y2);
      }
      // The label appears only with numbers on and more than one visible axial line; prevY starts
      // at -1, so this first label is always drawn.
      if ((this.m_ShowNumbers) && (this.m_VisibleAxialCnt > 1) && 
        (paintAxialLabel(g, this.m_FocusAxial + 1, x2, y1, prevY, labelColor)))
        prevY = y1 + 4;
    }

    /**
     * A label closer than 10 pixels to the previous one is skipped; otherwise it is right-aligned
     * 4 pixels left of x. The return value tells whether it was drawn.
     */
    private boolean paintAxialLabel(Graphics2D g, int axial, int x, int y, int prevY, Color color)
    {
      boolean paint = false;
      String str = axial + "";
      if (prevY < 0) {
        paint = true;
      } else {
        int dist = Math.abs(prevY - y);
        if (dist > 10) {
          paint = true;
        }
      }
      if (paint) {
        int strw = g.getFontMetrics().stringWidth(str);
        CubeOrientation.paintOrdinalText(g, str, x - 4 - strw, y + 4, color);
      }
      return paint;
    }

    /**
     * Skipped in full-range printing. Without the swap the line is vertical at m_Width / 2
     * (integer division before scaling, so a width of 161 gives 80 × scale); with the swap it is
     * horizontal at half the cube Z size minus m_MinZ. On screen it runs to the panel edge, in
     * print to the image edge.
     */
    private void paintPanoramas(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg)
    {
      if (this.m_FullRangePrint) {
        return;
      }
      Color color = null;
      int x1 = 0;
      int x2 = 0;
      int y1 = 0;
      int y2 = 0;
      if (!colorImg) {
        color = Color.WHITE;
      }
      else {
        color = CubeOrientation.PANORAMA;
      }
      if (this.m_HighlightedPanorama == this.m_FocusPanorama)
        g.setColor(Color.WHITE);
      else {
            g.setColor(color);
      }
      int tickLen = 30;

      if (this.m_SwapDimensions) {
        y1 = y2 = (int)((this.m_Cube.getSizeZ() / 2 - this.m_MinZ) * scale) + yOffset;
        x1 = xOffset;
        if (print) {
          x2 = (int)(this.m_Width * scale) + xOffset;
          tickLen = (int)(this.m_Cube.getSizeZ() * scale / 16.0D + 0.5D);
        }
        else {
          x2 = getWidth();
        }
      } else {
        x1 = x2 = (int)(this.m_Width / 2 * scale) + xOffset;
        y1 = yOffset;
        if (print) {
          y2 = (int)(this.m_Height * scale) + yOffset;
          tickLen = (int)(this.m_Cube.getSizeZ() * scale / 16.0D + 0.5D);
        }
        else {
          y2 = getHeight();
        }
      }
      if (this.m_ShowPanoramic) {
        g.drawLine(x1, y1, x2, y2);
      }

    }

    /**
     * Same spacing rule as the axial labels, measured along x: a label is drawn only if the
     * previous one is more than 10 pixels away or there is none (prevX below 0).
     */
    private boolean paintPanoramaLabel(Graphics2D g, int panorama, int x, int y, int prevX, Color color)
    {
      boolean paint = false;
      String str = panorama + "";
      if (prevX < 0) {
        paint = true;
      } else {
        int dist = Math.abs(prevX - x);
        if (dist > 10) {
          paint = true;
        }
      }
      if (paint)
        CubeOrientation.paintOrdinalText(g, str, x - 3, y + 15, color);
      return paint;
    }

    /**
     * Draws the axial and panoramic lines first, then, on screen only, the scale text and (while
     * hovered) the HU value, and finally the section label. Clear view suppresses everything.
     */
    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList)
    {
      getHeight();
      getWidth();
      if (this.m_ClearView) {
        return;
      }
      g.setStroke(new BasicStroke(1.0F));

      paintAxials(g, scale, xOffset, yOffset, print, color);
      paintPanoramas(g, scale, xOffset, yOffset, print, color);

      String scaleStr = ResImg3D.L_SCALE + " " + this.m_ValueFormat.format(this.m_ScaleFactor);

      if (!print) {
        if (this.m_ShowNumbers) {
          CubeOrientation.paintScaleText(g, this.m_ScaleFactor, 10, 17);
        }
        if (this.m_MouseOn) {
          CubeOrientation.paintHUText(g, this.m_HU, getWidth() - 61, getHeight() - 31);
        }
      }

      if ((this.m_ShowNumbers) && (this.m_CurrentSlice >= 0)) {
        g.setColor(Color.WHITE);
        String str = "" + this.m_ValueFormat.format(this.m_PanoramicLabel);
        boolean noLable = false;
        // With ordinal labels on, a single visible panel shows no label unless it is in full
        // cross-section or full-range print mode. A full-range print position above 0 is shown as
        // is.
        if (this.m_OrdinalSectionLabels) {
          if ((this.m_VisibleCnt <= 1) && (!this.m_FullCrossec) && (!this.m_FullRangePrint))
            noLable = true;
          else if ((this.m_FullRangePrint) && (this.m_FullRangePosition > 0)) {
            str = "" + this.m_FullRangePosition;
          }
          else if (this.m_FullCrossec) {
            str = "" + (this.m_OrdinalLabel + this.m_OrdinalAddition);
          }
          else {
            str = "" + (this.m_OrdinalLabel + 1);
          }
        }
        if (!noLable) {
          int scw = g.getFontMetrics().stringWidth(scaleStr);
          int strw = g.getFontMetrics().stringWidth(str);
          int xPos;
          int yPos;
          if (print) {
            int wid = (int)(this.m_Width * scale);
            yPos = yOffset + g.getFont().getSize() + 3;
            xPos = xOffset + wid - 8 - strw; }
          else {
            int wid = getWidth();
            yPos = 17;
            xPos = wid - 8 - strw;
            // When panel width minus the scale-text width minus the label width is under 20, the
            // label moves to the left below the scale text: width 100, 60 and 30 leave 10, giving
            // (8,34).
            if (wid - scw - strw < 20) {
              xPos = 8;
              yPos += 17;
            }
          }
          CubeOrientation.paintOrdinalText(g, str, xPos, yPos, CubeOrientation.SAGITTAL);
        }
      }
    }

    /**
     * Current section in centimetres (index × mm per pixel / 10).
     */
    public double getPanoramaPosition() {
      return this.m_PixelSize_mm * this.m_CurrentSlice / 10.0D;
    }
    /**
     * Size of m_OrigPlanImage, kept so the overlay is reallocated only when the scaled size
     * changes.
     */
    int m_PlanImageWidth = -1;  int m_PlanImageHeight = -1;
    static int[] m_ClearBufferInt = null;
    BufferedImage m_OrigPlanImage = null;
    int m_OldWidth;
    int m_OldHeight;

    /**
     * For print, the scale is temporarily set to SlicePanel.m_PrintScale and put back at the end.
     * The overlay covers m_MaxZ rows, not just m_Height, and is reused and wiped from the shared
     * SlicePanel clear buffer while its size holds. It is drawn shifted up by m_MinZ × scale: at
     * scale 2 with MinZ 40 it starts 80 pixels above yPos. On screen it is clipped to the visible
     * range inside the panel.
     */
    public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color)
    {
      double oldscale = this.m_ScaleFactor;
      if (print) {
        this.m_ScaleFactor = SlicePanel.m_PrintScale;
      }
      int pw = (int)(this.m_Width * this.m_ScaleFactor + 0.5D);
      int ph = (int)(this.m_MaxZ * this.m_ScaleFactor + 0.5D);
      if (!this.m_ClearView)
      {
        if ((pw <= 0) || (ph <= 0)) {
          return;
        }
        if ((this.m_OrigPlanImage == null) || (pw != this.m_PlanImageWidth) || (ph != this.m_PlanImageHeight))
        {
          this.m_OrigPlanImage = new BufferedImage(pw, ph, 2);
          this.m_PlanImageWidth = pw;
          this.m_PlanImageHeight = ph;
        }
        else {
          if ((SlicePanel.m_ClearBufferInt == null) || 
            (SlicePanel.m_ClearBufferInt.length < this.m_PlanImageWidth * this.m_PlanImageHeight)) {
            // The shared clear buffer is regrown under SlicePanel.synchObj when it is smaller than
            // the overlay.
            synchronized (SlicePanel.synchObj) {
              SlicePanel.m_ClearBufferInt = new int[this.m_PlanImageWidth * this.m_PlanImageHeight];
            }
          }
          int[] data = ((DataBufferInt)this.m_OrigPlanImage.getRaster().getDataBuffer()).getData();
          System.arraycopy(SlicePanel.m_ClearBufferInt, 0, data, 0, data.length);
        }

        this.m_PlanImage = this.m_OrigPlanImage;
        int cMin = (int)(this.m_ScaleFactor * this.m_MinZ + 0.5D);
        int cMax = (int)(this.m_ScaleFactor * this.m_MaxZ + 0.5D);

        Shape origc = g2.getClip();
        int cx = xPos; if (cx < 0) cx = 0;
        int cy = yPos; if (cy < 0) cy = 0;
        int cw = pw; if (cw > getWidth() - cx) cw = getWidth() - cx;
        int ch = cMax - cMin; if (ch > getHeight() - cy) ch = getHeight() - cy;
        if (!print) g2.setClip(cx, cy, cw, ch);
        int yoff = 0;
        if (cMin > 0) yoff = -cMin;
        paintAnnotations(print, color);

        g2.drawImage(this.m_PlanImage, xPos, yPos + yoff, null);
        g2.setClip(origc);
      }

      if (print) {
        this.m_ScaleFactor = oldscale;
      }
    }

    public Object[] getOrientationInfo() {
      return new Object[] { this.m_Orientation, this.m_RotUnitWidth, this.m_RotUnitHeight };
    }

    /**
     * labels[0] to labels[3] are drawn at top, right, bottom and left, each first in black offset
     * by a pixel or two as a shadow and then in white. The labels follow the rotated (possibly
     * swapped) unit vectors, and the font is restored afterwards.
     */
    public void paintOrientationLabels(Graphics2D g2, int width, int height, int postion, int xDim, int yDim)
    {
      if (this.m_ClearView) {
        return;
      }

      int mx = width / 2 - 20; int my = height / 2 - 25;

      Font f = g2.getFont();
      g2.setFont(f.deriveFont(1, SlicePanel.m_OrientationLabelSize));
      String[] labels = this.m_Orientation.getLabels(this.m_RotUnitWidth, this.m_RotUnitHeight);
      if (labels[0] != null) {
        g2.setColor(Color.BLACK);
        g2.drawString(labels[0], mx + 1, 21);
        g2.setColor(Color.WHITE);
        g2.drawString(labels[0], mx, 19);
      }

      if (labels[1] != null) {
        g2.setColor(Color.BLACK);
        g2.drawString(labels[1], width - 19, my + 1);
        g2.setColor(Color.WHITE);
        g2.drawString(labels[1], width - 21, my);
      }
      if (labels[2] != null) {
        g2.setColor(Color.BLACK);
        g2.drawString(labels[2], mx + 1, height - 11);
        g2.setColor(Color.WHITE);
        g2.drawString(labels[2], mx, height - 13);
      }
      if (labels[3] != null) {
        g2.setColor(Color.BLACK);
        g2.drawString(labels[3], 16, my + 1);
        g2.setColor(Color.WHITE);
        g2.drawString(labels[3], 14, my);
      }
      g2.setFont(f);
    }

    /**
     * Both variants draw every length, angle and text with the mirror sign and current scale; this
     * one paints into m_PlanImage, the other onto a Graphics2D.
     */
    protected void paintAnnotations(boolean print, boolean color)
    {
      for (int i = 0; i < this.m_Lengths.size(); i++) {
        Length2D length2d = this.m_Lengths.get(i);
        length2d.drawOnImage(this.m_PlanImage, this.m_Mirrored ? -1 : 1, 1, print, this.m_ScaleFactor, color, false);
      }
      for (int i = 0; i < this.m_Angles.size(); i++) {
        Angle2D angle2d = this.m_Angles.get(i);
        angle2d.drawOnImage(this.m_PlanImage, this.m_Mirrored ? -1 : 1, 1, print, this.m_ScaleFactor, color, false);
      }
      for (int i = 0; i < this.m_Texts.size(); i++) {
        Text2D text2d = this.m_Texts.get(i);
        text2d.drawOnImage(this.m_PlanImage, this.m_Mirrored ? -1 : 1, 1, print, this.m_ScaleFactor, color, false);
      }
    }

    protected void paintAnnotations(Graphics2D g2, boolean print, boolean color)
    {
      for (int i = 0; i < this.m_Lengths.size(); i++) {
        Length2D length2d = this.m_Lengths.get(i);
        length2d.drawOnImage(g2, this.m_Mirrored ? -1 : 1, 1, print, this.m_ScaleFactor, color, false);
      }
      for (int i = 0; i < this.m_Angles.size(); i++) {
        Angle2D angle2d = this.m_Angles.get(i);
        angle2d.drawOnImage(g2, this.m_Mirrored ? -1 : 1, 1, print, this.m_ScaleFactor, color, false);
      }
      for (int i = 0; i < this.m_Texts.size(); i++) {
        Text2D text2d = this.m_Texts.get(i);
        text2d.drawOnImage(g2, this.m_Mirrored ? -1 : 1, 1, print, this.m_ScaleFactor, color, false);
      }
    }

    /**
     * Draws into m_ScaleCopy. In print a full frame of image size is drawn; on screen only the
     * left and bottom edges. Ruler ticks use panel pixels per millimetre, scale / pixel size, e.g.
     * 2 / 0.25 = 8, and are skipped if the pixel size is about zero or there is no image. Without
     * rulers only the top and left edges are drawn.
     */
    public void paintScale(Graphics2D g, double scale, int margin, boolean print) {
      if (this.m_ClearView) {
        return;
      }
      g.setColor(this.m_Color);
      if (!this.m_ClearView) {
        if (this.m_ShowRulers) {
          int x1;
          int x2;
          int y1;
          int y2;
          if (print) {
            int height = this.m_Height;
            int width = this.m_Width;
            y1 = margin - 1;
            y2 = height + margin - 1;
            x1 = margin - 1;
            x2 = width + margin - 1;
            g.drawLine(x1, y1, x1, y2);
            g.drawLine(x1, y1, x2, y1);
            g.drawLine(x2, y1, x2, y2);
            g.drawLine(x1, y2, x2, y2);
          } else {
            int height = getHeight();
            int width = getWidth();
            y1 = 0;
            y2 = height - BORDER;
            x1 = BORDER;
            x2 = width - BORDER;
            g.drawLine(x1, y1, x1, y2);
            g.drawLine(x1, y2, x2, y2);
          }

          double mmUnit = -1.0D;
          if (this.m_PixelSize_mm > 9.9999999999999995E-007D) {
            mmUnit = this.m_ScaleFactor * (1.0D / this.m_PixelSize_mm);
          }
          if ((mmUnit > 0.0D) && (this.m_Image != null)) {
            int w = (int)(this.m_Image.getWidth() * this.m_ScaleFactor);
            int h = (int)(this.m_Image.getHeight() * this.m_ScaleFactor);
            if (this.m_Xoffset < 0) {
              // When the section is scrolled left, the ruler starts at the millimetre value of the
              // panel edge; the part in pixels gives the first tick offset.
              double xv = -1 * this.m_Xoffset / mmUnit;
              int xValPos = (int)(xv + 0.5D);
              int firstTick = (int)((xValPos - xv) * mmUnit);
              AbstractSlicePanel.paintScaleX(g, xValPos, firstTick, getHeight() - 2 * BORDER, w, mmUnit, getColor(), false);
            }
            else {
              AbstractSlicePanel.paintScaleX(g, 0, this.m_Xoffset, getHeight() - 2 * BORDER, w, mmUnit, getColor(), false);
            }

            // The vertical ruler counts down from the image height in millimetres. A 300-pixel
            // image at 0.25 mm is 75 mm; scrolled up 40 pixels at 8 px/mm, the panel top shows 70
            // mm and the first tick offset is 0.
            double yv = this.m_Height * this.m_PixelSize_mm;
            if (this.m_Yoffset < 0) {
              yv += this.m_Yoffset / mmUnit;
              int yValPos = (int)(yv + 0.5D);
              int firstTick = (int)((yv - yValPos) * mmUnit);
              AbstractSlicePanel.paintScaleY(g, yValPos, BORDER, firstTick, getHeight() - 2 * BORDER, mmUnit, getColor(), false);
            }
            else {
              int yValPos = (int)(yv + 0.5D);
              AbstractSlicePanel.paintScaleY(g, yValPos, BORDER, this.m_Yoffset, h, mmUnit, getColor(), false);
            }
          }
        }
        else
        {
          int height = getHeight();
          int width = getWidth();
          int y1 = BORDER - 1;
          int y2 = height - BORDER;
          int x1 = BORDER - 1;
          int x2 = width - BORDER;
          g.drawLine(x1, y1, x1, y2);
          g.drawLine(x1, y1, x2, y1);
        }
      }
    }

    /**
     * Both helpers do nothing with clear view on or rulers off. The colour flag chooses between
     * the panel colour and white before they delegate to the static AbstractSlicePanel painters.
     */
    public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print)
    {
      if ((this.m_ClearView) || (!this.m_ShowRulers)) return;

      Color cc = null;
      if (color) {
        cc = getColor();
      }
      else {
        cc = Color.WHITE;
      }
      AbstractSlicePanel.paintScaleX(g, valuePos, xPos, yPos, length, mmUnit, cc, false);
    }

    public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) {
      if ((this.m_ClearView) || (!this.m_ShowRulers)) return;

      Color cc = null;
      if (color) {
        cc = getColor();
      }
      else {
        cc = Color.WHITE;
      }
      AbstractSlicePanel.paintScaleY(g, valuePos, xPos, yPos, length, mmUnit, cc, false);
    }

    /**
     * Samples the whole cube height instead of the shown range; like every display sample, it
     * replaces m_LastImage.
     */
    public BufferedImage getFullSizeImage()
    {
      return getSliceAsBufferedImage(true, false, false, true);
    }

    /**
     * Returns the last display image if one exists, otherwise samples a fresh one.
     */
    public BufferedImage getImage(boolean wysiwyg)
    {
      if (this.m_LastImage == null) {
        return getSliceAsBufferedImage(true, false, false, false);
      }
      return this.m_LastImage;
    }

    /**
     * Raw averaged values go into a 12-bit grayscale image without the colour lookup table.
     */
    public BufferedImage getImage16(boolean wysiwyg)
    {
      return getSliceAsBufferedImage(true, true, false, false);
    }
    /**
     * m_ResultBuffer holds the averaged (and possibly sharpened) samples, m_SharpenBuffer an
     * unsharpened copy, and m_LastSharpen the sharpen level last applied.
     */
    int[] m_ResultBuffer;
    int[] m_SharpenBuffer;
    int m_LastSharpen;

    /**
     * Resamples only when the old data may not be reused or is marked stale. Sharpening is redone
     * only when its level differs from the last one, then values are mapped through the cube's RGB
     * lookup table or copied raw for 16-bit output. A size change allocates a new image and buffer
     * and forces a resample. Returns null when an abort request interrupts a display sample.
     */
    public BufferedImage getSliceAsBufferedImage(boolean interpolate, boolean getShorts, boolean useOldData, boolean fullSize)
    {
      Vec3[] ov = getOffsets(interpolate);
      int height = this.m_Height;
      if (fullSize) {
        height = this.m_Cube.getSizeZ();
      }

      BufferedImage image = null;
      if (getShorts) {
        image = ImageTools.createGrayscaleImage(this.m_Width, height, 12);
      }
      else {
        if ((this.m_LastImage != null) && (this.m_OldWidth == this.m_Width) && (this.m_OldHeight == height))
        {
          image = this.m_LastImage;
        }
        else
        {
          image = new BufferedImage(this.m_Width, height, 2);
          this.m_ResultBuffer = new int[this.m_Width * height];
          if ((SlicePanel.m_ClearBufferInt == null) || 
            (SlicePanel.m_ClearBufferInt.length < this.m_Width * height)) {
            synchronized (SlicePanel.synchObj) {
              SlicePanel.m_ClearBufferInt = new int[this.m_Width * height];
            }
          }
          useOldData = false;
        }
      }
      this.m_OldWidth = this.m_Width;
      this.m_OldHeight = height;
      int ni = ov.length;

      if ((!useOldData) || (this.m_OldDataInvalid)) {
        this.m_OldDataInvalid = false;
        System.arraycopy(SlicePanel.m_ClearBufferInt, 0, this.m_ResultBuffer, 0, this.m_ResultBuffer.length);

        Vec3 corner = new Vec3(this.m_RotCorner);
        if (fullSize)
        {
          // Full-size images start at cube Z 0, so the corner is moved back by m_MinZ along the
          // height.
          corner = this.m_RotCorner.sub(this.m_RotUnitHeight.scale(this.m_MinZ));
        }

        // accumulate one slice per offset across the slab thickness, then average
        for (int j = 0; j < ni; j++) {
          this.m_Cube.getSlicePixels(this.m_ResultBuffer, this.m_Width, height, corner.add(ov[j]), this.m_RotUnitWidth, this.m_RotUnitHeight, interpolate, true);

          if ((this.regenAbortRequested) && (!getShorts)) {
            this.regenAbortRequested = false;

            return null;
          }
        }
        // The summed slab is divided by the number of offsets: a 1 mm slab at 0.25 mm per pixel
        // has 4 offsets, so each pixel becomes the sum of 4 samples divided by 4.
        if (ni > 1) {
          for (int i = 0; i < this.m_ResultBuffer.length; i++) {
            this.m_ResultBuffer[i] /= ni;
          }
        }
        // Resetting to 0 makes a nonzero sharpen setting run again on the new data;
        // m_SharpenBuffer keeps the unsharpened average so each later level starts from it.
        this.m_LastSharpen = 0;

        if ((this.m_SharpenBuffer == null) || (this.m_SharpenBuffer.length < this.m_ResultBuffer.length))
          this.m_SharpenBuffer = new int[this.m_ResultBuffer.length];
        System.arraycopy(this.m_ResultBuffer, 0, this.m_SharpenBuffer, 0, this.m_ResultBuffer.length);
      }

      int sharpen = this.m_CubeContainer.m_ImageController.getSharpen();
      if (this.m_LastSharpen != sharpen) {
        AbstractSlicePanel.sharpenSlice(sharpen, this.m_SharpenBuffer, this.m_ResultBuffer, this.m_Width, height);
      }
      this.m_LastSharpen = sharpen;
      int[] lookupTable = this.m_Cube.getRGBLookupTable();
      int[] bts = null;
      short[] btsS = null;

      if (getShorts) {
        btsS = ImageTools.getArray16(image);
        for (int i = 0; (i < btsS.length) && (i < this.m_ResultBuffer.length); i++) {
          btsS[i] = (short)this.m_ResultBuffer[i];
        }
      } else {
        bts = ImageTools.getArray24(image);
        for (int i = 0; (i < bts.length) && (i < this.m_ResultBuffer.length); i++) {
          int val = this.m_ResultBuffer[i];
          // Values are clamped to 0 through lookupTable.length - 1 before indexing.
          if (val < 0) val = 0;
          if (val >= lookupTable.length - 1) val = lookupTable.length - 1;
          bts[i] = lookupTable[val];
        }
      }
      if (!getShorts) this.m_LastImage = image;

      return image; }

    // offsets along the section normal covering the slab thickness
    private Vec3[] getOffsets(boolean interpolate) {
      // Depth is thickness in pixels, rounded. Offsets run symmetrically, one fewer on the
      // positive side when even: depth 4 gives -2, -1, 0, 1, and depth 5 gives -2 to 2. Each
      // offset is that multiple of width × height. Without interpolation, or below depth 2, only
      // the zero offset is used.
      int depth = (int)(this.m_Thickness / this.m_PixelSize_mm + 0.5D);

      if ((!interpolate) || (depth < 2)) {
    	Vec3[] t = {new Vec3(0.0D, 0.0D, 0.0D)};

        return t;
      }
      double[] k = new double[depth];

      int min = -depth / 2; int max = depth / 2;
      if (depth % 2 == 0) max--;
      int n = 0;
      for (int i = min; i <= max; i++) {
	    k[(n++)] = i;
      }
      Vec3[] t = new Vec3[depth];
      Vec3 x = this.m_RotUnitWidth;
      Vec3 y = this.m_RotUnitHeight;
      Vec3 cross = Vec3.crossProduct(x, y);
      for (int i = 0; i < t.length; i++) {
        t[i] = cross.scale(k[i]);
      }
      return t; }

    /**
     * Does nothing without cube data or with a zero-sized image. A null result from an aborted
     * sample keeps the old image; otherwise m_ScaleCopy is dropped so paint rebuilds it from the
     * new image.
     */
    public void regenerate(boolean interp, boolean useOldData)
    {
      if ((!this.m_Cube.dataAvailable()) || 
        (this.m_Width == 0) || (this.m_Height == 0)) {
        return;
      }

      BufferedImage t = getSliceAsBufferedImage(true, false, useOldData, false);
      if (t != null) {
        this.m_ScaleCopy = null;
        this.m_Image = t;
        repaint();
      }
    }

    /**
     * Same mapping as the mouse HU lookup without the controller rotation: m_Corner plus x unit
     * widths, with z taken from the point's y.
     */
    private Point3d convertTo3D(Point pnt) {
      Point3d ctrlPnt = new Point3d();
      Vec3 v = new Vec3(this.m_Corner);
      v = v.add(this.m_UnitWidth.scale(pnt.x));

      ctrlPnt.x = v.x;
      ctrlPnt.y = v.y;
      ctrlPnt.z = pnt.y;

      return ctrlPnt; }

    private Point convertTo2D(Point3d pnt) {
      return null; }

    /**
     * Converts the stored pixel spacing back to millimetres.
     */
    public double getDistance() {
      return this.m_Distance * this.m_PixelSize_mm;
    }

    public double getThickness() {
      return this.m_Thickness;
    }

    /**
     * Number of sections times the pixel size, i.e. the full sectional range in millimetres.
     */
    public double getFullRangeInMM()
    {
      return this.m_RotSections.size() * this.m_PixelSize_mm;
    }

    public void setFullRangePrintPosition(int position) {
      this.m_FullRangePosition = position;
    }
    /**
     * Current section and focus positions as index times millimetres per pixel.
     */
    public double getPositionInMM() {
      return this.m_PixelSize_mm * this.m_CurrentSlice;
    }

    public double getFocusInMM()
    {
      return this.m_PixelSize_mm * this.m_FocusSlice;
    }

    public double getScale()
    {
      return 1;
    }
  }
