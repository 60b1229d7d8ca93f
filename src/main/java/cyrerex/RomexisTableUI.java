/*
 * Installs the basic table delegate, then applies the shared look-and-feel font.
 */
package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;

public class RomexisTableUI extends BasicTableUI
{
  public void installUI(JComponent c)
  {
    super.installUI(c);
    RomexisLookAndFeel.setFont(c);
  }
}
