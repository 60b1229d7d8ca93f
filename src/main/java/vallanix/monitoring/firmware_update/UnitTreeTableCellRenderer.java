package vallanix.monitoring.firmware_update;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.tree.TreeModel;

import belsatec.ui.jtreetable.TreeTableCellRenderer;

/**
 * Tree of units and their sub devices, painted in the first column of the firmware update table.
 */
public class UnitTreeTableCellRenderer extends TreeTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public UnitTreeTableCellRenderer(TreeModel treeModel) {
		super(treeModel);
	}

	/**
	 * Paints the tree shifted to the given table row, in the table's selection colours.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// hasFocus and column are ignored.
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		// One tree component paints every row, so the row to show is stored before each paint.
		visibleRow = row;
		return this;
	}
}
