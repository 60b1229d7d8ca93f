/*
 * Models a dental abutment as a straight axis between two control points in voxel space, backed by
 * an Abutment record that is edited in place. Sizes arrive in millimetres and are divided by the
 * pixel size to get voxel units. One constructor builds the record from a library entry and the
 * other wraps a saved record. Each edit of the points writes point 0 back as the occlusal
 * coordinates and point 1 as the apical ones, then clears the cache and calls rotate(). Each 2D
 * view starts from a cylinder projection and, when a source file is set, passes it on to the
 * realistic projection.
 */
package torrotor.implant;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import sellemex.types.CAbutmentLib;
import sellemex.types.CImplant;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

public class AbutmentModel extends ImplantModel
{
	// old abutment DB data
	private Abutment	   m_OldAbutment;
	/**
	 * Live record that every setter writes into; the second constructor keeps the caller's
	 * instance here, so edits reach the caller too.
	 */
	private Abutment          m_Abutment;
	
	/**
	 * Axis length in voxels: with a 10 mm abutment and 0.25 mm pixels this is 40.
	 */
	private double m_Length;

	public AbutmentModel(int imageId, CAbutmentLib abutmentLib, Point3d pnt1, Point3d pnt2, double pixelSize, CubeOrientation orient)
	{
		// The parent gets a blank implant record; the abutment's own data is held in m_Abutment.
		super(new CImplant(new Implant()), pixelSize, orient);
		m_Color       = abutmentLib.getColor();
		m_PixelSize   = pixelSize;
		m_Length      = abutmentLib.getAbutmentLength() / m_PixelSize;
		m_DisplayDiam = abutmentLib.getPlatformDiameter() / m_PixelSize;
		
		m_Abutment = new Abutment();
		m_Abutment.setImageID(imageId);
		// Starts as an empty string so setName always has a non-null name to compare against.
		m_Abutment.setName("");
		m_Abutment.setModel(abutmentLib.getModel());
		m_Abutment.setProductLine(abutmentLib.getProductLine());
		m_Abutment.setManufacturer(abutmentLib.getManufacturer());
		m_Abutment.setColor(m_Color.getRGB());
		m_Abutment.setAbutmentLength(abutmentLib.getAbutmentLength());
		m_Abutment.setCollarLength(abutmentLib.getCollarLength());
		m_Abutment.setPlatformDiam(abutmentLib.getPlatformDiameter());
		m_Abutment.setExtensionLength(abutmentLib.getExtensionLength());
		m_Abutment.setExtensionAngle(abutmentLib.getExtensionAngle());
		m_Abutment.setAbutmentLibID(abutmentLib.getExternalId());
		m_Abutment.setSourceFile(abutmentLib.getSourceFile());

		m_Orientation = orient;
		// Only pnt2's direction is used; the second point is rebuilt at m_Length from pnt1.
		setCtrlPnts(pnt1, pnt2, m_Length);
		
		rotate();
		emptyCache(0);
	}

	public AbutmentModel(Abutment abutment, double pixelSize, CubeOrientation orient)
	{
		super(new CImplant(new Implant()), pixelSize, orient);
		// Copy of the record as loaded, returned by getOldAbutment; it stays null when built from
		// a library entry.
		m_OldAbutment = new Abutment(abutment);
		m_Abutment    = abutment;
		Point3d pnt1  = new Point3d(abutment.getOcclusalX(), abutment.getOcclusalY(), abutment.getOcclusalZ());
		Point3d pnt2  = new Point3d(abutment.getApicalX(), abutment.getApicalY(), abutment.getApicalZ());
		m_Color       = new Color(abutment.getColor());
		m_PixelSize   = pixelSize;
		m_Length      = abutment.getAbutmentLength() / m_PixelSize;
		m_DisplayDiam = abutment.getPlatformDiam() / m_PixelSize;
		// Restores the saved spin about the axis.
		m_AxisRotation = abutment.getRotation();
		
		m_Orientation = orient;
		setCtrlPnts(pnt1, pnt2, m_Length);
		
		rotate();
		emptyCache(0);
	}

