/*
 * Holds the shared state of the panoramic view's slice panels for three axes, "X", "Y" and "Z",
 * which the axis fields name sagittal, coronal and axial. Each axis has a volume size, a current
 * slice, a thickness, a distance, a crop box in data and screen coordinates, a highlighted index,
 * a panel grid and a group of view options per module key. Callers pass either a module key string
 * or a CubeOrientation DIR_ constant, which is matched by identity. Most mutators first store the
 * new value and then notify every SliceChangeListener with a numeric event type. resetData must
 * run before any slice change is accepted, because slice indexes are checked against sizes that
 * start at zero.
 */
package torrotor.panoramic;

import java.util.Hashtable;
import java.util.Set;

import javax.swing.event.EventListenerList;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.SliceViewOptionsGroup;

import sellemex.types.VolumePosition;

/**
 * class for managing state of all panels in panoramic view
 */

public class SliceController {

	/**
	 * Consulted only by resetData, which reads the default thickness from it.
	 */
	protected ImageController m_ImageController;

	/**
	 * Thickness as a count of data pixels; multiplying it by m_PixelSize gives the three per-axis
	 * thicknesses, for example 3 * 0.25 = 0.75.
	 */
	protected int m_Thickness = 1;
	protected double m_PixelSize = 1.0;
	/**
	 * These sizes stay zero until resetData runs, so sliceChange and setCurrentAxial reject every
	 * slice before then, because no index can be both above -1 and below 0.
	 */
	protected int m_XSize = 0; //sagital
	protected int m_YSize = 0; //coronal
	protected int m_ZSize = 0; //axial
	/**
	 * Current slice index per axis. resetData and setDefaultState centre them with integer
	 * division, so a size of 401 gives 200.
	 */
	protected int m_SliceX;
	protected int m_SliceY;
	protected int m_SliceZ;
	
	/**
	 * Per-axis distances, written only by the adjust*Distance methods and read back through
	 * getDistance.
	 */
	protected double m_AxialDistance = 2.0;
	protected double m_SagittalDistance = 2.0;
	protected double m_CoronalDistance = 2.0;
	/**
	 * Per-axis thickness in pixel-size units. The position-aware thickness getters fall back to
	 * these values when a panel position stores no thickness attribute.
	 */
	protected double m_AxialThickness = 0.3;
	protected double m_SagittalThickness = 0.3;
	protected double m_CoronalThickness = 0.3;
	
	/**
	 * Receives the crosshair position whenever sliceChange accepts a slice.
	 */
	protected CubeOrientation m_Orientation;
	/**
	 * EventListenerList keeps a flat array of (class, listener) pairs, which the fire methods walk
	 * two entries at a time.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList();

	protected double m_CropDx;
	protected double m_CropDy;

	/**
	 * Crop origin and extent in data pixels. setCropDx stores the dragged extents as given, so
	 * they can be negative; it takes the absolute value only for the axis it copies.
	 */
	protected double m_CropOriginX = 0.0; // crop is in data pixels
	protected double m_CropOriginY = 0.0;
	protected double m_CropOriginZ = 0.0;
	protected double m_CropX = 0.0;
	protected double m_CropY = 0.0;
	protected double m_CropZ = 0.0;

	/**
	 * Screen-space counterparts of the crop fields. setCropInit derives an unset origin by
	 * dividing the data origin by the scale it is passed.
	 */
	protected double m_ScreenCropOriginX = 0.0;
	protected double m_ScreenCropOriginY = 0.0;
	protected double m_ScreenCropOriginZ = 0.0;
	protected double m_ScreenCropX = 0.0;
	protected double m_ScreenCropY = 0.0;
	protected double m_ScreenCropZ = 0.0;

    /**
     * A flag turns true once a drag in another view has written that axis through setCropDx. While
     * a flag is false, setCropInit recentres that axis on its current slice and setCropDx copies
     * the horizontal extent into it. setDefaultState clears all three flags.
     */
    boolean m_XCropSet = false;
    boolean m_YCropSet = false;
	boolean m_ZCropSet = false;

	/**
	 * Panel grid per module key. getPanelGrid reads from this table but never adds to it.
	 */
	protected Hashtable<String, Grid> m_GridInfo;

	/**
	 * Highlighted index per axis; -1 until a setter changes it.
	 */
	private int m_HighlightedAxial = -1;
	private int m_HighlightedCoronal = -1;
	private int m_HighlightedSagittal = -1;
	/**
	 * View option groups keyed by module key. getSliceViewOptionsGroup creates them on demand.
	 */
	protected Hashtable <String, SliceViewOptionsGroup> m_SliceViewOptions;

	//-----------------------------------------------------------------------

	public SliceController(ImageController imageController, CubeOrientation orient) {
		// orient must not be null, since it is dereferenced at once to register this controller.
		m_Orientation = orient;
		m_Orientation.addSliceController(this);
		m_ImageController = imageController;
		m_GridInfo = new Hashtable<String, Grid>();
		m_SliceViewOptions = new Hashtable<String, SliceViewOptionsGroup>();
	}

	//-----------------------------------------------------------------------

