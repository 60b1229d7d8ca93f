/*
 * Extends ModelChangeEvent with ids for nerve, viewpoint, STL implant and regenerate changes, plus
 * an optional module key. toString() resolves the id against this class's constants first and then
 * against ModelChangeEvent's own declared constants, so a 3D name wins when both classes define
 * the same value.
 */
package torrotor.event;

import java.lang.reflect.Field;

import belsatec.implant.ModelChangeEvent;

public class ModelChangeEvent3D extends ModelChangeEvent {

    public static final int NERVE_MODEL_CHANGED = 6;
    public static final int NERVE_FOCUS_CHANGED = 7;
    public static final int GENERAL_VIEWPOINT_CHANGED = 8;
    public static final int VIEWPOINT_CHANGED = 9;
    public static final int STL_IMPLANT_MODEL_CHANGED = 10;
    public static final int REGENERATE = 16;
    /**
     * Null unless the (source, id, moduleKey) constructor is used.
     */
    protected String m_ModuleKey;


    public ModelChangeEvent3D(Object source, int id) {
        super(source, id);
    }

    public ModelChangeEvent3D(Object source, int id, String moduleKey) {
        super(source, id);
        m_ModuleKey = moduleKey;
    }

    public ModelChangeEvent3D(Object source, int id, boolean changeOn) {
        super(source, id, changeOn);
    }

    public String getModuleKey() {
        return m_ModuleKey;
    }

    @Override
    public String toString() {
        for (Field f : ModelChangeEvent3D.class.getDeclaredFields()) {
            f.setAccessible(true);
            Object val = null;
            try {
                val = f.get(null);
            } catch (Exception ex) {
            }
            if (val != null && val.equals(m_Id)) {
                return f.getName();
            }
        }

        // Only fields declared directly on ModelChangeEvent are searched here, not those of its
        // own superclasses; ids matching neither class print as ? followed by the number.
        for (Field f : ModelChangeEvent.class.getDeclaredFields()) {
            f.setAccessible(true);
            Object val = null;
            try {
                val = f.get(null);
            } catch (Exception ex) {
            }
            if (val != null && val.equals(m_Id)) {
                return f.getName();
            }
        }

        return "?" + m_Id;
    }
}
