package torrotor.renderer.attributes;

/**
 * An on/off rendering attribute (a plane, the coordinate system, pseudo colours...).
 */
public class ToggleAttr extends Attr {

    private boolean m_Value;

    public ToggleAttr(String name, boolean value) {
        super(name);
        m_Value = value;
    }

    public boolean getValue() {
        return m_Value;
    }

    /**
     * Only replaces the stored flag; no listener is told of the change.
     */
    public void set(boolean value) {
        m_Value = value;
    }
}
