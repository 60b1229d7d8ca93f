/*
 * Keeps the slice state behind panoramic and cross-sectional views of a voxel volume: a list of
 * panoramic curves with one current curve, the axial, sagittal and cross-section positions,
 * per-view thicknesses and highlight indices. resetData must run first for each volume: it copies
 * the volume sizes, picks the data range, loads curves from the image controller or builds three
 * default curves, and derives the cross sections and their peak from the current curve's middle
 * spline. Later setters change this state, fire numbered slice change events to listeners and,
 * when m_IgnoreDB is false, write curves, ranges and the current curve index back through the
 * image controller. Several methods use m_CurrentPanoramicCurve without a null check, so they need
 * a current curve.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Point2d;

import torrotor.implant.RotationMatrix;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import ralradex.tools.RxTimeTools;

import sellemex.types.CView3d;
import sellemex.types.VolumePosition;
import sellemex.typesg.ViewAttrib;

/**
 * Module keys are resolved by their last letter in most getters: A is axial, S sagittal, P
 * panoramic and C cross section; getAxialThickness instead accepts only the exact keys PA and CA.
 */
public class SliceControllerPan extends SliceController {
	/**
	 * Replaced as a whole by resetData, createDefaultCurves and clearData; m_CurrentPanoramicCurve
	 * is expected to be one of its elements, otherwise getCurrentPanoramicCurveIndex returns -1.
	 */
	protected LinkedList<PanoramicCurve> m_PanoramicCurves = new LinkedList<PanoramicCurve>();
	protected PanoramicCurve m_CurrentPanoramicCurve;
	
	/**
	 * Axial slice bounds of the region of interest; resetData sets them to 0..m_ZSize or to the
	 * range read from the image controller.
	 */
	protected int m_DataRangeMin=0;
	protected int m_DataRangeMax=0;
	protected int m_CurrentAxial = 0;
	protected int m_CurrentSagittal = 0;
	/**
	 * Kept as a double; getSlice rounds it to the nearest index by adding 0.5 before the int cast.
	 */
	protected double m_CurrentSection;

	
	/**
	 * Index of the section chosen by calculateCrossSectionPeak or calculateSteepestCurve, -1 when
	 * none was found.
	 */
	private int m_CurrentPeakSection = -1;
	
	/**
	 * Highlight indices use -1 for nothing highlighted; their setters fire event 37 only when the
	 * value changes.
	 */
	private int m_HighlitedSection = -1;

	
	private int m_HighlitedAxial = -1;
	private int m_HighlitedSagittal = -1;
	private int m_HighlitedPanorama = -1;

	/**
	 * Recorded again by every calculateSections call, so they follow the parameters of the curve
	 * that was used last.
	 */
	private double m_SectionDistance = 1.5;
	private double m_SectionThickness = 1d;
	private double m_SectionWidth = 160;

	protected double m_DefaultPanThickness = 6.4d;
	protected double m_DefaultPanDistance = 2d;
	protected double m_DefaultSecDistance = 2d;
	protected double m_DefaultSecWidth = 30d;
	/**
	 * Separate axial thickness for module key PA (this one) and CA (m_AxialThicknessPlan).
	 */
	protected double m_AxialThicknessPan = 0.3d;
	protected double m_AxialThicknessPlan = 0.3d;

	
	/**
	 * Three unit axes followed by the volume centre in voxels; getAxialAxes returns it rotated
	 * when the orientation has a rotation.
	 */
	private Vec3[] m_AxialSlice;
	/**
	 * One Vec3[] per segment of the current curve's middle spline, rebuilt by calculateSections.
	 */
	protected ArrayList<Vec3[]> m_Sections = new ArrayList<Vec3[]>();
	
	/**
	 * Open views searched by viewConnected; null means no view blocks editing or deleting.
	 */
	private LinkedList<CView3d> m_Views;
	private JFrame m_DialogOwner;
	/**
	 * When true, no curves, thickness or data range are read from the image controller and no
	 * changes are written back to it.
	 */
	protected boolean m_IgnoreDB = true;
	
	public SliceControllerPan(ImageController imageController, CubeOrientation orient, JFrame dialogOwner, boolean ignoreDB)
	{
		super(imageController, orient);
	    m_DialogOwner = dialogOwner;
		// Registers the grid for module key CC in the inherited grid map; getSecondaryVec3Splines
		// reads its panel count and focus through getPanelGrid.
		m_GridInfo.put("CC", new Grid("CC", 5, 1, 2));
		m_IgnoreDB = ignoreDB;
	}
	
	public static final boolean bDebug = false;	
	
	/**
	 * Target codes for resetData; only CROSSEC leaves m_CurrentSagittal where it was.
	 */
	public static int PANORAMIC = 1;
	public static int CROSSEC = 2;
	
	/**
	 * Order matters here: sizes and data range first, then curves, then sections (which need a
	 * current curve), then thickness, and only then are listeners told with events 18 and 4.
	 */
	public void resetData(final VolumePosition pos, int target) {
		m_PixelSize = pos.pixelSize;
		m_XSize = pos.sizeX;
		m_YSize = pos.sizeY;
		m_ZSize = pos.sizeZ;
		m_DataRangeMin = 0;
		m_DataRangeMax = m_ZSize;
		
		if (target != CROSSEC) {
			m_CurrentSagittal = m_XSize / 2;
		}
		m_AxialSlice = new Vec3[4];
		m_AxialSlice[0] = new Vec3(1, 0, 0);
		m_AxialSlice[1] = new Vec3(0, 1, 0);
		m_AxialSlice[2] = new Vec3(0, 0, 1);
		// Integer division gives the centre voxel, e.g. sizes 501, 400, 300 give (250, 200, 150).
		m_AxialSlice[3] = new Vec3(m_XSize / 2, m_YSize / 2, m_ZSize / 2);

		int[] range = m_ImageController.getDataRange();

		if ( !m_IgnoreDB && (range != null)) {
			m_DataRangeMin = range[0];
			m_DataRangeMax = range[1];
		}
		
		// The teeth range is used whenever the image controller has no data range, even with
		// m_IgnoreDB set.
		if (range == null) {
			range = m_ImageController.getVoxelCubeTeethRange();
			m_DataRangeMin = range[0];
			m_DataRangeMax = range[1];
		}
		// Midpoint of the data range, e.g. a range of 120..300 gives axial slice 120 + 180 / 2 =
		// 210.
		m_CurrentAxial = m_DataRangeMin + (m_DataRangeMax - m_DataRangeMin) / 2;
		
		// This condition governs the assignment two lines below; with m_IgnoreDB set the existing
		// m_PanoramicCurves list is kept.
		if (!m_IgnoreDB)

		m_PanoramicCurves = m_ImageController.getPanoramicCurves();
		if ((m_PanoramicCurves!= null) && !m_PanoramicCurves.isEmpty()) {
			for(int i=0; i<m_PanoramicCurves.size(); i++){
				PanoramicCurve curve = m_PanoramicCurves.get(i);
				// contains rather than equals, so "Standard V" and "Standard box" are also flagged
				// as built-in curves.
				if (curve.getId().contains("Standard"))
					curve.setAsStandard();
			}
			// The index is fixed at 0, so the first curve of the list always becomes current here.
			int currCurve = 0;
			if (currCurve < 0) currCurve = 0;
			if (currCurve >= 0) {
				m_CurrentPanoramicCurve = m_PanoramicCurves.get(currCurve);
				m_SectionDistance = m_CurrentPanoramicCurve.getSectionDistance();
				m_SectionWidth = m_CurrentPanoramicCurve.getSectionWidth();
			}
		} else {
			createDefaultCurves(pos);
			m_SectionDistance = m_DefaultSecDistance;
			m_SectionWidth = m_DefaultSecWidth;
			for (int i=0; i<m_PanoramicCurves.size(); i++){
				m_PanoramicCurves.get(i).setSectionParameters(m_SectionDistance, m_SectionWidth);
			}
		}
		m_Sections = calculateSections(m_SectionDistance, m_SectionWidth);
		calculateCrossSectionPeak(m_Sections);
		// Starts at the middle section, e.g. 81 sections give 81 / 2 = 40.
		m_CurrentSection = m_Sections.size()/2;
		
		if (!m_IgnoreDB)
			m_Thickness = m_ImageController.getThickness();
		// A negative stored thickness falls back to 2 voxels; each view thickness is this voxel
		// count times the pixel size.
		if (m_Thickness < 0)
			m_Thickness = 2;
		m_SagittalThickness = m_Thickness * m_PixelSize;
		m_AxialThicknessPan = m_Thickness * m_PixelSize;
		m_AxialThicknessPlan = m_Thickness * m_PixelSize;
		m_CoronalThickness = m_Thickness * m_PixelSize;
		
		fireSliceChangeEvent(18, false);
		fireSliceChangeEvent(4, false);
	}
	