	public void setPanelGrid(int count, int rows, int focus, String moduleKey) {
		// A new key always fires. An existing key is replaced and fires only when the panel or row
		// count differs. A change of focus alone is ignored: (4, 2, focus 1) over a stored (4, 2,
		// focus 0) keeps focus 0 and fires nothing.
		if (!m_GridInfo.containsKey(moduleKey) ) {
			m_GridInfo.put(moduleKey, new Grid(moduleKey, count, rows, focus));
			// in case of creation fire event
			fireSliceChangeEvent(29, moduleKey );
		} else {
			Grid g = m_GridInfo.get(moduleKey);
			int panelCnt = g.getPanelCnt();
			int rowCnt = g.getRowCnt();
			// Focus is left out of this comparison, so the grid that stays stored keeps its old
			// focus.
			if( panelCnt != count || rowCnt != rows ){
				m_GridInfo.remove(g);
				m_GridInfo.put(moduleKey, new Grid(moduleKey, count, rows, focus));
				// in case of change the grid, fire event
				fireSliceChangeEvent(29, moduleKey );
			}// if
		}
	}

	//-----------------------------------------------------------------------

	public Grid getPanelGrid(String moduleKey) {
		if (m_GridInfo.containsKey(moduleKey) ) {
			return m_GridInfo.get( moduleKey );
		} else {
			// This default grid is not stored, so every call with an unknown key returns a fresh
			// 1-row, 1-panel object, and a later setPanelGrid still treats the key as new.
			return new Grid(moduleKey ,1, 1, 0);
		}
	}

	//-----------------------------------------------------------------------

	public Grid getPanelGrid(Object dir) {
		// Matches by reference against the CubeOrientation constants; any other object gives null.
		if( dir==CubeOrientation.DIR_X ){
			return getPanelGrid("X");
		} else if( dir==CubeOrientation.DIR_Y ){
			return getPanelGrid("Y");
		} else if( dir==CubeOrientation.DIR_Z ){
			return getPanelGrid("Z");
		} else {
			return null;
		}
	}

	//-----------------------------------------------------------------------

	public double getPixelSize() {
		return m_PixelSize;
	}

	//-----------------------------------------------------------------------

	public void setThickness(int thickness) {

		// Listeners receive four events in all: one from each adjust call below and a general one
		// at the end. With thickness 2 and pixel size 0.4, every axis becomes 0.8.
		m_Thickness = thickness;
		m_SagittalThickness = m_Thickness*m_PixelSize;
		m_AxialThickness = m_Thickness*m_PixelSize;
		m_CoronalThickness = m_Thickness*m_PixelSize;

		// The adjust calls rewrite the same fields and also store the value as module-wide
		// attribute 45 in the "Z", "Y" and "X" option groups, with adjusting false.
		adjustAxialThickness(m_AxialThickness, false, "Z");
		adjustCoronalThickness(m_CoronalThickness, false, "Y");
		adjustSagittalThickness(m_SagittalThickness, false, "X");

		fireSliceChangeEvent(12, false);
	}


	//-----------------------------------------------------------------------

	public void clearData() {
		fireSliceChangeEvent(20, false);
	}

	//-----------------------------------------------------------------------

	public void cubeTurned() {
		fireSliceChangeEvent(19, false);
	}

	//-----------------------------------------------------------------------

	public void resetData(VolumePosition pos) {
		// Sizes 512, 512 and 300 centre the slices at 256, 256 and 150. The crop box and crop
		// flags are left as they are; setDefaultState resets those.
		m_PixelSize = pos.pixelSize;
		m_XSize = pos.sizeX;
		m_YSize = pos.sizeY;
		m_ZSize = pos.sizeZ;
		m_SliceX = m_XSize/2;
		m_SliceY = m_YSize/2;
		m_SliceZ = m_ZSize/2;
		m_Thickness = m_ImageController.getThickness();
		// Only a negative thickness falls back to 2. Zero is kept and makes all three thicknesses
		// zero.
		if(m_Thickness < 0 ){ m_Thickness = 2; }
		m_SagittalThickness = m_Thickness*m_PixelSize;
		m_AxialThickness = m_Thickness*m_PixelSize;
		m_CoronalThickness = m_Thickness*m_PixelSize;
		fireSliceChangeEvent(18, false );
	}

	//-----------------------------------------------------------------------

	public void setDefaultState() {
		// Recentres the slices and makes the crop box the whole volume, from origin 0 to the full
		// size on each axis.
		m_SliceX = m_XSize/2;
		m_SliceY = m_YSize/2;
		m_SliceZ = m_ZSize/2;
		m_CropOriginX = 0;
		m_CropOriginY = 0;
		m_CropOriginZ = 0;
		m_CropX = m_XSize;
		m_CropY = m_YSize;
		m_CropZ = m_ZSize;

	    m_XCropSet = false;
	    m_YCropSet = false;
		m_ZCropSet = false;

		fireSliceChangeEvent(27, false);
	}

	//-----------------------------------------------------------------------

	public void showAllSlices() {
	}

	//-----------------------------------------------------------------------

	public void lookUpTableChanged() {
		fireSliceChangeEvent(21, false);
	}

	//-----------------------------------------------------------------------

	public void panelResized() {
		fireSliceChangeEvent(28, false);
	}

