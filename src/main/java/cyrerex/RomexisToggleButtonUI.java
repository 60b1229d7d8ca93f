package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.View;

/**
 * UI delegate for toggle buttons. All rendering is managed here.
 */
public class RomexisToggleButtonUI extends BasicButtonUI {

	/**
	 * Images are loaded once per class and shared by every toggle button; the unsuffixed set is
	 * used when no position property is set.
	 */
	private static Image m_UnselectedE = ImageFactory.loadImage("toggle_unselected_enabled.png");
	private static Image m_SelectedE = ImageFactory.loadImage("toggle_selected_enabled.png");
	private static Image m_RolloverP = ImageFactory.loadImage("toggle_pressed_rollover.png");
	private static Image m_RolloverU = ImageFactory.loadImage("toggle_unselected_rollover.png");

	/**
	 * The _left, _center and _right variants draw a button as one segment of a joined group,
	 * chosen by the CYREREX_TOGGLE_BUTTON_* client properties.
	 */
	private static Image m_UnselectedER = ImageFactory.loadImage("toggle_unselected_enabled_right.png");
	private static Image m_UnselectedEC = ImageFactory.loadImage("toggle_unselected_enabled_center.png");
	private static Image m_UnselectedEL = ImageFactory.loadImage("toggle_unselected_enabled_left.png");
	private static Image m_SelectedER = ImageFactory.loadImage("toggle_selected_enabled_right.png");
	private static Image m_SelectedEC = ImageFactory.loadImage("toggle_selected_enabled_center.png");
	private static Image m_SelectedEL = ImageFactory.loadImage("toggle_selected_enabled_left.png");
	private static Image m_RolloverPR = ImageFactory.loadImage("toggle_pressed_rollover_right.png");
	private static Image m_RolloverPC = ImageFactory.loadImage("toggle_pressed_rollover_center.png");
	private static Image m_RolloverPL = ImageFactory.loadImage("toggle_pressed_rollover_left.png");
	private static Image m_RolloverUR = ImageFactory.loadImage("toggle_unselected_rollover_right.png");
	private static Image m_RolloverUC = ImageFactory.loadImage("toggle_unselected_rollover_center.png");
	private static Image m_RolloverUL = ImageFactory.loadImage("toggle_unselected_rollover_left.png");

	/**
	 * Calculates a preferred size for the button.
	 */
	@Override
	public Dimension getPreferredSize(JComponent c) {
		Dimension d = super.getPreferredSize(c);
		// Adds 8 pixels in each direction on top of the basic size, which already includes the 2/4
		// pixel margin border set in installDefaults.
		return new Dimension(d.width + 8, d.height + 8);
	}

