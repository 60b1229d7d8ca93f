/*
 * Wires overlay shapes and a directional light into a scene and universe owned by a CubeRenderer,
 * then renders that scene to an off-screen canvas and returns the result as an image. The
 * constructor takes the scene graph and canvas from the renderer and calls init, which builds the
 * switches, compiles and attaches the graph, and creates the off-screen canvas. Camera setters
 * only store values; updateView applies them to the shared View and view platform, and
 * getCanvasImage calls updateView before each off-screen render. The ray-tracing panel's dialog
 * flag decides whether the profile plane is built and which off-screen canvas is used.
 */
package torrotor.renderer;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.uikit.RenderInit;

import torrotor.renderer.attributes.TexturePlaneAttr;
import torrotor.ui.Vec3;

public class J3DPanelRT {
	public static final double dPI = 3.141592653589793;
	public static final double dPI_2 = dPI / 2;
	
	private SimpleUniverse u = null;
	private Canvas3D offScreenCanvas3D;
	private Canvas3D canvas;
	/**
	 * Eye, centre of interest and up vector feed Transform3D.lookAt in updateView; the setters
	 * store the caller's objects, so later changes to them show up at the next updateView.
	 */
	private Point3d m_Eye = new Point3d();
	private Point3d m_COI = new Point3d();
	private Vector3d m_Up = new Vector3d(0.0, 1.0, 0.0);
	private double m_FOV = 40.0;
	/**
	 * Front clip distance for the VIRTUAL_EYE policy; 55 units in front of the eye until
	 * setFrontClipDistance changes it.
	 */
	private double m_FrontClipDistance = 0.0 + 55.0;
	Transform3D m_Translation = new Transform3D();

	private DirectionalLight light1;
	private ImageComponent2D buffer;
	private Shape3D m_MaskShape;
	private Switch m_MaskSwitch;
	private Switch m_BoxSwitch;
	private BranchGroup scene;
	private BranchGroup m_BranchGroupRT;
	private boolean m_ShowVoiBox = false;
	private Shape3D m_VOIShape;
	private boolean m_ParallelProjection = true;
	private Switch m_ProfileSwitch;
	private TexturePlane m_TexturePlane;
	private Shape3D m_ProfileShape;
	private boolean m_ShowProfile = false;
	private TexturePlaneAttr m_TexturePlaneAttr;
	private RayTracingPanel m_RTP;
	
	public void setDrawMask(boolean show) {
		// CHILD_ALL shows the mask shape and CHILD_NONE hides it; unlike the other two toggles, no
		// flag is kept.
		if (!show)
			m_MaskSwitch.setWhichChild(Switch.CHILD_NONE);
		else
			m_MaskSwitch.setWhichChild(Switch.CHILD_ALL);
	}

	public void setShowVBox(boolean show) {
		if (!show) {
			m_ShowVoiBox = false;
			m_BoxSwitch.setWhichChild(Switch.CHILD_NONE);
		} else {
			m_ShowVoiBox = true;
			m_BoxSwitch.setWhichChild(Switch.CHILD_ALL);
		}
	}
	
	/**
	 * m_ProfileSwitch exists only if drawProfile ran in init, which happens only when the dialog
	 * flag was true.
	 */
	public void setShowProfile(boolean show) {
		if (!show) {
			m_ShowProfile = false;
			m_ProfileSwitch.setWhichChild(Switch.CHILD_NONE);
		} else {
			m_ShowProfile = true;
			m_ProfileSwitch.setWhichChild(Switch.CHILD_ALL);
		}
	}
	public boolean getShowVBox(){
		return m_ShowVoiBox;
	}
	
	public boolean getShowProfile(){
		return m_ShowProfile;
	}

