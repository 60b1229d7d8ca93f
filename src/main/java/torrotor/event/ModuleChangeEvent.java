/*
 * Event for module-level changes (zoom mode, cursor display, module switch) identified by an
 * integer id; one constructor carries an on/off flag and the other a module key, and each leaves
 * the other field at its default (false or null).
 */
package torrotor.event;

import java.util.EventObject;

public class ModuleChangeEvent extends EventObject {

    public static final int ZOOM_MODE = 1;
    public static final int SHOW_CURSORS = 2;
    public static final int MODULE_CHANGED = 3;
    protected int m_Id;
    protected boolean m_On;
    protected String m_ModuleKey;


    public ModuleChangeEvent(Object source, int id, boolean on) {
        super(source);
        m_Id = id;
        m_On = on;
    }

    public ModuleChangeEvent(Object source, int id, String moduleKey) {
        super(source);
        m_Id = id;
        m_ModuleKey = moduleKey;
    }

    public int getID() {
        return m_Id;
    }

    public boolean on() {
        return m_On;
    }

    public String getModuleKey() {
        return m_ModuleKey;
    }

}
