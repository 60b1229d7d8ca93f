/*
 * Empty table model: sorting and column setup do nothing, every cell reads null, and removeRow
 * always reports success.
 */
package belsatec.cloud;

import belsatec.uikit.RxTableModel;

public class TableModelCaseImage extends RxTableModel {

	@Override
	public void sortData() {

	}

	@Override
	protected void createColumns(String[] columnHeaders) {

	}

	@Override
	public boolean removeRow(Object ob) {
		return true;
	}

	@Override
	public Object getValueAt(int nRow, int nCol) {
		return null;
	}

}
