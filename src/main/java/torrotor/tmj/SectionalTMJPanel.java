/*
 * A Swing panel that cuts one planar section out of a voxel cube and shows it scaled to fit, with
 * the axial slice marked as a line, orientation labels and the measured lengths and angles drawn
 * on top. Slice-change events lead to update, which reads this side's section list and geometry
 * from the slice controller and picks the section offset by this panel's position. regenerate then
 * samples the cube into m_Values and a colour image. Sampling is deferred through
 * m_SliceGenerationNeeded until the panel is selected and generation is switched on. paint, the
 * mouse mapping and the print getters all share the image, the scale and the offsets.
 */
package torrotor.tmj;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import sellemex.tools.ImageTools;

/**
 * One TMJ section (PA or crossing section of one side) in the grid of a SectionalScrollPanel.
 * The panel at position p shows the section p section distances away from the side's current
 * section, over the data range in height, with the axial slice marked.
 */
public class SectionalTMJPanel extends JPanel implements ActionModeChangeListener, SliceChangeListener,
        AnnotationChangeListener, ModelChangeListener, IPrintablePanel, IScrollablePanel {

    private VoxelCube m_Cube;
    private CubeOrientation m_Orientation;
    private AbstractUI m_CubeContainer;
    private TMJActionController m_Controller;
    private Color m_Color;
    private int m_Position;
    private String m_ModuleKey;

    private boolean m_Selected = false;
    /**
     * Generation switch, set by setSelected and by action event 31; no image is built while it is
     * off.
     */
    private boolean m_GenerationState = false;
    /**
     * True while the sections have changed but the image has not been rebuilt; only regenerate
     * clears it.
     */
    private boolean m_SliceGenerationNeeded = true;
    private boolean m_ShowAxial = true;

    /**
     * Each entry holds a base point at index 0, a point along the width at index 1 and a point
     * along the height at index 2, as regenerate reads them.
     */
    private ArrayList<Vec3[]> m_Sections;
    /**
     * Index into m_Sections for this panel; it is -1 until the first update and may fall outside
     * the list.
     */
    private int m_Slice = -1;
    private int m_CurrentSection;
    private int m_Width;
    private int m_MinZ;
    private int m_MaxZ;
    private int m_AxialSlice;
    private double m_PixelSize_mm = 1.0;
    private double m_Thickness;
    /**
     * Section spacing divided by pixel size, so it counts section indices per position step.
     */
    private double m_Distance;
    private int m_FullRangePrintPosition;

    private Vec3 m_Corner;
    private Vec3 m_UnitWidth;
    private Vec3 m_UnitHeight = new Vec3(0, 0, 1);
    /**
     * Raw sampled values, row-major, m_Width by (m_MaxZ - m_MinZ); getImage16 exports them.
     */
    private int[] m_Values;
    private BufferedImage m_Image;
    /**
     * m_ScaleFactor and the two offsets fit and centre the image in the panel; paint and toSection
     * must use the same values.
     */
    private double m_ScaleFactor = 1.0;
    private int m_Xoffset;
    private int m_Yoffset;
    private TMJMeasuring m_Measuring;

    public SectionalTMJPanel(VoxelCube cube, CubeOrientation orient, AbstractUI container, TMJActionController controller,
            Color color, int position, String moduleKey) {
        m_Cube = cube;
        m_Orientation = orient;
        m_CubeContainer = container;
        m_Controller = controller;
        m_Color = color;
        m_Position = position;
        m_ModuleKey = moduleKey;
        setBackground(Color.BLACK);
        m_Measuring = new TMJMeasuring(controller);

        // The section under the mouse is highlighted in the axial view; in a measuring mode the
        // mouse measures on the section.
        MouseAdapter mouse = new MouseAdapter() {
            public void mouseEntered(MouseEvent me) {
                if (m_Image != null) m_Controller.setHighlitedSection(m_Slice, m_ModuleKey);
            }
            public void mouseExited(MouseEvent me) {
                m_Controller.setHighlitedSection(-1, m_ModuleKey);
            }
            public void mousePressed(MouseEvent me) {
                // A press only measures when there is an image and a measuring mode is active. The
                // passed height and minimum z tie the measurement to the data range.
                if (m_Image == null || !m_Measuring.isOn()) return;
                m_Measuring.press(toSection(me.getPoint()), SwingUtilities.isRightMouseButton(me), me.getClickCount(),
                        m_ModuleKey, m_Slice, m_Width, m_MaxZ - m_MinZ, m_MinZ);
                repaint();
            }
            public void mouseDragged(MouseEvent me) {
                // Drags are always forwarded, since TMJMeasuring.drag does nothing unless a
                // measurement is in progress.
                if (m_Image == null) return;
                m_Measuring.drag(toSection(me.getPoint()));
                repaint();
            }
            public void mouseReleased(MouseEvent me) {
                m_Measuring.release();
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** Panel point to section pixel, y as the absolute z. */
    private Point toSection(Point p) {
        // Inverts the drawing transform: remove the offset, divide by the scale, round, then add
        // m_MinZ. Example: scale 2, offset 10, x 31 gives (21 / 2 + 0.5) truncated to 11.
        return new Point((int) ((p.x - m_Xoffset) / m_ScaleFactor + 0.5), (int) ((p.y - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ);
    }

    public String getModuleKey() {
        return m_ModuleKey;
    }

    public int getPosition() {
        return m_Position;
    }

    public void setSelected(boolean selected, boolean generationState) {
        m_Selected = selected;
        m_GenerationState = generationState;
        // An image is built here only if one is pending, so reselecting an up-to-date panel costs
        // nothing.
        if (m_Selected && m_GenerationState && m_SliceGenerationNeeded) regenerate();
    }

    public boolean setScale() {
        if (m_Image == null || getWidth() == 0 || getHeight() == 0) return false;
        double old = m_ScaleFactor;
        // The smaller ratio keeps the aspect ratio. Example: panel 400x300 and image 200x100 give
        // scale 2, x offset 0 and y offset (300 - 200) / 2 = 50.
        m_ScaleFactor = Math.min(getWidth() / (double) m_Image.getWidth(), getHeight() / (double) m_Image.getHeight());
        m_Xoffset = (int) ((getWidth() - m_Image.getWidth() * m_ScaleFactor) / 2);
        m_Yoffset = (int) ((getHeight() - m_Image.getHeight() * m_ScaleFactor) / 2);
        return old != m_ScaleFactor;
    }

    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        // The measuring helper sees every mode event first, so a mode switch also ends any
        // measurement in progress.
        m_Measuring.actionModeChanged(event);
        if (event.getID() == 31) {
            m_GenerationState = event.on();
            // Switching generation on builds a pending image even when the panel is not selected.
            if (m_GenerationState && m_SliceGenerationNeeded) regenerate();
        } else if (event.getID() == 13) {
            m_ShowAxial = event.on();
            repaint();
        }
    }

    public void annotationChangePerformed(AnnotationChangeEvent event) {
        m_Measuring.load(event, m_ModuleKey, m_Slice);
        repaint();
    }

    public void modelChangePerformed(ModelChangeEvent event) {
        repaint();
    }

    public void sliceChangePerformed(SliceChangeEvent event) {
        // Only events from the TMJ slice controller carry the getters used below.
        if (!(event.getSource() instanceof SliceControllerTMJ)) return;
        SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
        int id = event.getID();
        String key = event.getKey();

        // Events 20 and 27 drop the sections and the image, so the panel shows only background
        // until the next update.
        if (id == 20 || id == 27) {
            m_Sections = null;
            m_Image = null;
            repaint();
        } else if (id == 30) {
            // Only the axial line moves; it is drawn over the image, so no resampling is needed.
            m_AxialSlice = sc.getCurrentAxial();
            repaint();
        } else if (id == 38) {
            // Event 38 re-reads the sections only while an image is still pending.
            if (m_SliceGenerationNeeded) update(sc);
        } else if (id == 18 || id == 12 || id == 17
                || ((id == 31 || id == 33) && (key == null || m_ModuleKey.endsWith(key)))
                || ((id == 34 || id == 35) && m_ModuleKey.equals(key))) {
            update(sc);
        }
    }

    /**
     * Reads this side's sections from the controller and picks the one for this position.
     */
    private void update(SliceControllerTMJ sc) {
        // The shared values are read before the existence check, so the z range and axial slice
        // stay current even for a side without sections.
        m_PixelSize_mm = sc.getPixelSize();
        m_AxialSlice = sc.getCurrentAxial();
        m_MinZ = sc.getDataRangeMin();
        m_MaxZ = sc.getDataRangeMax();
        if (!sc.exist(m_ModuleKey)) {
            m_Sections = null;
            m_Image = null;
            repaint();
            return;
        }
        m_Sections = sc.getSections(m_ModuleKey);
        m_CurrentSection = sc.getCurrentSection(m_ModuleKey);
        m_Distance = sc.getSectionDistance(m_ModuleKey) / m_PixelSize_mm;
        m_Thickness = sc.getSectionThickness(m_ModuleKey);
        m_Width = (int) (sc.getSectionWidth(m_ModuleKey) + 0.5);
        // Example: distance 2 mm, pixel size 0.25 mm, position -1 and current section 40 give
        // m_Distance 8 and m_Slice 32.
        m_Slice = m_CurrentSection + (int) Math.round(m_Position * m_Distance);
        // Unselected or disabled panels only mark the image stale; setSelected or action event 31
        // builds it later.
        if (m_GenerationState && m_Selected) regenerate();
        else m_SliceGenerationNeeded = true;
    }

    /**
     * Samples the section from the cube: the width runs along the section's own direction,
     * centered on its base point, the height along z over the data range. Slabs thicker than
     * two voxels are averaged across the section normal.
     */
    public void regenerate() {
        // The flag is cleared before the checks, so an impossible section is not retried until
        // update marks it stale again.
        m_SliceGenerationNeeded = false;
        m_Image = null;
        int height = m_MaxZ - m_MinZ;
        // An out-of-range index (the position offset ran past either end of the list), an empty
        // width or z range, or a cube without data leave m_Image null, and paint then draws
        // nothing but the background.
        if (m_Sections == null || m_Slice < 0 || m_Slice >= m_Sections.size() || m_Width <= 0 || height <= 0
                || !m_Cube.dataAvailable()) {
            repaint();
            return;
        }
        Vec3[] section = m_Sections.get(m_Slice);
        m_UnitWidth = section[1].sub(section[0]);
        m_UnitWidth = m_UnitWidth.scale(1.0 / m_UnitWidth.len());
        m_UnitHeight = section[2].sub(section[0]);
        m_UnitHeight = m_UnitHeight.scale(1.0 / m_UnitHeight.len());
        // The corner moves half the width back along the width direction, then along the height
        // direction by m_MinZ minus the base z. Example: base (100, 50, 40), width 60, unit x and
        // z directions and m_MinZ 10 give corner (70, 50, 10).
        m_Corner = section[0].add(m_UnitWidth.scale(-0.5 * m_Width)).add(m_UnitHeight.scale(m_MinZ - section[0].z));

        Vec3 normal = Vec3.crossProduct(m_UnitWidth, m_UnitHeight);
        // Thickness in voxels, rounded and at least 1. Example: 1 mm at 0.25 mm gives 4 layers at
        // normal offsets -1.5, -0.5, 0.5 and 1.5, centred on the plane.
        int depth = Math.max(1, (int) (m_Thickness / m_PixelSize_mm + 0.5));
        m_Values = new int[m_Width * height];
        for (int i = 0; i < depth; i++) {
            Vec3 offset = normal.scale(i - (depth - 1) / 2.0);
            m_Cube.getSlicePixels(m_Values, m_Width, height, m_Corner.add(offset), m_UnitWidth, m_UnitHeight, true, true);
        }
        // Dividing by the layer count turns the layered samples into their mean; a single layer is
        // left as sampled.
        if (depth > 1) {
            for (int i = 0; i < m_Values.length; i++) m_Values[i] /= depth;
        }
        int[] lookupTable = m_Cube.getRGBLookupTable();
        BufferedImage image = new BufferedImage(m_Width, height, BufferedImage.TYPE_INT_RGB);
        int[] rgb = ImageTools.getArray24(image);
        for (int i = 0; i < rgb.length; i++) {
            int val = m_Values[i];
            if (val < 0) val = 0;
            // Values are clamped to the lookup table's index range before colouring.
            if (val >= lookupTable.length - 1) val = lookupTable.length - 1;
            rgb[i] = lookupTable[val];
        }
        m_Image = image;
        // The offsets are refreshed for the new image size before the repaint uses them.
        setScale();
        repaint();
    }

    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        super.paint(g2);
        if (m_Image == null) return;
        // Recomputed on every paint because the panel may have been resized since the image was
        // built.
        setScale();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(m_Image, m_Xoffset, m_Yoffset, (int) (m_Image.getWidth() * m_ScaleFactor),
                (int) (m_Image.getHeight() * m_ScaleFactor), null);
        paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
        Graphics2D ga = (Graphics2D) g2.create();
        // Measurement y values are absolute z, so the origin is also shifted up by m_MinZ scaled,
        // matching toSection.
        ga.translate(m_Xoffset, m_Yoffset - m_MinZ * m_ScaleFactor);
        m_Measuring.paint(ga, m_ScaleFactor);
        ga.dispose();
        paintOrientationLabels(g2, getWidth(), getHeight(), 0, 0, 0);
        g2.setColor(m_Color);
        g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    }

    public boolean imageAvailable() {
        return m_Image != null;
    }

    public BufferedImage getFullSizeImage() {
        return m_Image;
    }

    public BufferedImage getImage(boolean zoomed) {
        return m_Image;
    }

    public BufferedImage getImage16(boolean zoomed) {
        if (m_Image == null) return null;
        BufferedImage image = ImageTools.createGrayscaleImage(m_Image.getWidth(), m_Image.getHeight(), 12);
        short[] shorts = ImageTools.getArray16(image);
        // The loop stops at the shorter array, so an image and value array of different sizes
        // cannot overrun.
        for (int i = 0; i < shorts.length && i < m_Values.length; i++) shorts[i] = (short) m_Values[i];
        return image;
    }

    /**
     * The axial slice is marked across the section in the axial color.
     */
    public void paintCursors(Graphics2D g2, double scale, int xOffset, int yOffset, boolean print, boolean color,
            boolean[] hideList) {
        if (m_Image == null || !m_ShowAxial) return;
        // Example: axial slice 50, m_MinZ 10, scale 2 and y offset 5 put the line at y 85.
        int y = (int) ((m_AxialSlice - m_MinZ) * scale) + yOffset;
        g2.setColor(color ? CubeOrientation.AXIAL : Color.WHITE);
        g2.drawLine(xOffset, y, xOffset + (int) (m_Image.getWidth() * scale), y);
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
        // Screen pixels per millimetre. Example: scale 2 at 0.25 mm per voxel gives a tick every 8
        // pixels, and a 6-pixel tick at every tenth one.
        double step = scale / m_PixelSize_mm;
        for (int i = 0; i * step <= length; i++) {
            int p = (int) (i * step);
            int t = (i % 10 == 0) ? 6 : 3;
            if (horizontal) g.drawLine(x + p, y, x + p, y + t);
            else g.drawLine(x, y + p, x + t, y + p);
        }
    }

    public void paintAccessories(Graphics2D g2, int width, int height, boolean withFocusInfo, boolean withScale) {
        // The ruler sits 7 pixels above the bottom, which leaves room for the 6-pixel ticks.
        if (withScale) paintScaleX(g2, 0, height - 7, width, 0, m_ScaleFactor, false, 0, false);
    }

    public void paintOrientationLabels(Graphics2D g2, int width, int height, int orientation, int angle, int offset) {
        // Labels need the width direction, which exists only after a first regenerate.
        if (m_UnitWidth == null) return;
        String[] labels = m_Orientation.getLabels(m_UnitWidth);
        Font f = g2.getFont();
        g2.setFont(f.deriveFont(Font.BOLD));
        g2.setColor(Color.WHITE);
        int my = height / 2;
        // The first label goes at the right edge and the second at the left, both at mid height.
        if (labels[0] != null) g2.drawString(labels[0], width - 15, my);
        if (labels[1] != null) g2.drawString(labels[1], 5, my);
        g2.setFont(f);
    }

    public double getDistance() {
        // Turns the stored index spacing back into millimetres.
        return m_Distance * m_PixelSize_mm;
    }

    public double getThickness() {
        return m_Thickness;
    }

    public double getFullRangeInMM() {
        // Treats consecutive sections as one pixel apart, so 200 sections at 0.25 mm span 50 mm.
        return m_Sections == null ? 0 : m_Sections.size() * m_PixelSize_mm;
    }

    public void setFullRangePrintPosition(int position) {
        m_FullRangePrintPosition = position;
    }

    public double getPositionInMM() {
        return m_Slice * m_PixelSize_mm;
    }

    public double getFocusInMM() {
        return m_CurrentSection * m_PixelSize_mm;
    }

    public Object[] getOrientationInfo() {
        return new Object[] { m_Orientation, m_UnitWidth, m_UnitHeight };
    }

    public double getScale() {
        return m_ScaleFactor;
    }
}
