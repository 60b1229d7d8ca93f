/*
 * Draws a combo box border with 4-pixel insets on every side, delegating the drawing to
 * RomexisBorderUtilities and choosing the text-field style or its disabled variant from the
 * component's enabled state.
 */
package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

public class RomexisComboBoxBorder extends AbstractBorder implements UIResource
{
  private static final Insets insets = new Insets(4, 4, 4, 4);

  public Insets getBorderInsets(Component c)
  {
    return insets;
  }

  public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
  {
  	System.out.println("comboboxborder:paintborder");
    // Enablement is read on each paint, so toggling it only needs a repaint to switch styles.
    if (c.isEnabled())
    {
    	RomexisBorderUtilities.drawDefaultTextFieldBorder(c, g, x, y, w, h);
    }
    else
    {
    	RomexisBorderUtilities.drawDefaultTextFieldBorderDisabled(c, g, x, y, w, h);
    }
  }
}
