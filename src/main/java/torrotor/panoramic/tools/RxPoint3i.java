/*
 * An integer 3D point. The RxPoint3d constructor rounds each coordinate by adding 0.5 and casting,
 * which truncates toward zero: 2.5 gives 3, -1.7 gives -1.
 */
package torrotor.panoramic.tools;

public class RxPoint3i
{
	public int	m_X,
				m_Y,
				m_Z;
	
	public RxPoint3i() {	
	}
	
	public RxPoint3i(int x, int y, int z) {
		m_X = x;
		m_Y = y;
		m_Z = z;
	}
	
	public RxPoint3i(RxPoint3d pnt) {
		m_X = (int)(pnt.m_X+0.5);
		m_Y = (int)(pnt.m_Y+0.5);
		m_Z = (int)(pnt.m_Z+0.5);
	}
	
		
	public String toString() {
		return "("+m_X+", "+m_Y+", "+m_Z+")";
	}
	
}
