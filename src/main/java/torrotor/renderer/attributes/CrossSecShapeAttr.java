package torrotor.renderer.attributes;

import java.awt.Color;

import torrotor.ui.Vec3;

/**
 * Position of a cross-section (or TMJ PA) plane shown in the 3D view: the section's points, its
 * width, the data range min..max along the height and the data dimension that scales them.
 */
public class CrossSecShapeAttr extends Attr {

    private final Color m_Color;
    private Vec3[] m_Points;
    private double m_Width;
    private int m_Min;
    private int m_Max;
    private double m_DataDimension;

    /**
     * The colour is fixed; set() replaces everything else.
     */
    public CrossSecShapeAttr(String name, Color color, Vec3[] points, double width, int min, int max,
            double dataDimension) {
        super(name);
        m_Color = color;
        set(points, width, min, max, dataDimension);
    }

    public void set(Vec3[] points, double width, int min, int max, double dataDimension) {
        // The array is kept, not copied, so later changes to it move the shown section.
        m_Points = points;
        m_Width = width;
        m_Min = min;
        m_Max = max;
        m_DataDimension = dataDimension;
    }

    public Color getColor() {
        return m_Color;
    }

    public Vec3[] getPoints() {
        return m_Points;
    }

    public double getWidth() {
        return m_Width;
    }

    public int getMin() {
        return m_Min;
    }

    public int getMax() {
        return m_Max;
    }

    public double getDataDimension() {
        return m_DataDimension;
    }
}
