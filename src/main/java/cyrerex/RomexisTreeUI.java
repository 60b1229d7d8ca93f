package cyrerex;

import java.awt.Image;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTreeUI;

/**
 * Tree delegate: the Metal tree in the look and feel's font. Its leaf image is shared with
 * painters that mark points the same way.
 */
public class RomexisTreeUI extends MetalTreeUI {

	/**
	 * Loaded once with the class and shared; replacing it changes every painter that draws it.
	 */
	public static Image m_Leaf = ImageFactory.loadImage("tree_leaf.png");

	public static ComponentUI createUI(JComponent c) {
		return new RomexisTreeUI();
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		RomexisLookAndFeel.setFont(c);
	}
}
