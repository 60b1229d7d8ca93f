/*
 * Read-only table model with three fixed columns for update date, updater and approver, where
 * getRowCount returns m_Rows and getValueAt returns an empty string for every cell. FocussedTable
 * reads m_ToolTips directly by row index to build tooltips for this model.
 */
package sytavio.medicalhistory;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

import sytavio.res.ResDR;

import evronia.typesg.MedicalHistory;

public class HistoryTableModel extends AbstractTableModel {
	private LinkedList<MedicalHistory> m_MedicalHistory;
	private int       m_Rows;
	private MedicalHistoryPanel m_P;
	/**
	 * Protected so FocussedTable, in the same package, can read the tips by row index.
	 */
	protected LinkedList<String> m_ToolTips;
	
	public HistoryTableModel(MedicalHistoryPanel p) {
		super();
		
        m_P                 = p;
        m_Rows              = 0;
        m_MedicalHistory    = new LinkedList<MedicalHistory> ();
        m_ToolTips          = new LinkedList<String>();
        
        updateTips();
	}
	
	
	public void updateTips(){
		
	}
	
	public LinkedList<MedicalHistory> getMedicalHistory() {
		return m_MedicalHistory;
	}

	public int getRows() {
		return m_Rows;
	}
	
	public String getColumnName(int col) {
        switch(col) {
            case 0: return ResDR.L_UPDATE_DATE;
            case 1: return ResDR.L_UPDATE_BY;
            case 2: return ResDR.L_APPROVED_BY;
        }
        // Any column index outside 0 to 2 gets the heading ?.
        return "?";    
    }
	
    public void update(){
    }
    
    public int getRowCount() { 
    	return m_Rows; 
    }
    
    public int getColumnCount() { 
    	return 3; 
    }
    
    public Object getValueAt(int row, int col) {
        int i = 0;
        return "";
    }
    
    /**
     * No cell can be edited, so Swing does not start an editor for this table.
     */
    public boolean isCellEditable(int row, int col) {
        return false;
    }
    
    public void setValueAt(Object value, int row, int col) {
        // Nothing is stored; the call only tells listeners that the cell changed.
        fireTableCellUpdated(row, col);
    }
}
