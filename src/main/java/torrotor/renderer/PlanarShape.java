/*
 * Builds one flat, semi-transparent rectangle for a Java 3D scene from a corner point and two edge
 * vectors, and can write it out as ASCII STL. The vertex positions and colours live in two float
 * arrays that the TriangleArray reads by reference, so updateCoordinates rewrites the shape in
 * place and updateGeometry runs that rewrite inside Java 3D's updater callback. setValues stores a
 * new corner, new edges and the scale factors, then refreshes the geometry. getSTL reads the same
 * coordinate array and scales it by the data dimension and pixel size.
 */
package torrotor.renderer;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Vector3f;

import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.ui.Vec3;

class PlanarShape {

    /**
     * Twelve vertices, four triangles of three each; the TriangleArray and both 36-float arrays
     * are sized from this.
     */
    private int coordCnt = 4 * 3;

    /**
     * Both arrays are handed to the geometry by reference, so they must keep their identity;
     * updateCoordinates writes into them rather than replacing them.
     */
    private float[] m_Colors = new float[coordCnt * 3];
    private float[] m_Coords = new float[coordCnt * 3];
    private Vec3 m_Corner = new Vec3(0.0, 0.0, 0.0);
    private Vec3 m_UnitHeigh = new Vec3(0.0, 0.0, 0.0);
    private Vec3 m_UnitWidth = new Vec3(0.0, 0.0, 0.0);
    private Shape3D m_Plane;
    private double m_PixelSize;
    private double m_DataDim;

    public PlanarShape(PlanarShapeAttr attr) {
        Appearance app = new Appearance();
        TransparencyAttributes ta = new TransparencyAttributes();
        ta.setTransparency(0.5f);
        ta.setCapability(1);
        ta.setCapability(5);
        ta.setTransparencyMode(TransparencyAttributes.BLENDED);
        ta.setCapability(3);

        boolean direct3d = false;
        String renderer = System.getProperty("j3d.rend");

        // Transparency is attached only when the j3d.rend system property is not "d3d", compared
        // case-insensitively; with that renderer the plane draws opaque.
        if (renderer != null && renderer.toLowerCase().equals("d3d")) {
            direct3d = true;
        }

        if (!direct3d) {
            app.setTransparencyAttributes(ta);
        }

        // The geometry is built before the attribute's corner and edge vectors are read, so its
        // first coordinates come from the zero-valued field initialisers; the attribute values
        // reach the arrays only when setValues or updateGeometry runs.
        m_Plane = new Shape3D(createGeometry());
        m_Plane.setCapability(12);
        m_Plane.setCapability(13);
        m_Plane.setCapability(19);
        m_Plane.setAppearance(app);

        m_Corner = attr.getCorner();

        m_UnitHeigh = attr.getUnitHeight();

        m_UnitWidth = attr.getUnitWidth();

        float c[];
        c = attr.getColor().getComponents(new float[4]);
        // Every vertex gets the same RGB from the attribute colour; the alpha component is dropped
        // because the geometry uses COLOR_3.
        for (int i = 0; i < m_Colors.length; i += 3) {
            c = attr.getColor().getComponents(new float[4]);
            m_Colors[i] = c[0];
            m_Colors[i + 1] = c[1];
            m_Colors[i + 2] = c[2];
        }

    }

    public Shape3D getShape() {
        return (m_Plane);
    }

    private Geometry createGeometry() {
        updateCoordinates();

        TriangleArray triangleArray = new TriangleArray(coordCnt,
            GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE);

        triangleArray.setCoordRefFloat(m_Coords);
        triangleArray.setColorRefFloat(m_Colors);

        triangleArray.setCapability(19);
        triangleArray.setCapability(3);
        triangleArray.setCapability(7);

        return triangleArray;
    }

    private void updateCoordinates() {
        // With the corner as A, B and C are the far ends of the two edges and D is the opposite
        // corner; for example A (0,0,0), height (0,1,0) and width (2,0,0) give B (0,1,0), C
        // (2,0,0) and D (2,1,0).
        Vec3 B = m_Corner.add(m_UnitHeigh);
        Vec3 C = m_Corner.add(m_UnitWidth);
        Vec3 D = C.add(m_UnitHeigh);

        m_Coords[0] = (float) m_Corner.x;
        m_Coords[1] = (float) m_Corner.y;
        m_Coords[2] = (float) m_Corner.z;
        m_Coords[3] = (float) B.x;
        m_Coords[4] = (float) B.y;
        m_Coords[5] = (float) B.z;
        m_Coords[6] = (float) D.x;
        m_Coords[7] = (float) D.y;
        m_Coords[8] = (float) D.z;

        m_Coords[9] = (float) m_Corner.x;
        m_Coords[10] = (float) m_Corner.y;
        m_Coords[11] = (float) m_Corner.z;
        m_Coords[12] = (float) D.x;
        m_Coords[13] = (float) D.y;
        m_Coords[14] = (float) D.z;
        m_Coords[15] = (float) C.x;
        m_Coords[16] = (float) C.y;
        m_Coords[17] = (float) C.z;

        // Triangles three and four repeat the first two with reversed winding, so the rectangle
        // has a front face on each side; with no PolygonAttributes set, Java 3D's default
        // back-face culling would otherwise hide one side.
        m_Coords[18] = (float) m_Corner.x;
        m_Coords[19] = (float) m_Corner.y;
        m_Coords[20] = (float) m_Corner.z;
        m_Coords[21] = (float) D.x;
        m_Coords[22] = (float) D.y;
        m_Coords[23] = (float) D.z;
        m_Coords[24] = (float) B.x;
        m_Coords[25] = (float) B.y;
        m_Coords[26] = (float) B.z;

        m_Coords[27] = (float) m_Corner.x;
        m_Coords[28] = (float) m_Corner.y;
        m_Coords[29] = (float) m_Corner.z;
        m_Coords[30] = (float) C.x;
        m_Coords[31] = (float) C.y;
        m_Coords[32] = (float) C.z;
        m_Coords[33] = (float) D.x;
        m_Coords[34] = (float) D.y;
        m_Coords[35] = (float) D.z;

    }

