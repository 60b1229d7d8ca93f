/*
 * Adapts a list of CQRStudyEntry study query results to a Swing table with date, time, accession
 * number and study UID columns. The constructor keeps the list and calls createColumns, which maps
 * each header string to a COL_ code in m_ColNumbers. getValueAt, removeRow and the nested
 * comparator read rows from the inherited m_listData and dispatch on that array. Sorting goes
 * through sortData, which builds a comparator from the inherited sort column and direction.
 */
package vallanix.patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.StrTools;

import valroro.types.CQRStudyEntry;

public class TableModelQRStudy extends RxTableModel {
	private final static int COL_Date = 1;
	private final static int COL_Time = 2;
	private final static int COL_AccessionNumber = 3;
	private final static int COL_StudyUID = 4;
	
	private final static int CW_DATE = 10;
	private final static int CW_TIME = 10;
	private final static int CW_ACCESSION_NUMBER = 20;
	private final static int CW_STUDY_UID = 20;
	
	/**
	 * Maps a view column index to a COL_ code; a header that matches no label leaves 0, which
	 * renders as an empty cell and compares as equal.
	 */
	private int[] m_ColNumbers;
	
	public TableModelQRStudy(String[] columnHeaders, ArrayList<CQRStudyEntry> qrList) {
    	super();
    	// Kept by reference, so removeRow and sortData modify the caller's list.
    	m_listData = qrList;
    	createColumns(columnHeaders);
   }

	public Object getValueAt(int nRow, int nCol) {
		if(m_listData == null)
			return "";
		CQRStudyEntry study = (CQRStudyEntry) m_listData.get(nRow);
    	String str = null;
    	if(m_ColNumbers[nCol] == COL_Date) {
    		// Date and time are numeric, as the comparator subtracts them, so String.valueOf
    		// renders their digits directly.
    		str = String.valueOf(study.getDate());
    	} else if(m_ColNumbers[nCol] == COL_Time) {
    		str = String.valueOf(study.getTime());
    	} else if(m_ColNumbers[nCol] == COL_AccessionNumber) {
    		str = String.valueOf(study.getAccessionNumber());
    	} else if(m_ColNumbers[nCol] == COL_StudyUID) {
    		str = String.valueOf(study.getStudyUID());
    	} 
		return str != null ? str : "";
	}
		
	public boolean removeRow(Object ob) {
		boolean bRemoved = false;
		if(ob instanceof CQRStudyEntry && m_listData != null) {
			int nSize = m_listData.size();
			// Rows are matched by study UID with equals; the first matching row is removed and the
			// loop then ends, so the index shift caused by remove does not matter.
			String uid = ((CQRStudyEntry)ob).getStudyUID();
			CQRStudyEntry study;
			for(int n=0 ; !bRemoved && n < nSize ; ++n) {
				study = (CQRStudyEntry) m_listData.get(n);
				if(study.getStudyUID().equals(uid)) {
					m_listData.remove(n);
					bRemoved = true;
				}
			}
		}
		return bRemoved;
	}

	protected void createColumns(String[] columnHeaders) {
		m_ColNumbers = new int[columnHeaders.length];
		ColumnData[] columns = new ColumnData[columnHeaders.length];
    	int nWidth = 0;
    	int nAlign = 0;
    	String strTitle = null;
    	for(int n=0 ; n < columnHeaders.length ; ++n) {
    		nAlign = SwingConstants.LEFT;
    		strTitle = columnHeaders[n];
    		// Header strings are compared with equals against the resource label constants, and
    		// the title shown is the header as given.
    		if(columnHeaders[n].equals(ResResource.L_DATE)) {
    			m_ColNumbers[n] = COL_Date;
    			nWidth = CW_DATE;
    		} else if(columnHeaders[n].equals(ResResource.L_TIME)) {
    			m_ColNumbers[n] = COL_Time;
    			nWidth = CW_TIME;
    		} else if(columnHeaders[n].equals(RxText.L_ACCESSION_NUMBER)) {
    			m_ColNumbers[n] = COL_AccessionNumber;
    			nWidth = CW_ACCESSION_NUMBER;
			} else if(columnHeaders[n].equals(ResResource.L_STUDY_INSTANCE_UID)) {
    			m_ColNumbers[n] = COL_StudyUID;
    			nWidth = CW_STUDY_UID;
			}
    		columns[n] = new ColumnData(strTitle, nWidth, nAlign);
    	}
		m_columns = columns;
    }


    public void sortData() {
    	// A null or empty list has nothing to sort.
    	if(m_listData == null || m_listData.size() <= 0) {
    		return;
    	}
    	// A new comparator captures the current sort column and direction on each call, so changes
    	// to them take effect at the next sortData.
    	Collections.sort(m_listData, new DicomQRStudyModelComparator(m_nSortCol, m_bSortAsc));
    }


	private class DicomQRStudyModelComparator implements Comparator {
		protected int   m_nSortCol;
		protected boolean m_bSortAsc;

		public DicomQRStudyModelComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		public int compare(Object o1, Object o2) {
			if(o1 instanceof valroro.types.CQRStudyEntry && o2 instanceof valroro.types.CQRStudyEntry) {
				CQRStudyEntry study1 = (CQRStudyEntry)o1;
				CQRStudyEntry study2 = (CQRStudyEntry)o2;
				int result = 0;
				if(m_ColNumbers[m_nSortCol] == COL_Date) {
					// Numeric keys are ordered by subtraction; for a date of 3 against 5 the
					// result is -2, so the first study sorts earlier.
					result = study1.getDate() - study2.getDate();
				} else if(m_ColNumbers[m_nSortCol] == COL_Time) {
					result = study1.getTime() - study2.getTime();
				} else if(m_ColNumbers[m_nSortCol] == COL_AccessionNumber) {
					// String keys go through StrTools.safeCompare rather than calling compareTo
					// directly.
					result = StrTools.safeCompare(study1.getAccessionNumber(), study2.getAccessionNumber());
				} else if(m_ColNumbers[m_nSortCol] == COL_StudyUID) {
					result = StrTools.safeCompare(study1.getStudyUID(), study2.getStudyUID());
				}
				if(!m_bSortAsc) {
					// Negation turns the ascending result into descending order.
					result = -result;
				}
				return result; 
			} else 
				return 0;
		}
	}

}
