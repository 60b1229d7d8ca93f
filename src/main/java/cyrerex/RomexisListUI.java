package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicListUI;

/**
 * List delegate: the basic list in the look and feel's font.
 */
public class RomexisListUI extends BasicListUI {

	public static ComponentUI createUI(JComponent c) {
		return new RomexisListUI();
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// After super, whose installed default font this replaces.
		RomexisLookAndFeel.setFont(c);
	}
}
