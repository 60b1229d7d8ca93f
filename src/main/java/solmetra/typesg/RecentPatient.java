package solmetra.typesg;

import java.io.Serializable;

// <summary>
// A patient that the user has viewed recently.
// </summary>

public class RecentPatient implements Serializable
{
    // <summary>
    // change flag.
    // </summary>
    private boolean m_bIsDirty = false; // change flag
    
    // <summary>
    // The person ID.
    // </summary>
    protected int m_nPersonID; // The person ID.
    // <summary>
    // The date when the patient was viewed.
    // </summary>
    protected int m_nViewDate; // The date when the patient was viewed.
    // <summary>
    // The clinic ID.
    // </summary>
    protected int m_nClinicID; // The clinic ID.

    // <summary>
    // the index values of fields.
    // </summary>
    public static final short IDX_PersonID = 0;
    /**
     * Indices follow declaration order: PersonID 0, ViewDate 1, ClinicID 2, which makes NUM_FIELDS
     * 3.
     */
    public static final short IDX_ViewDate = 1;
    public static final short IDX_ClinicID = 2;
    public static final short NUM_FIELDS = 3;

    public RecentPatient()
    {
    }

    // <summary>
    // The copy constructor
    // </summary>
    // <param name="obj">
    // the source object to copy.
    // </param>
    public RecentPatient(RecentPatient obj)
    {
        // All fields are primitive, so this is a full value copy; the dirty flag is not copied and
        // the copy starts clean.
        m_nPersonID = obj.m_nPersonID;
        m_nViewDate = obj.m_nViewDate;
        m_nClinicID = obj.m_nClinicID;
    }

    // <summary>
    // compare method
    // </summary>
    // <param name="obj">
    // the value to compare.
    // </param>
    // <returns>
    // true if two objects equal.
    // </returns>
    public boolean isEqual(RecentPatient obj)
    {
        // PersonID (int)
        if (obj.m_nPersonID != m_nPersonID)
        {
            // All three fields take part, so the same person viewed on another date or in another
            // clinic is a different entry.
            return false;
        }

        // ViewDate (int)
        if (obj.m_nViewDate != m_nViewDate)
        {
            return false;
        }

        // ClinicID (int)
        if (obj.m_nClinicID != m_nClinicID)
        {
            return false;
        }

        return true;
    }

    // <summary>
    // isDirty
    // </summary>
    public boolean isDirty()
    {
        return m_bIsDirty;
    }

    // <summary>
    // setClean
    // </summary>
    public void setClean()
    {
        // This is the only place the flag goes false; any setter call raises it again even when
        // the value is unchanged.
        m_bIsDirty = false;
    }

    // <summary>
    // Person ID.
    // </summary>
    public int getPersonID()
    {
        return m_nPersonID;
    }

    public void setPersonID(int nPersonID)
    {
        m_nPersonID = nPersonID;
        m_bIsDirty = true;
    }

    /**
     * A null argument throws NullPointerException during unboxing, and in that case neither the
     * field nor the flag changes.
     */
    public void setPersonID(Integer nPersonID)
    {
        m_nPersonID = nPersonID;
        m_bIsDirty = true;
    }

    // <summary>
    // The date when the patient was viewed.
    // </summary>
    public int getViewDate()
    {
        return m_nViewDate;
    }

    /**
     * The value is stored as a raw int with no validation of its range or format.
     */
    public void setViewDate(int nViewDate)
    {
        m_nViewDate = nViewDate;
        m_bIsDirty = true;
    }

    public void setViewDate(Integer nViewDate)
    {
        m_nViewDate = nViewDate;
        m_bIsDirty = true;
    }

    // <summary>
    // The database ID of the Clinic.
    // </summary>
    public int getClinicID()
    {
        return m_nClinicID;
    }

    public void setClinicID(int nClinicID)
    {
        m_nClinicID = nClinicID;
        m_bIsDirty = true;
    }

    public void setClinicID(Integer nClinicID)
    {
        m_nClinicID = nClinicID;
        m_bIsDirty = true;
    }
}
