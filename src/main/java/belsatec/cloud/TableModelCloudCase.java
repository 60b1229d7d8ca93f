/*
 * Shows a list of CCloudCase records as a sortable table whose columns come from a header array of
 * title/visibility rows. The constructor keeps the list, reads two settings and calls
 * createColumns. createColumns matches each title against ResImg labels to fill m_ColNumbers with
 * one COL_ code per header row, and builds ColumnData only for visible rows. getValueAt,
 * setValueAt and the inner comparator all look up that code through m_ColNumbers by column index
 * and read or write the matching CCloudCase field. setData and sortData reorder the shared list in
 * place using m_nSortCol and m_bSortAsc.
 */
package belsatec.cloud;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import solmetra.types.CCloudCase;

public class TableModelCloudCase extends RxTableModel {

	/**
	 * Codes stored in m_ColNumbers start at 1, so a header row whose title matches no label keeps
	 * the array default 0 and matches none of them.
	 */
	private static final int COL_CasePatientName = 1;
	private static final int COL_CaseURL = 2;
	private static final int COL_CaseName = 3;
	private static final int COL_CreateDate = 4;
	private static final int COL_CreateTime = 5;
	private static final int COL_DownloadDate = 6;
	private static final int COL_DownloadTime = 7;
	private static final int COL_CaseStatus = 8;
	private static final int COL_FileSize = 9;
	private static final int COL_Receive_Email = 10;
	private static final int COL_Send_Email = 11; 
	private static final int COL_Notes = 12;
	private static final int COL_CaseFileType = 13;
	private static final int COL_ContainerName = 14;
	private static final int COL_CasePW = 15;
	private static final int COL_EncMethod = 16;
	
	private static final int CW_NAME_PART = 100;
	private static final int CW_ID = 60;
	private static final int CW_DATE = 20;
	private static final int CW_TIME = 20;
	private static final int CW_STATUS = 10;
	private static final int CW_SIZE = 40;

	/**
	 * Maps a header-row index, counting hidden rows as well, to one of the COL_ codes; every
	 * lookup in getValueAt, setValueAt and the comparator goes through it.
	 */
	private int[] m_ColNumbers;
    private int m_PidUsage;
    private int m_PidSorting;


	public TableModelCloudCase(String[][] columnHeaders,ArrayList<CCloudCase> cCaseList){
		// Default sorting: column index 4, descending
		m_nSortCol = 4;
		m_bSortAsc = false;
		this.m_listData = cCaseList;
        // Both values are read from RxSettings with 0 as the default, and nothing else in this
        // class reads them.
        m_PidUsage = RxSettings.getGN(52, 0);
        m_PidSorting = RxSettings.getGN(55, 0);
        createColumns(columnHeaders);
	}

	@Override
	protected void createColumns(String[] defaultColumns) {
	}

