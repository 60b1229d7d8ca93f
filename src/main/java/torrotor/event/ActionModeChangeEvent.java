/*
 * Event object reporting a user action or display-mode switch as an integer id taken from the
 * constants below. Depending on the constructor overload, it also carries payloads: an int value,
 * an on/off flag, a second boolean flag and a module key. Receivers read the id through getID()
 * and then only the payloads that matter for that id. Payloads not passed to the constructor keep
 * Java defaults (0, false, null). toString() turns the id back into its constant name by
 * reflection.
 */
package torrotor.event;

import java.lang.reflect.Field;
import java.util.EventObject;

public class ActionModeChangeEvent extends EventObject {
    /**
     * Ids carried in m_Id; toString() maps them back to these names, and receivers compare getID()
     * against them by value.
     */
    public static final int DRAW_NERVE = 1;
    public static final int DELETE_NERVE = 2;
    public static final int ADD_IMPLANT = 3;
    public static final int DRAW_IMPLANT = 4;
    public static final int DELETE_IMPLANT = 5;
    public static final int DRAW_PANORAMIC = 6;
    public static final int EDIT_PANORAMIC = 7;

    public static final int PANORAMIC_CONTOUR_SHOW = 8;
    public static final int RULER_SHOW = 9;
    public static final int ALL_SECTIONS_SHOW = 10;

    public static final int SAGITTAL_SHOW = 11;
    public static final int PANORAMIC_SHOW = 12;
    public static final int AXIAL_SHOW = 13;
    public static final int CORONAL_SHOW = 14;

    public static final int SECTION_SHOW = 15;
    public static final int ORDINAL_SECTION_LABELS = 16;

    public static final int NUMBER_SHOW = 17;
    public static final int NERVE_SHOW = 18;
    public static final int IMPLANT_SHOW = 19;

    public static final int CLEAR_VIEW = 20;

    public static final int OPEN_NERVE_DLG = 21;
    public static final int OPEN_IMPLANT_DLG = 22;

    public static final int ANGLE_MEASURING = 23;
    public static final int LENGTH_MEASURING = 24;
    public static final int CROP = 25;

    public static final int ZOOM = 26;
    public static final int CUBE_EDITING = 27;

    public static final int LEFT_VIEW = 28;
    public static final int UP_VIEW = 29;
    public static final int FRONT_VIEW = 30;

    public static final int GENERATION_STATE = 31;
    public static final int DEFAULT_STATE = 32;

    public static final int ALL_AXIAL_SHOW = 33;
    public static final int ALL_SAGITTAL_SHOW = 34;
    public static final int ALL_CORONAL_SHOW = 35;
    public static final int ALL_PANORAMIC_SHOW = 36;

    public static final int MAXIMIZE_AXIAL = 37;
    public static final int MAXIMIZE_CORONAL = 38;
    public static final int MAXIMIZE_SAGITTAL = 39;
    public static final int MAXIMIZE_PANORAMIC = 40;
    public static final int MAXIMIZE_CROSSEC = 41;
    public static final int MAXIMIZE_LEFT_CROSSEC = 42;
    public static final int MAXIMIZE_RIGHT_CROSSEC = 43;
    public static final int MAXIMIZE_LEFT_PA = 44;
    public static final int MAXIMIZE_RIGHT_PA = 45;
    public static final int RESTORE = 46;

    public static final int SH_SETTINGS_CHANGED = 47;
    public static final int SHOW_EVERY_5TH = 48;

    public static final int DRAW_LEFT_PA = 49;
    public static final int DRAW_RIGHT_PA = 50;
    public static final int TMJ_LOCK = 51;

    public static final int MIRROR_CROSS_SECTIONS = 52;

    public static final int CURSOR_SHOW = 53;
    public static final int ALL_CURSOR_SHOW = 54;

    public static final int PA_SHOW = 55;
    public static final int ALL_PA_SHOW = 56;
    public static final int FULL_CROSSEC = 57;

