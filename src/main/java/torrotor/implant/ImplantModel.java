/*
 * Holds the placement of one implant in a scan volume as two control points plus an axis rotation
 * and per-axis scales, mirrors each change into the wrapped CImplant record, and produces 2D
 * outlines of it for axial, plane, cross-section and panoramic views. Edits go through
 * setCtrlPnts, move, flip, setAxisRotation, scaleCrown, match or update; they write the new
 * points, rotation or scales into the record and empty the projection caches, and point changes
 * also call rotate() so the rotated copies used by the cross-section, panoramic and scaling code
 * stay in step. A projection is first traced as a cylinder outline by sampling points and testing
 * their distance to the axis. When the record names a source file, voxel data is loaded through
 * the plan controller and matrices mapping the view into the voxel box are attached for realistic
 * drawing. An attached AbutmentModel is kept aligned with the implant, and its outlines are merged
 * into ImplantAbutment2D results.
 */
package torrotor.implant;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.renderer.STLObjectJ3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import sellemex.tools.IVoxelSource;
import sellemex.tools.PointProjection;
import sellemex.tools.VoxelFileReader;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.IImplantModel;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;

/**
 * Lengths and diameters in the fields below are in pixels, while the record keeps them in mm and
 * converts with m_PixelSize; the record's occlusal and apical coordinates are the control points
 * exactly as held here.
 */
public class ImplantModel implements IImplantModel
{
	/**
	 * Spin about the implant's own axis; set by setAxisRotation, loaded from the record by the
	 * database constructor, and passed with the end points to getImplantInWorldTfx for realistic
	 * views.
	 */
	protected double m_AxisRotation = 0; // radians
	
	/**
	 * After construction this list always holds exactly two points: index 0 is written to the
	 * record as the occlusal end and index 1 as the apical end. setCtrlPnts replaces the list as a
	 * whole, while move replaces its entries and scaleCrown edits its points in place.
	 */
	protected LinkedList<Point3d> m_CtrlPoints; // in cube coordinate system
	/**
	 * Result of rotate(): the control points passed through the orientation's unrotatePoints, or a
	 * plain copy when no rotation is set. It is stale after a point change until rotate() runs.
	 */
	protected LinkedList<Point3d> m_RotatedCtrlPoints; // in voxel coordinate system
	/**
	 * Stored by setInitCtrlPoints together with the lower point below.
	 */
	protected Point3d m_InitUpperCtrlPnt;
	protected Point3d m_InitLowerCtrlPnt;
	protected Color m_Color;

	/**
	 * Axis length in pixels; for example 10 mm in the record at 0.25 mm per pixel gives 40.
	 */
	private double m_Length; // length in unscaled coordinates and pixels!
	private double m_RealLength; // real length of implant
	
	/**
	 * Built by the database constructor from the loaded record and returned by getOldImplant;
	 * models from the other two constructors leave it null.
	 */
	private CImplant m_OldImplant; // implant before changing  
	private CImplant m_Implant;
	
	/**
	 * Outline diameter in pixels; the cylinder projections multiply it by the larger of the x and
	 * y scales.
	 */
	protected double m_DisplayDiam; // in unscaled coordinates and pixels!

	/**
	 * Millimetres per pixel; every conversion between the record's mm values and the pixel fields
	 * multiplies or divides by it.
	 */
	protected double m_PixelSize = 1; // in mm
	/**
	 * Set only through setRenderingMatrix, which also writes it into the record as text.
	 */
	protected Matrix4d m_RendMatrix; // matrix for position and orientation of implant	

	/**
	 * Axial outlines keyed by slice z; an entry is an ImplantAbutment2D when an abutment outline
	 * was merged in. emptyCache swaps in a new table instead of clearing this one.
	 */
	protected Hashtable<Integer, Implant2D> m_Axial2DCache = new Hashtable<Integer, Implant2D>();
	/**
	 * Panoramic outlines keyed by makeKey(index, thickness), so one index at two thicknesses gives
	 * two entries.
	 */
	protected Hashtable<String, Implant2D> m_Panoramic2DCache = new Hashtable<String, Implant2D>();
	/**
	 * Cross-section outlines keyed by section index; get2DCrossSecProjection never stores index
	 * -1.
	 */
	protected Hashtable<Integer, Implant2D> m_CrossSec2DCache = new Hashtable<Integer, Implant2D>();

	/**
	 * Supplies rotation matrices, volume sizes and world transforms for all projections and point
	 * moves.
	 */
	protected CubeOrientation m_Orientation;
	/**
	 * Volume sizes from setDataDimensions; they stay 0 until that call and only size the Implant2D
	 * results.
	 */
	protected int m_XSize = 0;
	protected int m_YSize = 0;
	protected int m_ZSize = 0;
		
	/**
	 * Targets for emptyCache: ALL, SECTIONAL and PANORAMIC each replace tables here, while AXIAL
	 * and PLANE replace none here but are still passed on to the abutment.
	 */
	public static final int ALL = 0;
	public static final int PANORAMIC = 1;
	public static final int SECTIONAL = 2;
	public static final int AXIAL = 3;
	public static final int PLANE = 4;
	
	// realistic view
	static final int[] m_MASK = new int[] { 1, 2, 4, 8, 16, 32, 64, 128 };

	/**
	 * initVoxelSource fills this with a VoxelFileReader, and updateVoxelFile casts it back to that
	 * class to load bytes.
	 */
	protected IVoxelSource m_VoxelSource;			//reference to voxel source (.vox file)
	/**
	 * Null until updateVoxelFile loads bytes; every realistic projection returns early while it is
	 * null.
	 */
	protected byte[] m_ImplantVoxelData;
	/**
	 * Library id the loaded bytes belong to; when getLibraryId() differs, updateVoxelFile loads
	 * again.
	 */
	protected int m_CurrentLibId = 0;					//library id the .vox data was loaded for
	/**
	 * Source of the voxel bytes; without it updateVoxelFile fetches nothing.
	 */
	protected PlanController m_PlanController = null;
	/**
	 * Recomputed in updateVoxelFile; voxel counts divided by it give lengths in the units of
	 * m_Length, as in getRealLength and the bounding boxes.
	 */
	protected float m_VoxelizingScale;
		
	// IO spec
	private boolean m_LockIOScan = false;
	/**
	 * True for imported surfaces: their control points are taken as given rather than rebuilt from
	 * the length, and axial and panoramic requests only return cached outlines while cross-section
	 * requests return null.
	 */
	private boolean m_SurfaceScan = false;
	
	/**
	 * Public aliases of the first two rotated points, refreshed by each rotate() call; the
	 * cross-section, panoramic and scaling code read them directly, so they are only current after
	 * rotate().
	 */
	public Point3d m_RotCtrlPnt1;
	public Point3d m_RotCtrlPnt2;
	/**
	 * Vector from control point 0 to control point 1; whole-implant moves add it to the new
	 * position so the axis is kept.
	 */
	public Point3d m_Difference; 
		
	public STLObjectJ3D m_STLObject;
	
	// multiple scale
	protected double[] m_AxisScales = new double[] {1.0, 1.0, 1.0}; // scales in unrotated system
	
	/**
	 * True for crowns; passed into every Implant2D this class creates.
	 */
	protected boolean m_CanScale = false;
	
	/**
	 * Optional abutment; most edits and cache operations are forwarded to it when it is not null.
	 */
	private AbutmentModel m_Abutment = null;
	/**
	 * Simple constructor/stub
	 * @param imageId
	 * @param color
	 * @param pnt1
	 * @param pnt2
	 * @param length
	 * @param diameter
	 * @param pixelSize
	 * @param orient
	 * @param surfaceScan
	 */
	public ImplantModel(final int imageId, final Color color, final Point3d pnt1, final Point3d pnt2, final double length,
			final double diameter, final double pixelSize, final CubeOrientation orient, final boolean surfaceScan)
	{
		m_Color = color;
		m_PixelSize = pixelSize;
		m_Length = length;
		m_DisplayDiam = diameter;
		m_SurfaceScan = surfaceScan;
		
		final Implant implant = new Implant();
		
		implant.setImageID(imageId);
		implant.setName("");
		implant.setColor(m_Color.getRGB());
		// Length and diameter arrive in pixels here and the record gets mm, e.g. 40 pixels at 0.25
		// mm per pixel is stored as 10 mm.
		implant.setImplantLength(m_Length*m_PixelSize);
		implant.setOcclusalDiam(m_DisplayDiam*m_PixelSize);
		implant.setApicalDiam(m_DisplayDiam*m_PixelSize);
		implant.setDisplayDiam(m_DisplayDiam*m_PixelSize);
		
		m_Implant = new CImplant(implant);
				
		m_Orientation = orient;
		
		// The decimal separator is fixed to '.' so the matrix text written by setRenderingMatrix
		// has the same form under any default locale.
		final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		m_SixDigitFormat = new DecimalFormat("0.000000",dfs);
			
		// Surface scans take both points as given; other implants rebuild the second point from
		// pnt1, the length and the direction to pnt2, and that private overload does not call
		// rotate() itself, so it is called here.
		if(m_SurfaceScan)
			setCtrlPnts(pnt1, pnt2);
		else
		{
			setCtrlPnts(pnt1, pnt2, m_Length);
			rotate();
		}
		emptyCache(this.ALL);	
		// Only the reader is created here; voxel bytes are loaded on the first realistic
		// projection.
		initVoxelSource();
	}
	
	/**
	 * Real implant constructor
	 * @param imageId
	 * @param implant
	 * @param pnt1
	 * @param pnt2
	 * @param pixelSize
	 * @param orient
	 */
	public ImplantModel(final int imageId, final CImplantLib implant, final Point3d pnt1, final Point3d pnt2, final double pixelSize,
			final CubeOrientation orient)
	{
		m_Color = implant.getColor();
		m_PixelSize = pixelSize;
		
		// Library values are in mm and are divided down to pixels; a display diameter of 0 falls
		// back to the occlusal diameter.
		m_Length = implant.getLength() / m_PixelSize;
		m_DisplayDiam = implant.getDisplayDiameter() / m_PixelSize;
		
				
		if(m_DisplayDiam == 0)
			m_DisplayDiam = implant.getOcclusalDiameter() / m_PixelSize;
		
		final Implant i = new Implant();
		
		i.setImageID(imageId);
		i.setName("");
		i.setModel(implant.getModel());
		i.setProductLine(implant.getProductLine());
		i.setManufacturer(implant.getManufacturer());
		i.setColor(m_Color.getRGB());
		i.setImplantLength(implant.getLength());
		i.setCollarLength(implant.getCollarLength());
		i.setOcclusalDiam(implant.getOcclusalDiameter());
		i.setApicalDiam(implant.getApicalDiameter());
		i.setDisplayDiam(implant.getDisplayDiameter());
		// The external library id and the source file decide later whether realistic voxel views
		// are drawn and which bytes updateVoxelFile loads.
		i.setImplantLibID(implant.getExternalId());
		i.setSourceFile(implant.getSourceFile());
		
		m_Implant = new CImplant(i);
		
		// Forced to false, so the branch below always takes the rebuilt-point path for library
		// implants.
		m_SurfaceScan = false;
		
		// Only crowns may be scaled; the flag goes into each Implant2D.
		if(m_Implant.isCrown())
			m_CanScale = true;
		
		m_Orientation = orient;
		
		final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		m_SixDigitFormat = new DecimalFormat("0.000000",dfs);
			
		if(m_SurfaceScan)
			setCtrlPnts(pnt1, pnt2);
		else
		{
			setCtrlPnts(pnt1, pnt2, m_Length);
			rotate();
		}
		emptyCache(this.ALL);
		initVoxelSource();
	}
	/**
	 * Constructor from database
	 * @param impl
	 * @param pixelSize
	 * @param orient
	 */
	
	public ImplantModel(final CImplant impl, final double pixelSize, final CubeOrientation orient)
	{
		
		// A separate CImplant is built from the loaded record for getOldImplant, while impl itself
		// becomes the live record that later edits write into.
		m_OldImplant = new CImplant(impl);
		m_Implant = impl;
		final Implant tmpImp = impl.getImplant();
		
		// The stored occlusal and apical coordinates become the starting control points.
		final Point3d pnt1 = new Point3d(tmpImp.getOcclusalX(), tmpImp.getOcclusalY(), tmpImp.getOcclusalZ());
		final Point3d pnt2 = new Point3d(tmpImp.getApicalX(), tmpImp.getApicalY(), tmpImp.getApicalZ());
		
		m_Color = new Color(tmpImp.getColor());
		m_PixelSize = pixelSize;
		// The stored length in mm is turned back into pixels, with the same display-diameter
		// fallback as the library constructor.
		m_Length = tmpImp.getImplantLength() / m_PixelSize;
		
		m_DisplayDiam = tmpImp.getDisplayDiam() / m_PixelSize;
		if(m_DisplayDiam == 0)
			m_DisplayDiam = tmpImp.getOcclusalDiam() / m_PixelSize;
		
		tmpImp.getImplantLibID();
		if(m_Implant.isCrown())
		{
			m_CanScale = true;
			// missing scales are stored as 0
			double scaX = tmpImp.getScaleX();
			if(scaX == 0)
			{
				scaX = 1.;
			}
			double scaY = tmpImp.getScaleY();
			if(scaY == 0)
			{
				scaY = 1.;
			}
			double scaZ = tmpImp.getScaleZ();
			if(scaZ == 0)
			{
				scaZ = 1.;
			}
			// Replaces the default {1,1,1}; e.g. stored scales 0, 1.2 and 0 become 1, 1.2 and 1.
			m_AxisScales = new double[3];
			m_AxisScales[0] = scaX;
			m_AxisScales[1] = scaY;
			m_AxisScales[2] = scaZ;
		}
		
		m_AxisRotation = tmpImp.getRotation();
		
		m_Orientation = orient;
		// Unlike the library constructor, a stored surface scan keeps its points exactly as saved.
		m_SurfaceScan = impl.isSurfaceScan();
		
		final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		m_SixDigitFormat = new DecimalFormat("0.000000",dfs);
					
		if(m_SurfaceScan)
			setCtrlPnts(pnt1, pnt2);
		else
		{
			setCtrlPnts(pnt1, pnt2, m_Length);
			rotate();
		}
		// An abutment in the record gets its own model with the same pixel size and orientation;
		// setAbutmentPnts is not called here.
		final Abutment abut = m_Implant.getAbutment();
		if (abut != null)
		{
			m_Abutment = new AbutmentModel(abut, m_PixelSize, m_Orientation);
			
		}
		
		emptyCache(this.ALL);
		initVoxelSource();
	}
	
	
	/**
	 * The implementation here always creates a VoxelFileReader, and the cast in updateVoxelFile
	 * depends on that.
	 */
	protected void initVoxelSource(){
				
		m_VoxelSource = new VoxelFileReader();		

	}
	
	/**
	 * The argument must not be null, since its record is read at once and copied into the implant
	 * record; control points and caches are left as they are.
	 */
	public void setAbutment(AbutmentModel abutment)
	{
		m_Abutment = abutment;
		m_Implant.setAbutment(m_Abutment.getAbutment());
	}