	/**
	 * Works in two passes: the first counts rows whose second element is exactly "1" so the
	 * visible array can be sized, and the second fills it. For example, rows {A,"1"}, {B,"0"},
	 * {C,"1"} give m_ColNumbers of length 3 but only two ColumnData entries, for A and C. Each row
	 * needs at least two non-null elements, or equals throws.
	 */
	protected void createColumns(String defaultColumns[][]) {
		int visibleCols = 0;
		for (int n=0;n<defaultColumns.length;n++) {
			if (defaultColumns[n][1].equals("1")) {
				visibleCols++;
			}
		}
		m_ColNumbers = new int[defaultColumns.length];
		ColumnData columns[] = new ColumnData[visibleCols];
		int nWidth = 0;
		int nVisible = 0;
		int nAlign = 0;
		String strTitle = null;
		boolean visible=false;
		for (int n = 0; n < defaultColumns.length; n++) {
      	 	// Every column gets alignment 2. nWidth is not reset per row, so a title matching no
      	 	// label reuses the width of the previous row, or 0 for the first row.
      	 	nAlign = 2;
			strTitle = defaultColumns[n][0];
			visible = defaultColumns[n][1].equals("1");
			if (defaultColumns[n][0].equals(ResImg.L_CloudCasePatientName)) {
				m_ColNumbers[n] = COL_CasePatientName;
				nWidth = 40;
			} else if (defaultColumns[n][0].equals(ResImg.L_CloudCaseURL)) {
				m_ColNumbers[n] = COL_CaseURL;
				nWidth = 100;
			} else if (defaultColumns[n][0].equals(ResImg.L_CloudCaseName)) {
				m_ColNumbers[n] = COL_CaseName;
				nWidth = 100;
			} else if (defaultColumns[n][0].equals(ResImg.L_CloudCaseCreateDate)) {
				m_ColNumbers[n] = COL_CreateDate;
				nWidth = 20;
			} else if (defaultColumns[n][0].equals(ResImg.L_CloudCaseCreateTime)) {
				m_ColNumbers[n] = COL_CreateTime;
				nWidth = 20;
			} else if (defaultColumns[n][0].equals(ResImg.L_CloudCaseDownloadDate)) {
				m_ColNumbers[n] = COL_DownloadDate;
				nWidth = 20;
			} else if (defaultColumns[n][0].equals(ResImg.L_CloudCaseDownloadTime)) {
				m_ColNumbers[n] = COL_DownloadTime;
				nWidth = 20;
			} else if (defaultColumns[n][0].equals(ResImg.L_CloudCaseStatus)) {
				m_ColNumbers[n] = COL_CaseStatus;
				nWidth = 10;
			} else if (defaultColumns[n][0].equals(ResImg.L_CloudCaseFileSize)) {
				m_ColNumbers[n] = COL_FileSize;
				nWidth = 40;
			} else if (defaultColumns[n][0].equals(ResImg.L_CloudCaseReceiverEmail)) {
				m_ColNumbers[n] = COL_Receive_Email;
				nWidth = 100;
			} else if (defaultColumns[n][0].equals(ResImg.L_CloudCaseSenderEmail)) {
				m_ColNumbers[n] = COL_Send_Email;
				nWidth = 100;
			} else if (defaultColumns[n][0].equals(ResImg.L_CloudCaseNotes)) {
				m_ColNumbers[n] = COL_Notes;
				nWidth = 100;
			} else if (defaultColumns[n][0].equals(ResImg.L_CloudCaseFileType)) {
				m_ColNumbers[n] = COL_CaseFileType;
				nWidth = 40;
			}else if (defaultColumns[n][0].equals(ResImg.L_CloudContainerName)) {
				m_ColNumbers[n] = COL_ContainerName;
				nWidth = 100;
			}else if (defaultColumns[n][0].equals(ResImg.L_CloudCasePW)) {
				m_ColNumbers[n] = COL_CasePW;
				nWidth = 100;
			}else if (defaultColumns[n][0].equals("EncMethod")) {
				m_ColNumbers[n] = COL_EncMethod;
				nWidth = 100;
			}
			// columns is sized to the visible count and filled in header order, one entry per
			// visible row.
			if (visible) {
				columns[nVisible++] = new ColumnData(strTitle, nWidth, nAlign);
			}
		}
		m_columns = columns;
	}

	@Override
	public Object getValueAt(int nRow, int nCol) {
		if (m_listData == null){
			System.out.println("(DEBUG)list data NULL");
			return "";
		}
		// nRow must be within the list, otherwise get throws.
		CCloudCase cCase = (CCloudCase) m_listData.get(nRow);
		String str = null;

		if (m_ColNumbers[nCol] == COL_CasePatientName){
			str = cCase.getPatientName();	
		} else if (m_ColNumbers[nCol] == COL_CaseURL){
			str = cCase.getURLpath();
		} else if (m_ColNumbers[nCol] == COL_CaseName){
			str = cCase.getFileName(); 
		} else if (m_ColNumbers[nCol] == COL_CreateDate){
			str = cCase.getCreateDate();
		} else if (m_ColNumbers[nCol] == COL_CreateTime){
			str = cCase.getCreateTime(); 
		} else if (m_ColNumbers[nCol] == COL_DownloadDate){
			str = cCase.getDownloadDate(); 
		} else if (m_ColNumbers[nCol] == COL_DownloadTime){
			str = cCase.getDownloadTime(); 
		} else if (m_ColNumbers[nCol] == COL_CaseStatus){
			str = cCase.getFileStatus(); 
		} else if (m_ColNumbers[nCol] == COL_FileSize){
			str = cCase.getFileSize(); 
		} else if ((m_ColNumbers[nCol] == COL_Receive_Email)|| 
				   (m_ColNumbers[nCol] == COL_Send_Email)) {
			str = cCase.getEmail();
		} else if (m_ColNumbers[nCol] == COL_Notes){
			str = cCase.getCaseDescription(); 
		} else if (m_ColNumbers[nCol] == COL_CaseFileType){
			str = cCase.getFileType(); 
		} else if (m_ColNumbers[nCol] == COL_ContainerName){
			str = cCase.getContainerName(); 
		} else if (m_ColNumbers[nCol] == COL_CasePW){
			str = cCase.getFilePW(); 
		} else if (m_ColNumbers[nCol] == COL_EncMethod){
			str =Integer.toString( cCase.getEncMethod()); 
		}
		return (str != null) ? str : "";
	}

