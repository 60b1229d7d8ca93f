package cyrerex.borders;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.Popup;
import javax.swing.SwingUtilities;

/**
 * A popup whose contents carry a drop shadow border: before it shows, the screen under it is
 * captured and kept as the client property "romexis.ShadowBg", which RomexisPopupMenuBorder paints
 * under its translucent shadow.
 */
public class RomexisShadowPopup extends Popup {

	private static final String SHADOW_BG = "romexis.ShadowBg";

	private final Popup m_Popup;
	private final Component m_Contents;
	private final int m_X;
	private final int m_Y;

	RomexisShadowPopup(Popup popup, Component contents, int x, int y) {
		m_Popup = popup;
		m_Contents = contents;
		m_X = x;
		m_Y = y;
	}

	/** True for contents whose border draws the shadow. */
	static boolean hasShadowBorder(Component contents) {
		return contents instanceof JComponent && ((JComponent) contents).getBorder() instanceof RomexisPopupMenuBorder;
	}

	@Override
	public void show() {
		// Contents must be a JComponent, as hasShadowBorder checks; anything else fails this cast.
		JComponent c = (JComponent) m_Contents;
		Dimension size = c.getPreferredSize();
		try {
			// The screen is read before the popup is shown, so the image holds what lies under it
			// and not the popup. The area is the popup's position and preferred size.
			BufferedImage bg = new Robot().createScreenCapture(new Rectangle(m_X, m_Y, size.width, size.height));
			c.putClientProperty(SHADOW_BG, bg);
		} catch (Exception ex) {
			// no screen to read (headless or not allowed): the shadow is drawn without background
			c.putClientProperty(SHADOW_BG, null);
		}
		m_Popup.show();
	}

	@Override
	public void hide() {
		// The image is dropped on hide, so it is not kept while closed and the next show reads the
		// screen again.
		m_Popup.hide();
		((JComponent) m_Contents).putClientProperty(SHADOW_BG, null);
	}

	/**
	 * The layered pane of the window that holds c, where light-weight popups are placed; null when
	 * c is in no window with a root pane.
	 */
	public static Container getLayeredPane(Component c) {
		JRootPane root = SwingUtilities.getRootPane(c);
		if (root == null) {
			return null;
		}
		return root.getLayeredPane();
	}
}
