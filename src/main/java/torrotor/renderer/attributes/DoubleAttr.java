/*
 * Holds one named double; set replaces the value that getValue returns, which starts as the
 * constructor's value.
 */
package torrotor.renderer.attributes;

/**
 * A decimal rendering attribute (transparency).
 */
public class DoubleAttr extends Attr {

    private double m_Value;

    public DoubleAttr(String name, double value) {
        super(name);
        m_Value = value;
    }

    public double getValue() {
        return m_Value;
    }

    public void set(double value) {
        m_Value = value;
    }
}
