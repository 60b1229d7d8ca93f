/*
 * Serves materials from one shared list, held in static fields and filled on first use.
 * connectViaProxy must be called before any lookup. Until the list loads, group lookups return an
 * empty list and ID lookups return null. Each lookup calls getMaterials first and then scans the
 * cached list in order.
 */
package sytavio.materials;

import java.util.LinkedList;

import sytavio.enums.MaterialGroupType;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.Material;

//===========================================================================
public final class MaterialsMgr
{
    private static IDentalRecordProxy m_IDentalRecordProxy;
    private static LinkedList<Material>  m_Materials;

    //-----------------------------------------------------------------------
    public static void connectViaProxy(IDentalRecordProxy proxy)
    {
        // Swapping the proxy after a successful load does not reload, because getMaterials only
        // fetches while the cache is null.
        m_IDentalRecordProxy = proxy;
    }

    //-----------------------------------------------------------------------
    private MaterialsMgr() {}

    //-----------------------------------------------------------------------
    // loads the material list once; on failure it stays null
    private static void getMaterials()
    {
        // Because this tests for null, a load that threw, returned null or ran without a proxy is
        // tried again on the next lookup.
        if (m_Materials == null && m_IDentalRecordProxy != null)
        {
            try
            {
                m_Materials = m_IDentalRecordProxy.selectMaterials();
            }
            catch (Exception e){}
        }
    }

    //-----------------------------------------------------------------------
    public static LinkedList getMaterialsInGroup(MaterialGroupType group)
    {
        getMaterials();

        LinkedList<AMaterial> lst = new LinkedList<>();
        if (m_Materials == null) return lst;

        for (Material m : m_Materials)
        {
            // Compares the record's integer type with the group's integer value, and wraps each
            // match in a new AMaterial, so every call returns fresh wrappers.
            if (m.getMaterialType() == group.intValue())
                lst.add(new AMaterial(m));
        }
        return lst;
    }

    //-----------------------------------------------------------------------
    public static AMaterial getAMaterial(int id)
    {
        getMaterials();
        if (m_Materials == null) return null;

        for (Material m : m_Materials)
        {
            if (m.getMaterialID() == id)
            {
                // Wraps the first record with that ID; any later record with the same ID is never
                // reached.
                return new AMaterial(m);
            }
        }
        return null;
    }

    //-----------------------------------------------------------------------
    public static Material getMaterial(int id)
    {
        getMaterials();
        if (m_Materials == null) return null;

        for (Material m : m_Materials)
        {
            if (m.getMaterialID() == id)
            {
                // Returns the cached record itself, so changes made through it are seen by later
                // lookups.
                return m;
            }
        }
        return null;
    }

}
