package sytavio.txplan;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes also have column values, shown by a JTreeTable: the tree in the
 * column whose class is TreeTableModel.class, the values in the others.
 */
public interface TreeTableModel extends TreeModel
{
    public int getColumnCount();

    public String getColumnName(int column);

    /**
     * TreeTableModel.class marks the tree column; every other class is an ordinary value column.
     */
    public Class getColumnClass(int column);

    public Object getValueAt(Object node, int column);

    public boolean isCellEditable(Object node, int column);

    public void setValueAt(Object value, Object node, int column);
}
