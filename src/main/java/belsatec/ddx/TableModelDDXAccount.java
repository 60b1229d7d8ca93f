/*
 * Presents a list of CAccount records as an RxTableModel whose columns are picked and ordered by a
 * header table. The constructor keeps the list and calls createColumns, which matches each header
 * label to a field code and builds one ColumnData per visible header, storing the codes by view
 * position in m_ColNumbers. getValueAt, setValueAt and the comparator all read m_ColNumbers at a
 * column index to choose which CAccount getter or setter to use. setData and sortData sort the
 * list in place by the model's inherited sort column and direction.
 */
package belsatec.ddx;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;

public class TableModelDDXAccount extends RxTableModel {

	/**
	 * Field codes stored in m_ColNumbers; they start at 1 so the default 0 of a new int array
	 * marks a header with no matching label.
	 */
	private static final int COL_id           = 1;
	private static final int COL_role         = 2;
	private static final int COL_subdomain    = 3;
	private static final int COL_name         = 4;
	private static final int COL_address      = 5;
	private static final int COL_zipcode      = 6;  
	private static final int COL_city         = 7;
	private static final int COL_state        = 8;
	private static final int COL_country      = 9;
	private static final int COL_telephone    = 10;
	private static final int COL_email        = 11;
	private static final int COL_timezone     = 12;
	private static final int COL_practice_status = 13 ;

	/**
	 * Widths handed to ColumnData: name and address get the wide one, id and zip code the
	 * narrowest, the other mapped labels the short one.
	 */
	private static final int CW_NAME_PART = 100;
	private static final int CW_ID = 30;
	private static final int CW_NAME_PART_SHORT = 40;

	/**
	 * Indexed by visible column position, holding one of the COL_ constants; a header that matches no
	 * label keeps 0, so getValueAt returns "" and setValueAt does nothing for that column.
	 */
	private int[] m_ColNumbers;

