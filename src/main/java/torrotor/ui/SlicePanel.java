/*
 * Shows one 2D slice of a voxel cube along m_Dir, scaled to fit the panel, with rulers, the cursor
 * lines of the two other slice directions, a HU readout and, in crop mode, an editable crop
 * rectangle. sliceChangePerformed copies state from the SliceController and then either
 * regenerates at once or, while m_GenerationState is false, sets m_SliceGenerationNeeded so that a
 * later REGENERATE event reruns generate(). The mouse handlers dispatch on m_CurrentActionMode:
 * press starts or extends measurements and ROIs through m_Controller, drag updates or moves them,
 * and release stores finished ones. paintComponent draws the cached scaled copy m_ScaleCopy and
 * then the overlays.
 */
package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import belsatec.res.img.ResImg;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.SliceChangeEvent;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;

import sellemex.tools.ImageTools;
import sellemex.types.CAnnotation;

/**
 *
 * 2D-Slice 
 */
public class SlicePanel extends AbstractSlicePanel {


    private int m_SliceW;
    
    private int m_SliceH;
    
	public boolean m_MeasureLength=true;

	CAnnotation m_NewAnnotation;

	boolean m_InAnnotation=false;

	/**
	 * Fair semaphore with a single permit. The constructor takes that permit, so any later acquire
	 * blocks until something releases it.
	 */
	private final Semaphore m_RegenSemaphore=new Semaphore(1,true);   
    
    private long m_TImageStamp;
    private long m_RegenImageStamp;
    
    /**
     * Crop rectangle in panel pixels relative to the image offsets, copied from the controller on
     * CROP_AREA_CHANGE. Width and height are kept non-negative there, so the origin is always the
     * top-left corner that the crop overlay and the handle hit tests use.
     */
    private double m_CropOriginX;
    private double m_CropOriginY;
    private double m_CropH;
    private double m_CropW;

	/**
	 * Number of cursor lines in the width-direction grid, taken from the controller's panel grid.
	 * The default of 1 means only the focus cursor line is drawn.
	 */
	protected int m_VisibleCntW=1;

	/**
	 * Number of cursor lines in the height-direction grid. Like the width count, any value above 1
	 * makes the paint methods draw the extra grid lines and label them with numbers.
	 */
	protected int m_VisibleCntH=1;

    /**
     * Spacing between width-direction grid lines in voxels, that is, the controller distance in mm
     * divided by m_PixelSize_mm; a distance of 5 mm with 0.25 mm pixels gives 20.
     */
    protected double m_DistanceW;

    /**
     * Spacing between height-direction grid lines in voxels, converted from mm in the same way as
     * m_DistanceW.
     */
    protected double m_DistanceH;

    /**
     * Cursor visibility flags set by CURSOR_SHOW and ALL_CURSOR_SHOW events. A hidden cursor is
     * not removed; only the short stubs between the panel edge and the tick area are painted.
     */
    private boolean m_ShowWCursor = true;
    private boolean m_ShowHCursor = true;
    private boolean m_ShowAllWCursors = true;
    private boolean m_ShowAllHCursors = true;

    /**
     * Crop origin and size that handleCropDrag computes and hands to the controller. The Init
     * values are the origin, the others the extent; the plain pair is in data units (screen pixels
     * times m_ZoomFactor/m_ScaleFactor), the Screen pair in panel pixels.
     */
    double m_InitCropX;
    double m_InitCropY;
    double m_InitCropScreenX;
    double m_InitCropScreenY;
    double m_CropX;
    double m_CropY;
    double m_CropScreenX;
    double m_CropScreenY;
    /**
     * Set by handleMouseMove when the pointer is over a crop corner handle (resize) or inside the
     * crop rectangle (drag). Both are cleared on every move, so they only describe the latest
     * pointer position.
     */
    boolean m_CropResize;
    boolean m_CropDrag;
    /**
     * Fixed point for a crop edit: the corner opposite the grabbed handle when resizing, or the
     * pointer position when dragging. handleMousePress copies it into m_FirstMousePoint.
     */
    double m_CropResizeX;
    double m_CropResizeY;
    int m_Pdy1;
    int m_Pdx2;
    int m_Pdy2;
    int m_Psx1;
    int m_Psy1;
    int m_Psx2;
    int m_Psy2;

