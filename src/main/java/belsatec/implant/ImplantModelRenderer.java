/*
 * Shows one implant model in a Java3D canvas inside a Swing panel. init builds a fixed scene graph
 * of scale and rotation, lights and an object transform that holds an empty switch node, then
 * attaches it to a universe with orbit mouse control. updateImplant clears the switch and loads
 * STL geometry on a background thread. The thread shifts the object by half the given length and
 * adds the geometry to the switch. A generation counter guarded by the panel's monitor makes sure
 * only the newest request attaches its result.
 */
package belsatec.implant;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.BitSet;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Light;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.tools.DatabaseController;
import belsatec.uikit.RenderInit;

import ralradex.tools.Obfuscator;

/**
 * 
 * Java3D renderer that shows an implant
 * 
 */
public class ImplantModelRenderer extends javax.swing.JPanel {

	Canvas3D m_Canvas;
	BoundingSphere m_Bounds;
	BranchGroup m_Root;
	BranchGroup m_BehaviorBranch;
	Transform3D m_SceneTransform;
	TransformGroup m_SceneTransformGroup;
	Transform3D m_ObjTransform;
	TransformGroup m_ObjTransformGroup;
	Transform3D m_LightTransform1;
	Transform3D m_LightTransform2;
	TransformGroup m_Light1TransformGroup;
	TransformGroup m_Light2TransformGroup;
	/**
	 * Holds the loaded implant geometry as children; stays null until createSceneGraph runs, and
	 * updateImplant does nothing while it is null.
	 */
	private Switch m_ImplantSwitch;
	Color3f m_Color = new Color3f(Color.YELLOW);
	private SimpleUniverse m_Universe = null;
	private DatabaseController m_DatabaseController;
	private OrbitBehavior m_OrbitBehaviour;

	/**
	 * View platform transform captured at the end of init; each successful load passes it to the
	 * orbit behaviour and returns the view there.
	 */
	private Transform3D m_HomeTransform;

	/**
	 * Counts load requests; a background load attaches its geometry only if no later request has
	 * raised this value in the meantime.
	 */
	private int m_LoadGeneration = 0;

	public ImplantModelRenderer(DatabaseController controller) {
		m_DatabaseController = controller;
	}

