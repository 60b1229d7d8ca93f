/*
 * Builds and drives a Java 3D scene that shows a volume in one of two modes: a texture renderer
 * that creates its own canvas, universe, off-screen canvas and mouse handling, or a ray-trace mode
 * that only builds the scene on the canvas and universe it is given. The constructor first
 * registers named attributes in a Context, then builds the scene graph and hangs branches for
 * planes, nerves, implants, regions, overlays and measurements under a dynamic attach group,
 * mostly behind Switch nodes whose child order the visibility code depends on. Callers push models
 * in through the update methods, which compare them with id-keyed maps and add or detach
 * BranchGroups named by the id. Calling update() posts an event that an internal behavior answers
 * with doUpdate, which copies the toggle attributes onto the switches. Mouse handlers and
 * changeView keep rotation, tilt, cut and scale in step with the ImageController and rewrite the
 * view platform transform from them.
 */
package torrotor.renderer;

import belsatec.uikit.RenderInit;
import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfigTemplate;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import obrevex.OffScreenCanvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Geometry;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PickRay;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.media.j3d.WakeupCondition;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnBehaviorPost;
import javax.media.j3d.WakeupOr;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.uikit.UITools;

import torrotor.implant.ImplantModel;
import torrotor.implant.PlanController;
import torrotor.implant.RotationMatrix;
import torrotor.module.ImageController;
import torrotor.panoramic.RegionModel;
import torrotor.panoramic.SplineModel;
import torrotor.renderer.attributes.ChoiceAttr;
import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.CoordAttr;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.IntAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.renderer.attributes.StringAttr;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.surfacescan.ProFaceImage;
import torrotor.surfacescan.ProFaceImageControl;
import torrotor.surfacescan.ProFaceImageReader;
import torrotor.ui.Vec3;

import ralradex.tools.Obfuscator;
import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types.RawImage;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.Overlay;

/**
 * Renderer object.
 * Does a lot of things related to 3D dialog
 */
public class CubeRenderer implements VolRendListener, MouseBehaviorCallback {
	/**
	 * Plane index constants; ALL_PLANES is the value that follows the three single-axis planes.
	 */
	static public int X_PLANE = 0;
	static public int Y_PLANE = 1;
	static public int Z_PLANE = 2;
	static public int ALL_PLANES = 3;

	//event id
	static final int POST_AWT_CHANGE = 4;
	/**
	 * Multiplier from on-screen to off-screen pixels, used both when sizing the off-screen
	 * Screen3D and when rendering a snapshot; at 1 a snapshot has exactly the canvas size, e.g.
	 * 800x600 stays 800x600.
	 */
	private static final int OFF_SCREEN_SCALE = 1;

	@SuppressWarnings("unused")
	boolean timing = false;
	boolean debug = false;
	/**
	 * When true, doUpdate shows the 3D panoramic surface and its wireframe instead of the flat
	 * panoramic plane; it is written only through setPanorama3dMode and read on the next doUpdate.
	 */
	boolean m_PanoramicAutofocus = false;
	//boolean to determine if Direct3D is used
	boolean m_Direct3D = false;

	/**
	 * Voxel data holder; initContext creates it on the first call and only resets its data
	 * afterwards, and it must exist before the Axis2DRenderer and the scene graph are built
	 * because both read it.
	 */
	Volume                m_Volume;
	Axis2DRenderer        m_Axis2DRenderer;
	View                  view;
	/**
	 * Behavior that runs doUpdate when POST_AWT_CHANGE is posted; it is created inside
	 * createSceneGraph, so update() works only once the scene has been built.
	 */
	UpdateBehavior        updateBehavior;
	/**
	 * Mouse translation behavior attached to objectGroup; updateViewOperations copies the
	 * controller's stored translation into it so a restored view also restores the pan.
	 */
	MyMouseTranslate      m_MouseTranslate;
	/**
	 * Visibility switches, one per kind of scene content; their children are created by the
	 * create…BranchGP methods and createSceneGraph, and doUpdate sets most of their visible
	 * children from the toggle attributes.
	 */
	Switch                coordSwitch,
	voiBoxSwitch,
	m_ImplantSwitch,
	m_ExplorerPlaneSwitch,
	m_PanoramicPlaneSwitch,
	m_TMJPlaneSwitch,
	m_MeasurementSwitch,
	m_NerveSwitch,
	m_OverlaySwitch,
	m_RegionSwitch;
	/**
	 * Mask switch over the sphere, cylinder and box helpers from createSTLImportBranchGP, in that
	 * child order, so mask bits 0, 1 and 2 select them; it starts with all three hidden.
	 */
	public Switch         m_STLImportSwitch;
	BranchGroup           m_PanoramicBranch;
	/**
	 * Transform groups of the three helper primitives; they are public and allow transform writes
	 * and child changes, so outside code can move them and swap their content while the scene is
	 * live.
	 */
	public TransformGroup m_SphereTransformGroup,      //STL Import
	m_CylinderTransformGroup,  //STL Import
	m_BoxTransformGroup;       //STL Import
	Appearance            m_SphereAppearance,
	m_CylinderAppearance,
	m_BoxAppearance;
	Switch                planeSwitch;
	/**
	 * Light whose direction changeView rewrites on each view change so it follows the camera; it
	 * is added to the scene only in texture mode.
	 */
	DirectionalLight      m_DirectionalLight;
	/**
	 * Outline built from the volume's VOI coordinates; voiBoxSwitch shows or hides it according to
	 * voiBoxAttr.
	 */
	Shape3D               m_VoiBoxShape;
	/**
	 * Plane shapes created by the create…PlaneBranchGP methods from the matching *ValueAttr
	 * fields; the update…Planes methods push fresh attribute values into them.
	 */
	PlanarShape           m_XPlane,
	m_YPlane,
	m_ZPlane,
	m_SagittalPlane,
	m_AxialPlane;
	PanoramicShape        m_PanoramicPlane;
	// 3d-panoramic
	PanoramicShape3D      m_PanoramicPlane3D;
	CrossSecShape         m_CrossSecPlane;
	PlanarShape           m_AxialTMJPlane;
	CrossSecShape         m_RightPAPlane,
	m_LeftPAPlane,
	m_RightCrossPlane,
	m_LeftCrossPlane;
	// main TransformGroup
	TransformGroup        objectGroup;
	/**
	 * In texture mode it shifts the unit-cube volume by m_TextureRenderingOffset so its centre
	 * sits at the origin; it is also handed to each ControlledImplant3D, and resetImage restores
	 * its offset.
	 */
	TransformGroup        centerGroup;
	TransformGroup        controlWidgetGroup;
	/**
	 * Holds the implant control widgets: child 0 is the axis widget inside m_ControlInWorldTfxGrp
	 * and child 1 the swing widget; setWhichChild(-1) hides both. The children exist only if
	 * m_CreateImplantControls was true when the scene was built.
	 */
	Switch                m_ControlWidgetSwitch;
	Transform3D           m_ControlInWorldTfx;
	/**
	 * Writable transform group that holds the axis widget; each ControlledImplant3D receives it so
	 * it can place the widget at its implant.
	 */
	TransformGroup        m_ControlInWorldTfxGrp;
	OrderedGroup          m_OrderedControlGroup;
	/**
	 * Interactive controllers for implants, one per implant id; an abutment is attached to its
	 * implant's controller with setAddition and is not listed here, so it moves with the implant.
	 */
	Vector<ControlledShape3D> m_ControlledShapes = new Vector<ControlledShape3D>();
	/**
	 * Axis picked on the last mouse press in axis mode; every Ctrl+Shift drag until the next press
	 * uses it as the drag direction.
	 */
	ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
	/**
	 * Control part picked on the last mouse press in swing mode; it decides whether a drag rotates
	 * the bottom or top point or translates the whole shape.
	 */
	ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;
	/**
	 * Last mouse position, written on press and at the end of each drag event, so Ctrl+Shift drags
	 * move implants by the delta since the previous event rather than since the press.
	 */
	Point                 m_Anchor = new Point(-1, -1);
	/**
	 * Set while a Ctrl+Shift drag moves implants and cleared on mouse release.
	 */
	boolean               m_Controlled = true;
	/**
	 * Attach points emptied by clearAttach before setup; m_DynamicAttachGroup receives the plane,
	 * nerve, implant, region and overlay branches built at runtime.
	 */
	Group                 staticAttachGroup;
	Group                 m_DynamicAttachGroup;
	/**
	 * In texture mode the constructor replaces this with a canvas it creates; in ray-trace mode it
	 * stays the canvas passed in.
	 */
	public Canvas3D       canvas;
	SimpleUniverse        universe;
	/**
	 * Off-screen twin of canvas attached to the same view, so it renders the same scene from the
	 * same camera; it exists only in texture mode.
	 */
	OffScreenCanvas3D     offScreenCanvas3D;
	/**
	 * Attribute registry; names given in initContext are looked up again by string in the
	 * update…Planes methods, so both spellings must stay identical.
	 */
	Context               m_Context;
	StringAttr            dataFileAttr;

	/**
	 * Visibility toggles; doUpdate maps each one onto a switch mode or onto one mask bit of a
	 * plane switch.
	 */
	ToggleAttr            m_XPlaneAttr,
	m_YPlaneAttr,
	m_ZPlaneAttr,
	m_SagittalPlaneAttr,
	m_AxialPlaneAttr,
	m_PanoramicPlaneAttr,
	m_CrossSecPlaneAttr,
	m_AxialTMJPlaneAttr,
	m_RightPAPlaneAttr,
	m_LeftPAPlaneAttr,
	m_RightCrossPlaneAttr,
	m_LeftCrossPlaneAttr,
	coordSysAttr;
	/**
	 * Public toggles read at many places: perspectiveAttr also selects the pick-ray math in
	 * createPickRay, and implantAttr gates implant picking, dragging and the control widgets.
	 */
	public ToggleAttr     voiBoxAttr,
	perspectiveAttr,
	measurementAttr,
	nerveAttr,
	implantAttr,
	// it is possible to set as pseudo-View on CubeRenderer
	pseudoAttr,
	showOverlaysAttr,
	showOverlayListAttr;

	DoubleAttr            transparencyAttr;
	CoordAttr             viewPtAttr;
	ChoiceAttr            displayAxisAttr;
	IntAttr               m_ThresholdAttr,
	m_Threshold2Attr,
	m_MaxGreyAttr;
	PlanarShapeAttr       m_XPlaneValueAttr,
	m_YPlaneValueAttr,
	m_ZPlaneValueAttr,
	m_SagittalPlaneValueAttr,
	m_AxialPlaneValueAttr,
	m_AxialTMJPlaneValueAttr;
	PanoramicShapeAttr    m_PanoramicPlaneValueAttr;
	CrossSecShapeAttr     m_CrossSecPlaneValueAttr,
	m_RightPAPlaneValueAttr,
	m_LeftPAPlaneValueAttr,
	m_RightCrossPlaneValueAttr,
	m_LeftCrossPlaneValueAttr;
	/**
	 * Id-keyed shapes already in the scene; each entry is paired with a BranchGroup whose name is
	 * the id as a string under the matching switch, which is how removeNerve, removeImplant and
	 * removeRegion find the node to detach.
	 */
	Hashtable<Integer,NerveShape> m_Nerves = new Hashtable<Integer,NerveShape>();
	Hashtable<Integer,ImplantShape> m_Implants = new Hashtable<Integer,ImplantShape>();
	Hashtable<Integer, ImplantShape> m_STLImplants = new Hashtable<Integer, ImplantShape>();
	HashMap<Integer, RegionShape> m_Regions = new HashMap<Integer, RegionShape>();
	/**
	 * Loaded STL objects keyed by the implant's source file, not by the resolved file name, so
	 * implants sharing a source skip loading; nothing in this class removes entries.
	 */
	Hashtable<String, STLObjectJ3D> m_StlCache = new Hashtable<String, STLObjectJ3D>();
	/**
	 * Ordered group, so children draw in index order. In texture mode index 0 is the volume
	 * rendering branch and surface overlays are inserted after it by descending threshold through
	 * findOverlayPosition.
	 */
	OrderedGroup          m_OverlayGroup;
	/**
	 * Returned by getOverlayGroup; in texture mode it wraps m_TfxGroupRendering, while in
	 * ray-trace mode it sits inside that transform group.
	 */
	BranchGroup           m_BranchGroupRendering;
	// transformation for rendering
	TransformGroup        m_TfxGroupRendering;
	// transformation for overlays
	TransformGroup        m_TfxGroupOverlays;
	Background            m_Background;
	/**
	 * Largest of the x, y and z sizes given to setImageParameters; used as maxZ when flipping z
	 * for nerves and annotations and for the overlay centre offset.
	 */
	int                   m_CubeVoxelSize;
	double                m_CubePixelSize;
	TransparencyAttributes ta;
	/**
	 * Mouse position of the previous camera-drag event; cleared on press so the first drag event
	 * of a gesture produces zero delta instead of a jump.
	 */
	Point                 m_PreviousMousePoint = null;
	/**
	 * When true, doUpdate returns after its progress handling without touching any switch.
	 */
	boolean               restorePending;
	BranchGroup           m_Scene;
	LinkedList<Point>     ctrlPnts;

