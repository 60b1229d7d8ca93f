package belsatec.ui.jtreetable;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes also have column values, shown by a JTreeTable: the tree in the column
 * whose class is TreeTableModel.class, the values in the others.
 */
public interface TreeTableModel extends TreeModel {

	int getColumnCount();

	String getColumnName(int column);

	Class<?> getColumnClass(int column);

	Object getValueAt(Object node, int column);

	boolean isCellEditable(Object node, int column);

	void setValueAt(Object value, Object node, int column);
}
