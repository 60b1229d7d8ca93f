/*
 * Holds one selection of a dental note: a tooth site with its area set, a mucosal area set, an
 * extraoral area set and a primary flag. Constructors fill in the parts a caller supplies. Most of
 * them default the rest to empty sets, ToothSiteType.NONE and non-primary. compareTo orders
 * entries field by field, and equals compares all five fields. hashCode sums three of the fields
 * that equals also checks.
 */
package sytavio.notes;

import java.io.Serializable;

import sytavio.enums.ToothSiteType;

/**
 * Raw Comparable, so compareTo takes an Object and rejects any other type at run time.
 */
public final class SelectionEntry implements Serializable, Comparable {

        static final long serialVersionUID = 1;

        private ToothSiteType m_ToothSite; 
        private AreaSet m_Areas;
        private MucosalAreaSet m_MucosalAreas;
        private ExtraoralAreaSet m_ExtraoralAreas;
        private boolean m_Primary;
        
        public int compareTo(Object o) {
            
            if(o != null && o instanceof SelectionEntry) {
                
                SelectionEntry x = (SelectionEntry) o;
                
                // Each field decides the order only when both sides have it; a null on either side
                // skips to the next field.
                if(m_ToothSite != null && x.m_ToothSite != null) {
                    // Negation reverses the tooth site's natural order: if the sites compare as 3,
                    // the result is -3, so the greater site sorts first.
                    int i = m_ToothSite.compareTo(x.m_ToothSite) * -1 ;
                    if(i != 0) {
                        return i;
                    }
                }
                
                if(m_Areas != null && x.m_Areas != null) {
                    int i = m_Areas.compareTo(x.m_Areas);
                    if(i != 0) {
                        return i;
                    }
                }

                if(m_MucosalAreas != null && x.m_MucosalAreas != null) {
                    int i = m_MucosalAreas.compareTo(x.m_MucosalAreas);
                    if(i != 0) {
                        return i;
                    }
                }
                
                if(m_ExtraoralAreas != null && x.m_ExtraoralAreas != null) {
                    int i = m_ExtraoralAreas.compareTo(x.m_ExtraoralAreas);
                    if(i != 0) {
                        return i;
                    }
                }
                
                // Last tie breaker: primary entries sort before non-primary ones, and two entries
                // that match on every earlier field with the same flag compare as 0.
                if(m_Primary == x.m_Primary) {
                    return 0;
                } else if(m_Primary) {
                    return -1;
                } else {
                    return 1;
                }

            }
            
            // Reached for a null argument or any object that is not a SelectionEntry.
            throw new IllegalArgumentException();
        }
        
        @Override
        public boolean equals(Object o) {
            
            if(o == null || !(o instanceof SelectionEntry)) {
                return false;
            }
            
            SelectionEntry e = (SelectionEntry) o;

            // Throws NullPointerException if this entry's tooth or mucosal area sets are null; a null
            // m_ExtraoralAreas, as left by the four-argument constructor, is compared as a value.
            return 
                    m_ToothSite == e.m_ToothSite && 
                    m_Areas.equals(e.m_Areas) &&
                    m_MucosalAreas.equals(e.m_MucosalAreas) &&
                    (m_ExtraoralAreas == null ? e.m_ExtraoralAreas == null : m_ExtraoralAreas.equals(e.m_ExtraoralAreas)) &&
                    m_Primary == e.m_Primary; 
        }
        
        @Override
        public int hashCode() {
            // Sums the tooth site's int value with the two area sets' hash codes and leaves out
            // the extraoral set and the primary flag. A null tooth site, area set or mucosal set
            // throws NullPointerException.
            return m_ToothSite.intValue() + m_Areas.hashCode() + m_MucosalAreas.hashCode();
        }
        
        /**
         * Mucosal-only entry: no tooth site, empty tooth and extraoral sets, not primary.
         */
        public SelectionEntry(final MucosalAreaSet muco) {
            m_Primary = false;
            m_ToothSite = ToothSiteType.NONE;  
            m_Areas = new AreaSet();
            m_MucosalAreas = muco;
            m_ExtraoralAreas = new ExtraoralAreaSet();
        }
        
        public SelectionEntry(final ExtraoralAreaSet eo) {
            m_Primary = false;
            m_ToothSite = ToothSiteType.NONE;  
            m_Areas = new AreaSet();
            m_MucosalAreas = new MucosalAreaSet();
            m_ExtraoralAreas = eo;
        }
        
        /**
         * Tooth entry: the mucosal and extraoral sets start empty.
         */
        public SelectionEntry(final boolean isPrimary, final ToothSiteType ts, final AreaSet areas) {
            super();
            m_Primary = isPrimary;
            m_ToothSite = ts;  
            m_Areas = areas;
            m_MucosalAreas = new MucosalAreaSet();
            m_ExtraoralAreas = new ExtraoralAreaSet();
        }
        
        /**
         * Does not set m_ExtraoralAreas, so it stays null. equals compares that null as a value, and
         * compareTo skips that field.
         */
        public SelectionEntry(final boolean isPrimary, final ToothSiteType ts, final AreaSet areas, final MucosalAreaSet muco) {
            super();
            m_Primary = isPrimary;
            m_ToothSite = ts;  
            m_Areas = areas;
            m_MucosalAreas = muco;
        }
        
        /**
         * Stores every argument exactly as given, nulls included.
         */
        public SelectionEntry(final boolean isPrimary, 
        		final ToothSiteType ts, final AreaSet areas, final MucosalAreaSet muco, final ExtraoralAreaSet extra) {
            super();
            m_Primary = isPrimary;
            m_ToothSite = ts;  
            m_Areas = areas;
            m_MucosalAreas = muco;
            m_ExtraoralAreas = extra;
        }
        
        public boolean isPrimary() {
        	return m_Primary;
        }
        
        /**
         * The only setter. Changing the flag changes the results of equals and compareTo but not
         * hashCode.
         */
        public void setPrimary(final boolean isPrimary) {
        	m_Primary = isPrimary;
        }
        
        public ToothSiteType getToothSite() {
            return m_ToothSite;
        }
        
        public AreaSet getAreas() {
            return m_Areas;
        }
        
        public MucosalAreaSet getMucosalAreas() {
            return m_MucosalAreas;
        }
        
        public ExtraoralAreaSet getExtraoralAreas() {
        	return m_ExtraoralAreas;
        }
    }
