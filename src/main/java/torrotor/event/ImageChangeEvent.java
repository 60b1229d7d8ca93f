/*
 * Event announcing image-level changes such as opening or clearing an image, a lookup-table change
 * or a rendering setting change, identified by an integer id with an optional key. toString() maps
 * the id back to its constant name by reflection and prints ?id when no constant matches.
 */
package torrotor.event;

import java.lang.reflect.Field;
import java.util.EventObject;

public class ImageChangeEvent extends EventObject {

    public static final int VIEWS_CHANGED = 1;
    public static final int OPEN_IMAGE = 2;
    public static final int CLEAR_IMAGE = 3;
    public static final int STORE_VIEW = 4;
    public static final int RESET_CURSOR = 5;
    public static final int LOOKUP_TABLE_CHANGED = 6;
    public static final int THICKNESS_CHANGE = 7;
    public static final int INIT_DONE = 8;
    public static final int REND_THRESHOLD_CHANGE = 9;
    public static final int REND_TRANSPARENCY_CHANGE = 10;
    public static final int REND_BRIGHTNESS_CHANGE = 11;
    public static final int REND_CONTRAST_CHANGE = 12;
    public static final int REND_MODE_CHANGE = 13;
    protected int m_Id;
    protected boolean m_On;
    /**
     * Optional key; null when the id-only constructor is used.
     */
    protected String m_Key;

    public ImageChangeEvent(Object source, int id) {
        super(source);
        m_Id = id;
    }

    public ImageChangeEvent(Object source, int id, String key) {
        super(source);
        m_Id = id;
        m_Key = key;
    }

    public int getID() {
        return m_Id;
    }

    public String getKey() {
        return m_Key;
    }

    @Override
    public String toString() {
        for (Field f : ImageChangeEvent.class.getDeclaredFields()) {
            f.setAccessible(true);
            Object val = null;
            try {
                val = f.get(null);
            } catch (Exception ex) {
                // Instance fields such as m_Key throw when read with a null target; the trace is
                // printed to standard output and val stays null, so the field is skipped.
                ex.printStackTrace(System.out);
            }
            if (val != null && val.equals(m_Id)) {
                return f.getName();
            }
        }

        return "?" + m_Id;
    }
}
