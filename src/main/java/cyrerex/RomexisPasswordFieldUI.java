package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPasswordFieldUI;

/**
 * Password field delegate: the basic password field in the look and feel's font.
 */
public class RomexisPasswordFieldUI extends BasicPasswordFieldUI {

	public static ComponentUI createUI(JComponent c) {
		return new RomexisPasswordFieldUI();
	}

	@Override
	protected void installDefaults() {
		super.installDefaults();
		// After super, whose default font this replaces; getComponent is set by then.
		RomexisLookAndFeel.setFont(getComponent());
	}
}
