package sellemex.tools;

/**
 * 2d vector class with double values
 * complete constructor, access, angles, etc
 * no inner accessors
 */
public class RxVector2d {


    /** x Value */
    public double m_X;

    /** yValue */
    public double m_Y;



    /**
     * Constructor
     */
    public RxVector2d() {
    
    }


    /**
     * Constructor
     * @param x
     * @param y
     */
    public RxVector2d(double x, double y) {

        m_X = x;
        m_Y = y;
    }


    /**
     * Constructor from a 2d point
     * @param pnt
     */
    public RxVector2d(RxPoint2d pnt) {

        m_X = pnt.m_X;
        m_Y = pnt.m_Y;
    }
    /**
     * Substracts pnt Values from the vector
     * @param pnt
     */
    public void sub(RxPoint2d pnt){
    
        m_X = m_X - pnt.m_X;
        m_Y = m_Y - pnt.m_Y;
    }

    /**
     * Substracts vec Values from the vector
     * @param vec
     */
    public void sub(RxVector2d vec){
    
        m_X = m_X - vec.m_X;
        m_Y = m_Y - vec.m_Y;
    }

    /**
     * Computes the included angle between the this vector and vec
     * @param vec
     * @return the angle in [0..pi]
     */
    public double angle(RxVector2d vec) {

        double len1 = length();
        double len2 = vec.length();
        // A zero-length vector makes the divisor 0 and the result NaN; rounding can also push the
        // quotient just past 1 and give NaN.
        return Math.acos(dot(vec)/(len1*len2));

    }

    /**
     * copies Values from vec1 substracted by vec2
     * @param vec1
     * @param vec2
     */
    public void sub(RxVector2d vec1, RxVector2d vec2){
    
        m_X = vec1.m_X - vec2.m_X;
        m_Y = vec1.m_Y - vec2.m_Y;
    }

    /**
     * copies added vec1, vec2
     * @param vec1
     * @param vec2
     */
    public void add(RxVector2d vec1, RxVector2d vec2){
    
        m_X = vec1.m_X + vec2.m_X;
        m_Y = vec1.m_Y + vec2.m_Y;
    }

    /**
     * adds vec Values to the vector
     * @param vec
     */
    public void add(RxVector2d vec){
    
        m_X = m_X + vec.m_X;
        m_Y = m_Y + vec.m_Y;
    }

    /**
     * Computes the dot product between the vector and vec
     * @param vec
     * @return the dot product
     */
    public double dot(RxVector2d vec) {

        return m_X*vec.m_X+m_Y*vec.m_Y;
    }

    /**
     * computes the euclidian length of the vector
     * @return the length
     */
    public double length() {

        return Math.sqrt( Math.pow(m_X,2.0) + Math.pow(m_Y,2.0) );
    }

    /**
     * normalizes the vector to a length of 1
     */
    public void normalize() {

        // A zero vector gives NaN components, since 0/0 is NaN.
        double len = length();
        m_X /= len;
        m_Y /= len;
    }

    /**
     * scales the vector
     * @param scale
     */
    public void scale(double scale) {

        m_X *= scale;
        m_Y *= scale;
    }



    @Override
    public String toString() {
        return "(" + m_X + ", " + m_Y + ")";
    }

}
