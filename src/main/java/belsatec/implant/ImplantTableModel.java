/*
 * Backs the Swing tables for implant and abutment lists with a read-only grid of rows. The
 * constructor picks one of four column layouts from a type constant and starts with zero rows.
 * Callers then hand over the whole row array through setData, and a JTable reads it back through
 * the AbstractTableModel methods.
 */
package belsatec.implant;

import javax.swing.table.AbstractTableModel;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;

/**
* Implant Table Model
*/
@SuppressWarnings("rawtypes")
public class ImplantTableModel extends AbstractTableModel
{
	/**
	 * Layout selectors for the constructor; any other value makes it throw.
	 */
	public static final int IMPLANT_LIST = 1;
	public static final int IMPLANT_LIB_SEARCH = 2;
	public static final int IMPLANT_LIB_LIST = 3;
	public static final int ABUTMENT_LIB_LIST = 4;

	private String[] columnNames;
	/**
	 * Rows, each indexed by column; every row must be at least as wide as columnNames, because the
	 * column count comes from the headers and not from the data.
	 */
	private Object[][] m_Data;

	public ImplantTableModel(int tableType)
	{
		if (tableType == IMPLANT_LIB_SEARCH)
		{
			m_Data = new Object[0][6];

			columnNames = new String[6];
			columnNames[0] = ResImg.L_MODEL;
			columnNames[1] = ResImg.L_COLOR;
			columnNames[2] = ResImg.L_LENGTH + " mm";
			columnNames[3] = ResImg.L_DIAMETER + " mm";
			columnNames[4] = ResImg.L_PRODUCT;
			columnNames[5] = ResImg.L_MANUFACTURER;
		}
		else if (tableType == IMPLANT_LIB_LIST)
		{
			m_Data = new Object[0][4];

			columnNames = new String[4];
			columnNames[0] = ResImg.L_MODEL;
			columnNames[1] = ResImg.L_COLOR;
			columnNames[2] = ResImg.L_LENGTH + " mm";
			columnNames[3] = ResImg.L_DIAMETER + " mm";
		}
		else if (tableType == ABUTMENT_LIB_LIST)
		{
			m_Data = new Object[0][6];

			columnNames = new String[6];
			columnNames[0] = ResImg.L_MODEL;
			columnNames[1] = ResImg.L_COLOR;
			columnNames[2] = "Collar len mm";
			columnNames[3] = "Extension len mm";
			columnNames[4] = "Platform diam mm";
			columnNames[5] = "Angle";
		}
		else if (tableType == IMPLANT_LIST)
		{
			m_Data = new Object[0][7];

			columnNames = new String[7];
			columnNames[0] = ResBase.L_COMMENT;
			columnNames[1] = ResImg.L_COLOR;

			columnNames[2] = ResImg.L_LENGTH + " mm";
			columnNames[3] = ResImg.L_DIAMETER + " mm";
			columnNames[4] = ResImg.L_MODEL;
			columnNames[5] = ResImg.L_PRODUCT;
			columnNames[6] = ResImg.L_MANUFACTURER;
		}
		else
		{
			// An unknown type fails at once, so no instance exists with columnNames left null.
			throw new NumberFormatException("Invalid Implant table type: " + tableType);
		}
	}

	public void setData(Object[][] data)
	{
		// The array is held as given, so later changes the caller makes to it show in the table. A
		// null gives zero rows through getRowCount.
		m_Data = data;
		fireTableDataChanged();
	}

	@Override
	public int getColumnCount()
	{
		return columnNames.length;
	}

	@Override
	public int getRowCount()
	{
		if (m_Data == null) return 0;
		return m_Data.length;
	}

	@Override
	public String getColumnName(int col) { return columnNames[col]; }

	@Override
	public Object getValueAt(int row, int col) { return m_Data[row][col]; }

	@Override
	public Class getColumnClass(int c)
	{
		// The class comes from row 0, so an empty table and a null in row 0 make the
		// whole column Object.
		if (getRowCount() == 0) return Object.class;
		Object value =  getValueAt(0, c);

		if (value == null) return Object.class;
		return value.getClass();
	}

	@Override
	public boolean isCellEditable(int row, int col)
	{
		// No cell is editable from the table UI; setValueAt still writes from code.
		return false;
	}

	@Override
	public void setValueAt(Object value, int row, int col)
	{
		m_Data[row][col] = value;
		// Notifies listeners of the one cell so the view repaints it.
		fireTableCellUpdated(row, col);
	}

}
