/*
 * Holds a clinic ID and name, with a dirty flag that each setter raises and only setClean clears;
 * constructors leave it false. isEqual compares ID and name but not the flag, and treats a null
 * name as different from "".
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Clinic implements Serializable
{
    private boolean m_bIsDirty = false;
     
    protected int m_nClinicID;
    protected String m_strClinicName;

    public static final short LEN_ClinicName = 64;

    public static final short IDX_ClinicID = 0;
    public static final short IDX_ClinicName = 1;
    public static final short NUM_FIELDS = 2;

    public Clinic() {}

    public Clinic(Clinic src)
    {
        m_nClinicID = src.m_nClinicID;
        // A null source name stays null in the copy, while setClinicName would turn a null into
        // "".
        if (src.m_strClinicName != null)
            m_strClinicName = new String(src.m_strClinicName);
    }

    public boolean isEqual(Clinic src)
    {
        if (src.m_nClinicID != m_nClinicID)
            return false;
        // Exactly one null name fails here; two nulls pass, and two non-null names go on to a
        // case-sensitive equals.
        if ((src.m_strClinicName != null && m_strClinicName == null) ||
            (src.m_strClinicName == null && m_strClinicName != null))
            return false;
        if (src.m_strClinicName != null && !src.m_strClinicName.equals(m_strClinicName))
            return false;
        return true;
    }

    public boolean isDirty()
    {
        return m_bIsDirty;
    }

    public void setClean()
    {
        m_bIsDirty = false;
    }

    public int getClinicID()
    {
        return m_nClinicID;
    }
    public void setClinicID(int val)
    {
        m_nClinicID = val;
        m_bIsDirty = true;
    }
    public void setClinicID(Integer val)
    {
        m_nClinicID = val;
        m_bIsDirty = true;
    }    

    public String getClinicName()
    {
        return m_strClinicName;
    }

    /**
     * Stores val whatever its length, so LEN_ClinicName (64) is not applied here. Null becomes "",
     * so getClinicName never returns null after this call.
     */
    public void setClinicName(final String val)
    {
        if (val != null)
            m_strClinicName = val;
        else
            m_strClinicName = "";
        m_bIsDirty = true;
    }

}
