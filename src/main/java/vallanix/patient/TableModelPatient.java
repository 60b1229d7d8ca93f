/*
 * Presents a list of CPatient records as table rows for the RxTableModel base, choosing the text
 * shown in each column and how rows are ordered. The constructor reads display settings and then
 * builds the columns, mapping each header label to an internal column code in m_ColNumbers.
 * getValueAt and the nested comparator both dispatch on those codes, so one view column index
 * drives both display and sorting. Setting new data sorts it at once using the inherited sort
 * column and direction, and row removal matches by person ID. Patient IDs can be ordered four
 * ways, including a split into text prefix and number.
 */
package vallanix.patient;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import solmetra.types.CPatient;
import solmetra.types.CPerson;

/**
 * A TableModel that holds CPatient objects.
 */
public class TableModelPatient extends RxTableModel {

	/**
	 * Internal column codes stored in m_ColNumbers; 0 is left for any header that matches no
	 * label, so such a column falls through every branch in getValueAt and shows an empty string.
	 */
	private static final int COL_ID = 1;
	private static final int COL_LastName = 2;
	private static final int COL_FirstName = 3;
	private static final int COL_BirthDate = 4;
	private static final int COL_Age = 5;
	private static final int COL_Gender = 6;
	private static final int COL_PhoneNumber = 7;
	private static final int COL_Provider = 8;
	private static final int COL_Clinic = 9;
	private static final int COL_Chair = 10;
	private static final int COL_Type = 11;
	private static final int COL_Assignments = 12;

	private static final int CW_NAME_PART = 100;
	private static final int CW_ID = 60;
	private static final int CW_DATE = 20;
	private static final int CW_AGE = 10;
	private static final int CW_GENDER = 10;
	private static final int CW_PHONE = 20;
	private static final int CW_CLINIC = 200;
	private static final int CW_CHAIR = 100;
	private static final int CW_TYPE = 20;

	/**
	 * Maps each view column index to one of the COL_ codes; built by createColumns and read by
	 * getValueAt and the comparator, so both must receive indexes within the header count.
	 */
	private int[] m_ColNumbers;
	/**
	 * ID display mode passed to getDispID; read once at construction, so a later settings change
	 * only affects a new model.
	 */
	private int m_PidUsage;
	/**
	 * ID sort mode (0 to 3) used by the comparator's ID branch; also read once at construction.
	 */
	private int m_PidSorting;

	private TableModelPatient() {
	}

	/**
	 * Creates a new TableModelPatient object.
	 *
	 * @param columnHeaders Column headers.
	 * @param cpatientList List of CPatient objects.
	 */
	public TableModelPatient(String[] columnHeaders, ArrayList<CPatient> cpatientList) {
		// The list is held by reference, so sorting and removeRow rearrange the caller's list; the
		// constructor itself does not sort, so rows keep the caller's order until sortData or
		// setData runs.
		m_listData = cpatientList;
		m_PidUsage = RxSettings.getGN(52, 0);
		m_PidSorting = RxSettings.getGN(55, 0);
		createColumns(columnHeaders);
	}

	@Override
	public Object getValueAt(int nRow, int nCol) {
		if (m_listData == null) {
			return "";
		}
		// nRow indexes m_listData directly, so the visible row order is exactly the current list
		// order.
		CPatient cpatient = (CPatient) m_listData.get(nRow);
		String str = null;
		if (m_ColNumbers[nCol] == COL_ID) {
			str = cpatient.getDispID(m_PidUsage);
		} else if (m_ColNumbers[nCol] == COL_LastName) {
			str = cpatient.getLastName();
		} else if (m_ColNumbers[nCol] == COL_FirstName) {
			str = cpatient.getFirstName();
		} else if (m_ColNumbers[nCol] == COL_BirthDate) {
			str = cpatient.getBirthDate();
		} else if (m_ColNumbers[nCol] == COL_Age) {
			str = cpatient.getAge();
		} else if (m_ColNumbers[nCol] == COL_Gender) {
			// Gender is stored as a code and turned into display text by UITools.getTextForCode
			// using the resource code and string tables.
			str = UITools.getTextForCode(cpatient.getPerson().getGender(), ResResource.GENDER_CODES, ResResource.GENDER_STRINGS);
		} else if (m_ColNumbers[nCol] == COL_PhoneNumber) {
			str = cpatient.getPhoneNumber();
		} else if (m_ColNumbers[nCol] == COL_Provider) {
			// The provider name format is read from settings on every call, unlike the ID mode
			// cached at construction.
			str = cpatient.getProviderName(RxSettings.getGN(51, 0));
		} else if (m_ColNumbers[nCol] == COL_Type) {
			str = getPatientType(cpatient);
			if (cpatient.isPersonType(1)) {
				str = ResResource.L_TEMPLATE;
			} else if (cpatient.isPersonType(2)) {
				str = ResResource.L_VIRTUAL;
			}
		} else if (m_ColNumbers[nCol] == COL_Assignments) {
			// Example: with 2 assignments and free access flag 1 the cell shows "2 / " plus
			// L_FREE_ACCESS; with 0 assignments it shows only L_FREE_ACCESS; any flag other than 1
			// shows just the count.
			int numAss = cpatient.getNumAssignments();
			str = Integer.toString(numAss);
			// Special case free access does not count as assignment.
			int freeAccess = cpatient.getAttribInt(CPerson.AT_PATIENT_FREE_ACCESS, 0);
			if (freeAccess == 1) {
				if (numAss == 0) {
					str = ResResource.L_FREE_ACCESS;
				} else {
					str = str + " / " + ResResource.L_FREE_ACCESS;
				}
			}
		}
		// Null getter results, and columns with no branch here such as Clinic and Chair, display
		// as an empty string.
		return (str != null) ? str : "";
	}

