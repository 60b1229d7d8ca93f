package cyrerex.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Tool tip border: a grey outline around the text with a two pixel margin.
 */
public class RomexisToolTipBorder extends AbstractBorder implements UIResource {

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		g.setColor(Color.GRAY);
		// drawRect covers width + 1 by height + 1 pixels, hence w - 1 and h - 1 to stay inside the
		// component.
		g.drawRect(x, y, w - 1, h - 1);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// One pixel of outline plus the two pixel margin on each side.
		return new Insets(3, 3, 3, 3);
	}
}