	public boolean hasAbutment()
	{
		if (m_Abutment == null) return false;
		else return true;
	}
	
	public AbutmentModel getAbutmentModel()
	{
		return m_Abutment;
	}
	
	/**
	 * Set Lock option for Scanner IO implants
	 * @param freeze
	 */
	public void lockIOScan(boolean freeze)
	{
		m_LockIOScan = freeze;
	}
	
	/**
	 * Only surface scans can be locked; other implants are always selectable.
	 */
	public boolean isSelectable()
	{
		if (isSurfaceScan())
		{
			return !m_LockIOScan;
		}
		else return true;
	}
	public boolean isSurfaceScan()
	{
		return m_SurfaceScan;
	}
	
	/**
	 * updateVoxelFile asks this controller for voxel bytes; it is handed to the abutment as well.
	 */
	public void setPlanController(PlanController controller){
		
		m_PlanController = controller;
		if (m_Abutment != null)
			m_Abutment.setPlanController(controller);
	}
	/**
	 * These sizes only become data dimensions of the Implant2D objects built later, so this should
	 * run before projections are requested.
	 */
	public void setDataDimensions(final int xSize, final int ySize, final int zSize)
	{
		m_XSize = xSize;
		m_YSize = ySize;
		m_ZSize = zSize;
		if (m_Abutment != null)
			m_Abutment.setDataDimensions(m_XSize, m_YSize, m_ZSize);
	}
	
	/**
	 * Sets new control points (Upper and Lower) from previous
	 * @param pnt1 implant
	 * @param pnt2 implant
	 * @param length implant
	 */
	private void setCtrlPnts(final Point3d pnt1, final Point3d pnt2, double length)
	{
		// The axis is built from pnt1: the second point starts straight along +z at length times
		// the z scale, e.g. pnt1 (10,10,5), length 40 and scale 1 give (10,10,45).
		final Point3d ctrlPnt1 = new Point3d(pnt1);
		Point3d ctrlPnt2 = new Point3d(pnt1);
				
		ctrlPnt2.z += length*m_AxisScales[2];
		
		// The axis is turned toward pnt2 only when pnt2 differs from pnt1 in x or y;
		// rotateImplantPoint returns an offset from ctrlPnt1, and a null result keeps the straight
		// +z axis. A pnt2 with the same x and y keeps +z even when it lies below pnt1.
		if(pnt1.x != pnt2.x || pnt1.y != pnt2.y)
		{
			final Point3d pnt = m_Orientation.getRotationMatrix().rotateImplantPoint(ctrlPnt1, ctrlPnt2, pnt2, false);
			if(pnt != null)
			{
				ctrlPnt2 = new Point3d();
				ctrlPnt2.add(pnt, ctrlPnt1);
			}
		}
		
		
		// The difference and the list are new objects, so holders of the old list or points see no
		// change.
		m_Difference = new Point3d();
		m_Difference.sub(ctrlPnt2, ctrlPnt1);
		m_CtrlPoints = new LinkedList<Point3d>();
		m_CtrlPoints.add(ctrlPnt1);
		m_CtrlPoints.add(ctrlPnt2);
		
		// The ends are mirrored into the record; this overload does not empty caches, call
		// rotate() or realign the abutment, so each caller does those steps itself.
		final Implant i = m_Implant.getImplant();
		
		i.setOcclusalX(ctrlPnt1.x);
		i.setOcclusalY(ctrlPnt1.y);
		i.setOcclusalZ(ctrlPnt1.z);
		
		i.setApicalX(ctrlPnt2.x);
		i.setApicalY(ctrlPnt2.y);
		i.setApicalZ(ctrlPnt2.z);
	}
	
	/**
	 * Sets new control points (Upper and Lower)
	 * @param pnt1
	 * @param pnt2
	 */
	public void setCtrlPnts(final Point3d pnt1, final Point3d pnt2)
	{
		// Both points are copied, so later changes to the arguments do not reach the model, and
		// the distance between them is not forced to the implant length.
		final Point3d ctrlPnt1 = new Point3d(pnt1);
		final Point3d ctrlPnt2 = new Point3d(pnt2);
		
		m_Difference = new Point3d();
		m_Difference.sub(ctrlPnt2, ctrlPnt1);
		
		m_CtrlPoints = new LinkedList<Point3d>();
		m_CtrlPoints.add(ctrlPnt1);
		m_CtrlPoints.add(ctrlPnt2);
		
		final Implant i = m_Implant.getImplant();
		
		i.setOcclusalX(ctrlPnt1.x);
		i.setOcclusalY(ctrlPnt1.y);
		i.setOcclusalZ(ctrlPnt1.z);
		
		i.setApicalX(ctrlPnt2.x);
		i.setApicalY(ctrlPnt2.y);
		i.setApicalZ(ctrlPnt2.z);
				
		// Caches are emptied and rotate() refreshes the rotated points before the abutment is
		// realigned from the new points.
		emptyCache(this.ALL);
		rotate();
		setAbutmentPnts();
	}
	
	
	/**
	 * Places the abutment on the axis beyond point 0: the direction from point 1 to point 0,
	 * scaled to getRealLength(), gives the abutment's lower point, and extending it by the
	 * abutment length gives its upper point. Example: points (0,0,0) and (0,0,40), real length 38
	 * and abutment length 10 give abutment points (0,0,-8) and (0,0,2).
	 */
	private void setAbutmentPnts()
	{
		if (m_Abutment != null)
		{
			final Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
			final Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
			
			final Vector3d vec = new Vector3d(ctrl1);
			vec.sub(ctrl2);
			vec.normalize();
			vec.scale(getRealLength());
			
			final Point3d abutPnt2 = new Point3d(ctrl2);
			abutPnt2.add(vec);
			
			final Point3d abutPnt1 = new Point3d(abutPnt2);
			vec.normalize();
			vec.scale(m_Abutment.getLength());
			abutPnt1.add(vec);
			
			
			m_Abutment.setCtrlPnts(abutPnt1, abutPnt2);
		}
	}
	
	
	/**
	 * With an abutment a new list is returned, holding the implant's two points and then the
	 * abutment's; without one the internal list itself is returned, so callers must not change it.
	 */
	public LinkedList<Point3d> getCtrlPoints()
	{
		
		if (m_Abutment != null)
		{
			final LinkedList<Point3d> ctrlPnts = new LinkedList<Point3d>();
			ctrlPnts.addAll(m_CtrlPoints);
			ctrlPnts.addAll(m_Abutment.getCtrlPoints());
			
			return ctrlPnts;
		}
		else return m_CtrlPoints;
	}
	
	/**
	 * Same layout as getCtrlPoints, built from the rotated points, so rotate() must have run since
	 * the last change.
	 */
	public LinkedList<Point3d> getRotatedCtrlPoints()
	{
		if (m_Abutment != null)
		{
			final LinkedList<Point3d> ctrlPnts = new LinkedList<Point3d>();
			ctrlPnts.addAll(m_RotatedCtrlPoints);
			ctrlPnts.addAll(m_Abutment.getRotatedCtrlPoints());
			
			return ctrlPnts;
		}
		else return m_RotatedCtrlPoints;
	}
	
	/**
	 * Recomputes the rotated control points (and those of the abutment) after the cube was turned.
	 */
	public void cubeTurned()
	{
		rotate();
		if (m_Abutment != null)
		{
			m_Abutment.rotate();
		}
	}
	
	public void rotate()
	{
		// The copy taken when no rotation is set keeps the rotated points from sharing Point3d
		// objects with m_CtrlPoints, which scaleCrown edits in place.
		if(m_Orientation.rotationSet()) 
			m_RotatedCtrlPoints = m_Orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
		else
			m_RotatedCtrlPoints = copy(m_CtrlPoints);
		
		// The aliases read by the cross-section, panoramic and scaling code are refreshed from the
		// new list.
		m_RotCtrlPnt1 = m_RotatedCtrlPoints.get(0);
		m_RotCtrlPnt2 = m_RotatedCtrlPoints.get(1);
	}
	
	/**
	 * Moves an Upper or Lower implant end to a new position
	 * @param newPnt position in unrotated data
	 * @param movement which end is moved (2 or 1), any other value moves the whole implant
	 */
	public void move(final Point3d newPnt, int movement)
	{		
		// Surface scans drop their cached STL geometry before the points change.
		if(isSurfaceScan())
			flushSTLRendCache();
		
		// With an abutment, implant and abutment move as one unit: ctrl1 is the abutment's first
		// point and ctrl2 the implant's point 1, and setCtrlPnts then repositions the abutment
		// from the new implant points.
		if (m_Abutment != null) 
		{
			Point3d tmpPnt = new Point3d();
						
			Point3d ctrl1 = new Point3d(m_Abutment.m_CtrlPoints.get(0));
			Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
			
			System.out.println("Movement: "+movement+" Old ctrl pnts\n1: "+ctrl1+"\n2: "+ctrl2);
			// End 2 pivots about the abutment's first point: the straight +z reference spans the
			// real length plus the abutment length, rotateImplantPoint gives the offset toward
			// newPnt, and point 0 is put m_Length back from the new point 1 toward the pivot. A
			// null result leaves the model unchanged.
			if(movement == 2)
			{
				tmpPnt = new Point3d(ctrl1);
				tmpPnt.z += getRealLength()+m_Abutment.getLength();
				
				Point3d pnt = m_Orientation.getRotationMatrix().rotateImplantPoint(ctrl1, tmpPnt, newPnt, false);
				
				System.out.println("tmpPnt "+tmpPnt+" newPnt "+newPnt+" pnt "+pnt);
				
				if(pnt != null)
				{
					ctrl2 = new Point3d();
					ctrl2.add(pnt, ctrl1);
					
					Vector3d vec = new Vector3d(ctrl1);
					vec.sub(ctrl2);
					vec.normalize();
					vec.scale(m_Length);
					
					final Point3d impUpper = new Point3d(ctrl2);
					impUpper.add(vec);
										
					setCtrlPnts(impUpper, ctrl2);
				}
			}
			else if(movement == 1)
			{
				// End 1 pivots about the implant's point 1, with the reference pointing down in z
				// by m_Length plus the abutment length and the flag set to true; point 0 is placed
				// m_Length from point 1 toward the rotated end, and a null result changes nothing.
				tmpPnt = new Point3d(ctrl2);
				tmpPnt.z -= m_Length + m_Abutment.getLength();
				
				Point3d pnt = m_Orientation.getRotationMatrix().rotateImplantPoint(ctrl2, tmpPnt, newPnt, true);
				if(pnt != null)
				{
					ctrl1 = new Point3d();
					ctrl1.add(pnt, ctrl2);
					
					
					Vector3d vec = new Vector3d(ctrl1);
					vec.sub(ctrl2);
					vec.normalize();
					vec.scale(m_Length);
					
					final Point3d impUpper = new Point3d(ctrl2);
					impUpper.add(vec);
										
					setCtrlPnts(impUpper, ctrl2);
				}
			}
			else
			{
				// Any other movement value translates the assembly so that the abutment's first
				// point lands on newPnt: point 1 keeps its offset from that point and point 0
				// keeps m_Difference. Example: abutment point (0,0,-8), point 1 (0,0,40) and
				// newPnt (5,0,-8) give point 1 (5,0,40).
				final Point3d combinationDiff = new Point3d();
				combinationDiff.sub(ctrl2, ctrl1);
				
				
				final Point3d newCtrl2 = new Point3d(newPnt);
				newCtrl2.add(combinationDiff);
				
				final Point3d newCtrl1 = new Point3d(newCtrl2);
				newCtrl1.sub(m_Difference);
				
				setCtrlPnts(newCtrl1, newCtrl2);
			}
		}
		else
		{
			Point3d tmpPnt = new Point3d();
			Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
			Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
			
			System.out.println("Movement: "+movement+" Old ctrl pnts\n1: "+ctrl1+"\n2: "+ctrl2);
			// Without an abutment, end 2 pivots about point 0 at the scaled length; a null result
			// from rotateImplantPoint puts it straight along +z. m_Difference is refreshed so
			// later whole moves keep the new axis.
			if(movement == 2)
			{
				tmpPnt = new Point3d(ctrl1);
				tmpPnt.z += m_Length*m_AxisScales[2];
				
				Point3d pnt = m_Orientation.getRotationMatrix().rotateImplantPoint(ctrl1, tmpPnt, newPnt, false);
				
				System.out.println("tmpPnt "+tmpPnt+" newPnt "+newPnt+" pnt "+pnt);
				
				if(pnt != null)
				{
					ctrl2 = new Point3d();
					ctrl2.add(pnt, ctrl1);
				}				
				else ctrl2 = tmpPnt;
				
				m_CtrlPoints.set(1, ctrl2);
				m_Difference.sub(ctrl2, ctrl1);
				
			}
			else if(movement == 1)
			{
				// End 1 pivots about point 1 in the same way, with the reference below point 1 and
				// the flag true; a null result again falls back to the straight axis.
				tmpPnt = new Point3d(ctrl2);
				tmpPnt.z -= m_Length*m_AxisScales[2];
				
				Point3d pnt = m_Orientation.getRotationMatrix().rotateImplantPoint(ctrl2, tmpPnt, newPnt, true);
				if(pnt != null)
				{
					ctrl1 = new Point3d();
					ctrl1.add(pnt, ctrl2);
				}
				else ctrl1 = tmpPnt;
				
				m_CtrlPoints.set(0, ctrl1);
				m_Difference.sub(ctrl2, ctrl1);
				
			}
			else
			{
				// A whole move puts point 0 on newPnt and point 1 at m_Difference from it, e.g.
				// newPnt (3,4,5) with difference (0,0,40) gives (3,4,45).
				ctrl1 = new Point3d(newPnt);
		  
				ctrl2 = new Point3d(newPnt);				
				ctrl2.add(m_Difference);
				
				m_CtrlPoints.set(0, ctrl1);
				m_CtrlPoints.set(1, ctrl2);
			}
			
			// Both ends go to the record, then caches are emptied and rotate() runs, in the same
			// order that setCtrlPnts uses.
			final Implant i = m_Implant.getImplant();
			
			i.setOcclusalX(ctrl1.x);
			i.setOcclusalY(ctrl1.y);
			i.setOcclusalZ(ctrl1.z);
			
			i.setApicalX(ctrl2.x);
			i.setApicalY(ctrl2.y);
			i.setApicalZ(ctrl2.z);
			
			emptyCache(this.ALL);
			rotate();
		}		
	}
	
