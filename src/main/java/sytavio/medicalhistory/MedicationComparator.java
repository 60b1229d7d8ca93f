/*
 * Orders MedicationSummary objects by the full title of their condition using the default-locale
 * Collator, then by entry id. Within the same condition, non-negative ids come first in ascending
 * order, followed by negative ids in descending order; for example, ids 5, -3, 2, -1 sort as 2, 5,
 * -1, -3.
 */
package sytavio.medicalhistory;

import java.text.Collator;
import java.util.Comparator;

class MedicationComparator implements Comparator {

    Collator m_Collator;

    public MedicationComparator() {
        m_Collator = Collator.getInstance();
    }

    @Override
    public int compare(Object o1, Object o2) {

        int res = 0;

        MedicationSummary sum1 = (MedicationSummary) o1;
        MedicationSummary sum2 = (MedicationSummary) o2;
        
        String cond1;
        String cond2;
        
        cond1 = sum1.getConditionAsString();
        cond2 = sum2.getConditionAsString();
        
        res = m_Collator.compare(cond1, cond2);
        
        if (res == 0) {
        	long id1 = sum1.getEntryId();
        	long id2 = sum2.getEntryId();
        	
        	long idDiff = 0;
        	
        	if(id1 < 0 && id2 >= 0)
            {
                // Negative IDs should be sorted last
                idDiff = 1;
            }
            else if(id1 >= 0 && id2 < 0)
            {
                // Negative IDs should be sorted last
                idDiff = -1;
            }
            else if(id1 < 0 && id2 < 0)
            {
                // For -1 against -3 this gives -3 - (-1) = -2, so -1 sorts before -3.
                idDiff = id2 - id1; // Reverse the order
            }
            else
            {
                idDiff = id1 - id2; // Ascending by ID
            }
        	// The long difference is reduced to -1, 0 or 1 because the comparator must return an
        	// int, and narrowing a large long could flip its sign.
        	if (idDiff < 0) {
        		res = -1;
        	} else if (idDiff > 0) {
        		res = 1;
        	} else {
        		res = 0;
        	}
        }
        return res;

    }
 
}