	/**
	 * Removes the specified patient.
	 *
	 * @param ob The patient to remove.
	 * @return True if a record was removed, false if no object could be removed.
	 */
	@Override
	public boolean removeRow(Object ob) {
		boolean bRemoved = false;
		// Matching is by person ID, not object identity, so a different CPatient instance with the
		// same ID removes the row; only the first match goes, and the loop stops right after
		// remove so the index shift cannot skip an element.
		if ((ob instanceof CPatient) && (m_listData != null)) {
			int nSize = m_listData.size();
			int nID = ((CPatient)ob).getPerson().getPersonID();
			for (int n=0; !bRemoved && (n < nSize); n++) {
				CPatient cpatient = (CPatient) m_listData.get(n);
				if (cpatient.getPerson().getPersonID() == nID) {
					m_listData.remove(n);
					bRemoved = true;
				}
			}
		}
		return bRemoved;
	}

	@Override
	public void setData(AbstractList data) {
		// Sorting runs after the base class stores the new data, using the current inherited sort
		// column and direction; a null list skips sorting.
		super.setData(data);
		if (data != null) {
			sortData();
		}
	}

	/**
	 * Sets up the columns.
	 *
	 * @param columnHeaders Column headers.
	 */
	@Override
	protected void createColumns(String[] columnHeaders) {
		// Each header's text decides its column: it is compared with the resource labels and the
		// matching code is recorded at the same index as its ColumnData.
		m_ColNumbers = new int[columnHeaders.length];
		ColumnData[] columns = new ColumnData[columnHeaders.length];
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		for (int n = 0; n < columnHeaders.length; n++) {
			nAlign = SwingConstants.LEFT;
			strTitle = columnHeaders[n];
			if (columnHeaders[n].equals(ResourceLabels.L_PersonID)) {
				m_ColNumbers[n] = COL_ID;
				nWidth = CW_ID;
			} else if (columnHeaders[n].equals(ResourceLabels.L_LastName)) {
				m_ColNumbers[n] = COL_LastName;
				nWidth = 100;
			} else if (columnHeaders[n].equals(ResourceLabels.L_FirstName)) {
				m_ColNumbers[n] = COL_FirstName;
				nWidth = 100;
			} else if (columnHeaders[n].equals(ResourceLabels.L_DateOfBirth)) {
				m_ColNumbers[n] = COL_BirthDate;
				nWidth = CW_DATE;
			} else if (columnHeaders[n].equals(ResResource.L_AGE)) {
				m_ColNumbers[n] = COL_Age;
				nWidth = CW_AGE;
				strTitle = ResResource.L_AGE;
			} else if (columnHeaders[n].equals(ResourceLabels.L_Gender)) {
				m_ColNumbers[n] = COL_Gender;
				nWidth = CW_GENDER;
			} else if (columnHeaders[n].equals(ResResource.L_PHONE_NUMBER)) {
				m_ColNumbers[n] = COL_PhoneNumber;
				nWidth = CW_PHONE;
				strTitle = ResResource.L_PHONE_NUMBER;
			} else if (columnHeaders[n].equals(ResResource.L_PHONE_NUMBER)) {
				m_ColNumbers[n] = COL_PhoneNumber;
				nWidth = CW_PHONE;
			}
			else if (columnHeaders[n].equals(ResResource.L_PROVIDER)) {
				m_ColNumbers[n] = COL_Provider;
				nWidth = 100;
				strTitle = ResResource.L_PROVIDER;
			} else if (columnHeaders[n].equals(ResResource.L_TYPE)) {
				m_ColNumbers[n] = COL_Type;
				nWidth = CW_TYPE;
				strTitle = ResResource.L_TYPE;
			} else if (columnHeaders[n].equals(ResResource.L_CLINIC)) {
				m_ColNumbers[n] = COL_Clinic;
				nWidth = CW_CLINIC;
				strTitle = ResResource.L_CLINIC;
			} else if (columnHeaders[n].equals(ResResource.L_CHAIR)) {
				m_ColNumbers[n] = COL_Chair;
				nWidth = CW_CHAIR;
				strTitle = ResResource.L_CHAIR;
			} else if (columnHeaders[n].equals(ResResource.L_ASSIGNMENTS)) {
				m_ColNumbers[n] = COL_Assignments;
				nWidth = 60;
				strTitle = ResResource.L_ASSIGNMENTS;
			}
			// Every column is left aligned.
			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}
		m_columns = columns;
	}