	//-----------------------------------------------------------------------

	public void cubeExplored() {
		fireSliceChangeEvent(22, false);
	}

	//-----------------------------------------------------------------------

	public void setCropInit(Object dir, double x, double y, double sx, double sy, double scale) {

		// The view for dir supplies its two in-plane axes directly: x, y in data pixels and sx, sy
		// on screen. The third axis is derived only while its crop flag is false.
		if(dir==CubeOrientation.DIR_X) {
			m_CropOriginY = x;
        	m_CropOriginZ = y;
        	m_ScreenCropOriginY = sx;
        	m_ScreenCropOriginZ = sy;

			// This centres the origin on the current slice by subtracting half the magnitude of
			// the extent read in this branch. With m_SliceX 100 and an extent of -40, d is 20, the
			// origin is 80, and a scale of 2 gives a screen origin of 40.
			if(!m_XCropSet) {
				double d = m_CropY;
				if(d < 0) d = -d;
				d = d/2.0;
				m_CropOriginX = (double)(m_SliceX) - d;
				m_ScreenCropOriginX = ((double)(m_SliceX) - d)/scale;
			}

        }

		if (dir==CubeOrientation.DIR_Y) {
			m_CropOriginX = x;
        	m_CropOriginZ = y;
        	
        	m_ScreenCropOriginX = sx;
        	m_ScreenCropOriginZ = sy;
        	
			// Same centring on m_SliceY, using half of |m_CropX|.
			if(!m_YCropSet) {
				double d = m_CropX;
				if(d < 0) d = -d;
				d = d/2.0;
				m_CropOriginY = (double)(m_SliceY) - d;
				m_ScreenCropOriginY = ((double)(m_SliceY) - d)/scale;
			}
        }

		if (dir==CubeOrientation.DIR_Z) {
			m_CropOriginX = x;
			m_CropOriginY = y;
			
			m_ScreenCropOriginX = sx;
			m_ScreenCropOriginY = sy;
			
			// Same centring on m_SliceZ, using half of |m_CropX|.
			if(!m_ZCropSet) {
				double d = m_CropX;
				if(d < 0) d = -d;
				d = d/2.0;
				m_CropOriginZ = (double)(m_SliceZ) - d;
				m_ScreenCropOriginZ = ((double)(m_SliceZ) - d)/scale;
			}
        }
	}

	//-----------------------------------------------------------------------

    public void setCropDx(Object dir, double x, double y, double sx, double sy) {

    	// A drag in one view marks the view's two in-plane axes as set. The third axis takes |x|
    	// as its extent only until some other view's drag sets its flag. For example, a Z-view
    	// drag with x -30 and y 50 stores m_CropX -30 and m_CropY 50, and stores m_CropZ 30 if Z
    	// was unset.
    	if (dir==CubeOrientation.DIR_X) {

    		// The flags are set before the checks below, and those checks test only this view's
    		// own perpendicular axis, so setting these flags does not affect them.
    		m_YCropSet = true;
    		m_ZCropSet = true;

    		m_CropY = x;
    		m_CropZ = y;
    		if(!m_XCropSet) {
    			m_CropX = x;
    			if(m_CropX < 0) m_CropX = -m_CropX;
    		}

    		m_ScreenCropY = sx;
    		m_ScreenCropZ = sy;

    		// The screen extent follows the same rule as the data extent: it is copied from sx and
    		// made positive only while this axis is unset.
    		if(!m_XCropSet) {
    			m_ScreenCropX = sx;
    			if(m_ScreenCropX < 0) m_ScreenCropX = -m_ScreenCropX;
    		}
    	}

    	if (dir==CubeOrientation.DIR_Y) {

    		m_XCropSet = true;
    		m_ZCropSet = true;

    		m_CropX = x;
    		m_CropZ = y;
    		if(!m_YCropSet) {
    			m_CropY = x;
    			if(m_CropY < 0) m_CropY = -m_CropY;
    		}

    		m_ScreenCropX = sx;
    		m_ScreenCropZ = sy;

    		if(!m_YCropSet){
    			m_ScreenCropY = sx;
    			if(m_ScreenCropY < 0) m_ScreenCropY = -m_ScreenCropY;
    		}
        }

    	if (dir==CubeOrientation.DIR_Z) {

    		m_XCropSet = true;
    		m_YCropSet = true;

    		m_CropX = x;
    		m_CropY = y;
    		if(!m_ZCropSet) {
    			m_CropZ = x;
    			if(m_CropZ < 0) m_CropZ = -m_CropZ;
    		}

    		m_ScreenCropX = sx;
    		m_ScreenCropY = sy;

    		if(!m_ZCropSet) {
    			m_ScreenCropZ = sx;
    			if(m_ScreenCropZ < 0) m_ScreenCropZ = -m_ScreenCropZ;
    		}
    	}
    }

	//-----------------------------------------------------------------------

    public double getCropOriginX() {
    	return m_CropOriginX;
    }

    //-----------------------------------------------------------------------

    public double getCropOriginY() {
    	return m_CropOriginY;
    }

    //-----------------------------------------------------------------------

    public double getCropOriginZ() {
    	return m_CropOriginZ;
    }

