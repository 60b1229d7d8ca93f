/*
 * Builds the tree root→unit→sensor and root→camera with the root hidden. DynamicTreeTableModel
 * fills the Name column from toString and the Leaf column from isLeaf. Table rows must follow tree
 * expansion, and a table selection must select the matching tree path.
 */
package belsatec.ui.jtreetable;

import static org.junit.Assert.assertEquals;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

import org.junit.Test;

/**
 * The table's rows follow the tree's expansion, and the other columns come from the nodes'
 * getters (as in the firmware update table).
 */
public class JTreeTableTest {

	/**
	 * This renderer only records the row it is asked for and returns itself, so the table can use
	 * it without painting anything.
	 */
	static class Tree extends TreeTableCellRenderer {
		Tree(TreeModel m) {
			super(m);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			visibleRow = row;
			return this;
		}
	}

	@Test
	public void rowsFollowExpansion() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		DefaultMutableTreeNode unit = new DefaultMutableTreeNode("unit");
		unit.add(new DefaultMutableTreeNode("sensor"));
		root.add(unit);
		root.add(new DefaultMutableTreeNode("camera"));
		Tree tree = new Tree(new DynamicTreeTableModel(root, new String[] { "Name", "Leaf" },
				new String[] { "toString", "isLeaf" }, new String[] { null }, new Class<?>[] { TreeTableModel.class,
						Boolean.class }));
		// With the root hidden, the rows start at unit and camera, which makes two.
		tree.setRootVisible(false);
		JTreeTable table = new JTreeTable(tree);
		assertEquals(2, table.getRowCount());
		// Row 0 is unit, which has a child, so isLeaf is false.
		assertEquals(Boolean.FALSE, table.getValueAt(0, 1));
		tree.expandRow(0);
		// Expanding unit inserts sensor at row 1, a leaf, and moves camera to row 2.
		assertEquals(3, table.getRowCount());
		assertEquals(Boolean.TRUE, table.getValueAt(1, 1));
		table.setRowSelectionInterval(2, 2);
		// Selecting table row 2 must select camera's path in the tree.
		assertEquals("camera", tree.getSelectionPath().getLastPathComponent().toString());
	}
}
