/*
 * Prints an AWT component as a PFPrintObject. The component is painted into an offscreen image at
 * its own pixel size. After computePositionAndSize runs, that image is drawn scaled into the
 * drawing box, and then the child objects are printed.
 */
package belsatec.printing;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

public class PFVisualComponent extends PFPrintObject {

    private Component component = null;
    
    public PFVisualComponent() {
    }
    
    public void setComponent(Component parComponent) {
        component = parComponent;
    }
    
    @Override
    public void print(Graphics2D parG) {
        
        // The transform is restored before the children print, so they start from the transform
        // the caller passed in.
        AffineTransform old = parG.getTransform();
   
        computePositionAndSize();
        
        if(component != null) {
            
            // For a 200 by 100 pixel component and a 144 by 72 point box, the image is drawn from
            // the origin at 144 by 72, or 0.72 of its pixel size.
            double targetx = getDrawingSize().getWidth().getPoints();
            double targety = getDrawingSize().getHeight().getPoints();
            double sourcex = component.getWidth();
            double sourcey = component.getHeight();
            // createImage returns null for a component that is not displayable, and then no image
            // is drawn; a zero width or height fails, so the component should have a nonzero size.
            Image doubleBuffer = component.createImage((int)sourcex, (int)sourcey);
            if(doubleBuffer != null) {
                Graphics2D gg=(Graphics2D)doubleBuffer.getGraphics();
                try {
                    // A failure while the component paints is logged to standard output, and the
                    // partly painted image is still drawn.
                    component.print(gg);
                } catch(Throwable t) {
                    t.printStackTrace(System.out);
                }
                gg.dispose();
                double scalex = targetx / sourcex;
                double scaley = targety / sourcey;
                int orx = (int) (getDrawingOrigin().getX().getPoints());
                int ory = (int) (getDrawingOrigin().getY().getPoints());
                parG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                     RenderingHints.VALUE_ANTIALIAS_ON);
                parG.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                     RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // Passing a width and height makes drawImage do the scaling; origin and size are
                // truncated to whole points.
                parG.drawImage(doubleBuffer, orx, ory, 
                               (int) (getDrawingSize().getWidth().getPoints()), 
                               (int) (getDrawingSize().getHeight().getPoints()),
                               new Canvas());
            }
        }
        
        parG.setTransform(old);
        printChilds(parG);
    }
}
