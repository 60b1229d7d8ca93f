/*
 * Base table model that keeps its rows in a list and its column descriptions in an array, along
 * with the sort column and direction that RxTable's header listener changes before calling
 * sortData. Subclasses supply the columns through createColumns, the ordering through sortData,
 * and row removal through removeRow. The data mutators here fire no TableModelEvents, so callers
 * must fire them, as RxTable does. setColumnWidths spreads spare width over the columns.
 */
package belsatec.uikit;

import java.util.AbstractList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import belsatec.res.ResBase;

public abstract class RxTableModel<T> extends AbstractTableModel {
	
	/**
	 * Loaded once when the class loads and shared by every model; getColumnIcon hands them out for
	 * the sort column.
	 */
	public static final ImageIcon COLUMN_UP = ResBase.loadIcon("icon_sort_up.gif");
	public static final ImageIcon COLUMN_DOWN = ResBase.loadIcon("icon_sort_down.gif");
	
  /**
   * List holding the row data of this table model
   */
  protected AbstractList<T> m_listData = null;
  
  /**
   * ColumnData class to hold description info for each column's data
   */
  public class ColumnData
  {
    protected String m_strTitle;
    protected int m_nWidth;
    protected int m_nAlignment;

    private ColumnData(){};
    
    public ColumnData(String strTitle, int nWidth, int nAlignment)
    {
        m_strTitle = strTitle;
        m_nWidth = nWidth;
        m_nAlignment = nAlignment;
    }
    public int getWidth() {
    	return m_nWidth;
    	}
    public void setWidth(int width) {
    	m_nWidth=width;
    }
    public String getTitle() {
    	 return m_strTitle;
    }
    
  }
  
  /**
   * ColumnData array to hold each column's ColumData
   */
  protected ColumnData[] m_columns = null;
  
  /**
   * The column by which data storage sorted and displayed
   */
  protected int m_nSortCol = 0; 
  
  /**
   * Boolean indicating sort direction and used as a switch for column highlighting
   */
  protected boolean m_bSortAsc = true;  

  /**
   * Protected, so only subclasses can create a model.
   */
  protected RxTableModel() {}
  
  public void setData(AbstractList<T> data) {
	  m_listData = data;
  }

  public void addRow(T ob) {
	  // A null row or a missing list is silently ignored.
	  if( m_listData != null && ob != null )
		m_listData.add(ob);
  }
  
  public abstract boolean removeRow(Object ob);
	
  public int getRowCount()
  {
    // A null list counts as an empty table.
    return m_listData == null ? 0 : m_listData.size(); 
  }

  public int getColumnCount()
  {
    return  m_columns==null ? 0 : m_columns.length; 
  }
  
  public String getColumnName(int nColumn) 
  {
    // Returns a single space when there are no columns; with columns, an out-of-range index
    // throws.
    return (m_columns==null) ? " " : m_columns[ nColumn ].m_strTitle;
  }
  
  public Icon getColumnIcon(int column) 
  {
	    // Only the sort column gets an icon: up while ascending, down otherwise.
	    if (column == m_nSortCol)
	      return m_bSortAsc ? COLUMN_UP : COLUMN_DOWN;
	    else 
	    	return null;
	   
	  }
  
  public boolean isCellEditable(int nRow, int nCol) 
  {
    // No cell can be edited.
    return false;
  }
  
  public int getSortCol() {
	    return m_nSortCol;
  }
  
  public void setSortCol(int nCol) {
	    // The direction is not reset, so a newly chosen column keeps the current direction.
	    m_nSortCol = nCol;
  }
  
  public void toggleSortAsc() {
	    m_bSortAsc = !m_bSortAsc;
  }
  
	public void resetData(){
		// Drops the list, so the row count reads 0 until setData is called.
		m_listData = null;
	}
  
  public ColumnData[] getColumns()
  {
	  return m_columns;
  }
  
  public int getWidth()
  {
	  int nWidth = 0;
	  if (m_columns != null)
	  {
		  for (int n = 0; n < m_columns.length; n++)
		  {
			  nWidth += m_columns[n].getWidth();
		  }
	  }
	  // Returns 0 when no columns are defined.
	  return nWidth;
  }
  
  /**
   * Only ever widens columns. For a maximum of 100 with widths 20,20,20, the spare 40 adds 13 to
   * each (99 in total) and the leftover 1 goes to the last column: 33,33,34. Nothing changes when
   * the columns already fill the maximum; RxTable reads widths only in its constructor.
   */
  public void setColumnWidths(int nMaxWidth)
  {
	  if (nMaxWidth > 0 && m_columns != null && m_columns.length > 0)
	  {
		  int nWidth = getWidth();
		  int nDelta = nMaxWidth - nWidth;
		  if (nDelta > 0)
		  {
			  int nDiff = nDelta / m_columns.length;
			  for (int n = 0; n < m_columns.length; n++)
			  { 
		        int nColWidth = m_columns[n].getWidth();
		        nColWidth += nDiff;
		        m_columns[n].setWidth(nColWidth);
			  }
			  nWidth = getWidth();
			  nDiff = nMaxWidth - nWidth;
			  if (nDiff > 0)
			  {
			    int nColWidth = m_columns[m_columns.length-1].getWidth();
			    nColWidth += nDiff;
			    m_columns[m_columns.length-1].setWidth(nColWidth);
			  }
		  }
	  }
  }

  /**
   * Called by RxTable after the sort column or direction has been updated.
   */
  public abstract void sortData();
  protected abstract void createColumns(String[] columnTitles);
}
