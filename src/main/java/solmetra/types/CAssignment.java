/*
 * Extends an Assignment record with the patient and provider objects it refers to, and adds a
 * formatted end date and a lookup by provider ID.
 */
package solmetra.types;

import java.util.ArrayList;

import ralradex.tools.RxTimeTools;

import solmetra.typesg.Assignment;

public class CAssignment extends Assignment {

    private CPerson m_Provider;
    private CPatient m_CPatient;

    public CAssignment(Assignment assignment, CPatient patient, CPerson provider) {
        super(assignment);
        m_CPatient = patient;
        m_Provider = provider;
    }

    public CPerson getProvider() {
        return m_Provider;
    }

    public CPatient getPatient() {
        return m_CPatient;
    }

    /**
     * An end date of zero or less counts as no end date and gives null; otherwise RxTimeTools
     * formats the int date.
     */
    public String getAssignmentEndDate() {
        int date = getEndDate();
        if (date > 0) {
            return RxTimeTools.formatDate(date);
        }
        
        return null;
    }

    /**
     * Linear scan that returns the first assignment whose provider ID matches; an empty list or no
     * match gives null.
     */
    public static CAssignment getCAssignment(ArrayList<CAssignment> cassignments, int providerID) {
        for (CAssignment cass : cassignments) {
            if (cass.getProviderID()==providerID) {
                return cass;
            }
        }
        return null;
    }
}
