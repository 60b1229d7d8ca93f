package sytavio.ui;

import evronia.typesg.Material;

/**
 * Converts a Material to an object that can be added to a JList
 *
 */
class MaterialWrapper implements Comparable {

    private Material m_Material;

    public MaterialWrapper(Material o) {
        m_Material = o;
    }

    public String toString() {
        return m_Material.getProductName() + " (" + m_Material.getBrand() + ")";
    }

    /**
     * Ordering uses the display string, so materials with the same name and brand compare as
     * equal.
     */
    public int compareTo(Object o) {
        return toString().compareTo(o.toString());
    }

    public Material getMaterial() {
        return m_Material;
    }
}
