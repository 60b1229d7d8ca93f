package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JPanel;

import torrotor.panoramic.Spline2D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import sellemex.tools.ImageTools;
import sellemex.tools.PseudoColors;

/**
 * Axial view of the bone density dialog: the plane across the implant axis, halfway down the
 * implant, with the implant outline, the nerves and the two section lines. Dragging turns the
 * section lines, which the dialog passes on to the section panels.
 */
public class HUAxialPanel extends JPanel {

    private VoxelCube m_Cube;
    /**
     * Its center is the point on the implant axis, and its Z base vector steps along the axis.
     */
    private CubeOrientation m_AxialOrientation;
    private HUDlg m_HUDlg;

    /**
     * The implant radius in plane pixels, scaled on paint by the same factor as the image.
     */
    private int m_Radius;
    private int m_Depth;
    private int m_Width;
    private int m_Height;
    /**
     * The offset along Z from the center: depth divided by 3, truncated. A depth of 90 gives 30.
     */
    private int m_Slice;

    /**
     * The section lines follow the plane's own X and Y until updateCross is called.
     */
    private Vec3 m_RotX = new Vec3(1, 0, 0);
    private Vec3 m_RotY = new Vec3(0, 1, 0);

    private boolean m_PseudoMode = false;
    /**
     * Copies of the caller's points with x shifted.
     */
    private Point2D[] m_PseudoPnts;
    private Color[] m_PseudoColors;
    private Color m_ImplantColor;

    private BufferedImage m_Image;
    private Vector<Spline2D> m_N2d = new Vector<Spline2D>();
    /**
     * Recomputed on every paint from the panel size.
     */
    private double m_ScaleFactor = 1.0;
    private int m_Xoffset = 0;
    private int m_Yoffset = 0;
    /**
     * Null until the first press, so a drag that started elsewhere is ignored.
     */
    private Point m_LastMousePoint;

