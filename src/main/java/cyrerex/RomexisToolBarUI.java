package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToolBarUI;

/**
 * Tool bar delegate: the Metal tool bar in the look and feel's font.
 */
public class RomexisToolBarUI extends MetalToolBarUI {

	public static ComponentUI createUI(JComponent c) {
		return new RomexisToolBarUI();
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// After super installs its defaults, so this font replaces the default one.
		RomexisLookAndFeel.setFont(c);
	}
}