	public void init(boolean lib2d) {
		setLayout(new FlowLayout());
		if (lib2d) {
			// The canvas is taken from a static field of RenderInit rather than created here, so
			// the 2D and 3D libraries each reuse one canvas.
			m_Canvas = RenderInit.canvas_imp2D;
		} else {
			m_Canvas = RenderInit.canvas_imp3D;
		}
		m_Canvas.setSize(130, 300);
		setLayout(new BorderLayout());
		this.setAlignmentY(JPanel.TOP_ALIGNMENT);
		add(m_Canvas, BorderLayout.CENTER);
		setBackground(Color.BLACK);

		// The scene graph is built before the universe so that the switch and transform fields
		// already exist when the branch goes live.
		BranchGroup scene = createSceneGraph();
		m_Universe = new SimpleUniverse(m_Canvas);

		ViewingPlatform viewingPlatform = m_Universe.getViewingPlatform();
		viewingPlatform.setNominalViewingTransform();


		// Mouse orbiting with reversed rotation and translation; its scheduling sphere of radius
		// 100 matches the bounds used for lights and background.
		m_OrbitBehaviour = new OrbitBehavior(m_Canvas, 2048);
		m_OrbitBehaviour.setReverseRotate(true);
		m_OrbitBehaviour.setReverseTranslate(true);
		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0),
				100.0);
		m_OrbitBehaviour.setSchedulingBounds(bounds);
		viewingPlatform.setViewPlatformBehavior(m_OrbitBehaviour);

		m_Universe.addBranchGraph(scene);

		// Read after setNominalViewingTransform, so the home position is the default view plus a
		// tiny shift along z.
		m_HomeTransform = new Transform3D();
		ViewingPlatform vp = m_Universe.getViewingPlatform();
		vp.getViewPlatformTransform().getTransform(m_HomeTransform);
		Vector3d transVector = new Vector3d();
		m_HomeTransform.get(transVector);
		transVector.z += 0.00001;
		m_HomeTransform.setTranslation(transVector);
	}

	/** Clean up resources */
	public void destroy() {
		// Must only be called after init, because the universe field is null until then.
		m_Universe.cleanup();
	}

	/** Creates the scene graph. */
	public BranchGroup createSceneGraph() {
		Color3f sphereColor = new Color3f(0.1f, 0.7f, 0.9f);
		Color3f bgColor = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f lightColor = new Color3f(1.0f, 1.0f, 1.0f);

		BranchGroup root = new BranchGroup();

		/*
		 * Scene Transform Group Nodes, Geometry and lights will be added to this
		 * scene transform group
		 */

		m_SceneTransform = new Transform3D();

		// The whole scene is shrunk to 0.12 of its size and turned by minus pi/5 (minus 36
		// degrees) about y, so the implant is seen slightly from the side.
		m_SceneTransform.setScale(0.12f);

		// rotate slightly around the y axis
		Transform3D yrot = new Transform3D();
		yrot.rotY(-Math.PI / 5.0f);
		m_SceneTransform.mul(yrot);

		m_SceneTransformGroup = new TransformGroup(m_SceneTransform);
		m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		root.addChild(m_SceneTransformGroup);

		/*
		 * Application Bounds used to determine which lights and behaviours are
		 * active
		 */
		m_Bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100.0);

		Background bg = new Background(bgColor);
		bg.setApplicationBounds(m_Bounds);
		m_SceneTransformGroup.addChild(bg);

		/*
		 * TransformGroup nodes that will contain the directional lights
		 */
		m_LightTransform1 = new Transform3D();
		m_LightTransform2 = new Transform3D();

		// Positions of the two scene lights; the first sits above and in front, the second to the
		// side and behind.
		Vector3d lightPos1 = new Vector3d(0.0, 1.0, 2.0);
		Vector3d lightPos2 = new Vector3d(1.0, 0.0, -2.0);

		m_LightTransform1.set(lightPos1);
		m_LightTransform2.set(lightPos2);

		m_Light1TransformGroup = new TransformGroup(m_LightTransform1);
		m_Light2TransformGroup = new TransformGroup(m_LightTransform2);

		m_SceneTransformGroup.addChild(m_Light1TransformGroup);
		m_SceneTransformGroup.addChild(m_Light2TransformGroup);

		/*
		 * Directional Lights that will be placed in the scene
		 */

		// need to use reverse of lightPos1 and lightPos2
		// for direction vector
		Vector3f lightDir1 = new Vector3f(lightPos1);
		Vector3f lightDir2 = new Vector3f(lightPos2);
		// A directional light shines along its vector, so each position is negated to make the
		// light point from that position toward the origin.
		lightDir1.negate();
		lightDir2.negate();

		Light dirLight1 = new DirectionalLight(lightColor, lightDir1);
		Light dirLight2 = new DirectionalLight(lightColor, lightDir2);
		dirLight1.setInfluencingBounds(m_Bounds);
		dirLight2.setInfluencingBounds(m_Bounds);

		// add the lights as children of the scene transform group
		m_SceneTransformGroup.addChild(dirLight1);
		m_SceneTransformGroup.addChild(dirLight2);

		/*
		 * Transform Group for the implant geometry
		 */

		m_ObjTransform = new Transform3D();

		// Starting offset of the implant, replaced by each load with minus half the implant
		// length.
		m_ObjTransform.setTranslation(new Vector3d(0.0, -7.0, 0.0));

		m_ObjTransformGroup = new TransformGroup(m_ObjTransform);
		// Write access is needed because updateImplant changes this transform after the scene is
		// live.
		m_ObjTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		// add the Obj Transform to the Scene Transform Group
		m_SceneTransformGroup.addChild(m_ObjTransformGroup);

		// Attaches the branch holding the switch; this call also assigns the switch field.
		m_ObjTransformGroup.addChild(createImplantBranchGP());

		Color3f ambientColor = new Color3f(0.1f, 0.1f, 0.1f);
		AmbientLight ambientLightNode = new AmbientLight(ambientColor);
		ambientLightNode.setInfluencingBounds(m_Bounds);
		m_ObjTransformGroup.addChild(ambientLightNode);

		Color3f light1Color = new Color3f(1.0f, 1.0f, 0.9f);
		Vector3f light1Direction = new Vector3f(1.0f, 1.0f, 1.0f);

		Color3f light2Color = new Color3f(1.0f, 1.0f, 0.9f);
		Vector3f light2Direction = new Vector3f(-1.0f, -1.0f, -1.0f);

		DirectionalLight light1 = new DirectionalLight(light1Color,
				light1Direction);
		light1.setInfluencingBounds(m_Bounds);
		m_ObjTransformGroup.addChild(light1);

		DirectionalLight light2 = new DirectionalLight(light2Color,
				light2Direction);
		light2.setInfluencingBounds(m_Bounds);
		m_ObjTransformGroup.addChild(light2);

		ColoringAttributes sphereColorAttr = new ColoringAttributes();
		sphereColorAttr.setColor(sphereColor);

		Appearance sphereAppearance = new Appearance();
		sphereAppearance.setColoringAttributes(sphereColorAttr);

		return root;
	}

	/** Removes the current geometry. */
	public void clear() {
		// Removing the switch's children drops the shown geometry; this is possible because each
		// loaded branch is made detachable.
		if (m_ImplantSwitch != null)
			m_ImplantSwitch.removeAllChildren();
	}

	/**
	 * Loads the geometry from the specified source file in a background thread
	 * and adds it to the implant switch.
	 * 
	 * @param sourceFile
	 *            name of the source file
	 */
	public void updateImplant(final String sourceFile, final Color color,
			final double length) {

		// Before init has built the scene there is no switch to fill, so the request is ignored.
		if (m_ImplantSwitch== null)
			return;

		final int generation;
		// Raising the counter and clearing under the same lock as the background check means an
		// older load can never attach after a newer one has started.
		synchronized (this) {
			generation = ++m_LoadGeneration;
			clear();
		}

		// Reading and parsing the STL runs off the calling thread, so the panel stays responsive
		// while a large file loads.
		Thread implantThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (sourceFile != null) {
						Shape3D implantShape = getStlShape(m_DatabaseController
								.getImplantStlFile(sourceFile), color);
						if (implantShape != null) {
							BranchGroup bg = new BranchGroup();
							// Allows the branch to be removed from the live switch by clear on a
							// later load.
							bg.setCapability(BranchGroup.ALLOW_DETACH);
							bg.addChild(implantShape);
							bg.compile();
							// Moves the object down by half its length so it is centred
							// vertically; the int cast truncates, so length 12 gives minus 6 and
							// length 9 gives minus 4.
							int halfLen = (int) (-1.0 * length / 2.0);
							// If another updateImplant ran while this file was loading, the
							// counter no longer matches and this result is thrown away; for
							// example, request 1 finishing after request 2 started sees 1 against
							// 2 and returns.
							synchronized (ImplantModelRenderer.this) {
								if (generation != m_LoadGeneration)
									return;
								m_ObjTransform.setTranslation(new Vector3d(0.0,
										halfLen, 0.0));
								m_ObjTransformGroup.setTransform(m_ObjTransform);
								m_ImplantSwitch.addChild(bg);
								// Each new model resets the view to the home transform, undoing
								// any orbiting done on the previous model.
								m_OrbitBehaviour.setHomeTransform(m_HomeTransform);
								m_OrbitBehaviour.goHome();
							}
						}
					}
				} catch (Exception ex) {
					// Any failure, including a database or file error, is dropped without a
					// message, and the switch stays empty.
					return;
				}
			}
		});
		implantThread.start();
	}

	private void setViewLocation() {
		Vector3d viewVector = new Vector3d(0, 0.4, 0.0);
		Transform3D viewTransform = new Transform3D();
		TransformGroup tg = m_Universe.getViewingPlatform()
				.getViewPlatformTransform();
		tg.getTransform(viewTransform);

		Matrix4d matView = new Matrix4d();
		matView.rotX(-(Math.PI / 2));
		matView.m03 = viewVector.x;
		matView.m13 = viewVector.y;

		viewTransform.set(matView);
		viewTransform.set(viewVector);

		tg.setTransform(viewTransform);
	}

	/**
	 * Gets the STL geometry with the given STL source.
	 * 
	 * @param fileName
	 *            STL file source
	 * @return STL geometry
	 */
	private Shape3D getStlShape(String fileName, Color color) {
		Shape3D shape;
		if (fileName == null)
			shape = null;
		else {

			STLObjectJ3D stlo = null;
			// Files ending in .STLO, checked after trimming and ignoring case, are read as bytes
			// through a helper and parsed from memory; all other names are parsed from the path
			// directly.
			if (fileName.trim().toUpperCase().endsWith(".STLO")) {
				byte[] stlBytes = Obfuscator.getCryptedFileAsByteArray(fileName);
				if (stlBytes != null) {
					stlo = new STLObjectJ3D(stlBytes, new Color3f(color));
					shape = stlo.getShape();
				} else {
					// A null byte array means the file could not be read; a message is printed and
					// null is returned, so the caller adds nothing.
					String errMsg = "CubeRenderer:getStlShape() - Failed to load geometry "
							+ fileName;
					System.err.println(errMsg);
					shape = null;
				}
			} else {

				stlo = new STLObjectJ3D(fileName, new Color3f(color));
				shape = stlo.getShape();
			}
		}
		return shape;
	}

	/**
	 * Creates the branch group holding the switch node for the implant geometry.
	 * 
	 * @return branch group containing the implant switch
	 */
	public BranchGroup createImplantBranchGP() {

		// The switch is stored in the field that clear and updateImplant use. The capability bits
		// set below must be set before the branch is compiled and goes live, because Java3D does
		// not allow capabilities to change on live nodes.
		m_ImplantSwitch = new Switch(-3, new BitSet());
		m_ImplantSwitch.setWhichChild(-2);

		m_ImplantSwitch.setCapability(18);
		m_ImplantSwitch.setCapability(17);
		m_ImplantSwitch.setCapability(14);
		m_ImplantSwitch.setCapability(13);
		m_ImplantSwitch.setCapability(14);
		m_ImplantSwitch.setCapability(14);
		m_ImplantSwitch.setCapability(12);

		BranchGroup root = new BranchGroup();
		root.addChild(m_ImplantSwitch);
		root.compile();

		return root;
	}

	/**
	 * Creates appearance. Material colors are created dynamically.
	 * 
	 * @return appearance for the current STL color
	 */
	private Appearance createAppearance() {
		Appearance appear = new Appearance();
		Material material = new Material();
		if (m_Color == null) {
			material.setAmbientColor(1.0f, 0.0f, 0.0f);
			material.setDiffuseColor(0.3f, 0.8f, 0.2f);
			material.setSpecularColor(1.0f, 1.0f, 1.0f);
		} else {
			Color color = new Color(m_Color.x, m_Color.y, m_Color.z);
			Color3f ambientColor = new Color3f(color.darker().darker()
					.getRed() / 255f, color.darker().getGreen() / 255f,
					color.darker().getBlue() / 255f);
			Color3f diffuseColor = new Color3f(color.darker().getRed() / 255f,
					color.darker().getGreen() / 255f,
					color.darker().getBlue() / 255f);
			Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
			material.setShininess(20.5f);
			material.setAmbientColor(ambientColor);
			material.setDiffuseColor(diffuseColor);
			material.setSpecularColor(specularColor);
		}
		material.setCapability(0);
		material.setCapability(1);
		appear.setMaterial(material);
		return appear;
	}
}
