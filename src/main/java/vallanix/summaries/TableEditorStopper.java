package vallanix.summaries;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Commits the cell being edited in a table when the focus leaves the table, so that a typed value
 * is not lost when the user presses a button next to the table.
 */
public class TableEditorStopper implements PropertyChangeListener {

	private final JTable m_Table;

	private TableEditorStopper(JTable table) {
		m_Table = table;
	}

	/**
	 * Each call adds another listener to the global focus manager, and it is never removed.
	 */
	public static void ensureEditingStopWhenTableLosesFocus(JTable table) {
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addPropertyChangeListener("permanentFocusOwner", new TableEditorStopper(table));
	}

	public void propertyChange(PropertyChangeEvent evt) {
		TableCellEditor editor = m_Table.getCellEditor();
		Component owner = (Component) evt.getNewValue();
		// Focus moving inside the table, such as into the editor itself, must not end the edit. A
		// null owner means focus left the application, and the edit stays open.
		if (editor == null || owner == null || SwingUtilities.isDescendingFrom(owner, m_Table)) {
			return;
		}
		// This commits the typed value. An editor that rejects the value returns false and keeps
		// editing.
		editor.stopCellEditing();
	}
}