	@Override
	public void setValueAt(Object aVal, int nRow, int nCol) {
		if (aVal == null) {
			return;
		}
		// Every column except file type and encryption method takes the value as the raw string.
		// Those two parse it with Integer.valueOf, which throws on non-numeric text.
		String aValue = (String)aVal;
		CCloudCase cCase = (CCloudCase)m_listData.get(nRow);
		if (m_ColNumbers[nCol] == COL_CasePatientName){
			cCase.setPatientName(aValue);
		} else if (m_ColNumbers[nCol] == COL_CaseURL){
			cCase.setURLpath(aValue);
		} else if (m_ColNumbers[nCol] == COL_CaseName){
			cCase.setFileName(aValue); 
		} else if (m_ColNumbers[nCol] == COL_CaseStatus){
			cCase.setFileStatus(aValue); 
		} else if (m_ColNumbers[nCol] == COL_FileSize){
			cCase.getFileSize(); 
		} else if ((m_ColNumbers[nCol] == COL_Receive_Email)|| 
				   (m_ColNumbers[nCol] == COL_Send_Email)) {
			cCase.setEmail(aValue);
		} else if (m_ColNumbers[nCol] == COL_Notes){
			cCase.setCaseDescription(aValue); 
		} else if (m_ColNumbers[nCol] == COL_CaseFileType){
			cCase.setFileType(Integer.valueOf(aValue)); 
		} else if (m_ColNumbers[nCol] == COL_ContainerName){
			cCase.setContainerName(aValue); 
		} else if (m_ColNumbers[nCol] == COL_CasePW){
			cCase.setFilePW(aValue); 
		} else if (m_ColNumbers[nCol] == COL_EncMethod){
			cCase.setEncMethod(Integer.valueOf(aValue)); 
		} 
	}

	@Override
	public boolean removeRow(Object ob) {
		boolean bRemoved = false;
		return bRemoved;
	}

	@Override
	public void setData(AbstractList data) {
		super.setData(data);
		if (data != null) {
			sortData();
		}
	}

