/*
 * Presents a list of CCase records as an RxTableModel whose visible columns and their order come
 * from a header table. The constructor stores the list and calls createColumns, which maps each
 * header label to a field code and a width and records the codes by view position in m_ColNumbers.
 * getValueAt, setValueAt and the comparator turn a view column into a field through that array, so
 * it must be filled before any cell is read, written or sorted. setData and sortData reorder the
 * list in place using the sort column and direction inherited from the base model.
 */
package belsatec.ddx;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;

public class TableModelDDXCase extends RxTableModel {

	/**
	 * Field codes start at 1, leaving 0 to mean a header with no known label.
	 */
	private static final int COL_case_id             = 1;
	private static final int COL_status              = 2;
	private static final int COL_lab_id              = 3;
	private static final int COL_add_date            = 4;
	private static final int COL_update_date         = 5;
	private static final int COL_cancelled_date      = 6;  
	private static final int COL_cancelled_by        = 7;
	private static final int COL_patient_external_id = 8;
	private static final int COL_practice_id         = 9;
	private static final int COL_patient_name        = 10;

	/**
	 * Widths for ColumnData: lab id and patient name get the wide one; case id, practice id,
	 * cancelled by and status the narrowest; the dates and patient external id the short one.
	 */
	private static final int CW_NAME_PART = 100;
	private static final int CW_ID = 20;
	private static final int CW_NAME_PART_SHORT = 50;

	/**
	 * Indexed by view column (visible headers in order), holding one of the COL_ constants; an
	 * unmatched header keeps 0, which no COL_ constant uses, so its cells read as "".
	 */
	private int[] m_ColNumbers;

