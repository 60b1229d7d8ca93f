/*
 * Maps 3D points between a reference frame and a placed frame. The forward path subtracts
 * m_RefCenter, multiplies by m_RotationMatrix and adds m_Center; the reverse path subtracts
 * m_Center, applies m_UnrotationMatrix and adds m_RefCenter. setRotation builds all three matrices
 * from three axis vectors and a center, so the transform methods use identity-based defaults until
 * it runs. The "rend" matrix repeats the forward mapping with z mirrored about the plane z =
 * m_RefCenter.z, and flip applies that same mirror in place. rotateImplantPoint stands apart: it
 * derives two angles from three points and leaves its matrices in the public xRot and yRot fields.
 */
package torrotor.implant;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.panoramic.tools.RxMatrixImplant;
import torrotor.ui.Vec3;

public class RotationMatrix {
	/**
	 * Selects which per-list transform rotateVecPoints3D applies before it flips the result.
	 */
	public enum Operation{
		ROTATE,
		UNROTATE,
		REND_ROTATE
	};
	
	/**
	 * xRot and yRot are replaced on every rotateImplantPoint call that gets past its early return,
	 * and after it returns they hold the inverted matrices.
	 */
	public RxMatrixImplant xRot = new RxMatrixImplant();
	public RxMatrixImplant yRot = new RxMatrixImplant();
	public RxMatrixImplant zRot = new RxMatrixImplant();

	/**
	 * Added after rotating and subtracted before unrotating. For example, with an identity
	 * rotation, m_RefCenter (0,0,0) and m_Center (10,0,0), the point (1,2,3) maps to (11,2,3) and
	 * back to (1,2,3).
	 */
	Vector3d m_Center         = new Vector3d();                // Center of the rotation points
	Vector3d m_RefCenter      = new Vector3d();
	/**
	 * setRotation compares its axis arguments against these unit axes to detect "no rotation".
	 */
	Vector3d m_RefX           = new Vector3d(1.0, 0.0, 0.0);   // x axis of original coordinate system
	Vector3d m_RefY           = new Vector3d(0.0, 1.0, 0.0);   // y axis of original coordinate system
	Vector3d m_RefZ           = new Vector3d(0.0, 0.0, 1.0);   // z axis of original coordinate system

	public Matrix3d  m_RotationMatrix   = new Matrix3d();	
	public Matrix3d  m_UnrotationMatrix = new Matrix3d();             
	/**
	 * diag(1,1,-1) negates the z offset, so even before setRotation the rend methods give the
	 * forward mapping mirrored about z = m_RefCenter.z.
	 */
	public Matrix3d  m_RendRotationMatrix = new Matrix3d(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, -1.0);
	private boolean  m_CCWRotationSet  = false;
	/**
	 * Set by setRotation when the axes differ from the reference axes or the center moves;
	 * m_OnlyTranslated marks the case where only the center moved.
	 */
	private boolean  m_RotationSet     = false;
	private boolean  m_OnlyTranslated  = false;
	
	/**
	 * Both fields receive the same Vector3d object, so a change made through one is seen through
	 * the other until setCenter or setRotation replaces m_Center.
	 */
	public RotationMatrix(Vector3d refCenter)
	{
		m_RefCenter = refCenter;
		m_Center = refCenter;
		
		m_RotationMatrix.setIdentity();
		m_UnrotationMatrix.setIdentity();
	}
	
	/**
	 * Both centers stay at the origin from the field initialisers, so rotations are about (0,0,0)
	 * with no shift.
	 */
	public RotationMatrix()
	{
		m_RotationMatrix.setIdentity();
		m_UnrotationMatrix.setIdentity();
	}
	
	
	/**
	 * The getters return the live matrix objects, not copies; setRotation's mul updates
	 * m_RotationMatrix and m_RendRotationMatrix in place, but it always replaces
	 * m_UnrotationMatrix with a new object.
	 */
	public Matrix3d getRotationMatrix()
	{
		return m_RotationMatrix;
	}
	
	public Matrix3d getUnrotationMatrix()
	{
		return m_UnrotationMatrix;
	}
	
	public Matrix3d getRendrotationMatrix()
	{
		return m_RendRotationMatrix;
	}
	
	/**
	 * Stores the caller's reference and leaves the flags and matrices unchanged.
	 */
	public void setCenter(Vector3d center)
	{
		m_Center = center;
	}
	
	public boolean rotationSet()
	{
		return m_RotationSet;
	}
	
	public boolean onlyTranslated()
	{
		return m_OnlyTranslated;
	}
	
	public Vector3d getCenter()
	{
		return m_Center;
	}
	
	public Vector3d getRefCenter()
	{
		return m_RefCenter;
	}
	
