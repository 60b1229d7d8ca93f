package belsatec.printing;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * Paper size, orientation and margins of a page. The page size is read turned to the
 * orientation: a landscape Letter page is 11 by 8.5 inches.
 */
public class PFPageFormat {

	public static final int PORTRAIT = 0;
	public static final int LANDSCAPE = 1;

	private PFUnit paperWidth;
	private PFUnit paperHeight;
	private int orientation = PORTRAIT;
	private PFUnit topMargin;
	private PFUnit bottomMargin;
	private PFUnit leftMargin;
	private PFUnit rightMargin;

	/** The JDK's default page: Letter with one inch margins. */
	public PFPageFormat() {
		this(new PageFormat());
	}

	/** Takes paper size, orientation and margins from a printer's page format. */
	public PFPageFormat(PageFormat pf) {
		Paper p = pf.getPaper();
		// The sheet is kept as it lies, unturned. getPageSize and setPageSize turn it to the
		// orientation.
		paperWidth = points(p.getWidth());
		paperHeight = points(p.getHeight());
		// Every orientation other than portrait, reverse landscape included, is kept as LANDSCAPE.
		orientation = pf.getOrientation() == PageFormat.PORTRAIT ? PORTRAIT : LANDSCAPE;
		leftMargin = points(pf.getImageableX());
		topMargin = points(pf.getImageableY());
		// Margins are measured in the turned page, as the JDK's getWidth and getImageableX are. A
		// portrait Letter page 612 points wide, imageable from 72 with width 468, leaves a right
		// margin of 612 - 72 - 468 = 72 points.
		rightMargin = points(pf.getWidth() - pf.getImageableX() - pf.getImageableWidth());
		bottomMargin = points(pf.getHeight() - pf.getImageableY() - pf.getImageableHeight());
	}

	private static PFUnit points(double p) {
		PFInchUnit u = new PFInchUnit();
		u.setPoints(p);
		return u;
	}

	public PFSize getPageSize() {
		if (orientation == LANDSCAPE) {
			return new PFSize(paperHeight, paperWidth);
		}
		return new PFSize(paperWidth, paperHeight);
	}

	/** Sets the page size as seen in the current orientation. */
	public void setPageSize(PFSize size) {
		if (orientation == LANDSCAPE) {
			// In landscape the given width is the sheet's height, so an 11 by 8.5 inch size stores
			// an 8.5 by 11 sheet.
			paperWidth = size.getHeight();
			paperHeight = size.getWidth();
		} else {
			paperWidth = size.getWidth();
			paperHeight = size.getHeight();
		}
	}

	/** PORTRAIT (0) or LANDSCAPE (1). */
	public void setPageOrientation(int parOrientation) {
		// The stored sheet stays as it was, so a new orientation turns the page size read
		// afterwards.
		orientation = parOrientation;
	}

	public int getPageOrientation() {
		return orientation;
	}

	public PFUnit getTopMargin() {
		return topMargin;
	}

	public void setTopMargin(PFUnit m) {
		topMargin = m;
	}

	public PFUnit getBottomMargin() {
		return bottomMargin;
	}

	public void setBottomMargin(PFUnit m) {
		bottomMargin = m;
	}

	public PFUnit getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(PFUnit m) {
		leftMargin = m;
	}

	public PFUnit getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(PFUnit m) {
		rightMargin = m;
	}

	/**
	 * The printer's page format for this page: the whole sheet is imageable, since the page draws
	 * its own margins.
	 */
	public PageFormat getPageFormat() {
		Paper paper = new Paper();
		paper.setSize(paperWidth.getPoints(), paperHeight.getPoints());
		// The margins kept here are not passed on. The imageable area starts at 0, 0 and covers
		// the sheet.
		paper.setImageableArea(0, 0, paperWidth.getPoints(), paperHeight.getPoints());
		PageFormat pf = new PageFormat();
		pf.setPaper(paper);
		pf.setOrientation(orientation == LANDSCAPE ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		return pf;
	}
}
