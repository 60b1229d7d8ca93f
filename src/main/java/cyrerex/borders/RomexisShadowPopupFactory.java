package cyrerex.borders;

import java.awt.Component;

import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * Popup factory that wraps popups with a shadow border in RomexisShadowPopup; others come from
 * the factory installed before it.
 */
public class RomexisShadowPopupFactory extends PopupFactory {

	private final PopupFactory m_Previous;

	private RomexisShadowPopupFactory(PopupFactory previous) {
		m_Previous = previous;
	}

	/** Makes this factory the shared one; installing it twice has no further effect. */
	public static void install() {
		PopupFactory current = PopupFactory.getSharedInstance();
		// Without this check a second install would wrap this factory in a new one, and every
		// shadow popup would be wrapped twice.
		if (current instanceof RomexisShadowPopupFactory) {
			return;
		}
		PopupFactory.setSharedInstance(new RomexisShadowPopupFactory(current));
	}

	@Override
	public Popup getPopup(Component owner, Component contents, int x, int y) throws IllegalArgumentException {
		// The earlier factory still creates and places the popup; the wrapper only adds the
		// background capture.
		Popup popup = m_Previous.getPopup(owner, contents, x, y);
		if (RomexisShadowPopup.hasShadowBorder(contents)) {
			return new RomexisShadowPopup(popup, contents, x, y);
		}
		return popup;
	}
}
