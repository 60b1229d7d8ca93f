package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

import cyrerex.icons.Icons;

/**
 * UI delegate for tool tips.
 */
public class RomexisToolTipUI extends BasicToolTipUI implements AncestorListener {

	/**
	 * One delegate is shared by all tool tips, which is why the re-entry guard below is static.
	 */
	private static RomexisToolTipUI m_Instance = new RomexisToolTipUI();

	/**
	 * Creates a UI for the component.
	 * 
	 * @param c
	 *            component to render
	 * @return the UI object
	 */
	public static ComponentUI createUI(JComponent c) {
		return m_Instance;
	}

	/**
	 * Installs the UI for a component. This method is called when the specified
	 * component is being set up for use with the L&F. This method can be
	 * overridden to perform additional installation if necessary.
	 * 
	 * @param c
	 *            - a JComponent
	 */
	public void installUI(JComponent c) {
		super.installUI(c);
		RomexisLookAndFeel.setFontAndColor(c);
		// Tool tips always use an 11 point version of the look-and-feel font.
		c.setFont(c.getFont().deriveFont(11.0f));
		// Transparency lets the shadowed border image show through at the rounded and shadowed
		// edges.
		if (c instanceof JToolTip) {
			((JToolTip) c).setOpaque(false);
		}
	}

	public void ancestorAdded(AncestorEvent event) {
	}

	public void ancestorRemoved(AncestorEvent event) {
	}

	public void ancestorMoved(AncestorEvent event) {
	}

	/**
	 * Returns properly sized preferred dimensions.
	 * 
	 * @param c
	 *            component to render
	 * @return preferred dimensions
	 */
	public Dimension getPreferredSize(JComponent c) {
		// A component can supply an Image under CYREREX_TOOLTIP_IMAGE; the tip is then sized
		// to the image plus an 8 pixel margin, which paint uses for the shadow area.
		Object embedded = null;
		JComponent parent = ((JToolTip) c).getComponent();
		if (parent != null) {
			embedded = parent.getClientProperty("CYREREX_TOOLTIP_IMAGE");
		}
		if (embedded != null && embedded instanceof Image) {
			Dimension d = new Dimension(((Image) embedded).getWidth(null), ((Image) embedded).getHeight(null));
			d.width += 8;
			d.height += 8;
			return d;
		} else {
			Dimension d = super.getPreferredSize(c);
			d.width += 2;
			d.height += 3;
			return d;
		}
	}

	private static Image borderSrc = ImageFactory.loadImage(Icons.class, "popup_border_shadow.png");
	private static Image fixedBorderSrc = ImageFactory.loadImage(Icons.class, "popup_fixed_border_shadow.png");

	// Guards against re-entrant painting
	private static boolean recurse = false;

	/**
	 * Paints the UI: the embedded image or the stretched border, then the
	 * tool tip contents through the superclass.
	 * 
	 * @param g
	 *            graphics to draw with
	 * @param c
	 *            component to render
	 */
	public void paint(Graphics g, JComponent c) {

		// Changing opacity and painting through the superclass can cause paint to be entered
		// again; that nested call is skipped.
		if (recurse) {
			System.out.println("ToolTipUI:recurse");
			return;
		}

		Object embedded = null;
		JComponent parent = ((JToolTip) c).getComponent();
		if (parent != null) {
			embedded = parent.getClientProperty("CYREREX_TOOLTIP_IMAGE");
		}
		if (embedded != null && embedded instanceof Image) {
			g.drawImage(((Image) embedded), 1, 1, null);
			g.setColor(Color.GRAY);
			// The outline covers the image size minus the 8 pixels added in getPreferredSize,
			// leaving room for the shadow.
			g.drawRect(0, 0, c.getWidth() - 8, c.getHeight() - 8);
		} else {

			boolean fixed = false;
			// A synthetic mouse event asks the owner whether it places its tool tip at a fixed
			// point; a non-null location selects the fixed-border image.
			if (parent != null && parent.getToolTipLocation(new MouseEvent(parent, 0, 0, 0, 0, 0, 0, false)) != null) {
				fixed = true;
			}

			// Stretching keeps 8, 16, 10 and 16 pixel edges unscaled so the shadow corners are not
			// distorted.
			Image img = ImageFactory.strechImage((fixed ? fixedBorderSrc : borderSrc), 8, 16, 10, 16, c.getWidth(), c
					.getHeight(), true, null, null);
			g.drawImage(img, 0, 0, null);
		}

		recurse = true;

		// paint the contents through the superclass
		boolean opaque = c.isOpaque();
		// Opacity is switched off so the superclass does not fill the background over the border
		// image, and it is restored afterwards.
		c.setOpaque(false);
		// A 1 pixel shift places the text inside the drawn border.
		g.translate(1, 1);
		super.paint(g, c);
		c.setOpaque(opaque);
		recurse = false;
	}
}
