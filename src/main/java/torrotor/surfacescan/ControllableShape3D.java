package torrotor.surfacescan;

import com.sun.j3d.utils.behaviors.picking.Intersect;
import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.picking.PickTool;
import com.sun.j3d.utils.universe.ViewInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PickRay;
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

// ------------------------------------------------------------------
/**
 * A Shape3D that can be moved and rotated with the mouse using axis and swing control widgets
 */
public class ControllableShape3D extends TransformGroup{
    
    protected final static double RELATIVE_SIZE_FOR_CONTROL = 0.075;
    protected final static double CONTROL_CONE_LENGTH = 0.21; //length of cone
    protected final static double CONTROL_CONE_RADIUS = 0.09; //radius of cone
    protected final static double CONTROL_LINE_LENGTH = 1.5; 
    /**
     * Child index orders for m_ControlOG. The first three entries are the rotation circles
     * (children 6, 7, 8). Then come the axis pairs, farthest axis first, so nearer axes paint over
     * farther ones while depth testing is off. The suffix names the order, e.g. 678014523 draws X,
     * then Z, then Y.
     */
    protected final static int[] ORDER_678012345 = new int[] {6,7,8,0,1,2,3,4,5};
    protected final static int[] ORDER_678014523 = new int[] {6,7,8,0,1,4,5,2,3};
    protected final static int[] ORDER_678230145 = new int[] {6,7,8,2,3,0,1,4,5};
    protected final static int[] ORDER_678234501 = new int[] {6,7,8,2,3,4,5,0,1};
    protected final static int[] ORDER_678450123 = new int[] {6,7,8,4,5,0,1,2,3};
    protected final static int[] ORDER_678452301 = new int[] {6,7,8,4,5,2,3,0,1};
    /** true if the last adjustment of offset took care of all view branches */
    protected static boolean m_AdjustmentDone = true;
    private static Switch m_ControlWidgetSwitch = null;
    private static Transform3D m_ControlInWorldTfx = null;
    private static OrderedGroup m_OrderedControlGroup = null;
    private static boolean m_Movable = false;
    protected boolean m_SkipControlVolume;
    protected static Point3d m_ControlVolMinPoint = null;
    protected static Point3d m_ControlVolMaxPoint = null;
    protected String m_Name;
    protected Shape3D m_Shape; /** the controlled shape */
    protected Shape3D m_BBShape; /** the bounding box shape */
    protected Transform3D m_TfxOffset; /** the tfx to adjust the model geometry in local space */
    protected Transform3D m_TfxGeometryOffset; /** the geometry offset that centers an imported model around its local origin */
    protected TransformGroup m_TfxGroupOffset; /** the offset tfx is attached to the transform group */
    protected static TransformGroup m_TfxGroupControlFrame; /** the transform group for the control */ //static, only one control frame is shared by all controllable shapes
    protected static TransformGroup m_CtrlTfxGrpX; /** transform group to rotate the X axis circle around its Z axis */
    protected static TransformGroup m_CtrlTfxGrpY; /** transform group to rotate the Y axis circle around its Z axis */
    protected static TransformGroup m_CtrlTfxGrpZ; /** transform group to rotate the Z axis circle around its Z axis */
    protected Switch m_Switch; /** the root switch of the shape, selection and bounding box */
    protected Switch m_BBSwitch; /** the bounding box switch */
    protected Switch m_SelectionSwitch;
    protected BranchGroup m_SelectionBG;
    protected boolean m_Selected = false; /** if this branch is selected */
    protected boolean m_RefreshOn = false;
    protected Matrix4d m_TfxMatrix; /** as intermediate storage */
    protected Vector3d m_TransVector; /** as intermediate storage */
    protected Matrix4d m_ShapeInWorld;
    protected Matrix4d m_CustomInWorld;
    protected Matrix4d m_TmpMatrix;
    protected Matrix4d m_CamInWorld;
    protected Matrix4d m_CamCtrlInWorld;
    protected Matrix4d m_ShapeInCam;
    protected Matrix4d m_ShapeInCamControl;
    protected Matrix4d m_WorldInCam;
    protected Matrix4d m_ShapeInControl;
    protected Matrix4d m_ControlInEye;
    protected Matrix4d m_ShapeInParent;
    protected Matrix4d m_WorldInParent;
    protected Matrix4d m_WorldInShape;
    protected Transform3D m_Offset; /** the transform of this group, also used as a temp */
    protected Transform3D m_ShapeInWorldTfx;
    protected Transform3D m_ControlFrame;
    protected TransformGroup m_CamTfxGrp; //assigned in constructor
    protected Transform3D m_CamTfx;
    Point3d[] m_CornerPoints; /** the 8 corner points of the box tested by isBoxPicked */
    protected Color m_BBColor = Color.GRAY; /** the color to be used as bouding box color */
    protected Point3d[] m_BBLinePts = null;
    protected Point3d[] m_PointQuad = new Point3d[4];
    // caches used for ray picking.
    protected Transform3D m_TmpTfx;
    protected Point3d m_TmpPnt3d;
    protected PickRay m_PickRay;
    protected static OrderedGroup m_ControlOG = new OrderedGroup(); //only one for the whole 3D view, hence static
    protected Point3d m_EyePos;
    protected Vector3d m_Direction;
    protected View m_View;
    protected Canvas3D m_Canvas;
    protected Screen3D m_Screen3D;
    protected Transform3D m_WorldInCamTfx;
    protected Transform3D m_ShapeInCamTfx;
    protected Point3d m_Origin; // center point of node in world coordinates
    protected Point3d m_Xvec; // a second point in the direction of the x-axis of the node's local coordinate system
    protected Point3d m_Yvec; // a second point in the direction of the y-axis of the node's local coordinate system
    protected Point3d m_Zvec; // a second point in the direction of the z-axis of the node's local coordinate system
    // the above points in eye coordinates and projected to canvas pixels
    protected Point3d m_OriginInEye;
    protected Point3d m_XvecInEye;
    protected Point3d m_YvecInEye;
    protected Point3d m_ZvecInEye;
    protected Point2d m_Orig2d;
    protected Point2d m_Px;
    protected Point2d m_Py;
    protected Point2d m_Pz;
    protected final static double CONTROL_POINT_SIZE = 1.0;
    /** transform groups - static, only one instance of the control is needed for the whole 3D view */
    protected static TransformGroup m_ControlInWorldTfxGrpBottom = new TransformGroup(); // CP
    protected static TransformGroup m_ControlInWorldTfxGrpTop = new TransformGroup(); // TCP
    protected Vector3d m_TopPointVector;
    protected double m_TopPointVectorLength = 1.0;
    protected Point3d m_BottomPoint;
    protected Point3d m_TopPoint;
    protected Shape3D m_ControlLineShape = new Shape3D();
    protected Transform3D m_ControlBottomTfx;   // CP Tfx
    protected Transform3D m_ControlTopTfx;      // TCP Tfx
    protected static Vector2d m_BottomRefVec = new Vector2d();
    protected static Vector2d m_TopRefVec = new Vector2d();
    protected static Point2d m_BottomControlPoint = new Point2d();
    protected static Point2d m_TopControlPoint = new Point2d();
    protected Matrix4d m_ShapeInUCP;
    protected Matrix4d m_WorldInUCP;
    protected Matrix4d m_CCPinWorld;
    protected Matrix4d m_WorldInCCP;
    protected Matrix4d m_ShapeInCCP;
    protected Matrix4d m_UCPinWorld;
    protected Matrix4d m_CCPinCam;
    /** this is the transformation from the shape's matrix to the geometry matrix */
    protected Matrix4d m_GeometryInShape;
    protected Matrix4d m_GeometryInWorld;
    public final static double PIXEL_SCALE_FOR_ROTATION = 0.02; /** how much one pixel of mouse movement is translated into rotation */
    public enum PickedAxis {NONE, X_AXIS, Y_AXIS, Z_AXIS, }
    public enum PickedControl {NONE, BCP, TCP, BOUNDING_BOX };
    public enum AxisControlMode {WORLD, OBJECT, CAMERA }
    public enum SwingControlMode {BCP, CCP, TCP}; // bottom CP, center CP, top CP
    public enum ControlMode {SWING, AXIS}; 

    private static AxisControlMode m_AxisControlMode = AxisControlMode.OBJECT;
    private static SwingControlMode m_SwingControlMode = SwingControlMode.BCP;
    private static ControlMode m_ControlMode = ControlMode.SWING; //the choice between AXIS mode (3 arrows) or SWING mode

    protected static double m_PickBoxLength = 1.0; /** calculated in getAxisControlShapeGroup() */
    /** the current arc angles in radians */
    protected double m_ArcXAngle = 0.0;
    protected double m_ArcYAngle = 0.0;
    protected double m_ArcZAngle = 0.0;    
    protected Matrix4d m_ControlInWorld;
    protected Transform3D m_WorldInControlTfx; 
    protected Matrix4d m_GimbalMatrix; 
    protected Vector3d m_PointVec;
    protected Point3d m_HitPos;
    protected double[] m_T;
    protected Vector3d m_RotationStart;
    protected Vector3d m_RotationRef;
    protected Vector3d m_RotVector;
    protected Vector3d m_RotCrossProduct;
    protected Vector3d m_XVec;
    protected Vector3d m_YVec;
    protected Vector3d m_ZVec;
    protected double m_TotalLengthFromStart; /** accumulated translation since the last axis pick */
    protected double m_TotalAngleFromStart; /** as above, but for angle calcs */
    protected static Transform3D m_RotZ = new Transform3D();
    protected final static Transform3D ROT_Z90 = new Transform3D();
    protected final static Transform3D ROT_Y90 = new Transform3D();
    protected final static Transform3D ROT_Z_NEG_90 = new Transform3D();
    protected final static Transform3D ROT_X_NEG_90 = new Transform3D();
    protected LinkedList<CSSelectionListener> m_SelectionListeners = new LinkedList<CSSelectionListener>();
    protected LinkedList<CSVisibilityListener> m_VisibilityListeners = new LinkedList<CSVisibilityListener>();
    private static final Object LOCK1 = new Object();
    private Object m_AttachedObject; /** the object that has been attached to this shape */
    private String m_Comment = "";
            
    public ControllableShape3D(View view,
                               Canvas3D canvas,
			       TransformGroup cameraTfxGrp, //the camera
                               TransformGroup controlTfxGrp, //to align control-axes
			       Shape3D shape,
                               String name,
			       Color bbColor,
			       boolean isImportModel) {
	// Import models are recentred on their bounding box centre. For example, x bounds of -2..6
	// give a centre of 2 and a translation of -2. The rotations and control points then act around
	// the model centre.
	m_TfxGeometryOffset = new Transform3D();
	if (isImportModel) {
	    BoundingBox bb = new BoundingBox(shape.getBounds());
	    Point3d lower = new Point3d();
	    Point3d upper = new Point3d();
	    bb.getLower(lower);
	    bb.getUpper(upper);
	    
	    //offset the shape to it's own cuboid center to get it's center to the local origin
	    double dX = lower.x + (upper.x - lower.x) / 2.0;
	    double dY = lower.y + (upper.y - lower.y) / 2.0;
	    double dZ = lower.z + (upper.z - lower.z) / 2.0;
	    m_TfxGeometryOffset.setTranslation(new Vector3d(-dX, -dY, -dZ));
	}
	// Only this constructor sets m_TfxGeometryOffset. The other constructor leaves it null, and
	// getGeometryOffsetTfx() then returns null.
	init(view, canvas, cameraTfxGrp, controlTfxGrp, shape, m_TfxGeometryOffset, name, bbColor);
    }
    
    public ControllableShape3D(  View view,
                                    Canvas3D canvas,
                                    TransformGroup cameraTfxGrp,
                                    TransformGroup controlTfxGrp,
                                    Shape3D shape,
                                    Transform3D geometryTfx,
                                    String name,
                                    Color bbColor) {
        init(view, canvas, cameraTfxGrp, controlTfxGrp, shape, geometryTfx, name, bbColor);
    }
    
