/*
 * Compares CMedicalHistory objects by id in descending order: for ids 5 and 3, 3 - 5 = -2 puts id
 * 5 first.
 */
package sytavio.medicalhistory;

import java.util.Comparator;

import evronia.types.CMedicalHistory;

class CMedicalHistoryComparator implements Comparator {

	public CMedicalHistoryComparator() {
		super();
	}
	
    public int compare(Object o1, Object o2) {
        CMedicalHistory cmh1 = (CMedicalHistory)o1;
        CMedicalHistory cmh2 = (CMedicalHistory)o2;
        return cmh2.getMhId() - cmh1.getMhId();
    }
}
