/*
 * Paints push buttons with a stretched background picture chosen from the button model's state,
 * then lets the basic delegate draw the icon and text on top. One delegate instance serves every
 * button, so every per-button fact comes from the component and its client properties.
 * Installation turns opacity off, so the parent shows around the picture, and turns rollover on,
 * so the picture can change under the mouse.
 */
package cyrerex;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * UI delegate for push buttons: paints a state image stretched to the button, then the icon and
 * text. The state images are shared with the menu delegates and other painters.
 */
public class RomexisButtonUI extends BasicButtonUI {

	public static Image m_Enabled = ImageFactory.loadImage("button_unselected_enabled.png");
	public static Image m_Disabled = ImageFactory.loadImage("button_unselected_disabled.png");
	public static Image m_Rollover = ImageFactory.loadImage("button_unselected_rollover.png");
	public static Image m_Selected = ImageFactory.loadImage("button_selected_enabled.png");

	/**
	 * Returned by createUI for every button, so the delegate keeps no per-button state.
	 */
	private static final RomexisButtonUI buttonUI = new RomexisButtonUI();

	public static ComponentUI createUI(JComponent c) {
		return buttonUI;
	}

	/**
	 * Draws text with the look and feel's antialiasing and underlines the character at
	 * underlinedIndex (none when it is negative).
	 */
	public static void drawStringUnderlineCharAt(JComponent c, Graphics g, String text, int underlinedIndex, int x,
			int y) {
		// The hint is set on the caller's Graphics and stays set after the call.
		if (g instanceof Graphics2D) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RomexisLookAndFeel.getTextAntialias());
		}
		BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, underlinedIndex, x, y);
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		RomexisHTML.updateRenderer(c, ((AbstractButton) c).getText());
	}

	@Override
	public void installDefaults(AbstractButton button) {
		super.installDefaults(button);
		button.setOpaque(false);
		RomexisLookAndFeel.setFontAndColor(button);
		button.setRolloverEnabled(true);
	}

	@Override
	protected BasicButtonListener createButtonListener(AbstractButton b) {
		return new RomexisButtonListener(b);
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		Dimension d = super.getPreferredSize(c);
		// Only buttons with non-empty text and without PLAIN_BUTTON are widened, and only up to
		// DIALOG_MIN_BUTTON_W. Icon-only and plain buttons keep the basic size.
		if (c.getClientProperty(LAFConstants.PLAIN_BUTTON) == null && ((AbstractButton) c).getText() != null
				&& ((AbstractButton) c).getText().length() > 0 && d.width < LAFConstants.DIALOG_MIN_BUTTON_W) {
			d.width = LAFConstants.DIALOG_MIN_BUTTON_W;
		}
		return d;
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();
		boolean plain = c.getClientProperty(LAFConstants.PLAIN_BUTTON) != null
				|| c.getClientProperty(LAFConstants.PLAIN_HTML_BUTTON) != null;
		// Toolbar buttons without text show no background unless the mouse is over them.
		boolean bare = RomexisLAFUtil.isToolBarButton(b) && !model.isRollover()
				&& (b.getText() == null || b.getText().equals(""));
		// The checks run in priority order: disabled beats pressed or selected, which beats
		// rollover. So a pressed button under the mouse shows m_Selected.
		if (!plain && !bare && b.isContentAreaFilled()) {
			Image src = m_Enabled;
			if (!model.isEnabled()) {
				src = m_Disabled;
			} else if (model.isPressed() || model.isSelected()) {
				src = m_Selected;
			} else if (model.isRollover()) {
				src = m_Rollover;
			}
			if (src != null) {
				// The picture is stretched to the button's current size and drawn before
				// super.paint, so the icon and text land on top of it.
				g.drawImage(ImageFactory.strechImage(src, 2, 2, 2, 2, c.getWidth(), c.getHeight(), true, null, null),
						0, 0, null);
			}
		}
		super.paint(g, c);
	}

	@Override
	protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
		ButtonModel model = b.getModel();
		FontMetrics fm = g.getFontMetrics();
		int mnemonicIndex = b.getDisplayedMnemonicIndex();
		if (model.isEnabled()) {
			g.setColor(b.getForeground());
			// Enabled text moves by getTextShiftOffset on both axes. Disabled text is drawn grey
			// at the unshifted position.
			drawStringUnderlineCharAt(b, g, text, mnemonicIndex, textRect.x + getTextShiftOffset(),
					textRect.y + fm.getAscent() + getTextShiftOffset());
		} else {
			g.setColor(java.awt.Color.GRAY);
			drawStringUnderlineCharAt(b, g, text, mnemonicIndex, textRect.x, textRect.y + fm.getAscent());
		}
	}
}
