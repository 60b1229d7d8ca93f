package torrotor.renderer;

import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.Geometry;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import torrotor.implant.RotationMatrix;

/**
 * Iso-surface of a voxel volume (data[z][y * width + x]) at a threshold, as an indexed triangle
 * mesh in mm. Each cell of eight voxels is split into six tetrahedra along its main diagonal and
 * the surface is cut from each tetrahedron, which needs no case tables and leaves no holes
 * between cells. Triangles face from the inside (at or above the threshold) to the outside;
 * vertices on the same grid edge are shared.
 */
public class MarchingCubes {

    /**
     * Corner c has x = bit 0, y = bit 1, z = bit 2. All six tetrahedra share the diagonal 0-7.
     * Every cell is split alike, so neighbouring cells cut their shared face the same way.
     */
    private static final int[][] TETRAHEDRA = { { 0, 1, 3, 7 }, { 0, 3, 2, 7 }, { 0, 2, 6, 7 }, { 0, 6, 4, 7 },
            { 0, 4, 5, 7 }, { 0, 5, 1, 7 } };

    private final ArrayList<Point3f> m_Vertices = new ArrayList<Point3f>();
    private final ArrayList<Integer> m_Indices = new ArrayList<Integer>();
    /**
     * Maps a grid edge to its vertex index, so triangles on both sides of an edge share the
     * vertex.
     */
    private final HashMap<Long, Integer> m_EdgeVertices = new HashMap<Long, Integer>();
    // Cell length along z in mm of the last surface, to find the slice of a vertex.
    private float m_CellLengthZ = 1.0f;

    public MarchingCubes(boolean unused, RotationMatrix rotMat) {
    }

    /**
     * Surface of the cells from (x0, y0, z0) up to (x1, y1, z1) (exclusive, clamped to the volume);
     * px, py, pz are the cell lengths in mm.
     */
    public void GenerateSurface(short[][] data, short threshold, int width, int height, int depth, int x0, int x1,
            int y0, int y1, int z0, int z1, float px, float py, float pz) {
        // Each call replaces the previous mesh.
        m_Vertices.clear();
        m_Indices.clear();
        m_EdgeVertices.clear();
        m_CellLengthZ = pz;
        int[] gx = new int[8], gy = new int[8], gz = new int[8];
        double[] v = new double[8];
        // A cell needs the next voxel too, so a width of 10 gives cells x = 0 to 8. A volume one
        // voxel thick yields no cells.
        for (int z = Math.max(z0, 0); z < Math.min(z1, depth) - 1; z++) {
            for (int y = Math.max(y0, 0); y < Math.min(y1, height) - 1; y++) {
                for (int x = Math.max(x0, 0); x < Math.min(x1, width) - 1; x++) {
                    for (int c = 0; c < 8; c++) {
                        gx[c] = x + (c & 1);
                        gy[c] = y + ((c >> 1) & 1);
                        gz[c] = z + ((c >> 2) & 1);
                        v[c] = data[gz[c]][gy[c] * width + gx[c]];
                    }
                    for (int[] tet : TETRAHEDRA) {
                        cutTetrahedron(tet, gx, gy, gz, v, threshold, width, height, px, py, pz);
                    }
                }
            }
        }
    }

    /** Surface of the whole volume. */
    public void GenerateSurface2(short[][] data, short threshold, int width, int height, int depth, float px,
            float py, float pz) {
        GenerateSurface(data, threshold, width, height, depth, 0, width, 0, height, 0, depth, px, py, pz);
    }

