package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollPaneUI;

/**
 * Scroll pane delegate: the Metal scroll pane with the look and feel's border (ScrollPane.border).
 */
public class RomexisScrollPaneUI extends MetalScrollPaneUI {

	/**
	 * A new delegate each call; it changes nothing of Metal's behaviour.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new RomexisScrollPaneUI();
	}

}
