/*
 * Draws a panel that plots two per-row value profiles, "inside" and "outside", as stepped outlines
 * over a horizontal axis. That axis runs from -500 to 2500 in steps of 100 across the content
 * width. An implant outline and its inner and outer shell bands sit at the right edge. setupPanel
 * fixes the content size and geometry, setHUValues supplies the profiles, and paint layers
 * pseudo-colour bands, profiles, implant and ruler in that order. setScale and the wheel listener
 * share the zoom, scale and offset fields, which every paint method reads to map content units to
 * pixels.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

public class HUSectionalGraphPanel extends JPanel {
	
	
    /**
     * Rebuilt on every paint when the realistic implant is on; it is sized to the scaled content
     * and composited at the current offset.
     */
    private BufferedImage m_PlanImage;
    protected Vec3 m_UnitHeight = new Vec3(0d, 1d, 0d);
    protected Vec3 m_UnitWidth = new Vec3(1d, 0d, 0d);
    /**
     * setupPanel derives the slice origin from the slice orientation's centre, shifted half the
     * width left and an eighth of the height up along the unit vectors.
     */
    protected Vec3 m_Corner = new Vec3();
    protected Vec3 m_Normal = new Vec3();
    protected int m_Width = 100;
    /**
     * The constructor sets m_MinZ to 0 and m_MaxZ to the cube's Z size; both are passed to the
     * implant drawing as its Z range. m_Height also starts at the Z size until setupPanel replaces
     * it.
     */
    protected int m_Height, m_MinZ, m_MaxZ;
    protected int BORDER = 1;
    protected VoxelCube m_Cube;
    private CubeOrientation m_SliceOrientation;
    private CubeOrientation m_ImplantOrientation;
    protected Color m_Color;
    protected int m_AxialSlice;
    protected int m_VisibleAxialCnt;
    protected int m_FocusAxial;
    protected double m_AxialDistance;
    protected double m_Thickness;
    protected double m_Distance;
    protected int m_VisibleCrossCnt;
    protected int m_FocusCross;
    protected double m_CrossDistance;
    protected int m_CurrentCross;
    protected double m_PixelSize_mm;
    /**
     * The wheel listener only accepts zoom values strictly between 0.4 and 2.
     */
    protected double m_ZoomFactor = 1d;
    protected int m_Xoffset = 0, m_Yoffset = 0;
    /**
     * A negative X centre tells setScale to centre the content rather than keep a point fixed
     * under the mouse.
     */
    protected int m_WheelZoomCenterX = -1, m_WheelZoomCenterY = -1;
    /**
     * Pixels per content unit, taken from whichever of width or height fits less, so the whole
     * content stays visible at zoom 1.
     */
    protected double m_ScaleFactor = 1d;
    /**
     * The listener that is currently installed; setZoomMode points it at the zoom listener.
     */
    protected MouseWheelListener m_MouseWheelListener;
    protected MouseWheelListener m_ZoomMouseWheelListener;
    protected MouseWheelListener m_LayerMouseWheelListener;
    protected int m_Position;
    protected int m_FullRangePosition = 0;
    protected int m_Focus = 2;
    protected int m_VisibleCnt = 5;
    protected int m_CurrentSlice = 0;
    protected double m_FocusSlice;
    protected boolean m_AngleMeasuring = false;
    protected boolean m_LengthMeasuring = false;
    protected boolean m_PolyLength = false;
    protected boolean m_MeasuringOn = false;
    protected boolean m_ShowRulers = true;
    protected boolean m_ShowNumbers = true;
    protected boolean m_OrdinalSectionLabels = true;
    protected boolean m_ShowAxial = true;
    protected boolean m_ShowAllAxial = true;
    protected boolean m_ShowCross = true;
    protected boolean m_ShowAllCross = true;
    protected boolean m_ClearView = false;
    protected AbstractUI m_CubeContainer;
    protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));
    protected static final Cursor handCursor = ResImg3D.getCursor("hand.gif", new Point(12, 8));
    protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16, 16));
    protected static final Cursor rotateCursor = ResImg3D.getCursor("rotate.gif", new Point(8, 8));
    protected int m_HU;
    /**
     * Band edges stored as fractions of the content width, plus the point's Y, after conversion in
     * setPseudoParameters; read in step with m_PseudoColors.
     */
    private Point2D[] m_PseudoPnts;
    private Color[] m_PseudoColors;
    private boolean m_PseudoMode = false;
    private HUDlg m_HUDlg;
    private Implant2D m_Implant2D;
    /**
     * One mean per content row, starting at row 0.125*m_Height; paintCursors reads index 0 without
     * a check, so these must be set and non-empty before a paint outside error state.
     */
    private double[] m_MeanIn, m_MeanOut;
    private double m_TotalMeanIn, m_TotalMeanOut;
    private boolean m_RealisticImplant = false;
    private double m_ImplantDiam, m_ImplantHeight;
    /**
     * When set, the paint methods skip all drawing except an out-of-bounds message; setHUValues
     * clears it.
     */
    private boolean m_ErrorState = false;

    /**
     * Keeps the cube, both orientations, the container and the dialog that supplies colours,
     * thicknesses and implant sizes, then installs wheel zoom.
     */
    public HUSectionalGraphPanel(VoxelCube v, CubeOrientation sliceOrient, CubeOrientation impOrient, AbstractUI container, HUDlg huDlg) {
        m_CubeContainer = container;
        m_Cube = v;
        m_SliceOrientation = sliceOrient;
        m_ImplantOrientation = impOrient;
        m_MinZ = 0;
        m_MaxZ = m_Cube.getSizeZ();
        m_Height = m_MaxZ;
        m_HUDlg = huDlg;
        setBackground(Color.BLACK);
        setZoomMode();
    }
    
    /**
     * Removes every wheel listener on the panel first, so repeated calls never stack listeners;
     * the zoom listener is created once and reused.
     */
    public void setZoomMode() {
        for ( MouseWheelListener lsn : getMouseWheelListeners()) {
            removeMouseWheelListener(lsn);
        }
        if (m_ZoomMouseWheelListener == null) {
            m_ZoomMouseWheelListener = new MouseWheelListener() {
                public void mouseWheelMoved(MouseWheelEvent mwe) {
                    Point pnt = mwe.getPoint();                                                                            
                    // Converts the mouse position from pixels to content units by undoing the
                    // offset and the scale, so setScale can keep that content point steady.
                    m_WheelZoomCenterX = (int)( ((double)pnt.x - (double)m_Xoffset) / m_ScaleFactor);
                    m_WheelZoomCenterY = (int)( ((double)pnt.y - (double)m_Yoffset) / m_ScaleFactor);

                    // Clamped to the content rectangle, so a wheel event over the border still
                    // anchors on a valid row and column.
                    if (m_WheelZoomCenterX<0) 
                        m_WheelZoomCenterX = 0;
                    if (m_WheelZoomCenterY<0) 
                        m_WheelZoomCenterY = 0;
                    if (m_WheelZoomCenterX>m_Width-1) 
                        m_WheelZoomCenterX = m_Width-1;
                    if (m_WheelZoomCenterY>m_Height-1) 
                        m_WheelZoomCenterY = m_Height-1;

                    double zoom;
                    // Each notch scales the zoom by 0.95 or 1/0.95. Starting at 1, thirteen
                    // zoom-ins reach about 1.95; the fourteenth would give about 2.05, which the
                    // range check rejects.
                    if (mwe.getWheelRotation()>0) {                                                
                        zoom = m_ZoomFactor*0.95;
                    } else {                                                
                        zoom = m_ZoomFactor/0.95; 
                    } 
                    // An out-of-range step is dropped entirely, so the zoom stays at its last
                    // accepted value with no repaint.
                    if (zoom<2d && zoom>0.4) {
                        m_ZoomFactor = zoom;
                        setScale();
                        repaint();
                    }
                }
            };
        }
        m_MouseWheelListener = m_ZoomMouseWheelListener;
        addMouseWheelListener(m_MouseWheelListener);
    }

    /**
     * Returns true only when the scale actually changed; the offsets are recomputed in every case.
     */
    public boolean setScale() {
        double oldscale = m_ScaleFactor;
        boolean scaleChanged = false;
        Dimension size = getSize();

        // Both candidate scales subtract the border on each side. For a 400x300 panel, zoom 1,
        // border 1 and content 100x200: wscale 3.98 and hscale 1.49, so 1.49 is kept.
        double wscale = (size.width * m_ZoomFactor - 2 * BORDER) / m_Width;
        double hscale = (size.height * m_ZoomFactor - 2 * BORDER) / m_Height;

        // The smaller of the two scales wins, so the fitted content never exceeds the panel on
        // either axis.
        if (wscale >= hscale) {
            if (m_ScaleFactor != hscale) {
                m_ScaleFactor = hscale;
                scaleChanged = true;
            }
        } else {
            if (m_ScaleFactor != wscale) {
                m_ScaleFactor = wscale;
                scaleChanged = true;
            }
        }

        // With a zoom anchor, ox and oy are the pixel shift the anchor point undergoes from the
        // old scale to the new one; subtracting it keeps that point under the mouse.
        if (m_WheelZoomCenterX>=0 ) {
            
            double ox = ((double)m_WheelZoomCenterX)*m_ScaleFactor - ((double)m_WheelZoomCenterX)*oldscale;
            double oy = ((double)m_WheelZoomCenterY)*m_ScaleFactor - ((double)m_WheelZoomCenterY)*oldscale;

            int spacex = size.width - 2 * BORDER;
            int spacey = size.height - 2 * BORDER;
            int sizex = (int)(m_Width * m_ScaleFactor);
            int sizey = (int)(m_Height * m_ScaleFactor);

            // Content narrower than the space is centred instead. With the 400-wide example at
            // scale 1.49, the offset is (int)(398-149)/2+1 = 125.
            if (sizex < spacex) {
                m_Xoffset = ((int)(size.width - 2 * BORDER - m_Width * m_ScaleFactor)) / 2 + BORDER;
            } else {
                // Content wider than the space is panned. A negative offset is pulled back right
                // if the right edge would otherwise leave a gap.
                m_Xoffset = (int) (m_Xoffset - ox);
                if (m_Xoffset < 0) {
                    if (sizex + m_Xoffset < spacex) {
                        m_Xoffset += spacex - (sizex + m_Xoffset);
                    }
                } else {
                    // A positive offset would open a gap on the left, so it is pinned to 0.
                    m_Xoffset = 0;
                }
            }
            if (sizey < spacey) {
                m_Yoffset = ((int)(size.height - 2 * BORDER - m_Height * m_ScaleFactor)) / 2 + BORDER;
            } else {
                m_Yoffset = (int) (m_Yoffset - oy);
                if (m_Yoffset < 0) {
                    if (sizey + m_Yoffset < spacey) {
                        m_Yoffset += spacey - (sizey + m_Yoffset);
                    }
                } else {
                    m_Yoffset = 0;
                }
            }
        } else {
            // Without an anchor the content is simply centred on both axes, which can give
            // negative offsets when zoomed in.
            m_Xoffset = (int)(size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
            m_Yoffset = (int)(size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
        }
        return scaleChanged;
    }

    public void setAxialSlice(int slice) {
        m_AxialSlice = slice;
        repaint();
    }    
    
    public void setPseudoMode(boolean on) {
        m_PseudoMode = on;
        repaint();
    }
    
    /**
     * Converts each point's X to a width fraction as (x*4096-500)/3000, so x=0.5 gives about
     * 0.516. Colours are kept as passed; a repaint only happens when reset is true.
     */
    public void setPseudoParameters(Point2D[] pseudoPnts, Color[] pseudoColors, boolean reset) {
        
        m_PseudoPnts = new Point2D.Double[pseudoPnts.length];
        for (int i=0;i<pseudoPnts.length;i++) {
            Point2D pnt = pseudoPnts[i];
            
            m_PseudoPnts[i] = new Point2D.Double((pnt.getX()*4096d - 500d)/3000d, pnt.getY());
        }
        m_PseudoColors = pseudoColors;
        if (reset)
            repaint();
    }    

    /**
     * Sets the content size in content units and whether the implant is drawn from a projection.
     * It rebuilds the slice geometry, refits the scale and refreshes implant sizes from the
     * dialog.
     */
    public void setupPanel(int width,int height,boolean realistic) {
        m_PixelSize_mm = m_Cube.getPixelSizeMM();

        m_Width = width;
        m_Height = height;
        m_RealisticImplant = realistic;
        
        m_Corner = new Vec3(m_SliceOrientation.getCenter());                
        m_UnitWidth = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X));
        m_Normal = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y));
        m_UnitHeight = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z));
        // Shifts the centre to the top-left origin: half the width back along the width vector and
        // an eighth of the height back along the height vector.
        m_Corner = m_Corner.add(m_UnitWidth.scale(m_Width*-0.5)).add(m_UnitHeight.scale(m_Height*-0.125));
        
        // Clearing the anchor makes setScale centre the content for the new size rather than pan
        // around the old mouse point.
        m_WheelZoomCenterX = -1; m_WheelZoomCenterY = -1; 
        setScale();

        // The implant origin moves a full width back, unlike the slice's half width, which puts
        // the implant centre at the content's right edge.
        if (m_RealisticImplant) {
            Vec3 corner = new Vec3(m_ImplantOrientation.getCenter());                
            Vec3 unitW = new Vec3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_X));
            Vec3 unitH = new Vec3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_Z));
            corner = corner.add(unitW.scale(-m_Width)).add(unitH.scale(m_Height*-0.125));
            m_Implant2D = m_HUDlg.getImplantProjection(corner, unitW, unitH, m_Height, m_Width);        
        }

        m_ImplantHeight = m_HUDlg.getImplantHeight();
        m_ImplantDiam = m_HUDlg.getImplantDiameter();

        repaint();
    }
    
    public void setImplantColor(Color color) {
        // m_Implant2D is only created by setupPanel in realistic mode, so the guard keeps the
        // non-realistic path from touching it.
        if (m_RealisticImplant)
            m_Implant2D.setColor(color);
        repaint();
    }

    /**
     * Stores the arrays without copying and leaves error state; it does not repaint, so the caller
     * must trigger one.
     */
    public void setHUValues(double[] meanIn, double[] meanOut, double totalMeanIn, double totalMeanOut) {
        m_MeanIn = meanIn;
        m_MeanOut = meanOut;
        m_TotalMeanIn = totalMeanIn;
        m_TotalMeanOut = totalMeanOut;
        m_ErrorState = false;
    }    

    public void errorState() {
        m_ErrorState = true;
    }
    

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        super.paint(g2);

        g2.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        // Order matters: colour bands go underneath, then profiles and shell bands, then the
        // implant, with the ruler drawn last on top.
        paintHUColors(g2);
        paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true);
        paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
        paintScale(g2, m_ScaleFactor, BORDER, false);
    }

    /**
     * Fills one full-height band per point, from the previous fraction to this one, starting at 0.
     * The points must rise in X, because a falling point gives a negative width and that band is
     * not filled.
     */
    private void paintHUColors(Graphics2D g) {
        if (m_PseudoMode && m_PseudoColors != null) {
            int y = 0;
            int h = getHeight();
            double prev = 0d;
            for (int i=0;i<m_PseudoPnts.length;i++) {
                Point2D pnt = m_PseudoPnts[i];                
                int x = (int)(m_Width*prev*m_ScaleFactor) + m_Xoffset;
                int w = (int) (m_Width*(pnt.getX() - prev)*m_ScaleFactor);
                Color color = m_PseudoColors[i];
                g.setColor(color);
                g.fillRect(x, y, w, h);
                prev = pnt.getX();
            }
        }
    }
    
    /**
     * Row i of a profile is drawn at y = (0.125*m_Height + i)*scale + yOffset. A value v sits at x
     * = xOffset + (v/100+5)*unit, so -500 lands on the left edge and 2500 on the right.
     */
    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color) {
        if (!m_ErrorState) {
            g.setStroke(new BasicStroke(1f));
            
            // unit is one thirtieth of the scaled width, matching the ruler's mmUnit, so one unit
            // equals 100 on the value axis.
            double unit = m_ScaleFactor*m_Width/30d;
            double minY = 0.125*m_Height;
            
            // A value of 0 maps to 5 units, and 250 maps to 7.5 units.
            double mean = m_MeanIn[0]/100d+5d;
            GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            gp.moveTo(xOffset, (float)(minY*scale + yOffset));
            gp.lineTo((float)(xOffset + mean*unit), (float)(minY*scale + yOffset));                
            // Each step draws a vertical line at the previous mean down to row i, then a
            // horizontal move to the new mean, which gives a staircase outline.
            for (int i=1;i<m_MeanIn.length;i++) {
                gp.lineTo((float)(xOffset + mean*unit), (float)((minY + i)*scale + yOffset));
                mean = m_MeanIn[i]/100d+5d;
                gp.lineTo((float)(xOffset + mean*unit), (float)((minY + i)*scale + yOffset));
            }
            
            // The path closes back along the left edge so the outline encloses the area between
            // the axis start and the profile.
            gp.lineTo(xOffset, (float)((minY + m_MeanIn.length)*scale + yOffset));
            gp.lineTo(xOffset, (float)(minY*scale + yOffset));
            Color c = m_HUDlg.getInsideColor();
            // 0x64 in the alpha byte gives about 39% opacity and keeps the RGB of the dialog's
            // colour, so the shell bands stay translucent.
            Color ac = new Color(0x64000000 | (c.getRGB() & 0xffffff), true);

            //=== Inside shell
            double innerTH = m_HUDlg.getInnerThickness();                    
            double outerTH = m_HUDlg.getOuterThickness();
            
            // The inner band starts at the left side of the half-implant, which sits against the
            // right edge of the content from the same top row as the profiles.
            int x = (int)((m_Width - m_ImplantDiam*0.5)*m_ScaleFactor) + xOffset;
            int y = (int)((m_Height*0.125)*m_ScaleFactor) + yOffset;
            // The side strip stops innerTH short of the implant height, and the bottom strip fills
            // that gap. At scale 2, height 10 and innerTH 1, that is 18 + 2 = 20 pixels, the full
            // implant height.
            int innerH = (int)((m_ImplantHeight - innerTH)*m_ScaleFactor + 0.5);
            int innerShellW = (int)(innerTH*m_ScaleFactor + 0.5);
            int outerShellW = (int)(outerTH*m_ScaleFactor + 0.5);
            int implantW = (int)(m_ImplantDiam*0.5*m_ScaleFactor + 0.5);
            
            g.setColor(ac);
            g.fillRect(x, y, innerShellW, innerH);
            g.fillRect(x, y + innerH, implantW, innerShellW);

            g.setColor(c);
            
            g.setStroke(new BasicStroke(2f));
            g.draw(gp);
            
            Font f = g.getFont();
            g.setFont(f.deriveFont(Font.BOLD, 12f));
            g.drawString(ResImg3D.L_INSIDE, 10, 37);
            g.setFont(f);
            
            // The vertical line for the overall inside mean spans the whole panel height at that
            // value's x position.
            int x1 = (int) (xOffset + (m_TotalMeanIn/100d+5d)*unit);
            int x2 = x1;
            int y1 = 0;
            int y2 = getHeight();
            g.setColor(c);
            g.setStroke(new BasicStroke(1f));
            g.drawLine(x1, y1, x2, y2);

            // The outside profile uses the same staircase construction as the inside one, over
            // m_MeanOut.
            mean = m_MeanOut[0]/100d+5d;
            gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            gp.moveTo(xOffset, (float)(minY*scale + yOffset));
            gp.lineTo((float)(xOffset + mean*unit), (float)(minY*scale + yOffset));                
            for (int i=1;i<m_MeanOut.length;i++) {
                gp.lineTo((float)(xOffset + mean*unit), (float)((minY + i)*scale + yOffset));
                mean = m_MeanOut[i]/100d+5d;
                gp.lineTo((float)(xOffset + mean*unit), (float)((minY + i)*scale + yOffset));
            }
            gp.lineTo(xOffset, (float)((minY + m_MeanOut.length)*scale + yOffset));
            gp.lineTo(xOffset, (float)(minY*scale + yOffset));
                        
            // Outside bands wrap the inner ones: a strip to their left over their full height, and
            // a strip below that extends outerShellW further left.
            c = m_HUDlg.getOutsideColor();
            ac = new Color(0x64000000 | (c.getRGB() & 0xffffff), true);
            g.setColor(ac);
            g.setStroke(new BasicStroke(1f));
            
            //== Outside
            g.fillRect(x - outerShellW, y, outerShellW, innerH + innerShellW);
            g.fillRect(x - outerShellW, y + innerH + innerShellW, implantW + outerShellW, outerShellW);

            g.setColor(c);
            
            g.setStroke(new BasicStroke(2f));
            g.draw(gp);

            g.setFont(f.deriveFont(Font.BOLD, 12f));
            g.drawString(ResImg3D.L_OUTSIDE, 10, 17);
            g.setFont(f);
            
            x1 = x2 = (int) (xOffset + (m_TotalMeanOut/100d+5d)*unit);
            g.setColor(c);
            g.setStroke(new BasicStroke(1f));
            g.drawLine(x1, y1, x2, y2);
            
            
            
            // For print the axial line spans only the content width; on screen it spans the panel
            // less 2 pixels each side.
            if (print) {
                x1 = xOffset;
                x2 = (int)(m_Width* scale) + xOffset;
            } else {
                x1 = 2;
                x2 = getWidth() - 2;
            }
            // The axial marker is placed in content rows, scaled and offset like the profiles.
            y1 = y2 = (int) (m_AxialSlice*scale) + yOffset;

            if (m_ShowAxial) {
                g.setColor(Color.BLUE);
                g.drawLine(x1, y1, x2, y2);
            }
        } else {
            // Instead of the plot, error state shows only a red message at a fixed position.
            Font f = g.getFont();
            g.setFont(f.deriveFont(Font.BOLD, 14f));
            g.setColor(Color.RED);
            g.drawString(ResImg3D.L_MEASUREMENT_ARE_OUT_OF_BOUNDS, 5, 100);
            g.setFont(f);
        }
    }


    /**
     * Realistic mode draws the implant projection into a transparent off-screen image. Otherwise
     * it draws a plain half-implant rectangle at the same place as the shell bands.
     */
    public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
        if (!m_ErrorState) {
            if (m_RealisticImplant) {
                int w = (int)(m_Width*m_ScaleFactor);
                int h = (int)(m_Height*m_ScaleFactor);
                m_PlanImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D m_G2d = m_PlanImage.createGraphics();
                // Alpha 0 makes the fill fully transparent, so only what Implant2D draws shows
                // over the profiles.
                m_G2d.setColor(new Color(0,0,255, 0));
                m_G2d.drawRect(0, 0, w, h);
                m_G2d.fillRect(0, 0, w, h);
                if (m_Implant2D != null) {
                    m_Implant2D.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, m_MinZ, m_MaxZ, true);

                    g2.drawImage(m_PlanImage, xPos, yPos, m_PlanImage.getWidth(), m_PlanImage.getHeight(), null);
                }
            } else {
                int x = (int)((m_Width - m_ImplantDiam*0.5)*m_ScaleFactor) + xPos;
                int y = (int)((m_Height*0.125)*m_ScaleFactor) + yPos;
                int h = (int)(m_ImplantHeight*m_ScaleFactor);
                int w = (int)(0.5*m_ImplantDiam*m_ScaleFactor);

                Color c = m_HUDlg.getImplantColor();
                g2.setColor(c);
                g2.drawRect(x, y, w, h);

                // 0x40 alpha, about 25% opacity, keeps the profiles under the implant visible.
                Color alphaColor = new Color(0x40000000 | (c.getRGB() & 0xffffff), true);
                
                g2.setColor(alphaColor);
                g2.fillRect(x, y, w, h);
            }
        }        
    }

    /**
     * Draws the value ruler along the bottom. A tick is skipped entirely unless the cube reports a
     * pixel size above 1E-6.
     */
    public void paintScale(Graphics2D g, double scale, int margin, boolean print) {
        if (!m_ErrorState) {
            g.setColor(m_Color);
            if (!m_ClearView && m_ShowRulers) {
                double mmUnit = -1;
                if (m_PixelSize_mm > 1E-6d) {
                    mmUnit = m_ScaleFactor * m_Width / 30d;
                }
                if (mmUnit > 0d) {
                    int w = (int)(m_Width * m_ScaleFactor);
                    // When panned left, xv is how many units are scrolled off. Rounding it gives
                    // the first labelled count. For offset -25 and mmUnit 10: xv=2.5, count 3,
                    // first tick at 5 px.
                    if (m_Xoffset<0) {
                        double xv = -1*m_Xoffset/mmUnit;
                        int xValPos = (int) (xv+0.5);
                        int firstTick = (int)((xValPos - xv)*mmUnit);
                        paintScaleX(g, xValPos , firstTick , getHeight() - 2*BORDER, w, 1d, true, mmUnit, false);
                    } else {
                        // Unpanned, counting starts at 0 from the content's left edge.
                        paintScaleX(g, 0, m_Xoffset, getHeight() - 2*BORDER, w, 1d, true, mmUnit, false);
                    }
                }
            }
        }
    }

    /**
     * Draws a baseline of the given length, a 5-pixel tick every mmUnit, and a full-height grid
     * line labelled (cnt-5)*100 on every fifth count. Counts 0, 5 and 10 read -500, 0 and 500.
     */
    public void paintScaleX(Graphics2D g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) {
        if (!m_ClearView && m_ShowRulers) {
            int cnt = valuePos;
            if (color)
                g.setColor(Color.GRAY);
            else
                g.setColor(Color.WHITE);
            g.drawLine(xPos, yPos, xPos + length, yPos);
            FontMetrics fontM = g.getFontMetrics();
            // The bound is length+1 so a tick also falls on the far end. With length 300 and
            // mmUnit 10 that gives 31 ticks.
            for (double x = 0d; x < length+1; x += mmUnit) {
                int intVal = (int)x + xPos;
                g.drawLine(intVal, yPos, intVal, yPos - 5);
                // Labels are centred on the tick by half their measured width and sit 13 pixels
                // above the baseline.
                if (cnt % 5 == 0 || cnt == 0) {
                    g.drawLine(intVal, yPos, intVal, 0);
                    String val = "" + (cnt - 5)*100;
                    int strw = fontM.stringWidth(val);
                    g.drawString(val, intVal - (strw / 2), yPos - 13);
                }
                cnt++;
            }
        }
    }


}
