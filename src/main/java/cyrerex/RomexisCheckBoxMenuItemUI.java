package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Check box menu item delegate: the look and feel's menu item painting with the check icon of
 * CheckBoxMenuItem.checkIcon.
 */
public class RomexisCheckBoxMenuItemUI extends RomexisMenuItemUI {

	public static ComponentUI createUI(JComponent c) {
		return new RomexisCheckBoxMenuItemUI();
	}

	@Override
	protected String getPropertyPrefix() {
		// Prefix for the UIManager keys, so CheckBoxMenuItem.checkIcon and its siblings are read.
		return "CheckBoxMenuItem";
	}
}
