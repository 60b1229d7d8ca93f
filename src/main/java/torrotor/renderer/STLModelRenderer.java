/*
 * Shows an implant mesh in a Java 3D panel and lets the user mark points on its surface by
 * right-clicking, with the marker shape chosen by the import dialog's current step. init builds
 * the universe on a shared canvas, builds the scene with createSceneGraph, adds mouse orbiting,
 * and installs the picking click handler. The click handler and revertBall share the three "added"
 * flags, the marker transform groups and m_BallBackupsCoords, and both read the dialog step.
 * updateImplant loads a mesh on a background thread, hangs it under the implant switch, and
 * re-aims the orbit centre and camera at it. init must run before updateImplant, because until
 * then the switch, orbit behaviour and home transform are null.
 */
package torrotor.renderer;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.pickfast.PickCanvas;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Geometry;
import javax.media.j3d.Group;
import javax.media.j3d.Light;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.tools.DatabaseController;
import belsatec.uikit.RenderInit;

import torrotor.surfacescan.ImportModel;
import torrotor.ui.STLImportDialog;

import ralradex.tools.Obfuscator;

import sellemex.types.CImplantLib;

public class STLModelRenderer extends JPanel 
{
    /** 3D canvas for drawing */
    Canvas3D m_Canvas;

    /** Border around visualization */
    BoundingSphere m_Bounds;

    /** Top-level node for scene graph */
    BranchGroup m_Root;

    /** Contains behavior nodes that drive dynamic activity */
    BranchGroup m_BehaviorBranch;

    /** Scaling applied to scene */
    Transform3D m_SceneTransform;

    /** Maintains current scene transform */
    TransformGroup m_SceneTransformGroup;
    
    /** Object Transform */
    Transform3D m_ObjTransform;

    /** TransformGroup for Object Transform */
    TransformGroup m_ObjTransformGroup;

    /** Parent TG for sphere */
    public TransformGroup m_SphereTransformGroup;
    /**
     * Parent of the cylinder marker; created and made writable in createSceneGraph, and its single
     * child is replaced on each right-click while the dialog step is 2 or 3.
     */
    public TransformGroup m_CylinderTransformGroup;
    public TransformGroup m_BoxTransformGroup;
    
    /**
     * Marker appearances are built in createSceneGraph from the colour triples passed there, and
     * each new marker primitive reuses the matching one.
     */
    public Appearance m_SphereAppearance;
    public Appearance m_CylinderAppearance;
    public Appearance m_BoxAppearance;

    /** A list of double[3] z,y,x coords to backup the placements of the spheres */
    public LinkedList<double[]> m_BallBackupsCoords;

    /** Initial location of light */
    Transform3D m_LightTransform1;

    /** Light 2 */
    Transform3D m_LightTransform2;

    /** Maintains current light transform */
    TransformGroup m_Light1TransformGroup;

    /** Maintains current light 2 transform */
    TransformGroup m_Light2TransformGroup;

    /** Color information */
    Color3f m_Color;

    /** Database controller */
    private DatabaseController m_DatabaseController;

    /** The actual universe within which we display content */
    private SimpleUniverse m_Universe;

    /** Behaviour node that handles the movement of the stl view */
    private OrbitBehavior m_OrbitBehaviour;

    /** This transform is our view home. */
    private TransformGroup m_HomeTransform;

    /** Holds the loaded model shape */
    private Switch m_ImplantSwitch;

    /** Used to pick a point on the model */
    private PickCanvas m_PickCanvas;
    
    /**
     * Import dialog whose getStep selects which marker a click places and whose nextStep is called
     * when a marker is placed for the first time.
     */
    private STLImportDialog m_Import;
    
    /**
     * Each flag is set when its marker is first placed, so nextStep runs once per marker and later
     * clicks only move it; revertBall clears the flag for the current step.
     */
    private boolean m_SphereAdded = false;
    private boolean m_CylinderAdded = false;
    private boolean m_BoxAdded = false;
    
    private Primitive m_PrimitiveSphere;
    private Primitive m_PrimitiveCylinder;
    private Primitive m_PrimitiveBox;
    
    
    //Shape of the object if not from a file but from the program
    public STLObjectJ3D m_STLObject;           

