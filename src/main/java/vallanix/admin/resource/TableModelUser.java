/*
 * Shows a list of CUser objects as a five-column table of username, title, first name, last name
 * and group names. The constructor keeps the group list and fills the inherited m_columns with
 * headers, widths and alignments. getValueAt reads the inherited m_listData by row and maps each
 * column index to one user field. sortData reorders m_listData in place through the inner
 * comparator, using the inherited sort column and direction, and removeRow drops a row found by
 * user ID.
 */
package vallanix.admin.resource;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import belsatec.res.AdmText;
import belsatec.uikit.RxTableModel;

import vallanix.res.ResourceLabels;

import ralradex.tools.StrTools;

import solmetra.types.CGroup;
import solmetra.types.CUser;

public class TableModelUser extends RxTableModel
{
	/**
	 * Column indices must follow the order of the titles in createColumns, and the same order is
	 * used by getValueAt and the comparator.
	 */
	private static final int COL_USERNAME = 0;
	private static final int COL_TITLE = 1;
	private static final int COL_FIRSTNAME = 2;
	private static final int COL_LASTNAME = 3;
	private static final int COL_GROUPS = 4;

	/**
	 * Widths are handed to ColumnData in the same order as the column indices.
	 */
	private static final int CW_USERNAME = 100;
	private static final int CW_TITLE = 50;
	private static final int CW_FIRSTNAME = 100;
	private static final int CW_LASTNAME = 100;
	private static final int CW_GROUPS = 200;
	
	/**
	 * Used only to build the groups column text; while it is null that column shows empty text.
	 */
	private LinkedList<CGroup> m_CGroups = null;
	
	
	public TableModelUser(LinkedList<CGroup> cgroups)
	{
		super();
		m_CGroups = cgroups;
		// The argument is not used, because the columns come from the fixed arrays below.
		createColumns(null);
	}
	
	protected void createColumns(String[] columnNames)
	{
		String[] titles = {
				ResourceLabels.L_Username,
				ResourceLabels.L_Title,
				ResourceLabels.L_FirstName,
				ResourceLabels.L_LastName,
				AdmText.L_GROUPS};
		int[] widths = {CW_USERNAME, CW_TITLE, CW_FIRSTNAME, CW_LASTNAME, CW_GROUPS};
		int[] aligns = {2, 2, 2, 2, 2};
		
		ColumnData[] columns = new ColumnData[titles.length];
		for (int i = 0; i < columns.length; i++)
		{
			columns[i] = new ColumnData(titles[i], widths[i], aligns[i]);
		}
		
		// Replaces the whole inherited column array, so titles, widths and aligns must keep equal
		// lengths.
		m_columns = columns;
	}
	
	/**
	 * N‰ytˆn datasta rivi poistaminen
	 * S‰ilˆ lokaali kopio, joka pit‰‰ p‰ivitt‰‰ nytkin!
	 * @param ob CUser
	 */
	@Override
	public boolean removeRow(Object ob)
	{
		// Returns false when ob is not a CUser or no data is loaded.
		boolean bRemoved = false;
		if (ob instanceof CUser && m_listData != null)
		{
			int nSize = m_listData.size();
			// Rows are matched by user ID, not by object identity, so a different CUser instance
			// for the same user still removes the row.
			int nID = ((CUser)ob).getUser().getUserID();
			for (int n = 0; !bRemoved && n < nSize; n++)
			{
				CUser cuser = (CUser)m_listData.get(n);
				if (cuser.getUser().getUserID() == nID)
				{
					// Removing inside the loop is fine because bRemoved ends the loop at once, so
					// only the first match goes.
					m_listData.remove(n);
					bRemoved = true;
				}
			}
		}
		return bRemoved;
	}

	public Object getValueAt(int nRow, int nCol)
	{
		if (m_listData == null)
			return "";
		// nRow must be a valid index, and every row is cast to CUser.
		CUser cuser = (CUser)m_listData.get(nRow);
		String str = null;
		if (nCol == COL_USERNAME)
		{
			str = cuser.getUser().getUsername();
		}
		else if (nCol == COL_TITLE)
			str = cuser.getTitle();
		else if (nCol == COL_FIRSTNAME)
			str = cuser.getFirstName();
		else if (nCol == COL_LASTNAME)
			str = cuser.getLastName();
		else if (nCol == COL_GROUPS && m_CGroups != null)
			str = cuser.getGroupNames(m_CGroups);
		// An unknown column or a null field gives an empty string.
		return (str != null ? str : "");
	}

	
	public void sortData()
	{
		// A null or empty list is left untouched.
		if (m_listData != null && m_listData.size() > 0)
			Collections.sort(m_listData, new CUserComparator(m_nSortCol, m_bSortAsc));
	}

	private class CUserComparator implements Comparator
	{
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CUserComparator(int nSortCol, boolean bSortAsc)
		{
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}
		/**
		 * Compares two users by the text of the sort column, ignoring case.
		 */
		public int compare(Object o1, Object o2)
		{
			// A pair that is not two CUser objects counts as equal.
			if (!( o1 instanceof CUser && o2 instanceof CUser))
				return 0;
			CUser cuser1 = (CUser)o1;
			CUser cuser2 = (CUser)o2;
			int result = 0;
			if (m_nSortCol == COL_USERNAME)
			{
				result = StrTools.safeCompareCI(cuser1.getUser().getUsername(), cuser2.getUser().getUsername());
			}
			else if (m_nSortCol == COL_TITLE)
			{
				result = StrTools.safeCompareCI(cuser1.getTitle(), cuser2.getTitle());
			}
			else if (m_nSortCol == COL_FIRSTNAME)
			{
				result = StrTools.safeCompareCI(cuser1.getFirstName(), cuser2.getFirstName());
			}
			else if (m_nSortCol == COL_LASTNAME)
			{
				result = StrTools.safeCompareCI(cuser1.getLastName(), cuser2.getLastName());
			}
			else if (m_nSortCol == COL_GROUPS)
			{
				// Group text here comes from the no-argument getGroupNames, not from the group
				// list that getValueAt uses.
				result = StrTools.safeCompareCI(cuser1.getGroupNames(), cuser2.getGroupNames());
			}
			
			// For descending order the sign is flipped, so a result of 3 becomes -3.
			if (!m_bSortAsc)
				result = -result;
			return result;
		}
	}
}