	@Override
	public void sortData() {
		if (m_listData != null && m_listData.size() > 0) {
			Collections.sort(m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc));
		}
	}

	/**
	 * Compares two cases by the field behind the sort column, looked up through the outer
	 * m_ColNumbers, and flips the sign for descending order.
	 */
	private class CCaseComparator implements Comparator {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CCaseComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		@Override
		public int compare(Object o1, Object o2) {
			// Anything that is not a CCloudCase compares as equal, so the stable sort keeps its
			// relative place.
			if (!(o1 instanceof CCloudCase) ||
				!(o2 instanceof CCloudCase)) {
					return 0;
				}
			CCloudCase ccase1 = (CCloudCase) o1;
			CCloudCase ccase2 = (CCloudCase) o2;
			int result = 0;

			if (m_ColNumbers[m_nSortCol] == COL_CasePatientName){
				// The text columns compare ignoring case, with a null field first.
				result = StrTools.safeCompareCI(ccase1.getPatientName(), 
						  ccase2.getPatientName()); 
			} else if (m_ColNumbers[m_nSortCol] == COL_CaseURL){
				result = StrTools.safeCompareCI(ccase1.getURLpath(), 
						  ccase2.getURLpath()); 
			} else if (m_ColNumbers[m_nSortCol] == COL_CaseName){
				result = StrTools.safeCompareCI(ccase1.getFileName(), 
						  ccase2.getFileName());
			} else if (m_ColNumbers[m_nSortCol] == COL_CreateDate){
				// The date column and the time column of the same kind sort alike: by date, then
				// by time on a tie.
				result = compateDateTime(ccase1.getCreateDateInt(), ccase2.getCreateDateInt(),
						ccase1.getCreateTimeInt(), ccase2.getCreateTimeInt());  
			} else if (m_ColNumbers[m_nSortCol] == COL_CreateTime){
				result = compateDateTime(ccase1.getCreateDateInt(), ccase2.getCreateDateInt(),
						ccase1.getCreateTimeInt(), ccase2.getCreateTimeInt());  
			} else if (m_ColNumbers[m_nSortCol] == COL_DownloadDate){
				result = compateDateTime(ccase1.getDownloadDateInt(), ccase2.getDownloadDateInt(),
						ccase1.getDownLoadTimeInt(), ccase2.getDownLoadTimeInt());  
			} else if (m_ColNumbers[m_nSortCol] == COL_DownloadTime){
				result = compateDateTime(ccase1.getDownloadDateInt(), ccase2.getDownloadDateInt(),
						ccase1.getDownLoadTimeInt(), ccase2.getDownLoadTimeInt());  
			} else if (m_ColNumbers[m_nSortCol] == COL_CaseStatus){
				result = StrTools.safeCompareCI(ccase1.getFileStatus(), 
						  ccase2.getFileStatus());
			} else if (m_ColNumbers[m_nSortCol] == COL_FileSize){
				// Sizes are compared as whole numbers, so "9" sorts before "10". A size that is
				// not a decimal integer makes Integer.valueOf throw out of the sort.
				result = compareInt(ccase1.getFileSize().toLowerCase(), 
						  ccase2.getFileSize().toLowerCase());
			} else if ((m_ColNumbers[m_nSortCol] == COL_Receive_Email)|| 
					   (m_ColNumbers[m_nSortCol] == COL_Send_Email)) {
				result = StrTools.safeCompareCI(ccase1.getEmail(), 
						  ccase2.getEmail());
			} else if (m_ColNumbers[m_nSortCol] == COL_Notes){
				result = StrTools.safeCompareCI(ccase1.getCaseDescription(), 
						  ccase2.getCaseDescription());
			} else if (m_ColNumbers[m_nSortCol] == COL_CaseFileType){
				result = StrTools.safeCompareCI(ccase1.getFileType(), 
						  ccase2.getFileType());
			} else if (m_ColNumbers[m_nSortCol] == COL_ContainerName){
				result = StrTools.safeCompareCI(ccase1.getContainerName(), 
						  ccase2.getContainerName());
			} else if (m_ColNumbers[m_nSortCol] == COL_CasePW){
				result = StrTools.safeCompareCI(ccase1.getFilePW(), 
						  ccase2.getFilePW());
			} else if (m_ColNumbers[m_nSortCol] == COL_EncMethod){
				result = StrTools.safeCompare(ccase1.getEncMethod(),ccase2.getEncMethod());
			} 
						
			if (!m_bSortAsc) {
				result = -result;
			}
			return result;
		}
		
		/**
		 * Orders by date and uses the time only when the dates are equal. For example, dates 5 and
		 * 5 with times 3 and 7 give -1, while dates 4 and 5 give -1 whatever the times.
		 */
		private int compateDateTime(int date1,int date2,int time1,int time2){
			int result = 0;
			if (date1 < date2) {
				result =  -1;
			}else if(date1 > date2){
				result =  1;
			}else{
				if (time1 < time2) {
					result =  -1;
				}else if(time1 > time2){
					result =  1;
				}
			}
			return result;
		}
		
		/**
		 * Both strings must parse as int; there is no null or format handling here.
		 */
		private int compareInt(String valStr1,String valStr2){
			int result = 0;
			int val1 = Integer.valueOf(valStr1);
			int val2 = Integer.valueOf(valStr2);
			if (val1 < val2) {
				result =  -1;
			}else if(val1 > val2){
				result =  1;
			}
			return result;
		}
		
		/**
		 * Orders ids by text prefix, then by the number after it. A null or empty id sorts before
		 * any other, and two of them are equal. For example, AB12 and AB3 share prefix AB, so the
		 * result is 12-3=9 and AB3 comes first.
		 */
		private int comparePidWithPrefix(String id1, String id2) {
			int res = 0;
			PrefixNumericPair pair1 = parse(id1);
			PrefixNumericPair pair2 = parse(id2);
			if (pair1 == null) {
				if (pair2 != null)
					return -1;
				else
					return 0;
			} else {
				if (pair2 == null)
					return 1;
			}
			res = StrTools.safeCompare(pair1.prefix, pair2.prefix);
			if (res == 0) {
				res = pair1.numeric - pair2.numeric;
			}
			return res;
		}

		/**
		 * Splits off the text before the first digit and parses the run of digits after it,
		 * ignoring anything that follows. AB12X gives prefix AB and number 12. A string with no
		 * digits keeps the whole string as prefix with -1, and a digit run too long for int also
		 * leaves -1.
		 */
		private PrefixNumericPair parse(String str) {
			if (str == null) {
				return null;
			}
			if (str.length() == 0) {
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
				} catch (NumberFormatException doh) {
				}
				retVal.prefix = str.substring(0, firstNumericIndex);
				retVal.numeric = numVal;
			}else{
				retVal.prefix = str;
				retVal.numeric = -1;
			}
			return retVal;
		}

		/**
		 * Returns the index of the first digit when findDigit is true, or of the first non-digit
		 * when false, and -1 if there is none.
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
					if (findDigit == false) {
						return i;
					}
				}
			}
			return -1;
		}
		
		private class PrefixNumericPair {
			String prefix = "";
			int numeric = -1;
		}
	}
}