	/**
	 * Camera state: rotation about Z and tilt, both in radians, and the zoom factor; the mouse
	 * handlers and changeView(int) write them and changeView() builds the view from them.
	 */
	double                m_Rotation,
	m_Tilt,
	m_Scale = 1.0;
	/**
	 * Only x is used: the eye-distance offset, kept in [-2.0, -0.8] by right-drags and reset to
	 * -0.8 by resetImage.
	 */
	Vector3d              m_Trans = new Vector3d(-0.8, 0, 0);
	/**
	 * Shift of -0.5 on each axis that centres the unit-cube volume at the origin in texture mode.
	 */
	private static Vector3f m_TextureRenderingOffset = new Vector3f(-0.5f, -0.5f, -0.5f);
	/**
	 * Bounds of the box in which implants may be moved; these are static, so all instances share
	 * them, and updateControllableVolume and setRawImage overwrite them in place before passing
	 * them to ControlledShape3D.
	 */
	private static Point3d m_ControlVolMin = new Point3d(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
	private static Point3d m_ControlVolMax = new Point3d(1 + m_TextureRenderingOffset.x, 1 + m_TextureRenderingOffset.y, 1 + m_TextureRenderingOffset.z);
	/**
	 * Listeners built by makeMouseListeners; only the texture-mode constructor registers them on
	 * the canvas.
	 */
	MouseWheelListener    m_MouseWL = null;

	MouseAdapter m_MouseListener = null;
	MouseMotionAdapter m_MouseMotionListener = null;

	private ImageController m_ImageController;
	/**
	 * 0 selects the texture renderer and 1 the ray-trace renderer; any non-zero value takes the
	 * ray-trace setup in the constructor, while other code tests for 0 or 1 explicitly.
	 */
	private int           m_RendererType;
	/**
	 * Read by createSceneGraph to decide whether the control widgets are built, so it must be set
	 * before the scene exists; the constructor assigns it before any setup call.
	 */
	public boolean        m_CreateImplantControls = true;
	private BoundingSphere m_Bounds;
	/**
	 * Set by setCephDialog; 3D photo overlays then get transparency 1.0 written to their Overlay
	 * model.
	 */
	private boolean       m_IsCephDialog = false;

	/**
	 * Colour lookup table handed to the Context in initContext.
	 */
	static final int []	defcolors = {
        -16777216, -16711423, -16645887, -16580095, -16514559, -16448766, -16383230,
        -16317693, -16251901, -16186364, -16120572, -16055036, -15989243, -15923707, -15857914, -15792378,
        -15726586, -15661049, -15595257, -15529720, -15463928, -15398392, -15332599, -15267063, -15201271,
        -15135734, -15069942, -15004405, -14938613, -14873076, -14807284, -14741748, -14675955, -14610419,
        -14544627, -14479090, -14413298, -14347761, -14281969, -14216433, -14150896, -14085104, -14019567,
        -13953775, -13888238, -13822446, -13756910, -13691117, -13625581, -13559789, -13494252, -13428460,
        -13362923, -13297131, -13231595, -13165802, -13100266, -13034473, -12968937, -12903145, -12837608,
        -12771816, -12706279, -12640487, -12574950, -12509158, -12443622, -12377829, -12312293, -12246500,
        -12180708, -12115172, -12049379, -11983843, -11918050, -11852258, -11786722, -11720929, -11655393,
        -11589600, -11524064, -11458272, -11392479, -11326943, -11261150, -11195358, -11129822, -11064029,
        -10998237, -10932700, -10866908, -10801372, -10735579, -10669787, -10604250, -10538458, -10472666,
        -10407129, -10341337, -10275544, -10210008, -10144216, -10078423, -10012887, -9947094, -9881302, -9815766,
        -9749973, -9684181, -9618388, -9552852, -9487060, -9421267, -9355731, -9289938, -9224146, -9158354,
        -9092817, -9027025, -8961232, -8895696, -8829904, -8764111, -8698319, -8632526, -8566990, -8501198,
        -8435405, -8369869, -8304076, -8238284, -8172492, -8106699, -8041163, -7975370, -7909578, -7844042,
        -7777993, -7712457, -7646664, -7580872, -7515336, -7449543, -7383751, -7317958, -7252422, -7186374,
        -7120837, -7055045, -6989252, -6923460, -6857668, -6792131, -6726339, -6660546, -6594754, -6529218,
        -6463169, -6397633, -6331840, -6266048, -6200256, -6134719, -6068671, -6003134, -5937086, -5871550,
        -5805757, -5739965, -5674172, -5608636, -5542588, -5477051, -5411259, -5345466, -5279674, -5213882,
        -5148089, -5082553, -5016504, -4950968, -4885176, -4819383, -4753591, -4687798, -4622006, -4556214,
        -4490421, -4424372, -4358577, -4292784, -4226734, -4160684, -4094889, -4028839, -3963045, -3896739,
        -3830944, -3764894, -3699100, -3633050, -3566999, -3500949, -3434899, -3369105, -3303054, -3237004,
        -3170953, -3105159, -3039108, -2973315, -2907008, -2841213, -2775163, -2709113, -2643062, -2577011,
        -2510961, -2444911, -2378859, -2313065, -2246759, -2180708, -2114913, -2048862, -1982556, -1916761,
        -1850710, -1784659, -1718609, -1652558, -1586507, -1520200, -1454150, -1388355, -1322304, -1255997,
        -1189946, -1123895, -1058101, -991793, -925742, -859691, -793385, -727333, -661282, -595487, -529180,
        -463130, -397078, -331027, -264720, -198669, -132617, -66566, -259
    };

	/**
	 * Last image passed to setRawImage.
	 */
	RawImage                  m_RawImage;
	/**
	 * Factors written by setImageParameters and setRawImage and read when scaling nerves, implants
	 * and annotations into scene units.
	 */
	volatile int              m_RendererFactor;
	volatile int              m_TexFactor;
	/**
	 * Reciprocal of the x slice count after the texture factor, as computed at the end of
	 * setImageParameters.
	 */
	double                    m_SpaceVal;
	/**
	 * Slice count along z after dividing by the renderer factor.
	 */
	int                       m_MaxZ;

	/**
	 * constructor
	 * @param imageController
	 * @param rendererType
	 * @param icanvas
	 * @param iuniverse
	 * @param createImplantControls
	 */
	public CubeRenderer(
			ImageController imageController,
			int rendererType,
			Canvas3D icanvas,
			SimpleUniverse iuniverse,
			boolean createImplantControls) {

		// set image controller
		m_ImageController = imageController;

		// set type of renderer
		m_RendererType = rendererType;
		// create new ordered group
		m_OverlayGroup = new OrderedGroup();

		// context for attribute handling
		m_Context = new Context();
		canvas = icanvas;
		universe = iuniverse;
		m_CreateImplantControls = createImplantControls;

		// Must run before the Axis2DRenderer and the scene graph are created, because it creates
		// m_Volume, which both read.
		initContext();

		// texture renderer
		if (m_RendererType == 0) {

			m_Axis2DRenderer = new Axis2DRenderer(m_Context, m_Volume);

			// Picks the best Java 3D graphics configuration among those of the current device.
			GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config = gct3d.getBestConfiguration(
					UITools.getCurrentGraphicsDevice().getConfigurations());

			// Texture mode discards the canvas and universe passed in and builds its own from this
			// configuration.
			canvas = new Canvas3D(config) {};

			// Physical width is fixed at 1.75 and height follows the pixel aspect ratio, e.g.
			// 1920x1080 gives 1.75 by 0.984375; createPickRay later divides this width by the
			// canvas pixel width to get the size of one pixel.
			Dimension screenSize = canvas.getScreen3D().getSize();
			if (screenSize != null && screenSize.width != 0) {
				canvas.getScreen3D().setPhysicalScreenWidth(1.75);
				canvas.getScreen3D().setPhysicalScreenHeight(1.75 * screenSize.height
						/ screenSize.width);
			}
			// Logs the native Java 3D version reported by the new canvas.
			Map props=canvas.queryProperties();
			System.out.println("CubeRenderer:native version:"+props.get("native.version"));


			// Focus is requested so the canvas receives key and mouse events once shown.
			canvas.setFocusable(true);
			canvas.requestFocus();

			universe = new SimpleUniverse(canvas);

			// With the explicit policy the screen scale does not follow the physical screen size
			// set above; zoom comes from the scale changeView writes into the view platform
			// transform.
			universe.getViewer().getView().setScreenScalePolicy(View.SCALE_EXPLICIT);

			// make handlers for mouse and mouse wheel interactions
			makeMouseListeners();

			// Listeners are attached only here, so ray-trace mode gets no mouse interaction from
			// this class.
			canvas.addMouseWheelListener(m_MouseWL);
			canvas.addMouseListener(m_MouseListener);
			canvas.addMouseMotionListener(m_MouseMotionListener);

            // Runs after the universe exists, because it attaches the scene and an off-screen
            // canvas to that universe.
            setupSceneForTextureRendering();
		}
		else {
            // Uses the canvas and universe from the caller and does not attach the scene to the
            // universe; getScene returns it.
            setupSceneForRayTraceRendering();
        }
	}

	/**
	 * to identify if the dialog is a 3D ceph dialog
	 * @param value
	 */
	public void setCephDialog(boolean value) {

		m_IsCephDialog = value;
	}

	/**
	 * returns PickRay
	 * @param canvas
	 * @param x
	 * @param y
	 * @return
	 */
	private PickRay createPickRay(Canvas3D canvas, int x, int y) {

		// get information on projection mode
		boolean isParallelProjection = !perspectiveAttr.getValue();

		// Both points start in image-plate coordinates and are moved into world coordinates below.
		Point3d eye_pos = new Point3d();
		Point3d mouse_pos = new Point3d();
		Vector3d direction = null;

		// retrieves 3D point in Image Plate coordinates
		canvas.getCenterEyeInImagePlate(eye_pos);

		// returns pixel location in Image Plate coordinates
		canvas.getPixelLocationInImagePlate(x, y, mouse_pos);

		// Under parallel projection all rays are parallel, so the ray starts at the clicked point
		// on the view plane and runs along the view's forward axis.
		if (isParallelProjection) {

			// get the scale of physical screen (should work in most cases)
			double width = canvas.getScreen3D().getPhysicalScreenWidth();

			// World size of one pixel, e.g. physical width 1.75 over an 800-pixel canvas gives
			// 0.0021875.
			double pixelSize = width / canvas.getSize().getWidth();

			Transform3D viewTransform = new Transform3D();

			// Current camera placement, needed both to move the start point into world space and
			// to read the view direction.
			universe.getViewingPlatform()
					.getViewPlatformTransform().getTransform(viewTransform);

			Matrix4d matrix = new Matrix4d();

			viewTransform.get(matrix);

			// Pixel offsets from the canvas centre with y flipped, since AWT y grows downward;
			// e.g. x=500 on an 800-pixel canvas gives xpos 100 and eye_pos.x 0.21875.
			double xpos = x - canvas.getSize().getWidth() / 2.0;
			double ypos = canvas.getSize().getHeight() / 2.0 - y;

			eye_pos.x = xpos * pixelSize;					//setting x
			eye_pos.y = ypos * pixelSize;					//setting y
			eye_pos.z = 0.0;

			// Moves the point on the view plane into world coordinates.
			viewTransform.transform(eye_pos);

			// The third column of the view rotation is the view's +Z in world space; negated it
			// points into the scene.
			direction = new Vector3d(-matrix.m02, -matrix.m12, -matrix.m22);
		}
		else {
			// get the transform that maps points in the image plate
	        // coordinate system to Virtual World coordinates
			Transform3D motion = new Transform3D();
			// Perspective rays start at the eye and pass through the clicked pixel, both mapped
			// into world coordinates by the same transform.
			canvas.getImagePlateToVworld(motion);

			//transform eye_pos and mouse_pos to global coordinates
			motion.transform(eye_pos);
			motion.transform(mouse_pos);

			// creates a direction for the pickray
			direction = new Vector3d(mouse_pos);
			direction.sub(eye_pos);
		}

		// creates pick ray with origin and direction
		return new PickRay(eye_pos, direction);
	}

	/**
	 * creates mouse listeners: listener for mouse wheel,
	 * mouse key, mouse dragging
	 */
	private void makeMouseListeners() {
		// mouse wheel listener
		m_MouseWL = new MouseWheelListener() {
			// Each wheel event multiplies the scale by 1.1 for positive rotation or 0.9 otherwise,
			// clamped to [0.3, 1.5]; e.g. from 1.0 two positive steps give 1.21. The result is
			// stored in the controller, applied by changeView and passed to the control widgets.
			public void mouseWheelMoved(MouseWheelEvent e) {
				// zoom only if the mouse is over the canvas3d
				if (e.getSource() instanceof Canvas3D) {
					// Events whose source is a Canvas3D are ignored unless their screen position
					// lies inside this renderer's canvas; both the point and the canvas bounds are
					// converted to screen coordinates so they can be compared.
					Canvas3D c = (Canvas3D)e.getSource();
					Point mp = e.getPoint();
					SwingUtilities.convertPointToScreen(mp, e.getComponent());
					Rectangle rec = canvas.getBounds();
					Point cp1 = new Point(rec.x, rec.y);
					SwingUtilities.convertPointToScreen(cp1, canvas.getParent());
					rec.x = cp1.x;
					rec.y = cp1.y;
					if (!rec.contains(mp)) {
						return;
					}
				}

				if (e.getWheelRotation() > 0) {
					m_Scale = m_Scale * 1.1;
				}
				else {
					m_Scale = m_Scale * 0.9;
				}

				if (m_Scale < 0.3) {
					m_Scale = 0.3;
				}

				if (m_Scale > 1.5) {
					m_Scale = 1.5;
				}

				m_ImageController.setRendScale(m_Scale);

				// apply changed
				changeView();

				// set size of marker
				refreshControlledShapes();
			}

		};

		// mouse listener - clicks
		m_MouseListener = new MouseAdapter() {
			// Flag that selects between the two picking schemes below; it starts true.
			boolean isInMoveMode = true;

			// Records the anchor for Ctrl+Shift drags, then, if implants are shown, casts a pick
			// ray and decides whether the click hit a control handle or an implant's bounding box.
			@Override
			public void mousePressed(MouseEvent e) {
				// Clears the camera-drag point so the first drag after this press does not rotate
				// by the distance to an older position.
				m_PreviousMousePoint = null;

				m_Anchor.x = e.getX();
				m_Anchor.y = e.getY();

				if (!implantAttr.getValue()) {
					// controls not visible no need to do pickray
					return;
				}

				SceneGraphObject node = null;

				//create pickray from mouse click
				PickRay pickRay = createPickRay(canvas, e.getX(), e.getY());

				Point3d eyepos = new Point3d();
				Vector3d ray = new Vector3d();

				//return pick ray
				pickRay.get(eyepos, ray);

				// dist is an out-parameter for isAxisPicked; dMinDist keeps the nearest hit so far
				// as a ray parameter.
				double[] dist = new double[1];
				double dMinDist = Double.MAX_VALUE;
				double curDist = 0.0;

				// iterate over controlled shapes
				ControlledShape3D closestGroup = null;

				// flag for axis-control
				boolean hitControl = false;

				// Swing mode: a selected shape is first tested for its control parts, then each
				// shape is box-tested and the nearest box hit becomes closestGroup.
				if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {

					for (int i=0; i<m_ControlledShapes.size(); i++) {

						if (isInMoveMode && m_ControlledShapes.get(i).isSelected()) {
							m_SwingDragPoint = m_ControlledShapes.get(i).isSwingControlPicked(eyepos, ray);

							if (m_SwingDragPoint != ControlledShape3D.PickedControl.NONE) {
								// Hands the picked control and the press position to the shape
								// before any drag uses them.
								m_ControlledShapes.get(i).setControlPointReference(m_SwingDragPoint, e.getX(), e.getY());
								hitControl = true;
							}
						}

						//calling function with parameters: pickray origin and direction
						//return result = pick-point ( scale factor ) or -1 ( no hit )
						curDist = m_ControlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);

						// Keeps the nearest box hit; a negative result means the ray missed that
						// box.
						if (curDist >= 0.0 && curDist < dMinDist) {
							dMinDist = curDist;
							closestGroup = m_ControlledShapes.get(i);
						}
					}
				}
				else {

					// Axis mode: selected shapes are tested for an axis handle, and every shape is
					// box-tested as in swing mode.
					for (int i = 0; i < m_ControlledShapes.size(); i++) {
						if (!isInMoveMode) {
							//calling function with parameters: pickray origin and direction
							//return result = pick-point ( scale factor ) or -1 ( no hit )
							curDist = m_ControlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);

							if (curDist >= 0.0 && curDist < dMinDist) {
								dMinDist = curDist;
								closestGroup = m_ControlledShapes.get(i);
							}
						} else {
							// Only selected shapes show axis handles, so only they are tested for
							// an axis hit.
							if (m_ControlledShapes.get(i).isSelected()) {
								// to identify if the user has clicked on an axis handler - x, y or z
								ControlledShape3D.PickedAxis axis = m_ControlledShapes.get(i).isAxisPicked(eyepos, ray, dist);

								// An axis hit becomes the nearest distance, so a box only wins if
								// it is closer than the handle, and hitControl then leaves the
								// selection unchanged.
								if (dist[0] >= 0.0) {
									dMinDist = dist[0];
									hitControl = true;
								}

								// Written for each selected shape, also with a no-hit value, so
								// the last selected shape scanned decides the drag axis.
								m_AxisDragDirection = axis;
							}

							//calling function with parameters: pickray origin and direction
							//return result =  pick-point ( scale factor ) or -1 ( no hit )
							curDist = m_ControlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
							if (curDist >= 0.0 && curDist < dMinDist) {
								dMinDist = curDist;
								closestGroup = m_ControlledShapes.get(i);
							}
						}
					}
				}

				// A box hit without a handle hit makes that shape the only selected one; e.g.
				// clicking a second implant deselects the first.
				if (closestGroup != null && !hitControl) {
					//set all shape objects unselected
					for (int i = 0; i < m_ControlledShapes.size(); i++) {
						m_ControlledShapes.get(i).setSelected(false);
					}
					closestGroup.setSelected(true);

				} else if (!isInMoveMode && closestGroup == null) {
					// Outside move mode a click that hits nothing clears the selection; in move
					// mode such a click keeps the current selection.
					for (int i = 0; i < m_ControlledShapes.size(); i++) {
						m_ControlledShapes.get(i).setSelected(false);
					}
				}
			}

			// update the slices of the selected implants
			@Override
			public void mouseReleased(MouseEvent me) {

				if (!implantAttr.getValue()) {
					// controls not visible no need to do pickray
					return;
				}

				// Slices are recomputed once on release rather than on each drag step, and only
				// for selected implant controllers.
				for (int i = 0; i < m_ControlledShapes.size(); ++i) {

					if (  m_ControlledShapes.get(i).isSelected()
							&& (  m_ControlledShapes.get(i) instanceof ControlledImplant3D) ) {

						((ControlledImplant3D)m_ControlledShapes.get(i)).updateSlices();
					}
				}

				m_Controlled = false;
			}
		};

