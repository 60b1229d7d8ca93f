/*
 * Acts as the TMJ module's entry point for UI commands, forwarding slice, cross-section and PA
 * geometry requests to a SliceControllerTMJ and annotation requests to an AnnotationControllerTMJ
 * that it builds itself. UI modes are switched by firing mode change events with integer IDs
 * through the inherited fireModeChangeEvent, and most mode setters first call conclude() on the
 * annotation controller so a half-drawn annotation is closed before the mode changes. The
 * annotation controller is registered as both a slice change listener and a mode change listener,
 * so it sees slice moves and the mode switches this class fires. While the slice controller is
 * locked, section adjustments made for one latitude key are repeated on its paired key.
 */
package torrotor.tmj;

import java.awt.Color;
import java.util.EventListener;
import java.util.Hashtable;

import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.Text2D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;

public class TMJActionController extends ActionController {

	/**
	 * Public so other TMJ classes can reach the slice controller directly; the same instance is
	 * also handed to the superclass constructor.
	 */
	public SliceControllerTMJ m_SliceController;
	protected PlanController m_PlanController;
	
	/**
	 * Created in the constructor from the same image controller, volume, orientation and slice
	 * controller; every annotation call in this class is delegated to it.
	 */
	protected AnnotationControllerTMJ m_AnnoController;
	
	public TMJActionController(	SliceControllerTMJ controller,
								ImageController imController, 
								PlanController planController,
								VoxelCube volume,
								CubeOrientation viewOrientation,
								String lattitude) {
		super(imController, planController, volume, viewOrientation, controller, lattitude);
		m_SliceController = controller;
		m_ImageController = imController;
		// Reads the inherited m_VoxelCube and m_Orientation, so this must stay after the super
		// call.
		m_AnnoController = new AnnotationControllerTMJ(imController, m_VoxelCube, 
										m_Orientation, m_SliceController, lattitude);
		// Lets the annotation controller react to slice moves, and through the mode listener added
		// below, to mode switches fired by this class.
		m_SliceController.addSliceChangeListener(m_AnnoController);
	    m_PlanController = planController;
	    addModeChangeListener(m_AnnoController);
	}
		
	/**
	 * Annotation listeners are held by the annotation controller, not by this class.
	 */
	public void addAnnotationChangeListener(AnnotationChangeListener l) {
		m_AnnoController.addAnnotationChangeListener(l);
	}   
	public void removeAnnotationChangeListener(AnnotationChangeListener l) {
		m_AnnoController.removeAnnotationChangeListener(l);
	}
	
	/**
	 * Registers one panel for several event kinds by casting it to each listener interface, so the
	 * argument must implement all of them (ModelChangeListener only when a plan controller is
	 * present); a failed cast throws ClassCastException and leaves the registrations already made
	 * in place.
	 */
	public void addListeningPanel(EventListener l) {
		m_AnnoController.addAnnotationChangeListener((AnnotationChangeListener)l);
        m_SliceController.addSliceChangeListener((SliceChangeListener)l);
		addModeChangeListener((ActionModeChangeListener)l);
	    // The plan controller may be null, in which case model change notification is skipped.
	    if (m_PlanController != null) {
	      m_PlanController.addModelChangeListener((ModelChangeListener)l);
	    }
	}  

	public void clearData() {
		m_SliceController.clearData();
	}
	
	public void setDefaultView() {
		m_SliceController.setDefaultState();
	}
	    
	public void resetData() {
	    // Passes the volume's voxel counts along X, Y and Z and its pixel size in millimetres, so
	    // the slice controller works from the dimensions of the current volume.
	    double pixelSize = m_VoxelCube.getPixelSizeMM();
	    int sizeX = m_VoxelCube.getSizeX();
		int sizeY = m_VoxelCube.getSizeY();
		int sizeZ = m_VoxelCube.getSizeZ();
		m_SliceController.resetData(sizeX,sizeY,sizeZ,pixelSize);
	}
	    
	public CView3d getView(int l) {
		return m_AnnoController.getView(l);
	} 
	
	public void setAnnotations(Hashtable<CView3d,CAnnotation> l) {
		m_AnnoController.setAnnotations(l);
	}

