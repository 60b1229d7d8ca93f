/*
 * Table cell editor that never shows an editing component: one click in column 2 of a
 * ContentTableModel table flips that row's break flag.
 */
package renvitec.ui;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

class OneClickEditor extends DefaultCellEditor{
	
	public OneClickEditor(){
		super(new JTextField(""));
		setClickCountToStart(1);
	}
	
	@Override
    public Component getTableCellEditorComponent(final JTable table,
            final Object value, boolean isSelected, final int row, final int column){
		
		// toggle break
		if (column == 2 && table.getModel() instanceof ContentTableModel){
			ContentTableModel m = (ContentTableModel)table.getModel();
			if (m.m_Breaks[row] == true)
				m.m_Breaks[row] = false;
			else
				m.m_Breaks[row] = true;
			table.repaint();
			m.fireTableDataChanged();
		}
		
		// Ending the edit at once and returning null means no editor appears, so the click acts
		// only as a toggle.
		fireEditingStopped();
        return null;
    }
}
