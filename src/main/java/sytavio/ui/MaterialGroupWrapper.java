package sytavio.ui;

import sytavio.enums.MaterialGroupType;

/**
 * Converts a MaterialGroup to an object that can be added to a JList
 *
 */
class MaterialGroupWrapper implements Comparable {

    private MaterialGroupType m_MaterialGroup;

    public MaterialGroupWrapper(MaterialGroupType o) {
        m_MaterialGroup = o;
    }

    public String toString() {
        return m_MaterialGroup.asString();
    }

    /**
     * Compares against o's toString, so any object can be passed; it must not be null.
     */
    public int compareTo(Object o) {
        return toString().compareTo(o.toString());
    }

    public MaterialGroupType getMaterialGroup() {
        return m_MaterialGroup;
    }
}
