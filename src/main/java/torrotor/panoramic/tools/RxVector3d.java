/*
 * A mutable 3D vector of doubles: add, sub and scale change this in place, while dot, length and
 * angle only read, and angle is built from dot and length.
 */
package torrotor.panoramic.tools;

public class RxVector3d{
	
	public double m_X, m_Y, m_Z;
	
	public RxVector3d(double x, double y, double z) {
		m_X = x;
		m_Y = y;
		m_Z = z;
	}
	
	public RxVector3d(RxPoint3d pnt) {
		m_X = pnt.m_X;
		m_Y = pnt.m_Y;
		m_Z = pnt.m_Z;
	}

	public RxVector3d() {

	}

	public  RxVector3d(RxVector3d vec) {
		m_X = vec.m_X;
		m_Y = vec.m_Y;
		m_Z = vec.m_Z;
	}
	
	public void sub(RxVector3d vec) {
		m_X = m_X - vec.m_X;
		m_Y = m_Y - vec.m_Y;
		m_Z = m_Z - vec.m_Z;
	}

	public void add(RxVector3d vec) {
		m_X = m_X + vec.m_X;
		m_Y = m_Y + vec.m_Y;
		m_Z = m_Z + vec.m_Z;
	}
	
	public void scale(double value) {
		m_X = m_X * value;
		m_Y = m_Y * value;
		m_Z = m_Z * value;
	}
	
	/**
	 * Returns radians in [0, π]; example: (1,0,0) and (0,1,0) give π/2. If either length is 0 the
	 * ratio is 0/0 and the result is NaN.
	 */
	public double angle(RxVector3d vec) {
		double len1 = this.length();
		double len2 = vec.length();

		return Math.acos(this.dot(vec)/(len1*len2));
	}
	
	public double dot (RxVector3d vec) {
		//! Dot product of 2 3-dim vectors
		return m_X * vec.m_X + m_Y * vec.m_Y + m_Z * vec.m_Z;
	}
	
	/**
	 * Example: (3,4,0) gives sqrt(9+16) = 5.
	 */
	public double length() {
		return Math.sqrt(Math.pow(m_X, 2) +
						 Math.pow(m_Y, 2) +
						 Math.pow(m_Z, 2));
	}

	/**
	 * The result is v1×v2, of magnitude |v1||v2|sinθ. For example, (2,0,0) and (0,1,0) give
	 * (0,0,2).
	 */
	public static  RxVector3d crossProduct(RxVector3d v1, RxVector3d v2) {
		RxVector3d cross;
		// Works on copies, so v1 and v2 are left unchanged and may be the same object.
		RxVector3d vec1 = new RxVector3d(v1);
		RxVector3d vec2 = new RxVector3d(v2);

		double nx = vec1.m_Y*vec2.m_Z - vec1.m_Z*vec2.m_Y;
		double ny = vec1.m_Z*vec2.m_X - vec1.m_X*vec2.m_Z;
		double nz = vec1.m_X*vec2.m_Y - vec1.m_Y*vec2.m_X;
		cross = new RxVector3d(nx,ny,nz);
		return cross;
	}

	public String toString() {
		return "("+m_X+", "+m_Y+", "+m_Z+")";
	}
	
	/**
	 * Exact == on each coordinate; like RxPoint3d.equals, it overloads rather than overrides
	 * Object.equals.
	 */
	public boolean equals(RxVector3d vec) {

		if (m_X == vec.m_X &&
			m_Y == vec.m_Y &&
			m_Z == vec.m_Z) {
			return true;
		}

		return false;
	}
	
}
