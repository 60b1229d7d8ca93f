package torrotor.renderer;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;

import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.ui.Vec3;

/**
 * A cross section (or TMJ section) shown in the 3D view. The section is given as a point of the
 * curve, a point across the curve and a point above it; the rectangle is centred on the curve
 * point, the section width wide, and runs from min to max along the height. All lengths are
 * divided by the data dimension. It is drawn with both windings, like PlanarShape.
 */
public class CrossSecShape {

    /**
     * Twelve vertices: four triangles, two per winding.
     */
    private static final int COORD_CNT = 4 * 3;

    /**
     * Three floats per vertex, 36 in all.
     */
    private final float[] m_Colors = new float[COORD_CNT * 3];
    private final float[] m_Coords = new float[COORD_CNT * 3];
    private final Shape3D m_Plane;
    private Vec3[] m_Points;
    private double m_Width;
    private int m_Min;
    private int m_Max;
    private double m_DataDim;

    public CrossSecShape(CrossSecShapeAttr attr) {
        Appearance app = new Appearance();
        TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.5f);
        // Blended transparency is left off under the Direct3D renderer, as for the other planes.
        String renderer = System.getProperty("j3d.rend");
        if (renderer == null || !renderer.toLowerCase().equals("d3d")) {
            app.setTransparencyAttributes(ta);
        }

        float[] c = attr.getColor().getRGBColorComponents(null);
        for (int i = 0; i < m_Colors.length; i += 3) {
            m_Colors[i] = c[0];
            m_Colors[i + 1] = c[1];
            m_Colors[i + 2] = c[2];
        }
        // The values must be set before createGeometry, which fills the coordinates from them.
        setAttr(attr);

        m_Plane = new Shape3D(createGeometry());
        // setValues reads the geometry back to update it.
        m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
        m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        m_Plane.setPickable(false);
        m_Plane.setAppearance(app);
    }

    public Shape3D getShape() {
        return m_Plane;
    }

    /** Takes the new section; a section without points leaves the plane where it is. */
    public void setValues(CrossSecShapeAttr attr) {
        // Width, min, max and dimension also stay as they were.
        if (attr.getPoints() == null) {
            return;
        }
        setAttr(attr);
        ((GeometryArray) m_Plane.getGeometry()).updateData(new GeometryUpdater() {
            public void updateData(Geometry geometry) {
                updateCoordinates();
            }
        });
    }

    private void setAttr(CrossSecShapeAttr attr) {
        m_Points = attr.getPoints();
        m_Width = attr.getWidth();
        m_Min = attr.getMin();
        m_Max = attr.getMax();
        m_DataDim = attr.getDataDimension();
    }

    private Geometry createGeometry() {
        updateCoordinates();
        TriangleArray triangleArray = new TriangleArray(COORD_CNT,
                GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE);
        // The geometry uses these arrays directly. updateCoordinates writes into them in place,
        // which is why they are never replaced.
        triangleArray.setCoordRefFloat(m_Coords);
        triangleArray.setColorRefFloat(m_Colors);
        // Without this capability updateData fails once the shape is live.
        triangleArray.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
        triangleArray.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
        return triangleArray;
    }

    /** Corners A (top left), B (bottom left), C (top right), D (bottom right); ABD, ADC, then reversed. */
    private void updateCoordinates() {
        // With no points the coordinates stay all zero, giving a collapsed plane.
        if (m_Points == null) {
            return;
        }
        Vec3 base = m_Points[0];
        Vec3 across = m_Points[1].sub(base);
        Vec3 up = m_Points[2].sub(base);
        // A section of coincident points (the empty TMJ sections) keeps zero-length edges.
        across = across.len() > 0.0 ? across.scale(1.0 / across.len()) : across;
        up = up.len() > 0.0 ? up.scale(1.0 / up.len()) : up;
        // With a data dimension of 512, a width of 40 gives a half width of 20 / 512, about 0.039.
        // A zero dimension collapses the plane onto the origin.
        double scale = m_DataDim != 0.0 ? 1.0 / m_DataDim : 0.0;
        Vec3 center = base.scale(scale);
        Vec3 halfWidth = across.scale(m_Width * 0.5 * scale);
        Vec3 top = center.add(up.scale(m_Min * scale));
        Vec3 bottom = center.add(up.scale(m_Max * scale));
        Vec3 a = top.sub(halfWidth);
        Vec3 b = bottom.sub(halfWidth);
        Vec3 c = top.add(halfWidth);
        Vec3 d = bottom.add(halfWidth);
        // The first two triangles wind one way and the last two the other way, so the plane shows
        // from both sides.
        Vec3[] order = { a, b, d, a, d, c, a, d, b, a, c, d };
        for (int i = 0; i < order.length; i++) {
            m_Coords[i * 3] = (float) order[i].x;
            m_Coords[i * 3 + 1] = (float) order[i].y;
            m_Coords[i * 3 + 2] = (float) order[i].z;
        }
    }
}
