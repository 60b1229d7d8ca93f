/*
 * Backs a Swing table of replacement parts, where each row is one ReplacementPart from the list
 * passed to the constructor. createColumns maps header labels to quantity, part number and part
 * name codes in m_colNumbers. getValueAt reads the matching field as text. setValueAt writes edits
 * straight back into those same part objects.
 */
package vallanix.summaries;

import java.util.AbstractList;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;

import vallanix.res.DiagResource;
import vallanix.res.ResourceLabels;

import solmetra.typesg.ReplacementPart;

public class TableModelReplacementPart extends RxTableModel {
	private final static int CW_Quantity = 60;
	private final static int CW_PartNumber = 120;
	private final static int CW_PartName = 120;

	private final static int COL_Quantity = 1;
	private final static int COL_PartNumber = 2;
	private final static int COL_PartName = 3;

	/**
	 * Holds the column code for each view column; 0 marks a header that matched none of the three
	 * labels.
	 */
	private int[] m_colNumbers;

	public TableModelReplacementPart(String[] columnHeaders, LinkedList parts) {
		super();
		m_listData = parts;
		createColumns(columnHeaders);
	}

	@Override
	protected void createColumns(String[] columnHeaders) {
		m_colNumbers = new int[columnHeaders.length];
		ColumnData[] columns = new ColumnData[columnHeaders.length];
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		// nWidth carries over between passes, so an unmatched header gets the width of the column
		// before it, or 0 when it is first.
		for (int n = 0; n < columnHeaders.length; n++) {
			nAlign = SwingConstants.LEFT;
			strTitle = columnHeaders[n];
			if (columnHeaders[n].equals(DiagResource.L_QTY)) {
				m_colNumbers[n] = COL_Quantity;
				nWidth = CW_Quantity;
				strTitle = DiagResource.L_QTY;
			} else if (columnHeaders[n].equals(ResourceLabels.L_PartNumber)) {
				m_colNumbers[n] = COL_PartNumber;
				nWidth = CW_PartNumber;
				strTitle = ResourceLabels.L_PartNumber;
			} else if (columnHeaders[n].equals(ResourceLabels.L_PartName)) {
				m_colNumbers[n] = COL_PartName;
				nWidth = CW_PartName;
				strTitle = ResourceLabels.L_PartName;
			}
			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}
		m_columns = columns;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		try {
			if (m_listData == null)
				return "";
			
			ReplacementPart item = (ReplacementPart)m_listData.get(rowIndex);
			String str = null;
			
			// Quantity is the only numeric field and is shown as its decimal text.
			if (m_colNumbers[columnIndex] == COL_Quantity) {
				str = Integer.toString(item.getQuantity());
			} else if (m_colNumbers[columnIndex] == COL_PartNumber) {
				str = item.getPartNumber();
			} else if (m_colNumbers[columnIndex] == COL_PartName) {
				str = item.getPartName();
			} 
			
			if (str != null)
				return str;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	@Override
	public void setValueAt(Object value, int row, int col) {
		if (m_listData == null) return;
		try {
			ReplacementPart item = (ReplacementPart)m_listData.get(row);
			// The edited value is taken as a String. Another type, or quantity text that
			// Integer.parseInt rejects such as "2x", is caught and printed, and the part keeps its
			// old value.
			String str = (String)value;
			int q;
			if (m_colNumbers[col] == COL_Quantity) {
				q = Integer.parseInt(str);
				item.setQuantity(q);
			} else if (m_colNumbers[col] == COL_PartNumber) {
				// Text that is too long is cut rather than refused: a 45-character part number
				// keeps its first 40 characters, and a name keeps up to 100.
				if (str.length() > 40) str = str.substring(0, 40);
				item.setPartNumber(str);
			} else if (m_colNumbers[col] == COL_PartName) {
				if (str.length() > 100) str = str.substring(0, 100);
				item.setPartName(str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ReplacementPart getItemAt(int rowIndex) {
		if (m_listData == null)
			return null;
		return (ReplacementPart)m_listData.get(rowIndex);
	}
	
	@Override
	public boolean removeRow(Object object) {
		boolean bRemoved = false;
		if (object instanceof ReplacementPart) {
			if (m_listData == null) return bRemoved;
			// Removal uses the list's remove(Object), which drops the first element that is equal
			// to the argument.
			bRemoved = m_listData.remove(object);
		} 
		return bRemoved;
	}
	
	@Override
	public void setData(AbstractList data) {
		super.setData(data);
		sortData();
	}

	@Override
	public void sortData() {}
	
	/** The ReplacementPart data comparator. */

	private class ReplacementPartComparator implements Comparator {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public ReplacementPartComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		public int compare(Object o1, Object o2) {
			if (o1 instanceof ReplacementPart && o2 instanceof ReplacementPart) {
				ReplacementPart item1 = (ReplacementPart) o1;
				ReplacementPart item2 = (ReplacementPart) o2;
				int result = 0;
				
				if (!m_bSortAsc)
					result = -result;
				return result;
			}
			return 0;
		}
	}

	@Override
	public boolean isCellEditable(int rows, int col) {
		boolean bResult = false;
		// All three known columns are editable; a column with code 0 stays read-only.
		if (m_colNumbers[col] == COL_Quantity || m_colNumbers[col] == COL_PartNumber || 
				m_colNumbers[col] == COL_PartName) 
			bResult = true;
		return bResult;
	}
}
