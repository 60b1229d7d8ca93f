/*
 * Holds a point by value: the constructor, getValue and set all copy coordinates, so no caller
 * shares the stored Point3d.
 */
package torrotor.renderer.attributes;

import javax.vecmath.Point3d;

/**
 * A point-valued rendering attribute (the view point).
 */
public class CoordAttr extends Attr {

    private final Point3d m_Value;

    public CoordAttr(String name, Point3d value) {
        super(name);
        m_Value = new Point3d(value);
    }

    public Point3d getValue() {
        return new Point3d(m_Value);
    }

    public void set(Point3d value) {
        m_Value.set(value);
    }
}
