package torrotor.renderer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture3D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color4f;

import torrotor.renderer.attributes.TexturePlaneAttr;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

/**
 * A plane through the volume that shows the voxels it cuts (the profile plane of the ceph view).
 * The plane is placed in mm; its texture coordinates come from the same corner in voxels, so the
 * plane samples a 3D texture of the whole cube and shows the slice it lies in wherever it is
 * moved. Outside the cube it is transparent.
 */
public class TexturePlane {

    // The 3D texture is at most this many texels along each axis.
    private static final int MAX_TEXTURE_SIZE = 256;
    private static final int COORD_CNT = 2 * 3;

    private final float[] m_Coords = new float[COORD_CNT * 3];
    private final float[] m_TexCoords = new float[COORD_CNT * 3];
    private final Shape3D m_Plane;
    private final Appearance m_Appearance;
    private Vec3 m_CornerInMM;
    private Vec3 m_CornerInVoxels;
    private Vec3 m_Height;
    private Vec3 m_Width;
    private double m_PixelSize = 1.0;
    private int m_SizeX = 1;
    private int m_SizeY = 1;
    private int m_SizeZ = 1;

    public TexturePlane(TexturePlaneAttr attr) {
        m_Appearance = new Appearance();
        // Lets setTexture replace the texture while the shape is live.
        m_Appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
        m_Appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.0f));
        m_Appearance.setPolygonAttributes(
                new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0.0f));
        TextureAttributes textureAttributes = new TextureAttributes();
        textureAttributes.setTextureMode(TextureAttributes.REPLACE);
        m_Appearance.setTextureAttributes(textureAttributes);

        setAttr(attr);
        // The arrays are filled before the geometry references them. The size and pixel size
        // defaults of 1 keep this from dividing by zero before any texture is set.
        updateCoordinates();
        TriangleArray triangles = new TriangleArray(COORD_CNT,
                GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_3 | GeometryArray.BY_REFERENCE);
        // The geometry reads these arrays by reference. updateCoordinates writes into them in
        // place, so they must stay the same objects.
        triangles.setCoordRefFloat(m_Coords);
        triangles.setTexCoordRefFloat(0, m_TexCoords);
        triangles.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
        triangles.setCapability(GeometryArray.ALLOW_REF_DATA_READ);

        m_Plane = new Shape3D(triangles, m_Appearance);
        m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
        m_Plane.setPickable(false);
    }

    public Shape3D getShape() {
        return m_Plane;
    }

    /** Moves the plane to the corner and edges of the attribute. */
    public void setValues(TexturePlaneAttr attr) {
        setAttr(attr);
        updateGeometry();
    }

    private void updateGeometry() {
        ((GeometryArray) m_Plane.getGeometry()).updateData(new GeometryUpdater() {
            public void updateData(Geometry geometry) {
                updateCoordinates();
            }
        });
    }

    /**
     * Makes the plane's texture from the cube's voxels, shown through the cube's grey lookup table
     * (raw values scaled to 8 bits where it has none). The plane already hangs in the renderer's
     * overlay group, so the renderer's next frame shows it.
     */
    public void setTexture(VoxelCube voxelCube, CubeRenderer cubeRenderer) {
        short[][] data = voxelCube.getData();
        // Without data, the previous texture and sizes stay as they were.
        if (data == null) {
            return;
        }
        m_SizeX = voxelCube.getSizeX();
        m_SizeY = voxelCube.getSizeY();
        m_SizeZ = voxelCube.getSizeZ();
        m_PixelSize = voxelCube.getPixelSizeMM();
        short[] lut = voxelCube.getLookupTable();
        boolean wideLut = false;
        if (lut != null) {
            for (short v : lut) {
                wideLut |= v > 255;
            }
        }

        int width = textureSize(m_SizeX);
        int height = textureSize(m_SizeY);
        int depth = textureSize(m_SizeZ);
        ImageComponent3D component = new ImageComponent3D(ImageComponent.FORMAT_CHANNEL8, width, height, depth, true, true);
        for (int k = 0; k < depth; k++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            // Nearest-voxel sampling at texel centres, clamped to the last slice. For 300 slices
            // in a depth of 256, k = 255 gives 255.5 * 300 / 256 = 299.4, so slice 299.
            short[] slice = data[Math.min(m_SizeZ - 1, (int) ((k + 0.5) * m_SizeZ / depth))];
            for (int j = 0; j < height; j++) {
                int row = Math.min(m_SizeY - 1, (int) ((j + 0.5) * m_SizeY / height)) * m_SizeX;
                for (int i = 0; i < width; i++) {
                    int value = slice[row + Math.min(m_SizeX - 1, (int) ((i + 0.5) * m_SizeX / width))];
                    if (value < 0) {
                        value = 0;
                    }
                    if (lut != null) {
                        // Negatives were zeroed above, so the index is never below 0. Values past
                        // the table's end use its last entry.
                        value = lut[Math.min(value, lut.length - 1)];
                        // With any entry above 255 the table is taken as wider than 8 bits and
                        // shifted down by 4, so 4095 gives 255. Otherwise only the low byte of
                        // each entry is kept.
                        value = wideLut ? Math.min(Math.max(value, 0) >> 4, 255) : value & 0xff;
                    } else {
                        // Raw values are shifted down by 4 and capped, so 4095 and 8000 both give
                        // 255.
                        value = Math.min(value >> 4, 255);
                    }
                    pixels[j * width + i] = (byte) value;
                }
            }
            component.set(k, image);
        }
        Texture3D texture = new Texture3D(Texture.BASE_LEVEL, Texture.INTENSITY, width, height, depth);
        texture.setImage(0, component);
        texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);
        texture.setMagFilter(Texture.BASE_LEVEL_LINEAR);
        // Clamping to a fully transparent boundary colour makes the plane invisible wherever it
        // leaves the cube.
        texture.setBoundaryModeS(Texture.CLAMP_TO_BOUNDARY);
        texture.setBoundaryModeT(Texture.CLAMP_TO_BOUNDARY);
        texture.setBoundaryModeR(Texture.CLAMP_TO_BOUNDARY);
        texture.setBoundaryColor(new Color4f(0.0f, 0.0f, 0.0f, 0.0f));
        m_Appearance.setTexture(texture);

        // The texture coordinates depend on the cube size.
        updateGeometry();
    }

    /**
     * Smallest power of two not below size, capped at MAX_TEXTURE_SIZE: 100 gives 128, 300 gives
     * 256, and 0 or 1 gives 1.
     */
    private static int textureSize(int size) {
        int n = 1;
        while (n < size && n < MAX_TEXTURE_SIZE) {
            n *= 2;
        }
        return n;
    }

    private void setAttr(TexturePlaneAttr attr) {
        m_CornerInMM = attr.getCornerInMM();
        m_CornerInVoxels = attr.getCornerInVoxels();
        m_Height = attr.getHeight();
        m_Width = attr.getWidth();
    }

    /** Two triangles, corner - corner+height - corner+height+width and corner - that - corner+width. */
    private void updateCoordinates() {
        Vec3[] corners = {
            new Vec3(0, 0, 0), new Vec3(0, 1, 0), new Vec3(1, 1, 0),
            new Vec3(0, 0, 0), new Vec3(1, 1, 0), new Vec3(1, 0, 0) };
        for (int n = 0; n < COORD_CNT; n++) {
            double h = corners[n].y, w = corners[n].x;
            Vec3 mm = m_CornerInMM.add(m_Height.scale(h)).add(m_Width.scale(w));
            // The edges are in mm; in voxels they are divided by the pixel size.
            Vec3 voxel = m_CornerInVoxels.add(m_Height.scale(h / m_PixelSize)).add(m_Width.scale(w / m_PixelSize));
            m_Coords[n * 3] = (float) mm.x;
            m_Coords[n * 3 + 1] = (float) mm.y;
            m_Coords[n * 3 + 2] = (float) mm.z;
            // Dividing by the cube size, not the texture size, maps the whole cube onto 0..1,
            // because the texture is resampled to span the whole cube. Voxel x 150 in a cube 300
            // wide gives 0.5.
            m_TexCoords[n * 3] = (float) (voxel.x / m_SizeX);
            m_TexCoords[n * 3 + 1] = (float) (voxel.y / m_SizeY);
            m_TexCoords[n * 3 + 2] = (float) (voxel.z / m_SizeZ);
        }
    }
}
