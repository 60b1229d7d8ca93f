package torrotor.renderer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.ui.Vec3;

/**
 * Builds a translucent filled surface and a matching wireframe from rows of points, both Shape3D
 * nodes sharing a single by-reference QuadArray.
 */
public class PanoramicShape3D {
    private Shape3D m_Plane;
    private Shape3D m_WireFrame;
    private Geometry m_PlaneGeometry; // Hold onto the geometry as a member so we
    // can remove it easily when reconstructing
    private Color m_Color;
    /**
     * Outer list is indexed by profile and inner list by point along a profile; only element [0]
     * of each Vec3[] is read.
     */
    private ArrayList<ArrayList<Vec3[]>> m_PlanePoints;
    private int m_Min;
    private int m_Max;
    private int m_Height;
    private int m_Width;
    private double m_DataDim;
    private int m_CoordCnt;
    private int m_CoordsBufferLength;
    private float[] m_Colors;
    private float[] m_Coords;
    private float[] m_Normals;
    private int m_sizeX;
    private int m_sizeY;
    private int m_sizeZ;
    private double m_pixelSize;
    private final int m_VStep = 20; // Precision
    private final int m_HStep = 20; // Precision

    public static final boolean bDebug = false;

    /**
     * The order matters: every field createPlan3DArray reads is set before it runs, and with fewer
     * than two profiles no geometry is attached.
     */
    public PanoramicShape3D(PanoramicShapeAttr attr) {
        m_PlanePoints = attr.getPlane3D();
        m_Color = attr.getColor();
        m_Min = attr.getMin();
        m_Max = attr.getMax();
        // With m_Min = 10 and m_Max = 110 this gives 100.
        m_Height = m_Max - m_Min;
        m_sizeX = attr.getSizeX();
        m_sizeY = attr.getSizeY();
        m_sizeZ = attr.getSizeZ();
        m_pixelSize = attr.getPixelSize();
        // An empty list leaves m_Width at its previous value, which is 0 on first construction.
        if (!m_PlanePoints.isEmpty() && m_PlanePoints.get(0) != null) {
            m_Width = m_PlanePoints.get(0).size();
        }
        m_DataDim = attr.getDataDimension();

        m_Plane = new Shape3D();
        m_Plane.setCapability(12);
        m_Plane.setCapability(13);
        m_Plane.setCapability(19);
        m_Plane.setAppearance(createAppearence());
        m_Plane.setPickable(false);

        m_WireFrame = new Shape3D();
        m_WireFrame.setCapability(12);
        m_WireFrame.setCapability(13);
        m_WireFrame.setCapability(19);
        m_WireFrame.setAppearance(createAppearenceWireFrame());
        m_WireFrame.setPickable(false);

        createPlan3DArray();
    }

    public Appearance createAppearence() {
        Appearance app = new Appearance();
        PolygonAttributes p = new PolygonAttributes();
        p.setCullFace(PolygonAttributes.CULL_NONE);
        p.setBackFaceNormalFlip(true);
        p.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        app.setPolygonAttributes(p);

        Material material = new Material();
        material.setAmbientColor(0.1f, 0.6f, 0.1f);
        material.setDiffuseColor(0.99f, 0.0f, 0.0f);
        material.setSpecularColor(1.0f, 1.0f, 1.0f);
        material.setEmissiveColor(0.1f, 0.6f, 0.1f);
        material.setCapability(1);
        material.setShininess(20);
        material.setLightingEnable(true);
        app.setMaterial(material);

        boolean direct3d = false;
        if (!direct3d) {
            TransparencyAttributes ta = new TransparencyAttributes();
            ta.setTransparency(0.75f);
            ta.setCapability(1);
            ta.setCapability(5);
            ta.setCapability(3);
            ta.setTransparencyMode(TransparencyAttributes.BLENDED);
            app.setTransparencyAttributes(ta);
        }

        return app;
    }

