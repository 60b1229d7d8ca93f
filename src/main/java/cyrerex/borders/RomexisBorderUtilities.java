/*
 * Hands out one shared border of each kind: text field, button and toggle button. Each is created
 * on its first request and reused after that. Text field outlines are painted by two static
 * methods, one enabled and one disabled. TextFieldBorder picks between them by the component's
 * enabled state, and other borders can call them too.
 */
package cyrerex.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalBorders;

import cyrerex.LAFConstants;

/**
 * The shared borders of buttons and text fields, and the painting of the text field outline that
 * other borders reuse.
 */
public class RomexisBorderUtilities {

	private static final Color TEXT_LINE = new Color(127, 157, 185);
	private static final Color TEXT_INNER = new Color(220, 228, 240);

	private static Border m_TextFieldBorder;
	private static Border m_ButtonBorder;
	private static Border m_ToggleButtonBorder;

	public static Border getTextFieldBorder() {
		if (m_TextFieldBorder == null) {
			m_TextFieldBorder = new TextFieldBorder();
		}
		return m_TextFieldBorder;
	}

	public static Border getButtonBorder() {
		if (m_ButtonBorder == null) {
			// Metal's button border sits outside, with 2 empty pixels of padding on the left and
			// right inside it.
			m_ButtonBorder = new BorderUIResource.CompoundBorderUIResource(new MetalBorders.ButtonBorder(),
					new BorderUIResource.EmptyBorderUIResource(0, 2, 0, 2));
		}
		return m_ButtonBorder;
	}

	public static Border getToggleButtonBorder() {
		if (m_ToggleButtonBorder == null) {
			m_ToggleButtonBorder = new BorderUIResource.CompoundBorderUIResource(new MetalBorders.ToggleButtonBorder(),
					new BorderUIResource.EmptyBorderUIResource(0, 2, 0, 2));
		}
		return m_ToggleButtonBorder;
	}

	/** A blue outline with a light inner line. */
	public static void drawDefaultTextFieldBorder(Component c, Graphics g, int x, int y, int w, int h) {
		g.setColor(TEXT_LINE);
		// drawRect with width w-1 covers w pixels, so the outer line fills the whole w by h box
		// and the inner line sits one pixel inside it. With w = 20, the outer columns are x and
		// x+19 and the inner ones x+1 and x+18.
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(TEXT_INNER);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/** The outline of a disabled field: grey, with the component background inside. */
	public static void drawDefaultTextFieldBorderDisabled(Component c, Graphics g, int x, int y, int w, int h) {
		g.setColor(Color.GRAY);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(LAFConstants.COMPONENT_BACKGROUND);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	static class TextFieldBorder extends AbstractBorder implements UIResource {
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
			if (c.isEnabled()) {
				drawDefaultTextFieldBorder(c, g, x, y, w, h);
			} else {
				drawDefaultTextFieldBorderDisabled(c, g, x, y, w, h);
			}
		}

		@Override
		public Insets getBorderInsets(Component c) {
			// Three pixels: the two drawn lines plus one pixel of space before the text.
			return new Insets(3, 3, 3, 3);
		}
	}
}