	@Override
	protected void initVoxelSource()
	{
		super.initVoxelSource();
	}

	/**
	 * Places the second point m_Length times the z axis scale above pnt1, then asks the
	 * orientation's rotation matrix to turn that axis toward pnt2. If that returns null, the axis
	 * stays along +z.
	 */
	private void setCtrlPnts(Point3d pnt1, Point3d pnt2, double length)
	{
		Point3d ctrlPnt1 = new Point3d(pnt1);
		Point3d ctrlPnt2 = new Point3d(pnt1);
		ctrlPnt2.z += length * m_AxisScales[2];
		
		// When x and y match exactly, no rotation is tried and the axis points along +z even if
		// pnt2 lies below pnt1.
		if ((pnt1.x != pnt2.x) || (pnt1.y != pnt2.y))
		{
			Point3d pnt = m_Orientation.getRotationMatrix().rotateImplantPoint(ctrlPnt1, ctrlPnt2, pnt2, false);
			if (pnt != null)
			{
				ctrlPnt2 = new Point3d();
				ctrlPnt2.add(pnt, ctrlPnt1);
			}
		}

		// Axis vector from point 0 to point 1, reused by move() to shift both points together.
		m_Difference = new Point3d();
		m_Difference.sub(ctrlPnt2, ctrlPnt1);

		m_CtrlPoints = new LinkedList<Point3d>();
		m_CtrlPoints.add(ctrlPnt1);
		m_CtrlPoints.add(ctrlPnt2);
		
		m_Abutment.setOcclusalX(ctrlPnt1.x);
		m_Abutment.setOcclusalY(ctrlPnt1.y);
		m_Abutment.setOcclusalZ(ctrlPnt1.z);
		m_Abutment.setApicalX(ctrlPnt2.x);
		m_Abutment.setApicalY(ctrlPnt2.y);
		m_Abutment.setApicalZ(ctrlPnt2.z);
	}

	/**
	 * Takes both points as given with no length check, so their distance can differ from m_Length.
	 */
	@Override
	public void setCtrlPnts(Point3d pnt1, Point3d pnt2)
	{
		Point3d ctrlPnt1 = new Point3d(pnt1);
		Point3d ctrlPnt2 = new Point3d(pnt2);

		m_Difference = new Point3d();
		m_Difference.sub(ctrlPnt2, ctrlPnt1);

		m_CtrlPoints = new LinkedList<Point3d>();
		
		m_CtrlPoints.add(ctrlPnt1);
		m_CtrlPoints.add(ctrlPnt2);
		
		m_Abutment.setOcclusalX(ctrlPnt1.x);
		m_Abutment.setOcclusalY(ctrlPnt1.y);
		m_Abutment.setOcclusalZ(ctrlPnt1.z);
		m_Abutment.setApicalX(ctrlPnt2.x);
		m_Abutment.setApicalY(ctrlPnt2.y);
		m_Abutment.setApicalZ(ctrlPnt2.z);
		
		emptyCache(0);
		rotate();
	}

	@Override
	public LinkedList<Point3d> getCtrlPoints()
	{
		return m_CtrlPoints;
	}

