/*
 * Holds one study-image record as nine int fields, with get and set pairs, a copy constructor and
 * a field-by-field comparison. Every setter stores its value and raises a private dirty flag that
 * only setClean clears. The IDX constants number the fields 0 to 8 in declaration order, and
 * NUM_FIELDS gives the count of 9.
 */
package sellemex.typesg;

import java.io.Serializable;

//  Summary: Types for StudyImage types.

//----  StudyImage
public class StudyImage
    implements Serializable
{
    protected int m_nStudyImageID;
    protected int m_nHistoryID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nStudyID;
    protected int m_nImageID;
    protected int m_nTemplateImageID;

    /**
     * Zero-based, contiguous positions matching the field order above; NUM_FIELDS = 9 is one past
     * IDX_TemplateImageID = 8.
     */
    public static final short   IDX_StudyImageID = 0;
    public static final short   IDX_HistoryID = 1;
    public static final short   IDX_Status = 2;
    public static final short   IDX_UpdatedBy = 3;
    public static final short   IDX_UpdatedDate = 4;
    public static final short   IDX_UpdatedTime = 5;
    public static final short   IDX_StudyID = 6;
    public static final short   IDX_ImageID = 7;
    public static final short   IDX_TemplateImageID = 8;
    public static final short   NUM_FIELDS = 9;

    /**
     * Starts false and is not copied by the copy constructor, so any new object reports clean
     * until its first setter call.
     */
    private boolean m_bIsDirty = false;


    /**
     * Only m_nStatus gets a starting value of 1; the other eight fields stay 0.
     */
    public StudyImage()
    {
        this.m_nStatus = 1;
    }

    /**
     * Copies all nine fields but not the dirty flag, so the copy starts clean and isEqual(st)
     * holds until either side changes; a null st throws NullPointerException.
     */
    public StudyImage( StudyImage st )
    {
        this.m_nStudyImageID = st.m_nStudyImageID;
        this.m_nHistoryID = st.m_nHistoryID;
        this.m_nStatus = st.m_nStatus;
        this.m_nUpdatedBy = st.m_nUpdatedBy;
        this.m_nUpdatedDate = st.m_nUpdatedDate;
        this.m_nUpdatedTime = st.m_nUpdatedTime;
        this.m_nStudyID = st.m_nStudyID;
        this.m_nImageID = st.m_nImageID;
        this.m_nTemplateImageID = st.m_nTemplateImageID;
    }

    /**
     * Compares the current StudyImage with another StudyImage object.
     * 
     * @param st the other object.
     * @return true, if equal.
     */
    public boolean isEqual( StudyImage st )
    {
        // Returns false at the first differing field, in declaration order; the dirty flag is not
        // part of the comparison, and a null st throws NullPointerException.
        if (st.m_nStudyImageID != this.m_nStudyImageID)
        {
            return false;
        }

        if (st.m_nHistoryID != this.m_nHistoryID)
        {
            return false;
        }

        if (st.m_nStatus != this.m_nStatus)
        {
            return false;
        }

        if (st.m_nUpdatedBy != this.m_nUpdatedBy)
        {
            return false;
        }

        if (st.m_nUpdatedDate != this.m_nUpdatedDate)
        {
            return false;
        }

        if (st.m_nUpdatedTime != this.m_nUpdatedTime)
        {
            return false;
        }

        if (st.m_nStudyID != this.m_nStudyID)
        {
            return false;
        }

        if (st.m_nImageID != this.m_nImageID)
        {
            return false;
        }

        if (st.m_nTemplateImageID != this.m_nTemplateImageID)
        {
            return false;
        }


        // Reached only when all nine fields match.
        return true;
    }

    public boolean isDirty()
    {
        return this.m_bIsDirty;
    }

    public void setClean()
    {
        // Clears the flag only; the fields keep their values.
        this.m_bIsDirty = false;
    }

    public int getStudyImageID()
    {
        return this.m_nStudyImageID;
    }

    public void setStudyImageID( int nStudyImageID )
    {
        this.m_nStudyImageID = nStudyImageID;
        this.m_bIsDirty = true;
    }

    /**
     * Unboxes its argument, so a null throws NullPointerException and nothing is stored or marked
     * dirty; the same holds for each Integer overload.
     */
    public void setStudyImageID( Integer valStudyImageID )
    {
        this.m_nStudyImageID = valStudyImageID;
        this.m_bIsDirty = true;
    }

    public int getHistoryID()
    {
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

    public int getStudyID()
    {
        return this.m_nStudyID;
    }

    public void setStudyID( int nStudyID )
    {
        this.m_nStudyID = nStudyID;
        this.m_bIsDirty = true;
    }

    public void setStudyID( Integer valStudyID )
    {
        this.m_nStudyID = valStudyID;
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

    public void setImageID( Integer valImageID )
    {
        this.m_nImageID = valImageID;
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

    /**
     * As with every setter, raises the dirty flag even when the stored value does not change.
     */
    public void setTemplateImageID( Integer valTemplateImageID )
    {
        this.m_nTemplateImageID = valTemplateImageID;
        this.m_bIsDirty = true;
    }
}
