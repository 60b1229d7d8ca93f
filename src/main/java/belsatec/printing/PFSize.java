/*
 * Mutable pair of a width and a height unit.
 */
package belsatec.printing;

/**
 * A width and a height on the page.
 */
public class PFSize {

	private PFUnit width;
	private PFUnit height;

	public PFSize(PFUnit parWidth, PFUnit parHeight) {
		// The units themselves are kept, so setPoints on a returned unit changes this size.
		width = parWidth;
		height = parHeight;
	}

	public PFUnit getWidth() {
		return width;
	}

	public PFUnit getHeight() {
		return height;
	}

	public void setWidth(PFUnit parWidth) {
		width = parWidth;
	}

	public void setHeight(PFUnit parHeight) {
		height = parHeight;
	}
}