    public HUAxialPanel(VoxelCube cube, CubeOrientation axialOrient, CubeOrientation implantOrient, HUDlg huDlg) {
        m_Cube = cube;
        m_AxialOrientation = axialOrient;
        m_HUDlg = huDlg;
        setBackground(Color.BLACK);

        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                m_LastMousePoint = me.getPoint();
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent me) {
                // The drag angle around the panel center turns both section lines.
                if (m_LastMousePoint != null && m_Image != null) {
                    // The step in angle around the panel center, in radians. A drag across the
                    // left of the center gives a step near 2π, which turns the lines back to the
                    // same place.
                    double da = getAngle(me.getPoint()) - getAngle(m_LastMousePoint);
                    // Only the latest step is passed on, so steps are not counted twice.
                    m_LastMousePoint = me.getPoint();
                    m_HUDlg.rotateSections(da);
                }
            }
        });
    }

    /**
     * Sets the plane size in pixels and the implant radius and view depth. The plane lies across
     * the implant axis, halfway down the implant (the view depth is 1.5 implant lengths).
     */
    public void setupPanel(int radius, int depth, int width, int height, boolean realistic) {
        m_Radius = radius;
        m_Depth = depth;
        m_Width = width;
        m_Height = height;
        m_Slice = (int) (m_Depth / 3.0);
        // Read once per setup; setImplantColor changes it afterwards.
        m_ImplantColor = m_HUDlg.getImplantColor();

        Vec3 center = new Vec3(m_AxialOrientation.getCenter());
        // Nerves are projected with the same base, size and slice offset as the image, so they
        // line up with it.
        m_N2d = m_HUDlg.getNerveAProjection(center,
                new Vec3(m_AxialOrientation.getBaseVec(CubeOrientation.DIR_X)),
                new Vec3(m_AxialOrientation.getBaseVec(CubeOrientation.DIR_Y)),
                new Vec3(m_AxialOrientation.getBaseVec(CubeOrientation.DIR_Z)),
                m_Width, m_Height, m_Slice);
        regenerate();
    }

    /**
     * The x and y parts of the section axes, in the implant's own frame, give the directions of
     * the two section lines.
     */
    public void updateCross(Vec3 rotX, Vec3 rotY, Vec3 rotZ) {
        m_RotX = new Vec3(rotX);
        m_RotY = new Vec3(rotY);
        repaint();
    }

    public void setPseudoMode(boolean on) {
        m_PseudoMode = on;
        regenerate();
    }

    /**
     * Copies the pseudo-color control points with every x moved by the same shift as the section
     * panels use; the colors are kept by reference.
     */
    public void setPseudoParameters(Point2D[] pseudoPnts, Color[] pseudoColors, boolean reset) {
        m_PseudoPnts = new Point2D.Double[pseudoPnts.length];
        double shift = 0.1220703125 * 2;
        for (int i = 0; i < pseudoPnts.length; i++) {
            m_PseudoPnts[i] = new Point2D.Double(pseudoPnts[i].getX() + shift, pseudoPnts[i].getY());
        }
        m_PseudoColors = pseudoColors;
        // Without reset the points are only stored, and the image keeps its old colors until the
        // next regenerate.
        if (reset) regenerate();
    }

    public void setImplantColor(Color color) {
        m_ImplantColor = color;
        repaint();
    }

    private double getAngle(Point p) {
        // Screen y grows downward, so the angle grows clockwise.
        return Math.atan2(p.y - getHeight() / 2, p.x - getWidth() / 2);
    }

    /**
     * Samples the plane from the cube: the corner sits half a width and half a height from the
     * axis point, so the implant axis is the image center.
     */
    private void regenerate() {
        // Cleared first, so without data only the background is painted and dragging does nothing.
        m_Image = null;
        if (!m_Cube.dataAvailable() || m_Width <= 0 || m_Height <= 0) {
            repaint();
            return;
        }
        Vec3 unitW = new Vec3(m_AxialOrientation.getBaseVec(CubeOrientation.DIR_X));
        Vec3 unitH = new Vec3(m_AxialOrientation.getBaseVec(CubeOrientation.DIR_Y));
        Vec3 unitZ = new Vec3(m_AxialOrientation.getBaseVec(CubeOrientation.DIR_Z));
        // For a 200 by 150 plane the corner is 100 steps back along X and 75 along Y from the axis
        // point.
        Vec3 corner = new Vec3(m_AxialOrientation.getCenter()).add(unitZ.scale(m_Slice))
                .add(unitW.scale(m_Width * -0.5)).add(unitH.scale(m_Height * -0.5));
        int[] values = new int[m_Width * m_Height];
        m_Cube.getSlicePixels(values, m_Width, m_Height, corner, unitW, unitH, true, true);

        if (m_PseudoMode && m_PseudoColors != null) {
            // Values go into a 12-bit image, which is drawn down to 8-bit gray for the color
            // mapping.
            BufferedImage gray16 = ImageTools.createGrayscaleImage(m_Width, m_Height, 12);
            short[] shorts = ImageTools.getArray16(gray16);
            for (int i = 0; i < shorts.length && i < values.length; i++) shorts[i] = (short) values[i];
            BufferedImage greyIm = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_BYTE_GRAY);
            greyIm.getGraphics().drawImage(gray16, 0, 0, m_Width, m_Height, null);
            m_Image = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB);
            PseudoColors.getPseudoImage(greyIm, m_Image, m_PseudoPnts, m_PseudoColors);
        } else {
            int[] lookupTable = m_Cube.getRGBLookupTable();
            BufferedImage image = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_RGB);
            int[] rgb = ImageTools.getArray24(image);
            for (int i = 0; i < rgb.length && i < values.length; i++) {
                int val = values[i];
                // Out-of-range values are clamped to the ends of the lookup table.
                if (val < 0) val = 0;
                if (val >= lookupTable.length - 1) val = lookupTable.length - 1;
                rgb[i] = lookupTable[val];
            }
            m_Image = image;
        }
        repaint();
    }

    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        super.paint(g2);
        // Only the background is painted until there is an image.
        if (m_Image == null) return;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // The plane is scaled to fit the panel and centered in it.
        m_ScaleFactor = Math.min(getWidth() / (double) m_Width, getHeight() / (double) m_Height);
        // The factor keeps the aspect ratio. A 200 by 100 plane in a 400 by 400 panel scales by 2,
        // to 400 by 200 at offsets 0 and 100.
        int w = (int) (m_Width * m_ScaleFactor);
        int h = (int) (m_Height * m_ScaleFactor);
        m_Xoffset = (getWidth() - w) / 2;
        m_Yoffset = (getHeight() - h) / 2;
        g2.drawImage(m_Image, m_Xoffset, m_Yoffset, w, h, null);

        if (m_N2d != null && !m_N2d.isEmpty()) {
            // A transparent layer the size of the scaled image, placed at the same offset.
            BufferedImage plan = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            for (Spline2D nerve : m_N2d) nerve.drawOnImage(plan, false, false, true, m_ScaleFactor);
            g2.drawImage(plan, m_Xoffset, m_Yoffset, null);
        }

        // The image center is the implant axis, because regenerate centers the plane on it.
        int cx = m_Xoffset + w / 2;
        int cy = m_Yoffset + h / 2;
        // The radius is scaled with the image, so the outline matches the scaled plane.
        int r = (int) (m_Radius * m_ScaleFactor);
        if (m_ImplantColor != null) {
            g2.setColor(m_ImplantColor);
            g2.drawOval(cx - r, cy - r, 2 * r, 2 * r);
            // The same color at alpha 0x40, 64 of 255 or about a quarter, fills the outline.
            g2.setColor(new Color(0x40000000 | (m_ImplantColor.getRGB() & 0xFFFFFF), true));
            g2.fillOval(cx - r, cy - r, 2 * r, 2 * r);
        }

        // Section A runs along the X axis (green), section B along the Y axis (red), the colors
        // of the two section panels.
        g2.setStroke(new BasicStroke(1.0f));
        // Each line runs len times the in-plane part of its axis both ways from the center.
        double len = Math.max(w, h);
        g2.setColor(Color.GREEN);
        g2.drawLine((int) (cx - m_RotX.x * len), (int) (cy - m_RotX.y * len), (int) (cx + m_RotX.x * len), (int) (cy + m_RotX.y * len));
        g2.setColor(Color.RED);
        g2.drawLine((int) (cx - m_RotY.x * len), (int) (cy - m_RotY.y * len), (int) (cx + m_RotY.x * len), (int) (cy + m_RotY.y * len));
    }
}
