/*
 * Holds one plan-image record as fourteen int fields, with a get and set pair per field, a copy
 * constructor and a field-by-field comparison. Every setter, whether it takes an int or an
 * Integer, stores the value and raises a private dirty flag. Only setClean lowers that flag, so
 * callers can tell whether any field was assigned since construction or since the last setClean.
 * The IDX constants number the fields 0 to 13 in declaration order, and NUM_FIELDS gives their
 * count. The class is Serializable, and the dirty flag is neither static nor transient, so it is
 * part of the serialized state.
 */
package sellemex.typesg;

import java.io.Serializable;

//  Summary: Types for PlanImage types.

//----  PlanImage
public class PlanImage
    implements Serializable
{
    /**
     * All fields default to 0 except m_nStatus, which the no-argument constructor sets to 1; the
     * declaration order here matches the IDX numbering below.
     */
    protected int m_nPlanImageID;
    protected int m_nPlanID;
    protected int m_nHistoryID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nImageType;
    protected int m_nToothMask;
    protected int m_nTemplateImageID;
    protected int m_nExposureDate;
    protected int m_nExposureTime;
    protected int m_nRetakeOfImageID;
    protected int m_nImageID;

    /**
     * Zero-based positions of the fields in declaration order, from IDX_PlanImageID = 0 to
     * IDX_ImageID = 13. NUM_FIELDS = 14 is one past the last index, so counting from 0 up to
     * NUM_FIELDS - 1 visits each field once. Keeping that true means raising NUM_FIELDS whenever
     * an index is appended.
     */
    public static final short   IDX_PlanImageID = 0;
    public static final short   IDX_PlanID = 1;
    public static final short   IDX_HistoryID = 2;
    public static final short   IDX_Status = 3;
    public static final short   IDX_UpdatedBy = 4;
    public static final short   IDX_UpdatedDate = 5;
    public static final short   IDX_UpdatedTime = 6;
    public static final short   IDX_ImageType = 7;
    public static final short   IDX_ToothMask = 8;
    public static final short   IDX_TemplateImageID = 9;
    public static final short   IDX_ExposureDate = 10;
    public static final short   IDX_ExposureTime = 11;
    public static final short   IDX_RetakeOfImageID = 12;
    public static final short   IDX_ImageID = 13;
    public static final short   NUM_FIELDS = 14;

    /**
     * Starts false, so a freshly built object, a copy included, reports clean until its first
     * setter call; isEqual does not look at it.
     */
    private boolean m_bIsDirty = false;


    /**
     * Leaves the other thirteen fields at 0, so under isEqual a new record differs from an
     * all-zero one only by its status of 1.
     */
    public PlanImage()
    {
        this.m_nStatus = 1;
    }

    /**
     * Copies all fourteen fields from pl but not its dirty flag, so the copy starts clean even
     * when pl is dirty. A null pl throws NullPointerException on the first read. Right after
     * construction, isEqual(pl) returns true until either object is changed.
     */
    public PlanImage( PlanImage pl )
    {
        this.m_nPlanImageID = pl.m_nPlanImageID;
        this.m_nPlanID = pl.m_nPlanID;
        this.m_nHistoryID = pl.m_nHistoryID;
        this.m_nStatus = pl.m_nStatus;
        this.m_nUpdatedBy = pl.m_nUpdatedBy;
        this.m_nUpdatedDate = pl.m_nUpdatedDate;
        this.m_nUpdatedTime = pl.m_nUpdatedTime;
        this.m_nImageType = pl.m_nImageType;
        this.m_nToothMask = pl.m_nToothMask;
        this.m_nTemplateImageID = pl.m_nTemplateImageID;
        this.m_nExposureDate = pl.m_nExposureDate;
        this.m_nExposureTime = pl.m_nExposureTime;
        this.m_nRetakeOfImageID = pl.m_nRetakeOfImageID;
        this.m_nImageID = pl.m_nImageID;
    }

    /**
     * Compares the current PlanImage with another PlanImage object.
     * 
     * @param pl the other object.
     * @return true, if equal.
     */
    public boolean isEqual( PlanImage pl )
    {
        // Checks fields in declaration order and returns false at the first mismatch, so the work
        // done depends on how early the records differ. A null pl throws NullPointerException
        // here. Because the dirty flag is not compared, a copy that was changed and then set back
        // to its old values still equals its source.
        if (pl.m_nPlanImageID != this.m_nPlanImageID)
        {
            return false;
        }

        if (pl.m_nPlanID != this.m_nPlanID)
        {
            return false;
        }

        if (pl.m_nHistoryID != this.m_nHistoryID)
        {
            return false;
        }

        if (pl.m_nStatus != this.m_nStatus)
        {
            return false;
        }

        if (pl.m_nUpdatedBy != this.m_nUpdatedBy)
        {
            return false;
        }

        if (pl.m_nUpdatedDate != this.m_nUpdatedDate)
        {
            return false;
        }

        if (pl.m_nUpdatedTime != this.m_nUpdatedTime)
        {
            return false;
        }

        if (pl.m_nImageType != this.m_nImageType)
        {
            return false;
        }

        if (pl.m_nToothMask != this.m_nToothMask)
        {
            return false;
        }

        if (pl.m_nTemplateImageID != this.m_nTemplateImageID)
        {
            return false;
        }

        if (pl.m_nExposureDate != this.m_nExposureDate)
        {
            return false;
        }

        if (pl.m_nExposureTime != this.m_nExposureTime)
        {
            return false;
        }

        if (pl.m_nRetakeOfImageID != this.m_nRetakeOfImageID)
        {
            return false;
        }

        if (pl.m_nImageID != this.m_nImageID)
        {
            return false;
        }


        // Reached only when all fourteen int fields match.
        return true;
    }

    /**
     * True after any setter call since construction or the last setClean, even when the value
     * written equaled the one already stored, since setters do not compare.
     */
    public boolean isDirty()
    {
        return this.m_bIsDirty;
    }

    /**
     * Lowers the flag and changes no field; the next setter call raises it again.
     */
    public void setClean()
    {
        this.m_bIsDirty = false;
    }

    public int getPlanImageID()
    {
        return this.m_nPlanImageID;
    }

    public void setPlanImageID( int nPlanImageID )
    {
        this.m_nPlanImageID = nPlanImageID;
        this.m_bIsDirty = true;
    }

    /**
     * The Integer overloads unbox their argument, so a null throws NullPointerException before
     * either the field or the dirty flag changes. The same holds for every Integer setter below.
     */
    public void setPlanImageID( Integer valPlanImageID )
    {
        this.m_nPlanImageID = valPlanImageID;
        this.m_bIsDirty = true;
    }

    public int getPlanID()
    {
        return this.m_nPlanID;
    }

    public void setPlanID( int nPlanID )
    {
        this.m_nPlanID = nPlanID;
        this.m_bIsDirty = true;
    }

    public void setPlanID( Integer valPlanID )
    {
        this.m_nPlanID = valPlanID;
        this.m_bIsDirty = true;
    }

    public int getHistoryID()
    {
        // Unlike the other getters this omits this., which reads the same field.
        return m_nHistoryID;
    }

    public void setHistoryID( int nHistoryID )
    {
        this.m_nHistoryID = nHistoryID;
        this.m_bIsDirty = true;
    }

    public void setHistoryID( Integer nHistoryID )
    {
        this.m_nHistoryID = nHistoryID;
        this.m_bIsDirty = true;
    }

    public int getStatus()
    {
        return this.m_nStatus;
    }

    public void setStatus( int nStatus )
    {
        this.m_nStatus = nStatus;
        this.m_bIsDirty = true;
    }

    public void setStatus( Integer valStatus )
    {
        this.m_nStatus = valStatus;
        this.m_bIsDirty = true;
    }

    public int getUpdatedBy()
    {
        return this.m_nUpdatedBy;
    }

    public void setUpdatedBy( int nUpdatedBy )
    {
        this.m_nUpdatedBy = nUpdatedBy;
        this.m_bIsDirty = true;
    }

    public void setUpdatedBy( Integer valUpdatedBy )
    {
        this.m_nUpdatedBy = valUpdatedBy;
        this.m_bIsDirty = true;
    }

    public int getUpdatedDate()
    {
        return this.m_nUpdatedDate;
    }

    public void setUpdatedDate( int nUpdatedDate )
    {
        this.m_nUpdatedDate = nUpdatedDate;
        this.m_bIsDirty = true;
    }

    public void setUpdatedDate( Integer valUpdatedDate )
    {
        this.m_nUpdatedDate = valUpdatedDate;
        this.m_bIsDirty = true;
    }

    public int getUpdatedTime()
    {
        return this.m_nUpdatedTime;
    }

    public void setUpdatedTime( int nUpdatedTime )
    {
        this.m_nUpdatedTime = nUpdatedTime;
        this.m_bIsDirty = true;
    }

    public void setUpdatedTime( Integer valUpdatedTime )
    {
        this.m_nUpdatedTime = valUpdatedTime;
        this.m_bIsDirty = true;
    }

    public int getImageType()
    {
        return this.m_nImageType;
    }

    public void setImageType( int nImageType )
    {
        this.m_nImageType = nImageType;
        this.m_bIsDirty = true;
    }

    public void setImageType( Integer valImageType )
    {
        this.m_nImageType = valImageType;
        this.m_bIsDirty = true;
    }

    public int getToothMask()
    {
        return this.m_nToothMask;
    }

    public void setToothMask( int nToothMask )
    {
        this.m_nToothMask = nToothMask;
        this.m_bIsDirty = true;
    }

    public void setToothMask( Integer valToothMask )
    {
        this.m_nToothMask = valToothMask;
        this.m_bIsDirty = true;
    }

    public int getTemplateImageID()
    {
        return this.m_nTemplateImageID;
    }

    public void setTemplateImageID( int nTemplateImageID )
    {
        this.m_nTemplateImageID = nTemplateImageID;
        this.m_bIsDirty = true;
    }

    public void setTemplateImageID( Integer valTemplateImageID )
    {
        this.m_nTemplateImageID = valTemplateImageID;
        this.m_bIsDirty = true;
    }

    public int getExposureDate()
    {
        return this.m_nExposureDate;
    }

    public void setExposureDate( int nExposureDate )
    {
        this.m_nExposureDate = nExposureDate;
        this.m_bIsDirty = true;
    }

    public void setExposureDate( Integer valExposureDate )
    {
        this.m_nExposureDate = valExposureDate;
        this.m_bIsDirty = true;
    }

    public int getExposureTime()
    {
        return this.m_nExposureTime;
    }

    public void setExposureTime( int nExposureTime )
    {
        this.m_nExposureTime = nExposureTime;
        this.m_bIsDirty = true;
    }

    public void setExposureTime( Integer valExposureTime )
    {
        this.m_nExposureTime = valExposureTime;
        this.m_bIsDirty = true;
    }

    public int getRetakeOfImageID()
    {
        return this.m_nRetakeOfImageID;
    }

    public void setRetakeOfImageID( int nRetakeOfImageID )
    {
        this.m_nRetakeOfImageID = nRetakeOfImageID;
        this.m_bIsDirty = true;
    }

    public void setRetakeOfImageID( Integer valRetakeOfImageID )
    {
        this.m_nRetakeOfImageID = valRetakeOfImageID;
        this.m_bIsDirty = true;
    }

    public int getImageID()
    {
        return this.m_nImageID;
    }

    public void setImageID( int nImageID )
    {
        this.m_nImageID = nImageID;
        this.m_bIsDirty = true;
    }

    /**
     * Like every setter here, marks the record dirty even when valImageID equals the current
     * value.
     */
    public void setImageID( Integer valImageID )
    {
        this.m_nImageID = valImageID;
        this.m_bIsDirty = true;
    }
}
