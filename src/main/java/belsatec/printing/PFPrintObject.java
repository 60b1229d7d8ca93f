package belsatec.printing;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Something printed on a page, placed inside its parent (another print object, or the page's
 * header, body or footer area). It has an optional position and size; a sticky side or a fill
 * places or stretches it in the parent instead. Children are printed after it, inside its area.
 */
public abstract class PFPrintObject {

	/** Sticky values: which side of the parent the object keeps to. */
	public static final int STICKY_NONE = -1;
	/**
	 * LEFT and TOP share 0 and RIGHT and BOTTOM share 1, so place() serves both axes. CENTER
	 * centres vertically too.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int CENTER = 2;
	public static final int TOP = 0;
	public static final int BOTTOM = 1;

	private PFPrintObject parent;
	private final List<PFPrintObject> children = new ArrayList<PFPrintObject>();

	private PFUnit x;
	private PFUnit y;
	private PFUnit width;
	private PFUnit height;
	private int horizontalSticky = STICKY_NONE;
	private int verticalSticky = STICKY_NONE;
	private boolean horizontalFill;
	private boolean verticalFill;

	private PFPoint drawingOrigin = new PFPoint(new PFInchUnit(0), new PFInchUnit(0));
	private PFSize drawingSize = new PFSize(new PFInchUnit(0), new PFInchUnit(0));

	/** Prints this object and its children. */
	public abstract void print(Graphics2D parG);

	public void add(PFPrintObject child) {
		// The parent's drawing area becomes the frame this child is laid out in.
		child.parent = this;
		children.add(child);
	}

	public void remove(PFPrintObject child) {
		if (children.remove(child)) {
			child.parent = null;
		}
	}

	public PFPrintObject getParent() {
		return parent;
	}

	public void setPosition(PFPoint parPosition) {
		x = parPosition.getX();
		y = parPosition.getY();
	}

	public PFPoint getPosition() {
		// An unset coordinate reads as 0 inches; the stored value stays null, so layout can still
		// tell unset from 0.
		return new PFPoint(x != null ? x : new PFInchUnit(0), y != null ? y : new PFInchUnit(0));
	}

	public void setSize(PFSize parSize) {
		width = parSize.getWidth();
		height = parSize.getHeight();
	}

	public PFSize getSize() {
		// An unset side reads as 0 inches; the stored value stays null, so layout still uses fill
		// or the preferred size.
		return new PFSize(width != null ? width : new PFInchUnit(0), height != null ? height : new PFInchUnit(0));
	}

	public void setWidth(PFUnit parWidth) {
		width = parWidth;
	}

	public void setHeight(PFUnit parHeight) {
		height = parHeight;
	}

	public void setHorizontalSticky(int sticky) {
		horizontalSticky = sticky;
	}

	public void setVerticalSticky(int sticky) {
		verticalSticky = sticky;
	}

	public void setHorizontalFill(boolean fill) {
		horizontalFill = fill;
	}

	public void setVerticalFill(boolean fill) {
		verticalFill = fill;
	}

	/** Width in points when none is set and the object does not fill; 0 unless a kind knows better. */
	protected double getPreferredWidth(double availableWidth) {
		return 0;
	}

	/** Height in points for the given width when none is set; 0 unless a kind knows better. */
	protected double getPreferredHeight(double drawingWidth) {
		return 0;
	}

	/**
	 * Works out where this object is drawn, in points from the page's corner, from the parent's
	 * drawing area: set sizes first, then fills, then the object's own wish; sticky sides before
	 * the set position.
	 */
	public void computePositionAndSize() {
		// Without a parent the object is placed from the page's corner, with a parent size of 0.
		double px = 0, py = 0, pw = 0, ph = 0;
		if (parent != null) {
			// The parent's drawing area must be computed first. print does that by having each
			// parent compute itself before printing its children.
			px = parent.getDrawingOrigin().getX().getPoints();
			py = parent.getDrawingOrigin().getY().getPoints();
			pw = parent.getDrawingSize().getWidth().getPoints();
			ph = parent.getDrawingSize().getHeight().getPoints();
		}
		double ox = x != null ? x.getPoints() : 0;
		double oy = y != null ? y.getPoints() : 0;
		// The preferred width gets the room right of the set position. A 500 point parent with x
		// at 100 offers 400.
		double w = width != null ? width.getPoints() : horizontalFill ? pw : getPreferredWidth(pw - ox);
		// The height comes after the width, because preferred heights such as a paragraph's depend
		// on it.
		double h = height != null ? height.getPoints() : verticalFill ? ph : getPreferredHeight(w);
		// A sticky side replaces the set position. A 100 point wide object stuck RIGHT in a 500
		// point parent starts at 400.
		ox = place(horizontalSticky, ox, pw, w);
		oy = place(verticalSticky, oy, ph, h);
		setDrawingArea(px + ox, py + oy, w, h);
	}

	private static double place(int sticky, double pos, double parentLength, double length) {
		switch (sticky) {
		case LEFT:
			return 0;
		case RIGHT:
			return parentLength - length;
		case CENTER:
			return (parentLength - length) / 2;
		default:
			return pos;
		}
	}

	/**
	 * The values are written into the existing units, so an origin or size taken from the getters
	 * always shows the latest layout.
	 */
	void setDrawingArea(double ox, double oy, double w, double h) {
		drawingOrigin.getX().setPoints(ox);
		drawingOrigin.getY().setPoints(oy);
		drawingSize.getWidth().setPoints(w);
		drawingSize.getHeight().setPoints(h);
	}

	public PFPoint getDrawingOrigin() {
		return drawingOrigin;
	}

	public PFSize getDrawingSize() {
		return drawingSize;
	}

	/** Prints the children in the order they were added. */
	public void printChilds(Graphics2D parG) {
		for (PFPrintObject child : children) {
			// Each child computes its own area in its print, inside this object's area.
			child.print(parG);
		}
	}
}
