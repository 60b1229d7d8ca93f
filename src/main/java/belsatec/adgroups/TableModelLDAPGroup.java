/*
 * Presents a list of CADGroup objects as table rows, with the AD group name and the organization
 * unit name as the two data columns. createColumns matches each header title to one of those
 * columns and records the mapping in m_ColNumbers. The inner comparator uses that mapping to turn
 * a sort column index into a data column. setData sorts new non-null data at once, and sortData
 * orders the list in place, case-insensitively, by the inherited sort column and direction. Cells
 * are read-only and rows cannot be removed through this model.
 */
package belsatec.adgroups;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;

import solmetra.types.CADGroup;

public class TableModelLDAPGroup extends RxTableModel
{
	//	columns
	private static final int COL_ADGROUP_NAME					= 0;
	private static final int COL_DESCRIPTION					= 1;

	//	column width
	private static final int CW_ADGROUP_NAME						= 300;
	private static final int CW_DESCRIPTION							= 700;
			
	// column number
	private int[] m_ColNumbers;

	/**
	 * constructor
	 * @param columnHeaders	visible columns
	 * @param cADList		AD group data
	 */
	public TableModelLDAPGroup(String[][] columnHeaders, LinkedList<CADGroup> cADList)
	{
		super();
		// The list may be null, as ADGroups passes it; it is stored as given and is not sorted
		// until setData or sortData runs.
		m_listData = cADList;
		createColumns( columnHeaders );
	}

	/**
	 * remove Row
	 * @param ob Object
	 * @return boolean
	 */
	@SuppressWarnings("unused")
	@Override
	public boolean removeRow(Object ob)
	{
		return false;
	}
	
	/**
	 * setData
	 * @param listData AbstractList
	 */
	@Override
	public void setData(@SuppressWarnings("rawtypes") AbstractList listData)
	{
		super.setData(listData);
		if ( listData != null )
			sortData();
	}

	/**
	 * create columns
	 *
	 * @param columnHeaders columns info
	 */
	protected void createColumns(String[][] columnHeaders)
	{
		// A header is visible when its second entry is exactly "1"; this first loop only counts
		// such headers to size the column array.
		int visibleCols = 0;
		for(int n = 0; n < columnHeaders.length; n++)
				if (columnHeaders[n][1].equals("1"))
					visibleCols++;

		m_ColNumbers	= new int[columnHeaders.length];

		ColumnData columns[]	= new ColumnData[visibleCols];
		int nWidth	= 0;
		int nAlign	= 0;
		String strTitle	= null;
		for(int n = 0; n < columnHeaders.length; n++)
		{
			nAlign		= SwingConstants.LEFT;
			strTitle	= columnHeaders[n][0];
			boolean visible	= columnHeaders[n][1].equals("1");
			// Only the titles "AD Group" and "Organization Unit" are recognised; for the ADGroups
			// headers this yields m_ColNumbers {0, 1} and widths 300 and 700.
			if (columnHeaders[n][0].equals("AD Group"))
			{
				m_ColNumbers[n]	= COL_ADGROUP_NAME;
				nWidth			= CW_ADGROUP_NAME;
			}
			else if (columnHeaders[n][0].equals("Organization Unit"))
			{
				m_ColNumbers[n] = COL_DESCRIPTION;
				nWidth			= CW_DESCRIPTION;
			}
			if (visible)
				columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}
		m_columns = columns;
	}

	/**
	 * @param aVal	new value
	 * @param nRow	row
	 * @param nCol	column
	 */
	@SuppressWarnings("unused")
	@Override
	public void setValueAt(Object aVal, int nRow, int nCol)
	{
		// Every edit is ignored, null or not, so cell values change only through new list data.
		if ( aVal == null )
			return;
	}
	
	/**
	 * @param nRow	row
	 * @param nCol	column
	 */
	@Override
	public Object getValueAt(int nRow, int nCol)
	{
		if ( m_listData == null )
			{
			System.out.println("(DEBUG)list data NULL");
			return "";
			}
		String str = null;
		// Rows map one to one to list positions; with no data, a column other than 0 or 1, or a
		// null name, the cell reads as "".
		CADGroup cgroup = (CADGroup)m_listData.get(nRow);
		if ( nCol == TableModelLDAPGroup.COL_ADGROUP_NAME)
			str = cgroup.GetLDAPADName();
		else if ( nCol == TableModelLDAPGroup.COL_DESCRIPTION)
			str = cgroup.GetLDAPOUName();
		
		return str != null ? str : "";
	}