	@Override
	public void move(Point3d newPnt, int movement)
	{
		System.currentTimeMillis();

		// movement 1 move first point keep length, 2 second point
		Point3d tmpPnt = new Point3d();
		Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
		Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));

		// Mode 2 keeps point 0 and swings point 1 toward newPnt at the fixed length. Mode 1 keeps
		// point 1 and swings point 0, starting from a point below it. Any other value shifts the
		// whole axis so point 0 lands on newPnt.
		if (movement == 2)
		{
			tmpPnt  = new Point3d(ctrl1);
			tmpPnt.z += m_Length * m_AxisScales[2];

			Point3d pnt = m_Orientation.getRotationMatrix().rotateImplantPoint(ctrl1, tmpPnt, newPnt, false);
			if (pnt != null)
			{
				ctrl2 = new Point3d();
				ctrl2.add(pnt, ctrl1);
			}
			else
			{
				// No rotation could be found, so the axis falls back to straight along +z.
				ctrl2  = tmpPnt;
			}
			m_CtrlPoints.set(1, ctrl2);
			// Updated in place so a later whole-axis move keeps the new direction.
			m_Difference.sub(ctrl2, ctrl1);
		}
		else if (movement == 1)
		{
			tmpPnt  = new Point3d(ctrl2);
			tmpPnt.z -= m_Length * m_AxisScales[2];

			Point3d pnt = m_Orientation.getRotationMatrix().rotateImplantPoint(ctrl2, tmpPnt, newPnt, true);
			if (pnt != null)
			{
				ctrl1 = new Point3d();
				ctrl1.add(pnt, ctrl2);
			}
			else
			{
				ctrl1  = tmpPnt;
			}
			m_CtrlPoints.set(0, ctrl1);
			m_Difference.sub(ctrl2, ctrl1);
		}
		else
		{
			// With difference (0,0,40) and newPnt (10,20,30), the points become (10,20,30) and
			// (10,20,70).
			ctrl1 = new Point3d(newPnt);
			ctrl2 = new Point3d(newPnt);
			ctrl2.add(m_Difference);

			m_CtrlPoints.set(0, ctrl1);
			m_CtrlPoints.set(1, ctrl2);
		}

		m_Abutment.setOcclusalX(ctrl1.x);
		m_Abutment.setOcclusalY(ctrl1.y);
		m_Abutment.setOcclusalZ(ctrl1.z);
		m_Abutment.setApicalX(ctrl2.x);
		m_Abutment.setApicalY(ctrl2.y);
		m_Abutment.setApicalZ(ctrl2.z);
		
		emptyCache(0);
		rotate();
	}

	/**
	 * Shifts both points by the same offset, so m_Difference needs no update.
	 */
	@Override
	public void move(Point3d translation)
	{
		Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
		Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
		ctrl1.add(translation);
		ctrl2.add(translation);
		m_CtrlPoints.set(0, ctrl1);
		m_CtrlPoints.set(1, ctrl2);

		m_Abutment.setOcclusalX(ctrl1.x);
		m_Abutment.setOcclusalY(ctrl1.y);
		m_Abutment.setOcclusalZ(ctrl1.z);
		m_Abutment.setApicalX(ctrl2.x);
		m_Abutment.setApicalY(ctrl2.y);
		m_Abutment.setApicalZ(ctrl2.z);

		emptyCache(0);
		rotate();
	}

	@Override
	public void setAxisRotation(double angle, boolean addition)
	{
		// When adding, a sum above 2π or below 0 resets to 0 rather than wrapping. For example,
		// 6.0 + 0.5 = 6.5 gives 0. A value set directly is stored without a range check. The cache
		// is cleared, but rotate() is not called.
		if (addition)
		{
			m_AxisRotation += angle;
			if ((m_AxisRotation > 2*Math.PI) || (m_AxisRotation < 0))
			{
				m_AxisRotation = 0;
			}
		}
		else
		{
			m_AxisRotation = angle;
		}
		m_Abutment.setRotation(m_AxisRotation);
		emptyCache(0);
	}

	@Override
	public void setId(int id)
	{
		m_Abutment.setAbutmentID(id);
	}

	@Override
	public boolean setName(String name)
	{
		// Returns true only when the name actually changes.
		if (!m_Abutment.getName().equals(name))
		{
			m_Abutment.setName(name);
			return true;
		}
		return false;
	}

	@Override
	public String getName()
	{
		return m_Abutment.getName();
	}

	@Override
	public int getId()
	{
		return m_Abutment.getAbutmentID();
	}

	@Override
	public int getLibraryId()
	{
		return m_Abutment.getAbutmentLibID();
	}

	@Override
	public String getSourceFile()
	{
		return m_Abutment.getSourceFile();
	}

	/**
	 * Copies every library field into the record, then fits the axis to the new length while
	 * keeping point 1 (apical) where it was.
	 */
	public void match(CAbutmentLib libModel)
	{
		m_Abutment.setManufacturer(libModel.getManufacturer());
		m_Abutment.setProductLine(libModel.getProductLine());
		m_Abutment.setModel(libModel.getModel());
		m_Abutment.setAbutmentLength(libModel.getAbutmentLength());
		m_Abutment.setCollarLength(libModel.getCollarLength());
		m_Abutment.setPlatformDiam(libModel.getPlatformDiameter());
		m_Abutment.setExtensionAngle(libModel.getExtensionAngle());
		m_Abutment.setExtensionLength(libModel.getExtensionLength());
		m_Abutment.setColor(libModel.getColor().getRGB());
		m_Abutment.setAbutmentLibID(libModel.getExternalId());
		m_Abutment.setSourceFile(libModel.getSourceFile());

		double oldLen = m_Length;
		m_Length      = libModel.getAbutmentLength() / m_PixelSize;
		m_DisplayDiam = libModel.getPlatformDiameter() / m_PixelSize;
		m_Color       = libModel.getColor();

		// Shorter: point 0 moves toward point 1 by the fraction 1 - new/old. With old 40 and new
		// 30 the fraction is 0.25, leaving 30 of the 40 units.
		if (oldLen > m_Length) // set Length new		
		{
			Point3d newUpperPnt = new Point3d();
			newUpperPnt.interpolate(m_CtrlPoints.get(0), m_CtrlPoints.get(1), (1 - (m_Length / oldLen)));

			System.out.println("pnt0 " + m_CtrlPoints.get(0) + " pnt1 " + m_CtrlPoints.get(1) + " new " + newUpperPnt + "\noldLen " + oldLen + " m_Len " + m_Length+" ration "+(m_Length/oldLen));
			setCtrlPnts(newUpperPnt, m_CtrlPoints.get(1), m_Length);
		}
		else if (oldLen < m_Length)
		{
			Vector3d vec = new Vector3d(m_CtrlPoints.get(0));
			vec.sub(m_CtrlPoints.get(1));
			vec.normalize();
			vec.scale(m_Length);
			
			Point3d newUpperPnt = new Point3d(m_CtrlPoints.get(1));
			newUpperPnt.add(vec);
			setCtrlPnts(newUpperPnt, m_CtrlPoints.get(1), m_Length);
		}
		else
		{
			// Same length: the axis is rebuilt from its current points.
			setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), m_Length);
		}
		rotate();
		emptyCache(0);
	}

	/**
	 * Copies the catalogue fields and the name from another record, but not its position or
	 * rotation. The current points are kept and refitted to the new length.
	 */
	public void update(Abutment libModel)
	{
		m_Abutment.setManufacturer(libModel.getManufacturer());
		m_Abutment.setProductLine(libModel.getProductLine());
		m_Abutment.setModel(libModel.getModel());
		m_Abutment.setAbutmentLength(libModel.getAbutmentLength());
		m_Abutment.setCollarLength(libModel.getCollarLength());
		m_Abutment.setPlatformDiam(libModel.getPlatformDiam());
		m_Abutment.setExtensionAngle(libModel.getExtensionAngle());
		m_Abutment.setExtensionLength(libModel.getExtensionLength());
		m_Abutment.setColor(libModel.getColor());
		m_Abutment.setAbutmentLibID(libModel.getAbutmentLibID());
		m_Abutment.setSourceFile(libModel.getSourceFile());
		m_Abutment.setName(libModel.getName());

		m_Length      = libModel.getAbutmentLength() / m_PixelSize;
		m_DisplayDiam = libModel.getPlatformDiam() / m_PixelSize;
		m_Color       = new Color(libModel.getColor());

		setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), m_Length);
		rotate();
		emptyCache(0);
	}

	/**
	 * A non-null source file is what switches every projection from cylinder-only to realistic.
	 */
	@Override
	public boolean isRealistic()
	{
		if (m_Abutment.getSourceFile() != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public String getModel()
	{
		return m_Abutment.getModel();
	}

	@Override
	public String getProductLine()
	{
		return m_Abutment.getProductLine();
	}

	@Override
	public String getManufacturer()
	{
		return m_Abutment.getManufacturer();
	}

	public double getLength()
	{
		return m_Length;
	}

	@Override
	public double getlength_mm()
	{
		return m_Abutment.getAbutmentLength();
	}

	@Override
	public double getRealLength()
	{
		// Needs both a realistic model and loaded voxel data. The height is the voxel source's Y
		// size times 0.975 divided by the voxelizing scale. Otherwise it is the nominal length in
		// voxels.
		if (isRealistic() && m_ImplantVoxelData != null)
		{
			double impVoxScaleToWorldScale  = 0.975 / m_VoxelizingScale;
			return m_VoxelSource.getSizeY() * impVoxScaleToWorldScale;
		}
		else
		{
			return m_Length;
		}
	}

	@Override
	public double getCollarLength_mm()
	{
		return m_Abutment.getCollarLength();
	}

	@Override
	public double getDisplayDiameter_mm()
	{
		// Turns voxels back into millimetres: 20 voxels at 0.25 mm gives 5 mm.
		return m_DisplayDiam*m_PixelSize;
	}
	
	public Abutment getAbutment()
	{
		return m_Abutment;
	}
	
	public Abutment getOldAbutment()
	{
		return m_OldAbutment;
	}

	@Override
	public Implant2D get2DPanoramicProjection(int index, ArrayList<Vec3[]> splinePnts, int rangeMax, int panThicknessInVoxels)
	{
		// The cylinder projection is always built and handed to the realistic projection as its
		// input. Panorama thickness is set only on the realistic result.
		Implant2D implantP2D = get2DPanoramciCylinderProjection(splinePnts);
		{
			if (isRealistic())
			{
				implantP2D = get2DPanoramicRealisticProjection(splinePnts, rangeMax, implantP2D);
				implantP2D.setPanoramaThickness(panThicknessInVoxels);
			}
		}
		return implantP2D;
	}

	@Override
	public Implant2D get2DCrossSecProjection(int index, Vec3[] plane, Vec3[] rotPlane, int rangeMax, int width)
	{
		Vec3 corner        = plane[0];
		Vec3 unitWidth     = plane[1];
		Vec3 unitHeight    = plane[2];
		Vec3 rotCorner     = rotPlane[0];
		Vec3 rotUnitWidth  = rotPlane[1];
		Vec3 rotUnitHeight = rotPlane[2];

		Integer i = index;
		// The cylinder uses the plain plane, while the realistic projection uses the rotated one.
		Implant2D implantS2D = get2DCrossSecCylinderProjection(corner, unitWidth, width);
		if (isRealistic())
		{
			implantS2D = get2DCrossSecRealisticProjection(rotCorner, rotUnitWidth, rotUnitHeight, rangeMax, width, implantS2D);
		}
		return implantS2D;
	}

	@Override
	public Implant2D get2DAxialProjection(int z)
	{
		Integer i = z;
		// Axial slice z of the volume, taken along the orientation's z direction.
		Implant2D implantH2D = get2DPlaneCylinderProjection(m_Orientation, CubeOrientation.DIR_Z, z);
		if (isRealistic())
		{
			implantH2D = get2DPlaneRealisticProjection(m_Orientation, CubeOrientation.DIR_Z, z, implantH2D);
		}

		return implantH2D;
	}

	@Override
	public void updateVoxelFile()
	{
		super.updateVoxelFile();
	}
}
