/*
 * A mutable 3D point of doubles: the two-argument add, sub and interpolate overwrite this with a
 * result built from their arguments, while the one-argument add accumulates into it.
 */
package torrotor.panoramic.tools;

public class RxPoint3d {

    public double m_X;
    public double m_Y;
    public double m_Z;

    public RxPoint3d() {
    }

    public RxPoint3d(double x, double y, double z) {
        m_X = x;
        m_Y = y;
        m_Z = z;
    }

    public RxPoint3d(RxPoint3d pnt) {
        m_X = pnt.m_X;
        m_Y = pnt.m_Y;
        m_Z = pnt.m_Z;
    }

    public void add(RxPoint3d pnt1, RxPoint3d pnt2) {
        m_X = pnt1.m_X + pnt2.m_X;
        m_Y = pnt1.m_Y + pnt2.m_Y;
        m_Z = pnt1.m_Z + pnt2.m_Z;
    }

    public void add(RxPoint3d pnt) {
        m_X += pnt.m_X;
        m_Y += pnt.m_Y;
        m_Z += pnt.m_Z;
    }

    public void sub(RxPoint3d pnt1, RxPoint3d pnt2) {
        m_X = pnt1.m_X - pnt2.m_X;
        m_Y = pnt1.m_Y - pnt2.m_Y;
        m_Z = pnt1.m_Z - pnt2.m_Z;
    }

    /**
     * Example: from (0,0,0) to (3,4,0) the squares sum to 25, giving 5.
     */
    public double distance(RxPoint3d pnt) {
        double dif_X = m_X - pnt.m_X;
        double dif_Y = m_Y - pnt.m_Y;
        double dif_Z = m_Z - pnt.m_Z;

        return Math.sqrt((dif_X * dif_X + dif_Y * dif_Y + dif_Z * dif_Z));
    }

    /**
     * alpha 0 gives pnt1, 1 gives pnt2, and values outside [0,1] extrapolate; between (0,0,0) and
     * (4,0,0), alpha 0.25 gives (1,0,0).
     */
    public void interpolate(RxPoint3d pnt1, RxPoint3d pnt2, double alpha) {
        m_X = (1 - alpha) * pnt1.m_X + alpha * pnt2.m_X;
        m_Y = (1 - alpha) * pnt1.m_Y + alpha * pnt2.m_Y;
        m_Z = (1 - alpha) * pnt1.m_Z + alpha * pnt2.m_Z;
    }

    public void set(double x, double y, double z) {
        m_X = x;
        m_Y = y;
        m_Z = z;
    }

    public String toString() {
        return "(" + m_X + ", " + m_Y + ", " + m_Z + ")";
    }

    /**
     * Compares with ==, so 0.0 matches -0.0 and a NaN coordinate never matches. Taking RxPoint3d,
     * it overloads rather than overrides Object.equals, so calls through Object do not reach it.
     */
    public boolean equals(RxPoint3d pnt) {
        boolean theSame = true;
        if (m_X != pnt.m_X || m_Y != pnt.m_Y || m_Z != pnt.m_Z) {
            theSame = false;
        }

        return theSame;
    }

}
