package cyrerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * Borders of the look and feel that are handed out to components directly.
 */
public class RomexisBorderFactory {

	/** A one-pixel grey outline with rounded corners, grey when the component is disabled. */
	public static Border createRoundedBorder() {
		return new RoundedBorder();
	}

	static class RoundedBorder extends AbstractBorder {
		private static final Color LINE = new Color(127, 157, 185);

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
			// A copy, so the antialiasing hint and colour don't leak into the caller's Graphics.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(c.isEnabled() ? LINE : Color.GRAY);
			// Width and height minus one, because the outline covers one pixel more than its size.
			g2.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
			g2.dispose();
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return new Insets(2, 2, 2, 2);
		}
	}
}