	//Constructor
	public TableModelDDXCase(String[][] columnHeaders, ArrayList<CCase> cCaseList)
	{
		// The caller's list is kept by reference, so sorting later reorders it in place;
		// createColumns must follow because every other method reads m_ColNumbers.
		m_listData = cCaseList;
		createColumns(columnHeaders);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void setData(AbstractList data){
		// After storing the new data it is sorted at once by the current sort settings; null data
		// is stored without a sort.
		super.setData(data);
		if (data!=null) {
			sortData();
		}
	}

	@Override
	public boolean removeRow(Object ob) {
		// Always answers false and never touches the list, so rows cannot be removed through this
		// model.
		return false;
	}

	/**
	 * Each header row holds a label at index 0 and a visibility flag at index 1, where only "1"
	 * shows the column. Rows with fewer than two entries or null values make the loops throw.
	 */
	protected void createColumns(String[][] columnHeaders) {
		int visibleCols = 0;
		// get quant. of visible cols
		for (int n = 0; n < columnHeaders.length; n++){
			if(columnHeaders[n][1].equals("1")){
				visibleCols += 1;
			}
		}
		// One slot per header, though only the first visibleCols slots mean anything after the
		// loop.
		m_ColNumbers = new int[columnHeaders.length];
		// Filled in view order; only visible headers take a slot.
		ColumnData columns[] = new ColumnData[visibleCols];

		int nVis = 0;
		boolean visible = false;
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		for(int n = 0; n < columnHeaders.length; n++) {
			// All columns use this one alignment value.
			nAlign = 2;
			strTitle = columnHeaders[n][0];	
			visible = columnHeaders[n][1].equals("1");
			// Exact string match against the ResImg labels; an unknown label leaves code 0, so its
			// column stays empty and unsortable.
			if (columnHeaders[n][0].equals(ResImg.L_DDXCaseId)) {
				m_ColNumbers[n] = COL_case_id; nWidth = CW_ID;
			}
			else if (columnHeaders[n][0].equals(ResImg.L_DDXCaseLabId)) {
				m_ColNumbers[n] = COL_lab_id; nWidth = CW_NAME_PART;
			}
			else if (columnHeaders[n][0].equals(ResImg.L_DDXCasePracticeId)) {
				m_ColNumbers[n] = COL_practice_id; nWidth = CW_ID;
			}
			else if (columnHeaders[n][0].equals(ResImg.L_DDXCasePatientName)){
				m_ColNumbers[n] = COL_patient_name; nWidth = CW_NAME_PART;
			}
			else if (columnHeaders[n][0].equals(ResImg.L_DDXCaseAddDate)){
				m_ColNumbers[n] = COL_add_date; nWidth = CW_NAME_PART_SHORT;
			}
			else if (columnHeaders[n][0].equals(ResImg.L_DDXCaseUpdateDate)){
				m_ColNumbers[n] = COL_update_date; nWidth = CW_NAME_PART_SHORT;
			}
			else if(columnHeaders[n][0].equals(ResImg.L_DDXCaseCancelledDate)){
				m_ColNumbers[n] = COL_cancelled_date; nWidth = CW_NAME_PART_SHORT;
			}
			else if(columnHeaders[n][0].equals(ResImg.L_DDXCaseCancelledBy)){
				m_ColNumbers[n] = COL_cancelled_by; nWidth = CW_ID;
			}
			else if(columnHeaders[n][0].equals(ResImg.L_DDXCaseStatus)){
				m_ColNumbers[n] = COL_status; nWidth = CW_ID;
			}
			else if(columnHeaders[n][0].equals(ResImg.L_DDXCasePatientExternalId)){
				m_ColNumbers[n] = COL_patient_external_id; nWidth = CW_NAME_PART_SHORT;
			}

			if (visible) {
				// The code is moved to its view position before nVis advances. Since nVis is never
				// above n, only slots already read get overwritten. Example: Case Id shown, Lab Id
				// hidden, Status shown give codes 1,3,2, then 1,2,2, with two columns of width 20.
				m_ColNumbers[nVis] = m_ColNumbers[n];
				columns[nVis++] = new ColumnData(strTitle, nWidth, nAlign);
			}
		}

		m_columns = columns;

	}

	@Override
	public void setValueAt(Object aVal, int nRow, int nCol) {
		// Null edits are skipped; other values are cast to String, so a non-string value throws
		// ClassCastException.
		if(aVal==null) return;
		String aValue = (String)aVal;
		CCase cCase = (CCase) m_listData.get(nRow);
		// Every mapped field has a setter branch, so any visible column with a known label is
		// editable; code 0 matches none and the edit is lost.
		if(m_ColNumbers[nCol] == COL_case_id) {
			cCase.setCase_id(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_status) {
			cCase.setStatus(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_lab_id) {
			cCase.setLab_id(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_add_date) {
			cCase.setAdd_date(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_update_date) {
			cCase.setUpdate_date(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_cancelled_date) {
			cCase.setCancelled_date(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_cancelled_by) {
			cCase.setCancelled_by(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_patient_external_id) {
			cCase.setPatient_external_id(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_practice_id) {
			cCase.setPractice_id(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_patient_name) {
			cCase.setPatient_name(aValue);
		}
		return;
	}

	@Override
	public Object getValueAt(int nRow, int nCol) {
		// With no list every cell reads ""; with a list nRow must be in range, or get throws.
		if (m_listData == null) {
			System.out.println("(DEBUG)list data NULL");
			return "";
		}
		String str = null;
		CCase cCase = (CCase) m_listData.get(nRow);
		if (m_ColNumbers[nCol] == COL_case_id) {
			str = cCase.getCase_id();
		}
		else if (m_ColNumbers[nCol] == COL_status) {
			str = cCase.getStatus();
		}
		else if (m_ColNumbers[nCol] == COL_lab_id) {
			str = cCase.getLab_id();
		}
		else if (m_ColNumbers[nCol] == COL_add_date) {
			str = cCase.getAdd_date();
		}
		else if (m_ColNumbers[nCol] == COL_update_date) {
			str = cCase.getUpdate_date();
		}
		else if (m_ColNumbers[nCol] == COL_cancelled_date) {
			str = cCase.getCancelled_date();
		}
		else if (m_ColNumbers[nCol] == COL_cancelled_by) {
			str = cCase.getCancelled_by();
		}
		else if (m_ColNumbers[nCol] == COL_patient_external_id) {
			str = cCase.getPatient_external_id();
		}
		else if (m_ColNumbers[nCol] == COL_practice_id) {
			str = cCase.getPractice_id();
		}
		else if (m_ColNumbers[nCol] == COL_patient_name) {
			str = cCase.getPatient_name();
		}
		// Null fields and code-0 columns both render as an empty string.
		return (str!=null ? str : "");
	}

	@Override
	protected void createColumns(String[] columnHeaders) {}


	/**
	 * compares objects by the current sort column.
	 *
	 */
	private class CCaseComparator implements Comparator {
		/**
		 * Fixed when the comparator is built; m_nSortCol is a view column used to index
		 * m_ColNumbers, so it must be less than the visible column count.
		 */
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CCaseComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		public int compare(Object o1, Object o2) {	            
			// A pair that is not two CCase objects counts as equal.
			if(!(o1 instanceof CCase) || !(o2 instanceof CCase))
				return 0;

			CCase ccase1 = (CCase)o1;
			CCase ccase2 = (CCase)o2;

			int result = 0;
			if (m_ColNumbers[m_nSortCol] == COL_case_id) {
				// The fields compare ignoring case, with a null field first. Dates are
				// compared as text, so they only sort correctly when the format orders that way.
				result = StrTools.safeCompareCI(ccase1.getCase_id(), ccase2.getCase_id());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_status) {
				result = StrTools.safeCompareCI(ccase1.getStatus(), ccase2.getStatus());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_lab_id) {
				result = StrTools.safeCompareCI(ccase1.getLab_id(), ccase2.getLab_id());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_add_date) {
				result = StrTools.safeCompareCI(ccase1.getAdd_date(), ccase2.getAdd_date());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_update_date) {
				result = StrTools.safeCompareCI(ccase1.getUpdate_date(), ccase2.getUpdate_date());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_cancelled_date) {
				result = StrTools.safeCompareCI(ccase1.getCancelled_date(), ccase2.getCancelled_date());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_cancelled_by) {
				result = StrTools.safeCompareCI(ccase1.getCancelled_by(), ccase2.getCancelled_by());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_patient_external_id) {
				result = StrTools.safeCompareCI(ccase1.getPatient_external_id(), ccase2.getPatient_external_id());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_practice_id) {
				result = StrTools.safeCompareCI(ccase1.getPractice_id(), ccase2.getPractice_id());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_patient_name) {
				result = StrTools.safeCompareCI(ccase1.getPatient_name(), ccase2.getPatient_name());
			}
			// Descending order negates the result, so ties stay 0 and the stable sort keeps their
			// list order.
			if (!m_bSortAsc)result = -result;
			return result;
		}

		/**
		 * Orders by the text before the first digit, then by the first digit run read as a number.
		 * A null or empty id sorts before any other and equals another such id. Example: "C7"
		 * against "C10" has equal prefixes and 7 - 10 = -3, so "C7" comes first, where plain text
		 * order would put it last.
		 */
		private int comparePidWithPrefix(String id1, String id2) {
			int res = 0;
			PrefixNumericPair pair1 = parse(id1);
			PrefixNumericPair pair2 = parse(id2);

			if (pair1 == null) {
				if (pair2 != null) return -1;
				return 0;
			}
			if (pair2 == null) {
				return 1;
			}

			res = StrTools.safeCompare(pair1.prefix, pair2.prefix);
			if (res == 0) res = pair1.numeric - pair2.numeric;
			return res;
		}

		private PrefixNumericPair parse(String str) {
			if (str == null || str.length() == 0) return null;

			// Example: "LAB0052-x" has its first digit at 3, leaving "0052-x"; the first non-digit
			// there is at 4, so "0052" parses to 52 and the prefix is "LAB". A digit run that does
			// not fit an int leaves numeric at -1.
			int firstNumericIndex = findFirstIndex(str, true);
			PrefixNumericPair retVal = new PrefixNumericPair();
			if (firstNumericIndex >= 0) {
				String prefixRemoved = str.substring(firstNumericIndex);
				int nextChar = findFirstIndex(prefixRemoved, false);
				String strNumber;
				if (nextChar >= 0) strNumber = prefixRemoved.substring(0, nextChar);
				else strNumber = prefixRemoved;

				int numVal = -1;
				try {
					numVal = Integer.parseInt(strNumber);
				}
				catch(NumberFormatException ex_ignore) {
				}

				retVal.prefix  = str.substring(0, firstNumericIndex);
				retVal.numeric = numVal;
			}
			else {
				// A string without digits is kept whole as the prefix, with numeric -1.
				retVal.prefix  = str;
				retVal.numeric = -1;
			}

			return retVal;
		}

		/**
		 * Returns the first index holding a digit when findDigit is true, or a non-digit when it
		 * is false, and -1 if the scan finds none.
		 */
		private int findFirstIndex(String str, boolean findDigit) {
			StringBuffer buf = new StringBuffer(str);
			for(int i=0;i < buf.length();i++) {
				char c = buf.charAt(i);
				if (Character.isDigit(c)) {
					if (findDigit) return i;
				}
				else {
					if (!findDigit) return i;
				}
			}
			return -1;
		}


		/**
		 * An empty prefix and -1 are the values for "nothing parsed".
		 */
		private class PrefixNumericPair {
			String prefix = "";
			int numeric = -1;
		}
	}
	
	@Override
	public void sortData() {
		// Empty or missing lists are skipped; otherwise Collections.sort sorts the list in place
		// and stably, keeping equal rows in their existing order.
		if (m_listData!=null && m_listData.size()>0) {
			Collections.sort(m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc));
		}
	}
}
