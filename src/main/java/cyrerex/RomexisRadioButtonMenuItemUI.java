package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Radio button menu item delegate: the look and feel's menu item painting with the radio icon of
 * RadioButtonMenuItem.checkIcon.
 */
public class RomexisRadioButtonMenuItemUI extends RomexisMenuItemUI {

	public static ComponentUI createUI(JComponent c) {
		return new RomexisRadioButtonMenuItemUI();
	}

	@Override
	protected String getPropertyPrefix() {
		// Prefix for the UIManager keys, so RadioButtonMenuItem.checkIcon and its siblings are
		// read.
		return "RadioButtonMenuItem";
	}
}