    //-----------------------------------------------------------------------

    public double getCropX() {
    	return m_CropX;
    }

    //-----------------------------------------------------------------------

    public double getCropY() {
    	return m_CropY;
    }

    //-----------------------------------------------------------------------

    public double getCropZ() {
    	return m_CropZ;
    }

	//-----------------------------------------------------------------------

    public double getScreenCropOriginX(Object dir) {

    	// Gives the view's horizontal screen origin: the X view reads the Y axis, while the Y and
    	// Z views read the X axis. This is the same mapping setCropInit uses when it writes. An
    	// unknown dir gives -1.
    	if (dir==CubeOrientation.DIR_X) {
    		return m_ScreenCropOriginY;
    	}

    	if (dir==CubeOrientation.DIR_Y) {
    		return m_ScreenCropOriginX;
    	}

    	if (dir==CubeOrientation.DIR_Z) {
    		return m_ScreenCropOriginX;
    	}

    	return -1;
    }

    //-----------------------------------------------------------------------

    public double getScreenCropOriginY(Object dir) {

    	// Gives the vertical screen origin: the X and Y views read Z, and the Z view reads Y.
    	if (dir==CubeOrientation.DIR_X) {
    		return m_ScreenCropOriginZ;
    	}

    	if (dir==CubeOrientation.DIR_Y) {
    		return m_ScreenCropOriginZ;
    	}

    	if (dir==CubeOrientation.DIR_Z) {
    		return m_ScreenCropOriginY;
    	}

    	return -1;
    }

    //-----------------------------------------------------------------------

    public double getScreenCropWidth(Object dir) {

    	// Width uses the same horizontal-axis mapping as the origin getters, which matches how
    	// setCropDx assigns sx.
    	if (dir==CubeOrientation.DIR_X) {
    		return m_ScreenCropY;
    	}

    	if (dir==CubeOrientation.DIR_Y) {
    		return m_ScreenCropX;
    	}

    	if (dir==CubeOrientation.DIR_Z) {
    		return m_ScreenCropX;
    	}

    	return -1;
    }

    //-----------------------------------------------------------------------

    public double getScreenCropHeight(Object dir) {

    	// Height uses the vertical-axis mapping, which matches how setCropDx assigns sy.
    	if (dir==CubeOrientation.DIR_X) {
    		return m_ScreenCropZ;
    	}

    	if (dir==CubeOrientation.DIR_Y) {
    		return m_ScreenCropZ;
    	}

    	if (dir==CubeOrientation.DIR_Z) {
    		return m_ScreenCropY;
    	}

    	return -1;
    }

	//-----------------------------------------------------------------------

	public void cropAreaChanged(boolean completed) {
		// Passes completed on as the event's changeOn flag.
		fireSliceChangeEvent(26, completed );
	}

	//-----------------------------------------------------------------------

	public void sliceChange(int slice, String moduleKey, boolean changeOn) {
		// A slice outside 0 to size-1 is dropped silently: no state change, no crosshair move and
		// no event. With a size of 300, 299 is accepted and 300 is ignored. Unknown keys are also
		// ignored, and a null key throws NullPointerException.
		if( moduleKey.equals("X") ){
			if( slice > -1 &&  slice < m_XSize )  {
				m_SliceX = slice;
				m_Orientation.setCrossX(slice);
				fireSliceChangeEvent(23, changeOn );
			}
		} else if( moduleKey.equals("Y") ) {
			if( slice > -1 &&  slice < m_YSize ) {
				m_SliceY = slice;
				m_Orientation.setCrossY(slice);
				fireSliceChangeEvent(24, changeOn );
			}
		} else if( moduleKey.equals("Z") ) {
			if( slice > -1 &&  slice < m_ZSize ) {
				m_SliceZ = slice;
				m_Orientation.setCrossZ(slice);
				fireSliceChangeEvent(25, changeOn );
			}
		}
	}

	//-----------------------------------------------------------------------

	public int getSlice(Object dir) {

		if (dir==CubeOrientation.DIR_X) {
			return m_SliceX;
		}

		if (dir==CubeOrientation.DIR_Y) {
			return m_SliceY;
		}

		if (dir==CubeOrientation.DIR_Z) {
			return m_SliceZ;
		}

		return -1;
	}

	//-----------------------------------------------------------------------

	public int getCurrentAxial() {
		return m_SliceZ;
	}

	//-----------------------------------------------------------------------

	public void setCurrentAxial(int slice, boolean isAdjusting) {
		// Uses the same bounds and event type as the "Z" branch of sliceChange, but does not move
		// the orientation's crosshair.
		if( slice > -1 &&  slice < m_ZSize )  {
			m_SliceZ = slice;
			fireSliceChangeEvent(25, isAdjusting );
		}
	}

	//-----------------------------------------------------------------------

	public int getDataRangeMin(){
		return 0;
	}

	//-----------------------------------------------------------------------

	public int getDataRangeMax(){
		// This is an exclusive bound: the highest slice that setCurrentAxial accepts is m_ZSize -
		// 1.
		return m_ZSize;
	}

	//-----------------------------------------------------------------------