  /** 
   * Constructor
   * 
   * @param dbContext Database controller
   */
  public STLModelRenderer(DatabaseController dbContext, STLImportDialog importDialog) {
    
    // Yellow base colour read by createAppearance to derive its material colours.
    m_Color = new Color3f(Color.YELLOW);

    // remember the db context
    m_DatabaseController = dbContext;
    
    // Kept so the click handler and revertBall can read and advance the dialog step.
    m_Import = importDialog;
  }

  static boolean m_Once = true;

  /**
   * Convenience method to perform some additional init.
   */
  public void init() {
    setLayout(new FlowLayout());

    // reuse the shared STL canvas and drop its previous mouse listeners
    m_Canvas = RenderInit.canvas_stl;
    
    // The canvas comes from a shared holder and can outlive earlier renderers, so all mouse
    // listeners already on it are removed first; only the listener added at the end of init then
    // reacts to clicks.
    MouseListener[] lisse = m_Canvas.getMouseListeners();
    for (MouseListener ml : lisse) {
        m_Canvas.removeMouseListener(ml);
    }
    
    // Create the universe, a simple universe builds a ViewingPlatform around the
    // m_Canvas.
    m_Universe = new SimpleUniverse(m_Canvas);
    
    // A fixed 450 by 450 size is requested before the canvas fills the centre of the BorderLayout.
    m_Canvas.setSize(450, 450);
    setLayout(new BorderLayout());
    setAlignmentY(0.0f);
    add(m_Canvas, "Center");
    setBackground(Color.BLACK);
    
    // Create the content branch and add it to the universe
    BranchGroup scene = createSceneGraph();

    // This will move the ViewPlatform back a bit so the
    // objects in the scene can be viewed.
    ViewingPlatform viewingPlatform = m_Universe.getViewingPlatform();
    // Moves the viewer back along +z so objects near the origin come into view.
    viewingPlatform.setNominalViewingTransform();

    // Mouse drags on the canvas orbit, zoom and pan the view; both rotate and translate are
    // reversed, and the 10000-radius scheduling bounds keep the behaviour active wherever the view
    // goes.
    m_OrbitBehaviour = new OrbitBehavior(m_Canvas);
    m_OrbitBehaviour.setReverseRotate(true);
    m_OrbitBehaviour.setReverseTranslate(true);
    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 10000.0);
    m_OrbitBehaviour.setSchedulingBounds(bounds);
    viewingPlatform.setViewPlatformBehavior(m_OrbitBehaviour);
        
    // The branch becomes live here, so every capability the click handler and updateImplant need
    // had to be set inside createSceneGraph beforehand.
    m_Universe.addBranchGraph(scene);
    
    // Make the OrbitBehavior go to the real home position of the viewpoint
    ViewingPlatform vp = m_Universe.getViewingPlatform();
    // This is the view platform's own TransformGroup; updateImplant writes a computed camera
    // placement into it.
    m_HomeTransform = vp.getViewPlatformTransform();
    
    // setup the picking objects
    m_PickCanvas = new PickCanvas(m_Canvas, scene);
    // Geometry mode tests real triangles, which works only on geometry with ALLOW_INTERSECT set,
    // as enablePicking does for the implant; the flags request the hit node and its closest
    // intersection point.
    m_PickCanvas.setMode(PickInfo.PICK_GEOMETRY);
    m_PickCanvas.setFlags(PickInfo.NODE | PickInfo.CLOSEST_INTERSECTION_POINT);
   
    if (!m_Once) 
    { 
    
    }
    m_Once = false;
    
