/*
 * Shows an axial CT slice for implant planning: on top of the base slice panel it draws panoramic
 * splines, sagittal section lines, nerve splines, implants and annotations. Mouse input is routed
 * to a PlanActionController to add nerve points and to place, scale, rotate, flip and move
 * implants. Slice events from a SliceControllerPan supply the section geometry, converted from
 * millimetres to slice pixels. Model events from a PlanController replace the 2D implant and nerve
 * projections for the current slice. While m_GenerationState is false, several of these handlers
 * only set m_SliceGenerationNeeded or m_ModelGenerationNeeded, and generate later catches up on
 * the pending slice work.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AxialSlicePanel;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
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

public class AxialPlanPanel extends AxialSlicePanel implements ModelChangeListener, AnnotationChangeListener {

   /**
    * Receives every plan edit made in this panel (nerve points, implant add, move, scale, rotate,
    * flip, activation). It is the same object the constructor passes to the superclass.
    */
   private PlanActionController m_Controller;

   /** sagittal section planes */
   protected ArrayList<Vec3[]> m_Sections = new ArrayList<Vec3[]>();

   /** section width in pixels */
   protected double m_SecWidth = 0.;

   /** section distance in pixels */
   protected double m_SecDistance;

   /** section distance in mm*/
   protected double m_SecDistance_mm;

   /**
    * Fractional index into m_Sections. It is rounded with +0.5 wherever a section is fetched, and
    * paintSections draws nothing when it is negative or when it rounds to m_Sections.size() or
    * more.
    */
   protected double m_CurrentSection = 1.;

   /**
    * When false, paintSections draws only the focus section line, and the focus line is then
    * always drawn at full width.
    */
   protected boolean m_ShowAllSections = true;

   /**
    * When false, paintSections returns before drawing any section line, including the mirror line.
    */
   protected boolean m_ShowSections = true;

   /**
    * When true, section labels show the ordinal panel number; otherwise they show the distance in
    * mm (m_PixelSize_mm times the section index).
    */
   protected boolean m_OrdinalSectionLabels = false;

   /**
    * When true, only sections whose ordinal is a multiple of five are drawn at full width and
    * labelled; the rest are drawn at half width.
    */
   protected boolean m_ShowEveryFifth = false;

   /**
    * When true, the ordinal offset is derived from the current section, sections are drawn forward
    * to the end of m_Sections instead of only to the grid's end, and panoramas are still painted
    * during full-range printing.
    */
   protected boolean m_FullCrossec = false;

   /**
    * Panel count and zero-based focus index of the cross-section grid. Event 29 updates them for
    * module keys ending in "C"; paintSections uses them to decide how many neighbouring section
    * lines to draw before and after the focus.
    */
   protected int m_VisibleSectionCnt = 5, m_FocusSection = 2;

   /**
    * Section index drawn in white; set by event 37 only while more than one section panel is
    * visible.
    */
   protected int m_HighlightedSection = -1;

   /**
    * Section index that paintSections draws as a magenta line when mirror mode is on.
    */
   private int m_CrossSectionPeak = -1;
   
   /** implant contour currently shown before painting */
   private RectangularShape m_ImplantShape;

   /** implant color */
   private Color m_ImplantColor;

   /** picking cursor */
   protected final static Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16, 16));

   /** rotation step of the implant on RMB drag, in radians */
   private double m_ImplantRotGradient = 0.5 * Math.PI * 0.1;

   /**
    * Toggled by action event 71; when on, paintSections adds the line at m_CrossSectionPeak.
    */
   private boolean m_ArchMirrorModeOn = false;

   /**
    * Keeps the controller under its PlanActionController type so the plan-specific calls below can
    * reach it directly.
    */
   public AxialPlanPanel(VoxelCube cube, CubeOrientation orient, AbstractUI container, PlanActionController controller, int position, String moduleKey, Color c) {

      super(cube, orient, container, controller, position, moduleKey, c);

      m_Controller = controller;

      m_ModuleKey = moduleKey;
   }

   /**
    * The popup is suppressed in action modes 13, 14 and 15, while an object is attached, and when
    * m_AllowToolPop is false. The event point is converted from panel to screen coordinates before
    * the container receives it.
    */
   @Override
   public void handlePopUp(MouseEvent me) {

      if (m_CurrentActionMode != 15 && m_CurrentActionMode != 14 && m_CurrentActionMode != 13 && !m_Attached && m_AllowToolPop) {
         Point p = me.getPoint();
         SwingUtilities.convertPointToScreen(p, this);
         m_CubeContainer.showPopup(p, this);
      }
   }

   /**
    * Converts the mouse position to slice pixels by removing the offset and dividing by the scale.
    * For example, with m_Xoffset 20 and scale 2, mouse x 120 becomes (120 - 20) / 2 = 50. The
    * controller then rotates (x, y, m_Slice) into cube space before the 3x3 HU lookup.
    */
   @Override
   public void handleMouseMove(UserActionAdapter e) {
      super.handleMouseMove(e);
      Point pnt = e.getPoint();
      int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
      int y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

      Point3d rotatedPnt = m_Controller.rotatePoint(new Point3d(x, y, m_Slice));
      m_HU = m_Cube.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
      repaint();

      // implant adding: move the implant contour with the mouse
      if (m_CurrentActionMode == 16 && m_MouseOn) {
         pnt = e.getPoint();
         double w = m_ImplantShape.getWidth();
         double h = m_ImplantShape.getHeight();
         m_ImplantShape.setFrame(pnt.getX() - w / 2.0, pnt.getY() - h / 2.0, w, h);
         repaint();
      }

   }

   /**
    * Acts only when the superclass did not handle the press, using the point converted to slice
    * pixels. In mode 15, a single left click adds a nerve point; a right press or a multiple click
    * ends nerve drawing and sets m_DontPop. In mode 16, each press adds an implant at the point.
    * Both cases report the press as handled.
    */
   @Override
   public boolean handleMousePress(UserActionAdapter e) {
      boolean inGear = super.handleMousePress(e);
      Point pnt = e.getPoint();
      pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
      pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

      if (!inGear) {
         if (m_CurrentActionMode == 15) {
            if (!e.isRightDown() && e.getClickCount() <= 1)
               m_Controller.addNervePoint(convertTo3D(pnt));
            else {
               m_Controller.setNerveDrawing(false);
               m_DontPop = true;
            }
            inGear = true;
         } else if (m_CurrentActionMode == 16) {
            m_Controller.addImplant(convertTo3D(pnt));
            inGear = true;
         }
         repaint();
      }
      return inGear;
   }

   /**
    * The point only has the offset removed, because contains receives m_ScaleFactor itself. Branch
    * order matters. A multiple click on the attached object detaches it, then flips the implant on
    * a right button or opens the dialog otherwise. A right press on an activated type 1 object
    * starts a rotation drag. A right press on another activated object that is not type 2 starts a
    * colour change. Anything else is a hit test.
    */
   @Override
   public boolean handleModelessPress(UserActionAdapter e) {
      boolean inGear = false;

      Point pnt = e.getPoint();
      pnt.x -= m_Xoffset;
      pnt.y -= m_Yoffset;

      if (m_AttachedObject != null && m_AttachedObject.contains(pnt, m_ScaleFactor, 0) && (e.getClickCount() > 1)) {
         m_AttachedObject.setAttached(false);
         repaint();
         if (e.isRightDown()) {
            System.out.println("Double right");
            m_Controller.flipImplant();

         } else {
            openDialog();
         }
         inGear = true;

         // RMB drag for implant rotation
      } else if (e.isRightDown() && m_AttachedObject != null && m_AttachedObject.activated() && m_AttachedObject.getType() == 1) {
         // handleMouseDrag compares later drag points against this one to pick the rotation
         // direction.
         m_LastMousePoint = e.getPoint();
         inGear = true;
      } else if (e.isRightDown() && m_AttachedObject != null && m_AttachedObject.activated()) {
         if (m_AttachedObject.getType() != 2) {
            inGear = true;
            colorChangeAction(m_Controller);
         }
      } else {
         activateObject(pnt, e.isShiftDown());
         if (m_Attached) {
            setCursor(crossHairCursor);
            inGear = true;
         }
      }

      return inGear;
   }

   /**
    * Requires m_AttachedObject to be non-null. After the base dialog, type 2 objects open the
    * nerve dialog and type 1 objects open the implant dialog.
    */
   @Override
   public void openDialog() {
      super.openDialog();
      int type = m_AttachedObject.getType();
      if (type == 2)
         m_Controller.openNerveDialog();
      else if (type == 1)
         m_Controller.openImplantDialog();
   }

   /**
    * Gathers every model hit at the point. findTarget picks one index, with changeTarget taken
    * from the Shift key, and every other hit is deactivated. Type 1 and type 2 targets are
    * activated through the controller by id; other models are activated locally, and ROI3D models
    * also ask the controller to repaint them. With no hit, the controller deactivates the current
    * object, the cursor is reset, and the container's current model becomes null.
    */
   @Override
   public void activateObject(Point pnt, boolean changeTarget) {
      Model2D targetModel = null;
      // select
      Vector<Model2D> targets = gatherHitObjects(pnt, m_ScaleFactor, 0, 1, 1, true);
      if (targets.size() > 0) {
         int index = findTarget(m_AttachedObject, targets, changeTarget);
         for (int i = 0; i < targets.size(); i++) {
            Model2D m = targets.get(i);
            if (i == index) {
               m_AttachedObject = m;
               targetModel = m;
            } else
               m.setActivated(false);
         }
      }
      if (targetModel == null) {
         m_Controller.deActivateObject();
         setCursor(DEFAULT_CURSOR); // not in scene anymore, set the cursor to default
      } else {

         if ((targetModel.getType() == 1) || (targetModel.getType() == 2)) {
            m_Controller.activateObject(targetModel.getId());
         } else {
            targetModel.setActivated(true);
            if (targetModel.isROI3D())
               m_Controller.repaintROI3D();
         }
         m_Attached = true;
         setCursor(crossHairCursor); // in scene, set the cursor to crosshair
      }
      m_CubeContainer.setCurrentModel2D(targetModel);
      repaint();
   }

   /**
    * With an attached, scalable type 1 object and Shift held, the drag scales the crown. The
    * implant's bounds centre is computed in screen pixels, and dx and dy are the move since the
    * last point in slice pixels. The crows flag stays true unless the squared distance to the
    * centre shrank. For example, centre (100, 100), last (110, 100) and current (115, 100) give
    * 225 >= 100, so crows is true. The next argument is true only when the cursor is above the
    * centre and moving up.
    */
   @Override
   public boolean handleMouseDrag(UserActionAdapter e) {
      boolean inGear = super.handleMouseDrag(e);
      if (m_Attached) {

         if (m_AttachedObject.getType() == 1 && m_AttachedObject.canScale() && e.isShiftDown()) {

            Rectangle2D bounds = ((Implant2D) m_AttachedObject).getPath().getBounds();
            int mx = (int) ((bounds.getX() + 0.5 * bounds.getWidth()) * m_ScaleFactor) + m_Xoffset;
            int my = (int) ((bounds.getY() + 0.5 * bounds.getHeight()) * m_ScaleFactor) + m_Yoffset;

            int cx = e.getPoint().x;
            int cy = e.getPoint().y;
            int dx = (int) ((1. * cx - m_LastMousePoint.x) / m_ScaleFactor);
            int dy = (int) ((1. * cy - m_LastMousePoint.y) / m_ScaleFactor);
            Vec3 uw = new Vec3(m_Orientation.getWidthVec(m_Dir));
            Vec3 uh = new Vec3(m_Orientation.getHeightVec(m_Dir));
            boolean crows = true;

            double currDist = ((mx - cx) * (mx - cx) + (my - cy) * (my - cy));
            double lastDist = ((mx - m_LastMousePoint.x) * (mx - m_LastMousePoint.x) + (my - m_LastMousePoint.y) * (my - m_LastMousePoint.y));
            if (currDist < lastDist)
               crows = false;

            m_Controller.scaleCrown(dx, dy, crows, cy < my && dy < 0, uw, uh, false);

            m_LastMousePoint = e.getPoint();

            inGear = true;
         }
         repaint();
      } else if (e.isRightDown() && m_CurrentActionMode != 1) {
         // rotating implant on drag
         if (m_AttachedObject != null && m_AttachedObject.getType() == 1 && m_AttachedObject.activated()) {
            int dx = e.getPoint().x - m_LastMousePoint.x;
            m_Controller.axisRotateImplant(dx < 0 ? -m_ImplantRotGradient : m_ImplantRotGradient, true);
            m_LastMousePoint = e.getPoint();
            inGear = true;
         }
         repaint();
      }
      return inGear;
   }

   /**
    * Acts only if the superclass did not handle the release. The attached control point is rotated
    * into cube space when the orientation has a rotation, then passed to the controller with its
    * point index and the object's movement.
    */
   @Override
   protected boolean handleMouseReleaseAttachedMovement() {
      boolean inGear = super.handleMouseReleaseAttachedMovement();

      if (!inGear) {
         m_AttachedPoint = m_AttachedObject.getAttachedPoint();
         Point3d ctrlPnt = new Point3d(m_AttachedPoint.m_X, m_AttachedPoint.m_Y, m_AttachedPoint.m_Z);
         if (m_Orientation.rotationSet()) {
            ctrlPnt = m_Orientation.getRotationMatrix().rotatePoint(ctrlPnt);
         }

         m_Controller.move(ctrlPnt, m_AttachedPoint.getIndex(), m_AttachedObject.getMovement());
      }
      return inGear;
   }

   /**
    * Dispatches on the event id. 38 runs a pending generation. 1 updates the current section. 4
    * and 5 reload the section geometry, or mark it pending while generation is off. 29 reads the
    * panel grid. 37 sets the highlighted section. 22 starts empty implant and nerve lists but
    * keeps m_SI2d. 42 applies view options and regenerates.
    */
   @Override
   public void sliceChangePerformed(SliceChangeEvent event) {
      super.sliceChangePerformed(event);

      int id = event.getID();
      boolean changeOn = event.getChangeState();

      if (id == 38) {
         if (m_GenerationState && m_SliceGenerationNeeded) {
            generate(event.getSource(), true);
         }
      } else if (id == 1) {
         if (m_GenerationState) {
            SliceControllerPan sc = (SliceControllerPan) event.getSource();
            m_CurrentSection = sc.getCurrentSection();
            repaint();
         }
      } else if (id == 4 || id == 5) {
         if (m_GenerationState) {
            SliceControllerPan sc = (SliceControllerPan) event.getSource();
            m_Sections = sc.getSections();
            m_CrossSectionPeak = sc.getCurrentPeakSection();
            // Section width and distance arrive in mm and are stored in slice pixels. For example,
            // a width of 20 mm with 0.25 mm pixels gives 80 pixels.
            m_SecWidth = sc.getSectionWidth() / m_PixelSize_mm;
            m_SecDistance_mm = sc.getSectionDistance();
            m_SecDistance = m_SecDistance_mm / m_PixelSize_mm;
            m_CurrentSection = sc.getCurrentSection();
            repaint();
         } else {
            m_SliceGenerationNeeded = true;
         }
      } else if (id == 0) {
         if (!changeOn) {
            if (m_GenerationState) {
               repaint();
            }

         }
      } else if (id == 29) {

         String moduleKey = event.getKey();
         if (moduleKey.endsWith("C")) {
            SliceControllerPan sc = (SliceControllerPan) event.getSource();
            SliceController.Grid g = sc.getPanelGrid(moduleKey);
            m_VisibleSectionCnt = g.getPanelCnt();
            m_FocusSection = g.getFocus();
            if (m_GenerationState) {
               repaint();
            }

         }
      } else if (id == 37) {
         if (m_GenerationState) {
            SliceControllerPan sc = (SliceControllerPan) event.getSource();

            // A highlight only takes effect when the grid shows more than one section panel.
            if (m_VisibleSectionCnt > 1) {
               m_HighlightedSection = sc.getHighlitedSection();
               repaint();
            }

         }
      } else if (id == 22) {
         if (m_GenerationState && (m_MouseOn || m_Position == 0)) {
            // set new dropping list
            m_I2d = new Vector<Implant2D>();
            m_N2d = new Vector<Spline2D>();
         }
      } else if (id == 42) {
         if (m_GenerationState && isEventForMe(event)) {
            debugPanel(" SLICE_SUB_CHANGE ");
            setSliceViewOptions(event);
            if (m_GenerationState) {
               // A change state of true regenerates with false and a change state of false
               // regenerates with true.
               if (changeOn)
                  regenerate(false);
               else
                  regenerate(true);
            } else
               m_SliceGenerationNeeded = true;
         }
      }
   }

   /**
    * Every id ends with a repaint. Ids 32 and 27 clear the implant contour and the attached object
    * and deactivate everything; 23 and 24 only deactivate. The rest toggle display flags or switch
    * between mode 0 and the nerve-drawing or implant-adding modes.
    */
   @Override
   public void actionModeChangePerformed(ActionModeChangeEvent event) {
      super.actionModeChangePerformed(event);
      int id = event.getID();
      boolean on = event.on();

      if (id == 32) {
         // Both the current and the previous action mode are reset to 0.
         m_CurrentActionMode = 0;
         m_PreviousActionMode = m_CurrentActionMode;
         m_ImplantShape = null;
         m_AttachedObject = null;
         inactivateNerves();
         inactivateImplants();
      } else if (id == 24 || id == 23) {
         if (on) {
            inactivateNerves();
            inactivateImplants();
         }
      } else if (id == 27) {
         if (on) {
            m_ImplantShape = null;
            m_AttachedObject = null;
            inactivateNerves();
            inactivateImplants();
         }
      } else if (id == 10) {
         m_ShowAllSections = on;
      } else if (id == 15) {
         m_ShowSections = on;
      } else if (id == 16) {
         m_OrdinalSectionLabels = on;
      } else if (id == 18) {
         m_ShowNerves = on;
      } else if (id == 19) {
         m_ShowImplants = on;
      } else if (id == 1) {
         // nerve drawing
         if (on) {
            setCursor(penCursor);
            m_CurrentActionMode = 15;
         } else {
            setCursor(DEFAULT_CURSOR);
            m_CurrentActionMode = 0;
         }
      } else if (id == 3) {
         // implant adding
         if (on) {
            // The contour shape and colour must be fetched here, because handleMouseMove and paint
            // dereference m_ImplantShape as soon as mode 16 is active with the mouse over the
            // panel.
            m_CurrentActionMode = 16;
            setCursor(emptyCursor);
            m_ImplantShape = m_Controller.getImplantShape(true, m_ScaleFactor);
            m_ImplantColor = m_Controller.getImplantColor();
         } else {
            m_CurrentActionMode = 0;
            setCursor(Cursor.getDefaultCursor());
         }
      } else if (id == 48) {
         m_ShowEveryFifth = on;
      } else if (id == 57) {
         m_FullCrossec = on;
      } else if (id == 71) {
         m_ArchMirrorModeOn = on;
      }

      repaint();
   }

   /**
    * Each branch pulls fresh projections at m_Slice from the PlanController that sent the event.
    * Id 16 runs only when model generation is pending and reselects the current implant or,
    * failing that, the current nerve. 6 reloads nerves, 7 activates the current nerve, 1 reloads
    * implants, 2 reselects the implant and clears nerves, 10 reloads STL implants, 4 deactivates
    * all, 8 reloads all three lists. 9 reloads all three only for this panel's module key and does
    * not repaint.
    */
   @Override
   public void modelChangePerformed(ModelChangeEvent event) {

      int id = event.getID();
      event.getState();

      if (id == 16) {
         if (m_GenerationState && m_ModelGenerationNeeded) {
            PlanController plan = (PlanController) event.getSource();
            m_I2d = plan.getAxialImplantProjection(m_Slice);
            m_N2d = plan.getAxialNerveProjection(m_Slice);
            m_SI2d = plan.getAxialSTLImplantProjection(m_Slice);

            if (plan.getCurrentImplant() != null) {
               updateImplantState(plan);

            } else if (plan.getCurrentNerve() != null) {
               // The nerve whose id equals the plan's current id becomes attached and active;
               // every other nerve is deactivated.
               int nerveId = plan.getCurrentId();
               for (int i = 0; i < m_N2d.size(); i++) {
                  Spline2D nerve = m_N2d.get(i);
                  if (nerve.getId() == nerveId) {
                     m_AttachedObject = nerve;
                     m_AttachedObject.setActivated(true);
                  } else
                     nerve.setActivated(false);
               }
            }
            repaint();
         }
      } else if (id == 6) {
         if (m_GenerationState) {
            PlanController plan = (PlanController) event.getSource();
            m_N2d = plan.getAxialNerveProjection(m_Slice);
            repaint();
         } else {
            m_ModelGenerationNeeded = true;
         }
      } else if (id == 7) {
         if (m_GenerationState) {
            PlanController plan = (PlanController) event.getSource();
            int nerveId = plan.getCurrentId();
            for (int i = 0; i < m_N2d.size(); i++) {
               Spline2D nerve = m_N2d.get(i);
               if (nerve.getId() == nerveId) {
                  m_AttachedObject = nerve;
                  m_AttachedObject.setActivated(true);
               } else
                  nerve.setActivated(false);
            }

            inactivateImplants();
            repaint();

         } else {
            m_ModelGenerationNeeded = true;
         }
      } else if (id == 1) {
         if (m_GenerationState) {
            PlanController plan = (PlanController) event.getSource();

            m_I2d = plan.getAxialImplantProjection(m_Slice);

            updateImplantState(plan);
            repaint();

         } else {
            m_ModelGenerationNeeded = true;
         }
      } else if (id == 2) {
         if (m_GenerationState) {
            PlanController plan = (PlanController) event.getSource();
            updateImplantState(plan);
            inactivateNerves();
            repaint();

         } else {
            m_ModelGenerationNeeded = true;
         }
      } else if (id == 10) {

         if (m_GenerationState) {
            PlanController plan = (PlanController) event.getSource();
            m_SI2d = plan.getAxialSTLImplantProjection(m_Slice);
            updateImplantState(plan);
            repaint();
         } else {
            m_ModelGenerationNeeded = true;
         }

      } else if (id == 4) {
         if (m_GenerationState) {
            inactivateNerves();
            inactivateImplants();

            repaint();
         }

      } else if (id == 8) {
         if (m_GenerationState) {
            PlanController plan = (PlanController) event.getSource();
            m_I2d = plan.getAxialImplantProjection(m_Slice);
            m_N2d = plan.getAxialNerveProjection(m_Slice);
            m_SI2d = plan.getAxialSTLImplantProjection(m_Slice);

            repaint();

         } else {
            m_ModelGenerationNeeded = true;
         }
      } else if (id == 9) {
         String moduleKey = ((ModelChangeEvent3D) event).getModuleKey();
         if (!moduleKey.equals(m_ModuleKey))
            return;

         if (m_GenerationState) {
            PlanController plan = (PlanController) event.getSource();
            m_I2d = plan.getAxialImplantProjection(m_Slice);
            m_N2d = plan.getAxialNerveProjection(m_Slice);
            m_SI2d = plan.getAxialSTLImplantProjection(m_Slice);
         } else {
            m_ModelGenerationNeeded = true;
         }
      }
   }

   /**
    * Clears the attachment, then scans the implant list and then the STL implant list. Each entry
    * whose id equals the plan's current id is attached and activated, and all others are
    * deactivated, so a match in m_SI2d overrides one in m_I2d. With no match, the container's
    * current model is set to null.
    */
   private void updateImplantState(PlanController plan) {
      int impId = plan.getCurrentId();
      m_AttachedObject = null;
      if (m_I2d != null)
         for (int i = 0; i < m_I2d.size(); i++) {
            Implant2D imp = m_I2d.get(i);
            if (imp.getId() == impId) {
               m_AttachedObject = imp;
               m_AttachedObject.setActivated(true);
            } else
               imp.setActivated(false);
         }

      if (m_SI2d != null)
         for (int i = 0; i < m_SI2d.size(); i++) {
            Implant2D imp = m_SI2d.get(i);
            if (imp.getId() == impId) {
               m_AttachedObject = imp;
               m_AttachedObject.setActivated(true);
            } else
               imp.setActivated(false);
         }

      m_CubeContainer.setCurrentModel2D(m_AttachedObject);
   }

   /**
    * Deactivates every entry in both implant lists; either list may be null.
    */
   private void inactivateImplants() {
      if (m_I2d != null) {
         for (int i = 0; i < m_I2d.size(); i++) {
            Implant2D imp = m_I2d.get(i);
            imp.setActivated(false);
         }
      }
      if (m_SI2d != null) {

         for (int i = 0; i < m_SI2d.size(); i++) {
            STLImplant2D imp = m_SI2d.get(i);
            imp.setActivated(false);
         }
      }
   }

   /**
    * Deactivates every nerve spline; a null list is skipped.
    */
   private void inactivateNerves() {
      if (m_N2d != null)
         for (int i = 0; i < m_N2d.size(); i++) {
            Spline2D nerve = m_N2d.get(i);
            nerve.setActivated(false);
         }
   }

   /**
    * Fits the slice into the panel minus a border on each side, using the smaller of the width and
    * height scales so both dimensions fit. For example, 580 by 380 usable pixels for a 500 by 300
    * slice give 1.16 and 1.27, so 1.16 is used. The offsets then centre the scaled image. A
    * changed scale in mode 16 re-fetches the contour so it matches the new zoom.
    */
   @Override
   public boolean setScale() {
      boolean scaleChanged = false;
      Dimension size = this.getSize();
      double wscale = ((size.width * m_ZoomFactor) - 2 * BORDER) / m_Width;
      double hscale = ((size.height * m_ZoomFactor) - 2 * BORDER) / m_Height;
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

      m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
      m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;

      if (scaleChanged && m_CurrentActionMode == 16) {
         m_ImplantShape = m_Controller.getImplantShape(false, m_ScaleFactor);
      }

      return scaleChanged;
   }

   /**
    * The superclass runs without regeneration first; regeneration happens at the end once the
    * geometry is known. The pixel size must be read before the width and distance are converted
    * from mm. Thickness and view options for this module are applied before setScale, and the
    * pending flag is cleared last.
    */
   @Override
   protected void generate(Object source, boolean regen) {
      super.generate(source, false);
      SliceControllerPan sc = (SliceControllerPan) source;
      m_PixelSize_mm = sc.getPixelSize();
      
      m_Sections = sc.getSections();
      m_CrossSectionPeak = sc.getCurrentPeakSection();
      m_SecWidth = sc.getSectionWidth() / m_PixelSize_mm;

      m_SecDistance_mm = sc.getSectionDistance();
      m_SecDistance = (m_SecDistance_mm / m_PixelSize_mm);
      m_CurrentSection = sc.getCurrentSection();

      m_Thickness = sc.getAxialThickness(m_ModuleKey);

      SliceViewOptions opts = sc.getSliceImageOptions(m_Position, m_ModuleKey);
      setSliceViewOptions(opts);

      setScale();
      if (regen)
         regenerate(true);
      m_SliceGenerationNeeded = false;
   }

   @Override
   public void paint(Graphics g) {
      Graphics2D g2 = (Graphics2D) g;
      // Antialiasing is set before super.paint so the base drawing also uses it.
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      
      super.paint(g2);

      // Nothing is drawn over the base image when there is no image, in modes 13 and 14, or when
      // the cube has no data.
      if (m_Image == null || m_CurrentActionMode == 13 || m_CurrentActionMode == 14 || !m_Cube.dataAvailable())
         return;

      if (m_CurrentActionMode == 16  && m_MouseOn) {
         g2.setColor(m_ImplantColor);
         g2.draw(m_ImplantShape);
      }
   }

   /**
    * Draws nothing in clear view. Otherwise it calls the superclass panorama painter and then the
    * section lines. Finally it puts the panel's one-based number in the top-right corner (for
    * example, focus 2 and position 1 give "4"), and the HU value near the bottom-right while the
    * mouse is over the panel on screen.
    */
   @Override
   public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList) {
      if (m_ClearView)
         return;

      // draw panoramic splines
      if (!m_FullRangePrint || m_FullCrossec || !m_ShowPanoramic)
         super.paintPanoramas(g, scale, xOffset, yOffset, print, color);

      // draw tooth sections
      paintSections(g, scale, xOffset, yOffset, print, color, hideList);

      if (m_ShowNumbers) {

         if (m_VisibleCnt > 1 || m_FullRangePrint) {
            String str;

            if (m_FullRangePrint)
               str = "" + m_FullRangePrintPosition;
            else
               str = "" + (m_Focus + m_Position + 1);

            int strw = g.getFontMetrics().stringWidth(str);
            Color labelColor = (color ? CubeOrientation.AXIAL : Color.DARK_GRAY);
            int x, y;
            // When printing, the label is placed from the scaled image width plus the offset
            // rather than from the panel width.
            if (print) {
               x = (int) (m_Width * scale + 0.5) + xOffset - 8;
               y = yOffset + 15;
            } else {
               x = getWidth() - 8;
               y = 15;
            }

            CubeOrientation.paintOrdinalText(g, str, x - strw, y, labelColor);
         }
         if (m_MouseOn && !print) {
            g.setColor(m_Color);
            CubeOrientation.paintHUText(g, m_HU, getWidth() - 61, getHeight() - 31);
         }
      }
   }

   /** paint panoramic splines
    */
   @Override
   protected void paintPanoramas(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg) {

      // Draws nothing without a focus spline, during full-range printing unless m_FullCrossec is
      // set, or when panoramas are hidden.
      if (m_FocusVec3Spline == null || m_FocusVec3Spline.isEmpty())
         return;
      if (m_FullRangePrint && !m_FullCrossec || !m_ShowPanoramic)
         return;
      Color color, labelColor;
      if (!colorImg) {
         color = Color.WHITE;
         labelColor = Color.DARK_GRAY;
      } else {
         color = CubeOrientation.PANORAMA;
         labelColor = CubeOrientation.PANORAMA;
      }
      g.setStroke(new BasicStroke(1f));

      if (m_HighlightedPanorama == m_FocusPanoramic)
         g.setColor(Color.WHITE);
      else
         g.setColor(color);

      // draw focus spline
      GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
      // The path starts at the first point and the loop adds every point again, so x and y end at
      // the last point, which anchors the label. A previous position of -1 means no label has been
      // placed yet.
      Vec3[] first = m_FocusVec3Spline.get(0);
      float x = 0;
      float y = 0;
      float prevX = -1;
      float prevY = -1;
      gp.moveTo((float) (first[0].x * scale + xOffset), (float) (first[0].y * scale + yOffset));

      for (Vec3[] p : m_FocusVec3Spline) {
         x = (float) (p[0].x * scale) + xOffset;
         y = (float) (p[0].y * scale) + yOffset;
         gp.lineTo(x, y);
      }

      g.draw(gp);

      // ordinal labels
      if (m_ShowNumbers && m_VisiblePanoramicCnt > 1) {
         if (paintPanoramaLabel(g, m_FocusPanoramic + 1, x, y, prevX, prevY, labelColor)) {
            prevX = x;
            prevY = y;
         }
      }

      if (m_ShowAllPanoramic && !m_FullRangePrint) {

         // draw secondary splines which are projected to focus plane
         if (!colorImg) {
            // When printing in colour, the secondary splines keep the focus colours, because the
            // else-if skips the secondary colours.
            color = Color.LIGHT_GRAY;
            labelColor = Color.DARK_GRAY;
         } else if (!print) {
            color = CubeOrientation.SECONDARY_PANORAMA;
            labelColor = CubeOrientation.SECONDARY_PANORAMA;
         }
         int index;

         // Panoramas before the focus are drawn nearest first; their secondary list index equals
         // their panorama index. For example, with focus 2, i = 1 draws index 1 labelled 2 and i =
         // 2 draws index 0 labelled 1.
         for (int i = 1; i < m_FocusPanoramic + 1; i++) {

            index = m_FocusPanoramic - i;
            if (index > -1 && index < m_SecondaryVec3Splines.size()) {
               ArrayList<Vec3[]> vec3Spline = m_SecondaryVec3Splines.get(index);
               if (vec3Spline != null && !vec3Spline.isEmpty()) {
                  first = vec3Spline.get(0);
                  gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                  gp.moveTo((float) (first[0].x * scale + xOffset), (float) (first[0].y * scale + yOffset));
                  for (Vec3[] p : vec3Spline) {
                     x = (float) (p[0].x * scale) + xOffset;
                     y = (float) (p[0].y * scale) + yOffset;
                     gp.lineTo(x, y);
                  }

                  if (m_HighlightedPanorama == m_FocusPanoramic - i)
                     g.setColor(Color.WHITE);
                  else
                     g.setColor(color);

                  g.draw(gp);

                  // paint ordinal numbers
                  if (m_ShowNumbers)
                     if (paintPanoramaLabel(g, m_FocusPanoramic - i + 1, x, y, prevX, prevY, labelColor)) {
                        prevX = x;
                        prevY = y;
                     }
               }
            }
         } // end for

         // Panoramas after the focus use list index focus + i - 1, since the focus spline is not
         // in the secondary list. For example, with 5 visible and focus 2, i = 1 and 2 read
         // indices 2 and 3, labelled 4 and 5.
         int nextCnt = m_VisiblePanoramicCnt - m_FocusPanoramic;
         for (int i = 1; i < nextCnt; i++) {
            index = m_FocusPanoramic + i - 1;
            if (index < m_SecondaryVec3Splines.size()) {
               ArrayList<Vec3[]> vec3Spline = m_SecondaryVec3Splines.get(index);
               if (vec3Spline != null && !vec3Spline.isEmpty()) {
                  first = vec3Spline.get(0);
                  gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                  gp.moveTo((float) (first[0].x * scale + xOffset), (float) (first[0].y * scale + yOffset));
                  for (Vec3[] p : vec3Spline) {
                     x = (float) (p[0].x * scale) + xOffset;
                     y = (float) (p[0].y * scale) + yOffset;
                     gp.lineTo(x, y);
                  }

                  if (m_HighlightedPanorama == m_FocusPanoramic + i)
                     g.setColor(Color.WHITE);
                  else
                     g.setColor(color);

                  g.draw(gp);

                  // paint ordinal numbers
                  if (m_ShowNumbers) {
                     if (paintPanoramaLabel(g, m_FocusPanoramic + i + 1, x, y, prevX, prevY, labelColor)) {
                        prevX = x;
                        prevY = y;
                     }
                  }
               }
            }
         }

      } // end show all splines

      // draw panoramic contour
      if (m_ShowPanContour && !m_FullRangePrint) {
         if (!colorImg) {
            g.setColor(Color.LIGHT_GRAY);
         } else {
            g.setColor(CubeOrientation.PANORAMA_CONTOUR_TR);
         }

         g.setStroke(new BasicStroke(1f));

         // The contour is closed back to its first point; m_PanContourPnts needs at least one
         // point.
         gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, m_PanContourPnts.length);
         Point2d pnt = m_PanContourPnts[0];
         float firstX = (float) (pnt.x * scale + xOffset);
         float firstY = (float) (pnt.y * scale + yOffset);
         gp.moveTo(firstX, firstY);

         for (int i = 1; i < m_PanContourPnts.length; i++) {
            pnt = m_PanContourPnts[i];
            gp.lineTo((float) (pnt.x * scale + xOffset), (float) (pnt.y * scale + yOffset));
         }
         gp.lineTo(firstX, firstY);
         g.draw(gp);
      }
   }

   /**
    * Draws the focus section line, then its neighbours before and after, spaced m_SecDistance
    * apart, then the optional mirror line. Each line is cut from m_Sections by createLine and
    * labelled by paintSectionLabel. The label spacing is chained through the previous and middle
    * points.
    */
   private void paintSections(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg, boolean[] hideList) {

      Color color = CubeOrientation.SECONDARY_SAGITTAL;
      Color labelColor = CubeOrientation.SAGITTAL, fullColor = CubeOrientation.TERTIARY_SAGITTAL;

      if (m_ClearView || !m_ShowSections)
         return;
      if (m_FullRangePrint && !m_FullCrossec)
         return;
      if ((int) (m_CurrentSection + 0.5) >= m_Sections.size())
         return;
      if (m_CurrentSection < 0.)
         return;

      if (!colorImg) {
         color = Color.WHITE;
         g.setColor(Color.WHITE);
      } else
         g.setColor(CubeOrientation.SAGITTAL);
      g.setStroke(new BasicStroke(1f));

      // check if red section line is to be ordinal with focus
      // if panorama is just a central cross section (m_FullCrossec)
      int ordAddition = 1;
      if (m_FullCrossec) {
         ordAddition = (int) ((m_CurrentSection) / m_SecDistance) - m_FocusSection + 1;
      }

      double secW = m_SecWidth / 2.;

      // every fifth section is drawn full width, the others half width
      if (!m_ShowEveryFifth || (m_FocusSection + ordAddition) % 5 == 0 || !m_ShowAllSections)
         secW = m_SecWidth;

      // draw focus section
      Vec3[] pntVec = m_Sections.get((int) (m_CurrentSection + 0.5));
      Point[] linePnts = createLine(pntVec, scale, secW);

      Point buccal = linePnts[0];
      Point lingual = linePnts[1];

      if (print)
         System.out.println("hidelist ehto " + (hideList == null || !hideList[m_FocusSection + ordAddition - 1]));

      // define positions for label pointers
      Point middle = null;
      Point previous = null;

      // Section index of the first grid panel. For example, 40 - 2 * 10 gives 20; a section at
      // this index is always labelled.
      int startSlice = (int) (m_CurrentSection - m_FocusSection * m_SecDistance + 0.5);

      // hideList is indexed by ordinal minus one, so it must cover every ordinal drawn.
      if (hideList == null || !hideList[m_FocusSection + ordAddition - 1]) {
         g.drawLine(buccal.x + xOffset, buccal.y + yOffset, lingual.x + xOffset, lingual.y + yOffset);

         if ((!m_ShowEveryFifth || (m_FocusSection + ordAddition) % 5 == 0 || !m_ShowAllSections || m_CurrentSection == startSlice) && m_ShowNumbers) {
            if (paintSectionLabel(g, (m_OrdinalSectionLabels ? m_FocusSection + ordAddition : m_CurrentSection), buccal, lingual, null, labelColor, print, scale, xOffset, yOffset)) {
               middle = buccal;
               previous = buccal;
            }
         }
      }

      if (m_ShowAllSections) {

         // draw secondary section lines which are projected to focus plane
         if (!colorImg)
            color = Color.WHITE;
         else if (m_FullCrossec || print)
            color = CubeOrientation.SAGITTAL;
         else
            color = CubeOrientation.SECONDARY_SAGITTAL;

         g.setColor(color);

         int secSlice;
         double dslice;
         int sliceCount = 1;
         // Walks from the focus (i = 0) back to ordinal 1. Sections outside m_Sections are
         // skipped. With m_FullCrossec the walk can pass the grid's first panel; those lines, with
         // i > m_FocusSection, get the tertiary colour on screen.
         for (int i = 0; i < m_FocusSection + ordAddition; i++) {
            dslice = (m_CurrentSection - i * m_SecDistance);
            if (dslice >= 0 && dslice < m_Sections.size()) {
               if (hideList == null || !hideList[(m_FocusSection - i) + ordAddition - 1]) {

                  secSlice = (int) (m_CurrentSection - i * m_SecDistance + 0.5);
                  pntVec = m_Sections.get(secSlice);
                  secW = m_SecWidth / 2.;
                  if ((m_FocusSection - i + 1) == 1 && !m_FullCrossec || !m_ShowEveryFifth || (m_FocusSection - i + ordAddition) % 5 == 0) {
                     secW = m_SecWidth;
                  }
                  
                  linePnts = createLine(pntVec, scale, secW);
                  buccal = linePnts[0];
                  lingual = linePnts[1];

                  if (secSlice == m_HighlightedSection)
                     g.setColor(Color.WHITE);
                  else if (i > m_FocusSection && !print)
                     g.setColor(fullColor);
                  else
                     g.setColor(color);
                  g.drawLine(buccal.x + xOffset, buccal.y + yOffset, lingual.x + xOffset, lingual.y + yOffset);

                  if ((secSlice == startSlice && !m_FullCrossec || !m_ShowEveryFifth || (m_FocusSection - i + ordAddition) % 5 == 0) && m_ShowNumbers) {
                     if (paintSectionLabel(g, (m_OrdinalSectionLabels ? m_FocusSection - i + ordAddition : m_CurrentSection - i * m_SecDistance), buccal, lingual, previous, labelColor, print, scale,
                           xOffset, yOffset)) {
                        previous = buccal;
                        if (middle == null)
                           middle = buccal;
                     }
                  }
               }
            }
            sliceCount++;
         } // end for

         // Forward count is the rest of the grid, or with m_FullCrossec every remaining section.
         // For example, 100 sections, current 40 and distance 10 give (int)(6 + 0.5) + 1 = 7, so i
         // runs 1 to 6; slice 100 is out of range and is skipped.
         int gridNextCnt = m_VisibleSectionCnt - m_FocusSection;
         int fullNextCnt = (int) ((m_Sections.size() - m_CurrentSection) / m_SecDistance + 0.5) + 1;
         int max = (m_FullCrossec ? fullNextCnt : gridNextCnt);

         // roll back
         previous = middle;
         sliceCount += 2;

         for (int i = 1; i < max; i++) {
            secSlice = (int) (m_CurrentSection + i * m_SecDistance + 0.5);
            if (secSlice < m_Sections.size()) {
               if (hideList == null || !hideList[m_FocusSection + i + ordAddition - 1]) {
                  secW = m_SecWidth / 2.;
                  // here the focus section is not necessarily first panel of level, so
                  // need to use actual section value
                  if (!m_ShowEveryFifth || (m_FocusSection + i + ordAddition) % 5 == 0) {
                     secW = m_SecWidth;
                  }
                  pntVec = m_Sections.get(secSlice);
                  linePnts = createLine(pntVec, scale, secW);
                  buccal = linePnts[0];
                  lingual = linePnts[1];

                  if (secSlice == m_HighlightedSection)
                     g.setColor(Color.WHITE);
                  else if (i >= gridNextCnt && !print)
                     g.setColor(fullColor);
                  else
                     g.setColor(color);

                  g.drawLine(buccal.x + xOffset, buccal.y + yOffset, lingual.x + xOffset, lingual.y + yOffset);
                  if ((!m_ShowEveryFifth || (m_FocusSection + i + ordAddition) % 5 == 0) && m_ShowNumbers) {
                     if (paintSectionLabel(g, (m_OrdinalSectionLabels ? m_FocusSection + i + ordAddition : m_CurrentSection + i * m_SecDistance), buccal, lingual, previous, labelColor, print,
                           scale, xOffset, yOffset)) {
                        previous = buccal;
                     }
                  }
               }
            }
            sliceCount++;
         } // end for
     
      }  // end showall sections
       
      // m_CrossSectionPeak must be a valid index into m_Sections here.
      if (m_ArchMirrorModeOn) {
         pntVec = m_Sections.get((int) (m_CrossSectionPeak + 0.5));
         linePnts = createLine(pntVec, scale, m_SecWidth);

         buccal = linePnts[0];
         lingual = linePnts[1];
         g.setColor( new Color( 204, 0, 204 ));
         
         g.drawLine(buccal.x + xOffset, buccal.y + yOffset, lingual.x + xOffset, lingual.y + yOffset);
      }
   }

   /** end points of a section line of width secW, centered on the section corner
    */
   private Point[] createLine(Vec3[] pntVec, double scale, double secW) {
      // pntVec[0] is the section's corner, and pntVec[1] is a point giving the line direction,
      // normalized to unit length. The line is centred on the corner with length secW in slice
      // pixels, then scaled without the offset. For example, corner (100, 50), direction (1, 0)
      // and secW 40 give ends (80, 50) and (120, 50), each times scale.
      Vec3 corner = pntVec[0];
      Vec3 uw = pntVec[1];

      int ordAddition = 1;
      if (m_FullCrossec) {
         ordAddition = (int) (m_CurrentSection / m_SecDistance) - m_FocusSection + 1;
      }

      uw = uw.sub(corner);
      uw = uw.scale(1. / uw.len());
      corner = corner.add(uw.scale(-0.5 * secW));
      Point buccal = new Point((int) (corner.x * scale), (int) (corner.y * scale));
      corner = corner.add(uw.scale(secW));
      Point lingual = new Point((int) (corner.x * scale), (int) (corner.y * scale));

      Point[] endPnts = new Point[2];
      endPnts[0] = buccal;
      endPnts[1] = lingual;

      return endPnts;
   }

   /**
    * Text is the integer ordinal, or the mm value pixel size times section. For example, 0.25 * 40
    * gives 10, formatted without decimals only when the distance is a whole number of mm and
    * m_FullCrossec is on. The buccal point is moved along the line y = slope * x + intersect to
    * keep the label inside the panel, or the printed image, with a 5 pixel left margin. The moved
    * point is written into the caller's Point, which the caller then stores as the previous label
    * position.
    */
   private boolean paintSectionLabel(Graphics2D g, double section, Point buccal, Point lingual, Point previous, Color color, boolean print, double scale, int xoffset, int yoffset) {
      boolean paint = false;
      String str = "" + (int) section;
      if (!m_OrdinalSectionLabels) {
         double lb = m_PixelSize_mm * section;
         if (m_SecDistance_mm % 1. == 0. && m_FullCrossec)
            str = "" + m_ValueFormatNoDes.format(lb);
         else
            str = "" + m_ValueFormatOneDes.format(lb);

      }

      // move numbers to the border so that they are visible
      double slope = 1. * (buccal.y - lingual.y) / (buccal.x - lingual.x);
      double intersect = -slope * buccal.x + buccal.y;

      Rectangle2D b = g.getFontMetrics().getStringBounds(str, g);
      int sw = (int) ((b.getWidth() + 4.) / 2. + 0.5);
      int sh = (int) ((b.getHeight() + 4.) / 2. + 0.5);

      double width = getWidth();
      double height = getHeight();

      if (print) {
         width = m_Width * scale;
         height = m_Height * scale;
      } else {
         // On screen the offset is applied before clamping, so the line equation is recomputed in
         // panel coordinates. When printing, the offset is added only at drawing time.
         buccal.x += xoffset;
         buccal.y += yoffset;
         lingual.x += xoffset;
         lingual.y += yoffset;
         // modify slope and intersect - buccal modified
         slope = 1. * (buccal.y - lingual.y) / (buccal.x - lingual.x);
         intersect = -slope * buccal.x + buccal.y;
      }
      if (buccal.x - sw < 5) {
         buccal.x = sw + 5;
         buccal.y = (int) (slope * buccal.x + intersect);
      }
      if (buccal.x + sw > width) {
         buccal.x = (int) (width - sw);
         buccal.y = (int) (slope * buccal.x + intersect);
      }
      if (buccal.y - sh < 0) {
         buccal.y = sh;
         buccal.x = (int) ((buccal.y - intersect) / slope);
      }
      if (buccal.y + sh > height) {
         buccal.y = (int) (height - sh);
         buccal.x = (int) ((buccal.y - intersect) / slope);
      }

      // Ordinal labels are never drawn for a single-panel grid outside full cross-section.
      // Otherwise a label is drawn if it is the first one, or if it lies more than 10 pixels
      // (ordinal) or 19 pixels (mm) from the previous label.
      if (m_OrdinalSectionLabels && m_VisibleSectionCnt == 1 && !m_FullCrossec)
         paint = false;
      else if (previous == null)
         paint = true;
      else {

         double dist = buccal.distance(previous);
         if (m_OrdinalSectionLabels && dist > 10)
            paint = true;
         else if (dist > 19)
            paint = true;
      }

      // skip labels too close to the previous one
      if (paint)
         if (!print)
            CubeOrientation.paintOrdinalText(g, str, buccal.x - sw, buccal.y - sh - (int) b.getY(), Color.RED);
         else
            CubeOrientation.paintOrdinalText(g, str, buccal.x - sw + xoffset, buccal.y - sh - (int) b.getY() + yoffset, Color.RED);

      return paint;
   }

   /**
    * When printing, m_ScaleFactor is swapped for the print scale and restored at the end, so every
    * painter below draws at print size. Each call builds a new transparent image sized to the
    * scaled slice, for example 512 * 1.5 = 768 pixels. Nerves, then implants, then annotations are
    * drawn into it, so annotations end up on top. Overlays are clipped to the image's area, and
    * the original clip is restored afterwards.
    */
   @Override
   public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {

      double oldscale = m_ScaleFactor;
      if (print)
         m_ScaleFactor = m_PrintScale;

      if (!m_ClearView && m_ScaleFactor > 0.) {
         int w = (int) (m_Width * m_ScaleFactor + 0.5);
         int h = (int) (m_Height * m_ScaleFactor + 0.5);
         m_PlanImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

         if (m_ShowNerves) {
            paintNerves(print, color);
         }

         if (!m_ClearView) {
            if (m_ShowImplants) {
               paintImplants(print, color);
            }

            paintAnnotations(print, color);
            
            g2.drawImage(m_PlanImage, xPos, yPos, m_PlanImage.getWidth(), m_PlanImage.getHeight(), null);

            // paint overlays
            Shape origc = g2.getClip();
            g2.setClip(xPos, yPos, w, h);
            paintOverlays(g2, xPos, yPos, m_CubeContainer, m_Orientation, m_ScaleFactor, m_PixelSize_mm, m_Dir, m_Slice, m_Depth, m_WDir, m_HDir, m_coords_checked, color);
            g2.setClip(origc);
         }

      }

      if (print)
         m_ScaleFactor = oldscale;

   }

   /** 
    * @param print
    * @param color 
    */
   @Override
   protected void paintAnnotations(boolean print, boolean color) {

      // HU statistics are recomputed for each completed ROI before it is drawn, so the drawn
      // values match the current slice.
      for (int i = 0; i < m_Lengths.size(); i++) {
         Length2D length2d = m_Lengths.get(i);
         length2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
      }

      for (int i = 0; i < m_Angles.size(); i++) {
         Angle2D angle2d = m_Angles.get(i);
         angle2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
      }

      for (int i = 0; i < m_Texts.size(); i++) {
         Text2D text2d = m_Texts.get(i);
         text2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
      }

      for (int i = 0; i < m_2DROIs.size(); i++) {
         ROI2D roi2d = m_2DROIs.get(i);
         if (roi2d.done())
            calculate2DHUStatistics(roi2d);

         roi2d.drawOnImage(m_PlanImage, m_WDir, m_HDir, print, m_ScaleFactor, color, false);
      }
   }

   /**
    * Draws every nerve projection into m_PlanImage at the current scale; m_Drag is passed through
    * to each spline.
    */
   public void paintNerves(boolean print, boolean color) {
      if (m_N2d != null) {

         for (int i = 0; i < m_N2d.size(); i++) {
            Spline2D nerve = m_N2d.get(i);
            nerve.drawOnImage(m_PlanImage, m_Drag, print, color, m_ScaleFactor);
         }
      }

   }

   BufferedImage m_OneToOne = null;
   int[] m_ClearBuffer = null;

   /**
    * Draws both the plain and the STL implant projections into m_PlanImage with zero offsets,
    * since the image origin is the slice origin.
    */
   public void paintImplants(boolean print, boolean color) {
      if (m_I2d != null) {

         for (int i = 0; i < m_I2d.size(); i++) {
            Implant2D implant = m_I2d.get(i);
            implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, 0, 0, true);
         }
      }
      if (m_SI2d != null) {
         for (int i = 0; i < m_SI2d.size(); i++) {
            STLImplant2D implant = m_SI2d.get(i);
            implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, 0, 0, true);
         }
      }
   }

   /**
    * Keeps x and y as slice pixels and sets z to the current slice. No orientation rotation is
    * applied, so the controller receives the point in the panel's unrotated slice frame.
    */
   protected Point3d convertTo3D(Point pnt) {

      Point3d ctrlPnt = new Point3d();
      ctrlPnt.x = pnt.x;
      ctrlPnt.y = pnt.y;

      ctrlPnt.z = m_Slice;

      return ctrlPnt;

   }

}
