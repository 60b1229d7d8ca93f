/*
 * Presents the change history of licences as a Swing table model in which each displayed row is a
 * CLicense. A row shows who updated the licence and when, its licence fields and its licensed
 * features. createColumns maps each header label to a logical column number in m_colNumbers, with
 * a width and a title, and getValueAt uses that number to build the cell text. setData installs
 * new rows and re-sorts them, but the comparator orders only by update date and then update time;
 * the inherited ascending flag just reverses that order. removeRow deletes the first row whose
 * licence ID matches.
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
import obrera.types.LicensedFeature;
import obrera.typesg.LicUser;
import obrera.typesg.License;

public class TableModelLicenseHistory extends RxTableModel
{
	/**
	 * IDs start at 1, so the default 0 left for an unmatched header selects no branch in
	 * getValueAt and the cell stays empty.
	 */
	private static final int COL_UpdatedDate = 1;
	private static final int COL_UpdatedBy = 2;
	private static final int COL_OrderNumber = 3;
	private static final int COL_SerialNumber = 4;
	private static final int COL_Name = 5;
	private static final int COL_Dealer = 6;
	private static final int COL_ExpiryDate = 7;
	private static final int COL_NumberUsers = 8;
	private static final int COL_VersionNumber = 9;
	private static final int COL_Comments = 10;
	private static final int COL_Modules = 11;

	private static final int CW_UpdatedDate = 25;
	private static final int CW_UpdatedBy = 15;
	private static final int CW_OrderNumber = 15;
	private static final int CW_SerialNumber = 15;
	private static final int CW_Name = 5;
	private static final int CW_Dealer = 5;
	private static final int CW_ExpiryDate = 1;
	private static final int CW_NumberUsers = 1;
	private static final int CW_VersionNumber = 5;
	private static final int CW_Comments = 5;
	private static final int CW_Modules = 450;

	private int[] m_colNumbers;
	
	private String[] m_ColumnHeaders = {
			LicLabels.L_UpdatedDate,
			LicLabels.L_UpdatedBy,
			LicLabels.L_OrderNumber,
			LicLabels.L_SerialNumber,
			LicLabels.L_Name,
			LicLabels.L_Dealer,
			LicLabels.L_ExpiryDate,
			LicLabels.L_NumberUsers,
			LicLabels.L_LicenseVersion,
			LicLabels.L_Comments,
			LicResource.L_SupportedFeatures,
			};


	public TableModelLicenseHistory() {
		createColumns(m_ColumnHeaders);
	} // TableModelLicenseHistory		
	
	/**
	 * Takes the list as given without sorting; only setData sorts.
	 */
	public TableModelLicenseHistory(String[] columnHeaders, LinkedList licenses) {
		m_listData = licenses;
		createColumns(columnHeaders);
	} // TableModelLicenseHistory
	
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

			if (columnHeaders[n].equals(LicLabels.L_UpdatedDate)) {
				m_colNumbers[n] = COL_UpdatedDate;
				nWidth = CW_UpdatedDate;
			} // if
			else if (columnHeaders[n].equals(LicLabels.L_UpdatedBy)) {
				m_colNumbers[n] = COL_UpdatedBy;
				nWidth = CW_UpdatedBy;
			} // if
			else if (columnHeaders[n].equals(LicLabels.L_OrderNumber)) {
				m_colNumbers[n] = COL_OrderNumber;
				nWidth = CW_OrderNumber;
			} // if
			else if (columnHeaders[n].equals(LicLabels.L_SerialNumber)) {
				m_colNumbers[n] = COL_SerialNumber;
				nWidth = CW_SerialNumber;
			} // if
			else if (columnHeaders[n].equals(LicLabels.L_Name)) {
				m_colNumbers[n] = COL_Name;
				nWidth = CW_Name;
				// Only the name title gets the end-user prefix; the users column below takes its
				// title from LicResource.
				strTitle = LicResource.L_EndUser + " " + LicLabels.L_Name;
			} // if
			else if (columnHeaders[n].equals(LicLabels.L_Dealer)) {
				m_colNumbers[n] = COL_Dealer;
				nWidth = CW_Dealer;
			} // if
			else if (columnHeaders[n].equals(LicLabels.L_ExpiryDate)) {
				m_colNumbers[n] = COL_ExpiryDate;
				nWidth = CW_ExpiryDate;
			} // if
			else if (columnHeaders[n].equals(LicLabels.L_NumberUsers)) {
				m_colNumbers[n] = COL_NumberUsers;
				strTitle = LicResource.L_NumberUsers;
				nWidth = CW_NumberUsers;
			} // if
			else if (columnHeaders[n].equals(LicLabels.L_LicenseVersion)) {
				m_colNumbers[n] = COL_VersionNumber;
				strTitle = LicLabels.L_LicenseVersion;
				nWidth = CW_VersionNumber;
			} // if
			
			else if (columnHeaders[n].equals(LicLabels.L_Comments)) {
				m_colNumbers[n] = COL_Comments;
				nWidth = CW_Comments;
			} // if
			else if (columnHeaders[n].equals(LicResource.L_SupportedFeatures)) {
				m_colNumbers[n] = COL_Modules;
				nWidth = CW_Modules;
			} // if
			
			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		} // for
		
		m_columns = columns;
	} // createColumns

    public Object getValueAt(int rowIndex, int columnIndex) {
    	if (m_listData != null) {

    		// Rows are cast straight to CLicense, so this method needs CLicense entries, unlike
    		// removeRow and the comparator, which also accept plain License rows.
    		CLicense	item = (CLicense) m_listData.get(rowIndex);

    		String str = null;

    		if (m_colNumbers[columnIndex]  == COL_UpdatedDate) {
        		// Date and time are formatted separately by RxTimeTools and joined with a space.
        		str = 	RxTimeTools.formatDate(item.getLicense().getUpdatedDate()) + 
        				" " + 
        				RxTimeTools.formatTime(item.getLicense().getUpdatedTime());
    		} // if
    		
    		// This test and the one before it are separate ifs rather than part of the chain that
    		// starts at the order number. Each leaves str unchanged when its column does not
    		// match.
    		if (m_colNumbers[columnIndex]  == COL_UpdatedBy) {
    			LicUser user = item.getLicUser();
    			// Without a loaded LicUser, the numeric updatedBy ID from the licence is shown
    			// instead of a name.
    			if (user != null) {
    				str = user.getFirstName() + " " + user.getLastName();
    			} // if
    			else {
    				str = Integer.toString(item.getLicense().getUpdatedBy());
    			} // else if
   			
    		} // if
    		if (m_colNumbers[columnIndex]  == COL_OrderNumber) {
    			str = item.getLicense().getOrderNumber();
    		} // if
    		else if (m_colNumbers[columnIndex] == COL_Name) {
    			str = item.getLicense().getName();
    		} // if
    		else if (m_colNumbers[columnIndex] == COL_SerialNumber) {
    			str = item.getLicense().getSerialNumber();
    		} // if
    		else if (m_colNumbers[columnIndex] == COL_Dealer) {
    			str = item.getLicense().getDealer();
    		} // if
    		
    		else if (m_colNumbers[columnIndex] == COL_ExpiryDate) {
    			int date = item.getLicense().getExpiryDate();
    			// A zero expiry date or zero user count shows blank; the version is printed even
    			// when it is 0.
    			if (date == 0) {
    				str = "";
    			} // if
    			else {
    				str = RxTimeTools.formatDate(date);
    			} // else
    		} // if
    		else if (m_colNumbers[columnIndex] == COL_NumberUsers) {
    			int number = item.getLicense().getNumberUsers();
    			if (number == 0) {
    				str = "";
    			} // if
    			else {
    				str = Integer.toString(number);
    			} // else
   			
    		} // if
    		else if (m_colNumbers[columnIndex] == COL_VersionNumber) {
    			int number = item.getLicense().getVersion();
				str = Integer.toString(number);
    		} // if
    		
    		else if (m_colNumbers[columnIndex] == COL_Comments) {
    			str = item.getLicense().getComments();
    		} // if
    		else if (m_colNumbers[columnIndex] == COL_Modules) {
    			LinkedList<LicensedFeature> modules = item.getLicensedFeatures();
				
    			// An empty feature list leaves str null, which becomes empty text below.
    			if (modules.size() != 0) {
					StringBuffer buf = new StringBuffer();
					
					boolean first = true;
					// The first code is preceded by a space and each later code by ", ". A
					// positive user count adds "(n) " after its code, so codes X with 0 users and
					// Y with 3 users give " X, Y(3) ".
					for (LicensedFeature feature : modules) {
						if (first) {
							buf.append(" " + feature.getFeatureCode());
							first = false;
						} // if
						else {
							buf.append(", " + feature.getFeatureCode());
						}
                        if (feature.getNumberUsers() > 0) {
                            buf.append("(" + feature.getNumberUsers() +") ");
                        }
					} // for
					str = buf.toString();
				} // if
    		} // if
    		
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
			
			// Only CLicense and License arguments are looked up; any other argument returns false
			// without touching the list.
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
			
			for (int n=0; !bRemoved && n<nSize; n++) {
				License	item;
				// List items are unwrapped according to the argument's type, so they must be the
				// same kind of object as the argument. The scan stops at the first ID match.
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
			// m_nSortCol is passed in, but compare never reads it, so the chosen column does not
			// change the order here.
			Collections.sort(m_listData, new LicenseComparator(m_nSortCol, m_bSortAsc));
		} // if
			
	} // sortData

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
			
			// A mixed CLicense and License pair returns 0, so the stable sort keeps those two rows
			// in their existing relative order.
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

			// Always ordered by update date and time, newest first
			result = item2.getUpdatedDate() - item1.getUpdatedDate();
			// Time breaks ties on the same date. With dates 10 for item1 and 12 for item2, result
			// is 2, so item1 sorts after the newer item2.
			if (result == 0) {
				result = item2.getUpdatedTime() - item1.getUpdatedTime();
			} // if
						
			// When m_bSortAsc is false the result is negated, so the oldest update comes first.
			if (!m_bSortAsc) {
				result = -result;
			} // if
			
			return (result);
		} // compare

	} // LicenseComparator
} // TableModelLicenseHistory
