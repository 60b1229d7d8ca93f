package torrotor.renderer.attributes;

import java.awt.Color;

import torrotor.ui.Vec3;

/**
 * Position of a planar slice shown in the 3D view: its corner and the height and width edge
 * vectors, its colour, and the cube's pixel size and data dimension that scale it to mm.
 */
public class PlanarShapeAttr extends Attr {

    private final Color m_Color;
    private Vec3 m_Corner;
    private Vec3 m_UnitHeight;
    private Vec3 m_UnitWidth;
    /**
     * Both default to 1.0, so the shape stays unscaled until setCubeValues is called.
     */
    private double m_PixelSize = 1.0;
    private double m_DataDim = 1.0;

    /**
     * The colour is fixed for the life of the shape.
     */
    public PlanarShapeAttr(String name, Color color, Vec3 corner, Vec3 unitHeight, Vec3 unitWidth) {
        super(name);
        m_Color = color;
        set(corner, unitHeight, unitWidth);
    }

    public void set(Vec3 corner, Vec3 unitHeight, Vec3 unitWidth) {
        // The vectors are kept, not copied.
        m_Corner = corner;
        m_UnitHeight = unitHeight;
        m_UnitWidth = unitWidth;
    }

    public void setCubeValues(double pixelSize, double dataDim) {
        m_PixelSize = pixelSize;
        m_DataDim = dataDim;
    }

    public Color getColor() {
        return m_Color;
    }

    public Vec3 getCorner() {
        return m_Corner;
    }

    public Vec3 getUnitHeight() {
        return m_UnitHeight;
    }

    public Vec3 getUnitWidth() {
        return m_UnitWidth;
    }

    public double getPixelSize() {
        return m_PixelSize;
    }

    public double getDataDim() {
        return m_DataDim;
    }
}
