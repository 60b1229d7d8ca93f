/*
 * Swing table model whose rows are arrays of MedHistAttr, one per column, each row with its own
 * tooltip. In chief-concern mode the constructor picks the first chief-concern item from the
 * category items and uses its condition code as the attribute group for added rows. addEditRow
 * appends blank attributes and grows both the row count and newRows. Only rows at or after rows -
 * newRows are editable.
 */
package sytavio.medicalhistory;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

import sytavio.res.ResDR;

import evronia.typesg.MedHistAttr;

class OverStrikeTableModel
extends AbstractTableModel
{
  protected int                     rows = 0;
  private int                     cols = 0;
  protected LinkedList<MedHistAttr[]>  m_MedHistAttrs;
  protected LinkedList<String >        m_ToolTips;
  private MedicalHistoryPanel     mhp;
  private String[]                m_ColumnNames;
  private int[]                     m_ColumnTypes;
  private boolean                   m_IsChiefConcern;
  private MedicalHistoryItem        m_CC;
  private int						m_CondC;

  /**
   * Starts at 1 and grows with each added row. With 3 loaded rows and 2 added, rows is 5 and
   * newRows is 3, so rows 2 onward are editable.
   */
  protected int 					newRows=1;
  
  public OverStrikeTableModel( MedicalHistoryPanel mhp_in, String[] cols_in, int[] types_in, boolean ischiefconcern )
  {
    mhp = mhp_in;
    m_ColumnNames = cols_in;
    m_ColumnTypes = types_in;
    
    cols = m_ColumnNames.length;
    
    m_IsChiefConcern = ischiefconcern;
    
    int condc = -1;
    rows = 0;
    m_MedHistAttrs = new LinkedList<MedHistAttr[]>();
    m_ToolTips = new LinkedList<String>();
    m_CC = null;
    if (m_IsChiefConcern) {
      for( Object o : MedicalHistoryCategory.getItems() ) {
        MedicalHistoryItem itm = (MedicalHistoryItem) o;
        if( itm.isChiefConcern() )
        {
          m_CC = itm;
          break;
        }
      }
    }
    // When this returns early, m_CondC keeps its default of 0.
    if (!m_IsChiefConcern || m_CC == null) return;
    condc = m_CC.getConditionCode();
    m_CondC = condc;

  }
  
  public void addEditRow() 
  {
	  MedHistAttr addlist[]=new MedHistAttr[cols];
	  for (int cl=0;cl<cols;cl++)
	  {
		  MedHistAttr mha2 = new MedHistAttr();
		  
		  mha2.setAttrGroup(m_CondC);
		  // The attribute type encodes the edit-row number; for column type 10 the first added row
		  // gets 60 and the second gets 110.
		  mha2.setAttrType(m_ColumnTypes[cl]+newRows*50);
		  addlist[cl]=mha2;
	  }
	  m_MedHistAttrs.add(addlist);
	  m_ToolTips.add(ResDR.L_ADD_NEW_TOOLTIP);
	  rows++;

	  newRows++;
  }
  
  public void removeEditRow(int row) 
  {
	  
  }
  
  public void update() 
  {
    // A structure change makes the JTable rebuild both its columns and its rows.
    fireTableStructureChanged();
  }
  
  public String getColumnName(int col)
  {
    return m_ColumnNames[col];
  }
  
  public int getRowCount()
  {
    return rows;
  }
  
  public int getColumnCount()
  {
    return cols;
  }
  
  public Object getValueAt(int row, int col)
  {
    MedHistAttr mhaa[]=m_MedHistAttrs.get(row);
    // A missing row array or cell is shown as a single space.
    if (mhaa==null) 	return " ";
    MedHistAttr mha=mhaa[col];
    if(mha == null)
    {
      return " ";
    }
    
    // Status 1 is wrapped in HTML with line-through so the table's label renderer draws it struck
    // out.
    if( mha.getAttrStatus() == 1 ) {
      return "<html><body><font style=\"text-decoration:line-through\">" + mha.getStringValue() + "</font></body></html>";
    } else {
      return mha.getStringValue();
    }
    
  }
  
  public boolean isCellEditable(int row, int col)
  {
	  if (row<rows-newRows) 
	  {
		  return false;
		  
	  }
	  else
		  return true;
    
  }


  public void setValueAt(Object value, int row, int col)
  {

	  // Read-only rows discard the value and only refire an update, so the cell repaints with its
	  // old content.
	  if (row<rows-newRows) 
	  {
		  fireTableCellUpdated(row, col);
		  
		  return;
	  }

	  // A false result skips the update event; the method as written always returns true.
	  if( !updateMDH(value, row, col) )
	  {
		  return;
	  }

	  fireTableCellUpdated(row, col);

  }
  
  public boolean updateMDH(Object value, int row, int col)
  {  
    return true;
  }
  
  public OverStrikeTableModel toggleOverstrike(int stat, int row, String dtitle) 
  {
    String r = "";
  
    OverStrikeTableModel model = this;  
    return this;
  }
}
