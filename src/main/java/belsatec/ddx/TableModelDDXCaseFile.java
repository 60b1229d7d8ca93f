/*
 * Adapts a list of CCaseFile records to a Swing table whose visible columns are chosen at run time
 * from header rows. createColumns turns the headers into ColumnData entries and a map from table
 * column index to field code. getValueAt and the comparator both go through that map to pick a
 * record field. Sorting uses the base class's current sort column and direction, and runs when
 * data arrives through setData. Rows cannot be removed through this model.
 */
package belsatec.ddx;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;

public class TableModelDDXCaseFile extends RxTableModel
{

	/**
	 * Field codes stored in m_ColNumbers start at 1, so an entry left at 0 matches no field and
	 * getValueAt shows it as an empty string.
	 */
	private static final int COL_image_name = 1;
	private static final int COL_created = 2;
	private static final int COL_mime_type = 3;
	private static final int COL_originator = 4;
	private static final int COL_originator_name = 5;

	/**
	 * Widths handed to ColumnData: the two name columns get the wide value and the other columns
	 * get the short one.
	 */
	private static final int CW_NAME_PART = 100;

	private static final int CW_ID = 20;
	private static final int CW_NAME_PART_SHORT = 50;

	/**
	 * Maps a table column index to a field code. It is sized to all header rows, but only the
	 * entries for visible columns are read by column index.
	 */
	private int[] m_ColNumbers;

	/**
	 * Stores the list as the model's data without sorting it, then builds the columns. Each header
	 * row needs at least a title and a flag entry.
	 */
	public TableModelDDXCaseFile( String[][] columnHeaders, ArrayList<CCaseFile> cFileList )
	{
		super();
		m_listData = cFileList;
		createColumns( columnHeaders );
	}


	protected void createColumns( String[] columnHeaders )
	{
	}

	/**
	 * Each header row is {title, visibleFlag}; only a flag of exactly "1" makes the column
	 * visible. m_ColNumbers maps each visible table column index to a COL_ constant, and
	 * getValueAt and the comparator read it with the table column index.
	 */
	protected void createColumns(String[][] columnHeaders )
	{
		// The first pass counts the visible rows so the ColumnData array can be sized exactly.
		int visibleCols = 0;
		for( int n = 0; n < columnHeaders.length; n++ )
		{
			if( columnHeaders[n][1].equals("1") )
				visibleCols++;
		}

		m_ColNumbers = new int[columnHeaders.length];

		ColumnData[] columns = new ColumnData[visibleCols];

		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		int nVisible = 0;

		for( int n = 0; n < columnHeaders.length; n++ )
		{
			// Every column is left-aligned; only the title and width vary.
			nAlign = JLabel.LEFT;
			strTitle = columnHeaders[n][0];
			boolean visible = false;

			if( columnHeaders[n][1].equals("1") )
				visible = true;

			// Titles are matched exactly and are case-sensitive. A title outside these five leaves
			// its code at 0.
			if( columnHeaders[n][0].equals("Image Name") )
			{
				m_ColNumbers[n] = COL_image_name;
				nWidth = CW_NAME_PART;
			}
			else if( columnHeaders[n][0].equals("Created") )
			{
				m_ColNumbers[n] = COL_created;
				nWidth = CW_NAME_PART_SHORT;
			}
			else if( columnHeaders[n][0].equals("Mime Type") )
			{
				m_ColNumbers[n] = COL_mime_type;
				nWidth = CW_NAME_PART_SHORT;
			}
			else if( columnHeaders[n][0].equals("Originator") )
			{
				m_ColNumbers[n] = COL_originator;
				nWidth = CW_NAME_PART_SHORT;
			}
			else if( columnHeaders[n][0].equals("Originator Name") )
			{
				m_ColNumbers[n] = COL_originator_name;
				nWidth = CW_NAME_PART;
			}

			// The columns array is indexed by visible position, and the mapping is moved to that
			// position so table column indexes find the right field.
			if( visible )
			{
				columns[nVisible] = new ColumnData(strTitle, nWidth, nAlign );
				// Example: for headers Image Name (flag 0), Created (1), Mime Type (1), table
				// column 0 gets COL_created and column 1 gets COL_mime_type. Writing at nVisible
				// never overwrites a row the loop has yet to read, because nVisible is at most n.
				m_ColNumbers[nVisible] = m_ColNumbers[n];
				nVisible++;
			}
		}
		m_columns = columns;
	}


	/**
	 * Sorts the backing list in place by the base class's m_nSortCol and m_bSortAsc. A null or
	 * empty list is left untouched.
	 */
	public void sortData()
	{
		if( m_listData != null)
		{
			if( m_listData.size() > 0 )
				Collections.sort( m_listData, new CCaseComparator( m_nSortCol, m_bSortAsc ) );
		}
	}

	/**
	 * Hands the list to the base class, then sorts it so that new data appears in the current sort
	 * order.
	 */
	public void setData( AbstractList data )
	{
		super.setData( data );
		if( data != null )
			sortData();
	}

	public boolean removeRow( Object ob )
	{
		// Removing rows is not supported
		return false;
	}