	/** default curves cached for the last volume size */
	static PanoramicCurve m_standard;
	static PanoramicCurve m_standardV;
	static PanoramicCurve m_standardBox;
	static int m_lastXSize;
	static int m_lastYSize;

	/**
	 * Builds three curves named Standard, Standard V and Standard box from control points made by
	 * PanoramicCurveStandard for the volume, each with the default panoramic thickness, and makes
	 * Standard current. The cache test compares only sizeX and sizeY, so on a hit the cached
	 * objects, with any settings made on them since, are reused and the early return leaves
	 * nothing else to do.
	 */
	protected void createDefaultCurves(final VolumePosition pos) {
		int xSize = pos.sizeX;
		int ySize = pos.sizeY;
		
		m_PanoramicCurves = new LinkedList<PanoramicCurve>();
		
		if ((m_lastXSize == xSize) && (m_lastYSize == ySize)) {
			m_PanoramicCurves.add(m_standard);
			m_CurrentPanoramicCurve = m_standard;
			m_PanoramicCurves.add(m_standardV);
			m_PanoramicCurves.add(m_standardBox);
			return;
		}
		m_lastXSize = xSize;
		m_lastYSize = ySize;
		PanoramicCurve standard;

		standard = new PanoramicCurve("Standard", true, m_PixelSize);
		standard.setThickness(m_DefaultPanThickness);
		standard.createPanoramicCurve(PanoramicCurveStandard.createStandardCtrlPoints(pos));
		m_PanoramicCurves.add(standard);
		m_CurrentPanoramicCurve = standard;
		m_standard = standard;
		
		standard = new PanoramicCurve("Standard V", true, m_PixelSize);
		standard.setThickness(m_DefaultPanThickness);
		standard.createPanoramicCurve(PanoramicCurveStandard.createStandardVCtrlPoints(pos));
		m_PanoramicCurves.add(standard);
		m_standardV = standard;
		
		standard = new PanoramicCurve("Standard box", true, m_PixelSize);
		standard.setThickness(m_DefaultPanThickness);
		standard.createPanoramicCurve(PanoramicCurveStandard.createStandardBoxCtrlPoints(pos));
		m_PanoramicCurves.add(standard);
		m_standardBox = standard;
		
	}
	
	public LinkedList<PanoramicCurve> getPanoramicCurves() {
		return m_PanoramicCurves;
	}
	
	/**
	 * Linear scan that returns the position of the first curve whose id equals id, or -1; id must
	 * not be null.
	 */
	public int getPanoramicCurveIndex(String id) {
		int i = 0;
		int index = -1;
		Iterator<PanoramicCurve> it = m_PanoramicCurves.iterator();
		while (it.hasNext()) {
			
			if (id.equals(it.next().getId())) {
				index = i;
				break;
			}
			i++;
		}
		return index;
	}
	
	/**
	 * Does nothing when id already names the current curve. The old curve's spline index is
	 * carried over to the new one before sections are rebuilt, so the panoramic depth stays in
	 * place. If no curve matches, index stays 0 and m_CurrentPanoramicCurve is unchanged while the
	 * remaining steps still run.
	 */
	public void setCurrentPanoramic(String id) {
		if (id.equals(m_CurrentPanoramicCurve.getId()) == false) {
			int splineIndex = m_CurrentPanoramicCurve.getCurrentSplineIndex();
			int index = 0;
			for (int i = 0; i < m_PanoramicCurves.size(); i++) {
				if (id.equals(m_PanoramicCurves.get(i).getId())) {
					index = i;
					m_CurrentPanoramicCurve = m_PanoramicCurves.get(index);
					break;
				}
			}
			
			m_CurrentPanoramicCurve.setSpline(splineIndex);
			fireSliceChangeEvent(5, false);
			m_Sections = calculateSections(m_CurrentPanoramicCurve
					.getSectionDistance(), m_CurrentPanoramicCurve
					.getSectionWidth());
			calculateCrossSectionPeak(m_Sections);
			// setSectionalSlice fires event 1 for the reset to the middle section before event 4
			// reports the new sections.
			setSectionalSlice(m_Sections.size() / 2, false);
			fireSliceChangeEvent(4, false);
			if (!m_IgnoreDB)
				m_ImageController.setCurrentPanoramic(index);
		}
	}

	public int getSplineCount() {
		if (m_CurrentPanoramicCurve != null) {
			return m_CurrentPanoramicCurve.getSplineCount();
		}
		return 0;
	}

	public Point2d[] getContourPoints() {
		if (m_CurrentPanoramicCurve != null) {
			return m_CurrentPanoramicCurve.getContourPoints();
		}
		return new Point2d[0];
	}

	/**
	 * With autofocus on, the width is the segment count of the first layer from getVec3Spline3D,
	 * or 0 when that list is empty; otherwise the curve computes it for the slice.
	 */
	public int getPanoramicWidth(int slice) {
		if (m_CurrentPanoramicCurve != null) {
			if (this.getPanoramicAutofocus()==true){
				ArrayList<ArrayList<Vec3[]>> spline = getVec3Spline3D(slice);
				return (spline.isEmpty()?0:spline.get(0).size());
			} else {
				return m_CurrentPanoramicCurve.getPanoramicWidth(slice);
			}
		}
		return 0;
	}
	