    /**
     * Only the first two triangles (floats 0 to 17) are written, which cover the rectangle once.
     * Each coordinate is multiplied by m_DataDim and m_PixelSize, which only setValues sets; for
     * example 0.5 with 100 and 0.2 becomes 10.
     */
    public void getSTL() throws Exception {
        PrintWriter stlFile = new PrintWriter(new FileOutputStream("C:/MIRA/planarSTL"), true);
        stlFile.println("solid ascii");
        Vector3f normal = new Vector3f();

        // facet 1
        double x1 = (double) m_Coords[0] * m_DataDim * m_PixelSize;
        double y1 = (double) m_Coords[1] * m_DataDim * m_PixelSize;
        double z1 = (double) m_Coords[2] * m_DataDim * m_PixelSize;

        double x2 = (double) m_Coords[3] * m_DataDim * m_PixelSize;
        double y2 = (double) m_Coords[4] * m_DataDim * m_PixelSize;
        double z2 = (double) m_Coords[5] * m_DataDim * m_PixelSize;

        double x3 = (double) m_Coords[6] * m_DataDim * m_PixelSize;
        double y3 = (double) m_Coords[7] * m_DataDim * m_PixelSize;
        double z3 = (double) m_Coords[8] * m_DataDim * m_PixelSize;

        //get normal
        Vector3f v1 = new Vector3f((float) (x2 - x1), (float) (y2 - y1), (float) (z2 - z1));
        Vector3f v2 = new Vector3f((float) (x3 - x1), (float) (y3 - y1), (float) (z3 - z1));
        normal.cross(v1, v2);
        normal.normalize();

        stlFile.println("facet normal " + normal.x + " " + normal.y + " " + normal.z);
        stlFile.println(" outer loop");
        stlFile.println("  vertex " + x1 + " " + y1 + " " + z1);
        stlFile.println("  vertex " + x2 + " " + y2 + " " + z2);
        stlFile.println("  vertex " + x3 + " " + y3 + " " + z3);
        stlFile.println(" endloop");
        stlFile.println("endfacet");

        // facet 2
        x1 = (double) m_Coords[9] * m_DataDim * m_PixelSize;
        y1 = (double) m_Coords[10] * m_DataDim * m_PixelSize;
        z1 = (double) m_Coords[11] * m_DataDim * m_PixelSize;

        x2 = (double) m_Coords[12] * m_DataDim * m_PixelSize;
        y2 = (double) m_Coords[13] * m_DataDim * m_PixelSize;
        z2 = (double) m_Coords[14] * m_DataDim * m_PixelSize;

        x3 = (double) m_Coords[15] * m_DataDim * m_PixelSize;
        y3 = (double) m_Coords[16] * m_DataDim * m_PixelSize;
        z3 = (double) m_Coords[17] * m_DataDim * m_PixelSize;

        //get normal
        v1 = new Vector3f((float) (x2 - x1), (float) (y2 - y1), (float) (z2 - z1));
        v2 = new Vector3f((float) (x3 - x1), (float) (y3 - y1), (float) (z3 - z1));
        normal.cross(v1, v2);
        normal.normalize();

        stlFile.println("facet normal " + normal.x + " " + normal.y + " " + normal.z);
        stlFile.println(" outer loop");
        stlFile.println("  vertex " + x1 + " " + y1 + " " + z1);
        stlFile.println("  vertex " + x2 + " " + y2 + " " + z2);
        stlFile.println("  vertex " + x3 + " " + y3 + " " + z3);
        stlFile.println(" endloop");
        stlFile.println("endfacet");
        stlFile.println("endsolid");
        stlFile.close();
    }

    /**
     * The colour is not read again here; only the corner, the edges and the STL scale factors
     * change.
     */
    public void setValues(PlanarShapeAttr attr) {
        m_Corner = attr.getCorner();
        m_UnitHeigh = attr.getUnitHeight();
        m_UnitWidth = attr.getUnitWidth();
        m_PixelSize = attr.getPixelSize();
        m_DataDim = attr.getDataDim();
        updateGeometry();
    }

    public Vec3 getCorner() {
        return m_Corner;
    }

    /**
     * Because the arrays are shared by reference, Java 3D expects changes to them to happen inside
     * updateData's callback, which recomputes m_Coords in place from the current corner and edges.
     */
    public void updateGeometry() {
        GeometryArray geometryArray = (GeometryArray) m_Plane.getGeometry();
        geometryArray.updateData(new GeometryUpdater() {
            public void updateData(Geometry geometry) {
                updateCoordinates();
            }
        });
    }
}
