/*
 * Supplies a Swing table model with one row per CAssignment, showing provider details together
 * with the assignment's end date and primary flag. The constructor stores the list, reads an ID
 * display setting and calls createColumns, which maps each header label to a COL_ code in
 * m_colNumbers. getValueAt and the sort comparator both read through m_colNumbers, so the position
 * of a header decides which field is shown and sorted there.
 */
package vallanix.patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.types.RxSettings;

import solmetra.types.CAssignment;
import solmetra.types.CPerson;

public class TableModelCAssignment extends RxTableModel {
	/**
	 * Column codes start at 1, so a header that matches no label keeps the default 0, which shows
	 * as blank and sorts as equal.
	 */
	private static final int COL_ID = 1;
	private static final int COL_Title = 2;
	private static final int COL_LastName = 3;
	private static final int COL_FirstName = 4;
	private static final int COL_PhoneNumber = 5;
	private static final int COL_EndDate = 6;
	private static final int COL_IsPrimary = 7;

	private static final int CW_NAME_PART = 150;
	private static final int CW_ID = 80;
	private static final int CW_DATE = 100;
	private static final int CW_PHONE = 100;
	private static final int CW_TITLE = 50;
	private static final int CW_IS_PRIMARY = 80;

	/**
	 * Maps each view column index to one of the COL_ codes; it is filled by createColumns.
	 */
	private int[] m_colNumbers;
	/**
	 * Read once at construction with a default of 0, and passed to getDispID both for display and
	 * for sorting.
	 */
	private int m_PidUsage;

	/**
	 * Private, so no model can be built without headers.
	 */
	private TableModelCAssignment() {
	}

	public TableModelCAssignment(String[] columnHeaders,
			ArrayList<CAssignment> cassignments) {
		super();
		// The list is kept as given, not copied, so sortData reorders the caller's list in place.
		m_listData = cassignments;
		m_PidUsage = RxSettings.getGN(52, 0);
		createColumns(columnHeaders);
	}

	// overrriden methods
	public Object getValueAt(int nRow, int nCol) {
		// get list of CAssignments
		if (m_listData == null)
			return "";
		// get cassignment at row
		CAssignment cassignment = (CAssignment) m_listData.get(nRow);
		String text = null;

		// get provider for this assignment
		CPerson provider = cassignment.getProvider();

		// ID column
		if (m_colNumbers[nCol] == COL_ID)
			text = provider.getDispID(m_PidUsage);

		else if (m_colNumbers[nCol] == COL_Title)
			text = provider.getTitle();

		// last name column
		else if (m_colNumbers[nCol] == COL_LastName)
			text = provider.getLastName();

		// first name column
		else if (m_colNumbers[nCol] == COL_FirstName)
			text = provider.getFirstName();

		else if (m_colNumbers[nCol] == COL_EndDate)
			text = cassignment.getAssignmentEndDate();

		else if (m_colNumbers[nCol] == COL_PhoneNumber)
			text = provider.getPhoneNumber();

		else if (m_colNumbers[nCol] == COL_IsPrimary) {
			// A flag of 0 shows as a single space; any other value shows the localized yes.
			text = (cassignment.getIsPrimary() == (byte) 0) ? " " : RxText.L_YES;
		}

		// Null fields show as an empty string, and sorting on that column puts them first.
		return (text != null ? text : "");
	}

	@Override
	public boolean removeRow(Object ob) {
		boolean bRemoved = false;
		return bRemoved;
	}

