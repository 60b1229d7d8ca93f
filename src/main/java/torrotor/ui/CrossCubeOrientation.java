/*
 * Keeps three separate view orientations over a voxel cube, one for each slice plane normal to X,
 * Y and Z, and keeps them in step: a rotation or pan asked of one plane is applied to that plane
 * and repeated on the other two, using the first plane's axis, center or width and height vectors.
 * In cross rotation mode the dragged plane turns its cross vectors and cross center instead of its
 * base vectors, while the other two planes turn their base vectors. Each CrossOrientation maps the
 * cross position through its cross rotation matrix and then its own view matrix to reach data
 * coordinates. Views are saved as one main CView3d, with the other planes added as typed sub views
 * only when their orientation differs, and setView routes them back by type. World matrices for
 * slice planes and for implant models are also built here from each plane's vectors.
 */
package torrotor.ui;

import java.util.LinkedList;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.implant.RotationMatrix;

import sellemex.types.CView3d;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Cube orientation keeping a separate, cross-rotatable orientation for each of the X, Y and Z planes.
 */
public class CrossCubeOrientation extends CubeOrientation
{
	/**
	 * Cube whose X, Y and Z sizes give each plane's width, height and depth in getSize, getWidth
	 * and getHeight.
	 */
	private VoxelCube m_VoxelCube;
	
	/**
	 * One orientation per plane direction. Each direction-based method below picks one of these by
	 * identity comparison with DIR_X, DIR_Y or DIR_Z, so any other object, even an equal one,
	 * raises IllegalArgumentException.
	 */
	private CrossOrientation m_OX;
	private CrossOrientation m_OY;
	private CrossOrientation m_OZ;
	
	/**
	 * If crossRotation mode is active, all planes rotate around the cross point.
	 */
	protected boolean m_CrossRotationMode = false;
	
	/**
	 * m_VoxelCube is assigned only after super returns, so anything reached from the superclass
	 * constructor still sees it as null.
	 */
	public CrossCubeOrientation(VoxelCube voxelCube)
	{
		super(voxelCube);
		
		m_VoxelCube = voxelCube;	
	
		m_OX = new CrossOrientation();
		m_OY = new CrossOrientation();
		m_OZ = new CrossOrientation();	
	}
	
	/**
	 * Read by rotate(Object, double) here to choose cross rotation, and by the CrossOrientation
	 * rotations to pivot on the cross point.
	 */
	public void setCrossRotationMode(boolean crossRotationMode)
	{
		m_CrossRotationMode = crossRotationMode;
	}
	
	public boolean isCrossRotationMode()
	{
		return m_CrossRotationMode;
	}
	
	/**
	 * Resets all three planes; the cross position is left as it is.
	 */
	@Override
	public void resetView()
	{
		m_OX.resetView();
		m_OY.resetView();
		m_OZ.resetView();
	}
	
	/**
	 * Only the stored component changes and no matrix is rebuilt, so the new value takes effect
	 * when a later call reads the cross position.
	 */
	@Override
	public void setCrossX(double crossX)
	{
		m_CrossPosition.x = crossX;
	}
	
	@Override
	public void setCrossY(double crossY)
	{
		m_CrossPosition.y = crossY;
	}
	
	@Override
	public void setCrossZ(double crossZ)
	{
		m_CrossPosition.z = crossZ;
	}
	
	/**
	 * Get the traced cube point corresponding to the cross position.
	 * @return The voxel data coordinates.
	 */
	public Point3d getCrossPositionInData()
	{
		// Only the X plane's mapping is used; the Y and Z planes have their own cross matrices and
		// are not consulted.
		return m_OX.getCrossPositionInData();
	}
	
	
	
