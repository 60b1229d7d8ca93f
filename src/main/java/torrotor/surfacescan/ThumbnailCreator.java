/*
 * Renders one Shape3D off screen into a 300x300 image and writes it to disk as a PNG. The
 * constructor builds an off-screen canvas from the current graphics device and wraps it in a
 * SimpleUniverse. It adds a root branch that holds a white ambient light, then places the camera
 * once from the pan, tilt and eye fields. createThumbnail hangs the shape under a temporary
 * branch, renders it, writes the file and detaches the branch again, so between calls the root
 * holds only the light.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.universe.SimpleUniverse;

import obrevex.OffScreenCanvas3D;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.uikit.UITools;

public class ThumbnailCreator {

	/**
	 * Pixel size requested from doRender; it is separate from the 500x500 Screen3D size set in the
	 * constructor.
	 */
	public static final int THUMB_WIDTH = 300;
	public static final int THUMB_HEIGHT = 300;

	/**
	 * Angles are in degrees: pan turns about Z and tilt about X, and updateView negates the tilt;
	 * m_EyePos is added to the Z translation before the rotations are applied.
	 */
	private double m_Pan = 180.0;
	private double m_Tilt = -75.0;
	private double m_X = 0.0;
	private double m_Y = 40.0;
	private double m_Z = 0.0;
	private double m_EyePos = 400.0;
	/**
	 * m_Scale is applied only under parallel projection, and m_FOV (in degrees) only under
	 * perspective.
	 */
	private double m_Scale = 1.0;
	private double m_FOV = 25.0;
	private boolean m_IsParallelProjection = false;

	protected OffScreenCanvas3D m_Canvas;
	protected OffScreenCanvas3D m_OffscreenCanvas;
	protected SimpleUniverse m_Universe;
	protected BranchGroup m_ObjRoot;

	public ThumbnailCreator() {

		GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();

		// Picks the configuration that best matches a default Java 3D template from the current
		// device's list.
		GraphicsConfiguration config = gct3d.getBestConfiguration(UITools.getCurrentGraphicsDevice().getConfigurations());

		m_Canvas = new OffScreenCanvas3D(config, true);

		m_Universe = new SimpleUniverse(m_Canvas);

		// Set the screen size and physical size of the off-screen canvas
		Screen3D sOff = m_Canvas.getScreen3D();
		// Java 3D needs the pixel and physical size of an off-screen canvas's Screen3D set before
		// it can render.
		sOff.setSize(new Dimension(500,500));
		sOff.setPhysicalScreenWidth(1.0);
		sOff.setPhysicalScreenHeight(1.0);

		// Position viewpoint
		m_Universe.getViewingPlatform().setNominalViewingTransform();

		// This sets m_ObjRoot, which createThumbnail attaches shapes to, and makes the branch
		// live, so only the capabilities granted in createSceneGraph allow later changes.
		m_Universe.addBranchGraph(createSceneGraph());

		updateView();
	}

	public BranchGroup createSceneGraph() {

		// Create the root of the branch graph
		m_ObjRoot = new BranchGroup();

		// Children may only be added and removed on a live branch when these capabilities are set,
		// and createThumbnail does both.
		m_ObjRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_ObjRoot.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_ObjRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_ObjRoot.setCapability(BranchGroup.ALLOW_DETACH);

		// Create a bounds for the lights
		BoundingSphere m_Bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0),
				1000.0);

		Color3f ambientColor = new Color3f(1.0f, 1.0f, 1.0f);
		AmbientLight ambientLightNode = new AmbientLight(ambientColor);
		ambientLightNode.setInfluencingBounds(m_Bounds);
		m_ObjRoot.addChild(ambientLightNode);

		return m_ObjRoot;
	}

	public BufferedImage createThumbnail(String filename, Shape3D shape)
	{
		// Add shape to current objects
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		// Detaching a live child with removeChild needs ALLOW_DETACH on the child.
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		// The shape must not already have a parent, or Java 3D throws when it is added.
		bg.addChild(shape);
		m_ObjRoot.addChild(bg);

		// Render the object into the thumbnail bitmap
		BufferedImage image = m_Canvas.doRender(THUMB_WIDTH, THUMB_HEIGHT);

		System.out.println("ThumbnailCreator:createThumbnail:"+THUMB_WIDTH+":P:"+m_Pan+":T:"+m_Tilt+":E:"+m_EyePos);

		// Write the image to the thumbnail file
		try {
			// A failed write is only printed, and the rendered image is still returned.
			ImageIO.write(image, "png", new File(filename));
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		// Detaching here leaves the root holding only the light for the next call.
		m_ObjRoot.removeChild(bg);

		return image;
	}

	/**
	  Set up the off-screen buffer/canvas
	 */
	private OffScreenCanvas3D createOffScreenCanvas(Canvas3D onScreenCanvas3D)
	{
		GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
		GraphicsConfiguration config = gct3d.getBestConfiguration(UITools.getCurrentGraphicsDevice().getConfigurations());

		m_OffscreenCanvas = new OffScreenCanvas3D(config, true);

		// Set a fixed image/screen size for the off-screen canvas
		Screen3D sOn = onScreenCanvas3D.getScreen3D();
		Screen3D sOff = m_OffscreenCanvas.getScreen3D();
		Dimension dim = sOn.getSize();
		System.out.println("DIM:"+dim+":W:"+sOn.getPhysicalScreenWidth()+":H:"+sOn.getPhysicalScreenHeight());
		dim.width *= 1;
		dim.height *= 1;
		sOff.setSize(new Dimension(500,500));
		sOff.setPhysicalScreenWidth(0.5);
		sOff.setPhysicalScreenHeight(0.5);

		// Registers the second canvas with the universe's single View so that it renders the same
		// scene.
		m_Universe.getViewer().getView().addCanvas3D(m_OffscreenCanvas);

		return m_OffscreenCanvas;
	}

	/**
	 * Update the view
	 */
	private void updateView()
	{
		// Set up transforms
		Transform3D tm = new Transform3D();
		// The composite is Rz(pan)·Rx(-tilt)·T(x, y, z+eye); with the defaults, (0,40,400) is
		// turned 75° about X to about (0,-376,142) and then 180° about Z, which puts the eye near
		// (0,376,142).
		tm.rotZ(Math.toRadians(m_Pan));

		Transform3D rm = new Transform3D();
		rm.rotX(Math.toRadians(-m_Tilt));

		Transform3D viewTransform = new Transform3D();
		viewTransform.setTranslation(new Vector3d(m_X + 0.0,
				m_Y + 0.0,
				m_Z + m_EyePos));

		// Post-multiplies so that the tilt is applied in the panned frame.
		tm.mul(tm, rm);
		viewTransform.mul(tm, viewTransform);

		Matrix4d viewMatrix = new Matrix4d();
		viewTransform.get(viewMatrix);
		viewTransform.set(viewMatrix);

		// Set view parameters
		m_Universe.getViewer().getView().setBackClipDistance(5000.0);
		if (m_IsParallelProjection)
		{
			m_Universe.getViewer().getView().setProjectionPolicy(View.PARALLEL_PROJECTION);
			m_Universe.getViewer().getView().setScreenScalePolicy(View.SCALE_EXPLICIT);
			m_Universe.getViewer().getView().setScreenScale(m_Scale);
		}
		else
		{
			m_Universe.getViewer().getView().setFieldOfView(Math.toRadians(m_FOV));
		}

		// Apply the view transform to the viewing platform
		m_Universe.getViewingPlatform().getViewPlatformTransform().setTransform(viewTransform);
	}
}
