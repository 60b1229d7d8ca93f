/*
 * Holds twenty-two values, twenty-one ints and the String m_strImageFormat, behind getters and
 * setters, and records whether any of them was set since construction or the last setClean call.
 * Every setter, int or Integer overload alike, stores its argument and raises the private dirty
 * flag; getters, isEqual and setClean leave the values untouched. A caller can load values, call
 * setClean, and later ask isDirty whether anything was set since. The IDX_ constants give each
 * field a position from 0 to NUM_FIELDS minus one in declaration order, and isEqual compares the
 * same fields in that order while ignoring the dirty flag.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImageInfo
implements Serializable
{
    /**
     * Change marker read by isDirty and cleared by setClean or either constructor. It is private,
     * so subclasses that write the protected fields directly do not raise it. It is not transient,
     * so default serialization writes and restores it along with the values.
     */
    private boolean m_bIsDirty;
    
    /**
     * The value fields follow the same order as the IDX_ constants, so the field at position k in
     * this list has index k; the copy constructor and isEqual walk them in that order too.
     */
    protected int     m_nImageID;
    protected int     m_nHistoryID;
    protected int     m_nPatientID;
    protected int     m_nStatus;
    protected int     m_nUpdatedBy;
    protected int     m_nUpdatedDate;
    protected int     m_nUpdatedTime;
    protected int     m_nDoctorID;
    protected int     m_nOperatorID;
    protected int     m_nImageSize;
    protected int     m_nImageDate;
    protected int     m_nImageTime;
    protected int     m_nImageSource;
    protected int     m_nImageType;
    protected int     m_nImageSubType;
    /**
     * The only reference field; it starts null and may stay null, and the copy constructor and
     * isEqual handle that case explicitly.
     */
    protected String  m_strImageFormat;
    protected int     m_nBitDepth;
    protected int     m_nPixelSize;
    protected int     m_nRotationAngle;
    protected int     m_nIsMirrored;
    protected int     m_nToothMask;
    protected int     m_nToothMaskChild;

    public static final short LEN_ImageFormat = ( short )4;    


    /**
     * Positions run from 0 through 21 with no gaps, one per value field in declaration order; a
     * new field needs the next index and a matching increase of NUM_FIELDS.
     */
    public static final short IDX_ImageID = ( short )0;
    public static final short IDX_HistoryID = ( short )1;
    public static final short IDX_PatientID = ( short )2;
    public static final short IDX_Status = ( short )3;
    public static final short IDX_UpdatedBy = ( short )4;
    public static final short IDX_UpdatedDate = ( short )5;
    public static final short IDX_UpdatedTime = ( short )6;
    public static final short IDX_DoctorID = ( short )7;
    public static final short IDX_OperatorID = ( short )8;
    public static final short IDX_ImageSize = ( short )9;
    public static final short IDX_ImageDate = ( short )10;
    public static final short IDX_ImageTime = ( short )11;
    public static final short IDX_ImageSource = ( short )12;
    public static final short IDX_ImageType = ( short )13;
    public static final short IDX_ImageSubType = ( short )14;
    public static final short IDX_ImageFormat = ( short )15;
    public static final short IDX_BitDepth = ( short )16;
    public static final short IDX_PixelSize = ( short )17;
    public static final short IDX_RotationAngle = ( short )18;
    public static final short IDX_IsMirrored = ( short )19;
    public static final short IDX_ToothMask = ( short )20;
    public static final short IDX_ToothMaskChild = ( short )21;

    /**
     * Equals the count of value fields, 22, and is one past the last index, IDX_ToothMaskChild at
     * 21, so a loop from 0 to NUM_FIELDS minus one visits each field once; the dirty flag is not
     * counted.
     */
    public static final short NUM_FIELDS = ( short )22;

    /**
     * Sets every int field to 0 except m_nStatus and leaves the format null; the object begins
     * clean, so isDirty returns false until a setter runs.
     */
    public ImageInfo
    (
    )
    {
        m_nImageID = 0;
        m_nHistoryID = 0;
        m_nPatientID = 0;
        // The one nonzero default, so a fresh instance reports getStatus() as 1, and two fresh
        // instances still compare equal under isEqual.
        m_nStatus = 1;
        m_nUpdatedBy = 0;
        m_nUpdatedDate = 0;
        m_nUpdatedTime = 0;
        m_nDoctorID = 0;
        m_nOperatorID = 0;
        m_nImageSize = 0;
        m_nImageDate = 0;
        m_nImageTime = 0;
        m_nImageSource = 0;
        m_nImageType = 0;
        m_nImageSubType = 0;
        m_strImageFormat = null;
        m_nBitDepth = 0;
        m_nPixelSize = 0;
        m_nRotationAngle = 0;
        m_nIsMirrored = 0;
        m_nToothMask = 0;
        m_nToothMaskChild = 0;

        m_bIsDirty  = false;
    }

    /**
     * Copies every value field from opdanother, which must not be null because its fields are read
     * directly. The new object starts clean even when the source is dirty, so the two can differ
     * on isDirty while isEqual reports them equal.
     */
    public ImageInfo(final ImageInfo opdanother )
    {
        m_nImageID = opdanother.m_nImageID;
        m_nHistoryID = opdanother.m_nHistoryID;
        m_nPatientID = opdanother.m_nPatientID;
        m_nStatus = opdanother.m_nStatus;
        m_nUpdatedBy = opdanother.m_nUpdatedBy;
        m_nUpdatedDate = opdanother.m_nUpdatedDate;
        m_nUpdatedTime = opdanother.m_nUpdatedTime;
        m_nDoctorID = opdanother.m_nDoctorID;
        m_nOperatorID = opdanother.m_nOperatorID;
        m_nImageSize = opdanother.m_nImageSize;
        m_nImageDate = opdanother.m_nImageDate;
        m_nImageTime = opdanother.m_nImageTime;
        m_nImageSource = opdanother.m_nImageSource;
        m_nImageType = opdanother.m_nImageType;
        m_nImageSubType = opdanother.m_nImageSubType;

        // A non-null format is duplicated into a new String, so the copy does not share the
        // source's string object; a null format stays null.
        if ( opdanother.m_strImageFormat != null )
            m_strImageFormat = new String ( opdanother.m_strImageFormat );
        else
            m_strImageFormat = null;
        m_nBitDepth = opdanother.m_nBitDepth;
        m_nPixelSize = opdanother.m_nPixelSize;
        m_nRotationAngle = opdanother.m_nRotationAngle;
        m_nIsMirrored = opdanother.m_nIsMirrored;
        m_nToothMask = opdanother.m_nToothMask;
        m_nToothMaskChild = opdanother.m_nToothMaskChild;

        m_bIsDirty = false;
    }  /* copy constructor */

    /**
     * Returns true only when all twenty-two value fields match; it tests them in declaration
     * order, returns false at the first difference and ignores the dirty flag. A null opdanother
     * throws NullPointerException at the first field read. For example, two objects that differ
     * only in m_nRotationAngle, 90 against 0, pass the first eighteen checks and return false at
     * the nineteenth.
     */
    public boolean isEqual( final ImageInfo opdanother )
    {
        /* ImageID check */
        if ( opdanother.m_nImageID != m_nImageID )
            return false;

        /* HistoryID check */
        if ( opdanother.m_nHistoryID != m_nHistoryID )
            return false;

        /* PatientID check */
        if ( opdanother.m_nPatientID != m_nPatientID )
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

        /* DoctorID check */
        if ( opdanother.m_nDoctorID != m_nDoctorID )
            return false;

        /* OperatorID check */
        if ( opdanother.m_nOperatorID != m_nOperatorID )
            return false;

        /* ImageSize check */
        if ( opdanother.m_nImageSize != m_nImageSize )
            return false;

        /* ImageDate check */
        if ( opdanother.m_nImageDate != m_nImageDate )
            return false;

        /* ImageTime check */
        if ( opdanother.m_nImageTime != m_nImageTime )
            return false;

        /* ImageSource check */
        if ( opdanother.m_nImageSource != m_nImageSource )
            return false;

        /* ImageType check */
        if ( opdanother.m_nImageType != m_nImageType )
            return false;

        /* ImageSubType check */
        if ( opdanother.m_nImageSubType != m_nImageSubType )
            return false;

        /* ImageFormat check */
        if ( ( opdanother.m_strImageFormat != null ) && ( m_strImageFormat == null ) ||
            ( opdanother.m_strImageFormat == null ) && ( m_strImageFormat != null ) )
            return false;
        // Reached only when both formats are null or both are non-null, because the test above
        // returns on a nullness mismatch. A non-null other format therefore implies ours is
        // non-null, so equals compares content, and two null formats fall through as equal.
        if ( ( opdanother.m_strImageFormat != null ) &&
             ( opdanother.m_strImageFormat.equals( m_strImageFormat ) == false ) )
            return false;

        /* BitDepth check */
        if ( opdanother.m_nBitDepth != m_nBitDepth )
            return false;

        /* PixelSize check */
        if ( opdanother.m_nPixelSize != m_nPixelSize )
            return false;

        /* RotationAngle check */
        if ( opdanother.m_nRotationAngle != m_nRotationAngle )
            return false;

        /* IsMirrored check */
        if ( opdanother.m_nIsMirrored != m_nIsMirrored )
            return false;

        /* ToothMask check */
        if ( opdanother.m_nToothMask != m_nToothMask )
            return false;

        /* ToothMaskChild check */
        if ( opdanother.m_nToothMaskChild != m_nToothMaskChild )
            return false;

        /* All matching */
        return true;
    }
    
    /**
     * Reports whether any setter has run since construction or the last setClean. A setter called
     * with the value already stored still counts, so this signals that a set happened, not that a
     * value differs.
     */
    public boolean isDirty()
    {
        return m_bIsDirty;
    } /* isDirty */
    
    /**
     * Clears the change marker without touching any value; the next setter call raises it again.
     */
    public void setClean()
    {
        m_bIsDirty = false;
    } /* setClean */

    public int getImageID()
    {
        return m_nImageID;
    } /* getImageID */
    
    /**
     * Like every int setter here, it stores the argument without a range check and marks the
     * object dirty; for example, on a fresh object setImageID(5) makes getImageID() return 5 and
     * isDirty() return true.
     */
    public void setImageID(
    int opnImageID
    )
    {
        m_nImageID = opnImageID;
        m_bIsDirty = true;
    } /* setImageID */
    
    /**
     * The Integer overload unboxes opnImageID before storing it. A null argument throws
     * NullPointerException at the assignment, before m_bIsDirty is set, so the object is left
     * unchanged.
     */
    public void setImageID(
    Integer opnImageID
    )
    {
        m_nImageID = opnImageID;
        m_bIsDirty = true;
    } /* setImageID */
    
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
    
    public int getPatientID()
    {
        return m_nPatientID;
    } /* getPatientID */
    
    public void setPatientID(
    int opnPatientID
    )
    {
        m_nPatientID = opnPatientID;
        m_bIsDirty = true;
    } /* setPatientID */
    
    public void setPatientID(
    Integer opnPatientID
    )
    {
        m_nPatientID = opnPatientID;
        m_bIsDirty = true;
    } /* setPatientID */
    
    public int getStatus()
    {
        return m_nStatus;
    } /* getStatus */
    
    /**
     * Accepts any int, so the default of 1 from the no-argument constructor can be replaced by 0
     * or a negative value.
     */
    public void setStatus(
    int opnStatus
    )
    {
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
    
    public int getDoctorID()
    {
        return m_nDoctorID;
    } /* getDoctorID */
    
    public void setDoctorID(
    int opnDoctorID
    )
    {
        m_nDoctorID = opnDoctorID;
        m_bIsDirty = true;
    } /* setDoctorID */
    
    public void setDoctorID(
    Integer opnDoctorID
    )
    {
        m_nDoctorID = opnDoctorID;
        m_bIsDirty = true;
    } /* setDoctorID */
    
    public int getOperatorID()
    {
        return m_nOperatorID;
    } /* getOperatorID */
    
    public void setOperatorID(
    int opnOperatorID
    )
    {
        m_nOperatorID = opnOperatorID;
        m_bIsDirty = true;
    } /* setOperatorID */
    
    public void setOperatorID(
    Integer opnOperatorID
    )
    {
        m_nOperatorID = opnOperatorID;
        m_bIsDirty = true;
    } /* setOperatorID */
    
    public int getImageSize()
    {
        return m_nImageSize;
    } /* getImageSize */
    
    public void setImageSize(
    int opnImageSize
    )
    {
        m_nImageSize = opnImageSize;
        m_bIsDirty = true;
    } /* setImageSize */
    
    public void setImageSize(
    Integer opnImageSize
    )
    {
        m_nImageSize = opnImageSize;
        m_bIsDirty = true;
    } /* setImageSize */
    
    public int getImageDate()
    {
        return m_nImageDate;
    } /* getImageDate */
    
    public void setImageDate(
    int opnImageDate
    )
    {
        m_nImageDate = opnImageDate;
        m_bIsDirty = true;
    } /* setImageDate */
    
    public void setImageDate(
    Integer opnImageDate
    )
    {
        m_nImageDate = opnImageDate;
        m_bIsDirty = true;
    } /* setImageDate */
    
    public int getImageTime()
    {
        return m_nImageTime;
    } /* getImageTime */
    
    public void setImageTime(
    int opnImageTime
    )
    {
        m_nImageTime = opnImageTime;
        m_bIsDirty = true;
    } /* setImageTime */
    
    public void setImageTime(
    Integer opnImageTime
    )
    {
        m_nImageTime = opnImageTime;
        m_bIsDirty = true;
    } /* setImageTime */
    
    public int getImageSource()
    {
        return m_nImageSource;
    } /* getImageSource */
    
    public void setImageSource(
    int opnImageSource
    )
    {
        m_nImageSource = opnImageSource;
        m_bIsDirty = true;
    } /* setImageSource */
    
    public void setImageSource(
    Integer opnImageSource
    )
    {
        // Unboxing Integer.valueOf(3) stores 3, the same result as calling the int overload with
        // 3.
        m_nImageSource = opnImageSource;
        m_bIsDirty = true;
    } /* setImageSource */
    
    public int getImageType()
    {
        return m_nImageType;
    } /* getImageType */
    
    public void setImageType(
    int opnImageType
    )
    {
        m_nImageType = opnImageType;
        m_bIsDirty = true;
    } /* setImageType */
    
    public void setImageType(
    Integer opnImageType
    )
    {
        m_nImageType = opnImageType;
        m_bIsDirty = true;
    } /* setImageType */
    
    public int getImageSubType()
    {
        return m_nImageSubType;
    } /* getImageSubType */
    
    public void setImageSubType(
    int opnImageSubType
    )
    {
        m_nImageSubType = opnImageSubType;
        m_bIsDirty = true;
    } /* setImageSubType */
    
    public void setImageSubType(
    Integer opnImageSubType
    )
    {
        m_nImageSubType = opnImageSubType;
        m_bIsDirty = true;
    } /* setImageSubType */
    
    /**
     * Returns the stored reference itself, which is null on a fresh object or after
     * setImageFormat(null).
     */
    public String getImageFormat()
    {
        return m_strImageFormat;
    } /* getImageFormat */
    
    /**
     * Both branches store the argument as given: a null clears the format, and any other string,
     * of whatever length, is kept by reference. Unlike the copy constructor, this makes no new
     * String.
     */
    public void setImageFormat(
    final String oppImageFormat
    )
    {
        if ( oppImageFormat == null )
        {
            m_strImageFormat = null;
        }
        else
        {
            m_strImageFormat = oppImageFormat;
        }
        // Raised also when null is passed, so clearing the format counts as a change.
        m_bIsDirty = true;
    } /* setImageFormat */
    
    public int getBitDepth()
    {
        return m_nBitDepth;
    } /* getBitDepth */
    
    public void setBitDepth(
    int opnBitDepth
    )
    {
        m_nBitDepth = opnBitDepth;
        m_bIsDirty = true;
    } /* setBitDepth */
    
    public void setBitDepth(
    Integer opnBitDepth
    )
    {
        m_nBitDepth = opnBitDepth;
        m_bIsDirty = true;
    } /* setBitDepth */
    
    public int getPixelSize()
    {
        return m_nPixelSize;
    } /* getPixelSize */
    
    public void setPixelSize(
    int opnPixelSize
    )
    {
        m_nPixelSize = opnPixelSize;
        m_bIsDirty = true;
    } /* setPixelSize */
    
    public void setPixelSize(
    Integer opnPixelSize
    )
    {
        m_nPixelSize = opnPixelSize;
        m_bIsDirty = true;
    } /* setPixelSize */
    
    public int getRotationAngle()
    {
        return m_nRotationAngle;
    } /* getRotationAngle */
    
    public void setRotationAngle(
    int opnRotationAngle
    )
    {
        // Stored as given with no normalization, so 450 stays 450 rather than becoming 90.
        m_nRotationAngle = opnRotationAngle;
        m_bIsDirty = true;
    } /* setRotationAngle */
    
    public void setRotationAngle(
    Integer opnRotationAngle
    )
    {
        m_nRotationAngle = opnRotationAngle;
        m_bIsDirty = true;
    } /* setRotationAngle */
    
    public int getIsMirrored()
    {
        return m_nIsMirrored;
    } /* getIsMirrored */
    
    public void setIsMirrored(
    int opnIsMirrored
    )
    {
        // The field is an int, and any value is kept; for example, 2 is stored as 2.
        m_nIsMirrored = opnIsMirrored;
        m_bIsDirty = true;
    } /* setIsMirrored */
    
    public void setIsMirrored(
    Integer opnIsMirrored
    )
    {
        m_nIsMirrored = opnIsMirrored;
        m_bIsDirty = true;
    } /* setIsMirrored */
    
    public int getToothMask()
    {
        return m_nToothMask;
    } /* getToothMask */
    
    public void setToothMask(
    int opnToothMask
    )
    {
        // Calling setToothMask(0) on a fresh object leaves the value unchanged but still marks the
        // object dirty. After that, isDirty is true while isEqual against another fresh instance
        // stays true.
        m_nToothMask = opnToothMask;
        m_bIsDirty = true;
    } /* setToothMask */
    
    public void setToothMask(
    Integer opnToothMask
    )
    {
        m_nToothMask = opnToothMask;
        m_bIsDirty = true;
    } /* setToothMask */
    
    public int getToothMaskChild()
    {
        return m_nToothMaskChild;
    } /* getToothMaskChild */
    
    public void setToothMaskChild(
    int opnToothMaskChild
    )
    {
        m_nToothMaskChild = opnToothMaskChild;
        m_bIsDirty = true;
    } /* setToothMaskChild */
    
    public void setToothMaskChild(
    Integer opnToothMaskChild
    )
    {
        // Follows the same unboxing rule as the other Integer overloads: a null argument throws
        // before any state changes.
        m_nToothMaskChild = opnToothMaskChild;
        m_bIsDirty = true;
    } /* setToothMaskChild */
    
} /* class ImageInfo */