    protected void init(View view, Canvas3D canvas, TransformGroup cameraTfxGrp, TransformGroup controlTfxGrp, Shape3D shape, Transform3D geometryTfx, String name, Color bbColor) {
        //initialize
        m_Offset = new Transform3D();
        m_TfxMatrix = new Matrix4d();
        m_TransVector = new Vector3d();
        m_ShapeInWorldTfx = new Transform3D();

        m_ControlFrame = new Transform3D();
        m_ShapeInWorld = new Matrix4d();
        m_CustomInWorld = new Matrix4d();
        m_TmpMatrix = new Matrix4d();

        m_CamInWorld = new Matrix4d();
        m_CamCtrlInWorld = new Matrix4d();
        m_ShapeInCam = new Matrix4d();
        m_ShapeInCamControl = new Matrix4d();
        m_WorldInCam = new Matrix4d();
        m_ShapeInControl = new Matrix4d();
        m_ControlInEye = new Matrix4d();
        m_ShapeInParent = new Matrix4d();
        m_WorldInParent = new Matrix4d();
        m_WorldInShape = new Matrix4d();
        m_CamTfx = new Transform3D();
        m_WorldInCamTfx = new Transform3D();
        m_ShapeInCamTfx = new Transform3D();
        m_Origin = new Point3d(); // center point of node in world coordinates
        m_Xvec = new Point3d(0, 0, 0); // a second point in the direction of the x-axis of the node's local coordinate system
        m_Yvec = new Point3d(0, 0, 0); // a second point in the direction of the y-axis of the node's local coordinate system
        m_Zvec = new Point3d(0, 0, 0); // a second point in the direction of the z-axis of the node's local coordinate system
        m_OriginInEye = new Point3d();
        m_XvecInEye = new Point3d();
        m_YvecInEye = new Point3d();
        m_ZvecInEye = new Point3d();
        m_Orig2d = new Point2d();
        m_Px = new Point2d();
        m_Py = new Point2d();
        m_Pz = new Point2d();
        m_CornerPoints = new Point3d[8];
        m_TopPointVector = new Vector3d();
        m_BottomPoint = new Point3d();
        m_TopPoint = new Point3d();
        m_ControlBottomTfx = new Transform3D();   // CP Tfx
        m_ControlTopTfx = new Transform3D();      // TCP Tfx
        m_ShapeInUCP = new Matrix4d();
        m_WorldInUCP = new Matrix4d();
        m_CCPinWorld = new Matrix4d();
        m_WorldInCCP = new Matrix4d();
        m_ShapeInCCP = new Matrix4d();
        m_UCPinWorld = new Matrix4d();
        m_CCPinCam = new Matrix4d();
        m_GeometryInShape = new Matrix4d();
        m_GeometryInWorld = new Matrix4d();
        m_TmpTfx = new Transform3D();
        m_TmpPnt3d = new Point3d();
        m_PickRay = new PickRay();
        m_EyePos = new Point3d();
        m_Direction = new Vector3d();
        m_ControlInWorld = new Matrix4d();
        m_WorldInControlTfx = new Transform3D();
        m_GimbalMatrix = new Matrix4d();
        m_PointVec = new Vector3d();
        m_HitPos = new Point3d();
        m_T = new double[1];
        m_RotationStart = new Vector3d();
        m_RotationRef = new Vector3d();
        m_RotVector = new Vector3d();
        m_RotCrossProduct = new Vector3d();
        m_XVec = new Vector3d();
        m_YVec = new Vector3d();
        m_ZVec = new Vector3d();
        m_TotalLengthFromStart = 0.0;
        m_TotalAngleFromStart = 0.0;

        m_View = view;
        m_Canvas = canvas;
        m_Screen3D = m_Canvas.getScreen3D();
        m_CamTfxGrp = cameraTfxGrp;
        if (controlTfxGrp != null)  {
            m_TfxGroupControlFrame = controlTfxGrp;
        }
        m_ShapeInWorld.setIdentity();
        m_Name = name;
        m_BBColor = bbColor;
        // Before attachment there is no local-to-world transform, so the identity from the
        // constructor is used. ShapeInWorld is then just this group's own transform.
        if (isLive()) {
            getLocalToVworld(m_ShapeInWorldTfx);
        }
        getTransform(m_Offset);
        m_ShapeInWorldTfx.mul(m_Offset);
        m_ShapeInWorldTfx.get(m_ShapeInWorld);

        //set up content and offset it's geometry around it's local origin
        setCapability(ALLOW_CHILDREN_READ);
        setCapability(ALLOW_CHILDREN_WRITE);
        setCapability(ALLOW_CHILDREN_EXTEND);

        m_Switch = new Switch(Switch.CHILD_MASK);
        m_Switch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        //bounding box
        m_BBSwitch = new Switch(Switch.CHILD_MASK);
        //make the controllableshape pickable
        m_Shape = shape;
        m_Shape.setPickable(true);
        m_Shape.setCapability(5);
        m_Shape.setCapability(6);
        // Pick lookups go from the picked Shape3D back to this object through its user data.
        m_Shape.setUserData(this);// do not remove!
        //add the BBox
        m_BBShape = getBBShape(m_Shape, bbColor);
        m_BBShape.setPickable(false);

        //set and add childen to the switches
        m_BBSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE); //needed setWhichChild()
        m_BBSwitch.addChild(m_BBShape);
        //selection
        m_SelectionSwitch = new Switch(Switch.CHILD_MASK);
        m_SelectionSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE); //needed setWhichChild()
        m_SelectionBG = new BranchGroup(); //to accommodate more than one child
        m_SelectionBG.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        m_SelectionBG.setCapability(Group.ALLOW_CHILDREN_WRITE);
        m_SelectionBG.setCapability(Group.ALLOW_CHILDREN_READ);
        m_SelectionBG.setCapability(BranchGroup.ALLOW_DETACH);

        m_Switch.addChild(m_Shape);
        m_SelectionSwitch.addChild(m_SelectionBG);
        m_SelectionSwitch.setWhichChild(Switch.CHILD_ALL);
        m_Switch.addChild(m_SelectionSwitch);
        m_Switch.addChild(m_BBSwitch);

        // Children in order: shape, selection switch, bounding box switch. showSelection() and
        // setSelected() toggle the inner switches. setVisible() toggles this one as a whole.
        m_Switch.setWhichChild(Switch.CHILD_ALL);

        //offsetting with origin at shape center is done by a transform
        m_TfxOffset = new Transform3D(geometryTfx);
        m_TfxGroupOffset = new TransformGroup();
        m_TfxGroupOffset.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE); //needed setTransform()
        m_TfxGroupOffset.setTransform(m_TfxOffset);
        m_TfxGroupOffset.addChild(m_Switch);
        m_TfxOffset.get(m_GeometryInShape);
        m_ControlFrame.setIdentity();
        m_CustomInWorld.setIdentity();
        addChild(m_TfxGroupOffset);
        setCapability(ALLOW_TRANSFORM_WRITE);
        PickTool.setCapabilities(m_Shape, PickTool.INTERSECT_FULL);
        //for use with the box pick checks
        for (int i=0; i<m_CornerPoints.length; i++) m_CornerPoints[i] = new Point3d();
        //the child-pickdetection object look-up will not work if not set here - do not remove
        setUserObjects();
        // Uses the raw shape bounds, so the control line runs along local y from the origin up to
        // the upper y bound.
        initControlLineShape(m_Shape);
    }

    //get the geometry offset tfx
    public Transform3D getGeometryOffsetTfx()
    {
        if (m_TfxGeometryOffset != null) return m_TfxGeometryOffset;
        else return null;
    }
    
    /** gets the model name */
    @Override
    public String getName()
    {
        return m_Name;
    }

    /** returns a copy of the geometry offset tfx */
    public Transform3D getGeometryTfx()
    {
        return new Transform3D(m_TfxOffset);
    }

    public static void setAdjustmentDone(boolean value)
    {
        m_AdjustmentDone = value;
    }

    /** gets the current value of this param */
    public static boolean getAdjustmentDone()
    {
        return m_AdjustmentDone;
    }

    // link every child of the offset group back to this shape, used when looking up picked objects
    private void setUserObjects()
    {
        Enumeration e = m_TfxGroupOffset.getAllChildren();
        while (e.hasMoreElements()) {
            ((SceneGraphObject) e.nextElement()).setUserData(this);
        }
    }

    /** gets current controlmode used for this controlledShape3D */
    public static ControlMode getControlMode() 
    {
        return m_ControlMode;
    }
    
    /** set how to transform shape when using X,Y,Z hit */
    public static void setAxisControlMode(AxisControlMode mode) {
        // Choosing an axis mode also switches the control mode to AXIS. setSwingControlMode()
        // switches it back to SWING. Both are static and shared by all shapes.
        m_ControlMode = ControlMode.AXIS;
        m_AxisControlMode = mode;
    }
    /** set how to transform shape when using the swing control points */
    public static void setSwingControlMode(SwingControlMode mode) {
        m_ControlMode = ControlMode.SWING;
        m_SwingControlMode = mode;
    }

    /** set the volume the shape origins must stay inside when moved */
    public static void setControllableVolume(Point3d controlVolMinPoint, Point3d controlVolMaxPoint)
    {
        // The points are copied, so later changes to the caller's points do not move the volume.
        // It is shared by all shapes. Moves are checked on the shape origin only, not its extents.
        m_ControlVolMinPoint = new Point3d(controlVolMinPoint);
        m_ControlVolMaxPoint = new Point3d(controlVolMaxPoint);
    }
	
    /** returns the control matrix in world coordinates for the current axis control mode */
    public Matrix4d getControlMatrixInWorld(boolean updateToCurrentPos) 
    {
        if (updateToCurrentPos) {
            //maintain position of origin of custom world
            if (isLive()) {
                getLocalToVworld(m_ShapeInWorldTfx);
            }
            getTransform(m_Offset);
            m_ShapeInWorldTfx.mul(m_Offset);
            m_ShapeInWorldTfx.get(m_ShapeInWorld);

            // Only the translation is replaced. WORLD mode keeps the custom orientation, and
            // CAMERA mode takes the camera orientation placed at the shape.
            m_CustomInWorld.m03 = m_ShapeInWorld.m03;
            m_CustomInWorld.m13 = m_ShapeInWorld.m13;
            m_CustomInWorld.m23 = m_ShapeInWorld.m23;

            m_CamTfxGrp.getTransform(m_CamTfx);
            m_CamTfx.get(m_CamInWorld);
            m_CamCtrlInWorld.set(m_CamInWorld); //camera orientation at the shape position
            m_CamCtrlInWorld.m03 = m_ShapeInWorld.m03;
            m_CamCtrlInWorld.m13 = m_ShapeInWorld.m13;
            m_CamCtrlInWorld.m23 = m_ShapeInWorld.m23;
            
        }
         
        // The returned matrix is a shared field, not a copy. Callers that change it also change
        // the control frame state.
        if (m_AxisControlMode== AxisControlMode.WORLD) return m_CustomInWorld;
        else if (m_AxisControlMode == AxisControlMode.OBJECT) return m_ShapeInWorld;
        else if (m_AxisControlMode == AxisControlMode.CAMERA) return m_CamCtrlInWorld;
        else return m_CustomInWorld;
    }
   
    /** refreshes the control frame of the selected shape */
    public void refresh()
    {
        m_RefreshOn = true;
        if (m_Selected) {
            // A zero translation runs the whole moveInAxisMode() path without moving the shape.
            // This refreshes the widget scale, the axis draw order and the gimbal.
            translateInAxisMode(PickedAxis.X_AXIS, 0.0); //a zero move updates the control frame
        }
        m_RefreshOn = false;
    }

    /** translates the shape along the given axis of the current control frame */
    public void translateInAxisMode(PickedAxis dir, double amount)
    {
        // m_TfxMatrix is shared and reused, so it must be reset to identity before the new
        // translation is set.
        m_TfxMatrix.setIdentity(); //must be reset, else the movement accumulates
        if (dir==PickedAxis.X_AXIS) {
            m_TransVector.set(amount, 0.0, 0.0);
            m_TfxMatrix.setTranslation(m_TransVector);
        } else if (dir == PickedAxis.Y_AXIS) {
            m_TransVector.set(0.0, amount,0.0);
            m_TfxMatrix.setTranslation(m_TransVector);
        } else if (dir == PickedAxis.Z_AXIS) {
            m_TransVector.set(0.0, 0.0, amount);
            m_TfxMatrix.setTranslation(m_TransVector);
	}
        moveInAxisMode(m_TfxMatrix);
    }

    /** rotates the shape around the given axis of the current control frame
        return value: the rotated amount
    */
    public double rotateInAxisMode(PickedAxis dir, double amount)
    {
	// The identity matters: if dir is NONE, the identity move is passed on unchanged.
	m_TfxMatrix.setIdentity(); //must be reset, else the movement accumulates
	if (dir==PickedAxis.X_AXIS) {
            m_TfxMatrix.rotX(amount);
        }
	else if (dir == PickedAxis.Y_AXIS) {
            m_TfxMatrix.rotY(amount);
        }
	else if (dir== PickedAxis.Z_AXIS) {
            m_TfxMatrix.rotZ(amount);
        }
	moveInAxisMode(m_TfxMatrix);
        return amount;
    }

    /** applies the given move in the frame of the current axis control mode and updates the control frame */
    public void moveInAxisMode(Matrix4d tfxMatrix) //tfx matrix comes from either rotate or translate
    {
        // A singular matrix cannot be inverted or applied meaningfully, so it is ignored. The
        // matrix passed in is overwritten by the mul calls below.
        if (tfxMatrix == null || tfxMatrix.determinant() == 0) return;
        boolean isParallelProjection = (m_View.getProjectionPolicy()==View.PARALLEL_PROJECTION);
        double camTfxScale = 1.0d;
        m_CamTfxGrp.getTransform(m_CamTfx);
        camTfxScale = m_CamTfx.getScale();
        m_CamTfx.get(m_CamInWorld);
        m_WorldInCam.set(m_CamInWorld);
        m_WorldInCam.invert();
        //maintain position of origin of custom world
        if (isLive())  getLocalToVworld(m_ShapeInWorldTfx);
        getTransform(m_Offset);
        m_ShapeInWorldTfx.mul(m_Offset);
        m_ShapeInWorldTfx.get(m_ShapeInWorld);

        m_CustomInWorld.m03 = m_ShapeInWorld.m03;
        m_CustomInWorld.m13 = m_ShapeInWorld.m13;
        m_CustomInWorld.m23 = m_ShapeInWorld.m23;
        m_CamCtrlInWorld.set(m_CamInWorld); //camera orientation at the shape position
        m_CamCtrlInWorld.m03 = m_ShapeInWorld.m03;
        m_CamCtrlInWorld.m13 = m_ShapeInWorld.m13;
        m_CamCtrlInWorld.m23 = m_ShapeInWorld.m23;        
        // relative shape in shape space
        m_WorldInShape.set(m_ShapeInWorld);
        m_WorldInShape.invert();
        m_Offset.get(m_ShapeInParent);
        m_WorldInParent.mul(m_ShapeInParent, m_WorldInShape);
        // In WORLD and CAMERA modes the move is applied in a frame that has that orientation but
        // is centred at the shape: shape = frame * move * (frame^-1 * shape). This rotates about
        // the shape origin instead of the world origin.
        if (m_AxisControlMode == AxisControlMode.WORLD) {
            m_ShapeInControl.set(m_CustomInWorld);
            m_ShapeInControl.invert();
            m_ShapeInControl.mul(m_ShapeInWorld);
            tfxMatrix.mul(m_ShapeInControl);
            m_ShapeInWorld.mul(m_CustomInWorld, tfxMatrix);
        }
        else if (m_AxisControlMode == AxisControlMode.OBJECT) {
            //moving within the object coordinate system
            m_ShapeInWorld.mul(tfxMatrix);
        }
        else if (m_AxisControlMode == AxisControlMode.CAMERA) {
            //the model is moved in the camera orientation
            m_ShapeInCamControl.set(m_CamCtrlInWorld);
            m_ShapeInCamControl.invert();
            m_ShapeInCamControl.mul(m_ShapeInWorld);
            tfxMatrix.mul(m_ShapeInCamControl);
            m_ShapeInWorld.mul(m_CamCtrlInWorld, tfxMatrix);
        }
        // move the control frame origins to the new shape position
        m_CustomInWorld.m03 = m_ShapeInWorld.m03;
        m_CustomInWorld.m13 = m_ShapeInWorld.m13;
        m_CustomInWorld.m23 = m_ShapeInWorld.m23;
        m_CamCtrlInWorld.m03 = m_ShapeInWorld.m03;
        m_CamCtrlInWorld.m13 = m_ShapeInWorld.m13;
        m_CamCtrlInWorld.m23 = m_ShapeInWorld.m23;

        //scale of the control frame, so it keeps its size on screen
        double scale = 1.0;
        if (!isParallelProjection) {
            m_ShapeInCam.mul(m_WorldInCam, m_ShapeInWorld);
            double distFromEye = Math.abs(m_ShapeInCam.m23);
            scale = distFromEye * Math.tan(m_View.getFieldOfView() / 2.0);
            scale *= camTfxScale;
            double canvasLength = 2.0;
            double percentage = CONTROL_LINE_LENGTH / canvasLength;
            double x = RELATIVE_SIZE_FOR_CONTROL / percentage;
            scale *= x;
        } else {
            // In parallel projection the depth does not matter. The scale comes from meters per
            // pixel and the screen pixel width, converted to view platform units for on-screen
            // canvases.
            double width = m_Screen3D.getPhysicalScreenWidth();
	    Dimension dc = m_Canvas.getSize();
            scale = width / dc.getWidth();
            scale *= RELATIVE_SIZE_FOR_CONTROL * (m_Screen3D.getSize().width / CONTROL_LINE_LENGTH);
            scale *= camTfxScale;

            if (!m_Canvas.isOffScreen()) {
                ViewInfo viewInfo = new ViewInfo(m_View);
                double p2vpScale = viewInfo.getPhysicalToViewPlatformScale(m_Canvas);
                scale /= p2vpScale;
            }
        }
        // set the render order of the control axes depending on their depth in eye coordinates
        m_ControlInEye.mul(m_WorldInCam,getControlMatrixInWorld(false));
        // The axes are drawn without depth testing, so the draw order alone decides which one
        // appears in front. Rows m20, m21 and m22 hold the eye-space z of the X, Y and Z axis
        // directions. A smaller z lies farther from the viewer along the view direction, so that
        // axis is drawn first. Children 6, 7 and 8 are the rotation circle groups and always come
        // first. Pairs 0-1, 2-3 and 4-5 are the line and cone of X, Y and Z, as added in
        // getAxisControlShapeGroup().
        if (m_ControlInEye.m20 <= m_ControlInEye.m21
		&& m_ControlInEye.m20 <= m_ControlInEye.m22) {
            // x smallest
            if (m_ControlInEye.m21 <= m_ControlInEye.m22) {
                // yz
                m_ControlOG.setChildIndexOrder(ORDER_678012345);
            } else {
                // zy
                m_ControlOG.setChildIndexOrder(ORDER_678014523);
            }
        } else if (m_ControlInEye.m21 <= m_ControlInEye.m20
		&& m_ControlInEye.m21 <= m_ControlInEye.m22) {
            // y smallest
            if (m_ControlInEye.m20 <= m_ControlInEye.m22) {
                // xz
                m_ControlOG.setChildIndexOrder(ORDER_678230145);
            } else {
                // zx
                m_ControlOG.setChildIndexOrder(ORDER_678234501);
            }
        } else if (m_ControlInEye.m22 <= m_ControlInEye.m20
		&& m_ControlInEye.m22 <= m_ControlInEye.m21) {
            // z smallest
            if (m_ControlInEye.m20 <= m_ControlInEye.m21) {
                // xy
                m_ControlOG.setChildIndexOrder(ORDER_678450123);
            } else {
                // yx
                m_ControlOG.setChildIndexOrder(ORDER_678452301);
            }
        }
        m_ShapeInParent.mul(m_WorldInParent, m_ShapeInWorld);

        boolean okToTransform = isShapeInsideControllableVolume(m_ShapeInWorld);
        // The renderer is paused so the shape transform, the control frame, the control points and
        // the gimbal all change in the same frame. Every path down to startRenderer() must be
        // reached, or rendering stays stopped.
        m_Canvas.stopRenderer();
        // The move is only committed if the shape origin stays inside the controllable volume,
        // unless m_SkipControlVolume is set. The control widget is only repositioned for the
        // selected shape.
        if (m_SkipControlVolume || okToTransform) {
            m_Offset.set(m_ShapeInParent);
            setTransform(m_Offset);
	    if (m_Selected) {
                    m_ControlFrame.set(getControlMatrixInWorld(false));
                    m_ControlFrame.setScale(scale);
                    if (m_TfxGroupControlFrame != null) m_TfxGroupControlFrame.setTransform(m_ControlFrame);
            }
        }
        updateControlLineShape();
        //then rotate the visible gimbal
        rotateGimbal();
        m_Canvas.startRenderer();
    }
    
    /** applies the last calculated shape transform and updates the controls */
    public void updateGeometry() {
        try
        {
            m_Offset.set(m_ShapeInParent);
            setTransform(m_Offset);
            m_ControlFrame.set(getControlMatrixInWorld(false));
            m_TfxGroupControlFrame.setTransform(m_ControlFrame);
            updateControlLineShape();
            rotateGimbal();
        }
        catch (Exception ex)
        {
        }
    }

    /** Translates the shape along the given axis by a mouse movement
     * @param dx, dy - deltas of mouse movement
     * @param dragDirection - given axis to move in
     * @return total translation since the last axis pick
     */
    public double translatePixels(int dx, int dy, PickedAxis dragDirection)
    {
      boolean isTranslation = true;
        return movePixels(dx, dy, dragDirection, isTranslation);
    }
    
    public double rotatePixels(int dx, int dy, PickedAxis dragDirection) 
    {
      boolean isTranslation = false;
        return movePixels(dx, dy, dragDirection, isTranslation);
    }
    
    
    /** Translates or rotates the shape along/around the given axis by a mouse movement
 * @param dx, dy - deltas of mouse movement
 * @param dragDirection - given axis to move in
     * @param isTranslation, true for translation, false for rotation
 * @return total translation or total angle since the last pick
 */
    public double movePixels(int dx, int dy, PickedAxis dragDirection, boolean isTranslation)
    {
        // Mouse pixel deltas are turned into a move along one control axis. The axis is projected
        // to the screen, and the mouse motion is weighted by how the axis runs on screen.
        // pixResInv is pixels per physical screen meter.
        boolean isParallelProjection = (m_View.getProjectionPolicy()==View.PARALLEL_PROJECTION);
        double pixResInv=0.0;
        double distance=0.0;
        double width;
        Dimension dc;

        //pixels per physical screen meter
        width = m_Screen3D.getPhysicalScreenWidth();
        dc= m_Canvas.getSize();
        pixResInv = dc.getWidth()/width;
        Matrix4d controlInWorldMatrix = getControlMatrixInWorld(true);
        m_CamTfxGrp.getTransform(m_CamTfx);
        m_CamTfx.get(m_CamInWorld);
        m_WorldInCam.set(m_CamInWorld);
        m_WorldInCam.invert();
        m_WorldInCamTfx.set(m_WorldInCam);
        m_ShapeInCam.mul(m_WorldInCam, controlInWorldMatrix); //the position of the node in view coordinates
        m_Origin.x = controlInWorldMatrix.m03;
        m_Origin.y = controlInWorldMatrix.m13;
        m_Origin.z = controlInWorldMatrix.m23;
        m_OriginInEye.set(m_Origin);
        get3DTo2DPoint(m_Origin, m_Orig2d);
        double transX = 0.0, transY = 0.0;
        double perspectiveScale = 1.0;
        if (isTranslation) {
          // In parallel projection, the eye-space length of one axis unit, times pixels per meter,
          // gives pixels per axis unit. Its inverse turns pixels into axis units. A zero component
          // stays 0 to avoid dividing by zero.
          if (isParallelProjection) {
              m_WorldInCamTfx.transform(m_OriginInEye); //the node in the eye-coordinate system
          }
           else {
              // In perspective, one pixel spans 2*dist*tan(fov/2)/canvasWidth world units at the
              // shape depth. For example, dist 100, fov 90 degrees and 800 pixels give 0.25 units
              // per pixel.
              perspectiveScale = 2.0d * Math.abs(m_ShapeInCam.m23) * Math.tan(m_View.getFieldOfView() / 2.0d) / m_Canvas.getSize().getWidth();
              transX = -dx;
              transY = dy;
          }
        } else { //rotation
          transX = dx * PIXEL_SCALE_FOR_ROTATION;
          transY = dy * PIXEL_SCALE_FOR_ROTATION;
        }

        double x=0.0, y=0.0;
        if (dragDirection == PickedAxis.X_AXIS) {
          m_Xvec.x = controlInWorldMatrix.m00 + controlInWorldMatrix.m03;
          m_Xvec.y = controlInWorldMatrix.m10 + controlInWorldMatrix.m13;
          m_Xvec.z = controlInWorldMatrix.m20 + controlInWorldMatrix.m23;
          m_XvecInEye.set(m_Xvec);
          get3DTo2DPoint(m_Xvec, m_Px);
          //the axis direction on screen in pixels
          x = m_Px.x - m_Orig2d.x;
          y = m_Px.y - m_Orig2d.y;
          if (isTranslation) {
            if (isParallelProjection) {
                m_WorldInCamTfx.transform(m_XvecInEye);
                double txx = (m_XvecInEye.x - m_OriginInEye.x) * pixResInv;
                double txy = (m_XvecInEye.y - m_OriginInEye.y) * pixResInv;
                txx = (txx==0.0) ? 0 : 1.0/txx;
                txy = (txy==0.0) ? 0 : 1.0/txy;
                transX = txx*(-dx);
                transY = -txy*dy;
            } else {
                transX *= Math.signum(x) * perspectiveScale;
                transY *= Math.signum(y) * perspectiveScale;
            }
          }
          else {
            // For rotation the components are crossed. Horizontal drag is signed by the axis'
            // vertical direction on screen, and vertical drag by its horizontal direction, so
            // dragging across the axis turns it.
            transX *= Math.signum(y); 
            transY *= Math.signum(x); 
          }
        } else if (dragDirection== PickedAxis.Y_AXIS) {
          m_Yvec.x = controlInWorldMatrix.m01 + controlInWorldMatrix.m03;
          m_Yvec.y = controlInWorldMatrix.m11 + controlInWorldMatrix.m13;
          m_Yvec.z = controlInWorldMatrix.m21 + controlInWorldMatrix.m23;
          m_YvecInEye.set(m_Yvec);
          get3DTo2DPoint(m_Yvec, m_Py);
          x = m_Py.x - m_Orig2d.x;
          y = m_Py.y - m_Orig2d.y;
          if (isTranslation) {
            if (isParallelProjection) {
                m_WorldInCamTfx.transform(m_YvecInEye);
                double tyx = (m_YvecInEye.x - m_OriginInEye.x) * pixResInv;
                double tyy = (m_YvecInEye.y - m_OriginInEye.y) * pixResInv;
                tyx = (tyx==0.0) ? 0 : 1.0/tyx;
                tyy = (tyy==0.0) ? 0 : 1.0/tyy;
                transX = tyx*(-dx);
                transY = -tyy*dy;
            } else {
                transX *= Math.signum(x) * perspectiveScale;
                transY *= Math.signum(y) * perspectiveScale;
            }
          }
          else  {
            transX *= Math.signum(y); 
            transY *= Math.signum(x); 
          }
        } else if (dragDirection== PickedAxis.Z_AXIS) {
          m_Zvec.x = controlInWorldMatrix.m02 + controlInWorldMatrix.m03;
          m_Zvec.y = controlInWorldMatrix.m12 + controlInWorldMatrix.m13;
          m_Zvec.z = controlInWorldMatrix.m22 + controlInWorldMatrix.m23;
          m_ZvecInEye.set(m_Zvec);
          get3DTo2DPoint(m_Zvec, m_Pz);
          x = m_Pz.x - m_Orig2d.x;
          y = m_Pz.y - m_Orig2d.y;
          if (isTranslation) {
            if (isParallelProjection) {
                m_WorldInCamTfx.transform(m_ZvecInEye);
                double tzx = (m_ZvecInEye.x - m_OriginInEye.x) * pixResInv;
                double tzy = (m_ZvecInEye.y - m_OriginInEye.y) * pixResInv;
                tzx = (tzx==0.0) ? 0 : 1.0/tzx;
                tzy = (tzy==0.0) ? 0 : 1.0/tzy;
                transX = tzx*(-dx);
                transY = -tzy*dy;
            } else {
                transX *= Math.signum(x) * perspectiveScale;
                transY *= Math.signum(y) * perspectiveScale;
            }
          }
          else  {
            transX *= Math.signum(y); 
            transY *= Math.signum(x); 
          }
        }
        if (dragDirection != PickedAxis.NONE) {
          if (isTranslation) {
            // If both components came out 0, the raw pixel deltas are used so the drag still has
            // an effect.
            if (transX == 0 && transY == 0) {
                transX = dx;
                transY = dy;
            }
	    // x and y are both 0 when the axis points straight at the viewer. The screen direction is
	    // then undefined, so both mouse components are added and converted with meters per pixel.
	    if (x == 0 && y == 0) {
                //the axis points at the viewer, use both mouse components
                double pixRes = 1.0/pixResInv;
                translateInAxisMode(dragDirection, (transX*pixRes + transY*pixRes));
            } else {
                //weight the mouse components by the axis direction on screen
                double scaleX = x*x/(x*x + y*y);
                double scaleY = y*y/(x*x + y*y);
                if (scaleX < 0.000001d) scaleX = 0;
                if (scaleY < 0.000001d) scaleY = 0;
                distance = transX*scaleX + transY*scaleY;
                translateInAxisMode(dragDirection, distance);
            }
          }
          else {
            // If both rotation components are 0, a plain pixel-scaled angle is used. At 0.02 rad
            // per pixel, 10 pixels give 0.2 rad.
            if (transX == 0 && transY == 0) {
                transX = dx * PIXEL_SCALE_FOR_ROTATION;
                transY = dy * PIXEL_SCALE_FOR_ROTATION;
               distance = transX + transY;
            }
            m_TotalAngleFromStart += rotateInAxisMode(dragDirection, transX + transY);
          }
        }
        // The return value is the total since the last pick. Translation totals reset in
        // isAxisPicked(), angle totals in lockRotationStart().
        if (isTranslation)  {
          m_TotalLengthFromStart += distance;
          return m_TotalLengthFromStart;
        } else {
          return m_TotalAngleFromStart;
        }
    }

    /** applies the given move around the control point of the current swing control mode */
    public void moveInSwingMode(Matrix4d tfxMatrix) //tfx matrix comes from either rotate or translate
    {
        m_CamTfxGrp.getTransform(m_CamTfx);
        m_CamTfx.get(m_CamInWorld);
        m_WorldInCam.set(m_CamInWorld);
        m_WorldInCam.invert();
        
        //maintain position of origin of custom world
        if (isLive()) {
          getLocalToVworld(m_ShapeInWorldTfx);
        }
        getTransform(m_Offset);
        m_ShapeInWorldTfx.mul(m_Offset);
        m_ShapeInWorldTfx.get(m_ShapeInWorld);

        m_CustomInWorld.m03 = m_ShapeInWorld.m03;
        m_CustomInWorld.m13 = m_ShapeInWorld.m13;
        m_CustomInWorld.m23 = m_ShapeInWorld.m23;

        m_CamCtrlInWorld.set(m_CamInWorld); //camera orientation at the shape position
        m_CamCtrlInWorld.m03 = m_ShapeInWorld.m03;
        m_CamCtrlInWorld.m13 = m_ShapeInWorld.m13;
        m_CamCtrlInWorld.m23 = m_ShapeInWorld.m23;

        // relative shape in shape space
        m_WorldInShape.set(m_ShapeInWorld);
        m_WorldInShape.invert();
        m_Offset.get(m_ShapeInParent);
        m_WorldInParent.mul(m_ShapeInParent, m_WorldInShape);

        // In BCP mode the pivot is the top control point, so dragging the bottom point swings the
        // model around the top. The pivot lies m_TopPointVectorLength along the geometry y axis
        // from the geometry origin. It uses the camera orientation, so the screen-space rotZ turns
        // in the view plane.
        if (m_SwingControlMode == SwingControlMode.BCP) {
            double length = m_TopPointVectorLength; // rotate around the top point
            m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);
            m_UCPinWorld.set(m_CamCtrlInWorld);
            m_UCPinWorld.m03 = m_GeometryInWorld.m01*length+m_GeometryInWorld.m03;
            m_UCPinWorld.m13 = m_GeometryInWorld.m11*length+m_GeometryInWorld.m13;
            m_UCPinWorld.m23 = m_GeometryInWorld.m21*length+m_GeometryInWorld.m23;

            m_WorldInUCP.set(m_UCPinWorld);
            m_WorldInUCP.invert();
            m_ShapeInUCP.mul(m_WorldInUCP, m_ShapeInWorld);

            tfxMatrix.mul(m_ShapeInUCP);
            m_ShapeInWorld.mul(m_UCPinWorld,tfxMatrix);

        } else if (m_SwingControlMode == SwingControlMode.CCP) {
            // In CCP mode the pivot is halfway along the control line, which is the point used
            // when the bounding box is dragged.
            double length = m_TopPointVectorLength*0.5; // center point
            m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);
            m_CCPinWorld.set(m_CamCtrlInWorld);
            m_CCPinWorld.m03 = m_GeometryInWorld.m01*length+m_GeometryInWorld.m03; // traversal in the geometrical direction of the axis
            m_CCPinWorld.m13 = m_GeometryInWorld.m11*length+m_GeometryInWorld.m13;
            m_CCPinWorld.m23 = m_GeometryInWorld.m21*length+m_GeometryInWorld.m23;

            m_WorldInCCP.set(m_CCPinWorld);
            m_WorldInCCP.invert();
            m_ShapeInCCP.mul(m_WorldInCCP, m_ShapeInWorld);

            tfxMatrix.mul(m_ShapeInCCP);
            m_ShapeInWorld.mul(m_CCPinWorld,tfxMatrix);

        } else if (m_SwingControlMode == SwingControlMode.TCP) {
            m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);
            m_ShapeInCamControl.set(m_CamCtrlInWorld);
            m_ShapeInCamControl.invert();
            m_ShapeInCamControl.mul(m_ShapeInWorld);
            tfxMatrix.mul(m_ShapeInCamControl);
            m_ShapeInWorld.mul(m_CamCtrlInWorld, tfxMatrix);
        }

        //move the control frame origins to the new shape position
        m_CustomInWorld.m03 = m_ShapeInWorld.m03;
        m_CustomInWorld.m13 = m_ShapeInWorld.m13;
        m_CustomInWorld.m23 = m_ShapeInWorld.m23;
        m_CamCtrlInWorld.m03 = m_ShapeInWorld.m03;
        m_CamCtrlInWorld.m13 = m_ShapeInWorld.m13;
        m_CamCtrlInWorld.m23 = m_ShapeInWorld.m23;
        m_ShapeInParent.mul(m_WorldInParent, m_ShapeInWorld);

        boolean okToTransform = isShapeInsideControllableVolume(m_ShapeInWorld);

        // Unlike axis mode, swing moves never skip the controllable volume check.
        if (okToTransform) {
            m_Offset.set(m_ShapeInParent);
            setTransform(m_Offset);
        }

        updateControlLineShape();
        rotateGimbal();
    }
    
    /** Sets if this shape may be moved in axis mode outside the control volume */
    public void setSkipControlVolume(boolean skip) {
        m_SkipControlVolume = skip;
    }
    
    /** gets the current setting of this flag */
    public boolean getSkipControlVolume()
    {
        return m_SkipControlVolume;
    }
    
    /** Set or reset the comment text of this one - set to "" if null argument */
    public void setComment(String comment) {
        if (comment != null) m_Comment = comment;
        else m_Comment = "";
    }

    /** get the current m_Comment content */
    public String getComment() {
        return m_Comment;
    }
    
    protected boolean isShapeInsideControllableVolume(Matrix4d tfx) {
        boolean okToTransform = true;
        if( m_ControlVolMinPoint != null && m_ControlVolMaxPoint != null ) {
            // Limits are inclusive. With no volume set, every position is allowed.
            if(tfx.m03 < m_ControlVolMinPoint.x || tfx.m13 < m_ControlVolMinPoint.y || tfx.m23 < m_ControlVolMinPoint.z 
            || tfx.m03 > m_ControlVolMaxPoint.x || tfx.m13 > m_ControlVolMaxPoint.y || tfx.m23 > m_ControlVolMaxPoint.z) {
                okToTransform = false;
            }
        }
        return okToTransform;
    }
    
    /** returns the transform of this group combined with the geometry offset */
    public Matrix4d getMatrix()
    {
        Transform3D tfx = new Transform3D();
        Matrix4d matrix = new Matrix4d();
        this.getTransform(tfx);
        tfx.mul(m_TfxOffset);
        tfx.get(matrix);
        return matrix;
    }
   
    /** set the transform of this group; null is ignored */
    public void setMatrix(Matrix4d matrix)
    {
        if (matrix != null) {
            Transform3D tfx = new Transform3D(matrix);
            setTransform(tfx);
        }
    }

    /**
     * Project a 3D point to the 2D coordinates at which it would appear on
     * this canvas.
     *
     * @param point3d the 3-D point to be projected
     * @param point2d a Point2d that contains the projection upon return
     */
    public Point2d get3DTo2DPoint(Point3d point3d, Point2d point2d) {
        m_TmpPnt3d.set(point3d);

        m_Canvas.getVworldToImagePlate(m_TmpTfx);

        m_TmpTfx.transform(m_TmpPnt3d);
        m_Canvas.getPixelLocationFromImagePlate(m_TmpPnt3d, point2d);
        return point2d;
    }

    /** returns which swing control is picked: bottom point, top point, bounding box or none */
    public PickedControl isSwingControlPicked(Point3d eyepos, Vector3d direction)
    {
        PickedControl picked = PickedControl.NONE;
        // Priority order: bottom point, then top point, then bounding box. Only the first hit is
        // reported, even if a later one is nearer.
        if (isBottomControlPointPicked(eyepos, direction)) picked = PickedControl.BCP;
        else if (isTopControlPointPicked(eyepos, direction)) picked = PickedControl.TCP;
        else if (isBoundingBoxPicked(eyepos, direction) >= 0.0) picked = PickedControl.BOUNDING_BOX;
        return picked;
    }

    // -------------------------------------------------------------
    /**
     * Return true if the ray intersects the bottom control point
     */
    public boolean isBottomControlPointPicked(Point3d eyepos, Vector3d direction) {
        m_EyePos.set(eyepos);
        m_Direction.set(direction);

        if (isLive()) {
            getLocalToVworld(m_TmpTfx);
        }
        getTransform(m_Offset);
        m_TmpTfx.mul(m_Offset);
        m_TmpTfx.mul(m_TfxOffset);
        m_TmpTfx.invert();
        //transform ray to local
        m_TmpTfx.transform(m_EyePos);
        m_TmpTfx.transform(m_Direction);
        // The ray is taken to geometry space, including m_TfxOffset. The bottom point is then at
        // the local origin. The hit sphere is 1.5 times the drawn sphere size and is not scaled
        // with the widget.
        BoundingSphere bs = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), CONTROL_POINT_SIZE * 1.5);
        return bs.intersect(m_EyePos, m_Direction);
    }

    // -------------------------------------------------------------
    /**
     * Return true if the ray intersects the top control point
     */
    public boolean isTopControlPointPicked(Point3d eyepos, Vector3d direction) {
        m_EyePos.set(eyepos);
        m_Direction.set(direction);

        if (isLive()) {
            getLocalToVworld(m_TmpTfx);
        }
        getTransform(m_Offset);
        m_TmpTfx.mul(m_Offset);
        m_TmpTfx.mul(m_TfxOffset);
        m_TmpTfx.invert();

        // transform ray to local coordinate system of topPoint
        m_TmpTfx.transform(m_EyePos);
        m_TmpTfx.transform(m_Direction);

        // The top point is at (0, length, 0) in geometry space, matching updateControlLineShape().
        BoundingSphere bs = new BoundingSphere(new Point3d(0.0, m_TopPointVectorLength, 0.0), CONTROL_POINT_SIZE * 1.5);
        return bs.intersect(m_EyePos, m_Direction);
    }

    // -------------------------------------------------------------
    /**
     * Set the right references
     */
    public void setControlPointReference(

            PickedControl pickedControl, int x, int y) {                    

        if (pickedControl == PickedControl.BCP ) {
            setBottomControlPointReference(x, y);
            setSwingControlMode(SwingControlMode.BCP);
        } else if (pickedControl == PickedControl.TCP) {
            setTopControlPointReference(x, y);
            setSwingControlMode(SwingControlMode.TCP);
        } else if( pickedControl == PickedControl.BOUNDING_BOX ) {
            setSwingControlMode(SwingControlMode.CCP); //rotates around center of BB
        }
    }

    // -------------------------------------------------------------
    /**
     * Set a reference for bottom point rotation
     */
    public void setBottomControlPointReference(int x, int y) {
        // The screen position of the top point is cached in m_TopControlPoint.
        // rotateBottomControlPoint() measures against it, so this must be called on pick, before
        // the drag.
        Point3d topCtrlPoint3d = getTopControlPoint();
        get3DTo2DPoint(topCtrlPoint3d, m_TopControlPoint);
        m_BottomRefVec.set(x - m_TopControlPoint.x, y - m_TopControlPoint.y); //vector from the top point on screen to the mouse
    }

    // -------------------------------------------------------------
    /**
     * Set a reference for top point rotation
     */
    public void setTopControlPointReference(int x, int y) {
        // The screen position of the bottom point is cached in m_BottomControlPoint for
        // rotateTopControlPoint(). This must be called before the drag.
        Point3d bottomCtrlPoint3d = getBottomControlPoint();
        get3DTo2DPoint(bottomCtrlPoint3d, m_BottomControlPoint);

        m_TopRefVec.set(x - m_BottomControlPoint.x, y - m_BottomControlPoint.y); //vector from the bottom point on screen to the mouse
    }

    // -------------------------------------------------------------
    /**
     * Rotate picked bottom point control
     */
    public void rotateBottomControlPoint(int x, int y) {

        // The angle is measured on screen around the top point, the pivot for bottom point drags.
        // Vector2d.angle is unsigned (0..pi), so the sign comes from the z of the cross product.
        Vector2d curVec = new Vector2d(x - m_TopControlPoint.x, y - m_TopControlPoint.y); // vector to the
                                                                // movement

        double angle = curVec.angle(m_BottomRefVec); //the angle between the reference vector and the current vector
        Vector3d v1 = new Vector3d(m_BottomRefVec.x, m_BottomRefVec.y, 0.0);
        Vector3d v2 = new Vector3d(curVec.x, curVec.y, 0.0);
        Vector3d cr = new Vector3d();
        cr.cross(v2, v1); // cross product to get sign of rotation angle
        double sign = Math.signum(cr.z);
        m_TfxMatrix.rotZ(sign * angle);
        moveInSwingMode(m_TfxMatrix);
        // calculate next reference vector to enable rotation with possibility
        // for turning to opposite direction
        m_BottomRefVec.set(curVec);
    }

    // -------------------------------------------------------------
    /**
     * Rotate picked top point control
     */
    public void rotateTopControlPoint(int x, int y) {
        // This mirrors rotateBottomControlPoint(), but measured around the bottom point on screen.
        Vector2d curVec = new Vector2d(x - m_BottomControlPoint.x, y - m_BottomControlPoint.y); // vector to the
                                                                  // movement

        double angle = curVec.angle(m_TopRefVec); //the angle between the reference vector and the current vector
        Vector3d v1 = new Vector3d(m_TopRefVec.x, m_TopRefVec.y, 0.0);
        Vector3d v2 = new Vector3d(curVec.x, curVec.y, 0.0);
        Vector3d cr = new Vector3d();
        cr.cross(v2, v1); // cross product to get sign of rotation angle
        double sign = Math.signum(cr.z);

        m_TfxMatrix.rotZ(sign * angle);
        moveInSwingMode(m_TfxMatrix);
        // calculate next reference vector to enable rotation with possibility
        // for turning to opposite direction
        m_TopRefVec.set(curVec);
    }

    /**
     * Translates the model in the view plane by mouse pixels, through moveInSwingMode(). The
     * current swing mode decides the pivot frame. For a pure translation only the frame
     * orientation matters.
     */
    public void translateCP( int dx, int dy ) {
        boolean isParallelProjection = (m_View.getProjectionPolicy()==View.PARALLEL_PROJECTION);
        double horizontalPixelScale = 1.0;
        if (isParallelProjection) { 
            double width = m_Screen3D.getPhysicalScreenWidth();
            Dimension dc = m_Canvas.getSize();
            horizontalPixelScale = width / dc.getWidth(); //meters per pixel
        } else {
            //maintain position of origin of custom world
            if (isLive()) {
                getLocalToVworld(m_ShapeInWorldTfx);
            }
            getTransform(m_Offset);
            m_ShapeInWorldTfx.mul(m_Offset);
            m_ShapeInWorldTfx.get(m_ShapeInWorld);
            m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);

            m_CCPinWorld.set(m_GeometryInWorld);
            m_CCPinWorld.m03 = m_GeometryInWorld.m01*m_TopPointVectorLength*0.5+m_GeometryInWorld.m03; // traversal in the geometrical direction of the axis
            m_CCPinWorld.m13 = m_GeometryInWorld.m11*m_TopPointVectorLength*0.5+m_GeometryInWorld.m13;
            m_CCPinWorld.m23 = m_GeometryInWorld.m21*m_TopPointVectorLength*0.5+m_GeometryInWorld.m23;

            m_CamTfxGrp.getTransform(m_CamTfx);
            m_CamTfx.get(m_CamInWorld);
            m_WorldInCam.set(m_CamInWorld);
            m_WorldInCam.invert();
            m_CCPinCam.mul(m_WorldInCam, m_CCPinWorld); //the position of the center point in view coordinates
            double distFromEye = Math.abs(m_CCPinCam.m23);
            //width of the view at the depth of the center point
            double canvasLength = 2 * distFromEye * Math.tan(m_View.getFieldOfView() / 2.0);
            horizontalPixelScale = canvasLength / m_Canvas.getSize().getWidth();
        }
	m_TfxMatrix.setIdentity();
        // The signs are inverted to match the mouse axes against the camera frame.
        m_TransVector.set(-horizontalPixelScale*dx, -horizontalPixelScale*dy, 0.0); // translate with pixels and with inverted signs
        m_TfxMatrix.setTranslation(m_TransVector);
        moveInSwingMode(m_TfxMatrix);
    }
    
    // -------------------------------------------------------------
    /**
     * Return the bottom point control point in world coordinates
     */
    public Point3d getBottomControlPoint() {
        if (isLive()) {
            getLocalToVworld(m_ShapeInWorldTfx);
        }
        getTransform(m_Offset);
        m_ShapeInWorldTfx.mul(m_Offset);
        m_ShapeInWorldTfx.get(m_ShapeInWorld);
        m_GeometryInWorld.mul(m_ShapeInWorld, m_GeometryInShape);
        // CP = Control Point at bottom point
        m_BottomPoint.set(m_GeometryInWorld.m03, m_GeometryInWorld.m13, m_GeometryInWorld.m23);
        return m_BottomPoint;
    }

    // -------------------------------------------------------------
    /**
     * Return the top point in world coordinates
     */
    public Point3d getTopControlPoint() {
        if (isLive()) {
            getLocalToVworld(m_ShapeInWorldTfx);
        }
        getTransform(m_Offset);
        m_ShapeInWorldTfx.mul(m_Offset);
        m_ShapeInWorldTfx.get(m_ShapeInWorld);
        m_GeometryInWorld.mul(m_ShapeInWorld, m_GeometryInShape);
        // traverse along the geometry's y-axis by the top point vector length
        m_TopPoint.set(m_GeometryInWorld.m01*m_TopPointVectorLength+m_GeometryInWorld.m03, m_GeometryInWorld.m11*m_TopPointVectorLength+m_GeometryInWorld.m13, m_GeometryInWorld.m21*m_TopPointVectorLength+m_GeometryInWorld.m23);
        return m_TopPoint;
    }
 
    //--------------------------------------------------------------
    //sets up the bottom and top control points from the bounds of the shape
    private void initControlLineShape(Shape3D shape) {
      BoundingBox bb = new BoundingBox(shape.getBounds());
      Point3d lower = new Point3d();
      Point3d upper = new Point3d();
      bb.getLower(lower);
      bb.getUpper(upper);
      // the control line points in the direction of the positive y-axis
      m_BottomPoint.set(0.0, lower.y, 0.0);
      m_TopPoint.set(0.0, upper.y, 0.0);
      // The top point vector starts at the geometry origin, not at lower.y. For example, bounds y
      // -5..20 give a length of 20.
      m_TopPointVector.set(0.0, upper.y, 0.0); //just the vector from origin to point
      m_TopPointVectorLength = m_TopPointVector.length();
    }

    //------------------------------------------------------------------
    // moves the bottom and top control point spheres to the current position of the model
    protected void updateControlLineShape() {
        // Uses m_ShapeInWorld as last computed by a move method, so it must be called after that
        // update.
        m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape); //in the world coordinate system
        m_ControlBottomTfx.set(m_GeometryInWorld);
        m_ControlInWorldTfxGrpBottom.setTransform( m_ControlBottomTfx );
        
        m_TmpTfx.setIdentity();
        // The top sphere is the bottom transform followed by a translation along the top point
        // vector in geometry space, which matches getTopControlPoint().
        m_TmpTfx.set(m_TopPointVector);

        m_ControlTopTfx.set(m_ControlBottomTfx);
        m_ControlTopTfx.mul(m_TmpTfx);
        m_ControlInWorldTfxGrpTop.setTransform( m_ControlTopTfx );
    }


  /**
   * Computes the closest intersection of a pick ray with the bounding box
   * of the shape.
   *
   * @param eyepos position of pick
   * @param direction direction of pick
   * @return >=0 if boundingbox intersects ray, -1 if no intersection
   */
  public double isBoundingBoxPicked(Point3d eyepos, Vector3d direction)
  {
    boolean intersect = false;
    double[] dist = new double[1];
    dist[0] = -1;
    double minDist = Double.MAX_VALUE;

    m_EyePos.set(eyepos);
    m_Direction.set(direction);

    if (isLive()) {
        getLocalToVworld(m_TmpTfx);
    }
    getTransform(m_Offset);
    m_TmpTfx.mul(m_Offset);
    m_TmpTfx.mul(m_TfxOffset);
    // m_BBLinePts come from the raw shape bounds, so the ray must also pass through m_TfxOffset
    // into geometry space. Entries 0-7 are the box corners and are used as the six faces below.
    // This relies on getBBShape() having run in init().
    m_TmpTfx.invert();
    //transform ray to local
    m_TmpTfx.transform(m_EyePos);
    m_TmpTfx.transform(m_Direction);

    m_PickRay.set(m_EyePos, m_Direction);
    m_PointQuad[0] = m_BBLinePts[5];
    m_PointQuad[1] = m_BBLinePts[1];
    m_PointQuad[2] = m_BBLinePts[0];
    m_PointQuad[3] = m_BBLinePts[4];
    if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist))
    {
      intersect = true;
      if (dist[0] >= 0 && dist[0] < minDist)
      {
        minDist = dist[0];
      }
    }
    m_PointQuad[0] = m_BBLinePts[7];
    m_PointQuad[1] = m_BBLinePts[3];
    m_PointQuad[2] = m_BBLinePts[2];
    m_PointQuad[3] = m_BBLinePts[6];
    if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist))
    {
      intersect = true;
      if (dist[0] >= 0 && dist[0] < minDist)
      {
        minDist = dist[0];
      }
    }
    m_PointQuad[0] = m_BBLinePts[0];
    m_PointQuad[1] = m_BBLinePts[1];
    m_PointQuad[2] = m_BBLinePts[2];
    m_PointQuad[3] = m_BBLinePts[3];
    if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist))
    {
      intersect = true;
      if (dist[0] >= 0 && dist[0] < minDist)
      {
        minDist = dist[0];
      }
    }
    m_PointQuad[0] = m_BBLinePts[5];
    m_PointQuad[1] = m_BBLinePts[4];
    m_PointQuad[2] = m_BBLinePts[7];
    m_PointQuad[3] = m_BBLinePts[6];
    if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist))
    {
      intersect = true;
      if (dist[0] >= 0 && dist[0] < minDist)
      {
        minDist = dist[0];
      }
    }
    m_PointQuad[0] = m_BBLinePts[4];
    m_PointQuad[1] = m_BBLinePts[0];
    m_PointQuad[2] = m_BBLinePts[3];
    m_PointQuad[3] = m_BBLinePts[7];
    if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist))
    {
      intersect = true;
      if (dist[0] >= 0 && dist[0] < minDist)
      {
        minDist = dist[0];
      }
    }
    m_PointQuad[0] = m_BBLinePts[1];
    m_PointQuad[1] = m_BBLinePts[5];
    m_PointQuad[2] = m_BBLinePts[6];
    m_PointQuad[3] = m_BBLinePts[2];
    if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist))
    {
      intersect = true;
      if (dist[0] >= 0 && dist[0] < minDist)
      {
        minDist = dist[0];
      }
    }


    if (intersect)
    {
        return minDist;
    }
    else
    {
        return -1.0;
    }

  }

    /**
   * Computes the closest intersection of a pick ray with the given box.
   *
   * @param eyepos position of pick, in box coordinates
   * @param direction direction of pick, in box coordinates
   * @return >=0 if the box intersects ray, -1 if no intersection
   */
    public double isBoxPicked(Point3d eyepos, Vector3d direction, Point3d boxMin, Point3d boxMax)
    {
        boolean intersect = false;
        double[] dist = new double[1];
        dist[0] = -1;
        double minDist = Double.MAX_VALUE;

        // 8 corners of the box
        m_CornerPoints[0].set(boxMax.x,boxMin.y,boxMax.z);
        m_CornerPoints[1].set(boxMax.x,boxMax.y,boxMax.z);
        m_CornerPoints[2].set(boxMax.x,boxMax.y,boxMin.z);
        m_CornerPoints[3].set(boxMax.x,boxMin.y,boxMin.z);
        m_CornerPoints[4].set(boxMin.x,boxMin.y,boxMax.z);
        m_CornerPoints[5].set(boxMin.x,boxMax.y,boxMax.z);
        m_CornerPoints[6].set(boxMin.x,boxMax.y,boxMin.z);
        m_CornerPoints[7].set(boxMin.x,boxMin.y,boxMin.z);

        m_PickRay.set(eyepos, direction);

        m_PointQuad[0] = m_CornerPoints[5];
        m_PointQuad[1] = m_CornerPoints[1];
        m_PointQuad[2] = m_CornerPoints[0];
        m_PointQuad[3] = m_CornerPoints[4];
        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist))
        {
          intersect = true;
          if (dist[0] >= 0 && dist[0] < minDist)
          {
            minDist = dist[0];
          }
        }
        m_PointQuad[0] = m_CornerPoints[7];
        m_PointQuad[1] = m_CornerPoints[3];
        m_PointQuad[2] = m_CornerPoints[2];
        m_PointQuad[3] = m_CornerPoints[6];
        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist))
        {
          intersect = true;
          if (dist[0] >= 0 && dist[0] < minDist)
          {
            minDist = dist[0];
          }
        }
        m_PointQuad[0] = m_CornerPoints[0];
        m_PointQuad[1] = m_CornerPoints[1];
        m_PointQuad[2] = m_CornerPoints[2];
        m_PointQuad[3] = m_CornerPoints[3];
        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist))
        {
          intersect = true;
          if (dist[0] >= 0 && dist[0] < minDist)
          {
            minDist = dist[0];
          }
        }
        m_PointQuad[0] = m_CornerPoints[5];
        m_PointQuad[1] = m_CornerPoints[4];
        m_PointQuad[2] = m_CornerPoints[7];
        m_PointQuad[3] = m_CornerPoints[6];
        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist))
        {
          intersect = true;
          if (dist[0] >= 0 && dist[0] < minDist)
          {
            minDist = dist[0];
          }
        }
        m_PointQuad[0] = m_CornerPoints[4];
        m_PointQuad[1] = m_CornerPoints[0];
        m_PointQuad[2] = m_CornerPoints[3];
        m_PointQuad[3] = m_CornerPoints[7];
        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist))
        {
          intersect = true;
          if (dist[0] >= 0 && dist[0] < minDist)
          {
            minDist = dist[0];
          }
        }
        m_PointQuad[0] = m_CornerPoints[1];
        m_PointQuad[1] = m_CornerPoints[5];
        m_PointQuad[2] = m_CornerPoints[6];
        m_PointQuad[3] = m_CornerPoints[2];
        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist))
        {
          intersect = true;
          if (dist[0] >= 0 && dist[0] < minDist)
          {
            minDist = dist[0];
          }
        }

        if (intersect)
        {
            return minDist;
        }
        else
        {
            return -1.0;
        }
    }

  /**
   * Computes which control axis cone is hit by a pick ray.
   *
   * @param eyePos position of pick
   * @param pickDirection direction of pick
   * @param dist receives the distance to the closest hit, or -1
   * @return the hit axis, else NONE
   */
    public PickedAxis isAxisPicked(Point3d eyePos, Vector3d pickDirection, double[] dist) {
        // Picking an axis starts a new drag, so the accumulated translation is reset here.
        m_TotalLengthFromStart = 0.0; //set start position
        boolean intersect = false; //default
        double[] distX = new double[1];
        double[] distY = new double[1];
        double[] distZ = new double[1];
        PickedAxis minAxis = PickedAxis.NONE;
        double minDist = Double.MAX_VALUE;

        m_EyePos.set(eyePos);
        m_Direction.set(pickDirection);

        // The scale is removed before inverting, so the ray ends up in an unscaled control frame.
        // The cone triangles are then scaled explicitly below.
        m_TmpTfx.set(getControlMatrixInWorld(true));
        // remove any scaling from tfx
        m_TmpTfx.setScale(1.0);
        m_TmpTfx.invert();

        //transform ray to the control frame
        m_TmpTfx.transform(m_EyePos);
        m_TmpTfx.transform(m_Direction);

        m_PickRay.set(m_EyePos, m_Direction);

        // set cone point
        Point3d[] m_PointTriangle = new Point3d[3];
        for (int i = 0; i < m_PointTriangle.length; i++) {
            m_PointTriangle[i] = new Point3d();
        }

        double scale = m_ControlFrame.getScale();
        // This must match the cone placement in getAxisControlShapeGroup(). 1.29 is where the cone
        // base begins (1.395 - 0.105). Each cone is approximated by four triangles from the base
        // square corners to the tip. Because the ray is in the unscaled control frame, the sizes
        // are multiplied by the control frame scale.
        double axisLength = 1.29 * scale; //where the cone starts
        double coneLength = CONTROL_CONE_LENGTH * scale;
        double coneRadius = CONTROL_CONE_RADIUS * scale;

        // x-axis
        m_PointTriangle[0].set(axisLength, coneRadius, coneRadius);
        m_PointTriangle[1].set(axisLength + coneLength, 0, 0);
        m_PointTriangle[2].set(axisLength, -coneRadius, coneRadius);
        if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distX)) {
            intersect = true;
            if (distX[0] >= 0 && distX[0] < minDist) {
                minDist = distX[0];
                minAxis = PickedAxis.X_AXIS;
            }
        }
        m_PointTriangle[0].set(axisLength, coneRadius, -coneRadius);
        m_PointTriangle[1].set(axisLength + coneLength, 0, 0);
        m_PointTriangle[2].set(axisLength, -coneRadius, -coneRadius);
        if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distX)) {
            intersect = true;
            if (distX[0] >= 0 && distX[0] < minDist) {
                minDist = distX[0];
                minAxis = PickedAxis.X_AXIS;
            }
        }
        m_PointTriangle[0].set(axisLength, coneRadius, coneRadius);
        m_PointTriangle[1].set(axisLength + coneLength, 0, 0);
        m_PointTriangle[2].set(axisLength, coneRadius, -coneRadius);
        if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distX)) {
            intersect = true;
            if (distX[0] >= 0 && distX[0] < minDist) {
                minDist = distX[0];
                minAxis = PickedAxis.X_AXIS;
            }
        }
        m_PointTriangle[0].set(axisLength, -coneRadius, coneRadius);
        m_PointTriangle[1].set(axisLength + coneLength, 0, 0);
        m_PointTriangle[2].set(axisLength, -coneRadius, -coneRadius);
        if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distX)) {
            intersect = true;
            if (distX[0] >= 0 && distX[0] < minDist) {
                minDist = distX[0];
                minAxis = PickedAxis.X_AXIS;
            }
        }
        // y-axis
        m_PointTriangle[0].set(coneRadius, axisLength, coneRadius);
        m_PointTriangle[1].set(0, axisLength + coneLength, 0);
        m_PointTriangle[2].set(-coneRadius, axisLength, coneRadius);
        if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distY)) {
            intersect = true;
            if (distY[0] >= 0 && distY[0] < minDist) {
                minDist = distY[0];
                minAxis = PickedAxis.Y_AXIS;
            }
        }
        m_PointTriangle[0].set(coneRadius, axisLength, -coneRadius);
        m_PointTriangle[1].set(0, axisLength + coneLength, 0);
        m_PointTriangle[2].set(-coneRadius, axisLength, -coneRadius);
        if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distY)) {
            intersect = true;
            if (distY[0] >= 0 && distY[0] < minDist) {
                minDist = distY[0];
                minAxis = PickedAxis.Y_AXIS;
            }
        }
        m_PointTriangle[0].set(coneRadius, axisLength, coneRadius);
        m_PointTriangle[1].set(0, axisLength + coneLength, 0);
        m_PointTriangle[2].set(coneRadius, axisLength, -coneRadius);
        if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distY)) {
            intersect = true;
            if (distY[0] >= 0 && distY[0] < minDist) {
                minDist = distY[0];
                minAxis = PickedAxis.Y_AXIS;
            }
        }
        m_PointTriangle[0].set(-coneRadius, axisLength, coneRadius);
        m_PointTriangle[1].set(0, axisLength + coneLength, 0);
        m_PointTriangle[2].set(-coneRadius, axisLength, -coneRadius);
        if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distY)) {
            intersect = true;
            if (distY[0] >= 0 && distY[0] < minDist) {
                minDist = distY[0];
                minAxis = PickedAxis.Y_AXIS;
           }
        }

        // z-axis
        m_PointTriangle[0].set(coneRadius, coneRadius, axisLength);
        m_PointTriangle[1].set(0, 0, axisLength + coneLength);
        m_PointTriangle[2].set(coneRadius, -coneRadius, axisLength);
        if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distZ)) {
            intersect = true;
            if (distZ[0] >= 0 && distZ[0] < minDist) {
                minDist = distZ[0];
                minAxis = PickedAxis.Z_AXIS;
            }
        }
        m_PointTriangle[0].set(-coneRadius, coneRadius, axisLength);
        m_PointTriangle[1].set(0, 0, axisLength + coneLength);
        m_PointTriangle[2].set(-coneRadius, -coneRadius, axisLength);
        if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distZ)) {
            intersect = true;
            if (distZ[0] >= 0 && distZ[0] < minDist) {
                minDist = distZ[0];
                minAxis = PickedAxis.Z_AXIS;
            }
        }

        m_PointTriangle[0].set(coneRadius, coneRadius, axisLength);
        m_PointTriangle[1].set(0, 0, axisLength + coneLength);
        m_PointTriangle[2].set(-coneRadius, coneRadius, axisLength);
        if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distZ)) {
            intersect = true;
            if (distZ[0] >= 0 && distZ[0] < minDist) {
                minDist = distZ[0];
                minAxis = PickedAxis.Z_AXIS;
            }
        }

        m_PointTriangle[0].set(coneRadius, -coneRadius, axisLength);
        m_PointTriangle[1].set(0, 0, axisLength + coneLength);
        m_PointTriangle[2].set(-coneRadius, -coneRadius, axisLength);
        if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distZ)) {
            intersect = true;
            if (distZ[0] >= 0 && distZ[0] < minDist) {
                minDist = distZ[0];
                minAxis = PickedAxis.Z_AXIS;
            }
        }

        if (intersect) {
            if (dist != null && dist.length > 0) {
                dist[0] = minDist;
            }
            return minAxis;
        } else {
            if (dist != null && dist.length > 0) {
                dist[0] = -1.0;
            }
            return PickedAxis.NONE;
        }
    }
    
    

    /**
     * The dist array receives the ray parameter of the hit. Callers ignore negative values, which
     * lie behind the ray origin.
     */
    private static boolean intersectRayAndTriangle(PickRay pickRay, Point3d[] coordinates, int index, double[] dist)
    {
        boolean ret = Intersect.rayAndTriangle(pickRay, coordinates, index, dist);
        return ret;
    }

    private static boolean intersectRayAndQuad(PickRay pickRay, Point3d[] coordinates, int index, double[] dist)
    {
        return Intersect.rayAndQuad(pickRay, coordinates, index, dist);
    }

    // -------------------------------------------------------------
    /**
     * Get the shape
     */
    public Shape3D getShape() {
        return m_Shape;
    }

    // -------------------------------------------------------------
    /**
     * Show or hide the selection switch
     */

    public void showSelection(boolean show)
    {
      if (show)
      {
        m_SelectionSwitch.setWhichChild(Switch.CHILD_ALL);
      }
      else
      {
        m_SelectionSwitch.setWhichChild(Switch.CHILD_NONE);
      }
    }

    /**
     * Remove selection shape
     */
    public void removeSelectionShape()
    {
        m_SelectionBG.removeAllChildren();
    }

    /**
     * Set a new selection shape
     */
    public void setSelectionShape(Shape3D selectionShape)
    {
      // Any previous selection shape is removed first, so there is at most one. It is wrapped in a
      // detachable BranchGroup so it can be added to a live graph.
      m_SelectionBG.removeAllChildren();

      BranchGroup bg = new BranchGroup();
      bg.setCapability(BranchGroup.ALLOW_DETACH);
      bg.addChild(selectionShape);
      m_SelectionBG.addChild(bg);
    }

    /**
     * Return true if this shape is selected
     */
    public boolean isSelected() {
        return m_Selected;
    }

    /** set the new selection state and notify the selection listeners */
    public void setSelected(boolean selected) {
        // Listeners are notified before refresh(). They therefore see the new state before the
        // widget is repositioned.
        m_Selected = selected;
        if (selected) {
            m_BBSwitch.setWhichChild(Switch.CHILD_ALL);
        } else {
            m_BBSwitch.setWhichChild(Switch.CHILD_NONE);
        }
        //notify listeners
        for (CSSelectionListener cssl : m_SelectionListeners) {
            cssl.selectionChanged(selected);
        }
        refresh();
    }

    /** set the visibility state of this one */
    public void setVisible(boolean visible) {
        // Hiding switches off the shape, selection and bounding box together. isVisible() reports
        // true only for CHILD_ALL.
        if (visible) {
            m_Switch.setWhichChild(Switch.CHILD_ALL);
        } else {
            m_Switch.setWhichChild(Switch.CHILD_NONE);
        }
        //notify listeners
        for (CSVisibilityListener csvl : m_VisibilityListeners) {
            csvl.visibilityChanged(visible);
        }
        refresh();
    }

    /** gets the current state of this one */
    public boolean isVisible()
    {
        return m_Switch.getWhichChild()==Switch.CHILD_ALL;
    }


    /** to turn the control widget on/off */
    public static void setShowCoordSys(boolean show)
    {
        // Child 0 is the control frame group of getControlWidget(). Any other index only applies
        // if more children are added to the switch.
        if (m_Movable && show) {
            if (m_ControlMode == ControlMode.AXIS) {
                m_ControlWidgetSwitch.setWhichChild(0);
            } else {
                m_ControlWidgetSwitch.setWhichChild(1);
            }
        } else {
            m_ControlWidgetSwitch.setWhichChild(Switch.CHILD_NONE);
        }
    }
    
    /** sets if the shapes can be moved by the user */
    public static void setMovable(boolean movable) {
        m_Movable = movable;
    }
    
    /** this one indicates if the shapes can be rotated and translated directly by the user */
    public static boolean getMovable() {
        return m_Movable;
    }

    private Shape3D getBBShape(Shape3D shape, Color color) {
      BoundingBox bb = new BoundingBox(shape.getBounds());
      Point3d lower = new Point3d();
      Point3d upper = new Point3d();
      bb.getLower(lower);
      bb.getUpper(upper);

      Appearance app = new Appearance();

      boolean antialiased = false;
      LineAttributes la = new LineAttributes(1.0f, LineAttributes.PATTERN_SOLID, antialiased);
      ColoringAttributes ca = new ColoringAttributes(new Color3f(color), ColoringAttributes.SHADE_FLAT);

      app.setColoringAttributes(ca);
      app.setLineAttributes(la);

      m_BBLinePts = new Point3d[24];

      m_BBLinePts[0] = new Point3d(upper.x, lower.y, upper.z);
      m_BBLinePts[1] = new Point3d(upper.x, upper.y, upper.z);
      m_BBLinePts[2] = new Point3d(upper.x, upper.y, lower.z);
      m_BBLinePts[3] = new Point3d(upper.x, lower.y, lower.z);
      m_BBLinePts[4] = new Point3d(lower.x, lower.y, upper.z);
      m_BBLinePts[5] = new Point3d(lower.x, upper.y, upper.z);
      m_BBLinePts[6] = new Point3d(lower.x, upper.y, lower.z);
      m_BBLinePts[7] = new Point3d(lower.x, lower.y, lower.z);
      m_BBLinePts[8] = new Point3d(upper.x, upper.y, upper.z);
      m_BBLinePts[9] = new Point3d(lower.x, upper.y, upper.z);
      m_BBLinePts[10] = new Point3d(upper.x, upper.y, lower.z);
      m_BBLinePts[11] = new Point3d(lower.x, upper.y, lower.z);
      m_BBLinePts[12] = new Point3d(upper.x, lower.y, upper.z);
      m_BBLinePts[13] = new Point3d(lower.x, lower.y, upper.z);
      m_BBLinePts[14] = new Point3d(upper.x, lower.y, lower.z);
      m_BBLinePts[15] = new Point3d(lower.x, lower.y, lower.z);
      m_BBLinePts[16] = new Point3d(upper.x, upper.y, lower.z);
      m_BBLinePts[17] = new Point3d(upper.x, upper.y, upper.z);
      m_BBLinePts[18] = new Point3d(upper.x, lower.y, lower.z);
      m_BBLinePts[19] = new Point3d(upper.x, lower.y, upper.z);
      m_BBLinePts[20] = new Point3d(lower.x, upper.y, lower.z);
      m_BBLinePts[21] = new Point3d(lower.x, upper.y, upper.z);
      m_BBLinePts[22] = new Point3d(lower.x, lower.y, lower.z);
      m_BBLinePts[23] = new Point3d(lower.x, lower.y, upper.z);

      LineArray pla = new LineArray(24, LineArray.COORDINATES);
      pla.setCoordinates(0, m_BBLinePts);

      Shape3D VOIShape = new Shape3D(pla, app);

      return VOIShape;
    }

    private static Material getMaterial(float r, float g, float b)
    {
        Material material = new Material();
        Color3f diffuseColor = new Color3f(r, g, b);
        // The ambient colour is a brighter copy of the diffuse colour, quantized to 8 bits per
        // channel by java.awt.Color.
        Color c = new Color(r, g, b);
        Color dc = c.brighter();
        Color3f ambientColor = new Color3f(dc.getRed() / 255f, dc.getGreen() / 255f, dc.getBlue() / 255f);
        Color3f specularColor = new Color3f(1f, 1f, 1f);
        material.setShininess(12.5f);
        material.setAmbientColor(ambientColor);
        material.setDiffuseColor(diffuseColor);
        material.setSpecularColor(specularColor);
        material.setCapability(Material.ALLOW_COMPONENT_READ);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        return material;
    }

    private static Appearance createAppearance(float r, float g, float b) {
      Appearance appear = new Appearance();

      Material material = new Material();
      Color3f ambientColor = new Color3f(r, g, b);
      Color3f diffuseColor = new Color3f(r, g, b);
      Color3f specularColor = new Color3f(1f, 1f, 1f);
      material.setShininess(12.5f);
      material.setAmbientColor(ambientColor);
      material.setDiffuseColor(diffuseColor);
      material.setSpecularColor(specularColor);
      material.setCapability(Material.ALLOW_COMPONENT_READ);
      material.setCapability(Material.ALLOW_COMPONENT_WRITE);
      appear.setMaterial(material);
      return appear;
    }

    /** Used in swingmode, otherwise never beeing shown */
    public static OrderedGroup getSwingControlShapeGroup()
    {
        m_ControlInWorldTfxGrpBottom.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE); //needed setTransform()
        m_ControlInWorldTfxGrpTop.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE); //needed setTransform()
        Appearance appB = createAppearance(0.2f,0.2f,0.2f);
        RenderingAttributes raB = new RenderingAttributes();
        // The control spheres are drawn without depth testing so they stay visible through the
        // model.
        raB.setDepthBufferEnable(false);
        appB.setRenderingAttributes(raB);
        Appearance appT = createAppearance(0.2f,0.2f,0.2f);    
        RenderingAttributes raT = new RenderingAttributes();
        raT.setDepthBufferEnable(false);
        appT.setRenderingAttributes(raT);    
        m_ControlInWorldTfxGrpBottom.addChild(new Sphere((float)CONTROL_POINT_SIZE,appB));
        m_ControlInWorldTfxGrpTop.addChild(new Sphere((float)CONTROL_POINT_SIZE,appT));
        OrderedGroup og = new OrderedGroup();
        og.addChild(m_ControlInWorldTfxGrpBottom);
        og.addChild(m_ControlInWorldTfxGrpTop);
        return og;        
    }
    
    /** creates the axis control widget: three axes with cones and three rotation circles */
    public static OrderedGroup getAxisControlShapeGroup() {
        //setting up the shapes of the coordinate system
        OrderedGroup coordSysOffset;
        coordSysOffset = new OrderedGroup();
        coordSysOffset.setCapability(17);
        coordSysOffset.setCapability(18);
        coordSysOffset.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        coordSysOffset.setCapability(Group.ALLOW_CHILDREN_READ);
        coordSysOffset.setCapability(Group.ALLOW_CHILDREN_WRITE);
        //x-axis
        Appearance app = new Appearance();
        app.setMaterial(getMaterial(1.0f, 0.0f, 0.0f));
        RenderingAttributes raX = new RenderingAttributes();
        raX.setDepthTestFunction(RenderingAttributes.ALWAYS);
        raX.setDepthBufferEnable(false);
        app.setRenderingAttributes(raX);
        boolean antialiased = false;
        LineAttributes la = new LineAttributes(1.0f, LineAttributes.PATTERN_SOLID, antialiased);
        ColoringAttributes caX = new ColoringAttributes(new Color3f(1.0f,0.0f,0.0f), ColoringAttributes.NICEST);
        app.setColoringAttributes(caX);
        app.setLineAttributes(la);                
        Point3d[] plaPtsX = new Point3d[2];
        plaPtsX[0] = new Point3d(0.0, 0.0, 0.0);
        plaPtsX[1] = new Point3d(CONTROL_LINE_LENGTH, 0.0, 0.0);
        LineArray pla = new LineArray(2, LineArray.COORDINATES);
        pla.setCoordinates(0, plaPtsX);
        Shape3D coordX = new Shape3D(pla, app);
        //y-axis
        Appearance appY = new Appearance();
        appY.setMaterial(getMaterial(0.0f, 1.0f, 0.0f));
        RenderingAttributes raY = new RenderingAttributes();
        raY.setDepthTestFunction(RenderingAttributes.ALWAYS);
        raY.setDepthBufferEnable(false);
        appY.setRenderingAttributes(raY);        
        LineAttributes laY = new LineAttributes(1.0f, LineAttributes.PATTERN_SOLID, antialiased);
        ColoringAttributes caY = new ColoringAttributes(new Color3f(0.0f,1.0f,0.0f), ColoringAttributes.NICEST);
        appY.setColoringAttributes(caY);
        appY.setLineAttributes(laY);
        Point3d[] plaPtsY = new Point3d[2];
        plaPtsY[0] = new Point3d(0.0, 0.0, 0.0);
        plaPtsY[1] = new Point3d(0.0, CONTROL_LINE_LENGTH, 0.0);
        LineArray plaY = new LineArray(2, LineArray.COORDINATES);
        plaY.setCoordinates(0, plaPtsY);
        Shape3D coordY = new Shape3D(plaY, appY);
        //z-axis
        Appearance appZ = new Appearance();
        appZ.setMaterial(getMaterial(0.0f, 0.0f, 1.0f));
        RenderingAttributes raZ = new RenderingAttributes();
        raZ.setDepthTestFunction(RenderingAttributes.ALWAYS);
        raZ.setDepthBufferEnable(false);
        appZ.setRenderingAttributes(raZ);        
        LineAttributes laZ = new LineAttributes(1.0f, LineAttributes.PATTERN_SOLID, antialiased);
        ColoringAttributes caZ = new ColoringAttributes(new Color3f(0.0f,0.0f,1.0f), ColoringAttributes.NICEST);
        appZ.setColoringAttributes(caZ);
        appZ.setLineAttributes(laZ);
        Point3d[] plaPtsZ = new Point3d[2];
        plaPtsZ[0] = new Point3d(0.0, 0.0, 0.0);
        plaPtsZ[1] = new Point3d(0.0, 0.0, CONTROL_LINE_LENGTH);
        LineArray plaZ = new LineArray(2, LineArray.COORDINATES);
        plaZ.setCoordinates(0, plaPtsZ);
        Shape3D coordZ = new Shape3D(plaZ, appZ);   
        //now the cones
        Cone coneX = new Cone((float)CONTROL_CONE_RADIUS, (float)CONTROL_CONE_LENGTH, app);
        Cone coneY = new Cone((float)CONTROL_CONE_RADIUS, (float)CONTROL_CONE_LENGTH, appY);
        Cone coneZ = new Cone((float)CONTROL_CONE_RADIUS, (float)CONTROL_CONE_LENGTH, appZ);

        coneX.getShape(Cone.BODY).setName("X");
        coneY.getShape(Cone.BODY).setName("Y");
        coneZ.getShape(Cone.BODY).setName("Z");

        // The cones sit at 1.395, which is CONTROL_LINE_LENGTH minus half the cone length (1.5 -
        // 0.105). Cone is centred on its own origin, so its base starts where the axis line ends.
        // The cones point along +y by default, so X is turned by -90 degrees about z and Z by +90
        // degrees about x.
        Vector3f vx = new Vector3f(1.395f, 0.0f, 0.0f);
        Transform3D tx = new Transform3D();
        tx.rotZ(-Math.PI / 2);
        tx.setTranslation(vx);
        TransformGroup tgX = new TransformGroup(tx);
        tgX.addChild(coneX);

        Vector3f vy = new Vector3f(0.0f, 1.395f, 0.0f);
        Transform3D ty = new Transform3D();
        ty.setTranslation(vy);
        TransformGroup tgY = new TransformGroup(ty);
        tgY.addChild(coneY);
        Vector3f vz = new Vector3f(0.0f, 0.0f, 1.395f);
        Transform3D tz = new Transform3D();
        tz.rotX(Math.PI / 2);
        tz.setTranslation(vz);
        TransformGroup tgZ = new TransformGroup(tz);
        tgZ.addChild(coneZ);

        coordSysOffset.addChild(coordX);
        coordSysOffset.addChild(tgX);
        coordSysOffset.addChild(coordY);
        coordSysOffset.addChild(tgY);

        coordSysOffset.addChild(coordZ);
        coordSysOffset.addChild(tgZ);

        //length of the pick boxes placed along the rotation circles
        Point3d p1 = new Point3d(1.025, 0, 0);
        Point3d p2 = new Point3d(p1);
        Transform3D calcTfx = new Transform3D();
        calcTfx.rotZ(Math.toRadians(-10));
        calcTfx.transform(p2);
        Vector3d v1 = new Vector3d(0, 1, 0);
        Vector3d v2 = new Vector3d(p2.y, -p2.x, 0);
        v2.normalize();
        m_PickBoxLength = (p2.x - p1.x)/(v1.x - v2.x);
        // This temporary is reused: mul overwrites it for each circle mount.
        Transform3D tfx = new Transform3D();

        //x rotation circle
        m_CtrlTfxGrpX = new TransformGroup();
        m_CtrlTfxGrpX.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE); //needed setTransform()
        m_CtrlTfxGrpX.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_CtrlTfxGrpX.addChild(getCircleShape(1.0f, 0.0f, 0.0f));
        m_CtrlTfxGrpX.addChild(getCircleShapeDotted(1.0f, 0.0f, 0.0f));
        // The X circle lies in the y-z plane: rotate by Z 90 and then by Y 90. The reverse order
        // would give a different plane.
        tfx.mul(ROT_Y90, ROT_Z90);
        TransformGroup tfxGrpTmp1 = new TransformGroup(tfx);
        tfxGrpTmp1.addChild(m_CtrlTfxGrpX);
        coordSysOffset.addChild(tfxGrpTmp1);
        //y rotation circle
        m_CtrlTfxGrpY = new TransformGroup();
        m_CtrlTfxGrpY.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE); //needed setTransform()
        m_CtrlTfxGrpY.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_CtrlTfxGrpY.addChild(getCircleShape(0.0f, 1.0f, 0.0f));
        m_CtrlTfxGrpY.addChild(getCircleShapeDotted(0.0f, 1.0f, 0.0f));
        // The Y circle lies in the x-z plane. rotateGimbal() and isArcPicked() repeat exactly this
        // pair of rotations.
        tfx.mul(ROT_X_NEG_90, ROT_Z_NEG_90);
        TransformGroup tfxGrpTmp2 = new TransformGroup(tfx);
        tfxGrpTmp2.addChild(m_CtrlTfxGrpY);
        coordSysOffset.addChild(tfxGrpTmp2);
        //z rotation circle
        m_CtrlTfxGrpZ = new TransformGroup();
        m_CtrlTfxGrpZ.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE); //needed setTransform()
        m_CtrlTfxGrpZ.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_CtrlTfxGrpZ.addChild(getCircleShape(0.0f, 0.0f, 1.0f));
        m_CtrlTfxGrpZ.addChild(getCircleShapeDotted(0.0f, 0.0f, 1.0f));
        coordSysOffset.addChild(m_CtrlTfxGrpZ);
        
        m_ControlOG = coordSysOffset;
        return coordSysOffset;
    }


    /** returns which rotation circle is hit by a pick ray, tested with small boxes placed along each circle */
    public PickedAxis isArcPicked(Point3d eyepos, Vector3d direction, double[] dist)
    {
      boolean intersect = false;
      double[] distX = new double[1];
      double[] distY = new double[1];
      double[] distZ = new double[1];
      PickedAxis minAxis = PickedAxis.NONE;
      double minDist = Double.MAX_VALUE;
        
      int i;
      Matrix4d controlMatrixInWorld = getControlMatrixInWorld(false);
      double scale = m_ControlFrame.getScale();
      // The box half-extents are scaled by the control frame scale and by 1.5, so the pick area is
      // a little larger than the drawn line and keeps its size on screen.
      Point3d boxMin = new Point3d(-0.025f*scale*1.5, -(m_PickBoxLength/2.0)*scale*1.5, -0.025f*scale*1.5);
      Point3d boxMax = new Point3d(0.025f*scale*1.5, (m_PickBoxLength/2.0)*scale*1.5, 0.025f*scale*1.5);
      Transform3D tfx3D, rotTfx;
      Transform3D rotZ = new Transform3D();
      //Z-axis first
        try { //cancel pick if anything would go wrong here
            // Each circle is a half circle from -90 to +90 degrees. Nineteen boxes at 10 degree
            // steps (i*10-90 gives -90, -80, ... 90) are placed at radius scale*CONTROL_POINT_SIZE
            // along it. The ray is moved into each box's frame so isBoxPicked() can test an
            // axis-aligned box. The nearest hit across all three circles wins.
            for (i=0; i<19; i++) {
                m_EyePos.set(eyepos);
                m_Direction.set(direction);
                tfx3D = new Transform3D();
                tfx3D.setTranslation(new Vector3d(scale*CONTROL_POINT_SIZE,0,0));
                rotTfx = new Transform3D();
                rotTfx.rotZ(Math.toRadians(i*10 - 90));
                tfx3D.mul(rotTfx, tfx3D);
                rotZ.rotZ(m_ArcZAngle);
                m_TmpTfx.set(controlMatrixInWorld);
                m_TmpTfx.setScale(1);
                m_TmpTfx.mul(rotZ);
                m_TmpTfx.mul(tfx3D);
                m_TmpTfx.invert();
                //transform ray to the box frame
                m_TmpTfx.transform(m_EyePos);
                m_TmpTfx.transform(m_Direction);
                distZ[0] = isBoxPicked(m_EyePos, m_Direction, boxMin, boxMax);
                if (distZ[0] >= 0) {
                    intersect = true;
                    if (distZ[0] < minDist) {
                        minDist = distZ[0];
                        minAxis = PickedAxis.Z_AXIS;
                    }
                }
            }
            //now for the Y-axis
            for (i=0; i<19; i++) {
                m_EyePos.set(eyepos);
                m_Direction.set(direction);
                tfx3D = new Transform3D();
                tfx3D.setTranslation(new Vector3d(scale*CONTROL_POINT_SIZE,0,0));
                rotTfx = new Transform3D();
                rotTfx.rotZ(Math.toRadians(i*10 - 90));
                tfx3D.mul(rotTfx, tfx3D);
                rotZ.rotZ(m_ArcYAngle);
                m_TmpTfx.set(controlMatrixInWorld);
                m_TmpTfx.setScale(1);
                // This is the same fixed mounting as the Y circle in getAxisControlShapeGroup(),
                // then the current gimbal angle, then the box offset along the circle.
                m_TmpTfx.mul(ROT_X_NEG_90);
                m_TmpTfx.mul(ROT_Z_NEG_90);
                m_TmpTfx.mul(rotZ);
                m_TmpTfx.mul(tfx3D);
                m_TmpTfx.invert();
                //transform ray to the box frame
                m_TmpTfx.transform(m_EyePos);
                m_TmpTfx.transform(m_Direction);                
                m_PickRay.set(m_EyePos, m_Direction);
                distY[0] = isBoxPicked(m_EyePos, m_Direction, boxMin, boxMax);
                if (distY[0] >= 0) {
                    intersect = true;
                    if (distY[0] < minDist) {
                        minDist = distY[0];
                        minAxis = PickedAxis.Y_AXIS;
                    }
                }                
            }
            //now for the X-axis
            for (i=0; i<19; i++) {
                m_EyePos.set(eyepos);
                m_Direction.set(direction);
                tfx3D = new Transform3D();
                tfx3D.setTranslation(new Vector3d(scale*CONTROL_POINT_SIZE,0,0));
                rotTfx = new Transform3D();
                rotTfx.rotZ(Math.toRadians(i*10 - 90));
                tfx3D.mul(rotTfx, tfx3D);
                rotZ.rotZ(m_ArcXAngle);
                m_TmpTfx.set(controlMatrixInWorld);
                m_TmpTfx.setScale(1);
                // This is the same fixed mounting as the X circle in getAxisControlShapeGroup().
                m_TmpTfx.mul(ROT_Y90);
                m_TmpTfx.mul(ROT_Z90);
                m_TmpTfx.mul(rotZ);
                m_TmpTfx.mul(tfx3D);
                m_TmpTfx.invert();
                //transform ray to the box frame
                m_TmpTfx.transform(m_EyePos);
                m_TmpTfx.transform(m_Direction);
                m_PickRay.set(m_EyePos, m_Direction);
                distX[0] = isBoxPicked(m_EyePos, m_Direction, boxMin, boxMax);
                if (distX[0] >= 0) {
                    intersect = true;
                    if (distX[0] < minDist) {
                        minDist = distX[0];
                        minAxis = PickedAxis.X_AXIS;
                    }                            
                }                 
            }
        } catch (Exception e) {
            //do nothing
        }
      return minAxis;      
    }


    
    //a half circle of unit radius in the x-y plane
    private static Shape3D getCircleShape(float r, float g, float b)
    {
        Appearance app = new Appearance();
        boolean antialiased = false;
        LineAttributes la = new LineAttributes(3.0f, LineAttributes.PATTERN_SOLID, antialiased);
        ColoringAttributes ca = new ColoringAttributes(new Color3f(r,g,b), ColoringAttributes.SHADE_FLAT);
        app.setColoringAttributes(ca);
        app.setLineAttributes(la); 
        //show through
        RenderingAttributes ra = new RenderingAttributes();
        ra.setDepthBufferEnable(false);
        app.setRenderingAttributes(ra);
        //the point pairs of the line segments
        Point3d[] circlePoints = new Point3d[180];
        Transform3D tfxRotZ = new Transform3D();
        Point3d point = new Point3d(1.0,0.0,0.0);
        for (int i=0; i < 90; i++) {
            point.set(1.0,0.0,0.0);
            tfxRotZ.rotZ(Math.toRadians(i*2-90));
            tfxRotZ.transform(point);
            circlePoints[i*2] = new Point3d(point);
            point.set(1.0,0.0,0.0);
            tfxRotZ.rotZ(Math.toRadians(2*(i+1)-90));
            tfxRotZ.transform(point);
            circlePoints[i*2 + 1] = new Point3d(point);  
        }
        LineArray pla = new LineArray(180, LineArray.COORDINATES);
        pla.setCoordinates(0, circlePoints);
        Shape3D circleShape = new Shape3D(pla, app);
        return circleShape;
    }
    
    
    private static Shape3D getCircleShapeDotted(float r, float g, float b)
    {
        Appearance app = new Appearance();
        boolean antialiased = true;
        LineAttributes la = new LineAttributes(1.0f, LineAttributes.PATTERN_SOLID, antialiased);
        ColoringAttributes ca = new ColoringAttributes(new Color3f(r,g,b), ColoringAttributes.SHADE_FLAT);
        app.setColoringAttributes(ca);
        app.setLineAttributes(la); 
        //show through
        RenderingAttributes ra = new RenderingAttributes();
        ra.setDepthBufferEnable(false);
        app.setRenderingAttributes(ra);
        // 36 steps of 5 degrees starting at -270 (the same as +90) cover 180 degrees. Only every
        // third step is drawn, which gives 12 dashes over the same half circle as
        // getCircleShape().
        double angleOffset = 270;
        int pointCount = 2; // the number of points in each segment
        Point3d[] circlePoints = new Point3d[pointCount];
        Transform3D tfxRotZ = new Transform3D();
        Point3d point = new Point3d(1.0,0.0,0.0);
        Shape3D arcShape = new Shape3D();
        for (int i=0; i < 36; i++) { 
            if (i%3 == 0){ //one segment drawn out of three
                point.set(1.0,0.0,0.0);
                tfxRotZ.rotZ(Math.toRadians(i*5-angleOffset));
                tfxRotZ.transform(point);
                circlePoints[0] = new Point3d(point);
                point.set(1.0,0.0,0.0);
                tfxRotZ.rotZ(Math.toRadians(5*(i+1)-angleOffset));
                tfxRotZ.transform(point);
                circlePoints[1] = new Point3d(point);
                LineArray pla = new LineArray(2, LineArray.COORDINATES);//2 points
                pla.setCoordinates(0, circlePoints);
                arcShape.addGeometry(pla);
            }
        }
        arcShape.setAppearance(app);
        return arcShape;
    }
    
    static {
        //rotation matrixes for +-90 degrees
        ROT_Z90.rotZ(Math.toRadians(90));
        ROT_Y90.rotY(Math.toRadians(90));
        ROT_Z_NEG_90.rotZ(Math.toRadians(-90));
        ROT_X_NEG_90.rotX(Math.toRadians(-90));
    }
    Transform3D tfx = new Transform3D(); 

    /** turns the rotation circles so they face the camera */
    private void rotateGimbal() {
        // Each circle is turned toward the camera by expressing the camera transform in that
        // circle's own frame. Z uses the control frame directly. Y and X first undo the fixed
        // rotations their circles are mounted with in getAxisControlShapeGroup(). Those rotations
        // must stay the same here and in isArcPicked(), or the picked boxes and the drawn circles
        // will not line up.
        Matrix4d m_ControlInWorld = getControlMatrixInWorld(true);
        Matrix4d m_WorldInControl = new Matrix4d(m_ControlInWorld);
        m_WorldInControl.invert();
        Transform3D m_WorldInControlTfx = new Transform3D(m_WorldInControl);

        m_CamTfxGrp.getTransform(m_CamTfx);

        m_TmpTfx.setIdentity();         
        m_TmpTfx.mul(m_WorldInControlTfx);         
        m_TmpTfx.mul(m_CamTfx);            
        m_TmpTfx.get(m_GimbalMatrix);   
        // The returned angles are kept in m_ArcXAngle, m_ArcYAngle and m_ArcZAngle, so that
        // isArcPicked() can place its pick boxes on the circles as they are currently turned.
        m_ArcZAngle = setArcTransform(m_GimbalMatrix, m_CtrlTfxGrpZ);
        
        m_TmpTfx.mul(ROT_X_NEG_90, ROT_Z_NEG_90);
        m_TmpTfx.invert();
        m_TmpTfx.mul(m_WorldInControlTfx);
        tfx.set(m_GimbalMatrix);
        m_TmpTfx.mul(m_CamTfx);
        m_TmpTfx.get(m_GimbalMatrix); 
        m_ArcYAngle = setArcTransform(m_GimbalMatrix, m_CtrlTfxGrpY);    

        m_TmpTfx.mul(ROT_Y90, ROT_Z90);
        m_TmpTfx.invert();
        m_TmpTfx.mul(m_WorldInControlTfx);
        tfx.set(m_GimbalMatrix);
        m_TmpTfx.mul(m_CamTfx);
        m_TmpTfx.get(m_GimbalMatrix);  
        m_ArcXAngle = setArcTransform(m_GimbalMatrix, m_CtrlTfxGrpX);
    }
  
    /** rotates the group around z towards the x-y position of the given matrix and returns the angle in radians */
    private static double setArcTransform(Matrix4d m, TransformGroup tfxGrp) {
        // Finds the angle of the camera position around the control z axis, so the half circle
        // faces the viewer. atan only covers -pi/2..pi/2, so for x < 0 the angle is shifted by pi.
        // For example x=-1, y=1 gives atan(-1) = -pi/4, plus pi = 3pi/4. If x is 0, or x < 0 with
        // y exactly 0, the angle stays 0.
        double x = m.m03;
        double y = m.m13;
        double angle = 0.0;
        if (x != 0) {
            angle = Math.atan(y/x);
            if (x<0 && y>0) angle += Math.PI;
            if (x<0 && y<0) angle += Math.PI;
        }
        m_RotZ.rotZ(angle);
        tfxGrp.setTransform(m_RotZ);
        return angle;
    }

    
    /** stores the start point of a rotation around the picked axis, to be called after isArcPicked() */
    public void lockRotationStart(Point3d eyepos, Vector3d direction, PickedAxis axis) {
        m_PointVec.set(eyepos);
        m_Direction.set(direction);
        m_TotalAngleFromStart = 0.0; //set start position
        Matrix4d controlInWorld = getControlMatrixInWorld(true);
        //plane through the control origin with the picked axis as normal
        double d = 0;
        Vector3d vec = null;
        if (axis == PickedAxis.X_AXIS) {
            m_XVec.set(controlInWorld.m00, controlInWorld.m10, controlInWorld.m20);
            d = -m_XVec.x*controlInWorld.m03 - m_XVec.y*controlInWorld.m13 - m_XVec.z*controlInWorld.m23;
            vec = m_XVec;
        } else if (axis == PickedAxis.Y_AXIS) {
            m_YVec.set(controlInWorld.m01, controlInWorld.m11, controlInWorld.m21);
            d = -m_YVec.x*controlInWorld.m03 - m_YVec.y*controlInWorld.m13 - m_YVec.z*controlInWorld.m23;
            vec = m_YVec;
        } else if (axis == PickedAxis.Z_AXIS) {
            m_ZVec.set(controlInWorld.m02, controlInWorld.m12, controlInWorld.m22);
            d = -m_ZVec.x*controlInWorld.m03 - m_ZVec.y*controlInWorld.m13 - m_ZVec.z*controlInWorld.m23;
            vec = m_ZVec;
        }
        // If the ray is parallel to the plane, m_T keeps the value from the previous call.
        rayPlaneIntersection(m_PointVec, direction, vec, d, m_T);
        m_HitPos.set(m_PointVec);
        m_HitPos.x += m_Direction.x*m_T[0];
        m_HitPos.y += m_Direction.y*m_T[0]; 
        m_HitPos.z += m_Direction.z*m_T[0]; 
        //vector from the control origin to the hit point
        m_RotationStart.x = m_HitPos.x - controlInWorld.m03;
        m_RotationStart.y = m_HitPos.y - controlInWorld.m13;
        m_RotationStart.z = m_HitPos.z - controlInWorld.m23;
        m_RotationRef.set(m_RotationStart);
     }

    /** rotates around the picked axis by the angle the pick ray moved since the last call; returns the total angle since lockRotationStart() */
    public double calculateArcIntersection(Point3d eyepos, Vector3d direction, PickedAxis axis) {
        m_PointVec.set(eyepos);
        m_Direction.set(direction);
        Matrix4d controlInWorld = getControlMatrixInWorld(true);
        //plane through the control origin with the picked axis as normal
        double d = 0;
        Vector3d vec = null;
        if (axis == PickedAxis.X_AXIS) {
            m_XVec.set(controlInWorld.m00, controlInWorld.m10, controlInWorld.m20);
            d = -m_XVec.x*controlInWorld.m03 - m_XVec.y*controlInWorld.m13 - m_XVec.z*controlInWorld.m23;
            vec = m_XVec;
        } else if (axis == PickedAxis.Y_AXIS) {
            m_YVec.set(controlInWorld.m01, controlInWorld.m11, controlInWorld.m21);
            d = -m_YVec.x*controlInWorld.m03 - m_YVec.y*controlInWorld.m13 - m_YVec.z*controlInWorld.m23;
            vec = m_YVec;
        } else if (axis == PickedAxis.Z_AXIS) {
            m_ZVec.set(controlInWorld.m02, controlInWorld.m12, controlInWorld.m22);
            d = -m_ZVec.x*controlInWorld.m03 - m_ZVec.y*controlInWorld.m13 - m_ZVec.z*controlInWorld.m23;
            vec = m_ZVec;
        }
        rayPlaneIntersection(m_PointVec, direction, vec, d, m_T);
        m_HitPos.set(m_PointVec);
        m_HitPos.x += m_Direction.x*m_T[0];
        m_HitPos.y += m_Direction.y*m_T[0]; 
        m_HitPos.z += m_Direction.z*m_T[0]; 
        //vector from the control origin to the hit point
        m_RotVector.x = m_HitPos.x - controlInWorld.m03;
        m_RotVector.y = m_HitPos.y - controlInWorld.m13;
        m_RotVector.z =  m_HitPos.z - controlInWorld.m23;        
        double angle = 0;
        // The angle is unsigned and measured against the previous vector. It is signed by the
        // cross product component along the picked axis, after moving it into the unscaled control
        // frame. The reference then advances, so each call applies only the step since the last
        // call.
        angle = m_RotationRef.angle(m_RotVector); //the angle between the reference vector and the current vector
        m_RotCrossProduct.cross(m_RotationRef, m_RotVector); // cross product to get sign of rotation angle
        m_RotationRef.set(m_RotVector);
        //transform the cross product to the control frame to read the sign on the picked axis
        m_TmpTfx.set(controlInWorld);
        m_TmpTfx.setScale(1.0);
        m_TmpTfx.invert();
        m_TmpTfx.transform(m_RotCrossProduct);
        double sign = 1.0;
        if (axis == PickedAxis.X_AXIS) {
            sign = Math.signum(m_RotCrossProduct.x);
            m_TotalAngleFromStart += sign*angle;
        } else if (axis == PickedAxis.Y_AXIS) {
            sign = Math.signum(m_RotCrossProduct.y);
            m_TotalAngleFromStart += sign*angle;
         } else if (axis == PickedAxis.Z_AXIS) {
            sign = Math.signum(m_RotCrossProduct.z);
            m_TotalAngleFromStart += sign*angle;
        }
        // The rotation is applied in the current axis control mode frame, so the sign convention
        // above must use that same frame.
        rotateInAxisMode(axis, sign*angle);
        return m_TotalAngleFromStart;
    }


    /**
     * Computes the ray parameter t where the ray hits the plane normal.p + d = 0; returns false if the ray is parallel to the plane
     */
    private boolean rayPlaneIntersection(Vector3d posOrig, Vector3d ray, Vector3d normal, double d, double[] t) {
        // Returns t with origin + t*ray on the plane. For a zero dot product t is left unchanged
        // and false is returned.
        double nominator = ray.dot(normal);
        
        if (nominator == 0)
            return false;

        t[0] = -(posOrig.dot(normal)+d) / nominator;

        return true;
    }
    
    
    /** 
     * Recursively collects all controllable shapes below the group into the list.
     * A shape is added only if it is not already in the list.
     * @param group - the group to search
     * @param controlledShapes LinkedList to insert found shapes into
     * @param getHidden if true, then also the hidden shapes are added
     * @return the list passed in
     */    
    public static LinkedList<ControllableShape3D> recurseAllControlledShapes(Group group, LinkedList<ControllableShape3D> controlledShapes, boolean getHidden) 
    {        
        Object o;
        ControllableShape3D cs;
        Group g;
        LinkedList<ControllableShape3D> css;
        // Walks the whole subtree. Duplicates are skipped with contains(), so a shape reachable
        // twice is listed once. Hidden shapes are included only when getHidden is true.
        Enumeration e = group.getAllChildren();
        while(e.hasMoreElements())
        {
            o = e.nextElement();
            if (o instanceof ControllableShape3D) {
                cs = (ControllableShape3D)o;
                if (!controlledShapes.contains(cs)) {
                    if (getHidden || cs.isVisible()) {
                        controlledShapes.add(cs);
                    }
                }
            }
            if (o instanceof Group) {
                g = (Group)o;
                // The recursive call adds into the same list and returns it, so this loop finds
                // every element already present.
                css = recurseAllControlledShapes(g, controlledShapes, getHidden);
                for (ControllableShape3D cs2 : css) {
                    if (!controlledShapes.contains(cs2)) {
                        if (getHidden || cs2.isVisible()) {
                            controlledShapes.add(cs2);
                        }
                    }
                }
            }
        }
        return controlledShapes;
    }       
    
    public static LinkedList<ControllableShape3D> recurseAllControlledShapes(Group group, LinkedList<ControllableShape3D> controlledShapes) 
    {
        return recurseAllControlledShapes(group, controlledShapes, true);
    }
    
    /** returns the selected shape, or the only visible shape if none is selected, else null */
    public static ControllableShape3D getSelectedOrOnlyShape(Group group) {
       // Falls back to the only visible shape so a single model can be operated on without
       // selecting it. Two or more visible shapes without a selection give null.
       ControllableShape3D cs = ControllableShape3D.getSelectedControlledShape(group);
       if (cs == null) {
            LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
            ControllableShape3D.recurseAllControlledShapes(group, csList, false);
            if (csList.size() == 1) cs = csList.getFirst();
            csList.clear();
            csList = null;
       }
       return cs;
    }

    /** returns the selected shape if there is one selected or null if none is selected (first found selected one is returned) */
    public static ControllableShape3D getSelectedControlledShape(Group group)
    {
        return getSelectedControlledShape(group, false);
    }
   
    /** returns the selected shape if there is one selected or null if none is selected (first found selected one is returned) */
    public static ControllableShape3D getSelectedControlledShape(Group group, boolean getHidden)
    {
        Object o;
        ControllableShape3D cs;
        Group g;
        // Depth-first: the first selected and visible match in child order is returned. Hidden
        // selected shapes count only if getHidden is true.
        Enumeration e = group.getAllChildren();
        while(e.hasMoreElements())
        {
            o = e.nextElement();
            if (o instanceof ControllableShape3D) {
                cs = (ControllableShape3D)o;
                if (cs.isSelected()) {
                    if (getHidden || cs.isVisible()) {
                        return cs;
                    }
                }
            }
            if (o instanceof Group) {
                g = (Group)o;
                cs = getSelectedControlledShape(g, getHidden);
                if (cs != null) {
                    return cs;
                }
            }
        }
        return null;
    }
    
    public static ControllableShape3D getControllableShapeWithImageId(Group group, int imageId)
    {
        Object o;
        ControllableShape3D cs;
        Group g;
        Enumeration e = group.getAllChildren();
        while(e.hasMoreElements())
        {
            o = e.nextElement();
            if (o instanceof ControllableShape3D) {
                cs = (ControllableShape3D)o;
                // The group's user data must be a SurfaceModel. A shape without one fails here
                // instead of being skipped.
                SurfaceModel sm = (SurfaceModel)cs.getUserData();
                if (sm.getSurfaceParams() != null) {
		    int surfModelImageId = sm.getSurfaceParams().getImageID();
		    if (surfModelImageId == imageId) {
			return cs;
		    }
		}
            }
            if (o instanceof Group) {
                g = (Group)o;
                cs = getControllableShapeWithImageId(g, imageId);
                if (cs != null) {
                    return cs;
                }
            }
        }
        return null;
    }

    /** creates the Switch carrying the control widget shared by all controllable shapes */
    public static Switch getControlWidget()
    {
        // Builds the single widget shared by all shapes and stores it in statics. It must run
        // before setShowCoordSys(), and before any move, which writes m_TfxGroupControlFrame.
        // Calling it again replaces the shared groups.
        m_ControlWidgetSwitch = new Switch(Switch.CHILD_MASK);
        m_ControlWidgetSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ControlWidgetSwitch.setWhichChild(Switch.CHILD_NONE);
        //transform for the control frame
        m_ControlInWorldTfx = new Transform3D();
        m_TfxGroupControlFrame = new TransformGroup(m_ControlInWorldTfx);
        m_TfxGroupControlFrame.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE); //needed setTransform()
        m_OrderedControlGroup = ControllableShape3D.getAxisControlShapeGroup();
        m_TfxGroupControlFrame.addChild(m_OrderedControlGroup); 
        m_ControlWidgetSwitch.addChild(m_TfxGroupControlFrame);
        return m_ControlWidgetSwitch;
    }
    
    @Override
    public String toString() {
        return m_Name;
    }

    /** set the new object to be attached to this one */
    public void setAttachedObject(Object o) {
        m_AttachedObject = o;
    }
            
    /** gets the object to be attached to this one */    
    public Object getAttachedObject() {
        return m_AttachedObject;
    }
    
    /** Add new objects that want to know when this one has its selected state changed */
    public void addSelectionListener(CSSelectionListener selectionListener) {
        // The contains check keeps listeners unique, so a listener is notified once even if added
        // twice.
        if (!m_SelectionListeners.contains(selectionListener)) m_SelectionListeners.add(selectionListener);
    }
    /** Remove objects that want to know when this one has its selected state changed */
    public void removeSelectionListener(CSSelectionListener selectionListener) {
        if (m_SelectionListeners.contains(selectionListener)) m_SelectionListeners.remove(selectionListener);
    }
    /** Remove all objects that target the selection state of this one */    
    public void removeAllSelectionListeners() {
        m_SelectionListeners.clear();
    }
    
    /** Add new objects that want to know when this one has its visibility state changed */
    public void addVisibilityListener(CSVisibilityListener visibilityListener) {
        if (!m_VisibilityListeners.contains(visibilityListener)) m_VisibilityListeners.add(visibilityListener);
    }
    /** Remove objects that want to know when this one has its visibility state changed */
    public void removeVisibilityListener(CSVisibilityListener visibilityListener) {
        if (m_VisibilityListeners.contains(visibilityListener)) m_VisibilityListeners.remove(visibilityListener);
    }
    /** Remove all objects that target the visibility state of this one */    
    public void removeAllVisibilityListeners() {
        m_VisibilityListeners.clear();
    }
}
