/*
 * Wraps a Shape3D in a movable TransformGroup and lets a user drag it in two ways. In axis mode it
 * moves along or turns about the axes of a world-, object- or camera-aligned frame. In swing mode
 * it turns about a bottom, centre or top control point, or slides in the view plane. Every move
 * rebuilds the shape's world matrix from getLocalToVworld and the group's own transform, applies
 * the delta inside the chosen pivot frame, converts the result back to parent space and writes it
 * only if the new origin stays inside the static controllable volume. Picking carries the eye ray
 * into a local frame and intersects it with control spheres, bounding-box faces or pyramids
 * standing in for the axis cones. Control mode, volume, axis group, control-point groups and drag
 * references are static and shared by all instances, and a linked addition shape receives many of
 * the same calls.
 */
package torrotor.renderer;

import com.sun.j3d.utils.behaviors.picking.Intersect;
import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.universe.ViewInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Enumeration;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PickRay;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Subclass of TransformGroup whose own transform is the one being edited; the children below it
 * carry the fixed geometry offset, a visibility switch and the bounding-box wireframe.
 */
public class ControlledShape3D extends TransformGroup{

  /**
   * Which axis cone a pick ray hit, as returned by isAxisPicked and passed back in as the drag
   * direction.
   */
  public enum PickedAxis {NONE, X_AXIS, Y_AXIS, Z_AXIS};
  /**
   * Swing-mode pick result; isSwingControlPicked checks the bottom sphere, then the top sphere,
   * then the box faces.
   */
  public enum PickedControl {NONE, BCP, TCP, BOUNDING_BOX};
  /**
   * Orientation of the frame in which axis moves are applied; all three frames share the shape's
   * origin.
   */
  public enum AxisControlMode {WORLD, OBJECT, CAMERA};
  /**
   * Pivot used by moveInSwingMode; the branch for each value is described there.
   */
  public enum SwingControlMode {BCP, CCP, TCP};
  public enum ControlMode {SWING, AXIS};
  
  /**
   * Sets how much of the visible width the 40-unit axis line is scaled to cover; see the scale
   * computation in moveInAxisMode.
   */
  protected static final double RELATIVE_SIZE_FOR_CONTROL = 0.18;  //'relative' to control line length
  /**
   * Sizes are in control-frame units before the control-frame scale; both the drawn cones and the
   * picking pyramids in isAxisPicked are built from them.
   */
  protected static final double CONTROL_CONE_LENGTH       = 7.0;
  protected static final double CONTROL_CONE_RADIUS       = 3.0;
  protected static final double CONTROL_LINE_LENGTH       = 40.0;
  
  /**
   * Child index orders for the six axis children added in getAxisControlShapeGroup (X line, X
   * cone, Y line, Y cone, Z line, Z cone); each keeps a line next to its cone and only changes
   * which axis pair is drawn first.
   */
  protected final static int[] ORDER_012345={0,1,2,3,4,5};
  protected final static int[] ORDER_014523={0,1,4,5,2,3};
  protected final static int[] ORDER_230145={2,3,0,1,4,5};
  protected final static int[] ORDER_234501={2,3,4,5,0,1};
  protected final static int[] ORDER_450123={4,5,0,1,2,3};
  protected final static int[] ORDER_452301={4,5,2,3,0,1};
  
  /**
   * Static flag shared by every instance; the two accessors below are the only code here that
   * touches it.
   */
  protected static boolean  m_AdjustmentDone = true;

  /**
   * Both stay null until setControllableVolume is called, and while either is null every move is
   * accepted.
   */
  protected static Point3d  m_ControlVolMinPoint = null;   //Maximum and minimum points of the volume
  protected static Point3d  m_ControlVolMaxPoint = null;   //which will limit the manipulation of shape
  protected String  m_Name;
  /**
   * Outer switch holding the shape and the box switch; setVisible turns both off together.
   */
  protected Switch  m_Switch;
  /**
   * Inner switch holding only the bounding-box wireframe; setSelected shows or hides it.
   */
  protected Switch  m_BBSwitch;
  protected Shape3D m_Shape;
  protected Shape3D m_BBShape;
  /**
   * Copy of the geometry transform given at construction, applied between this group and the
   * shape; m_GeometryInShape holds the same value as a matrix.
   */
  protected Transform3D      m_TfxOffset;
  protected TransformGroup   m_TfxGroupOffset;
  protected TransformGroup   m_TfxGroupControlFrame;
  /**
   * Only while this is true does moveInAxisMode reposition and rescale the shared control frame.
   */
  protected boolean          m_Selected=false;
  protected boolean          m_RefreshOn=false;
  
  /**
   * Scratch delta matrix; the move methods multiply the matrix they receive in place, so its
   * contents change after each move.
   */
  protected Matrix4d         m_TfxMatrix=new Matrix4d();
  protected Vector3d         m_TransVector=new Vector3d();

  /**
   * World matrix of this group's own frame, localToVworld times the group's transform; recomputed
   * at the start of each move and then overwritten with the candidate result.
   */
  protected Matrix4d    m_ShapeInWorld=new Matrix4d(); 
  /**
   * World-aligned frame: its rotation stays the identity set in init, and only its translation
   * column is copied from the shape origin.
   */
  protected Matrix4d    m_CustomInWorld=new Matrix4d(); 
  protected Matrix4d    m_TmpMatrix=new Matrix4d(); 
  protected Matrix4d    m_CamInWorld=new Matrix4d();
  /**
   * Camera orientation with its translation moved onto the shape origin; the pivot frame for
   * CAMERA axis moves and the orientation of every swing pivot.
   */
  protected Matrix4d    m_CamCtrlInWorld=new Matrix4d();
  protected Matrix4d    m_ShapeInCam=new Matrix4d();
  protected Matrix4d    m_ShapeInCamControl=new Matrix4d();
  protected Matrix4d    m_WorldInCam=new Matrix4d();
  protected Matrix4d    m_ShapeInControl=new Matrix4d();
  protected Matrix4d    m_ControlInEye=new Matrix4d();
  
  /**
   * Used to derive, once per move, the world-to-parent conversion that lets the edited world
   * matrix be written back as this group's transform.
   */
  protected Matrix4d    m_ShapeInParent=new Matrix4d();
  protected Matrix4d    m_WorldInParent=new Matrix4d(); 
  protected Matrix4d    m_WorldInShape=new Matrix4d();
  
  protected Transform3D      m_Offset=new Transform3D();
  protected Transform3D      m_ShapeInWorldTfx=new Transform3D();
  protected Transform3D      m_ControlFrame=new Transform3D();
  
  protected TransformGroup   m_CamTfxGrp;
  protected Transform3D      m_CamTfx = new Transform3D();
  /**
   * Twenty-four endpoints of the twelve box edges, filled by getBBShape; indices 0 to 7 are the
   * eight distinct corners that isBoundingBoxPicked builds its faces from.
   */
  protected Point3d[]        m_BBLinePts=null;
  protected Point3d[]        m_PointQuad=new Point3d[4];
  
  protected Transform3D      m_TmpTfx=new Transform3D();
  protected Point3d          m_TmpPnt3d=new Point3d();
  protected PickRay          m_PickRay=new PickRay();
  /**
   * Static group whose child order moveInAxisMode changes; getAxisControlShapeGroup replaces it
   * with the group holding the six axis shapes.
   */
  protected static OrderedGroup m_ControlOG=new OrderedGroup();
  
  protected Point3d m_EyePos=new Point3d();
  protected Vector3d m_Direction=new Vector3d();

  protected View m_View=null;
  protected Canvas3D m_Canvas=null;
  protected Screen3D m_Screen3D=null;

  protected Transform3D m_WorldInCamTfx=new Transform3D();
  protected Transform3D m_ShapeInCamTfx=new Transform3D();
  
  protected Point3d m_Origin=new Point3d();
  protected Point3d m_Xvec=new Point3d(0.0,0.0,0.0);
  protected Point3d m_Yvec=new Point3d(0.0,0.0,0.0);
  protected Point3d m_Zvec=new Point3d(0.0,0.0,0.0);

  protected Point3d m_OriginInEye=new Point3d();
  protected Point3d m_XvecInEye=new Point3d();
  protected Point3d m_YvecInEye=new Point3d();
  protected Point3d m_ZvecInEye=new Point3d();

  protected Point2d m_Orig2d=new Point2d();
  protected Point2d m_Px=new Point2d();
  protected Point2d m_Py=new Point2d();
  protected Point2d m_Pz=new Point2d();
  
  protected final static double CONTROL_POINT_SIZE = 1.0;
  /**
   * Static groups that place the bottom and top control spheres; every instance's
   * updateControlLineShape writes to the same two, so they show whichever instance was updated
   * last.
   */
  protected static TransformGroup m_ControlInWorldTfxGrpBottom = new TransformGroup();
  protected static TransformGroup m_ControlInWorldTfxGrpTop    = new TransformGroup();

  /**
   * Offsets of the top and bottom control points in geometry coordinates, set by
   * initControlLineShape; the bottom one stays zero unless the points come from the bounding box.
   */
  protected Vector3d m_TopPointVector     = new Vector3d();
  protected Vector3d m_BottomPointVector  = new Vector3d();
  /**
   * Distance along the geometry's y axis from the bottom to the top control point when the points
   * are not taken from the bounding box.
   */
  protected double   m_CtrlPointDistance  = CONTROL_POINT_SIZE;
  protected Point3d  m_BottomPoint        = new Point3d();
  protected Point3d  m_TopPoint           = new Point3d();
  
  protected Shape3D              m_ControlLineShape = new Shape3D();
  protected Transform3D          m_ControlBottomTfx = new Transform3D();
  protected Transform3D          m_ControlTopTfx    = new Transform3D();
  
  /**
   * Static drag references: the vectors from the fixed control point to the cursor and the fixed
   * point's pixel positions, shared by all instances and their additions.
   */
  protected static Vector2d    m_BottomRefVec = new Vector2d();
  protected static Vector2d    m_TopRefVec = new Vector2d();
  protected static Point2d     m_BottomControlPoint = new Point2d();
  protected static Point2d     m_TopControlPoint = new Point2d();
  
  /**
   * Swing pivot matrices: each pivot takes the camera orientation and a control-point position,
   * and its inverse expresses the shape relative to that pivot.
   */
  protected Matrix4d         m_ShapeInUCP=new Matrix4d();
  protected Matrix4d         m_WorldInUCP=new Matrix4d();
  protected Matrix4d         m_CCPinWorld=new Matrix4d();
  protected Matrix4d         m_WorldInCCP=new Matrix4d();
  protected Matrix4d         m_ShapeInCCP=new Matrix4d();
  protected Matrix4d         m_UCPinWorld=new Matrix4d();
  protected Matrix4d         m_LCPinWorld=new Matrix4d();
  protected Matrix4d         m_WorldInLCP=new Matrix4d();
  protected Matrix4d         m_ShapeInLCP=new Matrix4d();
  protected Matrix4d         m_CCPinCam=new Matrix4d();
  /**
   * Geometry transform as a matrix, and the geometry's world matrix, recomputed before each use.
   */
  protected Matrix4d         m_GeometryInShape=new Matrix4d();
  protected Matrix4d         m_GeometryInWorld=new Matrix4d();

  /**
   * Radians per pixel of drag when rotating; a 25-pixel drag turns the shape by 0.5 radians.
   */
  public static final double PIXEL_SCALE_FOR_ROTATION = 0.02;
  
  /**
   * Axis frame per instance, OBJECT by default; the swing pivot below is also per instance.
   */
  private AxisControlMode m_AxisControlMode=AxisControlMode.OBJECT;
  private SwingControlMode m_SwingControlMode=SwingControlMode.BCP;
  /**
   * Static, so switching one instance to axis or swing mode switches every instance.
   */
  private static ControlMode m_ControlMode=ControlMode.SWING;
  /**
   * Per-axis scales divided out in updateControlLineShape; index 2 also stretches the top point
   * offset there, and a zero entry gives an infinite factor.
   */
  double[] m_Scales;
  /**
   * Linked second shape, possibly null, that receives forwarded refresh, selection, translation
   * and top-control calls.
   */
  protected ControlledShape3D m_Addition;
  
  /**
   * When true, the control points are the centres of the bottom and top faces of the shape's
   * bounding box; otherwise they are the origin and a point along y.
   */
  private boolean m_CtrlPointsFromBB = false;

