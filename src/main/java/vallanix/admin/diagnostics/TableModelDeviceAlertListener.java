/*
 * Presents CPerson records as a two-column table of name and device-alert-listener state, with
 * removal by person ID and in-place sorting by the current sort column. The state column and its
 * sort both read the person's AT_DEVICE_ALERT_LISTENER attribute, where an integer value of 1
 * shows as the activate label.
 */
package vallanix.admin.diagnostics;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.res.AdmText;
import belsatec.uikit.RxTableModel;

import ralradex.res.RxText;

import solmetra.types.CPerson;
import solmetra.typesg.PersonAttrib;

/**
 * Table model for table with data of device alert listeners
 *
 */
public class TableModelDeviceAlertListener extends RxTableModel
{
	/**
	 * These are public so callers can refer to the columns; each index selects both a label and
	 * the matching ColumnData entry.
	 */
	public static final int COL_NAME	= 0;
	public static final int COL_STATE	= 1;

	private static final int CW_NAME = 150;
	private static final int CW_STATE = 50;

	/**
	 * Constructor
	 */
	public TableModelDeviceAlertListener()
	{
		createColumns(null);
	}
	
	/*
	 * @see RxTableModel#createColumns()
	 */
	@Override
	protected void createColumns(String[] strLocations)
	{
		String strLabels[] = {
			RxText.L_NAME,
			AdmText.L_STATE
		};

		ColumnData columns[] = {
			new ColumnData(strLabels[COL_NAME], CW_NAME, SwingConstants.LEFT),
			new ColumnData(strLabels[COL_STATE], CW_STATE, SwingConstants.LEFT)
		};

		m_columns = columns;
	}
	
	
	/*
	 * @see RxTableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int nRow, int nCol)
	{
		if( m_listData == null )
			return "";

		CPerson cperson = (CPerson)m_listData.get(nRow);
		String str = null;

		switch(nCol)
		{
			case COL_NAME:
				{
					// The name is shown last name first, separated by one space.
					str = cperson.getLastName()+" "+cperson.getFirstName();
				}
				break;

			case COL_STATE:
				{
					PersonAttrib attrib = cperson.getAttrib(CPerson.AT_DEVICE_ALERT_LISTENER);
					// A value of 1 shows the activate label; any other value shows the deactivate
					// label.
					if( attrib.getIntValue() == 1 )
						return AdmText.L_ACTIVATE;

					return AdmText.L_DEACTIVATE;
				}
		}

		return (str != null) ? str : "";
	}
		
	
	/*
	 * @see RxTableModel#removeRow(Object)
	 */
	@Override
	public boolean removeRow(Object ob)
	{
		boolean bRemoved = false;

		if( (ob instanceof CPerson) && (m_listData != null) )
		{
			int nSize = m_listData.size();
			// The argument's getPersonID is compared with the ID from each row's getPerson(). Only
			// the first matching row is removed, and the loop then stops.
			int nID = ((CPerson)ob).getPersonID();

			for( int n=0; !bRemoved && (n < nSize); n++ )
			{
				CPerson cperson = (CPerson)m_listData.get(n);
				if( cperson.getPerson().getPersonID() == nID )
				{
					m_listData.remove(n);
					bRemoved = true;
				}
			}
		}

		return bRemoved;
	}

	/*
	 * @see RxTableModel#sortData()
	 */
	public void sortData()
	{
		if( (m_listData != null) && (m_listData.size() > 0) )
		{
			Collections.sort( m_listData, new CPersonComparator(m_nSortCol, m_bSortAsc) );
		}
	}

	/**
	 * Comparator for CPerson
	 *
	 */
	private class CPersonComparator implements Comparator
	{
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CPersonComparator(int nSortCol, boolean bSortAsc)
		{
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		public int compare(Object o1, Object o2)
		{
			if( (o1 instanceof CPerson) && (o2 instanceof CPerson) )
			{
				CPerson cperson1 = (CPerson)o1;
				CPerson cperson2 = (CPerson)o2;
				int result = 0;

				if( m_nSortCol == COL_NAME )
				{
					// Sorts by last name and falls back to first name only when the last names are
					// equal, using case-sensitive String.compareTo.
					result = cperson1.getLastName().compareTo( cperson2.getLastName() );
					if( result == 0 )
						result = cperson1.getFirstName().compareTo( cperson2.getFirstName() );
				}
				else if( m_nSortCol == COL_STATE )
				{
					PersonAttrib attrib1 = cperson1.getAttrib(CPerson.AT_DEVICE_ALERT_LISTENER);
					PersonAttrib attrib2 = cperson2.getAttrib(CPerson.AT_DEVICE_ALERT_LISTENER);
					// The first value is subtracted from the second, so in ascending mode a person
					// with value 1 sorts before one with value 0, because 0 - 1 = -1.
					result = attrib2.getIntValue() - attrib1.getIntValue();
				}
				
				if( !m_bSortAsc )
					result = -result;

				return result;
			}
			else
				return 0;
		}
	}

}