	/**
	 * Moves an implant in a parallel orientation
	 * @param translation
	 */
	public void move(Point3d translation)
	{
		if(isSurfaceScan())
			flushSTLRendCache();
		
		// Both ends shift by the same vector, e.g. (2,0,0) turns (0,0,0)-(0,0,40) into
		// (2,0,0)-(2,0,40), so m_Difference stays valid and need not be updated.
		Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
		Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));		
		
		ctrl1.add(translation);
		ctrl2.add(translation);
		
		m_CtrlPoints.set(0, ctrl1);
		m_CtrlPoints.set(1, ctrl2);
		
		final Implant i = m_Implant.getImplant();
		
		i.setOcclusalX(ctrl1.x);
		i.setOcclusalY(ctrl1.y);
		i.setOcclusalZ(ctrl1.z);
		
		i.setApicalX(ctrl2.x);
		i.setApicalY(ctrl2.y);
		i.setApicalZ(ctrl2.z);
		
		// The abutment is shifted by the same vector rather than realigned, so any offset it has
		// from the implant is kept.
		if (m_Abutment != null)
			m_Abutment.move(translation);
		
		emptyCache(this.ALL);
		rotate();
	}
	/**
	 * Rotates an implant so that upper point become lower and vice versa
	 */
	public void flip()
	{
		// Works as two moves: shifting by point 1 minus point 0 puts point 0 where point 1 was,
		// then move(old point 0, 2) turns end 2 toward the old upper point. Example:
		// (0,0,0)-(0,0,40) first becomes (0,0,40)-(0,0,80), then end 2 is aimed at (0,0,0).
		final Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
		final Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
		final Point3d translation = new Point3d();
		
		translation.sub(ctrl2, ctrl1);
		move(translation);
		move(ctrl1, 2);
	}
	
	/**
	 * Rotates the an implant around own axis
	 * @param angle
	 * @param addition true to add the angle to the current rotation
	 */
	public void setAxisRotation(double angle, boolean addition) // radians
	{
		if(isSurfaceScan())
			flushSTLRendCache();
		
		// Added angles accumulate; a total above 6.283185307179586 or below 0 is reset to 0 rather
		// than wrapped, e.g. 6.0 plus 0.5 gives 0.
		if(addition)
		{
			m_AxisRotation += angle;
			if(m_AxisRotation > 6.283185307179586 || m_AxisRotation < 0)
				m_AxisRotation = 0;
		}
		else
			m_AxisRotation = angle;
		
		// The record gets the total, and the abutment receives the same angle and mode, so in
		// additive mode both accumulate the same steps.
		m_Implant.getImplant().setRotation(m_AxisRotation);
		if (m_Abutment != null) m_Abutment.setAxisRotation(angle, addition);
		emptyCache(this.ALL);
	}
	
		
	public double getAxisRotation() // radians
	{		
		return m_AxisRotation;
	}
	
	/**
	 * Declared without an initializer, so each constructor creates it; only setRenderingMatrix
	 * uses it.
	 */
	private DecimalFormat m_SixDigitFormat;
	
	public void setRenderingMatrix(final Matrix4d rendMatrix)
	{
		// The matrix is kept by reference and also written to the record as attribute type 7: all
		// sixteen elements row by row, six decimals each, joined with ';', so an identity matrix
		// starts "1.000000;0.000000;0.000000;0.000000;0.000000;1.000000".
		m_RendMatrix = rendMatrix;
				
		final ImplantAttrib attr = new ImplantAttrib();
		attr.setAttribType(7);
			
		attr.setStringValue(
				m_SixDigitFormat.format(m_RendMatrix.m00) + ";" +
				m_SixDigitFormat.format(m_RendMatrix.m01) + ";" +
				m_SixDigitFormat.format(m_RendMatrix.m02) + ";" +
				m_SixDigitFormat.format(m_RendMatrix.m03) + ";" +
				m_SixDigitFormat.format(m_RendMatrix.m10) + ";" +
				m_SixDigitFormat.format(m_RendMatrix.m11) + ";" +
				m_SixDigitFormat.format(m_RendMatrix.m12) + ";" +
				m_SixDigitFormat.format(m_RendMatrix.m13) + ";" +
				m_SixDigitFormat.format(m_RendMatrix.m20) + ";" +
				m_SixDigitFormat.format(m_RendMatrix.m21) + ";" +
				m_SixDigitFormat.format(m_RendMatrix.m22) + ";" +
				m_SixDigitFormat.format(m_RendMatrix.m23) + ";" +
			   	m_SixDigitFormat.format(m_RendMatrix.m30) + ";" +
				m_SixDigitFormat.format(m_RendMatrix.m31) + ";" +
				m_SixDigitFormat.format(m_RendMatrix.m32) + ";" +
				m_SixDigitFormat.format(m_RendMatrix.m33)
		);
		m_Implant.setImplantAttrib(attr);
	}

	public Matrix4d getRenderingMatrix()
	{
		return m_RendMatrix;
	}

	/**
	 * Clears all global caches of the implant. Use if some state variables changed.
	 * @param target
	 */
	public void emptyCache(int target)
	{
		// New tables are assigned instead of clearing the old ones; the target is always passed on
		// to the abutment, including AXIAL and PLANE, which replace nothing here.
		if(target == this.ALL)
		{
			m_Axial2DCache = new Hashtable<Integer, Implant2D>();
			m_Panoramic2DCache = new Hashtable<String, Implant2D>();
			m_CrossSec2DCache = new Hashtable<Integer, Implant2D>();
		}
		else if(target == this.SECTIONAL)
			m_CrossSec2DCache = new Hashtable<Integer, Implant2D>();
		else if(target == this.PANORAMIC)
			m_Panoramic2DCache = new Hashtable<String, Implant2D>();
		
		if (m_Abutment != null)
			m_Abutment.emptyCache(target);
	}
	
	/**
	 * 
	 * @param abutmentLen
	 * @return LinkedList with the abutment controls in unrotated coordinates: upper -> 0, lower -> 1 
	 */
	public LinkedList<Point3d> getAbutmentCtrls(double abutmentLen) // abutment length in mm
	{
		// Same placement as setAbutmentPnts, but for a proposed abutment length in mm converted to
		// pixels, e.g. 5 mm at 0.25 mm per pixel reaches 20 pixels beyond the lower abutment
		// point. New points are returned and the model is not changed.
		Vector3d vec = new Vector3d(m_CtrlPoints.get(0));
		vec.sub(m_CtrlPoints.get(1));
		vec.normalize();
		vec.scale(getRealLength());
		Point3d lowerPnt = new Point3d(m_CtrlPoints.get(1));
		lowerPnt.add(vec);
		
		
		vec.normalize();
		vec.scale(abutmentLen/m_PixelSize);
		Point3d upperPnt = new Point3d(lowerPnt);
		upperPnt.add(vec);
		
		final LinkedList<Point3d> pnts = new LinkedList<Point3d>();
		pnts.add(upperPnt);
		pnts.add(lowerPnt);
		return pnts;
	}
	
	public double getInsertionDepth()
	{
		// The pixel length taken from the record, unlike getRealLength, which may come from voxel
		// data.
		return m_Length;
	}
	
	/**
	 * Returns corrected to voxelSource length 
	 * @return
	 */
	public double getRealLength() 
	{
		
		// Voxel height is used only for realistic implants that are not surface scans and whose
		// bytes are loaded; e.g. height 200 with m_VoxelizingScale 2 gives 200*0.975/2 = 97.5.
		// Otherwise m_Length is returned, so the result can change once updateVoxelFile has run.
		if (isRealistic() && !m_SurfaceScan && m_ImplantVoxelData != null)
		{
			double impVoxScaleToWorldScale = 0.975/(m_VoxelizingScale);
						
			return m_VoxelSource.getSizeY() * impVoxScaleToWorldScale;
			
		}
		else return m_Length;
	}
	
	/**
	 * Returns corrected to voxelSource length in mm
	 * @return
	 */
	public double getRealLength_mm()
	{
		
		return getRealLength()*m_PixelSize;
	}

	
	/**
	 * Squared distance; the projections compare it with a squared bound so the square root is
	 * taken only for samples that pass.
	 */
	protected double distPow2(final Point3d p1, final Point3d p2)
	{
		final double diff_X = p1.x-p2.x;
		final double diff_Y = p1.y-p2.y;
		final double diff_Z = p1.z-p2.z;
		return diff_X*diff_X+diff_Y*diff_Y+diff_Z*diff_Z;
	}
	
	// simple euclidian metric 
	protected double distPow2(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2)
	{
		final double diff_X = x1-x2;
		final double diff_Y = y1-y2;
		final double diff_Z = z1-z2;
		
		return diff_X*diff_X+diff_Y*diff_Y+diff_Z*diff_Z;
	}
	
	