	public double getDataRange(String moduleKey){
		// Unlike getDistance and getThickness, which return -1 for an unknown key, this method
		// throws.
		if( moduleKey.equals("X") ) return m_XSize;
		if( moduleKey.equals("Y") ) return  m_YSize;
		if( moduleKey.equals("Z") ) return  m_ZSize;
		throw new UnsupportedOperationException("ModuleKey "+moduleKey+" not supported!");
	}

	//-----------------------------------------------------------------------

	public double getCurrentSlice(String moduleKey){
		if( moduleKey.equals("X") ) return m_SliceX;
		if( moduleKey.equals("Y") ) return m_SliceY;
		if( moduleKey.equals("Z") ) return m_SliceZ;
		throw new UnsupportedOperationException("ModuleKey "+moduleKey+" not supported!");
	}

	//-----------------------------------------------------------------------

	public int getSliceWidth(int slice, String moduleKey) {
		throw new UnsupportedOperationException("ModuleKey "+moduleKey+" not supported!");
	}

	//-----------------------------------------------------------------------

	public void adjustAxialThickness(double thickness, boolean adjusting, String moduleKey) {
		// Updates the axis fallback field and module-wide attribute 45 for moduleKey before
		// firing, so listeners can already read the new value.
		m_AxialThickness = thickness;
		setSliceImageOptions(45, thickness, moduleKey);
		fireSliceChangeEvent(7, adjusting, moduleKey );
	}
	
	/**
	 * Writes only the option for this panel position. m_AxialThickness stays the same, so
	 * getAxialThickness() is unchanged while getAxialThickness(position) returns the new value.
	 */
	public void adjustAxialThickness(double thickness, boolean adjusting, int position, String moduleKey) {
		setSliceImageOptions(position, 45, thickness, moduleKey);
		fireSliceChangeEvent(7, adjusting, moduleKey, position );
	}

	//-----------------------------------------------------------------------

	public void adjustCoronalThickness(double value, boolean adjusting, String moduleKey) {
		// Same pattern as the axial variant: it sets the coronal fallback field and the
		// module-wide attribute.
		m_CoronalThickness = value;
		setSliceImageOptions(45, value, moduleKey);
		fireSliceChangeEvent(9, adjusting, moduleKey);
	}
	
	/**
	 * Writes only the per-position attribute; the coronal field is left alone.
	 */
	public void adjustCoronalThickness(double thickness, boolean adjusting, int position, String moduleKey) {
		setSliceImageOptions(position, 45, thickness, moduleKey);
		fireSliceChangeEvent(9, adjusting, moduleKey, position );
	}

	//-----------------------------------------------------------------------

	public void adjustSagittalThickness(double thickness, boolean adjusting, String moduleKey) {
		// Same pattern again for the sagittal fallback field.
		m_SagittalThickness = thickness;
		setSliceImageOptions(45, thickness, moduleKey);

		fireSliceChangeEvent(8, adjusting, moduleKey);
	}

	/**
	 * Writes only the per-position attribute; the sagittal field is left alone.
	 */
	public void adjustSagittalThickness(double thickness, boolean adjusting, int position,  String moduleKey) {
		setSliceImageOptions( position, 45, thickness, moduleKey);
		fireSliceChangeEvent(8, adjusting, moduleKey, position);
	}
	
	//-----------------------------------------------------------------------

	public void adjustSectionThickness(double value, boolean adjusting, int position, String moduleKey) {
		// Stores the thickness per position under moduleKey in the same attribute as the other
		// thickness setters, touching no axis field.
		setSliceImageOptions( position, 45, value, moduleKey );
		fireSliceChangeEvent(10, adjusting, moduleKey, position );
	}
	
	/**
	 * Stores the value exactly as adjustSectionThickness does; only the event type differs.
	 */
	public void adjustTMJSectionThickness(double value, boolean adjusting, int position, String moduleKey){
		setSliceImageOptions( position, 45, value, moduleKey );
		fireSliceChangeEvent(34, adjusting, moduleKey, position );
	}
	//-----------------------------------------------------------------------

	public void adjustDistance(double value, boolean adjusting, String moduleKey) {
		// The event fires even when the key matches no axis, in which case no value has changed.
		if ( moduleKey.equals("X") ) {
			m_SagittalDistance = value;
		} else if ( moduleKey.equals("Y") ) {
			m_CoronalDistance = value;
		} else if ( moduleKey.equals("Z") ) {
			m_AxialDistance = value;
		}

		// All distance setters share one event type, so a listener must query getDistance to learn
		// which axis changed.
		fireSliceChangeEvent(11, adjusting);
	}

	//-----------------------------------------------------------------------

	public void adjustAxialDistance(double value, boolean adjusting) {
		m_AxialDistance = value;
		fireSliceChangeEvent(11, adjusting);
	}

	//-----------------------------------------------------------------------

	public void adjustCoronalDistance(double value, boolean adjusting) {
		m_CoronalDistance = value;
		fireSliceChangeEvent(11, adjusting);
	}

	//-----------------------------------------------------------------------

	public void adjustSagittalDistance(double value, boolean adjusting) {
		m_SagittalDistance = value;
		fireSliceChangeEvent(11, adjusting);
	}

	//-----------------------------------------------------------------------
	
