package torrotor.panoramic;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.vecmath.Point2d;

import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.ui.CubeOrientation;
import torrotor.ui.RenderMode;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import sellemex.tools.ImageDesktop;
import sellemex.types.CAnnotation;
import sellemex.types.CView3d;

public class PanActionController extends ActionController 
/** 
 * This class handles actions for panoramic volumes
 */
{
    private final boolean Debug = false;
    private final boolean m_PanoramicAutofocusDebug = false;
    
    ImageDesktop m_DebugPictures = null;
    int m_SmartPanWidth = 0;
    int m_SmartPanHeigth = 0;
    
    /**
     * Controls displayed slice data
     */
    public SliceControllerPan m_SliceController;
    /**
     * Controls and handles annotations
     */
    protected AnnotationControllerPan m_AnnoController;
   
    public PanActionController(SliceControllerPan p_sliceController, ImageController p_imgController, PlanController p_planController, VoxelCube p_cube, CubeOrientation p_orient, String p_key)
    /**
     * Generate and set controllers for slices and annotations
     * Annotation controller listens for slice changes and mode changes
     * 
     * @param p_sliceController Control for displayed slices
     * @param p_imgController To access image data
     * @param p_planController To handle implant plans
     * @param p_cube Voxel cube data
     * @param p_orient Natural position of slices
     * @param p_key Identifies module
     */
    {
        super(p_imgController, p_planController, p_cube, p_orient, p_sliceController, p_key);
        
        m_SliceController = p_sliceController;
        m_ImageController = p_imgController;
        
            // create the annotation controller and register the listener
        m_AnnoController = new AnnotationControllerPan(p_imgController, m_VoxelCube, m_Orientation, m_SliceController, p_key);
        addModeChangeListener(m_AnnoController);        
        m_SliceController.addSliceChangeListener(m_AnnoController);
   }
    
    // --------------------- Propagate from Controllers ---------------------
    @Override
    public void addAnnotationChangeListener(AnnotationChangeListener p_list)
    /**
     * Register given class to listen to annotation changes
     */
    {
        m_AnnoController.addAnnotationChangeListener(p_list);
    }
    @Override
    public void removeAnnotationChangeListener(AnnotationChangeListener p_list)
    {
        m_AnnoController.removeAnnotationChangeListener(p_list);
    }
    public PlanController getPlanController()
    {
        return m_PlanController;
    }
    public void addModelChangeListener(ModelChangeListener p_list)
    {
        m_PlanController.addModelChangeListener(p_list);
    }
   
    
    // -------------------- Distribute Listeners -----------------------------
    @Override
    public void addListeningPanel(EventListener p_panel) 
    /**
     * Register given class to listen to annotation change,
     * slice change, mode change and model change events
     */
    {
        m_AnnoController.addAnnotationChangeListener((AnnotationChangeListener)p_panel);            
        m_SliceController.addSliceChangeListener((SliceChangeListener)p_panel);
        addModeChangeListener((ActionModeChangeListener)p_panel);
        addModelChangeListener((ModelChangeListener)p_panel);
    }     
  
    @Override
    public void clearData() 
    /**
     * Delete slice controller data
     */
    {
        m_SliceController.clearData();
    }    
    
    
    // ========================= BASIC METHODS =============================
    @Override
    public void setDefaultView() 
    /**
     * Set default view - reset controllers
     */
    {       
        // The slice controller is reset before the tooth range and axial level are applied, so
        // these values are not overwritten by its defaults.
        m_SliceController.setDefaultState();
        int[] teeth = m_VoxelCube.getTeethRange();
        System.out.println("PanActionController::setDefaultView to [" + teeth[0] + "," + teeth[1] + "]");
        setDataRange(teeth[0], teeth[1]);
        setAxialSlice(m_VoxelCube.getTeethLevel(),false);                                   
        // Autofocus off also ends edit modes and repaints both panoramic panels.
        setPanoramicAutofocusMode(false);
        setPanoramicAutoAdjust(false);
    }    
    
    
    @Override
    public void setGenerationState(boolean p_flag)
    /**
     * Change state of volume generation
     * p_flag - true generation enabled
     */
    {
        fireModeChangeEvent(31, p_flag);

        // Turning generation on rebuilds at once; turning it off only sends the mode event.
        if (p_flag)
        {
            regenerate();
        }
    }  
    
    @Override
    public void setFullRangePrint(boolean p_flag)
    {
        fireModeChangeEvent(58, p_flag);
    }

    // ========================= SLICE CONTROL =============================
    @Override
    public double getDataRange(String p_id) 
    /**
     * Return difference between box levels
     *
     * @param p_id Panel identification
     */
    {
        return m_SliceController.getDataRange(p_id);
    }
    
    @Override
    public double getCurrentSlice(String p_id)
    /**
     * Return value of the slice from required view
     * 
     * @param p_id Panel identification
     * @return Required slice position
     */
    {
        return m_SliceController.getCurrentSlice(p_id);
    }    

    @Override
    public void sliceChange(int pos, String id, boolean isAdjusting)
    /**
     * Change slice plane on source canvas id
     * @param pos New slice position
     * @param id Origin panels identification
     * @param isAdjusting If slider is sliding
     */
    {
        // The panel id's last letter picks the plane: A axial, S sagittal, P panoramic; any other
        // suffix is ignored.
        if (id.endsWith("A"))
            setAxialSlice(pos, isAdjusting);
        else if (id.endsWith("S"))
            setSagittalSlice(pos, isAdjusting);
        else if (id.endsWith("P"))
        {
            setPanoramicFocus(pos, isAdjusting);                   
                
        }
    }  
   
    @Override
    public int getSliceWidth(int slice, String id)
    /**
     * Return slice width in required plane
     * @param slice Required slice 
     * @param id Panel identification
     */
    {
        return m_SliceController.getSliceWidth(slice, id);
    }
   
    @Override
    public SliceController.Grid getPanelGrid(String id)   
    /**
     * Return grid of the required panel
     * @param id Panel identification
     */
    {
        return m_SliceController.getPanelGrid(id);
    }   
    
    @Override
    public void regenerate()
    /**
     * Notify spotted changes to update
     */
    {
        // Slices are rebuilt first, then annotations and plans that are drawn on them.
        m_SliceController.regenerate();
        m_AnnoController.regenerate();
        m_PlanController.regenerate();
    }
    
    @Override
    public void resetData ()
    /**
     * Reset slice and plan data
     */
    {
        m_SliceController.resetData(m_VoxelCube.getVolumePos(), SliceControllerPan.PANORAMIC);
        m_PlanController.resetData ();
    }
    
    // ======================== ANNOTATIONS =============================
    @Override
    public void setAnnotations(Hashtable<CView3d, CAnnotation> p_hash)
    /**
     * Set annotations
     * 
     * @param p_hash Table of annotations and views containing them
     */
    {
        m_AnnoController.setAnnotations(p_hash);
    }
    
    public void setViews(LinkedList<CView3d> p_list)
    {
        // Set list of views to slicing controller
        m_SliceController.setViews(p_list);
    }
    
    @Override
    public CView3d getView(int p_pos)
    /**
     * Return CView that is associated to p_pos annotation 
     * @param p_pos identificator of annotation
     */
    {
        return m_AnnoController.getView(p_pos);
    }
   
    
    public void setHighlitedAxial(int p_pos)
    /**
     * Sets annotation which should be highlited on axial slice
     * @param p_pos Identificator of the annotation
     */
    {
        m_SliceController.setHighlitedAxial(p_pos);
    }
    
    public void setHighlitedSagittal(int p_pos)
    /**
     * Sets annotation which should be highlited on sagittal slice
     * @param p_pos Identificator of the annotation
     */   
    {
        m_SliceController.setHighlitedSagittal(p_pos);
    }
    
    public void setHighlitedPanorama(int p_pos)
    /**
     * Sets annotation which should be highlited on panorama slice
     * @param p_pos Identificator of the annotation
     */  
    {
        m_SliceController.setHighlitedPanorama(p_pos);
    }
    
    /**
     * Creates new length in slice given at position
     */
    @Override
    public Length2D newLength(String p_pos, int p_slice, boolean p_ecg)
    {
        return m_AnnoController.createNewLength(p_pos, p_slice, p_ecg);
    }
    @Override
    public Angle2D newAngle(String p_pos, int p_slice)
    {
        return m_AnnoController.createNewAngle(p_pos, p_slice);
    }
    @Override
    public Text2D newText(String p_pos, int p_slice, int p_type)
    {
        return m_AnnoController.createNewText(p_pos, p_slice, p_type);
    } 
    @Override
    public ROI2D new2DROI(String p_pos, int p_slice, int p_type)
    {
        return m_AnnoController.createNew2DROI(p_pos, p_slice, p_type);
    }
    
    
    @Override
    public void setDefaultHorizontalLengthColor(Color p_col)
    {
        m_AnnoController.setDefaultHorizontalLengthColor(p_col);
    }  
    @Override
    public void setDefaultVerticalLengthColor(Color p_col)
    {
        m_AnnoController.setDefaultVerticalLengthColor(p_col);
    }  
    @Override
    public void setDefaultColor(Color p_color, int p_type)
    {
        m_AnnoController.setDefaultColor(p_color, p_type);
    }    
        
    @Override
    public void storeLength()
    {
        m_AnnoController.storeLength();
    }  
    @Override
    public void storeAngle()
    {
        m_AnnoController.storeAngle();
    }   
    @Override
    public void storeROI(boolean p_flag)
    {
        // The mode event sent depends on p_flag: with true it ends mode 64 (rectangle), with false
        // mode 65 (ellipse).
        m_AnnoController.storeROI();
        if (p_flag)
            fireModeChangeEvent(64, false);
        else
            fireModeChangeEvent(65, false);
    }   
    @Override
    public void storeText(boolean p_flag)
    {
        // The mode event sent depends on p_flag: with true it ends mode 61 (text), with false mode
        // 62 (arrow).
        m_AnnoController.storeText();
        if (p_flag)
            fireModeChangeEvent(61, false);
        else
            fireModeChangeEvent(62, false);
    }      
    
    @Override
    public void updateLength(Length2D p_len)
    {
        m_AnnoController.updateLength(p_len);
    }
    @Override
    public void updateAngle(Angle2D p_angl)
    {
        m_AnnoController.updateAngle(p_angl);
    }
    @Override
    public void updateText(Text2D p_text)
    {
        m_AnnoController.updateText(p_text);
    }
    @Override
    public void updateROI(ROI2D p_roi)
    {
        m_AnnoController.updateROI(p_roi);
    }
    
    // ======================== MODE CONTROL ==================================
       
    @Override
    public void setCubeEditMode(boolean p_flag)
    {
        // Each mode switch first ends any annotation still being drawn, so it is not carried into
        // the new mode.
        m_AnnoController.conclude();
        fireModeChangeEvent(27, p_flag);        
    }    
    @Override
    public void setAddTextMode(boolean p_flag)
    {      
        // The overlay is shown first so that the annotation being added is visible.
        showOverlay(true);
        m_AnnoController.conclude();
        
        fireModeChangeEvent(61, p_flag);
    } 
    @Override
    public void setAddArrowMode(boolean p_flag)
    {
        showOverlay(true);
        m_AnnoController.conclude();

        fireModeChangeEvent(62, p_flag);
    }
    @Override
    public void setAddRectangleMode(boolean p_flag)
    {      
        showOverlay(true);
        m_AnnoController.conclude();

        fireModeChangeEvent(64, p_flag);
    } 
    @Override
    public void setAddEllipseMode(boolean p_flag)
    {      
        showOverlay(true);
        m_AnnoController.conclude();

        fireModeChangeEvent(65, p_flag);
    } 
    @Override
    public void setAngleMeasureMode(boolean p_flag)
    {      
        showOverlay(true);
        m_AnnoController.conclude();
        fireModeChangeEvent(23, p_flag);
    }
    @Override
    public void setLengthMeasureMode(boolean p_flag) {
        showOverlay(true);
        m_AnnoController.conclude();
        
        // The third argument tells apart a single line (false) from a polyline (true) under the
        // same mode 24.
        fireModeChangeEvent(24, p_flag, false);//line
    }
    @Override
    public void setPolyLengthMeasureMode(boolean p_b) {
        showOverlay(true);
        m_AnnoController.conclude();
        
        fireModeChangeEvent(24, p_b, true); //polyline
    }
    
    @Override
    public void setDefaultEditState()
    /**
     * Set default state - dismiss addition of any annotation
     */
    {
        m_AnnoController.conclude();
        fireModeChangeEvent(32, true);
    }

    @Override
    public void setDataRange(int p_min, int p_max)
    /**
     * Set levels for box
     * 
     * @param p_min New box minimal level
     * @param p_max New box maximal level
     */
    {
        m_SliceController.setDataRange(p_min, p_max);
    }

    @Override
    public void setThickness(int p_thick)
    /**
     * Set box thickness value
     */
    {
        m_SliceController.setThickness(p_thick);
    }
  
    public int getDataRangeMin()
    /**
     * Return min box level
     */
    {
        return m_SliceController.getDataRangeMin();
    }
    public void resetOrientationView()
    {
        m_Orientation.resetView();
        m_Orientation.cubeTurned();
    }
    
    public int getDataRangeMax()
    /**
     * Return max box level
     */
    {
        return m_SliceController.getDataRangeMax();
    }
    
    public void createNewPanoramicCurve(LinkedList<Point> p_pnts)
    /**
     * Generate new curve by control points
     * 
     * @param p_pnts List of control points
     */
    {        
        m_SliceController.createNewPanoramicCurve(p_pnts);
    }
    
    public void editCurrentPanoramicCurve(LinkedList<Point> p_pnts)
    {
        m_SliceController.editCurrentPanoramic(p_pnts);        
    }
    
    
    @Override
    public void setAxialSlice(int p_pos, boolean p_val)
    /**
     * Change axial view slice

     * @param p_pos Slice position
     * @param p_val If slice change is adjusting
     */
    {
        m_SliceController.setAxialSlice(p_pos, p_val);
        // Moving a slice ends any annotation still being drawn on the old slice.
        m_AnnoController.conclude();
    }   
    
    public void setSagittalSlice(int p_pos, boolean p_val)
    /**
     * Change sagittal view slice

     * @param p_pos Slice position
     * @param p_val If slice change is adjusting
     */
    {
        m_SliceController.setSagittalSlice(p_pos, p_val);
        m_AnnoController.conclude();
    }   
    
    public LinkedList<PanoramicCurve> getPanoramicCurves()
    /**
     * Return panoramic curves
     */
    {
        return m_SliceController.getPanoramicCurves();
    }        
    public LinkedList<Point> getPanoramicCtrlPoints()
    {
        return m_SliceController.getCtrlPoints();
    }
    
    public String getCurrentPanoramicId()
    {
        return m_SliceController.getCurrentPanoramicId();
    }
    
    public double getPanoramaThickness()
    {
        return m_SliceController.getPanoramicThickness();
    }
    
    @Override
    public double getThickness(String p_id)
    {
        return m_SliceController.getThickness(p_id);

    }


    @Override
    public double getDistance(String p_id)
    {
        return m_SliceController.getDistance(p_id);
    }
    
    public double getAxialThickness(String id)
    {
        return m_SliceController.getAxialThickness(id);
    }

    @Override
    public double getSagittalThickness() 
    {
        return m_SliceController.getSagittalThickness();
    }

    @Override
    public double getAxialDistance()
    {
        return m_SliceController.getAxialDistance();
    }

    @Override
    public double getSagittalDistance() 
    {
        return m_SliceController.getSagittalDistance();
    }
    
    public double getPanoramicDistance() 
    {
        return m_SliceController.getPanoramicDistance();
    }

    public int getPanoramicIndex()
    {
        return m_SliceController.getPanoramicIndex();
    }
    
    public boolean getPanoramicSharpen()
    {
        return m_SliceController.getPanoramicSharpen();
    }
    public boolean getPanoramicNoiseReduction()
    {
        return m_SliceController.getPanoramicNoiseReduction();
    }
    public boolean getPanoramicAutoLevels()
    {
        return m_SliceController.getPanoramicAutoLevels();
    }
    public void setPanoramicAutoAdjust(boolean on)
    {
        m_SliceController.setPanoramicAutoAdjust(on);
    }
    public boolean getPanoramicAutoAdjust()
    {
        // This reads the auto-levels flag, not a separate auto-adjust value, so it follows
        // adjustPanoramicAutoLevels.
        return m_SliceController.getPanoramicAutoLevels();
    }
    public boolean getPanoramicAutofocus()
    {
        return m_SliceController.getPanoramicAutofocus();
    }
    public boolean getPanoramicAutofocus(int p_pos)
    {
        return m_SliceController.getPanoramicAutofocus(p_pos);
    }
 
    public ArrayList <ArrayList <Vec3[]>> getRotatedPanoramicSpline3D(boolean p_rot, int p_ang)
    {
        return m_SliceController.getRotatedVec3Spline3D(p_rot, p_ang);
    }
    
    public ArrayList <ArrayList <Vec3[]>> getVec3Spline3D()
    {
        return m_SliceController.getVec3Spline3D(getPanoramicIndex());
    }

    public ArrayList <ArrayList <Vec3[]>> getPanoramicAutofocusCurve()
    {
        return m_SliceController.getPanoramicAutofocusCurve();
    }
    public ArrayList <ArrayList <Vec3[]>> getPanoramicAutofocusSlices()
    {
        return m_SliceController.getPanoramicAutofocusSlices();
    }
    
    public void setCurrentPanoramic(String p_id)
    /**
    * Set currently shown curve
    * @param p_id Curve identification
    */
    {
        m_SliceController.setCurrentPanoramic(p_id);
    }

    public void setPanoramicFocus(int p_pos, boolean p_val)
    /**
     * Change panoramic view slice

     * @param p_pos Slice position
     * @param p_val If slice change is adjusting
     */
    {            
        m_SliceController.setPanoramicFocus(p_pos, p_val);
        m_AnnoController.conclude();
    }   
 
    
    @Override
    public void adjustDistance(double p_val, boolean p_sign, String id)
    /**
     * Set distance in axial or sagittal plane
     * 
     * @param p_val The new distance value
     * @param p_sign If value is adjusting
     * @param id Panel identification
     */
    {
        // Only axial and sagittal ids are handled; panoramic distance goes through
        // adjustPanoramaDistance.
        if (id.endsWith("A"))
            adjustAxialDistance(p_val, p_sign);
        else if (id.endsWith("S"))
            adjustSagittalDistance(p_val, p_sign);
    }    
    
    @Override
    public void adjustThickness(double p_val, boolean p_sign, String id)
    /**
     * Set thickness in axial or sagittal plane
     * 
     * @param p_val The new thickness value
     * @param p_sign If value is adjusting
     * @param id Panel identification
     */
    {       
        // Only axial and sagittal ids are handled; panoramic thickness goes through
        // adjustPanoramaThickness.
        if (id.endsWith("A"))
            adjustAxialThickness(p_val, p_sign, id);
        else if (id.endsWith("S"))
            adjustSagittalThickness(p_val, p_sign, id);

    }   
        
    public void adjustAxialDistance(double p_val, boolean p_sign)
    /**
     * Set distance in axial plane
     * 
     * @param p_val The new distance value
     * @param p_sign If value is adjusting
     */
    {
        m_SliceController.adjustAxialDistance(p_val, p_sign);
    }
    
    public void adjustSagittalDistance(double p_val, boolean p_sign)
    /**
     * Set distance in sagittal plane
     * 
     * @param p_val The new distance value
     * @param p_sign If value is adjusting
     */
    {
        m_SliceController.adjustSagittalDistance(p_val, p_sign);
    }
    
    public void adjustPanoramaDistance(double p_val, boolean p_sign)
    /**
     * Set distance in panoramic plane
     * 
     * @param p_val The new distance value
     * @param p_sign If value is adjusting
     */
    {
        m_SliceController.adjustPanoramicDistance(p_val, p_sign);
    }
    
    public void adjustPanoramicSharpen(boolean p_val)
    {
        m_SliceController.adjustPanoramicSharpen(p_val);
    }
    public void adjustPanoramicAutoLevels(boolean p_val)
    {
        m_SliceController.adjustPanoramicAutoLevels(p_val);
    }
    public void adjustPanoramicAutoAdjust(boolean on)
    {
        m_SliceController.adjustPanoramicAutoAdjust(on);
    }
    public void adjustPanoramicNoiseReduction(boolean p_val)
    {
        m_SliceController.adjustPanoramicNoiseReduction(p_val);
    }
    
    /**
    * Set thickness in axial plane
    * 
    * @param p_val The new thickness value
    * @param p_sign If value is adjusting
    */
    public void adjustAxialThickness(double p_val, boolean p_sign, String p_id)
    {
        m_SliceController.adjustAxialThickness(p_val, p_sign, p_id);
    }    
    
    public void adjustAxialThickness(double p_val, boolean p_sign, int p_size, String p_id)
    /**
     * Set thickness in axial plane
     * 
     * @param p_val The new thickness value
     * @param p_sign If value is adjusting
     */
    {
        m_SliceController.adjustAxialThickness(p_val, p_sign, p_size, p_id);
    }
    
    public void adjustSagittalThickness(double p_val, boolean p_sign, String p_id)
    /**
     * Set thickness in sagittal plane
     * 
     * @param p_val The new thickness value
     * @param p_sign If value is adjusting
     */
    {
        m_SliceController.adjustSagittalThickness(p_val, p_sign, p_id);
    }
    
    public void adjustSagittalThickness(double p_val, boolean p_sign, int p_size, String p_id)
    /**
     * Set thickness in sagittal plane
     * 
     * @param p_val The new thickness value
     * @param p_sign If value is adjusting
     */
    {
        m_SliceController.adjustSagittalThickness(p_val, p_sign, p_size, p_id);
    }
    
    public void adjustPanoramaThickness(double p_val, boolean p_sign, String p_id)
    /**
     * Set thickness in panoramic plane
     * 
     * @param p_val The new thickness value
     * @param p_sign If value is adjusting
     */
    { 
        m_SliceController.adjustPanoramaThickness(p_val, p_sign, p_id);
    }
    
    public void adjustPanoramaThickness(double p_val, boolean p_sign, int p_size, String p_id)
    /**
     * Set thickness in panoramic plane
     * 
     * @param p_val The new thickness value
     * @param p_sign If value is adjusting
     */
    { 
        m_SliceController.adjustPanoramaThickness(p_val, p_sign, p_size, p_id);
    }
    
   
   public void maximizeAxial(boolean p_flag)
       /**
        * Show maximized axial view
        */
    {
        // Turning maximize off always sends mode 46, whichever view was maximized.
        if (p_flag)
            fireModeChangeEvent(37, p_flag);
        else
            fireModeChangeEvent(46, p_flag);
    }

    
    public void maximizeSagittal(boolean p_flag)
       /**
        * Show maximized saggital view
        */
    {  
        if (p_flag)
            fireModeChangeEvent(39, p_flag);
        else
            fireModeChangeEvent(46, p_flag);
    }

    public void maximizePanoramic(boolean p_flag)
       /**
        * Show maximized panoramic view
        */
    {  
        if (p_flag)
            fireModeChangeEvent(40, p_flag);
        else
            fireModeChangeEvent(46, p_flag);
    }
    
    public void setPanoramicDrawingMode(boolean p_flag)
       /**
        * Send message to controller if drawing curve mode is set
        */
    {
        fireModeChangeEvent(6, p_flag);
    }
    public void setPanoramicEditMode(boolean p_flag)
       /**
        * Send message to controller if edit curve mode is set
        */
    {
        fireModeChangeEvent(7, p_flag);
    }
    public void deleteCurrentPanoramic()
       /**
        * Delete curve
        */
    {
        // Standard curves are never deleted.
        if (!m_SliceController.standardCurve())
        {
            // Views tied to the curve are removed while its id is still current, then edit modes
            // end, the curve is deleted, and the image controller gets the updated list.
            m_ImageController.removeVoxelCubeViews(m_SliceController.getCurrentPanoramicId());
            setDefaultEditState();
            m_SliceController.deleteCurrentPanoramic();
            m_ImageController.setPanoramicCurves(m_SliceController.getPanoramicCurves());
        }
    }    
    
    @Override
    public void showAllSlices(String p_id, boolean p_flag)
       /**
        * Show all slices in the module
        */
    {
        // Only ids ending in A, S or P send an event; others are ignored.
        if (p_id.endsWith("A")) 
            fireModeChangeEvent(33, p_flag);
        else if (p_id.endsWith("S")) 
            fireModeChangeEvent(34, p_flag);
        else if (p_id.endsWith("P")) 
            fireModeChangeEvent(36, p_flag);
    }
    public void showPanoramicContour(boolean p_flag)
       /**
        * Show panoramic contour
        */
    {
        fireModeChangeEvent(8, p_flag);
    }
    public void showPanoramicCursor(boolean p_flag)
       /**
        * Show panoramic cursor
        */
    {
        fireModeChangeEvent(12, p_flag);
    }
    public void showPanoramicAutofocus(boolean p_flag)
       /**
        * Show panoramic autofocus
        */
    {
        fireModeChangeEvent(72, p_flag);
    }
    public void showPanoramicAutofocusLayers(boolean p_flag)
       /**
        * Show panoramic autofocus Layers
        */
    {
        fireModeChangeEvent(73, p_flag);
    }

    public void showAxialCursor(boolean p_flag)
       /**
        * Show axial cursor
        */
    {
        fireModeChangeEvent(13, p_flag);
    }
    public void showSagittalCursor(boolean p_flag)
       /**
        * Show sagittal cursor
        */
    {
        fireModeChangeEvent(11, p_flag);
    }
    
    @Override
    public void quickshot(String p_id, boolean on)
    {
        fireModeChangeEvent(60, on, p_id);
    }
    
 
    
    /**
     * Set settings to default after module is displayed
     */
    @Override
    public void moduleVisible()
    {
        m_AnnoController.setDefaultColorValues();
    }
    
    /**
     * Autofit routines
     */
    public LinkedList <Point> getPanoramicAutofitLinear(short [] mipSlice)
    {
        // Create panoramic curve
        System.out.println("getPanoramicAutofitLinear for " + m_VoxelCube.getVolumePos());
        
        // zRange is only logged here; the MIP slice passed in already covers its own height range.
        int [] zRange = m_VoxelCube.getTeethRange(40);
        System.out.println("getMIProjection - Z range [" + zRange[0] + "," + zRange[1] + "]");
        int nWidth = m_VoxelCube.getSizeX();
        int nHeigth = m_VoxelCube.getSizeY();
        
        Rectangle r = new Rectangle(0,0,nWidth, nHeigth);
        LinkedList <Point> points;
        LinkedList <Point> newPoints;
        LinkedList <Point> retCurve = new LinkedList<Point>();
        points  = PanoramicFit.generateCurve (mipSlice, nWidth, nHeigth, m_VoxelCube.getTeethThresholdCoeff()[0], 2);
        // With three points or fewer no curve is fitted and an empty list is returned.
        if (points.size() > 3)
        {
            newPoints    = PanoramicFit.cutControlPoints(points, r);
            LinkedList <Point> pnts = newPoints;
            int nSparseness = 2;

            int nCount = 100;
            int nCtrlPointsCntTest = PanoramicCurveStandard.isWideVolume(m_VoxelCube.getVolumePos()) ? 16 : 9;
            System.out.println("Control points number before sparse: " + pnts.size());
            // Doubling the sparse step each round would overshoot, so it grows by 2 from the full
            // list until the count fits the limit (16 for wide volumes, 9 otherwise); nCount caps
            // the loop at 100 rounds in case sparseOut never gets below the limit.
            while ((pnts.size() > nCtrlPointsCntTest) && (nCount > 0))
            {
                nSparseness += 2;
                // Always sparse the full cut list, not the previous result, so each round uses one
                // step size over the original points.
                pnts = PanoramicFit.sparseOut(newPoints, nSparseness ); // prepare list of control point for the curve generation
                --nCount;
            }
            System.out.println("Control points number: " + pnts.size());
            newPoints = pnts;

            PanoramicFit.sortByX(newPoints);
            // Cut again after sorting, since sparse points near the edges may still lie outside
            // the volume rectangle.
            newPoints = PanoramicFit.cutControlPoints(pnts, r);

            // Only volumes that are not wide get their end points pushed toward the rectangle
            // edges.
            if (!PanoramicCurveStandard.isWideVolume(m_VoxelCube.getVolumePos()))
                newPoints    = PanoramicFit.extendControlPoints(newPoints, r);
            PanoramicFit.sortByX(pnts);
            PanoramicFit.sortByX(newPoints);

            retCurve = newPoints;
        }
        else
            System.out.println("PanoramicFit Linear failed");
            
       return retCurve;
    }
    
    public LinkedList <Point> getPanoramicAutofitPoly(short [] mipSlice)
    {  
        int nWidth = m_VoxelCube.getSizeX();
        int nHeigth = m_VoxelCube.getSizeY();
        int nDepth = m_VoxelCube.getSizeZ();
        double pixelSize = m_VoxelCube.getPixelSizeMM();

        LinkedList <Point> newPoints;
        LinkedList <Point> retCurve = new LinkedList<Point>();

        Rectangle r = new Rectangle(0,0,nWidth-0, nHeigth-0);
        
  // Generate Poly curve
        LinkedList <Point> points  = PanoramicFit.generateCurve (mipSlice, nWidth, nHeigth, m_VoxelCube.getTeethThresholdCoeff()[0], 3);
        if (points.size() > 3)
        {
            points    = PanoramicFit.cutControlPoints(points, r);
            // Extra points for this volume position are added before smoothing, then cut to the
            // volume width so they stay inside the image.
            newPoints = PanoramicCurveStandard.addExtCurvePoints(points, m_VoxelCube.getVolumePos());
            newPoints = PanoramicFit.cutControlPoints(newPoints, nWidth);
            newPoints = PanoramicFit.triangleSmooth(newPoints, 1);
            // The Y of the extreme point is remembered before sparsing and smoothing, because
            // these steps can move the curve's apex.
            Point minPoint = PanoramicFit.getMinYPoint(newPoints);
  //  Get number of contr points
            LinkedList <Point> pnts = newPoints;
            int nSparseness = 2;

            int nCount = 100;
            int nCtrlPointsCntTest = PanoramicCurveStandard.isWideVolume(m_VoxelCube.getVolumePos()) ? 16 : 9;
            System.out.println("Control points number before sparse: " + pnts.size());
            // Same capped sparsing as in the linear fit: step grows by 2, the limit is 16 or 9
            // control points, at most 100 rounds.
            while ((pnts.size() > nCtrlPointsCntTest) && (nCount > 0))
            {
                nSparseness += 2;
                pnts = PanoramicFit.sparseOut(newPoints, nSparseness); // prepare list of control point for the curve generation
                --nCount;
            }
            System.out.println("Control points number: " + pnts.size());
            newPoints = pnts;
 
            newPoints = PanoramicFit.triangleSmooth(newPoints, 1);
            Point minPoint2 = PanoramicFit.getMinYPoint(newPoints);

            // Shift the curve so its new extreme point returns to the Y taken before sparsing,
            // keeping the arch depth fitted from the MIP.
            newPoints = PanoramicCurveStandard.alignToPoint(newPoints, new Point(minPoint2.x, minPoint.y));
           
            PanoramicFit.sortByX(newPoints);
            newPoints = PanoramicFit.cutControlPoints(newPoints, r);

            if (!PanoramicCurveStandard.isWideVolume(m_VoxelCube.getVolumePos()))
                newPoints    = PanoramicFit.extendControlPoints(newPoints, r);
 
            PanoramicFit.sortByX(newPoints);
            retCurve = newPoints;
            
        }
        else
            System.out.println("PanoramicFit Poly failed");
        
        return retCurve;
    }
    

    public LinkedList <Point> getPanoramicAutofocusBestFit(LinkedList <Point> points1, LinkedList <Point> points2, short [] mipSlice, int threshold)
    {  
        int nWidth = m_VoxelCube.getSizeX();
        int nHeigth = m_VoxelCube.getSizeY();

        double p1_av = 0;
        double p2_av = 0;
        int p1_cnt = 0;
        int p2_cnt = 0;
        // Window side in voxels covering 10 mm; for example 0.2 mm voxels give w = 50 and a 51 x
        // 51 neighbour buffer. Voxels larger than 10 mm give w = 0 and a one-element buffer.
        int w = (int) (10/m_VoxelCube.getPixelSizeMM());  // Use 10mm
        // One buffer is reused for every point and both curves, so it is zeroed before each fill
        // to keep values from the previous point out of the count.
        short [] arr = new short[(w+1)*(w+1)];
        
        for (Point p : points1)
        {
            for (int i=0; i < arr.length; i++)
                arr[i] = 0;
                              
            p1_av += PanoramicSmartPan.getMean(mipSlice, nWidth, nHeigth, p.y, p.x, w, w); 
            PanoramicSmartPan.getNeighboursSquare(mipSlice, arr, p.x, p.y, w, nHeigth, nWidth);
            
            for (int i=0; i < arr.length; i++)
                if (arr[i] > threshold)
                    ++p1_cnt;
        }
        // p1_cnt counts every neighbour above threshold across all points, so this is a sum of
        // means divided by a pixel count, not a mean per point; if no neighbour passes the
        // threshold the count is 0 and the double division yields NaN or infinity instead of
        // throwing.
        p1_av/=p1_cnt;
        
        for (Point p : points2)
        {
            for (int i=0; i < arr.length; i++)
                arr[i] = 0;
                              
            p2_av += PanoramicSmartPan.getMean(mipSlice, nWidth, nHeigth, p.y, p.x, w, w); 
            PanoramicSmartPan.getNeighboursSquare(mipSlice, arr, p.x, p.y, w, nHeigth, nWidth);
            
            for (int i=0; i < arr.length; i++)
                if (arr[i] > threshold)
                    ++p2_cnt;
        }
        p2_av/=p2_cnt;

        System.out.format("getPanoramicAutofocusFinetune: Linear: cnt=%d mean=%f, Poly: cnt=%d mean=%f \n", p1_cnt, p1_av, p2_cnt, p2_av);
        
        // Each score is how far the total above-threshold mass (mean times count) lies from the
        // threshold itself; the curve whose mass lies closer wins, and on a tie, or when points1
        // has no hits, points2 is returned.
        int v1 = (int)Math.abs(threshold - p1_av*p1_cnt);
        int v2 = (int)Math.abs(threshold - p2_av*p2_cnt);
        return (p1_cnt > 0 && v1 < v2) ? points1: points2;
    }
    
    public LinkedList<Point> getPanoramicAutofocusBestFit2(LinkedList<Point> points1, LinkedList<Point> points2, short[] mipSlice, int threshold)
    {
       
        int nWidth = m_VoxelCube.getSizeX();
        int nHeigth = m_VoxelCube.getSizeY();
        
        double p1_av = 0;
        double p2_av = 0;
        int p1_cnt = 0;
        int p2_cnt = 0;
        PanoramicCurve pc1, pc2;
        pc1 = new PanoramicCurve("1", false, m_VoxelCube.getPixelSizeMM());
        pc1.setThickness(getPanoramaThickness());
        pc1.createPanoramicCurve(points1);
        pc2 = new PanoramicCurve("2", false, m_VoxelCube.getPixelSizeMM());
        pc2.setThickness(getPanoramaThickness());
        pc2.createPanoramicCurve(points2);
        ArrayList<Point2d> pnts1 = pc1.getSplinePoints(pc1.getCurrentSplineIndex());
        ArrayList<Point2d> pnts2 = pc2.getSplinePoints(pc2.getCurrentSplineIndex());
        // Window side for 2 mm; for example 0.2 mm voxels give w = 10 and an 11 x 11 buffer.
        // Samples are taken along the fitted spline rather than at the control points, so there
        // are many more of them than in getPanoramicAutofocusBestFit.
        int w = (int) (2 / m_VoxelCube.getPixelSizeMM());  // Use 2mm
        short[] arr = new short[(w + 1) * (w + 1)];

        for (Point2d p : pnts1)
        {
            for (int i = 0; i < arr.length; i++)
            {
                arr[i] = 0;
            }

            // Spline coordinates are truncated to whole voxels; the helper takes row (y) before
            // column (x) here but x before y in getNeighboursSquare.
            p1_av += PanoramicSmartPan.getMean(mipSlice, nWidth, nHeigth, (int) p.y, (int) p.x, w, w);
            PanoramicSmartPan.getNeighboursSquare(mipSlice, arr, (int) p.x, (int) p.y, w, nHeigth, nWidth);

            for (int i = 0; i < arr.length; i++)
            {
                if (arr[i] > threshold)
                {
                    ++p1_cnt;
                }
            }
        }
        // A zero count leaves NaN or infinity here; the value is only printed and does not affect
        // the choice below.
        p1_av /= p1_cnt;

        for (Point2d p : pnts2)
        {
            for (int i = 0; i < arr.length; i++)
            {
                arr[i] = 0;
            }

            p2_av += PanoramicSmartPan.getMean(mipSlice, nWidth, nHeigth, (int) p.y, (int) p.x, w, w);
            PanoramicSmartPan.getNeighboursSquare(mipSlice, arr, (int) p.x, (int) p.y, w, nHeigth, nWidth);

            for (int i = 0; i < arr.length; i++)
            {
                if (arr[i] > threshold)
                {
                    ++p2_cnt;
                }
            }
        }
        p2_av /= p2_cnt;

        System.out.format("getPanoramicAutofocusFinetune: Linear: cnt=%d mean=%f, Poly: cnt=%d mean=%f, POLY_score: %f \n", p1_cnt, p1_av, p2_cnt, p2_av, (double) p2_cnt /p1_cnt);

        // The first curve is chosen only when both curves hit bright voxels and the first hits
        // more; a tie, or any curve with no hits, falls back to points2.
        if (p1_cnt > 0 && p2_cnt > 0 && p1_cnt > p2_cnt)
        {
            return points1;
        }
        else
        {
            return points2;
        }
    }
    
    
    /**
     * Holds one fit input and its result; subclasses override run() to fill m_points, and
     * getResults() is read after the thread is joined.
     */
    private class AutofitWorker implements Runnable
    {
        protected LinkedList <Point> m_points = new LinkedList<Point>();
        protected short [] m_mipSlice = null;
        AutofitWorker(short [] mipSlice)
        {
            m_mipSlice = mipSlice;
        }

        public LinkedList <Point> getResults()
        {
            return m_points;
        }
        
        @Override
        public void run() {}
    }
    
    
    public void getPanoramicAutofit(String p_panorId)
    {  
        int [] thr = m_VoxelCube.getTeethThresholdCoeff();
        
        int [] zRange = m_VoxelCube.getTeethRange(40);
        System.out.println("getMIProjection - Z range [" + zRange[0] + "," + zRange[1] + "]");
         
        // One maximum-intensity projection over the tooth height range feeds the fit, so the curve
        // is searched in 2D.
        short [] mipSlice = m_VoxelCube.getMIProjection (thr, zRange[0], zRange[1]);
        LinkedList <Point> newPoints = new LinkedList<Point>(); 
        // Small volumes use the linear fit and all others the poly fit; only one worker runs.
        if(PanoramicCurveStandard.isSmallVolume(m_VoxelCube.getVolumePos()))
        {
            System.out.println("Small volume, use linear approximation");
            AutofitWorker autofitLinear = new AutofitWorker(mipSlice) { @Override public void run() { m_points = getPanoramicAutofitLinear(m_mipSlice); }};
            Thread t1 = new Thread(autofitLinear);
            // The worker is joined at once, so the calling thread still blocks until the fit is
            // done. If the wait is interrupted, the results read next may still be the worker's
            // initial empty list.
            t1.start();
            try {
                t1.join();
            } 
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            newPoints = autofitLinear.getResults();
        }
        else
        {
            AutofitWorker autofitPoly = new AutofitWorker(mipSlice) { @Override public void run() { m_points = getPanoramicAutofitPoly(m_mipSlice);}};
                    
            Thread t2 = new Thread(autofitPoly );
            t2.start();
            try {
                t2.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            newPoints = autofitPoly.getResults();
        }    
        // An empty result from a failed fit is still passed on as a new curve named with the
        // Autofit_ prefix.
        m_SliceController.createNewPanoramicCurve(newPoints, "Autofit_");
        
        // Set default slice range
        int[] teeth = m_VoxelCube.getTeethRange();
        System.out.println("PanActionController::setDefaultView to [" + teeth[0] + "," + teeth[1] + "]");
        setDataRange(teeth[0], teeth[1]);

        // Set default thinckness 
        System.out.println("Set Thinckness to 20 and AutoLevels");
        // After autofit the panorama is reset to thickness 20 with auto levels on, and the box to
        // the default tooth range.
        adjustPanoramaThickness(20, true, p_panorId);
        adjustPanoramicAutoLevels(true);
    }
    public void setPanoramicAutofitMode(boolean p_flag, String p_panorId)
    {
        // p_flag is ignored; every call runs a full autofit.
        getPanoramicAutofit(p_panorId);
     }
   
    public void updatePanoramicImage(String p_panId)
    {
        m_SliceController.fireSliceChangeEvent(40, false, p_panId);
    }
    
    public void updatePanoramicImage(int nView, String p_panId)
    // Update specific view of Panoramic two images modules
    {
        m_SliceController.fireSliceChangeEvent(40, false, p_panId, nView);
    }
    
    
    public void setPanoramicAutofocusMode(boolean p_flag)
    {                
        // Curve drawing or editing modes are ended first so that no edit is left open while the
        // render mode changes.
        setDefaultEditState();  // Deactivate curve modification modes
      
        if (p_flag)
        {
            System.out.println("setPanoramicAutofocusMode: set PANORAMIC_AUTOFOCUS");
            // Both panoramic panels, "PP" and "CP", get the same render mode so they always match.
            m_SliceController.setSliceImageOptions(53, RenderMode.REND_AUTOFOCUS.ordinal(), "PP");
            m_SliceController.setSliceImageOptions(53, RenderMode.REND_AUTOFOCUS.ordinal(), "CP");
        }
        else
        {
            System.out.println("setPanoramicAutofocusMode: set PANORAMIC_BASIC");
            m_SliceController.setSliceImageOptions(53, RenderMode.REND_NOREND.ordinal(), "PP");
            m_SliceController.setSliceImageOptions(53, RenderMode.REND_NOREND.ordinal(), "CP");
        }
        
        // Each panel is repainted with its new render mode.
        m_SliceController.fireSliceChangeEvent(40, false, "PP");
        m_SliceController.fireSliceChangeEvent(40, false, "CP");
     }  
    
    public int[] getPanoramicAutofocusImageSize()
    {
         // Both sizes start at 0 and no code here sets them, so this returns {0, 0} unless another
         // class writes them.
         return new int[]{m_SmartPanWidth, m_SmartPanHeigth};

    }
}
