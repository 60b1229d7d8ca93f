/*
 * Presents a list of CPerson records as table rows for RxTableModel, with a smaller column set
 * than the patient table. The constructor caches the ID display setting and maps each header label
 * to a column code in m_colNumbers. getValueAt and the nested comparator dispatch on those codes
 * by view column index. sortData orders the list in place with the inherited sort column and
 * direction, and removeRow drops the first entry whose person ID matches.
 */
package vallanix.patient;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.types.RxSettings;

import solmetra.types.CPerson;

/**
 * A TableModel that holds CPerson objects.
 */
public class TableModelPerson extends RxTableModel {

	private static final int COL_ID = 1;
	private static final int COL_Title = 2;
	private static final int COL_LastName = 3;
	private static final int COL_FirstName = 4;
	private static final int COL_BirthDate = 5;
	private static final int COL_PhoneNumber = 6;
	
	private static final int CW_NAME_PART = 150;
	private static final int CW_ID = 80;
	private static final int CW_DATE = 100;
	private static final int CW_PHONE = 100;
	private static final int CW_TITLE = 80;

	/**
	 * Maps each view column index to a COL_ code; a header that matches no label stays 0 and its
	 * cells show an empty string.
	 */
	private int[] m_colNumbers;
	private int m_PidUsage;

	private TableModelPerson() {
	}

	/**
	 * Creates a new TableModelPerson object.
	 *
	 * @param columnHeaders Column headers.
	 * @param cpersonArray List of CPerson objects.
	 */
	public TableModelPerson(String[] columnHeaders, LinkedList cpersonArray) {
		// The list is held by reference and not sorted here, so rows start in the caller's order.
		m_listData = cpersonArray;
		m_PidUsage = RxSettings.getGN(52, 0);
		createColumns(columnHeaders);
	}

	@Override
	public Object getValueAt(int nRow, int nCol) {
		if (m_listData == null) {
			return "";
		}
		CPerson cperson = (CPerson)m_listData.get(nRow);
		String str = null;
		if (m_colNumbers[nCol] == COL_ID) {
			str = cperson.getDispID(m_PidUsage);
		} else if (m_colNumbers[nCol] == COL_Title) {
			str = cperson.getPerson().getTitle();
		} else if (m_colNumbers[nCol] == COL_LastName) {
			str = cperson.getLastName();
		} else if (m_colNumbers[nCol] == COL_FirstName) {
			str = cperson.getFirstName();
		} else if (m_colNumbers[nCol] == COL_BirthDate) {
			// Birth date is shown as its raw integer value, not as a formatted date.
			str = Integer.toString(cperson.getPerson().getDateOfBirth());
		} else if (m_colNumbers[nCol] == COL_PhoneNumber) {
			str = cperson.getPhoneNumber();
		}
		return (str != null) ? str : "";
	}

	/**
	 * Removes the specified person.
	 *
	 * @param ob The person to remove.
	 * @return True if a record was removed, false if no object could be removed.
	 */
	@Override
	public boolean removeRow(Object ob) {
		boolean bRemoved = false;
		if ((ob instanceof CPerson) && (m_listData != null)) {
			int nSize = m_listData.size();
			// Matching is by person ID rather than object identity, and the loop stops after the
			// first removal, so the index shift from remove does no harm.
			int nID = ((CPerson)ob).getPerson().getPersonID();
			for (int n=0; !bRemoved && (n < nSize); n++) {
				CPerson cperson = (CPerson)m_listData.get(n);
				if (cperson.getPerson().getPersonID() == nID) {
					m_listData.remove(n);
					bRemoved = true;
				}
			}
		}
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
			if (columnHeaders[n].equals(ResourceLabels.L_PersonID)) {
				m_colNumbers[n] = COL_ID;
				nWidth = CW_ID;
			} else if (columnHeaders[n].equals(ResourceLabels.L_LastName)) {
				m_colNumbers[n] = COL_LastName;
				nWidth = CW_NAME_PART;
			} else if (columnHeaders[n].equals(ResourceLabels.L_FirstName)) {
				m_colNumbers[n] = COL_FirstName;
				nWidth = CW_NAME_PART;
			} else if (columnHeaders[n].equals(ResourceLabels.L_DateOfBirth)) {
				m_colNumbers[n] = COL_BirthDate;
				nWidth = CW_DATE;
			} else if (columnHeaders[n].equals(ResResource.L_PHONE_NUMBER)) {
				m_colNumbers[n] = COL_PhoneNumber;
				nWidth = CW_PHONE;
				strTitle = ResResource.L_PHONE_NUMBER;
			} else if (columnHeaders[n].equals(ResourceLabels.L_Title)) {
				m_colNumbers[n] = COL_Title;
				nWidth = CW_NAME_PART;
			}
			// Every column is left aligned.
			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}
		m_columns = columns;
	}

	/**
	 * Sorts the objects in the table according to the specified column.
	 */
	@Override
	public void sortData() {
		// m_nSortCol is used as a view column index into m_colNumbers, so it must lie within the
		// column count; a null or empty list is left alone.
		if ((m_listData != null) && (m_listData.size() > 0)) {
			Collections.sort(m_listData, new CPersonComparator(m_nSortCol, m_bSortAsc));
		}
	}

	/**
	 * A comparator for CPerson objects.
	 */
	private class CPersonComparator implements Comparator {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		/**
		 * Creates a new CPersonComparator object.
		 *
		 * @param nSortCol The column to sort.
		 * @param bSortAsc ASC or DESC sort flag.
		 */
		public CPersonComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		public int compare(Object o1, Object o2) {
			if ((o1 instanceof CPerson) && (o2 instanceof CPerson)) {
				CPerson cperson1 = (CPerson)o1;
				CPerson cperson2 = (CPerson)o2;
				int result = 0;
				if (m_colNumbers[m_nSortCol] == COL_ID) {
					// IDs sort only as displayed strings, without the numeric or prefix modes of
					// the patient table.
					result = StrTools.safeCompare(cperson1.getDispID(m_PidUsage), cperson2.getDispID(m_PidUsage));
				} else if (m_colNumbers[m_nSortCol] == COL_Title) {
					result = StrTools.safeCompare(cperson1.getTitle(), cperson2.getTitle());
				} else if (m_colNumbers[m_nSortCol] == COL_LastName) {
					// Name comparisons here keep case, whereas the patient table lowercases before
					// comparing.
					result = StrTools.safeCompare(cperson1.getLastName(), cperson2.getLastName());
				} else if (m_colNumbers[m_nSortCol] == COL_FirstName) {
					result = StrTools.safeCompare(cperson1.getFirstName(), cperson2.getFirstName());
				} else if (m_colNumbers[m_nSortCol] == COL_BirthDate) {
					// Birth dates are compared by subtracting their integer values.
					result = cperson1.getPerson().getDateOfBirth() - cperson2.getPerson().getDateOfBirth();
				} else if (m_colNumbers[m_nSortCol] == COL_PhoneNumber) {
					result = StrTools.safeCompare(cperson1.getPhoneNumber(), cperson2.getPhoneNumber());
				}
				if (!m_bSortAsc) {
					// Flip for descending.
					result = -result;
				}
				return result;
			} else {
				// Elements that are not CPerson compare equal to everything.
				return 0;
			}
		}
	}

}