	/**
	 * Installs the UI for a component. This method is called when the specified
	 * component is being set up for use with the L&amp;F. This method can be
	 * overridden to perform additional installation if necessary.
	 */
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// The renderer has to be built from the current text at install time, so HTML text is
		// ready before the first paint.
		RomexisHTML.updateRenderer(c, ((AbstractButton) c).getText());
	}

	/**
	 * Creates the button listener for the toggle button.
	 */
	@Override
	protected BasicButtonListener createButtonListener(AbstractButton b) {
		return new RomexisButtonListener(b);
	}

	/**
	 * A single delegate serves every toggle button, so per-button state such as whitetext lasts
	 * only from paint to the paintText call it triggers.
	 */
	private static final RomexisToggleButtonUI buttonUI = new RomexisToggleButtonUI();

	/**
	 * Set in paint before superPaint runs and read in paintText to choose white or foreground
	 * text; it holds no meaning outside one paint pass.
	 */
	private boolean whitetext;

	/**
	 * Initializes the button properties.
	 */
	@Override
	public void installDefaults(AbstractButton button) {
		super.installDefaults(button);
		button.setOpaque(false);
		// The empty border copies the margin, so the insets used in superPaint equal the margin: 2
		// top and bottom, 4 left and right.
		button.setMargin(new Insets(2, 4, 2, 4));
		Insets m = button.getMargin();
		button.setBorder(BorderFactory.createEmptyBorder(m.top, m.left, m.bottom, m.right));
		RomexisLookAndFeel.setFontAndColor(button);
		// A zero offset keeps the text from shifting when pressed, since the pressed state is
		// already shown by the selected image.
		defaultTextShiftOffset = 0;
		button.setRolloverEnabled(true);

	}

	/**
	 * Returns an instance of this class.
	 * 
	 * @param c
	 *            component to render
	 * @return instance of UI renderer
	 */
	public static ComponentUI createUI(JComponent c) {
		return buttonUI;
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		AbstractButton button = (AbstractButton) c;
		ButtonModel model = button.getModel();
		// Any non-null value marks a plain button, but the position flags count only when they are
		// exactly Boolean.TRUE.
		boolean plain = c.getClientProperty("CYREREX_PLAIN_BUTTON") != null;
		boolean left = c.getClientProperty("CYREREX_TOGGLE_BUTTON_LEFT") == Boolean.TRUE;
		boolean center = c.getClientProperty("CYREREX_TOGGLE_BUTTON_CENTER") == Boolean.TRUE;
		boolean right = c.getClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT") == Boolean.TRUE;

		if (plain) {
			super.paint(g, c);
			return;
		}

		Image img = null;
		if (!plain) {
			// Checks run left, then right, then center, so if several flags are set, center wins
			// over right and right wins over left.
			Image src = m_UnselectedE;
			if (left) {
				src = m_UnselectedEL;
			}
			if (right) {
				src = m_UnselectedER;
			}
			if (center) {
				src = m_UnselectedEC;
			}
			// Rollover takes precedence over selection: a hovered selected or pressed button gets
			// the pressed-rollover image, not the selected one.
			if (model.isRollover()) {
				if (!model.isSelected() && !model.isPressed()) {
					src = m_RolloverU;
					if (left) {
						src = m_RolloverUL;
					}
					if (right) {
						src = m_RolloverUR;
					}
					if (center) {
						src = m_RolloverUC;
					}
				} else {
					src = m_RolloverP;
					if (left) {
						src = m_RolloverPL;
					}
					if (right) {
						src = m_RolloverPR;
					}
					if (center) {
						src = m_RolloverPC;
					}
				}
			} else if (model.isSelected() || model.isPressed()) {
				src = m_SelectedE;
				if (left) {
					src = m_SelectedEL;
				}
				if (right) {
					src = m_SelectedER;
				}
				if (center) {
					src = m_SelectedEC;
				}
			}

			// The image is stretched to the full component size, keeping a 2 pixel edge on every
			// side unscaled.
			img = ImageFactory.strechImage(src, 2, 2, 2, 2, c.getWidth(), c.getHeight(), true, null, null);
		}

		// Special case, not to paint anything if the button is in a toolbar,
		// has no text and is not hovered
		if (button.isRolloverEnabled() && !model.isRollover() && RomexisLAFUtil.isToolBarButton(button)
				&& (button.getText() == null || button.getText().equals(""))) {
			img = null;
		}

		if (img != null) {
			g.drawImage(img, 0, 0, null);
		}

		String t = ((AbstractButton) c).getText();

		// Unselected text is rewritten from the white-font HTML form back to plain HTML. 26 is the
		// length of "<html><font color=\"white\">" and 14 the length of "</font></html>", which is
		// exactly what the else branch adds.
		if (!model.isPressed() && !model.isSelected() && !plain) {
			if (model.isEnabled()) {
				g.translate(-1, -1);
			}
			whitetext = false;
			if (t != null && t.length() > 0 && t.startsWith("<html><font color=\"white\">")
					&& t.endsWith("</font></html>")) {
				String sub = t.substring(26, t.length() - 14);
				t = "<html>" + sub + "</html>";
				((AbstractButton) c).setText(t);
			}
		} else {
			whitetext = true;
			// Selected or pressed HTML text is wrapped in a white font tag unless it already
			// starts with a font tag, so repeated paints do not nest the tag.
			if (t != null && t.length() > 0 && t.toUpperCase().startsWith("<HTML>") && t.toUpperCase().endsWith("</HTML>")) {
				String sub = t.substring(6, t.length() - 7);
				if (!sub.startsWith("<font")) {
					t = "<html><font color=\"white\">" + sub + "</font></html>";
					((AbstractButton) c).setText(t);
				}
			}
		}

		// The possibly rewritten text is passed on because it is the string laid out for this
		// paint.
		superPaint(g, c, t);
	}

	/**
	 * Shared scratch rectangles are reset at the start of every superPaint, so no layout carries
	 * over between buttons.
	 */
	private static Rectangle viewRect = new Rectangle();
	private static Rectangle textRect = new Rectangle();
	private static Rectangle iconRect = new Rectangle();

	/**
	 * Lays out and paints the icon, the given text and the focus of the button.
	 */
	public void superPaint(Graphics g, JComponent c, String btext) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();

		FontMetrics fm = g.getFontMetrics();

		Insets i = c.getInsets();

		viewRect.x = i.left;
		viewRect.y = i.top;
		viewRect.width = b.getWidth() - (i.right + viewRect.x);
		viewRect.height = b.getHeight() - (i.bottom + viewRect.y);

		textRect.x = textRect.y = textRect.width = textRect.height = 0;
		iconRect.x = iconRect.y = iconRect.width = iconRect.height = 0;

		// layout the text and icon
		Font f = c.getFont();
		g.setFont(f);
		String text = SwingUtilities.layoutCompoundLabel(c, fm, btext, b.getIcon(), b.getVerticalAlignment(), b
				.getHorizontalAlignment(), b.getVerticalTextPosition(), b.getHorizontalTextPosition(), viewRect, iconRect,
				textRect, b.getText() == null ? 0 : b.getIconTextGap());

		clearTextShiftOffset();

		// draw the pressed background
		if (model.isArmed() && model.isPressed()) {
			paintButtonPressed(g, b);
		}

		// draw the icon
		if (b.getIcon() != null) {
			paintIcon(g, c, iconRect);
		}

		// draw the text
		if (text != null && !text.equals("")) {
			// HTML text is painted by the View stored under the "html" client property, which the
			// setText calls in paint refresh; other text uses paintText.
			View v = (View) c.getClientProperty("html");
			if (v != null) {
				v.paint(g, textRect);
			} else {
				paintText(g, b, textRect, text);
			}
		}

		// draw the dashed focus line.
		if (b.isFocusPainted() && b.hasFocus()) {
			paintFocus(g, b, viewRect, textRect, iconRect);
		}
	}

	/**
	 * Paints the button's text.
	 * 
	 * @param g
	 *            <code>Graphics</code> context
	 * @param b
	 *            the button component that contains the text
	 * @param textRect
	 *            text bounds rectangle
	 * @param text
	 *            text string to display
	 * @see #paint
	 * @see #paintText
	 */
	@Override
	protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
		ButtonModel model = b.getModel();
		FontMetrics fm = g.getFontMetrics();
		int mnemonicIndex = b.getDisplayedMnemonicIndex();
		if (model.isEnabled()) {
			if (!whitetext) {
				g.setColor(b.getForeground());
			} else {
				g.setColor(java.awt.Color.WHITE);
			}
			RomexisButtonUI.drawStringUnderlineCharAt(b, g, text, mnemonicIndex, textRect.x + getTextShiftOffset(), textRect.y
					+ fm.getAscent() + getTextShiftOffset());
		} else {
			// Disabled text is drawn twice: a brighter copy and then a gray copy offset by one
			// pixel up and left, giving an engraved look.
			g.setColor(b.getBackground().brighter());
			RomexisButtonUI.drawStringUnderlineCharAt(b, g, text, mnemonicIndex, textRect.x, textRect.y + fm.getAscent());
			g.setColor(java.awt.Color.GRAY);
			RomexisButtonUI.drawStringUnderlineCharAt(b, g, text, mnemonicIndex, textRect.x - 1, textRect.y + fm.getAscent() - 1);
		}
	}
}
