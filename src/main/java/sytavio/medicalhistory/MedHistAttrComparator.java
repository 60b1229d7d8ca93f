/*
 * Orders MedHistAttr objects by attribute id, ascending when built with olderFirst true and
 * descending otherwise, by negating the difference.
 */
package sytavio.medicalhistory;

import java.util.Comparator;

import evronia.typesg.MedHistAttr;

class MedHistAttrComparator implements Comparator{
	
    private boolean m_olderFirst = true;
	
    public MedHistAttrComparator(boolean olderFirst) {
    	m_olderFirst = olderFirst;
    }
    
    public int compare(Object o1, Object o2) {
		int res = ((MedHistAttr)o1).getAttrID() - ((MedHistAttr)o2).getAttrID();
		if (!m_olderFirst) {res = -res;}
		return res;
	}
	
}
