package sellemex.tools;

/**
 * 2d point class with float values
 * complete constructor, access, distance, etc
 * no inner accessors
 */
public class RxPoint2f {


    /** x Value */
    public float m_X;

    /** yValue */
    public float m_Y;



    /**
     * Constructor
     */
    public RxPoint2f() {
    
    }


    /**
     * Constructor
     * @param x
     * @param y
     */
    public RxPoint2f(float x, float y) {

        m_X = x;
        m_Y = y;
    }



    /**
     * sets the member values
     * @param x
     * @param y
     */
    public void set(float x, float y) {
    
        m_X = x;
        m_Y = y;
    }

    /**
     * sets the member values from another pnt
     * @param pnt
     */
    public void set(RxPoint2f pnt) {
    
        m_X = pnt.m_X;
        m_Y = pnt.m_Y;
    }


    /**
     * computes the distance to another point
     * @param pnt
     * @return the distance
     */
    public double distance(RxPoint2f pnt) {
        
        // The differences are squared in float before the square root is taken in double, so very
        // large coordinates can overflow to infinity.
        float dif_X = m_X - pnt.m_X;
        float dif_Y = m_Y - pnt.m_Y;
        return Math.sqrt(dif_X*dif_X+dif_Y*dif_Y);
    }


    /**
     * Interpolates between two points, alpha=0 -> this==pnt1
     *                                   alpha=1 -> this==pnt2
     * @param pnt1
     * @param pnt2
     * @param alpha
     */
    public void interpolate(RxPoint2f pnt1, RxPoint2f pnt2, float alpha) {
    
        // Alpha outside 0 to 1 extrapolates along the line; 0.5 gives the midpoint.
        m_X = (1-alpha)*pnt1.m_X + alpha*pnt2.m_X;
        m_Y = (1-alpha)*pnt1.m_Y + alpha*pnt2.m_Y;
    }




    @Override
    public String toString() {
        return "(" + m_X + ", " + m_Y + ")";
        }
    }