	//Constructor
	public TableModelDDXAccount(String[][] columnHeaders, ArrayList<CAccount> cAccountList)
	{
		// The list is held by reference, not copied, so a later sort reorders the caller's list.
		// createColumns must run here because every cell read, write and sort looks up
		// m_ColNumbers.
		m_listData = cAccountList;
		createColumns(columnHeaders);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void setData(AbstractList data){
		// Re-sorts with the sort column and direction already set on the model, so new data shows
		// in the current order; a null list is passed on but not sorted.
		super.setData(data);
		if (data!=null) {
			sortData();
		}
	}

	@Override
	public boolean removeRow(Object ob) {
		// Always reports false and leaves the list untouched, so rows cannot be removed through
		// this model.
		return false;
	}

	/**
	 * Each header row is {label, flag}: the label picks the field and width, and only the flag "1"
	 * makes the column visible. Every row needs both entries, or the equals calls fail.
	 */
	protected void createColumns(String[][] columnHeaders) {
		int visibleCols = 0;
		// get quant. of visible cols
		for (int n = 0; n < columnHeaders.length; n++){
			if(columnHeaders[n][1].equals("1")){
				visibleCols += 1;
			}
		}
		// Sized for every header, but after the loop only the first visibleCols slots are read.
		m_ColNumbers = new int[columnHeaders.length];
		// Sized by the number of visible headers and filled at the visible index nVis.
		ColumnData columns[] = new ColumnData[visibleCols];
		int nVis = 0;

		boolean visible = false;
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		for(int n = 0; n < columnHeaders.length; n++) {
			// Every column gets this same alignment value.
			nAlign = 2;
			strTitle = columnHeaders[n][0];	
			visible = columnHeaders[n][1].equals("1");
			// Labels match by exact string equality against the ResImg labels; a header matching
			// none keeps code 0 and shows as an empty column.
			if (columnHeaders[n][0].equals(ResImg.L_DDXAccountId)) {
				m_ColNumbers[n] = COL_id; nWidth = CW_ID;
			}
			else if (columnHeaders[n][0].equals(ResImg.L_DDXAccountRole)) {
				m_ColNumbers[n] = COL_role; nWidth = CW_NAME_PART_SHORT;
			}
			else if (columnHeaders[n][0].equals(ResImg.L_DDXAccountSubdomain)) {
				m_ColNumbers[n] = COL_subdomain; nWidth = CW_NAME_PART_SHORT;
			}
			else if (columnHeaders[n][0].equals(ResImg.L_DDXAccountName)){
				m_ColNumbers[n] = COL_name; nWidth = CW_NAME_PART;
			}
			else if (columnHeaders[n][0].equals(ResImg.L_DDXAccountAddress)){
				m_ColNumbers[n] = COL_address; nWidth = CW_NAME_PART;
			}
			else if (columnHeaders[n][0].equals(ResImg.L_DDXAccountZipcode)){
				m_ColNumbers[n] = COL_zipcode; nWidth = CW_ID;
			}
			else if (columnHeaders[n][0].equals(ResImg.L_DDXAccountCity)){
				m_ColNumbers[n] = COL_city; nWidth = CW_NAME_PART_SHORT;
			}
			else if(columnHeaders[n][0].equals(ResImg.L_DDXAccountState)){
				m_ColNumbers[n] = COL_state; nWidth = CW_NAME_PART_SHORT;
			}
			else if(columnHeaders[n][0].equals(ResImg.L_DDXAccountCountry)){
				m_ColNumbers[n] = COL_country; nWidth = CW_NAME_PART_SHORT;
			}
			else if(columnHeaders[n][0].equals(ResImg.L_DDXAccountEmail)){
				m_ColNumbers[n] = COL_email; nWidth = CW_NAME_PART_SHORT;
			}
			else if(columnHeaders[n][0].equals(ResImg.L_DDXAccountPractice_status)){
				m_ColNumbers[n] = COL_practice_status; nWidth = CW_NAME_PART_SHORT;
			}
			if (visible) {
				columns[nVis] = new ColumnData(strTitle, nWidth, nAlign);
				// Compacts the codes to view positions; nVis never passes n, so this only
				// overwrites a slot already read. Example: Id shown, Role hidden, Name shown give
				// codes 1,2,4, then 1,4,4, with columns Id (width 30) and Name (width 100).
				m_ColNumbers[nVis] = m_ColNumbers[n];
				nVis++;
			}
		}

		m_columns = columns;

	}

	@Override
	public void setValueAt(Object aVal, int nRow, int nCol) {
		// A null edit is ignored. Any other value is cast to String, so a non-string value throws
		// ClassCastException.
		if(aVal==null) return;
		String aValue = (String)aVal;
		CAccount cCase = (CAccount) m_listData.get(nRow);
		// Zip code, city, state, country and practice status have no branch here, so edits to
		// those columns are dropped without notice.
		if(m_ColNumbers[nCol] == COL_id) {
			cCase.setId(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_name) {
			cCase.setName(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_role) {
			cCase.setRole(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_subdomain) {
			cCase.setSubdomain(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_address) {
			cCase.setAddress(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_email) {
			cCase.setEmail(aValue);
		}
		else if(m_ColNumbers[nCol] == COL_timezone) {
			cCase.setTimezone(aValue);
		}
		return;
	}

	@Override
	public Object getValueAt(int nRow, int nCol) {
		// Without a list every cell shows ""; otherwise nRow must be a valid index, or get throws.
		if (m_listData == null) {
			System.out.println("(DEBUG)list data NULL");
			return "";
		}
		String str = null;
		CAccount cCase = (CAccount) m_listData.get(nRow);
		if (m_ColNumbers[nCol] == COL_id) {
			str = cCase.getId();
		}
		else if (m_ColNumbers[nCol] == COL_role) {
			str = cCase.getRole();
		}
		else if (m_ColNumbers[nCol] == COL_subdomain) {
			str = cCase.getSubdomain();
		}
		else if (m_ColNumbers[nCol] == COL_name) {
			str = cCase.getName();
		}
		else if (m_ColNumbers[nCol] == COL_address) {
			str = cCase.getAddress();
		}
		else if (m_ColNumbers[nCol] == COL_zipcode) {
			str = cCase.getZipcode();
		}
		else if (m_ColNumbers[nCol] == COL_city) {
			str = cCase.getCity();
		}
		else if (m_ColNumbers[nCol] == COL_state) {
			str = cCase.getState();
		}
		else if (m_ColNumbers[nCol] == COL_country) {
			str = cCase.getCountry();
		}
		else if (m_ColNumbers[nCol] == COL_telephone) {
			str = cCase.getTelephone();
		}
		else if (m_ColNumbers[nCol] == COL_email) {
			str = cCase.getEmail();
		}
		else if (m_ColNumbers[nCol] == COL_practice_status) {
			str = cCase.getPractice_status();
		}
		// A null field, or a column with code 0, shows as an empty string.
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
		 * Snapshot of the view column and direction taken when the comparator is built; m_nSortCol
		 * indexes m_ColNumbers, so it must be below the visible column count.
		 */
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CCaseComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		public int compare(Object o1, Object o2) {	            
			// Anything that is not a CAccount compares as equal to its partner.
			if(!(o1 instanceof CAccount) || !(o2 instanceof CAccount))
				return 0;

			CAccount ccase1 = (CAccount)o1;
			CAccount ccase2 = (CAccount)o2;

			int result = 0;
			if (m_ColNumbers[m_nSortCol] == COL_id) {
				// The text columns compare ignoring case, with a null field first.
				result = StrTools.safeCompareCI(ccase1.getId(), ccase2.getId());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_role) {
				result = StrTools.safeCompareCI(ccase1.getRole(), ccase2.getRole());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_subdomain) {
				result = StrTools.safeCompareCI(ccase1.getSubdomain(), ccase2.getSubdomain());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_name) {
				result = StrTools.safeCompareCI(ccase1.getName(), ccase2.getName());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_address) {
				result = StrTools.safeCompareCI(ccase1.getAddress(), ccase2.getAddress());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_zipcode) {
				result = StrTools.safeCompareCI(ccase1.getZipcode(), ccase2.getZipcode());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_city) {
				result = StrTools.safeCompareCI(ccase1.getCity(), ccase2.getCity());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_state) {
				result = StrTools.safeCompareCI(ccase1.getState(), ccase2.getState());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_country) {
				result = StrTools.safeCompareCI(ccase1.getCountry(), ccase2.getCountry());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_telephone) {
				result = StrTools.safeCompare(ccase1.getTelephone(), lower(ccase2.getTelephone()));
			}
			else if (m_ColNumbers[m_nSortCol] == COL_email) {
				String email1 = ccase1.getEmail();
				// Both addresses are lowercased before comparing, with null kept as null for
				// safeCompare.
				result = StrTools.safeCompare(email1 != null ? email1.toLowerCase() : null, lower(ccase2.getEmail()));
			}
			else if (m_ColNumbers[m_nSortCol] == COL_timezone) {
				result = StrTools.safeCompare(ccase1.getTimezone(), lower(ccase2.getTimezone()));
			}
			// Descending order only negates the result, so equal rows stay at 0 and keep their
			// list order under the stable sort.
			if (!m_bSortAsc)result = -result;
			return result;
		}

		private String lower(String s) {
			return s != null ? s.toLowerCase() : null;
		}

		/**
		 * Orders by the text before the first digit, then by the first run of digits as a number.
		 * A null or empty id sorts before any other, and two of them are equal. Example: "AB12"
		 * against "AB9" has equal prefixes and 12 - 9 = 3, so "AB12" comes after, unlike plain
		 * text order.
		 */
		private int comparePidWithPrefix(String id1, String id2) {
			int res = 0;
			PrefixNumericPair pair1 = parse(id1);
			PrefixNumericPair pair2 = parse(id2);
	            
			if (pair1 == null) {
				if (pair2 != null)
					return -1;
				return 0;
			}
			if (pair2 == null) {
				return 1;
			}
	            
			res = StrTools.safeCompare(pair1.prefix, pair2.prefix);
			if (res == 0) {
				res = pair1.numeric - pair2.numeric;
			}
			return res;
		}

		private PrefixNumericPair parse(String str) {
			if (str == null || str.length() == 0)
				return null;


			// Example: "X-42b" has its first digit at 2, leaving "42b"; the next non-digit is at
			// 2, so the number is "42" and the prefix "X-". A digit run too long for an int leaves
			// numeric at -1.
			int firstNumericIndex = findFirstIndex(str, true);
			PrefixNumericPair retVal = new PrefixNumericPair();
			if (firstNumericIndex >= 0) {
				String prefixRemoved = str.substring(firstNumericIndex);
				int nextChar = findFirstIndex(prefixRemoved, false);
				String strNumber;
				if (nextChar >= 0) {
					strNumber = prefixRemoved.substring(0, nextChar);
				}
				else {
					strNumber = prefixRemoved;
				}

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
				// With no digit at all the whole string is the prefix and numeric stays -1.
				retVal.prefix  = str;
				retVal.numeric = -1;
			}

			return retVal;
		}

		/**
		 * Returns the index of the first digit when findDigit is true, of the first non-digit when
		 * false, or -1 if there is none.
		 */
		private int findFirstIndex(String str, boolean findDigit) {
			StringBuffer buf = new StringBuffer(str);
			for(int i=0;i < buf.length();i++) {
				char c = buf.charAt(i);
				if (Character.isDigit(c)) {
					if (findDigit)
						return i;
				}
				else {
					if (!findDigit)
						return i;
				}
			}
			return -1;
		}


		/**
		 * The defaults, an empty prefix and -1, mean no number was found.
		 */
		private class PrefixNumericPair {
			String prefix = "";
			int numeric = -1;
		}
	}
	
	@Override
	public void sortData() {
		// Null or empty lists are left as they are; otherwise Collections.sort runs a stable
		// in-place sort, so rows that compare equal keep their order.
		if (m_listData!=null && m_listData.size()>0) {
			Collections.sort(m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc));
		}
	}
}
