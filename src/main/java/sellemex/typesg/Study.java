/*
 * Holds one study record: ten int fields and three String fields, with get and set pairs, a copy
 * constructor and a field-by-field comparison. Each setter stores its argument and raises a
 * private dirty flag that only setClean lowers. The IDX constants number the thirteen fields 0 to
 * 12 in declaration order, and the LEN constants hold a length for each string field, though
 * nothing here checks strings against them. Strings may be null, and isEqual treats two nulls as
 * equal.
 */
package sellemex.typesg;

import java.io.Serializable;

//  Summary: Types for Study types.

//----  Study
public class Study
    implements Serializable
{
    protected int m_nStudyID;
    protected int m_nHistoryID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nPatientID;
    protected int m_nTemplateID;
    protected int m_nStudyDate;
    protected int m_nStudyTime;
    /**
     * The string fields start null. Setters accept null and store it as given, and isEqual treats
     * null as a value of its own.
     */
    protected String m_strStudyInstanceUID;
    protected String m_strAccessionNumber;
    protected String m_strStudyComment;
    
    /**
     * Lengths of 64, 16 and 64 for the three string fields. Neither the setters nor the copy
     * constructor trim or check against them, so a longer string is stored unchanged.
     */
    public static final short   LEN_StudyInstanceUID = 64;
    public static final short   LEN_AccessionNumber = 16;
    public static final short   LEN_StudyComment = 64;
    /**
     * Zero-based positions in declaration order, from IDX_StudyID = 0 to IDX_StudyComment = 12,
     * with NUM_FIELDS = 13 as the count; the three string fields take the last positions, 10 to
     * 12.
     */
    public static final short   IDX_StudyID = 0;
    public static final short   IDX_HistoryID = 1;
    public static final short   IDX_Status = 2;
    public static final short   IDX_UpdatedBy = 3;
    public static final short   IDX_UpdatedDate = 4;
    public static final short   IDX_UpdatedTime = 5;
    public static final short   IDX_PatientID = 6;
    public static final short   IDX_TemplateID = 7;
    public static final short   IDX_StudyDate = 8;
    public static final short   IDX_StudyTime = 9;
    public static final short   IDX_StudyInstanceUID = 10;
    public static final short   IDX_AccessionNumber = 11;
    public static final short   IDX_StudyComment = 12;
    public static final short   NUM_FIELDS = 13;

    /**
     * Starts false, so new objects and copies report clean until a setter runs; isEqual does not
     * compare it.
     */
    private boolean m_bIsDirty = false;


    /**
     * The other int fields stay 0 and the strings stay null; only m_nStatus starts at 1.
     */
    public Study()
    {
        this.m_nStatus = 1;
    }

    /**
     * Copies the ten ints directly and each non-null string into a new String object, so the copy
     * shares no String instance with st. The dirty flag is not copied, so the copy starts clean. A
     * null st throws NullPointerException on the first read.
     */
    public Study( Study st )
    {
        this.m_nStudyID = st.m_nStudyID;
        this.m_nHistoryID = st.m_nHistoryID;
        this.m_nStatus = st.m_nStatus;
        this.m_nUpdatedBy = st.m_nUpdatedBy;
        this.m_nUpdatedDate = st.m_nUpdatedDate;
        this.m_nUpdatedTime = st.m_nUpdatedTime;
        this.m_nPatientID = st.m_nPatientID;
        this.m_nTemplateID = st.m_nTemplateID;
        this.m_nStudyDate = st.m_nStudyDate;
        this.m_nStudyTime = st.m_nStudyTime;

        // A null source string is skipped and the field keeps its default null; passing null to
        // new String would throw NullPointerException.
        if (st.m_strStudyInstanceUID != null)
        {
            this.m_strStudyInstanceUID = new String( st.m_strStudyInstanceUID );
        }

        if (st.m_strAccessionNumber != null)
        {
            this.m_strAccessionNumber = new String( st.m_strAccessionNumber );
        }

        if (st.m_strStudyComment != null)
        {
            this.m_strStudyComment = new String( st.m_strStudyComment );
        }

    }

    /**
     * Compares the current Study with another Study object.
     * 
     * @param st the other object.
     * @return true, if equal.
     */
    public boolean isEqual( Study st )
    {
        // The ten int fields are checked first, in declaration order, returning false at the first
        // mismatch.
        if (st.m_nStudyID != this.m_nStudyID)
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

        if (st.m_nPatientID != this.m_nPatientID)
        {
            return false;
        }

        if (st.m_nTemplateID != this.m_nTemplateID)
        {
            return false;
        }

        if (st.m_nStudyDate != this.m_nStudyDate)
        {
            return false;
        }

        if (st.m_nStudyTime != this.m_nStudyTime)
        {
            return false;
        }

        // Fails when exactly one side is null. Otherwise both are null, which counts as equal and
        // moves on, or both are set and compared with String.equals, which is case-sensitive. For
        // example, "ABC" against "abc" returns false, while null against null passes.
        if ((st.m_strStudyInstanceUID != null && this.m_strStudyInstanceUID == null) || 
            (st.m_strStudyInstanceUID == null && this.m_strStudyInstanceUID != null))
        {
            return false;
        }
        else if (st.m_strStudyInstanceUID != null)
        {
            if (!st.m_strStudyInstanceUID.equals( this.m_strStudyInstanceUID ))
            {
                return false;
            }
        }

        // Same null rule as the instance UID: one-sided null fails, two nulls match, two strings
        // go to equals.
        if ((st.m_strAccessionNumber != null && this.m_strAccessionNumber == null) || 
            (st.m_strAccessionNumber == null && this.m_strAccessionNumber != null))
        {
            return false;
        }
        else if (st.m_strAccessionNumber != null)
        {
            if (!st.m_strAccessionNumber.equals( this.m_strAccessionNumber ))
            {
                return false;
            }
        }

        // The comment field follows the same three cases, and it is the last field checked.
        if ((st.m_strStudyComment != null && this.m_strStudyComment == null) || 
            (st.m_strStudyComment == null && this.m_strStudyComment != null))
        {
            return false;
        }
        else if (st.m_strStudyComment != null)
        {
            if (!st.m_strStudyComment.equals( this.m_strStudyComment ))
            {
                return false;
            }
        }


        // Reached only when all thirteen fields match, with a null string matching only null.
        return true;
    }

    /**
     * True after any setter call since construction or the last setClean, whether or not the value
     * changed.
     */
    public boolean isDirty()
    {
        return this.m_bIsDirty;
    }

    public void setClean()
    {
        this.m_bIsDirty = false;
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
        // Unboxing a null Integer throws NullPointerException before the field or the flag
        // changes; every Integer overload below behaves the same.
        this.m_nStudyID = valStudyID;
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

    public int getPatientID()
    {
        return this.m_nPatientID;
    }

    public void setPatientID( int nPatientID )
    {
        this.m_nPatientID = nPatientID;
        this.m_bIsDirty = true;
    }

    public void setPatientID( Integer valPatientID )
    {
        this.m_nPatientID = valPatientID;
        this.m_bIsDirty = true;
    }

    public int getTemplateID()
    {
        return this.m_nTemplateID;
    }

    public void setTemplateID( int nTemplateID )
    {
        this.m_nTemplateID = nTemplateID;
        this.m_bIsDirty = true;
    }

    public void setTemplateID( Integer valTemplateID )
    {
        this.m_nTemplateID = valTemplateID;
        this.m_bIsDirty = true;
    }

    public int getStudyDate()
    {
        return this.m_nStudyDate;
    }

    public void setStudyDate( int nStudyDate )
    {
        this.m_nStudyDate = nStudyDate;
        this.m_bIsDirty = true;
    }

    public void setStudyDate( Integer valStudyDate )
    {
        this.m_nStudyDate = valStudyDate;
        this.m_bIsDirty = true;
    }

    public int getStudyTime()
    {
        return this.m_nStudyTime;
    }

    public void setStudyTime( int nStudyTime )
    {
        this.m_nStudyTime = nStudyTime;
        this.m_bIsDirty = true;
    }

    public void setStudyTime( Integer valStudyTime )
    {
        this.m_nStudyTime = valStudyTime;
        this.m_bIsDirty = true;
    }

    public String getStudyInstanceUID()
    {
        return this.m_strStudyInstanceUID;
    }

    /**
     * Stores the reference as given, including null or a string longer than LEN_StudyInstanceUID,
     * and marks the record dirty.
     */
    public void setStudyInstanceUID( String strStudyInstanceUID )
    {
        this.m_strStudyInstanceUID = strStudyInstanceUID;
        this.m_bIsDirty = true;
    }

    public String getAccessionNumber()
    {
        return this.m_strAccessionNumber;
    }

    public void setAccessionNumber( String strAccessionNumber )
    {
        this.m_strAccessionNumber = strAccessionNumber;
        this.m_bIsDirty = true;
    }

    public String getStudyComment()
    {
        return this.m_strStudyComment;
    }

    public void setStudyComment( String strStudyComment )
    {
        // No copy is made here, unlike the copy constructor, so the field holds the caller's
        // String reference.
        this.m_strStudyComment = strStudyComment;
        this.m_bIsDirty = true;
    }

}
