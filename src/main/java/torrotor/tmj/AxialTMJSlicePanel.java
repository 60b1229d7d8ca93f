/*
 * Shows the TMJ axial slab and turns mouse gestures on it into PA edits through the TMJ action
 * controller. Slice-change events supply the SliceControllerTMJ that sampling, hit tests and
 * cursor drawing all read, so until one arrives the panel shows nothing and ignores presses.
 * Action-mode events switch drawing sides, cursor visibility and whether slabs are sampled at once
 * or deferred. paint fixes the scale and offsets that toSlice then uses to map mouse positions
 * into slice pixels for both PA editing and measuring.
 */
package torrotor.tmj;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.SliceController;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import sellemex.tools.ImageTools;

/**
 * Axial view of the TMJ module. It shows the current axial slab with the PA line and the
 * crossing sections of each side. In the PA drawing modes (49 left, 50 right) a drag from the
 * joint center draws a new PA line; otherwise dragging a PA line's middle moves it and dragging
 * one of its ends turns it.
 */
public class AxialTMJSlicePanel extends JPanel implements ActionModeChangeListener, SliceChangeListener,
        AnnotationChangeListener, IPrintablePanel {

    /**
     * Hit testing tries the right side first, so where both PA lines are within reach the right
     * one is taken.
     */
    private static final String[] SIDES = { PA2D.RIGHT, PA2D.LEFT };

    private VoxelCube m_Cube;
    private CubeOrientation m_Orientation;
    private AbstractUI m_CubeContainer;
    private TMJActionController m_Controller;
    private String m_ModuleKey;
    private String m_Title;
    private Object m_Dir;
    private Color m_Color;

    private SliceControllerTMJ m_SliceController;
    /**
     * m_GenerationState follows action mode 31; while it is off, slice changes only set
     * m_SliceGenerationNeeded and the slab is sampled when the mode turns on.
     */
    private boolean m_GenerationState = false;
    private boolean m_SliceGenerationNeeded = true;
    private boolean m_ShowPA = true;
    private boolean m_ShowSections = true;
    private boolean m_ShowAllPA = true;
    private boolean m_ShowAllSections = true;

    /**
     * Samples of the last regenerate before division by the slab depth and colour lookup;
     * getImage16 reads them.
     */
    private int[] m_Values;
    private BufferedImage m_Image;
    /**
     * Fit scale and centering offsets from the last paint; toSlice and the scale bar depend on
     * them, so mouse mapping follows the last painted size.
     */
    private double m_ScaleFactor = 1.0;
    private int m_Xoffset;
    private int m_Yoffset;
    private int m_FullRangePrintPosition;

    /** Side of the PA being drawn ("R" or "L"), or null when no PA drawing mode is on. */
    private String m_DrawSide;
    /**
     * Lives from press to release in a drawing mode and is committed only if done() reports it
     * complete.
     */
    private PA2D m_NewPA;
    /** Side of the PA being moved or turned, or null. */
    private String m_EditSide;
    private boolean m_Rotating;
    /**
     * Previous drag position in slice pixels; null between gestures and after a measuring press,
     * which returns before setting it.
     */
    private Point m_LastPoint;
    private TMJMeasuring m_Measuring;

    public AxialTMJSlicePanel(VoxelCube cube, CubeOrientation orient, AbstractUI container, TMJActionController controller,
            String moduleKey, String title, Object dir, Color color) {
        m_Cube = cube;
        m_Orientation = orient;
        m_CubeContainer = container;
        m_Controller = controller;
        m_ModuleKey = moduleKey;
        m_Title = title;
        m_Dir = dir;
        m_Color = color;
        m_Measuring = new TMJMeasuring(controller);

        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                handleMousePress(me);
            }
            public void mouseDragged(MouseEvent me) {
                handleMouseDrag(me);
            }
            public void mouseReleased(MouseEvent me) {
                handleMouseRelease(me);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public String getModuleKey() {
        return m_ModuleKey;
    }

    public int getPosition() {
        return 0;
    }

    /** Panel point to axial pixel. */
    private Point toSlice(Point p) {
        // Inverse of the paint mapping, rounded: with scale 1.5 and x offset 100, panel x 400
        // gives (400-100)/1.5+0.5 = 200.5, so pixel 200.
        return new Point((int) ((p.x - m_Xoffset) / m_ScaleFactor + 0.5), (int) ((p.y - m_Yoffset) / m_ScaleFactor + 0.5));
    }

    private void handleMousePress(MouseEvent me) {
        if (m_Image == null || m_SliceController == null) return;
        Point p = toSlice(me.getPoint());
        // Measuring takes the press exclusively; the right button and click count are passed on to
        // it.
        if (m_Measuring.isOn()) {
            m_Measuring.press(p, SwingUtilities.isRightMouseButton(me), me.getClickCount(), m_ModuleKey,
                    m_SliceController.getCurrentAxial(), m_Image.getWidth(), m_Image.getHeight(), -1);
            repaint();
            return;
        }
        m_LastPoint = p;
        if (m_DrawSide != null) {
            // The press point becomes the new PA's middle and the drag shapes it; its size limit
            // comes from the controller and its bounds from the cube.
            m_NewPA = new PA2D(m_SliceController.getPixelSize(), m_DrawSide, 0, m_SliceController.getMaximumPAVoxels());
            m_NewPA.setDataDimensions(m_Cube.getSizeX(), m_Cube.getSizeY());
            m_NewPA.setMiddlePoint(p);
            return;
        }
        // A press within 8 screen pixels of a PA middle moves that PA, near one of its ends turns it.
        double hit = 8 / m_ScaleFactor;
        // The hit radius is in slice pixels (8 screen pixels at scale 2 give 4); on the middle, a
        // right-button press turns instead of moving.
        for (String side : SIDES) {
            double[] ends = m_Controller.getPAEndPoints(side);
            if (ends == null) continue;
            double mx = (ends[0] + ends[2]) / 2, my = (ends[1] + ends[3]) / 2;
            if (p.distance(mx, my) < hit) {
                m_EditSide = side;
                m_Rotating = SwingUtilities.isRightMouseButton(me);
            } else if (p.distance(ends[0], ends[1]) < hit || p.distance(ends[2], ends[3]) < hit) {
                m_EditSide = side;
                m_Rotating = true;
            }
            // The first side hit keeps the edit; a press hitting neither still sets m_LastPoint,
            // but drags then do nothing.
            if (m_EditSide != null) return;
        }
    }

    private void handleMouseDrag(MouseEvent me) {
        if (m_Measuring.isOn() && m_Image != null) {
            m_Measuring.drag(toSlice(me.getPoint()));
            repaint();
        }
        if (m_LastPoint == null) return;
        Point p = toSlice(me.getPoint());
        if (m_NewPA != null) {
            m_NewPA.replacePnt(p);
            repaint();
        } else if (m_EditSide != null) {
            boolean right = m_EditSide.equals(PA2D.RIGHT);
            if (m_Rotating) {
                // The turn is the change in the pointer's angle around the PA's current middle:
                // middle (100,100), last (110,100) at angle 0 and now (100,110) at pi/2 give da =
                // pi/2, clockwise on screen since y grows downward.
                double[] ends = m_Controller.getPAEndPoints(m_EditSide);
                double mx = (ends[0] + ends[2]) / 2, my = (ends[1] + ends[3]) / 2;
                double da = Math.atan2(p.y - my, p.x - mx) - Math.atan2(m_LastPoint.y - my, m_LastPoint.x - mx);
                if (right) m_Controller.rotateRightPA(da);
                else m_Controller.rotateLeftPA(da);
            } else {
                if (right) m_Controller.translateRight(p.x - m_LastPoint.x, p.y - m_LastPoint.y);
                else m_Controller.translateLeft(p.x - m_LastPoint.x, p.y - m_LastPoint.y);
            }
            repaint();
        }
        // Updated after every drag so turns and moves are per-event steps, not totals from the
        // press point.
        m_LastPoint = p;
    }

    private void handleMouseRelease(MouseEvent me) {
        m_Measuring.release();
        if (m_NewPA != null) {
            PA2D pa = m_NewPA;
            m_NewPA = null;
            // An incomplete PA is dropped; a complete one goes to the controller and its side's
            // drawing mode is switched off.
            if (pa.done()) {
                m_Controller.setNewPA(pa);
                m_Controller.setPADrawingMode(false, pa.getPASide().equals(PA2D.RIGHT));
            }
            repaint();
        } else if (m_EditSide != null) {
            m_EditSide = null;
            // Tells the controller once per gesture that the move or turn has ended.
            m_Controller.PAEditDone();
        }
        m_LastPoint = null;
    }

    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        int id = event.getID();
        boolean on = event.on();
        m_Measuring.actionModeChanged(event);
        if (id == 31) {
            m_GenerationState = on;
            // Turning mode 31 on catches up on a regenerate deferred while it was off.
            if (on && m_SliceGenerationNeeded) regenerate();
        } else if (id == 49) {
            // 49 and 50 pick the side drawn by the next press, 32 and 27 end drawing, and 55, 15,
            // 56 and 10 toggle the PA lines, crossing sections and their grid neighbours.
            m_DrawSide = on ? PA2D.LEFT : null;
        } else if (id == 50) {
            m_DrawSide = on ? PA2D.RIGHT : null;
        } else if (id == 32 || id == 27) {
            m_DrawSide = null;
        } else if (id == 55) {
            m_ShowPA = on;
            repaint();
        } else if (id == 15) {
            m_ShowSections = on;
            repaint();
        } else if (id == 56) {
            m_ShowAllPA = on;
            repaint();
        } else if (id == 10) {
            m_ShowAllSections = on;
            repaint();
        }
    }

    public void annotationChangePerformed(AnnotationChangeEvent event) {
        // Annotations are loaded for the current axial index, so before a controller arrives the
        // event only repaints.
        if (m_SliceController != null) m_Measuring.load(event, m_ModuleKey, m_SliceController.getCurrentAxial());
        repaint();
    }

    public void sliceChangePerformed(SliceChangeEvent event) {
        if (!(event.getSource() instanceof SliceControllerTMJ)) return;
        // Each slice event from a SliceControllerTMJ replaces the controller this panel reads;
        // events from other sources are ignored.
        m_SliceController = (SliceControllerTMJ) event.getSource();
        int id = event.getID();
        // Event 20 clears the image; 18, 30, 12, 13 and 17 need a new slab, as does 38 when one is
        // already pending; any other id only redraws cursors over the existing image.
        if (id == 20) {
            m_Image = null;
            repaint();
        } else if (id == 18 || id == 30 || id == 12 || id == 13 || id == 17 || (id == 38 && m_SliceGenerationNeeded)) {
            if (m_GenerationState) regenerate();
            else m_SliceGenerationNeeded = true;
        } else {
            repaint();
        }
    }

    /**
     * Samples the axial slab at the current axial slice from the controller's axial axes; the
     * slab is the axial thickness, averaged.
     */
    public void regenerate() {
        // Cleared first so an unavailable cube or controller does not trigger another attempt on
        // the next activation.
        m_SliceGenerationNeeded = false;
        if (m_SliceController == null || !m_Cube.dataAvailable()) {
            m_Image = null;
            repaint();
            return;
        }
        Vec3[] axes = m_SliceController.getAxialAxes();
        int w = m_Cube.getSizeX(), h = m_Cube.getSizeY(), d = m_Cube.getSizeZ();
        // First-layer corner: from axes[3], back half the width and height along axes[0] and
        // axes[1], and along axes[2] to the current axial index counted from the middle of the
        // depth.
        Vec3 corner = axes[3].add(axes[0].scale(-0.5 * w)).add(axes[1].scale(-0.5 * h))
                .add(axes[2].scale(m_SliceController.getCurrentAxial() - 0.5 * d));
        // Slab depth in layers, rounded, at least one: 1.0 mm at 0.2 mm pixels gives 5 layers at
        // offsets -2..2 around the current slice.
        int depth = Math.max(1, (int) (m_SliceController.getAxialThickness() / m_SliceController.getPixelSize() + 0.5));
        m_Values = new int[w * h];
        for (int i = 0; i < depth; i++) {
            m_Cube.getSlicePixels(m_Values, w, h, corner.add(axes[2].scale(i - (depth - 1) / 2.0)), axes[0], axes[1], true, true);
        }
        int[] lookupTable = m_Cube.getRGBLookupTable();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] rgb = ImageTools.getArray24(image);
        for (int i = 0; i < rgb.length; i++) {
            // Divides by the layer count, then clamps into the lookup table before mapping to RGB.
            int val = m_Values[i] / depth;
            if (val < 0) val = 0;
            if (val >= lookupTable.length - 1) val = lookupTable.length - 1;
            rgb[i] = lookupTable[val];
        }
        m_Image = image;
        repaint();
    }

    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        super.paint(g2);
        if (m_Image == null) return;
        // Largest uniform fit: an 800 by 600 panel and a 400 by 400 image give min(2, 1.5) = 1.5,
        // drawn 600 by 600 at x offset 100, y offset 0.
        m_ScaleFactor = Math.min(getWidth() / (double) m_Image.getWidth(), getHeight() / (double) m_Image.getHeight());
        m_Xoffset = (int) ((getWidth() - m_Image.getWidth() * m_ScaleFactor) / 2);
        m_Yoffset = (int) ((getHeight() - m_Image.getHeight() * m_ScaleFactor) / 2);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.drawImage(m_Image, m_Xoffset, m_Yoffset, (int) (m_Image.getWidth() * m_ScaleFactor),
                (int) (m_Image.getHeight() * m_ScaleFactor), null);
        // Cursors, measurements and the PA in progress are drawn after the image, in slice
        // coordinates scaled by the same factor and offsets.
        paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
        Graphics2D ga = (Graphics2D) g2.create();
        ga.translate(m_Xoffset, m_Yoffset);
        m_Measuring.paint(ga, m_ScaleFactor);
        ga.dispose();
        if (m_NewPA != null && m_NewPA.done()) {
            Graphics2D gp = (Graphics2D) g2.create();
            gp.translate(m_Xoffset, m_Yoffset);
            m_NewPA.drawOnImage(gp, false, m_ScaleFactor, true);
            gp.dispose();
        }
    }

    /**
     * Each side's current PA section and current crossing section as lines of their section
     * width, with the other sections shown in the section grid in the secondary colors; a
     * highlighted section is drawn in yellow.
     */
    public void paintCursors(Graphics2D g2, double scale, int xOffset, int yOffset, boolean print, boolean color,
            boolean[] hideList) {
        if (m_SliceController == null) return;
        g2.setStroke(new BasicStroke(1.0f));
        String[][] keys = { { SliceControllerTMJ.RIGHTPA, SliceControllerTMJ.RIGHTSEC },
                { SliceControllerTMJ.LEFTPA, SliceControllerTMJ.LEFTSEC } };
        // Row 0 is the right side, row 1 the left; in each, the PA index comes first, then the
        // crossing section.
        int[][] highlighted = { { m_SliceController.getHighlitedPARSection(), m_SliceController.getHighlitedCRSection() },
                { m_SliceController.getHighlitedPALSection(), m_SliceController.getHighlitedCLSection() } };
        for (int s = 0; s < 2; s++) {
            // A side without its PA shows neither its PA nor its crossing sections.
            if (!m_SliceController.exist(keys[s][0])) continue;
            for (int k = 0; k < 2; k++) {
                if ((k == 0 && !m_ShowPA) || (k == 1 && !m_ShowSections)) continue;
                String key = keys[s][k];
                Color c = k == 0 ? CubeOrientation.PANORAMA : CubeOrientation.SAGITTAL;
                // Grid neighbours go first so the current and highlighted sections draw over them;
                // with color off every line but the yellow highlight is white.
                if (k == 0 ? m_ShowAllPA : m_ShowAllSections) {
                    Color c2 = k == 0 ? CubeOrientation.SECONDARY_PANORAMA : CubeOrientation.SECONDARY_SAGITTAL;
                    paintGridSections(g2, key, color ? c2 : Color.WHITE, scale, xOffset, yOffset);
                }
                paintSection(g2, key, m_SliceController.getCurrentSection(key), color ? c : Color.WHITE, scale, xOffset, yOffset);
                int hl = highlighted[s][k];
                if (hl >= 0 && hl < m_SliceController.getSectionCnt(key))
                    paintSection(g2, key, hl, Color.YELLOW, scale, xOffset, yOffset);
            }
        }
    }

    /** The sections that the section grid of this key shows, one section distance apart. */
    private void paintGridSections(Graphics2D g2, String key, Color c, double scale, int xOffset, int yOffset) {
        SliceController.Grid grid = m_SliceController.getPanelGrid(key);
        // Section distance over pixel size gives the step in section indices.
        double distance = m_SliceController.getSectionDistance(key) / m_SliceController.getPixelSize();
        int current = m_SliceController.getCurrentSection(key);
        // p counts panels from the focused one at 0: focus 2 of 5 panels with step 4 draws indices
        // current-8, -4, +4 and +8, skipping 0, which paintCursors draws itself, and any out of
        // range.
        for (int p = -grid.getFocus(); p < grid.getPanelCnt() - grid.getFocus(); p++) {
            int index = current + (int) Math.round(p * distance);
            if (p != 0 && index >= 0 && index < m_SliceController.getSectionCnt(key))
                paintSection(g2, key, index, c, scale, xOffset, yOffset);
        }
    }

    private void paintSection(Graphics2D g2, String key, int index, Color c, double scale, int xOffset, int yOffset) {
        Vec3[] section = m_SliceController.getSection(index, key);
        // section[0] is the line's middle and section[1] fixes its direction; uw becomes half the
        // section width along it, so the line spans the full width centred on section[0].
        Vec3 uw = section[1].sub(section[0]);
        uw = uw.scale(0.5 * m_SliceController.getSectionWidth(key) / uw.len());
        Vec3 a = section[0].sub(uw), b = section[0].add(uw);
        g2.setColor(c);
        g2.drawLine((int) (a.x * scale) + xOffset, (int) (a.y * scale) + yOffset, (int) (b.x * scale) + xOffset,
                (int) (b.y * scale) + yOffset);
    }

    public BufferedImage getImage(boolean zoomed) {
        return m_Image;
    }

    public BufferedImage getImage16(boolean zoomed) {
        if (m_Image == null) return null;
        // Uses the same depth formula as regenerate to turn stored samples into 12-bit grey values
        // instead of lookup colours.
        int depth = Math.max(1, (int) (m_SliceController.getAxialThickness() / m_SliceController.getPixelSize() + 0.5));
        BufferedImage image = ImageTools.createGrayscaleImage(m_Image.getWidth(), m_Image.getHeight(), 12);
        short[] shorts = ImageTools.getArray16(image);
        for (int i = 0; i < shorts.length && i < m_Values.length; i++) shorts[i] = (short) (m_Values[i] / depth);
        return image;
    }

    public void paintScaleX(Graphics g, int x, int y, int width, int view, double scale, boolean reversed, double offs_pix,
            boolean withOverlap) {
        paintTicks(g, x, y, width, scale, true);
    }

    public void paintScaleY(Graphics g, int x, int y, int height, int view, double scale, boolean reversed, double offs_pix,
            boolean withOverlap) {
        paintTicks(g, x, y, height, scale, false);
    }

    /**
     * One tick per millimetre, a longer one every centimetre.
     */
    private void paintTicks(Graphics g, int x, int y, int length, double scale, boolean horizontal) {
        g.setColor(Color.WHITE);
        // Screen pixels per millimetre, since scale is screen pixels per voxel: scale 1.5 at 0.25
        // mm voxels gives 6, and every tenth tick is 6 pixels long instead of 3.
        double step = scale / m_Cube.getPixelSizeMM();
        for (int i = 0; i * step <= length; i++) {
            int p = (int) (i * step);
            int t = (i % 10 == 0) ? 6 : 3;
            if (horizontal) g.drawLine(x + p, y, x + p, y + t);
            else g.drawLine(x, y + p, x + t, y + p);
        }
    }

    public void paintAccessories(Graphics2D g2, int width, int height, boolean withFocusInfo, boolean withScale) {
        // The scale bar runs along the bottom edge, 7 pixels up, at the current display scale.
        if (withScale) paintScaleX(g2, 0, height - 7, width, 0, m_ScaleFactor, false, 0, false);
    }

    public void paintOrientationLabels(Graphics2D g2, int width, int height, int orientation, int angle, int offset) {
        if (m_Title != null && m_Title.length() > 0) {
            g2.setColor(m_Color);
            g2.drawString(m_Title, 5, 15);
        }
    }

    public double getDistance() {
        return m_SliceController == null ? 0 : m_SliceController.getAxialDistance();
    }

    public double getThickness() {
        return m_SliceController == null ? 0 : m_SliceController.getAxialThickness();
    }

    public double getFullRangeInMM() {
        // Full range is the cube's z size in mm; position is the current axial index times the
        // pixel size, and focus reports the same value.
        return m_Cube.getSizeZ() * m_Cube.getPixelSizeMM();
    }

    public void setFullRangePrintPosition(int position) {
        m_FullRangePrintPosition = position;
    }

    public double getPositionInMM() {
        return m_SliceController == null ? 0 : m_SliceController.getCurrentAxial() * m_Cube.getPixelSizeMM();
    }

    public double getFocusInMM() {
        return getPositionInMM();
    }

    public Object[] getOrientationInfo() {
        return new Object[] { m_Orientation, m_Dir };
    }

    public double getScale() {
        return m_ScaleFactor;
    }
}