	public void setNewPA(PA2D pa) {
		// Only the x and y of the PA's two control points are used; their z values are dropped
		// before the slice controller creates the PA on the PA's side.
		Point3d p1 = pa.getCtrlPnt1();
		Point3d p2 = pa.getCtrlPnt2();
		double x1 = p1.x;
		double y1 = p1.y;
		double x2 = p2.x;
		double y2 = p2.y;
		m_SliceController.createNewPA(x1, y1, x2, y2, pa.getPASide());
	}
	
	public void setNewPA(double x1, double y1, double x2, double y2, String side) {
		m_SliceController.createNewPA(x1, y1, x2, y2, side);
	}
	
	public double[] getPAEndPoints(String side) {
		return m_SliceController.getEndPoints(side);
	}
		
	public void rotateRightPA(double degree) {
		m_SliceController.rotateRight(degree);
	}

	public void rotateLeftPA(double degree) {
		m_SliceController.rotateLeft(degree);
	}
	
	public void translateRight(double original, double delta) {
		m_SliceController.translateRight(original,delta);
	}

	public void translateLeft(double original, double delta) {
		m_SliceController.translateLeft(original,delta);
	}

	public void PAEditDone() {
		m_SliceController.PAEditDone();
	}

	public void setHighlitedSection(int section, String side) {
		m_SliceController.setHighlitedSection(section, side);
	}
	
	//***************************************************************************
	//*                       Annotations                                       *
	//***************************************************************************
	
	public Length2D newLength(String latitude, int x, boolean spline) { 
		return m_AnnoController.createNewLength(latitude,x,spline);
	}
	public Angle2D newAngle(String latitude, int x) { 
		return m_AnnoController.createNewAngle(latitude,x);
	}
	public Text2D newText(String latitude, int x, int style) { 
		return m_AnnoController.createNewText(latitude,x,style);
	}
	public ROI2D new2DROI(String latitude, int x, int style) { 
		return m_AnnoController.createNew2DROI(latitude,x,style);
	}
	
	public void setDefaultHorizontalLengthColor(Color color) {
		m_AnnoController.setDefaultHorizontalLengthColor(color);
	}

	public void setDefaultVerticalLengthColor(Color color) {
		m_AnnoController.setDefaultVerticalLengthColor(color);
	}

	public void setDefaultColor(Color color, int type) {
		m_AnnoController.setDefaultColor(color, type);
	}
	
	public void storeLength() {
		m_AnnoController.storeLength();
	}	

	public void storeAngle() {
		m_AnnoController.storeAngle();
	}	
	
	public void storeROI(boolean square) {
		// Closes the ROI being drawn, then fires the mode ID used by setAddRectangleMode for a
		// square ROI or the one used by setAddEllipseMode otherwise, with state false so listeners
		// leave that drawing mode.
		m_AnnoController.storeROI();
		if (square) fireModeChangeEvent(64,false);
		else        fireModeChangeEvent(65,false);
	}	

	public void storeText(boolean upRight) {
		// Same pattern as storeROI: an upright text switches off the mode that setAddTextMode
		// turns on, otherwise the mode of setAddArrowMode is switched off.
		m_AnnoController.storeText();
		if (upRight) fireModeChangeEvent(61,false);
		else         fireModeChangeEvent(62,false);
	}
	
	public void updateLength(Length2D a) {
		m_AnnoController.updateLength(a);
	}	
	
	public void updateAngle(Angle2D a) {
		m_AnnoController.updateAngle(a);
	}	

	public void updateText(Text2D a) {
		m_AnnoController.updateText(a);
	}	
	
	public void updateROI(ROI2D a) {
		m_AnnoController.updateROI(a);
	}	
	
	//***************************************************************************
	//*                       Action Controller                                 *
	//***************************************************************************
	
	public void setCubeEditMode(boolean state) {
		// The pending annotation is concluded before the mode event so it is not left half-drawn;
		// unlike the drawing modes below, the overlay is not forced visible.
		m_AnnoController.conclude();
		fireModeChangeEvent(27,state);
	}
	
	public void setAddTextMode(boolean state) {
		// Drawing modes force the overlay visible first, then conclude the pending annotation
		// before firing their mode ID.
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(61,state);
	}
	
	public void setAddArrowMode(boolean state) {
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(62,state);
	}

	public void setAddRectangleMode(boolean state) {
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(64,state);
	}
	
	public void setAddEllipseMode(boolean state) {
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(65,state);
	}

	public void setAngleMeasureMode(boolean state) {
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(23,state);
	}
	