  /**
   * Control-point positions in geometry coordinates at construction; the picking spheres are
   * centred on them.
   */
  protected Point3d m_InitBottomPoint = new Point3d();
  protected Point3d m_InitTopPoint    = new Point3d();

  /**
   * Uses an identity geometry transform; the control-point settings must be stored before init,
   * because initControlLineShape reads them.
   */
  public ControlledShape3D(View view,Canvas3D canvas,TransformGroup cameraTfxGrp,
                            TransformGroup controlTfxGrp,Shape3D shape,double [] scales,
                            boolean ctrlPntsFromBB,double ctrlPntDistance){
    super();
    
    
    Transform3D geometryTfx=new Transform3D();
    m_Scales=scales;
    m_CtrlPointsFromBB = ctrlPntsFromBB;
    m_CtrlPointDistance = ctrlPntDistance;
    init(view,canvas,cameraTfxGrp,controlTfxGrp,shape,geometryTfx);
  }
  
  /**
   * Same as the other constructor but with a caller-supplied geometry transform, which init
   * copies.
   */
  public ControlledShape3D(View view,Canvas3D canvas,TransformGroup cameraTfxGrp,
                           TransformGroup controlTfxGrp,Shape3D shape,Transform3D geometryTfx,
                           double [] scales,boolean ctrlPntsFromBB,double ctrlPntDistance){
    super();
    m_Scales=scales;
    m_CtrlPointsFromBB = ctrlPntsFromBB;
    m_CtrlPointDistance = ctrlPntDistance;
    init(view,canvas,cameraTfxGrp,controlTfxGrp,shape,geometryTfx);
  }
  
  /**
   * Wires the scene as this group, then a TransformGroup carrying the geometry transform, then a
   * switch holding the shape and the box switch. The canvas must not be null, since its Screen3D
   * is read at once.
   */
  protected void init(View view,Canvas3D canvas,TransformGroup cameraTfxGrp,
                            TransformGroup controlTfxGrp,Shape3D shape,Transform3D geometryTfx){
    
    m_View=view;
    m_Canvas=canvas;
    // The screen supplies the physical width used for every pixel conversion.
    m_Screen3D =m_Canvas.getScreen3D();
    m_CamTfxGrp=cameraTfxGrp;
    m_TfxGroupControlFrame=controlTfxGrp;
    
    m_ShapeInWorld.setIdentity();
    // When not live, m_ShapeInWorldTfx is still the identity it was created with, so the world
    // matrix is just this group's own transform.
    if(isLive()){
      getLocalToVworld(m_ShapeInWorldTfx);
    }
    getTransform(m_Offset);
    m_ShapeInWorldTfx.mul(m_Offset);
    m_ShapeInWorldTfx.get(m_ShapeInWorld);
    
    // Child read and write capabilities let the children be changed after the group goes live.
    setCapability(TransformGroup.ALLOW_CHILDREN_READ);
    setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        
    m_Switch = new Switch(Switch.CHILD_MASK);
    m_Switch.setCapability(Switch.ALLOW_SWITCH_WRITE);
    
    m_BBSwitch = new Switch(Switch.CHILD_MASK);
    m_Shape=shape;
    // Pickable capabilities let setSelected and showCoordSys toggle pickability while live.
    m_Shape.setCapability(Shape3D.ALLOW_PICKABLE_READ);
    m_Shape.setCapability(Shape3D.ALLOW_PICKABLE_WRITE);
    // The shape's user data points back to this controller.
    m_Shape.setUserData(this);
    // getBBShape also fills m_BBLinePts, which isBoundingBoxPicked needs later.
    m_BBShape=getBBShape(m_Shape);
    m_BBSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
    m_BBSwitch.addChild(m_BBShape);
    
    m_Switch.addChild(m_Shape);
    m_Switch.addChild(m_BBSwitch);
    // Both children start shown, so the wireframe stays visible until setSelected(false) hides it.
    m_Switch.setWhichChild(Switch.CHILD_ALL);
    m_TfxOffset=new Transform3D(geometryTfx);
    m_TfxGroupOffset=new TransformGroup();
    m_TfxGroupOffset.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    m_TfxGroupOffset.setTransform(m_TfxOffset);
    m_TfxGroupOffset.addChild(m_Switch);

    // Stored as a matrix so the move methods can compose it with the world matrix without reading
    // the transform group.
    m_TfxOffset.get(m_GeometryInShape);

    m_ControlFrame.setIdentity();
    m_CustomInWorld.setIdentity();
    
    addChild(m_TfxGroupOffset);
    // Transform-write capability is needed because every accepted move calls setTransform while
    // live.
    setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    // Must run after m_Switch is added, because it tags the direct children of the offset group.
    setUserObjects();
    // Needs m_Shape's bounds and the control-point settings stored by the constructor.
    initControlLineShape(m_Shape);
  }
  
  
  /**
   * Only assigns the field; nothing is linked back, so calls forward one way only.
   */
  public void setAddition(ControlledShape3D addition){
    m_Addition=addition;
  }

  /**
   * Returns a copy, so callers cannot change the stored geometry transform.
   */
  public Transform3D getGeometryTfx(){
    return new Transform3D(m_TfxOffset);
  }

  public static void setAdjustmentDone(boolean value){
    m_AdjustmentDone=value;
  }
  public static boolean getAdjustmentDone(){
    return m_AdjustmentDone;
  }

  /**
   * getAllChildren lists only direct children, so only m_Switch gets the user data here; the shape
   * already got it in init.
   */
  private void setUserObjects(){
    Enumeration e=m_TfxGroupOffset.getAllChildren();
    while(e.hasMoreElements()){
      ((SceneGraphObject)e.nextElement()).setUserData(this);
    }
  }

  public static ControlMode getControlMode(){
    return m_ControlMode;
  }
  
  /**
   * Also flips the static mode to AXIS for every instance.
   */
  public void setAxisControlMode(AxisControlMode controlmode){
    m_ControlMode=ControlMode.AXIS;
    m_AxisControlMode=controlmode;
  }

  /**
   * Also flips the static mode to SWING for every instance.
   */
  public void setSwingControlMode(SwingControlMode controlmode){
    m_ControlMode=ControlMode.SWING;
    m_SwingControlMode=controlmode;
  }

  
  /**
   * Copies both points so later changes to the caller's objects do not move the limits; each min
   * component must be at most its max, or every move is rejected.
   */
  public static void setControllableVolume(Point3d controlVolMinPoint, Point3d controlVolMaxPoint){
    m_ControlVolMinPoint=new Point3d(controlVolMinPoint);
    m_ControlVolMaxPoint=new Point3d(controlVolMaxPoint);
  }


  /**
   * Returns one of this instance's own matrices, not a copy; with update false it gives the values
   * left by the last move or update. A null axis mode falls through to the world-aligned frame.
   */
  public Matrix4d getControlMatrixInWorld(boolean update){
    
    if(update){
      if(isLive()){
        getLocalToVworld(m_ShapeInWorldTfx);
      }
      getTransform(m_Offset);
      m_ShapeInWorldTfx.mul(m_Offset);
      m_ShapeInWorldTfx.get(m_ShapeInWorld);
      
      // Only the translation is copied; the rotation part keeps its identity.
      m_CustomInWorld.m03=m_ShapeInWorld.m03;
      m_CustomInWorld.m13=m_ShapeInWorld.m13;
      m_CustomInWorld.m23=m_ShapeInWorld.m23;
    
      m_CamTfxGrp.getTransform(m_CamTfx);
      m_CamTfx.get(m_CamInWorld);
    
      // Camera orientation, re-centred on the shape origin.
      m_CamCtrlInWorld.set(m_CamInWorld);
      m_CamCtrlInWorld.m03=m_ShapeInWorld.m03;
      m_CamCtrlInWorld.m13=m_ShapeInWorld.m13;
      m_CamCtrlInWorld.m23=m_ShapeInWorld.m23;
    }
    
    if(m_AxisControlMode==AxisControlMode.WORLD){
      return m_CustomInWorld;
    }
    
    if(m_AxisControlMode==AxisControlMode.OBJECT){
      return m_ShapeInWorld;
    }
 
    if(m_AxisControlMode==AxisControlMode.CAMERA){
      return m_CamCtrlInWorld;
    }
    
    return m_CustomInWorld;
  }
  
  
  
  
  /**
   * Refreshes the addition first. When selected, a zero translation along X through moveInAxisMode
   * leaves the shape in place but recomputes the frames, resizes and repositions the control
   * frame, reorders the axes and moves the control spheres; when not selected, nothing happens to
   * this shape.
   */
  public void refresh(){
    if(m_Addition!=null){
      m_Addition.refresh();
    }
    m_RefreshOn=true;
    if(m_Selected==true){
      translateInAxisMode(PickedAxis.X_AXIS,0.0);
    }
    m_RefreshOn=false;
  }
  
  
  

