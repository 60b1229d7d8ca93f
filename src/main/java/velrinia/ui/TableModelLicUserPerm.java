/*
 * Presents a list of LicUserPerm rows as a one-column Swing table model whose cell text is the
 * readable form of each permission code. createColumns maps every header to a logical column
 * number in m_colNumbers, and getValueAt and the sort comparator both consult that number. setData
 * replaces the rows and re-sorts them by the inherited sort column and direction. removeRow
 * deletes the first row whose permission ID matches.
 */
package velrinia.ui;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;

import velrinia.res.LicLabels;
import velrinia.res.LicResource;

import obrera.types.PermissionCode;
import obrera.typesg.LicUserPerm;

public class TableModelLicUserPerm extends RxTableModel
{
	private static final int COL_PermissionCode = 0;
	private static final int CW_PermissionCode = 120;

	/**
	 * Maps each visible column index to a logical column number. An entry for an unmatched header
	 * stays at 0, which equals COL_PermissionCode.
	 */
	private int[] m_colNumbers;
	
	private String[] m_ColumnHeaders = {
			LicResource.L_Permissions
			};

	public TableModelLicUserPerm() {
		createColumns(m_ColumnHeaders);
	} // TableModelLicUserPerm		

	/**
	 * Uses the given list as is and leaves it unsorted; only setData sorts.
	 */
	public TableModelLicUserPerm(String[] columnHeaders, LinkedList permissions) {
		m_listData = permissions;
		createColumns(columnHeaders);
	} // TableModelLicUserPerm

	protected void createColumns(String[] columnHeaders)
	{
		m_colNumbers = new int[columnHeaders.length];
		
		ColumnData columns[] = new ColumnData[columnHeaders.length];
		
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		
		for (int n=0; n < columnHeaders.length; n++) {
			nAlign = SwingConstants.LEFT;
			strTitle = columnHeaders[n];
						
			// The default header comes from LicResource but is tested against the LicLabels label.
			// When it does not match, the width keeps its previous value (0 on the first column)
			// and the column number stays 0.
			if (columnHeaders[n].equals(LicLabels.L_PermissionCode)) {
				m_colNumbers[n] = COL_PermissionCode;
				nWidth = CW_PermissionCode;
			} // if
			
			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		} // for
		
		m_columns = columns;
	} // createColumns

    public Object getValueAt(int rowIndex, int columnIndex) {
    	if (m_listData != null) {

    		LicUserPerm	item = (LicUserPerm) m_listData.get(rowIndex);
    		
    		String str = null;

    		if (m_colNumbers[columnIndex]  == COL_PermissionCode) {
    			String s = PermissionCode.fromInt(item.getPermissionCode()).toString();
    			// Each underscore in the code's text becomes two spaces, so A_B shows as "A  B".
    			str = s.replaceAll("_", "  ");
    		} // if

    		return (str != null ? str : "");
    	} // if

    	return "";
    } // getValueAt

	public boolean removeRow(Object object) {
		boolean bRemoved = false;
		
		if (object instanceof LicUserPerm && m_listData != null) {
			// Try to find object
			int nSize = m_listData.size();
			int nID = ((LicUserPerm) object).getPermissionID();
			
			// The loop ends on the first match, so at most one row is removed and the indexes
			// shifted by remove are never visited.
			for (int n=0; !bRemoved && n<nSize; n++) {
				LicUserPerm item = (LicUserPerm) m_listData.get(n);
				if (item.getPermissionID() == nID) {
					m_listData.remove(n);
					bRemoved = true;
				} // if
			} // if
		} // if
		
		return (bRemoved);
	} // removeRow

	public void setData(AbstractList data) {
		super.setData(data);
		sortData();
	} // setData

	public void sortData() {
		if (m_listData != null && m_listData.size() > 0) {
			Collections.sort(m_listData, new LicUserPermComparator(m_nSortCol, m_bSortAsc));
		} // if
			
	} // sortData

	private class LicUserPermComparator implements Comparator {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public LicUserPermComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		} // LicUserPermComparator

		public int compare(Object o1, Object o2) {
			if (!(o1 instanceof LicUserPerm) || !(o2 instanceof LicUserPerm)) {
				return 0;
			} // if
				
			LicUserPerm	item1 = (LicUserPerm) o1;
			LicUserPerm	item2 = (LicUserPerm) o2;

			// Default
			int result = 0;

			if (TableModelLicUserPerm.this.m_colNumbers[m_nSortCol] == COL_PermissionCode) {
				// Codes compare numerically: 3 against 7 gives -4, so the row with 3 comes first
				// when ascending and last once the result is negated.
				result = item1.getPermissionCode() - item2.getPermissionCode();
			} // if

			if (!m_bSortAsc) {
				result = -result;
			} // if
			
			return (result);
		} // compare

	} // LicUserPermComparator
} // TableModelLicUserPerm