	public void profaceProfilesChanged(boolean adjusting){
		fireSliceChangeEvent(39, adjusting);
	}
	//-----------------------------------------------------------------------

	public double getDistance(Object dir){

		// Maps X to sagittal, Y to coronal and Z to axial, the same mapping the key-based overload
		// uses; an unknown dir gives -1.
		if (dir==CubeOrientation.DIR_X) {
			return getSagittalDistance();
		}

		if (dir==CubeOrientation.DIR_Y) {
			return getCoronalDistance();
		}

		if (dir==CubeOrientation.DIR_Z) {
			return getAxialDistance();
		}

		return -1;
	}

	//-----------------------------------------------------------------------

	public double getDistance(String moduleKey) {
		if ( moduleKey.equals("X") ) {
			return getSagittalDistance();
		}

		if ( moduleKey.equals("Y") ) {
			return getCoronalDistance();
		}

		if ( moduleKey.equals("Z") ) {
			return getAxialDistance();
		}
		return -1;
	}

	//-----------------------------------------------------------------------

	public double getAxialDistance() {
		return m_AxialDistance;
	}

	//-----------------------------------------------------------------------

	public double getSagittalDistance() {
		return m_SagittalDistance;
	}

	//-----------------------------------------------------------------------

	public double getCoronalDistance() {
		return m_CoronalDistance;
	}

	//-----------------------------------------------------------------------

	public double getAxialThickness() {
		return m_AxialThickness;
	}

	//-----------------------------------------------------------------------

    public double getAxialThickness(int pos) {
    	// Reads attribute 45 from the "Z" group at pos and falls back to the axis field when it is
    	// missing or NaN. If nothing is stored, the result is m_AxialThickness, for example 0.8.
    	// Reading can create an empty "Z" group, because getSliceImageOptions creates groups on
    	// demand.
    	Double val;
    	val = getSliceImageOptions(pos, "Z").getViewAttrib(45);
    	if (val==null || val.isNaN()) {
    		return m_AxialThickness;
    	} else {
    		return val;
    	}
    }

    //-----------------------------------------------------------------------

    public double getSagittalThickness(int pos) {
    	Double val;
    	// Same lookup and fallback as the axial version, using the "X" group.
    	val = getSliceImageOptions(pos,"X").getViewAttrib(45);
    	if (val==null || val.isNaN()) {
    		return m_SagittalThickness;
    	} else {
    		return val;
    	}
    }

    //-----------------------------------------------------------------------

    public double getSagittalThickness() {
    	return m_SagittalThickness;
    }

    //-----------------------------------------------------------------------

    public double getCoronalThickness() {
    	return m_CoronalThickness;
    }

    //-----------------------------------------------------------------------

    public double getCoronalThickness(int pos) {
    	Double val;
    	// Same lookup and fallback, using the "Y" group.
    	val = getSliceImageOptions(pos, "Y").getViewAttrib(45);
    	if (val==null || val.isNaN()) {
    		return m_CoronalThickness;
    	} else {
    		return val;
    	}
    }

    //-----------------------------------------------------------------------

    public double getThickness(String moduleKey, int pos) {
    	// Sends each key to the per-position getter for its axis; an unknown key gives -1.
    	if ( moduleKey.equals("X") ) {
    		return getSagittalThickness(pos);
    	}

    	if ( moduleKey.equals("Y") ) {
    		return getCoronalThickness(pos);
    	}

    	if ( moduleKey.equals("Z") ) {
    		return getAxialThickness(pos);
    	}

    	return -1;
    }

    //-----------------------------------------------------------------------

    public double getThickness(String moduleKey) {
    	// Module-wide counterpart that returns the axis field directly, ignoring any per-position
    	// values.
    	if ( moduleKey.equals("X") ) {
    		return getSagittalThickness();
    	}

    	if ( moduleKey.equals("Y") ) {
    		return getCoronalThickness();
    	}

    	if ( moduleKey.equals("Z") ) {
    		return getAxialThickness();
    	}

    	return -1;
    }

    //-----------------------------------------------------------------------

    public void setHighlightedAxial(int index) {
    	// Fires only on an actual change, so setting the same index twice notifies once. All three
    	// axes share this event type.
    	if (m_HighlightedAxial != index) {
	        m_HighlightedAxial = index;
	        fireSliceChangeEvent(37, false);
	    }
    }

    //-----------------------------------------------------------------------

    public void setHighlightedCoronal(int index) {
    	if (m_HighlightedCoronal != index) {
	        m_HighlightedCoronal = index;
	        fireSliceChangeEvent(37, false);
	    }
    }

    //-----------------------------------------------------------------------

    public void setHighlightedSagittal(int index) {
    	if (m_HighlightedSagittal != index) {
	        m_HighlightedSagittal = index;
	        fireSliceChangeEvent(37, false);
	    }
    }

    //-----------------------------------------------------------------------

    public int getHighlightedIndex(Object dir) {

    	// -1 comes back both for an unknown dir and for an axis with no highlight set.
    	if (dir==CubeOrientation.DIR_X) {
    		return getHighlightedSagittal();
    	}

    	if (dir==CubeOrientation.DIR_Y) {
    		return getHighlightedCoronal();
    	}

    	if (dir==CubeOrientation.DIR_Z) {
    		return getHighlightedAxial();
    	}

    	return -1;
    }

