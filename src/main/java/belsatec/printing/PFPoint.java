package belsatec.printing;

/**
 * A position on the page: x to the right and y down from the origin of the area it lies in.
 */
public class PFPoint {

	private PFUnit x;
	private PFUnit y;

	public PFPoint(PFUnit parX, PFUnit parY) {
		x = parX;
		y = parY;
	}

	public PFUnit getX() {
		return x;
	}

	public PFUnit getY() {
		return y;
	}

	public void setX(PFUnit parX) {
		x = parX;
	}

	public void setY(PFUnit parY) {
		y = parY;
	}

	/** Moves this point by dx and dy. */
	public void translate(PFUnit dx, PFUnit dy) {
		// add returns new units, so a unit shared with another point or size is not changed. The
		// results take the class of x and y.
		x = x.add(dx);
		y = y.add(dy);
	}
}
