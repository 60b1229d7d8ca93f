package sytavio.txplan;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeModel;

/**
 * The tree of a JTreeTable: it paints the tree column, one row at a time.
 */
public class TreeTableCellRenderer extends DNDTree implements TableCellRenderer
{
    /** The tree table that shows this tree, set by the JTreeTable. */
    public JTreeTable m_TreeTable;

    /**
     * The table row being painted; set by getTableCellRendererComponent just before paint.
     */
    protected int visibleRow;

    public TreeTableCellRenderer(TreeModel model)
    {
        super(model);
    }

    public JTreeTable getTreeTable()
    {
        return m_TreeTable;
    }

    /** The tree is as high as the table, so each row can be painted by moving it up. */
    @Override
    public void setBounds(int x, int y, int w, int h)
    {
        // The tree always starts at y 0 and spans the whole table, so every row lies inside it.
        // Before the table is linked, the given height is kept.
        super.setBounds(x, 0, w, m_TreeTable == null ? h : m_TreeTable.getHeight());
    }

    @Override
    public void paint(Graphics g)
    {
        // Moves the wanted row up into the cell: row 3 at height 18 shifts 54 px. This needs a
        // fixed row height.
        g.translate(0, -visibleRow * getRowHeight());
        super.paint(g);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        // The background follows the table's selection, not the tree's.
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        visibleRow = row;
        return this;
    }
}
