/*
 * Paints the Basic progress bar, then adds highlight and shadow from RomexisGradients along the
 * bar's orientation.
 */
package cyrerex;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class RomexisProgressBarUI extends BasicProgressBarUI {

	public static ComponentUI createUI(JComponent c) {
		return new RomexisProgressBarUI();
	}

	public void paint(Graphics g, JComponent c) {
		super.paint(g,c);
        // 0 is JProgressBar.HORIZONTAL; any other value is treated as vertical.
        if (((JProgressBar)c).getOrientation() == 0) {
			RomexisGradients.drawHorizontalHighlight(g, c);
			RomexisGradients.drawHorizontalShadow(g, c);
        }
        else
       {	
            RomexisGradients.drawVerticalHighlight(g, c);
            RomexisGradients.drawVerticalShadow(g, c);
       }
	}
}
