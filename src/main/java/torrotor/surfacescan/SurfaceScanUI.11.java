package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JToggleButton;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.module.ImageController;
import torrotor.ui.AbstractUI;
import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.typesg.Overlay;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener,
IFittingReporter {
	
	private int m_Contrast = 0;
	private int m_Brightness = 0;
	private int m_Sharpen = 0;
	protected JToggleButton m_MoveButton;
	protected JToggleButton m_BeforePaintbrush;
	protected JToggleButton m_AfterPaintbrush;
	protected JToggleButton m_EraserPaintbrush;
	protected JToggleButton m_TrimPaintbrush;
	private PMCanvas3D m_Canvas;
	private Transform3D m_T3d;
	private Transform3D m_Translation = new Transform3D();
	private TransformGroup m_RootTG;
	private DirectionalLight m_Light1;
	private Background m_Background;
	private Switch m_ControlWidgetSwitch;
	CImage m_CurrentScan;

	private ImageComponent2D m_BlackBackground;
	private ImageComponent2D m_GradientBackground;
	
   /**
    * Export image as OBJ triangle mesh. The overlay must match with previously
    * converted CImage. The mesh is transformed and written only when both cube
    * sizes are non-zero.
    * 
    * @param path
    * @param filenameWithoutExt
    * @param imgCtrl
    * @param overlay
    * @param cubeVoxelSize
    * @param cubePixelSize
    * @return
  */
	public static boolean exportProFaceObj(String path, String filenameWithoutExt, ImageController imgCtrl, Overlay overlay, int cubeVoxelSize, double cubePixelSize)
  {
    boolean successed = false;
    
    CImage cimage;
    try {
    	// Any failure while fetching the image is logged and ends the export with false, before a
    	// reader is created.
    	cimage = imgCtrl.getProFaceCImage(overlay);
    } catch (Exception e) {
      RxLogWriter.writeLogMsg("SurfaceScanUI.exportProFace: Error fetching active overlay, " + e.getMessage());
      return false;
    }
    
    // Create ProFace Image
    ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
    ProFaceImage pfi = pfir.getProFaceImage();
    
    boolean useTexture = true;
    Color3f[] colors = null;
    
    // Create Mesh Geometry
    pfi.createGeometryInfo(useTexture, colors);

    // Both sizes must be non-zero: a zero in either skips the transform and the OBJ write. In both
    // cases the method returns false, because the result flag is never set to true.
    if(cubeVoxelSize !=0 && cubePixelSize !=0){
    	Point3d[] mesh = pfi.getMesh();
    	Transform3D tfx =  new Transform3D();
    	// Shifts the mesh to the cube centre. For example, cubeVoxelSize 400 and cubePixelSize 0.2
    	// give (400/2.0)*0.2 = 40.0 on each axis. Dividing by 2.0 rather than 2 keeps an odd voxel
    	// count from being truncated.
    	double offsetForSurfaceRendering = (cubeVoxelSize/2.0)*cubePixelSize;
    	// The rotation is set before the translation, so the final transform rotates each point
    	// and then moves it by the overlay offset plus the centre shift.
    	tfx.setEuler(new Vector3d(overlay.getRotX(), overlay.getRotY(), overlay.getRotZ()));
        tfx.setTranslation(new Vector3d(overlay.getX()+ offsetForSurfaceRendering , overlay.getY()+ offsetForSurfaceRendering, overlay.getZ()+offsetForSurfaceRendering ));
        Matrix4d mat = new Matrix4d();
        tfx.get(mat);
        for (int i = 0; i < mesh.length; i++) {
            // Null mesh slots are skipped, and their positions in the array are left as they are.
            if (mesh[i] != null) {
              // Each point is transformed on a copy and then stored back in the array. The mesh
              // held by the ProFace image therefore ends up in overlay coordinates before the OBJ
              // converter reads it.
              Point3d dTemp = new Point3d(mesh[i]);
              tfx.transform(dTemp);
              mesh[i] = dTemp;
            }
        }
    	
        // Save as OBJ format
        ProFaceToOBJConverter objConverter = new ProFaceToOBJConverter();
        objConverter.convert(pfi, path, filenameWithoutExt);
        pfi = null;
    }
    
    return successed;
  }

	public BranchGroup createSceneGraph(BranchGroup objRoot)
    {
		// The axis control mode is set on ControllableShape3D itself rather than on one shape, so
		// the change affects every shape.
		ControllableShape3D.setAxisControlMode(ControllableShape3D.AxisControlMode.OBJECT);
		m_ControlWidgetSwitch = ControllableShape3D.getControlWidget();
		objRoot.addChild(m_ControlWidgetSwitch);

        // Compute the initial transformation of scene graph
		m_T3d = new Transform3D();
		Transform3D rotation = new Transform3D();
		rotation.setRotation(new AxisAngle4d(0.57, 0.57, -0.57, 0.7853981633974483));
		
		// Only the translation goes into the root transform. The rotation built above is not
		// multiplied in.
		m_T3d.mul(m_Translation);

		m_RootTG = new TransformGroup(m_T3d);
		// The capabilities must be set before the graph is compiled, or transforms and children
		// could no longer be changed later.
		m_RootTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_RootTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_RootTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		objRoot.addChild(m_RootTG);

		// Create light sources
	    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);

        Color3f light1Color = new Color3f(0.75f, 0.75f, 0.75f);
	    Vector3f light1Direction = new Vector3f(0.0f, 0.0f, -1.0f);
	    
	    m_Light1 = new DirectionalLight(light1Color, light1Direction);
	    m_Light1.setInfluencingBounds(bounds);
	    // A raw capability constant is used here. It must also be set before the compile at the
	    // end of this method.
	    m_Light1.setCapability(19);
		objRoot.addChild(m_Light1);
		
		Color3f ambientColor = new Color3f(0.5f, 0.5f, 0.5f);
		AmbientLight ambientLightNode = new javax.media.j3d.AmbientLight(ambientColor);
		ambientLightNode.setInfluencingBounds(bounds);
		objRoot.addChild(ambientLightNode);
		// This lets children be added to the root after it has been compiled.
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		
		// Create background with black color
		BufferedImage blackImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB); 
		Graphics2D g = blackImg.createGraphics(); 
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 200, 200);
		g.dispose(); 
		blackImg.flush();
		m_BlackBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, blackImg);
		
		// Create gradient background
		BufferedImage gradientImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB); 
		g = gradientImg.createGraphics();
		GradientPaint paint = new GradientPaint (0, 0, Color.WHITE, 0, 200, UITools.DARK_BLUE); 
		
		g.setPaint(paint);
		g.fill( new Rectangle2D.Double(0, 0, 200, 200));
		g.dispose(); 
		gradientImg.flush();
		m_GradientBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, gradientImg);
		
		// Create background node
		m_Background = new Background(m_GradientBackground);
		// The radius is far larger than the light bounds, so the background applies across the
		// whole view.
		BoundingSphere sphere = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);
	    m_Background.setApplicationBounds(sphere);
	    m_Background.setImageScaleMode(Background.SCALE_FIT_ALL);
	    // These raw capability constants are set before the compile so the background can still be
	    // changed afterwards, for example by switching between the black and gradient images.
	    m_Background.setCapability(14);
	    m_Background.setCapability(15);
	    m_Background.setCapability(16);
	    m_Background.setCapability(17);
	    objRoot.addChild(m_Background);
		
        // compile the scene graph
		objRoot.compile();

		return(objRoot);
    }
	
	  /**
	   * Returns the identity matrix when there is no overlay and attribute 301 is absent. An
	   * overlay takes priority over the image attributes.
	   */
	  protected Matrix4d getResetOffsetFromCImage (CImage cimage, Overlay overlay) {
	  	  Matrix4d offset = new Matrix4d();
	  	  Transform3D tfxOffset = new Transform3D();
	  	  offset.setIdentity();
	  	  
	  	  double x = 0, y = 0, z = 0;
	  	  double rot_x = 0, rot_y = 0, rot_z = 0;
	  	  
	  	  if (overlay != null) {
	  	  	x = overlay.getX();
	  	  	y = overlay.getY();
	  	  	z = overlay.getZ();
	  	    rot_x = overlay.getRotX();
	          rot_y = overlay.getRotY();
	          rot_z = overlay.getRotZ();
	          
	          tfxOffset.setEuler(new Vector3d(rot_x, rot_y, rot_z));
	          tfxOffset.setTranslation(new Vector3d(x, y, z));
	          tfxOffset.get(offset); // transfer the current euler angles to the transform
	          
	  	  } else if (cimage.getAttrib(301) != null) {
	  	  	  // Registration offsets (301-303) and rotations (304-306) stored in the image attributes
	  	  	  x = cimage.getDoubleAttrib(301);
	          y = cimage.getDoubleAttrib(302);
	          z = cimage.getDoubleAttrib(303);

	          rot_x = cimage.getDoubleAttrib(304);
	          rot_y = cimage.getDoubleAttrib(305);
	          rot_z = cimage.getDoubleAttrib(306);
	          
	          tfxOffset.setEuler(new Vector3d(rot_x, rot_y, rot_z));
	          tfxOffset.setTranslation(new Vector3d(x, y, z));
	          tfxOffset.get(offset); // transfer the current euler angles to the transform
	      }
	  	  
	  	  return offset;
	    }
		
		public CImage getCurrentScan() {
			return(m_CurrentScan);
		}

		/**
		 * Configures UI buttons to default state
		 */
		private void resetButtons() {
			// Set color transfer defaults
			m_Contrast = 0;
			m_Brightness = 0;
			m_Sharpen = 0;
			
			// The sliders are referenced here but are not declared in this class.
			m_WindowSlider.setEnabled(true);
			m_LevelSlider.setEnabled(true);
			m_SharpenSlider.setEnabled(true);

			m_BeforePaintbrush.setSelected(false);
			m_AfterPaintbrush.setSelected(false);
			m_EraserPaintbrush.setSelected(false);
			m_TrimPaintbrush.setSelected(false);
			m_MoveButton.setSelected(false);
			ControllableShape3D.setMovable(false);
			ControllableShape3D.setShowCoordSys(false);
			// Resets the canvas to view mode with a general-path ROI and brush size 40. The ROI is
			// cleared before the mode changes.
			m_Canvas.setPBSize(40);
			m_Canvas.clearROI();
			m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
			m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
		}
	
	
	
}
