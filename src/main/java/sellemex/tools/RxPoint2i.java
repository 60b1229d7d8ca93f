package sellemex.tools;

/**
 * 2d point class with integer values
 * complete constructor, access, distance, etc
 * no inner accessors
 */
public class RxPoint2i {


    /** x Value */
    public int m_X;

    /** yValue */
    public int m_Y;



    /**
     * Constructor
     */
    public RxPoint2i() {
    
    }


    /**
     * Constructor
     * @param x
     * @param y
     */
    public RxPoint2i(int x, int y) {

        m_X = x;
        m_Y = y;
    }




    @Override
    public boolean equals(Object obj) {
    
        if( obj == null || !(obj instanceof RxPoint2i) )
            return false;

        // Equal only when both coordinates match; hashCode is consistent with this.
        if( (((RxPoint2i)obj).m_X == m_X)
            && (((RxPoint2i)obj).m_Y == m_Y) )
                return true;
        else
            return false;
    }


    @Override
    public int hashCode() {
        return 31 * m_X + m_Y;
    }


    /**
     * computes the distance to another point
     * @param pnt
     * @return the distance
     */
    public double distance(RxPoint2i pnt) {
        
        // The differences are taken in int before widening, so coordinates far apart can overflow
        // before the square root.
        double dif_X = m_X - pnt.m_X;
        double dif_Y = m_Y - pnt.m_Y;
        return Math.sqrt(dif_X*dif_X+dif_Y*dif_Y);
    }



    @Override
    public String toString() {
        return "(" + m_X + ", " + m_Y + ")";
        }
    }
