/*
 * Holds one imaging plan record as plain fields: twelve values, all ints except one String title,
 * each with a getter and a setter. A private flag records whether the record has changed. Every
 * setter raises the flag, and only setClean lowers it. The copy constructor and isEqual both work
 * through the same twelve fields in declaration order, and neither of them reads or copies the
 * flag. The IDX_ constants number those fields in that same order.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImagingPlan implements Serializable
{
    /**
     * Starts false, so a newly built object, including one built by the copy constructor, reports
     * clean until a setter runs. Being non-transient, it is written along with the rest of the
     * object when serialized.
     */
    private boolean m_bIsDirty=false;
	protected int m_nPlanID;
	protected int m_nHistoryID;
	/**
	 * Defaults to 1, unlike the other int fields, which start at 0. A freshly constructed plan
	 * therefore differs from a zeroed one in isEqual.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nPatientID;
	protected int m_nExpiryDate;
	protected int m_nExpiryTime;
	protected int m_nTemplateID;
	protected int m_nStudyID;
	protected String m_strPlanTitle;
    /**
     * Maximum title length as a constant; setPlanTitle stores whatever string it is given without
     * comparing it to this value.
     */
    public static final short LEN_PlanTitle = 100;
    /**
     * Field indexes run from 0 to 11 in the same order the data fields are declared, so position 2
     * is status and position 11 is the title.
     */
    public static final short IDX_PlanID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_PatientID = 6;
    public static final short IDX_ExpiryDate = 7;
    public static final short IDX_ExpiryTime = 8;
    public static final short IDX_TemplateID = 9;
    public static final short IDX_StudyID = 10;
    public static final short IDX_PlanTitle = 11;
    /**
     * Count of indexed fields, one past the last index (11).
     */
    public static final short NUM_FIELDS = 12;
    public ImagingPlan() {}
    /**
     * Copies every data field from othObj; a null othObj throws NullPointerException on the first
     * read. The dirty flag is not copied, so the copy starts clean even if the source was dirty.
     */
    public ImagingPlan(ImagingPlan othObj)
    {
        m_nPlanID = othObj.m_nPlanID;
        m_nHistoryID = othObj.m_nHistoryID;
        m_nStatus = othObj.m_nStatus;
        m_nUpdatedBy = othObj.m_nUpdatedBy;
        m_nUpdatedDate = othObj.m_nUpdatedDate;
        m_nUpdatedTime = othObj.m_nUpdatedTime;
        m_nPatientID = othObj.m_nPatientID;
        m_nExpiryDate = othObj.m_nExpiryDate;
        m_nExpiryTime = othObj.m_nExpiryTime;
        m_nTemplateID = othObj.m_nTemplateID;
        m_nStudyID = othObj.m_nStudyID;
        // A null title is left at the field's default null instead of being passed to new String,
        // which would throw.
        if (othObj.m_strPlanTitle != null)
            m_strPlanTitle = new String(othObj.m_strPlanTitle);
    }
    /**
     * Compares the same twelve fields in declaration order and returns false at the first
     * difference; the dirty flag is ignored, so a clean plan and a dirty plan with equal values
     * compare true.
     */
    public boolean isEqual(ImagingPlan othObj)
    {
        if (othObj.m_nPlanID != m_nPlanID)
            return false;
        if (othObj.m_nHistoryID != m_nHistoryID)
            return false;
        if (othObj.m_nStatus != m_nStatus)
            return false;
        if (othObj.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if (othObj.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if (othObj.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if (othObj.m_nPatientID != m_nPatientID)
            return false;
        if (othObj.m_nExpiryDate != m_nExpiryDate)
            return false;
        if (othObj.m_nExpiryTime != m_nExpiryTime)
            return false;
        if (othObj.m_nTemplateID != m_nTemplateID)
            return false;
        if (othObj.m_nStudyID != m_nStudyID)
            return false;
        // Catches the case where exactly one title is null, so after this line both are null or
        // both are non-null.
        if (othObj.m_strPlanTitle != null && m_strPlanTitle == null || (othObj.m_strPlanTitle == null && m_strPlanTitle != null))
            return false;
        // Once the line above has passed, testing othObj's title for null is enough: if both are
        // null this is skipped and they count as equal, e.g. null vs null gives true and "A" vs
        // "A" gives true.
        if (othObj.m_strPlanTitle != null && !othObj.m_strPlanTitle.equals(m_strPlanTitle))
            return false;
        return true;
    }
    public boolean isDirty()
    {
        return m_bIsDirty;
    }
    /**
     * Only way to lower the flag; callers clear it themselves once they have dealt with the
     * changes.
     */
    public void setClean()
    {
        m_bIsDirty=false;
    }
    public int getPlanID()
    {
        return m_nPlanID;
    }
    /**
     * Every setter marks the object dirty, even when the new value equals the old one.
     */
    public void setPlanID(int nVal)
    {
        m_nPlanID = nVal;
        m_bIsDirty=true;
    }
    /**
     * The Integer argument is unboxed before assignment, so a null argument throws
     * NullPointerException and leaves both the field and the dirty flag unchanged.
     */
    public void setPlanID(Integer nVal)
    {
        m_nPlanID = nVal;
        m_bIsDirty=true;
    }
    public int getHistoryID()
    {
        return m_nHistoryID;
    }
    public void setHistoryID(int nVal)
    {
        m_nHistoryID = nVal;
        m_bIsDirty=true;
    }
    public void setHistoryID(Integer nVal)
    {
        m_nHistoryID = nVal;
        m_bIsDirty=true;
    }
    public int getStatus()
    {
        return m_nStatus;
    }
    public void setStatus(int nVal)
    {
        m_nStatus = nVal;
        m_bIsDirty=true;
    }
    public void setStatus(Integer nVal)
    {
        m_nStatus = nVal;
        m_bIsDirty=true;
    }
    public int getUpdatedBy()
    {
        return m_nUpdatedBy;
    }
    public void setUpdatedBy(int nVal)
    {
        m_nUpdatedBy = nVal;
        m_bIsDirty=true;
    }
    public void setUpdatedBy(Integer nVal)
    {
        m_nUpdatedBy = nVal;
        m_bIsDirty=true;
    }
    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }
    public void setUpdatedDate(int nVal)
    {
        m_nUpdatedDate = nVal;
        m_bIsDirty=true;
    }
    public void setUpdatedDate(Integer nVal)
    {
        m_nUpdatedDate = nVal;
        m_bIsDirty=true;
    }
    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }
    public void setUpdatedTime(int nVal)
    {
        m_nUpdatedTime = nVal;
        m_bIsDirty=true;
    }
    public void setUpdatedTime(Integer nVal)
    {
        m_nUpdatedTime = nVal;
        m_bIsDirty=true;
    }
    public int getPatientID()
    {
        return m_nPatientID;
    }
    public void setPatientID(int nVal)
    {
        m_nPatientID = nVal;
        m_bIsDirty=true;
    }
    public void setPatientID(Integer nVal)
    {
        m_nPatientID = nVal;
        m_bIsDirty=true;
    }
    public int getExpiryDate()
    {
        return m_nExpiryDate;
    }
    public void setExpiryDate(int nVal)
    {
        m_nExpiryDate = nVal;
        m_bIsDirty=true;
    }
    public void setExpiryDate(Integer nVal)
    {
        m_nExpiryDate = nVal;
        m_bIsDirty=true;
    }
    public int getExpiryTime()
    {
        return m_nExpiryTime;
    }
    public void setExpiryTime(int nVal)
    {
        m_nExpiryTime = nVal;
        m_bIsDirty=true;
    }
    public void setExpiryTime(Integer nVal)
    {
        m_nExpiryTime = nVal;
        m_bIsDirty=true;
    }
    public int getTemplateID()
    {
        return m_nTemplateID;
    }
    public void setTemplateID(int nVal)
    {
        m_nTemplateID = nVal;
        m_bIsDirty=true;
    }
    public void setTemplateID(Integer nVal)
    {
        m_nTemplateID = nVal;
        m_bIsDirty=true;
    }
    public int getStudyID()
    {
        return m_nStudyID;
    }
    public void setStudyID(int nVal)
    {
        m_nStudyID = nVal;
        m_bIsDirty=true;
    }
    public void setStudyID(Integer nVal)
    {
        m_nStudyID = nVal;
        m_bIsDirty=true;
    }
    public String getPlanTitle()
    {
        return m_strPlanTitle;
    }
    /**
     * Stores the reference as given, including null or a string longer than LEN_PlanTitle, and
     * marks the object dirty.
     */
    public void setPlanTitle(String strVal)
    {
        m_strPlanTitle = strVal;
        m_bIsDirty=true;
    }
}