  /**
   * Amount is in units of the chosen frame; NONE leaves an identity delta, which still runs a full
   * refresh pass.
   */
  public void translateInAxisMode(PickedAxis dir,double amount){
   
    m_TfxMatrix.setIdentity();
    if(dir==PickedAxis.X_AXIS){
      m_TransVector.set(amount,0.0,0.0);
      m_TfxMatrix.setTranslation(m_TransVector);
    }else if(dir==PickedAxis.Y_AXIS){
      m_TransVector.set(0.0,amount,0.0);
      m_TfxMatrix.setTranslation(m_TransVector);
    }else if(dir==PickedAxis.Z_AXIS){
      m_TransVector.set(0.0,0.0,amount);
      m_TfxMatrix.setTranslation(m_TransVector);
    }
    
    moveInAxisMode(m_TfxMatrix);
  }
  
  
  /**
   * Amount is in radians; Matrix4d.rotX and its siblings overwrite the whole matrix with a pure
   * rotation.
   */
  public void rotateInAxisMode(PickedAxis dir,double amount){
    m_TfxMatrix.setIdentity();
    if(dir==PickedAxis.X_AXIS){
      m_TfxMatrix.rotX(amount);
    }else if(dir==PickedAxis.Y_AXIS){
      m_TfxMatrix.rotY(amount);
    }else if(dir==PickedAxis.Z_AXIS){
      m_TfxMatrix.rotZ(amount);
    }
    
    moveInAxisMode(m_TfxMatrix);
  }

  
  
  
  
  
  /**
   * Applies tfxMatrix as a delta in the frame chosen by the axis mode. In WORLD and CAMERA modes
   * the argument is multiplied in place, so callers pass a scratch matrix.
   */
  public void moveInAxisMode(Matrix4d tfxMatrix){
 
    boolean isParallelProjection=true;
    double camTfxScale = 1.0;
    if(m_View.getProjectionPolicy()==View.PARALLEL_PROJECTION){
      isParallelProjection=true;
    }else {
      isParallelProjection=false;
    }
      
        
    m_CamTfxGrp.getTransform(m_CamTfx);
    // Uniform scale of the camera transform, later folded into the control-frame scale.
    camTfxScale=m_CamTfx.getScale();
    m_CamTfx.get(m_CamInWorld);
    
    m_WorldInCam.set(m_CamInWorld);
    // Later used to bring the control frame and the shape into eye space.
    m_WorldInCam.invert();
   
    if(isLive()){
      getLocalToVworld(m_ShapeInWorldTfx);
    }
           
    getTransform(m_Offset);
    m_ShapeInWorldTfx.mul(m_Offset);
    m_ShapeInWorldTfx.get(m_ShapeInWorld);
    
    m_CustomInWorld.m03=m_ShapeInWorld.m03;
    m_CustomInWorld.m13=m_ShapeInWorld.m13;
    m_CustomInWorld.m23=m_ShapeInWorld.m23;
 
    
    m_CamCtrlInWorld.set(m_CamInWorld);
    m_CamCtrlInWorld.m03=m_ShapeInWorld.m03;
    m_CamCtrlInWorld.m13=m_ShapeInWorld.m13;
    m_CamCtrlInWorld.m23=m_ShapeInWorld.m23;
    
    // Since shape-in-world equals parent-in-world times shape-in-parent, this product is the
    // inverse of parent-in-world; it is captured before m_ShapeInWorld is edited.
    m_WorldInShape.set(m_ShapeInWorld);
    m_WorldInShape.invert();
    m_Offset.get(m_ShapeInParent);
    m_WorldInParent.mul(m_ShapeInParent,m_WorldInShape);
    
    // Conjugation expresses the shape in the world-aligned frame, applies the delta there and
    // takes the result back to world. A rotZ then turns the shape about world Z through its own
    // origin, and an X translation moves it along world X.
    if(m_AxisControlMode==AxisControlMode.WORLD){
      m_ShapeInControl.set(m_CustomInWorld);
      m_ShapeInControl.invert();
      m_ShapeInControl.mul(m_ShapeInWorld);
      tfxMatrix.mul(m_ShapeInControl);
      m_ShapeInWorld.mul(m_CustomInWorld,tfxMatrix);
    }
    else if(m_AxisControlMode==AxisControlMode.OBJECT){
      // Right-multiplying applies the delta in the shape's own axes.
      m_ShapeInWorld.mul(tfxMatrix);
    }
    
    else if(m_AxisControlMode==AxisControlMode.CAMERA){
      // Same conjugation as WORLD but with the camera-aligned frame, so X and Y follow the screen
      // axes.
      m_ShapeInCamControl.set(m_CamCtrlInWorld);
      m_ShapeInCamControl.invert();
      m_ShapeInCamControl.mul(m_ShapeInWorld);
      tfxMatrix.mul(m_ShapeInCamControl);
 
      m_ShapeInWorld.mul(m_CamCtrlInWorld,tfxMatrix);
    }
    // Frames are re-centred on the new origin, so the control frame placed below sits on the moved
    // shape.
    m_CustomInWorld.m03=m_ShapeInWorld.m03;
    m_CustomInWorld.m13=m_ShapeInWorld.m13;
    m_CustomInWorld.m23=m_ShapeInWorld.m23;
   
    
    m_CamCtrlInWorld.m03=m_ShapeInWorld.m03;
    m_CamCtrlInWorld.m13=m_ShapeInWorld.m13;
    m_CamCtrlInWorld.m23=m_ShapeInWorld.m23;
    
 
    double scale=1.0;
 
    // Perspective: depth times tan(fov/2) is half the visible width at the shape's depth, and the
    // factor 0.18/(40/2)=0.009 makes the 40-unit axis cover 18% of the full width. Depth 10 and
    // fov π/4 give a half width of 4.14, a scale of 0.0373 and an axis 1.49 long out of 8.28.
    if(isParallelProjection==false){
      m_ShapeInCam.mul(m_WorldInCam,m_ShapeInWorld);
      double distFromEye=Math.abs(m_ShapeInCam.m23);
      scale = distFromEye*Math.tan(m_View.getFieldOfView()/2.0);
      scale*=camTfxScale;
      double canvasLength=2.0;
      double percentage=CONTROL_LINE_LENGTH/canvasLength;
      double x= RELATIVE_SIZE_FOR_CONTROL/percentage;
      scale*=x;
    }else{
      
      // Parallel: meters per canvas pixel times 0.18 × (screen pixel width / 40), so the 40-unit
      // line spans 0.18 of the screen's pixel width at that size per pixel; the camera scale is
      // then folded in.
      double width=m_Screen3D.getPhysicalScreenWidth(); 
      //width in meters
      Dimension dc=m_Canvas.getSize();
      //width in Pixels
      scale=width/dc.getWidth();
      //(scale is now m/pixel)
      scale*=RELATIVE_SIZE_FOR_CONTROL*(m_Screen3D.getSize().width/CONTROL_LINE_LENGTH);
      
      scale*=camTfxScale;
        
      
      // For on-screen canvases, dividing by the physical-to-view-platform scale turns the physical
      // size into view-platform units; a new ViewInfo is built on each call.
      if(m_Canvas.isOffScreen()==false){
        ViewInfo viewInfo = new ViewInfo( m_View );
        double p2vpScale=viewInfo.getPhysicalToViewPlatformScale(m_Canvas);
       
        scale/=p2vpScale;
      }
    }
    
         
    
    // Row 2 of this product holds the eye-space z of the control X, Y and Z directions, and the
    // eye looks down −z. The smallest value is the axis pointing farthest away, and it goes first
    // so nearer axes draw over it. For m20=−0.9, m21=0.1 and m22=0.3 the first branch picks
    // ORDER_012345.
    m_ControlInEye.mul(m_WorldInCam,getControlMatrixInWorld(false));
    //order the axis shapes by the depth of the control axes in eye space
    if(m_ControlInEye.m20 <= m_ControlInEye.m21 && m_ControlInEye.m20 <= m_ControlInEye.m22){
      if(m_ControlInEye.m21 <= m_ControlInEye.m22){
        m_ControlOG.setChildIndexOrder(ORDER_012345);
      }
      else{
        m_ControlOG.setChildIndexOrder(ORDER_014523);
      }
    }
    else if(m_ControlInEye.m21 <= m_ControlInEye.m20 && m_ControlInEye.m21 <= m_ControlInEye.m22){
      if((m_ControlInEye.m20  <= m_ControlInEye.m22)){
          m_ControlOG.setChildIndexOrder(ORDER_230145);
      }
      else{
        m_ControlOG.setChildIndexOrder(ORDER_234501);
      }
    }
    else if(m_ControlInEye.m22 <= m_ControlInEye.m20 && m_ControlInEye.m22 <= m_ControlInEye.m21){
      if(m_ControlInEye.m20  <= m_ControlInEye.m21){
        m_ControlOG.setChildIndexOrder(ORDER_450123);
      }
      else{
        m_ControlOG.setChildIndexOrder(ORDER_452301);
      }
    }
  
    // New transform relative to the parent, using the world-to-parent matrix saved before the
    // edit.
    m_ShapeInParent.mul(m_WorldInParent,m_ShapeInWorld);
       
    // Only the new origin is tested; if it is outside, the whole move, rotation included, is
    // dropped.
    boolean okToTransform=isShapeInsideControllableVolume(m_ShapeInWorld);
    
    if(okToTransform==true){
      
      m_Offset.set(m_ShapeInParent);
      setTransform(m_Offset);
    
      
      if(m_Selected==true){
 
        // The control frame takes the chosen frame's rotation and the shape origin, and setScale
        // replaces its scale with the value computed above.
        m_ControlFrame.set(getControlMatrixInWorld(false));
        
        m_ControlFrame.setScale(scale);
        m_TfxGroupControlFrame.setTransform(m_ControlFrame);
      }
    }
    
    // Runs whether or not the move was applied, using the current m_ShapeInWorld.
    updateControlLineShape();
  }
  
  
  
  
  
  /**
   * The addition moves first by the same pixel delta; rotatePixels does not forward to it.
   */
  public void translatePixels(int dx,int dy,PickedAxis dragDirection){
    boolean isTranslation=true;
    if(m_Addition!=null){
      m_Addition.movePixels(dx,dy,dragDirection,true);
    }
    movePixels(dx,dy,dragDirection,isTranslation);
  }
  
  public void rotatePixels(int dx,int dy, PickedAxis dragDirection){
    boolean isTranslation=false;
    movePixels(dx,dy,dragDirection,isTranslation);
  }
  
  /**
   * Maps a pixel drag onto the chosen control axis. The control origin and a point one unit along
   * the axis are projected to pixels. That on-screen direction (x, y) decides how much of dx and
   * dy counts and with which sign, and the result goes to translateInAxisMode or rotateInAxisMode.
   */
  public void movePixels(int dx,int dy, PickedAxis dragDirection,boolean translation){

    boolean isParallelProjection=true;
 
    if(m_View.getProjectionPolicy()==View.PARALLEL_PROJECTION){
      isParallelProjection=true;
    }else {
      isParallelProjection=false;
    }
    
    // The ratio computed below is canvas pixels per physical meter; a 0.5 m wide screen and a
    // 1000-pixel canvas give 2000.
    double width=m_Screen3D.getPhysicalScreenWidth(); 
    //width in meters
    Dimension dc=m_Canvas.getSize();
    //width in Pixels
    
    
    double pixResInv=dc.getWidth()/width;
    
    // Passing true refreshes the frames, so the axis directions below reflect the current pose.
    Matrix4d controlInWorldMatrix=getControlMatrixInWorld(true);
    m_CamTfxGrp.getTransform(m_CamTfx);
    m_CamTfx.get(m_CamInWorld);
    
    m_WorldInCam.set(m_CamInWorld);
    m_WorldInCam.invert();
    m_WorldInCamTfx.set(m_WorldInCam);
    m_ShapeInCam.mul(m_WorldInCam,controlInWorldMatrix);


    
       
    m_Origin.x=controlInWorldMatrix.m03;
    m_Origin.y=controlInWorldMatrix.m13;
    m_Origin.z=controlInWorldMatrix.m23;
    // Copy kept so the parallel branch can transform it into camera space.
    m_OriginInEye.set(m_Origin);
    get3DTo2DPoint(m_Origin, m_Orig2d);
 
    
    double sft=1.0;
    double transX=0.0; //movement amount
    double transY=0.0;
    if(translation==true){
      
      
      if(isParallelProjection==true){
        // In parallel projection the per-pixel factors are derived for each axis further down.
        m_WorldInCamTfx.transform(m_OriginInEye);
      }else{
        
        // Perspective: the full visible width 2·d·tan(fov/2) divided by the canvas pixel width
        // gives world units per pixel at the shape's depth; depth 10, fov π/4 and 800 pixels give
        // about 0.0104.
        double distFromEye=Math.abs(m_ShapeInCam.m23);
        double imagePlateWidth=m_Canvas.getSize().getWidth();
        
        double scale = 2.0*distFromEye*Math.tan(m_View.getFieldOfView()/2.0)/imagePlateWidth;
        sft=scale;
        // These signs are multiplied later by the signs of the axis's on-screen components.
        transX=-dx;
        transY=dy;
      }
    }else{
      // Rotation ignores the projection: each pixel turns by 0.02 radians.
      transX=dx*PIXEL_SCALE_FOR_ROTATION;
      transY=dy*PIXEL_SCALE_FOR_ROTATION;
    }
    
    double x=0.0;
    double y=0.0;
    
    
    if(dragDirection==PickedAxis.X_AXIS){

      // Origin plus the first rotation column is the point one frame unit along the control X axis
      // in world space.
      m_Xvec.x=controlInWorldMatrix.m00+controlInWorldMatrix.m03;
      m_Xvec.y=controlInWorldMatrix.m10+controlInWorldMatrix.m13;
      m_Xvec.z=controlInWorldMatrix.m20+controlInWorldMatrix.m23;
      m_XvecInEye.set(m_Xvec);
      get3DTo2DPoint(m_Xvec, m_Px);
      // On-screen direction of the axis, in pixels.
      x=m_Px.x-m_Orig2d.x;
      y=m_Px.y-m_Orig2d.y;


      if(translation==true){
        if(isParallelProjection==true){
          m_WorldInCamTfx.transform(m_XvecInEye);
         
          // Eye-space displacement of a one-unit step along the axis, in pixels. Its reciprocal is
          // units per pixel in that screen direction, and a zero component gives 0 rather than
          // dividing by zero.
          double txx=(m_XvecInEye.x-m_OriginInEye.x)*pixResInv;
          double txy=(m_XvecInEye.y-m_OriginInEye.y)*pixResInv;
          txx=txx==0.0?0.0:1.0/txx;
          txy=txy==0.0?0.0:1.0/txy;
          transX=txx*-dx;
          transY=-txy*dy;
        }else{
          transX*=Math.signum(x)*sft;
          transY*=Math.signum(y)*sft;
        }
      }else{
        // Horizontal drag counts with the sign of the axis's on-screen y and vertical drag with
        // the sign of its x, so only motion across the on-screen axis turns it. For an axis drawn
        // straight right (y = 0), a horizontal drag adds nothing.
        transX*=Math.signum(y);
        transY*=Math.signum(x);
      }
      
    }else if(dragDirection==PickedAxis.Y_AXIS){
      // Same steps as the X branch, using the second rotation column.
      m_Yvec.x=controlInWorldMatrix.m01+controlInWorldMatrix.m03;
      m_Yvec.y=controlInWorldMatrix.m11+controlInWorldMatrix.m13;
      m_Yvec.z=controlInWorldMatrix.m21+controlInWorldMatrix.m23;
      m_YvecInEye.set(m_Yvec);
      get3DTo2DPoint(m_Yvec, m_Py);
      x=m_Py.x-m_Orig2d.x;
      y=m_Py.y-m_Orig2d.y;

      
      if(translation==true){
        if(isParallelProjection==true){
          m_WorldInCamTfx.transform(m_YvecInEye);
          
          double tyx=(m_YvecInEye.x-m_OriginInEye.x)*pixResInv;
          double tyy=(m_YvecInEye.y-m_OriginInEye.y)*pixResInv;
          tyx=tyx==0.0?0.0:1.0/tyx;
          tyy=tyy==0.0?0.0:1.0/tyy;
          transX=tyx*-dx;
          transY=-tyy*dy;
        }else{
          
          transX*=Math.signum(x)*sft;
          transY*=Math.signum(y)*sft;
        }
      }else{
        transX*=Math.signum(y);
        transY*=Math.signum(x);
      }

    }else if(dragDirection==PickedAxis.Z_AXIS){
      // Same steps again with the third rotation column.
      m_Zvec.x=controlInWorldMatrix.m02+controlInWorldMatrix.m03;
      m_Zvec.y=controlInWorldMatrix.m12+controlInWorldMatrix.m13;
      m_Zvec.z=controlInWorldMatrix.m22+controlInWorldMatrix.m23;
      m_ZvecInEye.set(m_Zvec);
      get3DTo2DPoint(m_Zvec, m_Pz);
      x=m_Pz.x-m_Orig2d.x;
      y=m_Pz.y-m_Orig2d.y;
 
      
      if(translation==true){
        if(isParallelProjection==true){
          m_WorldInCamTfx.transform(m_ZvecInEye);
          
          double tzx=(m_ZvecInEye.x-m_OriginInEye.x)*pixResInv;
          double tzy=(m_ZvecInEye.y-m_OriginInEye.y)*pixResInv;
          
          tzx=tzx==0.0?0.0:1.0/tzx;
          tzy=tzy==0.0?0.0:1.0/tzy;
          transX=tzx*-dx;
          transY=-tzy*dy;
        }else{
          
          transX*=Math.signum(x)*sft;
          transY*=Math.signum(y)*sft;
        }
      }else{
        transX*=Math.signum(y);
        transY*=Math.signum(x);
      }

    }
    
    // NONE leaves the shape untouched.
    if(dragDirection!=PickedAxis.NONE){
      double pixRes;
      if(translation==true){
      
          // Fallback when the sign products left both amounts zero, for example when the axis
          // projects to a point: the raw pixel counts are used.
          if(transX==0.0&&transY==0.0){
            transX=dx;
            transY=dy;
          }

        // Axis points straight at the viewer; the summed drag is converted from pixels to meters
        // with the inverse of pixResInv.
        if(x==0.0&&y==0.0){
          pixRes=1.0/pixResInv;
          translateInAxisMode(dragDirection,transX*pixRes+transY*pixRes);
        }
        else{
          // Weights are the squared direction cosines of the on-screen axis and sum to 1; for an
          // axis at (3, 4) they are 0.36 and 0.64, so vertical drag counts more. Weights below
          // 1e-6 are dropped.
          double scaleX=(x*x)/(x*x+y*y);
          double scaleY=(y*y)/(x*x+y*y);
          
          if(scaleX<0.000001){
            scaleX=0.0;
          }
          
          if(scaleY<0.000001){
            scaleY=0.0;
          }
          translateInAxisMode(dragDirection,transX*scaleX+transY*scaleY);
        }
      
      }else{
        
        // Same fallback for rotation, used when the sign products left both amounts zero.
        if(transX==0.0&&transY==0.0){
          transX=dx*PIXEL_SCALE_FOR_ROTATION;
          transY=dy*PIXEL_SCALE_FOR_ROTATION;
        }
        rotateInAxisMode(dragDirection, transX+transY);
        
      }
    }
   
  }
  
  
  
