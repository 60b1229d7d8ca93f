package cyrerex;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JInternalFrame;
import javax.swing.plaf.metal.MetalInternalFrameTitlePane;

/**
 * Title pane of internal frames: the Metal title pane with the look and feel's font and text
 * antialiasing.
 */
public class RomexisInternalFrameTitlePane extends MetalInternalFrameTitlePane {

	public RomexisInternalFrameTitlePane(JInternalFrame f) {
		super(f);
		setFont(RomexisLookAndFeel.getFont());
	}

	/**
	 * The text hint is set before super paints the title and stays on g afterwards.
	 */
	@Override
	public void paintComponent(Graphics g) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		super.paintComponent(g);
	}
}
