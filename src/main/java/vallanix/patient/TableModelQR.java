/*
 * Adapts a list of CQREntry query results to a Swing table whose columns show patient ID, last
 * name, first name, birth date and image availability. The constructor stores the list, reads the
 * ID display setting and calls createColumns. createColumns matches each supplied header against
 * the known label constants and records a logical column code per view column in m_ColNumbers.
 * getValueAt, removeRow and the sort comparator all read rows from the inherited m_listData and
 * dispatch on m_ColNumbers, so createColumns must run before any cell is read or sorted.
 */
package vallanix.patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import valroro.types.CQREntry;

public class TableModelQR extends RxTableModel {
	private final static int COL_PatientID = 1;
	private final static int COL_LastName = 2;
	private final static int COL_FirstName = 3;
	private final static int COL_BirthDate = 4;
	private final static int COL_ImageStatus = 5;
	
	private final static int CW_PATIENT_ID = 10;
	private final static int CW_NAME = 30;
	private final static int CW_BIRTH_DATE = 20;
	private final static int CW_IMAGE_STATUS = 10;
	
	/**
	 * Maps a view column index to a COL_ constant; a header that matches no label keeps the
	 * default 0, so getValueAt returns an empty string for that column and the comparator treats
	 * its rows as equal.
	 */
	private int[] m_ColNumbers;
	/**
	 * Passed to getDispID both for display and for sorting, so the shown ID and the sort key come
	 * from the same variant.
	 */
	private int m_PidUsage;

	public TableModelQR(String[] columnHeaders, ArrayList<CQREntry> qrList) {
    	super();
    	// The list is kept by reference, so removeRow and sortData change the caller's list in
    	// place.
    	m_listData = qrList;
    	// patient ID usage setting
    	m_PidUsage = RxSettings.getGN(52, 0);
    	createColumns(columnHeaders);
   }

	public Object getValueAt(int nRow, int nCol) {
		if(m_listData == null)
			return "";
		// The row index goes straight to the list, so nRow must lie within 0 to size minus one.
		CQREntry qr = (CQREntry) m_listData.get(nRow);
    	String str = null;
    	if(m_ColNumbers[nCol] == COL_PatientID) {
    		str = qr.getCPatient().getDispID(m_PidUsage);
    	} else if(m_ColNumbers[nCol] == COL_LastName) {
    		str = qr.getCPatient().getLastName();
    	} else if(m_ColNumbers[nCol] == COL_FirstName) {
    		str = qr.getCPatient().getFirstName();
    	} else if(m_ColNumbers[nCol] == COL_BirthDate) {
    		str = qr.getCPatient().getBirthDate();
    	} else if(m_ColNumbers[nCol] == COL_ImageStatus) {
    		str = qr.getImageStatus() ? ResResource.L_AVAILABLE : ResResource.L_NOT_AVAILABLE;
    	} 
		// A null getter result and an unmatched column both render as an empty string.
		return str != null ? str : "";
	}
	
	public boolean removeRow(Object ob) {
		boolean bRemoved = false;
		if(ob instanceof valroro.types.CQREntry && m_listData != null) {
			int nSize = m_listData.size();
			// Rows are matched by person ID rather than object identity, so passing a different
			// CQREntry for the same person still removes the row.
			int nID = ((valroro.types.CQREntry)ob).getCPatient().getPerson().getPersonID();
			CQREntry qr;
			// The loop ends at the first removal, so the indices shifted by List.remove and the
			// stale nSize are never used afterwards.
			for(int n=0 ; !bRemoved && n < nSize ; ++n) {
				qr = (CQREntry) m_listData.get(n);
				if(qr.getCPatient().getPerson().getPersonID() == nID) {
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
    		// Headers are compared with equals against the label constants, so the caller must
    		// pass exactly these strings for a column to receive a code.
    		if(columnHeaders[n].equals(ResourceLabels.L_PersonID)) {
    			m_ColNumbers[n] = COL_PatientID;
    			nWidth = CW_PATIENT_ID;
    		} else if(columnHeaders[n].equals(ResourceLabels.L_LastName)) {
    			m_ColNumbers[n] = COL_LastName;
    			nWidth = CW_NAME;
    		} else if(columnHeaders[n].equals(ResourceLabels.L_FirstName)) {
    			m_ColNumbers[n] = COL_FirstName;
    			nWidth = CW_NAME;
			} else if(columnHeaders[n].equals(ResourceLabels.L_DateOfBirth)) {
    			m_ColNumbers[n] = COL_BirthDate;
    			nWidth = CW_BIRTH_DATE;
			} else if(columnHeaders[n].equals(ResResource.L_IMAGE_STATUS)) {
    			m_ColNumbers[n] = COL_ImageStatus;
    			nWidth = CW_IMAGE_STATUS;
			}
    		columns[n] = new ColumnData(strTitle, nWidth, nAlign);
    	}
		m_columns = columns;
    }

    /*****************************************************************************
     ** Sorting
     *****************************************************************************/
	
    public void sortData() {
    	if(m_listData == null || m_listData.size() <= 0) {
    		return;
    	}
    	// Collections.sort is stable, so rows with equal keys keep their previous relative order
    	// and an earlier sort acts as a secondary key.
    	Collections.sort(m_listData, new DicomQRModelComparator(m_nSortCol, m_bSortAsc));
    }


	/**
	 * Compares two CQREntry rows by the column captured at construction, reading the outer
	 * m_ColNumbers and m_PidUsage to pick and build the key.
	 */
	private class DicomQRModelComparator implements Comparator {
		protected int   m_nSortCol;
		protected boolean m_bSortAsc;

		public DicomQRModelComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		public int compare(Object o1, Object o2) {
			if(o1 instanceof CQREntry && o2 instanceof CQREntry) {
				CQREntry qr1 = (CQREntry)o1;
				CQREntry qr2 = (CQREntry)o2;
				int result = 0;
				if(m_ColNumbers[m_nSortCol] == COL_PatientID) {
					result = StrTools.safeCompare(qr1.getCPatient().getDispID(m_PidUsage), qr2.getCPatient().getDispID(m_PidUsage));
				} else if(m_ColNumbers[m_nSortCol] == COL_LastName) {
					result = StrTools.safeCompare(qr1.getCPatient().getLastName(), qr2.getCPatient().getLastName());
				} else if(m_ColNumbers[m_nSortCol] == COL_FirstName) {
					result = StrTools.safeCompare(qr1.getCPatient().getFirstName(), qr2.getCPatient().getFirstName());
				} else if(m_ColNumbers[m_nSortCol] == COL_BirthDate) {
					// Birth dates are ints ordered by subtraction; for 5 against 3 the result is
					// 2, so the first entry sorts after the second.
					result = qr1.getCPatient().getPerson().getDateOfBirth() - qr2.getCPatient().getPerson().getDateOfBirth();
				} else if(m_ColNumbers[m_nSortCol] == COL_ImageStatus) {
					// Boolean.compare orders false before true, so entries without available
					// images come first in ascending order.
					result = Boolean.compare(qr1.getImageStatus(), qr2.getImageStatus());
				}
				if(!m_bSortAsc) {
					// Descending order is produced by negating the ascending result.
					result = -result;
				}
				return result; 
			} else 
				return 0;
		}
	}
	
}
