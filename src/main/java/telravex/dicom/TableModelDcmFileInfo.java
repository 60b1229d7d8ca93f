package telravex.dicom;

import java.util.AbstractList;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.res.ResViewer;
import belsatec.uikit.RxTableModel;

import ralradex.res.RxText;

public class TableModelDcmFileInfo extends RxTableModel
{
	private static final int CW_PatientName = 320;
	private static final int CW_ImageDate = 140;
	private static final int CW_ImageTime = 140;
	private static final int CW_FileName = 400;

	/**
	 * Logical column ids start at 1, so a header matching no known title keeps id 0 and its cells
	 * show empty.
	 */
	private static final int COL_PatientName = 1;
	private static final int COL_ImageDate = 2;
	private static final int COL_ImageTime = 3;
	private static final int COL_FileName = 4;

	public static final String TITLE_PATIENT = ResViewer.L_PATIENT_NAME;
	public static final String TITLE_DATE = RxText.L_DATE;
	public static final String TITLE_TIME = RxText.L_TIME;
	public static final String TITLE_FILENAME = RxText.L_FILENAME;

	private int[] m_colNumbers;

	public TableModelDcmFileInfo(String[] columnHeaders, LinkedList<DcmFileInfo> dcmInfos)
	{
		m_listData = dcmInfos;
		// set columns to be used
		createColumns(columnHeaders);
	}

	/**
	 * Create column data array according to columnHeaders array
	 * 
	 * @param columnHeaders
	 *            the headers of the columns.
	 * 
	 * @see RxTableModel#createColumns(java.lang.String[])
	 */
	protected void createColumns(String[] columnHeaders)
	{
		// Maps each displayed column position to a logical column id, so the header array decides
		// column order.
		m_colNumbers = new int[columnHeaders.length];
		ColumnData[] columns = new ColumnData[columnHeaders.length];
		// Width is not reset per column, so an unknown header reuses the previous column's width,
		// or 0 if it comes first.
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;

		for (int n = 0; n < columnHeaders.length; n++)
		{
			nAlign = JLabel.LEFT;
			strTitle = columnHeaders[n];

			if (columnHeaders[n].equals(TITLE_PATIENT))
			{
				m_colNumbers[n] = COL_PatientName;
				nWidth = CW_PatientName;
				strTitle = TITLE_PATIENT;
			}
			else if (columnHeaders[n].equals(TITLE_DATE))
			{
				m_colNumbers[n] = COL_ImageDate;
				nWidth = CW_ImageDate;
				strTitle = TITLE_DATE;
			}
			else if (columnHeaders[n].equals(TITLE_TIME))
			{
				m_colNumbers[n] = COL_ImageTime;
				nWidth = CW_ImageTime;
				strTitle = TITLE_TIME;
			}
			else if (columnHeaders[n].equals(TITLE_FILENAME))
			{
				m_colNumbers[n] = COL_FileName;
				nWidth = CW_FileName;
				strTitle = TITLE_FILENAME;
			}
			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}
		m_columns = columns;
	}

	/**
	 * Implements method to return value of the cell
	 * 
	 * @param rowIndex
	 *            the row location of the cell
	 * @param columnIndex
	 *            the column location of the cell
	 * 
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		try
		{
			// A null list gives empty cells instead of throwing.
			if (m_listData == null)
				return "";

			DcmFileInfo dcm = (DcmFileInfo) m_listData.get(rowIndex);

			String value = null;

			if (m_colNumbers[columnIndex] == COL_PatientName)
				value = dcm.getPatientName();
			else if (m_colNumbers[columnIndex] == COL_ImageDate)
				value = dcm.getDateAsString();
			else if (m_colNumbers[columnIndex] == COL_ImageTime)
				value = dcm.getTimeAsString();
			else if (m_colNumbers[columnIndex] == COL_FileName)
				value = dcm.getFileName();

			// Missing values are shown as empty strings, never null.
			return (value != null ? value : "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	public DcmFileInfo getItemAt(int rowIndex)
	{
		// Null only when there is no data; an out-of-range row still throws from the list.
		if (m_listData == null)
			return null;

		DcmFileInfo dcm = (DcmFileInfo) m_listData.get(rowIndex);
		return dcm;
	}

	/**
	 * Implements method that removes the row from this model
	 * 
	 * @param object  
	 *            object to be removed; must be instanceof DcmFileInfo
	 * 
	 */
	public boolean removeRow(Object object)
	{
		boolean bRemoved = false;
		// Anything other than a DcmFileInfo is ignored and reported as not removed.
		if (object instanceof DcmFileInfo)
		{
			if (m_listData != null)
			{
				// remove the row from this model
				bRemoved = m_listData.remove(object);
			}
		}
		return bRemoved;
	}

	/**
	 * Sets table data of the model and sorts it.
	 * 
	 * @param listData
	 *            the listData to set
	 */
	public void setData(AbstractList listData)
	{
		super.setData(listData);
		// Called after every data change, so any ordering added here applies to each partial
		// update during loading.
		sortData();
	}

	public void sortData()
	{
		// rows are kept in the order they were loaded
	}

}
