package belsatec.printing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A rectangle, filled when it has a fill colour and outlined in its line colour (black unless
 * set), that holds other print objects.
 */
public class PFFrame extends PFPrintObject {

	/**
	 * Outline colour; null leaves the frame without an outline.
	 */
	private Color lineColor = Color.BLACK;
	/**
	 * Null leaves the inside unfilled, so what lies behind shows through.
	 */
	private Color fillColor = null;

	public PFFrame() {
	}

	public void setLineColor(Color parColor) {
		lineColor = parColor;
	}

	public void setFillColor(Color parColor) {
		fillColor = parColor;
	}

	@Override
	public void print(Graphics2D parG) {
		computePositionAndSize();
		Rectangle2D.Double r = new Rectangle2D.Double(getDrawingOrigin().getX().getPoints(),
				getDrawingOrigin().getY().getPoints(), getDrawingSize().getWidth().getPoints(),
				getDrawingSize().getHeight().getPoints());
		Color old = parG.getColor();
		// The fill goes first so that the outline drawn after it stays visible.
		if (fillColor != null) {
			parG.setColor(fillColor);
			parG.fill(r);
		}
		if (lineColor != null) {
			parG.setColor(lineColor);
			parG.draw(r);
		}
		// The caller's colour is restored before the children print, so they start from it.
		parG.setColor(old);
		printChilds(parG);
	}
}
