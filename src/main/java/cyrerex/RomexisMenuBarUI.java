/*
 * Menu bar delegate that Swing creates fresh for each menu bar through createUI; painting is left
 * entirely to BasicMenuBarUI, so the bar's look comes from the border and defaults set by
 * RomexisLookAndFeel.
 */
package cyrerex;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuBarUI;

public class RomexisMenuBarUI extends BasicMenuBarUI {

    // ********************************
    // Create PLAF
    // ********************************

    public static ComponentUI createUI(JComponent c) {
        return new RomexisMenuBarUI();
    }

    // ********************************
    //         Painting
    // ********************************

    public void paint(Graphics g, JComponent c) {
        super.paint(g, c);


    }

}
