package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import java.awt.Color;
import java.util.LinkedList;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.MatrixOp;
import torrotor.ui.AbstractUI;
import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfaceParams;

/**
 * A UI class for displaying 3D Surface Scan images.
 */
public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter
{
	protected ProFaceImageControl m_ProfaceImageControl = null;

	private int m_Contrast = 0;
	private int m_Brightness = 0;
	private int m_Sharpen = 0;
	
	private boolean m_ImageChanged = false;
	
	private boolean m_DoSnap;
	
	protected JToggleButton m_WireframeButton;
	protected JToggleButton m_SurfaceButton;
	
	private PMCanvas3D m_Canvas;
	
	private View m_View;
	private TransformGroup m_RootTG;
	private TransformGroup m_ControlInWorldTfxGrp = null;

	private JTree m_OBTree;
	private Runnable m_OBTreeUpdater;

	CImage m_CurrentScan;
	private TransformGroup m_VpTG;
	
	
	/**
	 * Creates and stores a new surface image from a profile or an import model.
	 * 
	 * @param profaceImage profile image, null for an import model
	 * @param importModel import model, used when profaceImage is null
	 * @param params parent image whose params and attributes are copied, may be null
	 * @param add whether the new image is added to the view
	 * @param origFileName original file name
	 * @param name name of the new image
	 * @param scan_id scan identifier
	 * @param parentImageId id of the parent image, used if greater than 0
	 * 
	 * @return the new image
	 */
	public CImage saveNewProFaceImage(ProFaceImage profaceImage, ImportModel importModel, CImage params, boolean add, 
			String origFileName, String name, String scan_id, int parentImageId)
	{
		ImageInfo imageInfo = new ImageInfo();

		imageInfo.setPatientID(m_Img3DModule.m_CPatient.getPerson().getPersonID());

		if (m_Img3DModule.getCUser() != null)
		{			
			imageInfo.setUpdatedBy(m_Img3DModule.getCUser().getPersonID());
			imageInfo.setOperatorID(m_Img3DModule.getCUser().getPersonID());
		}

		// A null profile image means an import model, and importModel must then be non-null or the
		// byte conversion fails.
		boolean isImportModel = false;
		if (profaceImage == null)
			isImportModel = true;
		imageInfo.setImageType(8);
		// Subtype 110 marks a profile and 111 an import model; addCImage reads 110 back to flag a
		// CBVT snapshot.
		imageInfo.setImageSubType(isImportModel ? 111 : 110);
		imageInfo.setBitDepth(8);
		imageInfo.setImageFormat("pro");		
		
		if (params != null)
		{
			imageInfo.setImageSource(params.getImageInfo().getImageSource());
			imageInfo.setPixelSize(params.getImageInfo().getPixelSize());
		}
		else
			imageInfo.setImageSource(7);

		byte[] data = null;
		int width = 0;
		int height = 0;
		if (isImportModel)
		{
			data = ProFaceImageWriter.getImageAsByteArray(importModel);
			width = importModel.getGridWidth();
			height = importModel.getGridHeight();
		}
		else
		{
			data = ProFaceImageWriter.getImageAsByteArray(profaceImage);
			width = profaceImage.getGridWidth();
			height = profaceImage.getGridHeight();
		}
			

		CImage cimage = null;
		
		try
		{
			// Without a parent image the new image starts with an empty parameter list rather than
			// null.
			LinkedList<ImageParam> imageParams = params == null ? new LinkedList<ImageParam>() : params.getImageParams();
			CStudy cstudy = null;

			cimage = new CImage(imageInfo, null);			
			cimage.setSurfaceScanImage(data);
			
			// Image params are taken from the parent image
			cimage.setImageParams(imageParams);
			
			if (params != null)
				cimage.setAttributes(params.getAttributes());
			
			// These specify the size of the profile grid
			cimage.replaceAttribute(600,width);
			cimage.replaceAttribute(601,height);

			// Use scan attributes name as name for the new profile
			if (name != null)
				cimage.replaceAttribute(2, name);
			
			// Scan identifier
			if (scan_id != null)
				cimage.replaceAttribute(740,scan_id);					
			
			// This is the original imported file name
			if (origFileName != null && !origFileName.isEmpty())
				cimage.replaceAttribute(1000, origFileName);
						
			// Actual offset between actual and initial model coord system
			Matrix4d offset = new Matrix4d();
			offset.setIdentity();
			Vector3d eulerAngles = new Vector3d();

			// Next we get actual offset of profile from the profile overlay

			if (!isImportModel)
			{
				Overlay overlay = m_ImageController.getOverlay(1);
				if (overlay != null)
				{
					Transform3D tfxOffset = new Transform3D();
					tfxOffset.setEuler(new Vector3d(overlay.getRotX(), overlay.getRotY(), overlay.getRotZ()));
					tfxOffset.setTranslation(new Vector3d(overlay.getX(), overlay.getY(), overlay.getZ()));

					tfxOffset.get(offset);
					// The overlay holds the profile's placement, so its inverse is the offset from
					// the actual back to the initial coordinate system; the translation column and
					// Euler angles of that inverse are what gets stored.
					offset.invert();
					MatrixOp.getEulerAngles(offset, eulerAngles);
					cimage.replaceAttribute(301, offset.m03);
					cimage.replaceAttribute(302, offset.m13);
					cimage.replaceAttribute(303, offset.m23);
					cimage.replaceAttribute(304, eulerAngles.x);
					cimage.replaceAttribute(305, eulerAngles.y);
					cimage.replaceAttribute(306, eulerAngles.z);					
					// The same inverted offset is kept on the profile so a later reset returns it
					// to where the overlay had it when saved.
					profaceImage.setResetOffset(offset);
				}
			}
			
			//Compute offset for new model as center
			Matrix4d offsetImportModel = new Matrix4d();
			offsetImportModel.setIdentity();
			if (isImportModel)
			{
				Shape3D shape = importModel.getShape3D();
				BoundingBox bb = new BoundingBox(shape.getBounds());

				Point3d lower = new Point3d();
				Point3d upper = new Point3d();
				bb.getLower(lower);
				bb.getUpper(upper);

				// get model center
				double dX = lower.x + (upper.x - lower.x) / 2;
				double dY = lower.y + (upper.y - lower.y) / 2;
				double dZ = lower.z + (upper.z - lower.z) / 2;

				// Only the translation column is set, so an import model is stored with its center
				// as offset and zero rotation.
				offsetImportModel.m03 = dX;
				offsetImportModel.m13 = dY;
				offsetImportModel.m23 = dZ;

				cimage.replaceAttribute(301, offsetImportModel.m03);
				cimage.replaceAttribute(302, offsetImportModel.m13);
				cimage.replaceAttribute(303, offsetImportModel.m23);
				cimage.replaceAttribute(304, 0);
				cimage.replaceAttribute(305, 0);
				cimage.replaceAttribute(306, 0);	
				importModel.setResetOffset(offsetImportModel);
			}
				
			// Operator in whose session this images last updated
			if (m_Img3DModule.getCUser() != null)
				cimage.replaceAttribute(23,m_Img3DModule.getCUser().getPersonID());
			
			// Allocated to parent image as so called sub images			
			if (parentImageId > 0)
				cimage.replaceAttribute(625, parentImageId);
			
			if (m_Img3DModule.m_ImagingProxy != null)
			{
				// The insert returns the stored image, which replaces the local one; only after
				// this is the image ID known, so the thumbnail can be saved.
				cimage = m_Img3DModule.insertImage(cimage);

				// DB Image ID known now -> Thumbnail save allowed
				if (!isImportModel && profaceImage.getThumbnail() != null)				
					m_Img3DModule.updateProFaceThumbnail(cimage, profaceImage.getThumbnail());				
			}		

			// Set the scan data again after the insert
			cimage.setSurfaceScanImage(data);
			
			SurfaceParams surfaceParams = new SurfaceParams();
			
			// Import models get their center offset, profiles their actual offset and rotation
			if(isImportModel)
			{
				surfaceParams.setX(offsetImportModel.m03);
				surfaceParams.setY(offsetImportModel.m13);
				surfaceParams.setZ(offsetImportModel.m23);
			}
			else
			{
				surfaceParams.setX(offset.m03);
				surfaceParams.setY(offset.m13);
				surfaceParams.setZ(offset.m23);
				surfaceParams.setRotX(eulerAngles.x);
				surfaceParams.setRotY(eulerAngles.y);
				surfaceParams.setRotZ(eulerAngles.z);
			}

			// ID of new image for param
			surfaceParams.setImageID(cimage.getImageID());
			surfaceParams.setName("");
			

			// Without a current scan the params are not attached to any reference image and live
			// only on the new model.
			if (m_CurrentScan != null)
			{
				surfaceParams.setRefImageID(m_CurrentScan.getImageID());
				m_CurrentScan.addSurfaceParams(surfaceParams);
			}
			
			// Only import models set the snap flag; profiles keep it unchanged.
			if(isImportModel)
				m_DoSnap = true;		
			
			if (add)
			{
				if (isImportModel)
					addCImage(cimage, surfaceParams, isImportModel, importModel);
				else
					addCImage(cimage, surfaceParams, isImportModel, profaceImage);
			}
			else
			{
				if (isImportModel)
					cimage.setSurfaceModel(importModel);
				else
					cimage.setSurfaceModel(profaceImage);
					
				// Remove the original scan data again
				cimage.setSurfaceScanImage(null);
			}			
		}		
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("SurfaceScanUI:saveRenderingSnapshot() - Failed to save rendering snapshot  - " + e.getMessage(), true);
		}

		return cimage;
	}

	/**
	 * Remove all surface scans and reset camera
	 */
	public void clearAllSurfaceScans()
	{
		if (m_CurrentScan != null)
		{
			// We have a current scan that might have changed and have to be saved
			ControllableShape3D.setMovable(false);
			ControllableShape3D.setShowCoordSys(false);

			
			if (m_Canvas != null)
			{
				// Save camera settings				
				m_CurrentScan.replaceAttribute(310, m_Canvas.getCamPan());
				m_CurrentScan.replaceAttribute(311, m_Canvas.getCamTilt());
				m_CurrentScan.replaceAttribute(312, m_Canvas.getCamDist());
				m_CurrentScan.replaceAttribute(313, m_Canvas.getCamFOV());
				m_CurrentScan.replaceAttribute(314, m_Canvas.getCamZoom());
				m_CurrentScan.replaceAttribute(315, m_Canvas.getCOI_X());				
				m_CurrentScan.replaceAttribute(316, m_Canvas.getCOI_Y());
				m_CurrentScan.replaceAttribute(317, m_Canvas.getCOI_Z());
				m_CurrentScan.replaceAttribute(730, m_Contrast);
				// The color modifiers are reset right after saving so the next scan does not
				// inherit them.
				m_Contrast = 0; // reset the value
				m_CurrentScan.replaceAttribute(731, m_Brightness);
				m_Brightness = 0; // reset the value
				m_CurrentScan.replaceAttribute(732, m_Sharpen);
				m_Sharpen = 0; // reset the value
				
				// remove the CBVT profile control
				if(this.m_ProfaceImageControl != null)
					remove(this.m_ProfaceImageControl);
				m_ImageChanged = true;
			}
			
			// Save "dirty" image if necessary
			boolean dirty = m_CurrentScan.isDirty();

			SurfaceModel sm = null;
			// m_Canvas is used here without the null check above, so this path requires a canvas.
			ControllableShape3D cs = m_Canvas.getCurrentCS();
			if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel)
			{
				sm = (SurfaceModel) cs.getUserData();
				LinkedList<CAnnotation> measurements = sm.getMeasurements();
				
				// We clear former surface model measurements collection
				LinkedList<CAnnotation> emptyList = new LinkedList<CAnnotation>();
				// The model's measurements are replaced with an empty list before copying, so a
				// later clear does not copy them again.
				sm.setMeasurements(emptyList);

				LinkedList<CAnnotation> annotations = m_CurrentScan.getCAnnotations();
				
				// Update annotations of current image if necessary
				if (measurements != null && annotations != null)
				{
					// Now sync the two collections by adding to annotations if necessary
					synchronized (measurements)
					{
						for (CAnnotation measurement : measurements)
						{
							// contains relies on CAnnotation equality, so a measurement already in
							// the annotations is not added twice.
							if (!annotations.contains(measurement))
							{
								annotations.add(measurement);
								dirty = true;
							}
						}
					}
				}
			}

			if (dirty)
			{
				try
				{
					// An import model is detached from the image before the update, so the update
					// is sent without it.
					if(m_CurrentScan.getSurfaceModel() instanceof ImportModel)
						m_CurrentScan.setSurfaceModel(null);
					
					// Update of image also updates the annotations
					m_Img3DModule.m_ImagingProxy.updateImage(m_CurrentScan);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			m_CurrentScan = null;
		}
		
		// The scene and camera are reset even when no scan was current.
		m_RootTG.removeAllChildren();
		m_Canvas.resetCamera();		

		if (m_OBTree != null && m_OBTree.isVisible())
			SwingUtilities.invokeLater(m_OBTreeUpdater);
	}

	/**
	 * Adds the surface model of the image to the view.
	 * 
	 * @param cimage
	 * @param surfaceParams
	 * @param isImportModel
	 * @param pfi_in surface model to use, read from the image data if null
	 */
	public void addCImage(CImage cimage, SurfaceParams surfaceParams, boolean isImportModel, SurfaceModel pfi_in)
	{	
		if (cimage.isSurfaceScanImage())
		{			
			SurfaceModel sm = null;						
			// Without a model passed in, the model is parsed from the stored scan bytes, so the
			// image must carry them.
			if (pfi_in == null)
			{
				//Load raw data from cimage
				ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
				
				if (isImportModel)
					sm = pfir.getImportModel();
				else
					sm = pfir.getProFaceImage();					
			}
			// A surface model passed in is used as is
			else
				sm = pfi_in;
			
			System.out.println("SurfaceScanUI:addCImage:"+sm.getClass().getName());
			
			// Add some information that might be useful						
			sm.setName(cimage.getImageDateTime());
			sm.setSurfaceParams(surfaceParams);									
			sm.setResetOffset(getResetOffsetFromCImage(cimage, null));					
			sm.m_ImageID = cimage.getImageID();

			ProFaceImage profaceImage = null;
			ImportModel importModel = null;
			if(sm instanceof ProFaceImage)
			{
				profaceImage = (ProFaceImage)sm;
			
				// Subtype 110 is the value saveNewProFaceImage gives profiles.
				profaceImage.setIsCBVTSnapshot(cimage.getImageSubType() == 110);

				boolean[] disableTriangleArray = null;
				
				try
				{
					// Binary file 300 holds the disabled-triangle bits; for a profile they are
					// decoded against the grid size.
					byte[] triangleBitArray = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cimage, 300);
					if (triangleBitArray != null)  // can be null if no triangles are disabled
					{
						disableTriangleArray = ProFaceImageReader.getDisabledTriangleArray(profaceImage.getGridWidth(), profaceImage.getGridHeight(), triangleBitArray);
						if (disableTriangleArray != null)
							profaceImage.setDisabledTriangleArray(disableTriangleArray);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("SurfaceScanUI:addCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
				}				
			}
						
			BranchGroup bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			bg.setCapability(BranchGroup.ALLOW_DETACH);

			sm.setShowTexture(!m_SurfaceButton.isSelected());
			sm.setFill(!m_WireframeButton.isSelected());
			sm.setColor(Color.BLACK);
			
			Shape3D shape = sm.getShape3D();			
			if(sm instanceof ImportModel)
			{
				importModel = (ImportModel)sm;
		
				// Enable disable triangles if required				
				int triangleCount = importModel.getDisabledTriangleArray().length;
				boolean[] disableTriangleArray = null;

				try
				{
					byte[] triangleBitArray = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cimage, 300);
					if (triangleBitArray != null)  // can be null if no triangles are disabled
					{
						disableTriangleArray = ProFaceImageReader.getDisabledTriangleArray(triangleCount, triangleBitArray);
						if (disableTriangleArray != null)
						{
							importModel.setDisabledTriangleArray(disableTriangleArray);

							// Repaint with disabled triangles
							shape = sm.getShape3D();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
				}											
			}
						
			ControllableShape3D cs = new ControllableShape3D(m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp, shape, sm.getName(), Color.DARK_GRAY, sm instanceof ImportModel);
			cs.setComment(cimage.getStringAttrib(2));

			if(!isImportModel)
				cs.setUserData(profaceImage);
			else
				cs.setUserData(importModel);
			
			cs.setSkipControlVolume(true);
			
			boolean visible = true;
			if(sm.getSurfaceParams() != null)
			{
				// A visible value of 0 means shown; any other value hides the shape but still
				// lists it in the tree.
				visible = sm.getSurfaceParams().getVisible() == 0;
				if(!visible)
					cs.setVisible(false);
			}

			// Read the stored color modifiers of the profile
			if(!isImportModel)
			{
				int contrast = 0;
				int brightness = 0;
				int sharpen = 0;

				// -1 means the attribute is absent, so the modifier stays 0.
				if ((cimage.getIntAttrib(730)) != -1)
					contrast = cimage.getIntAttrib(730);
				if ((cimage.getIntAttrib(731)) != -1)
					brightness = cimage.getIntAttrib(731);
				if ((cimage.getIntAttrib(732)) != -1)
					sharpen = cimage.getIntAttrib(732);
				
				Appearance app = sm.getAppearance();
				if(app != null && cs.getShape() != null && sm.getTextureSupport())
				{
					cs.getShape().setAppearance(app);
					this.m_ImageChanged = true;				
				}
			}					
			
			createOBTreeLeafPanel(cs, sm.getName(), Color.GRAY, visible, cs.getComment());

			if (surfaceParams != null)
			{
				Transform3D offset = new Transform3D();
				offset.setEuler(new Vector3d(surfaceParams.getRotX(), surfaceParams.getRotY(), surfaceParams.getRotZ()));
				offset.setTranslation(new Vector3d(surfaceParams.getX(), surfaceParams.getY(), surfaceParams.getZ()));
				// The stored offset is applied as Euler rotation plus translation, matching how
				// saveNewProFaceImage derived it.
				cs.setTransform(offset);
			}

			bg.addChild(cs);			
			// The group is compiled after its only child is added; it can still be detached or
			// extended through its capabilities.
			bg.compile();
			
			m_RootTG.addChild(bg);

			if (m_OBTree != null && m_OBTree.isVisible())
				SwingUtilities.invokeLater(m_OBTreeUpdater);
		}
	}
	
	/**
	 * Builds a detachable group for a model without adding it to the root; the caller attaches the
	 * returned group.
	 */
	private BranchGroup addObjectToView(String title, SurfaceModel sm, Transform3D offset)
	{
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(BranchGroup.ALLOW_DETACH);

		sm.setShowTexture(!m_SurfaceButton.isSelected());			
		sm.setFill(!m_WireframeButton.isSelected());
		
		ControllableShape3D cs = new ControllableShape3D(m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp, sm.getShape3D(), title, Color.DARK_GRAY, sm instanceof ImportModel);
		cs.setUserData(sm);

		cs.setSkipControlVolume(true);
		
		if(offset != null)
			cs.setTransform(offset);
		
		boolean visible = true;
		if(sm.getSurfaceParams() != null)
		{
			visible = sm.getSurfaceParams().getVisible() == 0;
			if(!visible)
				cs.setVisible(false);
		}

		createOBTreeLeafPanel(cs, title, Color.GRAY, visible, null);
		bg.addChild(cs);
		bg.compile();

		return bg;
	}			
}