	public int getPointsPerVoxel() {
		if (m_CurrentPanoramicCurve != null) {
			return m_CurrentPanoramicCurve.getPointsPerVoxel();
		}
		return 0;
	}

	public ArrayList<Point2d> getSplinePoints(int index) {
		if (m_CurrentPanoramicCurve != null) {
			return m_CurrentPanoramicCurve.getSplinePoints(index);
		}
		return new ArrayList<Point2d>();
	}

	public ArrayList<Vec3[]> getRotatedVec3Spline(boolean rotated, int slice) {
		ArrayList<Vec3[]> spline = getVec3Spline(slice);
		return getRotatedVec3Spline(rotated, spline);
	}
	
	/**
	 * Without a rotation in the orientation the same list comes back unchanged; rotated chooses
	 * between rotating and unrotating the points.
	 */
	public ArrayList<Vec3[]> getRotatedVec3Spline(boolean rotated, ArrayList<Vec3[]> spline) {
		if (m_Orientation.rotationSet()) {
			if (rotated)
				spline = m_Orientation.getRotationMatrix().rotateVecPoints(spline);
			else
				spline = m_Orientation.getRotationMatrix().unrotateVecPoints(spline);
		}
		return spline;
	}

	public ArrayList<ArrayList<Vec3[]>> getRotatedVec3Spline3D(boolean rotated, int slice) {
		ArrayList<ArrayList<Vec3[]>> spline = getVec3Spline3D(slice);
		return getRotatedVec3Spline3D(rotated, spline);
	}
	
	/**
	 * Rotates each layer separately into a new outer list, keeping the layer order.
	 */
	public ArrayList<ArrayList<Vec3[]>> getRotatedVec3Spline3D(boolean rotated, ArrayList<ArrayList<Vec3[]>> spline3D) {
		ArrayList<ArrayList<Vec3[]>> spline3DRotated = new ArrayList<ArrayList<Vec3[]>>();
		for(ArrayList<Vec3[]> spline : spline3D){
			spline3DRotated.add(getRotatedVec3Spline(rotated, spline));
		}
		return spline3DRotated;
	}
	
	public ArrayList<Vec3[]> getCurrentVec3Spline() {
		return (m_CurrentPanoramicCurve == null) ? new ArrayList<Vec3[]>(): 
			m_CurrentPanoramicCurve.getVec3Spline();
	}
	
	public ArrayList<Vec3[]> getVec3Spline(int index) {
		if (m_CurrentPanoramicCurve == null) return new ArrayList<Vec3[]>();

		return m_CurrentPanoramicCurve.getVec3Spline(index);
	}
	
	/**
	 * Needs a current curve, since its spline index is read without a null check.
	 */
	public ArrayList<ArrayList<Vec3[]>> getCurrentVec3Spline3D() {
		return getVec3Spline3D(m_CurrentPanoramicCurve.getCurrentSplineIndex());
	}
	
	/**
	 * recalculates panoramic splines
	 */
	public ArrayList<ArrayList<Vec3[]>> calcVec3Spline3D(int index) {
		int numberOfLayers = 9;
		ArrayList<ArrayList<Vec3[]>> list = new ArrayList<ArrayList<Vec3[]>>();
		if (m_CurrentPanoramicCurve != null) {
			list = getVec3Splines3D(m_CurrentPanoramicCurve, index, numberOfLayers);
		}
		return list;
	}
	/** 
	 * recalculates panoramic splines
     */
	public ArrayList<ArrayList<Vec3[]>> calcCurrentVec3Spline3D() {
		return getVec3Spline3D(m_CurrentPanoramicCurve.getCurrentSplineIndex());
	}

	/**
	 * Empty unless panoramic autofocus is on and a curve is current.
	 */
	public ArrayList<ArrayList<Vec3[]>> getVec3Spline3D(int index) {
		int numberOfLayers = 9;
		ArrayList<ArrayList<Vec3[]>> list = new ArrayList<ArrayList<Vec3[]>>();
		if ((this.getPanoramicAutofocus()==true)&&(m_CurrentPanoramicCurve != null)) {
			list = getVec3Splines3D(m_CurrentPanoramicCurve, index, numberOfLayers);
		}
		return list;
	}
	
	/**
	 * Returns count layers of segment frames around the curve's spline index. The spacing is the
	 * curve's spline distance in voxels, distance = spline distance / pixel size. For count 9 the
	 * loop fills depths -4d..-d and d..4d, and the middle entry keeps Java's default of 0; every
	 * depth is then shifted by 2d before calculateContourPoints is called. For example d = 2 gives
	 * contour depths -4, -2, 0, 2, 4, 6, 8, 10, 12.
	 */
	public ArrayList<ArrayList<Vec3[]>> getVec3Splines3D(final PanoramicCurve curve, int currentIndex, int count) {
		double distance = curve.getSplineDistance() / m_PixelSize ;
		double offset = 0;
		
		
		ArrayList<ArrayList<Vec3[]>> splines = new ArrayList<ArrayList<Vec3[]>>();
		double[] layerDeepths = new double[count];
		
		
		
		// count / 2 is integer division; an even count fills every slot with a non-zero depth, an
		// odd count leaves the middle one at 0.
		for (int i = 0; i < count / 2; i++) {

			double depth = (count / 2 - i) * distance;
			layerDeepths[i] = -depth + offset;
			layerDeepths[count - i - 1] = depth + offset;

		}

		for (int i = 0; i < layerDeepths.length; i++){

			double halfdepth = layerDeepths[i] + 2 * distance;
			ArrayList<Vec3[]> spline = new ArrayList<Vec3[]>();
			Point2d points [] =  curve.calculateContourPoints(currentIndex, halfdepth);	

			// Contours with two or fewer points produce an empty layer, which is still added so
			// layer indices stay aligned with depths.
			if (points.length > 2){
				Point2d prevPoint = points[0];
				for(int j = 1; j < points.length; j++){
					Point2d newPoint = points[j];
					// Each frame holds the segment start at z 0, the start plus the segment
					// direction turned 90 degrees in the xy plane, and the start at z 1. For
					// points (0,0) and (3,0) that gives (0,0,0), (0,3,0) and (0,0,1).
					Vec3[] pnt = new Vec3[3];
					pnt[0] = new Vec3(prevPoint.x, prevPoint.y, 0);
					pnt[1] = new Vec3(prevPoint.x - (newPoint.y - prevPoint.y), prevPoint.y + (newPoint.x - prevPoint.x), 0);
					pnt[2] = new Vec3(prevPoint.x, prevPoint.y, 1);
					// prevPoint refers to points[0], so set copies each new point into that
					// element instead of rebinding the variable.
					prevPoint.set(newPoint);
					spline.add(pnt);
				}
			}
			splines.add(spline);
		}
		return splines;
	}

