package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicHTML;

/**
 * HTML text support for the delegates: keeps the component's "html" view in step with its text.
 */
public class RomexisHTML {

	/**
	 * Text that isn't HTML clears the html view.
	 */
	public static void updateRenderer(JComponent c, String text) {
		BasicHTML.updateRenderer(c, text);
	}
}
