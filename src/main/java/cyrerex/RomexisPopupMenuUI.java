package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * Popup menu delegate: a see-through popup so that the shadow border (PopupMenu.border) shows.
 */
public class RomexisPopupMenuUI extends BasicPopupMenuUI {

	public static ComponentUI createUI(JComponent c) {
		return new RomexisPopupMenuUI();
	}

	@Override
	public void installDefaults() {
		// super installs the opaque property, so turning it off must come after.
		super.installDefaults();
		// the shadow border paints outside the menu's content, so the popup itself is not filled
		popupMenu.setOpaque(false);
	}
}
