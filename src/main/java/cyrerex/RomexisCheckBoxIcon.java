/*
 * Draws the 13-pixel check box mark straight from the button model. The fill colour comes from the
 * enabled and pressed states, the outline colour from enabled and rollover, and a tick is added
 * when the box is selected. It paints on a copy of the Graphics, so the antialiasing hint does not
 * reach the caller.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.plaf.UIResource;

/**
 * The check box mark: a white box with a blue outline, a tick when selected, greyed when
 * disabled and highlighted on rollover.
 */
public class RomexisCheckBoxIcon implements Icon, UIResource, Serializable {

	private static final int SIZE = 13;

	public int getIconWidth() {
		return SIZE;
	}

	public int getIconHeight() {
		return SIZE;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		// The component must be an AbstractButton, otherwise the cast fails.
		ButtonModel model = ((AbstractButton) c).getModel();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(model.isEnabled() ? (model.isPressed() ? LAFConstants.TAB_BLUE : Color.WHITE)
				: LAFConstants.COMPONENT_BACKGROUND);
		g2.fillRect(x, y, SIZE - 1, SIZE - 1);
		g2.setColor(model.isEnabled() ? (model.isRollover() ? LAFConstants.BORDER_LINE_COLOR : LAFConstants.BACKGROUND)
				: Color.GRAY);
		g2.drawRect(x, y, SIZE - 1, SIZE - 1);
		if (model.isSelected()) {
			g2.setColor(model.isEnabled() ? Color.BLACK : Color.GRAY);
			// Each tick stroke is drawn twice, one pixel apart vertically, which gives a
			// two-pixel-thick mark.
			g2.drawLine(x + 3, y + 6, x + 5, y + 9);
			g2.drawLine(x + 5, y + 9, x + 9, y + 3);
			g2.drawLine(x + 3, y + 5, x + 5, y + 8);
			g2.drawLine(x + 5, y + 8, x + 9, y + 2);
		}
		g2.dispose();
	}
}