	@Override
	protected void createColumns(String[] columnHeaders) {
		m_colNumbers = new int[columnHeaders.length];
		ColumnData[] columns = new ColumnData[columnHeaders.length];
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		for (int n = 0; n < columnHeaders.length; n++) {
			nAlign = SwingConstants.LEFT;
			strTitle = columnHeaders[n];
			// Headers are matched by string equality, so callers must pass these same label
			// constants; any other text gets no column code.
			if (columnHeaders[n].equals(ResourceLabels.L_PersonID)) {
				m_colNumbers[n] = COL_ID;
				nWidth = CW_ID;
			} else if (columnHeaders[n].equals(ResourceLabels.L_LastName)) {
				m_colNumbers[n] = COL_LastName;
				nWidth = CW_NAME_PART;
			} else if (columnHeaders[n].equals(ResourceLabels.L_FirstName)) {
				m_colNumbers[n] = COL_FirstName;
				nWidth = CW_NAME_PART;
			} else if (columnHeaders[n].equals(ResourceLabels.L_EndDate)) {
				m_colNumbers[n] = COL_EndDate;
				nWidth = CW_DATE;
			} else if (columnHeaders[n].equals(ResResource.L_PHONE_NUMBER)) {
				m_colNumbers[n] = COL_PhoneNumber;
				nWidth = CW_PHONE;
				strTitle = ResResource.L_PHONE_NUMBER;
			} else if (columnHeaders[n].equals(ResourceLabels.L_Title)) {
				m_colNumbers[n] = COL_Title;
				nWidth = CW_TITLE;
			} else if (columnHeaders[n].equals(ResourceLabels.L_IsPrimary)) {
				m_colNumbers[n] = COL_IsPrimary;
				nWidth = CW_IS_PRIMARY;
			}
			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}
		m_columns = columns;
	}

	@Override
	public void sortData() {
		// A null or empty list is left as is.
		if ((m_listData != null) && (m_listData.size() > 0))
			Collections.sort(m_listData, new CAssignmentComparator(m_nSortCol,
					m_bSortAsc));
	}

	// private class
	private class CAssignmentComparator implements Comparator {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CAssignmentComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		public int compare(Object o1, Object o2) {
			if ((o1 instanceof CAssignment) && (o2 instanceof CAssignment)) {
				CAssignment cassignment1 = (CAssignment) o1;
				CAssignment cassignment2 = (CAssignment) o2;

				int result = 0;

				// compare by the sort column
				CPerson cperson1 = cassignment1.getProvider();
				CPerson cperson2 = cassignment2.getProvider();
				// m_nSortCol is a view column index and is translated through m_colNumbers, as in
				// getValueAt.
				if (m_colNumbers[m_nSortCol] == COL_ID) {
					result = StrTools.safeCompare(cperson1.getDispID(TableModelCAssignment.this.m_PidUsage),
							cperson2.getDispID(m_PidUsage));

				} else if (m_colNumbers[m_nSortCol] == COL_Title) {
					result = StrTools.safeCompare(cperson1.getTitle(), cperson2.getTitle());
				} else if (m_colNumbers[m_nSortCol] == COL_LastName) {
					result = StrTools.safeCompare(cperson1.getLastName(),
							cperson2.getLastName());
				} else if (m_colNumbers[m_nSortCol] == COL_FirstName) {
					result = StrTools.safeCompare(cperson1.getFirstName(),
							cperson2.getFirstName());

				} else if (m_colNumbers[m_nSortCol] == COL_EndDate) {
					// End dates compare by the numeric getEndDate values, not by the display text
					// from getAssignmentEndDate.
					result = cassignment1.getEndDate()
							- cassignment2.getEndDate();
				} else if (m_colNumbers[m_nSortCol] == COL_PhoneNumber) {
					result = StrTools.safeCompare(cperson1.getPhoneNumber(),
							cperson2.getPhoneNumber());
				} else if (m_colNumbers[m_nSortCol] == COL_IsPrimary) {
					// Flag difference: comparing 1 with 0 gives 1, so when ascending, primary
					// assignments sort after non-primary ones.
					result = (cassignment1.getIsPrimary() - cassignment2
							.getIsPrimary());
				}

				if (!m_bSortAsc)
					result = -result;
				return result;
			}
			// Objects that are not CAssignment compare as equal and keep their relative order in
			// Collections.sort.
			return 0;
		}
	}
}