  /**
   * Applies tfxMatrix as a delta in a pivot frame that has the camera's orientation and sits at
   * the point chosen by the swing mode. A rotZ therefore spins the shape in the screen plane about
   * that point, and x or y translations move it across the view. The argument is multiplied in
   * place.
   */
  public void moveInSwingMode(Matrix4d tfxMatrix){
       
    m_CamTfxGrp.getTransform(m_CamTfx);
    m_CamTfx.get(m_CamInWorld);
    
    m_WorldInCam.set(m_CamInWorld);
    m_WorldInCam.invert();
   
    if(isLive()){
      getLocalToVworld(m_ShapeInWorldTfx);
    }
           
    getTransform(m_Offset);
    m_ShapeInWorldTfx.mul(m_Offset);
    m_ShapeInWorldTfx.get(m_ShapeInWorld);
    
    m_CustomInWorld.m03=m_ShapeInWorld.m03;
    m_CustomInWorld.m13=m_ShapeInWorld.m13;
    m_CustomInWorld.m23=m_ShapeInWorld.m23;
 
    
    m_CamCtrlInWorld.set(m_CamInWorld);
    m_CamCtrlInWorld.m03=m_ShapeInWorld.m03;
    m_CamCtrlInWorld.m13=m_ShapeInWorld.m13;
    m_CamCtrlInWorld.m23=m_ShapeInWorld.m23;
    
    m_WorldInShape.set(m_ShapeInWorld);
    m_WorldInShape.invert();
    m_Offset.get(m_ShapeInParent);
    m_WorldInParent.mul(m_ShapeInParent,m_WorldInShape);

   
    
    // BCP puts the pivot at the top control point, so dragging the bottom point swings the shape
    // about the top.
    if(m_SwingControlMode==SwingControlMode.BCP){
      
      m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);
      
      m_UCPinWorld.set(m_CamCtrlInWorld);
      //rotate about the top control point
      if (m_CtrlPointsFromBB){
        // Point transform: the top offset is rotated by the geometry's world matrix and added to
        // its translation.
        m_UCPinWorld.m03 = m_GeometryInWorld.m02 * m_TopPointVector.z
                       + m_GeometryInWorld.m01 * m_TopPointVector.y
                       +  m_GeometryInWorld.m00 * m_TopPointVector.x
                       + m_GeometryInWorld.m03;
        m_UCPinWorld.m13 = m_GeometryInWorld.m12 * m_TopPointVector.z
                       + m_GeometryInWorld.m11 * m_TopPointVector.y
                       + m_GeometryInWorld.m10 * m_TopPointVector.x
                       + m_GeometryInWorld.m13;
        m_UCPinWorld.m23 = m_GeometryInWorld.m22 * m_TopPointVector.z
                       + m_GeometryInWorld.m21 * m_TopPointVector.y
                       +  m_GeometryInWorld.m20 * m_TopPointVector.x
                       + m_GeometryInWorld.m23;
      }
      else{
        double length = m_CtrlPointDistance;
        // Without bounding-box points, the top point lies m_CtrlPointDistance along the geometry's
        // y axis.
        m_UCPinWorld.m03 = m_GeometryInWorld.m01
                       * length
                       + m_GeometryInWorld.m03;
      m_UCPinWorld.m13 = m_GeometryInWorld.m11
                       * length
                       + m_GeometryInWorld.m13;
      m_UCPinWorld.m23 = m_GeometryInWorld.m21
                       * length
                       + m_GeometryInWorld.m23;
      }
      // Conjugation as in moveInAxisMode: the shape is expressed in the pivot frame, the delta
      // applied and the result taken back to world.
      m_WorldInUCP.set(m_UCPinWorld);
      m_WorldInUCP.invert();
      m_ShapeInUCP.mul(m_WorldInUCP,m_ShapeInWorld);
      tfxMatrix.mul(m_ShapeInUCP);
      m_ShapeInWorld.mul(m_UCPinWorld,tfxMatrix);
    }
    else if(m_SwingControlMode==SwingControlMode.CCP){
      
      m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);
      
      // CCP: with bounding-box points the pivot is again the top point; otherwise it is the
      // midpoint computed below.
      m_CCPinWorld.set(m_CamCtrlInWorld);

      if (m_CtrlPointsFromBB){
        m_CCPinWorld.m03 = m_GeometryInWorld.m02 * m_TopPointVector.z
                       + m_GeometryInWorld.m01 * m_TopPointVector.y
                       +  m_GeometryInWorld.m00 * m_TopPointVector.x
                       + m_GeometryInWorld.m03;
        m_CCPinWorld.m13 = m_GeometryInWorld.m12 * m_TopPointVector.z
                       + m_GeometryInWorld.m11 * m_TopPointVector.y
                       +  m_GeometryInWorld.m10 * m_TopPointVector.x
                       + m_GeometryInWorld.m13;
        m_CCPinWorld.m23 = m_GeometryInWorld.m22 * m_TopPointVector.z
                       + m_GeometryInWorld.m21 * m_TopPointVector.y
                       +  m_GeometryInWorld.m20 * m_TopPointVector.x
                       + m_GeometryInWorld.m23;
      }
      else{
        // Half the control distance, halfway between the bottom and top points.
        double length = m_CtrlPointDistance * 0.5;
          m_CCPinWorld.m03 = m_GeometryInWorld.m01
                       * length
                       + m_GeometryInWorld.m03;
        m_CCPinWorld.m13 = m_GeometryInWorld.m11
                       * length
                       + m_GeometryInWorld.m13;
        m_CCPinWorld.m23 = m_GeometryInWorld.m21
                       * length
                       + m_GeometryInWorld.m23;
      }
     
