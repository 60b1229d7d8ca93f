/*
 * Paints a menu separator: a light 28 px gutter down the left, edged by a two-pixel vertical line,
 * and a two-line horizontal rule from x=32 in foreground then background colour.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class RomexisSeparatorUI extends BasicSeparatorUI
{
  public RomexisSeparatorUI()
  {
  }

  public void paint(Graphics g, JComponent c)
  {
    Dimension s=c.getSize();

    g.setColor(new Color(224,224,224));
    g.drawLine(28,0,28,s.height);

    g.setColor(new Color(255,255,255));
    g.drawLine(29,0,29,s.height);

    g.setColor(c.getForeground());
    g.drawLine(32,0,s.width,0);
    g.setColor(c.getBackground());
    g.drawLine(32,1,s.width,1);

    Color col=c.getBackground();

    g.setColor(new Color(228,228,220));
    g.fillRect(0,0,28,s.height);
  }
}