	public void setLengthMeasureMode(boolean state) {
		showOverlay(true);
		m_AnnoController.conclude();
		// Length and polyline length share one mode ID; the third argument tells them apart, false
		// here and true in setPolyLengthMeasureMode.
		fireModeChangeEvent(24,state,false);
	}
	
	public void setPolyLengthMeasureMode(boolean state) {
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(24,state,true);
	}
	
	public void setTMJLockMode(boolean state) {
		// When the lock is turned on, generation is switched off while the lock is applied and
		// back on afterwards, so it ends enabled; turning the lock off leaves the generation state
		// as it was.
		if (state) setGenerationState(false);
		m_SliceController.setLockMode(state);
		if (state) setGenerationState(true);
		// Fired in both directions; TMJPAEditor uses this event to keep its lock button in step.
		fireModeChangeEvent(51,state);
	}
	
	public void setDefaultEditState() {
		m_AnnoController.conclude();
		// TMJPAEditor clears both PA draw buttons when it receives this default edit event.
		fireModeChangeEvent(32,true);
	}
		
	public void setDataRange(int min, int max) {
		m_SliceController.setDataRange(min,max);
	}

	public void setThickness(int value) {
		m_SliceController.setThickness(value);
	}

	public int getDataRangeMin() {
		return m_SliceController.getDataRangeMin();
	}
	
	public int getDataRangeMax() {
		return m_SliceController.getDataRangeMax();
	}
	
	public void setAxialSlice(int slice, boolean doInterpolate) {
		m_SliceController.setAxialSlice(slice,doInterpolate);
		// The pending annotation is concluded after every slice move, axial here and sectional in
		// setSectionalSlice.
		m_AnnoController.conclude();
	}
	
	public void regenerate() {
		m_SliceController.regenerate();
		m_AnnoController.regenerate();
	}	
	
	public void setFullRangePrint(boolean state) {
		fireModeChangeEvent(58,state);
	}
	
	public double getDataRange(String latitude) {
		return m_SliceController.getDataRange(latitude);
	}
	
	public double getCurrentSlice(String latitude) {
		return m_SliceController.getCurrentSlice(latitude);
	}
	
	public int getSliceWidth(int slice, String latitude) {
		return m_SliceController.getSliceWidth(slice,latitude);
	}
	
	public void sliceChange(int slice, String latitude, boolean doInterpolate) {
		// Any latitude key ending in "A" counts as axial and every other key is treated as
		// sectional; a null key throws NullPointerException. For example "PAL" ends in "L" and
		// goes to setSectionalSlice.
		if (latitude.endsWith("A")) {
			setAxialSlice(slice, doInterpolate);
		}
		else {
			setSectionalSlice(slice,doInterpolate,latitude); 
		}
	}
			
	public void setSectionalSlice(int slice, boolean doInterpolate, String latitude) {
		m_SliceController.setSectionalSlice(slice,doInterpolate,latitude);
		m_AnnoController.conclude();
	}

	public SliceController.Grid getPanelGrid(String latitude) {
		return m_SliceController.getPanelGrid(latitude);
	}

	public void setPanelGrid(int rows, int cols, int offset, String lattitude) {
		regenerate();
		m_SliceController.setPanelGrid(rows, cols, offset, lattitude);
	}

	public int getCurrentAxial() {
		return m_SliceController.getCurrentAxial();
	}
	
	public int getCurrentRightPASection() {
		return m_SliceController.getCurrentRightPASection();
	}

	public int getCurrentLeftPASection() {
		return m_SliceController.getCurrentLeftPASection();
	}

	public int getCurrentRightSection() {
		return m_SliceController.getCurrentRightSection();
	}

	public int getCurrentLeftSection() {
		return m_SliceController.getCurrentLeftSection();
	}
	
	public double getThickness(String lattitude) {
    	return m_SliceController.getThickness(lattitude);
    }
	
	public double getDistance(String lattitude) {
    	return m_SliceController.getDistance(lattitude);
    }

	public double getAxialThickness() {
    	return m_SliceController.getAxialThickness();
    }
	
	public double getSectionWidth(String lattitude) {
    	return m_SliceController.getSectionWidth(lattitude);
    }

	public double getSectionThickness(String lattitude) {
    	return m_SliceController.getSectionThickness(lattitude);
    }
	
