/*
 * Draws combo box entries with the basic renderer, but in the look and feel's font.
 */
package cyrerex;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Combo box cell renderer in the look and feel's font.
 */
public class RomexisComboBoxRenderer extends BasicComboBoxRenderer implements UIResource {

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// The font is set after super, because the basic renderer copies the list's font onto
		// itself on every call.
		RomexisLookAndFeel.setFont(c);
		return c;
	}
}