    //-----------------------------------------------------------------------

    public int getHighlightedAxial() {
    	return m_HighlightedAxial;
    }

    //-----------------------------------------------------------------------

    public int getHighlightedCoronal() {
    	return m_HighlightedCoronal;
    }

    //-----------------------------------------------------------------------

    public int getHighlightedSagittal() {
    	return m_HighlightedSagittal;
    }

    //-----------------------------------------------------------------------

    public void regenerate() {
    	// A null literal cannot be a boolean, so this call resolves to the (int, String) overload,
    	// and the event carries a null key.
    	fireSliceChangeEvent(38, null );
    }

	//-----------------------------------------------------------------------

    public void addSliceChangeListener(SliceChangeListener scl) {
    	// The flat array alternates classes and listeners. Comparing every entry with equals skips
    	// a listener that is already registered, so adding the same listener twice still gives one
    	// notification per event.
    	Object[] listeners = m_EventListeners.getListenerList();
        for(Object o: listeners) {
        	if(o.equals(scl)) return;
        }
        m_EventListeners.add(SliceChangeListener.class, scl);
    }

    //-----------------------------------------------------------------------

    public void removeSliceChangeListener(SliceChangeListener scl) {
    	m_EventListeners.remove(SliceChangeListener.class, scl);
    }

    //-----------------------------------------------------------------------