	public double getSectionDistance(String lattitude) {
    	return m_SliceController.getSectionDistance(lattitude);
    }
	
	public double getAxialDistance() {
    	return m_SliceController.getAxialDistance();
    }	
	
	public String getCrossingKey(String lattitude) {
		return m_SliceController.getCrossingKey(lattitude);
	}
	
	public void adjustSectionDistance(double dist, boolean inter, String lattitude) {
    	// Applied to the given key and, while the slice controller is locked, repeated on that
    	// key's pair so both sides keep the same distance.
    	m_SliceController.adjustSectionDistance(dist, inter, lattitude);
    	if (m_SliceController.isLocked()) {
    		m_SliceController.adjustSectionDistance(dist, inter, m_SliceController.getPairKey(lattitude));
    	}
    }
	
	public void adjustThickness(double thick, boolean inter, String lattitude) {
    	m_SliceController.adjustSectionThickness(thick, inter, lattitude);
    	// Thickness is mirrored onto the paired key under the same lock rule as section distance.
    	if (m_SliceController.isLocked()) {
    		m_SliceController.adjustSectionThickness(thick, inter, m_SliceController.getPairKey(lattitude));
    	}
    }
	
	public void adjustSectionWidth(double thick, boolean inter, String lattitude) {
    	m_SliceController.adjustSectionWidth(thick, inter, lattitude);
    	// Unlike distance and thickness, width is mirrored only when a pair exists for the key, so
    	// an unpaired key is adjusted alone even while locked.
    	if (m_SliceController.isLocked() && m_SliceController.pairExist(lattitude)) {
    		m_SliceController.adjustSectionWidth(thick, inter, m_SliceController.getPairKey(lattitude));
    	}
    }
	
	public void adjustAxialDistance(double dist, boolean inter) {
    	// Axial distance has no paired key and is never mirrored.
    	m_SliceController.adjustAxialDistance(dist, inter);
    }
	
	public void maximizeCrossSection(boolean maximized, String lattitude) {
		if (maximized) {
			// Only "CL", "CR", "PAL" and "PAR" have a maximize event; any other key fires nothing
			// when maximizing.
			if (lattitude.equals("CL")) 
				fireModeChangeEvent(42, maximized);
			else if (lattitude.equals("CR")) 
				fireModeChangeEvent(43, maximized);
			else if (lattitude.equals("PAL")) 
				fireModeChangeEvent(44, maximized);
			else if (lattitude.equals("PAR")) 
				fireModeChangeEvent(45, maximized);
		}
		else {
			// Restoring fires the same ID as maximizeAxial and maximizePanoramic do, whichever
			// view was maximized.
			fireModeChangeEvent(46, maximized);
		}
	}
	
	public void maximizeAxial(boolean maximized) {
		if (maximized) {
			fireModeChangeEvent(37, maximized);
		}
		else {
			fireModeChangeEvent(46, maximized);
		}
	}
	
	public void maximizePanoramic(boolean maximized) {
		if (maximized) {
			fireModeChangeEvent(40, maximized);
		}
		else {
			fireModeChangeEvent(46, maximized);
		}
	}
	
	public void setPADrawingMode(boolean state, boolean right) {
		// Right and left PA drawing use separate mode IDs; TMJPAEditor reads them to select one
		// draw button and clear the other.
		m_AnnoController.conclude();
		if (right) { 
			fireModeChangeEvent(50,state);
		}
		else {
			fireModeChangeEvent(49,state);
		}
	}
	
	public void showPA(boolean state) {
		fireModeChangeEvent(55,state);
	}

	public void showAllPA(boolean state) {
		fireModeChangeEvent(56,state);
	}
	
	public void showAllSections(boolean state) {
		fireModeChangeEvent(10,state);
	}
	
	public void showSections(boolean state) {
		fireModeChangeEvent(15,state);
	}
	
	public void showAxialCursor(boolean state) {
		fireModeChangeEvent(13,state);
	}
	
	public void showOrdinalSectionLabels(boolean state) {
		fireModeChangeEvent(16,state);
	}
	
	public void quickshot(String lattitude, boolean on) {
		// Unlike the other mode events here, this one also carries the latitude key.
		fireModeChangeEvent(60,on,lattitude);
	}

	public void moduleVisible() {
		// Restores the annotation controller's default colour values when the module becomes
		// visible.
		m_AnnoController.setDefaultColorValues();
	}
}
