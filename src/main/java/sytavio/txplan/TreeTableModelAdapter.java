/*
 * Turns the tree's visible rows into table rows: row i is the node at the tree's path for row i,
 * and each cell call passes that node on to the TreeTableModel. Expanding or collapsing refreshes
 * the table at once, while model changes refresh it later on the event thread. Headings can be
 * replaced one column at a time; everything else about a column comes from the tree table model.
 */
package sytavio.txplan;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * The table model of a JTreeTable: its rows are the visible rows of the tree, its columns those
 * of the TreeTableModel. A column may be given another heading (setColumnName).
 */
public class TreeTableModelAdapter extends AbstractTableModel
{
    private JTree tree;
    private TreeTableModel treeTableModel;
    /**
     * Holds one slot per column the model had at construction; a null slot keeps the model's own
     * heading.
     */
    private String[] m_ColumnNames;

    public TreeTableModelAdapter(TreeTableModel treeTableModel, JTree tree)
    {
        this.tree = tree;
        this.treeTableModel = treeTableModel;
        m_ColumnNames = new String[treeTableModel.getColumnCount()];

        tree.addTreeExpansionListener(new TreeExpansionListener()
        {
            public void treeExpanded(TreeExpansionEvent event)
            {
                // The tree has already changed its row count when this fires, so the table can
                // refresh now.
                fireTableDataChanged();
            }

            public void treeCollapsed(TreeExpansionEvent event)
            {
                fireTableDataChanged();
            }
        });

        treeTableModel.addTreeModelListener(new TreeModelListener()
        {
            public void treeNodesChanged(TreeModelEvent e)
            {
                // Every kind of model change refreshes all rows, since inserted or removed nodes
                // shift the rows below them.
                delayedFireTableDataChanged();
            }

            public void treeNodesInserted(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }

            public void treeNodesRemoved(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }

            public void treeStructureChanged(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }
        });
    }

    /** Changes the heading of a column. */
    public void setColumnName(int column, String name)
    {
        m_ColumnNames[column] = name;
        // A structure change makes the table rebuild its columns, so the header shows the new
        // name.
        fireTableStructureChanged();
    }

    public int getColumnCount()
    {
        return treeTableModel.getColumnCount();
    }

    public String getColumnName(int column)
    {
        if (m_ColumnNames[column] != null)
            return m_ColumnNames[column];
        return treeTableModel.getColumnName(column);
    }

    public Class getColumnClass(int column)
    {
        return treeTableModel.getColumnClass(column);
    }

    public int getRowCount()
    {
        return tree.getRowCount();
    }

    protected Object nodeForRow(int row)
    {
        // For a row outside the tree's visible rows this is null. The cell methods then treat the
        // row as empty: the value is null, it is not editable, and a set is ignored.
        TreePath treePath = tree.getPathForRow(row);
        return treePath == null ? null : treePath.getLastPathComponent();
    }

    public Object getValueAt(int row, int column)
    {
        Object node = nodeForRow(row);
        return node == null ? null : treeTableModel.getValueAt(node, column);
    }

    public boolean isCellEditable(int row, int column)
    {
        Object node = nodeForRow(row);
        return node != null && treeTableModel.isCellEditable(node, column);
    }

    public void setValueAt(Object value, int row, int column)
    {
        Object node = nodeForRow(row);
        if (node != null)
            treeTableModel.setValueAt(value, node, column);
    }

    /** The tree updates its rows on the same events, so the table follows after it. */
    protected void delayedFireTableDataChanged()
    {
        // invokeLater runs the refresh on the event thread once every listener of the current
        // model event has returned.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                fireTableDataChanged();
            }
        });
    }
}
