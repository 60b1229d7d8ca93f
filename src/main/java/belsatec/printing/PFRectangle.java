/*
 * Holds a rectangle as a PFPoint location and a PFSize, both starting at zero inches.
 */
package belsatec.printing;

public class PFRectangle {
    
    private PFPoint location = new PFPoint(new PFInchUnit(0), new PFInchUnit(0));
    private PFSize size = new PFSize(new PFInchUnit(0), new PFInchUnit(0));
    
    public PFRectangle() {
    }
    
    public void setX(PFUnit parX) {
        location.setX(parX);
    }
    
    public void setY(PFUnit parY) {
        location.setY(parY);
    }
    
    /**
     * The given point itself is stored, so later setX or setY calls also change the caller's
     * object.
     */
    public void setLocation(PFPoint parPoint) {
        location = parPoint;
    }
    
    public void setWidth(PFUnit parWidth) {
        size.setWidth(parWidth);
    }
    
    public void setHeight(PFUnit parHeight) {
        size.setHeight(parHeight);
    }
    
    public void setSize(PFSize parSize) {
        size = parSize;
    }
    
}
