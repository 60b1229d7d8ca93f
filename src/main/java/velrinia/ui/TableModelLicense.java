/*
 * Shows licences as a Swing table model whose rows may be plain License objects or CLicense
 * wrappers; for a wrapper, getLicense supplies the License. createColumns turns each header label
 * into a logical column number stored in m_colNumbers, together with a width and a display title.
 * getValueAt and LicenseComparator both look up that number to decide which field to render or
 * compare. setData installs new rows and re-sorts them by the inherited sort column and direction,
 * while removeRow deletes a row by licence ID. The default header array puts the version label
 * before the comments label, so on-screen positions follow that array rather than the COL_
 * numbering.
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

import ralradex.tools.RxTimeTools;

import obrera.types.CLicense;
import obrera.types.LicenseConstants;
import obrera.typesg.License;

public class TableModelLicense extends RxTableModel
{
	/**
	 * Logical IDs start at 1. The 0 left in m_colNumbers for an unrecognised header therefore
	 * matches none of them, and that column shows empty text.
	 */
	private static final int COL_Software = 1;
	private static final int COL_OrderNumber = 2;
	private static final int COL_SerialNumber = 3;
	private static final int COL_Name = 4;
	private static final int COL_Email = 5;
	private static final int COL_Dealer = 6;
	private static final int COL_Country = 7;
	private static final int COL_ExpiryDate = 8;
	private static final int COL_NumberUsers = 9;
	private static final int COL_Comments = 10;
	private static final int COL_LicenseVersion = 11;

	private static final int CW_Software = 10;
	private static final int CW_OrderNumber = 15;
	private static final int CW_SerialNumber = 15;
	private static final int CW_Name = 60;
	private static final int CW_Email = 60;
	private static final int CW_Dealer = 60;
	private static final int CW_Country = 5;
	private static final int CW_ExpiryDate = 10;
	private static final int CW_NumberUsers = 5;
	private static final int CW_Comments = 60;
	private static final int CW_LicenseVersion = 5;

	/**
	 * Filled by createColumns and read by getValueAt and the comparator to turn a visible column
	 * index into a COL_ value.
	 */
	private int[] m_colNumbers;
	
	private String[] m_ColumnHeaders = {
			LicLabels.L_SoftwareID,
			LicLabels.L_OrderNumber,
			LicLabels.L_SerialNumber,
			LicLabels.L_Name,
			LicLabels.L_Email,
			LicLabels.L_Dealer,
			LicLabels.L_Country,
			LicLabels.L_ExpiryDate,
			LicLabels.L_NumberUsers,
			LicLabels.L_LicenseVersion,
			LicLabels.L_Comments,
			};


	public TableModelLicense() {
		createColumns(m_ColumnHeaders);
	} // TableModelLicense		
	
	/**
	 * Uses the given list directly and leaves it unsorted; only setData sorts.
	 */
	public TableModelLicense(String[] columnHeaders, LinkedList licenses) {
		m_listData = licenses;
		createColumns(columnHeaders);
	} // TableModelLicense
	
	protected void createColumns(String[] columnHeaders)
	{
		m_colNumbers = new int[columnHeaders.length];
		
		ColumnData columns[] = new ColumnData[columnHeaders.length];
		
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		
		// nWidth is not reset for each header, so a header that matches nothing reuses the width
		// of the column before it.
		for (int n=0; n < columnHeaders.length; n++) {
			nAlign = SwingConstants.LEFT;
			strTitle = columnHeaders[n];
			
			// The software and order-number tests stand alone, outside the else-if chain that
			// starts at the serial number, so that chain is still evaluated for those headers.
			if (columnHeaders[n].equals(LicLabels.L_SoftwareID)) {
				m_colNumbers[n] = COL_Software;
				nWidth = CW_Software;
			} // if
			
			if (columnHeaders[n].equals(LicLabels.L_OrderNumber)) {
				m_colNumbers[n] = COL_OrderNumber;
				nWidth = CW_OrderNumber;
			} // if
			
			if (columnHeaders[n].equals(LicLabels.L_SerialNumber)) {
				m_colNumbers[n] = COL_SerialNumber;
				nWidth = CW_SerialNumber;
			} // if
			else if (columnHeaders[n].equals(LicLabels.L_Name)) {
				m_colNumbers[n] = COL_Name;
				nWidth = CW_Name;
				// The name and email titles get the end-user label and a space as a prefix, so the
				// shown header differs from the label used for matching.
				strTitle = LicResource.L_EndUser + " " + LicLabels.L_Name;
			} // if
			
			else if (columnHeaders[n].equals(LicLabels.L_Email)) {
				m_colNumbers[n] = COL_Email;
				nWidth = CW_Email;
				strTitle = LicResource.L_EndUser + " " + LicLabels.L_Email;
			} // if
			
			else if (columnHeaders[n].equals(LicLabels.L_Dealer)) {
				m_colNumbers[n] = COL_Dealer;
				nWidth = CW_Dealer;
			} // if
			
			else if (columnHeaders[n].equals(LicLabels.L_Country)) {
				m_colNumbers[n] = COL_Country;
				nWidth = CW_Country;
			} // if
			else if (columnHeaders[n].equals(LicLabels.L_ExpiryDate)) {
				m_colNumbers[n] = COL_ExpiryDate;
				nWidth = CW_ExpiryDate;
			} // if
			else if (columnHeaders[n].equals(LicLabels.L_NumberUsers)) {
				m_colNumbers[n] = COL_NumberUsers;
				// The users column takes its title from LicResource instead of the header label.
				strTitle = LicResource.L_NumberUsers;
				nWidth = CW_NumberUsers;
			} // if
			else if (columnHeaders[n].equals(LicLabels.L_Comments)) {
				m_colNumbers[n] = COL_Comments;
				nWidth = CW_Comments;
			} // if
			else if (columnHeaders[n].equals(LicLabels.L_LicenseVersion)) {
				m_colNumbers[n] = COL_LicenseVersion;
				nWidth = CW_LicenseVersion;
			} // if
			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		} // for
		
		m_columns = columns;
	} // createColumns

    public Object getValueAt(int rowIndex, int columnIndex) {
    	if (m_listData != null) {

    		License	item; 
    		// A CLicense row is unwrapped to its License so every branch below reads the same
    		// type.
    		if (m_listData.get(rowIndex) instanceof CLicense) {
    			item = ((CLicense) m_listData.get(rowIndex)).getLicense();
    		} // if
    		else {
    			item = (License) m_listData.get(rowIndex);
    		} // else
    			
    		String str = null;

    		if (m_colNumbers[columnIndex]  == COL_Software) {
    			// The software ID is used directly as an index into SOFTWARE_ARRAY.
    			str = LicenseConstants.SOFTWARE_ARRAY[item.getSoftwareID()];
    		} // if

    		else if (m_colNumbers[columnIndex]  == COL_OrderNumber) {
    			str = item.getOrderNumber();
    		} // if
    		
    		else if (m_colNumbers[columnIndex]  == COL_SerialNumber) {
    			str = item.getSerialNumber();
    		} // if
    		else if (m_colNumbers[columnIndex] == COL_Name) {
    			str = item.getName();
    		} // if
    		else if (m_colNumbers[columnIndex] == COL_Email) {
    			str = item.getEmail();
    		} // if
    		else if (m_colNumbers[columnIndex] == COL_Dealer) {
    			str = item.getDealer();
    		} // if
    		
    		else if (m_colNumbers[columnIndex] == COL_Country) {
    			str = "";
    			if (item != null) {
    				if (item.getCountry() != null) {
        				str = item.getCountry();
    				} // if
    			} // if
    		} // if
    		
    		else if (m_colNumbers[columnIndex] == COL_ExpiryDate) {
    			int date = item.getExpiryDate();
    			// An expiry date of 0 shows blank; any other value is formatted by
    			// RxTimeTools.formatDate.
    			if (date == 0) {
    				str = "";
    			} // if
    			else {
    				str = RxTimeTools.formatDate(date);
    			} // else
    		} // if
    		else if (m_colNumbers[columnIndex] == COL_NumberUsers) {
    			int number = item.getNumberUsers();
    			// A user count of 0 also shows blank, whereas the version is printed even when it
    			// is 0.
    			if (number == 0) {
    				str = "";
    			} // if
    			else {
    				str = Integer.toString(number);
    			} // else
   			
    		} // if
    		else if (m_colNumbers[columnIndex] == COL_LicenseVersion) {
    			str = Integer.toString(item.getVersion());
    		} // if
    		
    		else if (m_colNumbers[columnIndex] == COL_Comments) {
    			str = item.getComments();
    		} // if
    		// Null field values, and columns with no matching branch, become empty text.
    		return (str != null ? str : "");
    	} // if

    	return "";
    } // getValueAt

	public boolean removeRow(Object object) {
		boolean bRemoved = false;
		int nID = 0;
		
		if (m_listData != null) {
			// Try to find object
			int nSize = m_listData.size();
			
			// The argument's ID is read before the scan. Arguments of any other type leave the
			// list untouched and return false.
			if (object instanceof CLicense) {
				nID = ((CLicense) object).getLicenseID();
			} // if
			else if (object instanceof License) {
    			nID = ((License) object).getLicenseID();
			} // else if
			else {
				// Not a recognised type
				return false;
			}
			
			// The scan stops at the first ID match, so at most one row is removed and no index
			// shifted by remove is read.
			for (int n=0; !bRemoved && n<nSize; n++) {
				
				License	item;
				// Rows are unwrapped according to the argument's type, not their own, so the list
				// must hold the same kind of object as the argument.
				if (object instanceof CLicense) {
					item = ((CLicense) m_listData.get(n)).getLicense();
				} // if
				else {
					item = (License) m_listData.get(n);
				} // else if
				
				if (item.getLicenseID() == nID) {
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
			// A new comparator is built on each call, so it picks up the current inherited sort
			// column and direction.
			Collections.sort(m_listData, new LicenseComparator(m_nSortCol, m_bSortAsc));
		} // if
			
	} // sortData

	/**
	 * This is an inner class so it can read the outer m_colNumbers and turn the sort column index
	 * into a COL_ value.
	 */
	private class LicenseComparator implements Comparator {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public LicenseComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		} // LicenseComparator

		public int compare(Object o1, Object o2) {
			if ((!(o1 instanceof License) && !(o1 instanceof CLicense)) || 
				(!(o2 instanceof License) && !(o2 instanceof CLicense))) {
				return 0;
			} // if
				
			License	item1;
			License	item2;
			
			// A CLicense paired with a plain License falls through to return 0, so only pairs of
			// the same type are ordered.
			if (o1 instanceof CLicense && o2 instanceof CLicense) {
				item1 = ((CLicense) o1).getLicense();
				item2 = ((CLicense) o2).getLicense();
			} // if
			else if  (o1 instanceof License && o2 instanceof License) {
				item1 = (License) o1;
				item2 = (License) o2;
			} // else if
			else {
				return 0;
			} // else
			
			// Default
			int result = 0;

			// Sorting by the software column matches no branch, so result stays 0. Because
			// Collections.sort is stable, those rows keep their existing order.
			if (TableModelLicense.this.m_colNumbers[m_nSortCol] == COL_OrderNumber) {
				result = item1.getOrderNumber().compareTo(item2.getOrderNumber());
			} // if
			
			if (TableModelLicense.this.m_colNumbers[m_nSortCol] == COL_SerialNumber) {
				result = item1.getSerialNumber().compareTo(item2.getSerialNumber());
			} // if
			else if (TableModelLicense.this.m_colNumbers[m_nSortCol] == COL_Name) {
				result = item1.getName().compareTo(item2.getName());
			} // if
			else if (TableModelLicense.this.m_colNumbers[m_nSortCol] == COL_Email) {
				result = item1.getEmail().compareTo(item2.getEmail());
			} // if
			else if (TableModelLicense.this.m_colNumbers[m_nSortCol] == COL_Dealer) {
				result = item1.getDealer().compareTo(item2.getDealer());
			} // if
			
			else if (TableModelLicense.this.m_colNumbers[m_nSortCol] == COL_Country) {
				// Null countries compare as empty strings, so they sort ahead of any non-empty
				// country when ascending.
				String s1 = ""; 
				String s2 = "";
				if (item1 != null && item1.getCountry() != null) {
					s1 = item1.getCountry();
				} // if
				if (item2 != null && item2.getCountry() != null) {
					s2 = item2.getCountry();
				} // if
				result = s1.compareTo(s2);
			} // if
			
			else if (TableModelLicense.this.m_colNumbers[m_nSortCol] == COL_ExpiryDate) {
				// Numeric columns compare by subtraction: expiry values 5 and 9 give -4, so the
				// first row comes earlier when ascending.
				result =  item1.getExpiryDate() - item2.getExpiryDate();
			} // if
			else if (TableModelLicense.this.m_colNumbers[m_nSortCol] == COL_NumberUsers) {
				result =  item1.getNumberUsers() - item2.getNumberUsers();
			} // if
			else if (TableModelLicense.this.m_colNumbers[m_nSortCol] == COL_Comments) {
				result =  item1.getComments().compareTo(item2.getComments());
			} // if
			else if (TableModelLicense.this.m_colNumbers[m_nSortCol] == COL_LicenseVersion) {
				result =  item1.getVersion() - item2.getVersion();
			} // if
			
			if (!m_bSortAsc) {
				result = -result;
			} // if
			
			return (result);
		} // compare

	} // LicenseComparator
} // TableModelLicense