    public Appearance createAppearenceWireFrame() {
        Appearance app = new Appearance();
        PolygonAttributes p = new PolygonAttributes();
        p.setCullFace(PolygonAttributes.CULL_NONE);
        p.setBackFaceNormalFlip(true);
        p.setPolygonMode(PolygonAttributes.POLYGON_LINE);
        p.setPolygonOffset(-1.0f);
        app.setPolygonAttributes(p);

        Material material = new Material();
        material.setAmbientColor(0.5f, 0.5f, 0.5f);
        material.setDiffuseColor(0.5f, 0.5f, 0.5f);
        material.setSpecularColor(1.0f, 1.0f, 1.0f);
        material.setEmissiveColor(0.8f, 0.8f, 0.8f);
        material.setCapability(1);
        material.setShininess(0);
        material.setLightingEnable(true);
        app.setMaterial(material);

        boolean direct3d = false;
        if (!direct3d) {
            TransparencyAttributes ta = new TransparencyAttributes();
            ta.setTransparency(0.5f);
            ta.setCapability(1);
            ta.setCapability(3);
            app.setTransparencyAttributes(ta);
        }

        return app;
    }

    public Shape3D getShape() {
        return (m_Plane);
    }

    public Shape3D getShapeWireFrame() {
        return (m_WireFrame);
    }

    public void clearData() {
        System.out.println("PanoramicShape3D::clearData()");
        m_Plane.removeAllGeometries();
        m_WireFrame.removeAllGeometries();
        m_CoordsBufferLength = 0;
        m_Colors = null;
        m_Coords = null;
        m_Normals = null;
        m_PlaneGeometry = null;
    }

    /**
     * Returns without touching the buffers when there are fewer than two profiles, so the previous
     * arrays stay attached.
     */
    public void allocatePlan3DArray(ArrayList<ArrayList<Vec3[]>> points) {
        if (points == null || points.size() < 2 || points.get(0) == null) {
            return;
        }
        // Sizing only looks at point counts; every quad counted here needs a slot in
        // updateCoordinatesPlan3D.
        int coordCnt = getCoordsCount();
        // Check whether the existing arrays are present and large enough to hold the data
        if (coordCnt * 3 * 4 > m_CoordCnt || m_Coords == null || m_Colors == null || m_Normals == null) {
            // The array is not large enough
            // - clear it
            m_CoordCnt = coordCnt * 3 * 4;
            m_Colors = null; // for GC
            m_Coords = null;
            m_Normals = null;
            // - allocate
            m_Coords = new float[m_CoordCnt * 3 * 4];
            m_Colors = new float[m_CoordCnt * 3];
            m_Normals = new float[m_CoordCnt * 3];
        } else {
            // The array is large enough
            // - clear it
            m_CoordCnt = coordCnt * 3 * 4;
            // Reused buffers are zeroed so that stale quads from a larger earlier surface do not
            // stay visible in the tail.
            Arrays.fill(m_Colors, 0);
            Arrays.fill(m_Coords, 0);
            Arrays.fill(m_Normals, 0);
        }
    }

    /**
     * Rebuilds the shared geometry; the steps must run in order: allocate, fill, detach the old
     * geometry, attach the new one.
     */
    public void createPlan3DArray() {
        if (m_PlanePoints == null || m_PlanePoints.size() < 2 || m_PlanePoints.get(0) == null) {
            return;
        }

        // Allocate arrays of coordinates, colors and normals
        allocatePlan3DArray(m_PlanePoints);

        // Update them with the plan3D data
        updateCoordinatesPlan3D();

        // Find & remove any old geometry from our two Shape3D members
        m_Plane.removeGeometry(m_PlaneGeometry);
        // The same Geometry object sits in both shapes, so it has to be removed from each; on the
        // first call m_PlaneGeometry is null.
        m_WireFrame.removeGeometry(m_PlaneGeometry);

        // Create the geometry (a quad array referencing the coordinate arrays)
        m_PlaneGeometry = createGeometryPlan3D();

        // Insert the geometry in both of our Shape3D members
        m_Plane.insertGeometry(m_PlaneGeometry, 0);
        m_WireFrame.insertGeometry(m_PlaneGeometry, 0);
    }