	/**
	 * Unlike getRotatedVec3Spline, the rend rotation is applied without checking whether a
	 * rotation is set.
	 */
	public ArrayList<Vec3[]> getRendRotatedVec3Spline(ArrayList<Vec3[]> spline) {
		spline = m_Orientation.getRotationMatrix().rendRotateVecPoints(spline);
		return spline;
	}
	
	public ArrayList<ArrayList<Vec3[]>> getRendRotatedVec3Spline3D(ArrayList<ArrayList<Vec3[]>> spline) {
		return m_Orientation.getRotationMatrix().rotateVecPoints3D(spline, RotationMatrix.Operation.REND_ROTATE);
	}
	
	
	public RotationMatrix getRotationMatrix() {
		return m_Orientation.getRotationMatrix();
	}
	
	/**
	 * The autofocus accessors below pass straight to the current curve and need one to be set.
	 */
	public void setPanoramicAutofocusSlices(ArrayList<ArrayList<Vec3[]>> points) {
		m_CurrentPanoramicCurve.setPanoramicAutofocusSlices(points);
	}
	
	public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusSlices() {
		return m_CurrentPanoramicCurve.getPanoramicAutofocusSlices();
	}
	
	/** input of non rendrotated curves */
	public void setPanoramicAutofocusCurve(ArrayList<ArrayList<Vec3[]>> points) {
		m_CurrentPanoramicCurve.setPanoramicAutofocusCurve(points);
	}
	
	public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusCurve() {
		return m_CurrentPanoramicCurve.getPanoramicAutofocusCurve();
	}
	
	public void setPanoramicAutofocusCurveRendRotated(ArrayList<ArrayList<Vec3[]>> points) {
		m_CurrentPanoramicCurve.setPanoramicAutofocusCurveRendRotated(points);
	}
	
	public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusCurveRendRotated() {
		return m_CurrentPanoramicCurve.getPanoramicAutofocusCurveRendRotated();
	}

	/**
	 * Builds the neighbouring panoramic splines for the module's panel grid: focus splines before
	 * the current index and cnt - focus - 1 after it, the current one excluded. For example cnt 5,
	 * focus 2, current 40 and distance 3.2 give slices 34, 37, 43 and 46, in that order, because
	 * earlier slices are inserted at the front.
	 */
	public ArrayList<ArrayList<Vec3[]>> getSecondaryVec3Splines(String moduleKey) {
		if (m_CurrentPanoramicCurve == null) return new ArrayList<ArrayList<Vec3[]>>();
		
		Grid g = getPanelGrid(moduleKey);
		
		int cnt = g.getPanelCnt();
		int focus = g.getFocus();
		int current = m_CurrentPanoramicCurve.getCurrentSplineIndex();
		double distance = m_CurrentPanoramicCurve.getSplineDistance() / m_PixelSize ;
		
		ArrayList<ArrayList<Vec3[]>> splines = new ArrayList<ArrayList<Vec3[]>>();
		
		for (int i = 1; i < (focus + 1); i++) {
			// Adding 0.5 before the cast rounds the offset, e.g. 2 * 3.2 = 6.4 gives 6.
			int slice = current - (int)(i * distance + 0.5);
			ArrayList <Vec3 []> spline = m_CurrentPanoramicCurve.getVec3Spline(slice);
			adjustSpline(spline, new Vec3(1, 1, slice));
			splines.add(0, spline);
		}

		int nextCnt = cnt - focus;
		for (int i = 1; i < nextCnt; i++) {
			int slice = current + (int)(i * distance + 0.5);
			ArrayList <Vec3 []> spline = m_CurrentPanoramicCurve.getVec3Spline(slice);
			adjustSpline(spline, new Vec3(1, 1, slice));
			splines.add(spline);
		}
		return splines;
	}
	
	/**
	 * Scales only the first point of each frame: x by v.x, y by v.y and z by v.x. With the (1, 1,
	 * slice) vectors passed in this class each coordinate stays the same.
	 */
	public void adjustSpline(ArrayList<Vec3[]> spline, Vec3 v) {
		for (Vec3[] p : spline) {
			p[0].x *= v.x;
			p[0].y *= v.y;
			p[0].z *= v.x;
		}
	}
	
	/**
	 * Without a rotation this hands out the field array itself, not a copy.
	 */
	public Vec3[] getAxialAxes() {
		if (m_Orientation.rotationSet()) {
			return m_Orientation.getRotationMatrix().rotateVecs(m_AxialSlice);
		}
		return m_AxialSlice;
	}

	public LinkedList<Point> getCtrlPoints() {
		if (m_CurrentPanoramicCurve != null) {
			return m_CurrentPanoramicCurve.getCtrlPoints();
		}
		return new LinkedList<Point>();
	}
	
	public LinkedList<Point> getCtrlPoints(int index) {
		if (m_CurrentPanoramicCurve != null) {
			return m_CurrentPanoramicCurve.getCtrlPoints(index);
		}
		return new LinkedList<Point>();
	}
	
	@Override
	public int getCurrentAxial() {
		return m_CurrentAxial;
	}
	
	public int getCurrentSagittal() {
		return m_CurrentSagittal;
	}
	
	public int getMaxSagittal() {
		return m_XSize;
	}
	
	public int getCurrentPanoramic() {
		if (m_CurrentPanoramicCurve != null) return m_CurrentPanoramicCurve.getCurrentSplineIndex();
		return 0;
	}
	
	/**
	 * -1 when no curve is current or the current curve is not in the list.
	 */
	public int getCurrentPanoramicCurveIndex() {
		return m_PanoramicCurves.indexOf(m_CurrentPanoramicCurve);
	}
	
	/**
	 * Falls back to the id used by the built-in Standard curve when no curve is current.
	 */
	public String getCurrentPanoramicId() {
		if (m_CurrentPanoramicCurve == null){
			return "Standard";
		}
		return m_CurrentPanoramicCurve.getId();
	}
	
	public double getAxialThickness(String moduleKey) {
		if (moduleKey.equals("PA")) {
			return m_AxialThicknessPan;
		} else if (moduleKey.equals("CA")) {
			return  m_AxialThicknessPlan;
		} else
			throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
	}

	@Override
	public double getSagittalThickness() {
		return m_SagittalThickness;
	}
	
	public double getSectionThickness() {
		return m_SectionThickness;
	}
	
	public double getPanoramicThickness() {
		if (m_CurrentPanoramicCurve != null) return m_CurrentPanoramicCurve.getThickness();
		return m_DefaultPanThickness;
	}
	
	@Override
	public void clearData() {
		m_PanoramicCurves = new LinkedList<PanoramicCurve>();
		m_CurrentPanoramicCurve = null;
		setPanoramicAutofocus(false);
		setPanoramicAutoAdjust(false);
		m_SliceViewOptions.clear();
		fireSliceChangeEvent(20, false);
	}

