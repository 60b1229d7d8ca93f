package torrotor.renderer.attributes;

import java.awt.Color;

import torrotor.ui.Vec3;

/**
 * Position of the textured profile plane of the ceph view: its corner in mm and in voxels, and
 * its height and width edge vectors in mm.
 */
public class TexturePlaneAttr extends Attr {

    private final Color m_Color;
    private Vec3 m_CornerInMM;
    private Vec3 m_CornerInVoxels;
    private Vec3 m_Height;
    private Vec3 m_Width;

    public TexturePlaneAttr(String name, Color color, Vec3 corner, Vec3 height, Vec3 width) {
        super(name);
        // One corner serves as both the mm and the voxel corner until set() gives them apart.
        m_Color = color;
        set(corner, corner, height, width);
    }

    /**
     * Height and width are in mm; TexturePlane divides them by the pixel size to step in voxels.
     */
    public void set(Vec3 cornerInMM, Vec3 cornerInVoxels, Vec3 height, Vec3 width) {
        m_CornerInMM = cornerInMM;
        m_CornerInVoxels = cornerInVoxels;
        m_Height = height;
        m_Width = width;
    }

    public Color getColor() {
        return m_Color;
    }

    public Vec3 getCornerInMM() {
        return m_CornerInMM;
    }

    public Vec3 getCornerInVoxels() {
        return m_CornerInVoxels;
    }

    public Vec3 getHeight() {
        return m_Height;
    }

    public Vec3 getWidth() {
        return m_Width;
    }
}