      m_WorldInCCP.set(m_CCPinWorld);
      m_WorldInCCP.invert();
      m_ShapeInCCP.mul(m_WorldInCCP,m_ShapeInWorld);
      tfxMatrix.mul(m_ShapeInCCP);
      m_ShapeInWorld.mul(m_CCPinWorld,tfxMatrix);
    }
    else if(m_SwingControlMode==SwingControlMode.TCP){
      
      m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);
      
      // TCP with bounding-box points pivots on the bottom point, so the top swings about it.
      if (m_CtrlPointsFromBB){
        m_LCPinWorld.set(m_CamCtrlInWorld);
                  m_LCPinWorld.m03 = m_GeometryInWorld.m02 * m_BottomPointVector.z
                     + m_GeometryInWorld.m01 * m_BottomPointVector.y
                    +  m_GeometryInWorld.m00 * m_BottomPointVector.x
                     + m_GeometryInWorld.m03;
      m_LCPinWorld.m13 = m_GeometryInWorld.m12 * m_BottomPointVector.z
                      + m_GeometryInWorld.m11 * m_BottomPointVector.y
                       + m_GeometryInWorld.m10 * m_BottomPointVector.x
                       + m_GeometryInWorld.m13;
      m_LCPinWorld.m23 = m_GeometryInWorld.m22 * m_BottomPointVector.z
                       + m_GeometryInWorld.m21 * m_BottomPointVector.y
                      +  m_GeometryInWorld.m20 * m_BottomPointVector.x
                         + m_GeometryInWorld.m23;

      m_WorldInLCP.set(m_LCPinWorld);
      m_WorldInLCP.invert();
      m_ShapeInLCP.mul(m_WorldInLCP,m_ShapeInWorld);
      tfxMatrix.mul(m_ShapeInLCP);
      m_ShapeInWorld.mul(m_LCPinWorld,tfxMatrix);
      }
      else{
      
        // Otherwise the pivot is the camera-aligned frame at the shape's own origin.
        m_ShapeInCamControl.set(m_CamCtrlInWorld);
        m_ShapeInCamControl.invert();
        m_ShapeInCamControl.mul(m_ShapeInWorld);
        tfxMatrix.mul(m_ShapeInCamControl);
        m_ShapeInWorld.mul(m_CamCtrlInWorld,tfxMatrix);
      }
    }

    m_CustomInWorld.m03=m_ShapeInWorld.m03;
    m_CustomInWorld.m13=m_ShapeInWorld.m13;
    m_CustomInWorld.m23=m_ShapeInWorld.m23;
   
    
    m_CamCtrlInWorld.m03=m_ShapeInWorld.m03;
    m_CamCtrlInWorld.m13=m_ShapeInWorld.m13;
    m_CamCtrlInWorld.m23=m_ShapeInWorld.m23;
 
 
    m_ShapeInParent.mul(m_WorldInParent,m_ShapeInWorld);

 
    // Same volume rule as in axis mode; swing moves never touch the control frame.
    boolean okToTransform=isShapeInsideControllableVolume(m_ShapeInWorld);
    
    if(okToTransform==true){
      
      m_Offset.set(m_ShapeInParent);
      setTransform(m_Offset);
    }
    updateControlLineShape();
  }
  
  
  /**
   * Bounds are inclusive and only the translation column is tested; with min (0,0,0) and max
   * (10,10,10), an origin of (10,5,0) passes and (10.1,5,0) fails. The & evaluates both null
   * checks, which have no side effects.
   */
  protected boolean isShapeInsideControllableVolume(Matrix4d tfx){
    boolean okToTransform=true;
    
    if(m_ControlVolMinPoint!=null&m_ControlVolMaxPoint!=null){
      if(tfx.m03 < m_ControlVolMinPoint.x || tfx.m13 < m_ControlVolMinPoint.y || tfx.m23 < m_ControlVolMinPoint.z ||
         tfx.m03 > m_ControlVolMaxPoint.x || tfx.m13 > m_ControlVolMaxPoint.y || tfx.m23 > m_ControlVolMaxPoint.z ){
        okToTransform=false;
      }
    }
    
    return okToTransform;
  }
  
  
  
  /**
   * Projects a world point to canvas pixels through the canvas's current
   * virtual-world-to-image-plate transform. The input is copied to a scratch point and left
   * unchanged; the result is written into point2d and returned.
   */
  public Point2d get3DTo2DPoint(Point3d point3d, Point2d point2d){
    m_TmpPnt3d.set(point3d);
    m_Canvas.getVworldToImagePlate(m_TmpTfx);
    m_TmpTfx.transform(m_TmpPnt3d);
    m_Canvas.getPixelLocationFromImagePlate(m_TmpPnt3d,point2d);
    return point2d;
  }
  
  
  /**
   * Check if SwingControl point is picked
   * 
   * @return BCP           if the BCP is picked
   *         TCP           if the TCP is picked
   *         BOUNDING_BOX  if the bounding box is picked
   *         NONE          if nothing is picked
   */
  public PickedControl isSwingControlPicked(Point3d eyepos,Vector3d direction){

    // The bottom sphere is tested first, so it wins where it overlaps the top sphere or the box;
    // the box is tested only when neither sphere is hit.
    PickedControl picked=PickedControl.NONE;
    
    if (isBottomControlPointPicked(eyepos, direction) == true){
      picked = PickedControl.BCP;
    }else if (isTopControlPointPicked(eyepos, direction) == true){
      picked = PickedControl.TCP;
    }
    

    else if(isBoundingBoxPicked(eyepos,direction)>=0.0){
      picked=PickedControl.BOUNDING_BOX;
    }
    
    return picked;
  }
  
  /**
   * Carries the ray into the geometry frame by inverting localToVworld × this group's transform ×
   * the geometry transform, then tests a radius-1.5 sphere at the bottom point in those units.
   * Transforming a Vector3d applies only the rotation and scale, so the direction is not shifted.
   */
  public boolean isBottomControlPointPicked(Point3d eyepos, Vector3d direction){
    
    boolean picked=false;
    
    m_EyePos.set(eyepos);
    m_Direction.set(direction);

    if(isLive())
      getLocalToVworld(m_TmpTfx);
    getTransform(m_Offset);
    m_TmpTfx.mul(m_Offset);

    m_TmpTfx.mul(m_TfxOffset);
    m_TmpTfx.invert();
    m_TmpTfx.transform(m_EyePos);
    m_TmpTfx.transform(m_Direction);
    if (m_CtrlPointsFromBB){
      BoundingSphere bs = new BoundingSphere(new Point3d(m_InitBottomPoint.x,
        m_InitBottomPoint.y, m_InitBottomPoint.z), 1.5);
        picked = bs.intersect(m_EyePos, m_Direction);
    }
    else{
        BoundingSphere bs = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1.5);
        picked = bs.intersect(m_EyePos, m_Direction);
      }

    return picked;
  }
  
  /**
   * When an addition exists, the test is made only against the addition's top point.
   */
  public boolean isTopControlPointPicked(Point3d eyepos, Vector3d direction){
    
    
    if(m_Addition!=null){
      return m_Addition.isTopControlPointPicked(eyepos,direction);
    }
    
    boolean picked=false;

    m_EyePos.set(eyepos);
    m_Direction.set(direction);
    if(isLive())
      getLocalToVworld(m_TmpTfx);
    getTransform(m_Offset);
    m_TmpTfx.mul(m_Offset);

    m_TmpTfx.mul(m_TfxOffset);
    m_TmpTfx.invert();
    m_TmpTfx.transform(m_EyePos);
    m_TmpTfx.transform(m_Direction);

    if (m_CtrlPointsFromBB){
      BoundingSphere bs = new BoundingSphere(new Point3d(m_InitTopPoint.x, m_InitTopPoint.y, m_InitTopPoint.z), 1.5);
      picked = bs.intersect(m_EyePos, m_Direction);

    }
    else{
      BoundingSphere bs = new BoundingSphere(new Point3d(0.0,m_CtrlPointDistance,0.0), 1.5);
      picked = bs.intersect(m_EyePos, m_Direction);
    }
    
    return picked;
  }
  /**
   * Records where a drag starts and sets the pivots. With an addition, a bottom drag puts this
   * shape on BCP and the addition on TCP. A top drag stores the reference on the addition and sets
   * the same two pivots. A box drag only sets this shape to CCP.
   */
  public void setControlPointReference(PickedControl control,int x,int y){
    if(control==PickedControl.BCP){
      if(m_Addition==null){
        setBottomControlPointReference(x,y);
        setSwingControlMode(SwingControlMode.BCP);
      }
      else{
        m_Addition.setSwingControlMode(SwingControlMode.TCP);
        setBottomControlPointReference(x,y);
        setSwingControlMode(SwingControlMode.BCP);
      }
    }
    else if(control==PickedControl.TCP){
      if(m_Addition==null){
        setTopControlPointReference(x,y);
        setSwingControlMode(SwingControlMode.TCP);
      }
      else{
        m_Addition.setTopControlPointReference(x,y);
        m_Addition.setSwingControlMode(SwingControlMode.TCP);
        setSwingControlMode(SwingControlMode.BCP);
      }
    }
    else if(control==PickedControl.BOUNDING_BOX){
      setSwingControlMode(SwingControlMode.CCP);
    }
  }
  
  /**
   * The top point's pixel position goes into the shared m_TopControlPoint, which
   * rotateBottomControlPoint measures from; the reference is the vector from there to the cursor.
   */
  public void setBottomControlPointReference(int x,int y){
    Point3d topCtrlPoint3d=getTopControlPoint();
    get3DTo2DPoint(topCtrlPoint3d,m_TopControlPoint);
    m_BottomRefVec.set(x-m_TopControlPoint.x,(y-m_TopControlPoint.y));
  }
  
  /**
   * Mirror of the method above, measured from the bottom point's pixel position.
   */
  public void setTopControlPointReference(int x,int y){
    Point3d bottomCtrlPoint3d=getBottomControlPoint();
    get3DTo2DPoint(bottomCtrlPoint3d,m_BottomControlPoint);
    m_TopRefVec.set(x-m_BottomControlPoint.x,(y-m_BottomControlPoint.y));
  }
  
  /**
   * Vector2d.angle gives the unsigned angle, 0 to π, between the previous and current cursor
   * vectors, and the z of cur × ref gives the sign. With ref (10,0) and cur (0,10), the angle is
   * π/2 and z = 0·0 − 10·10 = −100, so rotZ(−π/2). Replacing the reference makes each call turn
   * only by the latest step.
   */
  public void rotateBottomControlPoint(int x,int y){
      Vector2d curVec=new Vector2d(x-m_TopControlPoint.x,(y-m_TopControlPoint.y));
      double angle=curVec.angle(m_BottomRefVec);
      
      Vector3d v1=new Vector3d(m_BottomRefVec.x,m_BottomRefVec.y,0.0);
      Vector3d v2=new Vector3d(curVec.x,curVec.y,0.0);
      Vector3d cr=new Vector3d();
      cr.cross(v2,v1);
      
      double sign=Math.signum(cr.z);
      
      
      
      m_TfxMatrix.rotZ(sign*angle);
      moveInSwingMode(m_TfxMatrix);
      m_BottomRefVec.set(curVec);
      
      // The addition turns by the same signed angle about its own pivot.
      if(m_Addition!=null){
        m_Addition.m_TfxMatrix.rotZ(sign*angle);
        m_Addition.moveInSwingMode(m_Addition.m_TfxMatrix);
      }
  }
  
  /**
   * In the addition branch, m_Addition.m_BottomControlPoint and m_Addition.m_TopRefVec are the
   * static fields, so both branches read the same shared values; the addition is rotated and its
   * reference updated first, then this shape turns by the same angle.
   */
  public void rotateTopControlPoint(int x,int y){
  
    if(m_Addition==null){
      Vector2d curVec=new Vector2d(x-m_BottomControlPoint.x,(y-m_BottomControlPoint.y));
      double angle=curVec.angle(m_TopRefVec);
      
      Vector3d v1=new Vector3d(m_TopRefVec.x,m_TopRefVec.y,0.0);
      Vector3d v2=new Vector3d(curVec.x,curVec.y,0.0);
      Vector3d cr=new Vector3d();
      cr.cross(v2,v1);
      
      double sign=Math.signum(cr.z);
      
      m_TfxMatrix.rotZ(sign*angle);
      moveInSwingMode(m_TfxMatrix);
      m_TopRefVec.set(curVec);
    }
    else{
      Vector2d curVec=new Vector2d(x-m_Addition.m_BottomControlPoint.x,
                                   y-m_Addition.m_BottomControlPoint.y);
      double angle=curVec.angle(m_Addition.m_TopRefVec);
      
      Vector3d v1=new Vector3d(m_Addition.m_TopRefVec.x,m_Addition.m_TopRefVec.y,0.0);
      Vector3d v2=new Vector3d(curVec.x,curVec.y,0.0);
      Vector3d cr=new Vector3d();
      cr.cross(v2,v1);
      
      double sign=Math.signum(cr.z);
      
      m_Addition.m_TfxMatrix.rotZ(sign*angle);
      m_Addition.moveInSwingMode(m_Addition.m_TfxMatrix);
      m_Addition.m_TopRefVec.set(curVec);
      
      m_TfxMatrix.rotZ(sign*angle);
      moveInSwingMode(m_TfxMatrix);
    }
  }
  
  /**
   * Turns a pixel drag into a view-plane translation applied through moveInSwingMode with the
   * current pivot. A pure translation conjugated by a rotation-only pivot frame moves along the
   * camera axes wherever the pivot sits. The addition moves first.
   */
  public void translateCP(int dx,int dy){
    
    if(m_Addition!=null){
      m_Addition.translateCP(dx,dy);
    }
    
      boolean isParallelProjection=true;
    
      if(m_View.getProjectionPolicy()==View.PARALLEL_PROJECTION){
        isParallelProjection=true;
      }else {
        isParallelProjection=false;
      }

      double pixRes=1.0;
      if(isParallelProjection==true){
        // Parallel: physical meters per canvas pixel.
        double width=m_Screen3D.getPhysicalScreenWidth(); 
        //width in meters
        Dimension dc=m_Canvas.getSize();
        //width in Pixels
        pixRes=width/dc.getWidth();
      }
      else{
        // Perspective: units per pixel at the depth of the middle control point, computed as in
        // movePixels.
        if(isLive()){
          getLocalToVworld(m_ShapeInWorldTfx);
        }
        getTransform(m_Offset);
        m_ShapeInWorldTfx.mul(m_Offset);
        m_ShapeInWorldTfx.get(m_ShapeInWorld);
        
        m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);
         
        // Only the translation column matters below, because the depth m23 of the product depends
        // on the pivot's translation alone.
        m_CCPinWorld.set(m_GeometryInWorld);
        
        if (m_CtrlPointsFromBB){
          m_CCPinWorld.m03 = m_GeometryInWorld.m02 * m_TopPointVector.z
                       + m_GeometryInWorld.m01 * m_TopPointVector.y
                       + m_GeometryInWorld.m00 * m_TopPointVector.x
                       + m_GeometryInWorld.m03;
          m_CCPinWorld.m13 = m_GeometryInWorld.m12 * m_TopPointVector.z
                       + m_GeometryInWorld.m11 * m_TopPointVector.y
                       +  m_GeometryInWorld.m10 * m_TopPointVector.x
                       + m_GeometryInWorld.m13;
           m_CCPinWorld.m23 = m_GeometryInWorld.m22 * m_TopPointVector.z
                       + m_GeometryInWorld.m21 * m_TopPointVector.y
                       +  m_GeometryInWorld.m20 * m_TopPointVector.x
                       + m_GeometryInWorld.m23;

      }
      else{
         
        
        m_CCPinWorld.m03 = m_GeometryInWorld.m01 * m_CtrlPointDistance * 0.5 + m_GeometryInWorld.m03;
        m_CCPinWorld.m13 = m_GeometryInWorld.m11 * m_CtrlPointDistance * 0.5 + m_GeometryInWorld.m13;
        m_CCPinWorld.m23 = m_GeometryInWorld.m21 * m_CtrlPointDistance * 0.5 + m_GeometryInWorld.m23;
      }
      
        m_CamTfxGrp.getTransform(m_CamTfx);
        m_CamTfx.get(m_CamInWorld);
        
        m_WorldInCam.set(m_CamInWorld);
        m_WorldInCam.invert();
      
        m_CCPinCam.mul(m_WorldInCam,m_CCPinWorld);
         
      
      // Depth 10, fov π/4 and an 800-pixel canvas give about 0.0104 units per pixel.
      double distance = Math.abs(m_CCPinCam.m23);
      pixRes = 2.0*distance*Math.tan(m_View.getFieldOfView()/2.0)/m_Canvas.getSize().getWidth();
      
    }
    
    m_TfxMatrix.setIdentity();
    // With dx 10 at 0.0104 per pixel, the pivot-frame x offset is −0.104, that is, along the
    // camera's negative x.
    m_TransVector.set(-pixRes* dx, -pixRes* dy, 0.0);
    m_TfxMatrix.setTranslation(m_TransVector);
    moveInSwingMode(m_TfxMatrix);
  }
  

  /**
   * Returns the reused field m_BottomPoint, so callers that keep it must copy it before the next
   * call. Without bounding-box points it is the geometry's world origin.
   */
  public Point3d getBottomControlPoint(){
    if(isLive()){
      getLocalToVworld(m_ShapeInWorldTfx);
    }
    getTransform(m_Offset);
    m_ShapeInWorldTfx.mul(m_Offset);
    m_ShapeInWorldTfx.get(m_ShapeInWorld);
    
    m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);
    if (m_CtrlPointsFromBB)
    {
      
      m_BottomPoint.set( m_GeometryInWorld.m02 * m_BottomPointVector.z
                       + m_GeometryInWorld.m01 * m_BottomPointVector.y
                       + m_GeometryInWorld.m00 * m_BottomPointVector.x
                       + m_GeometryInWorld.m03,
                      
                         m_GeometryInWorld.m12 * m_BottomPointVector.z
                       + m_GeometryInWorld.m11 * m_BottomPointVector.y
                       + m_GeometryInWorld.m10 * m_BottomPointVector.x
                       + m_GeometryInWorld.m13,

                         m_GeometryInWorld.m22 * m_BottomPointVector.z
                       + m_GeometryInWorld.m21 * m_BottomPointVector.y
                       + m_GeometryInWorld.m20 * m_BottomPointVector.x
                       + m_GeometryInWorld.m23);
    }
    
    else{
      m_BottomPoint.set(m_GeometryInWorld.m03,
                        m_GeometryInWorld.m13,
                        m_GeometryInWorld.m23);
    }
    
    return m_BottomPoint;
  }
  
  /**
   * Same reuse rule with m_TopPoint; without bounding-box points it lies m_CtrlPointDistance along
   * the geometry's world y axis.
   */
  public Point3d getTopControlPoint(){
    if(isLive()){
      getLocalToVworld(m_ShapeInWorldTfx);
    }
    getTransform(m_Offset);
    m_ShapeInWorldTfx.mul(m_Offset);
    m_ShapeInWorldTfx.get(m_ShapeInWorld);
    
    m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);
    
    if(m_CtrlPointsFromBB){
      
       m_TopPoint.set( m_GeometryInWorld.m02 * m_TopPointVector.z
                       + m_GeometryInWorld.m01 * m_TopPointVector.y
                       + m_GeometryInWorld.m00 * m_TopPointVector.x
                       + m_GeometryInWorld.m03,

                        m_GeometryInWorld.m12 * m_TopPointVector.z
                       + m_GeometryInWorld.m11 * m_TopPointVector.y
                       + m_GeometryInWorld.m10 * m_TopPointVector.x
                       + m_GeometryInWorld.m13,

                        m_GeometryInWorld.m22 * m_TopPointVector.z
                       + m_GeometryInWorld.m21 * m_TopPointVector.y
                       + m_GeometryInWorld.m20 * m_TopPointVector.x
                       + m_GeometryInWorld.m23);
    }
    else{
      m_TopPoint.set(m_GeometryInWorld.m01 * m_CtrlPointDistance + m_GeometryInWorld.m03,
                     m_GeometryInWorld.m11 * m_CtrlPointDistance + m_GeometryInWorld.m13,
                     m_GeometryInWorld.m21 * m_CtrlPointDistance + m_GeometryInWorld.m23);
      
    }
   
    return m_TopPoint;
  }
  
  /**
   * With bounding-box points, both points sit at the box's x and y centre, the bottom at the
   * lowest z and the top at the highest. Bounds (−1,−2,0) to (1,2,5) give bottom (0,0,0) and top
   * (0,0,5). The initial copies keep the picking spheres fixed, because the getters later
   * overwrite m_BottomPoint and m_TopPoint with world positions.
   */
  private void initControlLineShape(Shape3D shape){
    if (m_CtrlPointsFromBB){
      BoundingBox bb=new BoundingBox(shape.getBounds());
      Point3d lower=new Point3d();
      Point3d upper=new Point3d();
      bb.getLower(lower);
      bb.getUpper(upper);
      double xDim = upper.x - lower.x;
      double yDim = upper.y - lower.y;
      double zDim = upper.z - lower.z;

      m_BottomPoint.set(0.5 * xDim + lower.x, 0.5 * yDim + lower.y, lower.z);
      m_TopPoint.set(0.5 * xDim + lower.x, 0.5 * yDim + lower.y, upper.z);
      m_InitBottomPoint.set(0.5 * xDim + lower.x, 0.5 * yDim + lower.y, lower.z);
      m_InitTopPoint.set(0.5 * xDim + lower.x, 0.5 * yDim + lower.y, upper.z);
     
      m_TopPointVector.set(m_TopPoint);
      m_BottomPointVector.set(m_BottomPoint);
    }
    else{
      // Without bounding-box points, m_BottomPointVector stays zero, so the bottom point is the
      // geometry origin.
      m_BottomPoint.set(0.0,0.0,0.0);
      m_TopPoint.set(0.0,m_CtrlPointDistance,0.0);
      m_TopPointVector.set(0.0,m_CtrlPointDistance,0.0);
    }
  }
  
  /**
   * Places the shared control spheres. The per-axis scales are divided out of the world matrix and
   * the geometry transform is applied. The top sphere goes at the top offset from there, and the
   * bottom sphere at the geometry origin, plus the bottom offset when the points come from the
   * bounding box.
   */
  protected void updateControlLineShape(){
    
    Matrix4d undoScale=new Matrix4d();
    undoScale.setIdentity();
    undoScale.m00=1.0/m_Scales[0];
    undoScale.m11=1.0/m_Scales[1];
    undoScale.m22=1.0/m_Scales[2];
    
    Matrix4d nonScaledShapeInWorld=new Matrix4d();
    nonScaledShapeInWorld.mul(m_ShapeInWorld,undoScale);
    
    m_GeometryInWorld.mul(nonScaledShapeInWorld,m_GeometryInShape);
    
    m_ControlBottomTfx.set(m_GeometryInWorld);
    Vector3d topPointVec=new Vector3d(m_TopPointVector);
    
    if(m_Addition!=null){
      // With an addition, the top offset's y grows by the ratio of the two offset lengths: lengths
      // 5 and 3 give 1.6, so a y of 5 becomes 8 before the m_Scales[2] factor.
      double scale=1.0+(m_Addition.m_TopPointVector.length()/(m_TopPointVector.length()));
      topPointVec.y *= scale;
    }
    
    topPointVec.y *= m_Scales[2];
    m_TmpTfx.setIdentity();
    // Transform3D.set(Vector3d) makes a pure translation.
    m_TmpTfx.set(topPointVec);
    
    m_ControlTopTfx.set(m_ControlBottomTfx);
    m_ControlTopTfx.mul(m_TmpTfx);
    
    m_ControlInWorldTfxGrpTop.setTransform(m_ControlTopTfx);
    
    if (m_CtrlPointsFromBB){
      m_TmpTfx.setIdentity();
      m_TmpTfx.set(m_BottomPointVector);
      m_ControlBottomTfx.mul(m_TmpTfx);
    }
  
    m_ControlInWorldTfxGrpBottom.setTransform(m_ControlBottomTfx);
    
  }
  
  //returns the distance to the nearest hit, or -1.0 if nothing is hit
  public double isBoundingBoxPicked(Point3d eyepos,Vector3d direction){
  
    // Carries the ray into the geometry frame as the sphere tests do, tests each of the six box
    // faces as a quad and keeps the nearest non-negative hit distance, in this geometry's scaled
    // units. The addition is tested only when no face of this box is hit, and −1.0 means no hit.
    boolean intersect=false;
    double[] dist=new double[1];
    dist[0]=-1.0;
    double minDist=Double.MAX_VALUE;
    

    m_EyePos.set(eyepos);
    m_Direction.set(direction);
    if(isLive()){
      getLocalToVworld(m_TmpTfx);
    }
    getTransform(m_Offset);
    m_TmpTfx.mul(m_Offset);

    m_TmpTfx.mul(m_TfxOffset);
    m_TmpTfx.invert();
    m_TmpTfx.transform(m_EyePos);
    m_TmpTfx.transform(m_Direction);
    
    m_PickRay.set(m_EyePos,m_Direction);  
    
    // Corners 5, 1, 0 and 4 form the face at upper z.
    m_PointQuad[0]= m_BBLinePts[5];
    m_PointQuad[1]= m_BBLinePts[1];
    m_PointQuad[2]= m_BBLinePts[0];
    m_PointQuad[3]= m_BBLinePts[4];
    
    if(intersectRayAndQuad(m_PickRay,m_PointQuad,0,dist)){
      intersect=true;
      if(dist[0]>=0.0&dist[0]<minDist){
        minDist=dist[0];
      }
    }

    // Face at lower z.
    m_PointQuad[0]= m_BBLinePts[7];
    m_PointQuad[1]= m_BBLinePts[3];
    m_PointQuad[2]= m_BBLinePts[2];
    m_PointQuad[3]= m_BBLinePts[6];
    if(intersectRayAndQuad(m_PickRay,m_PointQuad,0,dist)){
      intersect=true;
      if(dist[0]>=0.0&dist[0]<minDist){
        minDist=dist[0];
        
      }
    }
    
    // Face at upper x.
    m_PointQuad[0]= m_BBLinePts[0];
    m_PointQuad[1]= m_BBLinePts[1];
    m_PointQuad[2]= m_BBLinePts[2];
    m_PointQuad[3]= m_BBLinePts[3];
    if(intersectRayAndQuad(m_PickRay,m_PointQuad,0,dist)){
      intersect=true;
      if(dist[0]>=0.0&dist[0]<minDist){
        minDist=dist[0];
        
      }
    }

    // Face at lower x.
    m_PointQuad[0]= m_BBLinePts[5];
    m_PointQuad[1]= m_BBLinePts[4];
    m_PointQuad[2]= m_BBLinePts[7];
    m_PointQuad[3]= m_BBLinePts[6];
    if(intersectRayAndQuad(m_PickRay,m_PointQuad,0,dist)){
      intersect=true;
      if(dist[0]>=0.0&dist[0]<minDist){
        minDist=dist[0];
        
      }
    }
    
    // Face at lower y.
    m_PointQuad[0]= m_BBLinePts[4];
    m_PointQuad[1]= m_BBLinePts[0];
    m_PointQuad[2]= m_BBLinePts[3];
    m_PointQuad[3]= m_BBLinePts[7];
    if(intersectRayAndQuad(m_PickRay,m_PointQuad,0,dist)){
      intersect=true;
      if(dist[0]>=0.0&dist[0]<minDist){
        minDist=dist[0];
        
      }
    }

    // Face at upper y.
    m_PointQuad[0]= m_BBLinePts[1];
    m_PointQuad[1]= m_BBLinePts[5];
    m_PointQuad[2]= m_BBLinePts[6];
    m_PointQuad[3]= m_BBLinePts[2];
    if(intersectRayAndQuad(m_PickRay,m_PointQuad,0,dist)){
      intersect=true;
      if(dist[0]>=0.0&dist[0]<minDist){
        minDist=dist[0];
 
      }
    }
  
    if(intersect==true){
      return minDist;
    }
    
    if(m_Addition!=null){
      return m_Addition.isBoundingBoxPicked(eyepos,direction);
    }
    
    return -1.0;
  } 
  
  /**
   * Returns the axis whose cone the ray hits nearest and, if dist is non-null and non-empty,
   * writes that distance to dist[0], or −1.0 when nothing is hit. The ray is carried into the
   * control frame with its scale forced to 1, so the cone triangles are scaled by the
   * control-frame scale instead.
   */
  public PickedAxis isAxisPicked(Point3d eyepos,Vector3d direction,double[] dist){
  
    boolean intersect=false;
    
    double[] distX=new double[1];
    double[] distY=new double[1];
    double[] distZ=new double[1];
    PickedAxis minAxis=PickedAxis.NONE;
    
    double minDist=Double.MAX_VALUE;

    m_EyePos.set(eyepos);
    m_Direction.set(direction);

    // Passing true refreshes the frames before the ray is transformed.
    m_TmpTfx.set(getControlMatrixInWorld(true));
    m_TmpTfx.setScale(1.0);
    m_TmpTfx.invert();


    m_TmpTfx.transform(m_EyePos);
    m_TmpTfx.transform(m_Direction);
    
   
    m_PickRay.set(m_EyePos,m_Direction);  

    // A local array despite the field-style name, rebuilt on every call.
    Point3d[] m_PointTriangle=new Point3d[3];

    for(int i=0;i<m_PointTriangle.length;i++){
      m_PointTriangle[i]=new Point3d();
    }
    
    // moveInAxisMode sets this scale only while the shape is selected.
    double scale=m_ControlFrame.getScale();
    
    //the cone is centred on the end of the axis line
    double axisLength=(CONTROL_LINE_LENGTH-CONTROL_CONE_LENGTH/2.0)*scale;
    // Each cone is approximated by a four-sided pyramid with a base square of half-width
    // coneRadius at axisLength and its apex coneLength further out. At scale 0.0373, the base sits
    // at 36.5·0.0373 ≈ 1.36 and the apex at ≈ 1.62.
    double coneLength=CONTROL_CONE_LENGTH*scale;
    double coneRadius=CONTROL_CONE_RADIUS*scale;
    
    
    // X pyramid: the four triangles below are its +z, −z, +y and −y faces.
    m_PointTriangle[0].set(axisLength,coneRadius,coneRadius);
    m_PointTriangle[1].set(axisLength+coneLength,0.0,0.0);
    m_PointTriangle[2].set(axisLength,-coneRadius,coneRadius);

    if(intersectRayAndTriangle(m_PickRay,m_PointTriangle,0,distX)){
      intersect=true;
      if(distX[0]>=0.0&&distX[0]<minDist){
        minDist=distX[0];
        minAxis=PickedAxis.X_AXIS;
      }
    }

    m_PointTriangle[0].set(axisLength,coneRadius,-coneRadius);
    m_PointTriangle[1].set(axisLength+coneLength,0.0,0.0);
    m_PointTriangle[2].set(axisLength,-coneRadius,-coneRadius);
    


    if(intersectRayAndTriangle(m_PickRay,m_PointTriangle,0,distX)){
      intersect=true;
      if(distX[0]>=0.0&&distX[0]<minDist){
        minDist=distX[0];
        minAxis=PickedAxis.X_AXIS;
      }
    }


    m_PointTriangle[0].set(axisLength,coneRadius,coneRadius);
    m_PointTriangle[1].set(axisLength+coneLength,0.0,0.0);
    m_PointTriangle[2].set(axisLength,coneRadius,-coneRadius);
    
    if(intersectRayAndTriangle(m_PickRay,m_PointTriangle,0,distX)){
      intersect=true;
      if(distX[0]>=0.0&distX[0]<minDist){
        minDist=distX[0];
        minAxis=PickedAxis.X_AXIS;
      }
    }

    m_PointTriangle[0].set(axisLength,-coneRadius,coneRadius);
    m_PointTriangle[1].set(axisLength+coneLength,0.0,0.0);
    m_PointTriangle[2].set(axisLength,-coneRadius,-coneRadius);
    
    if(intersectRayAndTriangle(m_PickRay,m_PointTriangle,0,distX)){
      intersect=true;
      if(distX[0]>=0.0&&distX[0]<minDist){
        minDist=distX[0];
        minAxis=PickedAxis.X_AXIS;
      }
    }
    
    // Y pyramid, same pattern with y as the long axis.
    m_PointTriangle[0].set(coneRadius,axisLength,coneRadius);
    m_PointTriangle[1].set(0,axisLength+coneLength,0.0);
    m_PointTriangle[2].set(-coneRadius,axisLength,coneRadius);
    
    if(intersectRayAndTriangle(m_PickRay,m_PointTriangle,0,distY)){
      intersect=true;
      if(distY[0]>=0.0&distY[0]<minDist){
        minDist=distY[0];
        minAxis=PickedAxis.Y_AXIS;
      }
    }

    m_PointTriangle[0].set(coneRadius,axisLength,-coneRadius);
    m_PointTriangle[1].set(0.0,axisLength+coneLength,0.0);
    m_PointTriangle[2].set(-coneRadius,axisLength,-coneRadius);
    

    if(intersectRayAndTriangle(m_PickRay,m_PointTriangle,0,distY)){
      intersect=true;
      if(distY[0]>=0.0&&distY[0]<minDist){
        minDist=distY[0];
        minAxis=PickedAxis.Y_AXIS;
      }
    }


    m_PointTriangle[0].set(coneRadius,axisLength,coneRadius);
    m_PointTriangle[1].set(0.0,axisLength+coneLength,0.0);
    m_PointTriangle[2].set(coneRadius,axisLength,-coneRadius);
    
    if(intersectRayAndTriangle(m_PickRay,m_PointTriangle,0,distY)){
      intersect=true;
      if(distY[0]>=0.0&distY[0]<minDist){
        minDist=distY[0];
        minAxis=PickedAxis.Y_AXIS;
      }
    }

    m_PointTriangle[0].set(-coneRadius,axisLength,coneRadius);
    m_PointTriangle[1].set(0.0,axisLength+coneLength,0.0);
    m_PointTriangle[2].set(-coneRadius,axisLength,-coneRadius);
    
    if(intersectRayAndTriangle(m_PickRay,m_PointTriangle,0,distY)){
      intersect=true;
      if(distY[0]>=0.0&&distY[0]<minDist){
        minDist=distY[0];
        minAxis=PickedAxis.Y_AXIS;
      }
    }

    // Z pyramid, same pattern with z as the long axis.
    m_PointTriangle[0].set(coneRadius,coneRadius,axisLength);
    m_PointTriangle[1].set(0.0,0.0,axisLength+coneLength);
    m_PointTriangle[2].set(coneRadius,-coneRadius,axisLength);
    
    if(intersectRayAndTriangle(m_PickRay,m_PointTriangle,0,distZ)){
      intersect=true;
      if(distZ[0]>=0.0&distZ[0]<minDist){
        minDist=distZ[0];
        minAxis=PickedAxis.Z_AXIS;
      }
    }

    m_PointTriangle[0].set(-coneRadius,coneRadius,axisLength);
    m_PointTriangle[1].set(0.0,0.0,axisLength+coneLength);
    m_PointTriangle[2].set(-coneRadius,-coneRadius,axisLength);
    
    if(intersectRayAndTriangle(m_PickRay,m_PointTriangle,0,distZ)){
      intersect=true;
      if(distZ[0]>=0.0&&distZ[0]<minDist){
        minDist=distZ[0];
        minAxis=PickedAxis.Z_AXIS;
      }
    }

    m_PointTriangle[0].set(coneRadius,coneRadius,axisLength);
    m_PointTriangle[1].set(0.0,0.0,axisLength+coneLength);
    m_PointTriangle[2].set(-coneRadius,coneRadius,axisLength);
    
    if(intersectRayAndTriangle(m_PickRay,m_PointTriangle,0,distZ)){
      intersect=true;
      if(distZ[0]>=0.0&&distZ[0]<minDist){
        minDist=distZ[0];
        minAxis=PickedAxis.Z_AXIS;
      }
    }

    m_PointTriangle[0].set(coneRadius,-coneRadius,axisLength);
    m_PointTriangle[1].set(0.0,0.0,axisLength+coneLength);
    m_PointTriangle[2].set(-coneRadius,-coneRadius,axisLength);
    
    if(intersectRayAndTriangle(m_PickRay,m_PointTriangle,0,distZ)){
      intersect=true;
      if(distZ[0]>=0.0&&distZ[0]<minDist){
        minDist=distZ[0];
        minAxis=PickedAxis.Z_AXIS;
      }
    }

  
    if(intersect==true){
      if(dist!=null&&dist.length>0){
        dist[0]=minDist;
      }
      
      return minAxis;
    }
       
    if(dist!=null&&dist.length>0){
      dist[0]=-1.0;
    }
    return PickedAxis.NONE;
  } 
  
 /**
  * Intersection test between a ray and a triangle.
  *
  * @param pickRay describing the origin and direction of the PickRay
  * @param coordinates triangle coordinates
  * @param index index of the first triangle vertex in coordinates
  * @param dist distance calculated from the pick origin to the intersection
  */
  private static boolean intersectRayAndTriangle( PickRay pickRay,
				   		Point3d coordinates[],
				   		int index,
				   		double[] dist ){
    // The distance is measured in the ray's frame, which for axis picking is the unscaled control
    // frame.
    return Intersect.rayAndTriangle(pickRay,coordinates,index,dist);
  }

  private static boolean intersectRayAndQuad(PickRay pickRay,
				   		Point3d coordinates[],
				   		int index,
				   		double[] dist ){
    // The four vertices must run in order around the quad, starting at index.
    return Intersect.rayAndQuad(pickRay,coordinates,index,dist);
  }

  public Shape3D getShape(){
    return m_Shape;
  }

  public boolean isSelected(){
    return m_Selected;
  }
  
  /**
   * m_Selected is set before refresh, so refresh sees the new state and moves the control frame. A
   * selected shape becomes unpickable and shows its wireframe, and a deselected one does the
   * reverse. The addition follows, and since refresh already forwarded to it, the addition
   * refreshes twice.
   */
  public void setSelected(boolean selected){
    m_Selected=selected;
    
    if(selected==true){
      m_Shape.setPickable(false);
      m_BBSwitch.setWhichChild(Switch.CHILD_ALL);
    }
    else{
      m_Shape.setPickable(true);
      m_BBSwitch.setWhichChild(Switch.CHILD_NONE);
    }

    refresh();
    
    if(m_Addition!=null){
      m_Addition.setSelected(selected);
    }
  }

  /**
   * The box switch keeps its own state, so the wireframe reappears on show only if it was on
   * before.
   */
  public void setVisible(boolean visible){
    if(visible==true){
      m_Switch.setWhichChild(Switch.CHILD_ALL);
    }
    else{
      m_Switch.setWhichChild(Switch.CHILD_NONE);
    }
    refresh();
  }

  /**
   * Only pickability changes before the refresh; true makes the shape unpickable.
   */
  public void showCoordSys(boolean show){
    if(show==true){
      m_Shape.setPickable(false);
    }
    else{
      m_Shape.setPickable(true);
    }
    refresh();
  }
  
  /**
   * Builds a gray wireframe of the shape's bounding box as 24 endpoints for 12 edges and keeps the
   * points in m_BBLinePts.
   */
  private Shape3D getBBShape(Shape3D shape){
    BoundingBox bb=new BoundingBox(shape.getBounds());
    
    Point3d lower=new Point3d();
    Point3d upper=new Point3d();

    bb.getLower(lower);
    bb.getUpper(upper);
    
    Appearance app = new Appearance();
    LineAttributes la = new LineAttributes();
    la.setLineWidth(1.0f);
    app.setLineAttributes(la);
    ColoringAttributes ca = new ColoringAttributes(new Color3f(0.5f,0.5f,0.5f),ColoringAttributes.SHADE_FLAT);
    app.setColoringAttributes(ca);
    
    m_BBLinePts=new Point3d[24];
    // Pairs 0–1 through 6–7 are the four edges along y; their endpoints are also the eight corners
    // used for picking.
    m_BBLinePts[0]=new Point3d(upper.x,lower.y,upper.z);
    m_BBLinePts[1]=new Point3d(upper.x,upper.y,upper.z);
    m_BBLinePts[2]=new Point3d(upper.x,upper.y,lower.z);
    m_BBLinePts[3]=new Point3d(upper.x,lower.y,lower.z);
    
    m_BBLinePts[4]=new Point3d(lower.x,lower.y,upper.z);
    m_BBLinePts[5]=new Point3d(lower.x,upper.y,upper.z);
    m_BBLinePts[6]=new Point3d(lower.x,upper.y,lower.z);
    m_BBLinePts[7]=new Point3d(lower.x,lower.y,lower.z);
    
    // Pairs 8–9 through 14–15 are the four edges along x.
    m_BBLinePts[8]=new Point3d(upper.x,upper.y,upper.z);
    m_BBLinePts[9]=new Point3d(lower.x,upper.y,upper.z);
    m_BBLinePts[10]=new Point3d(upper.x,upper.y,lower.z);
    m_BBLinePts[11]=new Point3d(lower.x,upper.y,lower.z);
    
    m_BBLinePts[12]=new Point3d(upper.x,lower.y,upper.z);
    m_BBLinePts[13]=new Point3d(lower.x,lower.y,upper.z);
    m_BBLinePts[14]=new Point3d(upper.x,lower.y,lower.z);
    m_BBLinePts[15]=new Point3d(lower.x,lower.y,lower.z);
    
    // Pairs 16–17 through 22–23 are the four edges along z.
    m_BBLinePts[16]=new Point3d(upper.x,upper.y,lower.z);
    m_BBLinePts[17]=new Point3d(upper.x,upper.y,upper.z);
    m_BBLinePts[18]=new Point3d(upper.x,lower.y,lower.z);
    m_BBLinePts[19]=new Point3d(upper.x,lower.y,upper.z);
    
    m_BBLinePts[20]=new Point3d(lower.x,upper.y,lower.z);
    m_BBLinePts[21]=new Point3d(lower.x,upper.y,upper.z);
    m_BBLinePts[22]=new Point3d(lower.x,lower.y,lower.z);
    m_BBLinePts[23]=new Point3d(lower.x,lower.y,upper.z);
    
    LineArray pla = new LineArray(24,LineArray.COORDINATES);
    pla.setCoordinates(0,m_BBLinePts);

    Shape3D VOIShape = new Shape3D(pla,app);
    
    return VOIShape;
  }

  /**
   * Lit material whose ambient colour is the AWT brighter() version of the colour, scaled back to
   * 0–1; components must lie in 0–1, or the Color constructor throws.
   */
  private static Material getMaterial(float r, float g, float b){
            Material material = new Material();

            Color3f diffuseColor = new Color3f(r,g,b);
            Color c= new Color(r,g,b);
            Color dc=c.brighter(); 
            Color3f ambientColor = new Color3f(((float)dc.getRed())/255f,((float)dc.getGreen())/255f,((float)dc.getBlue())/255f);
            Color3f specularColor = new Color3f(1.0f,1.0f,1.0f);
            
            material.setShininess(12.5f);
            material.setAmbientColor(ambientColor);
            material.setDiffuseColor(diffuseColor);
            material.setSpecularColor(specularColor);
            material.setCapability(Material.ALLOW_COMPONENT_READ);
            material.setCapability(Material.ALLOW_COMPONENT_WRITE);
            return material;
  }
  
  /**
   * Ambient equals diffuse and specular is white; CULL_NONE keeps back faces, so both sides of a
   * surface are shaded.
   */
  public static Appearance createAppearance(float r, float g, float b) {
                Appearance appear = new Appearance();
                Material material = new Material();

                Color3f ambientColor = new Color3f(r,g,b);
                Color3f diffuseColor = new Color3f(r,g,b);
                Color3f specularColor = new Color3f(1.0f,1.0f,1.0f);

                material.setShininess(12.5f);
                material.setAmbientColor(ambientColor);
                material.setDiffuseColor(diffuseColor);
                material.setSpecularColor(specularColor);
                material.setCapability(Material.ALLOW_COMPONENT_READ);
                material.setCapability(Material.ALLOW_COMPONENT_WRITE);
                appear.setMaterial(material);
                
                PolygonAttributes po = new PolygonAttributes();
                po.setCullFace(PolygonAttributes.CULL_NONE);
                appear.setPolygonAttributes(po);
                return appear;
  }

  /**
   * Puts one sphere in each static control-point group and returns both in a new ordered group;
   * depth buffering is off, so the spheres are not hidden by the shape. A second call would give
   * the static groups a second parent, which Java 3D rejects.
   */
  public static OrderedGroup getSwingControlShapeGroup(){
    
    m_ControlInWorldTfxGrpBottom.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    m_ControlInWorldTfxGrpTop.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    Appearance appB=createAppearance(0.2f,0.2f,0.2f);
    RenderingAttributes raB=new RenderingAttributes();
    raB.setDepthBufferEnable(false);
    appB.setRenderingAttributes(raB);
    Appearance appT=createAppearance(0.2f,0.2f,0.2f);
    RenderingAttributes raT =new RenderingAttributes();
    raT.setDepthBufferEnable(false);
    appT.setRenderingAttributes(raT);
    m_ControlInWorldTfxGrpBottom.addChild(new Sphere((float)CONTROL_POINT_SIZE, appB));
    m_ControlInWorldTfxGrpTop.addChild(new Sphere((float)CONTROL_POINT_SIZE, appT));
    
    OrderedGroup og = new OrderedGroup();
    og.addChild(m_ControlInWorldTfxGrpBottom);
    og.addChild(m_ControlInWorldTfxGrpTop);
    
    return og;
  }
  
  /**
   * Builds the axis gizmo: three 40-unit lines from the origin, each with a cone at its end,
   * coloured red, green and blue.
   */
  public static OrderedGroup getAxisControlShapeGroup(){
    OrderedGroup coordSysOffset=new OrderedGroup();
    
    // Child index order capabilities let moveInAxisMode reorder the children after the group goes
    // live.
    coordSysOffset.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
    coordSysOffset.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
    coordSysOffset.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
    coordSysOffset.setCapability(OrderedGroup.ALLOW_CHILD_INDEX_ORDER_READ);
    coordSysOffset.setCapability(OrderedGroup.ALLOW_CHILD_INDEX_ORDER_WRITE);
    
    Appearance app = new Appearance();

    Material materialX=getMaterial(1.0f,0.0f,0.0f);

    app.setMaterial(materialX);
    
    RenderingAttributes raX=new RenderingAttributes();
    // A depth test of ALWAYS with the depth buffer off draws the axes over the scene, so only the
    // child order decides which axis covers which.
    raX.setDepthTestFunction(RenderingAttributes.ALWAYS);
    raX.setDepthBufferEnable(false);
    app.setRenderingAttributes(raX);
    LineAttributes la = new LineAttributes();
    la.setLineWidth(1.0f);
    
    ColoringAttributes caX = new ColoringAttributes(new Color3f(1.0f,0.0f,0.0f),ColoringAttributes.NICEST);
    
    app.setColoringAttributes(caX);
    app.setLineAttributes(la);    
    
    Point3d[] plaPtsX = new Point3d[2];
    plaPtsX[0]=new Point3d(0.0,0.0,0.0);
    plaPtsX[1]=new Point3d(CONTROL_LINE_LENGTH,0.0,0.0);
    
    
    LineArray pla = new LineArray(2,LineArray.COORDINATES);
    pla.setCoordinates(0,plaPtsX);
    
    Shape3D coordX = new Shape3D(pla,app);
    
    Appearance appY=new Appearance();
    Material materialY=getMaterial(0.0f,1.0f,0.0f);
    appY.setMaterial(materialY);
    
    RenderingAttributes raY=new RenderingAttributes();
    raY.setDepthTestFunction(RenderingAttributes.ALWAYS);
    raY.setDepthBufferEnable(false);
    appY.setRenderingAttributes(raY);

    LineAttributes laY = new LineAttributes();
    laY.setLineWidth(1.0f);

    ColoringAttributes caY = new ColoringAttributes(new Color3f(0.0f,1.0f,0.0f),ColoringAttributes.NICEST);
    appY.setColoringAttributes(caY);
    appY.setLineAttributes(laY);    

    Point3d[] plaPtsY = new Point3d[2];
    plaPtsY[0]=new Point3d(0.0,0.0,0.0);
    plaPtsY[1]=new Point3d(0.0,CONTROL_LINE_LENGTH,0.0);

    LineArray plaY = new LineArray(2,LineArray.COORDINATES);
    plaY.setCoordinates(0,plaPtsY);
    Shape3D coordY = new Shape3D(plaY,appY);

    
    Appearance appZ=new Appearance();
    Material materialZ=getMaterial(0.0f,0.0f,1.0f);
    appZ.setMaterial(materialZ);

    RenderingAttributes raZ=new RenderingAttributes();
    raZ.setDepthTestFunction(RenderingAttributes.ALWAYS);
    raZ.setDepthBufferEnable(false);
    appZ.setRenderingAttributes(raZ);

    LineAttributes laZ = new LineAttributes();
    laZ.setLineWidth(1.0f);

    ColoringAttributes caZ = new ColoringAttributes(new Color3f(0.0f,0.0f,1.0f),ColoringAttributes.NICEST);
    appZ.setColoringAttributes(caZ);
    appZ.setLineAttributes(laZ);    

    Point3d[] plaPtsZ = new Point3d[2];
    plaPtsZ[0]=new Point3d(0.0,0.0,0.0);
    plaPtsZ[1]=new Point3d(0.0,0.0,CONTROL_LINE_LENGTH);

    LineArray plaZ = new LineArray(2,LineArray.COORDINATES);
    plaZ.setCoordinates(0,plaPtsZ);
    Shape3D coordZ = new Shape3D(plaZ,appZ);
    
    // Each cone shares its line's appearance.
    Cone coneX = new Cone((float)CONTROL_CONE_RADIUS,(float)CONTROL_CONE_LENGTH,app);
    Cone coneY = new Cone((float)CONTROL_CONE_RADIUS,(float)CONTROL_CONE_LENGTH,appY);
    Cone coneZ = new Cone((float)CONTROL_CONE_RADIUS,(float)CONTROL_CONE_LENGTH,appZ);
    
    coneX.getShape(0).setName("X");
    coneY.getShape(0).setName("Y");
    coneZ.getShape(0).setName("Z");
  
    Vector3f vx = new Vector3f((float)CONTROL_LINE_LENGTH,0f,0f);
    Transform3D tx=new Transform3D();
    // The cone is built along +y; rotZ(−π/2) turns +y onto +x, and the translation centres it on
    // the line end.
    tx.rotZ(-Math.PI/2.0);
    tx.setTranslation(vx);
    
    TransformGroup tgX = new TransformGroup(tx);
    tgX.addChild(coneX); 

  
    Vector3f vy = new Vector3f(0f,(float)CONTROL_LINE_LENGTH,0f);
    Transform3D ty=new Transform3D();
    // The Y cone needs only the translation.
    ty.setTranslation(vy);
    TransformGroup tgY = new TransformGroup(ty);
    tgY.addChild(coneY);
  

    Vector3f vz = new Vector3f(0f,0f,(float)CONTROL_LINE_LENGTH);
    Transform3D tz=new Transform3D();
    // rotX(π/2) turns +y onto +z.
    tz.rotX(Math.PI/2.0);
    tz.setTranslation(vz);
    TransformGroup tgZ = new TransformGroup(tz);
    tgZ.addChild(coneZ);

    // Insertion order fixes the child indices 0–5 that the ORDER arrays refer to.
    coordSysOffset.addChild(coordX);
    coordSysOffset.addChild(tgX);
    coordSysOffset.addChild(coordY);
    coordSysOffset.addChild(tgY);
    coordSysOffset.addChild(coordZ);
    coordSysOffset.addChild(tgZ);
    
    // Replacing the static group makes later moveInAxisMode calls reorder this new group.
    m_ControlOG=coordSysOffset;
    return coordSysOffset;

  }
}
