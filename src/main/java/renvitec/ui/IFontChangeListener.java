package renvitec.ui;

import java.awt.Color;
import java.awt.Font;

/**
 * Told by FontSelectorPane when the font or its colours change.
 */
public interface IFontChangeListener {

	/**
	 * The font and both colours arrive together in one call.
	 */
	void fontChanged(Font font, Color background, Color foreground);
}
