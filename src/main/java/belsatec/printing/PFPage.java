package belsatec.printing;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

/**
 * One page: an optional header at the top of the area inside the margins, an optional footer at
 * its bottom, and the body between them, where the page's print objects are placed.
 */
public class PFPage implements Printable {

	/** A fixed area of the page that holds print objects. */
	private static class Area extends PFPrintObject {
		/**
		 * The page places its areas; computing them from a missing parent would reset them to zero
		 * size at the corner.
		 */
		@Override
		public void computePositionAndSize() {
			// the page sets the area
		}

		@Override
		public void print(Graphics2D parG) {
			printChilds(parG);
		}
	}

	private PFPageFormat pageFormat = new PFPageFormat();
	private final Area body = new Area();
	private final Area headerArea = new Area();
	private final Area footerArea = new Area();
	private PFPrintObject header;
	private PFPrintObject footer;

	public PFPage() {
	}

	public PFPageFormat getPageFormat() {
		return pageFormat;
	}

	public void setPageFormat(PFPageFormat parFormat) {
		pageFormat = parFormat;
	}

	public void add(PFPrintObject object) {
		body.add(object);
	}

	public void remove(PFPrintObject object) {
		body.remove(object);
	}

	public void setHeader(PFPrintObject parHeader) {
		// Only one header is kept; the old one leaves the area before the new one joins.
		if (header != null) {
			headerArea.remove(header);
		}
		header = parHeader;
		if (header != null) {
			headerArea.add(header);
		}
	}

	public void setFooter(PFPrintObject parFooter) {
		// Only one footer is kept; the old one leaves the area before the new one joins.
		if (footer != null) {
			footerArea.remove(footer);
		}
		footer = parFooter;
		if (footer != null) {
			footerArea.add(footer);
		}
	}

	/** Lays out header, footer and body for the current page format. */
	private void layoutAreas() {
		PFSize ps = pageFormat.getPageSize();
		double left = pageFormat.getLeftMargin().getPoints();
		double top = pageFormat.getTopMargin().getPoints();
		double w = ps.getWidth().getPoints() - left - pageFormat.getRightMargin().getPoints();
		double h = ps.getHeight().getPoints() - top - pageFormat.getBottomMargin().getPoints();
		double hh = 0;
		double fh = 0;
		// The header is first measured against the whole inner area, so fills and sticky sides
		// resolve there. The area then shrinks to the header's height.
		headerArea.setDrawingArea(left, top, w, h);
		if (header != null) {
			header.computePositionAndSize();
			hh = header.getDrawingSize().getHeight().getPoints();
		}
		headerArea.setDrawingArea(left, top, w, hh);
		// The footer is measured the same way, then moved to the bottom edge.
		footerArea.setDrawingArea(left, top, w, h);
		if (footer != null) {
			footer.computePositionAndSize();
			fh = footer.getDrawingSize().getHeight().getPoints();
		}
		footerArea.setDrawingArea(left, top + h - fh, w, fh);
		// Letter with one inch margins gives a 468 by 648 point area. A 20 point header and a 30
		// point footer leave the body at y 92 with 598 points of height.
		body.setDrawingArea(left, top + hh, w, h - hh - fh);
	}

	/** Size of the body: the page inside the margins less header and footer. */
	public PFSize getPrintableAreaSize() {
		// The areas depend on the current format and the current header and footer, so they are
		// laid out again for every query.
		layoutAreas();
		PFInchUnit w = new PFInchUnit();
		w.setPoints(body.getDrawingSize().getWidth().getPoints());
		PFInchUnit h = new PFInchUnit();
		h.setPoints(body.getDrawingSize().getHeight().getPoints());
		return new PFSize(w, h);
	}

	/** Prints the page with the page's corner at the graphics origin, in points. */
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		Graphics2D g2 = (Graphics2D) g;
		// The areas are laid out before each print, so format, header or footer changes made since
		// the last print take effect.
		layoutAreas();
		headerArea.print(g2);
		body.print(g2);
		footerArea.print(g2);
		return PAGE_EXISTS;
	}
}
