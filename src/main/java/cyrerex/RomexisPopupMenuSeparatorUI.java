/*
 * Paints popup-menu separators to match the menu rows: a shaded left strip, a divider at x 28 and
 * 29, and an etched horizontal line from x 32 at mid-height. The preferred height is 12 and the
 * preferred width is 0.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuSeparatorUI;

public class RomexisPopupMenuSeparatorUI extends BasicPopupMenuSeparatorUI {

	public static ComponentUI createUI(JComponent c) {
		return new RomexisPopupMenuSeparatorUI();
	}
	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicPopupMenuSeparatorUI#paint(java.awt.Graphics, javax.swing.JComponent)
	 */
	public void paint(Graphics g, JComponent c) {
		Dimension s = c.getSize();
		g.setColor(c.getBackground());
		g.fillRect(0, 0, s.width, s.height);
		g.setColor(new Color(224,224,224));
		g.drawLine(28, 0, 28, s.height);
		g.setColor(new Color(255,255,255));
		g.drawLine(29, 0, 29, s.height);
		g.setColor(c.getForeground());
		// A foreground line with a background-coloured line just under it. With a height of 12
		// they fall at y 6 and 7.
		g.drawLine(32, s.height/2, s.width, s.height/2);
		g.setColor(c.getBackground());
		g.drawLine(32, s.height/2+1, s.width, s.height/2+1);
		Color cur = c.getBackground();
		// Drawn last, over the earlier fill. It needs each background channel to be at least 10
		// for the Color constructor.
		g.setColor(new Color(cur.getRed() - 10, cur.getGreen() - 10, cur.getBlue() - 10));
		g.fillRect(0, 0, 28, s.height);

		
	}
	
	public Dimension getPreferredSize(JComponent c) {
		return new Dimension(0, 12);
	}

	
	

}
