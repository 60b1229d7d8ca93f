package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfaceParams;

/**
 * User interface for viewing surface scans in the 3D view.
 */
public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener,
        ModuleChangeListener,
        IFittingReporter
{
    protected AbstractRenderingPanel m_RendererPanel;
    protected ProFaceImageControl m_ProfaceImageControl = null;
    private int m_Contrast = 0, m_Brightness = 0, m_Sharpen =0;
    private boolean m_DoSnap;
    protected JToggleButton m_WireframeButton;
    protected JToggleButton m_SurfaceButton;
    protected JToggleButton m_DeviationButton;
    private PMCanvas3D m_Canvas;
    private View m_View;
    private TransformGroup m_RootTG;
    private TransformGroup m_ControlInWorldTfxGrp = null;
    private JTree m_OBTree;
    private Runnable m_OBTreeUpdater;
    CImage m_CurrentScan;
    int m_MainImageId = 0;
    int m_SelectedImageId = 0;
    private ControllableShape3D m_DeviationControlCS = null;

    private ControllableShape3D m_CALIB_ProFaceCS = null;
    private ControllableShape3D m_CALIB_STLProFaceCS = null;
    private ControllableShape3D m_CALIB_CBVTCS = null;
    private ControllableShape3D m_CALIB_STLCBVTCS = null;
    private TransformGroup m_VpTG;
    private boolean m_OverlayAlreadyAdjusted = false;
    private CubeOrientation m_Orientation;

    
    DeviationMapAdjustmentPanel m_AdjustmentPanel = null;
    
    public void setCImage(CImage cimage) {
        setImageVisible();
        resetButtons();
        
        if( cimage != null && ( cimage.isSurfaceScanImage() || cimage.getSurfaceModel() != null ) )
        {
            // turn off the deviation view and reset groups and calibration shapes
            if( m_DeviationButton != null )
            {
                m_DeviationButton.setSelected(false);
               
                if( m_AdjustmentPanel != null ) {
                    m_AdjustmentPanel.dispose();
                    m_AdjustmentPanel = null;
                } 
            }

            // Group selections and calibration shapes refer to the previous scan's shapes, so they
            // are cleared before the scene is rebuilt.
            setM_GroupA(null);
            setM_GroupB(null);
            m_CALIB_STLCBVTCS = null;
            m_CALIB_CBVTCS = null;
            m_CALIB_STLProFaceCS = null;
            m_CALIB_ProFaceCS = null;
            m_DeviationControlCS = null;
            
            LinkedList<SurfaceParams> surfaceParamsList = cimage.getSurfaceParamsList();
            SurfaceParams curSurfaceParams = cimage.getSurfaceParamsWithImageID(cimage.getImageID());
            // Subtype 111 marks an imported model. It decides the reader method, whether the shape
            // starts selected, and the default camera.
            boolean importedModel = (cimage.getImageSubType() == 111);

            // If no params match this image, default params are created and registered. An
            // imported model takes its position from the reset offset, split into translation and
            // Euler angles.
            if( curSurfaceParams == null || surfaceParamsList.isEmpty() )
            {
                curSurfaceParams = new SurfaceParams();
                curSurfaceParams.setImageID(cimage.getImageID());
                curSurfaceParams.setRefImageID(cimage.getImageID());
                curSurfaceParams.setName("");
                if( getResetOffsetFromCImage(cimage, null) != null
                        && importedModel )
                {
                    Matrix4d offset = new Matrix4d(getResetOffsetFromCImage(cimage, null));
                    Vector3d eulerAngles = new Vector3d();
                    MatrixOp.getEulerAngles(offset, eulerAngles);
                    curSurfaceParams.setX(offset.m03);
                    curSurfaceParams.setY(offset.m13);
                    curSurfaceParams.setZ(offset.m23);
                    curSurfaceParams.setRotX(eulerAngles.x);
                    curSurfaceParams.setRotY(eulerAngles.y);
                    curSurfaceParams.setRotZ(eulerAngles.z);
                }
                cimage.addSurfaceParams(curSurfaceParams);
            }

            // Get the measurement annotations
            LinkedList<CAnnotation> measurements = new LinkedList<CAnnotation>();
            if( cimage.getCAnnotations() != null )
            {
                for( CAnnotation anno : cimage.getCAnnotations() )
                {
                    // Only annotations of types 19 and 20 are passed to the model as measurements.
                    if( anno.getType() == 20
                        || anno.getType() == 19 )
                        measurements.add(anno);
                }
            }

            SurfaceModel sm = null;
            // A model already attached to the image is reused, but its params, reset offset,
            // measurements and name are still refreshed from the current image.
            if( cimage.getSurfaceModel() == null )
            {
                ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
                sm = importedModel ? pfir.getImportModel() : pfir.getProFaceImage();
                sm.setSurfaceParams(curSurfaceParams);
                sm.setResetOffset(getResetOffsetFromCImage(cimage, null));
                sm.setMeasurements(measurements);
                sm.setName(cimage.getImageDateTime());
                sm.m_ImageID = cimage.getImageID();
            }
            else
            {
                 System.out.println("SurfaceScanUI:setCImage:using cached SurfaceModel");   
                 sm = (SurfaceModel) cimage.getSurfaceModel();
                 sm.setSurfaceParams(curSurfaceParams);
                 sm.setResetOffset(getResetOffsetFromCImage(cimage, null));
                 sm.setMeasurements(measurements);
                 sm.setName(cimage.getImageDateTime());
                 sm.m_ImageID = cimage.getImageID();
             }
           
            // check if disabled triangle array is available, if so, disable the affected triangles
            if( sm instanceof ProFaceImage )
            {
                ProFaceImage pfi = (ProFaceImage)sm;
                pfi.setIsCBVTSnapshot(cimage.getImageSubType() == 110); // marks CBVT snapshot

                boolean[] disableTriangleArray = null;
                try {
                    // Binary file type 300 holds the disabled-triangle bits. A ProFace image maps
                    // them over its grid width and height, while an imported model maps them by
                    // triangle count.
                    byte[] triangleBitArray = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cimage, 300);
                    if( triangleBitArray != null ) {
                        disableTriangleArray = ProFaceImageReader.getDisabledTriangleArray(pfi.getGridWidth(), pfi.getGridHeight(), triangleBitArray);
                        if( disableTriangleArray != null )
                            pfi.setDisabledTriangleArray(disableTriangleArray);
                    }
                } catch (Exception e) {
                    // A failure here only leaves every triangle enabled. The scan is still shown.
                    e.printStackTrace(System.out);
                    RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
                }
            }

            BranchGroup bg = new BranchGroup();
            bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            bg.setCapability(BranchGroup.ALLOW_DETACH);
            
            sm.setFill(!m_WireframeButton.isSelected());
            sm.setShowTexture(!m_SurfaceButton.isSelected());
            sm.setColor(Color.BLACK);

            long t1 = System.nanoTime();
            Shape3D shape = sm.getShape3D();

            // load disabled triangle array of an imported model from its binary file
            if( sm instanceof ImportModel )
            {
                ImportModel importModel = (ImportModel)sm;
                int triangleCount = importModel.getDisabledTriangleArray().length;
                boolean[] disableTriangleArray = null;
                try {
                    // temporarily detach the cached model while retrieving the binary file
                    Object model_stash = cimage.getSurfaceModel();
                    cimage.setSurfaceModel(null);

                    byte[] triangleBitArray = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cimage, 300);
                    cimage.setSurfaceModel(model_stash);  // restore model

                    if( triangleBitArray != null ) {
                        disableTriangleArray = ProFaceImageReader.getDisabledTriangleArray(triangleCount, triangleBitArray);
                        if( disableTriangleArray != null ) {
                            importModel.setDisabledTriangleArray(disableTriangleArray);
                            // The shape is rebuilt because it was created before the disabled
                            // triangles were known.
                            shape = sm.getShape3D();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
                }
            }
            
            System.out.println("SurfaceScanUI:setCImage:getShape3D:took:" + (float) ( (System.nanoTime() - t1) / 1E06 ));
            
            ControllableShape3D cs = new ControllableShape3D(
                m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp,
                shape,
                sm.getName(), Color.GRAY, (sm instanceof ImportModel)  );

            cs.setUserData(sm);
            cs.setSkipControlVolume(true);
            if( !importedModel )
            {
                cs.setSelected(true);
            }
            
            boolean visible = true;
            if( sm.getSurfaceParams() != null )
            {
                // A visibility value of 0 means visible. Any other value hides the shape but still
                // adds it to the object tree.
                visible = sm.getSurfaceParams().getVisible() == 0;
                if( !visible )
                    cs.setVisible(false);
            }
            createOBTreeLeafPanel(cs, sm.getName(), Color.WHITE, visible, cimage.getStringAttrib(2));
            if( !importedModel )
            {
                // Imported models are never made the selected image, but every scan becomes the
                // main image.
                m_SelectedImageId = sm.getSurfaceParams().getImageID();
            }
            m_MainImageId = sm.getSurfaceParams().getImageID();

            m_Canvas.setCurrentCS(cs);
            
            Transform3D offset = new Transform3D();
            offset.setEuler(new Vector3d(curSurfaceParams.getRotX(), curSurfaceParams.getRotY(), curSurfaceParams.getRotZ()));
            offset.setTranslation(new Vector3d(curSurfaceParams.getX(), curSurfaceParams.getY(), curSurfaceParams.getZ()));
            cs.setTransform(offset);
            bg.addChild(cs);
            bg.compile();
            // The previous scene is replaced completely. Extra surfaces are then added to it from
            // the remaining params entries.
            m_RootTG.removeAllChildren();
            m_RootTG.addChild(bg);

            m_CurrentScan = cimage;
            
            if( surfaceParamsList != null )
            {
                for( SurfaceParams surfaceParams : surfaceParamsList )
                {
                    if( surfaceParams.getImageID() != cimage.getImageID() )
                    {
                        CImage additionalCImage = null;
                        try
                        {
                            boolean getPixels = true;
                            boolean getThumbnail = false;
                            ImageInfo ii = new ImageInfo();
                            ii.setImageID(surfaceParams.getImageID());
                            additionalCImage = m_Img3DModule.m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
                        }
                        catch (Exception e) {}
                        if( additionalCImage != null )
                        {
                            addCImage(additionalCImage, surfaceParams, additionalCImage.getImageSubType() == 111, null);
                        }
                    }
                }
            }
            
            // A stored camera uses attributes 310 through 317. Only the presence of 310 is checked
            // before all eight are read.
            if( cimage.getAttrib(310) != null )
            {
                double pan = cimage.getDoubleAttrib(310);
                double tilt = cimage.getDoubleAttrib(311);
                double dist = cimage.getDoubleAttrib(312);
                double fov = cimage.getDoubleAttrib(313);
                double zoom = cimage.getDoubleAttrib(314);
                double coiX = cimage.getDoubleAttrib(315);
                double coiY = cimage.getDoubleAttrib(316);
                double coiZ = cimage.getDoubleAttrib(317);

                if( m_Canvas != null )
                    m_Canvas.setCameraPos(pan, tilt, dist, fov, zoom, coiX, coiY, coiZ);
            }
            else if( sm instanceof ImportModel )
            {
                double pan = 180.0;
                double tilt = -90.0;
                double dist = 600;
                double fov = 60.0;
                double zoom = m_Canvas.m_Zoom;
                double coiX = 0;
                double coiY = 0;
                double coiZ = 50; // default
                // The earlier distance and center defaults are overwritten. An imported model is
                // viewed from 400 units, centred on its own position.
                dist = 400;
                coiX = curSurfaceParams.getX();
                coiY = curSurfaceParams.getY();
                coiZ = curSurfaceParams.getZ();

                if( m_Canvas != null )
                    m_Canvas.setCameraPos(pan, tilt, dist, fov, zoom, coiX, coiY, coiZ);
            }
            else
            {
                m_Canvas.resetCamera();
            }
           
            // restore the last adjusted texture settings stored in the image
            if(m_CurrentScan.getIntAttrib(730) != -1){
                m_Contrast = m_CurrentScan.getIntAttrib(730);
            }
            if(m_CurrentScan.getIntAttrib(731) != -1){
                m_Brightness = m_CurrentScan.getIntAttrib(731);
            }
            if(m_CurrentScan.getIntAttrib(732) != -1){
               m_Sharpen = m_CurrentScan.getIntAttrib(732);
            }            
        }
        
        // If a slider already holds the target value, setValue fires no change event, so the
        // texture is updated explicitly.
        if(m_Contrast == m_WindowSlider.getValue()) {
            updateProfaceTexture(1);
        }
        
        if(m_Brightness == m_LevelSlider.getValue()) {
            updateProfaceTexture(2);
        }
        if(m_Sharpen == m_SharpenSlider.getValue()) {
            updateProfaceTexture(3);
        }
        // The flag is raised while the sliders are moved programmatically and cleared afterwards.
        m_OverlayAlreadyAdjusted = true;
        m_SharpenSlider.setValue(m_Sharpen);
        m_SharpenLabel.setText(Integer.toString(m_Sharpen));
        m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);

        m_WindowSlider.setValue(m_Contrast);
        m_WindowLabel.setText(Integer.toString(m_Contrast));
        m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
        m_LevelSlider.setValue(m_Brightness);
        m_LevelLabel.setText(Integer.toString(m_Brightness));
        m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
        m_OverlayAlreadyAdjusted = false;
        
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    if(m_ProfaceImageControl != null)
                    {
                        // The stored adjustments are applied on the event thread after the sliders
                        // are set. Zero values are skipped as no-ops.
                        if( m_Sharpen != 0)
                            m_ProfaceImageControl.updateImage(m_Sharpen);
                        if(m_Contrast != 0|| m_Brightness != 0 )
                            m_ProfaceImageControl.updateImage(m_Contrast, m_Brightness);
                    }
                    
                    // generate a thumbnail snapshot of an imported model when requested
                    if( cimage != null && cimage.getImageSubType() == 111 && m_DoSnap)
                    {
                        // The flag is cleared first so that only one snapshot thread starts per
                        // request.
                        m_DoSnap = false;                    
                        Thread snapper = new Thread( 
                            new Runnable()
                            {
                                public void run()
                                {
                                    // give the renderer time to draw the model
                                    try{
                                        // The fixed two-second wait gives the renderer time to
                                        // draw the new model before it is captured. An interrupt
                                        // just shortens the wait.
                                        Thread.sleep( 2000 );
                                    }
                                    catch (InterruptedException ex)
                                    {}

                                    BufferedImage thumb =  m_Canvas.generateSnapShot(true);
                                    if( thumb != null )
                                    {
                                        m_Img3DModule.updateProFaceThumbnail(cimage, thumb);
                                    }
                                }
                            });
                        snapper.start();
                    }
                }
            });
        
        if( m_OBTree != null && m_OBTree.isVisible() )
            SwingUtilities.invokeLater(m_OBTreeUpdater);
    }     
    
    /**
     * Calculates the overlay offset from the given initial offset and the current
     * relative position of groups A and B.
     * @param  offset initial offset matrix; it is inverted in place
     * @return        resulting offset matrix (or null if groups are missing)
     */
    public Matrix4d getOverlayOffset( Matrix4d offset )
    {
        if( getM_GroupA() != null && getM_GroupB() != null )
        {
            Matrix4d tfxMatrixA = getM_GroupA().getMatrix();
            Matrix4d tfxMatrixBInv = getM_GroupB().getMatrix();

            // a CBVT snapshot in group A swaps the roles of groups A and B
            if( getM_GroupA().getUserData() != null && getM_GroupA().getUserData() instanceof SurfaceModel )
            {
                SurfaceModel sm = (SurfaceModel)getM_GroupA().getUserData();
                if(sm.isCBVTSnapshot()) {
                    tfxMatrixBInv = getM_GroupA().getMatrix();
                    tfxMatrixA = getM_GroupB().getMatrix();
                }
            }

            // The inverse of the supplied offset is applied to B's matrix before B is inverted, so
            // the result is A * (B * offset^-1)^-1 = A * offset * B^-1. The argument matrix is
            // left inverted for the caller.
            offset.invert();
            tfxMatrixBInv.mul(offset);
            tfxMatrixBInv.invert();

            // The product is written back into tfxMatrixA, so the value returned is that matrix
            // rather than a new one.
            tfxMatrixA.mul(tfxMatrixBInv, tfxMatrixA);

            return tfxMatrixA;
        }

        return null;
    }
    

    /**
     * Saves the current relative offset of groups A and B to the matching overlays.
     */
    public void saveOverlayOffset()
    {
        if( getM_GroupA() != null && getM_GroupB() != null )
        {
            Matrix4d tfxMatrixA = getM_GroupA().getMatrix();
            Matrix4d tfxMatrixBInv = getM_GroupB().getMatrix();

            int cimageID = 0, cimageID_B = 0;
            SurfaceModel sm = null;
            if( getM_GroupA().getUserData() != null && getM_GroupA().getUserData() instanceof SurfaceModel )
            {
                sm = (SurfaceModel)getM_GroupA().getUserData();
                if( sm.getSurfaceParams() != null )
                {
                    cimageID = sm.getSurfaceParams().getImageID();
                    // This assumes group B's user data is a SurfaceModel with surface params. Any
                    // other content throws here before a dialog can be shown.
                    cimageID_B = ((SurfaceModel)getM_GroupB().getUserData()).getSurfaceParams().getImageID();
                }
                // The image IDs are exchanged along with the matrices, so the overlays that get
                // rewritten are those of the non-snapshot image.
                if(sm.isCBVTSnapshot()) {
                    // a CBVT snapshot in group A swaps the roles of groups A and B
                    tfxMatrixBInv = getM_GroupA().getMatrix();
                    tfxMatrixA = getM_GroupB().getMatrix();
                    
                    cimageID = ((SurfaceModel)getM_GroupB().getUserData()).getSurfaceParams().getImageID();
                    cimageID_B= sm.getSurfaceParams().getImageID();
                }
            }
            
            Overlay overlay = null;
            Matrix4d beforeOffset = null;
            if( m_ImageController != null )
            {
                try
                {
                    LinkedList<Overlay> overlays = m_ImageController.getOverlays(m_Orientation);

                    // add to current transform the inverse of previous reset transform and relative movement of B -> A
                    for( int i = 0; i < overlays.size(); i++ )
                    {
                        if( overlays.get(i).getPfImageID() == cimageID_B )
                        {
                            CImage beforeCImage = m_ImageController.getProFaceCImage(overlays.get(i));
                            if( beforeCImage.getImageSubType() != 110 )
                            {
                                beforeOffset = getResetOffsetFromCImage(beforeCImage, overlays.get(i));
                                beforeOffset.invert();
                                tfxMatrixBInv.mul(beforeOffset);
                            }
                        }
                    }

                    // This inversion comes after the loop, so every reset offset found for B ends
                    // up inside the inverse.
                    tfxMatrixBInv.invert();
                    tfxMatrixA.mul(tfxMatrixBInv, tfxMatrixA);

                    // update every overlay that belongs to the group A image
                    for( int i = 0; i < overlays.size(); i++ )
                    {
                        if(overlays.get(i).getPfImageID() == cimageID)
                        {
                            overlay = overlays.get(i);
                        }
                        // The overlay reference is cleared after each update. Only overlays whose
                        // PfImageID matches the group A image are written, and each one gets the
                        // same computed transform.
                        if(overlay != null)
                        {
                            Vector3d eulerAngles = new Vector3d();
                            // The overlay stores translation and Euler angles, not a matrix. The
                            // translation comes from the fourth column (m03, m13, m23) and the
                            // rotation is decomposed into three angles.
                            MatrixOp.getEulerAngles(tfxMatrixA, eulerAngles);
                            Overlay newOverlay = new Overlay(overlay);
                            newOverlay.setX(tfxMatrixA.m03);
                            newOverlay.setY(tfxMatrixA.m13);
                            newOverlay.setZ(tfxMatrixA.m23);
                            newOverlay.setRotX(eulerAngles.x);
                            newOverlay.setRotY(eulerAngles.y);
                            newOverlay.setRotZ(eulerAngles.z);
                            try
                            {
                                // If the update fails, the locally built overlay is still pushed
                                // to the renderer and to the list, so the display can differ from
                                // what was stored.
                                newOverlay = m_Img3DModule.m_ImagingProxy.updateOverlay(overlay, newOverlay);
                            }
                            catch(Exception e)
                            {
                                RxLogWriter.writeLogMsg("SurfaceScanUI:saveOverlayOffset() - Failed to save offset for active overlay (overlay_id=" + overlay.getOverlayID() + ") - " + e.getMessage(), true);
                            }

                            if( m_RendererPanel != null )
                                 m_RendererPanel.updateOverlay(newOverlay, true);
                             if( m_OverlayList != null && m_OverlayListInitDone )
                                 m_OverlayList.updateOverlayList(newOverlay);
                             
                             overlay = null;                             
                        }
                   }
                }
                catch (Exception ex)
                {}
            }
            else
            {
                JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_RENDERING_IMAGE_HAS_NO_OVERLAY, ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);
            }
        }
        else
        {
            JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_GROUPS_HAVE_TO_BE_DEFINED, ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
        
}
