/*
 * Pins Swing components to fixed sizes by setting preferred, minimum, maximum and current size
 * together, and fits an image rectangle inside a component. Both makeSameSize overloads first ask
 * getMaxDimension for the largest preferred width and height among the non-null components, then
 * give each component that value on the axes chosen by the adjust flag. checkMinWidth enforces a
 * minimum width of 74, and calcImageRect scales and centres an image.
 */
package belsatec.uikit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;

import cyrerex.LAFConstants;

public class LayoutTools {
    /**
     * The flags are compared with ==, not as bits, so LWIDTH | LHEIGHT matches neither test; only
     * LBOTH adjusts both axes.
     */
    public static final short LWIDTH = (short) 0x0001;

    public static final short LHEIGHT = (short) 0x0002;

    public static final short LBOTH = (short) 0x0004;

    private LayoutTools() {
    }

    public static void makeSameSize(JComponent[] components, short adjust) {
        Dimension dmax = getMaxDimension(components);
        // Each component keeps its own preferred size on any axis that the flag does not adjust.
        Dimension dim = new Dimension();

        for (int n = 0; n < components.length; n++) {
            if (components[n] != null) {
                dim = components[n].getPreferredSize();
                if (adjust == LWIDTH || adjust == LBOTH)
                    dim.width = dmax.width;

                if (adjust == LHEIGHT || adjust == LBOTH)
                    dim.height = dmax.height;

                components[n].setPreferredSize(dim);
                components[n].setMinimumSize(dim);
                components[n].setMaximumSize(dim);
                components[n].setSize(dim);
            }
        }
    }

    /**
     * A limit of zero or less means no cap on that axis. For example, if the widest component is
     * 150 and maxWidth is 120, every adjusted width becomes 120.
     */
    public static void makeSameSize(JComponent[] components, short adjust, int maxWidth, int maxHeight) {
        Dimension dmax = getMaxDimension(components);

        if (maxWidth > 0 && dmax.width > maxWidth)
            dmax.width = maxWidth;

        if (maxHeight > 0 && dmax.height > maxHeight)
            dmax.height = maxHeight;

        Dimension dim = new Dimension();

        for (int n = 0; n < components.length; n++) {
            if (components[n] != null) {
                dim = components[n].getPreferredSize();
                if (adjust == LWIDTH || adjust == LBOTH)
                    dim.width = dmax.width;

                if (adjust == LHEIGHT || adjust == LBOTH)
                    dim.height = dmax.height;

                components[n].setPreferredSize(dim);
                components[n].setMinimumSize(dim);
                components[n].setMaximumSize(dim);
                components[n].setSize(dim);
            }
        }
    }

    public static void checkMinWidth(JComponent[] components) {
        Dimension dim = new Dimension();

        for (int n = 0; n < components.length; n++) {
            if (components[n] != null) {
                dim = components[n].getPreferredSize();
                // Every non-null component gets the dialog background, even one that is already
                // wide enough.
                components[n].setBackground(LAFConstants.DIALOG_BOT);

                // Only narrower components are widened to 74, and they keep their own preferred
                // height.
                if (dim.width < 74) {
                    Dimension d = new Dimension(74, dim.height);
                    components[n].setPreferredSize(d);
                    components[n].setMinimumSize(d);
                    components[n].setMaximumSize(d);
                    components[n].setSize(dim);
                }
            }
        }
    }

    /**
     * Null entries are skipped, so an empty or all-null array yields 0 by 0.
     */
    private static Dimension getMaxDimension(JComponent[] components) {
        Dimension dim = new Dimension();

        Dimension dmax = new Dimension(0, 0);

        for (int n = 0; n < components.length; n++) {
            if (components[n] != null) {
                dim = components[n].getPreferredSize();
                dmax.width = Math.max(dim.width, dmax.width);
                dmax.height = Math.max(dim.height, dmax.height);
            }
        }

        return dmax;
    }

    public static void setComponentSize(Component comp, int width, int height) {
        if (comp != null) {
            comp.setMinimumSize(new Dimension(width, height));
            comp.setMaximumSize(new Dimension(width, height));
            comp.setPreferredSize(new Dimension(width, height));
            comp.setSize(new Dimension(width, height));
        }
    }

    /**
     * The image is shrunk by the smaller of the two axis ratios, which keeps its aspect ratio, but
     * it is never enlarged. For example, a 400x100 image in a 200x100 component scales by 0.5 to
     * 200x50, giving the rectangle (0, 25, 200, 50).
     */
    public static void calcImageRect(int componentWidth, int componentHeight, int imageWidth, int imageHeight, Rectangle imageRect) {
        double dScale;
        double dScaleX, dScaleY;

        dScaleX = (double) componentWidth / (double) imageWidth;
        dScaleY = (double) componentHeight / (double) imageHeight;

        dScale = Math.min(dScaleX, dScaleY);

        if (dScale < 1.0) {
            imageWidth = (int) ((double) imageWidth * dScale);
            imageHeight = (int) ((double) imageHeight * dScale);
        }

        imageRect.x = 0;
        imageRect.y = 0;

        int deltaX = (componentWidth - imageWidth) / 2;

        // A negative offset, where the image is larger than the component, leaves the edge at
        // zero.
        if (deltaX > 0)
            imageRect.x += deltaX;

        int deltaY = (componentHeight - imageHeight) / 2;

        if (deltaY > 0)
            imageRect.y += deltaY;

        imageRect.width = imageWidth;
        imageRect.height = imageHeight;
    }

}
