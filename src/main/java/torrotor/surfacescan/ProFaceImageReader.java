/*
 * Parses a whole PROFACE byte image in the constructor into a header map, mesh points, a
 * disabled-triangle mask, a texture and a thumbnail, then builds scan or imported-model objects
 * from those fields on request. The header size keys place the mesh end and the images by counting
 * back from the end of the data. The accessors may be called repeatedly; each builds new float
 * copies, flag arrays and offset matrices.
 */
package torrotor.surfacescan;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import torrotor.renderer.MatrixOp;

/**
 * Reads face scans in the PROFACE format written by ProFaceImageWriter: "KEY value" header lines
 * ending in byte 10, "GEO_START " and the 25-byte mesh records (presence flag and three doubles),
 * the disabled-triangle bit mask, "TEX_START\n" and the PNG texture, "THUMB_START\n" and the PNG
 * thumbnail. Also packs and unpacks the disabled-triangle bit mask (bit i in byte i/8, lowest
 * bit first).
 */
public class ProFaceImageReader {

    private static final String GEO_START = "GEO_START ";
    private static final String TEX_START = "TEX_START\n";
    private static final String THUMB_START = "THUMB_START\n";

    private final HashMap<String, String> m_Header = new HashMap<String, String>();
    private Point3d[] m_Mesh;
    private byte[] m_DisabledBits;
    private BufferedImage m_Texture;
    private BufferedImage m_Thumbnail;

    public ProFaceImageReader(File file) throws IOException {
        this(Files.readAllBytes(file.toPath()));
    }

