package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import sellemex.tools.ImageTools;

/**
 * A panel showing a single sagittal image plane in the panoramic view, together with the axial, panoramic,
 * contour and autofocus indicator lines.
 */
@SuppressWarnings("serial")
public class SagittalSlicePanel extends AbstractSlicePanel
    implements 
	ActionModeChangeListener, 
	IPrintablePanel,
	IScrollablePanel,
	AnnotationChangeListener {
	
	/** position of the focused axial plane */
	private int m_AxialSlice;
	
	/** number of visible axial planes */
	protected int m_VisibleAxialCnt;

	/** position of focused axial plane */
	protected int m_FocusAxial;
	
	/** distance between axials (pixels) */
	protected double m_AxialDistance; 
	
	/** position of the focused panoramic plane */
	protected int m_PanoramicFocus; 
	
	/** show panorama contour */
	private boolean m_ShowPanContour = true;
	
	/** show axial locations */
	private boolean m_ShowAxial = true;
	
	/** show all axial locations */
	protected boolean m_ShowAllAxial = true;
	
	/** show panoramic locations */
	private boolean m_ShowPanoramic = true;
	
	/** shows the autofocus plane */
	private boolean m_ShowPanoramicAutofocus = true;
	
	/** shows the autofocus layers */
	private boolean m_ShowPanoramicAutofocusLayers = true;
	
	/** pan controller */
	protected PanActionController m_Controller;
	
	/** contour of panoramic slice */
	private Point2d[] m_PanContourPnts = new Point2d[0];
	
	/** vec3s of the planes drawn in panoramic view */
	protected ArrayList<Vec3[]> m_Vec3Spline = null;
	
	/** vec3s of the autofocus layers drawn in panoramic view */
	protected ArrayList<ArrayList<Vec3[]>> m_PanAutofocusLayers = null;
	
	/** vec3s of the autofocus plane drawn in panoramic view */
	protected ArrayList<ArrayList<Vec3[]>> m_PanAutofocusPlane = null;
		
	/** optimized contour lines for panoramic view */
	private int[] m_ContourLines;
	
	/** optimized panoramic slice lines for panoramic view */
	private int[] m_PanoramicLines;
	
	/** optimized autofocus layer lines for panoramic view */
	private int[] m_PanoramicLinesLayers;
	
	/** optimized autofocus lines for panoramic view */
	private Point2d[] m_PanoramicLinesAutofocus;
	
	/** number of visible panoramic slices */
	protected int m_VisiblePanoramaCnt;

	/** position of focused panoramic slice */
	protected int m_FocusPanorama;
	
	/** image data is available --> slices have been generated and received */
	private boolean m_DataAvailable = false;
	
	/** value formatter */
	private DecimalFormat m_ValueFormat = new DecimalFormat("0.00");
	
	/** axial panel to be highlighted */
	protected int m_HighlightedAxial = -1;
	
	/** panoramic panel to be highlighted */
	protected int m_HighlightedPanorama = -1;
	
	/** data range minimum */
	protected int m_Min = 0;

	/** data range maximum */
	protected int m_Max = 0;
	
	/** For debugging on Terminal. */
	private static final boolean bDebug = false;

	/**
	 * Constructor initializes fields.
	 * @param cube volume containing the data
	 * @param orient the orientation used for edge drawing
	 * @param container the cube container
	 * @param controller the controller for manipulation coordination
	 * @param position the position of the panel relative to the focused one
	 * @param moduleKey the key of the panel
	 * @param color the color of the panel
	 */
	public SagittalSlicePanel( 
		VoxelCube cube, 
		CubeOrientation orient, 
		AbstractUI container, 
		PanActionController controller, 
		int position, 
		String moduleKey, 
		Color color ) {

		super( controller, moduleKey, container, position, cube, orient, true );
		
		m_Controller = controller;

		/** we follow X */
		m_Dir = CubeOrientation.DIR_X;
		
		m_Color = color;
		BORDER = 1;
		setBackground (Color.RED );

		m_GenerationState = false;
		m_PanAutofocusLayers = null;
		m_PanAutofocusPlane = null;
	}
	
	/** 
	 * Sets the panel size to default values depending on the displayed data size.
	 */
	public void setDefaultSize() {
		
		m_Width = m_Orientation.getSize( m_Orientation.getWidthDir(m_Dir));
		m_Height = m_Orientation.getSize( m_Orientation.getHeightDir(m_Dir));
		m_Depth = m_Orientation.getSize(m_Dir);
		
		m_ZoomFactor = 1.0;
		m_Slice = m_Depth/2;
		setScale();
	}	
	
	/**
	 * Combines panel size and image size to produce a scale factor. If necessary produces a new scale suitable for 
	 * the image to fit into different panel size.
	 * @return <code>true</code> if the scale factor changed
	 */
	public boolean setScale() {

		boolean scaleChanged = false;
		Dimension size = getSize ();
		
		// The border is removed on both sides before fitting. The smaller of the two scales wins,
		// so the whole image fits in both directions.
		double wscale = (size.width * m_ZoomFactor - 2 * BORDER) / m_Width ;
		double hscale = (size.height * m_ZoomFactor - 2 * BORDER) / m_Height;
		
		if ( wscale >= hscale ) {			
			if ( m_ScaleFactor != hscale ) {
				m_ScaleFactor = hscale;
				scaleChanged = true;	
			}
		}
		else {
			if ( m_ScaleFactor != wscale ) {
				m_ScaleFactor = wscale;
				scaleChanged = true;
			}
		}
		
		// The offsets centre the scaled image in the panel and go negative when zoom makes the
		// image larger than the panel. scaleImage and generateScaleCopy use negative offsets to
		// crop.
		m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
		m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
		return scaleChanged;
	}
	
	/**
	 * Takes over the slice state from the slice controller and either regenerates the image or updates the autofocus.
	 * @param source the source triggered the action
	 * @param regen if true regenerate() will be invoked
	 */
	protected void generate(Object source, boolean regen) {

		SliceControllerPan sc = (SliceControllerPan)source;
		m_PanContourPnts = sc.getContourPoints();
		m_Vec3Spline = sc.getCurrentVec3Spline();
		m_PixelSize_mm = sc.getPixelSize();
		
		SliceController.Grid g = sc.getPanelGrid( m_ModuleKey );

		m_Focus = g.getFocus();
		m_VisibleCnt = g.getPanelCnt();

		m_FocusSlice = sc.getCurrentSagittal();
		// The neighbour slice is offset by the panel position times the rounded axial distance in
		// voxels. Example: position -2, distance 1.2 mm and pixel size 0.4 mm give 3 voxels, so
		// the slice is current - 6. Other branches use the sagittal distance instead.
		setSlice( sc.getCurrentSagittal() + m_Position*(int)(sc.getAxialDistance()/m_PixelSize_mm+.5) );
		setScale();

		m_AxialSlice = sc.getCurrentAxial();
		// Axial spacing is stored in voxels, not millimetres, because the painting code multiplies
		// slice indices by scale.
		m_AxialDistance = sc.getAxialDistance()/m_PixelSize_mm;
		
		m_Thickness = sc.getThickness( m_ModuleKey );
		m_PanoramicFocus = sc.getCurrentPanoramic();
		
		m_Min = sc.getDataRangeMin();
		m_Max = sc.getDataRangeMax();
		
		SliceViewOptions opts = sc.getSliceImageOptions( m_Position, m_ModuleKey );
		setSliceViewOptions( opts );
		// Intersections depend on m_Slice, so they are computed only after setSlice.
		calcPanIntersections();

		// The full regeneration redraws the image. Without it, only the autofocus lines are
		// refreshed, because they depend on the range values read above.
		if( regen ) {
			regenerate(true);
		}
		else {
			updatePanoramicAutofocus();
		}
		
		// Cleared last, so that the deferred generation triggered by event 38 runs only once per
		// pending change.
		m_SliceGenerationNeeded = false;
	}
	
	/**
	 * Shows the tool popup if no object is attached and tool popups are allowed.
	 * @param me the received mouse event
	 */
	@Override
	public void handlePopUp( MouseEvent me ) {
		if( !m_Attached && m_AllowToolPop ) {
			Point p = me.getPoint();
			SwingUtilities.convertPointToScreen( p, this );
			m_CubeContainer.showPopup(p, this);
		}
	}
	
	/**
	 * Mouse enters the view. Highlights this sagittal slice.
	 */
	@Override
	public void handleMouseEntering ( ) {
		m_MouseOn = true;
		m_Controller.setHighlitedSagittal( m_Position + m_Focus );
	}
	
	/**
	 * Mouse exits the view. Removes sagittal highlight and repaints.
	 */
	@Override
	public void handleMouseExiting ( ) {
		m_MouseOn = false;
		m_Controller.setHighlitedSagittal( -1 );
		repaint();
	}
	
	/**
	 * Mouse move event. Stores the HU value of the cube under the mouse and repaints.
	 * @param e the received mouse event
	 */
	@Override
	public void handleMouseMove (UserActionAdapter e) {

		if ( m_Cube != null ) {

			Point pnt = e.getPoint();
			// Converts panel pixels back to voxel coordinates before rotating them into cube space
			// for the HU lookup.
			int x = (int)((pnt.x-m_Xoffset) / m_ScaleFactor );
			int y = (int)((pnt.y-m_Yoffset) / m_ScaleFactor );
			// The point is built as (slice, x, y) because this panel follows the X direction, so
			// the slice index is the x coordinate of the cube.
			Point3d rotatedPnt = m_Controller.rotatePoint( new Point3d ( m_Slice, x, y ) );
			m_HU = m_Cube.getHU3x3( rotatedPnt, m_Dir );
			
			repaint(); // paints cursor too
		}
	}
	
	/**
	 * Handles the mouse press(down) event depending on the active action mode. If no annotation is being currently
	 * drawn starts a new annotation. In case of text annotation opens a text dialog and accepts user input.
	 * Right mouse button is used to rotate the image.
	 * @param e the received mouse event
	 * @return <code>true</code> if the event has been consumed
	 */
	@Override
	public boolean handleMousePress( UserActionAdapter e ) {
		
		m_LastMousePoint = e.getPoint();
		boolean inGear = false;
		Point pnt = e.getPoint();
		// From here on, pnt holds image voxel coordinates, not panel pixels. m_LastMousePoint
		// keeps the raw panel point for drag deltas.
		pnt.x = (int)((pnt.x-m_Xoffset) / m_ScaleFactor );
		pnt.y = (int)((pnt.y-m_Yoffset) / m_ScaleFactor );
		
		if ( m_CurrentActionMode == 1 ) { // rotate / move

			if ( e.isRightDown()) {
				if ( rotateCursor != null )
					setCursor ( rotateCursor );
				m_LastMousePoint = e.getPoint();
				inGear = true;
			}
			else if ( e.isLeftDown () ) {
				if ( handCursor != null )
					setCursor ( handCursor );
				inGear = true;
			}
		}
		else if ( m_CurrentActionMode == 3 ) { // length
			
			if ( m_MeasuringOn ) {
				// A right click or a double click ends a polyline length. Any other click adds a
				// vertex.
				if ( e.isRightDown() || ( e.getClickCount () > 1))  {
					m_Controller.storeLength();
					m_MeasuringOn = false;
				}
				else {
					m_CurrentLength.addPoint( pnt );
				}
			}
			else {
				m_CurrentLength = m_Controller.newLength( m_ModuleKey, m_Slice, m_PolyLength );
				m_CurrentLength.setDataDimensions( m_Width, m_Height, -1 );
				m_CurrentLength.addPoint( pnt );
				m_Lengths.add( m_CurrentLength );
				m_MeasuringOn = true;
			}
			repaint();
			inGear = true;
		}
		else if ( m_CurrentActionMode == 2 ) { // angle
			
			if ( m_MeasuringOn ) {
				m_CurrentAngle.addPoint( pnt );
			}
			else {
				m_CurrentAngle = m_Controller.newAngle( m_ModuleKey, m_Slice );
				m_CurrentAngle.setDataDimensions( m_Width, m_Height, -1 );
				m_CurrentAngle.addPoint( pnt );
				m_Angles.add( m_CurrentAngle );
				m_MeasuringOn = true;
			}
			repaint();
			inGear = true;
		}
		else if ( ( m_CurrentActionMode == 4
		||          m_CurrentActionMode == 5 ) ) { // text

			// A text annotation is only placed when the click falls inside the image. Clicks
			// outside are still reported as consumed.
			if( pnt.x >= 0 && pnt.x < m_Width && pnt.y >= 0 && pnt.y < m_Height ) {

				String[] vals = null;
				String inputs = new String();
				
				String input = (String)JOptionPane.showInputDialog( 
					this, null, ImagingLabels.L_AnnotationText, 
					JOptionPane.INFORMATION_MESSAGE, null, vals, inputs );

				// A cancelled or blank entry creates no annotation.
				if ( input != null && !input.trim().equals("") ) {
				
					m_CurrentText = m_Controller.newText(
						m_ModuleKey, m_Slice, 
						m_CurrentActionMode == 4 ? 5 : 6 );
					
					m_CurrentText.setValue( input );
					m_CurrentText.setDataDimensions( m_Width, m_Height, -1 );
					m_CurrentText.addPoint( pnt );
				
					m_Controller.storeText( m_CurrentActionMode == 4 );
				}
				repaint();
			}
			inGear = true;
		}
		else if ( ( m_CurrentActionMode == 6)
		||        ( m_CurrentActionMode == 7)) { // 2D ROI
			
			if ( m_MeasuringOn ) {
				m_Current2DROI.addPoint( pnt, m_WDir, m_HDir );
			}
			else {
				m_Current2DROI = m_Controller.new2DROI( 
					m_ModuleKey, m_Slice, 
					m_CurrentActionMode == 6 ? 7 : 8 );
				m_Current2DROI.setDataDimensions( m_Width, m_Height, -1 );
				m_Current2DROI.addPoint( pnt, m_WDir, m_HDir );
				m_2DROIs.add( m_Current2DROI );
				m_MeasuringOn = true;
			}

			repaint();
			inGear = true;
		}

		return inGear;
	}
	
	/**
	 * Mouse dragged event updates the annotation being drawn.
	 * Right mouse button is used as the rotation (need to drag the mouse) wheel.
	 * @param e the received mouse event
	 * @return <code>true</code> if the event has been consumed.
	 */
	@Override
	public boolean handleMouseDrag( UserActionAdapter e) {
		
		boolean inGear = false;

		if ( e.isRightDown() ) {
			
			if ( m_CurrentActionMode == 1 ) {
				
				m_ShowAnnotations = false;

				double a0 = getAngle ( m_LastMousePoint);
				double a1 = getAngle ( e.getPoint () );
				double da = a1 - a0;

				// The angle difference is first brought into (-2π, 2π) and then into [-π, π], so
				// crossing the ±π boundary of getAngle gives a small rotation instead of a
				// near-full turn.
				while ( da > 2*Math.PI )
					da -= 2*Math.PI;
				while ( da < -2*Math.PI )
					da += 2*Math.PI;
				if ( da > Math.PI )
					da = -2*Math.PI + da;
				if ( da < -Math.PI )
					da = 2*Math.PI + da;
				// The Y direction rotates with the opposite sign from the other directions, so
				// that dragging turns the view the same visual way.
				if( m_Dir != CubeOrientation.DIR_Y ) {
					m_Orientation.rotate( m_Dir, -da );
					m_Orientation.cubeExplored();
				}
				else {
					m_Orientation.rotate( m_Dir, da );
					m_Orientation.cubeExplored();
				}
				inGear = true;
			}
			m_LastMousePoint = e.getPoint ();
		}
		else if( e.isLeftDown() ) {

			if ( m_CurrentActionMode == 1 ) {
				
				m_ShowAnnotations = false;

				// Multiplying by the flip factors keeps a translation consistent with the mouse
				// when the image is mirrored.
				int dx = (e.getPoint ().x - m_LastMousePoint.x)*m_WDir;
				int dy = (e.getPoint ().y - m_LastMousePoint.y)*m_HDir;
				
				if( dx != 0 || dy != 0 )
				{
					m_Orientation.translate( m_Dir, dx, dy );
					m_Orientation.cubeExplored();
				}
			}
			inGear = true;
			m_LastMousePoint = e.getPoint ();
		}

		Point pnt = e.getPoint();
		pnt.x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor );
		pnt.y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor );

		if ( m_CurrentActionMode == 3 ) {
			
			Point3d ctrlPnt = new Point3d();
			ctrlPnt.x = pnt.x;
			ctrlPnt.y = pnt.y;
			ctrlPnt.z = m_Slice;
			m_CurrentLength.replaceLastPnt( pnt );
			repaint();
			inGear = true;
		}
		else if ( m_CurrentActionMode == 2 ) {
			
			Point3d ctrlPnt = new Point3d();
			ctrlPnt.x = pnt.x;
			ctrlPnt.y = pnt.y;
			ctrlPnt.z = m_Slice;
			m_CurrentAngle.replaceLastPnt( pnt );
			repaint();
			inGear = true;
		}

		// This is not an else-if of the branch above, so in ROI modes the ROI update runs even
		// after a length or angle branch. The attached-object move runs only when not drawing an
		// ROI.
		if ( ( m_CurrentActionMode == 6)
		||        ( m_CurrentActionMode == 7 ) ) {

			m_Current2DROI.replaceLastPnt( pnt );
			repaint();
			inGear = true;
		}
		else if ( m_Attached ) {

			m_Drag = true;
			m_AttachedObject.move( pnt );
			repaint();
			inGear = true;
		}
		
		return inGear;
	}

	/**
	 * Mouse released event. Operates on a current annotation.
	 * Right mouse button is used as the rotation (need to drag the mouse) wheel.
	 * @param e the received mouse event
	 */
	@Override
	public void handleMouseRelease( UserActionAdapter e) {
		
		m_ShowAnnotations = true;

		if ( m_CurrentActionMode == 1 ) {

			// cubeTurned is sent only when a drag actually moved or rotated the cube. This keeps a
			// plain click from triggering a turn notification.
			if( m_Orientation.inExploredState() )
				m_Orientation.cubeTurned();
			setCursor ( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR ) );
		}
		else if ( m_CurrentActionMode == 2 ) {
			
			if ( m_CurrentAngle.done() ) {
				m_Controller.storeAngle();
				m_MeasuringOn = false;
			}
		}
		else if ( m_CurrentActionMode == 3 && !m_PolyLength ) { // measuring two points and done
			
			if ( m_CurrentLength.getCtrlCnt() == 2 ) {
				m_Controller.storeLength();
				m_MeasuringOn = false;	
			}
		}
		else if ( ( m_CurrentActionMode == 6)
		||        ( m_CurrentActionMode == 7 ) ) {

			if ( m_Current2DROI.done() ) {
				calculate2DHUStatistics ( m_Current2DROI );
				m_Controller.storeROI( m_CurrentActionMode == 6 );
				m_MeasuringOn = false;
			}
		}
		else if( m_CurrentActionMode != 1 && m_Attached ) {
			if ( m_AttachedObject.moved() ) {
			
				int type = m_AttachedObject.getType();
				if ( type == 3 ) {
					m_Controller.updateLength( (Length2D)m_AttachedObject );
				}
				else if ( type == 4 ) {
					m_Controller.updateAngle( (Angle2D)m_AttachedObject );
				}
				else if ( type == 5
				||        type == 6 ) {
					m_Controller.updateText( (Text2D)m_AttachedObject );
				}
				else if ( type == 7 
				||        type == 8 ) {
					// A movement value of 2 leaves the ROI statistics unchanged. Every other move
					// recomputes them before storing.
					if ( m_AttachedObject.getMovement() != 2 ) {
						calculate2DHUStatistics( (ROI2D)m_AttachedObject );
					}
					m_Controller.updateROI( (ROI2D)m_AttachedObject );
				}
			}
			
			m_AttachedObject.setAttached( false );
			setCursor ( DEFAULT_CURSOR );
			repaint();
		}
		m_Attached = false;
		m_Drag = false;
	}
	
	/**
	 * Mouse press(down) event for the case when no annotation active. A double click on the attached object opens its
	 * dialog, a right click on an activated object changes its color, otherwise an object under the mouse is activated.
	 * @param e the received mouse event
	 * @return <code>true</code> if the event has been consumed
	 */
	@Override
	public boolean handleModelessPress( UserActionAdapter e ) {
		
		boolean inGear = false;
		if ( m_CurrentActionMode != 1 ) {

			Point pnt = e.getPoint();
			// Hit testing here uses unscaled panel offsets, and the scale factor is passed to
			// contains instead.
			pnt.x -= m_Xoffset;
			pnt.y -= m_Yoffset;

			if ( ( m_AttachedObject != null ) && m_AttachedObject.contains ( pnt, m_ScaleFactor, 0 ) ) {
				if ( e.getClickCount () > 1 ) {
					m_AttachedObject.setAttached( false );
					repaint();
					openDialog();
					inGear = true;
				}
			}

			if ( e.isRightDown() 
			&& ( m_AttachedObject != null )
			&& m_AttachedObject.activated() ) {

				if ( m_AttachedObject.getType() != 2 ) {
					inGear = true;
					colorChangeAction( m_Controller );
				}
			}
			else {
				activateObject ( pnt, e.isShiftDown () );
				if ( m_Attached ) {
					setCursor( crossHairCursor );
					inGear = true;
				}
			}
		}
		
		return inGear;
	}

	/**
 	 * Interprets the action mode change for the indicator toggles (show/hide axial, panoramic, contour and autofocus
 	 * lines) and the ROI tools.
 	 * @param event the received action mode change event
 	 */
	@Override
	public void actionModeChangePerformed( ActionModeChangeEvent event ) {

		super.actionModeChangePerformed( event );
		
		int id = event.getID();
		boolean on = event.on ();
		
		m_ResetScaleCopy = true;
		m_GrayScaleCopy = null;
		
		if ( id == 8 ) {
			m_ShowPanContour = on;
		}
		else if ( id == 13 ) {
			m_ShowAxial = on;
		}
		else if ( id == 33 ) {
			m_ShowAllAxial = on;
		}
		else if ( id == 12 ) {
			m_ShowPanoramic = on;
		}
		else if ( id == 72 ) {
			m_ShowPanoramicAutofocus = on;
		}
		else if ( id == 73 ) {
			m_ShowPanoramicAutofocusLayers = on;
		}
		else if ( ( id == 6 )
		||        ( id == 7 ) ) {
			
			// While the ROI tool is active, mode 0 blocks the other annotation handlers. Turning
			// it off restores the earlier mode.
			if ( on ) {
				m_CurrentActionMode = 0;
			}
			else {
				m_CurrentActionMode = m_PreviousActionMode;
			}
		}

		repaint();
	}
	
	/**
	 * Reacts to slice changes by triggering regenerate() (state initialized) or invalidating status.
	 * @param event the received slice change event
	 */
	public void sliceChangePerformed( SliceChangeEvent event ) {
		
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		
		if( id == 38 ) {
			
			// Event 38 only catches up on work that was deferred while generation was off.
			if( m_GenerationState && m_SliceGenerationNeeded ) {
				generate( event.getSource(), true );
			}
		}
		else if( id == 40 || id == 41 ) {
			
			SliceControllerPan sc = (SliceControllerPan)event.getSource();
			m_Min = sc.getDataRangeMin();
			m_Max = sc.getDataRangeMax();
			
			/** need to update the autofocus since it depends on the ranges */
			updatePanoramicAutofocus(); // repaints automatically
		}
		else if( id == 5
				|| id == 0
				|| id == 6
				|| id == 16 ) {
			
			if( m_GenerationState ) {
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				m_PanContourPnts = sc.getContourPoints();
				m_Vec3Spline = sc.getCurrentVec3Spline();

				m_FocusSlice = sc.getCurrentSagittal();
				m_Distance = sc.getSagittalDistance()/m_PixelSize_mm;
				setSlice( sc.getCurrentSagittal() + m_Position*(int)(m_Distance+.5) );
				m_AxialSlice = sc.getCurrentAxial();
				m_AxialDistance = sc.getAxialDistance()/m_PixelSize_mm;
				m_PanoramicFocus = sc.getCurrentPanoramic();
				m_Min = sc.getDataRangeMin();
				m_Max = sc.getDataRangeMax();

				calcPanIntersections();
				updatePanoramicAutofocus();
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if( id == 18 ) {
			
			SliceControllerPan sc = (SliceControllerPan)event.getSource();
			m_Thickness = sc.getThickness( m_ModuleKey );
			m_DataAvailable = true;
			setDefaultSize();
	
			if( m_GenerationState ) {
				m_PanContourPnts = sc.getContourPoints();
				m_Vec3Spline = sc.getCurrentVec3Spline();
				m_PixelSize_mm = sc.getPixelSize();

				m_FocusSlice = sc.getCurrentSagittal();
				m_Distance = sc.getSagittalDistance()/m_PixelSize_mm;
				setSlice( sc.getCurrentSagittal() + m_Position*(int)(m_Distance+.5) );
				m_AxialSlice = sc.getCurrentAxial();
				m_AxialDistance = sc.getAxialDistance()/m_PixelSize_mm;
				m_PanoramicFocus = sc.getCurrentPanoramic();

				calcPanIntersections();
				regenerate(true);
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if( id == 3 ) {
			
			m_LastView = null;
			
			/** panels other than the focused one defer generation while the change is ongoing */
			if( m_Position != 0 && changeOn ) {
				
				m_SliceGenerationNeeded = true;
			}
			else if( m_GenerationState ) {
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				m_PanContourPnts = sc.getContourPoints();
				m_Vec3Spline = sc.getCurrentVec3Spline();

				m_FocusSlice = sc.getCurrentSagittal();
				m_Distance = sc.getSagittalDistance()/m_PixelSize_mm;
				setSlice( sc.getCurrentSagittal() + m_Position*(int)(m_Distance+.5) );
				m_AxialDistance = sc.getAxialDistance()/m_PixelSize_mm;
				m_PanoramicFocus = sc.getCurrentPanoramic();

				calcPanIntersections();
				m_DataAvailable = true;
				m_Thickness = sc.getThickness( m_ModuleKey );
				setScale();
				updatePanoramicAutofocus();
				// During an ongoing change, regenerate(false) is used. The final event sends a
				// full regeneration.
				regenerate(!changeOn);
			}
		}
		else if( id == 2
				|| id == 17 ) {
			
			if( m_GenerationState ) {
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				m_AxialSlice = sc.getCurrentAxial();
				m_AxialDistance = sc.getAxialDistance()/m_PixelSize_mm;
				m_Min = sc.getDataRangeMin();
				m_Max = sc.getDataRangeMax();
				m_PanoramicFocus = sc.getCurrentPanoramic();
				repaint();
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if( id == 13 ) {
			
			if( m_GenerationState ) {
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				m_AxialDistance = sc.getAxialDistance()/m_PixelSize_mm;
				repaint();
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if( id == 12 ) {
			
			SliceControllerPan sc = (SliceControllerPan)event.getSource();
			m_Thickness = sc.getThickness( m_ModuleKey );
			if( m_GenerationState ) {
				regenerate(true);
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if( id == 8 ) {
			
			if( !changeOn ) {
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				// Only the module with the PS key reacts to this event.
				if( m_ModuleKey.equals( "PS" ) ) {
					m_Thickness = sc.getThickness( m_ModuleKey );
					setSliceViewOptions( event );
					if( m_GenerationState ) {
						regenerate(true);
					}
					else {
						m_SliceGenerationNeeded = true;
					}
				}
			}
		}
		else if( id == 21 ) {
			
			if( m_GenerationState ) {
				regenerate(true);
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if( id == 19 ) {
			
			if( m_GenerationState ) {
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				regenerate(true);
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if( id == 22 ) {
			
			/** clears the annotations */
			if( m_MouseOn || m_Position == 0 ) {
				// Only the panel under the mouse, or the focused panel, clears its annotations.
				// This keeps one clear request from wiping every panel. ROIs are not cleared here.
				m_Lengths = new Vector<>();
				m_Angles = new Vector<>();
				m_Texts = new Vector<>();
				m_I2d = null;
				m_N2d = null;
				if( m_GenerationState ) {
					regenerate(false);
				}
				else {
					m_SliceGenerationNeeded = true;
				}
			}
		}
		else if( id == 20 ) {
			
			resetImage();
			m_GenerationState = false;
			m_Vec3Spline = new ArrayList<>();
		}
		else if( id == 27 ) {
			
			SliceControllerPan sc = (SliceControllerPan)event.getSource();
			m_FocusSlice = sc.getCurrentSagittal();
			setSlice( sc.getCurrentSagittal() + m_Position*(int)(sc.getAxialDistance()/m_PixelSize_mm+.5) );
			m_WDir = 1;
			m_HDir = 1;
			setDefaultSize();
			if( m_GenerationState ) {
				regenerate(true);
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if( id == 28 ) {
			
			m_ResetScaleCopy = true;
			m_GrayScaleCopy = null;
			// A full regeneration is needed only when the scale actually changed. Otherwise a
			// repaint of the cached copy is enough.
			if( setScale() ) {
				if( m_GenerationState ) {
					regenerate(true); // we have a new scaled show
				}
				else {
					m_SliceGenerationNeeded = true;
				}
			}
			else {
				if( m_GenerationState ) {
					repaint();
				}
			}		
		}
		else if( id == 29 ) {
			
			SliceControllerPan sc = (SliceControllerPan)event.getSource();
			String moduleKey = event.getKey();
			if( m_ModuleKey.equals( moduleKey ) ) {
				
				if( m_GenerationState ) {

					SliceController.Grid g = sc.getPanelGrid( moduleKey );
					m_Focus = g.getFocus();
					m_VisibleCnt = g.getPanelCnt();
					setScale();
	
					m_FocusSlice = sc.getCurrentSagittal();
					setSlice( sc.getCurrentSagittal() + m_Position*(int)(sc.getAxialDistance()/m_PixelSize_mm+.5) );
					m_PanoramicFocus = sc.getCurrentPanoramic();
					regenerate(true);
				}
				else {
					m_SliceGenerationNeeded = true;
				}
			}
			else {
				// Grid changes of the panoramic (PP) and axial (PA) modules only change which
				// indicator lines are drawn, so a repaint is enough.
				if( moduleKey.equals( "PP" ) ) {

					SliceController.Grid g = sc.getPanelGrid( moduleKey );
					m_VisiblePanoramaCnt = g.getPanelCnt();
					m_FocusPanorama = g.getFocus();
					if( m_GenerationState ) {
						repaint();
					}
				}
				else if( moduleKey.equals( "PA" ) ) {

					SliceController.Grid g = sc.getPanelGrid( moduleKey );
					m_VisibleAxialCnt = g.getPanelCnt();
					m_FocusAxial = g.getFocus();
					if( m_GenerationState ) {
						repaint();
					}
				}
			}
		}
		else if( id == 15 ) {

			SliceControllerPan sc = (SliceControllerPan)event.getSource();
			m_LastView = null;
			
			if( m_GenerationState && !changeOn ) {
			
				m_FocusSlice = sc.getCurrentSagittal();
				m_Distance = sc.getSagittalDistance()/m_PixelSize_mm;
				setSlice( sc.getCurrentSagittal() + m_Position*(int)(m_Distance+.5) );
				regenerate(true);
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		/* ******************************************************
		***                 mouse on other panel              ***
		****************************************************** */
		else if( id == 37 ) {
			
			if( m_GenerationState ) {
				
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				boolean paint = false;
				
				// Highlighting matters only when several lines of that kind are visible.
				if( m_VisibleAxialCnt > 1 ) {
					
					m_HighlightedAxial = sc.getHighlitedAxial();
					paint = true;
				}
				
				if( m_VisiblePanoramaCnt > 1 ) {
					
					m_HighlightedPanorama = sc.getHighlitedPanorama();
					paint = true;
				}
				
				if( paint ) {
					repaint();
				}
			}
		}
		/* ******************************************************
		***           Sub selection of image changed          ***
		****************************************************** */
		else if( id == 42 && m_GenerationState && isEventForMe( event ) ) {
			
	        debugPanel( " SLICE_SUB_CHANGE " );
	
			setSliceViewOptions( event );
			
			if( m_GenerationState ) {
				if( changeOn ) {
					regenerate(false);
				}
				else {
					regenerate(true);
				}
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
	}

    /**
     * Makes the mouse wheel step the sagittal slice.
     */
	@Override
	public void setLayerAdjMode() {
		
		// Removes all wheel listeners so that only the slice-stepping listener stays active.
		for ( MouseWheelListener lsn : getMouseWheelListeners() ) {
			removeMouseWheelListener( lsn );
		}
		
		if ( m_LayerMouseWheelListener == null ) {
			
			m_LayerMouseWheelListener = new MouseWheelListener () {
				
				public void mouseWheelMoved( MouseWheelEvent mwe ) {

					if ( mwe.getWheelRotation() > 0 ) {
						
						// The wheel steps the focused slice by 4 voxels. Steps that would leave
						// [0, m_Depth) are ignored, not clamped.
						int slice = (int) ( m_FocusSlice - 4 );
						if ( slice >= 0 ) {
							m_Controller.setSagittalSlice( slice, false );
						}
					}
					else {
						
						int slice = (int) ( m_FocusSlice + 4 );
						if ( slice < m_Depth ) {
							m_Controller.setSagittalSlice( slice, false );
						}
					}
				}
			};
		}
		
		m_MouseWheelListener = m_LayerMouseWheelListener;
		addMouseWheelListener( m_MouseWheelListener );
	}
	
	private void calcPanIntersections() {
		
		if( m_Vec3Spline == null ) {
			return;
		}
		if( m_PanContourPnts == null || m_PanContourPnts.length == 0 ) {
			return;
		}
		
		Vector<Point2d> tmp = new Vector<Point2d>();
		
		//
		// contour points
		//
		for( int i=0; i<m_PanContourPnts.length; i++ ) {
			// Points within 1.5 voxels of the current slice along x count as lying on this
			// sagittal plane. A narrower window can miss a sampled contour point between two
			// slices, and a wider one makes the lines thicker.
			if( Math.abs( m_PanContourPnts[i].x - m_Slice ) < 1.5) {
				tmp.add( m_PanContourPnts[i] );
			}
		}
		tmp = optimizeLines(tmp);
		m_ContourLines = new int[ tmp.size() ];
		for(int i = 0; i < tmp.size(); i++) {
			// The contour is drawn as vertical lines, so only the y coordinate (rounded to the
			// nearest pixel) is kept per intersection. Example: y = 12.6 gives line 13.
			m_ContourLines[i] = (int)( tmp.get(i).y + 0.5 );
		}

		//
		// panoramic slice
		//
		tmp = new Vector<Point2d>();
		for( Vec3[] p : m_Vec3Spline ) {
			if( Math.abs( p[0].x - m_Slice ) < 1.5 ) {
				tmp.add( new Point2d( p[0].x, p[0].y ) );
			}
		}
		tmp = optimizeLines(tmp);
		m_PanoramicLines = new int[ tmp.size() ];
		for(int i = 0; i < tmp.size(); i++) {
			m_PanoramicLines[i] = (int)( tmp.get(i).y + 0.5 );
		}
	}
	
	/**
	 * Find all intersection points of given vec3 Splines and the current sagittal plane m_Slice.
	 * The found points are reduced with optimizeLines().
	 * @param vec3Spline vec3 Spline for which the intersection should to be found.
	 * @return the intersection points as (y, z) pairs
	 */
	private Vector<Point2d> calcPanIntersections(ArrayList<Vec3[]> vec3Spline) {
		Vector<Point2d> intersectionPoints = new Vector<Point2d>();
		
		//
		// panoramic/autofocus planes
		//
		for( int i=0; i<vec3Spline.size(); i++ ) {
			Vec3[] p = vec3Spline.get(i);
			//keep y and z
			if (Math.abs(p[0].x - m_Slice) < 1.5) {
				// The panel plane is spanned by y and z, so the intersection is stored as (y, z).
				// x is dropped after the 1.5-voxel test.
				Point2d pnt = new Point2d(p[0].y, p[0].z);
				intersectionPoints.add(pnt);
			}
		}
		
		//easier to hand over and get points as Vector, so optimize here
		intersectionPoints = optimizeLines(intersectionPoints);
		return intersectionPoints;
	}
	
	private void calcPanIntersections3D() {
		
		Vector<Point2d> autofocusPlane = new Vector<Point2d>();
		Vector<Point2d> autofocusLayers = new Vector<Point2d>();
		m_PanoramicLinesLayers = null;
		m_PanoramicLinesAutofocus = null;
		// With autofocus off, or with no layer data, both arrays stay null. paintPanoramas then
		// skips the layer and autofocus drawing.
		if( !m_Controller.getPanoramicAutofocus()
			|| m_PanAutofocusLayers == null
			|| m_PanAutofocusPlane == null
			|| m_PanAutofocusLayers.isEmpty() 
			|| m_PanAutofocusLayers.get(0).isEmpty() ) {
			return;
		}
		
		//
		// panoramic autofocus layers
		//
		int k = 0;
		for( ArrayList<Vec3[]> vec3Spline : m_PanAutofocusLayers ) {
			
			//calculate the intersections first...
			Vector<Point2d> points = calcPanIntersections(vec3Spline);
			for (Point2d pnt: points) {
				//... and only then truncate the points to whole pixels
				Point2d newpnt = new Point2d((int)pnt.x, 0);
				autofocusLayers.add(newpnt);
			}
		}
		
		//transform all points into an array used in paintPanorama method
		m_PanoramicLinesLayers = new int[autofocusLayers.size()];
		for(int i = 0; i < autofocusLayers.size(); i++) {
			double y = autofocusLayers.get(i).x;
			m_PanoramicLinesLayers[i] = (int)y;
		}
			
		//
		// panoramic autofocus plane
		//
		for( ArrayList<Vec3[]> vec3Spline : m_PanAutofocusPlane ) {
			//calculate the intersections first...
			Vector<Point2d> points = calcPanIntersections(vec3Spline);
			for (Point2d pnt: points) {
				//... and only then truncate the points to whole pixels
				Point2d newpnt = new Point2d((int)pnt.x, (int)pnt.y);
				autofocusPlane.add(newpnt);
			}
		}
		//transform all points into an array used in paintPanorama method
		m_PanoramicLinesAutofocus = new Point2d[autofocusPlane.size()];
		for(int i = 0; i < autofocusPlane.size(); i++) {
			double x = autofocusPlane.get(i).x;
			double y = autofocusPlane.get(i).y;
			Point2d np = new Point2d(x, y);
			m_PanoramicLinesAutofocus[i] = np;
		}
		return;
	}

	/**
	 * Reduces each group of neighboring intersections to the single intersection closest to the current slice.
	 * @param lines List of found intersections which needs to be optimized.
	 * @return Optimized List.
	 */
	private Vector<Point2d> optimizeLines(Vector<Point2d> lines) {
		// Groups consecutive points whose y differs by less than 3 px and keeps, per group, the
		// point whose x is nearest to m_Slice. Example: y values 10, 11, 12, 40, 41 give two
		// groups, so two points come back. Input order matters, since grouping only looks at the
		// previous point.
		Vector<Point2d> optimalLines =  new Vector<Point2d>();
		if (lines.size() == 0 || lines == null)
			return optimalLines;
		else if ( lines.size() == 1)
			return lines;
		else {
			Point2d previous = null;
			double minDist = 0;
			Point2d selected = null;
			for (int i = 0; i < lines.size(); i++) {
				if (previous == null) {
					previous = lines.get(i);
					minDist = Math.abs(previous.x - m_Slice);
					selected = previous;
				} else {
					Point2d current = lines.get(i);
					double dist = Math.abs(current.x - m_Slice);
					double yDist = Math.abs(previous.y - current.y); //the "right" value cannot jump too far
					if (yDist < 3) { // difference less than 3px
						if (dist < minDist) {
							selected = current;
							minDist = dist;
						}
						previous = current;
					} else { // if the distance is too high, this normally means that we jumped to a "wrong" point.
						// A y jump of 3 px or more closes the current group. The point that caused
						// the jump is not kept as the next group's start: previous becomes null
						// and the following point starts the new group.
						optimalLines.add(selected);// add the selected min, remove this as previous point and restart
						previous = null;
					}
				}
			}
			//end of loop, add the last selected point
			if (selected != null) {
				optimalLines.add(selected);
			}
			return optimalLines;
		}
	}
	
	/**
	 * Gives a new image scaled according to the slice scale and offsets.
	 * @param bi image to scale
	 * @param interpolate if <code>true</code> the image is interpolated when scaled
	 * @param crop if <code>true</code> image it is cropped at the sub area visible on the panel
	 * @return the scaled image
	 */
	@Override
	public BufferedImage scaleImage( BufferedImage bi, boolean interpolate, boolean crop ) {

		if ( m_ScaleFactor > 0.0d ) {
			
			BufferedImage buff = bi;
			// No crop is needed when the image fits, or when cropping is not wanted. The full
			// image size is recorded as the sub-image area.
			if ( m_Xoffset >= 0 && m_Yoffset >= 0 || !crop ) {
				m_SubImageXOff = 0;
				m_SubImageYOff = 0;
				m_SubImageWidth = bi.getWidth();
				m_SubImageHeight = bi.getHeight();
			}
			else {
				
				// A negative offset means the scaled image overflows the panel. The overflow on
				// each side, converted back to voxels, is removed symmetrically. Example: offset
				// -41, border 1 and scale 2 give 20 voxels cut from each side.
				int xoff = (int) ( ( Math.abs( m_Xoffset ) - BORDER ) / m_ScaleFactor );	
				int yoff = (int) ( ( Math.abs( m_Yoffset ) - BORDER ) / m_ScaleFactor );

				if ( m_Xoffset >= 0 ) 
					xoff = 0;
				if ( m_Yoffset >= 0 )
					yoff = 0;

				// The sub-image area is recorded so that later mapping can account for the cropped
				// origin.
				buff = bi.getSubimage( xoff, yoff, bi.getWidth() - 2 * xoff, bi.getHeight () - 2 * yoff );
				m_SubImageXOff = xoff;
				m_SubImageYOff = yoff;
				m_SubImageWidth = bi.getWidth() - 2 * xoff;
				m_SubImageHeight = bi.getHeight () - 2 * yoff;
			}
			return ImageTools.scaleImage( buff, m_ScaleFactor, ( interpolate ? 2 : 1 ) );
		}
		return bi;
	}
	
	/**
	 * Gives the extent of the third dimension 
	 * @return the extent of the third dimension
	 */
	public int getDepth() {
		return m_Depth;
	}

	/**
	 * Renders the slice image and the rulers into the scale copy.
	 */
	@Override
	protected void generateScaleCopy() {
		
		Graphics2D sg2 = null;
		int width = getWidth();
		int height = getHeight();
		
		// The buffer is reallocated only when the panel size changes. Otherwise it is cleared to
		// black and reused.
		if ( m_ScaleCopy == null || 
			( m_ScaleCopy.getWidth() != width)
		||  ( m_ScaleCopy.getHeight() != height) ) {
			m_ScaleCopy = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		}
		else {
			
			sg2 = m_ScaleCopy.createGraphics (); // save drawing ops
			sg2.setColor( Color.BLACK );
			sg2.fillRect( 0, 0, getWidth(), getHeight() );
		}

		if ( sg2 == null ) {
			sg2 = m_ScaleCopy.createGraphics ();
		}
		
		m_ResetScaleCopy = false;
		
		// A negative offset means the image was cropped in scaleImage, so that axis is drawn from
		// the border.
		if ( m_Xoffset >= 0 && m_Yoffset >= 0 ) {
			sg2.drawImage( m_Image, BORDER + m_Xoffset, BORDER + m_Yoffset, m_Image.getWidth(), m_Image.getHeight(), null);
		}
		else if ( m_Yoffset < 0 && m_Xoffset > 0 ) {
			sg2.drawImage( m_Image, BORDER + m_Xoffset, BORDER, m_Image.getWidth(), m_Image.getHeight(), null);
		}
		else if ( m_Yoffset > 0 && m_Xoffset < 0 ) {
			sg2.drawImage( m_Image, BORDER, BORDER + m_Yoffset, m_Image.getWidth(), m_Image.getHeight(), null);
		}
		else {
			sg2.drawImage( m_Image, BORDER, BORDER, m_Image.getWidth(), m_Image.getHeight(), null);
		}
		
		paintScale( sg2, m_ScaleFactor, false, true ); // rulers (no print)
		sg2.dispose();
}
	
	/**
	 * Draws the panel. Only needs if image has been received and is being shown and the generation is on.
	 * Draws cursor(s) and  annotations if applicable. Depending on the update rate the scale copy generation is repeated
	 * before painting.
	 * @param g graphics context of the panel
	 */
    @Override
	public void paint ( Graphics g ) {
    	
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        g2.setColor ( Color.BLACK );
        g2.fillRect( 0, 0, getWidth(), getHeight() ); // overpaint
		
		// Nothing but black is shown until image data exists and generation is on.
		if ( m_Image == null || !m_DataAvailable || !m_GenerationState ) {
			return;
		}
		
		if ( m_ScaleCopy == null || m_ResetScaleCopy ) {
			generateScaleCopy();
		}
		
        // The quick-shot state shows an inverted copy without changing the cached scale copy.
        g2.drawImage( ( m_Quickshot ? ImageTools.invertImage( m_ScaleCopy ) : m_ScaleCopy), 0, 0, null);
		
        boolean measuring = false;
        if ( ( m_CurrentActionMode == 2 ) 
        ||   ( m_CurrentActionMode == 3 ) ) {
        	measuring = true;
        }

		if ( !m_ClearView ) {
			
			paintAccessories( g2, m_Xoffset, m_Yoffset, false, true ); 
			paintCursors( g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null ); // visual indicators
			if ( m_ShowNumbers ) {
		        CubeOrientation.paintScaleText( g2, m_ScaleFactor, 10, 17 );
			}
			paintOrientationLabels( g2, getWidth(), getHeight(), 0, 1, 1 );
		}
		else if ( measuring ) {
			paintAccessories( g2, m_Xoffset, m_Yoffset, false, true ); 
		}

		super.paint(g); // Panel:bypass AbstractView - paints children, i.g. current annotation
	}
    
    /**
     * For better repainting do not call UI delegate class. Overrides doing nothing here.
     * @param g graphics context of the panel
     */
    @Override
    public void paintComponent(Graphics g){
    }

    /**
     * Draws rules.
     * @param g graphics context of the panel
     * @param scale scale factor
     * @param print set true if this is called for printing
     * @param color set true if this is called for coloring
     */
	@Override
	public void paintScale ( Graphics2D g, double scale, boolean print, boolean color ) {

		if ( !m_ClearView && m_ShowRulers ) {
			
			if ( color ) {
				g.setColor ( getColor() );
			}
			else {
				g.setColor ( Color.WHITE );
			}
			
			int x1,x2,y1,y2;

			if ( print ) {
				
				int height = m_Height;
				int width = m_Width;
				
				y1 = 0;
				y2 = height-1;
				x1 = 0;
				x2 = width-1;
				
				g.drawLine( x1, y1, x1, y2 );
				g.drawLine( x1, y1, x2, y1 );
				g.drawLine( x2, y1, x2, y2 );
				g.drawLine( x1, y2, x2, y2 );
			}
			else {
				int height = getHeight ();
				int width = getWidth ();
				
				y1 = BORDER;
				y2 = height-BORDER;
				x1 = BORDER;
				x2 = width-BORDER;
			}

			double mmUnit = -1; 
			// Rulers need a positive pixel size. mmUnit is the number of screen pixels per
			// millimetre.
			if ( m_PixelSize_mm > 0.000001 ) {
				mmUnit = m_ScaleFactor*(1.0/m_PixelSize_mm);
			}

			if ( mmUnit > 0 && m_Image != null ) {
				
				int w = m_Image.getWidth();
				int h = m_Image.getHeight();

				if ( m_Xoffset < 0 ) {
					// When the image is panned left, the ruler starts at the first millimetre that
					// is visible. firstTick is the pixel shift that aligns it with that value.
					double xv = -1 * m_Xoffset / mmUnit;
					int xValPos = (int)(xv + .5 );
				    int firstTick = (int)( ( xValPos - xv )*mmUnit );
					paintScaleX( g, xValPos, firstTick, getHeight() - 2 * BORDER, w, 1.0, color, mmUnit, false );
				}
				else {
					paintScaleX( g, 0, m_Xoffset, getHeight() - 2 * BORDER, w, 1.0, color, mmUnit, false );
				}
				
				// The y ruler counts from the image height in millimetres, so labels decrease
				// downward.
				double yv = m_Height * m_PixelSize_mm;
				if ( m_Yoffset < 0 ) {
					yv += m_Yoffset / mmUnit;
				    int yValPos = (int)(yv + .5 );
				    int firstTick = (int)( ( yv - yValPos )*mmUnit );
					paintScaleY( g, yValPos, BORDER, firstTick, getHeight() - 2 * BORDER, 1.0, color, mmUnit, false );
				}
				else {
				    int yValPos = (int)(yv + .5 );
					paintScaleY( g, yValPos, BORDER, m_Yoffset, h, 1.0, color, mmUnit, false );
				}
			}
		}
	}
    
    /**
	 * Activates relevant paint methods.
     * @param g graphics context of the panel
     * @param scale scale factor
     * @param xOffset x offset of the base image
     * @param yOffset y offset of the base image
	 * @param print <code>true</code> if painting for print
	 * @param colorPrint true if this is called for coloring output
     * @param hideList hide cursors
     */
	@Override
	public void paintCursors( Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorPrint, boolean[] hideList  ) {
		
		if ( !m_ClearView ) {

			paintAxials( g, scale, xOffset, yOffset, print, colorPrint );
			paintPanoramas( g, scale, xOffset, yOffset, print, colorPrint );
			
			/** Focus ordinal */
			if ( m_ShowNumbers ) {

				// An ordinal is shown only when there are several panels to tell apart, or in
				// full-range print.
				if ( m_VisibleCnt > 1 || m_FullRangePrint ) {
					String str;
					if ( m_FullRangePrint ) 
						str = "" + m_FullRangePrintPosition;
					else 
						str = "" + ( m_Focus + m_Position + 1 );

					int strw = g.getFontMetrics().stringWidth ( str );

					Color color = colorPrint ? CubeOrientation.SAGITTAL : Color.DARK_GRAY;
					int x, y;
					if ( print ) {
						x = (int) ( m_Width * scale + .5 ) + xOffset - 8;
						y = yOffset + 15;
					}
					else {
						x = getWidth() - 8;
						y = 15;
					}
					
					CubeOrientation.paintOrdinalText( g, str, x - strw, y, color );
				}
				
				//paints density value;
				if( m_MouseOn && !print ) {
					CubeOrientation.paintHUText( g, m_HU, getWidth()-61, getHeight()-31);
				}
			}
		}
	}
	
    /**
     * Draws the axial slice indicator lines and their index labels.
     * @param g graphics context of the panel
     * @param scale scale factor
     * @param xOffset x offset of the base image
     * @param yOffset y offset of the base image
	 * @param print <code>true</code> if painting for print
	 * @param color true if this is called for coloring output
     */
	protected void paintAxials( Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color  ) {

		if( m_FullRangePrint ) {
			return;
		}
		
		int prevY = -1;
		Color c, labelColor;
		if ( !color ) {
			c = Color.WHITE;
			labelColor = Color.DARK_GRAY;
		}
		else {
			c = CubeOrientation.AXIAL;
			labelColor = CubeOrientation.AXIAL;
		}
		
		g.setStroke ( new BasicStroke(1f) );
		
		if ( m_HighlightedAxial == m_FocusAxial ) {
			g.setColor ( Color.WHITE );
		}
		else {
			g.setColor ( c );
		}
		
		/** This might be called for print without paint() - so need to check enough space */
		int tickLen = 30;
		int x1,x2;
		if ( print ) {
			x1 = xOffset;
			x2 = (int) ( m_Width * scale ) + xOffset;
			tickLen = (int)( m_Width * scale / 16. + .5 );
		}
		else {
			x1 = 2;
			x2 = getWidth() - 2;
		}
		
		int y1, y2;
		y1 = y2 = (int) ( m_AxialSlice * scale ) + yOffset;
		
		if ( m_ShowAxial ) {
			g.drawLine( x1, y1, x2, y2 );
		}
		else {
			g.drawLine( x1, y1, x1 + tickLen, y2 );
			g.drawLine( x2 -tickLen, y1, x2, y2 );
		}
		
		if ( m_ShowNumbers && ( m_VisibleAxialCnt > 1 ) ) {
			// paintAxialLabel skips labels closer than 10 px to the last painted one. prevY is
			// moved only when a label is actually painted.
			if ( paintAxialLabel( g, m_FocusAxial+1, x2, y1, prevY, labelColor ) )
				prevY = y1 + 4;
		}
		
		// not focused axials
		if ( !color ) {
			c = Color.LIGHT_GRAY;
		}
		else if ( !print )  {
			 c = CubeOrientation.SECONDARY_AXIAL;
		}

		// Axials before the focused one are drawn at decreasing slice positions. Index 0 is
		// excluded by the slice > 0 test.
		for (int i = 1; i < m_FocusAxial+1; ++i) {
			
			int slice = m_AxialSlice - i * (int) ( m_AxialDistance + .5 );
			
			// The slice is compared against the cube size in x, even though it is drawn on the
			// vertical axis.
			if ( slice > 0  && slice < m_Cube.getSizeX() ) {

				if ( m_HighlightedAxial == ( m_FocusAxial - i ) ) {
					g.setColor ( Color.WHITE );
				}
				else {
					g.setColor ( c );
				}
				
				y1 = y2 = (int) (slice *  scale) + yOffset;

				if ( m_ShowAllAxial && m_ShowAxial ) {
					g.drawLine( x1, y1, x2, y2 );
				}
				else {
					g.drawLine( x1, y1, x1 + tickLen, y2 );
					g.drawLine( x2 -tickLen, y1, x2, y2 );
				}
				
				if ( m_ShowNumbers ) {
					if ( paintAxialLabel( g, m_FocusAxial - i + 1, x2, y1, prevY, labelColor ) )
						prevY = y1 + 4;
				}
			}
		}
		
		// Axials after the focused one. Only the upper bound is checked, since these slices
		// increase from the focus.
		int nextCnt = m_VisibleAxialCnt - m_FocusAxial;
		
		for (int i = 1; i < nextCnt; ++i) {

			int slice = m_AxialSlice + i * (int) ( m_AxialDistance + .5 );
			
			if ( slice < m_Cube.getSizeX() ) {

				if ( m_HighlightedAxial == ( m_FocusAxial + i ) ) {
					g.setColor ( Color.WHITE );
				}
				else {
					g.setColor ( c );
				}
				
				y1 = y2 = (int) (slice * scale) + yOffset;
				
				if ( m_ShowAllAxial && m_ShowAxial ) {
					g.drawLine( x1, y1, x2, y2 );
				}
				else {
					g.drawLine( x1, y1, x1 + tickLen, y2 );
					g.drawLine( x2 -tickLen, y1, x2, y2 );
				}
				
				if ( m_ShowNumbers ) {
					if ( paintAxialLabel( g, m_FocusAxial + i + 1, x2, y1, prevY, labelColor ) )
						prevY = y1 + 4;
				}
			}
		}
	}
	
	/**
	 * Paints single index label unless it is too close to the previous one.
	 * @param g graphics context of the panel
	 * @param axial the index of the axial line(slice)
	 * @param x the x position of the label
	 * @param y the y position of the label
	 * @param prevY the y position of the previous label
	 * @param color the label color
	 * @return <code>true</code> if the label was painted
	 */
	private boolean paintAxialLabel( Graphics2D g, int axial, int x, int y, int prevY, Color color ) {
		
		boolean paint = false;
		String str = "" + axial;
		if ( prevY < 0 ) {
			paint = true;
		}
		else {
			int dist = Math.abs(prevY - y);
			if ( dist > 10 ) {
				paint = true;
			}
		}
		
		if ( paint ) {
			int strw = g.getFontMetrics().stringWidth ( str );
			CubeOrientation.paintOrdinalText( g, str, x - 4 - strw, y + 4, color);
		}
		return paint;
	}
	
	/**
	 * Paints the panoramic slice, autofocus and contour intersection lines.
	 * @param g graphics context of the panel
     * @param scale scale factor
     * @param xOffset x offset of the base image
     * @param yOffset y offset of the base image
	 * @param print <code>true</code> if painting for print
	 * @param colorImg true if this is called for coloring output
	 */
	private void paintPanoramas( Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg ) {

		if( m_FullRangePrint ) {
			return;
		}

		int tickLen = 30;
		Color color;
		Color labelColor;
		
		if ( !colorImg ) {
			color = Color.LIGHT_GRAY;
			labelColor = Color.DARK_GRAY;
		}
		else {
			color = CubeOrientation.PANORAMA;
			labelColor = CubeOrientation.PANORAMA;
		}
		
		if ( print ) {
			/** This is called for print without paint */
			tickLen = (int)( m_Height * scale / 16. + .5 );
			
			g.setColor ( color );
			// The print branch checks m_PanoramicLines for null in the loop condition, like the
			// screen branch.
			for( int i=0; m_PanoramicLines != null && i<m_PanoramicLines.length; i++ ) {

				int x1,x2,y1,y2;
				// Lines are rounded with +.5 here, while the screen path truncates.
				x1 = x2 = (int)(  m_PanoramicLines[i] * scale + .5 ) + xOffset;
				y1 = 0 + yOffset;
				y2 = (int)( m_Height * scale + .5 ) + yOffset;
				
				if ( m_ShowPanoramic ) {
					g.drawLine( x1, y1, x2, y2 );
				}
				else {
					g.drawLine( x1, y1, x2, y1 + tickLen );
					g.drawLine( x1, y2 - tickLen, x2, y2 );
				}

				if ( m_ShowNumbers ) {
					if ( m_VisiblePanoramaCnt > 1 ) {
						CubeOrientation.paintOrdinalText( g, "" + ( m_FocusPanorama + 1), x1 - 4, y1 + 15, labelColor );
					}
				}
			}
		}
		else {
			
			if ( m_HighlightedPanorama == m_FocusPanorama ) {
				g.setColor ( Color.WHITE );
			}
			else {
				g.setColor ( color );
			}
			
			if(m_PanoramicLines != null) {
				for( int i=0; i<m_PanoramicLines.length; i++ ) {

					int x1,x2,y1,y2;

					x1 = x2 = (int)(  m_PanoramicLines[i] * m_ScaleFactor ) + xOffset;
					y1 = 0 + yOffset;
					y2 = getHeight () - 2;
					
					if ( m_ShowPanoramic ) {
						g.drawLine( x1, y1, x2, y2 );
					}
					else {
						g.drawLine( x1, y1, x2, y1 + tickLen );
						g.drawLine( x1, y2 - tickLen, x2, y2 );
					}
					
					if ( m_ShowNumbers ) {
						if ( m_VisiblePanoramaCnt > 1 ) {
							CubeOrientation.paintOrdinalText( g, "" + ( m_FocusPanorama + 1), x1 - 4, y1 + 15, labelColor  );
						}
					}
				}
			}
			
			// At least three layer lines are needed. With two or fewer, nothing is drawn, which
			// also keeps the [1] index in the spacing calculation safe.
			if ( m_ShowPanoramicAutofocusLayers && m_PanoramicLinesLayers != null && m_PanoramicLinesLayers.length > 2) {
				g.setColor(Color.CYAN.brighter());
				GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

				/** Only the first and last lines are labeled unless the lines are farther apart than a label is wide,
				 * to prevent rendering overlapping numbers */
				int strw = g.getFontMetrics().stringWidth("9") + 5;
				// The spacing of the first two layer lines is taken as the spacing of all of them.
				// If that spacing is narrower than a one-digit label, only the first and last
				// layers get numbers.
				int dist = (int)Math.abs( m_PanoramicLinesLayers [0] * scale - m_PanoramicLinesLayers [1] * scale );
				
				for( int i = 0; i < m_PanoramicLinesLayers.length; i++ ) {
					int x1,x2,y1,y2;
					x1 = x2 = (int)(  m_PanoramicLinesLayers[i] * m_ScaleFactor ) + xOffset;
					y1 = 0 + yOffset;
					y2 = getHeight () - 2;

					gp.moveTo(x1, y1);
					gp.lineTo(x2, y2);
					
					if ( i == 0 || i == m_PanoramicLinesLayers.length-1 || dist > strw ) {
						
						CubeOrientation.paintOrdinalText( g, "" + ( i + 1), x1 - 4, y1 + 15, labelColor  );
					}
				}
				g.draw(gp);
			}

			// More than two points are needed before the curve is drawn. The stroke set here stays
			// on g for the contour lines that follow.
			if ( m_ShowPanoramicAutofocus && m_PanoramicLinesAutofocus != null && m_PanoramicLinesAutofocus.length > 2) {
				g.setStroke(new BasicStroke(2));
				g.setColor(Color.MAGENTA.brighter());

				Dimension size = getSize();

				//we have to add min, since we use this as offset
				double yOffset2 = yOffset + m_Min * scale;
				GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
				gp.moveTo((float)(m_PanoramicLinesAutofocus[0].x * scale + xOffset), 
						(float)(m_PanoramicLinesAutofocus[0].y * scale + yOffset2));

				int x1, x2, y1, y2;
				// The loop starts from point 0 (set by moveTo) and adds the point i+1 on each
				// pass, so stopping at length-1 still reaches the last point. x1 and y1 are
				// computed but not used.
				for (int i = 1; i < m_PanoramicLinesAutofocus.length-1; i++) {
					
					x1 = (int)(m_PanoramicLinesAutofocus[i].x * scale + xOffset);
					x2 = (int)(m_PanoramicLinesAutofocus[i+1].x * scale + xOffset);
					y1 = (int)(m_PanoramicLinesAutofocus[i].y * scale + yOffset2);
					y2 = (int)(m_PanoramicLinesAutofocus[i+1].y * scale + yOffset2);
					gp.lineTo(x2, y2);
				}
				g.draw(gp);
				gp = null;
			}
		}
		
		//
		// Panoramic contour
		//
		if ( m_ShowPanContour && m_ContourLines != null ) {
			
			if ( print ) {
				
				if ( colorImg ) {
					g.setColor ( CubeOrientation.PANORAMA_CONTOUR_TR );
				}
				else {
					g.setColor( Color.LIGHT_GRAY );
				}
				
				int x1,x2,y1,y2;
				y1 = 0 + yOffset;
				y2 = (int)( m_Height * scale + .5 ) + yOffset;
				
				for( int i=0; i<m_ContourLines.length; i++ ) {
					x1 = x2 = (int)( m_ContourLines[i] * scale + .5 ) + xOffset;
					g.drawLine( x1, y1, x2, y2 );
				}
			}
			else {
				
				g.setColor ( CubeOrientation.PANORAMA_CONTOUR_TR );
				
				int x1,x2,y1,y2;
				y1 = 0 + yOffset;
				y2 = getHeight () - 2;
				
				for( int i=0; i<m_ContourLines.length; i++ ) {
					x1 = x2 = (int)( m_ContourLines[i] * scale + .5 ) + xOffset;
					g.drawLine( x1, y1, x2, y2 );
				}
			}	
		}
	}
	
	/**
	 * Draws the annotations of this slice on the plan image.
	 * @param print <code>true</code> if painting for print
	 * @param color true if this is called for coloring output
	 */
	protected void paintAnnotations( boolean print, boolean color ) {
		
		// ROI statistics are recomputed on every paint for finished ROIs, so they follow slice
		// changes.
		if ( m_ShowAnnotations ) {
			
			for ( int i = 0; i < m_Lengths.size(); ++i ) {
				
				Length2D length2d = m_Lengths.get(i);
				length2d.drawOnImage( m_PlanImage, print, m_ScaleFactor, color, false );
			}
			
			for ( int i = 0; i < m_Angles.size(); ++i ) {
				
				Angle2D angle2d = m_Angles.get(i);
				angle2d.drawOnImage( m_PlanImage, print, m_ScaleFactor, color, false );
			}

			for ( int i = 0; i < m_Texts.size(); ++i ) {
				
				Text2D text2d = m_Texts.get(i);
				text2d.drawOnImage( m_PlanImage, m_WDir, m_HDir, print, m_ScaleFactor, color, false );
			}
			
			for ( int i = 0; i < m_2DROIs.size(); ++i ) {
				
				ROI2D roi2d = m_2DROIs.get(i);
				if ( roi2d.done() ) {
					calculate2DHUStatistics( roi2d );
				}
				roi2d.drawOnImage( m_PlanImage, m_WDir, m_HDir, print, m_ScaleFactor, color, false );
			}
		}
	}
	
	/*******************************************
	 * Methods for 3d autofocus                *
	 *******************************************/
	
	/**
	 * Updates the panoramic autofocus layers and plane from the controller (or clears them when the autofocus is off),
	 * recalculates their intersections with this slice and repaints.
	 */
	public void updatePanoramicAutofocus() {
		// When autofocus is off, the data is cleared so that no lines from an earlier autofocus
		// remain visible.
		if (m_Controller.getPanoramicAutofocus()) {
			m_PanAutofocusLayers = m_Controller.getPanoramicAutofocusSlices();
			m_PanAutofocusPlane = m_Controller.getPanoramicAutofocusCurve();
		} else {
			m_PanAutofocusLayers = null;
			m_PanAutofocusPlane = null;
		}
		calcPanIntersections3D();
		repaint();
	}
	


	@Override
	public void debugPanel( String str ) {
		
		System.out.println( "[" + m_Position + "] SagittalSlicePanel : " + str );
	}
}