    public static final int FULL_PRINT = 58;
    public static final int OPEN_HU_DLG = 59;
    public static final int QUICKSHOT = 60;
    public static final int ADD_TEXT = 61;
    public static final int ADD_ARROW = 62;
    public static final int ALLOW_TOOL_POPUP = 63;
    public static final int ADD_RECTANGLE = 64;
    public static final int ADD_ELLIPSE = 65;
    public static final int ADD_CUBE = 66;
    public static final int ADD_SHPERE = 67;
    public static final int LOCK_IOSCAN = 68;

    public static final int REGION_GROW = 69;
    public static final int PROFACE_SNAPHOT = 70;
    public static final int ARCH_MIRROR_CROSS_SECTIONS = 71;
    public static final int PANORAMIC_AUTOFOCUS_SHOW = 72;
    public static final int PANORAMIC_AUTOFOCUS_LAYERS_SHOW = 73;
    public static final int GRID_TO_SINGLE = 74;
    public static final int KEY_PRESSED = 74;
    public static final int KEY_RELEASED = 75;
    public static final int RULER_SHOW_IN_MM = 76;
    public static final int ROTATE_AROUND_CROSS = 77;
    public static final int FREE_REGION_GROW = 78;

    /**
     * The action this event reports, one of the constants above; it is the only field that every
     * constructor sets besides the source.
     */
    protected int m_Id;
    /**
     * Numeric payload, set only by the constructors that take an int value; 0 otherwise.
     */
    protected int m_Value;
    /**
     * On/off flag; the (source, id, value) constructor leaves it false.
     */
    protected boolean m_On;
    /**
     * Second boolean flag, set only by the two constructors ending in a boolean mode argument;
     * false otherwise.
     */
    protected boolean m_Mode;
    /**
     * Module key, set only by the constructors ending in a String; null otherwise.
     */
    protected String m_ModuleKey;

    public ActionModeChangeEvent(Object source, int id, boolean on) {
        super(source);
        m_Id = id;
        m_On = on;
    }

    public ActionModeChangeEvent(Object source, int id, boolean on, String moduleKey) {
        super(source);
        m_Id = id;
        m_On = on;
        m_ModuleKey = moduleKey;
    }

    public ActionModeChangeEvent(Object source, int id, boolean on, boolean mode) {
        super(source);
        m_Id = id;
        m_On = on;
        m_Mode = mode;
    }

    /**
     * Value-only form: m_On stays false, so receivers reading on() for such an event see false.
     */
    public ActionModeChangeEvent(Object source, int id, int value) {
        super(source);
        m_Id = id;
        m_Value = value;
    }

    public ActionModeChangeEvent(Object source, int id, int value, boolean on) {
        super(source);
        m_Id = id;
        m_Value = value;
        m_On = on;
    }

    public ActionModeChangeEvent(Object source, int id, int value, boolean on, String moduleKey) {
        super(source);
        m_Id = id;
        m_Value = value;
        m_On = on;
        m_ModuleKey = moduleKey;
    }

    public ActionModeChangeEvent(Object source, int id, int value, boolean on, boolean mode) {
        super(source);
        m_Id = id;
        m_Value = value;
        m_On = on;
        m_Mode = mode;
    }
    public int getID() {
        return m_Id;
    }

    public int getValue() {
        return m_Value;
    }

    public boolean on() {
        return m_On;
    }

    public boolean mode() {
        return m_Mode;
    }

    public String getModuleKey() {
        return m_ModuleKey;
    }

    /**
     * Scans this class's declared fields for a static constant equal to m_Id and returns its name.
     * For example, an event with id 26 prints as ZOOM, while an id with no constant, such as 99,
     * prints as ?99.
     */
    @Override
    public String toString() {
        for (Field f : ActionModeChangeEvent.class.getDeclaredFields()) {
            f.setAccessible(true);
            Object val = null;
            try {
                // Reading with a null target works only for static fields; instance fields such as
                // m_Id throw here, the exception is ignored and val stays null, so they are
                // skipped.
                val = f.get(null);
            } catch (Exception ex) {
            }
            // The int constant comes back boxed as an Integer and m_Id is autoboxed for equals, so
            // the match is by numeric value; a boxed boolean or a String never equals it.
            if (val != null && val.equals(m_Id)) {
                return f.getName();
            }
        }

        return "?" + m_Id;
    }

}
