/*
 * Installs the basic text-field delegate, then applies the look-and-feel's shared font.
 */
package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTextFieldUI;

public class RomexisTextFieldUI extends BasicTextFieldUI
{
  public void installUI(JComponent c)
  {
    super.installUI(c);
    RomexisLookAndFeel.setFont(c);
  }
}
