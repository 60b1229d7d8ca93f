package belsatec.ui.jtreetable;

import java.lang.reflect.Method;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree table model over a tree of TreeNodes whose column values come from the nodes' own
 * methods: column i is read by calling the no-argument method getterMethodNames[i] on the node,
 * and written through setterMethodNames[i] (one argument of the column's class) where a setter is
 * named. Nodes without such a method show no value in that column.
 */
public class DynamicTreeTableModel implements TreeTableModel {

	private final TreeNode root;
	private final String[] columnNames;
	private final String[] getterMethodNames;
	private final String[] setterMethodNames;
	private final Class<?>[] columnTypes;
	private final EventListenerList listeners = new EventListenerList();

	public DynamicTreeTableModel(TreeNode root, String[] columnNames, String[] getterMethodNames,
			String[] setterMethodNames, Class<?>[] columnTypes) {
		this.root = root;
		this.columnNames = columnNames;
		this.getterMethodNames = getterMethodNames;
		this.setterMethodNames = setterMethodNames;
		this.columnTypes = columnTypes;
	}

	// TreeModel

	public Object getRoot() {
		return root;
	}

	public Object getChild(Object parent, int index) {
		return ((TreeNode) parent).getChildAt(index);
	}

	public int getChildCount(Object parent) {
		return ((TreeNode) parent).getChildCount();
	}

	public boolean isLeaf(Object node) {
		return ((TreeNode) node).isLeaf();
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || child == null) {
			return -1;
		}
		return ((TreeNode) parent).getIndex((TreeNode) child);
	}

	/** A value edited in the tree column goes through that column's setter. */
	public void valueForPathChanged(TreePath path, Object newValue) {
		for (int i = 0; i < columnTypes.length; i++) {
			if (columnTypes[i] == TreeTableModel.class) {
				setValueAt(newValue, path.getLastPathComponent(), i);
				return;
			}
		}
	}

	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(TreeModelListener.class, l);
	}

	private void fireNodeChanged(Object node) {
		TreeModelEvent e = null;
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
			if (e == null) {
				e = new TreeModelEvent(this, pathTo((TreeNode) node));
			}
			l.treeNodesChanged(e);
		}
	}

	private static Object[] pathTo(TreeNode node) {
		int depth = 0;
		for (TreeNode n = node; n != null; n = n.getParent()) {
			depth++;
		}
		Object[] path = new Object[depth];
		for (TreeNode n = node; n != null; n = n.getParent()) {
			path[--depth] = n;
		}
		return path;
	}

	// TreeTableModel

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Class<?> getColumnClass(int column) {
		return columnTypes[column];
	}

	public Object getValueAt(Object node, int column) {
		if (getterMethodNames == null || column >= getterMethodNames.length || getterMethodNames[column] == null) {
			return null;
		}
		try {
			Method m = node.getClass().getMethod(getterMethodNames[column]);
			return m.invoke(node);
		} catch (Exception ex) {
			return null;
		}
	}

	/** The tree column is always editable (it takes the clicks that expand nodes); others need a setter. */
	public boolean isCellEditable(Object node, int column) {
		return columnTypes[column] == TreeTableModel.class
				|| (setterMethodNames != null && column < setterMethodNames.length && setterMethodNames[column] != null);
	}

	public void setValueAt(Object value, Object node, int column) {
		if (setterMethodNames == null || column >= setterMethodNames.length || setterMethodNames[column] == null) {
			return;
		}
		try {
			Method m = node.getClass().getMethod(setterMethodNames[column], columnTypes[column] == TreeTableModel.class
					? value.getClass() : columnTypes[column]);
			m.invoke(node, value);
			fireNodeChanged(node);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
}
