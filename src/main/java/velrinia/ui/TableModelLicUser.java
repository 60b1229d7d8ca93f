/*
 * Table model for license users, where each row is a LicUser or a CLicUser wrapping one.
 * createColumns maps header labels to column ids in m_colNumbers, which getValueAt, removeRow and
 * the comparator index by view column. setData stores the list and sorts it in place by the base
 * class's current sort column and direction.
 */
package velrinia.ui;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;
import velrinia.res.LicLabels;

import obrera.types.CLicUser;
import obrera.typesg.LicUser;

public class TableModelLicUser extends RxTableModel
{
	// columns
	private static final int COL_UserID      = 1;
	private static final int COL_FirstName   = 2;
	private static final int COL_LastName    = 3;
	private static final int COL_Username    = 4;

	private static final int CW_UserID = 80;
	private static final int CW_FirstName = 80;
	private static final int CW_LastName = 80;
	private static final int CW_Username = 80;

	/**
	 * Column id per view column; ids start at 1, so 0 marks a header that matched no known label.
	 */
	private int[] m_colNumbers;
	
	private String[] m_ColumnHeaders = {
			LicLabels.L_UserID,
			LicLabels.L_FirstName,
			LicLabels.L_LastName,
			LicLabels.L_Username};


	public TableModelLicUser () {
		super();
		createColumns(m_ColumnHeaders);
	}

	/**
	 * Uses licenses as the row list and builds columns from the given headers, which may be any
	 * subset or order of the four labels.
	 */
	public TableModelLicUser(
			String[] columnHeaders, LinkedList licenses) {
		super();
		m_listData = licenses;
		createColumns(columnHeaders);
	}

	protected void createColumns(String[] columnHeaders)
	{
		m_colNumbers = new int[columnHeaders.length];
		RxTableModel.ColumnData columns[] = new RxTableModel.ColumnData[columnHeaders.length];

		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;

		for (int n=0; n<columnHeaders.length; n++)
		{
			// An unmatched header keeps id 0 and the width left from the previous header, or 0 if
			// it comes first.
			nAlign = JLabel.LEFT;
			strTitle = columnHeaders[n];

			if (columnHeaders[n].equals(LicLabels.L_UserID))
			{
				m_colNumbers[n] = COL_UserID;
				nWidth = CW_UserID;
			} 
			else if(columnHeaders[n].equals(LicLabels.L_FirstName))
			{
				m_colNumbers[n] = COL_FirstName;
				nWidth = CW_FirstName;
			}
			else if(columnHeaders[n].equals(LicLabels.L_LastName))
			{
				m_colNumbers[n] = COL_LastName;
				nWidth = CW_LastName;
			}
			else if(columnHeaders[n].equals(LicLabels.L_Username))
			{
				m_colNumbers[n] = COL_Username;
				nWidth = CW_Username;
			}

			columns[n] = new RxTableModel.ColumnData(strTitle, nWidth, nAlign);
		}

		m_columns = columns;
	}

	/**
	 * A null list, a null field or a column with id 0 all yield empty text.
	 */
	public Object getValueAt (int rowIndex, int columnIndex)
	{
		if (m_listData==null)
			return "";

		Object obj = (Object)m_listData.get(rowIndex);
		LicUser item;
		if (m_listData.get(rowIndex) instanceof CLicUser) {
			item = ((CLicUser)obj).getUser();
		} else {
			item = (LicUser)obj;
		}
		String str = null;

		if (m_colNumbers[columnIndex] == COL_UserID) {
			
			str = Integer.toString(item.getUserID());
			
		} else if (m_colNumbers[columnIndex] == COL_FirstName) {
			
			str = item.getFirstName();
			
		} else if (m_colNumbers[columnIndex] == COL_LastName) {

			str = item.getLastName();
			
		} else if (m_colNumbers[columnIndex] == COL_Username) {

			str = item.getUsername();

		}
		
		return str != null ? str : "";
	}

	/**
	 * Removes the first row whose user ID matches object's and reports whether one went. Rows are
	 * cast by the argument's type, so a CLicUser argument expects CLicUser rows; arguments of
	 * other types return false.
	 */
	public boolean removeRow (Object object)
	{
		boolean bRemoved = false;
		if (m_listData != null) {
			int nSize = m_listData.size();
			LicUser company;
			int nID;

			if (object instanceof CLicUser) {
				nID = ((CLicUser)object).getUserID();
			} 
			else if (object instanceof LicUser) {
				nID = ((LicUser)object).getUserID();
			}
			else return false;

			// The loop stops after one removal, so the size read before it stays valid.
			for (int n=0; !bRemoved && n<nSize; n++)
			{
				if (object instanceof CLicUser) {
					company = ((CLicUser)m_listData.get(n)).getUser();
				} 
				else {
					company = (LicUser)m_listData.get(n);
				}
				if (company.getUserID() == nID)
				{
					m_listData.remove(n);
					bRemoved = true;
				}
			}
		}
		return bRemoved;
	}
	
	public void setData (AbstractList data) {
		super.setData(data);
		sortData();
	}

	/**
	 * The comparator reads m_nSortCol through m_colNumbers, so it is a view column index.
	 */
	public void sortData () {
		if (m_listData != null && m_listData.size() > 0)
			Collections.sort(m_listData, new LicUserComparator(m_nSortCol, m_bSortAsc));
	}
	
	private class LicUserComparator implements Comparator
	{
		protected int     m_nSortCol;
		protected boolean m_bSortAsc;

		public LicUserComparator(int nSortCol, boolean bSortAsc)
		{
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		public int compare(Object o1, Object o2)
		{
			// Pairs where either side is neither type, or the sides differ in type, compare as
			// equal.
			if (!(o1 instanceof LicUser) && !(o1 instanceof CLicUser) || 
					!(o2 instanceof LicUser) && !(o2 instanceof CLicUser))
				return 0;
			LicUser item1, item2;
			if (o1 instanceof CLicUser && o2 instanceof CLicUser) {
				item1 = ((CLicUser)o1).getUser();
				item2 = ((CLicUser)o2).getUser();
			} 
			else if (o1 instanceof LicUser && o2 instanceof LicUser) {
				item1 = (LicUser)o1;
				item2 = (LicUser)o2;
			} 
			else
				return 0;

			int result = 0;

			if (m_colNumbers[m_nSortCol] == COL_UserID) {
				
				// Subtracting IDs could overflow for IDs far apart in sign. Text columns sort
				// null names first.
				result = item1.getUserID() - item2.getUserID();
				
			} else if (m_colNumbers[m_nSortCol] == COL_FirstName) {
				
				result = StrTools.safeCompare(item1.getFirstName(), item2.getFirstName());
				
			} else if (m_colNumbers[m_nSortCol] == COL_LastName) {
				
				result = StrTools.safeCompare(item1.getLastName(), item2.getLastName());
				
			} else if (m_colNumbers[m_nSortCol] == COL_Username) {
				
				result = StrTools.safeCompare(item1.getUsername(), item2.getUsername());
			}

			// Descending order negates the result: IDs 3 and 7 give -4 ascending and 4 descending.
			if (!m_bSortAsc) result = -result;
			return result;
		}
	}
}
