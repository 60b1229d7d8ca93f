package vallanix.diagnostics;

import java.util.EventObject;
import java.util.LinkedList;

/**
 *  For convenience the polling data is returned only
 * to the ones who are concerned. To achieve this this class is a specialisation
 * of {@link java.util.EventObject} with an additional <i>id</i> for the type of
 * changed data.
 */
public class PollEvent extends EventObject {
    // The type of changed data
    public static final int DEVICE = 0;
    /**
     * Values for getWhat(); listeners switch on them, so existing numbers must stay unchanged.
     */
    public static final int DIAGNOSTIC_EVENT = 1;
    public static final int CDEVICE = 2;
    public static final int CUSER = 3;
    public static final int ROOM = 4;
    public static final int CDEVICE_STATUS_CHANGED = 5;
    public static final int TRIGGER = 6;
    public static final int CERGOSUMMARY = 7;
    public static final int CLEANING_EVENT = 8;
    public static final int CPATIENT = 9;
    public static final int CALIBRATION_EVENT = 10;
    public static final int PROMAX_CONF = 11;
    public static final int IMAGING_SUMS = 12;
    
    // The data
    private LinkedList m_ChangedList;
    // Type of pollevent
    private int m_What;

    /**
     * The list is kept as given, not copied; setUser and setPatient pass a one-element list.
     */
    public PollEvent(Object source, int a_which, LinkedList a_changedList) {
        super(source);
        m_What = a_which;
        m_ChangedList = a_changedList;
    }

    public int getWhat() {
        return m_What;
    }

    public LinkedList getList() {
        return m_ChangedList;
    }
}
