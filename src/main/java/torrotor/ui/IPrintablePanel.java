/*
 * A contract that a panel fulfils so that its view can be printed. It supplies a rendered image
 * and paints cursors, axis scales, accessories and orientation labels onto a caller's graphics at
 * a given size. It also reports the geometry values, in millimetres, that go with the print.
 */
package torrotor.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public interface IPrintablePanel
{
    /**
     * The zoomed flag chooses between the zoomed view and the full view; getImage16 takes the same
     * flag.
     */
    BufferedImage getImage(boolean zoomed);
    BufferedImage getImage16(boolean zoomed);
    void paintCursors(
        final Graphics2D g2, final double scale,
        int width, int height,
        boolean horizontal, boolean vertical,
        final boolean isVerticalDir[]);
    void paintScaleX(final Graphics g, int x, int y,
        int width, int view, double scale,
        boolean reversed,
        double offs_pix,
        boolean withOverlap);
    void paintScaleY(final Graphics g, int x, int y,
        int height, int view, double scale,
        boolean reversed,
        double offs_pix,
        boolean withOverlap);
    void paintAccessories(final Graphics2D g2, int width, int height,
        boolean withFocusInfo, boolean withScale);
    void paintOrientationLabels(final Graphics2D g2,
        final int width, final int height, int orientation, int angle,
        int offset);
    String getModuleKey();
    double getDistance();
    double getThickness();
    double getFullRangeInMM();
    /**
     * The only setter here, so a caller can move the full-range print position before reading the
     * values back.
     */
    void setFullRangePrintPosition(int position);
    double getPositionInMM();
    double getFocusInMM();
    Object[] getOrientationInfo();
    double getScale();
}