	/**
	 * Maps the table column through m_ColNumbers to a record getter. A null field or an unmatched
	 * code shows as an empty string, and a null list shows every cell as empty.
	 */
	public Object getValueAt(int nRow, int nCol)
	{
		if( m_listData == null)
		{
			System.out.println( "(DEBUG)list data NULL" );
			return "";
		}

		CCaseFile cCase = (CCaseFile)m_listData.get( nRow );

		String str = null;

		if( m_ColNumbers[nCol] == COL_image_name )
			str = cCase.getImage_name();
		else if(  m_ColNumbers[nCol] == COL_created )
			str = cCase.getImage_created();
		else if(  m_ColNumbers[nCol] == COL_mime_type )
			str = cCase.getImage_mime();
		else if(  m_ColNumbers[nCol] == COL_originator )
			str = cCase.getImage_originator();
		else if(  m_ColNumbers[nCol] == COL_originator_name )
			str = cCase.getImage_originator_name();
		return (str != null ? str : "");
	}



	/**
	 * Takes the sort column and direction when sortData creates it, and reads the outer
	 * m_ColNumbers to choose which field to compare.
	 */
	private class CCaseComparator implements Comparator {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;
		public CCaseComparator( int nSortCol, boolean bSortAsc) 
		{
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		/**
		 * Case-insensitive comparison on the field for the current sort column; the result is
		 * negated for descending order. A null field sorts first.
		 */
		public int compare( Object o1, Object o2 ) 
		{
			// Any pair in which an object is not a CCaseFile compares as equal.
			if( !(o1 instanceof CCaseFile) || !(o2 instanceof CCaseFile))
				return 0;
			CCaseFile ccase1 = (CCaseFile)o1;
			CCaseFile ccase2 = (CCaseFile)o2;

			int result = 0;

			// comparing fields
			// return result according to sort order
			if( m_ColNumbers[m_nSortCol] == COL_image_name )
			{
				result = StrTools.safeCompareCI( ccase1.getImage_name(), ccase2.getImage_name() );
			}
			else if( m_ColNumbers[m_nSortCol] == COL_created )
				result = StrTools.safeCompareCI( ccase1.getImage_created(), ccase2.getImage_created() );
			else if( m_ColNumbers[m_nSortCol] == COL_mime_type )
				result = StrTools.safeCompareCI( ccase1.getImage_mime(), ccase2.getImage_mime() );
			else if( m_ColNumbers[m_nSortCol] == COL_originator )
				result = StrTools.safeCompareCI( ccase1.getImage_originator(), ccase2.getImage_originator() );
			else if( m_ColNumbers[m_nSortCol] == COL_originator_name )
				result = StrTools.safeCompareCI( ccase1.getImage_originator_name(), ccase2.getImage_originator_name() );

			// Negating the result reverses the order. An unmapped sort column leaves the result at
			// 0, and because Collections.sort is stable the list then keeps its order.
			if ( !m_bSortAsc )
			{
				result = -result;
			}
			return result;
		}

		private int comparePidWithPrefix( String id1, String id2 )
		{
			int res = 0;
			PrefixNumericPair pair1 = parse( id1 );
			PrefixNumericPair pair2 = parse( id2 );

			if(  pair1 == null )
			{
				if( pair2 != null )
					res = -1;
			}
			else if ( pair2 == null )
			{
				res = 1;
			}
			else
			{
				res = StrTools.safeCompare( pair1.prefix, pair2.prefix );
				if( res == 0 )
				{
					res = pair1.numeric - pair2.numeric;
				}
			}
			return res;
		}
		private PrefixNumericPair parse(String str )
		{
			if( str == null || str.length() == 0 )
			{
				return null;
			}

			int firstNumericIndex = findFirstIndex( str, true );
			PrefixNumericPair retVal = new PrefixNumericPair();

			if( firstNumericIndex >= 0 )
			{
				String prefixRemoved = str.substring( firstNumericIndex );
				int nextChar = findFirstIndex( prefixRemoved, false );
				String strNumber;
				if( nextChar >= 0 )
				{
					strNumber = prefixRemoved.substring( 0, nextChar );
				}
				else
				{
					strNumber = prefixRemoved;
				}
				int numVal = -1;
				try
				{
					numVal = Integer.parseInt( strNumber );					
				}
				catch ( NumberFormatException e )
				{					

				}
				retVal.prefix = str.substring(0, firstNumericIndex );
				retVal.numeric = numVal;
			}
			else
			{
				retVal.prefix = str;
				retVal.numeric = -1;
			}
			return retVal;
		}			
		private int findFirstIndex( String str, boolean findDigit )
		{
			StringBuffer buf = new StringBuffer( str );
			for( int i = 0; i < buf.length(); i++ )
			{
				char c = buf.charAt( i );
				if( Character.isDigit( c ) )
				{
					if( findDigit )
						return i;
				}
				else
				{
					if( !findDigit )
						return i;
				}
			}
			return -1;
		}

		private class PrefixNumericPair 
		{
			String prefix = "";
			int numeric = -1;
		}
	}

}