	@Override
	public void setDefaultState() {
		setCurrentPanoramic("Standard");
		setDataRange(0, m_ZSize);
		adjustPanoramaThickness(m_DefaultPanThickness, false, "PP");
		adjustPanoramaThickness(m_DefaultPanThickness, false, "CP");
		
		adjustSections(m_DefaultSecDistance, m_DefaultSecWidth, false);
		m_CurrentSagittal =  m_XSize/2;
		m_CurrentAxial =  m_ZSize/2;
		
		m_CropOriginX = 0d;
		m_CropOriginY = 0d;
		m_CropOriginZ = 0d;
		m_CropX = m_XSize;
		m_CropY = m_YSize;
		m_CropZ = m_ZSize;
		clearSliceViewOptions();
		
		setPanoramicAutofocus(false);
		setPanoramicAutoAdjust(false);

		fireSliceChangeEvent(27, false);
	}

	/**
	 * The current axial slice moves only when it falls outside the new range, e.g. range 100..300
	 * with current 50 gives 100 + 200 / 2 = 200, while current 150 is kept.
	 */
	public void setDataRange(int dataRangeMin, int dataRangeMax) {
		m_DataRangeMin = dataRangeMin;
		m_DataRangeMax = dataRangeMax;
		if(m_DataRangeMin > m_CurrentAxial || m_DataRangeMax < m_CurrentAxial) {
			m_CurrentAxial = dataRangeMin + (dataRangeMax - dataRangeMin) / 2;
		}
		fireSliceChangeEvent(17, false);
		if (!m_IgnoreDB)
			m_ImageController.setDataRange(m_DataRangeMin, m_DataRangeMax);
	}

	@Override
	public int getDataRangeMin() {
		return m_DataRangeMin;
	}

	@Override
	public int getDataRangeMax() {
		return m_DataRangeMax;
	}

	/**
	 * Returns the number of slices along each direction: the Z size for axial, the X size for
	 * sagittal, the spline count for panoramic and the section count for cross sections.
	 */
	@Override
	public double getDataRange(String moduleKey) {
		if (moduleKey.endsWith("A")) {
			return m_ZSize;
		} else if (moduleKey.endsWith("S")) {
			return m_XSize;
		} else if (moduleKey.endsWith("P")) {
			return getSplineCount();
		} else if (moduleKey.endsWith("C")) {
			return m_Sections.size();
		} else 
			throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
	}

	
	/**
	 * Helper for getting current slice index for each direction.
	 */
	public int getSlice(Object dir, String moduleKey) {
		int slice = -1;
		if      (dir == CubeOrientation.DIR_X) {
			if (moduleKey.startsWith("P")) slice = getCurrentSagittal();
			else slice = (int)(getCurrentSection() + 0.5);
		}
		else if (dir == CubeOrientation.DIR_Y) slice = getCurrentPanoramic();
		else if (dir == CubeOrientation.DIR_Z) slice = getCurrentAxial();
		else throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
		return slice; 
	}
	
	@Override
	public double getCurrentSlice(String moduleKey) {
		if (moduleKey.endsWith("A")) {
			return getCurrentAxial();
		} else if (moduleKey.endsWith("S")) {
			return getCurrentSagittal();
		} else if (moduleKey.endsWith("P")) {
			return getCurrentPanoramic();
		} else if (moduleKey.endsWith("C")) {
			return getCurrentSection();
		} else 
			throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
	}
	
	@Override
	public int getSliceWidth(int slice, String moduleKey) {
		if (moduleKey.endsWith("P")) {
			ArrayList<Vec3[]> spline = getVec3Spline(slice);
			if (spline != null) return spline.size();
			else
				throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
		} else { 
			throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
		}
	}

	/**
	 * While adjusting, only the spline index changes, and event 0 fires only when setSpline
	 * reports a change. On release the current section is clamped to the new middle spline, e.g.
	 * 60 segments and section 70 give 59, then sections and the peak are rebuilt before events 0
	 * and 4 fire.
	 */
	public void setPanoramicFocus(int index, boolean adjusting) {
		if (m_CurrentPanoramicCurve == null) {
			System.out.println("pan curve NULL ");
			return;
		}
		if (m_CurrentPanoramicCurve.setSpline(index) && adjusting)
			fireSliceChangeEvent(0, adjusting);
		
		if (adjusting == false) {
			ArrayList<Vec3[]> spl = m_CurrentPanoramicCurve.getVec3Spline();
			double maxCross = spl.size()-1;
			if (m_CurrentSection > maxCross){
				m_CurrentSection = maxCross;
			}
			m_Sections = calculateSections(m_SectionDistance, m_SectionWidth);
			calculateCrossSectionPeak(m_Sections);
			fireSliceChangeEvent(0, adjusting);
			fireSliceChangeEvent(4, false);
		}
	}
	
	/**
	 * No range check; the slice is stored as given and event 2 fires.
	 */
	public void setAxialSlice(int slice, boolean isAdjusting) {
		m_CurrentAxial = slice;
		fireSliceChangeEvent(2, isAdjusting);
	}

	/**
	 * No range check; the slice is stored as given and event 3 fires.
	 */
	public void setSagittalSlice(int slice, boolean isAdjusting) {
		m_CurrentSagittal = slice;
		fireSliceChangeEvent(3, isAdjusting);
	}

	public void addPanoramicCurve(PanoramicCurve curve) {
			m_PanoramicCurves.add(curve);
	}
	
	public void createNewPanoramicCurve(LinkedList<Point> panCtrlPoints) {
		createNewPanoramicCurve(panCtrlPoints, "");
	}
		
	/**
	 * Needs at least two control points, otherwise nothing happens. The new curve is appended,
	 * made current, given the default section parameters and centred on its middle section, and
	 * when stored data is used the whole list and the new last index are written back.
	 */
	public void createNewPanoramicCurve(LinkedList<Point> panCtrlPoints, String title) {
		if (panCtrlPoints.size() > 1) {
			int last = panCtrlPoints.size() - 1;
			System.out.format("SliceController::createNewPanoramicCurve '%s', with %d points\n", title, panCtrlPoints.size());
			// Points are reversed in place so the curve runs from lower to higher x, e.g. x values
			// 300, 200, 100 become 100, 200, 300.
			if (panCtrlPoints.get(0).getX() > panCtrlPoints.get(last).getX()){
				Object [] ctrlArray = panCtrlPoints.toArray();
				for (int i=0; i<ctrlArray.length; i++){
					panCtrlPoints.set(i, (Point)ctrlArray[last-i]);
				}
			}
			String curveId = new String();
			if (title == null) title = new String();
			String time = RxTimeTools.getTimeStamp();
			curveId = title + time;
			int count = 2;
			// A clashing id gets a suffix: title plus time stamp becomes title plus time stamp
			// plus _2, then _3, up to _99 at most.
			while ((getPanoramicCurveIndex(curveId) > -1) && (count < 100)){ 
				System.out.println("curve already exist id:" + curveId);
				curveId = String.format("%s%s_%s", title, time, Integer.toString(count));
				count ++;
			}			
			PanoramicCurve curve = new PanoramicCurve(curveId, false, m_PixelSize);
			curve.setThickness(m_DefaultPanThickness);
			curve.createPanoramicCurve(panCtrlPoints);
			m_PanoramicCurves.addLast(curve);
			m_CurrentPanoramicCurve = curve;
			fireSliceChangeEvent(5, false);
			m_Sections = calculateSections(m_DefaultSecDistance, m_DefaultSecWidth);
			m_CurrentPanoramicCurve.setSectionParameters(m_DefaultSecDistance, m_DefaultSecWidth);
			m_CurrentSection = m_Sections.size()/2;
			calculateCrossSectionPeak(m_Sections);
			fireSliceChangeEvent(4, false);
			if (!m_IgnoreDB) {
				m_ImageController.setPanoramicCurves(m_PanoramicCurves);
				m_ImageController.setCurrentPanoramic(m_PanoramicCurves.size() - 1);
			}
		}
		
	}

