/*
 * Presents DeviceAlertCfg records as a three-column table of device type, diagnostic code and
 * diagnostic text, with removal by listener ID and sorting by the current sort column. The code
 * and text columns are looked up through GARREREX using the unit type that matches the record's
 * device type, so both the cell values and the text sort depend on that lookup. Sorting reorders
 * the shared row list in place.
 */
package vallanix.admin.diagnostics;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import garrerex.GARREREX;
import garrerex.Unit;

import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;
import vallanix.res.DiagResource;
import vallanix.res.ResourceLabels;

import solmetra.typesg.DeviceAlertCfg;

/**
 * Table model for table with data of device alerts
 *
 */
public class TableModelDeviceAlertCfg extends RxTableModel {
	/**
	 * Column indices serve as positions in the label array and as keys for both the cell switch
	 * and the comparator, so they must stay 0 to 2 in this order.
	 */
	private static final int COL_DEVICE_TYPE = 0;
	private static final int COL_DIAG_CODE = 1;
	private static final int COL_DIAG_TEXT = 2;
	
	private static final int CW_DEVICE_TYPE = 100;
	private static final int CW_DIAG_CODE = 100;	
	private static final int CW_DIAG_TEXT = 400;
	
	/**
	 * Constructor
	 */
	public TableModelDeviceAlertCfg()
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
			ResourceLabels.L_DeviceType,
			ResourceLabels.L_DiagnosticCode,
			DiagResource.L_DIAGNOSTIC_TEXT
		};

		ColumnData columns[] = {
			new ColumnData(strLabels[COL_DEVICE_TYPE], CW_DEVICE_TYPE, SwingConstants.LEFT),
    		new ColumnData(strLabels[COL_DIAG_CODE], CW_DIAG_CODE, SwingConstants.LEFT),
    		new ColumnData(strLabels[COL_DIAG_TEXT], CW_DIAG_TEXT, SwingConstants.LEFT)
		};

		m_columns = columns;
	}
	
	
	/*
	 * @see RxTableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int nRow, int nCol)
	{
		// With no data set, every cell reads as an empty string.
		if( m_listData == null )
			return "";

		DeviceAlertCfg dac = (DeviceAlertCfg)m_listData.get(nRow);
		String str = null;

		switch(nCol)
		{
			case COL_DEVICE_TYPE:
				{
					// Shows the raw numeric type; for example, type 3 is shown as UNIT TYPE 3.
					str = "UNIT TYPE "+String.valueOf(dac.getDeviceType());
				}
				break;

			case COL_DIAG_CODE:
				{
					str = GARREREX.getDiagnosticCode(Unit.UnitTypes.getDentalUnitTypeByCode(dac.getDeviceType()), dac.getDiagnosticCode());
				}
				break;

			case COL_DIAG_TEXT:
				{
					str = GARREREX.getDiagnosticText(Unit.UnitTypes.getDentalUnitTypeByCode(dac.getDeviceType()), dac.getDiagnosticCode());
				}
				break;
		}

		// An unknown column and a null lookup result both render as an empty string.
		return (str != null) ? str : "";
	}
		
	
	/*
	 * @see RxTableModel#removeRow(Object)
	 */
	@Override
	public boolean removeRow(Object ob)
	{
		boolean bRemoved = false;

		if( (ob instanceof DeviceAlertCfg) && (m_listData != null) )
		{
			int nSize = m_listData.size();
			// Rows are matched by listener ID, not by object identity. The loop stops after the
			// first match, so removing inside it never skips an element and at most one row is
			// removed.
			int nID = ((DeviceAlertCfg)ob).getListenerID();

			for( int n=0; !bRemoved && (n < nSize); n++ )
			{
				DeviceAlertCfg dac = (DeviceAlertCfg)m_listData.get(n);
				if( dac.getListenerID() == nID )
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
			Collections.sort( m_listData, new AlertListenerComparator(m_nSortCol, m_bSortAsc) );
		}
	}

	/**
	 * Comparator for device alert listener list
	 *
	 */
	private class AlertListenerComparator implements Comparator
	{
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public AlertListenerComparator(int nSortCol, boolean bSortAsc)
		{
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		public int compare(Object o1, Object o2)
		{
			// Objects that are not DeviceAlertCfg compare as equal, so the stable sort leaves
			// their relative order unchanged.
			if( (o1 instanceof DeviceAlertCfg) && (o2 instanceof DeviceAlertCfg) )
			{
				DeviceAlertCfg dac1 = (DeviceAlertCfg)o1;
				DeviceAlertCfg dac2 = (DeviceAlertCfg)o2;
				int result = 0;

				// The numeric columns subtract the first value from the second, so with m_bSortAsc
				// true the larger values come first. For example, types 2 and 5 compare as 5 - 2 =
				// 3, which places type 5 ahead.
				if( m_nSortCol == COL_DEVICE_TYPE )
					result = dac2.getDeviceType() - dac1.getDeviceType();
				else if( m_nSortCol == COL_DIAG_CODE )
					result = dac2.getDiagnosticCode() - dac1.getDiagnosticCode();
				else if( m_nSortCol == COL_DIAG_TEXT )
				{
					String str1 = GARREREX.getDiagnosticText(Unit.UnitTypes.getDentalUnitTypeByCode(dac1.getDeviceType()), dac1.getDiagnosticCode());
					String str2 = GARREREX.getDiagnosticText(Unit.UnitTypes.getDentalUnitTypeByCode(dac2.getDeviceType()), dac2.getDiagnosticCode());
					// A lookup that returns null sorts before any text, as StrTools.safeCompare orders it.
					result = StrTools.safeCompare( str1, str2 );
				}

				// Negating the result flips whatever order the column produced.
				if( !m_bSortAsc )
					result = -result;

				return result;
			}
			else
				return 0;
		}
	}
	
		
}
