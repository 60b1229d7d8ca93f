package torrotor.renderer.attributes;

/**
 * An integer rendering attribute (thresholds, maximum grey value).
 */
public class IntAttr extends Attr {

    private int m_Value;

    public IntAttr(String name, int value) {
        super(name);
        m_Value = value;
    }

    public int getValue() {
        return m_Value;
    }

    /**
     * Any value is accepted; no range is enforced here.
     */
    public void set(int value) {
        m_Value = value;
    }
}
