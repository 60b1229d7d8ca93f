package vallanix.monitoring.firmware_update;

import belsatec.ui.jtreetable.JTreeTable;

/**
 * Table of the firmware updates running on units, with the unit tree in its first column.
 */
public class UnitTreeTable extends JTreeTable {

	private static final long serialVersionUID = 1L;

	/**
	 * The renderer is the tree that paints the first column.
	 */
	public UnitTreeTable(UnitTreeTableCellRenderer tree) {
		super(tree);
	}
}
