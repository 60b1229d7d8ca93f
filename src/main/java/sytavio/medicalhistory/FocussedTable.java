/*
 * Extends RxTable so that starting a cell edit focuses the editor and, for a text field, selects
 * its contents, and supplies per-row tooltips from four table model types. The two behaviours are
 * independent: Swing calls editCellAt when an edit starts and getToolTipText when the tooltip
 * manager asks this table for a tip.
 */
package sytavio.medicalhistory;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import belsatec.uikit.RxTable;

public class FocussedTable extends RxTable {
	
	/**
	 * Defaults to true, so the one-argument constructor also focuses the editor and selects its
	 * contents on edit.
	 */
	private boolean m_SelectCellContents = true;

	public FocussedTable(TableModel model, boolean selectCellContents) {
		super(model);
		m_SelectCellContents = selectCellContents;
	}

	
	public FocussedTable(TableModel model) {
		super(model);
	}
	
	
    public boolean editCellAt(int row, int column, EventObject e){
        boolean retval = super.editCellAt(row, column, e);
        if (retval && m_SelectCellContents) {
            // editorComp is only read after super.editCellAt reports success, which is when the
            // table has installed an editor component.
            editorComp.requestFocus();
            if (editorComp instanceof JTextField) {
                final JTextField tf = (JTextField)editorComp;
                // selectAll is queued on the event thread so it runs after events already waiting,
                // including the editor's own handling of the start of the edit.
                SwingUtilities.invokeLater(new Runnable(){
                    public void run(){
                        tf.selectAll();
                    }
                });
            }
        }
        return retval;
    }

    public String getToolTipText(MouseEvent e) {

        TableModel model = getModel();
        // Any other model gets no tooltip at all.
        if (!(model instanceof OverStrikeTableModel) &&
            !(model instanceof HistoryTableModel) &&
            !(model instanceof TableModelOverstrike) &&
            !(model instanceof TableModelMedication)){
            return null;
        }
                
        String tip = null;
        Point p = e.getPoint();
        int rowIndex = rowAtPoint(p);
        int colIndex = columnAtPoint(p);
        convertColumnIndexToModel(colIndex);
        
        if (model instanceof OverStrikeTableModel){
            OverStrikeTableModel m = (OverStrikeTableModel)model;
            if (m != null){
                // A row at or past the end of the model's tooltip list shows the text ERROR.
                if (rowIndex < m.m_ToolTips.size()){
                	tip = m.m_ToolTips.get(rowIndex);
            	}
            	else{
            	    tip = "ERROR";
            	}
            }
        }
        if (model instanceof HistoryTableModel){
            HistoryTableModel m = (HistoryTableModel)model;
            if (m != null){
                if (rowIndex < m.m_ToolTips.size()){
                	tip = m.m_ToolTips.get(rowIndex);
            	}
            	else{
            	    tip = "ERROR";
            	}
            }
        }
        // These two model types work out the tip for the row themselves through getTooltipAt.
        if (model instanceof TableModelOverstrike){
            TableModelOverstrike m = (TableModelOverstrike)model;
            if (m != null){
                tip = m.getTooltipAt(rowIndex);
            }
        }
        if (model instanceof TableModelMedication){
            TableModelMedication m = (TableModelMedication)model;
            if (m != null){
                tip = m.getTooltipAt(rowIndex);
            }
        }
        
        return tip;
    }
}
