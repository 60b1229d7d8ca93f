/*
 * Turns user-interface requests into slice-controller calls, plan-controller calls,
 * implant-library updates or numbered mode-change events sent to registered listeners. The
 * constructor builds the implant library from the image controller and registers the plan
 * controller for both slice changes and mode changes, so later slice moves and mode events reach
 * the plan. Keys are dispatched by their last letter: A, S, P or C selects axial, sagittal,
 * panoramic or cross-section handling. Several mode setters show the overlay and conclude the
 * annotation controller before firing their event. Implant placement uses a current implant from
 * the library once and then clears it.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.geom.RectangularShape;
import java.util.Vector;

import javax.vecmath.Point3d;

import belsatec.implant.IImplantActionController;
import belsatec.implant.ImplantLibrary;
import belsatec.implant.ModelChangeListener;
import belsatec.tools.DatabaseController;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.PanActionController;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

/**
 * Controls the actions caused by the user interface.
 *
 */
public class PlanActionController extends PanActionController 
									implements IImplantActionController {

	public boolean m_NerveEditing;
	public boolean m_NerveDrawing;
	/**
	 * Holds the current, default and dimension settings used when placing implants; each
	 * controller instance creates its own.
	 */
	private ImplantLibrary m_ImplantLibrary;


	public PlanActionController(SliceControllerPan sc, ImageController imageController, 
				PlanController planController, VoxelCube vc, CubeOrientation co, String key) {
		super(sc, imageController, planController, vc, co, key);
		m_NerveEditing = false;
		m_NerveDrawing = false;
		m_ImplantLibrary = new ImplantLibrary(imageController);

		// Through the overridden addSliceChangeListener, the plan controller lands on the slice
		// controller's listener list, not on one kept by this class.
		addSliceChangeListener(m_PlanController);
		addModeChangeListener(m_PlanController);
	}



	/**
	 * Hands out the image controller typed as a DatabaseController.
	 */
	public DatabaseController getDatabaseController(){
		return m_ImageController;
	}


	/**
	 * The listener is attached to the implant library, so it hears library model changes rather
	 * than mode or slice events.
	 */
	public void addLibraryChangeListener(ModelChangeListener listener){
		m_ImplantLibrary.addModelChangeListener(listener);
	}


	/**
	 * Slice change listeners are registered at the slice controller
	 */
	@Override
	public void addSliceChangeListener(SliceChangeListener l) {
		m_SliceController.addSliceChangeListener(l);
	}


	@Override
	public void removeSliceChangeListener(SliceChangeListener l) {
		m_SliceController.removeSliceChangeListener(l);
	}
	
	
	@Override
	public void setFullRangePrint(boolean on) {
		// Only fires event 58; any full-range print behaviour lives in the listeners.
		fireModeChangeEvent(58, on);
	}
	
	@Override
	public double getDataRange(String key) {
		return m_SliceController.getDataRange(key);
	}


	@Override
	public double getCurrentSlice(String key) {
		return m_SliceController.getCurrentSlice(key);
	}

	/**
	 * Only the key's last character is tested, in the order A, S, P, C, and a key ending in any
	 * other letter is ignored. For example, "viewP" calls setPanoramicFocus. A null key throws
	 * NullPointerException.
	 */
	@Override
	public void sliceChange(int slice, String key, boolean shift) {
		if (key.endsWith("A")) {
			this.setAxialSlice(slice, shift);
		} else if (key.endsWith("S")) {
			this.setSagittalSlice(slice, shift);
		} else if (key.endsWith("P")) {
			this.setPanoramicFocus(slice, shift);
		} else if (key.endsWith("C")) {
			this.setSectionalSlice(slice, shift);
		}
	}


	@Override
	public int getSliceWidth(int index, String key) {
		return m_SliceController.getSliceWidth(index, key);
	}

	@Override
	public SliceController.Grid getPanelGrid(String key) {
		return m_SliceController.getPanelGrid(key);
	}

	@Override
	public void adjustDistance(double distance, boolean adjusting, String key) {
		// Only axial and panoramic keys change distance; sagittal and cross-section keys do
		// nothing here.
		if (key.endsWith("A")) {
			adjustAxialDistance(distance, adjusting);
		} else if (!key.endsWith("C") && key.endsWith("P")) {
			adjustPanoramaDistance(distance, adjusting);
		}
	}

	@Override
	public void adjustThickness(double thickness, boolean adjusting, String key) {
		// Axial and cross-section keys pass the key on so the slice controller can tell views
		// apart; other keys are ignored.
		if (key.endsWith("A")) {
			adjustAxialThickness(thickness, adjusting, key);
		} else if (key.endsWith("C")) {
			adjustSectionThickness(thickness, adjusting, key);
		}
	}

	@Override
	public void setPanoramicDrawingMode(boolean drawing) {
		fireModeChangeEvent(6, drawing);
	}


	public void setHighlitedSection(int sec) {
		m_SliceController.setHighlitedSection(sec);
	}


	@Override
	public void setCubeEditMode(boolean edit) {
		// The annotation controller is concluded before the event, so the mode change follows that
		// step.
		m_AnnoController.conclude();
		// Send the event
		fireModeChangeEvent(27, edit);
	}


	@Override
	public void setAddTextMode(boolean add) {
		// The overlay is shown first, then annotations are concluded, then the event fires;
		// arrows, rectangles and ellipses repeat this order with ids 62, 64 and 65.
		showOverlay(true);
		m_AnnoController.conclude();
		// Send the event
		fireModeChangeEvent(61, add);
	}



	@Override
	public void setAddArrowMode(boolean add) {
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(62, add);
	}


	@Override
	public void setAddRectangleMode(boolean add) {
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(64, add);
	}


	@Override
	public void setAddEllipseMode(boolean add) {
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(65, add);
	}
	
	
	public void adjustSectionThickness(double value, boolean adjusting, String key) {
		m_SliceController.adjustSectionThickness(value, adjusting, key);
	}
	
	
	public void adjustSection(double distance, double width, boolean adjusting) {
		m_SliceController.adjustSections(distance, width, adjusting);
	}
	
	
	public double getSectionWidth() {
		return m_SliceController.getSectionWidth();
	}
	
	
	public double getSectionDistance() {
		return m_SliceController.getSectionDistance();
	}
	
	
	public double getSectionThickness() {
		return m_SliceController.getSectionThickness();
	}
	
	
	@Override
	public void showAllSlices(String key, boolean all) {
		// Axial keys fire event 33 and panoramic keys fire 36; other keys fire nothing.
		if (key.endsWith("A")) {
			fireModeChangeEvent(33, all);
		} else if (!key.endsWith("C") && key.endsWith("P")) {
			fireModeChangeEvent(36, all);
		}
	}
	
	
	public void showAllSections(boolean all) {
		fireModeChangeEvent(10, all);
	}
	
	
	public void showSections(boolean show) {
		fireModeChangeEvent(15, show);
	}
	
	
	public void showOrdinalSectionLabels(boolean show) {
		fireModeChangeEvent(16, show);
	}
	
	public void mirrorCrossSections(boolean mirror) {
		// Listeners get event 52 before the plan controller's crossSectionMirrored call;
		// archMirrorCrossSections keeps the same order with id 71.
		fireModeChangeEvent(52, mirror);
		m_PlanController.crossSectionMirrored();
	}
	
	public void archMirrorCrossSections(boolean mirror) {
		fireModeChangeEvent(71, mirror);
		m_PlanController.crossSectionMirrored();
	}
	
	
	public void showEvery5th(boolean show) {
		fireModeChangeEvent(48, show);
	}
	

	public void setImplantEditing(boolean edit) {
		m_PlanController.setImplantEditing(edit);
	}


	public void setNerveEditing(boolean edit) {
		m_PlanController.setNerveEditing(edit);
	}


	public void openNerveDialog() {
		// Opening is only signalled as event 21 with execute true; the nerve dialog counterpart is
		// 22 for implants.
		fireModeChangeEvent(21, true);
	}


	public void openImplantDialog() {
		fireModeChangeEvent(22, true);
	}
	

	public void flipImplant() {
		m_PlanController.flipCurrentImplant();
	}
	

	public void axisRotateImplant(double angle,	boolean set) {
		m_PlanController.axisRotateCurrentImplant(angle, set);
	}

	public void scaleCrown(int d, int h, boolean direction, boolean reverse, Vec3 vl, Vec3 hL,boolean set) {
		m_PlanController.scaleCurrentCrown(d, h, direction, reverse, vl, hL, set);
	}

	public void setName(String name) {
		m_PlanController.setName(name);
	}

	
	public void addNervePoint(Point3d point) {
		m_PlanController.addNervePoint(point);
	}
	
	
	public void setFullCrossSectionMode(boolean on) {
		fireModeChangeEvent(57, on);
	}
	

	@Override
	public void setPanelGrid(int width, int height, int focus, String key) {
		// regenerate runs before the slice controller receives the new grid.
		this.regenerate();
		m_SliceController.setPanelGrid(width, height, focus, key);
	}
	


	public void setNerveDrawing(boolean draw) {
		// Enabling resets to the default edit state, turns plan nerve drawing on, shows the
		// overlay and fires events 1 and 18. Disabling only turns drawing off and fires event 1
		// with false.
		if (draw) {
			setDefaultEditState();
			m_PlanController.setNerveDrawing(draw);
			showOverlay(true);
			fireModeChangeEvent(1, draw);
			fireModeChangeEvent(18, draw);
		} else {
			m_PlanController.setNerveDrawing(draw);
			fireModeChangeEvent(1, draw);
		}

	}


	public void setImplantAdding(boolean add) {
		// Enabling fires 3 then 19. Disabling fires only 3, which addImplant(Point3d) also fires
		// with false after placing, so adding mode ends there.
		if (add) {
			setDefaultEditState();
			showOverlay(true);
			fireModeChangeEvent(3, add);
			fireModeChangeEvent(19, add);
		} else {
			fireModeChangeEvent(3, add);
		}
	}

	public void addAbutment(CAbutmentLib lib) {
		m_PlanController.addAbutment(lib);
	}
	
	public void setImplantAdding(CImplantLib lib) {
		// The chosen implant becomes the library's current one, which addImplant(Point3d) uses
		// once and then clears.
		m_ImplantLibrary.setCurrentImplant(lib);
		setImplantAdding(true);
	}


	public void setAbutmentAdding(CAbutmentLib lib) {
		// Abutments reuse the implant adding mode; only the library's current abutment differs.
		m_ImplantLibrary.setCurrentAbutment(lib);
		setImplantAdding(true);
	}

	

	public void addAllImplants(Vector<CImplantLib> libs) {
		// Placement depends on the slice controller's current spline and pixel size at call time.
		m_PlanController.addAllImplants(libs,
									m_SliceController.getCurrentVec3Spline(),
									m_SliceController.getPixelSize());		
	}

	
	public void setImplantDrawing(boolean draw) {
		// Same pattern as setImplantAdding but with event 4, which addImplant(Point3d, double,
		// double) fires with false once a drawn implant is placed.
		if (draw) {
			setDefaultEditState();
			showOverlay(true);
			fireModeChangeEvent(4, draw);
			fireModeChangeEvent(19, draw);
		} else {
			fireModeChangeEvent(4, draw);
		}

	}


	public void setDefaultImplant(CImplantLib clib) {
		m_ImplantLibrary.setDefaultImplant(clib);
	}


	public void addLibraryImplant(CImplantLib lib) throws Exception {
		m_ImplantLibrary.addImplant(lib);
	}
	
	
	public void updateLibraryImplant(CImplantLib lib) throws Exception {
		m_ImplantLibrary.updateImplant(lib);
	}


	public void deleteLibraryImplant(CImplantLib clib) throws Exception {
		m_ImplantLibrary.deleteImplant(clib);
	}


	public void deleteLibraryImplants(String vendor, String productline) throws Exception {
		m_ImplantLibrary.deleteImplants(vendor, productline);	
	}
	

	public void addImplant(Point3d p) {
		// The point is copied, and a second point one unit higher in z gives the new implant a
		// vertical axis. For example, p = (10, 20, 5) gives pc = (10, 20, 5) and pt = (10, 20, 6).
		Point3d pc = new Point3d(p.x, p.y,p.z);
		Point3d pt = new Point3d(pc);
		pt.z = pt.z + 1.0;

		// Priority is a current implant (used once, then cleared), else the default implant, else
		// the library's length, diameter and default colour.
		if(m_ImplantLibrary.currentImplantIsSet()) {
			m_PlanController.addImplant(pc, pt, m_ImplantLibrary.getCurrentImplant());
			m_ImplantLibrary.setCurrentImplant(null);
		} else if(m_ImplantLibrary.defaultIsSet()) {
			m_PlanController.addImplant(pc, pt, m_ImplantLibrary.getDefautlImplant());
		} else {
			m_PlanController.addImplant(pc, pt, m_ImplantLibrary.getLength(), m_ImplantLibrary.getDiameter(),
										m_ImplantLibrary.getDefaultImplantColor());
		}
		// Each call ends adding mode, so one adding session places one implant.
		fireModeChangeEvent(3, false);
	}


	public void addImplant(Point3d p, double d, double l) {
		// d and l are compared against 2 / ps, so they are in pixels and ps is millimetres per
		// pixel. For example, ps = 0.25 gives a minimum of 8, so d = 5 becomes 8.
		double ps = m_SliceController.getPixelSize();

		// Diameter and length are at least 2 mm
		if (d < 2 / ps) d = 2 / ps;
		if (l < 2 / ps) l = 2 / ps;
		// The clamped dimensions are stored in the library before placement; note that length is
		// passed before diameter below.
		m_ImplantLibrary.setDimensions(d, l);
		Point3d pc = new Point3d(p.x, p.y,p.z);
		Point3d pt = new Point3d(pc);
		pt.z = pt.z + 1.0;

		m_PlanController.addImplant(pc, pt, l, d, m_ImplantLibrary.getDefaultImplantColor());
		fireModeChangeEvent(4, false);
	}


	public RectangularShape getImplantShape(boolean cross, double size) {
		return m_ImplantLibrary.getImplantShape(cross, size);
	}


	public Color getImplantColor() {
		return m_ImplantLibrary.getImplantColor();
	}

	public void matchCurrentImplant(CImplantLib lib) {
		m_PlanController.matchCurrentImplant(lib);
	}
	
	public void matchCurrentAbutment(CAbutmentLib lib) {
		m_PlanController.matchCurrentAbutment(lib);
	}

	public void updateCurrentImplant(Implant imp) {
		m_PlanController.updateCurrentImplant(imp);		
	}

	public void updateCurrentAbutment(Abutment ab) {
		m_PlanController.updateCurrentAbutment(ab);		
	}


	public void deleteCurrentNerve() {
		m_PlanController.deleteCurrentNerve();		
	}

	public void deleteCurrentImplant() {
		m_PlanController.deleteCurrentImplant();		
	}

	public void deleteAbutmentOfCurrentImplant() {
		m_PlanController.deleteAbutment();
	}

	
	public void deleteImplants(Vector<ImplantModel> imps) {
		m_PlanController.deleteImplants(imps);
	}

	public void deleteAllImplants() {
		m_PlanController.deleteAllImplants();
	}

	public void updateNerve(float size, String group, Color color) {
		m_PlanController.updateNerve(size, group, color);
	}

	public void setSectionalSlice(double d, boolean adjusting) {
		m_SliceController.setSectionalSlice(d, adjusting);

		// Annotations are concluded after the slice moves.
		m_AnnoController.conclude();
	}

	/**
	 * Resets the slice, plan and implant library data for the current volume
	 */
	@Override
	public void resetData() {
		// Order: the slice controller is reset to the cube's volume position in cross-section
		// mode, then the library gets the cube's pixel size in millimetres, then the plan and
		// library reset.
		m_SliceController.resetData(m_VoxelCube.getVolumePos(), SliceControllerPan.CROSSEC);
		m_ImplantLibrary.setPixelSize(m_VoxelCube.getPixelSizeMM());
		m_PlanController.resetData();
		m_ImplantLibrary.resetData();
	}

	
	public void maximizeCrossSection(boolean on) {
		// Enabling and disabling use different ids, 41 and 46, each carrying the flag value.
		if (on) {
			fireModeChangeEvent(41, on);
		} else {
			fireModeChangeEvent(46, on);
		}
	}

	@Override
	public void quickshot(String key, boolean togglePan) {
		// The key travels with the event through a three-argument overload not defined in this
		// class.
		fireModeChangeEvent(60, togglePan, key);
	}


	/**
	 * Notifies all listeners
	 */
	@Override
	protected void fireModeChangeEvent(int id, boolean execute) {
		// The listener list alternates class and instance entries, so the loop starts at the last
		// pair and steps by two. For example, a list of length 4 visits index 2 and then 0.
		try {
			ActionModeChangeEvent actionModeChangeEvent = 
					new ActionModeChangeEvent(this, id, execute);

			// Guaranteed to return a non-null array
			Object[] listeners = m_EventListeners.getListenerList();
			// Process the listeners last to first, notifying those
			// that are interested in this event
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				// Only ActionModeChangeListener entries are called, with [i + 1] as the instance;
				// other listener types sharing the list are skipped.
				if (listeners[i] == ActionModeChangeListener.class) {
					((ActionModeChangeListener) listeners[i + 1]).actionModeChangePerformed(actionModeChangeEvent);
				}
			}
		} catch (Throwable e) {
			// The catch sits outside the loop, so a listener that throws stops notification of the
			// remaining listeners; the error is printed to System.out, not rethrown.
			e.printStackTrace(System.out);
		}
	}

	@Override
	public void clearSliceImageOptions(String key){
		// Forwards to the slice controller's clearSliceViewOptions for that key.
		m_SliceController.clearSliceViewOptions(key);
	}
}