	/**
	 * Returns, relative to basePnt, the point obtained by applying the inverted yRot and then the
	 * inverted xRot to the old direction. The angles come from how the new direction sits against
	 * the x and y axes, and upperMoves picks the sign of the y angle.
	 */
	public Point3d rotateImplantPoint(Point3d basePnt, Point3d oldPnt, Point3d newPnt, boolean upperMoves)
	{
		// Identical points give null, so callers must handle a null result.
		if(oldPnt.equals(newPnt))
			return null;
		
		Point3d testPnt, iPnt;
		Vector3d axisX = new Vector3d(1.0, 0.0, 0.0);
		Vector3d axisY = new Vector3d(0.0, 1.0, 0.0);

		Vector3d newDir = new Vector3d(newPnt);
		newDir.sub(new Vector3d(basePnt));
		Vector3d oldDir = new Vector3d(oldPnt);
		oldDir.sub(new Vector3d(basePnt));
		Vector3d newDir2 = new Vector3d(newDir);
		// Both points must differ from basePnt; a zero length makes 1.0/length infinite and the
		// normalised components NaN.
		newDir2.scale(1.0 / newDir.length());
		Vector3d oldDir2 = new Vector3d(oldDir);
		oldDir2.scale(1.0 / oldDir.length());
		// dot is the cosine between the old and new directions. It is used only below, where a
		// value under -0.995 (more than roughly 174 degrees apart) selects a negated x angle.
		double dot = newDir2.x * oldDir2.x + newDir2.y * oldDir2.y + newDir2.z * oldDir2.z;
		double angX, angY, angleXtoNew, angleYtoNew;
		boolean negateX = false, negateY = false;
		
		double ninty = Math.PI / 2.0;
		angleXtoNew = axisX.angle(newDir);
		angleYtoNew = axisY.angle(newDir);
		
		// Both angles at exactly pi/2 means newDir has no x or y part, so a fixed tiny angle
		// replaces the acos formula.
		if(angleXtoNew == ninty && angleYtoNew == ninty)
			angX = 0.0001;
		else
		{
			// Roughly, negateX is set when newDir.y is not positive, and also when x is negative,
			// y is positive and the directions are nearly opposite without upperMoves. negateY is
			// set when upperMoves matches newDir.x being non-positive.
			if(angleXtoNew >= ninty)
			{
				if(angleYtoNew >= ninty)
				{
					negateX = true;
					if(upperMoves)
						negateY = true;
				}
				else
				{
					if(upperMoves)
						negateY = true;
					
					else
						if(dot < -0.995)
							negateX = true;							
				}
			}
			else
			{
				if(angleYtoNew >= ninty)
				{
					negateX = true;
					if(!upperMoves)
						negateY = true;
				}
				else
				{
					if(!upperMoves)
						negateY = true;
				}
			}
			
			// The angle is measured in the y-z plane from the z axis and lies in [0, pi]. For
			// example, newDir (0,1,1) gives acos(1/sqrt(2)) = pi/4, and (0,1,-1) gives 3pi/4.
			angX = Math.acos(newDir.z / Math.sqrt((newDir.y * newDir.y + newDir.z * newDir.z)));
			if(negateX)
				angX *= -1.0;
		}
		Vector3d newDirXrot = new Vector3d();
		xRot = new RxMatrixImplant();
		xRot.rotX(angX);
		
		// newDir is multiplied by xRot element by element, and that result is compared against
		// oldDir.
		newDirXrot.x = xRot.m_00 * newDir.x + xRot.m_01 * newDir.y + xRot.m_02 * newDir.z;
		newDirXrot.y = xRot.m_10 * newDir.x + xRot.m_11 * newDir.y + xRot.m_12 * newDir.z;
		newDirXrot.z = xRot.m_20 * newDir.x + xRot.m_21 * newDir.y + xRot.m_22 * newDir.z;
		// vecmath's angle returns a value in [0, pi], so the sign has to come from negateY.
		angY = newDirXrot.angle(oldDir);
		if(negateY)
			angY *= -1.0;
		
		yRot = new RxMatrixImplant();
		yRot.rotY(angY);

		// The inverses are applied to oldDir in the order yRot first, then xRot. basePnt is never
		// added back, so the result is an offset from it.
		yRot.invert();
		xRot.invert();
			
		testPnt = new Point3d();
		testPnt.x = yRot.m_00 * oldDir.x + yRot.m_01 * oldDir.y + yRot.m_02 * oldDir.z;
		testPnt.y = yRot.m_10 * oldDir.x + yRot.m_11 * oldDir.y + yRot.m_12 * oldDir.z;
		testPnt.z = yRot.m_20 * oldDir.x + yRot.m_21 * oldDir.y + yRot.m_22 * oldDir.z;
	
		iPnt = new Point3d();
		iPnt.x = xRot.m_00 * testPnt.x + xRot.m_01 * testPnt.y + xRot.m_02 * testPnt.z;
		iPnt.y = xRot.m_10 * testPnt.x + xRot.m_11 * testPnt.y + xRot.m_12 * testPnt.z;
		iPnt.z = xRot.m_20 * testPnt.x + xRot.m_21 * testPnt.y + xRot.m_22 * testPnt.z;
		return iPnt;
	}
	
