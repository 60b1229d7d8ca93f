/*
 * Holds nine int values with the change tracking used across this package: setters store a value
 * and mark the object dirty, setClean and the constructors clear the mark, and isEqual compares
 * values only. The fields, the IDX_ constants 0 to 8 and the checks in isEqual all follow one
 * order, and NUM_FIELDS equals the field count of 9.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImageOperation
implements Serializable
{
    /**
     * Private, so only the setters raise it; subclasses that write the protected fields directly
     * leave it unchanged. Because it is not transient, it travels with the object through
     * serialization.
     */
    private boolean m_bIsDirty;
    
    protected int     m_nOperationID;
    protected int     m_nHistoryID;
    protected int     m_nImageID;
    protected int     m_nAnnotationNumber;
    protected int     m_nStatus;
    protected int     m_nUpdatedBy;
    protected int     m_nUpdatedDate;
    protected int     m_nUpdatedTime;
    protected int     m_nOperationCode;

    /**
     * Indices 0 to 8 follow field declaration order, and NUM_FIELDS below is one past the last.
     */
    public static final short IDX_OperationID = ( short )0;
    public static final short IDX_HistoryID = ( short )1;
    public static final short IDX_ImageID = ( short )2;
    public static final short IDX_AnnotationNumber = ( short )3;
    public static final short IDX_Status = ( short )4;
    public static final short IDX_UpdatedBy = ( short )5;
    public static final short IDX_UpdatedDate = ( short )6;
    public static final short IDX_UpdatedTime = ( short )7;
    public static final short IDX_OperationCode = ( short )8;

    public static final short NUM_FIELDS = ( short )9;

    /**
     * Sets all fields to 0 except m_nStatus, which starts at 1, and the new object is clean.
     */
    public ImageOperation
    (
    )
    {
        m_nOperationID = 0;
        m_nHistoryID = 0;
        m_nImageID = 0;
        m_nAnnotationNumber = 0;
        m_nStatus = 1;
        m_nUpdatedBy = 0;
        m_nUpdatedDate = 0;
        m_nUpdatedTime = 0;
        m_nOperationCode = 0;

        m_bIsDirty  = false;
    }

    /**
     * Copies opdanother field by field; the argument must not be null. The copy starts clean even
     * if the source is dirty, so isDirty can differ while isEqual returns true.
     */
    public ImageOperation(final ImageOperation opdanother )
    {
        m_nOperationID = opdanother.m_nOperationID;
        m_nHistoryID = opdanother.m_nHistoryID;
        m_nImageID = opdanother.m_nImageID;
        m_nAnnotationNumber = opdanother.m_nAnnotationNumber;
        m_nStatus = opdanother.m_nStatus;
        m_nUpdatedBy = opdanother.m_nUpdatedBy;
        m_nUpdatedDate = opdanother.m_nUpdatedDate;
        m_nUpdatedTime = opdanother.m_nUpdatedTime;
        m_nOperationCode = opdanother.m_nOperationCode;

        m_bIsDirty = false;
    }  /* copy constructor */

    /**
     * Returns true only when all nine values match. The checks run in index order and stop at the
     * first difference, the dirty flag is not compared, and a null argument throws
     * NullPointerException. For example, objects that differ only in m_nOperationCode pass eight
     * checks and fail the ninth.
     */
    public boolean isEqual( final ImageOperation opdanother )
    {
        /* OperationID check */
        if ( opdanother.m_nOperationID != m_nOperationID )
            return false;

        /* HistoryID check */
        if ( opdanother.m_nHistoryID != m_nHistoryID )
            return false;

        /* ImageID check */
        if ( opdanother.m_nImageID != m_nImageID )
            return false;

        /* AnnotationNumber check */
        if ( opdanother.m_nAnnotationNumber != m_nAnnotationNumber )
            return false;

        /* Status check */
        if ( opdanother.m_nStatus != m_nStatus )
            return false;

        /* UpdatedBy check */
        if ( opdanother.m_nUpdatedBy != m_nUpdatedBy )
            return false;

        /* UpdatedDate check */
        if ( opdanother.m_nUpdatedDate != m_nUpdatedDate )
            return false;

        /* UpdatedTime check */
        if ( opdanother.m_nUpdatedTime != m_nUpdatedTime )
            return false;

        /* OperationCode check */
        if ( opdanother.m_nOperationCode != m_nOperationCode )
            return false;

        /* All matching */
        return true;
    }
    
    /**
     * True once any setter has run since construction or setClean, even if the value set equals
     * the one already held.
     */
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
        // The Integer overloads unbox their argument; a null throws NullPointerException before
        // the dirty flag is set, leaving the object unchanged.
        m_nOperationID = opnOperationID;
        m_bIsDirty = true;
    } /* setOperationID */
    
    public int getHistoryID()
    {
        return m_nHistoryID;
    } /* getHistoryID */
    
    public void setHistoryID(
    int opnHistoryID
    )
    {
        m_nHistoryID = opnHistoryID;
        m_bIsDirty = true;
    } /* setHistoryID */
    
    public void setHistoryID(
    Integer opnHistoryID
    )
    {
        m_nHistoryID = opnHistoryID;
        m_bIsDirty = true;
    } /* setHistoryID */
    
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
    
    public int getAnnotationNumber()
    {
        return m_nAnnotationNumber;
    } /* getAnnotationNumber */
    
    public void setAnnotationNumber(
    int opnAnnotationNumber
    )
    {
        m_nAnnotationNumber = opnAnnotationNumber;
        m_bIsDirty = true;
    } /* setAnnotationNumber */
    
    public void setAnnotationNumber(
    Integer opnAnnotationNumber
    )
    {
        m_nAnnotationNumber = opnAnnotationNumber;
        m_bIsDirty = true;
    } /* setAnnotationNumber */
    
    public int getStatus()
    {
        return m_nStatus;
    } /* getStatus */
    
    public void setStatus(
    int opnStatus
    )
    {
        // Any int is accepted, so the default of 1 can be replaced by 0 or a negative number.
        m_nStatus = opnStatus;
        m_bIsDirty = true;
    } /* setStatus */
    
    public void setStatus(
    Integer opnStatus
    )
    {
        m_nStatus = opnStatus;
        m_bIsDirty = true;
    } /* setStatus */
    
    public int getUpdatedBy()
    {
        return m_nUpdatedBy;
    } /* getUpdatedBy */
    
    public void setUpdatedBy(
    int opnUpdatedBy
    )
    {
        m_nUpdatedBy = opnUpdatedBy;
        m_bIsDirty = true;
    } /* setUpdatedBy */
    
    public void setUpdatedBy(
    Integer opnUpdatedBy
    )
    {
        m_nUpdatedBy = opnUpdatedBy;
        m_bIsDirty = true;
    } /* setUpdatedBy */
    
    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    } /* getUpdatedDate */
    
    public void setUpdatedDate(
    int opnUpdatedDate
    )
    {
        m_nUpdatedDate = opnUpdatedDate;
        m_bIsDirty = true;
    } /* setUpdatedDate */
    
    public void setUpdatedDate(
    Integer opnUpdatedDate
    )
    {
        m_nUpdatedDate = opnUpdatedDate;
        m_bIsDirty = true;
    } /* setUpdatedDate */
    
    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    } /* getUpdatedTime */
    
    public void setUpdatedTime(
    int opnUpdatedTime
    )
    {
        m_nUpdatedTime = opnUpdatedTime;
        m_bIsDirty = true;
    } /* setUpdatedTime */
    
    public void setUpdatedTime(
    Integer opnUpdatedTime
    )
    {
        m_nUpdatedTime = opnUpdatedTime;
        m_bIsDirty = true;
    } /* setUpdatedTime */
    
    public int getOperationCode()
    {
        return m_nOperationCode;
    } /* getOperationCode */
    
    public void setOperationCode(
    int opnOperationCode
    )
    {
        m_nOperationCode = opnOperationCode;
        m_bIsDirty = true;
    } /* setOperationCode */
    
    public void setOperationCode(
    Integer opnOperationCode
    )
    {
        // setOperationCode(Integer.valueOf(7)) stores 7 and marks the object dirty, the same
        // result as the int overload.
        m_nOperationCode = opnOperationCode;
        m_bIsDirty = true;
    } /* setOperationCode */
    
} /* class ImageOperation */
