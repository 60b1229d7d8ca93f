/*
 * Holds two ints, a double and a nullable String with the package's change tracking: setters store
 * a value and mark the object dirty, setClean and the constructors clear the mark, and isEqual
 * compares the four values but not the mark.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImageParam
implements Serializable
{
    private boolean m_bIsDirty;
    
    protected int     m_nImageID;
    protected int     m_nParamNumber;
    protected double  m_dDoubleValue;
    protected String  m_strStringValue;
    public static final short LEN_StringValue = ( short )2000;

    public static final short IDX_ImageID = ( short )0;
    public static final short IDX_ParamNumber = ( short )1;
    public static final short IDX_DoubleValue = ( short )2;
    public static final short IDX_StringValue = ( short )3;

    public static final short NUM_FIELDS = ( short )4;

    /**
     * Starts with zeros, a null string and a clean state.
     */
    public ImageParam
    (
    )
    {
        m_nImageID = 0;
        m_nParamNumber = 0;
        m_dDoubleValue = 0.00;
        m_strStringValue = null;

        m_bIsDirty  = false;
    }

    /**
     * Copies the values from opdanother, which must not be null; a non-null string is duplicated
     * into a new String, and the copy starts clean.
     */
    public ImageParam(final ImageParam opdanother )
    {
        m_nImageID = opdanother.m_nImageID;
        m_nParamNumber = opdanother.m_nParamNumber;
        m_dDoubleValue = opdanother.m_dDoubleValue;

        if ( opdanother.m_strStringValue != null )
            m_strStringValue = new String ( opdanother.m_strStringValue );
        else
            m_strStringValue = null;

        m_bIsDirty = false;
    }  /* copy constructor */

    /**
     * Returns false at the first differing value in index order. DoubleValue is compared with !=,
     * so NaN never matches and 0.0 equals -0.0; the string test treats two nulls as equal.
     */
    public boolean isEqual( final ImageParam opdanother )
    {
        /* ImageID check */
        if ( opdanother.m_nImageID != m_nImageID )
            return false;

        /* ParamNumber check */
        if ( opdanother.m_nParamNumber != m_nParamNumber )
            return false;

        /* DoubleValue check */
        if ( opdanother.m_dDoubleValue != m_dDoubleValue )
            return false;

        /* StringValue check */
        if ( ( opdanother.m_strStringValue != null ) && ( m_strStringValue == null ) ||
            ( opdanother.m_strStringValue == null ) && ( m_strStringValue != null ) )
            return false;
        // The nullness check above has already returned on a null and non-null pair, so when the
        // other string is non-null, ours is too. Here equals compares content; for example, "a"
        // against "a" passes.
        if ( ( opdanother.m_strStringValue != null ) &&
             ( opdanother.m_strStringValue.equals( m_strStringValue ) == false ) )
            return false;

        /* All matching */
        return true;
    }
    
    public boolean isDirty()
    {
        return m_bIsDirty;
    } /* isDirty */
    
    public void setClean()
    {
        m_bIsDirty = false;
    } /* setClean */

    public int getImageID()
    {
        return m_nImageID;
    } /* getImageID */
    
    public void setImageID(
    int opnImageID
    )
    {
        m_nImageID = opnImageID;
        m_bIsDirty = true;
    } /* setImageID */
    
    public void setImageID(
    Integer opnImageID
    )
    {
        m_nImageID = opnImageID;
        m_bIsDirty = true;
    } /* setImageID */
    
    public int getParamNumber()
    {
        return m_nParamNumber;
    } /* getParamNumber */
    
    public void setParamNumber(
    int opnParamNumber
    )
    {
        m_nParamNumber = opnParamNumber;
        m_bIsDirty = true;
    } /* setParamNumber */
    
    public void setParamNumber(
    Integer opnParamNumber
    )
    {
        m_nParamNumber = opnParamNumber;
        m_bIsDirty = true;
    } /* setParamNumber */
    
    public double getDoubleValue()
    {
        return m_dDoubleValue;
    } /* getDoubleValue */
    
    public void setDoubleValue(
    double opdDoubleValue
    )
    {
        m_dDoubleValue = opdDoubleValue;
        m_bIsDirty = true;
    } /* setDoubleValue */
    
    public String getStringValue()
    {
        return m_strStringValue;
    } /* getStringValue */
    
    /**
     * Both branches store the argument as given, null included, keeping the caller's reference;
     * the dirty flag is raised either way.
     */
    public void setStringValue(
    final String oppStringValue
    )
    {
        if ( oppStringValue == null )
        {
            m_strStringValue = null;
        }
        else
        {
            m_strStringValue = oppStringValue;
        }
        m_bIsDirty = true;
    } /* setStringValue */
    
} /* class ImageParam */
