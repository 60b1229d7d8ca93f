package torrotor.renderer;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A coordinate system marker: the X, Y and Z axes as red, green and blue lines of the given
 * length, starting at the given offset.
 */
public class CoordSysTransformGroup extends TransformGroup {

    public CoordSysTransformGroup(double size, Vector3d offset) {
        Transform3D transform = new Transform3D();
        transform.setTranslation(offset);
        setTransform(transform);

        // Six vertices make three segments. Both ends of each segment share a colour, so each axis
        // is one solid colour.
        LineArray axes = new LineArray(6, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
        Point3d origin = new Point3d();
        axes.setCoordinates(0, new Point3d[] {
            origin, new Point3d(size, 0.0, 0.0),
            origin, new Point3d(0.0, size, 0.0),
            origin, new Point3d(0.0, 0.0, size) });
        Color3f red = new Color3f(1.0f, 0.0f, 0.0f);
        Color3f green = new Color3f(0.0f, 1.0f, 0.0f);
        Color3f blue = new Color3f(0.0f, 0.0f, 1.0f);
        axes.setColors(0, new Color3f[] { red, red, green, green, blue, blue });
        Shape3D shape = new Shape3D(axes);
        shape.setPickable(false);
        addChild(shape);
    }
}
