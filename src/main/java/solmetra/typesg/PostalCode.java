package solmetra.typesg;

import java.io.Serializable;

// <summary>
// The info of postal code.
// </summary>

public class PostalCode implements Serializable
{
    // <summary>
    // change flag.
    // </summary>
    private boolean m_bIsDirty = false; // change flag
    
    // <summary>
    // postal code.
    // </summary>
    protected String m_strPostalCode; // postal code.
    // <summary>
    // language ID.
    // </summary>
    protected String m_strLanguageID; // language ID.
    // <summary>
    // city.
    // </summary>
    protected String m_strCity; // city.

    // <summary>
    // the length of postal code.
    // </summary>
    public static final short LEN_PostalCode = 20;
    // <summary>
    // the length of language ID.
    // </summary>
    public static final short LEN_LanguageID = 2;
    // <summary>
    // the length of city.
    // </summary>
    public static final short LEN_City = 50;
    // <summary>
    // the index values of fields.
    // </summary>
    public static final short IDX_PostalCode = 0;
    /**
     * Each IDX value is the field's position in declaration order, and NUM_FIELDS is one past the
     * last index, so adding a field means renumbering and raising NUM_FIELDS.
     */
    public static final short IDX_LanguageID = 1;
    public static final short IDX_City = 2;
    public static final short NUM_FIELDS = 3;

    public PostalCode()
    {
    }

    // <summary>
    // The copy constructor
    // </summary>
    // <param name="obj">
    // the source object to copy.
    // </param>
    public PostalCode(PostalCode obj)
    {
        // Null fields are left null rather than copied, so a copy compares equal to its source
        // under isEqual.
        if (obj.m_strPostalCode != null)
        {
            // The copy constructor never copies the dirty flag, so every copy starts clean
            // whatever the state of the source.
            m_strPostalCode = new String(obj.m_strPostalCode);
        }
        if (obj.m_strLanguageID != null)
        {
            m_strLanguageID = new String(obj.m_strLanguageID);
        }
        if (obj.m_strCity != null)
        {
            m_strCity = new String(obj.m_strCity);
        }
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
    public boolean isEqual(PostalCode obj)
    {
        // PostalCode (String)
        if ((obj.m_strPostalCode != null && m_strPostalCode == null) || (obj.m_strPostalCode == null && m_strPostalCode != null))
        {
            return false;
        }
        // Reached only when both values are null or both are set; the null check on obj alone is
        // enough because the previous test rules out a mismatch.
        if (obj.m_strPostalCode != null && !obj.m_strPostalCode.equals(m_strPostalCode))
        {
            return false;
        }

        // LanguageID (String)
        if ((obj.m_strLanguageID != null && m_strLanguageID == null) || (obj.m_strLanguageID == null && m_strLanguageID != null))
        {
            return false;
        }
        if (obj.m_strLanguageID != null && !obj.m_strLanguageID.equals(m_strLanguageID))
        {
            return false;
        }

        // City (String)
        if ((obj.m_strCity != null && m_strCity == null) || (obj.m_strCity == null && m_strCity != null))
        {
            return false;
        }
        if (obj.m_strCity != null && !obj.m_strCity.equals(m_strCity))
        {
            return false;
        }

        // Two instances with all three fields null compare equal; the dirty flag plays no part in
        // the comparison.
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
        // Only this method clears the flag; the setters raise it even when the new value equals
        // the old one.
        m_bIsDirty = false;
    }

    // <summary>
    // Postal code.
    // </summary>
    public String getPostalCode()
    {
        return m_strPostalCode;
    }

    public void setPostalCode(String strPostalCode)
    {
        // The value is stored as given, with no check against LEN_PostalCode and no trimming, and
        // null is accepted.
        m_strPostalCode = strPostalCode;
        m_bIsDirty = true;
    }

    // <summary>
    // Language ID.
    // </summary>
    public String getLanguageID()
    {
        return m_strLanguageID;
    }

    public void setLanguageID(String strLanguageID)
    {
        m_strLanguageID = strLanguageID;
        m_bIsDirty = true;
    }

    // <summary>
    // City.
    // </summary>
    public String getCity()
    {
        return m_strCity;
    }

    public void setCity(String strCity)
    {
        m_strCity = strCity;
        m_bIsDirty = true;
    }

}