	/**
	 * Built-in curves and curves shown in an open view are not changed in place; a new curve is
	 * created from the points instead, without a dialog. Otherwise the current curve is rebuilt
	 * and its own section distance and width are used.
	 */
	public void editCurrentPanoramic(LinkedList<Point> panCtrlPoints) {
		if (m_CurrentPanoramicCurve.isStandardSpline() || 
			viewConnected(false)) { 
			createNewPanoramicCurve(panCtrlPoints);
		} else {
			m_CurrentPanoramicCurve.createPanoramicCurve(panCtrlPoints);
			fireSliceChangeEvent(5, false);
			m_Sections = calculateSections(m_CurrentPanoramicCurve
					.getSectionDistance(), m_CurrentPanoramicCurve
					.getSectionWidth());
			calculateCrossSectionPeak(m_Sections);
			fireSliceChangeEvent(4, false);
			setSectionalSlice(m_Sections.size()/2, false);
		}
		if (!m_IgnoreDB)
			m_ImageController.setPanoramicCurves(m_PanoramicCurves);
	}
	
	/**
	 * Built-in curves, the only curve left and curves used by an open view are kept; for the last
	 * the user is told why. After removal the index is clamped, so the next curve or the new last
	 * one becomes current.
	 */
	public void deleteCurrentPanoramic() {
		int index = getCurrentPanoramicCurveIndex();
		// A current curve that is not in the list falls back to the last index.
		if (index == -1) {
			index = m_PanoramicCurves.size() - 1;
		}
		if (m_CurrentPanoramicCurve.isStandardSpline() || m_PanoramicCurves.size() < 2 ||
			viewConnected(true)) {
			return;
		}
		m_PanoramicCurves.remove(index);
		if (index > m_PanoramicCurves.size() - 1) index = m_PanoramicCurves.size() - 1;
		// After the removal the curve at index has a different id, so setCurrentPanoramic switches
		// to it and rebuilds the sections.
		setCurrentPanoramic(m_PanoramicCurves.get(index).getId());
	}
	
	/**
	 * True when any view of type 4 or 1 with status 1 has a PANORAMIC_ID attribute equal to the
	 * current curve's id; the search stops at the first match, and the dialog is shown only when
	 * showDialog is set.
	 */
	private boolean viewConnected(boolean showDialog) {
		boolean connected = false;
		if (m_Views != null) {
			for (CView3d view : m_Views) {
				int type = view.getViewType();
				if (type == 4 
						|| type == 1) {
					ViewAttrib viewAttrib = view.getViewAttribute(CView3d.PANORAMIC_ID);
					if (viewAttrib != null) {
						String id = viewAttrib.getStringValue();
						if (id.equals(m_CurrentPanoramicCurve.getId()) && 
								view.getStatus() == 1) {
							connected = true;
							break;
						}
					}
				}
			}
		}
		if (connected && showDialog) {
			JOptionPane.showMessageDialog(m_DialogOwner,
					ResImg3D.MSG_PANORAMA_VIEW_CONNECTED,
					ResImg3D.MSG_PANORAMA_IN_USE, 
					JOptionPane.INFORMATION_MESSAGE);
		}
		return connected;
	}
	
	
	public void setViews(LinkedList<CView3d> views) {
		m_Views = views;
	}
	
	public boolean standardCurve() {
		if (m_CurrentPanoramicCurve != null) return m_CurrentPanoramicCurve.isStandardSpline();
		return false;
	}

	/**
	 * Stores the value as slice image option 45 for the module key; the curve's own thickness is
	 * updated and the curves persisted only when m_IgnoreDB is false.
	 */
	public void adjustPanoramaThickness(double value, boolean adjusting, String moduleKey) {
		setSliceImageOptions(45, value, moduleKey);
		if (!m_IgnoreDB) m_CurrentPanoramicCurve.setThickness(value);
		fireSliceChangeEvent(6, adjusting);
		if (!m_IgnoreDB) m_ImageController.setPanoramicCurves(m_PanoramicCurves);
	}
	/**
	 * Per-position variant: only the option for that position changes, and the event carries the
	 * module key and position; no curve or stored data is touched.
	 */
	public void adjustPanoramaThickness(double value, boolean adjusting, int position, String moduleKey) {
		setSliceImageOptions(position, 45, value, moduleKey);
		fireSliceChangeEvent(6, adjusting, moduleKey, position);
	}
	
	@Override
	public void adjustAxialThickness(double value, boolean adjusting, String moduleKey) {
		setSliceImageOptions(45, value, moduleKey);
		if (moduleKey.equals("PA")) {
			m_AxialThicknessPan = value;
			fireSliceChangeEvent(7, adjusting, moduleKey);
		} else if (moduleKey.equals("CA")) {
			m_AxialThicknessPlan = value;
			fireSliceChangeEvent(7, adjusting, moduleKey);
		}

	}
	
	/**
	 * One section thickness field is shared by every module key; only the stored option is per
	 * key.
	 */
	public void adjustSectionThickness(double value, boolean adjusting, String moduleKey) {
		m_SectionThickness = value;
		setSliceImageOptions(45, value, moduleKey);
		fireSliceChangeEvent(10, adjusting);
	}
	
	@Override
	public void adjustSagittalThickness(double value, boolean adjusting, String moduleKey) {
		m_SagittalThickness = value;
		setSliceImageOptions(45, value, "PS");
		fireSliceChangeEvent(8, adjusting);
	}

	@Override
	public void adjustAxialDistance(double value, boolean adjusting) {
		m_AxialDistance = value;
		fireSliceChangeEvent(13, adjusting);
	}

	@Override
	public void adjustSagittalDistance(double value, boolean adjusting) {
		m_SagittalDistance = value;
		fireSliceChangeEvent(15, adjusting);
	}

	public void adjustPanoramicSharpen(boolean sharpen) {
		if (m_CurrentPanoramicCurve != null) {
			m_CurrentPanoramicCurve.setSharpen(sharpen);
			fireSliceChangeEvent(6, false);
		}
	}
	
