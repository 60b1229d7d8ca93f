/*
 * Orders Resource objects by name, ascending by default or descending when built with false;
 * CAppointment uses the default to sort its resources.
 */
package ixdanex.types;

import java.util.Comparator;

import ixdanex.typesg.Resource;

public class ResourceComparator implements Comparator {

	protected boolean m_bSortAsc;
	
	public ResourceComparator() {m_bSortAsc = true;}
	public ResourceComparator(boolean bSortAsc) {m_bSortAsc = bSortAsc;}

	
	public int compare(Object o1, Object o2) {
		
		int result = 0;
		Resource r1 = (Resource)o1;
		Resource r2 = (Resource)o2;
		
		result = r1.getName().compareTo(r2.getName());
		if (!m_bSortAsc)
			result = -result;
		
		return result;
	}
	
}