    // instantiate the mouse listener to put a ball at the picked pos
    m_Canvas.addMouseListener(new MouseAdapter() 
      {                        
          // Only right-clicks act: the mouse ray is picked against the scene, and a marker of the
          // kind set by the dialog step is moved to the hit point.
          public void mouseClicked (MouseEvent e) 
          {
              try
              {
                  System.out.println("STLModelRenderer:MouseListener:" + e.getPoint());
                  if (!SwingUtilities.isRightMouseButton(e))
                      return;
                  
                  Point3d tmp_3dIntersection;
                  m_PickCanvas.setShapeLocation(e);
                  // Null is returned when the ray crosses no pickable geometry, which leads to the
                  // "Nothing picked" branch.
                  PickInfo pickInfo = m_PickCanvas.pickAny();
                  if (pickInfo != null) 
                  {
                      // a valid point on the mesh was picked
                      tmp_3dIntersection = pickInfo.getClosestIntersectionPoint();  
                      System.out.println(tmp_3dIntersection);
                      // Stored in z, y, x order to match the layout noted on m_BallBackupsCoords.
                      double[] coords = new double[3];
                      coords[0] = tmp_3dIntersection.z;
                      coords[1] = tmp_3dIntersection.y;
                      coords[2] = tmp_3dIntersection.x;
                      
                      // Steps 0 and 1 place the sphere, 2 and 3 the cylinder, 4 to 6 the box; for
                      // example step 3 yields a cylinder of radius 1.5 and height 3 in model
                      // units.
                      int step = m_Import.getStep();
                      
                      Primitive sp = null;
                      TransformGroup tfg = null;
                      
                      if (step < 2)
                      {
                          tfg = m_SphereTransformGroup;
                          sp = new Sphere(1.5f);
                          sp.setAppearance(m_SphereAppearance);
                          
                          if (!m_SphereAdded)
                          {
                              m_SphereAdded = true;
                              m_Import.nextStep();
                          }
                          
                          // The list is recreated on every sphere click, so afterwards it holds
                          // exactly one entry, the sphere's point.
                          m_BallBackupsCoords = new LinkedList<double[]>();
                          m_BallBackupsCoords.add(coords);
                          
                      }else if (step < 4)
                      {
                          tfg = m_CylinderTransformGroup;
                          sp = new Cylinder(1.5f, 3.0f);
                          sp.setAppearance(m_CylinderAppearance);
                          
                          // The first cylinder click appends its point; later ones swap the last
                          // entry, so with a sphere and a cylinder placed the list stays at size 2
                          // however often the cylinder is moved.
                          if (!m_CylinderAdded)
                          {
                              m_CylinderAdded = true;
                              m_Import.nextStep();
                          }else{
                              m_BallBackupsCoords.removeLast();
                          }
                          m_BallBackupsCoords.add(coords);
                          
                      }else if (step <= 6)
                      {
                          tfg = m_BoxTransformGroup;
                          sp = new Box();
                          sp.setAppearance(m_BoxAppearance);
                          
                          if (!m_BoxAdded)
                          {
                              m_BoxAdded = true;
                              // At step 6 the box is placed without advancing the dialog.
                              if (step < 6)
                                  m_Import.nextStep();
                          }else{
                              m_BallBackupsCoords.removeLast();
                          }
                          m_BallBackupsCoords.add(coords);
                          
                      }
                      
                      
                      
                      // Drops the previous marker of this kind, which works on the live graph
                      // because ALLOW_CHILDREN_WRITE was set in createSceneGraph.
                      tfg.removeAllChildren();
                      
                      Transform3D tf = new Transform3D();
                      // Only a translation is set; the hit point is used unchanged because the
                      // markers share m_ObjTransformGroup as parent with the implant switch, and
                      // the 0.05 scene scale above shrinks marker and mesh alike.
                      tf.setTranslation(new Vector3d(tmp_3dIntersection));
                      tfg.setTransform(tf);
    
                      
                      // Only a BranchGroup can be attached to a live group, and ALLOW_DETACH lets
                      // removeAllChildren take it out again on the next click or in revertBall.
                      BranchGroup bg = new BranchGroup();
                      bg.setCapability(BranchGroup.ALLOW_DETACH);
                      bg.addChild(sp);
                      
                      tfg.addChild(bg);
                      
                  }
                  else {
                      System.out.println ("Nothing picked");
                  }
              } catch (Exception ex) {
                 // Errors are printed instead of rethrown so the event thread goes on handling
                 // input.
                 ex.printStackTrace(System.out);
             }
          }
      });
    
  }
  
  /**
   * Reverts the last highlighted ball placing
   */
  public void revertBall()
  {
      // With nothing stored there is no marker to take back.
      if ((m_BallBackupsCoords==null) || (m_BallBackupsCoords.size()<=0))
          return;
      
      int step = m_Import.getStep();
      TransformGroup tfg = null;
      
      // Follows the click handler's step ranges; clearing the flag makes the next click at this
      // step call nextStep again.
      if (step < 2)
      {
          tfg = m_SphereTransformGroup;
          m_SphereAdded = false;
      }else if (step < 4)
      {
          tfg = m_CylinderTransformGroup;
          m_CylinderAdded = false;
      }else if (step < 6)
      {
          tfg = m_BoxTransformGroup;
          m_BoxAdded = false;
      }
      
      // Removes the last stored point and the current marker of that kind from the scene.
      m_BallBackupsCoords.removeLast();
      tfg.removeAllChildren();
  }

  /**
   * Cleanup the universe related to this object.
   */
  public void destroy() 
  {
    // Frees the universe's resources; the renderer cannot draw afterwards.
    m_Universe.cleanup();
  }

  /**
   * Creates the scene graph branch group.
   * 
   * @return The created branch group
   */
  public BranchGroup createSceneGraph()
  {
    Color3f c1 = new Color3f(1.0f, 0.3f, 0.3f);
    Color3f c2 = new Color3f(0.3f, 1.0f, 0.3f);
    Color3f c3 = new Color3f(0.3f, 0.3f, 1.0f);
    Color3f bColor = new Color3f(0.0f, 0.0f, 0.0f);
    Color3f lColor = new Color3f(1.0f, 1.0f, 1.0f);

    // Create the root of the branch graph
    BranchGroup root = new BranchGroup();

    // The whole scene is scaled by 0.05, so a model coordinate of 100 appears at 5; updateImplant
    // repeats this factor when it places the rotation centre and camera.
    m_SceneTransform = new Transform3D();
    
    //Scaling down
    m_SceneTransform.setScale(0.05f);
    
    m_SceneTransformGroup = new TransformGroup(m_SceneTransform);
    // Read and write capabilities allow the scene transform to be queried and changed while live.
    m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    root.addChild(m_SceneTransformGroup);

    // One large sphere of radius 10000 bounds the background and all lights, so they act across
    // the whole model.
    m_Bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 10000.0);

    Background bg = new Background(bColor);
    bg.setApplicationBounds(m_Bounds);
    m_SceneTransformGroup.addChild(bg);

    // Position light
    m_LightTransform1 = new Transform3D();
    m_LightTransform2 = new Transform3D();

    Vector3d v1 = new Vector3d(0.0, 1.0, 2.0);
    Vector3d v2 = new Vector3d(1.0, 0.0, -2.0);
    
    m_LightTransform1.set(v1);
    m_LightTransform2.set(v2);

    m_Light1TransformGroup = new TransformGroup(m_LightTransform1);
    m_Light2TransformGroup = new TransformGroup(m_LightTransform2);
    

    m_SceneTransformGroup.addChild(m_Light1TransformGroup);
    m_SceneTransformGroup.addChild(m_Light2TransformGroup);

    // The light vectors are negated, so the light set at (0, 1, 2) shines along (0, -1, -2).
    Vector3f v3f1 = new Vector3f(v1);
    Vector3f v3f2 = new Vector3f(v2);
    
    v3f1.negate();
    v3f2.negate();
    // Create two directional lights shining towards the origin
    Light light1 = new DirectionalLight(lColor, v3f1);
    Light light2 = new DirectionalLight(lColor, v3f2);
    
    
    light1.setInfluencingBounds(m_Bounds);
    light2.setInfluencingBounds(m_Bounds);
    
    m_SceneTransformGroup.addChild(light1);
    m_SceneTransformGroup.addChild(light2);
    
    m_ObjTransform = new Transform3D();
    // Starts as the identity; ALLOW_TRANSFORM_WRITE below lets the object frame be moved while
    // live.
    m_ObjTransform.setTranslation(new Vector3d(0.0f, 0.0f, 0.0f));
    
    
    m_ObjTransformGroup = new TransformGroup(m_ObjTransform);
    m_ObjTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    m_SceneTransformGroup.addChild(m_ObjTransformGroup);
  	
  	  //Implant BranchGP:
  	  m_SphereAppearance = ControlledShape3D.createAppearance(0.8f, 0.2f, 0.2f);
  	  m_CylinderAppearance = ControlledShape3D.createAppearance(0.2f, 0.6f, 0.2f);
  	  m_BoxAppearance = ControlledShape3D.createAppearance(0.2f, 0.2f, 1.0f);
  	  
  	  // The implant switch sits in the same frame as the three marker groups added next, so picked
  	  // points and marker positions agree.
  	  m_ObjTransformGroup.addChild(createImplantBranchGP());
  	  
  	  //Sphere:
  	  m_SphereTransformGroup = new TransformGroup();
  	  m_CylinderTransformGroup = new TransformGroup();
  	  m_BoxTransformGroup = new TransformGroup();
  	  
  	  m_ObjTransformGroup.addChild(m_SphereTransformGroup);
  	  m_ObjTransformGroup.addChild(m_CylinderTransformGroup);
  	  m_ObjTransformGroup.addChild(m_BoxTransformGroup);
  	  
  	  // These capabilities let the click handler set a marker's translation and swap its child
  	  // while the scene is live.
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
  	  
     // Create the ambient light source
     Color3f ambLightColour = new Color3f(0.1f, 0.1f, 0.1f);
     // A dim 0.1 grey ambient light keeps surfaces that face away from every directional light
     // from being fully black.
     AmbientLight ambLight = new AmbientLight(ambLightColour);
     ambLight.setInfluencingBounds(m_Bounds);
     m_ObjTransformGroup.addChild(ambLight);
    
     // Create two directional sources
      Color3f light1Color = new Color3f(1.0f, 1.0f, 0.9f);
      // The two lights point in opposite directions along the diagonal, so each side of the model
      // is lit.
      Vector3f light1Direction = new Vector3f(1.0f, 1.0f, 1.0f);
      Color3f light2Color = new Color3f(1.0f, 1.0f, 0.9f);
      Vector3f light2Direction = new Vector3f(-1.0f, -1.0f, -1.0f);
      
      DirectionalLight light11, light22;
      light11 = new DirectionalLight(light1Color, light1Direction);
      light11.setInfluencingBounds(m_Bounds);
      m_ObjTransformGroup.addChild(light11);
      
      light22 = new DirectionalLight(light2Color, light2Direction);
      light22.setInfluencingBounds(m_Bounds);
      m_ObjTransformGroup.addChild(light22);
   
    return root;
  }
  
  public void updateImplant(final CImplantLib implant, final ProgressMonitor pm, final ImportModel im)
  {
  	  //We need to work through this asynchronous
  	  if(m_ImplantSwitch == null)
  		  return;
  	  // Any previous implant is removed synchronously before loading starts; a null implant
  	  // therefore leaves the view empty.
  	  m_ImplantSwitch.removeAllChildren();
  	  
  	  if(implant == null)
  		  return;

  	  final String file = implant.getSourceFile();
  	  
  	  // The model is loaded off the calling thread, which returns at once, while the progress
  	  // monitor reports 30, then 60, then closes.
  	  Thread implantThread = new Thread(new Runnable(){
  		  public void run() 
  		  {
  			  try{
  			if(pm != null)
  				pm.setProgress(30);
  			  
  			  // Nothing is loaded unless a source file or an import model is given, and the import
  			  // model takes precedence.
  			  if(file != null || im != null)
  			  {
  	  	  	  
  	  	  	  Shape3D implantShape;
  	  	  	  if(im == null)
  	  	  		  implantShape = getStlShape(file, implant.getColor(), pm);
  	  	  	  else
  	  	  	  {
  	  	  		  implantShape = im.getShape3D();
  	  	  		  m_STLObject = new STLObjectJ3D("", new Color3f(implant.getColor()));
                  
                  // Vertices in double precision are preferred; otherwise the float mesh is
                  // converted point by point.
                  Point3d[] mesh = im.getMesh();
                  if(mesh == null)
                  {
                	  Point3f[] m2 = im.getMeshF();
                	  if(m2 != null)
                	  {
                		  mesh = new Point3d[m2.length];
                		  for(int i=0; i < m2.length; i++)
                			  mesh[i] = new Point3d(m2[i]);
                	  }
                  }
                  
                  
                  m_STLObject.setVertices(mesh);
                  m_STLObject.setShape(implantShape);
      
                  implantShape.setAppearance(STLObjectJ3D.createAppearance(new Color3f(implant.getColor())));
  	  	  	  }
  	  	  	  
  	  	  	  if(pm != null)
  	  	  		  pm.setProgress(60);
  	  	  	  
  	  	  	  if(implantShape != null)
  	  	  	  {
  	  	  		  // A detachable BranchGroup lets the next updateImplant remove this shape, and
  	  	  		  // picking capabilities are set before compile so the compiled graph keeps them.
  	  	  		  BranchGroup bg = new BranchGroup();
  	  	  		  bg.setCapability(BranchGroup.ALLOW_DETACH);
  	  	  		  bg.addChild(implantShape);
  	  	  		  enablePicking(bg);
  	  	  		  bg.compile();
  	  	  		  m_ImplantSwitch.addChild(bg);
  			  
  	  	  	  //Do the View correction on the base of the implants position:
  	  	  	  double minx = 9999999, maxx = -9999999;
  		  double miny = 9999999, maxy = -9999999;
  		  double minz = 9999999, maxz = -9999999;
  	  	  	  
  	  	  	  Point3d verts[] = m_STLObject.getVertices();
  	  	  	  for (Point3d p : verts)
  	  	  	  {
  	              if (p.x < minx) minx = p.x;
  	              if (p.x > maxx) maxx = p.x;

  	              if (p.y < miny) miny = p.y;
  	              if (p.y > maxy) maxy = p.y;

  	              if (p.z < minz) minz = p.z;
  	              if (p.z > maxz) maxz = p.z;
  	  	          
  	  	  	  }
  	    	  
  	  	  	  System.out.println("MAXX:"+maxx+":MINX:"+minx+":MAXY:"+maxy+":MINY:"+miny+":MAXZ:"+maxz+":MINZ:"+minz);
  	    	  
  	    	  // The orbit pivot is placed at the box centre in scaled view units, so dragging
  	    	  // turns the view around the model.
  	    	  m_OrbitBehaviour.setRotationCenter(new Point3d( ((maxx+minx)/2) *0.05, ((maxy+miny)/2) *0.05, ((maxz+minz)/2)*0.05));
  	    	  
  	    	  Point3d center = new Point3d (new Point3d( ((maxx+minx)/2) *0.05, ((maxy+miny)/2) *0.05, ((maxz+minz)/2)*0.05));

  	    	  // The eye sits 3.5 view units in front of the centre, 1 to the left and 2 below it,
  	    	  // looking at the centre with +y up.
  	    	  Point3d eyePos = new Point3d (center);
  	    	  eyePos.z += 3.5;
  	    	  eyePos.x -= 1.0;
  	    	  eyePos.y -= 2.0;
  	    	  
  	    	  Vector3d up = new Vector3d();
  	    	  up.y = 1.0;
  	    	  
  	    	  Transform3D viewTrans = new Transform3D();
  	    	  viewTrans.setIdentity();
  	    	  // lookAt yields a matrix from world to eye coordinates; its inverse places the view
  	    	  // platform, so that inverse is written into the home transform.
  	    	  viewTrans.lookAt(eyePos, center, up);
  	    	  viewTrans.invert();
  	    	  m_HomeTransform.setTransform(viewTrans);
  	    	  
  	    	  m_OrbitBehaviour.goHome();
  	  	  	  }
  			  
  			  if(pm != null)
  			  pm.close();
  			  }
  			  }catch(Exception e)
  			  {
  				e.printStackTrace(System.out);
  			  }finally{
  				  // The monitor is closed whether loading succeeded or threw.
  				  if(pm != null)
  					  pm.close();
  			  }
    		  
  		  }
  	  });
  	  // The thread starts and the method returns before the shape is attached, so callers cannot
  	  // assume the implant is visible yet.
  	  implantThread.start();
  }
  
  
    /**
	    * Makes the node and all its children pickable and allows
	    * intersection tests on the geometry of contained shapes.
	    */
   public void enablePicking(Node node) 
   {
   	  // Both casts are tried on every node: a Group recurses into all its children, a Shape3D gets
   	  // ALLOW_INTERSECT on each geometry for geometry-mode picking, and a failed cast just skips
   	  // that part.
   	  node.setPickable(true);
   	  node.setCapability(Node.ENABLE_PICK_REPORTING);
	    
	    try {
	    	
	      Group group = (Group)node;
	      
	      Enumeration e = group.getAllChildren();
	      while(e.hasMoreElements())
	      {
	      	  Node n = (Node)e.nextElement();
	      	  enablePicking(n);
	      }
	      
	    } catch (ClassCastException e) {}
	    
	    try {
	    	
	      Shape3D shape = (Shape3D)node;
	      shape.setPickable(true);
	      Enumeration e = shape.getAllGeometries();
	      while(e.hasMoreElements())
	      {
	        Geometry g = (Geometry)e.nextElement();
	        g.setCapability(Geometry.ALLOW_INTERSECT);
	      }
	      
	    } catch (ClassCastException e) {}            
    }
   
   private void setViewLocation(double coix, double coiy, double coiz)
   {
       // Writes a translation-only transform with identity rotation, placing the view platform at
       // (coix, coiy, coiz).
       System.out.println("COIX:"+coix+":COIY:"+coiy+":COIZ:"+coiz);
       Vector3d viewVector = new Vector3d(coix, coiy, coiz);
       Transform3D viewTransform = new Transform3D();
       // Set ViewPlatform Translation
       TransformGroup tg = m_Universe.getViewingPlatform().getViewPlatformTransform();
       tg.getTransform(viewTransform);
       Matrix4d matView = new Matrix4d();
       viewTransform.set(matView);
       viewTransform.set(viewVector);
       tg.setTransform(viewTransform);
   }
   
   /**
    * Loads a shape from a STL file.
    * Includes support for STL Objects (.STLO) that are encrypted stl files.
    * 
    * @param fileName Used to locate the STL file
    * @param color Override color for STL file
    */
   private Shape3D getStlShape(String fileName, Color color, ProgressMonitor pm) 
   {
       Shape3D stlShape;
       STLObjectJ3D stlo = null;
       // A null name clears m_STLObject, so later code that reads its vertices finds no object.
       if(fileName == null)
       {
           this.m_STLObject = null;
           return null;
       }

       // The suffix test ignores case and surrounding spaces, so "part.stlo " takes this branch.
       if (fileName.trim().toUpperCase().endsWith(".STLO") == true)
       {
           // The file is read as a byte array and parsed in memory; a null result logs an error
           // and clears m_STLObject.
           byte[] data = Obfuscator.getCryptedFileAsByteArray(fileName);
           if (data == null) {
               String errMsg = "CubeRenderer:getStlShape() - Failed to load geometry " + fileName;
               System.err.println(errMsg);
               this.m_STLObject = null;
               return null;
           }
           
           stlo = new STLObjectJ3D(data, new Color3f(color));

           stlShape = stlo.getShape();
       }
       else
       {
           // Plain STL is parsed from the path, with progress reported at 40 and 50.
           stlo = new STLObjectJ3D(fileName,new Color3f(color));
               if(pm != null)
               	pm.setProgress(40);
           
           stlShape = stlo.getShape();
               if(pm != null)
               	pm.setProgress(50);
       }
       // The loaded object is stored so updateImplant can read its vertices for centring the view.
       this.m_STLObject = stlo;
       return stlShape;
   }
   
   
   public BranchGroup createImplantBranchGP() {
   			
   			// CHILD_ALL renders every child, and the capabilities let updateImplant clear and add
   			// children after the graph is live; compile comes after them so they stay in force.
   			m_ImplantSwitch = new Switch (Switch.CHILD_MASK, new BitSet());
   			m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
   			m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
   			m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
   			m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
   			m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
   			m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
   			m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
   			m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
   			
   			BranchGroup root = new BranchGroup();
   			root.addChild(m_ImplantSwitch);
   			
   			root.compile();
   			return root;
   		}
   
   /**
    * Creates an appearance whose material is based on the current color.
    * 
    * @return Appearance object reference.
    */
   private Appearance createAppearance() 
    {
        // set up appearance
        Appearance appear = new Appearance();

        // create the material
        Material material = new Material();

        // if no colour set then set colours
        if (m_Color == null) 
        {
            // set default colours
            material.setAmbientColor(1.0f, 0.0f, 0.0f);
            // Defaults that apply only when no base colour is set.
            material.setDiffuseColor(0.3f, 0.8f, 0.2f);
            material.setSpecularColor(1.0f, 1.0f, 1.0f);
        } 
        else 
        {
            // else set colours

            Color color = new Color(m_Color.x, m_Color.y, m_Color.z);
            
            //diffuse and ambient colour
            Color3f ambientColor = new Color3f(color.darker().darker().getRed() / 255f, color.darker().getGreen() / 255f, color.darker().getBlue() / 255f);
            // Color.darker scales each channel by 0.7 and truncates, so yellow (255, 255, 0)
            // becomes (178, 178, 0), which is about 0.698 per channel here.
            Color3f diffuseColor = new Color3f(color.darker().getRed() / 255f, color.darker().getGreen() / 255f, color.darker().getBlue() / 255f);

            Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
            
            // Shininess must fall within Java 3D's range of 1 to 128; 20.5 gives a fairly broad
            // highlight.
            material.setShininess(20.5f);
            material.setAmbientColor(ambientColor);
            material.setDiffuseColor(diffuseColor);
            material.setSpecularColor(specularColor);
        }

        // allow reading and writing the material components
        material.setCapability(Material.ALLOW_COMPONENT_READ);
        // These capabilities let the material's colours be read and changed after the appearance
        // is live.
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        appear.setMaterial(material);

        return appear;
    }
   

}
