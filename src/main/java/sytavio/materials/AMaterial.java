/*
 * Wraps a Material record as a serializable value. The constructor copies the record's group,
 * product name, brand and ID into fields and keeps the record itself for the datasheet link.
 * Identity rests on the material ID alone, so equals and hashCode agree, and wrappers with the
 * same ID behave as one key in sets and maps.
 */
package sytavio.materials;

import java.io.Serializable;

import sytavio.enums.MaterialGroupType;

import evronia.typesg.Material;

//===========================================================================
public class AMaterial implements Serializable
{
    static final long serialVersionUID = 2L;

    private String            m_Name;
    private String            m_Brand;
    private int               m_MaterialID;
    private MaterialGroupType m_MaterialGroup;
    private Material          m_Material;

    //-----------------------------------------------------------------------
    @Override
    public boolean equals(Object x)
    {
        // Name, brand and group are ignored, so two wrappers with the same ID are equal even if
        // built from records that differ.
        if (!(x instanceof AMaterial)) return false;
        return (m_MaterialID == ((AMaterial)x).m_MaterialID);
    }

    //-----------------------------------------------------------------------
    @Override
    public int hashCode()
    {
        return m_MaterialID;
    }

    //-----------------------------------------------------------------------
    public String getDataSheetUrl()
    {
        // Read from the kept record on each call, not copied at construction.
        return m_Material.getDatasheetUrl();
    }

    //-----------------------------------------------------------------------
    public int getMaterialID() 
    {
        return m_MaterialID;
    }

    //-----------------------------------------------------------------------
    public MaterialGroupType getGroupID() 
    {
        return m_MaterialGroup;
    }

    //-----------------------------------------------------------------------
    public AMaterial (Material m)
    {
        // A null record throws NullPointerException here, before any field is set.
        m_MaterialGroup = MaterialGroupType.fromInt(m.getMaterialType());
        m_Name          = m.getProductName();
        m_Brand         = m.getBrand();
        m_MaterialID    = m.getMaterialID();
        m_Material      = m;
    }

    //-----------------------------------------------------------------------
    public String getName  () { return m_Name; }

    //-----------------------------------------------------------------------
    public String getBrand () { return m_Brand; }

}