	/**
	 * Translates the person type into a display string.
	 */
	private String getPatientType(CPatient cpatient) {
		// Only person types 1 and 2 have a label; every other type maps to an empty string, which
		// is also the value the Type sort compares.
		String str = null;
		if (cpatient.isPersonType(1)) {
			str = ResResource.L_TEMPLATE;
		} else if (cpatient.isPersonType(2)) {
			str = ResResource.L_VIRTUAL;
		} else {
			str = "";
		}
		return str;
	}

	/**
	 * Sorts the objects in the table according to the specified column.
	 */
	@Override
	public void sortData() {
		// A null or empty list is left untouched; m_nSortCol is used as a view column index into
		// m_ColNumbers, so it must lie within the column count.
		if ((m_listData != null) && (m_listData.size() > 0)) {
			Collections.sort(m_listData, new CPatientComparator(m_nSortCol, m_bSortAsc));
		}
	}

	/**
	 * A comparator for CPatient objects.
	 */
	private class CPatientComparator implements Comparator {
		/**
		 * Sort column and direction are copied at construction, so each sortData call takes a
		 * snapshot of the model's current sort settings.
		 */
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		/**
		 * Creates a new CPatientComparator object.
		 *
		 * @param nSortCol The column to sort.
		 * @param bSortAsc ASC or DESC sort flag.
		 */
		public CPatientComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		public int compare(Object o1, Object o2) {
			if ((o1 instanceof CPatient) && (o2 instanceof CPatient)) {
				CPatient cpatient1 = (CPatient)o1;
				CPatient cpatient2 = (CPatient)o2;
				int result = 0;
				if (m_ColNumbers[m_nSortCol] == COL_ID) {
					// Mode 0 compares raw person IDs; modes 1 to 3 compare the displayed ID
					// string; any other mode leaves result 0 for every pair, and because
					// Collections.sort is stable the existing order then stays.
					if (m_PidSorting == 0) {
						// Numerically by person ID
						result = cpatient1.getPersonID() - cpatient2.getPersonID();
					} else
					if (m_PidSorting == 1) {
						// Alphanumeric
						result = StrTools.safeCompare(cpatient1.getDispID(m_PidUsage), cpatient2.getDispID(m_PidUsage));
					} else
					if (m_PidSorting == 2) {
						// Numeric
						result = StrTools.safeCompareAsIntegers(cpatient1.getDispID(m_PidUsage), cpatient2.getDispID(m_PidUsage));
					} else
					if (m_PidSorting == 3) {
						result = comparePidWithPrefix(cpatient1.getDispID(m_PidUsage), cpatient2.getDispID(m_PidUsage));
					}
				} else if (m_ColNumbers[m_nSortCol] == COL_LastName) {
					// Lowercasing both names makes name sorting case-insensitive.
					result = StrTools.safeCompare(cpatient1.getLastName().toLowerCase(), cpatient2.getLastName().toLowerCase());
				} else if (m_ColNumbers[m_nSortCol] == COL_FirstName) {
					result = StrTools.safeCompare(cpatient1.getFirstName().toLowerCase(), cpatient2.getFirstName().toLowerCase());
				} else if (m_ColNumbers[m_nSortCol] == COL_BirthDate) {
					result = cpatient1.getPerson().getDateOfBirth() - cpatient2.getPerson().getDateOfBirth();
				} else if (m_ColNumbers[m_nSortCol] == COL_Age) {
					// Age is ordered by the date-of-birth value, the same as the birth date
					// column, not by the displayed age text.
					result = cpatient1.getPerson().getDateOfBirth() - cpatient2.getPerson().getDateOfBirth();
				} else if (m_ColNumbers[m_nSortCol] == COL_Gender) {
					result = StrTools.safeCompare(cpatient1.getPerson().getGender(), cpatient2.getPerson().getGender());
				} else if (m_ColNumbers[m_nSortCol] == COL_PhoneNumber) {
					result = StrTools.safeCompare(cpatient1.getPhoneNumber(), cpatient2.getPhoneNumber());
				} else if (m_ColNumbers[m_nSortCol] == COL_Provider) {
					int order = RxSettings.getGN(51, 0);
					result = StrTools.safeCompare(cpatient1.getProviderName(order), cpatient2.getProviderName(order));
				} else if (m_ColNumbers[m_nSortCol] == COL_Type) {
					// Using translated type.
					String str1 = getPatientType(cpatient1);
					String str2 = getPatientType(cpatient2);
					result = StrTools.safeCompare(str1, str2);
				} else if (m_ColNumbers[m_nSortCol] == COL_Assignments) {
					int a1 = cpatient1.getNumAssignments();
					int a2 = cpatient2.getNumAssignments();
					// Order uses the assignment count alone; the free-access flag shown in this
					// column does not affect it.
					result = a1 - a2;
				}
				if (!m_bSortAsc) {
					// Flip for descending.
					result = -result;
				}
				return result;
			} else {
				// Elements that are not CPatient compare equal to everything.
				return 0;
			}
		}