    private Geometry createGeometryPlan3D() {
        // The vertex count is m_CoordCnt, which is quads*12, but only quads*4 vertices are
        // written, so the remaining vertices stay zero-filled.
        QuadArray array = new QuadArray(m_CoordCnt, GeometryArray.COORDINATES | GeometryArray.NORMALS
            | GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE);

        array.setCoordRefFloat(m_Coords);
        array.setNormalRefFloat(m_Normals);
        array.setColorRefFloat(m_Colors);

        array.setCapability(19);
        array.setCapability(2);
        array.setCapability(3);
        array.setCapability(7);
        array.setCapability(21);

        return array;
    }

    /**
     * Returns the unit normal of d1 x d2; collinear points give a zero vector before normalising.
     */
    static Vector3f normal(Point3f origin, Point3f first, Point3f second) {

        // Get two vectors that originate at `origin` and then
        // cross them to get the normal of the plane

        Vector3f d1 = new Vector3f(first);
        Vector3f d2 = new Vector3f(second);
        Vector3f original = new Vector3f(origin);

        d1.sub(original);
        d2.sub(original);

        Vector3f normal = new Vector3f();

        // Normal is d1 x d2
        normal.cross(d1, d2);
        normal.normalize();

        return normal;
    }

    static Vector3f normal(Point3d origin, Point3d first, Point3d second) {

        // Get two vectors that originate at `origin` and then
        // cross them to get the normal of the plane

        Vector3f d1 = new Vector3f(first);
        Vector3f d2 = new Vector3f(second);
        Vector3f original = new Vector3f(origin);

        d1.sub(original);
        d2.sub(original);

        Vector3f normal = new Vector3f();

        // Normal is d1 x d2
        normal.cross(d1, d2);
        normal.normalize();

        return normal;
    }

    public static Vector3f normal(Point3f[] nodes, int i, int j, int k) {
        return normal(nodes[i], nodes[j], nodes[k]);
    }

    public static Vector3f normal(Point3d[] nodes, int i, int j, int k) {
        return normal(nodes[i], nodes[j], nodes[k]);
    }

    // Test the given the index values against all nodes and
    // ensure that none point to `nullPoint`
    static int addIndex(Point3f nullPoint, int i, int[] indices, Point3f[] nodes, int a, int b, int c) {
        if (nodes[a] != nullPoint
            && nodes[b] != nullPoint
            && nodes[c] != nullPoint) {
            indices[i++] = a;
            indices[i++] = b;
            indices[i++] = c;
        }

        return i;
    }

    /**
     * Takes the same steps as the constructor but reuses the existing Shape3D nodes, so
     * scene-graph references held elsewhere stay valid.
     */
    public void setValues(PanoramicShapeAttr attr) {
        m_PlanePoints = attr.getPlane3D();
        m_Color = attr.getColor();
        m_Min = attr.getMin();
        m_Max = attr.getMax();
        m_Height = m_Max - m_Min;
        m_sizeX = attr.getSizeX();
        m_sizeY = attr.getSizeY();
        m_sizeZ = attr.getSizeZ();
        m_pixelSize = attr.getPixelSize();
        if (!m_PlanePoints.isEmpty() && m_PlanePoints.get(0) != null) {
            m_Width = m_PlanePoints.get(0).size();
        }
        m_DataDim = attr.getDataDimension();

        createPlan3DArray();
    }

    private Vector3f normVal(Point3f O, Point3f W, Point3f U) {
        float[] oV = new float[3];
        float[] wV = new float[3];
        float[] uV = new float[3];
        O.get(oV);
        W.get(wV);
        U.get(uV);

        Vector3f vw = new Vector3f(wV[0] - oV[0], wV[1] - oV[1], wV[2] - oV[2]);
        Vector3f vu = new Vector3f(uV[0] - oV[0], uV[1] - oV[1], uV[2] - oV[2]);

        // Result is (w-o) x (u-o), left unnormalised.
        vu.cross(vw, vu);

        return vu;
    }

