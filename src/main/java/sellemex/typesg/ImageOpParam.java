/*
 * Holds three values, two ints and a double, with the same change tracking as the other types in
 * this package: each setter stores its argument and raises the dirty flag, and setClean or either
 * constructor clears it.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImageOpParam
implements Serializable
{
    private boolean m_bIsDirty;
    
    protected int     m_nOperationID;
    protected int     m_nParamType;
    protected double  m_dParamValue;

    public static final short IDX_OperationID = ( short )0;
    public static final short IDX_ParamType = ( short )1;
    public static final short IDX_ParamValue = ( short )2;

    public static final short NUM_FIELDS = ( short )3;

    public ImageOpParam
    (
    )
    {
        m_nOperationID = 0;
        m_nParamType = 0;
        m_dParamValue = 0.00;

        m_bIsDirty  = false;
    }

    /**
     * Copies all three values from opdanother, which must not be null, and starts clean whatever
     * the source's state.
     */
    public ImageOpParam(final ImageOpParam opdanother )
    {
        m_nOperationID = opdanother.m_nOperationID;
        m_nParamType = opdanother.m_nParamType;
        m_dParamValue = opdanother.m_dParamValue;

        m_bIsDirty = false;
    }  /* copy constructor */

    /**
     * Checks the three values in index order and returns false at the first mismatch. ParamValue
     * is compared with != on doubles, so NaN never matches, even in a copy of itself, while 0.0
     * and -0.0 compare equal.
     */
    public boolean isEqual( final ImageOpParam opdanother )
    {
        /* OperationID check */
        if ( opdanother.m_nOperationID != m_nOperationID )
            return false;

        /* ParamType check */
        if ( opdanother.m_nParamType != m_nParamType )
            return false;

        /* ParamValue check */
        if ( opdanother.m_dParamValue != m_dParamValue )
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

    public int getOperationID()
    {
        return m_nOperationID;
    } /* getOperationID */
    
    public void setOperationID(
    int opnOperationID
    )
    {
        m_nOperationID = opnOperationID;
        m_bIsDirty = true;
    } /* setOperationID */
    
    public void setOperationID(
    Integer opnOperationID
    )
    {
        m_nOperationID = opnOperationID;
        m_bIsDirty = true;
    } /* setOperationID */
    
    public int getParamType()
    {
        return m_nParamType;
    } /* getParamType */
    
    public void setParamType(
    int opnParamType
    )
    {
        m_nParamType = opnParamType;
        m_bIsDirty = true;
    } /* setParamType */
    
    public void setParamType(
    Integer opnParamType
    )
    {
        m_nParamType = opnParamType;
        m_bIsDirty = true;
    } /* setParamType */
    
    public double getParamValue()
    {
        return m_dParamValue;
    } /* getParamValue */
    
    /**
     * Only a double overload exists for this field; an int argument widens to double, so
     * setParamValue(3) stores 3.0 and marks the object dirty.
     */
    public void setParamValue(
    double opdParamValue
    )
    {
        m_dParamValue = opdParamValue;
        m_bIsDirty = true;
    } /* setParamValue */
    
} /* class ImageOpParam */