    /**
     * Surface of a grid of point cells (the optical reconstruction's volume[z][y][x]): each cell
     * is null or a list whose first entry is a Point4f whose w is the cell's weight, and the
     * surface runs at the given weight. The grid has resX cells per unit and starts at -lowX
     * (likewise for y and z), so the vertices are moved by the low values into that frame.
     */
    public void GenerateSurface3(ArrayList[][][] volume, int threshold, int width, int height, int depth, float px,
            float py, float pz, double resX, double lowX, double resY, double lowY, double resZ, double lowZ) {
        short[][] data = new short[depth][width * height];
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    ArrayList cell = volume[z][y][x];
                    if (cell != null) {
                        // The weight is capped at Short.MAX_VALUE before the cast. Empty cells
                        // stay 0.
                        data[z][y * width + x] = (short) Math.min(((Point4f) cell.get(0)).w, Short.MAX_VALUE);
                    }
                }
            }
        }
        GenerateSurface(data, (short) threshold, width, height, depth, 0, width, 0, height, 0, depth, px, py, pz);
        // The shift is in the same units as the vertices.
        for (Point3f p : m_Vertices) {
            p.x -= lowX;
            p.y -= lowY;
            p.z -= lowZ;
        }
    }

    private void cutTetrahedron(int[] tet, int[] gx, int[] gy, int[] gz, double[] v, double threshold, int width,
            int height, float px, float py, float pz) {
        int[] in = new int[4], out = new int[4];
        int nIn = 0, nOut = 0;
        for (int c : tet) {
            // A corner exactly at the threshold counts as inside.
            if (v[c] >= threshold) {
                in[nIn++] = c;
            } else {
                out[nOut++] = c;
            }
        }
        // An all-inside or all-outside tetrahedron is not cut by the surface.
        if (nIn == 0 || nOut == 0) {
            return;
        }
        // Points from the inside corners' centroid to the outside corners' centroid, in grid
        // steps. It is used to turn each triangle outward.
        float[] dir = new float[3];
        for (int i = 0; i < nOut; i++) {
            dir[0] += gx[out[i]] / (float) nOut;
            dir[1] += gy[out[i]] / (float) nOut;
            dir[2] += gz[out[i]] / (float) nOut;
        }
        for (int i = 0; i < nIn; i++) {
            dir[0] -= gx[in[i]] / (float) nIn;
            dir[1] -= gy[in[i]] / (float) nIn;
            dir[2] -= gz[in[i]] / (float) nIn;
        }
        ArrayList<Integer> ring = new ArrayList<Integer>();
        // One corner alone gives a triangle on its three edges. Two against two gives a quad,
        // walked in0-out0, in0-out1, in1-out1, in1-out0 around its rim.
        if (nIn == 1 || nOut == 1) {
            int single = nIn == 1 ? in[0] : out[0];
            int[] others = nIn == 1 ? out : in;
            for (int i = 0; i < 3; i++) {
                ring.add(edgeVertex(single, others[i], gx, gy, gz, v, threshold, width, height, px, py, pz));
            }
        } else {
            ring.add(edgeVertex(in[0], out[0], gx, gy, gz, v, threshold, width, height, px, py, pz));
            ring.add(edgeVertex(in[0], out[1], gx, gy, gz, v, threshold, width, height, px, py, pz));
            ring.add(edgeVertex(in[1], out[1], gx, gy, gz, v, threshold, width, height, px, py, pz));
            ring.add(edgeVertex(in[1], out[0], gx, gy, gz, v, threshold, width, height, px, py, pz));
        }
        // A fan from the first vertex gives one triangle for three points and two for four.
        for (int t = 1; t + 1 < ring.size(); t++) {
            addTriangle(ring.get(0), ring.get(t), ring.get(t + 1), dir, px, py, pz);
        }
    }

    private void addTriangle(int a, int b, int c, float[] dir, float px, float py, float pz) {
        Point3f pa = m_Vertices.get(a), pb = m_Vertices.get(b), pc = m_Vertices.get(c);
        float ux = pb.x - pa.x, uy = pb.y - pa.y, uz = pb.z - pa.z;
        float wx = pc.x - pa.x, wy = pc.y - pa.y, wz = pc.z - pa.z;
        float nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
        // Triangles with coinciding vertices are dropped. This happens when corners sit exactly at
        // the threshold, which gives t = 0.
        if (nx == 0 && ny == 0 && nz == 0) {
            return;
        }
        // dir is in grid steps. Multiplying it by the cell lengths puts it in mm, like the normal.
        boolean outward = nx * dir[0] * px + ny * dir[1] * py + nz * dir[2] * pz >= 0;
        m_Indices.add(a);
        m_Indices.add(outward ? b : c);
        m_Indices.add(outward ? c : b);
    }

    private int edgeVertex(int c1, int c2, int[] gx, int[] gy, int[] gz, double[] v, double threshold, int width,
            int height, float px, float py, float pz) {
        // Linear voxel index, kept in long so large volumes don't overflow int.
        long id1 = gx[c1] + (long) gy[c1] * width + (long) gz[c1] * width * height;
        long id2 = gx[c2] + (long) gy[c2] * width + (long) gz[c2] * width * height;
        // The key is the lower id times 2^35 plus the id difference, so it does not depend on edge
        // direction. Within a cell the difference is at most 1 + width + width·height; for 512 ×
        // 512 that is 262657, well below 2^35.
        long key = Math.min(id1, id2) * 0x100000000L * 8 + Math.max(id1, id2) - Math.min(id1, id2);
        Integer index = m_EdgeVertices.get(key);
        if (index == null) {
            // One corner is at or above the threshold and the other below, so the denominator is
            // never zero and t lies in 0..1.
            double t = (threshold - v[c1]) / (v[c2] - v[c1]);
            // Grid position times cell length gives mm.
            Point3f p = new Point3f((float) ((gx[c1] + t * (gx[c2] - gx[c1])) * px),
                    (float) ((gy[c1] + t * (gy[c2] - gy[c1])) * py), (float) ((gz[c1] + t * (gz[c2] - gz[c1])) * pz));
            index = m_Vertices.size();
            m_Vertices.add(p);
            m_EdgeVertices.put(key, index);
        }
        return index;
    }

    public Point3f[] getVertices() {
        return m_Vertices.toArray(new Point3f[0]);
    }

    public int[] getIndices() {
        int[] indices = new int[m_Indices.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = m_Indices.get(i);
        }
        return indices;
    }

    /** The mesh scaled by scale, with normals, for Java3D; null when the surface is empty. */
    public Geometry getShape3D(float scale) {
        // An empty surface gives null, not an empty geometry.
        if (m_Indices.isEmpty()) {
            return null;
        }
        Point3f[] coords = getVertices();
        for (Point3f p : coords) {
            p.scale(scale);
        }
        GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        gi.setCoordinates(coords);
        gi.setCoordinateIndices(getIndices());
        new NormalGenerator().generateNormals(gi);
        return gi.getIndexedGeometryArray();
    }

    /**
     * The mesh scaled by scale, with normals, for Java3D; null when the surface is empty. Each
     * vertex gets the colour of its slice, colors[n - 1 - z] for slice z of n. The mesh stays in
     * the volume's own axes: its orientation is set by the transform the caller hangs it under.
     */
    public Geometry getShape3D(float scale, float[][] colors, RotationMatrix rotMat) {
        if (m_Indices.isEmpty()) {
            return null;
        }
        Point3f[] coords = getVertices();
        Color3f[] vertexColors = new Color3f[coords.length];
        for (int i = 0; i < coords.length; i++) {
            // The slice is taken from the unscaled z, before the scaling below. For example, z =
            // 3.0 mm with 0.5 mm cells gives slice 6, which is row 93 of 100.
            int slice = Math.round(coords[i].z / m_CellLengthZ);
            // Rows are clamped, so vertices outside the colour range take the end colours.
            int row = Math.max(0, Math.min(colors.length - 1, colors.length - 1 - slice));
            vertexColors[i] = new Color3f(colors[row][0], colors[row][1], colors[row][2]);
            coords[i].scale(scale);
        }
        GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        gi.setCoordinates(coords);
        gi.setCoordinateIndices(getIndices());
        gi.setColors(vertexColors);
        // One colour per vertex, so the colours share the coordinate indices.
        gi.setColorIndices(getIndices());
        new NormalGenerator().generateNormals(gi);
        return gi.getIndexedGeometryArray();
    }
}