		/**
		 * Compare patient IDs which combine a string + an integer number.
		 * For non-parsable IDs falls back to string comparison.
		 *
		 * @param id1 ID 1
		 * @param id2 ID 2
		 * @return Result similar to Comparable.compareTo().
		 */
		private int comparePidWithPrefix(String id1, String id2) {
			// Example: "AB9" and "AB12" parse to ("AB", 9) and ("AB", 12); the prefixes match, so
			// 9 - 12 is negative and AB9 sorts before AB12. IDs that parse to null (null or empty)
			// sort before all others.
			int res = 0;
			PrefixNumericPair pair1 = parse(id1);
			PrefixNumericPair pair2 = parse(id2);
			if (pair1 == null) {
				if (pair2 != null) {
					return -1;
				} else {
					// Both are null
					return 0;
				}
			}
			if (pair2 == null) {
				return 1;
			}

			res = StrTools.safeCompare(pair1.prefix, pair2.prefix);
			if (res == 0) {
				// Same prefix, compare numbers.
				res = pair1.numeric - pair2.numeric;
			}

			return res;
		}

		/**
		 * Take a String and split it into two parts, the String prefix and any
		 * numeric part which follows. <br>
		 * If there is no such pattern it uses the entire String as the prefix.
		 *
		 * @param str String to parse.
		 * @return The prefix and the numeric part, or null for a null or empty String.
		 */
		private PrefixNumericPair parse(String str) {
			// Trace: "AB12x3" has its first digit at 2, leaving "12x3", whose first non-digit is
			// at 2, so the number is "12" and the prefix "AB". "ABC" has no digit, so the prefix
			// is "ABC" with numeric -1. A digit run too long for int fails parseInt and keeps
			// numeric at -1, though the prefix is still split off.
			if ((str == null) || (str.length() == 0)) {
				return null;
			}

			int firstNumericIndex = findFirstIndex(str, true);
			PrefixNumericPair retVal = new PrefixNumericPair();
			if (firstNumericIndex >= 0) {
				String prefixRemoved = str.substring(firstNumericIndex);
				int nextChar = findFirstIndex(prefixRemoved, false);
				String strNumber;
				if (nextChar >= 0) {
					strNumber = prefixRemoved.substring(0, nextChar);
				} else {
					strNumber = prefixRemoved;
				}
				int numVal = -1;
				try {
					numVal = Integer.parseInt(strNumber);
				} catch (NumberFormatException e) {
				}
				retVal.prefix = str.substring(0, firstNumericIndex);
				retVal.numeric = numVal;
			} else {
				// Could not be parsed as [prefix][number], use the String as-is.
				retVal.prefix = str;
				retVal.numeric = -1;
			}

			return retVal;
		}

		/**
		 * Returns the index of the first digit when findDigit is true, or of the first non-digit
		 * when false, and -1 when there is none.
		 */
		private int findFirstIndex(String str, boolean findDigit) {
			StringBuffer buf = new StringBuffer(str);
			for (int i = 0; i < buf.length(); i++) {
				char c = buf.charAt(i);
				if (Character.isDigit(c)) {
					if (findDigit) {
						return i;
					}
				} else {
					if (!findDigit) {
						return i;
					}
				}
			}
			return -1;
		}

		/**
		 * Holder for parse results; numeric -1 marks no usable number, so under the same prefix it
		 * sorts below any parsed non-negative number.
		 */
		private class PrefixNumericPair {
			String prefix = "";
			int numeric = -1;
		}
	}

}