	public SlicePanel(VoxelCube cube, CubeOrientation orient,AbstractUI container,ActionController controller,int position,String moduleKey, String t, Object d,Color c, boolean needsToScale) {
		super(controller,moduleKey,container,position,cube,orient,needsToScale);
		// The title is shown by default; showTitle can switch it off, and paintComponent also
		// hides it in clear view.
		m_ShowTitle=true;
        m_Title=t;
        m_Controller = controller;
		m_Dir = d;
		m_Color = c;
    // Takes the semaphore's only permit during construction; an interruption is ignored and
    // construction continues.
    try { m_RegenSemaphore.acquire(); } catch(InterruptedException ex) {            
    }
		setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
		setAlignmentY(TOP_ALIGNMENT);
		setAlignmentX(LEFT_ALIGNMENT);
        boolean sizeByIcon = true;
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("XXXXXXXXXXXXXXXX F2");
            }
        };

        getInputMap().put(KeyStroke.getKeyStroke("F2"), "doSomething");
        getActionMap().put("doSomething", action);
		}
        
    /**
     * Fits the image into the panel minus BORDER on each side, times m_ZoomFactor, and picks the
     * smaller of the width and height factors so the whole image fits. It returns true only when
     * m_ScaleFactor actually changed, but the centring offsets are recomputed on every call once
     * the sizes are known.
     */
    public boolean setScale()
    {
    	boolean scaleChanged=false;
    	Dimension size=getSize();
    	// While the panel has no width yet, or the cube size is 0, nothing is changed and false is
    	// returned.
    	if (size.getWidth()>0)
    	{
	    	if (m_Width>0)
	    	{
		    	double wscale=(size.width*m_ZoomFactor-2*BORDER)/m_Width;
			    double hscale=(size.height*m_ZoomFactor-2*BORDER)/m_Height;
    
			    // Keeping the smaller factor keeps both axes inside. For a 520x420 panel, a
			    // 256x200 image, zoom 1 and a border of 10: wscale=500/256≈1.95 and
			    // hscale=400/200=2.0, so 1.95 is used.
			    if (wscale>=hscale)
			    {
			    	if (m_ScaleFactor!=hscale)
			    	{
			    		m_ScaleFactor=hscale;
			    		scaleChanged=true;
			    	}
			    }
			    else
			    {
			    	if (m_ScaleFactor!=wscale)
			    	{
			    		m_ScaleFactor=wscale;
			    		scaleChanged=true;
			    	}
			    }
			    // Centres the scaled image, rounding half up, and adds BORDER back. In the example
			    // x=(500-500)/2+10=10 and y=(400-390.6)/2≈4.7, which rounds to 5, giving 15. With
			    // a zoom above 1 these offsets can become negative, and calculateScaleCoords
			    // handles that case.
			    m_Xoffset=(int)((size.width-2*BORDER-m_Width*m_ScaleFactor)/2.0+0.5)+BORDER;
			    m_Yoffset=(int)((size.height-2*BORDER-m_Height*m_ScaleFactor)/2.0+0.5)+BORDER;
	    	}
    	}
    	return scaleChanged;
    }
    
    /**
     * Pulls the full panel state from the SliceController given as source: pixel size, the grid of
     * this panel's module, the grids of the width and height directions, the focus slice and the
     * thickness. It then places the slice, rescales and applies the view options.
     * m_SliceGenerationNeeded is cleared even when regen is false.
     */
    protected void generate(Object source, boolean regen)
    {
    	SliceController sc=(SliceController)source;
    	m_PixelSize_mm=sc.getPixelSize();

		SliceController.Grid g = sc.getPanelGrid(m_ModuleKey);

		m_Focus = g.getFocus();
		m_VisibleCnt = g.getPanelCnt();
		// Controller distances are in mm; dividing by the pixel size gives the slice spacing in
		// voxels.
		m_Distance = sc.getDistance(m_Dir)/m_PixelSize_mm;
		
		// The width and height grids come from the two other directions, so they control the
		// cursor lines drawn across this slice and not this slice's own position.
		g = sc.getPanelGrid(m_Orientation.getWidthDir(m_Dir));
		
		m_FocusW = g.getFocus();
		m_VisibleCntW = g.getPanelCnt();
		m_DistanceW = sc.getDistance(m_Orientation.getWidthDir(m_Dir));
		m_DistanceW /= m_PixelSize_mm;
		
		g = sc.getPanelGrid(m_Orientation.getHeightDir(m_Dir));
		
		m_FocusH = g.getFocus();
		m_VisibleCntH = g.getPanelCnt();
		m_DistanceH = sc.getDistance(m_Orientation.getHeightDir(m_Dir));
		m_DistanceH /= m_PixelSize_mm;
		
		m_FocusSlice = sc.getSlice(m_Dir);
    	m_Thickness = sc.getThickness(m_ModuleKey);

    	// Each grid panel sits m_Position spacings away from the focus slice, with the spacing
    	// rounded before the multiply. For focus 100, position -1 and spacing 12.4 the slice is
    	// 100-12=88.
    	setSlice(m_FocusSlice + m_Position*(int)(m_Distance+0.5));
    	setScale();
    	
    	SliceViewOptions opts = sc.getSliceImageOptions(m_Position,m_ModuleKey);
    	setSliceViewOptions(opts);
    	
    	if (regen) regenerate(true);
		m_SliceGenerationNeeded = false;
	}
    
    public void showTitle(boolean show)
    {
        m_ShowTitle = show;
    }

    @Override
    public String getModuleKey() {
    return m_ModuleKey;
    }
    
	/**
	 * Notification for any mode switch in the application
	 */
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		// The superclass handles the mode change first. Clearing m_GrayScaleCopy and setting
		// m_ResetScaleCopy makes the next paint rebuild the cached image. At the end cross
		// rotation is enabled only when the resulting mode is 0; this cast requires m_Orientation
		// to be a CrossCubeOrientation.
		super.actionModeChangePerformed(event);
		
		m_GrayScaleCopy=null;
		m_ResetScaleCopy=true;
		int id=event.getID();
		boolean on=event.on();
		
		// Each mirror view flips only the panel whose module key matches: LEFT_VIEW flips the X
		// panel's width axis, FRONT_VIEW the Y panel's width axis and UP_VIEW the Z panel's height
		// axis.
		if (id == ActionModeChangeEvent.LEFT_VIEW)
		{
			if (m_ModuleKey.equals("X"))
			{
				mirrorWidthDir(on);
			}			
		}
		else if (id == ActionModeChangeEvent.FRONT_VIEW)
		{
			if (m_ModuleKey.equals("Y"))
			{
				mirrorWidthDir(on);
			}
		}
		else if (id == ActionModeChangeEvent.UP_VIEW)
		{
			if (m_ModuleKey.equals("Z"))
			{
				mirrorHeightDir(on);
			}
		}
		else if (id == ActionModeChangeEvent.CROP)
		{
			// crop mode
			if (on)
			{
				// Mode 10 is the mode that handleMouseMove, handleCropDrag and paintComponent
				// treat as crop editing.
				m_CurrentActionMode = 10;
				
				m_LastView = null;
				// setDefaultSize(true) is evaluated before the || and so always resets width,
				// height, depth and zoom while keeping the slice. The image is regenerated only if
				// the scale changed or a mirror was active, and mirrors are cleared because crop
				// coordinates are taken unmirrored.
				if (setDefaultSize(true) || (m_WDir !=1 || m_HDir != 1))
				{				
					m_WDir = 1;
					m_HDir = 1;
					regenerate(true);
				}
				
			}     
			else
			{
				setCursor(DEFAULT_CURSOR);		
				// Leaving crop mode restores whichever mode was active before it.
				m_CurrentActionMode = m_PreviousActionMode;
				repaint();
			}
            
		}
        else if (id == ActionModeChangeEvent.CURSOR_SHOW)
        {
            // A cursor event names the module whose cursor it toggles; it applies here only if
            // that module is this panel's width or height module, and any other key leaves both
            // flags unchanged.
            String module = event.getModuleKey();

            if(module.equals(getWidthModule()))
            {
                m_ShowWCursor = on;
            }
            else if(module.equals(getHeightModule()))
            {
                m_ShowHCursor = on;
            }

            repaint();
        }
        else if (id == ActionModeChangeEvent.ALL_CURSOR_SHOW)
        {
            String module = event.getModuleKey();
            
            if(module.equals(getWidthModule()))
            {
                m_ShowAllWCursors = on;
            }
            else if(module.equals(getHeightModule()))
            {
                m_ShowAllHCursors = on;
            }
            
            repaint();
        }
        
		((CrossCubeOrientation)m_Orientation).setCrossRotationMode(m_CurrentActionMode == 0);
	}


	public void sliceChangePerformed(SliceChangeEvent event)
	{
		int id = event.getID();
        boolean changeOn = event.getChangeState();

		// REGENERATE only catches up on work that was postponed while generation was off, so it
		// does nothing when m_SliceGenerationNeeded is false.
		if (id == SliceChangeEvent.REGENERATE)
		{
			if (m_GenerationState)
			{
				if (m_SliceGenerationNeeded) generate(event.getSource(),true);				
			}
		}
		else if (id == SliceChangeEvent.CUBE_CHANGED)
		{
			// A new cube clears mirroring and re-reads pixel size and thickness. setDefaultSize()
			// also moves the slice to the middle of the new depth and resets the zoom.
			m_WDir = 1;
			m_HDir = 1;
			SliceController sc=(SliceController)event.getSource();
			m_PixelSize_mm = sc.getPixelSize();
			m_Thickness = sc.getThickness(m_ModuleKey);
			setDefaultSize();
			if (m_GenerationState) regenerate(true);
			else m_SliceGenerationNeeded = true;
		}
        else if (id == SliceChangeEvent.PANEL_RESIZED)
        {
            // A resize regenerates only when the fit factor changed. Otherwise only the offsets
            // moved, and a repaint of the cached copy is enough.
            if (setScale()) 
            {
            	if (m_GenerationState) 
            		regenerate(true);
            	else 
            		m_SliceGenerationNeeded = true;
            }
            else
            {
            	if (m_GenerationState) 
            		repaint();
            }       
        }
		else if (id == SliceChangeEvent.THICKNESS_CHANGE)
		{
			SliceController sc=(SliceController)event.getSource();
			m_Thickness = sc.getThickness(m_ModuleKey);
			setSliceViewOptions(event);
			if (m_GenerationState) regenerate(true);
			else m_SliceGenerationNeeded=true;
		}
        else if (id == SliceChangeEvent.SAGITTAL_THICKNESS_CHANGE)
        {
            // During an ongoing change (changeOn true) only the centre panel, position 0, follows;
            // the other grid panels update when the final event arrives with changeOn false.
            if(m_Position == 0 || changeOn == false)
            {
                SliceController sc=(SliceController)event.getSource();
                if (isEventForMe(event))
                {
                    m_Thickness = sc.getSagittalThickness();
                    setSliceViewOptions(event);

                    if (m_GenerationState)
                        regenerate(true);
                    else
                                m_SliceGenerationNeeded=true;
                }

            }
        }
        else if (id == SliceChangeEvent.CORONAL_THICKNESS_CHANGE)
        {
            if(m_Position == 0 || changeOn == false)
            {
                SliceController sc=(SliceController)event.getSource();
                if (isEventForMe(event))
                {
                    m_Thickness = sc.getCoronalThickness();
                    setSliceViewOptions(event);

                    if (m_GenerationState)
                        regenerate(true);
                    else
                                m_SliceGenerationNeeded=true;
                }
            }
        }
        else if (id == SliceChangeEvent.AXIAL_THICKNESS_CHANGE)
        {
        	if (m_Position == 0 || changeOn == false)
        	{
		        SliceController sc=(SliceController)event.getSource();
		        if (isEventForMe(event))
		        {
			        // Axial thickness can differ per grid position, so it is queried with
			        // m_Position; sagittal and coronal thickness are single values.
			        m_Thickness = sc.getAxialThickness(m_Position);
			        setSliceViewOptions(event);

			        if (m_GenerationState)
				        regenerate(true);
			        else
				                m_SliceGenerationNeeded=true;
		        }
        	}
        }		
		else if (id == SliceChangeEvent.DISTANCE_CHANGE)
		{
			// Only a change of this panel's own distance moves its slice and needs a regeneration,
			// and only on the final event. Width and height distances only shift cursor lines, so
			// a repaint is enough for them.
			if (m_GenerationState)
			{
				SliceController sc=(SliceController)event.getSource();

				double d;
				boolean regen = false;
				boolean paint = false;

				d = sc.getDistance(m_Dir);
				if (d != m_Distance && !changeOn)
				{
                    m_Distance = d/m_PixelSize_mm;
                    m_LastView = null;
                    
                    // The slice is recomputed from the current focus slice and the new spacing in
                    // voxels, in the same way as in generate().
                    m_FocusSlice = sc.getSlice(m_Dir);
                    setSlice( m_FocusSlice+m_Position*(int)(m_Distance+0.5) );
					regen = true;
				}

				d = sc.getDistance(m_Orientation.getHeightDir(m_Dir));
				if (d != m_DistanceH)
				{
					m_DistanceH = d/m_PixelSize_mm;
					paint = true;
				}

				d = sc.getDistance(m_Orientation.getWidthDir(m_Dir));
				if (d != m_DistanceW)
				{
					m_DistanceW = d/m_PixelSize_mm;
					paint = true;
				}


				if (regen) regenerate(true);
				else if (paint) repaint();
			}
			else m_SliceGenerationNeeded = true;
            
		}
		else if (id == SliceChangeEvent.CUBE_EXPLORED)
		{     
			// While the cube is being explored, only the panel under the mouse or the centre panel
			// reacts: it drops its measurement lists, regenerates with false and hides annotations
			// until CUBE_TURNED regenerates with true and shows them again.
			if (m_MouseOn || m_Position==0)
			{
				m_Lengths=new Vector<>();
				m_Angles=new Vector<>();
				m_Texts=new Vector<>();

				m_I2d = null;
				m_N2d = null;


				if (m_GenerationState)
				{                                       
					regenerate(false);
					m_ShowAnnotations=false;
				}
				else m_SliceGenerationNeeded=true;	
			}
		}
		else if (id == SliceChangeEvent.CUBE_TURNED)
		{     
			if (m_GenerationState)
			{       
				regenerate(true);
                m_ShowAnnotations = true;
			}
			else m_SliceGenerationNeeded=true;
		}
        else if (id == SliceChangeEvent.CUBE_CLEARED)
        {
            // After the cube is cleared, generation is switched off, so later events only set
            // m_SliceGenerationNeeded until generation is enabled again.
            m_WDir = 1;
			m_HDir = 1;
            resetImage();
            m_GenerationState = false;
        }
		else if (id == SliceChangeEvent.LOOKUP_TABLE_CHANGE)
		{
			if (m_GenerationState)  regenerate(true);
			else m_SliceGenerationNeeded=true;
		}
		else if (id == SliceChangeEvent.X_FOCUS_CHANGE)
		{
			// Only the panel whose module key matches the focus axis moves. Non-centre panels wait
			// for the final event, and the slice is recomputed directly from the controller
			// distance, rounded to whole voxels.
			if(m_Position == 0 || changeOn == false)
			{            
				if (m_GenerationState)
				{               
					SliceController sc=(SliceController)event.getSource();
					if (m_ModuleKey.equals("X"))
					{
						m_FocusSlice=sc.getSlice(m_Dir);
                        setSlice( m_FocusSlice+m_Position*(int)(sc.getDistance(m_Dir)/m_PixelSize_mm+0.5) );
						// regenerate gets true only on the final event (changeOn false) and false
						// while the change is still in progress.
						regenerate(!changeOn);
					} 
				}
				else m_SliceGenerationNeeded=true;
			}
		}
		else if (id == SliceChangeEvent.Y_FOCUS_CHANGE)
		{
			if(m_Position == 0 || changeOn == false)
			{
				if (m_GenerationState)
				{       
					SliceController sc=(SliceController)event.getSource();
					if (m_ModuleKey.equals("Y"))
					{
						m_FocusSlice=sc.getSlice(m_Dir);
                        setSlice(m_FocusSlice + m_Position*(int)(sc.getDistance(m_Dir)/m_PixelSize_mm+0.5) );
						regenerate(!changeOn);
                    } 
				}
				else m_SliceGenerationNeeded=true;
			}
		}
		else if (id == SliceChangeEvent.Z_FOCUS_CHANGE)
		{            
			if(m_Position == 0 || changeOn == false)
			{                     
				if (m_GenerationState)
				{       
					SliceController sc=(SliceController)event.getSource();
					if (m_ModuleKey.equals("Z"))
					{
						m_FocusSlice=sc.getSlice(m_Dir);
                        setSlice(m_FocusSlice+ m_Position*(int)(sc.getDistance(m_Dir)/m_PixelSize_mm+0.5) );
					    regenerate(!changeOn);
					} 
			    }
				else m_SliceGenerationNeeded=true;
			}
		}
		// stores the current crop area, painted while in crop mode
        else if (id == SliceChangeEvent.CROP_AREA_CHANGE)
        {                  
            SliceController sc=(SliceController)event.getSource();            
            // Intermediate events only repaint. On the final event the stored rectangle is
            // normalised: origin 50 with width -20 becomes origin 30 with width 20.
            if (!changeOn)
            {
                m_CropOriginX=sc.getScreenCropOriginX(m_Dir);
                m_CropOriginY=sc.getScreenCropOriginY(m_Dir);
                m_CropH=sc.getScreenCropHeight(m_Dir);
                m_CropW=sc.getScreenCropWidth(m_Dir);
                
                if (m_CropW<0)
                {
                    m_CropOriginX+=m_CropW;
                    m_CropW=-m_CropW;
                }
                
                if (m_CropH<0)
                {
                    m_CropOriginY+=m_CropH;
                    m_CropH=-m_CropH;
                }
            }           
            repaint();
        }
		else if (id == SliceChangeEvent.DEFAULT_STATE)
		{            
			// Resets mirrors, m_LastView, pixel size and default size, so the slice returns to the
			// middle of its depth.
			m_WDir = 1;
            m_HDir = 1;  

            m_LastView = null;
			SliceController sc=(SliceController)event.getSource();            
            m_PixelSize_mm = sc.getPixelSize();
            setDefaultSize();
			if (m_GenerationState)regenerate(true);
			else m_SliceGenerationNeeded = true;
		}
        else if (id == SliceChangeEvent.GRID_CHANGE)
        {            
			if (m_GenerationState)
			{
				SliceController sc = (SliceController)event.getSource();	

				String moduleKey = event.getKey();
				// A grid change for this panel's own module changes its slice, scale and image. A
				// grid change of another module only changes the cursor grids drawn across it,
				// which needs just a repaint. The slice is recomputed from the stored
				// m_FocusSlice, not re-read from the controller.
				if (m_ModuleKey.equals(moduleKey))
				{
					if (m_GenerationState)
					{
						SliceController.Grid g = sc.getPanelGrid(moduleKey);
						
						m_Focus = g.getFocus();
						m_VisibleCnt = g.getPanelCnt();
						m_Distance = sc.getDistance(m_Dir)/m_PixelSize_mm;
						
						setSlice(m_FocusSlice + m_Position*(int)(m_Distance+0.5));
						setScale();						
						regenerate(true);
					}
					else m_SliceGenerationNeeded = true;
				}
				else
				{
					SliceController.Grid g = sc.getPanelGrid(m_Orientation.getWidthDir(m_Dir));
					
					m_FocusW = g.getFocus();
					m_VisibleCntW = g.getPanelCnt();
					m_DistanceW = sc.getDistance(m_Orientation.getWidthDir(m_Dir));
					m_DistanceW /= m_PixelSize_mm;
					
					g = sc.getPanelGrid(m_Orientation.getHeightDir(m_Dir));
					
					m_FocusH = g.getFocus();
					m_VisibleCntH = g.getPanelCnt();
					m_DistanceH = sc.getDistance(m_Orientation.getHeightDir(m_Dir));
					m_DistanceH /= m_PixelSize_mm;
									
					repaint();
				}
			}
			else m_SliceGenerationNeeded = true;
        }
        else if (id == SliceChangeEvent.HIGHLIGHT_CHANGE)
        {            
            if (m_GenerationState) 
            {
                SliceController sc=(SliceController)event.getSource();

				boolean paint=false;
				
				// Highlighting is taken over only for grids with more than one line, since with a
				// single line there is nothing to pick out.
				if (m_VisibleCntW>1)
				{
					m_HighlightedVertical=sc.getHighlightedIndex(m_Orientation.getWidthDir(m_Dir));
					paint = true;
				}
				if (m_VisibleCntH>1)
				{
					m_HighlightedHorizontal=sc.getHighlightedIndex(m_Orientation.getHeightDir(m_Dir));
					paint = true;
				}
					
				if (paint) repaint();
            }
        }	
        else if (id == SliceChangeEvent.PROFACE_PROFILES_CHANGED)
        {
            repaint();
        }
		else if (id == SliceChangeEvent.SLICE_SUB_CHANGE)
		{
			if (m_GenerationState)
			{
				// Sub-slice changes regenerate with false while changeOn is true and with true on
				// the final event.
				if (isEventForMe(event))
				{
					debugPanel(" SLICE_SUB_CHANGE ");
                    setSliceViewOptions(event);
					if (m_GenerationState)
					{
						if (changeOn) regenerate(false);
						else regenerate(true);                    
					}
					else m_SliceGenerationNeeded=true;
				}
			}
		}
	}

    /**
     * Maps this panel's module to the module whose cursor runs across its width: X to Y, Y to X, Z
     * to X. Any other key gives null, which never matches in the cursor events.
     */
    private String getWidthModule()
    {
        if (m_ModuleKey.equals("X"))
            return "Y";
        else if (m_ModuleKey.equals("Y"))
            return "X";
        else if (m_ModuleKey.equals("Z"))
            return "X";       
        else
            return null;
    }
    /**
     * Maps this panel's module to the module whose cursor runs across its height: X to Z, Y to Z,
     * Z to Y.
     */
    private String getHeightModule()
    {
        if (m_ModuleKey.equals("X"))
            return "Z";
        else if (m_ModuleKey.equals("Y"))
            return "Z";
        else if (m_ModuleKey.equals("Z"))
            return "Y";
        else
            return null;
    }
    
	/**
	 * hat keine Wirkung auf m_LastView
	 */
	public void setDefaultSize()
	{
		// If the width direction has size 0 (no cube), the method returns before touching height,
		// depth, slice or zoom.
		m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        if (m_Width==0) return;

        m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
		m_Depth=m_Orientation.getSize(m_Dir);
		// The slice is set directly to the middle without going through setSlice; depth 511 gives
		// slice 255.
		m_Slice = m_Depth/2;    
		
		m_ZoomFactor=1.0;
               
        setScale();     
	}

	/**
	 * 
	 * @param keepslice Paramater m_Slice true: bleibt, false: wird in die Mitte geschoben
	 * @return hat m_ScaleFactor geändert, oder nicht
	 */
	public boolean setDefaultSize(boolean keepslice)
	{
		// Unlike the overload without a parameter, this one does not stop on an empty cube, and it
		// moves the slice through setSlice only when keepslice is false.
		m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
		m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
		m_Depth=m_Orientation.getSize(m_Dir);
		if (!keepslice) setSlice(m_Depth/2);
		m_ZoomFactor=1.0;
			
		return setScale();// Don't change m_LastView      
	}

	@Override
	public boolean handleMousePress(UserActionAdapter e)
	{		
        boolean inGear = false;
		// pnt is the click in pixels relative to the image origin; unscaPnt is the same point in
		// image pixels before mirror correction, because the measurement objects receive m_WDir
		// and m_HDir separately. A click at x=210 with offset 10 and scale 2 gives pnt.x=200 and
		// unscaPnt.x=100.
		Point pnt=e.getPoint();
		pnt.x -= m_Xoffset;
		pnt.y -= m_Yoffset;
		
		Point unscaPnt = new Point();
		unscaPnt.x = (int)((pnt.x)/m_ScaleFactor);
		unscaPnt.y = (int)((pnt.y)/m_ScaleFactor);
		
		if (e.isRightDown())
		{
			if (rotateCursor  != null && m_CurrentActionMode==1) setCursor(rotateCursor);
			m_LastMousePoint=e.getPoint();			
		}		
		else if (e.isLeftDown())
		{
			if (handCursor != null && m_CurrentActionMode==1) setCursor(handCursor);
			// The first press point is stored shifted by BORDER, and handleCropDrag subtracts
			// BORDER from the current pointer the same way, so the two cancel when the crop delta
			// is computed.
			m_FirstMousePoint = new Point2D.Double(e.getPoint().x - BORDER,e.getPoint().y - BORDER);
			m_LastMousePoint=e.getPoint();
		}
        // When handleMouseMove found the pointer on a crop handle or inside the rectangle, the
        // start point becomes the stored fixed point, so the drag spans from the opposite corner
        // instead of from the click. This branch requires the left button, and the left-button
        // branch has just set m_FirstMousePoint.
        if (m_CurrentActionMode==10 && (m_CropResize || m_CropDrag) && e.isLeftDown())
        {
            m_FirstMousePoint.x = m_CropResizeX-BORDER;
            m_FirstMousePoint.y = m_CropResizeY-BORDER;
            inGear = true;
        }
		else if (m_CurrentActionMode==3)
		{  
			// Mode 3 builds lengths. While measuring, a right click or a double click ends and
			// stores the length, and any other click adds a point. The first click creates the
			// length with m_PolyLength, registers it in m_Lengths and adds its first point.
			if (m_MeasuringOn)
			{			
				if(e.isRightDown() || e.getClickCount()>1)
                {
					m_Controller.storeLength();
					m_MeasuringOn=false;
				}
				else
				{
					m_CurrentLength.addPoint(unscaPnt,m_WDir,m_HDir);
				}
			}
			else
			{             
				m_CurrentLength=m_Controller.newLength(m_ModuleKey,m_Slice, m_PolyLength);
				m_CurrentLength.setDataDimensions(m_Width,m_Height,-1);
				m_CurrentLength.addPoint(unscaPnt,m_WDir,m_HDir);
				m_Lengths.add(m_CurrentLength);                
				m_MeasuringOn=true;                
			}
			repaint(); 

            inGear = true;
		}
		else if (m_CurrentActionMode==2)
		{
			// Mode 2 builds angles the same way, but points are only added here.
			// handleMouseRelease stores the angle once it reports done().
			if (m_MeasuringOn)
			{			
				m_CurrentAngle.addPoint(unscaPnt,m_WDir,m_HDir);
			}
			else
			{
				m_CurrentAngle=m_Controller.newAngle(m_ModuleKey,m_Slice);
				m_CurrentAngle.setDataDimensions(m_Width,m_Height,-1);
				m_CurrentAngle.addPoint(unscaPnt,m_WDir,m_HDir);
				m_Angles.add(m_CurrentAngle);
				m_MeasuringOn=true;
			}
			repaint();
            inGear = true;
		}
		else if (m_CurrentActionMode == 4 || m_CurrentActionMode == 5)
		{       
			// Modes 4 and 5 place a text annotation, and only for clicks inside the image. A
			// cancelled dialog or blank input adds nothing. Mode 4 creates type 5 and mode 5
			// creates type 6, and storeText gets true only for mode 4.
			if (unscaPnt.x>=0 && unscaPnt.x<m_Width && unscaPnt.y>=0 && unscaPnt.y<m_Height)
			{                
				String input=null;
				final String vals[] = null;
				final String inputs = new String();
				input = (String) JOptionPane.showInputDialog(this,null, ImagingLabels.L_AnnotationText, JOptionPane.INFORMATION_MESSAGE, null, vals, inputs);

				if (input !=null && !(input.trim()).equals(""))
				{
					m_CurrentText=m_Controller.newText(m_ModuleKey,m_Slice,m_CurrentActionMode == 4 ? 5 : 6);
					m_CurrentText.setValue(input);
					m_CurrentText.setDataDimensions(m_Width,m_Height,-1);
					m_CurrentText.addPoint(unscaPnt,m_WDir,m_HDir);
					
					m_Controller.storeText(m_CurrentActionMode==4);
				}        
				repaint();
			}
            inGear = true;
		}
        else if   (m_CurrentActionMode == 6 || m_CurrentActionMode == 7)
        {
            // Modes 6 and 7 build 2D ROIs of type 7 or 8 from clicks inside the image.
            // handleMouseRelease computes statistics and stores the ROI once it reports done().
            if(unscaPnt.x>=0 && unscaPnt.x<m_Width && unscaPnt.y>=0 && unscaPnt.y<m_Height)
            {
                if (m_MeasuringOn)
                {
                    m_Current2DROI.addPoint(unscaPnt,m_WDir,m_HDir);
                }
                else
                {
                    m_Current2DROI =  m_Controller.new2DROI(m_ModuleKey, m_Slice,
                                     m_CurrentActionMode == 6 ? 7 : 8);
                    m_Current2DROI.setDataDimensions(m_Width,m_Height,-1);
                    m_Current2DROI.addPoint(unscaPnt,m_WDir,m_HDir);
                    m_2DROIs.add(m_Current2DROI);
                    m_MeasuringOn = true;
                }
                repaint();
            }
            inGear = true;
        }
        else if (m_CurrentActionMode == 8 ||
                 m_CurrentActionMode == 9)
        {
            // Modes 8 and 9 only add to an existing m_Current3DROI and do nothing while
            // m_MeasuringOn is false. The 2D point is turned into voxel coordinates per module:
            // for X the slice index is x, screen x is y and screen y is z; for Y the slice is y;
            // otherwise the slice is z.
            if(m_MeasuringOn)
            {
                if(m_ModuleKey.equals("X"))
                {
                    int x = m_Slice;
                    int y = unscaPnt.x;
                    int z = unscaPnt.y;
                    m_Current3DROI.addSagittalPoint(x, y, z,m_WDir,m_HDir,e.isControlDown());                    
                }
                else if(m_ModuleKey.equals("Y"))
                {
                    int x = unscaPnt.x;
                    int y = m_Slice;
                    int z = unscaPnt.y;
                    m_Current3DROI.addCoronalPoint(x, y, z,m_WDir,m_HDir,e.isControlDown());                    

                }
                else    //axial slice
                {
                    int x = unscaPnt.x;
                    int y = unscaPnt.y;
                    int z = m_Slice;
                    m_Current3DROI.addAxialPoint(x, y, z,m_WDir,m_HDir,e.isControlDown());                    
                }
                repaint();
                inGear = true;
            }
        }
		else if (m_CurrentActionMode == 19)
		{
			if(unscaPnt.x>=0 && unscaPnt.x<m_Width && unscaPnt.y>=0 && unscaPnt.y<m_Height)
			{
				// In mode 19, without a current free region, any old measuring state is dropped so
				// that a new region is started.
				if (m_CurrentFree2DROI == null) m_MeasuringOn=false;
					
				if (m_MeasuringOn)
				{
					// A single left click adds a point. A right click or a double click closes the
					// region and stores it through the controller.
					if(!e.isRightDown() && e.getClickCount()<=1)
		            {
		            	m_CurrentFree2DROI.addPoint(unscaPnt.x,unscaPnt.y,m_Slice);
		            }
		            else
		            {
		            	m_CurrentFree2DROI.finish();
		            	m_Controller.storeFreeRegionPlane();
		                m_MeasuringOn=false;
		            }
				}
				else if ((m_CurrentFree2DROI!=null && m_CurrentFree2DROI.done()))
				{   
					// A finished region is hit-tested with the offset-only point and the scale
					// factor, and a hit activates it.
					if (m_CurrentFree2DROI.contains(pnt,m_ScaleFactor,0))
					{   
						m_CurrentFree2DROI.setActivated(true);
					}
				}
				else
				{
					// The controller can refuse to create a new region and return null; in that
					// case an information dialog is shown and measuring stays off.
					m_CurrentFree2DROI=m_Controller.createNewFreeRegionPlane(m_ModuleKey,m_Slice);
                    if (m_CurrentFree2DROI!=null)
					{
						m_CurrentFree2DROI.setDataDimensions(m_Width,m_Height,-1);
						m_CurrentFree2DROI.addPoint(unscaPnt.x,unscaPnt.y,m_Slice);
						m_MeasuringOn=true;
					}
					else
						JOptionPane.showMessageDialog(this,ResImg.E_FREE_REGION_GROW_DRAWING_PREVENT,ResImg.MSG_INPUT_ERROR,JOptionPane.INFORMATION_MESSAGE);
				}
				repaint(); 

			}
            inGear = true;
			// Important so that selection can occur without the menu popping up
			m_DontPop = true;
		}
		else if (m_CurrentActionMode == 18)
		{
			// Mode 18 maps the click to voxel coordinates with the same per-module axis mapping as
			// the 3D ROI modes.
			int x,y,z;

			if (m_ModuleKey.equals("X"))
			{
				x = m_Slice;
				y = unscaPnt.x;
				z = unscaPnt.y;
			}
			else if (m_ModuleKey.equals("Y"))
			{
				x = unscaPnt.x;
				y = m_Slice;
				z = unscaPnt.y;
			}
			else
			{
				x = unscaPnt.x;
				y = unscaPnt.y;
				z = m_Slice;
			}

			boolean hit=false;

			boolean none=true;
			// Every 3D ROI is tested. Region ROIs are hit-tested in screen space, and each hit
			// becomes the attached, current object, so when several are hit the last one wins.
			// Others are tested with the seed point rotated into cube coordinates and, when it
			// lies inside, get it as seed and a region grow under a wait cursor.
			for (ROI3D  m : m_3DROIs)
			{
				hit=false;
				if (m.regionROI())
				{
					// The containment tests of region ROIs take the offset-only screen point
					// together with m_ScaleFactor instead of voxel coordinates.
					unscaPnt=e.getPoint();
					unscaPnt.x -= m_Xoffset;
					unscaPnt.y -= m_Yoffset;
					
					if (m_ModuleKey.equals("X")&& m.sagittalContains(unscaPnt,m_ScaleFactor,m_WDir, m_HDir, m_Slice,true))
					{
						hit=true;
						none = false;
					}
					else if (m_ModuleKey.equals("Y")&& m.coronalContains(unscaPnt,m_ScaleFactor, m_WDir, m_HDir, m_Slice,true))
					{
                        hit=true;
						none = false;
					}
					else if (m_ModuleKey.equals("Z")&& m.axialContains(unscaPnt,m_ScaleFactor, m_WDir, m_HDir, m_Slice,true))
					{
						hit=true;
						none = false;
					}

					if (hit)
					{
                        m_CubeContainer.setCurrentModel2D(m);                        
						m.setActivated(true);
						m_AttachedObject = m;
                        m_Controller.setCurrentRegionROI(m.getAnnotationNumber());
                        m_Attached=true;
						m_Controller.repaintROI3D();
					}
					else m.setActivated(false);
				}	
				else
				{
					Point3d seedPnt=new Point3d(x,y,z);
					seedPnt=m_Orientation.getRotationMatrix(m_Dir).rotatePnt(seedPnt);
					if (m.contains(seedPnt.x,seedPnt.y,seedPnt.z))
					{
						m_CubeContainer.setCurrentModel2D(m);
						none = false;
						m.setSeedPoint(seedPnt);
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						m_Controller.growRegion(m);
						 setCursor(Cursor.getDefaultCursor());
					}
					else m.setActivated(false);
				}
			}
           // If no ROI contained the click, the container's current 2D model is cleared.
           if(none)
           {
               m_CubeContainer.setCurrentModel2D(null);
           }
            inGear = true;
		}
        return inGear;
	}

	/**
     * @return true if the drag was handled
	 */	
    @Override
    public boolean handleMouseDrag(UserActionAdapter e)
	{    
        // Two separate dispatches follow. The first handles the mouse buttons for rotation,
        // translation and crop; the second handles the action modes with the pointer converted to
        // image pixels. Both can act on the same event.
        boolean inGear = false;
		m_PanelDraggedFlag = true;		

		// View rotate
		if (e.isRightDown())
		{
			// A right drag rotates the cube only in mode 1 but still counts as handled.
			if (m_CurrentActionMode==1) handleCubeRotationDrag(e);
            inGear = true;
		}
		else if (e.isLeftDown())
		{        
            if (m_CurrentActionMode==10)         
            {
                handleCropDrag(e);
                inGear=true;
            }
			else if (m_CurrentActionMode==1 && m_LastMousePoint != null)
			{        
				// Translation follows the pointer but uses the mirror signs, so a 5 px move to the
				// right with m_WDir=-1 translates by -5. Each call moves by the delta since the
				// last event, which is why m_LastMousePoint is updated afterwards.
				int dx=(e.getPoint().x-m_LastMousePoint.x)*m_WDir;
				int dy=(e.getPoint().y-m_LastMousePoint.y)*m_HDir;

				if (dx!=0 || dy!=0)
				{
					m_Orientation.translate(m_Dir,dx,dy);
					m_Orientation.cubeExplored();
				}		
			}
            inGear=true;
			m_LastMousePoint=e.getPoint();
		}
		
		// Annotation and measurement handling
		Point pnt = e.getPoint();
		// From here on pnt is in image pixels: the offset is removed and the result divided by the
		// scale factor, without mirror correction.
		pnt.x = (int)((pnt.x-m_Xoffset)/m_ScaleFactor);
		pnt.y = (int)((pnt.y-m_Yoffset)/m_ScaleFactor);
		if (m_CurrentActionMode==3)
		{
			Point3d ctrlPnt=new Point3d();
			ctrlPnt.x=pnt.x;
			ctrlPnt.y=pnt.y;
			ctrlPnt.z=m_Slice;        
			// Replacing the last point makes the newest segment follow the pointer until the next
			// press adds a fixed point.
			m_CurrentLength.replaceLastPnt(pnt,m_WDir,m_HDir);

            repaint();
            inGear = true;
		}
		else if (m_CurrentActionMode==2)
		{
			Point3d ctrlPnt=new Point3d();
			ctrlPnt.x=pnt.x;
			ctrlPnt.y=pnt.y;
			ctrlPnt.z=m_Slice;        
			m_CurrentAngle.replaceLastPnt(pnt,m_WDir,m_HDir);

            repaint();
            inGear = true;
		}
		else if (m_CurrentActionMode == 6  || m_CurrentActionMode == 7)
		{   
			m_Current2DROI.replaceLastPnt(pnt,m_WDir,m_HDir);
			repaint();         
            inGear = true;
		}
		else if (m_CurrentActionMode == 8 || m_CurrentActionMode == 9)
		{        
			// In modes 8 and 9 each drag event adds a new point instead of replacing one, so
			// dragging traces a freehand outline.
			if(m_ModuleKey.equals("X"))
			{
				int x = m_Slice;
				int y = pnt.x;
				int z = pnt.y;
				m_Current3DROI.addSagittalPoint(x,y,z,m_WDir,m_HDir,e.isControlDown());
			}
			else if(m_ModuleKey.equals("Y"))
			{
				int x = pnt.x;
				int y = m_Slice;
				int z = pnt.y;
				m_Current3DROI.addCoronalPoint(x,y,z,m_WDir,m_HDir,e.isControlDown());
			}
			else    //axial
			{
				int x = pnt.x;
				int y = pnt.y;
				int z = m_Slice;
				m_Current3DROI.addAxialPoint(x,y,z,m_WDir,m_HDir,e.isControlDown());
			}

			m_Controller.repaintROI3D();
            
            inGear = true;
		}
      else if (m_CurrentActionMode == 19)
      {
          // A finished free region is moved only while it is attached; handleMouseRelease detaches
          // it again.
          if (m_CurrentFree2DROI!=null && m_CurrentFree2DROI.done() && m_CurrentFree2DROI.isAttached())
		  {
              m_CurrentFree2DROI.setAttached(true);
			  m_CurrentFree2DROI.move(pnt,1,1);
					  
			  repaint();
              inGear = true;
		  }
		}
      else if (m_CurrentActionMode != 1 && m_CurrentActionMode != 10)
      {
		// In the remaining modes, apart from 1 and 10, a drag moves the attached object; without
		// one, a left drag moves the reference slices and a right drag rotates the cube.
		if (m_Attached)
		{
			m_Drag=true;
			
			if (m_AttachedObject.isROI3D())
			{
				// 3D ROIs take unmirrored coordinates, so a mirrored axis is flipped back: width
				// 512 and pnt.x=100 give 412.
				if (m_WDir<0) pnt.x = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir))-pnt.x;
				if (m_HDir<0) pnt.y = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir))-pnt.y;
				if (m_ModuleKey.equals("X"))
				{
					((ROI3D)m_AttachedObject).sagittalMove(pnt);
				}
				else if (m_ModuleKey.equals("Y"))
				{
					((ROI3D)m_AttachedObject).coronalMove(pnt);
				}
				else
				{
					((ROI3D)m_AttachedObject).axialMove(pnt);
				}
				// Cube and sphere ROIs are repainted through the controller's repaintROI3D; other
				// 3D ROIs repaint only this panel.
				if(m_AttachedObject.getType() != Model2D.CUBE_ROI && m_AttachedObject.getType() != Model2D.SPHERE_ROI)
				{
					repaint();
				}
				else
					m_Controller.repaintROI3D();
			}
			else
			{
				((Length2D)m_AttachedObject).move(pnt,m_WDir,m_HDir);
				repaint();     
			}
		}
		else if (e.isLeftDown())
		{
			// changeRefSlices scales and unmirrors the point itself, so it gets the point with
			// only the offset removed.
			pnt=e.getPoint();
            pnt.x -= m_Xoffset;
            pnt.y -= m_Yoffset;

            changeRefSlices(pnt);
		}
		// free moving 
		else if (e.isRightDown())
		{
			handleCubeRotationDrag(e);
		}
        inGear = true;
      }
        return inGear;
	}


	/**
	 * Finishes whatever the press and drag started, according to the mode, and in every case
	 * clears m_Attached and m_Drag at the end.
	 */
	@Override
	public void handleMouseRelease(UserActionAdapter e)
	{
        if (m_CurrentActionMode==10)         
        {
            // A right button on release confirms the crop, leaves crop mode and stops the popup
            // menu from opening.
            if (e.isRightDown())
            {                
                m_Controller.cropAreaChanged(true);
                m_Controller.setCropMode(false);
                m_DontPop = true;                
            }
            if (e.isLeftDown())
            {
                m_LastCropMousePoint = null;
	            
	            CubeOrientation m_ExpOrientation = m_CubeContainer.getOrientation();
	            
                // After a left-button crop edit the crop is confirmed only when the container
                // orientation's base vectors are exactly the unit axes, that is, when the cube is
                // not rotated.
                Vec3 baseX=new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_X));
                Vec3 baseY=new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Y));
                Vec3 baseZ=new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Z));
                
                if (baseX.x==1 && baseX.y==0 && baseX.z==0 && baseY.x==0 && baseY.y==1 && baseY.z==0 && baseZ.x==0 && baseZ.y==0 && baseZ.z==1)
                {
                    m_Controller.cropAreaChanged(true);
	            }	            
            }
        }
		else if (m_CurrentActionMode==2)
		{
			if (m_CurrentAngle.done())
			{
				m_Controller.storeAngle();
				m_MeasuringOn=false;
			}
		}
		else if (m_CurrentActionMode==3 && !m_PolyLength)
		{ 
			// A simple (non-poly) length is stored as soon as it has two control points. Poly
			// lengths are ended only by a right click or double click in handleMousePress.
			if (m_CurrentLength.getCtrlCnt() == 2)
			{
				m_Controller.storeLength();
				m_MeasuringOn=false;
			}
		}
		else if (m_CurrentActionMode == 6 || m_CurrentActionMode==7)
		{    
			if (m_Current2DROI.done())
			{
				// Statistics are computed before the ROI is stored, so the stored ROI already
				// carries them.
				calculate2DHUStatistics(m_Current2DROI);
				m_Controller.storeROI(m_CurrentActionMode==6);
				m_MeasuringOn = false;
			}
		}
		else if (m_CurrentActionMode == 8 || m_CurrentActionMode==9)
		{
			if (m_Current3DROI.done())
			{
                // 3D statistics run under a wait cursor. Afterwards the ROI is stored and
                // m_Current3DROI cleared, so further presses in modes 8 and 9 do nothing until
                // another 3D ROI is set.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));   
				calculate3DHUStatistics(m_Current3DROI);
                setCursor(Cursor.getDefaultCursor()); 
				m_Controller.store3DROI(m_CurrentActionMode==8,m_ModuleKey);
				m_Current3DROI = null;
				m_MeasuringOn = false;			
			}
		}
         else if (m_CurrentActionMode == 19)
         {
             if (m_CurrentFree2DROI!=null && m_CurrentFree2DROI.done())
             {
				if (m_CurrentFree2DROI.moved())
				{
					m_CurrentFree2DROI.updateMovement();
				}
				m_CurrentFree2DROI.setAttached(false);			  
				repaint();
			 }
		}
		else if (m_CurrentActionMode != 1 && m_Attached)
		{          
				 // A moved attached object has its movement finalised and is deactivated; an
				 // unmoved one stays active but is detached.
				 if (m_AttachedObject != null && m_AttachedObject.moved())
				 {
					 handleMouseReleaseAttachedMovement();
					 m_AttachedObject.setActivated(false);
				 }
				m_AttachedObject.setAttached(false);
				setCursor(DEFAULT_CURSOR);
				repaint();         
		}
		else
		{ 
			// Any other release ends an exploring phase by reporting the cube as turned.
			if (m_Orientation.inExploredState()) m_Orientation.cubeTurned();
            setCursor(DEFAULT_CURSOR);
		}

		m_Attached = false;
		m_Drag = false;
	}

	/**
	 * Rotates the cube around the panel direction by the angle swept by the mouse.
	 */
	public void handleCubeRotationDrag(UserActionAdapter e)
	{
		// The rotation step is the difference of the angles that getAngle returns for the previous
		// and the current pointer position.
		double   a0=getAngle(m_LastMousePoint);
		double   a1=getAngle(e.getPoint());
		double da=a1-a0;

		// The step is first reduced below one full turn and then into the range -π..π, so that
		// crossing the angle seam does not make the cube spin. For a0=3.1 and a1=-3.1: da=-6.2,
		// which is below -π, so 2π is added and da becomes about 0.083.
		while (da>2*Math.PI)
		{
			da-=2*Math.PI;
		}
		while (da<-2*Math.PI)
		{
			da+=2*Math.PI;
		}
		
		if (da>Math.PI) da = -2*Math.PI+da;
		if (da<-Math.PI)   da = 2*Math.PI+da;


		// The step is applied with the opposite sign for every direction except DIR_Y.
		if (m_Dir!=CubeOrientation.DIR_Y)
		{
			m_Orientation.rotate(m_Dir,-da);
		}
		else
		{
			m_Orientation.rotate(m_Dir,da);
		}
		// Each step reports the cube as explored and moves the reference point forward, so the
		// next event rotates only by its own increment.
		m_Orientation.cubeExplored();
		m_LastMousePoint=e.getPoint();
		
	}

	/**
	 * Turns a left drag in crop mode into crop values for the controller: either a move of the
	 * whole rectangle (m_CropDrag) or a new or resized rectangle spanning from m_FirstMousePoint
	 * to the pointer. It reports cropAreaChanged(false) while dragging; handleMouseRelease reports
	 * true.
	 */
	public void handleCropDrag(UserActionAdapter e)
	{
        
        int px=e.getPoint().x;
        int py=e.getPoint().y;
        
        // The pointer is clamped to the scaled image area; with image width 256, scale 2 and
        // offset 10 the largest x is 521.
        if (px<m_Xoffset) px=m_Xoffset;
		if (py<m_Yoffset) py=m_Yoffset;
        
        if (px>=m_Image.getWidth()*m_ScaleFactor+m_Xoffset) px=(int)(m_Image.getWidth()*m_ScaleFactor+m_Xoffset)-1;		
        if (py>=m_Image.getHeight()*m_ScaleFactor+m_Yoffset) py=(int)(m_Image.getHeight()*m_ScaleFactor+m_Yoffset)-1;

        double cropDx=px-BORDER-m_FirstMousePoint.x;
        double cropDy=py-BORDER-m_FirstMousePoint.y;	
        
        // Nothing is sent while the pointer is still exactly at the start point.
        if (cropDx!=0 || cropDy!=0)
        {
            // The orientation's crop offsets are subtracted when screen positions are turned into
            // data units.
            double xoff = m_Orientation.getCropOffsetX(m_Dir);
            double yoff = m_Orientation.getCropOffsetY(m_Dir);
            if(m_CropDrag)
            {
                // A move uses the delta since the previous drag event. The first event of a drag
                // has no previous point, so its delta is 0. handleMouseRelease resets the point.
                if(m_LastCropMousePoint == null)
                    m_LastCropMousePoint = new Point(e.getPoint());

                int dragDx =e.getX()-m_LastCropMousePoint.x;
                int dragDy =e.getY()-m_LastCropMousePoint.y;


                m_LastCropMousePoint = new Point(e.getPoint());


                // The controller's current screen origin is shifted by the drag delta and turned
                // back into data units, so repeated events build up the move.
                double screencroporiginx=m_Controller.getSliceController().getScreenCropOriginX(m_Dir);
                double screencroporiginy=m_Controller.getSliceController().getScreenCropOriginY(m_Dir);


                screencroporiginx += m_Xoffset;
                screencroporiginx -= BORDER;
                screencroporiginx += dragDx;
                
                screencroporiginy += m_Yoffset;
                screencroporiginy -= BORDER;
                screencroporiginy += dragDy;
                
                
                m_InitCropX=(screencroporiginx-m_Xoffset)*m_ZoomFactor/m_ScaleFactor - xoff;
                m_InitCropY=(screencroporiginy-m_Yoffset)*m_ZoomFactor/m_ScaleFactor - yoff;
                m_InitCropScreenX=screencroporiginx+BORDER-m_Xoffset;
                m_InitCropScreenY=screencroporiginy  + BORDER- m_Yoffset;         	
                
                
                double screencropwidth = m_Controller.getSliceController().getScreenCropWidth(m_Dir);
                double screencropheight = m_Controller.getSliceController().getScreenCropHeight(m_Dir);


                screencropwidth -= BORDER;
                screencropheight -= BORDER;

                screencropwidth += dragDx;
                screencropheight += dragDy;


                m_CropX=screencropwidth*m_ZoomFactor/m_ScaleFactor;
                m_CropY=screencropheight*m_ZoomFactor/m_ScaleFactor;
                m_CropScreenX=screencropwidth + BORDER;
                m_CropScreenY=screencropheight+ BORDER;
                
                m_Controller.setCropInit(m_Dir, m_InitCropX,m_InitCropY,m_InitCropScreenX,m_InitCropScreenY,m_ZoomFactor/ m_ScaleFactor);
            }
            else
            {
                // A resize or new rectangle takes its origin from the start point and its size
                // from the pointer delta, converted with m_ZoomFactor/m_ScaleFactor: a 100 px
                // delta at zoom 1 and scale 2 is 50 data units.
                m_InitCropX=(m_FirstMousePoint.x-m_Xoffset)*m_ZoomFactor/m_ScaleFactor - xoff;
                m_InitCropY=(m_FirstMousePoint.y-m_Yoffset)*m_ZoomFactor/m_ScaleFactor - yoff;
                m_InitCropScreenX=m_FirstMousePoint.x+BORDER-m_Xoffset;
                m_InitCropScreenY=m_FirstMousePoint.y+BORDER-m_Yoffset;

                m_CropX=cropDx*m_ZoomFactor/m_ScaleFactor;
                m_CropY=cropDy*m_ZoomFactor/m_ScaleFactor;
                m_CropScreenX=cropDx+BORDER;
                m_CropScreenY=cropDy+BORDER;

                m_Controller.setCropDx(m_Dir,m_CropX,m_CropY,m_CropScreenX,m_CropScreenY);
                m_Controller.setCropInit(m_Dir, m_InitCropX,m_InitCropY,m_InitCropScreenX,m_InitCropScreenY,m_ZoomFactor/ m_ScaleFactor);
            }

            m_Controller.cropAreaChanged(false);
        }
	}
	
	@Override
	public void handlePopUp(MouseEvent me)
	{
    // The popup opens only when nothing is attached and tool popups are allowed, at the click
    // converted to screen coordinates.
    if (!m_Attached&&m_AllowToolPop)
		{

			Point p=me.getPoint();
    
			SwingUtilities.convertPointToScreen(p,this);
		
			m_CubeContainer.showPopup(p,this);
		}
	}
	
	@Override
	public void handleMouseEntering()
	{
		m_MouseOn=true;
		// Highlights this panel's index in its grid, the focus index plus the position; focus 2
		// and position -1 give index 1.
		m_Controller.setHighlightedIndex(m_Position + m_Focus, m_ModuleKey);
	}

	@Override
    public void handleMouseExiting()
	{
		m_MouseOn=false;

        // Index -1 clears the highlight when the mouse leaves.
        m_Controller.setHighlightedIndex(-1, m_ModuleKey);
        repaint();
    }
	
    /**
     * Handles a press when no drawing tool is active, meaning any mode but 1 and 10: opening
     * dialogs on double clicks, a colour change on right click, a clipboard copy on Ctrl click,
     * and otherwise object selection or moving the reference slices.
     */
    @Override
    public boolean handleModelessPress(UserActionAdapter e)
	{
        boolean inGear = false;
        
        if(m_CurrentActionMode != 1 && m_CurrentActionMode != 10)
        {

            Point pnt=e.getPoint();
            pnt.x -= m_Xoffset;
            pnt.y -= m_Yoffset;
        
            // A double click on an attached object of type 5 or 6 that contains the point detaches
            // it and opens the dialog; types 11 and 12 switch the controller into region-grow
            // mode.
            if( m_AttachedObject != null && e.getClickCount() > 1 )
            {
                int type = m_AttachedObject.getType();
                if ((type == 6 || type == 5) && 
                     m_AttachedObject.contains(pnt,m_ScaleFactor,0))
                {
                    m_AttachedObject.setAttached(false);

                    repaint();
                
                    openDialog();
                    
                    inGear = true;
                }
                else if (type == 11 || type == 12)
                {
					m_Controller.setRegionGrowMode(true);
                    
                    inGear = true;
                }
            }
            
            if( e.isRightDown() && m_AttachedObject != null && m_AttachedObject.activated())
            {
				// Right clicking an activated object offers a colour change for every type except
				// splines.
				if (m_AttachedObject.getType()!=Model2D.SPLINE)
				{
					inGear = true;
					colorChangeAction(m_Controller);
				}
            }
            else if(e.isControlDown() && m_AttachedObject != null && m_AttachedObject.activated())
            {
                // Ctrl click copies the activated object's value text to the system clipboard;
                // this branch leaves inGear false.
                String myString = m_AttachedObject.getValue();
                StringSelection stringSelection = new StringSelection( myString );
                Clipboard clpbrd = Toolkit.getDefaultToolkit ().getSystemClipboard ();
                clpbrd.setContents( stringSelection, null );                
            }
            else 
            {            
                // activateObject decides whether the press grabbed an object; if it did,
                // m_Attached is set and later drags move that object.
                activateObject(pnt,e.isShiftDown());

                if (m_Attached)    
                {
                    setCursor(crossHairCursor);
                    inGear = true;
                }
                else if (e.isLeftDown())
                {

                    changeRefSlices(pnt);
                    inGear = true;            
                }
                else if (e.isRightDown())
                {
                    if (rotateCursor  != null) setCursor(rotateCursor);
                    inGear = true;
                }
            }
        }
        return inGear;
	}
	
    /**
     * Moves the two other directions' slices to the clicked point. pnt is relative to the image
     * origin and still scaled. Mirroring is undone in screen pixels before scaling down: width
     * 256, scale 2, pnt.x=100 and m_WDir=-1 give 412, then voxel 206.
     */
    private void changeRefSlices(Point pnt)
    {
		// Set reference slices
		Point p=new Point(pnt.x,pnt.y);
        
		if (m_WDir<0) p.x=(int)(m_Width*m_ScaleFactor)-pnt.x;
		if (m_HDir<0) p.y=(int)(m_Height*m_ScaleFactor)-pnt.y;
		p.x = (int)(p.x/m_ScaleFactor);
		p.y = (int)(p.y/m_ScaleFactor);

        // changeOn false marks each slice change as final rather than ongoing.
        boolean changeOn = false;
        
        if (m_Dir == CubeOrientation.DIR_X)
		{
			// When the cross is rotated, the voxel under the pointer is built as a 3D point with
			// this panel's slice and mapped back through getUncrossRotatedPnt; the two other
			// coordinates are rounded to the nearest slice.
			if (((CrossCubeOrientation)m_Orientation).crossRotated())
			{

				Point3d crossRotatedPnt=new Point3d(m_Slice,p.x,p.y);
				crossRotatedPnt = ((CrossCubeOrientation)m_Orientation).getUncrossRotatedPnt(m_Dir,crossRotatedPnt);

				m_Controller.sliceChange((int)(crossRotatedPnt.y+0.5),"Y",changeOn);
				m_Controller.sliceChange((int)(crossRotatedPnt.z+0.5),"Z",changeOn);
			}
			else
			{
				m_Controller.sliceChange(p.x,"Y",changeOn);
				m_Controller.sliceChange(p.y,"Z",changeOn);
			}
		}
		else if (m_Dir == CubeOrientation.DIR_Y)
		{
			if (((CrossCubeOrientation)m_Orientation).crossRotated())
			{

				Point3d crossRotatedPnt=new Point3d(p.x,m_Slice,p.y);
				crossRotatedPnt = ((CrossCubeOrientation)m_Orientation).getUncrossRotatedPnt(m_Dir,crossRotatedPnt);
				m_Controller.sliceChange((int)(crossRotatedPnt.x+0.5),"X",changeOn);
				m_Controller.sliceChange((int)(crossRotatedPnt.z+0.5),"Z",changeOn);
			}
			else
			{
				m_Controller.sliceChange(p.x,"X",changeOn);
				m_Controller.sliceChange(p.y,"Z",changeOn);
			}
		}
		else if (m_Dir == CubeOrientation.DIR_Z)
		{
			if (((CrossCubeOrientation)m_Orientation).crossRotated())
			{

				Point3d crossRotatedPnt=new Point3d(p.x,p.y,m_Slice);
				crossRotatedPnt = ((CrossCubeOrientation)m_Orientation).getUncrossRotatedPnt(m_Dir,crossRotatedPnt);
				m_Controller.sliceChange((int)(crossRotatedPnt.x+0.5),"X",changeOn);
				m_Controller.sliceChange((int)(crossRotatedPnt.y+0.5),"Y",changeOn);
			}
			else
			{
				m_Controller.sliceChange(p.x,"X",changeOn);
				m_Controller.sliceChange(p.y,"Y",changeOn);
			}
		}
    }
	
	@Override
	public void handleMouseMove(UserActionAdapter e)
	{
		Point pnt=e.getPoint();

		// The crop flags describe only the current pointer position and are cleared before every
		// hit test.
		m_CropResize = false;
		m_CropDrag = false;
        if (m_CurrentActionMode == 10)
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // The hit zones are the 5x5 handles paintComponent draws 2 px up and left of each
            // corner, each accepted within ±5 px of that point.
            double px=m_CropOriginX+m_Xoffset-2;
            double py=m_CropOriginY+m_Yoffset-2;
            
            // inside the crop area: drag
            if (pnt.x > px+5 && pnt.y > py+5 && pnt.x < px+m_CropW-1-5 && pnt.y < py+m_CropH-1-5)
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                m_CropDrag = true;
                
				m_CropResizeX=pnt.x;
                m_CropResizeY=pnt.y;
                return;
            }
            
            // corner handles: resize
            if ((pnt.x >= px-5 && pnt.x <= px+5) && (pnt.y >= py-5 && pnt.y <= py+5))
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX=m_CropOriginX+m_Xoffset+m_CropW-1;
                // The fixed point for a resize is the opposite corner. The corners are tested in
                // the order top-left, bottom-right, bottom-left, top-right, and when zones overlap
                // on a tiny rectangle the later match wins.
                m_CropResizeY=m_CropOriginY+m_Yoffset+m_CropH-1;
            }
            
            px=m_CropOriginX+m_Xoffset-2+m_CropW-1;
            py=m_CropOriginY+m_Yoffset-2+m_CropH-1;
            
            
            if ((pnt.x >= px-5 && pnt.x <= px+5) && (pnt.y >= py-5 && pnt.y <= py+5))
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX=m_CropOriginX+m_Xoffset;
                m_CropResizeY=m_CropOriginY+m_Yoffset;
            }
            
            px=m_CropOriginX+m_Xoffset-2;
            py=m_CropOriginY+m_Yoffset-2+m_CropH-1;
            
            
            if ((pnt.x >= px-5 && pnt.x <= px+5) && (pnt.y >= py-5 && pnt.y <= py+5))
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX=m_CropOriginX+m_Xoffset+m_CropW-1;
                m_CropResizeY=m_CropOriginY+m_Yoffset;
            }
            
            
            px=m_CropOriginX+m_Xoffset-2+m_CropW-1;
            py=m_CropOriginY+m_Yoffset-2;
            
            if ((pnt.x >= px-5 && pnt.x <= px+5) && (pnt.y >= py-5 && pnt.y <= py+5))
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX=m_CropOriginX+m_Xoffset;
                m_CropResizeY=m_CropOriginY+m_Yoffset+m_CropH-1;
            }
        }
		

		// The pointer is converted to image pixels; the bounds check includes m_Width and m_Height
		// themselves, so the far edge still gives a readout.
		int x=(int)((pnt.x- m_Xoffset)/m_ScaleFactor);
		int y=(int)((pnt.y- m_Yoffset)/m_ScaleFactor);
                
		if (x>=0 && x<=m_Width && y>=0 && y<=m_Height)
		{
			// Mirroring is undone in voxel units here: width 256 and x=56 give 200.
			if (m_WDir<0) x=m_Width-x;
			if (m_HDir<0) y=m_Height-y;

			// The slice index fills the axis of this panel's own module, and the two screen axes
			// fill the other two.
			if (m_ModuleKey.equals("X"))
			{
				m_CurrX = m_Slice;
				m_CurrY = x;
				m_CurrZ = y;
			}
			else if (m_ModuleKey.equals("Y"))
			{
				m_CurrX = x;
				m_CurrY = m_Slice;
				m_CurrZ = y;
			}
			else if (m_ModuleKey.equals("Z"))
			{
				m_CurrX = x;
				m_CurrY = y;
				m_CurrZ = m_Slice;
			}
		
			Point3d cursorPoint = new Point3d(m_CurrX, m_CurrY, m_CurrZ);		
			// The voxel is rotated into cube coordinates through the orientation's rotation
			// matrix, and the shown coordinates are rounded to whole voxels.
			cursorPoint = m_Orientation.getRotationMatrix(m_Dir).rotatePnt(cursorPoint);
            
            m_CurrX = (int)(cursorPoint.x+0.5);
            m_CurrY = (int)(cursorPoint.y+0.5);
            m_CurrZ = (int)(cursorPoint.z+0.5);

			// If the HU lookup throws, the previous m_HU value stays and is shown again.
			try { m_HU = m_Cube.getHU3x3(cursorPoint,m_Dir); } catch (Exception ex) {}

			// Just to update the HU value
			repaint();
		}
	}
    
    public int getSlice() {
        return m_Slice;
    }

    @Override
    public void paintComponent(Graphics g)
	{  
		// Panels that are not on screen skip painting; without an image, or while generation is
		// off, only the default component painting is done.
		if (!isShowing())
			return;
		
        if (m_Image == null || !m_GenerationState)
            super.paintComponent(g);
		else
		{          
            Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			// The cached scaled copy is rebuilt only when missing or flagged, so a plain repaint
			// only copies it. m_Quickshot draws an inverted version of it.
			if (m_ScaleCopy == null || m_ResetScaleCopy) generateScaleCopy();
        	g2.drawImage(m_Quickshot?ImageTools.invertImage(m_ScaleCopy):m_ScaleCopy,0,0 ,null);
            if (m_CurrentActionMode==10)
            {
                // darken everything outside the crop area
                g.setColor(new Color(0,0,0,50));
                // Four translucent black bands darken everything outside the crop rectangle:
                // above, below, left and right of it.
                g.fillRect(m_Xoffset,m_Yoffset,getWidth(),(int)(m_CropOriginY-m_Yoffset));
                g.fillRect(m_Xoffset,(int)(m_CropOriginY+m_Yoffset+m_CropH),getWidth(),(int)(getHeight()-(m_CropOriginY+m_Yoffset+m_CropH)));
                g.fillRect(0,(int)(m_Yoffset+m_CropOriginY-1),(int)(m_CropOriginX+m_Xoffset),(int)m_CropH+1);
                g.fillRect((int)(m_CropOriginX+m_Xoffset+m_CropW),(int)(m_Yoffset+m_CropOriginY-1),(int)(getWidth()-(m_CropOriginX+m_Xoffset+m_CropW)),(int)m_CropH+1);
                
                // Faint white guide lines run across the whole panel through the crop edges, drawn
                // only for a rectangle with positive size.
                if (m_CropW>0 && m_CropH>0)
                {
                    g.setColor(new Color(255,255,255,40));
                    g.drawLine((int)(m_CropOriginX+m_Xoffset),0,(int)(m_CropOriginX+m_Xoffset),getHeight());
                    g.drawLine((int)(m_CropOriginX+m_Xoffset+m_CropW-1),0,(int)(m_CropOriginX+m_Xoffset+m_CropW-1),getHeight());
                    g.drawLine(0,(int)(m_CropOriginY+m_Yoffset),getWidth(),(int)(m_CropOriginY+m_Yoffset));
                    g.drawLine(0,(int)(m_CropOriginY+m_Yoffset+m_CropH-1),getWidth(),(int)(m_CropOriginY+m_Yoffset+m_CropH-1));
                }
                
                g.setColor(Color.WHITE);
				g.drawRect((int)(m_CropOriginX+m_Xoffset),(int)(m_CropOriginY+m_Yoffset),(int)(m_CropW-1),(int)(m_CropH-1));
                g.setColor(Color.GRAY);
                // The four gray 5x5 squares are the corner handles that handleMouseMove hit-tests.
                g.fillRect((int)(m_CropOriginX+m_Xoffset-2),(int)(m_CropOriginY+m_Yoffset-2),5,5);
                g.fillRect((int)(m_CropOriginX+m_Xoffset-2+m_CropW-1),(int)(m_CropOriginY+m_Yoffset-2+m_CropH-1),5,5);
                g.fillRect((int)(m_CropOriginX+m_Xoffset-2),(int)(m_CropOriginY+m_Yoffset-2+m_CropH-1),5,5);
                g.fillRect((int)(m_CropOriginX+m_Xoffset-2+m_CropW-1),(int)(m_CropOriginY+m_Yoffset-2),5,5);
            }
			// Overlays are drawn on top of the cached copy. Cursors use a thin 0.5 stroke, and the
			// previous stroke is put back so the orientation labels and the title keep theirs.
			paintAccessories(g2,m_Xoffset,m_Yoffset,false,true);
		    Stroke old_stroke = g2.getStroke();
		    g2.setStroke(new BasicStroke(0.5f)); 
            paintCursors(g2,m_ScaleFactor,m_Xoffset,m_Yoffset,false,true, null);
		    g2.setStroke(old_stroke);
			paintOrientationLabels(g2,getWidth()-19,getHeight(), 0, 1, 1);

			if (!m_ClearView && m_ShowTitle)
			{

            Font f = g.getFont();
            g.setFont(f.deriveFont(Font.BOLD,12));
            g.setColor(Color.BLACK);
            // The title is drawn twice, first in black one pixel down and right as a shadow, then
            // in this orientation's primary colour.
            g.drawString(m_Title, 13, 22);
            g.setColor(m_Orientation.getPrimaryColor(m_Color));
            g.drawString(m_Title, 12, 21);
            g.setFont(f);   
			}

	    }
	}
	
	@Override
	protected void paintAnnotations(Graphics2D g2, int w,int h, boolean print,boolean color,double scale)
	{
		super.paintAnnotations(g2,w,h,print,color,scale);
		
		// The in-progress or selected free 2D region is drawn in addition to the superclass
		// annotations, and only while annotations are shown.
		if (m_ShowAnnotations&&m_CurrentFree2DROI!=null)
		{
			m_CurrentFree2DROI.drawOnImage(g2,false,print,color,m_ScaleFactor);
		}
	}
	
	@Override
	protected void generateScaleCopy()
	{
		Graphics2D sg2 = null;
		int width  = getWidth();
		int height = getHeight();
		      
		int[] scale_data=null;
		// A new RGB buffer is made only when the panel size differs from the cached copy.
		// Otherwise the existing raster is cleared by copying in a zero-filled int array, which
		// grows under synchObj when too small.
		if (m_ScaleCopy == null || m_ScaleCopy.getWidth() != getWidth() || m_ScaleCopy.getHeight() != getHeight())
		{
	
			m_ScaleCopy = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);

		}			
		else
		{

			// Get backing int array
			scale_data=((DataBufferInt)m_ScaleCopy.getRaster().getDataBuffer()).getData();  
			
			if (m_ClearBufferInt == null || m_ClearBufferInt.length < scale_data.length) 
			{
				synchronized (synchObj)
				{
					m_ClearBufferInt = new int[scale_data.length];
				}
			}
			
			// Clear image
			System.arraycopy(m_ClearBufferInt,0,scale_data,0,scale_data.length);
	
		}
		
		// The reset flag is cleared before drawing, so the cache counts as current from this point
		// on.
		if (sg2 == null) sg2 = m_ScaleCopy.createGraphics();

		// Paint the actual image
		m_ResetScaleCopy = false;
		
		// Bilinear interpolation smooths the image when it is scaled up or down.
		sg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR); 
				
		int[] sc = calculateScaleCoords();
		// The eight values are destination corners followed by source corners, as
		// calculateScaleCoords builds them.
		sg2.drawImage(m_Image, sc[0], sc[1], sc[2], sc[3], sc[4], sc[5], sc[6], sc[7], null);
		
		// The rulers are painted into the cached copy, so they are redrawn only when the cache is
		// rebuilt.
		paintScale(sg2,m_ScaleFactor,false,true);
		sg2.dispose();
		
		if (!m_Cube.dataAvailable()) return;
	}

	/**
	 * Destination and source rectangle for drawing the image: dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2.
	 */
	private int[] calculateScaleCoords()
	{
		// By default, for an image larger than the panel after zooming, the source window
		// m_SubImage* is drawn into the border-inset panel area.
		Dimension size = getSize();
		int m_ImageAreaWidth = size.width - 2*BORDER;
		int m_ImageAreaHeight = size.height - 2*BORDER;
		int m_ZoomedImageWidth = (int)(m_ScaleFactor*m_Image.getWidth());
		int m_ZoomedImageHeight = (int)(m_ScaleFactor*m_Image.getHeight());
		int dx1 = BORDER;
		int dy1 = BORDER;
		int dx2 = m_ImageAreaWidth;
		int dy2 = m_ImageAreaHeight;
		int sx1 = m_SubImageXOff;
		int sy1 = m_SubImageYOff;
		int sx2 = m_SubImageXOff + m_SubImageWidth;
		int sy2 = m_SubImageYOff + m_SubImageHeight;
		// When an offset is non-negative the image fits along that axis, and its whole extent,
		// from 0 to width-1, is drawn starting at offset plus BORDER. For offset 10, BORDER 10,
		// scale 2 and width 256 the destination x runs from 20 to 522.
		if (m_Xoffset >= 0)
		{
			dx1 = m_Xoffset + BORDER;
			dx2 = m_Xoffset + m_ZoomedImageWidth;
			sx1 = 0;
			sx2 = m_Image.getWidth() - 1;
		}
		if (m_Yoffset >= 0)
		{
			dy1 = m_Yoffset + BORDER;
			dy2 = m_Yoffset + m_ZoomedImageHeight;
			sy1 = 0;
			sy2 = m_Image.getHeight() - 1;
		}
		int[] coords = {dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2};
		return coords;
	}

	@Override
	public Object[] getOrientationInfo()
	{
		// Returns the orientation, this panel's direction and the two mirror signs, in that order.
		return new Object[]{m_Orientation,m_Dir,new Integer(m_WDir),new Integer(m_HDir)};
	}

    @Override
    public void paintScale(final Graphics2D g, final double scale,final boolean print,final boolean color)
	{
		// Both rulers are drawn with zero value position and length.
		paintScaleX(g,0,m_Xoffset,m_Yoffset,0,scale,color,0.0,print); 
		paintScaleY(g,0,m_Xoffset,m_Yoffset,0,scale,color,0.0,print);	
	}	
	
	/**
	 * Paints the width cursor, the height cursor and the HU value.
	 */
	@Override
	public void paintCursors(final Graphics2D g, final double scale, final int xOffset, final int yOffset, final boolean print,final boolean color, boolean[] hideList)
	{
		// The height-direction lines are drawn before the width-direction lines, so the vertical
		// lines end up on top where they cross.
		paintHorizontals(g,scale, xOffset,yOffset, print,color);
		paintVerticals(g,scale, xOffset,yOffset, print,color);
		
		
		// The HU value is shown at the bottom right only on screen and only while the mouse is
		// over this panel. The black copy is drawn one pixel right and down of the white one as a
		// shadow.
		if (m_ShowNumbers&&!print && m_MouseOn)
		{
			final Font f = g.getFont();
            final String str = ResImg3D.L_HU+" "+m_HU;
			g.setFont(f.deriveFont(Font.BOLD,12));
            
            g.setColor(Color.BLACK);			
            g.drawString(str,getWidth()-80,getHeight()-20);
            g.setColor(Color.WHITE);
            g.drawString(str,getWidth()-81,getHeight()-21);
            g.setFont(f);
            
            // The voxel coordinates are added only when the grid has a single panel; the JLabel
            // width right-aligns them.
            if (m_VisibleCnt==1)
			{
              g.setColor(m_Color);
              final String s = m_CurrX+";"+m_CurrY+";"+m_CurrZ;
			  final int sxw=(new JLabel(s)).getPreferredSize().width;
			  g.drawString(s,getWidth()-sxw-20,21);
			}
		}
		
		if (m_ShowNumbers&&(m_VisibleCnt>1||m_FullRangePrint))
		{   
			// With several panels the label is the 1-based grid index, focus plus position plus 1,
			// so focus 2 and position 1 give 4; in full-range printing the print position is used
			// instead.
			final String str =m_FullRangePrint?""+(m_FullRangePrintPosition):""+(m_Focus+m_Position+1);
			final int strw=g.getFontMetrics().stringWidth(str);

            final Color labelColor = color?m_Color:Color.DARK_GRAY;

			final int x;
			final int y;
			// In print the label is placed relative to the image area, on screen relative to the
			// panel corner.
			if (print)
			{
				x = (int)(m_Width*scale+0.5)+xOffset-8;
				y = yOffset+15;
			}
			else
			{
				x = getWidth()-27;
				y = 15;
			}
			CubeOrientation.paintOrdinalText(g, str,x-strw,y,labelColor);
		}
	}		
	
	/**
	 * Paints the vertical (width) cursor lines.
	 */
	private void paintVerticals(final Graphics2D g, final double scale, final int xOffset, final int yOffset, final boolean print,final boolean color)
	{
		// Nothing is drawn in clear view or during full-range printing. The width-direction panel
		// supplies the colour, and the cross vectors and cross point come from the cast to
		// CrossCubeOrientation.
		if (!m_ClearView&&!m_FullRangePrint)
		{

            final SlicePanel referencePanelW=m_CubeContainer.getPanel(m_Orientation.getWidthDir(m_Dir));

			final Vector2d crossVecH = ((CrossCubeOrientation)m_Orientation).getHorizontalCrossVec(m_Dir);
			final Vector2d crossVecV = ((CrossCubeOrientation)m_Orientation).getVerticalCrossVec(m_Dir);

			Point2d crossPnt = ((CrossCubeOrientation)m_Orientation).getCrossRotatedCrossPosition(m_Dir);
            
			//MUST BE AFTER CALCULATION OF CROSS POS
            if (m_WDir<0)
            {
                // Mirroring flips the cross point inside the image and both direction vectors.
                // Width 256 and cross x=100 give 156.
                crossPnt.x=m_Width-crossPnt.x;
				crossVecH.x*=-1;
				crossVecV.x*=-1;
            }
            
            if (m_HDir<0)
            {
                crossPnt.y=m_Height-crossPnt.y;
				crossVecH.y*=-1;
				crossVecV.y*=-1;
            }                   

			int tickLen = (int)(m_Height*scale/16+0.5);

			Point2d prevLabelPos = null;
			final Rectangle2D.Double area;
			final Rectangle2D.Double tickArea;
			
			// In print the area is the image rectangle and the tick area is inset by a sixteenth
			// of the image height. On screen the area covers the image plus both offsets and the
			// tick area is the panel inset by 30 px.
			if (print)
			{
				tickLen = (int)(m_Height*scale/16+0.5);
				area = new Rectangle2D.Double(xOffset,yOffset,m_Width*scale,m_Height*scale);

				tickArea = new Rectangle2D.Double(xOffset+tickLen,yOffset+tickLen,m_Width*scale-2*tickLen,m_Height*scale-2*tickLen);				
			}
			else
			{
				tickLen = 30;
				area = new Rectangle2D.Double(0,0,m_Width*scale+2*xOffset,m_Height*scale+2*yOffset);

				tickArea = new Rectangle2D.Double(tickLen,tickLen,getWidth()-2*tickLen,getHeight()-2*tickLen);				
			}

			// Millimetres per screen pixel for the ruler ticks; it stays -1 when the pixel size is
			// 0 or nearly 0.
			double screenPixelSize = -1;
			if (m_PixelSize_mm > 1e-06) screenPixelSize = m_PixelSize_mm/scale;

			Color c;

			if (color)
			{
				c = referencePanelW.getColor();
			}
			else
			{
				c = Color.WHITE;
			}

			// The line whose grid index is highlighted is drawn in white, the others in the
			// reference colour.
			if (m_HighlightedVertical == m_FocusW)
			{
				g.setColor(Color.WHITE);
			}
			else
			{
				g.setColor(c);
			}
								
			double cx=crossPnt.x*scale+xOffset;
			double cy=crossPnt.y*scale+yOffset;
            // The line passes through the cross point along the vertical vector and is clipped to
            // the area by calculateLine.
            Line2D.Double line=calculateLine(cx,cy,crossVecV,area);

            if (m_ShowWCursor)
            {            
                g.draw(line);
                
                if (m_ShowRulers)
                {
                    paintScaleTicks(g, screenPixelSize, cx, cy,crossVecV, crossVecH,area, scale, xOffset, yOffset,false,true);
                }
            }
            else
            {
                // A hidden cursor keeps only the two stubs between the area edge and the tick
                // area, so its position stays marked at the borders.
                Line2D.Double tickLine = calculateLine(cx,cy,crossVecV,tickArea);
                g.draw(new Line2D.Double(line.x1, line.y1,tickLine.x1,tickLine.y1));
				g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2,line.y2));
            }
            if (m_ShowNumbers && m_VisibleCntW > 1)
            {
                Point2d lineEnd=paintLabel(g,c,m_FocusW+1,line,prevLabelPos);                
                if (lineEnd!=null) prevLabelPos = lineEnd;
            }
			//Did we have more than focus panel?
			if(m_VisibleCntW > 1)
			{

                // Grid lines use the secondary colour on screen; in colour print they keep the
                // reference panel's colour, and in black-and-white mode they use light gray.
                if (color)
                {
                    if (!print)
                    c=m_Orientation.getSecondaryColor(referencePanelW.getColor());
                    
                }
                else
                {
                    c = Color.LIGHT_GRAY;   
                }
                g.setColor(c);
				//paint the panel grid
				for (int i=1;i<m_FocusW+1;i++)
				{
					// Grid lines before the focus are moved back by i times the spacing along the
					// horizontal vector. For focus 2 this loop draws indices 1 and 0, labelled 2
					// and 1.
					Point2d refCross = new Point2d(crossVecH);
					refCross.scaleAdd(-i*m_DistanceW,crossPnt);

                    cx=refCross.x*scale+xOffset;
					cy=refCross.y*scale+yOffset;
					
					if (m_HighlightedVertical == m_FocusW - i)
					{
						g.setColor(Color.WHITE);
					}
					else
					{
						g.setColor(c);
					}
                    line=calculateLine(cx,cy,crossVecV,area);

                    if (m_ShowWCursor&&m_ShowAllWCursors)
                    {            
                        g.draw(line);
                    }
                    else
                    {
                        Line2D.Double tickLine = calculateLine(cx,cy,crossVecV,tickArea);
                        g.draw(new Line2D.Double(line.x1, line.y1,tickLine.x1,tickLine.y1));
                        g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2,line.y2));
                    }                    

                    if (m_ShowNumbers)
                    {
                        Point2d lineEnd=paintLabel(g,c,m_FocusW-i+1,line,prevLabelPos);                
                        if (lineEnd!=null) prevLabelPos = lineEnd;
                    }
				}

				// Lines after the focus: for focus 2 and five visible lines, nextCnt is 3, so
				// indices 3 and 4 are drawn and labelled 4 and 5.
				int nextCnt = m_VisibleCntW-m_FocusW;
				for (int i=1;i<nextCnt;i++)
				{
					Point2d refCross = new Point2d(crossVecH);
					refCross.scaleAdd(i*m_DistanceW,crossPnt);

                    cx=refCross.x*scale+xOffset;
					cy=refCross.y*scale+yOffset;			
					if (m_HighlightedVertical == m_FocusW+i)
					{
						g.setColor(Color.WHITE);
					}
					else
					{
						g.setColor(c);
					}
                    line=calculateLine(cx,cy,crossVecV,area);
                    
                    if (m_ShowWCursor&&m_ShowAllWCursors)
                    {            
                        g.draw(line);
                    }
                    else            
                    {
                      Line2D.Double tickLine = calculateLine(cx,cy,crossVecV,tickArea);
                        g.draw(new Line2D.Double(line.x1, line.y1,tickLine.x1,tickLine.y1));                    
                        g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2,line.y2));                    
                    }

                    if (m_ShowNumbers)
                    {
                        Point2d lineEnd=paintLabel(g,c,m_FocusW+i+1,line,prevLabelPos);                  
                        if (lineEnd!=null) prevLabelPos = lineEnd;
                    }
                }
			}
		}
	}
  
	/**
	 * Paints the horizontal (height) cursor lines.
	 */
	private void paintHorizontals(final Graphics2D g, final double scale,final int xOffset, final int yOffset, final boolean print, final boolean color)
	{
		// Mirror image of paintVerticals: the lines run along the horizontal vector, grid lines
		// step along the vertical vector by m_DistanceH, and colour and highlighting come from the
		// height-direction panel.
		if (!m_ClearView&&!m_FullRangePrint)
		{	
            SlicePanel referencePanelH=m_CubeContainer.getPanel(m_Orientation.getHeightDir(m_Dir));
					
			Vector2d crossVecH = ((CrossCubeOrientation)m_Orientation).getHorizontalCrossVec(m_Dir);
			Vector2d crossVecV = ((CrossCubeOrientation)m_Orientation).getVerticalCrossVec(m_Dir);
			
			Point2d crossPnt = ((CrossCubeOrientation)m_Orientation).getCrossRotatedCrossPosition(m_Dir);

			//MUST BE AFTER CALCULATION OF CROSS POS
            if (m_WDir<0)
            {
                crossPnt.x=m_Width-crossPnt.x;
				crossVecH.x*=-1;
				crossVecV.x*=-1;
            }
            
            if (m_HDir<0)
            {
                crossPnt.y=m_Height-crossPnt.y;
				crossVecH.y*=-1;
				crossVecV.y*=-1;
            }   

			Point2d prevLabelPos = null;
			Rectangle2D.Double tickArea=null;
			final Rectangle2D.Double area;
			
			if (print)
			{
				// In print the tick inset here is a sixteenth of the image width, not of the
				// height as in paintVerticals.
				float tickLen = (float)(m_Width*scale/16);
				area = new Rectangle2D.Double(xOffset,yOffset,m_Width*scale,m_Height*scale);

				tickArea = new Rectangle2D.Double(xOffset+tickLen,yOffset+tickLen,m_Width*scale-2*tickLen,m_Height*scale-2*tickLen);
									
			}
			else
			{
				float tickLen = 30;
				area = new Rectangle2D.Double(0,0,m_Width*scale+2*xOffset,m_Height*scale+2*yOffset);

				tickArea = new Rectangle2D.Double(tickLen,tickLen,getWidth()-2*tickLen,getHeight()-2*tickLen);
			}
			
			double screenPixelSize = -1;
			if (m_PixelSize_mm > 1e-06) screenPixelSize = m_PixelSize_mm/scale;
			
			Color c;
            
            if (color)
            {
				c = referencePanelH.getColor();
            }
            else
            {
                c = Color.WHITE;
            }

			if (m_HighlightedHorizontal == m_FocusH)
			{
				g.setColor(Color.WHITE);
			}
			else
			{
				g.setColor(c);
			}

			
			double cx=crossPnt.x*scale+xOffset;
			double cy=crossPnt.y*scale+yOffset;
            // The focus line runs through the cross point along the horizontal vector.
            Line2D.Double line=calculateLine(cx,cy,crossVecH,area);
            if (m_ShowHCursor)
            {            
                g.draw(line);
                
                if (m_ShowRulers)
                {
                    paintScaleTicks(g, screenPixelSize, cx, cy,crossVecH, crossVecV,area, scale, xOffset, yOffset,true,false);
                }
            }
            else
            {
                // A hidden height cursor keeps only its two edge stubs, as in paintVerticals.
                Line2D.Double tickLine = calculateLine(cx,cy,crossVecH,tickArea);
  
                g.draw(new Line2D.Double(line.x1, line.y1,tickLine.x1,tickLine.y1));                
                g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2,line.y2));                
            }
            if (m_ShowNumbers && m_VisibleCntH > 1)
            {
                Point2d lineEnd=paintLabel(g,c,m_FocusH+1,line,prevLabelPos);                
                if (lineEnd!=null) prevLabelPos = lineEnd;
            }
			//Did we have more than focus panel?
			if(m_VisibleCntH > 1)
			{
                
                if (color)
                {
                    if (!print)
                    c = m_Orientation.getSecondaryColor(referencePanelH.getColor());
                    
                }
                else
                {
                    c = Color.LIGHT_GRAY;   
                }
                                
				g.setColor(c);
            
				//paint the panel grid
				for (int i=1;i<m_FocusH+1;i++)
				{
					// Grid lines before the focus step back along the vertical vector; the loop
					// after this one steps forward for the remaining nextCnt-1 lines.
					Point2d refCross = new Point2d(crossVecV);
					refCross.scaleAdd(-i*m_DistanceH,crossPnt);

                    cx=refCross.x*scale+xOffset;
					cy=refCross.y*scale+yOffset;
					
					
					if (m_HighlightedHorizontal == m_FocusH - i)
					{
						g.setColor(Color.WHITE);
					}
					else
					{
						g.setColor(c);
					}
                    line=calculateLine(cx,cy,crossVecH,area);
                    
                    if (m_ShowHCursor&&m_ShowAllHCursors)
                    {            
                        g.draw(line);
                    }
                    else
                    {
                      Line2D.Double tickLine = calculateLine(cx,cy,crossVecH,tickArea);
                        g.draw(new Line2D.Double(line.x1, line.y1,tickLine.x1,tickLine.y1));
                        g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2,line.y2));
                    }                    

                    if (m_ShowNumbers)
                    {
                        Point2d lineEnd=paintLabel(g,c,m_FocusH-i+1,line,prevLabelPos);                
                        if (lineEnd!=null) prevLabelPos = lineEnd;
                    }
				}

				int nextCnt = m_VisibleCntH-m_FocusH;
				for (int i=1;i<nextCnt;i++)
				{

					Point2d refCross = new Point2d(crossVecV);
					refCross.scaleAdd(i*m_DistanceH,crossPnt);
                    
                    cx=refCross.x*scale+xOffset;
					cy=refCross.y*scale+yOffset;
					
					if (m_HighlightedHorizontal == m_FocusH + i)
					{
						g.setColor(Color.WHITE);
					}
					else
					{
						g.setColor(c);
					}
                    line=calculateLine(cx,cy,crossVecH,area);
                    
                    if (m_ShowHCursor&&m_ShowAllHCursors)
                    {            
                        g.draw(line);
                    }
                    else            
                    {
                      Line2D.Double tickLine = calculateLine(cx,cy,crossVecH,tickArea);
                        g.draw(new Line2D.Double(line.x1, line.y1,tickLine.x1,tickLine.y1));                    
                        g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2,line.y2));                    
                    }
                    
                    if (m_ShowNumbers)
                    {
                        Point2d lineEnd=paintLabel(g,c,m_FocusH+i+1,line,prevLabelPos);                  
                        if (lineEnd!=null) prevLabelPos = lineEnd;
                    }
		        }
			}
		}
	}
    
    /**
     * Paints a grid number 12 px in from the start of the line and returns that start point, or
     * returns null when the label was skipped.
     */
    private Point2d paintLabel(Graphics2D g,Color color, int number, Line2D.Double line, Point2d prevLabelPos)
    {

        boolean paint=false;
        Point2d lineEnd=new Point2d(line.x1,line.y1);

        // A label is skipped when its line starts within 10 px of the previous label, so that
        // crowded grids do not overlap numbers; the caller keeps the older position in that case.
        if (prevLabelPos==null) paint = true;
        else
        {              
            double dist=prevLabelPos.distance(lineEnd);
                        
           if (dist  > 10) 
           {
               paint = true;
           }
        
        }
            
        if (paint)
        {
            String str=String.valueOf(number);
            // The offset follows the line's own direction, so the number sits just inside the
            // panel edge whichever way the line runs.
            Vector2d slope=new Vector2d(line.x2-line.x1,line.y2-line.y1);
            slope.normalize();                                    
            slope.scaleAdd(12,lineEnd);
            CubeOrientation.paintOrdinalText(g, str,(int)(slope.x+0.5),(int)(slope.y+0.5),color);
            return lineEnd;
        }
        else return null;
    }

	@Override
	public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print)
	{    
		// In clear view no ruler is drawn. The previous stroke is saved and put back after the 0.9
		// px ruler stroke.
		if (!m_ClearView)
		{        
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Stroke old_stroke = ((Graphics2D)g).getStroke();
			((Graphics2D)g).setStroke(new BasicStroke(0.9f)); 

			float halfW;
			float  x1;		
			float  x2;
			float y1;
			float y2;
			// In print the ruler spans the image width from xPos, with y1 one image height above
			// yPos. On screen it spans the whole panel, 1 px below the top and 2 px above the
			// bottom.
			if (print)
			{
				halfW = (float)(m_Width*scale/2.0);
				x1 = xPos;
				x2 = (float)(m_Width*scale)+xPos;
				y1 = (float)yPos-(float)(m_Height*scale);
				y2 = yPos;
			}
			else
			{ 
				halfW = getWidth()/2;
				x1 = 0;
				y1 = 1;
				y2 = getHeight()-2;
				x2 = getWidth();
			}
            
            if (color)
            {
				g.setColor(m_Color);
            }
            else
            {
            	g.setColor(Color.WHITE);
            }
			double screenPixelSize = -1;
			if (m_PixelSize_mm > 1e-06) screenPixelSize = m_PixelSize_mm/scale;

			// Ticks are drawn along the top and the bottom edge with opposite flag pairs, and only
			// when rulers are enabled.
			if (m_ShowRulers) 
			{
				paintStraightScaleXTicks((Graphics2D)g, screenPixelSize, x1, x2, y1, halfW, false, true);
				paintStraightScaleXTicks((Graphics2D)g, screenPixelSize, x1, x2, y2, halfW, true, false);			
			}

			((Graphics2D)g).setStroke(old_stroke);
		}
		
	}

	@Override
	public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print)
	{
		if (!m_ClearView)
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Stroke old_stroke = ((Graphics2D)g).getStroke();
			((Graphics2D)g).setStroke(new BasicStroke(0.9f)); 

			float halfH;
			float x1;
			float y1;
			float  y2;
			float x2;
			// In print the rulers span the image height with x2 at the image's right edge; on
			// screen they span the panel.
			if (print)
			{
				halfH = (float)(m_Height*scale/2.0);
				x1 = xPos;
				y1 = yPos;
				y2 = (float)(m_Height*scale)+yPos;
				x2 = (float)(m_Width*scale)+xPos;
			}
			else
			{ 
				halfH = getHeight()/2;
				x1 = 0;
				y1 = 0;
				y2 = getHeight();
				x2 = getWidth();
			}
            
            if (color)
            {
				g.setColor(getColor());
            }
            else
            {
            	g.setColor(Color.WHITE);
            }
			
			double screenPixelSize = -1;
			if (m_PixelSize_mm > 1e-06) screenPixelSize = m_PixelSize_mm/scale;

			// The left ruler is drawn 1 px in and the right one 2 px in from the edges, with
			// opposite flag pairs.
			if (m_ShowRulers)
			{
				paintStraightScaleYTicks((Graphics2D)g, screenPixelSize, x1 + 1, y1, y2, halfH, false, true);
				paintStraightScaleYTicks((Graphics2D)g, screenPixelSize, x2 - 2, y1, y2, halfH, true, false);			
			}

			((Graphics2D)g).setStroke(old_stroke);			    
		}
	}

	/**
	 * Depth along this panel's own direction in voxels times the pixel size: 400 slices at 0.2 mm
	 * give 80 mm.
	 */
	@Override
	public double getFullRangeInMM() {
		return m_Orientation.getSize(m_Dir)*m_PixelSize_mm;
	}

}