	/**
	 * Black, unlit-looking material with 50% blended transparency, so the mask darkens what lies
	 * behind it without hiding it.
	 */
	private Appearance createAppearance() {
		Appearance appear = new Appearance();

		Material material = new Material();
		material.setLightingEnable(true);
		material.setShininess(0.0f);
		material.setAmbientColor(0.0f, 0.0f, 0.0f);
		material.setDiffuseColor(0.0f, 0.0f, 0.0f);
		material.setSpecularColor(0.0f, 0.0f, 0.0f);
		TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.BLENDED,0.5f);
		appear.setTransparencyAttributes(ta);
		appear.setMaterial(material);
		return appear;
	}

	public Shape3D getMaskShape() {
		return m_MaskShape;
	}
	private void saveImage(BufferedImage image, String name) {
		try {
			ImageIO.write(image, "jpg", new File(name));
		} catch (Exception e) {
		}
	}
	/**
	 * m_RTP is set before init because both init and createOffScreenCanvas read its dialog flag.
	 */
	public J3DPanelRT(CubeRenderer cubeRenderer,final RayTracingPanel rayTracingPanel) {
		m_RTP = rayTracingPanel;
		scene = cubeRenderer.getScene();
		m_BranchGroupRT = cubeRenderer.getOverlayGroup();
		canvas = cubeRenderer.canvas;
		u = cubeRenderer.universe;
		init();
	}
	private void drawProfile() {
		m_ProfileSwitch = new Switch(Switch.CHILD_MASK);
		m_ProfileSwitch.setCapability(18);
		// The plane starts at the origin; the two following vectors are passed as its other
		// parameters.
		m_TexturePlaneAttr = new TexturePlaneAttr("Texture plane values",new Color(30, 60, 200, 50),
				new Vec3(0.0, 0.0,0.0),new Vec3(0.0, 1.0,0.0),
				new Vec3(1.0, 0.0,0.0));
		m_TexturePlane = new TexturePlane(m_TexturePlaneAttr);
		m_ProfileShape =m_TexturePlane.getShape();
		m_ProfileShape.setCapability(12);
		m_ProfileShape.setCapability(13);
		m_ProfileSwitch.addChild(m_ProfileShape);
		// The profile switch goes under the overlay group, so it must be added here, before init
		// compiles that group.
		m_BranchGroupRT.addChild(m_ProfileSwitch);
		
	}
	public TexturePlaneAttr getTextureAttr(){
		return m_TexturePlaneAttr;
	}
	public Shape3D getProfileShape(){
		return m_ProfileShape;
	}
	public TexturePlane getTexturePlane(){
		return m_TexturePlane;
	}
	private void drawVoiBox() {
		m_BoxSwitch = new Switch(Switch.CHILD_MASK);
		m_BoxSwitch.setCapability(18);
		Appearance app = new Appearance();
		LineAttributes la = new LineAttributes();
		la.setLineWidth(1.0f);
		ColoringAttributes ca = new ColoringAttributes(new Color3f(
				0.5f, 0.0f, 0.0f), ColoringAttributes.SHADE_FLAT);
		app.setColoringAttributes(ca);
		app.setLineAttributes(la);
		// Both line endpoints start at the origin, so the box draws nothing until a caller sets
		// new coordinates through getVOIShape.
		Point3f[] plaPts = new Point3f[2];
		for (int i = 0; i < plaPts.length; i++) {
			plaPts[i] = new Point3f();
		}
		LineArray pla = new LineArray(2, LineArray.COORDINATES);
		pla.setCoordinates(0, plaPts);
		
		// Create Shape3D
		m_VOIShape = new Shape3D(pla, app);
		m_VOIShape.setCapability(12);
		m_VOIShape.setCapability(13);
		m_BoxSwitch.addChild(m_VOIShape);
		m_BranchGroupRT.addChild(m_BoxSwitch);
	}
	public Shape3D getVOIShape(){
		return m_VOIShape;
	}
	private void drawMask(){
		m_MaskSwitch = new Switch(Switch.CHILD_MASK);
		m_MaskSwitch.setCapability(18);
		// Created with no geometry; callers fill it in later through getMaskShape.
		m_MaskShape = new Shape3D(null, createAppearance());	
		m_MaskShape.setCapability(19);
		m_MaskShape.setCapability(15);
		m_MaskShape.setCapability(12);
		m_MaskShape.setCapability(13);
		m_MaskShape.setAppearance(createAppearance());
		m_MaskSwitch.addChild(m_MaskShape);
		m_BranchGroupRT.addChild(m_MaskSwitch);
	}
	public void init() {
		// A 10000-unit sphere around the origin limits where the light acts, so scene content must
		// lie inside it to be lit.
		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0),
				10000.0);

		Color3f light1Color = new Color3f(0.95f, 0.95f, 0.95f); // white light
		Vector3f light1Direction = new Vector3f(0.0f, 0.0f, -1.0f);

		light1 = new DirectionalLight(light1Color, light1Direction);
		light1.setEnable(true);
		light1.setInfluencingBounds(bounds);
		light1.setCapability(19);
		scene.addChild(light1);

		// Overlays must be added before the compile calls below.
		drawVoiBox();
		drawMask();
		if(m_RTP.m_IsCephDialog)
			drawProfile();
		m_BranchGroupRT.compile();

		scene.compile();
		u.getViewer().getView()
				.setDepthBufferFreezeTransparent(false);
		u.getViewer()
				.getView()
				.setTransparencySortingPolicy(
						View.TRANSPARENCY_SORT_GEOMETRY);
		u.getViewingPlatform().setNominalViewingTransform();
		// After this the graph is live, so later changes need the capabilities set on each node
		// above.
		u.addBranchGraph(scene);
		
		// The off-screen canvas joins the view only after the scene is attached; updateView then
		// applies the initial camera.
		offScreenCanvas3D = createOffScreenCanvas(canvas);
		updateView();
	}

	public void destroy() {
		u.cleanup();
	}

	private Canvas3D createOffScreenCanvas(final Canvas3D onScreenCanvas3D) {
		GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
		template.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
		GraphicsConfiguration gc = GraphicsEnvironment
				.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getBestConfiguration(template);
		
		// The dialog gets its own off-screen canvas; otherwise the shared canvas from RenderInit
		// is reused and added to this universe's view.
		if(m_RTP.m_IsCephDialog){
			offScreenCanvas3D = new Canvas3D(gc, true);
		}
		else
			offScreenCanvas3D = RenderInit.offScreenCanvas3D;
		
		Screen3D sOn = onScreenCanvas3D.getScreen3D(), sOff = offScreenCanvas3D
				.getScreen3D();
		final Dimension dim = sOn.getSize();
		// The off-screen screen copies the on-screen size and physical dimensions so both canvases
		// start with the same projection.
		sOff.setSize(dim);
		sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth() * 1.0);
		sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight() * 1.0);
		u.getViewer().getView().addCanvas3D(offScreenCanvas3D);		
		return offScreenCanvas3D;
	}

	private class OffScreenCanvas3D extends Canvas3D {
		OffScreenCanvas3D(GraphicsConfiguration graphicsConfiguration,
				boolean offScreen) {
			super(graphicsConfiguration, offScreen);
		}

		BufferedImage doRender(BufferedImage bImage) {
			// The image buffer is rebuilt only when the requested size differs from the current
			// one.
			if (buffer == null || buffer.getWidth() != bImage.getWidth()
					|| buffer.getHeight() != bImage.getHeight()) {
				buffer = new ImageComponent2D(ImageComponent.FORMAT_RGBA, bImage);

				setOffScreenBuffer(buffer);
			}
			waitForOffScreenRendering();
			bImage = getOffScreenBuffer().getImage();
			return bImage;
		}

		@Override
		public void postSwap() {
			super.postSwap();
		}
	}

	public BufferedImage getCanvasImage(BufferedImage bi, double pixelSize) {
		Point loc = canvas.getLocationOnScreen();
		offScreenCanvas3D.setOffScreenLocation(loc);
		// Physical screen size is the pixel count times pixelSize; for example 512 pixels at 0.25
		// gives 128, so pixelSize sets how much each rendered pixel covers.
		double width = bi.getWidth() * pixelSize;
		double height = bi.getHeight() * pixelSize;
		offScreenCanvas3D.getScreen3D().setPhysicalScreenWidth(width);
		offScreenCanvas3D.getScreen3D().setPhysicalScreenHeight(height);
		// A new buffer is allocated only on first use or when the size of bi changes; otherwise
		// the old buffer and its settings are reused.
		if (buffer == null || buffer.getWidth() != bi.getWidth()
				|| buffer.getHeight() != bi.getHeight()) {
			offScreenCanvas3D.setSize(bi.getWidth(), bi.getHeight());
			offScreenCanvas3D.getScreen3D().setSize(bi.getWidth(), bi.getHeight());
			buffer = null;
			buffer = new ImageComponent2D(ImageComponent.FORMAT_RGBA, bi);
			buffer.setCapability(2);
			buffer.setCapability(1);
			buffer.setCapability(0);
			buffer.setCapability(3);
			offScreenCanvas3D.setOffScreenBuffer(buffer);
		}
		
		// Camera settings are applied just before rendering, so setters called since the last
		// capture take effect here.
		updateView();
		offScreenCanvas3D.renderOffScreenBuffer();
		// Waiting blocks until the frame is written, so the returned image is complete.
		offScreenCanvas3D.waitForOffScreenRendering();
		return offScreenCanvas3D.getOffScreenBuffer().getImage();
	}

	public void updateView() {
		try {
			Transform3D viewTransform = new Transform3D();
			// lookAt gives the world-to-eye matrix; inverting it yields the eye-to-world transform
			// the view platform needs.
			viewTransform.lookAt(m_Eye, m_COI, m_Up);
			viewTransform.invert();
			if (m_ParallelProjection) {
				u.getViewer().getView()
						.setProjectionPolicy(View.PARALLEL_PROJECTION);
			} else {
				u.getViewer().getView()
						.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
				// Field of view is stored in degrees and converted to radians; it applies only to
				// perspective projection.
				u.getViewer().getView()
						.setFieldOfView(Math.toRadians(m_FOV));
			}
			// An explicit screen scale of 1.0 keeps the visible extent tied to the physical screen
			// size set in getCanvasImage.
			u.getViewer().getView()
					.setScreenScalePolicy(View.SCALE_EXPLICIT);
			u.getViewer().getView().setScreenScale(1.0);
			u.getViewer().getView()
					.setFrontClipPolicy(View.VIRTUAL_EYE);
			u.getViewer().getView()
					.setFrontClipDistance(m_FrontClipDistance);
			u.getViewer().getView().setBackClipDistance(1000.0);
			u.getViewingPlatform().getViewPlatformTransform()
					.setTransform(viewTransform);

		} catch (Exception e) {
		}
	}

	public void setLightDirection(float fI, float fJ, float fK) {
		// Changes the live light at once, using the capability set on it in init.
		light1.setDirection(fI, fJ, fK);
	}

	public void setFOV(double FOV) {
		m_FOV = FOV;
	}

	public void setFrontClipDistance(double clipDistance) {
		m_FrontClipDistance = clipDistance;
	}

	public void setEye(Point3d eye) {
		m_Eye = eye;
	}

	public void setCOI(Point3d coi) {
		m_COI = coi;
	}

	public void setUp(Vector3d up) {
		m_Up = up;
	}

	public void setProjection(boolean parallel) {
		m_ParallelProjection = parallel;
	}
}
