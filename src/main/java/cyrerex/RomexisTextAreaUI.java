/*
 * Installs the basic text-area delegate, then applies the look-and-feel's shared font.
 */
package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTextAreaUI;

public class RomexisTextAreaUI extends BasicTextAreaUI
{
  public void installUI(JComponent c)
  {
    super.installUI(c);
    RomexisLookAndFeel.setFont(c);
  }
}