		// mouse listener - dragging
		m_MouseMotionListener = new MouseMotionAdapter() {
			// Alt only refreshes the widgets; Ctrl+Shift moves or turns selected implants while
			// implants are shown; any other drag moves the camera. The implant and camera paths
			// both end by updating the anchor, refreshing the widgets and calling changeView.
			public void mouseDragged(MouseEvent e) {

				if (e.isAltDown()) {
					refreshControlledShapes();
					return;
				}

				double dx = 0.0, dy = 0.0;

				// moving or rotating the selected implant
				if(	  e.isShiftDown() && e.isControlDown() ) {

					// drag and drop
					if (implantAttr.getValue()) {
						m_Controlled = true;

						// Deltas are taken from the anchor, which is reset at the end of each
						// event: dx is positive when the mouse moves left and dy when it moves
						// down, e.g. anchor (100,100) to (90,105) gives dx 10 and dy 5.
						dx = (short) (m_Anchor.x - e.getX());

						// The Y-origin is at top in AWT
						dy = -(m_Anchor.y - e.getY());

						// Swing mode: the part picked at press decides the action; bottom and top
						// points rotate from absolute mouse coordinates, the box handle translates
						// by the delta.
						if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {

							for (int i = 0; i < m_ControlledShapes.size(); ++i) {

	 							if (m_ControlledShapes.get(i) != null) {

	 								if (!m_ControlledShapes.get(i).isSelected()) continue;

	 								// top and bottom control of swing-shape
	 								if (m_SwingDragPoint == ControlledShape3D.PickedControl.BCP) {

	 									m_ControlledShapes.get(i).rotateBottomControlPoint(e.getX(), e.getY());
	 								} else
	 								if (m_SwingDragPoint == ControlledShape3D.PickedControl.TCP) {

	 									m_ControlledShapes.get(i).rotateTopControlPoint(e.getX(), e.getY());
	 								} else
	 								if (m_SwingDragPoint == ControlledShape3D.PickedControl.BOUNDING_BOX) {

	 									m_ControlledShapes.get(i).translateCP((int) dx, (int)dy);
	 								}
	 							}
	 						}
						}
						else {

							for (int i = 0; i < m_ControlledShapes.size(); ++i) {

								if (m_ControlledShapes.get(i) != null) {

									if (!m_ControlledShapes.get(i).isSelected()) continue;

									// Left button translates along the picked axis; any other
									// button rotates using that axis.
									if (SwingUtilities.isLeftMouseButton(e)) {

										m_ControlledShapes.get(i).translatePixels((int) dx, (int) dy, m_AxisDragDirection);
									}
									else {
										m_ControlledShapes.get(i).rotatePixels((int) dx, (int) dy, m_AxisDragDirection);
									}
								}
							}
						}
					}
				}
				else {

					// Camera drag: the delta is taken from the previous event and stays zero on
					// the first event after a press.
					if (m_PreviousMousePoint != null) {
						// drag and drop
						dx = e.getX() - m_PreviousMousePoint.getX();
						dy = e.getY() - m_PreviousMousePoint.getY();
					}

					// drag and drop
					m_PreviousMousePoint = e.getPoint();

					// left mouse button is pressed
					if (SwingUtilities.isLeftMouseButton(e)) {
						// 100 pixels turn the camera by one radian; e.g. dragging 50 pixels right
						// changes m_Rotation by -0.5.
						m_Rotation += -dx / 100.0;
						m_Tilt += -dy / 100.0;

						// only lower hemisphere
						if (m_Tilt > Math.toRadians(89.0)) {
							// The ±89° limit keeps the eye off the Z axis, where lookAt in
							// changeView, which uses Z as the up vector, would have no defined
							// orientation.
							m_Tilt = Math.toRadians(89.0);
						}

						// only upper hemisphere
						if (m_Tilt < Math.toRadians(-89.0)) {
							m_Tilt = Math.toRadians(-89.0);
						}

					} else if (SwingUtilities.isRightMouseButton(e)) {
						// right mouse button is pressed
						m_Trans.x = m_Trans.x + dy / 200.0;

						// Right-drag changes the eye offset by 1/200 per pixel, kept in [-2.0,
						// -0.8]; e.g. dragging up 40 pixels from -0.8 gives -1.0, while dragging
						// down from -0.8 stays at -0.8.
						if (m_Trans.x > -0.8) {
							m_Trans.x = -0.8;
						}

						if (m_Trans.x < -2.0) {
							m_Trans.x = -2.0;
						}

					}

					// The controller keeps these values so updateViewOperations can restore the
					// same camera later.
					m_ImageController.setRendRotation(m_Rotation);
					m_ImageController.setRendTilt(m_Tilt);
					m_ImageController.setRendCut(m_Trans.x);
				}

				m_Anchor.x = e.getX();
				m_Anchor.y = e.getY();

				// Widgets are refreshed before the view is rewritten, on each drag event.
				refreshControlledShapes();

				changeView();

			}
		};
	}

	/**
	 * Calls refresh on each controlled shape; the wheel and drag handlers call it after every zoom
	 * or drag.
	 */
	public void refreshControlledShapes() {

		for (int i = 0; i < m_ControlledShapes.size(); i++) {

			m_ControlledShapes.get(i).refresh();
		}
	}

	/**
	 * Valid only in texture mode, the only mode that creates m_Axis2DRenderer.
	 */
	public void resetAxisRenderer() {

		m_Axis2DRenderer.reset();
	}


	/**
	 * @param size
	 * @return
	 */
	public Canvas3D getCanvas(Dimension size) {

		// Resizes the canvas in place before returning it, so callers get the same canvas instance
		// at the requested size.
		canvas.setSize(size);
		return canvas;
	}


	/**
	 * Render the canvas offScreen using the image Viewer OffScreenCanvas
	 * @return bImage   the offScreen image - a clone of main canvas....
	 */
	public BufferedImage getCanvasImage() {

		// Set current location of main Canvas 3D for offScreenCanvas3D:
		Point loc = canvas.getLocationOnScreen();
		// Valid only in texture mode, where the off-screen canvas exists; it is placed at the
		// on-screen canvas location before each render.
		offScreenCanvas3D.setOffScreenLocation(loc);

		Dimension dim = canvas.getSize();
		// Scaling by 1 keeps the snapshot the size of the canvas.
		dim.width = dim.width * OFF_SCREEN_SCALE;
		dim.height = dim.height * OFF_SCREEN_SCALE;

		// get current size of canvas
		if (dim.width > 0 && dim.height > 0) {

			BufferedImage bImage = offScreenCanvas3D.doRender(dim.width, dim.height);
			return bImage;
		}
		// A canvas without area, e.g. before layout, yields a 1x1 image instead of a render.
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
	}


	/**
	 * Only posts an event; doUpdate runs later on the Java 3D behavior scheduler, not on the
	 * caller's thread.
	 */
	public void update() {
		updateBehavior.postId(POST_AWT_CHANGE);
	}

	void initContext() {

		// Each attribute is registered by name; later code finds several of them with getAttr
		// using these exact strings, e.g. "Z Values" in updateExplorerPlanes.
		m_XPlaneAttr = new ToggleAttr("X", false);
		m_Context.addAttr(m_XPlaneAttr);
		m_YPlaneAttr = new ToggleAttr("Y", false);
		m_Context.addAttr(m_YPlaneAttr);
		m_ZPlaneAttr = new ToggleAttr("Z", false);
		m_Context.addAttr(m_ZPlaneAttr);
		m_SagittalPlaneAttr = new ToggleAttr("Sagittal", false);
		m_Context.addAttr(m_SagittalPlaneAttr);
		m_AxialPlaneAttr = new ToggleAttr("Axial", false);
		m_Context.addAttr(m_AxialPlaneAttr);
		m_PanoramicPlaneAttr = new ToggleAttr("Panoramic", false);
		m_Context.addAttr(m_PanoramicPlaneAttr);
		m_CrossSecPlaneAttr = new ToggleAttr("Cross Sec", false);
		m_Context.addAttr(m_CrossSecPlaneAttr);
		m_AxialTMJPlaneAttr = new ToggleAttr("Axial TMJ", false);
		m_Context.addAttr(m_AxialTMJPlaneAttr);
		m_RightPAPlaneAttr = new ToggleAttr("Right PA", false);
		m_Context.addAttr(m_RightPAPlaneAttr);
		m_LeftPAPlaneAttr = new ToggleAttr("Left PA", false);
		m_Context.addAttr(m_LeftPAPlaneAttr);
		m_RightCrossPlaneAttr = new ToggleAttr("Right Cross", false);
		m_Context.addAttr(m_RightCrossPlaneAttr);
		m_LeftCrossPlaneAttr = new ToggleAttr("Left Cross", false);
		m_Context.addAttr(m_LeftCrossPlaneAttr);



		// The coordinate system starts visible; volume box, perspective, pseudo and overlay
		// toggles start off.
		coordSysAttr = new ToggleAttr("Coord Sys", true);
		m_Context.addAttr(coordSysAttr);
		voiBoxAttr = new ToggleAttr("Volume boundaries", false);
		m_Context.addAttr(voiBoxAttr);
		perspectiveAttr = new ToggleAttr("Perspective", false);
		m_Context.addAttr(perspectiveAttr);
		pseudoAttr = new ToggleAttr("Pseudo", false);
		m_Context.addAttr(pseudoAttr);

		showOverlaysAttr = new ToggleAttr("Show Overlays", false);
		m_Context.addAttr(showOverlaysAttr);
		showOverlayListAttr = new ToggleAttr("Show Overlay list", false);
		m_Context.addAttr(showOverlayListAttr);

		// Measurements, nerves and implants start visible.
		measurementAttr = new ToggleAttr("Measurement", true);
		m_Context.addAttr(measurementAttr);
		nerveAttr = new ToggleAttr("Nerve", true);
		m_Context.addAttr(nerveAttr);
		implantAttr = new ToggleAttr("Implant", true);
		m_Context.addAttr(implantAttr);

		transparencyAttr = new DoubleAttr("Transparency", 5.0);
		m_Context.addAttr(transparencyAttr);
		viewPtAttr = new CoordAttr("View Pt", new Point3d());
		m_Context.addAttr(viewPtAttr);
		// Default thresholds of 1024 and 2048 and a maximum grey value of 255; setRawImage
		// overwrites MaxGreyValue from the loaded image.
		m_ThresholdAttr = new IntAttr("Threshold", 1024);
		m_Context.addAttr(m_ThresholdAttr);
		m_Threshold2Attr = new IntAttr("Threshold2", 2048);
		m_Context.addAttr(m_Threshold2Attr);
		m_MaxGreyAttr = new IntAttr("MaxGreyValue", 255);
		m_Context.addAttr(m_MaxGreyAttr);

		m_XPlaneValueAttr = new PlanarShapeAttr("X Values", new Color(210, 0, 0, 50), new Vec3(0.5, 0.0, 1.0), new Vec3(0.0, 0.0, 1.0), new Vec3(0.0, 1.0, 0.0));
		m_Context.addAttr(m_XPlaneValueAttr);
		m_YPlaneValueAttr = new PlanarShapeAttr("Y Values", new Color(0, 210, 0, 50), new Vec3(0.0, 0.5, 1.0), new Vec3(0.0, 0.0, 1.0), new Vec3(1.0, 0.0, 0.0));
		m_Context.addAttr(m_YPlaneValueAttr);
		m_ZPlaneValueAttr = new PlanarShapeAttr("Z Values", new Color(30, 60, 200, 50), new Vec3(0.0, 0.0, 0.5), new Vec3(0.0, 1.0, 0.0), new Vec3(1.0, 0.0, 0.0));
		m_Context.addAttr(m_ZPlaneValueAttr);

		m_SagittalPlaneValueAttr = new PlanarShapeAttr("Sagittal Values", new Color(210, 0, 0, 50), new Vec3(0.5, 0.0, 1.0), new Vec3(0.0, 0.0, 1.0), new Vec3(0.0, 1.0, 0.0));
		m_Context.addAttr(m_SagittalPlaneValueAttr);
		m_AxialPlaneValueAttr = new PlanarShapeAttr("Axial Values", new Color(30, 60, 200, 50), new Vec3(0.0, 0.0, 0.5), new Vec3(0.0, 1.0, 0.0), new Vec3(1.0, 0.0, 0.0));
		m_Context.addAttr(m_AxialPlaneValueAttr);
		m_PanoramicPlaneValueAttr = new PanoramicShapeAttr("Panoramic Values",
				new Color(0, 210, 0, 50), null, 0, 0, 0.0);
		m_Context.addAttr(m_PanoramicPlaneValueAttr);
		m_CrossSecPlaneValueAttr = new CrossSecShapeAttr("Cross Sec Values", new Color(210, 0, 0, 50), null, 0.0, 0, 0, 0.0);
		m_Context.addAttr(m_CrossSecPlaneValueAttr);

		m_AxialTMJPlaneValueAttr = new PlanarShapeAttr("Axial TMJ Values", new Color(30, 60, 200, 50), new Vec3(0.0, 0.0, 0.5), new Vec3(0.0, 1.0, 0.0), new Vec3(1.0, 0.0, 0.0));
		m_Context.addAttr(m_AxialTMJPlaneValueAttr);
		m_RightPAPlaneValueAttr = new CrossSecShapeAttr("Right PA Values", new Color(0, 210, 0, 50), null, 0.0, 0, 0, 0.0);
		m_Context.addAttr(m_RightPAPlaneValueAttr);
		m_LeftPAPlaneValueAttr = new CrossSecShapeAttr("Left PA Values", new Color(0, 210, 0, 50), null, 0.0, 0, 0, 0.0);
		m_Context.addAttr(m_LeftPAPlaneValueAttr);
		m_RightCrossPlaneValueAttr = new CrossSecShapeAttr("Right Cross Values", new Color(210, 0, 0, 50), null, 0.0, 0, 0, 0.0);
		m_Context.addAttr(m_RightCrossPlaneValueAttr);
		m_LeftCrossPlaneValueAttr = new CrossSecShapeAttr("Left Cross Values", new Color(210, 0, 0, 50), null, 0.0, 0, 0, 0.0);
		m_Context.addAttr(m_LeftCrossPlaneValueAttr);

		// Hands defcolors to the context as its colour lookup table.
		m_Context.setColorLookupTable(defcolors);

		// On the constructor's call m_Volume is still null and is created; a later call keeps the
		// instance and only clears its data.
		if (m_Volume != null) {
			if(m_Volume.hasData()) {
				;
			}
			m_Volume.resetData();
		} else {
			m_Volume = new Volume(m_Context);
		}
	}

	/**
	 * Get the Axis2DRenderer.
	 * @return
	 */
	public Axis2DRenderer getAxis2DRenderer() {

		return m_Axis2DRenderer;
	}


	/**
	 * Get the Volume.
	 * @return
	 */
	public Volume getVolume() {

		return m_Volume;
	}

	/**
	 * Get the context.
	 * @return
	 */
	public Context getContext() {

		return m_Context;
	}


	/**
	 * Create a SceneGraph for ray tracer
	 */
	void setupSceneForRayTraceRendering() {
		// The scene is built but, unlike texture mode, neither compiled nor attached to the
		// universe here.
		m_Scene = createSceneGraph();


		// Empties both attach groups before adding branches, so a repeated setup does not
		// duplicate them.
		clearAttach();
		// Content branches are added first here; the planes follow last inside their own ordered
		// group.
		m_DynamicAttachGroup.addChild(createNerveBranchGP());
		m_DynamicAttachGroup.addChild(createImplantBranchGP());
		m_DynamicAttachGroup.addChild(createRegionBranchGP());
		m_DynamicAttachGroup.addChild(createSTLImportBranchGP());
		m_DynamicAttachGroup.addChild(createOverlayBranchGP());
		// Capabilities are set before the group is part of a live graph, which Java 3D requires.
		m_OverlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_OverlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_OverlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);


		// Inverse of the axis permutation that createSceneGraph puts on the scale group in this
		// mode: rows (0,1,0), (0,0,1), (1,0,0) map (x,y,z) to (y,z,x), so the inverse maps (x,y,z)
		// to (z,x,y).
		Transform3D tfx = new Transform3D();
		Matrix3d matrix = new Matrix3d(0, 1, 0, 0, 0, 1, 1, 0, 0);
		matrix.invert();
		tfx.set(matrix);
		m_TfxGroupRendering = new TransformGroup(tfx);
		m_BranchGroupRendering = new BranchGroup();
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_TfxGroupRendering.addChild(m_BranchGroupRendering);
		// The rendering transform becomes a child of the overlay ordered group, which is appended
		// after the content branches and before the planes.
		m_OverlayGroup.addChild(m_TfxGroupRendering);
		m_DynamicAttachGroup.addChild(m_OverlayGroup);

		OrderedGroup og = new OrderedGroup();
		og.addChild(createExplorerPlaneBranchGP());
		og.addChild(createPanoramicPlaneBranchGP());
		og.addChild(createTMJPlaneBranchGP());
		m_DynamicAttachGroup.addChild(og);

		// Puts current controllers into swing mode and shows the swing widget if a live controller
		// is selected.
		setSwingControlMode();
		showSwingControl();
	}


	/**
	 * Create a SceneGraph for 3D texture rendering
	 */
	void setupSceneForTextureRendering() {
		// Compiled before it goes live; anything added afterwards must be a BranchGroup with its
		// capabilities already set, because Java 3D only lets BranchGroups be added to a live
		// group.
		m_Scene = createSceneGraph();
		m_Scene.compile();
		// Starting camera placement; the first changeView call replaces it.
		universe.getViewingPlatform().setNominalViewingTransform();

	    // The off-screen canvas joins the view before the scene is attached.
	    createOffScreenCanvas(canvas);

		universe.addBranchGraph(m_Scene);
		view = universe.getViewer().getView();



		// Starts in parallel projection; doUpdate switches it according to perspectiveAttr.
		view.setProjectionPolicy(View.PARALLEL_PROJECTION);
		// Transparent geometry is sorted so the translucent planes and overlays blend in depth
		// order.
		view.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
		canvas.setDoubleBufferEnable(true);


		// In texture mode the planes come first and the content branches after them.
		clearAttach();
		m_DynamicAttachGroup.addChild(createExplorerPlaneBranchGP());
		m_DynamicAttachGroup.addChild(createPanoramicPlaneBranchGP());
		m_DynamicAttachGroup.addChild(createTMJPlaneBranchGP());
		m_DynamicAttachGroup.addChild(createNerveBranchGP());
		m_DynamicAttachGroup.addChild(createImplantBranchGP());
		m_DynamicAttachGroup.addChild(createRegionBranchGP());
		m_DynamicAttachGroup.addChild(createOverlayBranchGP());


		// Set before m_OverlayGroup goes live through bgOverlay, since they cannot be changed once
		// it is live.
		m_OverlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_OverlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_OverlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);


		// Overlays get their own transform, which setRawImage sets to the inverse of the volume
		// scale.
		BranchGroup bgOverlay = new BranchGroup();
		Transform3D tfx = new Transform3D();
		tfx.setScale(1.0);
		m_TfxGroupOverlays = new TransformGroup(tfx);
		m_TfxGroupOverlays.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_TfxGroupOverlays.addChild(m_OverlayGroup);
		bgOverlay.addChild(m_TfxGroupOverlays);
		m_DynamicAttachGroup.addChild(bgOverlay);


		// Volume rendering branch at index 0 of the overlay ordered group; surface overlays are
		// inserted only at positions above 0 or appended, so it stays first.
		m_BranchGroupRendering = new BranchGroup();
		Transform3D tfxVol = new Transform3D();
		tfxVol.setScale(1.0);
		m_TfxGroupRendering = new TransformGroup(tfxVol);
		m_TfxGroupRendering.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_TfxGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_TfxGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_TfxGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_BranchGroupRendering.addChild(m_TfxGroupRendering);
		m_OverlayGroup.addChild(m_BranchGroupRendering);

		// The 2D axis renderer draws its textured slices into this transform group, which
		// setRawImage scales.
		m_Axis2DRenderer.attach(m_TfxGroupRendering);

		setSwingControlMode();
		showSwingControl();
	}

	/**
	 * Get the Scene.
	 * @return
	 */
	public BranchGroup getScene() {
		return m_Scene;
	}

	/**
	 * Get the BranchGroup for Rendering Overlays.
	 * @return BranchGroup
	 */
	public BranchGroup getOverlayGroup() {
		// Returns m_BranchGroupRendering, the branch that holds the rendered volume.
		return m_BranchGroupRendering;
	}


	private OffScreenCanvas3D createOffScreenCanvas(Canvas3D onScreenCanvas3D) {

	    // Single buffering is enough for an off-screen target that is read back as an image.
	    GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
	    template.setDoubleBuffer(GraphicsConfigTemplate.UNNECESSARY);
	    GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
	    		.getBestConfiguration(template);

	    offScreenCanvas3D = new OffScreenCanvas3D(gc, true);
	    Screen3D sOn = onScreenCanvas3D.getScreen3D();
    	Screen3D sOff = offScreenCanvas3D.getScreen3D();
	    // An off-screen Screen3D has no real screen behind it, so its pixel size and physical size
	    // are copied from the on-screen one, keeping the same pixel-to-metre mapping for
	    // snapshots.
	    Dimension dim = sOn.getSize();
	    dim.width = dim.width * OFF_SCREEN_SCALE;
		dim.height = dim.height * OFF_SCREEN_SCALE;
	    sOff.setSize(dim);
	    sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth() * 1.0);
	    sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight() * 1.0);


	    // Must add offscreen canvas to view !!
	    universe.getViewer().getView().addCanvas3D( offScreenCanvas3D );

		return offScreenCanvas3D;
	}




	/**
	 * Change the view according to a key.
	 *
	 * @param viewKey
	 */
	public void changeView(int viewKey) {
		// Bit 2 picks a -90° or +90° base rotation, bit 1 shifts it 30° toward or away from 0, and
		// bit 4 tilts by +30° or -30°; e.g. key 5 gives rotation 60° and tilt 30°, key 2 gives
		// -120° and -30°.
		double r = 0.0,
		t = 0.0;

		if ((viewKey & 2) != 0) {
			r = r -90.0;

			if ((viewKey & 1) != 0) {
				r += 30.0;
			} else {
				r += -30.0;
			}
		} else {
			r = r + 90.0;

			if ((viewKey & 1) != 0) {
				r += -30.0;
			} else {
				r += 30.0;
			}
		}

		if ((viewKey & 4) != 0) {
			t += 30.0;
		} else {
			t += -30.0;
		}

		// Degrees are converted to radians and stored in the controller before the view is
		// rebuilt.
		m_Rotation = r * Math.PI / 180.0;
		m_Tilt = t * Math.PI / 180.0;

		m_ImageController.setRendRotation(m_Rotation);
		m_ImageController.setRendTilt(m_Tilt);

		changeView();
	}


	/**
	 * Pulls rotation, tilt, cut, scale and translation from the controller, the reverse of what
	 * the mouse handlers push, and rebuilds the view from them.
	 */
	public void updateViewOperations() {
		// read out rotation, tilt, ...
		m_Rotation = m_ImageController.getRendRotation();
		m_Tilt = m_ImageController.getRendTilt();
		double cut = m_ImageController.getRendCut();
		m_Trans.x = cut;
		m_Scale = m_ImageController.getRendScale();
		Vector3d translation = m_ImageController.getRendTranslation();
		// Translation goes into the mouse behavior and the implant movement box; rotation, tilt,
		// cut and scale are applied by changeView.
		m_MouseTranslate.setTranslation(translation);
		updateControllableVolume(translation);

		changeView();
	}


	/**
	 * Set the translation.
	 * @param translation
	 */
	public void setTranslation(Vector3d translation) {

		// Stores the translation and moves the implant movement box, but does not move objectGroup
		// itself.
		m_ImageController.setRendTranslation(translation);
		updateControllableVolume(translation);
	}


	/**
	 * Update the volume for controlling.
	 * @param translation
	 */
	private void updateControllableVolume(Vector3d translation) {
		// Box = (unit cube shifted by -0.5 plus half the translation) times 2, i.e. min = -1 + t
		// and max = 1 + t on each axis; e.g. t.x = 0.2 gives x from -0.8 to 1.2.
		final double ctrlVolScale = 2.0;
		// Reset from the offset first, because the static points are changed in place and would
		// otherwise add up earlier translations.
		m_ControlVolMin.set(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
		m_ControlVolMax.set(1 + m_TextureRenderingOffset.x, 1 + m_TextureRenderingOffset.y, 1 + m_TextureRenderingOffset.z);
		m_ControlVolMin.x += translation.x / 2;
		m_ControlVolMin.y += translation.y / 2;
		m_ControlVolMin.z += translation.z / 2;
		m_ControlVolMax.x += translation.x / 2;
		m_ControlVolMax.y += translation.y / 2;
		m_ControlVolMax.z += translation.z / 2;
		m_ControlVolMin.scale(ctrlVolScale);
		m_ControlVolMax.scale(ctrlVolScale);
		ControlledShape3D.setControllableVolume(m_ControlVolMin, m_ControlVolMax);
	}


	/**
	 * to change the background color in 3D dialog
	 * @param on
	 */
	public void onQuickshot(boolean on) {

		// set background to white/black
		if (on) {
			m_Background.setColor(new Color3f(Color.WHITE));
		} else {
			m_Background.setColor(new Color3f(Color.BLACK));
		}
	}


	/**
	 * Adjust the view according to m_Rotation and m_Tilt.
	 */
	public void changeView() {

		// Eye distance along +X before rotation is 2 + cut + (100·scale - 90)·0.005, floored at
		// 0.01; e.g. cut -0.8 with scale 1.0 gives 1.25, scale 1.5 gives 1.5, and cut -2.0 with
		// scale 0.3 hits the floor.
		double transx =  m_Trans.x;

    	double help = (100 * m_Scale - 30-60) * 0.005;

		transx += help;

    	// Keeps the eye from reaching or passing the look-at point at the origin, where lookAt
    	// would have no viewing direction.
    	if (transx <= -1.99) {
        	transx = -1.99;
    	}


    	Point3d eyePoint = new Point3d(2.0 + transx, 0.0, 0.0);

		Transform3D tm = new Transform3D();
		// Tilt rotates the eye about Y first and rotation then spins it about the vertical Z axis,
		// so tilt lifts the eye out of the XY plane.
		tm.rotY(m_Tilt);
		tm.transform(eyePoint, eyePoint);

		Transform3D rm = new Transform3D();
		rm.rotZ(m_Rotation);
		rm.transform(eyePoint, eyePoint);

		Transform3D viewTransform = new Transform3D();
		// lookAt yields the world-to-eye transform; inverting it gives the view platform
		// placement, whose scale is then set to m_Scale without changing its translation.
		viewTransform.lookAt(eyePoint, new Point3d(0.0, 0.0, 0.0),new Vector3d(0.0, 0.0, 1.0));
		viewTransform.invert();
		viewTransform.setScale(m_Scale);


		Matrix3f viewMatrix = new Matrix3f();
		Vector3f newDirection = new Vector3f();
		viewTransform.get(viewMatrix);


		// light shines along the viewing direction
		viewMatrix.getColumn(2, newDirection);
		newDirection.negate();
		m_DirectionalLight.setDirection(newDirection);


		// Rotation, tilt, cut and zoom all reach the camera through this single transform write.
		universe.getViewingPlatform().getViewPlatformTransform().setTransform(viewTransform);


	}


	/**
	 * Sets volume parameters
	 * @param xSize
	 * @param ySize
	 * @param zSize
	 * @param rendererFactor
	 * @param textureQuality
	 * @param pixelSize
	 */
	public void setImageParameters(int xSize, int ySize, int zSize, int rendererFactor, int textureQuality, double pixelSize) {

		// Largest dimension, e.g. 512x512x400 gives 512.
		m_CubeVoxelSize = Math.max(xSize, Math.max(ySize, zSize));
		m_CubePixelSize = pixelSize;

		m_RendererFactor = rendererFactor;
		// Quality 2 with an x size above 256 sets texture factor 2 and stores renderer factor 1;
		// every other case keeps texture factor 1 and the given renderer factor.
		switch (textureQuality) {
		case 2:

			if (xSize > 256) {

				m_TexFactor = 2;
				m_RendererFactor = 1;
			} else {
				m_TexFactor = 1;
			}

			break;

		default:
			m_TexFactor = 1;
			break;
		}

		// Integer division happens before conversion to double, e.g. 511 / 2 gives 255.0.
		double xDim = xSize / rendererFactor;
		double yDim = ySize / rendererFactor;
		double zDim = zSize / rendererFactor;
		m_SpaceVal = xDim;

		if (yDim > m_SpaceVal) {
			m_SpaceVal = yDim;
		}

		if (zDim > m_SpaceVal) {
			m_SpaceVal = zDim;
		}


		// Example: xSize 512, rendererFactor 2, quality 2 gives texture factor 2, xDim 256 and
		// m_SpaceVal 1/128; nerves and implants are then scaled by m_SpaceVal / 1 / 2 = 1/256.
		m_SpaceVal = 1 / (Math.floor(xDim) / m_TexFactor);		// now, it is a space value.
		// e.g. zSize 400 with renderer factor 2 gives 200.
		m_MaxZ = (int) Math.floor(zDim);			//max slice
	}

	/**
	 * Loads a new image into the texture renderer and rescales the scene to it; it needs objects
	 * that only the texture-mode setup creates, and rawImage must not be null because its values
	 * are read unconditionally below.
	 */
	public void setRawImage(
			RawImage rawImage,
			int rendererFactor,
			int textureQuality,
			double pixelSize) {


		if (rawImage != null) {
			if (m_Axis2DRenderer.m_First > 1) {
				// the raw image is not null,
				// this means that it may have been changed,
				// Axis2DRenderer has to call first()
				m_Axis2DRenderer.m_First = 1;
			}
		}

		System.out.println("CubeRenderer:setRawImage:resetting renderer planes");

		// Marks all three axis textures as not loaded and drops the texture arrays so the next
		// update rebuilds them from the new data.
		m_Axis2DRenderer.m_XAxisLoaded = false;
		m_Axis2DRenderer.m_YAxisLoaded = false;
		m_Axis2DRenderer.m_ZAxisLoaded = false;

		m_Axis2DRenderer.m_TextureVolume.m_XTexLoaded = false;
		m_Axis2DRenderer.m_TextureVolume.m_YTexLoaded = false;
		m_Axis2DRenderer.m_TextureVolume.m_ZTexLoaded = false;

		// reset textures
		m_Axis2DRenderer.m_TextureVolume.xTextures = null;
		m_Axis2DRenderer.m_TextureVolume.yTextures = null;
		m_Axis2DRenderer.m_TextureVolume.zTextures = null;

		m_MaxGreyAttr.set(rawImage.getMaxValue());

		// The context is reset before the volume receives the new data.
		m_Context.initialize();

		// The raw data is passed with height before width, then frame count, renderer factor and
		// texture quality.
		m_Volume.setRawData(
				rawImage.getData16(),
				rawImage.getHeight(),
				rawImage.getWidth(),
				rawImage.getNumFrames(), rendererFactor, textureQuality);

		m_RawImage = rawImage;
		m_RendererFactor = rendererFactor;
		m_Axis2DRenderer.reloadNeeded = true;

		// Volume branch scaled by frame count times pixel size and overlays by the reciprocal;
		// e.g. 400 frames at 0.2 give 80 and 1/80.
		Transform3D tfxRendering = new Transform3D();
		tfxRendering.setScale(rawImage.getNumFrames() * pixelSize);
		m_TfxGroupRendering.setTransform(tfxRendering);

		Transform3D tfxOverlay= new Transform3D();
		tfxOverlay.setScale(1/(rawImage.getNumFrames() * pixelSize));
		m_TfxGroupOverlays.setTransform(tfxOverlay);

		// Same box as updateControllableVolume with zero translation: -1 to 1 on each axis.
		final double ctrlVolScale = 2.0;
		m_ControlVolMin.set(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
		m_ControlVolMax.set(1 + m_TextureRenderingOffset.x, 1 + m_TextureRenderingOffset.y, 1 + m_TextureRenderingOffset.z);
		m_ControlVolMin.scale(ctrlVolScale);
		m_ControlVolMax.scale(ctrlVolScale);
		ControlledShape3D.setControllableVolume(m_ControlVolMin, m_ControlVolMax);

		// Posts a switch refresh and pushes the explorer plane values to their shapes.
		updateBehavior.postId(POST_AWT_CHANGE);
		this.updateExplorerPlanes();
	}


	/**
	 * Get the regions
	 * @return HashMap<Integer, RegionShape>
	 */
	public HashMap<Integer, RegionShape> getRegions() {

		return m_Regions;
	}


	/**
	 * Clears scene content and id maps first, then the context and volume, reloads the texture
	 * volume last in texture mode, and finally posts a switch refresh.
	 */
	public void resetImage() {
		System.out.println("CubeRenderer:resetImage");
		// A null key removes every measurement group.
		clearMeasurementAnnos(null);
		m_ImplantSwitch.removeAllChildren();
		// Maps are replaced rather than cleared, so a map obtained earlier from getRegions keeps
		// its old entries.
		m_Implants = new Hashtable<Integer, ImplantShape>();
		m_STLImplants = new Hashtable<Integer, ImplantShape>();
		m_NerveSwitch.removeAllChildren();
		m_Nerves = new Hashtable<Integer, NerveShape>();
		if (m_RegionSwitch != null)
			m_RegionSwitch.removeAllChildren();
		m_Regions = new HashMap<Integer, RegionShape>();
		removeOverlays();
		m_ControlledShapes.clear();

		// Reset scale (texture renderer):
		if (m_RendererType == 0) {

			// Restores the centre offset and scale, since centerGroup is writable and handed to
			// the implant controllers.
			Transform3D centerXform = new Transform3D();
			centerXform.setTranslation(m_TextureRenderingOffset);
			centerGroup.setTransform(centerXform);
			m_Scale = 1.0;
			m_ImageController.setRendScale(m_Scale);
		}
		// The eye offset returns to -0.8, the nearest value right-drags allow.
		m_Trans = new Vector3d(-0.8, 0.0, 0.0);
		m_ImageController.setRendCut(m_Trans.x);

		m_Context.initialize();

		m_Volume.resetData();

		if (m_RendererType == 0) {
			m_Axis2DRenderer.m_TextureVolume.reset();
			m_Axis2DRenderer.reload();
		}

		update();
	}

	/**
	 * Removes only the 3D photo overlays kept in m_OverlaySwitch; surface overlays in
	 * m_OverlayGroup stay.
	 */
	public void removeOverlays() {
		m_OverlaySwitch.removeAllChildren();
	}

	/**
	 * Update the planes in the registration dialog.
	 */
	public void updateExplorerPlanes() {
		// Reads the attributes by the names registered in initContext and pushes them into the
		// explorer plane shapes, which must already exist.
		m_ZPlane.setValues((PlanarShapeAttr) m_Context.getAttr("Z Values"));
		m_XPlane.setValues((PlanarShapeAttr) m_Context.getAttr("X Values"));
		m_YPlane.setValues((PlanarShapeAttr) m_Context.getAttr("Y Values"));
	}

	/**
	 * Update the planes in the panoramic dialog.
	 */
	public void updatePanoramicPlanes() {
		// Same lookup for the panoramic dialog planes; the shapes come from
		// createPanoramicPlaneBranchGP.
		m_SagittalPlane.setValues((PlanarShapeAttr) m_Context.getAttr("Sagittal Values"));
		m_AxialPlane.setValues((PlanarShapeAttr) m_Context.getAttr("Axial Values"));
		m_CrossSecPlane.setValues((CrossSecShapeAttr) m_Context.getAttr("Cross Sec Values"));
		m_PanoramicPlane.setValues((PanoramicShapeAttr) m_Context.getAttr("Panoramic Values"));
	}

	public void updatePanoramicAutofocusPlane() {
		// The 3D panoramic shape reads the same attribute as the flat panoramic plane.
		m_PanoramicPlane3D.setValues((PanoramicShapeAttr)m_Context.getAttr("Panoramic Values"));
	}

	/**
	 * Update the planes in the TMJ dialog.
	 */
	public void updateTMJPlanes() {
		m_AxialTMJPlane.setValues((PlanarShapeAttr) m_Context.getAttr("Axial TMJ Values"));
		m_RightPAPlane.setValues((CrossSecShapeAttr) m_Context.getAttr("Right PA Values"));
		m_LeftPAPlane.setValues((CrossSecShapeAttr) m_Context.getAttr("Left PA Values"));
		m_RightCrossPlane.setValues((CrossSecShapeAttr) m_Context.getAttr("Right Cross Values"));
		m_LeftCrossPlane.setValues((CrossSecShapeAttr) m_Context.getAttr("Left Cross Values"));
	}

	/**
	 * Update the nerves in a panoramic context.
	 * @param nerves visualizes them further...
	 */
	public void updateNerves(Hashtable<Integer, SplineModel> nerves, int dataDim, double pixelSize) {
		// Texture mode scales voxel coordinates by m_SpaceVal over both factors; ray-trace mode
		// uses the pixel size.
		double java3DScaling = m_SpaceVal / m_RendererFactor / m_TexFactor;
		int maxZ = m_CubeVoxelSize;

		// ray trace renderer
		if (m_RendererType == 1) {
			java3DScaling = pixelSize;
		}



		int index = 0;

		// A stored nerve whose id is missing from the new map is removed.
		if (!m_Nerves.isEmpty()) {
			Enumeration e = m_Nerves.keys();
			while(e.hasMoreElements()) {
				Integer nerveId = (Integer) e.nextElement();
				if (nerves.containsKey(nerveId) == false) {

					removeNerve(nerveId);

				}
			}
		}
		boolean create = false;

		Enumeration e = nerves.keys();
		while (e.hasMoreElements()) {

			Integer nerveId = (Integer) e.nextElement();

			SplineModel newNerve = nerves.get(nerveId);

			create = false;

			// A stored nerve is rebuilt only if its points, diameter in voxels or colour changed;
			// e.g. a 2.0 mm diameter at 0.25 mm pixels is compared as 8.
			if (m_Nerves.containsKey(nerveId)) {
				NerveShape storedNerve = m_Nerves.get(nerveId);
				if (storedNerve.changed(newNerve.getCtrlPoints(),
						(float) (newNerve.getDiameter() / pixelSize),
						newNerve.getColor())) {
					removeNerve(nerveId);
					create = true;
				}
			} else {
				// A new nerve needs at least two control points; shorter ones are not stored and
				// are tried again on the next call.
				if (newNerve.getCtrlPointCnt() > 1) {
					create = true;
				}
			}

			if (create) {
				LinkedList<Point3d> ctrlPnts = newNerve.getCtrlPoints();
				NerveShape nerveShape = new NerveShape(
						ctrlPnts, pixelSize,
						(float) (newNerve.getDiameter() / pixelSize),
						newNerve.getColor(),
						java3DScaling, maxZ);
				// Named with the id so removeNerve can find it; ALLOW_DETACH lets it leave the
				// live switch later.
				BranchGroup bg = new BranchGroup();
				bg.setName(nerveId.toString());
				bg.setCapability(BranchGroup.ALLOW_DETACH);
				bg.addChild(nerveShape.getShape());
				bg.compile();


				m_NerveSwitch.addChild(bg);
				m_Nerves.put(nerveId, nerveShape);
			}

			index++;
		}
	}

	/**
	 * Removes the map entry and the first switch child whose name equals the id; the scan stops at
	 * that child.
	 */
	private void removeNerve(Integer nerveId) {
		m_Nerves.remove(nerveId);
		String ids = nerveId.toString();
		int cnt = m_NerveSwitch.numChildren();
		for (int i = 0; i < cnt; i++) {
			BranchGroup nbg = (BranchGroup) m_NerveSwitch.getChild(i);
			if (nbg.getName().equals(ids)) {
				m_NerveSwitch.removeChild(nbg);
				break;
			}
		}
	}

	/**
	 * Updates the orientation of an imported implant and of its controlled shape.
	 * @param implantModel
	 */
	public void updateImplantOrientation(ImplantModel implantModel) {
		// Only STL implants are handled; an id not among them changes nothing.
		int implantId = implantModel.getId();

		Enumeration e = m_STLImplants.keys();
		while(e.hasMoreElements()) {
			int id = ((Integer)e.nextElement()).intValue();
			if (id != implantId) continue;
			ImplantShape implant = m_STLImplants.get(implantId);
			// The shape is reoriented first so its new transform can be copied to the matching
			// controller.
			implant.updateImplantOrientation(implantModel);

			ControlledShape3D ctrlShape = null;

			for (int i = 0; i < m_ControlledShapes.size(); ++i) {
				if (!(m_ControlledShapes.get(i) instanceof ControlledImplant3D)) continue;
				ControlledImplant3D ci = (ControlledImplant3D)m_ControlledShapes.get(i);

				if (ci.getImplantID() == implantId) {
					ctrlShape = m_ControlledShapes.get(i);

					ctrlShape.setTransform(implant.getImplantTfx());
				}
			}

			break;
		}
	}

	/**
	 * Call this to make visible an imported implant in a specific position.
	 * @param controller - general planning controller!
	 * @param implants
	 * @param maxZ
	 * @param pixelSize - related to current cube size
	 * @param stlImplant or basic implant
	 */
	public void updateImplants(
			PlanController controller,
			Hashtable<Integer, ImplantModel> implants,
			int maxZ,
			double pixelSize,
			boolean stlImplant) {
		// Same scaling rule as updateNerves.
		double java3DScaling = m_SpaceVal / m_RendererFactor / m_TexFactor;
		boolean m_IsRayTrace = false;

		// ray trace renderer
		if (m_RendererType == 1) {
			java3DScaling = pixelSize;
			m_IsRayTrace = true;
		}

		int index = 0;

		// Stale ids are removed from the map this call manages, basic or STL; ids still present in
		// the new table stay.
		if (!stlImplant) {

			Enumeration e = m_Implants.keys();
			while(e.hasMoreElements()) {

				Integer implantId = (Integer) e.nextElement();
				if (!implants.containsKey(implantId)) {
					removeImplant(implantId);
				}
			}
		}

		if (stlImplant) {
			Enumeration e = m_STLImplants.keys();
			while(e.hasMoreElements()) {

				Integer implantId = (Integer) e.nextElement();
				if (!implants.containsKey(implantId)) {
					removeImplant(implantId);
				}
			}
		}

		// For each model, an existing shape is rebuilt only when the adjustment is done and the
		// model changed; an unknown id gets a new shape, controller and optional abutment.
		Enumeration e = implants.keys();
		while(e.hasMoreElements()) {

			Integer implantId = (Integer) e.nextElement();

			ImplantModel newImplant = implants.get(implantId);

			if ((!stlImplant && m_Implants.containsKey(implantId))
					||	(stlImplant && m_STLImplants.containsKey(implantId))
			) {

				// for modifying the implant
				ImplantShape storedImplant;

				if (stlImplant) {
					storedImplant = m_STLImplants.get(implantId);
				}
				else {
					storedImplant = m_Implants.get(implantId);
				}

				// While ControlledShape3D.getAdjustmentDone() is false, existing implants are left
				// as they are even if their model changed.
				if (ControlledShape3D.getAdjustmentDone() && storedImplant.changed(
						newImplant.getCtrlPoints(),
						(float) ((newImplant).getDisplayDiameter_mm() / pixelSize),
						(float) ((newImplant).getDisplayDiameter_mm() / pixelSize),
						newImplant.getColor(),
						newImplant.getSourceFile(),
						newImplant.getAxisRotation(),
						newImplant.hasAbutment())) {

					// on update (size changed etc.)
					// the old shape in the scene is always deleted,
					// the controlled shape is replaced below
					removeImplant(implantId, false);

					// The old controller is found by implant id so its selection can carry over to
					// the replacement.
					ControlledShape3D ctrlShapeToDelete = null;

					for (int i = 0; i < m_ControlledShapes.size(); ++i) {
						if (!(m_ControlledShapes.get(i) instanceof ControlledImplant3D)) continue;
						ControlledImplant3D ci = (ControlledImplant3D)m_ControlledShapes.get(i);

						if (ci.getImplantID() == implantId) {
							ctrlShapeToDelete = m_ControlledShapes.get(i);
						}
					}

					boolean wasSelected = false;
					if (ctrlShapeToDelete != null) {

						// saving selection flag
						wasSelected = ctrlShapeToDelete.isSelected();

						// removing controlled shape
						m_ControlledShapes.remove(ctrlShapeToDelete);
					}

					// getStlShape may return null; ImplantShape receives whatever it returns.
					ImplantShape implantShape = new ImplantShape(
							newImplant,
							pixelSize,
							java3DScaling,
							maxZ,
							getStlShape(newImplant, newImplant.getColor()));

					// to add an abutment
					ImplantModel newAbutment = newImplant.getAbutmentModel();
					ImplantShape abutmentShape = null;
					if (newAbutment != null) {
						abutmentShape = new ImplantShape(
								newAbutment, pixelSize,
								java3DScaling, maxZ,
								getStlShape(newAbutment, newAbutment.getColor()));
					}

					SimpleUniverse u = null;
					View v = null;
					Canvas3D c = null;

					if (m_RendererType == 1) {

						u = universe;
						v = u.getViewer().getView();
						c = RenderInit.offScreenCanvas3D;
					}
					else {

						u = universe;
						v = view;
						// The texture renderer uses the first canvas of its own view; the ray
						// tracer uses the off-screen canvas that it draws and picks with.
						c = view.getCanvas3D(0);
					}

					ControlledShape3D controlledImplant = new ControlledImplant3D(
							controller, newImplant, implantShape,
							v, c, u.getViewingPlatform().getViewPlatformTransform(),
							m_ControlInWorldTfxGrp,
							java3DScaling, maxZ,
							centerGroup, m_IsRayTrace);

					controlledImplant.setTransform(implantShape.getImplantTfx());

					// One BranchGroup per implant, named by the id, holds the controller and any
					// abutment, so removeImplant detaches both together.
					BranchGroup bg = new BranchGroup();
					bg.setName(implantId.toString());
					bg.setCapability(BranchGroup.ALLOW_DETACH);
					bg.addChild(controlledImplant);

					// adding abutment to scene and controller
					if (abutmentShape != null && newAbutment != null) {

						ControlledShape3D controlledAbutment = new ControlledImplant3D(
								controller,
								newAbutment, abutmentShape,
								v, c, u.getViewingPlatform().getViewPlatformTransform(),
								m_ControlInWorldTfxGrp,
								java3DScaling, maxZ,
								centerGroup, m_IsRayTrace);

						controlledAbutment.setTransform(abutmentShape.getImplantTfx());

						// the implant is updated together with its abutment
						controlledImplant.setAddition(controlledAbutment);

						bg.addChild(controlledAbutment);
					}
					bg.compile();
					m_ImplantSwitch.addChild(bg);


					if (stlImplant) {
						m_STLImplants.put(implantId, implantShape);
					}
					else {
						m_Implants.put(implantId, implantShape);
					}

					// Only the implant controller is listed; the abutment follows it through
					// setAddition.
					m_ControlledShapes.add(controlledImplant);
					controlledImplant.showCoordSys(true);
					// The replacement keeps the old controller's selection state.
					controlledImplant.setSelected(wasSelected);
				}

			} else {

				ImplantShape implantShape = new ImplantShape(
						newImplant,
						pixelSize,
						java3DScaling,
						maxZ,
						getStlShape(newImplant, newImplant.getColor()));

				// to add an abutment
				ImplantModel newAbutment = newImplant.getAbutmentModel();
				ImplantShape abutmentShape = null;
				if (newAbutment != null) {

					abutmentShape = new ImplantShape(
							newAbutment,
							pixelSize,
							java3DScaling,
							maxZ,
							getStlShape(newAbutment, newAbutment.getColor()));
				}

				SimpleUniverse u = null;
				View v = null;
				Canvas3D c = null;

				if (m_RendererType == 1) {

					u = universe;
					v = u.getViewer().getView();
					c = RenderInit.offScreenCanvas3D;
				}
				else {

					u = universe;
					v = view;
					c = view.getCanvas3D(0);
				}

				ControlledShape3D controlledImplant =
					new ControlledImplant3D(controller, newImplant, implantShape, v, c,
							u.getViewingPlatform().getViewPlatformTransform(),
							m_ControlInWorldTfxGrp,
							java3DScaling,
							maxZ,
							centerGroup, m_IsRayTrace);

				BranchGroup bg = new BranchGroup();
				bg.setName(implantId.toString());
				bg.setCapability(BranchGroup.ALLOW_DETACH);
				bg.addChild(controlledImplant);

				// adding abutment to scene and controller
				if (abutmentShape != null && newAbutment != null) {

					ControlledShape3D controlledAbutment = new ControlledImplant3D(
							controller,
							newAbutment, abutmentShape,
							v, c, u.getViewingPlatform().getViewPlatformTransform(),
							m_ControlInWorldTfxGrp,
							java3DScaling, maxZ,
							centerGroup, m_IsRayTrace);

					controlledAbutment.setTransform(abutmentShape.getImplantTfx());

					// the implant is updated together with its abutment
					controlledImplant.setAddition(controlledAbutment);

					bg.addChild(controlledAbutment);
				}

				bg.compile();


				m_ImplantSwitch.addChild(bg);

				if (stlImplant) {
					m_STLImplants.put(implantId, implantShape);
				}
				else {
					m_Implants.put(implantId, implantShape);
				}

				m_ControlledShapes.add(controlledImplant);

				// Unlike the rebuild path, the transform is set after the controller is listed and
				// no selection is restored.
				controlledImplant.setTransform(implantShape.getImplantTfx());
				controlledImplant.showCoordSys(true);
			}
			index++;
		}
	}

	/**
	 * Shows the controls of the selected implant.
	 * Marks the controlled implant with the id of the given model as selected,
	 * all others as unselected.
	 * @param implantModel
	 */
	public void setImplantSelected(ImplantModel implantModel) {

		// A null model leaves impId at -1, which deselects every implant controller unless one
		// reports id -1.
		int impId = -1;

		int abutId = -1;

		if (implantModel != null) {

			impId = implantModel.getId();
		}

		boolean updateController = false;

		for (int i = 0; i < m_ControlledShapes.size(); ++i) {

			if (!(m_ControlledShapes.get(i) instanceof ControlledImplant3D)) continue;
			ControlledImplant3D ci = (ControlledImplant3D) m_ControlledShapes.get(i);

			if (ci.getImplantID() == impId) {
				ci.setSelected(true, updateController);
			} else {
				ci.setSelected(false, updateController);
			}
		}

		// Shows the widget of the current control mode; it appears only if a selected controller
		// is live.
		if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
			showSwingControl();
		} else {
			showAxisControl();
		}
	}


	/**
	 * Locks or unlocks only implant controllers whose model is a surface scan; the others keep
	 * their lock state.
	 */
	public void setIOScansLocked(boolean locked) {

		for (int i = 0; i < m_ControlledShapes.size(); ++i) {

			if (m_ControlledShapes.get(i) instanceof ControlledImplant3D) {

				ControlledImplant3D ci = (ControlledImplant3D)m_ControlledShapes.get(i);
				if(ci.getImplantModel().isSurfaceScan()) {

					ci.setLocked(locked);
				}
			}
		}
	}

	/**
	 * Call this to make visible a set of regions.
	 * @param regions
	 * @param pixelSize
	 * @param rotation
	 */
	public void updateRegions(
			HashMap<Integer, RegionModel> regions,
			double pixelSize,
			int sizeX, int sizeY, int sizeZ,
			RotationMatrix rotation) {

		Set<Integer> set = m_Regions.keySet();

		// Old regions missing from the new map are removed, the same rule as for nerves.
		if (!m_Regions.isEmpty()) {
			// iterate over a copy, removeRegion modifies m_Regions
			Iterator<Integer> i = new ArrayList<Integer>(set).iterator();
			while (i.hasNext()) {
				Integer regionId = i.next();

				if (!regions.containsKey(regionId)) {

					removeRegion(regionId);
				}
			}
		}
		set = regions.keySet();

		Iterator<Integer> i = set.iterator();
		boolean create = false;

		while (i.hasNext()) {
			Integer regionId = i.next();

			RegionModel regionModel = regions.get(regionId);

			create = false;

			// A changed region is rebuilt; one that differs only in colour is recoloured in place
			// without touching the scene graph.
			if (m_Regions.containsKey(regionId)) {

				RegionShape storedRegion = m_Regions.get(regionId);
				if (storedRegion.changed(regionModel)) {

					removeRegion(regionId);
					create = true;
				}
				// check only for color changes
				else if (storedRegion.colorChanged(regionModel.getColor()) ) {
					storedRegion.changeColor(regionModel.getColor());
				}
			} else {
				create = true;
			}

			if (create) {
				// A null blob adds nothing and leaves the id out of m_Regions, so the next call
				// tries again.
				short[][] blob = regionModel.getRendRegionBlob();

				// may be empty
				if (blob != null ){
					BranchGroup bg = new BranchGroup();
					bg.setName(regionId.toString());

					bg.setCapability(BranchGroup.ALLOW_DETACH);

					// Ray-trace mode uses scale 1; texture mode uses 1/(pixelSize·sizeX), e.g. 0.2
					// and 500 give 0.01.
					float rendScale = (m_RendererType == 1)?(float) 1.0:(float) (1.0  / (pixelSize * sizeX));
					RegionShape regionShape = new RegionShape(m_RendererType, (float)pixelSize, regionModel);

					regionShape.createShape(blob, rendScale, rotation);

					m_Regions.put(regionId, regionShape);

					Transform3D transform = new Transform3D();
					Vec3 corner = regionModel.getCorner();

					// Both modes flip z as sizeZ minus corner.z; ray-trace mode places the corner
					// in pixel-size units, texture mode divides each axis by its size, e.g.
					// corner.z 100 of 400 slices gives 0.75.
					if (m_RendererType == 1) {
						transform.set(regionModel.getRendRotationMatrix());

						transform.setTranslation(	new Vector3f(
							(float) (corner.x * pixelSize),
							(float) (corner.y * pixelSize),
							(float) ((sizeZ - corner.z) * pixelSize)));

					} else {

						transform.set(regionModel.getRendRotationMatrix());

						transform.setTranslation(new Vector3f(
							(float) (corner.x / sizeX),
							(float) (corner.y / sizeY),
							(float) ((sizeZ - corner.z) / sizeZ)));
					}

					TransformGroup tfxGrp = new TransformGroup(transform);
					tfxGrp.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
					tfxGrp.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
					tfxGrp.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
					tfxGrp.addChild(regionShape.getShape());
					bg.addChild(tfxGrp);
					bg.compile();
					m_RegionSwitch.addChild(bg);
				}
			}
		}
	}

	/**
	 * Removes the map entry and the first region switch child named by the id.
	 */
	private void removeRegion(Integer regionId) {
		{
			m_Regions.remove(regionId);
			String ids = regionId.toString();
			int cnt = m_RegionSwitch.numChildren();
			for (int i = 0; i < cnt; i++) {
				BranchGroup nbg = (BranchGroup) m_RegionSwitch.getChild(i);
				if (nbg.getName().equals(ids)) {
					m_RegionSwitch.removeChild(nbg);
					break;
				}
			}
		}
	}

	/**
	 * Switch to control mode "off"
	 */
	public void setControlModeOff() {

		if (m_ControlWidgetSwitch != null) {
			// -1 is Switch.CHILD_NONE, which hides both control widgets.
			m_ControlWidgetSwitch.setWhichChild(-1);
		}
	}

	/**
	 * Show swing control in case a shape which offers
	 * controls is selected
	 */
	public void showSwingControl() {
		// control of implant shall be off if implants are hidden

		if (		m_ControlWidgetSwitch != null
				&&	isAnyControlledShapeSelected()
				&&	this.implantAttr.getValue() ) {

			// Child 1 is the swing widget, added second in createSceneGraph; it shows only while
			// implants are visible.
			m_ControlWidgetSwitch.setWhichChild(1);
		} else {
			if (m_ControlWidgetSwitch != null) {
				m_ControlWidgetSwitch.setWhichChild(-1);
			}
		}
	}

	/**
	 * Show axis control in case a shape which offers
	 * controls is selected
	 */
	public void showAxisControl() {
		if ( m_ControlWidgetSwitch != null
				&& isAnyControlledShapeSelected() ) {

			// Child 0 is the axis widget; unlike swing mode this does not depend on implantAttr.
			m_ControlWidgetSwitch.setWhichChild(0);
		} else {
			m_ControlWidgetSwitch.setWhichChild(-1);
		}
	}

	public boolean isAnyControlledShapeSelected() {

		if (m_ControlledShapes != null) {
			for (int i = 0; i < m_ControlledShapes.size(); i++) {

				// A selected controller counts only if it is live, i.e. part of a live scene
				// graph.
				if (m_ControlledShapes.get(i).isSelected() &&
						m_ControlledShapes.get(i).isLive()) {

					return true;
				}
			}
		}

		return false;
	}

	//gets all controlled shapes
	public Vector<ControlledShape3D> getControlledShapes() {

		// Returns the renderer's own list, not a copy, so callers see and can change it.
		return m_ControlledShapes;
	}

	/**
	 * Create a Shape3D from an STL file.
	 * @param implant Implant
	 * @return Shape3D
	 */
	private Shape3D getStlShape(ImplantModel implant, Color color) {

		// Lookup order: geometry carried by the model, then the cache by source file, then
		// loading; a null source file gives no geometry.
		Shape3D shape = null;
		String file = implant.getSourceFile();

		if (file == null) {
			return null;
		}

		if (implant.m_STLObject != null) {
			// implant contains STLObject,
			STLObjectJ3D stlo = implant.m_STLObject;
			// The object is recoloured before its shape is taken, so the requested colour applies.
			stlo.setColor(new Color3f(color));
			shape = stlo.getShape();

		} else if (m_StlCache.containsKey(file)) {

			STLObjectJ3D stlo = m_StlCache.get(file);
			stlo.setColor(new Color3f(color));
			shape = stlo.getShape();
		} else if (implant.isSurfaceScan()) {
			byte[] stlBytes = m_ImageController.getSTLFileBytes(file);
			if (stlBytes != null) {
				STLObjectJ3D stlo = new STLObjectJ3D(stlBytes, new Color3f(color));
				stlo.makeIOImportAdjustments(implant, m_ImageController.getPixelSize(), m_ImageController.getSizeZ() - 1);
				shape = stlo.getShape();
				// Cached under the source file name, so later implants with the same source skip
				// loading.
				m_StlCache.put(file, stlo);
			}
			else {
				String errMsg = "CubeRenderer:getStlShape() - Failed to load geometry " + file;
				RxLogWriter.writeLogMsg(errMsg, true);
				System.err.println(errMsg);
				shape = null;
			}
		} else {
			// Other implants resolve the source through the controller to a file name; null means
			// no geometry.
			String fileName = m_ImageController.getImplantStlFile(file);
			if (fileName == null) {
				shape = null;
			} else {

				STLObjectJ3D stlo = null;
				// Names ending in .STLO, ignoring case and surrounding spaces, are read as a byte
				// array through a separate reader; any other name is loaded directly by file name.
				if (fileName.trim().toUpperCase().endsWith(".STLO")) {
					byte[] stlBytes = Obfuscator.getCryptedFileAsByteArray(fileName);
					if (stlBytes != null) {
						stlo = new STLObjectJ3D(stlBytes, new Color3f(color));
						shape = stlo.getShape();
						m_StlCache.put(file, stlo);
					}
					else {
						String errMsg = "CubeRenderer:getStlShape() - Failed to load geometry " + fileName;
						RxLogWriter.writeLogMsg(errMsg, true);
						System.err.println(errMsg);
						shape = null;
					}
				} else {
					stlo = new STLObjectJ3D(fileName, new Color3f(color));
					shape = stlo.getShape();
					m_StlCache.put(file, stlo);
				}
			}
		}

		return shape;
	}


	/**
	 * Default removal also drops the implant's controller.
	 */
	private void removeImplant(Integer implantId) {

		// normal flow -> deleting from bgroup-list and controlled list
		boolean removeCtrlShape = true;
		removeImplant(implantId, removeCtrlShape);
	}

	/**
	 * removes the implant shape from the shape-list and the scene
	 * @param implantId
	 * @param removeCtrlShape flag: if true -> the controlled shape is removed as well
	 */
	private void removeImplant(Integer implantId, boolean removeCtrlShape) {

		// An id is removed from the basic map if present there, otherwise from the STL map.
		if (m_Implants.containsKey(implantId)) {

			m_Implants.remove(implantId);
		}
		else
		if (m_STLImplants.containsKey(implantId)) {

			m_STLImplants.remove(implantId);
		}

		// Detaches the first implant switch child named by the id, which holds the implant and any
		// abutment.
		String ids = implantId.toString();
		int cnt = m_ImplantSwitch.numChildren();
		for (int i = 0; i < cnt; i++) {

			BranchGroup nbg = (BranchGroup) m_ImplantSwitch.getChild(i);
			if (nbg.getName().equals(ids)) {

				m_ImplantSwitch.removeChild(nbg);
				break;
			}
		}

		if (removeCtrlShape) {
			ControlledShape3D ctrlShapeToDelete = null;

			for (int i = 0; i < m_ControlledShapes.size(); ++i) {

				if (!(m_ControlledShapes.get(i) instanceof ControlledImplant3D)) continue;
				ControlledImplant3D ci = (ControlledImplant3D)m_ControlledShapes.get(i);
				if (ci.getImplantID() == implantId) {

					ctrlShapeToDelete = m_ControlledShapes.get(i);
				}
			}

			boolean wasSelected = false;
			if (ctrlShapeToDelete != null) {
				// saving selection flag
				wasSelected = ctrlShapeToDelete.isSelected();

				// removing controlled shape
				m_ControlledShapes.remove(ctrlShapeToDelete);
			}

			// hide the controls if the removed shape was selected or none is left
			if (wasSelected || m_ControlledShapes.size() == 0) {

				setControlModeOff();
			}
		}
	}


	/**
	 * Shape3D whose geometry can be read and replaced after it goes live; surface overlays use it,
	 * including the empty shape made when no surface was found.
	 */
	private class PMShape3D extends Shape3D {

		public PMShape3D() {

			setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		}

		public PMShape3D(Geometry geometry, Appearance appearance) {

			super(geometry, appearance);
			setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		}

		@Override
        protected void finalize() {

			// No call to super.finalize()
		}
	}

    public void updateContrastAndBrightness(int contrast, int brightness) {



    }

    public void updateSharpen(int sharpen) {



    }

	/**
	 * Add overlay based on 3D Photo.
	 * @param triangleBitArray
	 * @param overlay
	 */
	public void add3DPhotoOverlay(Overlay overlay, byte[] imageBytes,
							byte[] triangleBitArray, ImageController controller) {

		// Parses the image bytes into a surface with grid and texture; the stored image
		// adjustments come from the controller's CImage for this overlay.
		ProFaceImageReader pfir = new ProFaceImageReader(imageBytes);
		ProFaceImage pfi = pfir.getProFaceImage();
		CImage cimage = controller.getProFaceCImage(overlay);


		if(triangleBitArray != null) {

			// Triangles switched off in the bit array are passed to the surface before its
			// geometry is built.
			boolean[] disableTriangleArray=ProFaceImageReader.getDisabledTriangleArray(pfi.getGridWidth(), pfi.getGridHeight(), triangleBitArray);
			if(disableTriangleArray != null) {
				pfi.setDisabledTriangleArray(disableTriangleArray);
			}
		}

		boolean useTexture = true;
		Color3f[] colors = null;
		// Geometry is built with texture coordinates and without per-vertex colours.
		GeometryInfo gi = pfi.createGeometryInfo(useTexture,colors);


		Color color = new Color(overlay.getColor());
		// Black is removed from the texture before createAppearance copies it.
		pfi.removeAllBlackFromTexture();
    	Appearance app = createAppearance(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, (float) overlay.getTransparency(), pfi.getTexture());

        // createAppearance turned back-face normal flipping on; photo overlays turn it off and
        // keep back-face culling.
        if(app != null && app.getPolygonAttributes()!=null) {
        	app.getPolygonAttributes().setBackFaceNormalFlip(false);
        	app.getPolygonAttributes().setCullFace(PolygonAttributes.CULL_BACK);

			// -1 marks an absent attribute; a positive contrast or brightness, or a non-zero
			// sharpen, triggers re-processing of the texture.
			int contrast = 0;
			int brightness = 0;
			int sharpen = 0;

			boolean bUpdateOpenedTexture = false;

			// contrast attribute
			if (cimage.getIntAttrib(CImage.AT_CONTRAST) != -1) {
				contrast = cimage.getIntAttrib(CImage.AT_CONTRAST);
				if (contrast > 0) {
					bUpdateOpenedTexture = true;
				}
			}

			// brightness attribute
			if (cimage.getIntAttrib(CImage.AT_BRIGHTNESS) != -1) {
				brightness = cimage.getIntAttrib(CImage.AT_BRIGHTNESS);
				if (brightness > 0) {
					bUpdateOpenedTexture = true;
				}
			}

			// sharpen attribute
			if (cimage.getIntAttrib(CImage.AT_SHARPNESS) != -1) {
				sharpen = cimage.getIntAttrib(CImage.AT_SHARPNESS);
				if (sharpen != 0) {
					bUpdateOpenedTexture = true;
				}
			}

			// apply the stored image adjustments to the texture on creation
			if (bUpdateOpenedTexture) {

				Texture2D texture = (Texture2D)app.getTexture();
				BufferedImage bImage = pfi.getTexture();

				ProFaceImageControl profaceImageControl = new ProFaceImageControl();

				if (profaceImageControl != null) {

					// Sharpening is applied before contrast and brightness.
					profaceImageControl.setFields(texture, app, bImage);
					profaceImageControl.updateImage(sharpen);
					profaceImageControl.updateImage(contrast, brightness);
				}
			}
        }

		Shape3D overlayShape = new Shape3D(gi.getGeometryArray(), app);
		overlayShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		overlayShape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		overlayShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		overlayShape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);

		// The Overlay rides on the shape as user data; the overlay queries below find overlays
		// this way.
		overlayShape.setUserData(overlay);

		if (m_IsCephDialog) {
			overlay.setTransparency(1.0);
		}

    	BranchGroup bg = new BranchGroup();
		// set capabilities for change
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(15);
		bg.setCapability(19);

		// The chain BranchGroup → TransformGroup → Shape3D is what getRenderedOverlays,
		// updateOverlay, deleteOverlay and the other queries expect as child 0 at each level.
		TransformGroup tfxGrp = new TransformGroup();
		tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tfxGrp.addChild(overlayShape);

		Transform3D tfx = new Transform3D();
		// Half the cube extent in scene units, added on each axis; e.g. 400 voxels at 0.2 give 40,
		// so an overlay at x 0 lands at 40.
		double offsetForSurfaceRendering = m_CubeVoxelSize / 2.0 * m_CubePixelSize;

		tfx.setEuler(new Vector3d(overlay.getRotX(), overlay.getRotY(), overlay.getRotZ()));
		tfx.setTranslation(new Vector3d(overlay.getX()+ offsetForSurfaceRendering,
                overlay.getY()+ offsetForSurfaceRendering,
                overlay.getZ()+ offsetForSurfaceRendering));



		tfxGrp.setTransform(tfx);
		bg.addChild(tfxGrp);
		bg.compile();

		m_OverlaySwitch.addChild(bg);

		// get the index of the branch-group
		int indexOfChild = m_OverlaySwitch.indexOfChild(bg);

		// set which child is selected in the switch
		BitSet mask = m_OverlaySwitch.getChildMask();
		// The new child's mask bit follows bit 2 of the enabled flags: e.g. 3 shows it, 1 hides
		// it.
		mask.set(indexOfChild, (overlay.getEnabled() & 2) == 2);
		m_OverlaySwitch.setChildMask(mask);
	}

	/**
	 * Add a surface overlay generated by marching cubes.
	 */
	public void addSurfaceOverlay(
			Overlay overlay,
			short[][] data, short threshold,
			int cols, int rows, int numOfFrames,
			int cropMinX, int cropMaxX, int cropMinY, int cropMaxY, int cropMinZ, int cropMaxZ,
			float cellLengthX, float cellLengthY, float cellLengthZ) {


		MarchingCubes mc = new MarchingCubes(false, null);

		long startTime = System.nanoTime();
		// Crop ranges widen by one cell at the low end, not below 0, and are capped at the volume
		// size at the high end; e.g. cropMinX 10 becomes 9 and cropMaxX 600 with 512 columns
		// becomes 512.
		mc.GenerateSurface(data, threshold,
				cols, rows, numOfFrames,
				Math.max(cropMinX - 1, 0), Math.min(cropMaxX, cols),
				Math.max(cropMinY - 1, 0), Math.min(cropMaxY, rows),
				Math.max(cropMinZ - 1, 0), Math.min(cropMaxZ, numOfFrames),
				cellLengthX, cellLengthY, cellLengthZ);

		Color color = new Color(overlay.getColor());

		//no texture
		BufferedImage biTex = null;

		// No texture, so the appearance gets a lit material.
		Appearance appOverlay = createAppearance(
				color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f,
				(float) overlay.getTransparency(), biTex);



		PMShape3D overlayShape = null;
		Geometry geometry = mc.getShape3D(1.0f);
		// A threshold that yields no surface still gives an empty shape, so the overlay keeps a
		// node in the scene.
		if (geometry == null) {
			overlayShape = new PMShape3D();
		}
		else {

			overlayShape = new PMShape3D(geometry, appOverlay);
		}

		overlayShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		overlayShape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		overlayShape.setUserData(overlay);
		double execTime = (System.nanoTime() - startTime) * 0.000000001;

		BranchGroup bg = new BranchGroup();
		// set capabilities for change
		bg.setCapability(BranchGroup.ALLOW_DETACH);

		// Each surface overlay gets its own Switch; m_OverlaySwitch keeps the other overlays.
		Switch overlaySwitch = new Switch();

		// Visible only if the overlay has any enabled flag and overlays are switched on at the
		// time it is added.
		if(overlay.getEnabled()>0 && showOverlaysAttr.getValue()) {
			overlaySwitch.setWhichChild(Switch.CHILD_ALL);
		}else {
			overlaySwitch.setWhichChild(Switch.CHILD_NONE);
		}

		// Read and write capabilities let code toggle this switch after it goes live.
		overlaySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		overlaySwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		overlaySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		overlaySwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

		Transform3D tfx = new Transform3D();

		TransformGroup tfxGrp = new TransformGroup(tfx);
		tfxGrp.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tfxGrp.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		tfxGrp.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		tfxGrp.addChild(overlayShape);
		overlaySwitch.addChild(tfxGrp);


		bg.addChild(overlaySwitch);
		bg.compile();

		// Sorted based on threshold:
		int position = findOverlayPosition(threshold);

		// Position 0 is treated like no match and the group is appended; higher positions insert
		// before the first overlay whose threshold is not greater.
		if (position > 0) {

			m_OverlayGroup.insertChild(bg, position);
		}
		else {
			m_OverlayGroup.addChild(bg);
		}

		mc = null;
		System.runFinalization();
		System.gc();
	}

	/**
	 * Scans m_OverlayGroup for BranchGroup → Switch → TransformGroup → Shape3D chains carrying an
	 * Overlay and returns the index of the first whose threshold is at most the given one, or -1;
	 * inserting there keeps thresholds descending, e.g. existing 1500 and 800 with new 1000 put it
	 * before 800.
	 */
	public int findOverlayPosition(short threshold) {

		Enumeration e = m_OverlayGroup.getAllChildren();
		BranchGroup bg = null;
		Switch s = null;
		TransformGroup tg = null;
		Shape3D shape = null;
		Overlay curOverlay = null;
		short curThreshold = 0;

		while (e.hasMoreElements()) {
			Object o = e.nextElement();

			if (o != null && o instanceof BranchGroup) {

				bg = (BranchGroup)o;

				if (bg.getChild(0) != null && bg.getChild(0) instanceof Switch) {

					s = (Switch)bg.getChild(0);

					if (s.getChild(0) != null && s.getChild(0) instanceof TransformGroup) {

						tg = (TransformGroup)s.getChild(0);

						if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
							shape = (Shape3D)tg.getChild(0);

							if (shape.getUserData() != null && shape.getUserData() instanceof Overlay) {
								curOverlay = (Overlay)shape.getUserData();

								curThreshold = (short)curOverlay.getThreshold();

								if (curThreshold <=	threshold) {
									return m_OverlayGroup.indexOfChild(bg);
								}
							}
						}
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Collects the Overlay of each m_OverlaySwitch child shaped BranchGroup → TransformGroup →
	 * Shape3D; surface overlays in m_OverlayGroup are not included.
	 */
	public ArrayList<Overlay> getRenderedOverlays() {

		ArrayList<Overlay> overlays = new ArrayList<Overlay>();
		Enumeration e = m_OverlaySwitch.getAllChildren();

		BranchGroup bg = null;
		TransformGroup tg = null;
		Shape3D shape = null;
		Overlay curOverlay = null;
		while (e.hasMoreElements()) {
			Object o = e.nextElement();

			if (o != null && o instanceof BranchGroup) {

				bg = (BranchGroup)o;
				if (bg.getChild(0) != null && bg.getChild(0) instanceof TransformGroup) {
					tg = (TransformGroup)bg.getChild(0);
					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						shape = (Shape3D)tg.getChild(0);

						if (shape.getUserData() != null && shape.getUserData() instanceof Overlay) {
							curOverlay = (Overlay)shape.getUserData();

							overlays.add(curOverlay);
						}
					}
				}
			}
		}

		return overlays;
	}

	/**
	 * Counts all children of m_OverlaySwitch, whatever their structure.
	 */
	public int getNumOfOverlays() {
		Enumeration e = m_OverlaySwitch.getAllChildren();
		int overlayCount = 0;

		while (e.hasMoreElements()) {
			e.nextElement();
			overlayCount++;
		}

		return overlayCount;
	}

	/**
	 * Returns the first overlay of type 1 in child order, or null.
	 */
	public Overlay getSurfaceScanOverlay() {
		Enumeration e = m_OverlaySwitch.getAllChildren();

		BranchGroup bg = null;
		TransformGroup tg = null;
		Shape3D shape = null;

		while (e.hasMoreElements()) {
			Object o = e.nextElement();

			if (o != null && o instanceof BranchGroup) {

				bg = (BranchGroup)o;

				if (bg.getChild(0) != null && bg.getChild(0) instanceof TransformGroup) {

					tg = (TransformGroup)bg.getChild(0);

					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						shape = (Shape3D)tg.getChild(0);

						if (shape.getUserData() != null && shape.getUserData() instanceof Overlay) {

							// surface scan overlay type
							if (	(((Overlay)shape.getUserData()).getType() == 1)) {

								return (Overlay)shape.getUserData();
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * All overlays of type 1, in child order.
	 */
	public LinkedList<Overlay> getSurfaceScanOverlays() {
		LinkedList<Overlay> curOverlays = new LinkedList<Overlay>();
		Enumeration e = m_OverlaySwitch.getAllChildren();

		BranchGroup bg = null;
		TransformGroup tg = null;
		Shape3D shape = null;

		while (e.hasMoreElements()) {
			Object o = e.nextElement();

			if (o != null && o instanceof BranchGroup) {

				bg = (BranchGroup)o;

				if (bg.getChild(0) != null && bg.getChild(0) instanceof TransformGroup) {

					tg = (TransformGroup)bg.getChild(0);

					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						shape = (Shape3D)tg.getChild(0);

						if (shape.getUserData() != null && shape.getUserData() instanceof Overlay) {

							// surface scan overlay type
							if ((	(((Overlay)shape.getUserData()).getType() == 1))) {
								curOverlays.add((Overlay)shape.getUserData());
							}
						}
					}
				}
			}
		}

		return curOverlays;
	}

	/**
	 * Sets the mask bit of each BranchGroup child to the given value and writes the mask back
	 * after each change.
	 */
	public void setOverlaysVisible(boolean visible) {

		BitSet mask = m_OverlaySwitch.getChildMask();
		Enumeration e = m_OverlaySwitch.getAllChildren();

		BranchGroup bg = null;
		while (e.hasMoreElements()) {
			Object o = e.nextElement();

			if (o != null && o instanceof BranchGroup) {

				bg = (BranchGroup)o;

				// get the index of the branch-group
				int curChildIndex = m_OverlaySwitch.indexOfChild(bg);

				// set which child is selected in the switch
				mask.set(curChildIndex, visible);

				m_OverlaySwitch.setChildMask(mask);
			}
		}
	}

	/**
	 * Turns on the mask bit of each BranchGroup child, regardless of the overlays' enabled flags.
	 */
	public void updateOverlaySwitches() {

		BitSet mask = m_OverlaySwitch.getChildMask();
		Enumeration e = m_OverlaySwitch.getAllChildren();

		BranchGroup bg = null;
		while (e.hasMoreElements()) {
			Object o = e.nextElement();

			if (o != null && o instanceof BranchGroup) {

				bg = (BranchGroup)o;

				// get the index of the branch-group
				int curChildIndex = m_OverlaySwitch.indexOfChild(bg);

				// set which child is selected in the switch
				mask.set(curChildIndex);

				m_OverlaySwitch.setChildMask(mask);
			}
		}
	}

	/**
	 * True if any overlay in m_OverlaySwitch has the given image id.
	 */
	public boolean findOverlayInSwitch(int cimageID) {
		Enumeration e = m_OverlaySwitch.getAllChildren();

		BranchGroup bg = null;
		TransformGroup tg = null;
		Shape3D shape = null;
		Overlay curOverlay = null;
		while (e.hasMoreElements()) {
			Object o = e.nextElement();

			if (o != null && o instanceof BranchGroup) {

				bg = (BranchGroup)o;

				if (bg.getChild(0) != null && bg.getChild(0) instanceof TransformGroup) {

					tg = (TransformGroup)bg.getChild(0);

					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						shape = (Shape3D)tg.getChild(0);

						if (shape.getUserData() != null && shape.getUserData() instanceof Overlay) {
							curOverlay = (Overlay)shape.getUserData();

							if (curOverlay.getPfImageID() == cimageID) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Shows or hides each overlay with that image id; several may match.
	 */
	public void updateOverlaySwitches(int cimageID, boolean value) {

		BitSet mask = m_OverlaySwitch.getChildMask();
		Enumeration e = m_OverlaySwitch.getAllChildren();

		BranchGroup bg = null;
		TransformGroup tg = null;
		Shape3D shape = null;
		Overlay curOverlay = null;
		while (e.hasMoreElements()) {
			Object o = e.nextElement();

			if (o != null && o instanceof BranchGroup) {

				bg = (BranchGroup)o;

				if (bg.getChild(0) != null && bg.getChild(0) instanceof TransformGroup) {

					tg = (TransformGroup)bg.getChild(0);

					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						shape = (Shape3D)tg.getChild(0);

						if (shape.getUserData() != null && shape.getUserData() instanceof Overlay) {
							curOverlay = (Overlay)shape.getUserData();

							if (curOverlay.getPfImageID() == cimageID) {

								// get the index of the branch-group
								int curChildIndex = m_OverlaySwitch.indexOfChild(bg);

								// set which child is selected in the switch
								mask.set(curChildIndex, value);

								m_OverlaySwitch.setChildMask(mask);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the first overlay with the same image id, moves its transform group, copies enabled,
	 * colour and transparency into the stored Overlay and its appearance, and returns; with no
	 * match nothing changes.
	 */
	public void updateOverlay(Overlay overlay) {

		BitSet mask;
		Enumeration e = m_OverlaySwitch.getAllChildren();

		BranchGroup bg = null;
		TransformGroup tfxGrp = null;
		Shape3D shape = null;
		Overlay curOverlay = null;

		double offsetForSurfaceRendering;
		Transform3D tfx = null;

		int flag3D = 2;
		mask = m_OverlaySwitch.getChildMask();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();

			if (o != null && o instanceof BranchGroup) {
				bg = (BranchGroup)o;

				if (bg.getChild(0) != null && bg.getChild(0) instanceof TransformGroup) {
					tfxGrp = (TransformGroup)bg.getChild(0);

					if (tfxGrp.getChild(0) != null && tfxGrp.getChild(0) instanceof Shape3D) {
						shape = (Shape3D)tfxGrp.getChild(0);

						if (shape.getUserData() != null && shape.getUserData() instanceof Overlay) {
							curOverlay = (Overlay)shape.getUserData();

							if (curOverlay.getPfImageID() == overlay.getPfImageID()) {
								// get the index of the branch-group
								m_OverlaySwitch.indexOfChild(bg);

								if (shape.getParent() instanceof TransformGroup) {
									tfxGrp = (TransformGroup)shape.getParent();

									tfx = new Transform3D();

									tfx.setEuler(new Vector3d(overlay.getRotX(), overlay.getRotY(), overlay.getRotZ()));

									// Same offset as add3DPhotoOverlay, so both placements agree.
									offsetForSurfaceRendering = (double)m_CubeVoxelSize/2.0 * m_CubePixelSize;
									tfx.setTranslation(new Vector3d(overlay.getX()+ offsetForSurfaceRendering,
																	overlay.getY()+ offsetForSurfaceRendering,
																	overlay.getZ()+ offsetForSurfaceRendering));


									tfxGrp.setTransform(tfx);
								}

								curOverlay.setEnabled(overlay.getEnabled());

								Color color = new Color(overlay.getColor());
								curOverlay.setColor(overlay.getColor());

								String textureFile = overlay.getTexturePath();

								if (textureFile == null || textureFile.length() < 2) { textureFile = null; }



								curOverlay.setTransparency(overlay.getTransparency());

								if (m_IsCephDialog) {
									curOverlay.setTransparency(1.0);
								}


								// Textured appearances have no material, so for them only the
								// transparency changes; the diffuse colour is darkened the same
								// way as in createAppearance.
								if(shape != null && shape.getAppearance() != null) {

									if(shape.getAppearance().getTransparencyAttributes() != null) {
										shape.getAppearance().getTransparencyAttributes().setTransparency((float)overlay.getTransparency());
					            	}

									if(shape.getAppearance().getMaterial() != null) {
										shape.getAppearance().getMaterial().setAmbientColor(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f);
										shape.getAppearance().getMaterial().setDiffuseColor(color.darker().getRed() / 255f, color.darker().getGreen() / 255f, color.darker().getBlue() / 255f);
									}
								}

								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removes each overlay whose image id and type both match, then clears the shape's user data,
	 * appearance and geometry.
	 */
	public void deleteOverlay(Overlay overlay) {


		Enumeration e = m_OverlaySwitch.getAllChildren();
		BranchGroup bg = null;
		TransformGroup tg = null;
		Shape3D shape = null;
		Overlay curOverlay = null;
		System.nanoTime();
		while (e.hasMoreElements()) {

			Object o = e.nextElement();

			if (o != null && o instanceof BranchGroup) {

				bg = (BranchGroup)o;

				if (bg.getChild(0) != null && bg.getChild(0) instanceof TransformGroup) {

					tg = (TransformGroup)bg.getChild(0);

					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {

						shape = (Shape3D)tg.getChild(0);

						if (shape.getUserData() != null && shape.getUserData() instanceof Overlay) {

							curOverlay = (Overlay)shape.getUserData();

							if (curOverlay.getPfImageID() == overlay.getPfImageID() &&
									curOverlay.getType() == overlay.getType()) {

								m_OverlaySwitch.removeChild(bg);
								shape.setUserData(null);
								shape.setAppearance(null);
								shape.removeAllGeometries();
								shape = null;

								bg.detach();
								tg = null;
								bg = null;
							}
						}
					}
				}
			}
		}

		System.runFinalization();
		System.gc();
	}

	/**
	 * Builds a lit appearance with ambient = colour, diffuse = a darker shade and white specular,
	 * or, with a texture, a REPLACE-mode texture instead of a material; both get back-face culling
	 * and writable NICEST transparency.
	 */
	private Appearance createAppearance(
	        float r, float g, float b, float transparency, BufferedImage biTexture) {

		Appearance appear = new Appearance();

		Material material = new Material();
		material.setLightingEnable(true);
    	material.setCapability(Material.ALLOW_COMPONENT_WRITE);

    	Color3f m_Color = new Color3f(r,g,b);


		Color3f ambientColor = new Color3f(m_Color);

		// diffuse color is a darker shade of the ambient color
		Color diffCol = new Color(m_Color.x, m_Color.y, m_Color.z);

		// Color.darker scales each channel by 0.7 and truncates, e.g. red 1.0 becomes 178/255 ≈
		// 0.698.
		Color3f diffuseColor = new Color3f((diffCol.darker().getRed() / 255f), (diffCol.darker().getGreen() / 255f), (diffCol.darker().getBlue() / 255f));

		Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);

        material.setShininess(10);


        material.setAmbientColor(ambientColor);
        material.setDiffuseColor(diffuseColor);
        material.setSpecularColor(specularColor);

        // A textured appearance gets no material, so lighting does not affect it.
        if(biTexture==null){
        	appear.setMaterial(material);
        }

		PolygonAttributes polyAttrib = new PolygonAttributes();

		polyAttrib.setBackFaceNormalFlip(true);
        polyAttrib.setCullFace(PolygonAttributes.CULL_BACK);
        appear.setPolygonAttributes(polyAttrib);

		if(biTexture != null) {

	        int width = biTexture.getWidth();
	        int height = biTexture.getHeight();
	        // RGBA format with the image y axis up; byRef false makes Java 3D copy the image
	        // instead of referencing it.
	        int imageComponentFormat = ImageComponent2D.FORMAT_RGBA;
	        int textureFormat = Texture.RGBA;
	        boolean byRef = false;
	        boolean yUp = true;

	        ImageComponent2D[] ic2d = new ImageComponent2D[1];
	        BufferedImage[] biTextures = new BufferedImage[1];
	        biTextures[0]=biTexture;

	        //texture for overlays
	        ic2d[0] = new ImageComponent2D(
	        		imageComponentFormat,
	        		biTextures[0],
	        		byRef,
	        		yUp);

	        Texture tex = new Texture2D(Texture.BASE_LEVEL, textureFormat,
	        		width, height);
	        tex.setImage(0, ic2d[0]);
	        tex.setMinFilter(Texture.BASE_LEVEL_LINEAR);
	        tex.setMagFilter(Texture.BASE_LEVEL_LINEAR);

	        tex.setBoundaryModeT(Texture.WRAP);

	        appear.setTexture(tex);

	        TextureAttributes ta = new TextureAttributes();
	        // REPLACE makes the texel colour the final colour.
	        ta.setTextureMode(TextureAttributes.REPLACE);
	        appear.setTextureAttributes(ta);
	    }

        TransparencyAttributes m_ST_TA = new TransparencyAttributes();
		// Writable value so updateOverlay can change transparency after the shape is live.
		m_ST_TA.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		m_ST_TA.setTransparencyMode(TransparencyAttributes.NICEST);
		System.out.println("CubeRenderer:createAppearance:transparency:"+transparency);

		m_ST_TA.setTransparency(transparency);
		appear.setTransparencyAttributes(m_ST_TA);

		return appear;
	}

	/**
	 * Exports only the first nerve the enumeration returns; with no nerves it does nothing, and
	 * failures are printed rather than thrown.
	 */
	public void createNerveSTL() {
		try {
			Enumeration e = m_Nerves.elements();
			if(e.hasMoreElements()) {
				((NerveShape) e.nextElement()).getSTL();
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Exports the axial plane; errors are printed rather than thrown.
	 */
	public void createAxialSTL() {
		try {
			m_AxialPlane.getSTL();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Exports the sagittal plane; errors are printed rather than thrown.
	 */
	public void createSagittalSTL() {
		try {
			m_SagittalPlane.getSTL();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Texture mode only: refreshes the axis renderer between progress 0 and 100; nothing happens
	 * without volume data.
	 */
	public void updateImage() {

		if (!m_Volume.hasData()) {
			return;
		}

		// texture renderer
		if (m_RendererType == 0) {
			try {
				RendererPanel.m_Progress.setValue(0);
				m_Axis2DRenderer.update();
				RendererPanel.m_Progress.setValue(100);

			} catch (Throwable e) {
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Runs on the behavior scheduler and copies each toggle attribute onto its switch mode or mask
	 * bit. In texture mode it returns early without volume data, so switches follow the attributes
	 * only once data is loaded.
	 */
	public void doUpdate() {
		long stime = System.nanoTime();			//time begin

		try {
			// texture renderer
			if (m_RendererType == 0) {

				if (!m_Volume.hasData()) {

					return;
				}
				RendererPanel.m_Progress.setValue(0);
				RendererPanel.m_Progress.setValue(99);

			}
		}  catch (Throwable e) {
			e.printStackTrace(System.out);
		}

		// While a restore is pending no switch is touched.
		if (restorePending) {
			return;
		}

		if (coordSysAttr.getValue()) {
			coordSwitch.setWhichChild(Switch.CHILD_ALL);
		} else {
			coordSwitch.setWhichChild(Switch.CHILD_NONE);
		}

		if (voiBoxAttr.getValue()) {
			voiBoxSwitch.setWhichChild(Switch.CHILD_ALL);
		} else {
			voiBoxSwitch.setWhichChild(Switch.CHILD_NONE);
		}

		if (measurementAttr.getValue()) {
			m_MeasurementSwitch.setWhichChild(Switch.CHILD_ALL);
		} else {
			m_MeasurementSwitch.setWhichChild(Switch.CHILD_NONE);
		}

		if (nerveAttr.getValue()) {
			m_NerveSwitch.setWhichChild(Switch.CHILD_ALL);
		} else {
			m_NerveSwitch.setWhichChild(Switch.CHILD_NONE);
		}

		// Hiding implants also hides the control widgets; showing them shows the swing widget if a
		// live controller is selected.
		if (implantAttr.getValue()) {

			m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
			showSwingControl();

		} else {

			m_ImplantSwitch.setWhichChild(Switch.CHILD_NONE);
			setControlModeOff();
		}

		// texture renderer
		if (m_RendererType == 0) {
			// Projection changes apply only in texture mode, the only mode that sets view.
			if (perspectiveAttr.getValue()) {
				view.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
			} else {
				view.setProjectionPolicy(View.PARALLEL_PROJECTION);
			}
		}

		// Mask bits follow the child order in createExplorerPlaneBranchGP: 0 X, 1 Y, 2 Z.
		if (m_XPlaneAttr.getValue()) {
			BitSet bitset = m_ExplorerPlaneSwitch.getChildMask();
			bitset.set(0);
			m_ExplorerPlaneSwitch.setChildMask(bitset);
		} else {
			BitSet bitset = m_ExplorerPlaneSwitch.getChildMask();
			bitset.set(0, false);
			m_ExplorerPlaneSwitch.setChildMask(bitset);
		}

		if (m_YPlaneAttr.getValue()) {
			BitSet bitset = m_ExplorerPlaneSwitch.getChildMask();
			bitset.set(1);
			m_ExplorerPlaneSwitch.setChildMask(bitset);
		} else {
			BitSet bitset = m_ExplorerPlaneSwitch.getChildMask();
			bitset.set(1, false);
			m_ExplorerPlaneSwitch.setChildMask(bitset);
		}

		if (m_ZPlaneAttr.getValue()) {
			BitSet bitset = m_ExplorerPlaneSwitch.getChildMask();
			bitset.set(2);
			m_ExplorerPlaneSwitch.setChildMask(bitset);
		} else {
			BitSet bitset = m_ExplorerPlaneSwitch.getChildMask();
			bitset.set(2, false);
			m_ExplorerPlaneSwitch.setChildMask(bitset);
		}

		// Panoramic switch bits 0, 1 and 2 are sagittal, axial and cross section, matching
		// createPanoramicPlaneBranchGP.
		if (m_SagittalPlaneAttr.getValue()) {
			BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
			bitset.set(0);
			m_PanoramicPlaneSwitch.setChildMask(bitset);
		} else {
			BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
			bitset.set(0, false);
			m_PanoramicPlaneSwitch.setChildMask(bitset);
		}

		if (m_AxialPlaneAttr.getValue()) {
			BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
			bitset.set(1);
			m_PanoramicPlaneSwitch.setChildMask(bitset);
		} else {
			BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
			bitset.set(1, false);
			m_PanoramicPlaneSwitch.setChildMask(bitset);
		}

		if (m_CrossSecPlaneAttr.getValue()) {
			BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
			bitset.set(2);
			m_PanoramicPlaneSwitch.setChildMask(bitset);
		} else {
			BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
			bitset.set(2, false);
			m_PanoramicPlaneSwitch.setChildMask(bitset);
		}

		// Bit 3 is the flat panoramic plane, bits 4 and 5 the 3D panoramic surface and its
		// wireframe; the autofocus flag picks one form, so both forms never show together.
		BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
		bitset.set(3, m_PanoramicPlaneAttr.getValue() && !m_PanoramicAutofocus);
		bitset.set(4, m_PanoramicPlaneAttr.getValue() && m_PanoramicAutofocus);
		bitset.set(5, m_PanoramicPlaneAttr.getValue() && m_PanoramicAutofocus);
		m_PanoramicPlaneSwitch.setChildMask(bitset);

		bitset = m_PanoramicPlaneSwitch.getChildMask();

		// TMJ bits: 0 axial, 1 right PA, 2 left PA, 3 right cross, 4 left cross.
		if (m_AxialTMJPlaneAttr.getValue()) {
			BitSet bitset1 = m_TMJPlaneSwitch.getChildMask();
			bitset1.set(0);
			m_TMJPlaneSwitch.setChildMask(bitset1);
		} else {
			BitSet bitset1 = m_TMJPlaneSwitch.getChildMask();
			bitset1.set(0, false);
			m_TMJPlaneSwitch.setChildMask(bitset1);
		}

		if (m_RightPAPlaneAttr.getValue()) {
			BitSet bitset1 = m_TMJPlaneSwitch.getChildMask();
			bitset1.set(1);
			m_TMJPlaneSwitch.setChildMask(bitset1);
		} else {
			BitSet bitset1 = m_TMJPlaneSwitch.getChildMask();
			bitset1.set(1, false);
			m_TMJPlaneSwitch.setChildMask(bitset1);
		}

		if (m_LeftPAPlaneAttr.getValue()) {
			BitSet bitset1 = m_TMJPlaneSwitch.getChildMask();
			bitset1.set(2);
			m_TMJPlaneSwitch.setChildMask(bitset1);
		} else {
			BitSet bitset1 = m_TMJPlaneSwitch.getChildMask();
			bitset1.set(2, false);
			m_TMJPlaneSwitch.setChildMask(bitset1);
		}

		if (m_RightCrossPlaneAttr.getValue()) {
			BitSet bitset1 = m_TMJPlaneSwitch.getChildMask();
			bitset1.set(3);
			m_TMJPlaneSwitch.setChildMask(bitset1);
		} else {
			BitSet bitset1 = m_TMJPlaneSwitch.getChildMask();
			bitset1.set(3, false);
			m_TMJPlaneSwitch.setChildMask(bitset1);
		}

		if (m_LeftCrossPlaneAttr.getValue()) {
			BitSet bitset1 = m_TMJPlaneSwitch.getChildMask();
			bitset1.set(4);
			m_TMJPlaneSwitch.setChildMask(bitset1);
		} else {
			BitSet bitset1 = m_TMJPlaneSwitch.getChildMask();
			bitset1.set(4, false);
			m_TMJPlaneSwitch.setChildMask(bitset1);
		}

		double time = System.nanoTime() - stime;	//time end

		if (m_RendererType == 0) {
			RendererPanel.m_Progress.setValue(100);
		}

	}

	/**
	 * Behavior that wakes on a POST_AWT_CHANGE post and runs doUpdate.
	 */
	private class UpdateBehavior extends Behavior {
		WakeupCriterion criterion[] = new WakeupCriterion[1];
		WakeupCondition conditions;

		public UpdateBehavior() {
			// A null source behavior means a post of this id from any behavior wakes it.
			criterion[0] = new WakeupOnBehaviorPost(null, POST_AWT_CHANGE);
			conditions = new WakeupOr(criterion);
		}

		public void initialize() {
			wakeupOn(conditions);
		}

		/**
		 * Re-arms the wakeup after each run, also after an exception, because a Java 3D behavior
		 * no longer wakes once its condition is not set again.
		 */
		public void processStimulus(Enumeration criteria) {
			try {
				doUpdate();
			}
			catch (Throwable e) {
				e.printStackTrace(System.out);
			}

			wakeupOn(conditions);
		}
	}

	/**
	 * Create a SceneGraph.
	 *
	 * @return
	 */
	BranchGroup createSceneGraph() {
		// set color of lights
		Color3f lColor1 = new Color3f(0.7f, 0.7f, 0.7f),
		alColor = new Color3f(1.0f, 1.0f, 1.0f); // ambient light color

		// set direction of lights
		Vector3f lDir1 = new Vector3f(1.0f, 0.0f, 0.5f);

		// create the root of the branch graph
		OrderedGroup objRoot = new OrderedGroup();
		// The root holds the scale group, the ambient light, the directional light in texture
		// mode, the behaviors and, if enabled, the control widgets; the background sits beside it
		// under bgRoot.
		objRoot.setPickable(false);

		TransformGroup scaleGroup = new TransformGroup();

		Transform3D scaleXform = new Transform3D();

		double scale = 1;

		// ray trace renderer
		if (m_RendererType == 1) {

			// Ray-trace mode permutes axes so (x,y,z) maps to (y,z,x);
			// setupSceneForRayTraceRendering puts the inverse on its rendering branch.
			scaleXform.set(new Matrix3d(0, 1, 0, 0, 0, 1, 1, 0, 0));
		}

		// Scale 1 keeps the scene at its own size in both modes.
		scaleXform.setScale(scale);
		scaleGroup.setTransform(scaleXform);

		objRoot.addChild(scaleGroup);

		staticAttachGroup = new Group();
		staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		scaleGroup.addChild(staticAttachGroup);
		staticAttachGroup.setPickable(false);

		// objectGroup is moved by the mouse translation behavior; centerGroup below it carries the
		// texture-mode centring.
		objectGroup = new TransformGroup();
		objectGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		objectGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		scaleGroup.addChild(objectGroup);

		centerGroup = new TransformGroup();
		centerGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		centerGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		centerGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);

		// texture renderer
		if (m_RendererType == 0) {

			Transform3D centerXform = new Transform3D();
			// Shifts the unit volume by -0.5 on each axis so its centre sits at the origin, where
			// changeView looks.
			centerXform.setTranslation(m_TextureRenderingOffset);

			centerGroup.setTransform(centerXform);
		}
		centerGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		centerGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		objectGroup.addChild(centerGroup);

		// updateAnnotations adds and removes measurement groups at runtime, hence the child
		// capabilities.
		m_MeasurementSwitch = new Switch(Switch.CHILD_ALL);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_MeasurementSwitch.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_MeasurementSwitch.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_MeasurementSwitch.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_MeasurementSwitch.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_MeasurementSwitch.setCapability(Group.ALLOW_CHILDREN_READ);

		// The ordered group draws the measurement lines before the rest of the content.
		OrderedGroup og = new OrderedGroup();
		BranchGroup bg = new BranchGroup();

		og.setPickable(false);
		bg.setPickable(false);

		og.addChild(m_MeasurementSwitch);
		og.addChild(bg);

		centerGroup.addChild(og);

		// All runtime branches hang here; clearAttach and the setup methods rely on it existing.
		m_DynamicAttachGroup = new Group();
		m_DynamicAttachGroup.setPickable(false);
		m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		bg.addChild(m_DynamicAttachGroup);

		coordSwitch = new Switch(Switch.CHILD_ALL);
		coordSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		coordSwitch.addChild(new CoordSysTransformGroup(0.2, new Vector3d(-0.1, -0.1, -0.1)));

		ColoringAttributes color = new ColoringAttributes(0.5f, 0.00f, 0.00f, ColoringAttributes.SHADE_GOURAUD);
		Appearance app = new Appearance();
		app.setColoringAttributes(color);

		// Reads m_Volume, so initContext must have run first.
		m_VoiBoxShape = new Shape3D(m_Volume.getVoiCoordinates(), app);


		voiBoxSwitch = new Switch(Switch.CHILD_ALL);
		voiBoxSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		voiBoxSwitch.addChild(m_VoiBoxShape);
		bg.addChild(voiBoxSwitch);

		// Bounds of radius 100000 reach the whole scene, so lights and behaviors stay active
		// wherever the camera is.
		BoundingSphere bounds =
			new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);

		AmbientLight aLgt = new AmbientLight(alColor);
		aLgt.setInfluencingBounds(bounds);

		m_DirectionalLight = new DirectionalLight(lColor1, lDir1);

		// allow modification of light direction
		m_DirectionalLight.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);

		m_DirectionalLight.setInfluencingBounds(bounds);

		objRoot.addChild(aLgt);

		// texture renderer
		if (m_RendererType == 0) {

			// Ray-trace mode gets only the ambient light.
			objRoot.addChild(m_DirectionalLight);
		}

		//create mouse data and add a MouseTranslate node
		m_MouseTranslate = new MyMouseTranslate(this);


		// Mouse translation moves objectGroup by 0.0025 per pixel horizontally and 0.005
		// vertically.
		m_MouseTranslate.setTransformGroup(objectGroup);
		m_MouseTranslate.setSchedulingBounds(bounds);
		m_MouseTranslate.setFactor(.0025, 0.005);
		objRoot.addChild(m_MouseTranslate);

		//create behaviors and add one to the root node
		FirstFramesBehavior firstFBehaviour = new FirstFramesBehavior(this);
		firstFBehaviour.setSchedulingBounds(bounds);

		objRoot.addChild(firstFBehaviour);

		updateBehavior = new UpdateBehavior();
		updateBehavior.setSchedulingBounds(bounds);
		objRoot.addChild(updateBehavior);

		ExitKeyBehavior exitBehaviour = new ExitKeyBehavior();
		exitBehaviour.setSchedulingBounds(bounds);
		objRoot.addChild(exitBehaviour);

		// switch for changing the implant control mode
		m_ControlWidgetSwitch = new Switch(Switch.CHILD_MASK);
		m_ControlWidgetSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		m_ControlInWorldTfx = new Transform3D();

		m_ControlInWorldTfxGrp = new TransformGroup(m_ControlInWorldTfx);
		m_ControlInWorldTfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		if (m_CreateImplantControls) {

			// get group with axis objects
			m_OrderedControlGroup = ControlledShape3D.getAxisControlShapeGroup();

			m_ControlInWorldTfxGrp.addChild(m_OrderedControlGroup);

			// child 0: axis control, child 1: swing control
			m_ControlWidgetSwitch.addChild(m_ControlInWorldTfxGrp);

			m_ControlWidgetSwitch.addChild(ControlledShape3D.getSwingControlShapeGroup());

			objRoot.addChild(m_ControlWidgetSwitch);
		}

		BranchGroup bgRoot = new BranchGroup();
		bgRoot.addChild(objRoot);

		// Black by default; onQuickshot switches between white and black.
		m_Background = new Background(new Color3f(Color.BLACK));

		BoundingSphere sphere =
			new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000.0);
		m_Background.setApplicationBounds(sphere);

		// set capabilities of background
		m_Background.setCapability(16);
		m_Background.setCapability(17);
		bgRoot.addChild(m_Background);

		return bgRoot;
	}

	/**
	 * Rebuilds the measurement lines for one UI key: the old group with that name is removed and a
	 * new BranchGroup named by the key is added. Each annotation becomes line segments between
	 * consecutive points, with vertex values divided by 1000, scaled and flipped in z.
	 */
	public void updateAnnotations(Hashtable<CView3d, CAnnotation> annos, double pixelsize, String uiKey) {

		double java3DScaling = m_SpaceVal / m_RendererFactor / m_TexFactor;
		int maxZ = m_CubeVoxelSize;

		// ray trace renderer
		if (m_RendererType == 1) {
			java3DScaling = pixelsize;
		}


		// check whether Direct3D is used
		String rendt=System.getProperty("j3d.rend");
		// Text labels are created only when the j3d.rend system property is d3d.
		if(rendt != null && rendt.toLowerCase().equals("d3d")) {
			m_Direct3D = true;
		}

		// A null table returns after the Direct3D check and leaves existing groups untouched.
		if (annos == null) { return; }

		//Normalize [0,1] to [0,1/n]
		double shift = 0.5;
		if (m_RendererFactor == 1) {shift = 0.0;}
		shift = 1 - 1.0 / m_RendererFactor;

		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);

		try {
			clearMeasurementAnnos(uiKey);
		} catch (Exception ex) { ex.printStackTrace(System.out); }

		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);

		LinkedList<Point3d> labels = new LinkedList<Point3d>();
		LinkedList<String> labelsS = new LinkedList<String>();

		int annoType = 0;

		Enumeration e = annos.keys();
		while (e.hasMoreElements()) {
	        CView3d view = (CView3d) e.nextElement();
	        CAnnotation ca = annos.get(view);
	        annoType = ca.getType();

	        // Annotations with fewer than two vertices cannot form a line and are skipped.
	        if (ca.getVertices() == null || ca.getVertices().size() <= 1) {
	        	continue;
	        }

	        if (annoType == 23 ||
	        	annoType == 24 ||
	        	annoType == 25) { continue; }

	        RenderingAttributes rendAttr = new RenderingAttributes();
		    rendAttr.setDepthBufferEnable(true);
	        Color c = ca.getColor();
		    ColoringAttributes color = new ColoringAttributes(c.getRed()/255f, c.getGreen()/255f, c.getBlue()/255f, ColoringAttributes.SHADE_FLAT);
	        Appearance a = new Appearance();

		    LineAttributes la = new LineAttributes(1f, LineAttributes.PATTERN_SOLID, false);
		    a.setLineAttributes(la);

		    a.setColoringAttributes(color);

	        Point3d[] pointArray;

	        Object[] avs = ca.getVertices().toArray();

	        // Type 16 closes the polygon by repeating the first vertex, e.g. four vertices give
	        // five points.
	        if (annoType == 16) {

	        	// closed polygon
	        	pointArray = new Point3d[avs.length+1];
	        	for (int i = 0; i < avs.length; i++) {
	        		AnnotationVertex vertex = (AnnotationVertex)avs[i];
	        		pointArray[i] = new Point3d(vertex.getX(),vertex.getY(), vertex.getZ());
	        	}
	        	AnnotationVertex vertex = (AnnotationVertex)avs[0];
        		pointArray[avs.length] = new Point3d(vertex.getX(),vertex.getY(), vertex.getZ());

	        } else
	        if (annoType == 15 ||
	        	annoType == 17 ||
	        	annoType == 23) {


		    	// Types 15 and 17 are drawn from corner v0 with the width edge toward v1 and the
		    	// height edge toward v3, plus depth toward v5 for type 17, so the vertex list
		    	// needs at least four or six entries.
		    	boolean ellipsoid = annoType == 17 ||
		    						annoType == 23;

		    	if (ellipsoid) {
		    		pointArray = new Point3d[3*36+1];
		    	} else {
		    		pointArray = new Point3d[36+1];
		    	}

		    	AnnotationVertex v0 = (AnnotationVertex)avs[0];
	        	AnnotationVertex v1 = (AnnotationVertex)avs[1];
	        	AnnotationVertex v3 = (AnnotationVertex)avs[3];

	        	// Vertex values are divided by 1000 for the vector math and multiplied back for
	        	// the point array.
	        	double diffx = (v1.getX() - v0.getX())/1000;
	        	double diffy = (v1.getY() - v0.getY())/1000;
	        	double diffz = (v1.getZ() - v0.getZ())/1000;
				double halfW = 0.5*Math.sqrt(diffx*diffx+diffy*diffy+diffz*diffz);
	        	Vec3 wdir = new Vec3(diffx, diffy, diffz);

	        	wdir = wdir.scale(1/wdir.len());
	        	diffx = (v3.getX() - v0.getX())/1000;
	        	diffy = (v3.getY() - v0.getY())/1000;
	        	diffz = (v3.getZ() - v0.getZ())/1000;
	        	double halfH = 0.5*Math.sqrt(diffx*diffx+diffy*diffy+diffz*diffz);
	        	Vec3 hdir = new Vec3(diffx, diffy, diffz);
	        	hdir = hdir.scale(1/hdir.len());

	        	Vec3 corner = new Vec3(v0.getX()/1000, v0.getY()/1000, v0.getZ()/1000);

	        	// 10° steps: 36 steps plus one closing point make 37 points per full ellipse.
	        	double step = 10*Math.PI/180;
	        	double ellipX, ellipY;

	        	if (!ellipsoid) {

		        	for (int i = 0; i < 37; ++i) {

		        		// Ellipse inscribed in the width×height rectangle: i=0 gives (2·halfW,
		        		// halfH), the middle of the far width side.
		        		ellipX = halfW*Math.cos(i*step) + halfW;
		        		ellipY = halfH*Math.sin(i*step) + halfH;

		        		Vec3 tmp = corner.add(wdir.scale(ellipX)).add(hdir.scale(ellipY));

		        		pointArray[i] = new Point3d(tmp.x*1000, tmp.y*1000, tmp.z*1000);
		        	}
	        	}
	        	else {

		        	// --- first part of the width/height ellipse
		        	AnnotationVertex v5 = (AnnotationVertex)avs[5];
		        	diffx = (v5.getX() - v0.getX())/1000;
		        	diffy = (v5.getY() - v0.getY())/1000;
		        	diffz = (v5.getZ() - v0.getZ())/1000;
					double halfD = 0.5*Math.sqrt(diffx*diffx+diffy*diffy+diffz*diffz);
		        	Vec3 ddir = new Vec3(diffx, diffy, diffz);
		        	ddir = ddir.scale(1/ddir.len());

		        	// Three ellipses are chained into one polyline: width/height at mid-depth up
		        	// to 80°, then height/depth at mid-width starting at the 90° point of the
		        	// first and looping back to it, then width/height from 90° on, then
		        	// width/depth starting at the shared 0° point; 9 + 36 + 27 + 37 = 109 points.
		        	Vec3 tmpCorner = corner.add(ddir.scale(halfD));

		        	for(int i=0; i<9; i++) {
		        		ellipX = halfW*Math.cos(i*step) + halfW;
		        		ellipY = halfH*Math.sin(i*step) + halfH;

		        		Vec3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(hdir.scale(ellipY));

		        		pointArray[i] = new Point3d(tmp.x*1000, tmp.y*1000, tmp.z*1000);
		        	}
		        	int index = 9;

		        	// --- height/depth ellipse
		        	tmpCorner = corner.add(wdir.scale(halfW));

		        	for (int i = 0; i < 36; ++i) {

		        		ellipX = halfH*Math.cos(i*step) + halfH;
		        		ellipY = halfD*Math.sin(i*step) + halfD;

		        		Vec3 tmp = tmpCorner.add(hdir.scale(ellipX)).add(ddir.scale(ellipY));

		        		pointArray[index] = new Point3d(tmp.x*1000, tmp.y*1000, tmp.z*1000);
		        		index++;
		        	}

		        	// --- rest of the width/height ellipse
		        	tmpCorner = corner.add(ddir.scale(halfD));

		        	for(int i=9; i<36; i++) {
		        		ellipX = halfW*Math.cos(i*step) + halfW;
		        		ellipY = halfH*Math.sin(i*step) + halfH;

		        		Vec3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(hdir.scale(ellipY));

		        		pointArray[index] = new Point3d(tmp.x*1000, tmp.y*1000, tmp.z*1000);

		        		index++;
		        	}

		        	// --- width/depth ellipse
		        	tmpCorner = corner.add(hdir.scale(halfH));

		        	for (int i = 0; i < 37; ++i) {

		        		ellipX = halfW*Math.cos(i*step) + halfW;
		        		ellipY = halfD*Math.sin(i*step) + halfD;

		        		Vec3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(ddir.scale(ellipY));

		        		pointArray[index] = new Point3d(tmp.x*1000, tmp.y*1000, tmp.z*1000);
		        		index++;
		        	}
		        }
	        } else
	        if (annoType == 18 ||
	            annoType == 24) {
	        	// edges of a 3D box
        		pointArray = new Point3d[17];

        		// The 17 points trace all twelve edges between the eight box vertices in one
        		// chain, going back along an edge where needed, e.g. 0→5→0 and 1→4→1.
        		AnnotationVertex v = (AnnotationVertex)avs[0];
        		pointArray[0] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[5];
        		pointArray[1] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[0];
        		pointArray[2] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[1];
        		pointArray[3] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[4];
        		pointArray[4] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[1];
        		pointArray[5] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[2];
        		pointArray[6] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[7];
        		pointArray[7] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[2];
        		pointArray[8] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[3];
        		pointArray[9] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[0];
        		pointArray[10] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[3];
        		pointArray[11] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[6];
        		pointArray[12] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[5];
        		pointArray[13] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[4];
        		pointArray[14] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[7];
        		pointArray[15] = new Point3d(v.getX(), v.getY(), v.getZ());
        		v = (AnnotationVertex)avs[6];
        		pointArray[16] = new Point3d(v.getX(), v.getY(), v.getZ());
	        } else {
	        	// Other types are drawn as an open polyline through their vertices in order.
	        	pointArray = new Point3d[avs.length];
	        	for (int i = 0; i < avs.length; i++) {
	        		AnnotationVertex vertex = (AnnotationVertex) avs[i];
		        	pointArray[i] = new Point3d(vertex.getX(),vertex.getY(), vertex.getZ());
	        	}
	        }



	        double[] cr=new double[pointArray.length*2*3];


	        // Each consecutive pair becomes one segment: x and y are scaled, z is flipped as maxZ
	        // - z before scaling; e.g. maxZ 400 and z 100 give 300 times the scaling.
	        for (int i=0; i < pointArray.length-1;i++) {
	        	Point3d av1 = pointArray[i];
	            double x1 = av1.x / 1000.0;
	            double y1 = av1.y / 1000.0;
	            double z1 = av1.z / 1000.0;
	            cr[i*6+0] = x1 * java3DScaling;
	            cr[i*6+1] = y1 * java3DScaling;
	            cr[i*6+2] = (maxZ - z1) * java3DScaling;

	            Point3d av2 = pointArray[i+1];
	            double x2 = av2.x / 1000.0;
	            double y2 = av2.y / 1000.0;
	            double z2 = av2.z / 1000.0;
	            cr[i*6+3] = x2 * java3DScaling;
	            cr[i*6+4] = y2 * java3DScaling;
	            cr[i*6+5] = (maxZ-z2) * java3DScaling;

	            // calculate the center of the line in 3D space
	            // and then add 2D annotations as labels, as flat text
	            double mx = (cr[i*6+0] > cr[i*6+3] ? cr[i*6+0] + cr[i*6+3] : cr[i*6+3] + cr[i*6+0]) / 2.0;
	            double my = (cr[i*6+1] > cr[i*6+4] ? cr[i*6+1] + cr[i*6+4] : cr[i*6+4] + cr[i*6+1]) / 2.0;
	            double mz = (cr[i*6+2] > cr[i*6+5] ? cr[i*6+2] + cr[i*6+5] : cr[i*6+5] + cr[i*6+2]) / 2.0;
	            // Distance label at the segment midpoint: its text is the segment length times
	            // pixelsize with two decimals, e.g. length 50 and pixelsize 0.2 give "10.00".
	            if (annoType == 20) {
		            Point3d p = new Point3d(mx, my, mz);
		            labels.add(p);
		            double dist = Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2)+(z1-z2)*(z1-z2));
		            labelsS.add(df.format(dist * pixelsize));
	            }
	            // Angle label at the end of the first segment; the text is the third
	            // colon-separated part of the view name from six characters after "Angle", e.g.
	            // "a:b:Angle 37.5" gives "37.5", and "?" when there is no third part.
	            if (annoType == 21 && i == 0) {
		            Point3d p = new Point3d(cr[i*6+3], cr[i*6+4], cr[i*6+5]);
		            labels.add(p);
		            String sp[] = view.getViewName().split(":");
		            String ang = "?";
		            if (sp.length > 2) {
		            	ang = sp[2];
		            }

		            // extracting value of angle
		            int ann = ang.indexOf("Angle");
		            if (ann >= 0) {
		            	ang = ang.substring(ann+6, ang.length());

		            	int pannamepos = ang.indexOf(":");
		            	if (pannamepos > 0) {
		            		ang = ang.substring(0, pannamepos);
		            	}
		            }

		            labelsS.add(ang);
	            }
   	        }


	        LineArray lineArray = new LineArray(
	        		cr.length,
	        		LineArray.COORDINATES
	        );

	        lineArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);

	        lineArray.setCoordinates(0, cr);

	        Shape3D annoShape = new Shape3D(lineArray, a);
	        bg.addChild(annoShape);

        }

		// Labels become text geometry only under Direct3D; otherwise the collected labels are
		// dropped.
		if (m_Direct3D) {
			Object[] pts = labels.toArray();
			Object[] labs = labelsS.toArray();

			for(int i=0; i<pts.length; i++) {
				Point3d p = (Point3d)(pts[i]);
				String s  = (String)labs[i];
				bg.addChild(AxisRenderer.createLabel(s, (float)p.x, (float)p.y, (float)p.z));
			}
		}

		bg.compile();
		// The name lets clearMeasurementAnnos remove this group on the next call with the same
		// key.
		bg.setName(uiKey);

		m_MeasurementSwitch.addChild(bg);
	}

	private void clearMeasurementAnnos(String uiKey) {
		// Groups are collected first and removed afterwards, so removal does not shift the indices
		// being scanned; a null key removes all, otherwise only groups whose name equals the key.
		int cn = m_MeasurementSwitch.numChildren();
		LinkedList<BranchGroup> bgs = new LinkedList<BranchGroup>();

		for (int i = 0; i < cn; i++) {
			Node n = m_MeasurementSwitch.getChild(i);
			if (n instanceof BranchGroup) {
				bgs.add((BranchGroup) n);
			}
		}

		if (uiKey == null) {
			for (BranchGroup bgr : bgs) {
				m_MeasurementSwitch.removeChild(bgr);
			}
		} else {
			for (BranchGroup bgr : bgs) {
				String name = bgr.getName();
				if (name != null && name.equals(uiKey)) {
					m_MeasurementSwitch.removeChild(bgr);
				}
			}
		}
	}

	private void clearImplants(String uiKey) {
		// Same pattern for the implant switch; the id maps and the controller list are not
		// changed.
		int cn = m_ImplantSwitch.numChildren();
		LinkedList<BranchGroup> bgs = new LinkedList<BranchGroup>();

		for (int i = 0; i < cn; i++) {
			Node n = m_ImplantSwitch.getChild(i);
			if (n instanceof BranchGroup) {
				bgs.add((BranchGroup) n);
			}
		}

		if (uiKey == null) {
			for (BranchGroup bgr : bgs) {
				m_ImplantSwitch.removeChild(bgr);
			}
		} else {
			for (BranchGroup bgr : bgs) {
				String name = bgr.getName();
				if (name != null && name.equals(uiKey)) {
					m_ImplantSwitch.removeChild(bgr);
				}
			}
		}
	}

	private void clearNerves(String uiKey) {
		// Same pattern for the nerve switch; m_Nerves is not changed.
		int cn = m_NerveSwitch.numChildren();
		LinkedList<BranchGroup> bgs = new LinkedList<BranchGroup>();

		for (int i = 0; i < cn; i++) {
			Node n = m_NerveSwitch.getChild(i);
			if (n instanceof BranchGroup) {
				bgs.add((BranchGroup) n);
			}
		}

		if (uiKey == null) {
			for (BranchGroup bgr : bgs) {
				m_NerveSwitch.removeChild(bgr);
			}
		} else {
			for (BranchGroup bgr : bgs) {
				String name = bgr.getName();
				if (name != null && name.equals(uiKey)) {
					m_NerveSwitch.removeChild(bgr);
				}
			}
		}
	}

	public BranchGroup createExplorerPlaneBranchGP() {
		// Empty mask, so all three planes start hidden until doUpdate sets their bits.
		m_ExplorerPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ExplorerPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ExplorerPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		// Child order X, Y, Z defines mask bits 0 to 2.
		m_XPlane = new PlanarShape(m_XPlaneValueAttr);
		m_ExplorerPlaneSwitch.addChild(m_XPlane.getShape());
		m_YPlane = new PlanarShape(m_YPlaneValueAttr);
		m_ExplorerPlaneSwitch.addChild(m_YPlane.getShape());
		m_ZPlane = new PlanarShape(m_ZPlaneValueAttr);
		m_ExplorerPlaneSwitch.addChild(m_ZPlane.getShape());
		BranchGroup root = new BranchGroup();
		root.addChild(m_ExplorerPlaneSwitch);
		root.compile();
		return root;
	}

	public BranchGroup createPanoramicPlaneBranchGP() {
		// Six children in this order define the bits doUpdate uses: sagittal, axial, cross
		// section, flat panoramic, 3D panoramic and its wireframe.
		m_PanoramicPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_PanoramicPlaneSwitch.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_PanoramicPlaneSwitch.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_PanoramicPlaneSwitch.setCapability(Group.ALLOW_CHILDREN_READ);
		m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_SagittalPlane = new PlanarShape(m_SagittalPlaneValueAttr);
		m_PanoramicPlaneSwitch.addChild(m_SagittalPlane.getShape());
		m_AxialPlane = new PlanarShape(m_AxialPlaneValueAttr);
		m_PanoramicPlaneSwitch.addChild(m_AxialPlane.getShape());
		m_CrossSecPlane = new CrossSecShape(m_CrossSecPlaneValueAttr);
		m_PanoramicPlaneSwitch.addChild(m_CrossSecPlane.getShape());

		// Both panoramic shapes are built from the same "Panoramic Values" attribute.
		m_PanoramicPlane = new PanoramicShape((PanoramicShapeAttr)m_Context.getAttr("Panoramic Values"));

		// create the autofocus panoramic plane
		m_PanoramicPlane3D = new PanoramicShape3D((PanoramicShapeAttr)m_Context.getAttr("Panoramic Values"));
		m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane.getShape());
		// add the autofocus panoramic plane
		m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane3D.getShape());
		// add the autofocus panoramic plane in wireframe form
		m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane3D.getShapeWireFrame());
		BranchGroup root = new BranchGroup();
		root.addChild(m_PanoramicPlaneSwitch);
		root.compile();
		return root;
	}

	public BranchGroup createTMJPlaneBranchGP() {
		// Child order defines mask bits 0 to 4: axial, right PA, left PA, right cross, left cross.
		m_TMJPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_TMJPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_TMJPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_AxialTMJPlane = new PlanarShape(m_AxialTMJPlaneValueAttr);
		m_TMJPlaneSwitch.addChild(m_AxialTMJPlane.getShape());
		m_RightPAPlane = new CrossSecShape(m_RightPAPlaneValueAttr);
		m_TMJPlaneSwitch.addChild(m_RightPAPlane.getShape());
		m_LeftPAPlane = new CrossSecShape(m_LeftPAPlaneValueAttr);
		m_TMJPlaneSwitch.addChild(m_LeftPAPlane.getShape());
		m_RightCrossPlane = new CrossSecShape(m_RightCrossPlaneValueAttr);
		m_TMJPlaneSwitch.addChild(m_RightCrossPlane.getShape());
		m_LeftCrossPlane = new CrossSecShape(m_LeftCrossPlaneValueAttr);
		m_TMJPlaneSwitch.addChild(m_LeftCrossPlane.getShape());
		BranchGroup root = new BranchGroup();
		root.addChild(m_TMJPlaneSwitch);
		root.compile();
		return root;
	}

	public BranchGroup createNerveBranchGP() {
		m_NerveSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		// Switches from the empty mask to showing all children; doUpdate later toggles between all
		// and none.
		m_NerveSwitch.setWhichChild(Switch.CHILD_ALL);
		m_NerveSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_NerveSwitch.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_NerveSwitch.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_NerveSwitch.setCapability(Group.ALLOW_CHILDREN_READ);
		m_NerveSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		BranchGroup root = new BranchGroup();
		root.addChild(m_NerveSwitch);
		root.compile();
		return root;
	}

	public BranchGroup createOverlayBranchGP() {
        // Mask mode without an initial mask; each 3D photo overlay's bit is set when it is added.
        m_OverlaySwitch = new Switch(Switch.CHILD_MASK);
		m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_OverlaySwitch.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_OverlaySwitch.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_OverlaySwitch.setCapability(Group.ALLOW_CHILDREN_READ);
		m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_OverlaySwitch.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_OverlaySwitch.setCapability(Group.ALLOW_CHILDREN_READ);

		Transform3D tfx = new Transform3D();

		TransformGroup tfxGrp = new TransformGroup(tfx);
		tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);


		tfxGrp.addChild(m_OverlaySwitch);

		BranchGroup root = new BranchGroup();
		root.setCapability(BranchGroup.ALLOW_DETACH);
		root.setCapability(18);
		root.addChild(tfxGrp);
		root.compile();
		return root;
	}

	public BranchGroup createImplantBranchGP() {
		m_ImplantSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
		m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ImplantSwitch.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_ImplantSwitch.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_ImplantSwitch.setCapability(Group.ALLOW_CHILDREN_READ);
		m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		BranchGroup root = new BranchGroup();
		root.addChild(m_ImplantSwitch);
		root.compile();
		return root;
	}

	public BranchGroup createRegionBranchGP() {
		m_RegionSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_RegionSwitch.setWhichChild(Switch.CHILD_ALL);
		m_RegionSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_RegionSwitch.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_RegionSwitch.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_RegionSwitch.setCapability(Group.ALLOW_CHILDREN_READ);
		m_RegionSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		BranchGroup root = new BranchGroup();
		root.addChild(m_RegionSwitch);
		root.compile();
		return root;
	}

	public BranchGroup createSTLImportBranchGP() {

		// Sphere, cylinder and box each sit in a detachable BranchGroup under a writable transform
		// group, offset on z by 0, 0.1 and 0.2.
		m_SphereTransformGroup = new TransformGroup();
		m_CylinderTransformGroup = new TransformGroup();
		m_BoxTransformGroup = new TransformGroup();
		m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

		m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

		m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

		m_SphereAppearance = ControlledShape3D.createAppearance(0.8f, 0.2f, 0.2f);
		m_CylinderAppearance = ControlledShape3D.createAppearance(0.2f, 0.6f, 0.2f);
		m_BoxAppearance = ControlledShape3D.createAppearance(0.2f, 0.2f, 1.0f);

		// Sphere:
		Primitive sp = new Sphere(1.5f);
		sp.setAppearance(m_SphereAppearance);
		Transform3D tf = new Transform3D();
		tf.setTranslation(new Vector3d(0, 0, 0));
		m_SphereTransformGroup.setTransform(tf);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(sp);
		m_SphereTransformGroup.addChild(bg);

		// Cylinder:
		sp = new Cylinder(1.5f, 3.0f);
		sp.setAppearance(m_CylinderAppearance);
		tf = new Transform3D();
		tf.setTranslation(new Vector3d(0, 0, 0.1));
		m_CylinderTransformGroup.setTransform(tf);
		bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(sp);
		m_CylinderTransformGroup.addChild(bg);

		// Box:
		sp = new Box();
		sp.setAppearance(m_BoxAppearance);
		tf = new Transform3D();
		tf.setTranslation(new Vector3d(0, 0, 0.2));
		m_BoxTransformGroup.setTransform(tf);
		bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(sp);
		m_BoxTransformGroup.addChild(bg);

		// BitSet(3) has no bits set, so all three helpers start hidden; the child order sphere,
		// cylinder, box gives bit indices 0, 1 and 2.
		m_STLImportSwitch = new Switch(Switch.CHILD_MASK, new BitSet(3));
		m_STLImportSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_STLImportSwitch.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_STLImportSwitch.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_STLImportSwitch.setCapability(Group.ALLOW_CHILDREN_READ);
		m_STLImportSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		BranchGroup root = new BranchGroup();
		root.addChild(m_STLImportSwitch);
		m_STLImportSwitch.addChild(m_SphereTransformGroup);
		m_STLImportSwitch.addChild(m_CylinderTransformGroup);
		m_STLImportSwitch.addChild(m_BoxTransformGroup);
		root.compile();
		return root;
	}

	private void clearAttach() {
		// Removes index 0 until the group is empty; both groups allow child writes, so this also
		// works on a live graph.
		while (staticAttachGroup.numChildren() > 0) {
			staticAttachGroup.removeChild(0);
		}
		while (m_DynamicAttachGroup.numChildren() > 0) {
			m_DynamicAttachGroup.removeChild(0);
		}
	}

	/**
	 * An event happened, update image.
	 * @param type
	 * @param xform
	 */
	public void transformChanged(int type, Transform3D xform) {
		// Called by the mouse behavior after it changes a transform; the axis renderer then gets
		// the current eye position.
		m_Axis2DRenderer.eyePtChanged(getCurrentEyePoint());
	}

	/**
	 * An event happened, update image.
	 */
	public void eyePtChanged() {
		m_Axis2DRenderer.eyePtChanged(getCurrentEyePoint());
	}

	/**
	 * Get the current eyePoint.
	 * @return Point3d
	 */
	private Point3d getCurrentEyePoint() {
		// Transforming the origin gives the view platform's translation, i.e. the eye position set
		// in changeView; e.g. cut -0.8, scale 1 and no rotation or tilt give (1.25, 0, 0).
		Transform3D viewTrans = new Transform3D();
		universe.getViewingPlatform().getViewPlatformTransform().getTransform(viewTrans);
		Point3d eyePnt = new Point3d();
		viewTrans.transform(eyePnt);
		return eyePnt;
	}

	/**
	 * @return always 0.0
	 */
	public double calcRenderSize() {
		return 0.0;
	}

	/**
	 * Get the switch for the coordinate system.
	 * @return
	 */
	public Switch getCoordSwitch() {
		return coordSwitch;
	}

	/**
	 * Get the switch for the VOI Box.
	 * @return
	 */
	public Switch getVOIBoxSwitch() {
		return voiBoxSwitch;
	}

	/**
	 * Get the switch for the implants.
	 * @return
	 */
	public Switch getImplantSwitch() {
		return m_ImplantSwitch;
	}

	/**
	 * Get the switch for the regions.
	 * @return
	 */
	public Switch getRegionSwitch() {
		return m_RegionSwitch;
	}

	/**
	 * Get the switch for the explorer.
	 * @return
	 */
	public Switch getExplorerSwitch() {
		return m_ExplorerPlaneSwitch;
	}

	/**
	 * Get the switch for the panoramic planes.
	 * @return
	 */
	public Switch getPanoramicSwitch() {
		return m_PanoramicPlaneSwitch;
	}

	/**
	 * Get the switch for the measurements.
	 * @return
	 */
	public Switch getMeasurementSwitch() {
		return m_MeasurementSwitch;
	}

	/**
	 * Get the switch for the nerves.
	 * @return
	 */
	public Switch getNerveSwitch() {
		return m_NerveSwitch;
	}

	/**
	 * Get the switch for the overlays.
	 * @return
	 */
	public Switch getOverlaySwitch() {
		return m_OverlaySwitch;
	}

	public void setSwingControlMode() {

		// Sets SwingControlMode.BCP on each listed controller.
		Vector<ControlledShape3D> controlledShapes = getControlledShapes();

		for (int i = 0; i < controlledShapes.size(); i++) {

			if (controlledShapes.get(i) != null) {

				controlledShapes.get(i).setSwingControlMode(ControlledShape3D.SwingControlMode.BCP);
			}
		}
	}

	/**
	 * @param set
	 */
	public void setPanorama3dMode(boolean set) {

		// Takes effect on the next doUpdate, which picks the flat or 3D panoramic children from
		// it.
		this.m_PanoramicAutofocus = set;
	}

	/**
	 * @return
	 */
	public boolean getPanorama3dMode() {

		return m_PanoramicAutofocus;
	}
}
