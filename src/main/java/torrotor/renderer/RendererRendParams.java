package torrotor.renderer;

/**
 * What the panoramic panel hands to its PanoramaRenderer for one rendering: the rendering mode
 * and its preset, the size of the data (x, y and the z range minZ..maxZ), the width of the
 * panoramic curve in points, the pixel size in mm, the panoramic thickness and whether a quick
 * preview is wanted.
 */
public class RendererRendParams {
    /**
     * Starts as a fresh preset, so a reader never sees null unless a caller assigns one.
     */
    public RendPreset m_preset = new RendPreset();
    public int m_rendMode;
    public int m_sizeX;
    public int m_sizeY;
    public int m_sizeZ;
    public int m_minZ;
    public int m_maxZ;
    public int m_panWidth;
    /**
     * Millimetres per pixel, used with the point counts to give sizes in mm.
     */
    public double m_pixelSize;
    public int m_panthickness;
    public boolean m_preview;
}
