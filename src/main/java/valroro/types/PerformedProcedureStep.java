/*
 * Holds one performed procedure step record as mutable fields with get and set methods, plus a
 * private dirty flag that every setter raises and only setClean lowers. The copy constructor and
 * isEqual handle the 22 data fields. Each integer field has an int setter and an Integer setter,
 * and each string field has a single setter. The LEN_ constants give a length for each string
 * field, and the IDX_ constants number the data fields. Because the class is Serializable, the
 * dirty flag travels with the data fields when an instance is serialized.
 */
package valroro.types;

import java.io.Serializable;

public class PerformedProcedureStep
    implements Serializable
{
    /**
     * Stays false through both constructors and becomes true on the first setter call. It is
     * private and not transient, so it is serialized, but the copy constructor does not copy it
     * and isEqual ignores it.
     */
    private boolean m_bIsDirty = false; // Dirty flag
	
	
    protected int m_nPpsID;
    protected int m_nHistoryID;
    protected int m_nPatientID;
    /**
     * Status is the only field with a non-zero starting value. A default-constructed instance has
     * status 1, every other int 0 and every string null.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nWiID;
    protected String m_strPpsInstanceUID;
    protected String m_strPerformedStationAeTitle;
    protected String m_strPerformedStationName;
    protected String m_strPerformedLocation;
    protected int m_nStartDate;
    protected int m_nStartTime;
    protected int m_nEndDate;
    protected int m_nEndTime;
    protected String m_strStepStatus;
    protected String m_strStepID;
    protected String m_strStepDescription;
    protected String m_strTypeDescription;
    protected String m_strDiscontinuationReason;
    protected int m_nEntranceDose;    
    /**
     * Changing this value makes streams serialized under the old value fail to deserialize with
     * InvalidClassException.
     */
    static final long serialVersionUID = 1234881538046L;
    /**
     * None of the setters or constructors in this class check these lengths. A string longer than
     * its limit, for example a 70-character value for the 64-length instance UID, is stored
     * unchanged.
     */
    public static final short LEN_PpsInstanceUID = 64;
    public static final short LEN_PerformedStationAeTitle = 16;
    public static final short LEN_PerformedStationName = 16;
    public static final short LEN_PerformedLocation = 16;
    public static final short LEN_StepStatus = 16;
    public static final short LEN_StepID = 16;
    public static final short LEN_StepDescription = 64;
    public static final short LEN_TypeDescription = 64;
    public static final short LEN_DiscontinuationReason = 16;
    /**
     * The indexes follow the declaration order of the protected fields, from m_nPpsID at 0 to
     * m_nEntranceDose at 21. The dirty flag has no index.
     */
    public static final short IDX_PpsID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_PatientID = 2;
    public static final short IDX_Status = 3;
    public static final short IDX_UpdatedBy = 4;
    public static final short IDX_UpdatedDate = 5;
    public static final short IDX_UpdatedTime = 6;
    public static final short IDX_WiID = 7;
    public static final short IDX_PpsInstanceUID = 8;
    public static final short IDX_PerformedStationAeTitle = 9;
    public static final short IDX_PerformedStationName = 10;
    public static final short IDX_PerformedLocation = 11;
    public static final short IDX_StartDate = 12;
    public static final short IDX_StartTime = 13;
    public static final short IDX_EndDate = 14;
    public static final short IDX_EndTime = 15;
    public static final short IDX_StepStatus = 16;
    public static final short IDX_StepID = 17;
    public static final short IDX_StepDescription = 18;
    public static final short IDX_TypeDescription = 19;
    public static final short IDX_DiscontinuationReason = 20;
    public static final short IDX_EntranceDose = 21;	
    /**
     * Equals the highest index plus one (21 + 1). Adding a data field needs a new IDX_ constant
     * and a higher value here, together with new lines in the copy constructor and isEqual.
     */
    public static final short NUM_FIELDS = 22;

	
    /**
     * Leaves every field at its declared or default value. The new object is not dirty.
     */
    public PerformedProcedureStep()
    {
    }

    /**
     * Throws NullPointerException if S is null. The new object starts clean whatever S's dirty
     * flag is, because the flag is never copied.
     */
    public PerformedProcedureStep(PerformedProcedureStep S)
    {
        m_nPpsID = S.m_nPpsID;
        m_nHistoryID = S.m_nHistoryID;
        m_nPatientID = S.m_nPatientID;
        m_nStatus = S.m_nStatus;
        m_nUpdatedBy = S.m_nUpdatedBy;
        m_nUpdatedDate = S.m_nUpdatedDate;
        m_nUpdatedTime = S.m_nUpdatedTime;
        m_nWiID = S.m_nWiID;
        // The null check is needed because new String(null) would throw. A null string in S stays
        // null here, and a non-null one becomes a distinct String object with the same characters.
        if(S.m_strPpsInstanceUID != null)
            m_strPpsInstanceUID = new String(S.m_strPpsInstanceUID);
        if(S.m_strPerformedStationAeTitle != null)
            m_strPerformedStationAeTitle = new String(S.m_strPerformedStationAeTitle);
        if(S.m_strPerformedStationName != null)
            m_strPerformedStationName = new String(S.m_strPerformedStationName);
        if(S.m_strPerformedLocation != null)
            m_strPerformedLocation = new String(S.m_strPerformedLocation);
        m_nStartDate = S.m_nStartDate;
        m_nStartTime = S.m_nStartTime;
        m_nEndDate = S.m_nEndDate;
        m_nEndTime = S.m_nEndTime;
        if(S.m_strStepStatus != null)
            m_strStepStatus = new String(S.m_strStepStatus);
        if(S.m_strStepID != null)
            m_strStepID = new String(S.m_strStepID);
        if(S.m_strStepDescription != null)
            m_strStepDescription = new String(S.m_strStepDescription);
        if(S.m_strTypeDescription != null)
            m_strTypeDescription = new String(S.m_strTypeDescription);
        if(S.m_strDiscontinuationReason != null)
            m_strDiscontinuationReason = new String(S.m_strDiscontinuationReason);
        m_nEntranceDose = S.m_nEntranceDose;
    }

    /**
     * Compares fields in declaration order and returns false at the first difference, so later
     * fields are not read once one differs. The dirty flag is not compared. A null S throws
     * NullPointerException. Since this is not an override of equals, and hashCode is not
     * overridden either, collections still compare instances by identity.
     */
    public boolean isEqual(PerformedProcedureStep S)
    {
        if(S.m_nPpsID != m_nPpsID)
            return false;
        if(S.m_nHistoryID != m_nHistoryID)
            return false;
        if(S.m_nPatientID != m_nPatientID)
            return false;
        if(S.m_nStatus != m_nStatus)
            return false;
        if(S.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if(S.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if(S.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if(S.m_nWiID != m_nWiID)
            return false;
        // The condition is false only when both values are null or both are equal. For example, S
        // holding "1.2" while this field is null matches the first clause and gives false, and
        // null in both passes on to the next field.
        if((S.m_strPpsInstanceUID != null && m_strPpsInstanceUID == null) || (S.m_strPpsInstanceUID == null && m_strPpsInstanceUID != null) || (S.m_strPpsInstanceUID != null && !S.m_strPpsInstanceUID.equals(m_strPpsInstanceUID)))
            return false;
        if((S.m_strPerformedStationAeTitle != null && m_strPerformedStationAeTitle == null) || (S.m_strPerformedStationAeTitle == null && m_strPerformedStationAeTitle != null) || (S.m_strPerformedStationAeTitle != null && !S.m_strPerformedStationAeTitle.equals(m_strPerformedStationAeTitle)))
            return false;
        if((S.m_strPerformedStationName != null && m_strPerformedStationName == null) || (S.m_strPerformedStationName == null && m_strPerformedStationName != null) || (S.m_strPerformedStationName != null && !S.m_strPerformedStationName.equals(m_strPerformedStationName)))
            return false;
        if((S.m_strPerformedLocation != null && m_strPerformedLocation == null) || (S.m_strPerformedLocation == null && m_strPerformedLocation != null) || (S.m_strPerformedLocation != null && !S.m_strPerformedLocation.equals(m_strPerformedLocation)))
            return false;
        if(S.m_nStartDate != m_nStartDate)
            return false;
        if(S.m_nStartTime != m_nStartTime)
            return false;
        if(S.m_nEndDate != m_nEndDate)
            return false;
        if(S.m_nEndTime != m_nEndTime)
            return false;
        // Every string field below uses the same null-aware test, so a null and an empty string
        // count as different.
        if((S.m_strStepStatus != null && m_strStepStatus == null) || (S.m_strStepStatus == null && m_strStepStatus != null) || (S.m_strStepStatus != null && !S.m_strStepStatus.equals(m_strStepStatus)))
            return false;
        if((S.m_strStepID != null && m_strStepID == null) || (S.m_strStepID == null && m_strStepID != null) || (S.m_strStepID != null && !S.m_strStepID.equals(m_strStepID)))
            return false;
        if((S.m_strStepDescription != null && m_strStepDescription == null) || (S.m_strStepDescription == null && m_strStepDescription != null) || (S.m_strStepDescription != null && !S.m_strStepDescription.equals(m_strStepDescription)))
            return false;
        if((S.m_strTypeDescription != null && m_strTypeDescription == null) || (S.m_strTypeDescription == null && m_strTypeDescription != null) || (S.m_strTypeDescription != null && !S.m_strTypeDescription.equals(m_strTypeDescription)))
            return false;
        if((S.m_strDiscontinuationReason != null && m_strDiscontinuationReason == null) || (S.m_strDiscontinuationReason == null && m_strDiscontinuationReason != null) || (S.m_strDiscontinuationReason != null && !S.m_strDiscontinuationReason.equals(m_strDiscontinuationReason)))
            return false;
        if(S.m_nEntranceDose != m_nEntranceDose)
            return false;
        return true;
    }
	
	
	
    /**
     * Reports whether any setter has run since construction or the last setClean. Assigning a
     * field the value it already holds still counts, because the setters never compare old and new
     * values.
     */
    public boolean isDirty()
    {
            return m_bIsDirty;
    }

    /**
     * Lowers the flag without touching any field. Calling it before the caller has stored or
     * handled the changes would lose track of them.
     */
    public void setClean()
    {
            m_bIsDirty = false;
    }

    public int getPpsID()
    {
        return m_nPpsID;
    }

    /**
     * Every setter stores the value first and then sets the flag. The stored value is not checked
     * against any range.
     */
    public void setPpsID(int nPpsID)
    {
        m_nPpsID = nPpsID;
        m_bIsDirty = true;
    }

    /**
     * Unboxing a null Integer throws NullPointerException before the assignment runs, so both the
     * field and the dirty flag keep their old values. Every Integer overload below behaves the
     * same way.
     */
    public void setPpsID(Integer nPpsID)
    {
        m_nPpsID = nPpsID;
        m_bIsDirty = true;
    }

    public int getHistoryID()
    {
        return m_nHistoryID;
    }

    public void setHistoryID(int nHistoryID)
    {
        m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
    }

    public void setHistoryID(Integer nHistoryID)
    {
        m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
    }

    public int getPatientID()
    {
        return m_nPatientID;
    }

    public void setPatientID(int nPatientID)
    {
        m_nPatientID = nPatientID;
        m_bIsDirty = true;
    }

    public void setPatientID(Integer nPatientID)
    {
        m_nPatientID = nPatientID;
        m_bIsDirty = true;
    }

    public int getStatus()
    {
        return m_nStatus;
    }

    public void setStatus(int nStatus)
    {
        m_nStatus = nStatus;
        m_bIsDirty = true;
    }

    public void setStatus(Integer nStatus)
    {
        m_nStatus = nStatus;
        m_bIsDirty = true;
    }

    public int getUpdatedBy()
    {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy(int nUpdatedBy)
    {
        m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty = true;
    }

    public void setUpdatedBy(Integer nUpdatedBy)
    {
        m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty = true;
    }

    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate(int nUpdatedDate)
    {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }

    public void setUpdatedDate(Integer nUpdatedDate)
    {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }

    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int nUpdatedTime)
    {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }

    public void setUpdatedTime(Integer nUpdatedTime)
    {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }

    public int getWiID()
    {
        return m_nWiID;
    }

    public void setWiID(int nWiID)
    {
        m_nWiID = nWiID;
        m_bIsDirty = true;
    }

    public void setWiID(Integer nWiID)
    {
        m_nWiID = nWiID;
        m_bIsDirty = true;
    }

    public String getPpsInstanceUID()
    {
        return m_strPpsInstanceUID;
    }

    /**
     * Stores the caller's reference as it is, with no copy and no null check. Later a getter
     * returns that same reference, and the copy constructor makes a separate String from it.
     */
    public void setPpsInstanceUID(String strPpsInstanceUID)
    {
        m_strPpsInstanceUID = strPpsInstanceUID;
        m_bIsDirty = true;
    }

    public String getPerformedStationAeTitle()
    {
        return m_strPerformedStationAeTitle;
    }

    public void setPerformedStationAeTitle(String strPerformedStationAeTitle)
    {
        m_strPerformedStationAeTitle = strPerformedStationAeTitle;
        m_bIsDirty = true;
    }

    public String getPerformedStationName()
    {
        return m_strPerformedStationName;
    }

    public void setPerformedStationName(String strPerformedStationName)
    {
        m_strPerformedStationName = strPerformedStationName;
        m_bIsDirty = true;
    }

    public String getPerformedLocation()
    {
        return m_strPerformedLocation;
    }

    public void setPerformedLocation(String strPerformedLocation)
    {
        m_strPerformedLocation = strPerformedLocation;
        m_bIsDirty = true;
    }

    public int getStartDate()
    {
        return m_nStartDate;
    }

    /**
     * Like the other date and time fields, this is a plain int. The class does not enforce any
     * format or compare it with the end date.
     */
    public void setStartDate(int nStartDate)
    {
        m_nStartDate = nStartDate;
        m_bIsDirty = true;
    }

    public void setStartDate(Integer nStartDate)
    {
        m_nStartDate = nStartDate;
        m_bIsDirty = true;
    }

    public int getStartTime()
    {
        return m_nStartTime;
    }

    public void setStartTime(int nStartTime)
    {
        m_nStartTime = nStartTime;
        m_bIsDirty = true;
    }

    public void setStartTime(Integer nStartTime)
    {
        m_nStartTime = nStartTime;
        m_bIsDirty = true;
    }

    public int getEndDate()
    {
        return m_nEndDate;
    }

    /**
     * Nothing here requires the end date to be on or after the start date. Any int is accepted.
     */
    public void setEndDate(int nEndDate)
    {
        m_nEndDate = nEndDate;
        m_bIsDirty = true;
    }

    public void setEndDate(Integer nEndDate)
    {
        m_nEndDate = nEndDate;
        m_bIsDirty = true;
    }

    public int getEndTime()
    {
        return m_nEndTime;
    }

    public void setEndTime(int nEndTime)
    {
        m_nEndTime = nEndTime;
        m_bIsDirty = true;
    }

    public void setEndTime(Integer nEndTime)
    {
        m_nEndTime = nEndTime;
        m_bIsDirty = true;
    }

    public String getStepStatus()
    {
        return m_strStepStatus;
    }

    /**
     * The step status is free text limited only by what callers do. The integer m_nStatus field is
     * separate from it and set on its own.
     */
    public void setStepStatus(String strStepStatus)
    {
        m_strStepStatus = strStepStatus;
        m_bIsDirty = true;
    }

    public String getStepID()
    {
        return m_strStepID;
    }

    public void setStepID(String strStepID)
    {
        m_strStepID = strStepID;
        m_bIsDirty = true;
    }

    public String getStepDescription()
    {
        return m_strStepDescription;
    }

    public void setStepDescription(String strStepDescription)
    {
        m_strStepDescription = strStepDescription;
        m_bIsDirty = true;
    }

    public String getTypeDescription()
    {
        return m_strTypeDescription;
    }

    public void setTypeDescription(String strTypeDescription)
    {
        m_strTypeDescription = strTypeDescription;
        m_bIsDirty = true;
    }

    public String getDiscontinuationReason()
    {
        return m_strDiscontinuationReason;
    }

    /**
     * LEN_DiscontinuationReason is 16, but a longer reason is still stored here without
     * truncation.
     */
    public void setDiscontinuationReason(String strDiscontinuationReason)
    {
        m_strDiscontinuationReason = strDiscontinuationReason;
        m_bIsDirty = true;
    }

    public int getEntranceDose()
    {
        return m_nEntranceDose;
    }

    /**
     * Negative or zero doses are stored as given. isEqual compares this field last, so it decides
     * equality only after every other field has matched.
     */
    public void setEntranceDose(int nEntranceDose)
    {
        m_nEntranceDose = nEntranceDose;
        m_bIsDirty = true;
    }

    /**
     * A null argument throws on unboxing, and the current dose and dirty flag stay as they were.
     */
    public void setEntranceDose(Integer nEntranceDose)
    {
        m_nEntranceDose = nEntranceDose;
        m_bIsDirty = true;
    }
	
    
    
    
}