    public void fireSliceChangeEvent(int type, boolean changeOn) {
        // A new event object is built for each call. Walking backward from the last pair notifies
        // the most recently added listener first.
        SliceChangeEvent changeEvent = new SliceChangeEvent(this, type, changeOn );
        Object[] listeners = m_EventListeners.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==SliceChangeListener.class) {
                ((SliceChangeListener)listeners[i+1]).sliceChangePerformed(changeEvent);
            }
        }
    }

    //-----------------------------------------------------------------------

    protected void fireSliceChangeEvent(int type, String key) {
        // Same dispatch loop, but the event carries a module key instead of a changeOn flag.
        SliceChangeEvent changeEvent = new SliceChangeEvent(this, type, key );
        Object[] listeners = m_EventListeners.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==SliceChangeListener.class) {
                ((SliceChangeListener)listeners[i+1]).sliceChangePerformed(changeEvent);
            }
        }
    }

    //-----------------------------------------------------------------------

    protected void fireSliceChangeEvent(int type, boolean changeOn, String key ) {
        // Same dispatch loop, with the event carrying both the flag and the module key.
        SliceChangeEvent changeEvent = new SliceChangeEvent(this, type, changeOn, key );
        Object[] listeners = m_EventListeners.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==SliceChangeListener.class) {
                ((SliceChangeListener)listeners[i+1]).sliceChangePerformed(changeEvent);
            }
        }
    }
    
    /**
     * Same dispatch loop, with the event carrying a key and a panel position but no flag.
     */
    protected void fireSliceChangeEvent(int type, String key, int position) {
        SliceChangeEvent changeEvent = new SliceChangeEvent(this, type, key, position );
        Object[] listeners = m_EventListeners.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==SliceChangeListener.class) {
                ((SliceChangeListener)listeners[i+1]).sliceChangePerformed(changeEvent);
            }
        }
    }

    //-----------------------------------------------------------------------

    protected void fireSliceChangeEvent(int type, boolean changeOn, String key, int position) {
        // Same dispatch loop, used by the position-aware thickness setters; the event carries the
        // flag, key and position.
        SliceChangeEvent changeEvent = new SliceChangeEvent(this, type, changeOn, key, position );
        Object[] listeners = m_EventListeners.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==SliceChangeListener.class) {
                ((SliceChangeListener)listeners[i+1]).sliceChangePerformed(changeEvent);
            }
        }
    }

	//-----------------------------------------------------------------------

	//SLICE_VIEWS_OPTIONS <ModuleKey, SliceViewOptionsGroup>

	public boolean getPanoramicAutofocus(){
		// Reads the flag from the "PP" group only, creating that group if it is absent.
		return getSliceViewOptionsGroup("PP").getPanoramicAutofocus();
	}

	//-----------------------------------------------------------------------

	public void setPanoramicAutofocus(boolean b){
		// Writes the same flag to both the "PP" and "CP" groups, keeping the two in step. Putting
		// each group back stores the object that was just fetched.
		SliceViewOptionsGroup opts = getSliceViewOptionsGroup("PP");
		opts.setPanoramicAutofocus(b);
		putSliceViewOptionsGroup("PP", opts);
		SliceViewOptionsGroup opts2 = getSliceViewOptionsGroup("CP");
		opts2.setPanoramicAutofocus(b);
		putSliceViewOptionsGroup("CP", opts2);
	}

	//-----------------------------------------------------------------------

	public boolean getPanoramicAutofocus(int id){
		// The result comes only from the "PP" group. The "CP" read can still create that group on
		// demand.
		boolean b = getSliceViewOptionsGroup("PP").getPanoramicAutofocus(id);
		getSliceViewOptionsGroup("CP").getPanoramicAutofocus();
		return b;
	}

	//-----------------------------------------------------------------------

	public void putSliceViewOptionsGroup(String moduleKey, SliceViewOptionsGroup opts){
		// A pair with both values non-null is stored; otherwise it throws before anything is
		// stored, first checking opts and then moduleKey.
		if ( opts != null && moduleKey != null ) {
			 m_SliceViewOptions.put(moduleKey, opts);
		}

		if ( opts == null ) {
			 throw new RuntimeException("putSliceViewOptionsGroup opts == null");
		}

		if ( moduleKey == null ){
			 throw new RuntimeException("putSliceViewOptionsGroup moduleKey == null");
		}
	}

	//-----------------------------------------------------------------------

	public SliceViewOptionsGroup getSliceViewOptionsGroup(String moduleKey){
		// Never returns null. Looking up an unknown key stores a new empty group, so getters also
		// add entries to the table.
		SliceViewOptionsGroup opts = m_SliceViewOptions.get(moduleKey);
		if(opts == null){
			opts = new SliceViewOptionsGroup();  // create the new one
			m_SliceViewOptions.put(moduleKey, opts);
		}
		return  opts;
	}

	//-----------------------------------------------------------------------

	public SliceViewOptions getSliceImageOptions(int pos, String moduleKey){
		// Delegates to the module's group, creating the group if needed, for the options at one
		// panel position.
		return  getSliceViewOptionsGroup(moduleKey).getPanoramicImageOptions(pos);
	}

	//-----------------------------------------------------------------------

	public void setSliceImageOptions(int attribId, double val, String moduleKey){
		// Sets attribute attribId for the whole module rather than for one position; the put
		// afterward stores back the same group object.
		SliceViewOptionsGroup opts = getSliceViewOptionsGroup(moduleKey);
		opts.setPanoramicImageOptions(attribId, val);
		putSliceViewOptionsGroup(moduleKey, opts);
	}

	//-----------------------------------------------------------------------

	public void setSliceImageOptions( int pos, int attribId, double val, String moduleKey) {
		// Position-specific counterpart. The value stays in the group for moduleKey until it is
		// cleared.
		SliceViewOptionsGroup opts = getSliceViewOptionsGroup(moduleKey);
		opts.setPanoramicImageOptions(pos, attribId, val);
		putSliceViewOptionsGroup(moduleKey, opts);
	}

	//-----------------------------------------------------------------------

	public void clearSliceViewOptions() {
		// Afterward, every getter recreates empty groups, and the thickness getters fall back to
		// the axis fields.
		m_SliceViewOptions.clear();
	}

	//-----------------------------------------------------------------------

	public void clearSliceViewOptions(String moduleKey) {

		// Removing through the keySet view also removes the entry from the table. The break stops
		// the loop before the fail-fast iterator advances past the change, which would otherwise
		// throw ConcurrentModificationException.
		Set<String> keys = m_SliceViewOptions.keySet();
		for(String key: keys){
			if ( key.equals(moduleKey) ) {
				keys.remove(key);
				break;
			}//if
		}
	}

	//-----------------------------------------------------------------------

	public void clearSliceViewOptions(int pos, int attribId, String moduleKey){
		// Does nothing when the module has no group, and does not create one.
		SliceViewOptionsGroup opts = m_SliceViewOptions.get(moduleKey);
		if ( opts != null ) {
			opts.clearSliceImageOptions(pos, attribId);
			m_SliceViewOptions.put(moduleKey, opts);
		}//if
	}

	//-----------------------------------------------------------------------

	public void clearSliceViewOptions(int pos, int[] attribs, String moduleKey){
		// Clears each listed attribute at pos in turn; an empty array leaves the group unchanged.
		SliceViewOptionsGroup opts = m_SliceViewOptions.get(moduleKey);
		if ( opts != null ) {
			for(int id:attribs){
				opts.clearSliceImageOptions(pos, id);
			}
			m_SliceViewOptions.put(moduleKey, opts);
		}//if
	}

	public void clearRendModeOptions( int pos, String moduleKey ){
		// Clears exactly these five attribute ids for one panel position, through the
		// multi-attribute clear.
		int[] RendAttribs = {53, 48, 49, 51, 52};
		clearSliceViewOptions(pos, RendAttribs, moduleKey);
	}//clearRendModeOptions

	//-----------------------------------------------------------------------

	/**
	 * internal class Grid used for
	 * storage of the panel grid info of one module
	 */
	public class Grid{
		/**
		 * The key, panel count, row count and focus index are set once by the constructor and read
		 * through getters. Grid is an inner class, so each instance also holds its enclosing
		 * controller.
		 */
		String m_ModuleKey;
		int m_PanelCnt;
		int m_RowCnt;
		int m_Focus;

		public Grid(String moduleKey, int panelCnt, int rowCnt, int focus) {
			m_ModuleKey = moduleKey;
			m_PanelCnt = panelCnt;
			m_RowCnt = rowCnt;
			m_Focus = focus;
		}

		public int getPanelCnt() { return m_PanelCnt; }
		public int getRowCnt() { return m_RowCnt; }
		public int getFocus() { return m_Focus; }

	}

}