	public void adjustPanoramicAutoLevels(boolean autoLevels) {
		if (m_CurrentPanoramicCurve != null) {
			m_CurrentPanoramicCurve.setAutoLevels(autoLevels);
			fireSliceChangeEvent(6, false);
		}
	}

	public void adjustPanoramicAutoAdjust(boolean on) {
		setPanoramicAutoAdjust(on);
		fireSliceChangeEvent(6, false);
	}
	
	/**
	 * Switches auto levels, noise reduction and sharpening together without firing an event;
	 * adjustPanoramicAutoAdjust adds event 6.
	 */
	public void setPanoramicAutoAdjust(boolean on) {
		if (m_CurrentPanoramicCurve != null) {
			m_CurrentPanoramicCurve.setAutoLevels(on);
			m_CurrentPanoramicCurve.setNoiseReduction(on);
			m_CurrentPanoramicCurve.setSharpen(on);
		}
	}

	public void adjustPanoramicNoiseReduction(boolean nr) {
		if (m_CurrentPanoramicCurve != null) {
			m_CurrentPanoramicCurve.setNoiseReduction(nr);
			fireSliceChangeEvent(6, false);
		}
	}

	
	/**
	 * Curves are written back only once adjusting ends, so dragging a slider does not persist
	 * every step.
	 */
	public void adjustPanoramicDistance(double value, boolean adjusting) {
		if (m_CurrentPanoramicCurve != null) {
			m_CurrentPanoramicCurve.setSplineDistance(value);
			fireSliceChangeEvent(16, adjusting);
			if (!adjusting && !m_IgnoreDB) m_ImageController.setPanoramicCurves(m_PanoramicCurves);
		}
	}

	public double getSectionWidth() {
		return m_SectionWidth;
	}
	
	public double getSectionDistance() {
		return m_SectionDistance;
	}
	
	@Override
	public double getAxialDistance() {
		return m_AxialDistance;
	}
	
	public boolean getPanoramicSharpen() {
		if (m_CurrentPanoramicCurve == null) return false;
		return m_CurrentPanoramicCurve.getSharpen();
	}
	
	public boolean getPanoramicNoiseReduction() {
		if (m_CurrentPanoramicCurve == null) return false;
		return m_CurrentPanoramicCurve.getNoiseReduction();
	}

	public boolean getPanoramicAutoLevels() {
		if (m_CurrentPanoramicCurve == null) return false;
		return m_CurrentPanoramicCurve.getAutoLevels();
	}
	
	/**
	 * With no current curve the default field is reset to 2 and that value is returned.
	 */
	public double getPanoramicDistance() {
		if (m_CurrentPanoramicCurve == null) {
			m_DefaultPanDistance = 2d;
			return 2d;
		}
		return m_CurrentPanoramicCurve.getSplineDistance();
	}
	
	public int getPanoramicIndex() {
		if (m_CurrentPanoramicCurve == null) return 0;
		return m_CurrentPanoramicCurve.getCurrentSplineIndex();
	}

	@Override
	public void setThickness(int thickness) {
		m_Thickness = thickness;
		m_SagittalThickness = thickness * m_PixelSize;
		m_AxialThicknessPan = m_Thickness * m_PixelSize;
		m_AxialThicknessPlan = m_Thickness * m_PixelSize;
		m_CoronalThickness = thickness * m_PixelSize;
		
		adjustAxialThickness(m_AxialThicknessPan, false, "PA");
		adjustAxialThickness(m_AxialThicknessPlan, false, "CA");
		adjustSagittalThickness(m_SagittalThickness, false, "PS");
		fireSliceChangeEvent(12, false);
	}
	
	@Override
	public double getThickness(String moduleKey) {
		if (moduleKey.endsWith("A")) {
			return getAxialThickness(moduleKey);
		} else if (moduleKey.endsWith("S")) {
			return getSagittalThickness();
		} else if (moduleKey.endsWith("P")) {
			return getPanoramicThickness();
		} else if (moduleKey.endsWith("C")) {
			return getSectionThickness();
		} else 
			throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
	}

	@Override
	public double getDistance(String moduleKey) {
		if (moduleKey.endsWith("A")) {
			return getAxialDistance();
		} else if (moduleKey.endsWith("S")) {
			return getSagittalDistance();
		} else if (moduleKey.endsWith("P")) {
			return getPanoramicDistance();
		} else if (moduleKey.endsWith("C")) {
			return getSectionDistance();
		} else 
			throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
	}
	
	/**
	 * Without a rotation the m_Sections list itself is returned; otherwise a rotated or unrotated
	 * result.
	 */
	public ArrayList<Vec3[]> getRotatedSections(boolean rotated) {
		if (m_Orientation.rotationSet()) {
			if (rotated)
				return m_Orientation.getRotationMatrix().rotateVecPoints(m_Sections);
			else
				return m_Orientation.getRotationMatrix().unrotateVecPoints(m_Sections);
		}
		return m_Sections;
	}
	
	public ArrayList<Vec3[]> getSections() {
		return m_Sections;
	}
	
	public ArrayList<Vec3[]> getRendRotatedSections() {
		return m_Orientation.getRotationMatrix().rendRotateVecPoints(m_Sections);
	}

	/**
	 * An index outside 0..m_Sections.size()-1 throws IndexOutOfBoundsException.
	 */
	public Vec3[] getSection(int index) {
		return m_Sections.get(index);
	}
	
	public double getCurrentSection() {
		return m_CurrentSection;
	}

	public void setHighlitedSection(int index) {
		if (m_HighlitedSection != index) {
			m_HighlitedSection = index;
			fireSliceChangeEvent(37, false);
		}
	}

	public void setHighlitedAxial(int index) {
		if (m_HighlitedAxial != index) {
			m_HighlitedAxial = index;
			fireSliceChangeEvent(37, false);
		}
	}

	public void setHighlitedSagittal(int index) {
		if (m_HighlitedSagittal != index) {
			m_HighlitedSagittal = index;
			fireSliceChangeEvent(37, false);
		}
	}

	public void setHighlitedPanorama(int index) {
		if (m_HighlitedPanorama != index) {
			m_HighlitedPanorama = index;
			fireSliceChangeEvent(37, false);
		}
	}
	
	public int getHighlitedSection() {
		return m_HighlitedSection;
	}

	public int getHighlitedAxial() {
		return m_HighlitedAxial;
	}

	public int getHighlitedSagittal() {
		return m_HighlitedSagittal;
	}

	public int getHighlitedPanorama() {
		return m_HighlitedPanorama;
	}

	/**
	 * No clamping; the caller keeps the value within 0..m_Sections.size()-1.
	 */
	public void setSectionalSlice(double slice, boolean adjusting) {
		m_CurrentSection = slice;
		fireSliceChangeEvent(1, adjusting);
	}
	
