package torrotor.renderer.attributes;

import java.awt.Color;
import java.util.ArrayList;

import torrotor.ui.Vec3;

/**
 * Position of the panoramic surface shown in the 3D view: the spline points of the curve (or the
 * 3D plane of an autofocus curve), the data range min..max along the height, the data dimension
 * that scales them, and the cube size and pixel size.
 */
public class PanoramicShapeAttr extends Attr {

    private final Color m_Color;
    private ArrayList<Vec3[]> m_SplinePoints;
    // Empty until an autofocus surface is set (also when none is handed in); the 3D shape reads it from the start.
    private ArrayList<ArrayList<Vec3[]>> m_Plane3D = new ArrayList<ArrayList<Vec3[]>>();
    private int m_Min;
    private int m_Max;
    private double m_DataDimension;
    private int m_SizeX, m_SizeY, m_SizeZ;
    private double m_PixelSize;

    public PanoramicShapeAttr(String name, Color color, ArrayList<Vec3[]> splinePoints, int min, int max,
            double dataDimension) {
        super(name);
        m_Color = color;
        set(splinePoints, min, max, dataDimension);
    }

    public void set(ArrayList<Vec3[]> splinePoints, int min, int max, double dataDimension) {
        // The points are kept as given, even null; the autofocus plane is left alone. set() and
        // setPlane3D share min, max and the data dimension, so the later call decides them.
        m_SplinePoints = splinePoints;
        m_Min = min;
        m_Max = max;
        m_DataDimension = dataDimension;
    }

    public void setPlane3D(ArrayList<ArrayList<Vec3[]>> plane, int min, int max, double dataDimension) {
        // Null becomes an empty list, so getPlane3D never returns null.
        m_Plane3D = plane != null ? plane : new ArrayList<ArrayList<Vec3[]>>();
        m_Min = min;
        m_Max = max;
        m_DataDimension = dataDimension;
    }

    /**
     * Not called by the constructor; the sizes and the pixel size stay 0 until then.
     */
    public void setDimentions(int sizeX, int sizeY, int sizeZ, double pixelSize) {
        m_SizeX = sizeX;
        m_SizeY = sizeY;
        m_SizeZ = sizeZ;
        m_PixelSize = pixelSize;
    }

    public Color getColor() {
        return m_Color;
    }

    public ArrayList<Vec3[]> getSplinePoints() {
        return m_SplinePoints;
    }

    public ArrayList<ArrayList<Vec3[]>> getPlane3D() {
        return m_Plane3D;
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

    public int getSizeX() {
        return m_SizeX;
    }

    public int getSizeY() {
        return m_SizeY;
    }

    public int getSizeZ() {
        return m_SizeZ;
    }

    public double getPixelSize() {
        return m_PixelSize;
    }
}