	/**
	 * Delegates to the four-argument form and then replaces m_RefCenter. The flags are decided
	 * before the new reference center is stored, and the method always returns null.
	 */
	public Point3d setRotation(Vector3d vecX, Vector3d vecY, Vector3d vecZ, Vector3d center,
			                  Vector3d refCenter)
	{
		setRotation(vecX, vecY, vecZ, center);
		m_RefCenter = refCenter;
		return null;
	}
	
	public Point3d setRotation(Vector3d vecX, Vector3d vecY, Vector3d vecZ, Vector3d center)
	{
		Matrix3d f1;
		Matrix3d f2;
		Matrix3d f3;

		// Tuple equality is exact, so axes that differ from the unit axes only by rounding still
		// take the rotation branch.
		if(m_RefX.equals(vecX) && m_RefY.equals(vecY) && m_RefZ.equals(vecZ))
		{
			m_RotationMatrix = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1);
			m_UnrotationMatrix = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1);
			m_RendRotationMatrix = new Matrix3d(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, -1.0);
			m_RotationSet = false;
		}
		else
		{
			f1 = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1);
			// vecX, vecY and vecZ become the columns, so the matrix maps the reference x axis to
			// vecX, y to vecY and z to vecZ.
			f2 = new Matrix3d(vecX.x, vecY.x, vecZ.x, vecX.y, vecY.y, vecZ.y, vecX.z, vecY.z, vecZ.z);
			// This is the same matrix with its third row negated, which makes rend output z the
			// negation of the rotated z.
			f3 = new Matrix3d(vecX.x, vecY.x, vecZ.x, vecX.y, vecY.y, vecZ.y, -1.0 * vecX.z, -1.0 * vecY.z, -1.0 * vecZ.z);
			f1.invert();
			// f1 is the identity, so the products equal f2 and f3; mul writes into the existing
			// matrix objects.
			m_RotationMatrix.mul(f2, f1);
			m_RendRotationMatrix.mul(f3, f1);
		
			// The inverse is computed from a copy so m_RotationMatrix keeps its value. Linearly
			// dependent axes make it singular, which vecmath's invert rejects with an exception.
			m_UnrotationMatrix = new Matrix3d(m_RotationMatrix);
			m_UnrotationMatrix.invert();
			m_RotationSet = true;
			m_OnlyTranslated = false;
		}
		
		// A moved center alone also counts as set. If the axes match the reference axes and the
		// center changes, m_RotationSet ends true and m_OnlyTranslated becomes true.
		if(!m_Center.equals(center))
		{
			m_Center = center;
			if(!m_RotationSet)
				m_OnlyTranslated = true;
			m_RotationSet = true;
		}	
		return null;
	}

	
	/**
	 * Rotates only the first three elements, about the origin without either center offset. If the
	 * array has exactly four elements, the fourth becomes a copy of m_Center. Arrays shorter than
	 * three throw, and elements past index 3 stay as the shared originals of the shallow clone.
	 */
	public Vec3[] rotateVecs(Vec3[] pnt)
	{
		Vec3[] pntVec = pnt.clone();
		double x1, y1, z1, x2, y2, z2;
		for(int i = 0; i < 3; i++)
		{
			x1 = pntVec[i].x;
			y1 = pntVec[i].y;
			z1 = pntVec[i].z;
						
			x2 = m_RotationMatrix.m00 * x1 + m_RotationMatrix.m01 * y1 + m_RotationMatrix.m02 * z1;				
			y2 = m_RotationMatrix.m10 * x1 + m_RotationMatrix.m11 * y1 + m_RotationMatrix.m12 * z1;				
			z2 = m_RotationMatrix.m20 * x1 + m_RotationMatrix.m21 * y1 + m_RotationMatrix.m22 * z1;				
				
			pntVec[i] = new Vec3(x2, y2, z2);		
		}	
		x1 = m_Center.x;
		y1 = m_Center.y;
		z1 = m_Center.z;
		
		if(pnt.length == 4)
			pntVec[3] = new Vec3(x1, y1, z1);
	
		return pntVec;
	}
	
	/**
	 * A null list gives null; otherwise each array goes through rotateVecPoint into a new list of
	 * the same size.
	 */
	public ArrayList<Vec3[]> rotateVecPoints(ArrayList<Vec3[]> pnts)
	{
		if(pnts == null)
			return null;
		
		ArrayList<Vec3[]> rPnts = new ArrayList<Vec3[]>(pnts.size());
		for(int i = 0; i < pnts.size(); i++)
		{
			Vec3[] pnt = pnts.get(i);
			Vec3[] pntVec = rotateVecPoint(pnt);		
			rPnts.add(pntVec);
		}
		return rPnts;
	}

	/**
	 * Transforms every element. The clone is shallow, but each slot receives a new Vec3, so the
	 * input Vec3 objects are never changed.
	 */
	public Vec3[] rotateVecPoint(Vec3[] pnt)
	{
		Vec3[] pntVec = pnt.clone();
		double x1, y1, z1, x2, y2, z2;

		for(int i = 0; i < pnt.length; i++)
		{
			x1 = pntVec[i].x - m_RefCenter.x;
			y1 = pntVec[i].y - m_RefCenter.y;
			z1 = pntVec[i].z - m_RefCenter.z;
						
			x2 = m_RotationMatrix.m00 * x1 + m_RotationMatrix.m01 * y1 + m_RotationMatrix.m02 * z1 + m_Center.x;				
			y2 = m_RotationMatrix.m10 * x1 + m_RotationMatrix.m11 * y1 + m_RotationMatrix.m12 * z1 + m_Center.y;				
			z2 = m_RotationMatrix.m20 * x1 + m_RotationMatrix.m21 * y1 + m_RotationMatrix.m22 * z1 + m_Center.z;				
				
			pntVec[i] = new Vec3(x2, y2, z2);		
		}	
	
		return pntVec;
	}
	
	/**
	 * Only the first three elements of each array are transformed. Like unrotatePnt, it undoes
	 * rotateVecPoint: subtract m_Center, apply the unrotation, then add m_RefCenter.
	 */
	public ArrayList<Vec3[]> unrotateVecPoints(ArrayList<Vec3[]> pnts)
	{
		if(pnts == null)
			return null;
		
		double x1, y1, z1, x2, y2, z2;
		ArrayList<Vec3[]> rPnts = new ArrayList<Vec3[]>(pnts.size());
		for(int i = 0; i < pnts.size(); i++)
		{
			Vec3[] pnt = pnts.get(i);
			Vec3[] pntVec = pnt.clone();
			for(int j = 0; j < 3; j++)
			{
				x1 = pntVec[j].x - m_Center.x;
				y1 = pntVec[j].y - m_Center.y;
				z1 = pntVec[j].z - m_Center.z;
							
				x2 = m_UnrotationMatrix.m00 * x1 + m_UnrotationMatrix.m01 * y1 + m_UnrotationMatrix.m02 * z1 + m_RefCenter.x;				
				y2 = m_UnrotationMatrix.m10 * x1 + m_UnrotationMatrix.m11 * y1 + m_UnrotationMatrix.m12 * z1 + m_RefCenter.y;				
				z2 = m_UnrotationMatrix.m20 * x1 + m_UnrotationMatrix.m21 * y1 + m_UnrotationMatrix.m22 * z1 + m_RefCenter.z;				
					
				pntVec[j] = new Vec3(x2, y2, z2);		
			}
			rPnts.add(pntVec);
		}
		return rPnts;
	}
	
	/**
	 * Inverts rotateVecPoint for every element. With the identity example at m_Center, (11,2,3)
	 * returns to (1,2,3).
	 */
	public Vec3[] unrotateVecPoint(Vec3[] pnt)
	{
		Vec3[] pntVec = pnt.clone();
		double x1, y1, z1, x2, y2, z2;

		for(int i = 0; i < pnt.length; i++)
		{
			x1 = pntVec[i].x - m_Center.x;
			y1 = pntVec[i].y - m_Center.y;
			z1 = pntVec[i].z - m_Center.z;
						
			x2 = m_UnrotationMatrix.m00 * x1 + m_UnrotationMatrix.m01 * y1 + m_UnrotationMatrix.m02 * z1 + m_RefCenter.x;				
			y2 = m_UnrotationMatrix.m10 * x1 + m_UnrotationMatrix.m11 * y1 + m_UnrotationMatrix.m12 * z1 + m_RefCenter.y;				
			z2 = m_UnrotationMatrix.m20 * x1 + m_UnrotationMatrix.m21 * y1 + m_UnrotationMatrix.m22 * z1 + m_RefCenter.z;				
				
			pntVec[i] = new Vec3(x2, y2, z2);		
		}	
	
		return pntVec;
	}
	
	/**
	 * Unlike rotateVecPoints, this has no null check and transforms only indices 0 to 2 of each
	 * array.
	 */
	public ArrayList<Vec3[]> rendRotateVecPoints(ArrayList<Vec3[]> pnts)
	{
		double x1, y1, z1, x2, y2, z2;
		ArrayList<Vec3[]> rPnts = new ArrayList<Vec3[]>(pnts.size());
		for(int i = 0; i < pnts.size(); i++)
		{
			Vec3[] pnt = pnts.get(i);
			Vec3[] pntVec = pnt.clone();
			for(int j = 0; j < 3; j++)
			{
				x1 = pntVec[j].x - m_RefCenter.x;
				y1 = pntVec[j].y - m_RefCenter.y;
				z1 = pntVec[j].z - m_RefCenter.z;
							
				x2 = m_RendRotationMatrix.m00 * x1 + m_RendRotationMatrix.m01 * y1 + m_RendRotationMatrix.m02 * z1 + m_Center.x;				
				y2 = m_RendRotationMatrix.m10 * x1 + m_RendRotationMatrix.m11 * y1 + m_RendRotationMatrix.m12 * z1 + m_Center.y;				
				// Adding 2*m_RefCenter.z - m_Center.z to the negated rotated z gives
				// 2*m_RefCenter.z minus the forward z. For example, with m_RefCenter.z = 5 and a
				// forward z of 8, the rend z is 2.
				z2 = m_RendRotationMatrix.m20 * x1 + m_RendRotationMatrix.m21 * y1 + m_RendRotationMatrix.m22 * z1 + 2.0 * m_RefCenter.z - m_Center.z;				
					
				pntVec[j] = new Vec3(x2, y2, z2);		
			}
			rPnts.add(pntVec);
		}
		return rPnts;
	}
	
	/**
	 * Each inner list is transformed by op and then flipped. For REND_ROTATE the flip undoes the
	 * rend mirror, so indices 0 to 2 end with the plain forward z values.
	 */
	public ArrayList<ArrayList<Vec3[]>> rotateVecPoints3D(ArrayList<ArrayList<Vec3[]>> pnts, Operation op)
	{
		ArrayList<Vec3[]> pnts2;
		// Null or empty input gives an empty list rather than null.
		if(pnts == null || pnts.isEmpty())
			return new ArrayList<ArrayList<Vec3[]>>();
		
		ArrayList<ArrayList<Vec3[]>> rPnts = new ArrayList<ArrayList<Vec3[]>>(pnts.size());
		switch(op)
		{
			case ROTATE:
				for(ArrayList<Vec3[]> p : pnts)
				{
					pnts2 = rotateVecPoints(p);
					flip(pnts2);
					rPnts.add(pnts2);
				}
					break;
			case UNROTATE:
				for(ArrayList<Vec3[]> p : pnts)
				{
					pnts2 = unrotateVecPoints(p);
					flip(pnts2);
					rPnts.add(pnts2);
				}
				break;
			case REND_ROTATE:
				for(ArrayList<Vec3[]> p : pnts)
				{
					pnts2 = rendRotateVecPoints(p);
					flip(pnts2);
					rPnts.add(pnts2);
				}
				break;
			default:
				break;
		}
		return rPnts;
	}
	
	/**
	 * Mirrors z about z = m_RefCenter.z in place for indices 0 to 2 of every array. For example,
	 * with m_RefCenter.z = 5, z = 8 becomes 2. Every array must therefore hold at least three
	 * elements.
	 */
	public void flip(ArrayList<Vec3[]> pnts)
	{
		double  height = m_RefCenter.z + m_RefCenter.z;
		for(Vec3[] p : pnts)
		{
			p[0].z = height - p[0].z;
			p[1].z = height - p[1].z;
			p[2].z = height - p[2].z;
		}
	}
	
	/**
	 * Applies the rend mapping to each point into a new list; rendRotatePnts computes the same
	 * values.
	 */
	public LinkedList<Point3d> rendRotatePoints(LinkedList<Point3d> pnts)
	{
		double  x1, y1, z1, x2, y2, z2;
		LinkedList<Point3d> rpnts = new LinkedList<Point3d>();
		for(int i = 0; i < pnts.size(); i++)
		{
			Point3d rpnt = pnts.get(i);
			x1 = rpnt.x - m_RefCenter.x;
			y1 = rpnt.y - m_RefCenter.y;
			z1 = rpnt.z - m_RefCenter.z;
								
			x2 = m_RendRotationMatrix.m00 * x1 + m_RendRotationMatrix.m01 * y1 + m_RendRotationMatrix.m02 * z1 + m_Center.x;
			y2 = m_RendRotationMatrix.m10 * x1 + m_RendRotationMatrix.m11 * y1 + m_RendRotationMatrix.m12 * z1 + m_Center.y;
			z2 = m_RendRotationMatrix.m20 * x1 + m_RendRotationMatrix.m21 * y1 + m_RendRotationMatrix.m22 * z1 + 2.0 * m_RefCenter.z - m_Center.z;
						
			rpnt = new Point3d(x2, y2, z2);		
			rpnts.add(rpnt);
		}	
		return rpnts;
	}
	
	public LinkedList<Point3d> rendRotatePnts(LinkedList<Point3d> pnts)
	{
		double  x1, y1, z1, x2, y2, z2;
		LinkedList<Point3d> rpnts = new LinkedList<Point3d>();
		for(int i = 0; i < pnts.size(); i++)
		{
			Point3d rpnt = pnts.get(i);
			x1 = rpnt.x - m_RefCenter.x;
			y1 = rpnt.y - m_RefCenter.y;
			z1 = rpnt.z - m_RefCenter.z;
								
			x2 = m_RendRotationMatrix.m00 * x1 + m_RendRotationMatrix.m01 * y1 + m_RendRotationMatrix.m02 * z1 + m_Center.x;
			y2 = m_RendRotationMatrix.m10 * x1 + m_RendRotationMatrix.m11 * y1 + m_RendRotationMatrix.m12 * z1 + m_Center.y;
			z2 = m_RendRotationMatrix.m20 * x1 + m_RendRotationMatrix.m21 * y1 + m_RendRotationMatrix.m22 * z1 + 2.0 * m_RefCenter.z - m_Center.z;
						
			rpnt = new Point3d(x2, y2, z2);		
			rpnts.add(rpnt);
		}	
		return rpnts;
	}
	
	/**
	 * Returns a new array of the same length, mapping each point back into the reference frame;
	 * the inverse of rotatePnts.
	 */
	public Point3d[] unrotatePnts(Point3d[] pnts)
	{
		Point3d pnt, rxPnt;
		double x1, y1, z1;
		Point3d[] rPnts = new Point3d[pnts.length];
		for(int i = 0; i < pnts.length; i++)
		{
			pnt = pnts[i];
			rxPnt = new Point3d();
			
			x1 = pnt.x - m_Center.x;
			y1 = pnt.y - m_Center.y;;
			z1 = pnt.z - m_Center.z;;
						
			rxPnt.x = m_UnrotationMatrix.m00 * x1 + m_UnrotationMatrix.m01 * y1 + m_UnrotationMatrix.m02 * z1 + m_RefCenter.x;
			rxPnt.y = m_UnrotationMatrix.m10 * x1 + m_UnrotationMatrix.m11 * y1 + m_UnrotationMatrix.m12 * z1 + m_RefCenter.y;
			rxPnt.z = m_UnrotationMatrix.m20 * x1 + m_UnrotationMatrix.m21 * y1 + m_UnrotationMatrix.m22 * z1 + m_RefCenter.z;
			
			rPnts[i] = rxPnt;
		}	
		return rPnts;
	}
	
	/**
	 * For each point, subtracts m_RefCenter, rotates and adds m_Center.
	 */
	public Point3d[] rotatePnts(Point3d[] pnts)
	{
		Point3d pnt, rxPnt;
		double x1, y1, z1;
		Point3d[] rPnts = new Point3d[pnts.length];
		for(int i = 0; i < pnts.length; i++)
		{
			pnt = pnts[i];
			rxPnt = new Point3d();
			
			x1 = pnt.x - m_RefCenter.x;
			y1 = pnt.y - m_RefCenter.y;;
			z1 = pnt.z - m_RefCenter.z;;
						
			rxPnt.x = m_RotationMatrix.m00 * x1 + m_RotationMatrix.m01 * y1 + m_RotationMatrix.m02 * z1 + m_Center.x;
			rxPnt.y = m_RotationMatrix.m10 * x1 + m_RotationMatrix.m11 * y1 + m_RotationMatrix.m12 * z1 + m_Center.y;
			rxPnt.z = m_RotationMatrix.m20 * x1 + m_RotationMatrix.m21 * y1 + m_RotationMatrix.m22 * z1 + m_Center.z;
			
			rPnts[i] = rxPnt;
		}	
		return rPnts;
	}
	
	public Point3d unrotatePnt(Point3d pnt)
	{
		Point3d rPnt;
		double x1, y1, z1;
		
		rPnt = new Point3d();		
		x1 = pnt.x - m_Center.x;
		y1 = pnt.y - m_Center.y;
		z1 = pnt.z - m_Center.z;
						
		rPnt.x = m_UnrotationMatrix.m00 * x1 + m_UnrotationMatrix.m01 * y1 + m_UnrotationMatrix.m02 * z1 + m_RefCenter.x;
		rPnt.y = m_UnrotationMatrix.m10 * x1 + m_UnrotationMatrix.m11 * y1 + m_UnrotationMatrix.m12 * z1 + m_RefCenter.y;
		rPnt.z = m_UnrotationMatrix.m20 * x1 + m_UnrotationMatrix.m21 * y1 + m_UnrotationMatrix.m22 * z1 + m_RefCenter.z;
			
		return rPnt;
	}
	
	public Point3d rotatePnt(Point3d pnt)
	{
		Point3d rPnt;
		double x1, y1, z1;
		
		rPnt = new Point3d();		
		x1 = pnt.x - m_RefCenter.x;
		y1 = pnt.y - m_RefCenter.y;
		z1 = pnt.z - m_RefCenter.z;
						
		rPnt.x = m_RotationMatrix.m00 * x1 + m_RotationMatrix.m01 * y1 + m_RotationMatrix.m02 * z1 + m_Center.x;
		rPnt.y = m_RotationMatrix.m10 * x1 + m_RotationMatrix.m11 * y1 + m_RotationMatrix.m12 * z1 + m_Center.y;
		rPnt.z = m_RotationMatrix.m20 * x1 + m_RotationMatrix.m21 * y1 + m_RotationMatrix.m22 * z1 + m_Center.z;
			
		return rPnt;
	}
	
	/**
	 * Gives the same result as rotatePnt(Point3d).
	 */
	public Point3d rotatePoint(Point3d pnt)
	{
		Point3d rPnt;
		double x1, y1, z1;
		
		rPnt = new Point3d();		
		x1 = pnt.x - m_RefCenter.x;
		y1 = pnt.y - m_RefCenter.y;
		z1 = pnt.z - m_RefCenter.z;
						
		rPnt.x = m_RotationMatrix.m00 * x1 + m_RotationMatrix.m01 * y1 + m_RotationMatrix.m02 * z1 + m_Center.x;
		rPnt.y = m_RotationMatrix.m10 * x1 + m_RotationMatrix.m11 * y1 + m_RotationMatrix.m12 * z1 + m_Center.y;
		rPnt.z = m_RotationMatrix.m20 * x1 + m_RotationMatrix.m21 * y1 + m_RotationMatrix.m22 * z1 + m_Center.z;
			
		return rPnt;
	}
	
	/**
	 * Lets callers pass raw coordinates instead of a Point3d, with the same mapping as rotatePnt.
	 */
	public Point3d rotatePnt(double x, double y, double z)
	{
		Point3d rPnt;
		double x1, y1, z1;
		
		rPnt = new Point3d();		
		x1 = x - m_RefCenter.x;
		y1 = y - m_RefCenter.y;
		z1 = z - m_RefCenter.z;
						
		rPnt.x = m_RotationMatrix.m00 * x1 + m_RotationMatrix.m01 * y1 + m_RotationMatrix.m02 * z1 + m_Center.x;
		rPnt.y = m_RotationMatrix.m10 * x1 + m_RotationMatrix.m11 * y1 + m_RotationMatrix.m12 * z1 + m_Center.y;
		rPnt.z = m_RotationMatrix.m20 * x1 + m_RotationMatrix.m21 * y1 + m_RotationMatrix.m22 * z1 + m_Center.z;
			
		return rPnt;
	}
	
	/**
	 * Single-point form of the rend mapping: the forward result mirrored about z = m_RefCenter.z.
	 */
	public Point3d rendRotatePoint(Point3d pnt)
	{
		double  x1, y1, z1, x2, y2, z2;
		Point3d rpnt = new Point3d();

		x1 = pnt.x - m_RefCenter.x;
		y1 = pnt.y - m_RefCenter.y;
		z1 = pnt.z - m_RefCenter.z;
							
		x2 = m_RendRotationMatrix.m00 * x1 + m_RendRotationMatrix.m01 * y1 + m_RendRotationMatrix.m02 * z1 + m_Center.x;
		y2 = m_RendRotationMatrix.m10 * x1 + m_RendRotationMatrix.m11 * y1 + m_RendRotationMatrix.m12 * z1 + m_Center.y;
		z2 = m_RendRotationMatrix.m20 * x1 + m_RendRotationMatrix.m21 * y1 + m_RendRotationMatrix.m22 * z1 + 2.0 * m_RefCenter.z - m_Center.z;
					
		rpnt = new Point3d(x2, y2, z2);		
		return rpnt;
	}
	
	/**
	 * The unrotatePnts and unrotatePoints list forms compute identical results.
	 */
	public LinkedList<Point3d> unrotatePnts(LinkedList<Point3d> pnts)
	{
		Point3d pnt, rxPnt;
		double x1, y1, z1;
		LinkedList<Point3d> rPnts = new LinkedList<Point3d>();
		for(int i = 0; i < pnts.size(); i++)
		{
			pnt = pnts.get(i);
			rxPnt = new Point3d();
			
			x1 = pnt.x - m_Center.x;
			y1 = pnt.y - m_Center.y;;
			z1 = pnt.z - m_Center.z;;
						
			rxPnt.x = m_UnrotationMatrix.m00 * x1 + m_UnrotationMatrix.m01 * y1 + m_UnrotationMatrix.m02 * z1 + m_RefCenter.x;
			rxPnt.y = m_UnrotationMatrix.m10 * x1 + m_UnrotationMatrix.m11 * y1 + m_UnrotationMatrix.m12 * z1 + m_RefCenter.y;
			rxPnt.z = m_UnrotationMatrix.m20 * x1 + m_UnrotationMatrix.m21 * y1 + m_UnrotationMatrix.m22 * z1 + m_RefCenter.z;
			
			rPnts.add(rxPnt);
		}	
		return rPnts;
	}
	
	public LinkedList<Point3d> unrotatePoints(LinkedList<Point3d> pnts)
	{
		Point3d pnt, rxPnt;
		double x1, y1, z1;
		LinkedList<Point3d> rPnts = new LinkedList<Point3d>();
		for(int i = 0; i < pnts.size(); i++)
		{
			pnt = pnts.get(i);
			rxPnt = new Point3d();
			
			x1 = pnt.x - m_Center.x;
			y1 = pnt.y - m_Center.y;;
			z1 = pnt.z - m_Center.z;;
						
			rxPnt.x = m_UnrotationMatrix.m00 * x1 + m_UnrotationMatrix.m01 * y1 + m_UnrotationMatrix.m02 * z1 + m_RefCenter.x;
			rxPnt.y = m_UnrotationMatrix.m10 * x1 + m_UnrotationMatrix.m11 * y1 + m_UnrotationMatrix.m12 * z1 + m_RefCenter.y;
			rxPnt.z = m_UnrotationMatrix.m20 * x1 + m_UnrotationMatrix.m21 * y1 + m_UnrotationMatrix.m22 * z1 + m_RefCenter.z;
			
			rPnts.add(rxPnt);
		}	
		return rPnts;
	}
	
	public LinkedList<Point3d> rotatePnts(LinkedList<Point3d> pnts)
	{
		Point3d pnt, rxPnt;
		double x1, y1, z1;
		LinkedList<Point3d> rPnts = new LinkedList<Point3d>();
		for(int i = 0; i < pnts.size(); i++)
		{
			pnt = pnts.get(i);
			rxPnt = new Point3d();
			
			x1 = pnt.x - m_RefCenter.x;
			y1 = pnt.y - m_RefCenter.y;;
			z1 = pnt.z - m_RefCenter.z;;
						
			rxPnt.x = m_RotationMatrix.m00 * x1 + m_RotationMatrix.m01 * y1 + m_RotationMatrix.m02 * z1 + m_Center.x;
			rxPnt.y = m_RotationMatrix.m10 * x1 + m_RotationMatrix.m11 * y1 + m_RotationMatrix.m12 * z1 + m_Center.y;
			rxPnt.z = m_RotationMatrix.m20 * x1 + m_RotationMatrix.m21 * y1 + m_RotationMatrix.m22 * z1 + m_Center.z;
			
			rPnts.add(rxPnt);
		}	
		return rPnts;
	}
	
	/**
	 * This overloads rather than overrides equals(Object), so collections and Objects.equals do
	 * not call it. It compares only the forward matrix and m_Center, ignoring m_RefCenter and the
	 * rend and unrotation matrices.
	 */
	public boolean equals(RotationMatrix m)
	{
		if(m_RotationMatrix.equals(m.m_RotationMatrix) && m_Center.equals(m.m_Center))
			return true;
		else 
			return false;
	}
	
	/**
	 * Returns early on an empty outer or first inner list, then passes the first inner list on.
	 */
	private void dump(ArrayList<ArrayList<Vec3[]>> pnts, String title)
	{
		if(pnts.isEmpty())
			return;
		if(pnts.get(0).isEmpty())
			return;
		dump2(pnts.get(0), title);
	}
	
	/**
	 * Passes the first array on only when it is non-null and non-empty.
	 */
	private void dump2(ArrayList<Vec3[]> pnts, String title)
	{
      if(pnts.isEmpty())
    	  return;

		Vec3[] vec = pnts.get(0);
		if(vec != null && vec.length > 0)
			dump(vec, title);
	}
	
	private void dump(Vec3[] vec, String title)
	{
	}
}
