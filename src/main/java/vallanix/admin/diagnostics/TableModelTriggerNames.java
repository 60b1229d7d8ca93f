/*
 * Presents TriggerParameters records as a name and type table and keeps the rows sorted whenever
 * new data is set. The type cell maps the trigger type code to a maintenance or user label and
 * leaves other codes blank. getItemAt lets callers fetch the record behind a selected row, and
 * removeRow drops the first row whose trigger ID matches.
 */
package vallanix.admin.diagnostics;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.res.AdmText;
import belsatec.uikit.RxTableModel;

import solmetra.types.TriggerParameters;

/**
 * Table model for table with data of trigger names
 *
 */
public class TableModelTriggerNames extends RxTableModel
{
    public static final int COL_NAME = 0;
    public static final int COL_TYPE = 1;

	private static final int CW_NAME = 150;
	private static final int CW_TYPE = 50;
	
	/**
	 * Constructor
	 */
	public TableModelTriggerNames()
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
			AdmText.L_USAGE_ALERT_NAME,
			AdmText.L_TYPE
		};

		ColumnData columns[] = {
			new ColumnData(strLabels[COL_NAME], CW_NAME, SwingConstants.LEFT),
    		new ColumnData(strLabels[COL_TYPE], CW_TYPE, SwingConstants.LEFT)
		};

		m_columns = columns;
	}

	/**
	 * Sorts right after the base class stores the list, so freshly loaded triggers appear already
	 * ordered by the current sort column and direction.
	 */
	@Override
	public void setData(AbstractList data) {
		super.setData(data);
		sortData();
	}
	
	
	/*
	 * @see RxTableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int nRow, int nCol)
	{
		if( m_listData == null )
			return "";

		TriggerParameters trigParams = (TriggerParameters)m_listData.get(nRow);
		String str = null;

		switch(nCol)
		{
			case COL_NAME:
			{
				str = trigParams.getName();
			}
			break;
			
			case COL_TYPE:
			{
				// 100 = maintenance alert, 101 = user alert
				int type = trigParams.m_triggerType;
				if(type == 100)
					str = AdmText.L_MAINTENANCE;
				else if(type == 101)
					str = AdmText.L_USER;
			}
			break;
		}

		// Any other type code leaves str null, which shows as an empty cell.
		return (str != null) ? str : "";
	}
	
	
    /**
     * Returns the trigger parameters of the given row
     *
     * @param rowIndex The selected row.
     * @return The trigger parameters object.
     */
    public TriggerParameters getItemAt( int rowIndex )
    {
        // Returns null when no data has been set.
        if( m_listData == null )
            return null;

        return (TriggerParameters) m_listData.get( rowIndex );
    }
	
	/*
	 * @see RxTableModel#removeRow(Object)
	 */
	@Override
	public boolean removeRow(Object ob)
	{
		boolean bRemoved = false;

		if( (ob instanceof TriggerParameters) && (m_listData != null) )
		{
			int nSize = m_listData.size();
			// Matching is by trigger ID. The loop ends on the first hit, so at most one row is
			// removed.
			int nID = ((TriggerParameters)ob).getID();

			for( int n=0; !bRemoved && (n < nSize); n++ )
			{
				TriggerParameters trigger = (TriggerParameters)m_listData.get(n);
				if( trigger.getID() == nID )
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
			Collections.sort( m_listData, new TriggerComparator(m_nSortCol, m_bSortAsc) );
		}
	}

	/**
	 * Comparator for trigger names list
	 *
	 */
	private class TriggerComparator implements Comparator
	{
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public TriggerComparator(int nSortCol, boolean bSortAsc)
		{
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		/*
		 * @see Comparator#compare(Object, Object)
		 */
		public int compare(Object o1, Object o2)
		{
			if( (o1 instanceof TriggerParameters) && (o2 instanceof TriggerParameters) )
			{
				TriggerParameters trigger1 = (TriggerParameters)o1;
				TriggerParameters trigger2 = (TriggerParameters)o2;
				int result = 0;

				// Names are compared with case-sensitive String.compareTo.
				if( m_nSortCol == COL_NAME )
					result = trigger1.getName().compareTo( trigger2.getName() );
				else
				if( m_nSortCol == COL_TYPE )
				{
					// Type codes are compared explicitly instead of by subtraction, so ascending
					// order puts 100 (maintenance) before 101 (user).
					if(trigger1.getType() > trigger2.getType())
						result = 1;
					else if(trigger1.getType() < trigger2.getType())
						result = -1;
					else
						result = 0;
				}

				// Descending order simply negates the result. Unknown columns give 0 and keep the
				// current order.
				if( !m_bSortAsc )
					result = -result;

				return result;
			}
			else
				return 0;
		}
	}
}
