/*
 * Lays attributed text out with a LineBreakMeasurer into lines no wider than a given width. The
 * same layout serves measuring, both for the layout pass through getPreferredHeight and for
 * getTextHeight. It also serves printing, where lines are stacked from the top of the drawing area
 * and shifted by alignment.
 */
package belsatec.printing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/**
 * Text broken into lines at the paragraph's width and aligned left, right or centred in it.
 * Plain text is set in a 10 point sans serif font; attributed text keeps its own fonts.
 */
public class PFParagraph extends PFPrintObject {

	private static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 10);
	/**
	 * Measuring context with antialiasing and fractional metrics, used before any graphics exist;
	 * print lays the text out again with the graphics' own context.
	 */
	private static final FontRenderContext MEASURE_FRC = new FontRenderContext(null, true, true);

	private AttributedString text;
	private int length;
	private int horizontalAlignment = LEFT;

	public PFParagraph() {
	}

	public void setText(String parText) {
		if (parText == null) {
			parText = "";
		}
		AttributedString as = new AttributedString(parText);
		// AttributedString.addAttribute rejects an empty string, so empty text gets no font.
		if (parText.length() > 0) {
			as.addAttribute(TextAttribute.FONT, DEFAULT_FONT);
		}
		setText(as);
	}

	public void setText(AttributedString parText) {
		text = parText;
		AttributedCharacterIterator it = parText.getIterator();
		length = it.getEndIndex() - it.getBeginIndex();
	}

	/** LEFT (0), RIGHT (1) or CENTER (2). */
	public void setHorizontalAlignment(int alignment) {
		horizontalAlignment = alignment;
	}

	private List<TextLayout> layout(double width, FontRenderContext frc) {
		List<TextLayout> lines = new ArrayList<TextLayout>();
		if (text == null || length == 0) {
			return lines;
		}
		// A width of zero or less means lines are not broken.
		float wrap = width > 0 ? (float) width : Float.MAX_VALUE;
		LineBreakMeasurer lbm = new LineBreakMeasurer(text.getIterator(), frc);
		int end = text.getIterator().getEndIndex();
		while (lbm.getPosition() < end) {
			lines.add(lbm.nextLayout(wrap));
		}
		return lines;
	}

	private static double height(List<TextLayout> lines) {
		double h = 0;
		for (TextLayout l : lines) {
			// Lines stack with no gap beyond their leading, so two lines of ascent 9, descent 2
			// and leading 1 measure 24 points.
			h += l.getAscent() + l.getDescent() + l.getLeading();
		}
		return h;
	}

	/**
	 * Height of the text laid out at the paragraph's width (unbroken when no width is set yet).
	 */
	public PFUnit getTextHeight() {
		double w = getSize().getWidth().getPoints();
		PFInchUnit h = new PFInchUnit();
		h.setPoints(height(layout(w, MEASURE_FRC)));
		return h;
	}

	@Override
	protected double getPreferredWidth(double availableWidth) {
		// Takes all the space left in the parent after its x offset, so the height then follows
		// from that width.
		return Math.max(0, availableWidth);
	}

	@Override
	protected double getPreferredHeight(double drawingWidth) {
		return height(layout(drawingWidth, MEASURE_FRC));
	}

	@Override
	public void print(Graphics2D parG) {
		computePositionAndSize();
		double ox = getDrawingOrigin().getX().getPoints();
		double w = getDrawingSize().getWidth().getPoints();
		float y = (float) getDrawingOrigin().getY().getPoints();
		Color old = parG.getColor();
		// text without a foreground attribute is black
		parG.setColor(Color.BLACK);
		for (TextLayout l : layout(w, parG.getFontRenderContext())) {
			y += l.getAscent();
			// Visible advance leaves out trailing spaces; with width 100 and advance 40, a
			// right-aligned line starts at ox + 60 and a centred one at ox + 30.
			double adv = l.getVisibleAdvance();
			double x = ox;
			if (horizontalAlignment == RIGHT) {
				x = ox + w - adv;
			} else if (horizontalAlignment == CENTER) {
				x = ox + (w - adv) / 2;
			}
			l.draw(parG, (float) x, y);
			y += l.getDescent() + l.getLeading();
		}
		parG.setColor(old);
		printChilds(parG);
	}
}
