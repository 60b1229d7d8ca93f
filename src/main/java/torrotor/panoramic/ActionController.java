/*
 * Acts as a front end for one view: UI calls are either passed on to the slice, annotation and
 * plan controllers or turned into mode-change events for registered listeners. The constructor
 * builds the annotation controller from the same image controller, voxel cube, orientation and
 * slice controller. It also subscribes the annotation and plan controllers to slice changes and
 * the plan controller to mode changes. Mode switches usually show the overlay, then make the
 * annotation controller conclude its pending work, then fire a numbered mode code. Store methods
 * fire the same code with false afterwards, which ends the matching add mode.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.EventListener;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.ui.CubeOrientation;
import torrotor.ui.RenderMode;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;

public class ActionController  
{
	/**
	 * Holds (class, listener) pairs; in this class only ActionModeChangeListener entries are
	 * added, and addModeChangeListener keeps duplicates out.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList();

	protected VoxelCube m_VoxelCube;
	
	protected ImageController m_ImageController;
	
	protected CubeOrientation m_Orientation;
	
	protected String m_UIKey;
	
	protected Vec3 m_VecX = new Vec3(0.0, 0.0, 0.0);
	protected Vec3 m_VecY = new Vec3(0.0, 0.0, 0.0);
	protected Vec3 m_VecZ = new Vec3(0.0, 0.0, 0.0);
	
	protected Vec3 m_Center = new Vec3(0.0, 0.0, 0.0);

	protected AnnotationController m_AnnoController;
	protected SliceController m_SliceController;
	
	protected PlanController m_PlanController;
	
	public ActionController(ImageController imageController, PlanController planController, VoxelCube voxelCube, CubeOrientation orient, SliceController sliceCtrl, String uiKey)
	{
		m_VoxelCube = voxelCube;
		m_ImageController = imageController;
		
		m_Orientation = orient;
		
		m_UIKey = uiKey;
		
		m_SliceController = sliceCtrl;
	
		m_PlanController = planController;
		
		// Shares the caller's slice controller and orientation, so annotation geometry follows the
		// same slices and rotation this controller reads.
		m_AnnoController = new AnnotationController(m_ImageController, m_VoxelCube, m_Orientation, m_SliceController, uiKey);
		m_SliceController.addSliceChangeListener(m_AnnoController);
		
		// The plan controller is subscribed to slice changes and, on the next line, to mode
		// changes, so plan objects track both without the UI registering them.
		m_SliceController.addSliceChangeListener(m_PlanController);

		// Added first, so the plan controller is notified last, because dispatch walks the list
		// from its end.
		addModeChangeListener(m_PlanController);
	}
	
	
	public void activateObject(int id)
	{
		m_PlanController.activateObject(id);
	}
	public void deActivateObject()
	{
		m_PlanController.deActivateObject();
	}

	
	/**
	 * Tool popup permission is not kept here; it travels only as mode code 63 to the listeners.
	 */
	public void allowToolPopup(boolean allow)
	{
		fireModeChangeEvent(63, allow);
	}
	
	public SliceController getSliceController()
	{
		return m_SliceController;
	}
	
	public void addAnnotationChangeListener(AnnotationChangeListener alitem)
	{
		m_AnnoController.addAnnotationChangeListener(alitem);
	}
	
	public void removeAnnotationChangeListener(AnnotationChangeListener alitem)
	{
		m_AnnoController.removeAnnotationChangeListener(alitem);
	}
	
	public void addSliceChangeListener(SliceChangeListener slitem)
	{
		m_SliceController.addSliceChangeListener(slitem);
	}
	
	public void removeSliceChangeListener(SliceChangeListener slitem)
	{
		m_SliceController.removeSliceChangeListener(slitem);
	}
	
	/**
	 * The argument must implement all four listener interfaces. A failed cast throws
	 * ClassCastException and leaves any registrations made before it in place.
	 */
	public void addListeningPanel(EventListener ir)
	{
		m_AnnoController.addAnnotationChangeListener((AnnotationChangeListener)ir);
		m_SliceController.addSliceChangeListener((SliceChangeListener)ir);
		addModeChangeListener((ActionModeChangeListener)ir);
		m_PlanController.addModelChangeListener((ModelChangeListener)ir);
	}
	
	
	/**
	 * get the key of the interface(ui)
	 */
	public String getUIKey()
	{
		return m_UIKey;
	}
	
	public void resetData()
	{
		// Slice state is reset from the cube's volume position before annotations and plans, which
		// may read the rebuilt slices.
		m_SliceController.resetData(m_VoxelCube.getVolumePos());

		m_AnnoController.resetData();
		m_PlanController.resetData();
	}
	
	public void move(Point3d point, int plane, int distance)
	{
		m_PlanController.move(point, plane, distance);
	}
	/**
	 * The plan controller gets a new Point3d with the same coordinates, so it never holds the
	 * caller's instance.
	 */
	public void move(Point3d rpoint)
	{
		Point3d point;
		point = new Point3d(rpoint.x, rpoint.y, rpoint.z);
		m_PlanController.move(point);
	}
	
	
	public void setDataRange(int low, int high)
	{
	}
	
	
	public void setAxialSlice(int newSlice, boolean forTooltip)
	{
		m_SliceController.setCurrentAxial(newSlice, forTooltip);
	}
	
	public int getCurrentAxial()
	{
		return m_SliceController.getCurrentAxial();
	}
	
	public void setThickness(int thickness)
	{
		m_SliceController.setThickness(thickness);
	}
	

	public void lookupTableChanged()
	{
		m_SliceController.lookUpTableChanged();
	}
	
	public void panelResized()
	{
		m_SliceController.panelResized();
	}
	
	
	/**
	 * With no rotation set, the same object is returned, not a copy; otherwise the orientation's
	 * rotation matrix produces the result.
	 */
	public Point3d rotatePoint(Point3d pnt)
	{
		if (m_Orientation.rotationSet()) 
			return (m_Orientation.getRotationMatrix().rotatePoint(pnt));
		else	return(pnt);		
	}
	
	public void setCropDx(Object orient, double objx, double objy, double vx, double vy)
	{
		m_SliceController.setCropDx(orient, objx, objy, vx, vy);
	}
	
	public void setCropInit(Object orient, double originX, double originY,
							double distX, double distY, double zoomX)
	{
		m_SliceController.setCropInit(orient, originX, originY, distX, distY, zoomX);
	}
	
	public void cropAreaChanged(boolean corrected)
	{
		m_SliceController.cropAreaChanged(corrected);
	}
	
	/**
	 * The annotation number is resolved to its view first. When no view exists nothing is removed,
	 * and removal goes through the image controller by the view's name.
	 */
	public void deleteAnnotation(int annotationNumber)
	{
		CView3d view = getView(annotationNumber);
		if (view != null)
			m_ImageController.removeVoxelCubeView(m_VoxelCube, view.getViewName());
	}
	
	public void sliceChange(int orientation, String moduleKey, boolean withAnnotationEven)
	{
		m_SliceController.sliceChange(orientation, moduleKey, withAnnotationEven);
		// Runs after the slice change so that any annotation in progress is finished against the
		// new slice.
		m_AnnoController.conclude();
	}
	
	public void setAnnotations(Hashtable<CView3d, CAnnotation> annotations)
	{
		m_AnnoController.setAnnotations(annotations);
	}
	
	public CView3d getView(int annotationNumber)
	{
		return (m_AnnoController.getView(annotationNumber));
	}
	
	/**
	 * A failure while loading the icon or creating the cursor is printed to standard output and
	 * null is returned, so callers must allow for a null cursor.
	 */
	public Cursor getRotateCursor(String iconPath, Point hotSpot)
	{
		try
		{
			Toolkit tk = Toolkit.getDefaultToolkit();
			return (tk.createCustomCursor(
				new ImageIcon(ActionController.class.getResource(iconPath)).getImage(),
				hotSpot, ""));
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			return (null);
		}
	}
	
	public Length2D newLength(String orientation, int measureType, boolean onMainPlane)
	{
		return (m_AnnoController.createNewLength(orientation, measureType, onMainPlane));
	}
	
	public Angle2D newAngle(String orientation, int measureType)
	{
		return (m_AnnoController.createNewAngle(orientation, measureType));
	}

	public Text2D newText(String orientation, int textType, int specificType)
	{
		return (m_AnnoController.createNewText(orientation, textType, specificType));
	}
	
	
	public ROI2D new2DROI(String orientation, int measureType, int roiType)
	{
		return (m_AnnoController.createNew2DROI(orientation, measureType, roiType));
	}

	
	public void setDefaultHorizontalLengthColor(final Color cl)
	{
		m_AnnoController.setDefaultHorizontalLengthColor(cl);
	}

	public void setDefaultVerticalLengthColor(final Color cl)
	{
		m_AnnoController.setDefaultVerticalLengthColor(cl);
	}
	
	public void setDefaultColor(final Color cl, final int type)
	{
		m_AnnoController.setDefaultColor(cl, type);
	}
	
	public void storeLength()
	{
		m_AnnoController.storeLength();
	}
	
	public void storeAngle()
	{
		m_AnnoController.storeAngle();
	}

	
	/**
	 * The flag picks which mode to end: true fires 64 (the code setAddRectangleMode starts), false
	 * fires 65 (setAddEllipseMode).
	 */
	public void storeROI(boolean rectangular)
	{
		m_AnnoController.storeROI();

		if (rectangular)
			fireModeChangeEvent(64, false);
		else	
			fireModeChangeEvent(65, false);
	}
	
	/**
	 * Same pattern for 3D regions: true ends mode 66 (cube), false ends mode 67 (sphere), after
	 * storing on the given plane.
	 */
	public void store3DROI(boolean cube, String plane)
	{
		m_AnnoController.store3DROI(plane);

		if (cube)
			fireModeChangeEvent(66, false);
		else	
			fireModeChangeEvent(67, false);
	}
	
	/**
	 * True ends mode 61 (setAddTextMode), false ends mode 62 (setAddArrowMode).
	 */
	public void storeText(boolean textmode)
	{
		m_AnnoController.storeText();
		if (textmode)
			fireModeChangeEvent(61, false);
		else	
			fireModeChangeEvent(62, false);
	}
	
	public void updateLength(Length2D length)
	{
		m_AnnoController.updateLength(length);
	}
	
	public void updateAngle(Angle2D angle)
	{
		m_AnnoController.updateAngle(angle);
	}	
	public void updateText(Text2D text)
	{
		m_AnnoController.updateText(text);
	}	
	
	public void updateROI(ROI2D roi)
	{
		m_AnnoController.updateROI(roi);
	}
	
	public void redo3DROI(ROI3D roi)
	{
		m_AnnoController.redoRegion(roi);
	}

	public void update3DROI(ROI3D roi)
	{
		m_AnnoController.update3DROI(roi);
	}

	public void repaintROI3D()
	{
		m_AnnoController.repaintROI3D();
	}
	public void setCurrentRegionROI(int annotationNumber)
	{
		m_AnnoController.setCurrentRegionROI(annotationNumber);
	}
	
	/**
	 * Listeners learn of the new state before any regeneration; regeneration runs only when
	 * generate is true.
	 */
	public void setGenerationState(boolean generate)
	{
		fireModeChangeEvent(31, generate);

		if (generate)	regenerate();
	}
	
	public void setFullRangePrint(boolean full)
	{
		fireModeChangeEvent(58, full);
	}
	
	
	
	public double getDataRange(String orientation)
	{
		return (m_SliceController.getDataRange(orientation));
	}
	
	public double getCurrentSlice(String orientation)
	{
		return (m_SliceController.getCurrentSlice(orientation));
	}
	
	
	public int getSliceWidth(int orientation, String orientationAux)
	{

		return (m_SliceController.getSliceWidth(orientation, orientationAux));
	}
	
	
	/**
	 * Slices are regenerated first, then annotations, then plans.
	 */
	public void regenerate()
	{
		m_SliceController.regenerate();
		m_AnnoController.regenerate();
		m_PlanController.regenerate();
	}
	
	public SliceController.Grid getPanelGrid(String mainPanelKey)
	{
		return (m_SliceController.getPanelGrid(mainPanelKey));
	}
	
	public double getPixelSize()
	{
		return (m_SliceController.getPixelSize());
	}
	
	
	
	public void setCropMode(boolean crop)
	{
		m_AnnoController.conclude();

		fireModeChangeEvent(25, crop);
	}
	
	public void setCubeEditMode(boolean cubeEdit)
	{
		m_AnnoController.conclude();

		fireModeChangeEvent(27, cubeEdit);
	}
	
	/**
	 * Text and the other add modes below share one order: turn the overlay on, which fires code 20
	 * with false, then conclude the pending annotation, then start the new mode.
	 */
	public void setAddTextMode(boolean start)
	{
		showOverlay(true);
		m_AnnoController.conclude();

		fireModeChangeEvent(61, start);
	}

	public void setAddArrowMode(boolean start)
	{
		showOverlay(true);
		m_AnnoController.conclude();

		fireModeChangeEvent(62, start);
	}
	public void setAddRectangleMode(boolean start)
	{
		showOverlay(true);
		m_AnnoController.conclude();

		fireModeChangeEvent(64, start);
	}
		
	public void setAddEllipseMode(boolean start)
	{
		showOverlay(true);
		m_AnnoController.conclude();

		fireModeChangeEvent(65, start);
	}
	
	/**
	 * After the mode event, a new 3D region of type 9 is created for this cube mode; the sphere
	 * mode below uses type 10.
	 */
	public void setAddCubeMode(boolean start)
	{
		showOverlay(true);
		m_AnnoController.conclude();

		fireModeChangeEvent(66, start);
		m_AnnoController.createNew3DROI(9);
	}

	public void setAddSphereMode(boolean start)
	{
		showOverlay(true);
		m_AnnoController.conclude();

		fireModeChangeEvent(67, start);
		m_AnnoController.createNew3DROI(10);
	}
	
	
	public void setRegionGrowMode(boolean grow)
	{
		fireModeChangeEvent(69, grow);
	}
	
	public void growRegion(ROI3D roi3d)
	{
		m_AnnoController.growRegion(roi3d);
	}
	
	public void setFreeRegionGrowMode(boolean grow)
	{
		fireModeChangeEvent(78, grow);
	}

	public FreeROI2D createNewFreeRegionPlane(final String orientation, final int sliceNumber)
	{
		return (m_AnnoController.createNewFreeRegionPlane(orientation, sliceNumber));
	}
	
	public void storeFreeRegionPlane()
	{
		m_AnnoController.storeFreeRegionPlane();
	}
	
	public void deleteFreeRegionPlane(Integer key)
	{
		m_AnnoController.deleteFreeRegionPlane(key);		
	}
	
	public FreeROI2D getFreeRegionPlane(String orientation, int sliceNumber)
	{
		return (m_AnnoController.getFreeRegionPlane(orientation, sliceNumber));
	}
		
	/**
	 * Both abort and grow end free region growing by firing code 78 with false, the code
	 * setFreeRegionGrowMode uses.
	 */
	public void abortFreeRegionGrow()
	{
		m_AnnoController.abortFreeRegionGrow();
		fireModeChangeEvent(78, false);
	}

	public void growCurrentFreeRegion()
	{
		m_AnnoController.growCurrentFreeRegion();
		fireModeChangeEvent(78, false);
	}

	public void setZoomMode(boolean started)
	{
		fireModeChangeEvent(26, started);
	}
	
	public void setAngleMeasureMode(boolean started)
	{
		showOverlay(true);
		m_AnnoController.conclude();

		fireModeChangeEvent(23, started);
	}
	
	public void setLengthMeasureMode(boolean started)
	{
		showOverlay(true);
		m_AnnoController.conclude();

		// Length and polyline length share code 24; the third argument (false here, true in
		// setPolyLengthMeasureMode) goes into the event through the boolean overload.
		fireModeChangeEvent(24, started, false);
	}
	
	public void setPolyLengthMeasureMode(boolean started)
	{
		showOverlay(true);
		m_AnnoController.conclude();

		fireModeChangeEvent(24, started, true);
	}
	

	
	/**
	 * Concludes any pending annotation before the default edit state is signalled with code 32 and
	 * true.
	 */
	public void setDefaultEditState()
	{
		m_AnnoController.conclude();

		fireModeChangeEvent(32, true);

	}
	
	
	public void showOverlay(boolean on)
	{
		// the event carries the "no overlay" state, hence the negation
		fireModeChangeEvent(20, !on);
	}

	public void showNumbers(boolean on)
	{
		fireModeChangeEvent(17, on);
	}
	
	public void showScale(boolean on)
	{
		fireModeChangeEvent(9, on);
	}
	
	public void showRulersInMillimeters(boolean on)
	{
		fireModeChangeEvent(76, on);
	}
	
	public void showImplants(boolean on)
	{
		fireModeChangeEvent(19, on);
	}
	
	public void showNerves(boolean on)
	{
		fireModeChangeEvent(18, on);
	}
	
	public void rotateAroundCross(boolean on)
	{
		fireModeChangeEvent(77, on);
	}
	
	
	public void localSettingsChange()
	{
		fireModeChangeEvent(47, false);
	}
	
	public void clearData()
	{
		m_SliceController.clearData();
	}				
	
	public void setDefaultView()
	{
		m_SliceController.setDefaultState();
	}
	
	/**
	 * The orientation key rides in the event's string slot, so listeners can act on one panel
	 * only.
	 */
	public void showCursor(String orientationAux, boolean state)
	{
		fireModeChangeEvent(53, state, orientationAux);
	}
	
	public void showAllSlices(String orientationAux, boolean state)
	{
		fireModeChangeEvent(54, state, orientationAux);
	}
	
	/**
	 * The text is passed in the same string slot used for panel keys.
	 */
	public void quickshot(String text, boolean manual)
	{
		fireModeChangeEvent(60, manual, text);
	}
	
	public void lockIOScan(boolean lockScan)
	{
		fireModeChangeEvent(68, lockScan);
	}
	
	
	public void adjustDistance(double newDistance, boolean withAnnotationEven, String orientationAux)
	{
		m_SliceController.adjustDistance(newDistance, withAnnotationEven, orientationAux);
	}
	
	public void profaceProfilesChanged(boolean fire)
	{
		m_SliceController.profaceProfilesChanged(fire);
	}
	
	/**
	 * Only "X", "Y" and "Z" are handled, mapping to sagittal, coronal and axial thickness; any
	 * other key does nothing. A null key throws NullPointerException.
	 */
	public void adjustThickness(double newThickness, boolean withAnnotationEven, String orientationAux)
	{
		if (orientationAux.equals("X"))
			m_SliceController.adjustSagittalThickness(newThickness, withAnnotationEven, orientationAux);
		else if (orientationAux.equals("Y"))
			m_SliceController.adjustCoronalThickness(newThickness, withAnnotationEven, orientationAux);
		else if (orientationAux.equals("Z"))
			m_SliceController.adjustAxialThickness(newThickness, withAnnotationEven, orientationAux);
	}

	/**
	 * Extends the mapping with a plane index: "X" and "PS" go to sagittal, "Y" to coronal, "Z",
	 * "PA", "CA" and "TA" to axial, and "CC" to section thickness. "PAR", "PAL", "CR" and "CL" go
	 * to TMJ section thickness, so for example "PAL" with plane 2 adjusts a TMJ section. Unknown
	 * keys are ignored.
	 */
	public void adjustThickness(double newThickness, boolean withAnnotationEven, String orientationAux, int plane)
	{
		if (orientationAux.equals("X") ||
				orientationAux.equals("PS"))
			m_SliceController.adjustSagittalThickness(newThickness, withAnnotationEven, plane, orientationAux);
		else if (orientationAux.equals("Y"))
			m_SliceController.adjustCoronalThickness(newThickness, withAnnotationEven, plane, orientationAux);
		else if (orientationAux.equals("Z") || 
					orientationAux.equals("PA") || orientationAux.equals("CA") || 
						orientationAux.equals("TA"))
			m_SliceController.adjustAxialThickness(newThickness, withAnnotationEven, plane, orientationAux);
		else if (orientationAux.equals("CC"))
			m_SliceController.adjustSectionThickness(newThickness, withAnnotationEven, plane, orientationAux);
		
		else if (orientationAux.equals("PAR") || orientationAux.equals("PAL") 
				|| orientationAux.equals("CR") || orientationAux.equals("CL"))
			m_SliceController.adjustTMJSectionThickness(newThickness, withAnnotationEven, plane, orientationAux);
	}
	
	/**
	 * The render mode is stored as its enum ordinal under attribute 53 for slice id. Slice change
	 * 40 is then fired for that id, so views redraw with the new mode.
	 */
	public void adjustRenderMode(RenderMode selRenderMode, String moduleKey, int id)
	{
		m_SliceController.setSliceImageOptions(id, 
				53, 
				selRenderMode.ordinal(), moduleKey);
		m_SliceController.fireSliceChangeEvent(40, moduleKey, id);
	}
	
	public double getThickness(String orientationAux)
	{
		return (m_SliceController.getThickness(orientationAux));
	}
	
	public double getDistance(String orientationAux)
	{
		return (m_SliceController.getDistance(orientationAux));
	}
	
	
	
	
	public double getAxialThickness()
	{
		return (m_SliceController.getAxialThickness());
	}
	
	public double getSagittalThickness()
	{
		return (m_SliceController.getSagittalThickness());
	}
	
	public double getCoronalThickness()
	{
		return (m_SliceController.getCoronalThickness());
	}

	public double getCoronalDistance()
	{
		return (m_SliceController.getCoronalDistance());
	}
	
	public double getAxialDistance()
	{
		return (m_SliceController.getAxialDistance());
	}

	public double getSagittalDistance()
	{
		return (m_SliceController.getSagittalDistance());
	}
	
	
	/**
	 * Maps "X", "Y" and "Z" to the sagittal, coronal and axial highlight; other keys are ignored.
	 */
	public void setHighlightedIndex(int index, String orientationAux)
	{
		if (orientationAux.equals("X"))
			m_SliceController.setHighlightedSagittal(index);
		else if (orientationAux.equals("Y"))
			m_SliceController.setHighlightedCoronal(index);
		else if (orientationAux.equals("Z"))
			m_SliceController.setHighlightedAxial(index);
	}
	

	
	/**
	 * Maximizing fires a panel-specific code: 39 for "X", 38 for "Y", 37 for "Z". Restoring fires
	 * the shared code 46 with false, so maximize(false, "Y") sends 46. An unknown panel key fires
	 * nothing.
	 */
	public void maximize(boolean maximize, String panelKey)
	{
		if (panelKey.equals("X"))
		{
			if (maximize)	fireModeChangeEvent(39, maximize);
			else	fireModeChangeEvent(46, maximize);
		}
		else if (panelKey.equals("Y"))
		{
			if (maximize)	fireModeChangeEvent(38, maximize);
			else	fireModeChangeEvent(46, maximize);
		}
		else if (panelKey.equals("Z"))
		{
			if (maximize)	fireModeChangeEvent(37, maximize);
			else	fireModeChangeEvent(46, maximize);
		}

	}
	
	public void setPanelGrid(int width, int height, int quadSelected, String mainPanelKey)
	{
		// Regeneration runs before the grid changes, so the new layout is applied after slices,
		// annotations and plans are rebuilt.
		regenerate();

		m_SliceController.setPanelGrid(width, height, quadSelected, mainPanelKey);
	}
	
	
	public void leftView(boolean on)
	{
		fireModeChangeEvent(28, on);
	}
	
	public void upView(boolean on)
	{
		fireModeChangeEvent(29, on);
	}
	
	public void frontView(boolean on)
	{
		fireModeChangeEvent(30, on);
	}
	

	public void moduleVisible()
	{
		m_AnnoController.setDefaultColorValues();
	}
		
	/**
	 * The listener array alternates class objects and listeners. Comparing each entry with equals
	 * finds a listener already registered, and in that case returns without adding it again.
	 */
	public void addModeChangeListener(ActionModeChangeListener listener)
	{
		Object[] listeners = m_EventListeners.getListenerList();

		for (Object registered : listeners) {
			if (registered.equals(listener)) {
				return;
			}
		}

		m_EventListeners.add(ActionModeChangeListener.class, listener);
	}

	public void removeModeChangeListener(ActionModeChangeListener listener)
	{
		m_EventListeners.remove(ActionModeChangeListener.class, listener);
	}

	
	/**
	 * These overloads differ only in the extra value they put into the event: none, a string key,
	 * a boolean flag or an int. All of them dispatch the same way.
	 */
	protected void fireModeChangeEvent(int mode, boolean started)
	{
		ActionModeChangeEvent event = new ActionModeChangeEvent(this, mode, started);

		dispatchModeChangeEvent(event);
	}
	protected void fireModeChangeEvent(int mode, boolean started, String moduleKey)
	{
		ActionModeChangeEvent event = new ActionModeChangeEvent(this, mode, started, 
																moduleKey);

		dispatchModeChangeEvent(event);
	}
		
	protected void fireModeChangeEvent(int mode, boolean started, boolean onMainPlane)
	{
		ActionModeChangeEvent event = new ActionModeChangeEvent(this, mode, started, 
																onMainPlane);

		dispatchModeChangeEvent(event);
	}

	protected void fireModeChangeEvent(int mode, int value)
	{
		ActionModeChangeEvent event = new ActionModeChangeEvent(this, mode, value);

		dispatchModeChangeEvent(event);
	}	

	/**
	 * Pairs are read from the end, class at i and listener at i + 1, so the most recently added
	 * listener is called first. The try wraps the whole loop, so a throw from one listener is
	 * printed and the listeners after it in this order are not called.
	 */
	protected void dispatchModeChangeEvent(ActionModeChangeEvent event)
	{
		try
		{
			Object[] listeners = m_EventListeners.getListenerList();

			for (int i = listeners.length-2; i >= 0; i -= 2)
			{

				if (listeners[i] == ActionModeChangeListener.class)
				{
					((ActionModeChangeListener)(listeners[i + 1])).actionModeChangePerformed(event);
				}
			}

		}
		catch (Throwable e)
		{
			e.printStackTrace(System.out);
		}
	
	}
	
	/**
	 * Both overloads fire slice change 42; this one passes false and the panel key, the other
	 * passes the key and a slice id.
	 */
	public void fireSliceSubChange(String mainPanelKey)
	{
		m_SliceController.fireSliceChangeEvent(42, 
									false, mainPanelKey);
	}
	
	public void fireSliceSubChange(int id, String mainPanelKey)
	{
		m_SliceController.fireSliceChangeEvent(42, 
									mainPanelKey, id);
	}
	
	public void setSliceImageOptions(int id, int attribId, double val, String mainPanelKey)
	{
		m_SliceController.setSliceImageOptions(id, attribId, val, mainPanelKey);
	}
	
	/**
	 * Reads one attribute from the panoramic options of slice id, found through the options group
	 * of the given panel.
	 */
	public Double getSliceImageOptions(int id, int attribId, String mainPanelKey)
	{
		return (m_SliceController.getSliceViewOptionsGroup(
				mainPanelKey).getPanoramicImageOptions(id).getViewAttrib(attribId));
	}
	
	public SliceViewOptions getSliceImageOptions(int id, String mainPanelKey)
	{
		return (m_SliceController.getSliceViewOptionsGroup(
				mainPanelKey).getPanoramicImageOptions(id));
	}
	
	
	public void clearSliceImageOptions(int id, int attribId, String mainPanelKey)
	{
		m_SliceController.clearSliceViewOptions(id, attribId, mainPanelKey);
	}
	
	public void clearSliceImageOptions(int id, int[] attribIds, String mainPanelKey)
	{
		m_SliceController.clearSliceViewOptions(id, attribIds, mainPanelKey);
	}
	
	public void clearSliceImageOptions(String mainPanelKey)
	{
		m_SliceController.clearSliceViewOptions(mainPanelKey);
	}
	public void clearRendModeOptions(int index, String mainPanelKey)
	{
		m_SliceController.clearRendModeOptions(index, mainPanelKey);
	}
	

}