	/**
	 * Stores the parameters on the current curve and in the fields but does not rebuild
	 * m_Sections; only event 4 is fired.
	 */
	public void adjustSections(double distance, double width, boolean adjusting) {
		m_CurrentPanoramicCurve.setSectionParameters(distance, width);
		m_SectionWidth = width;
		m_SectionDistance = distance;
		fireSliceChangeEvent(4, adjusting);
		if (!adjusting && !m_IgnoreDB) m_ImageController.setPanoramicCurves(m_PanoramicCurves);
	}
	
	/**
	 * The result depends only on the current curve's middle spline; distance and width are merely
	 * recorded in the fields. clone copies each Vec3[] array but not the Vec3 objects inside it.
	 */
	protected ArrayList<Vec3[]> calculateSections(
			 double distance, double width) {
		ArrayList<Vec3[]> sections = new ArrayList<Vec3[]>();
		m_SectionWidth = width;
		m_SectionDistance = distance;
		ArrayList<Vec3[]> middleSpline = m_CurrentPanoramicCurve.getVec3Spline();	
	
		for (int i=0; i<middleSpline.size(); i++){
			sections.add(middleSpline.get(i).clone());
		}
		return sections;
	}
	
	/**
	 * Finds the segments with the smallest and largest corner x and y, then, within five segments
	 * either side of each extreme that is not the first or last, compares the unit directions from
	 * point 0 to point 1 of consecutive segments. The smallest dot product marks the sharpest turn
	 * and becomes the peak, e.g. (1,0,0) then (0.6,0.8,0) gives 0.6. Only dot products below 1
	 * count, so a run of identical directions leaves the peak at -1.
	 */
	protected void calculateSteepestCurve(ArrayList<Vec3[]> sections) {
		if (sections == null) return;

		double maxX = 0;
		// Minimums start at the cube size and maximums at 0, so only corners inside those bounds
		// move the extremes.
		double minX = m_Orientation.getSize(CubeOrientation.DIR_X);
		double maxY = 0;
		double minY = m_Orientation.getSize(CubeOrientation.DIR_Y);
		
		int posMaxX = 0; 
		int posMinX = 0;
		int posMaxY = 0;
		int posMinY = 0;
		int peakPos = -1;
		
		Vec3 [] vecs = new Vec3[sections.size()];
		
		
		for(int i = 0; i < sections.size(); i++){

			Vec3[] pntVec = sections.get(i);
			Vec3 corner = pntVec[0];
			Vec3 unitW = pntVec[1].sub(corner);
			unitW = unitW.scale(1/unitW.len());
			double x = corner.x;  
			double y = corner.y;	
			vecs[i] = new Vec3(unitW);
			if (minX > x) {minX = x; posMinX = i;}
			if (maxX < x) {maxX = x; posMaxX = i;}
			if (minY > y) {minY = y; posMinY = i;}
			if (maxY < y) {maxY = y; posMaxY = i;}
		}
		
		
		double minDot = 1;
		
		int ind = 0;
		boolean found = false;
		// Extremes at the first or last segment are skipped, and the window keeps ind within
		// 1..length-2.
		if ((posMinX > 0) && (posMinX < vecs.length - 1)) {
			Vec3 previousVec = null;
			for (int i = -5; i < 6; i++) {
				ind = posMinX + i;
				if ((ind > 0) && ind < vecs.length - 1) {
					Vec3 currentVec = vecs[ind];
					if (previousVec != null) {
						double dot = previousVec.dot(currentVec);
						if (dot < minDot) {
							minDot = dot;
							peakPos = ind;
						}			
						System.out.println("dot ind " + ind + " " + dot);
					}
					previousVec = currentVec;
				}
			}
		}

		if ((posMaxX > 0) && (posMaxX < vecs.length - 1)) {
			Vec3 previousVec = null;
			for (int i = -5; i < 6; i++) {
				ind = posMaxX + i;
				if ((ind > 0) && ind < vecs.length - 1) {
					Vec3 currentVec = vecs[ind];
					if (previousVec != null) {
						double dot = previousVec.dot(currentVec);
						if (dot < minDot) {
							minDot = dot;
							peakPos = ind;
						}			
						System.out.println("dot ind " + ind + " " + dot);
					}
					previousVec = currentVec;
				}
			}
		}
		
		if ((posMinY > 0) && (posMinY < vecs.length - 1)) {
			Vec3 previousVec = null;
			for (int i = -5; i < 6; i++) {
				ind = posMinY + i;
				if ((ind > 0) && ind < vecs.length - 1) {
					Vec3 currentVec = vecs[ind];
					if (previousVec != null) {
						double dot = previousVec.dot(currentVec);
						if (dot < minDot) {
							minDot = dot;
							peakPos = ind;
						}			
						System.out.println("dot ind " + ind + " " + dot);
					}
					previousVec = currentVec;
				}
			}
		}
		
		if ((posMaxY > 0) && (posMaxY < vecs.length - 1)) {
			Vec3 previousVec = null;
			for (int i = -5; i < 6; i++) {
				ind = posMaxY + i;
				if ((ind > 0) && ind < vecs.length - 1) {
					Vec3 currentVec = vecs[ind];
					if (previousVec != null) {
						double dot = previousVec.dot(currentVec);
						if (dot < minDot) {
							minDot = dot;
							peakPos = ind;
						}			
						System.out.println("dot ind " + ind + " " + dot);
					}
					previousVec = currentVec;
				}
			}
		}		
		m_CurrentPeakSection = peakPos;
	}
	

	/**
	 * The peak is the first section whose corner has the smallest y below the cube's Y size, e.g.
	 * y values 50, 30, 30, 45 give index 1; an empty list gives -1.
	 */
	protected void calculateCrossSectionPeak(ArrayList<Vec3[]> sections) {
		if (sections == null) return;

		double minY = m_Orientation.getSize(CubeOrientation.DIR_Y);

		Vec3 [] vecs = new Vec3[sections.size()];
		int peakPos = -1;
		
		for(int i = 0; i < sections.size(); i++){

			Vec3[] pntVec = sections.get(i);
			Vec3 corner = pntVec[0];
			double x = corner.x;
			double y = corner.y;
			if (minY > y) {minY = y; peakPos = i;}
		}

		m_CurrentPeakSection = peakPos;
	}

	

	
	public int getCurrentPeakSection() {
		return m_CurrentPeakSection;
	}

	@Override
	public void cubeExplored() {
		fireSliceChangeEvent(22, false);
	}

	@Override
	public void cubeTurned() {
		fireSliceChangeEvent(19, false);
	}

	/**
	 * Affects only curves whose section parameters are set from the default later on, such as new
	 * curves and setDefaultState.
	 */
	public void setDefaultSectionWidth(double value) {
		m_DefaultSecWidth = value;
	}
	
	/**
	 * Prints the title, one line per entry of the list and a separator line to standard output.
	 */
	public static void dumpVecSpline(ArrayList<Vec3[]> points, String title) {
		System.out.println(title);
		for (Vec3[] p: points) {
			System.out.println(p);
		}
		System.out.println("---------------------------------");
	}
}
