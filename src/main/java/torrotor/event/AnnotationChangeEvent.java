/*
 * Event announcing a change to annotation models (angle, length, text, region and 3D ROI) or a
 * viewpoint, regenerate or repaint request, identified by one integer id and tagged with a module
 * key; toString() maps the id back to its constant name by reflection.
 */
package torrotor.event;

import java.lang.reflect.Field;
import java.util.EventObject;

public class AnnotationChangeEvent extends EventObject {

    public static final int ANGLE_MODEL_CHANGED = 1;
    public static final int LEGTH_MODEL_CHANGED = 2;
    public static final int TEXT_MODEL_CHANGED = 3;
    public static final int ROI_MODEL_CHANGED = 4;
    public static final int MODEL_CHANGED = 5;
    public static final int LEGTH_INTERRUPTED = 6;
    public static final int ANGLE_INTERRUPTED = 7;
    public static final int VIEWPOINT_CHANGED = 8;
    public static final int REGENERATE = 9;
    public static final int NEW_3DROI = 10;
    public static final int ROI_MODEL_3D_CHANGED = 11;
    public static final int REPAINT = 12;
    public static final int REGION_MODEL_CHANGED = 13;
    protected int m_Id;
    protected String m_ModuleKey;

    public AnnotationChangeEvent(Object source, int id, String moduleKey) {
        super(source);
        m_Id = id;
        m_ModuleKey = moduleKey;
    }

    public int getID() {
        return m_Id;
    }

    public String getModuleKey() {
        return m_ModuleKey;
    }

    @Override
    public String toString() {
        for (Field f : AnnotationChangeEvent.class.getDeclaredFields()) {
            f.setAccessible(true);
            Object val = null;
            try {
                val = f.get(null);
            } catch (Exception ex) {
                // Reading an instance field with a null target throws, so each instance field
                // scanned before a match prints a stack trace to standard output before the loop
                // moves on.
                ex.printStackTrace(System.out);
            }
            if (val != null && val.equals(m_Id)) {
                return f.getName();
            }
        }

        return "?" + m_Id;
    }
}