// 2D PROJECTIONS MANAGEMENT //-----------------------------------------------------------------------------------------------------------------------------------------------------------	

	/**
	 *  Return a 2D projection of the current implant model onto a certain plane
	 * @param orientation cube orientation
	 * @param plane_def CubeOrientation.DIR_X, .DIR_Y, .DIR_Z
	 * @param slice slice number along the plane axis
	 */
	
	public Implant2D get2DPlaneProjection(final CubeOrientation orientation, Object plane_def, int slice)
	{
		Integer slKey = new Integer(slice);
		// Because this starts as null, the outline is computed on every call; plane projections,
		// with or without an abutment, are never stored in a cache.
		Implant2D implant2D = null; // to avoid caching
		
		if (implant2D==null) 
		{
			implant2D = get2DPlaneCylinderProjection(orientation, plane_def, slice);
		
			if (isRealistic())
			{
				implant2D = get2DPlaneRealisticProjection(orientation, plane_def, slice, implant2D);
			}
		}
	
		// The abutment outline is merged only when the implant outline does not already contain
		// one and the plane actually cuts the abutment; the merged result gets the x and y volume
		// sizes.
		if(implant2D != null && m_Abutment != null && !implant2D.containsAbutment())
		{
			final Implant2D abutment2D = m_Abutment.get2DPlaneProjection(orientation, plane_def, slice);
			if (abutment2D == null) return implant2D; // the plane misses the abutment
			ImplantAbutment2D impAbut2D = new ImplantAbutment2D(implant2D, abutment2D, true);
			impAbut2D.setDataDimensions(m_XSize, m_YSize, -1);
			
			return impAbut2D;
		}
		return implant2D;
	}
	
	public String makeKey(int slice, int thickness)
	{
		// Panoramic cache key, e.g. slice 12 and thickness 5 give "12-5".
		return String.format("%d-%d", slice, thickness);
	}
	

	public Implant2D get2DAxialProjection(final int z)
	{
		// Outlines are reused per slice z; surface scans only get what is already cached, and this
		// method never stores anything for them.
		final Integer key = new Integer(z);
		Implant2D implantH2D = null;
		
		if (m_Axial2DCache.containsKey(key))
			implantH2D = m_Axial2DCache.get(key);
		
			
		if(isSurfaceScan())
			return implantH2D;
		
		// A cache miss builds the cylinder outline, then adds realistic voxel parameters for
		// implants that have a source file.
		if(implantH2D == null)
		{
			implantH2D = get2DPlaneCylinderProjection(m_Orientation, m_Orientation.DIR_Z, z);
		
			if (isRealistic())
			{
				implantH2D = get2DPlaneRealisticProjection(m_Orientation, m_Orientation.DIR_Z, z, implantH2D);				
			}
		}
	
		// Found outlines are cached, merged or not; when the slice misses the abutment the plain
		// implant outline is returned without being cached, so the next call computes it again.
		if(implantH2D != null)
		{
			if(m_Abutment != null && !implantH2D.containsAbutment())
			{
				final Implant2D abutmentH2D = m_Abutment.get2DAxialProjection(z);
				if (abutmentH2D == null) return implantH2D; // the slice misses the abutment
				ImplantAbutment2D impAbutH2D = new ImplantAbutment2D(implantH2D, abutmentH2D, true);
				impAbutH2D.setDataDimensions(m_XSize, m_YSize, -1);

				m_Axial2DCache.put(key, impAbutH2D);
				return impAbutH2D;
			}
			else
				m_Axial2DCache.put(key, implantH2D);
		}
		return implantH2D;
	}

	/**
	 * This methods takes all line points from the given two strips (with possibly a break in the
	 * middle if there is more than one surface point for the give dir and slice) 
	 */
	protected Vector<Point2d> optimize(final Vector<Point2d> strip1, final Vector<Point2d> strip2)
	{
		// Add all the points from the first line 
		final Vector<Point2d> result = new Vector<Point2d>();
		
		for (int k=0; k < strip1.size(); k++) 
		{
			final Point2d p = strip1.get(k);
			if (p!=null) result.add(p);
		}
		
		// Note: reverse order for the second list
		for (int k=strip2.size()-1; k >= 0; k--) 
		{
			final Point2d p = strip2.get(k); 
			if (p!=null) result.add(p);
		}
		
		return result;
	}
	/**
	 * 
	 * @param index
	 * @param splinePnts ArrayList <Vec3[]> from cut position (0-TopPos, 1-2DSpline, 2-BottomPos)
	 * @param rangeMax
	 * @param panThicknessInVoxels
	 * @return
	 */
	
	public Implant2D get2DPanoramicProjection(int index, final ArrayList<Vec3[]> splinePnts, final int rangeMax,
			final int panThicknessInVoxels)
	{
		// The key includes the panoramic thickness, so each thickness has its own cached outline.
		String key = makeKey(index, panThicknessInVoxels);
		Implant2D implantP2D = null;
		
		if (m_Panoramic2DCache.containsKey(key))
			implantP2D = m_Panoramic2DCache.get(key);
				
		if(isSurfaceScan())
			return implantP2D;
		
		if(implantP2D == null)
		{
			// The thickness is set only on the realistic path.
			implantP2D = get2DPanoramciCylinderProjection(splinePnts);
			if (isRealistic())
			{
				implantP2D = get2DPanoramicRealisticProjection(splinePnts, rangeMax, implantP2D);
				implantP2D.setPanoramaThickness(panThicknessInVoxels);
			}
		}
		if(implantP2D != null)
		{
			if(m_Abutment != null && !implantP2D.containsAbutment())
			{
				final Implant2D abutmentP2D = m_Abutment.get2DPanoramicProjection(index, splinePnts, rangeMax, panThicknessInVoxels);
				if (abutmentP2D == null) return implantP2D; // the slice misses the abutment
				ImplantAbutment2D impAbutP2D = new ImplantAbutment2D(implantP2D, abutmentP2D, true);
				// The merged panoramic result is as wide as the spline has samples and as tall as
				// the volume depth.
				impAbutP2D.setDataDimensions(splinePnts.size(), m_ZSize, -1);

				m_Panoramic2DCache.put(key, impAbutP2D);
				return impAbutP2D;
			}
			else
				m_Panoramic2DCache.put(key, implantP2D);
		}
		return implantP2D;

		
	}

	/**
	 * Provides controls for virtual implants
	 * 
	 * @param orientation cube orientation
	 * @param plane_def CubeOrientation.DIR_X, .DIR_Y, .DIR_Z
	 * @param slice slice number along the plane axis
	 * @return Implant2D with outside points
	 */
	public Implant2D get2DPlaneCylinderProjection(CubeOrientation orientation, Object plane_def, int slice)
	{
		// Both ends are mapped into the frame of the requested plane, so slice and the sampled x
		// and y below are coordinates in that frame.
		Point3d rotCtrlPnt1 = orientation.getRotationMatrix(plane_def).unrotatePnt(m_CtrlPoints.get(0));
		Point3d rotCtrlPnt2 = orientation.getRotationMatrix(plane_def).unrotatePnt(m_CtrlPoints.get(1));
		Implant2D implant2D = new Implant2D(m_Color, getId(), true, m_CanScale);
		implant2D.setDataDimensions(m_XSize, m_YSize, -1);
		
    Vec3 v1 = new Vec3(rotCtrlPnt1.x, rotCtrlPnt1.y, rotCtrlPnt1.z); 
    Vec3 v2 = new Vec3(rotCtrlPnt2.x, rotCtrlPnt2.y, rotCtrlPnt2.z);

    // Plane equation of 2 planes separating the cylinder into the 2 hemispheres
    Vec3 n1 = new Vec3(v1); n1 = n1.sub(v2); n1 = n1.scale(1.0/n1.len());
    // n1 points from end 2 to end 1 and n2 the other way; with t1 and t2, n·p + t is the signed
    // distance of p from the plane through that end, which the cap tests below use.
    Vec3 n2 = new Vec3(v2); n2 = n2.sub(v1); n2 = n2.scale(1.0/n2.len());
    double t1 = -n1.x*v1.x - n1.y*v1.y - n1.z*v1.z;
    double t2 = -n2.x*v2.x - n2.y*v2.y - n2.z*v2.z;
    
   	// The diameter is widened by the larger cross-axis scale, so a crown at x scale 1.5 is traced
   	// 1.5 times wider.
   	final double diam=m_DisplayDiam*Math.max(m_AxisScales[0], m_AxisScales[1]);

    final double d1 = rotCtrlPnt1.distance(rotCtrlPnt2);
    
    // Limit of the surface point to be inside the cylinder strip
    double limit = 0.25*diam*d1;
    // The area of the triangle formed by both ends and a sample is half of d1 times the sample's
    // distance h from the axis, so A = 0.25*diam*d1 is that area at the radius. After the next
    // line limit is 0.25*0.999*d1, and a sample counts when A minus its area lies in (0, limit],
    // which means h lies in [radius-0.4995, radius): a half-pixel shell just inside the surface.
    double A = limit;   // Original area of the cylinder strip 
    limit -= 0.25*(diam-0.999)*d1; // The actual limit is the original minus the internal empty circle surface
    // Example: diam 10 and d1 40 give A 100 and limit 9.99; a sample 4.8 from the axis has area 96
    // and is kept, one at 4.4 has area 88 and is not, and one at 5.0 gives exactly 0 and is not.
    double radius = diam/2.0;
    
    // Min and Max hypotenuse value 
    double maxHypo = d1*d1 + radius*radius;
    
    // One strip for first and last line points
    // Vector of strips for all lines between the first and the last
    Vector<Point2d> upperStrip = new Vector<Point2d>(); 
    Vector<Point2d> lowerStrip = new Vector<Point2d>();
    // Each sampled column adds at most one upper and one lower point; consecutive columns collect
    // into one strip, and each finished strip becomes one outline of the result.
    Vector<Vector<Point2d>> pntStrips = new Vector<Vector<Point2d>>();
    boolean found=false;
    boolean firstAdded=false;
    int foundCnt=0; // number of surface points found by line
    Vector<Point2d> diameterPnts = new Vector<Point2d>();
    
    int upperCandidCnt = 0;
    
    int minX = 0;
    int minY = 0;
    int maxX = 0;
    int maxY = 0;
  	Point3d surfPnt = new Point3d();
  	
    // The sampling box is the ends' extent on the two in-plane axes, widened by the integer
    // diameter on each side: DIR_X samples y and z, DIR_Y x and z, DIR_Z x and y. Any other
    // plane_def gives null.
    if( plane_def == CubeOrientation.DIR_X ) // protocol
    {
        minX = Math.min((int)rotCtrlPnt1.y, (int)rotCtrlPnt2.y) - (int)diam;
        maxX = Math.max((int)rotCtrlPnt1.y, (int)rotCtrlPnt2.y) + (int)diam;
        minY = Math.min((int)rotCtrlPnt1.z, (int)rotCtrlPnt2.z) - (int)diam;
        maxY = Math.max((int)rotCtrlPnt1.z, (int)rotCtrlPnt2.z) + (int)diam;
    }
    else if( plane_def == CubeOrientation.DIR_Y )
    {
        minX = Math.min((int)rotCtrlPnt1.x, (int)rotCtrlPnt2.x) - (int)diam;
        maxX = Math.max((int)rotCtrlPnt1.x, (int)rotCtrlPnt2.x) + (int)diam;
        minY = Math.min((int)rotCtrlPnt1.z, (int)rotCtrlPnt2.z) - (int)diam;
        maxY = Math.max((int)rotCtrlPnt1.z, (int)rotCtrlPnt2.z) + (int)diam;
    }
    else if( plane_def == CubeOrientation.DIR_Z ) // axial
    {
        minX = Math.min((int)rotCtrlPnt1.x, (int)rotCtrlPnt2.x) - (int)diam;
        maxX = Math.max((int)rotCtrlPnt1.x, (int)rotCtrlPnt2.x) + (int)diam;
        minY = Math.min((int)rotCtrlPnt1.y, (int)rotCtrlPnt2.y) - (int)diam;
        maxY = Math.max((int)rotCtrlPnt1.y, (int)rotCtrlPnt2.y) + (int)diam;
    }
    else
    	return null;
    
    // Columns are 0.2 pixels apart; each is searched upward from minY for its first surface
    // sample, then downward from maxY for its last.
    for(float x = minX; x < maxX; x+=0.2)
    {
    	for(float y = minY; y < maxY; y+=0.2)
    	{
	    	// The 2D sample is lifted into 3D by putting slice on the plane's own axis.
	    	if( plane_def == CubeOrientation.DIR_X ) // protocol
	   	    {
	    		surfPnt.x = slice;
	    		surfPnt.y = x;
	    		surfPnt.z = y;	    		
	   	    }
	   	  	else if( plane_def == CubeOrientation.DIR_Y )
	   	    {
	   	   		surfPnt.x = x;
		    		surfPnt.y = slice;
		    		surfPnt.z = y;	 
	   	    }
	   	  	else if( plane_def == CubeOrientation.DIR_Z ) // axial
	   	    {
	    			surfPnt.x = x;
		    		surfPnt.y = y;
		    		surfPnt.z = slice;
	   	    }
	    	
	      // Samples farther than sqrt(d1² + radius²) from either end, which is the distance from
	      // one end to the rim of the other end's circle, are dropped before any square root is
	      // taken.
	      double d2 = distPow2(rotCtrlPnt1, surfPnt);
	      
	      if(d2 <= maxHypo)
	      {
	          double  d3 = distPow2(rotCtrlPnt2, surfPnt);
	          if(d3 <= maxHypo)
	          {
	              d2 = Math.sqrt(d2);
	              d3 = Math.sqrt(d3);
	              
	              // Area of the triangle defined by the endpoints and the given point
	              double s = 0.5 * (d1 + d2 + d3);
	              double a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
	              a = A - a;
	    				  
	              // A sample passes when it lies in the side shell, coincides with an end, or lies
	              // within half a pixel of an end plane and closer than the radius to that end,
	              // which covers the two cap disks.
	              if (a>0 && a <= limit)
	    				  {
	    					  found = true;
	    				  }
	    			  else if (d2==0 || d3==0)
	    				  {
	    					  found = true;
	    				  }
	    			  else
	    			  {
	    					  if (d3<radius)
	    					  {
	    						  double val = n2.x*surfPnt.x + n2.y*surfPnt.y + n2.z*surfPnt.z + t2;
	    						  if (val > -0.5 && val < 0.5)
	    							  found =true;
	    					  }
	    					  if (!found && d2<radius)
	    					  {
	    					      double diff1 = n1.x*surfPnt.x + n1.y*surfPnt.y + n1.z*surfPnt.z + t1;
	    					      if (diff1 > -0.5 && diff1 < 0.5)
	    					    	{
	    							  found =true;
	    					    	}
	    					  }	
	    				  }
	          }
	      }
	      if(found)
	      {                
	          if (!firstAdded)
	          {
	              firstAdded = true;
	          }
	          
	          upperStrip.add(new Point2d(x, y));
	          found=false;
	          foundCnt++;
	          // Only the first hit going upward is kept for this column.
	          break;  
	      } // found
	
    	} // for Y
	
    	// The downward scan finds the far edge of the same column with the same tests.
    	for(float y = maxY; y >= minY; y-=0.2)
    	{
	    	if( plane_def == CubeOrientation.DIR_X ) // protocol
	   	    {
	    		surfPnt.x = slice;
	    		surfPnt.y = x;
	    		surfPnt.z = y;	    		
	   	    }
	   	  	else if( plane_def == CubeOrientation.DIR_Y )
	   	    {
	   	   		surfPnt.x = x;
		    		surfPnt.y = slice;
		    		surfPnt.z = y;	 
	   	    }
	   	  	else if( plane_def == CubeOrientation.DIR_Z ) // axial
	   	    {
	    			surfPnt.x = x;
		    		surfPnt.y = y;
		    		surfPnt.z = slice;
	   	    }
	   	 
	      double d2 = distPow2(rotCtrlPnt1, surfPnt);
	      if(d2 <= maxHypo)
	      {
	        double  d3 = distPow2(rotCtrlPnt2, surfPnt);
	        if(d3 <= maxHypo)
	        {
	            d2 = Math.sqrt(d2);
	            d3 = Math.sqrt(d3);
	            
	            double s = 0.5 * (d1 + d2 + d3);
	            double a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
	            a = A - a;
	  				  
	  				  if (a>0 && a <= limit) 
	  					  found = true;
	  				  else if (d2==0 || d3==0)
	  				  {
	  					  found = true;
	  				  }
	  				  else
	  				  {
	  					  if (d3<radius)
	  					  {
	  						  double val = n2.x*surfPnt.x + n2.y*surfPnt.y + n2.z*surfPnt.z + t2;
	  						  if (val > -0.5 && val < 0.5)
	  							  found =true;
	  					  }
	  					  if (!found && d2<radius)
	  					  {
	  						  double diff = n1.x*surfPnt.x + n1.y*surfPnt.y + n1.z*surfPnt.z + t1;
	  						  if (diff > -0.5 && diff < 0.5)
	  							  found =true;
	  					  }	
	  				  }
	        }
	      }
	      
	      if(found)
	      {        
	          if (!firstAdded) 
	          {
	              firstAdded = true;
	          }                            
	          lowerStrip.add(new Point2d(x, y));
	          found=false;
	          foundCnt++;
	          break;
	      } 
    	}

    	// Check if more than one surface point was found for the current line
    	if (foundCnt != 2 && firstAdded) 
    	{
    		 // Once a strip has started, the first column that does not give exactly two edge
    		 // points closes it, so separate pieces of the cut stay separate outlines.
    		 pntStrips.add(optimize(upperStrip, lowerStrip));
             firstAdded = false;
             upperStrip = new Vector<Point2d>();
             lowerStrip = new Vector<Point2d>();
    	} 
    	foundCnt = 0;
    }
    // A strip still open after the last column is closed here.
    if(firstAdded)
    {
    	pntStrips.add(optimize(upperStrip, lowerStrip));
    }
    
    int g = 0;
    
    for (Vector<Point2d> pipa: pntStrips) 
  	 {
    	implant2D.addPoints(pipa);
  	  g++;
  	 }
    
    // Null when no sample hit the surface; the callers treat that as the plane missing the
    // implant.
    if(! implant2D.hasPoints()) implant2D = null;

    return implant2D;
}
	
	
	/**
	 * Adds voxel-rendering data to an outline, creating one when none is given: the two ends as
	 * markers, a matrix that maps plane coordinates into the implant's voxel box, and that box's
	 * extent. Without voxel data only the markers are set; exceptions are printed and the outline
	 * built so far is returned.
	 */
	public Implant2D get2DPlaneRealisticProjection(CubeOrientation orientation, Object plane_def, int slice, Implant2D implant2D)
	{
		try{
			final Matrix4d planeTfx;
			int maxZ;
			
			if (implant2D==null) 
			{
				implant2D = new Implant2D(m_Color, getId(), true, m_CanScale);
				implant2D.setDataDimensions(m_XSize, m_YSize, -1);
			}
			
			//for planar view				
			Point3d rotCtrlPnt1 = orientation.getRotationMatrix(plane_def).unrotatePnt(m_CtrlPoints.get(0));
			Point3d rotCtrlPnt2 = orientation.getRotationMatrix(plane_def).unrotatePnt(m_CtrlPoints.get(1));
			
			
			Vector<PointProjection> projections = new Vector<PointProjection>();
			
			PointProjection p1 = new PointProjection(1, 8, PointProjection.CIRCLE, 10);
			p1.set(rotCtrlPnt1.x, rotCtrlPnt1.y, rotCtrlPnt1.z);
			
			PointProjection p2 = new PointProjection(1, 8, PointProjection.CIRCLE, 10);
			p2.set(rotCtrlPnt2.x, rotCtrlPnt2.y, rotCtrlPnt2.z);
			
			p1.setVisible(true);
			projections.add(p1);
			p2.setVisible(true);
			projections.add(p2);
			
			implant2D.setCtrlPoints(projections);
			
			// Loads voxel bytes on first use or after a library change; m_VoxelizingScale and the
			// source sizes are only valid after this.
			updateVoxelFile();

			if(m_ImplantVoxelData == null)
				return implant2D;
			final CubeOrientation m_Orientation = this.m_Orientation; 
			
			// Z is flipped against the volume depth before the implant transform is built, e.g.
			// depth 400 turns z 10 into 389; the unrotated control points are used here, point 1
			// as top and point 0 as bottom.
			maxZ = orientation.getSize(CubeOrientation.DIR_Z);
			Point3d top = new Point3d(m_CtrlPoints.get(1));
			top.z = maxZ - top.z - 1;
			Point3d bottom = new Point3d(m_CtrlPoints.get(0));
			bottom.z = maxZ - bottom.z - 1;
			Matrix4d implantTfx = orientation.getImplantInWorldTfx
				(top, bottom, m_AxisRotation, m_AxisScales);

			planeTfx = orientation.getPlaneInWorldTfx(plane_def, slice);
			
			// The voxelizing offsets are divided by mm per pixel so the translation is in pixel
			// units like the implant transform.
			Matrix4d voxelOffset = new Matrix4d();
			voxelOffset.setIdentity();
			voxelOffset.m03 = m_VoxelSource.getVoxelizingOffsetX() / m_PixelSize;
			voxelOffset.m13 = m_VoxelSource.getVoxelizingOffsetY() / m_PixelSize;
			voxelOffset.m23 = m_VoxelSource.getVoxelizingOffsetZ() / m_PixelSize;
			
			// Inverse offset times inverse implant transform takes world coordinates into the
			// voxel box; multiplying by planeTfx on the right makes the product accept plane
			// coordinates instead.
			Matrix4d IbInIv = new Matrix4d(voxelOffset);
			IbInIv.invert();
			
			Matrix4d WInIb = new Matrix4d(implantTfx);
			WInIb.invert();
			
			Matrix4d AInIv = new Matrix4d();
			AInIv.mul(IbInIv, WInIb);

			AInIv.mul(AInIv, planeTfx);

			// The box corners are the voxel counts times this factor.
			double impVoxScaleToWorldScale = 1/(m_VoxelizingScale);
			double minB[] = new double[3];
			double maxB[] = new double[3];
			calculateBoundingBox(impVoxScaleToWorldScale, AInIv, minB, maxB);
			
			implant2D.setRealisticParameters(m_VoxelSource, minB, maxB, null, null, null, AInIv, m_VoxelizingScale, 4);
			return implant2D;
			
		}catch(Exception e) {e.printStackTrace(System.out);}			
		return implant2D;
				
	}
		

	/**
	 * Simple Cylinder projections for implant model preview controls. 
	 * @param corner in unrotated 
	 * @param unitWidth in unrotated
	 * @param width width in unrotated
	 * @return
	 */
	public Implant2D get2DCrossSecCylinderProjection(final Vec3 corner, final Vec3 unitWidth, final int width)
	{
		// Samples along the section line rather than across a fixed plane: from corner, x and y
		// step by unitWidth*0.2 for width/0.2 steps, and each position inside the implant's xy box
		// is searched up and down in z. Output points are (distance along the section, z).
		Implant2D implantS2D = new Implant2D(m_Color, getId(), true, m_CanScale);
		implantS2D.setDataDimensions(width, m_ZSize, -1);
		// The rotated aliases are used, so rotate() must be current.
		final Vec3 v1 = new Vec3(m_RotCtrlPnt1.x, m_RotCtrlPnt1.y, m_RotCtrlPnt1.z); 
		final Vec3 v2 = new Vec3(m_RotCtrlPnt2.x, m_RotCtrlPnt2.y, m_RotCtrlPnt2.z);
		
		// Plane equation of 2 planes separating the cylinder into the 2 hemispheres
		Vec3 n1 = new Vec3(v1); n1 = n1.sub(v2); n1 = n1.scale(1.0/n1.len());
		Vec3 n2 = new Vec3(v2); n2 = n2.sub(v1); n2 = n2.scale(1.0/n2.len());
		double t1 = -n1.x*v1.x - n1.y*v1.y - n1.z*v1.z;
		double t2 = -n2.x*v2.x - n2.y*v2.y - n2.z*v2.z;


		final double diam = m_DisplayDiam*Math.max(m_AxisScales[0], m_AxisScales[1]);
		final int minX = Math.min((int)m_RotCtrlPnt1.x, (int)m_RotCtrlPnt2.x) - (int)diam;
		final int maxX = Math.max((int)m_RotCtrlPnt1.x, (int)m_RotCtrlPnt2.x) + (int)diam;
		final int minY = Math.min((int)m_RotCtrlPnt1.y, (int)m_RotCtrlPnt2.y) - (int)diam;
		final int maxY = Math.max((int)m_RotCtrlPnt1.y, (int)m_RotCtrlPnt2.y) + (int)diam;
		final int minZ = Math.min((int)m_RotCtrlPnt1.z, (int)m_RotCtrlPnt2.z) - (int)diam;
		final int maxZ = Math.max((int)m_RotCtrlPnt1.z, (int)m_RotCtrlPnt2.z) + (int)diam;

		final double d1 = m_RotCtrlPnt1.distance(m_RotCtrlPnt2);

		double limit = 0.25*diam*d1;
		final double A = limit;
		limit -= 0.25*(diam-0.999)*d1;
		final double radius = diam/2.0;

		double x = corner.x;
		double y = corner.y;
		
		 // Search for surface points along the rectilinear direction defined by
	    // the corner point and the 'unitWidth' vector

		Point3d surfPnt = new Point3d();
		
		// Min and Max hypotenuse value 
	   	double maxHypo = d1*d1 + radius*radius;
	
	   	// One strip for first and last line points
	   	// Vector of strips for all lines between the first and the last
	   	boolean found=false;
	   	boolean firstAdded=false;
	   	int foundCnt=0; // number of surface points found by line
	   	Vector<Point2d> upperStrip = new Vector<Point2d>();
	   	Vector<Point2d> lowerStrip = new Vector<Point2d>();
	   	Vector<Vector<Point2d>> pntStrips = new Vector<Vector<Point2d>>();
	   	
	   	Vec3 scaledUW = new Vec3(unitWidth);
	   	scaledUW = scaledUW.scale(0.2);
	   	
	    for(float i=0; i<width; i+=0.2)
	    {        
	        // Positions outside the box are skipped but still advance the walk and, with no hits,
	        // can close a strip.
	        if(minX <= x && maxX >= x && minY <= y && maxY >= y)
	        {
        		surfPnt.x = x;
        		surfPnt.y = y;

	            for (float z=minZ; z < maxZ; z+=0.2) // single coloumn
	            {	            			
            		surfPnt.z = z;
	           
	                double d2 = distPow2(m_RotCtrlPnt1, surfPnt);
	                if(d2 <= maxHypo)
	                {
	                    double  d3 = distPow2(m_RotCtrlPnt2, surfPnt);
	                    if(d3 <= maxHypo)
	                    {
	                        d2 = Math.sqrt(d2);
	                        d3 = Math.sqrt(d3);
	                        
	                        double s = 0.5 * (d1 + d2 + d3);
	                        double a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
	          				a = A - a;
	          				  
	          				  // These tests are not chained with else; each of them runs, and any
	          				  // one accepting the sample sets found.
	          				  if (a>0 && a <= limit) 
	          					  found = true;
	          				  if (d2==0 || d3==0)
	          				  {
	          					  found = true;
	          				  }
	          				  else
	          				  {
	          					  if (d3<radius)
	          					  {
	          						  double val = n2.x*surfPnt.x + n2.y*surfPnt.y + n2.z*surfPnt.z + t2;
	          						  if (val > -0.5 && val < 0.5)
	          							  found =true;
	          					  }
	          					  if (d2<radius)
	          					  {
	          						  double diff = n1.x*surfPnt.x + n1.y*surfPnt.y + n1.z*surfPnt.z + t1;
	          						  if (diff > -0.5 && diff < 0.5)
	          							  found =true;
	          					  }	
	          				  }	                        
	                    }
	               }

	                if(found)
	                {                
	                    if (!firstAdded) 
	                    {
	                        firstAdded = true;
	                    }                            
	                    upperStrip.add(new Point2d(i,z));
	                    found=false;
	                    foundCnt++;
	                    break;
	                }
	            }
	            for (float z=maxZ; z >= minZ; z-=0.2)
	            {
	       			surfPnt.z = z;
		            double d2 = distPow2(m_RotCtrlPnt1, surfPnt);
		            if(d2 <= maxHypo)
		            {
		                double  d3 = distPow2(m_RotCtrlPnt2, surfPnt);
		                if(d3 <= maxHypo)
		                {
		                    d2 = Math.sqrt(d2);
		                    d3 = Math.sqrt(d3);
		                    
		                    double s = 0.5 * (d1 + d2 + d3);
		                    double a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
		          				  
		          				  double x1 =A-a;
		          				  
		          				  if (x1>0 && x1 <= limit) 
		          					  found = true;
		     				  if (d2==0 || d3==0)
		     				  {
		     					  found = true;
		     				  }
		     				  else
		     				  {
		     					  if (d3<radius)
		     					  {
		     						  double val = n2.x*surfPnt.x + n2.y*surfPnt.y + n2.z*surfPnt.z + t2;
		     						  if (val > -0.5 && val < 0.5)
		     							  found =true;
		     					  }
		     					  if (d2<radius)
		     					  {
		     					      double diff1 = n1.x*surfPnt.x + n1.y*surfPnt.y + n1.z*surfPnt.z + t1;
		     					      if (diff1 > -0.5 && diff1 < 0.5)
		     							  found =true;
		     					  }	
		     				  }	                        
		                }
		            }

		        if(found)
		        {               
		          if (!firstAdded) 
		          {
		              firstAdded = true;
		          }                            
		          lowerStrip.add(new Point2d(i,z));
		          found=false;
		          foundCnt++;	            	
		          break;
		        }            
	            }
	        }
	        // The walk advances only after both scans at this position.
	        x += scaledUW.x;
	        y += scaledUW.y;
	        
	        if (foundCnt != 2 && firstAdded) 
	       	{
	            pntStrips.add(optimize(upperStrip, lowerStrip));
	            firstAdded = false;
	            upperStrip = new Vector<>();
	            lowerStrip = new Vector<>();
	        }
	        foundCnt = 0;
	    }
	    if(firstAdded)
	    {
	        pntStrips.add(optimize(upperStrip, lowerStrip));
	    }
	    
		int g = 0;
	    
	    for (Vector<Point2d> pipa: pntStrips) 
		{
	    	implantS2D.addPoints(pipa);
		    g++;
		}
	    
	    if(! implantS2D.hasPoints()) implantS2D = null;
	    	    
	    return implantS2D;
	}

	
	/**
	 * 
	 * @param corner
	 * @param unitWidth
	 * @param unitHeight
	 * @param rangeMax
	 * @param width
	 * @param implantS2D
	 * @return
	 */
	
	public Implant2D get2DHURealisticProjection
	(final Vec3 corner, final Vec3 unitWidth, final Vec3 unitHeight, final int rangeMax, int width, Implant2D implantS2D)
	{

		// Voxel-rendering data for a section plane given by corner and unit vectors; surface scans
		// get null. The matrix chain is the one of the plane version, but the implant transform is
		// built from the rotated end points flipped against rangeMax, and mode 2 is passed on.
		if(isSurfaceScan())
			return null;

		try{
			final Matrix4d crossSecTfx;

			if (implantS2D==null) 
			{
				implantS2D = new Implant2D(m_Color, getId(), true, m_CanScale);
				implantS2D.setDataDimensions(width, m_ZSize, -1);
			}
			
			updateVoxelFile();

			// without voxel data the cylinder projection is returned
			if(m_ImplantVoxelData == null)
			{
				return implantS2D;			
			}

			// Example: rangeMax 400 turns a rotated z of 10 into 389.
			Point3d top = new Point3d(m_RotCtrlPnt2);
			top.z = rangeMax - top.z - 1;
			Point3d bottom = new Point3d(m_RotCtrlPnt1);
			bottom.z = rangeMax - bottom.z - 1;

			final Matrix4d implantTfx = m_Orientation.getImplantInWorldTfx
			(top, bottom, m_AxisRotation, m_AxisScales);

			crossSecTfx = m_Orientation.getPlaneInWorldTfx(corner, unitWidth, unitHeight, rangeMax);

			final Matrix4d voxelOffset = new Matrix4d();
			voxelOffset.setIdentity();
			voxelOffset.m03 = m_VoxelSource.getVoxelizingOffsetX() / m_PixelSize;
			voxelOffset.m13 = m_VoxelSource.getVoxelizingOffsetY() / m_PixelSize;
			voxelOffset.m23 = m_VoxelSource.getVoxelizingOffsetZ() / m_PixelSize;

			final Matrix4d IbInIv = new Matrix4d(voxelOffset);
			IbInIv.invert();

			final Matrix4d WInIb = new Matrix4d(implantTfx);
			WInIb.invert();

			final Matrix4d CInIv = new Matrix4d();
			CInIv.mul(IbInIv, WInIb);

			CInIv.mul(CInIv, crossSecTfx);

			double impVoxScaleToWorldScale = 1/(m_VoxelizingScale);
			double minB[] = new double[3];
			double maxB[] = new double[3];
			calculateBoundingBox(impVoxScaleToWorldScale, CInIv, minB, maxB);

			implantS2D.setRealisticParameters(m_VoxelSource, minB, maxB, null, null, null, CInIv, m_VoxelizingScale, 2);

			return implantS2D;
		}
		catch(Exception e) {
			e.printStackTrace(System.out);
			return implantS2D;
		}
	}
	
	public Implant2D get2DCrossSecRealisticProjection(final Vec3 corner, final Vec3 unitWidth, 
			final Vec3 unitHeight, final int rangeMax, int width, Implant2D implantS2D)
	{
		// Same as get2DHURealisticProjection, except that the implant transform is built from the
		// unrotated control points; get2DCrossSecProjection passes the section in unrotated
		// coordinates to match.
		if(isSurfaceScan())
			return null;
		try{
			final Matrix4d crossSecTfx;
			if (implantS2D==null) 
			{
				implantS2D = new Implant2D(m_Color, getId(), true, m_CanScale);
				implantS2D.setDataDimensions(width, m_ZSize, -1);
			}
			updateVoxelFile();

			if(m_ImplantVoxelData == null)
			{
				return implantS2D;			
			}

			Point3d top = new Point3d(m_CtrlPoints.get(1));
			top.z = rangeMax - top.z - 1;
			Point3d bottom = new Point3d(m_CtrlPoints.get(0));
			bottom.z = rangeMax - bottom.z - 1;

			final Matrix4d implantTfx = m_Orientation.getImplantInWorldTfx
			(top, bottom, m_AxisRotation, m_AxisScales);        

			crossSecTfx = m_Orientation.getPlaneInWorldTfx(corner, unitWidth, unitHeight, rangeMax);

			final Matrix4d voxelOffset = new Matrix4d();
			voxelOffset.setIdentity();
			voxelOffset.m03 = m_VoxelSource.getVoxelizingOffsetX() / m_PixelSize;
			voxelOffset.m13 = m_VoxelSource.getVoxelizingOffsetY() / m_PixelSize;
			voxelOffset.m23 = m_VoxelSource.getVoxelizingOffsetZ() / m_PixelSize;

			final Matrix4d IbInIv = new Matrix4d(voxelOffset);
			IbInIv.invert();
			final Matrix4d WInIb = new Matrix4d(implantTfx);
			WInIb.invert();

			final Matrix4d CInIv = new Matrix4d();
			CInIv.mul(IbInIv, WInIb);

			CInIv.mul(CInIv, crossSecTfx);

			double impVoxScaleToWorldScale = 1/(m_VoxelizingScale);
			double minB[] = new double[3];
			double maxB[] = new double[3];
			calculateBoundingBox(impVoxScaleToWorldScale, CInIv, minB, maxB);

			implantS2D.setRealisticParameters(m_VoxelSource, minB, maxB, null, null, null, CInIv, m_VoxelizingScale, 2);
			
			return implantS2D;
		}
		catch(Exception e) {
			e.printStackTrace(System.out);
			return implantS2D;
		}
	}
	
	protected Implant2D get2DPanoramciCylinderProjection(
			final ArrayList<Vec3[]> splinePnts)
	{
		// Traces the outline in panoramic coordinates: each spline sample is one column whose x is
		// the sample index, searched in z steps of 0.25 at that sample's xy position. Surface
		// scans get null.
		if(isSurfaceScan())
			return null;
		
		Implant2D implantP2D = new Implant2D(m_Color, getId(), true, m_CanScale);
		implantP2D.setDataDimensions(splinePnts.size(), m_ZSize, -1);
		

		double diam = m_DisplayDiam*Math.max(m_AxisScales[0], m_AxisScales[1]);
		
		// The xy box decides which spline samples are searched at all; the z range bounds the
		// column search.
		int minX = Math.min((int)m_RotCtrlPnt1.x, (int)m_RotCtrlPnt2.x) - (int)diam;
		int maxX = Math.max((int)m_RotCtrlPnt1.x, (int)m_RotCtrlPnt2.x) + (int)diam;
		int minY = Math.min((int)m_RotCtrlPnt1.y, (int)m_RotCtrlPnt2.y) - (int)diam;
		int maxY = Math.max((int)m_RotCtrlPnt1.y, (int)m_RotCtrlPnt2.y) + (int)diam;
		int minZ = Math.min((int)m_RotCtrlPnt1.z, (int)m_RotCtrlPnt2.z) - (int)diam;
		int maxZ = Math.max((int)m_RotCtrlPnt1.z, (int)m_RotCtrlPnt2.z) + (int)diam;
		final double d1 = m_RotCtrlPnt1.distance(m_RotCtrlPnt2);
		
		double limit = 0.25*diam*d1;
		double A = limit;
		limit -= 0.25*(diam-0.999)*d1;
		double radius = diam/2.0;
		
		final Point2d c1 = new Point2d(m_RotCtrlPnt1.x, m_RotCtrlPnt1.y);
		final Point2d c2 = new Point2d(m_RotCtrlPnt2.x, m_RotCtrlPnt2.y);

		final Vec3 v1 = new Vec3(m_RotCtrlPnt1.x, m_RotCtrlPnt1.y, m_RotCtrlPnt1.z); 
		final Vec3 v2 = new Vec3(m_RotCtrlPnt2.x, m_RotCtrlPnt2.y, m_RotCtrlPnt2.z);
		
		// Plane equation of 2 planes separating the cylinder into the 2 hemispheres
		final Vec3 ctrl = v1.sub(v2);
		Vec3 n1 = new Vec3(ctrl); n1 = n1.scale(1.0/n1.len());
		Vec3 n2 = new Vec3(v2); n2 = n2.sub(v1); n2 = n2.scale(1.0/n2.len());
		double t1 = -n1.x*v1.x - n1.y*v1.y - n1.z*v1.z;
		double t2 = -n2.x*v2.x - n2.y*v2.y - n2.z*v2.z;
		//----------
		Vec3 panPnt = splinePnts.get(0)[0];		
		final Point2d p1 = new Point2d(panPnt.x, panPnt.y);
		panPnt = splinePnts.get(splinePnts.size()-1)[0];		
		final Point2d p2 = new Point2d(panPnt.x, panPnt.y);

		final int p1Dist; final int p2Dist;
		// Distance in xy from each spline end to the nearer implant end, minus the integer
		// diameter, is used as a count of spline indices to skip. Example: a first spline point 30
		// from the nearer end with diam 8 starts the scan at index 22, and a last point 25 away
		// stops it 17 indices early; negative values skip nothing.
		p1Dist = Math.min((int)c1.distance(p1), (int)c2.distance(p1)) - (int)diam;
		p2Dist = Math.min((int)c1.distance(p2), (int)c2.distance(p2)) - (int)diam;
		
		final int start;
		float panX;
		if(p1Dist < 0)
		{
			start = 0;
			panX = 0;
		}
		else
		{
			start = p1Dist;
			panX=p1Dist-1;
		}
		
		final int stop;
		if(p2Dist < 0)
			stop =splinePnts.size();
		else
			stop =splinePnts.size()-p2Dist;
		
		//----------
		double x, y;
		Point3d surfPnt = new Point3d();
		// Min and Max hypotenuse value 
	   	double maxHypo = d1*d1 + radius*radius;
		
	   	// One strip for first and last line points
	   	// Vector of strips for all lines between the first and the last
	   	boolean found=false;
	   	boolean firstAdded=false;
	   	int foundCnt=0; // number of surface points found by line
	   	Vector<Point2d> upperStrip = new Vector<Point2d>();
	   	Vector<Point2d> lowerStrip = new Vector<Point2d>();
	   	Vector<Vector<Point2d>> pntStrips = new Vector<>();
	   	
	   	float i;
		
	    // The loop ends one short of stop because each step also reads the following spline entry.
	    for(i=start; i< stop-1; i++)
	    {        
	    	Vec3[] pntVec=splinePnts.get((int)i);
	    	panPnt=pntVec[0];
	    	pntVec=splinePnts.get((int)i+1);
	    	Vec3 unitW=pntVec[0];
	    	unitW = unitW.sub(panPnt);
	    	unitW = unitW.scale(1.0/unitW.len());

	    	panX=i;

			x = panPnt.x;
			y = panPnt.y;
			
	        // Spline samples outside the implant's xy box neither add points nor close a strip.
	        if(minX <= x && maxX >= x && minY <= y && maxY >= y)
	        {
	        	for (float z=minZ; z < maxZ; z+=0.25) // single coloumn
	            {	            			
	        		surfPnt.x = x;
	        		surfPnt.y = y;
	            	surfPnt.z = z;
	            
	                double d2 = distPow2(m_RotCtrlPnt1, surfPnt);
	                if(d2 <= maxHypo)
	                {
	                    double  d3 = distPow2(m_RotCtrlPnt2, surfPnt);
	                    if(d3 <= maxHypo)
	                    {
	                        d2 = Math.sqrt(d2);
	                        d3 = Math.sqrt(d3);
	                        
	                        double s = 0.5 * (d1 + d2 + d3);
	                        double a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
	          				  
	          				  double adiff = A - a;
	          				  if (adiff>0 && adiff <= limit) 
	          				  {
	          					  found = true;
	          				  }
	          				  else if (d2==0 || d3==0)
	          				  {
	          					  found = true;
	          				  }
	          				  else
	          				  {
	          					  if (d3<radius)
	          					  {
	          						  double val = n2.x*surfPnt.x + n2.y*surfPnt.y + n2.z*surfPnt.z + t2;
	          						  if (val > -0.5 && val < 0.5)
	          							  found =true;
	          					  }
	          					  if (d2<radius)
	          					  {
	          						  double diff1 = n1.x*surfPnt.x + n1.y*surfPnt.y + n1.z*surfPnt.z + t1;
	          						  if (diff1 > -0.5 && diff1 < 0.5)
	          						  {
	          						  	found =true;
	          						  } 
	          					  }
	          				  }	                        
	                    }
	               }

	                if(found)
	                {                
	                    if (!firstAdded) 
	                    {
	                        firstAdded = true;
	                    }                            
	                    upperStrip.add(new Point2d(panX,z));
	                    found=false;
	                    foundCnt++;
	                    break;
	                }
	            }
	            for (float z=maxZ; z >= minZ; z-=0.25)
	            {
	            	surfPnt.x = x;
	        		surfPnt.y = y;
	            	surfPnt.z = z;
	            	
	                double d2 = distPow2(m_RotCtrlPnt1, surfPnt);
	                if(d2 <= maxHypo)
	                {
	                    double  d3 = distPow2(m_RotCtrlPnt2, surfPnt);
	                    if(d3 <= maxHypo)
	                    {
	                        d2 = Math.sqrt(d2);
	                        d3 = Math.sqrt(d3);
	                        
	                        double s = 0.5 * (d1 + d2 + d3);
	                        double a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
	          				  
	          				  double adiff = A - a;
	          				  if (adiff>0 && adiff <= limit) 
	          				  {
	          					  found = true;
	          				  }
	          				  else if (d2==0 || d3==0)
	          				  {
	          					  found = true;
	          				  }
	          				  else
	          				  {
	          					  // The downward scan accepts cap samples at exactly the radius
	          					  // (<=), while the upward scan requires less than the radius.
	          					  if (d3 <= radius)
	          					  {
	          						  double val = n2.x*surfPnt.x + n2.y*surfPnt.y + n2.z*surfPnt.z + t2;
	          						  if (val > -0.5 && val < 0.5)
	          							  found =true;
	          					  }
	
	          					  if (d2 <= radius)
	          					  {
	          						  double diff1 = n1.x*surfPnt.x + n1.y*surfPnt.y + n1.z*surfPnt.z + t1;
	          						  if (diff1 > -0.5 && diff1 < 0.5)
	          							  found =true;
	          					  }	
	          				  }	                        
	                    }
	               }

	                if(found)
	                {               
	                  if (!firstAdded) 
	                  {
	                      firstAdded = true;
	                  }                            
	                  lowerStrip.add(new Point2d(panX,z));
	                  found=false;
	                  foundCnt++;	            	
	                  break;
	                }              
	            }
	            
	            // A sample with other than two edge points closes the current strip, as in the
	            // plane version.
	            if (foundCnt != 2 && firstAdded) 
	           	{
		            pntStrips.add(optimize(upperStrip, lowerStrip));
		            firstAdded = false;
		            upperStrip = new Vector<>();
		            lowerStrip = new Vector<>();
		        }
		        foundCnt = 0;
	        }
	    }
	    
	    if(firstAdded)
	    {
	    	pntStrips.add(optimize(upperStrip, lowerStrip));
	    }
	    
		for (Vector<Point2d> pipa: pntStrips) 
		{
			implantP2D.addPoints(pipa);
		}
		
		if(! implantP2D.hasPoints()) implantP2D = null;
		
		return implantP2D;
	}
	
	 

	/**
	 * Voxel-rendering data for the panoramic view: WorldInIv maps world coordinates into the voxel
	 * box, its inverse places the box in world space for an overall extent, and
	 * getImplantLimitsForSplinePosition adds the box's extent in the frame of spline entry 1.
	 * Exceptions are printed and the outline built so far is returned.
	 */
	protected Implant2D get2DPanoramicRealisticProjection(final ArrayList<Vec3[]> splinePnts, 
		final int rangeMax, 
		Implant2D implantP2D)
	{
		try{
			if (implantP2D==null) 
			{
				implantP2D = new Implant2D(m_Color, getId(), true, m_CanScale);
				implantP2D.setDataDimensions(splinePnts.size(), m_ZSize, -1);
			}
			updateVoxelFile();

			if(m_ImplantVoxelData == null)
			{
				return implantP2D;			
			}

			// The rotated end points are flipped against rangeMax, so these match the rotated
			// coordinates of the panoramic spline.
			Point3d top = new Point3d(m_RotCtrlPnt2);
			top.z = rangeMax - top.z - 1;
			Point3d bottom = new Point3d(m_RotCtrlPnt1);
			bottom.z = rangeMax - bottom.z - 1;
			final Matrix4d implantTfx = m_Orientation.getImplantInWorldTfx
			(top, bottom, m_AxisRotation, m_AxisScales);        

			final Matrix4d voxelOffset = new Matrix4d();
			voxelOffset.setIdentity();
			voxelOffset.m03 = m_VoxelSource.getVoxelizingOffsetX() / m_PixelSize;
			voxelOffset.m13 = m_VoxelSource.getVoxelizingOffsetY() / m_PixelSize;
			voxelOffset.m23 = m_VoxelSource.getVoxelizingOffsetZ() / m_PixelSize;
			
			final Matrix4d IbInIv = new Matrix4d(voxelOffset);
			IbInIv.invert();

			final Matrix4d WInIb = new Matrix4d(implantTfx);
			WInIb.invert();

			final Matrix4d WorldInIv = new Matrix4d();
			WorldInIv.mul(IbInIv, WInIb);
			// -----------------------
			final Matrix4d IvInWorld = new Matrix4d(WorldInIv);
			IvInWorld.invert();

			final Transform3D implantInWorldTfx = new Transform3D();
			implantInWorldTfx.set(IvInWorld);
			// -----------------------

			double impVoxScaleToWorldScale = 1/(m_VoxelizingScale);
			double minB[] = new double[3];
			double maxB[] = new double[3];
			calculatePanoramicBoundingBox(impVoxScaleToWorldScale, IvInWorld, minB, maxB);
			double minY[] = new double[3];
			double maxY[] = new double[3];
			getImplantLimitsForSplinePosition(splinePnts.get(1), IvInWorld, impVoxScaleToWorldScale, rangeMax, minY, maxY);

			// Every element is multiplied by m_VoxelizingScale before the matrix is handed over
			// with the spline points and mode 1.
			WorldInIv.mul(m_VoxelizingScale);
			

			implantP2D.setRealisticParameters(m_VoxelSource, minB, maxB, minY, maxY, 
					splinePnts, WorldInIv, m_VoxelizingScale, 1);
			
			return implantP2D;
		}
		catch(Exception e) {
			e.printStackTrace(System.out);
			return implantP2D;
		}
	}
	
	/**
	 * 
	 * @param index
	 * @param plane corner, unit width, unit height from cut position
	 * @param rotPlane corner, unit width, unit height in unrotated coordinates (without cube rotations)
	 * @param rangeMax
	 * @param width
	 * @return
	 */
	public Implant2D get2DCrossSecProjection(int index, final Vec3[] plane, final Vec3[] rotPlane, final int rangeMax, final int width)
	{
		// Surface scans never get cross-section outlines.
		if(isSurfaceScan())
			return null;
		
		// plane drives the cylinder outline and rotPlane the realistic one; each array holds
		// corner, unit width and unit height.
		final Vec3 corner = plane[0];
		final Vec3 unitWidth = plane[1];
		final Vec3 unitHeight = plane[2];
		
		final Vec3 rotCorner = rotPlane[0];
		final Vec3 rotUnitWidth = rotPlane[1];
		final Vec3 rotUnitHeight = rotPlane[2];
		
		boolean storeItem = true;	
		
		// index -1 is not cached
		if (index == -1) 
		{
			storeItem = false;		
		}
		
		final Integer key = new Integer(index);
		Implant2D implantS2D = null;
		
		if (storeItem && m_CrossSec2DCache.containsKey(key))
			implantS2D = m_CrossSec2DCache.get(key);

		if(implantS2D == null)
		{
			implantS2D = get2DCrossSecCylinderProjection(corner, unitWidth, width);
			
			if (isRealistic())
			{
				implantS2D = get2DCrossSecRealisticProjection(rotCorner, rotUnitWidth, rotUnitHeight, rangeMax, width, implantS2D);				
			}
		}
	
		// With index -1 the abutment is not merged either, because the merge sits inside the
		// caching branch.
		if(storeItem && implantS2D != null)
		{
			if(m_Abutment != null && !implantS2D.containsAbutment())
			{
				Implant2D abutmentS2D = m_Abutment.get2DCrossSecProjection(index, plane, rotPlane,  rangeMax, width);
				if (abutmentS2D == null) return implantS2D; // the section misses the narrower abutment
				ImplantAbutment2D impAbutS2D = new ImplantAbutment2D(implantS2D, abutmentS2D, true);
				impAbutS2D.setDataDimensions(width, m_ZSize, -1);
				m_CrossSec2DCache.put(key, impAbutS2D);
				return impAbutS2D;
			}
			else
				m_CrossSec2DCache.put(key, implantS2D);
		}

		return implantS2D;
	}
	
	/**
	 * Loads the implant's voxel bytes when none are loaded or the library id changed. Nothing is
	 * loaded without a voxel source and a source file; without a plan controller no bytes are
	 * fetched and m_CurrentLibId stays unchanged, while m_VoxelizingScale is still recomputed.
	 * Null bytes leave the data null, so the load is tried again on the next call.
	 */
	public void updateVoxelFile()
	{
		//get lib id and check that it is different to the one that the voxel base was loaded for
		final int libId = getLibraryId();
		
		//if voxel base has not been loaded yet, or library id has changed, load from new location
		if (m_ImplantVoxelData == null  || m_CurrentLibId!=libId)
		{
			//get voxel base
			final String stlFile = getSourceFile();
						
			if (m_VoxelSource != null && stlFile != null)
			{
				
				if (m_PlanController!=null)
				{
					final byte[] bytes = m_PlanController.getVoxBytes(stlFile);
					
					if(bytes != null)
					{
						m_ImplantVoxelData = ((VoxelFileReader) m_VoxelSource).load3DData(bytes);
					}
					else m_ImplantVoxelData = null;

					m_CurrentLibId = libId;
				}
				
				
				// Example: pixel size 0.25, voxeling scale 0.5 and resolution 4 give 0.25*2*4 = 2.
				m_VoxelizingScale =  (float) (m_PixelSize * 
					(1.0/m_VoxelSource.getVoxelingScale())
				    * m_VoxelSource.getVoxelizingRes());
			}
		}
	}
	/**
	 * Get current color
	 * @return
	 */
	public Color getColor(){
		
		return m_Color;
	}
	
	/**
	 * Sets a new color, also on the cached projections
	 * @param newColor
	 */
	public void setColor(Color newColor)
	{
		// Cached outlines are recoloured in place rather than dropped, so a colour change needs no
		// new projection.
		if(m_Color.equals(newColor))
			return;
		
		m_Color = newColor;
		m_Implant.getImplant().setColor(m_Color.getRGB());
		
		Enumeration<Implant2D> e = m_Axial2DCache.elements();
		while(e.hasMoreElements())
		{
			Implant2D item = e.nextElement();
			item.setColor(newColor);
		}
		
		Enumeration<Implant2D> e1 = m_Panoramic2DCache.elements();
		while(e1.hasMoreElements())
		{
			Implant2D item = e1.nextElement();
			item.setColor(newColor);
		}
		
		Enumeration<Implant2D> e2 = m_CrossSec2DCache.elements();
		while(e2.hasMoreElements())
		{
			Implant2D item = e2.nextElement();
			item.setColor(newColor);
		}
	}
	
	/**
	 * @param id
	 */
	public void setId(int id)
	{
		m_Implant.getImplant().setImplantID(id);
	}
	
	/**
	 * Set implant name
	 * @param name
	 * @return true if the name changed 
	 */
	public boolean setName(String name)
	{
		
		// The stored name must not be null since equals is called on it; the constructors that
		// build a new record set it to an empty string.
		if (!m_Implant.getImplant().getName().equals(name))
		{
			m_Implant.getImplant().setName(name);
			return true;
		}
		else return false;
	}

	public String getName(){
		return m_Implant.getImplant().getName();
	}

	
	public int getId(){
		
		return m_Implant.getImplant().getImplantID();
	}
	public int getLibraryId()
	{
		// updateVoxelFile compares this with m_CurrentLibId to decide whether to load again.
		return m_Implant.getImplant().getImplantLibID();
	}
	
	public String getSourceFile()
	{
		return m_Implant.getImplant().getSourceFile();
	}

	/**
	 * Matches an implant to the Library one
	 * @param lib Library Implant model
	 */
	public void match(CImplantLib lib)
	{
		// Copies the library data into the record, converts length and diameter to pixels, then
		// rebuilds point 1 from point 0 toward the old point 1 with the new length. Voxel load
		// failures are ignored so matching still completes; the abutment is realigned only after
		// that load because its placement uses getRealLength.
		final Implant i = m_Implant.getImplant();
		
		i.setManufacturer(lib.getManufacturer());
		i.setProductLine(lib.getProductLine());
		i.setModel(lib.getModel());
		i.setImplantLength(lib.getLength());
		i.setCollarLength(lib.getCollarLength());
		i.setOcclusalDiam(lib.getOcclusalDiameter());
		i.setApicalDiam(lib.getApicalDiameter());
		i.setDisplayDiam(lib.getDisplayDiameter());
		i.setColor(lib.getColor().getRGB());
		i.setImplantLibID(lib.getExternalId());
		i.setSourceFile(lib.getSourceFile());
		
		m_Length = lib.getLength() / m_PixelSize;
		m_DisplayDiam = lib.getDisplayDiameter() / m_PixelSize;
		m_Color = lib.getColor();
		
		setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), m_Length);
		rotate();
		try {
			updateVoxelFile();			
		}catch(Exception e) {}
		
		setAbutmentPnts();
		
		emptyCache(ALL);
	}
	
	public void matchAbutment(final CAbutmentLib libModel)
	{
		// Without an abutment nothing happens; otherwise the record gets the matched abutment and
		// all caches are dropped.
		if (m_Abutment != null)
		{
			m_Abutment.match(libModel);
			
			m_Implant.setAbutment(m_Abutment.getAbutment());
			
			emptyCache(this.ALL);
		}
	}
	
	public void updateAbutment(Abutment abut)
	{
		if (m_Abutment != null)
		{
			// Same pattern as matchAbutment, with the given abutment record as source.
			m_Abutment.update(abut);
			m_Implant.setAbutment(m_Abutment.getAbutment());
			
			emptyCache(this.ALL);
		}
	}
	/**
	 * Removes the abutment
	 */
	public void deleteAbutment()
	{
		if (m_Abutment != null)
		{
			// Record and model lose the abutment together, and caches are dropped so no merged
			// outline survives.
			m_Implant.deleteAbutment();
			m_Abutment = null;
			emptyCache(this.ALL);
		}
	}
	
	/**
	 * Copies the properties of the given implant into this model
	 * @param impl
	 */
	public void update(final Implant impl)
	{
		// Unlike match, the name is also copied and voxel data is not reloaded here.
		final Implant i = m_Implant.getImplant();
		
		i.setManufacturer(impl.getManufacturer());
		i.setProductLine(impl.getProductLine());
		i.setModel(impl.getModel());
		i.setName(impl.getName());
		i.setImplantLength(impl.getImplantLength());
		i.setCollarLength(impl.getCollarLength());
		i.setOcclusalDiam(impl.getOcclusalDiam());
		i.setApicalDiam(impl.getApicalDiam());
		i.setDisplayDiam(impl.getDisplayDiam());
		i.setColor(impl.getColor());
		
		i.setSourceFile(impl.getSourceFile());
		i.setImplantLibID(impl.getImplantLibID());
		
		
		m_Length = impl.getImplantLength() / m_PixelSize;
		m_DisplayDiam = impl.getDisplayDiam() / m_PixelSize;
		m_Color = new Color(impl.getColor());
		
		// Surface scans drop the STL cache and keep their points; other implants rebuild point 1
		// for the new length and realign the abutment.
		if(m_SurfaceScan)
		{
			flushSTLRendCache();
			setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1));
		}
		else
		{
			setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), m_Length);
			rotate();
			setAbutmentPnts();
		}
		
		emptyCache(this.ALL);
		
	}
	
	public boolean isRealistic()
	{
		// Only the presence of a source file is checked; whether voxel bytes exist is settled
		// later in updateVoxelFile, and without them callers still get the cylinder outline.
		if(m_Implant.getImplant().getSourceFile() != null)
			return true;
		else
			return false;
	}
	
	public boolean isCrown()
	{
		if(m_Implant.isCrown())
			return true;
		else
			return false;
	}
	
	public String getModel() {
		
		return m_Implant.getImplant().getModel();
	}

	public String getProductLine() {
		
		return m_Implant.getImplant().getProductLine();
	}

	
	public String getManufacturer() {
		
		return m_Implant.getImplant().getManufacturer();
	}

	public double getOcclusalDiameter_mm() {
		
		return m_Implant.getImplant().getOcclusalDiam();
	}

	public double getApicalDiameter_mm() {
		
		return m_Implant.getImplant().getApicalDiam();
	}
	
	public double getDisplayDiameter_mm() {
		
		// A display diameter of 0 falls back to the occlusal diameter, as in the constructors.
		double diam = m_Implant.getImplant().getDisplayDiam();
		if(diam == 0)
			diam = m_Implant.getImplant().getOcclusalDiam();
		
		return diam;
	}


	public double getlength_mm(){
		return m_Implant.getImplant().getImplantLength();
	}
	
	public double getCollarLength_mm(){		
		return m_Implant.getImplant().getCollarLength();
	}
	
	public LinkedList<Point3d> copy(final LinkedList<Point3d> points)
	{
		// New Point3d objects are built, so the result shares no points with the input list.
		final LinkedList<Point3d> cpoints = new LinkedList<Point3d>();
		
		for(Point3d p : points)
		{
			cpoints.add(new Point3d(p.x, p.y, p.z));
		}
		
		return cpoints;
	}
	
	public CImplant getImplant()
	{
		return m_Implant;
	}

	public CImplant getOldImplant(){
		return m_OldImplant;
	}

	public double[] getAxisScales()
	{
		// The live array is returned; scaleCrown writes into it and the projections and
		// setCtrlPnts read it.
		return m_AxisScales;
	}

	/**
	 * Scales a crown by a mouse drag in the view plane
	 * @param dx drag along unitW
	 * @param dy drag along unitH
	 * @param crows true to enlarge, false to shrink
	 * @param c
	 * @param unitW
	 * @param unitH
	 */

	public void scaleCrown(int dx, int dy, boolean crows, boolean c, Vec3 unitW, Vec3 unitH)
	{
		// A zero drag changes nothing. Otherwise the drag is turned into the implant's own frame
		// and grows or shrinks each axis scale by the matching component.
		if(dx == 0 && dy == 0)
			return;
		
		if(isSurfaceScan())
			flushSTLRendCache();
		// An unscaled transform is used so the drag is measured against the implant's orientation
		// only, not against its current scales.
		double[] noScales = new double[] {1, 1, 1};

		final int maxZ = m_Orientation.getSize(CubeOrientation.DIR_Z);

		Point3d top = new Point3d(m_RotCtrlPnt2);
		Point3d bottom = new Point3d(m_RotCtrlPnt1);
		
		System.out.println("top.z "+top.z+" bottom.z "+bottom.z);
		
		// Z is flipped against the volume depth as in the realistic projections.
		top.z = maxZ - top.z - 1;
		bottom.z = maxZ - bottom.z - 1;

		// The inverted implant transform times the cube rotation, inverted again, is applied below
		// to the drag using only its upper 3x3 block.
		Matrix4d impMatrix = m_Orientation.getImplantInWorldTfx2
		(top, bottom, m_AxisRotation, noScales);
		
		impMatrix.invert();
		
		Matrix4d rotMatrix;
			rotMatrix = m_Orientation.getRotationInWorldTfx4x4();

		impMatrix.mul(impMatrix, rotMatrix);
		System.out.println("\nMATRIX\n"+impMatrix.toString());
		impMatrix.invert();
		
		// Drag vector in view coordinates: dx along unitW plus dy along unitH.
		Vec3 uw = unitW.scale(dx);
		Vec3 uh = unitH.scale(dy);
		
		Vec3 scaleVec = uw.add(uh);
		System.out.println("scaleVec before rot: "+scaleVec.toString());
		
		uw = uw.scale(1/uw.len());
		uh = uh.scale(1/uh.len());
		
		final Vec3 rotScaVec = new Vec3();		
		rotScaVec.x = impMatrix.m00 * scaleVec.x + impMatrix.m01 * scaleVec.y + impMatrix.m02 * scaleVec.z;
		rotScaVec.y = impMatrix.m10 * scaleVec.x + impMatrix.m11 * scaleVec.y + impMatrix.m12 * scaleVec.z;
		rotScaVec.z = impMatrix.m20 * scaleVec.x + impMatrix.m21 * scaleVec.y + impMatrix.m22 * scaleVec.z;	
		
		System.out.println("scaleVec rot: "+rotScaVec.toString());
		
		// Each pixel of drag component changes the x and y scales by 2/m_DisplayDiam and the z
		// scale by 2/m_Length; e.g. diameter 20 and a component of 5 move the x scale from 1.0 to
		// 1.5, or to 0.5 when shrinking. Absolute values are taken, so only crows decides the
		// direction.
		double diamPortion = 2/m_DisplayDiam;
		double lenPortion = 2/m_Length;
		
		final double nx = (crows) ? m_AxisScales[0] + diamPortion*Math.abs(rotScaVec.x) : m_AxisScales[0] - diamPortion*Math.abs(rotScaVec.x);
		final double ny = (crows) ? m_AxisScales[1] + diamPortion*Math.abs(rotScaVec.y) : m_AxisScales[1] - diamPortion*Math.abs(rotScaVec.y);
		double nz = (crows) ? m_AxisScales[2] + lenPortion*Math.abs(rotScaVec.z) : m_AxisScales[2] - lenPortion*Math.abs(rotScaVec.z);
		
		System.out.println("dx "+dx+" dy "+dy+" rotScaVec "+rotScaVec.toString()+
				"\nunitW "+unitW.toString()+" unitH "+unitH.toString()+
				"\n nx "+nx+" ny "+ny+" nz "+nz+" m_AxisRotation "+(m_AxisRotation*57.29577951308232));

		// scales are kept between 0.4 and 5
		if(nx < 0.4)
			m_AxisScales[0] = 0.4;
		else if(nx > 5)
			m_AxisScales[0] = 5;
		else
			m_AxisScales[0] = nx;
		if(ny < 0.4)
			m_AxisScales[1] = 0.4;
		else if(ny > 5)
			m_AxisScales[1] = 5;
		else
			m_AxisScales[1] = ny;
		if(nz < 0.4)
			nz = 0.4;
		else if(nz > 5)
			nz = 5;

		// A changed z scale resizes the axis about its midpoint to m_Length*nz, e.g. length 40 and
		// nz 1.5 put the ends 60 apart around the same centre; the list's own points are edited
		// and then passed to setCtrlPnts, which empties caches and realigns the abutment.
		// Otherwise caches are emptied directly.
		if(m_AxisScales[2] != nz)
		{
			final float halfNewDist = (float) (0.5 * m_Length * nz);
			final Point3d middlePnt = new Point3d();
			
			top = m_CtrlPoints.get(0);
			bottom = m_CtrlPoints.get(1);
			final Vector3f  orientation = new Vector3f((float)(bottom.x-top.x), (float)(bottom.y-top.y), (float)(bottom.z-top.z));

			middlePnt.interpolate(top, bottom, 0.5);
	
			orientation.normalize();
			orientation.scale(halfNewDist);
			bottom.x = (middlePnt.x + orientation.x);
			bottom.y = (middlePnt.y + orientation.y);
			bottom.z = (middlePnt.z + orientation.z);
			
			orientation.normalize();
			orientation.negate();
			orientation.scale(halfNewDist);
			top.x = (middlePnt.x + orientation.x);
			top.y = (middlePnt.y + orientation.y);
			top.z = (middlePnt.z + orientation.z);
			
			m_AxisScales[2] = nz;

			setCtrlPnts(top, bottom);
		}
		else
		{
			emptyCache(this.ALL);
		}
		
		// Scales are written to the record after each non-zero drag, so the database constructor
		// can restore them.
		m_Implant.getImplant().setScaleX(m_AxisScales[0]);
		m_Implant.getImplant().setScaleY(m_AxisScales[1]);
		m_Implant.getImplant().setScaleZ(m_AxisScales[2]);		
	}
	
	///new realistic stuff
	protected void getImplantLimitsForSplinePosition(final Vec3[] position, final Matrix4d IvInWorld, 
			final double impVoxScaleToWorldScale, final int rangeMax, final double[] min, final double[] max)
	{
		// Builds a frame at position[0] with x toward position[1] and y toward position[2], both
		// with z negated, the origin's z flipped against rangeMax, and z as their cross product.
		// Inverting it and multiplying by IvInWorld maps the voxel box into that frame, and its
		// extent goes to min and max.
		Vec3 xVec = position[1];
		xVec = xVec.sub(position[0]);
		xVec = xVec.scale(1.0/xVec.len());
		xVec.z = -xVec.z;

		Vec3 yVec = position[2];
		yVec = yVec.sub(position[0]);
		yVec = yVec.scale(1.0/yVec.len());
		yVec.z = -yVec.z;
		
		final Vec3 zVec = Vec3.crossProduct(xVec, yVec);
		
		final Matrix4d firstPntMatrix  = new Matrix4d();
		firstPntMatrix.setIdentity();
		
		firstPntMatrix.m00 = xVec.x;
		firstPntMatrix.m10 = xVec.y;
		firstPntMatrix.m20 = xVec.z;
		
		firstPntMatrix.m01 = yVec.x;
		firstPntMatrix.m11 = yVec.y;
		firstPntMatrix.m21 = yVec.z;
		
		firstPntMatrix.m02 = zVec.x;
		firstPntMatrix.m12 = zVec.y;
		firstPntMatrix.m22 = zVec.z;

		firstPntMatrix.m03 = position[0].x;
		firstPntMatrix.m13 = position[0].y;
		firstPntMatrix.m23 = rangeMax - position[0].z - 1;

		firstPntMatrix.invert();

		firstPntMatrix.mul(firstPntMatrix, IvInWorld);

		calculatePanoramicBoundingBox(impVoxScaleToWorldScale, firstPntMatrix, min, max);
	}
	
	protected void calculatePanoramicBoundingBox(final double voxScaleToWorldScale, final Matrix4d OvInReference, final double[] minB, final double[] maxB)
	{
		// The eight corners of the voxel box, scaled to world size, are transformed by the given
		// matrix as it is, and their axis-aligned extent lands in minB and maxB.
		final Transform3D implantInReferenceTfx = new Transform3D();
		implantInReferenceTfx.set(OvInReference);
		
		int voxSizeX = m_VoxelSource.getSizeX();
		int voxSizeY = m_VoxelSource.getSizeY();
		int voxSizeZ = m_VoxelSource.getSizeZ();
		
			// corners of the voxel box in world scale
			Point3d bb000 = new Point3d(0, 0, 0);
			Point3d bb001 = new Point3d(0, 0, voxSizeZ*voxScaleToWorldScale);
			Point3d bb010 = new Point3d(0, voxSizeY*voxScaleToWorldScale, 0);
			Point3d bb011 = new Point3d(0, voxSizeY*voxScaleToWorldScale, voxSizeZ*voxScaleToWorldScale);
			Point3d bb100 = new Point3d(voxSizeX*voxScaleToWorldScale, 0, 0);
			Point3d bb101 = new Point3d(voxSizeX*voxScaleToWorldScale, 0, voxSizeZ*voxScaleToWorldScale);
			Point3d bb110 = new Point3d(voxSizeX*voxScaleToWorldScale, voxSizeY*voxScaleToWorldScale, 0);
			Point3d bb111 = new Point3d(voxSizeX*voxScaleToWorldScale, voxSizeY*voxScaleToWorldScale, voxSizeZ*voxScaleToWorldScale);

			Point3d [] points = 
			{
				bb000, bb001, bb010, bb011, 
				bb100, bb101, bb110, bb111
			};
				
				for (int i = 0; i < points.length; i++)
				{
					implantInReferenceTfx.transform(points[i]);
				}
	
        	// The extremes are seeded with 9999999 and 0 before the corners are compared.
        	for (int i=0; i<3; i++) {minB[i]=9999999; maxB[i]=0;}
     		for (int i = 0; i < points.length; i++)
        	{
            if (points[i].x<minB[0])  minB[0]=points[i].x;
            if (points[i].y<minB[1])  minB[1]=points[i].y;
            if (points[i].z<minB[2])  minB[2]=points[i].z;
		  			
            if (points[i].x>maxB[0])  maxB[0]=points[i].x;
            if (points[i].y>maxB[1])  maxB[1]=points[i].y;
            if (points[i].z>maxB[2])  maxB[2]=points[i].z;
        	}
	}

	
	
	protected void calculateBoundingBox(final double impVoxScaleToWorldScale, final Matrix4d AInIv, final double[] minB, final double[] maxB)
	{
				// Here the matrix maps reference coordinates into the voxel box, so it is inverted
				// before the corners are transformed; e.g. with an identity matrix, 100 voxels per
				// side and factor 0.5 the box runs from 0 to 50 on each axis.
				final Matrix4d IvInA = new Matrix4d(AInIv);
				IvInA.invert();

				final Transform3D implantInAxialTfx = new Transform3D(); 
				implantInAxialTfx.set(IvInA);
				
				final int impVoxSizeX = m_VoxelSource.getSizeX();
				final int impVoxSizeY = m_VoxelSource.getSizeY();
				final int impVoxSizeZ = m_VoxelSource.getSizeZ();
				
				// corners of the voxel box in world scale
 				final Point3d bb000 = new Point3d(0, 0, 0);
				final Point3d bb001 = new Point3d(0, 0, impVoxSizeZ*impVoxScaleToWorldScale);
				final Point3d bb010 = new Point3d(0, impVoxSizeY*impVoxScaleToWorldScale, 0);
				final Point3d bb011 = new Point3d(0, impVoxSizeY*impVoxScaleToWorldScale, impVoxSizeZ*impVoxScaleToWorldScale);
				final Point3d bb100 = new Point3d(impVoxSizeX*impVoxScaleToWorldScale, 0, 0);
				final Point3d bb101 = new Point3d(impVoxSizeX*impVoxScaleToWorldScale, 0, impVoxSizeZ*impVoxScaleToWorldScale);
				final Point3d bb110 = new Point3d(impVoxSizeX*impVoxScaleToWorldScale, impVoxSizeY*impVoxScaleToWorldScale, 0);
				final Point3d bb111 = new Point3d(impVoxSizeX*impVoxScaleToWorldScale, impVoxSizeY*impVoxScaleToWorldScale, impVoxSizeZ*impVoxScaleToWorldScale);

				Point3d [] points = 
				{
					bb000, bb001, bb010, bb011, 
					bb100, bb101, bb110, bb111
				};
					
					for (int i = 0; i < points.length; i++)
					{
						implantInAxialTfx.transform(points[i]); 
					}

			        for (int i=0; i<3; i++) 
			        	{minB[i]=9999999; maxB[i]=0;}

			     	for (int i = 0; i < points.length; i++)
			        	{
			            if (points[i].x<minB[0])  minB[0]=points[i].x;
			            if (points[i].y<minB[1])  minB[1]=points[i].y;
			            if (points[i].z<minB[2])  minB[2]=points[i].z;
			            	
			            if (points[i].x>maxB[0])  maxB[0]=points[i].x;
			            if (points[i].y>maxB[1])  maxB[1]=points[i].y;
			            if (points[i].z>maxB[2])  maxB[2]=points[i].z;
			        	}

	}
	
	///import stuff IO///
	public void setIOImportDimensions(double[] dims)
	{
		// Imported sizes in mm become the record's length (third value) and one diameter (the
		// larger of the first two) for all three diameter fields, e.g. {8,10,12} at 0.2 mm per
		// pixel give a pixel length of 60 and a pixel diameter of 50. Control points and caches
		// are left unchanged.
		double length = dims[2];
		double diam = Math.max(dims[0], dims[1]);
		
		m_Implant.getImplant().setApicalDiam(diam);
		m_Implant.getImplant().setOcclusalDiam(diam);
		m_Implant.getImplant().setDisplayDiam(diam);
		m_Implant.getImplant().setImplantLength(length);
		m_Length = length/m_PixelSize;
		m_DisplayDiam = diam/m_PixelSize;
		
	}
	public void setInitCtrlPoints(Point3d upperCtrlPnt, Point3d lowerCtrlPnt)
	{
		// Null points are ignored. The given points replace the current ones only while points 0
		// and 1 coincide, so a model with a real axis keeps it.
		if(upperCtrlPnt == null || lowerCtrlPnt == null)
			return;
		
		m_InitUpperCtrlPnt = upperCtrlPnt;
		m_InitLowerCtrlPnt = lowerCtrlPnt;
		

		Point3d ctrl1 = m_CtrlPoints.get(0);
		Point3d ctrl2 = m_CtrlPoints.get(1);
		
		if(ctrl1.equals(ctrl2))
		{
			setCtrlPnts(upperCtrlPnt, lowerCtrlPnt);
		}
	}
	
	public boolean hasIOImportAdjustements()
	{
		// Only the stored rotation is compared, exactly, with the identity; a stored translation
		// alone does not count as an adjustment.
		Matrix3d importRotation = getIOImportRotation();
		Matrix3d identityMatrix = new Matrix3d();
		identityMatrix.setIdentity();
		
		if(importRotation.equals(identityMatrix))
			return false;
		else
			return true;
	}
	
	public Vector3d getIOImportTranslation()
	{
		// Attribute 2 holds "x;y;z"; without it the result is the zero vector, and malformed text
		// throws from parseDouble or the array access.
		String v = m_Implant.getStringAttrib(2);
		Vector3d trans = new Vector3d();
		if(v != null)
		{
			String[] v1a = v.split(";");
			trans.x=Double.parseDouble(v1a[0]);
			trans.y=Double.parseDouble(v1a[1]);
			trans.z=Double.parseDouble(v1a[2]);
		}

		return trans;
	}
	
	public Matrix3d getIOImportRotation()
	{
		Matrix3d rot = new Matrix3d();
		rot.setIdentity();
		// Attribute 3 holds nine values row by row; without it the identity is returned.
		String m = (m_Implant.getStringAttrib(3));
		if(m != null)
		{
			String[] v1a = m.split(";");
			rot.m00=Double.parseDouble(v1a[0]);
			rot.m01=Double.parseDouble(v1a[1]);
			rot.m02=Double.parseDouble(v1a[2]);

			rot.m10=Double.parseDouble(v1a[3]);
			rot.m11=Double.parseDouble(v1a[4]);
			rot.m12=Double.parseDouble(v1a[5]);

			rot.m20=Double.parseDouble(v1a[6]);
			rot.m21=Double.parseDouble(v1a[7]);
			rot.m22=Double.parseDouble(v1a[8]);
		}
		return rot;
	}
	

	public double[] getIOImportAutoTranslation()
	{
		double[] autoTrans = new double[3];
		
		// Attributes 4, 5 and 6 each hold three ';'-separated values; a missing one gives zeros.
		String v1 = (m_Implant.getStringAttrib(4));
		
		if(v1 != null)
		{
			String[] v1a = v1.split(";");
			autoTrans[0]=Double.parseDouble(v1a[0]);
			autoTrans[1]=Double.parseDouble(v1a[1]);
			autoTrans[2]=Double.parseDouble(v1a[2]);
		}
		
		return autoTrans;		
	}
	
	public double[] getIOImportAutoRotation()
	{		
		double[] autoRot = new double[3];
		
		String v2 = (m_Implant.getStringAttrib(5));
		
		if(v2 != null)
		{
			String[] v2a = v2.split(";");
			autoRot[0]=Double.parseDouble(v2a[0]);
			autoRot[1]=Double.parseDouble(v2a[1]);
			autoRot[2]=Double.parseDouble(v2a[2]);
		}
		
		return autoRot;
	}
	
	public double[] getIOImportAutoRotationCenter()
	{
		double[] autoRotCenter = new double[3];
		
		String v3 = (m_Implant.getStringAttrib(6));
		
		if(v3 != null)
		{
			String[] v3a = v3.split(";");
			autoRotCenter[0]=Double.parseDouble(v3a[0]);
			autoRotCenter[1]=Double.parseDouble(v3a[1]);
			autoRotCenter[2]=Double.parseDouble(v3a[2]);

		}
		
		return autoRotCenter;
		
	}
	/**
	 * Checks if this object is newer than supplied ImplantModel by dates else by ID
	 */
	public boolean isAddedLaterComparedTo(ImplantModel sim)
	{
		int thisDate = m_Implant.getImplant().getUpdatedDate();
		int date = sim.getImplant().getImplant().getUpdatedDate();
		// Equal dates and equal ids return false, so a model is never newer than itself.
		int thisId = getId();
		int id = sim.getId();
		
		// When the dates are equal the higher id counts as newer, whether or not the dates are 0.
		// When the dates differ, a date of 0 on this side counts as newer and on the other side as
		// older. Otherwise the later date counts as newer.
		if(thisDate == date)
		{
			if(thisDate == 0)// both 0 then compare by id
			{
				if(thisId>id)
					return true;
				else
					return false;
			}
			else
			{
				if(thisId>id)
					return true;
				else
					return false;
			}
		}
		else
		{
			if(thisDate == 0)
				return true;
			else if(date == 0)
				return false;
			else if(thisDate>date)
				return true;
			else
				return false;
		}
	}

	// STL rendering cache
	private Point3f[] m_CoordSTLRend;
	
	/**
	 * The STL rendering arrays are set and returned by reference through these accessors;
	 * flushSTLRendCache drops them all.
	 */
	public Point3f[] getCoords()
	{
		return m_CoordSTLRend;
	}
	
	public void setCoords(Point3f[] coords)
	{
		m_CoordSTLRend = coords;
	}
	
	private float[] m_ZRangesSTLRend;
	private int[] m_ZRangesiSTLRend;
	
	public float[] getZranges()
	{
		return m_ZRangesSTLRend;
	}
	
	public void setZranges(float[] zranges)
	{
		m_ZRangesSTLRend = zranges;
	}
	
	public int[] getZrangesi()
	{
		return m_ZRangesiSTLRend;
	}
	
	public void setZrangesi(int[] zrangesi)
	{
		m_ZRangesiSTLRend = zrangesi;
	}
	
	private int[][] m_XRangesiSTLRend;
	private float[][] m_XRangesSTLRend;
	
	public int[][] getXrangesi()
	{
		return m_XRangesiSTLRend;
	}
	public void setXrangesi(int[][] xrangesi)
	{
		m_XRangesiSTLRend =xrangesi;
	}
	public float[][] getXranges()
	{
		return m_XRangesSTLRend;
	}
	
	public void setXranges(float[][] xranges)
	{
		m_XRangesSTLRend = xranges;
	}
	
	private float[] m_BoundingRanges;
	
	
	public void setBoundingRanges(float[] ranges)
	{
		m_BoundingRanges = ranges;
	}
	
	public float[] getBoundingRanges()
	{
		return m_BoundingRanges;
	}
	
	public void flushSTLRendCache()
	{
		// All six arrays are nulled; move, setAxisRotation, scaleCrown and update call this for
		// surface scans before their geometry changes.
		m_CoordSTLRend = null;
		m_ZRangesSTLRend = null;
		m_ZRangesiSTLRend = null;
		m_XRangesiSTLRend = null;
		m_XRangesSTLRend = null;
		m_BoundingRanges = null;
	}
}