	/**
	 * The title-only variant builds nothing; columns come only from the header-array form.
	 */
	@SuppressWarnings("unused")
	@Override
	protected void createColumns(String[] sTitles)
	{
	}


	@Override
	public void sortData()
	{
		if ( (m_listData == null) || (m_listData.size() <= 0) )
			return;

		// Sorts m_listData itself, using the sort column and direction current at this call.
		Collections.sort(m_listData,
							new CCaseComparator(m_nSortCol, m_bSortAsc));
	}
	
	@SuppressWarnings({ "rawtypes", "unused" })
	private class CCaseComparator implements Comparator
	{
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CCaseComparator(int nSortCol, boolean bSortAsc)
		{
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			if ( (!(o1 instanceof CADGroup)) || (!(o2 instanceof CADGroup)) )
				return 0;

			CADGroup ccase1 = (CADGroup)o1;
			CADGroup ccase2 = (CADGroup)o2;

			int result = 0;
			
			// m_nSortCol is a header position and is translated through m_ColNumbers; names are
			// lowered first, so "Admins" and "admins" reach safeCompare as the same text.
			if (m_ColNumbers[m_nSortCol] == COL_ADGROUP_NAME)
				result = StrTools.safeCompare(lowerOrEmpty(ccase1.GetLDAPADName()),
						lowerOrEmpty(ccase2.GetLDAPADName()) );
			else if (m_ColNumbers[m_nSortCol] == COL_DESCRIPTION)
				result = StrTools.safeCompare(lowerOrEmpty(ccase1.GetLDAPOUName()),
						lowerOrEmpty(ccase2.GetLDAPOUName()) );
				
			if (!m_bSortAsc)
				result = -result;
			return result;
		}

		// A missing name is compared as "", as getValueAt shows it.
		private String lowerOrEmpty(String s)
		{
			return s != null ? s.toLowerCase() : "";
		}

		// Orders null or empty ids first, then compares by prefix, then by number: for "G10"
		// against "G9", with the prefixes reported equal, the result is 10 - 9 = 1.
		private int comparePidWithPrefix(String id1, String id2)
		{
			int res = 0;
			PrefixNumericPair pair1 = parse(id1);
			PrefixNumericPair pair2 = parse(id2);

			if (pair1 == null)
			{
				if (pair2 != null)
					return -1;
				return 0;
			}
			else
				if (pair2 == null)
					return 1;
			
			res = StrTools.safeCompare(pair1.prefix, pair2.prefix);
			
			if (res == 0)
				res = pair1.numeric - pair2.numeric;

			return res;
		}
		
		// For "ABC123x" the first digit is at index 3 and the digit run is "123", giving prefix
		// "ABC" and numeric 123. Text without digits keeps the whole string as prefix, and a digit
		// run too long for an int leaves numeric at -1.
		private PrefixNumericPair parse(String str)
		{
			if ((str == null) || (str.length() == 0))
				return null;

			int firstNumericIndex = findFirstIndex(str, true);
			
			PrefixNumericPair retVal = new PrefixNumericPair();
			
			if (firstNumericIndex >= 0)
			{
				String prefixRemoved = str.substring(firstNumericIndex);
				
				int nextChar = findFirstIndex(prefixRemoved, false);
				
				String strNumber;
				if (nextChar >= 0)
					strNumber = prefixRemoved.substring(0, nextChar);
				else
					strNumber = prefixRemoved;
				
				int numVal = -1;
				try
				{
					numVal = Integer.parseInt(strNumber);
				}
				catch (NumberFormatException e)
				{
				}

				retVal.prefix = str.substring(0, firstNumericIndex);
				retVal.numeric = numVal;
			}
			else
			{
				retVal.prefix = str;
				retVal.numeric = -1;
			}
			
			return retVal;
		}
		
		// Returns the index of the first digit when findDigit is true, or of the first non-digit
		// otherwise, and -1 when there is none.
		private int findFirstIndex(String str, boolean findDigit)
		{
			StringBuffer buf = new StringBuffer(str);

			for (int i = 0; i < buf.length(); i++)
			{
				char c = buf.charAt(i);
				if (Character.isDigit(c))
				{
					if (findDigit)
					{
						return i;
					}
				}
				else
				{
					if (!findDigit)
					{
						return i;
					}
				}
			}
			return -1;
			
			
		}
		
		private class PrefixNumericPair
		{
			String prefix;
			int numeric;
			
			public PrefixNumericPair()
			{
				prefix = "";
				numeric = -1;
			}
		}
	}

}
