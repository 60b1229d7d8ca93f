package sellemex.tools;

/**
 * 2d point class with double values
 * complete constructor, access, distance, etc
 * no inner accessors
 */
public class RxPoint2d {


    /** x Value */
    public double m_X;

    /** yValue */
    public double m_Y;



    /**
     * Constructor
     */
    public RxPoint2d() {
    
    }


    /**
     * Constructor
     * @param x
     * @param y
     */
    public RxPoint2d(double x, double y) {

        m_X = x;
        m_Y = y;
    }



    /**
     * sets the member values
     * @param x
     * @param y
     */
    public void set(double x, double y) {
    
        m_X = x;
        m_Y = y;
    }

    /**
     * sets the member values from another pnt
     * @param pnt
     */
    public void set(RxPoint2d pnt) {
    
        // Copies the values; the two points stay independent afterwards.
        m_X = pnt.m_X;
        m_Y = pnt.m_Y;
    }


    /**
     * computes the distance to another point
     * @param pnt
     * @return the distance
     */
    public double distance(RxPoint2d pnt) {
        
        double dif_X = m_X - pnt.m_X;
        double dif_Y = m_Y - pnt.m_Y;
        return Math.sqrt(dif_X*dif_X+dif_Y*dif_Y);
    }


    /**
     * Interpolates between two points, alpha=0 -> this==pnt1
     *                                   alpha=1 -> this==pnt2
     * @param pnt1
     * @param pnt2
     * @param alpha
     */
    public void interpolate(RxPoint2d pnt1, RxPoint2d pnt2, double alpha) {
    
        // Alpha outside 0 to 1 extrapolates along the line; 0.5 gives the midpoint.
        m_X = (1-alpha)*pnt1.m_X + alpha*pnt2.m_X;
        m_Y = (1-alpha)*pnt1.m_Y + alpha*pnt2.m_Y;
    }





    @Override
    public String toString() {
        return "(" + m_X + ", " + m_Y + ")";
        }
    }