	/**
	 * Get the cross-rotated cross position of the given plane, projected to the plane.
	 * @return The crossing point in the screen coordinates in xy plane of the given plane.
	 */
	public Point2d getCrossRotatedCrossPosition(Object dir)
	{
		// Each projection drops the component along the plane's own axis: X keeps (y, z), Y keeps
		// (x, z) and Z keeps (x, y), matching getWidthDir and getHeightDir. Example: a point (4,
		// 7, 9) on the Y plane gives (4, 9).
		if (dir == DIR_X)
		{		
			Point3d pnt = m_OX.getCrossRotatedCrossPosition();
			Point2d proj2d = new Point2d(pnt.y, pnt.z);
			return proj2d;
		}
		else if (dir == DIR_Y)
		{
			Point3d pnt = m_OY.getCrossRotatedCrossPosition();
			Point2d proj2d = new Point2d(pnt.x, pnt.z);
			return proj2d;
		}
		else if (dir == DIR_Z)
		{
			Point3d pnt = m_OZ.getCrossRotatedCrossPosition();
			Point2d proj2d = new Point2d(pnt.x, pnt.y);
			return proj2d;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Runs the point through the chosen plane's unrotatePnt, so it reverses that plane's
	 * getCrossRotatedPnt.
	 */
	public Point3d getUncrossRotatedPnt(Object dir, Point3d unrotPnt)
	{
		if (dir == DIR_X)
		{
			return m_OX.getUncrossRotatedPnt(unrotPnt);
		}
		else if (dir == DIR_Y)
		{
			return m_OY.getUncrossRotatedPnt(unrotPnt);
		}
		else if (dir == DIR_Z)
		{
			return m_OZ.getUncrossRotatedPnt(unrotPnt);
		}
		else
		{
			throw new IllegalArgumentException();
		}	
	}
	
	/**
	 * Reset the view center to the data center for the planes.
	 * @return true if every plane returned true.
	 */
	@Override
	public boolean resetViewCenter()
	{
		// && short-circuits, so once one plane returns false the planes after it are not reset at
		// all.
		return m_OX.resetViewCenter() && m_OY.resetViewCenter() && m_OZ.resetViewCenter();
	}
	
	/**
	 * There is no center, because there are 3 directions
	 */
	@Override
	public Vector3d getCenter()
	{
		return null;
	}
	
	@Override
	public Vector3d getCenter(Object dir)
	{
		if (dir == DIR_X)
		{	
			return m_OX.getCenter();
		}
		else if (dir == DIR_Y)
		{
			return m_OY.getCenter();
		}
		else if (dir == DIR_Z)
		{
			return m_OZ.getCenter();
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Each plane reports its base vector for its own direction, which getPlaneInWorldTfx uses as
	 * the depth axis.
	 */
	@Override
	public Vector3d getBaseVec(Object dir)
	{
		if (dir == DIR_X)
		{	
			return m_OX.getBaseVec(dir);
		}
		else if (dir == DIR_Y)
		{
			return m_OY.getBaseVec(dir);
		}
		else if (dir == DIR_Z)
		{
			return m_OZ.getBaseVec(dir);
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	public CrossOrientation getOrientation(Object dir)
	{
		if (dir == DIR_X)
		{	
			return m_OX;
		}
		else if (dir == DIR_Y)
		{
			return m_OY;
		}
		else if (dir == DIR_Z)
		{
			return m_OZ;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Keys are compared with equals, unlike the identity checks on dir objects; a null key throws
	 * NullPointerException before reaching the error branch.
	 */
	@Override
	public CrossOrientation getOrientation(String moduleKey)
	{
		if (moduleKey.equals("X"))
		{
			return m_OX;
		}
		else if (moduleKey.equals("Y"))
		{
			return m_OY;
		}
		else if (moduleKey.equals("Z"))
		{
			return m_OZ;
		}
		else
		{
			throw new IllegalArgumentException("Wrong moduleKey " + moduleKey);
		}
	}

	/**
	 * getWidth and getHeight below give the same values as getSize(getWidthDir(dir)) and
	 * getSize(getHeightDir(dir)); getPlaneInWorldTfx uses the latter forms, so the two sets must
	 * stay in agreement.
	 */
	@Override
	public int getSize(Object dir)
	{
		if (dir == DIR_X)
		{		
			return m_VoxelCube.getSizeX();
		}
		else if (dir == DIR_Y)
		{
			return m_VoxelCube.getSizeY();
		}
		else if (dir == DIR_Z)
		{
			return m_VoxelCube.getSizeZ();
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * The X plane spans Y by Z, the Y plane X by Z and the Z plane X by Y. The same pairing is
	 * used in getUnrotatedWidthVec, getUnrotatedHeightVec and every 2D projection, so they change
	 * together.
	 */
	@Override
	public Object getWidthDir(Object dir)
	{
		if (dir == DIR_X)
		{		
			return DIR_Y;
		}
		else if (dir == DIR_Y)
		{
			return DIR_X;
		}
		else if (dir == DIR_Z)
		{
			return DIR_X;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public Object getHeightDir(Object dir)
	{
		if (dir == DIR_X)
		{		
			return DIR_Z;
		}
		else if (dir == DIR_Y)
		{
			return DIR_Z;
		}
		else if (dir == DIR_Z)
		{
			return DIR_Y;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public int getWidth(Object dir)
	{
		if (dir == DIR_X)
		{		
			return m_VoxelCube.getSizeY();
		}
		else if (dir == DIR_Y)
		{
			return m_VoxelCube.getSizeX();
		}
		else if (dir == DIR_Z)
		{
			return m_VoxelCube.getSizeX();
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public int getHeight(Object dir)
	{
		if (dir == DIR_X)
		{		
			return m_VoxelCube.getSizeZ();
		}
		else if (dir == DIR_Y)
		{
			return m_VoxelCube.getSizeZ();
		}
		else if (dir == DIR_Z)
		{
			return m_VoxelCube.getSizeY();
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Width axis of the chosen plane after all rotations applied to it; getUnrotatedWidthVec gives
	 * the fixed axis instead.
	 */
	@Override
	public Vector3d getWidthVec(Object dir)
	{
		if (dir == DIR_X)
		{		
			return m_OX.getWidthVec(dir);
		}
		else if (dir == DIR_Y)
		{
			return m_OY.getWidthVec(dir);
		}
		else if (dir == DIR_Z)
		{
			return m_OZ.getWidthVec(dir);
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * A new unit vector on each call along getWidthDir(dir); for example the X plane's width runs
	 * along Y, giving (0, 1, 0).
	 */
	@Override
	public Vec3 getUnrotatedWidthVec(Object dir)
	{
		if (dir == DIR_X)
		{		
			return new Vec3(0, 1, 0);
		}
		else if (dir == DIR_Y)
		{
			return new Vec3(1, 0, 0);
		}
		else if (dir == DIR_Z)
		{
			return new Vec3(1, 0, 0);
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public Vector3d getHeightVec(Object dir)
	{
		if (dir == DIR_X)
		{		
			return m_OX.getHeightVec(dir);
		}
		else if (dir == DIR_Y)
		{
			return m_OY.getHeightVec(dir);
		}
		else if (dir == DIR_Z)
		{
			return m_OZ.getHeightVec(dir);
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public Vec3 getUnrotatedHeightVec(Object dir)
	{
		if (dir == DIR_X)
		{		
			return new Vec3(0, 0, 1);
		}
		else if (dir == DIR_Y)
		{
			return new Vec3(0, 0, 1);
		}
		else if (dir == DIR_Z)
		{
			return new Vec3(0, 1, 0);
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Axis and pivot are read from the dragged plane before it turns, so the other two planes
	 * rotate about the same axis and center it used; reading them afterward could pick up a moved
	 * center.
	 */
	@Override
	public void rotate(Object dir, double da)
	{
		// Cross mode negates the angle on all three calls. The dragged plane turns only its cross
		// frame through rotateCross, while the other two turn their base vectors about its axis.
		if (m_CrossRotationMode) 
		{
			if (dir == DIR_X)
			{		
				Vector3d baseVec = m_OX.getBaseVec(dir);
				Vector3d center = m_OX.getCenter();
				
				m_OX.rotateCross(dir, -da);
				m_OY.rotate(baseVec, center, -da);
				m_OZ.rotate(baseVec, center, -da);
			}
			else if (dir == DIR_Y)
			{
				Vector3d baseVec = m_OY.getBaseVec(dir);
				Vector3d center = m_OY.getCenter();
				
				m_OY.rotateCross(dir, -da);
				m_OX.rotate(baseVec, center, -da);
				m_OZ.rotate(baseVec, center, -da);
			}
			else if (dir == DIR_Z)
			{
				Vector3d baseVec = m_OZ.getBaseVec(dir);
				Vector3d center = m_OZ.getCenter();
				
				m_OZ.rotateCross(dir, -da);
				m_OX.rotate(baseVec, center, -da);
				m_OY.rotate(baseVec, center, -da);
			}
			else
			{
				throw new IllegalArgumentException();
			}	
		}
		else
		{
			// Plain mode: the dragged plane turns its base vectors about its own axis, and the
			// other two follow about that axis through its center.
			if (dir == DIR_X)
			{		
				Vector3d baseVec = m_OX.getBaseVec(dir);
				Vector3d center = m_OX.getCenter();
				
				m_OX.rotate(dir, da);
				m_OY.rotate(baseVec, center, da);
				m_OZ.rotate(baseVec, center, da);
			}
			else if (dir == DIR_Y)
			{
				Vector3d baseVec = m_OY.getBaseVec(dir);
				Vector3d center = m_OY.getCenter();
				
				m_OY.rotate(dir, da);
				m_OX.rotate(baseVec, center, da);
				m_OZ.rotate(baseVec, center, da);
			}
			else if (dir == DIR_Z)
			{
				Vector3d baseVec = m_OZ.getBaseVec(dir);
				Vector3d center = m_OZ.getCenter();
				
				m_OZ.rotate(dir, da);
				m_OX.rotate(baseVec, center, da);
				m_OY.rotate(baseVec, center, da);
			}
			else
			{
				throw new IllegalArgumentException();
			}
		}
	}
	
	/**
	 * Every plane is panned by the same world offset, built from the dragged plane's width and
	 * height vectors, so the three centers keep their relative placement. Example: width vector
	 * (0, 1, 0) with tx 5 moves each center by (0, -5, 0), because CrossOrientation.translate
	 * subtracts.
	 */
	@Override
	public void translate(Object dir, double tx, double ty)
	{
		if (dir == DIR_X)
		{		
			Vector3d unitWidth = m_OX.getWidthVec(dir);
			Vector3d unitHeight = m_OX.getHeightVec(dir);
			
			m_OX.translate(unitWidth, unitHeight, tx, ty);
			m_OY.translate(unitWidth, unitHeight, tx, ty);
			m_OZ.translate(unitWidth, unitHeight, tx, ty);
		}
		else if (dir == DIR_Y)
		{
			Vector3d unitWidth = m_OY.getWidthVec(dir);
			Vector3d unitHeight = m_OY.getHeightVec(dir);
			
			m_OX.translate(unitWidth, unitHeight, tx, ty);
			m_OY.translate(unitWidth, unitHeight, tx, ty);
			m_OZ.translate(unitWidth, unitHeight, tx, ty);
		}
		else if (dir == DIR_Z)
		{
			Vector3d unitWidth = m_OZ.getWidthVec(dir);
			Vector3d unitHeight = m_OZ.getHeightVec(dir);
			
			m_OX.translate(unitWidth, unitHeight, tx, ty);
			m_OY.translate(unitWidth, unitHeight, tx, ty);
			m_OZ.translate(unitWidth, unitHeight, tx, ty);
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Applies the same axis and angle to each plane through the inherited rotate(Vec3, double),
	 * with no cross handling.
	 */
	@Override
	public void rotate(Vec3 axis, double da)
	{
		m_OX.rotate(axis, da);
		m_OY.rotate(axis, da);
		m_OZ.rotate(axis, da);
	}
	
	@Override
	public void translate(Vec3 widthBase, Vec3 heightBase, double tx, double ty)
	{
		m_OX.translate(widthBase, heightBase, tx, ty);
		m_OY.translate(widthBase, heightBase, tx, ty);
		m_OZ.translate(widthBase, heightBase, tx, ty);
	}

	/**
	 * Writes one rotation into all three planes, so any earlier per-plane difference in base
	 * vectors is lost.
	 */
	@Override
	public void setRotation(Vector3d baseVecX, Vector3d baseVecY, Vector3d baseVecZ)
	{
		m_OX.setRotation(baseVecX, baseVecY, baseVecZ);
		m_OY.setRotation(baseVecX, baseVecY, baseVecZ);
		m_OZ.setRotation(baseVecX, baseVecY, baseVecZ);
	}

	@Override
	public void setTranslation(Vector3d centerVec)
	{
		m_OX.setTranslation(centerVec);
		m_OY.setTranslation(centerVec);
		m_OZ.setTranslation(centerVec);
	}

	public void setOrientation(CrossCubeOrientation orient)
	{
		m_OX.setOrientation(orient);
		m_OY.setOrientation(orient);
		m_OZ.setOrientation(orient);
	}

	@Override
	public boolean setOrientation(Vector3d baseX, Vector3d baseY, Vector3d baseZ, Vector3d center)
	{
		// The true result below is returned whatever these calls do, because their results are not
		// checked.
		m_OX.setOrientation(baseX, baseY, baseZ, center);
		m_OY.setOrientation(baseX, baseY, baseZ, center);
		m_OZ.setOrientation(baseX, baseY, baseZ, center);
		
		return true;
	}

	/**
	 * Null is returned. A plane's matrix comes from getRotationMatrix(String) or
	 * getRotationMatrix(Object).
	 */
	@Override
	public RotationMatrix getRotationMatrix()
	{
		return null;
	}
	
	@Override
	public RotationMatrix getRotationMatrix(String moduleKey)
	{
		if (moduleKey.equals("X"))
		{
			return m_OX.getRotationMatrix();
		}
		else if (moduleKey.equals("Y"))
		{
			return m_OY.getRotationMatrix();
		}
		else if (moduleKey.equals("Z"))
		{
			return m_OZ.getRotationMatrix();
		}
		else
		{
			throw new IllegalArgumentException();
		}	
	}
	
	@Override
	public RotationMatrix getRotationMatrix(Object dir)
	{
		if (dir == DIR_X)
		{		
			return m_OX.getRotationMatrix();
		}
		else if (dir == DIR_Y)
		{
			return m_OY.getRotationMatrix();
		}
		else if (dir == DIR_Z)
		{
			return m_OZ.getRotationMatrix();
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * True once any plane has a rotation set; onlyTranslated below, by contrast, needs all three
	 * to agree.
	 */
	@Override
	public boolean rotationSet()
	{
		return m_OX.rotationSet() || m_OY.rotationSet() || m_OZ.rotationSet();
	}
	
	@Override
	public boolean onlyTranslated()
	{
		return m_OX.onlyTranslated() && m_OY.onlyTranslated() && m_OZ.onlyTranslated();
	}
	
	@Override
	public Matrix4d getRotationInWorldTfx4x4()
	{
		return null;
	}
	
	/**
	 * Horizontal screen direction of the cross line: the cross vector along the plane's width
	 * axis, projected to the same component pair as getCrossRotatedCrossPosition. Example: on the
	 * Z plane an unturned cross X (1, 0, 0) gives (1, 0).
	 */
	public Vector2d getHorizontalCrossVec(Object dir)
	{
		if (dir == DIR_X)
		{		
			Vector3d vec = m_OX.getCrossY();
			Vector2d proj2d = new Vector2d(vec.y, vec.z);
			return proj2d;
		}
		else if (dir == DIR_Y)
		{
			Vector3d vec = m_OY.getCrossX();
			Vector2d proj2d = new Vector2d(vec.x, vec.z);
			return proj2d;
		}
		else if (dir == DIR_Z)
		{
			Vector3d vec = m_OZ.getCrossX();
			Vector2d proj2d = new Vector2d(vec.x, vec.y);
			return proj2d;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Same as getHorizontalCrossVec but for the height axis: cross Z for the X and Y planes, cross
	 * Y for the Z plane.
	 */
	public Vector2d getVerticalCrossVec(Object dir)
	{
		if (dir == DIR_X)
		{		
			Vector3d vec = m_OX.getCrossZ();
			Vector2d proj2d = new Vector2d(vec.y, vec.z);
			return proj2d;
		}
		else if (dir == DIR_Y)
		{
			Vector3d vec = m_OY.getCrossZ();
			Vector2d proj2d = new Vector2d(vec.x, vec.z);
			return proj2d;
		}
		else if (dir == DIR_Z)
		{
			Vector3d vec = m_OZ.getCrossY();
			Vector2d proj2d = new Vector2d(vec.x, vec.y);
			return proj2d;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Returns the live cross vector along the plane's own direction, not a copy, so changing it
	 * changes that plane's cross frame.
	 */
	public Vector3d getCrossVec(Object dir)
	{
		if (dir == DIR_X)
		{		
			return m_OX.getCrossX();
		}
		else if (dir == DIR_Y)
		{
			return m_OY.getCrossY();
		}
		else if (dir == DIR_Z)
		{
			return m_OZ.getCrossZ();
		}
		else
		{
			throw new IllegalArgumentException();
		}	
	}
			
	/**
	 * Corner of the slice: from the plane center step back half the width, half the height and
	 * half the depth along the plane's unit vectors, then forward slice steps along the depth
	 * vector. Example: X plane of a 100 x 200 x 50 cube, center (50, 100, 25), uw (0,1,0), uh
	 * (0,0,1), ud (1,0,0) gives uc (0, 0, 0), and slice 30 gives (30, 0, 0).
	 */
	@Override
	public Matrix4d getPlaneInWorldTfx(Object dir, int slice)
	{
		CrossOrientation orientation = getOrientation(dir);
		Vector3d uwv = orientation.getWidthVec(dir);
		Vector3d uhv = orientation.getHeightVec(dir);
		Vector3d udv = orientation.getBaseVec(dir);
		
		Vec3 uw = new Vec3(uwv.x, uwv.y, uwv.z);
		Vec3 uh = new Vec3(uhv.x, uhv.y, uhv.z);
		Vec3 ud = new Vec3(udv.x, udv.y, udv.z);
		
		int w = getSize(getWidthDir(dir));
		int h = getSize(getHeightDir(dir));
		int d = getSize(dir);
		Vec3 center = new Vec3(getCenter(dir));
		Vec3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(d * -0.5));
		uc = uc.add(ud.scale(slice));
		
		// d is passed as maxHeight, so the corner z is mirrored against the depth size of dir.
		return getPlaneInWorldTfx(uc, uw, uh, d);
	}	
	
	/**
	 * Columns 0 and 1 are the width and height vectors with z negated, column 2 is their cross
	 * product and column 3 is the corner with z mirrored. The result is a rigid transform only
	 * when the two given vectors are orthonormal.
	 */
	@Override
	public Matrix4d getPlaneInWorldTfx(Vec3 corner, Vec3 unitWidth, Vec3 unitHeight, int maxHeight)
	{
		Vector3d xvec = new Vector3d();
		xvec.x = unitWidth.x;
		xvec.y = unitWidth.y;
		xvec.z = -unitWidth.z; // Direct transformation from the flipped orientation vectors to the world coordinates

		Vector3d yvec = new Vector3d();
		yvec.x = unitHeight.x;
		yvec.y = unitHeight.y;
		yvec.z = -unitHeight.z; // Direct transformation from the flipped orientation vectors to the world coordinates
		
		Vector3d zvec = new Vector3d();
		// The normal is taken from the already flipped vectors; xvec (1, 0, 0) and yvec (0, 1, 0)
		// give (0, 0, 1).
		zvec.cross(xvec, yvec);
		
		Matrix4d tfx = new Matrix4d();
		tfx.setIdentity();
		
		tfx.m00 = xvec.x;
		tfx.m10 = xvec.y;
		tfx.m20 = xvec.z;
		tfx.m01 = yvec.x;
		tfx.m11 = yvec.y;
		tfx.m21 = yvec.z;
		tfx.m02 = zvec.x;
		tfx.m12 = zvec.y;
		tfx.m22 = zvec.z;
		tfx.m03 = corner.x;
		tfx.m13 = corner.y;
		// With maxHeight 50, a corner z of 0 becomes 49 and a corner z of 49 becomes 0.
		tfx.m23 = (maxHeight - corner.z - 1); // Inverse.z // Vertical slice position

		
		return tfx;
	}
	
	/**
	 * Calculate the implant transformation for the voxel scene.
	 * @param top The top implant point.
	 * @param bottom The bottom implant point.
	 * @param axisRotation The implant axis rotation angle.
	 * @param axisScales The implant scales.
	 * @return The voxel to world coordinates transformation.
	 */
	@Override
	public Matrix4d getImplantInWorldTfx(Point3d top, Point3d bottom, double axisRotation, double[] axisScales)
	{		
		// The implant model's axis starts as +Z, and the translation puts the model origin at top.
		Vector3f initOrientation = new Vector3f(0,0,1);
		Transform3D transform = new Transform3D();
		
		transform.setTranslation(new Vector3f((float)top.x, (float)top.y, (float)top.z));
		
		// The implant's local +Z axis is turned onto the top-to-bottom direction; a zero-length or
		// exactly parallel direction gives a zero cross axis, and an exactly opposite one gets its
		// half turn about X.
		Vector3f orientation = new Vector3f((float)(bottom.x-top.x),(float)(bottom.y-top.y),(float)(bottom.z-top.z));
		// angle is in radians from 0 to pi; with the cross product as axis, the rotation turns +Z
		// onto top-to-bottom. Example: bottom straight along +X from top gives axis (0, 1, 0) and
		// angle pi/2, which takes (0, 0, 1) to (1, 0, 0).
		float angle = orientation.angle(initOrientation);
		Vector3f axis = new Vector3f();
		axis.cross(initOrientation, orientation);
		if (axis.lengthSquared() == 0 && angle > Math.PI / 2)
			axis.set(1, 0, 0);

		AxisAngle4f rotation = new AxisAngle4f(axis.x, axis.y, axis.z, angle);
		transform.setRotation(rotation);
		
		/**
		 * Bring the model to the cube representation.
		 */
		Matrix4d implantTfx = new Matrix4d();
		transform.get(implantTfx);
		
		Matrix4d rotX90 = new Matrix4d();
		rotX90.rotX(Math.PI/2.0);
		
		// mul(implantTfx, m) multiplies on the right, so the last factor acts first on model
		// points: a point is scaled, turned about model Y by axisRotation, turned a quarter turn
		// about X (model Y onto +Z), then aligned and moved to top.
		implantTfx.mul(implantTfx, rotX90);
		
		/**
		 * Rotation around the implant axis (not X,Y,Z)
		 */
		Matrix4d rotY = new Matrix4d();
		rotY.rotY(axisRotation);
		
		implantTfx.mul(implantTfx, rotY);
		
		/**
		 * Scaling	
		 */
		double xsca = axisScales[0];
		// axisScales needs at least three entries; entry 0 scales model X, entry 2 model Y and
		// entry 1 model Z.
		double ysca = axisScales[2];
		double zsca = axisScales[1];
		
		// new Matrix4d() is all zeros, so setting the four diagonal entries gives a pure scale
		// matrix.
		Matrix4d scale = new Matrix4d();
		scale.m00 = xsca;
		scale.m11 = ysca;
		scale.m22 = zsca;
		scale.m33 = 1.0;
		
		implantTfx.mul(implantTfx, scale);
		
		return implantTfx;
	}
	
	/**
	 * Same alignment and placement as getImplantInWorldTfx but with no quarter turn about X and no
	 * scaling. The model's own Z is then the implant axis, so axisRotation is applied about Z.
	 */
	@Override
	public Matrix4d getImplantInWorldTfx2(Point3d top, Point3d bottom, double axisRotation, double[] axisScales)
	{
		Vector3f initOrientation = new Vector3f(0,0,1);
		
		Transform3D transform = new Transform3D();
		
		transform.setTranslation(new Vector3f((float)top.x, (float)top.y, (float)top.z));
		
		Vector3f orientation = new Vector3f((float)(bottom.x-top.x),(float)(bottom.y-top.y),(float)(bottom.z-top.z));
		float angle = orientation.angle(initOrientation);
		Vector3f axis = new Vector3f();
		axis.cross(initOrientation, orientation);
		if (axis.lengthSquared() == 0 && angle > Math.PI / 2)
			axis.set(1, 0, 0);
		
		AxisAngle4f rotation = new AxisAngle4f(axis.x, axis.y, axis.z, angle);
		transform.setRotation(rotation);
		
		Matrix4d implantTfx = new Matrix4d();
		transform.get(implantTfx);
		
		/**
		 * Rotation around the implant axis (not X,Y,Z)
		 */
		Matrix4d rotZ = new Matrix4d();
		rotZ.rotZ(axisRotation);
		
		implantTfx.mul(implantTfx, rotZ);
		
		return implantTfx;
	}
	
	/**
	 * True if any plane has a cross rotation; the crop offsets below then become zero.
	 */
	@Override
	public boolean crossRotated()
	{
		return m_OX.crossRotated() || m_OY.crossRotated() || m_OZ.crossRotated();
	}
	
	/**
	 * While no plane is cross-rotated, the X plane's offset is used for every dir; any cross
	 * rotation gives 0.
	 */
	@Override
	public double getCropOffsetX(Object dir)
	{
		if (!crossRotated())
		{
			return m_OX.getCropOffsetX(dir);
		}
		else
		{
			return 0;
		}
	}
	
	@Override
	public double getCropOffsetY(Object dir)
	{
		if (!crossRotated())
		{
			return m_OX.getCropOffsetY(dir);
		}
		else
		{
			return 0;
		}
	}
	
	
	/**
	 * Orientation of one plane extended with a cross frame: three cross vectors and a cross
	 * center, combined in m_CrossRotMatrix. The cross position goes through the cross matrix first
	 * and then through the orientation's m_RotMatrix. It is non-static, so each instance belongs
	 * to an enclosing CrossCubeOrientation.
	 */
	public class CrossOrientation extends Orientation
	{	
		/**
		 * The cross frame starts as the identity axes. rotateCross turns these vectors in place,
		 * so a vector handed in through setCrossVecX and the like is itself changed.
		 */
		protected Vector3d m_CrossX = new Vector3d(1, 0, 0);
		protected Vector3d m_CrossY = new Vector3d(0, 1, 0);
		protected Vector3d m_CrossZ = new Vector3d(0, 0, 1);
		
		/**
		 * Rebuilt from scratch by updateCrossMatrix. The cross setters only store values, so
		 * callers must run updateCrossMatrix afterward, as setView does.
		 */
		protected RotationMatrix m_CrossRotMatrix;
		
		/**
		 * Pivot handed to the cross matrix; resetView places it at the cube middle.
		 */
		public Vector3d m_CrossCenter = new Vector3d(0, 0, 0);
		
		public CrossOrientation()
		{
			super();
			
			m_CrossRotMatrix = new RotationMatrix();
		}

		/**
		 * Rotate the cross vectors around the cross axis of the given direction and move the cross center
		 * around the cross point.
		 * @param dir The direction of the rotation axis.
		 * @param da The rotation angle.
		 */
		public void rotateCross(Object dir, double da)
		{
			// The axis is this plane's cross vector for dir, which the rotation leaves unchanged.
			Vector3d axis = getBaseCrossVec(dir);
			AxisAngle4d rotation = new AxisAngle4d(axis.x, axis.y, axis.z, da);
			
			Matrix4d newMat = new Matrix4d();
			newMat.setIdentity();
			newMat.setRotation(rotation);	
			
			Matrix3d rmat = new Matrix3d();
			newMat.getRotationScale(rmat);
			
			rmat.transform(m_CrossX);
			rmat.transform(m_CrossY);
			rmat.transform(m_CrossZ);

			/**
			 * Rotate the cross center around the cross point.
			 */		
			Point3d rotCross = new Point3d(m_CrossPosition);
			
			// The pivot is the cross position mapped through the cross matrix before it is
			// rebuilt, so it reflects the previous cross rotation.
			rotCross = m_CrossRotMatrix.rotatePnt(rotCross);
			
			// Turns the cross center about that pivot as c' = R(c - p) + p. Example: p (10, 0, 0),
			// c (20, 0, 0) and 90 degrees about Z give (10, 0, 0), then (0, 10, 0), then c' (10,
			// 10, 0).
			m_CrossCenter.sub(rotCross);
			rmat.transform(m_CrossCenter);
			m_CrossCenter.add(rotCross);
			
			// Without this rebuild, later mappings would still use the old vectors and center.
			updateCrossMatrix();
		}
		
		/**
		 * Makes this plane follow a rotation started on another plane, whose axis and center are
		 * passed in; base vectors turn in place by the same matrix.
		 */
		public void rotate(Vector3d axis, Vector3d rotCenter, double da)
		{
			AxisAngle4d rotation = new AxisAngle4d(axis.x, axis.y, axis.z, da);
			Matrix4d newMat = new Matrix4d();
			newMat.setIdentity();
			newMat.setRotation(rotation);	
			
			Matrix3d rmat = new Matrix3d();
			newMat.getRotationScale(rmat);
			
			rmat.transform(m_BaseX);
			rmat.transform(m_BaseY);
			rmat.transform(m_BaseZ);
			
			/**
			 * If the m_RotateAroundCrossMode is inactive and crossRotationMode not active, rotate the center
			 * around the given rotation center, otherwise around the cross point.
			 */
			if (!m_RotateAroundCrossMode && !m_CrossRotationMode)
			{
				// rotCenter is copied, so the caller's vector is unchanged while m_Center is
				// shifted, rotated and shifted back.
				Point3d center = new Point3d(rotCenter);
				
				m_Center.sub(center);
				rmat.transform(m_Center);
				m_Center.add(center);
			}
			else
			{
				// The cross pivot passes through both the cross matrix and the current view
				// matrix, the same chain as getCrossPositionInData, all before updateMatrix runs.
				Point3d rotCross = new Point3d(m_CrossPosition);
				rotCross = m_CrossRotMatrix.rotatePnt(rotCross); // crossScreen
				rotCross = m_RotMatrix.rotatePnt(rotCross); // crossImage
				
				m_Center.sub(rotCross);
				rmat.transform(m_Center);
				m_Center.add(rotCross);
			}
	
			updateMatrix();
		}
		
		/**
		 * Turns the plane about its own base vector for dir. There is no outside pivot, so with
		 * both modes off m_Center stays where it is.
		 */
		@Override
		public void rotate(Object dir, double da)
		{
			Vector3d axis = getBaseVec(dir);
			AxisAngle4d rotation = new AxisAngle4d(axis.x, axis.y, axis.z, da);
			Matrix4d newMat = new Matrix4d();
			newMat.setIdentity();
			newMat.setRotation(rotation);	
			
			Matrix3d rmat = new Matrix3d();
			newMat.getRotationScale(rmat);
			
			rmat.transform(m_BaseX);
			rmat.transform(m_BaseY);
			rmat.transform(m_BaseZ);
			
			/**
			 * If the m_RotateAroundCrossMode or crossRotationMode is active, rotate the center around the cross point.
			 */
			if (m_RotateAroundCrossMode || m_CrossRotationMode)
			{
				Point3d rotCross = new Point3d(m_CrossPosition);
				rotCross = m_CrossRotMatrix.rotatePnt(rotCross); // crossScreen
				rotCross = m_RotMatrix.rotatePnt(rotCross); // crossImage
				
				m_Center.sub(rotCross);
				rmat.transform(m_Center);
				m_Center.add(rotCross);
			}
		
			updateMatrix();
		}
		
		/**
		 * Moves the center against the drag: m_Center -= dw * unitWidth + dh * unitHeight.
		 * Example: unitWidth (1, 0, 0), dw 3 and dh 0 move the center x by -3.
		 */
		public void translate(Vector3d unitWidth, Vector3d unitHeight, double dw, double dh)
		{	
			Vector3d tmp = new Vector3d(unitWidth);
			tmp.scale(-dw);
			m_Center.add(tmp);
			
			tmp = new Vector3d(unitHeight);
			tmp.scale(-dh);		
			m_Center.add(tmp);

			updateMatrix();
		}
		
		@Override
		public void resetView()
		{
			super.resetView();
					
			// New objects are assigned rather than reset in place, so vectors handed out earlier
			// by getCrossX and the others keep their old values.
			m_CrossX = new Vector3d(1, 0, 0);
			m_CrossY = new Vector3d(0, 1, 0);
			m_CrossZ = new Vector3d(0, 0, 1);
			m_CrossCenter = new Vector3d(0, 0, 0);
			
			if (m_VoxelCube != null)
			{
				double sizex = m_VoxelCube.getSizeX();
				double sizey = m_VoxelCube.getSizeY();
				double sizez = m_VoxelCube.getSizeZ();
				// Example: a 100 x 200 x 50 cube gives (50, 100, 25); getView compares against
				// this same value before saving the center.
				m_CrossCenter.set(sizex/2.0, sizey/2.0, sizez/2.0);
			}
			
			updateCrossMatrix();
		}
		
		protected void updateCrossMatrix()
		{
			// A new matrix is built on each call from the cube's half sizes, then given the cross
			// vectors and a copy of the cross center, so later edits to m_CrossCenter do not reach
			// it until the next call.
			m_CrossRotMatrix = new RotationMatrix(new Vector3d(m_VoxelCube.getSizeX()/2.0, m_VoxelCube.getSizeY()/2.0, m_VoxelCube.getSizeZ()/2.0));
			m_CrossRotMatrix.setRotation(m_CrossX, m_CrossY, m_CrossZ, new Vector3d(m_CrossCenter.x, m_CrossCenter.y, m_CrossCenter.z));
		}
		
		public boolean crossRotated()
		{
			boolean crossRotated = false;
			if (m_CrossRotMatrix.rotationSet() && !m_CrossRotMatrix.onlyTranslated())
			{
				crossRotated = true;
			}
			return crossRotated;
		}
		
		public Vector3d getCrossX()
		{
			return m_CrossX;
		}
		
		public Vector3d getCrossY()
		{
			return m_CrossY;
		}
		
		public Vector3d getCrossZ()
		{
			return m_CrossZ;
		}
		
		/**
		 * Stores the given vector without copying and does not rebuild the cross matrix.
		 */
		public void setCrossVecX(Vector3d crossX)
		{
			m_CrossX = crossX;
		}
		
		public void setCrossVecY(Vector3d crossY)
		{
			m_CrossY = crossY;
		}
		
		public void setCrossVecZ(Vector3d crossZ)
		{
			m_CrossZ = crossZ;
		}
		
		public void setCrossCenter(Vector3d center)
		{
			m_CrossCenter = center;
		}
		
		public Vector3d getBaseCrossVec(Object dir)
		{
			if (dir == CubeOrientation.DIR_X)
			{		
				return m_CrossX;
			}
			else if (dir == CubeOrientation.DIR_Y)
			{
				return m_CrossY;
			}
			else if (dir == CubeOrientation.DIR_Z)
			{
				return m_CrossZ;
			}
			else
			{
				throw new IllegalArgumentException();
			}
		}
		
		/**
		 * Works on a copy, so m_CrossPosition itself is not changed by the mapping.
		 */
		public Point3d getCrossRotatedCrossPosition()
		{
			Point3d pnt = new Point3d(m_CrossPosition);
			pnt = m_CrossRotMatrix.rotatePnt(pnt);
			return pnt;
		}
		
		public Point3d getCrossRotatedPnt(Point3d unrotPnt)
		{
			Point3d pnt = new Point3d(unrotPnt);
			pnt = m_CrossRotMatrix.rotatePnt(pnt);
			return pnt;
		}
		
		public Point3d getUncrossRotatedPnt(Point3d unrotPnt)
		{
			Point3d pnt = new Point3d(unrotPnt);
			pnt = m_CrossRotMatrix.unrotatePnt(pnt);
			return pnt;
		}
		
		/**
		 * Get the traced data point corresponding to the cross position.
		 * @return The voxel data coordinates.
		 */
		public Point3d getCrossPositionInData()
		{
			// Cross matrix first, then the plane's view matrix; rotate uses the same chain for its
			// pivot.
			Point3d crossInData = m_CrossRotMatrix.rotatePnt(new Point3d(m_CrossPosition));
			crossInData = m_RotMatrix.rotatePnt(crossInData);
			return crossInData;
		}
		
		/**
		 * Check if the given orientation matches this one.
		 * @param o A CrossOrientation
		 * @return true if the orientation matches.
		 */
		public boolean hasSameOrientation(CrossOrientation o)
		{
			// Exact component equality on base vectors, center, cross vectors and cross center,
			// stopping at the first mismatch. Any floating-point drift counts as a difference, and
			// the cross position is not compared.
			boolean sameOrientation = true;
			
			if (!m_BaseX.equals(o.m_BaseX))
			{
				sameOrientation = false;
			}			
			else if (!m_BaseY.equals(o.m_BaseY))
			{
				sameOrientation = false;
			}			
			else if (!m_BaseZ.equals(o.m_BaseZ))
			{
				sameOrientation = false;
			}
			else if (!m_Center.equals(o.m_Center))
			{
				sameOrientation = false;
			}
			else if (!m_CrossX.equals(o.m_CrossX))
			{
				sameOrientation = false;
			}
			else if (!m_CrossY.equals(o.m_CrossY))
			{
				sameOrientation = false;
			}
			else if (!m_CrossZ.equals(o.m_CrossZ))
			{
				sameOrientation = false;
			}
			else if (!m_CrossCenter.equals(o.m_CrossCenter))
			{
				sameOrientation = false;
			}
			
			return sameOrientation;
		}
		
		@Override
		public CView3d getView(AbstractUI container)
		{
			View3d view = new View3d();
			
			// Level, window and gamma come from the cube, so every plane's view carries the same
			// values.
			view.setViewLevel(m_VoxelCube.getLevelValue());
			view.setViewWindow(m_VoxelCube.getWindowValue());
			
			view.setViewGamma(m_VoxelCube.getGammaValue());
			if (view.getViewGamma() <= 0.01)			
				view.setViewGamma(1.0);
				
			// A null container, as getOrganizedView passes, leaves the slice positions unset.
			if (container != null)
			{
				view.setSliceX(container.getSlice(CubeOrientation.DIR_X));
				view.setSliceY(container.getSlice(CubeOrientation.DIR_Y));
				view.setSliceZ(container.getSlice(CubeOrientation.DIR_Z));	
			}
			
			view.setCenterX(m_Center.x);
			view.setCenterY(m_Center.y);
			view.setCenterZ(m_Center.z);
			
			view.setBaseXX(m_BaseX.x);
			view.setBaseXY(m_BaseX.y);
			view.setBaseXZ(m_BaseX.z);
			
			view.setBaseYX(m_BaseY.x);
			view.setBaseYY(m_BaseY.y);
			view.setBaseYZ(m_BaseY.z);
			
			view.setBaseZX(m_BaseZ.x);
			view.setBaseZY(m_BaseZ.y);
			view.setBaseZZ(m_BaseZ.z);
			 
			// Attribute types 32-43 hold the cross vectors and the cross center, x/y/z components each.
			CView3d cview = new CView3d(view);
			// Each cross vector is written only when it differs exactly from its identity axis,
			// three attributes at a time. setView reads them back through CView3d's CROSS_*
			// constants, so those constants and these numbers have to agree.
			if (!m_CrossX.equals(new Vector3d(1, 0, 0)))
			{
				ViewAttrib attribX = new ViewAttrib();
				attribX.setAttribType(32);
				attribX.setDoubleValue(m_CrossX.x);
				cview.addViewAttribute(attribX);
				
				ViewAttrib attribY = new ViewAttrib();
				attribY.setAttribType(33);
				attribY.setDoubleValue(m_CrossX.y);
				cview.addViewAttribute(attribY);
				
				ViewAttrib attribZ = new ViewAttrib();
				attribZ.setAttribType(34);
				attribZ.setDoubleValue(m_CrossX.z);
				cview.addViewAttribute(attribZ);
			}
			
			if (!m_CrossY.equals(new Vector3d(0, 1, 0)))
			{
				ViewAttrib attribX = new ViewAttrib();
				attribX.setAttribType(35);
				attribX.setDoubleValue(m_CrossY.x);
				cview.addViewAttribute(attribX);
				
				ViewAttrib attribY = new ViewAttrib();
				attribY.setAttribType(36);
				attribY.setDoubleValue(m_CrossY.y);
				cview.addViewAttribute(attribY);
				
				ViewAttrib attribZ = new ViewAttrib();
				attribZ.setAttribType(37);
				attribZ.setDoubleValue(m_CrossY.z);
				cview.addViewAttribute(attribZ);
			}
			
			if (!m_CrossZ.equals(new Vector3d(0, 0, 1)))
			{
				ViewAttrib attribX = new ViewAttrib();
				attribX.setAttribType(38);
				attribX.setDoubleValue(m_CrossZ.x);
				cview.addViewAttribute(attribX);
				
				ViewAttrib attribY = new ViewAttrib();
				attribY.setAttribType(39);
				attribY.setDoubleValue(m_CrossZ.y);
				cview.addViewAttribute(attribY);
				
				ViewAttrib attribZ = new ViewAttrib();
				attribZ.setAttribType(40);
				attribZ.setDoubleValue(m_CrossZ.z);
				cview.addViewAttribute(attribZ);
			}
			
			double sizex = m_VoxelCube.getSizeX();
			double sizey = m_VoxelCube.getSizeY();
			double sizez = m_VoxelCube.getSizeZ();
			
			// This default must match the one resetView sets: setView resets before applying
			// attributes, so an omitted center falls back to that same value.
			if (!m_CrossCenter.equals(new Vector3d(sizex/2.0, sizey/2.0, sizez/2.0)))
			{
				ViewAttrib attribX = new ViewAttrib();
				attribX.setAttribType(41);
				attribX.setDoubleValue(m_CrossCenter.x);
				cview.addViewAttribute(attribX);
				
				ViewAttrib attribY = new ViewAttrib();
				attribY.setAttribType(42);
				attribY.setDoubleValue(m_CrossCenter.y);
				cview.addViewAttribute(attribY);
				
				ViewAttrib attribZ = new ViewAttrib();
				attribZ.setAttribType(43);
				attribZ.setDoubleValue(m_CrossCenter.z);
				cview.addViewAttribute(attribZ);
			}
			
			return cview;
		}
		
		@Override
		public String toString()
		{
			Point3d crossRotCrossPos = getCrossRotatedPnt(new Point3d(m_CrossPosition));
			Point3d crossInData = getRotationMatrix().rotatePnt(crossRotCrossPos);
			
			return "base vectors:" + "\n" +
					m_BaseX + "\n" +
					m_BaseY + "\n" +
					m_BaseZ + "\n" +
					"center:" + "\n" +
					m_Center + " Cross Center " + m_CrossCenter + " rotated cross point " + getCrossRotatedCrossPosition() +
					" cross rotated cross position (screen coords) " + crossRotCrossPos +
					" cross position in data " + crossInData;
		}
	}
	
	/**
	 * Organize the order of the sub views according to the display orientation.
	 * View types 8, 9 and 10 mark the X, Y and Z child views.
	 */
	public CView3d getOrganizedView(String moduleKey)
	{
		// The module's own plane becomes the main view; each other plane is added as a typed sub
		// view with an empty name only when its orientation differs.
		if (moduleKey.equals("X"))
		{
			CView3d cview = m_OX.getView(null);
			if (!m_OY.hasSameOrientation(m_OX))
			{			
				CView3d view = m_OY.getView(null);
				view.setViewType(9);
				view.setViewName("");
				cview.addSubView(view);
			}
			
			if (!m_OZ.hasSameOrientation(m_OX))
			{
				CView3d view = m_OZ.getView(null);
				view.setViewType(10);
				view.setViewName("");
				cview.addSubView(view);		
			}
			
			return cview;
		}
		else if (moduleKey.equals("Y"))
		{
			CView3d cview = m_OY.getView(null);
			if (!m_OX.hasSameOrientation(m_OY))
			{
				CView3d view = m_OX.getView(null);
				view.setViewType(8);
				view.setViewName("");
				cview.addSubView(view);
			}
			
			if (!m_OZ.hasSameOrientation(m_OY))
			{
				CView3d view = m_OZ.getView(null);
				view.setViewType(10);
				view.setViewName("");
				cview.addSubView(view);		
			}
			
			return cview;
		}
		else if (moduleKey.equals("Z"))
		{
			CView3d cview = m_OZ.getView(null);
			if (!m_OY.hasSameOrientation(m_OZ))
			{
				CView3d view = m_OY.getView(null);
				view.setViewType(9);
				view.setViewName("");
				cview.addSubView(view);
			}
			
			if (!m_OX.hasSameOrientation(m_OZ))
			{
				CView3d view = m_OX.getView(null);
				view.setViewType(8);
				view.setViewName("");
				cview.addSubView(view);		
			}
			
			return cview;
		}
		else
		{
			throw new IllegalArgumentException();
		}
		
	}
	
	@Override
	public String toString()
	{
		return "\n" + m_OX.toString() + " \n" + m_OY.toString() + "\n" + m_OZ.toString() +
				"\ncross position:\n" + m_CrossPosition; 
	}

	@Override
	public CView3d getView(AbstractUI container)
	{
		// The Z plane is the main view here, with X and Y as sub views when they differ; unlike
		// getOrganizedView, the container is passed so slices are filled in.
		CView3d cview = m_OZ.getView(container);
			
		if (!m_OX.hasSameOrientation(m_OZ))
		{
			CView3d view = m_OX.getView(container);
			view.setViewType(8);
			view.setViewName("");
			cview.addSubView(view);		
		}
		
		if (!m_OY.hasSameOrientation(m_OZ))
		{
			CView3d view = m_OY.getView(container);
			view.setViewType(9);
			view.setViewName("");
			cview.addSubView(view);	
		}
		
		return cview;
	}

	@Override
	public void setView(CView3d cview)
	{
		// Sub views are matched by type 8, 9 or 10, and other types are ignored. If two sub views
		// share a type, the later one wins, since each call resets the plane first.
		if (cview.hasSubViews())
		{
			boolean xSet = false;
			boolean ySet = false;
			boolean zSet = false;
			 
			LinkedList<CView3d> subViews = cview.getSubViews();
			for (CView3d subView : subViews)
			{
				int type = subView.getViewType();
				if (type == 8)
				{
					setView(subView, m_OX);
					xSet = true;
				}
				else if (type == 9)
				{
					setView(subView, m_OY);
					ySet = true;
				}
				else if (type == 10)
				{
					setView(subView, m_OZ);
					zSet = true;
				}
			}
			
			/**
			 * Orientations without their own sub view use the main view.
			 */
			if (!xSet)
			{
				setView(cview, m_OX);
			}
			
			if (!ySet)
			{
				setView(cview, m_OY);
			}
			
			if (!zSet)
			{
				setView(cview, m_OZ);
			}
		}
		else
		{
			// With no sub views, all three planes get the same main view.
			setView(cview, m_OX);
			setView(cview, m_OY);
			setView(cview, m_OZ);
		}
	}
	
	
	private void setView(CView3d cview, CrossOrientation crossOrientation)
	{
		// Resetting first makes values absent from the view fall back to defaults instead of
		// keeping earlier state.
		crossOrientation.resetView();
		
		View3d view = cview.getView3d();		
		Vector3d baseX = new Vector3d(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
		Vector3d baseY = new Vector3d(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
		Vector3d baseZ = new Vector3d(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
		Vector3d center = new Vector3d(view.getCenterX(), view.getCenterY(), view.getCenterZ());
		
		crossOrientation.setRotation(baseX, baseY, baseZ);
		crossOrientation.setTranslation(center);
		
		// Once the X component is present, the Y and Z components are read without a null check,
		// relying on getView writing all three together.
		ViewAttrib viewAttr = cview.getViewAttribute(CView3d.CROSS_VECX_X);
		if (viewAttr != null)
		{
			double cx = viewAttr.getDoubleValue();
			
			viewAttr = cview.getViewAttribute(CView3d.CROSS_VECX_Y);
			double cy = viewAttr.getDoubleValue();
			
			viewAttr = cview.getViewAttribute(CView3d.CROSS_VECX_Z);
			double cz = viewAttr.getDoubleValue();
			
			Vector3d crossX = new Vector3d(cx, cy, cz);
			crossOrientation.setCrossVecX(crossX);
		}
	
		viewAttr = cview.getViewAttribute(CView3d.CROSS_VECY_X);
		if (viewAttr != null)
		{
			double cx = viewAttr.getDoubleValue();
			
			viewAttr = cview.getViewAttribute(CView3d.CROSS_VECY_Y);
			double cy = viewAttr.getDoubleValue();
			
			viewAttr = cview.getViewAttribute(CView3d.CROSS_VECY_Z);
			double cz = viewAttr.getDoubleValue();
			
			Vector3d crossY = new Vector3d(cx, cy, cz);
			crossOrientation.setCrossVecY(crossY);
		}
		
		viewAttr = cview.getViewAttribute(CView3d.CROSS_VECZ_X);
		if (viewAttr != null)
		{
			double cx = viewAttr.getDoubleValue();
			
			viewAttr = cview.getViewAttribute(CView3d.CROSS_VECZ_Y);
			double cy = viewAttr.getDoubleValue();
			
			viewAttr = cview.getViewAttribute(CView3d.CROSS_VECZ_Z);
			double cz = viewAttr.getDoubleValue();
			
			Vector3d crossZ = new Vector3d(cx, cy, cz);
			crossOrientation.setCrossVecZ(crossZ);
		}
		
		viewAttr = cview.getViewAttribute(CView3d.CROSS_CENTER_X);
		if (viewAttr != null)
		{
			double cx = viewAttr.getDoubleValue();
			viewAttr = cview.getViewAttribute(CView3d.CROSS_CENTER_Y);
			double cy = viewAttr.getDoubleValue();
			viewAttr = cview.getViewAttribute(CView3d.CROSS_CENTER_Z);
			double cz = viewAttr.getDoubleValue();
			
			Vector3d crossCenter = new Vector3d(cx, cy, cz);
			crossOrientation.setCrossCenter(crossCenter);
		}

		// The cross matrix is rebuilt once, after every cross vector and the center are stored,
		// because the setters do not rebuild it.
		crossOrientation.updateCrossMatrix();
	}
}
