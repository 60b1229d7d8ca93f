package renvitec.ui;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

/**
 * Table cell editor that picks the cell value from a fixed list of texts in a combo box.
 */
public class MyComboBoxEditor extends DefaultCellEditor {

	public MyComboBoxEditor(String[] items) {
		// The combo box offers only the given items; DefaultCellEditor commits the one selected.
		super(new JComboBox<String>(items));
	}
}
