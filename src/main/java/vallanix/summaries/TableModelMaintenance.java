/*
 * Provides a read-only Swing table model over a list of maintenance entries. createColumns matches
 * each header label to a fixed column code and width. m_colNumbers keeps that code for each view
 * column, and getValueAt and the comparator use it to find the entry field a column shows. setData
 * replaces the list and at once sorts it in place by the base model's sort column and direction.
 */
package vallanix.summaries;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;

import vallanix.res.DiagResource;
import vallanix.res.ResourceLabels;

import solmetra.types.CMaintenanceEntry;

public class TableModelMaintenance extends RxTableModel {
	/**
	 * Holds one column code per view column index, filled by createColumns. A header that matches
	 * no known label leaves 0 here, which no COL_ value uses, so that column shows empty text and
	 * sorts as equal.
	 */
	private int[] m_colNumbers;

	private final static int CW_EntryID = 60;
	private final static int CW_EventDateTime = 150;
	private final static int CW_EntryType = 200;
	private final static int CW_UserName = 200;
	private final static int CW_Comment = 400;

	private final static int COL_EntryID = 1;
	private final static int COL_EventDateTime = 2;
	private final static int COL_EntryType = 3;
	private final static int COL_UserName = 4;
	private final static int COL_Comment = 5;

	public TableModelMaintenance(String[] columnHeaders, LinkedList maintenanceEntries) {
		super();
		m_listData = maintenanceEntries;
		createColumns(columnHeaders);
	}

	@Override
	protected void createColumns(String[] columnHeaders) {
		m_colNumbers = new int[columnHeaders.length];
		ColumnData[] columns = new ColumnData[columnHeaders.length];
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		// nWidth is not reset on each pass, so an unmatched header keeps its own text as title but
		// takes the width of the column before it, or 0 if it is first.
		for (int n = 0; n < columnHeaders.length; n++) {
			nAlign = SwingConstants.LEFT;
			strTitle = columnHeaders[n];
			if (columnHeaders[n].equals(ResourceLabels.L_EntryID)) {
				m_colNumbers[n] = COL_EntryID;
				nWidth = CW_EntryID;
				strTitle = ResourceLabels.L_EntryID;
			} else if (columnHeaders[n].equals(ResourceLabels.L_EventDate)) {
				m_colNumbers[n] = COL_EventDateTime;
				nWidth = CW_EventDateTime;
				strTitle = DiagResource.L_DATE;
			} else if (columnHeaders[n].equals(DiagResource.L_ENTRY_REASON)) {
				m_colNumbers[n] = COL_EntryType;
				nWidth = CW_EntryType;
				strTitle = DiagResource.L_ENTRY_REASON;
			} else if (columnHeaders[n].equals(ResourceLabels.L_Username)) {
				m_colNumbers[n] = COL_UserName;
				nWidth = CW_UserName;
				strTitle = ResourceLabels.L_Username;
			} else if (columnHeaders[n].equals(ResourceLabels.L_Comments)) {
				m_colNumbers[n] = COL_Comment;
				nWidth = CW_Comment;
				strTitle = ResourceLabels.L_Comments;
			}
			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}
		m_columns = columns;
	}
	
	/**
	 * Returns null when no list is set. Nothing here catches a bad index or a non-entry element,
	 * so those throw to the caller.
	 */
	public CMaintenanceEntry getItemAt(int rowIndex) {
		if (m_listData == null) return null;
		return (CMaintenanceEntry)m_listData.get(rowIndex);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Any failure, such as an index past the list end or an element of another type, is
		// printed and becomes an empty cell, as does a null field value.
		try {
			if (m_listData == null)
				return "";
			CMaintenanceEntry item = (CMaintenanceEntry)m_listData.get(rowIndex);
			String str = null;
			if (m_colNumbers[columnIndex] == COL_EntryID) {
				str = Integer.toString(item.getEntryID());
			} else if (m_colNumbers[columnIndex] == COL_EntryType) {
				int iType = item.getEntryType();
				str = MaintenancePanel.getEntryTypeString(iType);
			} else if (m_colNumbers[columnIndex] == COL_UserName) {
				str = item.getUserName();
			} else if (m_colNumbers[columnIndex] == COL_Comment) {
				str = item.getComments();
			} else if (m_colNumbers[columnIndex] == COL_EventDateTime) {
				str = item.getDateTime();
			}
			if (str != null)
				return str;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public boolean isCellEditable(int rows, int col) {
		boolean bResult = false;
		return bResult;
	}

	@Override
	public boolean removeRow(Object object) {
		boolean bRemoved = false;
		if (object instanceof CMaintenanceEntry) {
			if (m_listData == null) return bRemoved;
			int nSize = m_listData.size();
			int nID = ((CMaintenanceEntry)object).getEntryID();
			// Rows match by entry ID, not by object identity, and the loop stops after the first
			// removal, so at most one row goes per call.
			for (int n = 0; !bRemoved && n < nSize; n++) {
				CMaintenanceEntry item = (CMaintenanceEntry)m_listData.get(n);
				if (item.getEntryID() == nID) {
					m_listData.remove(n);
					bRemoved = true;
				}
			}
		}
		return bRemoved;
	}

	@Override
	public void setData(AbstractList data) {
		super.setData(data);
		sortData();
	}
	
	@Override
	public void sortData() {
		// The list is sorted in place, so row indexes passed to getItemAt afterwards refer to the
		// sorted order.
		if (m_listData != null && m_listData.size() > 0) {
			Collections.sort(m_listData, new CMaintenanceEntryComparator(m_nSortCol, m_bSortAsc));
		}
	}

	/****************************************************************************************************************/
	/* The cell data comparator. */

	private class CMaintenanceEntryComparator implements Comparator {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CMaintenanceEntryComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		/**
		 * m_nSortCol is a view column index, translated through the outer model's m_colNumbers.
		 * Dates compare by getEntryDate and, on a tie, by getEntryTime. For example, two entries
		 * on one date with times 900 and 1300 put 900 first ascending and 1300 first descending,
		 * because descending only negates the result. Types compare by their displayed text,
		 * ignoring case. Pairs that are not both entries count as equal.
		 */
		public int compare(Object o1, Object o2) {
			if (o1 instanceof CMaintenanceEntry && o2 instanceof CMaintenanceEntry) {
				CMaintenanceEntry item1 = (CMaintenanceEntry) o1;
				CMaintenanceEntry item2 = (CMaintenanceEntry) o2;
				int result = 0;
				if (m_colNumbers[m_nSortCol] == COL_EntryID) {
					result = item1.getEntryID() - item2.getEntryID();
				} else if (m_colNumbers[m_nSortCol] == COL_EventDateTime) {
					result = item1.getEntryDate() - item2.getEntryDate();
					if (result == 0)
						result = item1.getEntryTime() - item2.getEntryTime();
				} else if (m_colNumbers[m_nSortCol] == COL_EntryType) {
					int iType1 = item1.getEntryType();
					int iType2 = item2.getEntryType();
					String str1 = MaintenancePanel.getEntryTypeString(iType1);
					String str2 = MaintenancePanel.getEntryTypeString(iType2);
					result = str1.compareToIgnoreCase(str2);
				} else if (m_colNumbers[m_nSortCol] == COL_UserName) {
					result = item1.getUserName().compareToIgnoreCase(item2.getUserName());
				} else if (m_colNumbers[m_nSortCol] == COL_Comment) {
					result = item1.getComments().compareToIgnoreCase(item2.getComments());
				}
				if (!m_bSortAsc)
					result = -result;
				return result;
			}
			return 0;
		}
	}
}