    /**
     * Writes one quad as bot1, bot2, top2, top1, so the winding follows the order of the edges.
     */
    private void updateQuad(int cntCoords, Vec3 top1, Vec3 bot1, Vec3 top2, Vec3 bot2) {
        m_Coords[cntCoords++] = (float) bot1.x;
        m_Coords[cntCoords++] = (float) bot1.y;
        m_Coords[cntCoords++] = (float) bot1.z;
        m_Coords[cntCoords++] = (float) bot2.x;
        m_Coords[cntCoords++] = (float) bot2.y;
        m_Coords[cntCoords++] = (float) bot2.z;
        m_Coords[cntCoords++] = (float) top2.x;
        m_Coords[cntCoords++] = (float) top2.y;
        m_Coords[cntCoords++] = (float) top2.z;
        m_Coords[cntCoords++] = (float) top1.x;
        m_Coords[cntCoords++] = (float) top1.y;
        m_Coords[cntCoords++] = (float) top1.z;

        Vector3f v1 = new Vector3f((float) (top1.x - bot1.x), (float) (top1.y - bot1.y),
            (float) (top1.z - bot1.z));
        Vector3f v2 = new Vector3f((float) (top2.x - bot2.x), (float) (top2.y - bot2.y),
            (float) (top2.z - bot2.z));
        // normalize(v2) copies the normalised v2 into v1, so the normal is the direction of the
        // second edge and v1's earlier value is discarded.
        v1.normalize(v2);
        // Only the first vertex of the quad gets a normal; the other three keep their prior
        // values.
        m_Normals[cntCoords - 12] = v1.x;
        m_Normals[cntCoords - 11] = v1.y;
        m_Normals[cntCoords - 10] = v1.z;
    }

    // Fills the already allocated coordinate and normal arrays with one quad
    // per sampling step between adjacent profiles of the plan3D surface.
    private void updateCoordinatesPlan3D() {

        if (m_Coords == null || m_Normals == null || m_PlanePoints == null
            || m_Coords.length < 2 || m_Normals.length < 2) {
            return;
        }
        int cntCoords = 0;
        int cntNorms = 0;
        Vec3 bot1 = null;
        Vec3 bot2 = null;
        Vec3 top1 = null;
        Vec3 top2 = null;

        bot1 = new Vec3();
        bot2 = new Vec3();
        top1 = new Vec3();
        top2 = new Vec3();
        // Heights are divided by m_DataDim; with m_Max = 200 and a dimension of 400, maxScale is
        // 0.5.
        double minScale = m_Min / m_DataDim;
        double maxScale = m_Max / m_DataDim;
        double scaleVal = 1.0 / m_DataDim;
        int splinePointsSize = m_PlanePoints.size();
        // Not enough points for a single quad?
        if (splinePointsSize < 2) {
            return; // . . . return immediately
        }
        // Index into our data model [Array Of Arrays].
        // The outer array represents 'profiles' along the jaw and can be
        // accessed by index
        // The inner array represents 'points' along the profile and can be
        // accessed by index
        ArrayList<ArrayList<Vec3[]>> scaledPoints = m_PlanePoints;
        // Moves the flipped heights up by the part of the volume above m_Max, for example (300 -
        // 200) / 400 = 0.25.
        double offset = (m_sizeZ - m_Max) * scaleVal;
        // For each of the splines in the profile . . .
        for (int j = 0, vStep = m_VStep; j < splinePointsSize; j += vStep) {
            // Calculate the offset into the array of points
            int indx1 = j < splinePointsSize ? j : splinePointsSize - 1;
            int indx2 = (indx1 + vStep) < splinePointsSize ? (indx1 + vStep) : splinePointsSize - 1;

            // Get the arrays of points for two adjacent splines in the profile.
            ArrayList<Vec3[]> splinePoints = scaledPoints.get(indx1);
            ArrayList<Vec3[]> splinePoints2 = scaledPoints.get(indx2);

            // Number of points shared by both splines
            int splineSteps, splineLen = Math.min(splinePoints.size(), splinePoints2.size());

            // Not enough points for a single quad?
            if (splinePoints.isEmpty() || splinePoints2.isEmpty()) {
                continue; // . . . skip to next profile
            }
            // ***
            // *** Get the first line of the quad
            // ***
            top1 = splinePoints.get(0)[0];
            top1 = top1.scale(scaleVal);
            bot1 = splinePoints2.get(0)[0];
            bot1 = bot1.scale(scaleVal);
            // Change of data coord
            top1.z = maxScale - minScale - top1.z;
            bot1.z = maxScale - minScale - bot1.z;

            top1 = top1.add(new Vec3(0, 0, offset));
            bot1 = bot1.add(new Vec3(0, 0, offset));

            // ***
            // *** Calculate & set the geometry coordinates and normals
            // ***
            splineSteps = splineLen;
            // One quad for every 20 points; the first quad starts and ends at index 0, so it has
            // zero width.
            for (int i = 0, hStep = m_HStep; i < splineLen; i += hStep) {
                // Calculate the offset into the array of points
                int indx3 = (i < splineLen) ? i : splineLen - 1;

                // Calculate the next line of the quad
                top2 = splinePoints.get(indx3)[0];
                top2 = top2.scale(scaleVal);
                bot2 = splinePoints2.get(indx3)[0];
                bot2 = bot2.scale(scaleVal);

                // Change of data coord
                top2.z = maxScale - minScale - top2.z;
                bot2.z = maxScale - minScale - bot2.z;

                top2 = top2.add(new Vec3(0, 0, offset));
                bot2 = bot2.add(new Vec3(0, 0, offset));

                m_Coords[cntCoords++] = (float) bot1.x;
                m_Coords[cntCoords++] = (float) bot1.y;
                m_Coords[cntCoords++] = (float) bot1.z;
                m_Coords[cntCoords++] = (float) bot2.x;
                m_Coords[cntCoords++] = (float) bot2.y;
                m_Coords[cntCoords++] = (float) bot2.z;
                m_Coords[cntCoords++] = (float) top2.x;
                m_Coords[cntCoords++] = (float) top2.y;
                m_Coords[cntCoords++] = (float) top2.z;
                m_Coords[cntCoords++] = (float) top1.x;
                m_Coords[cntCoords++] = (float) top1.y;
                m_Coords[cntCoords++] = (float) top1.z;

                Vector3f v1 = new Vector3f((float) (top1.x - bot1.x), (float) (top1.y
                    - bot1.y), (float) (top1.z - bot1.z));
                Vector3f v2 = new Vector3f((float) (top2.x - bot2.x), (float) (top2.y
                    - bot2.y), (float) (top2.z - bot2.z));
                v1.normalize(v2);
                // Each of the quad's four vertices gets the same normal, so normals advance 12
                // floats per quad, in step with the coordinates.
                for (int n = 0; n < 4; n++) {
                    m_Normals[cntNorms++] = v1.x;
                    m_Normals[cntNorms++] = v1.y;
                    m_Normals[cntNorms++] = v1.z;
                }

                // Save the sides for the next line . . .
                bot1 = bot2;
                top1 = top2;
                // Shortens the last step so that the final iteration falls on the last point. With
                // splineLen = 45, i runs 0, 20, 40, 44.
                if (i + hStep >= splineLen && i < splineLen - 1) {
                    hStep = splineLen - 1 - i; // Compensate for stepping off the
                    // end of the line
                }
            }
        }
    }