    /** A damaged image throws java.io.UncheckedIOException. */
    public ProFaceImageReader(byte[] data) {
        try {
            read(data);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private void read(byte[] data) throws IOException {
        int pos = 0;
        // The first "GEO_START " ends the header, and "PROFACE" must start the data at offset 0;
        // otherwise nothing is parsed.
        int geo = indexOf(data, GEO_START.getBytes(), 0);
        if (geo < 0 || indexOf(data, "PROFACE".getBytes(), 0) != 0) {
            throw new IOException("not a PROFACE image");
        }
        // Each line is split at its first space into key and value; lines without a space or
        // starting with one are dropped, and a repeated key keeps its last value.
        for (String line : new String(data, 0, geo, "US-ASCII").split("\n")) {
            int space = line.indexOf(' ');
            if (space > 0) {
                m_Header.put(line.substring(0, space), line.substring(space + 1));
            }
        }
        pos = geo + GEO_START.length();
        int disabledSize = getInt("DISABLED_TRIANGLE_ARRAY_SIZE");
        int texSize = getInt("TEX_SIZE");
        int thumbSize = getInt("THUMB_SIZE");
        // The mesh is whatever remains once the mask, both markers and both PNGs are taken away,
        // and a missing size key counts as 0. Example: 1000 bytes with the mesh at 100, mask 2,
        // texture 500 and thumbnail 126 leave 1000-100-2-10-500-12-126 = 250 bytes, ten records.
        int geoBytes = data.length - pos - disabledSize - TEX_START.length() - texSize - THUMB_START.length() - thumbSize;
        // A record is one flag byte and three 8-byte doubles, so a remainder not divisible by 25
        // means the header sizes are wrong.
        if (geoBytes < 0 || geoBytes % 25 != 0) {
            throw new IOException("PROFACE image: sizes in the header do not match the data");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, pos, geoBytes));
        m_Mesh = new Point3d[geoBytes / 25];
        for (int i = 0; i < m_Mesh.length; i++) {
            // The doubles are read even for an absent point so the stream stays on record
            // boundaries; a zero flag stores null.
            boolean present = in.readByte() != 0;
            Point3d p = new Point3d(in.readDouble(), in.readDouble(), in.readDouble());
            m_Mesh[i] = present ? p : null;
        }
        pos += geoBytes;
        m_DisabledBits = new byte[disabledSize];
        System.arraycopy(data, pos, m_DisabledBits, 0, disabledSize);
        // Skips the mask and the TEX_START marker; ImageIO.read returns null when no reader
        // recognises the bytes, so either image may be null.
        pos += disabledSize + TEX_START.length();
        m_Texture = ImageIO.read(new ByteArrayInputStream(data, pos, texSize));
        pos += texSize + THUMB_START.length();
        m_Thumbnail = ImageIO.read(new ByteArrayInputStream(data, pos, thumbSize));
    }

    private int getInt(String key) {
        String value = m_Header.get(key);
        // A present but non-numeric value throws NumberFormatException, which is not an
        // IOException, so the byte constructor does not wrap it.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    private double getDouble(String key) {
        String value = m_Header.get(key);
        return value == null ? 0.0 : Double.parseDouble(value.trim());
    }

    private Matrix4d getOffset() {
        Matrix4d offset = new Matrix4d();
        // Rotation from the header angles in Z, Y, X order, the header offsets as translation
        // column, and the bottom row forced to 0 0 0 1.
        MatrixOp.rotateEulerZYX(getDouble("OFFSET_RZ"), getDouble("OFFSET_RY"), getDouble("OFFSET_RX"), offset, new javax.vecmath.Vector4d());
        offset.m03 = getDouble("OFFSET_X");
        offset.m13 = getDouble("OFFSET_Y");
        offset.m23 = getDouble("OFFSET_Z");
        offset.m30 = 0;
        offset.m31 = 0;
        offset.m32 = 0;
        offset.m33 = 1;
        return offset;
    }

    private Point3f[] getMeshF() {
        Point3f[] meshF = new Point3f[m_Mesh.length];
        for (int i = 0; i < m_Mesh.length; i++) {
            meshF[i] = m_Mesh[i] == null ? null : new Point3f(m_Mesh[i]);
        }
        return meshF;
    }

    /** The scan on its grid, with its disabled triangles. */
    public ProFaceImage getProFaceImage() {
        int w = getInt("GEO_GRID_WIDTH"), h = getInt("GEO_GRID_HEIGHT");
        return new ProFaceImage(getInt("VERSION"), getInt("DATE"), getInt("TIME"), m_Header.get("SERIAL_NUMBER"), w, h,
                m_Mesh, getMeshF(), null, getDisabledTriangleArray(w, h, m_DisabledBits), m_Texture, m_Thumbnail,
                getDouble("TARGET_X"), getDouble("TARGET_Y"), getDouble("TARGET_Z"), getDouble("XRAY_TARGET_X"),
                getDouble("XRAY_TARGET_Y"), getDouble("XRAY_TARGET_Z"), getOffset(), false);
    }

    /** An imported model: its points are the corners of its triangles, three per triangle. */
    public ImportModel getImportModel() {
        // The flag count is the mesh length divided by three, so one or two trailing points get no
        // flag.
        return new ImportModel(getInt("VERSION"), getInt("DATE"), getInt("TIME"), m_Header.get("SERIAL_NUMBER"),
                getInt("GEO_GRID_WIDTH"), getInt("GEO_GRID_HEIGHT"), m_Mesh, getMeshF(), null,
                getDisabledTriangleArray(m_Mesh.length / 3, m_DisabledBits), m_Texture, m_Thumbnail,
                getDouble("TARGET_X"), getDouble("TARGET_Y"), getDouble("TARGET_Z"), getDouble("XRAY_TARGET_X"),
                getDouble("XRAY_TARGET_Y"), getDouble("XRAY_TARGET_Z"), getOffset());
    }

    /** Flags of the two triangles of each grid cell, from the bit mask. */
    public static boolean[] getDisabledTriangleArray(int gridWidth, int gridHeight, byte[] bits) {
        // Two triangles per grid cell: a 3 by 3 grid has 4 cells and 8 triangles; a negative
        // product is clamped to 0.
        return getDisabledTriangleArray(Math.max(0, (gridWidth - 1) * (gridHeight - 1) * 2), bits);
    }

    public static boolean[] getDisabledTriangleArray(int triangleCount, byte[] bits) {
        boolean[] disabled = new boolean[triangleCount];
        // Triangle i is bit i%8 of byte i/8, lowest bit first (triangle 10 is bit 2 of byte 1); a
        // null or short mask leaves the rest enabled.
        for (int i = 0; i < triangleCount && bits != null && i / 8 < bits.length; i++) {
            disabled[i] = (bits[i / 8] & (1 << (i % 8))) != 0;
        }
        return disabled;
    }

    /** Bit mask of the flags of the two triangles of each grid cell. */
    public static byte[] getDisabledTriangleBitArray(int gridWidth, int gridHeight, boolean[] disabled) {
        int count = Math.max(0, (gridWidth - 1) * (gridHeight - 1) * 2);
        // Rounds up to whole bytes: 8 triangles need 1 byte, 9 need 2; flags past count or past
        // the array end are ignored.
        byte[] bits = new byte[(count + 7) / 8];
        for (int i = 0; i < count && disabled != null && i < disabled.length; i++) {
            if (disabled[i]) {
                bits[i / 8] |= 1 << (i % 8);
            }
        }
        return bits;
    }

    public static byte[] getDisabledTriangleBitArray(boolean[] disabled) {
        // Unlike the grid version, null input gives null rather than an empty mask.
        if (disabled == null) {
            return null;
        }
        byte[] bits = new byte[(disabled.length + 7) / 8];
        for (int i = 0; i < disabled.length; i++) {
            if (disabled[i]) {
                bits[i / 8] |= 1 << (i % 8);
            }
        }
        return bits;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        // Forward search for the first match at or after from; -1 when absent, also when the
        // pattern is longer than the data.
        outer: for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