    /**
     * Must count the quads in the same way updateCoordinatesPlan3D writes them; if the two
     * disagree, the fill can overrun the buffer.
     */
    private int getCoordsCount() {
        if (m_PlanePoints == null) {
            return 0;
        }
        int count = 0;
        int splinePointsSize = m_PlanePoints.size();

        // For each of the splines in the profile . . .
        for (int j = 0, vStep = m_VStep; j < splinePointsSize; j += vStep) {
            // Calculate the offset into the array of points
            int indx1 = j < splinePointsSize ? j : splinePointsSize - 1;
            ArrayList<Vec3[]> splinePoints = m_PlanePoints.get(indx1);

            // Counts points of the first profile only, while the fill uses the smaller of two
            // profiles, so the result is never lower than what gets written.
            int splineLen = splinePoints.size();

            // Count one quad per horizontal step
            for (int i = 0, hStep = m_HStep; i < splineLen; i += hStep) {
                count++;
                // Steps as updateCoordinatesPlan3D does; for a length of 45 this yields i = 0,
                // 20, 40, 44, that is 4 quads.
                if (i + hStep >= splineLen && i < splineLen - 1) {
                    hStep = splineLen - 1 - i; // Compensate for stepping off the
                    // end of the line
                }
            }

        }

        return count;
    }
}
